/*
 * Writes a surface model (scan) as a binary little-endian PLY file: the vertices with their
 * normals and colours when the model has them, the triangles, and for a textured model the
 * texture coordinates of each triangle corner, with the texture image written as a PNG beside the
 * PLY file and named in it.
 */
package sellemex.tools;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import ralradex.tools.FileTools;

import sellemex.types.CSurfaceOverlay;

public class PLYObjectJ3D {

	private float[] m_Vertices;
	private float[] m_Normals;
	private float[] m_Colors;
	private int[] m_Indices;
	private float[] m_TexCoords;
	private byte[] m_TextureImage;
	private String m_TextureFilename;

	/** @param name file name of the texture image written beside the PLY file */
	public void setTextureFilename(String name) {
		m_TextureFilename = name;
	}

	/** Takes the mesh, colours and texture of the surface model. */
	public void load(CSurfaceOverlay cso) {
		m_Vertices = cso.getVerticesF();
		m_Indices = cso.getAllIndices();
		m_Normals = cso.getNormalsF();
		m_Colors = cso.getSurfaceColorsF();
		m_TexCoords = cso.getTexCoordsF();
		m_TextureImage = cso.getTextureImage();
	}

	/** Writes the surface model (with its colours) as a PLY file. */
	public static void writeSurfaceScanAsPLY(CSurfaceOverlay cso, File file) throws IOException {
		PLYObjectJ3D ply = new PLYObjectJ3D();
		ply.load(cso);
		ply.m_TexCoords = null;
		ply.m_TextureImage = null;
		ply.writeToFile(file);
	}

	/** @return the files written: the PLY file, and the texture image when there is one */
	public List<String> writeToFile(File file) throws IOException {
		LinkedList<String> written = new LinkedList<>();
		if (m_Vertices == null || m_Indices == null)
			return written;
		int nv = m_Vertices.length / 3, nf = m_Indices.length / 3;
		boolean normals = m_Normals != null && m_Normals.length == m_Vertices.length;
		boolean colors = m_Colors != null && m_Colors.length == m_Vertices.length;
		boolean texture = m_TextureImage != null && m_TexCoords != null;
		String texName = m_TextureFilename != null ? m_TextureFilename : FileTools.getFilenameBase(file.getName()) + ".png";
		StringBuilder h = new StringBuilder("ply\nformat binary_little_endian 1.0\n");
		if (texture)
			h.append("comment TextureFile ").append(texName).append('\n');
		h.append("element vertex ").append(nv).append("\nproperty float x\nproperty float y\nproperty float z\n");
		if (normals)
			h.append("property float nx\nproperty float ny\nproperty float nz\n");
		if (colors)
			h.append("property uchar red\nproperty uchar green\nproperty uchar blue\n");
		h.append("element face ").append(nf).append("\nproperty list uchar int vertex_indices\n");
		if (texture)
			h.append("property list uchar float texcoord\n");
		h.append("end_header\n");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.write(h.toString().getBytes(StandardCharsets.US_ASCII));
			ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
			for (int v = 0; v < nv; v++) {
				b.clear();
				for (int k = 0; k < 3; k++)
					b.putFloat(m_Vertices[v * 3 + k]);
				if (normals)
					for (int k = 0; k < 3; k++)
						b.putFloat(m_Normals[v * 3 + k]);
				if (colors)
					for (int k = 0; k < 3; k++)
						b.put((byte) Math.round(Math.max(0f, Math.min(1f, m_Colors[v * 3 + k])) * 255));
				out.write(b.array(), 0, b.position());
			}
			for (int f = 0; f < nf; f++) {
				b.clear();
				b.put((byte) 3);
				for (int k = 0; k < 3; k++)
					b.putInt(m_Indices[f * 3 + k]);
				if (texture) {
					b.put((byte) 6);
					for (int k = 0; k < 3; k++) {
						int vi = m_Indices[f * 3 + k];
						b.putFloat(vi * 2 + 1 < m_TexCoords.length ? m_TexCoords[vi * 2] : 0f);
						b.putFloat(vi * 2 + 1 < m_TexCoords.length ? m_TexCoords[vi * 2 + 1] : 0f);
					}
				}
				out.write(b.array(), 0, b.position());
			}
		}
		written.add(file.getPath());
		if (texture) {
			File tex = new File(file.getParentFile(), texName);
			FileTools.writeByteArr(tex.getPath(), ImageTools.getImageAsByteArr(ImageTools.loadFromByteArr(m_TextureImage, null), "png"), false);
			written.add(tex.getPath());
		}
		return written;
	}
}
