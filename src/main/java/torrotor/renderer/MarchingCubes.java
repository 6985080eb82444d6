/*
 * Marching cubes isosurface extraction from a volume stored as slices (data[z][x + y * sizeX]).
 * The triangle table of the 256 corner configurations is built once from the cube geometry:
 * on every face the crossing edges are paired so that inside corners stay connected, the pairs
 * are chained into loops and each loop is fanned into triangles. Vertices on shared edges are
 * shared, so the result is an indexed, closed mesh in millimetres.
 */
package torrotor.renderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.IntConsumer;

import javax.vecmath.Point3f;

public class MarchingCubes {

	/** Corner offsets: corner i is (i & 1, (i >> 1) & 1, (i >> 2) & 1). */
	private static final int[][] EDGES = new int[12][];
	/** Per configuration the triangles as triples of edge numbers. */
	private static final int[][] TRIANGLES = new int[256][];

	static {
		buildTables();
	}

	private final boolean m_Normals;
	private final IntConsumer m_Progress;
	private float[] m_Vertices = new float[0];
	private int[] m_Indices = new int[0];
	private float[] m_VertexNormals;

	/**
	 * @param normals compute smoothed vertex normals as well
	 * @param progress told the percentage done, or null
	 */
	public MarchingCubes(boolean normals, IntConsumer progress) {
		m_Normals = normals;
		m_Progress = progress;
	}

	/**
	 * Surface at level iso over the whole volume, with cubic voxels of the given size; the
	 * triangles face the side below the level.
	 */
	public void GenerateSurface(short[][] data, short iso, int xs, int ys, int zs, float voxelSize) {
		GenerateSurface(data, iso, xs, ys, zs, 0, xs, 0, ys, 0, zs, voxelSize, voxelSize, voxelSize);
	}

	/**
	 * The same surface as GenerateSurface, with the triangles facing the side above the level,
	 * for data where the object has the higher values.
	 */
	public void GenerateSurface2(short[][] data, short iso, int xs, int ys, int zs, float voxelSize) {
		extract(data, iso, xs, ys, 0, xs, 0, ys, 0, zs, voxelSize, voxelSize, voxelSize, true);
	}

	/**
	 * Surface at level iso within the voxel ranges [x0, x1) x [y0, y1) x [z0, z1), with the
	 * given voxel spacing per axis.
	 */
	public void GenerateSurface(short[][] data, short iso, int xs, int ys, int zs, int x0, int x1, int y0, int y1, int z0,
			int z1, float sx, float sy, float sz) {
		extract(data, iso, xs, ys, x0, x1, y0, y1, z0, Math.min(z1, zs), sx, sy, sz, false);
	}

	public int[] getIndices() {
		return m_Indices;
	}

	public int[] getCopyOfIndices() {
		return Arrays.copyOf(m_Indices, m_Indices.length);
	}

	public float[] getVerticesFloatCopy() {
		return Arrays.copyOf(m_Vertices, m_Vertices.length);
	}

	public Point3f[] getVertices() {
		Point3f[] p = new Point3f[m_Vertices.length / 3];
		for (int i = 0; i < p.length; i++) {
			p[i] = new Point3f(m_Vertices[3 * i], m_Vertices[3 * i + 1], m_Vertices[3 * i + 2]);
		}
		return p;
	}

	/** Smoothed vertex normals (x, y, z per vertex), or null unless asked for. */
	public float[] getNormals() {
		return m_VertexNormals;
	}

	/** Releases the mesh. */
	public void DeleteSurface() {
		m_Vertices = new float[0];
		m_Indices = new int[0];
		m_VertexNormals = null;
	}

