/*
 * Hosts the 3D imaging module as a Swing panel: the application calls initModule, then
 * loadServices, then shows the module and asks canClose and exitModule as it switches away.
 * initModule wires the application's proxies into a volume imaging service and registers that
 * service and this module under their interfaces, and loadServices then pulls the imaging, DICOM,
 * cloud and DDX services from the application. The sub-module views, dialogs and controllers are
 * held as fields, and the dialogs are built lazily on first request. Busy and close state is
 * shared through flags and threads that canClose checks before letting the module go.
 */
package torrotor.module;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.swing.event.EventListenerList;

import norrevia.NorreVia;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.implant.AbutmentDialog;
import belsatec.implant.ImplantLibraryDlg;
import belsatec.implant.ImplantPropertiesDlg;
import belsatec.tools.IPermissionService;
import belsatec.tools.SettingsDelegator;
import belsatec.ui.DDXExportViewController;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.ceph.CephUI;
import torrotor.compare.SuperimposeUI;
import torrotor.implant.HUDlg;
import torrotor.implant.SectionUI;
import torrotor.jawtracking.JawTrackingController;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PanoramicUI;
import torrotor.panoramic.UserSettingsDlg;
import torrotor.renderer.RendererPanelRT;
import torrotor.segmentation.JawSegmentationController;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanPropertiesDlg;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryContainer;
import torrotor.surgery.SurgeryUI;
import torrotor.tmj.TMJUI;
import torrotor.tools.VolumeImagingServiceImpl;
import torrotor.ui.AbstractUI;
import torrotor.ui.AiSegmentationDialog;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Img3DPropertiesDlg;
import torrotor.ui.RadiologyDlg;
import torrotor.ui.SlicePanelPainter;
import torrotor.ui.StitchDialog;
import torrotor.ui.ToolPopup;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;
import vallanix.cloud.CloudSenderDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.melmetra.LaunchTarget;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IDicomServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.melmetra.ImageInfo;

import obrera.types.FeatureCode;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

public class Img3DModule extends RxPanel implements IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle {
	
	/**
	 * Card layout that remembers the last card shown and can mirror every switch onto a second
	 * card layout, so two containers (for example a main view and its tool panel) stay on the same
	 * card.
	 */
	public class MyCardLayout extends CardLayout{
		/**
		 * Name of the last card passed to show; null until show is first called.
		 */
		String card;
		CardLayout m_Slave;
		Container m_SlaveParent;
		
		@Override
		public void show(Container parent,String name){
			// The slave is told to show the same name in its own parent, so both containers must
			// hold cards with matching names for the mirroring to take effect.
			super.show(parent,name);
			card=new String(name);
			if(m_Slave != null)
				m_Slave.show(m_SlaveParent,name);
		}
		/**
		 * Links a slave layout and the container it lays out; passing null as slave turns the
		 * mirroring off again.
		 */
		public void setSlaveCard(CardLayout slave,Container parent){
			m_Slave=slave;
			m_SlaveParent=parent;
		}
		public String getCurrentCard(){
			return card;
		}
	}
	
	
	private static final long serialVersionUID = -4799661612282970322L;
	
	private VolumeImagingServiceImpl volumeImagingServices;

	public IImagingProxy m_ImagingProxy;
	public IDicomServices m_DicomServices;
	public IBaseProxy m_BaseProxy;
	public IDicomProxy m_DicomProxy;
	private CloudServicesProxyFacade m_CloudServices;
	
	private IDDXServices m_DDXServices = null;
	
	protected CloudSenderDlg m_cloudSenderDlg = null;

	public LinkedList<ImageInfo> m_CTImages;
	public IRxApplication m_App;
	public Device m_ClientWorkstation;
	private SettingsDelegator m_SettingsDelegator;

	public CWorklistEntry m_WorklistEntry;
	private File m_ImportFolder;
	private IImagingServices m_ImagingServices;
	private IPermissionService m_PermissionService;
	private LaunchTarget m_LaunchTarget;

