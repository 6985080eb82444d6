/*
 * A round tube along a nerve canal for the 3D views. The control points (slice voxels) are
 * smoothed with a Catmull-Rom curve and turned into world millimetres; the tube around the curve
 * is cut into "tubes" (strips between two neighbouring directions around the curve) and
 * "plates" (steps along the curve). Each strip lists plates + 1 vertex pairs, which is the layout
 * getTriangles returns and the surgery tools turn into a surface overlay.
 */
package sellemex.types_3d;

import java.awt.Color;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import sellemex.math.RxMathUtils;
import sellemex.spline.SplineFactory;

public class NerveShape {

	/** number of strips around the tube */
	private static final int TUBES = 12;
	/** curve steps between two control points */
	private static final int PARTS = 10;

	/** x, y, z of every vertex, strip after strip */
	private double[] m_Triangles;
	private int m_Plates;
	private Color m_Color;
	private Shape3D m_Shape;

	/**
	 * @param ctrlPnts control points in slice voxels
	 * @param pixelSize millimetres per voxel, turns the diameter into millimetres
	 * @param diameter tube diameter in voxels
	 * @param color colour of the tube
	 * @param scale millimetres per voxel of the world coordinates
	 * @param zSize number of slices, for the flipped world z
	 */
	public NerveShape(LinkedList<Point3d> ctrlPnts, double pixelSize, float diameter, Color color, double scale, int zSize) {
		m_Color = color;
		double[] cp = new double[ctrlPnts.size() * 3];
		int i = 0;
		for (Point3d p : ctrlPnts) {
			Point3d w = RxMathUtils.slicePointToWorldPoint(p, zSize, scale);
			cp[i++] = w.x;
			cp[i++] = w.y;
			cp[i++] = w.z;
		}
		double[] curve = cp.length >= 6 ? SplineFactory.createCatmullRom(cp, PARTS) : cp;
		int n = curve.length / 3;
		m_Plates = Math.max(n - 1, 0);
		double radius = 0.5 * diameter * pixelSize;

		// one ring of points around every curve point
		Point3d[][] rings = new Point3d[n][TUBES];
		Vector3d normal = null;
		for (int k = 0; k < n; k++) {
			int a = Math.max(k - 1, 0), b = Math.min(k + 1, n - 1);
			Vector3d t = new Vector3d(curve[b * 3] - curve[a * 3], curve[b * 3 + 1] - curve[a * 3 + 1], curve[b * 3 + 2] - curve[a * 3 + 2]);
			if (t.lengthSquared() == 0.0)
				t.set(0, 0, 1);
			t.normalize();
			// carry the normal along the curve so the rings do not twist
			if (normal == null) {
				normal = Math.abs(t.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
			}
			Vector3d nn = new Vector3d(t);
			nn.scale(-normal.dot(t));
			nn.add(normal);
			if (nn.lengthSquared() < 1e-12)
				nn = Math.abs(t.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
			nn.normalize();
			normal = nn;
			Vector3d bn = new Vector3d();
			bn.cross(t, normal);
			for (int j = 0; j < TUBES; j++) {
				double ang = 2.0 * Math.PI * j / TUBES;
				double c = Math.cos(ang) * radius, s = Math.sin(ang) * radius;
				rings[k][j] = new Point3d(curve[k * 3] + c * normal.x + s * bn.x,
						curve[k * 3 + 1] + c * normal.y + s * bn.y, curve[k * 3 + 2] + c * normal.z + s * bn.z);
			}
		}

		// strip j runs between the directions j and j+1, as pairs along the curve
		m_Triangles = new double[TUBES * n * 2 * 3];
		int o = 0;
		for (int j = 0; j < TUBES; j++) {
			for (int k = 0; k < n; k++) {
				for (Point3d p : new Point3d[] { rings[k][j], rings[k][(j + 1) % TUBES] }) {
					m_Triangles[o++] = p.x;
					m_Triangles[o++] = p.y;
					m_Triangles[o++] = p.z;
				}
			}
		}
	}

	/** @return vertex coordinates, x, y, z each, strip after strip */
	public double[] getTriangles() {
		return m_Triangles;
	}

	public int getNumberOfTriangleTubes() {
		return m_Plates > 0 ? TUBES : 0;
	}

	public int getNumberOfTrianglePlates() {
		return m_Plates;
	}

	/** @return the corners of the triangles, three points each */
	private Point3d[] triangleCorners() {
		Point3d[] pts = new Point3d[getNumberOfTriangleTubes() * m_Plates * 6];
		int o = 0, base = 0;
		for (int tube = 0; tube < getNumberOfTriangleTubes(); tube++) {
			for (int t = 0; t < m_Plates; t++) {
				for (int idx : new int[] { 0, 1, 2, 1, 3, 2 }) {
					int v = (base + t * 2 + idx) * 3;
					pts[o++] = new Point3d(m_Triangles[v], m_Triangles[v + 1], m_Triangles[v + 2]);
				}
			}
			base += (m_Plates + 1) * 2;
		}
		return pts;
	}

	/** @return the tube as a shape for the 3D scene, built once */
	public Shape3D getShape() {
		if (m_Shape == null) {
			Point3d[] pts = triangleCorners();
			m_Shape = new Shape3D();
			if (pts.length > 0) {
				TriangleArray ta = new TriangleArray(pts.length, GeometryArray.COORDINATES | GeometryArray.NORMALS);
				ta.setCoordinates(0, pts);
				for (int i = 0; i < pts.length; i += 3) {
					Vector3d e1 = new Vector3d(), e2 = new Vector3d(), n = new Vector3d();
					e1.sub(pts[i + 1], pts[i]);
					e2.sub(pts[i + 2], pts[i]);
					n.cross(e1, e2);
					if (n.lengthSquared() > 0)
						n.normalize();
					javax.vecmath.Vector3f nf = new javax.vecmath.Vector3f(n);
					ta.setNormal(i, nf);
					ta.setNormal(i + 1, nf);
					ta.setNormal(i + 2, nf);
				}
				m_Shape.setGeometry(ta);
			}
			Appearance app = new Appearance();
			Color3f c = new Color3f(m_Color != null ? m_Color : Color.YELLOW);
			app.setColoringAttributes(new ColoringAttributes(c, ColoringAttributes.SHADE_GOURAUD));
			app.setMaterial(new Material(c, new Color3f(0f, 0f, 0f), c, new Color3f(1f, 1f, 1f), 32f));
			m_Shape.setAppearance(app);
		}
		return m_Shape;
	}

	/** @return the tube as ASCII STL text */
	public String getSTL() {
		Point3d[] pts = triangleCorners();
		StringBuilder sb = new StringBuilder("solid nerve\n");
		for (int i = 0; i < pts.length; i += 3) {
			Vector3d e1 = new Vector3d(), e2 = new Vector3d(), n = new Vector3d();
			e1.sub(pts[i + 1], pts[i]);
			e2.sub(pts[i + 2], pts[i]);
			n.cross(e1, e2);
			if (n.lengthSquared() > 0)
				n.normalize();
			sb.append(String.format(java.util.Locale.ROOT, "facet normal %g %g %g\nouter loop\n", n.x, n.y, n.z));
			for (int k = 0; k < 3; k++)
				sb.append(String.format(java.util.Locale.ROOT, "vertex %g %g %g\n", pts[i + k].x, pts[i + k].y, pts[i + k].z));
			sb.append("endloop\nendfacet\n");
		}
		return sb.append("endsolid nerve\n").toString();
	}
}
