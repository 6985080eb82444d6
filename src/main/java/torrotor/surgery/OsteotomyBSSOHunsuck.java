/*
 * Builds the scene graph and geometry for a cut that splits the mandible on both sides, then
 * performs that cut on the voxel data. initOsteotomy must run first: it creates twelve plane
 * models and eighteen control points, six planes and nine points per side, all as children of one
 * ordered group under a branch group. updateControlPoints places the points from five anatomic
 * landmarks per side, pushing them outward by fixed offsets, and updatePlanes copies those points
 * into the plane corners. updatePointSelection links each inner point with its outer partner so
 * they are picked as a pair. doCuts maps the same points to voxel coordinates and runs eight
 * plane-set splits over the source segment. It then splits the remaining part once more at the
 * midline, which yields a middle part and one segment per side.
 */
package torrotor.surgery;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.OrderedGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.uikit.RxProgressMonitor;

import torrotor.panoramic.ActionController;
import torrotor.panoramic.SplineModel;
import torrotor.renderer.RendererPanelRT;

import sellemex.tools.SurgeryOperators.Plane3D;
import sellemex.tools.ThreadedVolumeSplitter;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

/**
 * BSSO osteotomy according to Hunsuck.
 * The cutting planes of both sides are defined by control points derived from anatomic landmarks
 * (upper, lower, ramus and nerve points), and the mandible is split into a middle part
 * and the left and right ramus segments.
 */
public class OsteotomyBSSOHunsuck extends Osteotomy {
	
	/**
	 * Left display planes, null until initOsteotomy runs. updatePlanes gives them their corners
	 * from the *_L_ control points, and getRootPointMinimumDistanceToOsteotomyPlanes measures
	 * against L2 to L4 only.
	 */
	private PlaneModel plane_L1_;
	private PlaneModel plane_L2_;
	private PlaneModel plane_L3_;
	private PlaneModel plane_L4_;
	private PlaneModel plane_L5_;
	private PlaneModel plane_L6_;
	
	/**
	 * Right display planes, built the same way as the left ones and cornered by the *_R_ control
	 * points.
	 */
	private PlaneModel plane_R1_;
	private PlaneModel plane_R2_;
	private PlaneModel plane_R3_;
	private PlaneModel plane_R4_;
	private PlaneModel plane_R5_;
	private PlaneModel plane_R6_;
	
	// right
	private ControlPoint upper_R_;
	private ControlPoint lower_R_;
	/**
	 * Each _out_ point is its inner partner moved along a normal times 10 (or, for the nerve pair,
	 * a second normal times 10). So an inner/out pair spans one edge of a plane such as R1 or R5.
	 */
	private ControlPoint upper_out_R_;
	private ControlPoint lower_out_R_;
	private ControlPoint ramus_R_;
	private ControlPoint nerve_front_R_;
	private ControlPoint nerve_back_R_;
	private ControlPoint nerve_front_out_R_;
	private ControlPoint nerve_back_out_R_;
	
	// left
	private ControlPoint upper_L_;
	private ControlPoint lower_L_;
	/**
	 * Same layout as the right side: the inner points follow the landmarks, and the _out_ points
	 * are offset copies that give planes L1 and L5 their second edge.
	 */
	private ControlPoint upper_out_L_;
	private ControlPoint lower_out_L_;
	private ControlPoint ramus_L_;
	private ControlPoint nerve_front_L_;
	private ControlPoint nerve_back_L_;
	private ControlPoint nerve_front_out_L_;
	private ControlPoint nerve_back_out_L_;
	

	/**
	 * Only sets the display name. No geometry exists until initOsteotomy is called.
	 */
	public OsteotomyBSSOHunsuck(ActionController actionController) {
		super(actionController);
		osteotomyName_ = "BSSO (Hunsuck)";
	}