	/** User interfaces */
	public VoxelCubeUI m_VoxelCubeUI;
	public PanoramicUI m_PanoramicUI;
	public SectionUI m_SectionUI;
	public TMJUI m_TMJUI;
	public SuperimposeUI m_CompareUI;
	public SurfaceScanUI m_SurfaceScanUI;
	public JawTrackingUI m_JawTrackingUI;
	public SurgeryUI m_SurgeryUI;
	public CephUI m_CephUI;

	private JPanel m_MainPanel;
	
	JPanel m_ToolbarAndBufferContainer;
	JPanel m_LeftSide;
	public JPanel m_ToolPanel;


	/** Dialogs */
	private UserSettingsDlg m_UserSettingsDlg;
	private ImplantLibraryDlg m_ImplantLibraryDlg;
	private ImplantPropertiesDlg m_ImplantPropertiesDlg;
	private AbutmentDialog m_AbutmentDlg;
	private HUDlg m_HUDlg;

	/**
	 * Index of the selected sub-module, starting at 0, which matches m_VolumesIndex.
	 */
	private final SimpleIntegerProperty m_selectedSubmoduleProperty = new SimpleIntegerProperty(0);

	/**
	 * Holds the active sub-module UI; the constructor attaches a listener that reacts to every
	 * change of this value.
	 */
	private final SimpleObjectProperty<AbstractUI> m_currentUIProperty = new SimpleObjectProperty<>();
	
	/**
	 * Card layouts for the main view area and the tool area; the main one may be set to drive the
	 * tool one through setSlaveCard.
	 */
	public MyCardLayout m_MainCardLayout;
	private MyCardLayout m_ToolCardLayout;
	public ImageController m_ImageController;

	/** UI components */
	protected CrossCubeOrientation[] m_ExplorerOrientations;
	protected CubeOrientation[] m_PanoramicOrientations;
	protected RendererPanelRT m_RendererPanel;
	protected JTabbedPane m_TabbedPane;
	private NorreVia m_NORREVIA;
	public CPatient m_CPatient;

	protected CUser m_CUser;

	protected AbstractButton m_ButtonExport;
	protected AbstractButton m_ButtonExportSTL;
	protected AbstractButton m_ButtonPrint;
	protected AbstractButton m_ButtonReset3DView;
	protected AbstractButton m_ButtonIOScanImport;
	public AbstractButton m_ButtonProperties;
	protected AbstractButton m_ButtonRadiology;
	private AbstractButton m_ButtonImport;
	private AbstractButton m_ButtonCaptureCBCT;
	private AbstractButton m_ButtonCaptureImpression;
	private AbstractButton m_ButtonEliminateArtifacts;
	protected AbstractButton m_ButtonStitch;
	protected AbstractButton m_ButtonAiSegmentation;
	protected AbstractButton m_ButtonDicomPrint;
	protected AbstractButton m_ButtonDicomStorage;
	protected AbstractButton m_ButtonLaunchApp;
	private AbstractButton m_GenericPortalLaunchButton;
	protected AbstractButton m_ButtonLaunchCodiagnostix;
	protected AbstractButton m_ButtonLaunchDolphin;
	protected AbstractButton m_ButtonLaunchNobel;
	protected AbstractButton m_ButtonLaunchSimplant;
	protected AbstractButton m_ButtonSave2D;
	protected AbstractButton m_ButtonSave3DView;
	protected AbstractButton m_ButtonExportTo3DDiagnostix;
	protected AbstractButton m_ButtonExportTo360Imaging;
	protected AbstractButton m_ButtonExportToMaestro;
	protected AbstractButton m_ButtonCeph;
	protected AbstractButton m_ButtonCloud;
	protected AbstractButton m_ButtonDDXCloud;
	protected AbstractButton m_SelectImage;
	protected AbstractButton m_ButtonViewImage;
	protected AbstractButton m_ButtonDeleteImage;
	protected LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_Buttons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_InputButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_ExportButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_ImageButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_LaunchButtons = new LinkedList<AbstractButton>();

