/*
 * Jaw motion tracking through the tracking engine of the X-ray unit's optical camera head, a
 * native library that is not part of this build. Creating the wrapper therefore fails (the
 * controller reports the engine as not available); use the PMII adapter where the unit serves
 * the tracking itself.
 */
package torrotor.jawtracking;

import java.util.ArrayList;

import javax.vecmath.Point3d;

import norrevia.NorreVia;

public class JawTrackingJNAWrapper implements IJawTrackingAlgorithm {

	private static final String NOT_AVAILABLE = "The native jaw tracking engine is not available";

	/**
	 * @param cameraCalibrationInXML calibration of the camera head
	 * @param norreVia               link to the unit's reconstruction PC
	 * @throws UnsupportedOperationException always: the engine is not available
	 */
	public JawTrackingJNAWrapper(String cameraCalibrationInXML, NorreVia norreVia) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	@Override
	public boolean startCapture() {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	@Override
	public boolean stopCapture() {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	@Override
	public boolean setMarkerPositions(ArrayList<Point3d> upper, ArrayList<Point3d> lower) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	@Override
	public JawTrackingAlgorithmResult getResultsBlocking() {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	@Override
	public int setKalmanFilterParameters(double processNoise, double measurementNoise, double estimateError, double gain) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	@Override
	public boolean connectionClosed() {
		return true;
	}
}
