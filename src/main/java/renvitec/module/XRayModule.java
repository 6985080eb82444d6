/*
 * Serves as a Swing panel and imaging module of the host application. initModule wires the panel
 * to the host's proxies and registers it as the IImagingServices provider, then, depending on
 * viewer mode and on server and local settings, creates the camera starters and the automatic
 * second-opinion sender. loadServices pulls in the optional services afterwards. A change of
 * patient or user flows through setPatient and setUser, which reset the UI, pass the change to
 * every open image frame and to the overview panel, and restart image loading and server
 * notification subscriptions. canClose refuses to leave the module while any capture flag is set,
 * and exitModule stops the starters and wrappers and saves modified frames.
 */
package renvitec.module;
import java.awt.AWTException;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.iadmin.IAdminModule;
import belsatec.iadmin.IAdminModuleSetting;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.localunit.ILocalRomexisCameraEvent;
import belsatec.localunit.LocalUnit;
import belsatec.localunit.RomexisCameraFinder;
import belsatec.persistence.IPersistenceListener;
import belsatec.persistence.PersistenceListenerManager;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.types.ImgLoader;
import belsatec.ui.CameraStatusListener;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.IntraNavigatorState;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.RxPanel;
import romexis_client_dr.radiology.RadiologyController;

import renvitec.admin.AdminModuleImg;
import renvitec.admin.DicomSettings;
import renvitec.admin.ImageTemplatesModule;
import renvitec.admin.ImageTemplatesSettings;
import renvitec.admin.SecuritySettings;
import renvitec.capture.RxPmiiApi;
import renvitec.intracam.IntracamStarter;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.second_opinion.PearlAPIWrapper;
import renvitec.second_opinion.SecondOpinionAutomaticSender;
import renvitec.second_opinion.SecondOpinionError;
import renvitec.solanna.SolannaStarter;
import renvitec.ui.MainImageFrame;
import vallanix.cloud.CloudSenderDlg;
import vallanix.tools.ServerSettingConstants;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.melmetra.LaunchTarget;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;

import evronia.iclient.IDentalRecordServices;

import dorreria.iserver.IHL7Proxy;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageCaptureListener;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDicomAe;
import sellemex.types.CImagingPlan;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

import romexisdidapiw.DidapiWrapper;
import romexistwain.TwainWrapper;

