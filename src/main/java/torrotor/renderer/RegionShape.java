/*
 * The surface of a grown region in the 3D view, extracted from the region's voxel mask with
 * marching cubes. Coordinates are millimetres from the mask corner with z pointing down (the
 * renderer places the corner at the upper edge), times the given scale.
 */
package torrotor.renderer;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;

import torrotor.panoramic.RegionModel;

import sellemex.types_3d.RotationMatrix;

public class RegionShape {

	private final int m_RendererType;
	private final float m_PixelSize;
	private Shape3D m_Shape;
	private Color m_Color;
	private short[][] m_Blob;
	private int m_VoxelCount;
	private Material m_Material;

	public RegionShape(int rendererType, float pixelSize, RegionModel region) {
		m_RendererType = rendererType;
		m_PixelSize = pixelSize;
		m_Color = region.getColor();
	}

	/** Builds the surface of the region's mask; empty masks give a shape without geometry. */
	public void createShape(RegionModel region, float scale, RotationMatrix rotation) {
		m_Blob = region.getRendRegionBlob();
		m_VoxelCount = region.getVoxelCount();
		int[] size = region.getBlobSize();
		MarchingCubes mc = new MarchingCubes(true, null);
		mc.GenerateSurface2(m_Blob, (short) 1000, size[0], size[1], size[2], m_PixelSize);
		float[] v = mc.getVerticesFloatCopy();
		float[] n = mc.getNormals();
		int[] idx = mc.getIndices();
		GeometryArray geom = null;
		if (idx.length > 0) {
			for (int i = 0; i < v.length; i += 3) {
				v[i] *= scale;
				v[i + 1] *= scale;
				v[i + 2] *= -scale;
				n[i + 2] = -n[i + 2];
			}
			// z was mirrored, so the winding is turned to keep the faces outward
			for (int i = 0; i < idx.length; i += 3) {
				int t = idx[i + 1];
				idx[i + 1] = idx[i + 2];
				idx[i + 2] = t;
			}
			IndexedTriangleArray tris = new IndexedTriangleArray(v.length / 3, GeometryArray.COORDINATES | GeometryArray.NORMALS, idx.length);
			tris.setCoordinates(0, v);
			tris.setNormals(0, n);
			tris.setCoordinateIndices(0, idx);
			tris.setNormalIndices(0, idx);
			geom = tris;
		}
		Appearance app = new Appearance();
		m_Material = new Material();
		m_Material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		m_Material.setDiffuseColor(new Color3f(m_Color.getRGBColorComponents(null)));
		app.setMaterial(m_Material);
		app.setColoringAttributes(new ColoringAttributes(new Color3f(m_Color.getRGBColorComponents(null)), ColoringAttributes.SHADE_GOURAUD));
		m_Shape = new Shape3D(geom, app);
		m_Shape.setName(m_RendererType == 1 ? "region mm" : "region");
	}

	public Shape3D getShape() {
		return m_Shape;
	}

	/** True when the region has another mask than the one shown. */
	public boolean changed(RegionModel region) {
		return region.getRendRegionBlob() != m_Blob || region.getVoxelCount() != m_VoxelCount;
	}

	public boolean colorChanged(Color color) {
		return color != null && !color.equals(m_Color);
	}

	public void changeColor(Color color) {
		m_Color = color;
		if (m_Material != null) {
			m_Material.setDiffuseColor(new Color3f(color.getRGBColorComponents(null)));
		}
	}
}
