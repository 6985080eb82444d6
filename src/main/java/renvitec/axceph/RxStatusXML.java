/*
 * Root of status.xml, the state of a session: "started" when the imaging program starts it, set
 * by the tracing program while it runs, and "imported" once the imaging program has taken the
 * results in, so that a later session does not offer them for rescue again.
 */
package renvitec.axceph;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Status", strict = false)
public class RxStatusXML
{
	public static final String STARTED = "started";
	public static final String IMPORTED = "imported";

	@Element(name = "State", required = false)
	private String m_State = STARTED;

	public String getState()
	{
		return m_State;
	}

	public void setState(String state)
	{
		m_State = state;
	}
}
