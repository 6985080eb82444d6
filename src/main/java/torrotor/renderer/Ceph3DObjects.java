/*
 * Builds and maintains a Java 3D subtree of Ceph display objects below a caller-supplied group:
 * three slice planes, two head orientation planes, analysis planes and annotations. initContext
 * creates the slice plane attributes, and setupSceneForRayTraceRendering then builds every branch
 * under one root branch group and attaches that root to the given group. Later calls show or hide
 * items by editing Switch child masks, detach and reattach sub-branches, or replace transforms.
 * The visibility flags kept here are read again by noChildren to tell whether anything would
 * render.
 */
package torrotor.renderer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Matrix4d;

import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.surgery.PlaneModel;

import sellemex.math.RxVector3;
import sellemex.types.CBoneSegment;
import sellemex.types_3d.Constant3D;

/** 
 * Class to hold the <code>Branchgroups</code> of objects for Ceph related
 */
public class Ceph3DObjects {

	/**
	 * Group handed to setupSceneForRayTraceRendering; the root branch m_CephObjectBg is added to
	 * it there.
	 */
	Group m_DynamicAttachGroup;

	/**
	 * Slice plane attributes created by initContext, read when the PlanarShape objects are built
	 * and again by updateSlicePlanes, so callers can edit them and then push the change.
	 */
	public PlanarShapeAttr m_SliceXPlaneValueAttr;
	public PlanarShapeAttr m_SliceYPlaneValueAttr;
	public PlanarShapeAttr m_SliceZPlaneValueAttr;

	PlanarShape m_SliceXPlane;
	PlanarShape m_SliceYPlane;
	PlanarShape m_SliceZPlane;

	/**
	 * All switches use CHILD_MASK mode: a child renders only when its bit in the mask is set, and
	 * every mask starts empty, so nothing shows until a bit is set.
	 */
	private Switch m_CephPlaneSwitch;
	private Switch m_CephAnnotationSwitch;
	private Switch m_SlicePlaneSwitchX;
	private Switch m_SlicePlaneSwitchY;
	private Switch m_SlicePlaneSwitchZ;
	/**
	 * Root of the whole subtree; only this branch is attached to outside groups, and every other
	 * branch hangs below it.
	 */
	private BranchGroup m_CephObjectBg;
	private BranchGroup m_CephPlanesBg;
	private BranchGroup m_CephAnnotationBg;
	private BranchGroup m_3DCephSlicePlaneBg;
	private BranchGroup m_HeadOrientationPlanesBg;
	private BranchGroup m_VerticalPlaneBg;
	private BranchGroup m_HorizontalPlaneBg;

	/**
	 * Annotation branches last supplied; attachCephAnnotations adds the non-empty ones to the
	 * annotation switch.
	 */
	ArrayList<BranchGroup> m_CephAnnotationBranches = new ArrayList<BranchGroup>();

	/**
	 * Set by updateVisibilityOfCephPlanes when at least one PlaneModel child is visible, cleared
	 * by resetCephAnalysisPlanes, and read by noChildren.
	 */
	private boolean m_HasVisibleCephPlanes = false;

	private boolean m_ShowCephAnnotations = false;

	/**
	 * Stored by onShowSlicePlanes; noChildren checks a slice switch only while its flag is true.
	 */
	public boolean m_ShowSliceXPlane = false;
	public boolean m_ShowSliceYPlane = false;
	public boolean m_ShowSliceZPlane = false;

	private TransformGroup m_VerticalPlaneTransformGroup;
	private TransformGroup m_HorizontalPlaneTransformGroup;
	/**
	 * Common parent of the three slice switches, so one transform in updateSlicePlanesTransform
	 * moves all three planes together.
	 */
	private TransformGroup m_SlicePlaneTransformGroup;

