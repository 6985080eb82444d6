/*
 * A surface (triangle mesh: vertices, normals, colours, texture, triangle indices) shown in the 3D
 * module and exported: a face scan, an imported model or a rendering snapshot. It wraps the
 * CSurfaceOverlay holding the mesh, the image that owns it, the Overlay record that places it in a
 * volume and the user's orientation, builds the Java 3D shape, and keeps the painted region of
 * interest and the fitting group of the surface fitting.
 */
package sellemex.types;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import com.sun.j3d.utils.image.TextureLoader;

import ralradex.tools.RxLogWriter;
import sellemex.melmetra.Overlay;
import sellemex.tools.ImageTools;
import sellemex.tools.RxNormalGenerator;

public class SurfaceModel {

	/** What the surface is; decides e.g. the viewing distance and whether it needs an orientation. */
	public enum SurfaceType {
		/** A face scan (overlay type 8), can be placed in a volume */
		PROFACE,
		/** A snapshot of a rendered view (overlay type 9) */
		RENDERING_SNAPSHOT,
		/** A model imported from a file (dental model, scan of a cast etc.) */
		IMPORT_MODEL
	}

	/** Used when the overlay record has no colour. */
	private static final Color DEFAULT_COLOR = new Color(230, 215, 195);

	private final CImage m_OwnerCImage;
	private final CSurfaceOverlay m_CSurfaceOverlay;
	/** Placement of the surface in a volume, null when it is not used as a volume overlay. */
	private Overlay m_Overlay;
	private Matrix4d m_Orientation;
	private String m_Name;
	private boolean m_NeedsToBeUpdatedOnRT = false;

	private Point3f[] m_Mesh;
	private Vector3f[] m_Normals;
	private float[] m_NormalsF;
	/** Colours without region of interest or fitting group marks, three floats per vertex. */
	private float[] m_BaseColorsF;
	/** Colours shown, three floats per vertex. */
	private float[] m_DisplayColorsF;
	private boolean m_ShowTexture = true;
	private Texture m_Texture;
	private boolean m_TextureLoaded = false;
	private Shape3D m_Shape;

	/** Triangles (in getAllIndices order) painted as region of interest, null when none were. */
	private boolean[] m_ROITriangles;
	private Color m_ROIColor;
	private Point3d[] m_FittingGroupPoints = new Point3d[0];
	private int[] m_FittingGroupVertices = new int[0];
	/** The fitting group the points belong to, -1 when there is none. */
	private int m_FittingGroup = -1;
	private Color m_FittingGroupColor;

	/** Grid size of a grid based face scan; 0 until checked, -1 when it is not a grid. */
	private int m_GridWidth = 0;
	private int m_GridHeight = 0;

	/**
	 * @param image a surface model image; its first active surface overlay (or first one) is the
	 *              surface, its orientation matrix the model's orientation
	 */
	public SurfaceModel(CImage image) {
		m_OwnerCImage = image;
		CSurfaceOverlay cso = null;
		if (image != null) {
			LinkedList<CSurfaceOverlay> active = image.getActiveCSurfaceOverlays();
			if (active != null && !active.isEmpty())
				cso = active.getFirst();
			else if (image.getCSurfaceOverlays() != null && !image.getCSurfaceOverlays().isEmpty())
				cso = image.getCSurfaceOverlays().getFirst();
			Matrix4d orientation = image.getOrientationMatrix();
			m_Orientation = orientation != null ? new Matrix4d(orientation) : null;
		}
		m_CSurfaceOverlay = cso;
	}

	/** A model of the surface overlay alone, owned by no image. */
	public SurfaceModel(CSurfaceOverlay overlay) {
		m_OwnerCImage = null;
		m_CSurfaceOverlay = overlay;
	}

	public CImage getOwnerCImage() { return m_OwnerCImage; }

	public CSurfaceOverlay getCSurfaceOverlay() { return m_CSurfaceOverlay; }

	public Overlay getOverlay() { return m_Overlay; }

