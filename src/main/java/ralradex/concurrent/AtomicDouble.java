/*
 * A double that threads can read and write safely, kept as the bits of the value in an
 * AtomicLong (the JDK has no atomic double).
 */
package ralradex.concurrent;

import java.util.concurrent.atomic.AtomicLong;

public class AtomicDouble
{
	private final AtomicLong m_Bits;

	public AtomicDouble(double value)
	{
		m_Bits = new AtomicLong(Double.doubleToRawLongBits(value));
	}

	public double get()
	{
		return Double.longBitsToDouble(m_Bits.get());
	}

	public void set(double value)
	{
		m_Bits.set(Double.doubleToRawLongBits(value));
	}

	@Override
	public String toString()
	{
		return Double.toString(get());
	}
}
