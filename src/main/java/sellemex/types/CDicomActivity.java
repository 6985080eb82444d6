/*
 * One DICOM operation (store, query, worklist, MPPS ...) as recorded in the activity log: who
 * talked to which application entity, about which patient, study and image, in which direction,
 * with which status and when it started and finished. The class is its own stored record, so
 * getRawActivity gives the object itself.
 */
package sellemex.types;

import java.io.Serializable;

public class CDicomActivity implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_ActivityID;
	private String m_Action;
	private int m_AeID;
	private String m_CalledAeTitle;
	private String m_CallingAeTitle;
	private String m_HostName;
	private int m_Direction;
	private int m_ImageID;
	private int m_ObjectID;
	private int m_PatientID;
	private int m_UserID;
	private String m_StudyInstanceUID;
	private String m_SOPClassUID;
	private int m_Status;
	private int m_TransferStatus;
	private int m_AutoStorageRetryCount;
	private long m_Started;
	private long m_Finished;

	public CDicomActivity() {
	}

	public CDicomActivity getRawActivity() { return this; }

	public int getActivityID() { return m_ActivityID; }
	public void setActivityID(int id) { m_ActivityID = id; }
	public void setAction(String s) { m_Action = s; }
	public String getAction() { return m_Action; }
	public void setAeID(int id) { m_AeID = id; }
	public void setCalledAeTitle(String s) { m_CalledAeTitle = s; }
	public void setCallingAeTitle(String s) { m_CallingAeTitle = s; }
	public void setHostName(String s) { m_HostName = s; }
	public void setDirection(int d) { m_Direction = d; }
	public void setImageID(int id) { m_ImageID = id; }
	public void setObjectID(int id) { m_ObjectID = id; }
	public void setPatientID(int id) { m_PatientID = id; }
	public void setUserID(int id) { m_UserID = id; }
	public void setStudyInstanceUID(String s) { m_StudyInstanceUID = s; }
	public void setSOPClassUID(String s) { m_SOPClassUID = s; }
	public int getStatus() { return m_Status; }
	public void setStatus(int s) { m_Status = s; }
	public void setTransferStatus(int s) { m_TransferStatus = s; }
	public void setAutoStorageRetryCount(int n) { m_AutoStorageRetryCount = n; }
	public void setStarted(long t) { m_Started = t; }
	public void setFinished(long t) { m_Finished = t; }

	@Override
	public String toString() {
		return m_Action + " " + m_CallingAeTitle + " -> " + m_CalledAeTitle + "@" + m_HostName + " status " + m_Status
				+ " image " + m_ImageID + " patient " + m_PatientID + " " + (m_Finished > 0 ? (m_Finished - m_Started) + " ms" : "");
	}
}
