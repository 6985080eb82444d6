/*
 * Static geometry helpers for a volume viewer: plane cuts of an inscribed ellipsoid, a cylinder, a
 * box and a triangle mesh, returned as 2D plane coordinates or GeneralPaths; line/triangle and
 * ray/torus hits; sampled cylinder collision tests; conversions between slice voxels, world
 * millimetres and the Java 3D axis order; and rotation-matrix builders. Mesh slicing has three
 * phases. It sorts transformed triangles into a grid of boxes, which a cache can reuse. Worker
 * threads then cut those boxes with the plane and claim pixels in one shared label map. Finally
 * checkPositions chains the labelled segments into a path. The only shared state is the lazily
 * created static thread pool.
 */
package sellemex.math;

import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.PickRay;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import ralradex.tools.ProcessTools;
import ralradex.tools.RxLogWriter;

import sellemex.tools.RxMeshTools;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;

/**
 * Every member is static, and no instance state exists; separate calls share only m_ThreadPool.
 */
public class RxMathUtils {
	
	/**
	 * Created by the first mesh-slicing call that finds it null, with one thread per processor
	 * counted at that moment, then reused by every later call; nothing in this class shuts it
	 * down.
	 */
	public static ExecutorService m_ThreadPool;
	/**
	 * Number of axis samples for the cylinder-to-cylinder test; with 50 samples a 10-unit axis is
	 * sampled every 0.2 units.
	 */
	static final int DEFAULT_CHECKPOINTS_CYL = 50;
	/**
	 * Number of axis steps for the public cylinder-to-object test; its sampling loop keeps steps 1
	 * to 98 of 100, leaving out both ends.
	 */
	static final int DEFAULT_CHECKPOINTS_NER = 100;
	
	/**
	 * Treats the vectors as parallel when every component of their cross product is within 0.005.
	 * The cross product's size is |a||b|sinθ, so the tolerance is absolute: for unit vectors it
	 * allows about 0.29 degrees, and less for longer vectors. Opposite directions and a
	 * zero-length input also count as parallel. Example: (1,0,0) and (1,0.004,0) give the cross
	 * product (0,0,0.004), which passes.
	 */
	public static boolean parallel(Vector3d vec1,Vector3d vec2)
	{
		Vector3d cross = new Vector3d();
		cross.cross(vec1, vec2);
		boolean parallel = true;
		double abs = Math.abs(cross.x);		
		if (abs > 0.005)
			parallel = false;
		abs = Math.abs(cross.y);		
		if (parallel && abs > 0.005)
			parallel = false;
		abs = Math.abs(cross.z);		
		if (parallel && abs > 0.005)
			parallel = false;	
		return parallel;
	}// parallel

	/**
	 * Traces where a plane cuts the ellipsoid inscribed in the box cubePnts, by sampling the plane
	 * on a grid rather than solving. planeInBox maps plane coordinates (x,y,0) into box
	 * coordinates, and the box frame is taken to start at corner 0, so the ellipsoid centre is
	 * (ha,hb,hc). Returns null unless exactly eight corners are given, and an empty list when no
	 * sample lies near the surface.
	 */
	public static Vector<Point2d> intersectionOfPlaneAndEllipsoid(Matrix4d planeInBox,Point3d[] cubePnts)
	{
		if (cubePnts == null || cubePnts.length != 8)
			return null;

		Vector<Point2d> points = new Vector<Point2d>();
		
		// Edge 0-1 gives the box's x extent, 0-3 its y extent and 0-5 its z extent; the semi-axes
		// are half of these.
		double sizeX = cubePnts[0].distance(cubePnts[1]);
		double sizeY = cubePnts[0].distance(cubePnts[3]);
		double sizeZ = cubePnts[0].distance(cubePnts[5]);
		double ha = sizeX*0.5;
		double hb = sizeY*0.5;
		double hc = sizeZ*0.5;
		// Samples are 0.5 plane units apart. The scan square spans ±maxDim around the projected
		// centre, with maxDim being the largest semi-axis times √2. Example: semi-axes 10, 5 and 4
		// give maxDim ≈ 14.14, so about 57 rows of about 57 samples each.
		double step = 0.5;
		double maxDim = Math.max(ha,hb);
		maxDim = Math.max(maxDim,hc);
		maxDim = maxDim * Math.sqrt(2.0);
		double a = Math.pow(ha, 2.0);
		double b = Math.pow(hb,2.0);
		double c = Math.pow(hc,2.0);
	
		// The inverse maps box coordinates into plane coordinates, so the ellipsoid centre becomes
		// the plane point (px,py) the scan is centred on; its plane z is dropped.
		Matrix4d boxInPlane = new Matrix4d(planeInBox);
		boxInPlane.invert();
		Point3d center = new Point3d(ha,hb,hc);
		boxInPlane.transform(center);
		double px = center.x;
		double py = center.y;
		
		Point2d bestRight = new Point2d();
		Point2d bestLeft = new Point2d();
		double leftVal = 0.0;
		double rightVal =0.0;

		// Each row i scans j from left to right. While val keeps falling, the scan is on the left
		// half of the row. The first sample that does not drop below the row minimum switches to
		// the right half for the rest of the row. Each row therefore yields at most one left and
		// one right boundary point.
		for (double i = -maxDim;i < maxDim;i+=step){
			boolean leftFound = false;
			boolean rightFound = false;
			boolean lookForRight = false;
			leftVal = 0.0;
			rightVal =0.0;
			
			double minVal = 1000.0;
			for (double j = -maxDim;j < maxDim;j+=step){
				// Only the first two columns and the translation of planeInBox matter, because
				// every sample lies at plane z = 0.
				double dx = planeInBox.m00*(px+j) + planeInBox.m01*(py+i) + planeInBox.m03;
				double dy = planeInBox.m10*(px+j) + planeInBox.m11*(py+i) + planeInBox.m13;
				double dz = planeInBox.m20*(px+j) + planeInBox.m21*(py+i) + planeInBox.m23;

				// Samples outside the box are skipped before val is computed, so the plane beyond
				// the box never contributes.
				if (dx < 0.0 || dx >= sizeX || dy < 0.0 || dy >= sizeY || dz < 0.0 || dz >= sizeZ)
					continue;
				
				// val is 1 on the ellipsoid surface and below 1 inside. Example: with ha = 10, a
				// sample 9.8 from the centre along x alone gives 0.9604, inside the accepted band.
				double val = Math.pow(dx - ha, 2.0) / a + Math.pow(dy - hb, 2.0) / b + Math.pow(dz - hc, 2.0) / c;

				if (val < minVal)
					minVal = val;
				else
					lookForRight = true;
				// Samples with val between 0.95 and 1.001 count as surface hits. Per side, the one
				// with the largest val is kept, which is the closest to the surface from inside or
				// on it.
				if (val > 0.95 && val < 1.001){
					if (lookForRight){
						if (rightVal < val){
							rightVal = val;
							bestRight.x = (px + j);
							bestRight.y = (py + i);
							rightFound = true;
						}
					}
					else{
						if (leftVal < val){
							leftVal = val;
							bestLeft.x = (px + j);
							bestLeft.y = (py + i);
							leftFound = true;
						}
					}
				}
			}// for j
			// Left points are inserted at the front and right points appended. The list thus reads
			// the left boundary from the last row back to the first, then the right boundary from
			// the first row on: one continuous loop around the outline.
			if (leftFound)
				points.add(0,new Point2d(bestLeft));
			if (rightFound)
				points.add(new Point2d(bestRight));
		}// for i
		
		return points;
	}// intersectionOfPlaneAndEllipsoid



	/**
	 * Writes the crossing segment's ends into U1 and U2 in place, so callers may reuse the same
	 * output points. A vertex exactly on the plane counts as the non-negative side. A triangle
	 * with all three distances ≥ 0, or all < 0, returns 0 and leaves U1 and U2 untouched. Scaling
	 * N scales every d equally, and the interpolation ratios cancel that, so only N's direction
	 * matters.
	 */
	public static int trianglePlaneIntersection(Point3f Q, Vector3f N, Point3f P1, Point3f P2, Point3f P3, Point3f U1, Point3f U2) {
	    // Q is a point on the plane and N is the unit normal to the plane
		// Pi is the vertex coordinates of the triangle
	    // The coordinates of the line U1-U2 are returned if an intersection is detected
	    // The function returns 0 (no intersection) or 1 (intersection)

	    float d1 = (P1.x-Q.x)*N.x+(P1.y-Q.y)*N.y+(P1.z-Q.z)*N.z;
	    // d1 to d3 are the vertices' signed distances from the plane, scaled by |N|. Their signs
	    // decide which two edges cross it.
	    float d2 = (P2.x-Q.x)*N.x+(P2.y-Q.y)*N.y+(P2.z-Q.z)*N.z;
	    float d3 = (P3.x-Q.x)*N.x+(P3.y-Q.y)*N.y+(P3.z-Q.z)*N.z;
	    boolean s1 = d1<0.0F;
	    boolean s2 = d2<0.0F;
	    boolean s3 = d3<0.0F;
	    // different signs?
	    if (s2!=s1) {
	        // first edge intersects the plane
	        U1.x = (d2 * P1.x - d1 * P2.x) / (d2 - d1);
	        // Edge P1-P2 is crossed at (d2·P1 − d1·P2)/(d2 − d1), which equals P1 + d1/(d1 −
	        // d2)·(P2 − P1). Example: d1 = −1 and d2 = 3 give (3·P1 + P2)/4, a quarter of the way
	        // from P1 to P2.
	        U1.y = (d2 * P1.y - d1 * P2.y) / (d2 - d1);
	        U1.z = (d2 * P1.z - d1 * P2.z) / (d2 - d1);
	        
	        // With edge 1-2 crossing, the second crossing is edge 1-3 if P3's sign differs from
	        // P1's, and edge 2-3 otherwise.
	        if (s1 != s3) { // or second edge intersects the plane
	        	U2.x = (d1 * P3.x - d3 * P1.x) /( d1 - d3);
	        	U2.y = (d1 * P3.y - d3 * P1.y) /( d1 - d3);
	        	U2.z = (d1 * P3.z - d3 * P1.z) /( d1 - d3);
	        }
	        else { // or third edge intersects the plane
	            U2.x = (d2 * P3.x - d3 * P2.x) / (d2 - d3);
	            U2.y = (d2 * P3.y - d3 * P2.y) / (d2 - d3);
	            U2.z = (d2 * P3.z - d3 * P2.z) / (d2 - d3);
	        }
	    }
	    else if (s3!=s1) { // first edge does not intersect the plane. second edge intersects the plane
	    	// P1 and P2 share a sign here while P3 differs, so edges 1-3 and 2-3 are the ones that
	    	// cross.
	    	U1.x = (d3 * P1.x - d1 * P3.x) / (d3 - d1);
	    	U1.y = (d3 * P1.y - d1 * P3.y) / (d3 - d1);
	    	U1.z = (d3 * P1.z - d1 * P3.z) / (d3 - d1);
	        U2.x = (d2 * P3.x - d3 * P2.x) / (d2 - d3);
	        U2.y = (d2 * P3.y - d3 * P2.y) / (d2 - d3);
	        U2.z = (d2 * P3.z - d3 * P2.z) / (d2 - d3);
	    }
	    else { // first and second edge do not intersect the plane
	        // All three vertices lie on one side, so there is no crossing.
	        return 0;
	    }
	    return 1;
	}// trianglePlaneIntersection
	 
	// V0, V1, V2 are the triangle vertices
	// the intersection point is returned in Q
	public static boolean lineTriangleIntersection(Point3f P, Vector3f dir, Point3f V0, Point3f V1, Point3f V2, Point3f Q) {
		// P is the origin of the line
		// dir is the direction of the line unit vector
		
		Vector3f e1 = new Vector3f(V1.x - V0.x,V1.y - V0.y,V1.z - V0.z);
		// u and v are the barycentric weights of V1 and V2, and t is the position along dir; all
		// three share the factor 1/(p·e1). u and v are each checked against [0,1]. t is not
		// checked for sign, so hits behind P count as well. Example: P = (0.2,0.2,1), dir =
		// (0,0,−1) and the triangle (0,0,0), (1,0,0), (0,1,0) give u = v = 0.2, t = 1 and Q =
		// (0.2,0.2,0).
		Vector3f e2 = new Vector3f(V2.x - V0.x,V2.y - V0.y,V2.z - V0.z);

		Vector3f p = new Vector3f();
		p.cross(dir, e2);
		
		float tmp = p.dot(e1);
		tmp = 1/tmp;
		Vector3f s = new Vector3f(P.x - V0.x,P.y - V0.y,P.z - V0.z);
		float u = tmp * s.dot(p);
		if ((u < 0.0) || (u > 1.0)) {
			return false;
		}

		Vector3f q = new Vector3f();
		q.cross(s,e1);
		float v = tmp * dir.dot(q);
		if ((v < 0.0) || (v > 1.0)) {
			return false;
		}

		// Q is written only on the true path; when false is returned, Q keeps whatever it held.
		float t = tmp * e2.dot(q);

		Q.x = P.x + t * dir.x;
		Q.y = P.y + t * dir.y;
		Q.z = P.z + t * dir.z;
		return true;
	}
	
	/**
	 * Intersects a ray with a torus centered at the origin whose axis is the y-axis,
	 * by solving the quartic equation of the ray/torus intersection.
	 * 
	 * @return the nearest positive distance along the ray, -1.0 if the ray misses,
	 *         or Double.MAX_VALUE if no positive root was found
	 */
	public static double rayTorusIntersection(PickRay localRay, double torusRadius, double torusThickness)
	 {
		 // The origin and direction come from the PickRay in the torus's own frame. The
		 // bounding-sphere test below treats the direction as unit length, so returned distances
		 // are along a unit ray. The bounding sphere has radius torusRadius + torusThickness.
		 Point3d originPoint = new Point3d();
		 Vector3d localRayDirection = new Vector3d();
		 localRay.get(originPoint, localRayDirection);
	
		 Vector3d localRayOrigin = new Vector3d(originPoint);
		 // po becomes −1 when the quartic is solved for reciprocal roots; each root found is then
		 // mapped back through 2/t before it is compared.
		 double po   = 1.0;
		 double m    = localRayOrigin.lengthSquared();
		 double n    = localRayOrigin.dot(localRayDirection);
		 // h is the discriminant of |o + t·d|² = (R + r)² for a unit direction. Example: origin
		 // (0,5,−10), direction (0,0,1), R = 3 and r = 1 give m = 125, n = −10 and h = 100 − 125 +
		 // 16 = −9, so −1 is returned. From (0,0,−10), h = 16 and the quartic is solved.
		 double h    = n*n - m + (torusRadius+torusThickness)*(torusRadius+torusThickness);
		
		 // the ray misses the bounding sphere
		 if(h<0.0) {
			 return -1.0;
		 }
		
		 double radius2 = torusRadius*torusRadius;
		 double thickness2 = torusThickness*torusThickness;
		 double k   = (m - thickness2 - radius2)/2.0;
		 double k3  = n;
		 double k2  = n*n + radius2*localRayDirection.y*localRayDirection.y + k;
		 double k1  = k*n + radius2*localRayOrigin.y*localRayDirection.y;
		 double k0  = k*k + radius2*localRayOrigin.y*localRayOrigin.y - radius2*thickness2;

		 // prevent |c1| from being too close to zero
		 if( Math.abs(k3*(k3*k3-k2)+k1) < 0.01 ) {
			    // When the linear coefficient of the depressed quartic would be within 0.01 of
			    // zero, the coefficients are reversed: k1 and k3 are swapped and all are divided
			    // by k0, so the solve runs on reciprocal roots.
			    po = -1.0;
			    double temp = k1;
			    k1 = k3;
			    k3 = temp;
			    k0 = 1.0/k0;
			    k1 = k1*k0;
			    k2 = k2*k0;
			    k3 = k3*k0;
		 }//if

		 // c2, c1 and c0 are the coefficients after shifting t by k3 to remove the cubic term. The
		 // rescaling below fits them to the resolvent-cubic formulas, which give Q, R and the
		 // discriminant h1.
		 double c2 = 2.0*k2 - 3.0*k3*k3;
		 double c1 = k3*(k3*k3-k2)+k1;
		 double c0 = k3*(k3*(-3.0*k3*k3+4.0*k2)-8.0*k1)+4.0*k0;

		 c2 /= 3.0;
		 c1 *= 2.0;
		 c0 /= 3.0;

		 double Q = c2*c2 + c0;
		 double R = 3.0*c0*c2 - c2*c2*c2 - c1*c1;

		 double h1 = R*R - Q*Q*Q;

		 double z = 0.0;
		 if( h1 < 0.0 ) { // three real roots of the resolvent cubic, trigonometric solution

			 double sQ = Math.sqrt(Q);
			 // h1 < 0 means three real resolvent roots, and the cosine form gives the largest of
			 // them.
			 z = 2.0*sQ*Math.cos( Math.acos(R/(sQ*Q)) / 3.0 );
		 }
		 else 
		 {// one real root of the resolvent cubic
			 // Otherwise the single real root comes from the cube root of |R| + √h1, with R's sign
			 // applied afterwards.
			 double sQ = Math.pow( Math.sqrt(h1) + Math.abs(R),0.3333333333333333);
			 z = Math.signum(R) * Math.abs( sQ + Q/sQ );
		 }
		 // z fixes how the quartic splits into two quadratics, and d1 and d2 are their shared
		 // terms. A negative d1, or a negative d2 when d1 is about 0, means there is no real
		 // split, so the ray misses.
		 z = c2 - z;
		 double d1 = z - 3.0*c2;
		 double d2 = z*z - 3.0*c0;
		 if( Math.abs(d1) < 1.0e-4 ) {
			if( d2 < 0.0 ) return -1.0;
			d2 = Math.sqrt(d2);
		 }
		 else {
			 if( d1 < 0.0 ) return -1.0;
			 d1 = Math.sqrt(d1/2.0);
			 d2 = c1/d1;
		 }

		 // Double.MAX_VALUE remains the result when every real root is ≤ 0, i.e. the torus lies
		 // only behind the origin. Callers have to tell this apart from the −1 returned for a
		 // miss.
		 double result = Double.MAX_VALUE;

		 // Each quadratic with a positive discriminant gives two roots. Subtracting k3 undoes the
		 // shift, and only positive distances compete for the minimum.
		 h1 = d1*d1 - z + d2;
		 if( h1 > 0.0 ) {
			 h1 = Math.sqrt(h1);
			 double t1 = -d1 - h1 - k3; 
			 t1 = (po<0.0)?2.0/t1:t1;
			 double t2 = -d1 + h1 - k3; 
			 t2 = (po<0.0)?2.0/t2:t2;
			 if( t1>0.0 ) result=t1;
			 if( t2>0.0 ) result=Math.min(result,t2);
		 }

		 h1 = d1*d1 - z - d2;
		 if( h1 > 0.0 ) {
			 h1 = Math.sqrt(h1);
			 double t1 = d1 - h1 - k3; 
			 t1 = (po<0.0)?2.0/t1:t1;
			 double t2 = d1 + h1 - k3; 
			 t2 = (po<0.0)?2.0/t2:t2;
			 if( t1>0.0 ) result=Math.min(result,t1);
			 if( t2>0.0 ) result=Math.min(result,t2);
		 }
		 
		return result;
	 }
		
