/*
 * Write-side counterpart of ReadableObj. Callers append vertices, colours, texture coordinates and
 * normals, then faces whose indices refer to those lists. The float and int-array overloads are
 * short-cuts that build the tuple or face first. Group and material-group names are never passed
 * with a face; they are set separately as active state, and ReadableObj later reports, per face,
 * the names that were activated for it.
 */
package de.javagl.obj;

import java.util.Collection;

public interface WritableObj {

    void addVertex(FloatTuple v);
    
    /**
     * Short-cut for<br>
     * addVertex(FloatTuples.create(x, y, z));
     * 
     * @param x
     * @param y
     * @param z
     */
    void addVertex(float x, float y, float z);
   
    /**
     * Vertex colours go in their own list, apart from vertices, and ReadableObj counts them
     * separately through getNumVertexColors.
     */
    void addVertexColor(FloatTuple vc);

    /**
     * Short-cut for<br>
     * addVertexColor(FloatTuples.create(r, g, b));
     * 
     * @param r
     * @param g
     * @param b
     */
    void addVertexColor(float r, float g, float b);
    
    /**
     * Takes a full tuple. The float overloads below fill the missing components with 0, so
     * addTexCoord(0.5f) stores (0.5, 0, 0).
     */
    void addTexCoord(FloatTuple vt);
    
    /**
     * Short-cut for
     * addTexCoord(FloatTuples.create(u, 0, 0));
     * 
     * @param u
     */
    void addTexCoord(float u);
    
    /**
     * Short-cut for<br>
     * addTexCoord(FloatTuples.create(u, v, 0));
     * 
     * @param u
     * @param v
     */
    void addTexCoord(float u, float v);
    
    /**
     * Short-cut for<br>
     * addTexCoord(FloatTuples.create(u, v, w));
     * 
     * @param u
     * @param v
     * @param w
     */
    void addTexCoord(float u, float v, float w);
    
    void addNormal(FloatTuple vn);
    
    /**
     * Short-cut for<br>
     * addNormal(FloatTuples.create(x, y, z));
     * 
     * @param x
     * @param y
     * @param z
     */
    void addNormal(float x, float y, float z);
    
    /**
     * Takes a collection, so one call can make several groups active at once, whereas the material
     * group is a single name.
     */
    void setActiveGroupNames(Collection<? extends String> groupNames);

    void setActiveMaterialGroupName(String groupName);

    void addFace(ObjFace f);
    
    /**
     * Short-cut for<br>
     * addFace(ObjFaces.create(vertexIndices));
     * 
     * @param vertexIndices The vertex indices
     */
    void addFace(int ... vertexIndices);
    
    /**
     * Short-cut for<br>
     * addFace(ObjFaces.createWithTexCoordIndices(texCoordIndices));
     * 
     * @param texCoordIndices The texture coordinate indices
     */
    void addFaceWithTexCoords(int ... texCoordIndices);
    
    /**
     * Short-cut for<br>
     * addFace(ObjFaces.createWithNormalIndices(normalIndices));
     * 
     * @param normalIndices The normal indices
     */
    void addFaceWithNormals(int ... normalIndices);
    
    /**
     * Short-cut for<br>
     * addFace(ObjFaces.createWithAllIndices(indices));
     * 
     * @param indices The vertex, texCoord and normal indices,
     * interleaved
     */
    void addFaceWithAll(int ... indices);
    
    /**
     * Short-cut for<br>
     * addFace(ObjFaces.create(vertexIndices, texCoordIndices, normalIndices));
     * 
     * @param vertexIndices The vertex indices
     * @param texCoordIndices The texture coordinates indices
     * @param normalIndices The normal indices
     */
    void addFace(
        int vertexIndices[], 
        int texCoordIndices[], 
        int normalIndices[]);
    
    void setMtlFileNames(Collection<? extends String> mtlFileNames);

}
