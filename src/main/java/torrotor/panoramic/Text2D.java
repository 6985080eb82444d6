/*
 * A text placed on a slice: type 5 is a free annotation text, type 6 a label with an arrow
 * pointing at the placed point.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Line2D;

public class Text2D extends Annotation2D {

	public Text2D(int id, String moduleKey, int slice, int type, Color color) {
		super(id, type, moduleKey, slice, color);
	}

	@Override
	public boolean done() {
		return !m_Points.isEmpty();
	}

	@Override
	public void drawOnImage(Graphics2D g2, int wDir, int hDir, boolean print, double scale, boolean color, boolean closed) {
		if (m_Points.isEmpty()) {
			return;
		}
		Point p = m_Points.get(0);
		double x = sx(p, wDir, scale), y = sy(p, hDir, scale);
		if (m_Type == 6) {
			g2.setColor(color ? m_Color : Color.WHITE);
			g2.draw(new Line2D.Double(x, y, x + 20, y - 20));
			g2.draw(new Line2D.Double(x, y, x + 7, y - 2));
			g2.draw(new Line2D.Double(x, y, x + 2, y - 7));
			x += 22;
			y -= 22;
		}
		drawLabel(g2, m_Value, x, y, color);
		if (m_Activated && !print) {
			g2.drawRect((int) x - 2, (int) y - g2.getFontMetrics().getAscent(), g2.getFontMetrics().stringWidth(m_Value) + 4,
					g2.getFontMetrics().getHeight());
		}
	}

	/** Hits the text box as well as the anchor point. */
	@Override
	public boolean contains(Point pnt, double scale, int minY) {
		if (m_Points.isEmpty()) {
			return false;
		}
		double px = pnt.x / scale, py = pnt.y / scale + minY;
		Point p = m_Points.get(0);
		double w = (8 * m_Value.length() + 30) / scale, h = 30 / scale;
		return px >= p.x - 5 / scale && px <= p.x + w && py >= p.y - h && py <= p.y + 5 / scale;
	}
}
