/*
 * Builds and maintains the Java 3D subtree of surgery-planning overlays: slice planes, surgical
 * planes, rotation axis and tool, root tips, splints, implants, screws and bone segments. Each
 * kind sits under its own Switch inside a BranchGroup. Call initContext before
 * setupSceneForRayTraceRendering, because the slice planes read its attribute objects when they
 * are built; every other method then works on the switches' children and child masks.
 * updateCommonObjectVisibility, keyed by the view id cached in currentView_, attaches or detaches
 * the branch groups and reattaches cached items, while the on*VisibilityChange and setShow*
 * methods rewrite masks from per-item visibility or stored flags.
 */
package torrotor.renderer;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.implant.SurfaceOverlayModel;
import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.surgery.Osteotomy;
import torrotor.surgery.PlaneModel;
import torrotor.surgery.SurgeryMath;
import torrotor.tools.RotationTool3D;
import torrotor.ui.CubeOrientation;

import sellemex.math.RxVector3;
import sellemex.types.CBoneSegment;
import sellemex.types_3d.Constant3D;

/**
 * One instance per CubeRenderer, holding both the scene nodes and the caches of items that are
 * reattached to them. resetImage has to clear both together, otherwise the attach methods would
 * put nodes from a previous volume back into the scene.
 */
public class Surgery3DObjects {

    /**
     * Used only when the rotation tool is created; it supplies the canvas, its view and the view
     * platform transform.
     */
    private CubeRenderer cubeRenderer_;

    /**
     * The group passed to setupSceneForRayTraceRendering. It receives m_SurgeryObjectBg and the
     * bone segment branch as direct children.
     */
    Group m_DynamicAttachGroup;

    /**
     * One switch per slice axis, each with exactly one child branch at index 0 that holds the fill
     * shape and the border lines, so bit 0 of the mask toggles the whole plane.
     */
    private Switch m_SlicePlaneSwitchX;
    private Switch m_SlicePlaneSwitchY;
    private Switch m_SlicePlaneSwitchZ;

    /**
     * Filled from outside through getSurgicalPlaneSwitch. Each child is expected to be a
     * BranchGroup whose first child is an OrderedGroup holding PlaneModel and
     * Osteotomy.ControlPoint nodes.
     */
    private Switch m_SurgicalPlaneSwitch;
    private Switch m_RotationAxisSwitch;
    private Switch m_RootTipSwitch;
    private Switch m_RotationToolSwitch;

    /**
     * RxSwitch rather than Switch where noChildren needs hasVisibleChildren to test mask and
     * children together.
     */
    private RxSwitch m_ProModelScrewSwitch;
    private RxSwitch m_SurgicalSplintSwitch;
    private RxSwitch m_ProModelImplantSwitch;

    /**
     * getCurrentSegmentSwitch picks one of these two by view id, and attachSegments empties both
     * before filling the chosen one.
     */
    private Switch m_VoxelRenderingSegmentSwitch;
    private Switch m_J3DRenderingSegmentSwitch;

    /**
     * Parent of all surgery branches except the bone segments. updateParentOfSurgery3DObjects
     * moves it between parents as a single unit.
     */
    private BranchGroup m_SurgeryObjectBg;
    private BranchGroup m_SurgerySlicePlaneBg;
    private BranchGroup m_SurgicalPlanesBg;
    private BranchGroup m_RotationAxisBg;
    private BranchGroup m_RootTipBg;
    private BranchGroup m_ProModelScrewBg;
    private BranchGroup m_SurgicalSplintBg;
    private BranchGroup m_ProModelImplantBg;
    private BranchGroup m_NerveBg;

    /**
     * Item caches keyed by integer ids, or held as a list for root tips. The attach methods read
     * them to rebuild switch children, and resetImage swaps in fresh empty collections.
     */
    ArrayList<BranchGroup> m_RootTipBranches = new ArrayList<BranchGroup>();
    Hashtable<Integer, RxBranchGroup> m_ProModelScrewBranches = new Hashtable<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_SurgicalSplintBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_ProModelImplantBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_NerveBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, SurfaceOverlayModel> m_SegmentModels = new HashMap<Integer, SurfaceOverlayModel>();
    Vector<ControlledOverlay3D> m_ControlledImplants = new Vector<ControlledOverlay3D>();

    // Transform group for spatial transform / position of slice plane
    private TransformGroup m_SlicePlaneTransformGroup;

    // Transform group of surgery rotation tool
    private TransformGroup m_RotationToolTransformGroup;

    // rotation tool of surgery scene
    private RotationTool3D m_RotationTool = null;

    /**
     * Show flags are kept apart from the masks so that they can be reapplied when children are
     * added later. noChildren also reads them, together with the child counts.
     */
    private boolean m_ShowSurgicalPlanes = false;

    private boolean m_ShowRotationAxis = false;

    private boolean m_ShowRotationTool = false;

    private boolean m_ShowRootTips = false;

    private boolean m_ShowMeasurementGrid = false;

    // surgery planar shape attributs
    public PlanarShapeAttr m_SliceXPlaneValueAttr;
    public PlanarShapeAttr m_SliceYPlaneValueAttr;
    public PlanarShapeAttr m_SliceZPlaneValueAttr;

    // surgery planes
    PlanarShape m_SliceXPlane;
    PlanarShape m_SliceYPlane;
    PlanarShape m_SliceZPlane;

    // surgery planar booleans
    public boolean m_ShowSliceXPlane = false;
    public boolean m_ShowSliceYPlane = false;
    public boolean m_ShowSliceZPlane = false;

    /**
     * Stores the renderer only; no scene nodes exist until setupSceneForRayTraceRendering runs, so
     * every switch getter returns null before that.
     */
    public Surgery3DObjects(CubeRenderer cubeRenderer){
        this.cubeRenderer_ = cubeRenderer;
    }
    
    /**
     * Creates every switch and branch group exactly once. Calling it a second time would rebuild
     * all fields and orphan the earlier nodes. The bone segment branch goes straight onto root
     * rather than under m_SurgeryObjectBg, so it stays where it is when the surgery objects are
     * moved to another parent.
     */
    public void setupSceneForRayTraceRendering(Group root) {
        this.m_DynamicAttachGroup = root;
        m_SurgeryObjectBg = new BranchGroup();
        // Scene picking is switched off for this subtree. Plane control points are found by the
        // ray test in getPickedPlanePoint rather than by Java 3D picking.
        m_SurgeryObjectBg.setPickable(false);
        // Capabilities are set before compile because Java 3D does not allow capability changes on
        // compiled or live nodes.
        m_SurgeryObjectBg.setCapability(12);
        m_SurgeryObjectBg.setCapability(13);
        m_SurgeryObjectBg.setCapability(14);
        m_SurgeryObjectBg.setCapability(17);
        m_SurgeryObjectBg.compile();

        // The eight branches are added in this order, but updateCommonObjectVisibility later
        // detaches and re-adds them, so their index order under m_SurgeryObjectBg cannot be relied
        // on afterwards.
        m_SurgeryObjectBg.addChild(createRootTipBranchGP());
        m_SurgeryObjectBg.addChild(createRotationToolBranchGP());
        m_SurgeryObjectBg.addChild(createSurgicalPlaneBranchGP());
        m_SurgeryObjectBg.addChild(createRotationAxisBranchGP());
        m_SurgeryObjectBg.addChild(createSurgicalSplintBranchGP());
        m_SurgeryObjectBg.addChild(createProModelImplantBranchGP());
        m_SurgeryObjectBg.addChild(createProModelScrewBranchGP());
        m_SurgeryObjectBg.addChild(createSlicePlaneBranchGP());

        m_DynamicAttachGroup.addChild(m_SurgeryObjectBg);

        m_DynamicAttachGroup.addChild(createBoneSegmentBranchGP());

    }

