/*
 * Keeps the anatomic landmark collection of the ImageController's current image in step, and
 * handles every landmark add, delete, selection and query against it, telling listeners through
 * fireModelChangeEvent. Most queries first call updateAnatomicLandmarkCollection, which re-reads
 * the collection from the current image and configures it only when a different collection
 * appears. Beside this it holds display and adding-mode flags, user defined measurements, and
 * per-analysis plane and measurement maps keyed by integer type. A plane change only marks the
 * planes dirty, and listeners hear of it when updateCephAnalysisPlanes is called.
 */
package torrotor.ceph;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.OverlayPlanModel;
import torrotor.res.ResImg3D;
import torrotor.surgery.PlaneModel;

import ralradex.tools.RxLogWriter;

import sellemex.types.AnatomicLandmark;
import sellemex.types.AnatomicLandmarkCollection;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;

public class AnatomicLandmarkCollectionController extends OverlayPlanModel {

	/**
	 * Cached collection, replaced on every updateAnatomicLandmarkCollection call; null when there
	 * is no image or the image has no collection.
	 */
	private AnatomicLandmarkCollection m_AnatomicLandmarkCollection;
	private ImageController m_ImageController;
	private CephContainer cephContainer_;
	
	/**
	 * Keyed by PlaneModel.getType(), so adding a second plane of the same type replaces the first.
	 * Null until the first add and after resetCephAnalysisModels or reset.
	 */
	private HashMap<Integer, PlaneModel> m_CephAnalysisPlanes;
	/**
	 * Built lazily on the first updateCephAnalysisMeasurements call and reused until
	 * resetCephAnalysisModels or reset sets it to null.
	 */
	private HashMap<Integer, CephAnalysisMeasurementModel> m_CephAnalysisMeasurements;
	/**
	 * Created lazily; entries flagged deleted stay here until removeDeletedUserDefinedMeasurements
	 * runs.
	 */
	private ArrayList<CephAnalysisMeasurementModel> m_UserDefinedMeasurements;
	
	
	//Show the individual ceph points
	private boolean showCephPoints_ = false;
	
	//Show the ceph measurements
	private boolean showCephMeasurements_ = false;
	
	private boolean showSurfacePoints_ = false;
	
	private boolean showRootPoints_ = false;
	
	private boolean showRotationCenters_ = false;
	
	//If true, then move auto selection from landmark to next landmark takes place
	private boolean m_AutoSelectEnabled = true;
	
	/**
	 * The three adding-mode flags exclude each other: each of their setters clears the other two,
	 * so at most one mode is on at a time.
	 */
	private boolean m_UserDefinedLandmarkAddingAllowed = false;
	
	private boolean m_RootLandmarkAddingAllowed = false;
	
	private boolean m_RotationCenterAddingAllowed = false;
	
	/**
	 * Dirty flag set whenever the plane map changes; it is cleared only when
	 * updateCephAnalysisPlanes fires its event.
	 */
	private boolean needToUpdatePlanes_ = false;
	
	//The current landmark configuration, -1 if none is set
	private int currentLandmarkConfiguration_ = -1;
	
	/**
	 * Fallback that getCurrentLandmarkConfiguration returns while no current configuration is set;
	 * starts at 10, and reset restores 10.
	 */
	private int selectedAnalysisLandmarkConfiguration_ = 10;
	
	public AnatomicLandmarkCollectionController(ImageController imageController, CephContainer cephContainer) {
		m_ImageController = imageController;
		cephContainer_ = cephContainer;

	}

	/**
	 * Flags and maps go back to their initial values, but the cached collection and the controller
	 * and container references are kept.
	 */
	public void reset() {
		m_CephAnalysisPlanes = null;
		m_CephAnalysisMeasurements = null;
		m_UserDefinedMeasurements = null;
		showCephPoints_ = false;
		showCephMeasurements_ = false;
		showSurfacePoints_ = false;
		showRootPoints_ = false;
		showRotationCenters_ = false;
		m_AutoSelectEnabled = true;
		m_UserDefinedLandmarkAddingAllowed = false;
		m_RootLandmarkAddingAllowed = false;
		m_RotationCenterAddingAllowed = false;
		needToUpdatePlanes_ = false;		
		currentLandmarkConfiguration_ = -1;
		selectedAnalysisLandmarkConfiguration_ = 10;
	}
	
