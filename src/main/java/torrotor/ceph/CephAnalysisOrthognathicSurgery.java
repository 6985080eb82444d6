/*
 * Computes the orthognathic surgery cephalometric analysis values: landmark positions, three-point
 * angles, distances to the head orientation planes and occlusion plane angles, each before and
 * after the simulated segment moves. Each measurement has an integer id, and types_ and names_
 * give its value kind and display label. updateMeasurements collects the current anatomic
 * landmarks by type, picks the helper for each id in the caller's model map, and then refreshes
 * the user-defined measurements. updateCephPointRelatedObjects rebuilds the upper and lower
 * occlusion plane models after a landmark change and then tells the container to refresh the
 * measurements, planes, row panels and rendering, in that order.
 */
package torrotor.ceph;

import java.util.ArrayList;
import java.util.HashMap;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.panoramic.ActionController;
import torrotor.surgery.PlaneModel;
import torrotor.surgery.SurgeryMath;

import sellemex.types.AnatomicLandmark;

/**
 * Extension of the base class that handles
 * the orthognathic surgery analysis types.
 */
public class CephAnalysisOrthognathicSurgery extends CephAnalysis {
	// Additional cephalometric point measurements
	public static int MEAS_POGONION = 1;
	/**
	 * Ids are grouped in ranges: points 1 to 6, occlusal points 10 to 23, angles 24 to 29,
	 * vertical distances 30 to 33, horizontal distances 50 to 53, combined values 90 to 93. Every
	 * id must be unique across all groups, because types_, names_ and the measurement model maps
	 * all use it as the key, and a repeated id would make one entry overwrite another.
	 */
	public static int MEAS_ANTERIOR_NASAL_SPINE = 2;
	public static int MEAS_GONION_LEFT = 3;
	public static int MEAS_GONION_RIGHT = 4;
	public static int MEAS_A = 5;
	public static int MEAS_B = 6;
	
	// Additional cephalometric occlusal point measurements
	public static int MEAS_CENTER_OF_UPPER_INCISORS = 10;
	/**
	 * The occlusal point ids run from 10 to 23 without gaps, so the number in a name does not
	 * equal its id value; for example MEAS_13 is 12 and MEAS_16 is 16.
	 */
	public static int MEAS_CENTER_OF_LOWER_INCISORS = 11;
	public static int MEAS_13 = 12;
	public static int MEAS_23 = 13;
	public static int MEAS_15 = 14;
	public static int MEAS_25 = 15;
	public static int MEAS_16 = 16;
	public static int MEAS_26 = 17;
	public static int MEAS_33 = 18;
	public static int MEAS_43 = 19;
	public static int MEAS_35 = 20;
	public static int MEAS_45 = 21;
	public static int MEAS_36 = 22;
	public static int MEAS_46 = 23;

	// Angle measurements
	public static int MEAS_SELLA_NASION_A = 24;
	/**
	 * These six ids are registered as TYPE_ANGLE, and updateMeasurements fills them in degrees.
	 */
	public static int MEAS_SELLA_NASION_B = 25;
	public static int MEAS_A_NASION_B = 26;
	public static int MEAS_SELLA_NASION_POGONION = 27;
	public static int MEAS_UPPER_OCCLUSION_ANGLE = 28;
	public static int MEAS_LOWER_OCCLUSION_ANGLE = 29;
	
	// Vertical distances
	public static int MEAS_VERTICAL_GONION_LEFT = 30;
	/**
	 * Vertical distances are measured against the horizontal head orientation plane (see
	 * updateMeasurements).
	 */
	public static int MEAS_VERTICAL_GONION_RIGHT = 31;
	public static int MEAS_VERTICAL_15 = 32;
	public static int MEAS_VERTICAL_25 = 33;
	
