/*
 * Voxelizes a closed triangle mesh (the geometry of a Java 3D shape) into a binary voxel model:
 * for every column along y the crossings with the triangles are found and the voxels between
 * pairs of crossings are set. The voxel size follows from the model's largest extent.
 */
package sellemex.tools;

import java.util.ArrayList;
import java.util.Arrays;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3f;

import com.sun.j3d.utils.geometry.GeometryInfo;

/**
 * Builds the voxel model once, in the constructor, so every getter only reads the fields that
 * voxelize set.
 */
public class TriangleModelVoxelizer implements IVoxelSource {

	/** Voxels along the largest extent of the model. */
	private static final int MAX_VOXELS = 128;

	/**
	 * Voxel counts along each axis; they stay 0 when voxelize returns early for an empty or flat
	 * mesh.
	 */
	private int m_SizeX, m_SizeY, m_SizeZ;
	private double m_VoxelingScale = 1.0;
	private double m_OffsetX, m_OffsetY, m_OffsetZ;
	/**
	 * Packed occupancy bits: voxel (x, y, z) has index x*SizeZ*SizeY + z*SizeY + y and sits in bit
	 * (index & 7) of byte index >> 3; null until a mesh has been voxelized.
	 */
	private byte[] m_VoxelData;

	public TriangleModelVoxelizer(Shape3D shape) {
		// indexify makes the coordinates shared and addressed by index triples, which voxelize
		// reads three at a time as triangles.
		GeometryInfo gi = new GeometryInfo((GeometryArray) shape.getGeometry());
		gi.indexify();
		voxelize(gi.getCoordinates(), gi.getCoordinateIndices());
	}