	@Override
	protected void initOsteotomy() {
		// The null check on bg_ makes repeated calls do nothing, so the planes and points are
		// created once and keep their identity for selection and cutting.
		if (bg_ == null) {
			plane_L1_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_L1_.setName("BSSO Hunsuck - L1");
			plane_L2_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_L2_.setName("BSSO Hunsuck - L2");
			plane_L3_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_L3_.setName("BSSO Hunsuck - L3");
			plane_L4_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_L4_.setName("BSSO Hunsuck - L4");
			plane_L5_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_L5_.setName("BSSO Hunsuck - L5");
			plane_L6_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_L6_.setName("BSSO Hunsuck - L6");
			
			// An OrderedGroup draws its children in insertion order, so the left planes, left
			// points, right planes and right points are rendered in that sequence.
			og_ = new OrderedGroup();
			og_.setCapability(17);
			og_.addChild(plane_L1_);
			og_.addChild(plane_L2_);
			og_.addChild(plane_L3_);
			og_.addChild(plane_L4_);
			og_.addChild(plane_L5_);
			og_.addChild(plane_L6_);
			
			// left side
			upper_L_ = new ControlPoint(this);
			lower_L_ = new ControlPoint(this);
			upper_out_L_ = new ControlPoint(this);
			lower_out_L_ = new ControlPoint(this);
			ramus_L_ = new ControlPoint(this);
			nerve_front_L_ = new ControlPoint(this);
			nerve_back_L_ = new ControlPoint(this);
			nerve_front_out_L_ = new ControlPoint(this);
			nerve_back_out_L_ = new ControlPoint(this);

			og_.addChild(upper_L_);
			og_.addChild(lower_L_);
			og_.addChild(upper_out_L_);
			og_.addChild(lower_out_L_);
			og_.addChild(ramus_L_);
			og_.addChild(nerve_front_L_);
			og_.addChild(nerve_back_L_);
			og_.addChild(nerve_front_out_L_);
			og_.addChild(nerve_back_out_L_);
			
			
			plane_R1_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_R1_.setName("BSSO - R1");
			plane_R2_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_R2_.setName("BSSO - R2");
			plane_R3_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_R3_.setName("BSSO - R3");
			plane_R4_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_R4_.setName("BSSO - R4");
			plane_R5_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_R5_.setName("BSSO - R5");
			plane_R6_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_R6_.setName("BSSO - R6");
			
			og_.addChild(plane_R1_);
			og_.addChild(plane_R2_);
			og_.addChild(plane_R3_);
			og_.addChild(plane_R4_);
			og_.addChild(plane_R5_);
			og_.addChild(plane_R6_);
			
			
			// right side
			upper_R_ = new ControlPoint(this);
			lower_R_ = new ControlPoint(this);
			upper_out_R_ = new ControlPoint(this);
			lower_out_R_ = new ControlPoint(this);
			ramus_R_ = new ControlPoint(this);
			nerve_front_R_ = new ControlPoint(this);
			nerve_back_R_ = new ControlPoint(this);
			nerve_front_out_R_ = new ControlPoint(this);
			nerve_back_out_R_ = new ControlPoint(this);

			og_.addChild(upper_R_);
			og_.addChild(lower_R_);
			og_.addChild(upper_out_R_);
			og_.addChild(lower_out_R_);
			og_.addChild(ramus_R_);
			og_.addChild(nerve_front_R_);
			og_.addChild(nerve_back_R_);
			og_.addChild(nerve_front_out_R_);
			og_.addChild(nerve_back_out_R_);

			// The ordered group becomes reachable only through bg_. Setting bg_ here is what makes
			// the guard above skip later calls.
			bg_ = new BranchGroup();
			bg_.setCapability(17);
			bg_.setCapability(14);
			bg_.setCapability(12);
			bg_.setCapability(13);
			bg_.addChild(og_);

			// Set last so that updateControlPoints stays a no-op until every plane and point field
			// is non-null.
			initDone_ = true;
		}

	}

