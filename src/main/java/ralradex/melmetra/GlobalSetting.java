/*
 * A serializable record of one global setting row: a numeric key, an integer and a string value,
 * the person the row belongs to (0 for a setting shared by all users) and the person who last
 * updated it. Every setter raises the dirty flag and only setClean lowers it.
 */
package ralradex.melmetra;

import java.io.Serializable;

public class GlobalSetting implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean m_bIsDirty = false;

	/** Longest string value one row holds; longer texts are split over several keys. */
	public static final short LEN_StringValue = 2000;

	protected int		m_nSKey;
	protected int		m_nPersonID;
	protected int		m_nIntValue;
	protected String	m_strStringValue;
	protected int		m_nUpdatedBy;

	public GlobalSetting() {
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getSKey() { return m_nSKey; }
	public void setSKey(int v) { m_nSKey = v; m_bIsDirty = true; }

	public int getPersonID() { return m_nPersonID; }
	public void setPersonID(int v) { m_nPersonID = v; m_bIsDirty = true; }

	public int getIntValue() { return m_nIntValue; }
	public void setIntValue(int v) { m_nIntValue = v; m_bIsDirty = true; }

	public String getStringValue() { return m_strStringValue; }
	public void setStringValue(String v) { m_strStringValue = v; m_bIsDirty = true; }

	public int getUpdatedBy() { return m_nUpdatedBy; }
	public void setUpdatedBy(int v) { m_nUpdatedBy = v; m_bIsDirty = true; }
}