	// Horizontal distances
	public static int MEAS_HORIZONTAL_GONION_LEFT = 50;
	/**
	 * Horizontal distances are measured against the vertical head orientation plane, which is the
	 * opposite pairing to the vertical ids above.
	 */
	public static int MEAS_HORIZONTAL_GONION_RIGHT = 51;
	public static int MEAS_HORIZONTAL_15 = 52;
	public static int MEAS_HORIZONTAL_25 = 53;

	
	// Additional values (not updated in updateMeasurements)
	public static int MEAS_VERTICAL_GONION = 90;
	/**
	 * These four ids have a type and a name, but no branch in updateMeasurements matches them, so
	 * a model stored under one of them keeps whatever values it already had.
	 */
	public static int MEAS_VERTICAL_15_25 = 91;
	public static int MEAS_HORIZONTAL_GONION = 92;
	public static int MEAS_HORIZONTAL_15_25 = 93;
	
	
	/**
	 * Types of analysis points/measurements
	 */
	public static final HashMap <Integer, Integer> types_ = new HashMap <Integer, Integer> ();	
	static {
		// The static initialiser reads the MEAS_ fields when the class is initialised. The fields
		// are not final, so assigning a new value to one later does not re-key the entries already
		// in this map.
		types_.put(MEAS_CENTER_OF_UPPER_INCISORS, TYPE_POINT_MOVEMENT);
		types_.put(MEAS_13, TYPE_POINT_MOVEMENT);
		types_.put(MEAS_23, TYPE_POINT_MOVEMENT);
		types_.put(MEAS_15, TYPE_POINT_MOVEMENT);
		types_.put(MEAS_25, TYPE_POINT_MOVEMENT);
		types_.put(MEAS_16, TYPE_POINT_MOVEMENT);
		types_.put(MEAS_26, TYPE_POINT_MOVEMENT);
		types_.put(MEAS_CENTER_OF_LOWER_INCISORS, TYPE_POINT_MOVEMENT);
		types_.put(MEAS_33, TYPE_POINT_MOVEMENT);
		types_.put(MEAS_43, TYPE_POINT_MOVEMENT);
		types_.put(MEAS_35, TYPE_POINT_MOVEMENT);
		types_.put(MEAS_45, TYPE_POINT_MOVEMENT);
		types_.put(MEAS_36, TYPE_POINT_MOVEMENT);
		types_.put(MEAS_46, TYPE_POINT_MOVEMENT);
		
		// The single anatomic points get the same movement type as the occlusal points, so both
		// are handled as point measurements.
		types_.put(MEAS_POGONION, TYPE_POINT_MOVEMENT);
		types_.put(MEAS_A, TYPE_POINT_MOVEMENT);
		types_.put(MEAS_B, TYPE_POINT_MOVEMENT);
		types_.put(MEAS_ANTERIOR_NASAL_SPINE, TYPE_POINT_MOVEMENT);
		types_.put(MEAS_GONION_LEFT, TYPE_POINT_MOVEMENT);
		types_.put(MEAS_GONION_RIGHT, TYPE_POINT_MOVEMENT);
		
		
		// The TYPE_ANGLE entries must match the ids that updateMeasurements sends to the angle
		// helpers.
		types_.put(MEAS_SELLA_NASION_A, TYPE_ANGLE);
		types_.put(MEAS_SELLA_NASION_B, TYPE_ANGLE);
		types_.put(MEAS_SELLA_NASION_POGONION, TYPE_ANGLE);
		types_.put(MEAS_A_NASION_B, TYPE_ANGLE);
		types_.put(MEAS_UPPER_OCCLUSION_ANGLE, TYPE_ANGLE);
		types_.put(MEAS_LOWER_OCCLUSION_ANGLE, TYPE_ANGLE);
		
		// Vertical distances
		types_.put(MEAS_VERTICAL_GONION_LEFT, TYPE_DISTANCE);
		types_.put(MEAS_VERTICAL_GONION_RIGHT, TYPE_DISTANCE);
		types_.put(MEAS_VERTICAL_15, TYPE_DISTANCE);
		types_.put(MEAS_VERTICAL_25, TYPE_DISTANCE);
		
		// Horizontal distances
		types_.put(MEAS_HORIZONTAL_GONION_LEFT, TYPE_DISTANCE);
		types_.put(MEAS_HORIZONTAL_GONION_RIGHT, TYPE_DISTANCE);
		types_.put(MEAS_HORIZONTAL_15, TYPE_DISTANCE);
		types_.put(MEAS_HORIZONTAL_25, TYPE_DISTANCE);	
		
		// The combined values are typed as distances, even though the update pass never computes
		// them.
		types_.put(MEAS_VERTICAL_GONION, TYPE_DISTANCE);
		types_.put(MEAS_HORIZONTAL_GONION, TYPE_DISTANCE);

		types_.put(MEAS_HORIZONTAL_15_25, TYPE_DISTANCE);	
		types_.put(MEAS_VERTICAL_15_25, TYPE_DISTANCE);
	}
	
