/*
 * Clips line segments against an axis-aligned box (Liang-Barsky), e.g. a row of a slice against
 * the volume.
 */
package torrotor.ui;

import sellemex.math.RxVector3;

public class Clip3D {

	private final double m_XMin, m_XMax, m_YMin, m_YMax, m_ZMin, m_ZMax;

	public Clip3D(double xMin, double xMax, double yMin, double yMax, double zMin, double zMax) {
		m_XMin = xMin;
		m_XMax = xMax;
		m_YMin = yMin;
		m_YMax = yMax;
		m_ZMin = zMin;
		m_ZMax = zMax;
	}

	/** @return the part of the segment p0-p1 inside the box as {start, end}, or null if none */
	public RxVector3[] clip(RxVector3 p0, RxVector3 p1) {
		double[] t = { 0.0, 1.0 };
		double dx = p1.x - p0.x, dy = p1.y - p0.y, dz = p1.z - p0.z;
		if (!clipT(-dx, p0.x - m_XMin, t) || !clipT(dx, m_XMax - p0.x, t) || !clipT(-dy, p0.y - m_YMin, t)
				|| !clipT(dy, m_YMax - p0.y, t) || !clipT(-dz, p0.z - m_ZMin, t) || !clipT(dz, m_ZMax - p0.z, t)) {
			return null;
		}
		return new RxVector3[] { new RxVector3(p0.x + t[0] * dx, p0.y + t[0] * dy, p0.z + t[0] * dz),
				new RxVector3(p0.x + t[1] * dx, p0.y + t[1] * dy, p0.z + t[1] * dz) };
	}

	private static boolean clipT(double p, double q, double[] t) {
		if (p == 0) {
			return q >= 0;
		}
		double r = q / p;
		if (p < 0) {
			if (r > t[1]) {
				return false;
			}
			if (r > t[0]) {
				t[0] = r;
			}
		} else {
			if (r < t[0]) {
				return false;
			}
			if (r < t[1]) {
				t[1] = r;
			}
		}
		return true;
	}
}
