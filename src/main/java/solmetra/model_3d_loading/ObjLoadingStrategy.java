/*
 * Loads an OBJ mesh, taken from a byte array or from a file, into flat vertex, normal, color,
 * texture-coordinate and index arrays, and returns them as an ObjectData. When the normal or
 * texture indices of the faces do not match the vertex indices, every triangle corner gets its own
 * vertex so that one index can address all attributes. If texture coordinates exist, the first MTL
 * file named by the model is read from the model's directory, and that material's diffuse image is
 * loaded as raw bytes. The fields keep the results of the last call to load, and each call
 * overwrites them.
 */
package solmetra.model_3d_loading;

import de.javagl.obj.Mtl;
import de.javagl.obj.MtlReader;
import de.javagl.obj.Obj;
import de.javagl.obj.ObjData;
import de.javagl.obj.ObjReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class ObjLoadingStrategy implements LoadingStrategy {

    /** File path */
    private String m_filePath;

    /** File bytes */
    private byte[] m_fileBytes;

    /** Vertex indices array definition. */
    private int[] m_indices;

    /** Vertices array definition. */
    private float[] m_vertices;

    /** Normals array definition. */
    private float[] m_normals;

    /** Vertices colors array definition. */
    private float[] m_colors;

    /** Texture coordinates array definition. */
    private float[] m_texcoords;

    /** Texture image bytes. */
    private byte[] m_textureImage;

    /** Mesh topology definition. */
    private int m_topology;

    /** OBJ loading strategy constructor. */
    public ObjLoadingStrategy(String filePath) {
        m_filePath = filePath;
    } // <init>

    /** OBJ loading strategy constructor for byte array. */
    public ObjLoadingStrategy(byte[] fileBytes, String filePath) {
        m_fileBytes = fileBytes;
        m_filePath = filePath;
    } // <init>

    /**
     * Main loader of OBJ model file. Parser logic executed by this method.
     */
    @Override
    public ObjectData load() throws IOException {
        // If file bytes are available, they are used as source for the parser instead of the file path
        InputStream stream = null;
        // A null or zero-length byte array falls back to reading the file at m_filePath.
        if (m_fileBytes != null && m_fileBytes.length > 0) {
            stream = new ByteArrayInputStream(m_fileBytes);
        } else {
            File file = new File(m_filePath);
            stream = new FileInputStream(file);
        }

        // All data are stored to one obj model, elements can be extracted to the separate containers: Vertices,
        // Normals, TextureCoordinates, ...
        Obj obj = ObjReader.read(stream);

        // Builds an array with all the vertex indices of all faces (triangulated).
        m_indices = ObjData.getFaceVertexIndicesArray(obj);
        m_vertices = ObjData.getVerticesArray(obj);
        m_normals = ObjData.getNormalsArray(obj);
        m_colors = ObjData.getVertexColorArray(obj);

        // texture coordinates
        m_texcoords = ObjData.getTexCoordsArray(obj, 2);
        // An empty array is turned into null so that later steps treat the model as untextured and
        // skip the MTL lookup.
        if (m_texcoords != null && m_texcoords.length <= 0) // Remove empty texcoords
            m_texcoords = null;

        // Invert Y texture coordinate
        if (m_texcoords != null)
            for (int i = 1; i < m_texcoords.length; i += 2)
                m_texcoords[i] = 1f - m_texcoords[i];

        /* Custom triangulation, split shared vertices in case vertices, normals and textures are not shared.
           Getting arrays of indices require that vertices, normals and textures have same ordering and shared faces have shared vertices, normals and textures. But some models do not have this property.
           Workaround is to spread normals, textures and colors arrays to vertices array */

        boolean splitSharedVertices = false;

        int[] faceNormalIndices = null;
        try {
            // Any exception here is taken to mean the model has no per-face normals, and loading
            // goes on without them.
            faceNormalIndices = ObjData.getFaceNormalIndicesArray(obj); // Builds an array with all the normal indices of all faces (triangulated).
        } catch (Exception e) {
            faceNormalIndices = null; // normal indices are not available for this model
        } // try(...)
        // Texture indices are only fetched when texture coordinates survived the empty check
        // above.
        int[] texcoordInd = m_texcoords != null ? ObjData.getFaceTexCoordIndicesArray(obj) : null;

        // Splitting is needed as soon as one corner's normal index differs from its vertex index.
        // For example, vertex indices [0,1,2] with normal indices [0,0,0] differ at position 1. A
        // normal array of a different length skips this check.
        if (faceNormalIndices != null && (faceNormalIndices.length == m_indices.length)) {
            for (int i = 0; i < faceNormalIndices.length; i++) {
                if (m_indices[i] != faceNormalIndices[i]) {
                    splitSharedVertices = true;
                    break;
                } // if
            } // for(...)
        } // if

        // Texture indices are compared the same way, but only if the normals did not already force
        // a split.
        if (!splitSharedVertices) {
            if (texcoordInd != null && (texcoordInd.length == m_indices.length)) {
                for (int i = 0; i < texcoordInd.length; i++) {
                    if (m_indices[i] != texcoordInd[i]) {
                        splitSharedVertices = true;
                        break;
                    } // if(...)
                } // for(...)
            } // if(...)
        } // if(...)

        if (splitSharedVertices) {
            // Each corner becomes its own vertex. For 12 indices, tris is 4, and newVerts holds
            // 4*3*3 = 36 floats. newIndices becomes the sequence 0..11.
            int tris = m_indices.length / 3;

            // vertices
            int[] newIndices = new int[m_indices.length];
            if (m_vertices != null) {
                float[] newVerts = new float[tris * 3 * 3];
                for (int i = 0; i < m_indices.length; i++) {
                    newVerts[i * 3 + 0] = m_vertices[m_indices[i] * 3 + 0];
                    newVerts[i * 3 + 1] = m_vertices[m_indices[i] * 3 + 1];
                    newVerts[i * 3 + 2] = m_vertices[m_indices[i] * 3 + 2];
                    newIndices[i] = i;
                } // for(...)
                m_vertices = newVerts;
            } // if

            // normals
            if (m_normals != null && faceNormalIndices != null && m_indices.length == faceNormalIndices.length) {
                // Sized from the expanded vertex array, so slot i*3 matches the new vertex i.
                float[] newNormals = new float[m_vertices.length];
                for (int i = 0; i < m_indices.length; i++) {
                    newNormals[i * 3 + 0] = m_normals[faceNormalIndices[i] * 3 + 0];
                    newNormals[i * 3 + 1] = m_normals[faceNormalIndices[i] * 3 + 1];
                    newNormals[i * 3 + 2] = m_normals[faceNormalIndices[i] * 3 + 2];
                } // for(...)
                m_normals = newNormals;
            } // if

            // colors
            if (m_colors != null) {
                // Colors follow the vertex positions, so they are gathered through m_indices and
                // not through a separate color index.
                float[] newColors = new float[m_vertices.length];
                for (int i = 0; i < m_indices.length; i++) {
                    newColors[i * 3 + 0] = m_colors[m_indices[i] * 3 + 0];
                    newColors[i * 3 + 1] = m_colors[m_indices[i] * 3 + 1];
                    newColors[i * 3 + 2] = m_colors[m_indices[i] * 3 + 2];
                } // for(...)
                m_colors = newColors;
            } // if(...)

            // textures
            if (m_texcoords != null && texcoordInd != null && (m_indices.length == texcoordInd.length)) {
                // Two floats per corner, gathered through the texture indices.
                float[] newTexCoords = new float[tris * 3 * 2];
                for (int i = 0; i < m_indices.length; i++) {
                    newTexCoords[i * 2 + 0] = m_texcoords[texcoordInd[i] * 2 + 0];
                    newTexCoords[i * 2 + 1] = m_texcoords[texcoordInd[i] * 2 + 1];
                } // for(...)
                m_texcoords = newTexCoords;
            } // if(...)

            // The old vertex indices were needed above to gather positions and colors, so they are
            // replaced only after every attribute has been expanded.
            m_indices = newIndices;
        }

        // loading images from MTL file
        if (m_texcoords != null && obj.getNumMaterialGroups() > 0) {

            obj.getMaterialGroup(0);
            // Only the first MTL file name is used.
            List<String> mtls = obj.getMtlFileNames();
            if (mtls != null && mtls.size() > 0) {
                // construct mtl file path
                Path path = Paths.get(m_filePath);
                Path parent = path.getParent();
                Path mtlRelPath = Paths.get(mtls.get(0));
                // Only the file-name part of the MTL reference is kept, and it is joined to the
                // model's directory.
                String mtlAbsPath = parent.toString() + File.separator + mtlRelPath.getFileName();
                // open input stream
                InputStream mtlInputStream = new FileInputStream(mtlAbsPath);
                List<Mtl> list = MtlReader.read(mtlInputStream);
                // search material color map
                if (list != null && list.size() > 0) {
                    // Only the first material's diffuse map (map_Kd) is used as the texture.
                    String texImageFile = list.get(0).getMapKd();
                    // construct tex image path in same directory as mtl file
                    String imPath = parent.toString() + File.separator + texImageFile;
                    Path baseDir = parent.toAbsolutePath().normalize();
                    // The image path is made absolute and normalized before the check below, so
                    // ".." segments are resolved first.
                    Path p = Paths.get(imPath).toAbsolutePath().normalize();
                    // read bytes from file
                    if (p.startsWith(baseDir) && Files.exists(p)) {
                        byte[] b = Files.readAllBytes(p);
                        m_textureImage = b;
                    } // if(...)
                } // if(...)
            } // if(...)
        } // if(...)

        return new ObjectData(
                m_vertices,
                m_normals,
                m_colors,
                m_texcoords,
                m_indices,
                m_topology,
                m_textureImage
        );
    } // load

} // ObjLoadingStrategy
