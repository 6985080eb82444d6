/*
 * Holds the reference tables for a cephalometric analysis and the two static routines that compute
 * it from anatomic landmarks. updateCephPointRelatedObjects builds the analysis planes from
 * landmarks, stores each with updatePlane, and then asks the container to refresh measurements,
 * planes, row panels and rendering. updateMeasurements reads the landmarks and the planes stored
 * under the same PlaneModel type keys. It fills one CephAnalysisMeasurementModel per measurement
 * id, then derives left-minus-right differences and three angles from those results. Every
 * measurement id indexes the type, name, standard, diagnosis and colour maps in parallel.
 */
package torrotor.ceph;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.panoramic.ActionController;
import torrotor.surgery.PlaneModel;
import torrotor.surgery.SurgeryMath;

import sellemex.types.AnatomicLandmark;

/**
 * Only static members are declared here: lookup tables keyed by measurement id, plus static
 * methods that take all their state (controller, container, models) as arguments.
 */
@SuppressWarnings("unused")
public abstract class CephAnalysisPerrotti extends CephAnalysis {
	/**
	 * Measurement ids, unique from 1 to 21, used as keys in every map below and in the measurement
	 * model map. They are plain ints, so the Integer keys in updateMeasurements are unboxed and
	 * compared by value with ==.
	 */
	public static int MEAS_SUPERIOR_VERTICAL_DIMENSION = 1;
	public static int MEAS_INFERIOR_VERTICAL_DIMENSION = 2;
	public static int MEAS_TOTAL_VERTICAL_DIMENSION = 3;
	public static int MEAS_MAXILLARY_POSITION = 4;
	public static int MEAS_MANDIBULAR_POSITION = 5;
	public static int MEAS_INTERMAXILLARY_RATIO = 6;
	public static int MEAS_VERTICALITY_LEFT = 7;
	public static int MEAS_VERTICALITY_RIGHT = 8;
	public static int MEAS_MANDIBLE_LEFT = 9;
	public static int MEAS_MANDIBLE_RIGHT = 10;
	public static int MEAS_EMIMANDIBULAR_LENGTH_LEFT = 11;
	public static int MEAS_EMIMANDIBULAR_LENGTH_RIGHT = 12;
	public static int MEAS_MAXILLA_HEIGHT_LEFT = 13;
	public static int MEAS_MAXILLA_HEIGHT_RIGHT = 14;
	public static int MEAS_VERTICALITY = 15;
	public static int MEAS_MANDIBLE_HEIGHT = 16;
	public static int MEAS_EMIMANDIBULAR_LENGTH = 17;
	public static int MEAS_MAXILLA_HEIGHT = 18;
	public static int MEAS_INCISAL_UPPER_AXIS = 19;
	public static int MEAS_INCISAL_LOWER_AXIS = 20;
	public static int MEAS_MANDIBULAR_GROWTH_DIRECTION = 21;
	
	/**
	 * Marks each id as a distance or an angle; only the two incisal axes and the mandibular growth
	 * direction are angles. The intermaxillary ratio counts as a distance because it is the
	 * difference of two distances.
	 */
	public static final HashMap<Integer, Integer> types_ = new HashMap<Integer, Integer>();
	static {
		types_.put(MEAS_SUPERIOR_VERTICAL_DIMENSION, TYPE_DISTANCE);
		types_.put(MEAS_INFERIOR_VERTICAL_DIMENSION, TYPE_DISTANCE);
		types_.put(MEAS_TOTAL_VERTICAL_DIMENSION, TYPE_DISTANCE);
		types_.put(MEAS_MAXILLARY_POSITION, TYPE_DISTANCE);
		types_.put(MEAS_MANDIBULAR_POSITION, TYPE_DISTANCE);
		types_.put(MEAS_INTERMAXILLARY_RATIO, TYPE_DISTANCE);
		types_.put(MEAS_VERTICALITY_LEFT, TYPE_DISTANCE);
		types_.put(MEAS_VERTICALITY_RIGHT, TYPE_DISTANCE);
		types_.put(MEAS_MANDIBLE_LEFT, TYPE_DISTANCE);
		types_.put(MEAS_MANDIBLE_RIGHT, TYPE_DISTANCE);
		types_.put(MEAS_EMIMANDIBULAR_LENGTH_LEFT, TYPE_DISTANCE);
		types_.put(MEAS_EMIMANDIBULAR_LENGTH_RIGHT, TYPE_DISTANCE);
		types_.put(MEAS_MAXILLA_HEIGHT_LEFT, TYPE_DISTANCE);
		types_.put(MEAS_MAXILLA_HEIGHT_RIGHT, TYPE_DISTANCE);
		types_.put(MEAS_VERTICALITY, TYPE_DISTANCE);
		types_.put(MEAS_MANDIBLE_HEIGHT, TYPE_DISTANCE);
		types_.put(MEAS_EMIMANDIBULAR_LENGTH, TYPE_DISTANCE);
		types_.put(MEAS_MAXILLA_HEIGHT, TYPE_DISTANCE);
		types_.put(MEAS_INCISAL_UPPER_AXIS, TYPE_ANGLE);
		types_.put(MEAS_INCISAL_LOWER_AXIS, TYPE_ANGLE);
		types_.put(MEAS_MANDIBULAR_GROWTH_DIRECTION, TYPE_ANGLE);
	}
	
