/*
 * A distance measurement of the surgery planning between two anatomic landmarks, with the name the
 * user gave it. The distance follows the landmarks when the segments holding them are moved.
 */
package sellemex.surgery;

import sellemex.types.AnatomicLandmark;

public class SurgeryMeasurement {

	private final String m_Name;
	private final AnatomicLandmark m_Landmark1;
	private final AnatomicLandmark m_Landmark2;

	public SurgeryMeasurement(String name, AnatomicLandmark landmark1, AnatomicLandmark landmark2) {
		m_Name = name;
		m_Landmark1 = landmark1;
		m_Landmark2 = landmark2;
	}

	public String getName() {
		return m_Name;
	}

	public AnatomicLandmark getLandmark1() {
		return m_Landmark1;
	}

	public AnatomicLandmark getLandmark2() {
		return m_Landmark2;
	}

	/** @return the current distance of the two landmarks */
	public double getDistance() {
		return m_Landmark1.getPoint().distance(m_Landmark2.getPoint());
	}
}
