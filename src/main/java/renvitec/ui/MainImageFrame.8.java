/*
 * Forwards smile-design toolbar actions and re-applies the selected view mode to one image
 * control. It also clears the annotation-selection and pan modes after a study layout change, and
 * starts a ceph integration session. A launch takes licensed feature 129 and shows a non-modal
 * starting dialog. It then runs CephModuleSession on a background thread, which checks earlier
 * session folders and calls initializeIntegrationSession. That method exports patient images and
 * writes integration.xml, result.xml and status.xml into a folder named by the current time, and
 * the controller then starts the process.
 */
package renvitec.ui;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import belsatec.implant.ActionStateChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageControl;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.MultiImageFrame;

import renvitec.axceph.AxAction;
import renvitec.axceph.AxCeph;
import renvitec.axceph.AxCephResultXML;
import renvitec.axceph.AxCephRomexisXML;
import renvitec.axceph.AxDocument;
import renvitec.axceph.AxFile;
import renvitec.axceph.AxPatient;
import renvitec.axceph.IntegrationController;
import renvitec.axceph.Romexis;
import renvitec.axceph.RxStatusXML;
import renvitec.module.XRayModule;
import renvitec.tools.AxCephXMLHandler;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.types.RxSettings;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.melmetra.ImageAttrib;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;