    /**
     * Places the three slice-plane switches under one TransformGroup, so that
     * updateSlicePlanesTransform moves all of them with a single transform. Each switch starts
     * with an empty BitSet mask, which keeps the planes hidden until onShowSlicePlanes sets bit 0.
     */
    private BranchGroup createSlicePlaneBranchGP() {
        // slice planes switch
        m_SlicePlaneSwitchX = new Switch(Switch.CHILD_MASK, new BitSet());
        m_SlicePlaneSwitchX.setCapability(18);
        m_SlicePlaneSwitchX.setCapability(17);
        m_SlicePlaneSwitchY = new Switch(Switch.CHILD_MASK, new BitSet());
        m_SlicePlaneSwitchY.setCapability(18);
        m_SlicePlaneSwitchY.setCapability(17);
        m_SlicePlaneSwitchZ = new Switch(Switch.CHILD_MASK, new BitSet());
        m_SlicePlaneSwitchZ.setCapability(18);
        m_SlicePlaneSwitchZ.setCapability(17);

        // Slice planes
        m_SliceXPlane = new PlanarShape(m_SliceXPlaneValueAttr);
        m_SliceXPlane.createPlaneBorders();
        BranchGroup xPlaneBranchGroup = new BranchGroup();
        xPlaneBranchGroup.addChild(m_SliceXPlane.getShape());
        xPlaneBranchGroup.addChild(m_SliceXPlane.getLineArrayShape());
        m_SlicePlaneSwitchX.addChild(xPlaneBranchGroup);
        m_SliceYPlane = new PlanarShape(m_SliceYPlaneValueAttr);
        m_SliceYPlane.createPlaneBorders();
        BranchGroup yPlaneBranchGroup = new BranchGroup();
        yPlaneBranchGroup.addChild(m_SliceYPlane.getShape());
        yPlaneBranchGroup.addChild(m_SliceYPlane.getLineArrayShape());
        m_SlicePlaneSwitchY.addChild(yPlaneBranchGroup);
        m_SliceZPlane = new PlanarShape(m_SliceZPlaneValueAttr);
        m_SliceZPlane.createPlaneBorders();
        BranchGroup zPlaneBranchGroup = new BranchGroup();
        zPlaneBranchGroup.addChild(m_SliceZPlane.getShape());
        zPlaneBranchGroup.addChild(m_SliceZPlane.getLineArrayShape());
        m_SlicePlaneSwitchZ.addChild(zPlaneBranchGroup);

        // slice plane transform group
        m_SlicePlaneTransformGroup = new TransformGroup();
        m_SlicePlaneTransformGroup.setCapability(17);
        m_SlicePlaneTransformGroup.setCapability(18);
        m_SlicePlaneTransformGroup.setCapability(14);
        m_SlicePlaneTransformGroup.setCapability(12);
        m_SlicePlaneTransformGroup.setCapability(13);
        m_SlicePlaneTransformGroup.addChild(m_SlicePlaneSwitchX);
        m_SlicePlaneTransformGroup.addChild(m_SlicePlaneSwitchY);
        m_SlicePlaneTransformGroup.addChild(m_SlicePlaneSwitchZ);

        // slice plane branch group
        m_SurgerySlicePlaneBg = new BranchGroup();
        m_SurgerySlicePlaneBg.setCapability(17);
        m_SurgerySlicePlaneBg.addChild(m_SlicePlaneTransformGroup);
        m_SurgerySlicePlaneBg.compile();

        return m_SurgerySlicePlaneBg;
    }

    /**
     * Screw switch and its branch. Children are added later by attachProModelScrews from
     * m_ProModelScrewBranches. This is the only surgery branch marked pickable here.
     */
    private BranchGroup createProModelScrewBranchGP() {
        m_ProModelScrewSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        m_ProModelScrewSwitch.setCapability(18);
        m_ProModelScrewSwitch.setCapability(17);
        m_ProModelScrewSwitch.setCapability(14);
        m_ProModelScrewSwitch.setCapability(13);
        m_ProModelScrewSwitch.setCapability(14);
        m_ProModelScrewSwitch.setCapability(12);
        m_ProModelScrewSwitch.setName("Surgery3DObjects:m_ProModelScrewSwitch");

        m_ProModelScrewBg = new BranchGroup();
        m_ProModelScrewBg.setCapability(17);
        m_ProModelScrewBg.setCapability(5);
        m_ProModelScrewBg.setCapability(6);
        m_ProModelScrewBg.addChild(m_ProModelScrewSwitch);
        m_ProModelScrewBg.setPickable(true);
        m_ProModelScrewBg.compile();
        return m_ProModelScrewBg;
    }

    /**
     * Splint switch and its branch. attachSurgicalSplints fills the switch and re-adds this branch
     * whenever it has been detached.
     */
    private BranchGroup createSurgicalSplintBranchGP() {
        m_SurgicalSplintSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        m_SurgicalSplintSwitch.setCapability(18);
        m_SurgicalSplintSwitch.setCapability(17);
        m_SurgicalSplintSwitch.setCapability(14);
        m_SurgicalSplintSwitch.setCapability(13);
        m_SurgicalSplintSwitch.setCapability(14);
        m_SurgicalSplintSwitch.setCapability(12);
        m_SurgicalSplintSwitch.setName("Surgery3DObjects:m_SurgicalSplintSwitch");

        m_SurgicalSplintBg = new BranchGroup();
        m_SurgicalSplintBg.setCapability(17);
        m_SurgicalSplintBg.addChild(m_SurgicalSplintSwitch);
        m_SurgicalSplintBg.compile();
        return m_SurgicalSplintBg;
    }

    /**
     * Implant switch and its branch, filled by attachProModelImplants from
     * m_ProModelImplantBranches.
     */
    private BranchGroup createProModelImplantBranchGP() {
        m_ProModelImplantSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        m_ProModelImplantSwitch.setCapability(18);
        m_ProModelImplantSwitch.setCapability(17);
        m_ProModelImplantSwitch.setCapability(14);
        m_ProModelImplantSwitch.setCapability(13);
        m_ProModelImplantSwitch.setCapability(14);
        m_ProModelImplantSwitch.setCapability(12);
        m_ProModelImplantSwitch.setName("Surgery3DObjects:m_ProModelImplantSwitch");

        m_ProModelImplantBg = new BranchGroup();
        m_ProModelImplantBg.setCapability(17);
        m_ProModelImplantBg.addChild(m_ProModelImplantSwitch);

        m_ProModelImplantBg.compile();
        return m_ProModelImplantBg;
    }

