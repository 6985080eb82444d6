/*
 * A modality worklist entry as the client works with it: the WorklistEntry record with the
 * scheduled procedure, the patient it is scheduled for and whether it came from the local server
 * (true) or from a DICOM worklist provider (false). Also used as the search key of a worklist
 * query, where the patient's person holds the name and id criteria.
 */
package valroro.types;

import java.io.Serializable;

import solmetra.melmetra.Person;
import solmetra.melmetra.WorklistEntry;
import solmetra.types.CPatient;

/**
 * Every accessor except those for the patient and the local flag reads or writes straight through
 * to the wrapped WorklistEntry, so the record always holds the current values, and changes made
 * through getWorklistEntry() show up here too.
 */
public class CWorklistEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The forwarding methods dereference this field, so it must not be null; the one-argument
	 * constructor stores whatever it is given, and a null there makes every forwarding call throw
	 * NullPointerException.
	 */
	private final WorklistEntry m_WorklistEntry;
	/**
	 * Null until setCPatient runs; getPerson and setCPatient both allow for that.
	 */
	private CPatient m_CPatient;
	/**
	 * Starts false, so an entry counts as coming from a worklist provider unless setLocal(true) is
	 * called.
	 */
	private boolean m_Local = false;

	/**
	 * Starts from an empty record so that a new entry or a search key can be filled field by field
	 * through the setters.
	 */
	public CWorklistEntry() {
		m_WorklistEntry = new WorklistEntry();
	}

	/**
	 * Wraps the given record as it is, so the setters below change that same object for every
	 * holder of it.
	 */
	public CWorklistEntry(WorklistEntry worklistEntry) {
		m_WorklistEntry = worklistEntry;
	}

	public WorklistEntry getWorklistEntry() {
		return m_WorklistEntry;
	}

	public CPatient getCPatient() {
		return m_CPatient;
	}

	/** Sets the patient and records its person id in the worklist record. */
	public void setCPatient(CPatient cpatient) {
		// The patient is always stored, but its id is only copied into the record when it has a
		// person. Passing null or a patient without a person leaves the earlier patient id in the
		// record, so the record and m_CPatient can then name different patients.
		m_CPatient = cpatient;
		if (cpatient != null && cpatient.getPerson() != null)
			m_WorklistEntry.setPatientID(cpatient.getPersonID());
	}

	/** The patient's person record, or null without a patient. */
	public Person getPerson() {
		// Gives null both when no patient is set and when the patient has no person.
		return m_CPatient != null ? m_CPatient.getPerson() : null;
	}

	public boolean isLocal() {
		return m_Local;
	}

	public void setLocal(boolean local) {
		m_Local = local;
	}

	/**
	 * Start date and time are held as plain ints in the record and pass through unchanged, with no
	 * format check.
	 */
	public int getStartDate() {
		return m_WorklistEntry.getStartDate();
	}

	public void setStartDate(int startDate) {
		m_WorklistEntry.setStartDate(startDate);
	}

	public int getStartTime() {
		return m_WorklistEntry.getStartTime();
	}

	public void setStartTime(int startTime) {
		m_WorklistEntry.setStartTime(startTime);
	}

	public String getModality() {
		return m_WorklistEntry.getModality();
	}

	public void setModality(String modality) {
		m_WorklistEntry.setModality(modality);
	}

	public String getScheduledStationAeTitle() {
		return m_WorklistEntry.getScheduledStationAeTitle();
	}

	public void setScheduledStationAeTitle(String aeTitle) {
		m_WorklistEntry.setScheduledStationAeTitle(aeTitle);
	}

	public String getScheduledProcedureStepID() {
		return m_WorklistEntry.getScheduledProcedureStepID();
	}

	public void setScheduledProcedureStepID(String id) {
		m_WorklistEntry.setScheduledProcedureStepID(id);
	}

	public String getScheduledProcedureStepDescription() {
		return m_WorklistEntry.getScheduledProcedureStepDescription();
	}

	public void setScheduledProcedureStepDescription(String description) {
		m_WorklistEntry.setScheduledProcedureStepDescription(description);
	}

	public String getRequestedProcedureID() {
		return m_WorklistEntry.getRequestedProcedureID();
	}

	public void setRequestedProcedureID(String id) {
		m_WorklistEntry.setRequestedProcedureID(id);
	}

	public String getRequestedProcedureDescription() {
		return m_WorklistEntry.getRequestedProcedureDescription();
	}

	public void setRequestedProcedureDescription(String description) {
		m_WorklistEntry.setRequestedProcedureDescription(description);
	}

	public String getPerformingPhysiciansName() {
		return m_WorklistEntry.getPerformingPhysiciansName();
	}

	public void setPerformingPhysiciansName(String name) {
		m_WorklistEntry.setPerformingPhysiciansName(name);
	}

	public String getReferringPhysiciansName() {
		return m_WorklistEntry.getReferringPhysiciansName();
	}

	public void setReferringPhysiciansName(String name) {
		m_WorklistEntry.setReferringPhysiciansName(name);
	}

	public String getRequestingPhysiciansName() {
		return m_WorklistEntry.getRequestingPhysiciansName();
	}

	public void setRequestingPhysiciansName(String name) {
		m_WorklistEntry.setRequestingPhysiciansName(name);
	}

	public String getStudyInstanceUID() {
		return m_WorklistEntry.getStudyInstanceUID();
	}

	public void setStudyInstanceUID(String uid) {
		m_WorklistEntry.setStudyInstanceUID(uid);
	}

	public String getStudyDescription() {
		return m_WorklistEntry.getStudyDescription();
	}

	public void setStudyDescription(String description) {
		m_WorklistEntry.setStudyDescription(description);
	}

	public String getAccessionNumber() {
		return m_WorklistEntry.getAccessionNumber();
	}

	public void setAccessionNumber(String accessionNumber) {
		m_WorklistEntry.setAccessionNumber(accessionNumber);
	}

	/**
	 * Provider, scanner and clinic ids are stored only in the record, like every other forwarded
	 * field; this wrapper holds no copy of them.
	 */
	public String getProviderID() {
		return m_WorklistEntry.getProviderID();
	}

	public void setProviderID(String id) {
		m_WorklistEntry.setProviderID(id);
	}

	public String getScannerID() {
		return m_WorklistEntry.getScannerID();
	}

	public void setScannerID(String id) {
		m_WorklistEntry.setScannerID(id);
	}

	public String getClinicID() {
		return m_WorklistEntry.getClinicID();
	}

	public void setClinicID(String id) {
		m_WorklistEntry.setClinicID(id);
	}
}