	/**
	 * Slice planes are built from m_Slice*ValueAttr, so initContext must have run first. Java 3D
	 * refuses capability changes on compiled or live nodes, so every capability is set before
	 * compile() and before the root is added to the group; the detach and children capabilities
	 * allow later reattachment of sub-branches.
	 */
	public void setupSceneForRayTraceRendering(Group group) {
		m_DynamicAttachGroup = group;
		m_CephObjectBg = new BranchGroup();
		// Picking operations skip this subtree.
		m_CephObjectBg.setPickable(false);
		m_CephObjectBg.setCapability(BranchGroup.ALLOW_DETACH);
		m_CephObjectBg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_CephObjectBg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		m_CephObjectBg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_CephObjectBg.compile();
		m_HeadOrientationPlanesBg = new BranchGroup();
		m_HeadOrientationPlanesBg.setCapability(BranchGroup.ALLOW_DETACH);
		m_HeadOrientationPlanesBg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_HeadOrientationPlanesBg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		m_HeadOrientationPlanesBg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		// Both transform groups start empty; the plane branches are hung below them by the
		// setShow...HeadOrientationPlane methods after resetHeadOrientationPlanes has created
		// them.
		createHorizontalPlaneBranchGP(m_HeadOrientationPlanesBg);
		createVerticalPlaneBranchGP(m_HeadOrientationPlanesBg);
		m_CephObjectBg.addChild(m_HeadOrientationPlanesBg);
		m_CephObjectBg.addChild(createCephAnnotationBranchGP());
		m_CephObjectBg.addChild(createCephAnalysisPlaneBranchGP());
		m_CephObjectBg.addChild(createSlicePlaneBranchGP());
		m_DynamicAttachGroup.addChild(m_CephObjectBg);
	}

	/**
	 * Create the X, Y and Z slice plane switches below a common transform group.
	 * 
	 * @return BranchGroup holding the slice planes
	 */
	private BranchGroup createSlicePlaneBranchGP() {

		// Each slice switch gets exactly one child at index 0, so bit 0 alone controls that
		// plane's visibility.
		m_SlicePlaneSwitchX = new javax.media.j3d.Switch(javax.media.j3d.Switch.CHILD_MASK, new BitSet());
		m_SlicePlaneSwitchX.setCapability(Switch.ALLOW_SWITCH_READ);
		m_SlicePlaneSwitchX.setCapability(Switch.ALLOW_SWITCH_WRITE);

		m_SlicePlaneSwitchY = new javax.media.j3d.Switch(javax.media.j3d.Switch.CHILD_MASK, new BitSet());
		m_SlicePlaneSwitchY.setCapability(Switch.ALLOW_SWITCH_READ);
		m_SlicePlaneSwitchY.setCapability(Switch.ALLOW_SWITCH_WRITE);

		m_SlicePlaneSwitchZ = new javax.media.j3d.Switch(javax.media.j3d.Switch.CHILD_MASK, new BitSet());
		m_SlicePlaneSwitchZ.setCapability(Switch.ALLOW_SWITCH_READ);
		m_SlicePlaneSwitchZ.setCapability(Switch.ALLOW_SWITCH_WRITE);

		m_SliceXPlane = new PlanarShape(m_SliceXPlaneValueAttr);
		m_SliceXPlane.createPlaneBorders();
		BranchGroup xPlaneBranchGroup = new BranchGroup();
		// The surface and its border lines share one branch group, so a single switch bit shows or
		// hides both.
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

		// Transform read and write are needed so updateSlicePlanesTransform can change the
		// transform while the tree is live.
		m_SlicePlaneTransformGroup = new TransformGroup();
		m_SlicePlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_SlicePlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_SlicePlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		m_SlicePlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		m_SlicePlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		m_SlicePlaneTransformGroup.addChild(m_SlicePlaneSwitchX);
		m_SlicePlaneTransformGroup.addChild(m_SlicePlaneSwitchY);
		m_SlicePlaneTransformGroup.addChild(m_SlicePlaneSwitchZ);

		m_3DCephSlicePlaneBg = new BranchGroup();
		m_3DCephSlicePlaneBg.setCapability(BranchGroup.ALLOW_DETACH);
		m_3DCephSlicePlaneBg.addChild(m_SlicePlaneTransformGroup);
		m_3DCephSlicePlaneBg.compile();

		return m_3DCephSlicePlaneBg;
	}

