/*
 * A position on a printed page, relative to the top left corner of the area it is placed in.
 */
package belsatec.printing;

public class PFPoint
{
	private PFUnit m_X;
	private PFUnit m_Y;

	public PFPoint(PFUnit x, PFUnit y)
	{
		m_X = x;
		m_Y = y;
	}

	public PFUnit getX()
	{
		return m_X;
	}

	public PFUnit getY()
	{
		return m_Y;
	}
}
