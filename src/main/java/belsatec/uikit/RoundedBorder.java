/*
 * Border drawn as an antialiased rounded rectangle outline. Made through createRoundedBorder with
 * fill colours, it also fills its inside with a vertical gradient from the top to the bottom
 * colour; since a border is painted after the component itself but before its children, the fill
 * serves as a rounded background for panels whose content are child components.
 */
package belsatec.uikit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

public class RoundedBorder extends AbstractBorder {
	private static final long serialVersionUID = 1L;

	private final int m_Radius;
	private final float m_Thickness;
	private final Color m_LineColor;
	private final Color m_FillTop;
	private final Color m_FillBottom;

	/** An outline of the given corner radius, line width and colour, without fill. */
	public RoundedBorder(int radius, float thickness, Color lineColor) {
		this(radius, thickness, lineColor, null, null);
	}

	private RoundedBorder(int radius, float thickness, Color lineColor, Color fillTop, Color fillBottom) {
		m_Radius = radius;
		m_Thickness = thickness;
		m_LineColor = lineColor;
		m_FillTop = fillTop;
		m_FillBottom = fillBottom;
	}

	public static RoundedBorder createRoundedBorder(int radius, float thickness, Color lineColor) {
		return new RoundedBorder(radius, thickness, lineColor);
	}

	/** An outline that also fills its inside, from fillTop at the top to fillBottom at the bottom. */
	public static RoundedBorder createRoundedBorder(int radius, float thickness, Color lineColor, Color fillTop,
			Color fillBottom) {
		return new RoundedBorder(radius, thickness, lineColor, fillTop, fillBottom);
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float half = m_Thickness / 2f;
		RoundRectangle2D shape = new RoundRectangle2D.Float(x + half, y + half, width - m_Thickness,
				height - m_Thickness, m_Radius * 2, m_Radius * 2);
		if (m_FillTop != null) {
			g2.setPaint(new GradientPaint(0, y, m_FillTop, 0, y + height, m_FillBottom != null ? m_FillBottom : m_FillTop));
			g2.fill(shape);
		}
		if (m_LineColor != null) {
			g2.setColor(m_LineColor);
			g2.setStroke(new BasicStroke(m_Thickness));
			g2.draw(shape);
		}
		g2.dispose();
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		// The corners take away about a third of the radius on each side.
		int in = (int) Math.ceil(m_Thickness + m_Radius / 3.0);
		insets.set(in, in, in, in);
		return insets;
	}

	@Override
	public boolean isBorderOpaque() {
		return false;
	}
}
