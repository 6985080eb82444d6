/*
 * Stands in for the vertex-colour fork of the OBJ library (de.javagl:obj): flattens an Obj into
 * plain arrays (positions, normals, texture coordinates, vertex colours and the per-corner indices
 * of the faces) for the model loader. Faces of more than 3 corners are split into a fan of
 * triangles, so every index array holds 3 entries per triangle.
 */
package de.javagl.obj;

public class ObjData {

    private static final int VERTEX = 0;
    private static final int TEX_COORD = 1;
    private static final int NORMAL = 2;

    /** Vertex indices of all faces, 3 per triangle. */
    public static int[] getFaceVertexIndicesArray(ReadableObj obj) {
        return getFaceIndices(obj, VERTEX);
    }

    /**
     * Texture coordinate indices of all faces, 3 per triangle.
     * @throws IllegalArgumentException if a face has no texture coordinate indices
     */
    public static int[] getFaceTexCoordIndicesArray(ReadableObj obj) {
        return getFaceIndices(obj, TEX_COORD);
    }

    /**
     * Normal indices of all faces, 3 per triangle.
     * @throws IllegalArgumentException if a face has no normal indices
     */
    public static int[] getFaceNormalIndicesArray(ReadableObj obj) {
        return getFaceIndices(obj, NORMAL);
    }

    /** x, y, z of every vertex. */
    public static float[] getVerticesArray(ReadableObj obj) {
        float[] a = new float[obj.getNumVertices() * 3];
        for (int i = 0; i < obj.getNumVertices(); i++)
            put(obj.getVertex(i), a, i, 3);
        return a;
    }

    /** x, y, z of every normal; empty if the model has none. */
    public static float[] getNormalsArray(ReadableObj obj) {
        float[] a = new float[obj.getNumNormals() * 3];
        for (int i = 0; i < obj.getNumNormals(); i++)
            put(obj.getNormal(i), a, i, 3);
        return a;
    }

    /** The first dimensions components of every texture coordinate; empty if the model has none. */
    public static float[] getTexCoordsArray(ReadableObj obj, int dimensions) {
        float[] a = new float[obj.getNumTexCoords() * dimensions];
        for (int i = 0; i < obj.getNumTexCoords(); i++)
            put(obj.getTexCoord(i), a, i, dimensions);
        return a;
    }

    /**
     * r, g, b of every vertex, in vertex order. Null if the model has no vertex colours, or has
     * them for only some vertices, since they cannot then be matched to the vertices.
     */
    public static float[] getVertexColorArray(ReadableObj obj) {
        int n = obj.getNumVertexColors();
        if (n == 0 || n != obj.getNumVertices())
            return null;
        float[] a = new float[n * 3];
        for (int i = 0; i < n; i++)
            put(obj.getVertexColor(i), a, i, 3);
        return a;
    }

    /** Copies the first n components of t into a at element i; missing components stay 0. */
    private static void put(FloatTuple t, float[] a, int i, int n) {
        for (int d = 0; d < n && d < t.getDimensions(); d++)
            a[i * n + d] = t.get(d);
    }

    private static int index(ObjFace f, int corner, int kind) {
        switch (kind) {
        case TEX_COORD:
            return f.getTexCoordIndex(corner);
        case NORMAL:
            return f.getNormalIndex(corner);
        default:
            return f.getVertexIndex(corner);
        }
    }

    /** One kind of index of all faces, each face of k corners as the k-2 triangles (0, c, c+1). */
    private static int[] getFaceIndices(ReadableObj obj, int kind) {
        int triangles = 0;
        for (int i = 0; i < obj.getNumFaces(); i++) {
            ObjFace f = obj.getFace(i);
            if ((kind == TEX_COORD && !f.containsTexCoordIndices()) || (kind == NORMAL && !f.containsNormalIndices()))
                throw new IllegalArgumentException("Face " + i + " has no "
                    + (kind == NORMAL ? "normal" : "texture coordinate") + " indices");
            triangles += Math.max(0, f.getNumVertices() - 2);
        }
        int[] a = new int[triangles * 3];
        int n = 0;
        for (int i = 0; i < obj.getNumFaces(); i++) {
            ObjFace f = obj.getFace(i);
            for (int c = 1; c + 1 < f.getNumVertices(); c++) {
                a[n++] = index(f, 0, kind);
                a[n++] = index(f, c, kind);
                a[n++] = index(f, c + 1, kind);
            }
        }
        return a;
    }
}
