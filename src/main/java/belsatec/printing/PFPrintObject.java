/*
 * Something placed on a printed page (text, image): its position relative to the area it is in
 * and its size; subclasses draw it. Drawing is in points.
 */
package belsatec.printing;

import java.awt.Graphics2D;

public abstract class PFPrintObject
{
	private PFPoint m_Position = new PFPoint(new PFInchUnit(), new PFInchUnit());
	private PFSize m_Size = new PFSize(new PFInchUnit(), new PFInchUnit());

	public PFPoint getPosition()
	{
		return m_Position;
	}

	public void setPosition(PFPoint position)
	{
		m_Position = position;
	}

	public PFSize getSize()
	{
		return m_Size;
	}

	public void setSize(PFSize size)
	{
		m_Size = size;
	}

	/** Draws the object; g is in points with its origin at the top left of the area the object is in. */
	protected abstract void print(Graphics2D g);
}
