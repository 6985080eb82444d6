/*
 * Runs two long operations of the 3D imaging panel off the Swing event thread: building and
 * opening a cloud export dialog, and starting a CBCT capture. For export, a worker thread
 * authenticates, checks the account, and assembles a package from the current image, selected
 * surface scans, fitted implant overlays and proface models. A second thread meanwhile holds a
 * modal wait dialog, and the event thread finally hides it and shows the sender dialog. The flags
 * m_CloudDlgIniting and m_isCaptureRunning are shared between these threads and stop overlapping
 * runs. The class also releases the licensed features held in m_MapIndexToFeatureCode.
 */
package torrotor.module;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.uikit.RxPanel;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.tools.VolumeImagingServiceImpl;

import vallanix.cloud.CloudCaseView;
import vallanix.cloud.CloudSenderDlg;
import cyrerex.WindowGlue;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.tools.HttpClientTools;
import ralradex.tools.RxLogWriter;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.cloud.CloudAccountInfo;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;
import sellemex.melmetra.Overlay;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class Img3DModule extends RxPanel implements IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle {

	private VolumeImagingServiceImpl volumeImagingServices;
	public IImagingProxy m_ImagingProxy;
	private CloudServicesProxyFacade m_CloudServices;
	
	protected CloudSenderDlg m_cloudSenderDlg = null;
	public IRxApplication m_App;
	private IPermissionService m_PermissionService;
	
	/**
	 * Only the values are read, by releaseLicenses, which releases each feature code through
	 * m_App.
	 */
	private HashMap<Integer, Integer> m_MapIndexToFeatureCode = new HashMap<Integer, Integer>();

	public SurfaceScanUI m_SurfaceScanUI;

	public ImageController m_ImageController;
	public CPatient m_CPatient;
	protected CUser m_CUser;
	ActionController m_ActionController;
	private SurfaceController m_SurfaceController;
	/**
	 * Set before the worker starts; cleared by the event-thread runnable once a dialog was queued,
	 * or by the worker's catch or finally when none was.
	 */
	boolean m_CloudDlgIniting = false; // Used to control that we don't open
										// multiple dialog instances.
	JOptionPane m_notd = null;
	/**
	 * Created and shown on its own thread, because a modal setVisible(true) blocks the calling
	 * thread until the dialog is hidden.
	 */
	JDialog m_optionalWaitCloudInit;

	/**
	 * Static, so one capture at a time holds across all instances of this module.
	 */
	private static boolean m_isCaptureRunning = false;
	
	public void onCloudExport(CadCamCaseObj cadCamCase, final boolean isTruAbutmentExport) {
		// A null result from authorizedForExport means export is not allowed, so nothing is
		// opened.
		if (m_PermissionService.authorizedForExport() == null) {
			return;
		}

		// Prevent multiple dialogs
		if (m_CloudDlgIniting || (m_cloudSenderDlg != null && m_cloudSenderDlg.isVisible())) {
			RxLogWriter.LOG.debug("Cloud dialog already initing or open...");
			return;
		}

		if (m_CloudServices == null) {
			RxLogWriter.LOG.info("Exception: Cloud services not available -> Abort opening Cloud export dlg.");
			return;
		}

		// Set on the calling thread before the worker starts, so a second call made during
		// initialisation stops at the check above.
		m_CloudDlgIniting = true;

		Thread authAndDialogThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean dialogOpenWaiting = false;
				try {
					// create optional wait dialog in separate thread
					Thread optionalImportDlgThread = new Thread() {
						public void run() {
							ToolTipManager.sharedInstance().setEnabled(false);

							String dlgTitle = isTruAbutmentExport ? ResBase.L_TRU_ABUTMENT_SEND : ResImg.L_CLOUD_EXPORT;

							m_notd = new JOptionPane(ResApp.L_INITIALIZING,
									JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, new String[] {});

							m_optionalWaitCloudInit = m_notd.createDialog(Img3DModule.this, dlgTitle);
							m_optionalWaitCloudInit.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
							m_optionalWaitCloudInit.setModal(true);
							// Blocks this helper thread, not the worker, until the worker's
							// finally or the event-thread runnable hides the dialog.
							m_optionalWaitCloudInit.setVisible(true);

							// Reached only after the wait dialog is hidden, so tooltips stay off
							// for as long as it is shown.
							ToolTipManager.sharedInstance().setEnabled(true);
						}
					};

					// launch wait dialog
					optionalImportDlgThread.start();

					m_App.getCurrentUser();

					// Authenticate against Cloud service
					boolean loginAndKeysOk = m_CloudServices.initCloudConnections(true); 
					if (!loginAndKeysOk) {
						// Returning here leaves dialogOpenWaiting false, so the finally block
						// hides the wait dialog and clears m_CloudDlgIniting.
						return;
					}

					// Download cloud account information
					CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);
					CloudResponseCarrier response = m_CloudServices.getAuthenticationResponse();
					// True only when an authentication response exists and its "Actions_Enabled"
					// header reads as true; a missing response counts as disabled.
					boolean cloudActionsEnabled = response != null
							&& HttpClientTools.getBooleanHeader(response.getHttpHeaders(), "Actions_Enabled"); 
					if (accInfo == null)  {
						RxLogWriter.LOG.info("onCloudExport(): Account info null.");
						// An error is shown only for a real non-OK status, e.g. 401 gives
						// showCloudErrorSt(401); with no response at all it is only logged, and
						// any branch returns.
						if ((response == null) || (response.getHttpStatusCode() != HttpURLConnection.HTTP_OK)) {
							if (response != null) {
								CloudCaseView.showCloudErrorSt(response.getHttpStatusCode());
							} else {
								RxLogWriter.LOG.info("Img3DModule.onCloudExport: Cloud response not available");
							}
						}
						return;
					} else if (!cloudActionsEnabled) {
						CloudCaseView.showCloudActionsNotEnabled();
						return;
					}
					
					// Check the extra authentication of the user
					if (!CloudCaseManager.checkExtraAuthentication(m_App, m_CUser)) {
						RxLogWriter.LOG.info("onCloudExport(): Extra login FAILED or CANCELLED.");
						return;
					}
			        
					m_cloudSenderDlg = null;
										
					// Decided before the package is built; it picks the surface-scan branch below
					// and is passed on to init3DCloudPackage.
					boolean isSurfaceScanTab = (getCurrentUI() != null) && (getCurrentUI() == m_SurfaceScanUI);
					m_cloudSenderDlg = new CloudSenderDlg(m_CUser, m_App,
							WindowGlue.getAlwaysOnTopFrame(), accInfo, isTruAbutmentExport);

					m_cloudSenderDlg.initCloudCaseManager();
					CloudCaseManager cloudCaseManager = m_cloudSenderDlg.getCloudCaseManager();
					
					if (accInfo.getOrderStatus() == 0) {
						RxLogWriter.LOG.info("Cloud order status inactive");
					}
					
					// create 3D packet
					CImage img = null;
					LinkedList<CImage> surfaceModels = new LinkedList<CImage>();
					ArrayList<CSurfaceOverlay> fittedSTLs = new ArrayList<CSurfaceOverlay>();
					ArrayList<CImage> fittedProfaces = new ArrayList<CImage>();
					
					
					if (m_ImageController != null) {
						// Make sure that current image controller values are copied to CImage.
						m_ImageController.storeCurrentView();
					}
					
					/*
					 * We have two cases:
					 * (1) Case selected: no surface models are collected.
					 * 
					 * (2) CBCT study currently open (3D side):
					 * 	If we are in the Surface Scan tab we take only the selected surface models included.
					 * 	Else:
					 * 		a) We gather implants info
					 * 		b) We clone CImage in order to include:
					 *   			3D views
					 *   			SurfaceOverlays
					 */
										
					if ((cadCamCase != null)) {
						// With a CAD/CAM case the package receives null rather than an empty list
						// of surface models.
						surfaceModels = null;
					} else if (isSurfaceScanTab) {
						// Surface scan stuff
						ArrayList<CImage> surfaceModelsImages = m_SurfaceScanUI.getSurfaceScansImages(true);
						for (CImage cimage : surfaceModelsImages) {
							// The full image is fetched from the proxy only to read its surface
							// overlays, which are then set on a new CImage built from the selected
							// scan.
							CImage modelCim = m_ImagingProxy.getCImage(cimage.getImageInfo(), false, false);
							LinkedList<CSurfaceOverlay> models = modelCim.getCSurfaceOverlays();
							modelCim = new CImage(cimage);
							modelCim.setCSurfaceOverlays(models);
							surfaceModels.add(modelCim);
						}
					} else {
						if ((img != null) && (!(img instanceof CBoneSegment))) {
							fittedSTLs = getFittedSTLImplants();
							fittedProfaces = getActiveProfaceCImages();
						}
					}
															
					// The current image is copied only when no case is given or the case has no
					// image object of its own.
					if ((cadCamCase == null) || (cadCamCase.getCaseImgObj() == null)) {
							if (m_ImageController.imageAvailable()) {
								CImage origCim = m_ImageController.getCImage();
								img = (origCim != null) ? new CImage(origCim) : null;
								if ((img != null) && (origCim != null)) {
									img.set3DViews(origCim.get3DViews());
									LinkedList<CSurfaceOverlay> csos = origCim.getCSurfaceOverlays();
									// A new list holds the same overlay objects, so changing the
									// list of the exported copy leaves origCim's list as it was.
									LinkedList<CSurfaceOverlay> csosReferences = new LinkedList<CSurfaceOverlay>(csos);
									img.setCSurfaceOverlays(csosReferences);
								}
								if ((img != null) && (origCim != null) && (origCim instanceof CBoneSegment)) {
									// A bone segment is rewrapped as CBoneSegment so it carries
									// references to the original's child segments and its
									// matrices.
									img = new CBoneSegment(img);
									((CBoneSegment)img).setTemporaryChildSegmentsReference(((CBoneSegment)origCim).getChildSegments(true));
									img.setCRxMatrices(origCim.getCRxMatrices());
								}
							}
						}
						
						if (img != null) {
							img.setImageArr(null);
							img.setPseudoPoints(null);
							img.setSurfaceScanImage(null);
						}
					
					cloudCaseManager.init3DCloudPackage(img, surfaceModels, fittedSTLs, fittedProfaces, 
							isSurfaceScanTab, cadCamCase);
						
					// From here on, clearing m_CloudDlgIniting is left to the event-thread
					// runnable; the finally block no longer does it.
					dialogOpenWaiting = true;

					// Runs on the event thread after the package is built; the worker's finally
					// may already have hidden the wait dialog, so hiding it again is harmless.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							try {
								if (m_optionalWaitCloudInit != null) {
									m_optionalWaitCloudInit.setVisible(false);
								}

								boolean continueToDlg = true;
								if (m_notd != null) {
									Object returnVal = m_notd.getValue();
									// Any value other than null or UNINITIALIZED_VALUE means the
									// user acted on the wait pane, which is taken as cancelling.
									if (returnVal != null && returnVal != JOptionPane.UNINITIALIZED_VALUE) {
										continueToDlg = false;
									}
								}

								if (m_cloudSenderDlg != null) {
									// A dialog that is no longer displayable is dropped just as a
									// cancelled one is.
									if (continueToDlg && m_cloudSenderDlg.isDisplayable()) {
										m_cloudSenderDlg.setVisible(true);
									} else {
										RxLogWriter.LOG.info("Cloud dlg opening was cancelled by user");
										m_cloudSenderDlg = null;
									}
								}
							} catch (Exception e) {
								RxLogWriter.LOG.catching(e);
							} finally {
								// Always cleared here, shown or cancelled or failed, so a later
								// export can start.
								m_CloudDlgIniting = false;
							}
						}
					});

					m_cloudSenderDlg.updateContactList();
					
				} catch (Exception e) {
					// Any failure on the worker path, including a null m_cloudSenderDlg, ends
					// here; the flag is cleared because no dialog is queued.
					RxLogWriter.LOG.info("Failed to launch Cloud dialog: " + e.getMessage());
					m_CloudDlgIniting = false;
				} finally {
					if (m_optionalWaitCloudInit != null) {
						m_optionalWaitCloudInit.setVisible(false);
					}

					if (!dialogOpenWaiting) {
						m_CloudDlgIniting = false;
					}
				}
			}
		});

		authAndDialogThread.start();
	}

	public ActionController getActionController() {
		return m_ActionController;
	}

	public ImplantPlanModel getImplantPlanModel() {
		return m_ActionController.getImplantPlanModel();
	}

	/**
	 * Get a list of the surface overlays of the fitted implants
	 * 
	 * @return List of CSurfaceOverlays
	 */
	private ArrayList<CSurfaceOverlay> getFittedSTLImplants() {
		ArrayList<CSurfaceOverlay> fittedSTLs = new ArrayList<CSurfaceOverlay>();
		HashMap<Integer, SurfaceOverlayModel> implantList = m_ActionController.getSurfaceOverlayModels();

		for (SurfaceOverlayModel implant : implantList.values()) {
			fittedSTLs.add(implant.getSurfaceOverlay());
		}

		return fittedSTLs;
	}
	
	/**
	 * Get a list of CImages of open proface models
	 * 
	 * @return List of CImages
	 */
	public ArrayList<CImage> getProfaceCImages() {
		ArrayList<CImage> profaceCImages = new ArrayList<CImage>();
		Overlay proOverlay;
		if (m_SurfaceController != null && m_SurfaceController.getSurfaceModels() != null && m_SurfaceController.getSurfaceModels().size() > 0) {
			for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
				if (sm.getOverlay() != null) {
					proOverlay = new Overlay(sm.getOverlay());
					proOverlay = m_ImageController.updateOverlay(sm.getOverlay(), proOverlay);
					if (proOverlay.getType() == 1) {
						CImage proCimage = sm.getOwnerCImage();
						if (proCimage != null) {
							profaceCImages.add(proCimage);
						}
					}
				}
			}
		}
		return profaceCImages;
	}
	
	/**
	 * Get a list of CImages of open and enabled proface models
	 * 
	 * @return List of CImages
	 */
	public ArrayList<CImage> getActiveProfaceCImages() {
		ArrayList<CImage> profaceCImages = new ArrayList<CImage>();
		Overlay proOverlay;
		if (m_SurfaceController != null && m_SurfaceController.getSurfaceModels() != null && m_SurfaceController.getSurfaceModels().size() > 0) {
			for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
				if (sm.getOverlay() != null) {
					proOverlay = new Overlay(sm.getOverlay());
					proOverlay = m_ImageController.updateOverlay(sm.getOverlay(), proOverlay);
					if (proOverlay.getType() == 1 && proOverlay.getEnabled() != 0) {
						CImage proCimage = sm.getOwnerCImage();
						if (proCimage != null) {
							profaceCImages.add(proCimage);
						}
					}
				}
			}
		}
		return profaceCImages;
	}
	
	@Override
	public void releaseLicenses() {
		// A feature code held under two indexes is released twice.
		for (int featureCode : m_MapIndexToFeatureCode.values()) {
			m_App.releaseLicensedFeature(featureCode);
		}
	}

	public void onCaptureCBCT(final boolean reReconstruct, final boolean artefactElim
			, final String datasetID, final boolean impression) {
		// The capture permission check and its authentication dialog are skipped when artefactElim
		// is true.
		if ((!artefactElim)
				&& (!m_PermissionService.checkPermissionsToCaptureXRayImagesWithAuthDlg(m_CPatient))) {
			return;
		}

		// In the surface scan tab with surface models but no volume loaded, the volume image is
		// cleared instead of switching; every other case forces sub-module 1.
		if ((getCurrentUI() == m_SurfaceScanUI) && (m_SurfaceController.hasSurfaceModels()) && (m_ImageController.getCImage() == null)) {
			volumeImagingServices.setCImage(null, false);
		} else {
			// Force switch of the sub-module
			selectSubModule(1);
		}

		Thread initwaiter = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Wait for module switch
					Thread.sleep(200);
				} catch (Exception e) {}
		
				SwingUtilities.invokeLater(new Runnable() {
		
					@Override
					public void run() {
		
						// Checked and set on the event thread, so a capture requested while
						// another runs is skipped rather than queued; finally resets the flag even
						// when the capture throws.
						if (!m_isCaptureRunning) {
							m_isCaptureRunning = true;
							
							try {
								onCaptureCBCTInner(reReconstruct, artefactElim, datasetID, impression);
							} catch (Exception e) {
								RxLogWriter.LOG.error("CBCT capture failed", e);
							} finally {
								m_isCaptureRunning = false;
							}
						}
					}
				});
			}
			
		});
		
		initwaiter.start();
	}

}