	/**
	 * Names of analysis points/measurements
	 */
	public static final HashMap <Integer, String> names_ = new HashMap <Integer, String> ();	
	static {
		// names_ holds a label for exactly the 38 ids in types_. A new id should be added to both
		// maps, or a lookup for it in one map will return null.
		names_.put(MEAS_CENTER_OF_UPPER_INCISORS, "(CUI)");
		names_.put(MEAS_13, "13");
		names_.put(MEAS_23, "23");
		names_.put(MEAS_15, "15");
		names_.put(MEAS_25, "25");
		names_.put(MEAS_16, "16");
		names_.put(MEAS_26, "26");
		names_.put(MEAS_CENTER_OF_LOWER_INCISORS, "(CLI)");
		names_.put(MEAS_33, "33");
		names_.put(MEAS_43, "43");
		names_.put(MEAS_35, "35");
		names_.put(MEAS_45, "45");
		names_.put(MEAS_36, "36");
		names_.put(MEAS_46, "46");
		
		names_.put(MEAS_POGONION, "(Pog) Pogonion");
		names_.put(MEAS_A, "(A) Subspinale");
		names_.put(MEAS_B, "(B) Supramentale");
		names_.put(MEAS_ANTERIOR_NASAL_SPINE, "(ANS)");
		names_.put(MEAS_GONION_LEFT, "(GoL) Gonion L");
		names_.put(MEAS_GONION_RIGHT, "(GoR) Gonion R");
		
		names_.put(MEAS_SELLA_NASION_A, "SNA");
		names_.put(MEAS_SELLA_NASION_B, "SNB");
		names_.put(MEAS_SELLA_NASION_POGONION, "SNPog");	
		names_.put(MEAS_A_NASION_B, "ANB");
		names_.put(MEAS_UPPER_OCCLUSION_ANGLE, "Occ. Upper-Frankfurt");
		names_.put(MEAS_LOWER_OCCLUSION_ANGLE, "Occ. Lower-Frankfurt");
		
		names_.put(MEAS_VERTICAL_GONION_LEFT, "Vert. Gonion L");
		names_.put(MEAS_VERTICAL_GONION_RIGHT, "Vert. Gonion R");
		names_.put(MEAS_VERTICAL_15, "Vert. 15");
		names_.put(MEAS_VERTICAL_25, "Vert. 25");
		
		names_.put(MEAS_HORIZONTAL_GONION_LEFT, "Horiz. Gonion L");
		names_.put(MEAS_HORIZONTAL_GONION_RIGHT, "Horiz. Gonion R");
		names_.put(MEAS_HORIZONTAL_15, "Horiz. 15");
		names_.put(MEAS_HORIZONTAL_25, "Horiz. 25");
		
		names_.put(MEAS_VERTICAL_GONION, "Vert. Gonion L/R");
		names_.put(MEAS_VERTICAL_15_25, "Vert. 15/25");
		names_.put(MEAS_HORIZONTAL_GONION, "Horiz. Gonion L/R");
		names_.put(MEAS_HORIZONTAL_15_25, "Horiz. 15/25");
	}

