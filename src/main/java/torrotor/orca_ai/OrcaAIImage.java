/*
 * A volume handed to the AI segmentation engine: the voxels (one short[] per z slice), the size
 * and the voxel size in mm.
 */
package torrotor.orca_ai;

public class OrcaAIImage {

	private final short[][] m_Data;
	private final int m_SizeX, m_SizeY, m_SizeZ;
	private final float m_ResX, m_ResY, m_ResZ;

	public OrcaAIImage(short[][] data, int sizeX, int sizeY, int sizeZ, float resX, float resY, float resZ) {
		m_Data = data;
		m_SizeX = sizeX;
		m_SizeY = sizeY;
		m_SizeZ = sizeZ;
		m_ResX = resX;
		m_ResY = resY;
		m_ResZ = resZ;
	}

	public short[][] getData() {
		return m_Data;
	}

	public int[] getSize() {
		return new int[] { m_SizeX, m_SizeY, m_SizeZ };
	}

	public float[] getResolution() {
		return new float[] { m_ResX, m_ResY, m_ResZ };
	}

	@Override
	public String toString() {
		return "OrcaAIImage[" + m_SizeX + "x" + m_SizeY + "x" + m_SizeZ + ", " + m_ResX + "/" + m_ResY + "/" + m_ResZ + " mm]";
	}
}
