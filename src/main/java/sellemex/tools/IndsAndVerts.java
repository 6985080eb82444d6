/*
 * A triangle mesh as its index array and vertex array, for collecting several meshes that are
 * written out together.
 */
package sellemex.tools;

import javax.vecmath.Point3f;

public class IndsAndVerts {

	private final int[] m_Indices;
	private final Point3f[] m_Vertices;

	/**
	 * @param indices three vertex indices per triangle
	 * @param vertices the vertices
	 */
	public IndsAndVerts(int[] indices, Point3f[] vertices) {
		m_Indices = indices;
		m_Vertices = vertices;
	}

	public int[] getIndices() {
		return m_Indices;
	}

	public Point3f[] getVertices() {
		return m_Vertices;
	}
}
