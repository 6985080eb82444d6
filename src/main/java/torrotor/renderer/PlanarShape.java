/*
 * A semi-transparent plane of the 3D view (a slice plane), drawn from both sides, given by the
 * low corner and the height and width edge vectors of its attribute. It can also have a border
 * outline and be written out as an ASCII STL of its two triangles.
 */
package torrotor.renderer;

import java.awt.Color;
import java.util.Locale;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;

import torrotor.renderer.attributes.PlanarShapeAttr;

import sellemex.math.RxVector3;

public class PlanarShape {

	private Shape3D m_Plane;
	private Shape3D m_Border;
	private RxVector3 m_Corner;
	private RxVector3 m_UH;
	private RxVector3 m_UW;
	private Color m_Color;
	/** Two triangles per side, three vertices each. */
	private float[] m_Coords = new float[12 * 3];
	private float[] m_Colors = new float[12 * 3];
	private float[] m_BorderCoords = new float[8 * 3];

	public PlanarShape(PlanarShapeAttr attr) {
		m_Color = attr.getColor();
		take(attr);
		updateCoordinates();
		float[] c = m_Color.getRGBColorComponents(null);
		for (int i = 0; i < m_Colors.length; i += 3) {
			System.arraycopy(c, 0, m_Colors, i, 3);
		}
		TriangleArray tris = new TriangleArray(12, GeometryArray.COORDINATES | GeometryArray.COLOR_3 | GeometryArray.BY_REFERENCE);
		tris.setCoordRefFloat(m_Coords);
		tris.setColorRefFloat(m_Colors);
		tris.setCapability(GeometryArray.ALLOW_REF_DATA_WRITE);
		tris.setCapability(GeometryArray.ALLOW_REF_DATA_READ);
		Appearance app = new Appearance();
		TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.BLENDED, 1f - m_Color.getAlpha() / 255f);
		app.setTransparencyAttributes(ta);
		m_Plane = new Shape3D(tris, app);
		m_Plane.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		m_Plane.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
	}

	private void take(PlanarShapeAttr attr) {
		m_Corner = new RxVector3(attr.getCorner());
		m_UH = new RxVector3(attr.getUH());
		m_UW = new RxVector3(attr.getUW());
	}

	public Shape3D getShape() {
		return m_Plane;
	}

	/** The four corners: corner, +width, +width+height, +height. */
	private RxVector3[] corners() {
		return new RxVector3[] { m_Corner, m_Corner.add(m_UW), m_Corner.add(m_UW).add(m_UH), m_Corner.add(m_UH) };
	}

	private void updateCoordinates() {
		RxVector3[] c = corners();
		int[] order = { 0, 1, 2, 0, 2, 3, 0, 2, 1, 0, 3, 2 };
		for (int i = 0; i < order.length; i++) {
			RxVector3 p = c[order[i]];
			m_Coords[3 * i] = (float) p.x;
			m_Coords[3 * i + 1] = (float) p.y;
			m_Coords[3 * i + 2] = (float) p.z;
		}
		for (int i = 0; i < 4; i++) {
			RxVector3 a = c[i], b = c[(i + 1) % 4];
			int k = 6 * i;
			m_BorderCoords[k] = (float) a.x;
			m_BorderCoords[k + 1] = (float) a.y;
			m_BorderCoords[k + 2] = (float) a.z;
			m_BorderCoords[k + 3] = (float) b.x;
			m_BorderCoords[k + 4] = (float) b.y;
			m_BorderCoords[k + 5] = (float) b.z;
		}
	}

	/** Moves the plane (and its border) to the values of the attribute. */
	public void setValues(PlanarShapeAttr attr) {
		take(attr);
		GeometryUpdater updater = new GeometryUpdater() {
			@Override
			public void updateData(Geometry geometry) {
				updateCoordinates();
			}
		};
		((GeometryArray) m_Plane.getGeometry()).updateData(updater);
		if (m_Border != null) {
			((GeometryArray) m_Border.getGeometry()).updateData(g -> {
			});
		}
	}

	/** Makes the outline of the plane in its colour, opaque. */
	public void createPlaneBorders() {
		LineArray lines = new LineArray(8, GeometryArray.COORDINATES | GeometryArray.BY_REFERENCE);
		lines.setCoordRefFloat(m_BorderCoords);
		lines.setCapability(GeometryArray.ALLOW_REF_DATA_WRITE);
		Appearance app = new Appearance();
		app.setLineAttributes(new LineAttributes(2f, LineAttributes.PATTERN_SOLID, true));
		app.setColoringAttributes(new javax.media.j3d.ColoringAttributes(m_Colors[0], m_Colors[1], m_Colors[2],
				javax.media.j3d.ColoringAttributes.SHADE_FLAT));
		m_Border = new Shape3D(lines, app);
		m_Border.setPickable(false);
	}

	/** The outline made by createPlaneBorders, or null. */
	public Shape3D getLineArrayShape() {
		return m_Border;
	}

	/** The plane as ASCII STL (two facets). */
	public String getSTL() {
		RxVector3[] c = corners();
		RxVector3 n = RxVector3.crossProduct(m_UW, m_UH).normalize();
		StringBuilder sb = new StringBuilder("solid plane\n");
		for (int[] t : new int[][] { { 0, 1, 2 }, { 0, 2, 3 } }) {
			sb.append(String.format(Locale.ROOT, "facet normal %f %f %f\n outer loop\n", n.x, n.y, n.z));
			for (int i : t) {
				sb.append(String.format(Locale.ROOT, "  vertex %f %f %f\n", c[i].x, c[i].y, c[i].z));
			}
			sb.append(" endloop\nendfacet\n");
		}
		return sb.append("endsolid plane\n").toString();
	}
}