	protected AbstractButton[] m_ImagingButtons;
	protected AbstractButton[] m_ExplorerButtons;
	protected AbstractButton[] m_ProFaceButtons;
	protected AbstractButton[] m_CompareButtons;
	protected AbstractButton[] m_CephButtons;
	protected AbstractButton[] m_SurgeryButtons;

	public JPanel m_ToolBarPanel;

	private CImage m_saveSTL;

	protected boolean m_VerticalStitchingMode = false;
	private double m_MinStitchX = 1000;
	private double m_MinStitchY = 1000;

	public static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	public static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	
	public ProgressMonitor m_ProgressMonitor;
	public VolumePreview m_VolumePreview;

	public static final String TEMP_VOLUME_NAME = "Rx3D.DCM";
	private static final String JRE_FOLDER = "jre/";
	private static final String DDX_EXPORT_DUMMY = "DDXExport_Dummy";
	
	private Module3dFeatureQueryHelper m_featureQueryHelper;

	/**
	 * Tab positions of the sub-modules, from volumes at 0 up to ceph at 9; being protected fields
	 * rather than constants, they can be changed at run time.
	 */
	protected int m_VolumesIndex = 0;
	protected int m_ExplorerIndex = 1;
	protected int m_PanoramicIndex = 2;
	protected int m_SectionIndex = 3;
	protected int m_TMJIndex = 4;
	protected int m_CompareIndex = 5;
	protected int m_SurfaceScanIndex = 6;
	protected int m_JawTrackingIndex = 7;
	protected int m_SurgeryIndex = 8;
	protected int m_CephIndex = 9;

	/**
	 * Maps a sub-module index from the fields above to a license feature code.
	 */
	private HashMap<Integer, Integer> m_MapIndexToFeatureCode = new HashMap<Integer, Integer>();

	protected boolean m_AutoStart = false;
	/**
	 * Static, so the preview setting is shared by every instance of the module.
	 */
	public static boolean m_UsePreview = false;

	private RadiologyDlg m_RadiologyDlg;
	private RadiologyCtrl3d m_RadiologyCtrl;
	
	/** Controllers */
	ActionController m_ActionController;
	SurgeryContainer m_SurgeryContainer;
	private JawTrackingController m_JawTrackingController;
	private JawSegmentationController m_SegmentationController;
	private SurfaceController m_SurfaceController;

	private Boolean m_IsViewer = false;
	private boolean m_isMPRClient;
	private JPanel m_BlackModeBuffer;
	
	// Prevents 3D module from closing while capturing.
	private boolean m_3DCapturing = false;
	
	private DDXExportViewController m_DDXViewController;

	/**
	 * License code of the smart feature picked in initModule; stays 0 when none of the listed
	 * codes is licensed.
	 */
	public int m_smartFeature = 0;

	File fExportFolderCMF;
	HashMap<String,JScrollPane> m_ControlPanels = new HashMap<String,JScrollPane>();

	Thread m_SurgeryInitThread;

	/**
	 * Together with m_CreateUIStarted, marks a UI build that is under way; canClose refuses while
	 * started is true and done is still false.
	 */
	boolean m_CreateUIDone = false;
	boolean m_CreateUIStarted = false;
	JPanel buffer_panel_sur;
	JScrollPane m_FullScreenToolPanel;

	public boolean m_SurfaceScanInitDone = false;
	public boolean m_JawTrackingInitDone = false;

	ToolPopup m_ToolPopUp;

	protected boolean first = true;
	
	private boolean m_UseJawTrackingTab = false;

	int call_count = 0;
	long setcimage_start_time = 0;

	protected StitchDialog m_StitchDialog;
	protected AiSegmentationDialog m_AiSegmentationDialog;

	Img3DPropertiesDlg m_PropertiesDlg;

	SurfaceScanPropertiesDlg m_SurfaceScanPropertiesDlg;

	boolean m_CloudDlgIniting = false;

	JOptionPane m_notd = null;

	JDialog m_optionalWaitCloudInit;