	/**
	 * Reports the current sample when dot and prevDot fall on opposite sides of zero, with zero
	 * counting as positive; this means an end circle crossed the plane between two angular steps.
	 * The point is returned in plane coordinates with rangeMin added to y, matching the middle
	 * points; otherwise null is returned. Example: prevDot = −0.1 and dot = 0.2 return the
	 * transformed sample.
	 */
	private static Point3d intersectionPoint(Matrix4d worldInPlane,float dot, float prevDot, Vector3d pntVec,int width,int rangeMin, int rangeMax, boolean debug,Vector2d cInPlane)
	{
		int height = rangeMax - rangeMin;

		if ( (dot >= 0.0 && prevDot < 0.0) || (dot < 0.0 && prevDot >= 0.0)){
			Point3d pntInPlane = new Point3d(pntVec);
			worldInPlane.transform(pntInPlane);
			pntInPlane.y += rangeMin;
			return pntInPlane;			
		}//if
		
		return null;
	}
	
	/**
	 * Like intersectionPoint, but a crossing outside the box [0,width) × [0,rangeMax − rangeMin)
	 * is pulled to its border before rangeMin is added. When cInPlane has two nonzero components,
	 * only the first failing bound in the order x < 0, x ≥ width, y < 0, y ≥ height is corrected,
	 * so one coordinate may stay out of range. With a zero component, all four bounds are clamped.
	 */
	private static Point3d intersectionPoint2(Matrix4d worldInPlane,float dot, float prevDot, Vector3d pntVec,int width,int rangeMin, int rangeMax, boolean debug,Vector2d cInPlane)
	{
		int height = rangeMax - rangeMin;
		
		if ( (dot >= 0.0 && prevDot < 0.0) || (dot < 0.0 && prevDot >= 0.0)){
			Point3d pntInPlane = new Point3d(pntVec);
			worldInPlane.transform(pntInPlane);
			// check that coordinates are within the plane box (width x height)
			if (pntInPlane.x < 0.0 || pntInPlane.x >= width || pntInPlane.y < 0.0 || pntInPlane.y >= height){
				if (cInPlane.x != 0.0 && cInPlane.y != 0.0){
					// move the point back to the box border along the direction of cInPlane
					double slope = cInPlane.y/cInPlane.x;
					if (debug)
						RxLogWriter.LOG.debug("intersectionPoint dot + prevDot "+ (dot + prevDot) + " pntInPlane "+pntInPlane + " slope "+slope);
					
					// The x overshoot becomes a y shift through cInPlane's slope. Example: the
					// point (−4,20) with cInPlane (2,1) has slope 0.5 and dy = −2, so it becomes
					// (0,22).
					if (pntInPlane.x < 0.0){
						double dy = pntInPlane.x * slope;
						pntInPlane.y -= dy;
						pntInPlane.x = 0.0;
					}
					else if (pntInPlane.x >= width){
						// On the far side, the overshoot is measured to the last column, width −
						// 1. Example: width 100 and x = 103 give (100 − 103 − 1) = −4 times the
						// slope.
						double dy = (width- pntInPlane.x - 1.0) * slope;
						pntInPlane.y -= dy;
						pntInPlane.x = width -1;
					}
					else if (pntInPlane.y < 0.0){
						double dx = pntInPlane.y * slope;
						pntInPlane.x -= dx;
						pntInPlane.y = 0.0;
					}
					else if (pntInPlane.y >= height){
						double dx = (height-pntInPlane.y - 1.0) * slope;	
						pntInPlane.x -= dx;
						pntInPlane.y = height -1;
					}
					if (debug)
						RxLogWriter.LOG.debug(" pntInPlane " + pntInPlane);
				}
				else{
					// cInPlane x or y is 0.0, clamp to the box
					if (pntInPlane.x < 0.0)
						pntInPlane.x = 0.0;
					if (pntInPlane.x >= width)
						pntInPlane.x = width -1;
					if (pntInPlane.y < 0.0)
						pntInPlane.y = 0.0;
					if (pntInPlane.y >= height)
						pntInPlane.y = height -1;
				}
					
			}//if
			pntInPlane.y += rangeMin;
			return pntInPlane;			
		}//if
		return null;
	}
	
	/**
	 * Traces where the plane (corner, unitWidth, unitHeight) cuts the cylinder surface around axis
	 * pnt1-pnt2, returning 2D plane points with rangeMin added to y. Surface lines parallel to the
	 * axis are sampled all the way round. A line crossing the plane gives a middle point. An end
	 * circle crossing it between two samples gives an upper point (pnt1 end) or a lower point
	 * (pnt2 end). The points are grouped into three strips and then joined into one sequence.
	 */
	public static Vector<Point2d> intersectionOfPlaneAndCylinder(RxVector3 corner,RxVector3 unitWidth,RxVector3 unitHeight,int width,int rangeMin, int rangeMax,Point3d pnt1,Point3d pnt2,double radius,boolean debug)
	{
		Vector<Point2d> pntStrip = new Vector<Point2d>();
		Vector3d uw = new Vector3d(unitWidth.x,unitWidth.y,unitWidth.z);
		Vector3d uh = new Vector3d(unitHeight.x,unitHeight.y,unitHeight.z);
		Vector3d cornerVec = new Vector3d(corner.x,corner.y,corner.z);


		// calc plane normal
		Vector3d normal = new Vector3d();
		normal.cross(uw, uh);
		normal.normalize();  
		// check if both pnt1 and pnt2 are on the same side of the plane, farther than the radius
		double dist1 = RxMathUtils.pointPlaneDistance(pnt1, normal, cornerVec);
		double dist2 = RxMathUtils.pointPlaneDistance(pnt2, normal, cornerVec);
		
		// If both axis ends lie farther than radius on the same side of the plane, no point of the
		// cylinder can reach it. The distances are exact because the normal was normalised.
		if ((dist1 > 0.0 && dist2 > 0.0) && (dist1 > radius && dist2 > radius) ){
			return pntStrip;
		}
		if ((dist1 < 0.0 && dist2 < 0.0)  && (dist1 < -radius && dist2 < -radius) ){
			return pntStrip;
		}
		
		Vector<Vector<Point3d>> pntStrips = new Vector<Vector<Point3d>>();
		pntStrips.add(new Vector<Point3d>());
		pntStrips.add(new Vector<Point3d>());
		pntStrips.add(new Vector<Point3d>());
		
		// Points go into currentStrip, which moves on through the three strips whenever the end
		// points show that one stretch of outline is finished.
		Vector<Point3d> currentStrip = pntStrips.firstElement();
	
		// vecs[0] is a radial unit vector and vecs[2] the axis direction. The radial start comes
		// from a random perpendicular, so sampling starts at a different angle on each call and
		// the output may begin at a different place on the outline.
		Vector3d[] vecs = getOrientationFromLine(pnt1, pnt2, false, null);
	    double normalDotCorner = normal.dot(cornerVec);
	    
	    // get plane coordinates 2d coordinate system
	    Matrix4d worldInPlane = RxMathUtils.getPlaneInWorldTfx(corner, unitWidth, unitHeight);
	    // worldInPlane maps world points to plane coordinates, with x along unitWidth and y along
	    // unitHeight. Matrix4d.invert throws on a singular matrix, for example when the width and
	    // height vectors are parallel; the empty list is then returned.
	    try{
	    	worldInPlane.invert();
	    }catch (Exception e){
	    	return pntStrip;
	    }
	    
	    // The axis ends are projected into the plane. Their 2D difference k is the axis direction
	    // passed to intersectionPoint as cInPlane.
	    Point3d pnt1InPlane = RxMathUtils.getPointProjectionToPlane(pnt1,cornerVec,normal);
	    Point3d pnt2InPlane = RxMathUtils.getPointProjectionToPlane(pnt2,cornerVec,normal);
	    worldInPlane.transform(pnt1InPlane);
	    worldInPlane.transform(pnt2InPlane);
	    Vector2d k = new Vector2d(pnt2InPlane.x - pnt1InPlane.x,pnt2InPlane.y - pnt1InPlane.y);
	    if (debug){
	    	RxLogWriter.LOG.error("pnt1InPlane "+pnt1InPlane + " pnt2InPlane "+pnt2InPlane + " k "+k);
	    }
	    
	    // rotate 360 degrees around the pnt1->pnt2 axis
	    double maxAngleRads = Math.PI * 2.0; 
	   
	    // The arc per step is 2π·r / round(4π·r). Example: radius 2 gives 25 steps of 0.2513 rad,
	    // which is 0.503 units of arc.
	    int angleCnt = (int)((Math.PI * 4.0 * radius) + 0.5); // steps along the surface are about 0.5 units long
	    double angle = maxAngleRads/(double)angleCnt;
	    AxisAngle4d rotation = new AxisAngle4d(vecs[2],angle);
		Transform3D transform = new Transform3D();
		transform.setRotation(rotation);		

		Vector3d surfVec = vecs[0]; // x-axis line from center to surface
		surfVec.scale(radius); // x-axis rod radius
		float prevDot1 = 0.0f,prevDot2 = 0.0f;
		boolean first = true;
		Vector3d segment = new Vector3d();
		
		// the z coordinate of the result points marks the point kind: 1 upper, 2 middle, 3 lower
		Point3d upperPnt = null, middlePnt = null, lowerPnt = null;
		// The vector is rotated before each sample. The first sample is therefore at one step, and
		// the last, after angleCnt + 1 rotations, is at 2π plus one step: the same line as the
		// first, which closes the loop.
		for (int i = 0; i < (angleCnt + 1); i++){

			transform.transform(surfVec);
			Vector3d pnt1Vec = new Vector3d(pnt1);
			pnt1Vec.add(surfVec);
			Vector3d pnt2Vec = new Vector3d(pnt2);
			pnt2Vec.add(surfVec);

			Vector3d tmp1 = new Vector3d();
			tmp1.sub(cornerVec, pnt1Vec);
			tmp1.normalize();
			// Only the signs of dot1 and dot2 are used. A negative value means that end's surface
			// point lies on the positive side of the normal.
			float dot1 = (float)normal.dot(tmp1);
			Vector3d tmp2 = new Vector3d();
			tmp2.sub(cornerVec, pnt2Vec);
			tmp2.normalize();
			float dot2 = (float)normal.dot(tmp2);

			upperPnt = null;
			middlePnt = null;
			lowerPnt = null;
			
			// the surface line crosses the plane
			if ( (dot1 >= 0.0 && dot2 < 0.0) || (dot1 < 0.0 && dot2 >= 0.0)){

				// End-circle crossings need the previous sample's signs, so they are not looked
				// for at the first sample.
				if (!first){
					
					upperPnt = intersectionPoint(worldInPlane, dot1, prevDot1, pnt1Vec, width, rangeMin, rangeMax, debug,k);
					if (upperPnt != null){
						upperPnt.z = 1.0;
						if (debug)
							RxLogWriter.LOG.debug("I upper pntInPlane " + upperPnt + " dot1 "+dot1 + " prevDot1 "+prevDot1 + " dot2 "+dot2 + " prevDot2 "+prevDot2 + " i "+i);
					}
		
					lowerPnt = intersectionPoint(worldInPlane, dot2, prevDot2, pnt2Vec, width, rangeMin, rangeMax, debug,k);
					if (lowerPnt != null){
						lowerPnt.z = 3.0;
						if (debug)
							RxLogWriter.LOG.debug("I lower pntInPlane " + lowerPnt + " dot1 "+dot1 + " prevDot1 "+prevDot1 + " dot2 "+dot2 + " prevDot2 "+prevDot2 + " i "+i);
					}
				}

				segment.sub(pnt1Vec, pnt2Vec);
				segment.normalize();
				// segment is the unit vector from the pnt2 end towards the pnt1 end, so t is the
				// signed distance from pnt1Vec to the plane along it. The two ends lie on opposite
				// sides here, so normal·segment is never zero.
				double t = (normalDotCorner - normal.dot(pnt1Vec)) / normal.dot(segment);
				middlePnt = new Point3d();
				segment.scale(t);
				middlePnt.add(pnt1Vec,segment);
				worldInPlane.transform(middlePnt);
				// z is overwritten after the plane transform, so the depth in the plane frame is
				// lost; only x and y reach the result.
				middlePnt.y += rangeMin;
				middlePnt.z = 2.0;

				
				if (debug)
					RxLogWriter.LOG.debug("I middle pntInPlane " + middlePnt + " dot1 "+dot1 + " prevDot1 "+prevDot1 + " dot2 "+dot2 + " prevDot2 "+prevDot2 + " i "+i);
			}
			
			else if (!first){
				// No surface line crosses the plane at this angle, but an end circle may still
				// have crossed it between the previous sample and this one.
				upperPnt = intersectionPoint(worldInPlane, dot1, prevDot1, pnt1Vec, width, rangeMin, rangeMax, debug,k);
				
				lowerPnt = intersectionPoint(worldInPlane, dot2, prevDot2, pnt2Vec, width, rangeMin, rangeMax, debug,k);
				if (upperPnt != null && lowerPnt != null){
					upperPnt.z = 1.0;
					if (debug)
						RxLogWriter.LOG.debug("II upper pntInPlane " + upperPnt + " dot1 "+dot1 + " prevDot1 "+prevDot1 + " dot2 "+dot2 + " prevDot2 "+prevDot2 + " i "+i);
					lowerPnt.z = 3.0;
					if (debug)
						RxLogWriter.LOG.debug("II lower pntInPlane " + lowerPnt + " dot1 "+dot1 + " prevDot1 "+prevDot1 + " dot2 "+dot2 + " prevDot2 "+prevDot2 + " i "+i);
				}
				else{
					if (upperPnt != null){
						upperPnt.z = 1.0;
						if (debug)
							RxLogWriter.LOG.debug("III upper pntInPlane " + upperPnt + " dot1 "+dot1 + " prevDot1 "+prevDot1 + " dot2 "+dot2 + " prevDot2 "+prevDot2 + " i "+i);
					}
					if (lowerPnt != null){
						lowerPnt.z = 3.0;
						if (debug)
							RxLogWriter.LOG.debug("III lower pntInPlane " + lowerPnt + " dot1 "+dot1 + " prevDot1 "+prevDot1 + " dot2 "+dot2 + " prevDot2 "+prevDot2 + " i "+i);
					}
				}
			}
			
			// A lone middle point extends the current strip. An upper and a lower point found
			// together form a two-point strip of their own. A single end point starts or extends a
			// strip, switching strips first when it follows another end point.
			if (middlePnt != null && upperPnt == null && lowerPnt == null){
				currentStrip.add(middlePnt);
			}
			else if (upperPnt != null && lowerPnt != null){
				// make new strip and add upper and lower pnts
				if (!currentStrip.isEmpty()){
					// A non-empty current strip is left alone and the pair goes into the next
					// strip; the strip after that then becomes current.
					int index = pntStrips.indexOf(currentStrip);
					index++;
					currentStrip = pntStrips.get(index);
				}
				currentStrip.add(upperPnt);
				currentStrip.add(lowerPnt);

				// get a new and empty point strip, as the current one is completed
				int index = pntStrips.indexOf(currentStrip);
				index++;
				currentStrip = pntStrips.get(index);				
			}
			else{
				if (upperPnt != null){
					
					if (currentStrip.isEmpty()){
						currentStrip.add(upperPnt);
					}
					else{
						if (currentStrip.size() > 1){	
							
							
							// The kinds are read back from z. When neither the last stored point
							// nor the new one is a middle point, the outline has jumped between
							// end circles. The next strip, wrapping from the third to the first,
							// then becomes current before the point is added.
							int lz = (int)currentStrip.lastElement().z;
							int cz = (int)upperPnt.z;
							// two end points in a row start the next strip
							if (lz != 2 && cz != 2){
								int index = pntStrips.indexOf(currentStrip);
								index++;
								if (index > 2)
									index = 0;// it is cylinder, we have 3 points array
								currentStrip = pntStrips.get(index);
							}
						}
						currentStrip.add(upperPnt);
					}
				}
				if (lowerPnt != null){
					if (currentStrip.isEmpty()){
						
						currentStrip.add(lowerPnt);
					}
					else{
						if (currentStrip.size() > 1){
							
							
							int lz = (int)currentStrip.lastElement().z;
							int cz = (int)lowerPnt.z;
							
							if (lz != 2 && cz != 2){
								int index = pntStrips.indexOf(currentStrip);
								index++;
								if (index > 2)
									index = 0;// it is cylinder, we have 3 points array
								currentStrip = pntStrips.get(index);								
							}
						}

						currentStrip.add(lowerPnt);
					}
				}
			}
			
			prevDot1 = dot1;					
			prevDot2 = dot2;
			first = false;

		}// for
		
		// The strips are concatenated in their list order, and empty ones are skipped.
		Vector<Point3d> stripUnited = new Vector<Point3d>();
		
		int j = 0;
		for (Vector<Point3d> strip : pntStrips){
			if (debug)
				RxLogWriter.LOG.debug("srip "+j);
			if (debug){
				for (Point3d p : strip)
					RxLogWriter.LOG.debug("p "+p);
			}
			j++;				
			if (strip.isEmpty())
				continue;
			
			if (stripUnited.isEmpty()){
				stripUnited.addAll(strip);
				continue;
			}
			// reverse the strip if its first end point does not continue the united strip
			int a = (int)stripUnited.lastElement().z;
			// When the united list ends with one kind of end point and the next strip starts with
			// the other kind, the strip is appended back to front. Example: a united list ending
			// in an upper point (1) and a strip of kinds 3, 2, 2, 1 gives …, 1, 1, 2, 2, 3.
			int b = (int)strip.firstElement().z;
			if (a != 2 && b != 2 && a != b){
				
				for (int i = (strip.size() - 1);i>-1;i--){
					stripUnited.add(strip.get(i));
					if (debug)
						RxLogWriter.LOG.debug("adding turned "+strip.get(i));
				}
			}
			else{
				stripUnited.addAll(strip);
			}

		}// for pntStrip
		
		if (debug)
			RxLogWriter.LOG.debug("\nResult points ");
		
		// Only x and y are kept; the kind tags in z are dropped here.
		for (Point3d p : stripUnited){
			pntStrip.add(new Point2d(p.x,p.y));
			if (debug)
				RxLogWriter.LOG.debug("p "+p);
		}
		
		return pntStrip;
	}// intersectionOfPlaneAndCylinder
	
