/*
 * Computes transversal molar measurements from anatomic landmarks and writes them into measurement
 * models keyed by the integer constants below. The static maps give each key a measurement type,
 * display name, standard values, diagnosis texts and a three-color scheme. updateMeasurements
 * finds the landmarks it needs and builds a right/left axis from RPP and LPP. It then sends each
 * key in the supplied model map to the angle, distance, real-transversal or discrepancy update.
 * The real-transversal updates read the current values of the angulation models, and the
 * discrepancy reads the real-transversal models, so their results depend on which of those models
 * were already refreshed when their key is reached in the keySet iteration.
 */
package torrotor.ceph;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.panoramic.ActionController;

import sellemex.types.AnatomicLandmark;

/**
 * Abstract and with only static members, so callers use its maps and methods directly; subclasses
 * of CephAnalysis get nothing instance-level from it.
 */
public abstract class CephAnalysisTransversal extends CephAnalysis {
	// angulations of molars
	public static int MEAS_ANGULATION_16 = 1;
	/**
	 * Keys 1 to 9 index every static map here and the measurementModels map passed to
	 * updateMeasurements.
	 */
	public static int MEAS_ANGULATION_26 = 2;
	public static int MEAS_ANGULATION_36 = 3;
	public static int MEAS_ANGULATION_46 = 4;
	// distance between upper molars
	public static int MEAS_UPPER_MOLAR_DISTANCE = 5;
	// distance between lower molars
	public static int MEAS_LOWER_MOLAR_DISTANCE = 6;
	// real transversal distance upper jaw
	public static int REAL_TRANSVERSAL_DISTANCE_UPPER = 7;
	// real transversal diatance lower jaw
	public static int REAL_TRANSVERSAL_DISTANCE_LOWER = 8;
	// real transversal discrepancy (upper jaw - lower jaw)
	public static int REAL_TRANSVERSAL_DISCREPANCY = 9;

	/** Map with measurement types */
	public static final HashMap<Integer, Integer> types_ = new HashMap<Integer, Integer>();

	/** Map with measurement names */
	public static final HashMap<Integer, String> names_;

	/** Map with standard values */
	public static final HashMap<Integer, double[]> standardValues_;

	/** Map with diagnosis */
	public static final HashMap<Integer, String[]> diagnosis_;

	/** Arrays with diagnosis colors */
	private static Color[] colors1_;
	private static Color[] colors2_;
	private static Color[] colors3_;
	public static final HashMap<Integer, Color[]> colors_;

