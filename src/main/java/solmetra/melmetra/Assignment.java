/*
 * Assigns a patient to a provider (a user person). A primary assignment makes the provider the
 * patient's main provider; other assignments make it a secondary provider. Status 1 is active.
 */
package solmetra.melmetra;

import java.io.Serializable;

public class Assignment implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nAssignmentID;
	private int m_nProviderID;
	private int m_nPatientID;
	private boolean m_bPrimary;
	private int m_nStatus;

	public Assignment() {
	}

	/** Copy constructor. */
	public Assignment(Assignment other) {
		m_nAssignmentID = other.m_nAssignmentID;
		m_nProviderID = other.m_nProviderID;
		m_nPatientID = other.m_nPatientID;
		m_bPrimary = other.m_bPrimary;
		m_nStatus = other.m_nStatus;
	}

	public int getAssignmentID() {
		return m_nAssignmentID;
	}

	public void setAssignmentID(int assignmentID) {
		m_nAssignmentID = assignmentID;
	}

	public int getProviderID() {
		return m_nProviderID;
	}

	public void setProviderID(int providerID) {
		m_nProviderID = providerID;
	}

	public int getPatientID() {
		return m_nPatientID;
	}

	public void setPatientID(int patientID) {
		m_nPatientID = patientID;
	}

	public boolean isPrimary() {
		return m_bPrimary;
	}

	public void setPrimary(boolean primary) {
		m_bPrimary = primary;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int status) {
		m_nStatus = status;
	}
}