    /**
     * Root tip switch and its branch. updateRootTips replaces the children, and setShowRootTips
     * sets every mask bit at once.
     */
    private BranchGroup createRootTipBranchGP() {
        m_RootTipSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        m_RootTipSwitch.setCapability(18);
        m_RootTipSwitch.setCapability(17);
        m_RootTipSwitch.setCapability(14);
        m_RootTipSwitch.setCapability(13);
        m_RootTipSwitch.setCapability(14);
        m_RootTipSwitch.setCapability(12);
        m_RootTipSwitch.setName("Surgery3DObjects:m_RootTipSwitch");

        m_RootTipBg = new BranchGroup();
        m_RootTipBg.setCapability(17);
        m_RootTipBg.addChild(m_RootTipSwitch);

        m_RootTipBg.compile();
        return m_RootTipBg;
    }

    /**
     * The switch has a single child, the TransformGroup. The RotationTool3D node is created lazily
     * by setShowSurgeryRotationTool or getRotationTool and hung under that group, so the switch
     * index of the tool's subtree is always 0.
     */
    private BranchGroup createRotationToolBranchGP() {
        // create rotation tools in the surgery scene
        m_RotationToolSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_RotationToolSwitch.setCapability(18);
        m_RotationToolSwitch.setCapability(17);
        m_RotationToolSwitch.setCapability(13);
        m_RotationToolSwitch.setCapability(14);
        m_RotationToolSwitch.setCapability(14);
        m_RotationToolSwitch.setCapability(12);
        m_RotationToolSwitch.setName("Surgery3DObjects:m_RotationToolSwitch");

        // rotation tool transform group
        m_RotationToolTransformGroup = new TransformGroup();
        m_RotationToolTransformGroup.setCapability(17);
        m_RotationToolTransformGroup.setCapability(18);
        m_RotationToolTransformGroup.setCapability(14);
        m_RotationToolTransformGroup.setCapability(12);
        m_RotationToolTransformGroup.setCapability(13);
        m_RotationToolSwitch.addChild(m_RotationToolTransformGroup);
        // The mask bit of the transform group (index 0, its only child) is cleared explicitly, so
        // the tool stays hidden until updateRotationTool or setShowSurgeryRotationTool turns it
        // on.
        BitSet mask = m_RotationToolSwitch.getChildMask();
        mask.set(m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup), false);
        m_RotationToolSwitch.setChildMask(mask);

