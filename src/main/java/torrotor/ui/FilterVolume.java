/*
 * Noise filter of the 3D rendering. segmentThread sorts the voxels of the volume into air, soft
 * tissue and bone by two thresholds found from the histogram (three-class Otsu), then flattens
 * the noise of the chosen classes: air voxels go to the mean air level (fully or half way), soft
 * tissue voxels to the mean of their neighbourhood, or air and soft tissue are removed. The
 * difference between each voxel and its filtered value is kept in offsets, which the renderer
 * subtracts when it builds its smoothed volume; the smoothing of the 3D view is then switched on.
 */
package torrotor.ui;

import java.awt.Cursor;
import java.awt.Frame;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import torrotor.module.ImageController;
import torrotor.renderer.RayTracerData;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

public class FilterVolume
{
	/** Voxel minus filtered value, [z][y * sizeX + x]; null while no filter was run. */
	public static volatile short[][] offsets;

	public static final int REMOVE_AIR_NOISE = 0;
	public static final int REMOVE_HALF_AIR_NOISE = 1;
	public static final int REMOVE_SOFT_TISSUE_NOISE = 2;
	public static final int REMOVE_AIR_AND_SOFT_TISSUE_NOISE = 3;
	public static final int REMOVE_AIR_AND_SOFT_TISSUE = 4;

	private static final int LEVELS = 4096;

	private final VoxelCubeUI m_UI;
	private final ImageController m_ImageController;
	private final Frame m_Owner;

	public FilterVolume(VoxelCubeUI ui, ImageController imageController, Frame owner)
	{
		m_UI = ui;
		m_ImageController = imageController;
		m_Owner = owner;
	}

	/**
	 * The two thresholds that split the histogram into three classes with the largest
	 * between-class variance.
	 */
	static int[] otsu3(long[] hist)
	{
		int n = hist.length;
		double[] p = new double[n + 1], m = new double[n + 1];
		for (int i = 0; i < n; i++)
		{
			p[i + 1] = p[i] + hist[i];
			m[i + 1] = m[i] + (double) i * hist[i];
		}
		double total = p[n], mean = m[n] / Math.max(1, total);
		double best = -1;
		int[] t = { n / 3, 2 * n / 3 };
		// A coarse step keeps the search fast; the thresholds need no single-level precision.
		for (int a = 8; a < n - 16; a += 8)
			for (int b = a + 8; b < n - 8; b += 8)
			{
				double w0 = p[a], w1 = p[b] - p[a], w2 = total - p[b];
				if (w0 == 0 || w1 == 0 || w2 == 0)
					continue;
				double m0 = m[a] / w0 - mean, m1 = (m[b] - m[a]) / w1 - mean, m2 = (m[n] - m[b]) / w2 - mean;
				double v = w0 * m0 * m0 + w1 * m1 * m1 + w2 * m2 * m2;
				if (v > best)
				{
					best = v;
					t[0] = a;
					t[1] = b;
				}
			}
		return t;
	}

	/** Computes the filtered volume for the selection and returns the offsets to it. */
	static short[][] computeOffsets(short[][] data, int sx, int sy, int selection)
	{
		int sz = data.length;
		long[] hist = new long[LEVELS];
		for (short[] slice : data)
			for (short v : slice)
				hist[Math.max(0, Math.min(LEVELS - 1, v))]++;
		int[] t = otsu3(hist);
		long airSum = 0, airCnt = 0;
		for (int i = 0; i < t[0]; i++)
		{
			airSum += (long) i * hist[i];
			airCnt += hist[i];
		}
		int airMean = (int) (airSum / Math.max(1, airCnt));
		short[][] off = new short[sz][];
		for (int z = 0; z < sz; z++)
		{
			short[] s = data[z];
			short[] o = new short[s.length];
			for (int y = 0; y < sy; y++)
			{
				for (int x = 0; x < sx; x++)
				{
					int i = y * sx + x;
					int v = s[i];
					int f = v;
					boolean air = v < t[0], soft = !air && v < t[1];
					if (selection == REMOVE_AIR_AND_SOFT_TISSUE)
					{
						if (air || soft)
							f = 0;
					}
					else if (air && selection != REMOVE_SOFT_TISSUE_NOISE)
					{
						f = selection == REMOVE_HALF_AIR_NOISE ? (v + airMean) / 2 : airMean;
					}
					else if (soft && (selection == REMOVE_SOFT_TISSUE_NOISE || selection == REMOVE_AIR_AND_SOFT_TISSUE_NOISE))
					{
						f = neighbourhoodMean(data, sx, sy, x, y, z);
					}
					o[i] = (short) (v - f);
				}
			}
			off[z] = o;
		}
		return off;
	}

	/** Mean of the voxel and its six face neighbours that lie inside the volume. */
	static int neighbourhoodMean(short[][] data, int sx, int sy, int x, int y, int z)
	{
		int i = y * sx + x, sum = data[z][i], cnt = 1;
		if (x > 0) { sum += data[z][i - 1]; cnt++; }
		if (x < sx - 1) { sum += data[z][i + 1]; cnt++; }
		if (y > 0) { sum += data[z][i - sx]; cnt++; }
		if (y < sy - 1) { sum += data[z][i + sx]; cnt++; }
		if (z > 0) { sum += data[z - 1][i]; cnt++; }
		if (z < data.length - 1) { sum += data[z + 1][i]; cnt++; }
		return sum / cnt;
	}

	/**
	 * Runs the filter chosen in the noise dialog (REMOVE_AIR_NOISE ... REMOVE_AIR_AND_SOFT_TISSUE)
	 * on the volume shown and lets the 3D view show the filtered volume. Meant for a worker
	 * thread; the UI counts as busy meanwhile.
	 */
	public void segmentThread(int selection)
	{
		VoxelCube cube = m_ImageController.getVoxelCube(0);
		if (cube == null || cube.getData() == null)
			return;
		m_UI.m_FilteringVolume = true;
		SwingUtilities.invokeLater(() -> m_UI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)));
		try
		{
			offsets = computeOffsets(cube.getData(), cube.getSizeX(), cube.getSizeY(), selection);
			SwingUtilities.invokeLater(() -> {
				RendererPanelRT renderer = m_UI.getRenderingPanel();
				RayTracerData rd = renderer != null ? renderer.getRayTracingPanel().getRayTracerData() : null;
				// The offsets fit only a renderer that holds the volume at full size.
				if (rd != null && rd.m_VoxelsX == cube.getSizeX() && rd.m_VoxelsY == cube.getSizeY() && rd.m_VoxelsZ == cube.getSizeZ())
				{
					// The renderer builds its smoothed volume again, now from the offsets.
					renderer.setSmoothing(false);
					rd.clearSmoothedData();
					renderer.setSmoothing(true);
				}
			});
		}
		catch (Throwable e)
		{
			RxLogWriter.LOG.error("FilterVolume: filtering failed", e);
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_Owner, e.toString(), ResImg3D.L_3D_NOISE_FILTER,
					JOptionPane.ERROR_MESSAGE));
		}
		finally
		{
			m_UI.m_FilteringVolume = false;
			SwingUtilities.invokeLater(() -> m_UI.setCursor(Cursor.getDefaultCursor()));
		}
	}
}
