/*
 * Splits a bone segment into two pieces with four chained cutting steps, placed by six control
 * points seeded from three anatomic landmarks. initOsteotomy builds the planes and points into a
 * scene graph once. updateControlPoints positions the points from the landmarks and then calls
 * updatePlanes, and later edits go through updatePointSelection. doCuts converts the same points
 * to voxel space, runs every cut on one shared ThreadedVolumeSplitter, and builds the two
 * resulting segments. It then replays the plane sets on those segments for their surface overlays.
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

public class OsteotomyLeFort1_2 extends Osteotomy {
	
	/**
	 * The four preview cutting planes. They are created in initOsteotomy and reshaped from the
	 * control points only by updatePlanes.
	 */
	private PlaneModel plane_front_upper_, plane_front_lower_;
	private PlaneModel	plane_back_upper_, plane_back_lower_;
	
	/**
	 * Six control points in three columns (front, mid, back), each with an upper and a lower
	 * point; doCuts reads their positions in world space.
	 */
	private ControlPoint control_upper_front_, control_lower_front_;
	private ControlPoint control_upper_mid_, control_lower_mid_;
	private ControlPoint control_upper_back_, control_lower_back_;
	
	public OsteotomyLeFort1_2(ActionController actionController) {
		super(actionController);
		
		osteotomyName_ = "Le Fort 1 - 2 piece";
	}
	
	/**
	 * Runs only while bg_ is null, so repeated calls reuse the existing planes and points;
	 * initDone_ is set last so updateControlPoints ignores a half-built model.
	 */
	protected void initOsteotomy() {
		if(bg_ == null) {
			plane_front_upper_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_front_upper_.setName("Le Fort 1 - front upper");
			
			plane_front_lower_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_front_lower_.setName("Le Fort 1 - front lower");
			
			plane_back_upper_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_back_upper_.setName("Le Fort 1 - back upper");
			
			plane_back_lower_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_back_lower_.setName("Le Fort 1 - back lower");

			og_ = new OrderedGroup();
			og_.setCapability(17);
			og_.addChild(plane_front_upper_);
			og_.addChild(plane_front_lower_);
			og_.addChild(plane_back_upper_);
			og_.addChild(plane_back_lower_);
			
			// control points
			control_upper_mid_ = new ControlPoint(this);
			control_upper_back_ = new ControlPoint(this);
			control_upper_front_ = new ControlPoint(this);
			
			control_lower_mid_ = new ControlPoint(this);
			control_lower_back_ = new ControlPoint(this);
			control_lower_front_ = new ControlPoint(this);
			
			og_.addChild(control_upper_front_);
			og_.addChild(control_lower_front_);
			og_.addChild(control_upper_mid_);
			og_.addChild(control_lower_mid_);
			og_.addChild(control_upper_back_);
			og_.addChild(control_lower_back_);
			
			// Java 3D needs these capabilities set before the group goes live, so the branch can
			// be detached and its children read or replaced later.
			bg_ = new BranchGroup();
			bg_.setCapability(BranchGroup.ALLOW_DETACH);
			bg_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			bg_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			bg_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			bg_.addChild(og_);
			
			initDone_ = true;
		}
	}
	
	/**
	 * Seeds all six points from the landmarks; after that the flag stays cleared and user edits
	 * are kept until something sets needToResetControlPoints_ again.
	 */
	protected void updateControlPoints() {
		if(!initDone_)
			return;

		AnatomicLandmark landmark_upper = actionController_.getLandmarkOfType(AnatomicLandmark.Type.LEFORT1_2_UPPER);
		AnatomicLandmark landmark_lower = actionController_.getLandmarkOfType(AnatomicLandmark.Type.LEFORT1_2_LOWER);
		AnatomicLandmark ans = actionController_.getLandmarkOfType(AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE);
		                                                     
		// If any landmark has no point yet, nothing moves and the flag stays set, so a later call
		// retries.
		if(landmark_upper.getPoint() != null && landmark_lower.getPoint() != null && ans.getPoint() != null && needToResetControlPoints_) {
			Point3d upper_in_head_orientation= cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(landmark_upper); 
			Point3d lower_in_head_orientation= cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(landmark_lower); 
			Point3d ans_in_head_orientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(ans);
			
			// Example: ans at (0,0,0), upper landmark z=50 and lower landmark z=20 give mid_upper
			// (0,40,60) and mid_lower (0,40,10).
			Vector3d mid_upper = new Vector3d();
			mid_upper.x = ans_in_head_orientation.x;
			mid_upper.y = ans_in_head_orientation.y + 40.0;
			mid_upper.z = upper_in_head_orientation.z +10.0;					
			control_upper_mid_.setControlPoint(mid_upper);
			
			Vector3d mid_lower = new Vector3d();
			mid_lower.x = mid_upper.x;
			mid_lower.y = mid_upper.y;
			mid_lower.z = lower_in_head_orientation.z -10.0;
			control_lower_mid_.setControlPoint(mid_lower);
			
			// move back from the mid points
			Vector3d lower_back = new Vector3d(mid_lower);
			lower_back.y += 30.0;
			control_lower_back_.setControlPoint(lower_back);

			Vector3d upper_back = new Vector3d(mid_upper);
			upper_back.y += 30.0;
			control_upper_back_.setControlPoint(upper_back);
			
			// move front until lower point
			Vector3d temp = new Vector3d(lower_in_head_orientation);
			temp.z = mid_lower.z;
			
			Vector3d dir = new Vector3d(temp);
			dir.sub(mid_lower);
			double L = dir.length()+10.0;
			dir.normalize();	
			dir.scale(L);
			
			temp = new Vector3d(mid_lower);
			temp.add(dir);
			control_lower_front_.setControlPoint(temp);
			
			// move from mid upper
			temp = new Vector3d(upper_in_head_orientation);
			temp.z = mid_upper.z;
			
			dir = new Vector3d(temp);
			dir.sub(mid_upper);
			L = dir.length()+10.0;
			dir.normalize();	
			dir.scale(L);
			
			temp = new Vector3d(mid_upper);
			temp.add(dir);
			control_upper_front_.setControlPoint(temp);
			
			// update planes from the control points
			updatePlanes();
			
			needToResetControlPoints_ = false;
		}
	}

	/**
	 * The list is cleared on every call, so it holds only the points changed by this call, and
	 * only when value is true.
	 */
	protected void updatePointSelection(boolean value, ControlPoint selectedPoint, boolean isAltDown) { 
		ControlPoint p = null;
		selectedControlPoints_.clear();
		// With Alt held, one mid or back point is handled alone and front points are ignored.
		if(isAltDown) {
			if(selectedPoint.equals(control_upper_mid_)) {
				p = control_upper_mid_.setSelected(value);
				if(value)
					selectedControlPoints_.add(p);
			}
			else if(selectedPoint.equals(control_lower_mid_)) {
				p = control_lower_mid_.setSelected(value);
				if(value)
					selectedControlPoints_.add(p);
			}
			else if(selectedPoint.equals(control_upper_back_)) {
				p = control_upper_back_.setSelected(value);
				if(value)
					selectedControlPoints_.add(p);
			}
			else if(selectedPoint.equals(control_lower_back_)) {
				p = control_lower_back_.setSelected(value);
				if(value)
					selectedControlPoints_.add(p);
			}
		} else {
			if(selectedPoint.equals(control_upper_front_)) {
				p = control_upper_front_.setSelected(value);
				if(value)
					selectedControlPoints_.add(p);
			}
			else if(selectedPoint.equals(control_lower_front_)) {
				p = control_lower_front_.setSelected(value);
				if(value)
					selectedControlPoints_.add(p);
			}
			else if(selectedPoint.equals(control_upper_mid_) || selectedPoint.equals(control_lower_mid_)) {
				p = control_upper_mid_.setSelected(value);
				if(value)
					selectedControlPoints_.add(p);
				
				p = control_lower_mid_.setSelected(value);
				if(value)
					selectedControlPoints_.add(p);
			}
			else if(selectedPoint.equals(control_upper_back_) || selectedPoint.equals(control_lower_back_)) {
				p = control_upper_back_.setSelected(value);
				if(value)
					selectedControlPoints_.add(p);
				
				p = control_lower_back_.setSelected(value);
				if(value)
					selectedControlPoints_.add(p);
			}
		}
	}
	
	/**
	 * Builds each preview plane from four corners taken from the control points; call it after any
	 * control point moves.
	 */
	protected void updatePlanes() {
		plane_front_upper_.updateCoords(control_upper_front_.getControlPoint(),control_upper_mid_.getControlPoint(), control_upper_front_.getControlPoint(), control_lower_mid_.getControlPoint());
		plane_front_lower_.updateCoords(control_upper_front_.getControlPoint(),control_lower_mid_.getControlPoint(), control_lower_front_.getControlPoint(), control_lower_mid_.getControlPoint());
		plane_back_upper_.updateCoords(control_upper_mid_.getControlPoint(),control_upper_back_.getControlPoint(), control_lower_mid_.getControlPoint(), control_upper_back_.getControlPoint());
		plane_back_lower_.updateCoords(control_lower_mid_.getControlPoint(),control_upper_back_.getControlPoint(), control_lower_mid_.getControlPoint(), control_lower_back_.getControlPoint());
	}
	
	/**
	 * Returns the smallest valid distance from root to one triangle of each plane, or 10000.0 if
	 * every distance is NaN.
	 */
	@Override
	protected double getRootPointMinimumDistanceToOsteotomyPlanes(AnatomicLandmark root) {
		double minDist = 10000.0;
		boolean isSelected = root.getCAnnotation().isSelected();
		// Filled in only when the root's annotation is selected and a plane is nearer; otherwise
		// it stays an unused six-zero array.
		int[] selectedIndices = new int[6]; // support up to quadrilaterals
		PlaneModel selectedPlane = null;

		// upper front
		double d = getDistance(plane_front_upper_.getCorners()[0], plane_front_upper_.getCorners()[1], plane_front_upper_.getCorners()[3], root);
		// NaN distances are skipped, so a plane with no usable result never wins.
		if(!Double.isNaN(d) && d < minDist) {
			minDist = d;
			if(isSelected) {
				selectedIndices = plane_front_upper_.getTriangleIndices(0, 1, 3);
				selectedPlane = plane_front_upper_;
			}
		}
		
		// lower front
		d = getDistance(plane_front_lower_.getCorners()[0], plane_front_lower_.getCorners()[1], plane_front_lower_.getCorners()[2], root);
		if(!Double.isNaN(d) && d < minDist) {
			minDist = d;			
			if(isSelected) {
				selectedIndices = plane_front_lower_.getTriangleIndices(0, 3, 2);
				selectedPlane = plane_front_lower_;
			}
		}
		
		// upper back
		d = getDistance(plane_back_upper_.getCorners()[0], plane_back_upper_.getCorners()[1], plane_back_upper_.getCorners()[2], root);
		if(!Double.isNaN(d) && d < minDist) {
			minDist = d;
			if(isSelected) {
				selectedIndices = plane_back_upper_.getTriangleIndices(0, 3, 2);
				selectedPlane = plane_back_upper_;
			}
		}
		
		// lower back
		d = getDistance(plane_back_lower_.getCorners()[0], plane_back_lower_.getCorners()[1], plane_back_lower_.getCorners()[3], root);
		if(!Double.isNaN(d) && d < minDist) {
			minDist = d;			
			if(isSelected) {
				selectedIndices = plane_back_lower_.getTriangleIndices(0, 1, 3);
				selectedPlane = plane_back_lower_;
			}
		}
		
		// Only for a selected root: the triangle of the nearest plane is painted green.
		if(isSelected && minDist != 10000.0 && selectedPlane != null)
			selectedPlane.setTriangleColor(selectedIndices, Color.GREEN);
		
		return minDist;
	}
	
	/**
	 * The planes exist only after initOsteotomy, hence the null checks.
	 */
	public void resetPlaneColors() {
		if(plane_front_upper_ != null)
			plane_front_upper_.setColor(Color.RED);
		
		if(plane_front_lower_ != null)
			plane_front_lower_.setColor(Color.RED);
		
		if(plane_back_upper_ != null)
			plane_back_upper_.setColor(Color.RED);
		
		if(plane_back_lower_ != null)
			plane_back_lower_.setColor(Color.RED);
	}
	
	/**
	 * Returns the left piece, or null if splitting does not give exactly two segments. It advances
	 * progress by progress_step once per cut, four in all.
	 */
	public CBoneSegment doCuts(CBoneSegment sourceSegment, ArrayList<CBoneSegment> resultSegments, ArrayList<CBoneSegment> selectedSegments, RendererPanelRT rendererPanelRT, TreeTransferHandler treeTransferHandler, RxProgressMonitor pm, int progress, int progress_step) {
		if(pm != null)
			pm.setNote("Le Fort 1 - 2 piece in progress");
		
		CBoneSegment sourceMaxillaLeft=sourceSegment;
		
		// The cuts work on voxel indices, so every world-space control point is converted first.
		Vector3d upper_front = cephContainer_.getWorldPointAsVoxelPoint(control_upper_front_.getControlPoint());
		Vector3d lower_front = cephContainer_.getWorldPointAsVoxelPoint(control_lower_front_.getControlPoint());
		
		Vector3d upper_mid = cephContainer_.getWorldPointAsVoxelPoint(control_upper_mid_.getControlPoint());
		Vector3d lower_mid = cephContainer_.getWorldPointAsVoxelPoint(control_lower_mid_.getControlPoint());
		
		Vector3d upper_back = cephContainer_.getWorldPointAsVoxelPoint(control_upper_back_.getControlPoint());
		Vector3d lower_back = cephContainer_.getWorldPointAsVoxelPoint(control_lower_back_.getControlPoint());
		
		int minX = -1;
		int maxX = -1;
		int minY = -1;
		int maxY = -1;
		int minZ = -1;
		int maxZ = -1;
		
		// A single splitter serves all four split calls, so each cut acts on the output of the
		// earlier ones.
		ThreadedVolumeSplitter splitter = new ThreadedVolumeSplitter(sourceMaxillaLeft, minX, minY, minZ, maxX, maxY, maxZ);
		
		ArrayList<SurgeryOperators.Plane3D> planes = new ArrayList<SurgeryOperators.Plane3D>();
		SurgeryOperators.Plane3D plane;
		
		// plane 1 - lower front to upper front to lower mid to upper front+[1,0,0]
		Vector3d dx = new Vector3d(1.0, 0.0, 0.0);
		Vector3d temp = new Vector3d(upper_front);
		temp.add(dx);
		plane = getPlane(lower_front, upper_front, lower_mid);
		planes.add(plane);
		plane = getPlane(upper_front, temp, lower_mid);
		planes.add(plane);
		splitter.split(planes);
		
		if(pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		// plane 2 - upper front to upper mid to lower mid to upper front+[1,0,0]
		planes.clear();
		plane = getPlane(upper_front, upper_mid, lower_mid);
		planes.add(plane);
		plane = getPlane(lower_mid, temp, upper_front);
		planes.add(plane);
		
		temp = new Vector3d(upper_mid);
		temp.add(dx);
		plane = getPlane(upper_mid, temp, lower_mid);
		planes.add(plane);
		
		splitter.split(planes);
		
		if(pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		// plane 3 - lower mid to upper mid to upper back to upper mid+[1,0,0]
		planes.clear();
		plane = getPlane(lower_mid, temp, upper_mid);
		planes.add(plane);
		plane = getPlane(upper_mid, upper_back, lower_mid);
		planes.add(plane);
		
		temp = new Vector3d(upper_back);
		temp.add(dx);
		plane = getPlane(upper_back, temp, lower_mid);
		planes.add(plane);
		
		splitter.split(planes);
		
		if(pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		// plane 4 - upper back and upper mid to lower back to lower mid
		planes.clear();
		plane = getPlane(lower_mid, temp, upper_back);
		planes.add(plane);
		
		plane = getPlane(lower_mid, upper_back, lower_back);
		planes.add(plane);
		splitter.split(planes);
		
		if(pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		planes.clear();

		// data now in data_a and data_b of the splitter
		short data_a[][] = splitter.get_data_a();
		short data_b[][] = splitter.get_data_b();					
						
		ArrayList<CBoneSegment> newSegments = this.createSegmentsAndRemoveParentFromView(sourceMaxillaLeft, rendererPanelRT, data_a, data_b);
		
		// Any other count ends the operation with a null return.
		if( newSegments != null && newSegments.size() == 2) {
			CBoneSegment maxilla_left = newSegments.get(0);
			
			CBoneSegment maxilla_right = newSegments.get(1);

			// update types
			maxilla_left.setType(5);
			maxilla_right.setType(6);
			
			// first plane - upper front back to ... to upper front + [1,0,0] to lower front back to ...
			sourceMaxillaLeft.resetPlanes();
			dx = new Vector3d(1.0, 0.0, 0.0);
			temp = new Vector3d(upper_front);
			temp.add(dx);
			plane = getPlane(lower_front, upper_front, lower_mid);
			sourceMaxillaLeft.addPlane(plane);
			plane = getPlane(upper_front, temp, lower_mid);
			sourceMaxillaLeft.addPlane(plane);
			handleSegmentCSurfaceOverlays(sourceMaxillaLeft, rendererPanelRT, maxilla_left, maxilla_right);
			
			// second plane - upper front left right to upper mid left right to ...
			maxilla_right.resetPlanes();
			plane = getPlane(upper_front, upper_mid, lower_mid);
			maxilla_right.addPlane(plane);
			plane = getPlane(lower_mid, temp, upper_front);
			maxilla_right.addPlane(plane);
			
			temp = new Vector3d(upper_mid);
			temp.add(dx);
			plane = getPlane(upper_mid, temp, lower_mid);
			maxilla_right.addPlane(plane);
			handleSegmentCSurfaceOverlays(maxilla_right, rendererPanelRT, maxilla_left, maxilla_right);
			
			// third plane - upper and lower mid left right to upper back left right
			maxilla_right.resetPlanes();
			plane = getPlane(lower_mid, temp, upper_mid);
			maxilla_right.addPlane(plane);
			plane = getPlane(upper_mid, upper_back, lower_mid);
			maxilla_right.addPlane(plane);
			
			temp = new Vector3d(upper_back);
			temp.add(dx);
			plane = getPlane(upper_back, temp, lower_mid);
			maxilla_right.addPlane(plane);
			handleSegmentCSurfaceOverlays(maxilla_right, rendererPanelRT, maxilla_left, maxilla_right);
			
			// fourth plane - upper back and lower mid left right to lower back
			maxilla_right.resetPlanes();
			plane = getPlane(lower_mid, temp, upper_back);
			maxilla_right.addPlane(plane);
			
			plane  = getPlane(lower_mid, upper_back, lower_back);
			maxilla_right.addPlane(plane);
			
			handleSegmentCSurfaceOverlays(maxilla_right, rendererPanelRT, maxilla_left, maxilla_right);
			
			// combine the models
			this.combineModels(maxilla_left);
			this.combineModels(maxilla_right);
			
			// move landmarks
			this.moveLandmarksToPreassignedTarget(maxilla_right, 15);
			this.moveLandmarksToPreassignedTarget(maxilla_left, 14);
			
			// add children
			resultSegments.add(maxilla_right);
			resultSegments.add(maxilla_left);
			selectedSegments.add(maxilla_left);
			
			return maxilla_left;
		}
		
		return null;
	}

	/**
	 * Matches the four split calls, and so the four progress steps, in doCuts.
	 */
	protected int getNumberOfCuts() {
		return 4;
	}
}
