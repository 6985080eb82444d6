/*
 * Read-only view of a mesh made of counted, index-addressed lists of vertices, vertex colours,
 * texture coordinates, normals and faces. Groups and material groups can be reached by index or by
 * name. Each getNum method gives the bound for its matching index getter, and two per-face lookups
 * report which group names and material group were activated for a face.
 */
package de.javagl.obj;

import java.util.List;
import java.util.Set;

public interface ReadableObj {

    int getNumVertices();
    
    FloatTuple getVertex(int index);
    
    int getNumVertexColors();
    
    FloatTuple getVertexColor(int index);
    
    int getNumTexCoords();
    
    FloatTuple getTexCoord(int index);
    
    int getNumNormals();
    
    FloatTuple getNormal(int index);
    
    int getNumFaces();
    
    ObjFace getFace(int index);
    
    Set<String> getActivatedGroupNames(ObjFace face);

    String getActivatedMaterialGroupName(ObjFace face);

    int getNumGroups();
    
    ObjGroup getGroup(int groupIndex);

    ObjGroup getGroup(String groupName);

    int getNumMaterialGroups();
    
    ObjGroup getMaterialGroup(int materialGroupIndex);

    ObjGroup getMaterialGroup(String materialGroupName);
    
    List<String> getMtlFileNames();

}
