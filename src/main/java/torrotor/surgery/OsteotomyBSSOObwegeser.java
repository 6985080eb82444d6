/*
 * Builds and drives an interactive cut guide for the lower jaw on both sides. It creates ten
 * cutting-plane models and sixteen control points in one scene-graph branch, places the points
 * from eight anatomic landmarks, spans the planes between them, and finally splits a bone
 * segment's voxel data along planes built from those points. initOsteotomy must run first, since
 * every other method reads the fields it fills, and updateControlPoints does nothing until
 * initDone_ is set. updateControlPoints places the points and then calls updatePlanes, while
 * updatePointSelection ties each point to its offset twin so the two are selected together. doCuts
 * converts the current points to voxel coordinates, runs a first splitter that separates a middle
 * segment, then splits the remainder at the midline into one part per side, reparents those parts
 * and hands all results back through the caller's lists.
 */
package torrotor.surgery;

import java.awt.Color;
import java.util.ArrayList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.OrderedGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.uikit.RxProgressMonitor;

import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;

import sellemex.tools.SurgeryOperators;
import sellemex.tools.ThreadedVolumeSplitter;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

/**
 * Each side (L, R) has a lower and an upper edge, each made of a front and a back point, plus a
 * copy of all four moved sideways; the fields ending in 2 are those copies.
 */
public class OsteotomyBSSOObwegeser extends Osteotomy {
	// osteotomy plane models
	private PlaneModel plane_L1_;
	/**
	 * Five planes per side, L1 to L5 and R1 to R5; all stay null until initOsteotomy runs, which
	 * is why resetPlaneColors checks each one.
	 */
	private PlaneModel plane_L2_;
	private PlaneModel plane_L3_;
	private PlaneModel plane_L4_;
	private PlaneModel plane_L5_;
	private PlaneModel plane_R1_;
	private PlaneModel plane_R2_;
	private PlaneModel plane_R3_;
	private PlaneModel plane_R4_;
	private PlaneModel plane_R5_;

	// osteotomy control points
	private Osteotomy.ControlPoint front_lower_R_;
	/**
	 * Control points come in pairs: the point without the 2 suffix lies on or beyond a landmark,
	 * and its 2 twin is that point shifted 15 units sideways in the horizontal plane by
	 * updateLeftSide or updateRightSide.
	 */
	private Osteotomy.ControlPoint back_lower_R_;
	private Osteotomy.ControlPoint front_upper_R_;
	private Osteotomy.ControlPoint back_upper_R_;
	private Osteotomy.ControlPoint front_lower_R2_;
	private Osteotomy.ControlPoint back_lower_R2_;
	private Osteotomy.ControlPoint front_upper_R2_;
	private Osteotomy.ControlPoint back_upper_R2_;
	private Osteotomy.ControlPoint front_lower_L_;
	private Osteotomy.ControlPoint back_lower_L_;
	private Osteotomy.ControlPoint front_upper_L_;
	private Osteotomy.ControlPoint back_upper_L_;
	private Osteotomy.ControlPoint front_lower_L2_;
	private Osteotomy.ControlPoint back_lower_L2_;
	private Osteotomy.ControlPoint front_upper_L2_;
	private Osteotomy.ControlPoint back_upper_L2_;

	/**
	 * Obwegeser osteotomy
	 */
	public OsteotomyBSSOObwegeser(ActionController actionController) {
		super(actionController);
		// Only the name is set here; the planes, points and scene branch are created later in
		// initOsteotomy.
		osteotomyName_ = "BSSO (Obwegeser)";
	}

	@Override
	protected void initOsteotomy() {

		// Guarded by bg_, so repeated calls keep the existing scene objects instead of building a
		// second set; initDone_ is set only at the end, after everything is attached.
		if (bg_ == null) {

			// init the 5 left planes
			plane_L1_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null,
					0.5f);
			plane_L1_.setName("BSSO Obwegeser - L1");

			plane_L2_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null,
					0.5f);
			plane_L2_.setName("BSSO Obwegeser - L2");

