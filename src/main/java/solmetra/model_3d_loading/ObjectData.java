/*
 * The mesh of a loaded 3D model as flat arrays: vertex positions (x, y, z), normals, vertex colours
 * and texture coordinates (u, v), the vertex indices of the primitives, the mesh topology and the
 * encoded texture image (null when there is none). Arrays that the model does not have are null.
 */
package solmetra.model_3d_loading;

public class ObjectData {

	private final float[] m_Vertices;
	private final float[] m_Normals;
	private final float[] m_Colors;
	private final float[] m_TexCoords;
	private final int[] m_Indices;
	private final int m_Topology;
	private final byte[] m_TextureImage;

	public ObjectData(float[] vertices, float[] normals, float[] colors, float[] texCoords, int[] indices, int topology,
			byte[] textureImage) {
		m_Vertices = vertices;
		m_Normals = normals;
		m_Colors = colors;
		m_TexCoords = texCoords;
		m_Indices = indices;
		m_Topology = topology;
		m_TextureImage = textureImage;
	}

	public float[] getVertices() {
		return m_Vertices;
	}

	public float[] getNormals() {
		return m_Normals;
	}

	public float[] getColors() {
		return m_Colors;
	}

	public float[] getTexCoords() {
		return m_TexCoords;
	}

	public int[] getIndices() {
		return m_Indices;
	}

	public int getTopology() {
		return m_Topology;
	}

	public byte[] getTextureImage() {
		return m_TextureImage;
	}
}
