/*
 * A serializable record of one licensed module: its row ID, module code, number of users (or a
 * module type: -1 site, -2 date, -3 cloud, as in FeatureCode) and expiry date (yyyymmdd, 0 for
 * none). Every setter raises the dirty flag; the copy constructor starts clean.
 */
package obrera.melmetra;

import java.io.Serializable;

public class Module implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean m_bIsDirty = false;

	protected int m_nModuleID;
	protected int m_nModuleCode;
	protected int m_nNumberUsers;
	protected int m_nExpiryDate;

	public Module() {
	}

	public Module(Module o) {
		m_nModuleID = o.m_nModuleID;
		m_nModuleCode = o.m_nModuleCode;
		m_nNumberUsers = o.m_nNumberUsers;
		m_nExpiryDate = o.m_nExpiryDate;
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getModuleID() { return m_nModuleID; }
	public void setModuleID(int v) { m_nModuleID = v; m_bIsDirty = true; }

	public int getModuleCode() { return m_nModuleCode; }
	public void setModuleCode(int v) { m_nModuleCode = v; m_bIsDirty = true; }

	public int getNumberUsers() { return m_nNumberUsers; }
	public void setNumberUsers(int v) { m_nNumberUsers = v; m_bIsDirty = true; }

	public int getExpiryDate() { return m_nExpiryDate; }
	public void setExpiryDate(int v) { m_nExpiryDate = v; m_bIsDirty = true; }
}
