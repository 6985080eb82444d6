/*
 * Interactive segmentation of one object (a tooth) in the volume. The segmented region is kept as
 * a voxel mask; the user paints into it with a control sphere (draw/erase) and lets it grow from
 * the sphere: a background front adds neighbouring voxels whose values lie close to the values
 * under the sphere, within a growth radius around the current centre (which follows the mouse).
 * The viscosity narrows the accepted value range, so a viscous front grows more carefully.
 */
package torrotor.module;

import java.util.ArrayDeque;
import java.util.BitSet;

import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import ralradex.tools.RxLogWriter;

public class LevelSetSegmentation {

	/** How far (times the control radius) the front may grow from the centre. */
	private static final double GROWTH_RADIUS_FACTOR = 3.0;
	/** Voxels added between two repaints. */
	private static final int REPAINT_STEP = 20000;

	private final short[][] m_Data;
	private final int m_SizeX, m_SizeY, m_SizeZ;
	private final double m_PixelSizeMM;
	private final BitSet m_Inside;
	private double m_Viscosity = 0.5;
	private volatile Vector3f m_Center;
	private volatile boolean m_Running;
	private Thread m_Thread;

	public LevelSetSegmentation(short[][] data, int sizeX, int sizeY, int sizeZ, double pixelSizeMM) {
		m_Data = data;
		m_SizeX = sizeX;
		m_SizeY = sizeY;
		m_SizeZ = sizeZ;
		m_PixelSizeMM = (pixelSizeMM > 0) ? pixelSizeMM : 1.0;
		m_Inside = new BitSet(sizeX * sizeY * sizeZ);
	}

	private int index(int x, int y, int z) {
		return (z * m_SizeY + y) * m_SizeX + x;
	}

	private boolean inVolume(int x, int y, int z) {
		return x >= 0 && y >= 0 && z >= 0 && x < m_SizeX && y < m_SizeY && z < m_SizeZ;
	}

	/** 0 (fluid) to 1 (viscous). */
	public void setViscosity(double viscosity) {
		m_Viscosity = Math.max(0.0, Math.min(1.0, viscosity));
	}

	public boolean isInside(Vector3d p) {
		int x = (int) Math.round(p.x), y = (int) Math.round(p.y), z = (int) Math.round(p.z);
		return inVolume(x, y, z) && m_Inside.get(index(x, y, z));
	}

	/** @return true when nothing is segmented */
	public boolean isEmpty() {
		return m_Inside.isEmpty();
	}

	/** @return the segmented voxels as a volume: 1000 inside, 0 outside */
	public short[][] getMaskVolume() {
		short[][] mask = new short[m_SizeZ][m_SizeX * m_SizeY];
		for (int i = m_Inside.nextSetBit(0); i >= 0; i = m_Inside.nextSetBit(i + 1)) {
			mask[i / (m_SizeX * m_SizeY)][i % (m_SizeX * m_SizeY)] = 1000;
		}
		return mask;
	}

	public void clear() {
		stopSegmentation();
		m_Inside.clear();
	}

	/** Adds the voxels of the sphere (centre in voxels, radius in mm) to the region. */
	public synchronized void drawControlSphere(Vector3f center, double radiusMM) {
		sphere(center, radiusMM, true);
	}

	/** Removes the voxels of the sphere from the region. */
	public synchronized void eraseControlSphere(Vector3f center, double radiusMM) {
		sphere(center, radiusMM, false);
	}

	private void sphere(Vector3f c, double radiusMM, boolean set) {
		double r = radiusMM / m_PixelSizeMM;
		int r0 = (int) Math.ceil(r);
		for (int z = (int) c.z - r0; z <= (int) c.z + r0; z++) {
			for (int y = (int) c.y - r0; y <= (int) c.y + r0; y++) {
				for (int x = (int) c.x - r0; x <= (int) c.x + r0; x++) {
					double dx = x - c.x, dy = y - c.y, dz = z - c.z;
					if (inVolume(x, y, z) && dx * dx + dy * dy + dz * dz <= r * r) {
						m_Inside.set(index(x, y, z), set);
					}
				}
			}
		}
	}

	/** Moves the centre the front grows around (it follows the mouse while the button is down). */
	public void setCenterPos(Vector3f center) {
		m_Center = new Vector3f(center);
	}

	/**
	 * Starts growing the region from the sphere (centre in voxels, radius in mm) in the
	 * background until stopSegmentation; callback is told to repaint as the region grows.
	 */
	public synchronized void startSegmentation(Vector3f center, double radiusMM, LevelSetScreenRepaintCallback callback) {
		stopSegmentation();
		m_Center = new Vector3f(center);
		final double r = radiusMM / m_PixelSizeMM;
		// value range of the seed: mean +- a band that shrinks with the viscosity
		double sum = 0, sum2 = 0;
		int n = 0;
		int r0 = (int) Math.ceil(r);
		for (int z = (int) center.z - r0; z <= (int) center.z + r0; z++) {
			for (int y = (int) center.y - r0; y <= (int) center.y + r0; y++) {
				for (int x = (int) center.x - r0; x <= (int) center.x + r0; x++) {
					if (inVolume(x, y, z)) {
						int v = m_Data[z][y * m_SizeX + x];
						sum += v;
						sum2 += (double) v * v;
						n++;
					}
				}
			}
		}
		if (n == 0) {
			return;
		}
		final double mean = sum / n;
		final double band = Math.max(50.0, 2.5 * Math.sqrt(Math.max(0, sum2 / n - mean * mean))) * (1.0 - 0.7 * m_Viscosity);
		m_Running = true;
		m_Thread = new Thread(() -> grow(r, mean, band, callback), "LevelSetSegmentation");
		m_Thread.setDaemon(true);
		m_Thread.start();
	}

	private void grow(double radius, double mean, double band, LevelSetScreenRepaintCallback callback) {
		ArrayDeque<Integer> front = new ArrayDeque<Integer>();
		synchronized (this) {
			for (int i = m_Inside.nextSetBit(0); i >= 0; i = m_Inside.nextSetBit(i + 1)) {
				front.add(i);
			}
		}
		int added = 0;
		int[][] steps = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };
		try {
			while (m_Running && !front.isEmpty()) {
				int i = front.poll();
				int x = i % m_SizeX, y = (i / m_SizeX) % m_SizeY, z = i / (m_SizeX * m_SizeY);
				Vector3f c = m_Center;
				double maxDist = radius * GROWTH_RADIUS_FACTOR;
				for (int[] s : steps) {
					int nx = x + s[0], ny = y + s[1], nz = z + s[2];
					if (!inVolume(nx, ny, nz)) {
						continue;
					}
					int j = index(nx, ny, nz);
					double dx = nx - c.x, dy = ny - c.y, dz = nz - c.z;
					if (m_Inside.get(j) || dx * dx + dy * dy + dz * dz > maxDist * maxDist
							|| Math.abs(m_Data[nz][ny * m_SizeX + nx] - mean) > band) {
						continue;
					}
					synchronized (this) {
						m_Inside.set(j);
					}
					front.add(j);
					if (++added % REPAINT_STEP == 0 && callback != null) {
						callback.repaintScreen();
					}
				}
			}
		} catch (RuntimeException e) {
			RxLogWriter.LOG.error("LevelSetSegmentation: growing failed", e);
		}
		if (callback != null) {
			callback.repaintScreen();
		}
	}

	/** Stops the growing front (the region grown so far stays). */
	public void stopSegmentation() {
		m_Running = false;
		Thread t = m_Thread;
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		m_Thread = null;
	}
}