	// static initialization
	static {
		// transversal measurements types
		types_.put(MEAS_ANGULATION_16, TYPE_ANGLE);
		types_.put(MEAS_ANGULATION_26, TYPE_ANGLE);
		types_.put(MEAS_ANGULATION_36, TYPE_ANGLE);
		types_.put(MEAS_ANGULATION_46, TYPE_ANGLE);
		// The two molar distances, both real-transversal widths and the discrepancy are all
		// distance-typed; only the four molar angulations are angles.
		types_.put(MEAS_UPPER_MOLAR_DISTANCE, TYPE_DISTANCE);
		types_.put(MEAS_LOWER_MOLAR_DISTANCE, TYPE_DISTANCE);
		types_.put(REAL_TRANSVERSAL_DISTANCE_UPPER, TYPE_DISTANCE);
		types_.put(REAL_TRANSVERSAL_DISTANCE_LOWER, TYPE_DISTANCE);
		types_.put(REAL_TRANSVERSAL_DISCREPANCY, TYPE_DISTANCE);

		// transversal measurement names
		names_ = new HashMap<Integer, String>();
		names_.put(MEAS_ANGULATION_16, "Angulation 16");
		names_.put(MEAS_ANGULATION_26, "Angulation 26");
		names_.put(MEAS_ANGULATION_36, "Angulation 36");
		names_.put(MEAS_ANGULATION_46, "Angulation 46");
		names_.put(MEAS_UPPER_MOLAR_DISTANCE, "Upper molar distance");
		names_.put(MEAS_LOWER_MOLAR_DISTANCE, "Lower molar distance");
		names_.put(REAL_TRANSVERSAL_DISTANCE_UPPER, "Real transversal upper");
		names_.put(REAL_TRANSVERSAL_DISTANCE_LOWER, "Real transversal lower");
		names_.put(REAL_TRANSVERSAL_DISCREPANCY, "True transversal disrepancy");

		// standard values
		standardValues_ = new HashMap<Integer, double[]>();
		// Angulations get a two-value range, distances a three-value set centered on zero; the
		// limits used by the real-transversal formula are separate literals passed at the call
		// site, not read from this map.
		standardValues_.put(MEAS_ANGULATION_16, new double[] { 97.4, 100.61 });
		standardValues_.put(MEAS_ANGULATION_26, new double[] { 97.4, 100.61 });
		standardValues_.put(MEAS_ANGULATION_36, new double[] { 77.5, 80.51 });
		standardValues_.put(MEAS_ANGULATION_46, new double[] { 77.5, 80.51 });
		standardValues_.put(MEAS_UPPER_MOLAR_DISTANCE, new double[] { -0.1, 0, 0.1 });
		standardValues_.put(MEAS_LOWER_MOLAR_DISTANCE, new double[] { -0.1, 0, 0.1 });
		standardValues_.put(REAL_TRANSVERSAL_DISTANCE_UPPER, new double[] { -0.1, 0, 0.1 });
		standardValues_.put(REAL_TRANSVERSAL_DISTANCE_LOWER, new double[] { -0.1, 0, 0.1 });
		// The discrepancy has no standard values, so a lookup of this key returns null.
		standardValues_.put(REAL_TRANSVERSAL_DISCREPANCY, null);

		// diagnosis
		diagnosis_ = new HashMap<Integer, String[]>();
		diagnosis_.put(MEAS_ANGULATION_16, new String[] { "", "", "" });
		diagnosis_.put(MEAS_ANGULATION_26, new String[] { "", "", "" });
		diagnosis_.put(MEAS_ANGULATION_36, new String[] { "", "", "" });
		diagnosis_.put(MEAS_ANGULATION_46, new String[] { "", "", "" });
		diagnosis_.put(MEAS_UPPER_MOLAR_DISTANCE, new String[] { "", "", "" });
		diagnosis_.put(MEAS_LOWER_MOLAR_DISTANCE, new String[] { "", "", "" });
		diagnosis_.put(REAL_TRANSVERSAL_DISTANCE_UPPER, new String[] { "", "", "" });
		diagnosis_.put(REAL_TRANSVERSAL_DISTANCE_LOWER, new String[] { "", "", "" });
		diagnosis_.put(REAL_TRANSVERSAL_DISCREPANCY, new String[] { "", "", "" });

		// colors for below - normalized - above normalized
		colors1_ = new Color[] { COLOR_LIGHT_BLUE, COLOR_GREEN, COLOR_LIGHT_RED };
		colors2_ = new Color[] { COLOR_LIGHT_RED, COLOR_GREEN, COLOR_LIGHT_BLUE };
		colors3_ = new Color[] { Color.black, Color.black, Color.black };
		// The angulations of 16 and 26 use colors1_; every other ranged measurement uses colors2_,
		// which swaps red and blue; the discrepancy, with no standard range, is drawn all black
		// through colors3_.
		colors_ = new HashMap<Integer, Color[]>();
		colors_.put(MEAS_ANGULATION_16, colors1_);
		colors_.put(MEAS_ANGULATION_26, colors1_);
		colors_.put(MEAS_ANGULATION_36, colors2_);
		colors_.put(MEAS_ANGULATION_46, colors2_);
		colors_.put(MEAS_UPPER_MOLAR_DISTANCE, colors2_);
		colors_.put(MEAS_LOWER_MOLAR_DISTANCE, colors2_);
		colors_.put(REAL_TRANSVERSAL_DISTANCE_UPPER, colors2_);
		colors_.put(REAL_TRANSVERSAL_DISTANCE_LOWER, colors2_);
		colors_.put(REAL_TRANSVERSAL_DISCREPANCY, colors3_);
	}