	private static boolean m_isCaptureRunning = false;

	boolean m_ReadingImage = false;

	boolean m_RetreavingImage = false;

	/**
	 * Export worker thread; canClose refuses while it is alive.
	 */
	Thread export_progressthread;

	LinkedList<String> alternativeImagePathList;

	String m_ExportFolder;

	ArrayList<CImage> m_ImportedProfaceOverlays;

	public int m_LastSeenPatient;

	/**
	 * Volatile so a change made on one thread is seen by reads on another without extra locking.
	 */
	public volatile boolean m_NeedToLoadImages = false;

	protected EventListenerList m_EventListeners = new EventListenerList();


	String m_GlobalStatusText = null;
	public JLabel m_GlobalStatusLabel = null;


	/**
	 * Standard module construction, equivalent to passing false for the MPR client flag.
	 */
	public Img3DModule() {
		this(false);
	}

	/**
	 * The MPR client flag is stored and later handed to the feature query helper in initModule.
	 */
	public Img3DModule(boolean isMPRClient) {
		super(1, null);
		m_isMPRClient = isMPRClient;

		// Every change of the current UI, including a change to or from null, is forwarded with
		// both the old and new value.
		m_currentUIProperty.addListener((observable, oldUI, newUI) -> {
			_lambda$new$0(observable, oldUI, newUI);
		});
	}

	/**
	 * Besides setting the cursor, drives the application busy animation: null or the default
	 * cursor turns it off, any other cursor such as WAIT_CURSOR turns it on. m_ImageController
	 * must already be set, since its cursor is reset first.
	 */
	@Override
	public void setCursor(Cursor cursor) {
		m_ImageController.resetCursor();
		super.setCursor(cursor);
		m_App.showBusyAnim(cursor != null && cursor != Cursor.getDefaultCursor());
	}

	/**
	 * Must run before loadServices, which relies on m_App and volumeImagingServices set here.
	 */
	@Override
	public void initModule(IRxApplication app) throws Exception {
		m_IsViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		
		m_App = app;
		
		// The helper answers the feature queries used later, such as whether rendering,
		// segmentation or implants are enabled.
		m_featureQueryHelper = new Module3dFeatureQueryHelper(m_App, m_isMPRClient);

		// The proxies and workstation are read before the volume service is created because its
		// constructor takes them.
		m_BaseProxy = m_App.getBaseProxy();
		m_ImagingProxy = m_App.getImagingProxy();
		m_DicomProxy = m_App.getDicomProxy();
		m_ClientWorkstation = m_App.getClientWorkstation();
		
		volumeImagingServices = new VolumeImagingServiceImpl(this, m_App, m_ImagingProxy,
				m_featureQueryHelper, m_ClientWorkstation);
		
		// The same service object is registered under two interfaces, so both lookups return one
		// shared instance.
		m_App.registerService(I3DImagingServices.class, volumeImagingServices);
		m_App.registerService(ICloudSteward.class, volumeImagingServices);
		m_App.registerService(IRx3dImagingModule.class, this);

		// Static field, so every slice painter sees the application of the most recently
		// initialized module.
		SlicePanelPainter.m_App = app;

		// Use the first licensed smart feature
		for(int code : FeatureCode.smartList)
		{
			if(m_App.isFeatureLicensed(code))
			{
				m_smartFeature = code;
				break;
			}
		}
	}
	
	public Module3dFeatureQueryHelper getFeatureQueryHelper() {
		return m_featureQueryHelper;
	}
	
	public boolean isSegmentationEnabled(){
		return m_featureQueryHelper.isSegmentationEnabled();
	}
	public boolean isRenderingEnabled(){
		return m_featureQueryHelper.isRenderingEnabled();
	}