	/**
	 * Display labels, each beginning with the abbreviation of the measurement in parentheses.
	 */
	public static final HashMap<Integer, String> names_ = new HashMap<Integer, String>();
	static {
		names_.put(MEAS_SUPERIOR_VERTICAL_DIMENSION, "(S) Superior vertical dimension");
		names_.put(MEAS_INFERIOR_VERTICAL_DIMENSION, "(I) Inferior vertical dimension");
		names_.put(MEAS_TOTAL_VERTICAL_DIMENSION, "(T) Total vertical dimension");
		names_.put(MEAS_MAXILLARY_POSITION, "(MX) Maxillary position");
		names_.put(MEAS_MANDIBULAR_POSITION, "(MB) Mandibular position");
		names_.put(MEAS_INTERMAXILLARY_RATIO, "(IR) Intermaxillary ratio");
		names_.put(MEAS_VERTICALITY_LEFT, "(VertL) Verticality, left");
		names_.put(MEAS_VERTICALITY_RIGHT, "(VertR) Verticality, right");
		names_.put(MEAS_MANDIBLE_LEFT, "(MbHL) Mandibular height, left");
		names_.put(MEAS_MANDIBLE_RIGHT, "(MbHR) Mandibular height, right");
		names_.put(MEAS_EMIMANDIBULAR_LENGTH_LEFT, "(EbL) Emimandibular boby, left");
		names_.put(MEAS_EMIMANDIBULAR_LENGTH_RIGHT, "(EbR) Emimandibular boby, right");
		names_.put(MEAS_MAXILLA_HEIGHT_LEFT, "(MxHL) Maxillary height, left");
		names_.put(MEAS_MAXILLA_HEIGHT_RIGHT, "(MxHR) Maxillary height, right");
		names_.put(MEAS_VERTICALITY, "(Vert) Verticality");
		names_.put(MEAS_MANDIBLE_HEIGHT, "(MbH) Mandibular height");
		names_.put(MEAS_EMIMANDIBULAR_LENGTH, "(Eb) Emimandibular boby");
		names_.put(MEAS_MAXILLA_HEIGHT, "(MxH) Maxillary height");
		names_.put(MEAS_INCISAL_UPPER_AXIS, "(IUA) Incisal upper axis");
		names_.put(MEAS_INCISAL_LOWER_AXIS, "(ILA) Incisal lower axis");
		names_.put(MEAS_MANDIBULAR_GROWTH_DIRECTION, "(MGD) Mandibular growth direction");
	}
	
	/**
	 * Thresholds per id, in ascending order. Only the ids that get a diagnosis have an entry; the
	 * per-side ids (left and right verticality, heights and lengths) have none. Each array holds
	 * exactly one value fewer than the matching diagnosis_ and colors_ arrays, so n thresholds
	 * bound n+1 bands. For example, the superior vertical dimension has 6 thresholds and 7 labels;
	 * "Medium" is the fourth label, sitting between 47.69 and 50.61, and pairs with COLOR_GREEN.
	 * Keep that count relation when editing.
	 */
	public static final HashMap<Integer, double[]> standardFemale_ = new HashMap<Integer, double[]>();
	static {
		standardFemale_.put(MEAS_SUPERIOR_VERTICAL_DIMENSION, new double[] {43.31, 46.21, 47.69, 50.61, 52.01, 55.0});
		standardFemale_.put(MEAS_INFERIOR_VERTICAL_DIMENSION, new double[] {50.31, 55.81, 58.51, 63.98, 66.7, 72.1});
		standardFemale_.put(MEAS_TOTAL_VERTICAL_DIMENSION, new double[] {97.3, 103.81, 107.01, 113.51, 116.81, 123.31});
		standardFemale_.put(MEAS_MAXILLARY_POSITION, new double[] {3.2, 4.0, 6.0});
		standardFemale_.put(MEAS_MANDIBULAR_POSITION, new double[] {0.6, 3.2, 5.0});
		standardFemale_.put(MEAS_INTERMAXILLARY_RATIO, new double[] {-1.5, 2.6});
		standardFemale_.put(MEAS_VERTICALITY, new double[] {-3.0, 3.0});
		standardFemale_.put(MEAS_MANDIBLE_HEIGHT, new double[] {-3.0, 3.0});
		standardFemale_.put(MEAS_MAXILLA_HEIGHT, new double[] {-3.0, 3.0});
		standardFemale_.put(MEAS_INCISAL_UPPER_AXIS, new double[] {55.0, 77.0});
		standardFemale_.put(MEAS_INCISAL_LOWER_AXIS, new double[] {85.0, 95.0});
		standardFemale_.put(MEAS_MANDIBULAR_GROWTH_DIRECTION, new double[] {120.0});
	}
	
	/**
	 * Same keys and array lengths as standardFemale_. Only the superior, inferior and total
	 * vertical dimension rows differ; every other row is identical to the female table.
	 */
	public static final HashMap<Integer, double[]> standardMale_ = new HashMap<Integer, double[]>();
	static {
		standardMale_.put(MEAS_SUPERIOR_VERTICAL_DIMENSION, new double[] {43.41, 47.54, 49.6, 53.71, 55.78, 59.81});
		standardMale_.put(MEAS_INFERIOR_VERTICAL_DIMENSION, new double[] {54.8, 61.6, 65.00, 71.76, 75.15, 81.94});
		standardMale_.put(MEAS_TOTAL_VERTICAL_DIMENSION, new double[] {106.13, 113.08, 116.55, 123.5, 126.96, 133.9});
		standardMale_.put(MEAS_MAXILLARY_POSITION, new double[] {3.2, 4.0, 6.0});
		standardMale_.put(MEAS_MANDIBULAR_POSITION, new double[] {0.6, 3.2, 5.0});
		standardMale_.put(MEAS_INTERMAXILLARY_RATIO, new double[] {-1.5, 2.6});
		standardMale_.put(MEAS_VERTICALITY, new double[] {-3.0, 3.0});
		standardMale_.put(MEAS_MANDIBLE_HEIGHT, new double[] {-3.0, 3.0});
		standardMale_.put(MEAS_MAXILLA_HEIGHT, new double[] {-3.0, 3.0});
		standardMale_.put(MEAS_INCISAL_UPPER_AXIS, new double[] {55.0, 77.0});
		standardMale_.put(MEAS_INCISAL_LOWER_AXIS, new double[] {85.0, 95.0});
		standardMale_.put(MEAS_MANDIBULAR_GROWTH_DIRECTION, new double[] {120.0});
	}
	
