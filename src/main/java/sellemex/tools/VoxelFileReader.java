/*
 * Reads the voxel model that goes with a library model (.vox file beside the .stl). The file holds,
 * big-endian, the sizes x, y, z (ints), the voxeling scale and the voxelizing resolution (doubles),
 * the offsets x, y, z (doubles) and then the packed voxel bits.
 */
package sellemex.tools;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import ralradex.tools.RxLogWriter;

public class VoxelFileReader implements IVoxelSource {

	private static final int HEADER_SIZE = 3 * 4 + 5 * 8;

	private int m_SizeX, m_SizeY, m_SizeZ;
	private double m_VoxelingScale = 1.0, m_VoxelizingRes = 1.0;
	private double m_OffsetX, m_OffsetY, m_OffsetZ;
	private byte[] m_VoxelData;

	@Override
	public byte[] load3DData(byte[] fileData) {
		if (fileData == null || fileData.length < HEADER_SIZE)
			return null;
		try {
			ByteBuffer b = ByteBuffer.wrap(fileData);
			int sx = b.getInt(), sy = b.getInt(), sz = b.getInt();
			double scale = b.getDouble(), res = b.getDouble();
			double ox = b.getDouble(), oy = b.getDouble(), oz = b.getDouble();
			long bits = (long) sx * sy * sz;
			if (sx <= 0 || sy <= 0 || sz <= 0 || scale <= 0 || (bits + 7) / 8 > b.remaining()) {
				RxLogWriter.LOG.info("VoxelFileReader: invalid voxel file " + sx + "x" + sy + "x" + sz);
				return null;
			}
			byte[] data = new byte[(int) ((bits + 7) / 8)];
			b.get(data);
			m_SizeX = sx;
			m_SizeY = sy;
			m_SizeZ = sz;
			m_VoxelingScale = scale;
			m_VoxelizingRes = res > 0 ? res : 1.0;
			m_OffsetX = ox;
			m_OffsetY = oy;
			m_OffsetZ = oz;
			m_VoxelData = data;
			return data;
		} catch (BufferUnderflowException e) {
			RxLogWriter.LOG.info("VoxelFileReader: truncated voxel file");
			return null;
		}
	}

	@Override
	public byte[] getVoxelData() {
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

	@Override
	public double getVoxelizingRes() {
		return m_VoxelizingRes;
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
