/*
 * Builds the 3D volume viewing module. createUI creates a shared image controller, the
 * segmentation, jaw tracking and surface controllers, an optional renderer, the volume cube UI and
 * the enabled sub-module UIs. It then lays them out as a toolbar strip, a card-switched main area
 * and a card-switched control panel on the right. Sub-module indexes are numbered from 2 in the
 * order their features are found enabled, and the main card layout drives the tool panel's layout
 * so both always show the same card name. A global key dispatcher, a hierarchy listener and
 * application listeners route keys, visibility and module switches to the current UI. m_App,
 * m_featureQueryHelper and volumeImagingServices are dereferenced in createUI, so they must be set
 * before it runs.
 */
package torrotor.module;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.localunit.LocalUnit;
import belsatec.tools.IPermissionService;
import belsatec.tools.SettingsDelegator;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.compare.SuperimposeUI;
import torrotor.jawtracking.JawTrackingController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RendererPanelRT;
import torrotor.segmentation.JawSegmentationController;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.tools.VolumeImagingServiceImpl;
import torrotor.ui.AbstractUI;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * MAIN UI OF Module 3D. Module 3D is responsible for viewing volume data.
 */
public class Img3DModule extends  RxPanel
    implements IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle{

    /**
     * Receives the controllers and UI pieces at the very end of createUI through
     * attachGuiElementsAndServices.
     */
    private VolumeImagingServiceImpl volumeImagingServices;
    /** Imaging proxy.*/
    public IImagingProxy m_ImagingProxy;
    /** Base proxy.*/
    public IBaseProxy m_BaseProxy;
    /** Instance of application shell.*/
    public IRxApplication m_App;
    /**
     * Created in createUI from m_App, read once there to set m_UsePreview, then handed to the
     * image controller and the volume imaging services.
     */
    private SettingsDelegator m_SettingsDelegator;
    /**
     * Never assigned in this class; createUI only passes it on to attachGuiElementsAndServices, so
     * those services get whatever it holds when createUI runs.
     */
    private IPermissionService m_PermissionService;

    /** Volume cube UI which holds Rendering panel and all components for rendering.*/
    public VoxelCubeUI m_VoxelCubeUI;
    /** Comparing volume data feature UI.*/
    public SuperimposeUI m_CompareUI;
    /** Surface scan UI.*/
    public SurfaceScanUI m_SurfaceScanUI;
    /** It's the main panel of Module 3D which holds all Module3D components.*/
    private JPanel m_MainPanel;
    /** It's the container which contains toolbar and buffer panel.*/
    JPanel m_ToolbarAndBufferContainer;
    /** Left side of Module3D contains tool bar and components.*/
    JPanel m_LeftSide;
    /** Holds all control panels of Modules.*/
    public JPanel m_ToolPanel;
    /** Main card layout for displaying subjected modules.*/
    public MyCardLayout m_MainCardLayout;
    /** Card layout of the tool panel.*/
    private MyCardLayout m_ToolCardLayout;

    /** Common controller with business logics of panels.*/
    public ImageController m_ImageController;
    /** Cube orientations of the explorer and panoramic views.*/
    protected CrossCubeOrientation[] m_ExplorerOrientations;
    /**
     * Both orientation arrays are taken from the image controller in createUI and stay null until
     * then.
     */
    protected CubeOrientation[] m_PanoramicOrientations;

    /** This panel is rendering panel for volume data.*/
    protected RendererPanelRT m_RendererPanel;
    /** Tabbed pane of the module.*/
    protected JTabbedPane m_TabbedPane;
    /** Holds user informations*/
    protected CUser m_CUser;
    /** Toolbar contains all tool buttons.*/
    public JPanel m_ToolBarPanel;
    /** Volume preview component.*/
    public VolumePreview m_VolumePreview;

    /**
     * Decides which sub-modules createUI numbers and builds; createUI also calls disableRendering
     * on it when the renderer cannot be created.
     */
    private Module3dFeatureQueryHelper m_featureQueryHelper;

    /** Indexes of Module3D classes which holds each module and their tools.*/
    protected int m_PanoramicIndex = 2;
    /**
     * These defaults stay in place for any sub-module whose feature is disabled; only enabled
     * sub-modules are renumbered in createUI.
     */
    protected int m_SectionIndex = 3;
    protected int m_TMJIndex = 4;
    protected int m_CompareIndex = 5;
    protected int m_SurfaceScanIndex = 6;
    protected int m_JawTrackingIndex = 7;
    protected int m_SurgeryIndex = 8;
    protected int m_CephIndex = 9;

    /** Maps sub-module indexes to feature codes.*/
    private HashMap<Integer, Integer> m_MapIndexToFeatureCode = new HashMap<Integer, Integer>();

    /**
     * Static, so the value set by the most recent createUI call is shared by every instance; it is
     * true only when setting 62 reads exactly 1.
     */
    public static boolean m_UsePreview=false;

    /**
     * Owns the segmentation, jaw tracking, ceph and surgery containers that createUI wires to the
     * renderer panel and to the other controllers.
     */
    ActionController m_ActionController;
    private JawTrackingController m_JawTrackingController;
    private JawSegmentationController m_SegmentationController;
    private SurfaceController m_SurfaceController;
    /**
     * When true, createUI registers neither the hierarchy listener that concludes dialogs nor the
     * listener that hides the radiology dialog.
     */
    private boolean m_isMPRClient;
    /**Holds panels for each {@link AbstractUI} instance.*/
    HashMap<String, JScrollPane> m_ControlPanels = new HashMap<String, JScrollPane>();


    /* ==============STATE VARIABLES==================== */
    boolean m_CreateUIDone = false;
    /**
     * Set on entry to createUI, while m_CreateUIDone is set only after the final wiring step, so
     * an exception escaping createUI leaves Started true and Done false.
     */
    boolean m_CreateUIStarted = false;
    
    /*===============VARIABLES FOR "Loading" TEXTS=====================**/
    JPanel buffer_panel_sur;
    /**
     * Created in createUI with the text LOADING and placed in buffer_panel_sur under the toolbar;
     * null until then.
     */
    public JLabel m_GlobalStatusLabel = null;
    
    /**
     * Resizes the current UI when the module is resized.
     */
    protected class ModuleAdapter extends ComponentAdapter{
        public void componentHidden(ComponentEvent e){

        }

        public void componentResized(ComponentEvent e){
            // The current UI can still be null when a resize arrives before createUI has called
            // setCurrentUI.
            if(getCurrentUI() != null){
                getCurrentUI().setSizes();
            }
        }

        public void componentShown(ComponentEvent e){

        }

        public void componentMoved(ComponentEvent e){

        }
    }

    /**
     * Card layout that remembers the current card and shows the same card
     * on a slave layout.
     */
    public class MyCardLayout extends CardLayout{
        CardLayout m_Slave;
        Container m_SlaveParent;
        String card;

        /**
         * CardLayout.show does nothing for a name its container lacks, so the slave only changes
         * if its container holds a card with the same name.
         */
        public void show(Container parent, String name){
            super.show(parent, name);
            // The name is recorded only here, so cards reached through next, previous, first or
            // last are not reflected in getCurrentCard.
            card = new String(name);
            if(m_Slave != null){
                m_Slave.show(m_SlaveParent, name);
            }
        }

        public void setSlaveCard(CardLayout slave,Container parent){
            m_Slave = slave;
            m_SlaveParent = parent;
        }

        public String getCurrentCard(){
            // Null until show has been called at least once.
            return card;
        }
    }

    /** 
     * Creates the controllers, sub-module UIs, toolbar and layout of the module.
     * */
    @Override
    public void createUI(){
        m_CreateUIStarted = true;

        m_SettingsDelegator = new SettingsDelegator(m_App);
        // Stored in the static m_UsePreview, so it is read before any sub-module UI is created.
        m_UsePreview = (m_SettingsDelegator.getIntVal(62) == 1);

        /*Initialize image controller.*/
        m_ImageController = new ImageController(m_App.getMainFrame(),
        		m_ImagingProxy, m_BaseProxy,
                m_CUser, isRenderingEnabled(),m_SettingsDelegator, this);

        // Counting starts at 2 and each enabled feature takes the next value; with only panoramic
        // and TMJ enabled, panoramic gets 2 and TMJ gets 3, and the others keep their defaults.
        int indexCnt = 2;
        if(m_featureQueryHelper.isPanoramicEnabled()){
            m_PanoramicIndex = indexCnt++;
        }

        // Sectional and implant share one index, but a feature code is mapped only when implant is
        // enabled, so a sectional-only setup leaves that index out of m_MapIndexToFeatureCode.
        if(m_featureQueryHelper.isSectionalEnabled() ||
            m_featureQueryHelper.isImplantEnabled()){
            m_SectionIndex = indexCnt++;

            // Mapping to check for other modules(Implant module)
            if(m_featureQueryHelper.isImplantEnabled()){
                m_MapIndexToFeatureCode.put(m_SectionIndex, 104);
            }
        }
        if(m_featureQueryHelper.isTMJEnabled()){
            m_TMJIndex = indexCnt++;

            m_MapIndexToFeatureCode.put(m_TMJIndex, 122);
        }
        if(m_featureQueryHelper.isCompareEnabled()){
            m_CompareIndex = indexCnt++;
            // Map to check for other module(Compare module)
            m_MapIndexToFeatureCode.put(m_CompareIndex, 154);
        }

        // Surface scan, like panoramic, gets an index but never a feature code mapping.
        if(m_featureQueryHelper.isSurfaceScanEnabled()){
            m_SurfaceScanIndex = indexCnt++;
        }
        if(m_featureQueryHelper.isJawTrackingEnabled())
        {
            m_JawTrackingIndex = indexCnt++;

            m_MapIndexToFeatureCode.put(m_JawTrackingIndex, 155);
        }
        if(m_featureQueryHelper.is3dCephEnabled())
        {
            m_CephIndex = indexCnt++;

            m_MapIndexToFeatureCode.put(m_CephIndex, 191);
        }
        // Surgery is numbered after ceph even though its default is lower; with only panoramic,
        // ceph and surgery enabled they get 2, 3 and 4.
        if(m_featureQueryHelper.isSurgeryEnabled())
        {
            m_SurgeryIndex = indexCnt++;

            m_MapIndexToFeatureCode.put(m_SurgeryIndex, 190);
        }

        if(!m_isMPRClient){
            /*Conclude the dialogs of the current UI when the module is not showing*/
            addHierarchyListener(new HierarchyListener() {
                // Runs on every hierarchy change, and whenever the module is no longer showing it
                // concludes the current UI's open dialogs.
                public void hierarchyChanged(HierarchyEvent he) {if(!isShowing() && (getCurrentUI()!=null)) {getCurrentUI().concludeDialogs();} } });
            /* Hide the radiology dialog when the module changes. */
            m_App.addAppListener(new RxAppListenerAdapter() {
                public void moduleChanged(String moduleName) {
                    // Fires on every module change, including a switch into this module.
                    setRadiologyDlgVisible(false);
                }
            });
        }

        m_ToolPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ToolPanel.setOpaque(false);
        m_ToolCardLayout = new MyCardLayout();
        // Replaces the box layout from the factory, so cards can be shown in the tool panel by
        // name.
        m_ToolPanel.setLayout(m_ToolCardLayout);
        setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

        createToolBar();
        
        
        buffer_panel_sur = new JPanel();
        buffer_panel_sur.setLayout(new BoxLayout(buffer_panel_sur, BoxLayout.Y_AXIS));
        buffer_panel_sur.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        buffer_panel_sur.setAlignmentY(JPanel.TOP_ALIGNMENT);
        buffer_panel_sur.setOpaque(true);
        buffer_panel_sur.setBackground(Color.BLACK);
        
        fillButtonArrays();
        registerCommands();
        m_TabbedPane = new JTabbedPane(JTabbedPane.LEFT);
        m_TabbedPane.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

        m_ExplorerOrientations = m_ImageController.getExplorerOrientations();

        m_PanoramicOrientations = m_ImageController.getPanoramicOrientations();
        // The three controllers need the image controller first, and ActionController needs all
        // three, so this order must be kept; afterwards the containers from ActionController are
        // handed back to two of them.
        m_SegmentationController = new JawSegmentationController(m_ImageController, m_App.isFeatureLicensed(190));
        m_JawTrackingController = new JawTrackingController(m_ImageController);
        m_SurfaceController = new SurfaceController(m_ImageController);
        /*Functional controller for Jaw segmentation, Surface scan and Jaw tracking.*/
        m_ActionController = new ActionController(m_ImageController, m_App.getMainFrame(), m_JawTrackingController, m_SegmentationController, m_SurfaceController, isRenderingEnabled());
        m_SegmentationController.setJawSegmentationContainer(m_ActionController.getSegmentationContainer());
        m_JawTrackingController.setJawTrackingContainer(m_ActionController.getJawTrackingContainer());

        CubeRenderer cubeRenderer = null;
        // Any Throwable from building the renderer is logged and rendering is switched off in the
        // feature helper; m_RendererPanel is then not assigned here, and that value is what the
        // calls below pass on.
        if(isRenderingEnabled()){
            try{
                cubeRenderer = new CubeRenderer(m_ImageController, m_ActionController, 1, null, null);
                m_RendererPanel = new RendererPanelRT(this,m_ImageController, m_ActionController, cubeRenderer, true);
                addModuleChangeListener(m_RendererPanel);
            }catch(Throwable ex){
                RxLogWriter.LOG.error(ex);
                m_featureQueryHelper.disableRendering();
            }
        }
        // Pass to controller from here to be used in different places without giving it from one component to another.
        m_ActionController.setRendererPanel(m_RendererPanel);
        m_ActionController.getSegmentationController().setRendererPanel(m_RendererPanel);
        m_ActionController.getCephContainer().setRendererPanel(m_RendererPanel);

        m_ActionController.getSurgeryContainer().setRendererPanel(m_RendererPanel);

        m_ActionController.getSurgeryContainer().setIRxApplication(m_App);
        m_ActionController.getSurgeryContainer().setIImagingProxy(m_ImagingProxy);
        m_ActionController.addSurfaceModelChangeListener(m_RendererPanel);

        // Create the cube UI and register it as a listener.
        m_VoxelCubeUI = new VoxelCubeUI(m_App.getMainFrame(), isRenderingEnabled(),
        		m_RendererPanel, this, m_ImageController, m_ActionController);
        // Registered for both module changes and image changes, so the cube UI follows module
        // switches and newly loaded images.
        addModuleChangeListener(m_VoxelCubeUI);
        m_ImageController.addImageChangeListener(m_VoxelCubeUI);
        JPanel cubePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        cubePanel.add(m_VoxelCubeUI);
        cubePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        m_VoxelCubeUI.setOpaque(false);

        m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        /*The main panel is not painted while the surface scan UI is shown without image data.*/
        m_MainPanel = new JPanel(){
             // Skipping super.paint leaves the main area unpainted while the surface scan UI is
             // current and no image is loaded.
             public void paint(Graphics g){
                 if ((getCurrentUI() == m_SurfaceScanUI) && m_ImageController.imageAvailable() == false){
                    return;
                }
                super.paint(g);
            }
        };
        m_MainPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        m_MainPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);

        m_MainCardLayout = new MyCardLayout();
        m_MainPanel.setLayout(m_MainCardLayout);
        // From here on every show on the main layout also shows the card of the same name in
        // m_ToolPanel.
        m_MainCardLayout.setSlaveCard(m_ToolCardLayout, m_ToolPanel);
        m_MainPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        setCurrentUI(m_VoxelCubeUI);

        // Lets the current UI recompute its sizes whenever the module is resized.
        addComponentListener(new ModuleAdapter());

        /*
         * Dispatches key events to the current UI.
         */
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
                new KeyEventDispatcher(){ public boolean dispatchKeyEvent(KeyEvent ke){
                    //Delete removes the current item
                    if (ke.getKeyCode() == KeyEvent.VK_DELETE && ke.getID() == KeyEvent.KEY_PRESSED && UITools.isModalDialogShowing()==false && m_MainPanel.isShowing()) {
                        // The dispatcher is registered with the global focus manager and sees keys
                        // for the whole application, so each branch first checks that the main
                        // panel is showing. Delete is further blocked while a modal dialog is
                        // open, and returning true consumes the key.
                        getCurrentUI().deleteCurrent();
                        return true;
                    } else if ((ke.getKeyCode() == KeyEvent.VK_UP || ke.getKeyCode() == KeyEvent.VK_DOWN) && ke.getID() == KeyEvent.KEY_PRESSED && m_MainPanel.isShowing()) {
                        // Scrolls the current UI's control panel by 5 per key press; a value of 40
                        // becomes 35 on Up. If no pane is registered under the UI key, control
                        // falls through, and since Up and Down appear in neither list below,
                        // nothing more happens.
                        JScrollPane scrollPane = m_ControlPanels.get(getCurrentUI().getUIKey());
                        if (scrollPane != null) {
                            int oldVal = scrollPane.getVerticalScrollBar().getModel().getValue();
                            int increment=5;
                            if (ke.getKeyCode() == KeyEvent.VK_UP) {
                                increment = -5;
                            }
                            scrollPane.getVerticalScrollBar().getModel().setValue(oldVal + increment);
                            return true;
                        }
                    }
                    else if( ke.getKeyCode() == KeyEvent.VK_F8 &&
                    		m_MainPanel.isShowing() && getCurrentUI().equals(m_CompareUI)
                    	) {
                    		// F8 is handled only while the compare UI is current.
                    		getCurrentUI().pressedFB();
                    		return true;
                    	} // F8 in the compare UI

                    /*Keys forwarded to the current UI*/
                    int[] keyCodesPress = {KeyEvent.VK_Z, KeyEvent.VK_S, KeyEvent.VK_A, KeyEvent.VK_D, KeyEvent.VK_W,
                        KeyEvent.VK_G, KeyEvent.VK_E, KeyEvent.VK_B, KeyEvent.VK_L, KeyEvent.VK_O, KeyEvent.VK_R, KeyEvent.VK_V,
                        KeyEvent.VK_C, KeyEvent.VK_SPACE, KeyEvent.VK_M, KeyEvent.VK_T, KeyEvent.VK_ALT, KeyEvent.VK_ENTER,
                        KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL};
                    // Only A, D and the modifier keys produce release notifications; other listed
                    // keys get press notifications only.
                    int[] keyCodesRelease = {KeyEvent.VK_A, KeyEvent.VK_D, KeyEvent.VK_ALT, KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL};

                    if(m_MainPanel.isShowing()){
                    	// The focus owner is null when no component of this application has focus,
                    	// and such keys are not forwarded.
                    	Component focused=KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

                    	//If focus not on text components and key combination presents within the array.
                        if(null!= focused && (!(focused instanceof JTextComponent))){
                            // Text components are excluded so that typing letters in a field is
                            // not treated as a viewer shortcut.
                            int keycode=ke.getKeyCode();
                            int id = ke.getID();

                            if (id == KeyEvent.KEY_PRESSED) {
                                for (int i = 0; i < keyCodesPress.length; i++) {
                                    if (keyCodesPress[i] == keycode) {
                                        // The shift and alt state travel with the key code;
                                        // control arrives only as its own key code.
                                        getCurrentUI().keyPressed(keycode, ke.isShiftDown(), ke.isAltDown());
                                    }
                                }
                                
                            }
                            else if (id == KeyEvent.KEY_RELEASED) {
                                for (int i = 0; i < keyCodesRelease.length; i++) {
                                    if (keyCodesRelease[i] == keycode) {
                                        getCurrentUI().keyReleased(keycode);
                                    }
                                }
                            }
                        }
                    }
                   
                    // Returning false lets forwarded keys continue through normal dispatch to the
                    // focused component.
                    return false; } } );

        // The cube panel is the card named E; the panoramic and section UIs are added by their
        // init methods below.
        m_MainPanel.add(cubePanel, "E");

        // Add panoramic module
        if(m_featureQueryHelper.isPanoramicEnabled()){
        	initPanoramicUI();
        }
        // Add section module
        if(m_featureQueryHelper.isSectionalEnabled() ||
            m_featureQueryHelper.isImplantEnabled()){
                initSectionUI();
        }
        //buffer_panel_sur
        m_GlobalStatusLabel = new JLabel("LOADING");
        m_GlobalStatusLabel.setOpaque(false);
        m_GlobalStatusLabel.setForeground(LAFConstants.WHITE69);
        m_GlobalStatusLabel.setFont(RomexisLookAndFeel.getMediumFont());
        buffer_panel_sur.add(m_GlobalStatusLabel);
        buffer_panel_sur.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        // Horizontal box: the left side fills the width and the fixed-width tool panel sits to its
        // right.
        setLayout(new BoxLayout(this, javax.swing.BoxLayout.X_AXIS));//horizontal align
        //left align for toolbars
        m_ToolBarPanel.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
        m_ToolBarPanel.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
        //left align for loading text under toolbar
        buffer_panel_sur.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
        buffer_panel_sur.setAlignmentY(JScrollPane.TOP_ALIGNMENT);

        //left align for mainpanel
        m_MainPanel.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
        m_MainPanel.setAlignmentY(JScrollPane.TOP_ALIGNMENT);

        // The toolbar strip scrolls only sideways.
        JScrollPane scrollPane=new JScrollPane(m_ToolBarPanel);


        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // A zero-size horizontal bar takes no height in the strip while the pane can still scroll,
        // 16 pixels per unit step.
        scrollPane.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 0));
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);

      //dark background for scroll pane (spacings)
        scrollPane.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        scrollPane.getViewport().setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

      //scroll pane for loading text
        JScrollPane scrollPaneFor_buffer_panel_sur=new JScrollPane(buffer_panel_sur);
        scrollPaneFor_buffer_panel_sur.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scrollPaneFor_buffer_panel_sur.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPaneFor_buffer_panel_sur.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 0));
        scrollPaneFor_buffer_panel_sur.getHorizontalScrollBar().setUnitIncrement(16);

      //dark background for scroll pane (loading text)
        scrollPaneFor_buffer_panel_sur.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        scrollPaneFor_buffer_panel_sur.getViewport().setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

        //m_LeftSide holds the toolbar,buffer panel and render panel.
        m_LeftSide=new JPanel();
        m_LeftSide.setLayout(new BorderLayout());
        m_LeftSide.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        m_LeftSide.setAlignmentY(JPanel.TOP_ALIGNMENT);
        m_LeftSide.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

        //m_ToolbarAndBufferContainer contains the toolbar stripes and loading label
        m_ToolbarAndBufferContainer=new JPanel();
        m_ToolbarAndBufferContainer.setLayout(new BoxLayout(m_ToolbarAndBufferContainer, BoxLayout.Y_AXIS));//vertical align,box
        m_ToolbarAndBufferContainer.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        m_ToolbarAndBufferContainer.add(scrollPane);
        m_ToolbarAndBufferContainer.add(scrollPaneFor_buffer_panel_sur);
        // Toolbar and loading strip stack at the top of the left side and the card-switched main
        // panel fills the rest.
        m_LeftSide.add(m_ToolbarAndBufferContainer, BorderLayout.NORTH);
        m_LeftSide.add(m_MainPanel, BorderLayout.CENTER);

        add(m_LeftSide);
        add(m_ToolPanel);

        //completely related to position/color issues
        m_ToolPanel.setOpaque(true);
        // Pins the tool panel to the control panel width while leaving its height free.
        m_ToolPanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth, 9999));
        m_ToolPanel.setMinimumSize(new Dimension(AbstractUI.m_ControlPanelWidth, 0));
        m_MainPanel.setOpaque(true);
        m_ToolBarPanel.setOpaque(true);
        m_ToolPanel.setBackground(LAFConstants.grey7);
        m_MainPanel.setBackground(Color.black);


        // Start/Stop showing the sub-modules after module changed
        m_App.addAppListener(new IRxAppListener(){
            public void patientChanged(CPatient patient) {}
            public void userChanged(CUser currentUser) {}
            public void dentalUnitConnected(LocalUnit theUnit) {}
            public void moduleChanged(String moduleName) {
                RxLogWriter.LOG.debug("OrthoModule:IRxAppListener:moduleChanged:"+moduleName);
                // Shows the current sub-module only when this instance has become the current
                // module and hides it on every other module change.
                if(m_App.getCurrentModule() == Img3DModule.this){
                    showCurrentSubModuleOnSwingEDT();
                }
                else{
                    hideCurrentSubModuleOnSwingEDT();
                }
            }
        } );

        // Runs only after the renderer, cube UI and controllers exist, since it receives all of
        // them.
        volumeImagingServices.attachGuiElementsAndServices(
        		m_ImageController,
                m_SettingsDelegator,
                m_VoxelCubeUI,
                m_VolumePreview,
                m_ExplorerOrientations,
                m_PermissionService,
                m_RendererPanel,
                m_ActionController,
                m_SurfaceController);

        // Reached only if nothing above has thrown past the renderer's own catch.
        m_CreateUIDone = true;

        // These calls run last, so the module, left side, main panel and cube panel end up
        // non-opaque, overriding the opaque setting made for m_MainPanel above.
        this.setOpaque(false);
        m_LeftSide.setOpaque(false);
        m_MainPanel.setOpaque(false);
        cubePanel.setOpaque(false);

    }

}