	/**
	 * Recomputes all point positions from landmarks, but only when both sides are complete and
	 * needToResetControlPoints_ is set. Otherwise the current positions stay as they are.
	 */
	@Override
	protected void updateControlPoints() {
		// Returns before initOsteotomy has run, because the control point fields would still be
		// null.
		if (!initDone_) {
			return;
		}
		
		// check, if landmarks on left side are available
		AnatomicLandmark upper_left = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_1_LEFT);
		AnatomicLandmark lower_left = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_2_LEFT);
		AnatomicLandmark ramus_left = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_4_LEFT);
		AnatomicLandmark nerve_left_front = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_5_LEFT);
		AnatomicLandmark nerve_left_back = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_3_LEFT);
		// right side
		AnatomicLandmark upper_right = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_1_RIGHT);
		AnatomicLandmark lower_right = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_2_RIGHT);
		AnatomicLandmark ramus_right = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_4_RIGHT);
		AnatomicLandmark nerve_right_front = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_5_RIGHT);
		AnatomicLandmark nerve_right_back = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_3_RIGHT);

		// A side counts as ready only if all five of its landmarks have a point. One missing point
		// on either side blocks both sides, and the flag stays set so a later call retries.
		boolean canInitLeftSide = upper_left.getPoint() != null && lower_left.getPoint() != null && ramus_left.getPoint() != null &&
				nerve_left_front.getPoint() != null && nerve_left_back.getPoint() != null;
		
		boolean canInitRightSide = upper_right.getPoint() != null && lower_right.getPoint() != null && ramus_right.getPoint() != null &&
				nerve_right_front.getPoint() != null && nerve_right_back.getPoint() != null;

		// The flag is cleared only after the points and planes are set. Later calls then leave
		// positions alone until the flag is set again.
		if (canInitLeftSide && canInitRightSide && needToResetControlPoints_) {
			updateLeftSide();
			
			updateRightSide();
			
			updatePlanes();
			
			needToResetControlPoints_ = false;
		}
	}
	
	/**
	 * Landmark types map as follows: 1 is upper, 2 is lower, 4 is ramus, 5 is nerve front and 3 is
	 * nerve back. The right side uses the same numbering with RIGHT types.
	 */
	private void updateLeftSide() {
		// left side
		AnatomicLandmark upper_left = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_1_LEFT);
		AnatomicLandmark lower_left = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_2_LEFT);
		AnatomicLandmark ramus_left = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_4_LEFT);
		AnatomicLandmark nerve_left_front = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_5_LEFT);
		AnatomicLandmark nerve_left_back = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_3_LEFT);
		
		// All five positions come from the same root-space transform, so the offsets below are
		// measured in that space. doCuts later maps the results to voxels.
		Point3d upper_left_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(upper_left);
		Point3d lower_left_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(lower_left);
		Point3d ramus_left_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(ramus_left);
		Point3d nerve_left_front_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(nerve_left_front);
		Point3d nerve_left_back_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(nerve_left_back);

		
		// upper
		// move the upper and lower points away from each other
		Vector3d dir = new Vector3d(upper_left_InHeadOrientation);
		// The unit vector from lower to upper is scaled to 10. Example: upper (0,0,30) and lower
		// (0,0,10) give a direction of (0,0,10), so upper_L_ lands at (0,0,40).
		dir.sub(lower_left_InHeadOrientation);
		dir.normalize();
		dir.scale(10.0);
		Vector3d temp = new Vector3d(upper_left_InHeadOrientation);
		temp.add(dir);
		upper_L_.setControlPoint(temp);
		
		// lower
		dir.scale(-1.0);
		// The same vector, negated, pushes the lower point 10 away from upper. In the example it
		// lands at (0,0,0), so the edge grows from 20 to 40.
		temp = new Vector3d(lower_left_InHeadOrientation);
		temp.add(dir);
		lower_L_.setControlPoint(temp);
		
		// normal of the plane through the upper, lower and ramus point
		Vector3d Nout = SurgeryMath.getPlaneNormal(new Vector3d(upper_left_InHeadOrientation), new Vector3d(lower_left_InHeadOrientation), new Vector3d(ramus_left_InHeadOrientation));
		// The normal comes from the original landmark positions, not the shifted ones. On this
		// side it is subtracted to form the out points, while Nin further down is added.
		Nout.scale(10.0);
		// upper outside
		temp = new Vector3d(upper_L_.getControlPoint());
		// This must follow setting upper_L_ and lower_L_, because the out points copy their
		// shifted positions rather than the landmarks.
		temp.sub(Nout);
		upper_out_L_.setControlPoint(temp);
		
		// lower outside
		temp = new Vector3d(lower_L_.getControlPoint());
		temp.sub(Nout);
		lower_out_L_.setControlPoint(temp);
		
		// ramus
		// move the ramus point away from the nerve back point
		dir = new Vector3d(ramus_left_InHeadOrientation);
		// Ramus is pushed 10 further along the nerve-back-to-ramus direction, which moves it away
		// from the nerve back landmark.
		dir.sub(nerve_left_back_InHeadOrientation);
		dir.normalize();
		dir.scale(10.0);
		temp = new Vector3d(ramus_left_InHeadOrientation);
		temp.add(dir);
		ramus_L_.setControlPoint(temp);
		
		// nerve front and back
		dir = new Vector3d(nerve_left_front_InHeadOrientation);
		// Only the front nerve point is pushed, by 5 along back-to-front. Example: back (0,0,0)
		// and front (20,0,0) give nerve_front_L_ at (25,0,0).
		dir.sub(nerve_left_back_InHeadOrientation);
		dir.normalize();
		dir.scale(5.0);
		temp = new Vector3d(nerve_left_front_InHeadOrientation);
		temp.add(dir);
		nerve_front_L_.setControlPoint(temp);
		
		// The back nerve point stays exactly on its landmark.
		temp = new Vector3d(nerve_left_back_InHeadOrientation);
		nerve_back_L_.setControlPoint(temp);
		
		// normal of the plane through the nerve points and the ramus point
		Vector3d Nin = SurgeryMath.getPlaneNormal(new Vector3d(nerve_left_back_InHeadOrientation), new Vector3d(nerve_left_front_InHeadOrientation), new Vector3d(ramus_left_InHeadOrientation));
		// Nin uses the unshifted nerve and ramus landmarks. The out points below add it to the
		// already shifted nerve_front_L_ and to nerve_back_L_.
		Nin.scale(10.0);
		// nerve front outside
		temp = new Vector3d(nerve_front_L_.getControlPoint());
		temp.add(Nin);
		nerve_front_out_L_.setControlPoint(temp);
		
		// nerve back outside
		temp = new Vector3d(nerve_back_L_.getControlPoint());
		temp.add(Nin);
		nerve_back_out_L_.setControlPoint(temp);
	}
	
	/**
	 * Same steps and offsets as updateLeftSide. Only the point order given to getPlaneNormal
	 * differs, with upper, ramus, lower and back, ramus, front, so keep both sides in step when
	 * editing either.
	 */
	private void updateRightSide() {
		// Right side
		AnatomicLandmark upper_right = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_1_RIGHT);
		AnatomicLandmark lower_right = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_2_RIGHT);
		AnatomicLandmark ramus_right = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_4_RIGHT);
		AnatomicLandmark nerve_right_front = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_5_RIGHT);
		AnatomicLandmark nerve_right_back = actionController_.getLandmarkOfType(AnatomicLandmark.Type.BSSO_HUNSUCK_3_RIGHT);
		
		Point3d upper_right_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(upper_right);
		Point3d lower_right_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(lower_right);
		Point3d ramus_right_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(ramus_right);
		Point3d nerve_right_front_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(nerve_right_front);
		Point3d nerve_right_back_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(nerve_right_back);

		
		// Right Side
		// upper
		// move the upper and lower points away from each other
		Vector3d dir = new Vector3d(upper_right_InHeadOrientation);
		dir.sub(lower_right_InHeadOrientation);
		dir.normalize();
		dir.scale(10.0);
		Vector3d temp = new Vector3d(upper_right_InHeadOrientation);
		temp.add(dir);
		upper_R_.setControlPoint(temp);
		
		// lower
		dir.scale(-1.0);
		temp = new Vector3d(lower_right_InHeadOrientation);
		temp.add(dir);
		lower_R_.setControlPoint(temp);
		
		// normal of the plane through the upper, ramus and lower point
		Vector3d Nout = SurgeryMath.getPlaneNormal(new Vector3d(upper_right_InHeadOrientation), new Vector3d(ramus_right_InHeadOrientation), new Vector3d(lower_right_InHeadOrientation));
		// Subtracted like on the left, but taken from the reordered points (upper, ramus, lower).
		Nout.scale(10.0);
		// upper outside
		temp = new Vector3d(upper_R_.getControlPoint());
		temp.sub(Nout);
		upper_out_R_.setControlPoint(temp);

		// lower outside
		temp = new Vector3d(lower_R_.getControlPoint());
		temp.sub(Nout);
		lower_out_R_.setControlPoint(temp);
		
		// ramus
		// move the ramus point away from the nerve back point
		dir = new Vector3d(ramus_right_InHeadOrientation);
		dir.sub(nerve_right_back_InHeadOrientation);
		dir.normalize();
		dir.scale(10.0);
		temp = new Vector3d(ramus_right_InHeadOrientation);
		temp.add(dir);
		ramus_R_.setControlPoint(temp);
		
		// nerve front and back
		dir = new Vector3d(nerve_right_front_InHeadOrientation);
		dir.sub(nerve_right_back_InHeadOrientation);
		dir.normalize();
		dir.scale(5.0);
		temp = new Vector3d(nerve_right_front_InHeadOrientation);
		temp.add(dir);
		nerve_front_R_.setControlPoint(temp);
		
		temp = new Vector3d(nerve_right_back_InHeadOrientation);
		nerve_back_R_.setControlPoint(temp);
		
		// normal of the plane through the nerve points and the ramus point
		Vector3d Nin = SurgeryMath.getPlaneNormal(new Vector3d(nerve_right_back_InHeadOrientation), new Vector3d(ramus_right_InHeadOrientation), new Vector3d(nerve_right_front_InHeadOrientation));
		// Added to the nerve points as on the left. The normal comes from back, ramus, front in
		// that order.
		Nin.scale(10.0);
		
		// nerve front outside
		temp = new Vector3d(nerve_front_R_.getControlPoint());
		temp.add(Nin);
		nerve_front_out_R_.setControlPoint(temp);

		// nerve back outside
		temp = new Vector3d(nerve_back_R_.getControlPoint());
		temp.add(Nin);
		nerve_back_out_R_.setControlPoint(temp);
	}

	/**
	 * Rebuilds selectedControlPoints_ from scratch for one clicked point. Each point is added as
	 * returned by setSelected, and only while value is true.
	 */
	@Override
	protected void updatePointSelection(boolean value, ControlPoint selectedPoint, boolean isAltDown) {
		// Holds whatever setSelected returns. That value, not selectedPoint, is what goes into the
		// list.
		ControlPoint p = null;

		// Cleared first so the selection never accumulates across calls. A call with value false
		// leaves the list empty and every point unselected.
		selectedControlPoints_.clear();

		// first, unselect all
		upper_R_.setSelected(false);
		// All eighteen points are unselected before anything is chosen, so at most one pair, or
		// the ramus point alone, stays selected afterwards.
		lower_R_.setSelected(false);
		upper_out_R_.setSelected(false);
		lower_out_R_.setSelected(false);
		ramus_R_.setSelected(false);
		nerve_front_R_.setSelected(false);
		nerve_back_R_.setSelected(false);
		nerve_front_out_R_.setSelected(false);
		nerve_back_out_R_.setSelected(false);
		upper_L_.setSelected(false);
		lower_L_.setSelected(false);
		upper_out_L_.setSelected(false);
		lower_out_L_.setSelected(false);
		ramus_L_.setSelected(false);
		nerve_front_L_.setSelected(false);
		nerve_back_L_.setSelected(false);
		nerve_front_out_L_.setSelected(false);
		nerve_back_out_L_.setSelected(false);

		if (isAltDown) {
			// Holding ALT deactivates inside point (i.e., changes the control points for
			// the outside plane)
			
			// left side
			if (selectedPoint.equals(upper_out_L_) || selectedPoint.equals(lower_out_L_)) {
				// With Alt, clicking an out point selects both out points of that edge, for
				// example upper_out_L_ with lower_out_L_. Clicking an inner point selects nothing
				// here.
				p = upper_out_L_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = lower_out_L_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
			if (selectedPoint.equals(nerve_front_out_L_) || selectedPoint.equals(nerve_back_out_L_)) {
				p = nerve_front_out_L_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = nerve_back_out_L_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
		} else {
			// left side
			if (selectedPoint.equals(upper_L_) || selectedPoint.equals(upper_out_L_)) {
				// Without Alt, an inner point and its out partner are always selected together.
				// Example: clicking lower_out_L_ selects lower_L_ and lower_out_L_.
				p = upper_L_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = upper_out_L_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
			if (selectedPoint.equals(lower_L_) || selectedPoint.equals(lower_out_L_)) {
				p = lower_L_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = lower_out_L_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
			if (selectedPoint.equals(nerve_front_L_) || selectedPoint.equals(nerve_front_out_L_)) {
				p = nerve_front_L_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = nerve_front_out_L_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
			if (selectedPoint.equals(nerve_back_L_) || selectedPoint.equals(nerve_back_out_L_)) {
				p = nerve_back_L_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = nerve_back_out_L_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
		}
		// The ramus point has no out partner. It is matched outside the Alt branches, so it is
		// selected alone in both modes.
		if (selectedPoint.equals(ramus_L_)) {
			p = ramus_L_.setSelected(value);
			if (value) {
				selectedControlPoints_.add(p);
			}
		}

		// The right side follows the same Alt rules as the left. Both blocks are tested for every
		// click, but a point can only equal one field.
		if (isAltDown) {
			// Holding ALT deactivates inside point (i.e., changes the control points for
			// the outside plane)
			
			// right side
			if (selectedPoint.equals(upper_out_R_) || selectedPoint.equals(lower_out_R_)) {
				p = upper_out_R_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = lower_out_R_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
			
			if (selectedPoint.equals(nerve_front_out_R_) || selectedPoint.equals(nerve_back_out_R_)) {
				p = nerve_front_out_R_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = nerve_back_out_R_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
		} else {
			// right side
			if (selectedPoint.equals(upper_R_) || selectedPoint.equals(upper_out_R_)) {
				p = upper_R_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = upper_out_R_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
			if (selectedPoint.equals(lower_R_) || selectedPoint.equals(lower_out_R_)) {
				p = lower_R_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = lower_out_R_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
			if (selectedPoint.equals(nerve_front_R_) || selectedPoint.equals(nerve_front_out_R_)) {
				p = nerve_front_R_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = nerve_front_out_R_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
			if (selectedPoint.equals(nerve_back_R_) || selectedPoint.equals(nerve_back_out_R_)) {
				p = nerve_back_R_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = nerve_back_out_R_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
		}
		// As on the left, the ramus point is selected by itself whether or not Alt is held.
		if (selectedPoint.equals(ramus_R_)) {
			p = ramus_R_.setSelected(value);
			if (value) {
				selectedControlPoints_.add(p);
			}
		}
	}

	/**
	 * Each updateCoords call takes four corners. Repeated points, such as lower_L_ twice for L2 or
	 * ramus_L_ twice for L4, leave only three distinct corners, so those planes cover triangles
	 * between landmarks.
	 */
	@Override
	protected void updatePlanes() {
		// left
		plane_L1_.updateCoords(upper_out_L_.getControlPoint(), upper_L_.getControlPoint(), lower_out_L_.getControlPoint(), lower_L_.getControlPoint());
		// L1 and L5 span an inner edge and its out copy. L2 to L4 chain upper, nerve front, lower,
		// ramus and nerve back, and L6 joins ramus to the nerve back pair.
		plane_L2_.updateCoords(upper_L_.getControlPoint(), nerve_front_L_.getControlPoint(), lower_L_.getControlPoint(), lower_L_.getControlPoint());
		plane_L3_.updateCoords(nerve_front_L_.getControlPoint(), nerve_front_L_.getControlPoint(), lower_L_.getControlPoint(), ramus_L_.getControlPoint());
		plane_L4_.updateCoords(nerve_front_L_.getControlPoint(), nerve_back_L_.getControlPoint(), ramus_L_.getControlPoint(), ramus_L_.getControlPoint());
		plane_L5_.updateCoords(nerve_front_out_L_.getControlPoint(), nerve_front_L_.getControlPoint(), nerve_back_out_L_.getControlPoint(), nerve_back_L_.getControlPoint());
		plane_L6_.updateCoords(ramus_L_.getControlPoint(), ramus_L_.getControlPoint(), nerve_back_L_.getControlPoint(), nerve_back_out_L_.getControlPoint());
		
		// right
		plane_R1_.updateCoords(upper_out_R_.getControlPoint(), upper_R_.getControlPoint(), lower_out_R_.getControlPoint(), lower_R_.getControlPoint());
		// Right planes use the same corner pattern as the left ones, but read the *_R_ points.
		plane_R2_.updateCoords(upper_R_.getControlPoint(), nerve_front_R_.getControlPoint(), lower_R_.getControlPoint(), lower_R_.getControlPoint());
		plane_R3_.updateCoords(nerve_front_R_.getControlPoint(), nerve_front_R_.getControlPoint(), lower_R_.getControlPoint(), ramus_R_.getControlPoint());
		plane_R4_.updateCoords(nerve_front_R_.getControlPoint(), nerve_back_R_.getControlPoint(), ramus_R_.getControlPoint(), ramus_R_.getControlPoint());
		plane_R5_.updateCoords(nerve_front_out_R_.getControlPoint(), nerve_front_R_.getControlPoint(), nerve_back_out_R_.getControlPoint(), nerve_back_R_.getControlPoint());
		plane_R6_.updateCoords(ramus_R_.getControlPoint(), ramus_R_.getControlPoint(), nerve_back_out_R_.getControlPoint(), nerve_back_R_.getControlPoint());
	}

	/**
	 * Returns the smallest distance from the root landmark to the L2 to L4 and R2 to R4 planes.
	 * NaN results are skipped, and 10000 is returned when no plane yields a smaller number.
	 */
	@Override
	protected double getRootPointMinimumDistanceToOsteotomyPlanes(AnatomicLandmark root) {
		// Start value and later sentinel check. Example: distances 3.2 (L2), NaN (L3) and 1.5 (R4)
		// leave minDist at 1.5, with R4 as the plane to highlight.
		double minDist = 10000.0f;
		double d = 0;
		boolean isSelected = root.getCAnnotation().isSelected();
		int[] selectedIndices = null;
		PlaneModel selectedPlane = null;

		// check the main cutting planes of both sides
		// Left
		d = getDistance(plane_L2_.getCorners()[0], plane_L2_.getCorners()[1], plane_L2_.getCorners()[2], root);
		// The strict less-than means a tie keeps the plane checked earlier, and left planes are
		// checked before right ones.
		if (!Double.isNaN(d) && d < minDist) {
			minDist = d;
			if (isSelected) {
				selectedIndices = plane_L2_.getTriangleIndices(0, 1, 3);
				selectedPlane = plane_L2_;
			}
		}
		d = getDistance(plane_L3_.getCorners()[0], plane_L3_.getCorners()[3], plane_L3_.getCorners()[2], root);
		if (!Double.isNaN(d) && d < minDist) {
			minDist = d;
			if (isSelected) {
				selectedIndices = plane_L3_.getTriangleIndices(0, 3, 2);
				selectedPlane = plane_L3_;
			}
		}
		d = getDistance(plane_L4_.getCorners()[0], plane_L4_.getCorners()[1], plane_L4_.getCorners()[2], root);
		if (!Double.isNaN(d) && d < minDist) {
			minDist = d;
			if (isSelected) {
				selectedIndices = plane_L4_.getTriangleIndices(0, 1, 3);
				selectedPlane = plane_L4_;
			}
		}
		
		// Right
		d = getDistance(plane_R2_.getCorners()[0], plane_R2_.getCorners()[1], plane_R2_.getCorners()[2], root);
		if (!Double.isNaN(d) && d < minDist) {
			minDist = d;
			if (isSelected) {
				selectedIndices = plane_R2_.getTriangleIndices(0, 1, 3);
				selectedPlane = plane_R2_;
			}
		}
		d = getDistance(plane_R3_.getCorners()[0], plane_R3_.getCorners()[3], plane_R3_.getCorners()[2], root);
		if (!Double.isNaN(d) && d < minDist) {
			minDist = d;
			if (isSelected) {
				selectedIndices = plane_R3_.getTriangleIndices(0, 3, 2);
				selectedPlane = plane_R3_;
			}
		}
		d = getDistance(plane_R4_.getCorners()[0], plane_R4_.getCorners()[1], plane_R4_.getCorners()[2], root);
		if (!Double.isNaN(d) && d < minDist) {
			minDist = d;
			if (isSelected) {
				selectedIndices = plane_R4_.getTriangleIndices(0, 1, 3);
				selectedPlane = plane_R4_;
			}
		}

		// Only a selected root changes colour, and only the closest triangle turns green. In this
		// class, only resetPlaneColors turns triangles back to red.
		if (isSelected && minDist != 10000.0f && selectedPlane != null) {
			selectedPlane.setTriangleColor(selectedIndices, Color.GREEN);
		}
		
		// The result is 10000 when every distance was NaN or not below the start value.
		return minDist;
	}

	/**
	 * Sets every plane back to red. The null checks let this run before initOsteotomy has created
	 * the planes.
	 */
	public void resetPlaneColors() {
		if (plane_L1_ != null)
			plane_L1_.setColor(Color.RED);
		if (plane_L2_ != null)
			plane_L2_.setColor(Color.RED);
		if (plane_L3_ != null)
			plane_L3_.setColor(Color.RED);
		if (plane_L4_ != null)
			plane_L4_.setColor(Color.RED);
		if (plane_L5_ != null)
			plane_L5_.setColor(Color.RED);
		if (plane_L6_ != null)
			plane_L6_.setColor(Color.RED);
		if (plane_R1_ != null)
			plane_R1_.setColor(Color.RED);
		if (plane_R2_ != null)
			plane_R2_.setColor(Color.RED);
		if (plane_R3_ != null)
			plane_R3_.setColor(Color.RED);
		if (plane_R4_ != null)
			plane_R4_.setColor(Color.RED);
		if (plane_R5_ != null)
			plane_R5_.setColor(Color.RED);
		if (plane_R6_ != null)
			plane_R6_.setColor(Color.RED);
		
	}

	/**
	 * Splits sourceSegment into a middle part and two side parts, adds them to resultSegments and
	 * returns the middle part. Returns null if the first split does not give exactly two segments.
	 */
	public CBoneSegment doCuts(CBoneSegment sourceSegment, ArrayList<CBoneSegment> resultSegments, ArrayList<CBoneSegment> selectedSegments, RendererPanelRT rendererPanelRT, TreeTransferHandler treeTransferHandler, RxProgressMonitor pm, int progress, int progress_step) {
		
		// The monitor is optional. Every progress update below is also skipped when pm is null.
		if (pm != null)
			pm.setNote("BSSO in progress");
		
		// transform control points from world to voxel coordinates
		// left
		Vector3d upper_L =  cephContainer_.getWorldPointAsVoxelPoint(upper_L_.getControlPoint());
		// The control points are mapped from scene coordinates to voxel coordinates, because all
		// the planes below are built in the volume's index space.
		Vector3d lower_L =  cephContainer_.getWorldPointAsVoxelPoint(lower_L_.getControlPoint());
		Vector3d upper_out_L =  cephContainer_.getWorldPointAsVoxelPoint(upper_out_L_.getControlPoint());
		Vector3d ramus_L =  cephContainer_.getWorldPointAsVoxelPoint(ramus_L_.getControlPoint());
		Vector3d nerve_front_L =  cephContainer_.getWorldPointAsVoxelPoint(nerve_front_L_.getControlPoint());
		Vector3d nerve_back_L =  cephContainer_.getWorldPointAsVoxelPoint(nerve_back_L_.getControlPoint());
		Vector3d nerve_back_out_L =  cephContainer_.getWorldPointAsVoxelPoint(nerve_back_out_L_.getControlPoint());
		Vector3d nerve_front_out_L =  cephContainer_.getWorldPointAsVoxelPoint(nerve_front_out_L_.getControlPoint());
		// right
		Vector3d upper_R =  cephContainer_.getWorldPointAsVoxelPoint(upper_R_.getControlPoint());
		Vector3d lower_R =  cephContainer_.getWorldPointAsVoxelPoint(lower_R_.getControlPoint());
		Vector3d upper_out_R =  cephContainer_.getWorldPointAsVoxelPoint(upper_out_R_.getControlPoint());
		Vector3d ramus_R =  cephContainer_.getWorldPointAsVoxelPoint(ramus_R_.getControlPoint());
		Vector3d nerve_front_R =  cephContainer_.getWorldPointAsVoxelPoint(nerve_front_R_.getControlPoint());
		Vector3d nerve_back_R =  cephContainer_.getWorldPointAsVoxelPoint(nerve_back_R_.getControlPoint());
		Vector3d nerve_back_out_R =  cephContainer_.getWorldPointAsVoxelPoint(nerve_back_out_R_.getControlPoint());
		Vector3d nerve_front_out_R =  cephContainer_.getWorldPointAsVoxelPoint(nerve_front_out_R_.getControlPoint());
		
		
		// middle point between the left and right upper points,
		// used to separate the left side from the right side

		Vector3d temp = new Vector3d(upper_L);
		// mid is the halfway point between upper_L and upper_R. Example: x values of 200 and 100
		// give a temp x of 50, so mid has x 150.
		temp.sub(upper_R);
		temp.scale(0.5);
		Vector3d mid = new Vector3d(upper_R);
		mid.add(temp);
		
		int minX = -1;
		int maxX = -1;
		int minY = -1;
		int maxY = -1;
		int minZ = -1;
		int maxZ = -1;
		
		// One splitter receives all eight plane sets in turn. Its two data arrays are read only
		// after the last split.
		ThreadedVolumeSplitter splitter = new ThreadedVolumeSplitter(sourceSegment, minX, minY, minZ, maxX, maxY, maxZ);

		//////////////////////////////////////////////////////////////////////////////////
		// left outer plane (the vertex order defines the orientation of the plane)
		ArrayList<Plane3D> planes = new ArrayList<Plane3D>();
		// Each plane set ends with a plane through mid whose normal is (-1,0,0) for left cuts or
		// (1,0,0) for right cuts, which ties every cut to its own side of the midline.
		Plane3D plane = getPlane(upper_out_L, lower_L, upper_L);
		planes.add(plane);
		// left plane
		plane = new Plane3D(new Vector3d(-1.0, 0.0, 0.0), mid);
		planes.add(plane);
		splitter.split(planes);

		// update progress
		if (pm != null) {
			// progress is a local copy, so the caller's counter is unchanged. Nine increments
			// happen at most, matching getNumberOfCuts.
			progress += progress_step;
			pm.setProgress(progress);
		}

		//////////////////////////////////////////////////////////////////////////////////
		// right outer plane
		planes.clear();
		
		// upper_R and lower_R appear in the opposite order to the left outer plane, so the two
		// outer planes face in mirrored directions.
		plane = getPlane(upper_out_R, upper_R, lower_R);
		planes.add(plane);
		
		// right plane
		plane = new Plane3D(new Vector3d(1.0, 0.0, 0.0), mid);
		planes.add(plane);
		
		
		
		splitter.split(planes);

		// update progress
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		//////////////////////////////////////////////////////////////////////////////////
		// right front cut
		planes.clear();
		
		// The front cut uses the upper, nerve front and lower points, along with the plane between
		// the nerve front pair and the lower point.
		plane = getPlane(upper_R, nerve_front_R, lower_R);
		planes.add(plane);
		plane = getPlane(nerve_front_R, nerve_front_out_R, lower_R);
		planes.add(plane);

		// right plane
		plane = new Plane3D(new Vector3d(1.0, 0.0, 0.0), mid);
		planes.add(plane);
		splitter.split(planes);

		// update progress
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		//////////////////////////////////////////////////////////////////////////////////
		// left front cut
		planes.clear();
		
		// The left front cut lists the same points as the right one, in mirrored order.
		plane = getPlane(nerve_front_L, upper_L, lower_L);
		planes.add(plane);
		
		plane = getPlane(nerve_front_out_L, nerve_front_L, lower_L);
		planes.add(plane);
		
		// left plane
		plane = new Plane3D(new Vector3d(-1.0, 0.0, 0.0), mid);
		planes.add(plane);
		splitter.split(planes);

		// update progress
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		//////////////////////////////////////////////////////////////////////////////////
		// left lower cut between nerve front, lower and ramus point
		planes.clear();
		
		// Three planes bound the lower cut: ramus, nerve front and lower; the nerve front pair
		// with lower; and ramus with the nerve front pair.
		plane = getPlane(ramus_L, nerve_front_L, lower_L);
		planes.add(plane);
		
		plane = getPlane(nerve_front_out_L, lower_L, nerve_front_L);
		planes.add(plane);
		
		plane = getPlane(ramus_L, nerve_front_out_L, nerve_front_L);
		planes.add(plane);

		// left plane
		plane = new Plane3D(new Vector3d(-1.0, 0.0, 0.0), mid);
		planes.add(plane);
		splitter.split(planes);

		// update progress
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		//////////////////////////////////////////////////////////////////////////////////
		// right lower cut between nerve front, lower and ramus point
		planes.clear();
		
		// Same three planes as the left lower cut, with point orders mirrored.
		plane = getPlane(ramus_R, lower_R, nerve_front_R);
		planes.add(plane);
		
		plane = getPlane(nerve_front_out_R, nerve_front_R, lower_R);
		planes.add(plane);
		
		plane = getPlane(ramus_R, nerve_front_R, nerve_front_out_R);
		planes.add(plane);

		// right plane
		plane = new Plane3D(new Vector3d(1.0, 0.0, 0.0), mid);
		planes.add(plane);
		splitter.split(planes);

		// update progress
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		//////////////////////////////////////////////////////////////////////////////////
		// right cut along the nerve points up to the ramus point
		planes.clear();
		
		// Four planes follow the nerve from front to back and up to the ramus point, using both
		// out points to close the sides.
		plane = getPlane(nerve_front_R, nerve_back_R, ramus_R);
		planes.add(plane);
		
		plane = getPlane(nerve_front_out_R, nerve_front_R, ramus_R);
		planes.add(plane);
		
		plane = getPlane(nerve_front_R, nerve_front_out_R, nerve_back_R);
		planes.add(plane);
		
		plane = getPlane(nerve_back_R, nerve_back_out_R, ramus_R);
		planes.add(plane);

		// right plane
		plane = new Plane3D(new Vector3d(1.0, 0.0, 0.0), mid);
		planes.add(plane);
		splitter.split(planes);

		// update progress
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		//////////////////////////////////////////////////////////////////////////////////
		// left cut along the nerve points up to the ramus point
		planes.clear();
		
		// The left nerve cut mirrors the point orders of the right one.
		plane = getPlane(nerve_back_L, nerve_front_L, ramus_L);
		planes.add(plane);
		
		plane = getPlane(nerve_front_L, nerve_front_out_L, ramus_L);
		planes.add(plane);
		
		plane = getPlane(nerve_front_out_L, nerve_front_L, nerve_back_L);
		planes.add(plane);
		
		plane = getPlane(nerve_back_out_L, nerve_back_L, ramus_L);
		planes.add(plane);

		// left plane
		plane = new Plane3D(new Vector3d(-1.0, 0.0, 0.0), mid);
		planes.add(plane);
		splitter.split(planes);
		
		// update progress
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		// clean memory
		planes.clear();
				
		// create the segments from the split volume data
		short[][] data_a = splitter.get_data_a();
		// The two arrays hold the voxel data of the two sides of the accumulated split. The helper
		// turns them into new segments and takes the parent out of the view.
		short[][] data_b = splitter.get_data_b();
		
		// The result is checked below; anything other than two segments ends the cut.
		ArrayList<CBoneSegment> newSegments = createSegmentsAndRemoveParentFromView(sourceSegment, 
				rendererPanelRT, data_a, data_b);
		
		CBoneSegment mandible_mid = null;
		CBoneSegment ramus_left = null;
		CBoneSegment ramus_right = null;
		
		
		// Index 0 is treated as the middle part and index 1 as the combined side parts. Any other
		// count skips everything and returns null.
		if (newSegments != null && newSegments.size() == 2) {
			
			// the first part is the middle of the mandible,
			// the second part contains both ramus parts and is split again
			mandible_mid = newSegments.get(0);
			// The type numbers set here and below are passed through unchanged; doCuts does not
			// read them back.
			mandible_mid.setType(8);
			
			// This segment is the input for the second pass. If that pass succeeds, it is removed
			// from the tree later.
			CBoneSegment newSourceSegment = newSegments.get(1);
			

			// A new splitter works on the combined side segment only, with the same bounds values
			// as the first pass.
			splitter = new ThreadedVolumeSplitter(newSourceSegment, minX, minY, minZ, maxX, maxY, maxZ);

			////////////////////////////////////////////////////////////////////////
			// left plane
			plane = new Plane3D(new Vector3d(-1.0, 0.0, 0.0), mid);
			// planes was cleared after the eighth split, so this pass cuts along the midline plane
			// alone.
			planes.add(plane);
			splitter.split(planes);

			// update progress
			if (pm != null) {
				progress += progress_step;
				pm.setProgress(progress);
			}
			
			// clean memory
			planes.clear();
			
			////////////////////////////////////////////////////////////////////////
			data_a = splitter.get_data_a();
			// The second pass is read the same way as the first. Index 0 becomes the left part and
			// index 1 the right part.
			data_b = splitter.get_data_b();
			newSegments = createSegmentsAndRemoveParentFromView(newSourceSegment, rendererPanelRT, data_a, data_b);
			

			// If this pass fails, the middle part is still returned, and the combined side segment
			// is not added to resultSegments.
			if (newSegments != null && newSegments.size() == 2) {
				ramus_left = newSegments.get(0);
				ramus_left.setType(12);
				ramus_right = newSegments.get(1);
				ramus_right.setType(15);
				//add ramuses to model tree 
				CBoneSegment mandible = cephContainer_.getSpecificSegment(7);
				// Both side parts move under the segment that getSpecificSegment(7) returns,
				// before their combined parent is cleared and detached from it.
				changeSegmentParent(ramus_left, mandible, treeTransferHandler);
				changeSegmentParent(ramus_right, mandible, treeTransferHandler);
				
				// The emptied parent has its listeners and image data dropped before it is
				// removed, so it no longer holds the volume.
				newSourceSegment.resetListeners();
				newSourceSegment.resetImageData();
				newSourceSegment.getImageInfo().setStatus(3);
				
				mandible.removeChild(newSourceSegment);
			}
		}
		
		// Results are appended in this order: left part, right part, middle part. Each one also
		// receives its preassigned landmarks.
		if (ramus_left != null) {
			resultSegments.add(ramus_left);
			// move the assigned landmarks to the new segment
			moveLandmarksToPreassignedTarget(ramus_left, 19);
		}
		if (ramus_right != null) {
			resultSegments.add(ramus_right);
			// move the assigned landmarks to the new segment
			moveLandmarksToPreassignedTarget(ramus_right, 18);
		}
		// Only the middle part is added to selectedSegments, receives the surface overlay handling
		// and is returned.
		if (mandible_mid != null) {
			resultSegments.add(mandible_mid);
			selectedSegments.add(mandible_mid);
			handleSegmentCSurfaceOverlays(sourceSegment, rendererPanelRT, mandible_mid, null);
			// move the assigned landmarks to the new segment
			moveLandmarksToPreassignedTarget(mandible_mid, 20);
			
			HashMap<Integer, SplineModel> nerves = surgeryContainer_.m_ImplantPlanModel.getNerves();
			if (nerves != null && nerves.size() > 0) {
				
			}
			
			// Returned whenever the first split produced two segments, even if the second split
			// failed.
			return mandible_mid;
		} 
		

		// Reached only when the first split did not give exactly two segments. In that case
		// resultSegments and selectedSegments are not touched.
		return null;
	}

	/**
	 * The number 9 matches the progress steps in doCuts: eight split passes on the source segment
	 * plus the midline split of the side segment.
	 */
	@Override
	protected int getNumberOfCuts() {
		return 9;
	}

}
