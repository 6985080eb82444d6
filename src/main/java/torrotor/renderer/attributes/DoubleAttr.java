/*
 * A renderer setting holding a decimal value.
 */
package torrotor.renderer.attributes;

public class DoubleAttr extends Attr {

	private final double m_Initial;
	private double m_Value;

	public DoubleAttr(String name, double initial) {
		super(name);
		// Kept apart from the value, so reset returns to it after any number of set calls.
		m_Initial = initial;
		m_Value = initial;
	}

	public double getValue() {
		return m_Value;
	}

	public void set(double value) {
		// Stored unchecked, NaN included.
		m_Value = value;
	}

	@Override
	public void reset() {
		m_Value = m_Initial;
	}
}