	public void setAutoSelectEnabled(boolean enabled) {
		m_AutoSelectEnabled = enabled;
	}
	
	public boolean getAutoSelectEnabled() {
		return m_AutoSelectEnabled;
	}

	public void setUserDefinedLandmarkAddingEnabled(boolean enabled) {
		m_RotationCenterAddingAllowed = false;
		m_UserDefinedLandmarkAddingAllowed = enabled;
		m_RootLandmarkAddingAllowed = false;
	}
	
	public boolean getUserDefinedLandmarkAddingEnabled() {
		return m_UserDefinedLandmarkAddingAllowed;
	}
	
	public void setRootLandmarkAddingEnabled(boolean enabled) {
		m_RotationCenterAddingAllowed = false;
		m_UserDefinedLandmarkAddingAllowed = false;
		m_RootLandmarkAddingAllowed = enabled;
	}
	public boolean getRootLandmarkAddingEnabled() {
		return m_RootLandmarkAddingAllowed;
	}
	
	public void setRotationCenterAddingEnabled(boolean enabled) {
		m_RotationCenterAddingAllowed = enabled;
		m_UserDefinedLandmarkAddingAllowed = false;
		m_RootLandmarkAddingAllowed = false;
	}
	
	public boolean getRotationCenterAddingEnabled() {
		return m_RotationCenterAddingAllowed;
	}
	
	
	/** pre: - post: anatomic landmark collection is synchronized with the current image. Returns true if a collection exists. */
	public boolean updateAnatomicLandmarkCollection() {
		// The previous reference is kept so a collection that has not changed is not configured
		// again. The comparison is by identity, so a new collection object is always configured.
		AnatomicLandmarkCollection oldCollection = m_AnatomicLandmarkCollection;
		m_AnatomicLandmarkCollection = null;
		if (m_ImageController != null && m_ImageController.getCImage() != null) {
			m_AnatomicLandmarkCollection = m_ImageController.getCImage().getAnatomicLandmarkCollection();
		}

		if (m_AnatomicLandmarkCollection != null && m_AnatomicLandmarkCollection != oldCollection) {
			AnatomicLandmarkConfigurationProvider.configureCollection(m_AnatomicLandmarkCollection, null);
		} else if (m_AnatomicLandmarkCollection == null) {
			RxLogWriter.LOG.debug("Anatomic landmark collection empty, closing views, no need to update old views...");
		}
		
		return (m_AnatomicLandmarkCollection != null);
	}
	
	/** pre: - post: returns synchronized anatomic landmark collection, may be null. */
	private AnatomicLandmarkCollection getAnatomicLandmarkCollection() {
		updateAnatomicLandmarkCollection();
		return m_AnatomicLandmarkCollection;
	}
	
