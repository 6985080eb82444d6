/*
 * A triangle mesh read from STL data (binary or ASCII) for Java 3D: the triangles as read (three
 * points each), the indexed geometry made of them with shared vertices and smooth normals, and a
 * coloured Shape3D of it. The geometry can also be built from given triangle points.
 */
package sellemex.tools;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import com.sun.j3d.utils.geometry.GeometryInfo;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

public class STLObjectJ3D {

	private Color m_Color = Color.LIGHT_GRAY;
	/** The triangles, three points each. */
	private Point3f[] m_Triangles = new Point3f[0];
	private GeometryInfo m_GeometryInfo;

	public STLObjectJ3D(byte[] stlData) {
		this(stlData, Color.LIGHT_GRAY, true);
	}

	public STLObjectJ3D(byte[] stlData, Color color) {
		this(stlData, color, true);
	}

	/**
	 * @param stlData the STL file's bytes, or null for a mesh given later with createGeometry
	 * @param createGeometry false to only read the triangles (the indexed geometry is made when asked for)
	 */
	public STLObjectJ3D(byte[] stlData, Color color, boolean createGeometry) {
		if (color != null)
			m_Color = color;
		if (stlData != null) {
			m_Triangles = parse(stlData);
			if (createGeometry)
				createGeometry(m_Triangles, true);
		}
	}

	public STLObjectJ3D(String fileName, Color color) {
		this(read(fileName), color, true);
	}

	private static byte[] read(String fileName) {
		try {
			return FileTools.readAsBytes(new File(fileName));
		} catch (IOException e) {
			RxLogWriter.LOG.error("STLObjectJ3D: cannot read " + fileName, e);
			return null;
		}
	}

	/** @return the triangles of binary or ASCII STL data */
	private static Point3f[] parse(byte[] d) {
		if (d.length >= 84) {
			ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
			long n = b.getInt(80) & 0xffffffffL;
			if (84 + n * 50 == d.length) {
				Point3f[] p = new Point3f[(int) n * 3];
				for (int t = 0; t < n; t++) {
					int off = 84 + t * 50 + 12;
					for (int k = 0; k < 3; k++)
						p[t * 3 + k] = new Point3f(b.getFloat(off + k * 12), b.getFloat(off + k * 12 + 4), b.getFloat(off + k * 12 + 8));
				}
				return p;
			}
		}
		ArrayList<Point3f> pts = new ArrayList<>();
		for (String line : new String(d, StandardCharsets.US_ASCII).split("\\r?\\n")) {
			String s = line.trim();
			if (s.startsWith("vertex")) {
				String[] v = s.split("\\s+");
				if (v.length >= 4)
					pts.add(new Point3f(Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3])));
			}
		}
		return pts.subList(0, pts.size() - pts.size() % 3).toArray(new Point3f[0]);
	}

	public void setColor(Color color) {
		m_Color = color;
	}

	/** Builds the indexed geometry with normals from triangle points. */
	public void createGeometry(Point3f[] triangles) {
		createGeometry(triangles, true);
	}

	/**
	 * Builds the indexed geometry from triangle points (three per triangle).
	 * @param normals true to make smooth normals as well
	 */
	public void createGeometry(Point3f[] triangles, boolean normals) {
		m_Triangles = triangles;
		int n = triangles.length - triangles.length % 3;
		if (n == 0) {
			m_GeometryInfo = null;
			return;
		}
		TriangleArray tris = new TriangleArray(n, GeometryArray.COORDINATES);
		tris.setCoordinates(0, triangles, 0, n);
		GeometryInfo gi = new GeometryInfo(tris);
		gi.indexify();
		gi.compact();
		if (normals)
			RxNormalGenerator.generateNormals(gi);
		m_GeometryInfo = gi;
	}

	/** @return the indexed geometry, made now if it was not yet */
	public GeometryInfo getGeometryInfo() {
		if (m_GeometryInfo == null && m_Triangles.length >= 3)
			createGeometry(m_Triangles, true);
		return m_GeometryInfo;
	}

	/** @return the triangles, three points each */
	public Point3f[] getVerticesPoint3f() {
		return m_Triangles;
	}

	/** Replaces the triangles and rebuilds the geometry. */
	public void setVerticesPoint3f(Point3f[] triangles) {
		createGeometry(triangles, true);
	}

	public Point3d[] getVertices() {
		Point3d[] p = new Point3d[m_Triangles.length];
		for (int i = 0; i < p.length; i++)
			p[i] = new Point3d(m_Triangles[i]);
		return p;
	}

	/** @return x, y, z of each vertex of the indexed geometry */
	public float[] getVerticesF() {
		GeometryInfo gi = getGeometryInfo();
		return gi != null ? RxMeshTools.convertPoint3fToFloatArray(gi.getCoordinates()) : new float[0];
	}

	/** @return three vertex indices per triangle of the indexed geometry */
	public int[] getIndices() {
		GeometryInfo gi = getGeometryInfo();
		return gi != null ? gi.getCoordinateIndices() : new int[0];
	}

	/** @return x, y, z of the normal of each vertex of the indexed geometry */
	public float[] getNormalsF() {
		return RxNormalGenerator.generateNormals(getVerticesF(), getIndices());
	}

	/** @return r, g, b (0..1) of each vertex: the colour of the mesh */
	public float[] getSurfaceColorsF() {
		float[] rgb = new float[3];
		new Color3f(m_Color).get(rgb);
		float[] c = new float[getVerticesF().length];
		for (int i = 0; i + 2 < c.length; i += 3)
			System.arraycopy(rgb, 0, c, i, 3);
		return c;
	}

	public Shape3D getShape() {
		return getShape(false, false, false, false);
	}

	/**
	 * @param transparent half transparent
	 * @param wireframe draw the edges only
	 * @param twoSided draw the back faces too
	 * @param flatShading use the triangles' own normals instead of smooth ones
	 * @return a shape of the mesh in the mesh's colour
	 */
	public Shape3D getShape(boolean transparent, boolean wireframe, boolean twoSided, boolean flatShading) {
		GeometryInfo gi = getGeometryInfo();
		if (gi == null)
			return null;
		if (flatShading) {
			GeometryInfo flat = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
			flat.setCoordinates(m_Triangles);
			new com.sun.j3d.utils.geometry.NormalGenerator(0).generateNormals(flat);
			gi = flat;
		}
		Appearance app = RxMeshTools.createImplantAppearance(m_Color, transparent);
		PolygonAttributes pa = new PolygonAttributes(wireframe ? PolygonAttributes.POLYGON_LINE : PolygonAttributes.POLYGON_FILL,
				twoSided ? PolygonAttributes.CULL_NONE : PolygonAttributes.CULL_BACK, 0f, false);
		app.setPolygonAttributes(pa);
		return new Shape3D(gi.getIndexedGeometryArray(), app);
	}
}
