/*
 * Builds the Inverted L osteotomy. Each side has three landmarks: front, nerve and lower. Each
 * side turns them into six control points in in/out pairs and two four-corner cutting planes, and
 * the same points later drive a voxel split of a bone segment. initOsteotomy creates the
 * scene-graph nodes once, and updateControlPoints seeds the points from the landmarks only when
 * both sides are complete and a reset is pending. updatePointSelection and updatePlanes keep the
 * selection and the plane corners in step with the points. doCuts maps the points to voxel space,
 * runs four multi-plane splits and then one split along a mid plane, and reparents and tags the
 * resulting pieces.
 */
package torrotor.surgery;

import java.awt.Color;
import java.util.ArrayList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.OrderedGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.uikit.RxProgressMonitor;

import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;

import sellemex.tools.SurgeryOperators;
import sellemex.tools.ThreadedVolumeSplitter;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

public class OsteotomyInvertedL extends Osteotomy
{                
    /**
     * The two cutting planes of each side: plane *1 spans the lower pair and the nerve pair of
     * control points, and plane *2 spans the nerve pair and the front pair, so the two planes
     * share the nerve edge and form the L. They stay null until initOsteotomy runs.
     */
    private PlaneModel plane_L1_;
    private PlaneModel plane_L2_;
    private PlaneModel plane_R1_;
    private PlaneModel plane_R2_;
    
    /**
     * Right-side control points, one in/out pair per landmark; each pair lies on opposite sides of
     * the landmark plane, offset along its normal. They are null until initOsteotomy and hold no
     * position until updateRightSide runs.
     */
    private ControlPoint front_out_R_;
    private ControlPoint front_in_R_;
    private ControlPoint lower_out_R_;
    private ControlPoint lower_in_R_;    
    private ControlPoint nerve_out_R_;    
    private ControlPoint nerve_in_R_;

    /**
     * Left-side control points, in the same pair layout as the right side; updateLeftSide gives
     * them positions and updatePlanes reads them as plane corners.
     */
    private ControlPoint front_out_L_;
    private ControlPoint front_in_L_;
    private ControlPoint lower_out_L_;
    private ControlPoint lower_in_L_;    
    private ControlPoint nerve_out_L_;    
    private ControlPoint nerve_in_L_;
	
	/**
	 * The display name is set after the superclass constructor, so anything the superclass
	 * constructor does cannot yet see it.
	 */
	public OsteotomyInvertedL(final ActionController actionController)
	{
	    super(actionController);
        osteotomyName_ = "Inverted L";	    
	}
	
	@Override
	protected void initOsteotomy()
	{
    	// The bg_ null check makes this run only once; a second call keeps the existing planes and
    	// points and does not add duplicate children.
    	if(bg_ == null)
    	{
        	plane_L1_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
        	plane_L1_.setName("Inverted L - L1");
        	plane_L2_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
        	plane_L2_.setName("Inverted L - L2");
        	
        	// og_ is an OrderedGroup, which renders its children in insertion order: left planes,
        	// left points, right planes, then right points.
        	og_ = new OrderedGroup();
            og_.setCapability(17);
            og_.addChild(plane_L1_);
            og_.addChild(plane_L2_);
            
            // Every control point gets this osteotomy as its owner, so a drag on any point can
            // report back to the selection and plane update methods here.
            front_out_L_ = new ControlPoint(this);
            front_in_L_ = new ControlPoint(this);
            lower_out_L_ = new ControlPoint(this);
            lower_in_L_ = new ControlPoint(this);
            nerve_out_L_ = new ControlPoint(this);
            nerve_in_L_ = new ControlPoint(this);
            og_.addChild(front_out_L_);
            og_.addChild(front_in_L_);
            og_.addChild(lower_out_L_);
            og_.addChild(lower_in_L_);
            og_.addChild(nerve_out_L_);
            og_.addChild(nerve_in_L_);
            

            plane_R1_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
        	plane_R1_.setName("Inverted L - R1");
        	plane_R2_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
        	plane_R2_.setName("Inverted L - R2");
        	
            og_.addChild(plane_R1_);
            og_.addChild(plane_R2_);
            
            front_out_R_ = new ControlPoint(this);
            front_in_R_ = new ControlPoint(this);
            lower_out_R_ = new ControlPoint(this);
            lower_in_R_ = new ControlPoint(this);
            nerve_out_R_ = new ControlPoint(this);
            nerve_in_R_ = new ControlPoint(this);
            og_.addChild(front_out_R_);
            og_.addChild(front_in_R_);
            og_.addChild(lower_out_R_);
            og_.addChild(lower_in_R_);
            og_.addChild(nerve_out_R_);
            og_.addChild(nerve_in_R_);            

            // bg_ wraps og_ and is the node handed on to the scene; only og_ holds the planes and
            // points.
            bg_ = new BranchGroup();
            bg_.setCapability(17);
            bg_.setCapability(14);
            bg_.setCapability(12);
            bg_.setCapability(13);
            bg_.addChild(og_);
            
            // This flag is set last, after every plane and point exists, because
            // updateControlPoints tests it before touching any of these fields.
            initDone_ = true;
    	}		
	}    
	