	/** Sets the placement in a volume; the ray traced view must add the model again. */
	public void setOverlay(Overlay overlay) {
		m_Overlay = overlay;
		m_NeedsToBeUpdatedOnRT = true;
	}

	public void setName(String name) { m_Name = name; }

	@Override
	public String toString() {
		if (m_Name != null)
			return m_Name;
		return m_CSurfaceOverlay != null ? m_CSurfaceOverlay.getModel() : super.toString();
	}

	public SurfaceType getType() {
		if (m_CSurfaceOverlay == null)
			return m_Overlay != null && m_Overlay.getType() == 1 ? SurfaceType.PROFACE : SurfaceType.IMPORT_MODEL;
		if (m_CSurfaceOverlay.isProFace())
			return SurfaceType.PROFACE;
		if (m_CSurfaceOverlay.isRenderingSnapshot())
			return SurfaceType.RENDERING_SNAPSHOT;
		return SurfaceType.IMPORT_MODEL;
	}

	/** Shown unless the overlay record is hidden or the volume overlay is disabled. */
	public boolean isVisible() {
		if (m_Overlay != null && m_Overlay.getEnabled() == 0)
			return false;
		return m_CSurfaceOverlay == null || m_CSurfaceOverlay.isVisible();
	}

	/** @return the orientation the user gave the model, null when none was given */
	public Matrix4d getOrientation() { return m_Orientation; }

	public void setOrientation(Matrix4d orientation) {
		m_Orientation = orientation != null ? new Matrix4d(orientation) : null;
		m_NeedsToBeUpdatedOnRT = true;
	}

	/** True when the ray traced view must add the model again instead of only moving it. */
	public boolean getNeedsToBeUpdatedOnRT() { return m_NeedsToBeUpdatedOnRT; }

	public void needsToBeUpdatedOnRT(boolean needs) { m_NeedsToBeUpdatedOnRT = needs; }

	/**
	 * @return a new matrix moving the centre of the surface's bounding box to the origin, the
	 *         starting point of the surface's placement in a volume (identity without a mesh)
	 */
	public Matrix4d getOverlayOffset() {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		Point3f[] mesh = getMesh();
		if (mesh == null)
			return m;
		Point3d min = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		Point3d max = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
		for (Point3f p : mesh) {
			if (p == null)
				continue;
			min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
			max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
		}
		if (min.x <= max.x)
			m.setTranslation(new Vector3d(-(min.x + max.x) / 2, -(min.y + max.y) / 2, -(min.z + max.z) / 2));
		return m;
	}

	// ------------------------------------------------------------ mesh

	/** @return the vertices (the model's own points), null when the mesh is not loaded */
	public Point3f[] getMesh() {
		if (m_Mesh == null && m_CSurfaceOverlay != null)
			m_Mesh = m_CSurfaceOverlay.getVerticesAsPoint3f();
		return m_Mesh;
	}

	/** @return the indices of all triangles, three per triangle */
	public int[] getAllIndices() {
		return m_CSurfaceOverlay != null ? m_CSurfaceOverlay.getAllIndices() : null;
	}

	/** @return the indices of the triangles that are not excluded */
	public int[] getIndices() {
		int[] all = getAllIndices();
		boolean[] excluded = getDisabledTriangleArray();
		if (all == null || excluded == null)
			return all;
		int[] idx = new int[all.length];
		int n = 0;
		for (int t = 0; t < all.length / 3; t++) {
			if (t < excluded.length && excluded[t])
				continue;
			idx[n++] = all[3 * t];
			idx[n++] = all[3 * t + 1];
			idx[n++] = all[3 * t + 2];
		}
		return Arrays.copyOf(idx, n);
	}

	/** @return per triangle, true when the triangle is left out (a hole), or null */
	public boolean[] getDisabledTriangleArray() {
		return m_CSurfaceOverlay != null ? m_CSurfaceOverlay.getExcludedTriangles() : null;
	}

