/*
 * A treatment plan of a patient: its name, creation date and status.
 */
package evronia.melmetra;

import java.io.Serializable;

/**
 * Stores one treatment plan of a patient as a mutable bean; its attributes are PlanAttr objects
 * that carry the same plan ID. Fields start at 0 and null, and setters accept any value without
 * checks.
 */
public class TreatmentPlan implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nPlanID;
	private int m_nPatientID;
	private String m_strPlanName;
	/**
	 * A bare int; this class enforces no date format or range.
	 */
	private int m_nCreatedDate;
	private int m_nStatus;

	public TreatmentPlan() {
	}

	/** Copy constructor. */
	public TreatmentPlan(TreatmentPlan other) {
		// A null other throws NullPointerException; the plan name String is shared, which is
		// harmless because String is immutable.
		m_nPlanID = other.m_nPlanID;
		m_nPatientID = other.m_nPatientID;
		m_strPlanName = other.m_strPlanName;
		m_nCreatedDate = other.m_nCreatedDate;
		m_nStatus = other.m_nStatus;
	}

	public int getPlanID() {
		return m_nPlanID;
	}

	public void setPlanID(int planID) {
		m_nPlanID = planID;
	}

	public int getPatientID() {
		return m_nPatientID;
	}

	public void setPatientID(int patientID) {
		m_nPatientID = patientID;
	}

	public String getPlanName() {
		return m_strPlanName;
	}

	public void setPlanName(String planName) {
		m_strPlanName = planName;
	}

	public int getCreatedDate() {
		return m_nCreatedDate;
	}

	public void setCreatedDate(int createdDate) {
		m_nCreatedDate = createdDate;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int status) {
		m_nStatus = status;
	}
}
