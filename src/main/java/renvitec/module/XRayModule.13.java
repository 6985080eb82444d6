/*
 * Runs two outbound flows for the images on screen: a second-opinion round trip through
 * PearlAPIWrapper, and a cloud export dialog. The second-opinion path authenticates on the calling
 * thread. A SwingWorker then runs sendFilesToPSO, which starts one sender thread per eligible
 * image and waits on a CountDownLatch, then starts one receiver thread per image and waits on a
 * second latch; every worker is handed this module. Cloud export does login and package
 * preparation on a background thread while a cancellable wait prompt may show, then opens the
 * sender dialog on the event thread, with m_CloudDlgIniting blocking a second export meanwhile.
 * The remaining export hooks delegate to ImgExporter, and two helpers leave and restore macOS full
 * screen.
 */
package renvitec.module;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.persistence.IPersistenceListener;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.tools.IPermissionService;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.second_opinion.PearlAPIWrapper;
import renvitec.second_opinion.SecondOpinionAutomaticSender;
import renvitec.second_opinion.SecondOpinionReceiverWorker;
import renvitec.second_opinion.SecondOpinionSenderWorker;
import renvitec.tools.ImgExporter;
import renvitec.ui.MainImageFrame;
import renvitec.ui.SecondOpinionWaitingDialog;

import vallanix.cloud.CloudCaseView;
import vallanix.cloud.CloudSenderDlg;
import vallanix.tools.LoginDialog;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.res.RxText;
import ralradex.tools.HttpClientTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import sellemex.cloud.CloudAccountInfo;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.second_opinion.integration.JsonErrorCode;
import sellemex.tools.ExportCase;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;