	/**
	 * Create the ceph analysis plane switch and append it to a branchgroup
	 * 
	 * @return BranchGroup
	 */
	private BranchGroup createCephAnalysisPlaneBranchGP() {

		// The switch starts empty; addCephAnalysisPlane appends planes at the next child index and
		// updateVisibilityOfCephPlanes sets their bits.
		m_CephPlaneSwitch = new javax.media.j3d.Switch(javax.media.j3d.Switch.CHILD_MASK, new BitSet());
		m_CephPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_CephPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

		m_CephPlaneSwitch.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		m_CephPlaneSwitch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_CephPlaneSwitch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_CephPlaneSwitch.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_CephPlaneSwitch.setName("Surgery3DObjects:m_CephAnalysisPlaneSwitch");

		m_CephPlanesBg = new BranchGroup();
		// ALLOW_DETACH lets detachCephAnalysisPlanesBg and updateParentOfCephAnalysis3DObjects
		// remove this branch from the root.
		m_CephPlanesBg.setCapability(BranchGroup.ALLOW_DETACH);
		m_CephPlanesBg.addChild(m_CephPlaneSwitch);
		m_CephPlanesBg.compile();

		return m_CephPlanesBg;
	}

	/**
	 * Create the branch group holding the Ceph annotations.
	 * 
	 * @return BranchGroup
	 */
	private BranchGroup createCephAnnotationBranchGP() {

		// Starts with an empty mask; children and their bits are added by attachCephAnnotations.
		m_CephAnnotationSwitch = new RxSwitch(javax.media.j3d.Switch.CHILD_MASK, new BitSet());
		m_CephAnnotationSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_CephAnnotationSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

		m_CephAnnotationSwitch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_CephAnnotationSwitch.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		m_CephAnnotationSwitch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_CephAnnotationSwitch.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_CephAnnotationSwitch.setName("Surgery3DObjects:m_CephAnnotationSwitch");

		m_CephAnnotationBg = new BranchGroup();
		m_CephAnnotationBg.setCapability(BranchGroup.ALLOW_DETACH);
		m_CephAnnotationBg.addChild(m_CephAnnotationSwitch);
		m_CephAnnotationBg.compile();

		return m_CephAnnotationBg;
	}

	/**
	 * Create horizontal transform group and add to headorientation bg
	 * 
	 * @param bgRoot  headorientation plane bg
	 */
	private void createHorizontalPlaneBranchGP(BranchGroup bgRoot) {

		// Transform write is used by updateHorizontalHeadOrientationPlaneTransform and
		// resetHeadOrientationPlanes; the children capabilities let the plane branch be added and
		// removed while live.
		m_HorizontalPlaneTransformGroup = new TransformGroup();
		m_HorizontalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_HorizontalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_HorizontalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		m_HorizontalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		m_HorizontalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);

