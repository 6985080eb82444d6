/*
 * One scheduled procedure of the modality worklist as stored by the server: the patient it belongs
 * to, the scheduled start date and time (yyyymmdd, hhmmss), modality, station AE title, the
 * procedure and step ids and descriptions, the physicians, the study instance UID and description,
 * the accession number and the provider, scanner and clinic ids some worklist providers send in
 * private attributes.
 */
package solmetra.melmetra;

import java.io.Serializable;

/**
 * Every field is non-transient, so all of them belong to the serialized form; the class is a plain
 * mutable holder with no checks of its own.
 */
public class WorklistEntry implements Serializable {

	/**
	 * Java serialization compares this value on both sides and fails with an InvalidClassException
	 * when they differ, so it is kept fixed and changed only when an older serialized form must no
	 * longer be read.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 until setWorklistID is called, which is also the value an entry built with the
	 * default constructor carries.
	 */
	private int m_nWorklistID;
	private int m_nPatientID;
	private int m_nStartDate;
	/**
	 * As an integer, hhmmss drops leading zeros: 09:30:00 is stored as 93000, so code that formats
	 * or parses it must pad it to six digits first; compared as numbers, times of one day still
	 * sort correctly.
	 */
	private int m_nStartTime;
	/**
	 * Each string field is null until its setter is called; nothing here replaces null with an
	 * empty string.
	 */
	private String m_strModality;
	private String m_strScheduledStationAeTitle;
	private String m_strScheduledProcedureStepID;
	private String m_strScheduledProcedureStepDescription;
	private String m_strRequestedProcedureID;
	private String m_strRequestedProcedureDescription;
	private String m_strPerformingPhysiciansName;
	private String m_strReferringPhysiciansName;
	private String m_strRequestingPhysiciansName;
	private String m_strStudyInstanceUID;
	private String m_strStudyDescription;
	private String m_strAccessionNumber;
	private String m_strProviderID;
	private String m_strScannerID;
	private String m_strClinicID;

	/**
	 * Leaves every int at 0 and every string at null; the caller fills the entry through the
	 * setters.
	 */
	public WorklistEntry() {
	}

	/** Copy constructor. */
	public WorklistEntry(WorklistEntry other) {
		// Copies all 19 fields one by one, so any field added to the class needs a line here too.
		// Passing null throws a NullPointerException at this first read. Strings are immutable, so
		// the copy and the source can be changed independently.
		m_nWorklistID = other.m_nWorklistID;
		m_nPatientID = other.m_nPatientID;
		m_nStartDate = other.m_nStartDate;
		m_nStartTime = other.m_nStartTime;
		m_strModality = other.m_strModality;
		m_strScheduledStationAeTitle = other.m_strScheduledStationAeTitle;
		m_strScheduledProcedureStepID = other.m_strScheduledProcedureStepID;
		m_strScheduledProcedureStepDescription = other.m_strScheduledProcedureStepDescription;
		m_strRequestedProcedureID = other.m_strRequestedProcedureID;
		m_strRequestedProcedureDescription = other.m_strRequestedProcedureDescription;
		m_strPerformingPhysiciansName = other.m_strPerformingPhysiciansName;
		m_strReferringPhysiciansName = other.m_strReferringPhysiciansName;
		m_strRequestingPhysiciansName = other.m_strRequestingPhysiciansName;
		m_strStudyInstanceUID = other.m_strStudyInstanceUID;
		m_strStudyDescription = other.m_strStudyDescription;
		m_strAccessionNumber = other.m_strAccessionNumber;
		m_strProviderID = other.m_strProviderID;
		m_strScannerID = other.m_strScannerID;
		m_strClinicID = other.m_strClinicID;
	}

	public int getWorklistID() {
		return m_nWorklistID;
	}

	public void setWorklistID(int worklistID) {
		m_nWorklistID = worklistID;
	}

	public int getPatientID() {
		return m_nPatientID;
	}

	public void setPatientID(int patientID) {
		m_nPatientID = patientID;
	}