	/**
	 * Updates values in the given measurement models from the current anatomic landmarks.
	 * @param controller Entry point to shared surgery data.
	 * @param measurementModels Measurement models keyed by measurement id
	 */
	public static void updateMeasurements(
			ActionController controller,
			HashMap<Integer, CephAnalysisMeasurementModel> measurementModels) 
	{
		// The container is fetched before the null check, but it is only used after landmarks have
		// been found.
		CephContainer cephContainer = controller.getCephContainer();
		
		// When there is no landmark list, the method returns before anything is touched, including
		// the user-defined measurements, so every model keeps its previous values.
		ArrayList<AnatomicLandmark> landmarks = controller.getAnatomicLandmarks(30);
		if (landmarks == null)
			return;
		
		
		// Cephalometric points
		AnatomicLandmark ans = null;
		// Each local stays null when the list has no landmark of that type, and the helpers
		// receive that null.
		AnatomicLandmark nasion = null;
		AnatomicLandmark a = null;
		AnatomicLandmark pogonion = null;
		AnatomicLandmark gonionL = null;
		AnatomicLandmark gonionR = null;
		AnatomicLandmark sella = null;
		AnatomicLandmark b = null; // b point
		
		// Cephalometric occlusal points
		AnatomicLandmark cui = null; // Center of upper incisors
		AnatomicLandmark cli = null; // Center of lower incisors
		AnatomicLandmark p13 = null;
		AnatomicLandmark p23 = null;
		AnatomicLandmark p15 = null;
		AnatomicLandmark p25 = null;
		AnatomicLandmark p33 = null;
		AnatomicLandmark p43 = null;
		AnatomicLandmark p35 = null;
		AnatomicLandmark p45 = null;
		AnatomicLandmark p16 = null;
		AnatomicLandmark p26 = null;
		AnatomicLandmark p36 = null;
		AnatomicLandmark p46 = null;
		
		
		// Iterate through anatomic landmarks and find the relevant ones
		for (AnatomicLandmark lm : landmarks) {
			// Each landmark matches at most one branch, and types not listed here are ignored. If
			// the list holds two landmarks of the same type, the later one overwrites the earlier
			// one.
			if (lm.getType() == AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE) {
				ans = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.NASION) {
				nasion = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.A) {
				a = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.POGONION) {
				pogonion = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.LEFT_GONION) {
				gonionL = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.RIGHT_GONION) {
				gonionR = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.SELLA) {
				sella = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.B) {
				b = lm;
			}
			
			// Occlusal points
			else if (lm.getType() == AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS) {
				// The incisor centres and the molar points found here are also the corner points
				// of the occlusion angle measurements further down.
				cui = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.CENTER_OF_LOWER_INCISORS) {
				cli = lm;
			}
			
			else if (lm.getType() == AnatomicLandmark.Type.TOOTH_13) {
				p13 = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.TOOTH_23) {
				p23 = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.TOOTH_15) {
				p15 = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.TOOTH_25) {
				p25 = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.TOOTH_16) {
				p16 = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.TOOTH_26) {
				p26 = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.TOOTH_33) {
				p33 = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.TOOTH_43) {
				p43 = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.TOOTH_35) {
				p35 = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.TOOTH_45) {
				p45 = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.TOOTH_36) {
				p36 = lm;
			}
			else if (lm.getType() == AnatomicLandmark.Type.TOOTH_46) {
				p46 = lm;
			}
		}
		
		// Both head orientation planes are read once before the loop and shared by all the
		// distance branches.
		PlaneModel verticalPlane = cephContainer.getVerticalHeadOrientationPlane();
		PlaneModel horizontalPlane = cephContainer.getHorizontalHeadOrientationPlane();
		
		// Keys that match no branch, such as 90 to 93 or ids from other analyses, are skipped and
		// their models are left as they were.
		for (Integer key : measurementModels.keySet())
		{
			CephAnalysisMeasurementModel model = measurementModels.get(key);
			
			// Cephalometric points
			// Single cephalometric points
			if (key == MEAS_CENTER_OF_UPPER_INCISORS) {
				// The point branches use the updateMeasurement overload that takes only the
				// container, the model and the landmark. The landmark may be null when it was not
				// found above.
				updateMeasurement(cephContainer, model, cui);			
			}
			else if (key == MEAS_CENTER_OF_LOWER_INCISORS) {
				updateMeasurement(cephContainer, model, cli);			
			}
			else if (key == MEAS_15) {
				updateMeasurement(cephContainer, model, p15);			
			}
			else if (key == MEAS_25) {
				updateMeasurement(cephContainer, model, p25);			
			}
			else if (key == MEAS_13) {
				updateMeasurement(cephContainer, model, p13);			
			}
			else if (key == MEAS_23) {
				updateMeasurement(cephContainer, model, p23);			
			}
			else if (key == MEAS_16) {
				updateMeasurement(cephContainer, model, p16);			
			}
			else if (key == MEAS_26) {
				updateMeasurement(cephContainer, model, p26);			
			}
			else if (key == MEAS_33) {
				updateMeasurement(cephContainer, model, p33);			
			}
			else if (key == MEAS_43) {
				updateMeasurement(cephContainer, model, p43);			
			}
			else if (key == MEAS_35) {
				updateMeasurement(cephContainer, model, p35);			
			}
			else if (key == MEAS_45) {
				updateMeasurement(cephContainer, model, p45);			
			}
			else if (key == MEAS_36) {
				updateMeasurement(cephContainer, model, p36);			
			}
			else if (key == MEAS_46) {
				updateMeasurement(cephContainer, model, p46);			
			}
			
			
			
			else if (key == MEAS_POGONION) {
				updateMeasurement(cephContainer, model, pogonion);			
			}
			else if (key == MEAS_A) {
				updateMeasurement(cephContainer, model, a);			
			}
			else if (key == MEAS_B) {
				updateMeasurement(cephContainer, model, b);			
			}
			else if (key == MEAS_ANTERIOR_NASAL_SPINE) {
				updateMeasurement(cephContainer, model, ans);			
			}
			else if (key == MEAS_GONION_LEFT) {
				updateMeasurement(cephContainer, model, gonionL);			
			}
			else if (key == MEAS_GONION_RIGHT) {
				updateMeasurement(cephContainer, model, gonionR);			
			}
			
			// Vertical and horizontal distances
			else if (key == MEAS_VERTICAL_GONION_LEFT) {
				// The vertical distances pass the horizontal plane and the horizontal distances
				// pass the vertical plane. Each call passes false as its last argument.
				updateMeasurement(cephContainer, model, gonionL, horizontalPlane, false);		
			}
			else if (key == MEAS_VERTICAL_GONION_RIGHT) {
				updateMeasurement(cephContainer, model, gonionR, horizontalPlane, false);
			}
			else if (key == MEAS_VERTICAL_25) {
				updateMeasurement(cephContainer, model, p25, horizontalPlane, false);		
			}
			else if (key == MEAS_VERTICAL_15) {
				updateMeasurement(cephContainer, model, p15, horizontalPlane, false);
			}
			else if (key == MEAS_HORIZONTAL_GONION_LEFT) {
				// Same overload and flag as the vertical branches, but with the vertical head
				// orientation plane.
				updateMeasurement(cephContainer, model, gonionL, verticalPlane, false);		
			}
			else if (key == MEAS_HORIZONTAL_GONION_RIGHT) {
				updateMeasurement(cephContainer, model, gonionR, verticalPlane, false);
			}
			else if (key == MEAS_HORIZONTAL_25) {
				updateMeasurement(cephContainer, model, p25, verticalPlane, false);		
			}
			else if (key == MEAS_HORIZONTAL_15) {
				updateMeasurement(cephContainer, model, p15, verticalPlane, false);
			}
			
			// Angular measurements
			else if (key == MEAS_SELLA_NASION_A) {
				// Nasion is always the middle argument of the three-point angles. SNA, SNB and
				// SNPog share sella and nasion and differ only in the third point.
				updateAngleMeasurement(cephContainer, model, sella, nasion, a);
			}
			else if (key == MEAS_SELLA_NASION_B) {
				updateAngleMeasurement(cephContainer, model, sella, nasion, b);
			}
			else if (key == MEAS_A_NASION_B) {
				updateAngleMeasurement(cephContainer, model, a, nasion, b);
			}
			else if (key == MEAS_SELLA_NASION_POGONION) {
				updateAngleMeasurement(cephContainer, model, sella, nasion, pogonion);
			}
			else if (key == MEAS_UPPER_OCCLUSION_ANGLE) {
				// The occlusion helper takes the points as right, front, left. The upper angle
				// uses 16, CUI and 26, and the lower angle uses 46, CLI and 36.
				updateAngleBetweenOcclusionAndFrankfurtPlanes(cephContainer, model, p16, cui, p26);
			}
			else if (key == MEAS_LOWER_OCCLUSION_ANGLE) {
				updateAngleBetweenOcclusionAndFrankfurtPlanes(cephContainer, model, p46, cli, p36);
			}
		}
		
		// Update also measurements that are
		// defined by the user.
		updateUserDefinedMeasurements(controller);
	}
	


