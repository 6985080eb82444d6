/*
 * A shape of the 3D view that the user can move: the shape with its control nodes (axis arrows
 * and a bottom and top control point) and its bounding box, under a transform group that holds
 * the movement. Picking works with the pick ray of the mouse: the bounding box, the axes or the
 * control points can be hit. In axis mode a drag moves or turns the shape along the picked axis;
 * in swing mode the control points swing the shape about the other point and the box moves or
 * turns it freely. Every move is handed to the overlay shape, which updates its model, and to
 * the additions (abutment, crown, sleeve) that follow the shape.
 */
package torrotor.renderer;

import java.awt.Color;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.Bounds;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import com.sun.j3d.utils.geometry.Sphere;

import sellemex.types.CBoneSegment;

public class ControlledShape3D extends TransformGroup {

	public enum PickedAxis { NONE, X, Y, Z }

	public enum PickedControl { NONE, BCP, TCP, BOUNDING_BOX }

	public enum ControlMode { AXIS, SWING }

	public enum AxisControlMode { OBJECT, WORLD, CAMERA }

	public enum SwingControlMode { BCP, TCP, BOUNDING_BOX }

	private static boolean s_AdjustmentDone = true;
	private static ControlMode s_ControlMode = ControlMode.SWING;
	private static Point3d s_VolMin;
	private static Point3d s_VolMax;

	protected OverlayShape3D m_ImplantShape;
	protected Shape3D m_Shape;
	protected Switch m_Switch = newSwitch(Switch.CHILD_ALL);
	protected Switch m_CtrlSwitch = newSwitch(Switch.CHILD_NONE);
	protected Switch m_BBSwitch = newSwitch(Switch.CHILD_NONE);
	protected Switch m_ExtensionSwitch = newSwitch(Switch.CHILD_NONE);
	protected Switch m_SafetyAreaSwitch = newSwitch(Switch.CHILD_NONE);
	protected boolean m_Selected = false;
	protected Vector<ControlledShape3D> m_Additions = new Vector<ControlledShape3D>();

	protected double[] m_AxisScales;
	protected boolean m_SurfaceOverlay;
	protected double m_ControlPointDistance;

	private TransformGroup m_GeometryGroup;
	/** Bounding box of the shape in its geometry coordinates. */
	private Point3d m_BBMin = new Point3d(-1, -1, -1);
	private Point3d m_BBMax = new Point3d(1, 1, 1);
	private final Transform3D m_Movement = new Transform3D();
	private boolean m_Moved = false;
	private AxisControlMode m_AxisMode = AxisControlMode.OBJECT;
	private SwingControlMode m_SwingMode = SwingControlMode.BCP;
	private PickedControl m_RefControl = PickedControl.NONE;
	private int m_RefX, m_RefY;

	/**
	 * @param axisScales lengths of the control axes per axis (null for the box size)
	 * @param surfaceOverlay true for surface models, which have no control points
	 * @param controlPointDistance distance of the control points from the shape ends
	 */
	public ControlledShape3D(double[] axisScales, boolean surfaceOverlay, double controlPointDistance) {
		m_AxisScales = axisScales;
		m_SurfaceOverlay = surfaceOverlay;
		m_ControlPointDistance = controlPointDistance;
		setCapability(ALLOW_TRANSFORM_READ);
		setCapability(ALLOW_TRANSFORM_WRITE);
		setCapability(ALLOW_LOCAL_TO_VWORLD_READ);
		setCapability(ALLOW_CHILDREN_READ);
	}

	private static Switch newSwitch(int which) {
		Switch s = new Switch(which);
		s.setCapability(Switch.ALLOW_SWITCH_READ);
		s.setCapability(Switch.ALLOW_SWITCH_WRITE);
		s.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		s.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		return s;
	}

