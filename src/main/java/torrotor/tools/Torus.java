/*
 * A torus (ring) shape around the z axis, used for the rings of the 3D rotation tool; drawn on
 * top of the scene when drawOnTop is set.
 */
package torrotor.tools;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;

/**
 * Builds a pickable torus of major radius majorRadius and tube radius minorRadius lying around the
 * z axis, as a triangle mesh with per-vertex normals, and gives it a lit material in the given
 * colour. The appearance and material allow writes, so the colour can be changed after
 * construction. With drawOnTop, depth testing and depth writing are turned off, so the ring is
 * drawn over whatever the scene already holds.
 */
public class Torus extends Shape3D {

	private static final int RING_SEGMENTS = 64;
	private static final int TUBE_SEGMENTS = 12;

	public Torus(float majorRadius, float minorRadius, Color3f color, boolean drawOnTop) {
		setGeometry(createGeometry(majorRadius, minorRadius));
		Appearance app = new Appearance();
		app.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
		app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_MATERIAL_READ);
		Material m = new Material(color, new Color3f(0f, 0f, 0f), color, new Color3f(1f, 1f, 1f), 32f);
		m.setCapability(Material.ALLOW_COMPONENT_WRITE);
		m.setCapability(Material.ALLOW_COMPONENT_READ);
		app.setMaterial(m);
		app.setColoringAttributes(new ColoringAttributes(color, ColoringAttributes.SHADE_GOURAUD));
		if (drawOnTop) {
			RenderingAttributes ra = new RenderingAttributes();
			ra.setDepthBufferEnable(false);
			ra.setDepthBufferWriteEnable(false);
			app.setRenderingAttributes(ra);
		}
		setAppearance(app);
		setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		setPickable(true);
	}

	private static GeometryArray createGeometry(float r, float t) {
		// Each ring segment i and tube segment j make one quad of two triangles, six vertices
		// each: 64 * 12 * 6 = 4608 vertices.
		TriangleArray ta = new TriangleArray(RING_SEGMENTS * TUBE_SEGMENTS * 6, GeometryArray.COORDINATES | GeometryArray.NORMALS);
		int v = 0;
		for (int i = 0; i < RING_SEGMENTS; i++) {
			for (int j = 0; j < TUBE_SEGMENTS; j++) {
				// Index i + 1 = 64 (or j + 1 = 12) gives the angle 2π, the same place as index 0,
				// so the mesh closes without wrapping the index.
				int[][] quad = { { i, j }, { i + 1, j }, { i + 1, j + 1 }, { i, j }, { i + 1, j + 1 }, { i, j + 1 } };
				for (int[] q : quad) {
					double u = 2 * Math.PI * q[0] / RING_SEGMENTS;
					double w = 2 * Math.PI * q[1] / TUBE_SEGMENTS;
					// The normal points from the tube's centre circle to the surface point, so it
					// is unit length: cos²w(cos²u + sin²u) + sin²w = 1.
					float nx = (float) (Math.cos(w) * Math.cos(u));
					float ny = (float) (Math.cos(w) * Math.sin(u));
					float nz = (float) Math.sin(w);
					ta.setCoordinate(v, new float[] { (float) ((r + t * Math.cos(w)) * Math.cos(u)),
							(float) ((r + t * Math.cos(w)) * Math.sin(u)), t * nz });
					ta.setNormal(v, new float[] { nx, ny, nz });
					v++;
				}
			}
		}
		return ta;
	}
}
