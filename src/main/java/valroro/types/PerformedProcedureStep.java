/*
 * The state of a Modality Performed Procedure Step as it is reported to the MPPS peer: the SOP
 * instance UID of the step, its id, status ("IN PROGRESS", "COMPLETED" or "DISCONTINUED"), the
 * performing station and location and the start and end date and time (yyyymmdd, hhmmss).
 */
package valroro.types;

import java.io.Serializable;

/**
 * A mutable holder with no checks: each field stays null or 0 until its setter runs.
 */
public class PerformedProcedureStep implements Serializable {

	private static final long serialVersionUID = 1L;

	private String m_strPpsInstanceUID;
	private String m_strStepID;
	/**
	 * Any string is accepted, so a value outside the three defined statuses is stored as given.
	 */
	private String m_strStepStatus;
	private String m_strPerformedStationAeTitle;
	private String m_strPerformedStationName;
	private String m_strPerformedLocation;
	/**
	 * Times are stored as hhmmss ints, so leading zeros drop out: 09:00:00 becomes 90000, and
	 * 14:30:05 becomes 143005. Dates are stored the same way as yyyymmdd ints.
	 */
	private int m_nStartDate;
	private int m_nStartTime;
	private int m_nEndDate;
	private int m_nEndTime;

	/**
	 * Leaves every field at its default: null for the strings and 0 for the dates and times.
	 */
	public PerformedProcedureStep() {
	}

	/** Copy constructor. */
	public PerformedProcedureStep(PerformedProcedureStep other) {
		// All ten fields are copied one by one. The strings are immutable, so the copy can be
		// changed without affecting the original. A field added to the class must also be copied
		// here, or copies lose it. A null argument throws NullPointerException.
		m_strPpsInstanceUID = other.m_strPpsInstanceUID;
		m_strStepID = other.m_strStepID;
		m_strStepStatus = other.m_strStepStatus;
		m_strPerformedStationAeTitle = other.m_strPerformedStationAeTitle;
		m_strPerformedStationName = other.m_strPerformedStationName;
		m_strPerformedLocation = other.m_strPerformedLocation;
		m_nStartDate = other.m_nStartDate;
		m_nStartTime = other.m_nStartTime;
		m_nEndDate = other.m_nEndDate;
		m_nEndTime = other.m_nEndTime;
	}

	public String getPpsInstanceUID() {
		return m_strPpsInstanceUID;
	}

	public void setPpsInstanceUID(String ppsInstanceUID) {
		m_strPpsInstanceUID = ppsInstanceUID;
	}

	public String getStepID() {
		return m_strStepID;
	}

	public void setStepID(String stepID) {
		m_strStepID = stepID;
	}

	public String getStepStatus() {
		return m_strStepStatus;
	}

	public void setStepStatus(String stepStatus) {
		m_strStepStatus = stepStatus;
	}

	public String getPerformedStationAeTitle() {
		return m_strPerformedStationAeTitle;
	}

	public void setPerformedStationAeTitle(String performedStationAeTitle) {
		m_strPerformedStationAeTitle = performedStationAeTitle;
	}

	public String getPerformedStationName() {
		return m_strPerformedStationName;
	}

	public void setPerformedStationName(String performedStationName) {
		m_strPerformedStationName = performedStationName;
	}

	public String getPerformedLocation() {
		return m_strPerformedLocation;
	}

	public void setPerformedLocation(String performedLocation) {
		m_strPerformedLocation = performedLocation;
	}

	public int getStartDate() {
		return m_nStartDate;
	}

	public void setStartDate(int startDate) {
		m_nStartDate = startDate;
	}

	public int getStartTime() {
		return m_nStartTime;
	}

	public void setStartTime(int startTime) {
		m_nStartTime = startTime;
	}

	/**
	 * End date and time stay 0 until the step is given an end.
	 */
	public int getEndDate() {
		return m_nEndDate;
	}

	public void setEndDate(int endDate) {
		m_nEndDate = endDate;
	}

	public int getEndTime() {
		return m_nEndTime;
	}

	public void setEndTime(int endTime) {
		m_nEndTime = endTime;
	}
}
