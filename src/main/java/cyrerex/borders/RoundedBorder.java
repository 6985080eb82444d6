/*
 * A rounded-rectangle line border with a given corner radius, line thickness and colour. The
 * factory variant with fill colours also paints the inside of the rounded area and the corners
 * outside it, so a component with a different background shows cleanly rounded edges.
 */
package cyrerex.borders;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

@SuppressWarnings("serial")
public class RoundedBorder extends AbstractBorder {

	private final int m_Radius;
	private final float m_Thickness;
	private final Color m_Color;
	private final Color m_InsideFill;
	private final Color m_OutsideFill;

	public RoundedBorder(int radius, float thickness, Color color) {
		this(radius, thickness, color, null, null);
	}

	protected RoundedBorder(int radius, float thickness, Color color, Color insideFill, Color outsideFill) {
		m_Radius = radius;
		m_Thickness = thickness;
		m_Color = color;
		m_InsideFill = insideFill;
		m_OutsideFill = outsideFill;
	}

	public static Border createRoundedBorder(int radius, float thickness, Color color) {
		return new RoundedBorder(radius, thickness, color);
	}

	/**
	 * insideFill paints the area within the outline, outsideFill the corners outside it; either may
	 * be null to leave that part unpainted.
	 */
	public static Border createRoundedBorder(int radius, float thickness, Color color, Color insideFill, Color outsideFill) {
		return new RoundedBorder(radius, thickness, color, insideFill, outsideFill);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		int i = (int) Math.ceil(m_Thickness) + m_Radius / 2;
		return new Insets(i, i, i, i);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		Insets i = getBorderInsets(c);
		insets.set(i.top, i.left, i.bottom, i.right);
		return insets;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float half = m_Thickness / 2f;
		RoundRectangle2D shape = new RoundRectangle2D.Float(x + half, y + half, width - m_Thickness, height - m_Thickness,
				m_Radius * 2, m_Radius * 2);
		if (m_OutsideFill != null) {
			Area outside = new Area(new Rectangle2D.Float(x, y, width, height));
			outside.subtract(new Area(shape));
			g2.setColor(m_OutsideFill);
			g2.fill(outside);
		}
		if (m_InsideFill != null) {
			// only the border ring is painted, the content area is left to the component
			Insets in = getBorderInsets(c);
			Area ring = new Area(shape);
			ring.subtract(new Area(new Rectangle2D.Float(x + in.left, y + in.top, width - in.left - in.right,
					height - in.top - in.bottom)));
			g2.setColor(m_InsideFill);
			g2.fill(ring);
		}
		g2.setColor(m_Color);
		g2.setStroke(new BasicStroke(m_Thickness));
		g2.draw(shape);
		g2.dispose();
	}
}