	/**
	 * Cuts the box cubePnts with the plane through pntInPlane and returns the corners of the cut
	 * as one chain in 3D. The box is split into 12 triangles. Each crossed triangle gives a
	 * segment, computed as in trianglePlaneIntersection but in double, and segments are chained
	 * through shared end points. Returns null for a null or wrong-size corner array, or when no
	 * triangle is crossed.
	 */
	public static Vector<Point3d> intersectionOfPlaneAndCube(Point3d pntInPlane,Vector3d normalOfPlane,Point3d[] cubePnts)
	{
		if (cubePnts == null || cubePnts.length != 8)
			return null;
		
		// a cube is brick with 8 vertices
		// top is 0,1,2,3   counter clock wise
		// bottom is 4,5,6,7    counter clock wise
		// a brick with the 6 original sides CAN be split into 12 triangles so that each triangle is adjacent to two other triangles (except triangles on the outer hull of the brick)
		
		// this is the top, bottom, sides ... the order listing is not important 12 triangles with 3 vertices for each
		Point3d[][] triangleArray = new Point3d[12][3];
		// The triangles are fixed by corner index, so the corner array must be numbered the way
		// these index triples assume.
		for (int i = 0; i< 12; i++)
		{
			if (i == 0)
				triangleArray[i] = new Point3d[] {cubePnts[0],cubePnts[1],cubePnts[2]};
			else if (i == 1)
				triangleArray[i] = new Point3d[] {cubePnts[0],cubePnts[3],cubePnts[2]};
			else if (i == 2)
				triangleArray[i] = new Point3d[] {cubePnts[5],cubePnts[0],cubePnts[1]};
			else if (i == 3)
				triangleArray[i] = new Point3d[] {cubePnts[1],cubePnts[2],cubePnts[7]};
			else if (i == 4)
				triangleArray[i] = new Point3d[] {cubePnts[0],cubePnts[3],cubePnts[6]};
			else if (i == 5)
				triangleArray[i] = new Point3d[] {cubePnts[2],cubePnts[3],cubePnts[6]};
			else if (i == 6)
				triangleArray[i] = new Point3d[] {cubePnts[1],cubePnts[4],cubePnts[5]};
			else if (i == 7)
				triangleArray[i] = new Point3d[] {cubePnts[0],cubePnts[5],cubePnts[6]};
			else if (i == 8)
				triangleArray[i] = new Point3d[] {cubePnts[2],cubePnts[7],cubePnts[6]};
			else if (i == 9)
				triangleArray[i] = new Point3d[] {cubePnts[1],cubePnts[4],cubePnts[7]};
			else if (i == 10)
				triangleArray[i] = new Point3d[] {cubePnts[5],cubePnts[4],cubePnts[7]};
			else if (i == 11)
				triangleArray[i] = new Point3d[] {cubePnts[5],cubePnts[6],cubePnts[7]};
		}// for all 12 triangles under this cube
		
		Vector<Point3d> intersectionPoints = new Vector<Point3d>();
		Vector<Point3d[]> result = new Vector<Point3d[]>();
		for (int i = 0; i< triangleArray.length;i++){
			Point3d P1 = triangleArray[i][0];
			Point3d P2 = triangleArray[i][1];
			Point3d P3 = triangleArray[i][2];
			Point3d U1=null,U2=null;
			// trianglePlaneIntersection 
	    double d1 = (P1.x-pntInPlane.x)*normalOfPlane.x+(P1.y-pntInPlane.y)*normalOfPlane.y+(P1.z-pntInPlane.z)*normalOfPlane.z;
	    // These are signed distances of the three corners, scaled by the normal's length. A corner
	    // on the plane counts as the non-negative side.
	    double d2 = (P2.x-pntInPlane.x)*normalOfPlane.x+(P2.y-pntInPlane.y)*normalOfPlane.y+(P2.z-pntInPlane.z)*normalOfPlane.z;
	    double d3 = (P3.x-pntInPlane.x)*normalOfPlane.x+(P3.y-pntInPlane.y)*normalOfPlane.y+(P3.z-pntInPlane.z)*normalOfPlane.z;
		  boolean s1 = d1<0.0;
		  boolean s2 = d2<0.0;
		  boolean s3 = d3<0.0;
		  // segment 1,2 or 1,3 or 2,3 where U1,U2 is one point on that segment
		    int segment1 = -1,segment2 = -1;
		    // different signs?
		    if (s2!=s1) {
		        // first edge intersects the plane
		    	U1 = new Point3d();
		        U1.x = (d2 * P1.x - d1 * P2.x) / (d2 - d1);
		        U1.y = (d2 * P1.y - d1 * P2.y) / (d2 - d1);
		        U1.z = (d2 * P1.z - d1 * P2.z) / (d2 - d1);
		        segment1 = 12;
		        if (s1 != s3) { // or second edge intersects the plane
		        	U2 = new Point3d();
		        	U2.x = (d1 * P3.x - d3 * P1.x) /( d1 - d3);
		        	U2.y = (d1 * P3.y - d3 * P1.y) /( d1 - d3);
		        	U2.z = (d1 * P3.z - d3 * P1.z) /( d1 - d3);
		        	segment2 = 13;
		        }
		        else { // or third edge intersects the plane
		        	U2 = new Point3d();
		            U2.x = (d2 * P3.x - d3 * P2.x) / (d2 - d3);
		            U2.y = (d2 * P3.y - d3 * P2.y) / (d2 - d3);
		            U2.z = (d2 * P3.z - d3 * P2.z) / (d2 - d3);
		            segment2 = 23;
		        }
		    }
		    else if (s3!=s1) { // first edge does not intersect the plane. second edge intersects the plane
		    	U1 = new Point3d();
		    	U1.x = (d3 * P1.x - d1 * P3.x) / (d3 - d1);
		    	U1.y = (d3 * P1.y - d1 * P3.y) / (d3 - d1);
		    	U1.z = (d3 * P1.z - d1 * P3.z) / (d3 - d1);
		    	segment1 = 13;
		        
		    	U2 = new Point3d();
		        U2.x = (d2 * P3.x - d3 * P2.x) / (d2 - d3);
		        U2.y = (d2 * P3.y - d3 * P2.y) / (d2 - d3);
		        U2.z = (d2 * P3.z - d3 * P2.z) / (d2 - d3);
		        segment2 = 23;
		    }
		    
		    // segment1 and segment2 record which edges were crossed (12, 13 or 23). Any crossing
		    // fills both, so every crossed triangle adds exactly one segment, and a triangle with
		    // all corners on one side adds none.
		    Point3d nextU1 = null, nextU2=null;
		    if (segment1 == 12)
		    	nextU1 = U1;
		    if (segment2 == 23)
		    	nextU2 = U2;
		    if (segment1 == 13)
		    	nextU1 = U1;
		    if (segment2 == 13)
		    	nextU2 = U2;
		    
		    int nullCnt = 0;
		    if (nextU1 == null)
		    	nullCnt++;
		    if (nextU2 == null)
		    	nullCnt++;
		    
		    if (nullCnt == 0){
		    	Point3d[] arr = {nextU1,nextU2};
		    	result.add(arr);
		    }

		}// for
		
		if (result.isEmpty())
			return null;
		// chain the intersection segments into a connected point sequence
		Point3d[] arr = null;
		// The first segment's U1 starts the chain, and its U2 is where to continue. Each pass
		// finds an unused segment with an end equal to that point, appends the shared point and
		// continues from the segment's other end. Segment 0 becomes available again from the
		// second pass on, so the chain can return to its start. Example: (A,B), (B,C), (C,D),
		// (D,A) yield A, B, C, D, A.
		boolean[] doneArray = new boolean[result.size()];
		Point3d nextPnt = null;
		for (int i = 0; i< result.size();i++){
			arr = result.get(i);
			if (i == 0){
				Point3d U1 = arr[0];
				Point3d U2 = arr[1];
				intersectionPoints.add(U1);
				nextPnt = U2;
				doneArray[0] = true;
			}
			if (i==1)
				doneArray[0] = false;
			boolean found = false;
			for (int j = 0;j<result.size();j++){
				if (doneArray[j] !=  true){
					arr = result.get(j);
					Point3d U1 = arr[0];
					Point3d U2 = arr[1];
					// Point3d.equals compares coordinates exactly, so two segments join only when
					// adjacent triangles produced bit-identical points for their shared edge.
					if (U1.equals(nextPnt)){
						intersectionPoints.add(U1);
						nextPnt = U2;
						found = true;
						doneArray[j] = true;
						break;
					}
					else if (U2.equals(nextPnt)){
						intersectionPoints.add(U2);
						nextPnt = U1;
						found = true;
						doneArray[j] = true;
						break;
					}
				}
			}// for j
			// A pass that finds no match adds nothing and is only logged; the next pass continues
			// from the same point.
			if (!found)
				RxLogWriter.LOG.debug("Not found  "+nextPnt + " i "+i + " result size "+result.size());
			
		}// for i
		if (intersectionPoints.isEmpty())
			return null;
		
		return intersectionPoints;
	}// intersectionOfPlaneAndCube
	
	
	/**
	 * Takes the difference of the two vectors' bearings measured from +y towards +x; the swapped
	 * atan2 arguments make this clockwise in a y-up frame, and the +π offsets cancel. The result
	 * is not wrapped and lies in (−2π, 2π). Example: vec1 = (0,1) and vec2 = (1,0) give π/2.
	 */
	public static double clockwiseAngle(Vector2d vec1,Vector2d vec2)
	{
		  double a1 = Math.atan2(vec1.x,vec1.y) + Math.PI;
		  double a2 = Math.atan2(vec2.x,vec2.y) + Math.PI;
		  double angle = a2 - a1;
		return angle;
	}
	
	/**
	 * One 2D segment from (s1x,s1y) to (s2x,s2y) in plane pixel coordinates. marked flags a
	 * segment already taken by checkPositions, or a duplicate to skip in
	 * convertLineSegmentsToPath. checkPositions also swaps the two ends in place to orient a
	 * segment along the traced path.
	 */
	public static class point4f
	{
		public point4f(float i1x, float i1y, float i2x, float i2y) {
			s1x = i1x;
			s1y = i1y;
			s2x = i2x;
			s2y = i2y;
		}
		public float s1x;
		public float s1y;
		public float s2x;
		public float s2y;
		public boolean marked;
	}
	
	/**
	 * Passing no selection array keeps every triangle of the shape.
	 */
	public static java.awt.geom.GeneralPath calculateIntersectionPathOfPlaneAndShape(Shape3DCalculationCache cache, Shape3D overlayShape,Transform3D tf,double pixelsize,RxVector3 uw,RxVector3 uh, RxVector3 ud, RxVector3 uc,int width,int height,int depth)
	{
		return calculateIntersectionPathOfPlaneAndShape(cache,overlayShape,tf,pixelsize,uw,uh,ud,uc,width,height,depth,null,(byte)0);
	}

