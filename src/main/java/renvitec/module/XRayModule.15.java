/*
 * Captures X-ray images from cameras, TWAIN sources and an external scanner program, then stores
 * them for the current patient and refreshes the loaded image data. Camera images go through
 * addCamImageToList, which encodes, tags and inserts each one through the imaging proxy. TWAIN and
 * scanner studies go through captureStudy, which clears temp files, runs a capture dialog and
 * links retakes. The onProScanner*Acquire entry points choose an imaging plan or study first. They
 * then either run the capture dialog on the Swing thread or launch the scanner process on a worker
 * thread and import its files afterwards. Patient, user, worklist entry, image context, proxy and
 * the m_ProScanning flag are state shared across these paths.
 */
package renvitec.module;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.AbstractList;
import java.util.Calendar;
import java.util.LinkedList;

import javafx.application.Platform;
import javafx.scene.control.Dialog;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.persistence.IPersistenceListener;
import belsatec.res.ResBase;
import belsatec.res.admin.ResAdmin;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.pspcapture.ProScannerCaptureDlg;
import renvitec.pspcapture.ProScannerProcessLauncher;
import renvitec.pspcapture.PspCaptureDlg;
import renvitec.pspcapture.TWAINCaptureDlg;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.ui.MainImageFrame;
import renvitec.ui.StudySelectionDlg;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import valroro.pmdicom.PMDcmTools;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.PlanImage;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

import romexistwain.TwainSource;
import romexistwain.TwainWrapper;

