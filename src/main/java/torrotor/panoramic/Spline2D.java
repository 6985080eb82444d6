/*
 * The 2D projection of a nerve spline on one slice view: the sampled curve points (null marks a
 * gap where the nerve leaves the slice), their distances from the slice, and the control point
 * handles. The curve is drawn with the nerve's stroke, faded with the distance from the slice,
 * with a light line on top that gives it a tube look.
 */
package torrotor.panoramic;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.vecmath.Point3f;

import sellemex.tools.PointProjection;
import sellemex.types_3d.Model2D;

public class Spline2D implements Model2D {

	private int m_Id;
	private BasicStroke m_Stroke;
	private Color m_Color;
	private boolean m_LimitCheck;
	private SplineModel m_Parent;

	private ArrayList<Point2D.Float> m_Points = new ArrayList<Point2D.Float>();
	private ArrayList<Point3f> m_Points3D = new ArrayList<Point3f>();
	/** Opacity per 3D point, from its distance to the slice. */
	private float[] m_Alpha;
	private Vector<PointProjection> m_CtrlPoints;

	private int m_XSize, m_YSize, m_MinY;
	private boolean m_Activated = false;
	private boolean m_Attached = false;
	private boolean m_TranslationEnabled = true;
	private boolean m_Moved = false;
	private Point m_PrevPnt;
	private int m_AttachedIndex = -1;

	public Spline2D(int id, BasicStroke stroke, Color color, boolean limitCheck, SplineModel parent) {
		m_Id = id;
		m_Stroke = stroke;
		m_Color = color;
		m_LimitCheck = limitCheck;
		m_Parent = parent;
	}

	public SplineModel getParentSpline() {
		return m_Parent;
	}

	public void setColor(Color color) {
		m_Color = color;
	}

	public void setStroke(BasicStroke stroke) {
		m_Stroke = stroke;
	}

	public void setTranslationEnabled(boolean enabled) {
		m_TranslationEnabled = enabled;
	}

	public void setDataDimensions(int xSize, int ySize, int minY) {
		m_XSize = xSize;
		m_YSize = ySize;
		m_MinY = minY;
	}

	/** Adds a curve point; null starts a new piece of the curve. */
	public void addPoint(Point2D.Float p) {
		m_Points.add(p);
	}

	public void addPoint(float x, float y) {
		m_Points.add(new Point2D.Float(x, y));
	}

	/** Adds a curve point with its distance from the slice; null starts a new piece. */
	public void addPoint3D(Point3f p) {
		m_Points3D.add(p);
	}

	public void addPoint3D(float x, float y, float dist) {
		m_Points3D.add(new Point3f(x, y, dist));
	}

	/**
	 * Turns the distances of the 3D points into opacities: a point on the slice is opaque, one
	 * maxDistance away or farther nearly transparent.
	 */
	public void getMinDistValues(float maxDistance) {
		m_Alpha = new float[m_Points3D.size()];
		for (int i = 0; i < m_Alpha.length; i++) {
			Point3f p = m_Points3D.get(i);
			float d = p == null || maxDistance <= 0 ? 0 : Math.min(1f, Math.abs(p.z) / maxDistance);
			m_Alpha[i] = 1f - 0.85f * d;
		}
	}

	public void setCtrlPoints(Vector<PointProjection> ctrlPoints) {
		m_CtrlPoints = ctrlPoints;
	}

	public Vector<PointProjection> getCtrlPoints() {
		return m_CtrlPoints;
	}

	public boolean ctrlPntsSet() {
		return m_CtrlPoints != null && !m_CtrlPoints.isEmpty();
	}

	/**
	 * @return the index of the control point under the screen point, -1 for none
	 */
	public int containsCtrlPnt(Point pnt, double scale, int minY) {
		if (m_CtrlPoints == null) {
			return -1;
		}
		for (int i = 0; i < m_CtrlPoints.size(); i++) {
			PointProjection p = m_CtrlPoints.get(i);
			if (p.isVisible() && p.contains(pnt, scale, minY)) {
				m_AttachedIndex = i;
				return i;
			}
		}
		return -1;
	}

	/** True on a control point or within half the stroke width of the curve. */
	public boolean contains(Point pnt, double scale, int minY) {
		if (containsCtrlPnt(pnt, scale, minY) >= 0) {
			return true;
		}
		double px = pnt.x / scale, py = pnt.y / scale + minY;
		double tol = Math.max(3.0 / scale, m_Stroke != null ? m_Stroke.getLineWidth() / 2 : 1);
		Point2D.Float prev = null;
		for (Point2D.Float p : m_Points) {
			if (p != null && prev != null && java.awt.geom.Line2D.ptSegDist(prev.x, prev.y, p.x, p.y, px, py) <= tol) {
				return true;
			}
			prev = p;
		}
		return false;
	}