	/**
	 * Puts the shape, with the geometry transform, under this node and builds the control nodes
	 * and the bounding box from the shape's bounds.
	 */
	public void init(OverlayShape3D shape, Transform3D geometryTfx) {
		m_ImplantShape = shape;
		Shape3D node = shape;
		if (shape.getParent() != null) {
			node = (Shape3D) shape.cloneNode(false);
		}
		m_Shape = node;
		m_Shape.setCapability(Node.ALLOW_PICKABLE_WRITE);
		m_Shape.setCapability(Node.ALLOW_LOCAL_TO_VWORLD_READ);
		Bounds b = node.getBounds();
		if (b != null) {
			BoundingBox box = new BoundingBox(b);
			box.getLower(m_BBMin);
			box.getUpper(m_BBMax);
		}
		m_GeometryGroup = new TransformGroup(geometryTfx != null ? geometryTfx : new Transform3D());
		m_GeometryGroup.setCapability(ALLOW_LOCAL_TO_VWORLD_READ);
		m_GeometryGroup.setCapability(ALLOW_TRANSFORM_READ);
		m_GeometryGroup.setCapability(ALLOW_TRANSFORM_WRITE);
		m_Switch.addChild(node);
		m_GeometryGroup.addChild(m_Switch);
		m_GeometryGroup.addChild(m_ExtensionSwitch);
		m_GeometryGroup.addChild(m_SafetyAreaSwitch);
		m_GeometryGroup.addChild(m_BBSwitch);
		m_GeometryGroup.addChild(m_CtrlSwitch);
		m_BBSwitch.addChild(createBox());
		m_CtrlSwitch.addChild(createAxes());
		if (!m_SurfaceOverlay) {
			for (Point3d p : new Point3d[] { getBottomPoint(), getTopPoint() }) {
				Transform3D t = new Transform3D();
				t.setTranslation(new Vector3d(p));
				TransformGroup tg = new TransformGroup(t);
				tg.addChild(new Sphere((float) (0.06 * diagonal()), createAppearance(1f, 1f, 0f)));
				m_CtrlSwitch.addChild(tg);
			}
		}
		addChild(m_GeometryGroup);
	}

	// ---- shared state

	public static boolean getAdjustmentDone() {
		return s_AdjustmentDone;
	}

	public static void setAdjustmentDone(boolean done) {
		s_AdjustmentDone = done;
	}

	public static ControlMode getControlMode() {
		return s_ControlMode;
	}

	public static void setControlMode(ControlMode mode) {
		s_ControlMode = mode;
	}

	/** Moves keep the centre of a shape inside this box (world coordinates). */
	public static void setControllableVolume(Point3d min, Point3d max) {
		s_VolMin = min != null ? new Point3d(min) : null;
		s_VolMax = max != null ? new Point3d(max) : null;
	}

	/** A lit appearance of the colour. */
	public static Appearance createAppearance(float r, float g, float b) {
		Appearance app = new Appearance();
		Color3f c = new Color3f(r, g, b);
		Material m = new Material(new Color3f(0.2f * r, 0.2f * g, 0.2f * b), new Color3f(0, 0, 0), c, new Color3f(0.4f, 0.4f, 0.4f), 40f);
		m.setLightingEnable(true);
		app.setMaterial(m);
		app.setColoringAttributes(new ColoringAttributes(c, ColoringAttributes.SHADE_GOURAUD));
		return app;
	}

	// ---- state

	public boolean isSelected() {
		return m_Selected;
	}

	public Shape3D getShape() {
		return m_Shape;
	}

	/** Centre of the shape's bounding box, moved, in the parent's coordinates. */
	public Point3d getShapeCenter() {
		return geometryToParent(center());
	}

	/**
	 * Places the shape on a bone segment of the surgery plan: the movement becomes the segment's
	 * transform and the shape's own placement the given matrix. The overlay model is not told,
	 * as the segment and not the user moved it.
	 *
	 * @param type the overlay's type code
	 */
	public void setSurgeryTransform(CBoneSegment segment, Matrix4d placement, int type) {
		if (segment != null) {
			Matrix4d m = segment.getSegmentMatrixRecursively();
			if (m != null) {
				m_Movement.set(m);
			}
		}
		if (placement != null && m_GeometryGroup != null) {
			m_GeometryGroup.setTransform(new Transform3D(placement));
		}
		refresh();
	}

