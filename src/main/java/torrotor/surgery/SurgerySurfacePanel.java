/*
 * Shows the surgery-planning scene as a 3D surface view and keeps its dental models, camera and
 * picking in step with the planning model. initCanvas builds a Java 3D universe, view and
 * SurgeryCanvas3D, then attaches the graph from createSceneGraph. That graph holds Switch groups
 * for edited, original and post-op dental models under per-jaw TransformGroups, plus the segment
 * and trimming-tool groups. Model change events replace the stored branch maps, and
 * updateDentalObjectVisibility reattaches branches, sets each Switch mask bit from branch
 * visibility, and moves the camera and jaws for the dental views. Most other methods use m_Canvas,
 * so initCanvas must run first.
 */
package torrotor.surgery;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Locale;
import javax.media.j3d.Node;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PointLight;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.UITools;

import torrotor.ceph.CephContainer;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.panoramic.ActionController;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.ControlledShape3D;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.RxBranchGroup;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;

import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;
import sellemex.types.CSurfaceOverlay;

/**
 * This class displays the 3D surface view of the surgery planning
 */
public class SurgerySurfacePanel extends JPanel implements ModelChangeListener {
	
	//Surgery Components
	private SurgeryUI ui_;
	private SurgeryContainer surgeryContainer_;
	private CephContainer 				cephContainer_;
	
	//Java3D Components
	private CubeRenderer cubeRenderer_;
	private SurgeryCanvas3D 			m_Canvas;
	private View 						m_View;
	private Background 					m_Background;
	private PointLight					m_Light;
	private BranchGroup			 		scene_;									// Scene BranchGroup
	private OrderedGroup 				surgerySharedObjectsOg_;				// Surgery Shared Object OrderedGroup
	private Switch 						m_SegmentSwitch;							// Surgery trimming segment Switch
	
	private Switch 						m_UpperDentalModelsSwitch;				// Surgery Upper Dental Model Switch
	private Switch 						m_UpperOriginalDentalModelsSwitch; 	// Surgery Upper Original Dental Model Switch
	private Switch 						m_LowerDentalModelsSwitch;				// Surgery Lower Dental Model Switch
	private Switch 						m_LowerOriginalDentalModelsSwitch; 	// Surgery Lower Original Dental Model Switch
	private Switch 						m_PostOpDentalModelsSwitch; 				// Surgery Post Operative Dental Model Switch
	
	private BranchGroup 				m_SegmentBg;								// Surgery Segment BranchGroup
	private BranchGroup 				m_SurgeryDentalBg;							// Surgery Dental BranchGroup
	private OrderedGroup 				m_SurgeryUpperDentalOg;					// Surgery Upper Dental OrderedGroup
	private OrderedGroup 				m_SurgeryLowerDentalOg;					// Surgery Lower Dental OrderedGroup
	private BranchGroup 				m_SurgeryPostOpDentalBg;					// Surgery Post-op Dental BranchGroup
	
	private TransformGroup 				m_LowerTransformGroup;					// TransformGroup for Lower Jaw
	private TransformGroup 				m_UpperTransformGroup;					// TransformGroup for Upper Jaw	
	private TransformGroup 				m_PostOpTransformGroup;					// TransformGroup for Post-op elements	
	
	/**
	 * Keyed maps of model branches for each Switch. updateSurgerySurfaceOverlays replaces them
	 * with the maps held by the implant plan model. Attach, detach and mask updates only walk
	 * their values, so keys never matter here.
	 */
	HashMap<Integer, RxBranchGroup> 	m_UpperDentalModelBranches = new HashMap<Integer, RxBranchGroup>();
	HashMap<Integer, RxBranchGroup> 	m_UpperOriginalDentalModelBranches = new HashMap<Integer, RxBranchGroup>();
	HashMap<Integer, RxBranchGroup> 	m_LowerDentalModelBranches = new HashMap<Integer, RxBranchGroup>();
	HashMap<Integer, RxBranchGroup> 	m_LowerOriginalDentalModelBranches = new HashMap<Integer, RxBranchGroup>();
	HashMap<Integer, RxBranchGroup> 	m_PostOpModelBranches = new HashMap<Integer, RxBranchGroup>();
	private BranchGroup				 m_TrimmingToolBg;					// TrimmingTool BranchGroup
	
	private ActionController			m_ActionController;		
	
	/**
	 * m_DentalCameraParams is filled lazily by setCameraToDentalView the first time a dental view
	 * is shown, and this flag records that. resetImage clears both so the next dental view
	 * recomputes the camera centre from the current model bounds.
	 */
	private boolean						m_CameraResetDone = false;
	private CameraParams				m_DentalCameraParams;
	private boolean						initialized_ = false;
	/**
	 * Stays -1 until updateDentalObjectVisibility is first called. modelChangePerformed passes it
	 * back in so a model change reapplies whichever view is current.
	 */
	private int							currentView_ = -1;
	/**
	 * Written only when the open dental view is applied. The closed view and
	 * resetDentalTransformations put identity transforms on the groups without touching these, so
	 * the getters return the last open-view transforms, or null if that view was never shown.
	 */
	private Transform3D					tfxUpper_, tfxLower_;
	/**
	 * Taken from the canvas camera distance in initCanvas before any camera change.
	 * setCameraParams restores the eye to this distance each time.
	 */
	private double 						DEFAULT_EYE_POS;
	
	/**
	 * Kept as a field so onSnapshot can put the gradient back after rendering with a temporary
	 * white background.
	 */
	private ImageComponent2D 			m_GradientBackground;
	/**
	 * The two measuring flags are mutually exclusive: each setter clears the other before storing
	 * its own value.
	 */
	private boolean						lengthMeasuringMode_ = false;
	private boolean						angleMeasuringMode_ = false;
	
	/**
	 * Registers as a model listener before any canvas exists. modelChangePerformed returns early
	 * while m_Canvas is null, so events arriving before initCanvas are dropped. The segment Switch
	 * comes from the cube renderer's surgery objects, and createSegmentBranchGP later places that
	 * same instance in this scene. All size hints start at zero until setSize or setCanvasSize is
	 * called.
	 */
	public SurgerySurfacePanel(SurgeryUI ui, ActionController controller)
	{
		ui_ = ui;
		m_ActionController = controller;
		m_ActionController.addModelChangeListener(this);
		
		surgeryContainer_ = m_ActionController.getSurgeryContainer();
		cephContainer_ = m_ActionController.getCephContainer();
		                    
		cubeRenderer_ = surgeryContainer_.m_RendererPanel.getCubeRenderer();
		
		m_SegmentSwitch = cubeRenderer_.getSurgeryObjects().getJ3DRenderingSegmentSwitch();
		
		setLayout(new BorderLayout());
		
		setMaximumSize(new Dimension(0, 0));
		setMinimumSize(new Dimension(0, 0));
		setPreferredSize(new Dimension(0, 0));
	}
	
