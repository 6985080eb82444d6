/*
 * A logged user action: the user, the event type (for example 4 patient opened, 5 patient saved, 7
 * image opened), the patient and an event parameter, the workstation and the date and time of the
 * event as yyyymmdd and hhmmss integers.
 */
package solmetra.melmetra;

import java.io.Serializable;

public class UserEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nEventID;
	private int m_nUserID;
	private int m_nEventType;
	private int m_nPatientID;
	private int m_nEventParam;
	private int m_nClientWsID;
	private int m_nEventDate;
	private int m_nEventTime;

	public UserEvent() {
	}

	public int getEventID() {
		return m_nEventID;
	}

	public void setEventID(int eventID) {
		m_nEventID = eventID;
	}

	public int getUserID() {
		return m_nUserID;
	}

	public void setUserID(int userID) {
		m_nUserID = userID;
	}

	public int getEventType() {
		return m_nEventType;
	}

	public void setEventType(int eventType) {
		m_nEventType = eventType;
	}

	public int getPatientID() {
		return m_nPatientID;
	}

	public void setPatientID(int patientID) {
		m_nPatientID = patientID;
	}

	public int getEventParam() {
		return m_nEventParam;
	}

	public void setEventParam(int eventParam) {
		m_nEventParam = eventParam;
	}

	public int getClientWsID() {
		return m_nClientWsID;
	}

	public void setClientWsID(int clientWsID) {
		m_nClientWsID = clientWsID;
	}

	public int getEventDate() {
		return m_nEventDate;
	}

	public void setEventDate(int eventDate) {
		m_nEventDate = eventDate;
	}

	public int getEventTime() {
		return m_nEventTime;
	}

	public void setEventTime(int eventTime) {
		m_nEventTime = eventTime;
	}
}
