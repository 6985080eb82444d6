/*
 * Computes the outline and plane geometry for a dental splint preview and builds the final splint
 * model from it. Six user-picked points go in through initSplintShape, which sets each plane's
 * orientation and center, builds a dental-arch curve from three points per jaw, and offsets that
 * curve into a closed ring of 22 outline control points. Those points and the densely sampled
 * outline path are then projected onto the upper and lower planes and pushed into the shared
 * SplintShape, which renders the preview. Edits to control points, hole positions or plane
 * transforms call back into updateSplintShape so the projected arrays and the preview stay in
 * step. generateSplintModel hands the projected paths, normals and holes to GuideCreation on a
 * worker thread and shows the result.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.JButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import renvitec.tools.CardinalSpline;

import torrotor.implant.SurfaceOverlayModel;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.ui.GuideCreation;

import sellemex.math.RxMatrixUtils;
import sellemex.spline.SplineFactory;
import sellemex.tools.SurgeryOperators;

/**
 * Responsible for calculating the bounds, control and spline coordinates
 * required to display the Dental Splint preview shape.
 *
 */
public class SplintCreation {
	
    //The upper model and lower model
    private ArrayList<SurfaceOverlayModel> upperModels_;
    /**
     * Both model lists are stored by reference, not copied, and are read only when
     * generateSplintModel builds the controlled overlays.
     */
    private ArrayList<SurfaceOverlayModel> lowerModels_;
    
    //The renderable preview shape of the splint
    private SplintShape splintPreviewShapeBg_;
    //environment (SplintShape) coordinates of the splint planes
    private Transform3D upperPlaneTransform_,lowerPlaneTransform_;
    //environment coordinates of the planes
    private Point3f upperCenter_, lowerCenter_;

    /**
     * Flat x,y,z arrays of the seven arch points that feed the Catmull-Rom curve: right end, right
     * mid, right upper, front, left upper, left mid, left end.
     */
    private double[] upperOcclusionPoints_, lowerOcclusionPoints_;
    private double[] upperOcclusionPointsOnPlane_,lowerOcclusionPointsOnPlane_;
    /**
     * Dense arch curves in the same flat x,y,z layout, as returned by
     * SplineFactory.createCatmullRom.
     */
    private double[] upperOcclusionPath_, lowerOcclusionPath_;
    private double[] upperOcclusionPathOnPlane_, lowerOcclusionPathOnPlane_;
    /**
     * 66 doubles each, meaning 22 control points forming a closed ring. These are edited in place
     * by updateOutlineSpline and re-projected by updateCoordinates.
     */
    private double[] upperOutlineControlPoints_,lowerOutlineControlPoints_;
    private double[] upperControlPointsOnPlane_,lowerControlPointsOnPlane_;
    /**
     * Outline sampled by CardinalSpline.createContour at splineStep_; this is the source that
     * updateCoordinates projects onto each plane.
     */
    private Point3d[] upperOutlineSplinePath_, lowerOutlineSplinePath_;
    /**
     * Projected outline paths in flat float x,y,z form, passed to SplintShape and to the model
     * generator.
     */
    private float[] upperSplinePathOnPlane_, lowerSplinePathOnPlane_;
    
    /**
     * Sampling step passed to CardinalSpline.createContour whenever an outline is rebuilt.
     */
    private double splineStep_ = 0.1;
    int controlPointCount_ = 20;
    
    //corners of the upper and lower planes
    private Vector3f[] upperCorners_ = new Vector3f[4];
    /**
     * Corner 0 of each array is also used as the point on the plane in every projection, so it
     * must be set before updateCoordinates or updateHoles runs.
     */
    private Vector3f[] lowerCorners_ = new Vector3f[4];
    //normal of the splint plane
    private Vector3f splineN_ = new Vector3f();
    //normal of the upper teeth plane
    private Vector3f upperN_ = new Vector3f();
    //normal of the lower teeth plane
    private Vector3f lowerN_ = new Vector3f(); 
    //the factor to be added to the contour of the splint
    public static float looseness_ = 0.13f;

    //the coordinates of the holes
	private HashMap<Integer, Point3d> holes_;

    /**
     * Creates the splint calculation for the given models
     * @param upperModels
     * @param lowerModels
     */
    public SplintCreation(ArrayList<SurfaceOverlayModel> upperModels, ArrayList<SurfaceOverlayModel> lowerModels){
    	// The preview shape is created once here and shared by every later update, so callers
    	// holding it from getSplintPreviewBranchGroup see all changes.
    	upperModels_ = upperModels;
    	lowerModels_ = lowerModels;
    	splintPreviewShapeBg_ = new SplintShape(false);
    	
    }

    /**
     * Update the centers of the upper and lower planes
     * @param upperCenter
     * @param lowerCenter
     */
     public void updateSplintShape(Point3d upperCenter, Point3d lowerCenter){
        
    	// Narrowing to Point3f drops double precision; updatePlanes reads these centers, so they
    	// must be set before the first updatePlanes call.
    	upperCenter_ = new Point3f(upperCenter);
    	lowerCenter_ = new Point3f(lowerCenter);
    	
    }
    
    
    /**
     * Both transforms are copied, so later changes by the caller do not affect the stored ones.
     * The getters, however, return the stored instances themselves.
     */
    public void setPlaneTransforms(Transform3D tfxUpper, Transform3D tfxLower){
        upperPlaneTransform_ = new Transform3D(tfxUpper);
        lowerPlaneTransform_ = new Transform3D(tfxLower);
    }

    public Transform3D getUpperPlaneTransform(){
        return upperPlaneTransform_;
    }

    public Transform3D getLowerPlaneTransform(){
        return lowerPlaneTransform_;
    }

    public SplintShape getSplintPreviewBranchGroup(){
        return  splintPreviewShapeBg_;
    }
    
    /**
     * Returns a fresh copy each time, so callers can modify the result without moving the stored
     * center.
     */
    public Point3d getUpperCenter(){
    	return new Point3d(upperCenter_);
    }
    
    public Point3d getLowerCenter(){
    	return new Point3d(lowerCenter_);
    }
    
    public void setColor(Color color){
    	splintPreviewShapeBg_.setColor(color);
    }
    
    /**
     * Each hole gets a new id and a matrix that turns +Y toward the current upper normal, with its
     * translation set to the given point. The point is stored unprojected; it is moved onto the
     * upper plane only at the next updateHoles call.
     */
    public void addHole(Point3d p){
    	//get rotation of upper plane
    	if(holes_ == null)holes_ = new HashMap<Integer, Point3d>();
    	Matrix4d rotation = SurgeryMath.findRotationMatrixToAlignVectorAtoVectorB(new Vector3f(0f,1f,0f), upperN_);
    	Integer id = SurgeryOperators.getNewId();
    	Point3d hole = new Point3d(p);
    	rotation.setTranslation(new Vector3d(hole));
		splintPreviewShapeBg_.addHole(id, rotation);
		holes_.put(id, hole);
    }
    
    public void removeHole(int id){
    	// An id of -1 or an id with no stored point is ignored, so repeated removals are harmless.
    	if(id == -1 || holes_.get(id) == null)return;
    	holes_.remove(id);
    	splintPreviewShapeBg_.removeHole(id);
    }
    
    /**
     * Returns the live map, not a copy. The map is null until the first addHole call, and
     * updateHoles rewrites its points in place.
     */
    public HashMap<Integer, Point3d> getHoles(){
    	return holes_;
    }
    
