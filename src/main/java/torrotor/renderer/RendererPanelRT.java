/*
 * Builds a Swing panel that shows a ray-traced 3D view of the current volume with a vertical
 * control bar on its right. The constructor takes orientations from the image controller and the
 * surgery and ceph object sets from the given cube renderer. It then creates a RayTracingPanel
 * that shares that renderer and sets its preview behaviour from a local setting. The bar buttons
 * are wired to anonymous actions: the tools button opens a rendering-options dialog placed beside
 * it, four view buttons call setView on the ray-tracing panel, and a vertical slider drives
 * quickSliceVolume. The class declares the slice, action-mode, module, annotation, image and model
 * change listener interfaces.
 */
/*
 * A Swing panel that shows a ray-traced 3D view with a column of view buttons on its east side and
 * exports the rendered image for printing. Two button sets, a tool bar panel and a big-icon panel,
 * share the same view actions and hierarchy listener; showBigIconButtons moves those listeners so
 * only the set on screen carries them. The overlay switches record the choice, pass it to the
 * RayTracingPanel, mark the part that must be redone and repaint. Exports start from the panel's
 * m_BufImgDbl, which getImage can trim of black borders with trimEdgesOfColor; getImage16 then
 * maps it back to 12-bit gray through a LUT that inverts the current gamma, window and level
 * mapping.
 */
/*
 * Relays display settings, view angles, thresholds, lookup tables, volumes and surface overlays to
 * a ray-tracing panel and a cube renderer. Most setters change state on m_RayTracingPanel, then
 * raise one of its dirty flags and usually call update(). The flags are m_NeedToTrace for a full
 * retrace, m_NeedToUpdateJava3D for scene-graph changes and m_NeedToDrawSurface for recolouring.
 * The cube renderer owns overlays and visibility switches, so each toggle changes it first and
 * then marks the ray tracer dirty.
 */
/*
 * Swing panel that relays display switches, rendering options and panoramic curve data to a ray
 * tracing panel and a cube renderer. Plane visibility calls mostly record the new state in the
 * cube renderer or in the surgery and ceph object sets, and then mark the ray tracing panel's
 * Java3D state as stale. Actual repainting happens only through update() or updateRaytracing().
 * Getters read flags straight from those objects, so they report their state rather than any copy
 * kept here.
 */
/*
 * Keeps a ray-traced 3D panel in step with slice models. sliceChangePerformed receives each
 * SliceChangeEvent, picks a branch by its numeric id (and, for id 2, by the event key) and
 * refreshes the matching group of planes. Each group has its own m_GenerationState flag. While
 * that flag is true, the plane geometry is recomputed at once and handed to m_CubeRenderer or to
 * the surgery or ceph object holders; otherwise a slot in m_SliceGenerationNeeded is set so the
 * work waits. A repaint follows only when the changed plane is shown, and m_PixelSize plus the
 * m_Left, m_Up and m_Front flags are state read by several branches.
 */
/*
 * Places slice planes inside the volume and writes each plane's corner and edge vectors into
 * renderer attributes. Each update method reads an orientation's width, height and base vectors
 * and its sizes for one axis. It moves from the orientation's center to the plane's lower corner,
 * steps along the base vector by the slice value, and scales by pixel size. Explorer, surgery,
 * ceph and compare planes then pass through a set helper that divides the corner by an axis size
 * and negates its z. The pan planes do those steps inline, while the cross-section and
 * implant-centric planes build three-point frames.
 */
/*
 * Turns change events into updates of a CubeRenderer's shapes and plane attributes, then marks the
 * RayTracingPanel's scene for rebuilding and usually calls update. Annotation and region changes
 * that arrive while generation is off are recorded in m_AnnoGenerationNeeded and
 * m_RegionGenerationNeeded, and applied later when an annotation event with id 9 arrives. The four
 * cross-section plane helpers share one pattern: a valid section index yields unit vectors built
 * from that section's points, and any other index yields three zero vectors. Painting stays paused
 * until setInitDone is called.
 */
/*
 * Routes model, image and module events into a ray-traced 3D view. Each listener method checks the
 * event id and pushes new data or visibility state into the cube renderer, or into the surgery and
 * ceph object holders. It then sets the ray-tracing panel's m_NeedToUpdateJava3D flag and asks for
 * a redraw. The module key in m_SelectedModule, which moduleChangePerformed replaces, decides
 * which overlay branches are fetched and which object sets are attached, so later overlay events
 * follow the last module selected. Crop bounds are kept in fields and turned into min/max ranges
 * by doCrop, and render brightness, contrast and gamma live directly on the panel.
 */
/*
 * Loads 3D volume images into a ray-tracing view and keeps the slice planes of several viewing
 * modules in step with it. setImageToRenderer and addImageToRenderer each load an image on their
 * own background thread. Each refuses a new request while its previous thread is alive, and
 * afterwards hops to the Swing event thread to refresh the UI and repaint. Slice events are routed
 * by key: generationState decides whether a key's planes may be built now or only flagged in
 * m_SliceGenerationNeeded. generate rebuilds that group's planes and clears the flag.
 * setGenerationState keeps one flag per module group and pauses painting while all of them are
 * off.
 */
/*
 * Coordinates a Swing rendering view with the surgery, ceph, segmentation and surface-overlay
 * controllers. Most methods hand work to a small set of shared helpers: plane, rotation-tool and
 * grid requests go to surgeryObjects_ or cephObjects_, landmark points go to m_CubeRenderer, and
 * model bookkeeping goes to m_ActionController. After changing the scene, many methods set
 * m_NeedToUpdateJava3D on m_RayTracingPanel and then call repaint() or update(). The flag must be
 * set before the redraw so the Java3D scene is rebuilt rather than only repainted. The bone-cut
 * helpers are separate public steps: cutBone produces segments, the overlay helpers remove or move
 * affected models, and the add step registers valid results and fires one models-changed event.
 */
package torrotor.renderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.ceph.CephContainer;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.segmentation.JawSegmentationController;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import ralradex.types.CLocalSettings;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JProgressBar;
import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageTools;
import sellemex.tools.Lut;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import sellemex.tools.PseudoColors;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.RawImage;
import sellemex.types.SurfaceModel;
import sellemex.melmetra.Overlay;
import sellemex.melmetra.View3d;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.renderer.attributes.ToggleAttr;
import sellemex.types_3d.Constant3D;
import torrotor.event.SliceChangeEvent;
import torrotor.panoramic.SliceModel;
import torrotor.tmj.SliceModelTMJ;
import torrotor.renderer.attributes.PlanarShapeAttr;
import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import java.util.HashMap;
import java.util.Hashtable;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.AnnotationChangeEvent;
import torrotor.panoramic.AnnotationModel;
import sellemex.types.CView3d;
import java.util.Iterator;
import belsatec.implant.ModelChangeEvent;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.OverlayModel;
import torrotor.surfacescan.SurfaceController;
import sellemex.types.CImage;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import ralradex.tools.RxTimeTools;
import java.awt.geom.GeneralPath;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.surgery.PlaneModel;
import torrotor.surgery.SurgeryContainer;
import torrotor.tools.RotationTool3D;
import sellemex.surgery.SegmentAnnex;
import sellemex.surgery.SurgeryConstants;
import sellemex.tools.MeshObject;
import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;

/*
 * Richtet den Renderer ein
 * 
 */
/**
 * Listens to slice, action mode, module, annotation, image and model changes, and acts as a
 * printable panel. It forwards work to m_RayTracingPanel and m_CubeRenderer, so both must be set
 * before most methods are called.
 */
/**
 * Slice events all arrive through sliceChangePerformed, which casts the event source to SliceModel
 * without a check, so every event must come from a SliceModel or a subclass.
 */
/**
 * Panel that renders the 3D volume and its annotations by ray tracing.
 */
/**
 * Implements the printable-panel and several change-listener interfaces so one instance can be
 * registered with the module's event sources. Its state is only the collaborator references and
 * the few flags declared below.
 */
