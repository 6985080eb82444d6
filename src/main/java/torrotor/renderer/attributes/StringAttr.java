/*
 * A renderer setting holding a text value.
 */
package torrotor.renderer.attributes;

public class StringAttr extends Attr {

	private final String m_Initial;
	private String m_Value;

	public StringAttr(String name, String initial) {
		super(name);
		// Held as the reset target; may be null, which getValue then returns until set is called.
		m_Initial = initial;
		m_Value = initial;
	}

	public String getValue() {
		return m_Value;
	}

	public void set(String value) {
		// Null is stored too.
		m_Value = value;
	}

	@Override
	public void reset() {
		m_Value = m_Initial;
	}
}
