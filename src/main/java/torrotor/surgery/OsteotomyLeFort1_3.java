/*
 * Sets up and carries out a three-piece Le Fort 1 cut on the 3-D bone model. Five anatomic
 * landmarks place eight draggable control points, and these points span six cutting planes shown
 * in the view. The same points, converted to voxel coordinates, drive the volume splits that yield
 * mid, left and right bone segments. initOsteotomy must run first: it builds the scene graph once
 * and sets initDone_, and without that flag updateControlPoints does nothing. updateControlPoints
 * positions the points only while a reset is pending, then calls updatePlanes; mouse selection
 * moves the mid points in front and back pairs unless ALT is held. doCuts runs six splits in two
 * stages, first separating the mid piece and then dividing the remainder into left and right.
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
 * Performs Le Fort 1 - 3 piece osteotomy on the 3-D model view.
 *
 */
public class OsteotomyLeFort1_3 extends Osteotomy {

	// the 8 control corners
	private ControlPoint control_R_upper_;			//point 0
	/**
	 * Every control point is created in initOsteotomy and placed in updateControlPoints; all eight
	 * are read by updatePlanes and, after conversion to voxel space, by doCuts.
	 */
	private ControlPoint control_R_lower_;			//point 1
	private ControlPoint control_L_upper_;			//point 2
	private ControlPoint control_L_lower_;			//point 3
	/**
	 * The four mid points form a vertical rectangle: the back pair is the front pair shifted +30
	 * along y when the points are reset.
	 */
	private ControlPoint control_mid_upper_front_; 	//point 4
	private ControlPoint control_mid_lower_front_;	//point 5	
	private ControlPoint control_mid_upper_back_;	//point 6
	private ControlPoint control_mid_lower_back_;	//point 7
															
	// the 6 planes to be cut
	private PlaneModel plane_R_upper_;
	/**
	 * These plane models are only the visible overlay; doCuts never reads them and builds its
	 * split planes directly from the control points.
	 */
	private PlaneModel plane_L_upper_;
	private PlaneModel plane_R_lower_;
	private PlaneModel plane_L_lower_;
	private PlaneModel plane_mid_upper_;
	private PlaneModel plane_mid_lower_;
	
	/**
	 * Constructor.
	 * 
	 * @param actionController            Reference to action controller
	 */
	public OsteotomyLeFort1_3(final ActionController actionController) {
		
		super(actionController);
		osteotomyName_ = "Le Fort 1 - 3 piece";
	}// end of OsteotomyLeFort1_3
	
