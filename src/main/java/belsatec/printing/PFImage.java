/*
 * An image on a printed page, scaled to its size.
 */
package belsatec.printing;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class PFImage extends PFPrintObject
{
	private BufferedImage m_Image;

	public BufferedImage getBufferedImage()
	{
		return m_Image;
	}

	public void setBufferedImage(BufferedImage image)
	{
		m_Image = image;
	}

	@Override
	protected void print(Graphics2D g)
	{
		// A missing image draws nothing, so a PFImage can be added to a page before its image is
		// set.
		if (m_Image == null)
			return;
		double w = getSize().getWidth().getPoints();
		double h = getSize().getHeight().getPoints();
		// If either dimension is zero or negative, both fall back to the pixel size, so the scale
		// below becomes 1 in both axes.
		if (w <= 0 || h <= 0)
		{
			// no size given: one pixel per point
			w = m_Image.getWidth();
			h = m_Image.getHeight();
		}
		AffineTransform at = AffineTransform.getTranslateInstance(getPosition().getX().getPoints(), getPosition().getY().getPoints());
		// The scale maps pixels to points; for example, a 200 pixel wide image in a 100 point box
		// gets a scale of 0.5.
		at.scale(w / m_Image.getWidth(), h / m_Image.getHeight());
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawRenderedImage(m_Image, at);
	}
}
