/*
 * Provides static helpers for segmented bone and tooth surface models. hasSegmentTreeDentalModels
 * searches a bone segment tree depth-first for a qualifying overlay. filterSegmentedToothModels
 * picks tooth models by data position and attribute value, and buildSurfaceOverlayFromListOfModels
 * merges their meshes into one new overlay through writeTrianglesToArray, stamping it with
 * getNewId. separateMaxillaAndMandible turns a labelled volume into two binary masks returned in
 * SkullSegmentData. Nothing is shared between calls, so the methods can be called in any order.
 */
package torrotor.segmentation;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;

import torrotor.implant.SurfaceOverlayModel;

import sellemex.tools.RxVersionConverter;
import sellemex.types.CBoneSegment;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;

public class SegmentationUtilities {

    /**
     * The bone name constants are the keys that separateMaxillaAndMandible looks up in its label
     * mapping.
     */
    public static final String MANDIBULAR_BONE = "mandibular_bone";
    public static final String MAXILLARY_SKULL_BONE = "maxillary_skull_bone";
    public static final String MAXILLARY_BONE = "maxillary_bone";
    public static final String SKULL_BONE = "skull_bone";
    public static final int SKULL_DATA_KEY = 1;
    public static final int MAXILLA_DATA_KEY = 2;
    public static final int SKULL_AND_MAXILLA_DATA_KEY = 3;
    public static final int MANDIBLE_DATA_KEY = 4;

    /**
     * Returns true as soon as this segment or any CBoneSegment below it has an active overlay of
     * type 4 with a non-null surface overlay. A root segment's own overlays never count, but its
     * children are still searched. Children that are not CBoneSegment are skipped together with
     * their subtrees.
     */
    public static boolean hasSegmentTreeDentalModels(CBoneSegment segment) {
        boolean hasDetalModels = segment.getActiveCSurfaceOverlays().stream().anyMatch(cso -> {
            if (cso.getSurfaceOverlay() != null
                    // TODO: use matching constant
                    && cso.getType() == 4
                    && segment.isRootSegment() == false && cso.isActive()) {
                return true;
            }
            return false;
        });

        // only search the children when the segment has some and no model was found yet
        if (segment.hasSegmentChilds() && hasDetalModels == false) {
            for (ISegmentTreeElem s : segment.getChildren()) {
                if (s instanceof CBoneSegment) {
                    // A false result from one child only overwrites the flag; the loop goes on
                    // with the next child.
                    hasDetalModels = hasSegmentTreeDentalModels((CBoneSegment) s);
                    if (hasDetalModels) {
                        return true;
                    }
                }
            }
        }
        return hasDetalModels;
    }

    /**
     * Keeps only segmented teeth at the given data position whose attribute 42 exists and has
     * value 11. If none qualify, value 10 is used instead, so the two values are never mixed. For
     * example, values 10, 11, 10 yield just the 11 model, while 10, 10 yield both. The result can
     * be empty.
     */
    public static List<SurfaceOverlayModel> filterSegmentedToothModels(List<SurfaceOverlayModel> models, int position) {
        // filter for segments
        List<SurfaceOverlayModel> returnModels = models.stream()
                .filter(x -> x.getDataPosition() == position
                        && x.isSegmentedTooth()
                        && x.getSurfaceOverlay().getSurfaceOverlayAttrib(42) != null
                        && x.getSurfaceOverlay().getSurfaceOverlayAttrib(42).getIntValue() == 11)
                .collect(Collectors.toList());
        // fall back to type 10 models when no type 11 model matches
        if (returnModels.size() == 0) {
            returnModels = models.stream()
                    .filter(x -> x.getDataPosition() == position
                            && x.isSegmentedTooth()
                            && x.getSurfaceOverlay().getSurfaceOverlayAttrib(42) != null
                            && x.getSurfaceOverlay().getSurfaceOverlayAttrib(42).getIntValue() == 10)
                    .collect(Collectors.toList());
        }
        return returnModels;
    }