	/**
	 * Called after initModule; registers this module to receive image load events from the imaging
	 * service.
	 */
	@Override
	public void loadServices() {
		m_ImagingServices = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
		m_ImagingServices.registerImageLoadListener(this);

		// Cloud services are fetched only when the local setting read here equals 1; otherwise
		// m_CloudServices stays null.
		if(CLocalSettings.getIntVal(407, 1, true) == 1)
			m_CloudServices = m_App.getCloudServices();
		
		// Likewise the DDX service is looked up only when its local setting equals 1, leaving
		// m_DDXServices null otherwise.
		if(CLocalSettings.getIntVal(406) == 1)
			m_DDXServices = (IDDXServices) m_App.getServiceProvider(IDDXServices.class);

		m_DicomServices = (IDicomServices) m_App.getServiceProvider(IDicomServices.class);
		m_PermissionService = m_App.getPermissionService();
		// The DICOM services are looked up before this line so the volume service receives them.
		volumeImagingServices.setServices(m_DicomServices);
	}

	/**
	 * Resets the current UI's edit state, hides the active sub-module on the Swing event thread
	 * and then clears the loaded image from the volume service.
	 */
	@Override
	public void exitModule() {
		if(getCurrentUI() != null)
			getCurrentUI().setDefaultEditState();

		hideCurrentSubModuleOnSwingEDT();
		
		volumeImagingServices.setCImage(null, false);
	}

	@Override
	public String getName() {
		return "3D";
	}

	/**
	 * Returns the correct help code for the active sub module
	 * 
	 * @return help code
	 */
	@Override
	public int getHelpCode() {
		if(getCurrentUI() == null) {
			return -1;
		}
		return getCurrentUI().getHelpCode();
	}

	/**
	 * Clears any pending launch target each time the module becomes the selected one before
	 * focusing.
	 */
	@Override
	public void setSelected() {
		m_LaunchTarget = null;
		setInitialFocus();
	}

	@Override
	public JComponent getMainPanel() {
		return this;
	}

	/**
	 * Created lazily on first call; loadLocalSettings and loadSecondaryModuleLocalSettings then
	 * find the dialog already built and only load its values, so settings are read once per
	 * creation.
	 */
	public UserSettingsDlg getUserSettingsDialog() {
		if (m_UserSettingsDlg == null) {
			m_UserSettingsDlg = new UserSettingsDlg(m_App.getMainFrame(), m_ActionController,
					m_ImageController, m_featureQueryHelper.isImplantEnabled());
			loadLocalSettings();
			loadSecondaryModuleLocalSettings();
		}
		return m_UserSettingsDlg;
	}

	/**
	 * Built lazily; the library and abutment dialogs are created first because the constructor
	 * below takes both of them.
	 */
	public ImplantPropertiesDlg getImplantPropertiesDialog() {
		if (m_ImplantPropertiesDlg == null) {
			getImplantLibraryDialog();
			getAbutmentDialog();

			m_ImplantPropertiesDlg = new ImplantPropertiesDlg(m_App.getMainFrame(), m_ActionController,
					m_ImplantLibraryDlg, m_AbutmentDlg, m_featureQueryHelper.isImplantEnabled(),
					m_featureQueryHelper.isImplantEnabled());

			// Model changes are fired once the dialog exists, so listeners receive the current
			// model state.
			m_ActionController.fireModelChanges();
		}
		return m_ImplantPropertiesDlg;
	}

	/**
	 * Built lazily and registered for both library and model changes, together with its implant
	 * and fixation pin listeners; the two fire calls then push the current model and library state
	 * to all of them.
	 */
	public ImplantLibraryDlg getImplantLibraryDialog() {
		if (m_ImplantLibraryDlg == null) {

			Frame owner = m_App.getMainFrame();
			// On macOS the dialog gets a fresh JFrame as owner instead of the application main
			// frame.
			if(UITools.isMac())
				owner = new JFrame();

			m_ImplantLibraryDlg = new ImplantLibraryDlg(m_App, owner,
					m_ActionController, true,
					isRenderingEnabled(), !m_IsViewer, false);
			m_ActionController.addLibraryChangeListener(m_ImplantLibraryDlg);
			m_ActionController.addLibraryChangeListener(m_ImplantLibraryDlg.getImplantsChangeListener());
			m_ActionController.addLibraryChangeListener(m_ImplantLibraryDlg.getFixationPinsChangeListener());
			m_ActionController.addModelChangeListener(m_ImplantLibraryDlg);
			m_ActionController.addModelChangeListener(m_ImplantLibraryDlg.getImplantsChangeListener());
			m_ActionController.addModelChangeListener(m_ImplantLibraryDlg.getFixationPinsChangeListener());
			m_ActionController.fireModelChanges();

			m_ActionController.fireLibraryChanges();
		}
		return m_ImplantLibraryDlg;
	}

