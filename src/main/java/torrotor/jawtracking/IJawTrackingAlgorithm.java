/*
 * A jaw motion tracking engine: it is given the marker sphere centres of both jaws (mm), captures
 * frames and hands out their results.
 */
package torrotor.jawtracking;

import java.util.ArrayList;

import javax.vecmath.Point3d;

public interface IJawTrackingAlgorithm {

	boolean startCapture();

	boolean stopCapture();

	boolean setMarkerPositions(ArrayList<Point3d> upperJawSphereCenterPointsInMM, ArrayList<Point3d> lowerJawSphereCenterPointsInMM);

	/** @return the next frame, or null when none came within a short wait */
	JawTrackingAlgorithmResult getResultsBlocking();

	int setKalmanFilterParameters(double processNoise, double measurementNoise, double estimateError, double gain);

	/** @return true when the capture has ended */
	boolean connectionClosed();
}
