package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.pickfast.PickCanvas;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DepthComponentInt;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Geometry;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Locale;
import javax.media.j3d.Node;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PickInfo;
import javax.media.j3d.PickRay;
import javax.media.j3d.Raster;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleStripArray;
import javax.media.j3d.View;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.implant.ImplantModel;
import torrotor.implant.OverlayModel;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.RegionModel;
import torrotor.renderer.attributes.ChoiceAttr;
import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.CoordAttr;
import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.renderer.attributes.DoubleAttr;
import torrotor.renderer.attributes.IntAttr;
import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.renderer.attributes.StringAttr;
import torrotor.renderer.attributes.ToggleAttr;
import torrotor.segmentation.JawSegmentationController;
import torrotor.surgery.PlaneModel;
import torrotor.surgery.SplintControlPoint;
import torrotor.surgery.SplintShape;
import torrotor.surgery.SurgeryMath;
import torrotor.tools.RotationTool3D;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.tools.RxMeshTools;
import sellemex.tools.STLObjectJ3D;
import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.types.RawImage;
import sellemex.types.SurfaceModel;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.NerveShape;
import sellemex.types_3d.RotationMatrix;
import sellemex.melmetra.AnnotationVertex;
import sellemex.melmetra.Overlay;

/**
 * Acts as a VolRendListener, whose eyePtChanged and calcRenderSize are implemented below, and as a
 * MouseBehaviorCallback, whose transformChanged forwards every mouse-driven view change to the
 * axis renderer.
 */
public class CubeRenderer implements VolRendListener, MouseBehaviorCallback
{
	public static int X_PLANE = 0;
	public static int Y_PLANE = 1;
	public static int Z_PLANE = 2;
	public static int ALL_PLANES = 3;

	final static int POST_AWT_CHANGE = 4;

	boolean timing = false;
	/**
	 * When true, hasNoChildrenToDraw logs its result at error level on every call.
	 */
	boolean debug = false;

	/**
	 * If true, the autofocus panoramic shape is shown instead of the planar panoramic shape.
	 */
	boolean m_PanoramicAutofocus = false;

	/**
	 * Key of the active module; the code compares it with "SU" and "CEPHU" to pick which objects
	 * are shown. Null means no module, and most methods check for that, but updateImplants and
	 * updateParentOf3DObjects call equals on it directly, so it must be set before either one
	 * runs.
	 */
	String m_SelectedModule = null;

	/**
	 * Scaling factor of the off-screen canvas.
	 */
	private final static int OFF_SCREEN_SCALE = 1;

	/**
	 * used to store the Volume
	 */
	Volume m_Volume;

	/**
	 * used to store how the axis looks like
	 */
	Axis2DRenderer m_Axis2DRenderer;

	/**
	 * View
	 */
	View view;

	/**
	 * Mouse translation
	 */
	MyMouseTranslate m_MouseTranslate;

	/**
	 * Switch which controls which children of the cube branch group are displayed
	 */
	Switch coordSwitch;
	/**
	 * Holds the grey volume outline. updateSwitches turns it on or off from voiBoxAttr, and
	 * hasNoChildrenToDraw counts any state other than CHILD_NONE as something to draw.
	 */
	Switch voiBoxSwitch;

	/**
	 * Mask-mode switch whose children are implant branches plus any sleeve groups added by
	 * addSleeve; the mask bits are kept equal to each RxBranchGroup's isVisible by
	 * onImplantVisibilityChange and attachImplants.
	 */
	RxSwitch m_ImplantSwitch;
	Switch m_ExplorerPlaneSwitchX;
	Switch m_ExplorerPlaneSwitchY;
	Switch m_ExplorerPlaneSwitchZ;
	Switch m_ComparePlaneSwitch;
	/**
	 * Its ten children are added in a fixed order by createPanoramicPlaneBranchGP: 0 sagittal, 1
	 * axial PA, 2 axial CA, 3 cross-section, 4 planar panoramic, 5 3D panoramic surface, 6 its
	 * wire frame, 7 tangent cross-section, 8 implant-centric, 9 implant-centric tangent. The
	 * onShow methods set these bits by number.
	 */
	Switch m_PanoramicPlaneSwitch;
	/**
	 * Children in order 0 axial, 1 right PA, 2 left PA, 3 right cross, 4 left cross;
	 * onShowTMJPlanes addresses them by these indices.
	 */
	Switch m_TMJPlaneSwitch;
	/**
	 * Holds one BranchGroup per UI key, named after that key by updateAnnotations.
	 * onShowMeasurements shows only the child whose name equals the current key, and
	 * clearMeasurementAnnos removes children by that name.
	 */
	RxSwitch m_MeasurementSwitch;
	RxSwitch m_NerveSwitch;
	/**
	 * Every child must be nested BranchGroup, then TransformGroup, then a Shape3D whose user data
	 * is the Overlay, because getOverlays, deleteOverlay and updateOverlay only look at that exact
	 * shape.
	 */
	Switch m_OverlaySwitch;
	/**
	 * Children are BranchGroups named with the region id, which is how removeRegion finds them.
	 */
	RxSwitch m_RegionSwitch;

	/**
	 * Holds the ten marker transform groups built by createSTLImportBranchGP; it starts with an
	 * empty mask, so markers stay hidden until a caller sets their bits.
	 */
	public Switch m_STLImportSwitch;

	RxSwitch m_IOScanSwitch;
	RxSwitch m_ToothSwitch;
	RxSwitch m_JawsSwitch;
	/**
	 * Searched for SplintShape children by getPickedSplintControlPoint; it is reached from outside
	 * through getJawSegmentationShapeBg.
	 */
	private BranchGroup jawSegmentationShapeBg_;

	private Switch m_CephPointSwitch;
	/**
	 * Detachable wrapper around m_CephPointSwitch, so updateParentOf3DObjects can move the ceph
	 * points under another owner group.
	 */
	private BranchGroup m_CephPointBg;

	private BranchGroup m_NerveBg;

	/**
	 * Surgical shapes and objects added to the 3D canvas.
	 */
	private Surgery3DObjects surgeryObjects_;

	/**
	 * Cephalometric shapes and objects added to the 3D canvas.
	 */
	private Ceph3DObjects cephObjects_;
	/**
	 * Applied as one value to every child bit of the ceph point switch, by
	 * setShowCephalometricPoints and attachCephPoints.
	 */
	protected boolean m_ShowCephPoints = false;

	BranchGroup m_PanoramicBranch;

	/**
	 * Switch for jaw tracking marker spheres; addTrackingMarkerSpheres turns on every child bit
	 * each time it adds one.
	 */
	RxSwitch m_JawTrackingSphereSwitch;

	/**
	 * Set true by initRotationTool and changed only by enableRotationTool; updateGimbal shows the
	 * gimbal only while it is true.
	 */
	private boolean m_RotationToolEnabled;
	private RotationTool3D m_RotationTool = null;
	private TransformGroup m_RotationToolGroup = null;
	/**
	 * Root of the gimbal graph. initRotationTool attaches it to its own Locale, so it sits outside
	 * the scene tree and is not moved by objectGroup.
	 */
	private BranchGroup m_WidgetGroup = null;

	/**
	 * Ten marker groups; index i gets colour m_MarkerColors[i] and shape m_MarkerTypes[i], so all
	 * three arrays must keep the same length because createSTLImportBranchGP walks them together.
	 */
	public TransformGroup[] m_MarkerGroups = new TransformGroup[10];

	public static float[][] m_MarkerColors = {
		{0.8f, 0.2f, 0.2f},	// marker 0
		{0.2f, 0.6f, 0.2f},	// marker 1
		{0.2f, 0.2f, 1.0f},	// marker 2
		{0.8f, 0.8f, 0.2f},	// marker 3
		{0.0f, 0.6f, 0.8f},	// marker 4
		{0.8f, 0.2f, 1.0f},	// marker 5
		{0.6f, 0.6f, 0.6f},	// marker 6
		{1.0f, 0.6f, 0.6f},	// marker 7
		{1.0f, 0.6f, 0.2f},	// marker 8
		{0.2f, 0.4f, 0.8f}};// marker 9

	/**
	 * Shape codes are read in createSTLImportBranchGP, where any value other than 0 or 1 falls
	 * through to a Box.
	 */
	public static int[] m_MarkerTypes = {0, 1, 2, 0, 1, 2, 0, 1, 2, 0};  // 0 = sphere, 1 = cylinder, 2 = box

	/**
	 * used to store planes
	 */
	Switch planeSwitch;
	/**
	 * Re-aimed by changeView on every view change so that it shines along the viewing direction.
	 */
	DirectionalLight m_DirectionalLight;

	/**
	 * The VolRendListener display objects
	 */
	Shape3D m_VoiBoxShape; // the Volume field (grey box)
	/**
	 * Each planar or cross-section shape reads its placement and colour from the matching
	 * ...ValueAttr field whenever an update...Planes method calls setValues.
	 */
	PlanarShape m_XPlane;	// the 3 planes used in the Modul "Explorer"
	PlanarShape m_YPlane;
	PlanarShape m_ZPlane;
	PlanarShape m_CXPlane;
	PlanarShape m_CYPlane;
	PlanarShape m_CZPlane;
	PlanarShape m_SagittalPlane;
	PlanarShape m_AxialPlanePA;
	PlanarShape m_AxialPlaneCA;
	PanoramicShape m_PanoramicPlane;
	/**
	 * Shares m_PanoramicPlaneValueAttr with m_PanoramicPlane; only one of them is shown at a time,
	 * chosen by m_PanoramicAutofocus.
	 */
	PanoramicShape3D m_PanoramicPlane3D;
	CrossSecShape m_CrossSecPlane;
	CrossSecShape m_TangentCrossSecPlane;
	CrossSecShape m_ImplantCentricPlane;
	CrossSecShape m_ImplantCentricTangentPlane;

	/**
	 * Jaw meshes taken from the segmentation controller in updateJaws and only handed back through
	 * the getters.
	 */
	Shape3D upperJawMesh_;
	Shape3D lowerJawMesh_;

	PlanarShape m_AxialTMJPlane;
	CrossSecShape m_RightPAPlane;
	CrossSecShape m_LeftPAPlane;
	CrossSecShape m_RightCrossPlane;
	CrossSecShape m_LeftCrossPlane;

	/**
	 * Its transform is written by both MyMouseTranslate and setGuideOffset. setGuideOffset
	 * replaces only the translation, so a guide offset overwrites any translation made with the
	 * mouse.
	 */
	TransformGroup objectGroup;				// moved by mouse translation and guide offset

	/**
	 * Parent of the measurement switch and of the branch that carries the dynamic attach group and
	 * the volume outline.
	 */
	TransformGroup centerGroup;
	TransformGroup controlWidgetGroup;

	Switch m_ControlWidgetSwitch;

	TransformGroup m_ControlInWorldTfxGrp;

	OrderedGroup m_OrderedControlGroup;

	/**
	 * Shared list of controlled overlays (implants, crowns, IO scans, teeth). updateImplants and
	 * updateSurfaceOverlays each rebuild it while keeping the other's entries, and the
	 * select-state methods add back entries from the current branch maps.
	 */
	Vector<ControlledOverlay3D> m_ControlledImplants = new Vector<ControlledOverlay3D>();
	ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;
	ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;
	Point m_Anchor = new Point(-1, -1);
	boolean m_Controlled = true;

	Group staticAttachGroup;
	/**
	 * Cleared and refilled by setupSceneForRayTraceRendering; it is also the default owner that
	 * updateParentOf3DObjects falls back to when given null.
	 */
	Group m_DynamicAttachGroup;					// All Volume/render and extra plane objects

	/**
	 * The off-screen canvas built by the constructor; its postSwap fills m_DepthRaster whenever
	 * m_CalcDepthComponent is true.
	 */
	public Canvas3D canvas;
	SimpleUniverse universe;
	/**
	 * Set only by createOffScreenCanvas; getCanvasImage dereferences it, so that method must have
	 * run before any image is requested.
	 */
	OffScreenCanvas3D offScreenCanvas3D;

	Context m_Context;

	StringAttr dataFileAttr;

	public boolean m_ShowXPlane = false;
	public boolean m_ShowYPlane = false;
	public boolean m_ShowZPlane = false;
	public boolean m_ShowCXPlane = false;
	public boolean m_ShowCYPlane = false;
	public boolean m_ShowCZPlane = false;
	public boolean m_ShowSagittalPlane = false;
	public boolean m_ShowAxialPAPlane = false;
	public boolean m_ShowAxialCAPlane = false;
	public boolean m_ShowPanoramicPlane = false;
	public boolean m_ShowCrossSecPlane = false;
	public boolean m_ShowTAPlane = false;
	public boolean m_ShowPARPlane = false;
	public boolean m_ShowPALPlane = false;
	public boolean m_ShowCRPlane = false;
	public boolean m_ShowCLPlane = false;

	/**
	 * When true, every frame swapped on the canvas copies its depth buffer into m_DepthRaster, at
	 * the cost of a readback per frame.
	 */
	public boolean m_CalcDepthComponent = false;

	ToggleAttr coordSysAttr;

	ToggleAttr voiBoxAttr;
	/**
	 * False means parallel projection; createPickRay builds a different ray for each mode based on
	 * this value.
	 */
	ToggleAttr perspectiveAttr;
	private boolean m_ShowMeasurements;
	private boolean m_ShowNerves;
	private boolean m_ShowImplants;

	/**
	 * Public attributes registered in m_Context by initContext; callers toggle them directly.
	 */
	public ToggleAttr pseudoAttr;
	public ToggleAttr showOverlaysAttr;
	public ToggleAttr showOverlayListAttr;
	DoubleAttr transparencyAttr;

	CoordAttr viewPtAttr;
	ChoiceAttr displayAxisAttr;
	/**
	 * Default threshold values 1024 and 2048 are set by initContext; the maximum grey value is
	 * replaced by the image maximum in setRawImage.
	 */
	IntAttr m_ThresholdAttr;
	IntAttr m_Threshold2Attr;
	IntAttr m_MaxGreyAttr;

	/**
	 * Each PlanarShapeAttr carries a colour with alpha 50, a position vector and two direction
	 * vectors. The shapes copy them only when update...Planes runs, so changing an attribute has
	 * no visible effect until then.
	 */
	public PlanarShapeAttr m_XPlaneValueAttr;
	public PlanarShapeAttr m_YPlaneValueAttr;
	public PlanarShapeAttr m_ZPlaneValueAttr;
	public PlanarShapeAttr m_CXPlaneValueAttr;
	public PlanarShapeAttr m_CYPlaneValueAttr;
	public PlanarShapeAttr m_CZPlaneValueAttr;
	public PlanarShapeAttr m_SagittalPlaneValueAttr;
	public PlanarShapeAttr m_AxialPAPlaneValueAttr;
	public PlanarShapeAttr m_AxialCAPlaneValueAttr;
	public PanoramicShapeAttr m_PanoramicPlaneValueAttr;
	public CrossSecShapeAttr m_CrossSecPlaneValueAttr;
	public CrossSecShapeAttr m_TangentCrossSecPlaneValueAttr;
	public CrossSecShapeAttr m_ImplantCentricPlaneValueAttr;
	public CrossSecShapeAttr m_ImplantCentricTangentPlaneValueAttr;
	public PlanarShapeAttr m_AxialTMJPlaneValueAttr;
	public CrossSecShapeAttr m_RightPAPlaneValueAttr;
	public CrossSecShapeAttr m_LeftPAPlaneValueAttr;
	public CrossSecShapeAttr m_RightCrossPlaneValueAttr;
	public CrossSecShapeAttr m_LeftCrossPlaneValueAttr;

	/**
	 * Nerve shapes keyed by id; createNerveSTL uses only the first one the enumeration returns.
	 */
	Hashtable<Integer, NerveShape> m_Nerves = new Hashtable<Integer, NerveShape>();

	/**
	 * Replaced by reference in updateImplants, so this renderer shares the caller's map rather
	 * than a copy; resetImage swaps in a fresh map instead of clearing it.
	 */
	Hashtable<Integer, RxBranchGroup> m_ImplantBranches = new Hashtable<Integer, RxBranchGroup>();

	HashMap<Integer, RxBranchGroup> m_IOScanBranches = new HashMap<Integer, RxBranchGroup>();

	HashMap<Integer, RxBranchGroup> m_ToothBranches = new HashMap<Integer, RxBranchGroup>();

	HashMap<Integer, RxBranchGroup> m_NerveBranches = new HashMap<Integer, RxBranchGroup>();

	/**
	 * Region id to shape. updateRegions compares this map with the incoming models to decide which
	 * shapes to remove, recolour or create.
	 */
	HashMap<Integer, RegionShape> m_Regions = new HashMap<Integer, RegionShape>();

	/**
	 * Holds at most the upper and then the lower jaw branch; null branches are never added.
	 */
	Vector<RxBranchGroup> m_JawBranches = new Vector<RxBranchGroup>();

	ArrayList<BranchGroup> m_CephPointBranches = new ArrayList<BranchGroup>();

	Hashtable<String, STLObjectJ3D> m_StlCache = new Hashtable<String, STLObjectJ3D>();
	Hashtable<String, Shape3D> m_Shape3DCache = new Hashtable<String, Shape3D>();

	/**
	 * OrderedGroup inside the dynamic attach group that carries m_TfxGroupRendering, so overlays
	 * added through getOverlayGroup get the rendering transform.
	 */
	OrderedGroup m_OverlayGroup;
	BranchGroup m_BranchGroupRendering;
	/**
	 * Holds the inverse axis permutation set in setupSceneForRayTraceRendering; setRawImage later
	 * replaces it with a scale of numFrames times pixelSize.
	 */
	TransformGroup m_TfxGroupRendering;
	TransformGroup m_TfxGroupOverlays;

	/**
	 * Black by default; onQuickshot switches it to white and back, which needs the colour-write
	 * capability set in createSceneGraph.
	 */
	Background m_Background;

	/**
	 * Largest of the three image dimensions, set by setImageParameters; updateAnnotations flips z
	 * against it.
	 */
	int m_CubeVoxelSize;
	double m_CubePixelSize;

	TransparencyAttributes ta;

	Point m_PreviousMousePoint = null;
	/**
	 * While true, updateSwitches returns at once without touching any switch.
	 */
	boolean restorePending;

	BranchGroup m_Scene;		// root of the scene graph

	LinkedList<Point> ctrlPnts;

	/**
	 * Rotation and tilt are in radians; changeView turns them about Z and Y respectively.
	 */
	double m_Rotation;
	double m_Tilt;
	double m_Scale = 1.0;
	/**
	 * Only x is used, as the cut value added to the eye distance in changeView; -0.8 is the start
	 * value, restored by resetImage.
	 */
	Vector3d m_Trans = new Vector3d(-0.8, 0, 0);

	/**
	 * Offset of -0.5 per axis, so the unscaled control volume runs from -0.5 to 0.5, a unit cube
	 * centred on the origin.
	 */
	private static Vector3f m_TextureRenderingOffset = new Vector3f(-0.5f, -0.5f, -0.5f);
	/**
	 * Static and mutated in place by updateControllableVolume and setRawImage, so every renderer
	 * instance shares these two corner points.
	 */
	private static Point3d m_ControlVolMin = new Point3d(m_TextureRenderingOffset.x, m_TextureRenderingOffset.y, m_TextureRenderingOffset.z);
	private static Point3d m_ControlVolMax = new Point3d(1.0 + m_TextureRenderingOffset.x, 1.0 + m_TextureRenderingOffset.y, 1.0 + m_TextureRenderingOffset.z);

	MouseWheelListener m_MouseWL = null;
	MouseAdapter m_MouseListener = null;
	MouseMotionAdapter m_MouseMotionListener = null;

	private ImageController m_ImageController;
	private ActionController m_ActionController;

	/**
	 * Type 1 gives axis-permuted, pixel-size-scaled placement in createSceneGraph, updateRegions
	 * and updateAnnotations; other types normalise by the volume size.
	 */
	private int m_RendererType;
	public boolean m_CreateImplantControls = true;
	private BoundingSphere m_Bounds;
	private boolean altIsDown_ = false;

