/*
 * Displays a voxel cube in three scroll panels along X, Y and Z, plus an optional rendering panel,
 * and keeps them in step with module, image, action mode and slice change events. The constructor
 * hands the controllers to the base class, builds the GUI, loads local settings and registers
 * commands, in that order. getViewAttributes gathers each direction's thickness, distance, mirror
 * mode and panel and row counts into ViewAttrib lists. createRadiologyView and the image-change
 * handler attach those lists to a CView3d taken from the first orientation. The handlers share
 * m_Selected, m_RestoringNeeded, m_CurrentModel2D and the resample combo, whose action listener is
 * detached while code sets its selection so that m_ResamplingAction does not fire.
 */
/*
 * Builds a 3D volume explorer view. A centre area holds three slice views, for the X, Y and Z
 * axes, and an optional 3D renderer. A right-hand control column holds collapsible tool groups.
 * create_GUI registers the slice views and the renderer with the controller as listeners, so they
 * all redraw from the same slice, mode and model state. Each tool group is registered with the
 * shared m_PanelFiFo under a sequential index, which its header's click handler later uses to open
 * or close it. The window, level and sharpen sliders push their values into the image controller,
 * which rebuilds its lookup table and notifies its listeners.
 */
/*
 * Builds the 3D volume view's controls and keeps its panel stack in step with the window. Three
 * buttons start OrcaAI segmentation (teeth, bones or nerves), each through its own action. Six
 * orientation toggles work in opposing pairs: each one deselects its partner and calls the
 * controller's mirrorView on one or two axes. Resizing flows from setSizes through
 * componentResized into restorePanels, and m_RestoringNeeded is raised first so the restore is not
 * skipped. openDefaultPanels opens the stacked panels but leaves the tooth, jaw and tracking ones
 * closed, and the current 2D model can be deleted through the controller's view lookup.
 */
/*
 * Drives the three-axis voxel cube screen: it applies a stored CView3d to the shared
 * ActionController and image controller, resets everything to defaults, and reloads state when a
 * different image becomes visible. Most entry points first switch the controller's generation
 * state off for this UI key, apply many settings, and then switch it back on only when the UI is
 * selected and an image is available. When a new image ID appears, setImageVisible() resets
 * controller data, then setStoredValues() queues either setView() for the first type 2 view or
 * resetView() on the event dispatch thread. updateViews() pairs stored views with annotations and
 * hands them to the annotation and view button groups.
 */
/*
 * Hosts three orthogonal slice panels (X, Y, Z) and an optional rendering panel in a two-column
 * centre layout, and builds the adjust toolbar whose buttons forward actions to the controller.
 * The layout is a small state machine driven by m_TwoStepOn. A first maximize request moves one
 * container to the left column and shrinks the others into the right column. A second request for
 * the same container hides everything else. A third request falls back to restorePanels, which
 * rebuilds the default grid. Each layout change ends with deferred calls that notify
 * m_Controller.panelResized and refresh ray tracing once Swing has laid out the new sizes.
 */
/*
 * Builds the voxel-cube view's tool button bar and adjust panel, and runs AI segmentation on the
 * loaded volume in the background. launchOrcaAI copies the image controller's voxels into an
 * OrcaAIImage, polls the chosen algorithm once per second while driving a ProgressMonitor, and on
 * success adds the results to m_Controller. createToolsButtonPanel gathers buttons into one list,
 * choosing them by viewer mode, rendering and feature flags, and also registers them in
 * m_PopupButtonList. The jaw segmentation and jaw tracking actions dereference
 * jawSegmentationWizard_, jawTrackingBallDialog_ and jawTrackingBallFifoLabel_, so these must be
 * set before those buttons are clicked.
 */
/*
 * Builds the side controls for a 3D volume view: a tools panel, an annotation toolbar with
 * drawing, region-grow and nerve-editing buttons, an expandable object browser, and popup menus of
 * saved views. The toolbar actions call the measure or region-grow handlers and then
 * unselectOtherExclusiveButtons, which closes any other open thresholding dialog or panel before
 * passing on to the superclass. Expandable panels are registered in m_PanelFiFo under an index,
 * and the label panels open and close them through it. setViews parses colon-separated view names
 * into radio menu items grouped by axis or owner, then emits the groups in a fixed order.
 */
/*
 * Drives the voxel-cube view, which has three slice columns (X, Y, Z) and switches between
 * mutually exclusive editing modes: airways extraction, region grow, free-hand region grow, jaw
 * and tooth segmentation, cropping, digital cast and noise filtering. Most mode entry points first
 * ask canChangeEditState, so a running jaw tracking-ball session can refuse the change if the user
 * does not confirm cancelling it. The mode flags live in the shared controller (m_Controller),
 * while this class opens the dialogs, maximizes or restores the panels and keeps the toggle
 * buttons in step. Airways extraction runs on its own thread and always finishes by calling
 * endAirwaysMode, which focuses the X column on the narrowest cross-section found. It also chooses
 * which panels go to the view-save dialog, depending on which panel is maximized.
 */
/*
 * Lays out three slice views (X, Y, Z) and a ray-traced 3D view (R), and turns remote user actions
 * into changes in those views. Mouse gestures, identified by boolean extra flags on a
 * UserActionAdapter, are routed to the matching SlicePanel or to the RayTracingPanel. The current
 * view is then painted offscreen and encoded as JPG or PNG bytes. Brightness and contrast edits go
 * through the shared m_ImageController and clear each slice panel's MPR readiness flag, which
 * isSlicesBCSame reads. The class also checks jaw segments and dental models before surgery work,
 * showing Swing dialogs when the data does not fit.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;

import torrotor.capture.IArtefactCtrl;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.NerveEditor;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.orca_ai.OrcaAI;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.FreeRegionGrowDlg;
import torrotor.panoramic.RegionGrowDlg;
import torrotor.panoramic.ScrollPanel;
import torrotor.panoramic.SliceModel;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.renderer.RendererPanelRT;
import torrotor.segmentation.JawSegmentationWizard;
import torrotor.segmentation.TrackingBallSegmentationDialog;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.melmetra.ViewAttrib;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;
import torrotor.panoramic.PrintOptions;
import torrotor.res.ResImg3D;
import cyrerex.LAFConstants;
import java.awt.Dimension;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.ButtonFactory;
import sellemex.types_3d.Model2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.melmetra.View3d;
import javax.swing.JSlider;
import java.io.File;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxProgressMonitor;
import torrotor.orca_ai.OrcaAIImage;
import torrotor.segmentation.SegmentationReluJob;
import torrotor.surgery.SurgeryTestVolumeGenerator;
import ralradex.res.RxText;
import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.SurfaceOverlay;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import java.util.HashMap;
import javax.swing.JComponent;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.RxDialog;
import torrotor.panoramic.AnnotationModel;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.RegionModel;
import vallanix.tools.LoginDialog;
import ralradex.tools.RxTimeTools;
import sellemex.types.CDecodedImage;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.imodule.RxSwingCommand;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.RayTracingPanel;
import torrotor.surgery.SurgeryContainer;
import ralradex.tools.RxTools;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

/**
 * User interface for virtual voxel cube module.
 */
/**
 * Voxelcube user interface implementation.
 */
/**
 * Acts as its own slice-change listener and action-mode listener. Collaborators that are used but
 * not declared here, such as m_Controller, m_ImageController, m_RendererPanel, m_PanelFiFo and the
 * sliders, come from the superclass and must be set before create_GUI runs.
 */
/**
 * Listens to module, slice and action mode changes, and serves as the artefact control, for the
 * explorer layout identified by the key "E".
 */