	/** @return vertex normals, three floats per vertex, made from the mesh when not stored */
	public float[] getNormalsF() {
		if (m_NormalsF == null && m_CSurfaceOverlay != null) {
			float[] n = m_CSurfaceOverlay.getNormalsF();
			float[] v = m_CSurfaceOverlay.getVerticesF();
			if (v == null && getMesh() != null)
				v = toFloats(getMesh());
			if ((n == null || v == null || n.length != v.length) && v != null && getAllIndices() != null)
				n = RxNormalGenerator.generateNormals(v, getAllIndices());
			m_NormalsF = n;
		}
		return m_NormalsF;
	}

	public Vector3f[] getNormals() {
		if (m_Normals == null) {
			float[] n = getNormalsF();
			if (n == null)
				return null;
			m_Normals = new Vector3f[n.length / 3];
			for (int i = 0; i < m_Normals.length; i++)
				m_Normals[i] = new Vector3f(n[3 * i], n[3 * i + 1], n[3 * i + 2]);
		}
		return m_Normals;
	}

	/** @return copies of the vertices turned by the model's orientation */
	public Point3f[] getModifiedMesh() {
		Point3f[] mesh = getMesh();
		if (mesh == null || m_Orientation == null)
			return mesh;
		Point3f[] out = new Point3f[mesh.length];
		for (int i = 0; i < mesh.length; i++) {
			if (mesh[i] != null) {
				out[i] = new Point3f(mesh[i]);
				m_Orientation.transform(out[i]);
			}
		}
		return out;
	}

	/** @return copies of the normals turned by the model's orientation */
	public Vector3f[] getModifiedNormals() {
		Vector3f[] normals = getNormals();
		if (normals == null || m_Orientation == null)
			return normals;
		Vector3f[] out = new Vector3f[normals.length];
		for (int i = 0; i < normals.length; i++) {
			out[i] = new Vector3f(normals[i]);
			m_Orientation.transform(out[i]);
			if (out[i].lengthSquared() > 0)
				out[i].normalize();
		}
		return out;
	}

	/** @return the stored vertex colours of the surface, null when it has none */
	public Color3f[] getColors() {
		float[] c = m_CSurfaceOverlay != null ? m_CSurfaceOverlay.getSurfaceColorsF() : null;
		if (c == null)
			return null;
		Color3f[] colors = new Color3f[c.length / 3];
		for (int i = 0; i < colors.length; i++)
			colors[i] = new Color3f(c[3 * i], c[3 * i + 1], c[3 * i + 2]);
		return colors;
	}

	/** @return texture coordinates (two floats per vertex) when the surface has a texture, else null */
	public float[] getTextureCoordinatesF() {
		return m_CSurfaceOverlay != null && m_CSurfaceOverlay.hasTexture() ? m_CSurfaceOverlay.getTexCoordsF() : null;
	}

	/** @return the colours shown, three floats per vertex */
	public float[] getSurfaceColorsF() {
		ensureColors();
		return m_DisplayColorsF;
	}

	// ------------------------------------------------------------ grid based face scans

	/**
	 * True for a face scan whose vertices form a grid of rows: the texture coordinate u grows
	 * along each row and starts again at 0 at the next row.
	 */
	public boolean isGridBasedProface() {
		if (getType() != SurfaceType.PROFACE)
			return false;
		if (m_GridWidth == 0)
			findGrid();
		return m_GridWidth > 0;
	}

	/** @return number of columns of a grid based face scan, 0 for other surfaces */
	public int getGridWidth() {
		return isGridBasedProface() ? m_GridWidth : 0;
	}

	/** @return number of rows of a grid based face scan, 0 for other surfaces */
	public int getGridHeight() {
		return isGridBasedProface() ? m_GridHeight : 0;
	}

	private void findGrid() {
		m_GridWidth = -1;
		float[] tc = m_CSurfaceOverlay.getTexCoordsF();
		int n = tc != null ? tc.length / 2 : 0;
		if (n < 4)
			return;
		int w = 1;
		while (w < n && tc[2 * w] > tc[2 * (w - 1)])
			w++;
		if (w < 2 || w >= n || n % w != 0)
			return;
		float step = tc[2] - tc[0];
		for (int i = 0; i < n; i++) {
			float expected = tc[0] + (i % w) * step;
			if (Math.abs(tc[2 * i] - expected) > Math.abs(step) * 0.01f)
				return;
		}
		m_GridWidth = w;
		m_GridHeight = n / w;
	}