    /**
     * looseness_ is static, so this setting is shared by every SplintCreation instance.
     */
    public void setLooseness(float looseness){
    	looseness_ = looseness;
    }

    public float getLooseness(){
    	return looseness_;
    }

    /**
     * These return the plane-projected arrays, not the raw control points that updateOutlineSpline
     * edits. They stay null until updateCoordinates has run for that jaw.
     */
    public double[] getUpperOutlineControlPoints(){
    	return upperControlPointsOnPlane_;
    }
    
    public double[] getLowerOutlineControlPoints(){
    	return lowerControlPointsOnPlane_;
    }
    
    public float[] getUpperCoords(){
    	return upperSplinePathOnPlane_;
    }
    
    public float[] getLowerCoords(){
    	return lowerSplinePathOnPlane_;
    }
    
    public double[] getUpperOcclusionPath(){
    	return upperOcclusionPathOnPlane_;
    }

    public double[] getUpperOcclusionPoints(){
    	return upperOcclusionPointsOnPlane_;
    }
    
    public double[] getLowerOcclusionPath(){
    	return lowerOcclusionPathOnPlane_;
    }

    public double[] getLowerOcclusionPoints(){
    	return lowerOcclusionPointsOnPlane_;
    }

    /**
     * Argument order is left, right, front for each jaw. The planes are updated first so that
     * corners and normals exist, and updatePlanes reads upperCenter_ and lowerCenter_, so the
     * centers must already be set.
     */
    public void initSplintOutline( Transform3D initUpperTransform, Transform3D initLowerTransform, Point3d upperLeft, Point3d upperRight,
    		Point3d upperFront, Point3d lowerLeft, Point3d lowerRight, Point3d lowerFront){
    	
    	//set Upper and Lower planes
        updatePlanes(initUpperTransform, initLowerTransform);
        
        // 21 doubles hold the seven arch points filled in by getDentalArchSplinePath.
        upperOcclusionPoints_ = new double[21];
        upperOcclusionPath_ = getDentalArchSplinePath(upperLeft, upperRight, upperFront, upperOcclusionPoints_); 
        
        // The normal computed here also becomes splineN_ until the next updatePlanes call
        // overwrites it with the averaged-plane normal.
        Vector3d normal = new Vector3d(SurgeryMath.getPlaneNormal(upperRight, upperFront, upperLeft));
        splineN_.set((float)normal.x, (float)normal.y, (float)normal.z);
        upperOutlineControlPoints_ = createOutlineControlPoints(upperOcclusionPath_,normal);
        // The cardinal spline with tension 0.5 is closed, so the 22 control points form a loop,
        // and createContour then resamples that loop at splineStep_.
        Point3d[] outlineSplinePoints = CardinalSpline.cardinalSpline(upperOutlineControlPoints_, 0.5, true);
        upperOutlineSplinePath_ = CardinalSpline.createContour(outlineSplinePoints, splineStep_, true);
        
        // The lower jaw follows the same steps as the upper one, using its own three occlusion
        // points.
        lowerOcclusionPoints_ = new double[21];
        lowerOcclusionPath_ = getDentalArchSplinePath(lowerLeft, lowerRight, lowerFront, lowerOcclusionPoints_);        
        
        Vector3d normal1 = new Vector3d(SurgeryMath.getPlaneNormal(upperRight, upperFront, upperLeft));
        lowerOutlineControlPoints_ = createOutlineControlPoints(lowerOcclusionPath_,normal1);
        Point3d[] outlineSplinePoints1 = CardinalSpline.cardinalSpline(lowerOutlineControlPoints_, 0.5, true);
        lowerOutlineSplinePath_ = CardinalSpline.createContour(outlineSplinePoints1, splineStep_, true);
        
    }  
    
    /**
     * Builds seven arch points from the left, right and front points and fills occlusionPoints,
     * which needs at least 21 slots. The curve runs right to front to left. Example: with
     * L=(-20,0,0), R=(20,0,0), F=(0,40,0), the base center is (0,0,0), the mid center (0,16,0) and
     * the upper center (0,32,0). The mid points are then (±17,16,0) and the upper points
     * (±11,32,0).
     */
    private double[] getDentalArchSplinePath(Point3d occL, Point3d occR, Point3d occF,double[] occlusionPoints){
        
        // LtoR is half the left-to-right vector, so adding it to occL gives the midpoint between
        // the two end points.
        Vector3d LtoR = new Vector3d(occR);
        LtoR.sub(occL);
        LtoR.scale(0.5);
        
        Point3d centerLow = new Point3d(occL);
        centerLow.add(LtoR);
        
        // The mid center sits 40% of the way from the base center toward the front point, and the
        // upper center sits 80% of the way.
        Vector3d dir = new Vector3d(occF);
        dir.sub(centerLow);
        dir.scale(0.4);
        
        Point3d centerMid = new Point3d(centerLow);
        centerMid.add(dir);
        
        dir = new Vector3d(occF);
        dir.sub(centerLow);
        dir.scale(0.8);
        
        Point3d centerUpper = new Point3d(centerLow);
        centerUpper.add(dir);
        
        // The mid pair is spread by 0.85 of the half-width, and the pair nearer the front by 0.55,
        // which narrows the arch toward the front point.
        dir = new Vector3d(LtoR);
        dir.scale(0.85);
        
        Point3d newRMid = new Point3d(centerMid);        
        newRMid.add(dir);        
        dir.scale(-1);        
        Point3d newLMid = new Point3d(centerMid);
        newLMid.add(dir);
        
        dir = new Vector3d(LtoR);
        dir.scale(0.55);
        
        Point3d newRUpper = new Point3d(centerUpper);
        newRUpper.add(dir);
        dir.scale(-1);    
        Point3d newLUpper = new Point3d(centerUpper);
        newLUpper.add(dir);
        
        // The order is right end, right mid, right upper, front, left upper, left mid, left end.
        // createOutlineControlPoints depends on this order for which side it treats as the start
        // and which as the end.
        occlusionPoints[0] = occR.x; occlusionPoints[1] = occR.y; occlusionPoints[2] = occR.z;
        occlusionPoints[3] = newRMid.x; occlusionPoints[4] = newRMid.y; occlusionPoints[5] = newRMid.z;
        occlusionPoints[6] = newRUpper.x; occlusionPoints[7] = newRUpper.y; occlusionPoints[8] = newRUpper.z;
        occlusionPoints[9] = occF.x; occlusionPoints[10] = occF.y; occlusionPoints[11] = occF.z;
        occlusionPoints[12] = newLUpper.x; occlusionPoints[13] = newLUpper.y; occlusionPoints[14] = newLUpper.z;
        occlusionPoints[15] = newLMid.x; occlusionPoints[16] = newLMid.y; occlusionPoints[17] = newLMid.z;
        occlusionPoints[18] = occL.x; occlusionPoints[19] = occL.y; occlusionPoints[20] = occL.z;
        
        // Only the returned curve is used afterwards; occlusionPoints stays filled as a side
        // output.
        double[] spline = SplineFactory.createCatmullRom(occlusionPoints, 10);
        
        return spline;
                
    }
    