	/** Initialize the canvas */
	public void initCanvas()
	{
		// Create a VirtualUniverse
		VirtualUniverse universe = new VirtualUniverse();
		// Each call creates a fresh universe and locale, so initCanvas is meant to run once per
		// panel. isInitialized reports whether it has run.
		Locale locale = new Locale(universe);
		
		// Picks a graphics configuration suited to this component so the heavyweight canvas can be
		// created on the same device.
		GraphicsConfiguration gconfig =UITools.getGraphicsConfigurationsForComponent(this);
		
		m_Canvas = new SurgeryCanvas3D(gconfig);
		
		// Read before the camera is moved, so it holds the canvas's default eye distance.
		DEFAULT_EYE_POS = m_Canvas.getCamDist();

		m_Canvas.setUI(this);
		
		// The canvas receives mode changes registered under this panel's "SU" key.
		m_ActionController.addModeChangeListener(getUIKey(), m_Canvas);

		m_View = new View();
		ViewPlatform viewPlatform = new ViewPlatform();
		m_View.setPhysicalBody(new PhysicalBody());
		m_View.setPhysicalEnvironment(new PhysicalEnvironment());
		m_View.attachViewPlatform(viewPlatform);
		// Geometry sorting makes Java 3D draw transparent shapes back to front, so overlapping
		// translucent models blend in depth order.
		m_View.setTransparencySortingPolicy(
				View.TRANSPARENCY_SORT_GEOMETRY);	
		
		/** Attach the Canvas3D to the View */
		m_View.addCanvas3D(m_Canvas);

		/** ViewPlatform Transform * */
		TransformGroup vpTG = new TransformGroup();
		// The view platform transform needs read and write access so the canvas can move the
		// camera while the graph is live.
		vpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		vpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		vpTG.addChild(viewPlatform);

		// The viewing branch is kept apart from the scene branch; both are added to the same
		// locale.
		BranchGroup rootBg = new BranchGroup();
		rootBg.setCapability(BranchGroup.ALLOW_DETACH);
		rootBg.addChild(vpTG);
		
		// createSceneGraph must run before setUniverse because it creates m_Light and
		// m_Background, which are handed to the canvas below.
		scene_ = createSceneGraph();
		locale.addBranchGraph(rootBg);
		locale.addBranchGraph(scene_);

		m_Canvas.setUniverse(m_Light, m_Background, m_View, locale, vpTG);
		
		add(m_Canvas, BorderLayout.CENTER);
		// Set last, so isInitialized is true only once the canvas is in the panel.
		initialized_ = true;
	}

	public SurgeryCanvas3D getCanvas()
	{
		return m_Canvas;
	}
	
	public boolean isInitialized()
	{
		return initialized_;
	}
	
	/**
	 * Hides the canvas and takes it out of the layout. The null check lets this be called before
	 * initCanvas.
	 */
	public void removeCanvas()
	{
		if(m_Canvas != null) {
			m_Canvas.setVisible(false);
			remove(m_Canvas);
		}
	}
	
	/**
	 * Puts the canvas back in the centre slot after removeCanvas; it does nothing if initCanvas
	 * has not run.
	 */
	public void addCanvas()
	{
		if(m_Canvas != null) {
			m_Canvas.setVisible(true);
			add(m_Canvas, BorderLayout.CENTER);
		}
	}
	
	/**
	 * Requires initCanvas to have run, since m_Canvas is dereferenced without a check.
	 */
	public RxCanvas3D.GUIMode getGUIMode() {
		return m_Canvas.getGUIMode();
	}
	
	/**
	 * Sets the maximum, minimum and preferred sizes to the same value so a layout manager keeps
	 * the panel at exactly that size. It does not change the current bounds directly.
	 */
	public void setSize(Dimension dim){
		setMaximumSize(dim);
		setMinimumSize(dim);
		setPreferredSize(dim);
	}
	
	/**
	 * Asks the controller each time rather than returning the container cached in the constructor;
	 * it returns null only when there is no controller.
	 */
	public SurgeryContainer getSurgeryContainer(){
		if(m_ActionController != null){
			return m_ActionController.getSurgeryContainer();
		}
		return null;
	}
	
	/**
	 * The "SU" key is used to request branch maps from the implant plan model and is the only key
	 * the attach methods accept.
	 */
	public java.lang.String getUIKey(){
		return "SU";
	}
	
	public CephContainer getCephContainer(){
		return cephContainer_;
	}
	
