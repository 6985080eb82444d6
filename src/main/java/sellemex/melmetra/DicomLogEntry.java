/*
 * One line of the DICOM log: the activity it belongs to, date and time, severity, study UID and
 * message.
 */
package sellemex.melmetra;

import java.io.Serializable;

public class DicomLogEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nLogID;
	protected int m_nActivityID;
	protected int m_nDateTime;
	protected int m_nTimeTime;
	protected int m_nSeverity;
	protected String m_strStudyUID;
	protected String m_strMsg;

	public DicomLogEntry() {
	}

	/** Copies every stored field; the copy starts clean. */
	public DicomLogEntry(DicomLogEntry o) {
		m_nLogID = o.m_nLogID;
		m_nActivityID = o.m_nActivityID;
		m_nDateTime = o.m_nDateTime;
		m_nTimeTime = o.m_nTimeTime;
		m_nSeverity = o.m_nSeverity;
		m_strStudyUID = o.m_strStudyUID;
		m_strMsg = o.m_strMsg;
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getLogID() { return m_nLogID; }
	public void setLogID(int v) { m_nLogID = v; m_bIsDirty = true; }
	public int getActivityID() { return m_nActivityID; }
	public void setActivityID(int v) { m_nActivityID = v; m_bIsDirty = true; }
	public int getDateTime() { return m_nDateTime; }
	public void setDateTime(int v) { m_nDateTime = v; m_bIsDirty = true; }
	public int getTimeTime() { return m_nTimeTime; }
	public void setTimeTime(int v) { m_nTimeTime = v; m_bIsDirty = true; }
	public int getSeverity() { return m_nSeverity; }
	public void setSeverity(int v) { m_nSeverity = v; m_bIsDirty = true; }
	public String getStudyUID() { return m_strStudyUID; }
	public void setStudyUID(String v) { m_strStudyUID = v; m_bIsDirty = true; }
	public String getMsg() { return m_strMsg; }
	public void setMsg(String v) { m_strMsg = v; m_bIsDirty = true; }
}
