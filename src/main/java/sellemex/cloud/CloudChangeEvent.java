/*
 * Event telling a cloud case list that the list on the server changed: the id says what happened
 * (9 list available, 10 case updated, 11 case added, 12 close open cases), and an optional string
 * value carries e.g. the case file name.
 */
package sellemex.cloud;

import java.util.EventObject;

public class CloudChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int m_Id;
	private final String m_StringValue;

	public CloudChangeEvent(Object source, int id) {
		this(source, id, null);
	}

	public CloudChangeEvent(Object source, int id, String stringValue) {
		super(source);
		m_Id = id;
		m_StringValue = stringValue;
	}

	/** @return what changed */
	public int getId() {
		return m_Id;
	}

	/** @return the value sent with the event, or null */
	public String getStringValue() {
		return m_StringValue;
	}
}