	/** Turns a screw about its head (top control point) by the eye movement. */
	public void rotateSurgeryScrew(Point3d eye, Point3d prevEye, Vector3d ray) {
		Vector3d delta = new Vector3d();
		delta.sub(worldToParent(eye), worldToParent(prevEye));
		if (delta.lengthSquared() == 0) {
			return;
		}
		Vector3d axis = new Vector3d();
		axis.cross(worldToParent(ray), delta);
		if (axis.length() < 1e-12) {
			return;
		}
		axis.normalize();
		double angle = delta.length() / Math.max(1e-6, 0.5 * diagonal());
		applyMove(rotationAbout(geometryToParent(getTopPoint()), axis, angle));
	}

	public OverlayShape3D getImplantShape() {
		return m_ImplantShape;
	}

	public void addAddition(ControlledShape3D addition) {
		m_Additions.add(addition);
	}

	public void setAxisControlMode(AxisControlMode mode) {
		m_AxisMode = mode;
	}

	public void setSwingControlMode(SwingControlMode mode) {
		m_SwingMode = mode;
	}

	public void setControlPointReference(PickedControl control, int x, int y) {
		m_RefControl = control;
		m_RefX = x;
		m_RefY = y;
	}

	/**
	 * Applies the movement to this node and the additions and, after a move, hands it to the
	 * overlay shape so its model follows.
	 */
	public void refresh() {
		setTransform(m_Movement);
		for (ControlledShape3D a : m_Additions) {
			a.m_Movement.set(m_Movement);
			a.setTransform(m_Movement);
		}
		if (m_Moved && m_ImplantShape != null) {
			Matrix4d m = new Matrix4d();
			m_Movement.get(m);
			m_ImplantShape.updateOverlayMatrix(m);
			m_Moved = false;
		}
	}

	// ---- geometry helpers (geometry coordinates unless said otherwise)

	private double diagonal() {
		return Math.max(1e-6, m_BBMin.distance(m_BBMax));
	}

	private Point3d center() {
		Point3d c = new Point3d();
		c.interpolate(m_BBMin, m_BBMax, 0.5);
		return c;
	}

	/** Index of the longest box side, taken as the shape's axis. */
	private int mainAxis() {
		double dx = m_BBMax.x - m_BBMin.x, dy = m_BBMax.y - m_BBMin.y, dz = m_BBMax.z - m_BBMin.z;
		return dx >= dy && dx >= dz ? 0 : (dy >= dz ? 1 : 2);
	}

	private Point3d endPoint(boolean top) {
		double[] c = new double[3], lo = new double[3], hi = new double[3];
		center().get(c);
		m_BBMin.get(lo);
		m_BBMax.get(hi);
		int a = mainAxis();
		c[a] = top ? hi[a] + m_ControlPointDistance : lo[a] - m_ControlPointDistance;
		return new Point3d(c);
	}

	private Point3d getBottomPoint() {
		return endPoint(false);
	}

	private Point3d getTopPoint() {
		return endPoint(true);
	}

	private Node createBox() {
		LineArray lines = new LineArray(24, LineArray.COORDINATES);
		double[] lo = new double[3], hi = new double[3];
		m_BBMin.get(lo);
		m_BBMax.get(hi);
		int n = 0;
		for (int a = 0; a < 3; a++) {
			int b = (a + 1) % 3, c = (a + 2) % 3;
			for (int i = 0; i < 4; i++) {
				double[] p = new double[3], q = new double[3];
				p[b] = q[b] = (i & 1) == 0 ? lo[b] : hi[b];
				p[c] = q[c] = (i & 2) == 0 ? lo[c] : hi[c];
				p[a] = lo[a];
				q[a] = hi[a];
				lines.setCoordinate(n++, p);
				lines.setCoordinate(n++, q);
			}
		}
		Appearance app = new Appearance();
		app.setColoringAttributes(new ColoringAttributes(new Color3f(Color.ORANGE), ColoringAttributes.SHADE_FLAT));
		Shape3D s = new Shape3D(lines, app);
		s.setPickable(false);
		return s;
	}

	private Node createAxes() {
		LineArray lines = new LineArray(6, LineArray.COORDINATES | LineArray.COLOR_3);
		Point3d c = center();
		Color3f[] colors = { new Color3f(1, 0, 0), new Color3f(0, 1, 0), new Color3f(0, 0, 1) };
		for (int a = 0; a < 3; a++) {
			double[] end = new double[3];
			c.get(end);
			end[a] += axisLength(a);
			lines.setCoordinate(2 * a, c);
			lines.setCoordinate(2 * a + 1, end);
			lines.setColor(2 * a, colors[a]);
			lines.setColor(2 * a + 1, colors[a]);
		}
		Shape3D s = new Shape3D(lines);
		s.setPickable(false);
		return s;
	}

