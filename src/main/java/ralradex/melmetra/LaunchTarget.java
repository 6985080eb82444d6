/*
 * A serializable record of one external program that a module can launch: its row ID, the module
 * it belongs to (the low byte is the module type), a display name, the program path and a command
 * line template. Every setter raises the dirty flag and only setClean lowers it.
 */
package ralradex.melmetra;

import java.io.Serializable;

public class LaunchTarget implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean m_bIsDirty = false;

	protected int		m_nLtID;
	protected int		m_nModuleID;
	protected String	m_strName;
	protected String	m_strPath;
	protected String	m_strCommandLine;

	public LaunchTarget() {
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getLtID() { return m_nLtID; }
	public void setLtID(int v) { m_nLtID = v; m_bIsDirty = true; }

	public int getModuleID() { return m_nModuleID; }
	public void setModuleID(int v) { m_nModuleID = v; m_bIsDirty = true; }

	public String getName() { return m_strName; }
	public void setName(String v) { m_strName = v; m_bIsDirty = true; }

	public String getPath() { return m_strPath; }
	public void setPath(String v) { m_strPath = v; m_bIsDirty = true; }

	public String getCommandLine() { return m_strCommandLine; }
	public void setCommandLine(String v) { m_strCommandLine = v; m_bIsDirty = true; }
}
