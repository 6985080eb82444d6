/*
 * A renderer setting holding an integer value.
 */
package torrotor.renderer.attributes;

public class IntAttr extends Attr {

	private final int m_Initial;
	private int m_Value;

	public IntAttr(String name, int initial) {
		super(name);
		// Kept apart from the current value; reset copies it back after any number of set calls.
		m_Initial = initial;
		m_Value = initial;
	}

	public int getValue() {
		return m_Value;
	}

	public void set(int value) {
		// Stored without a range check.
		m_Value = value;
	}

	@Override
	public void reset() {
		m_Value = m_Initial;
	}
}
