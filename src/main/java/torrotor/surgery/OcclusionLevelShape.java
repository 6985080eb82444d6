/*
 * Builds a splint trim outline from six occlusion control points, three upper and three lower.
 * Each trio (right, front, left) is expanded into seven points and smoothed with a Catmull-Rom
 * spline. The curve is then closed by repeating its first point. Both closed outlines go to the
 * SplintShape this object owns, which getSplintPreviewBranchGroup returns. updateSplintShape
 * rebuilds both outlines from scratch on every call, so it is called again whenever a control
 * point moves.
 */
package torrotor.surgery;

import java.awt.Color;
import java.util.HashMap;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import sellemex.spline.SplineFactory;

public class OcclusionLevelShape {
	
	/**
	 * Created once in the constructor and reused; each update replaces its outlines rather than
	 * making a new shape.
	 */
	private SplintShape trimLevelShapeBg_; //Used to trim the object
	private float[] upperOutlineSplinePath_;
	private float[] lowerOutlineSplinePath_;
	
	
	public OcclusionLevelShape(boolean isEditable){
		
		// Create splint shape
		trimLevelShapeBg_ = new SplintShape(isEditable);
		
	}
	
	/**
	 * Get branch group
	 */
	public SplintShape getSplintPreviewBranchGroup(){
		return trimLevelShapeBg_;
	}
	
	/**
	 * Set color
	 * @param color
	 */
	public void setColor(Color color){
		trimLevelShapeBg_.setColor(color);
	}
	
	/**
	 * Updates spline when occlusion points move
	 * @param controls
	 */
	public void updateSplintShape(HashMap<Integer, SplintControlPoint> controls){
		
        // A null map leaves the previous outline in place. Otherwise keys 0 to 5 must all be
        // present: even keys give upper points and odd keys lower ones (4/5 right, 2/3 front, 0/1
        // left).
        if(controls==null)
            return;
        
		// Get points from occlusion control points
		Point3d upperR = controls.get(4).getPoint();
		Point3d upperF = controls.get(2).getPoint();
		Point3d upperL = controls.get(0).getPoint();
    
		Point3d lowerR = controls.get(5).getPoint();
		Point3d lowerF = controls.get(3).getPoint();
		Point3d lowerL = controls.get(1).getPoint();
		
		updateSplintShape(upperR, upperF, upperL, lowerR, lowerF, lowerL);
		
	}
	
	/**
	 * Updates spline when occlusion points move
	 */
	public void updateSplintShape(Point3d upperR, Point3d upperF, Point3d upperL,
								  Point3d lowerR, Point3d lowerF, Point3d lowerL){
		
		
		// Set upper and lower
		upperOutlineSplinePath_ = updateSpline(upperR, upperF, upperL);
		lowerOutlineSplinePath_ = updateSpline(lowerR, lowerF, lowerL);
		
		// Create Upper and lower outlines
		trimLevelShapeBg_.updateSplintShape(upperOutlineSplinePath_, lowerOutlineSplinePath_);

		
		
	}
	
	/**
	 * Update occlusal outline spline
	 */
	private float[] updateSpline(Point3d pOccR, Point3d pOccF, Point3d pOccL){
		
		// Calculate spline path
		double[] outerPath = getSplinePath(pOccR, pOccF, pOccL);
	
		// Close the path -> Copy back the first three values
		float[] outlineSplinePath = new float[outerPath.length+3];
		
		// Copies the spline as floats, then appends its first x, y, z so the outline ends where it
		// starts; e.g. a 30-value path becomes 33 values.
		for(int i = 0; i < outerPath.length; i++)
			outlineSplinePath[i] = (float)outerPath[i];
		
		
		outlineSplinePath[outlineSplinePath.length-3] =(float) outerPath[0];
		outlineSplinePath[outlineSplinePath.length-2] =(float) outerPath[1];
		outlineSplinePath[outlineSplinePath.length-1] =(float) outerPath[2];
		
		
		return outlineSplinePath;
		
	}
	
	
	/**
	 * Create spline path point coordinates
	 * @param right
	 * @param front
	 * @param left
	 */
		
	public static double[] getSplinePath(Point3d right, Point3d front, Point3d left){
        		
		// Create outer point path for outer spline (7 control points)
		double[] outerPoints = new double[21];
		
		// Get point direction from Left to right
		Vector3d LtoR = new Vector3d(right);
		LtoR.sub(left);
		
		// Get center point (bottom) between right and left
		LtoR.scale(0.5);
		// LtoR is now half the left-to-right span and stays halved, so the side offsets below are
		// 0.9 and 0.6 of that half width.
		Point3d centerLow = new Point3d(left);
		centerLow.add(LtoR);
		
		// Get center point (middle) between right and left
		Vector3d dir = new Vector3d(front);
		dir.sub(centerLow);
		// Mid and upper centres sit 40% and 80% of the way from the right-left midpoint toward
		// front.
		dir.scale(0.4);
		Point3d centerMid = new Point3d(centerLow);
		centerMid.add(dir);
		
		// Get center point (top) between right and left
		dir = new Vector3d(front);
		dir.sub(centerLow);
		dir.scale(0.8);
		Point3d centerUpper = new Point3d(centerLow);
		centerUpper.add(dir);
		
		// Set points 
		// Right mid
		dir = new Vector3d(LtoR);
		dir.scale(0.9);	
		// Example: right (10,0,0), left (-10,0,0) and front (0,20,0) give centerLow (0,0,0),
		// centerMid (0,8,0) and centerUpper (0,16,0). The side mids are then (±9,8,0) and the side
		// uppers (±6,16,0), so the outline narrows toward the front.
		Point3d newRMid = new Point3d(centerMid);
		newRMid.add(dir);
		
		// Left mid
		dir.scale(-1);
		Point3d newLMid = new Point3d(centerMid);
		newLMid.add(dir);
		
		// Right upper
		dir = new Vector3d(LtoR);
		dir.scale(0.6);	
		Point3d newRUpper = new Point3d(centerUpper);
		newRUpper.add(dir);
		
		// Left upper
		dir.scale(-1);
		Point3d newLUpper = new Point3d(centerUpper);
		newLUpper.add(dir);
		
		// Set point values
		outerPoints[0] = right.x;
		// Points are stored right, right mid, right upper, front, left upper, left mid, left, so
		// the curve sweeps once around the arch from right to left.
		outerPoints[1] = right.y;
		outerPoints[2] = right.z;
		
		outerPoints[3] = newRMid.x;
		outerPoints[4] = newRMid.y;
		outerPoints[5] = newRMid.z;
		
		outerPoints[6] = newRUpper.x;
		outerPoints[7] = newRUpper.y;
		outerPoints[8] = newRUpper.z;
		
		outerPoints[9] = front.x;
		outerPoints[10] = front.y;
		outerPoints[11] = front.z;
		
		outerPoints[12] = newLUpper.x;
		outerPoints[13] = newLUpper.y;
		outerPoints[14] = newLUpper.z;
		
		outerPoints[15] = newLMid.x;
		outerPoints[16] = newLMid.y;
		outerPoints[17] = newLMid.z;
		
		outerPoints[18] = left.x;
		outerPoints[19] = left.y;
		outerPoints[20] = left.z;
		
		// Create spline
		 return SplineFactory.createCatmullRom(outerPoints, 10);
		
		
		
	}
	

	
	

}