	/**
	 * Update transversal measurements
	 * 
	 * @param controller
	 * @param measurementModels
	 */
	public static void updateMeasurements(ActionController controller, HashMap<Integer, CephAnalysisMeasurementModel> measurementModels) {
		CephContainer cephContainer = controller.getCephContainer();

		// Read once so that every landmark in this update is transformed into the same coordinate
		// frame.
		boolean includeHeadOrientation = cephContainer.getIncludeHeadOrientation();
		boolean includeSegmentTransform = cephContainer.getIncludeSegmentTransform();

		// get list of anatomic landmarks
		ArrayList<AnatomicLandmark> landmarks = controller.getAnatomicLandmarks(35);
		// With no landmark list the method returns before touching any model, so all models keep
		// their previous values.
		if (landmarks == null) {
			return;
		}

		// get landmark types needed for transversal measurements
		AnatomicLandmark rpp = null;
		AnatomicLandmark r16 = null;
		AnatomicLandmark a16 = null;
		AnatomicLandmark a46 = null;
		AnatomicLandmark r46 = null;
		AnatomicLandmark lpp = null;
		AnatomicLandmark r26 = null;
		AnatomicLandmark a26 = null;
		AnatomicLandmark a36 = null;
		AnatomicLandmark r36 = null;
		AnatomicLandmark c16 = null;
		AnatomicLandmark c26 = null;
		// Each variable keeps the last landmark of its type in the list, and landmarks of other
		// types are skipped; any type not found leaves its variable null.
		for (AnatomicLandmark landmark : landmarks) {
			if (landmark.getType() == AnatomicLandmark.Type.RPP)
				rpp = landmark;
			else if (landmark.getType() == AnatomicLandmark.Type.R16)
				r16 = landmark;
			else if (landmark.getType() == AnatomicLandmark.Type.FOSSA_16)
				a16 = landmark;
			else if (landmark.getType() == AnatomicLandmark.Type.FOSSA_46)
				a46 = landmark;
			else if (landmark.getType() == AnatomicLandmark.Type.R46)
				r46 = landmark;
			else if (landmark.getType() == AnatomicLandmark.Type.LPP)
				lpp = landmark;
			else if (landmark.getType() == AnatomicLandmark.Type.R26)
				r26 = landmark;
			else if (landmark.getType() == AnatomicLandmark.Type.FOSSA_26)
				a26 = landmark;
			else if (landmark.getType() == AnatomicLandmark.Type.FOSSA_36)
				a36 = landmark;
			else if (landmark.getType() == AnatomicLandmark.Type.R36)
				r36 = landmark;
			else if (landmark.getType() == AnatomicLandmark.Type.MESIOLINGUAL_CUSP_16)
				c16 = landmark;
			else if (landmark.getType() == AnatomicLandmark.Type.MESIOLINGUAL_CUSP_26)
				c26 = landmark;
		}

		// iterate over measurement models
		for (Integer key : measurementModels.keySet()) {
			// get model
			CephAnalysisMeasurementModel model = measurementModels.get(key);
			Point3d transformed_rpp, transformed_lpp;
			Vector3d dir_rl, dir_lr;
			// Angulations are recomputed only when both RPP and LPP exist and are defined;
			// otherwise the angulation models are neither updated nor reset and keep their old
			// values.
			if (rpp != null && !rpp.isUndefined() && lpp != null && !lpp.isUndefined()) {
				// get transformed landmarks
				transformed_lpp = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(lpp, includeHeadOrientation, includeSegmentTransform);
				transformed_rpp = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(rpp, includeHeadOrientation, includeSegmentTransform);
				// dir_rl runs from RPP to LPP and dir_lr is its reverse. For example, RPP
				// (-20,0,0) and LPP (20,0,0) give dir_rl (40,0,0) and dir_lr (-40,0,0). Teeth 16
				// and 46 are measured against dir_rl, 26 and 36 against dir_lr.
				dir_rl = new Vector3d(transformed_lpp);
				dir_rl.sub(transformed_rpp);
				dir_lr = new Vector3d(dir_rl);
				dir_lr.scale(-1);

				// key is an Integer and the constant an int, so == unboxes and compares values,
				// not references.
				if (key == MEAS_ANGULATION_16) {
					updateAngleMeasurement(cephContainer, model, r16, a16, dir_rl);
				} else if (key == MEAS_ANGULATION_26) {
					updateAngleMeasurement(cephContainer, model, r26, a26, dir_lr);
				} else if (key == MEAS_ANGULATION_36) {
					updateAngleMeasurement(cephContainer, model, r36, a36, dir_lr);
				} else if (key == MEAS_ANGULATION_46) {
					updateAngleMeasurement(cephContainer, model, r46, a46, dir_rl);
				}
			}

			// These run whatever the state of RPP and LPP. The upper distance uses the
			// mesiolingual cusps c16 and c26; the lower distance uses the fossa landmarks a46 and
			// a36, the same pair the lower real-transversal update combines with the 36 and 46
			// angulations.
			if (key == MEAS_UPPER_MOLAR_DISTANCE)
				updateMeasurement(cephContainer, model, c16, c26);
			else if (key == MEAS_LOWER_MOLAR_DISTANCE)
				updateMeasurement(cephContainer, model, a46, a36);
			else if (key == REAL_TRANSVERSAL_DISTANCE_UPPER)
				updateRealTransversalMeasurement(cephContainer, model, c16, c26, MEAS_ANGULATION_16, MEAS_ANGULATION_26, measurementModels);
			else if (key == REAL_TRANSVERSAL_DISTANCE_LOWER)
				updateRealTransversalMeasurement(cephContainer, model, a46, a36, MEAS_ANGULATION_36, MEAS_ANGULATION_46, measurementModels);
			else if (key == REAL_TRANSVERSAL_DISCREPANCY)
				updateRealTransversalDiscrepancyMeasurement(model, measurementModels);
		}
	}

