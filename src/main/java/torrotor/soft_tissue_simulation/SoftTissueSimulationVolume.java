/*
 * The coarse volume a soft tissue simulation runs on: the image is divided into cubic cells of
 * the simulation resolution (mm), and each cell takes the most frequent tissue label of its
 * voxels (0 = air, outside the tissue). Pairs of labels can be separated, so that tissue of one
 * does not pull on the other (e.g. the two sides of an osteotomy).
 */
package torrotor.soft_tissue_simulation;

import java.util.HashSet;

public class SoftTissueSimulationVolume {

	final int m_CellsX, m_CellsY, m_CellsZ;
	/** Edge of a cell, mm. */
	final float m_CellSize;
	/** Label of each cell, x fastest. */
	final byte[] m_Labels;
	/** Separated label pairs, stored as (a << 8 | b) both ways. */
	final HashSet<Integer> m_Separated = new HashSet<Integer>();

	/**
	 * @param image      the volume (one short[] per z slice); only its size matters here
	 * @param labels     tissue label per voxel, x fastest, then y, then z
	 * @param resX       voxel size in mm along x (resY, resZ likewise)
	 * @param simulationResolution cell edge in mm
	 */
	public SoftTissueSimulationVolume(short[][] image, byte[] labels, int sizeX, int sizeY, int sizeZ, float resX, float resY,
			float resZ, float simulationResolution) {
		m_CellSize = simulationResolution;
		int stepX = Math.max(1, Math.round(simulationResolution / resX));
		int stepY = Math.max(1, Math.round(simulationResolution / resY));
		int stepZ = Math.max(1, Math.round(simulationResolution / resZ));
		m_CellsX = (sizeX + stepX - 1) / stepX;
		m_CellsY = (sizeY + stepY - 1) / stepY;
		m_CellsZ = (sizeZ + stepZ - 1) / stepZ;
		m_Labels = new byte[m_CellsX * m_CellsY * m_CellsZ];
		int[] count = new int[256];
		for (int cz = 0; cz < m_CellsZ; cz++) {
			for (int cy = 0; cy < m_CellsY; cy++) {
				for (int cx = 0; cx < m_CellsX; cx++) {
					java.util.Arrays.fill(count, 0);
					for (int z = cz * stepZ; z < Math.min((cz + 1) * stepZ, sizeZ); z++) {
						for (int y = cy * stepY; y < Math.min((cy + 1) * stepY, sizeY); y++) {
							int row = (z * sizeY + y) * sizeX;
							for (int x = cx * stepX; x < Math.min((cx + 1) * stepX, sizeX); x++) {
								count[labels[row + x] & 0xff]++;
							}
						}
					}
					int best = 0;
					for (int l = 1; l < 256; l++) {
						if (count[l] > count[best]) {
							best = l;
						}
					}
					m_Labels[(cz * m_CellsY + cy) * m_CellsX + cx] = (byte) best;
				}
			}
		}
	}

	/** Tissue of label a no longer pulls on tissue of label b, nor b on a. */
	public void separateLabels(byte a, byte b) {
		m_Separated.add(((a & 0xff) << 8) | (b & 0xff));
		m_Separated.add(((b & 0xff) << 8) | (a & 0xff));
	}

	boolean separated(int a, int b) {
		return a != b && m_Separated.contains((a << 8) | b);
	}
}
