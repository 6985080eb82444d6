/*
 * A region grown inside a 3D region of interest: a voxel mask of the box around it, the corner
 * of that box in volume coordinates, its colour and the rotation the renderer places it with.
 * The mask is kept as slices with 2000 inside and 0 outside, ready for surface extraction.
 */
package torrotor.panoramic;

import java.awt.Color;

import javax.vecmath.Matrix3d;

import sellemex.math.RxVector3;

public class RegionModel {

	private ROI3D m_ROI;
	private Color m_Color;
	private RxVector3 m_Corner;
	private short[][] m_Blob;
	private int m_SizeX, m_SizeY, m_SizeZ;
	private Matrix3d m_Rotation;
	private int m_VoxelCount;

	public RegionModel(ROI3D roi, Color color, RxVector3 corner, short[][] blob, int sizeX, int sizeY, int sizeZ, Matrix3d rotation) {
		m_ROI = roi;
		m_Color = color;
		m_Corner = corner;
		m_Blob = blob;
		m_SizeX = sizeX;
		m_SizeY = sizeY;
		m_SizeZ = sizeZ;
		m_Rotation = rotation != null ? rotation : new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1);
		for (short[] slice : blob) {
			for (short v : slice) {
				if (v > 0) {
					m_VoxelCount++;
				}
			}
		}
	}

	public ROI3D getROI3D() {
		return m_ROI;
	}

	public Color getColor() {
		return m_Color;
	}

	public void setColor(Color color) {
		m_Color = color;
	}

	public RxVector3 getCorner() {
		return m_Corner;
	}

	/** The mask slices, addressed [z][x + y * sizeX]. */
	public short[][] getRendRegionBlob() {
		return m_Blob;
	}

	/** {sizeX, sizeY, sizeZ} of the mask. */
	public int[] getBlobSize() {
		return new int[] { m_SizeX, m_SizeY, m_SizeZ };
	}

	public Matrix3d getRendRotationMatrix() {
		return new Matrix3d(m_Rotation);
	}

	public int getVoxelCount() {
		return m_VoxelCount;
	}

	/** True when the volume voxel lies in the region. */
	public boolean contains(int x, int y, int z) {
		int bx = x - (int) m_Corner.x, by = y - (int) m_Corner.y, bz = z - (int) m_Corner.z;
		return bx >= 0 && by >= 0 && bz >= 0 && bx < m_SizeX && by < m_SizeY && bz < m_SizeZ && m_Blob[bz][bx + by * m_SizeX] > 0;
	}
}