	/**
	 * Labels listed in the same band order as the thresholds. The mandibular position labels run
	 * in the opposite direction to the maxillary ones, with Class III first instead of Class II.
	 */
	public static final HashMap<Integer, String[]> diagnosis_ = new HashMap<Integer, String[]>();
	static {
		diagnosis_.put(MEAS_SUPERIOR_VERTICAL_DIMENSION, new String[] {"Short++", "Short+", "Borderline", "Medium", "Borderline", "Long-", "Long--"});
		diagnosis_.put(MEAS_INFERIOR_VERTICAL_DIMENSION, new String[] {"Short++", "Short+", "Borderline", "Medium", "Borderline", "Long-", "Long--"});
		diagnosis_.put(MEAS_TOTAL_VERTICAL_DIMENSION, new String[] {"Short++", "Short+", "Borderline", "Medium", "Borderline", "Long-", "Long--"});
		diagnosis_.put(MEAS_MAXILLARY_POSITION, new String[] {"Class II", "Intermediate", "Mixed", "Class III"});
		diagnosis_.put(MEAS_MANDIBULAR_POSITION, new String[] {"Class III", "Intermediate", "Balanced", "Class II"});
		diagnosis_.put(MEAS_INTERMAXILLARY_RATIO, new String[] {"Class II", "Balanced", "Class III"});
		diagnosis_.put(MEAS_VERTICALITY, new String[] {"Asymmetric", "Symmetric", "Asymmetric"});
		diagnosis_.put(MEAS_MANDIBLE_HEIGHT, new String[] {"Asymmetric", "Symmetric", "Asymmetric"});
		diagnosis_.put(MEAS_MAXILLA_HEIGHT, new String[] {"Asymmetric", "Symmetric", "Asymmetric"});
		diagnosis_.put(MEAS_INCISAL_UPPER_AXIS, new String[] {"", "Normal", ""});
		diagnosis_.put(MEAS_INCISAL_LOWER_AXIS, new String[] {"", "Normal", ""});
		diagnosis_.put(MEAS_MANDIBULAR_GROWTH_DIRECTION, new String[] {"Anterotation", "Postrotation"});
	}
	
	/**
	 * Shared arrays: one instance serves several ids through colors_, so changing an element here
	 * recolours every measurement that uses it. colors7_ is symmetric around GREEN, with YELLOW
	 * for both borderline bands.
	 */
	private static Color[] colors7_ = { COLOR_BLUE, COLOR_LIGHT_BLUE, COLOR_YELLOW, COLOR_GREEN, COLOR_YELLOW, COLOR_LIGHT_RED, COLOR_RED };
	private static Color[] colors4_1 = { COLOR_LIGHT_BLUE, COLOR_YELLOW, COLOR_GREEN, COLOR_LIGHT_RED };
	/**
	 * This is colors4_1 with its first and last entries swapped. Because the mandibular position
	 * labels are also reversed, Class II maps to COLOR_LIGHT_BLUE and Class III to COLOR_LIGHT_RED
	 * for both position measurements.
	 */
	private static Color[] colors4_2_ = { COLOR_LIGHT_RED, COLOR_YELLOW, COLOR_GREEN, COLOR_LIGHT_BLUE };
	private static Color[] colors3_ = { COLOR_LIGHT_BLUE, COLOR_GREEN, COLOR_LIGHT_RED };
	private static Color[] colors2_ = { COLOR_LIGHT_BLUE, COLOR_LIGHT_RED };
	
	/**
	 * Holds the same keys as diagnosis_, with array lengths equal to the label counts (7, 4, 4, 3,
	 * …, 2).
	 */
	public static final HashMap<Integer, Color[]> colors_ = new HashMap<Integer, Color[]>();
	static {
		colors_.put(MEAS_SUPERIOR_VERTICAL_DIMENSION, colors7_);
		colors_.put(MEAS_INFERIOR_VERTICAL_DIMENSION, colors7_);
		colors_.put(MEAS_TOTAL_VERTICAL_DIMENSION, colors7_);
		colors_.put(MEAS_MAXILLARY_POSITION, colors4_1);
		colors_.put(MEAS_MANDIBULAR_POSITION, colors4_2_);
		colors_.put(MEAS_INTERMAXILLARY_RATIO, colors3_);
		colors_.put(MEAS_VERTICALITY, colors3_);
		colors_.put(MEAS_MANDIBLE_HEIGHT, colors3_);
		colors_.put(MEAS_MAXILLA_HEIGHT, colors3_);
		colors_.put(MEAS_INCISAL_UPPER_AXIS, colors3_);
		colors_.put(MEAS_INCISAL_LOWER_AXIS, colors3_);
		colors_.put(MEAS_MANDIBULAR_GROWTH_DIRECTION, colors2_);
	}