	/**
	 * First, the mesh is put into voxel space, selected triangles are kept, and the triangles are
	 * sorted into a boxes³ grid stored contiguously with per-cell index ranges. A cache that
	 * already holds coordinates skips this step. Next, the width × height plane grid is walked,
	 * each grid cell is cut once, and every cut segment is rasterised into a shared pixel map of
	 * labels. Finally, the labelled segments are traced into the path.
	 */
	public static GeneralPath calculateIntersectionPathOfPlaneAndShape(Shape3DCalculationCache cache, Shape3D overlayShape,Transform3D tf,double pixelsize,RxVector3 uw,RxVector3 uh, RxVector3 ud, RxVector3 uc,int width,int height,int depth,byte []selectedVertices,byte selectionMask)
	{
		// m_Calculating is set while the box grid is built or read, and cleared before the plane
		// is cut.
		if (cache != null)
			cache.m_Calculating = true;

		int CPUcount = Runtime.getRuntime().availableProcessors();
		if (m_ThreadPool == null)
			m_ThreadPool = Executors.newFixedThreadPool(CPUcount);
		
		Future<?> futures []= new Future[CPUcount];
		
		GeneralPath gp = new GeneralPath();

		// Overwritten in both branches: from the cache, or from the vertex count.
		int boxes = 10;	
		Point3f coords3f[];
		float zRanges[];
		float yRanges [][];
		int xRangesi [][][];
		float xRanges [][][];
		
		if (cache != null && cache.getCoords() != null)
		{
			// reuse the triangles sorted into boxes by an earlier call
			coords3f = cache.getCoords();
			// The cached arrays are reused as they are, so the transform, pixel size, depth and
			// selection of the call that built them apply, not this call's arguments.
			zRanges = cache.getZranges();
			yRanges = cache.getYranges();
			xRangesi = cache.getXrangesi();
			xRanges = cache.getXranges();
			boxes = cache.getBoxes();
		}
		else
		{
			long start = System.nanoTime();
			// Coordinates are read as consecutive vertex triples, one triangle each, in the mesh's
			// own units.
			GeometryArray g = (GeometryArray) overlayShape.getGeometry();
			coords3f = RxMeshTools.getCoordinateArray(g);
			if (coords3f == null)
				return gp;
			// A triangle is kept when any of its three vertices has a bit of selectionMask set in
			// selectedVertices, indexed by coordinate index. Kept triangles copy coords3f at index
			// positions c to c+2, so coords3f must hold one point per index. Example: mask 0x02
			// with vertex flags 0, 2 and 0 keeps the triangle.
			if (selectedVertices != null && g instanceof IndexedGeometryArray)
			{
				int indices_count = ((IndexedGeometryArray) g).getIndexCount();
				int indices [] = new int[indices_count];
				((IndexedGeometryArray) g).getCoordinateIndices(0, indices);
				int nondisabled = 0;
				for (int c = 0;c < indices_count;c+=3)
				if ((selectedVertices[indices[c]] & selectionMask) != 0 || (selectedVertices[indices[c+1]] & selectionMask) != 0 || (selectedVertices[indices[c+2]] & selectionMask) != 0)
					nondisabled++;
				Point3f tp [] = new Point3f[nondisabled*3];
				int indic = 0;
				for (int c = 0;c < indices_count;c+=3)
				if ((selectedVertices[indices[c]] & selectionMask) != 0 || (selectedVertices[indices[c+1]] & selectionMask) != 0 || (selectedVertices[indices[c+2]] & selectionMask) != 0)
				{
					tp[indic] = coords3f[c];indic++;
					tp[indic] = coords3f[c+1];indic++;
					tp[indic] = coords3f[c+2];indic++;
				}
				coords3f = tp;
			}// if selectedVertices
			
			// The bounds start at ±99999 and are widened by every transformed vertex.
			double minz=99999.0,maxz=-99999.0;
			double miny=99999.0,maxy=-99999.0;
			double minx=99999.0,maxx=-99999.0;
			int zm1 = depth-1;
			int i = coords3f.length;
			for (int j=0;j<i;j++)
			{
				// tf is applied to the array's points in place. Dividing by pixelsize then gives
				// voxel units, and z is mirrored. Example: depth 400, pixelsize 0.2 and z = 10
				// give 50, then 349.
				tf.transform(coords3f[j]);
				coords3f[j].z = (coords3f[j].z / (float)pixelsize);
				coords3f[j].y = (coords3f[j].y / (float)pixelsize);
				coords3f[j].x = (coords3f[j].x / (float)pixelsize);
				// flip z to slice order
				coords3f[j].z = (float) (zm1 - coords3f[j].z);
				
				if (minz > coords3f[j].z)
					minz = coords3f[j].z;
				if (maxz < coords3f[j].z)
					maxz = coords3f[j].z;
				
				if (miny > coords3f[j].y)
					miny = coords3f[j].y;
				if (maxy < coords3f[j].y)
					maxy = coords3f[j].y;

				if (minx > coords3f[j].x)
					minx = coords3f[j].x;
				if (maxx < coords3f[j].x)
					maxx = coords3f[j].x;
			}// for
			
			// This gives about one box per axis for each 100,000 vertices, with a minimum of 2.
			// Example: 1,200,000 vertices give 12 boxes per axis, i.e. 1,728 cells.
			boxes = i / 100000;
			if (boxes < 2)
				boxes = 2;
			
			float boundingRanges []= {(float)minz,(float)maxz,(float)miny,(float)maxy,(float)minx,(float)maxx};
			
			// Each range array holds boxes + 1 boundaries. Per cell, xRangesi holds the start and
			// end of that cell's run in the sorted array. They are seeded with 999999999 and
			// −999999999, so an empty cell has an empty run.
			zRanges = new float[boxes+1];
			yRanges = new float[boxes+1][];
			xRangesi = new int[boxes+1][][];
			xRanges = new float[boxes+1][][];
			for (int j=0;j<zRanges.length;j++)
			{
				yRanges[j] = new float[boxes+1];
				xRangesi[j] = new int[boxes+1][];
				xRanges[j] = new float[boxes+1][];
				
				for (int k=0;k<yRanges[j].length;k++)
				{
					xRangesi[j][k] = new int[(boxes+1)*2];
					xRanges[j][k] = new float[boxes+1];
				}
			}// for
			
			double zrange = (maxz-minz);
			double zstep = zrange / (double)boxes;
			
			double yrange = (maxy-miny);
			double ystep = yrange / (double)boxes;

			double xrange = (maxx-minx);
			double xstep = xrange / (double)boxes;
			
			double cz = minz;
			for (int k=0;k<zRanges.length;k++)
			{
				zRanges[k] = (float)cz;
				cz += zstep;
				double cy = miny;
				for (int l=0;l<yRanges[k].length;l++)
				{
					yRanges[k][l] = (float)cy;
					cy += ystep;
					double cx = minx;
					for (int m=0;m<xRanges[k][l].length;m++)
					{
						xRanges[k][l][m] = (float)cx;
						xRangesi[k][l][m*2+0] = 999999999;
						xRangesi[k][l][m*2+1] = -999999999;
						cx += xstep;
					}
				}
			}
			
			long st2 = System.nanoTime();

			int coord_counts = coords3f.length;
			int maxboxes = (boxes+1)*(boxes+1)*(boxes+1);
			// Each cell's int list has its count in element 0 and triangle numbers in entries 1
			// onward; cells are indexed z·boxes² + y·boxes + x. init_size is the expected number
			// of vertices per cell; for example, 1,200,000 / 1,728 gives 694.
			int init_size = (coord_counts/(boxes*boxes*boxes)) ;
			final int[][] triangles_in_boxes = new int[maxboxes][];
			// These pairs are the triangle's three edges by vertex offset: 0-1, 0-2 and 2-1.
			final int[][] pairs = new int[3][2];
			pairs[0][0] = 0;pairs[0][1] = 1;
			pairs[1][0] = 0;pairs[1][1] = 2;
			pairs[2][0] = 2;pairs[2][1] = 1;
			int triangles = 0;
			
			int overflow=0;
			final int [] t_triangles = new int[CPUcount];
			final int [] t_overflow = new int[CPUcount];
			final Object sync = new Object();
			for (int t=0;t<CPUcount;t++)
			{
				// Triangles are split evenly between threads, with the last thread taking the
				// remainder. Example: 1,000 triangles on 4 threads give triangles 0–249, 250–499,
				// 500–749 and 750–999; the first thread reads coordinates 0–749.
				final int step = (i/3/CPUcount);
				final int startk = t*step;
				final int stopk = t==(CPUcount-1) ? (i/3) : (t+1) * step;
				final int startj = (startk*3);
				final int stopj = (stopk*3);
				final int ft = t;
				final double fminz = minz;
				final double fminy = miny;
				final double fminx = minx;
				final Point3f[] coords = coords3f;
				final int fBoxes = boxes;
	
				// sort the triangles of this range into boxes by the midpoints of their edges
				Runnable exec = new Thread()
				{
					// Each edge midpoint, relative to the mesh minimum, picks a cell, clamped into
					// 0 to boxes − 1 so points on the upper bound fall in the last cell. Example:
					// zstep 10 and a midpoint 35 above minz give z cell 3. A triangle is appended
					// once per edge, so it can sit in up to three cells, and appear up to three
					// times in one cell.
					public void run()
					{
						int j = startj;
						for (int k=startk;j<stopj;j+=3,k++)
						{
							for (int pa=0;pa<pairs.length;pa++)
							{
								double z = 0.0;
								z += coords[j+pairs[pa][0]].z - fminz;
								z += coords[j+pairs[pa][1]].z - fminz;
								z/=2.0;
	
								double y = 0.0;
								y += coords[j+pairs[pa][0]].y - fminy;
								y += coords[j+pairs[pa][1]].y - fminy;
								y/=2.0;
	
								double x = 0.0;
								x += coords[j+pairs[pa][0]].x - fminx;
								x += coords[j+pairs[pa][1]].x - fminx;
								x/=2.0;
	
								int zboxi = (int)((z) / (zstep));
								int yboxi = (int)((y) / (ystep));
								int xboxi = (int)((x) / (xstep));
								if (zboxi < 0)
									zboxi = 0;
								if (yboxi < 0)
									yboxi = 0;
								if (xboxi < 0)
									xboxi = 0;
								if (zboxi >= fBoxes)
									zboxi = fBoxes-1;
								if (yboxi >= fBoxes)
									yboxi = fBoxes-1;
								if (xboxi >= fBoxes)
									xboxi = fBoxes-1;
								int boxindex = (zboxi * fBoxes * fBoxes )+ (yboxi * fBoxes) + xboxi;					
	
								if ( boxindex >= maxboxes)
									RxLogWriter.LOG.debug("Z:" + z + ":Y:" + y + ":X:" + x + ":ind:" + boxindex + ":zb:" + zboxi + ":yb:" + yboxi + ":xb:" + xboxi);
								else
								{
									// Every append runs under the same lock, so no two threads
									// grow a cell's list at the same time.
									synchronized (sync)
									{
									if (triangles_in_boxes[boxindex] == null)
									{
										triangles_in_boxes[boxindex] = new int[init_size];
									}
									// element 0 holds the count of triangle indices in the box
									int size = triangles_in_boxes[boxindex][0];
									// The test keeps one free slot beyond size. When the list is
									// full, it is copied at twice its length before the triangle
									// is added.
									if (size  >= (triangles_in_boxes[boxindex].length-1))
									{
										t_overflow[ft]++;
										triangles_in_boxes[boxindex] = Arrays.copyOf(triangles_in_boxes[boxindex], triangles_in_boxes[boxindex].length * 2);
										triangles_in_boxes[boxindex][++size] = k;
										triangles_in_boxes[boxindex][0] = size;
										t_triangles[ft]++;
									}
									else
									{
										triangles_in_boxes[boxindex][++size] = k;
										triangles_in_boxes[boxindex][0] = size;
										t_triangles[ft]++;
									}
									}
								}
							}// for pa
						}// for k
					}// run
				};// run
				futures[t] = (Future<?>)m_ThreadPool.submit(exec);
			}// for t
			// Waiting on every future makes sure all buckets are filled before they are read;
			// exceptions from get are ignored here.
			for (int t=0;t<CPUcount;t++)
			{
				try{futures[t].get();}catch (Exception e){}
				triangles += t_triangles[t];
				overflow += t_overflow[t];
			}

			// temp receives every bucketed triangle copy, three vertices each, cell by cell in z,
			// y, x order, so each cell's triangles form one contiguous run.
			final Point3f[] temp = new Point3f[triangles*3];
	
			int added = 0;
			int maxbox = 0;
			for (int z=0;z<boxes;z++)
				for (int y=0;y<boxes;y++)
					for (int x=0;x<boxes;x++)
					{
						int pos = (z * boxes * boxes )+ (y * boxes) + x;	
						if (triangles_in_boxes[pos] != null && triangles_in_boxes[pos].length > 0)
						{
							int size = triangles_in_boxes[pos][0];
							if (size > maxbox)
								maxbox = size;
							// Each cell is visited once, so these checks set the run's start
							// before copying and its end after. Cells without a list keep the
							// empty sentinel range.
							if (added < xRangesi[z][y][x*2+0])
								xRangesi[z][y][x*2+0] = added;
							for (int ss=1;ss<=size;ss++)
							{
								int kos = triangles_in_boxes[pos][ss];
								int j3 = kos*3;
								temp[added++] = coords3f[j3+0];
								temp[added++] = coords3f[j3+1];
								temp[added++] = coords3f[j3+2];
							}
							if (added > xRangesi[z][y][x*2+1])
								xRangesi[z][y][x*2+1] = added;
						}
					}

			// The per-cell lists are released once their triangles have been copied.
			for (int j=0;j<triangles_in_boxes.length;j++)
				triangles_in_boxes[j] = null;
	
			// From here on, coords3f is the bucketed copy, which is the only form the cutting
			// phase reads.
			coords3f = temp;
			RxLogWriter.LOG.debug("RxMathUtils:generateSTLPath:maxboxes:" + maxbox);
			RxLogWriter.LOG.debug("RxMathUtils:generateSTLPath:box step 2:" + (float)((System.nanoTime() - st2) / 1E06));
			RxLogWriter.LOG.debug("RxMathUtils:generateSTLPath:bounding boxes created:" + (float)((System.nanoTime() - start) / 1E06));
			// Stored only after the bucketed copy has replaced coords3f, so later calls read the
			// sorted layout together with matching ranges.
			if (cache != null)
			{
				cache.setCoords(coords3f);
				cache.setZranges(zRanges);
				cache.setYranges(yRanges);
				cache.setXranges(xRanges);
				cache.setXrangesi(xRangesi);
				cache.setBoundingRanges(boundingRanges);
				cache.setBoxes(boxes);
			}
		}
		
		if (cache != null)
		{
			cache.m_Calculating = false;
		}
		if (coords3f == null)
		{
			RxLogWriter.LOG.debug("RxMathUtils:generateSTLPath:Implant not found in renderer");
			return null; // No implant found on renderer
		}
					
		// DETERMINE THE NECESSARY MATHS
		final Vector3f normal = new Vector3f((float)ud.x,(float)ud.y,(float)ud.z);
		// The plane passes through uc with normal ud. Unit copies of uw and uh give the in-plane
		// coordinates of cut points. The raw uw and uh are the world steps per pixel along a row
		// and per row.
		normal.normalize();
		final Vector3f unitw = new Vector3f((float)uw.x,(float)uw.y,(float)uw.z);
		unitw.normalize();
		final Vector3f unith = new Vector3f((float)uh.x,(float)uh.y,(float)uh.z);
		unith.normalize();
		final Point3f cornerf = new Point3f((float)uc.x,(float)uc.y,(float)uc.z);

		final Point3f coords [] = coords3f;
		final float zranges [] = zRanges;
		final float yranges [][] = yRanges;
		final int xrangesi [][][] = xRangesi;
		final float xranges [][][] = xRanges;
		// fboxes_checked_i marks cells already cut and is shared by all threads. pixel_map holds,
		// for each plane pixel, either 0 or the label of the segment that first claimed it.
		final boolean fboxes_checked_i[] = new boolean[boxes * boxes * boxes];
		final int dwidth = width;
		final int dheight = height;
		final int pixel_map []= new int[dwidth*dheight];

		final double dx = uw.x;
		final double dy = uw.y;
		final double dz = uw.z;
		
		// Each thread collects its segments in its own lps list, so appending needs no locking.
		final GeneralPath gps[] = new GeneralPath[CPUcount];
		final ArrayList<point4f> lps[] = new ArrayList[CPUcount];
		
		final int checkers [] = new int[CPUcount];
		final int checkers2 [] = new int[CPUcount];
		final int checkers3[] = new int[CPUcount];
	    final int fboxes = boxes;
	    
	    // pixel_map values of each thread start at index_offsets * thread number
		final int index_offsets = Integer.MAX_VALUE / CPUcount;
	    // Each runWithRange call handles rows min up to max of the plane. Its index t selects the
	    // thread's own lists and its block of labels.
	    ProcessTools.ParallelPart inner = new ProcessTools.ParallelPart()
		{
	    	  public void runWithRange (final int min,final int max,final int t)
	    	  {
				gps[t] = new GeneralPath();
				lps[t] = new ArrayList<point4f>(1000);
				ArrayList<point4f> lp = lps[t];
				Vector3f corner = new Vector3f();
				corner.x = cornerf.x;
				corner.y = cornerf.y;
				corner.z = cornerf.z;
				// The row pointer starts at the corner moved min rows along uh, so the thread
				// begins at plane row min.
				corner.x += min*uh.x;
				corner.y += min*uh.y;
				corner.z += min*uh.z;
				
				// Cell boundaries are recovered from the first and last entries of the range
				// arrays, which give the same steps the bucketing used.
				final float minz = zranges[0];
				final float maxz = zranges[zranges.length - 1];
				final float zrange = (maxz-minz);
				final float zstep = zrange / (float)fboxes;
				
				final float miny = yranges[0][0];
				final float maxy = yranges[0][yranges[0].length - 1];
				final float yrange = (maxy-miny);
				final float ystep = yrange / (float)fboxes;
				
				final float minx = xranges[0][0][0];
				final float maxx = xranges[0][0][xranges[0][0].length - 1];
				final float xrange = (maxx-minx);
				final float xstep = xrange / (float)fboxes;
				
				Point3f u1 = new Point3f();
				Point3f u2 = new Point3f();
				Vector3f v1 =new Vector3f();
				Vector3f v2 =new Vector3f();	
				
				// A label is t·index_offsets + local index + 1, leaving 0 for empty pixels.
				// Example: with 4 processors index_offsets is 536,870,911, so segment 5 of thread
				// 2 is stored as 1,073,741,828; dividing by index_offsets gives back thread 2 and
				// index 5.
				int my_offset = index_offsets*t;
				for (int y=min;y<max;y++)
				{					
					double rx = corner.x;
					double ry = corner.y;
					double rz = corner.z;
					for (int x =0;x<width;x++)
					{
						// The world point under this pixel picks a grid cell. Pixels whose point
						// lies outside the mesh bounds test nothing.
						int j = (int) ((rz - minz) / zstep);
						int k = (int) ((ry - miny) / ystep);
						int xl= (int) ((rx - minx) / xstep);
						if (j >= 0 && k >= 0 && xl >= 0 && j < fboxes && k < fboxes && xl < fboxes )
						{
								int boxno = (j * fboxes * fboxes )+ (k * fboxes) + xl;						
								boolean notyet = false;
								
								// A cell's triangles are cut against the whole plane, not just
								// this pixel, so one visit per cell is enough. The first pixel
								// that reaches a cell does all of its work.
								if (!fboxes_checked_i[boxno]) // simple synchronization, does not matter if same comes calculated twice
								{
									notyet = true;
									fboxes_checked_i[boxno] = true;
								}
								
								if (notyet)
								{
									int lowi = xrangesi[j][k][xl*2+0];
									int highi= xrangesi[j][k][xl*2+1];
						
									for (int l=lowi;l<highi;l+=3)
									{
										// The scratch points u1 and u2 are reused for every
										// triangle and are read only when a crossing is reported.
										int inter = RxMathUtils.trianglePlaneIntersection(cornerf, normal, coords[l+0], coords[l+1], coords[l+2], u1, u2);
										if (inter != 0)
										{	
			 								v1.x = u1.x;v1.y = u1.y;v1.z = u1.z;
			 								v1.sub(cornerf);
			 								// Cut ends are expressed relative to the plane corner,
			 								// along the unit width and unit height directions.
			 								float s1x = unitw.dot(v1);
			 								float s1y = unith.dot(v1);
			 								
											v2.x = u2.x;v2.y = u2.y;v2.z = u2.z;
			 								v2.sub(cornerf);
			 								float s2x = unitw.dot(v2);							
			 								float s2y = unith.dot(v2);	
			 								// skip degenerate segments
							 			    float le = ((s1x-s2x)*(s1x-s2x) + (s1y-s2y)*(s1y-s2y));
							 			    // Segments shorter than 0.001, i.e. with a squared
							 			    // length of 1e-6 or less, are dropped.
							 			    if (le > 0.000001)
							 			    {
							 			    	// mark the pixels the segment passes through
							 			    	float dx1 = s1x - s2x;
							 			    	float dy1 = s1y - s2y;
								 			    Vector2d norm = new Vector2d(dx1,dy1);
								 			    norm.normalize();
								 			    le = (float)Math.sqrt(le);
								 			    float startx = s2x;
								 			    float starty = s2y;
								 			    boolean covers_empty_pixels = false;
							 			    	// The segment is walked from its s2 end towards s1
							 			    	// in half-pixel steps, rounding to the nearest
							 			    	// pixel, and each empty in-range pixel is labelled.
							 			    	// Example: s2 = (10.2,5.0) and s1 = (11.4,5.0) give
							 			    	// length 1.2 and samples at x = 10.2, 10.7 and 11.2,
							 			    	// claiming pixels 10 and 11.
							 			    	for(float s=0f;s<le;s+=0.5f)
							 			    	{
							 			    		int x1 = (int)((startx*1f) + 0.5f);
							 			    		int y1 = (int)((starty*1f) + 0.5f);
							 			    		int pos1 = y1*dwidth + x1;
							 			    		if (x1 >= 0 && x1 < dwidth && y1 >= 0 && y1 < dheight && pixel_map[pos1] == 0)
									 			    {
							 			    			covers_empty_pixels = true;
							 			    			pixel_map[pos1] = lp.size()+1 + my_offset;
							 			    		}
							 			    		startx += norm.x*0.5;
							 			    		starty += norm.y*0.5;
							 			    	}// for
												// A segment whose pixels were all claimed already is
												// not kept. This keeps labels and list positions in
												// step: the label written above is the index this
												// add gives the segment, plus one.
												if (covers_empty_pixels)
													lp.add(new point4f(s1x, s1y, s2x, s2y));
							 			    }
						 			    }// if inter != 0 
									}// for l
								}// if boxno has not checked yet
						}// if
						// The world point advances by the raw uw per pixel, and the row corner by
						// the raw uh per row.
						rx += dx;
						ry += dy;
						rz += dz;
					}// for x
					corner.x += uh.x;
					corner.y += uh.y;
					corner.z += uh.z;
				}// for y
			}// ParallelPart

			 public String getName () {return "RxMathUtils:calculateIntersectionPathOfPlaneAndShape";}
			};	
			ProcessTools.parallelizeThis (inner, height);
			
		// If no segment was kept, the result is an empty path.
		int lsize = 0;
		for (ArrayList<point4f>lp : lps)
			lsize += lp.size();
		
		if (lsize == 0)
			return new GeneralPath();
		
		int t=0;
		int actual_offsets[] = new int[CPUcount];
		ArrayList<point4f> lpm = new ArrayList<point4f>(lsize);
		lsize = 0;
		// actual_offsets[t] is the number of segments in lists 0 to t − 1, which is where thread
		// t's list starts in the merged list lpm.
		for (ArrayList<point4f>lp : lps)
		{
			lsize += lp.size();
			++t;
			if (t < CPUcount)
				actual_offsets[t] = lsize;
			lpm.addAll(lp);
		}		
		gp = new GeneralPath();		
		// Pixels are scanned in row order, and every labelled pixel not yet mapped can start a new
		// trace.
		boolean mapped [] = new boolean[dheight*dwidth];
		for (int y=0;y<dheight;y++)
		for (int x=0;x<dwidth;x++)
			checkPositions(x,y,dwidth,dheight,pixel_map,mapped,index_offsets,actual_offsets,lpm,gp);		
		return gp;
	}
	
	/**
	 * Starting from the segment labelled at pixel (x,y), this follows the segment's s2 end. At
	 * each step, among unmapped pixels in the 3×3 block around the current end, it picks the
	 * unmarked segment with an end nearest to it. When none is found, it goes back to the start
	 * segment and traces from its other end. Returns true for an empty, mapped or out-of-range
	 * label, and false once both directions have run out.
	 */
	private static boolean checkPositions(int x,int y,int dwidth,int dheight,int pixel_map [],boolean mapped [],int index_offsets,int actual_offsets[],ArrayList<point4f> lpm,GeneralPath gp)
	{
		int map_pos = y*dwidth + x;
		int offset = pixel_map[map_pos];
		int o_offset = offset;
		if (offset > 0 && !mapped[map_pos])
		{
			mapped[map_pos] = true;
			// Decoding the label: the quotient is the thread, and the remainder minus one is the
			// index in that thread's list, to which the thread's start in lpm is added.
			int big_offset = offset / index_offsets;
			offset -= big_offset * index_offsets;
			offset--;
			offset = actual_offsets[big_offset] + offset;
			if (offset < 0 || offset >= lpm.size())
			{
				return true;
			}
			
			point4f p4 = lpm.get(offset);
			gp.moveTo(p4.s1x, p4.s1y);
			double dist = (p4.s1x-p4.s2x)*(p4.s1x-p4.s2x) + (p4.s1y-p4.s1y)*(p4.s1y-p4.s1y);
			p4.marked = true;
			boolean end_handled = false;
			point4f orig_hit = p4;
			float loopstartx = p4.s1x;
			float loopstarty = p4.s1y;
			float loopstartx2 = p4.s2x;
			float loopstarty2 = p4.s2y;
			// RIGHT TRAVERSAL FIRST THEN LEFT
			do
			{
				double hitx = p4.s2x;
				double hity = p4.s2y;
				// CHECK THE 8 PIXELS AROUND UNTIL CONTINUATION
				int tx = (int)(hitx + 0.5);
				int ty = (int)(hity + 0.5);
				// closest_offset stays −1 when no candidate is found. cdist starts far above any
				// squared distance possible within a 3×3 block.
				int closest_offset = -1;
				int closest_map = 0;
				double cdist = 999999999;
				boolean flipper = false;
				int cur_offset = offset;
				for (int tty = ty-1;tty<=ty+1;tty++)
				for (int ttx = tx-1;ttx<=tx+1;ttx++)
				{
					if (ttx >= 0 && ttx < dwidth && tty >= 0 && tty < dheight)
					{
						int test_map_pos = tty *dwidth + ttx;
						if (!mapped[test_map_pos])
						{
							offset = pixel_map[test_map_pos];
							if (offset > 0)
							{
								big_offset = offset / index_offsets;
								offset -= big_offset * index_offsets;
								offset--;
								offset = actual_offsets[big_offset] + offset;
								// The segment being extended is skipped, so it cannot be chosen as
								// its own continuation.
								if (offset != cur_offset)
								{
									point4f test = lpm.get(offset);
									if (!test.marked)
									{
										// Both ends of the candidate are compared. If its s2 end
										// is the nearer one, flipper is set and the segment is
										// reversed before it is appended.
										double xd = test.s1x-hitx;
										double yd = test.s1y-hity;
										double cd = xd*xd+yd*yd;
										if (cd < cdist)
										{
											cdist = cd;
											closest_offset = offset;
											flipper = false;
											closest_map = test_map_pos;
										}// if
										xd = test.s2x-hitx;
										yd = test.s2y-hity;
										cd = xd*xd+yd*yd;
										if (cd < cdist)
										{
											cdist = cd;
											closest_offset = offset;
											flipper = true;
											closest_map = test_map_pos;
										}// if										
									}// if not marked
								}// if offset not same
							}// if offset > 0
						}// if not mapped
					}// if in range
				}// for
				if (closest_offset < 0)
				{
					if (!end_handled) // continue from the other end of the starting segment
					{
						// The start segment's ends are swapped in place, so the loop continues
						// from its former s1. moveTo begins a separate subpath there instead of
						// drawing a line back from the far end.
						end_handled = true;
						p4 = orig_hit;
						float stx = p4.s1x;
						float sty = p4.s1y;
						p4.s1x = p4.s2x;
						p4.s1y = p4.s2y;
						p4.s2x = stx;
						p4.s2y = sty;
						gp.moveTo(p4.s2x, p4.s2y);
					}
					else
					{
						return false;
					}
				}
				else
				{	
					p4 = lpm.get(closest_offset);
					// Only the pixel that supplied the match is marked as mapped. The segment
					// itself is marked, so no other pixel can select it again in this trace.
					mapped[closest_map] = true;
					p4.marked = true;
					offset = closest_offset;
					if (flipper)
					{
						float stx = p4.s1x;
						float sty = p4.s1y;
						p4.s1x = p4.s2x;
						p4.s1y = p4.s2y;
						p4.s2x = stx;
						p4.s2y = sty;			
					}// if
					
					// Ends closer than √0.1 ≈ 0.32 to the current end are not drawn, so joins do
					// not add near-zero steps.
					dist = (p4.s1x-hitx)*(p4.s1x-hitx) + (p4.s1y-hity)*(p4.s1y-hity);
					if (dist > 0.1)
						gp.lineTo(p4.s1x, p4.s1y);
					dist = (p4.s2x-hitx)*(p4.s2x-hitx) + (p4.s2y-hity)*(p4.s2y-hity);
					if (dist > 0.1)
						gp.lineTo(p4.s2x, p4.s2y);
				}// if
				
			}while(true);
		}// if offset > 0 not used
		return true;
	}

