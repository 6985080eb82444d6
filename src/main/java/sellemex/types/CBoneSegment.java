/*
 * Models one node of a tree of bone segments cut from a 3D volume. Each segment is an image whose
 * 16-bit voxels above 0 mark what belongs to it, cropped to its own box and placed in the root
 * volume by an integer corner kept in attribute 1800 as "x|y|z". Segments link to a parent and to
 * children, and getChildren merges active child segments with annex nodes built on the fly for
 * surface overlays, surgery screw implants and anatomic landmarks. Placement in space combines the
 * segment matrices composed from the root down with the corner, the root volume size in
 * rootXs_/rootYs_/rootZs_ and the per-axis voxel size, and the coordinate helpers flip z against
 * the root depth. Matrix and head orientation changes are pushed to registered listener objects
 * and panels through refreshListeners, and extractHeavyLoad and reloadHeavyLoad move links,
 * buffers and image data to a shell object and back as a pair.
 */
package sellemex.types;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.iserver.IImagingProxy;
import sellemex.surgery.SegmentAnnex;
import sellemex.surgery.SurgeryConstants;
import sellemex.surgery.SurgeryMeasurement;
import sellemex.tools.PseudoColors;
import sellemex.tools.RxMeshTools;
import sellemex.tools.SurgeryOperators;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageGroupElem;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;

import solmetra.tools.PermissionTokenTool;

/**
 * Extends CImage so a segment reuses its attributes, raw image, overlays, implants and
 * annotations, and implements ISegmentTreeElem so segments and SegmentAnnex nodes share one tree.
 */
public class CBoneSegment extends CImage implements ISegmentTreeElem {
    /**
     * Set only by setRootSegment. It stops getSegmentMatrixRecursively from climbing further,
     * keeps the root out of getSegmentsWithNonNullDataRecursively, and makes this node the owner
     * of the head orientation and the reference centre.
     */
    boolean isRootSegment = false;

    /**
     * Current dimensions of this segment's voxel grid; compact shrinks them to the cropped box,
     * and every flat index in this class is y * xs_ + x within slice z.
     */
    private int xs_;

    private int ys_;

    private int zs_;

    /**
     * Dimensions of the whole root volume, set by setRootSegment from the raw image or copied from
     * the parent in setParent. The copy constructor leaves them 0 until one of those runs, and
     * every z flip and centre computation depends on them.
     */
    private int rootXs_;

    private int rootYs_;

    private int rootZs_;

    /**
     * Voxel size in millimetres per axis. The CImage constructor fills all three from one pixel
     * size, and getWorldPointAsVoxelPoint and getVoxelPointAsWorldPoint use only zres_ for every
     * axis.
     */
    private double xres_;

    private double yres_;

    private double zres_;

    /**
     * Holds child segments and any other tree elements added directly. It is transient and stays
     * null after the default constructor, so resetChildrenList or
     * setTemporaryChildSegmentsReference must create it before addChildSegment is called.
     */
    private transient ArrayList<ISegmentTreeElem> children_;

    /**
     * Cached name for toString, written by getName and setName; it may hold the raw attribute
     * value, including null.
     */
    private String m_nameTransient;

    // Ray-tracing buffers
    public double[] hitBuffer_;
    public double[] depthBuffer_;
    public short[] grayBuffer_;

    private boolean needToTraceSegment_ = true;

    /**
     * Static, so every segment shares one pseudo-colour table; setSegmentPseudoPoints and
     * setSegmentPseudoColors change it for all instances, not just the one they are called on.
     */
    private static Point2D[] pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
    private static Color[] pseudoColors = PseudoColors.getDefaultPseudoColors(0);
    /**
     * Filled lazily by getRescalingThresholds and never cleared, so later calls return the first
     * result whatever image is passed.
     */
    private short[] rescalingThresholds_ = null;

    public boolean isVisible_ = true;

    public boolean isSelected_ = false;

    /**
     * Local corner of this segment inside its parent's grid; getSubSegmentCorner keeps it in step
     * with attribute 1800.
     */
    private transient Point3i segmentCorner_;
    /**
     * Read by getPlanesMinMax; only resetPlanes creates it, so resetPlanes has to run before the
     * bounds are asked for.
     */
    private transient ArrayList<Point3d> planeCornersInVoxels_;
    private transient ArrayList<SurgeryOperators.Plane3D> planesOnSpace_;
    /**
     * Parent in the segment tree, package-visible and transient; setParent sets it and also copies
     * the root sizes.
     */
    transient CBoneSegment parent;
    /**
     * Meaningful only on the root; getCenterOfReferenceCoordinate supplies a default when it is
     * null.
     */
    private Point3d centerOfReferenceCoordinate_ = null;

    /**
     * Two listener lists with different delivery rules: objects are notified on every segment of
     * the changed subtree, while panels are notified by listener type as
     * notifyListenerPanelsRecursively decides.
     */
    private transient ArrayList<ISegmentChangeListener> listenerObjects;
    private transient ArrayList<ISegmentChangeListener> listenerPanels;
    /**
     * Annex nodes made by the last getChildren call that built at least one; getExistingAnnex
     * reuses them, so annex objects keep their identity across calls.
     */
    transient ArrayList<SegmentAnnex> currentSegmentAnnexChilds = new ArrayList<SegmentAnnex>();

    private transient LinkedList<SurgeryMeasurement> measurements;

    /**
     * Rendered surface of this segment; setVisible forwards visibility to it.
     */
    private transient CSurfaceOverlay surfacePresentation;

    /**
     * One bit per voxel of the current grid, created lazily by getTrimmedVoxels.
     */
    private BitSet trimmedVoxels_;

    /**
     * Leaves children_ and both listener lists null; extractHeavyLoad uses it and creates them
     * through resetChildrenList and resetListeners before adding anything.
     */
    public CBoneSegment() {}

    /**
     * Wraps an existing image as a segment, sharing its views, raw image, overlays, owned image
     * groups, matrices and jaw tracking records. Sizes come from the raw image, or 0 without one,
     * and the three voxel sizes all take the single pixel size. Root sizes stay 0 until
     * setRootSegment or setParent.
     */
    public CBoneSegment(CImage cimage) {
        super(cimage);
        listenerObjects = new ArrayList<ISegmentChangeListener>();
        listenerPanels = new ArrayList<ISegmentChangeListener>();
        set3DViews(cimage.get3DViews());
        setRawImage(cimage.getRawImage());
        setCSurfaceOverlays(cimage.getCSurfaceOverlays());
        setOwnedImageGroups(cimage.getActiveImageGroupsOwned());
        setCRxMatrices(cimage.getCRxMatrices());
        setJawTrackingRecords(cimage.getJawTrackingRecords());
        xs_ = getSizeX();
        ys_ = getSizeY();
        zs_ = getSizeZ();
        double res = getPixelSizeMM();
        xres_ = res;
        yres_ = res;
        zres_ = res;
        children_ = new ArrayList<ISegmentTreeElem>();
    }

    /**
     * Same as the three-argument form, with the image path and unique id attributes left out.
     */
    public CBoneSegment(CBoneSegment s, int type) {
        this(s, type, false);
    }

    /**
     * Builds a new segment that starts as a copy of s. ImageInfo fields are copied one by one, and
     * params, attributes and image ops are cloned with their ids reset to 0, so none of them
     * refers to the records of s. The transfer image is passed through and the pixel array is
     * deep-copied. The listener lists are the very list objects of s, so a listener added to
     * either segment reaches both.
     */
    public CBoneSegment(CBoneSegment s, int type, boolean keepImagePathAndUID) {
        super(new ImageInfo(), null, null, s.getTransferImage(), null, new LinkedList<CAnnotation>(), null, new LinkedList<CImplant>());
        getImageInfo().setPatientID(s.getImageInfo().getPatientID());
        getImageInfo().setPixelSize(s.getImageInfo().getPixelSize());
        getImageInfo().setBitDepth(s.getImageInfo().getBitDepth());
        getImageInfo().setImageType(s.getImageInfo().getImageType());
        getImageInfo().setImageSubType(s.getImageInfo().getImageSubType());

        if (s.getImageParams() != null) {
            LinkedList<ImageParam> newParamsList = new LinkedList<>();
            for (ImageParam param : s.getImageParams()) {
                ImageParam clonedParam = new ImageParam(param);
                clonedParam.setImageID(0);
                newParamsList.add(clonedParam);
            }
            setImageParams(newParamsList);
        }

        if (s.getAttributes() != null) {
            LinkedList<ImageAttrib> newAttributesList = new LinkedList<>();
            for (ImageAttrib attribs : s.getAttributes()) {
                // Image path (1) and file unique ids (3) are only copied when requested
                if (!keepImagePathAndUID) {
                    if (attribs.getAttribType() == 1
                            || attribs.getAttribType() == 3) {
                        continue;
                    }
                }
                // Only attributes with status 1 are carried over; attributes with any other status
                // are left out of the copy.
                if (attribs.getStatus() == 1) {
                    ImageAttrib clonedAttrib = new ImageAttrib(attribs);
                    clonedAttrib.setAttribID(0);
                    clonedAttrib.setImageID(0);
                    newAttributesList.add(clonedAttrib);
                }
            }
            setAttributes(newAttributesList);
        }

        if (s.getImageOps() != null) {
            LinkedList<CImageOp> newImageOpsList = new LinkedList<CImageOp>();
            for (CImageOp imageOp : s.getImageOps()) {
                CImageOp clonedImageOp = new CImageOp(imageOp);
                clonedImageOp.setImageID(0);
                clonedImageOp.setOperationID(0);
                newImageOpsList.add(clonedImageOp);
            }
            setImageOps(newImageOpsList);
        }

        // Copied with arraycopy so later edits to the copy's bytes never reach s.
        byte[] arrIm = s.getArrImage();

        if (arrIm != null) {
            byte[] clonedArrImage = new byte[arrIm.length];
            System.arraycopy(arrIm, 0, clonedArrImage, 0, arrIm.length);
            setImageArr(clonedArrImage);
        }

        // Identity fields are set after the clones, so the new segment starts with image id 0.
        getImageInfo().setImageFormat("dcm");
        getImageInfo().setImageID(0);
        xs_ = s.getXS();
        ys_ = s.getYS();
        zs_ = s.getZS();
        xres_ = s.getXRes();
        yres_ = s.getYRes();
        zres_ = s.getZRes();
        // Children, parent and root sizes are not copied; the caller links the new segment into a
        // tree with setParent and addChildSegment.
        children_ = new ArrayList<ISegmentTreeElem>();
        listenerObjects = s.getListenerObjects();
        listenerPanels = s.getListenerPanels();
        // Runs last because setType writes attribute 1802 into the freshly cloned attribute list
        // and may replace the name from SurgeryConstants.SegmentNameMap.
        setType(type);
    }

    public boolean isRootSegment() {
        return isRootSegment;
    }

    /**
     * Marks this node as the tree root and takes the root volume size from its raw image. Children
     * pick these sizes up through setParent, so this must run before they are attached.
     */
    public void setRootSegment() {
        isRootSegment = true;
        String name = getName();
        if (name == null || name.isEmpty()) {
            setName("Full Skull");
        }
        rootXs_ = (int) getSizeX();
        rootYs_ = (int) getSizeY();
        rootZs_ = (int) getSizeZ();
    }

    public boolean isVisible() {
        return isVisible_;
    }

    /**
     * Also hides or shows the attached surface presentation, if there is one.
     */
    public void setVisible(boolean value) {
        isVisible_ = value;
        if (surfacePresentation != null) {
            surfacePresentation.setVisible(value);
        }
    }

    public boolean isSelected() {
        return isSelected_;
    }

    public void setSelected(boolean value) {
        isSelected_ = value;
    }

    public Point2D[] getSegmentPseudoPoints() {
        return pseudoPoints;
    }

    public Color[] getSegmentPseudoColors() {
        return pseudoColors;
    }

