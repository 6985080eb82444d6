/*
 * Runs the cone-beam volume capture flow and handles the images it returns. onCaptureCBCTInner
 * checks that the viewer is idle and resolves the reconstruction host and port. In
 * artefact-removal mode it also finds a frame-set ID, either from the current image or by asking
 * the user through getDataSetID. It then opens CBCTCaptureDlg and hands the result to
 * finishCaptureCBCT, directly or from a waiter thread. A single captured volume is shown at once;
 * several volumes go through initStitching, which fills an ID list and the stitching fields before
 * onStitch runs later on the event thread.
 */
package torrotor.module;
import java.awt.Component;
import java.awt.Frame;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import norrevia.NorreVia;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.tools.SettingsDelegator;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;

import torrotor.capture.CBCTCaptureDlg;
import torrotor.capture.IArtefactCtrl;
import torrotor.res.ResImg3D;
import torrotor.tools.VolumeImagingServiceImpl;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCubeUI;
import vallanix.tools.LoginDialog;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import valroro.types.CWorklistEntry;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

/**
 * Panel of the 3D imaging module; the capture methods share m_CTImages, m_3DCapturing and the
 * stitching fields, so they are expected to run on the Swing event thread.
 */
public class Img3DModule extends RxPanel implements IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle {
	
	/**
	 * Receives the image to display via setCImage and pushes new captures into the File module
	 * case list.
	 */
	private VolumeImagingServiceImpl volumeImagingServices;
	
	public IImagingProxy m_ImagingProxy;
	
	/**
	 * Images listed in the module; created lazily by finishCaptureCBCT and filled without
	 * duplicates at the front.
	 */
	public LinkedList<ImageInfo> m_CTImages;
	public IRxApplication m_App;
	public Device m_ClientWorkstation;
	private SettingsDelegator m_SettingsDelegator;
	public CWorklistEntry m_WorklistEntry;
	private IImagingServices m_ImagingServices;
	public VoxelCubeUI m_VoxelCubeUI;
	private JPanel m_MainPanel;
	public JPanel m_ToolPanel;
	public ImageController m_ImageController;
	private NorreVia m_NORREVIA;
	public CPatient m_CPatient;
	
	protected CUser m_CUser;
	public JPanel m_ToolBarPanel;
	
	/**
	 * Reset to false at the start of every capture and set to true by initStitching for certain
	 * film types; passed to onStitch.
	 */
	protected boolean m_VerticalStitchingMode = false;
	/**
	 * Smallest values of image params 601 and 602 seen by initStitching; 1000 is the starting
	 * value and stays if no image carries the param.
	 */
	private double m_MinStitchX = 1000; 
	private double m_MinStitchY = 1000;
	private Module3dFeatureQueryHelper m_featureQueryHelper;
	  
	/**
	 * True from the moment the capture dialog is created until finishCaptureCBCT starts.
	 */
	private boolean m_3DCapturing = false;
	