public class VoxelCubeUI
     extends AbstractUI
     implements IArtefactCtrl,
         ModuleChangeListener,
         SliceChangeListener,
         ActionModeChangeListener
{
    static private final long serialVersionUID = 1L;

	/**
	 * ID of the image last loaded by setImageVisible(); a view or state reload happens only when
	 * the controller reports a different ID, and it starts at 0 until the first load.
	 */
    /**
     * The ID number of the image
     */
    private int m_CurrentImageId;

  /**
   * Scroll panels for the three slice directions; the SlicePanel inside each is reached through
   * getPanel() and getPanel(dir).
   */
	/** Panel for taken slices from Z direction. */
	/** Panel for taken slices from Y direction. */
	/** Panel for taken slices from X direction. */
	/**
	 * One ScrollPanel per module key "X", "Y" and "Z"; setView() and resetView() size their grids
	 * per axis, and visibility, cursors and caches are handled for all three together.
	 */
	/**
	 * The three axis views; each is registered with the controller as a slice-change listener in
	 * create_GUI.
	 */
    /**
     * The scroll panels of x, y, z direction
     */
    private ScrollPanel m_PanelX,m_PanelY,m_PanelZ;
    
  /**
   * Containers whose visibility getMaximizedView reads; m_ContainerR is null-checked there, but
   * the X, Y and Z containers are used without a check.
   */
	/** Renderer-Panel container. */
	/** Z-Panel container. */
	/** Y-Panel container. */
	/** X-Panel container. */
	/**
	 * Each container wraps one axis view; m_ContainerR wraps the renderer and stays null when
	 * there is no renderer panel.
	 */
    /**
     * The container panels for x, y, z and rendering views
     */
    private JPanel m_ContainerX, m_ContainerY, m_ContainerZ, m_ContainerR;
    
  /**
   * Set back to true before restorePanels() when render removal mode is switched off.
   */
	/** Is the panel restoring needed. After maximize operation restore is needed. */
	/**
	 * Set to true before every restorePanels call made from a resize, so the panel layout is
	 * rebuilt for the new size.
	 */
    /**
     * Flag which specifies if some components should be restored
     */
    private boolean m_RestoringNeeded = true;

    /**
     * The central panel with the scroll panels
     */
    private JPanel  m_CenterPanel;
	/** Left part of the center panel. */
	/**
	 * The left column holds Y above Z; the right column holds X and then either the renderer or a
	 * notice.
	 */
    JPanel m_CenterPanelLeft;
	/** Right part of the center panel. */
    JPanel m_CenterPanelRight;

    /**
     * Toggle buttons for the view directions
     */
    private JToggleButton m_ButtonVFront;
    private JToggleButton m_ButtonVBack;
    private JToggleButton m_ButtonVLeft;
    private JToggleButton m_ButtonVRight;
    private JToggleButton m_ButtonVUp;
    private JToggleButton m_ButtonVDown;

    /**
     * Listeners of the view direction buttons
     */
    private ActionListener m_FrontVListener;
    private ActionListener m_BackVListener;
    private ActionListener m_RightVListener;
    private ActionListener m_LeftVListener;
    private ActionListener m_UpVListener;
    private ActionListener m_DownVListener;

	/**
	 * Kept so crop mode can be registered in m_ExclusiveButtons; stays null when there is no
	 * renderer panel.
	 */
    private JToggleButton m_CropButton;
    private JToggleButton m_RegionGrowButton;
    private JToggleButton m_FreeRegionGrowButton;
    private JToggleButton m_JawTrackingDlgButton;
    private JToggleButton m_JawSegmentationDlgButton;
    private JToggleButton m_JawTrackingBallDlgButton;
	/**
	 * Assigned only when createToolsButtonPanel creates the jaw segmentation button, so it stays
	 * null when that button's conditions fail; the button's own deselect branch also clears it.
	 */
    public JToggleButton m_JawSegmentationWizardButton;
    
    /**
     * Toggle button for the guide mode
     */
    protected JToggleButton m_GuideModeButton;

  /**
   * Import toggle clicked by the LAUNCH_FIT_MODEL_DIALOG command; it may be null, so that command
   * checks it first.
   */
    /**
     * Toggle button to import IOS scans
     */
    private JToggleButton m_ButtonIOScanImport;


    /**
     * Button to display the dialog for airways segmentation
     */
    private JButton m_AirwaysButton;

    
    /**
     * Button for soft reset
     */
    private AbstractButton m_SoftResetButton;

    
    /**
     * Button for 3D filter settings 
     */
    private AbstractButton m_3DFilterButton;

    /**
     * Button launching the Orca AI CT algorithm
     */
    private JButton m_orcaAIAlgoCTLaunchButton;
	/**
	 * Non-null only while a launchOrcaAI worker is running, which is what blocks a second launch;
	 * the worker's finally block resets it.
	 */
    private OrcaAI  m_orcaAI;

    private AirwaysToolDialog m_AirwaysToolDialog;
    /**
     * Toggle button for reslice dialog
     */
    private JToggleButton m_ResliceDlgButton;

    /**
     * The nerve editor
     */
    private NerveEditor m_nerveEditor;
    
    /**
     * Actions
     */
    private Action m_ActionQuickshot;
    

	/**
	 * Only checked, disposed and deselected in unselectOtherExclusiveButtons; it is never created
	 * here.
	 */
    /**
     * The region grow modal dialog
     */
    private RegionGrowDlg m_RegionGrowDlg;

    /**
     * The free region grow dialog
     */
    private FreeRegionGrowDlg m_FreeRegionGrowDlg;

	/**
	 * The wizard and its label are built by createJawSegmentationPanel; the tracking-ball dialog
	 * and its label are built by createJawTrackingBallSegmentationPanel.
	 */
	/**
	 * The jaw segmentation, jaw tracking ball and tooth segmentation groups are built only when
	 * their features are enabled; their FIFO index fields keep the initial 0 otherwise.
	 */
    private JawSegmentationWizard jawSegmentationWizard_;
    private JPanel jawSegmentationFifoLabel_;
	/**
	 * Panel indices that openDefaultPanels skips; until they are assigned they stay 0, which
	 * collides with the always-opened first panel.
	 */
    /**
     * Set to zero at construction; the shown code never changes it.
     */
    private int jawSegmentationFifoIndex_ = 0;//Panel index of segmentation dialog in fifo 
    private TrackingBallSegmentationDialog jawTrackingBallDialog_;
    private JPanel jawTrackingBallFifoLabel_;
    private JPanel jawTrackingBallPanel_;
	/**
	 * Index of the jaw tracking-ball panel in m_PanelFiFo; this class never reassigns it, so
	 * closeJawTrackingBallPanel always closes entry 0.
	 */
	/**
	 * Slot in m_PanelFiFo that the jaw tracking toggle opens and closes; stays 0 unless
	 * reassigned.
	 */
    private int jawTrackingBallFifoIndex_ = 0;//Panel index of tracking ball dialog in fifo 

    /**
     * Tooth segmentation  Control
     */
    private JPanel m_ToothSegmentationFiFoLabel;
	/**
	 * Tested for null before use because nothing here assigns it; its base panel's visibility
	 * decides whether the tooth segmentation panel gets closed.
	 */
    private ToothSegmentationControlPanel m_ToothSegmentationControl;
    private JPanel m_ToothSegmentationBasePanel;
	/** Are to reconstruct */
    public boolean m_ReReconstruct;
	/** User wishes to use HU values */
    public boolean m_HUCorrection;

    private ReslicerDlg m_ReSlicerDlg;

    /**
     * Segmented tooth navigation
     */
    private JPanel m_ToothSegmentationPanel;
    private SegmentedToothNavigationPanel m_ToothNavigator;
    private JPanel m_ToothNavigationPanel;
    private JPanel m_ToothNavigationLabelPanel;
    private Component m_ToothNavigationPanelPadding;
    private int m_ToothSegFifoIndex = 0;

    protected AirwaysTool m_AirwaysTool;

    /**
     * AI panel and launch buttons
     */
    private Component m_AIPanel;
	/**
	 * Unlike the other optional indexes, this one is assigned before the AI check. When the AI
	 * group is absent, it holds the same number that the rendering group then takes.
	 */
    private int m_AIFifoIndex;
    private JPanel m_AILabelPanel;
    private JButton m_orcaAIAlgo3DTeethLaunchButton;
    private JButton m_orcaAIAlgo3DBonesLaunchButton;

	/**
	 * When true, createToolsButtonPanel adds the accuracy test volume button; it must be set
	 * before that method runs to have any effect.
	 */
    boolean isAccuracyMode_ = false;
    private Color old_rend_color;

    /**
     * Constructor
     */
    public VoxelCubeUI( Frame owner,
                        boolean enableRenderer,
                        RendererPanelRT rendererPanel,
                        Img3DModule module,
                        ImageController imageController,
                        ActionController actionController )
    {
        // The orientations given to the base class come from the image controller's explorer set.
        super( owner,
               imageController.getExplorerOrientations(),
               enableRenderer,
               rendererPanel,
               module,
               imageController,
               actionController);
        // The accuracy-test flag is read once here, so property changes made later are not seen by
        // this instance.
        isAccuracyMode_ = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ACCURACY_TEST_MODE);
        // m_PanelFiFo is inherited state; it is assigned here, before create_GUI runs, and this
        // class never replaces it.
        m_PanelFiFo = new PanelFiFo( true );
        
        this.create_GUI();
        
        // Local settings load only after the GUI exists. The UI then marks itself selected and
        // registers its commands last.
        module.loadLocalSettings();
        m_Selected  = true;
        
        registerCommands();
    }

    @Override
    protected int getRenderingToolbarSubID()
    {
        // Tells the base class which renderer toolbar sub ID belongs to this explorer UI.
        return RomexisToolBar.TOOLBAR_SUB_3DIMAGING_EXPLORER_RENDERER;
    }

    @Override
    public String getUIKey()
    {
        // This key identifies the UI everywhere in the class: it is compared with event module
        // keys, passed to controller calls and stored as a string attribute on radiology views.
        return "E";
    }

   /**
    * Creates a radiology view for 2D image display.
    */
    @Override
    public CView3d createRadiologyView(String name)
    {
        // Stays null if any step below throws, so a caller gets null rather than a half-built
        // view.
        CView3d view = null;
        try
        {
            view = m_Orientations[0].getView(this);
            view.setViewName(name);
            view.setViewType(7);
            // Attributes of this UI, renderer ones included, come first; any attributes the view
            // already carries are appended after them.
            LinkedList<ViewAttrib> viewAttributes = getViewAttributes(view.getViewID(),true);
            LinkedList<ViewAttrib> crossAttribs   = view.getViewAttributes();
            if (crossAttribs != null)
                viewAttributes.addAll(crossAttribs);
           
            // One extra attribute of type 28 stores this UI's key string against the view ID.
            ViewAttrib viewAttr = new ViewAttrib();
            viewAttr.setViewID(view.getViewID());
            viewAttr.setAttribType(28);
            viewAttr.setStringValue(getUIKey());
            viewAttributes.add(viewAttr);
            
            view.setViewAttributes(viewAttributes);
        }
        catch (Exception e)
        {
            // The failure is logged and swallowed; only the null return reports it.
            RxLogWriter.LOG.error("AbstractUI: createRadiologyView: Exception: ",e);
            RxLogWriter.LOG.catching(e);
        }
        
        return view;
    }

    /**
     * Returns the current view attributes to store all attributes specific to this view for image display. 
     * 
     * @return the list of all view attributes
     */
    @Override
    public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer)
    {
        // Attributes are added in a fixed order: thickness and distance for Z, X, Y; mirror mode
        // for X, Y, Z; panel and row counts for Z, Y, X; then sharpen, renderer and sub-module
        // entries.
        LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
        
        // Thickness (4) and distance (5) per direction
        ViewAttrib viewAttr = createViewAttrib(viewId,4,"Z",Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("Z"))).doubleValue());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,5,"Z",Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("Z"))).doubleValue());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,4,"X",Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("X"))).doubleValue());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,5 ,"X",Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("X"))).doubleValue());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,4,"Y",Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("Y"))).doubleValue());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,5 ,"Y",Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("Y"))).doubleValue());
        attributes.add(viewAttr);
 
        // Mirror mode (54)
        viewAttr = createViewAttrib(viewId,54 ,"X",m_PanelX.getMirrorMode()?1:0);
        attributes.add(viewAttr);        

        viewAttr = createViewAttrib(viewId,54 ,"Y",m_PanelY.getMirrorMode()?1:0);
        attributes.add(viewAttr);        

        viewAttr = createViewAttrib(viewId,54 ,"Z",m_PanelZ.getMirrorMode()?1:0);
        attributes.add(viewAttr);        

        // Panel count (6) and row count (7)
        viewAttr = createViewAttrib(viewId,6,"Z",m_PanelZ.getPanelCnt());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,7,"Z",m_PanelZ.getRowCnt());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,6,"Y",m_PanelY.getPanelCnt());
        attributes.add(viewAttr);
        
        viewAttr = createViewAttrib(viewId,7,"Y",m_PanelY.getRowCnt());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,6,"X",m_PanelX.getPanelCnt());
        attributes.add(viewAttr);
        
        viewAttr = createViewAttrib(viewId,7,"X",m_PanelX.getRowCnt());
        attributes.add(viewAttr);
        // Sharpen
        if ( m_ImageController.getSharpen() != 0 )
        {
            viewAttr = createViewAttrib(viewId,22 ,getUIKey(),m_ImageController.getSharpen());
            attributes.add(viewAttr);
        }        

  
        // Renderer only stuff
        if ( includeRenderer && m_RendererPanel != null )
        {
            getRendViewAttributes(viewId,attributes);
        }
        
        // Get attributes of submodules
        String[] moduleKeys = { "X", "Y", "Z" } ; 

        attributes.addAll(getViewSubAttributes(viewId,moduleKeys));

        return attributes;
    }
    
    /**
     * Handles module change events for this UI.
     * 
     * @param event the module change event
     */
    @Override
    public void moduleChangePerformed(ModuleChangeEvent event)
    {
        // on() is called on the event, but its result is not used here.
        int id = event.getID();
        event.on();

        // Only event ID 3 is handled; every other module change ID is ignored.
        if ( id == 3 )
        {
            // The edit state is reset and m_CurrentModel2D is cleared on every module switch,
            // whether this UI is gaining or losing focus.
            m_Controller.setDefaultEditState(getUIKey());

            m_CurrentModel2D = null;

            if ( m_RendereringEnabled )
            {
                // The crop toggle is cleared in both the gaining and losing branches.
                m_CropButton.setSelected(false);

                if ( event.getModuleKey() == getUIKey() )
                {
                    // Scanning the container stops the renderer panel and its maximize buttons
                    // from being added twice. The same flag also forces setSizes when the panel
                    // has just been added again.
                    boolean found = false;
                    for ( Component c : m_ContainerR.getComponents() )
                        if ( c == m_RendererPanel )
                            found = true;
                    if ( ! found )
                    {
                        m_ContainerR.add(m_RendererPanel);
                        
                        m_RendererPanel.addMaximizeButton(m_ActionMaxR,m_ActionRestore);
                    }
                    else
                        RxLogWriter.LOG.debug("VoxelCubeUI:moduleChangePerformed:rendering panel already added to current UI");

                    // After the panel is attached, the X-ray overlay toggle is synced to the
                    // panel's current setting.
                    m_RendXRayOverlayButton.setSelected(m_RendererPanel.getShowXRayOverlay());

                    m_Selected = true;

                    m_Controller.setGenerationState(getUIKey(),m_ImageController.imageAvailable());
                    

                    m_Controller.moduleVisible( getUIKey() );

                    // Sizes are recalculated on the first visit, or whenever the renderer panel
                    // had to be added again.
                    if ( m_FirstVisit || ! found )
                    {
                        setSizes();
                        m_FirstVisit = false;
                    }
                    updateRendButtonStates();
                    updateRendSliderValues();
                    updateRenderingPlaneVisibility();
                    m_RestoringNeeded = true;
                }
                else
                {
                  // On leaving, generation is switched off and the maximize buttons are removed
                  // before the renderer panel is taken out of m_ContainerR.
                  m_Selected = false;
                  m_Controller.setGenerationState(getUIKey(),false,0);
                  m_RestoringNeeded = true;
                  m_RendererPanel.removeMaximizeButton(m_ActionMaxR,m_ActionRestore);
                  m_ContainerR.remove(m_RendererPanel);
                }
            }
            else if ( event.getModuleKey() == getUIKey() )
            {
                m_Selected = true;
                m_Controller.setGenerationState(getUIKey(),m_ImageController.imageAvailable(),0);
            }
            else
            {
                m_Selected = false;
                m_Controller.setGenerationState(getUIKey(),false,0);
            }
        }
    }
        
    /**
     * Handles image change events for this UI.
     * 
     * @param event the image change event
     */
    @Override
    public void imageChangePerformed(ImageChangeEvent event)
    {
        int id = event.getID();
        
        if ( id == 1)
        {
            updateViews();
        }
        else if ( id == 4 )
        {
            // ID 4 builds a view with an empty name and view type 2 from the current attributes
            // and registers it with the image controller at index 0.
            CView3d view = m_Orientations[0].getView(this);
            view.setViewName("");
            view.setViewType(2);

            LinkedList<ViewAttrib> attributes = getViewAttributes(view.getViewID(),true);

            LinkedList<ViewAttrib> crossAttribs   = view.getViewAttributes();
            if (crossAttribs != null)
                attributes.addAll(crossAttribs);
            

            view.setViewAttributes(attributes);
            
            m_ImageController.addVoxelCubeView(0,  view, 2);
        }
        else if ( id == 3 )
        {
            // ID 3 resets the implant plan. Anatomic mode is turned off through doClick so that
            // the button's own listeners run.
            m_Controller.getImplantPlanModel().resetData();
            
            if(m_AnatomicModeButton.isSelected())
            	m_AnatomicModeButton.doClick();

            int cubeId = event.getCubeId();
            // Only cube ID 0 resets the current image ID and closes all panels; other cube IDs
            // keep the panels open.
            if ( cubeId == 0 )
            {
                m_CurrentImageId = 0;
                closeAllPanels();
            }

            // The surgery container is reset only if feature 190 is licensed and the container
            // exists; its ceph container is null-checked separately.
            boolean isLicense = m_Img3DModule.m_App.isFeatureLicensed(190);
            if ( isLicense && (m_Controller.getSurgeryContainer()!=null) )
            {
                m_Controller.getSurgeryContainer().resetData();
                
                if ( m_Controller.getSurgeryContainer().getCephContainer() != null )
                    m_Controller.getSurgeryContainer().getCephContainer().resetData();
            }
            
            // clearData runs for every cube ID, not just 0.
            m_Controller.clearData(getUIKey(),cubeId);
        }
        else if ( id == 2 )
        {
            setImageVisible();
            setDefaultEditState();
            
            if ( m_RendererPanel != null )
            {
                updateRendButtonStates();
            }
            // Local setting 506 defaults to 0, and rotation around the cross is enabled only when
            // the value is exactly 1.
            int rotateAroundCross = m_ImageController.getLocalSettingsValue(506,0);
            
            m_Controller.rotateAroundCross(rotateAroundCross == 1);
            
        }
        else if ( id == 5 )
        {
            resetCursor();
            
        }
        else if (id == 6 )
        {
            // Window and level are divided by 16 using integer division, so remainders are
            // dropped. For example, a window of 4000 becomes 250, and 4015 also becomes 250.
            int window =  m_ImageController.getWindowValue()/16;
            int level  =  m_ImageController.getLevelValue()/16;
            int sharpen=  m_ImageController.getSharpen();

            setWindow(window);
            setLevel(level);
            setSharpen(sharpen);
            
            m_Controller.lookupTableChanged(getUIKey());
        }
        else if (id == 7 )
        {
            // The event source is cast to ImageController. Its thickness in voxels minus one is
            // the combo index, so a thickness of 3 selects index 2. Nothing happens when that
            // index is already selected or equals the last item.
            ImageController ic = (ImageController)event.getSource();
            int index          = ic.getThickness()-1;
            int comboIndex     = m_ComboResample.getSelectedIndex();
            if (index != comboIndex && index != m_ComboResample.getItemCount()-1)
            {
                // The listener is detached so that setSelectedIndex does not run
                // m_ResamplingAction. The controller is then told the thickness directly, as
                // index+1 voxels.
                m_ComboResample.removeActionListener(m_ResamplingAction);
        
                m_ComboResample.setSelectedIndex(index);
                m_ComboResample.addActionListener(m_ResamplingAction);
        
                m_Controller.setThicknessInVoxels(getUIKey(),index+1);

            }
        }
    }

    /**
     * Handles action mode change events for this image module.
     * 
     * @param event the action mode change event
     */
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event)
    {
        // The base class handles the event first; this class adds its own cases afterwards.
        super.actionModeChangePerformed(event);
        
        int id      = event.getID();
        // The on state is read once and reused by the ID 69, 78 and 77 branches.
        boolean on  = event.on();
        
        if ( id == 32)
        {
            // ID 32 forces cube edit mode on and mirrors it in the edit button.
            m_PrevCubeEditMode = true;
            m_EditCubeButton.setSelected(m_PrevCubeEditMode);
        }
        else if (id == 69)
        {
            // Turning ID 69 on opens the region grow dialog; turning it off only clears the
            // current 2D model.
            if ( on )
            {
                openRegionGrowDialog();
            }
            else
                m_CurrentModel2D = null;
            
        }
        else if (id == 78)
        {
            // When ID 78 turns off, the free region grow dialog is disposed and its toggle is
            // cleared; turning it on does nothing here.
            if ( !on )
            {
            	m_FreeRegionGrowDlg.dispose();
                m_FreeRegionGrowButton.setSelected(false);
            }
        }
        else if (id == 37 )
        {            
            // IDs 37 and 46 are handled the same way: the matching direction is maximized, and any
            // other key is ignored.
            String moduleKey = event.getModuleKey();
            if ( moduleKey.equals("X") )
                maximizeX();
            else if ( moduleKey.equals("Y") )
                maximizeY();
            else  if ( moduleKey.equals("Z") )
                maximizeZ();
        }
        else if (id == 46 )
        {            
            String moduleKey = event.getModuleKey();
            if ( moduleKey.equals("X") )
                maximizeX();
            else if ( moduleKey.equals("Y") )
                maximizeY();
            else  if ( moduleKey.equals("Z") )
                maximizeZ();
        }
        else if (id == 77 )
        {            
            // ID 77 passes the on state to the first orientation's rotation-around-cross setting.
            m_Orientations[0].setRotationAroundCross(on);
        }
    }

    /**
     * handle the Slice Change action for this image module
     *
     * @param event the slice change event
     */

    @Override
    public void sliceChangePerformed(SliceChangeEvent event)
    {
        int id = event.getID();
        // Only ID 12 is handled. Events are skipped when their key is not an explorer key, when
        // their change state is set, or when they come from a panoramic slice model.
        if (id == 12 )
        {
            String moduleKey = event.getKey();
            if (!Constant3D.keyOfExplorer(moduleKey)) 
            	return;
            
            if ( event.getChangeState() || event.getSource() instanceof SliceModelPanoramic )
                return;

            SliceModel sc = (SliceModel)event.getSource();

            int current = m_ComboResample.getSelectedIndex();
            // Each direction's thickness divided by pixel size, minus one, gives a combo index,
            // rounded by the two-digit format. For example, a thickness of 0.6 at pixel size 0.2
            // gives 3 - 1 = 2.0.
            double axial    = Double.valueOf(m_TwoDigitFormat.format(sc.getThickness("Z")/sc.getPixelSize()-1));
            double sagittal = Double.valueOf(m_TwoDigitFormat.format(sc.getThickness("X")/sc.getPixelSize()-1));
            double coronal  = Double.valueOf(m_TwoDigitFormat.format(sc.getThickness("Y")/sc.getPixelSize()-1));

            // A single index is chosen only when all three directions agree. The int current is
            // compared with the double axial.
            if ( axial == sagittal && axial == coronal )
            {
                if ( current != axial )
                {
                    m_ComboResample.removeActionListener(m_ResamplingAction);
                    
                    // Indexes beyond the list are clamped to the last item. For example, with 5
                    // items and axial 7.0, index 4 is selected.
                    if ( m_ComboResample.getItemCount()-1 < axial )
                        m_ComboResample.setSelectedIndex(m_ComboResample.getItemCount()-1);
                    else
                        m_ComboResample.setSelectedIndex((int)axial);
                    
                    m_ComboResample.addActionListener(m_ResamplingAction);
                }
            }
            else
            {
              // When the three directions differ, the last combo entry is selected, again with the
              // listener detached so that no resampling is triggered.
              m_ComboResample.removeActionListener(m_ResamplingAction);
              
              m_ComboResample.setSelectedIndex(m_ComboResample.getItemCount()-1);
              m_ComboResample.addActionListener(m_ResamplingAction);
            }
        }
    }

	/**
	 * Group headers and panels are added to m_ControlPanel in the same order as their FIFO
	 * indexes. The whole method dereferences the controllers and module, so they must already
	 * exist.
	 */
	private void create_GUI() {

		/*
		 * Layout is BoxLayout
		 */
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		/*
		 * Sends signal to restore the R-panel to the previous size
		 */
		m_ActionRestore = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {

				restorePanels(false, true);

			}
		};

		/*
		 * Sends signal to maximize the R-panel
		 */
		m_ActionMaxR = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				maximizeR();
			}
		};

		/*
		 * Sends signal to make a quick-shot screen capture
		 */
		m_ActionQuickshot = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// A worker thread runs the quickshot so the 200 ms pause does not stall the event
				// thread. The renderer enters quickshot mode, and after the pause the mode is
				// cleared on the event thread. A second invokeLater then queues the capture behind
				// the events that clearing the mode may post.
				Thread invertThread = new Thread(new Runnable() {
					public void run() {
						try {
							m_RendererPanel.onQuickshot(true);
							Thread.sleep(200);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									m_RendererPanel.onQuickshot(false);

									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											// Captures only the renderer panel, with a count of 1
											// and default PrintOptions.
											IPrintablePanel[] panels = { m_RendererPanel };
											PrintOptions options = new PrintOptions();
											onQuickshot(panels, 1, false, true, false, false, options);

										}
									});

								}
							});
						} catch (Exception e) {
							// Any failure here, including an interrupted sleep, is only logged,
							// and no capture is made.
							RxLogWriter.LOG.catching(e);
						}
					}
				});
				invertThread.start();

			} // actionPerformed

		}; // action listener

		/*
		 * Slice panels for the X, Y and Z dimensions
		 */
		m_PanelX = new ScrollPanel(this, m_ImageController, m_Controller, "X");
		m_PanelY = new ScrollPanel(this, m_ImageController, m_Controller, "Y");
		m_PanelZ = new ScrollPanel(this, m_ImageController, m_Controller, "Z");

		/*
		 * We register these panels to be listened to for slice change events
		 */
		m_Controller.addSliceChangeListener(getUIKey(), m_PanelX);
		m_Controller.addSliceChangeListener(getUIKey(), m_PanelY);
		m_Controller.addSliceChangeListener(getUIKey(), m_PanelZ);
		// This view registers itself for slice and action-mode changes under the same UI key as
		// its panels.
		m_Controller.addSliceChangeListener(getUIKey(), this);
		m_Controller.addModeChangeListener(getUIKey(), this);

		if (m_RendereringEnabled) {

			try {
				// Probes for the Java3D canvas class. If it cannot be loaded, the Throwable, which
				// also covers linkage errors, is logged, and none of the renderer buttons or
				// listeners below are attached.
				Class.forName("javax.media.j3d.Canvas3D");

				m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
				m_RendererPanel.addQuickshotButton(m_ActionQuickshot);

				// The renderer follows slice, mode, annotation, image, landmark, jaw tracking and
				// segmentation changes, so it redraws on any of them.
				m_Controller.addSliceChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addModeChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addAnnotationChangeListener(getUIKey(), m_RendererPanel);
				m_ImageController.addImageChangeListener(m_RendererPanel);
				m_Controller.addAnatomicLandmarkCollectionChangeListener(m_RendererPanel);
				m_Controller.addJawTrackingModelChangeListener(m_RendererPanel);
				m_Controller.addSegmentationModelChangeListener(m_RendererPanel);

			} catch (java.lang.Throwable t) {
				RxLogWriter.LOG.debug("Java3D Init Error");
				RxLogWriter.LOG.error(t);

			}
		}

		/*
		 * Containers for the slice panels
		 */
		m_ContainerX = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ContainerX.add(m_PanelX);
		m_ContainerX.setOpaque(false);

		m_ContainerY = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ContainerY.add(m_PanelY);
		m_ContainerY.setOpaque(false);

		m_ContainerZ = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ContainerZ.add(m_PanelZ);
		m_ContainerZ.setOpaque(false);

		/*
		 * Center
		 */
		m_CenterPanel = new JPanel();
		m_CenterPanel.setLayout(new BoxLayout(m_CenterPanel, BoxLayout.X_AXIS));
		m_CenterPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		m_CenterPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);

		/*
		 * Set the background color
		 */
		m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_CenterPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		/*
		 * Left panel
		 */
		m_CenterPanelLeft = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_CenterPanelLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_CenterPanelLeft.setOpaque(false);

		/*
		 * Right panel
		 */
		m_CenterPanelRight = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_CenterPanelRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_CenterPanelRight.setOpaque(false);

		/*
		 * 2D
		 */
		m_CenterPanel.add(m_CenterPanelLeft);
		m_CenterPanel.add(m_CenterPanelRight);

		m_CenterPanelLeft.add(m_ContainerY);
		m_CenterPanelRight.add(m_ContainerX);

		m_CenterPanelLeft.add(m_ContainerZ);

		m_ContainerX.setOpaque(false);
		m_ContainerY.setOpaque(false);
		m_ContainerZ.setOpaque(false);
		m_PanelX.setOpaque(false);
		m_PanelY.setOpaque(false);
		m_PanelZ.setOpaque(false);
		m_CenterPanel.setOpaque(false);
		m_CenterPanelLeft.setOpaque(false);
		m_CenterPanelRight.setOpaque(false);

		/*
		 * 3D
		 */
		if (m_RendererPanel == null) {
			if (m_RendereringEnabled) {
				JLabel label = new JLabel(ResImg3D.MSG_JAVA3D_NOT_INSTALLED);
				m_CenterPanelRight.add(label);
			}
		} else {
			m_ContainerR = createRendPanel(true);
			m_ContainerR.setBackground(Color.BLACK);
			m_CenterPanelRight.add(m_ContainerR);
			m_ContainerR.setOpaque(false);
		}

		/*
		 * Center panel into the general Panel
		 */
		add(m_CenterPanel);
		this.setBackground(Color.BLACK);

		/*
		 * Right Main Toolbar with Options
		 */
		m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ControlPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		/*
		 * Toolbar border Panel
		 */
		Border inner = new RoundedBorder(10, 1.5f, LAFConstants.TOOLBAR_BORDER_DARK);
		Border outer = BorderFactory.createEmptyBorder(0, 3, 0, 2);
		m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));

		/*
		 * Add main panel to the ui
		 */
		m_Img3DModule.setControlPanel(getUIKey(), m_ControlPanel);
		m_ControlPanel.setOpaque(false);

		RomexisToolBar.registerMainToolBar(m_ControlPanel,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_EXPLORER, "3D Explorer");

		/*
		 * Right toolbar panel
		 */
		int fifoIndex = 0;

		/*
		 * Tooth navigation panel (not in the viewer)
		 */
		if (!m_IsViewer) {
			// Copied into a final local because the anonymous listener cannot capture the counter,
			// which keeps changing.
			final int toothNavigFifoIndex = fifoIndex;
			m_ToothNavigator = new SegmentedToothNavigationPanel(m_Controller, null, "E");
			m_ToothNavigationLabelPanel = getExpandLabelPanel(ResImg3D.L_TOOTH_NAVIGATION, true);
			m_ToothNavigationPanel = m_ToothNavigator.getPanel();
			m_ToothNavigationPanelPadding = Box.createVerticalStrut(2);
			m_ToothNavigator.addRelatedPanel(m_ToothNavigationLabelPanel);
			m_ToothNavigator.addRelatedPanel(m_ToothNavigationPanelPadding);
			m_ToothNavigationLabelPanel.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					// A visible group closes on click. A hidden group opens only when an image is
					// loaded, so clicks before an image exists do nothing.
					if (m_ToothNavigationPanel.isVisible()) {
						m_PanelFiFo.close(toothNavigFifoIndex);
					} else {
						if (m_ImageController.imageAvailable()) {
							m_PanelFiFo.open(toothNavigFifoIndex);
						}
					}
				}
			});

			m_PanelFiFo.addElement(toothNavigFifoIndex, m_ToothNavigationPanel, m_ToothNavigationLabelPanel, 18, false);
			// Starts hidden; from here on the FIFO's open and close calls decide visibility.
			m_ToothNavigationPanel.setVisible(false);
			m_ControlPanel.add(m_ToothNavigationLabelPanel);
			m_ControlPanel.add(m_ToothNavigationPanel);
			m_ControlPanel.add(m_ToothNavigationPanelPadding);
			fifoIndex++;
		}

		/*
		 * Adjust Panel
		 */
		final int adjustFifoIndex = fifoIndex;
		m_AdjustPanel = createAdjustPanel();
		m_AdjustLabelPanel = getExpandLabelPanel(ResImg3D.L_ADJUST, true);
		// The wrapper replaces the field. The click handler reads the field at click time, and
		// addElement receives the same wrapper, so both act on it and not on the inner panel.
		m_AdjustPanel = UITools.wrapInStrutPanel(m_AdjustPanel);
		m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {

				if (m_AdjustPanel.isVisible()) {
					m_PanelFiFo.close(adjustFifoIndex);
				} else {
					// if there is an image, show the panel
					if (m_ImageController.imageAvailable()) {
						m_PanelFiFo.open(adjustFifoIndex);
					}
				}
			}
		});

		m_PanelFiFo.addElement(adjustFifoIndex, m_AdjustPanel, m_AdjustLabelPanel, 0, false);
		m_AdjustPanel.setVisible(false);
		m_ControlPanel.add(m_AdjustLabelPanel);
		m_ControlPanel.add(m_AdjustPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
		fifoIndex++;

		/*
		 * Tools Panel
		 */
		final int toolsFifoIndex = fifoIndex;
		m_EToolsPanel = createToolsPanel();
		m_EToolsLabelPanel = getExpandLabelPanel("Tools", true);
		m_EToolsPanel = UITools.wrapInStrutPanel(m_EToolsPanel);
		m_EToolsLabelPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				if (m_EToolsPanel.isVisible()) {
					m_PanelFiFo.close(toolsFifoIndex);
				} else {
					if (m_ImageController.imageAvailable()) {
						m_PanelFiFo.open(toolsFifoIndex);
					}
				}
			}
		});
		m_PanelFiFo.addElement(fifoIndex, m_EToolsPanel, m_EToolsLabelPanel, 0, false);
		m_EToolsPanel.setVisible(false);
		m_ControlPanel.add(m_EToolsLabelPanel);
		m_ControlPanel.add(m_EToolsPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
		fifoIndex++;

		// The wizard needs rendering plus either jaw tracking or segmentation. It is used right
		// after createJawSegmentationPanel, which therefore must assign jawSegmentationWizard_.
		if ((m_Img3DModule.getFeatureQueryHelper().isJawTrackingEnabled() || m_Img3DModule.isSegmentationEnabled())
				&& m_Img3DModule.isRenderingEnabled()) {

			/*
			 * Jaw seg wizard panel
			 */
			jawSegmentationFifoIndex_ = fifoIndex;
			createJawSegmentationPanel();
			jawSegmentationWizard_.setVisible(false);
			m_ControlPanel.add(jawSegmentationWizard_);
			m_PanelFiFo.addElement(jawSegmentationFifoIndex_, jawSegmentationWizard_, jawSegmentationFifoLabel_, 0,
					false);
			fifoIndex++;

		}

		/*
		 * Jaw seg trackball panel
		 */
		if (m_Img3DModule.getFeatureQueryHelper().isJawTrackingEnabled() && m_Img3DModule.isRenderingEnabled()) {
			// Takes the next slot only when jaw tracking and rendering are both enabled, so the
			// slots after it shift down by one otherwise.
			jawTrackingBallFifoIndex_ = fifoIndex;
			jawTrackingBallPanel_ = createJawTrackingBallSegmentationPanel();
			jawTrackingBallPanel_.setVisible(false);
			m_ControlPanel.add(jawTrackingBallPanel_);
			m_PanelFiFo.addElement(jawTrackingBallFifoIndex_, jawTrackingBallPanel_, jawTrackingBallFifoLabel_, 0,
					false);
			fifoIndex++;
		}

		/*
		 * Tooth Seg Panel
		 */
		if (m_Img3DModule.isSegmentationEnabled()) {
			m_ToothSegFifoIndex = fifoIndex;
			m_ToothSegmentationPanel = createToothSegmentationPanel();
			m_ToothSegmentationPanel.setVisible(false);
			m_ControlPanel.add(m_ToothSegmentationPanel);
			m_PanelFiFo.addElement(m_ToothSegFifoIndex, m_ToothSegmentationPanel, m_ToothSegmentationFiFoLabel, 0,
					false);
			fifoIndex++;
		}

		/*
		 * Annotations panel
		 */
		final int annoFifoIndex = fifoIndex;
		m_AnnotationsPanel = createAnnotationToolPanel();
		m_ToolsLabelPanel = getExpandLabelPanel(ResImg.L_ANNOTATION, true);
		m_AnnotationsPanel = UITools.wrapInStrutPanel(m_AnnotationsPanel);

		/*
		 * Mouse click
		 */
		m_ToolsLabelPanel.addMouseListener(new MouseAdapter() {
			// Unlike the other groups, Annotations opens without checking whether an image is
			// available.
			public void mousePressed(MouseEvent me) {
				// Show/hide current toolbar
				if (m_AnnotationsPanel.isVisible()) {
					m_PanelFiFo.close(annoFifoIndex);
				} else {
					m_PanelFiFo.open(annoFifoIndex);
				}
			}
		});

		m_PanelFiFo.addElement(annoFifoIndex, m_AnnotationsPanel, m_ToolsLabelPanel, 18, false);
		m_AnnotationsPanel.setVisible(false);
		m_AnnotationsPanel.setOpaque(false);
		m_ControlPanel.add(m_ToolsLabelPanel);
		m_ControlPanel.add(m_AnnotationsPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
		fifoIndex++;

		/*
		 * Check if A.I. enabled (folder)
		 */
		Path path = Paths.get("c:\\programdata\\examplevendor\\orca");
		boolean aiEnabled = Files.exists(path);
		m_AIFifoIndex = fifoIndex;

		if (aiEnabled) {
			m_AIPanel = createAIPanel();
			m_AIPanel.setVisible(false);
			m_AIPanel = UITools.wrapInStrutPanel(m_AIPanel);
			m_AILabelPanel = getExpandLabelPanel("AI Tools", true);
			m_AILabelPanel.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent me) {
					// Show/hide current toolbar
					if (m_AIPanel.isVisible()) {
						m_PanelFiFo.close(m_AIFifoIndex);
					} else {
						m_PanelFiFo.open(m_AIFifoIndex);
					}
				}
			});
			// Struts of 8 and 10 are placed around the AI panel instead of the single strut of 2
			// the other groups get.
			m_PanelFiFo.addElement(m_AIFifoIndex, m_AIPanel, m_AILabelPanel, 0, false);
			m_ControlPanel.add(m_AILabelPanel);
			m_ControlPanel.add(Box.createVerticalStrut(8));
			m_ControlPanel.add(m_AIPanel);
			m_ControlPanel.add(Box.createVerticalStrut(10));
			fifoIndex++;
		}

		/*
		 * 3D rendering panel
		 */
		if (m_RendererPanel != null) {
			final int rendFifoIndex = fifoIndex;
			m_RendLabelPanel = getExpandLabelPanel(ResImg3D.L_3D_RENDERING, true);
			m_RendPanel = createRendCntlPanel(true);

			/*
			 * Settings selection at the top of the rendering panel
			 */
			m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
			// The settings combo goes in at index 0 and a strut at index 1, so both sit above the
			// existing rendering controls before the panel is wrapped.
			m_RendPanel.add(m_RendSettingsSelectionPanel, 0);
			m_RendPanel.add(Box.createVerticalStrut(2), 1);

			/*
			 * Realign the panel (with margins)
			 */
			m_RendPanel = UITools.wrapInStrutPanel(m_RendPanel);

			/*
			 * Mouse click
			 */
			m_RendLabelPanel.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent me) {
					// Show/hide current toolbar
					if (m_RendPanel.isVisible()) {
						m_PanelFiFo.close(rendFifoIndex);
					} else {
						if (m_ImageController.imageAvailable()) {
							m_PanelFiFo.open(rendFifoIndex);
						}
					}
				}
			});

			m_PanelFiFo.addElement(rendFifoIndex, m_RendPanel, m_RendLabelPanel, 18, false);
			m_RendPanel.setVisible(false);
			m_ControlPanel.add(m_RendLabelPanel);
			m_ControlPanel.add(m_RendPanel);
			m_ControlPanel.add(Box.createVerticalStrut(2));
			fifoIndex++;
		}

		/*
		 * Object Browser
		 */
		addObjectBrowserGroup(fifoIndex);

		/*
		 * Notify every listener component that the window slider has changed
		 */
		m_WindowSliderChangeListener = new ChangeListener() {
			// Takes the new window from the label update and pairs it with the controller's
			// current level. The lookup table is rebuilt before listeners are notified, so they
			// read the updated table.
			public void stateChanged(ChangeEvent e) {

				int window = updateWindowLabel();
				int level = m_ImageController.getLevelValue();

				m_ImageController.updateLookupTable(window, level);
				m_ImageController.lookupTableChanged();

			}
		};
		m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

		/*
		 * Notify every listener component that the level slider has changed
		 */
		m_LevelSliderChangeListener = new ChangeListener() {
			// Mirrors the window listener: the new level comes from the label update and is
			// combined with the current window.
			public void stateChanged(ChangeEvent e) {

				int level = updateLevelLabel();
				int window = m_ImageController.getWindowValue();

				m_ImageController.updateLookupTable(window, level);
				m_ImageController.lookupTableChanged();

			}
		};
		m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

		m_SharpenSliderChangeListener = new ChangeListener() {
			// Sharpen is stored separately from window and level but triggers the same
			// lookup-table notification.
			public void stateChanged(ChangeEvent event) {
				int sharpen = updateSharpenLabel();
				m_ImageController.setSharpen(sharpen);
				m_ImageController.lookupTableChanged();
			}
		};
		m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

		/*
		 * Default window, level and sharpen
		 */
		setWindow(m_ImageController.getDefaultWindow() / 16);
		setLevel(m_ImageController.getDefaultLevel() / 16);
		setSharpen(m_ImageController.getDefaultSharpen());

		// Zoom mode is switched on for this UI key last, after every panel and listener exists.
		m_Controller.setZoomMode(getUIKey(), true);
	}

	int m_CenterPanelWidth = 0;
	int m_CenterPanelHeight = 0;
	
	/**
	 * Each button is registered for usage tracking under the same label as its tooltip, and all
	 * three share one launch group name.
	 */
	private Component createAIPanel() {

		JPanel basePanel = PanelFactory.createEmptyPanel(0);

		AbstractAction action = null;
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				VoxelCubeUI.this.launchOrcaAI(OrcaAI.Type.TEETH);
			}
		};
		
		m_orcaAIAlgo3DTeethLaunchButton = (JButton) ButtonFactory.createButton(
				action,
				ResImg3D.loadIcon("i_ai_segmentation.png"),
				ResImg3D.loadIcon("i_ai_segmentation_s.png"),
				ResImg3D.loadIcon("i_ai_segmentation.png"),
				"AI Tooth Segmentation",
				false,
				"OrcaAI Launch");
		
		UsageTrackingTools.register(m_orcaAIAlgo3DTeethLaunchButton, "AI Tooth Segmentation");
		basePanel.add(m_orcaAIAlgo3DTeethLaunchButton);
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				VoxelCubeUI.this.launchOrcaAI(OrcaAI.Type.BONES);
			}
		};

		m_orcaAIAlgo3DBonesLaunchButton = (JButton) ButtonFactory.createButton(
				action,
				ResImg3D.loadIcon("i_ai_jaw.png"),
				ResImg3D.loadIcon("i_ai_jaw_s.png"),
				ResImg3D.loadIcon("i_ai_jaw.png"),
				"AI Jaw Segmentation",
				false,
				"OrcaAI Launch");
		UsageTrackingTools.register(m_orcaAIAlgo3DBonesLaunchButton, "AI Jaw Segmentation");
		basePanel.add(m_orcaAIAlgo3DBonesLaunchButton);

		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				VoxelCubeUI.this.launchOrcaAI(OrcaAI.Type.NERVES);
			}
		};
		m_orcaAIAlgoCTLaunchButton = (JButton) ButtonFactory.createButton(
				action,
				ResImg3D.loadIcon("i_ai_nerve.png"),
				ResImg3D.loadIcon("i_ai_nerve_s.png"),
				ResImg3D.loadIcon("i_ai_nerve.png"),
				"AI Nerve Segmentation",
				false,
				"OrcaAI Launch");
		UsageTrackingTools.register(m_orcaAIAlgoCTLaunchButton, "AI Nerve Segmentation");
		basePanel.add(m_orcaAIAlgoCTLaunchButton);

		// Because the panel is set non-opaque just below, this background colour is not painted;
		// the panel is centred horizontally where the parent layout honours alignment.
		basePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		basePanel.setAlignmentX(0.5f);
		basePanel.setOpaque(false);
		return basePanel;
	}

	@Override
	public void setSizes() {
		Dimension dim = m_Img3DModule.getMaxSize();
		componentResized(dim);
	}

	/**
	 * Only the height limits the panel FIFO; the width is stored alongside it. The FIFO may not
	 * exist yet on early resize events, hence the null check.
	 */
	public void componentResized(Dimension size) {
		m_CenterPanelWidth = size.width;
		m_CenterPanelHeight = size.height;

		if (null != m_PanelFiFo)
			m_PanelFiFo.setMaxSize(m_CenterPanelHeight);
		m_RestoringNeeded = true;
		restorePanels(false, false);
	}

	int times = 0;
	@Override
	public void openDefaultPanels(){
		// Walks from the last panel down to index 0. If getPanelCount returns 0, max is -1 and
		// nothing opens.
		int max = this.m_PanelFiFo.getPanelCount()-1;
		// opens every panel except the segmentation and tracking ones, the first panel always
		for(int i=max; i>=0; i--){
			// Checked before the skip test so the first panel opens even when a skip index is
			// still 0. Example: with 5 panels, m_ToothSegFifoIndex 3 and the other two 0, panels
			// 4, 2, 1 and 0 are opened.
			if(i==0){
				m_PanelFiFo.open(0);
				continue;
			}
			if(i ==this.m_ToothSegFifoIndex||i==this.jawSegmentationFifoIndex_|| i == this.jawTrackingBallFifoIndex_){
				continue;
			}
			else
				m_PanelFiFo.open(i);
		}
	}

	@Override
	protected JPanel createRendPanel(boolean addRenderer) {


		JPanel basePanel = PanelFactory.createEmptyPanel(0);
        // With addRenderer false the returned panel is empty, so the caller must place
        // m_RendererPanel itself.
        if( addRenderer)
			basePanel.add(m_RendererPanel);

		return (basePanel);
	}
	
	@Override
	protected void updateRenderingPlaneVisibility() {

		// The renderer shows each explorer plane according to its own toggle.
		m_RendererPanel.onShowExplorerPlanes(m_ButtonXPlane.isSelected(),
												m_ButtonYPlane.isSelected(),
												m_ButtonZPlane.isSelected());
		// The combined XYZ toggle is selected only while all three single-plane toggles are
		// selected.
		m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected()
											&& m_ButtonYPlane.isSelected()
											&& m_ButtonZPlane.isSelected());
	}



	/**
	 * The buttons and listeners are only created here; resetViewSwitchButtons attaches the
	 * listeners, so it must run after this method.
	 */
	private void createViewSwitchButtons() {
		m_ButtonVFront = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_front_32.png"),
				ResImg3D.loadIcon("i_skull_front_32_s.png"),
				ResImg3D.loadIcon("i_skull_front_32_h.png"),
				null, "ResOrtho.TIP_VIEW_FRONT", true);
		m_FrontVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Front and back form a pair: choosing one clears the other, and the mirrorView
				// flag on the Y axis tells them apart.
				m_ButtonVBack.setSelected(false);
				m_Controller.mirrorView("Y", true);
			}
		};

		m_ButtonVBack = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_back_32.png"),
				ResImg3D.loadIcon("i_skull_back_32_s.png"),
				ResImg3D.loadIcon("i_skull_back_32_h.png"),
				null, "ResOrtho.TIP_VIEW_BACK", true);
		m_BackVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_ButtonVFront.setSelected(false);
				m_Controller.mirrorView("Y", false);
			}
		};

		m_ButtonVLeft = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_left_32.png"),
				ResImg3D.loadIcon("i_skull_left_32_s.png"),
				ResImg3D.loadIcon("i_skull_left_32_h.png"),
				null, "ResOrtho.TIP_VIEW_LEFT", true);
		m_ButtonVLeft.setAlignmentY(0.0f);
		m_LeftVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Left mirrors two axes (Y and X), while right mirrors only X with the opposite
				// flag.
				m_ButtonVRight.setSelected(false);
				m_Controller.mirrorView("Y", true);
				m_Controller.mirrorView("X", true);
			}
		};

		m_ButtonVRight = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_right_32.png"),
				ResImg3D.loadIcon("i_skull_right_32_s.png"),
				ResImg3D.loadIcon("i_skull_right_32_h.png"),
				null, "ResOrtho.TIP_VIEW_RIGHT", true);
		m_ButtonVRight.setAlignmentY(0.0f);
		m_RightVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_ButtonVLeft.setSelected(false);
				m_Controller.mirrorView("X", false);
			}
		};

		m_ButtonVUp = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_top_32.png"),
				ResImg3D.loadIcon("i_skull_top_32_s.png"),
				ResImg3D.loadIcon("i_skull_top_32_h.png"),
				null, "ResOrtho.TIP_VIEW_TOP", true);
		m_ButtonVUp.setAlignmentY(0.0f);
		m_UpVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_ButtonVDown.setSelected(false);
				m_Controller.mirrorView("Z", true);
			}
		};

		m_ButtonVDown = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_bottom_32.png"),
				ResImg3D.loadIcon("i_skull_bottom_32_s.png"),
				ResImg3D.loadIcon("i_skull_bottom_32_h.png"),
				null, "ResOrtho.TIP_VIEW_BOTTOM", true);
		m_ButtonVDown.setAlignmentY(0.0f);
		m_DownVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_ButtonVUp.setSelected(false);
				m_Controller.mirrorView("Z", false);
			}
		};
	}

	private void resetViewSwitchButtons() {

		// Every listener is removed before it is added back, so calling this method more than once
		// leaves each listener registered only once.
		m_ButtonVLeft.removeActionListener(m_LeftVListener);
		m_ButtonVRight.removeActionListener(m_RightVListener);
		m_ButtonVUp.removeActionListener(m_UpVListener);
		m_ButtonVDown.removeActionListener(m_DownVListener);
		m_ButtonVFront.removeActionListener(m_FrontVListener);
		m_ButtonVBack.removeActionListener(m_BackVListener);

		// Default orientation: left, up and front selected, with their opposites cleared.
		m_ButtonVLeft.setSelected(true);
		m_ButtonVRight.setSelected(false);
		m_ButtonVUp.setSelected(true);
		m_ButtonVDown.setSelected(false);
		m_ButtonVFront.setSelected(true);
		m_ButtonVBack.setSelected(false);

		m_ButtonVLeft.addActionListener(m_LeftVListener);
		m_ButtonVRight.addActionListener(m_RightVListener);
		m_ButtonVUp.addActionListener(m_UpVListener);
		m_ButtonVDown.addActionListener(m_DownVListener);
		m_ButtonVFront.addActionListener(m_FrontVListener);
		m_ButtonVBack.addActionListener(m_BackVListener);

	}

	@Override
	public Model2D getCurrentModel2D() {
		return (m_CurrentModel2D);
	}

	@Override
	public void deleteCurrentModel2D() {
		// Deletion happens only for a model whose viewType() is true. The view is looked up by
		// this UI's key and the model's annotation number, and a null model does nothing.
		if ((null != m_CurrentModel2D) && m_CurrentModel2D.viewType()) {
			CView3d view = m_Controller.getView(getUIKey(), m_CurrentModel2D.getAnnotationNumber());
			deleteView(view);
		}
	}
	
	/**
	 * Sets view 
	 * @param cubeId : Cube id
	 * @param cview : View to set
	 * @param adjustGenerationState : Should generation state be tested?
	 * @param setsliders : Set slider values?
	 */
	@Override
	public void setView(int cubeId, CView3d cview, boolean adjustGenerationState, boolean setsliders) {
		// Generation is switched off first so the many controller calls below do not each trigger
		// a recompute; it is switched back on at the end only when adjustGenerationState is true.
		View3d view = cview.getView3d();
		// Set current generation state for preventing useless computings
		m_Controller.setGenerationState(getUIKey(), false);
		
		// Set slice view innitial cube
		m_Orientations[0].setView(cview);
		m_Orientations[0].cubeTurned(true);
		
		// Set units from view
		int type = Integer.valueOf(view.getViewType()).intValue();
		// Gamma, lookup table and sharpen come from the view only for view types other than 4.
		if (type != 4) {
			double dv = view.getViewGamma();
			// A gamma of zero or below leaves the current gamma untouched.
			if(dv>0)
				m_ImageController.setGammaValue(view.getViewGamma());
			// Set lut - if level is below zero, attributes are not set
			int level = view.getViewLevel();
			int window = view.getViewWindow();
			// Sharpen is read from attribute 22 under this UI's key and defaults to 0 when the
			// view has none.
			ViewAttrib viewAttr = cview.getViewAttribute(22, getUIKey());
			int sharpen = 0;
			if (viewAttr!=null)
				sharpen = viewAttr.getIntValue();
			// Level and window give the lookup bounds, for example level 400 and window 200 give
			// 300 to 500; a negative level or window skips the update and only logs when sliders
			// were requested.
			if (setsliders && level >= 0 && window >= 0) {
				m_ImageController.updateLookupTable(level - window/2,
						level + window/2,
						dv);
				m_ImageController.setSharpen(sharpen);
				m_ImageController.lookupTableChanged();
			} else if(setsliders)
				RxLogWriter.LOG.debug("VoxelCubeUI:setView:View has bad level and window values");
		}
		
		ViewAttrib viewAttr = null;
		try {
			String[] sp = view.getViewName().split(":");
			// View types 1, 2 and 7 restore per-axis distance, thickness, mirroring and grid size,
			// and then the renderer and sub-view attributes.
			if ((type == 2) || (type == 1) || (type == 7)) {
				try {
					// The Z distance and thickness attributes are optional and are skipped when
					// absent, whereas the later lookups have no null check.
					viewAttr = cview.getViewAttribute(5, "Z");
					if (viewAttr!=null)
						m_Controller.adjustDistance(
								viewAttr.getDoubleValue(),
								false,
								"Z");
					
					viewAttr = cview.getViewAttribute(4, "Z");
					if (viewAttr!=null)
						m_Controller.adjustThickness(
								viewAttr.getDoubleValue(), 
								false,
								"Z");
					
					// A missing mirror attribute clears mirroring for that axis, so a previous
					// view's mirroring never carries over.
					viewAttr = cview.getViewAttribute(54, "X");
					if (viewAttr!=null)
						m_Controller.mirrorView("X",viewAttr.getIntValue() == 1);
					else
						m_Controller.mirrorView("X", false);
					
					viewAttr = cview.getViewAttribute(54, "Y");
					if (viewAttr!=null)
						m_Controller.mirrorView("Y",viewAttr.getIntValue() == 1);
					else
						m_Controller.mirrorView("Y", false);
					
					viewAttr = cview.getViewAttribute(54, "Z");
					if (viewAttr!=null)
						m_Controller.mirrorView("Z",viewAttr.getIntValue() == 1);
					else
						m_Controller.mirrorView("Z", false);
					
					// Grid size comes from attribute 6 divided by attribute 7; for example 6 and 2
					// pass 3 and 2 to setGridSize. A missing attribute here makes getIntValue()
					// throw the NullPointerException handled below.
					viewAttr = cview.getViewAttribute(6, "Z");
					int panelCnt = viewAttr.getIntValue();
					viewAttr = cview.getViewAttribute(7, "Z");
					int rowCnt = viewAttr.getIntValue();
					m_PanelZ.setGridSize(
							panelCnt / rowCnt, 
							rowCnt, 
							true);

					// Y and X attributes are read without null checks, so any one that is missing
					// lands in the catch below.
					viewAttr = cview.getViewAttribute(5, "Y");
					m_Controller.adjustDistance(
							viewAttr.getDoubleValue(),
							false,
							"Y");
				
					viewAttr = cview.getViewAttribute(4, "Y");
					m_Controller.adjustThickness(
							viewAttr.getDoubleValue(),
							false,
							"Y");
					
					viewAttr = cview.getViewAttribute(6, "Y");
					panelCnt = viewAttr.getIntValue();
					viewAttr = cview.getViewAttribute(7, "Y");
					rowCnt = viewAttr.getIntValue();
					m_PanelY.setGridSize(
							panelCnt / rowCnt, 
							rowCnt, 
							true);

					viewAttr = cview.getViewAttribute(5, "X");
					m_Controller.adjustDistance(
							viewAttr.getDoubleValue(),
							false,
							"X");
				
					viewAttr = cview.getViewAttribute(4, "X");
					m_Controller.adjustThickness(	
							viewAttr.getDoubleValue(),
							false,
							"X");
					
					viewAttr = cview.getViewAttribute(6, "X");
					panelCnt = viewAttr.getIntValue();
					viewAttr = cview.getViewAttribute(7, "X");
					rowCnt = viewAttr.getIntValue();
					m_PanelX.setGridSize(
							panelCnt / rowCnt, 
							rowCnt, 
							true);	
				} catch(java.lang.NullPointerException n) {
					// Fallback for a missing attribute: distance 2 and a 1x1 grid on every axis.
					// This overwrites values already applied before the exception, while thickness
					// and mirroring keep what was set.
					RxLogWriter.LOG.error(n);
					m_Controller.adjustDistance(2,
							false,
							"X");
					m_PanelX.setGridSize(1,1, true);

					m_Controller.adjustDistance(2,
							false,
							"Y");
					m_PanelY.setGridSize(1,1, true);

					m_Controller.adjustDistance(2,
							false,
							"Z");
					m_PanelZ.setGridSize(1,1, true);
				}
				// Renderer and sub-view attributes are restored only for these view types, never
				// for type 4.
				setRendViewAttributes(cview);
				setViewSubAttributes(cview);
			}
			else
				if (type == 4) {
					try {
						// Set 3-dimensional grid sizes etc
						String key = sp[1];
						if (key.endsWith("Z") || key.equals(getUIKey())) {
							viewAttr = cview.getViewAttribute(5, "Z");
							m_Controller.adjustDistance(
									viewAttr.getDoubleValue(),
									false,
									"Z");
						
							viewAttr = cview.getViewAttribute(4, "Z");
							m_Controller.adjustThickness(
									viewAttr.getDoubleValue(),
									false,
									"Z");
							
							viewAttr = cview.getViewAttribute(6, "Z");
							int panelCnt = viewAttr.getIntValue();
							viewAttr = cview.getViewAttribute(7, "Z");
							int rowCnt = viewAttr.getIntValue();
							m_PanelZ.setGridSize(
									panelCnt / rowCnt, 
									rowCnt, 
									true);
						}
						if (key.endsWith("Y") || key.equals(getUIKey())) {
							viewAttr = cview.getViewAttribute(5, "Y");
							m_Controller.adjustDistance(
									viewAttr.getDoubleValue(),
									false,
									"Y");
						
							viewAttr = cview.getViewAttribute(4, "Y");
							m_Controller.adjustThickness(
									viewAttr.getDoubleValue(),
									false,
									"Y");
							
							viewAttr = cview.getViewAttribute(6, "Y");
							int panelCnt = viewAttr.getIntValue();
							viewAttr = cview.getViewAttribute(7, "Y");
							int rowCnt = viewAttr.getIntValue();
							m_PanelY.setGridSize(
									panelCnt / rowCnt, 
									rowCnt, 
									true);
						}
						if (key.endsWith("X") || key.equals(getUIKey())) {
							viewAttr = cview.getViewAttribute(5, "X");
							m_Controller.adjustDistance(
									viewAttr.getDoubleValue(),
									false,
									"X");
						
							viewAttr = cview.getViewAttribute(4, "X");
							m_Controller.adjustThickness(	
									viewAttr.getDoubleValue(),
									false,
									"X");
							
							viewAttr = cview.getViewAttribute(6, "X");
							int panelCnt = viewAttr.getIntValue();
							viewAttr = cview.getViewAttribute(7, "X");
							int rowCnt = viewAttr.getIntValue();
							m_PanelX.setGridSize(
									panelCnt / rowCnt,
									rowCnt, 
									true);	
						}
					} catch(java.lang.NullPointerException n) {  //If view does not have the value, set default value
						// Fallback for type 4 views also resets thickness to 0.3 on every axis,
						// unlike the branch above.
						RxLogWriter.LOG.error(n);
						m_Controller.adjustDistance(2,
								false,
								"X");
						m_Controller.adjustThickness(0.3,
								false,
								"X");
						m_PanelX.setGridSize(1, 1, true);
						
						m_Controller.adjustDistance(2,
								false,
								"Y");
						m_Controller.adjustThickness(0.3,
								false,
								"Y");
						m_PanelY.setGridSize(1, 1, true);
						
						m_Controller.adjustDistance(2,
								false,
								"Z");
						m_Controller.adjustThickness(0.3,
								false,
								"Z");
						m_PanelZ.setGridSize(1, 1, true);

					}
				}
			// reset slice views
			viewAttr = cview.getViewAttribute(23, "X");
			// Attribute 23 takes priority as the slice position; otherwise the view's own slice
			// value is used only when it is zero or greater.
			if (viewAttr!=null) {
				double slice = viewAttr.getDoubleValue();
				m_Controller.sliceChange("X",
						slice, 
						false);
			} else if (view.getSliceX()>=0)
				m_Controller.sliceChange("X", view.getSliceX(), false);
			viewAttr = cview.getViewAttribute(23, "Y");
			if (viewAttr!=null) {
				double slice = viewAttr.getDoubleValue();
				m_Controller.sliceChange("Y",
						slice, 
						false);
			} else if (view.getSliceY()>=0)
				m_Controller.sliceChange("Y",
						view.getSliceY(), 
						false);
			viewAttr = cview.getViewAttribute(23, "Z");
			if (viewAttr!=null) {
				double slice = viewAttr.getDoubleValue();
				m_Controller.sliceChange("Z",
						slice, 
						false);
			} else if (view.getSliceZ()>=0)
				m_Controller.sliceChange("Z",
						view.getSliceZ(), 
						false);
			
			// Jaw objects are reset after all slices have been moved.
			m_Controller.resetJawObjects();
		} catch (Exception e) {
			// Any other failure is logged rather than thrown, so the generation state below is
			// still restored.
			RxLogWriter.LOG.catching(e);
		}
		
		// Set generation state back
		if (adjustGenerationState)
			m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
	}
	
	/** Set sub values */
	private void setViewSubAttributes(CView3d cview)
	{
		// For every slice-view option ID, each stored attribute is forwarded to the controller
		// with its module key.
		final int[] ViewAttrList = SliceViewOptions.SLICEVIEWOPTS;
		for(int attrId : ViewAttrList)
		{
			ArrayList<ViewAttrib> viewAttrList = cview.getViewAttributeList(attrId);
			for(ViewAttrib att : viewAttrList)
			{
				String moduleKey = att.getModuleKey();
				double subVal = att.getDoubleValue();
				// Stored view positions are offset by 1000, so position 1003 becomes sub-view 3.
				int subPos = att.getViewPosition()-1000;
				m_Controller.setStoredSubViewValue(subPos, attrId, subVal, moduleKey);
			}
		}
	}
	
	/**
	 * Get visible panel numbers for single image 
	 */
	@Override
	protected ArrayList<Integer> getVisiblePanelPositions(String moduleKey) {
		// A key other than "X", "Y" or "Z" yields an empty list.
		ArrayList<Integer> panelIds = new ArrayList<Integer>();
		if (moduleKey.equals("X")) {
			panelIds = m_PanelX.getVisiblePanelPositions();
		} else if (moduleKey.equals("Y")) {
			panelIds = m_PanelY.getVisiblePanelPositions();
		} else if (moduleKey.equals("Z")) {
			panelIds = m_PanelZ.getVisiblePanelPositions();
		}
		return panelIds;
	}
	
	/** Make UI visible or not. If visible, clean caches */
	@Override
	public void setVisible(boolean aFlag) {
		// Image caches are cleared only when showing, before the component becomes visible, so
		// stale images are never painted.
		if (aFlag) {
			m_PanelX.resetImageCaches();
			m_PanelY.resetImageCaches();
			m_PanelZ.resetImageCaches();
		}
		super.setVisible(aFlag);
	}

	/**
	 * Set cursor back to default when tool is inactivated
	 */
	private void resetCursor() {
		// A null cursor makes each component use its parent's cursor.
		setCursor(null);
		m_PanelX.setCursor(null);
		m_PanelY.setCursor(null);
		m_PanelZ.setCursor(null);
	}
	
	/**
	 * Sets view back to default 
	 */
	@Override
	public void resetView() {
		// Generation stays off while every default below is applied, so nothing recomputes on
		// intermediate states.
		m_Controller.setGenerationState(getUIKey(), false);
		
		// Reset cube orientations
		m_Orientations[0].resetView(true);
		m_Orientations[0].cubeTurned(true);
		m_Controller.resetJawTracking();
		
		if (m_RendererPanel != null) {
			m_RendererPanel.resetCropRawImage();
			m_ImageController.setDefaultRendValues(0);
			updateRendSliderValues();
			updateRendValues();
			m_RendererPanel.updateViewOperations();
			// doClick() is used instead of setSelected(false) so the button's action listeners run
			// and leave anatomic mode.
			if (m_AnatomicModeButton.isSelected())
				m_AnatomicModeButton.doClick();
		}
		
		// Set default values for lut
		m_ImageController.setDefaultLevels();
		// Resampling combo returns to index 2.
		m_ComboResample.setSelectedIndex(2);
		
		// The controller's default view is set before the per-axis thickness, distance and grid
		// defaults that follow.
		m_Controller.setDefaultView(getUIKey());
		
		// Default thickness, distance and grid size
		setDefaultThicknessValues("X");
		setDefaultThicknessValues("Y");
		setDefaultThicknessValues("Z");
		setDefaultDistanceValues("X");
		setDefaultDistanceValues("Y");
		setDefaultDistanceValues("Z");
		setDefaultGridSize("X");
		setDefaultGridSize("Y");
		setDefaultGridSize("Z");
		
		// Set default zoom and overlay and cube edit mode
		m_Controller.setZoomMode(getUIKey(), true);
		// Overlay and zoom are set both in the controller and on their toggle buttons so the two
		// stay in step.
		m_Controller.showOverlay(getUIKey(), true);
		m_ButtonShowOLns.setSelected(true);
		m_ButtonZoom.setSelected(true);
		// Set generation state back
		m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
		// Select edit cube tool if no jaw tracking or tooth segmentation is active
		if (!jawSegmentationIsOn() && !toothSegmentationIsOn()) {
			// The edit cube tool is chosen only when neither jaw nor tooth segmentation is active,
			// so it does not replace those tools.
			m_EditCubeButton.setSelected(true);
			m_Controller.setCubeEditMode(getUIKey(), true, 0);
		}
		// Panel layout is restored last, after generation has been re-enabled.
		restorePanels();
	}
	
	/** Returns current image 
	 * @return : Current image */
	@Override
	public CImage getCurrentImage() {
		return m_ImageController.getCImage();
	}
	
	/** Sets image visible */
	@Override
	protected void setImageVisible() {
		// Generation is off during the reload and is restored only when an image is available;
		// otherwise it stays off.
		m_Controller.setGenerationState(getUIKey(), false);
		if (m_ImageController.imageAvailable()) {
			if (m_RendererPanel!=null)
				m_RendererPanel.updateImageParameters();
			double pixelSize = m_ImageController.getPixelSizeMM();
			int id = m_ImageController.getCImage().getImageID();
			
			// Everything inside runs only when the image ID changes, so showing the same image
			// again just restores generation.
			if (m_CurrentImageId != id) {
				m_CurrentImageId = id;
				if(pixelSize>0){
					// Update resampling values according to loaded image
					int index = m_ImageController.getThickness() - 1;
					// Resampling values are set for index thickness minus 1, for example thickness
					// 3 gives index 2; the true flag is passed only when the pixel size differs
					// from the one stored earlier, which is then updated.
					if(pixelSize != m_PixelSize)
					{
						m_PixelSize = pixelSize;
						setResamplingValues(index, true);
					}
					else
						setResamplingValues(index, false);
				}
				// A pending cropped raw image is pushed into the renderer once and then cleared.
				if (m_RendererPanel!=null && m_RendererPanel.getCropRawImage()!=null) {
					m_RendererPanel.setImageToRenderer(m_RendererPanel.getCropRawImage());
					m_RendererPanel.resetCropRawImage();
				}
				
				// Controller data is reset before stored values are queued, so the queued
				// setView() or resetView() works on clean data.
				m_Controller.resetData(getUIKey());
				setStoredValues();
				if(m_ImageController.getSoftTissueOverlay(0)!=null && m_RendererPanel!=null)
					m_RendererPanel.updateSoftTissueOverlay(m_ImageController.getSoftTissueOverlay(0), false);
				updateViews();
				openDefaultPanels();
				
			}
			m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
		}	
	}
	
	/**
	 * Set default edit state 
	 */
	@Override
	public void setDefaultEditState() {
		m_Controller.setDefaultEditState(getUIKey());
	}
	
	/**
	 * Updates views to image object
	 */
	@Override
	public void updateViews() {
		
		CImage image = m_ImageController.getCImage();
		if (image!=null) {
			// Active annotations and active 3D views of the current image are matched here; with
			// no image, nothing is updated.
			LinkedList<CAnnotation> cAnnotations = image.getActiveCAnnotations();
			Hashtable<CView3d, CAnnotation> annotations = new Hashtable<CView3d, CAnnotation>();
			LinkedList<CView3d> views = image.getActive3DViews();
			Vector<CView3d> userViews = new Vector<CView3d>();
			
			int viewId = 0;
			// Iterate views and load views if users views
			for (CView3d view : views) {
				// Type 4 views are matched to annotations, and they are skipped entirely when the
				// image has no active annotations.
				if (view.getViewType() == 4) {
					if (cAnnotations == null)
						continue;
					viewId = view.getViewID();
					String[] sp = view.getViewName().split(":");
					// Only names with at least three colon-separated fields qualify; the first
					// field is the annotation number and the second is the module key.
					if ((sp.length > 2)) {
						String moduleKey = sp[1];
						if (Constant3D.keyOfExplorer(moduleKey)) {
							if (cAnnotations == null)
								continue;
							int annoNum = Integer.parseInt(sp[0]);
							CAnnotation numbered = null;
							// Try to get annotation by view id
							if (viewId!=0) {								
								// A nonzero view ID stored in an annotation matches before the
								// annotation number is used.
								int viewIdAnno = 0;
								for (CAnnotation anno2 : cAnnotations) {
									viewIdAnno = anno2.getAnnotation().getViewID();
									if ((viewIdAnno!=0) && (viewId==viewIdAnno)) {
										numbered = anno2;
										break;
									}
								}
							}
							// Otherwise get annotation by number
							if (numbered==null) {
								// Fallback match by number among annotations whose status is not
								// 3. When the updated dates differ, the view is marked with status
								// 3 instead, and the search stops at the first number match either
								// way.
								for (CAnnotation anno2 : cAnnotations) {
									if (anno2.getAnnotationNumber()==annoNum &&
										anno2.getStatus()!=3) {
										// Check edit date of annotation and view
										if (anno2.getAnnotation().getUpdatedDate() == view.getView3d().getUpdatedDate()) {
											numbered = anno2;
										} else
											// Mark delete view
											view.setStatus(3);
										break;
									}
								}
							}
							if (numbered!=null) {
								int num = numbered.getAnnotationNumber();
								boolean add = true;
								CView3d brokenView = null;
								// Each annotation number may belong to only one view. On a clash
								// the earlier view is removed and both views get status 3, the
								// annotation is set deleted, and the new view is never added.
								for (CView3d cv : annotations.keySet()) {
									CAnnotation cann = annotations.get(cv);
									if (cann.getAnnotationNumber()==num) {
										// Annotation number already in use
										add = false;
										brokenView = cv;
										break;
									}
								}
								if (add)
									annotations.put(view, numbered);
								if (brokenView!=null) {
									// Mark delete view 
									annotations.remove(brokenView);
									brokenView.setStatus(3);
									numbered.setDeleted();
									view.setStatus(3);
								}
							}	
						}
					}
				} else if (view.getViewType() == 1) {
					// Type 1 views with an explorer module key in their second name field are
					// collected as user views.
					String[] sp = view.getViewName().split(":");
					if ((sp.length > 1)) {
						String moduleKey = sp[1];
						if (Constant3D.keyOfExplorer(moduleKey)) {
							userViews.add(view);
						}
					}
				}
			}

			Hashtable<CView3d, CAnnotation> annos = annotations;
			// The same annotation map goes to the controller and to the annotation button group,
			// so both show the same pairs.
			m_Controller.setAnnotations(getUIKey(), annos);
			m_AnnotationObjBGrp.updateAnnotations(annotations);
			m_ViewObjBGrp.updateViews(userViews);
		}
		image = null;
	}
	
	
	/**
	 * Load default values or stored values for views
	 */
	public void setStoredValues()
	{
		// Defaults are used unless a type 2 view is found among the controller's views.
		boolean useDefaults = true;
		LinkedList<CView3d> views = m_ImageController.getViews(true);
		
		if(views!= null)
		{
			for(final CView3d view : views)
			{
				if(view.getViewType() == 2)
				{
					// Only the first type 2 view is applied, later on the event dispatch thread,
					// with setView() told to set sliders but not to restore generation state.
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							setView(0, view, false, true);
						}
					});
					useDefaults = false;
					break;
				}
			}
		}
		// With no type 2 view, or a null view list, a full resetView() is queued instead.
		if(useDefaults)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					resetView();
				}
			});
		}
	}
	
	/**
	 * Get lookup table 
	 * @return  Lookup table
	 */
	@Override
	public int[] getLookupTable() {
		// Get clean lookup table from image operator
		return m_ImageController.getRGBLookupTable();
		
	}
	
	/**
	 * Refresh lookup table
	 */
	@Override
	public void refreshLookupTable() {

		// The current window and level are passed back to rebuild the table, then the controller
		// is notified for this UI key.
		int window = m_ImageController.getWindowValue();
		int level = m_ImageController.getLevelValue();
		m_ImageController.updateLookupTable(window, level);
		
		m_Controller.lookupTableChanged(getUIKey());
	}
	
	/**
	 * Are to reconstruct 2D image
	 */
	@Override
	public boolean reReconstruct() 
	{
		// Returns the public flag as-is; nothing in this class sets it.
		return m_ReReconstruct;
	}
	
	/**
	 * User wishes to use HU values
	 */
	@Override
	public boolean useHUCorrection() 
	{
		return m_HUCorrection;
	}
	
	/**
	 * Get ActionController 
	 * @return Action controller
	 */
	@Override
	public ActionController getController() 
	{
		return m_Controller;
	}

	@Override
	public void lookupTableChanged()
	{
		// Forwards with this UI's key so the controller can tell which view's lookup table
		// changed.
		m_Controller.lookupTableChanged(getUIKey());
	}

	/**
	 * Gets the panel specified by the key.
	 * 
	 * @param key
	 *            The key for the panel.
	 * @return The panel.
	 */
	public SlicePanel getPanel(String key)
	{
		// Matching uses contains and the first test wins, so "XY" resolves to the X panel; a key
		// with none of the four letters throws.
		if (key.contains("X"))
			return (SlicePanel)m_PanelX.getPanel();
		else if (key.contains("Y"))
			return (SlicePanel) m_PanelY.getPanel();
		else if (key.contains("Z"))
			return (SlicePanel) m_PanelZ.getPanel();
		else if (key.contains("R"))
			return (SlicePanel) m_PanelZ.getPanel();			
		else
			throw new IllegalArgumentException();
	}

	/**
	 * Gets the panel for the given direction.
	 * 
	 * @param dir
	 *            The direction.
	 * @return The panel.
	 */
	@Override
	public SlicePanel getPanel(Object dir)
	{
		// Directions are compared by identity (==), so only the CubeOrientation constants
		// themselves match; any other object, including null, throws.
		if (dir == CubeOrientation.DIR_X)
			return (SlicePanel) m_PanelX.getPanel();
		else if (dir == CubeOrientation.DIR_Y)
			return (SlicePanel) m_PanelY.getPanel();
		else if (dir == CubeOrientation.DIR_Z)
			return (SlicePanel) m_PanelZ.getPanel();
		else
			throw new IllegalArgumentException();
	}

	/**
	 * Gets the current slice for the given direction.
	 * 
	 * @param dir
	 *            The direction.
	 * @return The slice.
	 */
	@Override
	public int getSlice(Object dir)
	{
		if (dir == CubeOrientation.DIR_X)
			return m_PanelX.getSlice();
		else if (dir == CubeOrientation.DIR_Y)
			return m_PanelY.getSlice();
		else if (dir == CubeOrientation.DIR_Z)
			return m_PanelZ.getSlice();
		else
			throw new IllegalArgumentException();
	}
	
	/**
	 * Gets the context help code.
	 * 
	 * @return The context help code.
	 */
	@Override
	public int getHelpCode()
	{
		return 540;
	}

	/**
	 * Gets the rendering threshold slider.
	 * 
	 * @return The rendering threshold slider.
	 */
	public JSlider getRenderingThresholdSlider()
	{
		return m_RendThresholdSlider;
	}

	private void maximizeX()
	{
		maximizeComponent(m_ContainerX);
	}

  /**
   * Reset to 0 whenever render removal mode is switched on.
   */
	/**
	 * Moves 0 to 1 to 2 through maximizeComponent, and back to 0 through restorePanels or when a
	 * different container is maximized at step 1.
	 */
	int m_TwoStepOn = 0; // 0: not maximized, 1: all panels visible, 2: one panel visible (maximized)

	/**
	 * Remembers which container took the first step, so a request for another container starts
	 * over at step 0.
	 */
	JPanel m_TwoStepPanel = null;

	public void maximizeRenderingPanel(boolean exitSeedPointMode, double zoom)
	{
		// A zoom of -1 leaves the ray tracing zoom unchanged.
		if(zoom != -1) {
			m_RendererPanel.getRayTracingPanel().setZoom(zoom);
		}
		// Forcing the state chooses the outcome of the call below: state 0 gives the first
		// maximize step, and state 2 makes maximizeComponent restore the default layout instead.
		if (exitSeedPointMode) {
			m_TwoStepOn = 0;
		} else {
			m_TwoStepOn = 2;
		}
		
	
		maximizeComponent(m_ContainerR);
	}

	private void maximizeComponent(JPanel container)
	{
		// Without an image, layout requests are ignored and the state counter is left unchanged.
		if (!m_ImageController.imageAvailable())
			return;
		
		// At step 2 a further request toggles back. Passing stillNeeded=false clears
		// m_RestoringNeeded after this restore, and restorePanels resets m_TwoStepOn to 0.
		if (m_TwoStepOn == 2) {
			m_RestoringNeeded = true;

			restorePanels(true, false);

			return;
		}
		
		if (m_TwoStepOn == 1 && m_TwoStepPanel != container) {
			m_TwoStepOn = 0;
		}
	
		// Sizes come from the stored centre panel size. For example, w=1200 and h=900 give side
		// panels of 300x300 (d), a minimum of 10x300 (d3) and a main panel of 900x900 (d2). Until
		// those fields are set they are 0, and every size is 0.
		final int w = m_CenterPanelWidth;
		final int h = m_CenterPanelHeight;
		final int width = w / 2;
		final int height = h / 3;
		Dimension d = new Dimension(height, height);
		Dimension d3 = new Dimension(10, h/3);
		Dimension d2 = new Dimension(w-height, h);

		if (m_TwoStepOn == 0) {
			// first step: the container goes to the left, the other panels stay visible on the right
			m_TwoStepOn++;
			m_TwoStepPanel = container;
			// The left column is emptied first because a Swing component has only one parent;
			// adding a container here takes it out of whichever column held it.
			m_CenterPanelLeft.removeAll();
			m_CenterPanelLeft.add(container);

			m_CenterPanelRight.removeAll();

			// The other containers are stacked in the right column in the order Y, X, Z, R, each
			// capped at the h/3 square.
			if (container != m_ContainerY) {
				m_CenterPanelRight.add(m_ContainerY);
				m_ContainerY.setMinimumSize(d3);
				m_ContainerY.setPreferredSize(d);
				m_ContainerY.setMaximumSize(d);
			}

			if (container != m_ContainerX) {
				m_CenterPanelRight.add(m_ContainerX);
				m_ContainerX.setMinimumSize(d3);
				m_ContainerX.setPreferredSize(d);
				m_ContainerX.setMaximumSize(d);
			}

			if (container != m_ContainerZ) {
				m_CenterPanelRight.add(m_ContainerZ);
				m_ContainerZ.setMinimumSize(d3);
				m_ContainerZ.setPreferredSize(d);
				m_ContainerZ.setMaximumSize(d);
			} 
		   if(m_ContainerR != null) {		
			   if(container != m_ContainerR) {
				    m_CenterPanelRight.add(m_ContainerR);
					m_ContainerR.setMinimumSize(d3);
					m_ContainerR.setPreferredSize(d);
					m_ContainerR.setMaximumSize(d);
			   }
			}
		   container.setPreferredSize(d2);
		   container.setMaximumSize(d2);

			// The nested invokeLater first resets the maximize button state of the moved panel.
			// Only on the following pass, after the new sizes are laid out, does it notify the
			// controller and refresh ray tracing.
			revalidate();

			SwingUtilities.invokeLater(() -> {
				
				if (container == m_ContainerY)
					m_PanelY.setMaximizeButtonState(false);
				if (container == m_ContainerX)
					m_PanelX.setMaximizeButtonState(false);
				if (container == m_ContainerZ)
					m_PanelZ.setMaximizeButtonState(false);
				if (m_ContainerR != null && container == m_ContainerR) {
					m_RendererPanel.setIsMaximized(false);
				}
				SwingUtilities.invokeLater(() -> {
					
					m_Controller.panelResized(getUIKey());
				
				if (m_ContainerR != null) {
					m_RendererPanel.updateRaytracing();
				}
				});
			});
			// Returning here keeps step 1 from falling through into step 2 in the same call.
			return;
		} else {
			// Step 2 hides the other containers rather than removing them, so the step 1 column
			// arrangement stays in place for the next restore.
			if (container != m_ContainerX)
				m_ContainerX.setVisible(false);
			if (container != m_ContainerY)
				m_ContainerY.setVisible(false);
			if (container != m_ContainerZ)
				m_ContainerZ.setVisible(false);
			
			if (m_ContainerR != null && container != m_ContainerR)
				m_ContainerR.setVisible(false);
			
			container.setVisible(true);
			revalidate();
			// The preferred size is set after revalidate, so it takes effect on the deferred
			// layout pass that runs before panelResized.
			container.setPreferredSize(new Dimension(w, h));
			container.setMaximumSize(new Dimension(w, h));

			m_TwoStepOn++;
			SwingUtilities.invokeLater(() -> {

					SwingUtilities.invokeLater(() -> {
						m_Controller.panelResized(getUIKey());
						if (m_ContainerR != null)
							m_RendererPanel.updateRaytracing();
					});
				});
		}
	} // end maximizeComponent

	private void maximizeY()
	{
		maximizeComponent(m_ContainerY);
	} // end maximizeY

	private void maximizeZ()
	{
		maximizeComponent(m_ContainerZ);
	} // end maximizeZ

	@Override
	protected void maximizeR()
	{
		maximizeComponent(m_ContainerR);
	} // end maximizeR

		/**
		 * Volatile so that a value written on another thread is seen by isBusy.
		 */
	/**
	 * Volatile so a change made on one thread is seen by reads on another.
	 */
	protected volatile boolean m_FilteringVolume;

	FilterVolume m_FilterVolume;

	@Override
	protected void restorePanels()
	{
		// stillNeeded=true keeps m_RestoringNeeded set, so a later restore request still rebuilds
		// the layout.
		restorePanels(false, true);
	} // end restorePanels

	protected void restorePanels(boolean regenerate, boolean stillNeeded)
	{
		// When no restore is pending, the whole rebuild, including the state reset, is skipped.
		if (!m_RestoringNeeded)
			return;
		if (!stillNeeded)
			m_RestoringNeeded = false;
		
		m_TwoStepOn = 0;
		
		final int w = m_CenterPanelWidth;
		final int h = m_CenterPanelHeight;
		// The default grid gives each container a quarter of the centre area, w/2 by h/2, with a
		// 6x6 minimum. Y and Z go in the left column and X and R in the right.
		final Dimension d = new Dimension(w/2, h/2);
		Dimension d2 = new Dimension(6, 6);
		
		m_CenterPanelLeft.removeAll();
		m_CenterPanelLeft.add(m_ContainerY);
		m_CenterPanelLeft.add(m_ContainerZ);

		m_CenterPanelRight.removeAll();
		m_CenterPanelRight.add(m_ContainerX);
		if(m_ContainerR != null)
			m_CenterPanelRight.add(m_ContainerR);
		
		m_ContainerX.setVisible(true);
		m_ContainerY.setVisible(true);
		m_ContainerZ.setVisible(true);
		if(m_ContainerR != null)
			m_ContainerR.setVisible(true);
		
		m_ContainerX.setMinimumSize(d2);
		m_ContainerX.setPreferredSize(d);
		m_ContainerX.setMaximumSize(d);
		
		// Each ScrollPanel is restored after its container has been resized, so it works from the
		// new bounds.
		m_PanelX.restore();

		m_ContainerY.setMinimumSize(d2);
		m_ContainerY.setPreferredSize(d);
		m_ContainerY.setMaximumSize(d);

		m_PanelY.restore();

		m_ContainerZ.setMinimumSize(d2);
		m_ContainerZ.setPreferredSize(d);
		m_ContainerZ.setMaximumSize(d);

		m_PanelZ.restore();
		
		if (m_ContainerR != null) {
			m_ContainerR.setMinimumSize(d2);
			m_ContainerR.setPreferredSize(d);
			m_ContainerR.setMaximumSize(d);
		}
		// Layout is validated now and again on two later event passes. Later deferred resizes can
		// change the slice painter's size, which is logged at each pass.
		SwingUtilities.invokeLater(() -> {
			
			m_Controller.panelResized(getUIKey());
			RxLogWriter.LOG.debug("SIZE:"+m_PanelX.getPanel().getSlicePanelPainter().getSize());
			invalidate();
			validate();
			revalidate();
			
			SwingUtilities.invokeLater(() -> {
				RxLogWriter.LOG.debug("SIZE:"+m_PanelX.getPanel().getSlicePanelPainter().getSize());
				invalidate();
				validate();
				revalidate();
			});
		});
		
		invalidate();
		validate();
		revalidate();
		

			// The loop scans the right column for the renderer container and adds it only if it is
			// missing, so it is never inserted twice. A failed add is logged and not rethrown.
			if (m_RendererPanel != null) {
				{
					boolean found = false;
					int c = m_CenterPanelRight.getComponentCount();

					for (int i = 0; i < c; i++) {
						Component co = m_CenterPanelRight.getComponent(i);
						if (co == m_ContainerR) {
							found = true;
						}
					}
					if (!found) {
						try {
							m_CenterPanelRight.add(m_ContainerR);
						} catch (Exception eee) {
							RxLogWriter.LOG.catching(eee);
						}
					}

				}

				m_RendererPanel.setIsMaximized(false);
				// The canvas is synced to the panel's current size before the new preferred size
				// is applied.
				m_RendererPanel.setCanvasSize(m_RendererPanel.getSize());
				m_RendererPanel.setVisible(true);

				m_RendererPanel.setPreferredSize(d);

			}
			revalidate();
	} // end restorePanels

	/**
	 * Buttons are collected into buttonList in display order, and optional ones are left out based
	 * on module, renderer and viewer state. The list then becomes one "adjust" toolbar group and
	 * is also appended to m_PopupButtonList after its label.
	 */
	@Override
	protected JPanel createAdjustButtonPanel(int maintoolbar, int subtoolbar)
	{
		Action action = null;
		boolean isModeButton = true;
		boolean toggleButton = true;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		AbstractButton button = null;
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				m_Controller.setZoomMode(getUIKey(), ((AbstractButton) e.getSource()).isSelected());
			}
		};
		button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_zoom.png"), ResImg3D.loadIcon("i_zoom_s.png"), null,
				ResImg3D.TIP_ZOOM_MODE, toggleButton, "ResImg3D.TIP_ZOOM_MODE");
		m_ButtonZoom = (JToggleButton) button;
		// Zoom mode starts selected, matching the controller's zoom mode flag being turned on by
		// the first click.
		m_ButtonZoom.setSelected(true);
		buttonList.add(button);

		if (m_Img3DModule != null) {
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Always cube 0.
					int cubeId = 0;

					JToggleButton button = (JToggleButton) e.getSource();
					// important: can we change editing? (for synchronized mouse events)
					if (!canChangeEditState())
						return;
					// The edit-mode change goes to the controller first, and only then are the
					// other exclusive buttons cleared.
					m_Controller.setCubeEditMode(getUIKey(), button.isSelected(), cubeId);
					unselectOtherExclusiveButtons(m_EditCubeButton);
				}
			};
			isModeButton = false;
			button = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_edit_cube_pos.png"),
					ResImg3D.loadIcon("i_edit_cube_pos_s.png"), null, ResImg3D.TIP_MOVE_ROTATE_VOLUME, toggleButton,
					"ResImg3D.TIP_MOVE_ROTATE_VOLUME");
			// Editing starts selected when the module is present.
			button.setSelected(true);
			buttonList.add(button);
			m_EditCubeButton = (JToggleButton) button;
			m_ExclusiveButtons.add(m_EditCubeButton);
		}
		
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onResetOrientation();
			}
		};
		isModeButton = false;
		// A plain button, not a toggle (toggle flag false), so each click runs one reset.
		m_SoftResetButton = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_soft_reset.png"),
				ResImg3D.loadIcon("i_soft_reset_s.png"), null, ResImg3D.L_RESET_ORIENTATION, false, "ResImg3D.L_RESET_ORIENTATION");
		m_SoftResetButton.setSelected(false);
		buttonList.add(m_SoftResetButton);
		
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				boolean show = ((AbstractButton) e.getSource()).isSelected();
				onToggleOverlay(show);
			}
		};
		button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_show_orient_lines.png"),
				ResImg3D.loadIcon("i_show_orient_lines_s.png"), null, ResImg3D.TIP_SHOW_ANNOS, toggleButton, "ResImg3D.TIP_SHOW_ANNOS");
		// Orientation-line overlay visibility follows the button's selected state, which starts
		// on.
		m_ButtonShowOLns = (JToggleButton) button;
		m_ButtonShowOLns.setSelected(true);
		buttonList.add(button);
		
		
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onHistogramDialog();
			}
		};
		button = ButtonFactory.createButton(action, ResImg.loadIcon("i_measure_histogram.png"),
				ResImg.loadIcon("i_measure_histogram_s.png"), null, ResImg.L_TB_3DH_ADJUST_LEVELS,
				toggleButton, "ResImg.L_TB_3DH_ADJUST_LEVELS");
		button.setSelected(false);
		m_HistogramDlgButton = (JToggleButton) button;
		
		buttonList.add(button);

		
		
		if(m_RendererPanel != null) {
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Orientation is reset before crop mode toggles either way, so cropping always
					// starts from the default orientation.
					onResetOrientation();
					onCropMode(((AbstractButton) e.getSource()).isSelected());
				}
			};
			isModeButton = false;
			button = ButtonFactory.createButton(action, ResImg3D.loadIcon("icon_crop.png"),
					ResImg3D.loadIcon("icon_crop_s.png"), null, ResImg3D.L_CROP, toggleButton, "ResImg3D.L_CROP");
			button.setSelected(false);
			button.setName("Crop");
			buttonList.add(button);
			m_CropButton = (JToggleButton)button;
			m_ExclusiveButtons.add(m_CropButton);
			
		}
		
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onFilter();
			}
		};
		isModeButton = false;
		// The noise filter button is built only outside viewer mode; otherwise m_3DFilterButton
		// stays null.
		if(!m_IsViewer) {
			m_3DFilterButton = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_3D_noise_filter.png"),
					ResImg3D.loadIcon("i_3D_noise_filter_s.png"), null, ResImg3D.L_3D_NOISE_FILTER, false, "ResImg3D.L_3D_NOISE_FILTER");
			m_3DFilterButton.setSelected(false);
			buttonList.add(m_3DFilterButton);
		}

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Pushes the first orientation, cast to CrossCubeOrientation, to the panoramic UI
				// when both the module and its panoramic UI exist.
				if(m_Img3DModule != null && m_Img3DModule.m_PanoramicUI != null)
					m_Img3DModule.m_PanoramicUI.setViewFromExplorer((CrossCubeOrientation)m_Orientations[0]);
			}
		};
		button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_xplor_to_pan.png"),
				ResImg3D.loadIcon("i_xplor_to_pan_s.png"), null, ResImg3D.TIP_EXPORT_VIEW, false, "ResImg3D.TIP_EXPORT_VIEW");
		// Created in every case but shown only when a module is attached, so its action's null
		// checks also cover a click without a module.
		if (m_Img3DModule != null)
			buttonList.add(button);

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onUserSettingsDialog(e);
			}
		};
		button = ButtonFactory.createButton(action, ResImg.loadIcon("i_user_settings.png"),
				ResImg.loadIcon("i_user_settings_s.png"), null, ResImg.L_DEFAULT_SETTINGS, true, "ResImg.L_DEFAULT_SETTINGS");
		buttonList.add(button);
		m_UserSettingsDlgButton = (JToggleButton)button;
		
		int buttonsPerRow = 6;
		JPanel buttonPanel = PanelFactory.createEmptyPanel(1);
		// The button count per row, six, is passed negated here.
		JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_ADJUST, buttonList, -buttonsPerRow,
				maintoolbar, subtoolbar, true, false);
		buttonPanel.add(tbg0);
		buttonPanel.setOpaque(false);
		buttonPanel.setAlignmentX(0.5f);
		// The group label is added ahead of its buttons, so popup consumers see a String followed
		// by AbstractButtons.
		m_PopupButtonList.add(new String(ResImg3D.L_ADJUST));
		m_PopupButtonList.addAll(buttonList);

		return buttonPanel;
	}


	/**
	 * Runs the Orca AI algorithm for the given type in a background thread.
	 * Bones and teeth add the calculated segmentations to the controller,
	 * other types run AlgoCT and add the calculated mandibular nerves.
	 */
	protected void launchOrcaAI(OrcaAI.Type type) {
		// Without an installation the method shows an information dialog and returns before any
		// thread or progress monitor is created.
		if (!OrcaAI.orcaAIInstalled()) {
			JOptionPane.showMessageDialog(m_DialogOwner, "Please complete the installation process to continue",
					"No AI Installation Found", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// Only one AI job at a time: a second call while a worker holds m_orcaAI returns silently.
		if(m_orcaAI != null) {
			return;
		}
		
			// The range 0 to 100 matches the progress values the algorithms report; a zero decide
			// time lets the monitor appear on the first setProgress rather than after its default
			// delay.
			ProgressMonitor progressMonitor = new ProgressMonitor(this, "AI In progress","Please Wait",0, 100);
			progressMonitor.setNote("");		
			progressMonitor.setMillisToDecideToPopup(0);
			progressMonitor.setProgress(0);

		// The polling loop sleeps, so all algorithm work and polling happen on this worker thread
		// instead of the calling thread.
		Thread t = new Thread(() -> {
			try {
				m_orcaAI = new OrcaAI();
				
				//region Data
				short[][] imageData = m_ImageController.getData();
				// The volume is handed over as one short[][] plus its three dimensions, read from
				// m_ImageController at the moment the worker starts.
				int xs = m_ImageController.getSizeX();
				int ys = m_ImageController.getSizeY();
				int zs = m_ImageController.getSizeZ();
				//#endregion

				//region Pixel Size
				float xres = (float) m_ImageController.getPixelSizeMM();
				float yres = (float) m_ImageController.getPixelSizeMM();
				float zres = (float) m_ImageController.getPixelSizeMM();
			//endregion

				//region Create Image
				OrcaAIImage orcaImage = new OrcaAIImage(imageData, xs, ys, zs, xres, yres, zres);
				RxLogWriter.LOG.debug(orcaImage);

				m_orcaAI.setImage(orcaImage);
				//#endregion

				int progress = 0;
				// BONES and TEETH use the Algo3D start, poll and cancel calls; every other type
				// goes through AlgoCT.
				if (type == OrcaAI.Type.BONES || type == OrcaAI.Type.TEETH) {
					if (type == OrcaAI.Type.BONES) {
						m_orcaAI.startAlgo3DBones();
					} else {
						m_orcaAI.startAlgo3DTeeth();
					}

					// Each pass checks cancel first, then reads and shows progress, then sleeps
					// one second. The loop ends only on cancel, on a thrown exception, or once the
					// reported progress exceeds 100; for example a reading of 100 passes the
					// condition and polls again.
					do {
						if (progressMonitor.isCanceled()) {
							m_orcaAI.cancelAlgo3D();
							break;
						}

						 progress = m_orcaAI.getAlgo3DProgress();

						progressMonitor.setProgress(progress);

						RxLogWriter.LOG.debug("Algo3D Progress: " + progress);
						// A negative progress value is turned into an exception, which skips
						// adding results and falls through to the catch and finally blocks.
						if (progress < 0) {
							throw new Exception("Something went wrong with algo3D!");
						}

						Thread.sleep(1000);
					}
					while (progress <= 100);

					// Results are added only when the user did not cancel; BONES adds both maxilla
					// and mandible segmentations, TEETH adds tooth segmentations.
					if (!progressMonitor.isCanceled()) {
						if (type == OrcaAI.Type.BONES) {
							m_orcaAI.addMaxillaSegmentation(m_Controller);
							m_orcaAI.addMandibleSegmentation(m_Controller);
						} else {
							m_orcaAI.addToothSegmentations(m_Controller);
						}
					}

				} else {
					m_orcaAI.startAlgoCT();
					do {
						if (progressMonitor.isCanceled()){
							m_orcaAI.cancelAlgoCT();
							break;
						}

						progress = m_orcaAI.getAlgoCTProgress();
						progressMonitor.setProgress(progress);
						RxLogWriter.LOG.debug("AlgoCT Progress: " + progress);
						if (progress < 0) {
							throw new Exception("Something went wrong with algoCT!");
						}

						Thread.sleep(1000);
					}
					while (progress <= 100) ;

					if (!progressMonitor.isCanceled()) {
						// Nerves go into both controllers, then m_NerveObjGrp.updateNerves
						// refreshes the nerve objects from them.
						m_orcaAI.addMandibularNerves(m_Controller, m_ImageController);
						m_NerveObjGrp.updateNerves();
					}

				}

			} catch (Exception e) {
				// Failures are only logged; the user sees the monitor close with no error dialog.
				RxLogWriter.LOG.catching(e);
			} finally {
				// Releasing and clearing m_orcaAI here, whatever the outcome, is what lets
				// launchOrcaAI run again.
				m_orcaAI.release();
				m_orcaAI = null;
				progressMonitor.close();
			}

		});
		t.start();
	}


	protected JPanel createToolsButtonPanel() {
		Action action = null;
		// Shared by the buttons that act as toggles; the airways and test volume buttons pass
		// false and are plain buttons.
		boolean toggleButton = true;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		if (m_IsViewer == false) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// A dialog that is already showing is left as it is; otherwise a new
					// ReslicerDlg replaces the previous reference.
					if (m_ReSlicerDlg != null && m_ReSlicerDlg.isShowing()) {
						return;
					}
					m_ReSlicerDlg = new ReslicerDlg(m_DialogOwner, VoxelCubeUI.this, m_Img3DModule, m_ResliceDlgButton, m_ImageController, m_Controller);
					m_ReSlicerDlg.setVisible(true);
				}
			};

			m_ResliceDlgButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D
					.loadIcon("i_reslicer.png"), ResImg3D.loadIcon("i_reslicer_s.png"), ResImg3D
					.loadIcon("i_reslicer_h.png"), ResImg3D.L_VOLUME_RESLICER, toggleButton, "ResImg3D.L_VOLUME_RESLICER");
			buttonList.add(m_ResliceDlgButton);
		}

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {

				try {
					SegmentationReluJob reluJob = new SegmentationReluJob(m_Img3DModule);

					CImage currentImage = m_Img3DModule.m_ImageController.getCImage();
					String dicomPath = currentImage.getStringAttrib(1);
					reluJob.setPathToCbctFile(dicomPath);


					reluJob.addMaxillaAndMandible();
					reluJob.addNerves();
					reluJob.addAirwaysAndSinuses();
					reluJob.addTeeth();
					reluJob.addFusedTeeth();
					reluJob.addSoftTissue();
					reluJob.addTeethLocalisation();

					ImageInfo info = new ImageInfo();
					info.setPatientID(m_Img3DModule.getPatient().getPersonID());
					info.setImageType(8);
					LinkedList<ImageInfo> surfaceModelInfos = m_Img3DModule.m_ImagingProxy.getImageInfos(info);
					SurfaceOverlay ioScanUpper = null;
					SurfaceOverlay ioScanLower = null;

					for (ImageInfo iinfo : surfaceModelInfos) {
						CImage image = m_Img3DModule.m_ImagingProxy.getCImage(iinfo, false, false);
						for (CSurfaceOverlay overlay : image.getCSurfaceOverlays()){
							SurfaceOverlay surfaceOverlay = overlay.getSurfaceOverlay();
							if (surfaceOverlay.getCommentText().equals("Upper")){
								ioScanUpper = surfaceOverlay;
							}
							if (surfaceOverlay.getCommentText().equals("Lower")){
								ioScanLower = surfaceOverlay;
							}
						}
					}

					if (ioScanUpper != null) {
						reluJob.setPathToUpperIOScan(ioScanUpper.getOriginalFile());
					}
					if (ioScanLower != null) {
						reluJob.setPathToLowerIOScan(ioScanLower.getOriginalFile());
					}

					reluJob.startJob(m_Img3DModule);

				} catch (Exception ex) {
					RxLogWriter.LOG.info("Failed to read images for automated segmentation:" + ex.getMessage());
				}
			}
		};


		// The jaw segmentation toggle needs editing mode, rendering, and either segmentation or
		// jaw tracking enabled.
		if (m_IsViewer == false && m_RendereringEnabled
				&& (m_Img3DModule.isSegmentationEnabled() || m_Img3DModule.getFeatureQueryHelper().isJawTrackingEnabled())) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					JToggleButton button = (JToggleButton) e.getSource();
					// When selected and the feature is licensed, a worker thread first prepares
					// the surgery UI if none exists, showing its progress monitor, then starts the
					// wizard in surgery mode; when unlicensed, the wizard starts directly on the
					// event thread without surgery mode.
					if (button.isSelected()) {
						if (m_Img3DModule.m_App
								.isFeatureLicensed(190) == true) {
							Thread t = new Thread(() -> {
								RxProgressMonitor progressMonitor = null;
								if (m_Img3DModule.getSurgeryUI() == null) {
									progressMonitor = m_Img3DModule
											.initSurgeryUI(ResImg3D.MSG_PREPARING_SURGERY);
								}
								useJawSegmentationDialog(true);
								if (progressMonitor != null) {
									progressMonitor.close();
								}
							});
							t.start();
						} else {
							useJawSegmentationDialog(false);
						}
					} else {
						// Deselecting restores the wizard defaults, hides ceph points and calls
						// setJawSegmentationMode with the same "E" argument but false, the reverse
						// of the call in useJawSegmentationDialog.
						jawSegmentationWizard_.returnDefaultSettings(true);
						m_JawSegmentationWizardButton.setSelected(false);
						m_Controller.setShowCephPoints(false, false);
						m_Controller.setJawSegmentationMode("E", false);
					}
				}
			};
			AbstractButton button = (AbstractButton) ButtonFactory.createButton(action, ResImg3D
							.loadIcon("i_jaw_wizard.png"), ResImg3D.loadIcon("i_jaw_wizard_s.png"),
					ResImg3D.loadIcon("i_jaw_wizard_h.png"), ResImg3D.L_JAW_SEGMENTATION, toggleButton, "ResImg3D.L_JAW_SEGMENTATION");
			buttonList.add(button);
			m_JawSegmentationWizardButton = (JToggleButton) button;
		}

		// The jaw tracking toggle needs only jaw tracking enabled, besides editing mode and
		// rendering.
		if (m_IsViewer == false && m_RendereringEnabled
				&& (m_Img3DModule.getFeatureQueryHelper().isJawTrackingEnabled())) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					JToggleButton button = (JToggleButton) e.getSource();
					if (button.isSelected()) {
						// Selecting shows the tracking label, opens the FIFO slot at
						// jawTrackingBallFifoIndex_ and resets the tracking dialog; deselecting
						// hides the label and closes the same slot.
						jawTrackingBallFifoLabel_.setVisible(true);
						m_PanelFiFo.open(jawTrackingBallFifoIndex_);
						jawTrackingBallDialog_.setInitialState();

					} else {
						jawTrackingBallFifoLabel_.setVisible(false);
						m_PanelFiFo.close(jawTrackingBallFifoIndex_);
					}


				}

			};
			// This button reuses the jaw segmentation label text and has no hover icon.
			AbstractButton button = (AbstractButton) ButtonFactory.createButton(action, ResImg3D
							.loadIcon("i_jaw_motion_tracking.png"), ResImg3D.loadIcon("i_jaw_motion_tracking_s.png"),
					null, ResImg3D.L_JAW_SEGMENTATION, toggleButton, "ResImg3D.L_JAW_SEGMENTATION");
			buttonList.add(button);
			m_JawTrackingBallDlgButton = (JToggleButton) button;
		}

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Object[] oInfo = m_PanelX.getPanel().getOrientationInfo();
				// Nothing happens when the panel reports no orientation info; otherwise the first
				// entry is cast to CubeOrientation and each click builds a fresh AirwaysTool
				// before entering airways mode.
				if (oInfo.length > 0) {
					m_AirwaysTool = new AirwaysTool((CubeOrientation) oInfo[0]);
					m_PanelX.getPanel().SetAirwaysTool(m_AirwaysTool);
					beginAirwaysMode();
					// Other exclusive buttons are deselected so airways mode does not run
					// alongside another exclusive tool.
					unselectOtherExclusiveButtons(m_AirwaysButton);
				}
			}
		};

		m_AirwaysButton = (JButton) ButtonFactory.createButton(action,
				ResImg3D.loadIcon("i_airways.png"),
				ResImg3D.loadIcon("i_airways_s.png"),
				ResImg3D.loadIcon("i_airways_h.png"),
				ResImg3D.L_EXTRACT_AIRWAYS, false, "ResImg3D.L_EXTRACT_AIRWAYS");
		buttonList.add(m_AirwaysButton);

		if(isAccuracyMode_) {
			//region TestVolumeButton
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					//Select the accuracy test input file
					RxFileFilter ff = new RxFileFilter(new String[]{"txt"});
					File importDir = null;
					// The chooser opens with a null start directory, and only the first selected
					// file is used.
					File[] files = UITools.openFileChooser(VoxelCubeUI.this, ff, importDir, "Select accuracy test input file",
							RxText.L_OPEN, false, true, false, true, false);
					if (files != null && files.length > 0) {
						SurgeryTestVolumeGenerator surgeryTestVolumeGenerator = new SurgeryTestVolumeGenerator(files[0].getAbsolutePath(),
								653, 653, 653, 0.4, m_Img3DModule.m_App);
					}
				}
			};
			JButton testVolumeButton = (JButton) ButtonFactory.createButton(action,
					ResImg3D.loadIcon("i_accuracy_test_OnDark.png"),
					ResImg3D.loadIcon("i_accuracy_test_s.png"),
					null, "Create a volume for surgery accuracy tests", false, "testVolumeButton");
			buttonList.add(testVolumeButton);

		}
		//endregion

		if (m_Img3DModule.isSegmentationEnabled()) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					JToggleButton button = (JToggleButton) e.getSource();
					onToothSegmentation(button);

				}
			};
			// Fills the inherited m_ToothSegmentationButton, which therefore stays unset when
			// segmentation is disabled.
			m_ToothSegmentationButton = (JToggleButton) ButtonFactory.createButton(action,
					ResImg3D.loadIcon("i_tooth_segmentation_wizard.png"),
					ResImg3D.loadIcon("i_tooth_segmentation_wizard_s.png"),
					null, ResImg3D.L_TOOTH_SEGMENTATION, toggleButton, "ResImg3D.L_TOOTH_SEGMENTATION");
			buttonList.add(m_ToothSegmentationButton);
		}

		// Intraoral scan import is offered only outside viewer mode; the click is passed straight
		// to the module.
		if (m_IsViewer == false) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					m_Img3DModule.onImportIOS(e);
				}
			};

			m_ButtonIOScanImport = (JToggleButton) ButtonFactory.createButton(action,
					ResImg3D.loadIcon("i_imp_planscan.png"),
					ResImg3D.loadIcon("i_imp_planscan_s.png"),
					null, ResImg3D.TIP_FIT_MODEL, toggleButton, "ResImg3D.L_FIT_MODEL");
			buttonList.add(m_ButtonIOScanImport);
		}


		int buttonsPerRow = 6;
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// Every collected button goes into one toolbar panel titled "Tools", laid out with six per
		// row passed as a negative count.
		JPanel tbg0 = RomexisToolBar.createToolBarPanel("Tools", buttonList, -buttonsPerRow,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_EXPLORER,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_EXPLORER_S2, true, false);
		buttonPanel.add(tbg0);
		buttonPanel.setOpaque(false);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		// A plain String entry goes in ahead of the buttons, so the popup list holds the group
		// name followed by that group's buttons.
		m_PopupButtonList.add(new String("Tools"));
		m_PopupButtonList.addAll(buttonList);
		return buttonPanel;
	}


	/**
	 * Switches the controller to jaw segmentation mode, resets the 3D view
	 * and starts the jaw segmentation wizard.
	 */
	public void useJawSegmentationDialog(boolean surgerySegmentation) {
		// The order matters: the controller enters jaw segmentation mode first, the first
		// orientation's view is reset and turned, and only then does the wizard initialise. This
		// runs on the worker thread in the licensed path and on the event thread otherwise.
		m_Controller.setJawSegmentationMode("E", true);
		m_Orientations[0].resetView(true);
		m_Orientations[0].cubeTurned(true);
		jawSegmentationWizard_.initSegmentation(surgerySegmentation);
	}


	/**
	 * Hides the reslicer and 3D filter buttons for the viewer
	 */
	public void hideButtonsFromViewer() {
		// The reslicer button is null when the panel was built in viewer mode, hence the check.
		if (m_ResliceDlgButton != null) {
			m_ResliceDlgButton.setVisible(false);
		}
		if (m_3DFilterButton != null) {
			m_3DFilterButton.setVisible(false);
		}
	}

	/**
	 *	Creates the adjust panel with the thickness combo, the sliders and the adjust buttons stacked vertically.
	 */
	@Override
	protected JPanel createAdjustPanel()
	{
		JPanel rightPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		rightPanel.setOpaque(false);
		rightPanel.setBackground(LAFConstants.grey7);
		rightPanel.setAlignmentX(.5f);


		//Define the panel which holds the thickness combo panel
		JPanel comboboxPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		comboboxPanel.setOpaque(false);
		comboboxPanel.setBackground(LAFConstants.grey7);
		comboboxPanel.setAlignmentX(.5f);

		// The thickness combo gets its own vertical wrapper panel so it is centred like the
		// sliders and buttons below it.
		comboboxPanel.add(createThicknessComboPanel());

		rightPanel.add(comboboxPanel);

		//#region SECOND BOX - SLIDERS

		rightPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		JPanel panel = createAdjustPanelSliders();
		panel.setOpaque(false);
		rightPanel.add(panel);
		//#endregion



		//#region THIRD BOX - ADJUST BUTTONS
		rightPanel.add(Box.createRigidArea(new Dimension(0, 14)));
		// The adjust buttons use the S1 toolbar sub-id, while the tools bar uses S2.
		JPanel buttonPanel = createAdjustButtonPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_EXPLORER,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_EXPLORER_S1);
		rightPanel.add(buttonPanel);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		//#endregion THIRD BOX





		return rightPanel;
	}

	/**
	 * Wraps the panel from createToolsButtonPanel in a transparent vertical panel, centring both
	 * so BoxLayout lines them up in the control column.
	 */
	protected JPanel createToolsPanel() {
		JPanel adjustPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		adjustPanel.setOpaque(false);
		adjustPanel.setBackground(LAFConstants.grey7);	  
	 	adjustPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
	    
	    JPanel buttonPanel=createToolsButtonPanel();
	    adjustPanel.add(buttonPanel);
	    
	    buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
	    
	    return adjustPanel;
	}
	
	/**
	 * The wizard is registered with the controller for jaw tracking model changes, so it must
	 * exist before those events fire; the label panel is only stored, not added to any container.
	 */
	private void createJawSegmentationPanel() {
		jawSegmentationWizard_ = new JawSegmentationWizard(this,m_Img3DModule.getSegmentationContainer());
		m_Controller.addJawTrackingModelChangeListener(jawSegmentationWizard_);
		jawSegmentationFifoLabel_ = getLabelPanel(ResImg3D.L_JAW_SEGMENTATION);
	}
	/**
	 * Stacks the label above the dialog's own base panel; the label starts hidden and must be made
	 * visible elsewhere.
	 */
	private JPanel createJawTrackingBallSegmentationPanel() {
		this.jawTrackingBallDialog_ = new TrackingBallSegmentationDialog(this,m_Controller);
		m_Controller.addJawTrackingModelChangeListener(this.jawTrackingBallDialog_);
		jawTrackingBallFifoLabel_ = getLabelPanel(ResImg3D.L_JAW_SEGMENTATION_4D);
		final JPanel basePanel= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		basePanel.setOpaque(false);
		basePanel.setBackground(LAFConstants.grey7);	  
		basePanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
	    basePanel.add(jawTrackingBallFifoLabel_);
	    jawTrackingBallFifoLabel_.setAlignmentX(JPanel.CENTER_ALIGNMENT);
	    final JPanel panel=jawTrackingBallDialog_.getBasePanel();
	    panel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
	    basePanel.add(panel);	    
        jawTrackingBallFifoLabel_.setVisible(false);
	    return basePanel;
	}
	/**
	 * The returned panel holds only the label; the control panel is not added here.
	 */
	private JPanel createToothSegmentationPanel() {
		m_ToothSegmentationFiFoLabel = getLabelPanel(ResImg3D.L_TOOTH_SEGMENTATION);
		m_ToothSegmentationFiFoLabel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		m_ToothSegmentationBasePanel= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ToothSegmentationBasePanel.setOpaque(false);
		m_ToothSegmentationBasePanel.setBackground(LAFConstants.grey7);	  
		m_ToothSegmentationBasePanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		m_ToothSegmentationBasePanel.add(m_ToothSegmentationFiFoLabel);
		m_ToothSegmentationFiFoLabel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		return m_ToothSegmentationBasePanel;
	}
	protected JPanel createAnnotationToolPanel(){
		// Starts from the superclass's annotation buttons so the extra 3D tools are appended after
		// them in the toolbar.
		LinkedList<AbstractButton> buttonList = super.createAnnotationButtons();		
		JPanel toolPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		toolPanel.setOpaque(false);
		toolPanel.setBackground(LAFConstants.grey7);	  
	 	toolPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		 
		Action action = null;
		boolean isModeButton = true;
		boolean toggleButton = true;

		// Passes the toggle's new selection state and mode code 8 to onMeasureMode, then closes
		// the other exclusive tools while keeping this button, since it is passed as the one to
		// spare.
		action=new AbstractAction(){
			public void actionPerformed(ActionEvent e){
				AbstractButton b = ((AbstractButton)e.getSource());
				onMeasureMode(b.isSelected(), 8);
				unselectOtherExclusiveButtons(m_DrawCubeButton);
			}
		};  
		// The cast relies on createButton returning a toggle button when toggleButton is true.
		m_DrawCubeButton=(JToggleButton)ButtonFactory.createButton(action,
				ResImg.loadIcon("i_draw_cube.png"), 
				ResImg.loadIcon("i_draw_cube_s.png"),
				ResImg.loadIcon("i_draw_cube_h.png"), 
				ResImg.TIP_DRAW_CUBE,
				toggleButton,
				"ResImg.TIP_DRAW_CUBE");
		// Registered in three lists: the toolbar, the exclusive set that
		// unselectOtherExclusiveButtons clears, and the popup annotation list.
		buttonList.add(m_DrawCubeButton);
		m_ExclusiveButtons.add(m_DrawCubeButton);
		m_PopupAnnotationButtonList.add(m_DrawCubeButton);

		action=new AbstractAction(){
			public void actionPerformed(ActionEvent e){
				AbstractButton b = ((AbstractButton)e.getSource());
				// Same pattern as the cube tool, with mode code 9.
				onMeasureMode(b.isSelected(), 9);
				unselectOtherExclusiveButtons(m_DrawShpereButton);
			}
		};  
		m_DrawShpereButton=(JToggleButton)ButtonFactory.createButton(action, 
				ResImg.loadIcon("i_draw_ellipsoid.png"), 
				ResImg.loadIcon("i_draw_ellipsoid_s.png"), 
				ResImg.loadIcon("i_draw_ellipsoid_h.png"),
				ResImg.TIP_DRAW_ELLIPSOID,
				toggleButton,
				"ResImg.TIP_DRAW_ELLIPSOID");
		buttonList.add(m_DrawShpereButton);
		m_ExclusiveButtons.add(m_DrawShpereButton);
		m_PopupAnnotationButtonList.add(m_DrawShpereButton);

		action=new AbstractAction(){
			public void actionPerformed(ActionEvent ev){
				// The region-grow handler runs before the other tools are closed, and
				// m_PanelFiFo.closeLast(1) runs last.
				onRegionGrow(((AbstractButton)ev.getSource()).isSelected());
				unselectOtherExclusiveButtons(m_RegionGrowButton);
				m_PanelFiFo.closeLast(1);
			}
		};
		m_RegionGrowButton=(JToggleButton)ButtonFactory.createButton(action, 
				ResImg3D.loadIcon("i_fill.png"), 
				ResImg3D.loadIcon("i_fill_s.png"),
				ResImg3D.loadIcon("i_fill_h.png"),
				ResImg3D.L_REGION_GROWING,
				toggleButton,
				"ResImg3D.L_REGION_GROWING");
		// Appended to the toolbar only; its dialog is closed by the explicit check in
		// unselectOtherExclusiveButtons rather than through m_ExclusiveButtons.
		buttonList.add(m_RegionGrowButton);
		
		action=new AbstractAction(){
			public void actionPerformed(ActionEvent ev){
				onFreeRegionGrow(((AbstractButton)ev.getSource()).isSelected());
				unselectOtherExclusiveButtons(m_FreeRegionGrowButton);
				m_PanelFiFo.closeLast(1);
			}
		};
		m_FreeRegionGrowButton=(JToggleButton)ButtonFactory.createButton(action, 
				ResImg.loadIcon("i_draw_free_region.png"), 
				ResImg.loadIcon("i_draw_free_region_s.png"),
				ResImg.loadIcon("i_draw_free_region_h.png"),
				ResImg3D.TIP_FREE_REGION_GROW_TOOL,
				toggleButton,
				"ResImg3D.TIP_FREE_REGION_GROW_TOOL");
		buttonList.add(m_FreeRegionGrowButton);
		// Exclusive, but not in the popup annotation list.
		m_ExclusiveButtons.add(m_FreeRegionGrowButton);

		// Nerve editor (NON exclusive mode!)
		m_nerveEditor = new NerveEditor(m_DialogOwner, m_Controller, getUIKey(), true);
		buttonList.add(m_nerveEditor.getDrawButton());
		buttonList.add(m_nerveEditor.getDrawEndoButton());
		
		// Instantiate free region grow dialog
		m_FreeRegionGrowDlg=new FreeRegionGrowDlg(m_DialogOwner, m_Controller);
		// Created here and never null-checked later, so createAnnotationToolPanel must run before
		// unselectOtherExclusiveButtons, which calls isVisible on this dialog.
		m_Controller.addAnnotationChangeListener(getUIKey(), m_FreeRegionGrowDlg);
		
		int buttonsPerRow=6;
		JPanel buttonPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// The button count is passed negated (-6); how the sign is read is up to RomexisToolBar.
		JPanel tbg0=RomexisToolBar.createToolBarPanel("Annotation", buttonList, -buttonsPerRow, 
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_EXPLORER, 
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_EXPLORER_S3, 
				true,false);
		buttonPanel.add(tbg0);
		buttonPanel.setOpaque(false);
		buttonPanel.setBackground(LAFConstants.grey7);	  
		toolPanel.add(buttonPanel);
		buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		return toolPanel;
	}

	protected void addObjectBrowserGroup(final int fifoIndex){
		JPanel groupsPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		groupsPanel.setBackground(LAFConstants.grey7);
		// These five groups are always listed; the six groups below and the Proface group are
		// added only when a renderer panel exists.
		groupsPanel.add(m_ViewObjBGrp.getBasePanel());
		groupsPanel.add(m_AnnotationObjBGrp.getBasePanel());
		groupsPanel.add(m_NerveObjGrp.getBasePanel());
		groupsPanel.add(m_ImplantObjGrp.getBasePanel());
		groupsPanel.add(m_FixationPinsObjGrp.getBasePanel());

		if(m_RendererPanel!=null){
			groupsPanel.add(m_segmentedObjectsGroup.getBasePanel());
			groupsPanel.add(m_SurfaceOverlayObjGrp.getBasePanel());
			groupsPanel.add(m_GuideObjGrp.getBasePanel());
			groupsPanel.add(m_UpperAutoSegmentedToothObjectBrowserGroup.getBasePanel());
			groupsPanel.add(m_LowerAutoSegmentedToothObjectBrowserGroup.getBasePanel());
			groupsPanel.add(m_SegmentedToothObjGrp.getBasePanel());
		}
		
		if(m_RendererPanel!=null){
			groupsPanel.add(m_ProfaceObjGrp.getBasePanel());
		}

		m_ObjectBrowserPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ObjectBrowserPanel.add(groupsPanel);
		m_ObjectBrowserPanel.setBackground(LAFConstants.grey7);
		m_ObjectBrowserPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		m_ObjectBrowserLabelPanel=getExpandLabelPanel(ResImg.L_OBJECT_BROWSER, true);
		m_ObjectBrowserLabelPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				// Pressing the label toggles the panel through the FIFO: a visible panel closes,
				// and a hidden one opens only when an image is loaded, so the browser cannot be
				// expanded without an image.
				if(m_ObjectBrowserPanel.isVisible()){
					m_PanelFiFo.close(fifoIndex);
				}else{
					if(m_ImageController.imageAvailable()){
						m_PanelFiFo.open(fifoIndex);
					}
				}
			}
		});
		// Registered with the FIFO at fifoIndex and then hidden, so the browser starts collapsed.
		m_PanelFiFo.addElement(fifoIndex, m_ObjectBrowserPanel, m_ObjectBrowserLabelPanel, 0, true);
		m_ObjectBrowserPanel.setVisible(false);

		// The label goes in before the panel so it sits above the browser in the control column.
		m_ControlPanel.add(m_ObjectBrowserLabelPanel);
		m_ControlPanel.add(m_ObjectBrowserPanel);
	}  
	public void setViews(LinkedList<CView3d> views, JPopupMenu viewmenu, boolean deleteMenu){
		String moduleKey = null;
		boolean show = false;
		String groupKey = null;
		// Maps a group key ("user", "X", "Y", "Z" or this UI's key) to its menu items in the order
		// the views arrive; the menu is filled from it afterwards in a fixed group order.
		Hashtable<String, Vector<JRadioButtonMenuItem>> cache = new Hashtable<String, Vector<JRadioButtonMenuItem>>();
		Vector<JRadioButtonMenuItem> items;
		for (final CView3d view : views) {
			show = false;
			groupKey = null;
			final CView3d menuview = view;
			// Type 4 names are "prefix:key:suffix". They need at least two parts to read the key,
			// and three when the key matches, or the indexing throws. For example "A:X:12" becomes
			// "A " + sagittal label + "(X): 12" under group X. Any other key leaves show false,
			// and the view is skipped.
			if(view.getViewType()==4){
				String[] sp=view.getViewName().split(":");
				moduleKey = sp[1];
				if(moduleKey.equals("X")){
					groupKey = moduleKey;
					moduleKey=sp[0]+" "+ResImg3D.L_SAGITTAL+"(X): "+sp[2];
					show = true;
				}else if(moduleKey.equals("Y")){
					groupKey = moduleKey;
					moduleKey=sp[0]+" "+ResImg3D.L_CORONAL+"(Y): "+sp[2];
					show = true;
				}else if(moduleKey.equals("Z")){
					groupKey = moduleKey;
					moduleKey=sp[0]+" "+ResImg3D.L_AXIAL+"(Z): "+sp[2];
					show = true;
				}else if(moduleKey.equals(getUIKey())
						  || moduleKey.equals("EOX")
						  || moduleKey.equals("EOY")
						  || moduleKey.equals("EOZ")) {
					// The EOX, EOY and EOZ keys are listed with this UI's own views, labelled just
					// "prefix suffix".
					groupKey = getUIKey();
					moduleKey=sp[0]+" "+sp[2];
					show = true;
				}
			}else if(view.getViewType()==1){
				groupKey = "user";
				String[] sp=view.getViewName().split(":");
				if(sp.length>1){
					if(sp[1].equals(getUIKey())){
						moduleKey = sp[0];
						show = true;
					}else{
						show = false;
					}
				}else{
					moduleKey = sp[0];
					show = true;
				}
			}
			if(show){
				AbstractAction menuaction;
				if(deleteMenu){
					// Every listed view is also recorded for the delete-all item, which is added
					// at the end only when this collection is non-empty.
					m_DeleteAllCollection.add(menuview.getViewName());
					menuaction = new AbstractAction(moduleKey){
						public void actionPerformed(ActionEvent e){
							deleteView(menuview);
						}
					};
				}else{
					menuaction = new AbstractAction(moduleKey){
						public void actionPerformed(ActionEvent e){
							setView(0, menuview, true, true);
						}
					};
				}
				// A new item is made for each view, so two views with the same name give two
				// separate entries.
				JRadioButtonMenuItem item = new JRadioButtonMenuItem(menuaction);
				if(groupKey != null){
					if(!cache.containsKey(groupKey)){
						items = new Vector<JRadioButtonMenuItem>();
						cache.put(groupKey, items);
					}else{
						items = cache.get(groupKey);
					}
					items.add(item);
				}
			}
		}
		// first stays true until a group is written, so separators go only between non-empty
		// groups. With only Y and Z present, the menu gets the Y items, one separator, then the Z
		// items.
		boolean first = true;
		String key;
		key = "user";
		if(cache.containsKey(key)){
			items = cache.get(key);
			for (JRadioButtonMenuItem item : items) {
				viewmenu.add(item);
			}
			first = false;
		}
		key = "Y";
		if(cache.containsKey(key)){
			if(!first)viewmenu.addSeparator();
			items = cache.get(key);
			for (JRadioButtonMenuItem item : items) {
				viewmenu.add(item);
			}
			first = false;
		}
		key = "X";
		if(cache.containsKey(key)){
			if(!first)viewmenu.addSeparator();
			items = cache.get(key);
			for (JRadioButtonMenuItem item : items) {
				viewmenu.add(item);
			}
			first = false;
		}
		key = "Z";
		if(cache.containsKey(key)){
			if(!first)viewmenu.addSeparator();
			items = cache.get(key);
			for (JRadioButtonMenuItem item : items) {
				viewmenu.add(item);
			}
			first = false;
		}
		key = this.getUIKey();
		if(cache.containsKey(key)){
			if(!first)viewmenu.addSeparator();
			items = cache.get(key);
			for (JRadioButtonMenuItem item : items) {
				viewmenu.add(item);
			}
			first = false;
		}
		if(deleteMenu && m_DeleteAllCollection.size()>0)addDeleteAllMenuItem(viewmenu);
	}


	/**
	 * Implemented exclusive button behavior. (can't see/use
	 * multiple thresholding interfaces at the same time)
	 */
	public void unselectOtherExclusiveButtons(AbstractButton b){
		// A null argument closes every tool. Otherwise each tool except the one passed is closed
		// if it is showing, and the region-grow dialog is disposed and its toggle deselected.
		if( (b == null || !b.equals(m_RegionGrowButton)) && m_RegionGrowDlg!=null && m_RegionGrowDlg.isVisible()){
			m_RegionGrowDlg.dispose();
			m_RegionGrowButton.setSelected(false);
		}
		
		if( (b == null || !b.equals(m_AirwaysButton)) && m_AirwaysToolDialog!=null && m_AirwaysToolDialog.isVisible()){
			// Airways mode is switched off in the controller before its dialog is hidden.
			m_Controller.setAirwaysMode(false);
			m_AirwaysToolDialog.setVisible(false);
		}
		
		if( (b == null || !b.equals(m_FreeRegionGrowButton)) && m_FreeRegionGrowDlg.isVisible()){
			// Closed through the dialog's own cancel path rather than by hiding it.
			m_FreeRegionGrowDlg.onCancel();
		}	
		
		// The tooth segmentation panel counts as open when its control's base panel is visible.
		if( (b == null || !b.equals(m_ToothSegmentationButton)) && m_ToothSegmentationControl!=null && m_ToothSegmentationControl.getBasePanel().isVisible()){
			closeToothSegmentationPanel();
		}		

		// Runs after the tool-specific dialogs above are closed, then leaves the rest of the
		// handling to the superclass.
		super.unselectOtherExclusiveButtons(b);
	}

		// ***** AIRWAYS TOOL FUNCTIONALITY *****
		//
		public void endAirwaysMode(boolean refreshRegion)
			{
			// Teardown always runs first, even when refreshRegion is false: it restores the panel
			// layout, clears the X maximize state, turns off airways mode in the controller and
			// hides the dialog.
			restorePanels();
			m_PanelX.setMaximizeButtonState(false);
			m_Controller.setAirwaysMode(false);
			m_AirwaysToolDialog.setVisible(false);
			//
			// select ROI and display in X column
			//
			if(refreshRegion)
				{
				// find ROI and set focus
				//
				HashMap<Integer,RegionModel> rMap =
					m_Controller.getExplorerAnnotationModel().getAllRegions();
				// Takes the first region whose ROI type is 17. HashMap iteration order is
				// unspecified, so if several such regions exist, which one is picked is arbitrary.
				RegionModel regionModel = null;
				for( Integer key : rMap.keySet())
					{
					RegionModel candidate = rMap.get(key);
					if(candidate.getROI3D().getType() == 17)
						{
						regionModel = candidate;
						break;
						}
					}

				if(regionModel != null)
					{
					ROI3D roi = regionModel.getROI3D();
					// find position of min area
					//
					int minPos = 0;
					// Scans for the index with the smallest airway area; ties keep the earlier
					// index. The loop bound comes from the hi-res spline length, so the areas
					// array must be at least that long. If no area is below 99999.9, minPos stays
					// 0.
					double minArea = 99999.9;
					if(roi != null)
						{
						for(int i=0; i<roi.getAirwaysHiResSpline().length; i++)
							{
							double area = roi.getAirwaysAreas()[i];
							if(area < minArea)
								{
								minPos = i;
								minArea = area;
								}
							}
						}
					// select proper ROI to display
					//
					m_ButtonXPlane.setSelected(false);
					m_ButtonYPlane.setSelected(false);
					m_ButtonZPlane.setSelected(true);
					updateRenderingPlaneVisibility();
					// go to appropriate slice
					//
					roi.setFocusPositionOnAirwaysSpline(minPos);
					m_AirwaysTool.getSliceControlPoints();

					// set focus
					//
					Point3d minPnt = new Point3d(roi.getAirwaysHiResCSSpline()[minPos].y,roi.getAirwaysHiResCSSpline()[minPos].z, 0.0);
					// The direction comes from the segment ending at minPos. Index 0 has no
					// previous point, so it is moved to 1; for example minPos 0 gives v0 =
					// spline[0] and v1 = spline[1]. The spline therefore needs at least two
					// points.
					if(minPos == 0)
						minPos++;
					Point3d v0 = roi.getAirwaysHiResCSSpline()[minPos-1];
					Point3d v1 = roi.getAirwaysHiResCSSpline()[minPos];
					Vector3d vY = new Vector3d(v1.x-v0.x, v1.y-v0.y, v1.z-v0.z);
					vY.normalize();
					((SlicePanel)m_PanelX.getPanel()).focusOnPointAndOrientation(minPnt, vY, roi);
					}
				}
			}

		public void airwaysPointCountChanged()
			{
			// Done is only enabled here, never disabled, once the tool reports enough points to
			// calculate.
			if(m_AirwaysTool.canCalculateAirways())
				m_AirwaysToolDialog.enableDone();
			}

		public AirwaysTool getAirwaysTool(){ return m_AirwaysTool; }

		public void runAirwaysExtraction(final ROI3D redoROI)
			{
			if(m_AirwaysTool != null)
				{
				// Progress is shown before the worker starts. The worker shows a warning if
				// calculation fails, then calls endAirwaysMode(true) whether it succeeded or not.
				m_AirwaysToolDialog.indicateCalculationInProgress();

				Thread t = new Thread(new Runnable()
					{
					public void run()
						{
						AnnotationModel am = m_Controller.getExplorerAnnotationModel();
						if(!m_AirwaysTool.calculateAirways(am, m_ImageController, m_Controller, redoROI))
							JOptionPane.showMessageDialog(
								m_DialogOwner,
								ResImg3D.MSG_AIRWAYS_CANNOT_BE_CALCULATED,
								ResImg3D.MSG_WARNING,
								JOptionPane.INFORMATION_MESSAGE);
						endAirwaysMode(true);
						}
					});
				t.start();
				}
			}

		private void beginAirwaysMode()
			{
			// are we changing state?
			if(!canChangeEditState())
				return;
			// maximize panel and show dialog
			maximizeX();
			m_PanelX.setMaximizeButtonState(true);
			m_Controller.setAirwaysMode(true);
			// redoROI is the airways ROI of the currently selected annotation, or null if there is
			// none. It is handed to the dialog.
			ROI3D redoROI = getSelectedAirwaysROI();
			m_AirwaysToolDialog = new AirwaysToolDialog(m_Img3DModule.m_App, this, m_AirwaysTool, redoROI);
			m_AirwaysToolDialog.setVisible(true);
			m_AirwaysToolDialog.validate();
			// locate in lower right
			int h = m_CenterPanel.getHeight();
			int w = m_CenterPanel.getWidth();
			int x = m_CenterPanel.getX();
			int y = m_CenterPanel.getY();
			int aw = m_AirwaysToolDialog.getWidth();
			int ah = m_AirwaysToolDialog.getHeight();
			// Places the dialog near the lower-right of the centre panel, 40 px in from its right
			// edge and 20 px past its bottom. For example x=0, w=1000, aw=300 gives left 660; y=0,
			// h=800, ah=200 gives top 620.
			m_AirwaysToolDialog.setBounds(x + w - aw-40, y + h - ah+20,aw,ah);
			}

		private ROI3D getSelectedAirwaysROI()
			{
			// Returns the first ROI whose annotation number matches the current selection and
			// whose type is 16 or 17. Returns null when nothing is selected or nothing matches.
			Integer annoNumber = m_AnnotationObjBGrp.getCurrentId();
			if(annoNumber != null)
				{
				Vector<ROI3D> rois = m_Controller.getExplorerAnnotationModel().get3DROIs();
				for(ROI3D roi : rois)
					{
					if(roi.getAnnotationNumber() == annoNumber.intValue())
						if((roi.getType() == 16) ||
							(roi.getType() == 17))
							{
							return(roi);
							}
					}
				}
			return(null);
			}
		// ***** END AIRWAYS TOOL FUNCTIONALITY *****

		/**
		 * To turn region grow on or off.
		 */
		private void onRegionGrow(boolean mode)
			{
			// A veto leaves the controller untouched. Otherwise turning on opens (and if needed
			// creates) the dialog, and turning off disposes it if it exists.
			if(!canChangeEditState())
				return;
			if(mode)
				openRegionGrowDialog();
			else if(m_RegionGrowDlg != null)
				m_RegionGrowDlg.dispose();
			m_Controller.setRegionGrowMode(mode);
			}

		/**
		 * To turn free hand region grow on or off.
		 */
		private void onFreeRegionGrow(boolean mode)
			{
			// Unlike the other modes, this does not consult canChangeEditState. Turning off also
			// unselects the toggle button.
			if(mode)
				m_FreeRegionGrowDlg.setVisible(true);
			else
				{
				m_FreeRegionGrowDlg.dispose();
				m_FreeRegionGrowButton.setSelected(false);
				}
			m_Controller.setFreeRegionGrowMode(mode);
			}


	@Override
	public boolean canChangeModule() {
		// The base check runs first, so no confirmation prompt appears when the base class already
		// refuses.
		boolean res = super.canChangeModule();
		if (!res) return res;
		return canChangeEditState();
	}

	@Override
	public void onMeasureMode(boolean selected, int mode) {
		if(!canChangeEditState())
			return;
		super.onMeasureMode(selected, mode);
	}

	/**
	 * Returns true unless a jaw session is running and the user declines to cancel it.
	 */
	public boolean canChangeEditState()
			{
			if(jawSegmentationIsOn())
				{
				if(jawTrackingBallDialog_.confirmCancel())
					return true;
				else
					return false;
				}
			else
				{
				return true;
				}

			}

		/**
		 * Besides answering the question, when no session is running and a renderer panel exists,
		 * this hides the ceph points in the controller on every call.
		 */
		private boolean jawSegmentationIsOn()
			{
			if(jawTrackingBallDialog_ != null)
				{
				if(jawTrackingBallDialog_.sessionIsOn())
					return true;
				}
			if( m_RendererPanel != null)
				m_Controller.setShowCephPoints(false,true);
			return false;
			}

		public boolean isJawSegmentationInProgress()
			{
			if(jawTrackingBallDialog_ == null)
				return false;
			return jawTrackingBallDialog_.sessionIsOn();
			}

		public void closeJawTrackingBallPanel()
			{
			jawTrackingBallFifoLabel_.setVisible(false);
			m_PanelFiFo.close(jawTrackingBallFifoIndex_);
			}

		private boolean toothSegmentationIsOn()
			{
			if(m_ToothSegmentationControl==null)
				return false;
			if( m_ToothSegmentationControl.sessionIsOn())
				return true;
			else
				return false;
			}

	/**
	 * The control panel is created once, added to the base panel and announced with
	 * fireModelChanges. Selecting the button then resets it and opens its FIFO slot; deselecting
	 * calls onClose.
	 */
	protected void onToothSegmentation(JToggleButton button) {
		if(!canChangeEditState()) {
			return;
		}
		if (m_ToothSegmentationControl == null) {
			m_ToothSegmentationControl = new ToothSegmentationControlPanel(this, m_Controller, m_ToothSegmentationButton);
			JPanel toothPanel = m_ToothSegmentationControl.getBasePanel();
			toothPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
			m_ToothSegmentationBasePanel.add(toothPanel);
			m_Controller.fireModelChanges();

		}
		if (button.isSelected()) {
			m_ToothSegmentationControl.setInitialState();
			m_PanelFiFo.open(m_ToothSegFifoIndex);
			unselectOtherExclusiveButtons(m_ToothSegmentationButton);
		}
		else {
			m_ToothSegmentationControl.onClose();
		}
	}

	public void closeToothSegmentationPanel(){
		m_ToothSegmentationButton.setSelected(false);
		m_PanelFiFo.close(m_ToothSegFifoIndex);
	}

	public void onDigitalCast()
			{
			// If cross cube is rotated, reset it to front position
			if(m_Orientations[0].crossRotated())
				{
				m_Orientations[0].resetView(true);
				m_Orientations[0].cubeTurned(true);
				m_Controller.setCubeEditMode(getUIKey(),true,0);
				m_EditCubeButton.setSelected(true);
				unselectOtherExclusiveButtons(m_EditCubeButton);
				}

			// Start digital cast dialog
			//
			DigitalCast dc = new DigitalCast(
				m_Img3DModule.getAppFrame(),
				m_ImageController,m_Controller,
				m_Orientations[0],
				this);
			dc.setVisible(true);
			}

		@Override
	public void onResetOrientation()
			{
			// reset view
			//
			m_Orientations[0].resetView(true);
			m_Orientations[0].cubeTurned(true);

			// set slice number to middle of volume
			//
			int sliceX = m_Orientations[0].getSize(m_Orientations[0].DIR_X)/2;
			int sliceY = m_Orientations[0].getSize(m_Orientations[0].DIR_Y)/2;
			int sliceZ = m_Orientations[0].getSize(m_Orientations[0].DIR_Z)/2;

			// reset slice number
			//
			m_Controller.sliceChange("X",sliceX, false);
			m_Controller.sliceChange("Y",sliceY, false);
			m_Controller.sliceChange("Z",sliceZ, false);
			}

		@Override
	public void onToggleOverlay(boolean show)
			{
			// Hiding the overlay can be vetoed; it clears the exclusive buttons and restores the
			// previous cube-edit button state. Showing is never vetoed.
			if(!show)
				{
				if(!canChangeEditState()) return;
				unselectOtherExclusiveButtons(null);
				m_EditCubeButton.setSelected(m_PrevCubeEditMode);
				}
			m_Controller.showOverlay(getUIKey(),show);
			}

		private void onFilter()
		{
			if(!canChangeEditState())
				return;

			SegDialog m_Segment = new SegDialog(
					m_Img3DModule.getAppFrame(),
					"3D Noise Filter",
					true, true,
					m_DialogOwner,
					m_ImageController,m_Controller,
					m_Img3DModule,
					this);
			m_Segment.setVisible(true);
		}


		/**
		 * Checks if any lengthy process is running that should prohibit activation of other modules.
		 *
		 * @return
		 *         <ul>
		 *         <li>true if some process is running</li>
		 *         <li>false otherwise</li>
		 *         </ul>
		 */
		@Override
	public boolean isBusy()
		{
		// Reports busy while volume filtering runs or while the guide's options dialog is showing,
		// otherwise falls back to the base result.
		boolean busy = super.isBusy();
		if (m_FilteringVolume)
			{
			return true;
			}
		if(m_Guide != null)
			if(m_Guide.m_OptionsDialog != null)
				if(m_Guide.m_OptionsDialog.isShowing())
					return true;
		return busy;
		}

		private void onSegment() {

			// m_Selection stays -1 if the dialog is closed with the Close button. Each option
			// button stores its code (0 to 4) and hides the dialog, and the caller reads the code
			// after setVisible returns.
			class SegDialog extends RxDialog {
				public int m_Selection = -1;
				public SegDialog(Frame frame, String title, boolean a, boolean b) {
					super(frame,title,a,b);

					JButton air = new JButton("Remove Noise From Air");
					air.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							m_Selection = 0;
							setVisible(false);
						}
					});

					JButton air50 = new JButton("Remove Half of Noise From Air");
					air50.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							m_Selection = 1;
							setVisible(false);
						}
					});

					JButton soft = new JButton("Remove Noise From Soft Tissue");
					soft.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							m_Selection = 2;
							setVisible(false);
						}
					});

					JButton soft50 = new JButton("Remove Noise From Air And Soft Tissue");
					soft50.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							m_Selection = 3;
							setVisible(false);
						}
					});

					JButton bone = new JButton("Remove Air And Soft Tissue");
					bone.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							m_Selection = 4;
							setVisible(false);
						}
					});

					LayoutTools.makeSameSize(new JComponent[] {air, air50, soft, soft50, bone }, (short) 1);
					add(soft50);
					add(bone);

					addOkCancelPanel();
					m_ButtonCancel.setVisible(false);
					m_ButtonOK.setText("Close");
					pack();
				}

				@Override
				protected int getHelpCode()
					{
						return 0;
					}

				public void onOK() {
					setVisible(false);
				}
			}

			SegDialog m_Segment = new SegDialog(m_Img3DModule.getAppFrame(), "Remove Noise", true, true);
			m_Segment.setVisible(true);

			// The FilterVolume is created lazily and reused by later calls.
			if(m_FilterVolume == null)
				{
				m_FilterVolume=new FilterVolume(this,m_ImageController,m_DialogOwner);
				}

			// Filtering runs on a separate thread named with the current time, and only when an
			// option was chosen.
			if (m_Segment.m_Selection >= 0)
				{
				Runnable filterRunnable = new Thread()
				{
					public void run()
					{
						m_FilterVolume.segmentThread( m_Segment.m_Selection);
					}
				};

				Thread thread = new Thread(filterRunnable, "FilterThread "+RxTimeTools.getDateTimeString());
				thread.start();
				}
		}


		/**
		 * Set while the crop button is being unselected, so that a nested onCropMode call caused
		 * by that change returns early instead of recursing.
		 */
		boolean loopstop = false;


		CDecodedImage m_PrintImage;

		ROI3D m_CurrentROI3D;


	@Override
	public void onCropMode(boolean on)
		{
		// are we changing state?
		if(!canChangeEditState())
			return;
		// Generation is switched off during the mode change. At the end it is switched back on
		// only if this UI is selected and an image is available.
		m_Controller.setGenerationState(getUIKey(),false);
		if (loopstop)
			return;
		if (!on)
			{
			loopstop = true;
			if(m_CropButton != null)
				m_CropButton.setSelected(false);
			loopstop = false;
			}
		else
			{
			m_CropButton.setSelected(true);
			m_ButtonZoom.setSelected(false);
			m_Controller.setZoomMode(getUIKey(), false);

			boolean cubeTurned = false;
			// Rotate cube first to read-mode

			if(m_Orientations[0].resetViewCenter(true))
				{
				cubeTurned = true;
				}

			if(((CrossCubeOrientation)m_Orientations[0]).crossRotated())
				{
				m_Orientations[0].resetView(true);
				cubeTurned = true;
				}

			if(cubeTurned)
				{
				m_Orientations[0].cubeTurned(true);
				}

			m_PanelX.repaint();
			m_PanelY.repaint();
			m_PanelZ.repaint();
			}
		// Inform UI engine
		unselectOtherExclusiveButtons(m_CropButton);

		// update controller
		m_Controller.setCropMode(on);
		m_Controller.setGenerationState(getUIKey(),m_Selected && m_ImageController.imageAvailable());
		}

	@Override
	public void setCurrentModel2D(Model2D current) {
		// Keeps m_CurrentROI3D in step: it is the model when that is an ROI3D, otherwise null. An
		// open region-grow dialog is told of the change.
		super.setCurrentModel2D(current);
		if (m_CurrentModel2D == null) {
			m_CurrentROI3D=null;
		} else {
			if (m_CurrentModel2D.isROI3D()) {
				m_CurrentROI3D = (ROI3D)m_CurrentModel2D;
			} else {
				m_CurrentROI3D=null;
			}
		}
		if (m_RegionGrowDlg!=null) {
			m_RegionGrowDlg.setCurrentROI(m_CurrentROI3D);
		}
	}

	private void openRegionGrowDialog() {
		// The dialog is created once with the current ROI, then reused. It is centred and shown
		// only when it is not already visible.
		if (m_RegionGrowDlg==null) {
			m_RegionGrowDlg = new RegionGrowDlg(m_DialogOwner, m_RegionGrowButton, m_Controller, this);
			m_RegionGrowDlg.setCurrentROI(m_CurrentROI3D);
		}
		if (!m_RegionGrowDlg.isVisible()) {
			LoginDialog.centerOnComponent(this, m_RegionGrowDlg);
			m_RegionGrowDlg.setVisible(true);
			m_RegionGrowButton.setSelected(true);
		}
	}


	@Override
	protected void setPrintablePanels() {
		m_ViewSaveDlg.setActionController(m_Controller);
		// When nothing is maximized, every group is added in the order Y, X, Z, then renderer.
		// Otherwise only the maximized group is added. Y and X pass true as the first flag; Z and
		// the renderer do not.
		boolean maximized=m_PanelX.isMaximized()||m_PanelY.isMaximized()||m_PanelZ.isMaximized();
		if (m_RendererPanel!=null) maximized=maximized||m_RendererPanel.getIsMaximized();

		if(!maximized || (maximized && m_PanelY.isMaximized()))
			m_ViewSaveDlg.addPanelGroup(m_PanelY.getVisiblePanels(), m_PanelY.getRowCnt(), true, false, false, false);
		if(!maximized || (maximized && m_PanelX.isMaximized()))
			m_ViewSaveDlg.addPanelGroup(m_PanelX.getVisiblePanels(), m_PanelX.getRowCnt(), true, false, false, false);
		if(!maximized || (maximized && m_PanelZ.isMaximized()))
			m_ViewSaveDlg.addPanelGroup(m_PanelZ.getVisiblePanels(), m_PanelZ.getRowCnt(), false, false, false, false);

		if (m_RendererPanel!=null && (!maximized || (maximized && m_RendererPanel.getIsMaximized())))	{
			IPrintablePanel[] panelR={m_RendererPanel};
			m_ViewSaveDlg.addPanelGroup(panelR, 1, false, false, true, true);
		}
		m_ViewSaveDlg.setupDialog();
	}

	public int getCenterPanelWidth() {
		// Returns 0 when there is no centre panel.
		if (m_CenterPanel!=null) return m_CenterPanel.getWidth();
		return 0;
	}

  /**
   * Gives all three slice painters and the renderer the same pixel size, so that images exported
   * later by getMPRImage and getMPRRendImage have matching dimensions.
   */
  public void setSlicePanelsSize(int width, int height) {
    RxLogWriter.LOG.debug("Panel size " + width + " * " + height);
    m_PanelX.getPanel().getSlicePanelPainter().setSize(width, height);
    m_PanelX.getPanel().m_ClearView = false;
    m_PanelX.getPanel().setIsMPR(true);
    m_PanelY.getPanel().getSlicePanelPainter().setSize(width, height);
    m_PanelY.getPanel().m_ClearView = false;
    m_PanelY.getPanel().setIsMPR(true);
    m_PanelZ.getPanel().getSlicePanelPainter().setSize(width, height);
    m_PanelZ.getPanel().m_ClearView = false;
    m_PanelZ.getPanel().setIsMPR(true);
    m_RendererPanel.setSize(width, height);
    m_RendererPanel.getRayTracingPanel().setSize(width, height);
    // On Windows the ray tracing panel is told not to use its J3D rendering path.
    if (RxTools.isWindowsOS()) {
      m_RendererPanel.getRayTracingPanel().m_UseJ3DRendering = false;
    }
  }

  public void moveMPRLayer(String dir, int value) throws Exception {
    SlicePanel p = getPanel(dir);
    p.moveLayer(value);
  }

  /**
   * Lowers the level by the given change and keeps the window as it is; for example level 500 with
   * change 20 gives 480.
   */
  public void adjustBrightness(int brightnessChange) {
    // Marks every slice panel not ready first, so isSlicesBCSame reports false until the panels
    // are flagged ready again.
    getPanel("X").setReadyForMPR(false);
    getPanel("Y").setReadyForMPR(false);
    getPanel("Z").setReadyForMPR(false);
    int level = m_ImageController.getLevelValue();
    int newLevel = level - brightnessChange;
    m_ImageController.updateLookupTable(m_ImageController.getWindowValue(), newLevel);
    m_ImageController.lookupTableChanged();
  }

  /**
   * Same pattern as adjustBrightness, but the window is changed; window 400 with change -50 gives
   * 450.
   */
  public void adjustContrast(int contrastChange) {
    getPanel("X").setReadyForMPR(false);
    getPanel("Y").setReadyForMPR(false);
    getPanel("Z").setReadyForMPR(false);

    int window = m_ImageController.getWindowValue();
    int newWindow = window - contrastChange;
    m_ImageController.updateLookupTable(newWindow, m_ImageController.getLevelValue());
    m_ImageController.lookupTableChanged();
  }

  /**
   * Changes only the renderer's own brightness value, so the slice lookup table and the MPR
   * readiness flags stay untouched.
   */
  public void adjustRendBrightness(int brightnessChange) {
    int newBrightness = m_ImageController.getRendBrightness() - brightnessChange;
    m_ImageController.setRendBrightness(newBrightness);
  }

  public void adjustRendContrast(int contrastChange) {
    int newContrast = m_ImageController.getRendContrast() - contrastChange;
    m_ImageController.setRendContrast(newContrast);
  }

  /**
   * Drag-driven window/level change measured against the previous mouse point. The first call only
   * stores the point and returns without changing anything.
   */
  public void adjustBrightnessAndContrast(String dir, UserActionAdapter adapter) {
    SlicePanel p = getPanel(dir);
    Point lastMousePoint = p.m_LastMousePoint;
    if (lastMousePoint == null) {
      p.m_LastMousePoint = adapter.getPoint();
      return;
    }
    int window = m_ImageController.getWindowValue();
    // Horizontal motion changes the window and vertical motion the level. From last point (100,50)
    // to (110,40), the window rises by 10 and the level falls by 10.
    int moveAmount = lastMousePoint.x - adapter.getX();
    int newWindow = window - moveAmount;

    int level = m_ImageController.getLevelValue();
    moveAmount = lastMousePoint.y - adapter.getY();
    int newLevel = level - moveAmount;
    m_ImageController.updateLookupTable(newWindow, newLevel);
    m_ImageController.lookupTableChanged();
    // Stores the current point, so each call applies only the motion since the previous call.
    p.m_LastMousePoint = adapter.getPoint();
  }

  /**
   * Direction "R" handles only zoom, on the ray tracing panel. Any other direction picks the first
   * flag that is set, in the order tap, release, drag, zoom.
   */
  public void handleMPRAction(String dir, UserActionAdapter adapter) throws Exception {
    if (dir != null && dir.equals("R")) {
      if (adapter.getBooleanExtraParam("zoom") && //
          m_RendererPanel != null && //
          m_RendererPanel.m_RayTracingPanel != null) {
        m_RendererPanel.m_RayTracingPanel.handleMPRMouseZoom(adapter.getBooleanExtraParam("zoomIn"));
      }
    } else {
      SlicePanel p = getPanel(dir);
      if (adapter.getBooleanExtraParam("tap")) {
        // When handleMousePress does not consume the tap, it is passed on as a modeless press.
        if (!p.handleMousePress(adapter)) {
          p.handleModelessPress(adapter);
        }
      } else if (adapter.getBooleanExtraParam("release")) {
        p.handleMouseRelease(adapter);
        // Clearing the point makes the next brightness/contrast drag start from scratch and skip
        // the jump from the old point.
        p.m_LastMousePoint = null;
      } else if (adapter.getBooleanExtraParam("drag")) {
        // A right-button drag seeds the reference point before the drag is handled, so later calls
        // have a start point to measure from.
        if (adapter.isRightDown()) {
          if (p.m_LastMousePoint == null) {
            p.m_LastMousePoint = adapter.getPoint();
          }
        }
        p.handleMouseDrag(adapter);
      } else if (adapter.getBooleanExtraParam("zoom")) {
        p.zoom(adapter.getBooleanExtraParam("zoomIn"), false);
      }
    }
  }

  /**
   * Paints the ray tracing panel into an offscreen image the size of the renderer panel, after
   * first feeding it a tap or drag when an adapter is given.
   */
  public byte[] getMPRRendImage(UserActionAdapter adapter, Point anchor) throws Exception {
    BufferedImage img = new BufferedImage(m_RendererPanel.getWidth(), m_RendererPanel.getHeight(), BufferedImage.TYPE_INT_BGR);
    Graphics2D g = img.createGraphics();
    // With no ray tracing panel this returns an empty array, and nothing is encoded.
    if (m_RendererPanel.getRayTracingPanel() == null) {
      RxLogWriter.LOG.error("Raytracing panel is null.");
      return new byte[0];
    }
    RayTracingPanel rayTracingPanel = m_RendererPanel.getRayTracingPanel();
    if (adapter != null) {
      if (adapter.getBooleanExtraParam("tap")) {
        rayTracingPanel.handleMPRMousePress(adapter, false);
      } else if (adapter.getBooleanExtraParam("drag")) {
        anchor = rayTracingPanel.handleMPRMouseDrag(adapter, anchor);
      }
    }
    rayTracingPanel.paint(g);
    g.dispose();
    // Drag frames and calls without an adapter are encoded as JPG; taps and other actions give
    // PNG.
    return bufferedImageToByteArray(img, adapter != null ? adapter.getBooleanExtraParam("drag") : true);
  }

  /**
   * Direction "R" goes to getMPRRendImage with no adapter, so that image is always JPG whatever
   * doJPG says. Slice images are sized by the panel's painter.
   */
  public byte[] getMPRImage(String dir, boolean doJPG) throws Exception {
    if (dir != null && dir.equals("R")) {
      return getMPRRendImage(null, null);
    }
    SlicePanel p = getPanel(dir);
    SlicePanelPainter pp = p.getSlicePanelPainter();
    BufferedImage img = new BufferedImage(pp.getWidth(), pp.getHeight(), BufferedImage.TYPE_INT_BGR);
    Graphics2D g = img.createGraphics();
    // The panel is painted before the overlay so that the overlay lands on top.
    p.paintPanel(g);
    p.paintOverlay(g);
    g.dispose();
    return bufferedImageToByteArray(img, doJPG);
  }

  /**
   * Encodes the image into an in-memory byte array and logs how long the encoding took.
   */
  private byte[] bufferedImageToByteArray(BufferedImage img, boolean doJPG) throws Exception {
    long startTime = System.currentTimeMillis();
    byte[] image = new byte[0];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ImageOutputStream ios = new MemoryCacheImageOutputStream(baos);
    if (doJPG) {
      // Uses the first registered JPG writer; iter.next() throws if none is registered.
      Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpg");
      ImageWriter writer = iter.next();
      ImageWriteParam iwp = writer.getDefaultWriteParam();
      iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      // Quality 1 is the top of the 0–1 range, so JPG frames keep the most detail and compress
      // least.
      iwp.setCompressionQuality(1);
      writer.setOutput(ios);
      writer.write(null, new IIOImage(img, null, null), iwp);
      writer.dispose();
    } else {
      ImageIO.write(img, "png", ios);
    }
    image = baos.toByteArray();
    ios.close();
    RxLogWriter.LOG.debug("array " + (System.currentTimeMillis() - startTime) + "ms. Format is jpg " + doJPG);
    return image;
  }

  /**
   * Returns true only when all three slice panels report ready for MPR; it returns false after any
   * brightness or contrast change made through this class.
   */
  public boolean isSlicesBCSame() {
    if (getPanel("X").isReadyForMPR() == false) {
      return false;
    }
    if (getPanel("Y").isReadyForMPR() == false) {
      return false;
    }
    if (getPanel("Z").isReadyForMPR() == false) {
      return false;
    }
    return true;
  }

  /**
   * Checks R, then X, Y, Z. A visible R container gives an empty string, just like the case where
   * no container is visible.
   */
  public String getMaximizedView() {
    String returnStr = null;
    if (m_ContainerR != null && m_ContainerR.isVisible()) {
      returnStr = new String();
    }
    if (returnStr == null && m_ContainerX.isVisible()) {
      returnStr = "X";
    }
    if (returnStr == null && m_ContainerY.isVisible()) {
      returnStr = "Y";
    }
    if (returnStr == null && m_ContainerZ.isVisible()) {
      returnStr = "Z";
    }
    if (returnStr == null) {
      returnStr = new String();
    }
    return returnStr;
  }

  /**
   * A null landmark or a front segmentation point gives the (-90, 0, -1) view. Right-side types
   * give -180 and left-side types give 0. Any other type leaves the view as it is.
   */
  @Override
  public void setViewAccordingToLandmark(AnatomicLandmark landmark) {
    if (landmark == null) {
      m_RendererPanel.m_RayTracingPanel.setView(-90.0, 0.0, -1.0);
      return;
    }
    if (//
    landmark.getType() == AnatomicLandmark.Type.SEGMENTATION_POINT_RIGHT || //
        landmark.getType() == AnatomicLandmark.Type.CONDYLION_RIGHT//
    ) {
      m_RendererPanel.m_RayTracingPanel.setView(-180.0, 0.0, -1.0);
    } else {
      if (landmark.getType() == AnatomicLandmark.Type.SEGMENTATION_POINT_FRONT) {
        m_RendererPanel.m_RayTracingPanel.setView(-90.0, 0.0, -1.0);
      } else {
        if (landmark.getType() == AnatomicLandmark.Type.SEGMENTATION_POINT_LEFT || //
            landmark.getType() == AnatomicLandmark.Type.CONDYLION_LEFT//
        ) {
          m_RendererPanel.m_RayTracingPanel.setView(0.0, 0.0, -1.0);
        }
      }
    }
    // The X slice panel is then focused on the landmark; focusOnPoint itself returns early for
    // null or undefined landmarks.
    focusOnPoint(landmark, getPanel(CubeOrientation.DIR_X));
  }

  /**
   * Converts the landmark's millimetre point to voxel indices, flips z against the depth of the
   * first voxel cube, and reorders the axes for the panel.
   */
  public void focusOnPoint(AnatomicLandmark landmark, SlicePanel panel) {
    if (landmark == null || landmark.isUndefined()) {
      return;
    }
    Point3d focusOnPoint = landmark.getPoint();
    if (focusOnPoint != null) {
      int zSize = m_ImageController.getVoxelCube(0).getSizeZ();
      double pixelSize = m_ImageController.getPixelSizeMM();
      // Example: point (10,20,5) mm with 0.5 mm pixels becomes (20,40,10); with zSize 200, z
      // becomes 190, so the panel receives (40,190,20).
      focusOnPoint.scale(1.0d / pixelSize);
      focusOnPoint.z = (float) (zSize - focusOnPoint.z);
      // Reorder the axes into the panel's coordinate order
      Point3d closestPnt = new Point3d(focusOnPoint.y, focusOnPoint.z, focusOnPoint.x);
      panel.focusOnPoint(closestPnt);
    }
  }

  /**
   * The command clicks the import toggle only when it exists, is enabled and is not yet selected.
   * Running it again therefore never toggles the button off.
   */
  private void registerCommands() {
    RxCommandExecutor.register(RxCommandKey.ExplorerUI.LAUNCH_FIT_MODEL_DIALOG, new RxSwingCommand(() -> {
      if (m_ButtonIOScanImport != null) {
        if (m_ButtonIOScanImport.isEnabled()) {
          if (m_ButtonIOScanImport.isSelected() == false) {
            m_ButtonIOScanImport.doClick();
          }
        }
      }
    }));
  }

  @Override
  public void hideSubmodule() {
    // Do nothing
  }

  @Override
  public void showSubmodule() {
    // Do nothing
  }

  /**
   * The renderer gets no extra buttons from this class.
   */
  @Override
  protected List<AbstractButton> getAdditionalRendButtons() {
    return Collections.emptyList();
  }

  /**
   * Switching on resets m_TwoStepOn, sets render quality 3 and maximizes the R view. Switching off
   * sets quality 1, turns painting mode off and restores all panels.
   */
  public void setPanelsToRendRemovalMode(boolean value) {
    if (value == true) {
      m_TwoStepOn = 0;
      m_RendererPanel.getRayTracingPanel().m_RendQual = 3;
      maximizeR();
    } else {
      m_RendererPanel.getRayTracingPanel().m_RendQual = 1;
      setRendPanelPaintingMode(false, -1);
      // Set before restorePanels() so that the restore is carried out.
      m_RestoringNeeded = true;
      restorePanels();
    }
  }

  public void setRegionGrowForSegmentationMode(boolean value) {
    m_Controller.setRegionGrowSegmentationMode(value);
  }

  public boolean isSurgeryLicensed() {
    return m_Img3DModule.m_App.isFeatureLicensed(190);
  }

  /**
   * Finds the root bone segment: the current image when it is a CBoneSegment, otherwise the ceph
   * container's root, loading surgery data when that root is missing.
   */
  public Boolean checkSurgeryCase() {
    // Check jaw segmentation exists
    CBoneSegment segments = null;
    if (m_ImageController.getCImage() instanceof CBoneSegment) {
      segments = (CBoneSegment) m_ImageController.getCImage();
    } else {
      // Otherwise take the root segment from the ceph container, loading surgery data if it is missing.
      if (m_Controller.getCephContainer().getRootSegment() == null) {
        segments = m_Controller.getSurgeryContainer().loadSurgeryData(0, m_Img3DModule.getPatient());
      } else {
        segments = m_Controller.getCephContainer().getRootSegment();
      }
    }
    ArrayList<CBoneSegment> allSegments = segments.getChildSegmentsRecursively(false);
    // Collectors.toList keeps encounter order even on a parallel stream, so get(0) below is the
    // first matching segment in the recursive child order.
    List<CBoneSegment> maxilla = allSegments.parallelStream().filter(x -> (x.getType() == 2)).collect(Collectors.toList());
    List<CBoneSegment> mandible = allSegments.parallelStream().filter(x -> (x.getType() == 7)).collect(Collectors.toList());
    // If either filtered list is empty, an error dialog is shown and false is returned before any
    // dental model is looked at.
    if (maxilla.size() == 0 || mandible.size() == 0) {
      // Error message
      JOptionPane.showMessageDialog(getMainFrame(),
                                    ResImg3D.MSG_SURGERY_MISSING_JAW_SEGMENT,
                                    ResImg3D.ERR_SURGERY_MISSING_JAW_SEGMENT,
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    } else {
      // Accuracy test mode skips every dental model check once both segment types exist.
      if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ACCURACY_TEST_MODE)) {
        return true;
      }
      boolean hasUpperJawDentalModels = (SurgeryContainer.getJawDentalModels(1,
                                                                             maxilla.get(0),
                                                                             m_ImageController)).size() > 0;
      boolean hasLowerJawDentalModels = (SurgeryContainer.getJawDentalModels(2,
                                                                             mandible.get(0),
                                                                             m_ImageController)).size() > 0;
      // Visible models are checked only when both jaws have dental models; if either jaw has none,
      // the result is true.
      if (hasUpperJawDentalModels && hasLowerJawDentalModels) {
        int upperParentIdMatch = SurgeryContainer.checkVisibleDentalModels(1,
                                                                           maxilla.get(0),
                                                                           m_ImageController,
                                                                           m_Controller);
        int lowerParentIdMatch = SurgeryContainer.checkVisibleDentalModels(2,
                                                                           mandible.get(0),
                                                                           m_ImageController,
                                                                           m_Controller);

        // True here needs both checkVisibleDentalModels results to equal 4; any other pair opens
        // the option dialog.
        if (upperParentIdMatch == 4 && lowerParentIdMatch == 4) {
          return true;
        } else {
          // Show the Option Dialog
          int value = launchSurgeryOptionDialog();
          if (value == JOptionPane.NO_OPTION) {
            return false;
          } else {
            return false;
          }
        }
      } else {
        return true;
      }
    }
  }

  /**
   * Builds an HTML message whose parts are joined by <br /> breaks; the <html> wrapper makes
   * JOptionPane render it as HTML.
   */
  private int launchSurgeryOptionDialog() {
    Object[] options = { ResImg3D.MSG_CONTINUE_SEGMENTATION, ResImg3D.MSG_CANCEL_SEGMENTATION };
    int value = -1;
    String confirmMsg = ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_CONFIRM;
    confirmMsg = confirmMsg + "<br />" + "<br />";
    confirmMsg = confirmMsg + ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_WARN_1 + " " + "<br />";
    confirmMsg = confirmMsg + ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_WARN_2 + "<br />";
    confirmMsg = confirmMsg + ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_WARN_3 + "<br />";
    confirmMsg = confirmMsg + ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_WARN_4;
    String confirmMsgHtml = "<html>" + confirmMsg + "</html>";
    // With custom options, the result is the index of the chosen button (0 continue, 1 cancel), or
    // JOptionPane.CLOSED_OPTION when the dialog is closed. Index 1 equals NO_OPTION.
    value = JOptionPane.showOptionDialog(m_Img3DModule,
                                         confirmMsgHtml,
                                         "Dispose of Previous Surgery plan?",
                                         JOptionPane.YES_NO_CANCEL_OPTION,
                                         JOptionPane.WARNING_MESSAGE,
                                         null,
                                         options,
                                         null);
    return value;
  }

  /**
   * Checks that exactly one visible dental model belonging to the root exists for the upper and for the lower jaw.
   * 
   * @return true if the counts are valid or accuracy test mode is on, false after showing an error message otherwise
   */
  public boolean checkCountOfDentalModels() {
    // Disable messages in accuracy test mode
    if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ACCURACY_TEST_MODE)) {
      return true;
    }
    // Counters for the models that pass every condition below, one counter per jaw position.
    int upperDentalModels = 0;
    int lowerDentalModels = 0;
    HashMap<Integer, SurfaceOverlayModel> soms = m_Controller.getImplantPlanModel().getSurfaceOverlayModels();
    // Every surface overlay model in the implant plan is checked twice, once for position 1 and
    // once for position 2.
    for (Integer key : soms.keySet()) {
      SurfaceOverlayModel s = soms.get(key);
      if (s.isDentalModel()) {
        // The conditions short-circuit from left to right, so getSurfaceOverlay() is only called
        // for visible, non-segmented dental models.
        if (!s.isSegmentedTooth_DEBUGGING_SURGERY() &&
        // Not a segmented tooth
            s.isVisible()
            && s.getSurfaceOverlay().isActive() &&
            // And Visible
            (s.getSurfaceModelDataPosition() == 1) &&
            // Is Maxillary dental surface model.
            (s.getSurfaceOverlay().belongsToRoot())
        // And belongs to root.
        ) {
          upperDentalModels++;
        }
      }
      if (s.isDentalModel()) {
        if (!s.isSegmentedTooth_DEBUGGING_SURGERY() &&
        // Not a segmented tooth
            s.isVisible()
            && s.getSurfaceOverlay().isActive() &&
            // And Visible
            (s.getSurfaceModelDataPosition() == 2) &&
            // Is Mandibular dental surface model.
            (s.getSurfaceOverlay().belongsToRoot())
        // And belongs to root.
        ) {
          lowerDentalModels++;
        }
      }
    }
    // The upper jaw is checked before the lower, and the first failing count returns. At most one
    // error dialog appears per call; with 0 upper and 2 lower models, only the upper message is
    // shown.
    if (upperDentalModels < 1) {
      JOptionPane.showMessageDialog(getMainFrame(),
                                    ResImg3D.MSG_SURGERY_ONE_UPPER_SCAN_NEEDED,
                                    ResImg3D.ERR_SURGERY_ONE_UPPER_SCAN_NEEDED,
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    } else {
      if (upperDentalModels > 1) {
        JOptionPane.showMessageDialog(getMainFrame(),
                                      ResImg3D.MSG_SURGERY_MORE_THAN_ONE_UPPER_SCAN,
                                      ResImg3D.ERR_SURGERY_MORE_THAN_ONE_UPPER_SCAN,
                                      JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }

    if (lowerDentalModels < 1) {
      JOptionPane.showMessageDialog(getMainFrame(),
                                    ResImg3D.MSG_SURGERY_ONE_LOWER_SCAN_NEEDED,
                                    ResImg3D.ERR_SURGERY_ONE_LOWER_SCAN_NEEDED,
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    } else {
      if (lowerDentalModels > 1) {
        JOptionPane.showMessageDialog(getMainFrame(),
                                      ResImg3D.MSG_SURGERY_MORE_THAN_ONE_LOWER_SCAN,
                                      ResImg3D.ERR_SURGERY_MORE_THAN_ONE_LOWER_SCAN,
                                      JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }
    // Reached only when exactly one qualifying model was counted for each position.
    return true;
  }
}