    /**
     * Turns an arch curve into 22 ring control points, 66 doubles in all. The curve must have at
     * least 58 points, because samples are taken at indices 0, 7, …, 56, the tangent at 56 reads
     * index 57, and the last point is also used.
     */
    private double[] createOutlineControlPoints(double[] occlusionSpline, Vector3d occlusionPlaneNormal){
        
        // Unpacks the flat x,y,z array into points; any trailing values that do not make a full
        // triple are ignored by the integer division.
        Point3d[] occlusionSplinePoints = new Point3d[occlusionSpline.length/3];
        for(int i=0;i<occlusionSpline.length/3;i++){
            occlusionSplinePoints[i] = new Point3d(occlusionSpline[3*i], occlusionSpline[3*i+1], occlusionSpline[3*i+2]);
        }
        
        // Ten samples are taken: the first point, every seventh point from 7 to 56, and the last
        // point.
        Point3d[] occlusionSplineSamplePoints = new Point3d[10];
        int i=0, step=7;
        occlusionSplineSamplePoints[0] = new Point3d(occlusionSplinePoints[i]); i++;        
        occlusionSplineSamplePoints[1] = new Point3d(occlusionSplinePoints[i*step]); i++;
        occlusionSplineSamplePoints[2] = new Point3d(occlusionSplinePoints[i*step]); i++;
        occlusionSplineSamplePoints[3] = new Point3d(occlusionSplinePoints[i*step]); i++;
        occlusionSplineSamplePoints[4] = new Point3d(occlusionSplinePoints[i*step]); i++;
        occlusionSplineSamplePoints[5] = new Point3d(occlusionSplinePoints[i*step]); i++;
        occlusionSplineSamplePoints[6] = new Point3d(occlusionSplinePoints[i*step]); i++;
        occlusionSplineSamplePoints[7] = new Point3d(occlusionSplinePoints[i*step]); i++;
        occlusionSplineSamplePoints[8] = new Point3d(occlusionSplinePoints[i*step]); 
        occlusionSplineSamplePoints[9] = new Point3d(occlusionSplinePoints[occlusionSplinePoints.length-1]);
        
        // Each direction is the current point minus the next one, so it points back toward the
        // start of the curve. This sign fixes which side each cross product below lands on.
        Vector3d dir[] = new Vector3d[10];
        i=0;
        dir[0] = new Vector3d(occlusionSplinePoints[0]); dir[0].sub(occlusionSplinePoints[1]); i++;
        dir[1] = new Vector3d(occlusionSplinePoints[i*step] ); dir[1].sub(occlusionSplinePoints[i*step+1]); i++;
        dir[2] = new Vector3d(occlusionSplinePoints[i*step] ); dir[2].sub(occlusionSplinePoints[i*step+1]); i++;
        dir[3] = new Vector3d(occlusionSplinePoints[i*step] ); dir[3].sub(occlusionSplinePoints[i*step+1]); i++;
        dir[4] = new Vector3d(occlusionSplinePoints[i*step] ); dir[4].sub(occlusionSplinePoints[i*step+1]); i++;
        dir[5] = new Vector3d(occlusionSplinePoints[i*step] ); dir[5].sub(occlusionSplinePoints[i*step+1]); i++;
        dir[6] = new Vector3d(occlusionSplinePoints[i*step] ); dir[6].sub(occlusionSplinePoints[i*step+1]); i++;
        dir[7] = new Vector3d(occlusionSplinePoints[i*step] ); dir[7].sub(occlusionSplinePoints[i*step+1]); i++;
        dir[8] = new Vector3d(occlusionSplinePoints[i*step] ); dir[8].sub(occlusionSplinePoints[i*step+1]);
        dir[9] = new Vector3d(occlusionSplinePoints[occlusionSplinePoints.length-2] ); dir[9].sub(occlusionSplinePoints[occlusionSplinePoints.length-1]);
        
        // The curve is offset 5 units to one side and 10 units to the other.
        double widthOut = 5;
        double widthIn  = 10;
        Point3d[] outlineSamplePoints = new Point3d[22];        
        // Samples 0–9 fill slots 0–9 on the widthOut side and slots 20 down to 11 on the widthIn
        // side. This reverses the second side so that the two offset lines meet end to end around
        // a loop.
        for(i=0;i<occlusionSplineSamplePoints.length;i++){
            
            //outlines
            //outside(red) side
            Vector3d dir_out = new Vector3d();
            // dir × normal and normal × dir are opposite vectors, so the two offsets lie on
            // opposite sides of the curve within the plane. A zero dir would make normalize
            // produce non-finite values.
            dir_out.cross(dir[i],occlusionPlaneNormal);
            dir_out.normalize();
            dir_out.scale(widthOut);
            
            outlineSamplePoints[i] = new Point3d(occlusionSplineSamplePoints[i]);
            outlineSamplePoints[i].add(dir_out);
            
            //inside(blue) side
            Vector3d dir_in = new Vector3d();
            dir_in.cross(occlusionPlaneNormal, dir[i]);
            dir_in.normalize();
            dir_in.scale(widthIn);
            
            // For i=0 this writes slot 20 and for i=9 slot 11, which is why slot 10 stays free for
            // the end cap below.
            outlineSamplePoints[20-i] = new Point3d(occlusionSplineSamplePoints[i]);
            outlineSamplePoints[20-i].add(dir_in);
            
        }
        
        // Slot 10 caps the far end of the curve, 5 units beyond its last point along the final
        // segment. Slot 21 likewise caps the start, 5 units beyond point 0.
        Vector3d dir_out = new Vector3d(occlusionSplinePoints[occlusionSplinePoints.length-1]);
        dir_out.sub(occlusionSplinePoints[occlusionSplinePoints.length-2]);
        dir_out.normalize();
        dir_out.scale(5);
        outlineSamplePoints[10] = new Point3d(occlusionSplinePoints[occlusionSplinePoints.length-1]);
        outlineSamplePoints[10].add(dir_out);
        
        dir_out = new Vector3d(occlusionSplinePoints[0]);
        dir_out.sub(occlusionSplinePoints[1]);
        dir_out.normalize();
        dir_out.scale(5);
        outlineSamplePoints[21] = new Point3d(occlusionSplinePoints[0]);
        outlineSamplePoints[21].add(dir_out);
        
        // Despite the names, the Inner array holds slots 0–9 (the widthOut side, start to end) and
        // the Outer array holds slots 11–20 (the widthIn side, end to start). Each array holds 10
        // points, 30 doubles.
        double[] outlineSamplesInner = new double[30];
        double[] outlineSamplesOuter = new double[30];
        for(i=0;i<10;i++){
            
            outlineSamplesInner[3*i] = outlineSamplePoints[i].x;
            outlineSamplesInner[3*i+1] = outlineSamplePoints[i].y;
            outlineSamplesInner[3*i+2] = outlineSamplePoints[i].z;
            
            outlineSamplesOuter[3*i] = outlineSamplePoints[11+i].x;
            outlineSamplesOuter[3*i+1] = outlineSamplePoints[11+i].y;
            outlineSamplesOuter[3*i+2] = outlineSamplePoints[11+i].z;
            
        }
        
        // Final ring layout: slots 0–9 are resampled from the widthIn side, slot 10 is the start
        // cap, slots 11–20 are resampled from the widthOut side, and slot 21 is the end cap, so
        // each slot follows from its neighbor around the loop.
        double[] finalControlPoints = new double[66];
        
        //add corner points
        int index = 10;
        // The start cap goes into slot 10, between the end of one side and the beginning of the
        // other, and the end cap goes into slot 21, which closes the loop back to slot 0.
        finalControlPoints[3*index] = outlineSamplePoints[21].x;
        finalControlPoints[3*index+1] = outlineSamplePoints[21].y;
        finalControlPoints[3*index+2] = outlineSamplePoints[21].z;
        index = 21;
        finalControlPoints[3*index] = outlineSamplePoints[10].x;
        finalControlPoints[3*index+1] = outlineSamplePoints[10].y;
        finalControlPoints[3*index+2] = outlineSamplePoints[10].z;
        
        // A cubic spline through the ten side points, passed 30 as its second argument, is
        // resampled instead of using the ten points directly, so the control points can be spread
        // evenly by arc length.
        double outlineSpline[] = SplineFactory.createCubic(outlineSamplesOuter,30);
        //add start and end point
        finalControlPoints[0] = outlineSpline[0];
        finalControlPoints[1] = outlineSpline[1];
        finalControlPoints[2] = outlineSpline[2];
        index = 9;
        finalControlPoints[3*index] = outlineSpline[outlineSpline.length-3];
        finalControlPoints[3*index+1] = outlineSpline[outlineSpline.length-2];
        finalControlPoints[3*index+2] = outlineSpline[outlineSpline.length-1];
        
        //add control points at equal distances along the spline
        double step_between_points, L;
        // The first pass sums the polyline length. Dividing by 9 gives the spacing between slot 0
        // and slot 9, with slots 1–8 in between.
        L = 0;
        for(i=0;i<outlineSpline.length/3-1;i++){
            
            Point3d p1 = new Point3d(outlineSpline[3*i],outlineSpline[3*i+1],outlineSpline[3*i+2]);
            Point3d p2 = new Point3d(outlineSpline[3*(i+1)],outlineSpline[3*(i+1)+1],outlineSpline[3*(i+1)+2]);
            
            double dL = p1.distance(p2);
            L = L + dL;
            
        }
        // Example: a 90-unit polyline gives a step of 10, so a control point is taken each time
        // more than 10 units have built up since the last one.
        step_between_points = L/9;
        int j = 1;
        L = 0;
        for(i=0;i<outlineSpline.length/3-1;i++){
            
            Point3d p1 = new Point3d(outlineSpline[3*i],outlineSpline[3*i+1],outlineSpline[3*i+2]);
            Point3d p2 = new Point3d(outlineSpline[3*(i+1)],outlineSpline[3*(i+1)+1],outlineSpline[3*(i+1)+2]);
            
            double dL = p1.distance(p2);
            L = L + dL;
            // The start of the segment that crosses the step is taken as the control point, and
            // the count restarts from zero. Any of slots 1–8 that are not reached keep the array
            // default of 0.
            if(L > step_between_points){
                Vector3d controlPoint = new Vector3d(p1);
                finalControlPoints[3*j] = controlPoint.x;
                finalControlPoints[3*j+1] = controlPoint.y;
                finalControlPoints[3*j+2] = controlPoint.z;
                L = 0;
                j++;
            }
            // The loop stops after slot 8, because slot 9 was already set to the spline's end
            // point.
            if(j > 8)break;
        
        }
        
        // The second side is treated the same way into slots 11–20: both ends are copied and slots
        // 12–19 are spread by arc length.
        double outlineSpline1[] = SplineFactory.createCubic(outlineSamplesInner,30);
        //add start and end point
        index = 11;
        finalControlPoints[3*index] = outlineSpline1[0];
        finalControlPoints[3*index+1] = outlineSpline1[1];
        finalControlPoints[3*index+2] = outlineSpline1[2];
        index = 20;
        finalControlPoints[3*index] = outlineSpline1[outlineSpline1.length-3];
        finalControlPoints[3*index+1] = outlineSpline1[outlineSpline1.length-2];
        finalControlPoints[3*index+2] = outlineSpline1[outlineSpline1.length-1];
        
        //add control points
        double step_between_points1, L1;
        L1 = 0;
        for(i=0;i<outlineSpline1.length/3-1;i++){
            
            Point3d p1 = new Point3d(outlineSpline1[3*i],outlineSpline1[3*i+1],outlineSpline1[3*i+2]);
            Point3d p2 = new Point3d(outlineSpline1[3*(i+1)],outlineSpline1[3*(i+1)+1],outlineSpline1[3*(i+1)+2]);
            
            double dL = p1.distance(p2);
            L1 = L1 + dL;
            
        }
        // Here too, one ninth of the side's length sets the spacing for the eight interior slots.
        step_between_points1 = L1/9;
        int j1 = 12;
        L1 = 0;
        for(i=0;i<outlineSpline1.length/3-1;i++){
            
            Point3d p1 = new Point3d(outlineSpline1[3*i],outlineSpline1[3*i+1],outlineSpline1[3*i+2]);
            Point3d p2 = new Point3d(outlineSpline1[3*(i+1)],outlineSpline1[3*(i+1)+1],outlineSpline1[3*(i+1)+2]);
            
            double dL = p1.distance(p2);
            L1 = L1 + dL;
            if(L1 > step_between_points1){
                Vector3d controlPoint = new Vector3d(p1);
                finalControlPoints[3*j1] = controlPoint.x;
                finalControlPoints[3*j1+1] = controlPoint.y;
                finalControlPoints[3*j1+2] = controlPoint.z;
                L1 = 0;
                j1++;
            }
            // The loop stops after slot 19, because slot 20 already holds the end point of the
            // spline.
            if(j1 > 19)break;
        
        }
        
        // The array is returned in ring order, ready to pass to CardinalSpline.cardinalSpline with
        // the loop closed.
        return finalControlPoints;
        
    }
    
