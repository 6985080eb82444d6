/*
 * Change of the sub-module (UI) shown by the 3D module: the id says what happened, the keys name
 * the UI now shown and the one shown before.
 */
package torrotor.event;

import java.util.EventObject;

public class ModuleChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int m_ID;
	private final String m_ModuleKey;
	private final String m_PreviousModuleKey;

	public ModuleChangeEvent(Object source, int id, String moduleKey, String previousModuleKey) {
		super(source);
		m_ID = id;
		m_ModuleKey = moduleKey;
		m_PreviousModuleKey = previousModuleKey;
	}

	public int getID() {
		return m_ID;
	}

	/** @return true when a UI was switched on by this change */
	public boolean on() {
		return m_ModuleKey != null;
	}

	/** @return key of the UI now shown */
	public String getModuleKey() {
		return m_ModuleKey;
	}

	/** @return key of the UI shown before, or null */
	public String getPreviousModuleKey() {
		return m_PreviousModuleKey;
	}
}
