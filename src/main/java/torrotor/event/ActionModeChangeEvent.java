/*
 * Change of an action mode (a tool of the 3D module switched on or off): the id is the mode,
 * the state whether it is on; optionally an int or object value, the view it concerns, the
 * module key and an "add polygon" flag.
 */
package torrotor.event;

import java.util.EventObject;

public class ActionModeChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int m_ID;
	private boolean m_State;
	private int m_Value;
	private Object m_ObjectValue;
	private String m_View;
	private String m_ModuleKey;
	private boolean m_AddPoly;

	public ActionModeChangeEvent(Object source, int id, boolean state) {
		super(source);
		m_ID = id;
		m_State = state;
	}

	public ActionModeChangeEvent(Object source, int id, int value) {
		super(source);
		m_ID = id;
		m_Value = value;
	}

	public ActionModeChangeEvent(Object source, int id, int value, boolean state) {
		this(source, id, state);
		m_Value = value;
	}

	public ActionModeChangeEvent(Object source, int id, boolean state, int value, String moduleKey) {
		this(source, id, value, state);
		m_ModuleKey = moduleKey;
	}

	public ActionModeChangeEvent(Object source, int id, boolean state, String view) {
		this(source, id, state);
		m_View = view;
		m_ModuleKey = view;
	}

	public ActionModeChangeEvent(Object source, int id, Object value, String view) {
		super(source);
		m_ID = id;
		m_ObjectValue = value;
		m_View = view;
		m_ModuleKey = view;
	}

	public ActionModeChangeEvent(Object source, int id, boolean state, boolean addPoly) {
		this(source, id, state);
		m_AddPoly = addPoly;
	}

	public int getID() {
		return m_ID;
	}

	public boolean getState() {
		return m_State;
	}

	/** @return true when the mode was switched on */
	public boolean on() {
		return m_State;
	}

	public int getValue() {
		return m_Value;
	}

	/** @return the cube the change concerns (carried as the int value) */
	public int getCubeId() {
		return m_Value;
	}

	/** @return true when the change concerns the cube cubeId */
	public boolean eventForThisCube(int cubeId) {
		return m_Value == cubeId;
	}

	public Object getObjectValue() {
		return m_ObjectValue;
	}

	/** @return the view the change concerns, or null */
	public String getView() {
		return m_View;
	}

	public String getModuleKey() {
		return m_ModuleKey;
	}

	public boolean isAddPoly() {
		return m_AddPoly;
	}
}
