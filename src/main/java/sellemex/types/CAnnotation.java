/*
 * An annotation or measurement on an image, a 3D view or a surface: the stored Annotation record,
 * its vertices (polylines, nerves, landmarks, markers) and child annotations (the text labels of a
 * measurement), plus state that is not stored: selection, the shapes built for drawing at the
 * current zoom and the box of a drawn text. Points are in image pixels; the zoom passed to the
 * getters turns them into screen pixels of the scaled image.
 * Types used here: 1 line, 2 arrow, 3 free line, 6 and 8 rectangles, 9 region of interest,
 * 11 text, 12 measurement text, 13 and 80 nerves, 20 length, 21 angle, 31 ellipse, 41 circle,
 * 50 calibration line, 51 print crop region, 53 sketch, 54 to 58 boxes, 59 and 60 jaw tracking
 * markers, 65 implant picture, 71 landmark.
 */
package sellemex.types;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

import sellemex.melmetra.Annotation;
import sellemex.melmetra.AnnotationVertex;

public class CAnnotation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** half size of a vertex handle and the hit tolerance, in screen pixels */
	private static final int HANDLE = 4;

	private Annotation m_Annotation;
	private LinkedList<AnnotationVertex> m_Vertices;
	private LinkedList<CAnnotation> m_Children = new LinkedList<CAnnotation>();
	private String m_MeasurementResult;

	private transient boolean m_Selected = false;
	private transient Shape[] m_Shapes;
	private transient Rectangle2D m_TextRect;
	/** zoom of the shapes built last */
	private transient double m_ShapeZoom = 1.0;

	/** A new annotation of the type for the image, visible and active. */
	public CAnnotation(int imageID, int type) {
		m_Annotation = new Annotation();
		m_Annotation.setImageID(imageID);
		m_Annotation.setAnnotationType(type);
		m_Annotation.setVisibility(1);
		m_Annotation.setStatus(1);
		if (canHaveVertices())
			m_Vertices = new LinkedList<AnnotationVertex>();
	}

	/**
	 * @param annotation stored record
	 * @param vertices its vertices, or null
	 */
	public CAnnotation(Annotation annotation, LinkedList<AnnotationVertex> vertices) {
		m_Annotation = annotation;
		m_Vertices = vertices;
		if (m_Vertices == null && canHaveVertices())
			m_Vertices = new LinkedList<AnnotationVertex>();
	}

	/** Copies the record, the vertices and the children. */
	public CAnnotation(CAnnotation c) {
		m_Annotation = new Annotation(c.m_Annotation);
		if (c.m_Vertices != null) {
			m_Vertices = new LinkedList<AnnotationVertex>();
			for (AnnotationVertex v : c.m_Vertices)
				m_Vertices.add(new AnnotationVertex(v));
		}
		for (CAnnotation child : c.m_Children)
			m_Children.add(new CAnnotation(child));
		m_MeasurementResult = c.m_MeasurementResult;
		m_Selected = c.m_Selected;
	}

	// ---- kinds

	/** @return true for measurement types */
	public static boolean isMeasurement(int type) {
		return type == 20 || type == 21 || type == 50;
	}

	/** @return true for drawn annotations (not measurements, crop regions or 3D objects) */
	public static boolean isAnnotation(int type) {
		switch (type) {
		case 1: case 2: case 3: case 6: case 8: case 11: case 31: case 41: case 53:
		case 54: case 55: case 56: case 57: case 58:
			return true;
		default:
			return false;
		}
	}

	public boolean canHaveVertices() {
		switch (getType()) {
		case 3: case 13: case 20: case 21: case 53: case 59: case 60: case 71: case 80:
			return true;
		default:
			return false;
		}
	}

	public boolean isText() { return getType() == 11 || getType() == 12; }
	public boolean isMeasurementText() { return getType() == 12; }
	public boolean isJawTrackingMarker() { return getType() == 59 || getType() == 60; }
	public boolean isSurfaceMeasurement() { return isMeasurement(getType()) && m_Annotation.getSurfaceOverlayID() != 0; }

	// ---- record

	public Annotation getAnnotation() { return m_Annotation; }
	public int getAnnotationID() { return m_Annotation.getAnnotationID(); }
	public int getAnnotationNumber() { return m_Annotation.getAnnotationNumber(); }
	public void setAnnotationNumber(int n) { m_Annotation.setAnnotationNumber(n); }
	public int getType() { return m_Annotation.getAnnotationType(); }
	public int getSubType() { return m_Annotation.getAnnotationSubType(); }
	public int getViewId() { return m_Annotation.getViewID(); }
	public int getStatus() { return m_Annotation.getStatus(); }
	public boolean isActive() { return m_Annotation.getStatus() == 1; }
	public String getText() { return m_Annotation.getAnnotationText(); }
	public void setText(String text) { m_Annotation.setAnnotationText(text); }

	/** @return the stored id, or the annotation number while it has no id */
	public int getIdentifierId() {
		return getAnnotationID() != 0 ? getAnnotationID() : getAnnotationNumber();
	}

	/** @return the colour, or null when none was set */
	public Color getColor() {
		int c = m_Annotation.getAnnotationColor();
		return c == 0 ? null : new Color(c, true);
	}

	public void setColor(Color color) { m_Annotation.setAnnotationColor(color != null ? color.getRGB() : 0); }

	public boolean isVisible() { return m_Annotation.getVisibility() != 0; }
	public void setVisible(boolean b) { m_Annotation.setVisibility(b ? 1 : 0); }

	public boolean isSelected() { return m_Selected; }
	public void setSelected(boolean b) { m_Selected = b; }

	/** Marks the annotation and its children removed. */
	public void setDeleted() {
		m_Annotation.setStatus(3);
		for (CAnnotation c : m_Children)
			c.setDeleted();
	}

	public boolean isDirty() {
		if (m_Annotation.isDirty())
			return true;
		if (m_Vertices != null)
			for (AnnotationVertex v : m_Vertices)
				if (v.isDirty())
					return true;
		for (CAnnotation c : m_Children)
			if (c.isDirty())
				return true;
		return false;
	}

	/** @return true when the records and vertices have the same content */
	public boolean isEqual(CAnnotation o) {
		if (o == null || !m_Annotation.isContentEqual(o.m_Annotation))
			return false;
		int n = m_Vertices != null ? m_Vertices.size() : 0;
		if (n != (o.m_Vertices != null ? o.m_Vertices.size() : 0))
			return false;
		for (int i = 0; i < n; i++)
			if (!m_Vertices.get(i).isContentEqual(o.m_Vertices.get(i)))
				return false;
		return true;
	}

	/**
	 * Replaces surface overlay ids by the new ids of the map, in the record and the vertices.
	 * @return true when anything changed
	 */
	public boolean updateSurfaceReferences(HashMap<Integer, Integer> idMap) {
		boolean changed = false;
		Integer n = idMap.get(m_Annotation.getSurfaceOverlayID());
		if (n != null && n != m_Annotation.getSurfaceOverlayID()) {
			m_Annotation.setSurfaceOverlayID(n);
			changed = true;
		}
		if (m_Vertices != null)
			for (AnnotationVertex v : m_Vertices) {
				n = idMap.get(v.getSurfaceOverlayID());
				if (n != null && n != v.getSurfaceOverlayID()) {
					v.setSurfaceOverlayID(n);
					changed = true;
				}
			}
		return changed;
	}

	// ---- points and vertices

	public void setPoint1(int x, int y) { m_Annotation.setX1(x); m_Annotation.setY1(y); }
	public void setPoint2(int x, int y) { m_Annotation.setX2(x); m_Annotation.setY2(y); }

	public void getPoint1(Point p, double zoom) { p.setLocation((int) (m_Annotation.getX1() * zoom), (int) (m_Annotation.getY1() * zoom)); }
	public void getPoint2(Point p, double zoom) { p.setLocation((int) (m_Annotation.getX2() * zoom), (int) (m_Annotation.getY2() * zoom)); }
	public void getPoint1(Point p, int zoom) { getPoint1(p, (double) zoom); }
	public void getPoint2(Point p, int zoom) { getPoint2(p, (double) zoom); }

	public int getX1(double scale) { return (int) (m_Annotation.getX1() * scale); }
	public int getY1(double scale) { return (int) (m_Annotation.getY1() * scale); }
	public int getZ1(double scale) { return (int) (m_Annotation.getZ1() * scale); }

	public int getMinX(double zoom) {
		int m = Math.min(m_Annotation.getX1(), m_Annotation.getX2());
		if (m_Vertices != null)
			for (AnnotationVertex v : m_Vertices)
				m = Math.min(m, v.getX());
		return (int) (m * zoom);
	}

	public int getMinY(double zoom) {
		int m = Math.min(m_Annotation.getY1(), m_Annotation.getY2());
		if (m_Vertices != null)
			for (AnnotationVertex v : m_Vertices)
				m = Math.min(m, v.getY());
		return (int) (m * zoom);
	}

	public LinkedList<AnnotationVertex> getVertices() { return m_Vertices; }

	public void addVertex(AnnotationVertex v) {
		if (m_Vertices == null)
			m_Vertices = new LinkedList<AnnotationVertex>();
		v.setAnnotationID(getAnnotationID());
		v.setVertexOrder(m_Vertices.size());
		m_Vertices.add(v);
	}

	public void addVertex(int x, int y) { addVertex(x, y, 0); }

	public void addVertex(int x, int y, int z) {
		AnnotationVertex v = new AnnotationVertex();
		v.setX(x);
		v.setY(y);
		v.setZ(z);
		addVertex(v);
	}

	public void removeLastVertex() {
		if (m_Vertices != null && !m_Vertices.isEmpty())
			m_Vertices.removeLast();
	}

	/** Ends a polyline: the end points become its first and last vertex. */
	public void finishPolyline() {
		if (m_Vertices == null || m_Vertices.isEmpty())
			return;
		setPoint1(m_Vertices.getFirst().getX(), m_Vertices.getFirst().getY());
		setPoint2(m_Vertices.getLast().getX(), m_Vertices.getLast().getY());
	}

	/** Moves one vertex, or with vertex null the whole annotation, by (dx,dy) image pixels. */
	public void move(int dx, int dy, AnnotationVertex vertex) {
		if (vertex != null) {
			vertex.setX(vertex.getX() + dx);
			vertex.setY(vertex.getY() + dy);
			if (m_Vertices != null && !m_Vertices.isEmpty())
				finishPolyline();
			return;
		}
		setPoint1(m_Annotation.getX1() + dx, m_Annotation.getY1() + dy);
		setPoint2(m_Annotation.getX2() + dx, m_Annotation.getY2() + dy);
		if (m_Vertices != null)
			for (AnnotationVertex v : m_Vertices) {
				v.setX(v.getX() + dx);
				v.setY(v.getY() + dy);
			}
	}

	/** @return length in image pixels along the vertices, or between the two points */
	public double calcUncalibratedLength() {
		if (m_Vertices != null && m_Vertices.size() > 1) {
			double len = 0;
			AnnotationVertex prev = null;
			for (AnnotationVertex v : m_Vertices) {
				if (prev != null)
					len += Math.hypot(v.getX() - prev.getX(), v.getY() - prev.getY());
				prev = v;
			}
			return len;
		}
		return Math.hypot(m_Annotation.getX2() - m_Annotation.getX1(), m_Annotation.getY2() - m_Annotation.getY1());
	}

	/** @return the foot of the perpendicular from p onto the line through a and b */
	public static Point getPointNormalOnLine(Point p, Point a, Point b) {
		double dx = b.x - a.x, dy = b.y - a.y;
		double l2 = dx * dx + dy * dy;
		if (l2 == 0)
			return new Point(a);
		double t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / l2;
		return new Point((int) Math.round(a.x + t * dx), (int) Math.round(a.y + t * dy));
	}

	// ---- children and labels

	public LinkedList<CAnnotation> getChildren() { return m_Children; }

	public void addChild(CAnnotation child) {
		child.getAnnotation().setParentID(getAnnotationID());
		m_Children.add(child);
	}

	/** @return the measurement text labels among the children */
	public LinkedList<CAnnotation> getMeasurementTextAnnotations() {
		LinkedList<CAnnotation> l = new LinkedList<CAnnotation>();
		for (CAnnotation c : m_Children)
			if (c.isMeasurementText())
				l.add(c);
		return l;
	}

	/** Gives the annotations in the list that are children of this one the same selection. */
	public void selectChildAnnotations(LinkedList<CAnnotation> annotations) {
		for (CAnnotation c : m_Children)
			c.setSelected(m_Selected);
		if (annotations != null && getAnnotationID() != 0)
			for (CAnnotation a : annotations)
				if (a != this && a.getAnnotation().getParentID() == getAnnotationID())
					a.setSelected(m_Selected);
	}

	public String getMeasurementResult() { return m_MeasurementResult; }

	/** Keeps the result and writes it into the measurement text labels. */
	public void setMeasurementResult(String result) {
		m_MeasurementResult = result;
		for (CAnnotation c : getMeasurementTextAnnotations())
			c.setText(result);
	}

	// ---- drawing

	public Rectangle2D getTextRect() { return m_TextRect; }
	public void setTextRect(Rectangle2D r) { m_TextRect = r; }

	public void resetShapes() { m_Shapes = null; }

	/**
	 * @param zoom screen pixels per image pixel
	 * @param calib millimetres per image pixel (0 if not calibrated), used for the ruler marks
	 * @return the shapes to draw in screen pixels of the scaled image; texts have none
	 */
	public Shape[] getShapes(double zoom, double calib) {
		if (m_Shapes != null)
			return m_Shapes;
		m_ShapeZoom = zoom;
		double x1 = m_Annotation.getX1() * zoom, y1 = m_Annotation.getY1() * zoom;
		double x2 = m_Annotation.getX2() * zoom, y2 = m_Annotation.getY2() * zoom;
		Rectangle2D box = new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
		switch (getType()) {
		case 11: case 12:
			m_Shapes = new Shape[0];
			break;
		case 2:
			m_Shapes = new Shape[] { new Line2D.Double(x1, y1, x2, y2), arrowHead(x1, y1, x2, y2, zoom) };
			break;
		case 6: case 8: case 9: case 51: case 54: case 55: case 56: case 57: case 58:
			m_Shapes = new Shape[] { box };
			break;
		case 31: case 41:
			m_Shapes = new Shape[] { new Ellipse2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight()) };
			break;
		case 1:
			m_Shapes = new Shape[] { calib > 0 ? new RullerShape(x1, y1, x2, y2) : new Line2D.Double(x1, y1, x2, y2) };
			break;
		default:
			if (m_Vertices != null && m_Vertices.size() > 1) {
				Path2D.Double path = new Path2D.Double();
				boolean first = true;
				for (AnnotationVertex v : m_Vertices) {
					if (first)
						path.moveTo(v.getX() * zoom, v.getY() * zoom);
					else
						path.lineTo(v.getX() * zoom, v.getY() * zoom);
					first = false;
				}
				m_Shapes = new Shape[] { path };
			} else {
				m_Shapes = new Shape[] { new Line2D.Double(x1, y1, x2, y2) };
			}
		}
		if (getType() == 20 || getType() == 21)
			updateMeasurementResult(calib);
		return m_Shapes;
	}

	/**
	 * Sets the result of a length (in mm, only when calib is known) or angle measurement and
	 * writes it into the measurement's text labels, adding one beside the end point to a new
	 * measurement that has none.
	 */
	private void updateMeasurementResult(double calib) {
		String result;
		if (getType() == 20 && calib > 0) {
			result = String.format(java.util.Locale.US, "%.1f mm", calcUncalibratedLength() * calib);
		} else if (getType() == 21 && m_Vertices != null && m_Vertices.size() > 2) {
			AnnotationVertex a = m_Vertices.get(0), b = m_Vertices.get(1), c = m_Vertices.get(2);
			double deg = Math.toDegrees(Math.abs(Math.atan2(a.getY() - b.getY(), a.getX() - b.getX())
					- Math.atan2(c.getY() - b.getY(), c.getX() - b.getX())));
			result = String.format(java.util.Locale.US, "%.1f\u00b0", deg > 180 ? 360 - deg : deg);
		} else {
			return;
		}
		if (result.equals(m_MeasurementResult))
			return;
		// a stored measurement brings its labels along; a new one gets one here
		if (getMeasurementTextAnnotations().isEmpty() && getAnnotationID() == 0) {
			CAnnotation label = new CAnnotation(m_Annotation.getImageID(), 12);
			label.setPoint1(m_Annotation.getX2() + 5, m_Annotation.getY2() + 5);
			label.setColor(getColor());
			addChild(label);
		}
		setMeasurementResult(result);
	}

	private static Polygon arrowHead(double x1, double y1, double x2, double y2, double zoom) {
		double ang = Math.atan2(y2 - y1, x2 - x1);
		double len = Math.max(8.0, 10.0 * Math.min(zoom, 2.0));
		Polygon p = new Polygon();
		p.addPoint((int) x2, (int) y2);
		p.addPoint((int) (x2 - len * Math.cos(ang - 0.4)), (int) (y2 - len * Math.sin(ang - 0.4)));
		p.addPoint((int) (x2 - len * Math.cos(ang + 0.4)), (int) (y2 - len * Math.sin(ang + 0.4)));
		return p;
	}

	/** @return handles around the vertices (or the two points), in screen pixels at the last zoom */
	public LinkedList<Shape> getVertexRects() {
		LinkedList<Shape> l = new LinkedList<Shape>();
		double zoom = m_ShapeZoom;
		if (m_Vertices != null && !m_Vertices.isEmpty()) {
			for (AnnotationVertex v : m_Vertices)
				l.add(new Rectangle((int) (v.getX() * zoom) - HANDLE, (int) (v.getY() * zoom) - HANDLE, 2 * HANDLE, 2 * HANDLE));
		} else {
			l.add(new Rectangle((int) (m_Annotation.getX1() * zoom) - HANDLE, (int) (m_Annotation.getY1() * zoom) - HANDLE, 2 * HANDLE, 2 * HANDLE));
			l.add(new Rectangle((int) (m_Annotation.getX2() * zoom) - HANDLE, (int) (m_Annotation.getY2() * zoom) - HANDLE, 2 * HANDLE, 2 * HANDLE));
		}
		return l;
	}

	/**
	 * @param x screen x in the scaled image
	 * @param y screen y in the scaled image
	 * @param zoom screen pixels per image pixel
	 * @return distance of the point from the annotation in screen pixels, or -1 when it misses
	 */
	public double getDistIfHit(int x, int y, double zoom) {
		if (!isVisible())
			return -1;
		if (isText()) {
			if (m_TextRect != null && m_TextRect.contains(x, y))
				return 0;
			double d = Math.hypot(x - m_Annotation.getX1() * zoom, y - m_Annotation.getY1() * zoom);
			return d <= 2 * HANDLE ? d : -1;
		}
		if (m_ShapeZoom != zoom)
			resetShapes();
		Shape[] shapes = getShapes(zoom, 0);
		double best = -1;
		for (Shape s : shapes) {
			double d = distance(s, x, y);
			if (d <= HANDLE && (best < 0 || d < best))
				best = d;
		}
		return best;
	}

	private static double distance(Shape s, double x, double y) {
		if (s instanceof Line2D)
			return ((Line2D) s).ptSegDist(x, y);
		double best = Double.MAX_VALUE;
		double[] c = new double[6];
		double lx = 0, ly = 0, sx = 0, sy = 0;
		for (java.awt.geom.PathIterator it = s.getPathIterator(null, 1.0); !it.isDone(); it.next()) {
			int t = it.currentSegment(c);
			if (t == java.awt.geom.PathIterator.SEG_MOVETO) {
				sx = lx = c[0];
				sy = ly = c[1];
			} else if (t == java.awt.geom.PathIterator.SEG_LINETO) {
				best = Math.min(best, Line2D.ptSegDist(lx, ly, c[0], c[1], x, y));
				lx = c[0];
				ly = c[1];
			} else if (t == java.awt.geom.PathIterator.SEG_CLOSE) {
				best = Math.min(best, Line2D.ptSegDist(lx, ly, sx, sy, x, y));
				lx = sx;
				ly = sy;
			}
		}
		return best;
	}
}