	@Override
	protected void updateControlPoints()
	{	
		// Until initOsteotomy has run the control point fields are null, so the method does
		// nothing.
		if(!initDone_) { return; }

		AnatomicLandmark front_left = actionController_.getLandmarkOfType(AnatomicLandmark.Type.INVERTED_L_1_LEFT);		
		AnatomicLandmark nerve_left = actionController_.getLandmarkOfType(AnatomicLandmark.Type.INVERTED_L_2_LEFT);
		AnatomicLandmark lower_left = actionController_.getLandmarkOfType(AnatomicLandmark.Type.INVERTED_L_3_LEFT);
		
		AnatomicLandmark front_right = actionController_.getLandmarkOfType(AnatomicLandmark.Type.INVERTED_L_1_RIGHT);		
		AnatomicLandmark nerve_right = actionController_.getLandmarkOfType(AnatomicLandmark.Type.INVERTED_L_2_RIGHT);
		AnatomicLandmark lower_right = actionController_.getLandmarkOfType(AnatomicLandmark.Type.INVERTED_L_3_RIGHT);
		
		// A side counts as placeable only when all three of its landmarks have a point; with any
		// one missing, neither side is seeded.
		boolean canInitLeftSide = 
				nerve_left.getPoint() != null &&
			    lower_left.getPoint() != null &&
			    front_left.getPoint() != null;
		
		boolean canInitRightSide = 
				nerve_right.getPoint() != null &&
			    lower_right.getPoint() != null &&
			    front_right.getPoint() != null;
		

		// Both sides are seeded together and the reset flag is cleared afterwards. Later calls
		// therefore leave points the user has dragged in place until needToResetControlPoints_ is
		// set true again. updatePlanes runs after both sides so that the four planes read the new
		// corners.
		if(canInitLeftSide && canInitRightSide && needToResetControlPoints_)
		{
			updateLeftSide();
			updateRightSide();
			updatePlanes();
			
			needToResetControlPoints_ = false;
		}
	}	
	
