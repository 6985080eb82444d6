/*
 * A grid plane of a coordinate system: a width x height square with grid lines, perpendicular to
 * the axis X, Y or Z, under a switch that shows or hides it. The Z plane can also be laid through
 * three picked points (addPoint).
 */
package torrotor.tools;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

public class GridPlane {

	private static final int GRID_LINES = 10;

	private final CoordinateSystem m_CoordinateSystem;
	private final TransformGroup m_CameraTfxGrp;
	private final String m_Axis;
	private final Switch m_Switch = new Switch();
	private final TransformGroup m_PlaneTfxGrp = new TransformGroup();
	private final ArrayList<Point3d> m_Points = new ArrayList<Point3d>();

	/**
	 * @param axis     "X", "Y" or "Z": the axis the plane is perpendicular to
	 * @param visible  whether the plane is shown at first
	 * @param showGrid whether grid lines are drawn inside the outline
	 */
	public GridPlane(CoordinateSystem cs, TransformGroup cameraTfxGrp, String axis, boolean visible, double width, double height,
			boolean showGrid) {
		m_CoordinateSystem = cs;
		m_CameraTfxGrp = cameraTfxGrp;
		m_Axis = axis;
		m_Switch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_Switch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_PlaneTfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_PlaneTfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		Transform3D t = new Transform3D();
		if ("X".equals(axis)) {
			t.rotY(Math.PI / 2);
		} else if ("Y".equals(axis)) {
			t.rotX(Math.PI / 2);
		}
		m_PlaneTfxGrp.setTransform(t);
		m_PlaneTfxGrp.addChild(createGrid((float) width, (float) height, showGrid, axisColor(axis)));
		m_Switch.addChild(m_PlaneTfxGrp);
		updateGridPlaneVisibility(visible);
	}

	private static Color3f axisColor(String axis) {
		return "X".equals(axis) ? new Color3f(1f, 0.3f, 0.3f) : ("Y".equals(axis) ? new Color3f(0.3f, 1f, 0.3f) : new Color3f(0.3f, 0.5f, 1f));
	}

	private static Shape3D createGrid(float w, float h, boolean showGrid, Color3f color) {
		int lines = 4 + (showGrid ? 2 * (GRID_LINES - 1) : 0);
		LineArray la = new LineArray(lines * 2, LineArray.COORDINATES);
		float hw = w / 2f, hh = h / 2f;
		int v = 0;
		float[][] outline = { { -hw, -hh, hw, -hh }, { hw, -hh, hw, hh }, { hw, hh, -hw, hh }, { -hw, hh, -hw, -hh } };
		for (float[] l : outline) {
			la.setCoordinate(v++, new Point3f(l[0], l[1], 0f));
			la.setCoordinate(v++, new Point3f(l[2], l[3], 0f));
		}
		if (showGrid) {
			for (int i = 1; i < GRID_LINES; i++) {
				float x = -hw + w * i / GRID_LINES;
				float y = -hh + h * i / GRID_LINES;
				la.setCoordinate(v++, new Point3f(x, -hh, 0f));
				la.setCoordinate(v++, new Point3f(x, hh, 0f));
				la.setCoordinate(v++, new Point3f(-hw, y, 0f));
				la.setCoordinate(v++, new Point3f(hw, y, 0f));
			}
		}
		Appearance app = new Appearance();
		app.setColoringAttributes(new ColoringAttributes(color, ColoringAttributes.FASTEST));
		app.setLineAttributes(new LineAttributes(1f, LineAttributes.PATTERN_SOLID, true));
		app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.4f));
		return new Shape3D(la, app);
	}

	public Switch getGridPlaneSwitch() {
		return m_Switch;
	}

	public String getAxis() {
		return m_Axis;
	}

	public void updateGridPlaneVisibility(boolean visible) {
		m_Switch.setWhichChild(visible ? Switch.CHILD_ALL : Switch.CHILD_NONE);
	}

	/**
	 * Collects a point of the plane; with the third one the plane is laid through the three
	 * points (centred on their mean) and collecting starts over.
	 *
	 * @return the number of points collected, 3 when the plane was set
	 */
	public int addPoint(Point3d p) {
		m_Points.add(new Point3d(p));
		int count = m_Points.size();
		if (count == 3) {
			Vector3d a = new Vector3d();
			a.sub(m_Points.get(1), m_Points.get(0));
			Vector3d b = new Vector3d();
			b.sub(m_Points.get(2), m_Points.get(0));
			Vector3d n = new Vector3d();
			n.cross(a, b);
			if (n.length() > 1e-9 && a.length() > 1e-9) {
				n.normalize();
				a.normalize();
				Vector3d y = new Vector3d();
				y.cross(n, a);
				Matrix3d r = new Matrix3d();
				r.setColumn(0, a);
				r.setColumn(1, y);
				r.setColumn(2, n);
				Vector3d c = new Vector3d();
				for (Point3d q : m_Points) {
					c.add(q);
				}
				c.scale(1.0 / 3.0);
				m_PlaneTfxGrp.setTransform(new Transform3D(r, c, 1.0));
			}
			m_Points.clear();
		}
		return count;
	}
}
