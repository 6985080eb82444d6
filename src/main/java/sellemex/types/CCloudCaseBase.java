/*
 * The server's record of a cloud case: its id, the case it continues, its package file, internal
 * status (21 created ... 37, see CloudServicesProxyFacade.STATUS_LABELS_MAP), description, type of
 * data and the patient. The client keeps its own CCloudCase copies and updates them with setValues.
 */
package sellemex.types;

import java.io.Serializable;

import solmetra.melmetra.Person;

public class CCloudCaseBase implements Serializable {

	private static final long serialVersionUID = 1L;

	private String m_CaseId;
	/** The case this case continues in a chain, null or empty for the first one */
	private String m_PriorCaseId;
	private boolean m_MasterCase;
	/** Name of the case package file */
	private String m_FileName;
	private int m_InternalStatus;
	/** Creation time, milliseconds since 1970 */
	private long m_CreateTimestamp;
	/** Description as the cloud stores it (URL encoded) */
	private String m_Description;
	/** 2D or 3D package */
	private int m_FileType;
	/** What the package holds: 1 images, 2 processed images, 3 a 3D case */
	private int m_DataType;
	private String m_ReceiverEmail;
	private boolean m_LastCasePart;
	private boolean m_BwCompatible;
	/** Id of the web shop order of the case */
	private String m_KonakartId;
	private boolean m_SmileDesignCase;
	private boolean m_ModelAnalyzerCase;
	private Person m_Patient;

	public CCloudCaseBase() {
	}

	/** Takes over all values of the other record. */
	public void setValues(CCloudCaseBase other) {
		m_CaseId = other.m_CaseId;
		m_PriorCaseId = other.m_PriorCaseId;
		m_MasterCase = other.m_MasterCase;
		m_FileName = other.m_FileName;
		m_InternalStatus = other.m_InternalStatus;
		m_CreateTimestamp = other.m_CreateTimestamp;
		m_Description = other.m_Description;
		m_FileType = other.m_FileType;
		m_DataType = other.m_DataType;
		m_ReceiverEmail = other.m_ReceiverEmail;
		m_LastCasePart = other.m_LastCasePart;
		m_BwCompatible = other.m_BwCompatible;
		m_KonakartId = other.m_KonakartId;
		m_SmileDesignCase = other.m_SmileDesignCase;
		m_ModelAnalyzerCase = other.m_ModelAnalyzerCase;
		m_Patient = other.m_Patient;
	}

	public String getCaseId() { return m_CaseId; }
	public String getPriorCaseId() { return m_PriorCaseId; }
	public boolean isMasterCase() { return m_MasterCase; }
	public String getFileName() { return m_FileName; }
	public void setFileName(String fileName) { m_FileName = fileName; }
	public int getInternalStatus() { return m_InternalStatus; }
	public void setInternalStatus(int status) { m_InternalStatus = status; }
	public long getCreateTimestamp() { return m_CreateTimestamp; }
	protected String getDescription() { return m_Description; }
	public int getFileType() { return m_FileType; }
	public int getDataType() { return m_DataType; }
	public void setDataType(int type) { m_DataType = type; }
	public String getReceiverEmail() { return m_ReceiverEmail; }
	public boolean isLastCasePart() { return m_LastCasePart; }
	public boolean isBwCompatible() { return m_BwCompatible; }
	public String getKonakartId() { return m_KonakartId; }
	public boolean isSmileDesignCase() { return m_SmileDesignCase; }
	public boolean isModelAnalyzerCase() { return m_ModelAnalyzerCase; }
	public Person getPatient() { return m_Patient; }
	public void setPatient(Person patient) { m_Patient = patient; }
}
