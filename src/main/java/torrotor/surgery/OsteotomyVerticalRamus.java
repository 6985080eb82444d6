/*
 * Builds and runs a vertical ramus osteotomy that splits a mandible bone segment into a middle
 * part and a left and right ramus. initOsteotomy creates a scene graph of four cutting planes and
 * twelve control points, and it must run before anything else, because updateControlPoints does
 * nothing until initDone_ is set. updateControlPoints places the points from three landmarks per
 * side, and updatePlanes then spans each plane between a lower and an upper pair of points. doCuts
 * converts the points to voxel coordinates and splits the volume in two phases. It reparents the
 * rami under the mandible and returns the middle segment.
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

public class OsteotomyVerticalRamus extends Osteotomy {
	
	/**
	 * Left cutting planes: L1 spans the lower and middle point pairs and L2 the middle and upper
	 * pairs. Both stay null until initOsteotomy runs.
	 */
	private PlaneModel plane_L1_;
	private PlaneModel plane_L2_;
	
	/**
	 * Right cutting planes, laid out the same way as the left ones from the right side's point
	 * pairs.
	 */
	private PlaneModel plane_R1_;
	private PlaneModel plane_R2_;
	
	/**
	 * Each in/out pair sits 15 units apart on either side of one position derived from a landmark,
	 * offset along the x axis only.
	 */
	private ControlPoint upper_out_R_;
	private ControlPoint upper_in_R_;
	
	private ControlPoint mid_out_R_;
	private ControlPoint mid_in_R_;
	
	private ControlPoint lower_out_R_;
	private ControlPoint lower_in_R_;
	
	private ControlPoint upper_out_L_;
	private ControlPoint upper_in_L_;
	
	private ControlPoint mid_out_L_;
	private ControlPoint mid_in_L_;
	
	private ControlPoint lower_out_L_;
	private ControlPoint lower_in_L_;
	
	/**
	 * Only the name is set here; the planes, points and scene graph are built lazily by
	 * initOsteotomy.
	 */
	public OsteotomyVerticalRamus(ActionController actionController) {
		super(actionController);
		osteotomyName_ = "Vertical Ramus";
	}

	@Override
	protected void initOsteotomy() {
		// The null check on bg_ makes repeated calls a no-op, so existing planes and points are
		// never replaced or added twice.
		if(bg_ == null){
			plane_L1_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_L1_.setName("Vertical Ramus - L1");
			plane_L2_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_L2_.setName("Vertical Ramus - L2");
			// Children are added in a fixed order: left planes, left points, right planes, right
			// points. An OrderedGroup renders its children in index order, so this order is kept
			// on screen.
			og_ = new OrderedGroup();
			og_.setCapability(17);
			og_.addChild(plane_L1_);
			og_.addChild(plane_L2_);
			
			upper_out_L_ = new ControlPoint(this);
			upper_in_L_ = new ControlPoint(this);
			lower_out_L_ = new ControlPoint(this);
			lower_in_L_ = new ControlPoint(this);
			mid_out_L_ = new ControlPoint(this);
			mid_in_L_ = new ControlPoint(this);
			
			og_.addChild(upper_out_L_);
			og_.addChild(upper_in_L_);
			og_.addChild(lower_out_L_);
			og_.addChild(lower_in_L_);
			og_.addChild(mid_out_L_);
			og_.addChild(mid_in_L_);
			
			plane_R1_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_R1_.setName("Vertical Ramus - R1");
			plane_R2_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_R2_.setName("Vertical Ramus - R2");
			
			og_.addChild(plane_R1_);
			og_.addChild(plane_R2_);
			
			upper_out_R_ = new ControlPoint(this);
			upper_in_R_ = new ControlPoint(this);
			lower_out_R_ = new ControlPoint(this);
			lower_in_R_ = new ControlPoint(this);
			mid_out_R_ = new ControlPoint(this);
			mid_in_R_ = new ControlPoint(this);
			
			og_.addChild(upper_out_R_);
			og_.addChild(upper_in_R_);
			og_.addChild(lower_out_R_);
			og_.addChild(lower_in_R_);
			og_.addChild(mid_out_R_);
			og_.addChild(mid_in_R_);
			
			// og_ is wrapped in a BranchGroup so the whole osteotomy can be attached to or
			// detached from the scene as one unit.
			bg_ = new BranchGroup();
			bg_.setCapability(17);
			bg_.setCapability(14);
			bg_.setCapability(12);
			bg_.setCapability(13);
			bg_.addChild(og_);
			
			// Setting this flag is what lets updateControlPoints run at all.
			initDone_ = true;
		}
	}

	@Override
	protected void updateControlPoints() {
		// Calls made before initOsteotomy return here, because the control points and planes do
		// not exist yet.
		if(!initDone_){
			return;
		}
		
		AnatomicLandmark upper_left = actionController_.getLandmarkOfType(AnatomicLandmark.Type.VERTICAL_RAMUS_1_LEFT);
		AnatomicLandmark mid_left = actionController_.getLandmarkOfType(AnatomicLandmark.Type.VERTICAL_RAMUS_2_LEFT);
		AnatomicLandmark lower_left = actionController_.getLandmarkOfType(AnatomicLandmark.Type.VERTICAL_RAMUS_3_LEFT);
		
		AnatomicLandmark upper_right = actionController_.getLandmarkOfType(AnatomicLandmark.Type.VERTICAL_RAMUS_1_RIGHT);
		AnatomicLandmark mid_right = actionController_.getLandmarkOfType(AnatomicLandmark.Type.VERTICAL_RAMUS_2_RIGHT);
		AnatomicLandmark lower_right = actionController_.getLandmarkOfType(AnatomicLandmark.Type.VERTICAL_RAMUS_3_RIGHT);
		
		// getPoint is checked for each of the three landmarks. One missing point on either side
		// blocks the placement of both sides.
		boolean canInitLeftSide = mid_left.getPoint() != null && lower_left.getPoint() != null && upper_left.getPoint() != null;
		boolean canInitRightSide = mid_right.getPoint() != null && lower_right.getPoint() != null && upper_right.getPoint() != null;
		
		// Points are only placed while needToResetControlPoints_ is set. Clearing it afterwards
		// means later calls leave the points where they are until the flag is set again.
		if(canInitLeftSide && canInitRightSide && needToResetControlPoints_){
			updateLeftSide();
			updateRightSide();
			
			// Must follow both side updates, because the planes read the control points just
			// written.
			updatePlanes();
			
			needToResetControlPoints_ = false;
		}
	}

	/**
	 * Derives the six left control points from the three left landmarks, all taken in root space.
	 * Each point is offset by 15 units along x in both directions to form an in/out pair.
	 */
	private void updateLeftSide() {
		AnatomicLandmark upper_left = actionController_.getLandmarkOfType(AnatomicLandmark.Type.VERTICAL_RAMUS_1_LEFT);
		AnatomicLandmark mid_left = actionController_.getLandmarkOfType(AnatomicLandmark.Type.VERTICAL_RAMUS_2_LEFT);
		AnatomicLandmark lower_left = actionController_.getLandmarkOfType(AnatomicLandmark.Type.VERTICAL_RAMUS_3_LEFT);
		
		Point3d upper_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(upper_left);
		Point3d mid_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(mid_left);		
		Point3d lower_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(lower_left);			
		
		// On the left the offset axis is -x; updateRightSide uses +x, so the two sides mirror each
		// other.
		Vector3d N = new Vector3d(-1, 0, 0);
		
		/*** LOW POINT ***/
		Vector3d N_out = new Vector3d(N);
		// N_out becomes (-15,0,0) and N_in becomes (15,0,0). Note that the point named "in" is
		// placed with N_out and the point named "out" with N_in.
		N_out.scale(15.0);
		Vector3d N_in = new Vector3d(N);
		N_in.scale(-15.0);
		
		Vector3d temp = new Vector3d(mid_InHeadOrientation);
		temp.add(N_out);
		
		mid_in_L_.setControlPoint(temp);
		
		temp = new Vector3d(mid_InHeadOrientation);
		temp.add(N_in);
		
		mid_out_L_.setControlPoint(temp);	
		
		// The lower pair is pushed past the lower landmark by extending the mid-to-lower vector by
		// 1.5. Example: mid (100,50,20) and lower (100,30,20) give dir (0,-30,0), so lower_in_L_ =
		// (85,20,20) and lower_out_L_ = (115,20,20).
		Vector3d dir = new Vector3d(lower_InHeadOrientation);
		dir.sub(mid_InHeadOrientation);
		dir.scale(1.5);
		
		Vector3d lowest_point = new Vector3d(mid_InHeadOrientation);
		lowest_point.add(dir);
		lowest_point.add(N_out);
		
		lower_in_L_.setControlPoint(lowest_point);
		
		lowest_point = new Vector3d(mid_InHeadOrientation);
		lowest_point.add(dir);
		lowest_point.add(N_in);
		
		lower_out_L_.setControlPoint(lowest_point);			
		
		/*** FRONT POINT ***/
		dir = new Vector3d(upper_InHeadOrientation);
		dir.sub(mid_InHeadOrientation);
		dir.scale(1.4);
		
		Vector3d front_point = new Vector3d(mid_InHeadOrientation);
		front_point.add(dir);
		front_point.add(N_out);
		
		upper_in_L_.setControlPoint(front_point);
		
		front_point = new Vector3d(mid_InHeadOrientation);
		front_point.add(dir);
		front_point.add(N_in);
		
		upper_out_L_.setControlPoint(front_point);
	}
	
	/**
	 * Mirror of updateLeftSide for the right landmarks. Only the offset axis changes to +x, so
	 * mid_in_R_ sits at mid + (15,0,0).
	 */
	private void updateRightSide() {
		AnatomicLandmark upper_right = actionController_.getLandmarkOfType(AnatomicLandmark.Type.VERTICAL_RAMUS_1_RIGHT);
		AnatomicLandmark mid_right = actionController_.getLandmarkOfType(AnatomicLandmark.Type.VERTICAL_RAMUS_2_RIGHT);
		AnatomicLandmark lower_right = actionController_.getLandmarkOfType(AnatomicLandmark.Type.VERTICAL_RAMUS_3_RIGHT);
		
		Point3d upper_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(upper_right);
		Point3d mid_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(mid_right);		
		Point3d lower_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(lower_right);			
		
		Vector3d N = new Vector3d(1, 0, 0);
		
		/*** LOW POINT ***/
		Vector3d N_out = new Vector3d(N);
		N_out.scale(15.0);
		Vector3d N_in = new Vector3d(N);
		N_in.scale(-15.0);
		
		Vector3d temp = new Vector3d(mid_InHeadOrientation);
		temp.add(N_out);
		
		mid_in_R_.setControlPoint(temp);
		
		temp = new Vector3d(mid_InHeadOrientation);
		temp.add(N_in);
		
		mid_out_R_.setControlPoint(temp);	
		
		Vector3d dir = new Vector3d(lower_InHeadOrientation);
		dir.sub(mid_InHeadOrientation);
		dir.scale(1.5);
		
		Vector3d lowest_point = new Vector3d(mid_InHeadOrientation);
		lowest_point.add(dir);
		lowest_point.add(N_out);
		
		lower_in_R_.setControlPoint(lowest_point);
		
		lowest_point = new Vector3d(mid_InHeadOrientation);
		lowest_point.add(dir);
		lowest_point.add(N_in);
		
		lower_out_R_.setControlPoint(lowest_point);			
		
		/*** FRONT POINT ***/
		dir = new Vector3d(upper_InHeadOrientation);
		dir.sub(mid_InHeadOrientation);
		dir.scale(1.4);
		
		Vector3d front_point = new Vector3d(mid_InHeadOrientation);
		front_point.add(dir);
		front_point.add(N_out);
		
		upper_in_R_.setControlPoint(front_point);
		
		front_point = new Vector3d(mid_InHeadOrientation);
		front_point.add(dir);
		front_point.add(N_in);
		
		upper_out_R_.setControlPoint(front_point);
	}

	@Override
	protected void updatePointSelection(boolean value,
			ControlPoint selectedPoint, boolean isAltDown) {
		// Every point is deselected and the selection list emptied first, so at most one pair on
		// each side ends up selected after each call.
		ControlPoint p = null;
		selectedControlPoints_.clear();

		upper_in_R_.setSelected(false);
		upper_out_R_.setSelected(false);
		mid_in_R_.setSelected(false);
		mid_out_R_.setSelected(false);
		lower_in_R_.setSelected(false);
		lower_out_R_.setSelected(false);
		
		upper_in_L_.setSelected(false);
		upper_out_L_.setSelected(false);
		mid_in_L_.setSelected(false);
		mid_out_L_.setSelected(false);
		lower_in_L_.setSelected(false);
		lower_out_L_.setSelected(false);
		
		// With Alt held, only the exact point that was clicked is selected. Example: clicking
		// upper_out_L_ adds just that point to the list.
		if(isAltDown){
			if(selectedPoint.equals(upper_in_L_)){
				p = upper_in_L_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
			}
			
			if(selectedPoint.equals(upper_out_L_)){
				p = upper_out_L_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
			}
			
			if(selectedPoint.equals(mid_in_L_)){
				p = mid_in_L_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
			}
			
			if(selectedPoint.equals(mid_out_L_)){
				p = mid_out_L_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
			}
			
			if(selectedPoint.equals(lower_in_L_)){
				p = lower_in_L_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
			}
			
			if(selectedPoint.equals(lower_out_L_)){
				p = lower_out_L_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
			}
		}
		else{	
			// Without Alt, clicking either point of a level selects both points of that level.
			// Example: clicking mid_out_L_ adds mid_in_L_ and then mid_out_L_ to the list.
			if(selectedPoint.equals(upper_in_L_) || selectedPoint.equals(upper_out_L_)){
				p = upper_in_L_.setSelected(value);
				if(value){
					// A point is added to selectedControlPoints_ only when value is true, so a
					// deselect call leaves the list empty.
					selectedControlPoints_.add(p);
				}
				
				p = upper_out_L_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
			}
			
			if(selectedPoint.equals(mid_in_L_) || selectedPoint.equals(mid_out_L_)){
				p = mid_in_L_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
				
				p = mid_out_L_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
			}
			
			if(selectedPoint.equals(lower_in_L_) || selectedPoint.equals(lower_out_L_)){
				p = lower_in_L_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
				
				p = lower_out_L_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
			}
		}
		
		// The right side repeats the left-side logic. selectedPoint belongs to only one side, so
		// only one of the two blocks can match it.
		if(isAltDown){
			if(selectedPoint.equals(upper_in_R_)){
				p = upper_in_R_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
			}
			
			if(selectedPoint.equals(upper_out_R_)){
				p = upper_out_R_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
			}
			
			if(selectedPoint.equals(mid_in_R_)){
				p = mid_in_R_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
			}
			
			if(selectedPoint.equals(mid_out_R_)){
				p = mid_out_R_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
			}
			
			if(selectedPoint.equals(lower_in_R_)){
				p = lower_in_R_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
			}
			
			if(selectedPoint.equals(lower_out_R_)){
				p = lower_out_R_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
			}
		}
		else{	
			if(selectedPoint.equals(upper_in_R_) || selectedPoint.equals(upper_out_R_)){
				p = upper_in_R_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
				
				p = upper_out_R_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
			}
			
			if(selectedPoint.equals(mid_in_R_) || selectedPoint.equals(mid_out_R_)){
				p = mid_in_R_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
				
				p = mid_out_R_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
			}
			
			if(selectedPoint.equals(lower_in_R_) || selectedPoint.equals(lower_out_R_)){
				p = lower_in_R_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
				
				p = lower_out_R_.setSelected(value);
				if(value){
					selectedControlPoints_.add(p);
				}
			}
		}
	}

	@Override
	protected void updatePlanes() {
		// Each plane receives four points: two in/out pairs at adjacent levels. L1 and R1 cover
		// lower to mid, and L2 and R2 cover mid to upper, so the two planes of a side share the
		// middle pair.
		plane_L1_.updateCoords(lower_in_L_.getControlPoint(),
				lower_out_L_.getControlPoint(),
				mid_in_L_.getControlPoint(),
				mid_out_L_.getControlPoint());	
		
		plane_L2_.updateCoords(mid_in_L_.getControlPoint(),
				mid_out_L_.getControlPoint(),	
				upper_in_L_.getControlPoint(),
				upper_out_L_.getControlPoint());		
		
		plane_R1_.updateCoords(lower_in_R_.getControlPoint(),
				lower_out_R_.getControlPoint(),
				mid_in_R_.getControlPoint(),
				mid_out_R_.getControlPoint());		
		
		plane_R2_.updateCoords(mid_in_R_.getControlPoint(),
				mid_out_R_.getControlPoint(),
				upper_in_R_.getControlPoint(),
				upper_out_R_.getControlPoint());		
	}

	@Override
	protected double getRootPointMinimumDistanceToOsteotomyPlanes(
			AnatomicLandmark root) {
		//no plane distance to root points is calculated for this osteotomy
		return -1.0;
	}
	
	public void resetPlaneColors(){
		// Each plane is checked for null because the planes exist only after initOsteotomy has
		// run.
		if(plane_L1_ != null){
			plane_L1_.setColor(Color.RED);
		}
		if(plane_L2_ != null){
			plane_L2_.setColor(Color.RED);
		}
		if(plane_R1_ != null){
			plane_R1_.setColor(Color.RED);
		}
		if(plane_R2_ != null){
			plane_R2_.setColor(Color.RED);
		}
	}

	/**
	 * Cuts sourceSegment with the current control points. Planes are built in voxel space, so the
	 * points are converted with getWorldPointAsVoxelPoint first. Each split advances the progress
	 * monitor by progress_step when pm is given. Returns the middle mandible segment, or null when
	 * the first split does not yield exactly two segments.
	 */
	public CBoneSegment doCuts(
			CBoneSegment sourceSegment,
			ArrayList<CBoneSegment> resultSegments,
			ArrayList<CBoneSegment> selectedSegments,
			RendererPanelRT rendererPanelRT,
			TreeTransferHandler treeTransferHandler, 
			RxProgressMonitor pm,
			int progress,
			int progress_step) {	
		//initialize the monitor text
		if(pm != null){
			pm.setNote("Inverted L in progress");
		}
		
		//prepare the cuts
		Vector3d upper_out_L = cephContainer_.getWorldPointAsVoxelPoint(upper_out_L_.getControlPoint());
		Vector3d upper_in_L = cephContainer_.getWorldPointAsVoxelPoint(upper_in_L_.getControlPoint());
		Vector3d mid_out_L = cephContainer_.getWorldPointAsVoxelPoint(mid_out_L_.getControlPoint());
		Vector3d mid_in_L = cephContainer_.getWorldPointAsVoxelPoint(mid_in_L_.getControlPoint());
		Vector3d lower_out_L = cephContainer_.getWorldPointAsVoxelPoint(lower_out_L_.getControlPoint());
		
		Vector3d upper_out_R = cephContainer_.getWorldPointAsVoxelPoint(upper_out_R_.getControlPoint());
		Vector3d upper_in_R = cephContainer_.getWorldPointAsVoxelPoint(upper_in_R_.getControlPoint());
		Vector3d mid_out_R = cephContainer_.getWorldPointAsVoxelPoint(mid_out_R_.getControlPoint());
		Vector3d mid_in_R = cephContainer_.getWorldPointAsVoxelPoint(mid_in_R_.getControlPoint());
		Vector3d lower_in_R = cephContainer_.getWorldPointAsVoxelPoint(lower_in_R_.getControlPoint());
		
		// mid is the midpoint of the two upper_in points, computed as R + (L - R) / 2. Example: x
		// values L = 80 and R = 200 give temp.x = -60 and mid.x = 140. The splitting planes pass
		// through this point.
		Vector3d temp = new Vector3d(upper_in_L);
		temp.sub(upper_in_R);
		temp.scale(0.5f);
		
		Vector3d mid = new Vector3d(upper_in_R);
		mid.add(new Vector3d(temp));
		
		/***
		 * 
		 * FIRST PHASE
		 * 
		 * ***/
		int minX = -1;
		int maxX = -1;
		int minY = -1;
		int maxY = -1;
		int minZ = -1;
		int maxZ = -1;
		// All six bounds are passed as -1. The same splitter receives the four three-plane split
		// calls of this phase before its two outputs are read once.
		ThreadedVolumeSplitter splitter = new ThreadedVolumeSplitter(sourceSegment, minX, minY, minZ, maxX, maxY, maxZ);
		
		ArrayList<SurgeryOperators.Plane3D> planes = new ArrayList<>();
		
		SurgeryOperators.Plane3D plane;
		
		//ramus - subject to move
		Vector3d normal_back = SurgeryMath.getPlaneNormal(upper_in_L, upper_out_L, mid_out_L);
		
		temp = new Vector3d(mid_out_L);
		temp.add(new Vector3d(normal_back));
		
		plane = getPlane(mid_out_L, upper_out_L, upper_in_L);
		planes.add(plane);
		
		plane = getPlane(mid_out_L, mid_in_L, temp);
		planes.add(plane);
		
		//splitting plane - subject to move
		plane = new SurgeryOperators.Plane3D(new Vector3d(-1, 0, 0), mid);
		// Each group of planes ends with an x-normal plane through mid, so each group is limited
		// to one side of the midline: (-1,0,0) on the left and (1,0,0) on the right.
		planes.add(plane);	
		
		splitter.split(planes);
		
		if(pm != null){
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		planes.clear();
		
		//ramus front bottom - left
		plane = getPlane(lower_out_L, mid_out_L, mid_in_L);
		planes.add(plane);
		
		// temp still holds mid_out_L + normal_back. This plane uses the same three points as the
		// previous one, in a different order.
		plane = getPlane(mid_out_L, temp, mid_in_L);
		planes.add(plane);
		
		//splitting plane 
		plane = new SurgeryOperators.Plane3D(new Vector3d(-1, 0, 0), mid);
		planes.add(plane);	
		
		splitter.split(planes);
		
		if(pm != null){
			progress += progress_step;
			pm.setProgress(progress);
		}	
		
		planes.clear();
		
		//ramus - subject to move
		normal_back = SurgeryMath.getPlaneNormal(upper_out_R, upper_in_R, mid_in_R);
		
		temp = new Vector3d(mid_out_R);
		temp.add(new Vector3d(normal_back));
		
		plane = getPlane(mid_out_R, mid_in_R, upper_in_R);
		planes.add(plane);
		
		plane = getPlane(mid_out_R, temp, mid_in_R);
		planes.add(plane);
		
		//splitting plane - subject to move
		plane = new SurgeryOperators.Plane3D(new Vector3d(1, 0, 0), mid);
		planes.add(plane);	
		
		splitter.split(planes);
		
		if(pm != null){
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		planes.clear();
		
		//ramus front bottom - right
		plane = getPlane(mid_out_R, lower_in_R, mid_in_R);
		planes.add(plane);
		
		plane = getPlane(mid_out_R, mid_in_R, temp);
		planes.add(plane);
		
		//splitting plane 
		plane = new SurgeryOperators.Plane3D(new Vector3d(1, 0, 0), mid);
		planes.add(plane);	
		
		splitter.split(planes);
		
		if(pm != null){
			progress += progress_step;
			pm.setProgress(progress);
		}		
		
		planes.clear();
		
		/***
		 * 
		 * SECOND PHASE
		 * 
		 * ***/
		short[][] data_a;
		short[][] data_b;
		
		data_a = splitter.get_data_a();
		data_b = splitter.get_data_b();
		
		//create two segments from the original one
		ArrayList<CBoneSegment> newSegments = createSegmentsAndRemoveParentFromView(sourceSegment, rendererPanelRT, data_a, data_b);
		
		//get new segments
		CBoneSegment mandible_mid = null;
		
		CBoneSegment ramus_left = null;
		CBoneSegment ramus_right = null;
		
		if(newSegments != null && newSegments.size() == 2){
			//handle frontal segment
			mandible_mid = newSegments.get(1);
			mandible_mid.setType(8);
				
			//cut dorsal segment
			CBoneSegment newSourceSegment = newSegments.get(0);
			
			// A new splitter cuts only the index-0 segment, using a single x-normal plane through
			// mid to separate left from right.
			splitter = new ThreadedVolumeSplitter(newSourceSegment, minX, minY, minZ, maxX, maxY, maxZ);
			
			//splitting plane 
			plane = new SurgeryOperators.Plane3D(new Vector3d(-1, 0, 0), mid);
			planes.add(plane);	
			
			splitter.split(planes);
			
			if(pm != null){
				progress += progress_step;
				pm.setProgress(progress);
			}
			
			planes.clear();		
			
			data_a = splitter.get_data_a();
			data_b = splitter.get_data_b();
			
			//create two segments from the original one
			newSegments = createSegmentsAndRemoveParentFromView(newSourceSegment, rendererPanelRT, data_a, data_b);
			
			if(newSegments != null && newSegments.size() == 2){
				// Index 0 becomes the left ramus and index 1 the right ramus, each with its own
				// type code.
				ramus_left = newSegments.get(0);
				ramus_left.setType(12);
				ramus_right = newSegments.get(1);
				ramus_right.setType(15);
				
				CBoneSegment mandible = cephContainer_.getSpecificSegment(7);
				
				// Both rami are moved under the mandible segment before the intermediate segment
				// is cleared and removed from it. Only the new ramus segments stay in the tree.
				changeSegmentParent(ramus_left, mandible, treeTransferHandler);
				changeSegmentParent(ramus_right, mandible, treeTransferHandler);
				
				newSourceSegment.resetListeners();
				newSourceSegment.resetImageData();		
				newSourceSegment.getImageInfo().setStatus(3);
				mandible.removeChild(newSourceSegment);
			}
		}
		
		//add the children
		if(ramus_left != null){
			resultSegments.add(ramus_left);
			moveLandmarksToPreassignedTarget(ramus_left, 19);
		}		
		
		if(ramus_right != null){
			resultSegments.add(ramus_right);
			moveLandmarksToPreassignedTarget(ramus_right, 18);
		}		
		
		// Only the middle segment is marked as selected and gets the surface overlays of the
		// source segment.
		if(mandible_mid != null){
			resultSegments.add(mandible_mid);			
			selectedSegments.add(mandible_mid);
			handleSegmentCSurfaceOverlays(sourceSegment, rendererPanelRT, mandible_mid, null);
			moveLandmarksToPreassignedTarget(mandible_mid, 20);
			return mandible_mid;
		}
		else{
			return null;
		}
	}

	@Override
	protected int getNumberOfCuts() {
		// Matches the four three-plane split calls of the first phase.
		return 4;
	}

}