	/**
	 * Recomputes every model in measurementModels from the current landmarks and planes. Each
	 * plane-based or point-to-point value is computed first through the inherited
	 * updateMeasurement overloads. The composite differences and the three angles follow once the
	 * loop has finished. The map must hold models for the composite and angle ids, because those
	 * are fetched after the loop and used without a null check.
	 */
	public static void updateMeasurements(ActionController controller, HashMap<Integer, CephAnalysisMeasurementModel> measurementModels) {
		CephContainer cephContainer = controller.getCephContainer();
		// Both flags are read once and passed to every coordinate transform below, so all derived
		// points share one coordinate frame.
		boolean includeHeadOrientation = cephContainer.getIncludeHeadOrientation();
		boolean includeSegmentTransform = cephContainer.getIncludeSegmentTransform();
		ArrayList<AnatomicLandmark> landmarks = controller.getAnatomicLandmarks(29);
		HashMap<Integer, PlaneModel> planes = controller.getCephAnalysisPlanes();
		// If there are no planes or no landmarks, the method returns without touching any model,
		// so the models keep their previous values.
		if (planes == null || landmarks == null) return;
		
		// Each local stays null when no landmark of that type is present. Null and undefined
		// landmarks are passed on as they are to updateMeasurement, while the incisor code checks
		// for both explicitly.
		AnatomicLandmark ans = null;
		AnatomicLandmark menton = null;
		AnatomicLandmark nasion = null;
		AnatomicLandmark a = null;
		AnatomicLandmark pogonion = null;
		AnatomicLandmark gonionL = null;
		AnatomicLandmark gonionR = null;
		AnatomicLandmark coL = null;
		AnatomicLandmark coR = null;
		AnatomicLandmark crestalL = null;
		AnatomicLandmark crestalR = null;
		AnatomicLandmark gnathion = null;
		
		// incisor angles
		AnatomicLandmark lowerApexL = null;
		AnatomicLandmark lowerEdgeL = null;
		AnatomicLandmark upperApexL = null;
		AnatomicLandmark upperEdgeL = null;
		AnatomicLandmark lowerApexR = null;
		AnatomicLandmark lowerEdgeR = null;
		AnatomicLandmark upperApexR = null;
		AnatomicLandmark upperEdgeR = null;
		
		// Single linear scan. Landmarks of types not listed are ignored, and if a type occurs
		// twice the later landmark wins.
		for (AnatomicLandmark landmark : landmarks) {
			if (landmark.getType() == AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE) {
				ans = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.MENTON) {
				menton = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.NASION) {
				nasion = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.A) {
				a = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.POGONION) {
				pogonion = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.LEFT_GONION) {
				gonionL = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.RIGHT_GONION) {
				gonionR = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.CONDYLION_LEFT) {
				coL = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.CONDYLION_RIGHT) {
				coR = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.UPPER_MOLAR_CRESTAL_LEFT) {
				crestalL = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.UPPER_MOLAR_CRESTAL_RIGHT) {
				crestalR = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.GNATHION) {
				gnathion = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.LOWER_INCISOR_APEX_LEFT) {
				lowerApexL = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.LOWER_INCISOR_EDGE_LEFT) {
				lowerEdgeL = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.UPPER_INCISOR_APEX_LEFT) {
				upperApexL = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.UPPER_INCISOR_EDGE_LEFT) {
				upperEdgeL = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.LOWER_INCISOR_APEX_RIGHT) {
				lowerApexR = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.LOWER_INCISOR_EDGE_RIGHT) {
				lowerEdgeR = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.UPPER_INCISOR_APEX_RIGHT) {
				upperApexR = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.UPPER_INCISOR_EDGE_RIGHT) {
				upperEdgeR = landmark;
			}
		}
	
		
		// NaN marks "not measured". A composite value is computed only when both of its inputs
		// were replaced by real numbers during the loop.
		double d_MX = Double.NaN;
		double d_MB = Double.NaN;
		double d_PH = Double.NaN;
		double d_T = Double.NaN;
		double d_verticality_L = Double.NaN;
		double d_verticality_R = Double.NaN;
		double d_maxilla_height_L = Double.NaN;
		double d_maxilla_height_R = Double.NaN;
		double d_mandible_height_L = Double.NaN;
		double d_mandible_height_R = Double.NaN;
		double d_emimandibular_length_L = Double.NaN;
		double d_emimandibular_length_R = Double.NaN;
		
		// Map iteration order does not matter: each branch touches only its own model and local,
		// and all combinations happen after the loop. Keys for composite and angle ids match no
		// branch here and are filled later.
		for (Integer key : measurementModels.keySet()) {
			CephAnalysisMeasurementModel model = measurementModels.get(key);
			if (key == MEAS_SUPERIOR_VERTICAL_DIMENSION) {
				updateMeasurement(cephContainer, model, ans,
						planes.get(PlaneModel.TYPE_PERROTTI_PLANE_SUPERIOR_FACIAL),
						false);
			} else if (key == MEAS_INFERIOR_VERTICAL_DIMENSION) {
				updateMeasurement(cephContainer, model, menton,
						planes.get(PlaneModel.TYPE_PERROTTI_PLANE_ANTERIOR_NASAL_SPINE),
						false);
			} else if (key == MEAS_TOTAL_VERTICAL_DIMENSION) {
				d_T = updateMeasurement(cephContainer, model, nasion,
						planes.get(PlaneModel.TYPE_PERROTTI_PLANE_MENTAL),
						false);
			} else if (key == MEAS_MAXILLARY_POSITION) {
				// Only the two anterior facial plane measurements (MX and MB) pass true as the
				// last argument; their results are subtracted below to form the intermaxillary
				// ratio.
				d_MX = updateMeasurement(cephContainer, model, a,
						planes.get(PlaneModel.TYPE_PERROTTI_PLANE_ANTERIOR_FACIAL),
						true);
			} else if (key == MEAS_MANDIBULAR_POSITION) {
				d_MB = updateMeasurement(cephContainer, model, pogonion,
						planes.get(PlaneModel.TYPE_PERROTTI_PLANE_ANTERIOR_FACIAL),
						true);
			} else if (key == MEAS_VERTICALITY_LEFT) {
				d_verticality_L = updateMeasurement(cephContainer, model, gonionL,
						planes.get(PlaneModel.TYPE_PERROTTI_PLANE_SUPERIOR_FACIAL),
						false);
			} else if (key == MEAS_VERTICALITY_RIGHT) {
				d_verticality_R = updateMeasurement(cephContainer, model, gonionR,
						planes.get(PlaneModel.TYPE_PERROTTI_PLANE_SUPERIOR_FACIAL),
						false);
			} else if (key == MEAS_MANDIBLE_LEFT) {
				// The two-landmark overload measures from one landmark to another instead of to a
				// plane.
				d_mandible_height_L = updateMeasurement(cephContainer, model, coL, gonionL);
			} else if (key == MEAS_MANDIBLE_RIGHT) {
				d_mandible_height_R = updateMeasurement(cephContainer, model, coR, gonionR);
			} else if (key == MEAS_MAXILLA_HEIGHT_LEFT) {
				d_maxilla_height_L = updateMeasurement(cephContainer, model, crestalL,
						planes.get(PlaneModel.TYPE_PERROTTI_PLANE_MAXILLARY),
						false);
			} else if (key == MEAS_MAXILLA_HEIGHT_RIGHT) {
				d_maxilla_height_R = updateMeasurement(cephContainer, model, crestalR,
						planes.get(PlaneModel.TYPE_PERROTTI_PLANE_MAXILLARY),
						false);
			} else if (key == MEAS_EMIMANDIBULAR_LENGTH_LEFT) {
				d_emimandibular_length_L = updateMeasurement(cephContainer, model, gnathion, gonionL);
			} else if (key == MEAS_EMIMANDIBULAR_LENGTH_RIGHT) {
				d_emimandibular_length_R = updateMeasurement(cephContainer, model, gnathion, gonionR);
			}
		}
		
		// Verticality is the left value minus the right value; for example, 52.4 and 50.1 give
		// 2.3. Null is passed for the three point arguments, so the model receives only the
		// number. If either side is missing, the model is reset instead.
		if (!Double.isNaN(d_verticality_L) && !Double.isNaN(d_verticality_R)) {
			double diff = d_verticality_L - d_verticality_R;
			CephAnalysisMeasurementModel model = measurementModels.get(MEAS_VERTICALITY);
			model.updateValues(null, null, null, diff);
		} else {
			measurementModels.get(MEAS_VERTICALITY).resetValues();
		}
		
		if (!Double.isNaN(d_maxilla_height_L) && !Double.isNaN(d_maxilla_height_R)) {
			double diff = d_maxilla_height_L - d_maxilla_height_R;
			CephAnalysisMeasurementModel model = measurementModels.get(MEAS_MAXILLA_HEIGHT);
			model.updateValues(null, null, null, diff);
		} else {
			measurementModels.get(MEAS_MAXILLA_HEIGHT).resetValues();
		}
		
		if (!Double.isNaN(d_emimandibular_length_L) && !Double.isNaN(d_emimandibular_length_R)) {
			double diff = d_emimandibular_length_L - d_emimandibular_length_R;
			CephAnalysisMeasurementModel model = measurementModels.get(MEAS_EMIMANDIBULAR_LENGTH);
			model.updateValues(null, null, null, diff);
		} else {
			measurementModels.get(MEAS_EMIMANDIBULAR_LENGTH).resetValues();
		}

		// Mandibular height combines the MEAS_MANDIBLE_LEFT and MEAS_MANDIBLE_RIGHT results
		// (condylion to gonion per side).
		if (!Double.isNaN(d_mandible_height_L) && !Double.isNaN(d_mandible_height_R)) {
			double diff = d_mandible_height_L - d_mandible_height_R;
			CephAnalysisMeasurementModel model = measurementModels.get(MEAS_MANDIBLE_HEIGHT);
			model.updateValues(null, null, null, diff);
		} else {
			measurementModels.get(MEAS_MANDIBLE_HEIGHT).resetValues();
		}
		
		// The ratio is MX minus MB; for example, 4.0 and 3.2 give 0.8, which lies between the
		// thresholds -1.5 and 2.6.
		if (!Double.isNaN(d_MX) && !Double.isNaN(d_MB)) {
			double diff_MX_MB = d_MX - d_MB;
			CephAnalysisMeasurementModel model = measurementModels.get(MEAS_INTERMAXILLARY_RATIO);
			model.updateValues(null, null, null, diff_MX_MB);
		} else {
			measurementModels.get(MEAS_INTERMAXILLARY_RATIO).resetValues();

		}
		

		// mandibular growth direction
		PlaneModel mentalPlane = planes.get(PlaneModel.TYPE_PERROTTI_PLANE_MENTAL);
		// The angle compares half of each plane's corner 0 to corner 2 diagonal. Corners 0, 1 and
		// 3 are used elsewhere to get a plane normal, so corner 2 is the one opposite corner 0.
		PlaneModel mandibularPlane = planes.get(PlaneModel.TYPE_PERROTTI_PLANE_MANDIBULAR);
		if (mentalPlane != null && mandibularPlane != null) {
			// Half the diagonal added to corner 0 gives p1, the centre of the mandibular plane and
			// the vertex handed to the model.
			Vector3d dirMandibularPlane = new Vector3d(mandibularPlane.getCorners()[2]);
			dirMandibularPlane.sub(mandibularPlane.getCorners()[0]);
			dirMandibularPlane.scale(0.5);
			Point3d p1 = new Point3d(mandibularPlane.getCorners()[0]);
			p1.add(dirMandibularPlane);

			Vector3d dirMentalPlane = new Vector3d(mentalPlane.getCorners()[0]);
			dirMentalPlane.sub(mentalPlane.getCorners()[2]); // flip for counter clockwise
			dirMentalPlane.scale(0.5);
			// p2 is the end of the mental plane direction drawn from the same vertex p1, so both
			// legs of the drawn angle start at the mandibular plane centre.
			Point3d p2 = new Point3d(p1);
			p2.add(dirMentalPlane);

			// Vector3d.angle returns a value from 0 to π with no sign, so the result is always
			// between 0 and 180 degrees. Reversing the mental vector turns an angle θ into 180 −
			// θ.
			double mandibularTilt = dirMandibularPlane.angle(dirMentalPlane);
			// Converts radians to degrees; for example, π/2 becomes 90.
			mandibularTilt = (mandibularTilt/Math.PI)*180;

			CephAnalysisMeasurementModel model = measurementModels.get(MEAS_MANDIBULAR_GROWTH_DIRECTION);
			// The three points are the end of the mental leg, the vertex p1, and mandibular corner
			// 2 as the end of the other leg.
			model.updateValues(p2, p1, new Point3d(mandibularPlane.getCorners()[2]), mandibularTilt);
			
		} else {
			measurementModels.get(MEAS_MANDIBULAR_GROWTH_DIRECTION).resetValues();
		}

		
		// upper incisal angle
		PlaneModel maxillaryPlane = planes.get(PlaneModel.TYPE_PERROTTI_PLANE_MAXILLARY);
		// All four incisor landmarks must exist and be defined, and the maxillary plane must be
		// present; otherwise the model is reset.
		if (upperApexL != null && !upperApexL.isUndefined() && upperEdgeL != null && !upperEdgeL.isUndefined()
				&& upperApexR != null && !upperApexR.isUndefined() && upperEdgeR != null && !upperEdgeR.isUndefined()
				&& maxillaryPlane != null) {
			Point3d upperEdgeL_InHeadOrientation =	cephContainer.getTransformedCoordinatesOfAnatomicLandmark(
					upperEdgeL,
					includeHeadOrientation,
					includeSegmentTransform);
			Point3d upperEdgeR_InHeadOrientation =	cephContainer.getTransformedCoordinatesOfAnatomicLandmark(
					upperEdgeR,
					includeHeadOrientation,
					includeSegmentTransform);
			Vector3d dirEdge = new Vector3d(upperEdgeL_InHeadOrientation);
			dirEdge.sub(upperEdgeR_InHeadOrientation);
			dirEdge.scale(0.5);
			// Adding half of the L − R difference to the right point gives the midpoint of the two
			// incisal edges. The apex midpoint below is built the same way.
			Point3d upperEdgeM = new Point3d(upperEdgeR_InHeadOrientation);
			upperEdgeM.add(dirEdge);
			
			Point3d upperApexL_InHeadOrientation =	cephContainer.getTransformedCoordinatesOfAnatomicLandmark(
					upperApexL,
					includeHeadOrientation,
					includeSegmentTransform);
			Point3d upperApexR_InHeadOrientation =	cephContainer.getTransformedCoordinatesOfAnatomicLandmark(
					upperApexR,
					includeHeadOrientation,
					includeSegmentTransform);
			Vector3d dirApex = new Vector3d(upperApexL_InHeadOrientation);
			dirApex.sub(upperApexR_InHeadOrientation);
			dirApex.scale(0.5);
			Point3d upperApexM = new Point3d(upperApexR_InHeadOrientation);
			upperApexM.add(dirApex);
			// Copying x from the edge midpoint leaves v1 with no x component. The axis is
			// therefore projected onto the constant-x plane through the edge midpoint. For
			// example, an edge midpoint (2,10,5) and apex midpoint (3,8,20) give v1 = (0,2,-15).
			upperApexM.x = upperEdgeM.x;
			
			Vector3d v1 = new Vector3d(upperEdgeM);
			v1.sub(upperApexM);
			// Intersection between plane and line
			Vector3d n = SurgeryMath.getPlaneNormal(maxillaryPlane.getCorners()[0], maxillaryPlane.getCorners()[1], maxillaryPlane.getCorners()[3]);
			Point3d p = SurgeryMath.getIntersectioOfPlaneAndLine(n, maxillaryPlane.getCorners()[0], v1, new Vector3d(upperEdgeM));

			// v2 points from corner 2 toward corner 0, at 0.2 of the diagonal length. The negative
			// sign decides which of θ and 180 − θ is measured. The 0.2 factor only sets how far p3
			// lies from p and does not change the angle.
			Vector3d v2 = new Vector3d(maxillaryPlane.getCorners()[2]);
			v2.sub(maxillaryPlane.getCorners()[0]);
			v2.scale(-0.2);
			double upper_incisal_angle = v2.angle(v1);
			upper_incisal_angle = (upper_incisal_angle/Math.PI)*180;

			Point3d p3 = new Point3d(p);
			p3.add(v2);
			
			CephAnalysisMeasurementModel model = measurementModels.get(MEAS_INCISAL_UPPER_AXIS);
			// The model receives the edge midpoint, the plane intersection and p3 as the two legs
			// and vertex, plus the angle in degrees.
			model.updateValues(upperEdgeM, p, p3, upper_incisal_angle);
		} else {
			measurementModels.get(MEAS_INCISAL_UPPER_AXIS).resetValues();
		}
		

		// lower incisal angle
		if (lowerApexL != null && !lowerApexL.isUndefined() && lowerEdgeL != null && !lowerEdgeL.isUndefined()
				&& lowerApexR != null && !lowerApexR.isUndefined() && lowerEdgeR != null && !lowerEdgeR.isUndefined()
				&& mandibularPlane != null) {
			Point3d lowerEdgeL_InHeadOrientation =	cephContainer.getTransformedCoordinatesOfAnatomicLandmark(
					lowerEdgeL,
					includeHeadOrientation,
					includeSegmentTransform);
			Point3d lowerEdgeR_InHeadOrientation =	cephContainer.getTransformedCoordinatesOfAnatomicLandmark(
					lowerEdgeR,
					includeHeadOrientation,
					includeSegmentTransform);
			Vector3d dirEdge = new Vector3d(lowerEdgeL_InHeadOrientation);
			dirEdge.sub(lowerEdgeR_InHeadOrientation);
			dirEdge.scale(0.5);
			Point3d lowerEdgeM = new Point3d(lowerEdgeR_InHeadOrientation);
			lowerEdgeM.add(dirEdge);
			
			Point3d lowerApexL_InHeadOrientation =	cephContainer.getTransformedCoordinatesOfAnatomicLandmark(
					lowerApexL,
					includeHeadOrientation,
					includeSegmentTransform);
			Point3d lowerApexR_InHeadOrientation =	cephContainer.getTransformedCoordinatesOfAnatomicLandmark(
					lowerApexR,
					includeHeadOrientation,
					includeSegmentTransform);
			Vector3d dirApex = new Vector3d(lowerApexL_InHeadOrientation);
			dirApex.sub(lowerApexR_InHeadOrientation);
			dirApex.scale(0.5);
			Point3d lowerApexM = new Point3d(lowerApexR_InHeadOrientation);
			lowerApexM.add(dirApex);
			// As for the upper incisor, the apex midpoint takes the edge midpoint's x, so v1 lies
			// in a constant-x plane.
			lowerApexM.x = lowerEdgeM.x;
			
			Vector3d v1 = new Vector3d(lowerEdgeM);
			v1.sub(lowerApexM);
			// Intersection between plane and line
			Vector3d n = SurgeryMath.getPlaneNormal(mandibularPlane.getCorners()[0], mandibularPlane.getCorners()[1], mandibularPlane.getCorners()[3]);
			Point3d p = SurgeryMath.getIntersectioOfPlaneAndLine(n, mandibularPlane.getCorners()[0], v1, new Vector3d(lowerEdgeM));

			Vector3d v2 = new Vector3d(mandibularPlane.getCorners()[2]);
			v2.sub(mandibularPlane.getCorners()[0]);
			v2.scale(-0.2);
			double lower_incisal_angle = v2.angle(v1);
			lower_incisal_angle = (lower_incisal_angle/Math.PI)*180;

			Point3d p3 = new Point3d(p);
			p3.add(v2);
			
			CephAnalysisMeasurementModel model = measurementModels.get(MEAS_INCISAL_LOWER_AXIS);
			model.updateValues(lowerEdgeM, p, p3, lower_incisal_angle);
		} else {
			measurementModels.get(MEAS_INCISAL_LOWER_AXIS).resetValues();
		}
	}
	