	private double axisLength(int a) {
		return m_AxisScales != null && a < m_AxisScales.length && m_AxisScales[a] > 0 ? m_AxisScales[a] : 0.75 * diagonal();
	}

	/** Geometry coordinates to world coordinates, or null when not in a live scene. */
	private Transform3D geometryToWorld() {
		if (m_Shape == null || !m_Shape.isLive()) {
			return null;
		}
		Transform3D t = new Transform3D();
		m_Shape.getLocalToVworld(t);
		return t;
	}

	/** The parent's coordinates (the movement's frame) to world coordinates. */
	private Transform3D parentToWorld() {
		Transform3D t = new Transform3D();
		if (isLive()) {
			getLocalToVworld(t);
		}
		return t;
	}

	/** The pick ray in geometry coordinates: {origin, direction}, or null. */
	private Object[] toGeometry(Point3d eye, Vector3d ray) {
		Transform3D g2w = geometryToWorld();
		if (g2w == null) {
			return null;
		}
		Transform3D w2g = new Transform3D(g2w);
		w2g.invert();
		Point3d o = new Point3d(eye);
		Vector3d d = new Vector3d(ray);
		w2g.transform(o);
		w2g.transform(d);
		return new Object[] { o, d, g2w };
	}

	/** Distance from the eye along the world ray to the world point. */
	private static double worldDistance(Point3d eye, Transform3D g2w, Point3d geomPoint) {
		Point3d p = new Point3d(geomPoint);
		g2w.transform(p);
		return eye.distance(p);
	}

	// ---- picking

	/**
	 * @return the distance from the eye to where the ray enters the bounding box, -1 for a miss
	 */
	public double isBoundingBoxPicked(Point3d eye, Vector3d ray) {
		Object[] r = toGeometry(eye, ray);
		if (r == null) {
			return -1;
		}
		Point3d o = (Point3d) r[0];
		Vector3d d = (Vector3d) r[1];
		double[] oo = new double[3], dd = new double[3], lo = new double[3], hi = new double[3];
		o.get(oo);
		d.get(dd);
		m_BBMin.get(lo);
		m_BBMax.get(hi);
		double tmin = -Double.MAX_VALUE, tmax = Double.MAX_VALUE;
		for (int a = 0; a < 3; a++) {
			if (Math.abs(dd[a]) < 1e-12) {
				if (oo[a] < lo[a] || oo[a] > hi[a]) {
					return -1;
				}
			} else {
				double t1 = (lo[a] - oo[a]) / dd[a], t2 = (hi[a] - oo[a]) / dd[a];
				tmin = Math.max(tmin, Math.min(t1, t2));
				tmax = Math.min(tmax, Math.max(t1, t2));
			}
		}
		if (tmax < tmin || tmax < 0) {
			return -1;
		}
		double t = Math.max(0, tmin);
		Point3d hit = new Point3d(o);
		hit.scaleAdd(t, d, o);
		return worldDistance(eye, (Transform3D) r[2], hit);
	}

	/**
	 * @param dist receives the distance from the eye to the picked axis, -1 for none
	 */
	public PickedAxis isAxisPicked(Point3d eye, Vector3d ray, double[] dist) {
		dist[0] = -1;
		Object[] r = toGeometry(eye, ray);
		if (r == null) {
			return PickedAxis.NONE;
		}
		Point3d o = (Point3d) r[0];
		Vector3d d = (Vector3d) r[1];
		Point3d c = center();
		double tol = 0.05 * diagonal();
		PickedAxis best = PickedAxis.NONE;
		double bestT = Double.MAX_VALUE;
		PickedAxis[] axes = { PickedAxis.X, PickedAxis.Y, PickedAxis.Z };
		for (int a = 0; a < 3; a++) {
			double[] e = new double[3];
			e[a] = axisLength(a);
			double[] st = closest(o, d, c, new Vector3d(e));
			if (st != null && st[2] <= tol && st[0] < bestT) {
				bestT = st[0];
				best = axes[a];
			}
		}
		if (best != PickedAxis.NONE) {
			Point3d hit = new Point3d(o);
			hit.scaleAdd(bestT, d, o);
			dist[0] = worldDistance(eye, (Transform3D) r[2], hit);
		}
		return best;
	}