    /**
     * Update the planes, the coordinates and the preview shape
     * @param updateUpper
     * @param updateLower
     * @param userDefinedUpperTransform
     * @param userDefinedLowerTransform
     */
    public void updateSplintShape(boolean updateUpper, boolean updateLower, Transform3D userDefinedUpperTransform, Transform3D userDefinedLowerTransform){
    	
    	//update the planes
    	updatePlanes(userDefinedUpperTransform, userDefinedLowerTransform);
        // The planes must be updated before the coordinates, because the projection reads the new
        // corners and normals. Only the flagged jaws are re-projected, but the preview always
        // receives both arrays.
        updateCoordinates(updateUpper, updateLower);
        splintPreviewShapeBg_.updateSplintShape(upperSplinePathOnPlane_,lowerSplinePathOnPlane_);
        
    }
    
    /**
     * update the splint shape
     */
    public void updateSplintShape(){    	
        // Redraws from the last projected paths without recomputing anything; passing null arrays
        // is possible if updateCoordinates has not yet run.
        splintPreviewShapeBg_.updateSplintShape(upperSplinePathOnPlane_, lowerSplinePathOnPlane_);
    }
    
    /**
     * Project the outline spline and its control points onto the planes
     * @param updateupper
     * @param updatelower
     */
    public void updateCoordinates(boolean updateupper,boolean updatelower){
        
        // Each outline point is passed to SurgeryMath together with the upper normal, upper corner
        // 0 as the point on the plane, and splineN_ as the direction. The returned point is stored
        // in the float array, one triple per path point.
        if(updateupper){
        //calculate contour of upperSplint
        upperSplinePathOnPlane_ = new float[3*upperOutlineSplinePath_.length];
        for(int i=0;i<upperOutlineSplinePath_.length;i++){
            // A new array is allocated on each call, so references obtained earlier from
            // getUpperCoords keep the old values.
            Point3d p = SurgeryMath.getIntersectioOfPlaneAndLine(upperN_, upperCorners_[0], splineN_, new Vector3f((float)upperOutlineSplinePath_[i].x,(float)upperOutlineSplinePath_[i].y,(float)upperOutlineSplinePath_[i].z));
            this.upperSplinePathOnPlane_[3*i] = (float)p.x;
            this.upperSplinePathOnPlane_[3*i+1] = (float)p.y;
            this.upperSplinePathOnPlane_[3*i+2] = (float)p.z;
        }
        
        // Control points are projected the same way, giving the values that
        // getUpperOutlineControlPoints returns for display and picking.
        upperControlPointsOnPlane_ = new double[upperOutlineControlPoints_.length];
        for(int i=0;i<upperOutlineControlPoints_.length/3;i++){
            Point3d p = SurgeryMath.getIntersectioOfPlaneAndLine(upperN_, upperCorners_[0], splineN_, new Vector3f((float)upperOutlineControlPoints_[3*i],(float)upperOutlineControlPoints_[3*i+1],(float)upperOutlineControlPoints_[3*i+2]));
            this.upperControlPointsOnPlane_[3*i] = (double)p.x;
            this.upperControlPointsOnPlane_[3*i+1] = (double)p.y;
            this.upperControlPointsOnPlane_[3*i+2] = (double)p.z;
        }
        }
        
        // The lower jaw is processed the same way against the lower normal and lower corner 0.
        if(updatelower){
        //calculate contour of lowerSplint
        lowerSplinePathOnPlane_ = new float[3*lowerOutlineSplinePath_.length];
        for(int i=0;i<lowerOutlineSplinePath_.length;i++){
            Point3d p = SurgeryMath.getIntersectioOfPlaneAndLine(lowerN_, lowerCorners_[0], splineN_, new Vector3f((float)lowerOutlineSplinePath_[i].x,(float)lowerOutlineSplinePath_[i].y,(float)lowerOutlineSplinePath_[i].z));
            this.lowerSplinePathOnPlane_[3*i] = (float)p.x;
            this.lowerSplinePathOnPlane_[3*i+1] = (float)p.y;
            this.lowerSplinePathOnPlane_[3*i+2] = (float)p.z;
        }
        
        lowerControlPointsOnPlane_ = new double[lowerOutlineControlPoints_.length];
        for(int i=0;i<lowerOutlineControlPoints_.length/3;i++){
            Point3d p = SurgeryMath.getIntersectioOfPlaneAndLine(lowerN_, lowerCorners_[0], splineN_, new Vector3f((float)lowerOutlineControlPoints_[3*i],(float)lowerOutlineControlPoints_[3*i+1],(float)lowerOutlineControlPoints_[3*i+2]));
            this.lowerControlPointsOnPlane_[3*i] = (double)p.x;
            this.lowerControlPointsOnPlane_[3*i+1] = (double)p.y;
            this.lowerControlPointsOnPlane_[3*i+2] = (double)p.z;
        }
        }
        
    }
    