	/**
	 * Places the six left control points from the three left landmarks in head-oriented root
	 * space. Every point is the nerve landmark plus a scaled direction plus or minus 15 times the
	 * plane normal N. This gives each pair a separation of 30 times the length of N across the
	 * landmark plane.
	 */
	private void updateLeftSide()
	{
        AnatomicLandmark front = actionController_.getLandmarkOfType(AnatomicLandmark.Type.INVERTED_L_1_LEFT);		
        AnatomicLandmark nerve = actionController_.getLandmarkOfType(AnatomicLandmark.Type.INVERTED_L_2_LEFT);
        AnatomicLandmark lower = actionController_.getLandmarkOfType(AnatomicLandmark.Type.INVERTED_L_3_LEFT);
        
        Point3d front_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(front);
        Point3d nerve_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(nerve);
        Point3d lower_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(lower);

        // The normal comes from the lower, nerve and front landmarks in that order. The right side
        // passes the same landmarks in the reverse order, so a change to one side's order must be
        // matched on the other.
        Vector3f N = SurgeryMath.getPlaneNormal(lower_InHeadOrientation, nerve_InHeadOrientation, front_InHeadOrientation);        
        
        // N_out and N_in are opposite offsets of 15 times N. With N = (0,0,1) and the nerve at the
        // origin, the nerve pair lands at (0,0,15) and (0,0,-15).
        Vector3d N_out = new Vector3d(N);
        N_out.scale(15.0);        
        Vector3d N_in = new Vector3d(N);
        N_in.scale(-15.0);
        Vector3d temp = new Vector3d(nerve_InHeadOrientation);

        temp.add(N_out);
        nerve_in_L_.setControlPoint(temp);
        temp = new Vector3d(nerve_InHeadOrientation);
        temp.add(N_in);
        nerve_out_L_.setControlPoint(temp);        
        
        /* lowest point*/
        Vector3d dir = new Vector3d(lower_InHeadOrientation);
        // Extends the nerve-to-lower segment by half again. With the nerve at (0,0,0) and the
        // lower landmark at (0,-10,0), dir is (0,-15,0), so the lower pair sits 15 units from the
        // nerve, past the landmark.
        dir.sub(nerve_InHeadOrientation);
        dir.scale(1.5);
        Vector3d lowest_point = new Vector3d(nerve_InHeadOrientation);
        lowest_point.add(dir);
        /* add normals for 3D volume */
        lowest_point.add(N_out);
        lower_in_L_.setControlPoint(lowest_point);
        lowest_point = new Vector3d(nerve_InHeadOrientation);
        lowest_point.add(dir);
        lowest_point.add(N_in);
        lower_out_L_.setControlPoint(lowest_point);        
        
        /* highest point */
        dir = new Vector3d(front_InHeadOrientation);
        // The front side is extended by 1.4 rather than 1.5. A front landmark at (10,0,0) with the
        // nerve at the origin gives a front pair centred on (14,0,0).
        dir.sub(nerve_InHeadOrientation);
        dir.scale(1.4);
        Vector3d front_point = new Vector3d(nerve_InHeadOrientation);
        front_point.add(dir);
        front_point.add(N_out);        
        front_in_L_.setControlPoint(front_point);
        front_point = new Vector3d(nerve_InHeadOrientation);
        front_point.add(dir);
        front_point.add(N_in);
        front_out_L_.setControlPoint(front_point);        		
	}
	
	/**
	 * Mirrors updateLeftSide for the right landmarks, with the same 15 normal offset and the same
	 * 1.5 and 1.4 extension factors. Only the normal is built from the landmarks in the opposite
	 * order.
	 */
	private void updateRightSide()
	{
        AnatomicLandmark front = actionController_.getLandmarkOfType(AnatomicLandmark.Type.INVERTED_L_1_RIGHT);		
        AnatomicLandmark nerve = actionController_.getLandmarkOfType(AnatomicLandmark.Type.INVERTED_L_2_RIGHT);
        AnatomicLandmark lower = actionController_.getLandmarkOfType(AnatomicLandmark.Type.INVERTED_L_3_RIGHT);
        
        Point3d front_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(front);
        Point3d nerve_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(nerve);
        Point3d lower_InHeadOrientation = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(lower);

        // The order here is front, nerve, lower, the reverse of the left side.
        Vector3f N = SurgeryMath.getPlaneNormal(front_InHeadOrientation, nerve_InHeadOrientation, lower_InHeadOrientation);        
        
        Vector3d N_out = new Vector3d(N);
        N_out.scale(15.0);        
        Vector3d N_in = new Vector3d(N);
        N_in.scale(-15.0);
        Vector3d temp = new Vector3d(nerve_InHeadOrientation);

        temp.add(N_out);
        nerve_in_R_.setControlPoint(temp);
        temp = new Vector3d(nerve_InHeadOrientation);
        temp.add(N_in);
        nerve_out_R_.setControlPoint(temp);        
        
        /* lowest point*/
        Vector3d dir = new Vector3d(lower_InHeadOrientation);
        dir.sub(nerve_InHeadOrientation);
        dir.scale(1.5);
        Vector3d lowest_point = new Vector3d(nerve_InHeadOrientation);
        lowest_point.add(dir);
        /* add normals for 3D volume */
        lowest_point.add(N_out);
        lower_in_R_.setControlPoint(lowest_point);
        lowest_point = new Vector3d(nerve_InHeadOrientation);
        lowest_point.add(dir);
        lowest_point.add(N_in);
        lower_out_R_.setControlPoint(lowest_point);        
        
        /* highest point */
        dir = new Vector3d(front_InHeadOrientation);
        dir.sub(nerve_InHeadOrientation);
        dir.scale(1.4);
        Vector3d front_point = new Vector3d(nerve_InHeadOrientation);
        front_point.add(dir);
        front_point.add(N_out);        
        front_in_R_.setControlPoint(front_point);
        front_point = new Vector3d(nerve_InHeadOrientation);
        front_point.add(dir);
        front_point.add(N_in);
        front_out_R_.setControlPoint(front_point);        		
	}