	/** Adds a landmark at the given point; user defined landmarks, root tips or rotation centers are added when enabled. The annotation is attached to the owning segment or the current image. */
	public AnatomicLandmark addAnatomicLandmark(Point3d point, int targetConfiguration) {
		if (!updateAnatomicLandmarkCollection()) {
			return null;
		}
		// The collection's own addPoint is tried first. The three fallbacks below run only if it
		// returned null, in the order user defined, root tip, rotation center, and each one is
		// gated by its adding flag.
		AnatomicLandmark landmark = m_AnatomicLandmarkCollection.addPoint(point, targetConfiguration);
		CBoneSegment landMarkOwner = cephContainer_.getSegmentAnatomicLandmarkIsToBeAdded(landmark);
		
		// A bone segment is a CImage, so when no segment claims the landmark the current image
		// becomes its owner. With neither, null is returned before any fallback runs.
		CImage tmpLandmarkOwner = landMarkOwner;
		if (tmpLandmarkOwner == null) {
			tmpLandmarkOwner = m_ImageController.getCImage();
		}
		if (tmpLandmarkOwner == null) {
			return null;
		}
		
		if (landmark == null && m_UserDefinedLandmarkAddingAllowed) {
			String oldName = ResImg3D.L_NEW_LANDMARK;
			// The prompt is prefilled with the default name, and its result is used as returned;
			// JOptionPane gives null when the dialog is cancelled.
			String newName = JOptionPane.showInputDialog(ResImg3D.L_SPECIFY_NAME, oldName);

			AnatomicLandmark.Type type = AnatomicLandmark.Type.USER_DEFINED;
			Color color = Color.GREEN;
			landmark = m_AnatomicLandmarkCollection.addUserDefinedLandmark(point, targetConfiguration, type, newName, color);
			// After a user defined point is added, the selection moves on to the next undefined
			// point only if auto selection is enabled.
			m_AnatomicLandmarkCollection.setNextUndefinedPointSelected(targetConfiguration, m_AutoSelectEnabled);
		}
		
		if (landmark == null && m_RootLandmarkAddingAllowed) {
			// Root tips are added only while root points are shown; with them hidden this branch
			// adds nothing.
			if (showRootPoints_ == true) {
				String oldName = ResImg3D.L_NEW_ROOT_POINT;
				String newName = JOptionPane.showInputDialog(ResImg3D.L_SPECIFY_NAME, oldName);

				AnatomicLandmark.Type type = AnatomicLandmark.Type.ROOT_TIP;
				Color color = Color.MAGENTA;
				landmark = m_AnatomicLandmarkCollection.addUserDefinedLandmark(point, targetConfiguration, type, newName, color);
			}
		}
		
		if (landmark == null && m_RotationCenterAddingAllowed) {
			
			String oldName = ResImg3D.L_NEW_ROTATION_CENTER;
			String newName = JOptionPane.showInputDialog(ResImg3D.L_SPECIFY_NAME, oldName);
			
			AnatomicLandmark.Type type = AnatomicLandmark.Type.ROTATION_CENTER;
			Color color = Color.CYAN;
			landmark = m_AnatomicLandmarkCollection.addUserDefinedLandmark(point, targetConfiguration, type, newName, color);
			// A new rotation center is selected at once; addUserDefinedLandmark may still return
			// null, hence the check.
			if (landmark != null) {
				landmark.getCAnnotation().setSelected(true);	
			}
		}
		
		if (landmark != null) {
			//Set the cAnnotation to the image
			if (landmark.getCAnnotation().getAnnotationNumber() < 1) {
				tmpLandmarkOwner.addAnnotation(landmark.getCAnnotation());
			} else {
				CAnnotation newAnno = landmark.createNewCAnnotation();
				tmpLandmarkOwner.updateAnnotation(newAnno, newAnno.getAnnotationNumber());
			}

			// The image ID is set after attaching, so it always names the owner, whether segment
			// or image; dependent ceph objects are then refreshed and listeners notified.
			landmark.getCAnnotation().getAnnotation().setImageID(tmpLandmarkOwner.getImageID());
			cephContainer_.updateCephPointRelatedObjects(landmark);
			fireModelChangeEvent(40, true, false);			
		}
		return landmark;
	}
	
	
	/**
	 * Fires the same event as adding or deleting, for callers that changed the collection
	 * directly.
	 */
	public void fireAnatomicLandmarkCollectionChangedEvent() {
		fireModelChangeEvent(40, true, false);
	}
	
	/** pre: list with anatomic landmarks, anatomic landmark collection is up to date, post: input anatomic landmarks and their annotations are deleted. */
	public void deleteAnatomicLandmarks(ArrayList<AnatomicLandmark> landmarks) {
		if (landmarks == null || landmarks.isEmpty()) {
			return;
		}
		
		CImage currentImage = m_ImageController.getCImage();
		for (AnatomicLandmark landmark : landmarks) {
			m_AnatomicLandmarkCollection.deleteLandmark(landmark);
			// The annotation is removed from whichever object holds it: the current image itself,
			// or, when that image is a bone segment, any of its child segments. If none holds it,
			// only the collection entry is removed.
			if (currentImage.getCAnnotations().contains(landmark.getCAnnotation())) { 
				currentImage.deleteAnnotation(landmark.getCAnnotation().getAnnotationNumber());
			} else if (currentImage instanceof CBoneSegment) {
				ArrayList<CBoneSegment> segments = ((CBoneSegment)currentImage).getChildSegments(false);
				for (CBoneSegment segment : segments) {
					if (segment.getCAnnotations().contains(landmark.getCAnnotation())) {
						segment.deleteAnnotation(landmark.getCAnnotation().getAnnotationNumber());
					}
				}
			}
		}
		// Dependent objects are refreshed once after the whole batch, with no single landmark
		// passed, and then one event is fired.
		cephContainer_.updateCephPointRelatedObjects(null);
		fireModelChangeEvent(40, true, false);
	}
		