    /**
     * Move the selected outline control point and rebuild the outline spline
     * @param isUpper
     * @param selectedIndex
     * @param dx
     * @param dy
     */
    public void updateOutlineSpline(boolean isUpper, int selectedIndex, double dx, double dy){
        
        //update the control point
    	boolean updateUpper = false, updateLower = false;
        // A selectedIndex of -1 skips the move but still rebuilds and redraws the outline for the
        // chosen jaw.
        if(selectedIndex != -1){
        	if(isUpper){
        		upperOutlineControlPoints_[3*selectedIndex] += dx;
        		upperOutlineControlPoints_[3*selectedIndex+1] += dy;
        		Vector3f dt = new Vector3f((float)dx,(float)dy,0f);
        		// z changes by the dot product of (dx,dy,0) with splineN_. Example:
        		// splineN_=(0.6,0,0.8), dx=1 and dy=2 give dz=0.6.
        		double dz = dt.dot(splineN_);
        		upperOutlineControlPoints_[3*selectedIndex+2] += dz;
        	
        	
        	}else{
        		lowerOutlineControlPoints_[3*selectedIndex] += dx;
        		lowerOutlineControlPoints_[3*selectedIndex+1] += dy;
        		Vector3f dt = new Vector3f((float)dx,(float)dy,0f);
        		double dz = dt.dot(splineN_);
        		lowerOutlineControlPoints_[3*selectedIndex+2] += dz;
        	}
        	
        }
    	
        //update splines
        if(isUpper){
        	// The contour is rebuilt from the edited control points with the same tension and step
        	// used at setup, so an edited outline and an initial one are sampled alike.
        	Point3d[] outlineSplinePoints = CardinalSpline.cardinalSpline(upperOutlineControlPoints_, 0.5, true);
        	upperOutlineSplinePath_ = CardinalSpline.createContour(outlineSplinePoints, splineStep_, true);
        	updateUpper = true;
        }else
        	{
        	Point3d[] outlineSplinePoints = CardinalSpline.cardinalSpline(lowerOutlineControlPoints_, 0.5, true);
			lowerOutlineSplinePath_ = CardinalSpline.createContour(outlineSplinePoints, splineStep_, true);
        	updateLower = true;
        	}
        
        //update screen
        updateSplintShape(updateUpper, updateLower, null, null);
        
    }

    /**
     * A hole moves like an outline control point, but the z change uses upperN_. updateHoles then
     * projects the hole back onto the upper plane and rebuilds every hole matrix.
     */
    public void updateHolePosition(int id, double dx, double dy){
    	
    	// An id of -1 is ignored; any other id must already be present in holes_.
    	if(id != -1){
    		holes_.get(id).x+=dx;
    		holes_.get(id).y+=dy;
    		Vector3f dt = new Vector3f((float)dx,(float)dy,0f);
    		// Example: upperN_=(0,0.5,0.5), dx=4 and dy=2 give dz=1.
    		double dz = dt.dot(upperN_);
    		holes_.get(id).z+=dz;
    		updateHoles(holes_);
    	}
    	
    }
    
    /**
     * Each call builds a new Shape3D from the current projected coordinates, so the result must be
     * fetched again after any update.
     */
    public Shape3D getUpperPlanarShape3D(){
        Shape3D upperPlanarShape3D = splintPreviewShapeBg_.createUpperPlanarShape3D(getUpperCoords());
        return upperPlanarShape3D;
    }

    public Shape3D getLowerPlanarShape3D(){
        Shape3D lowerPlanarShape3D = splintPreviewShapeBg_.createLowerPlanarShape3D(getLowerCoords());
        return lowerPlanarShape3D;
    }

    /**
     * Each part is wrapped in its own detachable BranchGroup, so the outline and the planes can be
     * swapped out of a live scene one at a time.
     */
    public BranchGroup getSplintPreviewShape3D(){
        
        BranchGroup bgOutline = new BranchGroup(); 
        bgOutline.setCapability(BranchGroup.ALLOW_DETACH);
        bgOutline.addChild(splintPreviewShapeBg_.createOutlineShape3D(null, null));

        BranchGroup bgUpper = new BranchGroup(); 
        bgUpper.setCapability(BranchGroup.ALLOW_DETACH);
        bgUpper.addChild(splintPreviewShapeBg_.createUpperPlanarShape3D(getUpperCoords()));

        BranchGroup bgLower = new BranchGroup(); 
        bgLower.setCapability(BranchGroup.ALLOW_DETACH);
        bgLower.addChild(splintPreviewShapeBg_.createUpperPlanarShape3D(getLowerCoords()));

        // The parent allows reading and writing its children, so a child group can be replaced
        // while the parent is live.
        BranchGroup bg = new BranchGroup(); bg.setCapability(BranchGroup.ALLOW_DETACH);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ); bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        bg.addChild(bgOutline);
        bg.addChild(bgUpper);
        bg.addChild(bgLower);

