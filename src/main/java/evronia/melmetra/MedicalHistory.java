/*
 * One medical history record of a patient, taken on the given date.
 */
package evronia.melmetra;

import java.io.Serializable;

/**
 * Stores one medical history record as a mutable bean. Its attributes live in separate MedHistAttr
 * objects carrying the same history ID, and CMedicalHistory pairs the two. The copy constructor
 * carries all five fields over.
 */
public class MedicalHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nHistoryID;
	private int m_nPatientID;
	private int m_nHistoryDate;
	/**
	 * A plain int ID of whoever last updated the record; it changes only through setUpdatedBy or
	 * the copy constructor.
	 */
	private int m_nUpdatedBy;
	private int m_nStatus;

	public MedicalHistory() {
	}

	/** Copy constructor. */
	public MedicalHistory(MedicalHistory other) {
		// A null other throws NullPointerException; all fields are primitives, so the copy shares
		// nothing with the source.
		m_nHistoryID = other.m_nHistoryID;
		m_nPatientID = other.m_nPatientID;
		m_nHistoryDate = other.m_nHistoryDate;
		m_nUpdatedBy = other.m_nUpdatedBy;
		m_nStatus = other.m_nStatus;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int historyID) {
		m_nHistoryID = historyID;
	}

	public int getPatientID() {
		return m_nPatientID;
	}

	public void setPatientID(int patientID) {
		m_nPatientID = patientID;
	}

	public int getHistoryDate() {
		return m_nHistoryDate;
	}

	public void setHistoryDate(int historyDate) {
		m_nHistoryDate = historyDate;
	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int updatedBy) {
		m_nUpdatedBy = updatedBy;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int status) {
		m_nStatus = status;
	}
}