	/**
	 * Every point on both sides is first deselected and the selection list cleared, so at most one
	 * pair, or one single point with Alt, stays selected. With value false, nothing is added and
	 * the call just clears the selection. selectedControlPoints_ receives whatever setSelected
	 * returns, not the field itself.
	 */
	@Override
	protected void updatePointSelection(final boolean value, final ControlPoint selectedPoint, final boolean isAltDown)
    {
        ControlPoint p = null;
        selectedControlPoints_.clear();
        
        /* deselect all right side */
        front_in_R_.setSelected(false);
        front_out_R_.setSelected(false);
        nerve_in_R_.setSelected(false);
        nerve_out_R_.setSelected(false);
        lower_in_R_.setSelected(false);
        lower_out_R_.setSelected(false);
        
        /* deselect all left side */
        front_in_L_.setSelected(false);
        front_out_L_.setSelected(false);
        nerve_in_L_.setSelected(false);
        nerve_out_L_.setSelected(false);
        lower_in_L_.setSelected(false);
        lower_out_L_.setSelected(false);        
        
        /* left side */
        if(isAltDown)
		{
        	// These checks are separate ifs rather than else-ifs, but the points are distinct
        	// objects, so at most one of them matches through equals.
        	if(selectedPoint.equals(front_in_L_))
        	{
                p = front_in_L_.setSelected(value);
                if(value)
                {
                	selectedControlPoints_.add(p);
                }        		
        	}
        	if(selectedPoint.equals(front_out_L_))
        	{
                p = front_out_L_.setSelected(value);
                if(value)
                {
                	selectedControlPoints_.add(p);                    	
                }        		
        	}
        	if(selectedPoint.equals(nerve_in_L_))
        	{
                p = nerve_in_L_.setSelected(value);
                if(value)
            	{
                	selectedControlPoints_.add(p);
            	}        		
        	}
        	if(selectedPoint.equals(nerve_out_L_))
        	{
                p = nerve_out_L_.setSelected(value);
                if(value)
            	{
                	selectedControlPoints_.add(p);         	
            	}        		
        	}
        	if(selectedPoint.equals(lower_in_L_))
        	{
                p = lower_in_L_.setSelected(value);
                if(value)
            	{
                	selectedControlPoints_.add(p);
            	}        		
        	}
        	if(selectedPoint.equals(lower_out_L_))
        	{
                p = lower_out_L_.setSelected(value);
                if(value)
            	{
                	selectedControlPoints_.add(p);        
            	}        		
        	}
		}
        else
		{
        	/* front */
        	if(selectedPoint.equals(front_in_L_) || selectedPoint.equals(front_out_L_))
        	{
                p = front_in_L_.setSelected(value);
                if(value)
                {
                	selectedControlPoints_.add(p);
                }                     	
                p = front_out_L_.setSelected(value);
                if(value)
                {
                	selectedControlPoints_.add(p);
                }    
        	}

        	/* nerve */
        	if(selectedPoint.equals(nerve_in_L_) || selectedPoint.equals(nerve_out_L_))
        	{
                p = nerve_in_L_.setSelected(value);
                if(value)
                {
                	selectedControlPoints_.add(p);
                }                     	
                p = nerve_out_L_.setSelected(value);
                if(value)
                {
                	selectedControlPoints_.add(p);
                }    
        	}
        	
        	/* lower */
        	if(selectedPoint.equals(lower_in_L_) || selectedPoint.equals(lower_out_L_))
        	{
                p = lower_in_L_.setSelected(value);
                if(value)
                {
                	selectedControlPoints_.add(p);
                }                     	
                p = lower_out_L_.setSelected(value);
                if(value)
                {
                	selectedControlPoints_.add(p);
                }    
        	}        	
		}

        /* right side */
        if(isAltDown)
		{
        	if(selectedPoint.equals(front_in_R_))
        	{
                p = front_in_R_.setSelected(value);
                if(value)
                {
                	selectedControlPoints_.add(p);
                }        		
        	}
        	if(selectedPoint.equals(front_out_R_))
        	{
                p = front_out_R_.setSelected(value);
                if(value)
                {
                	selectedControlPoints_.add(p);                    	
                }        		
        	}
        	if(selectedPoint.equals(nerve_in_R_))
        	{
                p = nerve_in_R_.setSelected(value);
                if(value)
            	{
                	selectedControlPoints_.add(p);
            	}        		
        	}
        	if(selectedPoint.equals(nerve_out_R_))
        	{
                p = nerve_out_R_.setSelected(value);
                if(value)
            	{
                	selectedControlPoints_.add(p);         	
            	}        		
        	}
        	if(selectedPoint.equals(lower_in_R_))
        	{
                p = lower_in_R_.setSelected(value);
                if(value)
            	{
                	selectedControlPoints_.add(p);
            	}        		
        	}
        	if(selectedPoint.equals(lower_out_R_))
        	{
                p = lower_out_R_.setSelected(value);
                if(value)
            	{
                	selectedControlPoints_.add(p);        
            	}        		
        	}
		}
        else
		{
        	/* front */
        	if(selectedPoint.equals(front_in_R_) || selectedPoint.equals(front_out_R_))
        	{
                p = front_in_R_.setSelected(value);
                if(value)
                {
                	selectedControlPoints_.add(p);
                }                     	
                p = front_out_R_.setSelected(value);
                if(value)
                {
                	selectedControlPoints_.add(p);
                }    
        	}

        	/* nerve */
        	if(selectedPoint.equals(nerve_in_R_) || selectedPoint.equals(nerve_out_R_))
        	{
                p = nerve_in_R_.setSelected(value);
                if(value)
                {
                	selectedControlPoints_.add(p);
                }                     	
                p = nerve_out_R_.setSelected(value);
                if(value)
                {
                	selectedControlPoints_.add(p);
                }    
        	}
        	
        	/* lower */
        	if(selectedPoint.equals(lower_in_R_) || selectedPoint.equals(lower_out_R_))
        	{
                p = lower_in_R_.setSelected(value);
                if(value)
                {
                	selectedControlPoints_.add(p);
                }                     	
                p = lower_out_R_.setSelected(value);
                if(value)
                {
                	selectedControlPoints_.add(p);
                }    
        	}        	
		}
    }	