	// ------------------------------------------------------------ Java 3D shape

	/** @return the shape of the surface (made once and then kept), null without a mesh */
	public Shape3D getShape3D() {
		if (m_Shape == null)
			m_Shape = createShape();
		return m_Shape;
	}

	/** @return a new shape of the surface as it is shown, e.g. for another scene */
	public Shape3D getCopy() {
		return createShape();
	}

	private Shape3D createShape() {
		Point3f[] mesh = getMesh();
		int[] idx = getIndices();
		if (mesh == null || idx == null)
			return null;
		ensureColors();
		float[] tc = m_ShowTexture ? getTextureCoordinatesF() : null;
		int format = GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3;
		if (tc != null)
			format |= GeometryArray.TEXTURE_COORDINATE_2;
		IndexedTriangleArray geom = new IndexedTriangleArray(mesh.length, format, Math.max(idx.length, 3));
		geom.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
		geom.setCapability(GeometryArray.ALLOW_COUNT_READ);
		geom.setCapability(GeometryArray.ALLOW_FORMAT_READ);
		geom.setCapability(GeometryArray.ALLOW_COLOR_READ);
		geom.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
		geom.setCapability(IndexedTriangleArray.ALLOW_COORDINATE_INDEX_READ);
		Point3f origin = new Point3f();
		for (int i = 0; i < mesh.length; i++)
			geom.setCoordinate(i, mesh[i] != null ? mesh[i] : origin);
		float[] n = getNormalsF();
		if (n != null && n.length == mesh.length * 3)
			geom.setNormals(0, n);
		geom.setColors(0, m_DisplayColorsF);
		if (tc != null)
			geom.setTextureCoordinates(0, 0, tc);
		geom.setCoordinateIndices(0, idx);
		geom.setNormalIndices(0, idx);
		geom.setColorIndices(0, idx);
		if (tc != null)
			geom.setTextureCoordinateIndices(0, 0, idx);
		geom.setValidIndexCount(idx.length);

		Shape3D shape = new Shape3D(geom, createAppearance());
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shape.setCapability(Shape3D.ALLOW_BOUNDS_READ);
		return shape;
	}

	private Appearance createAppearance() {
		Appearance app = new Appearance();
		app.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
		app.setCapability(Appearance.ALLOW_TEXTURE_READ);
		app.setCapability(Appearance.ALLOW_MATERIAL_READ);
		Color3f c = new Color3f(getBaseColor());
		Material mat = new Material(c, new Color3f(0f, 0f, 0f), c, new Color3f(0.3f, 0.3f, 0.3f), 20f);
		mat.setCapability(Material.ALLOW_COMPONENT_READ);
		mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
		app.setMaterial(mat);
		PolygonAttributes pa = new PolygonAttributes();
		pa.setCullFace(PolygonAttributes.CULL_NONE);
		pa.setBackFaceNormalFlip(true);
		app.setPolygonAttributes(pa);
		TextureAttributes ta = new TextureAttributes();
		ta.setTextureMode(TextureAttributes.MODULATE);
		app.setTextureAttributes(ta);
		app.setTexture(m_ShowTexture ? getTexture() : null);
		return app;
	}

	private Texture getTexture() {
		if (!m_TextureLoaded) {
			m_TextureLoaded = true;
			if (m_CSurfaceOverlay != null && m_CSurfaceOverlay.hasTexture()) {
				try {
					BufferedImage img = ImageTools.loadFromByteArr(m_CSurfaceOverlay.getTextureImage(), null);
					if (img != null)
						m_Texture = new TextureLoader(img).getTexture();
				} catch (Exception e) {
					RxLogWriter.LOG.error("SurfaceModel: cannot read the texture image", e);
				}
			}
		}
		return m_Texture;
	}

	private Color getBaseColor() {
		if (m_CSurfaceOverlay == null || m_CSurfaceOverlay.getSurfaceOverlay().getColor() == 0)
			return DEFAULT_COLOR;
		return m_CSurfaceOverlay.getColor();
	}

