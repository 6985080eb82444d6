/*
 * Smooth per-vertex normals of indexed triangle meshes: each vertex gets the sum of the normals of
 * the triangles around it, weighted by their area, normalized. Works on plain float arrays
 * (x, y, z per vertex; three indices per triangle) and on Java 3D GeometryInfo objects.
 */
package sellemex.tools;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import com.sun.j3d.utils.geometry.GeometryInfo;

public class RxNormalGenerator {

	private RxNormalGenerator() {
	}

	/**
	 * @param vertices x, y, z of each vertex
	 * @param indices three vertex indices per triangle
	 * @return x, y, z of the normal of each vertex
	 */
	public static float[] generateNormals(float[] vertices, int[] indices) {
		float[] n = new float[vertices.length];
		for (int t = 0; t + 2 < indices.length; t += 3) {
			int a = indices[t] * 3, b = indices[t + 1] * 3, c = indices[t + 2] * 3;
			float ux = vertices[b] - vertices[a], uy = vertices[b + 1] - vertices[a + 1], uz = vertices[b + 2] - vertices[a + 2];
			float vx = vertices[c] - vertices[a], vy = vertices[c + 1] - vertices[a + 1], vz = vertices[c + 2] - vertices[a + 2];
			// the cross product's length is twice the area, which weights the sum
			float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
			for (int v : new int[] { a, b, c }) {
				n[v] += nx;
				n[v + 1] += ny;
				n[v + 2] += nz;
			}
		}
		for (int i = 0; i + 2 < n.length; i += 3) {
			float len = (float) Math.sqrt(n[i] * n[i] + n[i + 1] * n[i + 1] + n[i + 2] * n[i + 2]);
			if (len > 0) {
				n[i] /= len;
				n[i + 1] /= len;
				n[i + 2] /= len;
			}
		}
		return n;
	}

	/** The same as generateNormals, with the arguments the other way round. */
	public static float[] createNormals(int[] indices, float[] vertices) {
		return generateNormals(vertices, indices);
	}

	/** Sets smooth normals (indexed like the coordinates) on an indexed geometry. */
	public static void generateNormals(GeometryInfo gi) {
		if (gi.getCoordinateIndices() == null)
			gi.indexify();
		Point3f[] coords = gi.getCoordinates();
		int[] indices = gi.getCoordinateIndices();
		float[] n = generateNormals(RxMeshTools.convertPoint3fToFloatArray(coords), indices);
		Vector3f[] normals = new Vector3f[coords.length];
		for (int i = 0; i < normals.length; i++)
			normals[i] = new Vector3f(n[i * 3], n[i * 3 + 1], n[i * 3 + 2]);
		gi.setNormals(normals);
		gi.setNormalIndices(indices.clone());
	}
}