	/**
	 * Update real transversal discrepancy measurement
	 * 
	 * @param model
	 * @param measurementModels
	 */
	private static void updateRealTransversalDiscrepancyMeasurement(CephAnalysisMeasurementModel model, HashMap<Integer, CephAnalysisMeasurementModel> measurementModels) {
		// Uses the values currently stored in the two real-transversal models; if either model is
		// absent, this model is left unchanged.
		CephAnalysisMeasurementModel mUpper = measurementModels.get(REAL_TRANSVERSAL_DISTANCE_UPPER);
		CephAnalysisMeasurementModel mLower = measurementModels.get(REAL_TRANSVERSAL_DISTANCE_LOWER);
		if (mUpper == null || mLower == null)
			return;

		// Upper minus lower, e.g. upper 48.0 and lower 45.5 give 2.5; no points are attached to
		// the result.
		double d = mUpper.getValue() - mLower.getValue();
		model.updateValues(null, null, null, d);
	}

	/**
	 * Update real transversal measurement
	 * 
	 * @param cephContainer
	 * @param model
	 * @param p1
	 * @param p2
	 * @param angulationOne
	 * @param angulationTwo
	 * @param measurementModels
	 */
	private static double updateRealTransversalMeasurement(CephContainer cephContainer, CephAnalysisMeasurementModel model, AnatomicLandmark p1, AnatomicLandmark p2,
			int angulationOne, int angulationTwo, HashMap<Integer, CephAnalysisMeasurementModel> measurementModels) {
		// A null landmark returns NaN without resetting the model, while an undefined one, checked
		// next, resets it.
		if (p1 == null || p2 == null) {
			return Double.NaN;
		}

		boolean includeHeadOrientation = cephContainer.getIncludeHeadOrientation();
		boolean includeSegmentTransform = cephContainer.getIncludeSegmentTransform();

		// check whether landmarks are valid
		if (p1.isUndefined() || p2.isUndefined()) {
			model.resetValues();
			return Double.NaN;
		}

		// get transformed positions
		Point3d movedPoint1 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(p1, includeHeadOrientation, includeSegmentTransform);
		Point3d movedPoint2 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(p2, includeHeadOrientation, includeSegmentTransform);

		// If either angulation model is missing, the method returns before updating, so the model
		// keeps its prior value.
		if (measurementModels.get(angulationOne) == null || measurementModels.get(angulationTwo) == null)
			return Double.NaN;

		// Despite the names, these hold the first and second angulation given, which for the lower
		// jaw are teeth 36 and 46.
		double upperValue = measurementModels.get(angulationOne).getValue();
		double lowerValue = measurementModels.get(angulationTwo).getValue();
		double d = movedPoint1.distance(movedPoint2);
		double realDistance = Double.NaN;

		// The limit pair is picked from the angulation keys; any other combination resets the
		// model. The returned value is not used by updateMeasurements.
		if (angulationOne == MEAS_ANGULATION_16 && angulationTwo == MEAS_ANGULATION_26)
			realDistance = calculateRealTrasversalDistance(upperValue, lowerValue, d, 97.4, 100.6);
		else if (angulationOne == MEAS_ANGULATION_36 && angulationTwo == MEAS_ANGULATION_46)
			realDistance = calculateRealTrasversalDistance(upperValue, lowerValue, d, 77.5, 80.5);
		else {
			model.resetValues();
			return Double.NaN;
		}

		// update measurement model
		model.updateValues(movedPoint1, movedPoint2, null, realDistance);

		// return value
		return realDistance;
	}

