/*
 * A line drawn as a ruler: the line itself with a tick every millimetre, a longer tick every five
 * and the length in millimetres at the end. The end points are in screen pixels of the scaled
 * image; the calibration (millimetres per image pixel) and the zoom passed to paint place the
 * ticks. Without a calibration only the line is drawn.
 */
package sellemex.types;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

public class RullerShape extends Line2D.Double {

	private static final long serialVersionUID = 1L;

	private double m_Calib = 0.0;
	private Color m_Color = Color.RED;

	public RullerShape(double x1, double y1, double x2, double y2) {
		super(x1, y1, x2, y2);
	}

	/** @param calib millimetres per image pixel */
	public void setCalib(double calib) { m_Calib = calib; }

	public void setCalib(float calib) { m_Calib = calib; }

	public void setColor(Color color) { m_Color = color; }

	/**
	 * @param g2 graphics of the scaled image
	 * @param zoom screen pixels per image pixel
	 */
	public void paint(Graphics2D g2, double zoom) {
		g2.setColor(m_Color);
		g2.setStroke(new BasicStroke(1f));
		g2.draw(this);
		double len = Math.hypot(x2 - x1, y2 - y1);
		if (m_Calib <= 0.0 || zoom <= 0.0 || len < 1.0)
			return;
		double pxPerMm = zoom / m_Calib;
		double ux = (x2 - x1) / len, uy = (y2 - y1) / len;
		double nx = -uy, ny = ux;
		int mm = 0;
		for (double d = 0; d <= len; d += pxPerMm, mm++) {
			double t = mm % 10 == 0 ? 8 : (mm % 5 == 0 ? 6 : 3);
			double px = x1 + ux * d, py = y1 + uy * d;
			g2.draw(new Line2D.Double(px, py, px + nx * t, py + ny * t));
		}
		g2.drawString(String.format("%.1f mm", len / pxPerMm), (float) (x2 + nx * 12), (float) (y2 + ny * 12));
	}
}