	/**
	 * Closest approach of the ray o + t d to the segment c + s e (s in 0..1).
	 * @return {t, s, distance}, or null for a parallel ray
	 */
	private static double[] closest(Point3d o, Vector3d d, Point3d c, Vector3d e) {
		Vector3d w = new Vector3d();
		w.sub(o, c);
		double a = d.dot(d), b = d.dot(e), cc = e.dot(e), dd = d.dot(w), ee = e.dot(w);
		double den = a * cc - b * b;
		if (Math.abs(den) < 1e-12) {
			return null;
		}
		double t = (b * ee - cc * dd) / den, s = (a * ee - b * dd) / den;
		s = Math.max(0, Math.min(1, s));
		t = Math.max(0, (s * b - dd) / a);
		Point3d p = new Point3d(o), q = new Point3d(c);
		p.scaleAdd(t, d, o);
		q.scaleAdd(s, e, c);
		return new double[] { t, s, p.distance(q) };
	}

	/**
	 * Which control the ray hits: a control point, else the bounding box. With the right button
	 * only the box counts (it turns the shape).
	 */
	public PickedControl isSwingControlPicked(Point3d eye, Vector3d ray, boolean rightDown) {
		Object[] r = toGeometry(eye, ray);
		if (r == null) {
			return PickedControl.NONE;
		}
		if (!rightDown && !m_SurfaceOverlay) {
			double radius = 0.08 * diagonal();
			Point3d o = (Point3d) r[0];
			Vector3d d = (Vector3d) r[1];
			if (rayDistance(o, d, getBottomPoint()) <= radius) {
				return PickedControl.BCP;
			}
			if (rayDistance(o, d, getTopPoint()) <= radius) {
				return PickedControl.TCP;
			}
		}
		return isBoundingBoxPicked(eye, ray) >= 0 ? PickedControl.BOUNDING_BOX : PickedControl.NONE;
	}

	private static double rayDistance(Point3d o, Vector3d d, Point3d p) {
		Vector3d w = new Vector3d();
		w.sub(p, o);
		double t = Math.max(0, w.dot(d) / d.dot(d));
		Point3d q = new Point3d(o);
		q.scaleAdd(t, d, o);
		return q.distance(p);
	}

	// ---- moving

	/** A world point in the parent's coordinates. */
	private Point3d worldToParent(Point3d p) {
		Transform3D t = parentToWorld();
		t.invert();
		Point3d q = new Point3d(p);
		t.transform(q);
		return q;
	}

	private Vector3d worldToParent(Vector3d v) {
		Transform3D t = parentToWorld();
		t.invert();
		Vector3d q = new Vector3d(v);
		t.transform(q);
		return q;
	}

	/** A geometry point in the parent's coordinates, after the movement. */
	private Point3d geometryToParent(Point3d p) {
		Transform3D t = new Transform3D(m_Movement);
		Transform3D g = new Transform3D();
		if (m_GeometryGroup != null) {
			m_GeometryGroup.getTransform(g);
		}
		t.mul(g);
		Point3d q = new Point3d(p);
		t.transform(q);
		return q;
	}

	/** Prepends a move (in the parent's coordinates), unless it takes the centre out of the allowed volume. */
	private void applyMove(Transform3D move) {
		Transform3D next = new Transform3D(move);
		next.mul(m_Movement);
		if (s_VolMin != null && s_VolMax != null) {
			Transform3D g = new Transform3D();
			if (m_GeometryGroup != null) {
				m_GeometryGroup.getTransform(g);
			}
			Transform3D full = new Transform3D(next);
			full.mul(g);
			Point3d c = center();
			full.transform(c);
			parentToWorld().transform(c);
			if (c.x < s_VolMin.x || c.y < s_VolMin.y || c.z < s_VolMin.z || c.x > s_VolMax.x || c.y > s_VolMax.y || c.z > s_VolMax.z) {
				return;
			}
		}
		m_Movement.set(next);
		m_Moved = true;
		refresh();
	}