    /**
     * Replaces the shared static table, which changes it for every segment.
     */
    public void setSegmentPseudoPoints(Point2D[] pp) {
        pseudoPoints = pp;
    }

    public void setSegmentPseudoColors(Color[] colors) {
        pseudoColors = colors;
    }

    /**
     * Also drops the annex cache, so the next getChildren builds new SegmentAnnex objects instead
     * of reusing the old ones.
     */
    public void resetChildrenList() {
        children_ = new ArrayList<ISegmentTreeElem>();
        currentSegmentAnnexChilds = new ArrayList<SegmentAnnex>();
    }

    /**
     * Converts a world point in millimetres to voxels by dividing every axis by zres_ and then
     * flipping z against the root depth. Example: zres_ 0.2, rootZs_ 400 and p (10, 20, 30) give
     * (50, 100, 150), then z = 400 - 150, so the result is (50, 100, 250).
     */
    public Point3d getWorldPointAsVoxelPoint(Point3d p) {
        Point3d voxel_point = new Point3d(p);
        voxel_point.scale(1 / zres_);
        voxel_point.z = (float) (rootZs_ - voxel_point.z);

        return voxel_point;
    }

    /**
     * Inverse of getWorldPointAsVoxelPoint: it flips z first and then scales by zres_, so (50,
     * 100, 250) with the same values returns (10, 20, 30).
     */
    public Point3d getVoxelPointAsWorldPoint(Point3d voxelPoint) {
        Point3d pmm = new Point3d(voxelPoint);
        pmm.z = ((float) rootZs_ - pmm.z);
        pmm.scale((float) zres_);

        return pmm;
    }

    /**
     * Creates the list on first use; resetPlanes replaces it.
     */
    public void addPlane(SurgeryOperators.Plane3D plane) {
        if (planesOnSpace_ == null) {
            planesOnSpace_ = new ArrayList<SurgeryOperators.Plane3D>();
        }
        planesOnSpace_.add(plane);
    }

    public ArrayList<SurgeryOperators.Plane3D> getPlanesOnSpace() {
        return planesOnSpace_;
    }

    /**
     * Returns {minX, maxX, minY, maxY, minZ, maxZ} of the plane corners, each truncated to int.
     * Minima start at the grid size and maxima at 0, and an axis that keeps its start value
     * reports -1, which is what an empty corner list gives on every axis. Example: corners with x
     * 3.7 and 12.2 in a grid with xs_ 100 give minX 3 and maxX 12.
     */
    public int[] getPlanesMinMax() {
        int minX = xs_;
        int maxX = 0;
        int minY = ys_;
        int maxY = 0;
        int minZ = zs_;
        int maxZ = 0;
        for (Point3d p : planeCornersInVoxels_) {
            if ((int) p.x < minX) {
                minX = (int) p.x;
            }
            if ((int) p.x > maxX) {
                maxX = (int) p.x;
            }
            if ((int) p.y < minY) {
                minY = (int) p.y;
            }
            if ((int) p.y > maxY) {
                maxY = (int) p.y;
            }
            if ((int) p.z < minZ) {
                minZ = (int) p.z;
            }
            if ((int) p.z > maxZ) {
                maxZ = (int) p.z;
            }
        }
        // A sentinel still in place means no corner moved that bound.
        if (minX == xs_) {
            minX = -1;
        }
        if (minY == ys_) {
            minY = -1;
        }
        if (minZ == zs_) {
            minZ = -1;
        }
        if (maxX == 0) {
            maxX = -1;
        }
        if (maxY == 0) {
            maxY = -1;
        }
        if (maxZ == 0) {
            maxZ = -1;
        }
        int[] minmax = new int[6];
        minmax[0] = minX;
        minmax[1] = maxX;
        minmax[2] = minY;
        minmax[3] = maxY;
        minmax[4] = minZ;
        minmax[5] = maxZ;

        return minmax;
    }

    public void resetPlanes() {
        planesOnSpace_ = new ArrayList<SurgeryOperators.Plane3D>();
        planeCornersInVoxels_ = new ArrayList<Point3d>();
    }

    public double getPixelSizeMM() {
        return getPixelSize_mm();
    }

    /**
     * The three size getters read the raw image, not xs_/ys_/zs_, and return 0 when no raw image
     * is set.
     */
    public int getSizeX() {
        int size = 0;
        if (getRawImage() != null) {
            size = getRawImage().getWidth();
        }
        return size;
    }

    public int getSizeY() {
        int size = 0;
        if (getRawImage() != null) {
            size = getRawImage().getHeight();
        }
        return size;
    }

    public int getSizeZ() {
        int size = 0;
        if (getRawImage() != null) {
            size = getRawImage().getNumFrames();
        }
        return size;
    }

    public CBoneSegment getParent() {
        return parent;
    }

    /**
     * Copies the root volume size from the new parent, so the parent must already know its root
     * sizes; passing null keeps the old values.
     */
    public void setParent(CBoneSegment parent) {
        this.parent = parent;
        if (parent != null) {
            this.rootXs_ = (int) parent.getRootSizeX();
            this.rootYs_ = (int) parent.getRootSizeY();
            this.rootZs_ = (int) parent.getRootSizeZ();
        }
    }

    public LinkedList<SurgeryMeasurement> getMeasurements() {
        return measurements;
    }

    public void setMeasurements(LinkedList<SurgeryMeasurement> measurements) {
        this.measurements = measurements;
    }

    /**
     * Creates the list on first use.
     */
    public void addMeasurement(SurgeryMeasurement measurement) {
        if (measurements == null) {
            measurements = new LinkedList<SurgeryMeasurement>();
        }
        measurements.add(measurement);
    }

    /**
     * Returns the raw image's 16-bit slices, one flat array per z slice, or null when there is no
     * raw image.
     */
    public short[][] getRawData() {
        if (getRawImage() != null) {
            return getRawImage().getData16();
        }
        return null;
    }

    /**
     * Reads attribute 206. A missing or negative value gives 2, 0 gives 1, and any positive value
     * is returned unchanged.
     */
    public int getThickness() {
        ImageAttrib attrib = getAttrib(206);
        if (attrib == null) {
            return 2;
        }
        int val = attrib.getIntValue();
        if (val < 0) {
            return 2;
        }
        if (val == 0) {
            return 1;
        }
        return val;
    }

    /**
     * Reads attribute 1802 as an int, or 0 when it is absent.
     */
    public int getType() {
        int type = 0;
        ImageAttrib attr = getAttrib(1802);
        if (attr != null) {
            type = attr.getIntValue();
        }
        return type;
    }

    /**
     * Creates or updates attribute 1802, then renames the segment when
     * SurgeryConstants.SegmentNameMap has a non-empty name for the type; unmapped types keep the
     * current name.
     */
    public void setType(int type) {
        ImageAttrib attr = getAttrib(1802);
        if (attr == null) {
            attr = new ImageAttrib();
            attr.setAttribType(1802);
        }
        attr.setIntValue(type);
        replaceAttribute(attr);
        String name = SurgeryConstants.SegmentNameMap.get(type);
        if (name != null && !name.isEmpty()) {
            setName(name);
        }
    }

    /**
     * Reads attribute 1801 and refreshes the transient name with the raw value. When the attribute
     * is missing, null or empty, it returns "Segment" without storing that fallback.
     */
    public String getName() {
        String name = null;
        ImageAttrib attr = getAttrib(1801);
        if (attr != null) {
            name = attr.getStringValue();
            m_nameTransient = name;
        }
        if (name == null || name.isEmpty()) {
            name = "Segment";
        }
        return name;
    }

    /**
     * A null name leaves attribute 1801 untouched but still clears the transient name, so toString
     * falls back to getName.
     */
    public void setName(String name) {
        if (name != null) {
            ImageAttrib attr = getAttrib(1801);
            if (attr == null) {
                attr = new ImageAttrib();
                attr.setAttribType(1801);
            }
            attr.setStringValue(name);
            replaceAttribute(attr);
        }
        m_nameTransient = name;
    }

    /**
     * Valid while raw slice data exists; the 1x1x1 placeholder left by extractHeavyLoad also
     * counts.
     */
    public boolean isValid() {
        return getData() != null;
    }

    /**
     * Returns only the CBoneSegment entries of children_, in insertion order. With
     * activeChildsOnly set, only those whose ImageInfo status is 1 are returned. The result is
     * never null.
     */
    public ArrayList<CBoneSegment> getChildSegments(boolean activeChildsOnly) {
        ArrayList<CBoneSegment> allChildren = new ArrayList<CBoneSegment>();
        if (children_ != null && !children_.isEmpty()) {
            for (ISegmentTreeElem elem : children_) {
                if (elem instanceof CBoneSegment) {
                    CBoneSegment segment = (CBoneSegment) elem;
                    if (activeChildsOnly) {
                        if (segment.getImageInfo().getStatus() == 1) {
                            allChildren.add(segment);
                        }
                    } else {
                        allChildren.add(segment);
                    }
                }
            }
        }
        return allChildren;
    }

    /**
     * Appends every given segment to children_ without checking for duplicates, creating the list
     * if needed.
     */
    public void setTemporaryChildSegmentsReference(ArrayList<CBoneSegment> childSegmentsReference) {
        if (children_ == null) {
            children_ = new ArrayList<ISegmentTreeElem>();
        }

        for (CBoneSegment segment : childSegmentsReference) {
            if (segment instanceof CBoneSegment) {
                children_.add(segment);
            }
        }

    }

    /**
     * Pre-order walk: each child is followed by all of its descendants before the next child. The
     * flag filters at every level, so an excluded child hides its whole subtree.
     */
    public ArrayList<CBoneSegment> getChildSegmentsRecursively(boolean activeChildsOnly) {
        ArrayList<CBoneSegment> segments = new ArrayList<CBoneSegment>();

        ArrayList<CBoneSegment> childsOfThisSeg = getChildSegments(activeChildsOnly);
        if (childsOfThisSeg != null && !childsOfThisSeg.isEmpty()) {
            for (CBoneSegment childSeg : childsOfThisSeg) {
                segments.add(childSeg);
                ArrayList<CBoneSegment> childsOfChildSeg = childSeg.getChildSegmentsRecursively(activeChildsOnly);
                if (childsOfChildSeg != null && !childsOfChildSeg.isEmpty()) {
                    segments.addAll(childsOfChildSeg);
                }
            }
        }
        return segments;
    }

