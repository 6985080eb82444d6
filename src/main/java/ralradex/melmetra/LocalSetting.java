/*
 * A serializable record of one local (workstation) setting row: its row ID, a numeric key, the
 * workstation device it belongs to, an integer and a string value, and the person who last
 * updated it. Every setter raises the dirty flag and only setClean lowers it.
 */
package ralradex.melmetra;

import java.io.Serializable;

public class LocalSetting implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean m_bIsDirty = false;

	protected int		m_nSettingID;
	protected int		m_nSKey;
	protected int		m_nClientWsID;
	protected int		m_nIntValue;
	protected String	m_strStringValue;
	protected int		m_nUpdatedBy;

	public LocalSetting() {
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getSettingID() { return m_nSettingID; }
	public void setSettingID(int v) { m_nSettingID = v; m_bIsDirty = true; }

	public int getSKey() { return m_nSKey; }
	public void setSKey(int v) { m_nSKey = v; m_bIsDirty = true; }

	public int getClientWsID() { return m_nClientWsID; }
	public void setClientWsID(int v) { m_nClientWsID = v; m_bIsDirty = true; }

	public int getIntValue() { return m_nIntValue; }
	public void setIntValue(int v) { m_nIntValue = v; m_bIsDirty = true; }

	public String getStringValue() { return m_strStringValue; }
	public void setStringValue(String v) { m_strStringValue = v; m_bIsDirty = true; }

	public int getUpdatedBy() { return m_nUpdatedBy; }
	public void setUpdatedBy(int v) { m_nUpdatedBy = v; m_bIsDirty = true; }
}
