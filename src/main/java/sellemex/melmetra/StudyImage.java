/*
 * Places one image into one frame (template image) of a study.
 */
package sellemex.melmetra;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class StudyImage extends SyncObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nStudyImageID;
	protected int m_nStudyID;
	protected int m_nTemplateImageID;
	protected int m_nImageID;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nHistoryID;
	/**
	 * A new placement starts with status 1, not the int default 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	public StudyImage() {
	}

	/** Copies every stored field; the copy starts clean. */
	public StudyImage(StudyImage o) {
		// All twelve stored fields are copied; the dirty flag is not, so the copy reports isDirty
		// false.
		m_nStudyImageID = o.m_nStudyImageID;
		m_nStudyID = o.m_nStudyID;
		m_nTemplateImageID = o.m_nTemplateImageID;
		m_nImageID = o.m_nImageID;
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
		// A null argument or any other SyncObject type yields false here before the cast is
		// reached.
		if ((obj instanceof StudyImage) == false)
			return false;
		StudyImage o = (StudyImage) obj;
		// The content is made of the three links: study, frame and image, plus the status.
		// StudyImageID is skipped, so two rows that put image 5 into frame 3 of study 9 with the
		// same status compare equal. The Updated fields, HistoryID and the change counters are
		// also skipped.
		return m_nStudyID == o.m_nStudyID
				&& m_nTemplateImageID == o.m_nTemplateImageID
				&& m_nImageID == o.m_nImageID
				&& m_nStatus == o.m_nStatus;
	}

	/**
	 * Reports whether any setter that raises the flag has run since construction or the last
	 * setClean.
	 */
	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getStudyImageID() { return m_nStudyImageID; }
	public void setStudyImageID(int v) { m_nStudyImageID = v; m_bIsDirty = true; }
	public int getStudyID() { return m_nStudyID; }
	public void setStudyID(int v) { m_nStudyID = v; m_bIsDirty = true; }
	public int getTemplateImageID() { return m_nTemplateImageID; }
	public void setTemplateImageID(int v) { m_nTemplateImageID = v; m_bIsDirty = true; }
	public int getImageID() { return m_nImageID; }
	public void setImageID(int v) { m_nImageID = v; m_bIsDirty = true; }
	public int getUpdatedBy() { return m_nUpdatedBy; }
	/**
	 * Changing the Updated fields raises the dirty flag, yet isContentEqual ignores them, so an
	 * object can be dirty while its content is unchanged.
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
	 * Unlike the other setters, this one does not raise the dirty flag.
	 */
	public void setOriginalLocalID(int v) { m_nOriginalLocalID = v; }

	/** the primary key is the StudyImageID */
	public int getPrimaryKey() { return m_nStudyImageID; }
	/**
	 * Writes the same field as setStudyImageID but does not raise the dirty flag, so a clean
	 * object stays clean after its key is assigned this way.
	 */
	public void setPrimaryKey(int id) { m_nStudyImageID = id; }
}