	/**
	 * Adds a correction for each angulation: below limitOne it adds (limitOne - a) / 3, above
	 * limitTwo it adds the negative (limitTwo - a) / 3, and inside the range it adds nothing. With
	 * limits 97.4 and 100.6 and distance 50, angulations 91.4 and 99 give 50 + 2 + 0 = 52, while
	 * 94.4 and 103.6 give 50 + 1 - 1 = 50. A NaN angulation fails every comparison and adds
	 * nothing.
	 */
	public static double calculateRealTrasversalDistance(double angulationOne, double angulationTwo, double distance, double limitOne, double limitTwo) {
		double expansionOne = 0;
		double expansionTwo = 0;

		if (angulationOne < limitOne)
			expansionOne = (limitOne - angulationOne) / 3;

		// With limitOne below limitTwo, as at both call sites, at most one of each pair of tests
		// can fire.
		if (angulationOne > limitTwo)
			expansionOne = (limitTwo - angulationOne) / 3;

		if (angulationTwo < limitOne)
			expansionTwo = (limitOne - angulationTwo) / 3;

		if (angulationTwo > limitTwo)
			expansionTwo = (limitTwo - angulationTwo) / 3;

		return distance + expansionOne + expansionTwo;
	}

	/**
	 * Update angle measurement
	 * 
	 * @param cephContainer
	 * @param model
	 * @param p1
	 * @param p2
	 * @param dir
	 */
	private static void updateAngleMeasurement(CephContainer cephContainer, CephAnalysisMeasurementModel model, AnatomicLandmark p1, AnatomicLandmark p2, Vector3d dir) {
		// Any missing or undefined landmark resets the model so no stale angle remains.
		if (p1 == null || p1.isUndefined() || p2 == null || p2.isUndefined()) {
			model.resetValues();
			return;
		}

		boolean includeHeadOrientation = cephContainer.getIncludeHeadOrientation();
		boolean includeSegmentTransform = cephContainer.getIncludeSegmentTransform();

		// get transformed positions
		Point3d transformed_p1 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(p1, includeHeadOrientation, includeSegmentTransform);
		Point3d transformed_p2 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(p2, includeHeadOrientation, includeSegmentTransform);

		// calculate angle
		Vector3d dir2 = new Vector3d(transformed_p2);
		dir2.sub(transformed_p1);
		double angle = Math.toDegrees(dir2.angle(dir));

		// create moved point3
		Point3d p3 = new Point3d(transformed_p1);
		p3.add(dir);

		// update model
		model.updateValues(transformed_p2, transformed_p1, p3, angle);
	}

	/**
	 * Update all ceph point related objects
	 * 
	 * @param newLandmark
	 * @param landmarks
	 * @param container
	 */
	public static void updateCephPointRelatedObjects(AnatomicLandmark newLandmark, ArrayList<AnatomicLandmark> landmarks, CephContainer container) {
		container.updateCephAnalysisMeasurements();
		container.updateCephAnalysisPlanes();
		container.updateAnalysisRowPanels();
		container.updateCephAnalysisInRendering();
	}

}