	private static Transform3D rotationAbout(Point3d pivot, Vector3d axis, double angle) {
		Transform3D toOrigin = new Transform3D(), rot = new Transform3D(), back = new Transform3D();
		toOrigin.setTranslation(new Vector3d(-pivot.x, -pivot.y, -pivot.z));
		rot.setRotation(new AxisAngle4d(axis, angle));
		back.setTranslation(new Vector3d(pivot));
		back.mul(rot);
		back.mul(toOrigin);
		return back;
	}

	/** Moves the shape with the pick ray: by how far the eye moved since the last step. */
	public void translateCP(Point3d eye, Point3d prevEye, Vector3d ray, double pixRes) {
		Vector3d delta = new Vector3d();
		delta.sub(worldToParent(eye), worldToParent(prevEye));
		if (delta.lengthSquared() == 0) {
			return;
		}
		Transform3D t = new Transform3D();
		t.setTranslation(delta);
		applyMove(t);
	}

	/** Turns the shape about its centre around the view direction, by the eye movement. */
	public void rotateCP(Point3d eye, Point3d prevEye, Vector3d ray, double pixRes) {
		Vector3d delta = new Vector3d();
		delta.sub(eye, prevEye);
		if (delta.lengthSquared() == 0) {
			return;
		}
		Vector3d axis = worldToParent(ray);
		Vector3d side = new Vector3d();
		side.cross(axis, worldToParent(delta));
		double angle = delta.length() / Math.max(1e-6, 0.5 * diagonal()) * Math.signum(side.z + side.y + side.x + 1e-12);
		applyMove(rotationAbout(geometryToParent(center()), axis, angle));
	}

	public void rotateBottomControlPoint(Point3d eye, Vector3d ray) {
		swing(getBottomPoint(), getTopPoint(), eye, ray);
	}

	public void rotateTopControlPoint(Point3d eye, Vector3d ray) {
		swing(getTopPoint(), getBottomPoint(), eye, ray);
	}

	/**
	 * Swings the shape about the fixed point so the moving point goes to where the ray passes
	 * it most closely.
	 */
	private void swing(Point3d moving, Point3d fixed, Point3d eye, Vector3d ray) {
		Point3d pivot = geometryToParent(fixed);
		Point3d from = geometryToParent(moving);
		Point3d o = worldToParent(eye);
		Vector3d d = worldToParent(ray);
		Vector3d w = new Vector3d();
		w.sub(from, o);
		double t = Math.max(0, w.dot(d) / d.dot(d));
		Point3d to = new Point3d(o);
		to.scaleAdd(t, d, o);
		Vector3d a = new Vector3d(), b = new Vector3d();
		a.sub(from, pivot);
		b.sub(to, pivot);
		Vector3d axis = new Vector3d();
		axis.cross(a, b);
		if (axis.length() < 1e-9) {
			return;
		}
		axis.normalize();
		applyMove(rotationAbout(pivot, axis, a.angle(b)));
	}

	/** Direction of an axis in the parent's coordinates, for the current axis control mode. */
	private Vector3d axisDirection(PickedAxis axis) {
		Vector3d v = new Vector3d(axis == PickedAxis.X ? 1 : 0, axis == PickedAxis.Y ? 1 : 0, axis == PickedAxis.Z ? 1 : 0);
		if (m_AxisMode == AxisControlMode.OBJECT) {
			m_Movement.transform(v);
		}
		return v;
	}

	/** Moves along the picked axis by the mouse movement. */
	public void translatePixels(int dx, int dy, PickedAxis axis) {
		if (axis == null || axis == PickedAxis.NONE) {
			return;
		}
		Vector3d v = axisDirection(axis);
		v.scale((axis == PickedAxis.X ? dx : dy) * diagonal() / 200.0);
		Transform3D t = new Transform3D();
		t.setTranslation(v);
		applyMove(t);
	}

	/** Turns about the picked axis through the centre by the mouse movement, half a degree per pixel. */
	public void rotatePixels(int dx, int dy, PickedAxis axis) {
		if (axis == null || axis == PickedAxis.NONE) {
			return;
		}
		applyMove(rotationAbout(geometryToParent(center()), axisDirection(axis), Math.toRadians(0.5 * (dx + dy))));
	}
}