	/**  Construct the scene graph. */
	public BranchGroup createSceneGraph() {
		
		BranchGroup objRoot = new BranchGroup();
		
		//Create the root transform group for the scene
		TransformGroup rootTG = new TransformGroup();
		// The root transform may be rewritten and its children extended after the graph is live
		// and compiled.
		rootTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		rootTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		rootTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

		// An OrderedGroup renders its children in index order: shared objects, then dental models,
		// then bone segments, then the trimming tool.
		OrderedGroup rootOg = new OrderedGroup();
		rootOg.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);  
		rootOg.setCapability(OrderedGroup.ALLOW_CHILDREN_READ);
		rootOg.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);
		
		// Handed out by getOwnerGroup; its capabilities let other code add and remove children
		// while the scene is live.
		surgerySharedObjectsOg_ = new OrderedGroup();
		surgerySharedObjectsOg_.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);  
		surgerySharedObjectsOg_.setCapability(OrderedGroup.ALLOW_CHILDREN_READ);
		surgerySharedObjectsOg_.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);
		rootOg.addChild(surgerySharedObjectsOg_);
		
		rootOg.addChild(createSurgeryDentalBranchGP());
		
		rootOg.addChild(createSegmentBranchGP());
		
		rootOg.addChild(createTrimmingToolBranchGroup());

		rootTG.addChild(rootOg);
		objRoot.addChild(rootTG);

		//add Lights
		m_Light = AbstractUI.addStandardLightingForSurfaceModels(objRoot, 0.8f);
		// With constant attenuation 1.25 and zero linear and quadratic terms, the light intensity
		// is scaled by 1 / 1.25 = 0.8 at every distance.
		m_Light.setAttenuation(1.25f, 0f, 0f);
		
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		
		// 200x200 vertical gradient used as background image
		int imageWidth = 200;
		int imageHeight = 200;
	    BufferedImage gradientImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g= gradientImg.createGraphics();
	                
	    GradientPaint paint = 
	       new GradientPaint(0,0, new Color(22,23,25), 0, imageHeight, new Color(103,116,131));
	    g.setPaint(paint);
	    g.fill(new Rectangle2D.Double(0,0,imageWidth,imageHeight));
	    g.dispose();
	    gradientImg.flush();
	    
	    m_GradientBackground = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, gradientImg);
		
		// A bounding sphere of radius 100000 around the origin keeps the background active for any
		// normal viewing position.
		BoundingSphere sphere = new BoundingSphere(new Point3d(0.0,0.0,0.0), 100000.0);
		m_Background = new Background(m_GradientBackground);
		m_Background.setApplicationBounds(sphere);
		// SCALE_FIT_ALL stretches the 200 by 200 image to fill the canvas whatever its aspect
		// ratio.
		m_Background.setImageScaleMode(Background.SCALE_FIT_ALL);
		// Image write access is needed because onSnapshot swaps the background image after the
		// graph has been compiled and made live.
		m_Background.setCapability(Background.ALLOW_IMAGE_READ);
		m_Background.setCapability(Background.ALLOW_IMAGE_WRITE);
		m_Background.setCapability(Background.ALLOW_COLOR_READ);
		m_Background.setCapability(Background.ALLOW_COLOR_WRITE);
		objRoot.addChild(m_Background);

		// Compiling fixes the graph, so every later change must go through a capability set above.
		objRoot.compile();
		
		return objRoot;
	}
	
	
	/**
	 * Temporarily swaps in a white background, has the canvas capture a frame, then restores the
	 * gradient. The calling thread sleeps about 600 ms in total, and interruptions during either
	 * wait are swallowed.
	 */
	public BufferedImage onSnapshot() {
		
		int imageWidth = 200;
		int imageHeight = 200;
	    BufferedImage whiteImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g = whiteImg.createGraphics();
	    
	    g.setColor(Color.WHITE);
	    g.fillRect(0, 0, imageWidth, imageHeight);
	    
	    g.dispose();
	    whiteImg.flush();
	    
	    ImageComponent2D whiteBackground = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, whiteImg);
		// This relies on the ALLOW_IMAGE_WRITE capability set in createSceneGraph.
		m_Background.setImage(whiteBackground);
		
		//Wait for rendering a few frames to let canvas update background image
		try{
				Thread.sleep(300);
			}catch(Exception e)
			{}

		// The canvas is told to capture on its next render and then asked to redraw. The fixed
		// wait assumes the frame finishes within 300 ms; getSnapShot returns whatever the canvas
		// has captured by then.
		m_Canvas.setGenerateSnapshot(true);
		m_Canvas.updateView();
		
		//Wait for a few frames to render
		try{
					Thread.sleep(300);
				}catch(Exception e)
				{}
		
		BufferedImage snapshot = m_Canvas.getSnapShot();

		// The gradient is restored only after the snapshot image has been taken.
		m_Background.setImage(m_GradientBackground);
		
		
		return snapshot;
	}
	
		
	/** Build the BranchGroup for trimming SurfaceModel
     *
     */

	private BranchGroup createSegmentBranchGP(){

		// Wraps the segment Switch shared with the cube renderer in a detachable BranchGroup so it
		// can be placed in this scene's ordered root.
		m_SegmentBg = new BranchGroup();
		m_SegmentBg.setCapability(
					BranchGroup.ALLOW_DETACH);

		m_SegmentBg.addChild(m_SegmentSwitch);
		m_SegmentBg.compile();
		return m_SegmentBg;
	}

	
   /**
   * Build the BranchGroup holding the upper, lower and post-op dental models
   */
    private BranchGroup createSurgeryDentalBranchGP() {

    	// CHILD_MASK mode with an empty BitSet hides every child until the attach methods or
    	// onSurgicalIOScanVisibilityChange set the bit for that child's index.
    	m_UpperDentalModelsSwitch = new Switch(
				Switch.CHILD_MASK,
				new BitSet());
    	
    	// These capabilities let branches be attached, removed and masked while the graph is live.
    	m_UpperDentalModelsSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);  
    	m_UpperDentalModelsSwitch.setCapability(Switch.ALLOW_SWITCH_READ);  
    	m_UpperDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);  
    	m_UpperDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
    	m_UpperDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_UpperDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		// The name only labels the node for identification.
		m_UpperDentalModelsSwitch.setName("Surgery3DObjects:m_UpperDentalModelsSwitch");
		
		m_UpperOriginalDentalModelsSwitch = new Switch(
				Switch.CHILD_MASK,
				new BitSet());

		m_UpperOriginalDentalModelsSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);  
		m_UpperOriginalDentalModelsSwitch.setCapability(Switch.ALLOW_SWITCH_READ); 
		m_UpperOriginalDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);  
		m_UpperOriginalDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_UpperOriginalDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_UpperOriginalDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_UpperOriginalDentalModelsSwitch.setName("Surgery3DObjects:m_UpperOriginalDentalModelsSwitch");
		
		m_LowerDentalModelsSwitch = new Switch(
				Switch.CHILD_MASK,
				new BitSet());  
    	
    	m_LowerDentalModelsSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);  
    	m_LowerDentalModelsSwitch.setCapability(Switch.ALLOW_SWITCH_READ);  
    	m_LowerDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);  
    	m_LowerDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
    	m_LowerDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_LowerDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_LowerDentalModelsSwitch.setName("Surgery3DObjects:m_LowerDentalModelsSwitch");
		
		m_LowerOriginalDentalModelsSwitch = new Switch(
				Switch.CHILD_MASK,
				new BitSet());

		m_LowerOriginalDentalModelsSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);  
		m_LowerOriginalDentalModelsSwitch.setCapability(Switch.ALLOW_SWITCH_READ);   
		m_LowerOriginalDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);  
		m_LowerOriginalDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_LowerOriginalDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_LowerOriginalDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_LowerOriginalDentalModelsSwitch.setName("Surgery3DObjects:m_LowerOriginalDentalModelsSwitch");
		
		m_PostOpDentalModelsSwitch = new Switch(
				Switch.CHILD_MASK,
				new BitSet());

		m_PostOpDentalModelsSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);  
		m_PostOpDentalModelsSwitch.setCapability(Switch.ALLOW_SWITCH_READ);   
		m_PostOpDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);  
		m_PostOpDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_PostOpDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_PostOpDentalModelsSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_PostOpDentalModelsSwitch.setName("Surgery3DObjects:m_PostOpDentalModelsSwitch");
		
		// Upper Jaw Parameter
		m_SurgeryUpperDentalOg = new OrderedGroup();
		m_SurgeryUpperDentalOg.setCapability(OrderedGroup.ALLOW_CHILD_INDEX_ORDER_READ);  
		m_SurgeryUpperDentalOg.addChild(m_UpperOriginalDentalModelsSwitch);
		m_SurgeryUpperDentalOg.addChild(m_UpperDentalModelsSwitch);    		

		// Both upper switches sit under this transform, so setDentalTransformations moves original
		// and edited upper models together.
		m_UpperTransformGroup = new TransformGroup();
		m_UpperTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_UpperTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_UpperTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);  
		m_UpperTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		m_UpperTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		m_UpperTransformGroup.addChild(m_SurgeryUpperDentalOg);

		// Lower Jaw Parameter
		m_SurgeryLowerDentalOg = new OrderedGroup();
		m_SurgeryLowerDentalOg.setCapability(OrderedGroup.ALLOW_CHILD_INDEX_ORDER_READ); 
		m_SurgeryLowerDentalOg.addChild(m_LowerOriginalDentalModelsSwitch);
    	m_SurgeryLowerDentalOg.addChild(m_LowerDentalModelsSwitch);

		// The lower jaw mirrors the upper layout, with its own transform written by
		// setDentalTransformations.
		m_LowerTransformGroup = new TransformGroup();
		m_LowerTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_LowerTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_LowerTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);  
		m_LowerTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		m_LowerTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		m_LowerTransformGroup.addChild(m_SurgeryLowerDentalOg);
		
		// Post-op elements
		m_PostOpTransformGroup = new TransformGroup();
		m_PostOpTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_PostOpTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_PostOpTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);  
		m_PostOpTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		m_PostOpTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		m_PostOpTransformGroup.addChild(m_PostOpDentalModelsSwitch);

		m_SurgeryPostOpDentalBg = new BranchGroup();
		m_SurgeryPostOpDentalBg.setCapability(BranchGroup.ALLOW_DETACH);
		m_SurgeryPostOpDentalBg.addChild(m_PostOpTransformGroup);

		// The resulting tree is: dental BranchGroup, holding the upper TransformGroup, the lower
		// TransformGroup and the post-op BranchGroup.
		m_SurgeryDentalBg = new BranchGroup();
		m_SurgeryDentalBg.setCapability(BranchGroup.ALLOW_DETACH);
		m_SurgeryDentalBg.addChild(m_UpperTransformGroup);
		m_SurgeryDentalBg.addChild(m_LowerTransformGroup);
		m_SurgeryDentalBg.addChild(m_SurgeryPostOpDentalBg);
		m_SurgeryDentalBg.compile();
		// Return BranchGroup
		return m_SurgeryDentalBg;
	}
    
    /** Build the BranchGroup for the trimming tool
     *
     */

    private BranchGroup createTrimmingToolBranchGroup() {
    	// The tool group starts empty. Its child capabilities let tool geometry be added through
    	// getTrimmingToolBranchGroup after the scene is live.
    	m_TrimmingToolBg = new BranchGroup();
    	m_TrimmingToolBg.setCapability(BranchGroup.ALLOW_DETACH);  
    	m_TrimmingToolBg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);  
    	m_TrimmingToolBg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    	m_TrimmingToolBg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    	m_TrimmingToolBg.compile();
    	
    	return m_TrimmingToolBg;
    }
    
    
    public boolean isDentalLandmark(AnatomicLandmark landmark)
	{		
		return m_ActionController.isDentalLandmark(landmark);
	}
	
    public RxCanvas3D.GUIMode getCurrentGUIMode(){
    	return m_Canvas.getCurrentGUIMode();
    }
    
    public void setCurrentGUIMode(RxCanvas3D.GUIMode mode){
    	m_Canvas.setCurrentGUIMode(mode);
    }
    
    /**
     * The current measurement is discarded before switching. Passing false turns both measuring
     * modes off.
     */
    public void setLengthMeasuringMode(boolean on)
	{
    	m_Canvas.resetCurrentMeasurement();
    	angleMeasuringMode_ = false;
		lengthMeasuringMode_ = on;
	}
	
    /**
     * Mirrors setLengthMeasuringMode: it clears the current measurement and length mode, then
     * stores the angle flag.
     */
    public void setAngleMeasuringMode(boolean on)
	{
    	m_Canvas.resetCurrentMeasurement();
    	lengthMeasuringMode_  = false;
		angleMeasuringMode_ = on;
	}
    
    public boolean isLengthMeasuringMode()
    {
    	return lengthMeasuringMode_;
    }
    
    public boolean isAngleMeasuringMode()
    {
    	return angleMeasuringMode_;
    }
    
    /**
     * Clears all measurements on the canvas and repaints so they disappear at once.
     */
    public void resetMeasurements()
    {
    	m_Canvas.resetMeasurements();
    	
    	updatePanel();
    }
	
	public BranchGroup getTrimmingToolBranchGroup()
	{
		return m_TrimmingToolBg;
	}
	
	/**
	 * Sizes the canvas itself, then fixes the panel's size hints to the same dimension.
	 */
	public void setCanvasSize(Dimension d){
		m_Canvas.setSize(d);
		setSize(d);
	}
	
	public void stopRenderSurfaceView(){
		m_Canvas.stopRenderer();
	}
	
	public void startRenderSurfaceView(){
		m_Canvas.startRenderer();
	}

	/**
	 * Only clears the cached dental camera state; the camera itself is not moved until the next
	 * dental view is applied.
	 */
	public void resetImage()
	{
		m_DentalCameraParams = null;
		m_CameraResetDone = false;
	}
	
	/**
	 * Stores the view, then detaches the original and post-op models so views that do not reattach
	 * them leave them out. The edited models are detached inside their own attach methods. The
	 * surface-segment view attaches all edited and post-op models and leaves the camera alone.
	 * Both dental views leave out lower branches of type 22 and reset the camera. The open view
	 * also adds the original models unless the add-ceph-point button is selected. The jaw
	 * transforms are applied last.
	 */
	public void updateDentalObjectVisibility(int currentView){
		currentView_ = currentView;
		
		detachUpperOriginalDentalModels();
		detachLowerOriginalDentalModels();
		detachPostOpModels();

		if(currentView == RendererPanelRT.SHOW_SURFACE_SEGMENTS){
			
			attachUpperDentalModels("SU");
			attachLowerDentalModels("SU");
			attachPostOpModels("SU");
			
		}else if(currentView == RendererPanelRT.SHOW_DENTAL_MODELS_CLOSED){
			
			attachUpperDentalModels("SU");
			attachLowerDentalModels("SU", false);
			
			setCameraToDentalView(currentView);
			
		}else if(currentView == RendererPanelRT.SHOW_DENTAL_MODELS_OPEN){

			attachUpperDentalModels("SU");
			attachLowerDentalModels("SU", false);
			
			if(!ui_.m_AddCephPointButton.isSelected()) {
				attachUpperOriginalDentalModels("SU");
				attachLowerOriginalDentalModels("SU");
			}
			
			setCameraToDentalView(currentView);
			
		}
		
		setDentalTransformations(currentView);
	}
	
	public Transform3D getUpperDentalTransform()
	{
		return tfxUpper_;
	}
	
	public Transform3D getLowerDentalTransform()
	{
		return tfxLower_;
	}
	
	/**
	 * The first dental view computes the camera centre from the original model bounds and caches
	 * it until resetImage.
	 */
	private void setCameraToDentalView(int currentView){
		
		if(!m_CameraResetDone){
			
			initCameraParamsDental();
			
			m_CameraResetDone = true;
		}

		if( currentView == RendererPanelRT.SHOW_DENTAL_MODELS_CLOSED ||
			currentView == RendererPanelRT.SHOW_DENTAL_MODELS_OPEN ){
			
			m_Canvas.getSize();
			
			// Only the centre was set by initCameraParamsDental, so pan, tilt and eye position
			// come from CameraParams defaults: 0, -90 and 100.
			m_Canvas.setResetCameraPosition(
						m_DentalCameraParams.getPan(), 
						m_DentalCameraParams.getTilt(), 
						m_DentalCameraParams.getX(), 
						m_DentalCameraParams.getY(), 
						m_DentalCameraParams.getZ(), 
						m_DentalCameraParams.getEyePos());
			
			m_Canvas.resetCamera();
			// Parallel projection is used in the dental views.
			m_Canvas.setProjectionMode(RxCanvas3D.ProjectionMode.PARALLEL);
		}
	}
	
	/**
	 * The closed view puts both jaws back to identity. The open view rotates each jaw about a
	 * hinge axis along its bounding box, then separates the jaws along z. Other views leave the
	 * transforms unchanged.
	 */
	private void setDentalTransformations(int currentView){
		if( currentView == RendererPanelRT.SHOW_DENTAL_MODELS_CLOSED ){
			Transform3D tfxUpper = new Transform3D();
			m_UpperTransformGroup.setTransform(tfxUpper);
			
			Transform3D tfxLower = new Transform3D();
			m_LowerTransformGroup.setTransform(tfxLower);
		}
		else if (currentView == RendererPanelRT.SHOW_DENTAL_MODELS_OPEN){
			
			// An identity matrix with m23 = 5 is a translation of +5 along z.
			Matrix4d offset = new Matrix4d();
			offset.setIdentity();
			offset.m23 = 5;
			
			Matrix4d matUpper = getUpperRotation();
		
			// Multiplying offset by rotation applies the upper rotation first and then shifts the
			// result by +5 in z.
			matUpper.mul(offset, matUpper);
			
			tfxUpper_ = new Transform3D(matUpper);
			m_UpperTransformGroup.setTransform(tfxUpper_);
		
			Matrix4d matLower = getLowerRotation();
		
			// Inverting a pure translation negates it, so the lower jaw is shifted by -5 in z, 10
			// units apart from the upper shift.
			offset.invert();
			matLower.mul(offset, matLower);
			tfxLower_ = new Transform3D(matLower);
			
			m_LowerTransformGroup.setTransform(tfxLower_);
			
		}
	}
	
    /**
     * Centres the dental camera on the combined bounds of the upper and lower original models, not
     * the edited ones. For example, x bounds of -30 and 50 give a centre of -30 + 80 / 2 = 10.
     * With no overlays at all, findMinMax returns 10000 and -10000 on each axis, which also yields
     * a centre of 0.
     */
    public void initCameraParamsDental()
    {
    	ArrayList<Point3d> corners = getModelCorners(m_ActionController.getImplantPlanModel().getUpperOriginalDentalModelBranches("SU"));
    	corners.addAll(getModelCorners(m_ActionController.getImplantPlanModel().getLowerOriginalDentalModelBranches("SU")));
    	
    	double[] minmax = findMinMax(corners);
    	
    	double minX = minmax[0];
    	double minY = minmax[1];
    	double minZ = minmax[2];
    	double maxX = minmax[3];
    	double maxY = minmax[4];
    	double maxZ = minmax[5];
    	
    	double dX = minX + (maxX-minX)/2d;
    	double dY = minY + (maxY-minY)/2d;
    	double dZ = minZ + (maxZ-minZ)/2d;
		
		m_DentalCameraParams = new CameraParams();
		m_DentalCameraParams.setX(dX);
		m_DentalCameraParams.setY(dY);
		m_DentalCameraParams.setZ(dZ);
    }
    
    /**
     * Returns min x, y, z and then max x, y, z in that order. The starting values are 10000 and
     * -10000, so an empty list comes back with those six numbers.
     */
    private double[] findMinMax(ArrayList<Point3d> corners)
    {
    	double minX = 10000.0;
    	double minY = 10000.0;
    	double minZ = 10000.0;
    	double maxX = -10000.0;
    	double maxY = -10000.0;
    	double maxZ = -10000.0;

    	if(corners.size() > 0)
    	{
	    	for(Point3d p : corners)
	    	{
	    		if(p.x > maxX) maxX = p.x;
	    		if(p.x < minX) minX = p.x;
	    		
	    		if(p.y > maxY) maxY = p.y;
	    		if(p.y < minY) minY = p.y;
	    		
	    		if(p.z > maxZ) maxZ = p.z;
	    		if(p.z < minZ) minZ = p.z;
	    	}
    	}
    	
    	return new double[] { minX, minY, minZ, maxX, maxY, maxZ };
    }
        
	public boolean getShowMeasurementGrid() {
		return cubeRenderer_.getSurgeryObjects().getShowMeasurementGrid();
	}
	
    /**
     * The lower hinge axis runs along x at the bounding box's maximum y and maximum z, from (minX,
     * maxY, maxZ) to (maxX, maxY, maxZ). It is passed to SurgeryMath.rotateAboutArbitraryAxis with
     * +π/2.
     */
    private Matrix4d getLowerRotation()
    {
    	ArrayList<Point3d> lowerCorners = getModelCorners(m_ActionController.getImplantPlanModel().getLowerOriginalDentalModelBranches("SU"));
    	
    	double[] minmax = findMinMax(lowerCorners);
    	
    	double minX = minmax[0];
    	
    	double maxX = minmax[3];
    	double maxY = minmax[4];
    	double maxZ = minmax[5];
    	
    	Point3d transformedPointLeft = new Point3d(maxX, maxY, maxZ);
    	Point3d transformedPointRight = new Point3d(minX, maxY, maxZ);
    	
    	if(transformedPointLeft != null && transformedPointRight != null){
    	
    		double angle = Math.PI/2;
    		
    		return SurgeryMath.rotateAboutArbitraryAxis(transformedPointRight, transformedPointLeft, angle);
    		
    	}else{
    		Matrix4d mat = new Matrix4d();
    		mat.setIdentity();
    		
    		return mat;
    	}
    }
    
    /**
     * The upper hinge axis uses maximum y and minimum z, and the angle is -π/2, the opposite sign
     * from the lower jaw.
     */
    private Matrix4d getUpperRotation()
    {   	
    	ArrayList<Point3d> upperCorners = getModelCorners(m_ActionController.getImplantPlanModel().getUpperOriginalDentalModelBranches("SU"));
    	
    	double[] minmax = findMinMax(upperCorners);
    	
    	double minX = minmax[0];
    	double minZ = minmax[2];
    	
    	double maxX = minmax[3];
    	double maxY = minmax[4];
    	
    	Point3d transformedPointLeft = new Point3d(maxX, maxY, minZ);
    	Point3d transformedPointRight = new Point3d(minX, maxY, minZ);
    	
    	if(transformedPointLeft != null && transformedPointRight != null){
    		
    		double angle = -Math.PI/2;
    		
    		return SurgeryMath.rotateAboutArbitraryAxis(transformedPointRight, transformedPointLeft, angle);
    		
    	}else{
    		Matrix4d mat = new Matrix4d();
    		mat.setIdentity();
    		
    		return mat;
    	}
    }
    
    /**
     * For every ControlledOverlay3D directly under each branch, it takes the shape's bounds as a
     * box and maps the box's lower and upper corners through the overlay's transform. That gives
     * two points per overlay. Other child types are ignored, and an empty map gives an empty list.
     */
    private ArrayList<Point3d> getModelCorners(HashMap<Integer, RxBranchGroup> models)
    {
    	ArrayList<Point3d> corners = new ArrayList<Point3d>();
    	
    	for (RxBranchGroup bg : models.values())
		{
    		Enumeration e_bg = bg.getAllChildren();
    		while (e_bg.hasMoreElements()) {
			      Object o_bg = e_bg.nextElement();
			      if (o_bg != null && o_bg instanceof ControlledOverlay3D) {
			    	  ControlledOverlay3D controlledOverlay3D = (ControlledOverlay3D)o_bg;
		    	  
				    	Transform3D tfx = new Transform3D();
				    	controlledOverlay3D.getTransform(tfx);
				        Shape3D shape = controlledOverlay3D.getShape();
				        
				        BoundingBox bb = new BoundingBox(shape.getBounds());
				        Point3d lower = new Point3d();
				        bb.getLower(lower);
				        tfx.transform(lower);
				
				        corners.add(lower);
				        
				        Point3d upper = new Point3d();
				        
				        bb.getUpper(upper);
				        tfx.transform(upper);
				        
				        corners.add(upper);
			      }
    		}
    	}

    	return corners;
    }
    
    /**
     * Parameters arrive as tilt then pan, unlike setCameraRotation, which takes pan then tilt.
     * Zoom is screenWidth divided by the canvas width; for example, 0.3 over 600 pixels gives
     * 0.0005. The eye distance is restored to DEFAULT_EYE_POS and parallel projection is forced.
     */
    public void setCameraParams(double tilt, double pan, double dx, double dy, double dz, 
										double screenWidth, Dimension dim)
	   
    {	
		m_Canvas.setSize(dim);
		m_Canvas.setCOI(dx, dy, dz);
		m_Canvas.setCamPan(pan);
		m_Canvas.setCamTilt(tilt);
		m_Canvas.setEyePos(DEFAULT_EYE_POS); //Reset the eye pos
		m_Canvas.setZoom(screenWidth/dim.getWidth());
		m_Canvas.setProjectionMode(RxCanvas3D.ProjectionMode.PARALLEL);
	}
    
    /**
     * Returns the physical screen width from the canvas's Screen3D, or -1 before initCanvas.
     */
    public double getImagePlaneWidth(){    	
    	if(m_Canvas != null){
    		Screen3D screen3D = m_Canvas.getScreen3D();
    		return screen3D.getPhysicalScreenWidth();
    	}
    	
    	return -1;	
    }
    
	/**
	 * Without a canvas it returns -90, the same as the CameraParams initial tilt.
	 */
	public double getTilt(){
		
		if(m_Canvas != null){
			return m_Canvas.getCamTilt();
		}
		
		return -90;
	}
    
	public double getPan(){
		
		if(m_Canvas != null){
			return m_Canvas.getCamPan();
		}
		
		return 0.0;
	}
	
	/**
	 * Returns a new vector from the canvas centre of interest, or null before initCanvas.
	 */
	public Vector3d getCOI(){
		
		if(m_Canvas != null){
			return new Vector3d(m_Canvas.getCOI_X(), m_Canvas.getCOI_Y(), m_Canvas.getCOI_Z());
		}
		
		return null;
	}
	
	/**
	 * Unlike setCameraParams, this redraws immediately through updateView.
	 */
	public void setCameraRotation(double pan, double tilt){
		
		 m_Canvas.setCamPan(pan);
		 m_Canvas.setCamTilt(tilt);
		 m_Canvas.updateView();
	}
	
	public void changeRenderingPanel(){
		m_ActionController.surgeryRenderingPanelChanged(false);
	}
	
	/**
	 * Writes the canvas field directly; it requires initCanvas to have run.
	 */
	public void allowSwitchingToVoxelRendering(boolean value){
		m_Canvas.allowSwitchingToVoxelRendering_ = value;
	}
	
	public OrderedGroup getOwnerGroup() {
		return surgerySharedObjectsOg_;
	}
	
	public ArrayList<AnatomicLandmark> getAnatomicalLandmarks(int provider)
	{
		return m_ActionController.getAnatomicLandmarks(provider);
	}
	
	/**
	 * Updates the dental model branches and their visibility when the model
	 * changes. Events are ignored while the canvas is missing or the panel
	 * is hidden.
	 */
	public void modelChangePerformed(ModelChangeEvent event)
	{
		// Events are dropped, not queued, while the canvas is missing or the panel is hidden. For
		// id 3 the source must be an ImplantPlanModel. Its "SU" branch maps replace the stored
		// ones, and the current view is reapplied so the new branches are attached and masked. Id
		// 31 only refreshes the Switch masks of branches already attached.
		int id = event.getID();
		
		if((m_Canvas == null ) || (!isVisible())){
			return;
		}
		
		if (id == 3)
		{
			ImplantPlanModel controller = (ImplantPlanModel) event.getSource();
			
			updateSurgerySurfaceOverlays(controller.getCurrentId(),
										controller.getUpperDentalModelBranches("SU"),
										controller.getUpperOriginalDentalModelBranches("SU"),
										controller.getLowerDentalModelBranches("SU"),
										controller.getLowerOriginalDentalModelBranches("SU"),
										controller.getPostOpBranches("SU")
					);
			
			updateDentalObjectVisibility(currentView_);	
		}
		
		if(id == 31)
		{
			onSurgicalIOScanVisibilityChange();
		}
	}
	
		
    /**
     * Clears the dental model Switch groups and stores the given model branches
     * 
     */
	private void updateSurgerySurfaceOverlays(int          	currentId,
											  HashMap<Integer, RxBranchGroup> upperModelBg,
											  HashMap<Integer, RxBranchGroup> originalUpperModelBg,
											  HashMap<Integer, RxBranchGroup> lowerModelBg,
											  HashMap<Integer, RxBranchGroup> originalLowerModelBg,
											  HashMap<Integer, RxBranchGroup> postOpModelBg)
	{
		// Nothing changes until ControlledShape3D reports its adjustment as done. Afterwards all
		// five Switches are emptied, and the maps are replaced by the model's own map references.
		// The caller must reattach branches, as modelChangePerformed does through
		// updateDentalObjectVisibility.
		if ( !ControlledShape3D.getAdjustmentDone() )
		{
			return;
		}
		
		m_UpperDentalModelsSwitch.removeAllChildren();
		m_UpperOriginalDentalModelsSwitch.removeAllChildren();
		
		m_LowerDentalModelsSwitch.removeAllChildren();
		m_LowerOriginalDentalModelsSwitch.removeAllChildren();
		
		m_PostOpDentalModelsSwitch.removeAllChildren();
					
		m_UpperDentalModelBranches = upperModelBg;
		m_UpperOriginalDentalModelBranches = originalUpperModelBg;

		m_LowerDentalModelBranches = lowerModelBg;
		m_LowerOriginalDentalModelBranches = originalLowerModelBg;
		
		m_PostOpModelBranches = postOpModelBg;
		
	}
	
	/**
	 * Sets both jaws to identity but leaves tfxUpper_ and tfxLower_ holding their previous values.
	 */
	public void resetDentalTransformations(){
		m_UpperTransformGroup.setTransform(new Transform3D());
		m_LowerTransformGroup.setTransform(new Transform3D());
	}
	
	/**
	 * Updates visibility without reattaching anything. Each branch's mask bit is set from
	 * isVisible at its current child index; branches not in the Switch have index -1 and are
	 * skipped. Each mask is written back with setChildMask so the live Switch picks up the change.
	 */
	public void onSurgicalIOScanVisibilityChange()
	{
		BitSet mask = m_UpperDentalModelsSwitch.getChildMask();
		
		for (RxBranchGroup bg : m_UpperDentalModelBranches.values())
		{
			int index = m_UpperDentalModelsSwitch.indexOfChild(bg);
			
			if(index >= 0) mask.set(index, bg.isVisible());
		}
		
		m_UpperDentalModelsSwitch.setChildMask(mask);
		
		mask = m_UpperOriginalDentalModelsSwitch.getChildMask();
		
		for (RxBranchGroup bg : m_UpperOriginalDentalModelBranches.values())
		{
			int index = m_UpperOriginalDentalModelsSwitch.indexOfChild(bg);
			
			if(index >= 0) mask.set(index, bg.isVisible());
		}
		
		m_UpperOriginalDentalModelsSwitch.setChildMask(mask);
		
		mask = m_LowerDentalModelsSwitch.getChildMask();
		
		for (RxBranchGroup bg : m_LowerDentalModelBranches.values())
		{
			int index = m_LowerDentalModelsSwitch.indexOfChild(bg);
			
			if(index >= 0) mask.set(index, bg.isVisible());
		}
		
		m_LowerDentalModelsSwitch.setChildMask(mask);
		
		mask = m_LowerOriginalDentalModelsSwitch.getChildMask();
		
		for (RxBranchGroup bg : m_LowerOriginalDentalModelBranches.values())
		{
			int index = m_LowerOriginalDentalModelsSwitch.indexOfChild(bg);
			
			if(index >= 0) mask.set(index, bg.isVisible());
		}
		
		m_LowerOriginalDentalModelsSwitch.setChildMask(mask);
		
		mask = m_PostOpDentalModelsSwitch.getChildMask();
		
		for (RxBranchGroup bg : m_PostOpModelBranches.values())
		{
			int index = m_PostOpDentalModelsSwitch.indexOfChild(bg);
			
			if(index >= 0) mask.set(index, bg.isVisible());
		}
		m_PostOpDentalModelsSwitch.setChildMask(mask);
	}
	
	/**
	 * Detaches every upper branch first, then attaches each one and sets its mask bit. The index
	 * is looked up after attaching because it depends on attach order. It returns whether any
	 * attachToParent call returned true. A null key or any key other than "SU" leaves the branches
	 * detached and returns true.
	 */
	public boolean attachUpperDentalModels(String uiKey)
    {
		detachUpperDentalModels();
		
		if (uiKey != null && uiKey.equals("SU"))
		{
			BitSet mask = m_UpperDentalModelsSwitch.getChildMask();
			boolean changed = false;
			for (RxBranchGroup bg : m_UpperDentalModelBranches.values())
			{
				if(bg.attachToParent(m_UpperDentalModelsSwitch)){
					changed = true;
				}
				
				int index = m_UpperDentalModelsSwitch.indexOfChild(bg);
				
				if(index >= 0) mask.set(index, bg.isVisible());
			}
			
			m_UpperDentalModelsSwitch.setChildMask(mask);
			
			return changed;
		}
		
		return true;
    }
	
	public void detachUpperDentalModels()
    {
		for (RxBranchGroup bg : m_UpperDentalModelBranches.values())
		{
			bg.detachParent();
		}
    }
	
	/**
	 * Same pattern as attachUpperDentalModels, applied to the original upper models and their
	 * Switch.
	 */
	public boolean attachUpperOriginalDentalModels(String uiKey)
    {
		detachUpperOriginalDentalModels();
		
		if (uiKey != null && uiKey.equals("SU"))
		{
			BitSet mask = m_UpperOriginalDentalModelsSwitch.getChildMask();
			boolean changed = false;
			
			for (RxBranchGroup bg : m_UpperOriginalDentalModelBranches.values())
			{
				if(bg.attachToParent(m_UpperOriginalDentalModelsSwitch)){
					changed = true;
				}
				
				int index = m_UpperOriginalDentalModelsSwitch.indexOfChild(bg);
				
				if(index >= 0) mask.set(index, bg.isVisible());
			}
			
			m_UpperOriginalDentalModelsSwitch.setChildMask(mask);
			
			return changed;
		}
		
		return true;
    }
	
	public void detachUpperOriginalDentalModels()
    {
		for (RxBranchGroup bg : m_UpperOriginalDentalModelBranches.values())
		{
			bg.detachParent();
		}
	}
	
	
	/**
	 * When showNerves is false, branches of type 22 are never reattached; the detach call at the
	 * start keeps them out of the Switch. Every other branch is attached and masked as in the
	 * upper version.
	 */
	private boolean attachLowerDentalModels(String uiKey, boolean showNerves)
    {		
		detachLowerDentalModels();
		
		if (uiKey != null && uiKey.equals("SU"))
		{
			BitSet mask = m_LowerDentalModelsSwitch.getChildMask();
			boolean changed = false;
			
			for (RxBranchGroup bg : m_LowerDentalModelBranches.values())
			{
				if(bg.getType() == 22 && !showNerves)
				{	
					// Nerve branches are skipped
				}
				else
				{
					if(bg.attachToParent(m_LowerDentalModelsSwitch)){
						changed = true;
					}
					
					int index = m_LowerDentalModelsSwitch.indexOfChild(bg);
					
					if(index >= 0) mask.set(index, bg.isVisible());
				}
			}
			
			m_LowerDentalModelsSwitch.setChildMask(mask);
			
			return changed;
		}
		
		return true;
    }
	
	/**
	 * The public form always includes every lower branch, type 22 included.
	 */
	public boolean attachLowerDentalModels(String uiKey)
	{
		return attachLowerDentalModels(uiKey, true);
	}
	
	public void detachLowerDentalModels()
    {
		for (RxBranchGroup bg : m_LowerDentalModelBranches.values())
		{
			bg.detachParent();
		}
    }
	
	/**
	 * Same pattern as attachUpperDentalModels, applied to the original lower models and their
	 * Switch.
	 */
	public boolean attachLowerOriginalDentalModels(String uiKey)
    {
		detachLowerOriginalDentalModels();
		
		if (uiKey != null && uiKey.equals("SU"))
		{
			BitSet mask = m_LowerOriginalDentalModelsSwitch.getChildMask();
			boolean changed = false;
			
			for (RxBranchGroup bg : m_LowerOriginalDentalModelBranches.values())
			{
				if(bg.attachToParent(m_LowerOriginalDentalModelsSwitch)){
					changed = true;
				}
				
				int index = m_LowerOriginalDentalModelsSwitch.indexOfChild(bg);
				
				if(index >= 0) mask.set(index, bg.isVisible());
			}
			
			m_LowerOriginalDentalModelsSwitch.setChildMask(mask);
			
			return changed;
			
		}
		
		return true;
    }
	
	public void detachLowerOriginalDentalModels()
    {
		for (RxBranchGroup bg : m_LowerOriginalDentalModelBranches.values())
		{
			bg.detachParent();
		}
    }
	
	/**
	 * Same pattern as attachUpperDentalModels, applied to the post-op models and their Switch.
	 */
	public boolean attachPostOpModels(String uiKey)
	{
		detachPostOpModels();
		
		if (uiKey != null && uiKey.equals("SU"))
		{
			BitSet mask = m_PostOpDentalModelsSwitch.getChildMask();
			boolean changed = false;
			
			for (RxBranchGroup bg : m_PostOpModelBranches.values())
			{
				if(bg.attachToParent(m_PostOpDentalModelsSwitch)){
					changed = true;
				}
				
				int index = m_PostOpDentalModelsSwitch.indexOfChild(bg);
				
				if(index >= 0) mask.set(index, bg.isVisible());
			}
			
			m_PostOpDentalModelsSwitch.setChildMask(mask);
			
			return changed;
		}
		
		return true;
	}
		
	public void detachPostOpModels()
	{
		for (RxBranchGroup bg : m_PostOpModelBranches.values())
		{
			bg.detachParent();
		}
	}

	public Osteotomy.ControlPoint getPickedPlanePoint(Point3d eye_pos, Vector3d ray, boolean isAltDown)
	{
		return cubeRenderer_.getSurgeryObjects().getPickedPlanePoint(eye_pos, ray, isAltDown);
	}
	
	/**
	 * Looks for the picked node among the edited upper models, then the edited lower models, then
	 * the bone segment surfaces. Only the first child of each Switch branch is checked. On a
	 * match, intersectionPoint is changed in place into that object's local coordinates, and a
	 * landmark is added and focused in the X-direction panel. If nothing matches, the point is
	 * left unchanged and null is returned.
	 */
	public AnatomicLandmark addAnatomicalLandmark(Point3d intersectionPoint, Node node) {
		   
		Shape3D shape = null;
		Transform3D tfx = new Transform3D();
		boolean shapeFound = false;
		Enumeration<Node> e = m_UpperDentalModelsSwitch.getAllChildren();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o != null && o instanceof BranchGroup) {
				BranchGroup bg = (BranchGroup) o;
				if (bg.getChild(0) != null && bg.getChild(0) instanceof ControlledOverlay3D) {
					ControlledOverlay3D tg = (ControlledOverlay3D) bg.getChild(0);

					if (tg.getShape() != null && tg.getShape() instanceof Shape3D
							&& ((Shape3D) tg.getShape()).equals(node)) {
						shape = (Shape3D) tg.getShape();
						// The inverse of the shape's local-to-world transform maps the world-space
						// hit into the shape's own coordinates.
						shape.getLocalToVworld(tfx);
						Matrix4d mat = new Matrix4d();
						tfx.get(mat);
						mat.invert();
						mat.transform(intersectionPoint);
						shapeFound = true;
					}
				}
			}
		}
		if (!shapeFound) {
			e = m_LowerDentalModelsSwitch.getAllChildren();
			while (e.hasMoreElements()) {
				Object o = e.nextElement();
				if (o != null && o instanceof BranchGroup) {
					BranchGroup bg = (BranchGroup) o;
					if (bg.getChild(0) != null && bg.getChild(0) instanceof ControlledOverlay3D) {
						ControlledOverlay3D tg = (ControlledOverlay3D) bg.getChild(0);
	
						if (tg.getShape() != null && tg.getShape() instanceof Shape3D
								&& ((Shape3D) tg.getShape()).equals(node)) {
							shape = (Shape3D) tg.getShape();
							shape.getLocalToVworld(tfx);
							Matrix4d mat = new Matrix4d();
							tfx.get(mat);
							mat.invert();
							mat.transform(intersectionPoint);
							shapeFound = true;
						}
					}
				}
			}
		}
		if (!shapeFound) {
			// Fall back to the picked bone segment surface
			CSurfaceOverlay overlay = m_ActionController.getImplantPlanModel().getPickedSurfaceSegment(node);
			if (overlay != null) {
				CBoneSegment segment = surgeryContainer_.getSegmentOfSurfacePresentation(overlay);
				if (segment != null) {
					Matrix4d segmentMatrix = segment.getSegmentMatrix();
					Matrix4d headOrientation = cephContainer_.getHeadOrientationInWorld();
					if (headOrientation == null) {
						headOrientation = new Matrix4d();
						headOrientation.setIdentity();
					}
					// The point is multiplied by the inverse of segment times head orientation,
					// which undoes the segment matrix first and then the head orientation. A
					// missing head orientation counts as identity.
					segmentMatrix.mul(segmentMatrix, headOrientation);
					segmentMatrix.invert();
					segmentMatrix.transform(intersectionPoint);
					shapeFound = true;
				}
			}
		}

		if (shapeFound) {
			AnatomicLandmark landmark = m_ActionController.addAnatomicLandmark(getUIKey(), intersectionPoint, m_ActionController.getCurrentLandmarkConfiguration());
			cephContainer_.focusOnPoint(landmark, ui_.getPanel(CubeOrientation.DIR_X));
			return landmark;
		}
		return null;
	}
		
	
	/**
	 * Finds the segment Switch branch whose overlay shape is the picked node, then matches that
	 * branch to a segment model's surgery branch group to find the owning bone segment; if several
	 * match, the last one wins. The point is mapped into the segment's frame, unless the
	 * transformation matrix is null, and a screw is added along the view direction. If no owner is
	 * found, nothing happens.
	 */
	public void addProModelScrew(Point3d intersectionPoint, Node node)
	{
		CBoneSegment owner = null;
		
		HashMap<Integer,SurfaceOverlayModel> segmentModels = cubeRenderer_.getSurgeryObjects().getSegmentModels();
		Enumeration e = m_SegmentSwitch.getAllChildren();
		
		while (e.hasMoreElements()) 
		{
			Object o = e.nextElement();
			if (o != null && o instanceof RxBranchGroup) 
			{				
				RxBranchGroup bg = (RxBranchGroup) o;
											
				Enumeration e_bg = bg.getAllChildren();
				while (e_bg.hasMoreElements()) 
				{
				      Object o_bg = e_bg.nextElement();
				      if (o_bg != null && o_bg instanceof ControlledOverlay3D) 
				      {
				    	  ControlledOverlay3D controlledOverlay3D = (ControlledOverlay3D)o_bg;
				    	  	    	  	    	  
				    	  Shape3D shape = (Shape3D)controlledOverlay3D.getShape();					    	  
				    	  if(shape.equals(node))
			    		  {			    		 
			    	    	  for(SurfaceOverlayModel som : segmentModels.values()) 
			    	    	  {
			    	    		  if(bg.equals(som.getBranchGroupSurgery()))
			    	    		  {
			    	    			  owner = surgeryContainer_.getSegmentOfSurfacePresentation(som.getSurfaceOverlay());		    	    				  
			    	    		  }
			    	    	  }    	    			  
			    		  }	    	    		  
				      }
				 }				   
			}
		}
		
		if(owner != null)
		{
			Matrix4d head_orientation = surgeryContainer_.getCephContainer().getHeadOrientationInWorld();

			Matrix4d transformationMatrix = CephContainer.createTransformationMatrix(owner, true, true);
			if(transformationMatrix != null)
			{
				transformationMatrix.invert();
				transformationMatrix.transform(intersectionPoint);
			}

			if(head_orientation == null){
				head_orientation = new Matrix4d();
				head_orientation.setIdentity();
			}
			
			// After the screw is added, the screw colours are refreshed and the tree is rebuilt
			// immediately.
			ui_.getRenderingPanel().addSurgeryScrew("SU", intersectionPoint, getScrewOrientationFromViewingDirection(head_orientation), owner);

			ImplantPlanModel implantPlanModel = surgeryContainer_.m_ImplantPlanModel;
			implantPlanModel.updateColorsOfProModelScrews();
			ui_.refreshTreeNow();
		}
	}
	
    /**
     * Maps the canvas viewing direction into head space through the inverse head orientation.
     * Matrix4d.transform on a Vector3f uses only the rotation part, so translation is ignored. The
     * direction is then negated so it points back toward the viewer, and the result is the
     * rotation that aligns it with +z.
     */
    private Matrix4d getScrewOrientationFromViewingDirection(Matrix4d headOrientationInJ3D) {
		
		Matrix4d orientation = new Matrix4d(headOrientationInJ3D);
    	orientation.invert();
		Vector3f normal = new Vector3f(m_Canvas.getViewingDirection());
		orientation.transform(normal);
		normal.scale(-1f);
		normal.normalize();
		
		Vector3f axisZ = new Vector3f(0,0,1);
	    axisZ.normalize();
		    
	    Matrix4d rotation = SurgeryMath.findRotationMatrixToAlignVectorAtoVectorB(normal, axisZ);
	 
		return rotation;
    }
	
	public Vector<ControlledOverlay3D> getSurgeryImplantScrews()
	{
		return cubeRenderer_.getSurgeryImplantScrews();
	}
	
	/**
	 * Dental measurements are drawn only in the open and closed dental views.
	 */
	public boolean needToDrawDentalMeasurements()
	{
		return (currentView_ == RendererPanelRT.SHOW_DENTAL_MODELS_OPEN || currentView_ == RendererPanelRT.SHOW_DENTAL_MODELS_CLOSED);
	}
	
	/**
	 * Ceph points need both the surface-segment view and the controller's show flag; root points
	 * and ceph measurements depend only on their flags.
	 */
	public boolean needToDrawCephPoints()
	{
		return (currentView_ == RendererPanelRT.SHOW_SURFACE_SEGMENTS && m_ActionController.getShowCephPoints());
	}
	
	public boolean needToDrawRootPoints()
	{
		return (m_ActionController.getShowRootPoints());
	}
	
	public boolean needToDrawCephAnalysisMeasurements()
	{
		return (m_ActionController.getShowCephMeasurements());
	}
	
	public int getCurrentView()
	{
		return currentView_;
	}
	
	public void setDentalModelOpen(){
		ui_.setShowDentalModelsOpen();
	}
	
	public void setDentalModelClosed(){
		ui_.setShowDentalModelsClosed();
	}
		
	/**
	 * Repaints through the canvas's view; before initCanvas this does nothing.
	 */
	public void updatePanel()
	{
		if(m_Canvas != null){
			m_Canvas.getView().repaint();
		}
	}
		
	/**
	 * Private inner class to provide convenience handling of camera view sets.
	 */
	private class CameraParams
	{
		/** Initial pan angle */
		protected double INIT_PAN = 0;
		/** Initial tilt angle */
		protected double INIT_TILT = -90;
		/** Initial x */
		protected double INIT_X = 0.0;
		/** Initial y */
		protected double INIT_Y = 0.0;
		/** Initial z */
		protected double INIT_Z = 0.0;
		/** Initial eye position */
		protected double INIT_EYE_POS = 100;
		/** Initial field of view */
		protected double INIT_FOV = 60;
		/** Initial zoom factor */
		protected double INIT_ZOOM = 0.6;

		/** Current pan angle */
		protected double m_Pan = INIT_PAN;
		/** Current tilt angle */
		protected double m_Tilt = INIT_TILT;
		/** Current x */
		protected double m_X = INIT_X;
		/** Current y */
		protected double m_Y = INIT_Y;
		/** Current z */
		protected double m_Z = INIT_Z;
		/** Current eye position */
		protected double m_EyePos = INIT_EYE_POS;
		/** Current field of view */
		protected double m_FOV = INIT_FOV;
		/** Current zoom factor */
		protected double m_Zoom = INIT_ZOOM;

		/**
		 * A new instance starts with pan 0, tilt -90, centre at the origin, eye position 100,
		 * field of view 60 and zoom 0.6. setCameraToDentalView reads only the pan, tilt, centre
		 * and eye position.
		 */
		public CameraParams()
		{
		}

		public void setPan(double pan)
		{
			m_Pan = pan;
		}

		public double getPan()
		{
			return m_Pan;
		}

		public void setTilt(double tilt)
		{
			m_Tilt = tilt;
		}

		public double getTilt()
		{
			return m_Tilt;
		}

		public void setX(double x)
		{
			m_X = x;
		}

		public double getX()
		{
			return m_X;
		}

		public void setY(double y)
		{
			m_Y = y;
		}

		public double getY()
		{
			return m_Y;
		}

		public void setZ(double z)
		{
			m_Z = z;
		}

		public double getZ()
		{
			return m_Z;
		}

		public void setEyePos(double eyePos)
		{
			m_EyePos = eyePos;
		}

		public double getEyePos()
		{
			return m_EyePos;
		}

		public void setFOV(double fov)
		{
			m_FOV = fov;
		}

		public double getFOV()
		{
			return m_FOV;
		}

		public void setZoom(double zoom)
		{
			m_Zoom = zoom;
		}

		public double getZoom()
		{
			return m_Zoom;
		}
	}	
}
