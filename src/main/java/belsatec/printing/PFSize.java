/*
 * Width and height of something on a printed page.
 */
package belsatec.printing;

public class PFSize
{
	private PFUnit m_Width;
	private PFUnit m_Height;

	public PFSize(PFUnit width, PFUnit height)
	{
		m_Width = width;
		m_Height = height;
	}

	public PFUnit getWidth()
	{
		return m_Width;
	}

	public PFUnit getHeight()
	{
		return m_Height;
	}

	public void setWidth(PFUnit width)
	{
		m_Width = width;
	}

	public void setHeight(PFUnit height)
	{
		m_Height = height;
	}
}