@SuppressWarnings("serial")
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward,
																						IntracamKeyEventHandler.Listener, IPersistenceListener, ISecondOpinionSynchronizer
{
	protected IImagingProxy 				m_ImagingProxy;
	private	Device 							m_ClientWorkstation;
	protected IRxApplication 				m_App;
	protected Frame 						m_MainFrame;
	protected CPatient						m_CPatient;
	protected ImgLoader 					m_ImgContext;
	protected CUser							m_CUser;
	public	  CWorklistEntry				m_WorklistEntry;
	/**
	 * Static, so one wrapper is shared by every instance in the JVM; once it is non-null,
	 * initTwainLib skips both the library check and init().
	 */
	private static TwainWrapper				m_TwainWrapper = null;
	protected ImgOverviewPanel2				m_OverviewPanel;
	protected LinkedList<MainImageFrame>	m_ImageFrames;
	/**
	 * Set true just before the scanner worker starts; cleared by the worker's finally block and
	 * again after the process has been waited for.
	 */
	boolean									m_ProScanning;
	Process									m_PROScannerProcess;
	Thread									m_proscannerThread;
	
	/**
	 * Passes null for the pre-encoded bytes and the original file name, so the image is always
	 * encoded from the BufferedImage in imageFormat.
	 */
	private boolean addCamImageToList(AbstractList<CDecodedImage> capturedImages,
									  BufferedImage 			  image,
									  String 					  imageFormat,
									  Calendar 					  fileModified,
									  String 					  szUSBserialNumber,
									  boolean 					  bMppsEnabled,
									  CSeries					  cSeries)
	{
		return(this.addCamImageToList(capturedImages, image, null, imageFormat, null, fileModified, szUSBserialNumber, bMppsEnabled, cSeries));
	}
	
	/**
	 * Returns true after the image is inserted and appended to capturedImages, and to cSeries when
	 * bMppsEnabled is set. On any Throwable it logs, shows an error dialog and returns false. The
	 * list is then unchanged, because the append comes after the insert.
	 */
	private boolean addCamImageToList(AbstractList<CDecodedImage> capturedImages,
			  						  BufferedImage				  image,
			  						  byte[]					  imageArr,
			  						  String 					  imageFormat,				  
			  	 				  	  String 					  originalFileName,
			  	 				  	  Calendar 					  fileModified,
			  	 				  	  String 					  szUSBserialNumber,
			  	 				  	  boolean 					  bMppsEnabled,
			  	 				  	  CSeries					  cSeries)
	{
		boolean bRet = false;
		ImageInfo imageInfo = new ImageInfo();
		
		imageInfo.setBitDepth(ImageTools.getBitDepth(image));
		imageInfo.setImageFormat(imageFormat);
		if( m_CPatient != null )
			imageInfo.setPatientID(m_CPatient.getPersonID());
		if( m_CUser != null )
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
		// Every image added here gets the fixed type 4 and source 2, whatever its origin.
		imageInfo.setImageType(4);
		imageInfo.setImageSource(2);
		// Without a modification time, the image date and time keep their ImageInfo defaults.
		if( fileModified != null ) {
			imageInfo.setImageDate(RxTimeTools.getDateInt(fileModified));
			imageInfo.setImageTime(RxTimeTools.getTimeInt(fileModified));
		}
		try {
			// Bytes supplied by the caller are stored as they are; only when they are absent is
			// the image encoded in the format recorded above.
			byte[] arrImage = (imageArr != null ? imageArr : ImageTools.getImageAsByteArr(image, imageInfo.getImageFormat()));
			CImage capturedImage = new CImage(imageInfo, arrImage);
			if(image != null) {
				// Width and height are stored under attribute keys 600 and 601, and only when an
				// in-memory image exists.
				capturedImage.replaceAttribute(600, image.getWidth());
				capturedImage.replaceAttribute(601, image.getHeight());
			}
			
			// Blank or whitespace-only names are not stored.
			if( originalFileName != null && !originalFileName.trim().isEmpty() )
				capturedImage.replaceAttribute(1000, originalFileName);
			
			//--- insert image into database
			if( m_CUser != null ) {
				// The current user is recorded twice, as attribute 23 and as the operator ID.
				capturedImage.replaceAttribute(23, m_CUser.getPersonID());
				imageInfo.setOperatorID(m_CUser.getPersonID());
			}
			if(szUSBserialNumber != null)
				capturedImage.replaceAttribute(19, szUSBserialNumber);
			boolean returnData = false;
			CStudy cstudy = null;
			// Worklist data is copied onto the image before the insert, so it is stored with the
			// image.
			if( m_WorklistEntry != null )
				PMDcmTools.addWorklistInfo(capturedImage, m_WorklistEntry);
			// The inserted image returned by the proxy replaces the local reference, so the
			// decoded wrapper below carries what was stored. The workstation device ID is required
			// here.
			capturedImage = ImageTools.insertImage(m_ImagingProxy, m_CPatient, cstudy, capturedImage, arrImage, m_ClientWorkstation.getDeviceID(),  false);
			CDecodedImage cdimage = new CDecodedImage(capturedImage);
			cdimage.setImage(image);
			capturedImages.add(cdimage);
			// With MPPS enabled, cSeries must be non-null or the add fails and is reported as a
			// save failure.
			if( bMppsEnabled == true )
				cSeries.addImage(cdimage);
			bRet = true;
		} catch (Throwable e) {
			RxLogWriter.LOG.info("Failed to save image: " + e.toString());
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(this, ResBase.MSG_FAILED_TO_SAVE_IMAGE + "\n" + e.getMessage(), ResImg.L_CAPTURE_CAM, JOptionPane.ERROR_MESSAGE);
			bRet = false;
		}
		return(bRet);
	}
	
	
	/**
	 * Returns true when the shared wrapper already exists or was just created. Returns false after
	 * an error dialog when the native library is not loaded or init() throws.
	 */
	private boolean initTwainLib() {
		if( m_TwainWrapper == null ) {
			if( TwainWrapper.isLoaded() == false ) {
				JOptionPane.showMessageDialog(m_MainFrame, ResBase.MSG_FAILED_TO_LOAD_LIBRARY + " PmTwainJ\n", 
						  					  ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				return(false);
			}
			m_TwainWrapper = new TwainWrapper();
			try {
				m_TwainWrapper.init();
			} catch (Throwable e) {
				JOptionPane.showMessageDialog(m_MainFrame, ResAdmin.E_FAILED_TO_INITIALIZE + " TWAIN\n" + e.getMessage(), 
						  					  ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				return(false);
			}
		}
		return(true);
	}
	
	private LinkedList<CDecodedImage> captureProScanner(CStudy cstudy, CImagingPlan cplan, String tempDir) {
		return(captureStudy(false, cstudy, cplan, tempDir, null));
	}
	
	/**
	 * Captures a study from a TWAIN device.
	 */
	private LinkedList<CDecodedImage> captureTWAINStudy(CStudy cstudy, CImagingPlan cplan, String tempDir, TwainSource twainSource) {
		// The true flag selects the TWAIN dialog and the TWAIN temp-file prefixes in captureStudy.
		return(captureStudy(true, cstudy, cplan, tempDir, twainSource));
	}
	
	/**
	 * Returns the captured images, or null when the dialog is not confirmed with OK or yields no
	 * list.
	 */
	private LinkedList<CDecodedImage> captureStudy(boolean isTwainCapture, CStudy cstudy, CImagingPlan cplan, String tempDir, TwainSource twainSource) {
		Frame frame = m_MainFrame;
		PspCaptureDlg proscanCaptureDlg;
		LinkedList<CDecodedImage> capturedImages = null;
		String strBegin;
		
		if(isTwainCapture)
			strBegin = "twainfiles";
		else
			strBegin = "_pm_proscanner_files_";
		
		// Find all "twainfiles" or "_pm_proscanner_files_" files and delete them
        File fileTemp = new File(tempDir);
        // Before capture, leftover list files are removed by prefix ("twainfiles" or
        // "_pm_proscanner_files_"). After capture, image files with the other prefix pair are
        // removed.
        LinkedList<File> tempPathFiles = FileTools.findFilesBeginFromFolder(fileTemp, strBegin);
        for (File file: tempPathFiles)
            if (file.exists())
                file.delete();
		
		// Open TWAIN/ProScanner capture dialog
		if (isTwainCapture) {
			proscanCaptureDlg = new TWAINCaptureDlg(frame, ResImg.L_TB_H_TWAIN_CAPTURE + " - " + getPatientNameString(m_CPatient), 
													m_ImagingProxy, m_CPatient, isPatientPregnant(), getPrimaryToothMask(), 
													m_WorklistEntry, m_CUser, m_ClientWorkstation.getDeviceID(), cstudy, cplan, false, twainSource);
		}
		else {
			proscanCaptureDlg = new ProScannerCaptureDlg(frame, ResImg.L_TB_H_PROSCANNER + " - " + getPatientNameString(m_CPatient), m_ImagingProxy, m_CPatient, 
														 isPatientPregnant(), getPrimaryToothMask(), 
														 m_WorklistEntry, m_CUser, m_ClientWorkstation.getDeviceID(), cstudy, cplan, false);
		}
		
		// The result is read right after this call, so the dialog's return value decides
		// everything below.
		proscanCaptureDlg.setVisible(true, false);
		
		// Add the captured images to the study or template
		if (proscanCaptureDlg.getReturnValue() == JOptionPane.OK_OPTION)
		{
			if (isTwainCapture) {
				capturedImages = ((TWAINCaptureDlg) proscanCaptureDlg).getCapturedImages();
			}
			else {
				capturedImages = ((ProScannerCaptureDlg) proscanCaptureDlg).getCapturedImages();
			}
			
			// The plan is updated only when a plan exists and at least one image was captured.
			if( capturedImages != null && cplan != null && capturedImages.size() > 0 ) {
				cplan = updatePlan(capturedImages, cplan, cstudy);
				
				// Check whether any of the added images are retakes to be added to existent studies.
				if( cstudy == null ) {
					LinkedList<PlanImage> planImages = cplan.getPlanImages();
					for( PlanImage planImage : planImages ) {
						int retakeFromID = planImage.getRetakeOfImageID();
						int imageID = planImage.getImageID();
						if( retakeFromID > 0 && imageID > 0 ) {
							for(CDecodedImage cdimage : capturedImages) {
								if( cdimage.getImageID() == imageID ) {
									try {
										// m_CUser must be non-null. A failure shows a dialog for
										// that image, and the loop continues with the rest.
										cstudy = m_ImgContext.addRetakeToStudy(m_ImagingProxy, retakeFromID, cdimage, m_CUser.getPersonID());
									} catch (Throwable e) {
										RxLogWriter.LOG.catching(e);
										JOptionPane.showMessageDialog(m_MainFrame, ResBase.MSG_FAILED_TO_ADD_IMAGE + "\n" + e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
									}
								}
							}
						}
					}
				}
			}
			
			//--- release image files
			if( capturedImages != null && capturedImages.size() > 0 ) {
				// The image temp files are deleted only when something was captured; after a
				// cancel or an empty capture they stay in the folder.
				strBegin = (isTwainCapture == true ? "_PM_TWAIN_" : "_pm_proscanner_");
				fileTemp = new File(tempDir);
		        LinkedList<File> tempFiles = FileTools.findFilesBeginFromFolder(fileTemp, strBegin);
		        for (File file: tempFiles)
		            if (file.exists())
		                file.delete();
			}
		}
		return(capturedImages);
	}
	
	/**
	 * In study mode the plan from getPlanForImageType(3, 1) supplies the study, or else the user
	 * picks one. After capture, the image context is refreshed; the other mode delegates to
	 * onCaptureProscanner2.
	 */
	public void onProScanner2Acquire( boolean bCalledByPmBridge, boolean useStudy, boolean allowWithoutStudy )
	{
		if(useStudy == true)
		{
			if( isProScanner2StudySupported() == false ) {
				RxLogWriter.LOG.info("ProScanner 2.0 study mode is not supported with this PMII version.");
				return;
			}
			
			CImagingPlan cimagingPlan = getPlanForImageType(3, 1);
			Frame frame = m_MainFrame;
			CStudy cstudy = null;
			if(cimagingPlan != null)
				cstudy = getStudyForImagingPlan(cimagingPlan);
			if(cstudy == null) {
				boolean siteSelectionEnabled = false;
				StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_STUDY_OR_TEMPLATE, siteSelectionEnabled, allowWithoutStudy);
				boolean getStudies = true;
				boolean getTemplates = true;
				// If the dialog cannot be filled, the capture is abandoned before anything is
				// shown.
				if(studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, true, getTemplates) == false) {
					RxLogWriter.LOG.info("Unable to open the study selection dialog.");
					return;
				}
				studySelectionDlg.setVisible(true);
				// Any result other than OK aborts here, and a confirmed dialog with no selection
				// stops at the null check below.
				if(studySelectionDlg.getReturnValue() != JOptionPane.OK_OPTION) {
					return;
				}
				cstudy = studySelectionDlg.getSelectedStudy();
			}
			if(cstudy == null)
				return;
			//--- add new images to the study
			onCaptureProscanner2Study(cstudy, cimagingPlan);
			
			if(cstudy != null) {
				m_ImgContext.addCStudy(cstudy);
				m_ImgContext.sortData();
				setOverviewImages(false);
				// Open image frames are closed before listeners are notified, so no frame keeps
				// showing data from before the new images.
				m_ImageFrames.forEach( f -> f.closeAll());
				notifyImageLoadListeners();
				setStudyLayout(cstudy);
			}
		}
		else
			onCaptureProscanner2();
	}
	
	/**
	 * One-shot Swing timer that imports the scanner's files one second after the scanner process
	 * has ended.
	 */
	Timer oneShotTimer = null;

	/**
	 * JavaFX dialog shown while the external scanner runs; assigned on the FX thread and hidden
	 * once the process has exited.
	 */
	Dialog<Boolean> m_ProScannerFxDialog;

	Process m_TWAINProcess;

	JDialog m_ScannerDialog;
	boolean m_DIDAPICapturing;

	boolean m_TWAINScanning;

	boolean m_bTwainProcess;

	boolean m_bCalledByPmBridge;

	Thread m_scannerThread;

	private Frame m_Owner;

	private Device m_ClientWS;

	/**
	 * Study mode runs the capture dialog later on the Swing thread. Otherwise the external scanner
	 * process is launched, this call blocks until it exits, and its files are imported after a
	 * short delay.
	 */
	public void onProScannerAcquire( boolean bCalledByPmBridge, boolean useStudy, boolean allowWithoutStudy ) 
	{
		// The temp folder is per OS: under the application data folder on Windows, and a fixed
		// preferences path on macOS.
		String tempdirOS = null;
		if( !UITools.isMac() )
			tempdirOS = FileTools.getAppDataFolder() + "\\Planmeca\\Proscanner\\";
		else
			tempdirOS = "/Library/Preferences/Taltalor/ProScanner/";
		
		// Final copy for use in the lambda and the thread below
		final String tempdir = tempdirOS;
		
		// A false result from getProScannerTempFiles stops the acquisition before any plan or
		// dialog is involved.
		if(getProScannerTempFiles(tempdir, true) == false)
			return;
		m_bCalledByPmBridge = bCalledByPmBridge;
		// The plan type follows the mode: useStudy true asks for getPlanForImageType(3, 1), false
		// for (3, 2).
		int planType = (useStudy == true ? 1 : 2);
		CImagingPlan cimagingPlan = getPlanForImageType(3, planType);
		
		Frame frame = m_MainFrame;
		CStudy cstudy = null;
		if(cimagingPlan != null)
			cstudy = getStudyForImagingPlan(cimagingPlan);
		// The selection dialog appears only in study mode when the plan yielded no study.
		if( useStudy == true && cstudy == null ) {
			boolean siteSelectionEnabled = false;
			StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_STUDY_OR_TEMPLATE, siteSelectionEnabled, allowWithoutStudy);
			boolean getStudies = true;
			boolean getTemplates = true;
			if( studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, true, getTemplates) == true) {
				studySelectionDlg.setVisible(true);
				if(studySelectionDlg.getReturnValue() == JOptionPane.OK_OPTION) {
					cstudy = studySelectionDlg.getSelectedStudy();
				}
				else {
					// A return value of 3 switches to the non-study path with no study; any other
					// non-OK result aborts. If fill fails, study mode continues with a null study.
					if( studySelectionDlg.getReturnValue() != 3 )
						return;
					cstudy = null;
					useStudy = false;
				}
			}
		}
		if(useStudy == true) {
			enterWindowedModeIfOnMac();
			final CStudy fcstudy = cstudy;
			// Deferred with invokeLater, so this method returns before the capture dialog opens;
			// the Mac windowed mode is left again once capture is over.
			SwingUtilities.invokeLater(() -> {
				LinkedList<CDecodedImage> images = captureProScanner(fcstudy, cimagingPlan, tempdir);
				enterFullScreenModeIfOnMac();
				m_ImgContext.addImages(images, m_ImagingProxy);
				if( fcstudy != null )
					m_ImgContext.addCStudy(fcstudy);
				m_ImgContext.sortData();
				setOverviewImages(false);
				notifyImageLoadListeners();
				if(fcstudy != null)
					setStudyLayout(fcstudy);
			});
		}
		else {
			// Non-study path: the external scanner runs as a separate process and writes files
			// that readProScannerFiles later imports.
			m_OverviewPanel.clearSelection();
			m_bCalledByPmBridge = bCalledByPmBridge;
			
			boolean autoImport = true;

			m_proscannerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						int nPersonID = m_CPatient.getPersonID();

						// The patient's previous list file is removed first, so stale results are
						// not imported. For person 57 that is tempdir +
						// "_pm_proscanner_files_57.txt".
						File f = new File(tempdir + "_pm_proscanner_files_" + nPersonID + ".txt");
						f.delete();
						
						LinkedList<String> args = new LinkedList<String>();
						
						// Quality and format come from settings 223 and 222, each defaulting to 0.
						// The quality is passed only when the format is 1.
						int nQuality = RxSettings.getGN(223, 0);
						int nFormat = RxSettings.getGN(222, 0);
						File workFolderFile = null;
						String workFolderName = "";
						
						if(!UITools.isMac())
						{
							// The Windows work folder comes from local setting 3112, then the
							// installation location, then the current working directory.
							workFolderName = CLocalSettings.getStringVal(3112, true);
							
							if(workFolderName == null || workFolderName.isEmpty())
							{
								workFolderName = ProScannerProcessLauncher.getProScannerInstallationLocationWin();
								if(workFolderName == null || workFolderName.isEmpty())
									workFolderName = System.getProperty("user.dir");
							}
							workFolderFile = new File(workFolderName);
							args.add(workFolderName + "\\ProScannerApp.exe");
							// For person 57 with format 1 and quality 80, Windows gets "-p:57
							// -q:80". macOS gets "57", the literal "-Jpeg " and "80" as separate
							// arguments.
							args.add("-p:" + Integer.toString(nPersonID));
							if (nFormat == 1)
								args.add("-q:" + Integer.toString(nQuality));
						}
						else
						{
							workFolderName = "/Applications/Taltalor/ProScanner";
							workFolderFile = new File(workFolderName);
							args.add(workFolderName + "/ProScannerOSX.app/Contents/MacOS/ProScannerOSX");
							args.add(Integer.toString(nPersonID));
							if (nFormat == 1) {
								args.add("-Jpeg ");
								args.add(Integer.toString(nQuality));
							}
						}
						// The process starts in the work folder, and only the worker thread blocks
						// on waitFor.
						m_PROScannerProcess = new ProcessBuilder(args).directory(workFolderFile).start();
						RxLogWriter.LOG.debug("XRayModule:onProScannerAcquire:starting scanner process");
						m_PROScannerProcess.waitFor();
						RxLogWriter.LOG.debug("XRayModule:onProScannerAcquire:scanner process ended");

					    // Copy any pending process output to stdout
						int blen = m_PROScannerProcess.getInputStream().available();
						if( blen > 0 ) {
							byte buf[] = new byte[blen];
							m_PROScannerProcess.getInputStream().read(buf);
							System.out.write(buf);
						}
						blen = m_PROScannerProcess.getErrorStream().available();
						if( blen > 0 ) {
							byte buf[] = new byte[blen];
							m_PROScannerProcess.getErrorStream().read(buf);
							System.out.write(buf);
						}
					} catch (Throwable e) {
						// The error dialog is shown from the worker thread, and the finally block
						// clears m_ProScanning on every exit path.
						RxLogWriter.LOG.error("ProScanner/Failed to aquire images", e);
						RxLogWriter.LOG.catching(e);
						JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_PROSCANNER_FAILED + "\n" + e.getMessage(), 
													  ResImg.T_PROSCANNER_ERROR, JOptionPane.ERROR_MESSAGE);
						return;
					} finally
					{
						m_ProScanning = false;
					}
				}
	
			});
			
			// The wait cursor and flag are set before start(), because the worker's finally block
			// may reset the flag at any point after it.
			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			m_ProScanning = true;
			enterWindowedModeIfOnMac();
			m_proscannerThread.start();

			// If the worker has already finished and no process was recorded, the cursor and
			// screen mode are restored without showing the scanning dialog.
			if( m_proscannerThread.isAlive()
					|| m_PROScannerProcess != null ) {
				
				// Created on the FX thread, so the dialog field is assigned asynchronously.
				Platform.runLater( () -> {
					m_ProScannerFxDialog = FxTools.showFxOptionDialog(m_App.getPrimaryStage(), ResImg.L_PRO_SCANNING_STARTED, ResImg.MSG_PRO_SCANNING_STARTED, true);
				});
			} else {
				m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				enterFullScreenModeIfOnMac();
				return;
			}

			try {
				// Blocks the calling thread until the worker ends; an interruption is ignored and
				// the method goes on.
				m_proscannerThread.join();
			} catch (InterruptedException e1) {
			}

			// Check if ProScanner has ended
			while(true) {
				// The scanner process could not be started
				if( m_PROScannerProcess == null )
					break;
				// exitValue throws while the process is still running, leaving ret null. The loop
				// then sleeps 200 ms and polls again, and ends once an exit code is available or
				// no process was ever started.
				Integer ret = null;
				try {
					ret = m_PROScannerProcess.exitValue();
				}
				catch(Exception ex)
				{
					//ignore
				}
				if( ret != null ) 
					break;

				try{
					Thread.sleep(200);	
				}catch(InterruptedException e1){ 	
				}

			}

			// The scanning dialog is closed with a false result on the FX thread.
			Platform.runLater( () -> {
				m_ProScannerFxDialog.setResult(false);
				m_ProScannerFxDialog.hide();
			});

			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_ProScanning = false;
			// The Swing timer fires once on the event thread after 1000 ms; stopping it inside the
			// handler keeps it from repeating before the files are read.
			oneShotTimer = new Timer(1000, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae)
				{
					oneShotTimer.stop();
					readProScannerFiles();
				}
			});
			oneShotTimer.start();
			enterFullScreenModeIfOnMac();
		}
	}
}
