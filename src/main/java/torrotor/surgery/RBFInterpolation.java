/*
 * Fits thin-plate radial basis functions through scattered control points and uses one per
 * coordinate to warp points. initialize solves a kernel matrix of pairwise distances with Jama for
 * one weight per control point, and eval sums the weighted kernels at a query point.
 * generateDeltaRBFs fits each coordinate's before-to-after displacement, and
 * mapPointUsingDeltaRBFs adds those displacements back onto a point.
 */
package torrotor.surgery;

import Jama.Matrix;

public class RBFInterpolation {

	private Matrix w_;
	private double[][] points_;
	
	private RBFInterpolation() {
		
	}
	
	// Thin-plate spline kernel r^2 * log(r), zero at (near) zero distance
	private static double kernel(double dist){		
		// Guards log(0), so the kernel matrix diagonal is always zero; at distance 1 the kernel is
		// also zero because log(1) is 0.
		if(dist<1e-6) return 0;	
		return Math.log(dist)*dist*dist;		
	}
	
	private static double distance(double[] a, double[] b){
		double dist = 0;
		for(int i = 0; i < a.length; i++){
			double d = a[i] - b[i];
			dist += d*d;
		}
		return Math.sqrt(dist);
	}
	
	public static RBFInterpolation initialize(double[][] points, double[] y){
		int n = points.length;
		RBFInterpolation rbf = new RBFInterpolation();
		
		Matrix X = new Matrix(n, n);
		Matrix b = new Matrix(n, 1);
		
		for(int j = 0; j < n; j++){			
			for(int i = 0; i < n; i++){
				double dist = distance(points[i], points[j]);
				X.set(j, i, kernel(dist));		
			}
			b.set(j, 0, y[j]);
		}
		
		// Only the outer array is copied; the coordinate arrays stay shared with the caller.
		rbf.points_ = points.clone();
		// Solving X w = y makes eval return y exactly at each control point; duplicate points give
		// identical rows and a singular system, which Jama's solve rejects with an exception.
		rbf.w_ = X.solve(b);		
		return rbf;
	}
	
	public double eval(double[] point){
		double val = 0;
		for(int i = 0; i < points_.length; i++){
			double dist = distance(points_[i], point);
			val += kernel(dist) * w_.get(i, 0);
		}
		return val;
	}
	
	public static RBFInterpolation[] generateDeltaRBFs(double[][] pointsBefore, double[][] pointsAfter){
		int nPoints = pointsBefore.length;
		// The dimension count comes from the first point, so at least one point is required.
		int nRBFs = pointsBefore[0].length;
		
		RBFInterpolation[] rbfs = new RBFInterpolation[nRBFs];
		for(int dim = 0; dim < nRBFs; dim++){			
			double[] dimDelta = new double[nPoints];
			for(int i = 0; i < nPoints; i++){				
				dimDelta[i] = pointsAfter[i][dim] - pointsBefore[i][dim];
			}
			
			rbfs[dim] = RBFInterpolation.initialize(pointsBefore, dimDelta);
		}
		
		return rbfs;
	}
	
	public static double[] mapPointUsingDeltaRBFs(RBFInterpolation[] rbfs, double[] point){
		double[] transformedPoint = point.clone();
		
		for(int i = 0; i < rbfs.length; i++){
			// Every RBF is evaluated at the original point, never at the partly moved copy.
			transformedPoint[i] += rbfs[i].eval(point);						
		}	
		
		return transformedPoint;
	}	
	
	
	public static void main(String args[]){
		
		
		double[][] pointsBefore = new double[3][];
		pointsBefore[0] = new double[2];
		pointsBefore[1] = new double[2];
		pointsBefore[2] = new double[2];
		
		pointsBefore[0][0] = -1;
		pointsBefore[0][1] = -1;
		pointsBefore[1][0] = 0;
		pointsBefore[1][1] = 0;
		pointsBefore[2][0] = 1;
		pointsBefore[2][1] = 1;		
	
		double[][] pointsAfter = pointsBefore.clone();
		pointsAfter[0] = pointsBefore[0].clone();
		pointsAfter[1] = pointsBefore[1].clone();
		pointsAfter[2] = pointsBefore[2].clone();
		
		pointsAfter[1][0] += 5;
		pointsAfter[1][1] += 1;
		
		// Only the middle point moves, by (5,1), so the x fit interpolates deltas 0, 5, 0 and the
		// mapped points should print equal to their targets.
		RBFInterpolation[] rbfs = RBFInterpolation.generateDeltaRBFs(pointsBefore, pointsAfter);
		
		for(int i = 0; i < pointsBefore.length; i++){
			double[] mappedPoint = RBFInterpolation.mapPointUsingDeltaRBFs(rbfs, pointsBefore[i]);
			System.out.println("Mapped point: " + mappedPoint[0] + ',' + mappedPoint[1] + " target point: " + pointsAfter[i][0] + ',' + pointsAfter[i][1]);
		}		
	}
}
