/*
 * Fits one surface model onto another by iterative closest point registration: the points of
 * the moving ("after") model, placed by its transform group, are paired with their nearest points
 * of the fixed ("before") model, the rigid transform that best maps the pairs (Horn's quaternion
 * method) is applied, and this repeats until the mean distance stops improving. The result is
 * written into the moving model's transform group.
 */
package torrotor.icp;

import java.util.HashMap;
import java.util.LinkedList;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;
import torrotor.panoramic.ActionController;

public class InitAndRunICP {

	private static final int MAX_ITERATIONS = 60;
	private static final double TOLERANCE = 1e-6;
	/** Pairs farther apart than this many times the median distance are left out (outliers). */
	private static final double REJECT_FACTOR = 3.0;

	private final Point3d[] m_BeforePoints;
	private final Vector3d[] m_BeforeNormals;
	private final TransformGroup m_BeforeTfxGrp;
	private final Point3d[] m_AfterPoints;
	private final Vector3d[] m_AfterNormals;
	private final TransformGroup m_AfterTfxGrp;
	private ActionController m_ActionController;
	private double m_MeanDistance = Double.NaN;

	/**
	 * @param beforePoints  points of the fixed model, in its own coordinates
	 * @param beforeNormals their normals, or null
	 * @param beforeTfxGrp  transform group placing the fixed model
	 * @param afterPoints   points of the model to move
	 * @param afterNormals  their normals, or null
	 * @param afterTfxGrp   transform group placing the model to move; receives the fit
	 */
	public InitAndRunICP(Point3d[] beforePoints, Vector3d[] beforeNormals, TransformGroup beforeTfxGrp, Point3d[] afterPoints,
			Vector3d[] afterNormals, TransformGroup afterTfxGrp) {
		m_BeforePoints = beforePoints;
		m_BeforeNormals = beforeNormals;
		m_BeforeTfxGrp = beforeTfxGrp;
		m_AfterPoints = afterPoints;
		m_AfterNormals = afterNormals;
		m_AfterTfxGrp = afterTfxGrp;
	}

	/** The controller whose surface models are redrawn after a fit. */
	public void setActionController(ActionController controller) {
		m_ActionController = controller;
	}

	/** @return mean distance of the paired points after the last fit (NaN before) */
	public double getMeanDistance() {
		return m_MeanDistance;
	}

	/**
	 * Fits the "after" model onto the "before" model and stores the result in its transform
	 * group.
	 *
	 * @param updateModels whether the controller's surface models are redrawn afterwards
	 * @return the final transform of the "after" model
	 */
	public Transform3D onFitAfterToBefore(boolean updateModels) {
		Transform3D beforeTfx = new Transform3D();
		if (m_BeforeTfxGrp != null) {
			m_BeforeTfxGrp.getTransform(beforeTfx);
		}
		Transform3D afterTfx = new Transform3D();
		if (m_AfterTfxGrp != null) {
			m_AfterTfxGrp.getTransform(afterTfx);
		}
		if (m_BeforePoints == null || m_AfterPoints == null || m_BeforePoints.length < 3 || m_AfterPoints.length < 3) {
			return afterTfx;
		}
		Point3d[] target = transformed(m_BeforePoints, beforeTfx);
		Point3d[] source = transformed(m_AfterPoints, afterTfx);
		Matrix4d total = fit(source, target);
		Transform3D delta = new Transform3D(total);
		delta.mul(afterTfx);
		if (m_AfterTfxGrp != null) {
			m_AfterTfxGrp.setTransform(delta);
		}
		RxLogWriter.LOG.debug("InitAndRunICP: mean distance after fit " + m_MeanDistance);
		if (updateModels && m_ActionController != null) {
			m_ActionController.updateSurfaceModels();
		}
		return delta;
	}

	private static Point3d[] transformed(Point3d[] pts, Transform3D t) {
		Point3d[] out = new Point3d[pts.length];
		for (int i = 0; i < pts.length; i++) {
			out[i] = new Point3d(pts[i]);
			t.transform(out[i]);
		}
		return out;
	}