	private void extract(short[][] data, short iso, int xs, int ys, int x0, int x1, int y0, int y1, int z0, int z1, float sx, float sy,
			float sz, boolean flip) {
		FloatList verts = new FloatList();
		IntList tris = new IntList();
		x0 = Math.max(0, x0);
		y0 = Math.max(0, y0);
		x1 = Math.min(x1, xs);
		y1 = Math.min(y1, ys);
		int w = x1 - x0, h = y1 - y0;
		if (data == null || w < 2 || h < 2 || z1 - z0 < 2) {
			DeleteSurface();
			return;
		}
		// Vertex numbers of the edges of the current and the next slice: [axis][x + y * w].
		int[][] cur = newEdgeCache(w, h), next = newEdgeCache(w, h);
		int[] zEdges = new int[w * h];
		float[] val = new float[8];
		int[] edgeVertex = new int[12];
		for (int z = z0; z < z1 - 1; z++) {
			Arrays.fill(zEdges, -1);
			for (int y = y0; y < y1 - 1; y++) {
				for (int x = x0; x < x1 - 1; x++) {
					int config = 0;
					for (int c = 0; c < 8; c++) {
						int cx = x + (c & 1), cy = y + ((c >> 1) & 1), cz = z + ((c >> 2) & 1);
						short[] slice = data[cz];
						val[c] = slice == null ? Short.MIN_VALUE : slice[cx + cy * xs];
						if (val[c] < iso) {
							config |= 1 << c;
						}
					}
					int[] tri = TRIANGLES[config];
					if (tri.length == 0) {
						continue;
					}
					for (int e = 0; e < 12; e++) {
						edgeVertex[e] = -1;
					}
					for (int e : tri) {
						if (edgeVertex[e] >= 0) {
							continue;
						}
						int a = EDGES[e][0], b = EDGES[e][1];
						int ax = (a & 1), ay = (a >> 1) & 1, az = (a >> 2) & 1;
						int axis = (b & 1) != ax ? 0 : (((b >> 1) & 1) != ay ? 1 : 2);
						int lx = x - x0 + ax, ly = y - y0 + ay, li = lx + ly * w;
						int[] cache = axis == 2 ? zEdges : (az == 0 ? cur[axis] : next[axis]);
						int v = cache[li];
						if (v < 0) {
							float t = (iso - val[a]) / (val[b] - val[a]);
							float px = x + ax + (axis == 0 ? t : 0), py = y + ay + (axis == 1 ? t : 0), pz = z + az + (axis == 2 ? t : 0);
							v = verts.size() / 3;
							verts.add(px * sx);
							verts.add(py * sy);
							verts.add(pz * sz);
							cache[li] = v;
						}
						edgeVertex[e] = v;
					}
					for (int i = 0; i < tri.length; i += 3) {
						tris.add(edgeVertex[tri[i]]);
						tris.add(edgeVertex[tri[flip ? i + 2 : i + 1]]);
						tris.add(edgeVertex[tri[flip ? i + 1 : i + 2]]);
					}
				}
			}
			int[][] t = cur;
			cur = next;
			next = t;
			for (int[] n : next) {
				Arrays.fill(n, -1);
			}
			if (m_Progress != null) {
				m_Progress.accept((int) (100L * (z - z0 + 1) / (z1 - z0 - 1)));
			}
		}
		m_Vertices = verts.toArray();
		m_Indices = tris.toArray();
		m_VertexNormals = m_Normals ? computeNormals(m_Vertices, m_Indices) : null;
	}

	private static int[][] newEdgeCache(int w, int h) {
		int[][] c = new int[2][w * h];
		for (int[] a : c) {
			Arrays.fill(a, -1);
		}
		return c;
	}

	/** Area weighted vertex normals. */
	private static float[] computeNormals(float[] v, int[] idx) {
		float[] n = new float[v.length];
		for (int i = 0; i < idx.length; i += 3) {
			int a = 3 * idx[i], b = 3 * idx[i + 1], c = 3 * idx[i + 2];
			float ux = v[b] - v[a], uy = v[b + 1] - v[a + 1], uz = v[b + 2] - v[a + 2];
			float wx = v[c] - v[a], wy = v[c + 1] - v[a + 1], wz = v[c + 2] - v[a + 2];
			float nx = uy * wz - uz * wy, ny = uz * wx - ux * wz, nz = ux * wy - uy * wx;
			for (int k : new int[] { a, b, c }) {
				n[k] += nx;
				n[k + 1] += ny;
				n[k + 2] += nz;
			}
		}
		for (int i = 0; i < n.length; i += 3) {
			float len = (float) Math.sqrt(n[i] * n[i] + n[i + 1] * n[i + 1] + n[i + 2] * n[i + 2]);
			if (len > 0) {
				n[i] /= len;
				n[i + 1] /= len;
				n[i + 2] /= len;
			}
		}
		return n;
	}

	// ---- table construction

	private static float[] corner(int c) {
		return new float[] { c & 1, (c >> 1) & 1, (c >> 2) & 1 };
	}

