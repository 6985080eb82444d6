/*
 * A DICOM application entity: AE title, host name and port.
 */
package sellemex.melmetra;

import java.io.Serializable;

public class DicomAe implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nAeID;
	protected String m_strAeTitle;
	protected String m_strHostName;
	protected int m_nPortNumber;

	public DicomAe() {
	}

	/** Copies every stored field; the copy starts clean. */
	public DicomAe(DicomAe o) {
		m_nAeID = o.m_nAeID;
		m_strAeTitle = o.m_strAeTitle;
		m_strHostName = o.m_strHostName;
		m_nPortNumber = o.m_nPortNumber;
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getAeID() { return m_nAeID; }
	public void setAeID(int v) { m_nAeID = v; m_bIsDirty = true; }
	public String getAeTitle() { return m_strAeTitle; }
	public void setAeTitle(String v) { m_strAeTitle = v; m_bIsDirty = true; }
	public String getHostName() { return m_strHostName; }
	public void setHostName(String v) { m_strHostName = v; m_bIsDirty = true; }
	public int getPortNumber() { return m_nPortNumber; }
	public void setPortNumber(int v) { m_nPortNumber = v; m_bIsDirty = true; }
}