	/** @return the rigid transform (world coordinates) that moves source onto target */
	Matrix4d fit(Point3d[] source, Point3d[] target) {
		Matrix4d total = new Matrix4d();
		total.setIdentity();
		NearestGrid grid = new NearestGrid(target);
		Point3d[] moved = new Point3d[source.length];
		for (int i = 0; i < source.length; i++) {
			moved[i] = new Point3d(source[i]);
		}
		double previous = Double.MAX_VALUE;
		for (int iter = 0; iter < MAX_ITERATIONS; iter++) {
			int[] pair = new int[moved.length];
			double[] dist = new double[moved.length];
			for (int i = 0; i < moved.length; i++) {
				pair[i] = grid.nearest(moved[i]);
				dist[i] = moved[i].distance(target[pair[i]]);
			}
			double[] sorted = dist.clone();
			java.util.Arrays.sort(sorted);
			double limit = Math.max(sorted[sorted.length / 2] * REJECT_FACTOR, 1e-9);
			LinkedList<Point3d> src = new LinkedList<Point3d>();
			LinkedList<Point3d> dst = new LinkedList<Point3d>();
			double sum = 0;
			for (int i = 0; i < moved.length; i++) {
				if (dist[i] <= limit) {
					src.add(moved[i]);
					dst.add(target[pair[i]]);
					sum += dist[i];
				}
			}
			if (src.size() < 3) {
				break;
			}
			double mean = sum / src.size();
			m_MeanDistance = mean;
			Matrix4d step = bestRigidTransform(src, dst);
			for (Point3d p : moved) {
				step.transform(p);
			}
			total.mul(step, total);
			if (previous - mean < TOLERANCE) {
				break;
			}
			previous = mean;
		}
		return total;
	}

	/** Horn's closed form: the rotation and translation that best map src onto dst. */
	static Matrix4d bestRigidTransform(LinkedList<Point3d> src, LinkedList<Point3d> dst) {
		Point3d cs = centroid(src);
		Point3d cd = centroid(dst);
		double sxx = 0, sxy = 0, sxz = 0, syx = 0, syy = 0, syz = 0, szx = 0, szy = 0, szz = 0;
		java.util.Iterator<Point3d> id = dst.iterator();
		for (Point3d s : src) {
			Point3d d = id.next();
			double ax = s.x - cs.x, ay = s.y - cs.y, az = s.z - cs.z;
			double bx = d.x - cd.x, by = d.y - cd.y, bz = d.z - cd.z;
			sxx += ax * bx; sxy += ax * by; sxz += ax * bz;
			syx += ay * bx; syy += ay * by; syz += ay * bz;
			szx += az * bx; szy += az * by; szz += az * bz;
		}
		double[][] n = {
				{ sxx + syy + szz, syz - szy, szx - sxz, sxy - syx },
				{ syz - szy, sxx - syy - szz, sxy + syx, szx + sxz },
				{ szx - sxz, sxy + syx, -sxx + syy - szz, syz + szy },
				{ sxy - syx, szx + sxz, syz + szy, -sxx - syy + szz } };
		double[] q = largestEigenvector(n);
		Quat4d quat = new Quat4d(q[1], q[2], q[3], q[0]);
		Matrix3d r = new Matrix3d();
		r.set(quat);
		Vector3d t = new Vector3d(cs);
		r.transform(t);
		t.negate();
		t.add(cd);
		return new Matrix4d(r, t, 1.0);
	}

	private static Point3d centroid(LinkedList<Point3d> pts) {
		Point3d c = new Point3d();
		for (Point3d p : pts) {
			c.add(p);
		}
		c.scale(1.0 / pts.size());
		return c;
	}

