/*
 * An angle measured on a slice from three points, the middle one being the vertex; the label
 * shows the angle in degrees next to the vertex.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

public class Angle2D extends Annotation2D {

	public Angle2D(int id, String moduleKey, int slice, Color color) {
		super(id, 3, moduleKey, slice, color);
	}

	@Override
	public boolean done() {
		return m_Points.size() >= 3;
	}

	/** Adds points up to the three an angle needs. */
	@Override
	public void addPoint(Point p, int wDir, int hDir) {
		if (m_Points.size() < 3) {
			super.addPoint(p, wDir, hDir);
		}
	}

	/** @return the angle at the middle point in degrees, 0 before three points */
	public double getAngle() {
		if (m_Points.size() < 3) {
			return 0;
		}
		Point a = m_Points.get(0), v = m_Points.get(1), b = m_Points.get(2);
		double a1 = Math.atan2(a.y - v.y, a.x - v.x);
		double a2 = Math.atan2(b.y - v.y, b.x - v.x);
		double deg = Math.abs(Math.toDegrees(a1 - a2));
		return deg > 180 ? 360 - deg : deg;
	}

	@Override
	public void drawOnImage(Graphics2D g2, int wDir, int hDir, boolean print, double scale, boolean color, boolean closed) {
		super.drawOnImage(g2, wDir, hDir, print, scale, color, false);
		if (m_Points.size() == 3) {
			Point v = m_Points.get(1);
			drawLabel(g2, String.format("%.1f\u00b0", getAngle()), sx(v, wDir, scale) + 8, sy(v, hDir, scale) + 4, color);
		}
	}
}