	// ------------------------------------------------------------ colours

	private void ensureColors() {
		Point3f[] mesh = getMesh();
		if (m_BaseColorsF != null || mesh == null)
			return;
		float[] stored = m_CSurfaceOverlay != null ? m_CSurfaceOverlay.getSurfaceColorsF() : null;
		if (stored != null && stored.length == mesh.length * 3) {
			m_BaseColorsF = stored.clone();
		} else {
			m_BaseColorsF = new float[mesh.length * 3];
			fill(m_BaseColorsF, new Color3f(getBaseColor()));
		}
		m_DisplayColorsF = m_BaseColorsF.clone();
	}

	/**
	 * Colours the whole surface with one colour (the marks of the region of interest and the
	 * fitting group stay) and sets it as the material colour.
	 *
	 * @param other another shape of this surface (e.g. from getCopy) to colour too, or null
	 */
	public void setSurfaceColor(Color color, Shape3D other) {
		if (getMesh() == null)
			return;
		ensureColors();
		fill(m_BaseColorsF, new Color3f(color));
		for (Shape3D s : new Shape3D[] { m_Shape, other }) {
			if (s != null && s.getAppearance() != null && s.getAppearance().getMaterial() != null) {
				s.getAppearance().getMaterial().setDiffuseColor(new Color3f(color));
				s.getAppearance().getMaterial().setAmbientColor(new Color3f(color));
			}
		}
		refreshColors(other);
	}

	/**
	 * Colours each vertex (e.g. by a deviation map); the marks of the region of interest and the
	 * fitting group stay.
	 *
	 * @param colors one colour per vertex
	 * @param other  another shape of this surface to colour too, or null
	 */
	public void setSurfaceColors(Color3f[] colors, Shape3D other) {
		if (getMesh() == null || colors == null)
			return;
		ensureColors();
		for (int i = 0; i < colors.length && i < m_BaseColorsF.length / 3; i++) {
			if (colors[i] != null) {
				m_BaseColorsF[3 * i] = colors[i].x;
				m_BaseColorsF[3 * i + 1] = colors[i].y;
				m_BaseColorsF[3 * i + 2] = colors[i].z;
			}
		}
		refreshColors(other);
	}

	/**
	 * Shows or hides the texture of the surface.
	 *
	 * @param other another shape of this surface to change too, or null
	 */
	public void setShowTexture(boolean show, Shape3D other) {
		m_ShowTexture = show;
		Texture tex = show ? getTexture() : null;
		for (Shape3D s : new Shape3D[] { m_Shape, other }) {
			if (s != null && s.getAppearance() != null)
				s.getAppearance().setTexture(tex);
		}
	}

	/** Recomputes the colours shown from the base colours and the marks, and updates the shapes. */
	private void refreshColors(Shape3D other) {
		m_DisplayColorsF = m_BaseColorsF.clone();
		if (m_ROITriangles != null && m_ROIColor != null) {
			Color3f c = new Color3f(m_ROIColor);
			int[] all = getAllIndices();
			for (int t = 0; t < m_ROITriangles.length && 3 * t + 2 < all.length; t++) {
				if (m_ROITriangles[t]) {
					for (int k = 0; k < 3; k++)
						setColor(m_DisplayColorsF, all[3 * t + k], c);
				}
			}
		}
		if (m_FittingGroupVertices.length > 0 && m_FittingGroupColor != null) {
			Color3f c = new Color3f(m_FittingGroupColor);
			for (int v : m_FittingGroupVertices)
				setColor(m_DisplayColorsF, v, c);
		}
		for (Shape3D s : new Shape3D[] { m_Shape, other }) {
			if (s != null && s.getGeometry() instanceof GeometryArray) {
				GeometryArray g = (GeometryArray) s.getGeometry();
				if ((g.getVertexFormat() & GeometryArray.COLOR_3) != 0 && g.getVertexCount() * 3 == m_DisplayColorsF.length)
					g.setColors(0, m_DisplayColorsF);
			}
		}
	}