	/**
	 * Pushes the current control point positions into the four plane models. Each plane takes two
	 * in/out pairs as its corners, and the nerve pair is shared by both planes of a side so that
	 * they stay joined at that edge. This is called after seeding and presumably after a point
	 * moves.
	 */
	@Override
	protected void updatePlanes()
	{
		// The corner order is in, out, in, out across the two pairs, so the out points of both
		// pairs land in the same argument positions.
		plane_L1_.updateCoords(			
				lower_in_L_.getControlPoint(), 
				lower_out_L_.getControlPoint(), 
				nerve_in_L_.getControlPoint(), 
				nerve_out_L_.getControlPoint());
		
		plane_L2_.updateCoords(			
				nerve_in_L_.getControlPoint(), 
				nerve_out_L_.getControlPoint(), 
				front_in_L_.getControlPoint(), 
				front_out_L_.getControlPoint());
		
		plane_R1_.updateCoords(
				lower_in_R_.getControlPoint(), 
				lower_out_R_.getControlPoint(), 
				nerve_in_R_.getControlPoint(), 
				nerve_out_R_.getControlPoint());
		
		plane_R2_.updateCoords(
				nerve_in_R_.getControlPoint(), 
				nerve_out_R_.getControlPoint(), 
				front_in_R_.getControlPoint(), 
				front_out_R_.getControlPoint());
	}

