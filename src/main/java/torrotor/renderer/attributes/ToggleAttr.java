/*
 * A renderer setting holding an on/off value.
 */
package torrotor.renderer.attributes;

public class ToggleAttr extends Attr {

	private final boolean m_Initial;
	private boolean m_Value;

	public ToggleAttr(String name, boolean initial) {
		super(name);
		// Held apart as the reset target, so reset restores the created state after any set.
		m_Initial = initial;
		m_Value = initial;
	}

	/**
	 * Context.getFalseColor reads this for the attribute named Pseudo.
	 */
	public boolean getValue() {
		return m_Value;
	}

	public void set(boolean value) {
		m_Value = value;
	}

	@Override
	public void reset() {
		m_Value = m_Initial;
	}
}