    /**
     * True when this segment or any ancestor has the given type. The root itself always answers
     * false, although a root ancestor's type is still checked while climbing.
     */
    public boolean segmentBelongsToParentCandidate(final int parentCandidate) {
        if (isRootSegment) {
            return false;
        }
        if (getType() == parentCandidate) {
            return true;
        }
        CBoneSegment parent = getParent();
        while (parent != null) {
            if (parent.getType() == parentCandidate) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Builds a new list on every call: active child segments, other children_ entries as they are,
     * then annex nodes for this segment's active overlays that do not belong to the root, its
     * active surgery screw implants and its anatomic landmarks. On the root, user-defined
     * landmarks come before the others. Existing annexes are reused through getExistingAnnex, so
     * callers that compare nodes by identity across calls keep working.
     */
    @Override
    public ArrayList<ISegmentTreeElem> getChildren() {
        ArrayList<ISegmentTreeElem> allChildren = new ArrayList<ISegmentTreeElem>();

        if (children_ != null && !children_.isEmpty()) {
            for (ISegmentTreeElem elem : children_) {
                if (elem instanceof CBoneSegment) {
                    if (((CBoneSegment) elem).getImageInfo().getStatus() == 1) {
                        allChildren.add(elem);
                    }
                } else {
                    allChildren.add(elem);
                }
            }
        }

        ArrayList<SegmentAnnex> newSegmentAnnexList = new ArrayList<SegmentAnnex>();

        // Surface Overlays
        LinkedList<CSurfaceOverlay> surfOverlays = getActiveCSurfaceOverlays();
        if (surfOverlays != null && !surfOverlays.isEmpty()) {
            for (CSurfaceOverlay surfOverlay : surfOverlays) {
                if (surfOverlay.getSurfaceOverlay().getStatus() == 1) {
                    // unlink segment-unspecific csos from child segments
                    if (isRootSegment && !surfOverlay.belongsToRoot()) {
                        ArrayList<ISegmentTreeElem> leafs = new ArrayList<ISegmentTreeElem>();
                        for (CBoneSegment childSeg : getChildSegments(true)) {
                            childSeg.getLeafsRecursive(leafs);
                        }
                        for (ISegmentTreeElem elem : leafs) {
                            if (elem instanceof SegmentAnnex) {
                                SegmentAnnex annex = (SegmentAnnex) elem;
                                CSurfaceOverlay annexSurf = annex.getSurfaceOverlay();
                                if (annexSurf == null) {
                                    continue;
                                }
                                if (annexSurf.getType() == surfOverlay.getType()) {
                                    int parentId = annexSurf.getSurfaceOverlay().getParentID();
                                    if (parentId == surfOverlay.getId()) {
                                        surfOverlay.setBelongsToRoot(false);
                                    }
                                }
                            }
                        }
                    }

                    if (!surfOverlay.belongsToRoot()) {
                        // Default annex type. Overlay type 5 maps to SEGMENTED_TOOTH and 21 to
                        // ROOTS, and a nerve overlay becomes NERVE whatever its type, because that
                        // check runs last.
                        SegmentAnnex.Type type = SegmentAnnex.Type.DENTAL_MODEL;
                        if (surfOverlay.getType() == 5) {
                            type = SegmentAnnex.Type.SEGMENTED_TOOTH;
                        }
                        if (surfOverlay.getType() == 21) {
                            type = SegmentAnnex.Type.ROOTS;
                        }
                        if (surfOverlay.isNerve()) {
                            type = SegmentAnnex.Type.NERVE;
                        }

                        SegmentAnnex annex = getExistingAnnex(type, surfOverlay, null, null, null);
                        if (annex == null) {
                            annex = new SegmentAnnex(type);
                            annex.setSurfaceOverlay(surfOverlay);
                        }

                        newSegmentAnnexList.add(annex);
                    }
                }
            }
        }

        // Implants
        LinkedList<CImplant> implants = getImplants();
        if (implants != null && !implants.isEmpty()) {
            for (CImplant implant : implants) {
                // Only implants with status 1 that are surgery screws become annex nodes.
                if (implant.getImplant().getStatus() == 1 && implant.isSurgeryScrew()) {
                    SegmentAnnex.Type type = SegmentAnnex.Type.IMPLANT;
                    SegmentAnnex annex = getExistingAnnex(type, null, implant, null, null);
                    if (annex == null) {
                        annex = new SegmentAnnex(type);
                        annex.setCimplant(implant);
                    }
                    newSegmentAnnexList.add(annex);
                }
            }
        }

        // Annotations
        ArrayList<AnatomicLandmark> landmarks = getAnatomicLandmarks();
        if (landmarks != null && !landmarks.isEmpty()) {
            if (isRootSegment) {
                for (AnatomicLandmark lm : landmarks) {
                    if (lm.getType() == AnatomicLandmark.Type.USER_DEFINED) {

                        SegmentAnnex.Type type = SegmentAnnex.Type.ANATOMIC_LANDMARK;
                        SegmentAnnex anatomicLandmarkAnnex = getExistingAnnex(type, null, null, null, lm);
                        if (anatomicLandmarkAnnex == null) {
                            anatomicLandmarkAnnex = new SegmentAnnex(type);
                            anatomicLandmarkAnnex.setAnatomicLandmark(lm);
                        }

                        newSegmentAnnexList.add(anatomicLandmarkAnnex);
                    }
                }
                for (AnatomicLandmark lm : landmarks) {
                    if (lm.getType() != AnatomicLandmark.Type.USER_DEFINED) {

                        SegmentAnnex.Type type = SegmentAnnex.Type.ANATOMIC_LANDMARK;
                        SegmentAnnex anatomicLandmarkAnnex = getExistingAnnex(type, null, null, null, lm);
                        if (anatomicLandmarkAnnex == null) {
                            anatomicLandmarkAnnex = new SegmentAnnex(type);
                            anatomicLandmarkAnnex.setAnatomicLandmark(lm);
                        }

                        newSegmentAnnexList.add(anatomicLandmarkAnnex);
                    }
                }
            } else {
                for (AnatomicLandmark lm : landmarks) {
                    SegmentAnnex.Type type = SegmentAnnex.Type.ANATOMIC_LANDMARK;
                    SegmentAnnex anatomicLandmarkAnnex = getExistingAnnex(type, null, null, null, lm);
                    if (anatomicLandmarkAnnex == null) {
                        anatomicLandmarkAnnex = new SegmentAnnex(type);
                        anatomicLandmarkAnnex.setAnatomicLandmark(lm);

                    }
                    newSegmentAnnexList.add(anatomicLandmarkAnnex);
                }
            }
        }

        // The cache is replaced only when at least one annex was built; otherwise the previous
        // annexes stay cached.
        if (newSegmentAnnexList != null && !newSegmentAnnexList.isEmpty()) {
            allChildren.addAll(newSegmentAnnexList);
            currentSegmentAnnexChilds = newSegmentAnnexList;
        }
        return allChildren;
    }

    /**
     * Linear search of the cached annexes for one whose payload equals the given object. It
     * compares the overlay for the four surface types, the implant for IMPLANT and the landmark
     * for ANATOMIC_LANDMARK. Other types and null payloads never match, so the caller makes a new
     * annex.
     */
    private SegmentAnnex getExistingAnnex(SegmentAnnex.Type type, CSurfaceOverlay csurf, CImplant cimpl, CAnnotation nerveAnnotation, AnatomicLandmark landmark) {
        SegmentAnnex annexInLIst = null;
        for (SegmentAnnex existingAnnex : currentSegmentAnnexChilds) {
            boolean isInList = false;
            if (type == SegmentAnnex.Type.DENTAL_MODEL || type == SegmentAnnex.Type.SEGMENTED_TOOTH
                    || type == SegmentAnnex.Type.ROOTS || type == SegmentAnnex.Type.NERVE) {
                CSurfaceOverlay existingSurf = existingAnnex.getSurfaceOverlay();
                if (existingSurf != null && csurf != null) {
                    if (existingSurf.equals(csurf)) {
                        isInList = true;
                    }
                }
            } else if (type == SegmentAnnex.Type.IMPLANT) {
                CImplant existingImpl = existingAnnex.getCimplant();
                if (existingImpl != null && cimpl != null) {
                    if (existingImpl.equals(cimpl)) {
                        isInList = true;
                    }
                }
            } else if (type == SegmentAnnex.Type.ANATOMIC_LANDMARK) {
                AnatomicLandmark existingLandmark = existingAnnex.getAnatomicLandmark();
                if (existingLandmark != null && landmark != null) {
                    if (existingLandmark.equals(landmark)) {
                        isInList = true;
                    }
                }
            }

            if (isInList) {
                annexInLIst = existingAnnex;
                break;
            }
        }
        return annexInLIst;
    }

    public ArrayList<ISegmentTreeElem> getLeafs() {
        ArrayList<ISegmentTreeElem> leafs = new ArrayList<ISegmentTreeElem>();
        getLeafsRecursive(leafs);
        return leafs;
    }

    /**
     * Because getChildren includes annexes, annex nodes are leaves and a segment with any annex is
     * not, so the result mixes segments and annexes.
     */
    @Override
    public void getLeafsRecursive(ArrayList<ISegmentTreeElem> leafs) {
        if (isLeaf()) {
            leafs.add(this);
        } else {
            Iterator<ISegmentTreeElem> i = getChildren().iterator();
            while (i.hasNext()) {
                i.next().getLeafsRecursive(leafs);
            }
        }
    }

    public ArrayList<ISegmentTreeElem> getLeafSegments() {
        ArrayList<ISegmentTreeElem> leafs = new ArrayList<ISegmentTreeElem>();
        getLeafSegmentsRecursive(leafs);
        return leafs;
    }

    /**
     * getLeafSegmentsRecursive only includes segments (not active CAnnotations)
     */
    public void getLeafSegmentsRecursive(ArrayList<ISegmentTreeElem> leafs) {
        if (isSegmentLeaf(true)) {
            leafs.add(this);
        } else {
            // Walks children_ directly rather than getChildren, so no annex objects are built
            // during the walk.
            Iterator<ISegmentTreeElem> i = children_.iterator();
            while (i.hasNext()) {
                ISegmentTreeElem nextElem = i.next();
                if (nextElem instanceof CBoneSegment) {
                    ((CBoneSegment) nextElem).getLeafSegmentsRecursive(leafs);
                }
            }
        }
    }

    /**
     * Requires children_ to exist and adds without a duplicate check.
     */
    public void addChildSegment(ISegmentTreeElem s) {
        children_.add(s);
    }

    public void removeChildSegment(CBoneSegment s) {
        children_.remove(s);
    }

    /**
     * Removes a tree element and the data behind it. A segment leaves children_, and its element
     * in every active owned image group gets status 3. An annex removes its payload: items with an
     * id below 1 are dropped from their list and stored ones are marked deleted; surface overlays
     * go through removeSurfaceOverlay with delete set, and landmarks are deleted by annotation
     * number. Listener elements are then unregistered from listenerObjects.
     */
    public void removeChild(ISegmentTreeElem s) {
        if (s == null) {
            RxLogWriter.LOG.debug("CBoneSegment.removeChild: Tried to remove elem but given param was null");
        } else if (s instanceof CBoneSegment) {
            CBoneSegment segment = (CBoneSegment) s;
            this.children_.remove(s);
            for (CImageGroup imGroup : this.getActiveImageGroupsOwned()) {
                ImageGroupElem groupElem = imGroup.getElement(segment.getImageID());
                if (groupElem != null) {
                    groupElem.setStatus(3);
                }
            }
        } else if (s instanceof SegmentAnnex) {
            SegmentAnnex movedLeaf = (SegmentAnnex) s;
            if (movedLeaf.getType() == SegmentAnnex.Type.ANNOTATION) {
                CAnnotation canno = movedLeaf.getCannotation();
                if (canno != null) {
                    if (canno.getAnnotationID() < 1) {
                        LinkedList<CAnnotation> cannos = getCAnnotations();
                        cannos.remove(canno);
                    } else {
                        canno.setDeleted();
                    }
                }
            } else if ((movedLeaf.getType() == SegmentAnnex.Type.DENTAL_MODEL) || (movedLeaf.getType() == SegmentAnnex.Type.PROFACE)
                    || (movedLeaf.getType() == SegmentAnnex.Type.ROOTS) || (movedLeaf.getType() == SegmentAnnex.Type.NERVE)) {
                CSurfaceOverlay surfOverlay = movedLeaf.getSurfaceOverlay();
                removeSurfaceOverlay(surfOverlay, true);

            } else if (movedLeaf.getType() == SegmentAnnex.Type.IMPLANT) {
                CImplant cimplant = movedLeaf.getCimplant();
                if (cimplant != null) {
                    if (cimplant.getImplantId() < 1) {
                        LinkedList<CImplant> cimplants = getImplants();
                        cimplants.remove(cimplant);
                    } else {
                        cimplant.delete();
                    }
                }

            } else if (movedLeaf.getType() == SegmentAnnex.Type.ANATOMIC_LANDMARK) {
                AnatomicLandmark landmark = movedLeaf.getAnatomicLandmark();
                if (landmark != null) {
                    deleteAnnotation(landmark.getCAnnotation().getAnnotationNumber());
                }
            }
            RxLogWriter.LOG.debug("Removed segment annex of type " + movedLeaf.getType() + " from parent " + this.getImageID());
        } else {
            RxLogWriter.LOG.debug("Segment tree: Tried to remove elem of unexpected type: " + s.toString() + ": " + s.getClass());
        }
        if (s instanceof ISegmentChangeListener) {
            RxLogWriter.LOG.debug("CBoneSegment.removeChild(): Removing listener from current parent...");
            this.removeListenerObject((ISegmentChangeListener) s);
        }
    }

    /**
     * Overlays with an id below 1 or without an original file are taken out of the list, and the
     * method returns false. Any other overlay is deleted or inactivated in place, and the method
     * returns true. A null overlay returns false.
     */
    public boolean removeSurfaceOverlay(CSurfaceOverlay surfOverlay, boolean delete) {
        boolean updatedCSO = false;
        if (surfOverlay != null) {
            if (surfOverlay.getSurfaceOverlay().getSurfaceOverlayID() < 1 || surfOverlay.getSurfaceOverlay().getOriginalFile() == null) {
                LinkedList<CSurfaceOverlay> surfOverlays = getCSurfaceOverlays();
                surfOverlays.remove(surfOverlay);
            } else {
                if (delete) {
                    surfOverlay.delete();
                } else {
                    surfOverlay.inactivate();
                }
                updatedCSO = true;
            }
        }
        return updatedCSO;
    }

    /**
     * True when children_ holds at least one CBoneSegment, active or not.
     */
    public boolean hasSegmentChilds() {
        boolean hasSegmentChilds = false;
        if (children_ != null && !children_.isEmpty()) {

            for (ISegmentTreeElem elem : children_) {
                if (elem instanceof CBoneSegment) {
                    hasSegmentChilds = true;
                    break;
                }
            }
        }
        return hasSegmentChilds;
    }

    public short[][] getData() {
        return getRawData();
    }

    /*
     * Returns the combined rotation matrix of segmentmatrices in parents and itself in the space used by ray-tracing
     */
    public Matrix4d segmentRotationInRayTracingFrame() {
        // Construct center point in world coordinates;
        Vector3d cubeCenterInWorld = new Vector3d(rootXs_ * xres_ / 2.0, rootYs_ * yres_ / 2.0, rootZs_ * zres_ / 2.0);

        // Construct matrices of translation to the center and back
        Matrix4d center = new Matrix4d();
        center.setIdentity();
        center.setTranslation(cubeCenterInWorld);
        Matrix4d centerInv = new Matrix4d(center);
        centerInv.invert();

        // Construct transformation through transformation chain (segment
        // hierarchy)
        Matrix4d segmentMatrix = new Matrix4d(getSegmentMatrixRecursively());

        // The product is C * M * C^-1, with C the translation to the root centre in millimetres,
        // so M acts about the volume centre. Conjugating by a translation leaves the upper 3x3
        // block unchanged, so once the translation is zeroed below, the rotation part of M
        // remains.
        segmentMatrix.mul(centerInv);
        segmentMatrix.mul(center, segmentMatrix);

        // Zero the translation vector to avoid translations.
        segmentMatrix.m03 = 0.0;
        segmentMatrix.m13 = 0.0;
        segmentMatrix.m23 = 0.0;

        return segmentMatrix;
    }

    /**
     * Finds the box of voxels above 0, widens it by one voxel on each side within the grid, copies
     * that box into a new array and rebuilds the raw image, moving the corner by the cropped
     * offset. Example: xs_ 10 with set voxels at x 3 to 6 gives minX 2 and exclusive maxX 8, so
     * compactXS is 6, covering x 2 to 7, and the corner x becomes corner.x + 2.
     */
    public void compact(Point3i corner) {
        // Crops the segment data to its non-zero bounding box and changes the image dimensions
        RxLogWriter.LOG.info("Compacting segment, id: " + this.getImageID());
        short[][] data_ = getData();

        int minX = xs_;
        int maxX = 0;
        int minY = ys_;
        int maxY = 0;
        int minZ = zs_;
        int maxZ = 0;

        // Full scan of the current grid; each slice z is a flat array indexed by y * xs_ + x.
        for (int z = 0; z < zs_; z++) {
            for (int y = 0; y < ys_; y++) {
                int offset = y * xs_;
                for (int x = 0; x < xs_; x++) {
                    int val = (int) data_[z][offset + x];
                    if (val > 0) {
                        if (x < minX) {
                            minX = x;
                        }
                        if (y < minY) {
                            minY = y;
                        }
                        if (z < minZ) {
                            minZ = z;
                        }
                        if (x > maxX) {
                            maxX = x;
                        }
                        if (y > maxY) {
                            maxY = y;
                        }
                        if (z > maxZ) {
                            maxZ = z;
                        }

                    }
                }
            }
        }

        RxLogWriter.LOG.debug("minX: " + minX + " maxX: " + maxX);
        RxLogWriter.LOG.debug("minY: " + minY + " maxY: " + maxY);
        RxLogWriter.LOG.debug("minZ: " + minZ + " maxZ: " + maxZ);
        // The minimum side gets one voxel of margin, clamped at 0.
        minX = minX - 1;
        minY = minY - 1;
        minZ = minZ - 1;

        if (minX < 0) {
            minX = 0;
        }
        if (minY < 0) {
            minY = 0;
        }
        if (minZ < 0) {
            minZ = 0;
        }

        // The max becomes an exclusive end, one voxel of margin past the last set voxel plus one
        // for exclusivity, clamped to the size.
        maxX = maxX + 2;
        maxY = maxY + 2;
        maxZ = maxZ + 2;

        if (maxX > xs_) {
            maxX = xs_;
        }
        if (maxY > ys_) {
            maxY = ys_;
        }
        if (maxZ > zs_) {
            maxZ = zs_;
        }

        int compactXS = maxX - minX;
        int compactYS = maxY - minY;
        int compactZS = maxZ - minZ;
        // When the box already equals the full grid, the data array is reused without copying.
        if (compactXS != xs_ || compactYS != ys_ || compactZS != zs_) {
            int origXs = xs_;
            int origYs = ys_;
            int origZs = zs_;

            // An inverted box, as produced when no voxel is above 0 on a grid wider than three
            // voxels, zeroes the sizes and returns before the raw image is rebuilt or the corner
            // is touched.
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                xs_ = 0;
                ys_ = 0;
                zs_ = 0;
                data_ = null;
                return;
            }
            // Copies row by row: the source index (minY + y) * origXs + minX + x in slice minZ + z
            // goes to the target index y * compactXS + x.
            short[][] temp = new short[compactZS][compactXS * compactYS];
            for (int z = 0; z < compactZS; z++) {
                for (int y = 0; y < compactYS; y++) {
                    int offset = (minY + y) * compactXS;
                    int minOffset = y * compactXS;
                    int fullOffset = (minY + y) * origXs;
                    for (int x = 0; x < compactXS; x++) {
                        temp[z][minOffset + x] = data_[minZ + z][fullOffset + (minX + x)];
                    }
                }
            }
            data_ = temp;
        }

        xs_ = compactXS;
        ys_ = compactYS;
        zs_ = compactZS;

        // The new corner is relative to the given corner, which is the position of the uncropped
        // grid; attribute 1800 is updated only if it already exists.
        segmentCorner_ = new Point3i(corner.x + minX, corner.y + minY, corner.z + minZ);
        ImageAttrib offsetAttr = getAttrib(1800);
        if (offsetAttr != null) {
            String val = segmentCorner_.x + "|" + segmentCorner_.y + "|" + segmentCorner_.z;
            offsetAttr.setStringValue(val);
        }
        // Sizes and segmentCorner_ are set before this call, so generateRawImage builds the raw
        // image with the cropped sizes and keeps the new non-zero corner.
        generateRawImage(xs_, ys_, zs_, data_);

        RxLogWriter.LOG.debug("compact(): cubeCorner: " + segmentCorner_);
        RxLogWriter.LOG.info("Compacting segment, id: " + this.getImageID() + " DONE");
    }

    /**
     * Writes the current corner to attribute 1800 through the proxy, fetching the stored attribute
     * first and loading segmentCorner_ from the local attribute if it is unset. For saved images
     * (id above 0), a fetched attribute without an id counts as no previous record. One that
     * belongs to another image gets status 3 and is likewise passed as null to updateImageAttrib.
     * Proxy failures are logged, and the local attribute is replaced anyway.
     */
    public void updateCornerPoint(IImagingProxy imagingProxy) {
        ImageAttrib oldOffsetAttr = new ImageAttrib();
        oldOffsetAttr.setImageID(getImageID());
        oldOffsetAttr.setAttribType(1800);
        try {
            LinkedList<ImageAttrib> oldOffsetAttrs = imagingProxy.selectImageAttrib(oldOffsetAttr);
            if (oldOffsetAttrs != null && !oldOffsetAttrs.isEmpty()) {
                oldOffsetAttr = oldOffsetAttrs.get(0);
            }
        } catch (Exception e) {
            RxLogWriter.LOG.error(e);
        }

        if (segmentCorner_ == null && oldOffsetAttr != null) {
            segmentCorner_ = getSubSegmentCorner();
        }

        if (segmentCorner_ != null) {
            String val = segmentCorner_.x + "|" + segmentCorner_.y + "|" + segmentCorner_.z;
            ImageAttrib offsetVectorAttr = new ImageAttrib();
            offsetVectorAttr.setImageID(getImageID());
            offsetVectorAttr.setAttribType(1800);
            offsetVectorAttr.setStringValue(val);
            try {
                if (getImageID() > 0) {
                    if (oldOffsetAttr != null && oldOffsetAttr.getAttribID() < 1) {
                        oldOffsetAttr = null;
                    } else if (oldOffsetAttr != null && oldOffsetAttr.getImageID() != offsetVectorAttr.getImageID()) {
                        RxLogWriter.LOG.debug("ERROR: offset attrib has wrong imageId, attribId: " + oldOffsetAttr.getAttribID() + " current image: " + getImageID());
                        oldOffsetAttr.setStatus(3);
                        oldOffsetAttr = null;
                    }
                    offsetVectorAttr = imagingProxy.updateImageAttrib(oldOffsetAttr, offsetVectorAttr, PermissionTokenTool.getUser().getUserToken());
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
            replaceAttribute(offsetVectorAttr);
        }
    }

    /**
     * Maps a world point into this segment's grid frame by applying Tz * T^-1 * L * M^-1 * L *
     * Tz^-1. M is the composed segment matrix, L mirrors z, T translates by the corner in
     * millimetres, and Tz translates by rootZs_ * zres_ along z. The point is shifted by the root
     * depth, mirrored, has the segment motion undone, is mirrored back, is moved to the corner
     * origin and is shifted back.
     */
    public Point3d worldToSegment(Point3d p) {
        Point3d p_prime = new Point3d(p);

        Point3i cubeCorner = getSegmentCornerRecursively();

        // Set translation matrix with subvolume origin in world space to matrix
        // t
        Vector3d subVolumeOrigin_ = new Vector3d(cubeCorner.x * xres_, cubeCorner.y * yres_, cubeCorner.z * zres_);
        Matrix4d t = new Matrix4d();
        t.setIdentity();
        t.setTranslation(subVolumeOrigin_);

        Matrix4d tinv = new Matrix4d(t);
        tinv.invert();

        Matrix4d leftHanded = new Matrix4d();
        leftHanded.setIdentity();
        leftHanded.m22 = -1;

        Matrix4d currentTransformation_ = new Matrix4d(getSegmentMatrixRecursively());

        // mul(a) post-multiplies and mul(a, b) stores a * b, so these three lines give L * M * L *
        // T before the inversion.
        currentTransformation_.mul(leftHanded);
        currentTransformation_.mul(leftHanded, currentTransformation_);
        currentTransformation_.mul(t);
        currentTransformation_.invert();

        t = new Matrix4d();
        t.setIdentity();
        t.setTranslation(new Vector3d(0, 0, rootZs_ * zres_));

        tinv = new Matrix4d(t);
        tinv.invert();

        currentTransformation_.mul(tinv);
        currentTransformation_.mul(t, currentTransformation_);
        currentTransformation_.transform(p_prime);

        return p_prime;
    }

    /**
     * Returns H * M, where H is getHeadOrientationInWorld (identity when no orientation exists)
     * and M is the composed segment matrix, so the segment motion applies first and the head
     * orientation after it.
     */
    public Matrix4d getSegmentTransform() {
        Matrix4d headOrientationMatrix = new Matrix4d();
        headOrientationMatrix.setIdentity();
        if (this.getHeadOrientationInWorld() != null) {
            headOrientationMatrix = new Matrix4d(this.getHeadOrientationInWorld());
        }

        Matrix4d segmentMatrix = new Matrix4d();
        segmentMatrix.setIdentity();
        Matrix4d segmentMat = this.getSegmentMatrixRecursively();
        if (segmentMat != null) {
            segmentMatrix = segmentMat;
        }
        segmentMatrix.mul(headOrientationMatrix, segmentMatrix);
        return segmentMatrix;
    }

    /**
     * Translation from the root volume centre to this segment's centre, both converted with
     * getVoxelPointAsWorldPoint so z is flipped; it is identity when the segment has the root's
     * size. Example: root 400 per axis, zres_ 0.2, corner (100, 100, 100) and size 50 give centres
     * (125, 125, 125) and (200, 200, 200). These map to (25, 25, 55) and (40, 40, 40), so the
     * offset is (-15, -15, 15).
     */
    public Matrix4d segmentOffsetFromRootCenterToChildCenter() {
        Matrix4d offsetMat = new Matrix4d();
        offsetMat.setIdentity();

        if (xs_ != rootXs_ || ys_ != rootYs_ || zs_ != rootZs_) {
            Point3i segmentCorner = this.getSegmentCornerRecursively();

            Point3d centerInSliceFrame = new Point3d(rootXs_ / 2.0, rootYs_ / 2.0, rootZs_ / 2.0);
            Point3d segmentCenterInSliceFrame = new Point3d(segmentCorner.x + xs_ / 2.0, segmentCorner.y + ys_ / 2.0,
                    segmentCorner.z + zs_ / 2.0);

            Point3d centerInWorld = getVoxelPointAsWorldPoint(centerInSliceFrame);
            Point3d segmentCenterInWorld = getVoxelPointAsWorldPoint(segmentCenterInSliceFrame);

            Point3d offset = new Point3d(segmentCenterInWorld);
            offset.sub(centerInWorld);
            offsetMat.setTranslation(new Vector3d(offset));
        }

        return offsetMat;
    }

    public Matrix4d getSliceSegmentToWorld() {
        Point3d segmentCenterInSliceFrame = new Point3d(xs_ / 2.0, ys_ / 2.0, zs_ / 2.0);
        Point3d segmentCenterInWorld = getVoxelPointAsWorldPoint(segmentCenterInSliceFrame);
        Vector3d tr = new Vector3d(-segmentCenterInWorld.x, -segmentCenterInWorld.y, -segmentCenterInWorld.z);

        Matrix4d segmentCenter = new Matrix4d();
        segmentCenter.setIdentity();
        segmentCenter.setTranslation(tr);

        Point3d rootCenterInSliceFrame = new Point3d(rootXs_ / 2.0, rootYs_ / 2.0, rootZs_ / 2.0);
        Point3d rootCenterInWorld = getVoxelPointAsWorldPoint(rootCenterInSliceFrame);

        Matrix4d rootCenter = new Matrix4d();
        rootCenter.setIdentity();
        rootCenter.setTranslation(new Vector3d(rootCenterInWorld));
        rootCenter.mul(segmentCenter);

        return getSegmentOffsetMatrixInJ3DWithTurnedZ();
    }

    /**
     * Translation to the segment's corner in millimetres, with z measured from the opposite end of
     * the root volume as (root depth - frame count - corner z) * zres_. Example: root depth 400,
     * 50 frames, corner z 100 and zres_ 0.2 give 250 * 0.2 = 50 mm.
     */
    public Matrix4d getSegmentOffsetMatrixInJ3DWithTurnedZ() {
        Matrix4d offsetMat = new Matrix4d();
        offsetMat.setIdentity();

        Point3i segmentCorner = this.getSegmentCornerRecursively();

        Vector3d offset = new Vector3d(segmentCorner.x * xres_, segmentCorner.y * yres_, (getRootSizeZ() - getSizeZ() - segmentCorner.z) * zres_);

        offsetMat.setTranslation(offset);

        return offsetMat;
    }

    /**
     * Does not touch xs_, ys_ or zs_, so the caller must keep them in step with the given sizes;
     * the corner is refreshed first through getSubSegmentCorner.
     */
    public void generateRawImage(int sizeX, int sizeY, int sizeZ, short[][] data) {
        segmentCorner_ = getSubSegmentCorner();

        RawImage rawImage = new RawImage(sizeX, sizeY, sizeZ, data, null);
        setRawImage(rawImage);
    }

    /**
     * Installs the full-size grid and then crops it with compact, so the corner passed in is the
     * position of the uncropped grid, and the stored corner ends up shifted to the box that
     * compact finds.
     */
    public void generateRawImage(Point3i corner, int sizeX, int sizeY, int sizeZ, short[][] data) {
        xs_ = sizeX;
        ys_ = sizeY;
        zs_ = sizeZ;

        RawImage rawImage = new RawImage(sizeX, sizeY, sizeZ, data, null);
        setRawImage(rawImage);

        compact(corner);
    }

    /**
     * Sums the local corners down the parent chain. Example: a parent corner of (10, 20, 30) and a
     * local corner of (5, 5, 5) give (15, 25, 35) in root voxels.
     */
    public Point3i getSegmentCornerRecursively() {
        Point3i parentCorner = null;
        if (parent != null) {
            parentCorner = parent.getSegmentCornerRecursively();
        }

        Point3i localCorner = getSubSegmentCorner();
        if (parentCorner != null) {
            localCorner = new Point3i(localCorner.x + parentCorner.x, localCorner.y + parentCorner.y, localCorner.z + parentCorner.z);
        }

        return localCorner;
    }

    /**
     * Zeroes the corner and writes "0|0|0" into attribute 1800 when it exists, so the next
     * getSubSegmentCorner, which re-reads the attribute for a zero corner, also yields zero.
     */
    public void resetSegmentCorner() {
        segmentCorner_ = new Point3i(0, 0, 0);

        ImageAttrib offsetAttr = getAttrib(1800);
        if (offsetAttr != null) {
            String val = segmentCorner_.x + "|" + segmentCorner_.y + "|" + segmentCorner_.z;
            offsetAttr.setStringValue(val);
        }
    }

    /**
     * Returns the cached corner unless it is zero and attribute 1800 has text, in which case the
     * "x|y|z" text is parsed; a null cache is first created as zero. Example: "12|34|5" gives (12,
     * 34, 5). Fewer than three parts, or a part that fails to parse, keep the current corner and
     * only log.
     */
    public Point3i getSubSegmentCorner() {
        String offsetVecStr = this.getStringAttrib(1800);

        if (segmentCorner_ == null) {
            segmentCorner_ = new Point3i();
        } else if ((offsetVecStr == null || offsetVecStr.isEmpty()) || segmentCorner_.x != 0 || segmentCorner_.y != 0 || segmentCorner_.z != 0) {
            return segmentCorner_;
        }
        if (offsetVecStr != null && !offsetVecStr.isEmpty()) {
            try {
                String[] coords = offsetVecStr.split("\\|");
                int[] coordsInt = new int[3];
                if (coords != null && coords.length > 2) {
                    String arg;
                    for (int i = 0; i <= 2; i++) {
                        arg = coords[i];
                        int argInt = Integer.parseInt(arg);
                        coordsInt[i] = argInt;
                    }
                    segmentCorner_ = new Point3i(coordsInt);
                }
            } catch (Exception e) {
                RxLogWriter.LOG.info("Exception while trying to load segment corner point from image attrib: " + e.getMessage());
            }
        }
        return segmentCorner_;
    }

    /**
     * Sets the cache only; attribute 1800 is not updated, and a zero corner is replaced by the
     * attribute value on the next read.
     */
    public void setSubSegmentCorner(Point3i cornerPoint) {
        this.segmentCorner_ = cornerPoint;
    }

    /**
     * Builds the full child list through getChildren, annexes included, on every call.
     */
    @Override
    public boolean isLeaf() {
        return getChildren().isEmpty();
    }

    /**
     * isSegmentLeaf only takes segments (no CAnnotation ISegmentTreeElems) into account, which means it
     * returns true if this segment has no CBoneSegments among its elements.
     */
    public boolean isSegmentLeaf(boolean onlyActiveChilds) {
        boolean isSegmentLeaf = true;
        if (children_ != null && !children_.isEmpty()) {
            for (ISegmentTreeElem elem : children_) {
                if (elem instanceof CBoneSegment) {
                    if (onlyActiveChilds) {
                        if (((CBoneSegment) elem).getImageInfo().getStatus() == 1) {
                            isSegmentLeaf = false;
                            break;
                        }
                    } else {
                        isSegmentLeaf = false;
                        break;
                    }
                }
            }
        }

        return isSegmentLeaf;
    }

    public int getXS() {
        return xs_;
    }

    public int getYS() {
        return ys_;
    }

    public int getZS() {
        return zs_;
    }

    public void setXS(int value) {
        xs_ = value;
    }

    public void setYS(int value) {
        ys_ = value;
    }

    public void setZS(int value) {
        zs_ = value;
    }

    public double getXRes() {
        return xres_;
    }

    public double getYRes() {
        return yres_;
    }

    public double getZRes() {
        return zres_;
    }

    public void setXRes(double value) {
        xres_ = value;
    }

    public void setYRes(double value) {
        yres_ = value;
    }

    public void setZRes(double value) {
        zres_ = value;
    }

    public int getRootSizeX() {
        return rootXs_;
    }

    public int getRootSizeY() {
        return rootYs_;
    }

    public int getRootSizeZ() {
        return rootZs_;
    }

    /*
     * Trilinear interpolation
     */
    public double getValueTrilinearInSegmentVoxel(short[][] rootData, double x, double y, double z) {
        // Samples the root image at a point given in this segment's voxel coordinates. It takes
        // the eight surrounding voxels from rootData, zeroes those whose mask voxel is 0, and
        // blends them trilinearly.
        short[][] data_ = getData();

        if (data_ == null || data_.length < 1) {
            return 0.0;
        }
        int x_int;
        int y_int;
        int z_int;
        x_int = (int) x;
        y_int = (int) y;
        z_int = (int) z;

        // Coordinates must lie in [0, size - 1) so that the +1 neighbours exist; anything else,
        // including negative values, returns 0.
        if (x < 0 || y < 0 || z < 0 || (x >= ((double) (xs_) - 1)) || (y >= ((double) (ys_) - 1)) || (z >= ((double) (zs_) - 1))) {
            return 0.0;
        } else {
            float x_frac, y_frac, z_frac;
            x_frac = (float) (x - x_int);
            y_frac = (float) (y - y_int);
            z_frac = (float) (z - z_int);

            // Root indices are the segment indices plus the absolute corner, with the root row
            // stride rootXs_.
            int rootX_int = x_int + this.getSegmentCornerRecursively().x;
            int rootY_int = y_int + this.getSegmentCornerRecursively().y;
            int rootZ_int = z_int + this.getSegmentCornerRecursively().z;

            // Root intensities are used only where the segment mask is set; other voxels count as 0
            short p000 = (short) (data_[z_int][xs_ * y_int + x_int] > 0 ? rootData[rootZ_int][rootXs_ * rootY_int + rootX_int] : 0);
            short p001 = (short) (data_[z_int][xs_ * y_int + x_int + 1] > 0 ? rootData[rootZ_int][rootXs_ * rootY_int + rootX_int + 1] : 0);
            short p010 = (short) (data_[z_int][xs_ * (y_int + 1) + x_int] > 0 ? rootData[rootZ_int][rootXs_ * (rootY_int + 1) + rootX_int] : 0);
            short p011 = (short) (data_[z_int][xs_ * (y_int + 1) + x_int + 1] > 0
                    ? rootData[rootZ_int][rootXs_ * (rootY_int + 1) + rootX_int + 1] : 0);
            short p100 = (short) (data_[z_int + 1][xs_ * y_int + x_int] > 0 ? rootData[rootZ_int + 1][rootXs_ * rootY_int + rootX_int] : 0);
            short p101 = (short) (data_[z_int + 1][xs_ * y_int + x_int + 1] > 0
                    ? rootData[rootZ_int + 1][rootXs_ * rootY_int + rootX_int + 1] : 0);
            short p110 = (short) (data_[z_int + 1][xs_ * (y_int + 1) + x_int] > 0
                    ? rootData[rootZ_int + 1][rootXs_ * (rootY_int + 1) + rootX_int] : 0);
            short p111 = (short) (data_[z_int + 1][xs_ * (y_int + 1) + x_int + 1] > 0
                    ? rootData[rootZ_int + 1][rootXs_ * (rootY_int + 1) + rootX_int + 1] : 0);

            // Blends along x, then y, then z. Example: x 2.25 with p000 100, p001 200 and y and z
            // fractions of 0 gives 0.75 * 100 + 0.25 * 200 = 125.
            return ((1 - z_frac) * ((1 - y_frac) * ((1 - x_frac) * p000 + x_frac * p001) + y_frac * ((1 - x_frac) * p010 + x_frac * p011))
                    + z_frac * ((1 - y_frac) * ((1 - x_frac) * p100 + x_frac * p101) + y_frac * ((1 - x_frac) * p110 + x_frac * p111)));
        }

    }

    public short getValueInSegmentVoxel(double x, double y, double z) {
        return 0;
    }

    @Override
    public String toString() {
        return getTransientName();
    }

    /**
     * Caches the name on first use; later attribute changes show only after setName or getName
     * refresh it.
     */
    private String getTransientName() {
        if (m_nameTransient == null || m_nameTransient.isEmpty()) {
            m_nameTransient = getName();
        }
        return this.m_nameTransient;
    }

    /**
     * Depth-first search over getChildren for the node whose child list contains the given
     * element, matched with equals; it returns null when the element is absent. A nested result
     * that is an annex is replaced by this segment. Elements that are not CBoneSegment are cast to
     * SegmentAnnex, so only those two kinds may be searched for.
     */
    @Override
    public ISegmentTreeElem findParentOfNodeRecursively(ISegmentTreeElem iSegmentTreeElem) {
        ArrayList<ISegmentTreeElem> childs = getChildren();
        if (childs != null && !childs.isEmpty()) {
            for (ISegmentTreeElem child : childs) {
                if (iSegmentTreeElem instanceof CBoneSegment) {
                    if (iSegmentTreeElem.equals(child)) {
                        return this;
                    }
                } else {
                    SegmentAnnex annex = (SegmentAnnex) iSegmentTreeElem;
                    if (annex.equals(child)) {
                        return this;
                    }
                }

                ISegmentTreeElem subParent = child.findParentOfNodeRecursively(iSegmentTreeElem);

                if (subParent != null) {
                    if (subParent instanceof SegmentAnnex) {
                        return this;
                    } else {
                        return subParent;
                    }
                }

            }
        }
        return null;
    }

    /**
     * Stores the matrix and then notifies listeners through refreshListeners.
     */
    public void setHeadOrientation(Matrix4d headOrientation) {
        setHeadOrientationMatrix(headOrientation);
        refreshListeners();
    }

    public void deleteHeadOrientation() {
        deleteHeadOrientationMatrix();
        refreshListeners();
    }

    /**
     * Every matrix change notifies listeners after the superclass has stored the new matrix.
     */
    @Override
    public void setSegmentMatrix(Matrix4d matrix) {
        super.setSegmentMatrix(matrix);
        refreshListeners();
    }

    /**
     * Only the root holds the head orientation. Other segments climb the parents to reach it and
     * get null when the chain ends without a root.
     */
    public Matrix4d getHeadOrientation() {
        if (isRootSegment) {
            return getHeadOrientationMatrix();
        }
        if (parent != null) {
            return parent.getHeadOrientation();
        }
        return null;
    }

    public Matrix4d getCenterMatrix() {
        // Translation to the center of the root volume
        Matrix4d center = new Matrix4d();
        center.setIdentity();
        center.setTranslation(new Vector3d(rootXs_ * xres_ / 2.0, rootYs_ * yres_ / 2.0, rootZs_ * zres_ / 2.0));
        return center;
    }

    /**
     * Returns C * H^-1 * C^-1, with H the root head orientation and C the translation to the root
     * centre in millimetres, so the inverse orientation acts about the volume centre; null when no
     * orientation exists.
     */
    public Matrix4d getHeadOrientationInWorld() {
        Matrix4d headOrientMat = getHeadOrientation();

        if (headOrientMat == null) {
            return null;
        }

        Matrix4d headOrientation = new Matrix4d(headOrientMat);

        // Translation to the center of the root volume
        Matrix4d center = new Matrix4d();
        center.setIdentity();
        // Transform head orientation from world point to centered world point
        center.setTranslation(new Vector3d(rootXs_ * xres_ / 2.0, rootYs_ * yres_ / 2.0, rootZs_ * zres_ / 2.0));

        Matrix4d centerInv = new Matrix4d(center);
        centerInv.invert();

        headOrientation.invert();
        headOrientation.mul(centerInv);
        headOrientation.mul(center, headOrientation);

        return headOrientation;
    }

    /**
     * Same as getHeadOrientationInWorld, but the translation of H is cleared first, so only its
     * rotation is inverted about the centre.
     */
    public Matrix4d getHeadOrientationRotationInWorld() {
        Matrix4d headOrientMat = getHeadOrientation();

        if (headOrientMat == null) {
            return null;
        }

        Matrix4d headOrientationRotation = new Matrix4d(headOrientMat);

        headOrientationRotation.m03 = 0.0;
        headOrientationRotation.m13 = 0.0;
        headOrientationRotation.m23 = 0.0;

        Matrix4d headOrientation = new Matrix4d(headOrientationRotation);

        // Translation to the center of the root volume
        Matrix4d center = new Matrix4d();
        center.setIdentity();
        // Transform head orientation from world point to centered world point
        center.setTranslation(new Vector3d(rootXs_ * xres_ / 2.0, rootYs_ * yres_ / 2.0, rootZs_ * zres_ / 2.0));

        Matrix4d centerInv = new Matrix4d(center);
        centerInv.invert();

        headOrientation.invert();
        headOrientation.mul(centerInv);
        headOrientation.mul(center, headOrientation);

        return headOrientation;
    }

    /**
     * Adds every selected active descendant to segments, each child after its own descendants, and
     * returns this segment. The segment it is called on is never added, because each node's
     * selection is checked by its parent.
     */
    public CBoneSegment getSelectedSegmentsRecursively(ArrayList<CBoneSegment> segments) {
        CBoneSegment targetSegment = this;

        ArrayList<CBoneSegment> childs = getChildSegments(true);
        if (childs != null && !childs.isEmpty()) {
            for (CBoneSegment child : childs) {
                CBoneSegment advocate = child.getSelectedSegmentsRecursively(segments);
                if (advocate.isSelected_) {
                    segments.add(advocate);
                }
            }
        }

        return targetSegment;
    }

    /**
     * Collects active descendants that have no child segments at all (inactive ones count as
     * children), in the same post-order, and returns this segment.
     */
    public CBoneSegment getAllSegmentsWithoutChildsRecursively(ArrayList<CBoneSegment> segments) {
        CBoneSegment targetSegment = this;

        ArrayList<CBoneSegment> childs = getChildSegments(true);
        if (childs != null && !childs.isEmpty()) {
            for (CBoneSegment child : childs) {
                CBoneSegment advocate = child.getAllSegmentsWithoutChildsRecursively(segments);
                if (!advocate.hasSegmentChilds()) {
                    segments.add(advocate);
                }
            }
        }

        return targetSegment;
    }

    /**
     * Clears the selection of every segment in the subtree that has active children; segments
     * without active children keep their state.
     */
    public void unselectParentsRecursively() {
        CBoneSegment targetSegment = this;

        ArrayList<CBoneSegment> childs = getChildSegments(true);
        if (childs != null && !childs.isEmpty()) {
            targetSegment.setSelected(false);
            for (CBoneSegment child : childs) {
                child.unselectParentsRecursively();
            }
        }

    }

    /**
     * Collects non-root active descendants whose raw data is present, in post-order, and returns
     * this segment.
     */
    public CBoneSegment getSegmentsWithNonNullDataRecursively(ArrayList<CBoneSegment> segments) {
        CBoneSegment targetSegment = this;

        ArrayList<CBoneSegment> childs = getChildSegments(true);
        if (childs != null && !childs.isEmpty()) {
            for (CBoneSegment child : childs) {
                CBoneSegment advocate = child.getSegmentsWithNonNullDataRecursively(segments);
                if (advocate.getData() != null) {
                    if (!advocate.isRootSegment) {// Remove root segment from
                        // list
                        segments.add(advocate);
                    }
                }
            }
        }

        return targetSegment;
    }

    /**
     * Tests a point in root voxels against the segment's box and mask. Lower bounds are strict and
     * upper bounds exclusive, so with corner (10, 10, 10) and size 20 only coordinates above 10
     * and below 30 pass. Inside, the point is truncated to a local index, and the result is true
     * when that voxel is above 0.
     */
    public boolean checkIfContainsVoxelPoint(Point3d voxelPoint) {
        Point3i cornerPoint = getSegmentCornerRecursively();

        if (cornerPoint.x < voxelPoint.x && cornerPoint.y < voxelPoint.y && cornerPoint.z < voxelPoint.z
                && voxelPoint.x < cornerPoint.x + xs_ && voxelPoint.y < cornerPoint.y + ys_ && voxelPoint.z < cornerPoint.z + zs_) {
            int offset = (((int) voxelPoint.y - cornerPoint.y) * xs_);
            int voxZ = ((int) voxelPoint.z - cornerPoint.z);
            int voxXY = offset + ((int) voxelPoint.x - cornerPoint.x);
            int val = 0;

            short[][] data_ = getData();
            // Checks the index against the actual array lengths before reading, so a data array
            // smaller than the stored sizes gives false.
            if ((data_.length > voxZ) && (data_[voxZ].length > voxXY)) {
                val = (int) data_[voxZ][voxXY];
            }

            return val > 0;
        }

        return false;
    }

    /**
     * Gathers this segment's annotations, all of them or only active ones, followed by those of
     * every child segment; child segments themselves are not filtered by status.
     */
    public ArrayList<CAnnotation> getCAnnotationsRecursively(boolean activeOnly) {
        ArrayList<CAnnotation> annos = new ArrayList<CAnnotation>();
        LinkedList<CAnnotation> myAnnos = activeOnly ? getActiveCAnnotations() : getCAnnotations();
        if (myAnnos != null) {
            annos.addAll(myAnnos);
        }

        ArrayList<CBoneSegment> childSegments = getChildSegments(false);
        for (CBoneSegment childSegment : childSegments) {
            ArrayList<CAnnotation> subCannos = childSegment.getCAnnotationsRecursively(activeOnly);
            annos.addAll(subCannos);
        }

        return annos;
    }

    /**
     * Returns root * ... * parent * this, composed from a fresh identity at the top, so callers
     * may modify the result. Missing matrices count as identity, and the climb stops at the root
     * even if it has a parent.
     */
    public Matrix4d getSegmentMatrixRecursively() {
        Matrix4d parentMatrix = null;

        if (!isRootSegment && parent != null) {
            parentMatrix = parent.getSegmentMatrixRecursively();
        }
        if (parentMatrix == null) {
            parentMatrix = new Matrix4d();
            parentMatrix.setIdentity();
        }

        Matrix4d currentMatrix = getSegmentMatrix();
        if (currentMatrix == null) {
            currentMatrix = new Matrix4d();
            currentMatrix.setIdentity();
        }

        Matrix4d leafMatrix = parentMatrix;
        leafMatrix.mul(currentMatrix);

        return leafMatrix;
    }

    /**
     * Returns the live list, which the copy constructor shares with new segments.
     */
    public ArrayList<ISegmentChangeListener> getListenerObjects() {
        return listenerObjects;
    }

    /**
     * @return the listenerPanels
     */
    private ArrayList<ISegmentChangeListener> getListenerPanels() {
        return listenerPanels;
    }

    /**
     * Ignores null and duplicates. The list must exist, which the CImage constructor or
     * resetListeners ensures.
     */
    public void addListenerObject(ISegmentChangeListener listener) {
        if (listener != null) {
            if (!listenerObjects.contains(listener)) {
                listenerObjects.add(listener);
            }
        }
    }

    public void addListenerPanel(ISegmentChangeListener listener) {
        if (listener != null) {
            if (!listenerPanels.contains(listener)) {
                listenerPanels.add(listener);
            }
        }
    }

    public void removeListenerObject(ISegmentChangeListener listener) {
        if (listener != null) {
            if (listenerObjects.contains(listener)) {
                listenerObjects.remove(listener);
            }
        }
    }

    /**
     * Creates new empty lists instead of clearing the old ones, so segments that shared the old
     * lists keep them intact.
     */
    public void resetListeners() {
        listenerObjects = new ArrayList<ISegmentChangeListener>();
        listenerPanels = new ArrayList<ISegmentChangeListener>();
    }

    /**
     * Notifies in a fixed order: listener objects across the subtree, then panels down the
     * subtree, then the panels registered on the top of the tree.
     */
    public void refreshListeners() {
        notifyListenerObjectsRecursively();
        notifyListenerPanelsRecursively(false);
        notifyRootSegmentsListenerPanels();
    }

    /**
     * Every listener object of this segment and of every active descendant receives the segment it
     * is registered on, not the one that changed.
     */
    public void notifyListenerObjectsRecursively() {
        if (listenerObjects != null && !listenerObjects.isEmpty()) {
            for (ISegmentChangeListener listener : listenerObjects) {
                if (listener != null) {
                    listener.segmentTransformChanged(this);
                }
            }
        }

        ArrayList<CBoneSegment> childSegments = getChildSegments(true);
        for (CBoneSegment childSegment : childSegments) {
            childSegment.notifyListenerObjectsRecursively();
        }
    }

    /**
     * Climbs to the topmost ancestor and, if that node is the root, notifies its panels other than
     * slice panels; listeners without a type are skipped.
     */
    private void notifyRootSegmentsListenerPanels() {
        if (this.parent != null) {
            parent.notifyRootSegmentsListenerPanels();
        } else {
            if (listenerPanels != null && !listenerPanels.isEmpty()) {
                for (ISegmentChangeListener listener : listenerPanels) {
                    if (listener != null && isRootSegment
                            && listener.getListenerType() != null
                            && listener.getListenerType() != ISegmentChangeListener.SegmentListenerType.SurgerySlicePanel) {
                        listener.segmentTransformChanged(this);
                    }
                }
            }
        }
    }

    /**
     * A slice panel is notified at the highest level that has one and not again further down that
     * branch. A ray tracing panel at this level stops the descent into children for all panel
     * types. Example: if the root holds a ray tracing panel, no child panel is notified.
     */
    private void notifyListenerPanelsRecursively(boolean slicePanelsNotifiedOnUpperLevel) {
        boolean rayTracingPanelNotified = false;

        boolean slicePanelsAlreadyNotified = slicePanelsNotifiedOnUpperLevel;

        if (listenerPanels != null && !listenerPanels.isEmpty()) {
            for (ISegmentChangeListener listener : listenerPanels) {
                if (listener != null) {
                    if (!slicePanelsNotifiedOnUpperLevel
                            && (listener.getListenerType() != null
                            && listener.getListenerType() == ISegmentChangeListener.SegmentListenerType.SurgerySlicePanel)) {
                        listener.segmentTransformChanged(this);
                        slicePanelsAlreadyNotified = true;
                    }

                    if (listener.getListenerType() != null
                            && listener.getListenerType() == ISegmentChangeListener.SegmentListenerType.RayTracingPanel) {
                        listener.segmentTransformChanged(this);
                        rayTracingPanelNotified = true;
                    }
                }
            }
        }

        if (!rayTracingPanelNotified) {
            ArrayList<CBoneSegment> childSegments = getChildSegments(true);
            for (CBoneSegment childSegment : childSegments) {
                childSegment.notifyListenerPanelsRecursively(slicePanelsAlreadyNotified);
            }
        }
    }

    /**
     * The collection lives on the topmost node and is built lazily from all active annotations in
     * the tree; calls on children delegate upward.
     */
    @Override
    public AnatomicLandmarkCollection getAnatomicLandmarkCollection() {
        if (this.parent != null) {
            return parent.getAnatomicLandmarkCollection();
        }
        if (this.m_AnatomicLandmarkCollection == null) {
            ArrayList<CAnnotation> annotations = getCAnnotationsRecursively(true);
            m_AnatomicLandmarkCollection = new AnatomicLandmarkCollection();
            m_AnatomicLandmarkCollection.updateLandmarks(annotations);
        }
        return m_AnatomicLandmarkCollection;
    }

    /**
     * On the topmost node, rebuilds the collection from the current annotations and replaces the
     * cached one.
     */
    public AnatomicLandmarkCollection refreshAnatomicLandmarkCollection() {
        if (this.parent != null) {
            return parent.getAnatomicLandmarkCollection();
        }
        ArrayList<CAnnotation> annotations = getCAnnotationsRecursively(true);
        m_AnatomicLandmarkCollection = new AnatomicLandmarkCollection();
        m_AnatomicLandmarkCollection.updateLandmarks(annotations);

        return m_AnatomicLandmarkCollection;
    }

    /**
     * Filters the tree-wide collection to landmarks whose annotation is in this segment's own
     * annotation list.
     */
    public ArrayList<AnatomicLandmark> getAnatomicLandmarks() {
        AnatomicLandmarkCollection collection = getAnatomicLandmarkCollection();
        ArrayList<AnatomicLandmark> landmarks = new ArrayList<AnatomicLandmark>();
        for (AnatomicLandmark tmpLandmark : collection.getLandmarks(-1)) {
            if (this.getCAnnotations().contains(tmpLandmark.getCAnnotation())) {
                landmarks.add(tmpLandmark);
            }
        }
        return landmarks;
    }

    /**
     * Returns the nodes from the top ancestor down to this segment, in that order.
     */
    public ArrayList<Object> getTreePathRecursively() {
        ArrayList<Object> pathSoFar = new ArrayList<Object>();
        if (this.parent != null) {
            ArrayList<Object> parentTreePath = parent.getTreePathRecursively();
            pathSoFar.addAll(parentTreePath);
        }

        pathSoFar.add(this);

        return pathSoFar;
    }

    /**
     * Applies the offset from the root centre to the segment centre and then this segment's own
     * matrix (not the composed one); identity is used when no matrix is set.
     */
    public Point3d segmentToWorld(Point3d p) {
        Point3d p_prime = new Point3d(p);

        Matrix4d currentTransformation = new Matrix4d();
        currentTransformation.setIdentity();
        if (this.getSegmentMatrix() != null) {
            currentTransformation = this.getSegmentMatrix();
        }

        Matrix4d segmentOffset = segmentOffsetFromRootCenterToChildCenter();

        currentTransformation.mul(segmentOffset);

        if (currentTransformation != null) {
            currentTransformation.transform(p_prime);
        }

        return p_prime;
    }

    /**
     * Builds T(axisStart) * R * T(-axisStart), a rotation by angleInRad about the line through the
     * two points using the axis-angle matrix of their unit direction. It hands the result to
     * addMatrix on this segment if it is a leaf, or on every segment among its leaves otherwise.
     * The two points must differ, since normalizing a zero vector yields NaN.
     */
    public void rotateAboutAxis(Point3d axisStart, Point3d axisEnd, double angleInRad) {
        Matrix4d t0 = new Matrix4d();
        t0.setIdentity();
        Vector3d temp = new Vector3d(axisStart);
        temp.scale(1.0f);
        t0.setTranslation(temp);

        Vector3d u = new Vector3d(axisEnd);
        u.sub(axisStart);
        u.normalize();

        double ct = Math.cos(angleInRad);
        double st = Math.sin(angleInRad);

        // Rotation by angleInRad about the unit axis u
        double[] rot = new double[]{
            ct + u.x * u.x * (1 - ct), u.x * u.y * (1 - ct) - u.z * st, u.x * u.z * (1 - ct) + u.y * st, 0,
            u.y * u.x * (1 - ct) + u.z * st, ct + u.y * u.y * (1 - ct), u.y * u.z * (1 - ct) - u.x * st, 0,
            u.z * u.x * (1 - ct) - u.y * st, u.z * u.y * (1 - ct) + u.x * st, ct + u.z * u.z * (1 - ct), 0,
            0, 0, 0, 1
        };

        Matrix4d r = new Matrix4d(rot);
        Matrix4d t1 = new Matrix4d();
        t1.setIdentity();
        // The same vector negated gives the translation back from the axis point.
        temp.scale(-1);
        t1.setTranslation(temp);

        // t0 becomes T(axisStart) * R * T(-axisStart): points move to the axis origin, rotate
        // there and move back.
        t0.mul(r);
        t0.mul(t1);
        if (isLeaf()) {
            this.addMatrix(t0);
        } else {
            ArrayList<ISegmentTreeElem> leafs = this.getLeafs();
            for (ISegmentTreeElem s : leafs) {
                if (s instanceof CBoneSegment) {
                    ((CBoneSegment) s).addMatrix(t0);
                }
            }
        }
    }

    public Stack<Matrix4d> resetTransformations() {
        return null;
    }

    public void setTransformations(Stack<Matrix4d> transformations) {

    }

    /**
     * Wraps delta in a translation matrix and gives it to addMatrix on this segment or, for inner
     * nodes, on every segment among its leaves; annex leaves are skipped.
     */
    public void translate(Vector3d delta) {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.setTranslation(delta);
        if (isLeaf()) {
            this.addMatrix(m);
        } else {
            ArrayList<ISegmentTreeElem> leafs = this.getLeafs();
            for (ISegmentTreeElem s : leafs) {
                if (s instanceof CBoneSegment) {
                    ((CBoneSegment) s).addMatrix(m);
                }
            }
        }

    }

    public void addMatrix(Matrix4d m) {

    }

    public Matrix4d popMatrix(boolean popFromLeaves) {

        return null;
    }

    private void recalculateFinalTransformations() {

    }

    /**
     * Inverse of the transform that segmentToWorld applies.
     */
    public Matrix4d getCurrentTrnsfInverted() {
        Matrix4d currentTransformation = new Matrix4d();
        currentTransformation.setIdentity();
        if (this.getSegmentMatrix() != null) {
            currentTransformation = this.getSegmentMatrix();
        }
        Matrix4d segmentOffset = segmentOffsetFromRootCenterToChildCenter();
        currentTransformation.mul(segmentOffset);
        Matrix4d currentTransformationInv_ = null;
        if (currentTransformation != null) {
            currentTransformationInv_ = new Matrix4d(currentTransformation);
            currentTransformationInv_.invert();
        }

        return currentTransformationInv_;
    }

    public Stack<Matrix4d> getTransformations() {
        return null;
    }

    /**
     * Moves the heavy parts into a new shell segment: the parent link, active children, both
     * listener sets and the ray tracing buffers always move. With detachCsoBytes, the shell keeps
     * the overlay list and this segment gets copies without binary data. With veryLightWeight, the
     * shell takes the image arrays and this segment is left with a 1x1x1 placeholder.
     * reloadHeavyLoad with the same flags restores the state.
     */
    public CBoneSegment extractHeavyLoad(boolean veryLightWeight, boolean detachCsoBytes) {
        CBoneSegment heavyLoad = new CBoneSegment();
        // The shell takes the parent before this segment drops it, so the shell also receives the
        // root sizes.
        heavyLoad.setParent(parent);
        setParent(null);
        heavyLoad.resetChildrenList();
        for (CBoneSegment childSeg : getChildSegments(true)) {
            heavyLoad.addChildSegment(childSeg);
        }
        // This also drops inactive children and the annex cache from this segment.
        this.resetChildrenList();

        heavyLoad.resetListeners();
        for (ISegmentChangeListener listener : getListenerObjects()) {
            heavyLoad.addListenerObject(listener);
        }
        for (ISegmentChangeListener listener : getListenerPanels()) {
            heavyLoad.addListenerPanel(listener);
        }
        this.resetListeners();

        heavyLoad.hitBuffer_ = hitBuffer_;
        heavyLoad.depthBuffer_ = depthBuffer_;
        heavyLoad.grayBuffer_ = grayBuffer_;

        hitBuffer_ = null;
        depthBuffer_ = null;
        grayBuffer_ = null;

        if (detachCsoBytes) {
            LinkedList<CSurfaceOverlay> listCopies = new LinkedList<>();
            for (CSurfaceOverlay cso : this.getCSurfaceOverlays()) {
                CSurfaceOverlay csoCopy = new CSurfaceOverlay(cso, false);
                csoCopy.detachBinaryData();
                listCopies.add(csoCopy);
            }
            heavyLoad.setCSurfaceOverlays(getCSurfaceOverlays());
            this.setCSurfaceOverlays(listCopies);
        }

        if (veryLightWeight) {
            heavyLoad.setArrImage(getArrImage());
            heavyLoad.setRawImage(getRawImage());
            heavyLoad.setTransferImage(getTransferImage());
            this.resetImageData();
            this.generateRawImage(1, 1, 1, new short[1][1]);
        }
        return heavyLoad;
    }

    /**
     * Restores what extractHeavyLoad moved out. With resetParentAndBuffers, the parent, active
     * children, listeners and buffers come back. With detachCsoBytes, each light copy's contents
     * are written into the original with the same id before the original list is restored. With
     * veryLightWeight, the image arrays return. Children are appended, so this segment should hold
     * no children beforehand.
     */
    public void reloadHeavyLoad(CBoneSegment heavyLoad, boolean veryLightWeight, boolean resetParentAndBuffers, boolean detachCsoBytes) {
        if (resetParentAndBuffers) {
            this.setParent(heavyLoad.getParent());
            for (CBoneSegment childSeg : heavyLoad.getChildSegments(true)) {
                addChildSegment(childSeg);
            }

            for (ISegmentChangeListener listener : heavyLoad.getListenerObjects()) {
                this.addListenerObject(listener);
            }
            for (ISegmentChangeListener listener : heavyLoad.getListenerPanels()) {
                this.addListenerPanel(listener);
            }
            hitBuffer_ = heavyLoad.hitBuffer_;
            depthBuffer_ = heavyLoad.depthBuffer_;
            grayBuffer_ = heavyLoad.grayBuffer_;
        }

        if (detachCsoBytes) {
            for (CSurfaceOverlay csoCopy : getCSurfaceOverlays()) {
                for (CSurfaceOverlay csoOriginal : heavyLoad.getCSurfaceOverlays()) {
                    if (csoCopy.getId() == csoOriginal.getId()) {
                        csoOriginal.updateContents(csoCopy);
                    }
                }
            }
            this.setCSurfaceOverlays(heavyLoad.getCSurfaceOverlays());
        }

        if (veryLightWeight) {
            this.setArrImage(heavyLoad.getArrImage());
            this.setRawImage(heavyLoad.getRawImage());
            this.setTransferImage(heavyLoad.getTransferImage());
        }
    }

    /**
     * Depth-first search, this segment first, for a segment whose attribute 1 text equals
     * filePath, ignoring case and surrounding spaces; inactive children are searched too. Returns
     * null when nothing matches or filePath is null.
     */
    public CBoneSegment findEqualSegmentRecursivelyByFilePath(String filePath) {
        String currentImagesFilePath = this.getStringAttrib(1);
        if (currentImagesFilePath != null && filePath != null) {
            if (currentImagesFilePath.trim().equalsIgnoreCase(filePath.trim())) {
                return this;
            }
        }

        for (CBoneSegment childSeg : getChildSegments(false)) {
            CBoneSegment segmentWithEqualBytedata = childSeg.findEqualSegmentRecursivelyByFilePath(filePath);
            if (segmentWithEqualBytedata != null) {
                return segmentWithEqualBytedata;
            }
        }
        return null;
    }

    /**
     * Stored only on the root. Other segments pass the point up, and a segment with neither parent
     * nor root status drops it.
     */
    public void setCenterOfReferenceCoordinate(Point3d p) {
        if (isRootSegment) {
            centerOfReferenceCoordinate_ = p;
        } else if (parent != null) {
            parent.setCenterOfReferenceCoordinate(p);
        }
    }

    /**
     * Returns a copy of the root's stored point or, when unset, the root volume centre in
     * millimetres, for example 40 per axis for 400 voxels at 0.2 mm. A segment with no root above
     * it gets null.
     */
    public Vector3d getCenterOfReferenceCoordinate() {
        Vector3d centerOfReferenceCoordinate = null;
        if (isRootSegment) {
            if (centerOfReferenceCoordinate_ != null) {
                centerOfReferenceCoordinate = new Vector3d(centerOfReferenceCoordinate_);
            } else {
                centerOfReferenceCoordinate = new Vector3d(rootXs_ * xres_ / 2.0, rootYs_ * yres_ / 2.0, rootZs_ * zres_ / 2.0);
            }
        } else if (parent != null) {
            centerOfReferenceCoordinate = parent.getCenterOfReferenceCoordinate();
        }
        return centerOfReferenceCoordinate;
    }

    byte airIndex = 0;
    byte softTissueIndex = 1;

    /**
     * Paints each segment without child segments into the shared label volume. Each such leaf
     * takes the next index from tissueCont and writes it for every voxel above boneThreshold at
     * corner plus local position, using the index z * XS * YS + y * XS + x. The leaf's own segment
     * matrix is recorded for that index. Leaves visited later overwrite earlier ones where they
     * overlap.
     */
    public void mapVoxelsInFullTissueArrayRecursively(LabeledTissueContainer tissueCont, short boneThreshold, short softTissueThreshold) {
        if (hasSegmentChilds()) {
            for (CBoneSegment childSegment : getChildSegments(true)) {
                childSegment.mapVoxelsInFullTissueArrayRecursively(tissueCont, boneThreshold, softTissueThreshold);
            }
        } else {
            byte[] fullTissueArray = tissueCont.getFullTissueArray();
            int labelXS = (int) tissueCont.getXS();
            int labelYS = (int) tissueCont.getYS();
            tissueCont.getZS();

            byte segmentIndex = tissueCont.getNextSegmentIndex();

            short[][] data = this.getData();

            Point3i offset = this.getSegmentCornerRecursively();

            for (int z = 0; z < zs_; z++) {
                for (int y = 0; y < ys_; y++) {
                    for (int x = 0; x < xs_; x++) {
                        short val = data[z][y * (int) xs_ + x];
                        int actualCoordX = offset.x + x;
                        int actualCoordY = offset.y + y;
                        int actualCoordZ = offset.z + z;
                        if (val > boneThreshold) {
                            fullTissueArray[actualCoordZ * labelXS * labelYS + actualCoordY * labelXS + actualCoordX] = segmentIndex;
                        }
                    }
                }
            }
            tissueCont.addSegmentMatrix(segmentIndex, this.getSegmentMatrix());
        }
    }

    /**
     * On the first call, finds the minimum and maximum of the root image over voxels where this
     * segment's mask is above 0, then fills 99 thresholds i * step for i from 1 to 99, where step
     * is (max - min) / 100 in integer division. Example: min -1000 and max 3000 give step 40 and
     * thresholds 40, 80, ..., 3960. The result is cached, so later calls ignore rootImage.
     */
    public short[] getRescalingThresholds(short[][] rootImage) {
        if (rescalingThresholds_ == null) {
            short[][] rawData = getRawData();
            int startX = this.getSegmentCornerRecursively().x;
            int startY = this.getSegmentCornerRecursively().y;
            int startZ = this.getSegmentCornerRecursively().z;

            int endX = startX + xs_;
            int endY = startY + ys_;
            int endZ = startZ + zs_;

            int segmentOffset = 0;
            int segmentZ = 0;
            int segmentX = 0;

            int minHU = 5000;
            int maxHU = -5000;

            // Loops in root coordinates; segment indices are the root ones minus the absolute
            // corner.
            for (int z = startZ; z < endZ; z++) {
                for (int y = startY; y < endY; y++) {
                    for (int x = startX; x < endX; x++) {
                        segmentZ = z - startZ;
                        segmentX = x - startX;
                        segmentOffset = (y - startY) * xs_;
                        if (rawData[segmentZ][segmentOffset + segmentX] > 0) {
                            if (rootImage[z][y * rootXs_ + x] > maxHU) {
                                maxHU = (int) rootImage[z][y * rootXs_ + x];
                            }
                            if (rootImage[z][y * rootXs_ + x] < minHU) {
                                minHU = (int) rootImage[z][y * rootXs_ + x];
                            }
                        }
                    }
                }
            }
            rescalingThresholds_ = new short[99];
            short step = (short) ((maxHU - minHU) / 100);
            for (int i = 1; i < rescalingThresholds_.length + 1; i++) {
                rescalingThresholds_[i - 1] = (short) (i * step);
            }
        }
        return rescalingThresholds_;
    }

    /**
     * True when the matrix composed from the root down differs from identity, so a pure rotation
     * also counts as translated.
     */
    public boolean isTranslated() {
        Matrix4d leafMatrix = getSegmentMatrixRecursively();
        if (leafMatrix == null || RxMeshTools.isIdentityMatrix(leafMatrix)) {
            return false;
        } else {
            return true;
        }
    }

    public CSurfaceOverlay getSurfacePresentation() {
        return surfacePresentation;
    }

    public void setSurfacePresentation(CSurfaceOverlay surfacePresentation) {
        this.surfacePresentation = surfacePresentation;
    }

    /**
     * Clears surface presentations bottom-up across all child segments, inactive ones included.
     */
    public void resetSurfacePresentationRecursively() {
        ArrayList<CBoneSegment> childsOfThisSeg = getChildSegments(false);
        if (childsOfThisSeg != null && !childsOfThisSeg.isEmpty()) {
            for (CBoneSegment childSeg : childsOfThisSeg) {
                childSeg.resetSurfacePresentationRecursively();
            }
        }
        setSurfacePresentation(null);
    }

    /**
     * Sized for the current grid when created; a later compact does not resize an existing set.
     */
    public BitSet getTrimmedVoxels() {
        if (trimmedVoxels_ == null) {
            trimmedVoxels_ = new BitSet(xs_ * ys_ * zs_);
        }
        return trimmedVoxels_;
    }

    /**
     * Leaves the field null, so the next getTrimmedVoxels allocates a set for the current grid.
     */
    public void clearTrimmedVoxels() {
        trimmedVoxels_ = new BitSet();
        trimmedVoxels_ = null;
    }

}
