/*
 * Dimensions of a surface model placed in a volume: the bounding box of its vertices (millimeters,
 * as reported after the vertices were converted into the volume), from which its length (along z),
 * diameter (in x/y) and the top and bottom points of its axis follow, optionally moved by the
 * model's movement matrix and given in voxels.
 */
package sellemex.tools;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public class MeshObject {

	private final double m_PixelSize;
	private final double m_MaxZ;
	private final Matrix4d m_Movement;
	private double m_MinX, m_MaxX, m_MinY, m_MaxY, m_MinZ, m_MaxZ2;

	/**
	 * @param pixelSize voxel size in millimeters
	 * @param maxSlice index of the last slice of the volume (points are kept within it)
	 * @param movement movement matrix of the model, or null
	 */
	public MeshObject(double pixelSize, double maxSlice, Matrix4d movement) {
		m_PixelSize = pixelSize;
		m_MaxZ = maxSlice;
		m_Movement = movement;
	}

	public void setMeshDimensions(double minx, double maxx, double miny, double maxy, double minz, double maxz) {
		m_MinX = minx;
		m_MaxX = maxx;
		m_MinY = miny;
		m_MaxY = maxy;
		m_MinZ = minz;
		m_MaxZ2 = maxz;
	}

	public double getLength_mm() {
		return m_MaxZ2 - m_MinZ;
	}

	public double getDiameter_mm() {
		return Math.max(m_MaxX - m_MinX, m_MaxY - m_MinY);
	}

	/** @param inVoxels true for voxel coordinates, false for millimeters */
	public Point3d getTopPoint(boolean inVoxels) {
		return axisPoint(m_MaxZ2, inVoxels);
	}

	public Point3d getBottomPoint(boolean inVoxels) {
		return axisPoint(m_MinZ, inVoxels);
	}

	private Point3d axisPoint(double z, boolean inVoxels) {
		Point3d p = new Point3d((m_MinX + m_MaxX) / 2.0, (m_MinY + m_MaxY) / 2.0, z);
		if (m_Movement != null)
			m_Movement.transform(p);
		if (inVoxels && m_PixelSize > 0) {
			p.scale(1.0 / m_PixelSize);
			p.z = Math.max(0, Math.min(m_MaxZ, p.z));
		}
		return p;
	}
}
