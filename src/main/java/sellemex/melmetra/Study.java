/*
 * A study of one patient: images taken together with a template, its date and time, DICOM study
 * instance UID, accession number and comment.
 */
package sellemex.melmetra;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class Study extends SyncObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nStudyID;
	protected int m_nPatientID;
	protected int m_nTemplateID;
	protected int m_nStudyDate;
	protected int m_nStudyTime;
	protected String m_strStudyInstanceUID;
	protected String m_strAccessionNumber;
	protected String m_strStudyComment;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nHistoryID;
	/**
	 * A new study starts with status 1 rather than the int default 0; both the copy constructor
	 * and isContentEqual carry the status.
	 */
	protected int m_nStatus = 1;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	public Study() {
	}

	/** Copies every stored field; the copy starts clean. */
	public Study(Study o) {
		// All sixteen stored fields are copied, and the three strings are shared as references.
		// The dirty flag is not copied.
		m_nStudyID = o.m_nStudyID;
		m_nPatientID = o.m_nPatientID;
		m_nTemplateID = o.m_nTemplateID;
		m_nStudyDate = o.m_nStudyDate;
		m_nStudyTime = o.m_nStudyTime;
		m_strStudyInstanceUID = o.m_strStudyInstanceUID;
		m_strAccessionNumber = o.m_strAccessionNumber;
		m_strStudyComment = o.m_strStudyComment;
		m_nUpdatedBy = o.m_nUpdatedBy;
		m_nUpdatedDate = o.m_nUpdatedDate;
		m_nUpdatedTime = o.m_nUpdatedTime;
		m_nHistoryID = o.m_nHistoryID;
		m_nStatus = o.m_nStatus;
		m_nLocalChangeID = o.m_nLocalChangeID;
		m_nMasterChangeID = o.m_nMasterChangeID;
		m_nOriginalLocalID = o.m_nOriginalLocalID;
	}

	/**
	 * Compares the content: the stored values and the status, but not the ids, dates or
	 * synchronization counters.
	 */
	public boolean isContentEqual(SyncObject obj) {
		// A null argument fails the instanceof test, so the result is false rather than an
		// exception.
		if ((obj instanceof Study) == false)
			return false;
		Study o = (Study) obj;
		// Only TemplateID, the study date and time, the three strings and the status take part.
		// StudyID, PatientID, the Updated fields, HistoryID and the change counters are skipped,
		// so a study moved to another patient or re-stamped by another user still compares equal.
		// Objects.equals treats two null strings as equal, and a null against an empty string as
		// different.
		return m_nTemplateID == o.m_nTemplateID
				&& m_nStudyDate == o.m_nStudyDate
				&& m_nStudyTime == o.m_nStudyTime
				&& java.util.Objects.equals(m_strStudyInstanceUID, o.m_strStudyInstanceUID)
				&& java.util.Objects.equals(m_strAccessionNumber, o.m_strAccessionNumber)
				&& java.util.Objects.equals(m_strStudyComment, o.m_strStudyComment)
				&& m_nStatus == o.m_nStatus;
	}

	/**
	 * True once any setter except setOriginalLocalID or setPrimaryKey has run since construction
	 * or the last setClean, even if it stored the value the field already held.
	 */
	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getStudyID() { return m_nStudyID; }
	public void setStudyID(int v) { m_nStudyID = v; m_bIsDirty = true; }
	public int getPatientID() { return m_nPatientID; }
	public void setPatientID(int v) { m_nPatientID = v; m_bIsDirty = true; }
	public int getTemplateID() { return m_nTemplateID; }
	public void setTemplateID(int v) { m_nTemplateID = v; m_bIsDirty = true; }
	public int getStudyDate() { return m_nStudyDate; }
	public void setStudyDate(int v) { m_nStudyDate = v; m_bIsDirty = true; }
	public int getStudyTime() { return m_nStudyTime; }
	public void setStudyTime(int v) { m_nStudyTime = v; m_bIsDirty = true; }
	public String getStudyInstanceUID() { return m_strStudyInstanceUID; }
	public void setStudyInstanceUID(String v) { m_strStudyInstanceUID = v; m_bIsDirty = true; }
	public String getAccessionNumber() { return m_strAccessionNumber; }
	public void setAccessionNumber(String v) { m_strAccessionNumber = v; m_bIsDirty = true; }
	public String getStudyComment() { return m_strStudyComment; }
	public void setStudyComment(String v) { m_strStudyComment = v; m_bIsDirty = true; }
	public int getUpdatedBy() { return m_nUpdatedBy; }
	/**
	 * The three Updated setters raise the dirty flag although isContentEqual ignores these fields,
	 * so a study can be dirty and still content-equal to its earlier copy.
	 */
	public void setUpdatedBy(int v) { m_nUpdatedBy = v; m_bIsDirty = true; }
	public int getUpdatedDate() { return m_nUpdatedDate; }
	public void setUpdatedDate(int v) { m_nUpdatedDate = v; m_bIsDirty = true; }
	public int getUpdatedTime() { return m_nUpdatedTime; }
	public void setUpdatedTime(int v) { m_nUpdatedTime = v; m_bIsDirty = true; }
	public int getHistoryID() { return m_nHistoryID; }
	public void setHistoryID(int v) { m_nHistoryID = v; m_bIsDirty = true; }
	public int getStatus() { return m_nStatus; }
	public void setStatus(int v) { m_nStatus = v; m_bIsDirty = true; }
	public int getLocalChangeID() { return m_nLocalChangeID; }
	public void setLocalChangeID(int v) { m_nLocalChangeID = v; m_bIsDirty = true; }
	public int getMasterChangeID() { return m_nMasterChangeID; }
	public void setMasterChangeID(int v) { m_nMasterChangeID = v; m_bIsDirty = true; }
	public int getOriginalLocalID() { return m_nOriginalLocalID; }
	/**
	 * This setter leaves the dirty flag unchanged, unlike setStudyID and the other setters above.
	 */
	public void setOriginalLocalID(int v) { m_nOriginalLocalID = v; }

	/** the primary key is the StudyID */
	public int getPrimaryKey() { return m_nStudyID; }
	/**
	 * Writes the same field as setStudyID but does not raise the dirty flag; after
	 * setPrimaryKey(12) on a clean study, getStudyID returns 12 and isDirty stays false.
	 */
	public void setPrimaryKey(int id) { m_nStudyID = id; }
}