	/**
	 * Turns segments into a path without tracing them. They are sorted by the x + y of their
	 * midpoints, and the first segment plus every unmarked one is drawn as its own moveTo/lineTo
	 * pair.
	 */
	public static GeneralPath convertLineSegmentsToPath(ArrayList<point4f> lpm,int width,int height)
	{
		GeneralPath gp = new GeneralPath();

		int l = lpm.size();
		
		Collections.sort(lpm, new Comparator<point4f>()
		{
		    public int compare(point4f p1, point4f p2)
		    {
		    	// The sort key orders segments along the diagonal. Example: a segment from (0,0)
		    	// to (2,2) has key 2, and one from (1,0) to (1,4) has key 3.
		    	float l1 = ((p1.s1x+p1.s2x) /2f) + ((p1.s1y+p1.s2y)/2f);
		    	float l2 = ((p2.s1x+p2.s2x) /2f) + ((p2.s1y+p2.s2y)/2f);
		    	float d = l1 - l2;
		    	if (d > 0f)
		    		return 1;
		    	else if (d < 0f)
		    		return -1;
		    	// mark duplicate segments
		    	if (!p1.marked && !p2.marked && p1.s1x == p2.s1x && p1.s1y == p2.s1y && p1.s2x == p2.s2x && p1.s2y == p2.s2y)
		    		p2.marked = true;
		    	// On equal keys, the second of two exactly equal unmarked segments is marked, so
		    	// the pair is drawn once. Only pairs the sort actually compares can be marked this
		    	// way.
		    	return 0;
		    }
		});		
		
		if (l > 0)
		{
			
			gp.moveTo(lpm.get(0).s1x, lpm.get(0).s1y);
			gp.lineTo(lpm.get(0).s2x, lpm.get(0).s2y);
			// The first segment is always drawn, even when marked; later marked ones are skipped.
			for (int i=1;i<l;i++)
			{
				point4f pf = lpm.get(i);
				if (!pf.marked)
				{
					gp.moveTo(pf.s1x, pf.s1y);
					gp.lineTo(pf.s2x, pf.s2y);
				}
			}
			return gp;
		}
		l = lpm.size();
		if (l > 0)
		{
			gp.moveTo(lpm.get(0).s1x, lpm.get(0).s1y);
			gp.lineTo(lpm.get(0).s2x, lpm.get(0).s2y);
			float pres1x = lpm.get(0).s1x;
			float pres1y = lpm.get(0).s1y;
			float pres2x = lpm.get(0).s2x;
			float pres2y = lpm.get(0).s2y;
			for (int i=1;i<l;i++)
			{
				point4f pf = lpm.get(i);
				float s1x = pf.s1x;
				float s1y = pf.s1y;
				float s2x = pf.s2x;
				float s2y = pf.s2y;								
				// d1 and d2 compare this start with the previous end; d31 and d32 compare this end
				// with the previous start. A match is tried exactly first, then within 0.01 per
				// axis. A matching start continues the line to s2, a matching end continues it to
				// s1, and no match begins a new subpath.
				float d1 = s1x - pres2x;
				float d2 = s1y - pres2y;
				if (d1 == 0.0f && d2 == 0.0f)// check the appending ones
				{
					gp.lineTo(s2x, s2y);
				}
				else
				{
					float d31 = s2x - pres1x;
					float d32 = s2y - pres1y;
					if (d31 == 0.0f && d32 == 0.0f)// check the appending ones
					{
						gp.lineTo(s1x, s1y);
					}
					else
					{
						if (d31 < 0.0f) d31 = -d31;
						if (d32 < 0.0f) d32 = -d32;
						if (d31 < 0.01 && d32 < 0.01)
						{
							gp.lineTo(s1x, s1y);
						}
						else
						{							
							if (d1 < 0.0f) d1 = -d1;
							if (d2 < 0.0f) d2 = -d2;
							if (d1 < 0.01 && d2 < 0.01)
							{
								gp.lineTo(s2x, s2y);
							}
							else
							{
								gp.moveTo(s1x, s1y);
								gp.lineTo(s2x, s2y);
							}
						}
					}
				}
				pres1x = s1x;
				pres1y = s1y;
				pres2x = s2x;
				pres2y = s2y;
			}// for
		}// if
		return gp;
	}// convertLineSegmentsToPath
	
	/**
	 * Returns a fixed 30 × 30 square. Its first corner is at x = half the number of spline entries
	 * and y = half the z span. Example: 200 entries, minZ 40 and maxZ 160 give corners (100,60)
	 * and (130,90).
	 */
	public static GeneralPath calculateIntersectionPathOfCurveAndShape(double pixelsize, ArrayList<RxVector3[]> splinePoints,
			int panThicknessInVoxels,int minZ,int maxZ,int depth)
	{
		int x = splinePoints.size()/2;
		int y = (maxZ - minZ) / 2;
		GeneralPath gp = new GeneralPath();
		gp.moveTo(x, y);
		gp.lineTo(x+30, y);
		gp.lineTo(x+30, y+30);
		gp.lineTo(x, y+30);
		gp.lineTo(x, y);
		return gp;
	}
	
	/**
	 * The directional test samples only the second cylinder's axis against the first, so it is not
	 * symmetric. Repeating it with the roles swapped when the first run finds nothing makes the
	 * answer independent of argument order.
	 */
	public static boolean testCylinderToCylinderCollision(Point3d cyl1Point1,Point3d cyl1Point2,double radius1,Point3d cyl2Point1,Point3d cyl2Point2,double radius2,double implantSafetyDist)
	{	
		int checkpoints = DEFAULT_CHECKPOINTS_CYL; //resolution for calculations
		boolean cylindersCollide = testCylinderToCylinderCollision(cyl1Point1,cyl1Point2,radius1,cyl2Point1,cyl2Point2,radius2,implantSafetyDist,checkpoints);
		
		if (cylindersCollide)
		{
			return true;
		}
		else
		{
			// check the collision from the other way around
			return testCylinderToCylinderCollision(cyl2Point1,cyl2Point2,radius2,cyl1Point1,cyl1Point2,radius1,implantSafetyDist,checkpoints);
		}
	}
	
	/**
	 * Returns the smallest distance from any spline point to cyl1Point2, minus radius; a negative
	 * value means a spline point lies within radius of that end. Example: a nearest point 5.0 away
	 * with radius 2.0 gives 3.0. An empty array gives −radius.
	 */
	public static double distanceBetweenSplineAndCylinder(Point3d cyl1Point1,Point3d cyl1Point2,double radius,Point3d splinePoints[])
	{		
		double minDist = 0;
		double dist = 0;
		boolean first = true;
		
		for (Point3d pnt : splinePoints)
		{
			if (first)
			{
				minDist = pnt.distance(cyl1Point2);
				first = false;
			}
			else
			{
				dist =  pnt.distance(cyl1Point2);
				if (dist < minDist)
					minDist = dist;
			}
		}

		return minDist - radius;		
	}
	
	/**
	 * Cheap rejections come first, then end-plane checks in both directions. After that, samples
	 * of cylinder 2's axis are passed as the point set to testCylinderToObjectCollision, together
	 * with cylinder 2's end planes.
	 */
	private static boolean testCylinderToCylinderCollision(Point3d cyl1Point1,Point3d cyl1Point2,double radius1,Point3d cyl2Point1,Point3d cyl2Point2,double radius2,double implantSafetyDist,int checkpoints)
	{	
		double radiusSum = radius1 + radius2;
		
		double vec1Xlength = cyl1Point2.x - cyl1Point1.x;
		double vec1Ylength = cyl1Point2.y - cyl1Point1.y;
		double vec1Zlength = cyl1Point2.z - cyl1Point1.z;
		double vec2Xlength = cyl2Point2.x - cyl2Point1.x;
		double vec2Ylength = cyl2Point2.y - cyl2Point1.y;
		double vec2Zlength = cyl2Point2.z - cyl2Point1.z;
		
		Point3d cyl1CentrePoint = new Point3d(cyl1Point1.x + vec1Xlength / 2,cyl1Point1.y + vec1Ylength / 2,cyl1Point1.z + vec1Zlength / 2);
		Point3d cyl2CentrePoint = new Point3d(cyl2Point1.x + vec2Xlength / 2,cyl2Point1.y + vec2Ylength / 2,cyl2Point1.z + vec2Zlength / 2);
		
		// lengths of the cylinders
		double vec1Length = distBetweenPoints(cyl1Point1, cyl1Point2);
		double vec2Length = distBetweenPoints(cyl2Point1, cyl2Point2);
		
		// Determine the shortest distance between end/centre points of the two cylinders.
		double minDistance = distBetweenPoints(cyl1Point1,cyl2Point1);
		
		// minDistance becomes the smallest of the nine distances between the cylinders' ends and
		// centres. The pair is rejected when that distance minus the radius sum exceeds the longer
		// length. Example: lengths 10 and 8, radii 2 and 2, and a nearest pair 15 apart give 11 >
		// 10, so there is no collision.
		if (distBetweenPoints(cyl1Point1, cyl2CentrePoint) < minDistance)
		{
			minDistance = distBetweenPoints(cyl1Point1, cyl2CentrePoint);
		}
		if(distBetweenPoints(cyl1Point1, cyl2Point2) < minDistance)
		{
			minDistance = distBetweenPoints(cyl1Point1, cyl2Point2);
		}
		if (distBetweenPoints(cyl1CentrePoint, cyl2Point1) < minDistance)
		{
			minDistance = distBetweenPoints(cyl1CentrePoint, cyl2Point1);
		}
		if (distBetweenPoints(cyl1CentrePoint, cyl2CentrePoint) < minDistance)
		{
			minDistance = distBetweenPoints(cyl1CentrePoint, cyl2CentrePoint);
		}
		if (distBetweenPoints(cyl1CentrePoint, cyl2Point2) < minDistance)
		{
			minDistance = distBetweenPoints(cyl1CentrePoint, cyl2Point2);
		}
		if (distBetweenPoints(cyl1Point2, cyl2Point1) < minDistance)
		{
			minDistance = distBetweenPoints(cyl1Point2, cyl2Point1);
		}
		if (distBetweenPoints(cyl1Point2, cyl2CentrePoint) < minDistance)
		{
			minDistance = distBetweenPoints(cyl1Point2, cyl2CentrePoint);
		}
		if (distBetweenPoints(cyl1Point2, cyl2Point2) < minDistance)
		{
			minDistance = distBetweenPoints(cyl1Point2, cyl2Point2);
		}
		
		// shortest distance between two objects minus their safety radius is too far to collide
		if (minDistance - radiusSum > Math.max(vec1Length, vec2Length))
		{
			return false;
		}
		// Cylinders' end planes intersect.
		int cylinderHeadCollisions1 = determineCylHeadPlateCrossings(cyl1Point1,cyl1Point2,radius1,cyl2Point1,cyl2Point2,radius2);
		// A result of 0 means no end circle of either cylinder lies between the other's end
		// planes, which rules out a collision; other results go on to the next test.
		if (cylinderHeadCollisions1 == 0)
		{
			return false;
		}
		else if (cylinderHeadCollisions1 == 2)
		{
			return true;
		}
		// The same four checks are run again with the roles swapped.
		int cylinderHeadCollisions2 = determineCylHeadPlateCrossings(cyl2Point1,cyl2Point2,radius2,cyl1Point1,cyl1Point2,radius1);
		if (cylinderHeadCollisions2 == 0)
		{
			return false;
		}
		else if (cylinderHeadCollisions2 == 2)
		{
			return true;
		}
		
		// The axis points lie m/checkpoints of the way along, for m = 0 to checkpoints − 1, and
		// the last one is then replaced by the far end. Example: 50 points on a 10-unit axis sit
		// at 0, 0.2, …, 9.6 and 10, so the final gap is 0.4.
		double vec2_step_i = vec2Xlength/checkpoints;
		double vec2_step_j = vec2Ylength/checkpoints;
		double vec2_step_k = vec2Zlength/checkpoints;
		// checkpoints along the axis of cylinder 2
	    Point3d[] cylinder2 = new Point3d[checkpoints];
	    
	    for(int m=0;m<checkpoints;m++)
	    {	   
	    	Point3d cyl2point = null;
	    	double delta_vec2_i = vec2_step_i*m;
	    	double delta_vec2_j = vec2_step_j*m;
	    	double delta_vec2_k = vec2_step_k*m;
	    	cyl2point = new Point3d(cyl2Point1.x + delta_vec2_i,cyl2Point1.y + delta_vec2_j,cyl2Point1.z + delta_vec2_k);
	    	cylinder2[m] = cyl2point;
	    }
	    cylinder2[0] = cyl2Point1;
	    cylinder2[cylinder2.length -1] = cyl2Point2;
	    
		//vectors normal to cylinder ends.
		Vector3d cyl2plate1Normal = new Vector3d(cyl2Point2.x - cyl2Point1.x,cyl2Point2.y - cyl2Point1.y,cyl2Point2.z - cyl2Point1.z); 
		// Both end-plane normals point inwards along the axis, so a point is between the ends when
		// it is on the non-negative side of both.
		Vector3d cyl2plate2Normal = new Vector3d(cyl2Point1.x - cyl2Point2.x,cyl2Point1.y - cyl2Point2.y,cyl2Point1.z - cyl2Point2.z);
		cyl2plate1Normal.normalize();
		cyl2plate2Normal.normalize();


		return testCylinderToObjectCollision(cyl1Point1,cyl1Point2,radius1,radius2,cylinder2,checkpoints,cyl2plate1Normal,cyl2Point1,cyl2plate2Normal,cyl2Point2,implantSafetyDist);	   
	}
	
	/**
	 * This method takes info from two cylinders, their normal baseplates and
	 * determines whether end parts of the two cylinders possibly cross each others'
	 * ends.
	 * 
	 * @param cyl1Point1 First end point of cylinder 1.
	 * @param cyl1Point2 Second end point of cylinder 1.
	 * @param radius1 Radius of cylinder 1.
	 * @param cyl2Point1 First end point of cylinder 2.
	 * @param cyl2Point2 Second end point of cylinder 2.
	 * @param radius2 Radius of cylinder 2.
	 * @return 0 : no end plate point lies between the other cylinder's end planes.
	 * 		   1 : otherwise.
	 */
	private static int determineCylHeadPlateCrossings(Point3d cyl1Point1,Point3d cyl1Point2,double radius1,Point3d cyl2Point1,Point3d cyl2Point2,double radius2)
	{
		//1. Define normals to end points 1 and 2 for both cylinders
		Vector3d cyl1plate1Normal = new Vector3d(cyl1Point2.x - cyl1Point1.x,cyl1Point2.y - cyl1Point1.y,cyl1Point2.z - cyl1Point1.z);
		// Each plate normal points from its own end towards the other end.
		Vector3d cyl1plate2Normal = new Vector3d(cyl1Point1.x - cyl1Point2.x,cyl1Point1.y - cyl1Point2.y,cyl1Point1.z - cyl1Point2.z); 
		cyl1plate1Normal.normalize();
		cyl1plate2Normal.normalize();
		Vector3d cyl2plate1Normal = new Vector3d(cyl2Point2.x - cyl2Point1.x,cyl2Point2.y - cyl2Point1.y,cyl2Point2.z - cyl2Point1.z); 
		Vector3d cyl2plate2Normal = new Vector3d(cyl2Point1.x - cyl2Point2.x,cyl2Point1.y - cyl2Point2.y,cyl2Point1.z - cyl2Point2.z); 
		cyl2plate1Normal.normalize();
		cyl2plate2Normal.normalize();
		
		//2. Draw end planes of both cylinders by creating 3D-circle point arrays using cylinder widths and centre points
		Point3d[] cyl1Plate1 = getCylinderHeadPlatePoints(cyl1Point1,cyl1Point2,radius1,false);
		// Each end is represented by 181 points on a circle of the cylinder's radius around it.
		Point3d[] cyl1Plate2 = getCylinderHeadPlatePoints(cyl1Point2,cyl1Point1,radius1,false);
		Point3d[] cyl2Plate1 = getCylinderHeadPlatePoints(cyl2Point1,cyl2Point2,radius2,false);
		Point3d[] cyl2Plate2 = getCylinderHeadPlatePoints(cyl2Point2,cyl2Point1,radius2,false);
		
		//3. determine if drawn plate points are outside or inside its counterpart cylHeadNormals.
		boolean isCyl1Plate1BetweenCylinder2HeadPlanes = checkAreBetweenCylinderHeadPlanes(cyl2plate1Normal,cyl2Point1,cyl2plate2Normal, cyl2Point2 , cyl1Plate1);
		// A single circle point between the other cylinder's end planes is enough to set the flag.
		boolean isCyl1Plate2BetweenCylinder2HeadPlanes = checkAreBetweenCylinderHeadPlanes(cyl2plate1Normal,cyl2Point1,cyl2plate2Normal, cyl2Point2 , cyl1Plate2);
		boolean isCyl2Plate1BetweenCylinder1HeadPlanes = checkAreBetweenCylinderHeadPlanes(cyl1plate1Normal,cyl1Point1,cyl1plate2Normal, cyl1Point2 , cyl2Plate1);
		boolean isCyl2Plate2BetweenCylinder1HeadPlanes = checkAreBetweenCylinderHeadPlanes(cyl1plate1Normal,cyl1Point1,cyl1plate2Normal, cyl1Point2 , cyl2Plate2);
		
		//4. If no plate of either cylinder lies between the other's end planes, then no collision is possible
		if (!isCyl2Plate1BetweenCylinder1HeadPlanes && !isCyl2Plate2BetweenCylinder1HeadPlanes && !isCyl1Plate1BetweenCylinder2HeadPlanes && !isCyl1Plate2BetweenCylinder2HeadPlanes)
		{
			return 0;
		}
		else
		{
			return 1;			
		}
	}
	
