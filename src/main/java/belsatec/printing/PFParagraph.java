/*
 * A line of text on a printed page, drawn in its box (text wider than the box is cut).
 */
package belsatec.printing;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;

public class PFParagraph extends PFPrintObject
{
	private String m_Text = "";
	private Font m_Font = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
	private Color m_Color = Color.BLACK;

	public String getText()
	{
		return m_Text;
	}

	public void setText(String text)
	{
		m_Text = text == null ? "" : text;
	}

	public Font getFont()
	{
		return m_Font;
	}

	/** @param font font whose size is in points */
	public void setFont(Font font)
	{
		m_Font = font;
	}

	public void setColor(Color color)
	{
		m_Color = color;
	}

	/** @return height of one line of text with the paragraph's font */
	public PFUnit getTextHeight()
	{
		return PFInchUnit.fromPoints(getMetrics().getHeight());
	}

	/** @return width of the text with the paragraph's font */
	public PFUnit getTextWidth()
	{
		return PFInchUnit.fromPoints(getMetrics().stringWidth(m_Text));
	}

	private FontMetrics getMetrics()
	{
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		try
		{
			return g.getFontMetrics(m_Font);
		}
		finally
		{
			g.dispose();
		}
	}

	@Override
	protected void print(Graphics2D g)
	{
		double x = getPosition().getX().getPoints();
		double y = getPosition().getY().getPoints();
		double w = getSize().getWidth().getPoints();
		double h = getSize().getHeight().getPoints();
		Shape clip = g.getClip();
		if (w > 0 && h > 0)
			g.clip(new java.awt.geom.Rectangle2D.Double(x, y, w, h));
		g.setFont(m_Font);
		g.setColor(m_Color);
		g.drawString(m_Text, (float) x, (float) (y + g.getFontMetrics().getAscent()));
		g.setClip(clip);
	}
}
