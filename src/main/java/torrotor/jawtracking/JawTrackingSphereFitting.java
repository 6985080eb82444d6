/*
 * Finds the exact centre of a tracking marker ball in the volume: from a start point near the
 * ball it collects the bright (ball) voxels around it, takes the boundary voxels and fits a
 * sphere to them by least squares (Gauss-Newton).
 */
package torrotor.jawtracking;

import java.util.ArrayList;

public class JawTrackingSphereFitting {

	/** Search radius around the start point, mm. */
	private static final double SEARCH_RADIUS_MM = 6.0;

	private final short[][] m_Data;
	private final int m_SizeX, m_SizeY, m_SizeZ;
	private final double m_ResX, m_ResY, m_ResZ;

	public JawTrackingSphereFitting(short[][] data, int sizeX, int sizeY, int sizeZ, double resX, double resY, double resZ) {
		m_Data = data;
		m_SizeX = sizeX;
		m_SizeY = sizeY;
		m_SizeZ = sizeZ;
		m_ResX = resX;
		m_ResY = resY;
		m_ResZ = resZ;
	}

	private int value(int x, int y, int z) {
		return m_Data[z][y * m_SizeX + x];
	}

	/**
	 * @param startPointInMM a point on or near the ball (x, y, z in mm)
	 * @return the fitted centre in mm, or null when no ball was found there
	 */
	public double[] fitSphere(double[] startPointInMM) {
		if (m_Data == null) {
			return null;
		}
		int cx = (int) Math.round(startPointInMM[0] / m_ResX);
		int cy = (int) Math.round(startPointInMM[1] / m_ResY);
		int cz = (int) Math.round(startPointInMM[2] / m_ResZ);
		int rx = (int) Math.ceil(SEARCH_RADIUS_MM / m_ResX), ry = (int) Math.ceil(SEARCH_RADIUS_MM / m_ResY),
				rz = (int) Math.ceil(SEARCH_RADIUS_MM / m_ResZ);
		int x0 = Math.max(cx - rx, 1), x1 = Math.min(cx + rx, m_SizeX - 2);
		int y0 = Math.max(cy - ry, 1), y1 = Math.min(cy + ry, m_SizeY - 2);
		int z0 = Math.max(cz - rz, 1), z1 = Math.min(cz + rz, m_SizeZ - 2);
		if (x0 > x1 || y0 > y1 || z0 > z1) {
			return null;
		}
		// threshold halfway between the brightest and the mean value of the region
		long sum = 0;
		int n = 0, max = Integer.MIN_VALUE;
		for (int z = z0; z <= z1; z++) {
			for (int y = y0; y <= y1; y++) {
				for (int x = x0; x <= x1; x++) {
					int v = value(x, y, z);
					sum += v;
					n++;
					max = Math.max(max, v);
				}
			}
		}
		double threshold = (max + sum / (double) n) / 2.0;
		ArrayList<double[]> boundary = new ArrayList<double[]>();
		for (int z = z0; z <= z1; z++) {
			for (int y = y0; y <= y1; y++) {
				for (int x = x0; x <= x1; x++) {
					if (value(x, y, z) >= threshold && (value(x - 1, y, z) < threshold || value(x + 1, y, z) < threshold
							|| value(x, y - 1, z) < threshold || value(x, y + 1, z) < threshold
							|| value(x, y, z - 1) < threshold || value(x, y, z + 1) < threshold)) {
						boundary.add(new double[] { x * m_ResX, y * m_ResY, z * m_ResZ });
					}
				}
			}
		}
		if (boundary.size() < 10) {
			return null;
		}
		return fit(boundary);
	}

	/** Least squares sphere through the points: centre and radius by Gauss-Newton. */
	private static double[] fit(ArrayList<double[]> pts) {
		double[] c = new double[3];
		for (double[] p : pts) {
			c[0] += p[0];
			c[1] += p[1];
			c[2] += p[2];
		}
		for (int i = 0; i < 3; i++) {
			c[i] /= pts.size();
		}
		for (int iter = 0; iter < 30; iter++) {
			double r = 0;
			for (double[] p : pts) {
				r += dist(p, c);
			}
			r /= pts.size();
			double[][] jtj = new double[3][3];
			double[] jtr = new double[3];
			for (double[] p : pts) {
				double d = dist(p, c);
				if (d < 1e-9) {
					continue;
				}
				double[] j = { (c[0] - p[0]) / d, (c[1] - p[1]) / d, (c[2] - p[2]) / d };
				double res = d - r;
				for (int a = 0; a < 3; a++) {
					jtr[a] += j[a] * res;
					for (int b = 0; b < 3; b++) {
						jtj[a][b] += j[a] * j[b];
					}
				}
			}
			double[] step = solve3(jtj, jtr);
			if (step == null) {
				break;
			}
			for (int i = 0; i < 3; i++) {
				c[i] -= step[i];
			}
			if (Math.abs(step[0]) + Math.abs(step[1]) + Math.abs(step[2]) < 1e-6) {
				break;
			}
		}
		return c;
	}

	private static double dist(double[] p, double[] c) {
		double dx = p[0] - c[0], dy = p[1] - c[1], dz = p[2] - c[2];
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	private static double[] solve3(double[][] a, double[] b) {
		double det = a[0][0] * (a[1][1] * a[2][2] - a[1][2] * a[2][1]) - a[0][1] * (a[1][0] * a[2][2] - a[1][2] * a[2][0])
				+ a[0][2] * (a[1][0] * a[2][1] - a[1][1] * a[2][0]);
		if (Math.abs(det) < 1e-12) {
			return null;
		}
		double[] x = new double[3];
		for (int k = 0; k < 3; k++) {
			double[][] m = { a[0].clone(), a[1].clone(), a[2].clone() };
			for (int i = 0; i < 3; i++) {
				m[i][k] = b[i];
			}
			x[k] = (m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
					+ m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0])) / det;
		}
		return x;
	}
}