	/**
	 * Method takes two points in 3D-coordinate system and returns array of 3D coordinates
	 * of a circle surrounding the first point.
	 * This circle plane is orientated to be perpendicular to the line
	 * formed by the two given points.
	 * 
	 * @param cylPoint1 End point of the cylinder that the drawn circle surrounds
	 * @param cylPoint2 Other end point of the cylinder
	 * @param radius Radius of the cylinder.
	 * @param oppositeTurn If set, the inclination turns are done in the opposite direction
	 * @return 3D-coordinate circumference array of a circle.
	 */
	private static Point3d[] getCylinderHeadPlatePoints(Point3d cylPoint1,Point3d cylPoint2,double radius,boolean oppositeTurn)
	{
		//define positive y-axis
		Vector3d positiveYaxis = new Vector3d(0,1,0);
		
		//calculate angle between y-axis and cylPoint1:regard cylPoint2 as origin.
		Vector3d normalizedPoint1 = new Vector3d(cylPoint1.x - cylPoint2.x,cylPoint1.y - cylPoint2.y,cylPoint1.z - cylPoint2.z);
		// This is the unit direction from cylPoint2 to cylPoint1. The tilt angles below are
		// measured between +y and this direction with its x component removed, or with its z
		// component removed.
		normalizedPoint1.normalize();
		
		// If point1 is on z-axis or x-axis the vector has two zero components
		boolean laysOverAxisZ = (normalizedPoint1.getZ() != 0 && normalizedPoint1.getX() == 0 && normalizedPoint1.getY() == 0) ? true : false;
		// These are exact zero tests: a direction exactly along ±z skips the z tilt, and one
		// exactly along ±x skips the x tilt.
		boolean laysOverAxisX = (normalizedPoint1.getZ() == 0 && normalizedPoint1.getX() != 0 && normalizedPoint1.getY() == 0) ? true : false;
		
		//Determine rotation angle between y-axis and the Yx- and Yz-planes
		Vector3d normalizedYoverX = new Vector3d(normalizedPoint1);
		normalizedYoverX.setX(0);
		double angleYoverXInRads = normalizedYoverX.angle(positiveYaxis);
		double angleYoverXaxis =Math.toDegrees(angleYoverXInRads);
		
		Vector3d normalizedYoverZ = new Vector3d(normalizedPoint1);
		normalizedYoverZ.setZ(0);
		double angleYoverZInRads = normalizedYoverZ.angle(positiveYaxis);
		double angleYOverZaxis =Math.toDegrees(angleYoverZInRads);
		
		Matrix3d matrix = new Matrix3d();
		matrix.setIdentity();
		// There are 180 points at 2° steps. The loop runs 181 times and rotates before storing, so
		// entries 0 and 180 both lie at 2°.
		int amountPointsPerCircle = 180;
		double precisionAngle = 360.0/amountPointsPerCircle;	
		double precisionAngleRads = precisionAngle*(Math.PI/180.0);
		
		Point3d[] topArray = new Point3d[amountPointsPerCircle+1];
		
		// circle is first formed around the origin
		Point3d topCentre = new Point3d(0,0,0);
		
		// The circle is built in the xz plane starting from (radius,0,0); it is tilted and then
		// moved to cylPoint1.
		Vector3d vec1 = new Vector3d(radius,0,0);
		//rotate vec1 step by step to form the circle
		for(int i=0;i<=amountPointsPerCircle;i++)
		{
			matrix.rotY(precisionAngleRads);
			matrix.transform(vec1);
			topArray[i] = new Point3d(vec1);
		}
		
		//turn top circle plate to match the inclination of baseplate normal vector.
		if (!laysOverAxisZ)
		{
			// topCentre is tilted and moved along with the circle but is not part of the result.
			turnInclination2(topCentre,topArray, angleYOverZaxis,false,false,true,oppositeTurn);
		}
		if (!laysOverAxisX)
		{
			turnInclination2(topCentre,topArray, angleYoverXaxis,true,false,false,oppositeTurn);
		}

		//move the circle from the origin to the first point.
		transferPoint3dArray(topCentre,topArray,cylPoint1.x,cylPoint1.y,cylPoint1.z);
		
		return topArray;
	}
	

	
	/**
	 * Returns the angle between target and a vector made of target2's x and z
	 * components and target's y component.
	 * @param target First vector.
	 * @param target2 Vector giving the x and z components of the compared vector.
	 * @return Angle in radians.
	 */
	private static double getAngleInXZplane(Vector3d target,Vector3d target2)
	{
		Vector3d target3 = new Vector3d(target2.x,target.y,target2.z);
		
		return target.angle(target3);
	}
	

	/**
	 * Method turns given surface points by given angle 
	 * 
	 * @param centre Turned together with the surface points
	 * @param array 3D points forming a surface
	 * @param turnAngleRad angle which the surface is turned
	 */
	private static void turnInclination2(Point3d centre,Point3d[] array,double turnAngleRad,boolean rotAroundX,boolean rotAroundY,boolean rotAroundZ,boolean oppositeTurn)
	{
		// rotX, rotY and rotZ each replace the whole matrix, so if several flags are set only the
		// last applies, with Z over Y over X; with no flag set, the identity leaves the points as
		// they are. All points are changed in place.
		Matrix3d matrix2 = new Matrix3d();
		matrix2.setIdentity();
		
		if (rotAroundX)
		{
			matrix2.rotX(oppositeTurn ? -turnAngleRad : turnAngleRad);
		}
		if (rotAroundY)
		{
			matrix2.rotY(oppositeTurn ? -turnAngleRad : turnAngleRad);
		}
		if (rotAroundZ)
		{
			matrix2.rotZ(oppositeTurn ? -turnAngleRad : turnAngleRad);
		}
		matrix2.transform(centre);
		
		for(Point3d point : array)
		{
			matrix2.transform(point);
		}
	}
	
	/**
	 * Method translates surface points and centre point in 3D coordinates
	 * 
	 * @param centre Point translated together with the surface
	 * @param array Surface spanned by 3D coordinates
	 * @param distX Translation along X-axis
	 * @param distY Translation along Y-axis
	 * @param distZ Translation along Z-axis
	 */
	private static void transferPoint3dArray(Point3d centre,Point3d[] array,double distX,double distY,double distZ)
	{
		// A translation-only matrix that shifts centre and every array point in place.
		Matrix4d transferMat = new Matrix4d();
		transferMat.setIdentity();
		Vector3d viewTranslation = new Vector3d(distX,distY,distZ);
		transferMat.setTranslation(viewTranslation);

		transferMat.transform(centre);
		for (Point3d p :array)
		{
			transferMat.transform(p);
		}
	}
	
	/**
	 * Checks whether the given points is on the positive or negative side of the given plane
	 * @param cylinderHeadNormal Vector pointing from cylinder base towards its head.
	 * @param givenPoint Point of interest compared to given plane.
	 * @return Is given point on the same (true) or different side (false) of given plane.
	 */
	private static boolean determineWhichSideOfPlanePointIs(Vector3d cylinderHeadNormal,Vector3d givenPoint)
	{
		// givenPoint is an offset from a point of the plane, not a position. A point exactly on
		// the plane gives a zero dot product and counts as the positive side.
		boolean onPositiveSide = false;
		double dotProduct = cylinderHeadNormal.dot(givenPoint);
		onPositiveSide = (dotProduct >= 0) ? true : false;
		return onPositiveSide;
	}
	
	/**
	 * No end planes are given for the object. The axis-to-axis check and the checks of cylinder
	 * 1's ends and centre are therefore skipped, and the object's points are compared without a
	 * plane filter.
	 */
	public static boolean testCylinderToObjectCollision(Point3d cyl1Point1,Point3d cyl1Point2,double radius1, double radius2,Point3d []obj2points,double implantSafetyDistance)
	{
		int checkpoints = DEFAULT_CHECKPOINTS_NER;
		return testCylinderToObjectCollision(cyl1Point1,cyl1Point2,radius1,radius2,obj2points,checkpoints,null,null,null,null,implantSafetyDistance);
	}
		
	private static boolean testCylinderToObjectCollision(Point3d cyl1Point1,Point3d cyl1Point2,double radius1,double radius2,Point3d []obj2points,int checkpoints,
			Vector3d cyl2plate1Normal, Point3d cyl2plate1center, Vector3d cyl2plate2Normal, Point3d cyl2plate2center,double implantSafetyDistance)
	{
		//vectors normal to cylinder ends.
		Vector3d cyl1plate1Normal = new Vector3d(cyl1Point2.x - cyl1Point1.x,cyl1Point2.y - cyl1Point1.y,cyl1Point2.z - cyl1Point1.z); 
		Vector3d cyl1plate2Normal = new Vector3d(cyl1Point1.x - cyl1Point2.x,cyl1Point1.y - cyl1Point2.y,cyl1Point1.z - cyl1Point2.z); 
		cyl1plate1Normal.normalize();
		cyl1plate2Normal.normalize();
		
		// 100000 stands for an unknown shortest distance when the axes are parallel, degenerate or
		// not given.
		double shortestDistUniversal = 100000;
		boolean nearlyPerpendicular = false;
		
		// These are the closest points of the two infinite axis lines. They count only if each
		// lies between its own cylinder's end planes, and then a distance below the radius sum is
		// a collision.
		Point3d[] endPointsOfShortestConnectingVector = getshortestVectorBetweenLines(cyl1Point1,cyl1Point2,cyl2plate1center,cyl2plate2center);
		if (endPointsOfShortestConnectingVector != null && endPointsOfShortestConnectingVector.length > 1)
		{			
			shortestDistUniversal = distBetweenPoints(endPointsOfShortestConnectingVector[0],endPointsOfShortestConnectingVector[1]);
			
			double someThreahold = Math.min(radius1, radius2);
			
			boolean point1isBetweenCylinderHeadPlanesOfCyl1 = checkIsBetweenCylinderHeadPlanes(cyl1plate1Normal,cyl1Point1,cyl1plate2Normal,cyl1Point2,endPointsOfShortestConnectingVector[0]); 
			boolean point2isBetweenCylinderHeadPlanesOfCyl2 = checkIsBetweenCylinderHeadPlanes(cyl2plate1Normal,cyl2plate1center,cyl2plate2Normal,cyl2plate2center,endPointsOfShortestConnectingVector[1]); 
			if(point1isBetweenCylinderHeadPlanesOfCyl1 && point2isBetweenCylinderHeadPlanesOfCyl2)
			{
				if (shortestDistUniversal < radius1 + radius2)
				{
					return true;
				}
				else if (shortestDistUniversal < someThreahold)
				{
					nearlyPerpendicular = true;
				}
			}
		}
		
		double radius2Final = radius2;

		double angleBetweenCylinders = 0;
		// When nearlyPerpendicular is set, radius2 is widened to radius2 / cos of the angle
		// between the axes, made positive and capped at radius2·√2. Example: 30° gives
		// 1.155·radius2.
		if (cyl2plate1Normal != null && nearlyPerpendicular)
		{
			double radMax = 0;
			radMax = Math.sqrt(Math.pow((double)radius2, 2.0)+Math.pow((double)radius2, 2.0));
			angleBetweenCylinders = cyl2plate1Normal.angle(cyl1plate1Normal);
			radius2Final = radius2 / Math.cos(angleBetweenCylinders);
			if (radius2Final < 0)
				radius2Final = Math.abs(radius2Final);
			if (radius2Final > radMax)
				radius2Final = radMax;
		}
		
		double radiusSum = radius1 + radius2Final;

		double someKnownDist = 1000000;
		// someKnownDist is at least 1,000,000 and serves as "no distance found"; obj2points must
		// hold at least one point here.
		someKnownDist = Math.max(someKnownDist,distBetweenPoints(cyl1Point1,obj2points[0]));
		
		double vec1Xlength = cyl1Point2.x - cyl1Point1.x;
		double vec1Ylength = cyl1Point2.y - cyl1Point1.y;
		double vec1Zlength = cyl1Point2.z - cyl1Point1.z;
		
		// centre point of cylinder 1
		Point3d cyl1CentrePoint = new Point3d(cyl1Point1.x + vec1Xlength / 2,cyl1Point1.y + vec1Ylength / 2,cyl1Point1.z + vec1Zlength / 2);

		double minDistance = someKnownDist;
		double vec1Length = distBetweenPoints(cyl1Point1, cyl1Point2);
		double currDist = someKnownDist;

		// Cylinder 1's centre and ends are tested only when they lie between cylinder 2's end
		// planes. Each is compared with the object points between cylinder 1's own end planes, and
		// is a collision when the nearest of those is within the radius sum.
		boolean isBetweenCylinderHeadPlanes = checkIsBetweenCylinderHeadPlanes(cyl2plate1Normal,cyl2plate1center,cyl2plate2Normal,cyl2plate2center,cyl1CentrePoint);
		if (isBetweenCylinderHeadPlanes)
		{
			// Passing radiusSum as deltaValue with a threshold of 0 stops the chunked search as
			// soon as a point within the radius sum turns up.
			currDist = optimizedDistBetweenPointAndPoints(cyl1CentrePoint,obj2points,someKnownDist,radiusSum,0,cyl1plate1Normal,cyl1Point1,cyl1plate2Normal,cyl1Point2);			
			if (minDistance > currDist)
				minDistance = currDist;
			if (!((minDistance - radiusSum) > vec1Length) && (minDistance - radiusSum <= 0))
			{//Not that far and close
				return true;
			}						
		}

		isBetweenCylinderHeadPlanes = checkIsBetweenCylinderHeadPlanes(cyl2plate1Normal,cyl2plate1center,cyl2plate2Normal,cyl2plate2center,cyl1Point1);
		if (isBetweenCylinderHeadPlanes)
		{
			currDist = optimizedDistBetweenPointAndPoints(cyl1Point1,obj2points,someKnownDist,radiusSum,0,cyl1plate1Normal,cyl1Point1,cyl1plate2Normal,cyl1Point2);			
			if (minDistance > currDist)
				minDistance = currDist;
			if (!(minDistance - radiusSum > vec1Length) && minDistance - radiusSum <= 0)
			{//Not that far and close
				return true;
			}						
		}

		isBetweenCylinderHeadPlanes = checkIsBetweenCylinderHeadPlanes(cyl2plate1Normal,cyl2plate1center,cyl2plate2Normal,cyl2plate2center,cyl1Point2);
		if (isBetweenCylinderHeadPlanes)
		{
			currDist = optimizedDistBetweenPointAndPoints(cyl1Point2,obj2points,someKnownDist,radiusSum,0,cyl1plate1Normal,cyl1Point1,cyl1plate2Normal,cyl1Point2);			
			if (minDistance > currDist)
				minDistance = currDist;
			if (!(minDistance - radiusSum > vec1Length) && minDistance - radiusSum <= 0)
			{//Not that far and close
				return true;
			}						
		}
				
		double vec1_step_i = vec1Xlength/checkpoints;
		double vec1_step_j = vec1Ylength/checkpoints;
		double vec1_step_k = vec1Zlength/checkpoints;
		double shortestDist = someKnownDist;
		
		boolean crossingPointFound = false;
		// points along the axis of cylinder 1, without the end points
		ArrayList<Point3d> cyl1Points = new ArrayList<Point3d>();
		// The samples lie n/checkpoints of the way along, for n = 1 to checkpoints − 2, so neither
		// end nor the last step before the far end is used. Example: 100 checkpoints give 98
		// samples from 1% to 98%.
		for(int n=1;n<checkpoints-1;n++)
		{
			//get equally spaced 3D-points from the given P1 and P2
		   	double delta_vec1_i = vec1_step_i*n;
		   	double delta_vec1_j = vec1_step_j*n;
		   	double delta_vec1_k = vec1_step_k*n;
			
		   	Point3d pointOfInterest = null;
	    	pointOfInterest = new Point3d(cyl1Point1.x + delta_vec1_i, cyl1Point1.y + delta_vec1_j,cyl1Point1.z + delta_vec1_k);
	    	
	    	cyl1Points.add(pointOfInterest);
		}// for n checkpoints
		
		Point3d[] cyl1PointArray = new Point3d[cyl1Points.size()];
		for(int i=0;i<cyl1Points.size();i++)//copy all points of interest into central array
		{
			cyl1PointArray[i] = cyl1Points.get(i);
		}
  
		// Compare each object2 point against the central cylinder line
		for(Point3d pointOfInterest : obj2points)
		{
	    	// An object point between cylinder 1's end planes is compared with the axis samples,
	    	// filtered by cylinder 2's end planes when those are given. Any other point goes
	    	// through the end-plate test below. The first collision found returns true.
	    	isBetweenCylinderHeadPlanes = checkIsBetweenCylinderHeadPlanes(cyl1plate1Normal,cyl1Point1,cyl1plate2Normal,cyl1Point2,pointOfInterest);
	    	if (isBetweenCylinderHeadPlanes)
			{
				//check shortest distance between a single obj2point and every cyl1point between cyl plates
				currDist = optimizedDistBetweenPointAndPoints(pointOfInterest,cyl1PointArray,someKnownDist,radiusSum,0,cyl2plate1Normal,cyl2plate1center,cyl2plate2Normal,cyl2plate2center);
				shortestDist = (currDist < shortestDist) ? currDist : shortestDist;//min();
				if (shortestDist - radiusSum <= 0)
				{
				    crossingPointFound = true;
					return crossingPointFound;
				}
				
			}
			// the point is outside the end planes of cylinder 1
			else
			{
				// radius1 and radius2 act as the cylinder and object safety distances in this
				// test.
				crossingPointFound = detectCollisionOfPointAndCylHeadPlates(cyl1plate1Normal,cyl1Point1,cyl1plate2Normal,cyl1Point2,pointOfInterest,
					radius1,radius2);
				if (crossingPointFound)
				{
					return crossingPointFound;
				}
			}
		}//for pointOfInterest
		return crossingPointFound;
	}
		
	/**
	 * Check whether an object point beyond an end plate of cylinder 1 comes
	 * too close to the cylinder.
	 *  
	 * @param cyl1plate1Normal Normal of the first end plate, pointing towards the second end
	 * @param cyl1Point1 Point of the beginning of cylinder #1 
	 * @param cyl1plate2Normal Normal of the second end plate, pointing towards the first end
	 * @param cyl1Point2    Point of the end of cylinder #1
	 * @param obj2Point obstacle #2 point which crossing with cylinder #1 plates is examined
	 * @param cyl1SafetyRad safety radius of cylinder1
	 * @param obj2SafetyDist safety distance of point 2
	 * 
	 * @return is obstacle point crossing the other cylinder body
	 */
	private static boolean detectCollisionOfPointAndCylHeadPlates(Vector3d cyl1plate1Normal, Point3d cyl1Point1,Vector3d cyl1plate2Normal,
			Point3d cyl1Point2, Point3d obj2Point,double cyl1SafetyRad,double obj2SafetyDist)
	{
		// Unit offsets from each end decide which end plane the point lies beyond. A point beyond
		// plate 1 is measured from cyl1Point1; otherwise, one beyond plate 2 is measured from
		// cyl1Point2. A point between both planes leaves distance at 1000 and returns false.
		Vector3d vecObj2PointNormal1 = new Vector3d(obj2Point.x - cyl1Point1.x,obj2Point.y - cyl1Point1.y,obj2Point.z - cyl1Point1.z);
		vecObj2PointNormal1.normalize();
		boolean obj2Points1InsideCyl1Plate1 = RxMathUtils.determineWhichSideOfPlanePointIs(cyl1plate1Normal, vecObj2PointNormal1);
		Vector3d vecObj2PointNormal2 = new Vector3d(obj2Point.x - cyl1Point2.x,obj2Point.y - cyl1Point2.y,obj2Point.z - cyl1Point2.z);
		vecObj2PointNormal2.normalize();
		boolean obj2Points1InsideCyl1Plate2 = RxMathUtils.determineWhichSideOfPlanePointIs(cyl1plate2Normal, vecObj2PointNormal2);
		boolean isPointCrossingObject = false;

		double angleBetweenCyl1AndPoint = 0;//angle between cylinder normal vector and obj2Point vector

		double INFINITE = 1000;
		double distance = INFINITE;//distance from the plate centre to the point
		//check does point surpass a plate
		if (!obj2Points1InsideCyl1Plate1)
		{
			//calculate an angle between plate1 normal and point normal			
			angleBetweenCyl1AndPoint = cyl1plate1Normal.angle(vecObj2PointNormal1);
			distance = distBetweenPoints(cyl1Point1,obj2Point);
		}
		else if (!obj2Points1InsideCyl1Plate2)
		{
			angleBetweenCyl1AndPoint = cyl1plate2Normal.angle(vecObj2PointNormal2);
			distance = distBetweenPoints(cyl1Point2,obj2Point);
		}
		
		//When cylinder planes and point form appropriate triangle
		if (distance < INFINITE)
		{
			// π minus the angle to the inward normal gives angleViaPlate, the point's elevation
			// above the end plane, floored at 1°. The point counts as crossing when distance <
			// obj2SafetyDist / sin(angleViaPlate) and distance / cos(angleViaPlate) ≤ the summed
			// radii. Example: distance 1, elevation 30° and radii 2 and 1 give 1 < 2 and 1.155 ≤
			// 3, so true.
			angleBetweenCyl1AndPoint =  Math.PI - angleBetweenCyl1AndPoint;
			
			double angleViaPlate = (Math.PI / 2) - angleBetweenCyl1AndPoint;
			double oneDegreeInRads = Math.PI / 180.0;
			angleViaPlate = (angleViaPlate < oneDegreeInRads) ? oneDegreeInRads : angleViaPlate;
			double radMin = obj2SafetyDist / Math.sin(angleViaPlate);
			if (distance < radMin)
			{	
				double objDistFromCyl1Centerline = distance / Math.cos(angleViaPlate);
				double summedSafetyDist = cyl1SafetyRad+obj2SafetyDist;
				if (objDistFromCyl1Centerline <= summedSafetyDist)
				{
					isPointCrossingObject = true;
				}
			}
		}
		return isPointCrossingObject;
	}
	