	/** Eigenvector of the largest eigenvalue of a symmetric 4x4 matrix (Jacobi rotations). */
	private static double[] largestEigenvector(double[][] m) {
		double[][] a = new double[4][4];
		double[][] v = new double[4][4];
		for (int i = 0; i < 4; i++) {
			a[i] = m[i].clone();
			v[i][i] = 1;
		}
		for (int sweep = 0; sweep < 50; sweep++) {
			double off = 0;
			for (int p = 0; p < 4; p++) {
				for (int q = p + 1; q < 4; q++) {
					off += a[p][q] * a[p][q];
				}
			}
			if (off < 1e-20) {
				break;
			}
			for (int p = 0; p < 4; p++) {
				for (int q = p + 1; q < 4; q++) {
					if (Math.abs(a[p][q]) < 1e-30) {
						continue;
					}
					double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
					double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
					if (theta == 0) {
						t = 1;
					}
					double c = 1 / Math.sqrt(t * t + 1), s = t * c;
					for (int k = 0; k < 4; k++) {
						double akp = a[k][p], akq = a[k][q];
						a[k][p] = c * akp - s * akq;
						a[k][q] = s * akp + c * akq;
					}
					for (int k = 0; k < 4; k++) {
						double apk = a[p][k], aqk = a[q][k];
						a[p][k] = c * apk - s * aqk;
						a[q][k] = s * apk + c * aqk;
					}
					for (int k = 0; k < 4; k++) {
						double vkp = v[k][p], vkq = v[k][q];
						v[k][p] = c * vkp - s * vkq;
						v[k][q] = s * vkp + c * vkq;
					}
				}
			}
		}
		int best = 0;
		for (int i = 1; i < 4; i++) {
			if (a[i][i] > a[best][best]) {
				best = i;
			}
		}
		return new double[] { v[0][best], v[1][best], v[2][best], v[3][best] };
	}

	/** Nearest neighbour search over a uniform grid of cells. */
	private static final class NearestGrid {
		private final Point3d[] m_Points;
		private final HashMap<Long, int[]> m_Cells = new HashMap<Long, int[]>();
		private final double m_Cell;
		private final Point3d m_Min = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);

		NearestGrid(Point3d[] pts) {
			m_Points = pts;
			Point3d max = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
			for (Point3d p : pts) {
				m_Min.set(Math.min(m_Min.x, p.x), Math.min(m_Min.y, p.y), Math.min(m_Min.z, p.z));
				max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
			}
			double vol = Math.max((max.x - m_Min.x) * (max.y - m_Min.y) * (max.z - m_Min.z), 1e-9);
			m_Cell = Math.max(Math.cbrt(vol / Math.max(pts.length / 4.0, 1)), 1e-6);
			HashMap<Long, LinkedList<Integer>> cells = new HashMap<Long, LinkedList<Integer>>();
			for (int i = 0; i < pts.length; i++) {
				cells.computeIfAbsent(key(cell(pts[i].x - m_Min.x), cell(pts[i].y - m_Min.y), cell(pts[i].z - m_Min.z)),
						k -> new LinkedList<Integer>()).add(i);
			}
			for (java.util.Map.Entry<Long, LinkedList<Integer>> e : cells.entrySet()) {
				m_Cells.put(e.getKey(), e.getValue().stream().mapToInt(Integer::intValue).toArray());
			}
		}

		private int cell(double d) {
			return (int) Math.floor(d / m_Cell);
		}

		private static long key(int x, int y, int z) {
			return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
		}

		int nearest(Point3d p) {
			int cx = cell(p.x - m_Min.x), cy = cell(p.y - m_Min.y), cz = cell(p.z - m_Min.z);
			int best = -1;
			double bestD = Double.MAX_VALUE;
			int r = 0;
			for (; r <= 3; r++) {
				for (int x = cx - r; x <= cx + r; x++) {
					for (int y = cy - r; y <= cy + r; y++) {
						for (int z = cz - r; z <= cz + r; z++) {
							if (Math.max(Math.abs(x - cx), Math.max(Math.abs(y - cy), Math.abs(z - cz))) != r) {
								continue;
							}
							int[] idx = m_Cells.get(key(x, y, z));
							if (idx == null) {
								continue;
							}
							for (int i : idx) {
								double d = p.distanceSquared(m_Points[i]);
								if (d < bestD) {
									bestD = d;
									best = i;
								}
							}
						}
					}
				}
				// every point of ring r+1 is at least r*cell away
				if (best >= 0 && Math.sqrt(bestD) <= r * m_Cell) {
					break;
				}
			}
			if (best < 0 || Math.sqrt(bestD) > Math.min(r, 3) * m_Cell) {
				// far from the fixed points: search them all
				for (int i = 0; i < m_Points.length; i++) {
					double d = p.distanceSquared(m_Points[i]);
					if (d < bestD) {
						bestD = d;
						best = i;
					}
				}
			}
			return best;
		}
	}
}