	/**
	 * Updates pre-operative and simulated values of a set of three
	 * anatomic landmarks.
	 * @param cephContainer Container that holds the 3D model and landmarks
	 * @param model Angle measurement model that is updated
	 * @param p1 Point #1
	 * @param p2 Point #2
	 * @param p3 Point #3
	 */
	private static void updateAngleMeasurement(
			CephContainer cephContainer,
			CephAnalysisMeasurementModel model,
			AnatomicLandmark p1, 
			AnatomicLandmark p2, 
			AnatomicLandmark p3) 
	{
		// Reset if any point is not set
		if (p1 == null || p1.isUndefined() || 
			p2 == null || p2.isUndefined() || 
			p3 == null || p3.isUndefined()) {
			// A missing or undefined landmark clears the model and returns, so getAngle and the
			// coordinate transforms only ever receive three defined landmarks.
			model.resetValues();
			return;
		}	
		
		// The two flags come from the container. The same model can therefore show head-oriented
		// or raw coordinates, and moved or unmoved segments, depending on the current container
		// settings.
		boolean includeHeadOrientation = cephContainer.getIncludeHeadOrientation();
		boolean includeSegmentTransform = cephContainer.getIncludeSegmentTransform();
		
		// Update the angle value
		double preop = getAngle(cephContainer, p1, p2, p3, false);
		// The pre-operative angle always passes false for the segment transform, while the
		// simulated angle passes the container flag. When that flag is off, both angles are equal
		// and the change is 0. For example, a preop of 82.0 and a simulated value of 84.5 give a
		// change of 2.5.
		double simulated = getAngle(cephContainer, p1, p2, p3, includeSegmentTransform);
		
		// The stored coordinates apply both container flags, whereas the two getAngle calls above
		// receive only the segment flag.
		Point3d transformedP1 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(p1, includeHeadOrientation, includeSegmentTransform);
		Point3d transformedP2 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(p2, includeHeadOrientation, includeSegmentTransform);
		Point3d transformedA = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(p3, includeHeadOrientation, includeSegmentTransform);
		
		// Set simulated coordinates
		model.updateValues(
				transformedP1, 
				transformedP2, 
				transformedA, 
				simulated);
		
		// Set measurement values (degrees)
		model.updateNumbers(
				preop,
				simulated, 
				simulated - preop);
	}
	
