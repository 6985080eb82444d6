/*
 * An action mode was switched: the id names the mode (1 adding an implant, 3 adding an abutment)
 * and on() tells whether it is now on.
 */
package belsatec.implant;

import java.util.EventObject;

public class ActionStateChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int m_ID;
	private final boolean m_On;

	public ActionStateChangeEvent(Object source, int id, boolean on) {
		super(source);
		m_ID = id;
		m_On = on;
	}

	public int getID() {
		return m_ID;
	}

	public boolean on() {
		return m_On;
	}
}
