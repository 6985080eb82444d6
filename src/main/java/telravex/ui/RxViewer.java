/*
 * Starts and runs the standalone image viewer. main handles a few launch-only flags, the
 * constructor parses the remaining arguments and builds three proxy adapters over one ViewerData,
 * and startApplication builds the Swing frame, registers the Files, 2D and 3D modules and starts a
 * background thread that loads startup images. Imported images and patients flow into ViewerData
 * and from there into the modules, which call back into this class for services, the current
 * patient and module switching. Patient changes go through canChangePatient, which asks every
 * module whether it can close. Every exit path ends in exitViewer, which first offers to save
 * changes to the open 3D image.
 */
package telravex.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.iadmin.IGroupAdminPanel;
import belsatec.iadmin.ILocalSettingsPanel;
import belsatec.iadmin.IUserAdminPanel;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.imodule.IRxViewer;
import belsatec.localunit.LocalUnit;
import belsatec.res.ResBase;
import belsatec.res.ResViewer;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.ExportTools;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;

import renvitec.capture.RxPmiiApi;
import renvitec.module.XRayModule;
import renvitec.module.XRayViewerModule;
import renvitec.ui.DicomDirDlg;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.module.Img3DViewerModule;

import vallanix.module.FilesViewerModule;

import telravex.dicom.DcmFileInfo;
import telravex.dicom.DicomImportDlg;
import telravex.model.ViewerData;
import telravex.proxy.BaseProxyAdapter;
import telravex.proxy.ImagingProxyAdapter;
import telravex.proxy.ResourceProxyAdapter;
import telravex.tools.DcmReader;
import telravex.tools.ViewerCaptureSettings;
import telravex.tools.ViewerCapturer;
import telravex.tools.ViewerImporter;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import cyrerex.WindowGlue;

import ralradex.iserver.IBaseProxy;
import ralradex.iserver.IRomexisProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RomexisVersion;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.melmetra.GlobalSetting;
import ralradex.melmetra.LocalSetting;
import ralradex.melmetra.SmartInterfaceLicData;

import valroro.iserver.IDicomProxy;
import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;

import evronia.iserver.IDentalRecordProxy;

import dorreria.iserver.IHL7Proxy;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ExportCase;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ImgContext;
import sellemex.types.RawImage;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.SurfaceOverlay;

import zendania.iserver.IRomexisSession;

import solmetra.iserver.IResourceProxy;
import solmetra.tools.PermissionTokenTool;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.melmetra.Address;
import solmetra.melmetra.Device;
import solmetra.melmetra.Person;
import solmetra.melmetra.PersonAttrib;
import solmetra.melmetra.User;

/**
 * Main-Class of Romexis Viewer
 */
public class RxViewer  extends  Application implements IRxApplication, IRxViewer
{
	
	//Minimum memory estimation: needed heap = K * largest volume (voxels) + A
	private final double MIN_MEM_EST_K_WIN=5.2;
	/**
	 * Pair used on every platform except Mac: K multiplies the voxel count and A adds a fixed
	 * number of bytes. checkMemoryRequirements switches to the _MAC pair only when UITools.isMac()
	 * is true.
	 */
	private final int MIN_MEM_EST_A_WIN=225000000;
	private final double MIN_MEM_EST_K_MAC=5.2;
	private final int MIN_MEM_EST_A_MAC=200000000;
	
	private JFrame   m_MainFrame;
	/**
	 * Shows one module panel at a time; the card names are the same keys ("Files", "2D", "3D")
	 * used in m_ModuleTable and as button action commands, so the three must stay in step.
	 */
	private CardLayout m_cardLayout;
	private JPanel   m_MainPanel;
	private JPanel   m_ModulePanel;
	private JLabel m_ModuleLabel;
	private JPanel   m_SubModulePanel;
	private JPanel   m_toolbarPanel;
	private ViewerPatientPanel m_ActivePatientPanel;
	private JMenuBar m_menuBar;
	private JPanel contentPane;
	private IRxModule m_CurrentModule;
	/**
	 * Service registry filled through registerService and read through getServiceProvider; keyed
	 * by interface class, so a second registration for the same class replaces the first.
	 */
	private final Hashtable<Class<?>,Object> m_ServiceProviders=new Hashtable<Class<?>,Object>();
	
	private IImagingProxy m_ImagingProxy;
	private IResourceProxy m_ResourceProxy;
	private IBaseProxy	  m_BaseProxy;
		
	/**
	 * Single in-memory store shared by all three proxy adapters; imports add images and patients
	 * here, and interactive imports bracket their work with nextPatient and, on cancel,
	 * rollBackNextPatient.
	 */
	private ViewerData m_ViewerData;
	
	private CUser m_CUser;
	private CPatient m_CPatient;
	
	/**
	 * Insertion order (Files, 2D, 3D, from createModulePanels) is the order in which initModules,
	 * setUser, canChangePatient and changePatient visit the modules.
	 */
	private LinkedHashMap<String,IRxModule> m_ModuleTable=new LinkedHashMap<String,IRxModule>();
	/**
	 * Holds the module toggle buttons built by createModuleButton; findButton searches it by
	 * action command, and createRxToolBar lays them out in this order.
	 */
	private final LinkedList<JToggleButton> m_ButtonTable=new LinkedList<JToggleButton>();

	public final static String APP_NAME = "Romexis Viewer";
	private static final String LOG_FILE = "RomexisViewer.log";
	/**
	 * Set once in startApplication from the screen size; true when the screen is narrower than
	 * 1280 or shorter than 1024 pixels respectively.
	 */
	private boolean m_inSmallXMode=false;
	private boolean m_inSmallYMode=false;
	
	/**
	 * Static and set only by the -no3d argument; isRenderingEnabled reports its negation.
	 */
	private static boolean m_No3D = false;
	/**
	 * Non-null only when a capture settings file was read successfully; startApplication then runs
	 * capture instead of the normal startup image load.
	 */
	private ViewerCaptureSettings m_capSettings = null;
	
	/**
	 * Created by the altimages* and altimagepath* arguments, or lazily by importCloudFile;
	 * loadStartupImages reads its pending images and open-type list.
	 */
	private ViewerImporter m_autoImporter = null;
	private ImageLoadSettings m_imgLoadSettings = new ImageLoadSettings();
	
	private JOptionPane m_LoadingMessage;
	/**
	 * Non-modal "please wait" dialog shown while images load; background loader threads hide it
	 * when loadStartupImages returns, and checkMemoryRequirements hides it before its error
	 * dialog.
	 */
	private JDialog m_LoadingDialog;
	/**
	 * Gates onImageClose: the save-changes prompt is offered only after the 3D module was selected
	 * or a 3D image view was opened.
	 */
	private boolean m_Visited3D = false;
	/**
	 * Listener attached to the current module's selected-sub-module property; setSelectedModule
	 * must detach it before replacing m_CurrentModule so the old module stops updating the new
	 * buttons.
	 */
	private ChangeListener<Number> m_subModuleChangeListener;
	/**
	 * Returns true, if debug mode has been enabled by setting system property debug=true.
	 * @return debug mode
	 */
	public static boolean isDebug(){
		return DEBUG_MODE;
	}
	
	/**
	 * Evaluated once when the class loads, so changing the system property later has no effect;
	 * only the exact lowercase text "true" enables it.
	 */
	private static boolean DEBUG_MODE = "true".equals(System.getProperty("debug"));
	
	/**
	 * Width and height difference between the frame and the module panel, measured on the first
	 * componentShown; zero means not yet measured, and componentResized skips its resizing until
	 * then.
	 */
	private int m_XOffset = 0;
	private int m_YOffset = 0;
	
	/**
	 * Copy of the command line kept by main before constructing the viewer.
	 */
	static String[] arguments;
	/**
	 * Created lazily on the JavaFX thread in startApplication; getPrimaryStage can return null
	 * until that runnable has run.
	 */
	private Stage m_primaryStage;

	/**
	 * Constructs the viewer without command line arguments.
	 */
	public RxViewer(){
		// Delegates with an empty array, so every argument-driven option keeps its default.
		this(new String[] {});
	}
	