        return bg;
        
    }    

    /**
     * update the planes of the splint_model 
     * @param userDefinedUpperPlaneTfx: the updated upper plane transform
     * @param userDefinedLowerPlaneTfx : the updated lower plane transform
     */
    public void updatePlanes(Transform3D userDefinedUpperPlaneTfx, Transform3D userDefinedLowerPlaneTfx){
        
    	//upper plane
    	if(userDefinedUpperPlaneTfx != null){
    		// The plane's placement is the inverse of the user transform applied after a
    		// translation to the stored center. Corner points are therefore moved to the center
    		// first and then taken through the inverted transform.
    		Transform3D centerUpper = new Transform3D();
    		centerUpper.setTranslation(new Vector3d(upperCenter_));
    		Transform3D tfxUpperPlane = new Transform3D(userDefinedUpperPlaneTfx);
    		tfxUpperPlane.invert();
    		tfxUpperPlane.mul(tfxUpperPlane, centerUpper);
    		// The plane is a 70×70 square on z=0, so the corners start at (±35, ±35, 0) before the
    		// transform.
    		double planeWidth = 70; 
    		Point3d c1u = new Point3d(-planeWidth/2,-planeWidth/2,0);
    		Point3d c2u = new Point3d( planeWidth/2,-planeWidth/2,0);
    		Point3d c3u = new Point3d(-planeWidth/2, planeWidth/2,0);
    		Point3d c4u = new Point3d( planeWidth/2, planeWidth/2,0);

    		tfxUpperPlane.transform(c1u);
    		tfxUpperPlane.transform(c2u);
    		tfxUpperPlane.transform(c3u);
    		tfxUpperPlane.transform(c4u);       

    		upperCorners_[0] = new Vector3f(c1u);
    		upperCorners_[1] = new Vector3f(c2u);
    		upperCorners_[2] = new Vector3f(c3u);
    		upperCorners_[3] = new Vector3f(c4u);
        
    	}
    	
        //lower plane
        if(userDefinedLowerPlaneTfx != null){        		
        		// A null transform for either jaw leaves that jaw's corners as they were. This is
        		// how updateOutlineSpline redraws without moving the planes.
        		Transform3D centerLower = new Transform3D();
        		centerLower.setTranslation(new Vector3d(lowerCenter_));
	            Transform3D tfxLowerPlane = new Transform3D(userDefinedLowerPlaneTfx);
	            tfxLowerPlane.invert();
	            tfxLowerPlane.mul(tfxLowerPlane, centerLower);
	            double planeWidth = 70;         
	            Point3d c1l = new Point3d(-planeWidth/2,-planeWidth/2,0);
	            Point3d c2l = new Point3d( planeWidth/2,-planeWidth/2,0);
	            Point3d c3l = new Point3d(-planeWidth/2, planeWidth/2,0);
	            Point3d c4l = new Point3d( planeWidth/2, planeWidth/2,0);
	            tfxLowerPlane.transform(c1l);
	            tfxLowerPlane.transform(c2l);
	            tfxLowerPlane.transform(c3l);
	            tfxLowerPlane.transform(c4l);
	            
	            //calculate corners of the grid
	            lowerCorners_[0] = new Vector3f(c1l);
	            lowerCorners_[1] = new Vector3f(c2l);
	            lowerCorners_[2] = new Vector3f(c3l);
	            lowerCorners_[3] = new Vector3f(c4l);        	        
	        
        }
        
        //Averaged plane
        Point3d c1_upper = new Point3d(upperCorners_[0]);
        // From here on all four corners of both jaws must exist, so each transform must have been
        // non-null at least once before a call that passes null.
        Point3d c2_upper = new Point3d(upperCorners_[1]);
        Point3d c3_upper = new Point3d(upperCorners_[2]);
        Point3d c4_upper = new Point3d(upperCorners_[3]);

        Point3d c1_lower = new Point3d(lowerCorners_[0]);
        Point3d c2_lower = new Point3d(lowerCorners_[1]);
        Point3d c3_lower = new Point3d(lowerCorners_[2]);
        Point3d c4_lower = new Point3d(lowerCorners_[3]);
        
        // Each averaged corner is the midpoint of the matching upper and lower corners. Example:
        // upper (0,0,10) and lower (0,0,0) give (0,0,5).
        c1_lower.sub(c1_upper); c1_lower.scale(0.5); c1_upper.add(c1_lower);
        c2_lower.sub(c2_upper); c2_lower.scale(0.5); c2_upper.add(c2_lower);
        c3_lower.sub(c3_upper); c3_lower.scale(0.5); c3_upper.add(c3_lower);
        c4_lower.sub(c4_upper); c4_lower.scale(0.5); c4_upper.add(c4_lower);

        Vector3f[] corners = new Vector3f[]{new Vector3f(c1_upper),new Vector3f(c2_upper),new Vector3f(c3_upper),new Vector3f(c4_upper)};
        //spline normal
        Vector3f N = SurgeryMath.getPlaneNormal(corners[0], corners[2],corners[1]);
        // All three normals take corners 0, 2 and 1 in that order, so they share one orientation
        // convention.
        splineN_.set(N.x, N.y, N.z);
        //upper plane normal
        N = SurgeryMath.getPlaneNormal(new Vector3f(upperCorners_[0]), new Vector3f(upperCorners_[2]),new Vector3f(upperCorners_[1]));
        upperN_.set(N.x, N.y, N.z);
        //lower plane normal
        N = SurgeryMath.getPlaneNormal(new Vector3f(lowerCorners_[0]), new Vector3f(lowerCorners_[2]),new Vector3f(lowerCorners_[1]));
        lowerN_.set(N.x, N.y, N.z);
        
        // Holes are re-projected after the normals change, so they follow the upper plane.
        updateHoles(holes_);
    }
    
    /**
     * For each hole, the stored point is overwritten in place with its projection onto the upper
     * plane. The matrix sent to the preview turns +Y toward upperN_ and is translated to that
     * point.
     */
    public void updateHoles(HashMap<Integer, Point3d> holes){
    	// A null or empty map does nothing, so the preview keeps whatever hole state it had.
    	if(holes != null && holes.size() > 0){
    		HashMap<Integer, Matrix4d> tfx = new HashMap<Integer, Matrix4d>();
    		for(Integer key : holes.keySet()){
                  Point3d hole = holes.get(key);
                  Vector3f holeOnUpperPlane = SurgeryMath.projectPointOnPlane(upperN_, upperCorners_[0], new Vector3f(hole));
                  hole.x = holeOnUpperPlane.x;
                  hole.y = holeOnUpperPlane.y;
                  hole.z = holeOnUpperPlane.z;
                  Matrix4d rotation = SurgeryMath.findRotationMatrixToAlignVectorAtoVectorB(new Vector3f(0f,1f,0f), upperN_);
                  Vector3f hole_v =  new Vector3f(holeOnUpperPlane);
                  rotation.setTranslation(new Vector3d(hole_v));
                  tfx.put(key, rotation);
    		}
    		// The whole map of matrices is sent at once, keyed by the same ids that addHole and
    		// removeHole use.
    		splintPreviewShapeBg_.updateHoles(tfx);
    	}
    }
    
    /**
     * Determine the front, back left and back right control points of a plane
     * @param lower
     * @param planeControlPoints
     */
    public void updatePlaneControlPoints(boolean lower, Point3d[] planeControlPoints){
        
        //determine the controlpoints for upper and lower plane
        //a control point is located in the front, in the back left and in the back right
        float[] spline = upperSplinePathOnPlane_;
        Point3f center = upperCenter_;
        // The lower path and center replace the upper ones only when lower is true; the chosen
        // path must already have been projected.
        if(lower){
            spline = lowerSplinePathOnPlane_;
            center = lowerCenter_;
        }
        
        //find points on the contour of the plane
        Point3d front = new Point3d(0.0,10000.0,0.0);
        Point3d backLeft  = new Point3d(0.0,-10000.0,0.0);
        Point3d backRight = new Point3d(0.0,-10000.0,0.0);
        // The search starts with sentinel y values of ±10000, so any point on the contour within
        // that range replaces them.
        for(int i=0;i<spline.length/3;i++){
            Point3d p = new Point3d(spline[3*i],spline[3*i+1],spline[3*i+2]);
                 // The front point is the contour point with the smallest y. Points with x greater
                 // than the center's x compete for backLeft, and all others compete for backRight,
                 // each keeping its largest y.
                 if(p.y < front.y)front = new Point3d(p);     //front
                 if(p.x > center.x){
                     if(p.y > backLeft.y) backLeft = new Point3d(p);    //back left
            }else{
                     if(p.y > backRight.y) backRight = new Point3d(p);  //back right
            }

        }
        
        // The front point's offset from the center along x is removed, which sets its x to
        // center.x. Example: front (5,-30,2) with center (1,0,0) becomes (1,-30,2).
        Vector3d normal = new Vector3d(1.0,0.0,0.0);
        Vector3d p = new Vector3d(center); Vector3d vertex = new Vector3d(front);
        vertex.sub(p);
        double a = vertex.dot(normal);
        Vector3d N = new Vector3d(normal); N.scale(a);
        vertex = new Vector3d(front); //project-->
        vertex.sub(N);
        
        front = new Point3d(vertex);
        
        // Results are written into the caller's array, which must hold at least three slots.
        planeControlPoints[0] = front;
        planeControlPoints[1] = backLeft;
        planeControlPoints[2] = backRight;
        
    }
    
    /**
     * Initialize the planes and the outline from the six control points
     * @param userDefinedUpperPlaneTransform
     * @param userDefinedLowerPlaneTransform
     * @param controlPoints
     * @return false if the control points are missing or not in a valid position
     */
    public boolean initSplintShape(Transform3D userDefinedUpperPlaneTransform, Transform3D userDefinedLowerPlaneTransform, HashMap<Integer,SplintControlPoint> controlPoints){
        
        // Keys 0–5 must all be present in the map; a missing key fails at getPoint before the null
        // checks below.
        Point3d p0 = controlPoints.get(0).getPoint(); //upper left
        Point3d p1 = controlPoints.get(1).getPoint(); //lower left
        Point3d p2 = controlPoints.get(2).getPoint(); //upper front
        Point3d p3 = controlPoints.get(3).getPoint(); //lower front
        Point3d p4 = controlPoints.get(4).getPoint(); //upper right
        Point3d p5 = controlPoints.get(5).getPoint(); //lower right

        // A false result leaves every field unchanged, because all checks come before any state is
        // set.
        if(p0 == null || p1 == null || p2 == null || p3 == null || p4 == null || p5 == null)return false;
        
        //check the relative positions of the control points
        if(p0.z <= p1.z || p2.z <= p3.z || p4.z <= p5.z
                ||p0.x <= p2.x || p0.x <= p4.x || p2.x <= p4.x
                ||p1.x <= p3.x || p1.x <= p5.x || p3.x <= p5.x        
                ||p0.y <= p2.y || p4.y <= p2.y
                ||p1.y <= p3.y || p5.y <= p3.y)return false;

        // The starting z offset and rotations are all zero; they are replaced by the fitted
        // rotations below.
        double INIT_UpperOffsetZ = 0;
        double INIT_UpperRotX = 0;
        double INIT_UpperRotY = 0;
        double INIT_LowerRotX = 0;
        double INIT_LowerRotY = 0;

        Point3d occlusionCenterUpper, occlusionCenterLower;
        
        //upper-->
        double[] defaultsUpper = findOrientationInOcclusionPlane(p2,p0,p4);
        // Returned layout: [0] rotation about x, [1] rotation about y, [2..4] the centroid of the
        // three points.
        INIT_UpperRotX = defaultsUpper[0]; INIT_UpperRotY = defaultsUpper[1];
        occlusionCenterUpper = new Point3d(defaultsUpper[2],defaultsUpper[3],defaultsUpper[4]);

        //lower-->
        double[] defaultsLower = findOrientationInOcclusionPlane(p3,p1,p5);
        INIT_LowerRotX = defaultsLower[0]; INIT_LowerRotY = defaultsLower[1];
        occlusionCenterLower = new Point3d(defaultsLower[2],defaultsLower[3],defaultsLower[4]);

        //set initial rotations of the planes
        initPlaneOrientations(userDefinedUpperPlaneTransform, new Vector3d(occlusionCenterUpper), INIT_UpperOffsetZ, INIT_UpperRotX, INIT_UpperRotY);
        // Both input transforms are changed in place. The lower plane gets a z offset of 0, the
        // same as the upper plane's INIT_UpperOffsetZ.
        initPlaneOrientations(userDefinedLowerPlaneTransform, new Vector3d(occlusionCenterLower), 0, INIT_LowerRotX, INIT_LowerRotY);

        //set initial position and rotation of SplintPeviewShape
        updateSplintShape(new Point3d(occlusionCenterUpper ), new Point3d(occlusionCenterLower));

        //set initial control points
        initSplintOutline(userDefinedUpperPlaneTransform, userDefinedLowerPlaneTransform, p0,p4,p2,p1,p5,p3);
        
        //update shape
        updateSplintShape(true, true, userDefinedUpperPlaneTransform, userDefinedLowerPlaneTransform);
        
        // Steps run in this order: orient the planes, set the centers, build the outlines, then
        // project and redraw. updatePlanes reads the centers, so setting them before
        // initSplintOutline is required.
        return true;
        
    }
    
    /**
     * Compute the rotation angles and the center of the occlusion plane
     * @param front
     * @param left
     * @param right
     * @return rotation around x and y followed by the x, y and z of the center
     */
    public static double[] findOrientationInOcclusionPlane(Point3d front, Point3d left, Point3d right){
        
        // The centroid of the three points is returned as the plane center. Example: left
        // (30,10,0), right (-30,10,0) and front (0,-40,0) give (0,-6.67,0).
        double x  = (left.x + right.x + front.x)/3.0;
        double y  = (left.y + right.y + front.y)/3.0;
        double z  = (left.z + right.z + front.z)/3.0;

        Vector3f v1 = new Vector3f(left);
        Vector3f v2 = new Vector3f(right);
        Vector3f v3 = new Vector3f(front);

        // The normal is computed from front, right and left in that order, and the rotation that
        // aligns it with +Z is then reduced to Euler angles.
        Vector3f A = SurgeryMath.getPlaneNormal(v3, v2, v1);
        Vector3f B = new Vector3f(0f, 0f, 1f);

        // Only the x and y Euler angles are kept; any z rotation is discarded.
        Matrix4d rotMatrix = SurgeryMath.findRotationMatrixToAlignVectorAtoVectorB(A, B);

        Vector3d eulerAngles = new Vector3d();
        RxMatrixUtils.getEulerAngles(rotMatrix, eulerAngles);

        // A five-element array carries both results, because initSplintShape needs the angles and
        // the center together.
        double[] init = new double[5];
        init[0] = eulerAngles.x; init[1] = eulerAngles.y; 
        
        init[2] = x;
        init[3] = y;
        init[4] = z;

        return init;

    }
    
    /**
     * Apply the initial rotation and offset around the center to the transform
     * @param transform
     * @param center
     * @param dZ
     * @param rotX
     * @param rotY
     */
    public static void initPlaneOrientations(Transform3D transform, Vector3d center, double dZ, double rotX, double rotY){

        //rotation
        Matrix4d rotationX = new Matrix4d();
        // The x rotation is applied after the y rotation, because the product is rotationX ×
        // rotationY.
        rotationX.setIdentity();
        rotationX.rotX(rotX);

        Matrix4d rotationY = new Matrix4d();
        rotationY.setIdentity();
        rotationY.rotY(rotY);

        // The steps below build offset × translation × R × offsetInv. Read right to left, this
        // moves the center to the origin, rotates, shifts by dZ along z, and moves back, so the
        // rotation turns about the center.
        Matrix4d rotation = new Matrix4d();
        rotation.mul(rotationX, rotationY);

        //translation
        Matrix4d translation = new Matrix4d();
        translation.setIdentity();
        translation.setTranslation(new Vector3d(0,0,dZ));

        Matrix4d offset = new Matrix4d(); offset.setIdentity(); offset.setTranslation(center);
        Matrix4d offsetInv = new Matrix4d(offset); offsetInv.invert();

        // Matrix4d.mul with one argument multiplies on the right and with two arguments sets this
        // to their product, which gives the order described above.
        rotation.mul(offsetInv);
        rotation.mul(translation, rotation);
        rotation.mul(offset, rotation);

        //set default
        Matrix4d mat = new Matrix4d();
        // The new matrix is multiplied onto the left of the transform's existing matrix, so
        // repeated calls accumulate rather than replace.
        transform.get(mat);
        Matrix4d newMat = new Matrix4d(rotation);
        newMat.mul(mat);
        transform.set(newMat);

    }
    
    /**
     * @return one flag per point of the upper outline spline, all false
     */
    private boolean[] getInnerPoints(){
    
    	// The array length matches the upper outline path, so that path must have been built
    	// first.
    	boolean[] isInnerPoint = new boolean[upperOutlineSplinePath_.length];
        
        return isInnerPoint;
        
    }
    
    /**
     * Generate the 3D splint model in a background thread and show it in the preview
     */
    public void generateSplintModel(final GuideCreation guideCreation, final Frame frame, final ProgressMonitor splintProgressMonitor, final JButton buttonOK, final SplintCreationDialog gui){
    	
    	// The model is generated off the calling thread. Only the preview shape creation and its
    	// insertion are posted back through invokeLater.
    	Thread worker = new Thread(new Runnable() {		
			@Override
			public void run() {
		    	//generate and display a 3D model of the splint
		    	Point3f[] lowerPath = new Point3f[lowerSplinePathOnPlane_.length/3];
				// The projected float paths are converted to Point3f arrays; both must exist, so
				// updateCoordinates must have run for both jaws.
				for(int i=0;i<lowerSplinePathOnPlane_.length/3;i++){
		        	lowerPath[i] = new Point3f(lowerSplinePathOnPlane_[i*3+0], lowerSplinePathOnPlane_[i*3+1], lowerSplinePathOnPlane_[i*3+2]);
		        }
				
		        Point3f[] upperPath = new Point3f[upperSplinePathOnPlane_.length/3];
				for(int i=0;i<upperSplinePathOnPlane_.length/3;i++){
		        	upperPath[i] = new Point3f(upperSplinePathOnPlane_[i*3+0], upperSplinePathOnPlane_[i*3+1], upperSplinePathOnPlane_[i*3+2]);
		        }
		        
		        // The upper normal is passed negated, while the lower normal is passed as is.
		        Vector3f upperN = new Vector3f(upperN_);
		        upperN.scale(-1);
		        
		        
		        GuideCreation.SplintModel splint = null;
				// Map entries whose value is null are skipped, so the hole array is sized to the
				// non-null count only.
				int holeCount = 0; //count holes
				if(holes_ != null){
					for(Integer key : holes_.keySet()){
						if(holes_.get(key) != null){
							holeCount++;
						}
					}
				}

				//create hole points for the splint
				Point3f[] holes = new Point3f[holeCount];
			    if(holes_ != null){
		            int idx =0;
		            for(Integer key : holes_.keySet()){
		                Point3d hole = holes_.get(key);
		                if(holes_.get(key) != null){
		                    // Transforming the origin point by a matrix whose translation is the
		                    // hole yields the hole position itself. Example: a hole at (1,2,3)
		                    // gives the point (1,2,3).
		                    Matrix4d rot = SurgeryMath.findRotationMatrixToAlignVectorAtoVectorB(new Vector3f(0f, 1f, 0f), upperN_);
		                    rot.setTranslation(new Vector3d(hole));
		                    Point3f point = new Point3f();
		                    rot.transform(point);
		                    holes[idx] = point;
		                    idx++;
		                }
		            }
		        }
				
				// Extension thickness and length are both passed as zero.
				float extensionThickness = 0f;
				float extensionLength    = 0f;
				// The overlays are built through the dialog from the model lists kept since
				// construction.
				ControlledOverlay3D upper = gui.createControlledOverlay3D(upperModels_);
				ControlledOverlay3D lower = gui.createControlledOverlay3D(lowerModels_);
		        boolean[] isInnerPoint = getInnerPoints();
				// The looseness passed here is read from the dialog, not from looseness_. The
				// constants 3.5f and 1.5f are passed unchanged on every call.
				splint = guideCreation.createDentalSplintForModels(lower, upper,
						lowerPath, upperPath, isInnerPoint, 3.5f, holes, 1.5f, lowerN_, upperN, (float) gui.getLooseness(), extensionThickness, extensionLength,
						splintProgressMonitor, true, frame, false);
		        	
		        	// The returned vertices are flattened to x,y,z floats, and the indices are
		        	// copied into a new array before both are given to the preview shape.
		        	float[] splintVertices = new float[3*splint.vertices.length];
					for(int i=0;i<splint.vertices.length;i++){
						splintVertices[3*i]=splint.vertices[i].x;
						splintVertices[3*i+1]=splint.vertices[i].y;
						splintVertices[3*i+2]=splint.vertices[i].z;
					}

					int[] splintIndices = new int[splint.indices.length];
					System.arraycopy(splint.indices, 0, splintIndices, 0, splint.indices.length);
		            
					// The vertex and index data are stored on the shared preview shape before the
					// Swing task is queued, so createSplintPreviewShape reads the new data.
					splintPreviewShapeBg_.setSplintVertices(splintVertices);
					splintPreviewShapeBg_.setSplintIndices(splintIndices);
					//update
		        	buttonOK.setEnabled(true);
		        	// Creating the preview Shape3D and adding it to the dialog happen on the Swing
		        	// event thread.
		        	SwingUtilities.invokeLater(new Runnable() {				
						@Override
						public void run() {
				            Shape3D shape = splintPreviewShapeBg_.createSplintPreviewShape();
				            gui.addSplintShapeToPreview(shape);
						}
					});
			    }		
		});
    	// The method returns at once; completion shows up only through the enabled button and the
    	// added preview shape.
    	worker.start();
    	
    }
    
}