	/**
	 * Method returns boolean 'true' if any of the given points lies between
	 * given cylinder's end planes.
	 * 
	 * @param cylBplate1Normal First plane determined by normal vector.
	 * @param cylBplate1center point of first plane
	 * @param cylBplate2Normal Second plane determined by normal vector
	 * @param cylBplate2center Point of second plane
	 * @param pointsOfInterest Array of points to check
	 * @return Is any of the given points between the given planes.
	 */
	private static boolean checkAreBetweenCylinderHeadPlanes(Vector3d cylBplate1Normal,Point3d cylBplate1center,Vector3d cylBplate2Normal,Point3d cylBplate2center, Point3d[] pointsOfInterest)
	{
		// Stops at the first point found between the planes. An empty array, or any null plane
		// value, gives false.
		boolean isBetween = false;
		
		for(Point3d pointOfInterest : pointsOfInterest)
		{
			if (checkIsBetweenCylinderHeadPlanes(cylBplate1Normal,cylBplate1center,cylBplate2Normal,cylBplate2center,pointOfInterest))
			{
				return true;
			}
		}
		return isBetween;
	}
		
	/**
	 * Checks is given point between two planes.
	 * 
	 * @param cylBplate1Normal First plane determined by normal vector.
	 * @param cylBplate1center point of first plane
	 * @param cylBplate2Normal Second plane determined by normal vector
	 * @param cylBplate2center Point of second plane
	 * @param pointOfInterest Point to check
	 * @return Is given point between the given planes; false if any plane is missing.
	 */
	private static boolean checkIsBetweenCylinderHeadPlanes(Vector3d cylBplate1Normal,Point3d cylBplate1center,Vector3d cylBplate2Normal,Point3d cylBplate2center, Point3d pointOfInterest)
	{
		
		// Without all four plane values, no point counts as between; this is how callers turn the
		// plane test off.
		if (cylBplate1Normal == null || cylBplate1center == null || cylBplate2Normal == null || cylBplate2center == null)
			return false;
		
		//Create vector between point and plate1Center
		Vector3d vecObj1PointNCyl2Plate1 = new Vector3d(pointOfInterest.x - cylBplate1center.x,pointOfInterest.y - cylBplate1center.y,pointOfInterest.z - cylBplate1center.z);
		// Only the sign of the dot product is used, so normalising changes nothing except for a
		// point exactly at the plane centre. Its zero offset normalises to NaN, which fails the
		// test.
		vecObj1PointNCyl2Plate1.normalize();
		
		//is the point on the positive side of plane 1
		boolean cyl1Points1InsideCyl2Plate1 = RxMathUtils.determineWhichSideOfPlanePointIs(cylBplate1Normal, vecObj1PointNCyl2Plate1);		
		
		//Create vector between point and plate2Center
		Vector3d vecObj1PointNCyl2Plate2 = new Vector3d(pointOfInterest.x - cylBplate2center.x,pointOfInterest.y - cylBplate2center.y,pointOfInterest.z - cylBplate2center.z);
		vecObj1PointNCyl2Plate2.normalize();
		boolean cyl1Points1InsideCyl2Plate2 = RxMathUtils.determineWhichSideOfPlanePointIs(cylBplate2Normal, vecObj1PointNCyl2Plate2);
		
		//If point is on the positive side of both planes, return true.
		return (cyl1Points1InsideCyl2Plate1 && cyl1Points1InsideCyl2Plate2) ? true : false;
	}
	
	/**
	 * Shortest distance between a point and a larger set of points.
	 * The points are compared in interleaved chunks (every tenth of the array),
	 * and the comparison stops when the current distance minus deltaValue reaches thresholdToEnd.
	 * If plane data is given, only points between the planes are taken into account.
	 * 
	 * @param obj1poi Point of interest whose nearest point is sought
	 * @param obj2points Point array of surrounding points to be compared to point of interest
	 * @param initialDist Preset distance which is minimized by the comparison
	 * @param deltaValue Amount decreased from current distance when checking the threshold value which may stop the method prematurely
	 * @param thresholdToEnd Value which, when reached, ends the comparison
	 * @return shortest found distance, or initialDist if none was shorter.
	 */
	private static double optimizedDistBetweenPointAndPoints(
			Point3d obj1poi, Point3d[] obj2points, double initialDist,double deltaValue,double thresholdToEnd,Vector3d cyl1plate1Normal, Point3d cyl1plate1center,Vector3d cyl1plate2Normal,Point3d cyl1plate2center)
	{
		// Points are visited in stepLength interleaved passes: pass i takes indices i, i + step, i
		// + 2·step and so on. Every index is covered, and an early exit after any pass has already
		// seen the whole array coarsely. Example: 25 points give step 2, the evens first and then
		// the odds. Fewer than 10 points give step 0, no pass runs and initialDist is returned.
		double shortestDist = initialDist;
		
		int pointAmount = obj2points.length;
		int stepLength = (pointAmount / 10);
		int m;
		double currDist = 0;
		
		for(int i=0;i< stepLength;i++)
		{
			for(m=i; m < obj2points.length; m+=stepLength)
			{
				currDist = initialDist;
				Point3d obj2PointM = obj2points[m];
				
				// When all four plane values are given, a point outside the planes keeps currDist
				// = initialDist and so cannot lower the minimum.
				if (cyl1plate1Normal != null && cyl1plate1center != null && cyl1plate2Normal != null && cyl1plate2center != null)
				{
					Vector3d vecObj2PointNCylPlate1 = new Vector3d(obj2PointM.x - cyl1plate1center.x,obj2PointM.y - cyl1plate1center.y,obj2PointM.z - cyl1plate1center.z);
					vecObj2PointNCylPlate1.normalize();
					
					boolean cyl2Points1InsideCyl1Plate1 = RxMathUtils.determineWhichSideOfPlanePointIs(cyl1plate1Normal, vecObj2PointNCylPlate1);
					Vector3d vecObj2PointNCylPlate2 = new Vector3d(obj2PointM.x - cyl1plate2center.x,obj2PointM.y - cyl1plate2center.y,obj2PointM.z - cyl1plate2center.z);
					vecObj2PointNCylPlate2.normalize();
					boolean cyl2Points1InsideCyl1Plate2 = RxMathUtils.determineWhichSideOfPlanePointIs(cyl1plate2Normal, vecObj2PointNCylPlate2);
					
					if (cyl2Points1InsideCyl1Plate1 && cyl2Points1InsideCyl1Plate2)
					{//point is between the planes, take its distance
						currDist = distBetweenPoints(obj1poi, obj2PointM);
					}
						
				}
				else
				{
						currDist = distBetweenPoints(obj1poi, obj2PointM);
									
				}
				
				shortestDist = (currDist < shortestDist) ? currDist : shortestDist;//min();
			}
			// A threshold of −1 or lower disables the early exit. Otherwise the scan stops after
			// the first pass in which shortest − deltaValue ≤ thresholdToEnd.
			if (thresholdToEnd > -1 && (shortestDist - deltaValue <= thresholdToEnd))
			{
				break;
			}
		}
		return shortestDist;
	}
	
	/**
	 * Returns the distance between two points.
	 */
	private static double distBetweenPoints(Point3d p1,Point3d p2)
	{
		return Math.sqrt(Math.pow(p2.x-p1.x,2)+Math.pow(p2.y-p1.y,2)+Math.pow(p2.z-p1.z,2));
	}

	public static double distBetweenPoints(double x1,double y1,double z1,double x2,double y2,double z2)
	{
		return Math.sqrt(Math.pow(x2-x1,2)+Math.pow(y2-y1,2)+Math.pow(z2-z1,2));
	}
	
	// returns the end points of the shortest segment between lines p1-p2 and p3-p4, or null if it is not defined
	private static Point3d[] getshortestVectorBetweenLines(Point3d p1,Point3d p2,Point3d p3,Point3d p4) 
	{
		// Solves for mua on p1-p2 and mub on p3-p4 at the closest points of the two infinite
		// lines. Returns null when either line is shorter than 1e-6 or the lines are parallel
		// within 1e-6. Example: the x axis and the line through (0,1,1) and (0,2,1) give mua = 0
		// and mub = −1, i.e. the points (0,0,0) and (0,0,1).
		if (p1 == null || p2 == null || p3 == null || p4 == null)
			return null;
		
		Point3d resultSegmentPoint1 = new Point3d();
	    Point3d resultSegmentPoint2 = new Point3d();
	    Vector3d p13 = new Vector3d(p1.x - p3.x,p1.y - p3.y,p1.z - p3.z);
	    Vector3d p43 = new Vector3d(p4.x - p3.x,p4.y - p3.y,p4.z - p3.z);
	    double EPSILON = 1E-06;
	    if (p43.length() < EPSILON)
	       return null;
	    Vector3d p21 = new Vector3d(p2.x - p1.x,p2.y - p1.y,p2.z - p1.z);
	    if (p21.length() < EPSILON)
	       return null;
	
	    double d1343 = p13.x * p43.x + p13.y * p43.y + p13.z * p43.z;
	    double d4321 = p43.x * p21.x + p43.y * p21.y + p43.z * p21.z;
	    double d1321 = p13.x * p21.x + p13.y * p21.y + p13.z * p21.z;
	    double d4343 = p43.x * p43.x + p43.y * p43.y + p43.z * p43.z;
	    double d2121 = p21.x * p21.x + p21.y * p21.y + p21.z * p21.z;
	
	    double denom = d2121 * d4343 - d4321 * d4321;
	    if (Math.abs(denom) < EPSILON)
	    return null;
	    double numer = d1343 * d4321 - d1321 * d4343;
	
	    // The parameters are not clamped to [0,1], so the points may lie beyond the segment ends;
	    // the results also pass through float and carry float precision.
	    double mua = numer / denom;
	    double mub = (d1343 + d4321 * (mua)) / d4343;
	
	    resultSegmentPoint1.x = (float)(p1.x + mua * p21.x);
	    resultSegmentPoint1.y = (float)(p1.y + mua * p21.y);
	    resultSegmentPoint1.z = (float)(p1.z + mua * p21.z);
	    resultSegmentPoint2.x = (float)(p3.x + mub * p43.x);
	    resultSegmentPoint2.y = (float)(p3.y + mub * p43.y);
	    resultSegmentPoint2.z = (float)(p3.z + mub * p43.z);

	    Point3d[] points = {resultSegmentPoint1,resultSegmentPoint2};
	    return points;
	}
	
	/**
	 * Method return orientation vectors from two given (centre)points x,y,z axis
	 * z-axis vector forms from the two points: vector from P1 to P2
	 * x-and y-axises span out a plane perpendicular to this new z-axis vector. 
	 * 
	 * @param ctrl1 Point from which the in return given vector starts
	 * @param ctrl2 Point from which the in return given vector ends 
	 * @param middle If set then the vectors origin is defined from the middle of the defining points (and not from input point 1)
	 * @param previousRandom Vector used to define the x-axis, or null to use a random one
	 * @return Vector3d array with four elements (x-,y- and z-axis vectors and the origin point)
	 */
	public static Vector3d[] getOrientationFromLine(Point3d ctrl1,Point3d ctrl2,boolean middle,Vector3d previousRandom)
	{
		Vector3d center = null;
		if (middle)
			center = new Vector3d(ctrl1.x + 0.5 * (ctrl2.x-ctrl1.x),ctrl1.y + 0.5 * (ctrl2.y-ctrl1.y),ctrl1.z + 0.5 * (ctrl2.z-ctrl1.z));
		else
			center = new Vector3d(ctrl1.x,ctrl1.y,ctrl1.z);
		
		// find z-axis
		Vector3d baseZ = new Vector3d(ctrl2.x-ctrl1.x,ctrl2.y-ctrl1.y,ctrl2.z-ctrl1.z);
		baseZ.normalize();

		// The helper vector is made perpendicular to baseZ. Passing the same previous vector for
		// the same line gives the same x axis, while null picks a random one.
		Vector3d random = RxMathUtils.getRandomPerdendicularVector(baseZ,previousRandom);
		
		// find x-axis
		Vector3d baseX = new Vector3d();
		Vector3d baseY = new Vector3d();
		// random × z followed by z × x gives a right-handed frame x, y, z.
		baseX.cross(random, baseZ);
		baseX.normalize();
		// find y-axis
		baseY.cross(baseZ, baseX);
		baseY.normalize();

		// The fourth entry is the origin: the midpoint when middle is set, otherwise ctrl1.
		Vector3d[] orientation = {baseX,baseY,baseZ,center};
				
		return orientation;
	}// getOrientationFromLine
	
	/**
	 * Returns the two ends of a line of length width, centred on pntVec[0] and pointing towards
	 * pntVec[1]. Only x and y are used, scaled and truncated toward zero to ints. Example: corner
	 * (10,10), pntVec[1] (13,14), width 10 and scale 2 give direction (0.6,0.8), ends (7,6) and
	 * (13,14), and points (14,12) and (26,28).
	 */
	public static Point[] createLine(RxVector3[] pntVec,double scale,double width)
	{
		RxVector3 corner = pntVec[0];
		RxVector3 uw = pntVec[1];
		uw = uw.sub(corner); 
		// normalize
		uw = uw.scale(1.0/uw.len());
		// move to left
		corner = corner.add(uw.scale(-0.5*width));
		Point buccal = new Point((int)(corner.x * scale),(int)(corner.y * scale));
		// move to right
		corner = corner.add(uw.scale(width));
		Point lingual = new Point((int)(corner.x * scale),(int)(corner.y * scale));
		Point[] endPnts = new Point[2];
		endPnts[0] = buccal;
		endPnts[1] = lingual;
		return endPnts;
	}// createLine
	
	/**
	 * Works like createLine, but the line runs along the normal of the plane spanned by the
	 * directions to pntVec[1] and pntVec[2]. Only x and y survive, so a normal along z gives the
	 * same point twice.
	 */
	public static Point[] createNormalLine(RxVector3[] pntVec,double scale,double width)
	{
		RxVector3 corner = pntVec[0];
		RxVector3 uw = pntVec[1];
		uw = uw.sub(corner); 
		// normalize
		uw = uw.scale(1.0/uw.len());
		RxVector3 uh = pntVec[2];
		uh = uh.sub(corner); 
		uh = uh.scale(1.0/uh.len());
      double nx = (uw.y * uh.z) - (uw.z * uh.y);
      double ny = (uw.z * uh.x) - (uw.x * uh.z);
      double nz = (uw.x * uh.y) - (uw.y * uh.x);
      RxVector3 normal = new RxVector3(nx,ny,nz);
      normal = normal.scale(1.0/normal.len());
      
		// move to left
		corner = corner.add(normal.scale(-0.5*width));
		Point buccal = new Point((int)(corner.x * scale),(int)(corner.y * scale));
		// move to right
		corner = corner.add(normal.scale(width));
		Point lingual = new Point((int)(corner.x * scale),(int)(corner.y * scale));
		Point[] endPnts = new Point[2];
		endPnts[0] = buccal;
		endPnts[1] = lingual;
		return endPnts;
	}// createNormalLine
	
	/**
	 * Returns the corner, the unit width, the unit height and their cross product. mirrorWidth
	 * reverses the width direction (corner − pntVec[1]), which also reverses the normal.
	 */
	public static RxVector3[] convertCrossSecPointSetToUnitVec3Set(RxVector3[] pntVec,boolean mirrorWidth)
	{
		RxVector3 corner = new RxVector3(pntVec[0]);
		RxVector3 unitW = new RxVector3(pntVec[1]); 
		if (mirrorWidth)
			unitW = corner.sub(unitW);
		else
			unitW = unitW.sub(corner);
		unitW = unitW.normalize();
		
		RxVector3 unitH = new RxVector3(pntVec[2]); 
		unitH = unitH.sub(corner);
		unitH = unitH.normalize();
		
      double nx = (unitW.y * unitH.z) - (unitW.z * unitH.y);
      double ny = (unitW.z * unitH.x) - (unitW.x * unitH.z);
      double nz = (unitW.x * unitH.y) - (unitW.y * unitH.x);
      RxVector3 normal = new RxVector3(nx,ny,nz);
      normal.normalize();
      
		RxVector3[] unitVecs = {corner,unitW,unitH,normal};
		return unitVecs;
	}// convertCrossSecPointSetToUnitVec3Set
	
	/**
	 * Maps plane coordinates to world: world = corner + x·w + y·h + z·(w × h). The vectors are
	 * used as given, not normalised, so the units follow their lengths; the inverse maps world
	 * points into the plane frame.
	 */
	public static Matrix4d getPlaneInWorldTfx(RxVector3 corner,RxVector3 unitWidth, RxVector3 unitHeight)
	{
		Vector3d xvec = new Vector3d(); xvec.x = unitWidth.x; xvec.y = unitWidth.y; xvec.z = unitWidth.z;
		Vector3d yvec = new Vector3d(); yvec.x = unitHeight.x; yvec.y = unitHeight.y; yvec.z = unitHeight.z;
		Vector3d zvec = new Vector3d();
		zvec.cross(xvec,yvec);

		Matrix4d tfx = new Matrix4d();
		tfx.setIdentity();
		tfx.m00 = xvec.x; tfx.m10 = xvec.y; tfx.m20 = xvec.z;
		tfx.m01 = yvec.x; tfx.m11 = yvec.y; tfx.m21 = yvec.z;
		tfx.m02 = zvec.x; tfx.m12 = zvec.y; tfx.m22 = zvec.z;
		tfx.m03 = corner.x; tfx.m13 = corner.y; tfx.m23 = corner.z;

		return tfx;
	}// getPlaneInWorldTfx
	
	/**
	 * Signed distance, positive on the normal's side; it is a true distance only for a unit
	 * normal. Example: point (0,0,5), the origin as plane point and normal (0,0,1) give 5, while
	 * normal (0,0,2) would give 10.
	 */
	public static double pointPlaneDistance(Tuple3d point,Vector3d normalOfPlane ,Tuple3d pointInPlane)
	{
		Vector3d v = new Vector3d();
		v.sub(point, pointInPlane);
		double distance = normalOfPlane.dot(v);
		return distance;
	}// pointPlaneDistance
	