	/** Drags the whole projection, when translation is enabled. */
	public void move(Point currPnt) {
		if (m_TranslationEnabled && m_PrevPnt != null) {
			float dx = currPnt.x - m_PrevPnt.x, dy = currPnt.y - m_PrevPnt.y;
			for (Point2D.Float p : m_Points) {
				if (p != null) {
					p.x += dx;
					p.y += dy;
				}
			}
			if (m_CtrlPoints != null) {
				for (PointProjection p : m_CtrlPoints) {
					p.set(p.m_X + dx, p.m_Y + dy, p.m_Z);
				}
			}
			m_Moved = dx != 0 || dy != 0 || m_Moved;
		}
		m_PrevPnt = new Point(currPnt);
	}

	public void move(Point currPnt, int wDir, int hDir) {
		move(new Point(wDir < 0 ? m_XSize - currPnt.x : currPnt.x, hDir < 0 ? m_YSize - currPnt.y : currPnt.y));
	}

	public boolean moved() {
		return m_Moved;
	}

	/** 0 for a translation, 1 when a control point was grabbed. */
	public int getMovement() {
		return m_AttachedIndex >= 0 ? 1 : 0;
	}

	public PointProjection getAttachedPoint() {
		return m_CtrlPoints != null && m_AttachedIndex >= 0 && m_AttachedIndex < m_CtrlPoints.size() ? m_CtrlPoints.get(m_AttachedIndex) : null;
	}

	public void setAttached(boolean mode) {
		m_Attached = mode;
		if (!mode) {
			m_PrevPnt = null;
			m_AttachedIndex = -1;
		}
	}

	public boolean isAttached() {
		return m_Attached;
	}

	public boolean activated() {
		return m_Activated;
	}

	public boolean isLimitCheck() {
		return m_LimitCheck;
	}

	/**
	 * Draws the curve pieces into the image: the nerve line faded by distance, a light line on
	 * top for the tube look, and the control point handles when active. While dragging only the
	 * plain line is drawn.
	 */
	public void drawOnImageShinyCached(BufferedImage image, boolean drag, boolean print, boolean color, double scale) {
		if (image == null || m_Points.isEmpty()) {
			return;
		}
		Graphics2D g2 = image.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		drawOnImage(g2, drag, print, color, scale);
		g2.dispose();
	}

	public void drawOnImage(Graphics2D g2, boolean drag, boolean print, boolean color, double scale) {
		Color c = color ? m_Color : Color.LIGHT_GRAY;
		float width = (float) ((m_Stroke != null ? m_Stroke.getLineWidth() : 1f) * scale);
		Composite old = g2.getComposite();
		ArrayList<GeneralPath> pieces = new ArrayList<GeneralPath>();
		ArrayList<Float> alphas = new ArrayList<Float>();
		GeneralPath path = null;
		float alphaSum = 0;
		int alphaCnt = 0, idx = 0;
		for (Point2D.Float p : m_Points) {
			if (p == null) {
				if (path != null) {
					pieces.add(path);
					alphas.add(alphaCnt > 0 ? alphaSum / alphaCnt : 1f);
				}
				path = null;
				alphaSum = 0;
				alphaCnt = 0;
			} else {
				double x = p.x * scale, y = (p.y - Math.max(0, m_MinY)) * scale;
				if (path == null) {
					path = new GeneralPath();
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
				if (m_Alpha != null && idx < m_Alpha.length) {
					alphaSum += m_Alpha[idx];
					alphaCnt++;
				}
			}
			idx++;
		}
		if (path != null) {
			pieces.add(path);
			alphas.add(alphaCnt > 0 ? alphaSum / alphaCnt : 1f);
		}
		for (int i = 0; i < pieces.size(); i++) {
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alphas.get(i)));
			g2.setColor(m_Activated ? c.brighter() : c);
			g2.setStroke(new BasicStroke(Math.max(1f, width), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2.draw(pieces.get(i));
			if (!drag && width > 3) {
				g2.setColor(new Color(255, 255, 255, 110));
				g2.setStroke(new BasicStroke(width / 3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g2.translate(-width / 6, -width / 6);
				g2.draw(pieces.get(i));
				g2.translate(width / 6, width / 6);
			}
		}
		g2.setComposite(old);
		if (m_Activated && !print && m_CtrlPoints != null) {
			for (PointProjection p : m_CtrlPoints) {
				p.draw(g2, scale, 1.0);
			}
		}
	}

	// ---- Model2D

	@Override
	public int getId() {
		return m_Id;
	}

	/** Nerves are objects of type 2 in the planning views. */
	@Override
	public int getType() {
		return 2;
	}

	@Override
	public int getAnnotationNumber() {
		return -1;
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
}