	/**
	 * Starts a capture; with artefactElim the existing volume is kept and a dataset ID is needed,
	 * otherwise the view is cleared and hidden while the dialog runs.
	 */
	public void onCaptureCBCTInner(boolean reReconstruct, boolean artefactElim, String datasetID, boolean impression){
		// Refuses to start while the voxel view reports it is busy.
		if (m_VoxelCubeUI.isBusy()){
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}

		String host = m_SettingsDelegator.getStringVal(1, true);
		int port = m_SettingsDelegator.getIntVal(1);
		Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		
		// A missing host or a negative port blocks capture unless the client runs as a viewer,
		// where fixed values replace the settings.
		if (!isViewer && (host == null || host.length() == 0 || port < 0)){
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (isViewer) {
			host = "10.0.0.5";
			port = 5000; 
		}

		// Cleared here because initStitching only ever sets it to true.
		m_VerticalStitchingMode = false;
		try{

			IArtefactCtrl artefactCtrl = null;
			Component parent = null;
			
			// The API object is created once and reused, so host and port changes made later do
			// not reach it.
			if (m_NORREVIA == null){
				m_NORREVIA = new NorreVia(null, host, port);
			}
			if (artefactElim == false){ // pristup ze zachyceni
				volumeImagingServices.setCImage(null, false);
				m_VoxelCubeUI.getController().resetData(m_VoxelCubeUI.getUIKey());
				m_MainPanel.setVisible(false);
				m_ToolPanel.setVisible(false);
				m_ToolBarPanel.setVisible(false);
			}else{ // artefact removal
				// Artefact removal on an open image uses that image's frame set; with no open
				// image it becomes a re-reconstruction chosen by the user.
				CImage cimage = m_ImageController.getCImage();
				if (cimage != null){
					
					m_VoxelCubeUI.m_ReReconstruct = false;
					// A positive value in attribute 8 makes artefact removal impossible for this
					// image, so the method stops with an error.
					int oldimageID = cimage.getIntAttrib(8);
					if (oldimageID > 0){
						JOptionPane.showMessageDialog(this, ResImg3D.MSG_UNABLE_RUN_ARTIFACT_REMOVAL, ResImg3D.L_ELIMINATE_ARTIFACTS, JOptionPane.ERROR_MESSAGE);
						return;
					}
					datasetID = cimage.getStringParam(605);
					
					// A blank or missing param 605 falls back to letting the user pick a frame set
					// from the reconstruction server.
					if (datasetID == null || datasetID.trim().length() < 1){
						datasetID = getDataSetID(cimage, m_NORREVIA, host, port, false, false);	
					}
					if (datasetID == null){
						JOptionPane.showMessageDialog(this, ResImg3D.MSG_CBCT_CAPTURE_NO_FRAMESET_ID, ResImg3D.L_ELIMINATE_ARTIFACTS, JOptionPane.ERROR_MESSAGE);
						return;
					}
				}else{
					m_VoxelCubeUI.m_ReReconstruct = true;
					// Cancelling the choice dialog restores the panels and aborts; the chosen
					// option sets the HU correction flag on the voxel view.
					if (reReconstruct){
						String[] opts = new String[]{ResImg3D.L_RERECONSTRUCTION_WITH_HU_CORRECTION, ResImg3D.L_RERECONSTRUCTION_WITHOUT_HU_CORRECTION};
						
						Object o = JOptionPane.showInputDialog(m_VoxelCubeUI, ResImg3D.MSG_RERECONSTRUCTION, ResApp.L_RERECONSTRUCTION, JOptionPane.QUESTION_MESSAGE, null, opts, opts[0]);
						if (o == null){
							m_MainPanel.setVisible(true);
							m_ToolPanel.setVisible(true);
							m_ToolBarPanel.setVisible(true);
							return;
						}
						
						if (o == opts[0])
							m_VoxelCubeUI.m_HUCorrection = true;
						else
							m_VoxelCubeUI.m_HUCorrection = false;
						
						if (datasetID == null){
							datasetID = getDataSetID(cimage, m_NORREVIA, host, port, false, false);
						}
					}else{
						datasetID = getDataSetID(cimage, m_NORREVIA, host, port, false, false);
					}
					// A null ID means the user cancelled or no frame set exists, so nothing is
					// captured.
					if (datasetID == null){
						return;
					}
				}
				// In artefact mode the voxel view controls artefacts and the Z slice painter is
				// the dialog's parent.
				artefactCtrl = m_VoxelCubeUI;
				parent = m_VoxelCubeUI.getPanel(CubeOrientation.DIR_Z).getSlicePanelPainter();
				
			}
			
			// Licence feature 108 is passed to the dialog as the dicomfull flag.
			boolean dicomfullEnabled = m_App.isFeatureLicensed(108);
			final CBCTCaptureDlg captureDlg = new CBCTCaptureDlg(m_App.getMainFrame(), parent, this,
															m_NORREVIA, m_ImagingProxy, host, port, 
															m_CPatient, m_CUser, m_WorklistEntry,  
															m_ClientWorkstation.getDeviceID(), artefactElim, artefactCtrl, datasetID, dicomfullEnabled, impression);
			
			m_3DCapturing = true;
			
			RxLogWriter.LOG.debug("Img3DModule:onCaptureCBCTInner:calling captureDlg.setVisible(true):" + captureDlg.m_DialogClosed);
			
			captureDlg.setVisible(true);
			
			RxLogWriter.LOG.debug("Img3DModule:onCaptureCBCTInner:return from captureDlg.setVisible(true):" + captureDlg.m_DialogClosed);
			
			// setVisible can return before the dialog is closed; a background thread then polls
			// m_DialogClosed every 100 ms.
			if(captureDlg.m_DialogClosed == false){

					RxLogWriter.LOG.debug("Img3DModule:onCaptureCBCTInner:dialog is still showing, waiting for it to close...");
					// the dialog may return before it is closed, so wait for it on a separate thread
					Thread waiter = new Thread(() -> { 
						try {
							do {
								Thread.sleep(100);
							} while(captureDlg.m_DialogClosed == false);
						} catch(Exception e){}
						
						// finishCaptureCBCT changes Swing components, so it is queued on the event
						// thread rather than called from the waiter thread.
						SwingUtilities.invokeLater(() -> { 
							finishCaptureCBCT(artefactElim, impression, captureDlg);
						});						
					});
					waiter.start();
				}else{
					finishCaptureCBCT(artefactElim, impression, captureDlg);
				}	
				
			}catch (Throwable e){
				RxLogWriter.LOG.catching(e);
				JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + "\n" + e, ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
			}finally{
				// Panels are shown again even when finishing is still pending on the waiter
				// thread.
				m_MainPanel.setVisible(true);
				m_ToolPanel.setVisible(true);
				m_ToolBarPanel.setVisible(true);
			}
		
	}

	/**
	 * Processes the dialog result: a 2D result returns early, a non-OK result switches to
	 * sub-module 0, and an OK result with images either shows one volume or queues stitching.
	 */
	private void finishCaptureCBCT(boolean artefactElim, boolean impression, final CBCTCaptureDlg captureDlg ) {
		LinkedList<Integer> imagesToOpen = new LinkedList<Integer>();
		boolean multicapture = false;
		
		RxLogWriter.LOG.debug("Img3DModule:finishCaptureCBCT:" + captureDlg.getReturnValue());
		
		try{
			m_3DCapturing = false;
			
			if (artefactElim == false){
				m_MainPanel.setVisible(true);
				m_ToolPanel.setVisible(true);
				m_ToolBarPanel.setVisible(true);
			}
			// A 2D result only restores the view and clears the selection; no volume is set.
			if (m_NORREVIA.wasIt2DImage()){
				m_VoxelCubeUI.setVisible(true);
				m_ImagingServices.setSelectedWithCDImages(null);
				return;
			}

			if (captureDlg.getReturnValue() == JOptionPane.OK_OPTION){
				// OK with no saved images is reported as a failure and the dialog's saved list is
				// cleared.
				if (captureDlg.getSavedImages().size()<1){
					RxLogWriter.LOG.debug("SAVED:"+captureDlg.getSavedImage() );
					JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + "\n" + ResImg3D.MSG_NO_IMAGE_RECEIVED, ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
					captureDlg.resetSavedImage();
					return; // nebyla prevzata zadna pristupova snimka.
				}
				// Impression captures skip all image handling below.
				if (!impression){

					volumeImagingServices.setCImage(null, false);

					// Also fills imagesToOpen with the IDs to stitch when it returns true.
					multicapture = initStitching(captureDlg.getSavedImages(), imagesToOpen);

					if(multicapture == false){

						RxLogWriter.LOG.debug("Img3DModule:finishCaptureCBCT:only one volume:calling setCImage");	
						
						CImage proface_scan = null;
						boolean profaceCaptured = false;
						boolean cbctCaptured = false;
						boolean proface_in_list = false;
						
						int c = 0;
						// Scans saved images: type 8 is kept as proface_scan (the last one wins)
						// with a check whether it is already listed, and type 5 marks a volume
						// capture.
						for(CImage caps : captureDlg.getSavedImages()){
							if(caps.getImageType() == 8){
								profaceCaptured = true;
								RxLogWriter.LOG.debug("Img3DModule:finishCaptureCBCT:ProFace image found in SavedImages:" + c);
								proface_scan = caps;
								if(m_CTImages != null){
									for(ImageInfo ii: m_CTImages){
										if(ii.getImageID() == proface_scan.getImageID()){
											proface_in_list = true; 
											break;
										}
									}						
								}else{
									m_CTImages = new LinkedList<ImageInfo>();
								}
							}else{
								if(caps.getImageType() == 5){
								  cbctCaptured = true;
								}
							}
							c++;
						}
						
						boolean combinedCapture = false;
						
						if(profaceCaptured == true && cbctCaptured == true){
							combinedCapture = true;
						}
						
						// When both kinds were captured, the type 8 image is added to the list
						// instead of being shown on its own.
						if(combinedCapture){
							
							ImageInfo imageInfo = new ImageInfo(proface_scan.getImageInfo());
							if(m_CTImages == null){  // init list of images
								m_CTImages = new LinkedList<ImageInfo>();
							}
							addFirstNoDuplicates_m_CTImages(imageInfo);
							boolean resetCurrentImage = false;
							setImageList(m_CTImages, false, resetCurrentImage);
							
						}else{
							if(profaceCaptured && proface_scan != null){
								// The second argument is true only when the type 8 image was not
								// already in m_CTImages.
								volumeImagingServices.setCImage(proface_scan, !proface_in_list);
							}
						}
						
						// Picks which image to show. Example: saved [type 8, type 5] with the
						// feature enabled shows the second one; [type 5] shows the first; a lone
						// type 8 was already set above, so nothing changes here.
						if (captureDlg.getSavedImages().getFirst() == null ||
								captureDlg.getSavedImages().getFirst().getImageType() != 8 || m_featureQueryHelper.isProFaceEnabled()){
							if (captureDlg.getSavedImages().getFirst().getImageType() == 8 && captureDlg.getSavedImages().size() > 1){
								volumeImagingServices.setCImage(captureDlg.getSavedImages().get(1), true);
							}else if(!profaceCaptured || proface_scan == null || combinedCapture){
								volumeImagingServices.setCImage(captureDlg.getSavedImages().getFirst(), true);								
							}
						}
						
						// Every saved image is added to the File module list, including ones not
						// shown.
						for (CImage cimage : captureDlg.getSavedImages()) {
							CDecodedImage cdimage = new CDecodedImage(cimage);
							volumeImagingServices.updateFileModuleCaseList(cdimage); // pridat obrazek o novem zachyceni
						}

						// Clears the dialog's list only after all images were used; the stitching
						// path does the same inside its callback instead.
						captureDlg.resetSavedImage();

					}
					else{

						RxLogWriter.LOG.debug("Img3DModule:finishCaptureCBCT:multiple volumes:adding to list:" + captureDlg.getSavedImages().size());
						for(CImage cimage : captureDlg.getSavedImages()){
							ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());
							if(m_CTImages == null){  // init list of images
								m_CTImages = new LinkedList<ImageInfo>();
							}
							
							// Type 8 images are left out of the list when ProFace is disabled.
							if(imageInfo.getImageType() == 8 && m_featureQueryHelper.isProFaceEnabled() == false){
								continue;
							}
							
							addFirstNoDuplicates_m_CTImages(imageInfo);
						}					
						boolean resetCurrentImage = false;
						setImageList(m_CTImages, false, resetCurrentImage);
					}

				}
			}else{
				// Any return value other than OK, such as cancel, switches to sub-module 0.
				selectSubModule(0);
			}
		}catch (Throwable e){
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + "\n" + e, ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
		}finally{
			m_VoxelCubeUI.setVisible(true);
			// Stitching is queued rather than run here, so the finally block completes first; File
			// module updates wait until stitching ends.
			if (multicapture){
				final Runnable onStitchingFinished = () -> {
					// if we just finished capturing then update the captured images to the list in File module to show them there
					RxLogWriter.LOG.debug("Img3DModule.finishCaptureCBCT(): update captured images to File module after stitching");
					for (CImage cimage : captureDlg.getSavedImages()) {
						CDecodedImage cdimage = new CDecodedImage(cimage);
						volumeImagingServices.updateFileModuleCaseList(cdimage); // pridat obrazek o novem zachyceni
					}
					captureDlg.resetSavedImage();
				};
				
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						Img3DModule.this.onStitch(imagesToOpen, m_VerticalStitchingMode, onStitchingFinished);
					}
				});
			}
			// Runs on every path, including early returns and errors.
			m_VoxelCubeUI.lookupTableChanged();
		}

	}
	
	
	/**
	 * Returns false when at most one type 5 image has raw data. Otherwise it sets the vertical
	 * mode, records the minimum 601/602 positions and adds the ID of every captured image, not
	 * only the type 5 ones. Example: positions 12.5 and 7.0 give m_MinStitchX 7.0. An exception is
	 * logged and true is still returned with a partial list.
	 */
	protected boolean initStitching(LinkedList<CImage> capturedImages, LinkedList<Integer> returnList) {
		try{
			int cbctCount = 0;
			for (CImage cimage : capturedImages)
			{
				if (cimage.getImageType() == 5 && cimage.getRawImage() != null)
					cbctCount++;
			}
			
			if (cbctCount <= 1)
				return false;
			
			// Reset per call so values from an earlier stitch do not leak in.
			m_MinStitchX = 1000;
			m_MinStitchY = 1000;
	
			for (CImage cimage : capturedImages)
			{
				ImageParam ip = cimage.getImageParam(1000);
				if (ip != null)
				{
					// these film types are stitched vertically
					if ((int)ip.getDoubleValue() == 203 || 
					    (int)ip.getDoubleValue() == 216 || 
					    (int)ip.getDoubleValue() == 225 ||
					    (int)ip.getDoubleValue() == 320)
						m_VerticalStitchingMode = true;
				}
				ImageParam ipxpos = cimage.getImageParam(601);
				ImageParam ipypos = cimage.getImageParam(602);
				if (ipxpos != null && ipxpos.getDoubleValue() < m_MinStitchX)
					m_MinStitchX = ipxpos.getDoubleValue();
				if (ipypos != null && ipypos.getDoubleValue() < m_MinStitchY)
					m_MinStitchY = ipypos.getDoubleValue();
				
				returnList.add(cimage.getImageID());
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("Init stitching failed!", e);
		}
		return true;
		
	}
	
	/**
	 * Builds a date-plus-time key from the image, returns a server frame set equal to it at once,
	 * otherwise lets the user choose in a modal dialog. Returns null on server error, cancel or an
	 * empty list.
	 */
	private String getDataSetID(CImage cimage, NorreVia m_NORREVIA, String host, int port, boolean smartPan, boolean fetchDataSet) {
		final JComboBox<String> cb = new JComboBox<String>();
		String timestring = "" + (cimage == null ? "         " : cimage.getImageInfo().getImageTime());
		// Pads one leading zero and keeps six characters; e.g. time 93015000 becomes 093015000 and
		// then 093015.
		if (timestring.length() < 9)
			timestring = "0" + timestring;
		timestring = timestring.substring(0, 6);
		final String imagedatetime = "" + (cimage == null ? "-       " : cimage.getImageInfo().getImageDate()) + timestring;
		String[] framesets = null;
		try{
			framesets = m_NORREVIA.getFrameSetList(host, port, smartPan);
		}catch(Exception e){
			JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), ResImg3D.MSG_NO_FRAMES_FROM_RECO, JOptionPane.ERROR_MESSAGE);
			return null;
		}
		String recotime = m_NORREVIA.getRecPCTime(host, port);
		if (recotime == null)
			recotime = "-"; 
		final String recopctime = recotime;
		RxLogWriter.LOG.debug("Img3DModule:getDataSetID:Reco PC Time:" + recopctime);
		
		if (framesets == null || framesets.length < 1){
			cb.addItem(ResImg3D.MSG_NO_FRAMES_FROM_RECO);
		}else{
			
			
			LinkedList<String> itemList = new LinkedList<String>();
			
			int maxmatch = 0;
			String matched = null;
			// The first frame set with the longest common prefix is preselected; ties keep the
			// earlier one because the comparison is strict.
			for(String frameset : framesets)
			{
				if (frameset.equals(imagedatetime))
					return frameset;
				
				// length of the common prefix with the image date and time
				int matchingchars = 0;
				int l1 = frameset.length();
				int l2 = imagedatetime.length();
				while(matchingchars < l1 && matchingchars < l2 && frameset.charAt(matchingchars) == imagedatetime.charAt(matchingchars))
					matchingchars++;
				
				if (matchingchars > maxmatch)
				{
					matched = frameset;
					maxmatch = matchingchars;
				}
				
				itemList.add(frameset);
			}
			// Negated natural order, so the list shows frame sets in descending order.
			Collections.sort(itemList, new Comparator<String>() {

				@Override
				public int compare(String str1, String str2) {
					return - str1.compareTo(str2);
				}
			});
			for (String item : itemList)
				cb.addItem(item);
			if (matched != null)
				cb.setSelectedItem(matched);
		}
		
		String dialogTitle = cimage == null ? ResImg3D.MSG_FRAMESET_RECONSTRUCT : ResImg3D.MSG_FRAMESET_MISSING_TITLE;
		if (fetchDataSet)
			dialogTitle = ResApp.L_FETCH_DATASET_FROM_RECO;
		
		// Local class so it can use cb, cimage and the two time strings; onOK only hides it, which
		// ends the modal setVisible call below.
		class FrameIDDialog extends RxDialog{
			
			public FrameIDDialog(Frame frameOwner, String title, boolean modal, boolean largetitle) {
				super(frameOwner, title, modal, largetitle);
				setHelpText(cimage == null ? ResImg3D.MSG_FRAMESET_CHOOSE : ResImg3D.MSG_FRAMESET_MISSING); 
				JLabel ci = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_CI + imagedatetime);
				JLabel pcti = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_RPC_TIME + recopctime);
				ci.setAlignmentX(LEFT_ALIGNMENT);
				cb.setAlignmentX(LEFT_ALIGNMENT);
				add(Box.createVerticalStrut(8));
				add(pcti);
				add(ci);
				add(cb);
				addOkCancelPanel();
				pack();
			}

			@Override
			public void onOK(){
				setVisible(false);
			}
			
			@Override
			protected int getHelpCode(){
				return 0;
			}
			
		}
		
		FrameIDDialog choose = new FrameIDDialog(m_App.getMainFrame(), dialogTitle, true, true);
		LoginDialog.centerOnComponent(m_App.getMainFrame(), choose);
		choose.setVisible(true);

		if (choose.getReturnValue() == JOptionPane.OK_OPTION){
			// The placeholder item stands for no frame set, so choosing it with OK still yields
			// null.
			if (cb.getSelectedItem().equals(ResImg3D.MSG_NO_FRAMES_FROM_RECO))
				return null;
			return (String) cb.getSelectedItem();
		}
		return null;
	}
	
	/**
	 * This module reports a single disabling permission code, 165.
	 */
	@Override
	public int[] getDisablingPermissionCodes(){
		return new int[]{
			165
		};
	}
	
	/**
	 * No-argument form forwards null to the overload.
	 */
	public void onViewImage(){
		onViewImage(null);
	}
	
}