/**
 * Implements Imaging functionality.
 */

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener,
		ICloudSteward, IntracamKeyEventHandler.Listener, IPersistenceListener, ISecondOpinionSynchronizer {

	/**
	 * Declared volatile so that a write from another thread is seen by canClose, which refuses to
	 * leave the module while this is true.
	 */
	volatile boolean m_IntraCamActive = false;
	/**
	 * Like m_TWAINScanning and m_VisoCapturing, this makes canClose return false while it is set.
	 */
	boolean m_DIDAPICapturing;
	boolean m_TWAINScanning;

	/**
	 * initModule decides the final value: it is cleared in viewer mode, when the server constant
	 * is 0, or on an MPR client.
	 */
	boolean m_EnableServerNotification = true;

	private static final long serialVersionUID = -1416686927424699454L;

	private static final int PLAN_ANY = 0;
	private static final int PLAN_WITH_STUDY = 1;
	private static final int PLAN_NO_STUDY = 2;
	/**
	 * Server setting key that initModule reads; m_solannaStarter is created only when this setting
	 * is enabled and the client is not a viewer.
	 */
	private static final String SETTING_SOLANNA_CONTROLSERVER_ENABLED = "SOLANNA_CONTROLSERVER_ENABLED";

	// -------------------data sources

	protected IImagingProxy m_ImagingProxy;
	private IResourceProxy m_ResourceProxy;
	private IBaseProxy m_BaseProxy;
	private IDicomProxy m_DicomProxy;
	private IHL7Proxy m_Hl7Proxy;

	private Device m_ClientWorkstation;

	protected IRxApplication m_App;
	private IAdminModule m_AdminModule;
	private List<IAdminModuleSetting> m_AdminModuleSettings;
	private IAdminModule m_ImageTemplatesModule;

	protected Frame m_MainFrame;

	/**
	 * The constructor overwrites this on every construction, so it always points at the most
	 * recently built module.
	 */
	public static XRayModule m_Instance;

	// -------------------Solanna

	private LocalUnit m_listenedUnit = null;
	/**
	 * Guards updates of m_listenedUnit, which the camera callbacks also read when they report
	 * errors.
	 */
	private final Object m_listenedUnitLock = new Object(); // for mutual exclusion when updating the unit

	private File m_ImportFolder;
	private final IntracamControlListener m_intracamControlListener;

	private final LinkedList<IImageLoadListener> m_ImgLoadListeners = new LinkedList<IImageLoadListener>();

	/**
	 * Static, so every module instance shares one list of capture listeners.
	 */
	private final static LinkedList<IImageCaptureListener> m_ImgCaptureListeners = new LinkedList<IImageCaptureListener>();

	// -------------------state for current patient, etc

	protected CPatient m_CPatient;
	protected Robot m_robot = null;
	protected CPatient m_prevCPatient = null;
	protected ImgLoader m_ImgContext;

	protected CUser m_CUser;
	public CWorklistEntry m_WorklistEntry;

	/**
	 * setPatient resets this to null, and setSelected calls getAcceptedImagingPlans each time the
	 * module is shown.
	 */
	private LinkedList<CImagingPlan> m_AcceptedPlans;

	// -------------------DIDAPI

	public static DidapiWrapper m_DidapiWrapper = null;
	private static TwainWrapper m_TwainWrapper = null;

	// -------------------print and export

	private CDicomAe m_PrinterAE;
	private CDicomAe m_StorageAE;

	private LaunchTarget m_LaunchTarget;

	private PearlAPIWrapper m_pearlSOWrapper;

	// ------------------- Solanna Vision

	private SolannaStarter m_solannaStarter = null;
	private final AtomicInteger m_atomicThreadCount;
	private final Object m_solannaPhotosLock = new Object();
	private final Object m_solannaVideosLock = new Object();

	private IntracamKeyEventHandler m_intracamKeyEventHandler = null;
	private IntracamStarter m_intracamStarter = null;

	/**
	 * setPatient enables or disables these by name when no DIDAPI wrapper exists, separately from
	 * m_Buttons.
	 */
	private final LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<AbstractButton>();
	/**
	 * Enabled only while a patient is set; setPatient toggles them on every change.
	 */
	protected final LinkedList<AbstractButton> m_Buttons = new LinkedList<AbstractButton>();
	protected final LinkedList<AbstractButton> m_CustomTWAINButtons = new LinkedList<AbstractButton>(); // custom twain
	protected final LinkedList<AbstractButton> m_InputButtons = new LinkedList<AbstractButton>();
	protected final LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
	protected final LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
	protected final LinkedList<AbstractButton> m_ImportButtons = new LinkedList<AbstractButton>();
	protected final LinkedList<AbstractButton> m_ExportButtons = new LinkedList<AbstractButton>();

	protected CloudSenderDlg m_cloudSenderDlg = null;

	// selection panel

	protected AbstractButton m_ButtonPrint;
	protected AbstractButton m_ButtonPrintSetup;
	private AbstractButton m_ButtonPrintEditor;
	private AbstractButton m_ButtonDicomPrintEditor;
	private AbstractButton m_ButtonDicomStorage;
	private AbstractButton m_ButtonExport;
	private AbstractButton m_ButtonLaunchApp;
	protected AbstractButton m_ButtonShowOverview;

	protected  JPanel m_ToolBarPanel;
	protected JScrollPane m_ScrollPane;
	protected JPanel m_UpperPanel;

	protected ImgOverviewPanel2 m_OverviewPanel;

	protected LinkedList<ImgOverviewPanel2> m_OverviewPanels;


	protected JPanel m_RadiologyPanel;
	protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();

	protected LinkedList<MainImageFrame> m_ImageFrames;
	private RadiologyController m_RadiologyController;

	// -------------------optional services

	public IDentalRecordServices m_DentalRecordServices;
	public I3DImagingServices m_3DImagingServices;

	private CloudServicesProxyFacade m_CloudServices;
	private IDDXServices m_DDXServices;

	private IPermissionService m_PermissionService;
	// ------------------- panels for smart panorama

	private SmartPanLayerComparator smartPanComparator = new SmartPanLayerComparator();
	private boolean m_autoCloseDialog = false;

	// ------------------- Viso PM Bridge

	private boolean m_VisoCapturing = false; // Set during viso capturing
	public static boolean m_pmbridgeVisoActive = false; // this is just a tunneling variable

	// -------------------PMII API (new viso device support)

	private RxPmiiApi pmiiApi;
	/**
	 * Lock that serialises creation of pmiiApi; pmiiApiInitializationTimeoutMs bounds that wait at
	 * 5000 ms.
	 */
	private final Object pmiiApiInitializationLock = new Object();
	private static final long pmiiApiInitializationTimeoutMs = 5_000; // 5 s

	// -------------------

	private SecondOpinionAutomaticSender m_secondOpinionAutomaticSender = null;
	private CountDownLatch m_secondOpinionSendersLatch = null;
	private CountDownLatch m_secondOpinionReceiversLatch = null;
	private List<SecondOpinionError> m_listOfSecondOpinionErrors = null;

	String m_overrideDidapiRootFolder;
	String m_overrideDidapiIniFolder;
	JPanel m_SideButtonPanel;

	/**
	 * Publishes itself into m_Instance before initModule runs. If Robot creation fails with
	 * AWTException, the error is only logged and m_robot stays null.
	 */
	public XRayModule() {
		super(1, null);
		m_Instance = this;
		m_atomicThreadCount = new AtomicInteger(0);
		m_intracamControlListener = new IntracamControlListener();
		try {
			m_robot = new Robot();
		} catch (AWTException e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
	}

	/**
	 * Delegates with null override folders, so no DIDAPI root or ini folder is overridden.
	 */
	@Override
	public void initModule(IRxApplication app) throws Exception {
		initModule(app, null, null);
	}

	/**
	 * The service is registered first and the proxies are cached before anything else uses them.
	 * The two folder overrides are only stored here for later use. The steps after that run in
	 * this order: camera starter, intracam starter and notification flag, then the second-opinion
	 * sender.
	 */
	public void initModule(IRxApplication app, String overrideDidapiRootFolder, String overrideDidapiIniFolder)
			throws Exception {
		m_App = app;
		m_App.registerService(IImagingServices.class, this);
		m_ImagingProxy = m_App.getImagingProxy();
		m_ResourceProxy = m_App.getResourceProxy();
		m_BaseProxy = m_App.getBaseProxy();
		m_DicomProxy = m_App.getDicomProxy();
		m_Hl7Proxy = m_App.getHl7Proxy();
		m_ClientWorkstation = m_App.getClientWorkstation();

		m_overrideDidapiRootFolder = overrideDidapiRootFolder;
		m_overrideDidapiIniFolder = overrideDidapiIniFolder;

		try {
			// An IOException from creating the starter is caught below and m_solannaStarter stays
			// null, so exitModule and setPatient skip it.
			Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

			// if server setting is not enabled, make Solanna Vision inactive
			if (!isViewer && ServerSettingConstants.isServerSettingEnabled(m_BaseProxy,
					SETTING_SOLANNA_CONTROLSERVER_ENABLED)) {

				RomexisCameraFinder romexisCameraFinder = new RomexisCameraFinder(m_App.getClinicProxy());
				m_solannaStarter = new SolannaStarter(romexisCameraFinder, new CameraStatusListener() {

					@Override
					public void snapshotTaken(List<String> filenames) {

						RxLogWriter.LOG.info("Snapshot taken, storing... " + filenames);
						// When complainIfNoPatient reports that no patient is selected, the error
						// code is sent to m_listenedUnit instead of saving the files.
						if (complainIfNoPatient()) {
							sendRomexisError(m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.SNAPSHOT_FAILED_NO_PATIENT);
						} else {
							saveSolannaPhotos(filenames);
						}
					}

					@Override
					public void freezeStateChanged(boolean freeze) {
					}

					@Override
					public void recordingStateChanged(int recordingLeft) {
					}

					@Override
					public void displayChanged(int currentDisplay) {
					}

					@Override
					public void videoClipTaken(String filename, String patient) {
						RxLogWriter.LOG.info("Video clip taken, storing...");
						// The complaint only happens when the clip carries no patient; a clip with
						// a patient string is saved even if the module has no patient selected.
						if (patient == null && complainIfNoPatient()) {
							sendRomexisError(m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.RECORD_START_FAILED_NO_PATIENT);
						} else {
							saveSolannaVideos(filename, patient);
						}
					}
				});

			} else {
				RxLogWriter.LOG.info("Solanna Vision support is not enabled--not starting Solanna starter");
			}

		} catch (IOException e) {
			RxLogWriter.LOG.warn(
					"Error starting Solanna starter. Stream app will not work. Maybe the Solanna port is in use. Exception: "
							+ e.toString());
		}

		// Viewer mode turns server notifications off and never creates the intracam starter.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
			m_EnableServerNotification = false;
		} else {

			try {
				m_intracamStarter = new IntracamStarter(new IntracamStarter.Listener() {

					@Override
					public void intracamStarted() {
						RxLogWriter.LOG.debug("Intracam connection started");
					}

					@Override
					public void intracamStopped() {
						RxLogWriter.LOG.debug("Intracam connection stopped");
					}
				});

			} catch (IOException e) {
				RxLogWriter.LOG.warn(
						"Error starting Intracam starter. Intracam control will not work. Maybe the port is in use. Exception: "
								+ e.toString());
			}

			// The server constant is cast to Integer, so only an explicit 0 disables
			// notifications; a missing constant (null) leaves them enabled unless this is an MPR
			// client.
			Integer notificationsEnabled = (Integer) m_App.getBaseProxy().getServerConstants("SERVER_NOTIFICATIONS_ENABLED");
			if ((notificationsEnabled != null && notificationsEnabled == 0) || RxProperties.getBoolProperty(RxProperties.KEY_B_MPR_CLIENT)) {
				m_EnableServerNotification = false;
				RxLogWriter.LOG.debug("Server side notification are disabled");			
			} else {
				m_EnableServerNotification = true;
				RxLogWriter.LOG.debug("Server side notification are enabled");
			}
		}

		// The null check keeps a repeated initModule call from creating a second sender.
		// Registering the sender as an image-load listener lets it see each loaded image.
		if (CLocalSettings.getIntVal(431) > 0
				&& m_secondOpinionAutomaticSender == null) {
			m_secondOpinionAutomaticSender = new SecondOpinionAutomaticSender(m_ImagingProxy, this);
			registerImageLoadListener(m_secondOpinionAutomaticSender);
		}
	}

	public void setAutoCloseDialog(boolean autoclose) {
		m_autoCloseDialog = autoclose;
	}

	@Override
	public void loadServices() {
		// Relies on m_App being set by initModule, so loadServices must run after it. Cloud
		// services are fetched only when their local setting reads 1, and DDX services likewise
		// only when theirs is exactly 1.
		m_DentalRecordServices = (IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class);
		m_3DImagingServices = (I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class);
		if (CLocalSettings.getIntVal(407, 1, true) == 1) {
			m_CloudServices = m_App.getCloudServices();
		}

		if (CLocalSettings.getIntVal(406) == 1) {
			m_DDXServices = (IDDXServices) m_App.getServiceProvider(IDDXServices.class);
		}

		m_PermissionService = m_App.getPermissionService();
	}

	@Override
	public void exitModule() {
		// The camera starter and DIDAPI are shut down first, then modified frames are saved before
		// the overview images are cleared. The key filter is removed only if both the handler and
		// the app exist, and the persistence listener is unregistered last.
		if (m_solannaStarter != null) {
			m_solannaStarter.exitRequested();
		}
		if (m_DidapiWrapper != null) {
			m_DidapiWrapper.Exit();
		}
		if (m_ImageFrames != null) {
			m_ImageFrames.forEach(f -> f.saveModified());
		}
		if (m_OverviewPanel != null) {
			m_OverviewPanel.clearImages();
		}
		if (m_intracamKeyEventHandler != null && m_App != null) {
			m_App.removeKeyEventFilter(IntracamKeyEventHandler.handledEventType(), m_intracamKeyEventHandler);
		}
		PersistenceListenerManager.removePersistenceListener(this);
	}

	@Override
	public String getName() {
		return "2D";
	}

	@Override
	public int getHelpCode() {
		return 400;
	}

	/**
	 * The overview size check is queued with invokeLater so it runs after the current event has
	 * finished. The printer and launch targets are cleared so they are chosen again, and plans are
	 * reloaded on each selection.
	 */
	@Override
	public void setSelected() {
		setInitialFocus();
		if (m_ImgContext != null) {
			SwingUtilities.invokeLater(() -> {
				if (m_ButtonShowOverview.isSelected()) {
					checkBrowserSize();
				}
			});
		}
		getAcceptedImagingPlans();
		m_PrinterAE = null;
		m_LaunchTarget = null;
		selectionChanged();
	}

	@Override
	public JComponent getMainPanel() {
		return this;
	}

	@Override
	public IAdminModule getAdminModule() {
		// Created lazily on first request and reused after that; setUser forwards to it only once
		// it exists.
		if (m_AdminModule == null) {
			m_AdminModule = new AdminModuleImg(m_MainFrame, m_App, m_BaseProxy, m_ImagingProxy, m_Hl7Proxy);
		}
		return m_AdminModule;

	}

	@Override
	public List<IAdminModuleSetting> getAdminModuleSettings() {
		// Built once. The casts rely on getAdminModule and getImageTemplatesModule returning the
		// concrete AdminModuleImg and ImageTemplatesModule instances they create.
		if (m_AdminModuleSettings == null) {
			m_AdminModuleSettings = new ArrayList<>();
			m_AdminModuleSettings.add(new DicomSettings((AdminModuleImg) getAdminModule()));
			m_AdminModuleSettings.add(new SecuritySettings((AdminModuleImg) getAdminModule()));
			m_AdminModuleSettings.add(new ImageTemplatesSettings((ImageTemplatesModule) getImageTemplatesModule()));
		}
		return m_AdminModuleSettings;

	}

	public IAdminModule getImageTemplatesModule() {
		if (m_ImageTemplatesModule == null) {
			m_ImageTemplatesModule = new ImageTemplatesModule(m_App.getMainFrame(), m_App,
					m_App.getRomexisSession(), m_ImagingProxy);
		}
		return m_ImageTemplatesModule;
	}

	/**
	 * The first active capture flag vetoes the switch. On success the DICOM targets are cleared,
	 * and the frames are reset to their default mode later on the event thread.
	 */
	@Override
	public boolean canClose() {

		// Do not switch to another module if Viso etc. is capturing
		if (m_VisoCapturing) {
			RxLogWriter.LOG.info("XRayModule:canClose:Viso capturing active, cannot close");
			return false;
		}

		if (m_TWAINScanning) {
			RxLogWriter.LOG.info("XRayModule:canClose:TWAIN scanning active, cannot close");
			return false;
		}

		if (m_IntraCamActive) {
			RxLogWriter.LOG.info("XRayModule:canClose:IntraCam active, cannot close");
			return false;
		}

		if (m_DIDAPICapturing) {
			RxLogWriter.LOG.info("XRayModule:canClose:DIDAPI capture active, cannot close");
			return false;
		}

		m_PrinterAE = null;
		m_StorageAE = null;
		if (m_ImageFrames != null) {
			SwingUtilities.invokeLater(() -> m_ImageFrames.forEach(f -> f.setDefaultMode()));
		}
		return true;
	}

	@Override
	public boolean needsPatient() {
		return true;
	}

	@Override
	public void setPatient(CPatient cpatient) {

		// Compares by reference, so a different CPatient object for the same person still goes
		// through the full reset.
		if (m_CPatient != null && m_CPatient == cpatient) {
			RxLogWriter.LOG.debug("XRayModule:setPatient:same patient already set");
			return;
		}

		// Hiding is queued on the event thread while the list is cleared at once; each lambda
		// holds its own window, so the clear does not affect the queued hides.
		for (Window w : MultiImageFrame.m_ImagePopupFrames) {
			SwingUtilities.invokeLater(() -> w.setVisible(false));
		}
		MultiImageFrame.m_ImagePopupFrames.clear();

		m_ImgContext = null;

		RxLogWriter.LOG.debug("XRayModule:setPatient:setting worklist to null");
		m_WorklistEntry = null;

		// Called with the outgoing patient, which is null on the first selection.
		unSubscribeOnServerNotification(m_CPatient);

		// m_prevCPatient keeps the last non-null patient, so switching to null still remembers it
		// and clearUI still runs.
		if (m_CPatient != null) {
			m_prevCPatient = m_CPatient;
		}

		m_CPatient = cpatient;
		m_AcceptedPlans = null;

		for (AbstractButton button : m_Buttons) {
			button.setEnabled(m_CPatient != null);
		}

		// Viso capture is always allowed, DIDAPI capture only if not null
		boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);
		// Example: in Viso mode without DIDAPI, only the buttons named L_TB_H_PAN_EXP and
		// L_TB_H_CEPH_EXP stay enabled, and every other capture button is disabled.
		if (m_DidapiWrapper == null) {
			for (AbstractButton button : m_CaptureButtons) {
				if (isViso && (button.getName().equals(ResImg.L_TB_H_PAN_EXP)
						|| button.getName().equals(ResImg.L_TB_H_CEPH_EXP))) {
					button.setEnabled(true);
				} else {
					button.setEnabled(false);
				}
			}
		}

		// Once any patient has ever been set, every later change clears the frames, the navigator
		// and the overview.
		if (m_prevCPatient != null) {
			clearUI();
		}

		if (m_solannaStarter != null) {
			// The starter receives the person ID as a decimal string, or null when the patient is
			// cleared.
			m_solannaStarter.patientChanged(m_CPatient == null ? null : Integer.toString(m_CPatient.getPersonID()));
		}
		
		if (m_ImageFrames != null) {
			m_ImageFrames.forEach(f -> f.setPatient(cpatient));
		}
		
		// A null patient only clears the UI; image loading and notification subscription are
		// skipped, but the overview is still shown.
		if (cpatient != null) { // To avoid null pointer exception
			boolean refresh = false;
			startImageLoader(refresh);
			
			subscribeOnServerNotification(cpatient);
		}

		showOverview(true);

	}

	/**
	 * Closes all frames, restores the navigator's initial state, resets each image frame to a
	 * layout of 1 and empties the overview.
	 */
	protected void clearUI() {
		onCloseAll();
		if (m_IntraNavigatorState != null) {
			m_IntraNavigatorState.initState();
		}

		if (m_ImageFrames != null) {
			m_ImageFrames.forEach(f -> f.resetLayout(1));
		}
		if (m_OverviewPanel != null) {
			m_OverviewPanel.clearImages();
		}
	}

	/**
	 * Compares by reference and returns early for the same user. Otherwise the user goes to the
	 * admin module only if it has been created, and then to every image frame and the overview
	 * panel.
	 */
	@Override
	public void setUser(CUser cuser) {
		if (m_CUser == cuser) {
			return;
		}
		m_CUser = cuser;
		if (m_AdminModule != null) {
			m_AdminModule.setUser(cuser);
		}

		if (m_ImageFrames != null) {
			m_ImageFrames.forEach(f -> f.setUser(cuser));
		}
		if (m_OverviewPanel != null) {
			m_OverviewPanel.setUser(cuser);
		}
	}

	
}