	/**
     * Initialises instance of osteotomy.
     */
	@Override
	protected void initOsteotomy() {
		
		// The guard means the scene graph is built only once; later calls leave the existing
		// planes, points and their positions untouched.
		if (bg_ == null) {
			
		    // All six planes are built the same way, as automatic cutting planes with no initial
		    // coordinates and the same 0.5f argument; their geometry is first set when
		    // updatePlanes runs.
		    plane_L_upper_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);	
		    plane_L_upper_.setName("Le Fort 1 - L upper");
		    plane_R_upper_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);	
		    plane_R_upper_.setName("Le Fort 1 - R upper");
			plane_L_lower_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);		    
			plane_L_lower_.setName("Le Fort 1 - L lower");
			plane_R_lower_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);		    
			plane_R_lower_.setName("Le Fort 1 - R lower");
		    plane_mid_upper_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);	
		    plane_mid_upper_.setName("Le Fort 1 - middle upper");
		    plane_mid_lower_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);	
		    plane_mid_lower_.setName("Le Fort 1 - middle lower");
			
			// Planes are added before the control points, so the OrderedGroup renders all planes
			// first and draws the points after them.
			og_ = new OrderedGroup();
			
			og_.setCapability(17);
			
		    og_.addChild(plane_mid_upper_);
			og_.addChild(plane_mid_lower_);	
			og_.addChild(plane_L_lower_);
			og_.addChild(plane_R_lower_);			
		    og_.addChild(plane_L_upper_);
			og_.addChild(plane_R_upper_);
				
			// Every control point gets this osteotomy as its owner when it is created.
			control_mid_upper_front_ = new ControlPoint(this);
			control_mid_upper_back_ = new ControlPoint(this);		
		    control_R_upper_ = new ControlPoint(this);
			control_L_upper_ = new ControlPoint(this);
			control_mid_lower_front_ = new ControlPoint(this);
			control_mid_lower_back_ = new ControlPoint(this);
			control_R_lower_ = new ControlPoint(this);
			control_L_lower_ = new ControlPoint(this);
			
			// The child order here follows the 0-7 numbering in the field comments; the creation
			// order above differs and does not affect it.
			og_.addChild(control_R_upper_);
			og_.addChild(control_R_lower_);
			og_.addChild(control_L_upper_);
			og_.addChild(control_L_lower_);
			og_.addChild(control_mid_upper_front_);
			og_.addChild(control_mid_lower_front_);
			og_.addChild(control_mid_upper_back_);
			og_.addChild(control_mid_lower_back_);

		    // The branch group holds the ordered group as its only child; Java 3D allows
		    // capability bits to change only before a node goes live, so they are set here before
		    // the group is attached anywhere.
		    bg_ = new BranchGroup();
		    bg_.setCapability(17);
		    bg_.setCapability(14);
		    bg_.setCapability(12);
		    bg_.setCapability(13);
		    bg_.addChild(og_);
		    
		    // Set last, so updateControlPoints proceeds only after every field above is non-null.
		    initDone_ = true;
		}
		
	}// end of initOsteotomy

	/**
	 * Updates the control points.
	 */
	@Override
	protected void updateControlPoints() {
		
		// Before initialisation the point fields are null, so returning here avoids touching them.
		if (!initDone_)
			return;
		
		//find the landmarks
		AnatomicLandmark landmark_left_upper = actionController_.getLandmarkOfType(AnatomicLandmark.Type.LEFORT1_3_UPPER_LEFT);
		AnatomicLandmark landmark_left_lower = actionController_.getLandmarkOfType(AnatomicLandmark.Type.LEFORT1_3_LOWER_LEFT);		
		AnatomicLandmark landmark_right_upper = actionController_.getLandmarkOfType(AnatomicLandmark.Type.LEFORT1_3_UPPER_RIGHT);
		AnatomicLandmark landmark_right_lower = actionController_.getLandmarkOfType(AnatomicLandmark.Type.LEFORT1_3_LOWER_RIGHT);
		AnatomicLandmark ans = actionController_.getLandmarkOfType(AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE);
		
		// All five landmark points must be present and a reset must be pending; otherwise the
		// current, possibly dragged, positions are kept as they are.
		if (landmark_left_upper.getPoint() != null &&  landmark_left_lower.getPoint() != null && landmark_right_upper.getPoint() != null && landmark_right_lower.getPoint() != null 
				&& ans.getPoint() != null && needToResetControlPoints_ ) {
			
			// place the control points around the landmarks in head orientation
			Point3d left_upper_in_head_orientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(landmark_left_upper);
			Point3d left_lower_in_head_orientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(landmark_left_lower);
			Point3d right_upper_in_head_orientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(landmark_right_upper);
			Point3d right_lower_in_head_orientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(landmark_right_lower);
			Point3d ans_in_head_orientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(ans);			
			// min_z is the lower of the two lower landmark heights; the lower mid points are
			// placed 10 units below it.
			double min_z = Math.min(left_lower_in_head_orientation.z, right_lower_in_head_orientation.z);
			double max_z = Math.min(left_upper_in_head_orientation.z, right_upper_in_head_orientation.z);
			// The front upper mid point takes the anterior nasal spine's x, moves 40 along +y and
			// sits 10 above max_z; for example, ANS (0, -20, 5) with max_z 30 gives (0, 20, 40).
			Vector3d mid_upper = new Vector3d();
			mid_upper.x = ans_in_head_orientation.x;
			mid_upper.y = ans_in_head_orientation.y+40;
			mid_upper.z = max_z+10;
			control_mid_upper_front_.setControlPoint(mid_upper); //front
			// The lower front mid point lies straight below the upper one, sharing its x and y, at
			// min_z - 10.
			Vector3d mid_lower = new Vector3d();
			mid_lower.x = mid_upper.x;
			mid_lower.y = mid_upper.y;
			mid_lower.z = min_z-10;
			control_mid_lower_front_.setControlPoint(mid_lower); //front
			// The back points are copies of the front points moved +30 along y, so (0, 20, 40)
			// becomes (0, 50, 40).
			Vector3d lower_back = new Vector3d(mid_lower);
			lower_back.y += 30;
			control_mid_lower_back_.setControlPoint(lower_back); //back
			Vector3d upper_back = new Vector3d(mid_upper);
			upper_back.y += 30;
			control_mid_upper_back_.setControlPoint(upper_back);
			// Each side point flattens its landmark to the height of its mid point, then extends
			// the mid-to-landmark direction 10 units past the landmark. Example: mid_lower (0, 20,
			// -10) and right lower landmark (30, 60, 0) give temp (30, 60, -10) and dir (30, 40,
			// 0) of length 50; scaled to 55 this becomes (33, 44, 0), so the point lands at (33,
			// 64, -10).
			Vector3d temp = new Vector3d(right_lower_in_head_orientation);
			temp.z = mid_lower.z;
			Vector3d dir = new Vector3d(temp);
			dir.sub(mid_lower);
			// If the flattened landmark coincides with the mid point, dir has length zero and
			// normalize divides by zero, giving NaN components for that control point.
			double L = dir.length()+10;
			dir.normalize();
			dir.scale(L);
			temp = new Vector3d(mid_lower);
			temp.add(dir);
			control_R_lower_.setControlPoint(temp);//right
			// Right upper repeats the same steps but uses the upper mid point and its height.
			temp = new Vector3d(right_upper_in_head_orientation);
			temp.z = mid_upper.z;
			dir = new Vector3d(temp);
			dir.sub(mid_upper);
			L = dir.length()+10;
			dir.normalize();
			dir.scale(L);
			temp = new Vector3d(mid_upper);
			temp.add(dir);
			control_R_upper_.setControlPoint(temp); //right upper
			// The left lower and left upper points mirror the two right-side constructions, each
			// using the left landmark.
			temp = new Vector3d(left_lower_in_head_orientation);
			temp.z = mid_lower.z;
			dir = new Vector3d(temp);
			dir.sub(mid_lower);
			L = dir.length()+10;
			dir.normalize();
			dir.scale(L);
			temp = new Vector3d(mid_lower);
			temp.add(dir);
			control_L_lower_.setControlPoint(temp);//left
			temp = new Vector3d(left_upper_in_head_orientation);
			temp.z = mid_upper.z;
			dir = new Vector3d(temp);
			dir.sub(mid_upper);
			L = dir.length()+10;
			dir.normalize();
			dir.scale(L);
			temp = new Vector3d(mid_upper);
			temp.add(dir);
			control_L_upper_.setControlPoint(temp); //left upper

			
			//initialize planes
			updatePlanes();
				
			// we are done
			needToResetControlPoints_ = false;
		}
		
	}// end of updateControlPoints

    /**
     * Updates point selection(s) made by a mouse event.
     * 
     * @param value                    Selection status (true to select, false to deselect)
     * @param selectedPoint            A control point that generated the event
     * @param isAltDown                True if ALT key is held down
     */
	@Override
	protected void updatePointSelection(final boolean value, final ControlPoint selectedPoint, final boolean isAltDown) {
		
		// p holds whatever setSelected returns, and that value is what goes into the selection
		// list.
		ControlPoint p = null;
		
		// The selection is rebuilt from scratch on each event: the list is cleared and all eight
		// points are deselected. As a result, a deselect (value false) always leaves nothing
		// selected, and a select leaves at most two points.
		selectedControlPoints_.clear();
		control_R_upper_.setSelected(false);
		control_R_lower_.setSelected(false);
		control_L_upper_.setSelected(false);
		control_L_lower_.setSelected(false);
		control_mid_upper_front_.setSelected(false);
		control_mid_lower_front_.setSelected(false);
		control_mid_upper_back_.setSelected(false);
		control_mid_lower_back_.setSelected(false);
		
		//semantics: with ALT held down a single mid point is selected;
		// otherwise the front mid points {4,5} or the back mid points {6,7} are selected together
		//ctrl_R_upper_ == 0; control_R_lower_ == 1; control_L_upper_ == 2; control_L_lower_ == 3;
		//control_mid_upper_front_ == 4 ; control_mid_lower_front_ == 5; control_mid_upper_back_ == 6; control_mid_lower_back_ == 7;
		if (isAltDown) {
			// With ALT held, only the four mid points respond, each on its own; an ALT click on a
			// side point leaves everything deselected.
			if (selectedPoint.equals(control_mid_upper_front_)) {
				p = control_mid_upper_front_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			} else if (selectedPoint.equals(control_mid_lower_front_)) {
				p = control_mid_lower_front_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			} else if (selectedPoint.equals(control_mid_lower_back_)) {
				p = control_mid_lower_back_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			} else if (selectedPoint.equals(control_mid_upper_back_)) {
				p = control_mid_upper_back_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
		} else {
			// Without ALT, a side point is selected alone, while a click on either point of the
			// front or the back mid pair selects both points of that pair.
			if (selectedPoint.equals(control_R_upper_)) {
				p = control_R_upper_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			} else if (selectedPoint.equals(control_R_lower_)) {
				p = control_R_lower_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			} else if (selectedPoint.equals(control_L_upper_)) {
				p = control_L_upper_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				
			} else if (selectedPoint.equals(control_L_lower_)) {
				p = control_L_lower_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			} else if (selectedPoint.equals(control_mid_upper_front_) || selectedPoint.equals(control_mid_lower_front_)) {
				p = control_mid_upper_front_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = control_mid_lower_front_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			} else if (selectedPoint.equals(control_mid_upper_back_) || selectedPoint.equals(control_mid_lower_back_)) {
				p = control_mid_upper_back_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
				p = control_mid_lower_back_.setSelected(value);
				if (value) {
					selectedControlPoints_.add(p);
				}
			}
		}//alt not depressed		
		
	}// end of updatePointSelection
     
	//update the cutting planes from the control points
    @Override
    protected void updatePlanes() {
		
    	//the LeFort cutting lines form 6 planes
    	//0 =control_R_upper_; 1 = control_R_lower_;
		//2 = control_L_upper_; 3 = control_L_lower_;
    	//4 = mid_upper_front_; 	5 = mid_lower_front_
		//6 = mid_upper_back_; 	7 = mid_lower_back;
		
		plane_R_upper_.updateCoords(
				control_R_upper_.getControlPoint(), 
				control_mid_upper_front_.getControlPoint(), 
				control_R_upper_.getControlPoint(),
				control_mid_lower_front_.getControlPoint()
				);
		
		// Each updateCoords call passes four control points as corners. The right lower plane
		// reads the right upper point, the lower front mid point and the right lower point, so
		// dragging any of them reshapes it.
		plane_R_lower_.updateCoords(
				control_R_upper_.getControlPoint(), 
				control_mid_lower_front_.getControlPoint(), 
				control_R_lower_.getControlPoint(),
				control_mid_lower_front_.getControlPoint()
				);
		
		// The left upper plane takes the same points as the right upper plane, with the left upper
		// point in place of the right one.
		plane_L_upper_.updateCoords(
				control_L_upper_.getControlPoint(), 
				control_mid_upper_front_.getControlPoint(), 
				control_L_upper_.getControlPoint(),
				control_mid_lower_front_.getControlPoint()
				);
		
		// The left lower plane mirrors the right lower plane, using the left upper and left lower
		// points.
		plane_L_lower_.updateCoords(
				control_L_upper_.getControlPoint(), 
				control_mid_lower_front_.getControlPoint(), 
				control_L_lower_.getControlPoint(),
				control_mid_lower_front_.getControlPoint()
				);		
		
		// The mid upper plane reads both front mid points and the upper back point.
		plane_mid_upper_.updateCoords(
				control_mid_upper_front_.getControlPoint(), 
				control_mid_upper_back_.getControlPoint(), 
				control_mid_lower_front_.getControlPoint(),
				control_mid_lower_front_.getControlPoint()
				);
		
		// Of the six planes, only this one reads the lower back point, so dragging that point
		// changes no other plane.
		plane_mid_lower_.updateCoords(
				control_mid_lower_front_.getControlPoint(), 
				control_mid_lower_front_.getControlPoint(), 
				control_mid_upper_back_.getControlPoint(),
				control_mid_lower_back_.getControlPoint()
				);		
    	
	}// end of updatePlanes
    
	/**
	 * Verifies the distances between the center point and list of planes and returns minimum.
	 * 
	 * @param root			Point
	 * @return				The minimum distance to the defined planes, 10000 if no distance could be computed
	 */
	@Override
	protected double getRootPointMinimumDistanceToOsteotomyPlanes(final AnatomicLandmark root) {
		
		// 10000 marks "no distance"; it is returned unchanged if every plane gives NaN or a value
		// of at least 10000.
		double minDist = 10000;
		// A triangle is highlighted only when the root landmark's annotation is selected;
		// otherwise only the distance is computed.
		boolean isSelected = root.getCAnnotation().isSelected();
		
		// This zero-filled array is never used for colouring, because highlighting also requires
		// selectedPlane to have been set.
		int[]selectedIndices = new int[6];
		PlaneModel selectedPlane = null;

		// Each plane is measured against a triangle built from three of its corners; which corners
		// are used varies by plane, and NaN results are skipped.
		double d = getDistance(plane_R_upper_.getCorners()[0], plane_R_upper_.getCorners()[1], plane_R_upper_.getCorners()[3], root);
		
		// Because the comparison is strict, the first plane wins on a tie, checked in the order R
		// upper, R lower, L upper, L lower, mid upper, mid lower.
		if (!Double.isNaN(d) && d < minDist ) {
			minDist = d;
			if (isSelected) {
				selectedIndices = plane_R_upper_.getTriangleIndices(0, 1, 3);
				selectedPlane = plane_R_upper_;
			}
		}
		
		//the other direction
		d = getDistance(plane_R_lower_.getCorners()[0], plane_R_lower_.getCorners()[1], plane_R_lower_.getCorners()[2], root);
		
		if (!Double.isNaN(d) && d < minDist ) {
			minDist = d;
			if (isSelected) {
				selectedIndices = plane_R_lower_.getTriangleIndices(0, 3, 2);
				selectedPlane = plane_R_lower_;
			}
		}
		
		d = getDistance(plane_L_upper_.getCorners()[0], plane_L_upper_.getCorners()[1], plane_L_upper_.getCorners()[3], root);
		
		if (!Double.isNaN(d) && d < minDist ) {
			minDist = d;
			if (isSelected) {
				selectedIndices = plane_L_upper_.getTriangleIndices(0, 1, 3);
				selectedPlane = plane_L_upper_;
			}
		}
		
		//the other direction
		d = getDistance(plane_L_lower_.getCorners()[0], plane_L_lower_.getCorners()[1], plane_L_lower_.getCorners()[2], root);
		
		if (!Double.isNaN(d) && d < minDist ) {
			minDist = d;
			if (isSelected) {
				selectedIndices = plane_L_lower_.getTriangleIndices(0, 3, 2);
				selectedPlane = plane_L_lower_;
			}
		}		
		
		//upper mid plane
		d = getDistance(plane_mid_upper_.getCorners()[0], plane_mid_upper_.getCorners()[1], plane_mid_upper_.getCorners()[2], root);
		
		if (!Double.isNaN(d) && d < minDist ) {
			minDist = d;
			if (isSelected) {
				selectedIndices = plane_mid_upper_.getTriangleIndices(0, 1, 3);
				selectedPlane = plane_mid_upper_;
			}
		}		
		//lower mid plane
		d = getDistance(plane_mid_lower_.getCorners()[0], plane_mid_lower_.getCorners()[2], plane_mid_lower_.getCorners()[3], root);
		
		if (!Double.isNaN(d) && d < minDist ) {
			minDist = d;
			if (isSelected) {
				selectedIndices = plane_mid_lower_.getTriangleIndices(0, 3, 2);
				selectedPlane = plane_mid_lower_;
			}
		}
		
		// Only the single nearest plane is coloured green in a call; resetPlaneColors is the
		// method here that sets the planes back to red.
		if (isSelected && minDist != 10000 && selectedPlane != null) {
			selectedPlane.setTriangleColor(selectedIndices, Color.GREEN);
		}
		
		// The result is the smallest finite distance below 10000 across all six planes, or 10000
		// itself.
		return minDist;
	}//end of getRootPointMinimumDistanceToOsteotomyPlanes
		
	/**
	 * Resets the color of all planes to <code>Color.RED</code>.
	 */
	public void resetPlaneColors() {			

		// The null checks let this run before initOsteotomy, when the planes do not exist yet.
		if ( plane_R_upper_ != null ) {
			plane_R_upper_.setColor(Color.RED);
		}
		if ( plane_L_upper_ != null ) {
			plane_L_upper_.setColor(Color.RED);
		}
		if ( plane_R_lower_ != null ) {
			plane_R_lower_.setColor(Color.RED);
		}
		if ( plane_L_lower_ != null ) {
			plane_L_lower_.setColor(Color.RED);
		}
		if ( plane_mid_upper_ != null) {
			plane_mid_upper_.setColor(Color.RED);
		}
		if ( plane_mid_lower_ != null) {
			plane_mid_lower_.setColor(Color.RED);
		}
		
	}// end of resetPlaneColors		
	
	/**
	 * Splits sourceSegment into mid, left and right bone segments and returns mid, or null if the
	 * first stage does not yield exactly two pieces. progress is a local copy raised by
	 * progress_step after each split, so the caller's variable keeps its old value.
	 */
	public CBoneSegment doCuts(
			final CBoneSegment sourceSegment, 
			final ArrayList<CBoneSegment> resultSegments,
			final ArrayList<CBoneSegment> selectedSegments,
			final RendererPanelRT rendererPanelRT, 
			final TreeTransferHandler treeTransferHandler,
			final RxProgressMonitor pm, 
			int progress, 
			final int progress_step) {
		
		// pm is optional; when it is null, both the note and all progress updates are skipped.
		if (pm != null)
			pm.setNote("Le Fort 1 - 3 piece in progress");
		
		// Splitting works on voxel data, so all eight points are converted from world to voxel
		// coordinates once, before any planes are built.
		Vector3d r_upper = cephContainer_.getWorldPointAsVoxelPoint(control_R_upper_.getControlPoint());
		Vector3d r_lower = cephContainer_.getWorldPointAsVoxelPoint(control_R_lower_.getControlPoint());
		Vector3d l_upper = cephContainer_.getWorldPointAsVoxelPoint(control_L_upper_.getControlPoint());
		Vector3d l_lower = cephContainer_.getWorldPointAsVoxelPoint(control_L_lower_.getControlPoint());
		Vector3d mid_upper_front = cephContainer_.getWorldPointAsVoxelPoint(control_mid_upper_front_.getControlPoint());
		Vector3d mid_lower_front = cephContainer_.getWorldPointAsVoxelPoint(control_mid_lower_front_.getControlPoint());
		Vector3d mid_upper_back = cephContainer_.getWorldPointAsVoxelPoint(control_mid_upper_back_.getControlPoint());
		Vector3d mid_lower_back = cephContainer_.getWorldPointAsVoxelPoint(control_mid_lower_back_.getControlPoint());
		
		// go in front
		Vector3d dy = new Vector3d(0, -50, 0);
		Vector3d front = new Vector3d(mid_upper_front);
		front.add(dy);
		
		//split data into two
		int minX = -1;
		int maxX = -1;
		int minY = -1;
		int maxY = -1;
		int minZ = -1;
		int maxZ = -1;
		// This splitter receives four plane lists in turn before its two outputs, data_a and
		// data_b, are read.
		ThreadedVolumeSplitter splitter = new ThreadedVolumeSplitter(sourceSegment, minX, minY, minZ, maxX, maxY, maxZ);
		ArrayList<SurgeryOperators.Plane3D> planes = new ArrayList<SurgeryOperators.Plane3D>();			
		
		// Each Plane3D comes from three points through getPlane. The same triples appear again, in
		// the same order, when the overlays are placed below, so a change here must be copied
		// there.
		SurgeryOperators.Plane3D plane3d = getPlane(mid_lower_front, mid_upper_front, front);
		planes.add(plane3d);
		
		// go in up
		plane3d = getPlane(r_upper, mid_upper_front, mid_lower_front);
		planes.add(plane3d);
		plane3d = getPlane(r_upper, mid_lower_front, front);
		planes.add(plane3d);
		
		// execute first split
		splitter.split(planes);	
		// Progress advances once per split call, six steps in all when both stages complete.
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}

                // The list is cleared before each new set, so planes from the previous call are
                // not passed again.
                planes.clear();

                // go in up
                plane3d = getPlane(r_upper, front, mid_lower_front);
                planes.add(plane3d);

                // go in front
                plane3d = getPlane(front, mid_lower_front, mid_upper_front);
                planes.add(plane3d);

                // go down
                plane3d = getPlane(r_upper, mid_lower_front, r_lower);
                planes.add(plane3d);

		// execute second split
		splitter.split(planes);	
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}

		planes.clear();
		plane3d = getPlane(front, mid_upper_front, mid_lower_front);
		planes.add(plane3d);

		// go in up
		plane3d = getPlane(l_upper, l_lower, mid_lower_front);
		planes.add(plane3d);
		plane3d = getPlane(front, l_upper, mid_lower_front);
		planes.add(plane3d);

		// execute third split
		splitter.split(planes);
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		planes.clear();
		plane3d = getPlane(front, mid_upper_front, mid_lower_front);
		planes.add(plane3d);
		
		// go up
		plane3d = getPlane(l_upper, mid_lower_front, mid_upper_front);
		planes.add(plane3d);
		
		// go in
		plane3d = getPlane(front, mid_lower_front, l_upper);
		planes.add(plane3d);
		
		// execute fourth split
		splitter.split(planes);	
		if (pm != null) {
			progress += progress_step;
			pm.setProgress(progress);
		}
		
		planes.clear();
		
		CBoneSegment left = null;
		CBoneSegment right = null;
		CBoneSegment mid = null;

		//remove original and rebuild new segments
		short[][] data_a = splitter.get_data_a();
		short[][] data_b = splitter.get_data_b();

		// Both volumes become new segments and the source is taken out of the view; only a result
		// of exactly two segments continues to the second stage.
		ArrayList<CBoneSegment> newSegments = createSegmentsAndRemoveParentFromView(sourceSegment, rendererPanelRT, data_a, data_b);
		
		if (newSegments != null && newSegments.size() == 2) {

			//split at upper part, continue with left side
			mid = newSegments.get(0);
			// The first new segment becomes mid and is given type 20; the second is split again
			// into left and right.
			mid.setType(20);
			CBoneSegment newSourceSegment = newSegments.get(1);
			// A new splitter works on the remaining segment, using the same -1 bounds.
			splitter = new ThreadedVolumeSplitter(newSourceSegment, minX, minY, minZ, maxX, maxY, maxZ);

                        //the other, 4th and 5th cut
			Vector3d dx = new Vector3d(50, 0, 0);
			Vector3d back = new Vector3d(mid_upper_back);
			back.add(dx);
			
			// The two second-stage splits cut along the front and back mid points, dividing the
			// remaining bone sideways.
			plane3d = getPlane(mid_lower_front, mid_upper_front, mid_upper_back);
			planes.add(plane3d);
			plane3d = getPlane(mid_upper_back, back, mid_lower_front);
			planes.add(plane3d);

			// execute split
			splitter.split(planes);
			if (pm != null) {
				progress += progress_step;
				pm.setProgress(progress);
			}
		
                	planes.clear();

			plane3d = getPlane(mid_upper_back, mid_lower_back, mid_lower_front);
			planes.add(plane3d);
			plane3d = getPlane(back, mid_upper_back, mid_lower_front);
			planes.add(plane3d);

			// execute split // distinguish between the left and right side
			splitter.split(planes);	
			if (pm != null) {
				progress += progress_step;
				pm.setProgress(progress);
			}

			planes.clear();
						
			//remove original and rebuild new segment2
			data_a = splitter.get_data_a();
			data_b = splitter.get_data_b();

			// A second pair of segments is built from the second splitter's outputs, and the
			// intermediate segment is removed from the view.
			newSegments = createSegmentsAndRemoveParentFromView(newSourceSegment, rendererPanelRT, data_a, data_b);
			if (newSegments != null && newSegments.size() == 2) {
                            // The order of the segments decides the sides: index 0 becomes left
                            // (type 5) and index 1 becomes right (type 6).
                            left = newSegments.get(0);
                            left.setType(5);
                            right = newSegments.get(1);
                            right.setType(6);
                                                    
                            // Both sides are re-parented under the segment returned by
                            // getSpecificSegment(4); the intermediate segment is then cleared,
                            // given status 3 and detached from that parent.
                            CBoneSegment maxilla_mid = cephContainer_.getSpecificSegment(4);

                            //attach the left and right to the mid,
                            changeSegmentParent(right, maxilla_mid, treeTransferHandler);					
                            changeSegmentParent(left, maxilla_mid, treeTransferHandler);

                            newSourceSegment.resetListeners();
                            newSourceSegment.resetImageData();
                            newSourceSegment.getImageInfo().setStatus(3);

                            maxilla_mid.removeChild(newSourceSegment);
			}
		}
		
		//place cutting planes
		if (mid != null && left != null && right != null) {
			
			//mid
			sourceSegment.resetPlanes();

			plane3d = getPlane(mid_lower_front, mid_upper_front, front);
			sourceSegment.addPlane(plane3d);

			plane3d = getPlane(r_upper, mid_upper_front, mid_lower_front);
			sourceSegment.addPlane(plane3d);
			plane3d = getPlane(r_upper, mid_lower_front, front);
			sourceSegment.addPlane(plane3d);
			
			handleSegmentCSurfaceOverlays(sourceSegment, rendererPanelRT, mid, right);
			
			//upper
			right.resetPlanes();
			
			plane3d = getPlane(r_upper, front, mid_lower_front);
			right.addPlane(plane3d);
			
			plane3d = getPlane(front, mid_lower_front, mid_upper_front);
			right.addPlane(plane3d);
			
                        plane3d = getPlane(r_upper, mid_lower_front, r_lower);
			right.addPlane(plane3d);
			
			handleSegmentCSurfaceOverlays(right, rendererPanelRT, mid, right);
			
			//lower
			right.resetPlanes();
			
			plane3d = getPlane(front, mid_upper_front, mid_lower_front);
			right.addPlane(plane3d);
			
			plane3d = getPlane(l_upper, l_lower, mid_lower_front);
			right.addPlane(plane3d);
			
			plane3d = getPlane(front, l_upper, mid_lower_front);
			right.addPlane(plane3d);
			
			handleSegmentCSurfaceOverlays(right, rendererPanelRT, mid, right);
			
			//mid lower
			right.resetPlanes();
			
			plane3d = getPlane(front, mid_upper_front, mid_lower_front);
			right.addPlane(plane3d);
			
			plane3d = getPlane(l_upper, mid_lower_front, mid_upper_front);
			right.addPlane(plane3d);

			plane3d = getPlane(front, mid_lower_front, l_upper);
			right.addPlane(plane3d);

			handleSegmentCSurfaceOverlays(right, rendererPanelRT, mid, right);			
			
			// mid final
			combineModels(mid);

			//the other, 4th and 5th cut
                        Vector3d dx = new Vector3d(50, 0, 0);
			Vector3d back = new Vector3d(mid_upper_back);
			back.add(dx);
			
			// right
			right.resetPlanes();
			
			plane3d = getPlane(mid_lower_front, mid_upper_front, mid_upper_back);
			right.addPlane(plane3d);
			
			plane3d = getPlane(mid_upper_back, back, mid_lower_front);
			right.addPlane(plane3d);

			// The two second-stage groups pass left and right instead of mid and right.
			handleSegmentCSurfaceOverlays(right, rendererPanelRT, left, right);
				

			right.resetPlanes();

			plane3d = getPlane(mid_upper_back, mid_lower_back, mid_lower_front);
			right.addPlane(plane3d);

			plane3d = getPlane(back, mid_upper_back, mid_lower_front);
			right.addPlane(plane3d);

			handleSegmentCSurfaceOverlays(right, rendererPanelRT, left, right);
				

			// left final
			combineModels(left);
			// right final
			combineModels(right);
		}
		
		// left and right are set only inside the branch that also sets mid, so when mid is null
		// nothing is added to the lists. Each piece moves its landmarks to its own target: 14, 15
		// or 16.
		if (left != null) { 
			resultSegments.add(left);
			moveLandmarksToPreassignedTarget(left, 14);
		}
		if (right != null) {
			resultSegments.add(right);
			moveLandmarksToPreassignedTarget(right, 15);
		}
		if (mid != null) {
			resultSegments.add(mid);		
			selectedSegments.add(mid);
			moveLandmarksToPreassignedTarget(mid, 16);
			// Only mid is added to selectedSegments, and it is also the value returned.
			return mid;
		}
		
		// Reached only when the first stage fails; in that case both lists are left unchanged.
		return null;
		
	}// end of doCuts
	
	/**
	 * Returns the number of needed cuts.
	 * 
	 * @return           The number of cuts
	 */
	@Override
	protected int getNumberOfCuts() {
		// Six matches the number of split calls in doCuts, and so the number of progress steps it
		// reports.
		return 6;
	}

}// end of OsteotomyLeFort1_3