	public void setCurrentLandmarkConfiguration(int configuration) {
		currentLandmarkConfiguration_ = configuration;
		fireModelChangeEvent(40, false);
	}

	public void setSelectedAnalysisLandmarkConfiguration(int configuration) {
		selectedAnalysisLandmarkConfiguration_ = configuration;
		fireModelChangeEvent(40, false);
	}
	
	public AnatomicLandmark getLandmarkOfType(AnatomicLandmark.Type landmarkType) {
		AnatomicLandmarkCollection collection = getAnatomicLandmarkCollection();
		if (collection ==  null) {
			return null;
		}
		return collection.getLandmarkOfType(landmarkType);
	}

	/** pre: - post: returns the selected landmark of target configuration, or null if there is no collection. */	
	public AnatomicLandmark getSelectedLandmark(int targetConfiguration) {
		AnatomicLandmarkCollection collection = getAnatomicLandmarkCollection();
		if (collection ==  null) {
			return null;
		}
		return collection.getSelectedLandmark(targetConfiguration);
	}
	
	public boolean setLandmarkSelected(AnatomicLandmark landmark, int targetConfiguration) {
		return m_AnatomicLandmarkCollection.setLandmarkSelected(landmark, targetConfiguration);
	}
	
	/** pre: - post: All landmarks of target configuration are deselected. */
	public void deselectAllLandmarks(int targetConfiguration) {
		m_AnatomicLandmarkCollection.deselectAllLandmarks(targetConfiguration);
	}
	
	/** pre: - post: the next undefined landmark of target configuration is selected, if auto selection is enabled or forced. */
	public void selectNextUndefinedLandmark(int targetConfiguration, boolean forceAutoSelection) {
		// Example: with auto selection disabled, passing forceAutoSelection true still lets the
		// collection move the selection.
		boolean allowAutoSelection = getAutoSelectEnabled() || forceAutoSelection;
		m_AnatomicLandmarkCollection.setNextUndefinedPointSelected(targetConfiguration, allowAutoSelection);
	}
	
	/** pre: configuration is one of configurations defined in type, post: get landmarks of this configuration */
	public ArrayList<AnatomicLandmark> getAnatomicLandmarks(int configurationId) {
		ArrayList<AnatomicLandmark> landmarks = new ArrayList<AnatomicLandmark>();
		// Uses the cached collection when there is one and re-syncs with the image only when it is
		// null, unlike the other getters, which always re-sync. The result is a new list, so
		// callers can change it without touching the collection.
		AnatomicLandmarkCollection collection = m_AnatomicLandmarkCollection;
		if (collection == null) {
			collection = getAnatomicLandmarkCollection();
		}
		
		if (collection != null) {
			landmarks.addAll(collection.getLandmarks(configurationId));
		}
		return landmarks;
	}
	
	/**
	 * A landmark counts as dental when any landmark of configuration 1 has the same type; the
	 * match is by type, not by identity.
	 */
	public boolean isDentalLandmark(AnatomicLandmark landmark) {
		if (landmark == null) {
			return false;
		}
		
		ArrayList<AnatomicLandmark> allPoints = getAnatomicLandmarks(1);
		for (AnatomicLandmark lm : allPoints) {
			if (landmark.getType().equals(lm.getType())) {
				return true;
			}
		}
		return false;
	}

	/** pre: anatomic landmark collection is up to date, post: get all root tips of anatomic landmark collection. May be empty */
	public ArrayList<AnatomicLandmark> getRootTips() {
		ArrayList<AnatomicLandmark> rootTips = new ArrayList<AnatomicLandmark>();
		AnatomicLandmarkCollection collection = getAnatomicLandmarkCollection();
		if (collection != null) {
			rootTips.addAll(collection.getRootTips());
		}
		return rootTips;
	}
		