	/**
	 * Constructs the viewer.
	 * @param args command line args
	 */
	public RxViewer(String[] args){
		// Parses arguments and prepares data and proxies only; no window exists until
		// startApplication runs, and main calls the two in that order.
		int n;
		//=======Check command line arguments=========		
		boolean startDolphinCapture = false;
		boolean startEaglesoftCapture = false;
		String inputFileName = null;
		String outputFileName = null;
		String recoPcIp = null;
		String recoPcPort = null;
		 
		// Registers this instance with WindowGlue before anything else so later window code can
		// reach the application.
		WindowGlue.app = this;
		
		RxProperties.setProperty(RxProperties.KEY_B_IS_VIEWER,true);
		
		RomexisLookAndFeel.setTextAntialias(RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		
		String language=null;
		String altresourcepath=null;
		// set language read from command line, must be give as 
		// "language=fi" or "language:fi"...
		RxLogWriter.LOG.info("App Argument count : "+args.length);
		for (String arg : args)
			RxLogWriter.LOG.info(arg);
		
		// Branches are tried in order against the lowercased argument, but values are cut from the
		// original argument so their case survives; for example "Language=FI" yields "FI" through
		// substring(9), since both accepted prefixes are nine characters long.
		for (n=0;n<args.length;n++) {
			String argAsLowerCase = args[n].toLowerCase();
			if (argAsLowerCase.equals("-no3d")) 
				m_No3D = true;
			else if (argAsLowerCase.startsWith("language=") || argAsLowerCase.startsWith("language:"))
				language=args[n].substring(9);
			else if (argAsLowerCase.startsWith("altresourcepath=")) {
				// Sixteen is the length of "altresourcepath=", so "altresourcepath=/res" yields
				// "/res".
				altresourcepath=args[n].substring(16);
			}
			//Eaglesoft capture settings file
			else if (argAsLowerCase.startsWith("ini=")) {
				// An empty value such as "ini=" leaves the capture flag off.
				inputFileName = args[n].substring(4);
				if (inputFileName.length() > 0) 
					startEaglesoftCapture = true;

			}
			//Check for -capDolphin
			else if (argAsLowerCase.equals("-capdolphin")) {
				// Needs two more arguments after the flag; one leading dash is stripped from each,
				// so "-in.txt -out.txt" becomes "in.txt" and "out.txt".
				if (args.length > n+2) {
					inputFileName = args[n+1];
					if (inputFileName.startsWith("-")) inputFileName = inputFileName.substring(1);
					outputFileName = args[n+2];
					if (outputFileName.startsWith("-")) outputFileName = outputFileName.substring(1);

					startDolphinCapture	= true;						
				}
				else {
					RxLogWriter.LOG.info("Dolphin-capture requires following input-parameters:   rechost=IP recport=PORT -capDolphin -INPUTFILEPATH(.txt) -OUTPUTFILEPATH(.txt)");
				}
			}
			else if (argAsLowerCase.startsWith("rechost=")) {
				// Eight is the length of both "rechost=" and "recport="; the values are kept as
				// strings and applied only in capture mode.
				recoPcIp = args[n].substring(8);
			}
			else if (argAsLowerCase.startsWith("recport=")) {
				recoPcPort = args[n].substring(8);
			}
			else if (argAsLowerCase.startsWith("searchfolder=")) {
				// Thirteen is the length of "searchfolder="; getBaseDir uses this folder in place
				// of the default when it exists.
				m_imgLoadSettings.initialSearchFolder = args[n].substring(13);
			}
			else if (argAsLowerCase.startsWith("-demo")) {
				RxProperties.setProperty(RxProperties.KEY_B_IS_VIEWER_DEMO_MODE, Boolean.TRUE);
			}
			else if(argAsLowerCase.startsWith("altimages*")) {
				// Ten and thirteen are the lengths of "altimages*" and "altimagepath*"; each
				// creates a new importer, so when both appear only the later one is kept.
				String imagePaths = args[n].substring(10);
				m_autoImporter = new ViewerImporter(this);
				m_autoImporter.parseAutoImportImages(imagePaths);
			} else if (argAsLowerCase.startsWith("altimagepath*")){
				String imageFile = args[n].substring(13);
				m_autoImporter = new ViewerImporter(this);
				m_autoImporter.parseAutoImportFile(imageFile);
			} else if (args[n].toLowerCase().startsWith("-viso")) {
				// "-vison" also starts with "-viso", so it sets both properties while "-viso"
				// alone sets only the first.
				RxProperties.setProperty(RxProperties.KEY_B_VISO_CAPTURE, new Boolean(true));
				if (args[n].toLowerCase().startsWith("-vison"))
					RxProperties.setProperty(RxProperties.KEY_B_VISO_CAPTURE_NO_DIALOG, new Boolean(true));
			} else {
				//Last option is to interpret the argument as file name
				File inFile = new File(args[n]);
				// Any argument not matched above is taken as a file path when it exists; with
				// several existing paths the last one wins, and missing paths are silently
				// ignored.
				if (inFile.exists()) {
					RxLogWriter.LOG.info("InFile:"+args[n]);
					m_imgLoadSettings.InFile = inFile;
				}
			}
		}
		// The locale is set before any UI is built, so resource texts and the font choice below
		// apply to the whole session.
		if (language!=null) {
			RxRes.setLocale(language, "");
			//we are probably using some CJK or Thai font if language is
			//cn,jp,ko or th. This hack solves spacing issues for these languages
			if( RxRes.getLanguage().toLowerCase().equals("cn")
				|| RxRes.getLanguage().toLowerCase().equals("zh")
				|| RxRes.getLanguage().toLowerCase().equals("jp")
				|| RxRes.getLanguage().toLowerCase().equals("ko")
				|| RxRes.getLanguage().toLowerCase().equals("th")
				|| language.toLowerCase().equals("ar")
				|| language.toLowerCase().equals("cn")
				|| language.toLowerCase().equals("zh")
				|| language.toLowerCase().equals("th")
				|| language.toLowerCase().equals("ko")
			) {
				// For the listed languages, checked both as resolved by RxRes and as given, the
				// look and feel switches to this font name.
				String default_font = "Sans Serif";
				RomexisLookAndFeel.setFontName(default_font);
			}
		}
		if (altresourcepath!=null) {
			RxRes.setAltPath(altresourcepath);
		}
		// Installs the default uncaught-exception handler and one for the current thread before
		// settings are read, so later failures go through it.
		RxTools.setDefaultUncatchedExpHandler(true);
		RxTools.setUncatchedExpHandler(java.lang.Thread.currentThread(), true);

		// Set all RxDialogs to Romexis Viewer titled dialogs
		RxDialog.setDialogTitleToViewer();

		
		// - TRY READ dolphin capture settings file
		if(startDolphinCapture)
		{
			// Two-file capture mode: read format 1 from the input file, then overwrite parameter
			// 30 with the output path and parameters 0 and 1 with host and port, defaulting to
			// "localhost" and "5000".
			try{
				m_capSettings = new ViewerCaptureSettings();
				m_capSettings.read(1, inputFileName);
				
				//Overwrite output file name
				m_capSettings.updateParam(30, outputFileName);
				
				//Get RecoPC IP and port, defaults if not given
				if(recoPcIp == null) recoPcIp = "localhost";
				// Integer.toString(5000) gives "5000"; the port is stored as text like the other
				// parameters.
				if(recoPcPort == null) recoPcPort = Integer.toString(5000);
				m_capSettings.updateParam(0, recoPcIp);
				m_capSettings.updateParam(1, recoPcPort);
			}catch (Exception e) {
				
				RxLogWriter.LOG.error("Failed to read Dolphin capture-parameters: " + inputFileName, e);
				m_capSettings = null;
			}
		}else if(startEaglesoftCapture)
		{
			// ini= capture mode: read format 0; host and port override the file's values only when
			// they were given on the command line.
			try{
				m_capSettings = new ViewerCaptureSettings();
				m_capSettings.read(0, inputFileName);
				
				//Get RecoPC IP Or Port
				if(recoPcIp != null)
					m_capSettings.updateParam(0, recoPcIp);
				if(recoPcPort != null) 
					m_capSettings.updateParam(1, recoPcPort);
				
			}catch (Exception e) {
				RxLogWriter.LOG.error("Failed to read Eaglesoft capture-parameters: ", e);
				m_capSettings = null;
			}			
		}
		
		// Runs only when one of the capture readers succeeded; any read failure above has reset
		// m_capSettings to null, so that mode falls back to the normal viewer.
		if(m_capSettings != null) {
			searchForSimulationVolumes(m_capSettings);
		}

		
		//===========Create filemodel and proxy instances===============		
		m_ViewerData = new ViewerData();
		
		// All three adapters share m_ViewerData, so data inserted through one is visible through
		// the others.
		m_BaseProxy      = new BaseProxyAdapter(m_ViewerData);
		m_ImagingProxy   = new ImagingProxyAdapter(m_ViewerData);
		m_ResourceProxy  = new ResourceProxyAdapter(m_ViewerData);
										
	}
	
	/**
	 * Initialises the viewer UI and starts loading the startup images.
	 **/
	private void startApplication() throws Exception
	{		
		// Builds the frame, modules and menus, then either captures and exits or starts loading
		// startup images on a separate thread.
		UITools.setRomexisLookAndFeel();
		
		RxLogWriter.LOG.info("Initialization 40%!");
		
		// Creates a Stage with an empty scene on the JavaFX thread only if none exists yet, so
		// later getPrimaryStage callers get a usable stage.
		Platform.runLater(() -> {
			if (m_primaryStage == null) {
				m_primaryStage = new Stage();
				Pane dummy = new Pane();
				m_primaryStage.setScene(new Scene(dummy));
			}
		});
	
		//Apply mac inputmaps
		if (UITools.isMac()) {
			RxLogWriter.LOG.debug("RxViewer:startApplication:setting mac inputmap");
			// Adds Meta-based copy, paste and cut bindings to the shared text-field input map, so
			// every text field created later gets them.
			InputMap im = (InputMap)UIManager.get("TextField.focusInputMap");
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.META_DOWN_MASK), "copy-to-clipboard");
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.META_DOWN_MASK), "paste-from-clipboard");
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.META_DOWN_MASK), "cut-to-clipboard");
		}
		Dimension scrd = UITools.getScreenSize(m_MainFrame);
		RxLogWriter.LOG.info("Initialization 50%!");
		// Example: a 1366 x 768 screen keeps normal width but enables small Y mode, since only 768
		// is below its limit of 1024.
		if(scrd.width<1280) {
			UITools.setSmallXMode(true);
			m_inSmallXMode=true;
		}
		if(scrd.height<1024) {
			UITools.setSmallYMode(true);
			m_inSmallYMode=true;
		}
		// On Mac a global setting with key 206 is replaced by value 1 before any module is built.
		if (UITools.isMac()) {
			GlobalSetting gs = new GlobalSetting();
			gs.setSKey(206);
			gs.setIntValue(1);
			RxSettings.replaceGlobalSetting(gs);
		}
		
		// Window title is the application name, version string and the not-for-diagnostic-use
		// label.
		m_MainFrame = new JFrame(APP_NAME+" "+new RomexisVersion()+" "+ResViewer.L_NOT_FOR_DIAGNOSTIC_USE);
		WindowGlue.m_MainFrame = m_MainFrame;
	
		//Allow the window to enter full screen on mac, set with com.apple.eawt.FullScreenUtilities.
		if (UITools.isMac()) {
			Window window = m_MainFrame;
			// Looked up by reflection so the code also runs where the class is absent; any failure
			// is only logged and startup continues.
			try{
				Class util = Class.forName("com.apple.eawt.FullScreenUtilities");
				Class[] params = new Class[]{Window.class, Boolean.TYPE};				
				Method method = util.getMethod("setWindowCanFullScreen", params);				
				method.invoke(util, window, true);
			}catch(Exception e){					
				RxLogWriter.LOG.catching(e);
			}
		}	
		
		// Closing the window runs exitViewer, so the save prompt and process exit happen the same
		// way as from the Exit menu.
		m_MainFrame.addWindowListener(new RxWAdapter());
		
		UITools.setApplicationIcons(m_MainFrame,null);
		RxLogWriter.LOG.info("Initialization 70%!");
		contentPane = (JPanel)m_MainFrame.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane,BoxLayout.X_AXIS));

		// Order matters: modules must exist before buttons (createModuleButton returns null
		// without a module), the menu bar before createPanels adds it, and the buttons before
		// createRxToolBar lays them out.
		createModulePanels();	
		createButtons();
		createMenu();
		createPanels();
		createRxToolBar();
		RxLogWriter.LOG.info("Initialization 90%!");
		// Runs after every panel exists, so modules can build their UI into the module panel.
		initModules();
		
		RomexisToolBar m_RomexisToolBar = new RomexisToolBar(this);
		// Gives every module and the resource proxy the built-in viewer user before the first
		// module is shown.
		setUser(createUser());
		m_RomexisToolBar.setUser(m_CUser);
		// Forced selection of the 2D module so the first card is shown even if its button is
		// disabled.
		setSelectedModule("2D", true); // initialize module
		
	    Dimension size = new Dimension(1280,1024);
		m_MainFrame.setPreferredSize(size);
		m_MainFrame.setSize(size);
		
		//double check for command line -capture parameters
		boolean startCapture = (m_capSettings != null);
		// Packs at 1280 x 1024 first; the extended state below then either minimises the window
		// for capture or maximises it.
		m_MainFrame.pack();
			
		if (startCapture){ // Cbvt image capture, no window
			m_MainFrame.setExtendedState(JFrame.ICONIFIED);
		} else {
			m_MainFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		}

		// Keeps the module panel sized to the frame minus the fixed offsets; for example a 1280 x
		// 1024 frame with a 1224 x 976 panel gives offsets 56 and 48, so resizing to 1600 x 1200
		// sets the panel to 1544 x 1152.
		m_MainFrame.addComponentListener(new ComponentListener() {
		    @Override
		    public void componentResized(ComponentEvent e) {
	            RxLogWriter.LOG.debug("RxViewer:ComponentAdapter:componentResized:"+m_MainFrame.getSize());
	            if(m_XOffset != 0) {
		            Dimension d = m_MainFrame.getSize();
		            d.width -= m_XOffset;
		            d.height -= m_YOffset;
		            m_ModulePanel.setSize(d);
		            // Sizes are applied again on the Swing event thread after the current event,
		            // followed by a revalidate, so the new size reaches the layout.
		            SwingUtilities.invokeLater(new Runnable(){
		            	public void run(){

				            m_ModulePanel.setPreferredSize(d);
				            m_ModulePanel.setSize(d);
				            m_ModulePanel.invalidate();  
				            m_ModulePanel.revalidate();  
				            m_ModulePanel.validate();							} });
	            }
	            m_cardLayout.layoutContainer(m_ModulePanel);
		    }
		    @Override
		    public void componentMoved(ComponentEvent e) {}
		    @Override
		    public void componentHidden(ComponentEvent e) {}
		    @Override
		    public void componentShown(ComponentEvent e) {
		          RxLogWriter.LOG.debug("RxViewer:ComponentAdapter:componentShown:"+m_MainFrame.getSize()+":"+m_ModulePanel.getSize());
		          // Offsets are measured only once, on the first show; later shows reuse them.
		          if(m_XOffset == 0) {
		        	  m_XOffset = m_MainFrame.getSize().width - m_ModulePanel.getSize().width;
		        	  m_YOffset = m_MainFrame.getSize().height - m_ModulePanel.getSize().height;
		          }
		    }
		});
		
		// Windows registered with WindowGlue are kept always-on-top only while the main frame has
		// focus, so they do not cover other applications.
		m_MainFrame.addWindowFocusListener(new WindowFocusListener(){
		
			@Override
			public void windowGainedFocus(WindowEvent e) {
	            RxLogWriter.LOG.debug("RxViewer main frame got focus");
	            WindowGlue.setAllWindowGlueFramesAlwaysOnTopOnSwingEDT(true);
			}

			@Override
			public void windowLostFocus(WindowEvent e) {
	            RxLogWriter.LOG.debug("RxViewer main frame lost focus");
	            WindowGlue.setAllWindowGlueFramesAlwaysOnTopOnSwingEDT(false);
			}});
		
		
		m_MainFrame.setVisible(true);
		//Hack to bring the main window on top of everything else on all platforms
		m_MainFrame.setAlwaysOnTop( true );
		m_MainFrame.toFront();
		m_MainFrame.setAlwaysOnTop( false );
		RxLogWriter.LOG.info("GUI Initialized!");

		// A patient read from the capture settings is copied into the local store through
		// createPatient; otherwise a blank patient is created.
		CPatient patient = null;
		
		if(m_capSettings != null)
			patient = m_capSettings.getCPatient();
		
		if(patient != null)
			patient = createPatient(patient);
		else
			patient = createPatient(null);

		// Capture mode sets the patient, captures, and never returns to normal use because
		// captureAndExit ends the process.
		if(startCapture){
			m_CPatient = patient;
			setPatient(patient);
			captureAndExit(m_capSettings);
		} else {
			//Show a loading dialog while automatically imported images are loaded
			boolean showMessageDialog = (m_autoImporter != null 
					&& (m_autoImporter.hasAutoimportImages() 
						|| m_autoImporter.hasAutoImportViewerFiles()));
			// Shown only when the auto-importer has pending images or viewer files; without it the
			// loader thread runs with no visible progress.
			if (showMessageDialog){
				m_LoadingMessage = new JOptionPane(ResImg.L_PLEASE_WAIT, 
				    JOptionPane.INFORMATION_MESSAGE);
				m_LoadingDialog = m_LoadingMessage.createDialog(m_MainFrame, ResImg.L_LOADING_IMAGES);
				m_LoadingDialog.setModal(false);
				m_LoadingDialog.setVisible(true);
			}
			
			// Loading runs off the event thread so the frame stays responsive; the thread name
			// carries a time string to tell runs apart in logs.
			Thread initImage = new Thread("LoadStartupImage thread " + RxTimeTools.getTimeString())
			{
				@Override
				public void run(){
					loadStartupImages();		
					if(m_LoadingDialog != null)
						m_LoadingDialog.setVisible(false);
				}
			};
			initImage.start();

		}
	}
	
	/**
	 * Exits the viewer when the heap limit is below the estimate for the largest pending volume;
	 * returns with no effect for a null importer or one with nothing pending.
	 */
	private void checkMemoryRequirements(ViewerImporter vi)
	{
		if(vi == null)
			return;

		if(vi.hasAutoimportImages() || vi.hasAutoImportViewerFiles()){					
			long largestVolume = vi.getLargestAutoimportVolumeSize();

			long maxMemAllocation = Runtime.getRuntime().maxMemory();		
			
			double minMemEstK=MIN_MEM_EST_K_WIN;
			int minMemEstA=MIN_MEM_EST_A_WIN;
			if (UITools.isMac()) {
				minMemEstK=MIN_MEM_EST_K_MAC;
				minMemEstA=MIN_MEM_EST_A_MAC;
			}
			// Example: a 512 x 512 x 512 volume has 134,217,728 voxels; times 5.2 gives
			// 697,932,185 after truncation, plus 225,000,000 gives 922,932,185 bytes needed
			// (897,932,185 on Mac).
			long minMemEst = (long)(largestVolume*minMemEstK) + minMemEstA;

			RxLogWriter.LOG.info("Largest autoimported volume (voxels): " + largestVolume);
			RxLogWriter.LOG.info("Current heap size: " + maxMemAllocation);
			RxLogWriter.LOG.info("Estimated minimum memory requirement: " + minMemEst);

			// maxMemory is the JVM heap limit in bytes, so the estimate and the limit are compared
			// in the same unit.
			if(maxMemAllocation < minMemEst)
			{
				if(m_LoadingDialog != null)
					m_LoadingDialog.setVisible(false);

				JOptionPane.showMessageDialog(m_MainFrame, ResViewer.E_NOT_ENOUGH_MEMORY_FOR_3D_VOLUME, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
				exitViewer();
									
			}
		}
	}
	
	/**
	 * Load images found during start-up (like command-line imports or dicomdir-file, or dcm-files from working folder)
	 */
	private void loadStartupImages() {
		// Called on a background thread at startup and again after a cloud zip import; it picks
		// one source in priority order: auto-import images, an explicit input file, or a search of
		// the working folders.
		if(m_autoImporter != null)
			checkMemoryRequirements(m_autoImporter);

		//We got request to auto-import images from dicomdir, pathFile or importfile
		if(m_autoImporter != null && m_autoImporter.hasAutoimportImages()){
			// Imports, takes over the importer's patient and then loads STL and OBJ models, so
			// models attach to the patient just set.
			m_autoImporter.autoImport(this, m_ViewerData);
			m_imgLoadSettings.initialDicomDirFile = m_autoImporter.getOpenedDicomDir();
			m_CPatient = m_autoImporter.getPatientToSet();
			setPatient(m_CPatient);
			m_autoImporter.autoImportSTLFiles(this);
			m_autoImporter.autoImportObjFiles(this);
			openProperViewAfterImport();
		}
		else if(m_imgLoadSettings.InFile != null) {
			//If we got explicite filename from command line, open it.
			RxLogWriter.LOG.info("Trying to open input-file: "+m_imgLoadSettings.InFile.getAbsolutePath());
			// A single file from the command line goes through openDcmFile, which runs its own
			// memory check.
			openDcmFile(m_imgLoadSettings.InFile);
		} else { 
			boolean success = false;			
			
			//Check if there are some automatic files to import such as models or zips
			if(m_autoImporter != null && m_autoImporter.hasAutoImportViewerFiles()){				
				// Viewer files are imported first, but the folder search below still runs
				// afterwards.
				m_autoImporter.autoImport(this, m_ViewerData);
				m_imgLoadSettings.initialDicomDirFile = m_autoImporter.getOpenedDicomDir();
				m_CPatient = m_autoImporter.getPatientToSet();
				setPatient(m_CPatient);
				m_autoImporter.autoImportSTLFiles(this);
				openProperViewAfterImport();
			}
			
			//Then see if we can find zips or dcm file or dicomdir file or 2d files from working directory
			File baseDir=getBaseDir(true);
			// Search order: zip files, then .dcm files in the image folder, then a DICOMDIR in the
			// parent folder, then 2D images; each step runs only while nothing has been found.
			if (success==false) success = tryToOpenZipFiles(baseDir);
			if (success==false) success = tryToOpenDcmFiles(baseDir);				
			if (success==false) {
				//Check the other folder
				baseDir = getBaseDir(false);
				//if nothing is found, try to open Dicom folder
				success = tryToOpenDicomDirFiles(baseDir);
			}
			if (success==false) success = tryToOpen2dFiles(getBaseDir(true));
			
			// Guarantees a current patient even when nothing was imported; a blank one is created
			// and set.
			if(m_CPatient == null){
				m_CPatient = createPatient(null);
				setPatient(m_CPatient);
			}
			
			// When nothing at all was found, the DICOMDIR dialog opens with no file, letting the
			// user choose one.
			if(success) {
				openProperViewAfterImport();
			}
			else					
				importDicomDir(null);
		}

		LinkedList<String> imageOpenTypeList = null;
		if(m_autoImporter != null)
			imageOpenTypeList = m_autoImporter.getOpenTypeList();
		// After import, the open-type list decides which view opens; a single entry is handled by
		// its kind, while several entries open a 3D image only when exactly one of them is "3D" or
		// "combined".
		if(imageOpenTypeList != null) {
			if (imageOpenTypeList.size() == 1){
				if(imageOpenTypeList.getFirst().toLowerCase().equals("zip")){
					//nothing more to open for zip packages
				}	    							
				else if (	imageOpenTypeList.getFirst().toLowerCase().compareTo("2d") == 0 ||
						imageOpenTypeList.getFirst().toLowerCase().compareTo("2d_dicom") == 0){
					// For a single 2D type, the first image in the 2D module's image context is
					// added to the view; the current module is assumed to be the 2D one here.
					ImgContext imgCtxt = ((XRayModule)m_CurrentModule).getImageContext();
					if(imgCtxt != null && imgCtxt.getImages() != null){
						ArrayList<CDecodedImage> listedImages = imgCtxt.getImages();
						((XRayModule)m_CurrentModule).addImageToView(
								listedImages.get(0).getImageID(), false);
					}
				}else if(imageOpenTypeList.getFirst().compareTo("combined") == 0){
					if(m_CurrentModule.getName() == "3D Imaging"){
						// For "combined", opens the first CT image with type code 5 and source
						// code 6.
						LinkedList<ImageInfo> iList = ((Img3DModule)m_CurrentModule).m_CTImages;
						for(int i = 0; i < iList.size(); i++){
							if(iList.get(i).getImageType() == 5
									&& iList.get(i).getImageSource() == 6){
								open3DImageView(i);
								break;
							}
						}
					}
				} else if(imageOpenTypeList.getFirst().toLowerCase().compareTo("dicomdir") == 0){
					//If dicomDir was created we have checked that it only contains one image
					//If we have a dicomDir with no linked images, it should not be visible anyway.
					if(m_CurrentModule.getName() == "3D Imaging"){ 
						// For a DICOMDIR, a view opens automatically only when it holds exactly
						// one image: one CT volume in the 3D module or one listed image in the 2D
						// module.
						if(((Img3DModule)m_CurrentModule).m_CTImages.size() == 1)
							open3DImageView();
					} else if(m_CurrentModule.getName() == "2D Imaging"){
						ArrayList<CDecodedImage> listedImages = null;
						ImgContext imgCtxt = ((XRayModule)m_CurrentModule).getImageContext();
						if(imgCtxt != null)
							listedImages = imgCtxt.getImages();
						if(listedImages != null && listedImages.size() == 1)
							((XRayModule)m_CurrentModule).addImageToView(
								listedImages.get(0).getImageID(), false);
					} 
				} else //3D
				{
					if(m_CurrentModule.getName() == "3D Imaging") {
						open3DImageView();
					}
				}	
			} else { //we have list of images
				// Counting is case-sensitive: only exact "3D" or "combined" entries count, so
				// ["2D", "3D"] gives 1 and opens that volume.
				int count3D = 0;
				for(int i = 0; i < imageOpenTypeList.size(); i++){
					if(imageOpenTypeList.get(i).compareTo("3D") == 0 || imageOpenTypeList.get(i).compareTo("combined") == 0)
						count3D = count3D + 1;
				}
				if(count3D == 1) { // we have only one 3D image so open that image automatically
					LinkedList<ImageInfo> iList = ((Img3DModule)m_CurrentModule).m_CTImages;
					for(int i = 0; i < iList.size(); i++){ 
						
						if(iList.get(i).getImageType() == 5
								&& iList.get(i).getImageSource() == 6){
							open3DImageView(i);
							break;
						}
					}
				}
			}
		}
		
		if(m_CPatient == null)
			RxLogWriter.LOG.info("RxViewer Internal error, images are loaded but patient is null.");
	}
	
	private void open3DImageView() {
		// An index of -1 selects no particular image.
		open3DImageView(-1);
	}
	
	private void open3DImageView(int imageIndex) {
		// Does nothing unless the 3D module is current, so callers can call it without checking
		// first.
		if (! (m_CurrentModule instanceof Img3DModule)) {
			return;
		}
		Img3DModule module = (Img3DModule)m_CurrentModule;
		// Waits for a running volume preview loader to finish before opening the view; an
		// interrupt is logged and the view still opens.
		if (module.m_VolumePreview!=null) {
			if (module.m_VolumePreview.m_previewLoader!=null) {
				try {
					RxLogWriter.LOG.info("Waiting for volume preview loader thread to finish");
					module.m_VolumePreview.m_previewLoader.join();
				} catch (InterruptedException e) {
					RxLogWriter.LOG.catching(e);
				}
			}
		}
		module.onViewImage(); 
		m_Visited3D = true;
		// The properties button is enabled on the Swing event thread because this method can run
		// on the loader thread.
		SwingUtilities.invokeLater(()-> module.m_ButtonProperties.setEnabled(true));
	}
	
	/**
	 * Returns the search folder given on the command line when it exists; otherwise "./../", plus
	 * the export image folder when searchDcms is true, or null when that folder is missing.
	 */
	private File getBaseDir(boolean searchDcms) {
		File baseDir=null;
		if (m_imgLoadSettings.initialSearchFolder!=null) {
			File initFolder=new File(m_imgLoadSettings.initialSearchFolder);
			if (initFolder.exists()) {
				baseDir=initFolder;
			} else {
				RxLogWriter.LOG.info("Requested input folder doesn't exists: "+m_imgLoadSettings.initialSearchFolder);
			}
		}
		if (baseDir==null) {
			String dir = "."+ FileTools.getFileSeparator() +".."+ FileTools.getFileSeparator();
			if (searchDcms) dir += ExportTools.VIEWER_EXPORT_IMAGE_FOLDER; 
			File fDir=new File(dir);
			if (fDir.exists()) baseDir=fDir;
		}
		return baseDir;
	}
	
	/**
	 * Loads or parses dcm files from base-dir if they exist
	 */
	private boolean tryToOpenDcmFiles(File baseDir) {
		boolean dcmsFound=false;
		if (baseDir!=null) {
			RxLogWriter.LOG.info("Searching dcm-files from folder: "+baseDir.getAbsolutePath());
			// Collects files ending in ".dcm" from the folder; exactly one file is opened
			// directly, several go through the import dialog so the user can choose.
			LinkedList<File> dcmFiles = FileTools.findFilesFromFolder(baseDir, ".dcm");
			if(dcmFiles!=null && dcmFiles.size() >0) {
				RxLogWriter.LOG.info("Found "+dcmFiles.size()+" .dcm file(s)");
				dcmsFound = true;
				// Remembered so the Open DCM dialog later starts in this folder.
				m_imgLoadSettings.initialDcmFolder = baseDir;
				if(dcmFiles.size() == 1) {
					File dcm = dcmFiles.getFirst();
					RxLogWriter.LOG.info("Opening file "+dcm.getAbsolutePath());
					openDcmFile(dcm);
				} else
					importDcmFiles(dcmFiles);
			}			
		}
		return dcmsFound;
	}
	
	/**
	 * Loads or parses dicomdir file from base-dir if it exists
	 */
	private boolean tryToOpenDicomDirFiles(File baseDir) {
		boolean opened =false;
		if (baseDir!=null) {
			RxLogWriter.LOG.info("Searching dicomdir-files from folder: "+baseDir.getAbsolutePath());
			// The found file, or null, is remembered either way for the next Open DICOMDIR dialog.
			File dicomDirFile = findDicomDirFile(baseDir);
			m_imgLoadSettings.initialDicomDirFile = dicomDirFile;
			if(dicomDirFile!=null) {
				RxLogWriter.LOG.info("Found DICOMDIR file "+dicomDirFile.getAbsolutePath());
				ArrayList<File> dicomdirs = new ArrayList<File>();
				dicomdirs.add(dicomDirFile);
				// A new patient slot is opened before importing so the imported images land under
				// their own patient.
				m_ViewerData.nextPatient();
				ViewerImporter importer = new ViewerImporter(this);
				importer.autoImportDicomDirs(dicomdirs, this, m_ViewerData);
				m_CPatient = m_ViewerData.getLastImportedPatient();
				setPatient(m_CPatient);
				opened = true;
			}
		}
		return opened;
	}
	
	/**
	 * Loads or parses 2d-images from base-dir and its first level sub-folders if they exist
	 */
	private boolean tryToOpen2dFiles(File baseDir) {
		boolean found = false;
		if (baseDir!=null) {
			RxLogWriter.LOG.info("Searching 2d-files from folder: "+baseDir.getAbsolutePath());
			LinkedList<File> files=new LinkedList<File>();
			// Scans the folder itself and its immediate sub-folders only; deeper folders are not
			// searched.
			files = find2DImagesFromDirAndFirstLevelSubFolders(baseDir);
			if(files!=null && files.size() > 0) {
				RxLogWriter.LOG.info("Found "+files.size()+" 2d file(s)");
				// Opens a new patient slot before import; when the files come from several
				// patients a demo patient is set instead of the last imported one.
				m_ViewerData.nextPatient();
				ViewerImporter importer = new ViewerImporter(this);
				int count = importer.autoImport2dFiles(files);
				// A count of zero leaves found false, so the caller goes on to its next fallback.
				if(count>0) {				
					boolean multiple = importer.wasMultiplePatientsImported(m_ViewerData);
					if (multiple) {
						m_CPatient = importer.createDemoPatient();
					} else {
						m_CPatient = m_ViewerData.getLastImportedPatient();
					}				
					setPatient(m_CPatient);
					found = true;
				}
			}
		}
		return found;
	}
	
	private boolean tryToOpenZipFiles(File baseDir){
		boolean found = false;		
		// Returns true when at least one listed .zip name exists as a file; the import itself runs
		// whenever any name was listed.
		if( baseDir != null && baseDir.isDirectory() ){
			RxLogWriter.LOG.info("Searching zip-files from folder: "+baseDir.getAbsolutePath());
			LinkedList<String> zipFiles = FileTools.findFileNamesFromFolder(baseDir, ".zip",false);
			if( zipFiles != null && zipFiles.size() != 0){
				List<File> zipFileList = new ArrayList<File>();				
				for(String sFile : zipFiles){
					File zipFile = new File(sFile);
					if(zipFile.exists() && zipFile.isFile()) {
						zipFileList.add(zipFile);
						found = true;
					}
				}
				// The zip files are imported in place, since baseDir is both their folder and the
				// destination.
				this.importCloudFile(zipFileList, baseDir);
			}
		}
		return found;
	}
	
	@SuppressWarnings("serial")
	private LinkedList<File> find2DImagesFromDirAndFirstLevelSubFolders(File baseDir){
		LinkedList<File> imageList=new LinkedList<>();
		// Keeps only directories, which become the second search level.
		File[] subDirs = baseDir.listFiles(new FileFilter() {
 			@Override
			public boolean accept(File pathname) {
 				return pathname.isDirectory();
			}});
		File[] imagesInDir = list2DImagesInGivenDir(baseDir);
		imageList.addAll(Arrays.asList(imagesInDir));
		for(File dir:subDirs) {
			imagesInDir = list2DImagesInGivenDir(dir);
			imageList.addAll(Arrays.asList(imagesInDir));
		}
		return imageList;
	}
	
	@SuppressWarnings("serial")
	private File[] list2DImagesInGivenDir(File imageDir){
		// Matches names ending in bmp, jpg, png or tif, case-insensitively, without requiring a
		// dot; ".tiff" files are not matched.
		return imageDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String nameLC=pathname.getName().toLowerCase();
				return (nameLC.endsWith("bmp") || nameLC.endsWith("jpg") || nameLC.endsWith("png") || nameLC.endsWith("tif"));
			}});
	}
	
	/**
	 * Finds dicomdir file based on its file name from given folder
	 * @param baseDir
	 * @return dicomdir file or null if not found
	 */
	private File findDicomDirFile(File baseDir) {
		// Returns the first entry named "dicomdir" in any letter case, in listing order; a folder
		// that cannot be listed gives null.
		String[] files=baseDir.list();
		if (files==null) return null;
		for(int i=0;i<files.length;i++) {
			String name=files[i];
			RxLogWriter.LOG.debug("found file: "+name);
			if(name.equalsIgnoreCase("dicomdir")) {
				return new File(baseDir.getAbsolutePath()+File.separator+name);
			}
		}
		return null;
	}
	
	/**
	 * Import and parses dicom file
	 * @param file
	 */
	private void openDcmFile(File file) {
		// Parse, memory check and import run in one try block; any exception is logged and the
		// method returns without changing the patient or the view.
		ViewerImporter importer = new ViewerImporter(this);
		try {
			importer.parseAutoImportImages(file.getCanonicalPath());
			checkMemoryRequirements(importer);
			importer.autoImport(this, m_ViewerData);
		}catch(Exception e) {
			RxLogWriter.LOG.info("RxViewer::openDcmFile error opening dcm file:");
			RxLogWriter.LOG.catching(e);
			return;
		}
		// On success the importer's patient becomes current and the matching module view is
		// opened.
		m_CPatient = importer.getPatientToSet();
		setPatient(m_CPatient);
		openProperViewAfterImport();
	}
	
	/**
	 * file-import dialog to import dicom files
	 */
	private void importDcmFiles(LinkedList<File> dcm_files){
		// Reserves a patient slot before the dialog and releases it on cancel, so a cancelled
		// dialog leaves ViewerData unchanged.
		m_ViewerData.nextPatient();
		
		DicomImportDlg dlg=new DicomImportDlg(m_MainFrame,m_ResourceProxy,m_ImagingProxy);
		if(dcm_files != null)
			dlg.setDcmFilesForViewer(dcm_files);					
		dlg.setVisible(true);
		// Return value 0 means the user accepted; only then are the imported 3D file paths
		// recorded and a patient copy created from the selected file's patient.
		if(dlg.getReturnValue()==0) {
			DcmFileInfo dcmInfo = dlg.getSelectedDcmFileInfo();
			if(dcmInfo!=null){
				m_ViewerData.update3dFilePaths(dlg.getImported3dFilePaths());
				m_CPatient = createPatient(dcmInfo.getCPatient());
				setPatient(m_CPatient);
			}
			// Remembered as the start folder for the next Open DCM dialog.
			m_imgLoadSettings.initialDcmFolder = dlg.getSelectedFolder();
		}else{
			m_ViewerData.rollBackNextPatient();
		}
		dlg = null;
	}
	
	/**
	 * Same flow as the list overload, but the dialog is given a folder to browse instead of a file
	 * list.
	 */
	private void importDcmFiles(File basePath){
		m_ViewerData.nextPatient();
		
		DicomImportDlg dlg=new DicomImportDlg(m_MainFrame,m_ResourceProxy,m_ImagingProxy);
		if(basePath != null)
			dlg.setDcmFolderForViewer(basePath);					
		dlg.setVisible(true);
		if(dlg.getReturnValue()==0) {
			DcmFileInfo dcmInfo = dlg.getSelectedDcmFileInfo();
			if(dcmInfo!=null) {
				m_ViewerData.update3dFilePaths(dlg.getImported3dFilePaths());
				m_CPatient = createPatient(dcmInfo.getCPatient());
				setPatient(m_CPatient);
			}
			m_imgLoadSettings.initialDcmFolder = dlg.getSelectedFolder();
		} else {
			m_ViewerData.rollBackNextPatient();
		}
		dlg = null;
	}
	
	/**
	 * File-dialog to select .zip files to import from
	 */
	private void importCloudZip(File fileToOpen){
		// Opens a patient slot, then lets the user choose zip files; importCloudFile rolls the
		// slot back when nothing importable is found.
		m_ViewerData.nextPatient();
	   	RxFileFilter filter = new RxFileFilter();
	   	filter.addExtension("zip");
	   	filter.setDescription("Zip file");
		File[] files = UITools.openFileChooser(m_MainFrame, filter, fileToOpen, "Select encrypted Cloud zip package", null, true, true, false, false, false);
		if(files != null && files.length > 0){
			// When no image folder exists it is created under the parent folder, so copied zip
			// files always have a destination.
			File baseDir = getBaseDir(true);
			if(baseDir == null) {
				baseDir = new File("."+ FileTools.getFileSeparator() +".."+ FileTools.getFileSeparator()+ExportTools.VIEWER_EXPORT_IMAGE_FOLDER);
				baseDir.mkdirs();
			}			
			importCloudFile(Arrays.asList(files), baseDir);
		}
	}
	
	private void importCloudFile(List<File> files, File destinationPath){
		boolean imagesFound = false;
		ArrayList<String> filePathList = new ArrayList<>();
		for(File file : files){
			File newFilePath = new File(destinationPath.getAbsolutePath() + FileTools.getFileSeparator() + file.getName());
			try {
				// Copies each file into the destination unless it already is that file; a failed
				// copy is logged and that file is left out of the import list.
				if (file.getCanonicalFile().equals(newFilePath.getCanonicalFile())==false)
				FileTools.copyFile(file, newFilePath);
				filePathList.add(newFilePath.getAbsolutePath());
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		// Reuses the startup importer when one exists, so its pending lists and open-type list
		// carry the new files.
		if(m_autoImporter == null)
			m_autoImporter = new ViewerImporter(this);
		m_autoImporter.autoImportZipFiles(filePathList);
		if (m_autoImporter.hasAutoimportImages() || m_autoImporter.hasAutoImportViewerFiles()){
			imagesFound = true;
			m_LoadingMessage = new JOptionPane(ResImg.L_PLEASE_WAIT, 
			    JOptionPane.INFORMATION_MESSAGE);
			m_LoadingDialog = m_LoadingMessage.createDialog(m_MainFrame, ResImg.L_LOADING_IMAGES);
			m_LoadingDialog.setModal(false);
			m_LoadingDialog.setVisible(true);
			// Runs the whole startup load path again on a new thread, including its memory check
			// and choice of view, then hides the loading dialog.
			Thread loader = new Thread(new Runnable(){
				@Override
				public void run() {
					loadStartupImages();
					m_LoadingDialog.setVisible(false);
				}
			});
			loader.start();
		}
		if(!imagesFound)
			m_ViewerData.rollBackNextPatient();
	}
	
	
	/**
	 * Opens the import DICOMDIR dialog
	 */
	private void importDicomDir(File fileToOpen){
		// Opens a patient slot first and rolls it back when the dialog is cancelled.
		m_ViewerData.nextPatient();
		
		String clientAeTitle = "Romexis Viewer";
		DicomDirDlg ddid = new DicomDirDlg(true, m_MainFrame, m_CUser, m_CPatient, this, m_ImagingProxy, m_ResourceProxy, clientAeTitle, true);
		// With a file given, the dialog starts loading it at once; a path that cannot be resolved
		// is logged and the dialog opens empty.
		if(fileToOpen != null){
			try {
				String name = fileToOpen.getCanonicalPath();
				ddid.setFileAndStartLoading(name);				
			}catch(IOException e) {
				RxLogWriter.writeAllStackTraces();
				RxLogWriter.LOG.catching(e);
			}
		}
		ddid.setVisible(true);
		// Return value 0 means accepted: record the 3D file paths, remember the last opened file
		// if it still exists, copy the last imported patient, and show the Files module.
		if(ddid.getReturnValue()==0){
			m_ViewerData.update3dFilePaths(ddid.getImported3dFilePaths());
			String lastFileName=ddid.getLastOpenedFilename();
			if (lastFileName!=null) {
				File lastFile=new File(lastFileName);
				if (lastFile.exists()) {
					m_imgLoadSettings.initialDicomDirFile = lastFile;
				}
			}
			CPatient lastImportPatient = m_ViewerData.getLastImportedPatient();
			m_CPatient = createPatient(lastImportPatient);				
			setPatient(m_CPatient);
			setSelectedModule("Files", false);
		} else
			m_ViewerData.rollBackNextPatient();
	}
	
	/**
	 * Chooses the module after an import: any image with type 5 and subtype 1, or any image of
	 * type 8, opens 3D with that image selected; otherwise 2D opens, in browser mode 4 when every
	 * scanned image has the same type.
	 */
	private void openProperViewAfterImport(){
		try {
		boolean has3d = false;
		boolean hasProFace = false;
		LinkedList<Integer> types = new LinkedList<>();
		ImageInfo threedee = null;
		// The scan stops at the first 3D match, so only images before it are collected into types.
		for (ImageInfo ii : m_ViewerData.getImageInfos()) {
			if(ii.getImageType() == 5 && ii.getImageSubType() == 1){
				has3d = true;
				threedee = ii;
				break;
			} else if(ii.getImageType() == 8){
				threedee = ii;
				hasProFace = true;
				break;
			} else {
				Integer type = new Integer(ii.getImageType());
				if(!types.contains(type))
					types.add(type);
			}
		}
		
		if(has3d || hasProFace) {
			RxLogWriter.LOG.debug("Has 3d or proface data, opening 3d module");
			setSelectedModule("3D", true);
			if(threedee != null){
				I3DImagingServices is = (I3DImagingServices)getServiceProvider(I3DImagingServices.class);
				is.setSelectedWithImage(threedee);
			}
			return;
		}
		else {
			RxLogWriter.LOG.debug("opening 2d module");
			setSelectedModule("2D", true);
			if (types.size()==1) {
				IImagingServices is = (IImagingServices)getServiceProvider(IImagingServices.class);
				is.setBrowserMode(4);
			}
		}
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		}

	}
	
	/**
	 * Creates user for viewer usage.
	 * @return the viewer user
	 */
	private CUser createUser(){
		// Builds a user with an empty person record and a permission set holding only the value 1.
		CPerson cperson = new CPerson(new Person(), new LinkedList<PersonAttrib>(), new LinkedList<Address>());
		User user = new User();
		HashSet<Integer> permissions = new HashSet<Integer>(Arrays.asList(Integer.valueOf(1)));
		CUser cuser = new CUser(cperson, user, new LinkedList<>(), permissions);
		return cuser;
	}
	
	/**
	 * Called when viewer is to be closed
	 */
	public void exitViewer() {
		// Also reached from the Exit menu, window closing, capture and the memory check;
		// System.exit ends the process, so nothing after a call to exitViewer runs.
		onImageClose();		
		RxPmiiApi.exit();		
		System.exit(0);
	}

	private void showAboutDialog() {
		ViewerAboutDialog aboutDialog=new ViewerAboutDialog(this);
		aboutDialog.setVisible(true);
	}
	
	/**
	 * Offers to save the changes of the currently opened 3D image back to its file location
	 */
	public void onImageClose(){
		// Returns at once when there is no data or the 3D module was never shown, so exiting
		// without 3D work asks nothing.
		if(m_ViewerData == null || !m_Visited3D)
			return;
		
		IRxModule img3DModule = m_ModuleTable.get("3D");
		if(img3DModule != null){
			ImageController imageController = ((Img3DViewerModule) img3DModule).getImageController();
			if(imageController != null){
				CImage currentImage = imageController.getCImage();
				if(currentImage != null){
					String path = null;
					File file = null;
					// Attribute 1 of the current image is read as the file path; a missing value,
					// a missing file, or running from CD skips the prompt.
					ImageAttrib pathAttrib = currentImage.getAttrib(1);
					if(pathAttrib != null) {
						path = pathAttrib.getStringValue();
						if(path == null)
							return;
						file = new File(path);
						if(!file.exists())
							return;
						if(RxTools.isRunningFromCD()){
							RxLogWriter.LOG.info("Viewer is runnign from CD -> Not showing save changes dialog");
							return;
						}
						String[] ops = new String[] {RxText.L_YES, RxText.L_NO};
						// Only the first option counts as saving; choosing No or closing the
						// dialog leaves the file untouched.
						int i =JOptionPane.showOptionDialog(null, null, ResBase.L_SAVE_CHANGES,JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE, null,ops,ops[0]);
						if (i==JOptionPane.YES_OPTION)
						{
							 // The current view is stored into the image before export, so the
							 // export writes the state the user sees.
							 imageController.storeCurrentView();
							//Rename dental model files to contain original filename
							LinkedList<CSurfaceOverlay> implants = currentImage.getCSurfaceOverlays();
							// For dental models and segmented teeth the stored path is cut to the
							// bare file name, e.g. "/cases/upper.stl" becomes "upper.stl", before
							// export.
							for(CSurfaceOverlay cimp : implants){
								SurfaceOverlay overlay = cimp.getSurfaceOverlay();										
								if(cimp.isDentalModel() || cimp.isSegmentedTooth()) {
									File impfile = new File(overlay.getOriginalFile());
									String exportName = impfile.getName();
									overlay.setOriginalFile(exportName);
								}
							}
							
							ExportCase exportCase = new ExportCase(currentImage, path, m_ImagingProxy);											
							//Align original stl with transformation matrices
							exportCase.setIncludeMeshOrientationAsMatrix(true);												 
							// Export failure shows an error naming the target folder; the caller
							// still exits afterwards.
							if (TransferTools.exportCImageValues(exportCase) == false) {
								JOptionPane.showMessageDialog(null, "Unable to write to directory "+file.getParent(), "Failed to save changes", JOptionPane.ERROR_MESSAGE); 
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Two passes: every module runs initModule and loadServices before any runs createUI. A
	 * failure in one module is logged and the others still proceed.
	 */
	private void initModules() {
		Collection c=m_ModuleTable.values();
		Iterator it=c.iterator();
		while (it.hasNext()){
			IRxModule module = (IRxModule)it.next();
			try {
				module.initModule(this);
				module.loadServices();
			}
			catch (Exception e) {
				RxLogWriter.LOG.catching(e);
				RxLogWriter.LOG.error("Init modules failed. ", e);
			}
		}
		// createUI failures are caught as Throwable, so even errors in one module's UI build leave
		// the other modules running.
		it=c.iterator();
		while (it.hasNext()){
			IRxModule module = (IRxModule)it.next();
			try {
				module.createUI();
			}
			catch (Throwable ex) {
				ex.printStackTrace();
				RxLogWriter.LOG.error("Init modules failed at createUI. ", ex);
				for(StackTraceElement element : ex.getStackTrace()){
					RxLogWriter.LOG.debug(element.toString());
				}
			}
		}
	}
	
	/**
	 * The user goes to the permission tool, then the resource proxy, then each module; a failure
	 * at one step is logged and the later steps still run.
	 */
	private void setUser(CUser cuser){
		PermissionTokenTool.setUser(cuser);
		m_CUser = cuser;
		
		try {
			m_ResourceProxy.setCurrentUser(m_CUser);
		} catch (Exception e) {
			RxLogWriter.LOG.error("SetUser failed at m_ResourceProxy.setCurrentUser()", e);
		}
		
		Collection c=m_ModuleTable.values();
		Iterator it=c.iterator();
		while (it.hasNext()){
			IRxModule module = (IRxModule)it.next();
			try {
				module.setUser(m_CUser);
			}
			catch (Throwable ex) {
				ex.printStackTrace();
				RxLogWriter.LOG.error("SetUser failed! ", ex);
			}
		}
	}
	
	/**
	 * Each module's main panel is added to the card layout under the same key it has in
	 * m_ModuleTable.
	 */
	private void createModulePanels() {
		m_ActivePatientPanel = new ViewerPatientPanel(0,  getMainFrame());
		m_cardLayout = new CardLayout();
		m_ModulePanel = new JPanel(m_cardLayout);
		IRxModule module = new FilesViewerModule(this);
		m_ModuleTable.put("Files",module);
		m_ModulePanel.add(module.getMainPanel(), "Files");
		module = new XRayViewerModule(this);
		m_ModuleTable.put("2D",module);
		m_ModulePanel.add(module.getMainPanel(), "2D");
		module = new Img3DViewerModule(this);
		m_ModuleTable.put("3D",module);
		m_ModulePanel.add(module.getMainPanel(), "3D");
	}

	/**
	 * All three actions pass their action command, set in createModuleButton to the module key, to
	 * setSelectedModule without forcing.
	 */
	private void createButtons() {
		Action actionFiles = new AbstractAction(null, ResUI.loadIcon("i_module_file.png")) {
			public void actionPerformed(ActionEvent e) {
				boolean force=false;
				setSelectedModule(e.getActionCommand(),force);
			}
		};
		createModuleButton(actionFiles, "Files", ResApp.TIP_FILES,
			"i_module_file.png", "i_module_file.png", "i_module_file.png", ResApp.T_FILES);

		Action action2d = new AbstractAction(null, ResUI.loadIcon("i_module_2D.png")) {
			public void actionPerformed(ActionEvent e) {
				boolean force=false;
				setSelectedModule(e.getActionCommand(),force);
			}
		};
		createModuleButton(action2d, "2D", ResApp.TIP_XRAY,
			"i_module_2D.png", "i_module_2D.png", "i_module_2D.png", ResApp.T_IMG2D);
		
		Action action3d = new AbstractAction(null, ResUI.loadIcon("i_module_3D.png")) {
			public void actionPerformed(ActionEvent e) {
				boolean force=false;
				setSelectedModule(e.getActionCommand(),force);
			}
		};
		createModuleButton(action3d, "3D", ResApp.TIP_IMG3D,
			"i_module_3D.png", "i_module_3D.png", "i_module_3D.png", ResApp.T_IMG3D);
	}
	
	/**
	 * Returns null without making a button when no module has the key; otherwise the button is
	 * added to m_ButtonTable and its action command is the key.
	 */
	JToggleButton createModuleButton(Action action,String cmdKey,String toolTip,String iconKey,String selectedIconKey,String disabledIconKey,String title) {
		IRxModule module=m_ModuleTable.get(cmdKey);
		if (module==null) return null;
		action.putValue(Action.ACTION_COMMAND_KEY,cmdKey);
		action.putValue(Action.SHORT_DESCRIPTION,toolTip);
		// The button paints at half scale, moved 12 pixels right and down.
		JToggleButton button = new JToggleButton(action) {
			public void paint(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);		
				g2.translate(12, 12);
				g2.scale(0.5, 0.5);
				super.paint(g2);
				g2.scale(1, 1);
				g2.translate(-12, -12);
			}
		};
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setAlignmentX(0.5f);
		
		Icon icon = ResUI.loadIcon(iconKey);
		int w = icon.getIconWidth();
		int h = icon.getIconHeight();
		w = w /2;
		h = h/2;
		button.setIcon(icon);
		// Client properties read by the look and feel: one marks a plain button, the other gives
		// the title shown under it.
		button.putClientProperty ("CYREREX_PLAIN_BUTTON", "TRUE");
		m_ButtonTable.add(button);
		button.putClientProperty("Romexis.ButtonTitle", title);
		return button;
	}
	 
	 /**
	  * Clears every button and then selects the one for cmd, so at most one module button is
	  * selected.
	  */
	 private void setSelectedTbButton(String cmd) {
		 Iterator<JToggleButton> it = m_ButtonTable.iterator();
		 while (it.hasNext()) {
			 JToggleButton button=it.next();
			 button.setSelected(false);
		 }
		 setButtonSelected(cmd,true);
	 }
	 
	 private void setButtonSelected(String key,boolean selected) {
		 JToggleButton button;
		 if ((button=findButton(key))!=null) {
			 button.setSelected(selected);
		 }
	 }
	 
	 /**
	  * Matches the action command exactly and returns the first match, or null when no button has
	  * the key.
	  */
	 private JToggleButton findButton(String key) {
		 Iterator<JToggleButton> it=m_ButtonTable.iterator();
		 while (it.hasNext()){
			 JToggleButton button=it.next();
			 if (button.getActionCommand().equals(key)) {
				 return button;
			 }
		 }
		 return null;
	 }
	
	/**
	 * Lays out toolbar column, an 8-pixel gap, and a vertical stack of menu bar, module cards and
	 * glue, all on the dark background.
	 */
	private void createPanels() {
		m_toolbarPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel vert=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		if (m_menuBar!=null) {
			vert.add(m_menuBar);
			m_menuBar.setBorder(null);
		}
		
		m_ModulePanel.setAlignmentX(0f);
		
		vert.add(m_ModulePanel);
		vert.add(Box.createVerticalGlue());
		
		m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_MainPanel.add(m_toolbarPanel);
		m_MainPanel.add(Box.createHorizontalStrut(8));
		m_MainPanel.add(vert);
		m_MainPanel.setAlignmentY(0f);
		
		//paint with BACKGROUND DARK
		m_menuBar.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		vert.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_ModulePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		
		m_MainPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		
		// The content pane uses a BoxLayout, so BorderLayout.CENTER is passed only as a constraint
		// value here.
		contentPane.add(m_MainPanel, BorderLayout.CENTER);
	}
	
	private void createRxToolBar() {
		JPanel toolBar=new JPanel();
		toolBar.setLayout(new BoxLayout(toolBar,BoxLayout.Y_AXIS));
		ImageIcon topLeftIcon=null;
		topLeftIcon=ResUI.loadIcon("corner_6_logo.png");
		// The logo paints at half scale after a 24-pixel move in scaled space, i.e. 12 pixels on
		// screen, inside a 48 x 48 slot.
		JLabel logo=new JLabel(topLeftIcon) {
			public void paint(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);		
				g2.scale(0.5, 0.5);
				g2.translate(24, 24);
				super.paint(g2);
				g2.translate(-24, -24);
				g2.scale(1, 1);
			}
		};
		logo.setFocusable(false);
		logo.putClientProperty ("CYREREX_PLAIN_BUTTON", "TRUE");
		LayoutTools.setComponentSize(logo, 48, 48);
		logo.setAlignmentX(0f);
		logo.setAlignmentY(0f);
		toolBar.add(logo);		
		toolBar.setBackground(LAFConstants.HERO_BLUE);
		toolBar.add(Box.createRigidArea(new Dimension(0,10)));
		
		// Each module button sits in a fixed 48 x 40 panel whose background switches to CTA_BLUE
		// while the button is selected and back to HERO_BLUE otherwise.
		for (JToggleButton button:m_ButtonTable) {
			final JPanel tp=new JPanel(new BorderLayout());
			tp.setBackground(LAFConstants.HERO_BLUE);
			final Dimension d = new Dimension(48,40);
			tp.setMinimumSize(d);
			tp.setMaximumSize(d);
			tp.setPreferredSize(d);
			tp.add(button);
			tp.setAlignmentX(0f);
			tp.setAlignmentY(0f);
			toolBar.add(tp);
			button.addChangeListener(new javax.swing.event.ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					if(button.isSelected()) {
						tp.setBackground(LAFConstants.CTA_BLUE);
					} else {
						tp.setBackground(LAFConstants.HERO_BLUE);
					}
				}
			});
			toolBar.add(Box.createVerticalStrut(8));
		}
		toolBar.add(Box.createVerticalGlue());
		toolBar.add(Box.createVerticalStrut(8));
		m_toolbarPanel.add(toolBar);
	}
	
	/**
	 * Builds the single File menu plus the module title label, the sub-module button strip and the
	 * patient panel, all in the one menu bar.
	 */
	void createMenu() {
	    //Menu bar
		m_menuBar = new JMenuBar();
		m_menuBar.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_menuBar.setForeground(LAFConstants.WHITE69);
		m_menuBar.setAlignmentX(0f);

		JMenu menu;
		//Build the first menu.
		menu = newJMenu("  "+ResApp.L_FILE_MENU+"  ");
		
		AbstractAction importDcmAction = new AbstractAction(ResViewer.L_OPEN_DCM_FILE) {
			public void actionPerformed(ActionEvent e) {
				importDcmFiles(m_imgLoadSettings.initialDcmFolder);
			}
		};
		JMenuItem importDcmMenu = new JMenuItem(importDcmAction);
		menu.add(importDcmMenu);

		AbstractAction importDicomDirAction = new AbstractAction(ResViewer.L_OPEN_DICOM_DIR) {
			public void actionPerformed(ActionEvent e) {
				importDicomDir(m_imgLoadSettings.initialDicomDirFile);
			}
		};
		JMenuItem importDicomDirMenu = new JMenuItem(importDicomDirAction);
		menu.add(importDicomDirMenu);

		AbstractAction importCloudZipAction = new AbstractAction(ResViewer.L_OPEN_CLOUD_CASE) {
			public void actionPerformed(ActionEvent e) {
				// The cloud zip chooser starts at the remembered DICOMDIR file location.
				importCloudZip(m_imgLoadSettings.initialDicomDirFile);
			}
		};
		JMenuItem importCloudZipMenu = new JMenuItem(importCloudZipAction);
		menu.add(importCloudZipMenu);
		menu.addSeparator();
		
		AbstractAction aboutAction = new AbstractAction(ResApp.L_ABOUT) {
			public void actionPerformed(ActionEvent e) {
				showAboutDialog();
			}
		};
		JMenuItem aboutmenu = new JMenuItem(aboutAction);
		menu.add(aboutmenu);
		menu.addSeparator();

		AbstractAction exitAction = new AbstractAction(ResApp.L_EXIT_MENU,ResImg.loadIcon("i_image_close_16.png")) {
			public void actionPerformed(ActionEvent e) {
				exitViewer();
			}
		};
		JMenuItem exitmenu = new JMenuItem(exitAction);
		menu.add(exitmenu);
		
		menu.setAlignmentX(0f);
		menu.setAlignmentY(.5f);		
		m_menuBar.add(Box.createHorizontalStrut(8));
		m_menuBar.add(menu);
		// The bar is 48 pixels tall; the second preferred size replaces the first, giving a
		// 10000-pixel width.
		int h=48;
		int w=m_menuBar.getPreferredSize().width;
		
		m_menuBar.setMinimumSize(new Dimension(w, h));
		m_menuBar.setPreferredSize(new Dimension(w,h));
		m_menuBar.setPreferredSize(new Dimension(10000,h));
		
		m_ModuleLabel = new JLabel();
		m_ModuleLabel.setAlignmentX(0f);
		m_ModuleLabel.setAlignmentY(.5f);
		m_ModuleLabel.setFont(RomexisLookAndFeel.getMediumFont().deriveFont(18f));
		m_ModuleLabel.setForeground(LAFConstants.CTA_BLUE_TINT);
		m_menuBar.add(Box.createHorizontalStrut(8));
		m_menuBar.add(m_ModuleLabel);
		
		m_SubModulePanel = new JPanel();
		m_SubModulePanel.setOpaque(false);
		m_SubModulePanel.setAlignmentX(0f);
		m_SubModulePanel.setAlignmentY(.5f);
		m_menuBar.add(m_SubModulePanel);
		m_SubModulePanel.setLayout(new BoxLayout(m_SubModulePanel,BoxLayout.X_AXIS));

		// Glue pushes the patient panel to the right end of the bar.
		m_menuBar.add(Box.createHorizontalGlue());
		m_ActivePatientPanel.setAlignmentX(0f);
		m_ActivePatientPanel.setAlignmentY(.5f);
		m_menuBar.add(m_ActivePatientPanel);
	}
	
	/**
	 * Applies the menu colours from LAFConstants to a new menu.
	 */
	private JMenu newJMenu(String title) {
		JMenu menu=new JMenu(title);
		menu.setBackground(LAFConstants.BACKGROUND);
		menu.setForeground(LAFConstants.NAVIGATO_BUTTON_FONT_COLOR);
		return menu;
	}
	
	// IRxApplication Implementation
	
	@Override
	public boolean setSelectedModule(String strCmd, boolean force)
	{
		// Returns false when no button or module matches, when the button is disabled and force is
		// false, or when the current module refuses to close; otherwise it shows the module and
		// returns true.
		String strModuleCmd=strCmd;
		JToggleButton button=findButton(strCmd);
		IRxModule module=m_ModuleTable.get(strModuleCmd);
		if (button!=null && module!=null) {
			if (!force) {
				if (!button.isEnabled()) return false;
			}
			if (m_CurrentModule!=null) {
				if (!m_CurrentModule.canClose()) {
					JOptionPane.showMessageDialog(m_MainFrame,ResApp.MSG_MODULE_BUSY,ResApp.T_CANT_CHANGE_MODULE,JOptionPane.WARNING_MESSAGE);
					// On refusal the requested button is deselected, unless it belongs to the
					// current module itself.
					if (m_CurrentModule != module) {
						button.setSelected(false);
					}
					return false;
				}
				// The 3D module's canvases are removed when leaving it and recreated when entering
				// it.
				if(m_CurrentModule != module) {
					if (m_CurrentModule instanceof Img3DViewerModule)
					{
						Img3DViewerModule current3DModule = (Img3DViewerModule) m_CurrentModule;
						current3DModule.removeCanvases();
					}
				}
			}
				
			// The card is shown and the module told it is selected before the toolbar selection
			// and label change.
			m_cardLayout.show(m_ModulePanel,strModuleCmd);
			
			module.setSelected();
			setSelectedTbButton(strCmd);
			// The old module's sub-module listener is removed before m_CurrentModule is replaced.
			if(m_CurrentModule != null)
				if(m_CurrentModule.selectedSubModuleProperty() != null)
					m_CurrentModule.selectedSubModuleProperty().removeListener(m_subModuleChangeListener);	
			m_subModuleChangeListener = null;		
			m_CurrentModule = module;
			
			// The label falls back to the 2D text; the 3D name also sets m_Visited3D, which
			// enables the save prompt on exit.
			String mod_name = ResApp.TIP_XRAY;
			if(m_CurrentModule.getName() == "3D") {
				m_Visited3D = true;
				mod_name = ResApp.TIP_IMG3D;
			}
			if(m_CurrentModule.getName() == "Files")
				mod_name = ResApp.TIP_FILES;
			m_ModuleLabel.setText(mod_name);
			addSubmoduleButtons();
			
			if((module != null) && (module instanceof Img3DViewerModule))
			{
				Img3DViewerModule current3DModule = (Img3DViewerModule) m_CurrentModule;
				current3DModule.recreateCanvases();
			}
	
			return true;
		}
		return false;
	}
	
	/**
	 * Rebuilds the sub-module strip for the current module; modules without sub-modules leave it
	 * empty.
	 */
	private void addSubmoduleButtons() {
		m_SubModulePanel.removeAll();
		if (m_CurrentModule.getSubModules()!=null) {
			m_SubModulePanel.add(Box.createHorizontalStrut(40));
			ButtonGroup bg = new ButtonGroup();
			// Buttons are keyed by position starting at 0, matching the index returned by
			// getSelectedSubModule.
			final HashMap<Integer,JToggleButton> submods=new HashMap<Integer,JToggleButton>();
			int subc=0;
			for (final String sub:m_CurrentModule.getSubModules()) {
				final JToggleButton sb = new JToggleButton(sub) {

					@Override
					public void paint(Graphics g) {
						Graphics2D g2 = (Graphics2D) g;
						g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
						if (isSelected()) {
							g2.setColor(LAFConstants.CTA_BLUE);
							g2.fillRoundRect(0,0,getWidth(),getHeight(),8,8);
							g2.setColor(Color.WHITE);
						} else {
							g2.setColor(LAFConstants.WHITE69);
						}
						Rectangle2D rec=g2.getFontMetrics().getStringBounds(sub,g2);
						g2.drawString(sub,(int)((getWidth()-rec.getWidth())/2),22);
					}
				};
				sb.addActionListener(new ActionListener() {
		 
					@Override
					public void actionPerformed(ActionEvent e) {
						// Clicking tells the module to switch and then re-syncs the buttons.
						m_CurrentModule.setSubModule(sub);
						setSubModuleButtonStates(m_CurrentModule, submods);
					}
				});
	
				m_SubModulePanel.add(sb);
				m_SubModulePanel.add(Box.createHorizontalStrut(10));
				sb.putClientProperty ("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
				bg.add(sb);
				submods.put(Integer.valueOf(subc++),sb);
			}
			// When the module exposes an observable selection, changes made elsewhere also re-sync
			// the buttons, and they are synced once now.
			if(m_CurrentModule.selectedSubModuleProperty() != null)
			{
				m_subModuleChangeListener = (observable, oldVal, newVal) ->
						setSubModuleButtonStates(m_CurrentModule, submods);				
				m_CurrentModule.selectedSubModuleProperty().addListener(m_subModuleChangeListener);
				setSubModuleButtonStates(m_CurrentModule,submods);		
			}			
		}
	}
	
	/**
	 * Runs on the Swing event thread and selects only the button whose index equals the module's
	 * selection; for sub-modules ["A","B","C"] and selection 1, B is selected, and an index with
	 * no button leaves all deselected.
	 */
	private static void setSubModuleButtonStates(IRxModule module, HashMap<Integer,JToggleButton> subModuleButtons) {
		SwingUtilities.invokeLater(() -> {
		int i=module.getSelectedSubModule();
		JToggleButton modbut=subModuleButtons.get(Integer.valueOf(i));
		subModuleButtons.forEach((index,button) -> 
			button.setSelected(modbut==button));
		});
	}
	
	/**
	 * Returns the name of the first module that cannot close, in table order, or null when all
	 * can; an exception from a module is logged and the next module is asked.
	 */
	public String canChangePatient() {
		boolean bCanChange=true;
		Collection c=m_ModuleTable.values();
		Iterator it=c.iterator();
		while (bCanChange && it.hasNext()){
			IRxModule module = (IRxModule)it.next();
			try {
				bCanChange=module.canClose();
				if(!bCanChange) return module.getName();
			}
			catch (Throwable e) {
				RxLogWriter.LOG.catching(e);
				RxLogWriter.LOG.error("RomexisApp: canChangePatient(): Exception ", e);
			}			
		}
		return null;
	}
	
	/**
	 * Returns true only when every module can close; the proxy and modules are updated only then,
	 * but the 2D overview is shown for any non-null patient.
	 */
	public boolean setPatient(CPatient cpatient) {
		boolean bCanChange = canChangePatient()==null;
		if (bCanChange) {
			try {
				m_ResourceProxy.setSelectedPatient(cpatient);
			} 
			catch (Throwable e) {
				RxLogWriter.LOG.catching(e);
			}			
			changePatient(cpatient);
		}
		if (cpatient!=null) {
			try {
				XRayModule xray=(XRayModule)m_ModuleTable.get("2D");
				if(xray!=null) xray.showOverview(true);
			}
			catch (Throwable e) {
				RxLogWriter.LOG.info("Failed to add user event [patient selected]\n"+e,false);
			}
		}
		return bCanChange;
	}
	
	/**
	 * Every module is notified even if one fails; a failure shows an error dialog titled with that
	 * module's name and logs the stack.
	 */
	private void changePatient(CPatient cpatient) {
		m_CPatient = cpatient;
		m_ActivePatientPanel.setPatient(cpatient);
		Collection c=m_ModuleTable.values();
		Iterator it=c.iterator();
		while (it.hasNext()){
			IRxModule module = (IRxModule)it.next();
			try {
				module.setPatient(cpatient);
			}
			catch (Throwable ex) {
				String name = module.getName();
				JOptionPane.showMessageDialog(m_MainFrame, ex, name, JOptionPane.ERROR_MESSAGE);
				RxLogWriter.LOG.info(ex.toString(),true);
				StackTraceElement[] ste=ex.getStackTrace();
				for(StackTraceElement element : ste)
					RxLogWriter.LOG.info(element.toString(),false);
			}
		}
	}
	
	/**
	 * Checks if test volume (db_image_vol0.dcm) file exists for simulation-mode
	 * @param settings
	 */
	private void searchForSimulationVolumes(ViewerCaptureSettings settings) {
		// Searches the working directory for a file named db_image_vol0.dcm in any case; the first
		// match turns on simulation and sets its full path as parameter 2.
		String curDir = System.getProperty("user.dir");
		if (curDir!=null) {
			File folder = new File(curDir);
			LinkedList<File> dcmFiles = FileTools.findFilesFromFolder(folder,".dcm",false);
			for(File dcm:dcmFiles) {
				if (dcm.getName().equalsIgnoreCase("db_image_vol0.dcm")) {
					settings.setIsSimulation(true);
					String fullPath = dcm.getAbsolutePath();					
					settings.updateParam(2, fullPath);
					break;
				}
			}
		}
	}
	/**
	 * To support CBVT autocapture procedure: Starts capturing cbvt-volume, show 3D-module, and exit viewer application.
	 */
	private void captureAndExit(ViewerCaptureSettings settings) {
		// Selects 3D without forcing, then captures through the 2D and 3D imaging services that
		// were registered by modules during initModules.
		if(settings != null){
			RxLogWriter.LOG.info("Starting CBVT-capture!");
			setSelectedModule("3D", false);
			
			I3DImagingServices i3d = (I3DImagingServices) getServiceProvider(I3DImagingServices.class);
			IImagingServices i2d = (IImagingServices)getServiceProvider(IImagingServices.class);
			ViewerCapturer capturer = new ViewerCapturer(i3d, i2d);			
			capturer.captureCBVT(settings);
		}
		// Runs whether or not settings were given, so this call always ends the process.
		exitViewer();
	}
	
	/**
	 * Reads CBVT demo-image from dcm file
	 * @param file
	 * @return the read image or null on failure
	 */
	private CImage readCBVTDemoImage(File file){
		// Returns null on any failure; when the decoded image has neither raw pixels nor an image
		// array, the whole file is read as the array.
		CImage retImage = null;
		
		try{
            boolean onlyHeader = false;            
			DcmImage dcmImage = new DcmImage(false);
			dcmImage.loadFile(file);			
			CDecodedImage cdimage = dcmImage.getCDImage();
			CImage cimage = cdimage.getCImage();
			RawImage rawImage = cimage.getRawImage();
			if(rawImage == null && cimage.getArrImage() == null) {
				byte[] arrImage= FileTools.readAsBytes(file);
				cimage.setImageArr(arrImage);
			}
			retImage = cimage;
		}
		catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		return retImage;
	}
	
	@Override
	public void showOpenDicomDirDialog() {
		importDicomDir(m_imgLoadSettings.initialDicomDirFile);
	}

	@Override
	public void showOpenDcmDialog() {
		importDcmFiles(m_imgLoadSettings.initialDcmFolder);
	}
	
	@Override
	public void showOpenCloudZipDialog() {
		importCloudZip(m_imgLoadSettings.initialDicomDirFile);
	}

	@Override
	public CPatient createPatient(CPatient pat){
		// Builds a new person record with blank names, or copied from pat, and inserts it through
		// the resource proxy; the returned patient is the stored copy, and null means the insert
		// failed.
		CPatient cpatient=null;
		Person per = new Person();
		if (pat==null) {
			per.setFirstName("");
			per.setLastName("");
		} else {
			per.setFirstName(pat.getFirstName());
			per.setLastName(pat.getLastName());
			per.setExternalID(pat.getExternalID());
			per.setDateOfBirth(pat.getBirthDateAsInt());
			per.setGender(pat.getGender());
		}
		try {
			CPerson cperson = new CPerson(per, new LinkedList<PersonAttrib>(), new LinkedList<Address>());
			cpatient = new CPatient(cperson);
			cpatient=m_ResourceProxy.insertCPatient(cpatient, null);
		} 
		catch (Exception e) {
			RxLogWriter.LOG.error("RxViewer: createPatient:", e);
			RxLogWriter.writeAllStackTraces();
		}
		return cpatient;
	}
	@Override
	public int insertImage(CImage cimage, CPatient cpatient) {
		// Fills missing fields before storing: patient id when 0, updater and operator from the
		// current user, and image date, time and source when 0.
		cimage.resetShapes();
		ImageInfo imageInfo = cimage.getImageInfo();
		// An id already set on the image is kept; only 0 is replaced by the patient's person id.
		if(cpatient != null && imageInfo.getPatientID() == 0)
			imageInfo.setPatientID(cpatient.getPerson().getPersonID());
		//Image object owner
		if(m_CUser != null){
			// Attribute 23 receives the user's person id as well; the operator is replaced only
			// when below 1.
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
			cimage.replaceAttribute(23,m_CUser.getPersonID());
			if(imageInfo.getOperatorID() < 1)
				imageInfo.setOperatorID(m_CUser.getPersonID());
		}
		int nType=cimage.getImageType();
		
		imageInfo.setImageType(nType);

		if(imageInfo.getImageDate() == 0)
			imageInfo.setImageDate(RxTimeTools.getDateInt());
		if(imageInfo.getImageTime() == 0)
			imageInfo.setImageTime(RxTimeTools.getTimeInt());
		// A missing source (0) becomes source code 3.
		if(imageInfo.getImageSource() == 0)
			imageInfo.setImageSource(3);

		int imageId = -1;
		try
		{
			boolean returnData = false;
			CStudy cstudy = null;
			// Returns the stored image's id, or -1 when any step of the insert throws.
			int wsId = getClientWorkstation().getDeviceID();
			byte[] arrImage = cimage.getArrImage();
			CImage savedImage = m_ImagingProxy.insertImage(cpatient, cstudy, cimage, null, arrImage, wsId, returnData, false, null);
			imageId = savedImage.getImageID();
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.error("RxViewer: insertImage: ", ex);
			RxLogWriter.LOG.catching(ex);
		}
		return imageId;
	}
	@Override
	public void unitConnected(LocalUnit unit) {
	}
	@Override
	public LocalUnit getConnectedUnit() {
		return null;
	}

	/**
	 * Hashtable rejects null keys and values, so registering null throws NullPointerException.
	 */
	@Override
	public void registerService(Class serviceClass, Object provider) {
		m_ServiceProviders.put(serviceClass, provider);
	}

	/**
	 * Returns null when no provider was registered for the class; callers such as
	 * openProperViewAfterImport cast the result directly.
	 */
	@Override
	public Object getServiceProvider(Class serviceClass) {
		Object provider=m_ServiceProviders.get(serviceClass);
		return provider;
	}

	@Override
	public void loginDone(CUser cuser) {
	}
	@Override
	public void logout() {
	}
	
	@Override
	public boolean closePatient()
	{
		return false;
	}

	@Override
	public boolean setActivePatient(CPatient cpatient)
	{
		return setActivePatient(cpatient,false, false);
	}
	
	@Override
	public boolean setActivePatient(CPatient cpatient, boolean isLogout, boolean resetImageCache)
	{
		// Records the patient first and then forwards it to the resource proxy only when every
		// module can close; unlike setPatient it does not notify the modules or the patient panel.
		m_CPatient = cpatient;
		boolean bCanChange = canChangePatient() == null;
		if (bCanChange) {
			try {
				m_ResourceProxy.setSelectedPatient(cpatient);
			} 
			catch (Throwable e) {
				RxLogWriter.LOG.catching(e);
			}			
		}
		if (isLogout)
			RxLogWriter.LOG.debug("isLogout parameter is not supported on Viewer");
		if (resetImageCache)
			RxLogWriter.LOG.debug("resetImageCache parameter is not supported on Viewer");
		return bCanChange;
	}
	
	@Override
	public boolean setWorklistEntry(CWorklistEntry worklistEntry) {
		return false;
	}
	
	@Override
	public LinkedList<CUser> getUserList(boolean getFromServer){
		return new LinkedList<>();
	}
	
	@Override
	public CUser getCurrentUser() {
		return m_CUser;
	}
	@Override
	public CPatient getCurrentPatient() {
		return m_CPatient;
	}
	@Override
	public IBaseProxy getBaseProxy() {
		return m_BaseProxy;
	}
	@Override
	public IImagingProxy getImagingProxy() {
		return m_ImagingProxy;
	}
	@Override
	public IDentalRecordProxy getDentalRecordProxy() {
		return null;
	}
	@Override
	public IResourceProxy getResourceProxy() {
		return m_ResourceProxy;
	}
	@Override
	public IDicomProxy getDicomProxy() {
		return null;
	}
	@Override
	public CloudServicesProxyFacade getCloudServices() {
		return null;
	}
	
	@Override
	public IRomexisProxy getClinicProxy(){
		return null;
	}
	
	@Override
	public IHL7Proxy getHl7Proxy() {
		return null;
	}
	@Override
	public CLocalSettings getLocalSettings() {
		LinkedList<LocalSetting> settings = new LinkedList<>();
		CLocalSettings localSettings = new CLocalSettings(settings);
		
		return localSettings;
	}
	
	@Override
	public Device getClientWorkstation() 
	{
		// Any proxy failure yields a new default Device, so callers always get an object.
		try {
			return m_ResourceProxy.getClientPC();
		} catch (Exception ex) {
		}
		return new Device();
	}
	
	@Override
	public IUserAdminPanel getUserAdminPanel(String location) {
		return null;
	}
	
	@Override
	public IGroupAdminPanel getGroupAdminPanel(String location){
		return null;
	}
	
	@Override
	public ILocalSettingsPanel getLocalSettingsPanel(String address) {
		return null;
	}
	@Override
	public boolean isFeatureLicensed(int licenseType, boolean b) {
		// Always true for any license type.
		boolean ret = true;
		return ret;
	}

	@Override
	public SmartInterfaceLicData getSmartFeatureData(int licenseType) {
		return null;
	}
	
	@Override
	public int getFeatureExpirationDate(int licenseFeature) {
		return -1;
	}
	
	@Override
	public boolean acquireLicensedFeature(int featureType) {
		return true;
	}
	
	@Override
	public void releaseLicensedFeature(int featureType) {
	}
	
	@Override
	public void addAppListener(IRxAppListener listener) {
		
	}

	@Override
	public void showBusyAnim(boolean show) {

	}

	@Override
	public boolean isModuleEnabled(IRxModule module) {
		return false;
	}

	@Override
	public boolean selectModule(IRxModule module, boolean force) {
		// Finds the key by object identity, then selects without confirming the outcome; the
		// method returns true even when no key matches or selection is refused.
		String key=null;
		for (String moduleKey:m_ModuleTable.keySet()) {
			if (m_ModuleTable.get(moduleKey)==module) key=moduleKey;
		}
		if (key!=null) setSelectedModule(key,force);
		return true;
	}

	public boolean isInSmallXMode() {
		return m_inSmallXMode;
	}
	public boolean isInSmallYMode() {
		return m_inSmallYMode;
	}
	public boolean isInPmBridgeMode() {
		return false;
	}
	
		
	/**
	 * Routes window closing to exitViewer.
	 */
	private class RxWAdapter extends WindowAdapter
	{		
		@Override
		public void windowClosing(WindowEvent e)
		{
			exitViewer();
		}
	}
	
	public JFrame getMainFrame() {
		return m_MainFrame;
	}
	
	/**
	 * False only when -no3d was given.
	 */
	public boolean isRenderingEnabled() {
		return !m_No3D;
	}
	
	/**
	 * Starts first Visual panel.
	 * @param args command-line parameters
	 */
	public static void main(String[] args) {
		// Rendering system properties are set before any AWT class is used; Mac and other
		// platforms get different sets.
		if(RxTools.isMacOS()) {
			System.setProperty("apple.awt.textantialiasing", "on");
			System.setProperty("apple.awt.fileDialogForDirectories", "true"); 
		} else {
			System.setProperty("sun.java2d.ddoffscreen","false");
			System.setProperty("sun.java2d.noddraw", "true");
			System.setProperty("swing.aatext", "true" );
			System.setProperty("awt.useSystemAAFontSettings", "lcd");
			System.setProperty("sun.awt.noerasebackground", "true");
			JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		}
		
		boolean dcmReader=false;
		// The loop stops at the first -dcmreader, so later arguments are not checked here;
		// -version logs the version and ends main before any UI starts.
		for(String arg:args){
			if(arg.toLowerCase().startsWith("-dcmreader")){
				dcmReader=true;
				break;
			} else if (arg.toLowerCase().equals("-dev_env")) {
				RxProperties.setProperty(RxProperties.KEY_B_IS_DEV_ENV,new Boolean(true));
			} else if (arg.toLowerCase().startsWith("monitor=")) {
				try {
					//monitor numbers are given as 1..n, stored as 0..n-1
					int monitorno = Integer.parseInt(arg.substring(8));
					// Example: "monitor=2" stores 1, and "monitor=0" would give -1, which is
					// clamped to 0.
					if (--monitorno<0) monitorno = 0;
					RxProperties.setProperty(RxProperties.KEY_N_MONITOR,monitorno);
				} catch (NumberFormatException e) {
					// ignore 
				}
			} else if (arg.toLowerCase().equals("-version")) {
				RomexisVersion version = new RomexisVersion();
				RxLogWriter.LOG.debug("Viewer Version: " + version.toString());
				return;
			}
		}		
		
		// -dcmreader hands the whole command line to DcmReader.main and the viewer is not started.
		if (dcmReader) {
			DcmReader.main(args);
		}else{
			RxLogWriter.initApplicationLogger("ROMEXIS_VIEWER");
			RxLogWriter.LOG.info("Starting Romexis Viewer");
			RxLogWriter.LOG.info("Romexis version: "+new RomexisVersion());
			RxLogWriter.LOG.info("Java version: "+System.getProperty("java.version"));
			RxLogWriter.LOG.info("Java home: "+System.getProperty("java.home"));
			RxLogWriter.LOG.info("Temp dir: "+System.getProperty("java.io.tmpdir"));
			RxLogWriter.LOG.info("classpath: "+System.getProperty("java.class.path"));
			RxLogWriter.LOG.info("librarypath: "+System.getProperty("java.library.path")+"\n\n");
			
			RxLogWriter.LOG.info("Initialization 40%!");
			RxViewer jframe;
			try {
				// Construction and startApplication run on the main thread; any exception from
				// either only prints its stack trace.
				arguments = args;
				jframe=new RxViewer(arguments);
				jframe.startApplication();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Remembered start locations for the file dialogs and the command-line input file; null fields
	 * mean no location is known.
	 */
	class ImageLoadSettings {
		File initialDicomDirFile = null;
		File initialDcmFolder = null;
		File InFile = null;
		String initialSearchFolder = null;
	}

	@Override
	public IRxModule getCurrentModule() {
		return m_CurrentModule;
	}

	@Override
	public Stage getPrimaryStage() {
		return m_primaryStage;
	}

	@Override
	public void initModule(IRxModule module) {
	}

	@Override
	public void showMenu(int x, int y) {
	}

	/**
	 * Left empty: the viewer is started from main, not through this JavaFX entry point.
	 */
	@Override
	public void start(Stage primaryStage) throws Exception {
	}

	@Override
	public boolean isSetFullScreenMode() {
		return false;
	}

	@Override
	public IRomexisSession getRomexisSession() {
		return null;
	}

	@Override
	public void automaticLogout() {
		// Not supported by viewer
	}

	@Override
	public boolean closePatientAndUpdatePanel() {
		// Not supported by viewer
		return false;
	}
	
	@Override
	public boolean isSSLEnabled() {
		return false;
	}

}