	/**
	 * Updates a list of user created measurements.
	 * @param controller Entry point to shared surgery data.
	 */
	private static void updateUserDefinedMeasurements(ActionController controller) {
		// A null or empty list returns straight away, so the container is only fetched when there
		// is a model to update.
		ArrayList<CephAnalysisMeasurementModel> measurementModels = controller.getUserDefinedMeasurements();
		if (measurementModels == null || measurementModels.size() == 0)
			return;
		
		CephContainer cephContainer = controller.getCephContainer();
		for (CephAnalysisMeasurementModel model : measurementModels) {
			// User models go through the updateMeasurement overload that takes only the container
			// and the model, unlike the keyed models above, which also receive landmarks from this
			// class.
			updateMeasurement(cephContainer, model);
		}
	}
	

	
	
	/**
	 * Updates ceph point related model objects given
	 * a new anatomic landmark.
	 * @param newLandmark Can be null.
	 * @param landmarks Anatomic landmarks to search for the occlusion plane points
	 * @param cephContainer Source model
	 */
	public static void updateCephPointRelatedObjects (
			AnatomicLandmark newLandmark,
			ArrayList<AnatomicLandmark> landmarks,
			CephContainer cephContainer)
	{
		// These stay null until a landmark of the matching type is found. When a type repeats, the
		// last one in the list wins.
		AnatomicLandmark cui = null;
		AnatomicLandmark p26 = null;
		AnatomicLandmark p16 = null;
		AnatomicLandmark cli = null;
		AnatomicLandmark p46 = null;
		AnatomicLandmark p36 = null;
		
		// Find the occlusion plane landmarks
		for (AnatomicLandmark landmark: landmarks) {
			if (landmark.getType() == AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS) {
				cui = landmark;
			}
			else if (landmark.getType() == AnatomicLandmark.Type.TOOTH_26) {
				p26 = landmark;
			}
			else if (landmark.getType() == AnatomicLandmark.Type.TOOTH_16) {
				p16 = landmark;
			}
			else if (landmark.getType() == AnatomicLandmark.Type.CENTER_OF_LOWER_INCISORS) {
				cli = landmark;
			}
			else if (landmark.getType() == AnatomicLandmark.Type.TOOTH_36) {
				p36 = landmark;
			}
			else if (landmark.getType() == AnatomicLandmark.Type.TOOTH_46) {
				p46 = landmark;
			}
		}
		
		
		// Update only the plane that contains the newly placed point
		boolean updateUpperOcclusionPlane = 
				// No new landmark. Update if all current points are set.
				(newLandmark == null && p26 != null && !p26.isUndefined() && p16 != null && !p16.isUndefined() && cui != null && !cui.isUndefined()) 
				|| // Update if newly placed point is related to this plane.
				(newLandmark != null && (newLandmark.getType() == AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS || 
						newLandmark.getType() == AnatomicLandmark.Type.TOOTH_16 ||
						newLandmark.getType() == AnatomicLandmark.Type.TOOTH_26));			
		// The plane is rebuilt in two cases: when there is no new landmark and all three upper
		// points are defined, or when the new landmark is CUI, 16 or 26. For example, placing
		// tooth 36 leaves this flag false and sets the lower flag true.
		if (updateUpperOcclusionPlane) {
			// Both head orientation and segment transform are applied, so the plane follows the
			// simulated position. The corners are requested in the order right molar, incisor
			// centre, left molar.
			Point3d umL_transformed = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(p26, true, true);
			Point3d umR_transformed = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(p16, true, true);
			Point3d incisive_transformed = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(cui, true, true);

			// Get plane model that includes the transformed coordinates
			Vector3d[] corners = cephContainer.getPlane(umR_transformed, incisive_transformed, umL_transformed);
			// Update the plane model before creating the scene objects
			updatePlane(cephContainer, PlaneModel.TYPE_PLANE_UPPER_OCCLUSION, PlaneModel.DIR_OTHER, corners);
		}
		// Reset if necessary
		else {
			// The upper plane is cleared only when one of its points is missing or undefined. When
			// all three are set but the new landmark belongs to the lower plane, the existing
			// upper plane is kept unchanged.
			if (p26 == null || p26.isUndefined() || p16 == null || p16.isUndefined() || cui == null || cui.isUndefined())
				updatePlane(cephContainer, PlaneModel.TYPE_PLANE_UPPER_OCCLUSION, PlaneModel.DIR_OTHER, null);
		}
		

		
		
		// Update only the plane that contains the newly placed point
		boolean updateLowerOcclusionPlane = 
				// No new landmark. Update if all current points are set.
				(newLandmark == null && p46 != null && !p46.isUndefined() && p36 != null && !p36.isUndefined() && cli != null && !cli.isUndefined()) 
				|| // Update if newly placed point is related to this plane.
				(newLandmark != null && (newLandmark.getType() == AnatomicLandmark.Type.CENTER_OF_LOWER_INCISORS || 
						newLandmark.getType() == AnatomicLandmark.Type.TOOTH_36 ||
						newLandmark.getType() == AnatomicLandmark.Type.TOOTH_46));			
		if (updateLowerOcclusionPlane) {
			// This mirrors the upper plane, with 46 as the right point, CLI as the front point and
			// 36 as the left point, and both transforms applied.
			Point3d lmL_transformed = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(p36, true, true);
			Point3d lmR_transformed = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(p46, true, true);
			Point3d incisive_transformed = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(cli, true, true);
			// Get a transformed plane model that includes the transformed coordinates
			Vector3d[] corners = cephContainer.getPlane(lmR_transformed, incisive_transformed, lmL_transformed);
			// Update the plane model before creating the scene objects
			updatePlane(cephContainer, PlaneModel.TYPE_PLANE_LOWER_OCCLUSION, PlaneModel.DIR_OTHER, corners);
		}
		// Reset if necessary
		else {
			// The reset rule matches the upper plane: clear only when a lower point is missing or
			// undefined, and otherwise keep the plane.
			if (p36 == null || p36.isUndefined() || p46 == null || p46.isUndefined() || cli == null || cli.isUndefined())
				updatePlane(cephContainer, PlaneModel.TYPE_PLANE_LOWER_OCCLUSION, PlaneModel.DIR_OTHER, null);
		}
		
		// Synchronize ui stuff with views
		cephContainer.updateCephAnalysisMeasurements();
		// The refresh calls run only after both plane models have been updated or reset, so the
		// measurements, planes, row panels and rendering all see the same state.
		cephContainer.updateCephAnalysisPlanes();
		cephContainer.updateAnalysisRowPanels();
		cephContainer.updateCephAnalysisInRendering();
	}
	