	/** pre: anatomic landmark collection is up to date, post: get all rotation centers of anatomic landmark collection. May be empty */
	public ArrayList<AnatomicLandmark> getRotationCenters() {
		ArrayList<AnatomicLandmark> rotationCenters = new ArrayList<AnatomicLandmark>();
		AnatomicLandmarkCollection collection = getAnatomicLandmarkCollection();
		if (collection != null) {
			rotationCenters.addAll(collection.getRotationCenters());
		}
		return rotationCenters;
	}

	/** pre: - post: all user defined landmarks are returned. May be empty */
	public ArrayList<AnatomicLandmark> getUserDefinedLandmarks() {
		ArrayList<AnatomicLandmark> lms = new ArrayList<AnatomicLandmark>();
		AnatomicLandmarkCollection collection = getAnatomicLandmarkCollection();
		if (collection != null) {
			lms.addAll(collection.getUserDefinedLandmarks());
		}
		return lms;
	}
	
	/**
	 * Each call appends a new model, even when one with the same landmarks already exists.
	 */
	public CephAnalysisMeasurementModel addUserOwnDistanceMeasurement(String name, AnatomicLandmark landmark1, AnatomicLandmark landmark2) {
		if (m_UserDefinedMeasurements == null) {
			m_UserDefinedMeasurements = new ArrayList<CephAnalysisMeasurementModel>();
		}
		CephAnalysisMeasurementModel distance = new CephAnalysisMeasurementModel(CephAnalysis.TYPE_DISTANCE, name, landmark1, landmark2);
		m_UserDefinedMeasurements.add(distance);
		return distance;
	}
	
	public CephAnalysisMeasurementModel addUserOwnPointMovementMeasurement(String name, AnatomicLandmark landmark) {
		if (m_UserDefinedMeasurements == null) {
			m_UserDefinedMeasurements = new ArrayList<CephAnalysisMeasurementModel>();
		}
		CephAnalysisMeasurementModel movement = new CephAnalysisMeasurementModel(CephAnalysis.TYPE_POINT_MOVEMENT, name, landmark);
		m_UserDefinedMeasurements.add(movement);
		return movement;
	}
	
	/**
	 * Only the first landmark of each model is compared, and the first match wins, so a distance
	 * that uses lm as its second landmark is not found.
	 */
	public CephAnalysisMeasurementModel getUserDefinedMeasurement(AnatomicLandmark lm) {
		if (m_UserDefinedMeasurements == null) {
			return null;
		}
		
		for (CephAnalysisMeasurementModel model : m_UserDefinedMeasurements) {
			if (model.getAnatomicLandmark1().equals(lm)) {
				return model;
			}
		}
		return null;
	}
	/**
	 * Returns the live list, not a copy, so anything a caller adds becomes part of the
	 * controller's state.
	 */
	public ArrayList<CephAnalysisMeasurementModel> getUserDefinedMeasurements() {
		if (m_UserDefinedMeasurements == null) {
			m_UserDefinedMeasurements = new ArrayList<CephAnalysisMeasurementModel>();
		}
		return m_UserDefinedMeasurements;
	}
	
	/**
	 * A filtered list is built and swapped in, so a list handed out earlier by
	 * getUserDefinedMeasurements still holds the deleted entries.
	 */
	public void removeDeletedUserDefinedMeasurements() {
		if (m_UserDefinedMeasurements == null) {
			return;
		}
		ArrayList<CephAnalysisMeasurementModel> newList = new ArrayList<CephAnalysisMeasurementModel>();
		for (int i = 0; i < m_UserDefinedMeasurements.size(); i++) {
			if (m_UserDefinedMeasurements.get(i).isDeleted() == false) {
				newList.add(m_UserDefinedMeasurements.get(i));
			}
		}
		m_UserDefinedMeasurements = newList;
	}
	
	public void updateRootPointDistances() {
		fireModelChangeEvent(47, true);
	}
	
	public void setSurfacePointsVisibility(boolean value) {
		showSurfacePoints_ = value;
	}

