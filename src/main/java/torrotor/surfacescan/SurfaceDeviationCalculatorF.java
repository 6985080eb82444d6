/*
 * Deviation of one surface from another (float meshes): for every vertex of the "after" surface P
 * the distance to the nearest vertex of the "before" surface X, signed by the normal of P (outside
 * positive). The nearest vertices are found in a uniform grid over X. The deviations are turned
 * into colours with a blue - green - red scale whose vertical palette image is offered for the
 * legend of a view.
 */
package torrotor.surfacescan;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import ralradex.tools.RxLogWriter;

import sellemex.types.SurfaceModel;

public class SurfaceDeviationCalculatorF {

	/** Colours of the scale from the most negative to the most positive deviation. */
	private static final Color[] SCALE = { new Color(0, 0, 255), new Color(0, 200, 255), new Color(0, 220, 0), new Color(255, 230, 0),
			new Color(255, 0, 0) };

	/** Signed deviation of each vertex of P (mm); NaN where P has no vertex. */
	private final float[] m_Deviations;

	/**
	 * @param smP   the surface whose deviation is wanted (gives the normals)
	 * @param p     its vertices, already placed in the common coordinates
	 * @param smX   the reference surface
	 * @param x     its vertices, placed in the same coordinates
	 * @param timer start of the computation (System.currentTimeMillis), for the log
	 */
	public SurfaceDeviationCalculatorF(SurfaceModel smP, Point3f[] p, SurfaceModel smX, Point3f[] x, long timer) {
		if (p == null || x == null) {
			throw new IllegalArgumentException("SurfaceDeviationCalculatorF: missing vertices");
		}
		Vector3f[] normals = smP != null ? smP.getNormals() : null;
		Grid grid = new Grid(x);
		m_Deviations = new float[p.length];
		Vector3f d = new Vector3f();
		for (int i = 0; i < p.length; i++) {
			if (p[i] == null) {
				m_Deviations[i] = Float.NaN;
				continue;
			}
			Point3f nearest = grid.nearest(p[i]);
			if (nearest == null) {
				m_Deviations[i] = Float.NaN;
				continue;
			}
			d.sub(p[i], nearest);
			float dist = d.length();
			if (normals != null && i < normals.length && normals[i] != null && d.dot(normals[i]) < 0) {
				dist = -dist;
			}
			m_Deviations[i] = dist;
		}
		RxLogWriter.LOG.debug("SurfaceDeviationCalculatorF: " + p.length + " vertices in " + (System.currentTimeMillis() - timer) + " ms");
	}

	/** @return the signed deviation of each vertex of P, mm (NaN where unknown) */
	public float[] getDeviations() {
		return m_Deviations;
	}

	/**
	 * Colours the deviations: |d| <= minDeviation is the middle colour (green), |d| >= maxDeviation
	 * the end colour (red outside, blue inside), in between interpolated.
	 *
	 * @param vertexMask the vertices to colour, or null for all; the others get null
	 * @return one colour per vertex of P
	 */
	public Color3f[] getBeforeAfterColorArray(double minDeviation, double maxDeviation, boolean[] vertexMask) {
		Color3f[] colors = new Color3f[m_Deviations.length];
		double range = Math.max(maxDeviation - minDeviation, 1e-9);
		for (int i = 0; i < m_Deviations.length; i++) {
			if (Float.isNaN(m_Deviations[i]) || (vertexMask != null && (i >= vertexMask.length || !vertexMask[i]))) {
				continue;
			}
			double a = Math.abs(m_Deviations[i]);
			double t = a <= minDeviation ? 0.0 : Math.min(1.0, (a - minDeviation) / range);
			// 0..1 on the scale: 0.5 is no deviation, 0 the most inside, 1 the most outside
			double s = 0.5 + Math.signum(m_Deviations[i]) * t * 0.5;
			colors[i] = new Color3f(scaleColor(s));
		}
		return colors;
	}

	private static Color scaleColor(double s) {
		double pos = Math.max(0.0, Math.min(1.0, s)) * (SCALE.length - 1);
		int i = Math.min((int) pos, SCALE.length - 2);
		double f = pos - i;
		Color a = SCALE[i], b = SCALE[i + 1];
		return new Color((int) (a.getRed() + f * (b.getRed() - a.getRed())), (int) (a.getGreen() + f * (b.getGreen() - a.getGreen())),
				(int) (a.getBlue() + f * (b.getBlue() - a.getBlue())));
	}

	/** @return the colour scale as a vertical palette, the most outside (red) on top */
	public static BufferedImage getVerticalDeviationColorMapBeforeAfter() {
		int w = 16, h = 256;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			int rgb = scaleColor(1.0 - y / (double) (h - 1)).getRGB();
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		return img;
	}

	/** Uniform grid of points for nearest neighbour look-ups. */
	static final class Grid {
		private final HashMap<Long, ArrayList<Point3f>> m_Cells = new HashMap<Long, ArrayList<Point3f>>();
		private final float m_Cell;
		private final int m_MaxRing;

		Grid(Point3f[] points) {
			float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
			float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
			int n = 0;
			for (Point3f q : points) {
				if (q == null) {
					continue;
				}
				n++;
				minX = Math.min(minX, q.x);
				minY = Math.min(minY, q.y);
				minZ = Math.min(minZ, q.z);
				maxX = Math.max(maxX, q.x);
				maxY = Math.max(maxY, q.y);
				maxZ = Math.max(maxZ, q.z);
			}
			float extent = n > 0 ? Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ)) : 1f;
			// about 8 points per occupied cell on a surface
			m_Cell = Math.max(extent / (float) Math.max(1.0, Math.sqrt(n / 8.0)), 1e-3f);
			m_MaxRing = (int) Math.ceil(extent / m_Cell) + 1;
			for (Point3f q : points) {
				if (q != null) {
					ArrayList<Point3f> cell = m_Cells.get(key(q.x, q.y, q.z));
					if (cell == null) {
						cell = new ArrayList<Point3f>();
						m_Cells.put(key(q.x, q.y, q.z), cell);
					}
					cell.add(q);
				}
			}
		}

		private int index(float v) {
			return (int) Math.floor(v / m_Cell);
		}

		private long key(int i, int j, int k) {
			return ((long) (i & 0x1FFFFF) << 42) | ((long) (j & 0x1FFFFF) << 21) | (k & 0x1FFFFF);
		}

		private long key(float x, float y, float z) {
			return key(index(x), index(y), index(z));
		}

		/** Searches rings of cells around q until no closer point can be found. */
		Point3f nearest(Point3f q) {
			int ci = index(q.x), cj = index(q.y), ck = index(q.z);
			Point3f best = null;
			float bestD = Float.MAX_VALUE;
			for (int r = 0; r <= m_MaxRing; r++) {
				for (int i = ci - r; i <= ci + r; i++) {
					for (int j = cj - r; j <= cj + r; j++) {
						for (int k = ck - r; k <= ck + r; k++) {
							if (Math.max(Math.abs(i - ci), Math.max(Math.abs(j - cj), Math.abs(k - ck))) != r) {
								continue;
							}
							ArrayList<Point3f> cell = m_Cells.get(key(i, j, k));
							if (cell == null) {
								continue;
							}
							for (Point3f c : cell) {
								float d = c.distanceSquared(q);
								if (d < bestD) {
									bestD = d;
									best = c;
								}
							}
						}
					}
				}
				// every point outside the searched rings is at least r * cell away
				if (best != null && Math.sqrt(bestD) <= r * m_Cell) {
					break;
				}
			}
			return best;
		}
	}
}