/**
 * Panel that serves as the imaging module and also receives the cloud, overview, persistence, key
 * and second-opinion callbacks listed here.
 */
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, 
	IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener, IPersistenceListener, 
	ISecondOpinionSynchronizer{
	
	protected IImagingProxy	m_ImagingProxy;
	protected IRxApplication			   m_App;
	protected Frame					   	   m_MainFrame;
	protected CPatient					   m_CPatient;		// Current patient
	protected CUser					   	   m_CUser;
	/**
	 * Created on the first second-opinion request and kept afterwards, so its auth token is reused
	 * across later requests.
	 */
	private PearlAPIWrapper m_pearlSOWrapper;
	protected CloudSenderDlg			   m_cloudSenderDlg = null;
	/**
	 * Every frame in this list is asked to drop cached annotations before a second-opinion send,
	 * not only the selected one.
	 */
	protected LinkedList<MainImageFrame>   m_ImageFrames;	
	
	/**
	 * Fetched from the application on the first cloud export; if the application returns null it
	 * stays null, so the next export asks again.
	 */
	private CloudServicesProxyFacade m_CloudServices;
	private IPermissionService m_PermissionService;
	/**
	 * Replaced on every send, with a count equal to the number of images actually sent.
	 */
	private CountDownLatch m_secondOpinionSendersLatch = null;
	private CountDownLatch m_secondOpinionReceiversLatch = null;
	
	// PearlSO second opinion
	public void onPearlSecondOpinion() {
		// The base URL comes from a local setting, with EU_URL as the fallback.
		if(m_pearlSOWrapper == null) {
			m_pearlSOWrapper = new PearlAPIWrapper(CLocalSettings.getStringVal(4006, PearlAPIWrapper.EU_URL, true));
		}
		String appClientID = null;
		String appClientSecret = null;
		// Without a logged-in user nothing happens at all: no message and no request.
		CUser currentUser = m_App.getCurrentUser();
		if(currentUser !=null) {
			appClientID = CLocalSettings.getStringVal(4000,true);
			appClientSecret = CLocalSettings.getStringVal(4001,true);
			// Too-short or missing credentials are rejected before any network call, with a
			// message asking the user to check the keys.
			if(appClientID==null || appClientID.length()<25 || appClientSecret==null || appClientSecret.length()<40) {
				// pop up here message to check the second opinion keys
				JOptionPane.showMessageDialog(this, ResImg.L_TB_H_PSO_KEYS ,"Second Opinion",JOptionPane.ERROR_MESSAGE);
				return;
			}
			RxLogWriter.LOG.info("Getting PearlSO authorization token for client"+appClientID);
			try {
				
				// getAuthToken fills this object; a status such as "401" aborts here, while a null
				// status falls through to the validity check below.
				JsonErrorCode jsonErrorCode = new JsonErrorCode();
				m_pearlSOWrapper.getAuthToken(appClientID, appClientSecret,jsonErrorCode);
				if( jsonErrorCode!= null && jsonErrorCode.getStatusCode()!=null && jsonErrorCode.getStatusCode().compareTo("200")!=0){
					RxLogWriter.LOG.error("Error getting auth Token: "+jsonErrorCode.getStatusCode()+": "+jsonErrorCode.getMessage());
					RxLogWriter.LOG.error("Check SO credentials");
					JOptionPane.showMessageDialog(this, ResImg.L_TB_H_PSO_AUTHENTICATION ,"Second Opinion",JOptionPane.ERROR_MESSAGE);
					return;
				}
			} catch (IOException e) {
				RxLogWriter.LOG.error("Exception caughted when getting Authorization Token",e);
				JOptionPane.showMessageDialog(this, ResImg.L_TB_H_PSO_AUTHENTICATION ,"Second Opinion",JOptionPane.ERROR_MESSAGE);
				return;
			}
			// A call that reports no error status can still leave no usable token, so validity is
			// checked separately.
			if(!m_pearlSOWrapper.isValidAuthToken()) {
				RxLogWriter.LOG.error("The Auth Token is not valid. Please check credentials");
				JOptionPane.showMessageDialog(this, ResImg.L_TB_H_PSO_AUTHENTICATION ,"Second Opinion",JOptionPane.ERROR_MESSAGE);
				return;
			}
			RxLogWriter.LOG.info("Got PearlSO authorization token for client ID:"+appClientID+" expiring at "+m_pearlSOWrapper.getValidityTimeStampForToken().atZone(ZoneId.systemDefault()));
			// Built here but shown only by sendFilesToPSO once there is something to send; done()
			// stops it on the event thread even when nothing was sent.
			SecondOpinionWaitingDialog waitingDialog = new SecondOpinionWaitingDialog(m_App.getMainFrame(),this.getMainPanel());
			// The work leaves the event thread because sendFilesToPSO blocks on both latches.
			SwingWorker worker2 = new SwingWorker <Void ,Void >(){
				@Override
				public Void doInBackground() {
										
					RxLogWriter.LOG.debug("SendFilesToPSO Start");
					sendFilesToPSO(currentUser,waitingDialog);
					RxLogWriter.LOG.debug("SendingFilesToPSO done");
					
					return null;
				}
				@Override
				public void done() {
					waitingDialog.stopWaitingDialog();
					
				}
			};
			worker2.execute();
			
		}
		
	}

	/**
	 * Blocks until every receiver has counted down or the thread is interrupted, so it must run
	 * off the event thread.
	 */
	public void sendFilesToPSO(CUser currentUser, SecondOpinionWaitingDialog waitingDialog) {
		// Only the images currently viewed in the selected frame are considered.
		LinkedList<CDecodedImage> imagesToProcess = getSelectedMainFrame().getViewedImages(new LinkedList<CDecodedImage>());
		List<Integer> imageIDs = imagesToProcess.stream()
				.map(CDecodedImage::getImageID)
				.collect(Collectors.toList());
		// Clears these image IDs from every open frame's annotation cache, so no frame keeps
		// annotations from before the round trip.
		m_ImageFrames.forEach(frame -> frame.removeCachedAnnotationsForImages(imageIDs));
		LinkedList<CDecodedImage> imagesToExport = new LinkedList<CDecodedImage>();
		// only image types 1 and 3 are sent
		for(CDecodedImage cdimage : imagesToProcess) {
			// Unsupported images get a message and are skipped; with three viewed images of which
			// one is unsupported, numOfImages is 2 and the latch starts at 2.
			if( cdimage.getImageType() != 1 && cdimage.getImageType() != 3) {
				showMessageOfNonSupportedImageType(cdimage);
				continue;
			}
			imagesToExport.add(cdimage);
		}
		int numOfImages = imagesToExport.size();
		// With nothing eligible, this returns before the waiting dialog is shown.
		if(numOfImages==0) {
			return;
		}
		// Initialize countdown latches
		m_secondOpinionSendersLatch = new CountDownLatch(numOfImages);
		waitingDialog.showWaitingDialog();
			
		// Launch Sender Threads
		for (CDecodedImage cdimage : imagesToExport) {
			// The attribute is cleared on the image before its sender thread starts, so the sender
			// never sees the old value.
			cdimage.getCImage().replaceAttribute(2055,""); // clear attribute 2055 before sending
			Runnable secondOpinionWorker = new SecondOpinionSenderWorker(cdimage,m_CPatient,m_ImagingProxy,currentUser,false, this);
			// Plain threads, one per image, with no pool or limit.
			Thread sendAnnotationsThread = new Thread(secondOpinionWorker);
			sendAnnotationsThread.start();

		}
		
		try {
			// The wait is bounded and its boolean result is ignored, so after the timeout the
			// receivers start even if some senders have not finished.
			m_secondOpinionSendersLatch.await(SecondOpinionAutomaticSender.timeoutToStartReceiveThreads,TimeUnit.SECONDS);
		} catch (InterruptedException e1) {
			RxLogWriter.LOG.error("Interrupted exception caughted while waiting for the second Opinion Latch", e1);
		}
		// The receiver latch and the error list are both reset before any receiver starts.
		initializeCountDownLatchReceivers(numOfImages);
		resetSecondOpinionErrorsList();
		
		// Launch Receiver Threads
		for (CDecodedImage cdimage : imagesToExport) {
			// Repeats the type filter; every image in imagesToExport passes it.
			if( cdimage.getImageType() == 1 || cdimage.getImageType() == 3) {
				Runnable secondOpinionWorker = new SecondOpinionReceiverWorker(cdimage,m_ImagingProxy,currentUser,false,this);
				Thread receiveAnnotationsThread = new Thread(secondOpinionWorker);
				receiveAnnotationsThread.start();
			}
		}

		try {
			// No timeout here: the method returns only when all receivers are done or on
			// interrupt.
			m_secondOpinionReceiversLatch.await();
		} catch (InterruptedException e) {
			RxLogWriter.LOG.error("InterruptedException when waiting for the receivers threads at the countdownlatch", e);
		}
		// Errors gathered during the run are published once, after all receivers finish.
		publishSecondOpinionErrorList();

	}
	

	/**
	 * Exports every image of the selected frame as a normal, non smile-design package.
	 */
	public void onCloudExport() {
		onCloudExport(getSelectedMainFrame().getImageList(), false);
	}
	
	/**
	 * Set just before the background thread starts and cleared either by that thread's failure
	 * paths or by the event-thread task that opens the dialog.
	 */
	boolean m_CloudDlgIniting = false;
	/**
	 * After the wait prompt closes, its value tells whether the user pressed Cancel.
	 */
	JOptionPane m_notd = null;
	JDialog m_optionalWaitCloudInit;
	
	/**
	 * The synchronized check and set of m_CloudDlgIniting stop double starts; the real work runs
	 * on a thread after this method has returned.
	 */
	public synchronized void onCloudExport(LinkedList<CDecodedImage> imageList, boolean isSmileDesignExport) {

		// A null approval from the permission service ends the export silently.
		if (m_PermissionService.authorizedForExport() == null)
			return;

		if (m_CloudDlgIniting == true || (m_cloudSenderDlg != null && m_cloudSenderDlg.isVisible())) {
			RxLogWriter.LOG.debug("Cloud dialog already initing or open...");
			return;
		}
		
		if (m_CloudServices==null) {
			m_CloudServices = m_App.getCloudServices();
			if(m_CloudServices==null) {
				RxLogWriter.LOG.info("Exception: Cloud services not available -> Abort opening Cloud export dlg.");
				return;
			}
		}
		
		m_CloudDlgIniting = true;
			
		Thread authAndDialogThread = new Thread( new Runnable() { public void run() {
			boolean dialogOpenWaiting = false;
			try {
				// setVisible on the modal prompt blocks this helper thread until the prompt is
				// hidden, and only then are tooltips enabled again.
				Thread optionalImportDlgThread = new Thread() {
					public void run() {
						ToolTipManager.sharedInstance().setEnabled(false);
						// If initialization unexpectedly slow will show and let user cancel
						// the operation, from which point on the dialog will stay hidden
						m_notd = new JOptionPane(
								ResApp.L_INITIALIZING,
								JOptionPane.INFORMATION_MESSAGE,
								JOptionPane.OK_CANCEL_OPTION,
								null,
								new String[] { ResImg.L_CANCEL });
						m_optionalWaitCloudInit = m_notd.createDialog(
								XRayModule.this,
								ResImg.L_CLOUD_EXPORT);
						m_optionalWaitCloudInit
								.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
						m_optionalWaitCloudInit.setModal(true);
						m_optionalWaitCloudInit.setVisible(true);
						ToolTipManager.sharedInstance().setEnabled(true);
					}
				};
				optionalImportDlgThread.start();

				CUser currentUser = m_App.getCurrentUser();
				// If connection setup or authentication of the current user's cloud name fails,
				// the code falls through with no message, and the finally block clears the flag.
				boolean loginAndKeysOk = m_CloudServices.initCloudConnections(true);
				if (loginAndKeysOk == true
						&& m_CloudServices.isAuthenticated(currentUser.getCPerson().getCloudUserName())) {
					CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);
					CloudResponseCarrier response = m_CloudServices.getAuthenticationResponse();
					boolean cloudActionsEnabled = HttpClientTools.getBooleanHeader(response.getHttpHeaders(), "Actions_Enabled");
					// Three outcomes: no account info shows the HTTP error, disabled cloud actions
					// show a notice, and anything else continues to extra authentication.
					if (accInfo == null) {
						RxLogWriter.LOG.info("onCloudExport(): Account info null.");
						// Authentication problem:
						if(response!=null && response.getHttpStatusCode()!=200) {
							CloudCaseView.showCloudErrorSt(response.getHttpStatusCode());
						}
					} else if (cloudActionsEnabled==false) {
						CloudCaseView.showCloudActionsNotEnabled();	
					} else {
						if(CloudCaseManager.checkExtraAuthentication(m_App, m_CUser)==false) {
							RxLogWriter.LOG.info("onCloudExport(): Extra login FAILED or CANCELLED.");
						} else {
							// A new dialog is built every time, so no state is carried over from
							// an earlier export.
							m_cloudSenderDlg = null;  // Always open a new dialog
							m_cloudSenderDlg = new CloudSenderDlg(m_CUser, m_App, m_MainFrame, accInfo, false);
							m_cloudSenderDlg.initCloudCaseManager();
							CloudCaseManager cloudCaseManager = m_cloudSenderDlg.getCloudCaseManager();
							// Clone the images together with their image data and annotations
							LinkedList<CDecodedImage> transientCDImagelist = new LinkedList<CDecodedImage>();
							// The package is built from clones that carry image bytes, processed
							// image and annotations; if cloning one of them fails, that is logged
							// and the partial clone is still added.
							for(CDecodedImage cdimage : imageList) {
								CDecodedImage cloneImage = cdimage.cloneImage();
								try{
									byte arrImage[] = cdimage.getCImage().getArrImage();
									cloneImage.getCImage().setImageArr(arrImage);
									BufferedImage processedImage = cdimage.getProcessedImage();
									cloneImage.setProcessedImage(processedImage);
									LinkedList<CAnnotation> cannosClone = cdimage.getCImage().cloneCAnnotations(true);
									cloneImage.getCImage().setCAnnotations(cannosClone);
								} catch(Exception e) {
									RxLogWriter.LOG.info("Cloud exception while cloning 2D image: "+e.getMessage());
								}
								transientCDImagelist.add(cloneImage);
							}
							cloudCaseManager.init2DCloudPackage(transientCDImagelist,isSmileDesignExport);
							if (accInfo.getOrderStatus() == 0)
								RxLogWriter.LOG.info("Cloud order status inactive");

							// !!! The dialog opening waiting will
							// be finished when dialog completed init !
							dialogOpenWaiting = true;
							// Queued on the event thread so the wait prompt is hidden and the
							// dialog shown in order with other Swing work.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									try {
										if (m_optionalWaitCloudInit != null)
											m_optionalWaitCloudInit.setVisible(false);

										// This flag indicates if successful
										// opening of the GUI was cancelled
										// in waiting state
										boolean continueToDlg = true;
										// A value other than null or UNINITIALIZED_VALUE means the
										// user picked Cancel while waiting, so continueToDlg
										// becomes false and the dialog is dropped.
										if (m_notd != null) {
											Object returnVal = m_notd.getValue();
											if (returnVal != null
													&& returnVal != JOptionPane.UNINITIALIZED_VALUE)
												continueToDlg = false;
										}
										// A dialog that is no longer displayable is dropped as
										// well.
										if (m_cloudSenderDlg != null) {
											if (continueToDlg == false
													|| m_cloudSenderDlg
															.isDisplayable() == false) {
												RxLogWriter.LOG.info("Cloud dlg opening was cancelled by user");
												m_cloudSenderDlg = null;
											} else
												m_cloudSenderDlg
														.setVisible(true);
										}
									} catch (Exception e) {
										RxLogWriter.LOG.catching(e);
										return;
									} finally {
										// Runs on every path of this task, so the flag cannot stay
										// set after the open attempt.
										m_CloudDlgIniting = false;
									}

								}
							});

							// Runs on the background thread after the open has been queued, so it
							// can overlap with the dialog appearing.
							m_cloudSenderDlg.updateContactList();
						}
					}
				}
			} catch (Exception e) {
				// Any failure while preparing clears the flag at once, so a new export can be
				// started.
				RxLogWriter.LOG.error("Failed to launch Cloud dialog: "
						+ e.getMessage());

				m_CloudDlgIniting = false;
				return;
			} finally {
				// Hiding the prompt in every outcome also releases the helper thread blocked in
				// setVisible.
				if (m_optionalWaitCloudInit != null)
					m_optionalWaitCloudInit.setVisible(false);

				if (dialogOpenWaiting == false)
					m_CloudDlgIniting = false;
			}

		}});
		authAndDialogThread.start();
	}
	
	
	/**
	 * No file is produced here; callers always get null.
	 */
	@Override
	public String exportStlOrProfaceToCloudPackage(String path, CImage image, String filenameBase, boolean isViewerPackage) {
		return null;
	}
	
	/**
	 * No files are exported here; callers always get null rather than an empty list.
	 */
	@Override
	public LinkedList<String> export3x3DforCloudPackage(String exportPath, String caseFileName, ExportCase exportCase, boolean anonymize) {
		return null;
	}

	@Override
	public CUser getCUserApprovalForExport(boolean pwdRequired) {
		// Asks a user for approval in a login dialog; pwdRequired decides whether a password is
		// demanded.
		LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, pwdRequired, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, false);
		CUser cuser = approveDlg.getApproval(this);
		
		return cuser;
	}
	@Override
	public void writeImageInfoFile(CDecodedImage cdimage, String format, CPatient cpatient, String infoFileWithoutSuffix, boolean anonymizeNameOnly, String caseDescription, CUser user) {
		// A null user leads to a null operator for the info file.
		CPerson operator = user==null? null : user.getCPerson();
		// The ".txt" suffix is always appended to the given base path.
		String infofilePath = infoFileWithoutSuffix+".txt";
		RxLogWriter.LOG.info("Cloud: Writing info file "+infofilePath);
		ImgExporter.writeInfoFile(cdimage, format, cpatient, operator, infofilePath, false, anonymizeNameOnly, caseDescription);
	}
	
	@Override
	public void exportDicomImage(CPatient cpatient, IRxApplication app, CDecodedImage cdImage, File targetImgFolder, String fileName, boolean useProcImage, boolean anonymizeNameOnly) {
		// The frame, local settings and current user are taken from the passed application, not
		// from this module's fields.
		ImgExporter.exportDicomImage(app.getMainFrame(), cpatient, app.getLocalSettings(), app.getCurrentUser(), app,
				cdImage, targetImgFolder.getPath(), fileName, useProcImage, false, anonymizeNameOnly);
	}
	
	
	
	// On OS X, full screen mode is left when entering windowed mode
	// and restored afterwards.
	// Will not switch back to full screen mode if it was not in full screen before
	boolean m_WasInFullScreenMode = false;
	boolean m_ProScanning;
	Process m_PROScannerProcess;
	Thread m_proscannerThread;

	/**
	 * Does nothing off macOS; records whether full screen was on, so the restore helper only
	 * returns to full screen in that case.
	 */
	protected void enterWindowedModeIfOnMac() {
		if (UITools.isMac()==false) return;
		
		RxLogWriter.LOG.info("XRayModule: enter windowed mode for OS X");

		// Reset on each call so an earlier true cannot force full screen later.
		m_WasInFullScreenMode = false;
		if (m_App.isSetFullScreenMode()) {
			// runAndWait blocks until the JavaFX stage has left full screen, so windowed work
			// starts only after the change.
			FxTools.runAndWait(() -> m_App.getPrimaryStage().setFullScreen(false));
			m_WasInFullScreenMode = true;
		}
	}

	protected void enterFullScreenModeIfOnMac() {
		if (UITools.isMac()==false) return;
		
		// Restores only a state that enterWindowedModeIfOnMac recorded; calling this without it
		// has no effect.
		if (m_WasInFullScreenMode) {
			RxLogWriter.LOG.info("XRayModule: enter full screen mode for OS X");
			FxTools.runAndWait(() -> m_App.getPrimaryStage().setFullScreen(true));
		}
	}
}