	/**
	 * With updateNow false only the flag changes; the container and listeners learn of it on a
	 * later call with updateNow true.
	 */
	public void setCephPointsVisibility(boolean value, boolean updateNow) {
		showCephPoints_ = value;
		if (updateNow) {
			cephContainer_.updateCephalometricPointsVisibility(value);
			fireModelChangeEvent(41, value, true);
		}
	}

	/**
	 * Fires at once. The flag also decides whether addAnatomicLandmark may add root tips.
	 */
	public void setRootPointsVisibility(boolean value) {
		showRootPoints_ = value;
		fireModelChangeEvent(52, value, true);
	}
	
	/**
	 * Only stores the flag; no event is fired.
	 */
	public void setRotationCenterVisibility(boolean value) {
		showRotationCenters_ = value;
	}
	
	public boolean getSurfacePointsVisibility() {
		return showSurfacePoints_;
	}
	
	public boolean getCephPointsVisibility() {
		return showCephPoints_;
	}	
	
	public boolean getRootPointsVisibility() {
		return showRootPoints_;
	}

	public boolean getRotationCenterVisibility() {
		return showRotationCenters_;
	}

	/**
	 * Example: after clearCurrentLandmarkConfiguration with the default selection, this returns
	 * 10; after setCurrentLandmarkConfiguration(3) it returns 3.
	 */
	public int getCurrentLandmarkConfiguration() {
		if (currentLandmarkConfiguration_ != -1) {
			return currentLandmarkConfiguration_;
		}
		return selectedAnalysisLandmarkConfiguration_;
	}

	public void clearCurrentLandmarkConfiguration() {
		setCurrentLandmarkConfiguration(-1);
	}
	
	
	//Adds a ceph analysis plane and updates if necessary
	public void addCephAnalysisPlane(PlaneModel plane) {
		// A null plane still creates the empty map but does not mark the planes dirty.
		if (m_CephAnalysisPlanes == null) {
			m_CephAnalysisPlanes = new HashMap<Integer, PlaneModel>();
		}
		if (plane != null) {
			m_CephAnalysisPlanes.put(plane.getType(), plane);
			needToUpdatePlanes_ = true;
		}
	}
	
	//Runs an update if plane was added before
	public void updateCephAnalysisPlanes() {
		// The flag is cleared before firing, so a plane added by a listener during the event marks
		// the planes dirty again for the next call.
		if (needToUpdatePlanes_) {
			needToUpdatePlanes_ = false;
			fireModelChangeEvent(50);
		}
	}
	
	//Runs the update to create the measurements
	public void updateCephAnalysisMeasurements(ActionController controller, String selectedAnalysis) {

		// Models are built only when none exist. A change of analysis therefore needs
		// resetCephAnalysisModels first; otherwise the models built for the earlier analysis are
		// handed to the new analysis' update.
		if (m_CephAnalysisMeasurements == null) {
			//create models
			m_CephAnalysisMeasurements = createMeasurementModels(selectedAnalysis);
		}
		
		//Updates measurements, according to selected analysis
		if (selectedAnalysis.equals("Orthognathic Surgery")) {
			CephAnalysisOrthognathicSurgery.updateMeasurements(controller, m_CephAnalysisMeasurements);
		} else if (selectedAnalysis.equals("TFA Perrotti Analysis")) {
			CephAnalysisPerrotti.updateMeasurements(controller, m_CephAnalysisMeasurements);
		} else if (selectedAnalysis.equals("Transversal Analysis")) {
			CephAnalysisTransversal.updateMeasurements(controller, m_CephAnalysisMeasurements);
		} else if (selectedAnalysis.equals("Delaire")) {
			CephAnalysisDelaire.updateMeasurements(controller, m_CephAnalysisMeasurements);
		} else if (selectedAnalysis.equals("Ricketts Lateral")) {
			CephAnalysisRickettsLateral.updateMeasurements(controller, m_CephAnalysisMeasurements);
		} else if (selectedAnalysis.equals("Ricketts PA")) {
			CephAnalysisRickettsPA.updateMeasurements(controller, m_CephAnalysisMeasurements);
		}
	}
	
	
	//Creates the measurement models
	private HashMap<Integer, CephAnalysisMeasurementModel> createMeasurementModels(String selectedAnalysis) {
		HashMap<Integer, CephAnalysisMeasurementModel> models = new HashMap<Integer, CephAnalysisMeasurementModel>();
		HashMap<Integer, String> names = null;
		HashMap<Integer, Integer> types = null;
		// Each listed analysis supplies static maps from measurement key to name and to type. The
		// Ricketts Lateral and Ricketts PA branches set neither, so they, like unknown names, get
		// an empty map.
		if (selectedAnalysis.equals("Orthognathic Surgery")) {
			names = CephAnalysisOrthognathicSurgery.names_;
			types = CephAnalysisOrthognathicSurgery.types_;
		} else if (selectedAnalysis.equals("TFA Perrotti Analysis")) {
			names = CephAnalysisPerrotti.names_;
			types = CephAnalysisPerrotti.types_;
		} else if (selectedAnalysis.equals("Transversal Analysis")) {
			names = CephAnalysisTransversal.names_;
			types = CephAnalysisTransversal.types_;
		} else if (selectedAnalysis.equals("Delaire")) {
			names = CephAnalysisDelaire.names_;
			types = CephAnalysisDelaire.types_;
		} else if (selectedAnalysis.equals("Ricketts Lateral")) {
		} else if (selectedAnalysis.equals("Ricketts PA")) {
		}
		
		if (names == null || types == null) {
			return models;
		}
		
		//Create all new models
		for (Integer key : names.keySet()){
			CephAnalysisMeasurementModel model = new CephAnalysisMeasurementModel(types.get(key), names.get(key));
			models.put(key, model);
		}
		return models;
	}
	