	/**
	 * Colour lookup table passed unchanged to the Context by initContext; the Context decides how
	 * the entries are used.
	 */
	static final int[] defcolors =
	{
		-16777216, -16711423, -16645887, -16580095, -16514559, -16448766, -16383230,
		-16317693, -16251901, -16186364, -16120572, -16055036, -15989243, -15923707, -15857914, -15792378,
		-15726586, -15661049, -15595257, -15529720, -15463928, -15398392, -15332599, -15267063, -15201271,
		-15135734, -15069942, -15004405, -14938613, -14873076, -14807284, -14741748, -14675955, -14610419,
		-14544627, -14479090, -14413298, -14347761, -14281969, -14216433, -14150896, -14085104, -14019567,
		-13953775, -13888238, -13822446, -13756910, -13691117, -13625581, -13559789, -13494252, -13428460,
		-13362923, -13297131, -13231595, -13165802, -13100266, -13034473, -12968937, -12903145, -12837608,
		-12771816, -12706279, -12640487, -12574950, -12509158, -12443622, -12377829, -12312293, -12246500,
		-12180708, -12115172, -12049379, -11983843, -11918050, -11852258, -11786722, -11720929, -11655393,
		-11589600, -11524064, -11458272, -11392479, -11326943, -11261150, -11195358, -11129822, -11064029,
		-10998237, -10932700, -10866908, -10801372, -10735579, -10669787, -10604250, -10538458, -10472666,
		-10407129, -10341337, -10275544, -10210008, -10144216, -10078423, -10012887, -9947094, -9881302, -9815766,
		-9749973, -9684181, -9618388, -9552852, -9487060, -9421267, -9355731, -9289938, -9224146, -9158354,
		-9092817, -9027025, -8961232, -8895696, -8829904, -8764111, -8698319, -8632526, -8566990, -8501198,
		-8435405, -8369869, -8304076, -8238284, -8172492, -8106699, -8041163, -7975370, -7909578, -7844042,
		-7777993, -7712457, -7646664, -7580872, -7515336, -7449543, -7383751, -7317958, -7252422, -7186374,
		-7120837, -7055045, -6989252, -6923460, -6857668, -6792131, -6726339, -6660546, -6594754, -6529218,
		-6463169, -6397633, -6331840, -6266048, -6200256, -6134719, -6068671, -6003134, -5937086, -5871550,
		-5805757, -5739965, -5674172, -5608636, -5542588, -5477051, -5411259, -5345466, -5279674, -5213882,
		-5148089, -5082553, -5016504, -4950968, -4885176, -4819383, -4753591, -4687798, -4622006, -4556214,
		-4490421, -4424372, -4358577, -4292784, -4226734, -4160684, -4094889, -4028839, -3963045, -3896739,
		-3830944, -3764894, -3699100, -3633050, -3566999, -3500949, -3434899, -3369105, -3303054, -3237004,
		-3170953, -3105159, -3039108, -2973315, -2907008, -2841213, -2775163, -2709113, -2643062, -2577011,
		-2510961, -2444911, -2378859, -2313065, -2246759, -2180708, -2114913, -2048862, -1982556, -1916761,
		-1850710, -1784659, -1718609, -1652558, -1586507, -1520200, -1454150, -1388355, -1322304, -1255997,
		-1189946, -1123895, -1058101, -991793, -925742, -859691, -793385, -727333, -661282, -595487, -529180,
		-463130, -397078, -331027, -264720, -198669, -132617, -66566, -259 };

	/**
	 * Off-screen canvas created by the renderer
	 */
	public static Canvas3D RenderInitOffScreenCanvas3D = null;
	/**
	 * Chosen once by the first constructor and reused by every later instance.
	 */
	private static GraphicsConfiguration m_bestConfig = null;
	/**
	 * Picks geometry over the whole root branch with zero tolerance and returns the node plus the
	 * closest intersection point; jawSegmentClicked relies on both.
	 */
	private PickCanvas m_PickCanvas;
	/**
	 * Recreated by postSwap whenever the canvas width or height changes, so readers must fetch it
	 * again after a resize.
	 */
	public Raster m_DepthRaster;
	RawImage m_RawImage;

	/**
	 * Size Downscale Factor in every dimension (GUI)
	 */
	volatile int m_RendererFactor;
	/**
	 * Factor for limiting the Texturesize (GUI)
	 */
	volatile int m_TexFactor;
	/**
	 * the distance between two z-Slices in the xy-Plane
	 */
	double m_SpaceVal;
	/**
	 * the max number of z Slices
	 */
	int m_MaxZ;

	/**
	 * Implant id to sleeve group. It is null until the first addSleeve and set back to null by
	 * removeSleeves.
	 */
	HashMap<Integer, BranchGroup> m_Sleeves;

	/**
	 * addPlanePoint delegates to this plane and clears it once the plane returns its point list.
	 */
	private PlaneModel m_CurrentSurgeryPlane;

	/**
	 * Constructor
	 */
	public CubeRenderer(ImageController imageController, ActionController actionController, int rendererType,
						Canvas3D icanvas, SimpleUniverse iuniverse) {
		// Delegates with implant controls enabled. m_ActionController must be set before
		// initRotationTool, because that method logs it and registers a model-change listener on
		// it; the five-argument constructor leaves both the controller and the gimbal null.
		this(imageController, rendererType, icanvas, iuniverse, true);
		m_ActionController = actionController;
		initRotationTool();
	}

	/**
	 * Constructor
	 */
	public CubeRenderer(ImageController imageController, int rendererType,
						Canvas3D icanvas, SimpleUniverse iuniverse, boolean createImplantControls) {
		// The OrderedGroup, Context and helper objects are created first because initContext and
		// the scene setup below call into them.
		m_ImageController = imageController;
		m_RendererType = rendererType;
		m_OverlayGroup = new OrderedGroup();
		m_Context = new Context();

		// Both helpers must exist before initContext, which calls their initContext, and before
		// setupSceneForRayTraceRendering, which lets them add their own branches.
		cephObjects_ = new Ceph3DObjects();
		surgeryObjects_ = new Surgery3DObjects(this);

		// GraphicsConfigTemplate3D with default settings asks the default screen device for its
		// best Java 3D configuration.
		if (m_bestConfig == null)
		{
			GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();
			m_bestConfig = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(gct3d);
		}

		if (canvas != null && universe != null)
		{
			canvas = icanvas;
			universe = iuniverse;
		} else
		{
			// Rendering canvas created off-screen (second argument true) with the shared
			// configuration; its postSwap override can copy the depth buffer after each swapped
			// frame.
			canvas = new Canvas3D(m_bestConfig, true) {
				DepthComponentInt m_DepthComponent;
				@Override
				public void postSwap()
				{
					super.postSwap();
					if (m_CalcDepthComponent)
					{
						
						int w = canvas.getWidth();
						int h = canvas.getHeight();
						// The depth component and raster are built again only when the size
						// changes; an 800 by 600 canvas keeps reusing the same buffers until it is
						// resized.
						if (m_DepthComponent == null || m_DepthComponent.getWidth() != w ||
								m_DepthComponent.getHeight() != h)
						{
							m_DepthComponent = new DepthComponentInt(w, h);
							m_DepthComponent.setCapability(DepthComponentInt.ALLOW_DATA_READ);
							m_DepthRaster = new Raster(
								new Point3f( 0.0f, 0.0f, 0.0f ),
								Raster.RASTER_DEPTH,
								0, 0, // srcOffsetx, srcOffsetY,
								w, h, // Width, Height
								null, // Image component,
								m_DepthComponent );
						}
						// Reads the depth values of the frame just swapped into m_DepthRaster,
						// whose read capability was set when it was created.
						getGraphicsContext3D().readRaster(m_DepthRaster);
					}
				}
			};

			// Published in the static field, so each new renderer overwrites the canvas seen
			// there.
			RenderInitOffScreenCanvas3D = canvas;

			// A second, on-screen canvas exists only to construct the SimpleUniverse and is not
			// kept in a field.
			Canvas3D unicanvas = new Canvas3D(m_bestConfig, false);
			universe = new SimpleUniverse(unicanvas);
		}
		m_CreateImplantControls = createImplantControls;
		// initContext must run before the scene is built: the plane shapes are made from the
		// attribute objects it creates, and createSceneGraph reads the volume outline from
		// m_Volume.
		initContext();
		setupSceneForRayTraceRendering();
	}

	/**
	 * Creates a picking ray from the eye through the given canvas pixel.
	 * @param canvas The Java3D drawing canvas.
	 * @param x X-coordinate in canvas.
	 * @param y Y-coordinate in canvas.
	 * @return the picking ray
	 */
	private PickRay createPickRay(Canvas3D canvas, int x, int y) {
		// With parallel projection all rays share one direction, so the ray origin is moved per
		// pixel instead; with perspective the origin stays at the eye and the direction varies.
		boolean isParallelProjection = !perspectiveAttr.getValue();

		Point3d eye_pos = new Point3d();
		Point3d mouse_pos = new Point3d();
		Vector3d direction = null;

		canvas.getCenterEyeInImagePlate(eye_pos);
		canvas.getPixelLocationInImagePlate(x, y, mouse_pos);

		if (isParallelProjection) {
			double width = canvas.getScreen3D().getPhysicalScreenWidth();
			// Physical size of one canvas pixel: for example a 0.5 wide physical screen over a
			// 1000 pixel canvas gives 0.0005 per pixel.
			double pixelSize = width / canvas.getSize().getWidth();

			Transform3D viewTransform = new Transform3D();
			universe.getViewingPlatform().getViewPlatformTransform().getTransform(viewTransform);
			Matrix4d matrix = new Matrix4d();
			viewTransform.get(matrix);

			// Pixel offset from the canvas centre with y turned upward; x = 600 on a 1000 wide
			// canvas gives xpos = 100, so the origin lies 100 pixels right of centre.
			double xpos = x - canvas.getSize().getWidth() / 2;
			double ypos = canvas.getSize().getHeight() / 2 - y;
			eye_pos.x = xpos * pixelSize;
			eye_pos.y = ypos * pixelSize;
			eye_pos.z = 0;

			// Moves that image-plate point into the world with the view platform transform.
			viewTransform.transform(eye_pos);

			// The negated third column of the view transform is the view's -Z axis in world
			// coordinates, the direction every parallel ray points.
			direction = new Vector3d(-matrix.m02, -matrix.m12, -matrix.m22);
		} else {
			// In perspective both the eye and the pixel are moved into the virtual world, and the
			// ray runs from the eye through the pixel.
			Transform3D motion = new Transform3D();
			canvas.getImagePlateToVworld(motion);
			motion.transform(eye_pos);
			motion.transform(mouse_pos);

			direction = new Vector3d(mouse_pos);
			direction.sub(eye_pos);
		}

		return new PickRay(eye_pos, direction);
	}

	/**
	 * Refreshes all controlled shapes.
	 */
	public void refreshControlledShapes() {
		for (int i = 0; i < m_ControlledImplants.size(); i++)
			m_ControlledImplants.get(i).refresh();
	}

	public void resetAxisRenderer() {
		m_Axis2DRenderer.reset();
	}

	public BufferedImage getCanvasImage() {
		// update "canvas location" (not size or offscreen size)
		Point loc = canvas.getLocationOnScreen();
		offScreenCanvas3D.setOffScreenLocation(loc);
		Dimension dim = canvas.getSize();
		dim.width *= OFF_SCREEN_SCALE;
		dim.height *= OFF_SCREEN_SCALE;
		if(dim.width > 0 && dim.height > 0) {
			BufferedImage bImage = offScreenCanvas3D.doRender(dim.width, dim.height);
			return bImage;
		}

		// A canvas with zero width or height, for example one not yet laid out, yields a 1 by 1
		// RGB image instead of a render.
		return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
	}


	/*
	 * Instantiate the attributes of the context used by rendering.
	 */
	void initContext()
	{
		// Attributes are registered in m_Context in this order; most are also kept in fields so
		// other methods can read them without a lookup.
		coordSysAttr = new ToggleAttr("Coord Sys", true);
		m_Context.addAttr(coordSysAttr);

		voiBoxAttr = new ToggleAttr("Volume boundaries", false); 
		m_Context.addAttr(voiBoxAttr);

		perspectiveAttr = new ToggleAttr("Perspective", false);
		// initially used parallel projection, not perspective.
		m_Context.addAttr(perspectiveAttr);

		pseudoAttr = new ToggleAttr("Pseudo", false);
		m_Context.addAttr(pseudoAttr);

		showOverlayListAttr = new ToggleAttr("Show Overlay list", false);
		m_Context.addAttr(showOverlayListAttr);

		// These three flags are plain fields, not Context attributes, and all start true.
		m_ShowMeasurements = true;
		m_ShowNerves = true;
		m_ShowImplants = true;

		transparencyAttr = new DoubleAttr("Transparency", 5.0);
		m_Context.addAttr(transparencyAttr);

		viewPtAttr = new CoordAttr("View Pt", new Point3d());
		m_Context.addAttr(viewPtAttr);

		m_ThresholdAttr = new IntAttr("Threshold", 1024);
		m_Context.addAttr(m_ThresholdAttr);

		m_Threshold2Attr = new IntAttr("Threshold2", 2048);
		m_Context.addAttr(m_Threshold2Attr);

		m_MaxGreyAttr = new IntAttr("MaxGreyValue", 255);
		m_Context.addAttr(m_MaxGreyAttr);

		// The helpers add their own attributes to their own state after the core ones are
		// registered.
		if (surgeryObjects_ != null)
			surgeryObjects_.initContext();

		if (cephObjects_ != null)
			cephObjects_.initContext();

		// The plane value attributes are kept only as fields and never added to the Context; the
		// create...PlaneBranchGP methods build their shapes from them.
		m_XPlaneValueAttr = new PlanarShapeAttr("X Values", new Color(210, 0, 0, 50), new RxVector3(0.5, 0.0, 1.0), new RxVector3(0.0, 0.0, 1.0), new RxVector3(0.0, 1.0, 0.0));
		m_YPlaneValueAttr = new PlanarShapeAttr("Y Values", new Color(0, 210, 0, 50), new RxVector3(0.0, 0.5, 1.0), new RxVector3(0.0, 0.0, 1.0), new RxVector3(1.0, 0.0, 0.0));
		m_ZPlaneValueAttr = new PlanarShapeAttr("Z Values", new Color(30, 60, 200, 50), new RxVector3(0.0, 0.0, 0.5), new RxVector3(0.0, 1.0, 0.0), new RxVector3(1.0, 0.0, 0.0));

		m_CXPlaneValueAttr = new PlanarShapeAttr("CX Values", new Color(210, 0, 0, 50), new RxVector3(0.5, 0.0, 1.0), new RxVector3(0.0, 0.0, 1.0), new RxVector3(0.0, 1.0, 0.0));
		m_CYPlaneValueAttr = new PlanarShapeAttr("CY Values", new Color(0, 210, 0, 50), new RxVector3(0.0, 0.5, 1.0), new RxVector3(0.0, 0.0, 1.0), new RxVector3(1.0, 0.0, 0.0));
		m_CZPlaneValueAttr = new PlanarShapeAttr("CZ Values", new Color(30, 60, 200, 50), new RxVector3(0.0, 0.0, 0.5), new RxVector3(0.0, 1.0, 0.0), new RxVector3(1.0, 0.0, 0.0));

		m_SagittalPlaneValueAttr = new PlanarShapeAttr("Sagittal Values", new Color(210, 0, 0, 50), new RxVector3(0.5, 0.0, 1.0), new RxVector3(0.0, 0.0, 1.0), new RxVector3(0.0, 1.0, 0.0));
		m_AxialPAPlaneValueAttr = new PlanarShapeAttr("Axial Values PA", new Color(30, 60, 200, 50), new RxVector3(0.0, 0.0, 0.5), new RxVector3(0.0, 1.0, 0.0), new RxVector3(1.0, 0.0, 0.0));
		m_AxialCAPlaneValueAttr = new PlanarShapeAttr("Axial Values CA", new Color(30, 60, 200, 50), new RxVector3(0.0, 0.0, 0.5), new RxVector3(0.0, 1.0, 0.0), new RxVector3(1.0, 0.0, 0.0));
		m_PanoramicPlaneValueAttr = new PanoramicShapeAttr("Panoramic Values", new Color(0, 210, 0, 50), null, 0, 0, 0.0);
		m_CrossSecPlaneValueAttr = new CrossSecShapeAttr("Cross Sec Values", new Color(210, 0, 0, 50), null, 0.0, 0, 0, 0.0);
		m_TangentCrossSecPlaneValueAttr = new CrossSecShapeAttr("Tangent Cross Sec Values", new Color(255, 0, 255, 50), null, 0.0, 0, 0, 0.0);
		m_ImplantCentricPlaneValueAttr = new CrossSecShapeAttr("Implant centric Values", new Color(210, 0, 0, 50), null, 0.0, 0, 0, 0.0);
		m_ImplantCentricTangentPlaneValueAttr = new CrossSecShapeAttr("Implant centric tangent Values", new Color(0, 204, 255, 50), null, 0.0, 0, 0, 0.0);

		m_AxialTMJPlaneValueAttr = new PlanarShapeAttr("Axial TMJ Values", new Color(30, 60, 200, 50), new RxVector3(0.0, 0.0, 0.5), new RxVector3(0.0, 1.0, 0.0), new RxVector3(1.0, 0.0, 0.0));
		m_RightPAPlaneValueAttr = new CrossSecShapeAttr("Right PA Values", new Color(0, 210, 0, 50), null, 0.0, 0, 0, 0.0);
		m_LeftPAPlaneValueAttr = new CrossSecShapeAttr("Left PA Values", new Color(0, 210, 0, 50), null, 0.0, 0, 0, 0.0);
		m_RightCrossPlaneValueAttr = new CrossSecShapeAttr("Right Cross Values", new Color(210, 0, 0, 50), null, 0.0, 0, 0, 0.0);
		m_LeftCrossPlaneValueAttr = new CrossSecShapeAttr("Left Cross Values", new Color(210, 0, 0, 50), null, 0.0, 0, 0, 0.0);

		m_Context.setColorLookupTable(defcolors);

		// An existing volume keeps its object and only has its data reset; otherwise a new Volume
		// is created that shares m_Context.
		if (m_Volume != null)
		{
			if (m_Volume.hasData())
			{
			}
			m_Volume.resetData();

		} else
		{
			m_Volume = new Volume(m_Context);
		}

	}

    public Axis2DRenderer getAxis2DRenderer()
    {
    	return m_Axis2DRenderer;
    }

    public Volume getVolume()
    {
    	return m_Volume;
    }

    public Context getContext()
    {
    	return m_Context;
    }