	private void voxelize(Point3f[] p, int[] idx) {
		if (p == null || p.length == 0 || idx == null)
			return;
		float[] min = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE }, max = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
		for (Point3f q : p) {
			min[0] = Math.min(min[0], q.x);
			min[1] = Math.min(min[1], q.y);
			min[2] = Math.min(min[2], q.z);
			max[0] = Math.max(max[0], q.x);
			max[1] = Math.max(max[1], q.y);
			max[2] = Math.max(max[2], q.z);
		}
		double extent = Math.max(max[0] - min[0], Math.max(max[1] - min[1], max[2] - min[2]));
		// A mesh whose points all coincide has no extent to scale, so it leaves the model empty.
		if (extent <= 0)
			return;
		// For an extent of 50 the scale is 2.56, so an axis spanning 50 gets ceil(128.0) = 128
		// voxels and one spanning 20 gets ceil(51.2) = 52.
		m_VoxelingScale = MAX_VOXELS / extent;
		m_OffsetX = min[0];
		m_OffsetY = min[1];
		m_OffsetZ = min[2];
		m_SizeX = Math.max(1, (int) Math.ceil((max[0] - min[0]) * m_VoxelingScale));
		m_SizeY = Math.max(1, (int) Math.ceil((max[1] - min[1]) * m_VoxelingScale));
		m_SizeZ = Math.max(1, (int) Math.ceil((max[2] - min[2]) * m_VoxelingScale));
		@SuppressWarnings("unchecked")
		ArrayList<Float>[] hits = new ArrayList[m_SizeX * m_SizeZ];
		// Indices are read as a triangle list; one or two leftover indices at the end are ignored.
		for (int t = 0; t + 2 < idx.length; t += 3) {
			Point3f a = p[idx[t]], b = p[idx[t + 1]], c = p[idx[t + 2]];
			// floor and ceil widen the triangle's x/z bounds to whole columns, clamped to the
			// grid, so columns at its edges are still tested.
			int x0 = Math.max(0, (int) Math.floor((Math.min(a.x, Math.min(b.x, c.x)) - m_OffsetX) * m_VoxelingScale));
			int x1 = Math.min(m_SizeX - 1, (int) Math.ceil((Math.max(a.x, Math.max(b.x, c.x)) - m_OffsetX) * m_VoxelingScale));
			int z0 = Math.max(0, (int) Math.floor((Math.min(a.z, Math.min(b.z, c.z)) - m_OffsetZ) * m_VoxelingScale));
			int z1 = Math.min(m_SizeZ - 1, (int) Math.ceil((Math.max(a.z, Math.max(b.z, c.z)) - m_OffsetZ) * m_VoxelingScale));
			for (int x = x0; x <= x1; x++) {
				for (int z = z0; z <= z1; z++) {
					// Each column is tested at its centre in model units.
					double px = m_OffsetX + (x + 0.5) / m_VoxelingScale, pz = m_OffsetZ + (z + 0.5) / m_VoxelingScale;
					Float y = crossing(a, b, c, px, pz);
					if (y != null) {
						int col = x * m_SizeZ + z;
						if (hits[col] == null)
							hits[col] = new ArrayList<>();
						hits[col].add(y);
					}
				}
			}
		}
		// The bit count is taken as a long so the product cannot overflow int, and +7 rounds up to
		// whole bytes.
		m_VoxelData = new byte[(int) (((long) m_SizeX * m_SizeY * m_SizeZ + 7) / 8)];
		for (int x = 0; x < m_SizeX; x++) {
			for (int z = 0; z < m_SizeZ; z++) {
				ArrayList<Float> h = hits[x * m_SizeZ + z];
				// A column needs an entering and a leaving crossing to enclose anything.
				if (h == null || h.size() < 2)
					continue;
				float[] ys = new float[h.size()];
				for (int i = 0; i < ys.length; i++)
					ys[i] = h.get(i);
				Arrays.sort(ys);
				// Sorted crossings pair up as in and out; crossings at 1, 3, 5 and 7 fill y from 1
				// to 3 and 5 to 7, and an odd last crossing is dropped.
				for (int i = 0; i + 1 < ys.length; i += 2) {
					int y0 = Math.max(0, (int) Math.round((ys[i] - m_OffsetY) * m_VoxelingScale));
					int y1 = Math.min(m_SizeY - 1, (int) Math.round((ys[i + 1] - m_OffsetY) * m_VoxelingScale));
					for (int y = y0; y <= y1; y++) {
						long bit = (long) m_SizeZ * m_SizeY * x + (long) m_SizeY * z + y;
						m_VoxelData[(int) (bit >> 3)] |= (byte) (1 << (bit & 7));
					}
				}
			}
		}
	}

	/** @return y where the line through (px, *, pz) parallel to y crosses the triangle, or null */
	private static Float crossing(Point3f a, Point3f b, Point3f c, double px, double pz) {
		// Twice the signed area of the triangle projected onto x/z; near zero the triangle stands
		// edge-on to y and gives no single crossing.
		double d = (b.x - a.x) * (c.z - a.z) - (c.x - a.x) * (b.z - a.z);
		if (Math.abs(d) < 1e-12)
			return null;
		// u and v are barycentric weights of (px, pz); points on an edge count as inside.
		double u = ((px - a.x) * (c.z - a.z) - (c.x - a.x) * (pz - a.z)) / d;
		double v = ((b.x - a.x) * (pz - a.z) - (px - a.x) * (b.z - a.z)) / d;
		if (u < 0 || v < 0 || u + v > 1)
			return null;
		return (float) (a.y + u * (b.y - a.y) + v * (c.y - a.y));
	}

	@Override
	public byte[] getVoxelData() {
		return m_VoxelData;
	}

	/** A voxelizer makes its data from the mesh; voxel files are not read. */
	@Override
	public byte[] load3DData(byte[] fileData) {
		return m_VoxelData;
	}

	@Override
	public int getSizeX() {
		return m_SizeX;
	}

	@Override
	public int getSizeY() {
		return m_SizeY;
	}

	@Override
	public int getSizeZ() {
		return m_SizeZ;
	}

	@Override
	public double getVoxelingScale() {
		return m_VoxelingScale;
	}

	/**
	 * Resolution stays 1.0, since the scale alone maps model units to voxels.
	 */
	@Override
	public double getVoxelizingRes() {
		return 1.0;
	}

	@Override
	public double getVoxelizingOffsetX() {
		return m_OffsetX;
	}

	@Override
	public double getVoxelizingOffsetY() {
		return m_OffsetY;
	}

	@Override
	public double getVoxelizingOffsetZ() {
		return m_OffsetZ;
	}
}
