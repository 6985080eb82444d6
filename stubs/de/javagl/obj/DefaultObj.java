/*
 * Stands in for the vertex-colour fork of the OBJ library (de.javagl:obj): the in-memory mesh
 * behind Objs.create() and ObjReader, which keeps vertex colours in a list of their own beside the
 * vertices, texture coordinates, normals, faces, groups and material groups.
 */
package de.javagl.obj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DefaultObj implements Obj {

    /** Group that faces go to while no group name is active. */
    private static final String DEFAULT_GROUP = "default";

    private final List<FloatTuple> vertices = new ArrayList<>();
    private final List<FloatTuple> vertexColors = new ArrayList<>();
    private final List<FloatTuple> texCoords = new ArrayList<>();
    private final List<FloatTuple> normals = new ArrayList<>();
    private final List<ObjFace> faces = new ArrayList<>();

    private final Map<String, DefaultObjGroup> groups = new LinkedHashMap<>();
    private final Map<String, DefaultObjGroup> materialGroups = new LinkedHashMap<>();

    /** Names activated just before a face, kept only for the first face after each change. */
    private final Map<ObjFace, Set<String>> activatedGroupNames = new HashMap<>();
    private final Map<ObjFace, String> activatedMaterialGroupNames = new HashMap<>();

    private List<String> mtlFileNames = Collections.emptyList();

    private Set<String> activeGroupNames = Collections.singleton(DEFAULT_GROUP);
    private String activeMaterialGroupName;

    /** Set when the active group names changed and no face was added since. */
    private Set<String> pendingGroupNames;
    private String pendingMaterialGroupName;

    DefaultObj() {
    }

    @Override
    public int getNumVertices() {
        return vertices.size();
    }

    @Override
    public FloatTuple getVertex(int index) {
        return vertices.get(index);
    }

    @Override
    public int getNumVertexColors() {
        return vertexColors.size();
    }

    @Override
    public FloatTuple getVertexColor(int index) {
        return vertexColors.get(index);
    }

    @Override
    public int getNumTexCoords() {
        return texCoords.size();
    }

    @Override
    public FloatTuple getTexCoord(int index) {
        return texCoords.get(index);
    }

    @Override
    public int getNumNormals() {
        return normals.size();
    }

    @Override
    public FloatTuple getNormal(int index) {
        return normals.get(index);
    }

    @Override
    public int getNumFaces() {
        return faces.size();
    }

    @Override
    public ObjFace getFace(int index) {
        return faces.get(index);
    }

    @Override
    public Set<String> getActivatedGroupNames(ObjFace face) {
        return activatedGroupNames.get(face);
    }

    @Override
    public String getActivatedMaterialGroupName(ObjFace face) {
        return activatedMaterialGroupNames.get(face);
    }

    @Override
    public int getNumGroups() {
        return groups.size();
    }

    @Override
    public ObjGroup getGroup(int groupIndex) {
        return new ArrayList<>(groups.values()).get(groupIndex);
    }

    @Override
    public ObjGroup getGroup(String groupName) {
        return groups.get(groupName);
    }

    @Override
    public int getNumMaterialGroups() {
        return materialGroups.size();
    }

    @Override
    public ObjGroup getMaterialGroup(int materialGroupIndex) {
        return new ArrayList<>(materialGroups.values()).get(materialGroupIndex);
    }

    @Override
    public ObjGroup getMaterialGroup(String materialGroupName) {
        return materialGroups.get(materialGroupName);
    }

    @Override
    public List<String> getMtlFileNames() {
        return mtlFileNames;
    }

    @Override
    public void addVertex(FloatTuple v) {
        vertices.add(v);
    }

    @Override
    public void addVertex(float x, float y, float z) {
        addVertex(FloatTuples.create(x, y, z));
    }

    @Override
    public void addVertexColor(FloatTuple vc) {
        vertexColors.add(vc);
    }

    @Override
    public void addVertexColor(float r, float g, float b) {
        addVertexColor(FloatTuples.create(r, g, b));
    }

    @Override
    public void addTexCoord(FloatTuple vt) {
        texCoords.add(vt);
    }

    @Override
    public void addTexCoord(float u) {
        addTexCoord(FloatTuples.create(u, 0, 0));
    }

    @Override
    public void addTexCoord(float u, float v) {
        addTexCoord(FloatTuples.create(u, v, 0));
    }

    @Override
    public void addTexCoord(float u, float v, float w) {
        addTexCoord(FloatTuples.create(u, v, w));
    }

    @Override
    public void addNormal(FloatTuple vn) {
        normals.add(vn);
    }

    @Override
    public void addNormal(float x, float y, float z) {
        addNormal(FloatTuples.create(x, y, z));
    }

    @Override
    public void setActiveGroupNames(Collection<? extends String> groupNames) {
        Set<String> names = groupNames == null || groupNames.isEmpty()
            ? Collections.singleton(DEFAULT_GROUP)
            : Collections.unmodifiableSet(new LinkedHashSet<>(groupNames));
        if (!names.equals(activeGroupNames)) {
            activeGroupNames = names;
            pendingGroupNames = names;
        }
    }

    @Override
    public void setActiveMaterialGroupName(String groupName) {
        if (groupName != null && !groupName.equals(activeMaterialGroupName)) {
            activeMaterialGroupName = groupName;
            pendingMaterialGroupName = groupName;
        }
    }

    @Override
    public void addFace(ObjFace f) {
        faces.add(f);
        if (pendingGroupNames != null) {
            activatedGroupNames.put(f, pendingGroupNames);
            pendingGroupNames = null;
        }
        if (pendingMaterialGroupName != null) {
            activatedMaterialGroupNames.put(f, pendingMaterialGroupName);
            pendingMaterialGroupName = null;
        }
        for (String name : activeGroupNames)
            groups.computeIfAbsent(name, DefaultObjGroup::new).addFace(f);
        if (activeMaterialGroupName != null)
            materialGroups.computeIfAbsent(activeMaterialGroupName, DefaultObjGroup::new).addFace(f);
    }

    @Override
    public void addFace(int... vertexIndices) {
        addFace(ObjFaces.create(vertexIndices, null, null));
    }

    @Override
    public void addFaceWithTexCoords(int... texCoordIndices) {
        addFace(ObjFaces.create(texCoordIndices, texCoordIndices, null));
    }

    @Override
    public void addFaceWithNormals(int... normalIndices) {
        addFace(ObjFaces.create(normalIndices, null, normalIndices));
    }

    @Override
    public void addFaceWithAll(int... indices) {
        addFace(ObjFaces.create(indices, indices, indices));
    }

    @Override
    public void addFace(int[] vertexIndices, int[] texCoordIndices, int[] normalIndices) {
        addFace(ObjFaces.create(vertexIndices, texCoordIndices, normalIndices));
    }

    @Override
    public void setMtlFileNames(Collection<? extends String> mtlFileNames) {
        this.mtlFileNames = Collections.unmodifiableList(new ArrayList<>(mtlFileNames));
    }

    @Override
    public String toString() {
        return "Obj[vertices=" + vertices.size() + ",vertexColors=" + vertexColors.size()
            + ",texCoords=" + texCoords.size() + ",normals=" + normals.size()
            + ",faces=" + faces.size() + ",groups=" + groups.size()
            + ",materialGroups=" + materialGroups.size() + "]";
    }
}
