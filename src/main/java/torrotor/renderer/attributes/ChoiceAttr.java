/*
 * A renderer setting holding one of a list of named choices, by index.
 */
package torrotor.renderer.attributes;

public class ChoiceAttr extends Attr {

	private final String[] m_Labels;
	private final int m_Initial;
	private int m_Value;

	public ChoiceAttr(String name, String[] labels, int initial) {
		super(name);
		m_Labels = labels;
		m_Initial = initial;
		m_Value = initial;
	}

	public int getValue() {
		return m_Value;
	}

	public String getLabel() {
		return m_Value >= 0 && m_Value < m_Labels.length ? m_Labels[m_Value] : null;
	}

	public void set(int value) {
		m_Value = value;
	}

	@Override
	public void reset() {
		m_Value = m_Initial;
	}
}
