/*
 * Common part of the measurements and marks drawn on a 2D slice view (lengths, angles, texts,
 * 2D regions): the control points in unscaled slice coordinates, the slice and view they belong
 * to, the data size for mirrored views, and selection, hit testing and dragging.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.util.Vector;

import sellemex.tools.PointProjection;
import sellemex.types_3d.Model2D;

public abstract class Annotation2D implements Model2D {

	/** Hit tolerance in screen pixels. */
	protected static final double HIT_TOLERANCE = 5.0;

	protected int m_Id;
	protected int m_Type;
	protected String m_ModuleKey;
	protected int m_Slice;
	protected int m_AnnotationNumber = -1;
	protected Color m_Color;
	protected String m_Value = "";
	/** Control points in unscaled, unmirrored slice coordinates. */
	protected Vector<Point> m_Points = new Vector<Point>();
	protected int m_XSize;
	protected int m_YSize;
	protected int m_MinY;
	protected boolean m_Activated = false;
	protected boolean m_Attached = false;
	protected boolean m_Moved = false;
	protected Point m_PrevPnt;

	protected Annotation2D(int id, int type, String moduleKey, int slice, Color color) {
		m_Id = id;
		m_Type = type;
		m_ModuleKey = moduleKey;
		m_Slice = slice;
		m_Color = color != null ? color : Color.YELLOW;
	}

	/** @return true when the object has all the points it needs */
	public abstract boolean done();

	public void setDataDimensions(int xSize, int ySize, int minY) {
		m_XSize = xSize;
		m_YSize = ySize;
		m_MinY = minY;
	}

	/** Turns a point of a (possibly mirrored) view into slice coordinates. */
	protected Point toData(Point p, int wDir, int hDir) {
		return new Point(wDir < 0 ? m_XSize - p.x : p.x, hDir < 0 ? m_YSize - p.y : p.y);
	}

	public void addPoint(Point p, int wDir, int hDir) {
		m_Points.add(toData(p, wDir, hDir));
	}

	/** Replaces the last point, or adds one when there is only the first point of a pair. */
	public void replaceLastPnt(Point p, int wDir, int hDir) {
		if (m_Points.size() < 2) {
			m_Points.add(toData(p, wDir, hDir));
		} else {
			m_Points.set(m_Points.size() - 1, toData(p, wDir, hDir));
		}
	}

	public int getCtrlCnt() {
		return m_Points.size();
	}

	public Vector<Point> getPoints() {
		return m_Points;
	}

	public int getSlice() {
		return m_Slice;
	}

	public String getModuleKey() {
		return m_ModuleKey;
	}

	public Color getColor() {
		return m_Color;
	}

	public void setColor(Color c) {
		m_Color = c;
	}

	public String getValue() {
		return m_Value;
	}

	public void setValue(String value) {
		m_Value = value != null ? value : "";
	}

	@Override
	public int getId() {
		return m_Id;
	}

	@Override
	public int getType() {
		return m_Type;
	}

	@Override
	public int getAnnotationNumber() {
		return m_AnnotationNumber;
	}

	public void setAnnotationNumber(int number) {
		m_AnnotationNumber = number;
	}

	@Override
	public boolean isROI3D() {
		return false;
	}

	@Override
	public boolean viewType() {
		return false;
	}

	@Override
	public void setActivated(boolean mode) {
		m_Activated = mode;
	}

	public boolean activated() {
		return m_Activated;
	}

	public void setAttached(boolean mode) {
		m_Attached = mode;
		if (!mode) {
			m_PrevPnt = null;
		}
	}

	public boolean isAttached() {
		return m_Attached;
	}

	public boolean ctrlPntsSet() {
		return !m_Points.isEmpty();
	}

	/** Takes the control points from projected points. */
	public void setCtrlPoints(Vector<PointProjection> ctrlPnts) {
		m_Points.clear();
		for (PointProjection p : ctrlPnts) {
			m_Points.add(new Point((int) Math.round(p.m_X), (int) Math.round(p.m_Y)));
		}
	}

	/** The first control point as a projection, or null without points. */
	public PointProjection getAttachedPoint() {
		if (m_Points.isEmpty()) {
			return null;
		}
		PointProjection p = new PointProjection(0, 8, PointProjection.CIRCLE, 10);
		p.set(m_Points.get(0).x, m_Points.get(0).y);
		return p;
	}

	/** 0: the whole object is translated when dragged. */
	public int getMovement() {
		return 0;
	}

	public boolean moved() {
		return m_Moved;
	}

	/**
	 * True when the screen point lies on a control point or on a segment between two.
	 */
	public boolean contains(Point pnt, double scale, int minY) {
		double px = pnt.x / scale, py = pnt.y / scale + minY;
		double tol = HIT_TOLERANCE / scale;
		for (int i = 0; i < m_Points.size(); i++) {
			Point a = m_Points.get(i);
			if (a.distance(px, py) <= tol) {
				return true;
			}
			if (i > 0 && Line2D.ptSegDist(m_Points.get(i - 1).x, m_Points.get(i - 1).y, a.x, a.y, px, py) <= tol) {
				return true;
			}
		}
		return false;
	}

	public void move(Point currPnt, int wDir, int hDir) {
		move(toData(currPnt, wDir, hDir));
	}

	/** Translates all points by the step since the previous drag position. */
	public void move(Point currPnt) {
		if (m_PrevPnt != null) {
			int dx = currPnt.x - m_PrevPnt.x;
			int dy = currPnt.y - m_PrevPnt.y;
			if (dx != 0 || dy != 0) {
				for (Point p : m_Points) {
					p.translate(dx, dy);
				}
				m_Moved = true;
			}
		}
		m_PrevPnt = new Point(currPnt);
	}

	/** Screen x of a slice point in a view with the given direction. */
	protected double sx(Point p, int wDir, double scale) {
		return (wDir < 0 ? m_XSize - p.x : p.x) * scale;
	}

	protected double sy(Point p, int hDir, double scale) {
		return (hDir < 0 ? m_YSize - p.y : p.y) * scale;
	}

	/**
	 * Draws the points joined by lines, and the handles when active; subclasses add their
	 * labels.
	 *
	 * @param color false draws in grey for black and white output
	 * @param closed joins the last point back to the first
	 */
	public void drawOnImage(Graphics2D g2, int wDir, int hDir, boolean print, double scale, boolean color, boolean closed) {
		g2.setColor(color ? m_Color : Color.LIGHT_GRAY);
		g2.setStroke(new BasicStroke(print ? 2f : 1.5f));
		int n = m_Points.size();
		for (int i = 1; i < n + (closed && n > 2 ? 1 : 0); i++) {
			Point a = m_Points.get(i - 1), b = m_Points.get(i % n);
			g2.draw(new Line2D.Double(sx(a, wDir, scale), sy(a, hDir, scale), sx(b, wDir, scale), sy(b, hDir, scale)));
		}
		if (m_Activated && !print) {
			for (Point p : m_Points) {
				g2.fillRect((int) sx(p, wDir, scale) - 3, (int) sy(p, hDir, scale) - 3, 7, 7);
			}
		}
	}

	/** Draws a label with a dark shadow so it reads on any grey value. */
	protected void drawLabel(Graphics2D g2, String text, double x, double y, boolean color) {
		g2.setColor(Color.BLACK);
		g2.drawString(text, (float) x + 1, (float) y + 1);
		g2.setColor(color ? m_Color : Color.WHITE);
		g2.drawString(text, (float) x, (float) y);
	}
}
