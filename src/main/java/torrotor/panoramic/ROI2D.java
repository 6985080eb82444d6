/*
 * A 2D region of interest on a slice spanned by two corner points: type 7 is a rectangle, type 8
 * an ellipse. The grey value statistics inside it are computed by the panel that shows it and
 * drawn as its label.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

public class ROI2D extends Annotation2D {

	private double m_Mean = Double.NaN;
	private double m_StdDev = Double.NaN;
	private int m_Count = 0;

	public ROI2D(int id, String moduleKey, int slice, int type, Color color) {
		super(id, type, moduleKey, slice, color);
	}

	@Override
	public boolean done() {
		return m_Points.size() == 2 && !m_Points.get(0).equals(m_Points.get(1));
	}

	/** The region in slice coordinates, or null before two points. */
	public Shape getShape() {
		if (m_Points.size() < 2) {
			return null;
		}
		Point a = m_Points.get(0), b = m_Points.get(1);
		double x = Math.min(a.x, b.x), y = Math.min(a.y, b.y), w = Math.abs(a.x - b.x), h = Math.abs(a.y - b.y);
		return m_Type == 8 ? new Ellipse2D.Double(x, y, w, h) : new Rectangle2D.Double(x, y, w, h);
	}

	public void setHUStatistics(double mean, double stdDev, int count) {
		m_Mean = mean;
		m_StdDev = stdDev;
		m_Count = count;
	}

	public double getMean() {
		return m_Mean;
	}

	public double getStdDev() {
		return m_StdDev;
	}

	public int getPixelCount() {
		return m_Count;
	}

	@Override
	public boolean contains(Point pnt, double scale, int minY) {
		Shape s = getShape();
		return s != null && s.getBounds2D().contains(pnt.x / scale, pnt.y / scale + minY);
	}

	@Override
	public void drawOnImage(Graphics2D g2, int wDir, int hDir, boolean print, double scale, boolean color, boolean closed) {
		if (m_Points.size() < 2) {
			return;
		}
		Point a = m_Points.get(0), b = m_Points.get(1);
		double x0 = sx(a, wDir, scale), y0 = sy(a, hDir, scale), x1 = sx(b, wDir, scale), y1 = sy(b, hDir, scale);
		double x = Math.min(x0, x1), y = Math.min(y0, y1), w = Math.abs(x1 - x0), h = Math.abs(y1 - y0);
		g2.setColor(color ? m_Color : Color.LIGHT_GRAY);
		g2.draw(m_Type == 8 ? new Ellipse2D.Double(x, y, w, h) : new Rectangle2D.Double(x, y, w, h));
		if (!Double.isNaN(m_Mean)) {
			drawLabel(g2, String.format("%.0f \u00b1 %.0f", m_Mean, m_StdDev), x + w + 4, y + 12, color);
		}
	}
}
