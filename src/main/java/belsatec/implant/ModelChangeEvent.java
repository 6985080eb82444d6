/*
 * Change of a data model: the id says what changed (each model has its own ids), the source is
 * the model that fired. Optionally it carries the key of the module/view it concerns and a state
 * flag (e.g. whether a change is still going on, or whether something was switched on).
 */
package belsatec.implant;

import java.util.EventObject;

public class ModelChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int m_ID;
	private final String m_ModuleKey;
	private final boolean m_State;

	public ModelChangeEvent(Object source, int id) {
		this(source, id, null, false);
	}

	public ModelChangeEvent(Object source, int id, String moduleKey) {
		this(source, id, moduleKey, false);
	}

	public ModelChangeEvent(Object source, int id, boolean state) {
		this(source, id, null, state);
	}

	public ModelChangeEvent(Object source, int id, String moduleKey, boolean state) {
		super(source);
		m_ID = id;
		m_ModuleKey = moduleKey;
		m_State = state;
	}

	public int getID() {
		return m_ID;
	}

	/** @return key of the module/view the change concerns, or null */
	public String getModuleKey() {
		return m_ModuleKey;
	}

	public boolean getState() {
		return m_State;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + m_ID + ", key=" + m_ModuleKey + ", state=" + m_State + ", source=" + getSource() + "]";
	}
}
