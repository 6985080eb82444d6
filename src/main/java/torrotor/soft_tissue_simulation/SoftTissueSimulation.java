/*
 * Soft tissue simulation after a surgery plan: the cells of the moved and fixed bone labels are
 * displaced by their labels' transformations, and the displacement of the soft tissue cells in
 * between follows as a smooth (harmonic) field, relaxed by Jacobi iterations in updateSimulation.
 * transformMesh moves surface vertices (mm) by the field, interpolated trilinearly.
 */
package torrotor.soft_tissue_simulation;

import java.util.HashMap;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public class SoftTissueSimulation {

	private static final int ITERATIONS_PER_UPDATE = 50;

	private SoftTissueSimulationVolume m_Volume;
	/** Displacement per cell, x, y, z in mm. */
	private float[] m_Displacement;
	private final HashMap<Integer, Matrix4d> m_Transformations = new HashMap<Integer, Matrix4d>();

	public SoftTissueSimulation(SoftTissueSimulationVolume volume) {
		m_Volume = volume;
		m_Displacement = new float[volume.m_Labels.length * 3];
	}

	/** @return true: the simulation runs in Java and needs no further component */
	public static boolean isInstalled() {
		return true;
	}

	/** Cells of label move with m (mm coordinates); the identity keeps them in place. */
	public void setLabelTransformation(byte label, Matrix4d m) {
		m_Transformations.put(label & 0xff, new Matrix4d(m));
		SoftTissueSimulationVolume v = m_Volume;
		float h = v.m_CellSize;
		for (int i = 0; i < v.m_Labels.length; i++) {
			if ((v.m_Labels[i] & 0xff) == (label & 0xff)) {
				int x = i % v.m_CellsX, y = (i / v.m_CellsX) % v.m_CellsY, z = i / (v.m_CellsX * v.m_CellsY);
				Point3d p = new Point3d((x + 0.5) * h, (y + 0.5) * h, (z + 0.5) * h);
				Point3d q = new Point3d(p);
				m.transform(q);
				m_Displacement[i * 3] = (float) (q.x - p.x);
				m_Displacement[i * 3 + 1] = (float) (q.y - p.y);
				m_Displacement[i * 3 + 2] = (float) (q.z - p.z);
			}
		}
	}

	/** Relaxes the displacement of the free tissue cells a number of steps further. */
	public void updateSimulation() {
		SoftTissueSimulationVolume v = m_Volume;
		int nx = v.m_CellsX, ny = v.m_CellsY, nz = v.m_CellsZ;
		int[] offsets = { 1, -1, nx, -nx, nx * ny, -nx * ny };
		float[] next = m_Displacement.clone();
		for (int it = 0; it < ITERATIONS_PER_UPDATE; it++) {
			for (int i = 0; i < v.m_Labels.length; i++) {
				int label = v.m_Labels[i] & 0xff;
				if (label == 0 || m_Transformations.containsKey(label)) {
					continue;
				}
				int x = i % nx, y = (i / nx) % ny, z = i / (nx * ny);
				float sx = 0, sy = 0, sz = 0;
				int n = 0;
				for (int k = 0; k < 6; k++) {
					if ((k == 0 && x == nx - 1) || (k == 1 && x == 0) || (k == 2 && y == ny - 1) || (k == 3 && y == 0)
							|| (k == 4 && z == nz - 1) || (k == 5 && z == 0)) {
						continue;
					}
					int j = i + offsets[k];
					int other = v.m_Labels[j] & 0xff;
					if (other == 0 || v.separated(label, other)) {
						continue;
					}
					sx += m_Displacement[j * 3];
					sy += m_Displacement[j * 3 + 1];
					sz += m_Displacement[j * 3 + 2];
					n++;
				}
				if (n > 0) {
					next[i * 3] = sx / n;
					next[i * 3 + 1] = sy / n;
					next[i * 3 + 2] = sz / n;
				}
			}
			float[] t = m_Displacement;
			m_Displacement = next;
			next = t;
			System.arraycopy(m_Displacement, 0, next, 0, next.length);
		}
	}

	/**
	 * Moves the vertices (x, y, z per vertex, mm) by the simulated displacement.
	 *
	 * @param verticesOut receives the moved vertices
	 * @param distancesOut receives the length of each vertex's move
	 */
	public void transformMesh(float[] verticesIn, int[] indices, float[] verticesOut, float[] distancesOut) {
		float[] d = new float[3];
		for (int i = 0; i + 2 < verticesIn.length; i += 3) {
			displacementAt(verticesIn[i], verticesIn[i + 1], verticesIn[i + 2], d);
			verticesOut[i] = verticesIn[i] + d[0];
			verticesOut[i + 1] = verticesIn[i + 1] + d[1];
			verticesOut[i + 2] = verticesIn[i + 2] + d[2];
			if (distancesOut != null && i / 3 < distancesOut.length) {
				distancesOut[i / 3] = (float) Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
			}
		}
	}

	private void displacementAt(float px, float py, float pz, float[] out) {
		SoftTissueSimulationVolume v = m_Volume;
		float h = v.m_CellSize;
		float fx = clamp(px / h - 0.5f, v.m_CellsX), fy = clamp(py / h - 0.5f, v.m_CellsY), fz = clamp(pz / h - 0.5f, v.m_CellsZ);
		int x0 = (int) fx, y0 = (int) fy, z0 = (int) fz;
		int x1 = Math.min(x0 + 1, v.m_CellsX - 1), y1 = Math.min(y0 + 1, v.m_CellsY - 1), z1 = Math.min(z0 + 1, v.m_CellsZ - 1);
		float ax = fx - x0, ay = fy - y0, az = fz - z0;
		for (int c = 0; c < 3; c++) {
			float c00 = lerp(cell(x0, y0, z0, c), cell(x1, y0, z0, c), ax);
			float c10 = lerp(cell(x0, y1, z0, c), cell(x1, y1, z0, c), ax);
			float c01 = lerp(cell(x0, y0, z1, c), cell(x1, y0, z1, c), ax);
			float c11 = lerp(cell(x0, y1, z1, c), cell(x1, y1, z1, c), ax);
			out[c] = lerp(lerp(c00, c10, ay), lerp(c01, c11, ay), az);
		}
	}

	private float cell(int x, int y, int z, int c) {
		return m_Displacement[((z * m_Volume.m_CellsY + y) * m_Volume.m_CellsX + x) * 3 + c];
	}

	private static float clamp(float f, int n) {
		return Math.max(0f, Math.min(f, n - 1));
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	/** Frees the simulation data. */
	public void release() {
		m_Displacement = new float[0];
		m_Transformations.clear();
	}
}