public class RendererPanelRT extends JPanel implements IPrintablePanel,
		SliceChangeListener, ActionModeChangeListener, ModuleChangeListener, AnnotationChangeListener,
		ImageChangeListener, ModelChangeListener {
	/*
	 * Data
	 */
	// ---------------------------------------------------------------------------------
	// Attributes
	// ---------------------------------------------------------------------------------
	private CrossCubeOrientation m_ExpOrientation;
	/**
	 * These orientation fields hold only the first element of the matching array from the image
	 * controller, so each array must have at least one entry when the panel is built.
	 */
	private CrossCubeOrientation m_SurgeryOrientation;
	private CrossCubeOrientation m_CephOrientation;
	private CubeOrientation      m_PanOrientation;
	/**
	 * Only element 1 is read here, for the compare transform on id 23, so the array must hold at
	 * least two filled entries before such an event arrives.
	 */
	/**
	 * Only element 0 is read here, by updateComparePlane, so the array must hold at least one
	 * orientation before that call.
	 */
	/**
	 * Only element 1 is read: its compare transform places every extra volume loaded for a cube id
	 * other than 0, so the array needs at least two entries.
	 */
	/**
	 * Unlike the single orientations above, the compare orientations are kept as the whole array
	 * the image controller returned.
	 */
	private CrossCubeOrientation[] m_SuperimposeOrientations;
    
  // Contains instance of the cube renderer
	/**
	 * The renderer of the cube
	 */
    /**
     * Renderer for visualizing the 3D model.
     */
    private CubeRenderer m_CubeRenderer;
    
    /**
     * Target of the surgical plane, rotation tool, root tip and measurement grid calls. None of
     * those calls check it for null, so it must be set before any of them run.
     */
    private Surgery3DObjects surgeryObjects_;
    
    /**
     * Target of the head-orientation and ceph-analysis plane calls. Like surgeryObjects_, it is
     * used without a null check.
     */
    private Ceph3DObjects cephObjects_;
    /**
     * Ray tracing panel for visualizing the 3D model.
     */
  // Ray tracer
		/**
		 * The handler sets its public m_NeedToUpdateJava3D flag before each visibility-gated
		 * update(); the branches for ids 17 through 38 call update() without setting it.
		 */
	/**
	 * The panel where the scene is ray traced
	 */
	/**
	 * Public so its flags and render settings are written directly by this class, without setters.
	 */
    /**
     * Public, so its flags (m_NeedToUpdateJava3D, m_NeedToTrace, waitUntilCutIsReady_) are written
     * directly from this class rather than through setters.
     */
	/**
	 * Public, so other code can reach the ray-tracing view directly; the view buttons and the
	 * slider in this class all act through it.
	 */
	public  RayTracingPanel m_RayTracingPanel;

    /**
     * Button panel, included to remove and add easily the buttons on the panel
     */
    private JPanel m_BarPanel;
	private JPanel m_QuickshotMaximizeRestorePanel;

    /**
     * Panel for big icons 32x32
     */
    private JPanel m_BigIconButtonPanel;
	/**
	 * Holds the rendering-options dialog most recently opened from the tools action. The hierarchy
	 * listener uses it to hide the dialog, and the tools action checks it so a second copy never
	 * opens while one is showing.
	 */
	private RxDialog m_OpsDialog;
	protected Img3DModule      m_3DModule;                  // reference back to 3D Module

  // Reference to the image controller
	/* Data and view control */
    /**
     * The controller that controls the datamodule.
     */
    protected ImageController m_ImageController;

    /**
     * The controller that controls the action mode changes.
     */
    protected ActionController m_ActionController;
	protected JawSegmentationController segmentationController_;
	protected CephContainer    m_CephContainer;

    /**
     * slider widget for 3D crop
     */
	/**
	 * Vertical slider whose value is passed straight to quickSliceVolume. It is left at the
	 * JSlider default range and start value, which are 0 to 100 starting at 50.
	 */
	private JSlider m_Crop3DviewSlider;

    /**
     * listener for 3D crop slider
     */
    private ChangeListener m_Crop3DviewSliderListener;

	// ---------------------------------------------------------------------------------
	// BarPanel Buttons
	// ---------------------------------------------------------------------------------
	JButton m_ButtonToolsBigIcon = null;
	JPanel m_CanvasPanel;

    /**
     * Tool bar buttons; the maximize and restore buttons get their actions through
     * addMaximizeButton, and quickshot through addQuickshotButton.
     */
    JButton m_ButtonMaximize;
	JButton m_ButtonRestore;
	JButton m_ButtonQuickshot;
	JButton m_ButtonTools;
	JButton m_ButtonControlSwing;
	JButton m_ButtonControlObject;
	JButton m_ButtonControlWorld;
	JButton m_ButtonControlCamera;
	JButton m_ButtonFront;
	JButton m_ButtonLeft;
	JButton m_ButtonRight;
	JButton m_ButtonUp;
    /**
     * View actions and the tools hierarchy listener are each attached to only one button set at a
     * time; showBigIconButtons detaches them from one set and attaches them to the other.
     */
    AbstractAction actionFrontView_;
	AbstractAction actionLeftView_;
	AbstractAction actionRightView_;
	AbstractAction actionBottomView_;
	AbstractAction rendOptionAction_;
	HierarchyListener hierarchyListener_;

	// ---------------------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------------------
	public RendererPanelRT(Img3DModule img3DModule, ImageController imageController,
			ActionController actionController, CubeRenderer cubeRenderer, boolean createImplantControls,
			boolean addBarPanel) {
		super();

		m_ImageController = imageController;
		// With a null action controller, the ceph container and segmentation controller stay null.
		// The image controller, by contrast, is dereferenced at once below, so it must not be
		// null.
		if (actionController != null) {
			m_ActionController = actionController;
			m_CephContainer = m_ActionController.getCephContainer();
			segmentationController_ = m_ActionController.getSegmentationController();
		}
		m_3DModule = img3DModule;

		CrossCubeOrientation[] expOrientations = m_ImageController.getExplorerOrientations();
		CrossCubeOrientation[] surgeryOrientations = m_ImageController.getSurgeryOrientations();
		CrossCubeOrientation[] cephOrientations = m_ImageController.getCephOrientations();
		CubeOrientation[] panOrientations = m_ImageController.getPanoramicOrientations();
		m_SuperimposeOrientations = m_ImageController.getCompareOrientations();

		m_ExpOrientation = expOrientations[0];
		m_SurgeryOrientation = surgeryOrientations[0];
		m_CephOrientation = cephOrientations[0];
		m_PanOrientation = panOrientations[0];

		m_CubeRenderer = cubeRenderer;
		surgeryObjects_ = m_CubeRenderer.getSurgeryObjects();
		cephObjects_ = m_CubeRenderer.getCephObjects();

		// The flag is passed inverted, so a panel built with implant controls gives the
		// ray-tracing panel false here.
		m_RayTracingPanel = new RayTracingPanel(imageController, m_CubeRenderer, !createImplantControls, this);

		m_RayTracingPanel.setLayout(new BorderLayout());

		m_RayTracingPanel.setInstanceId("RenderPanelRT");

		// The divisor defaults to 3 in preview mode and 2 otherwise. A stored quality of 0
		// overrides both: it turns preview off and forces the divisor to 1. For example, with
		// m_UsePreview true and quality 0 the result is m_DoPreview false and m_Divisor 1. With
		// any nonzero quality it is m_DoPreview true and m_Divisor 3.
		m_RayTracingPanel.m_Divisor = Img3DModule.m_UsePreview ? 3 : 2;			
		m_RayTracingPanel.m_RendQual = CLocalSettings.getIntVal(13);
		if (m_RayTracingPanel.m_RendQual == 0) {
			m_RayTracingPanel.m_DoPreview = false;
			m_RayTracingPanel.m_Divisor = 1;
		} else
			m_RayTracingPanel.m_DoPreview = true;

		setLayout(new BorderLayout());

		setBackground(Color.BLACK);

		// The canvas fills the centre of this panel's BorderLayout and is black, matching the
		// panel background set just above.
		m_CanvasPanel = PanelFactory.createEmptyPanel(0);
		m_CanvasPanel.setBackground(Color.BLACK);
		m_CanvasPanel.setLayout(new BorderLayout());

		m_BarPanel = PanelFactory.createEmptyPanel(1);
		m_BarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_BarPanel.setOpaque(false);

		m_ButtonMaximize = UITools.createButton(null,
				ResUI.loadIcon("i_expand_primary.png"),
				ResUI.loadIcon("i_expand_selected.png"),
				ResUI.loadIcon("i_expand_selected.png"), ResImg.TIP_IMAGE_MAXIMIZE,
				"ResImg.TIP_IMAGE_MAXIMIZE", true);
		UsageTrackingTools.register(m_ButtonMaximize, "ResImg.TIP_IMAGE_MAXIMIZE", "RendererPanelRT");

		m_ButtonRestore = UITools.createButton(null,
				ResUI.loadIcon("i_decrease_primary.png"),
				ResUI.loadIcon("i_decrease_selected.png"),
				ResUI.loadIcon("i_decrease_selected.png"), ResImg.TIP_IMAGE_RESTORE,
				"ResImg.TIP_IMAGE_RESTORE", true);
		UsageTrackingTools.register(m_ButtonRestore, "ResImg.TIP_IMAGE_RESTORE", "RendererPanelRT");

		m_ButtonTools = UITools.createButton(null,
				ResUI.loadIcon("i_browser_settings_primary.png"),
				ResUI.loadIcon("i_browser_settings_selected.png"),
				ResUI.loadIcon("i_browser_settings_selected.png"),
				ResImg3D.L_SET_RENDERING_OPTIONS,
				"ResImg3D.L_SET_RENDERING_OPTIONS", true);
		UsageTrackingTools.register(m_ButtonTools, "ResImg3D.L_SET_RENDERING_OPTIONS", "RendererPanelRT");

		m_ButtonQuickshot = UITools.createButton(null,
				ResUI.loadIcon("i_camera_primary.png"),
				ResUI.loadIcon("i_camera_selected.png"),
				ResUI.loadIcon("i_camera_selected.png"), ResImg3D.TIP_QUICKSHOT,
				"ResImg3D.TIP_QUICKSHOT", true);
		UsageTrackingTools.register(m_ButtonQuickshot, "ResImg3D.TIP_QUICKSHOT", "RendererPanelRT");

		m_ButtonControlSwing = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"),
				ResImg.loadIcon("i_show_ip_toolbar_16_h.png"),
				ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "Swing Control", "Swing Control", true);
		UsageTrackingTools.register(m_ButtonControlSwing,  "Swing Control", "RendererPanelRT");

		m_ButtonControlObject = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"),
				ResImg.loadIcon("i_show_ip_toolbar_16_h.png"),
				ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "Object Control",
				"Object Control", true);
		UsageTrackingTools.register(m_ButtonControlObject,  "Object Control", "RendererPanelRT");

		m_ButtonControlWorld = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"),
				ResImg.loadIcon("i_show_ip_toolbar_16_h.png"),
				ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "World Control",
				"World Control", true);
		UsageTrackingTools.register(m_ButtonControlWorld,  "World Control", "RendererPanelRT");

		m_ButtonControlCamera = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"),
				ResImg.loadIcon("i_show_ip_toolbar_16_h.png"),
				ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "Camera Control",
				"Camera Control", true);
		UsageTrackingTools.register(m_ButtonControlCamera, "Camera Control", "RendererPanelRT");

		m_ButtonLeft = UITools.createButton(null, ResImg.loadIcon("i_view_left_16.png"),
				ResImg.loadIcon("i_view_left_16_s.png"),
				ResImg.loadIcon("i_view_left_16_s.png"), ResImg3D.TIP_VIEW_LEFT,
				"ResImg3D.TIP_VIEW_LEFT", true);
		UsageTrackingTools.register(m_ButtonLeft, "ResImg3D.TIP_VIEW_LEFT", "RendererPanelRT");

		m_ButtonFront = UITools.createButton(null, ResImg.loadIcon("i_view_front_16.png"),
				ResImg.loadIcon("i_view_front_16_s.png"),
				ResImg.loadIcon("i_view_front_16_s.png"), ResImg3D.TIP_VIEW_FRONT,
				"ResImg3D.TIP_VIEW_FRONT", true);
		UsageTrackingTools.register(m_ButtonFront, "ResImg3D.TIP_VIEW_FRONT", "RendererPanelRT");

		m_ButtonRight = UITools.createButton(null, ResImg.loadIcon("i_view_right_16.png"),
				ResImg.loadIcon("i_view_right_16_s.png"),
				ResImg.loadIcon("i_view_right_16_s.png"), ResImg3D.TIP_VIEW_RIGHT,
				"ResImg3D.TIP_VIEW_RIGHT", true);
		UsageTrackingTools.register(m_ButtonRight, "ResImg3D.TIP_VIEW_RIGHT", "RendererPanelRT");

		m_ButtonUp = UITools.createButton(null, ResImg.loadIcon("i_view_up_16.png"),
				ResImg.loadIcon("i_view_up_16_s.png"),
				ResImg.loadIcon("i_view_up_16_s.png"), ResImg3D.TIP_VIEW_BOTTOM,
				"ResImg3D.TIP_VIEW_BOTTOM", true);
		UsageTrackingTools.register(m_ButtonUp, "ResImg3D.TIP_VIEW_BOTTOM");

		// The bar buttons are made non-opaque and given a black background so they blend into the
		// black bar panel behind them.
		m_ButtonMaximize.setOpaque(false);
		m_ButtonRestore.setOpaque(false);
		m_ButtonQuickshot.setOpaque(false);
		m_ButtonTools.setOpaque(false);
		m_ButtonControlSwing.setOpaque(false);
		m_ButtonControlObject.setOpaque(false);
		m_ButtonControlWorld.setOpaque(false);
		m_ButtonControlCamera.setOpaque(false);
		m_ButtonFront.setOpaque(false);
		m_ButtonLeft.setOpaque(false);
		m_ButtonRight.setOpaque(false);
		m_ButtonUp.setOpaque(false);

		// The restore and maximize buttons come first, then an 8-pixel strut, the quickshot button
		// and another strut. This group is added to the bar below, before the tools and
		// view-button groups.
		m_QuickshotMaximizeRestorePanel = PanelFactory.createEmptyPanel(1);
		m_QuickshotMaximizeRestorePanel.add(m_ButtonRestore);
		m_QuickshotMaximizeRestorePanel.add(m_ButtonMaximize);
		m_QuickshotMaximizeRestorePanel.add(Box.createVerticalStrut(8));
		m_QuickshotMaximizeRestorePanel.add(m_ButtonQuickshot);
		m_QuickshotMaximizeRestorePanel.add(Box.createVerticalStrut(8));
		m_QuickshotMaximizeRestorePanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		m_QuickshotMaximizeRestorePanel.setBackground(Color.BLACK);
		m_QuickshotMaximizeRestorePanel.setOpaque(false);
		// Built after the small buttons exist. The tools action later checks whether this big-icon
		// panel is in a hierarchy to decide which tools button to anchor the dialog to.
		m_BigIconButtonPanel = createBigIconPanel();

		m_ButtonRestore.setBackground(Color.BLACK);
		m_ButtonMaximize.setBackground(Color.BLACK);
		m_ButtonTools.setBackground(Color.BLACK);
		m_ButtonControlSwing.setBackground(Color.BLACK);
		m_ButtonControlObject.setBackground(Color.BLACK);
		m_ButtonControlWorld.setBackground(Color.BLACK);
		m_ButtonControlCamera.setBackground(Color.BLACK);
		m_ButtonLeft.setBackground(Color.BLACK);
		m_ButtonFront.setBackground(Color.BLACK);
		m_ButtonRight.setBackground(Color.BLACK);
		m_ButtonUp.setBackground(Color.BLACK);

		// Called before the tools action is attached, so setRendOptions runs once at construction
		// before any dialog can be opened.
		setRendOptions();
		rendOptionAction_ = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clicking tools while the dialog is already showing does nothing. Otherwise a new
				// RendOptions dialog replaces the stored reference.
				if ((m_OpsDialog != null) && m_OpsDialog.isShowing())
					return;
				m_OpsDialog = new RendOptions(m_3DModule.m_App, RendererPanelRT.this, m_ImageController,
						m_3DModule.getCurrentUI());
				if (m_OpsDialog != null) {
					Point t = getLocationOnScreen();
					// place the dialog left of whichever tools button is currently shown
					Point p = null;
					if (m_BarPanel.getParent() != null)
						p = m_ButtonTools.getLocationOnScreen();
					if (m_BigIconButtonPanel.getParent() != null)
						p = m_ButtonToolsBigIcon.getLocationOnScreen();
					if (p != null) {
						// Shifts the dialog left by its own width so its right edge lines up with
						// the button's left edge. Its top is then set so it is vertically centred
						// on this panel. For example, with this panel at screen y 100 and height
						// 600 and a 400-high dialog, y becomes 100 + (600 - 400) / 2 = 200.
						p.x -= m_OpsDialog.getWidth();
						p.y = t.y + (getHeight() - m_OpsDialog.getHeight()) / 2;
						m_OpsDialog.setLocation(p);
						// The dialog is made non-focusable before it is shown.
						m_OpsDialog.setFocusable(false);
						m_OpsDialog.setVisible(true);
					}
				}
			}
		};
		m_ButtonTools.addActionListener(rendOptionAction_);
		// Any change in the tools button's showing state, whether it appears or disappears, hides
		// the open dialog. This keeps the dialog from staying on screen when the panel it belongs
		// to is hidden or moved between containers.
		hierarchyListener_ = new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				long flags = e.getChangeFlags();
				// The flags are a bit mask, so SHOWING_CHANGED is tested with a mask even when
				// other hierarchy flags arrive in the same event.
				if (((flags & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED)
						&& (m_OpsDialog != null))
					m_OpsDialog.setVisible(false);
			}
		};
		m_ButtonTools.addHierarchyListener(hierarchyListener_);

		// The four view actions differ only in the first two setView arguments; all pass -1.0 as
		// the third. Front and bottom share -90 as the first value and differ only in the second,
		// 0 versus 90. Left uses 0 and right uses -180 as the first value.
		actionFrontView_ = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_RayTracingPanel.setView(-90.0d, 0.0d, -1.0d);
			}
		};
		m_ButtonFront.addActionListener(actionFrontView_);

		actionLeftView_ = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_RayTracingPanel.setView(0.0d, 0.0d, -1.0d);
			}
		};
		m_ButtonLeft.addActionListener(actionLeftView_);

		actionRightView_ = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_RayTracingPanel.setView(-180.0d, 0.0d, -1.0d);
			}
		};
		m_ButtonRight.addActionListener(actionRightView_);

		actionBottomView_ = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_RayTracingPanel.setView(-90.0d, 90.0d, -1.0d);
			}
		};
		m_ButtonUp.addActionListener(actionBottomView_);

		// The bar is filled top to bottom: a 16-pixel strut, the restore/maximize/quickshot group,
		// the tools button, an 8-pixel strut, the four view buttons, then the slider and a final
		// strut.
		m_BarPanel.add(Box.createVerticalStrut(16));
		m_BarPanel.add(m_QuickshotMaximizeRestorePanel);

		JPanel panel2 = PanelFactory.createEmptyPanel(1);
		panel2.add(m_ButtonTools);
		panel2.setOpaque(false);
		m_BarPanel.add(panel2);

		m_BarPanel.setBackground(Color.BLACK);

		JPanel panel3 = PanelFactory.createEmptyPanel(1);
		panel3.add(m_ButtonLeft);
		panel3.add(Box.createVerticalStrut(8));

		panel3.add(m_ButtonFront);
		panel3.add(Box.createVerticalStrut(8));
		panel3.add(m_ButtonRight);
		panel3.add(Box.createVerticalStrut(8));

		panel3.add(m_ButtonUp);

		panel3.setOpaque(false);
		m_BarPanel.add(Box.createVerticalStrut(8));
		m_BarPanel.add(panel3);

		m_BarPanel.setBackground(Color.BLACK);

		m_Crop3DviewSlider = new JSlider();
		// The slider is vertical and inverted, so its minimum sits at the top.
		m_Crop3DviewSlider.setInverted(true);
		m_Crop3DviewSlider.setOrientation(JSlider.VERTICAL);
		m_Crop3DviewSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_Crop3DviewSlider.setBackground(Color.BLACK);
		m_Crop3DviewSlider.setToolTipText(ResImg3D.L_QUICK_SLICE);
		m_Crop3DviewSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_Crop3DviewSlider.setAlignmentY(Component.TOP_ALIGNMENT);
		m_BarPanel.add(m_Crop3DviewSlider);
		m_BarPanel.add(Box.createVerticalStrut(8));

		// Every change, including the ones during a drag, is sent to quickSliceVolume. The
		// adjusting flag passed along is true while the user is still dragging and false once the
		// value settles.
		m_Crop3DviewSliderListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = m_Crop3DviewSlider.getValue();
				// The second argument is always false from this slider.
				m_RayTracingPanel.quickSliceVolume(value, false, m_Crop3DviewSlider.getValueIsAdjusting());
			}
		};

		m_Crop3DviewSlider.addChangeListener(m_Crop3DviewSliderListener);    	

		// Each wheel notch moves the value by exactly one, whatever the wheel amount. Scrolling
		// down (positive rotation) increases the value and scrolling up decreases it, and a zero
		// rotation leaves it unchanged. The change goes through setValue, so it reaches
		// quickSliceVolume via the change listener above.
		m_Crop3DviewSlider.addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				int value = m_Crop3DviewSlider.getValue();
				if (mwe.getWheelRotation() > 0)
					value+=1;
				else if (mwe.getWheelRotation() < 0)
					value-=1;
				// A step that would leave the slider range is dropped rather than clamped. At the
				// maximum of 100, for example, a further downward notch gives 101 and nothing
				// happens.
				if (value>=m_Crop3DviewSlider.getMinimum() && value<=m_Crop3DviewSlider.getMaximum())
					m_Crop3DviewSlider.setValue( value );
			}
		});

		add(m_CanvasPanel, BorderLayout.CENTER);
		// The control bar is attached only when requested. Without it the buttons and slider still
		// exist and are wired, but they are not visible in this panel.
		if (addBarPanel)
			add(m_BarPanel, BorderLayout.EAST);
	}
 
  /**
   * Written only by setIsMaximized.
   */
  // View maximized?
    /**
     * true when the renderer has became maximized
     */
    protected boolean m_IsMaximized;

  /**
   * Re-applied to the ray tracer on every resetImage, together with the X-ray choice below.
   */
  // Was annotation overlay selected?
	/**
	 * Passed to setShowJava3D only for unrotated crops, because rotated crops always hide the
	 * overlay.
	 */
    /**
     * true when the checkbox of 'View annotations as overlay' is selected
     * true should be default
     */
    private boolean m_ShowAnnotationOverlaySelected = true;

    /**
     * true when the checkbox of 'View x-ray as overlay' is selected
     * true should be default
     */
    private boolean m_ShowXRayOverlaySelected = true;

    /**
     * progress bar for rendering
     */
    public JProgressBar m_Progress;

    /**
     * Button for big icons 32x32
     */
    JButton m_ButtonLeftBigIcon = null;
    /**
     * These stay null until createBigIconPanel runs, so showBigIconButtons relies on that method
     * having been called first.
     */
    JButton m_ButtonFrontBigIcon = null;
    JButton m_ButtonRightBigIcon = null;
    JButton m_ButtonBottomBigIcon = null;
    JButton m_ButtonRendModeBigIcon = null;
    
 
    
    /**
     * Creates the panel holding the big 32x32 view buttons
     */
    private JPanel createBigIconPanel() { 
        // The same icon is passed for all three icon arguments, so the button looks the same
        // whatever those arguments select.
        this.m_ButtonLeftBigIcon = UITools.createButton(null, ResImg3D.loadIcon("i_skull_left_32_OnDark.png"), 
            ResImg3D.loadIcon("i_skull_left_32_OnDark.png"), ResImg3D.loadIcon("i_skull_left_32_OnDark.png"), ResImg3D.TIP_VIEW_LEFT, "ResImg3D.TIP_VIEW_LEFT", true);
        // Non-opaque, so the black background colour is not filled and the dark panel behind shows
        // through.
        this.m_ButtonLeftBigIcon.setOpaque(false);
        this.m_ButtonLeftBigIcon.setBackground(Color.BLACK);       
        
        this.m_ButtonFrontBigIcon = UITools.createButton(null, ResImg3D.loadIcon("i_skull_front_32_OnDark.png"), 
            ResImg3D.loadIcon("i_skull_front_32_OnDark.png"), ResImg3D.loadIcon("i_skull_front_32_OnDark.png"), ResImg3D.TIP_VIEW_FRONT, "ResImg3D.TIP_VIEW_FRONT", true);
        this.m_ButtonFrontBigIcon.setOpaque(false);
        this.m_ButtonFrontBigIcon.setBackground(Color.BLACK);
        
        this.m_ButtonRightBigIcon = UITools.createButton(null, ResImg3D.loadIcon("i_skull_right_32_OnDark.png"), 
            ResImg3D.loadIcon("i_skull_right_32_OnDark.png"), ResImg3D.loadIcon("i_skull_right_32_OnDark.png"), ResImg3D.TIP_VIEW_RIGHT, "ResImg3D.TIP_VIEW_RIGHT", true);
        this.m_ButtonRightBigIcon.setOpaque(false);
        this.m_ButtonRightBigIcon.setBackground(Color.BLACK);
        
        this.m_ButtonBottomBigIcon = UITools.createButton(null, ResImg3D.loadIcon("i_skull_bottom_32_OnDark.png"), 
            ResImg3D.loadIcon("i_skull_bottom_32_OnDark.png"), ResImg3D.loadIcon("i_skull_bottom_32_OnDark.png"), ResImg3D.TIP_VIEW_BOTTOM, "ResImg3D.TIP_VIEW_BOTTOM", true);
        this.m_ButtonBottomBigIcon.setOpaque(false);
        this.m_ButtonBottomBigIcon.setBackground(Color.BLACK);
        
        m_ButtonToolsBigIcon = UITools.createButton(null, ResImg3D.loadIcon("i_plancad_settings.png"), ResImg3D.loadIcon("i_plancad_settings.png"),
            ResImg3D.loadIcon("i_plancad_settings.png"), ResImg3D.L_SET_RENDERING_OPTIONS, "ResImg3D.L_SET_RENDERING_OPTIONS", true);
        this.m_ButtonToolsBigIcon.setOpaque(false);
        this.m_ButtonToolsBigIcon.setBackground(Color.BLACK);
        
        
        this.m_ButtonRendModeBigIcon  = UITools.createButton(null,
                ResImg3D.loadIcon("i_floating_mesh_outline_OnDark.png"), ResImg3D.loadIcon("i_floating_mesh_outline_OnDark.png"), ResImg3D.loadIcon("i_floating_mesh_outline_OnDark.png"),
                ResImg3D.TIP_SWITCH_TO_SURFACE_VIEW, "ResImg3D.TIP_SWITCH_TO_SURFACE_VIEW", true);
        this.m_ButtonRendModeBigIcon.setOpaque(false);
        this.m_ButtonRendModeBigIcon.setBackground(Color.BLACK);        
        
        // The render mode button is wired here once and showBigIconButtons never touches it; a
        // click always calls surgeryRenderingPanelChanged(true), so m_ActionController must be set
        // before the panel is used.
        final AbstractAction radioSurfaceSurgeryAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {                                  
                m_ActionController.surgeryRenderingPanelChanged(true);
            }
        };
        this.m_ButtonRendModeBigIcon.addActionListener(radioSurfaceSurgeryAction);        
        
        // The panel is kept in a field because showBigIconButtons adds and removes this same
        // instance; buttons stack top to bottom in the order added.
        this.m_BigIconButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        this.m_BigIconButtonPanel.add(this.m_ButtonLeftBigIcon);
        this.m_BigIconButtonPanel.add(this.m_ButtonFrontBigIcon);
        this.m_BigIconButtonPanel.add(this.m_ButtonRightBigIcon);
        this.m_BigIconButtonPanel.add(this.m_ButtonBottomBigIcon);
        this.m_BigIconButtonPanel.add(this.m_ButtonToolsBigIcon);
        this.m_BigIconButtonPanel.add(this.m_ButtonRendModeBigIcon);        
        this.m_BigIconButtonPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        this.m_BigIconButtonPanel.setBackground(Color.BLACK);
        this.m_BigIconButtonPanel.setOpaque(false);
        return this.m_BigIconButtonPanel;
    }
    
    
    
    public JSlider getCrop3DSlider() {
        return this.m_Crop3DviewSlider;
        }

    /**
     * Values outside the slider's minimum and maximum are ignored without notice. The change
     * listener is detached around setValue so a value set by code does not fire
     * m_Crop3DviewSliderListener, then re-attached.
     */
    public void setCrop3DSlider(int value) {
        if(value >= this.m_Crop3DviewSlider.getMinimum() && value <= this.m_Crop3DviewSlider.getMaximum()) {
            this.m_Crop3DviewSlider.removeChangeListener(this.m_Crop3DviewSliderListener);
            this.m_Crop3DviewSlider.setValue(value);
            this.m_Crop3DviewSlider.addChangeListener(this.m_Crop3DviewSliderListener);}
        }

    
    /**
     * switches between the tool bar buttons and the big icon buttons,
     * moving the view actions to the buttons that are shown
    */   

     public void showBigIconButtons(boolean value) {
         // The shown set always gets the listeners added, so the value should alternate: two calls
         // with true in a row attach each action to the big buttons twice and a click then fires
         // it twice.
         if(value == true) {
             // The old panel is removed before the other one is added because BorderLayout keeps
             // only one component per region and would otherwise leave the old one in the
             // container.
             remove(this.m_BarPanel);
             this.m_ButtonLeft.removeActionListener(this.actionLeftView_);
             this.m_ButtonFront.removeActionListener(this.actionFrontView_);
             this.m_ButtonRight.removeActionListener(this.actionRightView_);
             this.m_ButtonUp.removeActionListener(this.actionBottomView_);
             this.m_ButtonTools.removeActionListener(this.rendOptionAction_);
             this.m_ButtonTools.removeHierarchyListener(this.hierarchyListener_);
             add(this.m_BigIconButtonPanel, BorderLayout.EAST);
             this.m_ButtonLeftBigIcon.addActionListener(this.actionLeftView_);
             this.m_ButtonFrontBigIcon.addActionListener(this.actionFrontView_);
             this.m_ButtonRightBigIcon.addActionListener(this.actionRightView_);
             this.m_ButtonBottomBigIcon.addActionListener(this.actionBottomView_);
             this.m_ButtonToolsBigIcon.addActionListener(this.rendOptionAction_);
             // The hierarchy listener moves with the tools action, so it only follows the tools
             // button that is on screen.
             this.m_ButtonToolsBigIcon.addHierarchyListener(this.hierarchyListener_);             
         } else {
             remove(this.m_BigIconButtonPanel);
             this.m_ButtonLeftBigIcon.removeActionListener(this.actionLeftView_);
             this.m_ButtonFrontBigIcon.removeActionListener(this.actionFrontView_);
             this.m_ButtonRightBigIcon.removeActionListener(this.actionRightView_);
             this.m_ButtonBottomBigIcon.removeActionListener(this.actionBottomView_);
             this.m_ButtonToolsBigIcon.removeActionListener(this.rendOptionAction_);
             this.m_ButtonToolsBigIcon.removeHierarchyListener(this.hierarchyListener_);
             // Mirror of the branch above: the tool bar returns to EAST and the view actions move
             // back to the small buttons.
             add(this.m_BarPanel, BorderLayout.EAST); 
             this.m_ButtonLeft.addActionListener(this.actionLeftView_);
             this.m_ButtonFront.addActionListener(this.actionFrontView_);
             this.m_ButtonRight.addActionListener(this.actionRightView_);
             this.m_ButtonUp.addActionListener(this.actionBottomView_);
             this.m_ButtonTools.addActionListener(this.rendOptionAction_);
             this.m_ButtonTools.addHierarchyListener(hierarchyListener_);  
         } 
    }


     /**
     * shows/hides the maximize button of the RendererPanel
     * @param value true = maximize button is shown
     */
    public void showMaximizeButton(boolean value) {
        this.m_ButtonMaximize.setVisible(value);
    }
    /**
     * shows/hides the tool buttons of the RendererPanel
     * @param value true = tool buttons are shown
     */
    public void showToolBar(boolean value) {
        this.m_BarPanel.setVisible(value);
    }

    
    /**
     * Returns the CubeRenderer
     * @return the CubeRenderer
     */
    public CubeRenderer getCubeRenderer() {
        return this.m_CubeRenderer;
    }

    /**
     * Returns the RayTracingRenderer
     * @return the RayTracingPanel
     */
    public RayTracingPanel getRayTracingPanel() {
        return this.m_RayTracingPanel;
    }

    /**
     * Returns whether the renderer is maximized.
     * @return true when maximized
     */
    public boolean getIsMaximized() {
        return (this.m_IsMaximized);
    }
    

    /**
     * Records the choice, hands it to the ray tracing panel and sets m_NeedToUpdateJava3D so the
     * next paint rebuilds the annotation layer; the repaint then triggers that paint.
     */
    public void showAnnotationOverlay(boolean value) {
        m_ShowAnnotationOverlaySelected = value;
        m_RayTracingPanel.setShowJava3D(value);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        m_RayTracingPanel.repaint();
    }

    /**
     * Unlike the annotation switch, this sets m_NeedToTrace, so the next paint runs a new trace
     * instead of only redrawing the overlay.
     */
    public void showXRayOverlay(boolean value) {
        m_ShowXRayOverlaySelected = value;
        m_RayTracingPanel.setShowXRay(value);
        m_RayTracingPanel.m_NeedToTrace = true;
        m_RayTracingPanel.repaint();
    }

    /**
     * These printing hooks draw nothing for this panel; callers get no scale, cursors, accessories
     * or orientation labels from it.
     */
    public void paintScale(Graphics2D g, double scale, int margin, boolean print) {
    }

    public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList) {
    }

    public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print) {
    }

    public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print) {
    }

    public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
    }

    public void paintOrientationLabels(Graphics2D g2, int width, int height) {
    }

    public void paintOrientationLabels(Graphics2D g2, int cornerX, int cornerY, int width, int height, boolean paintLeft, boolean paintRight) {
    }

    /**
     * Creates the progress bar
     */
    private void createProgressBar() {
        // When a progress bar already exists and m_BarPanel has more than one child, the child at
        // index 1 is removed before a new strut and holder are appended.
        if (m_Progress != null) {
            if (m_BarPanel.getComponentCount() > 1) {
                m_BarPanel.remove(1);
            }
        }

        JPanel t = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        t.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        // Vertical bar with a value range of 0 to 100.
        m_Progress = new JProgressBar(JProgressBar.VERTICAL, 0, 100);
        m_Progress.setBackground(Color.DARK_GRAY);
        m_Progress.setForeground(Color.GRAY);

        m_Progress.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_Progress.setBorderPainted(false);
        // A preferred height of 9999 lets the bar stretch to whatever height the box layout
        // allows, while staying 15 pixels wide.
        m_Progress.setPreferredSize(new Dimension(15, 9999));
        // Progress
        t.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        t.add(Box.createHorizontalStrut(1));
        t.add(m_Progress);
        t.setOpaque(false);

        m_BarPanel.add(Box.createVerticalStrut(4));
        m_BarPanel.add(t);
    }

    /**
     * Returns the rendered image, trimmed of its black edges unless wysiwyg is set.
     * 
     * @return the rendered image
     */
    public BufferedImage getImage(boolean wysiwyg) {
        // With wysiwyg the panel's own buffer is returned as it stands. Otherwise borders made of
        // 0 (transparent black) or 0xff000000 (opaque black) are cut away.
        if (wysiwyg) {
            return m_RayTracingPanel.m_BufImgDbl;
        } else {
            return trimEdgesOfColor(m_RayTracingPanel.m_BufImgDbl, null, 0, 0xff000000);
        }
    }

    
    /**
     * Trims the borders of a BufferedImage if they have a defined colour.
     * 
     * @param ims
     * @param overlay
     * @param colorValue1
     * @param colorValue2
     * @return
     */
    public static BufferedImage trimEdgesOfColor(BufferedImage ims, BufferedImage overlay, int colorValue1, int colorValue2) {
        // Keeps the black-background form of the copy, which leaves the last row and column of the
        // result unpainted.
        return trimEdgesOfColor(ims, overlay, colorValue1, colorValue2, false);
    }

    /**
     * Finds the box of pixels that differ from both colours by scanning each row from both ends,
     * then copies that box of ims, and of overlay if given, into a new image of the same type.
     * Returns ims itself when nothing but border colour is found.
     */
    public static BufferedImage trimEdgesOfColor(BufferedImage ims, BufferedImage overlay, int colorValue1, int colorValue2, boolean isWhiteBackground) {
        int w = ims.getWidth();
        int h = ims.getHeight();
        int data[] = null;
        // For 4-byte ABGR the bytes of each pixel come in A, B, G, R order and are packed as
        // A<<24|B<<16|G<<8|R. Pixels whose three colour bytes are all 255 become -1, whatever
        // their alpha. Any other type must be backed by a DataBufferInt or the cast throws.
        if (ims.getType() == BufferedImage.TYPE_4BYTE_ABGR) {
            byte[] dataB = ((DataBufferByte) ims.getRaster().getDataBuffer()).getData();
            data = new int[dataB.length / 4];
            for (int i = 0; i < data.length; i++) {
                int dataBVal1 = dataB[i * 4];
                int dataBVal2 = dataB[i * 4 + 1];
                int dataBVal3 = dataB[i * 4 + 2];
                int dataBVal4 = dataB[i * 4 + 3];

                // Java bytes are signed, so 256 is added to get 0..255; a stored -1 becomes 255.
                if (dataBVal1 < 0) {
                    dataBVal1 = 256 + dataBVal1;
                }
                if (dataBVal2 < 0) {
                    dataBVal2 = 256 + dataBVal2;
                }
                if (dataBVal3 < 0) {
                    dataBVal3 = 256 + dataBVal3;
                }
                if (dataBVal4 < 0) {
                    dataBVal4 = 256 + dataBVal4;
                }
                if ((dataBVal2 == 255) && (dataBVal3 == 255) && (dataBVal4 == 255)) {
                    data[i] = -1;
                } else {
                    // Example: bytes 255, 0, 0, 0 pack to 0xff000000 as an int, which equals
                    // colorValue2 when getImage passes 0xff000000.
                    data[i] = ((dataBVal1 << 24) + (dataBVal2 << 16) + (dataBVal3 << 8) + dataBVal4);
                }
            }
        } else {
            data = ((DataBufferInt) ims.getRaster().getDataBuffer()).getData();
        }

        // minx starts at the far right and is lowered by each row's leading border run; maxx
        // starts at 0 and is raised by each trailing run.
        int minx = (w - 1);
        int miny = 0;

        int maxy = (h - 1);
        int maxx = 0;

        boolean yminf = false;
        boolean ymaxf = false;
        for (int y = 0; y < h; y++) {
            // rminx ends at the last border pixel of the leading run, not at the first content
            // pixel. Example: w = 10, content at x = 3..6, so the loop matches 0..2 and rminx = 2;
            // the right-hand scan gives rmaxx = 7, so one border pixel is kept on each side. A row
            // that is all border gives rminx = w - 1 and rmaxx = 0, so it never widens the box.
            int rminx = 0;
            int x = 0;
            while ((x < w)) {
                if ((data[y * w + x] == colorValue1) || (data[y * w + x] == colorValue2)) {
                    if (x > rminx) {
                        rminx = x;
                    }
                    x++;
                } else {
                    break;
                }

            }
            // miny becomes the last all-border row above the first row with content; yminf marks
            // that content has been seen. maxy becomes the first all-border row after content, and
            // ymaxf is cleared when content reappears, so maxy ends at the start of the final
            // blank run. Example: h = 10, rows 0..1 and 6..9 blank gives miny = 1, maxy = 6, newh
            // = 6.
            if ((x == w) && (yminf == false)) {
                if (y > miny) {
                    miny = y;
                }
            } else {
                yminf = true;
            }
            if (yminf) {
                if (ymaxf == false) {
                    if (x == w) {
                        maxy = y;
                        ymaxf = true;

                    }
                } else {
                    if (x != w) {
                        ymaxf = false;
                    }
                }
            }
            if (rminx < minx) {
                minx = rminx;
            }

            int rmaxx = (w - 1);
            x = (w - 1);
            while (x >= 0) {

                if ((data[y * w + x] == colorValue1) || (data[y * w + x] == colorValue2)) {
                    if (x < rmaxx) {
                        rmaxx = x;
                    }
                    x--;
                } else {
                    break;
                }
            }
            if (rmaxx > maxx) {
                maxx = rmaxx;
            }
        }

        int neww = (maxx - minx) + 1;
        int newh = (maxy - miny) + 1;

        // Keeps the copy inside the source. Example: w = 10, minx = 0, maxx = 9 gives neww = 10,
        // which exceeds 9, so neww becomes 9 and the rightmost column is dropped.
        if (minx + neww > w - 1) {
            neww = (w - 1) - minx;
        }
        if (miny + newh > h - 1) {
            newh = (h - 1) - miny;
        }
        // An all-border image keeps minx = w - 1 and maxx = 0, so neww = 2 - w, which is not
        // positive for w >= 2; ims is then returned unchanged.
        if (neww <= 0 || newh <= 0) {
            return ims;
        }

        BufferedImage sub2 = new BufferedImage(neww, newh, ims.getType());
        Graphics2D g2 = sub2.createGraphics();
        if (isWhiteBackground) {
            // On a white background the whole neww by newh box is copied. Otherwise both
            // rectangles stop one pixel short, so the last row and column of sub2 keep the new
            // image's initial zero value.
            g2.drawImage(ims, 0, 0, neww, newh, minx, miny, minx + neww, miny + newh, null);
            if (overlay != null) {
                // The overlay is read from the same source rectangle, so it must share ims's
                // coordinates.
                g2.drawImage(overlay, 0, 0, neww, newh, minx, miny, minx + neww, miny + newh, null);
            }
        } else {
            g2.drawImage(ims, 0, 0, neww - 1, newh - 1, minx, miny, minx + neww - 1, miny + newh - 1, null);
            if (overlay != null) {
                g2.drawImage(overlay, 0, 0, neww - 1, newh - 1, minx, miny, minx + neww - 1, miny + newh - 1, null);
            }
            
        }
        g2.dispose();

        return sub2;
    }

    /**
     * No orientation information is offered for this view.
     */
    public Object[] getOrientationInfo() {
        return (null);
    }

    /**
     * Returns the rendered image as a 12 bit grayscale image, mapped back through
     * the reverse of the current gamma/window/level LUT.
     * 
     * @param wysiwyg
     * @return
     */
    public BufferedImage getImage16(boolean wysiwyg) {
        // Returns null when there is no rendered image, or when an exception is thrown before b is
        // created; an exception after that returns b partly filled. All exceptions are logged, not
        // rethrown.
        BufferedImage b = null;
        try {
            // create print object

            BufferedImage bi = getImage(wysiwyg);
            if (bi == null) {
                return bi;
            }
            int w = bi.getWidth();
            // The gray image uses 12 bits per sample, the range that createReverseLUT covers.
            b = ImageTools.createGrayscaleImage(w, bi.getHeight(), 12);

            // get array

            short des[] = ImageTools.getArray16(b.getRaster().getDataBuffer());
            // Both arrays are indexed y * w + x, so each must hold one value per pixel in
            // row-major order.
            int src[] = ImageTools.getArray24(bi);

            // create reverse LUT

            short lut[] = createReverseLUT(m_ImageController.getGammaValue(), m_ImageController.getWindowValue(), m_ImageController.getLevelValue());

            // write values

            int s, d, xy = 0, y = bi.getHeight(), x;
            while (--y >= 0) {
                xy = y * w;
                x = w;
                while (--x >= 0) {
                    s = src[xy + x];
                    // d is the mean of the red, green and blue bytes, 0..255. The index d * 16
                    // spreads this over the 4096-entry table. Example: s = 0x00FF8000 gives (0 +
                    // 128 + 255) / 3 = 127 and index 2032; the largest index is 255 * 16 = 4080.
                    d = ((s & 0xff) + ((s & 0xff00) >> 8) + ((s & 0xff0000) >> 16)) / 3;
                    des[xy + x] = lut[d * 8 * 2];
                }
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        return b;
    }

    /**
     * Creates a reverse LUT is used to create 12Bit images
     * 
     * @param gamma
     * @param ow
     * @param ol
     * @return
     */
    public static short[] createReverseLUT(double gamma, int ow, int ol) {
        // get lower and higher thresholds

        int olow = ol - (ow / 2);
        // Window bounds are level minus and plus half the window, clamped to 1..4095. Example:
        // level 2000 and window 1000 give 500..2500.
        int ohigh = ol + (ow / 2);
        if (olow < 1) {
            olow = 1;
        }
        if (ohigh > 4095) {
            ohigh = 4095;
        }

        // create two lut's

        short[] oldlut = new short[4096];
        short[] lut = new short[4096];

        // oldlut is the forward table for these bounds and gamma; the loop below inverts it.
        Lut.calcLut16(oldlut, 4095, true, olow, ohigh, gamma);

        // find suited largest pixel

        int dist, j, cdist, oldlutpos;
        // For each output value i the search takes the first input j whose forward value equals i.
        // Without an exact match it takes the j with the smallest distance, and the strict
        // less-than keeps the lowest j on ties. Example: if oldlut[10] and oldlut[11] both equal
        // 7, lut[7] is 10. The nested scan costs up to 4096 * 4096 steps per call.
        for (int i = 0; i < 4096; i++) {
            // 99999 exceeds any possible distance between a short and a value below 4096, so the
            // first j always replaces the start value.
            dist = 99999;
            oldlutpos = 0;

            // find value

            j = 0;
            while (j < 4096) {
                cdist = oldlut[j] - i;
                if (cdist < 0) {
                    cdist = -cdist;
                }

                // best suited

                if (cdist == 0) {
                    oldlutpos = j;
                    break;
                }

                // better suited

                if (cdist < dist) {
                    oldlutpos = j;
                    dist = cdist;
                }

                j++;
            }
            // add to lut

            lut[i] = (short) oldlutpos;
        }

        return lut;
    }

    /**
     * Returns the m_ButtonMaximize.
     * @return the m_ButtonMaximize
     */
    public JButton getMaximizeButton() {
        return m_ButtonMaximize;
    }

    /**
     * Returns the m_ButtonRestore.
     * @return the m_ButtonRestore
     */
    public JButton getRestoreButton() {
        return m_ButtonRestore;
    }

    /**
     * Adds action listener to maximization
     */
    public void addMaximizeButton(Action actionMaximize, Action actionRestore) {
        // Returns early when actionMaximize is already registered, so repeated calls do not attach
        // the pair twice. Only the maximize button is checked, so the restore action is assumed to
        // be added and removed together with it.
        for (ActionListener al : m_ButtonMaximize.getActionListeners()) {
            if (al == actionMaximize) {
                return;
            }
        }
        m_ButtonMaximize.addActionListener(actionMaximize);
        m_ButtonRestore.addActionListener(actionRestore);
    }

    /**
     * Remove action listener to maximization
     * @param actionMaximize
     * @param actionRestore
     */
    public void removeMaximizeButton(Action actionMaximize, Action actionRestore) {
        // Unlike addMaximizeButton, this checks both buttons for null before removing, and is
        // harmless when the actions were never added.
        if (m_ButtonRestore != null && m_ButtonMaximize != null) {
            m_ButtonMaximize.removeActionListener(actionMaximize);
            m_ButtonRestore.removeActionListener(actionRestore);
        }

    }

    /**
     * Adds an action listener to the quickshot button
     */
    public void addQuickshotButton(Action actionQuickshot) {
        // No duplicate check is made here, so each call attaches the action again and a click runs
        // it once per call.
        if (m_ButtonQuickshot != null) {
            m_ButtonQuickshot.addActionListener(actionQuickshot);
        }
    }

  /**
   * Module key passed to the cube renderer when measurements are toggled.
   */
  // Active module
	/**
	 * Module key passed to the surgery and ceph objects when their slice planes are toggled.
	 */
	/**
	 * Module key. It starts as "E", the only module in which events 15 and 23 take effect, while
	 * "SU" sends plan overlays to surgeryObjects_ instead of the cube renderer.
	 */
    /**
     * Module key matched against incoming keys in generationState; starts as "E".
     */
    /**
     * Module key that gates which overlays may be attached. It is compared against literal keys
     * such as "J", "M", "SU", "CEPHU" and "E".
     */
	/**
	 * Module key checked with generationState after jaws are reattached on leaving jaw
	 * segmentation mode.
	 */
	private String m_SelectedModule = "E";
  /**
   * Lets setCanvasSize add the ray tracer only once; it is set before the add, so a failing add is
   * not retried.
   */
  private boolean m_RayTracingPanelAdded;                  // Ray tracer added to this?
  /**
   * Crop state: -1 bounds and a null image mean no crop, the state resetImage restores.
   */
	/**
	 * Holds the rotated raw image while a crop uses a non-identity orientation, and null
	 * otherwise.
	 */
	protected RawImage m_CropRawImage = null;
    /**
     * All six at -1 mean no crop bounds are set; resetCropMinMax restores this state.
     */
	/**
	 * Normalised crop bounds, -1 until doCrop first computes them.
	 */
	protected int m_CropMinX = -1, m_CropMinY = -1;
	protected int m_CropMinZ = -1, m_CropMaxX = -1;
	protected int m_CropMaxY = -1, m_CropMaxZ = -1;
  /**
   * Read by updateOverlays, which leaves out overlays of type 8 while this is true.
   */
  private boolean m_hideProfaces;

  /**
   * Both renderers get the flag, and updateSwitches runs after the attribute is set so the switch
   * reflects the new value; only the Java3D scene is marked dirty, not the traced volume.
   */
  public void onShowVBox(boolean show) {
    m_CubeRenderer.voiBoxAttr.set(show);
    m_RayTracingPanel.setShowVBox(show);
    m_CubeRenderer.updateSwitches();
    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    update();
  }

  public void onShowProfile(boolean show) {
    m_RayTracingPanel.setShowProfile(show);
    m_CubeRenderer.updateSwitches();
    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    update();
  }

  /**
   * Perspective changes the projection of the traced image, so a full retrace is flagged rather
   * than a Java3D update.
   */
  public void onShowPerspective(boolean show) {
    m_CubeRenderer.perspectiveAttr.set(show);
    m_RayTracingPanel.m_NeedToTrace = true;
    m_RayTracingPanel.showPerspective(show);
    update();
  }

  public void onShowMeasurements(boolean show) {

    m_CubeRenderer.onShowMeasurements(show, m_SelectedModule);
    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    update();
  }

  public void onShowNerves(boolean show) {
    m_CubeRenderer.onShowNerves(show);
    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    update();
  }

  /**
   * The same flag also turns interactive controlling on or off in the ray tracer.
   */
  public void onShowImplants(boolean show) {

    m_CubeRenderer.onShowImplants(show);
    m_RayTracingPanel.setAllowControlling(show);
    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    update();
  }

  /**
   * Neither visibility call raises a dirty flag or calls update().
   */
  public void changeOScanVisibility(int id, boolean visible) {
    m_CubeRenderer.changeOScanVisibility(id, visible);
  }

  public void changeToothVisibility(int[] id, boolean visible) {
    m_CubeRenderer.changeToothVisibility(id, visible);
  }

  public void onQuickshot(boolean on) {
    m_RayTracingPanel.onQuickshot(on);
    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    update();
  }

  /**
   * Only stores the flag and repaints; existing overlays are filtered by it on the next
   * updateOverlays call.
   */
  public void hideProfaces(boolean hide) {
    m_hideProfaces = hide;
    update();
  }

  /**
   * Two passes over the overlays. The first deletes each existing overlay that no model claims,
   * and the scan for a claim stops at the first model flagged for RT update. The second adds new
   * overlays and updates known ones. Example: existing [A, B], models [m1 to A, m2 to C flagged];
   * B is deleted, A is updated, and C is added with m2's flag cleared.
   */
  public void updateOverlays(ArrayList<SurfaceModel> surfaceModels) {
    if (surfaceModels == null) {
      return;
    }
    if (m_CubeRenderer == null) {
      return;
    }
    ArrayList<Overlay> existingOverlays = m_CubeRenderer.getOverlays();
    for (Overlay overlay : existingOverlays) {
      boolean needToRemove = true;
      for (SurfaceModel sm : surfaceModels) {
        if (sm.getNeedsToBeUpdatedOnRT()) {
          break;
        }

        Overlay o = sm.getOverlay();
        if (o == null)
          continue;
        if (overlay.equals(o)) {
          // Overlay type 8 (proface) is dropped while profaces are hidden
          if (m_hideProfaces && sm.getCSurfaceOverlay().getOverlayType() == 8)
            continue;
          needToRemove = false;
          break;
        }

      }
      if (needToRemove) {
        m_CubeRenderer.deleteOverlay(overlay);
      }
    }
    // Re-read after the deletions so the add pass compares against the current list.
    existingOverlays = m_CubeRenderer.getOverlays();
    for (SurfaceModel sm : surfaceModels) {
      boolean needToAdd = true;
      // Hidden profaces are never added or updated here.
      if (m_hideProfaces && sm.getCSurfaceOverlay().getOverlayType() == 8) {
        needToAdd = false;
        continue;
      }
      Overlay overlay = sm.getOverlay();
      if (overlay != null) {
        // A flagged model skips the search, so it is always added as new, and its flag is cleared
        // so the next call treats it normally.
        if (!sm.getNeedsToBeUpdatedOnRT()) {
          for (Overlay o : existingOverlays) {
            if (overlay.equals(o)) {
              needToAdd = false;
              break;
            }
          }
        } else {
          sm.needsToBeUpdatedOnRT(false);
        }
        if (needToAdd) {
          m_CubeRenderer.addOverlay(sm);
        } else {
          m_CubeRenderer.updateOverlay(sm);
        }
      }
    }
    // One Java3D refresh after all adds, updates and deletes.
    updateJava3D();
  }

  /**
   * Overlay must not be null. Types other than 0 and 3 only refresh Java3D, and only when repaint
   * is true. Type 3 turns the faint threshold on and type 0 turns it off, and flipping it forces a
   * retrace. Always returns true.
   */
  public boolean updateSoftTissueOverlay(Overlay overlay, boolean repaint) {
    boolean needtotrace = false;
    if ((overlay.getType() != 0) && (overlay.getType() != 3)) {
      if (repaint) {
        m_RayTracingPanel.m_NeedToUpdateGeometry = false;
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        update();
      }
      return true;
    }

    if (overlay.getType() == 3) {
      if (!m_RayTracingPanel.getThresholdFaint())
        needtotrace = true;
      m_RayTracingPanel.setThresholdFaint(true);
    } else {
      if (m_RayTracingPanel.getThresholdFaint())
        needtotrace = true;
      m_RayTracingPanel.setThresholdFaint(false);
    }

    m_RayTracingPanel.setThresholdColor(overlay.getColor());

    m_RayTracingPanel.setThresholdTransparency(overlay.getTransparency());

    int threshold = overlay.getThreshold();
    // A disabled overlay acts as threshold 0. Example: enabled 0, threshold 500, current
    // threshold2 500 gives 0, which differs, so a fast retrace is requested.
    if (overlay.getEnabled() == 0) {
      threshold = 0;
    }
    if (m_RayTracingPanel.getThreshold2() != threshold) {
      m_RayTracingPanel.setThreshold2(threshold);
      m_RayTracingPanel.m_NeedToTrace = true;
      m_RayTracingPanel.m_FastRendering = true;
    } else {
      // Threshold unchanged: retrace only if the faint mode flipped, but always redraw the surface
      // for the new colour and transparency.
      m_RayTracingPanel.m_NeedToTrace = needtotrace;
      m_RayTracingPanel.m_NeedToDrawSurface = true;
    }
    update();
    return true;
  }

  /**
   * Change view angle, given a front and top view
   *
   * @param left Show left?
   * @param front Show front?
   * @param up Show up?
   */
  public void changeView(boolean left, boolean front, boolean up) {
    // Pan is ±90° for front or back, adjusted 30° toward the chosen side. Example: front and left
    // give -90+30 = -60°, i.e. -π/3 rad; back and left give +60°. Tilt is +30° up or -30° down,
    // and roll is reset to 0.
    double rotation = 0;
    double tilt = 0;

    if (front) {
      rotation += -90;
      if (left) {
        rotation += 30;
      } else {
        rotation += -30;
      }
    } else {
      rotation += 90;
      if (left) {
        rotation += -30;
      } else {
        rotation += 30;
      }
    }
    if (up) {
      tilt += 30;
    } else {
      tilt += -30;
    }
    tilt = tilt * Math.PI / 180;
    rotation = rotation * Math.PI / 180;

    double roll = 0;

    // Without a ray tracer nothing happens.
    if (m_RayTracingPanel != null) {
      m_RayTracingPanel.setPan(rotation);
      m_RayTracingPanel.setTilt(tilt);
      m_RayTracingPanel.setRoll(roll);
      m_RayTracingPanel.m_NeedToTrace = true;
      update();
    }
  }

  /**
   * Values are passed through unchanged; changeView shows that setPan and setTilt take radians.
   */
  public void panTiltZoom(double rotation, double tilt, double zoom) {
    if (m_RayTracingPanel != null) {
      m_RayTracingPanel.setPan(rotation);
      m_RayTracingPanel.setTilt(tilt);
      m_RayTracingPanel.setZoom(zoom);
      m_RayTracingPanel.m_NeedToTrace = true;
      update();
    }
  }

  /**
   * Copies the controller's stored view into the ray tracer and only flags a retrace, without
   * calling update().
   */
  public void updateViewOperations() {
    final Vector3d coi = m_ImageController.getRendTranslation();
    double tilt = m_ImageController.getRendTilt();
    double roll = m_ImageController.getRendRoll();
    double rotation = m_ImageController.getRendRotation();
    final double scale = m_ImageController.getRendScale();

    double cut = m_ImageController.getRendCut();
    // diac is half the space diagonal of a cube whose side is sizeX times pixel size.
    double diac = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
    diac = Math.sqrt(3.0 * diac * diac) / 2.0;
    // Example: 400 px at 0.2 mm gives an 80 mm side and diac ≈ 69.28; a cut outside [-669.28,
    // -530.72] becomes -530.72.
    if ((cut > diac - 600.0) || (cut < -diac - 600.0))
      cut = diac - 600.0;

    m_RayTracingPanel.setCOI(coi);
    m_RayTracingPanel.setTilt(tilt);
    m_RayTracingPanel.setRoll(roll);
    m_RayTracingPanel.setPan(rotation);
    m_RayTracingPanel.setCutterPlaneDist(cut);
    m_RayTracingPanel.setZoom(scale);
    m_RayTracingPanel.m_NeedToTrace = true;
  }

  public void setView(double pan, double tilt, double zoom) {
    m_RayTracingPanel.setView(pan, tilt, zoom);
  }

  /**
   * A null image only clears the buffers. The reload is skipped when the ray tracer already holds
   * this very 16-bit array and no crop reset is asked for. The image's own palette is used,
   * falling back to defaults with index 0.
   */
  public void setImage(RawImage rawImage, int rendererFactor, int textureQuality, boolean resetCrop) {

    if (rawImage != null) {
      if ((m_RayTracingPanel.getData() != null) && (m_RayTracingPanel.getData() == rawImage.getData16()) && !resetCrop) {
        RxLogWriter.LOG.debug("RendererPanelRT:setImage:same data set already");
        return;
      }
      m_RayTracingPanel.m_NeedToTrace = true;

      Point2D[] pseudoPoints = this.m_ImageController.getCImage().getPseudoPoints();
      if (pseudoPoints == null) {
        pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
      }
      Color[] pseudoColors = this.m_ImageController.getCImage().getPseudoColors();
      if (pseudoColors == null) {
        pseudoColors = PseudoColors.getDefaultPseudoColors(0);
      }
      m_RayTracingPanel.init(m_ImageController.getImageID(0), rawImage.getData16(), rawImage.getWidth(),
              rawImage.getHeight(), rawImage.getNumFrames(),
              rawImage.getWidth() * m_ImageController.getPixelSizeMM(),
              rawImage.getHeight() * m_ImageController.getPixelSizeMM(),
              rawImage.getNumFrames() * m_ImageController.getPixelSizeMM(), pseudoPoints, pseudoColors, resetCrop, true);

      // Objects may be moved within half an extent beyond the volume on each side. Example: 400 px
      // at 0.2 mm gives 80 mm, so the range is -40 to 120 mm on that axis.
      double ctrlVolScale = 1.5;
      Point3d controlVolMin = new Point3d((1 - ctrlVolScale) * (rawImage.getWidth() * m_ImageController.getPixelSizeMM()),
              (1 - ctrlVolScale) * (rawImage.getHeight() * m_ImageController.getPixelSizeMM()),
              (1 - ctrlVolScale) * (rawImage.getNumFrames() * m_ImageController.getPixelSizeMM()));
      Point3d controlVolMax = new Point3d(ctrlVolScale * (rawImage.getWidth() * m_ImageController.getPixelSizeMM()),
              ctrlVolScale * (rawImage.getHeight() * m_ImageController.getPixelSizeMM()),
              ctrlVolScale * (rawImage.getNumFrames() * m_ImageController.getPixelSizeMM()));
      ControlledShape3D.setControllableVolume(controlVolMin, controlVolMax);
    } else {
      m_RayTracingPanel.clearBuffers();
    }
  }

  /**
   * Adds a second volume placed by tfx with its own pixel size. It uses the compare palette, with
   * defaults at index 1 so it differs from the main volume. Returns null for a null image.
   */
  public RayTracerData addImage(RawImage rawImage, int rendererFactor, int textureQuality, double pixelSize_mm, Matrix4d tfx,
          int id) {

    if (rawImage != null) {
      m_RayTracingPanel.m_NeedToTrace = true;
      Point2D[] pseudoPoints = this.m_ImageController.getComparePseudoPoints();
      if (pseudoPoints == null) {
        pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
      }
      Color[] pseudoColors = this.m_ImageController.getComparePseudoColors();
      if (pseudoColors == null) {
        pseudoColors = PseudoColors.getDefaultPseudoColors(1);
      }
      return m_RayTracingPanel.addVolume(rawImage.getData16(), rawImage.getWidth(), rawImage.getHeight(),
              rawImage.getNumFrames(), rawImage.getWidth() * pixelSize_mm, rawImage.getHeight() * pixelSize_mm,
              rawImage.getNumFrames() * pixelSize_mm, pseudoPoints, pseudoColors, tfx, id);

    }

    return null;

  }

  public RayTracerData getRayTracerData(int volNum) {

    return m_RayTracingPanel.getData(volNum);
  }

  public void addSegment(CBoneSegment segment) {

    // Null segments are ignored.
    if (segment != null) {
      Point2D[] pseudoPoints = this.m_ImageController.getCImage().getPseudoPoints();
      if (pseudoPoints == null) {
        pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
      }
      Color[] pseudoColors = this.m_ImageController.getCImage().getPseudoColors();
      if (pseudoColors == null) {
        pseudoColors = PseudoColors.getDefaultPseudoColors(0);
      }

      m_RayTracingPanel.addSegment(segment);

    }
  }

  public void changeSegmentColor(CBoneSegment segment, boolean isSelected) {
    m_RayTracingPanel.changeSegmentColor(segment, isSelected);
  }

  @Override
  public String getModuleKey() {
    return "R";
  }

  public int getRenderingType() {
    return 1;
  }

  /**
   * Clears the crop, re-applies the overlay choices and then resets the data in both renderers.
   */
  public void resetImage() {

    m_CropMinX = -1;
    m_CropMaxX = -1;
    m_CropMinY = -1;
    m_CropMaxY = -1;
    m_CropMinZ = -1;
    m_CropMaxZ = -1;
    m_CropRawImage = null;
    m_RayTracingPanel.setShowJava3D(m_ShowAnnotationOverlaySelected);
    m_RayTracingPanel.setShowXRay(m_ShowXRayOverlaySelected);
    m_RayTracingPanel.resetData();
    m_CubeRenderer.resetImage();

  }

  /**
   * Restore and maximize are shown one at a time, and the retrace is flagged only once both
   * buttons exist.
   */
  public void setIsMaximized(boolean b) {

    m_IsMaximized = b;

    if ((m_ButtonRestore != null) && (m_ButtonMaximize != null)) {
      m_ButtonRestore.setVisible(b);
      m_ButtonMaximize.setVisible(!b);
      m_RayTracingPanel.m_NeedToTrace = true;
    }
  }

  /**
   * Adds the ray tracer to the centre of the canvas panel on the first call only.
   */
  public void setCanvasSize(Dimension d) {
    if (!m_RayTracingPanelAdded) {
      try {
        m_RayTracingPanelAdded = true;
        m_CanvasPanel.add(m_RayTracingPanel, "Center");
      } catch (Exception e) {
        RxLogWriter.LOG.catching(e);
        RxLogWriter.LOG.debug("RendererPanelRT:setCanvasSize:error adding canvas3D:" + e);
      }
    }
  }

  boolean m_WasAdjusting = false;

    /**
     * Read lazily on the first load that has a module, then reused for later loads.
     */
    Vector<RendPreset> presets;

  /**
   * The cast compares only the low 16 bits, so 70000 counts as 4464. Values of t at or below zero
   * are ignored, and so is a threshold equal to the current one.
   */
  public void updateThreshold(int t, boolean isAdjusting) {
    if (m_RayTracingPanel != null)
      if ((m_RayTracingPanel.getThreshold() != (short) t) && (t > 0))
        m_RayTracingPanel.updateThreshold(t, isAdjusting);
  }

  public void setThreshold2(int t) {
    if (m_RayTracingPanel != null)
      if ((m_RayTracingPanel.getThreshold2() != (short) t) && (t > 0))
        m_RayTracingPanel.setThreshold2(t);
  }

  /**
   * Same guard as updateThreshold, but it always passes false as the adjusting flag.
   */
  public void setThreshold(int t, boolean isAdjusting) {
    if (m_RayTracingPanel != null)
      if ((m_RayTracingPanel.getThreshold() != (short) t) && (t > 0))
        m_RayTracingPanel.updateThreshold(t, false);
  }

  public void setMultiThreshold(int thres1, int thres2, int thres3, double opacity1, double opacity2, double opacity3,
          double[] rawOpacities, double shadingStrength, boolean isAdjusting) {
    if (m_RayTracingPanel != null) {
      m_RayTracingPanel.updateMultiThreshold(thres1, thres2, thres3, opacity1, opacity2, opacity3, rawOpacities,
              shadingStrength, isAdjusting);
    }
  }

  public int getThreshold() {
    return m_RayTracingPanel.getThreshold();
  }

  public void setMode(int mode) {
    m_RayTracingPanel.setRendMode(mode);
  }

  public int getMode() {
    return m_RayTracingPanel.getRendMode();
  }

  public void updateVolumeTransparency(float value) {
    m_RayTracingPanel.updateVolumeTransparency(value);
  }

  /**
   * From 0 to 1
   */
  public void setTransparency(final double t, final boolean isAdjusting) {

    double t1 = t;
    if (t1 > 0.95)
      t1 = 0.95;

    final double scale = 30.0 * t1;

    // The comparison is between a double and the current count, so a fractional scale never
    // matches and always re-sets the count.
    if (m_RayTracingPanel.getVoxelTraceCount() == scale) {
      return;
    }

    if (scale == 0.0) {
      m_RayTracingPanel.setVoxelTraceCount(0);
    } else {
      m_RayTracingPanel.setVoxelTraceCount((int) scale);
    }

    m_RayTracingPanel.m_NeedToTrace = true;
  }

  /**
   * We want a value between 0 and 1 (for slider)
   */
  public double getTransparency() {
    // Inverse of setTransparency capped at 1. A count of 28 gives about 0.933, so a slider set to
    // 1.0 reads back lower.
    final double scale = m_RayTracingPanel.getVoxelTraceCount() / 30.0;
    if (scale > 1.0)
      return 1.0;
    return scale;
  }

  public void removeVolume(int id) {
    m_RayTracingPanel.removeVolume(id);
  }

  /**
   * Always reports not busy.
   */
  public boolean isBusy() {
    return false;
  }

  public void updateAnnotations(LinkedList<CAnnotation> annos, LinkedList<View3d> views, double pixelsize) {
  }

  public int[] getResultHistogram() {
    return m_RayTracingPanel.m_RenderedHistogram;
  }

  /**
   * Stored as the slice LUT without any dirty flag or repaint.
   */
  public void setLookupTable(int[] lookupTable) {
    m_RayTracingPanel.m_SliceLUT = lookupTable;

  }

  /**
   * A window change only needs the surface redrawn, except in superimpose mode, where a retrace is
   * needed. No update() is called here.
   */
  public void setLookupTable(short[] lookupTable) {
    m_RayTracingPanel.m_LUT = lookupTable;
    m_RayTracingPanel.m_NeedToTrace = false;
    if (m_RayTracingPanel.m_IsSuperimpose) {
      m_RayTracingPanel.m_NeedToTrace = true;
    }
    m_RayTracingPanel.m_NeedToDrawSurface = true;
  }

  /**
   * Copies entries into the ray tracer's existing pseudo LUT in place, so lookupTable must be at
   * least that long. Nothing happens while that LUT is null.
   */
  public void setColorLookupTable(int[] lookupTable) {
    int[] LUT = m_RayTracingPanel.getPseudoLUT();
    if (LUT == null) {
      return;
    }
    for (int i = 0; i < LUT.length; i++) {
      LUT[i] = lookupTable[i];
    }
    m_RayTracingPanel.m_NeedToDrawSurface = true;
    m_RayTracingPanel.m_NeedToTrace = false;
    update();
  }

	/**
	 * Passed, together with m_ImplantCentricMode, to the cube renderer whenever cross-section
	 * planes are shown.
	 */
	private boolean m_ShowTangentCrossSec = false;

	private boolean m_ImplantCentricMode = false;
	
    /**
     * Volatile because loader threads write these flags while other threads read them; each is
     * true from the start of a load until it succeeds or fails.
     */
	/**
	 * Volatile so that a write on one thread is seen by update() on another. While it is true,
	 * update() skips repainting.
	 */
	public volatile boolean m_InSetImageToRenderer;
	/** True while the module hands a new image to the panel, and while it switches sub-module. */
	public volatile boolean m_InSetCImage;
	public volatile boolean m_InSelectSubModule;
       
	/**
	 * Starts true, so update() does not repaint until this is cleared.
	 */
	/**
	 * Rendering is paused until initialization is done
	 */
    /**
     * True exactly when every generation flag is false; while true, the post-load callback of
     * setImageToRenderer skips update().
     */
    private boolean m_PausePaint = true;

	/**
	 * Swaps in the new pseudo color table and forces the surface to be redrawn. A full re-trace is
	 * requested only when the render mode is 6, and any earlier trace request is cleared
	 * otherwise.
	 */
	public void updatePseudoColors(int id, Point2D[] pseudoPoints, Color[] pseudoColors) {
		m_RayTracingPanel.updatePseudoLUT(id, pseudoPoints, pseudoColors);
		m_RayTracingPanel.m_NeedToDrawSurface = true;

		if (m_RayTracingPanel.m_RendMode == 6)
			m_RayTracingPanel.m_NeedToTrace = true;
		else
			m_RayTracingPanel.m_NeedToTrace = false;
	}


	public boolean getShowAnnotationOverlays() { 
		return m_RayTracingPanel.showAnnotationOverlay(); 
	}


	/**
	 * Looks up the "Volume boundaries" toggle by name. It falls back to false when there is no
	 * renderer, no context or no such attribute.
	 */
	public boolean getShowVBox() {
		if (m_CubeRenderer != null && m_CubeRenderer.getContext() != null) {
			ToggleAttr attr = (ToggleAttr) m_CubeRenderer.getContext().getAttr("Volume boundaries");
			if (attr != null)
				return attr.getValue();
		}
		return false;
	}


	/**
	 * Uses the same lookup as getShowVBox but for the "Perspective" toggle, with the same false
	 * fallback.
	 */
	public boolean getShowPerspective() {
		if (m_CubeRenderer != null && m_CubeRenderer.getContext() != null) {
			ToggleAttr attr = (ToggleAttr) m_CubeRenderer.getContext().getAttr("Perspective");
			if (attr != null)
				return attr.getValue();
		}
		return false;
	}


	// Surgery and ceph views both report the ceph slice plane flags.
	public boolean getShowX(String uiKey) {
		// Explorer keys read the explorer plane flag. Any key that is not explorer, surgery or
		// ceph falls through to m_ShowCXPlane.
		if (Constant3D.keyOfExplorer(uiKey)) return m_CubeRenderer.m_ShowXPlane;
		else if (Constant3D.keyOfSurgery(uiKey) || Constant3D.keyOfCeph(uiKey)) return cephObjects_.m_ShowSliceXPlane;
		else return m_CubeRenderer.m_ShowCXPlane;
	}


	public boolean getShowZ(String uiKey) { 
		if (Constant3D.keyOfExplorer(uiKey)) return m_CubeRenderer.m_ShowZPlane;
		else if (Constant3D.keyOfSurgery(uiKey) || Constant3D.keyOfCeph(uiKey)) return cephObjects_.m_ShowSliceZPlane;
		else return m_CubeRenderer.m_ShowCZPlane;
	}


	public boolean getShowY(String uiKey) { 
		if (Constant3D.keyOfExplorer(uiKey)) return m_CubeRenderer.m_ShowYPlane;
		else if (Constant3D.keyOfSurgery(uiKey) || Constant3D.keyOfCeph(uiKey)) return cephObjects_.m_ShowSliceYPlane;
		else return m_CubeRenderer.m_ShowCYPlane;
	}


	public boolean getShowSagittal() { return m_CubeRenderer.m_ShowSagittalPlane; }
	public boolean getShowPanAxial() { return m_CubeRenderer.m_ShowAxialPAPlane; }
	public boolean getShowCrossSecAxial() { return m_CubeRenderer.m_ShowAxialCAPlane; }
	public boolean getShowPanoramic() { return m_CubeRenderer.m_ShowPanoramicPlane; }
	public boolean getShowCrossSection() { return m_CubeRenderer.m_ShowCrossSecPlane; }
	public boolean getShowTMJAxial() { return m_CubeRenderer.m_ShowTAPlane; }

	public boolean getShowRightPA() { return m_CubeRenderer.m_ShowPARPlane; }
	public boolean getShowLeftPA() { return m_CubeRenderer.m_ShowPALPlane; }
	public boolean getShowRightCross() { return m_CubeRenderer.m_ShowCRPlane; }
	public boolean getShowLeftCross() { return m_CubeRenderer.m_ShowCLPlane; }

	/**
	 * Always reports true. setShowPseudo below stores nothing, so it cannot change this.
	 */
	public boolean getShowPseudo() { return true; }

	/**
	 * Repaint is requested before the cube renderer refreshes its switches.
	 */
	public void updateSwitches() { update(); m_CubeRenderer.updateSwitches(); }

	/**
	 * Repaints only when painting is not paused and no image is being set. Otherwise the request
	 * is dropped rather than queued.
	 */
	public void update() { if (!m_PausePaint && !m_InSetImageToRenderer) m_RayTracingPanel.repaint(); }

	/**
	 * The flag is set even when update() skips the repaint, so the next paint still refreshes the
	 * Java3D state.
	 */
	public void updateJava3D() {
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		update();
	}

	/**
	 * Repaints directly, bypassing the pause and image-loading checks in update(). It also clears
	 * any pending Java3D update in favour of a trace.
	 */
	public void updateRaytracing() {
		m_RayTracingPanel.m_NeedToTrace = true;
		m_RayTracingPanel.m_NeedToUpdateJava3D = false;
		m_RayTracingPanel.repaint();
	}


	/**
	 * Like the other plane toggles, this only marks the Java3D state stale and does not repaint.
	 * Callers follow it with update().
	 */
	public void onShowExplorerPlanes(boolean showX, boolean showY, boolean showZ) {
		m_CubeRenderer.onShowExplorerPlanes(showX, showY, showZ);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}


	public void onShowSurgerySlicePlanes(boolean showX, boolean showY, boolean showZ) {
		surgeryObjects_.onShowSlicePlanes(showX, showY, showZ, m_SelectedModule);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}


	public void onShowCephSlicePlanes(boolean showX, boolean showY, boolean showZ) {
		cephObjects_.onShowSlicePlanes(showX, showY, showZ, m_SelectedModule);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}


	public void onShowPanoramicPlanes(boolean showSagittal, 
			boolean showPanoramic, boolean showAxial) {
		m_CubeRenderer.onShowPanoramicPlanes
		(showSagittal, showPanoramic, showAxial);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}


	public void onShowCrossSectionPlanes(boolean showCrossSec, 
			boolean showPanoramic, boolean showAxial) {
		m_CubeRenderer.onShowCrossSectionPlanes
		(showCrossSec, showPanoramic, showAxial, m_ShowTangentCrossSec,
				m_ImplantCentricMode);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}


	public void onShowTMJPlanes(boolean showCrossSecs, boolean showPAs, 
			boolean showAxial) {
		m_CubeRenderer.onShowTMJPlanes(showCrossSecs, showPAs, showAxial);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}

	public void onShowComparePlanes(boolean showX, boolean showY, boolean showZ) {
		m_CubeRenderer.onShowComparePlanes(showX, showY, showZ);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}


	/**
	 * Passes null to clear the switches and, unlike the plane toggles, leaves the Java3D flag
	 * untouched.
	 */
	public void onClearAllPlanes() {
		m_CubeRenderer.clearOtherSwitches(null);
	}


	public void setShowPseudo(boolean show) {
	}


	public void setCrop(int sminX, int smaxX, int sminY, int smaxY, int sminZ, int smaxZ) {
	}


    public void setLightDirection(boolean rotate) {
        m_RayTracingPanel.setLightMode(rotate);
    }


    /**
     * True only while the light mode value is 2.
     */
    public boolean getLightDirection() { return m_RayTracingPanel.m_LightMode == 2; }


	public boolean getShowXRayOverlay() {
		return m_RayTracingPanel.showXRayOverlay(); 
	}


    public void setSmoothing(boolean on) { 
    	m_RayTracingPanel.setSmoothing(on);
    }


    /**
     * Any smoothing level above zero counts as on.
     */
    public boolean getSmoothing() { return m_RayTracingPanel.m_Smoothing > 0; }


    public void setDistanceBlur(boolean on) { 
    	m_RayTracingPanel.setDistanceBlur(on);
    }


    public boolean getDistanceBlur() { return m_RayTracingPanel.m_DoDistanceBlur; }


    public void setAutoLevels(boolean on) { 
    	m_RayTracingPanel.setAutoLevels(on);
    }


	public boolean getAutoLevels() { return m_RayTracingPanel.m_AutoLevels; }


	public void setRendOptions() { }


	public void enableRestoreButton(boolean enable) {
		m_ButtonRestore.setEnabled(enable);
	}

	/**
	 * Ignores sources that are not panoramic slice models. The last argument converts millimetres
	 * to pixels, so a pixel size of 0.25 mm gives 4.0.
	 */
	public void updatePanoramicPlaneValues(Object source) {
		if (source instanceof SliceModelPanoramic) {
			SliceModelPanoramic sc = (SliceModelPanoramic) source;
			int min = sc.getDataRangeMin();
			int max = sc.getDataRangeMax();
			m_CubeRenderer.m_PanoramicPlaneValueAttr.set
			(sc.getRendRotatedVec3Spline(sc.getCurrentVec3Spline()), min, max, 1.0/m_ImageController.getPixelSizeMM());
		}
	}


	/**
	 * Sets the rotated spline first and then the autofocus curve, pushing the volume size and
	 * pixel size after each step. The plane attribute therefore ends up holding the autofocus
	 * curve with the dimensions applied.
	 */
	public void updatePanoramicAutofocusPlaneValues(Object source) {
		if (source instanceof SliceModelPanoramic) {
			SliceModelPanoramic sc = (SliceModelPanoramic) source;
			int min = sc.getDataRangeMin();
			int max = sc.getDataRangeMax();
			m_CubeRenderer.m_PanoramicPlaneValueAttr.set
			(sc.getRendRotatedVec3Spline(sc.getCurrentVec3Spline()), min, max, 1.0/m_ImageController.getPixelSizeMM());
			m_CubeRenderer.m_PanoramicPlaneValueAttr.setDimentions(m_ImageController.getSizeX(), m_ImageController.getSizeY(),
					m_ImageController.getSizeZ(), m_ImageController.getPixelSizeMM());

			m_CubeRenderer.m_PanoramicPlaneValueAttr.setPlane3D
			(sc.getPanoramicAutofocusCurveRendRotated(),
					min, max, 1.0/m_ImageController.getPixelSizeMM());
			m_CubeRenderer.m_PanoramicPlaneValueAttr.setDimentions(m_ImageController.getSizeX(), m_ImageController.getSizeY(),
					m_ImageController.getSizeZ(), m_ImageController.getPixelSizeMM());
		}
	}
	/**
	 * Gates region rebuilding on annotation event 13; while false, region changes are only flagged
	 * for later.
	 */
	// true - funkce updateX_() se vola ihned
    /**
     * Per-group generation flags written by setGenerationState; generationState allows immediate
     * slice generation only when the key's group flag is true and that group is also the selected
     * module.
     */
    protected boolean m_GenerationStateExp = false;
	/**
	 * These are per-group counterparts of m_GenerationStateExp for the panoramic, TMJ, CX/CY/CZ,
	 * SX/SY/SZ and CEPH planes. Each starts false, so events that arrive before a group is
	 * switched on only mark that group for regeneration.
	 */
	protected boolean 				m_GenerationStatePanSec = false;
	protected boolean 				m_GenerationStateTMJ = false;
	protected boolean 				m_GenerationStateCompare = false;
	protected boolean 				m_GenerationStateSurgery = false;
	protected boolean 				m_GenerationStateCeph = false;
    /**
     * One pending flag per group: 0 explorer, 1 panoramic or cross-section, 2 TMJ, 3 superimpose,
     * 4 surgery, 5 ceph.
     */
    /**
     * Only indices 0, 1, 2 and 4 are read by generationNeeded. Index 0 is for explorer keys, 1 for
     * panoramic and cross-section keys, 2 for TMJ and superimpose keys, and 4 for surgery keys.
     */
	/**
	 * Slot use in the handler: 0 for X/Y/Z planes and crop, 1 for the panoramic family, 2 for TMJ,
	 * 3 for CX/CY/CZ, 4 for SX/SY/SZ, 5 for CEPH planes. The handler sets slots but never clears
	 * them.
	 */
	private boolean[]				m_SliceGenerationNeeded = new boolean[6]; 	// true = generuj roviny znovu
			
			
	/**
	 * These three axis flags are toggled one at a time by action event 28 and always passed
	 * together to changeView.
	 */
  /**
   * Orientation flags flip plane directions: m_Left sets the X sign, m_Front the Y sign and the
   * first Z sign, and m_Up the second Z sign.
   */
		/**
		 * These give direction signs: m_Left for X planes, m_Front for Y and Z, and m_Up as the
		 * second sign for Z. True maps to 1 and false to -1; for example, m_Front false and m_Up
		 * true pass -1, 1 for a Z plane.
		 */
		protected boolean m_Left = true;
		protected boolean m_Up = true;
		protected boolean m_Front = true;
		
	/**
	 * Scale passed to every updateAnnotations and updateRegions call.
	 */
		/**
		 * Starts at 1, so cross-section widths pass unscaled until an event with id 41, 22, 19,
		 * 18, 27 or 38 copies the model's pixel size here.
		 */
		protected double m_PixelSize = 1;
		
	
	

	/**
	 * The id 41 test also requires the change to have ended, so a 41 event with change state true
	 * matches no branch and is dropped. Unknown ids, and unknown keys under id 2, fall through
	 * with no effect.
	 */
	@Override public void sliceChangePerformed(SliceChangeEvent e)
	{
		int id = e.getID(); // ChangeEvent
		boolean changeOn = e.getChangeState(); // pro SLICE~Changed - zda to skoncilo nebo zacalo
				
		// The later casts to SliceModelPanoramic or SliceModelTMJ depend on id or key, so each id
		// must come from the matching model type.
		SliceModel cont = (SliceModel) e.getSource(); // triggering SliceModel
		String uiKey = cont.getUIKey(); // triggering uiKey
		if (!changeOn && id == 41) // panoramic autofocus plane, once the change has ended
		{
			if (m_GenerationStatePanSec)
			{
				SliceModelPanoramic sc = (SliceModelPanoramic) cont;
				// Stored before the plane update so that later cross-section events, which divide
				// the section width by m_PixelSize, use the latest value.
				m_PixelSize = sc.getPixelSize();
				updatePanoramicAutofocusPlaneValues(sc);
				m_CubeRenderer.updatePanoramicAutofocusPlane();
				if (getShowPanoramic()) 
				{
					m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
					update();
				}
			}
			else
				m_SliceGenerationNeeded[1] = true; 
			return;
	}
	else if (id == 40) // panoramic type change
	{
		if (m_GenerationStatePanSec)
		{
			RxLogWriter.LOG.debug("RenderPanelRT::sliceChangePerformed PANORAMIC_TYPE_CHANGE - repaint");
			SliceModelPanoramic sc = (SliceModelPanoramic) cont;
			// Unlike id 41, this runs whether the change has started or ended.
			m_CubeRenderer.onPanoramicTypeChange(sc.getPanoramicAutofocus());
			if (getShowPanoramic()) 
			{
				m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
				update();
			}
		}
		else
			m_SliceGenerationNeeded[1] = true;; 
		return;
	}

		else if (id == 2) // current slice of the module given by the event key
		{
			String moduleKey = e.getKey();
			
			// Keys are compared exactly, so a lowercase or unlisted key updates nothing.
			if (moduleKey.equals("X"))
			{
				if (m_GenerationStateExp)
				{
					SliceModel sc = (SliceModel) e.getSource();
					// The slice is read with the same key that chose this branch. Visibility is
					// tested with the triggering model's uiKey, so a plane hidden in that view is
					// updated but not repainted.
					updateExplorerPlane(sc.getCurrentSlice("X"), CubeOrientation.DIR_X, m_Left?1:-1, 1);
					m_CubeRenderer.updateExplorerPlanes();
					if (getShowX(uiKey)) 
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[0] = true; 
			}
			
			else if (moduleKey.equals("Y"))
			{
				if (m_GenerationStateExp)
				{
					SliceModel sc = (SliceModel) e.getSource();
					updateExplorerPlane(sc.getCurrentSlice("Y"), CubeOrientation.DIR_Y, m_Front?1:-1, 1);
					m_CubeRenderer.updateExplorerPlanes();
					if (getShowY(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update(); 
					}
				}
				else
					m_SliceGenerationNeeded[0] = true; 
			}

			else if (moduleKey.equals("Z"))
			{
				if (m_GenerationStateExp)
				{
					SliceModel sc = (SliceModel) e.getSource();		
					updateExplorerPlane(sc.getCurrentSlice("Z"), CubeOrientation.DIR_Z, m_Front?1:-1, m_Up?1:-1);
					m_CubeRenderer.updateExplorerPlanes();
					if (getShowZ(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update(); 
					}
				}
				else
					m_SliceGenerationNeeded[0] = true; 
			}

		
			else if (moduleKey.equals("SX"))
			{
				if (m_GenerationStateSurgery)
				{
					SliceModel sc = (SliceModel) e.getSource();
					// Surgery planes go to surgeryObjects_ rather than m_CubeRenderer, and their
					// deferred flag is slot 4.
					updateSurgeryPlane(sc.getCurrentSlice("SX"), CubeOrientation.DIR_X, m_Left?1:-1, 1);
					surgeryObjects_.updateSlicePlanes();
					if (getShowX(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[4] = true; 
			}
			
			else if (moduleKey.equals("SY"))
			{
				if (m_GenerationStateSurgery)
				{
					SliceModel sc = (SliceModel) e.getSource();
					updateSurgeryPlane(sc.getCurrentSlice("SY"), CubeOrientation.DIR_Y, m_Front?1:-1, 1);
					surgeryObjects_.updateSlicePlanes();
					if (getShowY(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[4] = true; 
			}
		
			else if (moduleKey.equals("SZ"))
			{
				if (m_GenerationStateSurgery)
				{
					SliceModel sc = (SliceModel) e.getSource();
					updateSurgeryPlane(sc.getCurrentSlice("SZ"), CubeOrientation.DIR_Z, m_Front?1:-1, m_Up?1:-1);
					surgeryObjects_.updateSlicePlanes();
					if (getShowZ(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[4] = true; 
			}
			
			else if (moduleKey.equals("CEPHX"))
			{
				if (m_GenerationStateCeph)
				{
					SliceModel sc = (SliceModel) e.getSource();
					// Ceph planes go to cephObjects_, and their deferred flag is slot 5.
					updateCephPlane(sc.getCurrentSlice("CEPHX"), CubeOrientation.DIR_X, m_Left?1:-1, 1);
					cephObjects_.updateSlicePlanes();
					if (getShowX(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[5] = true; 
			}
			
			else if (moduleKey.equals("CEPHY"))
			{
				if (m_GenerationStateCeph)
				{
					SliceModel sc = (SliceModel) e.getSource();
					updateCephPlane(sc.getCurrentSlice("CEPHY"), CubeOrientation.DIR_Y, m_Front?1:-1, 1);
					cephObjects_.updateSlicePlanes();
					if (getShowY(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true;
						update();
					}
				}
				else
					m_SliceGenerationNeeded[5] = true; 
			}
		
			else if (moduleKey.equals("CEPHZ"))
			{
				if (m_GenerationStateCeph)
				{
					SliceModel sc = (SliceModel) e.getSource();
					updateCephPlane(sc.getCurrentSlice("CEPHZ"), CubeOrientation.DIR_Z, m_Front?1:-1, m_Up?1:-1);
					cephObjects_.updateSlicePlanes();
					if (getShowZ(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[5] = true; 
			}
			
			else if (moduleKey.equals("CX"))
			{
				if (m_GenerationStateCompare)
				{
					SliceModel sc = (SliceModel) e.getSource();
					// The CX/CY/CZ planes use the same sign rules as X/Y/Z but refresh through
					// updateComparePlanes, with slot 3 as their deferred flag.
					updateComparePlane(sc.getCurrentSlice("CX"), CubeOrientation.DIR_X, m_Left?1:-1, 1);
					m_CubeRenderer.updateComparePlanes();
					if (getShowX(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[3] = true; 
			}
			
			else if (moduleKey.equals("CY"))
			{
				if (m_GenerationStateCompare)
				{
					SliceModel sc = (SliceModel) e.getSource();
					updateComparePlane(sc.getCurrentSlice("CY"), CubeOrientation.DIR_Y, m_Front?1:-1, 1);
					m_CubeRenderer.updateComparePlanes();
					if (getShowY(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[3] = true; 
			}

			else if (moduleKey.equals("CZ"))
			{
				if (m_GenerationStateCompare)
				{
					SliceModel sc = (SliceModel) e.getSource();
					updateComparePlane(sc.getCurrentSlice("CZ"), CubeOrientation.DIR_Z, m_Front?1:-1, m_Up?1:-1);
					m_CubeRenderer.updateComparePlanes();
					if (getShowZ(uiKey))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[3] = true; 
			}
			
			else if (moduleKey.equals("PA"))
			{
				if (m_GenerationStatePanSec)
				{
					SliceModelPanoramic sc = (SliceModelPanoramic) e.getSource();
					// PA, CA and PS each have their own visibility test instead of the uiKey-based
					// X/Y/Z tests, but they share deferred slot 1.
					updateAxialPAPlane(sc.getCurrentSlice(moduleKey));
					m_CubeRenderer.updatePanoramicPlanes();
					if (getShowPanAxial())
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[1] = true; 
			}
			
			else if (moduleKey.equals("CA"))
			{
				if (m_GenerationStatePanSec)
				{
					SliceModelPanoramic sc = (SliceModelPanoramic) e.getSource();
					updateAxialCAPlane(sc.getCurrentSlice(moduleKey));
					m_CubeRenderer.updatePanoramicPlanes();
					if (getShowCrossSecAxial())
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[1] = true; 
			}
			
			else if (moduleKey.equals("PS"))
			{
				if (m_GenerationStatePanSec)
				{
					SliceModelPanoramic sc = (SliceModelPanoramic) e.getSource();
					updateSagittalPlane(sc.getCurrentSlice("PS")); 
					m_CubeRenderer.updatePanoramicPlanes();
					if (getShowSagittal())
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[1] = true; 	
			}
			
			else if (moduleKey.equals("TA"))
			{
				if (m_GenerationStateTMJ)
				{
					SliceModelTMJ sc = (SliceModelTMJ) e.getSource();
					// TA is the only TMJ key handled under id 2; the side sections arrive through
					// ids 33 and 31.
					updateTMJAxialPlane(sc.getCurrentSlice("TA"));
					m_CubeRenderer.updateTMJPlanes();
					if (getShowTMJAxial()) 
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
						update();
					}
				}
				else
					m_SliceGenerationNeeded[2] = true; 			
			}
		}
		else if (id == 1 || id == 4) // cross section plane
		{
			if (m_GenerationStatePanSec)
			{
				SliceModelPanoramic sc = (SliceModelPanoramic) cont;
				// The width is converted by m_PixelSize; for example, 2.0 with a pixel size of
				// 0.25 gives 8.0. The CC slice is rounded by adding 0.5 and truncating, so 12.6
				// becomes 13 and 12.4 becomes 12, while negatives truncate toward zero (-0.7 gives
				// 0).
				updateCrossSectionPlane(sc.getRendRotatedSections(), sc.getSectionWidth("CC") / m_PixelSize,
						(int) (sc.getCurrentSlice("CC") + 0.5), sc.getDataRangeMin(), sc.getDataRangeMax(),
						sc.getCentricViewAngle());
				m_CubeRenderer.updatePanoramicPlanes();
				if (getShowCrossSection())
				{
					m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
					update();
				}
			}
			else
				m_SliceGenerationNeeded[1] = true;
		}
		
		else if (id == 0 || id == 5) // panoramic plane values
		{
			if (m_GenerationStatePanSec)
			{
				SliceModelPanoramic sc = (SliceModelPanoramic) cont;
				updatePanoramicPlaneValues(sc);
				m_CubeRenderer.updatePanoramicPlanes();
				if (getShowPanoramic()) 
				{
					m_RayTracingPanel.m_NeedToUpdateJava3D = true; 
					update();
				}
			}
			else 
				m_SliceGenerationNeeded[1] = true;
		}
		
		else if (id == 26) // crop
		{
			// Nothing happens while the change state is false, and doCrop or the deferred flag
			// follow only when setCropValues returns true. Origins and sizes are truncated to int,
			// so 10.9 becomes 10.
			SliceModel sc = (SliceModel) e.getSource();
			boolean cropCompleted = e.getChangeState();
			if (cropCompleted && setCropValues((int) sc.getCropOriginX(), (int) sc.getCropOriginY(),
					(int) sc.getCropOriginZ(), (int) sc.getCropX(), (int) sc.getCropY(), (int) sc.getCropZ()))
			{
				if (m_GenerationStateExp)
					doCrop();
				else
					m_SliceGenerationNeeded[0] = true;
			}
		}
		
		else if (id == 33) // TMJ sections of one side, or of both sides if the key is null
		{
			String sideKey = e.getKey();
			SliceModelTMJ sc = (SliceModelTMJ) cont;
			// A null key updates both sides and "R" or "L" updates one; any other key updates
			// neither.
			if (sideKey == null || sideKey.equals("R"))
			{
				if (m_GenerationStateTMJ)
				{
					updateRightPAPlane(sc.getRendRotatedRightPASections(), sc.getRightPASectionWidth(),
							(int) (sc.getCurrentSlice("PAR") + 0.5), sc.getDataRangeMin(), sc.getDataRangeMax());
					updateRightCrossPlane(sc.getRendRotatedRightSections(), sc.getRightSectionWidth(),
							(int) (sc.getCurrentSlice("CR") + 0.5), sc.getDataRangeMin(), sc.getDataRangeMax());
					m_CubeRenderer.updateTMJPlanes();
					// With a null key this side never repaints, leaving the decision to the
					// left-side test below, so update() runs at most once per event.
					if (sideKey != null && (getShowRightPA() || getShowRightCross()))
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true;
						update();
					}
				}
				else
					m_SliceGenerationNeeded[2] = true;
			}
			// This runs after the right side, so for a null key both sides' planes are updated
			// before the single possible repaint.
			if (sideKey == null || sideKey.equals("L"))
			{
				if (m_GenerationStateTMJ)
				{
					updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc.getLeftPASectionWidth(),
							(int) (sc.getCurrentSlice("PAL") + 0.5), sc.getDataRangeMin(), sc.getDataRangeMax());
					updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc.getLeftSectionWidth(),
							(int) (sc.getCurrentSlice("CL") + 0.5), sc.getDataRangeMin(), sc.getDataRangeMax());
					m_CubeRenderer.updateTMJPlanes();
					if (getShowLeftPA() || getShowLeftCross())
					{
						m_RayTracingPanel.m_NeedToUpdateJava3D = true;
						update();
					}
				}
				else
					m_SliceGenerationNeeded[2] = true;
			}
		}
		
		else if (id == 31) // TMJ sections of both sides
		{
			if (m_GenerationStateTMJ)
			{
				SliceModelTMJ sc = (SliceModelTMJ) cont;
				// Performs the same four updates as a null-key id 33 event, but uses one combined
				// visibility test, so any shown TMJ section triggers the repaint.
				updateRightPAPlane(sc.getRendRotatedRightPASections(), sc.getRightPASectionWidth(),
						(int) (sc.getCurrentSlice("PAR") + 0.5), sc.getDataRangeMin(), sc.getDataRangeMax());
				updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc.getLeftPASectionWidth(),
						(int) (sc.getCurrentSlice("PAL") + 0.5), sc.getDataRangeMin(), sc.getDataRangeMax());
				updateRightCrossPlane(sc.getRendRotatedRightSections(), sc.getRightSectionWidth(),
						(int) (sc.getCurrentSlice("CR") + 0.5), sc.getDataRangeMin(), sc.getDataRangeMax());
				updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc.getLeftSectionWidth(),
						(int) (sc.getCurrentSlice("CL") + 0.5), sc.getDataRangeMin(), sc.getDataRangeMax());
				m_CubeRenderer.updateTMJPlanes();
				if (getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross())
				{
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					update();
				}
			}
			else
				m_SliceGenerationNeeded[2] = true;
		}
		
		else if (id == 45) // implant centric view
		{
			if (m_GenerationStatePanSec)
			{
				SliceModelPanoramic sc = (SliceModelPanoramic) cont;
				// Rebuilds the centric view from the model's width, height, angle and sections;
				// its repaint shares the cross-section visibility test.
				updateImplantCentricPlane(sc.getCentricViewWidth(), sc.getCentricViewHeight(),
						sc.getCentricViewAngle(), sc.getSections());
				m_CubeRenderer.updatePanoramicPlanes();
				if (getShowCrossSection())
				{
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					update();
				}
			}
			else
				m_SliceGenerationNeeded[1] = true;
		}
		
		else if ( id == 17 )
		{
			// Gated by generationState for the triggering uiKey, not by the per-group flags. When
			// the gate is false, nothing is generated and no deferred slot is set.
			if (generationState(uiKey))
			{
				generate(cont, uiKey);
				update();
			}
		}
		else if ( id == 22 || id == 19 )
		{
			// The pixel size is refreshed before the gate, so it changes even when generation does
			// not run.
			m_PixelSize = cont.getPixelSize();
			if (generationState(uiKey))
			{
				generate(cont, uiKey);
				update();
			}
		}
		else if ( id == 18 || id == 27 )
		{
			m_PixelSize = cont.getPixelSize();
			if (generationState(uiKey))
			{
				generate(cont, uiKey);
				update();
			}
		}
		else if ( id == 38 )
		{
			m_PixelSize = cont.getPixelSize();
			// Uses generationNeeded instead of generationState and does not call update()
			// afterwards.
			if (generationNeeded(uiKey))
				generate(cont, uiKey);
		}
		
		else if (id == 23) // compare transform
		{
			SliceModel sc = (SliceModel) e.getSource();
			// Applied at once, with no generation-state gate and no deferred slot.
			Matrix4d tfx = m_SuperimposeOrientations[1].getCompareTfx();
			m_RayTracingPanel.setCompareTransform(tfx);
		}

	}
	/**
	 * Must be nonzero before updateTMJAxialPlane runs, since that method divides the plane origin
	 * by it.
	 */
	/**
	 * These start at 0 and divide plane corners in the set helpers and pan updates; while still 0
	 * the double division gives infinite coordinates instead of throwing.
	 */
	protected int m_XSize=0, m_YSize=0, m_ZSize=0;
	
	/**
	 * wdir and hdir multiply the width and height vectors, so passing -1 mirrors the plane along
	 * that edge while its corner is still computed from the flipped vectors.
	 */
	private void updateExplorerPlane(double slice, Object dir, int wdir, int hdir) {
		RxVector3 uw = new RxVector3(m_ExpOrientation.getWidthVec(dir));
		uw = uw.scale(wdir);
		RxVector3 uh = new RxVector3(m_ExpOrientation.getHeightVec(dir));
		uh = uh.scale(hdir);
		RxVector3 ud = new RxVector3(m_ExpOrientation.getBaseVec(dir));
		int w = m_ExpOrientation.getSize(m_ExpOrientation.getWidthDir(dir));
		int h = m_ExpOrientation.getSize(m_ExpOrientation.getHeightDir(dir));
		int d = m_ExpOrientation.getSize(dir);
		
		RxVector3 center = new RxVector3(m_ExpOrientation.getCenter(dir));
		// Every plane update shifts the orientation center by minus getSizeX() along z before
		// taking the corner, so all planes share the same z origin.
		center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
		// Moves from the center back half of each extent. For example, w=100, h=80, d=60 gives
		// corner = center - 50*uw - 40*uh - 30*ud, so slice 0 is the first face along the base
		// direction.
		RxVector3 uc = center.add(uw.scale(w*-.5)).add(uh.scale(h*-.5)).add(ud.scale(d*-.5));

		// With getSizeX()=400 and 0.25 mm pixels, scaling is 100. The corner and the slice offset
		// are both multiplied by it, so the result equals (corner + slice*ud)*scaling.
		double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
		uc = uc.scale(scaling);
		uc = uc.add(ud.scale(slice).scale(scaling));
		
		// The height vector is passed before the width vector, matching the parameter order of
		// setExplorerPlane.
		setExplorerPlane(dir, uc, uh.scale(scaling), uw.scale(scaling));
	}
	
	/**
	 * Same arithmetic as updateExplorerPlane, but the result goes to the surgery objects' slice
	 * attributes through setSurgeryPlane.
	 */
	private void updateSurgeryPlane(double slice, Object dir, int wdir, int hdir) {
		RxVector3 uw = new RxVector3(m_SurgeryOrientation.getWidthVec(dir));
		uw = uw.scale(wdir);
		RxVector3 uh = new RxVector3(m_SurgeryOrientation.getHeightVec(dir));
		uh = uh.scale(hdir);
		RxVector3 ud = new RxVector3(m_SurgeryOrientation.getBaseVec(dir));
		int w = m_SurgeryOrientation.getSize(m_SurgeryOrientation.getWidthDir(dir));
		int h = m_SurgeryOrientation.getSize(m_SurgeryOrientation.getHeightDir(dir));
		int d = m_SurgeryOrientation.getSize(dir);
		RxVector3 center = new RxVector3(m_SurgeryOrientation.getCenter(dir));
		center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
		RxVector3 uc = center.add(uw.scale(w*-.5)).add(uh.scale(h*-.5)).add(ud.scale(d*-.5));

		double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
		uc = uc.scale(scaling);
		uc = uc.add(ud.scale(slice).scale(scaling));
		
		setSurgeryPlane(dir, uc, uh.scale(scaling), uw.scale(scaling));
	}
	
	/**
	 * Same arithmetic as updateExplorerPlane, but the result goes to the ceph objects' slice
	 * attributes through setCephPlane.
	 */
	private void updateCephPlane(double slice, Object dir, int wdir, int hdir) {
		RxVector3 uw = new RxVector3(m_CephOrientation.getWidthVec(dir));
		uw = uw.scale(wdir);
		RxVector3 uh = new RxVector3(m_CephOrientation.getHeightVec(dir));
		uh = uh.scale(hdir);
		RxVector3 ud = new RxVector3(m_CephOrientation.getBaseVec(dir));
		int w = m_CephOrientation.getSize(m_CephOrientation.getWidthDir(dir));
		int h = m_CephOrientation.getSize(m_CephOrientation.getHeightDir(dir));
		int d = m_CephOrientation.getSize(dir);
		RxVector3 center = new RxVector3(m_CephOrientation.getCenter(dir));
		center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
		RxVector3 uc = center.add(uw.scale(w*-.5)).add(uh.scale(h*-.5)).add(ud.scale(d*-.5));

		double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
		uc = uc.scale(scaling);
		uc = uc.add(ud.scale(slice).scale(scaling));
		
		setCephPlane(dir, uc, uh.scale(scaling), uw.scale(scaling));
	}
	
	/**
	 * The scale uses this orientation's own depth d instead of getSizeX(), and 1/d is passed on as
	 * the divisor. For example, d=300 and 0.25 mm pixels give scaling 75, and the corner's net
	 * factor becomes 75/300 = 0.25.
	 */
	private void updateComparePlane(double slice, Object dir, int wdir, int hdir) {
		CrossCubeOrientation orientation = m_SuperimposeOrientations[0];
		RxVector3 uw = new RxVector3(orientation.getWidthVec(dir));
		uw = uw.scale(wdir);
		RxVector3 uh = new RxVector3(orientation.getHeightVec(dir));
		uh = uh.scale(hdir);
		RxVector3 ud = new RxVector3(orientation.getBaseVec(dir));
		int w = orientation.getSize(orientation.getWidthDir(dir));
		int h = orientation.getSize(orientation.getHeightDir(dir));
		int d = orientation.getSize(dir);
		RxVector3 center = new RxVector3(orientation.getCenter(dir));
		center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
		RxVector3 uc = center.add(uw.scale(w*-.5)).add(uh.scale(h*-.5)).add(ud.scale(d*-.5));

		double scaling = d * m_ImageController.getPixelSizeMM();
		uc = uc.scale(scaling);
		uc = uc.add(ud.scale(slice).scale(scaling));
		setComparePlane(dir, uc, uh.scale(scaling), uw.scale(scaling), 1.0 / d);
	}
	
	/**
	 * Only the corner is divided by the matching axis size and has its z negated; the edge vectors
	 * are stored unchanged. dir is compared by reference, so a value other than the three
	 * constants changes nothing.
	 */
	private void setExplorerPlane(Object dir, RxVector3 uc, RxVector3 uh, RxVector3 uw) {
		RxVector3 ucs = new RxVector3(uc);
		if( dir == CubeOrientation.DIR_X ) {
			ucs = ucs.scale(1.0 / m_XSize);
			ucs.z *= -1;
			m_CubeRenderer.m_XPlaneValueAttr.set(ucs, uh, uw);
		} 
		else if( dir == CubeOrientation.DIR_Y )
		{
			ucs = ucs.scale(1.0 / m_YSize);
			ucs.z *= -1;
			m_CubeRenderer.m_YPlaneValueAttr.set(ucs, uh, uw);
		}
		else if( dir == CubeOrientation.DIR_Z )
		{
			ucs = ucs.scale(1.0 / m_ZSize);
			ucs.z *= -1;
			m_CubeRenderer.m_ZPlaneValueAttr.set(ucs, uh, uw);
		}
	}
	
	private void setSurgeryPlane(Object dir, RxVector3 uc, RxVector3 uh, RxVector3 uw) {
		RxVector3 ucs = new RxVector3(uc);
		if( dir == CubeOrientation.DIR_X ) {
			ucs = ucs.scale(1.0 / m_XSize);
			ucs.z *= -1;
			surgeryObjects_.m_SliceXPlaneValueAttr.set(ucs, uh, uw);
		} 
		else if( dir == CubeOrientation.DIR_Y )
		{
			ucs = ucs.scale(1.0 / m_YSize);
			ucs.z *= -1;
			surgeryObjects_.m_SliceYPlaneValueAttr.set(ucs, uh, uw);
		}
		else if( dir == CubeOrientation.DIR_Z )
		{
			ucs = ucs.scale(1.0 / m_ZSize);
			ucs.z *= -1;
			surgeryObjects_.m_SliceZPlaneValueAttr.set(ucs, uh, uw);
		}
	}
	
	private void setCephPlane(Object dir, RxVector3 uc, RxVector3 uh, RxVector3 uw) {
		RxVector3 ucs = new RxVector3(uc);
		if( dir == CubeOrientation.DIR_X ) {
			ucs = ucs.scale(1.0 / m_XSize);
			ucs.z *= -1;
			cephObjects_.m_SliceXPlaneValueAttr.set(ucs, uh, uw);
		} 
		else if( dir == CubeOrientation.DIR_Y )
		{
			ucs = ucs.scale(1.0 / m_YSize);
			ucs.z *= -1;
			cephObjects_.m_SliceYPlaneValueAttr.set(ucs, uh, uw);
		}
		else if( dir == CubeOrientation.DIR_Z )
		{
			ucs = ucs.scale(1.0 / m_ZSize);
			ucs.z *= -1;
			cephObjects_.m_SliceZPlaneValueAttr.set(ucs, uh, uw);
		}
	}
	
	/**
	 * Unlike the other set helpers, the corner is divided by the caller's dimensionScale for every
	 * axis rather than by m_XSize, m_YSize or m_ZSize.
	 */
	private void setComparePlane(Object dir, RxVector3 uc, RxVector3 uh, RxVector3 uw, double dimensionScale) {
		RxVector3 ucs = new RxVector3(uc);
		if( dir == CubeOrientation.DIR_X ) {
			ucs = ucs.scale(dimensionScale);
			ucs.z *= -1;
			m_CubeRenderer.m_CXPlaneValueAttr.set(ucs, uh, uw);
		} 
		else if( dir == CubeOrientation.DIR_Y )
		{
			ucs = ucs.scale(dimensionScale);
			ucs.z *= -1;
			m_CubeRenderer.m_CYPlaneValueAttr.set(ucs, uh, uw);
		}
		else if( dir == CubeOrientation.DIR_Z )
		{
			ucs = ucs.scale(dimensionScale);
			ucs.z *= -1;
			m_CubeRenderer.m_CZPlaneValueAttr.set(ucs, uh, uw);
		}
	}

	/**
	 * Here the slice step is added before any scaling. The corner is divided by m_ZSize and has
	 * its z negated, and only then are the corner and both edges multiplied by the same scaling
	 * inside attr.set.
	 */
	private void updateAxialPAPlane(double slice) {
		CubeOrientation orientation = m_PanOrientation;
		Object dir = CubeOrientation.DIR_Z;
		RxVector3 uw = new RxVector3(orientation.getWidthVec(dir));
		// The height vector is always negated for axial planes, which flips the vertical edge
		// relative to the orientation.
		RxVector3 uh = new RxVector3(orientation.getHeightVec(dir)); uh = uh.scale(-1);
		RxVector3 ud = new RxVector3(orientation.getBaseVec(dir));
		int w = orientation.getSize(orientation.getWidthDir(dir));
		int h = orientation.getSize(orientation.getHeightDir(dir));
		int d = orientation.getSize(dir);
		RxVector3 center = new RxVector3(orientation.getCenter(dir));
		center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
		RxVector3 uc = center.add(uw.scale(w*-.5)).add(uh.scale(h*-.5)).add(ud.scale(d*-.5));
		uc = uc.add(ud.scale(slice));
		uc = uc.scale(1.0 / m_ZSize);
		uc.z *= -1;
		double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
		PlanarShapeAttr attr = m_CubeRenderer.m_AxialPAPlaneValueAttr;
		attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));
		// The attribute also receives the pixel size and its reciprocal, for example 0.25 and 4.0.
		attr.setCubeValues(m_ImageController.getPixelSizeMM(),  1.0 / m_ImageController.getPixelSizeMM());
	}
	
	/**
	 * Uses the pan orientation's linked orientation when one exists, so this plane can follow a
	 * different frame than updateAxialPAPlane.
	 */
	private void updateAxialCAPlane(double slice) {
		CubeOrientation orientation = m_PanOrientation.hasLinkedOrientation() ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation;
		Object dir = CubeOrientation.DIR_Z;
		RxVector3 uw = new RxVector3(orientation.getWidthVec(dir));
		RxVector3 uh = new RxVector3(orientation.getHeightVec(dir)); uh = uh.scale(-1);
		RxVector3 ud = new RxVector3(orientation.getBaseVec(dir));
		int w = orientation.getSize(orientation.getWidthDir(dir));
		int h = orientation.getSize(orientation.getHeightDir(dir));
		int d = orientation.getSize(dir);
		RxVector3 center = new RxVector3(orientation.getCenter(dir));
		center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
		RxVector3 uc = center.add(uw.scale(w*-.5)).add(uh.scale(h*-.5)).add(ud.scale(d*-.5));
		uc = uc.add(ud.scale(slice));
		uc = uc.scale(1.0 / m_ZSize);
		uc.z *= -1;
		double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
		PlanarShapeAttr attr = m_CubeRenderer.m_AxialCAPlaneValueAttr;
		attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));
		attr.setCubeValues(m_ImageController.getPixelSizeMM(),  1.0 / m_ImageController.getPixelSizeMM());
	}

	/**
	 * The sagittal plane runs along the X direction, divides by m_XSize, and keeps the height
	 * vector unflipped, unlike the axial planes.
	 */
	private void updateSagittalPlane(double slice) {
		CubeOrientation orientation = m_PanOrientation;
		Object dir = CubeOrientation.DIR_X;
		RxVector3 uw = new RxVector3(m_PanOrientation.getWidthVec(dir));
		RxVector3 uh = new RxVector3(m_PanOrientation.getHeightVec(dir));
		RxVector3 ud = new RxVector3(m_PanOrientation.getBaseVec(dir));
		int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(dir));
		int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(dir));
		int d = m_PanOrientation.getSize(dir);
		RxVector3 center = new RxVector3(m_PanOrientation.getCenter(dir));
		center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
		RxVector3 uc = center.add(uw.scale(w*-.5)).add(uh.scale(h*-.5)).add(ud.scale(d*-.5));
		uc = uc.add(ud.scale(slice));
		uc = uc.scale(1.0 / m_XSize);
		uc.z *= -1;
		double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
		PlanarShapeAttr attr = m_CubeRenderer.m_SagittalPlaneValueAttr;
		attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));
		attr.setCubeValues(m_ImageController.getPixelSizeMM(),  1.0 / m_ImageController.getPixelSizeMM());
	}

	/**
	 * The fractional position is rounded to the nearest section index by adding 0.5 and
	 * truncating. Nothing is updated when current is not below the section count.
	 */
	private void updateCrossSectionPlane(ArrayList<RxVector3[]> sections, double width, 
			                             double current, int min, int max, double implantCentricAngle) {
		if( current < sections.size() ) {
			RxVector3[] pntVec = sections.get((int)(current+0.5));
			RxVector3[] unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec, false);
			m_CubeRenderer.m_CrossSecPlaneValueAttr.set(unitVecs, width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
			// The tangent plane reuses the section's unit frame but takes elements 0, 3 and 2,
			// swapping in the fourth vector for the second.
			RxVector3[] normalPlane = new RxVector3[] {unitVecs[0], unitVecs[3], unitVecs[2]};
			m_CubeRenderer.m_TangentCrossSecPlaneValueAttr.set(normalPlane, width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
		}
	}
	
	/**
	 * Builds a vertical plane through the volume center, turned by implantCentricAngle relative to
	 * the cross section that lies nearest that center. It then writes that plane and its tangent
	 * plane to the renderer.
	 */
	private void updateImplantCentricPlane(double width, double height, 
			double implantCentricAngle, ArrayList<RxVector3[]> m_Sections) {
		CubeOrientation orientation = 
			m_PanOrientation.hasLinkedOrientation() ? 
					m_PanOrientation.getLinkedOrientation() : 
						m_PanOrientation;
		RxVector3 pntVec[] = new RxVector3[3];
		double x = 0.5 * m_ImageController.getSizeX();
		double y = 0.5 * m_ImageController.getSizeY();
		double z = 0.5 * m_ImageController.getSizeZ();
		
		// This large sentinel means the first section always becomes the closest. With a null or
		// empty list, closestCrossSec stays null and the angle is not adjusted.
		double minDist = 9.999999E06;
		RxVector3[] closestCrossSec = null;
		Point3d centerRot = null;
		// find the cross section closest to the rotated volume center
		if( m_Sections != null ) {
			centerRot = orientation.getRotationMatrix().rotatePnt(
					new Point3d(x, y, z));
			CubeOrientation mainOrient = orientation.getLinkedOrientation();
			// With a linked orientation, each section's first point, at the center's z, is rotated
			// by that orientation and compared in 3D. Without one, the first point is compared at
			// centerRot.z, so in effect only x and y count.
			if( mainOrient != null ) {
				Point3d rotCross = null;
				for( RxVector3[] vec : m_Sections ) {
					rotCross = new Point3d(vec[0].x, vec[0].y, z);
					rotCross = mainOrient.getRotationMatrix().rotatePnt(rotCross);
					double dist = RxMathUtils.distBetweenPoints(centerRot.x, centerRot.y, centerRot.z, 
							rotCross.x, rotCross.y, rotCross.z);
					if( minDist > dist ) {
						closestCrossSec = vec;
						minDist = dist;
					}
				}
			} else {
			for( RxVector3[] vec : m_Sections ) {
				double dist = RxMathUtils.distBetweenPoints(centerRot.x, centerRot.y, centerRot.z, 
						vec[0].x, vec[0].y, centerRot.z);
				if( minDist > dist ) {
					closestCrossSec = vec;
					minDist = dist;
				}
			}
			}
		}
		// A quarter-turn offset: an implantCentricAngle of π/2 gives a base angle of 0 before the
		// section's direction is added.
		double crossSecAngle = implantCentricAngle - 0.5 * Math.PI;
		if( closestCrossSec != null ) {
			RxVector3[] unitClosest;
			unitClosest = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(
								orientation.getRotationMatrix().unrotateVecPoint(closestCrossSec), false);
			// The section's second unit vector is flattened to the xy plane and normalised.
			// Math.acos of its x then gives an angle from 0 to π, and that angle is added to
			// crossSecAngle.
			RxVector3 surf = new RxVector3(unitClosest[1]);
			surf.z = 0.0;
			surf = surf.normalize();
			double unitWdx = surf.x;
			double angle = Math.acos(unitWdx);
			crossSecAngle += angle;
		}
		double dx = Math.cos(crossSecAngle);
		double dy = Math.sin(crossSecAngle);
		// The three points are the center, the center plus a unit step at crossSecAngle, and the
		// center raised by 1 in z. For example, crossSecAngle 0 puts the second point at (x+1, y,
		// 0).
		pntVec[0] = new RxVector3(x, y, 0.0);
		pntVec[1] = new RxVector3(x + dx, y + dy, 0.0);
		pntVec[2] = new RxVector3(x, y, 1.0);
		// The plane covers the full depth of the volume, from 0 to getSizeZ().
		int min = 0, max = m_ImageController.getSizeZ();
		// The points are rotated into world space before unit vectors are derived, so the plane
		// follows the orientation's rotation.
		RxVector3[] rPntVec = orientation.getRotationMatrix().worldRotateVecPoint(pntVec);
		RxVector3[] unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(rPntVec, false);
		// The plane width is the full X size of the volume. Both attributes get the same width, z
		// range and reciprocal pixel size.
		m_CubeRenderer.m_ImplantCentricPlaneValueAttr.set(unitVecs, m_ImageController.getSizeX(), min, max, 
				  1.0 / m_ImageController.getPixelSizeMM());
		RxVector3[] normalPlane = new RxVector3[] {unitVecs[0], unitVecs[3], unitVecs[2]};
		m_CubeRenderer.m_ImplantCentricTangentPlaneValueAttr.set(normalPlane, m_ImageController.getSizeX(), 
				min, max, 1.0 / m_ImageController.getPixelSizeMM());		
	}
	/*
	 * UI keys whose annotations changed while generation was off
	 */
	protected HashMap<String, Boolean> m_AnnoGenerationNeeded = new HashMap<>();
	/**
	 * Set by event 13 while m_GenerationStateExp is false, and cleared once event 9 rebuilds the
	 * regions.
	 */
	protected boolean m_RegionGenerationNeeded = false;
    /**
     * In this class it is only read by isJawSegmentationMode.
     */
	/**
	 * While true, event 27 (jaw segmentation visibility) is ignored.
	 */
	private boolean m_JawSegmentationMode = false;
	/**
	 * Last rendered annotations per UI key
	 */
	protected Hashtable<String, Hashtable<CView3d, CAnnotation>> m_Annotations = new Hashtable<>();

	/**
	 * Builds the axial plane from the panoramic orientation's Z-direction vectors: the corner is
	 * the centre moved back by half the width, height and depth, then forward by slice along the
	 * depth vector. Example: w=400, h=300, d=200, slice=50 gives centre −200·uw −150·uh −50·ud,
	 * using the negated uh.
	 */
	private void updateTMJAxialPlane(double slice) {
		RxVector3 uw = new RxVector3(m_PanOrientation.getWidthVec(CubeOrientation.DIR_Z));
		RxVector3 uh = new RxVector3(m_PanOrientation.getHeightVec(CubeOrientation.DIR_Z));
		// Negating uh also reverses the half-height offset applied to the corner below.
		uh = uh.scale(-1);
		RxVector3 ud = new RxVector3(m_PanOrientation.getBaseVec(CubeOrientation.DIR_Z));
		int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(CubeOrientation.DIR_Z));
		int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(CubeOrientation.DIR_Z));
		int d = m_PanOrientation.getSize(CubeOrientation.DIR_Z);

		RxVector3 center = new RxVector3(m_PanOrientation.getCenter(CubeOrientation.DIR_Z));
		// Shifts the centre by minus the X size along z before the corner is computed.
		center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
		RxVector3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5))
			.add(ud.scale(d * -0.5));

		uc = uc.add(ud.scale(slice));
		// Normalises by the depth, then mirrors z; both steps come before the millimetre scaling.
		uc = uc.scale(1 / (double) m_ZSize);
		uc.z = -uc.z;

		// Converts normalised units to millimetres, e.g. sizeX 500 at 0.2 mm gives 100.
		final double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
		PlanarShapeAttr attr = m_CubeRenderer.m_AxialTMJPlaneValueAttr;
		attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));
		attr.setCubeValues(m_ImageController.getPixelSizeMM(), 1. / m_ImageController.getPixelSizeMM());
	}

	/**
	 * The last argument to set is voxels per millimetre, the reciprocal of the pixel size. The
	 * left-PA and cross-plane helpers repeat this logic and differ only in the attribute they
	 * write.
	 */
	private void updateRightPAPlane(ArrayList<RxVector3[]> sections, double width, int currentId,
		                                int min, int max) {
		RxVector3[] pntVec;
		RxVector3[] unitVecs;
		// An index of −1 or one past the end falls through to the zero plane rather than throwing.
		if (currentId > -1 && currentId < sections.size()) {
			pntVec = sections.get(currentId);
			unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec, false);
			m_CubeRenderer.m_RightPAPlaneValueAttr.set(unitVecs, width, min, max,
				1. / m_ImageController.getPixelSizeMM());
		} else {
			// Zero vectors are passed as they are, without the unit-vector conversion.
			pntVec = new RxVector3[3];
			pntVec[0] = new RxVector3();
			pntVec[1] = new RxVector3();
			pntVec[2] = new RxVector3();
			m_CubeRenderer.m_RightPAPlaneValueAttr.set(pntVec, width, min, max, 1. / m_ImageController
				.getPixelSizeMM());
		}
	}

	/**
	 * Same logic as updateRightPAPlane, writing m_LeftPAPlaneValueAttr.
	 */
	private void updateLeftPAPlane(ArrayList<RxVector3[]> sections, double width, int currentId, int min, int max) {
		RxVector3[] pntVec;
		RxVector3[] unitVecs;
		if (currentId > -1 && currentId < sections.size()) {
			pntVec = sections.get(currentId);
			unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec, false);
			m_CubeRenderer.m_LeftPAPlaneValueAttr.set(unitVecs, width, min, max,
				1. / m_ImageController.getPixelSizeMM());
		} else {
			pntVec = new RxVector3[3];
			pntVec[0] = new RxVector3();
			pntVec[1] = new RxVector3();
			pntVec[2] = new RxVector3();
			m_CubeRenderer.m_LeftPAPlaneValueAttr.set(pntVec, width, min, max, 1. / m_ImageController
				.getPixelSizeMM());
		}
	}

	/**
	 * Same logic as updateRightPAPlane, writing m_RightCrossPlaneValueAttr.
	 */
	private void updateRightCrossPlane(ArrayList<RxVector3[]> sections, double width, int currentId, int min, int max) {
		RxVector3[] pntVec;
		RxVector3[] unitVecs;
		if (currentId > -1 && currentId < sections.size()) {
			pntVec = sections.get(currentId);
			unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec, false);
			m_CubeRenderer.m_RightCrossPlaneValueAttr.set(unitVecs, width, min, max,
				1. / m_ImageController.getPixelSizeMM());
		} else {
			pntVec = new RxVector3[3];
			pntVec[0] = new RxVector3();
			pntVec[1] = new RxVector3();
			pntVec[2] = new RxVector3();
			m_CubeRenderer.m_RightCrossPlaneValueAttr.set(pntVec, width, min, max, 1. / m_ImageController
				.getPixelSizeMM());
		}
	}

	/**
	 * Same logic as updateRightPAPlane, writing m_LeftCrossPlaneValueAttr.
	 */
	private void updateLeftCrossPlane(ArrayList<RxVector3[]> sections, double width, int currentId, int min, int max) {
		RxVector3[] pntVec;
		RxVector3[] unitVecs;
		if (currentId > -1 && currentId < sections.size()) {
			pntVec = sections.get(currentId);
			unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec, false);
			m_CubeRenderer.m_LeftCrossPlaneValueAttr.set(unitVecs, width, min, max,
				1. / m_ImageController.getPixelSizeMM());
		} else {
			pntVec = new RxVector3[3];
			pntVec[0] = new RxVector3();
			pntVec[1] = new RxVector3();
			pntVec[2] = new RxVector3();
			m_CubeRenderer.m_LeftCrossPlaneValueAttr.set(pntVec, width, min, max, 1. / m_ImageController
				.getPixelSizeMM());
		}
	}

	/**
	 * Indicates when images and measurements data are set and when rendering can start
	 */
	public void setInitDone() {
		// Only clears the pause flag and does not request a repaint itself.
		m_PausePaint = false;
	}

	/**
	 * Rebuilds the jaw tracking marker spheres from the lower and upper marker branches
	 */
	private void updateJawSegmentationMarkers() {
		// Removing the old spheres first keeps repeated calls from stacking duplicate markers.
		m_CubeRenderer.removeTrackingMarkerSpheres();
		m_CubeRenderer.addTrackingMarkerSpheres(m_ActionController.getJawTrackingController()
			.getLowerMarkerBranch());
		m_CubeRenderer.addTrackingMarkerSpheres(m_ActionController.getJawTrackingController()
			.getUpperMarkerBranch());
	}

	/**
	 * Updates view when the action mode changes
	 */
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		// The first chain is exclusive, so only one of its branches runs. The if blocks after it
		// are tested on their own, but their ids do not overlap the chain's.
		final int id = event.getID();
		final boolean on = event.on();

		// Module keys other than "X", "Y" and "Z" are ignored; getModuleKey must not return null
		// here.
		if (id == 28) {
			String moduleKey = event.getModuleKey();
			if (moduleKey.equals("X")) {
				m_Left = on;
				changeView(m_Left, m_Front, m_Up);
			} else if (moduleKey.equals("Y")) {
				m_Front = on;
				changeView(m_Left, m_Front, m_Up);
			} else if (moduleKey.equals("Z")) {
				m_Up = on;
				changeView(m_Left, m_Front, m_Up);
			}
		} else if (id == 82) {
			onShowMeasurements(on);
		} else if (id == 18) {
			onShowNerves(on);
		} else if (id == 80) {
			int cubeId = event.getCubeId();
			// Visibility is switched per cube id, so several volumes can be shown or hidden
			// separately.
			m_RayTracingPanel.setVolumeVisibility(cubeId, on, true);
		} else if (id == 85) {
			// Entering the mode drops the marker spheres. Leaving rebuilds them, reattaches the
			// jaws only if canAttachJaws allows, and redraws only when generation is on for
			// m_SelectedModule.
			m_JawSegmentationMode = on;
			if (on) {
				m_CubeRenderer.removeTrackingMarkerSpheres();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				update();
			} else {
				updateJawSegmentationMarkers();
				if (canAttachJaws()) {
					m_CubeRenderer.attachJaws();
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					if (generationState(m_SelectedModule)) {
						update();
					}
				}
			}
		} else if (id == 86) {
			updateJawSegmentationMarkers();
		} else if (id == 94) {
			m_ShowTangentCrossSec = on;
			// Recomputes the cross-section planes with the current show flags so the new tangent
			// setting takes effect at once.
			onShowCrossSectionPlanes(getShowCrossSection(), getShowPanoramic(), getShowCrossSecAxial());
			update();
		} else if (id == 93) {
			m_ImplantCentricMode = on;
			// Same recomputation as event 94, now with the implant-centric flag changed.
			onShowCrossSectionPlanes(getShowCrossSection(), getShowPanoramic(), getShowCrossSecAxial());
			update();
		} else if (id == 31) {
			String uikey = event.getModuleKey();
			int cubeId = event.getCubeId();
			// Generation state is kept per cube and UI key; turning it back on does not flush
			// deferred changes here, which happens on annotation event 9.
			setGenerationState(cubeId, uikey, on);
		} else if (id == 79) {
			final boolean show = event.on();
			m_CubeRenderer.showImplantExtensions(show);
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			update();
		} else if (id == 81) {
			final boolean show = event.on();
			m_CubeRenderer.showImplantSafetyArea(show);
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			update();
		}

		if (id == 97) {
			if (on) {
				m_RayTracingPanel.setRenderingGUIMode(MouseListenerRendering.RenderingGUIMode.MEASURE);
			} else {
				m_RayTracingPanel.resetRenderingGUIMode();
			}
		}
		if (id == 98) {
			if (on) {
				m_RayTracingPanel.setRenderingGUIMode(MouseListenerRendering.RenderingGUIMode.MOVE);
			} else {
				m_RayTracingPanel.resetRenderingGUIMode();
			}
			// The surgical rotation centre is visible only while the MOVE GUI mode is on.
			setShowSurgicalRotationCenter(on, true);

		}
		if (id == 110) {
			if (on) {
				m_RayTracingPanel.setRenderingGUIMode(
					MouseListenerRendering.RenderingGUIMode.CUTTING_PLANE_SELECTION_MODE);
			} else {
				m_RayTracingPanel.resetRenderingGUIMode();
			}
			setShowSurgicalPlanes(on, true);
		}

		if (id == 108) {
			// Rebuilds the scene but skips tracing for this repaint.
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.m_NeedToTrace = false;
			m_RayTracingPanel.repaint();
		}
		if (id == 100) {
			m_RayTracingPanel.resetRenderingGUIMode();
		}
		if (id == 102) {
			m_RayTracingPanel.setRenderingGUIMode(MouseListenerRendering.RenderingGUIMode.ADD_SCREW);
		}
	}

	/**
	 * Sets annotations when changing existing annotations
	 */
	@Override
	public void annotationChangePerformed(AnnotationChangeEvent event) {
		// The event source must be an AnnotationModel, or the cast throws.
		final AnnotationModel ac = (AnnotationModel) event.getSource();
		final int id = event.getID();

		if ((id == 5) || (id == 1)
			|| (id == 2)
			|| (id == 4)
			|| (id == 11)) {
			String uiKey = ac.getUIKey();
			if (generationState(uiKey)) {
				final Hashtable<CView3d, CAnnotation> annos = ac.getAnnotations();
				Hashtable<CView3d, CAnnotation> annos_old = m_Annotations.get(uiKey);
				// Redraws only when nothing is cached for the key, the sizes differ, or
				// annotationsHasChanged reports a change, so identical tables cost nothing. The
				// table returned by getAnnotations becomes the new cache entry.
				if (annos_old == null || annos.size() != annos_old.size() || annotationsHasChanged(annos, annos_old)) {
					m_Annotations.put(uiKey, annos);
					m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					update();
				}
			}
			/*
			 * Generation is off: remember to apply the annotations later
			 */
			else {
				// Marks only the key; the annotations are read again from the model when event 9
				// arrives.
				m_AnnoGenerationNeeded.put(uiKey, true);
			}
		} else if (id == 13) {
			// Regions use the single m_GenerationStateExp flag, not the per-key generationState.
			if (m_GenerationStateExp) {
				m_CubeRenderer.updateRegions(ac.getAllRegions(), m_PixelSize,
					m_ImageController.getSizeX(), m_ImageController.getSizeY(),
					m_ImageController.getSizeZ(),
					m_ExpOrientation.getRotationMatrix());
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				update();
			}
			/*
			 * Generation is off: remember to apply the regions later
			 */
			else {
				m_RegionGenerationNeeded = true;
			}
		}

		/*
		 * Apply annotations and regions that changed while generation was off
		 */
		if (id == 9) {
			// Event 9 applies the deferred work for this model's UI key and the pending regions.
			// It sets the scene-rebuild flag but, unlike the other paths, does not call update.
			boolean update3dNeeded = false;
			String uiKey = ac.getUIKey();
			if (m_AnnoGenerationNeeded.containsKey(uiKey) && m_AnnoGenerationNeeded.get(uiKey)) {
				final Hashtable<CView3d, CAnnotation> annos = ac.getAnnotations();
				Hashtable<CView3d, CAnnotation> annos_old = m_Annotations.get(uiKey);
				if (annos_old == null || annos.size() != annos_old.size() || annotationsHasChanged(annos, annos_old)) {
					m_Annotations.put(uiKey, annos);
					m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
					update3dNeeded = true;
				}
				// Cleared even when the comparison found no change, so the pending mark is used
				// only once.
				m_AnnoGenerationNeeded.put(uiKey, false);
			}
			if (m_RegionGenerationNeeded) {
				// Rebuilds from this event's model, whichever model raised the earlier region
				// change.
				m_CubeRenderer.updateRegions(ac.getAllRegions(), m_PixelSize,
					m_ImageController.getSizeX(), m_ImageController.getSizeY(),
					m_ImageController.getSizeZ(),
					m_ExpOrientation.getRotationMatrix());
				update3dNeeded = true;
				m_RegionGenerationNeeded = false;
			}
			if (update3dNeeded) {
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			}
		}
	}

	/**
	 * Compared against m_CubeRenderer.getCurrentView() in updateCephalometricPointsVisibility. It
	 * is public, static and not final, so any code can reassign it.
	 */
	/**
	 * View index compared with m_CubeRenderer.getCurrentView(). After splints and implants are
	 * attached in the surgery module, a redraw is requested only when the current view equals this
	 * value.
	 */
	public static int SHOW_VOXEL_SEGMENTS = 0;
	/** The other views of the surgery scene: surface segments, dental models closed and open. */
	public static int SHOW_SURFACE_SEGMENTS = 1;
	public static int SHOW_DENTAL_MODELS_CLOSED = 2;
	public static int SHOW_DENTAL_MODELS_OPEN = 3;
	
	/**
	 * Filled by updateImageParameters from the image controller and forwarded to the cube
	 * renderer.
	 */
	protected int m_TextureQuality = 1;
	protected int m_RendererFactor;
	/**
	 * Crop origin and signed extents stored by setCropValues. A negative extent means the crop
	 * reaches toward lower indices.
	 */
	protected int m_CropOriginX = 0, m_CropOriginY = 0;
	protected int m_CropOriginZ = 0, m_CropX = 0;
	protected int m_CropY = 0, m_CropZ = 0;

	/**
	 * Events 40, 47, 50 and 52 are not part of the if/else chain and are handled afterwards. Most
	 * branches set the update flag but call update only when generationState(m_SelectedModule) is
	 * true, while a few call update or repaint unconditionally.
	 */
	public void modelChangePerformed(ModelChangeEvent eve) {
		int id = eve.getID();
		eve.getState();
		// Jaw segmentation events act only in module "E".
		if (id == 15) {
			if (m_SelectedModule.equals("E")) {
				updateJawSegmentationMarkers();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				update();
			} 
		} else if (id == 23) {
			if (m_SelectedModule.equals("E")) {
				JawSegmentationController jawController = (JawSegmentationController) eve.getSource();
				m_CubeRenderer.updateJaws(jawController);
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				update();
			} 
		} else if (id == 3) {
			// The source is cast without a check, so this event must come from an
			// ImplantPlanModel.
			ImplantPlanModel controller = (ImplantPlanModel) eve.getSource();
			if (m_SelectedModule != null && m_SelectedModule.equals("SU")){
				// Teeth branches are passed as null here, whereas a module change into surgery
				// passes the surgery teeth branches.
				surgeryObjects_.updateSurgerySurfaceOverlays(
						controller.getCurrentId(),
						controller.getSurgerySplintBranches(m_SelectedModule),
						controller.getSurgeryProModelBranches(m_SelectedModule),
						null);
				if (canAttachSurgeryOverlays()) {
					surgeryObjects_.attachSurgicalSplints(m_SelectedModule);
					surgeryObjects_.attachProModelImplants(m_SelectedModule);
					// The update flag and redraw depend on the current view being
					// SHOW_VOXEL_SEGMENTS.
					if (m_CubeRenderer.getCurrentView() == SHOW_VOXEL_SEGMENTS){
						m_RayTracingPanel.m_NeedToUpdateJava3D = true;
						if (generationState(m_SelectedModule)) {
							update();
						}
					}
				}
			} else {
				m_CubeRenderer.updateSurfaceOverlays(
						controller.getCurrentId(),
						controller.getTeethBranches(m_SelectedModule),
						controller.getSurfaceOverlayBranches(m_SelectedModule));
				if (canAttachOverlays()) {
					m_CubeRenderer.attachIOScans();
					m_CubeRenderer.attachTeeth();
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					if (generationState(m_SelectedModule)) {
						update();
					}
				}
			}
		} else if (id == 51){
			ImplantPlanModel controller = (ImplantPlanModel) eve.getSource();
			surgeryObjects_.updateSegments(controller.getBoneSegments());			
		} else if (id == 49){
			surgeryObjects_.updateSegmentVisibility();
		} else if (id == 30) {
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			if (generationState(m_SelectedModule)) {
				update();
			}
		} else if (id == 2 
				|| id == 5) {
			// The plan's current id is used as the selection for both implants and surface
			// overlays, or -1 where the matching model is null. For example, with current id 4, an
			// implant model and no surface overlay model, the implant selection becomes 4 and the
			// overlay selection becomes -1.
			ImplantPlanModel controller = (ImplantPlanModel) eve.getSource();
			int oldSelectedImplant = controller.getCurrentId();
			OverlayModel selectedImplant = controller.getCurrentImplantModel();
			m_CubeRenderer.updateImplantSelectState(selectedImplant == null ? -1 : oldSelectedImplant);
			selectedImplant = controller.getCurrentSurfaceOverlayModel();
			m_CubeRenderer.updateSurfaceOverlaySelectState(selectedImplant == null ? -1 : oldSelectedImplant);
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			if (generationState(m_SelectedModule)) {
				update();
			}
		} else if (id == 27) {
			if (!m_JawSegmentationMode){
				m_CubeRenderer.onJawSegmentationVisibilityChange();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				if (generationState(m_SelectedModule)) {
					update();
				}
			}
		} else if (id == 37) {
			m_CubeRenderer.onImplantVisibilityChange();
			// Surgery screws are refreshed only when surgery objects exist.
			if (surgeryObjects_ != null)
				surgeryObjects_.onProModelScrewVisibilityChange();
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			if (generationState(m_SelectedModule)) {
				update();
			}
		} else if (id == 31) {
			m_CubeRenderer.onIOScanVisibilityChange();
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			if (generationState(m_SelectedModule)) {
				update();
			}
		} else if (id == 42){
			if (surgeryObjects_ != null) {
				// Repaints the panel directly instead of calling update, and does nothing at all
				// when surgeryObjects_ is null.
				surgeryObjects_.onSurgicalSplintVisibilityChange();
				surgeryObjects_.onProModelImplantVisibilityChange();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				m_RayTracingPanel.repaint();
			}
		} else if (id == 48){
			if (surgeryObjects_ != null) {
				surgeryObjects_.onProModelImplantVisibilityChange();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;		
				m_RayTracingPanel.repaint();
			}
		} else if (id == 32) {
			m_CubeRenderer.onToothVisibilityChange();
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			if (generationState(m_SelectedModule)) {
				update();
			}
		} else if (id == 1) {
			ImplantPlanModel controller = (ImplantPlanModel) eve.getSource();
			m_CubeRenderer.updateImplants(controller.getCurrentId(),
					controller.getImplantBranches(m_SelectedModule),
					controller.getSurgeryProModelScrewBranches(m_SelectedModule));

			if (canAttachOverlays()) {
				m_CubeRenderer.attachImplants();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				if (generationState(m_SelectedModule)) {
					update();
				}				
			}

			// In the surgery module, screws are attached after the standard implant attach and
			// update always runs, so one event can trigger update twice.
			if (surgeryObjects_ != null && m_SelectedModule.equals("SU")){
				surgeryObjects_.attachProModelScrews(m_SelectedModule);
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				update();
			}

		} else if (id == 10) {
			ImplantPlanModel controller = (ImplantPlanModel) eve.getSource();
			m_CubeRenderer
			.updateNerves(controller.getCurrentId(),controller.getNerveBrances());
			if (canAttachOverlays()) {
				m_CubeRenderer.attachNerves();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				if (generationState(m_SelectedModule)) {
					update();
				}
			}
			if (surgeryObjects_ != null && m_SelectedModule.equals("SU")){
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				update();				
			}

		} else if (id == 35) {
			// Acts only when the source is a SurfaceController whose surface models are non-null,
			// and otherwise ignores the event.
			if (eve.getSource() instanceof SurfaceController) {
				SurfaceController cont = (SurfaceController) eve.getSource();
				if (cont.getSurfaceModels() != null) {
					updateOverlays(cont.getSurfaceModels());
				}
			}

		}

		if (id == 40) {
			// Root points are first refreshed with false, and then landmarks and ceph annotation
			// models are refreshed with the event's state.
			updateRootPoints(false);
			updateAnatomicLandmarks(eve.getState());
			updateCephAnalysisAnnotationModels(eve.getState());
		}
		if (eve.getID() == 50) {
			updateCephAnalysisPlanes();
		}
		if (eve.getID() == 47
				|| eve.getID() == 52) {
			// Unlike event 40, these pass the event's own state to updateRootPoints.
			updateRootPoints(eve.getState());
		}
	}


	// --------------- ImageChangeListener ---------------
	// "Image" methods
	public void imageChangePerformed(ImageChangeEvent eve) {
		// The lookup table is refreshed on every image event, before the id is examined.
		setLookupTable(m_ImageController.getRGBLookupTable());
		int id = eve.getID();
		if (id == 2) {
			int cubeId = eve.getCubeId();
			// Cube 0 is the main image and replaces the renderer's image. Other cubes are added as
			// extra volumes, but only when the controller reports them available.
			if (cubeId == 0) {
				CImage im = m_ImageController.getCImage();
				if (im != null) {
					setImageToRenderer(im.getRawImage());
				}
				im = null;
			} else if (m_ImageController.imageAvailable(cubeId)) {
				CImage im = m_ImageController.getCImage(cubeId);
				if (im != null) {
					Matrix4d tfx = m_SuperimposeOrientations[1].getCompareTfx();
					addImageToRenderer(im.getRawImage(), im.getPixelSize_mm(),
							tfx, im.getImageID());
				}
				im = null;
			}

		} else if (id == 3) {
			int cubeId = eve.getCubeId();
			if (cubeId == 0) {
				// Removing cube 0 clears the image and resets the view, while any other cube id
				// removes just that volume.
				setImage(null, 1, 0, false);
				resetImage();
				changeView(true, true, true);
			} else {
				removeVolume(cubeId);
			}

		} else if (id == 18) {
			eve.getCubeId();
			// Pseudo-color slot 1 takes the compare image's points and colors, whereas slot 0 is
			// set from the main image on module change.
			updatePseudoColors(1, m_ImageController
					.getComparePseudoPoints(), m_ImageController
					.getComparePseudoColors());
			update();
		}
	}

	// --------------- ModuleChangeListener ---------------
	/*
	 * Methods declared in interface ModuleChangeListener
	 */
	public void moduleChangePerformed(ModuleChangeEvent eve) {
		// Only event 3 is handled. The order is: store and propagate the key, refresh pseudo
		// colors, stop if the module is unchanged, re-attach overlays, then re-attach jaws and
		// update.
		int id = eve.getID();
		if (id == 3) {
			m_SelectedModule = eve.getModuleKey();
			m_CubeRenderer.setSelectedModule(m_SelectedModule);
			m_RayTracingPanel.setSelectedModule(m_SelectedModule);
			m_RayTracingPanel.m_NeedToUpdateJava3D=true;
			
			// Superimpose modules use the default 3D pseudo points with six default colors. Other
			// modules use the current image's own points, and only if an image is available.
			if (Constant3D.keyOfSuperimpose(m_SelectedModule)){
				updatePseudoColors(0, PseudoColors.getDefaultPseudoPointsFor3D(), PseudoColors.getDefaultPseudoColors(6));
			} else if (m_ImageController.imageAvailable()){
				updatePseudoColors(0, m_ImageController.getCImage().getPseudoPoints(), m_ImageController.getCImage().getPseudoColors());
			}

			// Selecting the same module again refreshes colors and the update flag but skips the
			// overlay rebuild and the update call.
			if (m_SelectedModule.equals(eve.getPreviousModuleKey()))
				return;

			if (canAttachOverlays()) {
				ImplantPlanModel planModel = m_ActionController
				.getImplantPlanModel();
				m_CubeRenderer.updateSurfaceOverlays(planModel.getCurrentId(),
						planModel.getTeethBranches(m_SelectedModule),
						planModel.getSurfaceOverlayBranches(m_SelectedModule));
				if (m_CubeRenderer.attachIOScans())
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				if (m_CubeRenderer.attachTeeth())
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				if (m_CubeRenderer.attachImplants())
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;

				if (m_CubeRenderer.attachNerves())
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			}
			// Surgery overlays replace the standard IO scans, teeth and implants, which are
			// detached, while nerves stay attached. Outside surgery, the surgery and ceph
			// background objects are detached instead.
			if (canAttachSurgeryOverlays()) {
				ImplantPlanModel planModel = m_ActionController.getImplantPlanModel();
				surgeryObjects_.updateSurgerySurfaceOverlays(planModel.getCurrentId(),
						planModel.getSurgerySplintBranches(m_SelectedModule),
						planModel.getSurgeryProModelBranches(m_SelectedModule),
						planModel.getSurgeryTeethBranches(m_SelectedModule));
				
				m_CubeRenderer.detachIOScans();
				m_CubeRenderer.detachTeeth();
				m_CubeRenderer.detachImplants();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			} else {
				surgeryObjects_.detachSurgery3DObjectBg();
				cephObjects_.detachCephAnalysis3DObjectBg();
			}

		
			updateJawSegmentationMarkers();
			m_CubeRenderer.attachJaws();
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			
			// The flag was set just above, so on this path update always runs.
			if (m_RayTracingPanel.m_NeedToUpdateJava3D) {
				update();
			}


		}

	}

	public String getUIKey() {
		return "R";
	}

	/**
	 * Entries are compared only when both tables have the same size. It walks the old keys and
	 * returns true as soon as a key is missing from either table or a pair fails isEqual.
	 */
	private boolean annotationsHasChanged(
			Hashtable<CView3d, CAnnotation> annos,
			Hashtable<CView3d, CAnnotation> annos_old) {
		boolean issame = false;
		int so = annos_old.size();
		int sn = annos.size();

		if (so == sn) {
			Iterator<CView3d> iter = annos_old.keySet().iterator();
			CView3d vo;
			CAnnotation ao, an;
			for (int i = 0; i < sn; i++) {
				vo = iter.next();
				ao = annos_old.get(vo);
				an = annos.get(vo);
				if (ao == null || an == null)
					return true;
				if (!ao.isEqual(an))
					return true;
			}
		}
		return false;
	}

	/**
	 * Assigns each of the six crop values only when it differs and returns true if at least one
	 * did, so a caller can tell whether anything moved.
	 */
	private boolean setCropValues(int cox, int coy, int coz, int cx, int cy,
			int cz) {
		boolean changed = false;
		if (m_CropOriginX != cox) {
			changed = true;
			m_CropOriginX = cox;
		}
		if (m_CropOriginY != coy) {
			changed = true;
			m_CropOriginY = coy;
		}
		if (m_CropOriginZ != coz) {
			changed = true;
			m_CropOriginZ = coz;
		}
		if (m_CropX != cx) {
			changed = true;
			m_CropX = cx;
		}
		if (m_CropY != cy) {
			changed = true;
			m_CropY = cy;
		}
		if (m_CropZ != cz) {
			changed = true;
			m_CropZ = cz;
		}
		return changed;
	}

	/**
	 * Does nothing when there is no cube renderer. Each axis turns origin plus signed extent into
	 * min and max, for example origin X 100 with extent -30 gives min 70 and max 100, and extent
	 * 40 gives min 100 and max 140. The extents are left as absolute values, so their sign is used
	 * up by this call.
	 */
	public void doCrop() {
		if(m_CubeRenderer==null)
			return;
		m_CropMinX = m_CropOriginX;
		if (m_CropX < 0) {
			m_CropMinX += m_CropX;
			m_CropX = -m_CropX;
		}
		m_CropMaxX = m_CropMinX + m_CropX;

		m_CropMinY = m_CropOriginY;
		if (m_CropY < 0) {
			m_CropMinY += m_CropY;
			m_CropY = -m_CropY;
		}
		m_CropMaxY = m_CropMinY + m_CropY;

		m_CropMinZ = m_CropOriginZ;
		if (m_CropZ < 0) {
			m_CropMinZ += m_CropZ;
			m_CropZ = -m_CropZ;
		}
		m_CropMaxZ = m_CropMinZ + m_CropZ;
		
		RxLogWriter.LOG.debug("RendererPanel:doCrop:"
				+ "minX:" + m_CropMinX + ":maxX:" + m_CropMaxX
				+ ":minY:" + m_CropMinY + ":maxY:" + m_CropMaxY
				+ ":minZ:" + m_CropMinZ + ":maxZ:" + m_CropMaxZ);

		RxVector3 baseX = new RxVector3(m_ExpOrientation
				.getBaseVec(CubeOrientation.DIR_X));
		RxVector3 baseY = new RxVector3(m_ExpOrientation
				.getBaseVec(CubeOrientation.DIR_Y));
		RxVector3 baseZ = new RxVector3(m_ExpOrientation
				.getBaseVec(CubeOrientation.DIR_Z));
		RxLogWriter.LOG.debug("RendererPanel:doCrop:"
				+ "baseX:" + baseX + ":baseY:" + baseY + ":baseZ:" + baseZ);

		CImage cimage = null;
		// Exact equality with the unit basis means no rotation, so the controller's current image
		// is used as it is. Any other orientation fetches a rotated image, keeps its raw data,
		// hides the overlay and installs it as the renderer image.
		if ((baseX.x == 1) && (baseX.y == 0) && (baseX.z == 0)
				&& (baseY.x == 0) && (baseY.y == 1) && (baseY.z == 0)
				&& (baseZ.x == 0) && (baseZ.y == 0) && (baseZ.z == 1)) {
			RxLogWriter.LOG.debug("RendererPanel:doCrop:no rotated instance needed");
			cimage = m_ImageController.getCImage();
			m_CropRawImage = null;
			m_RayTracingPanel.setShowJava3D(m_ShowAnnotationOverlaySelected);
		} else {
			cimage = m_ImageController.getRotatedCImage(m_ExpOrientation);
			m_CropRawImage = cimage.getRawImage();
			m_RayTracingPanel.setShowJava3D(false);
			setImage(cimage.getRawImage(), -1, -1, true);
		}
		m_RayTracingPanel.setCrop(m_CropMinX, m_CropMaxX, m_CropMinY,
				m_CropMaxY, m_CropMinZ, m_CropMaxZ);
		// Requests a full retrace rather than just an overlay refresh, since the traced volume
		// bounds changed.
		m_RayTracingPanel.m_NeedToTrace = true;
		update();
	}

	//--- IPrintablePanel ---
	public double getDistance() {
		// Printing values are fixed: distance, thickness, range, position and focus report 0,
		// scale reports 1, and the print position setter ignores its argument.
		return 0;
	}
	
	public double getThickness() {
		return 0;
	}

	@Override
	public double getFullRangeInMM() {
		return 0;
	}

	@Override
	public void setFullRangePrintPosition(int position) {

	}

	@Override
	public double getPositionInMM() {
		return 0;
	}

	public double getFocusInMM() {
		return 0;
	}

	public double getScale() {
		return 1;
	}

	public boolean getImplantCentricMode() {
		return false;
	}	

	public SurfaceModel getRenderingSnapshot() {
		// A snapshot exists only when the panel is present and its rendering mode is not 0, and
		// otherwise null is returned.
		if (m_RayTracingPanel != null && m_RayTracingPanel.getRendMode() != 0) {
			return m_RayTracingPanel.getRenderingSnapshot();
		}
		return null;
	}

	public void setRendBrightness(int val) {
		// Render settings are written straight to the panel's fields without triggering a redraw,
		// so they show on the next render.
		m_RayTracingPanel.m_RendBrightness = val;
	}

	public int getRendBrightness() {
		return m_RayTracingPanel.m_RendBrightness;
	}

	public void setRendContrast(int val) {
		m_RayTracingPanel.m_RendContrast = val;
	}

	public int getRendContrast() {
		return m_RayTracingPanel.m_RendContrast;
	}

	public void setRendGamma(double val) {
		m_RayTracingPanel.m_RendGamma = val;
	}

	public double getRendGamma() {
		return m_RayTracingPanel.m_RendGamma;
	}
	
	public void updateImageParameters () {
		// Copies the image controller's texture quality, renderer factor and volume sizes into
		// fields, then passes them with the pixel size to the cube renderer. Until this runs the
		// size fields stay 0.
		m_TextureQuality = m_ImageController.getTextureQuality();
		m_RendererFactor = m_ImageController.getRendererFactor();
		m_XSize = m_ImageController.getSizeX();
		m_YSize = m_ImageController.getSizeY();
		m_ZSize = m_ImageController.getSizeZ();
		m_CubeRenderer.setImageParameters(m_XSize, m_YSize, m_ZSize, m_RendererFactor, m_TextureQuality, m_ImageController.getPixelSizeMM());
	}

    /**
     * Two independent loader slots, the first used by setImageToRenderer and the second by
     * addImageToRenderer. A thread nulls its own slot when it finishes, so a live thread in a slot
     * means a load is still running.
     */
    protected Runnable m_RendererRunnable = null;
    protected Thread m_RendererRunnableThread = null;
    protected Runnable m_RendererRunnable2 = null;
    protected Thread m_RendererRunnableThread2 = null;
    public volatile boolean m_InSetImageToRenderer2;

	
	 /** Invoke method in new thread */
 	public void setImageToRenderer(RawImage rawImage) {
        // Resets crop bounds and does not force a reload of data the panel already holds.
        setImageToRenderer(rawImage, true, false);
    }

    public void setImageToRenderer(RawImage rawImage, boolean resetCrop, boolean force) {
    	
    	// Compares array references, not contents, against both the panel's current data and its
    	// backup, so reloading the same 16-bit array is skipped unless force is true.
    	if (!force && (m_RayTracingPanel.getData() == rawImage.getData16() || rawImage.getData16() == m_RayTracingPanel.m_DataBackup)) {
    		RxLogWriter.LOG.debug("VoxelCubeUI:setImageToRenderer:trying to set the same image again, returning...");
    		return;
    	}
    	m_InSetImageToRenderer = true;
    	
    	int w = rawImage.getWidth();
    	int z = rawImage.getHeight();
    	double m = Math.max(w, z);
    	
    	// Preset index 2 applies only when there is no module; with a module, the stored local
    	// setting wins (current default as fallback) and is written back to
    	// RendOptions.m_DefaultPreset.
    	int defpreset = 2;
    	if (m_3DModule != null) {
    		defpreset = CLocalSettings.getIntVal(63, RendOptions.m_DefaultPreset);

    		RendOptions.m_DefaultPreset = defpreset;

    		if (presets==null)
    			presets = RendOptions.readPresets(m_3DModule.m_App);
    		// An out-of-range index, e.g. 5 with three presets read, leaves the current settings
    		// untouched instead of failing.
    		if (defpreset<presets.size()) {
    			RxLogWriter.LOG.debug("AbstractRenderingPanel:setImageToRenderer:setting preset:"+defpreset);
    			RendOptions.setPreset(m_3DModule.getCurrentUI(), m_ImageController, this, presets.get(defpreset), false);	
    		}

    	}
    	
    	// A request arriving while the previous loader is still alive is dropped, not queued, and
    	// the busy flag is cleared. If a finished thread object is still held, the caller's thread
    	// waits 500 ms before starting the new load.
    	if (m_RendererRunnableThread!=null) {
    		try {
				if (m_RendererRunnableThread.isAlive()) {
					RxLogWriter.LOG.debug("VoxelCubeUI:setImageToRenderer:previous thread still running, returning...");
					m_InSetImageToRenderer = false;
					return;
				}		    			
    		} catch (Throwable e) {}
    		try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
    	}

    	m_RendererRunnable = new Runnable() {
    		public void run() {
    			try {			
			    	setCursor(UITools.WAIT_CURSOR);
				    	final long time = System.nanoTime();
				    	// Crop bounds are cleared before setImage is called, so the new image
				    	// starts without the previous crop region.
				    	if (resetCrop) {
					    	resetCropMinMax();
				    	}
				        setImage(rawImage, m_RendererFactor, m_TextureQuality, resetCrop);
				        m_InSetImageToRenderer = false;
				    setCursor(null);
    			}	
			    catch (final Throwable e) {
    				setCursor(null);
    				RxLogWriter.LOG.catching(e);
    				m_InSetImageToRenderer = false;
    				   				
    				SwingUtilities.invokeLater(new Runnable() {
    					public void run() {
	    					String msg = ResImg3D.MSG_FAILED_TO_SET_IMG_TO_RENDERER + "\n\n" + e;
	    					RxLogWriter.LOG.info(msg, false);
	    					JOptionPane.showMessageDialog(RendererPanelRT.this, msg, null, JOptionPane.ERROR_MESSAGE);
    					}
    				});
    				m_RendererRunnable = null;
    				m_RendererRunnableThread = null;
    				return;
    			}   			
  				// Slider values and view operations are refreshed on the event thread; the repaint
  				// is skipped while painting is paused.
  				SwingUtilities.invokeLater(new Runnable() {
  					public void run() {
  						m_3DModule.m_VoxelCubeUI.updateRendSliderValues();
  						updateViewOperations();
  						if (!m_PausePaint) {
  							update();
  						}
  					}
  				});
  				
				// Clearing the slot lets the next setImageToRenderer call start immediately
				// without the 500 ms wait.
				m_RendererRunnable = null;
				m_RendererRunnableThread = null;
    		}
    	};
    	try {
    		// If creating or starting the thread throws, all stack traces are logged and the busy
    		// flag is cleared so callers polling m_InSetImageToRenderer do not wait forever.
    		m_RendererRunnableThread = new Thread(m_RendererRunnable, "RendererThread " + RxTimeTools.getDateTimeString());
    		m_RendererRunnableThread.start();
    	} catch (Throwable e) {
    		RxLogWriter.LOG.catching(e);
    		RxLogWriter.LOG.error("Failed to create RendererThread", e);
    		RxLogWriter.writeAllStackTraces();
    		m_InSetImageToRenderer = false;
    	}
    }

    /** Adds an image to the renderer in a new thread */
    public void addImageToRenderer(RawImage rawImage, double pixelSize_mm, Matrix4d tfx, int id) {
    	// Unlike setImageToRenderer, this sets its busy flag before the running-thread check and
    	// has no same-data check, preset step or crop reset. After success it calls update()
    	// whether or not painting is paused.
    	m_InSetImageToRenderer2 = true;

    	if (m_RendererRunnableThread2!=null) {
    		try {
				if (m_RendererRunnableThread2.isAlive()) {
					RxLogWriter.LOG.debug("VoxelCubeUI:setImageToRenderer:previous thread still running, returning...");
					m_InSetImageToRenderer2 = false;
					return;
				}
    		} catch (Throwable e) {}
    		try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
    	}

    	m_RendererRunnable2 = new Runnable() {
    		public void run() {
    			try {
				    	final long time = System.nanoTime();
				        // Pixel size, transform and id go to addImage together with the same
				        // factor and texture quality used for the main image.
				        addImage(rawImage, m_RendererFactor, m_TextureQuality, pixelSize_mm, tfx, id);
				        m_InSetImageToRenderer2 = false;
				    setCursor(null);
    			}
			    catch (final Throwable e) {
    				setCursor(null);
    				RxLogWriter.LOG.catching(e);
    				m_InSetImageToRenderer2 = false;

    				SwingUtilities.invokeLater(new Runnable() {
    					public void run() {
	    					String msg = ResImg3D.MSG_FAILED_TO_SET_IMG_TO_RENDERER + "\n\n" + e;
	    					RxLogWriter.LOG.info(msg, false);
	    					JOptionPane.showMessageDialog(RendererPanelRT.this, msg, null, JOptionPane.ERROR_MESSAGE);
    					}
    				});
    				m_RendererRunnable2 = null;
    				m_RendererRunnableThread2 = null;
    				return;
    			}
  				SwingUtilities.invokeLater(new Runnable() {
  					public void run() {
  						update();
  					}
  				});

				m_RendererRunnable2 = null;
				m_RendererRunnableThread2 = null;
    		}
    	};
    	try {
    		m_RendererRunnableThread2 = new Thread(m_RendererRunnable2, "RendererThread " + RxTimeTools.getDateTimeString());
    		m_RendererRunnableThread2.start();
    	} catch (Throwable e) {
    		RxLogWriter.LOG.catching(e);
    		RxLogWriter.LOG.error("Failed to create RendererThread", e);
    		RxLogWriter.writeAllStackTraces();
    		m_InSetImageToRenderer2 = false;
    	}
    }
    
    private void resetCropMinMax() {
    	m_CropMinX = -1;
    	m_CropMaxX = -1;
    	m_CropMinY = -1;
    	m_CropMaxY = -1;
    	m_CropMinZ = -1;
    	m_CropMaxZ = -1;
    }
    
    public RawImage getCropRawImage() {
    	return m_CropRawImage;
    }
    
    /**
     * Reapplies the overlay setting, then either drops a cropped image or widens the crop to the
     * full volume. Forcing the reload is needed because the full image's data may already be the
     * panel's current or backup array, which would otherwise end the call early.
     */
    public void resetCropRawImage() {
    	
    	m_RayTracingPanel.setShowJava3D(m_ShowAnnotationOverlaySelected);
    	
    	CImage im = m_ImageController.getCImage();
    	if ((im != null) && (m_CropRawImage != null)) {
    		m_CropRawImage = null;
    		setImageToRenderer(im.getRawImage(), true, true);
    		im = null;
    	}
    	else if (im != null) {
    		// Full extents use height for Y and frame count for Z; a 400x400 image with 300 frames
    		// gives setCrop(0,400,0,400,0,300).
    		m_RayTracingPanel.setCrop(0, im.getRawImage().getWidth(), 0, im.getRawImage().getHeight(), 0, im.getRawImage().getNumFrames());
    	}
    	   	
    	update();
    }
    
    /**
     * The source must be the slice model type matching the key: SliceModelPanoramic for panoramic
     * or cross-section, SliceModelTMJ for TMJ, and SliceModel for the rest, otherwise the cast
     * throws. A key of no group does nothing.
     */
    private void generate(Object source, String key) {
    	   	
    	if (Constant3D.keyOfExplorer(key)) {
    		SliceModel sc = (SliceModel)source;	
    		// With m_Left false, m_Front true and m_Up false, X gets direction -1, Y gets 1, and Z
    		// gets 1 and -1.
    		updateExplorerPlane(sc.getCurrentSlice("X"), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
			updateExplorerPlane(sc.getCurrentSlice("Y"), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
			updateExplorerPlane(sc.getCurrentSlice("Z"), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
			m_CubeRenderer.updateExplorerPlanes();
    		// The overlay is only marked for refresh when at least one plane of this group is
    		// shown; the pending flag is cleared either way.
    		if (getShowX(key) || getShowY(key) || getShowZ(key))
    		    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    		m_SliceGenerationNeeded[0] = false;
    	} 
    	else if (Constant3D.keyOfSurgery(key)) {
    		SliceModel sc = (SliceModel)source;	
    		updateSurgeryPlane(sc.getCurrentSlice("SX"), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
			updateSurgeryPlane(sc.getCurrentSlice("SY"), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
			updateSurgeryPlane(sc.getCurrentSlice("SZ"), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
			surgeryObjects_.updateSlicePlanes();
			if (getShowX(key) || getShowY(key) || getShowZ(key))
    		    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_SliceGenerationNeeded[4] = false;
    	} 
    	else if (Constant3D.keyOfCeph(key)) {
    		SliceModel sc = (SliceModel)source;	
    		updateCephPlane(sc.getCurrentSlice("CEPHX"), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
			updateCephPlane(sc.getCurrentSlice("CEPHY"), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
			updateCephPlane(sc.getCurrentSlice("CEPHZ"), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
			cephObjects_.updateSlicePlanes();
			if (getShowX(key) || getShowY(key) || getShowZ(key))
    		    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_SliceGenerationNeeded[5] = false;
    	} 
    	else if (Constant3D.keyOfPanoramic(key) || Constant3D.keyOfCrossSec(key)) {
    		SliceModelPanoramic sc = (SliceModelPanoramic)source;	
    		updateAxialPAPlane(sc.getCurrentSlice("PA"));
			updateAxialCAPlane(sc.getCurrentSlice("CA"));
			updateSagittalPlane(sc.getCurrentSlice("PS"));
			updatePanoramicPlaneValues(source);
			// Section width is divided by m_PixelSize, unchanged at the default of 1. The slice
			// index is rounded by adding .5 and truncating, so 12.6 gives 13, while -0.7 gives 0
			// because the cast truncates toward zero.
			updateCrossSectionPlane(sc.getRendRotatedSections(), sc.getSectionWidth("CC") / m_PixelSize, (int) (sc.getCurrentSlice("CC") + .5), sc.getDataRangeMin(), 
					sc.getDataRangeMax(), sc.getCentricViewAngle());
			updateImplantCentricPlane(sc.getCentricViewWidth(), sc.getCentricViewHeight(), sc.getCentricViewAngle(), sc.getSections());
			
			m_CubeRenderer.updatePanoramicPlanes();
			m_CubeRenderer.onPanoramicTypeChange(sc.getPanoramicAutofocus());
			if (getShowPanAxial() || getShowCrossSecAxial() || getShowSagittal() || getShowPanoramic() || getShowCrossSection())
			     m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_SliceGenerationNeeded[1] = false;
    	} 
    	else if (Constant3D.keyOfTMJ(key)) {
    		SliceModelTMJ sc = (SliceModelTMJ)source;
    		updateTMJAxialPlane(sc.getCurrentSlice("TA"));
    		// TMJ section widths are passed without dividing by m_PixelSize, using the same
    		// add-.5-and-truncate rounding for indices.
    		updateRightPAPlane(sc.getRendRotatedRightPASections(), sc.getRightPASectionWidth(), (int)(sc.getCurrentSlice("PAR")+.5), 
    				sc.getDataRangeMin(), sc.getDataRangeMax());
    		updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc.getLeftPASectionWidth(), (int)(sc.getCurrentSlice("PAL")+.5), 
    				sc.getDataRangeMin(), sc.getDataRangeMax());
    		updateRightCrossPlane(sc.getRendRotatedRightSections(), sc.getRightSectionWidth(), (int)(sc.getCurrentSlice("CR")+.5), 
    				sc.getDataRangeMin(), sc.getDataRangeMax());
    		updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc.getLeftSectionWidth(), (int)(sc.getCurrentSlice("CL")+.5),
    				sc.getDataRangeMin(), sc.getDataRangeMax());
    		m_CubeRenderer.updateTMJPlanes();
    		if (getShowRightPA() || getShowLeftPA() || getShowRightCross() || getShowLeftCross())
    		    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    		m_SliceGenerationNeeded[2] = false;
    	} 
    	else if (Constant3D.keyOfSuperimpose(key)) {
    		SliceModel sc = (SliceModel)source;	
    		updateComparePlane(sc.getCurrentSlice("CX"), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
			updateComparePlane(sc.getCurrentSlice("CY"), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
			updateComparePlane(sc.getCurrentSlice("CZ"), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
    		m_CubeRenderer.updateComparePlanes();
    		if (getShowX(key) || getShowY(key) || getShowZ(key))
    		    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    		m_SliceGenerationNeeded[3] = false;
    	} 
    }
    
    /**
     * Keys are matched exactly here ("E"/"S", "P"/"C", "T", "SU", "CEPHU"), with "M" honoured only
     * for ID 0 or 1000. Any other key changes no flag but still recomputes m_PausePaint.
     */
    private void setGenerationState(int ID, String key, boolean state) {
    	if (key.equals("E") || key.equals("S")) {
    		m_GenerationStateExp = state;
    	}
    	else if (key.equals("P") || key.equals("C")) {
    		m_GenerationStatePanSec = state;
    	}
    	else if (key.equals("T")) {
    		m_GenerationStateTMJ = state;
    	}
    	else if (key.equals("M") && (ID == 0 || ID == 1000)) {
    		m_GenerationStateCompare = state;
    	}
    	else if (key.equals("SU")) {
    		m_GenerationStateSurgery = state;
    	}
    	else if (key.equals("CEPHU")) {
    		m_GenerationStateCeph = state;
    	}
    	// Painting is paused only when every flag is false; turning on just the TMJ flag, for
    	// example, unpauses painting.
    	m_PausePaint = !m_GenerationStateExp && !m_GenerationStatePanSec && !m_GenerationStateTMJ && !m_GenerationStateCompare && !m_GenerationStateCompare && !m_GenerationStateSurgery && !m_GenerationStateCeph;
    }
    
    //Returns true if the slice must be generated now, otherwise marks it as needing generation
    private boolean generationState(String key) {
    	// A null key or no selected module returns false without marking anything pending.
    	if ( key == null || m_SelectedModule == null)
    			return false;
    	if (Constant3D.keyOfExplorer(key)) {
    		// When the group is enabled and selected, returns true and leaves the pending flag as
    		// it is. Otherwise the slice is marked pending and false is returned, e.g. a TMJ key
    		// while "E" is selected sets entry 2.
    		if (m_GenerationStateExp && Constant3D.keyOfExplorer(m_SelectedModule))
    			return true;
    		else
    			m_SliceGenerationNeeded[0] = true;
    			return false;
    		
    	} else if (Constant3D.keyOfPanoramic(key) || Constant3D.keyOfCrossSec(key)) {
			if (m_GenerationStatePanSec && (Constant3D.keyOfPanoramic(m_SelectedModule) || Constant3D.keyOfCrossSec(m_SelectedModule)))
				return true;
			else
				m_SliceGenerationNeeded[1] = true;
				return false;
			
		} else if (Constant3D.keyOfTMJ(key)) {
			if (m_GenerationStateTMJ && Constant3D.keyOfTMJ(m_SelectedModule))
				return true;
			else
				m_SliceGenerationNeeded[2] = true;
				return false;
			
		} else if (Constant3D.keyOfSuperimpose(key)) {
			if (m_GenerationStateCompare && Constant3D.keyOfSuperimpose(m_SelectedModule))
				return true;
			else
				m_SliceGenerationNeeded[3] = true;
				return false;
		} 
		else if (Constant3D.keyOfSurgery(key)) {
			if (m_GenerationStateSurgery && Constant3D.keyOfSurgery(m_SelectedModule))
				return true;
			else
				m_SliceGenerationNeeded[4] = true;
				return false;
		} 
		else if (Constant3D.keyOfCeph(key)) {
			if (m_GenerationStateCeph && Constant3D.keyOfCeph(m_SelectedModule))
				return true;
			else
				m_SliceGenerationNeeded[5] = true;
				return false;
		} 
		// Keys matching no group return false and mark nothing pending.
		return false;
    }

    /**
     * Tells whether the slices of the view belonging to the given UI key
     * need to be generated again.
     */
    private boolean generationNeeded(String uiKey) 
    {
    	// The checks run in order and the first match returns true. For example, an explorer key
    	// with m_SliceGenerationNeeded[0] set returns true at once. A key that matches no group
    	// returns false, whatever the flags hold.
    	if (Constant3D.keyOfExplorer(uiKey) && m_SliceGenerationNeeded[0]) return true;
    	if (Constant3D.keyOfSurgery(uiKey) && m_SliceGenerationNeeded[4]) return true;
    	if ((Constant3D.keyOfPanoramic(uiKey) || Constant3D.keyOfCrossSec(uiKey)) && m_SliceGenerationNeeded[1]) return true;
    	if (Constant3D.keyOfTMJ(uiKey) && m_SliceGenerationNeeded[2]) return true;
    	if (Constant3D.keyOfSuperimpose(uiKey) && m_SliceGenerationNeeded[2]) return true;
    	return false;
    }

    private boolean canAttachOverlays() 
    {
    	// True for every module key except "J", "M" and "SU". An unrecognised key such as "CEPHU"
    	// therefore yields true.
    	if (m_SelectedModule.equals("J") || m_SelectedModule.equals("M") || m_SelectedModule.equals("SU"))
    		return false;
    	else 
    		return true;
    }
    
    private boolean canAttachSurgeryOverlays() 
    {
    	// Matching is exact and case-sensitive through equals, so only the key "SU" returns true.
    	if (m_SelectedModule.equals("SU")) return true;
    	else return false;
    }
    
    private boolean canAttach3DCephOverlays() 
    {
    	if (m_SelectedModule.equals("CEPHU"))
    		return true;
    	else 
    		return false;
    }
    
    private boolean canAttachJaws() 
    {
    	if (m_SelectedModule.equals("E"))
    		return true;
    	else 
    		return false;
    }
    
    /**
     * Sets whether the RayTracing panel waits until the cut
     * operation is ready before rendering.
     * @param value
     */
    public void waitUntilFinished(boolean value) {
        // Writes the panel field directly. The caller decides when to switch waiting on and off
        // again.
        this.m_RayTracingPanel.waitUntilCutIsReady_ = value;
    }
    
    /**
     * This method cuts the given segment with the cut data
     * and returns the cut segments in a list for further processing.
     * 
     * @param parent the segment that is cut
     * @return a list of segments that result from the cuts
     */
    public ArrayList<CBoneSegment> createSegmentsAndRemoveParentFromView(CBoneSegment parent, short[][] data_a, short[][] data_b) {
    	
    	// A null parent yields null rather than an empty list, so callers must check for null
    	// before iterating the result.
    	if (parent == null) {
    		RxLogWriter.LOG.debug("Cut data: segment parent missing.");
    		return null;
    	}
    	
    	/**
    	 * Let SurgeryOperators do the work..
    	 */
    	ArrayList<CBoneSegment> resultSegments = SurgeryOperators.cutBone(parent, data_a, data_b, false);
    	// A null from cutBone is passed through unchanged, so null is the single failure signal of
    	// this method.
    	if (resultSegments == null) return null;
    	
    	return resultSegments;
    }
    
    /**
     * This method determines the surfaceOverlays affected by the cut
     * and removes their models from the view.
     * @return true if any models were removed
     */
    public boolean handleSegmentCSurfaceOverlays(CBoneSegment s, CBoneSegment segmentA, CBoneSegment segmentB) {
    	
    	// With no segment, nothing is looked up and false is returned.
    	if (s == null) {
    		RxLogWriter.LOG.debug("Cut data: segment param missing.");
    		return false;
    	}
    	
    	ArrayList<CSurfaceOverlay> modelsToBeRemoved = SurgeryOperators.handleSegmentCSurfaceOverlays(s, segmentA, segmentB);
    	
    	
        // A null or empty list means no models were affected, and the method returns false.
        if (modelsToBeRemoved != null && !modelsToBeRemoved.isEmpty())
        {
        	Iterator<CSurfaceOverlay> csurfIter = modelsToBeRemoved.iterator();
        	// The try wraps the whole loop. The first failing removal is logged and ends the loop,
        	// yet the method still returns true because the list was non-empty.
        	try {
        	while (csurfIter.hasNext()) {
        		CSurfaceOverlay modelToBeRemoved = csurfIter.next();
        		this.m_ActionController.getSurgeryContainer().removeSegmentModelsFromView(s, modelToBeRemoved, false);
        	}
        	} catch (Exception e) {
        		RxLogWriter.LOG.catching(e);
        	}
        	
	    	return true;
		} 
		return false;
    }
    
    /**
     * This method registers the valid cut-result-segments with the surgery UI
     * and adds their dental model, root and nerve overlays to the view.
     */
    public void addCutResultSegmentsAndModelsToView(ArrayList<CBoneSegment> resultSegments) {
    	
        // A null list throws a NullPointerException here, so callers must handle a null result of
        // createSegmentsAndRemoveParentFromView first.
        for (CBoneSegment newSegment : resultSegments) {
            
        	// Both conditions must hold: status 1 and isValid(). A segment failing either gets no
        	// listeners and no models, but it still receives refreshListeners in the final loop.
        	if (newSegment.getImageInfo().getStatus() == 1 
        			&&
        		newSegment.isValid()) { // only add valid segments..
        		
        		// Registers the surgery UI slice panels as listeners of the new segment, so they
        		// follow its changes.
        		this.m_3DModule.getSurgeryUI().addSlicePanelsToSegmentChangeListener(newSegment);
        		
        		// add the ceph container as listener
        		newSegment.addListenerObject(this.m_ActionController.getSurgeryContainer().getCephContainer());
        		
        		ArrayList<ISegmentTreeElem> newElements = newSegment.getChildren();
        		
        		if (newElements != null && !newElements.isEmpty()) {
        			// add the surface overlay children
        			// to surgery view..
        			for (ISegmentTreeElem elem : newElements) {
        				// Only SegmentAnnex children are considered, and only those of type
        				// DENTAL_MODEL, ROOTS or NERVE get a model. All other children are
        				// skipped.
        				if (elem instanceof SegmentAnnex) {
        					SegmentAnnex annex = (SegmentAnnex)elem;
        					if (annex.getType().equals(SegmentAnnex.Type.DENTAL_MODEL) 
        							||
        						annex.getType().equals(SegmentAnnex.Type.ROOTS)
        							||
        						annex.getType().equals(SegmentAnnex.Type.NERVE)) {
                            	CSurfaceOverlay cso = annex.getSurfaceOverlay();
            		            // addToView is true, so the model is handed to the controller;
            		            // refreshListeners is false, so no per-model refresh happens. The
            		            // segment then keeps the model as a listener so later segment
            		            // changes reach it.
            		            SurfaceOverlayModel surfModel = this.addSurfaceOverlayModelToView(newSegment, cso, false, true);
                                newSegment.addListenerObject(surfModel);
        					}
        				}
       			} 
            }
        }
        }
        
       
        // A single event is fired after all models are added, instead of one per model.
        this.m_ActionController.fireModelsChangedEvent();

        // The refresh runs after the event and covers every result segment, including those
        // skipped above.
        for (CBoneSegment newSegment : resultSegments) {
        	newSegment.refreshListeners();
        }
}
    
    
    /** 
     * This method moves the active surfaceOverlays
     * from the cut-parent-bone to the given target segment
     * and adapts the color of their models.
     */
    public void moveSurfOverlaysToPreassignedTarget(CBoneSegment fromSegment, CBoneSegment newTargetSegment) {
    	
    	// fromSegment and newTargetSegment must be non-null; neither is checked.
    	LinkedList<CSurfaceOverlay> surfs = fromSegment.getCSurfaceOverlays();
    	
    	if (surfs != null && !surfs.isEmpty()) {
    		
    		RxLogWriter.LOG.debug("After cut in autocut -> moving result model to correct segment...");

    		// An explicit iterator is used so that surfIter.remove() can drop entries during the
    		// loop. Removing through the list itself inside the loop would throw a
    		// ConcurrentModificationException for a LinkedList.
    		Iterator<CSurfaceOverlay> surfIter = surfs.iterator();
    		
    		while (surfIter.hasNext()) {
    			
    			CSurfaceOverlay surf = surfIter.next();
    			
    		   	 // Null and inactive overlays are left on the source list untouched.
    		   	 if (surf != null && surf.isActive()) {
    	             // move the overlay from the source segment to the target segment
    	             
    	             newTargetSegment.addSurfaceOverlay(surf);
    	             // Removes the overlay from the iterated list right after it has been added to
    	             // the target segment.
    	             surfIter.remove();
    	             
    	             Color c = surf.getColor();
    	             
    	             // Nerve overlays keep their own color. All other overlays take the color that
    	             // SegmentColorMap assigns to the target segment's type.
    	             if (!surf.isNerve()) c = SurgeryConstants.SegmentColorMap.get(newTargetSegment.getType());
    	             
    	             // find the surface overlay model
    	             // and adapt its color..
    	             HashMap<Integer, SurfaceOverlayModel> somsMap = this.m_ActionController.getSurfaceOverlayModels();
    	           
    	             SurfaceOverlayModel oldSom = null;
    	             
    	             if (somsMap != null && somsMap.values() != null) {
	    	             for (SurfaceOverlayModel som : somsMap.values()) {
	    	            	 // A model matches either by equal overlay or by equal id, and the
	    	            	 // first match in map-iteration order wins.
	    	            	 if (som.getSurfaceOverlay().equals(surf) || som.getId() == surf.getId()) {
	    	            		 oldSom = som;
	    	            		 break;
	    	            	 }
	    	             }
    	             }
    	             
    	             // If no matching model exists, the overlay is still moved but no color is
    	             // updated.
    	             if (oldSom != null) {
    	        	     // update the color of the geometryArray to the color of the segment type (if not nerve)
    	        	     oldSom.updateConstantColorGeometryArrayColorList(c);
    	             }
    		   	 }
			}       	
    		
    	}
    	
    }
   
    
    /**
     * Always builds the model through createNewSurfaceOverlayModel, and registers it with the
     * controller only when addToView is true. The model is returned in both cases, so a caller can
     * attach it as a listener without showing it.
     */
    public SurfaceOverlayModel addSurfaceOverlayModelToView(CBoneSegment selected_segment, CSurfaceOverlay cso, boolean refreshListeners, boolean addToView) {
        SurfaceOverlayModel surfModel = createNewSurfaceOverlayModel(selected_segment, cso);
        RxLogWriter.LOG.debug("addSurfaceOverlayModelToView: belongToRoot?: "+surfModel.getSurfaceOverlay().belongsToRoot());
        if (addToView) m_ActionController.addSurfaceOverlay(surfModel, refreshListeners);
        return surfModel;
}
    
    
/**
 * Pixel size comes from the image controller and the slice extent from the segment. zSize-1 is the
 * last slice index; for example, a segment 400 slices deep passes 399. Vertex conversion runs
 * before createSurgeryShape3D, the shape is then stored by both setInitValues and set3DShape, and
 * finally the root segment's dimensions are recorded.
 */
public SurfaceOverlayModel createNewSurfaceOverlayModel(CBoneSegment selected_segment, CSurfaceOverlay cso) {
	
	double pixelSize = this.m_ImageController.getPixelSizeMM();
	int zSize = selected_segment.getSizeZ();
	
	SurfaceOverlayModel surfModel = new SurfaceOverlayModel(cso, pixelSize);
	surfModel.setImplantPlanModel(this.m_ActionController.getImplantPlanModel());
	MeshObject meshobj = new MeshObject(pixelSize, zSize-1, surfModel.getMovementMatrix());
	surfModel.convertVerticesToFittingPosition(zSize-1, pixelSize, meshobj, true, true);
	 
	Shape3D shape = surfModel.createSurgeryShape3D();
	 
	 surfModel.setInitValues(shape, meshobj);

	 // set the 3D Representation of the models
	 surfModel.set3DShape(shape);
	 surfModel.setDataDimensions(selected_segment.getRootSizeX(), selected_segment.getRootSizeY(), selected_segment.getRootSizeZ());
  return surfModel;
}
   
    public void resetHeadOrientationPlanes(PlaneModel horizontalPlane, PlaneModel verticalPlane)
    {
    	cephObjects_.resetHeadOrientationPlanes(horizontalPlane, verticalPlane);
    }
    

	public void setShowHorizontalHeadOrientationPlane(boolean on) {
		cephObjects_.setShowHorizontalHeadOrientationPlane(on);
	}
	
	public void setShowVerticalHeadOrientationPlane(boolean on) {
		cephObjects_.setShowVerticalHeadOrientationPlane(on);
	}
	
	public void updateVerticalHeadOrientationPlaneTransform(Matrix4d tfx) {
		cephObjects_.updateVerticalHeadOrientationPlaneTransform(tfx);
	}
	
	public void updateHorizontalHeadOrientationPlaneTransform(Matrix4d tfx) {
		cephObjects_.updateHorizontalHeadOrientationPlaneTransform(tfx);
	}
	
    
    public boolean horizontalHeadOrientationPlaneExists()
    {
    	return cephObjects_.horizontalHeadOrientationPlaneExists();
    }
    
    public boolean verticalHeadOrientationPlaneExists()
    {
    	return cephObjects_.verticalHeadOrientationPlaneExists();
    }
    
	/**
	 * Visibility is always recomputed. A Java3D update and repaint are requested only when repaint
	 * is true.
	 */
	public void updateVisibilityOfCephPlanes(boolean repaint) 
	{
		this.cephObjects_.updateVisibilityOfCephPlanes();
		
		if (repaint) {
			this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			this.m_RayTracingPanel.repaint();
		}
	}
	
	public void updateCephAnalysisPlanes() 
	{
		// The old analysis planes are cleared first, so planes no longer held by the controller do
		// not linger.
		cephObjects_.resetCephAnalysisPlanes();
		
		HashMap<Integer, PlaneModel> planes = m_ActionController.getCephAnalysisPlanes();
		
		// With no planes, the method returns before updateVisibilityOfCephPlanes, so the reset
		// above is not followed by a repaint request.
		if (planes == null || planes.size() == 0) return;
		
		for (Integer key : planes.keySet()) 
		{
			cephObjects_.addCephAnalysisPlane(planes.get(key));
		}
		
		/**
		 * Updates the visibility of the Ceph Planes and repaints.
		 */
		updateVisibilityOfCephPlanes(true);
	}

	public void resetCephPlanes() 
	{
		// Clears the analysis planes without requesting any redraw.
		cephObjects_.resetCephAnalysisPlanes();
	}
	

    /**
     * Shows or hides the surgical planes, optionally repainting.
     * 
     */
    public void setShowSurgicalPlanes(boolean value, boolean repaint) 
    {
    	
    	surgeryObjects_.setShowSurgicalPlanes(value);
		
    	// Without repaint the new visibility shows only at the next redraw caused by something
    	// else.
    	if (repaint) {
			this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			this.m_RayTracingPanel.repaint();
		}
	}
    
    public PlaneModel getSelectedSurgicalPlane() {
    	return surgeryObjects_.getSelectedSurgicalPlane();
    }
    
    public void removeSurgicalPlane(PlaneModel plane) {
    	surgeryObjects_.removeSurgicalPlane(plane);
    }
  
   /**
    * Calculates array of shapes (loops) for cuttingTemplate 
    * for the current model as a projection into a cutting plane.
    */
   public ArrayList<GeneralPath> getPlaneOsteotomyTemplateProjection(CubeOrientation orientation,  Matrix4d head_orientation, RxVector3[] rotPlane, int zSize, double pixelSize, double scale, double Xoffset, double Yoffset) 
   {
   	
   	// All arguments are passed through unchanged. Scaling and offsets are applied by
   	// surgeryObjects_.
   	return surgeryObjects_.getPlaneOsteotomyTemplateProjection(orientation, head_orientation,rotPlane, zSize, pixelSize, scale, Xoffset, Yoffset);
 }
    
   public void setShowSurgicalRotationCenter(boolean value, boolean repaint) 
   {
    	this.surgeryObjects_.setShowSurgeryRotationTool(value);
		
    	if (repaint) {
			this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			this.m_RayTracingPanel.repaint();
		}
    }
    
   public void updateCurrentRotationCenter(Point3d p, boolean repaint) {
	   
	   // A null point is ignored, and the tool keeps its previous position.
	   if (p == null) return;
	   
	   // Builds a translation-only matrix. For example, p=(10,20,30) gives the identity rotation
	   // with translation (10,20,30).
	   Matrix4d mat = new Matrix4d();
	   mat.setIdentity();
	   mat.setTranslation(new Vector3d(p));
	   this.surgeryObjects_.updateRotationTool(mat, true);
	   
	   if (repaint) {
		   this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		   // Tracing is switched off for this repaint, so only the Java3D overlay is refreshed to
		   // move the tool.
		   this.m_RayTracingPanel.m_NeedToTrace = false;
		   this.m_RayTracingPanel.repaint();
	   }
   }
   
   public RotationTool3D getRotationCenter() {
	   return this.surgeryObjects_.getRotationTool();
   }
   
    public void setShowRotationAxis(boolean value, boolean needToRepaint) {
    	surgeryObjects_.setShowRotationAxis(value);
    	
		// The update flag is set only when needToRepaint is true, but repaint() is requested in
		// both cases.
		if (needToRepaint)
			this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		
    	this.m_RayTracingPanel.repaint();
    }
    
    public void addRotationAxis(BranchGroup axis) 
    {
    	surgeryObjects_.addRotationAxis(axis);
    }

    
    public void updateAnatomicLandmarks(boolean update) {
		
    	// set visibility of Ceph Landmarks
    	// whatever mode you are in...
    	this.m_CubeRenderer.setShowCephalometricPoints(this.m_CubeRenderer.m_ShowCephPoints);
    	
    	int config = this.m_ActionController.getCurrentLandmarkConfiguration();

    	// The point groups are fetched for the controller's current landmark configuration, so
    	// switching configuration changes which points are shown.
    	ArrayList<BranchGroup> bgs = this.m_CephContainer.getCephPointsBranchGroups(config);
    	
    	this.m_CubeRenderer.updateCephPoints(bgs);
    	
        if (update) 
        { 
        	this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        	this.update();
        }
    }
    
    public void updateCephalometricPointsVisibility(boolean value) 
    {
    	// Visibility is always stored. The Java3D refresh is requested only under the condition
    	// that follows.
    	this.m_CubeRenderer.setShowCephalometricPoints(value);
        if (m_SelectedModule != "SU" || this.m_CubeRenderer.getCurrentView() == SHOW_VOXEL_SEGMENTS)
        {
        	this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        	this.update();
        }
 	}
    
    /**
     * A new position of an anatomic landmark has been set.
     * Thus it is added to the current landmark configuration.
     */
    public void addAnatomicalLandmark(String uiKey, Point3d intersectionPoint)
    {
    	// Any exception is caught and discarded silently, so a failed landmark placement leaves no
    	// log entry.
    	try {
    		Point3d voxPoint = new Point3d(intersectionPoint);
			voxPoint.scale(1.0f/(float)this.m_ImageController.getPixelSizeMM());
			voxPoint.z = m_ImageController.getSizeZ() - voxPoint.z;
			    		
    		// The landmark is added with the intersection point as given, together with the
    		// current landmark configuration.
    		AnatomicLandmark landmark = this.m_ActionController.addAnatomicLandmark(uiKey, intersectionPoint, m_ActionController.getCurrentLandmarkConfiguration());
        	// Focuses the X-direction panel of the current UI on the new landmark.
        	this.m_ActionController.getCephContainer().focusOnPoint(landmark, this.m_3DModule.getCurrentUI().getPanel(CubeOrientation.DIR_X));
        } catch (Exception e) 
        {}
    }
    
    public void updateRootPoints(boolean update) {
		
    	// The visibility flag is taken from the controller on every call, whichever module is
    	// active.
    	this.surgeryObjects_.setShowRootTips(this.m_ActionController.getShowRootPoints());
    	
    	// show axes and points..
    	if (this.m_SelectedModule == "SU") { // only show in SU!
    	// The root tip groups are replaced only while the module key is "SU".
    	this.surgeryObjects_.updateRootTips(this.m_ActionController.getCephContainer()
    										  .getRootTipBranchGroups());
    	}
    	if (update) { 
        	this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        	this.update();
        }
    }
    
	public void updateCephAnalysisAnnotationModels(boolean update) {
		
		// The visibility flag comes from the controller, and the annotation groups are replaced on
		// every call.
		cephObjects_.setShowCephAnnotation(this.m_ActionController.getShowCephMeasurements());
		
		cephObjects_.updateCephAnnotations(this.m_ActionController.getCephContainer()
				.getCephAnnotationBranchGroups());

		if (update) {
			this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			this.update();
		}
	}
	
    /** 
     * This methods adds a new screw to the Screw-Container
     */
    public void addSurgeryScrew(String uiKey, Point3d intersectionPoint, Matrix4d screwOrientMat, CBoneSegment segment) 
    {    			    		
    	try {
    		// The world-space hit point is converted to voxel coordinates before the screw is
    		// added.
    		Point3d p = this.m_RayTracingPanel.getWorldPointAsVoxelPoint(intersectionPoint);

            this.m_ActionController.addProModelScrew(p, 5.0, 15.0, screwOrientMat, segment);
        } catch (Exception ex) 
        {
        	// Exceptions from the conversion or from adding the screw are logged, and no screw is
        	// added.
        	RxLogWriter.LOG.error(ex);        	
        }
    }
        
   
    public MouseListenerRendering.RenderingGUIMode getGUIMode() 
    {
    	return this.m_RayTracingPanel.getRenderingGUIMode();	
    }
    
    public void rotationTool2DUpdated() {
    	
    	this.m_ActionController.rotationTool2DUpdated();

    }
    
    /**
     * Sets whether the Java3D scene of the RayTracing panel needs updating.
     * @param value
     */
    public void setUpdateJava3D(boolean value) 
    {
    	this.m_RayTracingPanel.setUpdateJava3D(value);
    }
        
    public SurgeryContainer getSurgeryContainer() {
    	return this.m_ActionController.getSurgeryContainer();
    }
    
    public CephContainer getCephContainer() {
    	return this.m_ActionController.getCephContainer();
    }

 
	public void changePickedPointPair(boolean altDown) {
		
		boolean needToUpdate = this.m_RayTracingPanel.changePickedPointPair(altDown);
		
		if (needToUpdate) {
			this.m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			this.update();
		}
	}
	
	
	public void setShowMeasurementGrid(boolean value) {

		this.surgeryObjects_.setShowMeasurementGrid(value);
		
		// Both flags are cleared before the repaint, so neither a retrace nor a Java3D rebuild is
		// requested for the grid change.
		this.m_RayTracingPanel.m_NeedToTrace = false;
		this.m_RayTracingPanel.m_NeedToUpdateJava3D = false;
		this.m_RayTracingPanel.repaint();
	}

	public boolean getShowMeasurementGrid() {
		return surgeryObjects_.getShowMeasurementGrid();
	}
	
	public void updateSurgerySlicePlanesTransform(CBoneSegment rootSegment) {
		this.surgeryObjects_.updateSlicePlanesTransform(rootSegment);
	}
    
	public void updateCephSlicePlanesTransform(CBoneSegment rootSegment) {
		this.cephObjects_.updateSlicePlanesTransform(rootSegment);
	}

	
	public boolean isJawSegmentationMode() {
		return m_JawSegmentationMode;
	}


	public void updateParentOf3DObjects(Group newOwner, int currentView) 
	{
		m_CubeRenderer.updateParentOf3DObjects(newOwner, currentView);
	}
		
	public boolean voxelIsInsideROI(Point3d voxelPoint) {
		return this.m_RayTracingPanel.voxelIsInsideROI(voxelPoint);
	}
	
	/**
	 * Unlike getSegmentationMode, this has no null check on segmentationController_.
	 */
	public RxCanvas3D.ROIType getSegmentationROIType() {
		 return this.segmentationController_.getSegmentationROIType();
	}
	
	public int getSegmentationMode() {
		// With no segmentation controller, SEGMENTATION_MODE_NONE is reported instead of throwing.
		if (this.segmentationController_ == null) return JawSegmentationController.SEGMENTATION_MODE_NONE;
		else return this.segmentationController_.getSegmentationMode();
	}
    
	public void cleanSegmentedJaw() {
		this.segmentationController_.cleanSegmentedJaw();
	}


	/**
	 * Stays null until updateSelectedSplintPoint is called. That method stores the given reference
	 * as is, and getHitPoint returns the same reference.
	 */
	private Point3d hitPoint_ = null;
	
	public Point3d getHitPoint() {
		return hitPoint_;
	}

	public void updateSelectedSplintPoint(Point3d hitPoint) {
		this.hitPoint_ = hitPoint;
	}
}