	/**
	 * Updates occlusion / Frankfurt angle.
	 * @param cephContainer Container that holds the 3D model and landmarks
	 * @param model Angle measurement model that is updated
	 * @param occR Right occlusion landmark
	 * @param occF Front (incisor) occlusion landmark
	 * @param occL Left occlusion landmark
	 */
	private static void updateAngleBetweenOcclusionAndFrankfurtPlanes(
			CephContainer cephContainer,
			CephAnalysisMeasurementModel model,
			AnatomicLandmark occR, 
			AnatomicLandmark occF, 
			AnatomicLandmark occL) 
	{
		// Reset if any point is not set
		if (occL == null || occL.isUndefined() ||
			occR == null || occR.isUndefined() ||
			occF == null || occF.isUndefined()) {
			// Any missing or undefined point resets the model before any coordinates are
			// requested.
			model.resetValues();
			return;
		}
		
		// The flags are fixed here instead of being read from the container: head orientation is
		// always applied, and the segment transform is applied only to the simulated points.
		boolean includeHeadOrientation = true;
		boolean includeSegmentTransform = false;
		
		// Get coordinates
		Point3d occR_preop = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(occR, includeHeadOrientation, includeSegmentTransform);
		Point3d occF_preop = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(occF, includeHeadOrientation, includeSegmentTransform);
		Point3d occL_preop = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(occL, includeHeadOrientation, includeSegmentTransform);
		// The simulated coordinates use the same head orientation but pass true for the segment
		// transform, so only moved segments can make the two normals differ.
		Point3d occR_transformed = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(occR, includeHeadOrientation, true);
		Point3d occF_transformed = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(occF, includeHeadOrientation, true);
		Point3d occL_transformed = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(occL, includeHeadOrientation, true);
		
		// The reference normal is the fixed +Z axis in head-oriented coordinates, and both
		// occlusion normals are compared against it.
		Vector3d frankfurtPlaneNormal = new Vector3d(0,0,1);
		
		// The normals come from the three points in right, front, left order, once for the
		// pre-operative positions and once for the simulated positions.
		Vector3d preopN = new Vector3d(SurgeryMath.getPlaneNormal(occR_preop, occF_preop, occL_preop));
		Vector3d simulatedN = new Vector3d(SurgeryMath.getPlaneNormal(occR_transformed, occF_transformed, occL_transformed));

		// Vector3d.angle returns radians between 0 and π, and the next line turns that into 180
		// minus the angle in degrees. A normal 10° away from +Z gives 170, and a normal pointing
		// exactly opposite to +Z gives 0.
		double preop = frankfurtPlaneNormal.angle(preopN);
		preop = 180.0 - (preop / Math.PI) * 180.0;
		double simulated = frankfurtPlaneNormal.angle(simulatedN);
		// Only the numbers are updated here, with no updateValues call. For example, a preop of
		// 170 and a simulated value of 165 store a change of −5.
		simulated = 180.0 - (simulated / Math.PI) * 180.0;
		
		// Set measurement values (degrees)
		model.updateNumbers(
				preop,
				simulated, 
				simulated - preop);
	}
	
}