	public int getStartDate() {
		return m_nStartDate;
	}

	/**
	 * Stores the value as given without a range check, so 0 or a value that is not a real yyyymmdd
	 * date stays in the entry.
	 */
	public void setStartDate(int startDate) {
		m_nStartDate = startDate;
	}

	public int getStartTime() {
		return m_nStartTime;
	}

	/**
	 * Same as the date: no check that the value is a valid hhmmss time.
	 */
	public void setStartTime(int startTime) {
		m_nStartTime = startTime;
	}

	public String getModality() {
		return m_strModality;
	}

	/**
	 * Like every string setter here, it takes null and stores it as it is.
	 */
	public void setModality(String modality) {
		m_strModality = modality;
	}

	public String getScheduledStationAeTitle() {
		return m_strScheduledStationAeTitle;
	}

	public void setScheduledStationAeTitle(String scheduledStationAeTitle) {
		m_strScheduledStationAeTitle = scheduledStationAeTitle;
	}

	public String getScheduledProcedureStepID() {
		return m_strScheduledProcedureStepID;
	}

	public void setScheduledProcedureStepID(String scheduledProcedureStepID) {
		m_strScheduledProcedureStepID = scheduledProcedureStepID;
	}

	public String getScheduledProcedureStepDescription() {
		return m_strScheduledProcedureStepDescription;
	}

	public void setScheduledProcedureStepDescription(String scheduledProcedureStepDescription) {
		m_strScheduledProcedureStepDescription = scheduledProcedureStepDescription;
	}

	public String getRequestedProcedureID() {
		return m_strRequestedProcedureID;
	}

	public void setRequestedProcedureID(String requestedProcedureID) {
		m_strRequestedProcedureID = requestedProcedureID;
	}

	public String getRequestedProcedureDescription() {
		return m_strRequestedProcedureDescription;
	}

	public void setRequestedProcedureDescription(String requestedProcedureDescription) {
		m_strRequestedProcedureDescription = requestedProcedureDescription;
	}

	public String getPerformingPhysiciansName() {
		return m_strPerformingPhysiciansName;
	}

	public void setPerformingPhysiciansName(String performingPhysiciansName) {
		m_strPerformingPhysiciansName = performingPhysiciansName;
	}

	public String getReferringPhysiciansName() {
		return m_strReferringPhysiciansName;
	}

	public void setReferringPhysiciansName(String referringPhysiciansName) {
		m_strReferringPhysiciansName = referringPhysiciansName;
	}

	public String getRequestingPhysiciansName() {
		return m_strRequestingPhysiciansName;
	}

	public void setRequestingPhysiciansName(String requestingPhysiciansName) {
		m_strRequestingPhysiciansName = requestingPhysiciansName;
	}

	public String getStudyInstanceUID() {
		return m_strStudyInstanceUID;
	}

	/**
	 * The UID is stored verbatim; no format or length check is made.
	 */
	public void setStudyInstanceUID(String studyInstanceUID) {
		m_strStudyInstanceUID = studyInstanceUID;
	}

	public String getStudyDescription() {
		return m_strStudyDescription;
	}

	public void setStudyDescription(String studyDescription) {
		m_strStudyDescription = studyDescription;
	}

	public String getAccessionNumber() {
		return m_strAccessionNumber;
	}

	public void setAccessionNumber(String accessionNumber) {
		m_strAccessionNumber = accessionNumber;
	}

	public String getProviderID() {
		return m_strProviderID;
	}

	public void setProviderID(String providerID) {
		m_strProviderID = providerID;
	}

	public String getScannerID() {
		return m_strScannerID;
	}

	public void setScannerID(String scannerID) {
		m_strScannerID = scannerID;
	}

	public String getClinicID() {
		return m_strClinicID;
	}

	/**
	 * Last of the setters; like the others, it only replaces the field and touches no other state.
	 */
	public void setClinicID(String clinicID) {
		m_strClinicID = clinicID;
	}
}
