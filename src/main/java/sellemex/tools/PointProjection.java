/*
 * A 3D point (e.g. a control point of an implant or a nerve) projected onto a 2D view: its
 * position in the view's data coordinates (x, y; z is the depth along the view's normal), its
 * signed distance to the viewed plane, and whether it is shown. It is drawn as a handle of the
 * given size and shape and hit-tested with a tolerance around it.
 */
package sellemex.tools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

public class PointProjection {

	/** Shape of the handle: a circle. */
	public static final int CIRCLE = 0;

	/** Position in the view's data coordinates. */
	public double m_X;
	public double m_Y;
	/** Depth along the view's normal. */
	public double m_Z;

	protected final int m_Id;
	protected final int m_Size;
	protected final int m_Shape;
	protected final int m_Tolerance;
	protected boolean m_Visible;
	/** Signed distance of the 3D point to the viewed plane. */
	protected double m_Distance;

	/**
	 * @param id number of the point (e.g. its index among the control points)
	 * @param size diameter of the handle in pixels
	 * @param shape shape of the handle (CIRCLE)
	 * @param tolerance pixels around the handle that still hit it
	 */
	public PointProjection(int id, int size, int shape, int tolerance) {
		m_Id = id;
		m_Size = size;
		m_Shape = shape;
		m_Tolerance = tolerance;
	}

	public PointProjection(PointProjection p) {
		this(p.m_Id, p.m_Size, p.m_Shape, p.m_Tolerance);
		m_X = p.m_X;
		m_Y = p.m_Y;
		m_Z = p.m_Z;
		m_Visible = p.m_Visible;
		m_Distance = p.m_Distance;
	}

	public void set(double x, double y) {
		m_X = x;
		m_Y = y;
	}

	public void set(double x, double y, double z) {
		m_X = x;
		m_Y = y;
		m_Z = z;
	}

	public void setDistance(double distance) {
		m_Distance = distance;
	}

	/** @return the number of the point among the control points of its object */
	public int getIndex() {
		return m_Id;
	}

	/** @return the signed distance of the 3D point to the viewed plane */
	public double getPlaneDistance() {
		return m_Distance;
	}

	public boolean isVisible() {
		return m_Visible;
	}

	public void setVisible(boolean visible) {
		m_Visible = visible;
	}

	/** @return distance to the other point in the view */
	public double distance(PointProjection p) {
		return Point2D.distance(m_X, m_Y, p.m_X, p.m_Y);
	}

	/** Moves the point in the view. */
	public void transform(AffineTransform at) {
		Point2D p = at.transform(new Point2D.Double(m_X, m_Y), null);
		m_X = p.getX();
		m_Y = p.getY();
	}

	/**
	 * @param pnt mouse position on screen
	 * @param scale screen pixels per data unit
	 * @param minY first data row shown at the top of the screen
	 * @return true if the position hits the handle
	 */
	public boolean contains(Point pnt, double scale, int minY) {
		double d = Point2D.distance(pnt.x, pnt.y + minY * scale, m_X * scale, m_Y * scale);
		return d <= m_Size / 2.0 + m_Tolerance;
	}

	/**
	 * Draws the handle: filled when the point lies on the viewed plane (within half a unit),
	 * outlined when it lies in front of or behind it.
	 * @param scale screen pixels per data unit
	 * @param size multiplier of the handle's size
	 */
	public void draw(Graphics2D g2d, double scale, double size) {
		if (!m_Visible)
			return;
		double d = m_Size * size;
		double x = m_X * scale - d / 2, y = m_Y * scale - d / 2;
		RectangularShape s = m_Shape == CIRCLE ? new Ellipse2D.Double(x, y, d, d) : new Rectangle2D.Double(x, y, d, d);
		g2d.setStroke(new BasicStroke(1.5f));
		if (Math.abs(m_Distance) < 0.5) {
			g2d.setColor(Color.WHITE);
			g2d.fill(s);
		}
		g2d.setColor(Color.BLACK);
		g2d.draw(s);
	}
}