	/**
	 * Rebuilds every plane of this analysis from the current landmarks, then refreshes the
	 * container's measurements, planes, row panels and rendering. The planes written here under
	 * the TYPE_PERROTTI_PLANE_* keys are the ones updateMeasurements later looks up.
	 */
	public static void updateCephPointRelatedObjects(
			AnatomicLandmark newLandmark, ArrayList<AnatomicLandmark> landmarks, CephContainer container) {
		
		AnatomicLandmark ans = null;
		AnatomicLandmark nasion = null;
		AnatomicLandmark menton = null;
		AnatomicLandmark jugaleL = null;
		AnatomicLandmark jugaleR = null;
		AnatomicLandmark gonionL = null;
		AnatomicLandmark gonionR = null;
		AnatomicLandmark gnathion = null;
		
		boolean includeHeadOrientation = container.getIncludeHeadOrientation();
		boolean includeSegmentTransform = container.getIncludeSegmentTransform();
	
		// Same last-wins scan as in updateMeasurements, limited to the landmarks that define
		// planes.
		for (AnatomicLandmark landmark : landmarks) {
			if (landmark.getType() == AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE) {
				ans = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.NASION) {
				nasion = landmark;				
			} else if (landmark.getType() == AnatomicLandmark.Type.MENTON) {
				menton = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.JUGALE_LEFT) {
				jugaleL = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.JUGALE_RIGHT) {
				jugaleR = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.LEFT_GONION) {
				gonionL = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.RIGHT_GONION) {
				gonionR = landmark;
			} else if (landmark.getType() == AnatomicLandmark.Type.GNATHION) {
				gnathion = landmark;
			}
		}
	
		// Four planes are each defined by a direction and one landmark: coronal through ANS (used
		// for MX and MB), and axial through ANS, nasion and menton. These serve as the references
		// for the inferior, superior-and-verticality and total dimensions.
		Vector3d corners[] = container.getCephAnalysisPlane(
				PlaneModel.DIR_CORONAL, ans);
		updatePlane(container, PlaneModel.TYPE_PERROTTI_PLANE_ANTERIOR_FACIAL, PlaneModel.DIR_CORONAL, corners);
		
		corners = container.getCephAnalysisPlane(
				PlaneModel.DIR_AXIAL, ans);
		updatePlane(container, PlaneModel.TYPE_PERROTTI_PLANE_ANTERIOR_NASAL_SPINE, PlaneModel.DIR_AXIAL, corners);
		
		corners = container.getCephAnalysisPlane(
				PlaneModel.DIR_AXIAL, nasion);
		updatePlane(container, PlaneModel.TYPE_PERROTTI_PLANE_SUPERIOR_FACIAL, PlaneModel.DIR_AXIAL, corners);
		
		corners = container.getCephAnalysisPlane(
				PlaneModel.DIR_AXIAL, menton);
		updatePlane(container, PlaneModel.TYPE_PERROTTI_PLANE_MENTAL, PlaneModel.DIR_AXIAL, corners);
		
		// mandibular plane
		boolean mandibularPlaneExists = gonionL != null && !gonionL.isUndefined()
				&& gonionR != null && !gonionR.isUndefined()
				&& gnathion != null && !gnathion.isUndefined();
		if (mandibularPlaneExists) {
			Point3d gonionL_InHeadOrientation =	container.getTransformedCoordinatesOfAnatomicLandmark(
					gonionL,
					includeHeadOrientation,
					includeSegmentTransform);
			Point3d gonionR_InHeadOrientation =	container.getTransformedCoordinatesOfAnatomicLandmark(
					gonionR,
					includeHeadOrientation,
					includeSegmentTransform);
			Vector3d dir = new Vector3d(gonionL_InHeadOrientation);
			dir.sub(gonionR_InHeadOrientation);
			dir.scale(0.5);
			// This is the midpoint of the two gonions, built the same way as the incisor
			// midpoints.
			Point3d gonionM = new Point3d(gonionR_InHeadOrientation);
			gonionM.add(dir);
			
			Point3d gnathion_InHeadOrientation =	container.getTransformedCoordinatesOfAnatomicLandmark(
					gnathion,
					includeHeadOrientation,
					includeSegmentTransform);
			// Offsetting gnathion by one unit along x gives a third point, so the plane passes
			// through the gonion midpoint and gnathion and contains the x direction. This requires
			// the gonion midpoint not to lie on the x line through gnathion.
			Point3d sagittal_dir = new Point3d(1.0, 0.0, 0.0);
			Point3d planePoint = new Point3d(gnathion_InHeadOrientation);
			planePoint.add(sagittal_dir);

			corners = container.getPlane(gonionM, gnathion_InHeadOrientation, planePoint);
			updatePlane(container, PlaneModel.TYPE_PERROTTI_PLANE_MANDIBULAR, PlaneModel.DIR_OTHER, corners);
		} else {
			updatePlane(container, PlaneModel.TYPE_PERROTTI_PLANE_MANDIBULAR, PlaneModel.DIR_OTHER, null);
		}
	
		// maxillary plane
		boolean maxillaryPlaneExists = jugaleL != null && !jugaleL.isUndefined()
				&& jugaleR != null && !jugaleR.isUndefined()
				&& ans != null && !ans.isUndefined();
		if (maxillaryPlaneExists) {
			Point3d jugaleL_InHeadOrientation =	container.getTransformedCoordinatesOfAnatomicLandmark(
					jugaleL,
					includeHeadOrientation,
					includeSegmentTransform);
			Point3d jugaleR_InHeadOrientation =	container.getTransformedCoordinatesOfAnatomicLandmark(
					jugaleR,
					includeHeadOrientation,
					includeSegmentTransform);
			Vector3d dir = new Vector3d(jugaleL_InHeadOrientation);
			dir.sub(jugaleR_InHeadOrientation);
			dir.scale(0.5);
			Point3d jugaleM = new Point3d(jugaleR_InHeadOrientation);
			jugaleM.add(dir);
			
			Point3d ans_InHeadOrientation =	container.getTransformedCoordinatesOfAnatomicLandmark(
					ans,
					includeHeadOrientation,
					includeSegmentTransform);
			Point3d p = new Point3d(1.0, 0.0, 0.0);
			Point3d planePoint = new Point3d(ans_InHeadOrientation);
			planePoint.add(p);

			corners = container.getPlane(jugaleM, ans_InHeadOrientation, planePoint);
			updatePlane(container, PlaneModel.TYPE_PERROTTI_PLANE_MAXILLARY, PlaneModel.DIR_OTHER, corners);
		} else {
			updatePlane(container, PlaneModel.TYPE_PERROTTI_PLANE_MAXILLARY, PlaneModel.DIR_OTHER, null);
		}

			
		// These refreshes run only after every plane has been written, so they read the new planes
		// rather than the ones left from the previous landmark state.
		container.updateCephAnalysisMeasurements();
		container.updateCephAnalysisPlanes();
		container.updateAnalysisRowPanels();
		container.updateCephAnalysisInRendering();
	}

}