	private static void setColor(float[] colors, int vertex, Color3f c) {
		if (vertex >= 0 && 3 * vertex + 2 < colors.length) {
			colors[3 * vertex] = c.x;
			colors[3 * vertex + 1] = c.y;
			colors[3 * vertex + 2] = c.z;
		}
	}

	private static void fill(float[] colors, Color3f c) {
		for (int i = 0; i + 2 < colors.length; i += 3) {
			colors[i] = c.x;
			colors[i + 1] = c.y;
			colors[i + 2] = c.z;
		}
	}

	private static float[] toFloats(Point3f[] mesh) {
		float[] f = new float[mesh.length * 3];
		for (int i = 0; i < mesh.length; i++) {
			if (mesh[i] != null) {
				f[3 * i] = mesh[i].x;
				f[3 * i + 1] = mesh[i].y;
				f[3 * i + 2] = mesh[i].z;
			}
		}
		return f;
	}

	// ------------------------------------------------------------ region of interest and fitting group

	/** @return per triangle (in getAllIndices order), true when it is in the painted region, or null */
	public boolean[] getROITriangles() { return m_ROITriangles; }

	/**
	 * Adds triangles to the painted region of interest, or takes them out of it.
	 *
	 * @param other     another shape of this surface to colour too, or null
	 * @param triangles per triangle, true for the triangles to add or remove
	 * @param remove    true to take the triangles out of the region
	 * @param color     colour of the region
	 */
	public void addPointsToROI(Shape3D other, boolean[] triangles, boolean remove, Color color) {
		int[] all = getAllIndices();
		if (all == null || triangles == null || getMesh() == null)
			return;
		ensureColors();
		if (m_ROITriangles == null)
			m_ROITriangles = new boolean[all.length / 3];
		for (int t = 0; t < triangles.length && t < m_ROITriangles.length; t++) {
			if (triangles[t])
				m_ROITriangles[t] = !remove;
		}
		if (color != null)
			m_ROIColor = color;
		refreshColors(other);
	}

	/**
	 * Makes the vertices of the painted region the fitting group (its points are then given by
	 * getFittingGroupPoints) and clears the region.
	 *
	 * @param other another shape of this surface to colour too, or null
	 * @param group the fitting group (e.g. the ordinal of before / after)
	 * @param color colour of the fitting group
	 */
	public void addROIToFittingGroup(Shape3D other, int group, Color color) {
		Point3f[] mesh = getMesh();
		int[] all = getAllIndices();
		if (mesh == null || all == null || m_ROITriangles == null)
			return;
		boolean[] used = new boolean[mesh.length];
		for (int t = 0; t < m_ROITriangles.length && 3 * t + 2 < all.length; t++) {
			if (m_ROITriangles[t]) {
				for (int k = 0; k < 3; k++) {
					int v = all[3 * t + k];
					if (v >= 0 && v < used.length && mesh[v] != null)
						used[v] = true;
				}
			}
		}
		int count = 0;
		for (boolean u : used)
			if (u)
				count++;
		m_FittingGroupVertices = new int[count];
		m_FittingGroupPoints = new Point3d[count];
		for (int v = 0, n = 0; v < used.length; v++) {
			if (used[v]) {
				m_FittingGroupVertices[n] = v;
				m_FittingGroupPoints[n++] = new Point3d(mesh[v]);
			}
		}
		m_FittingGroup = group;
		m_FittingGroupColor = color;
		m_ROITriangles = null;
		refreshColors(other);
	}

	/** @return the points of the fitting group, empty when there is none */
	public Point3d[] getFittingGroupPoints() { return m_FittingGroupPoints; }

	/**
	 * Forgets the fitting group and its colour.
	 *
	 * @param other another shape of this surface to colour too, or null
	 */
	public void clearFittingGroup(Shape3D other) {
		m_FittingGroupPoints = new Point3d[0];
		m_FittingGroupVertices = new int[0];
		m_FittingGroup = -1;
		m_FittingGroupColor = null;
		if (m_BaseColorsF != null)
			refreshColors(other);
	}
}