	/**
	 * Built lazily; model changes are fired once the dialog exists.
	 */
	public AbutmentDialog getAbutmentDialog() {
		if (m_AbutmentDlg == null) {
			m_AbutmentDlg = new AbutmentDialog(m_App.getMainFrame(), m_ActionController,
					isRenderingEnabled());
			m_ActionController.fireModelChanges();
		}
		return m_AbutmentDlg;
	}

	/**
	 * Built lazily from the image and action controllers; model changes are fired once the dialog
	 * exists.
	 */
	public HUDlg getHUDlg() {
		if (m_HUDlg == null) {
			m_HUDlg = new HUDlg(m_App.getMainFrame(), m_ImageController, m_ActionController);
			m_ActionController.fireModelChanges();
		}
		return m_HUDlg;
	}

	/**
	 * Creates the user settings dialog when missing, then loads its local settings values.
	 */
	public void loadLocalSettings(){
		if(m_UserSettingsDlg==null){
			m_UserSettingsDlg=new UserSettingsDlg(m_App.getMainFrame(),m_ActionController,
					m_ImageController, m_featureQueryHelper.isImplantEnabled());
		}
		if(m_UserSettingsDlg != null){
			m_UserSettingsDlg.loadLocalSettingsValues();
		}
	}

	/**
	 * Same creation as loadLocalSettings, then loads the secondary module settings values instead.
	 */
	public void loadSecondaryModuleLocalSettings(){
		if(m_UserSettingsDlg==null){
			m_UserSettingsDlg=new UserSettingsDlg(m_App.getMainFrame(),m_ActionController,
					m_ImageController, m_featureQueryHelper.isImplantEnabled());
		}
		if(m_UserSettingsDlg != null){
			m_UserSettingsDlg.loadSecondaryModuleLocalSettingsValues();
		}
	}

	@Override
	public IAdminModule getAdminModule() {
		return null;
	}

	@Override
	public boolean hasAdminModule() {
		return false;
	}

	/**
	 * Checks run in order and the first that applies decides: a live export thread, a capture, or
	 * an unfinished UI build each block closing; with no voxel cube UI built yet closing is
	 * allowed.
	 */
	@Override
	public boolean canClose() {
		// Not closable while exporting, capturing, building the UI or segmenting
		if(export_progressthread != null && export_progressthread.isAlive()){
			return false;
		}
		
		if(m_3DCapturing)
			return false;

		if(m_CreateUIStarted && !m_CreateUIDone)
			return false;

		if(m_SurfaceScanInitDone){
			if(getCurrentUI() == m_SurfaceScanUI){
			}
		}

		if(m_VoxelCubeUI == null)
			return true;

		// A jaw segmentation in the voxel cube blocks closing before the controller checks.
		if(m_VoxelCubeUI.isJawSegmentationInProgress())
			return false;

		// When a segmentation controller exists and is idle, the decision passes to the current
		// UI's canChangeModule, so the busy check below is reached only when no controller has
		// been created.
		if(m_SegmentationController != null){
			if(m_SegmentationController.isSegmenting())
				return false;
			else
				return getCurrentUI().canChangeModule();
		}
		return !m_VoxelCubeUI.isBusy();
	}

	/**
	 * Always true, so the application has to provide a patient before this module is used.
	 */
	@Override
	public boolean needsPatient() {
		return true;
	}

	public CPatient getPatient() {
		return m_CPatient;
	}

}