	/*
	 * Build the scene graph and attach all dynamic branch groups.
	 */
	void setupSceneForRayTraceRendering()
	{
		// ALLOW_DETACH lets the owner of the returned scene detach it later.
		m_Scene = createSceneGraph();
		m_Scene.setCapability(BranchGroup.ALLOW_DETACH);

		// Clear previous scene for attaching.
		clearAttach();
		// The order of these addChild calls fixes the child indices inside m_DynamicAttachGroup.
		m_DynamicAttachGroup.addChild(createNerveBranchGP());
		m_DynamicAttachGroup.addChild(createImplantBranchGP());
		m_DynamicAttachGroup.addChild(createIOScanBranchGP());
		m_DynamicAttachGroup.addChild(createToothBranchGP());
		m_DynamicAttachGroup.addChild(createJawBranchGP());

		m_DynamicAttachGroup.addChild(createRegionBranchGP());
		m_DynamicAttachGroup.addChild(createSTLImportBranchGP());
		m_DynamicAttachGroup.addChild(createOverlayBranchGP());
		m_DynamicAttachGroup.addChild(createMarkerSphereBranchGP());
		m_DynamicAttachGroup.addChild(createJawSegmentationLimitingShapeBranchGP());

		m_DynamicAttachGroup.addChild(createCephPointBranchGP());
		
		// The surgery and ceph helpers append their own branches after the core ones.
		if (surgeryObjects_ != null)
			surgeryObjects_.setupSceneForRayTraceRendering(m_DynamicAttachGroup);

		if (cephObjects_ != null) 
			cephObjects_.setupSceneForRayTraceRendering(m_DynamicAttachGroup);
		
		// Ceph points and helper objects start out owned by the dynamic attach group;
		// updateParentOf3DObjects can move them later.
		currentOwner_ = m_DynamicAttachGroup;

		m_OverlayGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_READ);
		m_OverlayGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);
		m_OverlayGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
		Transform3D tfx = new Transform3D();
		// The matrix maps (x, y, z) to (y, z, x); its inverse maps (a, b, c) to (c, a, b), so the
		// point (1, 0, 0) under the rendering group ends up at (0, 1, 0).
		Matrix3d matrix = new Matrix3d(
				0.0, 1.0, 0.0,
				0.0, 0.0, 1.0,
				1.0, 0.0, 0.0);
		matrix.invert();
		tfx.set(matrix);
		m_TfxGroupRendering = new TransformGroup(tfx);
		m_BranchGroupRendering = new BranchGroup();
		// Children capabilities let callers add and remove overlay nodes through getOverlayGroup
		// after the scene is live.
		m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_DETACH);
		m_TfxGroupRendering.addChild(m_BranchGroupRendering);
		m_OverlayGroup.addChild(m_TfxGroupRendering);
		m_DynamicAttachGroup.addChild(m_OverlayGroup);

		// Plane shapes
		OrderedGroup og = new OrderedGroup();
		// The OrderedGroup renders the plane groups in this fixed order: explorer, panoramic, TMJ,
		// compare.
		og.addChild(createExplorerPlaneBranchGP());
		og.addChild(createPanoramicPlaneBranchGP());
		og.addChild(createTMJPlaneBranchGP());
		og.addChild(createComparePlaneBranchGP());
		m_DynamicAttachGroup.addChild(og);
		// Puts every controlled shape already in the list into BCP swing control mode.
		setSwingControlMode();
	}

	public BranchGroup getScene()
	{
		return m_Scene;
	}

	public BranchGroup getOverlayGroup()
	{
		return m_BranchGroupRendering;
	}

	private OffScreenCanvas3D createOffScreenCanvas(Canvas3D onScreenCanvas3D)
	{
		//Return the graphics configuration that closest matches the default graphics configuration.
		GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
		// Double buffering is marked unnecessary because the off-screen canvas never presents
		// frames on screen.
		template.setDoubleBuffer(GraphicsConfigTemplate3D.UNNECESSARY);
		GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);

		// Create an offscreen canvas to the one that's on screen
		offScreenCanvas3D = new OffScreenCanvas3D(gc, true);

		// Screen3D is an object that lists various screen attributes; pixel size etc.
		Screen3D sOn = onScreenCanvas3D.getScreen3D();
		Screen3D sOff = offScreenCanvas3D.getScreen3D();

		// Set offScreenCanvas' Screen3D to follow onScreenCanvas's Screen3D.
		Dimension dim = sOn.getSize();
		// The off-screen Screen3D copies the on-screen pixel size and physical size, scaled by
		// OFF_SCREEN_SCALE, so both canvases keep the same pixel-to-metre ratio.
		dim.width *= OFF_SCREEN_SCALE;
		dim.height *= OFF_SCREEN_SCALE;
		sOff.setSize(dim);
		sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth() * (double) OFF_SCREEN_SCALE);
		sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight() * (double) OFF_SCREEN_SCALE);

		// Make sure the offscreen canvas shares the universe.
		universe.getViewer().getView().addCanvas3D(offScreenCanvas3D);
		return offScreenCanvas3D;
	}

	public void changeView(int viewKey)
	{
		// Value 2 chooses the side (-90 or +90 degrees), value 1 shifts it by 30 degrees, value 4
		// chooses tilt +30 or -30. For example key 0 gives rotation 120 and tilt -30, key 7 gives
		// rotation -60 and tilt 30.
		double r = 0.0;
		double t = 0.0;

		if((viewKey & 2) != 0)
		{
			r += -90.0;
			if((viewKey & 1) != 0)
			{
				r += 30.0;
			} else
			{
				r += -30.0;
			}
		} else
		{
			r += 90.0;
			if((viewKey & 1) != 0)
			{
				r += -30.0;
			} else
			{
				r += 30.0;
			}
		}
		if((viewKey & 4) != 0)
		{
			t += 30.0;
		} else
		{
			t += -30.0;
		}

		// Converted to radians and stored in the ImageController, so a later updateViewOperations
		// reads back the same values.
		m_Rotation = r * Math.PI / 180.0;
		m_Tilt = t * Math.PI / 180.0;

		m_ImageController.setRendRotation(m_Rotation);
		m_ImageController.setRendTilt(m_Tilt);

		changeView();
	}

	public void updateViewOperations()
	{
		// All view state is pulled from the ImageController; the cut value goes into m_Trans.x and
		// changes the eye distance in changeView.
		m_Rotation = m_ImageController.getRendRotation();
		m_Tilt = m_ImageController.getRendTilt();
		double cut = m_ImageController.getRendCut();
		m_Trans.x = cut;
		m_Scale = m_ImageController.getRendScale();
		Vector3d translation = m_ImageController.getRendTranslation();

		// The mouse behaviour gets the same translation, so the next drag continues from it
		// instead of jumping back.
		m_MouseTranslate.setTranslation(translation);
		updateControllableVolume(translation);

		changeView();
	}

	public void setTranslation(Vector3d translation)
	{
		m_ImageController.setRendTranslation(translation);
		updateControllableVolume(translation);
	}

	private void updateControllableVolume(Vector3d translation) {
		// The box is rebuilt from the base offset on every call, moved by half the translation and
		// then doubled. A translation x of 0.2 gives min x = (-0.5 + 0.1) * 2 = -0.8 and max x =
		// (0.5 + 0.1) * 2 = 1.2.
		double ctrlVolScale = 2.0;

		m_ControlVolMin.set(m_TextureRenderingOffset.x, m_TextureRenderingOffset.y, m_TextureRenderingOffset.z);
		m_ControlVolMax.set(1.0 + m_TextureRenderingOffset.x, 1.0 + m_TextureRenderingOffset.y, 1.0 + m_TextureRenderingOffset.z);

		m_ControlVolMin.x += translation.x / 2.0;
		m_ControlVolMin.y += translation.y / 2.0;
		m_ControlVolMin.z += translation.z / 2.0;
		m_ControlVolMax.x += translation.x / 2.0;
		m_ControlVolMax.y += translation.y / 2.0;
		m_ControlVolMax.z += translation.z / 2.0;

		m_ControlVolMin.scale(ctrlVolScale);
		m_ControlVolMax.scale(ctrlVolScale);

		// Static on ControlledShape3D, so the limit applies to every controlled shape, not only to
		// this renderer's.
		ControlledShape3D.setControllableVolume(m_ControlVolMin, m_ControlVolMax);
	}

	public void onQuickshot(boolean on)
	{
		if(on)
		{
			m_Background.setColor(new Color3f(Color.WHITE));
		} else
		{
			m_Background.setColor(new Color3f(Color.BLACK));
		}

	}

	/*
	 * Recompute the view transform from the current rotation, tilt, cut and scale.
	 */
	public void changeView()
	{
		double transx = m_Trans.x;
		// Scale and cut together set the eye distance. Scale 1 gives help = (100 - 90) * 0.005 =
		// 0.05; with the default cut of -0.8, transx = -0.75 and the eye sits 1.25 from the
		// origin.
		double help = (100.0 * m_Scale - 30.0 - 60.0) * 0.005;
		transx += help;
		// The clamp keeps the eye at least 0.01 in front of the origin, so lookAt never gets an
		// eye that coincides with the target point.
		if (transx <= -1.99)
			transx = -1.99;
		Point3d eyePoint = new Point3d(2.0 + transx, 0, 0);

		Transform3D tm = new Transform3D();
		// The eye is first tilted about Y, which lifts it out of the XY plane, and then turned
		// about the vertical Z axis; swapping these two steps would give a different eye position.
		tm.rotY(m_Tilt);
		tm.transform(eyePoint, eyePoint);

		Transform3D rm = new Transform3D();
		rm.rotZ(m_Rotation);
		rm.transform(eyePoint, eyePoint);

		Transform3D viewTransform = new Transform3D();
		// lookAt gives the world-to-eye transform with Z up; inverting it gives the view platform
		// transform.
		viewTransform.lookAt(eyePoint, new Point3d(0,0,0), new Vector3d(0,0,1));
		viewTransform.invert();

		viewTransform.setScale(m_Scale);

		// Point the directional light behind the eyepoint and pointed at the object (same as view)
		Matrix3f viewMatrix = new Matrix3f();
		Vector3f newDirection = new Vector3f();
		viewTransform.get(viewMatrix);
		viewMatrix.getColumn(2, newDirection);
		newDirection.negate();
		m_DirectionalLight.setDirection(newDirection);

		universe.getViewingPlatform().getViewPlatformTransform().setTransform(viewTransform);

	}

	public void setImageParameters(int xSize, int ySize, int zSize, int rendererFactor, int textureQuality, double pixelSize)
	{
		// The largest of the three dimensions is later used as the z flip height in
		// updateAnnotations.
		m_CubeVoxelSize = Math.max(xSize, Math.max(ySize, zSize));
		m_CubePixelSize = pixelSize;
		m_RendererFactor = rendererFactor;
		// Texture quality 2 on images wider than 256 voxels halves textures (factor 2) and forces
		// renderer factor 1; every other case uses texture factor 1.
		switch (textureQuality) {
		case 2: {
			if (xSize > 256) {
				m_TexFactor = 2;
				m_RendererFactor = 1;
			} else {
				m_TexFactor = 1;
			}
			break;
		}
		default:
		{
			m_TexFactor =1;
		}
		}

		// The division is an integer division done before the conversion to double, so xSize 401
		// with factor 2 gives 200, not 200.5; it uses the parameter, not the possibly overridden
		// m_RendererFactor.
		double xDim = xSize/rendererFactor;
		double yDim = ySize/rendererFactor;
		double zDim = zSize/rendererFactor;
		m_SpaceVal = xDim;
		if (yDim > m_SpaceVal) {
			m_SpaceVal = yDim;
		}
		if (zDim > m_SpaceVal) {
			m_SpaceVal = zDim;
		}
		// Final slice spacing is 1 / (floor(xDim) / m_TexFactor); for xSize 512, factor 1 and
		// texture factor 2 that is 1 / 256.
		m_SpaceVal = 1.0/((Math.floor(xDim))/m_TexFactor);

		m_MaxZ = (int) Math.floor(zDim);
	}

	public void setRawImage(RawImage rawImage, int rendererFactor, int textureQuality, double pixelSize) {
		// Loaded flags are cleared and texture arrays dropped so that the axis renderer rebuilds
		// every texture from the new data instead of reusing old ones.
		if (rawImage != null && m_Axis2DRenderer.m_First > 1) {
			m_Axis2DRenderer.m_First = 1;
		}
		m_Axis2DRenderer.m_XAxisLoaded = false;
		m_Axis2DRenderer.m_YAxisLoaded = false;
		m_Axis2DRenderer.m_ZAxisLoaded = false;
		m_Axis2DRenderer.m_TextureVolume.m_XTexLoaded = false;
		m_Axis2DRenderer.m_TextureVolume.m_YTexLoaded = false;
		m_Axis2DRenderer.m_TextureVolume.m_ZTexLoaded = false;
		m_Axis2DRenderer.m_TextureVolume.xTextures = null;
		m_Axis2DRenderer.m_TextureVolume.yTextures = null;
		m_Axis2DRenderer.m_TextureVolume.zTextures = null;

		// rawImage is dereferenced from here on, so a null image fails at this point.
		m_MaxGreyAttr.set(rawImage.getMaxValue());
		m_Context.initialize();
		// Data is handed over as height, width and frame count, in that argument order.
		m_Volume.setRawData(rawImage.getData16(), rawImage.getHeight(), rawImage.getWidth(), 
				rawImage.getNumFrames(), rendererFactor, textureQuality);

		m_RawImage = rawImage;
		m_RendererFactor = rendererFactor;
		m_Axis2DRenderer.reloadNeeded = true;

		Transform3D tfxRendering = new Transform3D();
		// The rendering group is scaled by numFrames times pixelSize and the overlay group by the
		// inverse; 400 frames at 0.2 give 80 and 1/80.
		tfxRendering.setScale(rawImage.getNumFrames() * pixelSize);
		m_TfxGroupRendering.setTransform(tfxRendering);
		Transform3D tfxOverlay = new Transform3D();
		tfxOverlay.setScale(1.0/(rawImage.getNumFrames() * pixelSize));
		m_TfxGroupOverlays.setTransform(tfxOverlay);

		// The control volume goes back to the unshifted box from -1 to 1 on each axis; any earlier
		// view translation is dropped.
		double ctrlVolScale = 2.0;
		m_ControlVolMin.set(m_TextureRenderingOffset.x, m_TextureRenderingOffset.y, m_TextureRenderingOffset.z);
		m_ControlVolMax.set(1.0 + m_TextureRenderingOffset.x, 1.0 + m_TextureRenderingOffset.y, 1.0 + m_TextureRenderingOffset.z);
		m_ControlVolMin.scale(ctrlVolScale);
		m_ControlVolMax.scale(ctrlVolScale);

		ControlledShape3D.setControllableVolume(m_ControlVolMin, m_ControlVolMax);
		// Switches and explorer planes are refreshed last because they depend on the attribute
		// values just updated.
		updateSwitches();
		updateExplorerPlanes();
	}

	public HashMap<Integer, RegionShape> getRegions()
	{
		return m_Regions;
	}

	/*
	 * Remove all objects and reset the volume.
	 */
	public void resetImage() {
		// A null key removes every measurement group, whatever UI key it belongs to.
		clearMeasurementAnnos(null);

		// ImplantObjects
		m_ImplantSwitch.removeAllChildren();
		m_IOScanSwitch.removeAllChildren();
		m_ToothSwitch.removeAllChildren();
		m_JawsSwitch.removeAllChildren();
		m_CephPointSwitch.removeAllChildren();
		m_JawTrackingSphereSwitch.removeAllChildren();

		// Fresh maps are assigned instead of clearing the old ones, so maps passed in earlier by
		// callers are left unchanged.
		m_ImplantBranches = new Hashtable<Integer, RxBranchGroup>();
		m_ToothBranches = new HashMap<Integer, RxBranchGroup>();
		m_CephPointBranches = new ArrayList<BranchGroup>();
		m_IOScanBranches = new HashMap<Integer, RxBranchGroup>();

		if (cephObjects_ != null)
			cephObjects_.resetImage();

		if (surgeryObjects_ != null)
			surgeryObjects_.resetImage();

		m_NerveSwitch.removeAllChildren();
		m_Nerves = new Hashtable<Integer, NerveShape>();

		if (m_RegionSwitch != null)
			m_RegionSwitch.removeAllChildren();
		m_Regions = new HashMap<Integer, RegionShape>();

		removeOverlays();
		m_ControlledImplants.clear();
		m_Regions = new HashMap<Integer, RegionShape>();

		m_JawBranches = new Vector<RxBranchGroup>();

		// The cut value goes back to -0.8 and is pushed to the ImageController so both hold the
		// same value.
		m_Trans = new Vector3d(-0.8, 0, 0);
		m_ImageController.setRendCut(m_Trans.x);
		m_Context.initialize();
		m_Volume.resetData();
		updateSwitches();
	}

	public void removeOverlays()
	{
		m_OverlaySwitch.removeAllChildren();
	}

	public void updateExplorerPlanes()
	{
		m_XPlane.setValues(m_XPlaneValueAttr);
		m_YPlane.setValues(m_YPlaneValueAttr);
		m_ZPlane.setValues(m_ZPlaneValueAttr);
	}

	public void updateComparePlanes()
	{
		m_CXPlane.setValues(m_CXPlaneValueAttr);
		m_CYPlane.setValues(m_CYPlaneValueAttr);
		m_CZPlane.setValues(m_CZPlaneValueAttr);
	}

	public void updatePanoramicPlanes()
	{
		boolean changed = false;
		m_SagittalPlane.setValues(m_SagittalPlaneValueAttr);
		m_AxialPlanePA.setValues(m_AxialPAPlaneValueAttr);
		m_AxialPlaneCA.setValues(m_AxialCAPlaneValueAttr);

		// Cross-section shapes are updated only when their attribute differs from what they show;
		// the implant-centric tangent plane is refreshed together with the implant-centric plane.
		if (m_CrossSecPlane.changed(m_CrossSecPlaneValueAttr))
		{
			m_CrossSecPlane.setValues(m_CrossSecPlaneValueAttr);
			changed = true;
		}
		if (m_TangentCrossSecPlane.changed(m_TangentCrossSecPlaneValueAttr))
		{
			m_TangentCrossSecPlane.setValues(m_TangentCrossSecPlaneValueAttr);
			changed = true;
		}
		if (m_ImplantCentricPlane.changed(m_ImplantCentricPlaneValueAttr))
		{
			m_ImplantCentricPlane.setValues(m_ImplantCentricPlaneValueAttr);
			m_ImplantCentricTangentPlane.setValues(m_ImplantCentricTangentPlaneValueAttr);
			changed = true;
		}

		m_PanoramicPlane.setValues(m_PanoramicPlaneValueAttr);
	}

	public void updatePanoramicAutofocusPlane()
	{
		m_PanoramicPlane3D.setValues(m_PanoramicPlaneValueAttr);
	}

	public void updateTMJPlanes()
	{
		m_AxialTMJPlane.setValues(m_AxialTMJPlaneValueAttr);
		m_RightPAPlane.setValues(m_RightPAPlaneValueAttr);
		m_LeftPAPlane.setValues(m_LeftPAPlaneValueAttr);
		m_RightCrossPlane.setValues(m_RightCrossPlaneValueAttr);
		m_LeftCrossPlane.setValues(m_LeftCrossPlaneValueAttr);
	}

	private void removeNerve(Integer nerveId)
	{
		// Every child of the nerve switch must be a BranchGroup with a non-null name; only the
		// first child named with the id is removed.
		m_Nerves.remove(nerveId);
		String ids = nerveId.toString();
		int cnt = m_NerveSwitch.numChildren();
		for(int i = 0; i < cnt; i++)
		{
			BranchGroup nbg = (BranchGroup) m_NerveSwitch.getChild(i);
			if(nbg.getName().equals(ids))
			{
				m_NerveSwitch.removeChild(nbg);
				break;
			}
		}
	}

	public Shape3D getUpperJawMesh() {
		return upperJawMesh_;
	}

	public Shape3D getLowerJawMesh() {
		return lowerJawMesh_;
	}

	/**
	 * Update jaws from segmentation data.
	 * @param container
	 */
	public void updateJaws(JawSegmentationController container) {
		// The branches are read before the meshes are stored; the meshes are only kept for the
		// getters.
		RxBranchGroup upperJaw = container.getUpperJawBranch();
		RxBranchGroup lowerJaw = container.getLowerJawBranch();

		upperJawMesh_ = container.getUpperJawMesh();
		lowerJawMesh_ = container.getLowerJawMesh();

		// Detach old jaws.
		if (m_JawBranches != null)
			detachJaws();

		// Create new jaws
		m_JawBranches = new Vector<RxBranchGroup>();
		// Null jaws are skipped, so the vector holds zero, one or two branches.
		if (upperJaw != null)
		    m_JawBranches.add(upperJaw);
		if (lowerJaw != null)
			m_JawBranches.add(lowerJaw);
		attachJaws();
	}

	/*
	 * Attach jaws to rendering.
	 *
	 * @return true if any jaw was attached
	 */
	public boolean attachJaws() {
		boolean change = false;
		// Mask bits are set only for branches that attachToParent reports as changed; bits of
		// children already attached keep their value.
		BitSet mask = m_JawsSwitch.getChildMask();
		for (RxBranchGroup bg : m_JawBranches) {
			if (bg.attachToParent(m_JawsSwitch)) {
				change = true;

				int index = m_JawsSwitch.indexOfChild(bg);
				if (index >= 0) {
					mask.set(index, bg.isVisible());
				}
			}
		}
		m_JawsSwitch.setChildMask(mask);
		return change;
	}

	/**
	 * Detaches jaws from rendering, i.e. remove them from rendering.
	 *
	 * @return true if any jaw was detached
	 */
	public boolean detachJaws() {
		boolean changed = false;
		for (RxBranchGroup bg : m_JawBranches) {
			if (bg.detachParent())
				changed = true;
		}
		return changed;
	}


	public void onPanoramicTypeChange(boolean set)
	{
		m_PanoramicAutofocus = set;

		// Bit 4 shows the planar panoramic shape, bits 5 and 6 the 3D surface and its wire frame;
		// the autofocus flag picks one side.
		BitSet bitsetPC = m_PanoramicPlaneSwitch.getChildMask();
		bitsetPC.set(4, m_ShowPanoramicPlane && !m_PanoramicAutofocus);
		bitsetPC.set(5, m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitsetPC.set(6, m_ShowPanoramicPlane && m_PanoramicAutofocus);
		m_PanoramicPlaneSwitch.setChildMask(bitsetPC);
	}

	public void onShowExplorerPlanes(boolean showX, boolean showY, boolean showZ)
	{
		// clearOtherSwitches hides every plane group that does not belong to key "E", and then
		// only the three explorer bits are set.
		clearOtherSwitches("E");

		m_ShowXPlane = showX;
		m_ShowYPlane = showY;
		m_ShowZPlane = showZ;

		BitSet bitsetX = m_ExplorerPlaneSwitchX.getChildMask();
		bitsetX.set(0, m_ShowXPlane);
		m_ExplorerPlaneSwitchX.setChildMask(bitsetX);

		BitSet bitsetY = m_ExplorerPlaneSwitchY.getChildMask();
		bitsetY.set(0, m_ShowYPlane);
		m_ExplorerPlaneSwitchY.setChildMask(bitsetY);

		BitSet bitsetZ = m_ExplorerPlaneSwitchZ.getChildMask();
		bitsetZ.set(0, m_ShowZPlane);
		m_ExplorerPlaneSwitchZ.setChildMask(bitsetZ);
	}

	public void onShowPanoramicPlanes(boolean showSagittal, boolean showPanoramic, boolean showAxial)
	{
		// Bits 2, 3 and 7 to 9 belong to the cross-section view and are forced off here.
		clearOtherSwitches("P");

		m_ShowAxialPAPlane = showAxial;
		m_ShowSagittalPlane = showSagittal;
		m_ShowPanoramicPlane = showPanoramic;

		BitSet bitsetPC = m_PanoramicPlaneSwitch.getChildMask();
		bitsetPC.set(0, m_ShowSagittalPlane);
		bitsetPC.set(1, m_ShowAxialPAPlane);
		bitsetPC.set(2, false);	// m_ShowAxialCAPlane
		bitsetPC.set(3, false);	// m_ShowCrossSecPlane
		bitsetPC.set(4, m_ShowPanoramicPlane && !m_PanoramicAutofocus);
		bitsetPC.set(5, m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitsetPC.set(6, m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitsetPC.set(7, false);
		bitsetPC.set(8, false);
		bitsetPC.set(9, false);
		m_PanoramicPlaneSwitch.setChildMask(bitsetPC);
	}

	public void onShowCrossSectionPlanes(boolean showCrossSec, boolean showPanoramic, boolean showAxial,
			boolean showTangentCrossSec, boolean implantCentric)
	{
		clearOtherSwitches("C");
		m_ShowAxialCAPlane = showAxial;
		m_ShowCrossSecPlane = showCrossSec;
		m_ShowPanoramicPlane = showPanoramic;

		BitSet bitsetPC = m_PanoramicPlaneSwitch.getChildMask();
		bitsetPC.set(0, false);
		bitsetPC.set(1, false);
		bitsetPC.set(2, m_ShowAxialCAPlane);
		// Implant-centric mode swaps the plain cross-section (bit 3) and its tangent (bit 7) for
		// the implant-centric pair (bits 8 and 9). With showCrossSec and implantCentric both true,
		// bits 8 and 9 are on and 3 and 7 off.
		bitsetPC.set(3, m_ShowCrossSecPlane && !implantCentric);
		bitsetPC.set(4, m_ShowPanoramicPlane && !m_PanoramicAutofocus);
		bitsetPC.set(5, m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitsetPC.set(6, m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitsetPC.set(7, m_ShowCrossSecPlane && showTangentCrossSec && !implantCentric);
		bitsetPC.set(8, m_ShowCrossSecPlane && implantCentric);
		bitsetPC.set(9, m_ShowCrossSecPlane && implantCentric);
		m_PanoramicPlaneSwitch.setChildMask(bitsetPC);
	}

	public void onShowTMJPlanes(boolean showCrossSecs, boolean showPAs, boolean showAxial)
	{
		clearOtherSwitches("T");

		m_ShowTAPlane = showAxial;
		m_ShowPARPlane = showPAs;
		m_ShowPALPlane = showPAs;
		m_ShowCRPlane = showCrossSecs;
		m_ShowCLPlane = showCrossSecs;

		BitSet bitsetT = m_TMJPlaneSwitch.getChildMask();
		bitsetT.set(0, m_ShowTAPlane);
		bitsetT.set(1, m_ShowPARPlane);
		bitsetT.set(2, m_ShowPALPlane);
		bitsetT.set(3, m_ShowCRPlane);
		bitsetT.set(4, m_ShowCLPlane);
		m_TMJPlaneSwitch.setChildMask(bitsetT);
	}

	public void clearOtherSwitches(String uiKey)
	{
		// A null key hides every group. Otherwise each group stays only if the key belongs to it
		// according to Constant3D; the panoramic switch is shared by the panoramic and
		// cross-section keys.
		if(uiKey == null || !Constant3D.keyOfExplorer(uiKey))
		{
			BitSet bitsetX = m_ExplorerPlaneSwitchX.getChildMask();
			bitsetX.set(0, false);
			m_ExplorerPlaneSwitchX.setChildMask(bitsetX);

			BitSet bitsetY = m_ExplorerPlaneSwitchY.getChildMask();
			bitsetY.set(0, false);
			m_ExplorerPlaneSwitchY.setChildMask(bitsetY);

			BitSet bitsetZ = m_ExplorerPlaneSwitchZ.getChildMask();
			bitsetZ.set(0, false);
			m_ExplorerPlaneSwitchZ.setChildMask(bitsetZ);
		}

		if(uiKey == null || !Constant3D.keyOfTMJ(uiKey))
		{
			BitSet bitsetT = m_TMJPlaneSwitch.getChildMask();
			bitsetT.clear();
			m_TMJPlaneSwitch.setChildMask(bitsetT);
		}

		if(uiKey == null || !Constant3D.keyOfSuperimpose(uiKey))
		{
			BitSet bitsetC = m_ComparePlaneSwitch.getChildMask();
			bitsetC.clear();
			m_ComparePlaneSwitch.setChildMask(bitsetC);
		}

		if(uiKey == null || (!Constant3D.keyOfPanoramic(uiKey) && !Constant3D.keyOfCrossSec(uiKey)))
		{
			BitSet bitsetC = m_PanoramicPlaneSwitch.getChildMask();
			bitsetC.clear();
			m_PanoramicPlaneSwitch.setChildMask(bitsetC);
		}
	}

	public void onShowComparePlanes(boolean showX, boolean showY, boolean showZ)
	{
		// Each of these calls first clears every group except its own, and the last one ("T") also
		// clears the compare switch, so the compare bits below start from an empty mask.
		onShowExplorerPlanes(false, false, false);
		onShowPanoramicPlanes(false, false, false);
		onShowCrossSectionPlanes(false, false, false, false, false);
		onShowTMJPlanes(false, false, false);

		m_ShowCXPlane = showX;
		m_ShowCYPlane = showY;
		m_ShowCZPlane = showZ;

		BitSet bitsetC = m_ComparePlaneSwitch.getChildMask();
		bitsetC.set(0, m_ShowCXPlane);
		bitsetC.set(1, m_ShowCYPlane);
		bitsetC.set(2, m_ShowCZPlane);
		m_ComparePlaneSwitch.setChildMask(bitsetC);
	}

	public void onShowNerves(boolean show)
	{
		// In module "SU" the call is ignored completely, including the stored flag.
		if(m_SelectedModule == null || !m_SelectedModule.equals("SU"))
		{
			if(show)
			{
				// CHILD_ALL and CHILD_NONE override the per-branch mask kept by attachNerves until
				// the switch is put back into mask mode.
				m_NerveSwitch.setWhichChild(Switch.CHILD_ALL);
			} else
			{
				m_NerveSwitch.setWhichChild(Switch.CHILD_NONE);
			}
			m_ShowNerves = show;
		}
	}

	public void setSelectedModule(String module)
	{
		m_SelectedModule = module;
		// Measurements are shown again under the new module key, using the last requested
		// visibility.
		onShowMeasurements(m_ShowMeasurements, m_SelectedModule);
	}
	
	public void onShowMeasurements(boolean show, String currentUI)
	{
		if(show)
		{
			/* SU and CEPHU don't show measurements in 3D. */
			if(currentUI.equals("SU") || currentUI.equals("CEPHU")) return;

			boolean showNone = true;
			BitSet mask = m_MeasurementSwitch.getChildMask();
			int cnt = m_MeasurementSwitch.numChildren();
			// With no module selected, showNone stays true and every measurement group is hidden.
			if(m_SelectedModule != null)
			{
				for(int i = 0; i < cnt; i++)
				{
					Node n = m_MeasurementSwitch.getChild(i);
					if(n instanceof BranchGroup)
					{
						BranchGroup bg = (BranchGroup) n;
						// Every child must have a non-null name, set by updateAnnotations to its
						// UI key; exactly the matching groups are shown.
						if(bg.getName().equals(currentUI))
						{
							mask.set(i, true);
							showNone = false;
						} else
						{
							mask.set(i, false);
						}
					}
				}
			}
			if(showNone)
			{
				mask.clear();
			}
			m_MeasurementSwitch.setChildMask(mask);
			// Regions follow the measurement setting: all shown with measurements and all hidden
			// without them.
			m_RegionSwitch.setWhichChild(Switch.CHILD_ALL);
		} else
		{
			BitSet mask = m_MeasurementSwitch.getChildMask();
			mask.clear();
			m_MeasurementSwitch.setChildMask(mask);
			m_RegionSwitch.setWhichChild(Switch.CHILD_NONE);
		}
		m_ShowMeasurements = show;
	}

	public void onShowImplants(boolean show)
	{
		if(show)
		{
			// Switching to CHILD_ALL or CHILD_NONE overrides the per-branch mask set by
			// onImplantVisibilityChange.
			m_ImplantSwitch.setWhichChild(Switch.CHILD_ALL);
		} else
		{
			m_ImplantSwitch.setWhichChild(Switch.CHILD_NONE);
		}
		m_ShowImplants = show;
	}

	public void changeOScanVisibility(int id, boolean visible) {
		for (RxBranchGroup bg : m_IOScanBranches.values()) {
			int bgId = bg.getId();
			// An id of 0 acts as a wildcard and changes every scan.
			if (id == 0 || bgId == id) {
				bg.setVisible(visible);
			}
		}
	}

	public void changeToothVisibility(int[] ids, boolean visible) {	
		// Each id is checked against every tooth branch; an array holding 0 changes all teeth.
		for (int id: ids) {
			for (RxBranchGroup bg : m_ToothBranches.values()) {
				int bgId = bg.getId();
				if (id == 0 || bgId == id) {
					bg.setVisible(visible);
				}
			}
		}
	}

	public void onImplantVisibilityChange() {
		BitSet mask = m_ImplantSwitch.getChildMask();
		for (RxBranchGroup bg : m_ImplantBranches.values()) {
			// Branches that are not currently children of the switch return -1 and are skipped.
			int index = m_ImplantSwitch.indexOfChild(bg);
			if (index >= 0)
				mask.set(index, bg.isVisible());
		}
		m_ImplantSwitch.setChildMask(mask);
	}

	public void onIOScanVisibilityChange() {
		// In module "SU" the IO scan mask is not touched.
		if (m_SelectedModule != null && m_SelectedModule.equals("SU"))
			return;
		
		BitSet mask = m_IOScanSwitch.getChildMask();
		for (RxBranchGroup bg: m_IOScanBranches.values()) {
			int index = m_IOScanSwitch.indexOfChild(bg);
			if (index >= 0)
				mask.set(index, bg.isVisible());
		}
		m_IOScanSwitch.setChildMask(mask);
	}

	public void onToothVisibilityChange() {
		BitSet mask = m_ToothSwitch.getChildMask();
		for (RxBranchGroup bg: m_ToothBranches.values()) {
			int index = m_ToothSwitch.indexOfChild(bg);
			if (index >= 0)
				mask.set(index, bg.isVisible());
		}
		m_ToothSwitch.setChildMask(mask);
	}
	
	public void onJawSegmentationVisibilityChange() {
		BitSet mask = m_JawsSwitch.getChildMask();
		for (RxBranchGroup bg: m_JawBranches) {
			int index = m_JawsSwitch.indexOfChild(bg);
			if (index >= 0)
				mask.set(index, bg.isVisible());
		}
		m_JawsSwitch.setChildMask(mask);
	}
	
	public boolean attachIOScans() {
		// Every scan is detached first so all of them are re-added; the mask bit is then written
		// for each attached branch, whether or not attachToParent reported a change.
		for (RxBranchGroup bg: m_IOScanBranches.values()) {
			bg.detachParent();
		}

		BitSet mask = m_IOScanSwitch.getChildMask();
		boolean changed = false;
		for (RxBranchGroup bg: m_IOScanBranches.values()) {
			if (bg.attachToParent(m_IOScanSwitch))
					changed = true;

				int index = m_IOScanSwitch.indexOfChild(bg);
				if (index >= 0)
					mask.set(index, bg.isVisible());

		}
		m_IOScanSwitch.setChildMask(mask);
		return changed;
	}

	public void detachIOScans() {
		for (RxBranchGroup bg: m_IOScanBranches.values()) {
			bg.detachParent();
		}
	}

	public boolean attachTeeth() {
		// As with the scans, teeth are detached and re-attached, and every child's bit is set from
		// the branch's visibility.
		for (RxBranchGroup bg: m_ToothBranches.values()) {
			bg.detachParent();
		}

		BitSet mask = m_ToothSwitch.getChildMask();
		boolean changed = false;
		for (RxBranchGroup bg: m_ToothBranches.values()) {
			if (bg.attachToParent(m_ToothSwitch))
				changed = true;

			int index = m_ToothSwitch.indexOfChild(bg);
			if (index >= 0)
				mask.set(index, bg.isVisible());

		}
		m_ToothSwitch.setChildMask(mask);
		return changed;
	}

	public void detachTeeth() {
		for (RxBranchGroup bg: m_ToothBranches.values()) {
			bg.detachParent();
		}
	}
	
	public void detachImplants() {
		for (RxBranchGroup bg : m_ImplantBranches.values()) {
			bg.detachParent();
		}
	}

	public void detachNerves() {
		for (RxBranchGroup bg : m_NerveBranches.values())
			bg.detachParent();
	}

	public boolean attachImplants() {
		// Null entries are tolerated in the detach pass; the attach pass below dereferences every
		// branch.
		for (RxBranchGroup implantBranch : m_ImplantBranches.values()) {
			if (implantBranch != null)
				implantBranch.detachParent(); // Detach current parent group
		}

		BitSet mask = m_ImplantSwitch.getChildMask();
		boolean changed = false;
		for (RxBranchGroup bg : m_ImplantBranches.values()) {
			if (bg.attachToParent(m_ImplantSwitch))
				changed = true;

			int index = m_ImplantSwitch.indexOfChild(bg);
			if (index >= 0)
				mask.set(index, bg.isVisible());
		}
		m_ImplantSwitch.setChildMask(mask);
		return changed;
	}

	public boolean attachNerves() {
		for (RxBranchGroup bg : m_NerveBranches.values())
			bg.detachParent();

		BitSet mask = m_NerveSwitch.getChildMask();
		boolean changed = false;
		for (RxBranchGroup bg : m_NerveBranches.values()) {
			if (bg.attachToParent(m_NerveSwitch))
				changed = true;

			int index = m_NerveSwitch.indexOfChild(bg);
			if (index >= 0)
				mask.set(index, bg.isVisible());
		}
		m_NerveSwitch.setChildMask(mask);
		return changed;
	}

	public HashMap<Integer, RxBranchGroup> getIOScanDynamicBranchGroups() {
		return m_IOScanBranches;
	}
	
	public void showImplantExtensions(boolean show) {
		for (ControlledShape3D shape : m_ControlledImplants) {
			if (shape instanceof ControlledOverlay3D) {
			    ControlledOverlay3D imp = (ControlledOverlay3D) shape;
				imp.setExtensionVisible(show);
			}
		}
	}

	public void showImplantSafetyArea(boolean show) {
		for (ControlledShape3D shape : m_ControlledImplants) {
			if (shape instanceof ControlledOverlay3D) {
				ControlledOverlay3D imp = (ControlledOverlay3D) shape;
				imp.setSafetyAreaVisible(show);
			}
		}
	}

	public void removeSleeves() {
		// Each stored sleeve group is removed from the implant switch, and the map is dropped so
		// the next addSleeve starts a new one.
		if (m_Sleeves != null) {
			for (BranchGroup bg: m_Sleeves.values()) {
				m_ImplantSwitch.removeChild(bg);
			}
			m_Sleeves =null;
		}
	}

	public void addSleeve(ImplantModel implant, SleeveHolder sleeve) {
		BranchGroup bg = null;
		// The first sleeve creates the map; otherwise an existing sleeve for the same implant is
		// taken out of the switch first, so each implant keeps at most one sleeve.
		if (m_Sleeves == null) {
			m_Sleeves = new HashMap<Integer, BranchGroup>();
		} else {
			bg=m_Sleeves.get(implant.getId());
			if (bg != null) {
				m_ImplantSwitch.removeChild(bg);
			}
		}
		bg = new BranchGroup();
		// ALLOW_DETACH and the children capabilities let this group be removed from the live
		// switch later by removeSleeves or by a replacement.
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

		m_Sleeves.put(implant.getId(), bg);

		// CYLINDER

		Appearance app = RxMeshTools.createImplantAppearance(implant.getColor(), true);
		// Each part gets its own appearance, 50 percent transparent with blended mode.
		TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparency((float) 0.5);
		ta.setTransparencyMode(TransparencyAttributes.BLENDED);
		app.setTransparencyAttributes(ta);

		// Outer wall: radius is half the outer collar diameter, height is the collar height, 100
		// divisions around and 1 along the height.
		Cylinder cyl = new Cylinder((float) (sleeve.collar_diam_outer/2.0), (float) (sleeve.collar_height), Cylinder.GENERATE_NORMALS, 100, 1, app);

		// Shape 0 is the side wall; removeAllChildren detaches the shapes from the Cylinder so the
		// wall can be placed in another group.
		Shape3D bod = cyl.getShape(0);
		cyl.removeAllChildren();
		// Only the first strip is used below; its vertex count sizes every coordinate array that
		// follows.
		TriangleStripArray tsa = (TriangleStripArray) bod.getGeometry();
		int[] strip_counts = new int[tsa.getNumStrips()];
		tsa.getStripVertexCounts(strip_counts);
		for (int sc: strip_counts) RxLogWriter.LOG.debug("STRIP:" + sc);
		float[] coordinates = new float[strip_counts[0]*3];
		tsa.getCoordinates(0, coordinates);
		RxLogWriter.LOG.debug("GEOMETRY:" + bod.getGeometry().getClass().getName() + 
				":" + tsa.getNumStrips() + ":coords:" + coordinates.length);

		// CYLINDER UNDERNEATH MESH

		Appearance app2 = RxMeshTools.createImplantAppearance(implant.getColor(), true);
		TransparencyAttributes ta2 = new TransparencyAttributes();
		ta2.setTransparency((float) 0.5);
		ta2.setTransparencyMode(TransparencyAttributes.BLENDED);
		app2.setTransparencyAttributes(ta2);

		// The inner wall is built twice: the inward-facing copy is the one rendered, the outward
		// copy only supplies vertex coordinates.
		Cylinder cyl2_2 = new Cylinder((float) (sleeve.collar_diam_inner/2.0), (float) (sleeve.collar_height), 
				Cylinder.GENERATE_NORMALS | Cylinder.GENERATE_NORMALS_INWARD, 100, 1, app2);

		Cylinder cyl2 = new Cylinder((float) (sleeve.collar_diam_inner/2.0), (float) (sleeve.collar_height), 
				Cylinder.GENERATE_NORMALS, 100, 1, app2);
		Shape3D bod2 = cyl2.getShape(0);
		cyl2.removeAllChildren();

		Shape3D bod2_2 = cyl2_2.getShape(0);
		cyl2_2.removeAllChildren();

		TriangleStripArray tsa2 = (TriangleStripArray) bod2.getGeometry();
		// Sized from the outer wall's strip, so both walls must be built with the same 100 by 1
		// divisions or the read would not match.
		float[] coordinates2 = new float[strip_counts[0]*3];
		tsa2.getCoordinates(0, coordinates2);
		RxLogWriter.LOG.debug("GEOMETRY:" + bod2.getGeometry().getClass().getName());

		// Angular range of the sleeve opening, in even vertex counts
		
		int maxcc = -1;
		int mincc = -1;

		boolean has_opening = false;
		// A positive position angle means the collar has a gap. Angles become indices out of 100
		// divisions, rounded and then forced even. Example: position 90 and width 36 give 20 and
		// 30; position 45 and width 20 give 10 and 15, and 15 becomes 14.
		if (sleeve.open_angle_pos > 0.0) {
			has_opening = true;
			mincc = (int)((sleeve.open_angle_pos - (sleeve.open_angle_width/2.0))/360.0*100.0+0.5);
			maxcc = (int)((sleeve.open_angle_pos + (sleeve.open_angle_width/2.0))/360.0*100.0+0.5);
			mincc = (int)(mincc/2);
			mincc = (int)(mincc*2);
			maxcc = (int)(maxcc/2);
			maxcc = (int)(maxcc*2);
			RxLogWriter.LOG.debug("sleeve:mincc:" + mincc + ":maxcc:" + maxcc);
		}

		// CIRCLE
		
		float[] top_coordinates = new float[coordinates.length];
		
		// Number of strip triangles, only written to the log.
		int triangles = coordinates.length/3-2;
		
		Vector3d s1 = new Vector3d();
		Vector3d s2 = new Vector3d();
		Vector3d s3 = new Vector3d();
		
		int n = 0;
		// Interleaves the two walls: even j takes the outer vertex j, odd j takes the inner vertex
		// j-1, so consecutive points alternate between the walls and each triple spans the collar
		// face between them.
		for (int i=0,j=0; i < top_coordinates.length; i+=3,j++) {
			if ((j%2) == 0) {
				top_coordinates[i+0] = coordinates[i+0];
				top_coordinates[i+1] = coordinates[i+1];
				top_coordinates[i+2] = coordinates[i+2];
			} else {
				top_coordinates[i+0] = coordinates2[i-3+0];
				top_coordinates[i+1] = coordinates2[i-3+1];
				top_coordinates[i+2] = coordinates2[i-3+2];
			}					
			n++;
		}
		
		// Create TriangleList  (BEGIN)
		
		int count = 0;
		// Triangle i ends at vertex i; since each division holds two vertices, the gap from mincc
		// to maxcc covers triangles 2*mincc up to 2*maxcc-1. With 20 and 30, triangles 40 to 59
		// are left out.
		for (int i=2; i < n; i++) {
			if (has_opening) {
				if ((i >= 2*mincc) && (i < 2*maxcc)) {					
				} else {
					count++;
				}
			} else {
				count++;
			}
		}		
		
		RxLogWriter.LOG.debug("TRIANGLES:" + triangles + ":NORMALS:" + n + ":V:" + strip_counts[0] + ":COUNT:"+count);
		int[] strip_counts2 = new int[1];
		strip_counts2[0] = count;	

		// The strip is unrolled into separate triangles so that a gap can be left in it.
		TriangleArray tsa3 = new TriangleArray(count*3, TriangleArray.COORDINATES | TriangleArray.NORMALS);

		float[] top_coordinates_strip = new float[count*3*3];
		
		int j = 0;
		// This loop must keep exactly the condition of the counting loop, or the array sized from
		// count would overflow; j counts vertices written, three per triangle, so j*3 is the float
		// offset.
		for (int i=2; i < n; i++) {
			if (has_opening) {
				if ((i >= 2*mincc) && (i < 2*maxcc)) {					
				} else {
					top_coordinates_strip[j*3 + 0] = top_coordinates[(i-2)*3 + 0];
					top_coordinates_strip[j*3 + 1] = top_coordinates[(i-2)*3 + 1];
					top_coordinates_strip[j*3 + 2] = top_coordinates[(i-2)*3 + 2];
					
					top_coordinates_strip[j*3 + 3] = top_coordinates[(i-1)*3 + 0];
					top_coordinates_strip[j*3 + 4] = top_coordinates[(i-1)*3 + 1];
					top_coordinates_strip[j*3 + 5] = top_coordinates[(i-1)*3 + 2];
	
					top_coordinates_strip[j*3 + 6] = top_coordinates[(i-0)*3 + 0];
					top_coordinates_strip[j*3 + 7] = top_coordinates[(i-0)*3 + 1];
					top_coordinates_strip[j*3 + 8] = top_coordinates[(i-0)*3 + 2];
					j+=3;
				}
			} else {
				top_coordinates_strip[j*3 + 0] = top_coordinates[(i-2)*3 + 0];
				top_coordinates_strip[j*3 + 1] = top_coordinates[(i-2)*3 + 1];
				top_coordinates_strip[j*3 + 2] = top_coordinates[(i-2)*3 + 2];

				top_coordinates_strip[j*3 + 3] = top_coordinates[(i-1)*3 + 0];
				top_coordinates_strip[j*3 + 4] = top_coordinates[(i-1)*3 + 1];
				top_coordinates_strip[j*3 + 5] = top_coordinates[(i-1)*3 + 2];

				top_coordinates_strip[j*3 + 6] = top_coordinates[(i-0)*3 + 0];
				top_coordinates_strip[j*3 + 7] = top_coordinates[(i-0)*3 + 1];
				top_coordinates_strip[j*3 + 8] = top_coordinates[(i-0)*3 + 2];
				j+=3;
			}
		}

		tsa3.setCoordinates(0, top_coordinates_strip);
		float[] top_normals = new float[count*3*3];
		// Every vertex gets the normal (0, 1, 0), the Y axis along which Java 3D builds its
		// cylinders.
		for (int i=0; i < top_normals.length; i+=3) {
			top_normals[i+0] = 0.0f;
			top_normals[i+1] = 1.0f;
			top_normals[i+2] = 0.0f;
		}
		tsa3.setNormals(0,top_normals);

		// Create TriangleList (END)
		
		Appearance app3 = RxMeshTools.createImplantAppearance(implant.getColor(), true);
		TransparencyAttributes ta3 = new TransparencyAttributes();
		ta3.setTransparency((float) 0.5);
		ta3.setTransparencyMode(TransparencyAttributes.BLENDED);
		app3.setTransparencyAttributes(ta3);

		Shape3D top = new Shape3D(tsa3, app3);

		// An implant without a branch gets no attached sleeve; the method returns here.
		RxBranchGroup rbg = (RxBranchGroup) m_ImplantBranches.get(implant.getId());
		if (rbg == null)
			return;
		ControlledOverlay3D ci3 = (ControlledOverlay3D) rbg.getControlledImplant3D();
		OverlayShape3D storedImplant = (OverlayShape3D) ci3.getImplantShape();
		RxLogWriter.LOG.debug("IMPLANT LENGTH:" + implant.getlength_mm());
		Transform3D tf = new Transform3D();

		// The sleeve centre is lifted along Y by collar offset plus half the collar height plus
		// the implant length; offset 1, height 4 and length 10 give 13.
		tf.setTranslation(new Vector3d(0.0, (sleeve.collar_offset+sleeve.collar_height/2.0+implant.getlength_mm()),0.0));
		TransformGroup tfxGrp2 = new TransformGroup(tf);
		tfxGrp2.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		tfxGrp2.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		tfxGrp2.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		// The OrderedGroup draws inner wall, outer wall and top in this fixed order, which keeps
		// the result of the blended transparency the same from frame to frame.
		OrderedGroup og = new OrderedGroup();
		og.addChild(bod2_2);
		og.addChild(bod);
		og.addChild(top);
		tfxGrp2.addChild(og);
		// The sleeve is placed with the transform that the stored implant shape holds at this
		// moment.
		TransformGroup tfxGrp = new TransformGroup(storedImplant.getImplantTfx());
		tfxGrp.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		tfxGrp.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		tfxGrp.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
			
		tfxGrp.addChild(tfxGrp2);
		bg.addChild(tfxGrp);

		RxBranchGroup rxbg = (RxBranchGroup)m_ImplantBranches.get(implant.getId());
		if(rxbg != null)
		{
			RxLogWriter.LOG.debug("CubeRenderer:addSleeve:adding to implant switch");		
			m_ImplantSwitch.addChild(bg);
		}
	}

	/**
	 * Update the implants ( user objects stored as controlled implants )
	 *
	 */
	public void updateImplants(int currentId,
							   Hashtable<Integer, RxBranchGroup> implantBranches,
							   Hashtable<Integer, RxBranchGroup> surgeryScrewBranches){
		// While ControlledShape3D reports an adjustment in progress the call is dropped, not
		// queued; the caller must repeat it later.
		if(!ControlledShape3D.getAdjustmentDone())
			return;

		// The switch is left empty here; the new branches are put back by attachImplants.
		m_ImplantSwitch.removeAllChildren();
		m_ImplantBranches = implantBranches;

		if (surgeryObjects_ != null) {
			surgeryObjects_.getProModelScrewSwitch().removeAllChildren();
			surgeryObjects_. m_ProModelScrewBranches = surgeryScrewBranches;
		}
	
		Vector<ControlledOverlay3D> newControlledImplants = new Vector<ControlledOverlay3D>();
		Vector<ControlledOverlay3D> newSurgeryScrew = new Vector<ControlledOverlay3D>();
		// In module "SU" implants move to the surgery screw list; surface overlays stay. Every
		// other entry is dropped and re-added from the new branch maps by
		// updateImplantSelectState.
		for(ControlledOverlay3D controlledImp: m_ControlledImplants) {
			if ((controlledImp.isImplant()) && (m_SelectedModule.equals("SU"))) {
				newSurgeryScrew.add(controlledImp);
			} else if (controlledImp.isSurfaceOverlay()) {
				newControlledImplants.add(controlledImp);
			}
		}
		m_ControlledImplants = newControlledImplants;
		surgeryObjects_.m_ControlledImplants = newSurgeryScrew;
		updateImplantSelectState(currentId);
	}

	public void updateImplantSelectState(int currentId) {
		
		// Screw implants
		for (RxBranchGroup implantBranch : surgeryObjects_.m_ProModelScrewBranches.values()) {
			// Each screw branch's controlled overlay is added once and marked selected when its
			// overlay id equals currentId.
			ControlledOverlay3D controlledImplant = implantBranch.getControlledImplant3D();
			if (!surgeryObjects_.m_ControlledImplants.contains(controlledImplant)) {
				surgeryObjects_.m_ControlledImplants.addElement(controlledImplant);
			}
			controlledImplant.setSelected(currentId == controlledImplant.getOverlayID());
		}

		// Other implants
		boolean showBoundingBox = m_ImageController.getModule().getCurrentUI().getUIKey() != "C";
		for (RxBranchGroup implantBranch : m_ImplantBranches.values()) {
			ControlledOverlay3D controlledImplant = implantBranch.getControlledImplant3D();

			if (!m_ControlledImplants.contains(controlledImplant)) {
				m_ControlledImplants.addElement(controlledImplant);
			}

			// The second argument of setSelected also requires showBoundingBox, so only the
			// selected implant can show a bounding box.
			boolean isSelected = currentId == controlledImplant.getOverlayID();
			controlledImplant.setSelected(isSelected, isSelected && showBoundingBox);
		}
	}

	/**
	 * Update surface overlays ( teeth, IOS )
	 *
	 */
	public void updateSurfaceOverlays(int currentId,
									  HashMap<Integer, RxBranchGroup> teethBranches,
									  HashMap<Integer, RxBranchGroup> iosBranches){
		if(!ControlledShape3D.getAdjustmentDone())
			return;

		m_IOScanSwitch.removeAllChildren();
		m_ToothSwitch.removeAllChildren();

		m_IOScanBranches = iosBranches;
		m_ToothBranches = teethBranches;

		Vector<ControlledOverlay3D> newControlledImplants = new Vector<ControlledOverlay3D>();

		// Only non-surface entries are kept; IO scans and teeth are re-added from the new maps by
		// updateSurfaceOverlaySelectState.
		for (ControlledOverlay3D controlledImp: m_ControlledImplants) {
			if (!controlledImp.isSurfaceOverlay()) {
				newControlledImplants.add(controlledImp);
			}
		}

		m_ControlledImplants = newControlledImplants;
		updateSurfaceOverlaySelectState(currentId);
	}
	

	public void updateSurfaceOverlaySelectState(int currentId) {
		// IO Scans
		for (RxBranchGroup implantBranch : m_IOScanBranches.values()) {
			ControlledOverlay3D controlledImplant = implantBranch.getControlledImplant3D();

			if (!m_ControlledImplants.contains(controlledImplant)) {
				m_ControlledImplants.addElement(controlledImplant);
			}
			controlledImplant.setSelected(currentId == controlledImplant.getOverlayID());
		}

		// Teeth
		for (RxBranchGroup implantBranch : m_ToothBranches.values()) {
			ControlledOverlay3D controlledImplant = implantBranch.getControlledImplant3D();

			if (!m_ControlledImplants.contains(controlledImplant)) {
				m_ControlledImplants.addElement(controlledImplant);
			}
			controlledImplant.setSelected(currentId == controlledImplant.getOverlayID());
		}
	}


	public void updateNerves(int currentId, HashMap<Integer, RxBranchGroup> branches) {
		// Like the other update methods, this only empties the switch and stores the map;
		// attachNerves puts the branches in.
		m_NerveSwitch.removeAllChildren();
		m_NerveBranches = branches;
	}

	/**
	 * Activates the given overlay in the action controller.
	 *
	 * @param id
	 * @param type
	 */
	public void setOverlaySelected(int id, OverlayModel.OverlayType type) {
		// Needs m_ActionController, which only the six-argument constructor sets.
		m_ActionController.activateOverlay(id, type);
	}

	/**
	 * Informs model controller about implant repositioning.
	 */
	public void overlayMoved() {
		m_ActionController.notifyModelChange();
	}

	public void updateRegions(HashMap<Integer, RegionModel> regions, double pixelSize, int sizeX, int sizeY, int sizeZ, RotationMatrix rotation)
	{
		// Ids to remove are collected first and removed afterwards, because removing from
		// m_Regions while iterating its key set would break the iterator.
		Set<Integer> set = m_Regions.keySet();
		Iterator<Integer> i = set.iterator();
		Vector<Integer> removeList = new Vector<Integer>();
		while(i.hasNext())
		{
			Integer regionId = (Integer) i.next();
			if(!regions.containsKey(regionId))
			{
				removeList.add(regionId);
			} else
			{
				RegionShape storedRegion = (RegionShape) m_Regions.get(regionId);
				RegionModel regionModel = (RegionModel) regions.get(regionId);

				// Regions whose model reports changed geometry are removed too, and rebuilt in the
				// creation pass below.
				if (regionModel != null
					&& storedRegion.changed(regionModel)) {
					removeList.add(regionId);
				}
			}
		}
		i = removeList.iterator();
		while(i.hasNext())
		{
			Integer regionId = (Integer) i.next();
			removeRegion(regionId);
		}
		set = regions.keySet();
		i = set.iterator();
		boolean create = false;
		while(i.hasNext())
		{
			Integer regionId = (Integer) i.next();
			RegionModel regionModel = (RegionModel) regions.get(regionId);
			create = false;

			// A region that still exists is only recoloured, and only when its colour differs.
			if(m_Regions.containsKey(regionId))
			{
				RegionShape storedRegion = (RegionShape) m_Regions.get(regionId);
				if(storedRegion.colorChanged(regionModel.getColor()))
				{
					storedRegion.changeColor(regionModel.getColor());
				}
			} else
			{
				create = true;
			}
				// A region whose model has no rendering blob is not stored, so every later call
				// tries to create it again.
				if(regionModel != null && create && regionModel.getRendRegionBlob() != null)
				{
					BranchGroup bg = new BranchGroup();
					bg.setName(regionId.toString());
					bg.setCapability(BranchGroup.ALLOW_DETACH);
					// Type 1 draws in pixel-size units with scale 1; other types normalise by the
					// x extent, so pixelSize 0.2 with sizeX 500 gives 1/100.
					float rendScale;
					if (m_RendererType == 1) {
						rendScale = 1;
					} else {
						rendScale = (float) (1.0/(pixelSize*sizeX));
					}

					RegionShape regionShape = new RegionShape(m_RendererType, (float) pixelSize, regionModel);

					regionShape.createShape(regionModel, rendScale, rotation);
					m_Regions.put(regionId, regionShape);
					Transform3D transform = new Transform3D();
					RxVector3 corner = regionModel.getCorner();
					// Type 1 places the corner in scaled units with z flipped against sizeZ: sizeZ
					// 400, z 100 and pixelSize 0.2 give 60. Other types divide by each axis size,
					// so the same z gives 300/400 = 0.75.
					if (m_RendererType == 1) {
						transform.set(regionModel.getRendRotationMatrix());
						transform.setTranslation(new Vector3f(
								(float)(corner.x*pixelSize), 
								(float)(corner.y*pixelSize), 
								(float)((sizeZ-corner.z)*pixelSize)));  // upper edge
					} else {
						transform.set(regionModel.getRendRotationMatrix());
						transform.setTranslation(new Vector3f(
										(float)(corner.x/sizeX), 
										(float)(corner.y/sizeY), 
										(float)((sizeZ-corner.z)/sizeZ)));
					}
					TransformGroup tfxGrp = new TransformGroup(transform);
					tfxGrp.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
					tfxGrp.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
					tfxGrp.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
					tfxGrp.addChild(regionShape.getShape());
					bg.addChild(tfxGrp);
					// The group is named with the region id before compiling, so removeRegion can
					// find it later.
					bg.compile();
					m_RegionSwitch.addChild(bg);
				}
		}
	}

	private void removeRegion(Integer regionId)
	{
		m_Regions.remove(regionId);
		String ids = regionId.toString();
		int cnt = m_RegionSwitch.numChildren();
		for(int i = 0; i < cnt; i++)
		{
			BranchGroup nbg = (BranchGroup) m_RegionSwitch.getChild(i);
			if(nbg.getName().equals(ids))
			{
				m_RegionSwitch.removeChild(nbg);
				break;
			}
		}
	}

	public boolean isAnyControlledImplantSelected()
	{
		if(m_ControlledImplants != null)
		{
			for(int i = 0; i < m_ControlledImplants.size(); i++)
			{
				ControlledOverlay3D ctrlShape = (ControlledOverlay3D) m_ControlledImplants.get(i);
				// Counts only shapes that are selected, live, and either an implant or a generic
				// crown; visibility is not checked here, unlike the two methods below.
				if(ctrlShape.isSelected() && ctrlShape.isLive() &&
					(ctrlShape.isImplant() || ctrlShape.isGenericCrown()))
					return true;
			}
		}
		return false;
	}

	public boolean isAnyControlledIOScanSelected() {
		if(m_ControlledImplants != null) {
			for(int i = 0; i < m_ControlledImplants.size(); i++) {
				ControlledOverlay3D ctrlShape = (ControlledOverlay3D) m_ControlledImplants.get(i);
				if(ctrlShape.isSelected() && ctrlShape.isVisible() && ctrlShape.isLive() && ctrlShape.isDentalModel())
					return true;
			}

		}
		return false;
	}

	public boolean isAnyControlledToothSelected() {
		if (m_ControlledImplants != null) {
			for (int i = 0; i < m_ControlledImplants.size(); i++) {
				ControlledOverlay3D ctrlShape = (ControlledOverlay3D) m_ControlledImplants.get(i);
				if(ctrlShape.isSelected() && ctrlShape.isVisible() && ctrlShape.isLive() && 
						ctrlShape.isSegmentedTooth())
					return true;
			}
		}
		return false;
	}


	/**
	 * Get a vector used for controlling the implant Shapes
	 *
	 * @return A Vector with ControledShapes ( implants and IO_scan shapes )
	 */
	public Vector<ControlledOverlay3D> getControlledShapes(){
		return m_ControlledImplants;
	}

	/**
	 * Get the controlled surgery implant screws
	 *
	 * @return A Vector with the controlled surgery screws
	 */
	public Vector<ControlledOverlay3D> getSurgeryImplantScrews() {
		return surgeryObjects_.m_ControlledImplants;
	}

	/**
	 * Shape3D with geometry read/write capabilities and an empty finalizer.
	 *
	 */
	private class PMShape3D extends Shape3D{

		public PMShape3D(){
			// Read and write capabilities let the geometry be read and replaced after the shape is
			// live.
			super();

			this.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
			this.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		}

		public PMShape3D(Geometry geometry, Appearance appearance){
			super(geometry, appearance);

			this.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
			this.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		}

		@Override
		protected void finalize() {
		}

	}

	public void updateContrastAndBrightness(int contrast, int brightness) {
	}

	public ArrayList<Overlay> getOverlays() {
		ArrayList<Overlay> overlays = new ArrayList<Overlay>();
		// Collects the Overlay user data of every child nested as BranchGroup, TransformGroup,
		// Shape3D; children of any other shape are skipped.
		Enumeration e = m_OverlaySwitch.getAllChildren();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				BranchGroup bg = (BranchGroup) o;
				if(bg.getChild(0) != null && bg.getChild(0) instanceof TransformGroup) {
					TransformGroup tg = (TransformGroup) bg.getChild(0);
					if(tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						Shape3D shape = (Shape3D) tg.getChild(0);
						if(shape.getUserData() != null && shape.getUserData() instanceof Overlay) {
							overlays.add((Overlay) shape.getUserData());
						}
					}
				}
			}
		}
		return overlays;
	}

	public void deleteOverlay(Overlay overlay) {
		Enumeration e = m_OverlaySwitch.getAllChildren();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				BranchGroup bg = (BranchGroup) o;
				if(bg.getChild(0) != null && bg.getChild(0) instanceof TransformGroup) {
					TransformGroup tg = (TransformGroup) bg.getChild(0);
					if(tg.getChild(0) != null &&  tg.getChild(0) instanceof Shape3D) {
						Shape3D shape = (Shape3D) tg.getChild(0);
						if(shape.getUserData() != null && shape.getUserData() instanceof Overlay) {
							Overlay curOverlay = (Overlay) shape.getUserData();
							// Overlays are matched by image id, so a different Overlay object with
							// the same id also counts as a match.
							if (curOverlay.getPfImageID() == overlay.getPfImageID()) {
								m_OverlaySwitch.removeChild(bg);
							}
						}
					}
				}
			}
		}
		System.runFinalization();
	}

	public void addOverlay(SurfaceModel sm) {
		// Nothing is added while no image is available.
		if (m_ImageController.imageAvailable()) {
			RxLogWriter.LOG.debug("CubeRenderer:addOverlay()");
			Overlay overlay = sm.getOverlay();
			Shape3D overlayShape = sm.getShape3D();
			// The Overlay is stored as user data so the lookup methods can find this shape again.
			overlayShape.setUserData(overlay);
			TransformGroup tfxGrp = new TransformGroup();
			tfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			tfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			tfxGrp.addChild(overlayShape);
			// The transform from the ImageController places the surface model in the volume's
			// coordinate space.
			Transform3D tfx = ImageController.getProfaceToCbctTransform( sm, m_ImageController.getCImage());
			tfxGrp.setTransform(tfx);
			BranchGroup bg = new BranchGroup();
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.setCapability(BranchGroup.ALLOW_COLLISION_BOUNDS_READ);
			bg.setCapability(19);
			bg.addChild(tfxGrp);
			bg.compile();
			m_OverlaySwitch.addChild(bg);

			// The index after addChild is used to set this child's mask bit from the model's
			// visibility.
			int indexOfChild = m_OverlaySwitch.indexOfChild(bg);

			BitSet mask = m_OverlaySwitch.getChildMask();
			mask.set(indexOfChild, sm.isVisible());
			m_OverlaySwitch.setChildMask(mask);
		}
	}

	public void updateOverlay(SurfaceModel sm) {
		Overlay overlay = sm.getOverlay();
		Enumeration e = m_OverlaySwitch.getAllChildren();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				BranchGroup bg = (BranchGroup) o;
				if(bg.getChild(0) != null && bg.getChild(0) instanceof TransformGroup) {
					TransformGroup tg = (TransformGroup) bg.getChild(0);
					if(tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						Shape3D shape = (Shape3D) tg.getChild(0);
						if(shape.getUserData() != null && shape.getUserData() instanceof Overlay) {
							Overlay curOverlay = (Overlay) shape.getUserData();
							// Only the first overlay with the same image id is moved and shown or
							// hidden; the method returns right after it.
							if (curOverlay.getPfImageID() == overlay.getPfImageID()) {
								if(shape.getParent() instanceof TransformGroup) {
									TransformGroup tfxGrp = (TransformGroup) shape.getParent();
									Transform3D tfx = ImageController.getProfaceToCbctTransform( sm, m_ImageController.getCImage());
									tfxGrp.setTransform(tfx);
								}
								int indexOfChild = m_OverlaySwitch.indexOfChild(bg);

								BitSet mask = m_OverlaySwitch.getChildMask();
								mask.set(indexOfChild, sm.isVisible());
								m_OverlaySwitch.setChildMask(mask);
								return;
							}
						}
					}
				}
			}
		}
	}

	public void createNerveSTL() {
		try {
			// Only the first nerve returned by the enumeration is used; exceptions are logged and
			// not passed on.
			Enumeration e = m_Nerves.elements();
			if(e.hasMoreElements())
			{
				NerveShape ns = (NerveShape) e.nextElement();
				ns.getSTL();
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	public void createSagittalSTL() {
		try {
			m_SagittalPlane.getSTL();
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	public void updateImage()
	{
		if (!m_Volume.hasData())
			return;
	}

	/*
	 * Reports whether there is nothing to draw, and whether any overlay is visible.
	 */
	public boolean[] hasNoChildrenToDraw() {
		// Returns two flags: whether nothing is visible, and whether any overlay is enabled. An
		// enabled overlay makes both answers final at once.
		boolean nochildren = true;
		boolean has_visible_overlays = false;

		ArrayList<Overlay> overlays = getOverlays();
		if (overlays != null) {
			for (Overlay overlay: overlays) {
				if (overlay.getEnabled() == 1) {
					nochildren = false;
					has_visible_overlays = true;
					break;
				} else 
					continue;  // skip over invisible overlay
			}
		}

		if (!has_visible_overlays) {

			// In "SU" only surgery objects, ceph objects and ceph points count; in "CEPHU" ceph
			// objects, ceph points and the model switches. Any other module walks the long chain
			// below, and the first hit clears nochildren.
			if (m_SelectedModule != null && m_SelectedModule.equals("SU")) {

				if (surgeryObjects_ != null && !surgeryObjects_.noChildren(m_SelectedModule))
					nochildren = false;
				else if (cephObjects_ != null && !cephObjects_.noChildren(m_SelectedModule))
					nochildren = false;
				else if (m_CephPointSwitch.numChildren() > 0 && m_ShowCephPoints)
					nochildren = false;
				
			} else if (m_SelectedModule != null && m_SelectedModule.equals("CEPHU")) {

				if (cephObjects_ != null && !cephObjects_.noChildren(m_SelectedModule))
					nochildren = false;
				else if (m_CephPointSwitch.numChildren() > 0 && m_ShowCephPoints)
					nochildren = false;
				else if (m_NerveSwitch.hasVisibleChildren())
					nochildren = false;
				else if (m_ImplantSwitch.hasVisibleChildren())
					nochildren = false;
				else if (m_IOScanSwitch.hasVisibleChildren())
					nochildren = false;
				else if (m_ToothSwitch.hasVisibleChildren())
					nochildren = false;
				else if (m_JawsSwitch.hasVisibleChildren())
					nochildren = false;
				
			} else if (voiBoxSwitch.getWhichChild() != Switch.CHILD_NONE)
				nochildren = false;
			else if (m_ShowXPlane && !m_ExplorerPlaneSwitchX.getChildMask().isEmpty())
				nochildren = false;
			else if (m_ShowYPlane && !m_ExplorerPlaneSwitchY.getChildMask().isEmpty())
				nochildren = false;
			else if (m_ShowZPlane && !m_ExplorerPlaneSwitchZ.getChildMask().isEmpty())
				nochildren = false;
			else if (((m_ShowSagittalPlane || m_ShowAxialPAPlane ||
					m_ShowAxialCAPlane || m_ShowCrossSecPlane) ||
					m_ShowPanoramicPlane) && (!m_PanoramicPlaneSwitch.getChildMask().isEmpty())) {
				nochildren = false;
			} else if ((m_ShowTAPlane || m_ShowPARPlane
					|| m_ShowPALPlane || m_ShowCRPlane || m_ShowCLPlane)
					&& (!m_TMJPlaneSwitch.getChildMask().isEmpty())) {
				nochildren = false;
			} else if ((m_ShowCXPlane || m_ShowCYPlane || m_ShowCZPlane)
					&& (!m_ComparePlaneSwitch.getChildMask().isEmpty())) {
				nochildren = false;
			} else if (m_MeasurementSwitch.hasVisibleChildren())
				nochildren = false;
			else if (m_RegionSwitch.hasVisibleChildren())
				nochildren = false;
			else if (m_NerveSwitch.hasVisibleChildren())
				nochildren = false;
			else if (m_ImplantSwitch.hasVisibleChildren())
				nochildren = false;
			else if (m_IOScanSwitch.hasVisibleChildren())
				nochildren = false;
			else if (m_ToothSwitch.hasVisibleChildren())
				nochildren = false;
			else if (m_JawsSwitch.hasVisibleChildren())
				nochildren = false;
			else if (m_JawTrackingSphereSwitch.hasVisibleChildren())
				nochildren = false;
			else if (m_CephPointSwitch.numChildren() > 0 && m_ShowCephPoints)
				nochildren = false;
		}
		// Logged at error level so the message is visible even when debug output is filtered.
		if(debug)
			RxLogWriter.LOG.error("CubeRenderer:hasNoChildrenTodraw no java 3d objects to draw? " + nochildren);
		return new boolean[] {nochildren, has_visible_overlays};
	}

	public boolean hasVisibleObjects() {
		boolean[] visibleObj = hasNoChildrenToDraw();

		return !visibleObj[0];
	}

	public void updateSwitches()
	{
		long stime = System.nanoTime();
		// While a restore is pending nothing changes; the caller must call again once it
		// completes.
		if(restorePending)
			return;

		if (coordSysAttr.getValue())
			coordSwitch.setWhichChild(Switch.CHILD_ALL);
		else coordSwitch.setWhichChild(Switch.CHILD_NONE);

		if (voiBoxAttr.getValue())
			voiBoxSwitch.setWhichChild(Switch.CHILD_ALL);
		else voiBoxSwitch.setWhichChild(Switch.CHILD_NONE);

		if(m_SelectedModule != null)
		{
			// Measurements are reapplied only when a module is set, because onShowMeasurements
			// compares the module key.
			onShowMeasurements(m_ShowMeasurements, m_SelectedModule);
		}
		onShowNerves(m_ShowNerves);
		onImplantVisibilityChange();
		onIOScanVisibilityChange();
		onToothVisibilityChange();
		onJawSegmentationVisibilityChange();
		// surgeryObjects_ is dereferenced without a null check, unlike the other helper calls.
		surgeryObjects_.onProModelScrewVisibilityChange();

		double time = (System.nanoTime() - stime);
	}

	BranchGroup createSceneGraph()
	{
		// Builds bgRoot, then objRoot, then scaleGroup, which holds staticAttachGroup and
		// objectGroup; objectGroup holds centerGroup with the measurement switch and the branch
		// for the dynamic attach group and the volume outline. Lights and behaviours hang under
		// objRoot, and the background under bgRoot.
		OrderedGroup objRoot = new OrderedGroup();

		TransformGroup scaleGroup = new TransformGroup();
		Transform3D scaleXform = new Transform3D();
		double scale = 1;
		// Renderer type 1 permutes the axes; the matrix sends (1, 0, 0) to (0, 0, 1). Other types
		// keep the identity.
		if (m_RendererType == 1) {
			scaleXform.set(new Matrix3d(
					0.0, 1.0, 0.0,
					0.0, 0.0, 1.0,
					1.0, 0.0, 0.0)
			);
		}

		scaleXform.setScale(scale);
		scaleGroup.setTransform(scaleXform);
		objRoot.addChild(scaleGroup);
		staticAttachGroup = new Group();
		staticAttachGroup.setCapability(Group.ALLOW_CHILDREN_READ);
		staticAttachGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		staticAttachGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		scaleGroup.addChild(staticAttachGroup);

		objectGroup = new TransformGroup();
		objectGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		objectGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		scaleGroup.addChild(objectGroup);

		centerGroup = new TransformGroup();
		centerGroup.setCapability(Group.ALLOW_CHILDREN_READ);
		centerGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		centerGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		centerGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		centerGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		objectGroup.addChild(centerGroup);

		m_MeasurementSwitch = new RxSwitch(Switch.CHILD_MASK);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

		m_MeasurementSwitch.setName("m_MeasurementSwitch");
		// The OrderedGroup draws measurements before the dynamic content and the volume outline.
		OrderedGroup og = new OrderedGroup();
		BranchGroup bg = new BranchGroup();
		og.addChild(m_MeasurementSwitch);
		og.addChild(bg);
		centerGroup.addChild(og);

		// Group receiving all dynamically attached objects
		m_DynamicAttachGroup = new Group();
		m_DynamicAttachGroup.setCapability(Group.ALLOW_CHILDREN_READ);
		m_DynamicAttachGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_DynamicAttachGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		bg.addChild(m_DynamicAttachGroup);

		coordSwitch = new Switch(Switch.CHILD_ALL);
		coordSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		coordSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		coordSwitch.addChild(new CoordSysTransformGroup(0.2, new Vector3d(-0.1, -0.1, -0.1)));
		coordSwitch.setPickable(false);

		// Volume box outline
		ColoringAttributes color = new ColoringAttributes(0.5f, 0.5f, 0.5f, ColoringAttributes.SHADE_GOURAUD);
		Appearance app = new Appearance();
		app.setColoringAttributes(color);
		// Needs m_Volume, so initContext must have run before the scene graph is built.
		m_VoiBoxShape = new Shape3D(m_Volume.getVoiCoordinates(), app);

		voiBoxSwitch = new Switch(Switch.CHILD_ALL);
		voiBoxSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		voiBoxSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		voiBoxSwitch.addChild(m_VoiBoxShape);
		voiBoxSwitch.setPickable(false);
		bg.addChild(voiBoxSwitch);

		// Lights
		Color3f alColor = new Color3f(0.35f, 0.35f, 0.35f);
		Color3f lColor1 = new Color3f(0.4f, 0.4f, 0.4f);
		Vector3f lDir1 = new Vector3f(0.0f, 0.0f, -1.0f);
		// The huge radius keeps lights and behaviours active wherever the view moves.
		BoundingSphere bounds =
			new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100000.0);

		AmbientLight aLgt = new AmbientLight(alColor);
		aLgt.setInfluencingBounds(bounds);
		m_DirectionalLight = new DirectionalLight(lColor1, lDir1);
		m_DirectionalLight.setCapability(19);
		m_DirectionalLight.setInfluencingBounds(bounds);

		objRoot.addChild(aLgt);

		// Mouse translation drives objectGroup, the same group setGuideOffset writes.
		m_MouseTranslate = new MyMouseTranslate(this);
		m_MouseTranslate.setTransformGroup(objectGroup);
		m_MouseTranslate.setSchedulingBounds(bounds);
		m_MouseTranslate.setFactor(0.0025, 0.005);
		objRoot.addChild(m_MouseTranslate);

		FirstFramesBehavior firstFBehaviour = new FirstFramesBehavior(this);
		firstFBehaviour.setSchedulingBounds(bounds);
		objRoot.addChild(firstFBehaviour);

		ExitKeyBehavior exitBehaviour = new ExitKeyBehavior();
		exitBehaviour.setSchedulingBounds(bounds);
		objRoot.addChild(exitBehaviour);

		BranchGroup bgRoot = new BranchGroup();
		bgRoot.addChild(objRoot);

		// The pick canvas covers the whole returned root, so every pickable node below it can be
		// hit.
		m_PickCanvas = new PickCanvas(canvas, bgRoot);
		m_PickCanvas.setTolerance(0.0f);
		m_PickCanvas.setMode(PickInfo.PICK_GEOMETRY);
		m_PickCanvas.setFlags(PickInfo.NODE | PickInfo.CLOSEST_INTERSECTION_POINT);

		m_Background = new Background(new Color3f(Color.BLACK));
		BoundingSphere sphere =
			new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100000.0);
		m_Background.setApplicationBounds(sphere);
		// Colour read and write capabilities let onQuickshot change the colour while the scene is
		// live.
		m_Background.setCapability(Background.ALLOW_COLOR_WRITE);
		m_Background.setCapability(Background.ALLOW_COLOR_READ);
		bgRoot.addChild(m_Background);

		return bgRoot;
	}

	public void updateAnnotations(Hashtable<CView3d, CAnnotation> annos, double pixelsize, String uiKey)
	{
		// Annotation coordinates are scaled by slice spacing over both factors, e.g. 1/256 with
		// factors 1 and 2 gives 1/512; type 1 uses the pixel size instead. maxZ is the largest
		// dimension, used to flip z.
		double java3DScaling = m_SpaceVal / m_RendererFactor / m_TexFactor;
		int maxZ = m_CubeVoxelSize;
		if (m_RendererType == 1) {
			java3DScaling = pixelsize;
		}

		// A null map returns before anything is cleared, so the existing group for this key stays
		// on screen.
		if(annos == null)
		{
			return;
		}
		double shift = 0.5;
		if (m_RendererFactor == 1)
			shift = 0;
		shift = 1.0 - 1.0/m_RendererFactor;

		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

		try {
			// The old group for this key is removed first; a failure is logged and the new group
			// is built anyway.
			clearMeasurementAnnos(uiKey);
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		}

		DecimalFormat df = new DecimalFormat();

		df.setMinimumFractionDigits(2);
		df.setMaximumFractionDigits(2);
		int annoType =0;
		Enumeration e = annos.keys();
		while (e.hasMoreElements())
		{
			CView3d view = (CView3d) e.nextElement();
			CAnnotation ca = (CAnnotation) annos.get(view);
			annoType = ca.getType();
			// Annotations with fewer than two vertices and types 23, 24 and 25 are skipped.
			if (ca.getVertices() == null || ca.getVertices().size() <= 1 || annoType == 23 || annoType == 24 || annoType == 25) {
				continue;
			}
			RenderingAttributes rendAttr = new RenderingAttributes();
			rendAttr.setDepthBufferEnable(true);
			Color c =  ca.getColor();
			ColoringAttributes color = new ColoringAttributes(c.getRed()/255f,c.getGreen()/255f,c.getBlue()/255f, ColoringAttributes.SHADE_FLAT);

			Appearance annoAppearance = new Appearance();
			LineAttributes la = new LineAttributes(1.0f, LineAttributes.PATTERN_SOLID, false);
			annoAppearance.setLineAttributes(la);
			annoAppearance.setColoringAttributes(color);
			Object[] avs =  ca.getVertices().toArray();
			Point3d[] pointArray;
			// Type 16 repeats the first vertex at the end, closing the outline; four vertices give
			// five points.
			if (annoType == 16) {
				// closed outline
				pointArray = new Point3d[avs.length + 1];
				for(int i = 0; i < avs.length; i++) {
					AnnotationVertex vertex = (AnnotationVertex)avs[i];
					pointArray[i] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				}
				AnnotationVertex vertex = (AnnotationVertex) avs[0];
				pointArray[avs.length] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
			}
			else if (annoType == 18 || annoType == 24 || annoType == 69 || annoType == 70) {
				// box edges
				pointArray = new Point3d[17];
				AnnotationVertex vertex = (AnnotationVertex) avs[0];
				pointArray[0] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[5];
				pointArray[1] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[0];
				pointArray[2] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[1];
				pointArray[3] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[4];
				pointArray[4] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[1];
				pointArray[5] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[2];
				pointArray[6] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[7];
				pointArray[7] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[2];
				pointArray[8] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[3];
				pointArray[9] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[0];
				pointArray[10] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[3];
				pointArray[11] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[6];
				pointArray[12] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[5];
				pointArray[13] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[4];
				pointArray[14] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[7];
				pointArray[15] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				vertex = (AnnotationVertex) avs[6];
				pointArray[16] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
			}

			else if (annoType == 15 || annoType == 17 || annoType == 23) {
				// ellipse or ellipsoid outline
				boolean ellipsoid = (annoType == 17 || annoType == 23);
				if (ellipsoid) {
					pointArray = new Point3d[109];
				} else {
					pointArray = new Point3d[37];
				}

				AnnotationVertex v0 = (AnnotationVertex) avs[0];
				AnnotationVertex v1 = (AnnotationVertex) avs[1];
				AnnotationVertex v3 = (AnnotationVertex) avs[3];

				// Vertex values are divided by 1000 here and multiplied back when the points are
				// stored, so the points keep the same units as the other annotation types.
				double diffx = (v1.getX() - v0.getX())/1000;
				double diffy = (v1.getY() - v0.getY())/1000;
				double diffz = (v1.getZ() - v0.getZ())/1000;

				// Half width is half the v0-to-v1 edge; coinciding vertices give length 0 and NaN
				// directions.
				double halfW = (0.5)*Math.sqrt(diffx*diffx +diffy*diffy +diffz*diffz);
				RxVector3 wdir = new RxVector3(diffx, diffy, diffz);
				wdir = wdir.scale(1.0/wdir.len());

				diffx = (v3.getX() - v0.getX())/1000;
				diffy = (v3.getY() - v0.getY())/1000;
				diffz = (v3.getZ() - v0.getZ())/1000;

				double halfH = (0.5)*Math.sqrt(diffx*diffx +diffy*diffy +diffz*diffz);
				RxVector3 hdir = new RxVector3(diffx, diffy, diffz);
				hdir = hdir.scale(1.0/hdir.len());

				RxVector3 corner = new RxVector3(v0.getX()/1000, v0.getY()/1000, v0.getZ()/1000);
				double step = Math.PI/18.0;

				if (!ellipsoid) {
					for (int i=0; i < 37; i++) {
						// Each point is offset by the half axes so the ellipse fills the rectangle
						// from the corner; i = 0 gives (2*halfW, halfH), the middle of the far
						// width edge.
						double ellipX = halfW*Math.cos(i*step)+halfW;
						double ellipY = halfH*Math.sin(i*step)+halfH;
						RxVector3 tmp = corner.add(wdir.scale(ellipX)).add(hdir.scale(ellipY));
						pointArray[i] = new Point3d(tmp.x*1000.0, tmp.y*1000.0, tmp.z*1000.0);
					}
				} else {

					AnnotationVertex v5 = (AnnotationVertex) avs[5];

					diffx = (v5.getX() - v0.getX())/1000;
					diffy = (v5.getY() - v0.getY())/1000;
					diffz = (v5.getZ() - v0.getZ())/1000;

					double halfD = (0.5)*Math.sqrt(diffx*diffx +diffy*diffy +diffz*diffz);
					RxVector3 ddir = new RxVector3(diffx, diffy, diffz);
					ddir = ddir.scale(1.0/ddir.len());

					// The first ring stops after 80 degrees. The second ring starts at the point
					// the first ring would reach at 90 degrees, and the first ring resumes at 90
					// degrees right after the second ring closes, so all points form one unbroken
					// polyline.
					RxVector3 tmpCorner = corner.add(ddir.scale(halfD));
					for (int i=0; i < 9; i++) {
						double ellipX = halfW*Math.cos(i*step)+halfW;
						double ellipY = halfH*Math.sin(i*step)+halfH;
						RxVector3 tmp = tmpCorner.add(wdir.scale(ellipX)).add(hdir.scale(ellipY));
						pointArray[i] = new Point3d(tmp.x*1000.0, tmp.y*1000.0, tmp.z*1000.0);
					}
					int index = 9;

					tmpCorner = corner.add(wdir.scale(halfW));
					for (int i=0; i < 36; i++) {
						double ellipX = halfH*Math.cos(i*step)+halfH;
						double ellipY = halfD*Math.sin(i*step)+halfD;
						RxVector3 tmp = tmpCorner.add(hdir.scale(ellipX)).add(ddir.scale(ellipY));
						pointArray[index] = new Point3d(tmp.x*1000.0, tmp.y*1000.0, tmp.z*1000.0);
						index++;
					}

					tmpCorner = corner.add(ddir.scale(halfD));
					for (int i=9; i < 36; i++) {
						double ellipX = halfW*Math.cos(i*step)+halfW;
						double ellipY = halfH*Math.sin(i*step)+halfH;
						RxVector3 tmp = tmpCorner.add(wdir.scale(ellipX)).add(hdir.scale(ellipY));
						pointArray[index] = new Point3d(tmp.x*1000.0, tmp.y*1000.0, tmp.z*1000.0);
						index++;
					}

					tmpCorner = corner.add(hdir.scale(halfH));
					// The last ring starts at 0 degrees, the same point where the previous ring's
					// 0-degree position lies next to its 350-degree end, so this joint is
					// continuous as well.
					for (int i=0; i < 37; i++) {
						double ellipX = halfW*Math.cos(i*step)+halfW;
						double ellipY = halfD*Math.sin(i*step)+halfD;
						RxVector3 tmp = tmpCorner.add(wdir.scale(ellipX)).add(ddir.scale(ellipY));
						pointArray[index] = new Point3d(tmp.x*1000.0, tmp.y*1000.0, tmp.z*1000.0);
						index++;
					}
				}
			} else {
				// Every other type keeps its vertices as an open polyline.
				pointArray = new Point3d[avs.length];
				for(int i = 0; i < avs.length; i++) {
					AnnotationVertex vertex = (AnnotationVertex)avs[i];
					pointArray[i] = new Point3d(vertex.getX(), vertex.getY(), vertex.getZ());
				}
			}

			// Each pair of consecutive points becomes one segment of six doubles with z flipped:
			// vertex (10000, 20000, 5000) becomes (10, 20, 5), and with maxZ 400 and scale s it is
			// stored as (10s, 20s, 395s).
			double[] lineCoords = new double[pointArray.length*6];
			for(int i = 0; i < pointArray.length-1; i++) {
				Point3d av1 = pointArray[i];
				double x1 = av1.x/1000.0;
				double y1 = av1.y/1000.0;
				double z1 = av1.z/1000.0 ;

				lineCoords[i*6 + 0] = x1*java3DScaling;
				lineCoords[i*6 + 1] = y1*java3DScaling;
				lineCoords[i*6 + 2] = (maxZ-z1)*java3DScaling;
				Point3d av2 = pointArray[i+1];
				double x2 = av2.x/1000.0;
				double y2 = av2.y/1000.0;
				double z2 = av2.z/1000.0;
				lineCoords[i*6 + 3] = x2*java3DScaling;
				lineCoords[i*6 + 4] = y2*java3DScaling;
				lineCoords[i*6 + 5] = (maxZ-z2)*java3DScaling;
			}
			LineArray lineArray = new LineArray(lineCoords.length, LineArray.COORDINATES);
			lineArray.setCapability(LineArray.ALLOW_COORDINATE_READ);
			lineArray.setCoordinates(0, lineCoords);
			Shape3D annoShape = new Shape3D(lineArray, annoAppearance);

			bg.addChild(annoShape);
		}
		bg.compile();
		try {
			// The group is named with the UI key so onShowMeasurements and clearMeasurementAnnos
			// can find it.
			bg.setName(uiKey);
		} catch(Throwable thr) {
		}

		// Empty groups are not added, so a key with no drawable annotations leaves no child
		// behind.
		if(bg.numChildren() > 0)
		{
			m_MeasurementSwitch.addChild(bg);
			if(m_SelectedModule != null)
			{
				onShowMeasurements(m_ShowMeasurements, m_SelectedModule);
			}
		}
	}


	private void clearMeasurementAnnos(String uiKey) {
		int cn = m_MeasurementSwitch.numChildren();
		// Groups are collected first and removed afterwards, because each removal shifts the
		// indices of the remaining children.
		LinkedList<BranchGroup> bgs = new LinkedList<BranchGroup>();
		for(int i = 0; i < cn; i++)
		{
			Node n = m_MeasurementSwitch.getChild(i);
			if(n instanceof BranchGroup)
				bgs.add((BranchGroup) n);
		}
		if(uiKey == null) {
			for(BranchGroup bgr : bgs) {
				m_MeasurementSwitch.removeChild(bgr);
			}
		}
		else
		{
			for(BranchGroup bgr : bgs) {
				String name = bgr.getName();
				if(name != null && name.equals(uiKey)) {
					m_MeasurementSwitch.removeChild(bgr);
				}
			}
		}
	}

	public BranchGroup createExplorerPlaneBranchGP()
	{

		// Each explorer plane gets its own switch with an empty mask, so every plane starts hidden
		// and is shown by setting bit 0.
		m_ExplorerPlaneSwitchX = new Switch(Switch.CHILD_MASK, new BitSet());
		m_ExplorerPlaneSwitchX.setCapability(Switch.ALLOW_SWITCH_READ);
		m_ExplorerPlaneSwitchX.setCapability(Switch.ALLOW_SWITCH_WRITE);

		m_ExplorerPlaneSwitchY = new Switch(Switch.CHILD_MASK, new BitSet());
		m_ExplorerPlaneSwitchY.setCapability(Switch.ALLOW_SWITCH_READ);
		m_ExplorerPlaneSwitchY.setCapability(Switch.ALLOW_SWITCH_WRITE);

		m_ExplorerPlaneSwitchZ = new Switch(Switch.CHILD_MASK, new BitSet());
		m_ExplorerPlaneSwitchZ.setCapability(Switch.ALLOW_SWITCH_READ);
		m_ExplorerPlaneSwitchZ.setCapability(Switch.ALLOW_SWITCH_WRITE);

		OrderedGroup posse = new OrderedGroup();
		posse.addChild(m_ExplorerPlaneSwitchX);
		posse.addChild(m_ExplorerPlaneSwitchY);
		posse.addChild(m_ExplorerPlaneSwitchZ);

		m_XPlane = new PlanarShape(m_XPlaneValueAttr);
		m_ExplorerPlaneSwitchX.addChild(m_XPlane.getShape());
		m_YPlane = new PlanarShape(m_YPlaneValueAttr);
		m_ExplorerPlaneSwitchY.addChild(m_YPlane.getShape());
		m_ZPlane = new PlanarShape(m_ZPlaneValueAttr);
		m_ExplorerPlaneSwitchZ.addChild(m_ZPlane.getShape());

		BranchGroup root = new BranchGroup();
		root.addChild(posse);
		root.compile();
		return root;
	}

	public BranchGroup createComparePlaneBranchGP()
	{

		m_ComparePlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_ComparePlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_ComparePlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

		// Added in the order CX, CY, CZ to match bits 0 to 2 in onShowComparePlanes.
		m_CXPlane = new PlanarShape(m_CXPlaneValueAttr);
		m_ComparePlaneSwitch.addChild(m_CXPlane.getShape());

		m_CYPlane = new PlanarShape(m_CYPlaneValueAttr);
		m_ComparePlaneSwitch.addChild(m_CYPlane.getShape());

		m_CZPlane = new PlanarShape(m_CZPlaneValueAttr);
		m_ComparePlaneSwitch.addChild(m_CZPlane.getShape());

		BranchGroup root = new BranchGroup();
		root.addChild(m_ComparePlaneSwitch);
		root.compile();
		return root;
	}

	public BranchGroup createPanoramicPlaneBranchGP()
	{

		m_PanoramicPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

		// The order of these addChild calls defines the bit numbers used by onShowPanoramicPlanes,
		// onShowCrossSectionPlanes and onPanoramicTypeChange; inserting a shape here shifts every
		// later index.
		m_SagittalPlane = new PlanarShape(m_SagittalPlaneValueAttr);
		m_PanoramicPlaneSwitch.addChild(m_SagittalPlane.getShape());

		m_AxialPlanePA = new PlanarShape(m_AxialPAPlaneValueAttr);
		m_PanoramicPlaneSwitch.addChild(m_AxialPlanePA.getShape());

		m_AxialPlaneCA = new PlanarShape(m_AxialCAPlaneValueAttr);
		m_PanoramicPlaneSwitch.addChild(m_AxialPlaneCA.getShape());

		m_CrossSecPlane = new CrossSecShape(m_CrossSecPlaneValueAttr);
		m_PanoramicPlaneSwitch.addChild(m_CrossSecPlane.getShape());

		m_PanoramicPlane = new PanoramicShape(m_PanoramicPlaneValueAttr);
		// Both panoramic shapes read the same attribute object; the 3D one adds two children,
		// surface and wire frame, at indices 5 and 6.
		m_PanoramicPlane3D = new PanoramicShape3D(m_PanoramicPlaneValueAttr);
		m_PanoramicPlaneSwitch.addChild(m_PanoramicPlane.getShape());
		m_PanoramicPlaneSwitch.addChild(m_PanoramicPlane3D.getShape());
		m_PanoramicPlaneSwitch.addChild(m_PanoramicPlane3D.getShapeWireFrame());

		m_TangentCrossSecPlane = new CrossSecShape(m_TangentCrossSecPlaneValueAttr);
		m_PanoramicPlaneSwitch.addChild(m_TangentCrossSecPlane.getShape());

		m_ImplantCentricPlane = new CrossSecShape(m_ImplantCentricPlaneValueAttr);
		m_PanoramicPlaneSwitch.addChild(m_ImplantCentricPlane.getShape());

		m_ImplantCentricTangentPlane = new CrossSecShape(m_ImplantCentricTangentPlaneValueAttr);
		m_PanoramicPlaneSwitch.addChild(m_ImplantCentricTangentPlane.getShape());

		BranchGroup root = new BranchGroup();
		root.addChild(m_PanoramicPlaneSwitch);
		root.compile();
		return root;
	}

	public BranchGroup createTMJPlaneBranchGP()
	{

		m_TMJPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_TMJPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_TMJPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

		// Added in the order used by onShowTMJPlanes: axial, right PA, left PA, right cross, left
		// cross.
		m_AxialTMJPlane = new PlanarShape(m_AxialTMJPlaneValueAttr);
		m_TMJPlaneSwitch.addChild(m_AxialTMJPlane.getShape());

		m_RightPAPlane = new CrossSecShape(m_RightPAPlaneValueAttr);
		m_TMJPlaneSwitch.addChild(m_RightPAPlane.getShape());

		m_LeftPAPlane = new CrossSecShape(m_LeftPAPlaneValueAttr);
		m_TMJPlaneSwitch.addChild(m_LeftPAPlane.getShape());

		m_RightCrossPlane = new CrossSecShape(m_RightCrossPlaneValueAttr);
		m_TMJPlaneSwitch.addChild(m_RightCrossPlane.getShape());

		m_LeftCrossPlane = new CrossSecShape(m_LeftCrossPlaneValueAttr);
		m_TMJPlaneSwitch.addChild(m_LeftCrossPlane.getShape());

		BranchGroup root = new BranchGroup();
		root.addChild(m_TMJPlaneSwitch);
		root.compile();
		return root;
	}

	public BranchGroup createNerveBranchGP()
	{
		m_NerveSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
		// Although built in mask mode, the switch is switched straight to CHILD_ALL, so all nerves
		// show until onShowNerves changes it.
		m_NerveSwitch.setWhichChild(Switch.CHILD_ALL);
		m_NerveSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_NerveSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

		m_NerveSwitch.setName("CubeRenderer:m_NerveSwitch");

		m_NerveBg = new BranchGroup();
		m_NerveBg.setCapability(BranchGroup.ALLOW_DETACH);
		m_NerveBg.addChild(m_NerveSwitch);
		// Nerves are excluded from picking.
		m_NerveBg.setPickable(false);
		m_NerveBg.compile();

		return m_NerveBg;
	}

	public BranchGroup createOverlayBranchGP()
	{

		m_OverlaySwitch = new Switch(Switch.CHILD_MASK);

		m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

		Transform3D tfx = new Transform3D();
		// The overlay switch sits under an identity transform group whose transform can be written
		// later.
		TransformGroup tfxGrp = new TransformGroup(tfx);
		tfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tfxGrp.addChild(m_OverlaySwitch);
		BranchGroup root = new BranchGroup();
		root.setCapability(BranchGroup.ALLOW_DETACH);
		root.setCapability(18);
		root.addChild(tfxGrp);
		root.compile();
		return root;
	}

	public BranchGroup createImplantBranchGP()
	{
		m_ImplantSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
		m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_ImplantSwitch.setName("CubeRenderer:m_ImplantSwitch");

		BranchGroup root = new BranchGroup();
		root.addChild(m_ImplantSwitch);
		root.compile();

		return root;
	}

	public BranchGroup createIOScanBranchGP()
	{
		m_IOScanSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
		m_IOScanSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_IOScanSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_IOScanSwitch.setName("CubeRenderer:m_IOScanSwitch");

		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		// Pickable read and write capabilities let picking of the scans be turned on or off while
		// the scene is live.
		bg.setCapability(BranchGroup.ALLOW_PICKABLE_READ);
		bg.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE);
		bg.addChild(m_IOScanSwitch);
		bg.compile();

		return bg;
	}

	public BranchGroup createToothBranchGP() {
		m_ToothSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
		m_ToothSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_ToothSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_ToothSwitch.setName("CubeRenderer:m_ToothSwitch");

		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(m_ToothSwitch);
		bg.compile();

		return bg;
	}

	public BranchGroup createCephPointBranchGP() {
		m_CephPointSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
		m_CephPointSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_CephPointSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_CephPointSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_CephPointSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_CephPointSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_CephPointSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_CephPointSwitch.setName("CubeRenderer:m_CephPointSwitch");

		m_CephPointBg = new BranchGroup();
		// ALLOW_DETACH is needed because updateParentOf3DObjects detaches this group and adds it
		// to another owner.
		m_CephPointBg.setCapability(BranchGroup.ALLOW_DETACH);
		m_CephPointBg.addChild(m_CephPointSwitch);
		m_CephPointBg.compile();

		return m_CephPointBg;
	}

	public BranchGroup createJawSegmentationLimitingShapeBranchGP()
	{
		jawSegmentationShapeBg_ = new BranchGroup();
		jawSegmentationShapeBg_.setCapability(BranchGroup.ALLOW_DETACH);
		jawSegmentationShapeBg_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		jawSegmentationShapeBg_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		jawSegmentationShapeBg_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		
		BranchGroup root = new BranchGroup();
		root.addChild(jawSegmentationShapeBg_);
		// The splint shapes under this group are excluded from picking; they are hit-tested with
		// their own ray test instead.
		root.setPickable(false);
		root.compile();

		return root;
	}

	public SplintControlPoint getPickedSplintControlPoint(Point3d eye_pos, Vector3d ray) {
		// Deselect all splint control points
		Enumeration e = jawSegmentationShapeBg_.getAllChildren();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				BranchGroup bg = (BranchGroup) o;
				if (bg instanceof SplintShape) {
					Enumeration e2 = bg.getAllChildren();
					while (e2.hasMoreElements()) {
						Object o2 = e2.nextElement();
						if (o2 != null && o2 instanceof BranchGroup) {
							BranchGroup bg2 = (BranchGroup) o2;
							Enumeration e3 = bg2.getAllChildren();
							while (e3.hasMoreElements()) {
								Object o3 = e3.nextElement();
								if (o3 != null && o3 instanceof BranchGroup && o3 instanceof SplintControlPoint) {
									SplintControlPoint p = (SplintControlPoint) o3;
									if (p.getType() != -1) {
										p.setSelected(false);
									}
								}
							}
						}
					}
				}
			}
		}

		// Select the first control point hit by the ray
		e = jawSegmentationShapeBg_.getAllChildren();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if(o != null && o instanceof BranchGroup) {
				BranchGroup bg = (BranchGroup) o;
				if (bg instanceof SplintShape) {
					Enumeration e2 = bg.getAllChildren();
					while (e2.hasMoreElements()) {
						Object o2 = e2.nextElement();
						if (o2 != null && o2 instanceof BranchGroup) {
							BranchGroup bg2 = (BranchGroup) o2;
							Enumeration e3 = bg2.getAllChildren();
							while (e3.hasMoreElements()) {
								Object o3 = e3.nextElement();
								if (o3 != null && o3 instanceof BranchGroup && o3 instanceof SplintControlPoint) {
									SplintControlPoint p = (SplintControlPoint) o3;
									if (p.getType() != -1) {
										// Returns the first point in child order whose sphere the
										// ray hits, which is not necessarily the one nearest to
										// the eye.
										if (SurgeryMath.rayIntersectsSphere(new Vector3d(p.getPoint()), p.getRadius(), ray, eye_pos)) {
											p.setSelected(true);
											return p;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	public ArrayList<Point3d> addPlanePoint(Point3d v) {
		if (m_CurrentSurgeryPlane ==null) {
		}
		// Delegates to the current surgery plane; once the plane returns points it is cleared, so
		// later calls need a new current plane.
		ArrayList<Point3d> points = m_CurrentSurgeryPlane.addPlanePoint(v);
		if (points != null) {
			m_CurrentSurgeryPlane = null;
		}
		return points;
	}

	public BranchGroup createJawBranchGP() {
		m_JawsSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
		m_JawsSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_JawsSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
 		m_JawsSwitch.setName("CubeRenderer:m_JawSwitch");

		BranchGroup root = new BranchGroup();
		root.addChild(m_JawsSwitch);
		root.compile();

		return root;
	}

	public BranchGroup createRegionBranchGP()
	{
		m_RegionSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
		// Starts in CHILD_ALL; onShowMeasurements turns regions on and off together with
		// measurements.
		m_RegionSwitch.setWhichChild(Switch.CHILD_ALL);
		m_RegionSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_RegionSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_RegionSwitch.setName("CubeRenderer:m_RegionSwitch");

		BranchGroup root = new BranchGroup();
		root.setPickable(false);
		root.addChild(m_RegionSwitch);
		root.compile();
		return root;
	}
	
	public BranchGroup createSTLImportBranchGP()
	{
		// Ten markers get a colour and a shape from the static tables: spheres of radius 1.5,
		// cylinders of radius 1.5 and height 3, or a default Box. Each starts at the origin and
		// can be moved later through its transform.
		for (int i=0; i < m_MarkerGroups.length; i++) {
			m_MarkerGroups[i] = new TransformGroup();
			m_MarkerGroups[i].setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			m_MarkerGroups[i].setCapability(Group.ALLOW_CHILDREN_EXTEND);
			m_MarkerGroups[i].setCapability(Group.ALLOW_CHILDREN_READ);
			m_MarkerGroups[i].setCapability(Group.ALLOW_CHILDREN_WRITE);

			Appearance appearance = ControlledShape3D.createAppearance(m_MarkerColors[i][0], 
					m_MarkerColors[i][1], 
					m_MarkerColors[i][2]);

			Primitive sp;
			if (m_MarkerTypes[i] == 0)
				sp = new Sphere(1.5f);
			else if (m_MarkerTypes[i] == 1)
				sp = new Cylinder(1.5f, 3.0f);
			else
				sp = new Box();

			sp.setAppearance(appearance);

			Transform3D tf = new Transform3D();
			tf.setTranslation(new Vector3d(0.0, 0.0, 0.0));
			m_MarkerGroups[i].setTransform(tf);

			BranchGroup bg = new BranchGroup();
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.addChild(sp);

			m_MarkerGroups[i].addChild(bg);
		}	        

		m_STLImportSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_STLImportSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_STLImportSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

		BranchGroup root = new BranchGroup();
		root.addChild(m_STLImportSwitch);

		for (int i=0; i < m_MarkerGroups.length; i++) {
			m_STLImportSwitch.addChild(m_MarkerGroups[i]);
		}

		root.compile();
		return root;
	}

	public void addTrackingMarkerSpheres(RxBranchGroup rxBg) {
		if (rxBg == null)
			return;
		
		// The group is detached from any earlier parent first; an invisible group ends up detached
		// and not added.
		rxBg.detach();
		if (rxBg.isVisible())
			m_JawTrackingSphereSwitch.addChild(rxBg);

		// Show all children of the switch
		BitSet mask = m_JawTrackingSphereSwitch.getChildMask();
		// set(0, n) turns on bits 0 to n-1, so every child of the switch is shown, including ones
		// added earlier.
		mask.set(0, m_JawTrackingSphereSwitch.numChildren());
		m_JawTrackingSphereSwitch.setChildMask(mask);
	}

	public void removeTrackingMarkerSpheres() {
		m_JawTrackingSphereSwitch.removeAllChildren();
	}

	public BranchGroup createMarkerSphereBranchGP() {
		m_JawTrackingSphereSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
		m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_JawTrackingSphereSwitch.setName("CubeRenderer:m_MarkerSphereSwitch");

		BranchGroup root = new BranchGroup();
		root.addChild(m_JawTrackingSphereSwitch);
		root.setPickable(false);
		root.compile();

		return root;
	}

	/**
	 * Removes all children of the static and dynamic attach groups.
	 */
	private void clearAttach()
	{
		// Removes child 0 until none remain, because each removal shifts the others down.
		while(staticAttachGroup.numChildren() > 0) {
			staticAttachGroup.removeChild(0);
		}
		while(m_DynamicAttachGroup.numChildren() > 0) {
			m_DynamicAttachGroup.removeChild(0);
		}
	}

	/**
	 * Updates the axis renderer with the current eye point when the mouse behavior changes the transform.
	 */
	@Override
	public void transformChanged(int type, Transform3D xform) {
		// Called by the mouse behaviour after each transform change; the axis renderer gets the
		// new eye point.
		m_Axis2DRenderer.eyePtChanged( getCurrentEyePoint() );
	}

	@Override
	public void eyePtChanged() {
		m_Axis2DRenderer.eyePtChanged( getCurrentEyePoint() );
	}

	/*
	 *
	 * Returns the current eyepoint in virtual world coordinates.
	 */
	private Point3d getCurrentEyePoint() {
		Transform3D viewTrans = new Transform3D();
		universe.getViewingPlatform().getViewPlatformTransform().getTransform(viewTrans);
		Point3d eyePnt = new Point3d();
		// Transforming the origin by the view platform transform gives the platform's position in
		// world coordinates.
		viewTrans.transform(eyePnt);
		return eyePnt;
	}

	/**
	 * @return always 0.0
	 */
	@Override
	public double  calcRenderSize()
	{
		return 0.0;
	}

	public Switch getCoordSwitch() {
		return coordSwitch;
	}

	public Switch getVOIBoxSwitch() {
		return voiBoxSwitch;
	}

	public Switch getImplantSwitch() {
		return m_ImplantSwitch;
	}

	public BranchGroup getJawSegmentationShapeBg() {
		return jawSegmentationShapeBg_;
	}
	
	public Switch getCephPointSwitch() {
		return m_CephPointSwitch;
	}

	public Switch getIOScanSwitch() {
		return m_IOScanSwitch;
	}

	public Switch getToothSwitch() {
		return m_ToothSwitch;
	}

	public Switch getJawSwitch() {
		return m_JawsSwitch;
	}
	
	public Switch getJawTrackingSphereSwitch() {
		return m_JawTrackingSphereSwitch;
	}
	
	public Switch getRegionSwitch() {
		return m_RegionSwitch;
	}

	public Switch getExplorerSwitchX() {
		return m_ExplorerPlaneSwitchX;
	}

	public Switch getExplorerSwitchY() {
		return m_ExplorerPlaneSwitchY;
	}

	public Switch getExplorerSwitchZ() {
		return m_ExplorerPlaneSwitchZ;
	}

	public Switch getCompareSwitch() {
		return m_ComparePlaneSwitch;
	}

	public Switch getPanoramicSwitch() {
		return m_PanoramicPlaneSwitch;
	}

	public Switch getMeasurementSwitch() {
		return m_MeasurementSwitch;
	}

	public Switch getNerveSwitch() {
		return m_NerveSwitch;
	}

	public Switch getOverlaySwitch() {
		return m_OverlaySwitch;
	}

	public void setSwingControlMode() {
		// Every non-null controlled shape is put into BCP swing control mode.
		Vector<ControlledOverlay3D> controlledShapes = getControlledShapes();
		for (int i = 0; i < controlledShapes.size(); i++) {
			if (controlledShapes.get(i) != null) {
				controlledShapes.get(i).setSwingControlMode(ControlledShape3D.SwingControlMode.BCP);
			}
		}
	}

	public Hashtable<Integer, RxBranchGroup> getImplantBranches() {
		return m_ImplantBranches;
	}

	public double m_GuideOffsetX=0.0;
	public double m_GuideOffsetY=0.0;
	public double m_GuideOffsetZ=0.0;
	public void setGuideOffset(double x, double y, double z) {
		RxLogWriter.LOG.debug("CubeRenderer:setOffset:X:" + (float) x + ":Y:" + (float) y + ":Z:" + (float) z );
		Transform3D tfx = new Transform3D();
		// The current transform is read first so that only its translation is replaced and its
		// rotation and scale remain.
		objectGroup.getTransform(tfx);

		RxLogWriter.LOG.debug("CubeRenderer:setOffset:tfx:"+ tfx);
		Vector3d transl = new Vector3d(x, y, z);
		tfx.setTranslation(transl);

		RxLogWriter.LOG.debug("CubeRenderer:setOffset:tfx:"+ tfx);
		objectGroup.setTransform(tfx);
		// The offsets are stored so getGuideOffset can return them without reading the transform
		// back.
		m_GuideOffsetX = x;
		m_GuideOffsetY = y;
		m_GuideOffsetZ = z;
	}

	public Point3d getGuideOffset() {
		return new Point3d(m_GuideOffsetX, m_GuideOffsetY, m_GuideOffsetZ);
	}

	public void setShowCephalometricPoints(boolean on) {
		m_ShowCephPoints = on;
		if (m_CephPointSwitch != null && m_CephPointSwitch.numChildren() > 0) {
			BitSet mask = m_CephPointSwitch.getChildMask();
			// All child bits get the same value, so ceph points are shown or hidden as a whole.
			mask.set(0, m_CephPointSwitch.numChildren(), m_ShowCephPoints);
			m_CephPointSwitch.setChildMask(mask);
		}
	}

	public void updateCephPoints(ArrayList<BranchGroup> branches) {
		// The switch is emptied and the new list attached in order; each BranchGroup in it must
		// not have another parent, or Java 3D refuses to add it.
		m_CephPointSwitch.removeAllChildren();
		m_CephPointBranches = branches;
		attachCephPoints();		
	}

	private void attachCephPoints() {
		BitSet mask = m_CephPointSwitch.getChildMask();
		for (BranchGroup bg: m_CephPointBranches) {
			m_CephPointSwitch.addChild(bg);
			int index = m_CephPointSwitch.indexOfChild(bg);
			if (index >= 0)
				mask.set(index, m_ShowCephPoints);
		}		
		m_CephPointSwitch.setChildMask(mask);
	}

	private void initRotationTool() {
		// The widget group is attached to its own Locale, outside the scene tree, so it is not
		// pickable and not moved by objectGroup.
		m_WidgetGroup = new BranchGroup();
		m_WidgetGroup.setPickable(false);
		m_WidgetGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_WidgetGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_WidgetGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		m_WidgetGroup.setCapability(BranchGroup.ALLOW_DETACH);

		m_RotationToolGroup = new TransformGroup();
		m_RotationToolGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_RotationToolGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		m_RotationToolGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		m_RotationToolGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_RotationToolGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		m_RotationTool = new RotationTool3D(
				m_RotationToolGroup, canvas.getView(), canvas, universe.getViewingPlatform().getViewPlatformTransform(),
				12.0, 7.0, false, true, false, 0.25, true, true, RotationTool3D.HighlightType.BRIGHTNESS, true, true);
		m_RotationToolGroup.addChild(m_RotationTool);
		Locale widgetRoot = new Locale(universe);
		m_WidgetGroup.addChild(m_RotationToolGroup);
		widgetRoot.addBranchGraph(m_WidgetGroup);

		// The gimbal starts enabled and visible; the first model event then moves or hides it.
		m_RotationToolEnabled = true;
		showRotationTool(true);

		RxLogWriter.LOG.info(m_ActionController);
		// Model events with ids 1, 2, 3 and 5 reposition the gimbal; all other ids are ignored.
		m_ActionController.addModelChangeListener(event -> {
			switch (event.getID()) {
				case 1:
				case 2:
				case 3:
				case 5:
					updateGimbal();
					break;

				default:
					break;
			}
		});
	}

	/**
	 * Enables or disables gimbal in 3Dview.
	 */
	public void enableRotationTool(boolean enabled) {
		// Any change of the enabled state hides the gimbal; the next updateGimbal decides whether
		// it shows again.
		if (m_RotationToolEnabled != enabled) {
			m_RotationToolEnabled = enabled;
			showRotationTool(false);
		}
	}

	/**
	 * Show hide gimbal in 3Dview.
	 */
	public void showRotationTool(boolean visible) {
		// Implants are refreshed only when setVisible reports true.
		if (m_RotationTool.setVisible(visible))
			m_ActionController.getImplantPlanModel().updateImplants();
	}

	/**
	 * Returns gimbal shape
	 */
	public RotationTool3D getRotationTool() {
		return m_RotationTool;
	}

	public void transformRotationTool(Transform3D t) {
		m_RotationToolGroup.setTransform(t);
	}

	/*
	 * Places the gimbal at the current implant, or hides it when not available.
	 */
	private void updateGimbal() {
		boolean visible = false;
		boolean gimbalAvailable = m_RotationToolEnabled && m_ImageController.getModule().getCurrentUI().getUIKey() == "C";
		if(gimbalAvailable && m_ActionController.getImplantPlanModel() != null) {
			// The gimbal is shown only when the current model is an implant; the transform is not
			// updated while a rotation drag is active.
			OverlayModel model = m_ActionController.getImplantPlanModel().getCurrentModel();
			visible = model instanceof ImplantModel;
			if (visible && !m_RotationTool.isRotationActive()) {
				ImplantModel implant = (ImplantModel) model;

				// Control point 1 is flipped in z against the image height and scaled to
				// millimetres: sizeZ 400, z 100 and pixel size 0.2 give (400 - 1 - 100) * 0.2 =
				// 59.8.
				Point3d apical = new Point3d((Point3d) implant.getCtrlPoints().get(1));
				apical.z = m_ImageController.getSizeZ() - 1 - apical.z;
				apical.scale(m_ImageController.getPixelSizeMM());

				// Apical and occlusal ends lie at minus and plus half the scaled length on the
				// local Y axis before the movement matrix is applied.
				double halfHeight = 0.5 * implant.getAxisScales()[2]*implant.getlength_mm();
				Point3d movedApical = new Point3d(0, -halfHeight, 0);
				Point3d movedOcclusal = new Point3d(0, halfHeight, 0);
				Matrix4d movementMatrix = model.getMovementMatrix();
				if (movementMatrix != null) {
					movementMatrix.transform(movedApical);
					movementMatrix.transform(movedOcclusal);
				}

				// Rows send local (x, y, z) to world (y + ay, z + az, x + ax), the same axis
				// permutation used for rendering, with the apical point as the origin.
				Matrix4d implantToWorld = new Matrix4d(
						0, 1, 0, apical.y,
						0, 0, 1, apical.z,
						1, 0, 0, apical.x,
						0, 0, 0, 1);

				Vector3d initOrientation = new Vector3d();
				initOrientation.sub(movedOcclusal, movedApical);
				initOrientation.normalize();
				Matrix4d axisRotation = new Matrix4d(
						1, 0, 0, 0,
						0, 1, 0, 0,
						0, 0, 1, 0,
						0, 0, 0, 1);
				// The axis rotation is applied about the moved implant axis from apical to
				// occlusal end.
				axisRotation.setRotation(new AxisAngle4d(initOrientation, implant.getAxisRotation()));
				implantToWorld.mul(axisRotation);

				// Composition is P * R * T(-a) * M: the local apical point (0, -h, 0) is moved by
				// M to movedApical, shifted to the origin by T, left there by R, and sent to the
				// world apical point by P.
				implantToWorld.mul(new Matrix4d(
						1, 0, 0, -movedApical.x,
						0, 1, 0, -movedApical.y,
						0, 0, 1, -movedApical.z,
						0, 0, 0, 1));


				if (movementMatrix != null) {
					implantToWorld.mul(movementMatrix);
				}

				transformRotationTool(new Transform3D(implantToWorld));

				// Scaling handles are offered only for generic crowns.
				m_RotationTool.showScalingControls(implant.isGenericCrown());
			}
		}
		// Also runs when no implant is current, which hides the gimbal.
		showRotationTool(visible);		
	}

	/**
	 * @return the group that owns the dynamically attached objects
	 */
	public Group getOwnerGroup()
	{
		return m_DynamicAttachGroup;
	}

	/**
	 * 
	 * @return the surgeryObjects object
	 */
	public Surgery3DObjects getSurgeryObjects()
	{
		return surgeryObjects_;
	}

	/**
	 * 
	 * @return the cephObjects object
	 */
	public Ceph3DObjects getCephObjects()
	{
		return cephObjects_;
	}

	/**
	 * Get the current view
	 *
	 * @return the current view
	 */
	public int getCurrentView()
	{
		return currentView_;
	}

	/**
	 * Get the group currently owning the surgery objects
	 *
	 * @return the owner group
	 */
	public Group getCurrentOwnerOfSurgeryObjects()
	{
		return currentOwner_;
	}

	/* Shape Owners */
	private int currentView_ = RendererPanelRT.SHOW_VOXEL_SEGMENTS;
	private Group currentOwner_ = null;

	/**
	 * Re-parent the ceph point, surgery and ceph analysis objects to the given owner.
	 *
	 * @param newOwner the new owner, or null for the dynamic attach group
	 * @param currentView the current view
	 */
	public void updateParentOf3DObjects(Group newOwner, int currentView)
	{
		currentOwner_ = newOwner;
		// A null owner falls back to the dynamic attach group.
		if (currentOwner_ == null) currentOwner_ = m_DynamicAttachGroup;
		currentView_ = currentView;

		// The ceph point group is detached before it is added, since a Java 3D node can have only
		// one parent.
		m_CephPointBg.detach();
		currentOwner_.addChild(m_CephPointBg);
		
		// m_SelectedModule must be set here. Surgery objects move only in "SU" and are detached
		// otherwise; ceph analysis objects move in "SU" and "CEPHU".
		if (m_SelectedModule.equals("SU")) {
			surgeryObjects_.updateParentOfSurgery3DObjects(currentOwner_, currentView);
		}  else {
			surgeryObjects_.detachSurgery3DObjectBg();
		}

		if ((m_SelectedModule.equals("SU")) || (m_SelectedModule.equals("CEPHU"))) {
			cephObjects_.updateParentOfCephAnalysis3DObjects(currentOwner_, currentView, m_SelectedModule);
		} else {
			cephObjects_.detachCephAnalysis3DObjectBg();
		}
	}

	public Point3d jawSegmentClicked(MouseEvent me) {

		m_PickCanvas.setShapeLocation(me);
		// pickAllSorted orders hits by distance, so index 0 is the nearest hit.
		PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();

		if (pickInfos != null && pickInfos.length > 0) {
			Node[] nodes = new Node[pickInfos.length];
			for (int i=0; i < pickInfos.length; i++) {
				nodes[i] = pickInfos[i].getNode();
			}

			if  (nodes[0] != null) {
				for (int r = 0; r < nodes.length; r++) {
					// The first Shape3D named with the upper or lower jaw constant wins; if none
					// is found, the nearest hit of any kind is returned, and null when nothing is
					// hit.
					if ((nodes[r] != null) &&
							(nodes[r] instanceof Shape3D) &&
						(nodes[r].getName() != null) &&
						((nodes[r].getName().equals(String.valueOf(RxBranchGroup.UPPER))) ||
									(nodes[r].getName().equals(String.valueOf(RxBranchGroup.LOWER))))) {
						Point3d intersectionPoint = pickInfos[r].getClosestIntersectionPoint();
						return intersectionPoint;
					}
				}
				Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
				return intersectionPoint;
			}
		}

		return null;
	}
	
	public void releaseUniverse() {
		// After this call universe is null, so methods that use the universe must not run
		// afterwards; a second call does nothing.
		if (universe != null) {
			universe.removeAllLocales();
			universe.cleanup();
			universe = null;
		}
	}
	
}