	/**
	 * Subtracts the offset's component along the normal; planeNormal must have unit length for the
	 * result to lie on the plane.
	 */
	public static Point3d getPointProjectionToPlane(Tuple3d pointToProject, Tuple3d pointInPlane,Vector3d planeNormal)
	{
		Point3d resultPoint = new Point3d(pointToProject);
		Vector3d vec = new Vector3d();
		vec.sub(resultPoint, pointInPlane);
		double dot = vec.dot(planeNormal);
		vec.set(planeNormal); // normal plane vector
		vec.scale(dot);
		// move point using normal plane vector
		resultPoint.sub(vec); 
		
		return resultPoint;
	}// getPointProjectionToPlane
	
	/**
	 * Exactly equal points give a zero vector instead of the NaN components that normalising a
	 * zero vector produces.
	 */
	public static Vector3d getDirectionVector(Point3d fromPnt,Point3d toPoint)
	{
		if (fromPnt.equals(toPoint))
			return new Vector3d(0.0,0.0,0.0);

		Vector3d vector = new Vector3d();
		vector.sub(toPoint, fromPnt);
		vector.normalize();
		return vector;
	}// getDirectionVector
	
	 /**
	  * Signed angle at the pivot from the previous point to the new one. It is positive when the
	  * 2D cross product is positive (counter-clockwise in a y-up frame), otherwise negative.
	  * Example: pivot (0,0), prev (1,0) and new (0,1) give +π/2. Collinear points take the
	  * negative branch, so opposite directions give −π.
	  */
	 public static double getRotationAngle(double pntToRotAroundX, double pntToRotAroundY,double prevPntX,double prevPntY,double newPntX,double newPntY)
	 {
		 double angle = 0.0;
		 // rotate pntToRotAroundX,pntToRotAroundY -> prevPntX, prevPntY
		 // new direction                          -> newPntX,  newPntY
		 
		 Vector2d prevDirec = new Vector2d(prevPntX,prevPntY);
		 Vector2d currDirec = new Vector2d(newPntX,newPntY);
		 // get vectors -> "x - pntToRotAroundX"
		 Point2d base = new Point2d(pntToRotAroundX,pntToRotAroundY);
		 prevDirec.sub(base);
		 currDirec.sub(base);
		 // 2d - cross product
		 double determ = prevDirec.x*currDirec.y - currDirec.x*prevDirec.y;
		 
		 if (determ > 0.0)
		 {
			 angle = prevDirec.angle(currDirec);
		 }
		 else     
		 {// use negation to get proper angle
			 angle = -1.0*prevDirec.angle(currDirec);		 
		 }
		 
		 return angle;
	 }// getRotationAngle
	
	/**
	 * Removes the helper's component along vec and normalises what remains; the result is exactly
	 * perpendicular only when vec has unit length. The random helper's components lie in [0,1).
	 */
	public static Vector3d getRandomPerdendicularVector(Vector3d vec,Vector3d previousRandom)
	{
		Vector3d random = null;
		if (previousRandom != null)
			random = new Vector3d(previousRandom);
		else
			random = new Vector3d(Math.random(),Math.random(),Math.random());
		double dot = random.dot(vec);
		Vector3d scaledVec = new Vector3d(vec);
		scaledVec.scale(dot);
		random.sub(scaledVec);
		random.normalize();
		
		return random;
	}// getRandomPerdendicularVector
	
	/**
	 * Rotates about from × to by the angle between the directions, via Transform3D with a float
	 * axis and angle. For parallel or opposite directions, any axis perpendicular to toDirection
	 * is used. Equal directions then have angle 0 and give the identity, while opposite ones give
	 * a half turn about a random axis.
	 */
	public static Matrix4d getTransformMatrixFromDirections(Vector3d fromDirection,Vector3d toDirection)
	{
		Matrix4d matrix = new Matrix4d();
		matrix.setIdentity();
		
		Transform3D tempTransform = new Transform3D();
		double angle = toDirection.angle(fromDirection);
		Vector3d axis = new Vector3d();
		axis.cross(fromDirection, toDirection);
		if (axis.length() < 0.00001)
		{
			// directions are parallel, use any perpendicular axis
			axis = RxMathUtils.getRandomPerdendicularVector(toDirection,null);
		}
		
		AxisAngle4f rotation = new AxisAngle4f((float)axis.x,(float)axis.y,(float)axis.z,(float)angle);
		
		tempTransform.setRotation(rotation);
		matrix = new Matrix4d();
		tempTransform.get(matrix);

		return matrix;
	}// getTransformMatrixFromDirections
	
	/**
	 * Turns the direction from the pivot towards oldPoint into the direction towards newPoint,
	 * rotating about the pivot rather than the origin.
	 */
	public static Matrix4d getRotationAroundPointMatrix(Point3d pntToRotateAround,Point3d oldPoint,Point3d newPoint)
	{
		Vector3d fromDirection = RxMathUtils.getDirectionVector(pntToRotateAround, oldPoint);
		Vector3d toDirection = RxMathUtils.getDirectionVector(pntToRotateAround, newPoint);
		
		// get rotation matrix 
		Matrix4d rotMatrix = RxMathUtils.getTransformMatrixFromDirections(fromDirection, toDirection);
		Matrix4d matrix = RxMathUtils.getRotationAroundPointMatrix(pntToRotateAround,rotMatrix);
		
		return matrix;
	}// getRotationAroundPointMatrix
	
	/**
	 * Composes backToPos · rotMatrix · toOrigo, so a point is moved until the pivot sits at the
	 * origin, rotated, and moved back. Example: a 90° turn about z around (1,0,0) takes (2,0,0) to
	 * (1,1,0).
	 */
	public static Matrix4d getRotationAroundPointMatrix(Point3d pntToRotateAround,Matrix4d rotMatrix)
	{
		
		Transform3D tempTransform = new Transform3D();
		tempTransform.setTranslation(new Vector3d(-pntToRotateAround.x,-pntToRotateAround.y,-pntToRotateAround.z));
		Matrix4d toOrigo = new Matrix4d();
		tempTransform.get(toOrigo);
		
		tempTransform = new Transform3D();
		tempTransform.setTranslation(new Vector3d(pntToRotateAround.x,pntToRotateAround.y,pntToRotateAround.z));
		Matrix4d backToPos = new Matrix4d();
		tempTransform.get(backToPos);
		
		// translate to origin, rotate and translate back
		Matrix4d matrix = new Matrix4d(toOrigo);
		matrix.mul(rotMatrix, matrix);
		matrix.mul(backToPos, matrix);
		
		return matrix;
	}// getRotationAroundPointMatrix
	
	
	/**
	 * The angle is in radians, and both axis and angle pass through float.
	 */
	public static Matrix4d getRotationAroundAxisMatrix(double angle,Vector3d axis)
	{
		Transform3D tempTransform = new Transform3D();
		AxisAngle4f rotation = new AxisAngle4f((float)axis.x,(float)axis.y,(float)axis.z,(float)angle);
		tempTransform.setRotation(rotation);
		Matrix4d matrix = new Matrix4d();
		tempTransform.get(matrix);
				
		return matrix;
	}// getRotationAroundAxisMatrix
	
	/**
	 * Slice z counts from the other end of the volume: z_world = (zSlices − z − 1)·pixelSize.
	 * Example: 400 slices, slice z 49 and pixel size 0.2 give 350·0.2 = 70.
	 */
	public static Point3d slicePointToWorldPoint(Point3d slicePoint,double zSlizeVoxels,double pixelSize)
	{
		Point3d worldPoint = new Point3d(slicePoint);
		worldPoint.z = zSlizeVoxels - worldPoint.z - 1.0; 
		worldPoint.scale(pixelSize);
		return worldPoint;		
	}// slicePointToWorldPoint
	
	/**
	 * Midpoint of the two slice points, in world units.
	 */
	public static Point3d centerPointToWorldPoint(Point3d slicePoint1,Point3d slicePoint2,double zSlizeVoxels,double pixelSize)
	{
		Point3d wpnt1 = RxMathUtils.slicePointToWorldPoint(slicePoint1,zSlizeVoxels, pixelSize);
		Point3d wpnt2 = RxMathUtils.slicePointToWorldPoint(slicePoint2,zSlizeVoxels, pixelSize);
		// make a vec 0.5*(wpnt2-wpnt1)
		Point3d middlePnt = new Point3d();
		middlePnt.sub(wpnt2,wpnt1); 
		middlePnt.scale(0.5); // get middle point
		middlePnt.add(wpnt1,middlePnt);
		
		return middlePnt;
	}// centerPointToWorldPoint
	
	/**
	 * Inverse of slicePointToWorldPoint: scale to voxels first, then mirror z. Example: 70 with
	 * pixel size 0.2 and 400 slices gives 350, then 49.
	 */
	public static Point3d worldPointToSlicePoint(Point3d worldPoint,double zSlizeVoxels,double pixelSize)
	{
		Point3d slicePoint = new Point3d(worldPoint);
		slicePoint.scale(1.0/pixelSize);
		slicePoint.z = zSlizeVoxels - slicePoint.z - 1.0;
		return slicePoint;
	}// worldPointToSlicePoint
	
	/**
	 * Java 3D (x,y,z) becomes world (z,x,y), and worldPointToJava3DPoint undoes it. Example:
	 * (1,2,3) becomes (3,1,2) and then (1,2,3) again.
	 */
	public static Point3d java3DPointToWorldPoint(Point3d pnt)
	{
		Point3d worldPoint = new Point3d(pnt.z,pnt.x,pnt.y);
		
		return worldPoint;
	}// java3DPointToWorldPoint
	
	/**
	 * The same axis reordering as java3DPointToWorldPoint, applied to directions.
	 */
	public static Vector3d java3DVectorToWorldVector(Vector3d pnt)
	{
		Vector3d worldVector = new Vector3d(pnt.z,pnt.x,pnt.y);
		return worldVector;
	}// java3DVectorToWorldVector
	
	public static Point3d worldPointToJava3DPoint(Point3d pnt)
	{
		Point3d java3DPoint = new Point3d(pnt.y,pnt.z,pnt.x);
		return java3DPoint;
	}// worldPointToJava3DPoint
	
	
	/**
	 * The implant's occlusal and apical points act as the upper and lower control points.
	 */
	public static void updateMatrixAccordingToControlPoints(CSurfaceOverlay surfaceOverlay,int matrixType,CImplant cimplant,int volumeFrames,double pixelSizeInMm)
	{
		Point3d pnt1 = new Point3d(cimplant.getImplant().getOcclusalX(),cimplant.getImplant().getOcclusalY(),cimplant.getImplant().getOcclusalZ());
		Point3d pnt2 = new Point3d(cimplant.getImplant().getApicalX(),cimplant.getImplant().getApicalY(),cimplant.getImplant().getApicalZ());
		updateMatrixAccordingToControlPoints(surfaceOverlay,matrixType,pnt1,pnt2,volumeFrames,pixelSizeInMm);
		
	}// updateMatrixAccordingToControlPoints
	
	/**
	 * The initial axis runs through the centre of the vertices' bounding box from lowest to
	 * highest z, moved by the overlay's current matrix. The result rotates that axis onto the
	 * direction from the lower to the upper control point about the initial top. It then moves the
	 * initial top to the lower control point in millimetres and stores the product with the
	 * current matrix under matrixType.
	 */
	public static void updateMatrixAccordingToControlPoints(CSurfaceOverlay surfaceOverlay,int matrixType,Point3d controlPointUpper,Point3d controlPointLower,int volumeFrames,double pixelSizeInMm)
	{
		Point3d ctrl1 = new Point3d(controlPointUpper);
		Point3d ctrl2 = new Point3d(controlPointLower);// tip
		
		// flip the z of the control points from slice order
		Point3d bottom = new Point3d(ctrl1.x,ctrl1.y,volumeFrames - ctrl1.z - 1);
		// Both points are mirrored in z, as in slicePointToWorldPoint, before being scaled to
		// millimetres.
		Point3d top = new Point3d(ctrl2.x,ctrl2.y,volumeFrames - ctrl2.z - 1); // tip
		
		// scale control points to mm scale
		Point3d top_mm = new Point3d(top);
		top_mm.scale(pixelSizeInMm);
		Point3d bottom_mm = new Point3d(bottom);
		bottom_mm.scale(pixelSizeInMm);
		
		//step 2 get initial top and bottom
		// get bounding box of the vertices
		Point3d lower = new Point3d();
		Point3d upper = new Point3d();
		// getVerticesF is a flat x, y, z array and must hold at least one vertex.
		lower.x = surfaceOverlay.getVerticesF()[0];
		lower.y = surfaceOverlay.getVerticesF()[1];
		lower.z = surfaceOverlay.getVerticesF()[2];
		upper.x = lower.x;
		upper.y = lower.y;
		upper.z = lower.z;
		for (int i = 3;i< surfaceOverlay.getVerticesF().length;i+=3)
		{
			lower.x = Math.min(lower.x, surfaceOverlay.getVerticesF()[i]);
			lower.y = Math.min(lower.y, surfaceOverlay.getVerticesF()[i + 1]);
			lower.z = Math.min(lower.z, surfaceOverlay.getVerticesF()[i + 2]);
			
			upper.x = Math.max(upper.x, surfaceOverlay.getVerticesF()[i]);
			upper.y = Math.max(upper.y, surfaceOverlay.getVerticesF()[i+1]);
			upper.z = Math.max(upper.z, surfaceOverlay.getVerticesF()[i+2]);
		}
		
		double xDim = upper.x - lower.x;
		double yDim = upper.y - lower.y;
		double zDim = upper.z - lower.z;
		Point3d initTop_mm = new Point3d(0.5*xDim+lower.x,0.5*yDim+lower.y,lower.z);
		Point3d initBottom_mm = new Point3d(0.5*xDim+lower.x,0.5*yDim+lower.y,upper.z);
		// rotate initial top,bottom with the current matrix (type 2, else type 4, else identity)
		Matrix4d matrix = surfaceOverlay.getMatrix(2);
		if (matrix == null)
			matrix = surfaceOverlay.getMatrix(4);
		if (matrix == null){
			matrix = new Matrix4d();
			matrix.setIdentity();
		}
		Transform3D tr = new Transform3D();
		tr.set(matrix);
		tr.transform(initTop_mm);
		tr.transform(initBottom_mm);
		Vector3d initOrientation = new Vector3d();
		initOrientation.sub(initBottom_mm, initTop_mm);
		initOrientation.normalize();
		
		//step 3 get final orientation direction
		Vector3d orientation = null;
		// Identical control points keep the current axis direction, so no rotation follows. The
		// direction is taken from the unscaled points, which point the same way as their
		// millimetre versions.
		if (bottom.equals(top)){
			orientation = new Vector3d(initOrientation);
		}
		else{
			orientation = new Vector3d();
			orientation.sub(bottom, top);
			orientation.normalize();
		}
		
		//step 4 calc rotation from initOrientation to orientation
		Matrix4d rotMat = RxMathUtils.getTransformMatrixFromDirections(initOrientation, orientation);
		
		Transform3D tempTransform = new Transform3D();
		tempTransform.setTranslation(new Vector3d(-initTop_mm.x,-initTop_mm.y,-initTop_mm.z));
		Matrix4d toOrigo = new Matrix4d();
		tempTransform.get(toOrigo);
		
		tempTransform = new Transform3D();
		tempTransform.setTranslation(new Vector3d(top_mm.x,top_mm.y,top_mm.z));
		Matrix4d backToPos = new Matrix4d();
		tempTransform.get(backToPos);
	
		// move initial top to origin, rotate and move to the new top
		Matrix4d implantTfx = new Matrix4d(toOrigo);
		// implantTfx = backToPos · rotMat · toOrigo, and movementMatrix = implantTfx · matrix, so
		// the current matrix is applied first.
		implantTfx.mul(rotMat, implantTfx);
		implantTfx.mul(backToPos, implantTfx);

		Matrix4d movementMatrix = new Matrix4d();
		movementMatrix.mul(implantTfx,matrix);
		surfaceOverlay.setMatrix(movementMatrix, matrixType);
			
	}// updateMatrixAccordingToControlPoints
	
	/**
	 * R = I + K + K²·(1 − c)/s², where K is the cross-product matrix of v = a × b, s = |v| and c =
	 * a·b. When s is 0, K is zero and R is the identity, which also happens for opposite vectors.
	 * Example: a = x and b = y give v = z, c = 0 and s = 1, so R is the 90° turn about z.
	 */
	public static Matrix3d getAlignMatrix(Vector3d source,Vector3d dest) 
	{
		// Compute the rotation between two vectors using the skew-symmetric cross-product matrix
 		Vector3d a = new Vector3d(source);a.normalize();
 		Vector3d b = new Vector3d(dest);b.normalize();
   	Vector3d v = new Vector3d();
   	v.cross(a, b);
   	double s = v.length();
   	double c = a.dot(b);
 		double[] R = {0.0,-v.z,v.y,v.z,0.0,-v.x,-v.y,v.x,0.0};// cross product matrix equivalent
 		Matrix3d kmat = new Matrix3d(R);
 		Matrix3d rotation_matrix = new Matrix3d();
 		rotation_matrix.setIdentity();
 		rotation_matrix.add(kmat);

 		// Matrix3d.mul(kmat) sets kmat to kmat·kmat, i.e. K².
 		kmat.mul(kmat);
 		double n = s == 0.0 ? 1.0 : (1.0 - c) / (s * s);
 		kmat.mul(n);
 		rotation_matrix.add(kmat);
 		
   	return rotation_matrix;
	}
	
	/**
	 * Each line passes through w·(v.y, −v.x) with direction v, and two points per line feed the
	 * determinant formula; parallel lines make D zero. Example: v0 = (1,0) with w0 = 2 is y = −2,
	 * and v1 = (0,1) with w1 = 3 is x = 3, so the result is (3,−2).
	 */
	public static Point2d lineLineIntersection(double w0, Vector2d v0,double w1, Vector2d v1) 
	{
		// each line has direction v and passes through the point at distance w along its normal
		Vector2d norm0 = new Vector2d(v0.y,-v0.x);norm0.scale(w0);
	    double x1 = norm0.x, y1 = norm0.y;
	    double x2 = x1 + v0.x, y2 = y1 + v0.y; 
    	Vector2d norm1 = new Vector2d(v1.y,-v1.x);norm1.scale(w1);
	    double x3 = norm1.x, y3 = norm1.y;
	    double x4 = x3 + v1.x, y4 = y3 + v1.y; 
	    
	    double D = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
	    double sx = ((x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4)) / D;
	    double sy = ((x1 * y2 - y1 * x2) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4)) / D;
	    
	    return new Point2d(sx,sy);
	}// lineLineIntersection
	
	/**
	 * Heron's formula from the three side lengths, giving an unsigned area. Example: a 3-4-5
	 * triangle has s = 6 and area √(6·3·2·1) = 6.
	 */
	public static double areaOfTriangle(Tuple2d p0,Tuple2d p1,Tuple2d p2)
	{
	    Vector2d v01 = new Vector2d();
	    Vector2d  v12 = new Vector2d();
	    Vector2d  v20 = new Vector2d();
	    v01.sub(p1, p0);
	    v12.sub(p2, p1);
	    v20.sub(p0, p2);
	    double  a = v01.length();
	    double  b = v12.length();
	    double  c = v20.length();
	    double  s = (a + b + c)/2.0; // perimeter /2.0 
	    return  Math.sqrt(s*(s-a)*(s-b)*(s-c));
	}// areaOfTriangle
	
	/**
	 * Splits along the diagonal p0-p2, which gives the area of a convex quad with its corners in
	 * order. Example: the unit square gives 0.5 + 0.5.
	 */
	public static double areaOfQuad(Tuple2d []p)
	{
	    return areaOfTriangle(p[0],p[1],p[2])+ areaOfTriangle(p[0],p[2],p[3]);
	}// areaOfQuad
	
	
}