public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener
{
	
	/**
	 * View-mode buttons that refreshButtonMode replays; the overview button gets its own double
	 * click there.
	 */
	private LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
	public AbstractButton m_ButtonPanMode;
	private AbstractButton m_OverviewButton;
	public AbstractButton m_SelectAnnotationButton;
	/**
	 * True only while refreshButtonMode is replaying button clicks, and reset to false when it
	 * ends.
	 */
	private boolean m_RefreshMode = false;
		
	
	/**
	 * Receives the rebuilt events from onSmileAction; while it is null, smile actions are ignored.
	 */
	ActionListener m_SmileDesignActionListener = null;
	
	/**
	 * Forwards a button event to m_SmileDesignActionListener, first resetting modes unless the id
	 * is 108 or 111 or the modifiers equal 110. For example, id 106 with modifiers 0 calls
	 * setDefaultModeOnly, deselects the other buttons, calls ensurePanListener(2) on every image
	 * control and then forwards the event. Id 108 is forwarded at once with no reset.
	 */
	protected void onSmileAction(ActionEvent e, int id) {

		if ( m_SmileDesignActionListener != null &&  e!= null) {
			Object src = e.getSource();
			if ( src != null && src instanceof AbstractButton) {
				AbstractButton btn = (AbstractButton) e.getSource();
				if ( btn == null)
					return;
				// modifier value 110 marks events that must not reset the current mode
				if(id != 108 && id != 111 && e.getModifiers() != 110) {
					setDefaultModeOnly();
					RxLogWriter.LOG.debug("onSmileAction() > calling delselectButtons first btn:" + btn.getToolTipText());
					this.delselectButtons(btn);
					
					// Only ids 104 to 107 need the pan listener restored after the mode reset.
					if(id == 106 || id == 104 || id == 107 || id == 105) {
						for(ImageControl ctrl : m_ImageControls)
							ctrl.ensurePanListener(2);
					}
				}
				RxLogWriter.LOG.debug("onSmileAction() > calling actionPerformed() btn:" + btn.getToolTipText());
				// The forwarded event keeps the button as its source and the original modifiers,
				// but carries the caller's id and uses the tooltip text as its action command.
				ActionEvent e2 = new ActionEvent(btn, id, btn.getToolTipText(), e.getModifiers());
				m_SmileDesignActionListener.actionPerformed( e2 );
			}
		}
	}
	
	@Override
	public void refreshButtonMode(ImageControl ctrlToUpdate)
	{
		m_RefreshMode = true;
		LinkedList<ImageControl> cel = m_ImageControls;
		
		LinkedList<ImageControl> ll = new LinkedList<ImageControl>();
		ll.add(ctrlToUpdate);
		
		m_ImageControls = ll;
		
		AbstractButton selectedButton = null;
		
		// Each selected view button is clicked, which toggles it off. If several are selected,
		// only the last one is remembered for reselection.
		for(AbstractButton b : m_ViewButtons)
		{
			if(b.isSelected() && b != m_OverviewButton)
			{
				selectedButton = b;
				b.doClick();
			}
		}
		// The overview button is clicked twice, off and on again, so it ends up selected again.
		if(m_OverviewButton != null && m_OverviewButton.isSelected())
		{
			m_OverviewButton.doClick();
			m_OverviewButton.doClick();
		}
		if(selectedButton != null)
		{
			// A second click turns the remembered mode back on for the narrowed control list.
			selectedButton.doClick();
			selectedButton.requestFocus();
		}
		
		m_ImageControls = cel;
		m_RefreshMode = false;
	}
	
	@Override
	public void setStudyLayout(CStudy cstudy) {
		super.setStudyLayout(cstudy);
		// Queued on the event dispatch thread, so the buttons are unselected after the events the
		// layout change has already queued.
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				// unselect the annotation selection and pan mode buttons
				if(m_SelectAnnotationButton != null && m_SelectAnnotationButton.isSelected()){
					RxLogWriter.LOG.debug("MainImageFrame:setStudyLayout:unselecting annotation selection mode");
					m_SelectAnnotationButton.doClick();
				}
				if(m_ButtonPanMode != null && m_ButtonPanMode.isSelected()){
					RxLogWriter.LOG.debug("MainImageFrame:setStudyLayout:unselecting pan mode");
					m_ButtonPanMode.doClick();
				}
			}});
	}

	/**
	 * Starts a ceph session only if licensed feature 129 can be acquired; otherwise it shows a
	 * warning and does nothing else. The session thread releases the feature when initialization
	 * fails or the user aborts.
	 */
	public void launchCephModule (final XRayModule source, final CPatient cpatient, final int clientWsID, final ImgOverviewPanel2 overviewPanel, final IResourceProxy resourceProxy) {
		final String INTEGRATION_PATH = "rx_ceph_integration\\";
		// Milliseconds since the epoch, which gives each launch its own subfolder under
		// rx_ceph_integration.
		String currDateString = "" + new Date().getTime();
		String integrationTempPath = FileTools.getTempDir() + INTEGRATION_PATH + currDateString + "\\";
		RxLogWriter.LOG.info("Integration temp path: " + integrationTempPath, true);
		
		final IntegrationController processController = new IntegrationController(source, m_ParentFrame, 
					m_ImagingProxy, this, clientWsID, overviewPanel, integrationTempPath, resourceProxy, m_App, cpatient, m_CStudy);
		
		File tempFolder = new File(integrationTempPath);
		boolean licenseGranted = m_App.acquireLicensedFeature(129);
		if (licenseGranted) {
			JOptionPane cephOption = new JOptionPane(ResImg.MSG_CEPH_MODULE_STARTING, JOptionPane.INFORMATION_MESSAGE);
			JDialog cephDialog = cephOption.createDialog(source, ResImg.L_CEPH_MODULE_STARTING);
			// Non-modal, so setVisible returns at once and the session thread can check later
			// whether the user has already closed the dialog.
			cephDialog.setModal(false);
			IntegrationController.changeButtonText(cephDialog.getContentPane(), "Ok", "Cancel");
			CephModuleSession runSession = new CephModuleSession(source, cpatient, clientWsID, overviewPanel, resourceProxy, integrationTempPath, processController, cephDialog);
			// Started before the dialog is shown, so exporting overlaps with the dialog being on
			// screen.
			runSession.start();
			cephDialog.setVisible(true);
            // Cleared on a later turn of the event queue, after the dialog has appeared.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    cephDialog.setAlwaysOnTop(false);
                }
            });
		}
		else {
			JOptionPane.showMessageDialog(source, ResImg.MSG_NO_AVAILABLE_CEPH_LICENSES, ResImg.L_CEPH_MODULE_STARTING, JOptionPane.WARNING_MESSAGE);
		}		
	}
	
	/**
	 * Background thread that carries one launch's arguments, prepares the integration folder and,
	 * if that succeeds, asks the controller to start the ceph process.
	 */
	private class CephModuleSession extends Thread {
		XRayModule n_source;
		CPatient n_cpatient;
		int n_clientWsID;
		ImgOverviewPanel2 n_overviewPanel;
		IResourceProxy n_resourceProxy;
		String n_integrationTempPath;
		IntegrationController n_processController;
		JDialog n_cephDialog;
		
		public CephModuleSession(XRayModule i_source, CPatient i_cpatient,
				int i_clientWsID, ImgOverviewPanel2 i_overviewPanel,
				IResourceProxy i_resourceProxy, String i_integrationTempPath, IntegrationController i_processController, JDialog i_cephDialog) {
			n_source = i_source;
			n_cpatient = i_cpatient;
			n_clientWsID = i_clientWsID;
			n_overviewPanel = i_overviewPanel;
			n_resourceProxy = i_resourceProxy;
			n_integrationTempPath = i_integrationTempPath;
			n_processController = i_processController;
			n_cephDialog = i_cephDialog;
		}

		public void run() {
			File tempFolder = new File(n_integrationTempPath);
			
			// RESCUE SESSION
			if (tempFolder.getParentFile().exists()) {
				File intPath = tempFolder.getParentFile();
				File[] oldPaths = intPath.listFiles();
				RxLogWriter.LOG.debug("Looking for directories from: " + intPath);
				for (File dir : oldPaths) {
					if (dir.isDirectory()) {
						RxLogWriter.LOG.debug("Directory found: " + dir.getName());
						n_processController.lookForEarlierSessionFiles(dir.getAbsolutePath() + "\\");
					}
				}
			}
			
			if (!tempFolder.exists())
				tempFolder.mkdirs();
				
			boolean initSuccessful = true;
			initSuccessful = initializeIntegrationSession(n_source, n_cpatient, n_clientWsID, n_overviewPanel, n_resourceProxy, n_integrationTempPath, n_processController);
			if (initSuccessful) {		
				// "yes" aborts the launch, "no" continues it
				int userInterruption = JOptionPane.NO_OPTION; 				
				// A null or hidden dialog means the user closed it while initialization ran, so
				// the user is asked to confirm. If the dialog is still open, startup goes on
				// without asking. Closing the confirmation without answering returns neither YES
				// nor NO, so the process is not started and the feature is not released.
				if (n_cephDialog == null || !n_cephDialog.isVisible()) {
					userInterruption = JOptionPane.showConfirmDialog(n_source, ResImg.MSG_CEPH_CONFIRM_ABORT_LAUNCH,
							ResImg.L_CEPH_MODULE_STARTING, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					
					if(userInterruption == JOptionPane.YES_OPTION) {
						RxLogWriter.LOG.debug(":: Stop Ceph Module startup.");
						m_App.releaseLicensedFeature(129);
					}
					else if(userInterruption == JOptionPane.NO_OPTION) {
						RxLogWriter.LOG.debug(":: Continue Ceph Module startup.");
					}
				}
				if (userInterruption == JOptionPane.NO_OPTION) {
					n_processController.startCephModuleProcess(n_cephDialog);
				}
			}
			else {
				// On failure the dialog is disposed and feature 129 is released, so a failed
				// launch does not keep the license.
				if (n_cephDialog != null) {
					n_cephDialog.dispose();
					n_cephDialog = null;
				}
				RxLogWriter.LOG.info(ResImg.E_CEPH_MODULE_ERROR_IN_INITIALIZATION, true);
				m_App.releaseLicensedFeature(129);
			}
		}		
	}
	
	/**
	 * Filled by ExportThread with the original images that analysis documents refer to; they are
	 * exported only after all threads have joined.
	 */
	ArrayList<CDecodedImage> refImages = null;
	HidingToolPanel m_ObjectBrowserHidingPanel;

	/**
	 * Builds the integration folder contents: it collects images of types 2 and 4, picks the
	 * action from the first viewed image, and exports images in parallel threads. It then adds the
	 * referenced originals and writes the three XML files. It returns false only when there are no
	 * images or the pass phrase cannot be generated.
	 */
	private boolean initializeIntegrationSession(XRayModule source, CPatient cpatient, int clientWsID, ImgOverviewPanel2 overviewPanel, IResourceProxy resourceProxy, String integrationTempPath, IntegrationController processController) {
		refImages = new ArrayList<CDecodedImage>();
		String IMAGE_SUFFIX = "png";

		// Acquiring the images to export.
		LinkedList<CDecodedImage> allImages = new LinkedList<CDecodedImage>();
		allImages.addAll(source.getImageContext().getImages(2));
		allImages.addAll(source.getImageContext().getImages(4));
		if (allImages == null || allImages.isEmpty()) { 
			JOptionPane.showMessageDialog(source, ResImg.MSG_NO_IMAGES, ResImg.L_CEPH_MODULE_STARTING, JOptionPane.WARNING_MESSAGE);
			return false;
		}
		// Final alias so ExportThread can search every collected image when it resolves an
		// analysis's reference ID.
		final LinkedList<CDecodedImage> allImagesFinal = allImages; 
		
		AxCephRomexisXML xmlRoot = new AxCephRomexisXML();
		AxCeph xmlAxCeph = new AxCeph();
		Romexis xmlRomexis = new Romexis();
		LinkedList<AxDocument> axDocList = new LinkedList<AxDocument>();
		LinkedList<AxFile> axFileList = new LinkedList<AxFile>();

		// Checking if there are images selected to be shown in CEPH module
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();		
		getViewedImages(openImages);
		
		String actionString = "run";
		String actionFileName = "";
		boolean exportAllImages = false;
		// Action choice for the first viewed image, for example: an analysis with file attribute
		// 802 opens that file. A superimposition on image 42 opens "42_superimposition.acxs". A
		// plain type 2 or 4 image opens its own exported png. Any other case keeps "run" with an
		// empty file name.
		if (openImages != null && !openImages.isEmpty()) {
			// The first 'opened' image is shown in ceph module.
			CDecodedImage cdim = openImages.getFirst(); 
			CImage cim = cdim.getCImage();
			
			ImageAttrib analysisAttrib = cim.getAttrib(800);
			ImageAttrib superimpositionAttrib = cim.getAttrib(801);
			ImageAttrib vtoAttrib = cim.getAttrib(806);
			
			if (analysisAttrib != null) {
				ImageAttrib analysisFileNameAttrib = cim.getAttrib(802);
				// Without attribute 802 an analysis image still leaves the action as "run".
				if (analysisFileNameAttrib != null) {
					actionFileName = analysisFileNameAttrib.getStringValue();
					actionString = "open";
				}
			}
			else if (superimpositionAttrib != null) {
				actionFileName = cim.getImageID() + "_" + "superimposition" + "." + "acxs";
				actionString = "open";
			}
			else if (vtoAttrib != null) {
				actionFileName = cim.getImageID() + "_" + "vto" + "." + "acxvto";
				actionString = "open";
			}
			else if (cim.getImageType() == 2 || cim.getImageType() == 4) {
				actionFileName = getFilenameFromPath(cim.getAttrib(1).getStringValue()) + "." + IMAGE_SUFFIX;
				actionString = "open";
			}		
			else {
				actionString = "run";
			}
		}
		else{
			actionString = "run"; 
			// With nothing viewed, every plain image is exported rather than only those that are
			// open or were staged before.
			exportAllImages = true;
		}
		
		AxAction action = new AxAction(actionString, actionFileName);
		xmlAxCeph.setAction(action);
		
		RxLogWriter.LOG.info("Gathering images of current patient...");
		
		// Exports one image's attachments and, where allowed, its rendered image, adding the
		// resulting documents to the shared xmlAxCeph.
		class ExportThread extends Thread
		{
			private Component t_source;
			private CPatient t_cpatient;
			CDecodedImage t_cdimage;
			ImageView paintView;
			CPerson t_operator = null;
			AxDocument dataDocument = null;
			boolean t_exportAllImages = false;
			
			public ExportThread(Component i_source, CPatient i_cpatient, CDecodedImage i_cdimage, boolean exportAllImages)
			{
				t_source = i_source;
				t_cpatient = i_cpatient;
				t_cdimage = i_cdimage;
				t_exportAllImages = exportAllImages;
				
				// Annotations and measurements are switched on, so the exported rendering includes
				// them.
				this.paintView = new ImageView(t_cdimage);
				this.paintView.setShowAnnotationsMode(true);
				this.paintView.setShowMeasurementsMode(true);
			}
			
			public void run()
			{
				CImage cimage = t_cdimage != null ? t_cdimage.getCImage() : null; 
				if (cimage == null) {
					RxLogWriter.LOG.info("Ceph image data for given 'cdim' could not be found.", true);
				}
				else {
					dataDocument = new AxDocument();
					dataDocument.setId(Integer.toString(cimage.getImageID()));
					
					// allows exporting reference images
					int origImageReference = -1;
					
					/* Attachment file exporting */
					String docType = "image";	
					AxFile attachmentFile;
					// The three attachment kinds are checked in order and docType keeps the last
					// one found. An image carrying both an analysis and a vto is therefore typed
					// "vto", while all found files go into the same document.
					attachmentFile = exportAttachmentFile(cimage, 800, integrationTempPath, "analysis", "", "acx");
					if (attachmentFile != null) {
						docType = "analysis";
						dataDocument.addFile(attachmentFile);
						RxLogWriter.LOG.debug("Attachment file exported: analysis");
						origImageReference = cimage.getIntAttrib(803);
					}
					attachmentFile = exportAttachmentFile(cimage, 801, integrationTempPath, "superimposition", "", "acxs");
					if (attachmentFile != null) {
						docType = "superimposition";
						dataDocument.addFile(attachmentFile);
						RxLogWriter.LOG.debug("Attachment file exported: superimposition");
					}
					attachmentFile = exportAttachmentFile(cimage, 806, integrationTempPath, "vto", "", "acxvto");
					if (attachmentFile != null) {
						docType = "vto";
						dataDocument.addFile(attachmentFile);
						RxLogWriter.LOG.debug("Attachment file exported: vto");
					}
					
					dataDocument.setDocType(docType);
					
					// A plain image is exported only if it has stage attribute 1110 or 1111, is
					// open in a view, or all images are being exported. It is also skipped when an
					// image document with its ID already exists.
					if (docType.equalsIgnoreCase("image")) {
						ImageAttrib stageDateAttrib = cimage.getAttrib(1111);
						ImageAttrib stageIdAttrib = cimage.getAttrib(1110);
						
						if (stageIdAttrib == null && stageDateAttrib == null 
								&& !isImageOpenInView(cimage) && !t_exportAllImages) {
							RxLogWriter.LOG.debug("Not opening image " + cimage.getImageID() + " in Ceph module (image not open AND not opened in Ceph module before)");
						}
						else if(!isImageInDocAlready(cimage, xmlAxCeph)){
							AxDocument imageDoc = exportImageAndAddToImageDoc(t_cdimage, source, integrationTempPath, IMAGE_SUFFIX, cpatient, cpatient, paintView);
							xmlAxCeph.addDocument(imageDoc);
						}
					}
					else if(docType.equalsIgnoreCase("analysis")){
						// The original behind an analysis is only queued here, so it is exported
						// once, after the threads finish.
						CDecodedImage  referenceImage = getCDImageFromAllImagesList(origImageReference);
						if(referenceImage != null) {
							refImages.add(referenceImage);
						}
					}
				}
				// Only documents that received attachment files are added; a plain image's data
				// document has none and is dropped in favour of imageDoc.
				if (dataDocument != null && dataDocument.hasFiles()) {
					xmlAxCeph.addDocument(dataDocument);
				}
			}
			
			private CDecodedImage getCDImageFromAllImagesList(int origImageReference) {
				// IDs of zero or less, including the default -1, return null without searching.
				if(origImageReference > 0){
					for(CDecodedImage cdimage : allImagesFinal){
						if(cdimage.getImageID() == origImageReference){
							return cdimage;
						}		
					}
				}
				return null;
			}
			
			private boolean isImageOpenInView(CImage cimage) {
				if (openImages != null) {
					for (CDecodedImage openImage : openImages) {
						if (cimage.getImageID() == openImage.getImageID()) {
							return true;
						}
					}
				}
				return false;
			}
		}
		
		// Running threads are capped at the processor count minus two, or minus one for a single
		// processor. For example, 8 processors allow 6 running threads, while 2 or 1 give 0, so
		// each start waits until no thread is alive and the work runs one at a time.
		int CPUcount = Runtime.getRuntime().availableProcessors(); 
		RxLogWriter.LOG.debug("Available processors: " + CPUcount);
		// Slot 0 fetches analysis types from the server; slots 1 to n hold one ExportThread per
		// collected image.
		Thread[] threads = new Thread[allImages.size() + 1];
		
		int CPUlimit = CPUcount > 1 ? CPUcount - 2 : CPUcount - 1;
		threads[0] = new Thread(new Runnable() {
			public void run() {
				processController.getAnalysisTypesFromServer();	
			}
		});
		
		for (int n = 0; n < allImages.size(); n++) {
			CDecodedImage cdimage  = allImages.get(n);
			threads[n + 1] = new ExportThread(source, cpatient, cdimage, exportAllImages);
		}
		
		// start the threads while keeping the number of running ones within the limit
		for (int t = 0; t < threads.length; t++) {
			int threadCount = 0;
			
			// Polls every 20 ms and counts the live threads before starting the next one.
			do {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					RxLogWriter.LOG.catching(e);
				}
				threadCount = 0;
				for (int it = 0; it < threads.length; it++) {
					if (threads[it] != null && threads[it].isAlive()) {
						threadCount++;
					}
				}
			}
			while (threadCount > CPUlimit);
			
			if (threads[t] != null)
				threads[t].start();
		}
		
		// Every thread is joined before refImages and xmlAxCeph are read below.
		for (int t = 0; t < threads.length; t++) {
			try {
				threads[t].join();
			} catch (Exception ex) {
				RxLogWriter.LOG.error(ex);
			}
		}
		// Now we check for refImages 
		RxLogWriter.LOG.debug("Exporting refImages (" + refImages.size() + ")");
		for(CDecodedImage referenceImage : refImages){
			if(referenceImage != null){
				RxLogWriter.LOG.debug("Exporting original img of analysis -> " + referenceImage.getImageID());
				ImageView paintView = new ImageView(referenceImage);
				paintView.setShowAnnotationsMode(true);
				paintView.setShowMeasurementsMode(true);
				// A reference already exported as an image document, or listed twice in refImages,
				// is written only once.
				if(referenceImage != null && !isImageInDocAlready(referenceImage.getCImage(), xmlAxCeph)){
					AxDocument imageDoc = exportImageAndAddToImageDoc(referenceImage, source, integrationTempPath, IMAGE_SUFFIX, cpatient, cpatient, paintView);
					xmlAxCeph.addDocument(imageDoc);
				}
			}
			else{
				RxLogWriter.LOG.debug("refImages contained empty entry...");
			}
		}
		openImages.clear();
		allImages = null;
				
		// Global setting 52, default 0, is passed to getDispID to choose which patient ID is
		// shown.
		int pidUsage = RxSettings.getGN(52, 0);
		String patientId = cpatient.getDispID(pidUsage);
		// The name is passed as last name, a space, then first name.
		AxPatient xmlPatient = new AxPatient(patientId, cpatient.getLastName() + " " + cpatient.getFirstName(), cpatient.getBirthDateAsInt(), cpatient.getGender(), "");
		
		/* Generating random pass phrase */
		String comID;
		// If the pass phrase cannot be generated, initialization fails before any XML file is
		// written.
		try {
			comID = AxCephRomexisXML.generatePassPhrase();
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			return false;
		}

		/* Building xml object tree within AxCephRomexisXML object */
		xmlRoot.setComID(comID);
		xmlRoot.setLanguage(RxRes.getLanguage().toLowerCase());
		xmlRoot.setPatient(xmlPatient);
		xmlRoot.setAxCeph(xmlAxCeph);
		xmlRoot.setRomexis(xmlRomexis);
		
		/* writing integration.xml */
		String xmlPath = integrationTempPath + "integration.xml";
		boolean writeSuccessful = false;
		writeSuccessful = AxCephXMLHandler.writeXml(xmlPath, xmlRoot);
		RxLogWriter.LOG.info("INTEGRATION.XML output successful: " + writeSuccessful, true);
		
		/* writing result.xml */
	    String resultXmlPath = integrationTempPath + "result.xml";
		AxCephResultXML xmlResult = new AxCephResultXML();
		writeSuccessful = AxCephXMLHandler.writeXml(resultXmlPath, xmlResult);
		RxLogWriter.LOG.info("RESULT.XML output successful: " + writeSuccessful, true);

		 /* writing status.xml */
	    String statusXmlPath = integrationTempPath + "status.xml";
		RxStatusXML xmlStatus = new RxStatusXML();
		writeSuccessful = AxCephXMLHandler.writeXml(statusXmlPath, xmlStatus);
		RxLogWriter.LOG.info("STATUS.XML output successful: " + writeSuccessful, true);
			
		return true;
	}
	
	/**
	 * Searches only documents typed "image" and compares each file's image ID with the given
	 * image. This is what stops an image from being exported twice into xmlAxCeph.
	 */
	private boolean isImageInDocAlready(CImage cimage, AxCeph xmlAxCeph) {
		for (AxDocument doc : xmlAxCeph.getDocuments()) {
			if (doc.getDocType().equalsIgnoreCase("image")) {
				for (AxFile file : doc.getFiles()) {
					if (file.getImageId() == cimage.getImageID()) {
						RxLogWriter.LOG.debug("Image already in list " + file.getImageId());
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
}