	public HashMap<Integer, CephAnalysisMeasurementModel> getCephAnalysisMeasurementModels() {
		return m_CephAnalysisMeasurements;
	}
	
	
	
	public void resetCephAnalysisModels() {
		// The maps are cleared before being dropped, so a caller still holding a returned map sees
		// it empty. Setting the dirty flag makes the next updateCephAnalysisPlanes announce that
		// the planes were removed.
		if (m_CephAnalysisMeasurements != null) {
			m_CephAnalysisMeasurements.clear();
			m_CephAnalysisMeasurements = null;
		}
		if (m_CephAnalysisPlanes != null) {
			needToUpdatePlanes_ = true;
			m_CephAnalysisPlanes.clear();
			m_CephAnalysisPlanes = null;
		}
	}
	
	public HashMap<Integer, PlaneModel> getCephAnalysisPlanes() {
		return m_CephAnalysisPlanes;
	}

	/**
	 * Returns null when no planes exist at all, but an empty list when planes exist and none has
	 * this direction.
	 */
	public ArrayList<PlaneModel> getCephAnalysisPlanes(int dir) {
		if (m_CephAnalysisPlanes == null || m_CephAnalysisPlanes.size() == 0) {
			return null;
		}

		ArrayList<PlaneModel> planes = new ArrayList<PlaneModel>();
		for (Integer key : m_CephAnalysisPlanes.keySet()) {
			PlaneModel plane = m_CephAnalysisPlanes.get(key);
			if (plane.getDir() == dir) {
				planes.add(plane);
			}
		}
		return planes;
	}
	
	
	public PlaneModel removeCephAnalysisPlane(int type) {

		if (m_CephAnalysisPlanes == null) {
			return null;
		}
		
		// Only removing a type that exists marks the planes dirty; an absent type returns null and
		// leaves the flag as it was.
		if (m_CephAnalysisPlanes.containsKey(type)) {
			PlaneModel plane = m_CephAnalysisPlanes.get(type);
			m_CephAnalysisPlanes.remove(type);
			needToUpdatePlanes_ = true;
			return plane;
		}
		return null;
	}
	
	public PlaneModel getCephAnalysisPlane(int type) {
		
		if (m_CephAnalysisPlanes == null) {
			return null;
		}

		if (m_CephAnalysisPlanes.containsKey(type)) {
			return m_CephAnalysisPlanes.get(type);
		}
		return null;
	}
	
	/**
	 * Only stores the flag; unlike the point visibility setters, no event is fired.
	 */
	public void setCephMeasurementsVisibility(boolean value) {
		showCephMeasurements_ = value;
	}

	public boolean getCephMeasurementsVisibility() {
		return showCephMeasurements_;
	}
}
