/*
 * Plans and performs a one-piece Le Fort 1 cut of a bone segment. initOsteotomy builds six cutting
 * planes and a set of control points into a scene graph. updateControlPoints places those points
 * around the anterior nasal spine landmark, and updatePlanes stretches the planes between the
 * current point positions. doCuts converts the same points to voxel coordinates and splits the
 * segment in five passes of three planes each. initOsteotomy must run first, because the other
 * methods depend on initDone_ and on the fields it fills.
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

public class OsteotomyLeFort1_1 extends Osteotomy {

	/**
	 * There are four side quads and a depth quad spanning the posterior points and their lowered
	 * copies. A middle quad joins the two front points to LR. All six are rebuilt from control
	 * point positions by updatePlanes.
	 */
	private PlaneModel plane_R_front_;
	private PlaneModel plane_R_back_;
	private PlaneModel plane_L_front_;
	private PlaneModel plane_L_back_;
	private PlaneModel plane_depth_;
	private PlaneModel plane_middle_;
	
	/**
	 * Only R0, R3, R5 and R6 are attached to the scene graph. R1 and R2 are positioned on top of
	 * R0 and R3 and only feed plane corners and the selection list.
	 */
	private ControlPoint control_R0_;
	private ControlPoint control_R1_;
	private ControlPoint control_R2_;
	private ControlPoint control_R3_;
	private ControlPoint control_R5_;
	private ControlPoint control_R6_;
	
	private ControlPoint control_L0_;
	private ControlPoint control_L1_;
	private ControlPoint control_L2_;
	private ControlPoint control_L3_;
	private ControlPoint control_L5_;
	private ControlPoint control_L6_;
	/**
	 * Midpoint of L5 and R5, shared as a corner by all four side planes and the middle plane. It
	 * is never added to the scene graph and is recomputed rather than picked.
	 */
	private ControlPoint control_LR_;
	
	public OsteotomyLeFort1_1(ActionController actionController){
		super(actionController);
		osteotomyName_ = "Le Fort 1 - 1 piece";
	}	
	
	/**
	 * Builds the scene graph only while bg_ is null, so later calls do nothing. Planes are added
	 * to the OrderedGroup before the control points, and an OrderedGroup renders its children in
	 * that order. initDone_ is set last so updateControlPoints runs only once every field is
	 * filled.
	 */
	protected void initOsteotomy() {
		if (bg_ == null){			

			plane_R_front_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_R_front_.setName("Le Fort 1 - R front");
			plane_R_back_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_R_back_.setName("Le Fort 1 - R back");
			plane_L_front_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_L_front_.setName("Le Fort 1 - L front");
			plane_L_back_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_L_back_.setName("Le Fort 1 - L back");
			plane_depth_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_depth_.setName("Le Fort 1 - depth");
			plane_middle_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
			plane_middle_.setName("Le Fort 1 - middle");
			
			og_ = new OrderedGroup();
			og_.setCapability(17);
			og_.setCapability(14);

			og_.addChild(plane_R_front_);
			og_.addChild(plane_R_back_);
			og_.addChild(plane_L_front_);
			og_.addChild(plane_L_back_);
			og_.addChild(plane_depth_);
			og_.addChild(plane_middle_);
			
			control_R0_ = new ControlPoint(this);
			control_R1_ = new ControlPoint(this);
			control_R2_ = new ControlPoint(this);
			control_R3_ = new ControlPoint(this);
			control_R5_ = new ControlPoint(this);
			
			control_L0_ = new ControlPoint(this);
			control_L1_ = new ControlPoint(this);
			control_L2_ = new ControlPoint(this);
			control_L3_ = new ControlPoint(this);
			control_L5_ = new ControlPoint(this);			
			control_LR_ = new ControlPoint(this);
			
			control_R6_ = new ControlPoint(this);
			control_L6_ = new ControlPoint(this);
			
			// Only these eight points become children of og_. R1, R2, L1, L2 and LR exist only as
			// coordinates for the planes and cuts.
			og_.addChild(control_R0_);
			og_.addChild(control_R3_);
			og_.addChild(control_R5_);
			og_.addChild(control_R6_);
			
			og_.addChild(control_L0_);			
			og_.addChild(control_L3_);			
			og_.addChild(control_L5_);
			og_.addChild(control_L6_);
			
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
	protected void updateControlPoints(){
		if (!initDone_) return;
		
		// Nothing happens until the landmark has a point. The reset flag is cleared only after a
		// full placement, so a missing landmark leaves the reset request pending.
		AnatomicLandmark ans = actionController_.getLandmarkOfType(AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE);
		if (ans.getPoint() != null){
			if (needToResetControlPoints_){
							
				// All offsets are multiples of xDir_, yDir_ and zDir_. Width 45 spreads the
				// posterior points sideways and depth 35 pushes them back along yDir_.
				double width = 45.0;
				double depth = 35.0;
				
				Point3d ansInHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(ans);
				// Tracing the steps gives R0 = ANS + 5x − 10y + 5z, writing x, y and z for the
				// three direction vectors.
				Vector3d r0 = new Vector3d(ansInHeadOrientation);
				Vector3d dx = new Vector3d(xDir_);
				Vector3d dy = new Vector3d(yDir_);
				Vector3d dz = new Vector3d(zDir_);
				dz.scale(5.0);
				dy.scale(-10.0);
				dx.scale(5.0);				
				r0.add(dz);
				r0.add(dy);			
				r0.add(dx);
				
				//r2
				Vector3d r2 = new Vector3d(r0);					
				dy = new Vector3d(yDir_);
				dy.scale(depth);
				r2.add(dy);				
				dz = new Vector3d(zDir_);
				dz.scale(-5.0);
				r2.add(dz);					

				//r3
				Vector3d r3 = new Vector3d(r2);
				dx = new Vector3d(xDir_);
				dx.scale(width);		
				r3.add(dx);
								
				//r1
				Vector3d r1 = new Vector3d(r0);				
				r1.add(dx);
				dz = new Vector3d(zDir_);
				dz.scale(-1.0);
				r3.add(dz);
				r1.add(dz);
				

				control_R0_.setControlPoint(r0);
								
				// R1 receives R0's position and R2 (further down) receives R3's. The front and
				// back right planes therefore start with two coincident corners each.
				control_R1_.setControlPoint(r0);	
				
				control_R3_.setControlPoint(r3);				

				// R5 lies 35 along yDir_ and 5 along zDir_ from R3, so it is ANS + 50x + 60y + 4z.
				Vector3d r5 = new Vector3d(control_R3_.getControlPoint());
				dy = new Vector3d(yDir_);
				dy.scale(35.0);
				dz = new Vector3d(zDir_);
				dz.scale(5.0);
				r5.add(dy);
				r5.add(dz);
				control_R5_.setControlPoint(r5);
				
				control_R2_.setControlPoint(r3);
				
				//l				
				Vector3d l0 = new Vector3d(ansInHeadOrientation);
				dx = new Vector3d(xDir_);
				dy = new Vector3d(yDir_);
				dz = new Vector3d(zDir_);
				dz.scale(5.0);
				dy.scale(-10.0);
				dx.scale(-5.0);				
				l0.add(dz);
				l0.add(dy);			
				l0.add(dx);
				
				//l2
				Vector3d l2 = new Vector3d(l0);					
				dy = new Vector3d(yDir_);
				dy.scale(depth);
				l2.add(dy);				
				dz = new Vector3d(zDir_);
				dz.scale(-5.0);
				l2.add(dz);					

				//l3
				Vector3d l3 = new Vector3d(l2);
				dx = new Vector3d(xDir_);
				dx.scale(-width);		
				l3.add(dx);
								
				//l1
				Vector3d l1 = new Vector3d(l0);				
				l1.add(dx);
				dz = new Vector3d(zDir_);
				dz.scale(-1.0);
				l3.add(dz);
				l1.add(dz);
				
				control_L0_.setControlPoint(l0);							
				control_L1_.setControlPoint(l0);								
				control_L3_.setControlPoint(l3);
				
				
				Vector3d l5 = new Vector3d(control_L3_.getControlPoint());
				dy = new Vector3d(yDir_);
				dy.scale(35.0);
				dz = new Vector3d(zDir_);
				dz.scale(5.0);
				l5.add(dy);
				l5.add(dz);				
				control_L5_.setControlPoint(l5);
				
				control_L2_.setControlPoint(l3);
				
				// LR is the midpoint of L5 and R5. The x offsets cancel, so here it is ANS + 60y +
				// 4z.
				Vector3d dir = new Vector3d(control_L5_.getControlPoint());
				dir.sub(control_R5_.getControlPoint());
				dir.scale(0.5);
				Vector3d r4 = new Vector3d(control_R5_.getControlPoint());
				r4.add(dir);				
				control_LR_.setControlPoint(r4);
				
				//Z lowering
				Vector3d controlPointLowR = new Vector3d(control_R5_.getControlPoint());
				Vector3d controlPointLowL = new Vector3d(control_L5_.getControlPoint());				
				dz = new Vector3d(zDir_);
				dz.scale(-40.0f);
				controlPointLowR.add(dz);
				controlPointLowL.add(dz);
				
				//Init the plane anchors
				control_R6_.setControlPoint(controlPointLowR);
				control_L6_.setControlPoint(controlPointLowL);
				
				//Finally, update the planes		
				updatePlanes();
				
				//Reset the plane anchor positions 
				control_R6_.setControlPoint(controlPointLowR);
				control_L6_.setControlPoint(controlPointLowL);
				
				needToResetControlPoints_ = false;
			}
		}
	}
	
	@Override
	protected void updatePointSelection(boolean value, ControlPoint selectedPoint, boolean isAltDown) {
		ControlPoint p = null;		
		selectedControlPoints_.clear();
		control_R0_.setSelected(false);
		control_R1_.setSelected(false);
		control_R2_.setSelected(false);
		control_R3_.setSelected(false);
		control_R5_.setSelected(false);
		control_R6_.setSelected(false);
		control_L0_.setSelected(false);
		control_L1_.setSelected(false);
		control_L2_.setSelected(false);
		control_L3_.setSelected(false);
		control_L5_.setSelected(false);
		control_L6_.setSelected(false);
		control_LR_.setSelected(false);
		
		
		
		if (selectedPoint.equals(control_R0_)){
			p = control_R0_.setSelected(value);
			// The list receives what setSelected returns, and only when selecting.
			if (value) selectedControlPoints_.add(p);
			p = control_R1_.setSelected(value);
			if (value) selectedControlPoints_.add(p);
		}
		
		if (selectedPoint.equals(control_L0_)){
			p = control_L0_.setSelected(value);
			if (value) selectedControlPoints_.add(p);
			p = control_L1_.setSelected(value);
			if (value) selectedControlPoints_.add(p);
		}
		
		if (selectedPoint.equals(control_R3_)){
			p = control_R3_.setSelected(value);
			if (value) selectedControlPoints_.add(p);
			p = control_R2_.setSelected(value);
			if (value) selectedControlPoints_.add(p);
		}
		
		if (selectedPoint.equals(control_L3_)){			
			p = control_L3_.setSelected(value);
			if (value) selectedControlPoints_.add(p);
			p = control_L2_.setSelected(value);
			if (value) selectedControlPoints_.add(p);
		}
	
		if (selectedPoint.equals(control_L6_) || selectedPoint.equals(control_R6_)){
			p = control_L6_.setSelected(value);
			if (value) selectedControlPoints_.add(p);
			p = control_R6_.setSelected(value);
			if (value) selectedControlPoints_.add(p);			
		}
		
		if (selectedPoint.equals(control_L5_) || selectedPoint.equals(control_R5_)){
			p = control_L5_.setSelected(value);
			if (value) selectedControlPoints_.add(p);
			p = control_R5_.setSelected(value);
			if (value) selectedControlPoints_.add(p);			
		}
		
	}

	@Override
	protected void updatePlanes(){
		//Control anchor positions
		for (ControlPoint p : selectedControlPoints_){
			if (p.equals(control_L5_) || p.equals(control_R5_)){				
				Vector3d dir = new Vector3d(control_L5_.getControlPoint());
				dir.sub(control_R5_.getControlPoint());
				dir.scale(0.5);
				Vector3d lr = new Vector3d(control_R5_.getControlPoint());
				lr.add(dir);				
				control_LR_.setTransform(lr);
			}
		}
		
		//Update the planes to match their new coordinates		
		plane_R_front_.updateCoords(control_LR_.getControlPoint(), control_R0_.getControlPoint(), control_R3_.getControlPoint(), control_R1_.getControlPoint());
		plane_R_back_.updateCoords(control_LR_.getControlPoint(), control_R2_.getControlPoint(), control_R5_.getControlPoint(), control_R3_.getControlPoint());
		plane_L_front_.updateCoords(control_LR_.getControlPoint(), control_L0_.getControlPoint(), control_L3_.getControlPoint(), control_L1_.getControlPoint());
		plane_L_back_.updateCoords(control_LR_.getControlPoint(), control_L2_.getControlPoint(), control_L5_.getControlPoint(), control_L3_.getControlPoint());
		plane_depth_.updateCoords(control_L6_.getControlPoint(), control_L5_.getControlPoint(), control_R6_.getControlPoint(), control_R5_.getControlPoint());
		
		// Passing LR as two corners collapses the middle quad onto the triangle L0, R0, LR.
		plane_middle_.updateCoords(control_L0_.getControlPoint(), control_R0_.getControlPoint(), control_LR_.getControlPoint(), control_LR_.getControlPoint());		
	}

	@Override
	protected double getRootPointMinimumDistanceToOsteotomyPlanes(AnatomicLandmark root){
		double minDist = 10000;
		//If root point is selected we store the indices and the bmg(plane) of the triangle to change colour if necessary
		//as a side effect this is a fast, easy to use way to visualize which point is selected.
		boolean isSelected = root.getCAnnotation().isSelected();
		
		int[] selectedIndices = new int[6];
		PlaneModel selectedPlane = null;
		
		// Right planes use corners 0, 1, 2 for distance and left planes use 0, 2, 3. The
		// highlighted triangle is always 0, 2, 3 for side planes and 0, 1, 3 for the middle plane.
		double d = getDistance(plane_R_front_.getCorners()[0], plane_R_front_.getCorners()[1], plane_R_front_.getCorners()[2], root);
		if (!Double.isNaN(d)){			
			// The comparison is strict, so on a tie the plane tested earlier keeps the highlight.
			if (d < minDist){
				minDist = d;
				if (isSelected){
					selectedIndices = plane_R_front_.getTriangleIndices(0,2,3);
					selectedPlane = plane_R_front_;
				}
			}
		}
		
		d = getDistance(plane_L_front_.getCorners()[0], plane_L_front_.getCorners()[2], plane_L_front_.getCorners()[3], root);
		if (!Double.isNaN(d)){
			if (d < minDist){
				minDist = d;
				if (isSelected){
					selectedIndices = plane_L_front_.getTriangleIndices(0,2,3);
					selectedPlane = plane_L_front_;
				}
			}			
		}
		
		d = getDistance(plane_R_back_.getCorners()[0], plane_R_back_.getCorners()[1], plane_R_back_.getCorners()[2], root);
		if (!Double.isNaN(d)){			
			if (d < minDist){
				minDist = d;
				if (isSelected){
					selectedIndices = plane_R_back_.getTriangleIndices(0,2,3);
					selectedPlane = plane_R_back_;
				}
			}
		}
		
		d = getDistance(plane_L_back_.getCorners()[0], plane_L_back_.getCorners()[2], plane_L_back_.getCorners()[3], root);
		if (!Double.isNaN(d)){
			if (d < minDist){
				minDist = d;
				if (isSelected){
					selectedIndices = plane_L_back_.getTriangleIndices(0,2,3);
					selectedPlane = plane_L_back_;
				}
			}			
		}
		
		d = getDistance(plane_middle_.getCorners()[0], plane_middle_.getCorners()[1], plane_middle_.getCorners()[2], root);
		if (!Double.isNaN(d)){			
			if (d < minDist){
				minDist = d;
				if (isSelected){
					selectedIndices = plane_middle_.getTriangleIndices(0,1,3);
					selectedPlane = plane_middle_;
				}
			}			
		}
		
		// Only one triangle on one plane is coloured per call, and nothing is coloured when the
		// landmark is not selected.
		if (isSelected && minDist != 10000 && selectedPlane != null){
			selectedPlane.setTriangleColor(selectedIndices, Color.GREEN);									
		}
	
		return minDist;
	}

	
	/**
	 * The null checks let this run before initOsteotomy has created the planes. Every plane,
	 * including depth, is set back to red.
	 */
	public void resetPlaneColors() {
		if (plane_R_front_ != null)
			plane_R_front_.setColor(Color.RED);

		if (plane_R_back_ != null)
			plane_R_back_.setColor(Color.RED);

		if (plane_L_front_ != null)
			plane_L_front_.setColor(Color.RED);

		if (plane_L_back_ != null)
			plane_L_back_.setColor(Color.RED);

		if (plane_depth_ != null)
			plane_depth_.setColor(Color.RED);

		if (plane_middle_ != null)
			plane_middle_.setColor(Color.RED);
	}
	
	
	/**
	 * Splits sourceSegment with five groups of three voxel-space planes, then expects exactly two
	 * output segments. Progress advances by progress_step after each split; for example, progress
	 * 20 with step 4 ends at 40. With any other segment count it returns null and leaves both
	 * lists untouched.
	 */
	public CBoneSegment doCuts(CBoneSegment sourceSegment, ArrayList<CBoneSegment> resultSegments, ArrayList<CBoneSegment> selectedSegments, RendererPanelRT rendererPanelRT, TreeTransferHandler treeTransferHandler, RxProgressMonitor pm, int progress, int progress_step){

		if (pm != null)
			pm.setNote("Le Fort 1 - 1 piece in progress");
		
		Vector3d r0 = cephContainer_.getWorldPointAsVoxelPoint(control_R0_.getControlPoint());				
		Vector3d r3 = cephContainer_.getWorldPointAsVoxelPoint(control_R3_.getControlPoint());			
		Vector3d r5 = cephContainer_.getWorldPointAsVoxelPoint(control_R5_.getControlPoint());
		Vector3d l0 = cephContainer_.getWorldPointAsVoxelPoint(control_L0_.getControlPoint());				
		Vector3d l3 = cephContainer_.getWorldPointAsVoxelPoint(control_L3_.getControlPoint());			
		Vector3d l5 = cephContainer_.getWorldPointAsVoxelPoint(control_L5_.getControlPoint());			
		Vector3d r6 = cephContainer_.getWorldPointAsVoxelPoint(control_R6_.getControlPoint());
		Vector3d l6 = cephContainer_.getWorldPointAsVoxelPoint(control_L6_.getControlPoint());

		Vector3d lr = cephContainer_.getWorldPointAsVoxelPoint(control_LR_.getControlPoint());
		
		//Midpoint between the lowered anchors L6 and R6
		Vector3d temp_L6 = new Vector3d(control_L6_.getControlPoint());
		Vector3d temp_R6 = new Vector3d(control_R6_.getControlPoint());
		Vector3d mid = new Vector3d(temp_L6);
		mid.sub(temp_R6);
		mid.scale(0.5);
		Vector3d temp = new Vector3d(temp_R6);
		temp.add(mid);		
		Vector3d lr_down = cephContainer_.getWorldPointAsVoxelPoint(temp);
	
		
		int minX = -1;		
		int maxX = -1;
		
		int minY = -1;
		int maxY = -1;
		
		int minZ = -1;
		int maxZ = -1;
						
		// Coordinates are truncated to int. minZ is 10 less than the smallest z of R0, L0, R3, L3,
		// R5 and L5, and maxY is 10 more than the largest y of R5, L5, R6 and L6. The remaining
		// bounds stay at −1 when handed to the splitter.
		int min0 = Math.min((int)r0.z, (int)l0.z);
		int min3 = Math.min((int)r3.z, (int)l3.z);
		int min5 = Math.min((int)r5.z, (int)l5.z);
		minZ = Math.min(Math.min(min0, min3), min5) - 10;
		
		int max5 = Math.max((int)r5.y, (int)l5.y);
		int max6 = Math.max((int)r6.y, (int)l6.y);
		maxY = Math.max(max5, max6) + 10;
		
		ThreadedVolumeSplitter splitter = new ThreadedVolumeSplitter(sourceSegment, minX, minY, minZ, maxX, maxY, maxZ);
		
		ArrayList<SurgeryOperators.Plane3D> planes = new ArrayList<SurgeryOperators.Plane3D>();
		
		//Cut line (the lower ones)
		SurgeryOperators.Plane3D plane = getPlane(r3,r5,lr);		
		planes.add(plane);
				
		plane = getPlane(r3, lr, lr_down);
		planes.add(plane);
		
		plane = getPlane(lr, r5, lr_down);
		planes.add(plane);
	
		// The same splitter is reused for all five passes, and its data is read only after the
		// last one.
		splitter.split(planes);
		if (pm != null){
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		planes.clear();
		plane = getPlane(r0,r3,lr);
		planes.add(plane);				
		
		plane = getPlane(r0, lr, lr_down);		
		planes.add(plane);
		
		plane = getPlane(lr_down, lr, r3);		
		planes.add(plane);				
		
		splitter.split(planes);
		if (pm != null){
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		
		planes.clear();		
		//Cut line (the upper ones)
		plane = getPlane(l0, r0, lr);
		planes.add(plane);				
		
		plane = getPlane(l0, lr, lr_down);				
		planes.add(plane);
		
		plane = getPlane(r0, lr_down, lr);		
		planes.add(plane);
		
			
		splitter.split(planes);
		if (pm != null){
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		
		planes.clear();		
		//Cut line (the upper ones)
		plane = getPlane(l0,lr,l3);
		planes.add(plane);				
		
		plane = getPlane(l3, lr, lr_down);				
		planes.add(plane);
		
		plane = getPlane(l0, lr_down, lr);		
		planes.add(plane);
		
			
		splitter.split(planes);
		if (pm != null){
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		planes.clear();		
		//Cut line (the upper ones)
		plane = getPlane(l3, lr, l5);
		planes.add(plane);				
		
		plane = getPlane(l3, lr_down, lr);				
		planes.add(plane);
		
		plane = getPlane(l5, lr, lr_down);		
		planes.add(plane);
	
			
		splitter.split(planes);
		if (pm != null){
			progress += progress_step;
			pm.setProgress(progress);
		}

		
		planes.clear();		
								
		short data_a[][] = splitter.get_data_a();
		short data_b[][] = splitter.get_data_b();	
		
		//Create the new segments after the cut
		ArrayList<CBoneSegment> newSegments = createSegmentsAndRemoveParentFromView(sourceSegment, rendererPanelRT, data_a, data_b);
		// The first new segment, maxilla_mid, gets type 4 and landmark target 13, and the second
		// gets type 3 and target 12. Only the first gets surface overlays, is added to
		// selectedSegments and is returned.
		if (newSegments != null && newSegments.size() == 2){
			CBoneSegment maxilla_mid = newSegments.get(0);
			CBoneSegment maxilla_skull = newSegments.get(1);
						
			maxilla_mid.setType(4);
			maxilla_skull.setType(3);
			
			handleSegmentCSurfaceOverlays(sourceSegment, rendererPanelRT, maxilla_mid, null);
										
			moveLandmarksToPreassignedTarget(maxilla_mid, 13);
			moveLandmarksToPreassignedTarget(maxilla_skull, 12);

			resultSegments.add(maxilla_mid);
			resultSegments.add(maxilla_skull);
			
			selectedSegments.add(maxilla_mid);
			return maxilla_mid;
		}
		return null;
	}	
	
	@Override
	protected int getNumberOfCuts(){
		return 5;
	}
	
}