	/**
	 * This osteotomy always reports -1 for any root landmark, whatever its position.
	 */
	@Override
	protected double getRootPointMinimumDistanceToOsteotomyPlanes(final AnatomicLandmark root)
	{
		return -1.0d;
	}
	
	
	/**
	 * The null checks let this run before initOsteotomy, when no planes exist yet.
	 */
	public void resetPlaneColors()
	{
	    if(plane_L1_ != null) plane_L1_.setColor(Color.RED);
	    if(plane_L2_ != null) plane_L2_.setColor(Color.RED);	    
	    if(plane_R1_ != null) plane_R1_.setColor(Color.RED);
	    if(plane_R2_ != null) plane_R2_.setColor(Color.RED);	    
	}


	/**
	 * Splits sourceSegment with the current control points and returns the piece the code calls
	 * mandible_mid, or null when a split does not yield exactly two segments. Progress advances by
	 * progress_step after each of up to five splits. progress is a copy, so the caller's value is
	 * not updated. Only some in/out corners are read, because three points define each cutting
	 * plane.
	 */
	public CBoneSegment doCuts(final CBoneSegment sourceSegment, final ArrayList<CBoneSegment> resultSegments, final ArrayList<CBoneSegment> selectedSegments, final RendererPanelRT rendererPanelRT, final TreeTransferHandler treeTransferHandler, final RxProgressMonitor pm, int progress, final int progress_step) 
	{	    
	    if(pm != null) pm.setNote("Inverted L in progress");
	    /* transform control points to voxel space */	    
	    Vector3d front_out_L = cephContainer_.getWorldPointAsVoxelPoint(front_out_L_.getControlPoint());
	    Vector3d front_in_L = cephContainer_.getWorldPointAsVoxelPoint(front_in_L_.getControlPoint());
	    
	    Vector3d nerve_out_L = cephContainer_.getWorldPointAsVoxelPoint(nerve_out_L_.getControlPoint());
	    Vector3d nerve_in_L = cephContainer_.getWorldPointAsVoxelPoint(nerve_in_L_.getControlPoint());
	    
	    Vector3d lower_out_L = cephContainer_.getWorldPointAsVoxelPoint(lower_out_L_.getControlPoint());
	    
	    Vector3d front_out_R = cephContainer_.getWorldPointAsVoxelPoint(front_out_R_.getControlPoint());
	    Vector3d front_in_R = cephContainer_.getWorldPointAsVoxelPoint(front_in_R_.getControlPoint());
	    
	    Vector3d nerve_out_R = cephContainer_.getWorldPointAsVoxelPoint(nerve_out_R_.getControlPoint());
	    Vector3d nerve_in_R = cephContainer_.getWorldPointAsVoxelPoint(nerve_in_R_.getControlPoint());
	    
	    Vector3d lower_in_R = cephContainer_.getWorldPointAsVoxelPoint(lower_in_R_.getControlPoint());
	    
	    /* calculate mid point on x */
	    Vector3d temp = new Vector3d(front_in_L);
	    temp.sub(front_in_R);
	    temp.scale(0.5);
	    Vector3d mid = new Vector3d(front_in_R);
	    mid.add(new Vector3d(temp));
        
	    int minX, maxX, minY, maxY, minZ, maxZ;
	    
	    /* full range */
	    minX = minY = minZ = maxX = maxY = maxZ = -1; 
	    // One splitter instance receives all four plane sets before any result is read, so
	    // get_data_a and get_data_b are read only after the fourth split.
	    ThreadedVolumeSplitter splitter = new ThreadedVolumeSplitter(sourceSegment, minX, minY, minZ, maxX, maxY, maxZ);
	    ArrayList<SurgeryOperators.Plane3D> planes = new ArrayList<SurgeryOperators.Plane3D>();
	    /* cut1 - left mid */
	    SurgeryOperators.Plane3D plane = getPlane(front_out_L, nerve_out_L, nerve_in_L);
	    planes.add(plane);
	    /* left, nerve side */
	    plane = getPlane(nerve_in_L, nerve_out_L, lower_out_L);
	    planes.add(plane);
	    /* split along the mid plane */
	    plane = new SurgeryOperators.Plane3D(new Vector3d(-1.0, 0.0, 0.0), mid);
	    planes.add(plane);
	    /* execute multicut */
	    splitter.split(planes);
    	if(pm != null)
    	{
            progress+=progress_step;  
    		pm.setProgress(progress);
    	}	    	    	
	    /* cut2 - left front */
	    planes.clear();
	    
	    // normal_up is the normal of the plane through the front_out, nerve_out and nerve_in
	    // points. Adding it to front_out_L gives a third point off that plane, so the plane
	    // through front_in_L, temp and front_out_L contains the front edge and stands
	    // perpendicular to that plane.
	    Vector3d normal_up = SurgeryMath.getPlaneNormal(front_out_L, nerve_out_L, nerve_in_L);
	    temp = new Vector3d(front_out_L);
	    temp.add(normal_up);
	    plane = getPlane(front_in_L, temp, front_out_L);
	    planes.add(plane);
	    
	    plane = new SurgeryOperators.Plane3D(new Vector3d(-1.0, 0.0, 0.0), mid);
	    planes.add(plane);	    	    
	    /* execute multicut */
	    splitter.split(planes);
    	if(pm != null)
    	{
            progress+=progress_step;  
    		pm.setProgress(progress);
    	}	    	    	    	    
	    /* cut3 - right mid */
	    planes.clear();	    
	    
	    // The right cuts pass their points in a different order from the left ones and pair them
	    // with a +x mid-plane normal. Keep the orders as they are, because the direction of each
	    // plane depends on them.
	    plane = getPlane(nerve_out_R, nerve_in_R, lower_in_R);	    
	    planes.add(plane);
	    plane = getPlane(nerve_out_R, front_out_R, front_in_R);	    
	    planes.add(plane);
	    
	    plane = new SurgeryOperators.Plane3D(new Vector3d(1.0, 0.0, 0.0), mid);
	    planes.add(plane);	    
	    
	    /* execute multicut */
	    splitter.split(planes);
    	if(pm != null)
    	{
            progress+=progress_step;  
    		pm.setProgress(progress);
    	}	    	    	    	    
	    /* cut4 - right front */
	    planes.clear();
	    
	    // The same perpendicular front plane is built for the right side, with normal_up taken
	    // from the front_out, front_in and nerve_in points.
	    normal_up = SurgeryMath.getPlaneNormal(front_out_R, front_in_R, nerve_in_R);
	    temp = new Vector3d(front_out_R);
	    temp.add(normal_up);
	    plane = getPlane(front_in_R, front_out_R, temp);
	    planes.add(plane);    	            	    	            	
	    
	    plane = new SurgeryOperators.Plane3D(new Vector3d(1.0, 0.0, 0.0), mid);
	    planes.add(plane);	    	    	    	    
	    /* execute multicut */
	    splitter.split(planes);
    	if(pm != null)
    	{
            progress+=progress_step;  
    		pm.setProgress(progress);
    	}	    	    	    
	    // planes is cleared before it is reused in the final split, so the mid plane added there
	    // is the only plane applied.
	    planes.clear();
	                
        /* get resulting data */
	    short[][] data_a = splitter.get_data_a();
	    short[][] data_b = splitter.get_data_b();
               
        // This yields two segments from the two data halves; any other count skips all later
        // splitting and typing, and the method returns null.
        ArrayList<CBoneSegment> newSegments = createSegmentsAndRemoveParentFromView(sourceSegment, rendererPanelRT, data_a, data_b);        

        CBoneSegment mandible_mid = null;
        CBoneSegment ramus_left = null;
        CBoneSegment ramus_right = null;
        
        // The first new segment is taken as mandible_mid, and the second is split again by a fresh
        // splitter using only the -x mid plane.
        if(newSegments != null && newSegments.size() == 2)
    	{
        	mandible_mid = newSegments.get(0);
        	mandible_mid.setType(8);

        	CBoneSegment newSourceSegment = newSegments.get(1);
            splitter = new ThreadedVolumeSplitter(newSourceSegment, minX, minY, minZ, maxX, maxY, maxZ);
            plane = new SurgeryOperators.Plane3D(new Vector3d(-1.0, 0.0, 0.0), mid);
            planes.add(plane);
            /* execute multicut */
            splitter.split(planes);
            if(pm != null)
            {
                progress+=progress_step;  
                pm.setProgress(progress);
            }           
            planes.clear();
            data_a = splitter.get_data_a();
            data_b = splitter.get_data_b();
            newSegments = createSegmentsAndRemoveParentFromView(newSourceSegment, rendererPanelRT, data_a, data_b);        
                    
        	// Only when this second split also gives exactly two segments are the pieces typed and
        	// moved under the segment returned by getSpecificSegment(7). Otherwise
        	// newSourceSegment stays in place and both ramus fields remain null.
        	if(newSegments != null && newSegments.size() == 2)
        	{
        		ramus_left = newSegments.get(0);
        		ramus_left.setType(12);
        		
        		ramus_right = newSegments.get(1);
        		ramus_right.setType(15);

                // Both pieces are reparented before the intermediate segment is cleared and
                // removed, because they were created from it.
                CBoneSegment mandible = cephContainer_.getSpecificSegment(7);
        		changeSegmentParent(ramus_left, mandible, treeTransferHandler);
        		changeSegmentParent(ramus_right, mandible, treeTransferHandler);
        		
                /* remove unused segment from 3D view and data */
        		newSourceSegment.resetListeners();
        		// The intermediate segment's listeners and image data are dropped, its status is
        		// set and it is detached from its parent. It is therefore not kept as a visible
        		// result.
        		newSourceSegment.resetImageData();
                newSourceSegment.getImageInfo().setStatus(3);  	
        		/* remove from scene graph */
                mandible.removeChild(newSourceSegment);	        		
        	}
    	}        
        
        // Each piece that exists is added to resultSegments and given the landmarks assigned to
        // its target. The order is ramus_left, ramus_right, then mandible_mid.
        if(ramus_left != null)
        {
        	resultSegments.add(ramus_left);
        	moveLandmarksToPreassignedTarget(ramus_left, 19);      	
        }
        if(ramus_right != null)
        {
        	resultSegments.add(ramus_right);
        	moveLandmarksToPreassignedTarget(ramus_right, 18);        	
        }
        // Only mandible_mid is added to the selection and receives the surface overlays of
        // sourceSegment, and it is the value returned.
        if(mandible_mid != null)
        {
        	resultSegments.add(mandible_mid);
        	/* select newly created segment */
        	selectedSegments.add(mandible_mid);
        	handleSegmentCSurfaceOverlays(sourceSegment, rendererPanelRT, mandible_mid, null);
    		moveLandmarksToPreassignedTarget(mandible_mid, 20);
    		return mandible_mid;
        }
        return null;
	}


	/**
	 * The count matches the five progress steps doCuts can take: four multi-plane splits plus the
	 * final mid-plane split.
	 */
	@Override
	protected int getNumberOfCuts() 
	{
		return 5;
	}
}