		bgRoot.addChild(m_HorizontalPlaneTransformGroup);
	}

	/**
	 * Create vertical transform group and add to headorientation bg
	 * 
	 * @param bgRoot  headorientation plane bg
	 */
	private void createVerticalPlaneBranchGP(BranchGroup bgRoot) {

		m_VerticalPlaneTransformGroup = new TransformGroup();
		m_VerticalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_VerticalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_VerticalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		m_VerticalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		m_VerticalPlaneTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);

		bgRoot.addChild(m_VerticalPlaneTransformGroup);
	}

	public Switch getPerrottiAnnotationSwitch() {
		return m_CephAnnotationSwitch;
	}

	/**
	 * The slice switches are returned directly, so mask changes made through them do not update
	 * the m_ShowSlice* flags that noChildren checks.
	 */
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
	 * Each attribute gets a name, a Color whose fourth argument is alpha, making the plane partly
	 * transparent, and three vectors. Must run before setupSceneForRayTraceRendering builds the
	 * PlanarShape objects.
	 */
	public void initContext() {

		m_SliceXPlaneValueAttr = new PlanarShapeAttr("CEPHX Values", new Color(210, 0, 0, 50),
				new RxVector3(0.5, 0.0, 1.0), new RxVector3(0.0, 0.0, 1.0), new RxVector3(0.0, 1.0, 0.0));
		m_SliceYPlaneValueAttr = new PlanarShapeAttr("CEPHY Values", new Color(0, 210, 0, 50),
				new RxVector3(0.0, 0.5, 1.0), new RxVector3(0.0, 0.0, 1.0), new RxVector3(1.0, 0.0, 0.0));
		m_SliceZPlaneValueAttr = new PlanarShapeAttr("CEPHZ Values", new Color(30, 60, 200, 50),
				new RxVector3(0.0, 0.0, 0.5), new RxVector3(0.0, 1.0, 0.0), new RxVector3(1.0, 0.0, 0.0));
	}

	/**
	 * Check if all lists currently no children
	 * 
	 * @return true if no rendering shall occur, false otherwise
	 */
	public boolean noChildren(String selectedModule) {

		// Returns false as soon as one item would render. For module "CEPHU" a slice plane counts
		// when its flag is on and its mask has a set bit; then head orientation planes,
		// annotations and analysis planes are tried in order. Example: module "SU", horizontal
		// branch has a child but m_ShowHorizontalPlane is false, annotation switch has 2 children
		// and m_ShowCephAnnotations is true, so the result is false.
		boolean nochildren = true;

		if (selectedModule.equals("CEPHU")) {

			if (m_ShowSliceXPlane) {
				if (!m_SlicePlaneSwitchX.getChildMask().isEmpty()) {
					nochildren = false;
					return nochildren;
				}
			}
			if (m_ShowSliceYPlane) {
				if (!m_SlicePlaneSwitchY.getChildMask().isEmpty()) {
					nochildren = false;
					return nochildren;
				}
			}
			if (m_ShowSliceZPlane) {
				if (!m_SlicePlaneSwitchZ.getChildMask().isEmpty()) {
					nochildren = false;
					return nochildren;
				}
			}
		}

		// The plane branches stay null until resetHeadOrientationPlanes runs, hence the null
		// checks.
		if (m_HorizontalPlaneBg != null && m_HorizontalPlaneBg.numChildren() > 0 && m_ShowHorizontalPlane) {
			nochildren = false;
		} else if (m_VerticalPlaneBg != null && m_VerticalPlaneBg.numChildren() > 0 && m_ShowVerticalPlane) {
			nochildren = false;
		} else if (m_CephAnnotationSwitch.numChildren() > 0 && m_ShowCephAnnotations) {
			nochildren = false;
		} else if (m_CephPlaneSwitch.numChildren() > 0 && m_HasVisibleCephPlanes) {
			nochildren = false;
		}
		return nochildren;
	}

	/**
	 * Remove all annotations and ceph analysis planes
	 */
	public void resetImage() {

		m_CephAnnotationSwitch.removeAllChildren();
		m_CephPlaneSwitch.removeAllChildren();
		// The list is replaced rather than cleared, so a list earlier passed to
		// updateCephAnnotations is not modified.
		m_CephAnnotationBranches = new ArrayList<BranchGroup>();
	}

	/**
	 * Detach slice plane from BG, eg while in Surgery render mode
	 */
	public void detachSlicePlaneBg() {
		// The branch is kept in its field, so attachSlicePlaneBg can add it back later.
		m_3DCephSlicePlaneBg.detach();
	}

	/**
	 * Attach the slice plane branch, if not already linked to parent
	 */
	public void attachSlicePlaneBg() {

		// Java 3D throws a MultipleParentException when a node that already has a parent is added
		// again, hence the check.
		if (m_3DCephSlicePlaneBg.getParent() == null) {
			m_CephObjectBg.addChild(m_3DCephSlicePlaneBg);
		}
	}

	/**
	 * Detach BG containing all 3D items related to Ceph
	 */
	public void detachCephAnalysis3DObjectBg() {
		// updateParentOfCephAnalysis3DObjects adds the root to a new owner afterwards.
		m_CephObjectBg.detach();
	}

	/**
	 * Re-attach the Ceph object branch to the given owner, attaching or
	 * detaching its sub-branches according to the module and render view.
	 * 
	 * @param newOwner Group
	 * @param currentView int
	 * @param uiKey String
	 */
	public void updateParentOfCephAnalysis3DObjects(final Group newOwner, final int currentView, final String uiKey) {

		if (m_VerticalPlaneTransformGroup.getParent() == null) {
			m_HeadOrientationPlanesBg.removeChild(m_VerticalPlaneTransformGroup);
		}
		if (m_HorizontalPlaneTransformGroup.getParent() == null) {
			m_HeadOrientationPlanesBg.removeChild(m_HorizontalPlaneTransformGroup);
		}
		// The root is detached first so it can be given to newOwner at the end. For "CEPHU" every
		// missing branch is re-added; for "SU" the slice planes are always removed, the two
		// segment views re-add head orientation, analysis and annotation branches, and the two
		// dental model views detach the analysis and annotation branches. Other view values and
		// other keys only move the root.
		m_CephObjectBg.detach();

		if (uiKey.equals("CEPHU")) {

			if (m_3DCephSlicePlaneBg.getParent() == null) {
				m_CephObjectBg.addChild(m_3DCephSlicePlaneBg);
			}
			if (m_HeadOrientationPlanesBg.getParent() == null) {
				// The transform groups go back under the head orientation branch before that
				// branch is reattached to the root.
				m_HeadOrientationPlanesBg.addChild(m_VerticalPlaneTransformGroup);
				m_HeadOrientationPlanesBg.addChild(m_HorizontalPlaneTransformGroup);
				m_CephObjectBg.addChild(m_HeadOrientationPlanesBg);
			}
			if (m_CephPlanesBg.getParent() == null) {
				m_CephObjectBg.addChild(m_CephPlanesBg);
			}
			if (m_CephAnnotationBg.getParent() == null) {
				m_CephObjectBg.addChild(m_CephAnnotationBg);
			}
		} else if (uiKey.equals("SU")) {

			m_3DCephSlicePlaneBg.detach();

			// Each add is guarded by a parent check so a branch already under the root is not
			// added twice.
			if (currentView == RendererPanelRT.SHOW_VOXEL_SEGMENTS
					|| currentView == RendererPanelRT.SHOW_SURFACE_SEGMENTS) {
				// Only add, if not already added
				if (m_HeadOrientationPlanesBg.getParent() == null) {
					m_HeadOrientationPlanesBg.addChild(m_VerticalPlaneTransformGroup);
					m_HeadOrientationPlanesBg.addChild(m_HorizontalPlaneTransformGroup);
					m_CephObjectBg.addChild(m_HeadOrientationPlanesBg);
				}
				if (m_CephPlanesBg.getParent() == null) {
					m_CephObjectBg.addChild(m_CephPlanesBg);
				}
				if (m_CephAnnotationBg.getParent() == null) {
					m_CephObjectBg.addChild(m_CephAnnotationBg);
				}
			} else if (currentView == RendererPanelRT.SHOW_DENTAL_MODELS_CLOSED) {
				// Detach plane BGs:
				m_CephPlanesBg.detach();
				m_CephAnnotationBg.detach();
			} else if (currentView == RendererPanelRT.SHOW_DENTAL_MODELS_OPEN) {
				// Detach plane BGs:
				m_CephPlanesBg.detach();
				m_CephAnnotationBg.detach();
			}

		}

		// Runs for every key, so the root always ends up under newOwner.
		newOwner.addChild(m_CephObjectBg);
	}

	/**
	 * Currently has no effect for any render view.
	 */
	public void updateVisibilityOfCephAnalysis3DObjects(final int currentView, final String uiKey) {

		if (currentView == RendererPanelRT.SHOW_VOXEL_SEGMENTS
				|| currentView == RendererPanelRT.SHOW_SURFACE_SEGMENTS) {

		} else if (currentView == RendererPanelRT.SHOW_DENTAL_MODELS_CLOSED) {
		}
	}

	/**
	 * Apply the current slice plane attributes to the X, Y and Z slice planes.
	 */
	public void updateSlicePlanes() {

		// Pushes the current attribute objects into the existing shapes; edits to the public
		// attribute fields show only after this call.
		m_SliceXPlane.setValues(m_SliceXPlaneValueAttr);
		m_SliceYPlane.setValues(m_SliceYPlaneValueAttr);
		m_SliceZPlane.setValues(m_SliceZPlaneValueAttr);
	}

	/**
	 * Show or hide slice planes.
	 * 
	 * @param showX boolean
	 * @param showY boolean
	 * @param showZ boolean
	 * @param uiKey
	 */
	public void onShowSlicePlanes(boolean showX, boolean showY, boolean showZ, String uiKey) {

		// Visible bits are cleared first for non-surgery keys, then bit 0 of each mask follows the
		// new flags. Example: showX true, showY and showZ false gives X mask {0} and empty Y and Z
		// masks, and noChildren("CEPHU") then returns false through X.
		clearOtherSwitches(uiKey);
		m_ShowSliceXPlane = showX;
		m_ShowSliceYPlane = showY;
		m_ShowSliceZPlane = showZ;
		// Set all correct childs visible:
		BitSet bitsetX = m_SlicePlaneSwitchX.getChildMask();
		bitsetX.set(0, m_ShowSliceXPlane);
		m_SlicePlaneSwitchX.setChildMask(bitsetX);
		BitSet bitsetY = m_SlicePlaneSwitchY.getChildMask();
		bitsetY.set(0, m_ShowSliceYPlane);
		m_SlicePlaneSwitchY.setChildMask(bitsetY);
		BitSet bitsetZ = m_SlicePlaneSwitchZ.getChildMask();
		bitsetZ.set(0, m_ShowSliceZPlane);
		m_SlicePlaneSwitchZ.setChildMask(bitsetZ);
	}

	/**
	 * Hide all slice planes, unless the given key belongs to Surgery.
	 */
	public void clearOtherSwitches(String uiKey) {
		// Only a null key or one rejected by Constant3D.keyOfSurgery clears bit 0 on the three
		// slice switches; otherwise the masks stay as they are.
		if ((uiKey == null || !Constant3D.keyOfSurgery(uiKey))) {
			BitSet bitsetX = m_SlicePlaneSwitchX.getChildMask();
			bitsetX.set(0, false);
			m_SlicePlaneSwitchX.setChildMask(bitsetX);
			BitSet bitsetY = m_SlicePlaneSwitchY.getChildMask();
			bitsetY.set(0, false);
			m_SlicePlaneSwitchY.setChildMask(bitsetY);
			BitSet bitsetZ = m_SlicePlaneSwitchZ.getChildMask();
			bitsetZ.set(0, false);
			m_SlicePlaneSwitchZ.setChildMask(bitsetZ);
		}
	}

	/**
	 * Update transformation matrix of slice planes.
	 * All three slice planes will be transformed
	 * 
	 * @param rootSegment root segment
	 */
	public void updateSlicePlanesTransform(CBoneSegment rootSegment) {
		// Starts from identity, so with no head orientation the slice planes are drawn
		// untransformed.
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		if (rootSegment.getHeadOrientationInWorld() != null)
			mat.set(rootSegment.getHeadOrientationInWorld());
		m_SlicePlaneTransformGroup.setTransform(new Transform3D(mat));
	}

	/**
	 * Visibility flags kept across resetHeadOrientationPlanes, which re-applies them, and read by
	 * noChildren.
	 */
	private boolean m_ShowHorizontalPlane = false;
	private boolean m_ShowVerticalPlane = false;

	public void setShowVerticalHeadOrientationPlane(boolean on) {

		// m_VerticalPlaneBg is created by resetHeadOrientationPlanes, so that must run first. The
		// branch is always detached before it may be added again, so it never gets a second
		// parent. When off, it stays detached but keeps its plane, so
		// verticalHeadOrientationPlaneExists still returns true.
		m_ShowVerticalPlane = on;
		m_VerticalPlaneBg.detach();
		if (on) {
			m_VerticalPlaneTransformGroup.addChild(m_VerticalPlaneBg);
			if (m_HeadOrientationPlanesBg.getParent() == null) {
				m_CephObjectBg.addChild(m_HeadOrientationPlanesBg);
			}
		}
	}

	public void setShowHorizontalHeadOrientationPlane(boolean on) {
		// Same steps as the vertical plane, using the horizontal branch and transform group.
		m_ShowHorizontalPlane = on;
		m_HorizontalPlaneBg.detach();
		if (on) {
			m_HorizontalPlaneTransformGroup.addChild(m_HorizontalPlaneBg);
			if (m_HeadOrientationPlanesBg.getParent() == null) {
				m_CephObjectBg.addChild(m_HeadOrientationPlanesBg);
			}
		}
	}

	/**
	 * True once a plane branch is built and holds a plane, whether shown or not.
	 */
	public boolean horizontalHeadOrientationPlaneExists() {
		return m_HorizontalPlaneBg != null && m_HorizontalPlaneBg.numChildren() > 0;
	}

	public boolean verticalHeadOrientationPlaneExists() {
		return m_VerticalPlaneBg != null && m_VerticalPlaneBg.numChildren() > 0;
	}

	/**
	 * Old branches are emptied, transform groups are emptied and reset to a new Transform3D, which
	 * is identity, new branches are built around the given planes, and the stored flags are
	 * re-applied so a plane shown before shows again, at identity until its transform is updated.
	 */
	public void resetHeadOrientationPlanes(PlaneModel horizontalPlane, PlaneModel verticalPlane) {

		if (m_HorizontalPlaneBg != null)
			m_HorizontalPlaneBg.removeAllChildren();
		if (m_VerticalPlaneBg != null)
			m_VerticalPlaneBg.removeAllChildren();
		m_HorizontalPlaneTransformGroup.removeAllChildren();
		m_HorizontalPlaneTransformGroup.setTransform(new Transform3D());
		m_VerticalPlaneTransformGroup.removeAllChildren();
		m_VerticalPlaneTransformGroup.setTransform(new Transform3D());

		addHorizontalHeadOrientationPlane(horizontalPlane);
		addVerticalHeadOrientationPlane(verticalPlane);

		setShowVerticalHeadOrientationPlane(m_ShowVerticalPlane);
		setShowHorizontalHeadOrientationPlane(m_ShowHorizontalPlane);
	}

	private void addHorizontalHeadOrientationPlane(PlaneModel horizontalPlane) {

		// A new branch each time; ALLOW_DETACH is needed by setShowHorizontalHeadOrientationPlane.
		m_HorizontalPlaneBg = new BranchGroup();
		m_HorizontalPlaneBg.setCapability(BranchGroup.ALLOW_DETACH);
		m_HorizontalPlaneBg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_HorizontalPlaneBg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		m_HorizontalPlaneBg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

		// Emptying the old branch in resetHeadOrientationPlanes frees a plane passed in again, so
		// it can take this new parent.
		m_HorizontalPlaneBg.addChild(horizontalPlane);
	}

	private void addVerticalHeadOrientationPlane(PlaneModel verticalPlane) {

		m_VerticalPlaneBg = new BranchGroup();
		m_VerticalPlaneBg.setCapability(BranchGroup.ALLOW_DETACH);
		m_VerticalPlaneBg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_VerticalPlaneBg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		m_VerticalPlaneBg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

		m_VerticalPlaneBg.addChild(verticalPlane);
	}

	/**
	 * The transform is replaced, not combined with the previous one.
	 */
	public void updateVerticalHeadOrientationPlaneTransform(Matrix4d tfx) {
		m_VerticalPlaneTransformGroup.setTransform(new Transform3D(tfx));
	}

	public void updateHorizontalHeadOrientationPlaneTransform(Matrix4d tfx) {
		m_HorizontalPlaneTransformGroup.setTransform(new Transform3D(tfx));
	}

	/**
	 * Toggle visibility of Ceph-Annotations
	 * 
	 * @param on boolean
	 */
	public void setShowCephAnnotation(boolean on) {
		// Only existing children are updated here; branches added later get their bit from this
		// flag in attachCephAnnotations. Example: 3 children and on true set bits 0 to 2, since
		// the range end is exclusive.
		m_ShowCephAnnotations = on;
		// Set all children according to the visibility flag
		if (m_CephAnnotationSwitch != null && m_CephAnnotationSwitch.numChildren() > 0) {
			BitSet mask = m_CephAnnotationSwitch.getChildMask();
			mask.set(0, m_CephAnnotationSwitch.numChildren(), m_ShowCephAnnotations);
			m_CephAnnotationSwitch.setChildMask(mask);
		}
	}

	/**
	 * Refresh all Annotations by replacing all existing with these new
	 * 
	 * @param branches ArrayList of annotation branches
	 */
	public void updateCephAnnotations(ArrayList<BranchGroup> branches) {
		// Children are removed first so the new branches get indices from 0; the caller's list
		// itself is kept, not copied.
		m_CephAnnotationSwitch.removeAllChildren();
		m_CephAnnotationBranches = branches;
		attachCephAnnotations();
	}

	/**
	 * Display Ceph Annotations according to visibility flag.
	 */
	public void attachCephAnnotations() {
		// Null or empty branches are skipped; each added branch gets the bit at its own index set
		// from m_ShowCephAnnotations, and the mask is written once at the end.
		BitSet mask = m_CephAnnotationSwitch.getChildMask();
		for (BranchGroup bg : m_CephAnnotationBranches) {
			// Filter empty branches
			if (bg != null && bg.numChildren() != 0) {
				m_CephAnnotationSwitch.addChild(bg);
				int index = m_CephAnnotationSwitch.indexOfChild(bg);
				if (index >= 0) {
					mask.set(index, m_ShowCephAnnotations);
				}
			}
		}
		m_CephAnnotationSwitch.setChildMask(mask);
	}

	/**
	 * Adjust visibility of all items stored in the Ceph Analysis Plane Switch.
	 */
	public void updateVisibilityOfCephPlanes() {

		// Recomputed from scratch: only PlaneModel children get a bit from isVisible, other
		// children keep theirs. Example: a visible and a hidden PlaneModel give bits {0} and set
		// the flag true.
		m_HasVisibleCephPlanes = false;
		Enumeration e = m_CephPlaneSwitch.getAllChildren();
		BitSet mask = m_CephPlaneSwitch.getChildMask();
		PlaneModel cephPlane;
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o != null) {
				if (o instanceof BranchGroup) {
					BranchGroup bg = (BranchGroup) o;
					if (bg != null) {
						if (bg instanceof PlaneModel) {
							cephPlane = (PlaneModel) bg;
							int index = m_CephPlaneSwitch.indexOfChild(cephPlane);
							// Set visibility according to plane flag:
							mask.set(index, cephPlane.isVisible());
							if (cephPlane.isVisible()) {
								m_HasVisibleCephPlanes = true;
							}
						}
					}
				}
			}
		}
		m_CephPlaneSwitch.setChildMask(mask);
	}

	/**
	 * Remove all children from the Ceph Analysis Plane switch, but do not
	 * detach the switch.
	 */
	public void resetCephAnalysisPlanes() {
		// The mask bits are left as they are; only the flag and the children change.
		m_HasVisibleCephPlanes = false;
		m_CephPlaneSwitch.removeAllChildren();
	}

	/**
	 * Add the given Analysis Plane to the Ceph Analysis Plane switch.
	 * 
	 * @param plane PlaneModel
	 * @return the given plane
	 */
	public PlaneModel addCephAnalysisPlane(PlaneModel plane) {
		// The plane shows only when the mask bit at its index is set, which
		// updateVisibilityOfCephPlanes does from its isVisible.
		m_CephPlaneSwitch.addChild(plane);
		return plane;
	}

	/**
	 * Detach the Ceph Analysis plane branch and return it for storage.
	 * 
	 * @return BranchGroup, eg for caching
	 */
	public BranchGroup detachCephAnalysisPlanesBg() {
		// The field still refers to the detached branch, so updateParentOfCephAnalysis3DObjects
		// can re-add it later.
		m_CephPlanesBg.detach();
		return m_CephPlanesBg;
	}

	/**
	 * Store the given plane branch as the Ceph Analysis plane branch
	 * 
	 * @param bg BranchGroup
	 */
	public void attachCephAnalysisPlanesBg(BranchGroup bg) {
		// Only the reference is stored; updateParentOfCephAnalysis3DObjects adds it under the root
		// when it has no parent.
		m_CephPlanesBg = bg;
	}

}
