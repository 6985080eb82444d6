/*
 * A free-form outline drawn on one slice of the explorer; several of them on different slices
 * bound the 3D region that free region growing fills. The outline is closed by finish() and can
 * be dragged as a whole afterwards.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;

public class FreeROI2D extends Annotation2D {

	private boolean m_Finished = false;

	public FreeROI2D(int id, String moduleKey, int slice, Color color) {
		super(id, 20, moduleKey, slice, color);
	}

	public void addPoint(int x, int y, int slice) {
		if (!m_Finished) {
			m_Slice = slice;
			m_Points.add(new Point(x, y));
		}
	}

	/** Closes the outline; an outline needs at least three points. */
	public void finish() {
		m_Finished = m_Points.size() > 2;
	}

	@Override
	public boolean done() {
		return m_Finished;
	}

	/** The closed outline in slice coordinates. */
	public Polygon getPolygon() {
		Polygon poly = new Polygon();
		for (Point p : m_Points) {
			poly.addPoint(p.x, p.y);
		}
		return poly;
	}

	@Override
	public boolean contains(Point pnt, double scale, int minY) {
		return m_Finished ? getPolygon().contains(pnt.x / scale, pnt.y / scale + minY) : super.contains(pnt, scale, minY);
	}

	/** Ends a drag: the moved outline becomes the stored one. */
	public void updateMovement() {
		m_Moved = false;
		m_PrevPnt = null;
	}

	/**
	 * Draws the outline, closed once finished, filled lightly when active.
	 */
	public void drawOnImage(Graphics2D g2, boolean mirrored, boolean print, boolean color, double scale) {
		if (m_Points.isEmpty()) {
			return;
		}
		Polygon poly = new Polygon();
		for (Point p : m_Points) {
			poly.addPoint((int) ((mirrored ? m_XSize - p.x : p.x) * scale), (int) (p.y * scale));
		}
		Color c = color ? m_Color : Color.LIGHT_GRAY;
		g2.setStroke(new BasicStroke(1.5f));
		if (m_Finished && m_Activated) {
			g2.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 60));
			g2.fillPolygon(poly);
		}
		g2.setColor(c);
		if (m_Finished) {
			g2.drawPolygon(poly);
		} else {
			g2.drawPolyline(poly.xpoints, poly.ypoints, poly.npoints);
		}
	}
}