    public static CSurfaceOverlay buildSurfaceOverlayFromListOfModels(List<SurfaceOverlayModel> models, int type, int position, String comment, int color) {
        // An empty list gives null, so callers must handle a missing overlay.
        if (models.size() == 0) {
            return null;
        }
        // count all vertices and indices
        int vCount = 0;
        int iCount = 0;
        // The first pass only sizes the merged arrays so they can be allocated once before
        // copying.
        for (SurfaceOverlayModel m : models) {
            vCount += m.getSurfaceOverlay().getVerticesAsPoint3f().length;
            iCount += m.getSurfaceOverlay().getAllIndices().length;
        }
        Point3f[] tVerts = new Point3f[vCount];
        int[] indices = new int[iCount];
        // idx_v and idx_i are the running write offsets. idx_v is also the amount each copied
        // index is shifted by: if the first model has 100 vertices and 300 indices, the second
        // model's indices are written from slot 300, each raised by 100, so its index 0 points to
        // tVerts[100].
        int idx_v = 0;
        int idx_i = 0;

        // pass base trianlges
        for (SurfaceOverlayModel m : models) {
            writeTrianglesToArray(m.getSurfaceOverlay().getVerticesAsPoint3f(),
                            m.getSurfaceOverlay().getAllIndices(),
                            tVerts,
                            indices,
                            idx_v,
                            idx_i,
                            idx_v > 0);
            idx_v += m.getSurfaceOverlay().getVerticesAsPoint3f().length;
            idx_i += m.getSurfaceOverlay().getAllIndices().length;
        }
        // The merged points are flattened to x,y,z triples, so vertex i fills slots 3i to 3i+2.
        float[] fVertices = new float[tVerts.length * 3];
        for (int i = 0; i < tVerts.length; i++) {
            fVertices[i * 3 + 0] = tVerts[i].x;
            fVertices[i * 3 + 1] = tVerts[i].y;
            fVertices[i * 3 + 2] = tVerts[i].z;
        }
        CSurfaceOverlay overlay = RxVersionConverter.createCSurfaceOverlayFrom(fVertices, indices, null, null, null, null, type);
        // The overlay gets an identity transform, since the merged vertices are used exactly as
        // the source models store them.
        Matrix4d matrix = new Matrix4d();
        overlay.getSurfaceOverlay().setColor(color);
        matrix.setIdentity();
        overlay.getSurfaceOverlay().setDataPosition(position);
        overlay.setMatrix(new Matrix4d(matrix), 1);
        overlay.getSurfaceOverlay().setCommentText(comment);
        overlay.setVisible(true);
        overlay.setId(getNewId());
        return overlay;
    }

    /**
     * Copies vertex and index arrays to target arrays at specified write position and offsets
     * @param vertices
     * @param indices
     * @param toVertices
     * @param toIndices
     * @param toVertexPos
     * @param toIndexPos
     * @param rebaseIndices needed when adding vertices to an an existing model
     */
    private static void writeTrianglesToArray(Point3f[] vertices, int[] indices,
                    Point3f[] toVertices, int[] toIndices, int toVertexPos, int toIndexPos, boolean rebaseIndices) {
        // The target arrays must have room from toVertexPos and toIndexPos onward, or arraycopy
        // throws. The vertex array copy copies Point3f references, so the merged array shares
        // point objects with the source models.
        int verts = vertices.length;
        int inds = indices.length;
        // concat inbound array with current one
        // from, fromPos, to, toPos, len
        System.arraycopy(vertices, 0, toVertices, toVertexPos, verts);
        System.arraycopy(indices, 0, toIndices, toIndexPos, inds);
        // add current size to indices when adding onto existing array
        // -> index 0 is start of the new vertices
        // -> we want index 0 to be last index for vertices of the existing data
        if (rebaseIndices) {
            for (int i = 0; i < inds; i++) {
                // Only the slots just written are shifted; indices written earlier keep their
                // values.
                toIndices[i + toIndexPos] += toVertexPos;
            }
        }
    }

    public static int getNewId() {
        // derive an id from the current time but keep it positive
        int id = (int) System.nanoTime();
        if (id < 0) {
            id = id * -1;
        }
        return id;
    }

    /**
     *
     * @param fromRelu
     * @param xs x size
     * @param ys y size
     * @param zs z size
     * @param mapping label values of the bone names
     * @return maxilla and mandible masks
     */
    public static SkullSegmentData separateMaxillaAndMandible(short[][] fromRelu, int xs, int ys, int zs, HashMap<String, Integer> mapping) {
        // fromRelu is indexed [z][y * xs + x]. Both masks use the same layout, but the slice order
        // is reversed: with zs = 100, input slice 0 lands in output slice 99.
        short[][] maxilla = new short[zs][xs * ys];
        short[][] mandible = new short[zs][xs * ys];

        for (int z = 0; z < zs; z++) {
            for (int y = 0; y < ys; y++) {
                for (int x = 0; x < xs; x++) {
                    // flip z axis
                    if (mapping.containsKey(SKULL_BONE) && fromRelu[z][y * xs + x] == mapping.get(SKULL_BONE)) {
                        maxilla[zs - 1 - z][y * xs + x] = 1;
                    }
                    else if (mapping.containsKey(MAXILLARY_BONE) && fromRelu[z][y * xs + x] == mapping.get(MAXILLARY_BONE)) {
                        maxilla[zs - 1 - z][y * xs + x] = 1;
                    }
                    else if (mapping.containsKey(MAXILLARY_SKULL_BONE) && fromRelu[z][y * xs + x] == mapping.get(MAXILLARY_SKULL_BONE)) {
                        maxilla[zs - 1 - z][y * xs + x] = 1;
                    }
                    else if (mapping.containsKey(MANDIBULAR_BONE) && fromRelu[z][y * xs + x] == mapping.get(MANDIBULAR_BONE)) {
                        mandible[zs - 1 - z][y * xs + x] = 1;
                    }
                }
            }
        }
        return new SkullSegmentData(maxilla, mandible);
    }

    /**
     * Return object for maxilla and mandible predictions
     */
    public static class SkullSegmentData {
        /**
         * The arrays are kept as given and returned by the getters without copying.
         */
        private short[][] maxilla;
        private short[][] mandible;

        public SkullSegmentData(short[][] maxilla, short[][] mandible) {
            this.maxilla = maxilla;
            this.mandible = mandible;
        }

        public short[][] getMaxilla() {
            return maxilla;
        }

        public short[][] getMandible() {
            return mandible;
        }

    }

}
