/*
 * One visit in the dental record: the patient, the user and workstation and the date and time
 * (yyyymmdd, hhmmss) of the session. Notes made during the visit belong to it.
 */
package evronia.melmetra;

import java.io.Serializable;

public class DentalSession implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nSessionID;
	private int m_nPatientID;
	private int m_nUserID;
	private int m_nDeviceID;
	private int m_nSessionDate;
	private int m_nSessionTime;

	public DentalSession() {
	}

	public int getSessionID() {
		return m_nSessionID;
	}

	public void setSessionID(int sessionID) {
		m_nSessionID = sessionID;
	}

	public int getPatientID() {
		return m_nPatientID;
	}

	public void setPatientID(int patientID) {
		m_nPatientID = patientID;
	}

	public int getUserID() {
		return m_nUserID;
	}

	public void setUserID(int userID) {
		m_nUserID = userID;
	}

	public int getDeviceID() {
		return m_nDeviceID;
	}

	public void setDeviceID(int deviceID) {
		m_nDeviceID = deviceID;
	}

	public int getSessionDate() {
		return m_nSessionDate;
	}

	public void setSessionDate(int sessionDate) {
		m_nSessionDate = sessionDate;
	}

	public int getSessionTime() {
		return m_nSessionTime;
	}

	public void setSessionTime(int sessionTime) {
		m_nSessionTime = sessionTime;
	}
}