	private static void buildTables() {
		int[][] edgeOf = new int[8][8];
		int n = 0;
		for (int a = 0; a < 8; a++) {
			for (int b = a + 1; b < 8; b++) {
				if (Integer.bitCount(a ^ b) == 1) {
					EDGES[n] = new int[] { a, b };
					edgeOf[a][b] = edgeOf[b][a] = n++;
				}
			}
		}
		// The six faces with their corners in counter-clockwise order seen from outside.
		int[][] faces = new int[6][];
		for (int axis = 0, f = 0; axis < 3; axis++) {
			for (int side = 0; side < 2; side++, f++) {
				int u = (axis + 1) % 3, v = (axis + 2) % 3;
				int[] uv = { 0, 1, 3, 2 };
				int[] face = new int[4];
				for (int k = 0; k < 4; k++) {
					int cu = uv[k] & 1, cv = uv[k] >> 1;
					face[k] = (side << axis) | (cu << u) | (cv << v);
				}
				if (side == 0) {
					face = new int[] { face[0], face[3], face[2], face[1] };
				}
				faces[f] = face;
			}
		}
		for (int config = 0; config < 256; config++) {
			int[] nextEdge = new int[12];
			Arrays.fill(nextEdge, -1);
			for (int[] face : faces) {
				// Crossing edges in order around the face: an exit (inside to outside) is joined
				// to the following entry, which keeps the inside corners connected.
				int exitEdge = -1, first = -1;
				for (int k = 0; k < 8; k++) {
					int a = face[k % 4], b = face[(k + 1) % 4];
					boolean ia = (config >> a & 1) == 1, ib = (config >> b & 1) == 1;
					if (ia && !ib) {
						exitEdge = edgeOf[a][b];
					} else if (!ia && ib && exitEdge >= 0) {
						int e = edgeOf[a][b];
						if (nextEdge[exitEdge] < 0) {
							nextEdge[exitEdge] = e;
						}
						exitEdge = -1;
						if (first < 0) {
							first = e;
						}
					}
				}
			}
			ArrayList<Integer> tri = new ArrayList<Integer>();
			boolean[] used = new boolean[12];
			for (int e = 0; e < 12; e++) {
				if (nextEdge[e] < 0 || used[e]) {
					continue;
				}
				ArrayList<Integer> loop = new ArrayList<Integer>();
				for (int c = e; c >= 0 && !used[c]; c = nextEdge[c]) {
					used[c] = true;
					loop.add(c);
				}
				for (int k = 1; k + 1 < loop.size(); k++) {
					tri.add(loop.get(0));
					tri.add(loop.get(k + 1));
					tri.add(loop.get(k));
				}
			}
			TRIANGLES[config] = tri.stream().mapToInt(Integer::intValue).toArray();
		}
		orientTables();
	}

	/**
	 * Makes the triangles of all configurations face away from the inside corners (the side
	 * below the level), checked on the configuration with corner 0 alone inside.
	 */
	private static void orientTables() {
		int[] t = TRIANGLES[1];
		float[] a = mid(t[0]), b = mid(t[1]), c = mid(t[2]);
		float nx = (b[1] - a[1]) * (c[2] - a[2]) - (b[2] - a[2]) * (c[1] - a[1]);
		float ny = (b[2] - a[2]) * (c[0] - a[0]) - (b[0] - a[0]) * (c[2] - a[2]);
		float nz = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
		// Corner 0 is at the origin, so the normal faces away from it when it points to +1,+1,+1.
		if (nx + ny + nz < 0) {
			for (int[] tri : TRIANGLES) {
				for (int i = 0; i < tri.length; i += 3) {
					int s = tri[i + 1];
					tri[i + 1] = tri[i + 2];
					tri[i + 2] = s;
				}
			}
		}
	}

	private static float[] mid(int e) {
		float[] a = corner(EDGES[e][0]), b = corner(EDGES[e][1]);
		return new float[] { (a[0] + b[0]) / 2, (a[1] + b[1]) / 2, (a[2] + b[2]) / 2 };
	}

	/** Growable float array. */
	private static final class FloatList {
		private float[] m_Data = new float[1 << 12];
		private int m_Size;

		void add(float f) {
			if (m_Size == m_Data.length) {
				m_Data = Arrays.copyOf(m_Data, m_Size * 2);
			}
			m_Data[m_Size++] = f;
		}

		int size() {
			return m_Size;
		}

		float[] toArray() {
			return Arrays.copyOf(m_Data, m_Size);
		}
	}

	/** Growable int array. */
	private static final class IntList {
		private int[] m_Data = new int[1 << 12];
		private int m_Size;

		void add(int i) {
			if (m_Size == m_Data.length) {
				m_Data = Arrays.copyOf(m_Data, m_Size * 2);
			}
			m_Data[m_Size++] = i;
		}

		int[] toArray() {
			return Arrays.copyOf(m_Data, m_Size);
		}
	}
}