			plane_L3_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null,
					0.5f);
			plane_L3_.setName("BSSO Obwegeser - L3");

			plane_L4_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null,
					0.5f);
			plane_L4_.setName("BSSO Obwegeser - L4");

			plane_L5_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null,
					0.5f);
			plane_L5_.setName("BSSO Obwegeser - L5");

			// An OrderedGroup renders its children in insertion order, so the left planes come
			// first, then the left points, then the right planes and the right points.
			og_ = new OrderedGroup();
			og_.setCapability(17);
			og_.addChild(plane_L1_);
			og_.addChild(plane_L2_);
			og_.addChild(plane_L3_);
			og_.addChild(plane_L4_);
			og_.addChild(plane_L5_);

			// init the 8 point cloud
			front_lower_L_ = new Osteotomy.ControlPoint(this);
			back_lower_L_ = new Osteotomy.ControlPoint(this);
			front_upper_L_ = new Osteotomy.ControlPoint(this);
			back_upper_L_ = new Osteotomy.ControlPoint(this);

			front_lower_L2_ = new Osteotomy.ControlPoint(this);
			back_lower_L2_ = new Osteotomy.ControlPoint(this);
			front_upper_L2_ = new Osteotomy.ControlPoint(this);
			back_upper_L2_ = new Osteotomy.ControlPoint(this);

			og_.addChild(front_lower_L_);
			og_.addChild(back_lower_L_);
			og_.addChild(front_upper_L_);
			og_.addChild(back_upper_L_);

			og_.addChild(front_lower_L2_);
			og_.addChild(back_lower_L2_);
			og_.addChild(front_upper_L2_);
			og_.addChild(back_upper_L2_);

			// init the 5 right planes
			plane_R1_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null,
					0.5f);
			plane_R1_.setName("BSSO Obwegeser - R1");

			plane_R2_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null,
					0.5f);
			plane_R2_.setName("BSSO Obwegeser - R2");

			plane_R3_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null,
					0.5f);
			plane_R3_.setName("BSSO Obwegeser - R3");

			plane_R4_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null,
					0.5f);
			plane_R4_.setName("BSSO Obwegeser - R4");

			plane_R5_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null,
					0.5f);
			plane_R5_.setName("BSSO Obwegeser - R5");

			og_.addChild(plane_R1_);
			og_.addChild(plane_R2_);
			og_.addChild(plane_R3_);
			og_.addChild(plane_R4_);
			og_.addChild(plane_R5_);

			// init the 8 point cloud
			front_lower_R_ = new Osteotomy.ControlPoint(this);
			back_lower_R_ = new Osteotomy.ControlPoint(this);
			front_upper_R_ = new Osteotomy.ControlPoint(this);
			back_upper_R_ = new Osteotomy.ControlPoint(this);

			front_lower_R2_ = new Osteotomy.ControlPoint(this);
			back_lower_R2_ = new Osteotomy.ControlPoint(this);
			front_upper_R2_ = new Osteotomy.ControlPoint(this);
			back_upper_R2_ = new Osteotomy.ControlPoint(this);

			og_.addChild(front_lower_R_);
			og_.addChild(back_lower_R_);
			og_.addChild(front_upper_R_);
			og_.addChild(back_upper_R_);

			og_.addChild(front_lower_R2_);
			og_.addChild(back_lower_R2_);
			og_.addChild(front_upper_R2_);
			og_.addChild(back_upper_R2_);

			// The branch wraps the whole ordered group so the osteotomy can be attached or
			// detached as one unit; its capability bits have to be set before the branch goes
			// live.
			bg_ = new BranchGroup();
			bg_.setCapability(17);
			bg_.setCapability(14);
			bg_.setCapability(12);
			bg_.setCapability(13);

			bg_.addChild(og_);
			initDone_ = true;

		}
	}

	@Override
	protected void updateControlPoints() {
		// Returns before initOsteotomy has run, since the control point fields would still be
		// null.
		if (!initDone_)
			return;

		// get landmark points
		AnatomicLandmark front_lower_L = actionController_
				.getLandmarkOfType(AnatomicLandmark.Type.BSSO_OBWEGESER_FRONT_LOWER_LEFT_2);
		AnatomicLandmark back_lower_L = actionController_
				.getLandmarkOfType(AnatomicLandmark.Type.BSSO_OBWEGESER_BACK_LOWER_LEFT_4);
		AnatomicLandmark front_upper_L = actionController_
				.getLandmarkOfType(AnatomicLandmark.Type.BSSO_OBWEGESER_FRONT_UPPER_LEFT_1);
		AnatomicLandmark back_upper_L = actionController_
				.getLandmarkOfType(AnatomicLandmark.Type.BSSO_OBWEGESER_BACK_UPPER_LEFT_3);

		AnatomicLandmark front_lower_R = actionController_
				.getLandmarkOfType(AnatomicLandmark.Type.BSSO_OBWEGESER_FRONT_LOWER_RIGHT_2);
		AnatomicLandmark back_lower_R = actionController_
				.getLandmarkOfType(AnatomicLandmark.Type.BSSO_OBWEGESER_BACK_LOWER_RIGHT_4);
		AnatomicLandmark front_upper_R = actionController_
				.getLandmarkOfType(AnatomicLandmark.Type.BSSO_OBWEGESER_FRONT_UPPER_RIGHT_1);
		AnatomicLandmark back_upper_R = actionController_
				.getLandmarkOfType(AnatomicLandmark.Type.BSSO_OBWEGESER_BACK_UPPER_RIGHT_3);

		// A side counts as ready only if all four of its landmarks are defined; one undefined
		// landmark on either side leaves every point and plane where it was.
		boolean canInitLeftSide = !front_lower_L.isUndefined() && !back_lower_L.isUndefined()
				&& !front_upper_L.isUndefined() && !back_upper_L.isUndefined();

		boolean canInitRightSide = !front_lower_R.isUndefined() && !back_lower_R.isUndefined()
				&& !front_upper_R.isUndefined() && !back_upper_R.isUndefined();

		// needToResetControlPoints_ is cleared once the points are placed, so later calls leave
		// the points as they are until the flag is set again.
		if (canInitLeftSide && canInitRightSide && needToResetControlPoints_) {

			updateLeftSide(front_lower_L, back_lower_L, front_upper_L, back_upper_L);
			updateRightSide(front_lower_R, back_lower_R, front_upper_R, back_upper_R);

			// update the planes
			updatePlanes();

			needToResetControlPoints_ = false;
		}
	}

	/**
	 * Computes the eight left-side points from four landmarks mapped into root space. The front
	 * lower point sits on its landmark, while each back point is pushed 10 units further from its
	 * front point along the front-back line: front (0,0,0) and back (0,20,0) give the unit
	 * direction (0,-1,0), scaled to (0,-10,0) and negated to (0,10,0), so the back point lands at
	 * (0,30,0). Equal front and back landmarks give a zero direction that cannot be normalised.
	 */
	private void updateLeftSide(AnatomicLandmark front_lower, AnatomicLandmark back_lower, AnatomicLandmark front_upper,
			AnatomicLandmark back_upper) {

		Point3d front_lower_InHeadOrientation = cephContainer_
				.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(front_lower);

		Point3d back_lower_InHeadOrientation = cephContainer_
				.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(back_lower);

		Point3d front_upper_InHeadOrientation = cephContainer_
				.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(front_upper);

		Point3d back_upper_InHeadOrientation = cephContainer_
				.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(back_upper);

		Vector3d dir = new Vector3d(front_lower_InHeadOrientation);
		dir.sub(back_lower_InHeadOrientation);
		dir.normalize();
		dir.scale(10.0d);

		Vector3d temp = new Vector3d(front_lower_InHeadOrientation);
		// A fresh vector is built before every setControlPoint call, so no two control points are
		// handed the same object.
		front_lower_L_.setControlPoint(temp);

		dir.scale(-1.0d);
		temp = new Vector3d(back_lower_InHeadOrientation);
		temp.add(dir);
		back_lower_L_.setControlPoint(temp);

		dir = new Vector3d(front_upper_InHeadOrientation);
		dir.sub(back_upper_InHeadOrientation);
		dir.normalize();
		dir.scale(10.0d);

		temp = new Vector3d(front_upper_InHeadOrientation);
		// The front upper point takes the y of the front lower point, so both front points share
		// one y value while keeping their own x and z; this relies on front_lower_L_ having been
		// set just above.
		temp.y = front_lower_L_.getControlPoint().y;
		front_upper_L_.setControlPoint(temp);

		dir.scale(-1.0d);
		temp = new Vector3d(back_upper_InHeadOrientation);
		temp.add(dir);
		back_upper_L_.setControlPoint(temp);

		// A point one unit above the front lower landmark makes the three points passed to
		// getPlaneNormal span a vertical plane through the lower front-back line.
		Vector3d dir_up = new Vector3d(front_lower_InHeadOrientation);
		dir_up.add(new Vector3d(0, 0, 1));

		Vector3d Nout = SurgeryMath.getPlaneNormal(dir_up, new Vector3d(back_lower_InHeadOrientation),
				new Vector3d(front_lower_InHeadOrientation));

		// keep the offset in the horizontal plane
		Nout.z = 0;
		// Normalising after zeroing z keeps the offset exactly 15 units long: (3,4,0) becomes
		// (0.6,0.8,0) and then (9,12,0).
		Nout.normalize();
		Nout.scale(15.0d);
		temp = new Vector3d(front_lower_InHeadOrientation);
		temp.add(Nout);
		front_lower_L2_.setControlPoint(temp);

		// The back twin is offset from the already extended back point, not from the raw landmark,
		// so the copied edge has the same length as the edge from front_lower_L_ to back_lower_L_.
		temp = new Vector3d(back_lower_L_.getControlPoint());
		temp.add(Nout);
		back_lower_L2_.setControlPoint(temp);

		dir_up = new Vector3d(front_upper_InHeadOrientation);
		dir_up.add(new Vector3d(0, 0, 1));

		// The last two points are passed in the reverse order from the Nout call, and
		// updateRightSide swaps both orders, so the two normals on each side are computed with
		// opposite windings.
		Vector3d Nin = SurgeryMath.getPlaneNormal(dir_up, new Vector3d(front_upper_InHeadOrientation),
				new Vector3d(back_upper_InHeadOrientation));

		// keep the offset in the horizontal plane
		Nin.z = 0;

		Nin.normalize();
		Nin.scale(15.0d);

		// The offset is added to the placed upper point, so front_upper_L2_ inherits the y copied
		// from the front lower point.
		temp = new Vector3d(front_upper_L_.getControlPoint());
		temp.add(Nin);
		front_upper_L2_.setControlPoint(temp);

		temp = new Vector3d(back_upper_L_.getControlPoint());
		temp.add(Nin);
		back_upper_L2_.setControlPoint(temp);
	}

	/**
	 * Mirrors updateLeftSide with the same distances (10 along each edge, 15 sideways) and the
	 * same y copy, but with the point order of both getPlaneNormal calls swapped.
	 */
	private void updateRightSide(AnatomicLandmark front_lower, AnatomicLandmark back_lower,
			AnatomicLandmark front_upper, AnatomicLandmark back_upper) {

		Point3d front_lower_InHeadOrientation = cephContainer_
				.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(front_lower);

		Point3d back_lower_InHeadOrientation = cephContainer_
				.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(back_lower);

		Point3d front_upper_InHeadOrientation = cephContainer_
				.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(front_upper);

		Point3d back_upper_InHeadOrientation = cephContainer_
				.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(back_upper);

		Vector3d dir = new Vector3d(front_lower_InHeadOrientation);
		dir.sub(back_lower_InHeadOrientation);
		dir.normalize();
		dir.scale(10.0d);

		Vector3d temp = new Vector3d(front_lower_InHeadOrientation);
		front_lower_R_.setControlPoint(temp);

		dir.scale(-1.0d);
		temp = new Vector3d(back_lower_InHeadOrientation);
		temp.add(dir);
		back_lower_R_.setControlPoint(temp);

		dir = new Vector3d(front_upper_InHeadOrientation);
		dir.sub(back_upper_InHeadOrientation);
		dir.normalize();
		dir.scale(10.0d);

		temp = new Vector3d(front_upper_InHeadOrientation);
		temp.y = front_lower_R_.getControlPoint().y;
		front_upper_R_.setControlPoint(temp);

		dir.scale(-1.0d);
		temp = new Vector3d(back_upper_InHeadOrientation);
		temp.add(dir);
		back_upper_R_.setControlPoint(temp);

		Vector3d dir_up = new Vector3d(front_lower_InHeadOrientation);
		dir_up.add(new Vector3d(0, 0, 1));

		// Points given as front then back, the reverse of the left side's lower normal.
		Vector3d Nout = SurgeryMath.getPlaneNormal(dir_up, new Vector3d(front_lower_InHeadOrientation),
				new Vector3d(back_lower_InHeadOrientation));

		// keep the offset in the horizontal plane
		Nout.z = 0;
		Nout.normalize();
		Nout.scale(15.0d);
		temp = new Vector3d(front_lower_InHeadOrientation);
		temp.add(Nout);
		front_lower_R2_.setControlPoint(temp);

		temp = new Vector3d(back_lower_R_.getControlPoint());
		temp.add(Nout);
		back_lower_R2_.setControlPoint(temp);

		dir_up = new Vector3d(front_upper_InHeadOrientation);
		dir_up.add(new Vector3d(0, 0, 1));

		Vector3d Nin = SurgeryMath.getPlaneNormal(dir_up, new Vector3d(back_upper_InHeadOrientation),
				new Vector3d(front_upper_InHeadOrientation));

		// keep the offset in the horizontal plane
		Nin.z = 0;

		Nin.normalize();
		Nin.scale(15.0d);

		temp = new Vector3d(front_upper_R_.getControlPoint());
		temp.add(Nin);
		front_upper_R2_.setControlPoint(temp);

		temp = new Vector3d(back_upper_R_.getControlPoint());
		temp.add(Nin);
		back_upper_R2_.setControlPoint(temp);

	}

	@Override
	protected void updatePointSelection(boolean value, Osteotomy.ControlPoint selectedPoint, boolean isAltDown) {

		Osteotomy.ControlPoint p = null;

		// deselect all before selecting one or several
		selectedControlPoints_.clear();

		// Every point is cleared first, so at most one pair is selected after this call, and a
		// call with value false leaves nothing selected and the list empty.
		front_lower_R_.setSelected(false);
		back_lower_R_.setSelected(false);
		front_upper_R_.setSelected(false);
		back_upper_R_.setSelected(false);

		front_lower_R2_.setSelected(false);
		back_lower_R2_.setSelected(false);
		front_upper_R2_.setSelected(false);
		back_upper_R2_.setSelected(false);

		front_lower_L_.setSelected(false);
		back_lower_L_.setSelected(false);
		front_upper_L_.setSelected(false);
		back_upper_L_.setSelected(false);

		front_lower_L2_.setSelected(false);
		back_lower_L2_.setSelected(false);
		front_upper_L2_.setSelected(false);
		back_upper_L2_.setSelected(false);

		// Picking either point of a pair selects both the point and its twin, and both go into
		// selectedControlPoints_; selectedPoint must be non-null because equals is called on it,
		// and a point outside all pairs leaves everything deselected.
		if (selectedPoint.equals(front_lower_R_) || selectedPoint.equals(front_lower_R2_)) {
			p = front_lower_R_.setSelected(value);
			if (value)
				selectedControlPoints_.add(p);

			p = front_lower_R2_.setSelected(value);
			if (value)
				selectedControlPoints_.add(p);

		}

		if (selectedPoint.equals(back_lower_R_) || selectedPoint.equals(back_lower_R2_)) {
			p = back_lower_R_.setSelected(value);
			if (value)
				selectedControlPoints_.add(p);

			p = back_lower_R2_.setSelected(value);
			if (value)
				selectedControlPoints_.add(p);

		}

		if (selectedPoint.equals(front_upper_R_) || selectedPoint.equals(front_upper_R2_)) {
			p = front_upper_R_.setSelected(value);
			if (value)
				selectedControlPoints_.add(p);

			p = front_upper_R2_.setSelected(value);
			if (value)
				selectedControlPoints_.add(p);

		}

		if (selectedPoint.equals(back_upper_R_) || selectedPoint.equals(back_upper_R2_)) {
			p = back_upper_R_.setSelected(value);
			if (value)
				selectedControlPoints_.add(p);

			p = back_upper_R2_.setSelected(value);
			if (value)
				selectedControlPoints_.add(p);

		}

		if (selectedPoint.equals(front_lower_L_) || selectedPoint.equals(front_lower_L2_)) {
			p = front_lower_L_.setSelected(value);
			if (value)
				selectedControlPoints_.add(p);

			p = front_lower_L2_.setSelected(value);
			if (value)
				selectedControlPoints_.add(p);

		}

		if (selectedPoint.equals(back_lower_L_) || selectedPoint.equals(back_lower_L2_)) {
			p = back_lower_L_.setSelected(value);
			if (value)
				selectedControlPoints_.add(p);

			p = back_lower_L2_.setSelected(value);
			if (value)
				selectedControlPoints_.add(p);

		}

		if (selectedPoint.equals(front_upper_L_) || selectedPoint.equals(front_upper_L2_)) {
			p = front_upper_L_.setSelected(value);
			if (value)
				selectedControlPoints_.add(p);

			p = front_upper_L2_.setSelected(value);
			if (value)
				selectedControlPoints_.add(p);

		}

		if (selectedPoint.equals(back_upper_L_) || selectedPoint.equals(back_upper_L2_)) {
			p = back_upper_L_.setSelected(value);
			if (value)
				selectedControlPoints_.add(p);

			p = back_upper_L2_.setSelected(value);
			if (value)
				selectedControlPoints_.add(p);

		}
	}

	/**
	 * Rebuilds all ten planes from the current control point positions, so it must run after any
	 * point moves. Each call passes four corner points: plane 1 spans the lower edge and its
	 * offset copy, plane 4 the upper edge and its copy, and the others join lower and upper points
	 * of the same side.
	 */
	@Override
	protected void updatePlanes() {
		plane_R1_.updateCoords(front_lower_R2_.getControlPoint(), front_lower_R_.getControlPoint(),
				back_lower_R2_.getControlPoint(), back_lower_R_.getControlPoint());

		plane_R2_.updateCoords(front_lower_R_.getControlPoint(), front_lower_R_.getControlPoint(),
				back_lower_R_.getControlPoint(), back_upper_R_.getControlPoint());

		plane_R3_.updateCoords(front_lower_R_.getControlPoint(), front_upper_R_.getControlPoint(),
				back_upper_R_.getControlPoint(), back_upper_R_.getControlPoint());

		plane_R4_.updateCoords(front_upper_R_.getControlPoint(), front_upper_R2_.getControlPoint(),
				back_upper_R_.getControlPoint(), back_upper_R2_.getControlPoint());

		plane_R5_.updateCoords(front_lower_R2_.getControlPoint(), front_lower_R_.getControlPoint(),
				front_lower_R2_.getControlPoint(), front_upper_R_.getControlPoint());

		plane_L1_.updateCoords(front_lower_L2_.getControlPoint(), front_lower_L_.getControlPoint(),
				back_lower_L2_.getControlPoint(), back_lower_L_.getControlPoint());

		plane_L2_.updateCoords(front_lower_L_.getControlPoint(), front_lower_L_.getControlPoint(),
				back_lower_L_.getControlPoint(), back_upper_L_.getControlPoint());

		plane_L3_.updateCoords(front_lower_L_.getControlPoint(), front_upper_L_.getControlPoint(),
				back_upper_L_.getControlPoint(), back_upper_L_.getControlPoint());

		plane_L4_.updateCoords(front_upper_L_.getControlPoint(), front_upper_L2_.getControlPoint(),
				back_upper_L_.getControlPoint(), back_upper_L2_.getControlPoint());

		plane_L5_.updateCoords(front_lower_L2_.getControlPoint(), front_lower_L_.getControlPoint(),
				front_lower_L2_.getControlPoint(), front_upper_L_.getControlPoint());
	}

	@Override
	protected double getRootPointMinimumDistanceToOsteotomyPlanes(AnatomicLandmark root) {
		return -1.0d;
	}

	/**
	 * Resets the color of the cutting planes
	 */
	public void resetPlaneColors() {
		// Each plane is checked for null so this can be called before initOsteotomy has created
		// them.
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
	}

	@Override
	protected int getNumberOfCuts() {
		// Matches the seven progress steps doCuts reports: six split batches on the first splitter
		// and one on the second.
		return 7;
	}

	/**
	 * Cuts sourceSegment in two passes using the current control points, which must already be
	 * placed. Both side parts and the middle part go into resultSegments, only the middle part
	 * into selectedSegments. Returns the middle part, or null when the first pass does not yield
	 * exactly two segments. progress is a local copy, so the counter the caller holds does not
	 * advance.
	 */
	public CBoneSegment doCuts(CBoneSegment sourceSegment, ArrayList<CBoneSegment> resultSegments,
			ArrayList<CBoneSegment> selectedSegments, RendererPanelRT rendererPanelRT,
			TreeTransferHandler treeTransferHandler, RxProgressMonitor pm, int progress, int progress_step) {

		if (pm != null)
			pm.setNote("BSSO Obwegeser in progress");

		// get the control points, left side
		Vector3d front_lower_L = cephContainer_.getWorldPointAsVoxelPoint(front_lower_L_.getControlPoint());
		Vector3d back_lower_L = cephContainer_.getWorldPointAsVoxelPoint(back_lower_L_.getControlPoint());
		Vector3d front_upper_L = cephContainer_.getWorldPointAsVoxelPoint(front_upper_L_.getControlPoint());
		Vector3d back_upper_L = cephContainer_.getWorldPointAsVoxelPoint(back_upper_L_.getControlPoint());

		Vector3d front_lower_L2 = cephContainer_.getWorldPointAsVoxelPoint(front_lower_L2_.getControlPoint());
		Vector3d front_upper_L2 = cephContainer_.getWorldPointAsVoxelPoint(front_upper_L2_.getControlPoint());
		Vector3d back_upper_L2 = cephContainer_.getWorldPointAsVoxelPoint(back_upper_L2_.getControlPoint());

		// get the control points, right side
		Vector3d front_lower_R = cephContainer_.getWorldPointAsVoxelPoint(front_lower_R_.getControlPoint());
		Vector3d back_lower_R = cephContainer_.getWorldPointAsVoxelPoint(back_lower_R_.getControlPoint());
		Vector3d front_upper_R = cephContainer_.getWorldPointAsVoxelPoint(front_upper_R_.getControlPoint());
		Vector3d back_upper_R = cephContainer_.getWorldPointAsVoxelPoint(back_upper_R_.getControlPoint());

		Vector3d front_upper_R2 = cephContainer_.getWorldPointAsVoxelPoint(front_upper_R2_.getControlPoint());
		Vector3d front_lower_R2 = cephContainer_.getWorldPointAsVoxelPoint(front_lower_R2_.getControlPoint());
		Vector3d back_upper_R2 = cephContainer_.getWorldPointAsVoxelPoint(back_upper_R2_.getControlPoint());

		// voxel bounds for the splitter, all left unset (-1)
		int minX = -1;
		int maxX = -1;

		int minY = -1;
		int maxY = -1;

		int minZ = -1;
		int maxZ = -1;

		// init the volume splitter, add the parent segment here
		ThreadedVolumeSplitter splitter = new ThreadedVolumeSplitter(sourceSegment, minX, minY, minZ, maxX, maxY,
				maxZ);
		ArrayList<SurgeryOperators.Plane3D> planes = new ArrayList<SurgeryOperators.Plane3D>();

		SurgeryOperators.Plane3D plane;

		// cuts, left side
		Vector3d temp = new Vector3d(front_lower_L);
		// mid is the point halfway between the two front lower points: with x 100 on the left and
		// 300 on the right, temp gets x (100-300)/2 = -100 and mid gets x 300-100 = 200, and the
		// same holds for each axis.
		temp.sub(front_lower_R);
		temp.scale(0.5f);

		Vector3d mid = new Vector3d(front_lower_R);
		mid.add(temp);

		// point_inside lies one voxel from front_lower_L along -x and serves as a third point, so
		// front_lower_L, point_inside and back_upper_L define a plane that contains the x
		// direction.
		Vector3d point_inside = new Vector3d(front_lower_L);
		point_inside.add(new Vector3d(-1.0, 0.0, 0.0));

		// Every left batch starts with the plane through mid with normal (-1,0,0), and every right
		// batch with (1,0,0); the other planes are built from three control points by getPlane.
		plane = new SurgeryOperators.Plane3D(new Vector3d(-1, 0, 0), mid);
		planes.add(plane);
		plane = getPlane(front_upper_L, front_upper_L2, back_upper_L2);
		planes.add(plane);
		plane = getPlane(front_upper_L, front_upper_L2, front_lower_L);
		planes.add(plane);
		// All six batches go to the same splitter, and its data is read only after the last one.
		splitter.split(planes);
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		// The list is reused for the next batch, so it has to be emptied after each split or the
		// previous planes would be passed again.
		planes.clear();

		plane = new SurgeryOperators.Plane3D(new Vector3d(-1, 0, 0), mid);
		planes.add(plane);
		plane = getPlane(front_upper_L, front_lower_L, front_lower_L2);
		planes.add(plane);
		plane = getPlane(front_lower_L, front_upper_L, back_upper_L);
		planes.add(plane);
		plane = getPlane(front_lower_L, point_inside, back_upper_L);
		planes.add(plane);
		plane = getPlane(front_lower_L, back_lower_L, front_lower_L2);
		planes.add(plane);
		splitter.split(planes);
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		planes.clear();

		plane = new SurgeryOperators.Plane3D(new Vector3d(-1, 0, 0), mid);
		planes.add(plane);
		plane = getPlane(front_upper_L, front_lower_L, front_lower_L2);
		planes.add(plane);
		plane = getPlane(front_lower_L, back_lower_L, front_lower_L2);
		planes.add(plane);
		plane = getPlane(front_lower_L, back_upper_L, back_lower_L);
		planes.add(plane);
		plane = getPlane(point_inside, front_lower_L, back_upper_L);
		planes.add(plane);
		splitter.split(planes);
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		planes.clear();

		// cuts, right side
		point_inside = new Vector3d(front_lower_R);
		point_inside.add(new Vector3d(1.0, 0.0, 0.0));

		plane = new SurgeryOperators.Plane3D(new Vector3d(1, 0, 0), mid);
		planes.add(plane);
		plane = getPlane(front_upper_R, back_upper_R, back_upper_R2);
		planes.add(plane);
		plane = getPlane(front_upper_R, front_lower_R, front_upper_R2);
		planes.add(plane);
		splitter.split(planes);
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		planes.clear();

		plane = new SurgeryOperators.Plane3D(new Vector3d(1, 0, 0), mid);
		planes.add(plane);
		plane = getPlane(front_upper_R, front_lower_R2, front_lower_R);
		planes.add(plane);
		plane = getPlane(front_lower_R, back_upper_R, front_upper_R);
		planes.add(plane);
		plane = getPlane(front_lower_R, back_upper_R, point_inside);
		planes.add(plane);
		plane = getPlane(front_lower_R, front_lower_R2, back_lower_R);
		planes.add(plane);
		splitter.split(planes);
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		planes.clear();

		plane = new SurgeryOperators.Plane3D(new Vector3d(1, 0, 0), mid);
		planes.add(plane);
		plane = getPlane(front_upper_R, front_lower_R2, front_lower_R);
		planes.add(plane);
		plane = getPlane(front_lower_R, back_lower_R, back_upper_R);
		planes.add(plane);
		plane = getPlane(front_lower_R, front_lower_R2, back_lower_R);
		planes.add(plane);
		plane = getPlane(front_lower_R, point_inside, back_upper_R);
		planes.add(plane);
		splitter.split(planes);
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		planes.clear();

		// Both buffers are read once, after all six batches, and
		// createSegmentsAndRemoveParentFromView turns them into the two new segments.
		short[][] data_a = splitter.get_data_a();
		short[][] data_b = splitter.get_data_b();

		// create two segments out of the parent
		ArrayList<CBoneSegment> newSegments = createSegmentsAndRemoveParentFromView(sourceSegment, rendererPanelRT,
				data_a, data_b);

		CBoneSegment mandible_mid = null;
		CBoneSegment ramus_left = null;
		CBoneSegment ramus_right = null;

		// Anything other than exactly two segments skips both the typing and the second pass,
		// leaving all three results null.
		if (newSegments != null && newSegments.size() == 2) {

			// Index 1 becomes the middle segment and index 0 is the remainder that the second pass
			// divides.
			mandible_mid = newSegments.get(1);
			// segment type: mandible mid
			mandible_mid.setType(8);

			CBoneSegment newSourceSegment = newSegments.get(0);

			// 2nd splitting step
			splitter = new ThreadedVolumeSplitter(newSourceSegment, minX, minY, minZ, maxX, maxY, maxZ);

			// Unlike the first pass, this splitter gets only the midline plane, so the remainder
			// is divided at mid alone.
			plane = new SurgeryOperators.Plane3D(new Vector3d(-1, 0, 0), mid);
			planes.add(plane);
			splitter.split(planes);
			if (pm != null) {
				progress += progress_step;
				pm.setProgress(progress);
			}
			planes.clear();

			data_a = splitter.get_data_a();
			data_b = splitter.get_data_b();

			// create two segments out of the parent
			newSegments = createSegmentsAndRemoveParentFromView(newSourceSegment, rendererPanelRT, data_a, data_b);

			// If the second pass does not give two segments, the side parts stay null,
			// newSourceSegment is left in place, and the middle segment is still returned.
			if (newSegments != null && newSegments.size() == 2) {
				ramus_left = newSegments.get(0);
				// segment type: left ramus
				ramus_left.setType(12);

				ramus_right = newSegments.get(1);
				// segment type: right ramus
				ramus_right.setType(15);

				// segment type: mandible
				CBoneSegment mandible = cephContainer_.getSpecificSegment(7);

				// Both side parts are moved under the segment returned by getSpecificSegment(7)
				// before newSourceSegment is emptied and removed from that same segment.
				changeSegmentParent(ramus_left, mandible, treeTransferHandler);
				changeSegmentParent(ramus_right, mandible, treeTransferHandler);

				// The intermediate segment loses its listeners and image data and gets a new
				// status before removal, since the two side parts take its place.
				newSourceSegment.resetListeners();
				newSourceSegment.resetImageData();
				newSourceSegment.getImageInfo().setStatus(3);

				// NOTE: REALLY REMOVE from parent !!!
				mandible.removeChild(newSourceSegment);
			}
		}

		// the numbers are the preassigned landmark owner segments
		if (ramus_left != null) {
			resultSegments.add(ramus_left);
			moveLandmarksToPreassignedTarget(ramus_left, 19);
		}
		if (ramus_right != null) {
			resultSegments.add(ramus_right);
			moveLandmarksToPreassignedTarget(ramus_right, 18);
		}

		// Only the middle segment is added to selectedSegments, has the surface overlays of
		// sourceSegment handled, and is returned.
		if (mandible_mid != null) {

			resultSegments.add(mandible_mid);
			selectedSegments.add(mandible_mid);

			handleSegmentCSurfaceOverlays(sourceSegment, rendererPanelRT, mandible_mid, null);

			moveLandmarksToPreassignedTarget(mandible_mid, 20);

			return mandible_mid;
		}
		// Reached only when the first pass fails, in which case neither side part exists either.
		return null;
	}
}
