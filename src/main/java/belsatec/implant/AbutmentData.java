/*
 * A custom (designed) abutment as a voxel model: a straight or angled cone of given height and
 * bottom and top diameters, standing on the implant platform. The voxels are packed as in voxel
 * files (index = sizeZ*sizeY*x + sizeY*z + y, y along the abutment axis) so the model can be used
 * wherever a library voxel model is.
 */
package belsatec.implant;

import sellemex.tools.IVoxelSource;
import sellemex.tools.VoxelFileReader;

public class AbutmentData implements IVoxelSource {

	/** Voxels per millimetre. */
	private static final double VOXELS_PER_MM = 10.0;

	private double m_Height = 5.0;
	private double m_BottomDiameter = 4.0;
	private double m_TopDiameter = 3.0;
	/** Tilt of the abutment axis from the implant axis, in degrees. */
	private double m_Angle = 0.0;

	private int m_SizeX, m_SizeY, m_SizeZ;
	private double m_VoxelingScale = VOXELS_PER_MM;
	private double m_OffsetX, m_OffsetY, m_OffsetZ;
	private byte[] m_VoxelData;

	public AbutmentData() {
		voxelize();
	}

	public AbutmentData(double height, double bottomDiameter, double topDiameter, double angle) {
		setShape(height, bottomDiameter, topDiameter, angle);
	}

	/** Changes the shape (millimetres, degrees) and rebuilds the voxels. */
	public void setShape(double height, double bottomDiameter, double topDiameter, double angle) {
		m_Height = Math.max(0.1, height);
		m_BottomDiameter = Math.max(0.1, bottomDiameter);
		m_TopDiameter = Math.max(0.1, topDiameter);
		m_Angle = angle;
		voxelize();
	}

	public double getHeight() {
		return m_Height;
	}

	public double getBottomDiameter() {
		return m_BottomDiameter;
	}

	public double getTopDiameter() {
		return m_TopDiameter;
	}

	public double getAngle() {
		return m_Angle;
	}

	private void voxelize() {
		double tan = Math.tan(Math.toRadians(m_Angle));
		double maxR = Math.max(m_BottomDiameter, m_TopDiameter) / 2;
		double shift = tan * m_Height;
		double minX = Math.min(0, shift) - maxR, maxX = Math.max(0, shift) + maxR;
		m_VoxelingScale = VOXELS_PER_MM;
		m_OffsetX = minX;
		m_OffsetY = 0;
		m_OffsetZ = -maxR;
		m_SizeX = Math.max(1, (int) Math.ceil((maxX - minX) * VOXELS_PER_MM));
		m_SizeY = Math.max(1, (int) Math.ceil(m_Height * VOXELS_PER_MM));
		m_SizeZ = Math.max(1, (int) Math.ceil(2 * maxR * VOXELS_PER_MM));
		long bits = (long) m_SizeX * m_SizeY * m_SizeZ;
		byte[] data = new byte[(int) ((bits + 7) / 8)];
		for (int y = 0; y < m_SizeY; y++) {
			double h = (y + 0.5) / VOXELS_PER_MM;
			double r = (m_BottomDiameter + (m_TopDiameter - m_BottomDiameter) * h / m_Height) / 2;
			double cx = tan * h;
			for (int x = 0; x < m_SizeX; x++) {
				double dx = m_OffsetX + (x + 0.5) / VOXELS_PER_MM - cx;
				for (int z = 0; z < m_SizeZ; z++) {
					double dz = m_OffsetZ + (z + 0.5) / VOXELS_PER_MM;
					if (dx * dx + dz * dz <= r * r) {
						long i = (long) m_SizeZ * m_SizeY * x + (long) m_SizeY * z + y;
						data[(int) (i >> 3)] |= (byte) (1 << (i & 7));
					}
				}
			}
		}
		m_VoxelData = data;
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
	public byte[] getVoxelData() {
		return m_VoxelData;
	}

	/** Takes the voxels of a voxel file instead of the designed shape. */
	@Override
	public byte[] load3DData(byte[] fileData) {
		VoxelFileReader reader = new VoxelFileReader();
		byte[] data = reader.load3DData(fileData);
		if (data != null) {
			m_SizeX = reader.getSizeX();
			m_SizeY = reader.getSizeY();
			m_SizeZ = reader.getSizeZ();
			m_VoxelingScale = reader.getVoxelingScale();
			m_OffsetX = reader.getVoxelizingOffsetX();
			m_OffsetY = reader.getVoxelizingOffsetY();
			m_OffsetZ = reader.getVoxelizingOffsetZ();
			m_VoxelData = data;
		}
		return data;
	}

	@Override
	public double getVoxelingScale() {
		return m_VoxelingScale;
	}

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