        // rotation tool branch group
        BranchGroup root = new BranchGroup();
        root.addChild(m_RotationToolSwitch);
        root.compile();
        return root;
    }

    /**
     * Surgical plane switch and its branch. Outside code adds the plane subtrees, and
     * getSelectedSurgicalPlane, getPickedPlanePoint and the projection method walk them.
     */
    private BranchGroup createSurgicalPlaneBranchGP() {
        // surgical planes switch
        m_SurgicalPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_SurgicalPlaneSwitch.setCapability(18);
        m_SurgicalPlaneSwitch.setCapability(17);
        m_SurgicalPlaneSwitch.setCapability(13);
        m_SurgicalPlaneSwitch.setCapability(14);
        m_SurgicalPlaneSwitch.setCapability(14);
        m_SurgicalPlaneSwitch.setCapability(12);
        m_SurgicalPlaneSwitch.setName("Surgery3DObjects:m_SurgicalPlaneSwitch");

        // surgical planes branch group
        m_SurgicalPlanesBg = new BranchGroup();
        m_SurgicalPlanesBg.setCapability(17);
        m_SurgicalPlanesBg.addChild(m_SurgicalPlaneSwitch);

        m_SurgicalPlanesBg.compile();
        return m_SurgicalPlanesBg;
    }

    /**
     * Creates both segment switches but adds only the voxel switch to the returned branch.
     * Segments attached to the other switch therefore have no path to root through this branch.
     */
    private BranchGroup createBoneSegmentBranchGP() {
        m_VoxelRenderingSegmentSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_VoxelRenderingSegmentSwitch.setCapability(18);
        m_VoxelRenderingSegmentSwitch.setCapability(17);
        m_VoxelRenderingSegmentSwitch.setCapability(13);
        m_VoxelRenderingSegmentSwitch.setCapability(14);
        m_VoxelRenderingSegmentSwitch.setCapability(14);
        m_VoxelRenderingSegmentSwitch.setCapability(12);
        m_VoxelRenderingSegmentSwitch.setName("Surgery3DObjects:m_VoxelRenderingSegmentSwitch");

        m_J3DRenderingSegmentSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_J3DRenderingSegmentSwitch.setCapability(18);
        m_J3DRenderingSegmentSwitch.setCapability(17);
        m_J3DRenderingSegmentSwitch.setCapability(13);
        m_J3DRenderingSegmentSwitch.setCapability(14);
        m_J3DRenderingSegmentSwitch.setCapability(14);
        m_J3DRenderingSegmentSwitch.setCapability(12);
        m_J3DRenderingSegmentSwitch.setName("Surgery3DObjects:m_J3DRenderingSegmentSwitch");

        BranchGroup boneSegmentBg = new BranchGroup();
        boneSegmentBg.setCapability(17);

        boneSegmentBg.addChild(m_VoxelRenderingSegmentSwitch);

        boneSegmentBg.compile();
        return boneSegmentBg;
    }

    /**
     * Rotation axis switch and its branch. addRotationAxis replaces its content, and
     * setShowRotationAxis sets its mask.
     */
    private BranchGroup createRotationAxisBranchGP() {
        // rotation axis
        m_RotationAxisSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_RotationAxisSwitch.setCapability(18);
        m_RotationAxisSwitch.setCapability(17);
        m_RotationAxisSwitch.setCapability(13);
        m_RotationAxisSwitch.setCapability(14);
        m_RotationAxisSwitch.setCapability(14);
        m_RotationAxisSwitch.setCapability(12);
        m_RotationAxisSwitch.setName("Surgery3DObjects:m_RotatioAxisSwitch");

        m_RotationAxisBg = new BranchGroup();
        m_RotationAxisBg.setCapability(17);
        m_RotationAxisBg.addChild(m_RotationAxisSwitch);

        m_RotationAxisBg.compile();
        return m_RotationAxisBg;
    }

    // ---------------Context Getter&Setter-----------------//
    // switches
    public Switch getProModelScrewSwitch() {
        return m_ProModelScrewSwitch;
    }

    public Switch getRotationToolSwitch() {
        return m_RotationToolSwitch;
    }

    public Switch getSurgicalPlaneSwitch() {
        return m_SurgicalPlaneSwitch;
    }

    public Switch getRootTipSwitch() {
        return m_RootTipSwitch;
    }

    public Switch getRotationAxisSwitch() {
        return m_RotationAxisSwitch;
    }

    public Switch getSurgicalSplintSwitch() {
        return m_SurgicalSplintSwitch;
    }

    public Switch getProModelImplantSwitch() {
        return m_ProModelImplantSwitch;
    }

    public Switch getSurgerySwitchX() {
        return m_SlicePlaneSwitchX;
    }

    public Switch getSurgerySwitchY() {
        return m_SlicePlaneSwitchY;
    }

    public Switch getSurgerySwitchZ() {
        return m_SlicePlaneSwitchZ;
    }

    /**
     * initializes the planar object contexts (colors, normal vectors)
     */
    public void initContext() {
        m_SliceXPlaneValueAttr = new PlanarShapeAttr("SX Values", new Color(210, 0, 0, 50), new RxVector3(0.5, 0.0, 1.0), new RxVector3(0.0, 0.0, 1.0), new RxVector3(0.0, 1.0, 0.0));
        m_SliceYPlaneValueAttr = new PlanarShapeAttr("SY Values", new Color(0, 210, 0, 50), new RxVector3(0.0, 0.5, 1.0), new RxVector3(0.0, 0.0, 1.0), new RxVector3(1.0, 0.0, 0.0));
        m_SliceZPlaneValueAttr = new PlanarShapeAttr("SZ Values", new Color(30, 60, 200, 50), new RxVector3(0.0, 0.0, 0.5), new RxVector3(0.0, 1.0, 0.0), new RxVector3(1.0, 0.0, 0.0));
    }

    /**
     * called when the image has been removed for a new volume is planed to become
     * dataset
     */
    public void resetImage() {
        m_SurgicalSplintSwitch.removeAllChildren();
        m_ProModelImplantSwitch.removeAllChildren();
        m_ProModelScrewSwitch.removeAllChildren();
        m_RootTipSwitch.removeAllChildren();
        m_VoxelRenderingSegmentSwitch.removeAllChildren();
        m_J3DRenderingSegmentSwitch.removeAllChildren();

        m_ProModelScrewBranches = new Hashtable<Integer, RxBranchGroup>();
        m_SurgicalSplintBranches = new HashMap<Integer, RxBranchGroup>();
        m_ProModelImplantBranches = new HashMap<Integer, RxBranchGroup>();
        m_RootTipBranches = new ArrayList<BranchGroup>();
        m_NerveBranches = new HashMap<Integer, RxBranchGroup>();
        m_SegmentModels = new HashMap<Integer, SurfaceOverlayModel>();

    }

    /**
     * replaces the surgical splint and implant branch groups
     */
    public void updateSurgerySurfaceOverlays(int iStudyId, HashMap<Integer, RxBranchGroup> hSurgicalSplintBg, HashMap<Integer, RxBranchGroup> hProModelImplantBg,
    		HashMap<Integer, RxBranchGroup> hProModelScrewBg) {
       
        if(ControlledShape3D.getAdjustmentDone() == false)
            return;

        // clear previous items
        m_SurgicalSplintSwitch.removeAllChildren();
        m_ProModelImplantSwitch.removeAllChildren();

        m_SurgicalSplintBranches = hSurgicalSplintBg;

        m_ProModelImplantBranches = hProModelImplantBg;

    }

    /**
     * Takes the whole surgery subtree off its current parent. updateParentOfSurgery3DObjects or
     * the caller must add it again for it to render.
     */
    public void detachSurgery3DObjectBg() {
        m_SurgeryObjectBg.detach();
    }

    /**
     * selects the correct parent for surgery 3D objects
     */
    public void updateParentOfSurgery3DObjects(Group newParent, int iView) {
        // clean up, so parent is available
        m_SurgeryObjectBg.detach();
        // add visible objects - if necessary
        updateCommonObjectVisibility(iView, "SU");
        // set new parent for surgery 3D objects
        newParent.addChild(m_SurgeryObjectBg);
    }

    /**
     * -1 matches no view, so the first call to updateCommonObjectVisibility always does its work.
     * After that the field holds the last view applied, and getCurrentSegmentSwitch and
     * updateSegmentVisibility read it.
     */
    int currentView_ = -1;

    /**
     * ensures that data of current study are only visible in correct mode...
     */
    public void updateCommonObjectVisibility(int iView, String tab) {
        // is something new?
        if(currentView_ == iView)
            return;

        // remember current view
        currentView_ = iView;

        // Segment views re-add every branch that currently has no parent, since adding one that is
        // still attached would fail, and then rebuild the segment, splint, implant and screw
        // children. View ids other than the three handled here only update currentView_.
        if((iView == RendererPanelRT.SHOW_VOXEL_SEGMENTS) || (iView == RendererPanelRT.SHOW_SURFACE_SEGMENTS)) {
            // slice plane
            if(m_SurgerySlicePlaneBg.getParent() == null)
                m_SurgeryObjectBg.addChild(m_SurgerySlicePlaneBg);
            // surgical plane
            if(m_SurgicalPlanesBg.getParent() == null)
                m_SurgeryObjectBg.addChild(m_SurgicalPlanesBg);
            // rotation axis
            if(m_RotationAxisBg.getParent() == null)
                m_SurgeryObjectBg.addChild(m_RotationAxisBg);
            // splint item(s)
            if(m_SurgicalSplintBg.getParent() == null)
                m_SurgeryObjectBg.addChild(m_SurgicalSplintBg);
            // root tip(s)
            if(m_RootTipBg.getParent() == null)
                m_SurgeryObjectBg.addChild(m_RootTipBg);
            // implant(s)
            if(m_ProModelImplantBg.getParent() == null)
                m_SurgeryObjectBg.addChild(m_ProModelImplantBg);
            // proscrew(s)
            if(m_ProModelScrewBg.getParent() == null)
                m_SurgeryObjectBg.addChild(m_ProModelScrewBg);

            // show item
            attachSegments();
            attachSurgicalSplints(tab);
            attachProModelImplants(tab);
            attachProModelScrews(tab);
        } else if(iView == RendererPanelRT.SHOW_DENTAL_MODELS_CLOSED) {
            // remove model from 3D space
            detachSegments();

            // remove slice plane
            m_SurgerySlicePlaneBg.detach();
            // surgical plane
            m_SurgicalPlanesBg.detach();
            // rotation axis
            m_RotationAxisBg.detach();
            
            // remove splint Items
            m_SurgicalSplintBg.detach();
            // remove root tips
            m_RootTipBg.detach();

            // remove implants
            m_ProModelImplantBg.detach();

            // remove proscrews
            m_ProModelScrewBg.detach();

            // show view
            attachSurgicalSplints(tab);

        } else if(iView == RendererPanelRT.SHOW_DENTAL_MODELS_OPEN) {

            // remove model from 3D space
            detachSegments();

            // remove slice plane
            m_SurgerySlicePlaneBg.detach();
            // surgical plane
            m_SurgicalPlanesBg.detach();
            // rotation axis
            m_RotationAxisBg.detach();

            // remove splint Items
            m_SurgicalSplintBg.detach();
            // remove root tips
            m_RootTipBg.detach();
            // remove implants
            m_ProModelImplantBg.detach();

            // remove proscrews
            m_ProModelScrewBg.detach();
        }
    }

    /**
     * The models are stored before the early return, so a later view change into a segment view
     * still attaches them through attachSegments. When no segment switch belongs to the current
     * view, or adjustment is not yet done, nothing is attached now.
     */
    public void updateSegments(HashMap<Integer, SurfaceOverlayModel> models) {
        m_SegmentModels = models;

        // is a segment switch active in the current view
        Switch activeItem = getCurrentSegmentSwitch(currentView_);

        if((ControlledShape3D.getAdjustmentDone() == false) || (activeItem == null))
            return;

        // attach the new segments
        if(models != null) {
            m_SegmentModels = models;
            attachSegments();
        }

    }

    /**
     * Takes every cached segment's surgery branch off whatever parent it has, skipping models that
     * have no branch group.
     */
    private void detachSegments() {
        for(SurfaceOverlayModel segment : m_SegmentModels.values()) {
            RxBranchGroup newSegment = segment.getBranchGroupSurgery();
            // detach segment
            if(newSegment != null)
                newSegment.detachParent();
        }
    }

    /**
     * Maps a view id to its segment switch. Every other view gives null, and callers read that as
     * "no segments in this view".
     */
    public Switch getCurrentSegmentSwitch(int iView) {
        // voxel rendering
        if(iView == RendererPanelRT.SHOW_VOXEL_SEGMENTS)
            return m_VoxelRenderingSegmentSwitch;

        // j3d rendering
        if(iView == RendererPanelRT.SHOW_SURFACE_SEGMENTS)
            return m_J3DRenderingSegmentSwitch;

        return null;
    }

    /**
     * Both switches are emptied first, so a segment is never left under the switch of the other
     * view. Each segment branch is then attached to the active switch, and its mask bit is set
     * from SurfaceOverlayModel.isVisible. Example: three models, with the second one hidden, give
     * mask bits 0 and 2 set and bit 1 clear.
     */
    private boolean attachSegments() {
        // clean up previous items
        m_VoxelRenderingSegmentSwitch.removeAllChildren();
        m_J3DRenderingSegmentSwitch.removeAllChildren();

        Switch activeItem = getCurrentSegmentSwitch(currentView_);
        if(activeItem == null)
            return false;

        // attach all
        for(SurfaceOverlayModel segment : m_SegmentModels.values()) {
            // This loop expects every cached model to have a surgery branch group; unlike
            // detachSegments, it does not skip null.
            RxBranchGroup newSegment = segment.getBranchGroupSurgery();
            newSegment.attachToParent(activeItem);
        }

        // 2nd set visibility mask
        boolean changes = false;
        BitSet nMask = activeItem.getChildMask();
        for(SurfaceOverlayModel segment : m_SegmentModels.values()) {
            RxBranchGroup newSegment = segment.getBranchGroupSurgery();
            // indexOfChild gives -1 for a branch that did not end up under activeItem, and the
            // guard keeps that value out of BitSet.set.
            int idx = activeItem.indexOfChild(newSegment);
            if(idx >= 0)
                nMask.set(idx, segment.isVisible());
        }
        activeItem.setChildMask(nMask);

        return changes;
    }

    public HashMap<Integer, SurfaceOverlayModel> getSegmentModels() {
        return m_SegmentModels;
    }

    public Switch getJ3DRenderingSegmentSwitch() {
        return m_J3DRenderingSegmentSwitch;
    }

    /**
     * Reapplies per-segment visibility to the active switch without reattaching anything; used
     * when only isVisible has changed.
     */
    public void updateSegmentVisibility() {
        Switch activeItem = getCurrentSegmentSwitch(currentView_);
        if(activeItem == null)
            return;

        BitSet nMask = activeItem.getChildMask();
        for(SurfaceOverlayModel segment : m_SegmentModels.values()) {
            RxBranchGroup newSegment = segment.getBranchGroupSurgery();
            int idx = activeItem.indexOfChild(newSegment);
            if(idx >= 0)
                nMask.set(idx, segment.isVisible());
        }
        activeItem.setChildMask(nMask);
    }

    /**
     * Pushes the current attribute objects into the three shapes, which is needed after
     * initContext replaces them or their values change.
     */
    public void updateSlicePlanes() {
        m_SliceXPlane.setValues(m_SliceXPlaneValueAttr);
        m_SliceYPlane.setValues(m_SliceYPlaneValueAttr);
        m_SliceZPlane.setValues(m_SliceZPlaneValueAttr);
    }

    /**
     * The show flags are stored for noChildren, and bit 0, the single plane branch of each switch,
     * is then set from them. The masks end up matching showX, showY and showZ, whatever
     * clearOtherSwitches did just before.
     */
    public void onShowSlicePlanes(boolean showX, boolean showY, boolean showZ, String tab) {
        clearOtherSwitches(tab);
        // x plane
        m_ShowSliceXPlane = showX;
        // y plane
        m_ShowSliceYPlane = showY;
        // z plane
        m_ShowSliceZPlane = showZ;

        BitSet nMask = m_SlicePlaneSwitchX.getChildMask();
        nMask.set(0, m_ShowSliceXPlane);
        m_SlicePlaneSwitchX.setChildMask(nMask);
        nMask = m_SlicePlaneSwitchY.getChildMask();
        nMask.set(0, m_ShowSliceYPlane);
        m_SlicePlaneSwitchY.setChildMask(nMask);
        nMask = m_SlicePlaneSwitchZ.getChildMask();
        nMask.set(0, m_ShowSliceZPlane);
        m_SlicePlaneSwitchZ.setChildMask(nMask);
    }

    /**
     * sets child mask of surgery-x, y, z plane switches (only visible inside
     * surgery tab)
     */
    public void clearOtherSwitches(String tab) {
        // disable switches of surgery
        if((tab == null) || (Constant3D.keyOfSurgery(tab) == false)) {
            // surgery planes
            BitSet nMask = m_SlicePlaneSwitchX.getChildMask();
            nMask.set(0, false);
            m_SlicePlaneSwitchX.setChildMask(nMask);
            nMask = m_SlicePlaneSwitchY.getChildMask();
            nMask.set(0, false);
            m_SlicePlaneSwitchY.setChildMask(nMask);
            nMask = m_SlicePlaneSwitchZ.getChildMask();
            nMask.set(0, false);
            m_SlicePlaneSwitchZ.setChildMask(nMask);
        }
    }

    /**
     * Uses the identity matrix when the segment has no head orientation, which leaves the planes
     * in untransformed volume coordinates. boneSegment itself must not be null.
     */
    public void updateSlicePlanesTransform(CBoneSegment boneSegment) {
        Matrix4d mTx = new Matrix4d();
        mTx.setIdentity();

        if(boneSegment.getHeadOrientationInWorld() != null)
            mTx.set(boneSegment.getHeadOrientationInWorld());

        m_SlicePlaneTransformGroup.setTransform(new Transform3D(mTx));
    }

    /**
     * Only items currently under the splint switch have an index; detached ones return -1 and are
     * skipped, so their old bits stay as they were.
     */
    public void onSurgicalSplintVisibilityChange() {
        BitSet nMask = m_SurgicalSplintSwitch.getChildMask();
        for(RxBranchGroup item : m_SurgicalSplintBranches.values()) {
            int nIdx = m_SurgicalSplintSwitch.indexOfChild(item);
            if(nIdx >= 0)
                nMask.set(nIdx, item.isVisible());
        }
        m_SurgicalSplintSwitch.setChildMask(nMask);
    }

    /**
     * When tab is not "SU", nothing happens and true is returned. With "SU", the branch is
     * re-added if it is detached, each item is detached and reattached to the switch, and true is
     * returned only if some attachToParent call reported true.
     */
    public boolean attachSurgicalSplints(String tab) {
        boolean bChange = true;

        if((tab != null) && tab.equals("SU")) {
            if(m_SurgicalSplintBg.getParent() == null)
                m_SurgeryObjectBg.addChild(m_SurgicalSplintBg);

            BitSet nMask = m_SurgicalSplintSwitch.getChildMask();

            bChange = false;
            for(RxBranchGroup item : m_SurgicalSplintBranches.values()) {

                // Each item is detached first, so attachToParent always starts from a node with no
                // parent, and the node's index is then fresh for the mask.
                item.detachParent();
                // surgical splints
                if(item.attachToParent(m_SurgicalSplintSwitch))
                    bChange = true;

                int nIdx = m_SurgicalSplintSwitch.indexOfChild(item);
                if(nIdx >= 0)
                    nMask.set(nIdx, item.isVisible());

            }
            m_SurgicalSplintSwitch.setChildMask(nMask);
        }
        return bChange;
    }

    /**
     * Removes the splint items from their parents without touching the cache, so
     * attachSurgicalSplints can put them back later.
     */
    public void detachSurgicalSplints() {
        for(RxBranchGroup item : m_SurgicalSplintBranches.values()) {
            item.detachParent();
        }

    }

    /**
     * Same mask pass as for splints, here over the implant cache and switch.
     */
    public void onProModelImplantVisibilityChange() {
        BitSet nMask = m_ProModelImplantSwitch.getChildMask();

        for(RxBranchGroup item : m_ProModelImplantBranches.values()) {

            int nIdx = m_ProModelImplantSwitch.indexOfChild(item);
            if(nIdx >= 0)
                nMask.set(nIdx, item.isVisible());
        }
        m_ProModelImplantSwitch.setChildMask(nMask);
    }

    /**
     * The implants are detached before the tab check. With any tab other than "SU" they are
     * therefore removed from the scene and the method returns true; with "SU" they are reattached,
     * and their bits follow isVisible.
     */
    public boolean attachProModelImplants(String tab) {
        detachProModelImplants();

        boolean bChange = true;

        if((tab != null) && tab.equals("SU")) {
            BitSet nMask = m_ProModelImplantSwitch.getChildMask();

            bChange = false;

            for(RxBranchGroup item : m_ProModelImplantBranches.values()) {

                // implants
                if(item.attachToParent(m_ProModelImplantSwitch))
                    bChange = true;

                int nIdx = m_ProModelImplantSwitch.indexOfChild(item);
                if(nIdx >= 0)
                    nMask.set(nIdx, item.isVisible());

            }
            m_ProModelImplantSwitch.setChildMask(nMask);
        }
        return bChange;
    }

    /**
     * Detaches every cached implant and keeps the cache.
     */
    public void detachProModelImplants() {
        for(RxBranchGroup item : m_ProModelImplantBranches.values()) {
            item.detachParent();
        }
    }

    /**
     * Same mask pass over the screw cache. Screws that are not under the switch keep their old
     * bits.
     */
    public void onProModelScrewVisibilityChange() {
        BitSet nMask = m_ProModelScrewSwitch.getChildMask();

        for(RxBranchGroup item : m_ProModelScrewBranches.values()) {

            int nIdx = m_ProModelScrewSwitch.indexOfChild(item);
            if(nIdx >= 0)
                nMask.set(nIdx, item.isVisible());
        }
        m_ProModelScrewSwitch.setChildMask(nMask);
    }

    /**
     * Unlike attachProModelImplants, screws are detached only when tab is "SU", so with another
     * tab they stay wherever they already are and the method returns true.
     */
    public boolean attachProModelScrews(String tab) {
        boolean bChange = true;

        if((tab != null) && tab.equals("SU")) {
            for(RxBranchGroup iImplant : m_ProModelScrewBranches.values())
                if(iImplant != null)
                    iImplant.detachParent();

            BitSet nMask = m_ProModelScrewSwitch.getChildMask();

            bChange = false;

            for(RxBranchGroup item : m_ProModelScrewBranches.values()) {

                // screws
                if(item.attachToParent(m_ProModelScrewSwitch))
                    bChange = true;

                int nIdx = m_ProModelScrewSwitch.indexOfChild(item);
                if(nIdx >= 0)
                    nMask.set(nIdx, item.isVisible());

            }
            m_ProModelScrewSwitch.setChildMask(nMask);

        }
        return bChange;
    }

   
    /**
     * Returns true if no surgery object is currently shown
     */
    public boolean noChildren(String ss) {
        boolean nochildren = true;

        // slice planes
        if(m_ShowSliceXPlane && (m_SlicePlaneSwitchX.getChildMask().isEmpty() == false))
            nochildren = false;
        else if(m_ShowSliceYPlane && (m_SlicePlaneSwitchY.getChildMask().isEmpty() == false))
            nochildren = false;
        else if(m_ShowSliceZPlane && (m_SlicePlaneSwitchZ.getChildMask().isEmpty() == false))
            nochildren = false;
        // segments
        else if(m_VoxelRenderingSegmentSwitch.numChildren() > 0)
            nochildren = false;
        // proscrews
        else if(m_ProModelScrewSwitch.hasVisibleChildren())
            nochildren = false;
        // surgical splint(s)
        else if(m_SurgicalSplintSwitch.hasVisibleChildren())
            nochildren = false;
        // surgical implant(s)
        else if(m_ProModelImplantSwitch.hasVisibleChildren())
            nochildren = false;
        // root tips(s)
        else if((m_RootTipSwitch.numChildren() > 0) && (m_ShowRootTips == true))
            nochildren = false;
        // rotation tool(s)
        else if((m_RotationToolSwitch.numChildren() > 0) && m_ShowRotationTool)
            nochildren = false;
        // surgical plane(s)
        else if((m_SurgicalPlaneSwitch.numChildren() > 0) && m_ShowSurgicalPlanes)
            nochildren = false;
        // rotation axis / tube(s)
        else if((m_RotationAxisSwitch.numChildren() > 0) && m_ShowRotationAxis)
            nochildren = false;

        return nochildren;
    }

    /**
     * BitSet.set(from, to, value) covers the range [0, numChildren), so with three axis children
     * bits 0, 1 and 2 all take the flag. The flag is stored even when the switch is empty.
     */
    public void setShowRotationAxis(boolean bShow) {
        m_ShowRotationAxis = bShow;
        if((this.m_RotationAxisSwitch != null) && (this.m_RotationAxisSwitch.numChildren() > 0)) {
            BitSet nMask = this.m_RotationAxisSwitch.getChildMask();
            nMask.set(0, this.m_RotationAxisSwitch.numChildren(), this.m_ShowRotationAxis);
            this.m_RotationAxisSwitch.setChildMask(nMask);
        }
    }

    /**
     * Replaces any earlier axis, and null just empties the switch. No mask is set here, so call
     * setShowRotationAxis afterwards to apply the stored flag to the new child.
     */
    public void addRotationAxis(BranchGroup ra) {
        this.m_RotationAxisSwitch.removeAllChildren();
        if(ra == null)
            return;
        this.m_RotationAxisSwitch.addChild(ra);
    }

    /**
     * Returns the detached branch so the caller can hold on to it and later hand it back through
     * attachRotationAxisBg.
     */
    public BranchGroup detachRotationAxisBg() {
        m_RotationAxisBg.detach();
        return m_RotationAxisBg;
    }

    /**
     * Replaces the field, so visibility handling in updateCommonObjectVisibility and
     * detachRotationAxisBg now acts on the group passed in. That group must have no parent.
     */
    public void attachRotationAxisBg(BranchGroup rotationAxisBg) {
        m_RotationAxisBg = rotationAxisBg;
        m_SurgeryObjectBg.addChild(m_RotationAxisBg);
    }

    /**
     * Applies the flag to every root tip child at once, and stores it for attachRootTips to use on
     * children added later.
     */
    public void setShowRootTips(boolean bShow) {
        m_ShowRootTips = bShow;
        if((m_RootTipSwitch != null) && (m_RootTipSwitch.numChildren() > 0)) {
            BitSet nMask = m_RootTipSwitch.getChildMask();
            nMask.set(0, m_RootTipSwitch.numChildren(), m_ShowRootTips);
            m_RootTipSwitch.setChildMask(nMask);
        }
    }

    /**
     * Clearing first lets the new branches be added again: a BranchGroup with a parent cannot be
     * added to a second one. The list is kept by reference.
     */
    public void updateRootTips(ArrayList<BranchGroup> rootTipBranches) {
        m_RootTipSwitch.removeAllChildren();
        m_RootTipBranches = rootTipBranches;

        // attach root tips with the current visibility
        attachRootTips();
    }

    /**
     * Adds every cached branch without clearing the switch first, so it must only follow a
     * removeAllChildren, as in updateRootTips; otherwise the branches would gain a second parent.
     * Each new child's bit takes m_ShowRootTips.
     */
    public void attachRootTips() {
        BitSet mask = m_RootTipSwitch.getChildMask();
        for(BranchGroup bg : m_RootTipBranches) {
            m_RootTipSwitch.addChild(bg);
            int idx = m_RootTipSwitch.indexOfChild(bg);
            if(idx >= 0)
                mask.set(idx, m_ShowRootTips);
        }
        m_RootTipSwitch.setChildMask(mask);
    }

    /**
     * The tool is created on the first call even when bShow is false, with the same length and
     * offset values as getRotationTool, so both paths build an identical tool. The mask range
     * covers only bit 0, because the switch holds just the transform group.
     */
    public void setShowSurgeryRotationTool(boolean bShow) {
        m_ShowRotationTool = bShow;

        // create rotation tool once in universe
        if(m_RotationTool == null) {
            float length = (float) 45.5;
            float offset = (float) 35.0;
            m_RotationTool = new RotationTool3D(m_RotationToolTransformGroup, cubeRenderer_.canvas.getView(), cubeRenderer_.canvas, cubeRenderer_.universe.getViewingPlatform().getViewPlatformTransform(),
                    length, offset, true, true, false);
            m_RotationToolTransformGroup.addChild(m_RotationTool);
        }

        if((m_RotationToolSwitch != null) && (m_RotationToolSwitch.numChildren() > 0)) {
            BitSet nMask = m_RotationToolSwitch.getChildMask();
            nMask.set(0, m_RotationToolSwitch.numChildren(), m_ShowRotationTool);
            m_RotationToolSwitch.setChildMask(nMask);
        }
    }

    /**
     * Creates the tool if needed, but returns it only while its switch bit is set; a hidden tool
     * gives null, so callers must check for it.
     */
    public RotationTool3D getRotationTool() {
        // create rotation tool once in universe
        if(m_RotationTool == null) {
            float length = (float) 45.5;
            float offset = (float) 35.0;
            m_RotationTool = new RotationTool3D(m_RotationToolTransformGroup, cubeRenderer_.canvas.getView(), cubeRenderer_.canvas, cubeRenderer_.universe.getViewingPlatform().getViewPlatformTransform(),
                    length, offset, true, true, false);
            m_RotationToolTransformGroup.addChild(m_RotationTool);
        }

        // return m_RotationTool if its visible
        int nIdx = m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup);
        if(m_RotationToolSwitch.getChildMask().get(nIdx)) {

            return m_RotationTool;
        } else {
            return null;
        }

    }

    /**
     * A null matrix is ignored. Otherwise the tool is moved, and its bit is set from
     * m_ShowRotationTool again, so the first update after setShowSurgeryRotationTool(true) makes
     * the tool visible.
     */
    public void updateRotationTool(Matrix4d mTx, boolean bWorldCoords) {
        // found no valid matrix
        if(mTx == null)
            return;

        Transform3D tfx = new Transform3D(mTx);

        m_RotationToolTransformGroup.setTransform(tfx);

        BitSet nMask = m_RotationToolSwitch.getChildMask();
        nMask.set(m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup), m_ShowRotationTool);
        m_RotationToolSwitch.setChildMask(nMask);

    }

    /**
     * Sets every surgical plane bit to the flag, hiding or showing all planes together. Planes
     * added later keep whatever bits the switch already holds until this is called again.
     */
    public void setShowSurgicalPlanes(boolean bShow) {
        m_ShowSurgicalPlanes = bShow;

        if((m_SurgicalPlaneSwitch != null) && (m_SurgicalPlaneSwitch.numChildren() > 0)) {
            BitSet nMask = m_SurgicalPlaneSwitch.getChildMask();
            nMask.set(0, m_SurgicalPlaneSwitch.numChildren(), m_ShowSurgicalPlanes);
            m_SurgicalPlaneSwitch.setChildMask(nMask);
        }
    }

    /**
     * Returns the first selected PlaneModel in child order, or null if none is selected. Hidden
     * planes are searched as well, since the mask is not read. Each BranchGroup child must have at
     * least one child, because getChild(0) is read directly.
     */
    public PlaneModel getSelectedSurgicalPlane() {

        for(Enumeration iteration = m_SurgicalPlaneSwitch.getAllChildren(); iteration.hasMoreElements();) {
            Object o = (Object) iteration.nextElement();

            if((o == null) || !(o instanceof BranchGroup))
                continue;

            BranchGroup plane_bg = (BranchGroup) o;

            // order group
            if((plane_bg.getChild(0) != null) && ((plane_bg.getChild(0) instanceof OrderedGroup))) {
                OrderedGroup og = ((OrderedGroup) plane_bg.getChild(0));

                // iterate over order group to find the plane
                for(Enumeration iteration_og = og.getAllChildren(); iteration_og.hasMoreElements();) {
                    Object o_og = (Object) iteration_og.nextElement();

                    if((o_og == null) || !(o_og instanceof PlaneModel))
                        continue;

                    PlaneModel surgeryPlane = (PlaneModel) o_og;
                    if(surgeryPlane.isSelected()) {
                        return surgeryPlane;
                    }

                }
            }

        }

        return null;
    }

    /**
     * Matches with PlaneModel.equals and removes the whole BranchGroup that holds the matching
     * plane. It returns straight after removal, so the enumeration is not advanced over a switch
     * that has just changed.
     */
    public void removeSurgicalPlane(PlaneModel surgeonPlane) {
        for(Enumeration iteration = m_SurgicalPlaneSwitch.getAllChildren(); iteration.hasMoreElements();) {
            Object o = (Object) iteration.nextElement();

            if((o == null) || !(o instanceof BranchGroup))
                continue;

            BranchGroup plane_bg = (BranchGroup) o;

            // order group
            if((plane_bg.getChild(0) != null) && ((plane_bg.getChild(0) instanceof OrderedGroup))) {
                OrderedGroup og = ((OrderedGroup) plane_bg.getChild(0));

                // iterate over order group to find the plane
                Enumeration iteration_og = og.getAllChildren();
                while(iteration_og.hasMoreElements()) {
                    Object o_og = (Object) iteration_og.nextElement();

                    if((o_og == null) || !(o_og instanceof PlaneModel))
                        continue;

                    PlaneModel surgeryPlane = (PlaneModel) o_og;
                    if(surgeryPlane.equals(surgeonPlane)) {
                        m_SurgicalPlaneSwitch.removeChild(plane_bg);
                        return;
                    }
                }
            }

        }

    }

    /**
     * Removes every plane subtree. A later setShowSurgicalPlanes has nothing to apply its flag to
     * until new children are added.
     */
    public void removeSurgicalPlanes() {
        m_SurgicalPlaneSwitch.removeAllChildren();
    }

    /**
     * Two passes over the visible planes, those whose mask bit is set. The first marks every
     * control point as not picked, so at most one ends up picked. The second returns the first
     * point, in child order and not by distance, whose sphere of the point's radius the ray
     * crosses. bPaint is passed through to pointPicked in both passes.
     */
    public Osteotomy.ControlPoint getPickedPlanePoint(Point3d lineOrigin, Vector3d lineDirection, boolean bPaint) {

        // all control points are marked not-selected
        for(Enumeration iteration = m_SurgicalPlaneSwitch.getAllChildren(); iteration.hasMoreElements();) {
            Object o = (Object) iteration.nextElement();

            if((o == null) || !(o instanceof BranchGroup))
                continue;

            BranchGroup plane_bg = (BranchGroup) o;

            int index = m_SurgicalPlaneSwitch.indexOfChild(plane_bg);
            BitSet nMask = m_SurgicalPlaneSwitch.getChildMask();

            if(!nMask.get(index))
                continue;

            if((plane_bg.getChild(0) == null) || !(plane_bg.getChild(0) instanceof OrderedGroup))
                continue;

            OrderedGroup og = ((OrderedGroup) plane_bg.getChild(0));

            for(Enumeration iteration_og = og.getAllChildren(); iteration_og.hasMoreElements();) {
                Object o_og = (Object) iteration_og.nextElement();

                if((o_og == null) || !(o_og instanceof Osteotomy.ControlPoint))
                    continue;

                Osteotomy.ControlPoint controlPoint = (Osteotomy.ControlPoint) o_og;
                controlPoint.pointPicked(false, bPaint);

            }

        }

        for(Enumeration iteration = m_SurgicalPlaneSwitch.getAllChildren(); iteration.hasMoreElements();) {
            Object o = (Object) iteration.nextElement();

            if((o == null) || !(o instanceof BranchGroup))
                continue;

            BranchGroup plane_bg = (BranchGroup) o;

            int index = m_SurgicalPlaneSwitch.indexOfChild(plane_bg);
            BitSet nMask = m_SurgicalPlaneSwitch.getChildMask();

            if(!nMask.get(index))
                continue;

            if((plane_bg.getChild(0) == null) || !(plane_bg.getChild(0) instanceof OrderedGroup))
                continue;

            OrderedGroup og = ((OrderedGroup) plane_bg.getChild(0));

            for(Enumeration iteration_og = og.getAllChildren(); iteration_og.hasMoreElements();) {
                Object o_og = (Object) iteration_og.nextElement();

                if((o_og == null) || !(o_og instanceof Osteotomy.ControlPoint))
                    continue;

                Osteotomy.ControlPoint controlPoint = (Osteotomy.ControlPoint) o_og;
                if(SurgeryMath.rayIntersectsSphere(controlPoint.getControlPoint(), controlPoint.getRadius(), lineDirection, lineOrigin)) {
                    controlPoint.pointPicked(true, bPaint);
                    return controlPoint;
                }
            }

        }
        return null;
    }

    /**
     * Collects the intersection paths of every PlaneModel in the visible plane subtrees into one
     * list, which is empty when no plane is visible. valuesOfSuccessfulProjection needs at least
     * four entries: entries 1, 2 and 3 are passed first and entry 0 after them, following the
     * parameter order of getPlaneIntersection.
     */
    public ArrayList<GeneralPath> getPlaneOsteotomyTemplateProjection(CubeOrientation cubeOrientation, Matrix4d headOrientationInWorld, RxVector3[] valuesOfSuccessfulProjection, int nVolumeSlices,
                                                                      double voxelSpacingX, double deltaX, double voffsetX, double vscrollX) {

        // all ordered groups
        Enumeration iteration = m_SurgicalPlaneSwitch.getAllChildren();

        // osteotomy mask
        BitSet mask = m_SurgicalPlaneSwitch.getChildMask();

        // create a list for the general paths
        ArrayList<GeneralPath> generalPaths = new ArrayList<GeneralPath>();

        while(iteration.hasMoreElements()) {
            Object o = iteration.nextElement();

            if((o == null) || !(o instanceof BranchGroup))
                continue;

            BranchGroup plane_bg = (BranchGroup) o;

            // index of the osteotomy
            int index = m_SurgicalPlaneSwitch.indexOfChild(plane_bg);

            // is osteotomy supposed to be visible
            if(!mask.get(index))
                continue;

            if((plane_bg.getChild(0) == null) || !(plane_bg.getChild(0) instanceof OrderedGroup))
                continue;

            OrderedGroup og = ((OrderedGroup) plane_bg.getChild(0));

            for(Enumeration iteration_og = og.getAllChildren(); iteration_og.hasMoreElements();) {
                Object o_og = (Object) iteration_og.nextElement();

                if((o_og == null) || !(o_og instanceof PlaneModel))
                    continue;

                PlaneModel surgeryPlane = (PlaneModel) o_og;

                ArrayList<GeneralPath> generalPathPlane = surgeryPlane.getPlaneIntersection(valuesOfSuccessfulProjection[1], valuesOfSuccessfulProjection[2], valuesOfSuccessfulProjection[3],
                        valuesOfSuccessfulProjection[0], nVolumeSlices, voxelSpacingX, deltaX, voffsetX, vscrollX, headOrientationInWorld);
                generalPaths.addAll(generalPathPlane);

            }

        }

        return generalPaths;
    }

    /**
     * Only stores the flag for getShowMeasurementGrid; no node in this class changes when it is
     * set.
     */
    public void setShowMeasurementGrid(boolean value) {
        this.m_ShowMeasurementGrid = value;
    }

    public boolean getShowMeasurementGrid() {
        return m_ShowMeasurementGrid;
    }

}
