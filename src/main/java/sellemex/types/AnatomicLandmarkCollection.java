/*
 * Keeps one item per ordinary landmark type, plus any number of user-defined, root-tip and
 * rotation-center landmarks. Each item carries an order number and a selection flag per
 * configuration id. addConfiguration gives each listed type its argument index as its order
 * number, and getLandmarks(int) filters items by that id and sorts them by it. updateLandmarks
 * binds incoming annotations to items, and addPoint writes a point into whichever landmark the
 * configuration currently has selected.
 */
package sellemex.types;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import javax.vecmath.Point3d;

import ralradex.tools.RxLogWriter;
import sellemex.types.AnatomicLandmark.Type;

public class AnatomicLandmarkCollection implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Insertion order matters: a new item's default-configuration order number is the list size
	 * when it is created.
	 */
	private ArrayList<CollectionItem> m_items = new ArrayList<>();

	/**
	 * Every item gets an order number and a flag under this id, but getLandmarks(int) treats any
	 * negative id as the default view.
	 */
	public final int DEFAULT_CONFIGURATION_ID = -1;

	// ******************************************************************************

	public AnatomicLandmarkCollection()
	{
		// Add general points that are not in any configuration
		for (Type landmarkType : Type.values()) {
			// The three excluded types can occur many times, so they are added only on demand;
			// every other type gets exactly one item with no point, which later annotations fill
			// in.
			if (landmarkType != Type.USER_DEFINED && landmarkType != Type.ROOT_TIP && landmarkType != Type.ROTATION_CENTER) {
				m_items.add(new CollectionItem(new AnatomicLandmark(landmarkType, landmarkType.getName(), null)));
			}
		}
	}
	
	
	public ArrayList<AnatomicLandmark> getUserDefinedLandmarks()
	{
		ArrayList<AnatomicLandmark> landmarks = new ArrayList<>();
		for (CollectionItem item : m_items) {
			if (item.landmark.getType() == Type.USER_DEFINED)
				landmarks.add(item.landmark);
		}
		return landmarks;
	}
	public ArrayList<AnatomicLandmark> getRootTips()
	{
		ArrayList<AnatomicLandmark> landmarks = new ArrayList<>();
		for (CollectionItem item : m_items) {
			if (item.landmark.getType() == Type.ROOT_TIP)
				landmarks.add(item.landmark);
		}
		return landmarks;
	}
	public ArrayList<AnatomicLandmark> getRotationCenters()
	{
		ArrayList<AnatomicLandmark> landmarks = new ArrayList<>();
		for (CollectionItem item : m_items) {
			if (item.landmark.getType() == Type.ROTATION_CENTER)
				landmarks.add(item.landmark);
		}
		return landmarks;
	}
	/**
	 * Returns the list of landmarks that belong to the passed configuration, in
	 * the arrangement specified in the configuration. If the passed configuration
	 * id is negative, the default list of landmarks is returned.
	 */
	public ArrayList<AnatomicLandmark> getLandmarks(int configuration)
	{
		if (configuration < 0) {
			return getLandmarks();
		}
		
		ArrayList<AnatomicLandmark> landmarks = new ArrayList<>();
		for (CollectionItem item : m_items) {
			// Only items holding an order number for this id are included: those registered by
			// addConfiguration, or whose landmark carried saved configuration info.
			if (item.orderNumbers.containsKey(configuration)) {
				landmarks.add(item.landmark);
			}
		}

		// For example, addConfiguration(5, A, B) gives A order 0 and B order 1, so A comes first.
		landmarks.sort(new LandmarkSorter(configuration));
		return landmarks;
	}
	/**
	 * Returns the landmarks of known type in default order, followed by the
	 * user defined landmarks
	 */
	private ArrayList<AnatomicLandmark> getLandmarks()
	{
		// Root tips and rotation centers fall into neither part, so the default view omits them.
		ArrayList<AnatomicLandmark> landmarks = getLandmarksOfKnownType();
		landmarks.sort(defaultSorter);
		for (CollectionItem item : m_items) {
			if (item.landmark.getType() == Type.USER_DEFINED)
				landmarks.add(item.landmark);
		}
		return landmarks;
	}
	public AnatomicLandmark getLandmarkOfType(Type landmarkType)
	{
		// These types can have many instances, so no single one is returned; null also results
		// when no item of the type exists.
		if (landmarkType == Type.USER_DEFINED || landmarkType == Type.ROOT_TIP || landmarkType == Type.ROTATION_CENTER) {
			return null;
		}
		
		for (CollectionItem item : m_items) {
			if (item.landmark.getType() == landmarkType)
				return item.landmark;
		}
		return null;
	}

	public void updateLandmarks(ArrayList<CAnnotation> annotations)
	{
		if (annotations != null) {
			ArrayList<AnatomicLandmark> landmarksOfKnownType = getLandmarksOfKnownType();
			ArrayList<AnatomicLandmark> userDefinedLandmarks = new ArrayList<>();
			// Root tips and rotation centers are searched with the user-defined ones because all
			// three are matched by annotation number and image id rather than by type.
			userDefinedLandmarks.addAll(getUserDefinedLandmarks());
			userDefinedLandmarks.addAll(getRootTips());
			userDefinedLandmarks.addAll(getRotationCenters());

			for (CAnnotation canno : annotations) {
				AnatomicLandmark landmark = null;
				
				// find the landmark with the same type, if it that exists:
				for (AnatomicLandmark tmpLandmark : landmarksOfKnownType) {
					// A landmark's type matches when its annotation type equals the annotation's
					// sub-type; the first match takes the annotation, replacing any earlier one.
					if (tmpLandmark.getType().getAnnotationType() == canno.getSubType()) {
						landmark = tmpLandmark;
						break;
					}
				}
				
				if (landmark != null) {
					landmark.setCAnnotation(canno);
				}
				else{
					// we have a new landmark type
					if(canno.getSubType() == 1 || canno.getSubType() == 25 || canno.getSubType() == 26){
						// find the landmark with the same unique AnnotationNumber, if it that exists:
						landmark = userDefinedLandmarks.stream().filter(lm -> lm.getCAnnotation().getAnnotationNumber() == canno.getAnnotationNumber() && lm.getCAnnotation().getAnnotation().getImageID() == canno.getAnnotation().getImageID()).findFirst().orElse(null);
						// The new item is not put into userDefinedLandmarks, so a later annotation
						// in the same call with the same number and image adds a second item.
						if(landmark == null){
							// add new landmark to the collection
							addUserDefinedLandmark(new AnatomicLandmark(canno));
						}
						else {
							landmark.setCAnnotation(canno);
						}
					}
				}
			}
		}
	}
	public void deleteLandmark(AnatomicLandmark landmark)
	{
		if (landmark == null) {
			return;
		}
		
		CollectionItem item = getItem(landmark);
		if (item != null) {
			// Variable-count types are dropped entirely. Fixed types keep their item and its order
			// numbers but get a fresh empty landmark, so the slot stays in every configuration and
			// its selection flags are cleared.
			if (item.landmark.getType() == Type.USER_DEFINED || item.landmark.getType() == Type.ROOT_TIP || item.landmark.getType() == Type.ROTATION_CENTER) {
				// Remove the item completely
				m_items.remove(item);
			}
			else {
				// Replace it with an undefined one
				item.replaceLandmark(new AnatomicLandmark(landmark.getType(), landmark.getType().getName(), null));
			}
			// The annotation is marked deleted only when the landmark was found in the collection.
			landmark.getCAnnotation().setDeleted();
		}
	}
	public AnatomicLandmark addPoint(Point3d point, int targetConfiguration)
	{
		AnatomicLandmark retVal = null;

		// With nothing selected in the configuration, the point is discarded and null is returned.
		AnatomicLandmark activeLandmark = getSelectedLandmark(targetConfiguration);
		if (activeLandmark != null) {
			activeLandmark.setPoint(point);
			retVal = activeLandmark;
		}
		// Passing false makes this call return without touching the selection, so the landmark
		// just filled stays selected.
		setNextUndefinedPointSelected(targetConfiguration, false);

		return retVal;
	}
	public AnatomicLandmark addUserDefinedLandmark(Point3d point, int targetConfiguration, Type type, String name, Color color)
	{
		AnatomicLandmark retVal = null;

		// A null or empty name cancels the addition: nothing is stored and null is returned.
		if (name != null && !name.equals("")) {
			retVal = new AnatomicLandmark(type, name, point);
			if (type == Type.USER_DEFINED && targetConfiguration != DEFAULT_CONFIGURATION_ID) {
				// new user defined landmark gets the order-number after the landmarks of the configuration
				int orderNumber = getNumberOfLandmarksInConfiguration(targetConfiguration);
				retVal.saveConfigurationInfo(targetConfiguration, orderNumber);
			}
			
			retVal.setColor(color);
			
			addUserDefinedLandmark(retVal);
		}
		else {
			RxLogWriter.LOG.error("New landmark adding canceled.");
		}

		return retVal;
	}
	private void addUserDefinedLandmark(AnatomicLandmark landmark)
	{
		// CollectionItem reads the default order and the saved configurations when it is
		// constructed, so the landmark's configuration info must be set before this call.
		m_items.add(new CollectionItem(landmark));
	}
	public void addConfiguration(int configurationID, Type... landmarkTypes)
	{
		if (landmarkTypes == null) {
			return;
		}
		
		// The argument index is the order number, so skipped entries leave gaps: (7, X,
		// USER_DEFINED, Y) gives X order 0 and Y order 2. Repeating an id overwrites the order
		// numbers and clears selection only for the types listed.
		for (int i = 0; i < landmarkTypes.length; i++) {
			Type landmarkType = landmarkTypes[i];
			if (landmarkType == null || landmarkType == Type.USER_DEFINED || landmarkType == Type.ROOT_TIP || landmarkType == Type.ROTATION_CENTER)
				continue;

			for (CollectionItem item : m_items) {
				if (item.landmark.getType() == landmarkType) {
					item.orderNumbers.put(configurationID, i);
					item.isActiveFlags.put(configurationID, false);
				}
			}
		}
	}

	public boolean setLandmarkSelected(AnatomicLandmark landmark, int targetConfiguration)
	{
		// A landmark outside the configuration leaves all flags untouched; a null landmark skips
		// this check.
		if (landmark != null && !getLandmarks(targetConfiguration).contains(landmark)) {
			return false;
		}

		for (CollectionItem item : m_items) {
			if (item.landmark.equals(landmark)) {
				// replace changes only an existing key, so an item never joins a configuration
				// through selection.
				item.isActiveFlags.replace(targetConfiguration, true);
			}
			else {
				if (item.isActiveFlags.containsKey(targetConfiguration)) {
					item.isActiveFlags.replace(targetConfiguration, false);
				}
			}
		}

		return true;
	}
	/**
	 * Makes all landmarks of a configuration non-selected
	 */
	public void deselectAllLandmarks(int targetConfiguration)
	{
		for (CollectionItem item : m_items) {
			if (item.isActiveFlags.containsKey(targetConfiguration)) {
				item.isActiveFlags.replace(targetConfiguration, false);
			}
		}
	}
	public AnatomicLandmark getSelectedLandmark(int configurationID)
	{
		for (CollectionItem item : m_items) {
			// The first item in list order with a true flag wins.
			if (item.isActiveFlags.containsKey(configurationID) && item.isActiveFlags.get(configurationID))
				return item.landmark;
		}
		return null;
	}
	public void setNextUndefinedPointSelected(int targetConfiguration, boolean allowAutoSelection)
	{
		if (allowAutoSelection) {
			ArrayList<AnatomicLandmark> landmarks = getLandmarks(targetConfiguration);
			AnatomicLandmark currentLandmark = getSelectedLandmark(targetConfiguration);
			boolean undefinedPointFound = false;
			int firstIndex = 0;
			if (currentLandmark != null) {
				// Find position of current landmark
				for (AnatomicLandmark landmark : landmarks) {
					// Does the types match? -> The user might have changed the configuration and then the old landmark type is not present
					if (currentLandmark.getType() == landmark.getType()) {
						// The search starts just past the selected landmark's type: if it sits at
						// index 2 of 5, the search starts at index 3.
						firstIndex = landmarks.indexOf(landmark) + 1;
					}					
				}
			}
			// Start from the beginning when the current landmark is the last one
			if (firstIndex >= landmarks.size()) {
				// When the selected landmark was last, the search restarts from the first
				// landmark.
				firstIndex = 0;
			}
			
			// First unselect all
			for (AnatomicLandmark landmark : landmarks) {
				getItem(landmark).isActiveFlags.replace(targetConfiguration, false);
			}
			// Then set the first undefined one selected
			for(int i = firstIndex; i < landmarks.size(); i++) {
				AnatomicLandmark landmark = landmarks.get(i);
				boolean setActive = false;
				if(landmark.isUndefined() && !undefinedPointFound){
					undefinedPointFound = true;
					setActive = true;
				}
				
				// Only indices from firstIndex onward are visited, with no wrap-around. If no
				// undefined landmark follows the previous selection, nothing stays selected, even
				// when earlier ones are undefined.
				getItem(landmark).isActiveFlags.replace(targetConfiguration, setActive);
			}
		}
	}

	private CollectionItem getItem(AnatomicLandmark landmark)
	{
		for (CollectionItem item : m_items) {
			// A linear search by equals; null when the landmark is not in the collection.
			if (item.landmark.equals(landmark))
				return item;
		}
		return null;
	}
	private ArrayList<AnatomicLandmark> getLandmarksOfKnownType()
	{
		ArrayList<AnatomicLandmark> landmarks = new ArrayList<>();
		for (CollectionItem item : m_items) {
			if (item.landmark.getType() != Type.USER_DEFINED && item.landmark.getType() != Type.ROOT_TIP && item.landmark.getType() != Type.ROTATION_CENTER)
				landmarks.add(item.landmark);
		}
		return landmarks;
	}
	private int getNumberOfLandmarksInConfiguration(int configurationID)
	{
		// This equals the next free order number only while the numbers run 0 to n-1 without gaps.
		int count = 0;
		for (CollectionItem item : m_items) {
			if (item.orderNumbers.containsKey(configurationID)) {
				count++;
			}
		}
		return count;
	}

	
	
	/**
	 * Sorts the landmarks according to their position in a configuration
	 */
	private class LandmarkSorter implements Comparator<AnatomicLandmark>
	{
		private final int m_configurationID;

		public LandmarkSorter(int configurationID)
		{
			m_configurationID = configurationID;
		}

		@Override
		public int compare(AnatomicLandmark o1, AnatomicLandmark o2)
		{
			int index1 = getItem(o1).getOrderNumber(m_configurationID);
			int index2 = getItem(o2).getOrderNumber(m_configurationID);
			// Ascending by order number; an item with no entry counts as -1 and would sort first.
			return index1 - index2;
		}
	}
	/**
	 * Sets the landmarks in a default order
	 */
	private static Comparator<AnatomicLandmark> defaultSorter = new Comparator<AnatomicLandmark>() {
		@Override
		public int compare(AnatomicLandmark o1, AnatomicLandmark o2)
		{
			// Ascending by the annotation type attached to each landmark's type.
			return o1.getType().getAnnotationType() - o2.getType().getAnnotationType();
		}
	};
	
	/**
	 * Storage class of each landmark
	 * 
	 */
	private class CollectionItem
	{
		public AnatomicLandmark landmark;
		public final HashMap<Integer, Integer> orderNumbers = new HashMap<>();
		public final HashMap<Integer, Boolean> isActiveFlags = new HashMap<>();

		public CollectionItem(AnatomicLandmark anatomicLandmark)
		{
			this.landmark = anatomicLandmark;

			// The size is read before the item is appended, so the first item gets 0, the second
			// 1, and so on.
			orderNumbers.put(DEFAULT_CONFIGURATION_ID, m_items.size());
			isActiveFlags.put(DEFAULT_CONFIGURATION_ID, false);
			
			// Read out other configurations
			int[] configurations = landmark.getSavedConfigurations();
			if (configurations != null) {
				for (int configurationID : configurations) {
					// Saved entries let a landmark rebuilt from stored data rejoin its
					// configurations at its stored position.
					orderNumbers.put(configurationID, landmark.getOrderNumberInConfiguration(configurationID));
					isActiveFlags.put(configurationID, false);
				}
			}
		}
		public int getOrderNumber(int configurationID)
		{
			if (orderNumbers.containsKey(configurationID))
				return orderNumbers.get(configurationID);
			else
				return -1;
		}
		public void replaceLandmark(AnatomicLandmark newLandmark)
		{
			this.landmark = newLandmark;
			
			// Only the flags are cleared; order numbers stay, so the slot keeps its position in
			// every configuration.
			for(Integer i : isActiveFlags.keySet())
	        {
				isActiveFlags.replace(i, false);
	        }
		}
	}
}
