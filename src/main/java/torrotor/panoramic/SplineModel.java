/*
 * Holds an ordered list of 3D control points in voxel coordinates, samples a Catmull-Rom curve
 * through them, and derives 2D overlays (Spline2D) for axial, oblique, panoramic and cross-section
 * views, plus Java 3D branch groups for scene display. Edits to the points go through add, move,
 * moveFlexy, editControlPoint, removeControlPoint or setCtrlPoints. Only the move methods and
 * setCtrlPoints call calculateCoordinates, which resamples the curve and clears both the 2D
 * projection cache and the 3D branches. After the other edits, callers must run
 * calculateCoordinates before projections or getRotatedCoordinates see the change. Projections are
 * cached in a two-level map keyed by module key and a slice or geometry key, and setColor and
 * setDiameter restyle cached shapes in place. Pixel size, diameter and data dimensions must be set
 * through the constructor and setDataDimensions before limit checks, lengths and shapes give
 * meaningful values.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.RxBranchGroup;
import torrotor.ui.CubeOrientation;

import sellemex.math.RxVector3;
import sellemex.spline.SplineFactory;
import sellemex.tools.PointProjection;
import sellemex.types.CBoneSegment;
import sellemex.types_3d.NerveShape;
import sellemex.types_3d.RotationMatrix;

/**
 * SplineModel class represents a spline (nerve trail, tooth exclusion area
 * etc.) in a three dimensional space. Two dimensional projections of the
 * three dimensional spline are made with the projection methods, e.g.
 * getAxial2DProjection.
 */
public class SplineModel {

    public static final int
            ALL = 0,
            PANORAMIC = 1,
            SECTIONAL = 2;

    /**
     * Unrotated control points in voxel units. getCtrlPoints hands out this same list, and the
     * move methods change its Point3d objects in place, so holders of those objects see every
     * edit.
     */
    private LinkedList<Point3d> m_CtrlPoints = null; // original control points

    /**
     * 2D projection shapes
     * 
     * In order to speed up operations, already calculated projections should be stored in cache to
     * be used next time.
     */
    protected HashMap<String, HashMap<String, Spline2D>> m_2DCaches = new HashMap<>();

    /**
     * Deduplicated curve samples written by calculateCoordinates. The field is null until that
     * method first runs and is an empty array while there are fewer than two control points.
     */
    private Point3d[] m_Coordinates; // coordinates of a cubic spline to be drawn.

    /**
     * Line width in pixels, normally diameter divided by pixel size; for example 2.0 mm at 0.25 mm
     * per voxel gives an 8-pixel round-capped stroke that every new Spline2D shares.
     */
    private BasicStroke m_Stroke;

    /**
     * Millimetres per voxel from the constructor. calculateLength uses it to turn pixel lengths
     * into millimetres, and the stroke and NerveShape use it to turn the diameter into pixels;
     * setPixelSize does not change it.
     */
    private double m_PixelSize; // conversion coefficient

    private float m_Diameter_mm;

    private Color m_Color;
    private int m_Id;
    private String m_Name;

    /**
     * Volume bounds used by pointInLimits and as 2D data dimensions of projections. All three are
     * zero until setDataDimensions runs, so with limit checking on, only a point at the origin
     * passes before that.
     */
    private int m_XSize = 0;
    private int m_YSize = 0;
    private int m_ZSize = 0;
    /**
     * When true, add and editControlPoint refuse points outside the volume bounds.
     */
    private boolean m_LimitCheck = false;
    private boolean m_EndoNerve = false;
    private double m_Length = 0;
    /**
     * Ids passed to setCollideWith, each stored once; emptyCollisionCache clears them together
     * with the flag below.
     */
    private Vector<Integer> m_CollideWith = new Vector<>();
    private boolean m_CollisionDetected = false;
    private final boolean DEBUG = false;

    /**
     * Shapes built lazily by getBranchGroup and getBranchGroupSurgery and set back to null by
     * empty3DCache.
     */
    private NerveShape m_NerveShape = null;
    private NerveShape m_NerveShapeSurgery = null;
    /**
     * Spline can be shown in a branch of the 3D scene graph.
     * The branch group is cached for later use if needed.
     */
    protected RxBranchGroup m_BranchGroup;
    /**
     * The surgery branch wraps its shape in m_TransformGroupSurgery so that updateSurgeryTransform
     * can re-pose it without rebuilding the geometry.
     */
    protected RxBranchGroup m_BranchGroupSurgery;
    private TransformGroup m_TransformGroupSurgery;

    private boolean m_SegmentedByRelu = false; // By default, a nerve model is not segmented by Relu


    /**
     * Starts with no control points and a null m_Coordinates; the stroke width is derived from the
     * diameter, e.g. 1.5 mm at 0.3 mm per voxel gives 5 pixels.
     */
    public SplineModel(int id, float diameter, Color color, double pixelSize, boolean limitCheck, boolean endoNerve) {
        m_CtrlPoints = new LinkedList<>();
        m_PixelSize = pixelSize;
        m_Diameter_mm = diameter;
        m_LimitCheck = limitCheck;
        m_EndoNerve = endoNerve;

        m_Stroke = new BasicStroke((float) (diameter / pixelSize),
                BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_BEVEL);

        m_Color = color;
        m_Id = id;
        m_Name = "";
    }

    /**
     * Takes the stroke width in pixels directly instead of deriving it, and leaves m_EndoNerve
     * false. A later setColor or setDiameter runs update2DCache, which replaces this stroke with
     * the diameter-derived one.
     */
    public SplineModel(int id, float diameter, Color color, double pixelSize, boolean limitCheck, float stroke) {
        m_CtrlPoints = new LinkedList<>();
        m_PixelSize = pixelSize;
        m_Diameter_mm = diameter;
        m_LimitCheck = limitCheck;

        m_Stroke = new BasicStroke(stroke,
                BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_BEVEL);

        m_Color = color;
        m_Id = id;
        m_Name = "";
    }

    /**
     * Copies only pixel size, diameter and the limit flag from the given model. Control points,
     * data dimensions and name start empty, and the id and color come from the arguments.
     */
    public SplineModel(int id, SplineModel nerve, Color color) {
        m_CtrlPoints = new LinkedList<>();
        m_PixelSize = nerve.m_PixelSize;
        m_Diameter_mm = nerve.m_Diameter_mm;
        m_LimitCheck = nerve.m_LimitCheck;
        m_EndoNerve = false;

        m_Stroke = new BasicStroke((float) (m_Diameter_mm / m_PixelSize),
                BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_BEVEL);

        m_Color = color;
        m_Name = "";
        m_Id = id;
    }

    public NerveShape getNerveShape() {
        return m_NerveShape;
    }

    public NerveShape getNerveShapeSurgery() {
        return m_NerveShapeSurgery;
    }

    /**
     * Must be called before limit checks or projections rely on the bounds, since NerveShape and
     * the 2D dimensions also read these sizes.
     */
    public void setDataDimensions(int xSize, int ySize, int zSize) {
        m_XSize = xSize;
        m_YSize = ySize;
        m_ZSize = zSize;
    }

    public double getLength() {
        return m_Length;
    }

    public void setLength(double l) {
        m_Length = l;
    }

    /**
     * Sums straight-line distances between consecutive dense samples of the unrotated curve and
     * scales the total to millimetres. For example, samples (0,0,0), (3,4,0) and (3,4,12) give 5 +
     * 12 = 17 pixels, or 3.4 mm at 0.2 mm per voxel. getSplineAsPoints throws on an empty control
     * list, so at least one point is required.
     */
    public void calculateLength() {
        Point3d[] spline = getSplineAsPoints(null);

        double cumulativeLength = 0.0;
        for (int i = 0; i < spline.length - 1; i++) {
            cumulativeLength += spline[i + 1].distance(spline[i]);
        }

        setLength(cumulativeLength * m_PixelSize);
    }

    public boolean isEndoNerve() {
        return m_EndoNerve;
    }

    /**
     * Flattens the points into x, y, z triples in list order, the flat layout
     * SplineFactory.createCatmullRom reads; three points give a nine-element array.
     */
    public double[] ctrlPntsToArray() {        
        double[] nerveCtrlPnts = new double[3 * m_CtrlPoints.size()];
        for (int i = 0; i < m_CtrlPoints.size(); i++) {
            Point3d point = m_CtrlPoints.get(i);
            nerveCtrlPnts[i * 3] = point.x;
            nerveCtrlPnts[i * 3 + 1] = point.y;
            nerveCtrlPnts[i * 3 + 2] = point.z;
        }
        return nerveCtrlPnts;
    }

    /**
     * Get control points (unrotated)
     * @return 
     */
    public LinkedList<Point3d> getCtrlPoints() {
        // Returns the live list; changing it alters the model without resampling the curve or
        // clearing caches.
        return m_CtrlPoints;
    }

    public int getCtrlPointCount() {
        return m_CtrlPoints.size();
    }

    /**
     * With a rotation set, the points are mapped back through the orientation's rotation matrix.
     * Otherwise a deep copy is returned, so callers may modify the result without touching the
     * model.
     */
    public LinkedList<Point3d> getRotatedCtrlPoints(CubeOrientation orientation) {
        LinkedList<Point3d> m_RotatedCtrlPoints;
        if (orientation != null) {
            if (orientation.rotationSet()) {
                m_RotatedCtrlPoints = orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
            } else {
                m_RotatedCtrlPoints = copy(m_CtrlPoints);
            }
        } else {
            m_RotatedCtrlPoints = copy(m_CtrlPoints);
        }
        return m_RotatedCtrlPoints;
    }

    /**
     * Reads m_Coordinates, so calculateCoordinates or setCtrlPoints must have run first. The
     * unrotated branch is a shallow array clone, so its Point3d objects are the model's own
     * samples.
     */
    public Point3d[] getRotatedCoordinates(CubeOrientation orientation) {
        Point3d[] m_RotatedCoordinates;
        if (orientation != null) {
            if (orientation.rotationSet()) {
                m_RotatedCoordinates = orientation.getRotationMatrix().unrotatePnts(m_Coordinates);
            } else {
                m_RotatedCoordinates = m_Coordinates.clone();
            }
        } else {
            m_RotatedCoordinates =  m_Coordinates.clone();
        }
        return m_RotatedCoordinates;
    }

    /**
     * Get coordinates (unrotated)
     * @return 
     */
    public Point3d[] getCoordinates() {
        return m_Coordinates;
    }

    /**
     * movement 1 copies the target's coordinates into control point index; movement 0 translates
     * every point; any other value does nothing. For a whole-line move, index -1 treats point as
     * an offset to subtract. Otherwise the offset is the stored point minus the target, so that
     * point lands on the target: a point at (10,10,5) with target (12,9,5) gives diff (-2,1,0),
     * and every point shifts by (+2,-1,0).
     */
    public void move(Point3d point, int index, int movement) {
        if (movement == 1) { // move a single point
            m_CtrlPoints.get(index).x = point.x;
            m_CtrlPoints.get(index).y = point.y;
            m_CtrlPoints.get(index).z = point.z;

            // Resampling also clears cached projections and 3D branches, so views rebuild from the
            // new positions.
            calculateCoordinates();
        } else if (movement == 0) { // move the whole line
            double diffX = point.x;
            double diffY = point.y;
            double diffZ = point.z;
            if (index != -1) {
                diffX = m_CtrlPoints.get(index).x - point.x;
                diffY = m_CtrlPoints.get(index).y - point.y;
                diffZ = m_CtrlPoints.get(index).z - point.z;
            }

            for (int i = 0; i < m_CtrlPoints.size(); i++) {
                m_CtrlPoints.get(i).x -= diffX;
                m_CtrlPoints.get(i).y -= diffY;
                m_CtrlPoints.get(i).z -= diffZ;
            }

            calculateCoordinates();
        }
    }

    /**
     * Adds the offset to every point, the opposite sign convention from move(point, -1, 0), which
     * subtracts it.
     */
    public void move(Point3d point) {
        for (int i = 0; i < m_CtrlPoints.size(); i++) {

            m_CtrlPoints.get(i).x += point.x;
            m_CtrlPoints.get(i).y += point.y;
            m_CtrlPoints.get(i).z += point.z;
        }

        calculateCoordinates();
    }

    /**
     * For movement 1, the dragged point goes to the target and each neighbour follows by a third
     * of the displacement; dragging point 3 by (9,0,0) moves points 2 and 4 by (3,0,0). movement 0
     * behaves exactly like move.
     */
    public void moveFlexy(Point3d point, int index, int movement) {
        if (movement == 1) { // move a single point, neighbours follow by a third
            double dx = point.x - m_CtrlPoints.get(index).x;
            double dy = point.y - m_CtrlPoints.get(index).y;
            double dz = point.z - m_CtrlPoints.get(index).z;

            m_CtrlPoints.get(index).x = point.x;
            m_CtrlPoints.get(index).y = point.y;
            m_CtrlPoints.get(index).z = point.z;

            // The test is index > 1, so when point 1 is dragged, point 0 stays fixed; only
            // predecessors at index 1 or above follow.
            if (index > 1) {
                m_CtrlPoints.get(index - 1).x += dx / 3;
                m_CtrlPoints.get(index - 1).y += dy / 3;
                m_CtrlPoints.get(index - 1).z += dz / 3;
            }

            // The last point has no successor, so only its predecessor follows.
            if (index < m_CtrlPoints.size() - 1) {
                m_CtrlPoints.get(index + 1).x += dx / 3;
                m_CtrlPoints.get(index + 1).y += dy / 3;
                m_CtrlPoints.get(index + 1).z += dz / 3;
            }

            calculateCoordinates();
        } else if (movement == 0) { // move the whole line
            double diffX = point.x;
            double diffY = point.y;
            double diffZ = point.z;
            if (index != -1) {
                diffX = m_CtrlPoints.get(index).x - point.x;
                diffY = m_CtrlPoints.get(index).y - point.y;
                diffZ = m_CtrlPoints.get(index).z - point.z;
            }

            for (int i = 0; i < m_CtrlPoints.size(); i++) {
                m_CtrlPoints.get(i).x -= diffX;
                m_CtrlPoints.get(i).y -= diffY;
                m_CtrlPoints.get(i).z -= diffZ;
            }

            calculateCoordinates();
        }
    }

    /**
     * Bounds are inclusive at both ends, so a coordinate equal to the size, e.g. x == m_XSize,
     * still counts as inside.
     */
    private boolean pointInLimits(Point3d point) {
        boolean inLimits = true;

        if (point.x < 0 || point.x > m_XSize) {
            inLimits = false;
        }

        if (point.y < 0 || point.y > m_YSize) {
            inLimits = false;
        }

        if (point.z < 0 || point.z > m_ZSize) {
            inLimits = false;
        }

        return inLimits;
    }

    /**
     * Stores the given Point3d object itself, not a copy. Point3d.equals compares coordinates, so
     * a point equal to an existing one is refused and false is returned. The curve is not
     * resampled here.
     */
    public boolean add(Point3d point) {
        if (m_LimitCheck) {
            if (!pointInLimits(point)) {
                return false;
            }
        }

        if (!m_CtrlPoints.contains(point)) {
            m_CtrlPoints.add(point);
            return true;
        }

        return false;
    }

    public int getCtrlPointCnt() {
        return m_CtrlPoints.size();
    }

    /**
     * Calculate a cubic spline from the control points
     */
    public void calculateCoordinates() {
        // A curve needs at least two points; with fewer, the samples become an empty array, but
        // the caches are still cleared below.
        if (m_CtrlPoints.size() > 1) {
            double[] nervePoints = SplineFactory.createCatmullRom(ctrlPntsToArray(), 30);
            Vector<Point3d> vec = new Vector<>();
            int cnt = 0;
            for (int i = 0; i < nervePoints.length; i += 3) {
                double x = nervePoints[i];
                double y = nervePoints[i + 1];
                double z = nervePoints[i + 2];

                Point3d pnt = new Point3d(x, y, z);
                // Exact coordinate repeats are dropped; Vector.contains scans linearly, so this
                // costs time quadratic in the number of samples.
                if (!vec.contains(pnt)) {
                    vec.add(pnt);
                    ++cnt;
                }
            }

            m_Coordinates = new Point3d[vec.size()];
             vec.toArray(m_Coordinates);
        } else {
            m_Coordinates = new Point3d[0];
        }

        // Both caches derive from the control points and samples, so they are cleared on every
        // resample to avoid serving stale geometry.
        emptyAllCache();
        empty3DCache();
    }

    /**
     * Get spline as points
     *
     * @param orientation
     * @return Point3d[] coordinates
     */
    public Point3d[] getSplineAsPoints(CubeOrientation orientation) {

        // Throws NoSuchElementException on an empty list. The loop finds the longest gap between
        // consecutive control points.
        Point3d prevPnt = m_CtrlPoints.getFirst();
        double maxDist = 0;
        double dist = 0;

        for (int i = 1; i < m_CtrlPoints.size(); i++) {
            Point3d pnt = m_CtrlPoints.get(i);
            dist = prevPnt.distance(pnt);

            if (dist > maxDist) {
                maxDist = dist;
            }

            prevPnt = pnt;
        }

        // The sample count passed to SplineFactory is twice the longest control gap, truncated; a
        // longest gap of 12.7 pixels gives 25. A single control point therefore passes 0.
        double[] nervePoints = SplineFactory.createCatmullRom(ctrlPntsToArray(), (int) (maxDist * 2));
        Vector<Point3d> vec = new Vector<>();
        int cnt = 0;
        for (int i = 0; i < nervePoints.length; i += 3) {
            double x = nervePoints[i];
            double y = nervePoints[i + 1];
            double z = nervePoints[i + 2];

            Point3d pnt = new Point3d(x, y, z);
            if (!vec.contains(pnt)) {
                vec.add(pnt);
                ++cnt;
            }
        }

        Point3d[] coordinates = new Point3d[vec.size()];
        vec.toArray(coordinates);

        // Unlike getRotatedCoordinates, this always returns a newly built array, rotated back only
        // when the orientation has a rotation set.
        if (orientation != null) {
            if (orientation.rotationSet()) {
                coordinates = orientation.getRotationMatrix().unrotatePnts(coordinates);
            }
        }

        return coordinates;
    }

    /**
     * Add a new projection to cache Store in cache the calculated projection in
     * order to save time
     *
     * @param moduleKey
     * @param key
     * @param imp2D
     */
    protected void addProjection(String moduleKey, String key, Spline2D imp2D) {
        // Creates the inner map for a module on its first projection.
        if (!m_2DCaches.containsKey(moduleKey)) {
            HashMap<String, Spline2D> cache = new HashMap<>();
            cache.put(key, imp2D);
            m_2DCaches.put(moduleKey, cache);
        } else {
            m_2DCaches.get(moduleKey).put(key, imp2D);
        }
    }

    /**
     * Find existing projection in cache
     *
     * @param moduleKey
     * @param key
     * @return Spline2D
     */
    protected Spline2D getProjection(String moduleKey, String key) {
        // Returns null when either the module or the key is unknown; callers use null as a cache
        // miss.
        if (m_2DCaches.containsKey(moduleKey)) {
            return m_2DCaches.get(moduleKey).get(key);
        }

        return null;
    }

    public void emptyAllCache() {
        m_2DCaches.clear();
    }

    /**
     * Drops every cached projection of one module; the other modules keep theirs.
     */
    public void emptyCache(String moduleKey) {
        m_2DCaches.remove(moduleKey);
    }

    /**
     * Removes exactly these three module keys; projections cached under any other key survive.
     */
    public void emptyExplorerCache() {
        m_2DCaches.remove("X");
        m_2DCaches.remove("Y");
        m_2DCaches.remove("Z");
    }

    /**
     * Removes exactly these three module keys, leaving the others cached.
     */
    public void emptySurgeryCache() {
        m_2DCaches.remove("SX");
        m_2DCaches.remove("SY");
        m_2DCaches.remove("SZ");
    }

    /**
     * Removes this fixed list of keys, which includes the four that emptyTMJCrossSecCache removes;
     * the X, Y, Z and S-prefixed keys stay cached.
     */
    public void emptyButExplorerCache() {
        m_2DCaches.remove("PA");
        m_2DCaches.remove("PS");
        m_2DCaches.remove("PP");
        m_2DCaches.remove("CA");
        m_2DCaches.remove("CP");
        m_2DCaches.remove("CC");
        m_2DCaches.remove("TA");
        m_2DCaches.remove("PAR");
        m_2DCaches.remove("CR");
        m_2DCaches.remove("PAL");
        m_2DCaches.remove("CL");
    }

    public void emptyTMJCrossSecCache() {
        m_2DCaches.remove("PAR");
        m_2DCaches.remove("CR");
        m_2DCaches.remove("PAL");
        m_2DCaches.remove("CL");
    }

    /**
     * Each group is detached from its live parent before the reference is dropped, so the old
     * geometry leaves the scene. The next getBranchGroup or getBranchGroupSurgery call then
     * rebuilds it.
     */
    public void empty3DCache() {
        m_NerveShape = null;

        if (m_BranchGroup != null) {
            m_BranchGroup.detachParent();
        }

        m_BranchGroup = null;

        m_NerveShapeSurgery = null;

        if (m_BranchGroupSurgery != null) {
            m_BranchGroupSurgery.detachParent();
        }

        m_BranchGroupSurgery = null;
    }

    /**
     * Returns null below two control points. Otherwise the group is built once and reused until
     * empty3DCache clears it. ALLOW_DETACH is what lets empty3DCache remove it from a live scene,
     * the id is used as the group name, and compile runs only after the shape is attached.
     */
    public RxBranchGroup getBranchGroup() {
        if (getCtrlPointCount() < 2) {
            return null;
        }

        if (m_BranchGroup == null) {
            LinkedList<Point3d> ctrlPnts = getCtrlPoints();

            // The shape is built from the control points themselves, not m_Coordinates, with the
            // diameter in pixels and the z size passed along.
            m_NerveShape = new NerveShape(ctrlPnts,
                    m_PixelSize,
                    (float) (getDiameter_mm() / m_PixelSize),
                    getColor(),
                    m_PixelSize,
                    m_ZSize);
              m_BranchGroup = new RxBranchGroup();
              m_BranchGroup.setName(String.valueOf(m_Id));
              m_BranchGroup.setCapability(BranchGroup.ALLOW_DETACH);

            m_BranchGroup.addChild(m_NerveShape.getShape());
            m_BranchGroup.compile();
        }

        return m_BranchGroup;
    }
    
    /**
     * Builds a new NerveShape on each call with the same arguments as getBranchGroup, without
     * caching it or touching m_NerveShape.
     */
    public NerveShape buildNerveShape() {
      LinkedList<Point3d> ctrlPnts = getCtrlPoints();

      return  new NerveShape(ctrlPnts,
                             m_PixelSize,
                             (float) (getDiameter_mm() / m_PixelSize),
                             getColor(),
                             m_PixelSize,
                             m_ZSize);
    }

    /**
     * Same lazy build-once rule as getBranchGroup, but cached separately and wrapped in a
     * TransformGroup. The transform-write capability is needed because updateSurgeryTransform
     * changes the transform after the group may already be live.
     */
    public RxBranchGroup getBranchGroupSurgery() {
        if (getCtrlPointCount() < 2) {
            return null;
        }

        if (m_BranchGroupSurgery == null) {
            LinkedList<Point3d> ctrlPnts = getCtrlPoints();

            m_NerveShapeSurgery = new NerveShape(ctrlPnts,
                    m_PixelSize,
                    (float) (getDiameter_mm() / m_PixelSize),
                    getColor(),
                    m_PixelSize,
                    m_ZSize);

              m_BranchGroupSurgery = new RxBranchGroup();
              m_BranchGroupSurgery.setName(String.valueOf(m_Id));
              m_BranchGroupSurgery.setCapability(BranchGroup.ALLOW_DETACH);

              m_TransformGroupSurgery = new TransformGroup();
              m_TransformGroupSurgery.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
              m_TransformGroupSurgery.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
              m_TransformGroupSurgery.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

              m_TransformGroupSurgery.addChild(m_NerveShapeSurgery.getShape());
              m_BranchGroupSurgery.addChild(m_TransformGroupSurgery);
              m_BranchGroupSurgery.compile();
        }

        return m_BranchGroupSurgery;
    }

    /**
     * Does nothing until getBranchGroupSurgery has built the transform group. A null segment, or
     * one with no head orientation, resets the nerve to the identity pose.
     */
    public void updateSurgeryTransform(CBoneSegment segment) {
        if (m_TransformGroupSurgery != null) {
            Matrix4d orientation_matrix = null;
            if (segment != null) {
              orientation_matrix = segment.getHeadOrientationInWorld();
            }

            if (orientation_matrix == null) {
              orientation_matrix = new Matrix4d();
              orientation_matrix.setIdentity();
            }

            m_TransformGroupSurgery.setTransform(new Transform3D(orientation_matrix));
        }
    }

    /**
     * Rebuilds the stroke from the current diameter and pushes color and stroke into every cached
     * Spline2D, so existing projections restyle without recomputing geometry. This also replaces a
     * stroke given directly to the float-stroke constructor.
     */
    protected void update2DCache() {
        m_Stroke = new BasicStroke((float) (m_Diameter_mm / m_PixelSize),
                BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_BEVEL);

        for (HashMap<String, Spline2D> cache : m_2DCaches.values()) { // moduleName, cache
            for (Spline2D shape : cache.values()) {
                shape.setColor(m_Color);
                shape.setStroke(m_Stroke);
            }
        }
    }

    /**
     * Each id is recorded once; the flag stays true until emptyCollisionCache runs, even if later
     * checks find no collision.
     */
    public void setCollideWith(int id) {
        if (!m_CollideWith.contains(id)) {
            m_CollideWith.add(new Integer(id));
            m_CollisionDetected = true;
        }
    }

    public void emptyCollisionCache() {
        m_CollideWith.removeAllElements();
        m_CollisionDetected = false;
    }

    /**
     * Get projection specific key
     *
     * @param slice
     * @param thickness
     * @return String key
     */
    public String makeKey(int slice, int thickness) {
        // For example, slice 120 and thickness 4 give "120-4", so the same slice at another
        // thickness is cached separately.
        String key = String.format("%d-%d", slice, thickness);
        return key;
    }

    public boolean isCollisionDetected() {
        return m_CollisionDetected;
    }

    /**
     * Make an orthogonal 2D projection from the spline
     *
     * @param orientation
     * @param moduleKey
     * @param slice
     * @param thickness
     * @return Spline2D
     */
    public Spline2D getAxial2DProjection(CubeOrientation orientation, String moduleKey, int slice, int thickness) {
        // On a cache hit, the same Spline2D object is returned, including any later restyling by
        // update2DCache.
        String key = makeKey(slice, thickness);
        Spline2D nerve2D = getProjection(moduleKey, key);
        if (nerve2D == null) {
            Vector<PointProjection> projections = new Vector<>();
            LinkedList<Point3d> rotatedCtrlPoints = getRotatedCtrlPoints(orientation);
            Point3d[] rotatedCoordinates = getRotatedCoordinates(orientation);

            // Every control point gets a handle whatever its depth, tagged with its list index i
            // so that a 2D edit can be mapped back to the 3D point.
            for (int i = 0; i < rotatedCtrlPoints.size(); ++i) {
                Point3d ctrlPnt = rotatedCtrlPoints.get(i);
                PointProjection projection = new PointProjection(i, 8, PointProjection.CIRCLE, 10);
                projection.set(ctrlPnt.x, ctrlPnt.y, ctrlPnt.z);
                projection.setVisible(true);
                projections.add(projection);
            }

            nerve2D = new Spline2D(m_Id,
                    m_Stroke,
                    m_Color,
                    m_LimitCheck,
                    this);

            // Axial overlays use the volume's x and y sizes; z is passed as -1.
            nerve2D.setDataDimensions(m_XSize, m_YSize, -1);

            nerve2D.setCtrlPoints(projections); // These are the 2D control points

            if (rotatedCtrlPoints.size() > 1) {
                // A thickness of zero still gives a one-voxel band: for slice 100, a sample at z =
                // 100.6 passes (0.6 < 1) but one at 101.0 does not.
                double maxDistance = thickness;
                if (maxDistance < 1.0) {
                    maxDistance = 1.0;
                }

                int prevIndex = 0;
                boolean snapped = true; // if there exists a gap
                for (int i = 0; i < rotatedCoordinates.length; i++) {
                    Point3d pnt = rotatedCoordinates[i];

                    if (Math.abs(pnt.z - slice) < maxDistance) {
                        nerve2D.addPoint((float) pnt.x, (float) pnt.y);

                        // The depth-tagged copy is kept only for a thick slab. Its x and y are
                        // truncated to ints, while the drawn point keeps float precision.
                        if (thickness > 0) {
                            float dist = (float) Math.abs(pnt.z - slice);
                            nerve2D.addPoint3D((int) pnt.x, (int) pnt.y, dist);
                        }

                        snapped = false;
                        prevIndex = i;
                    } else if (!snapped && prevIndex > 0) {
                        // check distance in coordinates, set snapped if there is a gap               
                        if (i - prevIndex > 6) {
                            nerve2D.addPoint(null);

                            if (thickness > 0) {
                                nerve2D.addPoint3D(null);
                            }

                            snapped = true;
                        }
                    }
                }
            }

            if (thickness > 0) {
                nerve2D.getMinDistValues(thickness);
            }

            // The finished overlay is stored under the module key and the slice-thickness key for
            // reuse.
            addProjection(moduleKey, key, nerve2D);
        }

        return nerve2D;
    }

    
    /**
     * Make one of the three non-orthogonal 2D plane projections from the
     * spline
     *
     * @param orient
     * @param dir
     * @param slice
     * @param thickness in pixels
     * @param nerveDiameterMm
     * @return Spline2D
     */
    public Spline2D getUncontrollablePlane2DProjection(CubeOrientation orient, Object dir, int slice, double thickness, float nerveDiameterMm) {
        // Results are never cached; each call builds a new overlay. A null orientation uses the
        // unrotated data, otherwise the rotation matrix for direction dir maps both samples and
        // control points back. dir is matched by identity against the DIR_X, DIR_Y and DIR_Z
        // constants.
        Vector<PointProjection> projectedCtrlPoints = new Vector<>();
        Point3d[] rotatedCoords;
        LinkedList<Point3d> rotatedCtrlPoints;

        if (orient == null) {
            rotatedCoords = getRotatedCoordinates(orient);
            rotatedCtrlPoints = getRotatedCtrlPoints(orient);
        } else {
            rotatedCoords = orient.getRotationMatrix(dir).unrotatePnts(m_Coordinates);
            rotatedCtrlPoints = orient.getRotationMatrix(dir).unrotatePoints(m_CtrlPoints);
        }

        // The band is four times the larger of the nerve diameter and the slab thickness in
        // millimetres, using m_PixelSize_mm (0.4 unless setPixelSize changed it). For example, 2
        // mm and 3 pixels at 0.4 mm give 4 × max(2, 1.2) = 8.
        double maxDistance = 4 * Math.max(nerveDiameterMm, thickness * m_PixelSize_mm);

        // Check that line is within slice (thickness)
        Spline2D nerve2D = new Spline2D(m_Id,
                m_Stroke,
                m_Color,
                m_LimitCheck,
                this);

        boolean cutByPlane = false;
        // For the x direction, the plane drops x, and y and z become the 2D axes; the y and z
        // branches below follow the same pattern with their own axes.
        if (dir == CubeOrientation.DIR_X) {
            nerve2D.setDataDimensions(m_YSize, m_ZSize, -1);
            int prevIndex = 0;
            boolean snapped = true;
            for (int i = 0; i < rotatedCoords.length; i++) {
                Point3d pnt = rotatedCoords[i];

                if (Math.abs(pnt.x - slice) < maxDistance) {
                    nerve2D.addPoint((float) pnt.y, (float) pnt.z);
                    nerve2D.addPoint3D((float) pnt.y, (float) pnt.z, (float) Math.abs(pnt.x - slice));
                    snapped = false;
                    prevIndex = i;
                    cutByPlane = true;
                } else if (!snapped && prevIndex > 0) {
                    // check distance in coordinates, set snapped if there is a gap               
                    if (i - prevIndex > 6) {
                        nerve2D.addPoint(null);
                        nerve2D.addPoint3D(null);
                        snapped = true;
                    }
                }
            }

            // Unlike the axial projection, only control points inside the band get handles here,
            // so handle order skips points outside it.
            for (int i = 0; i < rotatedCtrlPoints.size(); ++i) {
                Point3d pnt = rotatedCtrlPoints.get(i);
                if (Math.abs(pnt.x - slice) < maxDistance) {
                    PointProjection pntProj = new PointProjection(i, 8, PointProjection.CIRCLE, 10);
                    pntProj.set(pnt.y, pnt.z);
                    pntProj.setVisible(true);
                    projectedCtrlPoints.add(pntProj);
                    cutByPlane = true;
                }
            }
        } else if (dir == CubeOrientation.DIR_Y) {
            nerve2D.setDataDimensions(m_XSize, m_ZSize, -1);
            int prevIndex = 0;
            boolean snapped = true;
            for (int i = 0; i < rotatedCoords.length; i++) {
                Point3d pnt = rotatedCoords[i];

                if (Math.abs(pnt.y - slice) < maxDistance) {
                    nerve2D.addPoint((float) pnt.x, (float) pnt.z);
                    nerve2D.addPoint3D((float) pnt.x, (float) pnt.z, (float) Math.abs(pnt.y - slice));
                    snapped = false;
                    prevIndex = i;
                    cutByPlane = true;
                } else if (!snapped && prevIndex > 0) {
                    // check distance in coordinates, set snapped if there is a gap               
                    if (i - prevIndex > 6) {
                        nerve2D.addPoint(null);
                        nerve2D.addPoint3D(null);
                        snapped = true;
                    }
                }
            }

            for (int i = 0; i < rotatedCtrlPoints.size(); ++i) {
                Point3d pnt = rotatedCtrlPoints.get(i);
                if (Math.abs(pnt.y - slice) < maxDistance) {
                    PointProjection pntProj = new PointProjection(i, 8, PointProjection.CIRCLE, 10);
                    pntProj.set(pnt.x, pnt.z);
                    pntProj.setVisible(true);
                    projectedCtrlPoints.add(pntProj);
                    cutByPlane = true;
                }
            }
        } else if (dir == CubeOrientation.DIR_Z) {
            nerve2D.setDataDimensions(m_XSize, m_YSize, -1);
            int prevIndex = 0;
            boolean snapped = true;
            for (int i = 0; i < rotatedCoords.length; i++) {
                Point3d pnt = rotatedCoords[i];
                if (Math.abs(pnt.z - slice) < maxDistance) {
                    nerve2D.addPoint((float) pnt.x, (float) pnt.y);
                    nerve2D.addPoint3D((float) pnt.x, (float) pnt.y, (float) Math.abs(pnt.z - slice));
                    snapped = false;
                    prevIndex = i;
                    cutByPlane = true;
                } else if (!snapped && prevIndex > 0) {
                    // check distance in coordinates, set snapped if there is a gap               
                    if (i - prevIndex > 6) {
                        nerve2D.addPoint(null);
                        nerve2D.addPoint3D(null);
                        snapped = true;
                    }
                }
            }

            for (int i = 0; i < rotatedCtrlPoints.size(); ++i) {
                Point3d pnt = rotatedCtrlPoints.get(i);
                if (Math.abs(pnt.z - slice) < maxDistance) {
                    PointProjection pntProj = new PointProjection(i, 8, PointProjection.CIRCLE, 10);
                    pntProj.set(pnt.x, pnt.y);
                    pntProj.setVisible(true);
                    projectedCtrlPoints.add(pntProj);
                    cutByPlane = true;
                }
            }
        } else {
            // Any direction other than the three constants yields null.
            return null;
        }

        // Returns null when neither a sample nor a control point fell inside the band, so callers
        // must handle a missing overlay.
        if (!cutByPlane) {
            nerve2D = null;
        }

        if (nerve2D != null) {
            // Set last, so the overlay holds all its points and handles before being returned,
            // with translation disabled.
            nerve2D.getMinDistValues(125.0f);
            nerve2D.setCtrlPoints(projectedCtrlPoints); // These are the 2D control points
            nerve2D.setTranslationEnabled(false);
        }

        return nerve2D;
    }

    /**
     * Make non-orthogonal 2D projection from the spline
     *
     * @param corner
     * @param rotX
     * @param rotY
     * @param rotZ
     * @param width
     * @param height
     * @param slice
     * @return
     */
    public Spline2D getPlane2DProjection(RxVector3 corner, RxVector3 rotX, RxVector3 rotY, RxVector3 rotZ, int width, int height, int slice) {
        // create 2D spline
        Spline2D nerveH2D = new Spline2D(m_Id,
                m_Stroke,
                m_Color,
                m_LimitCheck,
                this);

        // Not cached: a new overlay is built on each call.
        nerveH2D.setDataDimensions(m_XSize, m_YSize, -1);

        if (m_CtrlPoints.size() > 1) {
            // The rotation is built from the three given axes around corner, and the samples are
            // mapped back through it, so m_Coordinates must already exist.
            RotationMatrix rotMatrix = new RotationMatrix(new Vector3d(corner.x, corner.y, corner.z));
            rotMatrix.setRotation(new Vector3d(rotX.x, rotX.y, rotX.z),
                    new Vector3d(rotY.x, rotY.y, rotY.z),
                    new Vector3d(rotZ.x, rotZ.y, rotZ.z),
                    new Vector3d(corner.x, corner.y, corner.z));

            Point3d[] rotatedCoords = rotMatrix.unrotatePnts(m_Coordinates);

            // Check that line is within slice (thickness)
            int minX = (int) (corner.x - 0.5 * width + 0.5);
            int maxX = (int) (corner.x + 0.5 * width + 0.5);
            int minY = (int) (corner.y - 0.5 * height + 0.5);
            int maxY = (int) (corner.y + 0.5 * height + 0.5);
            int z = (int) corner.z + slice;
            // Half the diameter in millimetres, raised to at least 1, is compared with the depth
            // offset from corner.z + slice.
            double maxDistance = m_Diameter_mm / 2.0f;
            if (maxDistance < 1.0) {
                maxDistance = 1.0; // nerve can be visible in one pixel
            }

            int prevIndex = 0;
            boolean snapped = true;
            for (int i = 0; i < rotatedCoords.length; i++) {
                Point3d pnt = rotatedCoords[i];
                int x = (int) pnt.x;
                int y = (int) pnt.y;

                // Samples outside the rectangle are skipped entirely, including the gap check.
                // In-band points are stored relative to minX and minY, with their coordinates
                // truncated.
                if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
                    if (Math.abs(pnt.z - z) < maxDistance) {
                        nerveH2D.addPoint(x - minX, y - minY);

                        snapped = false;
                        prevIndex = i;
                    } else if (!snapped && prevIndex > 0) {
                        // check distance in coordinates, set snapped if there is a gap               
                        if (i - prevIndex > 6) {
                            nerveH2D.addPoint(null);
                            nerveH2D.addPoint3D(null);
                            snapped = true;
                        }
                    }
                }
            }
        }

        return nerveH2D;
    }

    /**
     * Make a panoramic rotated projection from the spline
     * @param orientation
     * @param moduleKey
     * @param index
     * @param nonrotPanoramicCurve
     * @param panThickness
     * @return Spline2D
     */
    public Spline2D getPanoramic2DProjection2(CubeOrientation orientation, String moduleKey, int index, ArrayList<RxVector3[]> nonrotPanoramicCurve,
            int panThickness) {
        // The panoramic curve is a list of pairs: element 0 is a curve point and element 1 a
        // second point whose offset from it gives that point's direction. Each matched sample is
        // drawn at x = curve index, y = sample z.
        int i = 0;     // nerveIndex of spline point, panIndex of panoramic curve     
        String key = makeKey(index, panThickness);
        double minDistance = 1.0;
        // The band limit is the largest of (thickness + diameter) / 2, diameter / 2 and 1. For
        // example, thickness 10 and 2 mm give 6, while thickness 0 and 1.5 mm give 0.75, which is
        // raised to 1.
        double diamDistance = m_Diameter_mm / 2.0f;
        double maxDistance = (panThickness + m_Diameter_mm) / 2.0f;
        if (diamDistance > maxDistance) {
            maxDistance = diamDistance;
        }
        if (minDistance > maxDistance) {
            maxDistance = minDistance;
        }

        // Check cache first
        Spline2D nerve2D = getProjection(moduleKey, key);
        // On a miss, a new overlay is built and stored under the index-thickness key; a hit
        // returns the cached object unchanged.
        if (nerve2D == null) {
            nerve2D = new Spline2D(m_Id,
                    m_Stroke,
                    m_Color,
                    m_LimitCheck,
                    this);
            nerve2D.setTranslationEnabled(false);
            // The 2D width is the number of curve points, because the curve index is the
            // horizontal coordinate.
            nerve2D.setDataDimensions(nonrotPanoramicCurve.size(), m_ZSize, -1);

            if (m_CtrlPoints.size() > 1) {
                int prevIndex = 0;
                // snapped starts false here, unlike the other panoramic variants, but prevIndex >
                // 0 still blocks any separator until a sample after the first has matched.
                boolean snapped = false;
                Point3d[] rotatedCoordinates = getRotatedCoordinates(orientation);

                // Project coordinates onto the xy-plane
                RxVector3[] nerveCoords = new RxVector3[rotatedCoordinates.length];
                for (int j = 0; j < rotatedCoordinates.length; j++) {
                    // z is set to 0 for matching so that distances to curve points are measured in
                    // the xy plane only; the true z is kept for the vertical coordinate.
                    nerveCoords[j] = new RxVector3(rotatedCoordinates[j].x, rotatedCoordinates[j].y, 0.0);
                }

                // Find correct panoramic index
                RxVector3 corner = new RxVector3();
                RxVector3 uw = new RxVector3();
                double dist, len, dot;

                for (i = 0; i < nerveCoords.length; i++) {
                    RxVector3 pnt = nerveCoords[i];

                    for (int panIndex = 0; panIndex < nonrotPanoramicCurve.size(); panIndex++) {
                        RxVector3[] pnt1Pnt2Vec = nonrotPanoramicCurve.get(panIndex);

                        corner = pnt1Pnt2Vec[0];
                        RxVector3 diffVec = pnt.sub(corner);
                        dist = diffVec.len();
                        // A sample within one voxel of a curve point matches it at once with an
                        // unsigned distance; break keeps only the first matching curve point in
                        // list order.
                        if (dist < minDistance) {
                            nerve2D.addPoint(panIndex, (float) rotatedCoordinates[i].z);
                            nerve2D.addPoint3D(panIndex, (float) rotatedCoordinates[i].z, (float) dist);
                            prevIndex = i;
                            snapped = false;
                            break;
                        }

                        // Accept when the offset is nearly parallel to the curve point's direction vector
                        uw = pnt1Pnt2Vec[1];
                        // The direction is normalised to unit length so that the dot product below
                        // is the cosine of the angle between it and the offset.
                        uw = uw.sub(corner);
                        len = uw.len();
                        uw = uw.scale(1.0 / len);

                        diffVec = diffVec.scale(1.0 / dist);
                        dot = diffVec.dot(uw);

                        // |dot| > 0.995 accepts offsets within about 5.7 degrees of the direction,
                        // either way along it, as long as the distance is within the band.
                        if (dot > 0.995 || dot < -0.995) {
                            if (dist <= maxDistance) {
                                if (dot > 0.0) {
                                    // The stored distance is negative when the offset points along
                                    // the direction and positive when it points against it, so the
                                    // overlay can tell which side of the curve the sample lies on.
                                    dist = -dist;
                                }
                                nerve2D.addPoint(panIndex, (float) rotatedCoordinates[i].z);
                                prevIndex = i;
                                snapped = false;

                                nerve2D.addPoint3D(panIndex, (float) rotatedCoordinates[i].z, (float) dist);
                                break;
                            } else {
                                // In this variant, a gap separator is considered only for samples
                                // that are parallel but too far away.
                                if (!snapped && prevIndex > 0) {
                                    // check distance in coordinates, set snapped if there is a gap               
                                    if (i - prevIndex > 6) {
                                        nerve2D.addPoint(null);
                                        nerve2D.addPoint3D(null);
                                        snapped = true;
                                    }
                                }
                            }
                        }
                    } // for panoramic
                }
            }

            // Do analyzation
            nerve2D.getMinDistValues(panThickness);

            addProjection(moduleKey, key, nerve2D);
        }

        return nerve2D;
    }
    
    
    /**
     * Make a panoramic rotated projection from the spline
     * @param orientation
     * @param moduleKey
     * @param index
     * @param nonrotPanoramicCurve
     * @param panThickness
     * @return Spline2D
     */
    public Spline2D getPanoramic2DProjection3(CubeOrientation orientation, String moduleKey, int index, ArrayList<RxVector3[]> nonrotPanoramicCurve,
            int panThickness) {
        int i = 0;     // nerveIndex of spline point, panIndex of panoramic curve     
        String key = makeKey(index, panThickness);
        double minDistance = 1.0;
        double diamDistance = m_Diameter_mm / 2.0f;
        double maxDistance = (panThickness + m_Diameter_mm) / 2.0f;
        if (diamDistance > maxDistance) {
            maxDistance = diamDistance;
        }
        if (minDistance > maxDistance) {
            maxDistance = minDistance;
        }

        // Check cache first
        Spline2D nerve2D = getProjection(moduleKey, key);
        if (nerve2D == null) {
            nerve2D = new Spline2D(m_Id,
                    m_Stroke,
                    m_Color,
                    m_LimitCheck,
                    this);
            nerve2D.setTranslationEnabled(false);
            nerve2D.setDataDimensions(nonrotPanoramicCurve.size(), m_ZSize, -1);

            if (m_CtrlPoints.size() > 1) {
                int prevIndex = 0;
                boolean snapped = true;
                Point3d[] rotatedCoordinates = getRotatedCoordinates(orientation);

                // Project coordinates onto the xy-plane
                RxVector3[] nerveCoords = new RxVector3[rotatedCoordinates.length];
                for (int j = 0; j < rotatedCoordinates.length; j++) {
                    nerveCoords[j] = new RxVector3(rotatedCoordinates[j].x, rotatedCoordinates[j].y, 0.0);
                }

                // Find correct panoramic index
                RxVector3 corner = new RxVector3();
                RxVector3 uw = new RxVector3();
                double dist, len, dot;

                for (i = 0; i < nerveCoords.length; i++) {
                    RxVector3 pnt = nerveCoords[i];

                    for (int panIndex = 0; panIndex < nonrotPanoramicCurve.size(); panIndex++) {
                        RxVector3[] pnt1Pnt2Vec = nonrotPanoramicCurve.get(panIndex);

                        corner = pnt1Pnt2Vec[0];
                        RxVector3 diffVec = pnt.sub(corner);
                        dist = diffVec.len();
                        // Only curve points within the band are considered. Within one voxel, a
                        // point matches regardless of angle; between one voxel and the band limit,
                        // it must also lie within the 0.995 cosine of the direction.
                        if (dist < maxDistance) {
                            if (dist < minDistance) {
                                uw = pnt1Pnt2Vec[1];
                                uw = uw.sub(corner);
                                len = uw.len();
                                uw = uw.scale(1.0 / len);

                                nerve2D.addPoint(panIndex, (float) rotatedCoordinates[i].z);
                                prevIndex = i;
                                snapped = false;

                                diffVec = diffVec.scale(1.0 / dist);
                                dot = diffVec.dot(uw);
                                // Even near matches get a signed distance here: negative when the
                                // offset runs along the curve point's direction.
                                if (dot > 0.0) {
                                    dist = -dist;
                                }

                                nerve2D.addPoint3D(panIndex, (float) rotatedCoordinates[i].z, (float) dist);
                                break;
                            } else {
                                // Accept when the offset is nearly parallel to the curve point's direction vector
                                uw = pnt1Pnt2Vec[1];
                                uw = uw.sub(corner);
                                len = uw.len();
                                uw = uw.scale(1.0 / len);

                                diffVec = diffVec.scale(1.0 / dist);
                                dot = diffVec.dot(uw);

                                if (dot > 0.995 || dot < -0.995) {
                                    if (dot > 0.0) {
                                        dist = -dist;
                                    }
                                    nerve2D.addPoint(panIndex, (float) rotatedCoordinates[i].z);
                                    prevIndex = i;
                                    snapped = false;

                                    nerve2D.addPoint3D(panIndex, (float) rotatedCoordinates[i].z, (float) dist);
                                    break;
                                } // dot
                            }

                        } else {
                            // This check runs for every curve point outside the band, so a sample
                            // far from most of the curve can trigger a separator as soon as more
                            // than 6 samples have passed since the last match.
                            if (!snapped && prevIndex > 0) {
                                // check distance in coordinates, set snapped if there is a gap               
                                if (i - prevIndex > 6) {
                                    nerve2D.addPoint(null);
                                    nerve2D.addPoint3D(null);
                                    snapped = true;
                                }
                            }
                        }
                    } // for panoramic
                }
            }

            // Do analyzation
            nerve2D.getMinDistValues(panThickness);

            addProjection(moduleKey, key, nerve2D);
        }

        return nerve2D;
    }

    /**
     * Make a panoramic rotated projection from the spline
     * @param orientation
     * @param moduleKey
     * @param index
     * @param nonrotPanoramicCurve
     * @param panThickness
     * @return Spline2D
     */
    public Spline2D getPanoramic2DProjection(CubeOrientation orientation, String moduleKey, int index, ArrayList<RxVector3[]> nonrotPanoramicCurve,
            int panThickness) {
        int i = 0;     // nerveIndex of spline point, panIndex of panoramic curve     
        String key = makeKey(index, panThickness);
        double minDistance = 1.0;
        double diamDistance = m_Diameter_mm / 2.0f;
        // The band rules and cache key match the other two panoramic variants; this one only skips
        // the getMinDistValues step before caching.
        double maxDistance = (panThickness + m_Diameter_mm) / 2.0f;
        if (diamDistance > maxDistance) {
            maxDistance = diamDistance;
        }
        if (minDistance > maxDistance) {
            maxDistance = minDistance;
        }

        // Check cache first
        Spline2D nerve2D = getProjection(moduleKey, key);
        if (nerve2D == null) {
            nerve2D = new Spline2D(m_Id,
                    m_Stroke,
                    m_Color,
                    m_LimitCheck,
                    this);
            nerve2D.setTranslationEnabled(false);
            nerve2D.setDataDimensions(nonrotPanoramicCurve.size(), m_ZSize, -1);

            if (m_CtrlPoints.size() > 1) {
                int prevIndex = 0;
                boolean snapped = true;
                Point3d[] rotatedCoordinates = getRotatedCoordinates(orientation);

                // Project coordinates onto the xy-plane
                RxVector3[] nerveCoords = new RxVector3[rotatedCoordinates.length];
                for (int j = 0; j < rotatedCoordinates.length; j++) {
                    nerveCoords[j] = new RxVector3(rotatedCoordinates[j].x, rotatedCoordinates[j].y, 0.0);
                }

                // Find correct panoramic index
                RxVector3 corner = new RxVector3();
                RxVector3 uw = new RxVector3();
                double dist, len, dot;

                for (i = 0; i < nerveCoords.length; i++) {
                    RxVector3 pnt = nerveCoords[i];

                    for (int panIndex = 0; panIndex < nonrotPanoramicCurve.size(); panIndex++) {
                        RxVector3[] pnt1Pnt2Vec = nonrotPanoramicCurve.get(panIndex);

                        corner = pnt1Pnt2Vec[0];
                        RxVector3 diffVec = pnt.sub(corner);
                        dist = diffVec.len();
                        // The matching order is the same as in getPanoramic2DProjection3: a near
                        // match first, then the parallel test for the middle range.
                        if (dist < maxDistance) {
                            if (dist < minDistance) {
                                nerve2D.addPoint(panIndex, (float) rotatedCoordinates[i].z);
                                prevIndex = i;
                                snapped = false;

                                diffVec = diffVec.scale(1.0 / dist);
                                dot = diffVec.dot(uw);
                                if (dot > 0.0) {
                                    dist = -dist;
                                }

                                nerve2D.addPoint3D(panIndex, (float) rotatedCoordinates[i].z, (float) dist);
                                break;
                            } else {
                                // Accept when the offset is nearly parallel to the curve point's direction vector
                                uw = pnt1Pnt2Vec[1];
                                uw = uw.sub(corner);
                                len = uw.len();
                                uw = uw.scale(1.0 / len);

                                diffVec = diffVec.scale(1.0 / dist);
                                dot = diffVec.dot(uw);

                                if (dot > 0.995 || dot < -0.995) {
                                    nerve2D.addPoint(panIndex, (float) rotatedCoordinates[i].z);
                                    prevIndex = i;
                                    snapped = false;

                                    if (dot > 0.0) {
                                        dist = -dist;
                                    }
                                    nerve2D.addPoint3D(panIndex, (float) rotatedCoordinates[i].z, (float) dist);
                                    break;
                                }
                            } // dot

                        } else {
                            if (!snapped && prevIndex > 0) {
                                // check distance in coordinates, set snapped if there is a gap              
                                if (i - prevIndex > 6) {
                                    nerve2D.addPoint(null);
                                    snapped = true;
                                    nerve2D.addPoint3D(null);
                                }
                            }
                        }
                    } // for panoramic
                }
            }

            // Cached without calling getMinDistValues, unlike getPanoramic2DProjection2 and
            // getPanoramic2DProjection3.
            addProjection(moduleKey, key, nerve2D);
        }

        return nerve2D;
    }

    /**
     * Make a cross section 2D projection from the spline
     * @param orientation
     * @param moduleKey
     * @param index
     * @param corner
     * @param unitWidth
     * @param width Width of the cross section
     * @param sliceThicknessMm
     * @return Spline2D nerve2D
     */
    public Spline2D getCrossSection2DProjection(CubeOrientation orientation, String moduleKey, int index,
            RxVector3 corner, RxVector3 unitWidth, int width, double sliceThicknessMm) {
        boolean storeItem = true;
        // The cache key is only the text of corner and unitWidth, so calls that differ in index,
        // width or sliceThicknessMm but share those two vectors return the same cached overlay.
        String key = corner.toString() + unitWidth.toString();

        // Check cache first
        Spline2D nerve2D = getProjection(moduleKey, key);
        if (nerve2D == null) {
            nerve2D = new Spline2D(m_Id,
                    m_Stroke,
                    m_Color,
                    m_LimitCheck,
                    this);
            // The 2D width is the section width, and the height is the volume's z size.
            nerve2D.setDataDimensions(width, m_ZSize, -1);

            if (m_CtrlPoints.size() > 1) {
                double x1, y1, x2, y2, dx21, dy21;

                x1 = (double) corner.x;
                y1 = (double) corner.y;
                RxVector3 corner2 = corner.add(unitWidth.scale(width));
                x2 = corner2.x;
                y2 = corner2.y;
                dx21 = x2 - x1;
                dy21 = y2 - y1;

                Point3d[] rotatedCoordinates = getRotatedCoordinates(orientation);

                // Project perpendicular spline on corner - unitWidth plane               
                RxVector3 normal = new RxVector3(-unitWidth.y, unitWidth.x, 0.0);
                normal.normalize();

                // The parent passed to Spline2D is this model, so this normally reads this model's
                // own diameter; 1 mm is the fallback.
                float nerveDiaMm = 1.0f;
                if (nerve2D.getParentSpline() != null) {
                    nerveDiaMm = nerve2D.getParentSpline().getDiameter_mm();
                }

                // For example, a 2 mm nerve and a 0.5 mm slice give a band of 8.
                double maxDistance = 4 * Math.max(nerveDiaMm, sliceThicknessMm);

                // Sampling starts at index 1, so the first curve sample is never projected.
                for (int j = 1; j < rotatedCoordinates.length; j++) {
                    Point3d pnt = rotatedCoordinates[j];
                    RxVector3 toPnt = new RxVector3(pnt.x - corner.x, pnt.y - corner.y, 0.0);
                    double dist = Math.abs(toPnt.dot(normal));
                    // There is no snapped flag here, so each sample outside the band adds its own
                    // separator and consecutive nulls occur.
                    if (dist > maxDistance) {
                        nerve2D.addPoint(null);
                        nerve2D.addPoint3D(null);
                    } else {
                        // The horizontal coordinate is the offset along unitWidth, which is a true
                        // distance only when unitWidth has unit length; the vertical coordinate is
                        // the sample z.
                        double projX = toPnt.dot(unitWidth);
                        nerve2D.addPoint((float) projX, (float) pnt.z);
                        nerve2D.addPoint3D((float) projX, (float) pnt.z, (float) dist);
                    }
                }
            }

            if (storeItem) {
                addProjection(moduleKey, key, nerve2D);
            }
        }
        return nerve2D;
    }

    /**
     * Make a cross section 2D projection from the spline
     * @param corner
     * @param rotX
     * @param rotY
     * @param rotZ
     * @param unitW
     * @param width
     * @param height
     * @return Spline2D nerve2D
     */
    public Spline2D getCrossSection2DProjection(RxVector3 corner, RxVector3 rotX, RxVector3 rotY, RxVector3 rotZ, RxVector3 unitW, int width, int height) {
        // create 2D spline
        Spline2D nerve2D = new Spline2D(m_Id,
                m_Stroke,
                m_Color,
                m_LimitCheck,
                this);
        // Not cached: a new overlay is built on each call.
        nerve2D.setDataDimensions(width, m_ZSize, -1);

        if (m_CtrlPoints.size() > 1) {
            double x1, y1, x2, y2, x, y, dx21, dy21, dx31, dy31, dx43, dy43, ua, ub;

            RotationMatrix rotMatrix = new RotationMatrix(new Vector3d(corner.x, corner.y, corner.z));
            rotMatrix.setRotation(new Vector3d(rotX.x, rotX.y, rotX.z),
                    new Vector3d(rotY.x, rotY.y, rotY.z),
                    new Vector3d(rotZ.x, rotZ.y, rotZ.z),
                    new Vector3d(corner.x, corner.y, corner.z));

            // Samples are mapped back through the rotation built from the given axes around
            // corner, so m_Coordinates must already exist.
            Point3d[] rotatedCoords = rotMatrix.unrotatePnts(m_Coordinates);

            RxVector3 unitH = new RxVector3(0.0, 0.0, 1.0);
            // The section line starts half a width to the side of corner and one eighth of the
            // height below it; height 80 gives a vertical window from corner.z - 10 to corner.z +
            // 70.
            RxVector3 scorner = corner.add(unitW.scale(-0.5 * width)).add(unitH.scale(height * -0.125)); // distance from center

            x1 = scorner.x;
            y1 = scorner.y;
            RxVector3 corner2 = scorner.add(unitW.scale(width));
            x2 = corner2.x;
            y2 = corner2.y;
            dx21 = x2 - x1;
            dy21 = y2 - y1;

            // Each consecutive pair of samples, pnt3 to pnt4, is tested as a segment against the
            // section line in xy. pnt3 advances only on samples inside the vertical window.
            Point3d pnt3 = rotatedCoords[0];
            int prevIndex = 0;
            for (int j = 1; j < rotatedCoords.length; j++) {
                Point3d pnt4 = rotatedCoords[j];

                float z = (float) pnt4.z;
                if ((z >= scorner.z) && (z <= scorner.z + height)) {
                    dx43 = pnt4.x - pnt3.x;
                    dy43 = pnt4.y - pnt3.y;

                    // This is the shared denominator of the two line-intersection parameters.
                    // Casting it to int treats any value with magnitude below 1 as parallel.
                    double denom = dy43 * dx21 - dx43 * dy21;

                    // Avoid divided by zero problem due to Integer truncation error
                    if ((int) denom == 0) {
                        dx31 = x1 - pnt3.x;
                        dy31 = y1 - pnt3.y;

                        double nom1 = dx43 * dy31 - dy43 * dx31;
                        double nom2 = dx21 * dy31 - dy21 * dx31;

                        // For parallel segments, a hit is recorded only when both numerators are
                        // under 0.5, meaning the segment lies nearly on the line. The hit is
                        // placed at pnt3's distance from the section start.
                        if (Math.abs(nom1) < 0.5 && Math.abs(nom2) < 0.5) {
                            // This means, that this edge is close to parallel with i row (imaginary line)
                            x = Math.sqrt(dx31 * dx31 + dy31 * dy31);
                            nerve2D.addPoint((float) x, (float) (pnt4.z - scorner.z));
                            nerve2D.addPoint((float) x, (float) (pnt4.z - scorner.z));
                            prevIndex = j;
                        } else if (j - prevIndex > 10) {
                            // More than 10 samples since the last hit adds a separator, and
                            // without a snapped flag one is added on each further miss.
                            nerve2D.addPoint(null);
                        }
                    } else {
                        dx31 = x1 - pnt3.x;
                        dy31 = y1 - pnt3.y;

                        double nom1 = dx43 * dy31 - dy43 * dx31;
                        // ua is the crossing position along the section line, and ub the position
                        // along the nerve segment; both must lie in [0, 1] for the segments to
                        // actually cross.
                        ua = nom1 / denom;

                        if ((ua >= 0.0) && (ua <= 1)) {
                            double nom2 = dx21 * dy31 - dy21 * dx31;
                            ub = nom2 / denom;

                            if ((ub >= 0.0) && (ub <= 1)) {
                                // For example, ua = 0.25 on a 40-pixel line puts the crossing 10
                                // pixels from the start, which becomes the horizontal coordinate;
                                // the height is measured from the bottom of the window.
                                x = x1 + ua * (x2 - x1);
                                y = y1 + ua * (y2 - y1);

                                // calculate distance from image corner
                                dx31 = x1 - x;
                                dy31 = y1 - y;
                                x = Math.sqrt(dx31 * dx31 + dy31 * dy31);
                                // Every crossing is added twice at the same position.
                                nerve2D.addPoint((float) x, (float) (pnt4.z - scorner.z));
                                nerve2D.addPoint((float) x, (float) (pnt4.z - scorner.z));
                                prevIndex = j;
                            } else if (j - prevIndex > 10) {
                                nerve2D.addPoint(null);
                            }
                        } else if (j - prevIndex > 10) {
                            nerve2D.addPoint(null);
                        }
                    }

                    pnt3 = pnt4;
                }
            }
        }

        return nerve2D;
    }

    public int getId() {
        return m_Id;
    }

    public Color getColor() {
        return m_Color;
    }

    /**
     * Adopts the caller's list itself, not a copy, then resamples and clears both caches.
     */
    public void setCtrlPoints(LinkedList<Point3d> ctrls) {
        m_CtrlPoints = ctrls;
        calculateCoordinates();
    }

    public void setColor(Color newColor) {
        // Returning early avoids restyling the caches and discarding the 3D branches when nothing
        // changed.
        if (m_Color.equals(newColor)) { // this color already applied
            return;
        }

        m_Color = newColor;
        update2DCache();
        empty3DCache();
    }

    /**
     * Set spline diameter
     *
     * @param diameter
     */
    public void setDiameter(float diameter) {
        // Exact float comparison: only an identical value skips the stroke rebuild and 3D cache
        // reset.
        if (m_Diameter_mm == diameter) { // this diameter already applied
            return;
        }

        m_Diameter_mm = diameter;
        update2DCache();
        empty3DCache();
    }

    public float getDiameter_mm() {
        return m_Diameter_mm;
    }

    /**
     * Set spline name if it is different from the existing one
     *
     * @param name
     */
    public boolean setName(String name) {
        // A null name is ignored; the result tells the caller whether the name actually changed.
        if ((name != null) && !m_Name.equals(name)) {
            m_Name = name;
            return true;
        }

        return false;
    }

    public String getName() {
        return m_Name;
    }

    /**
     * Deep copy
     *
     * @param points
     * @return Copied point list
     */
    public LinkedList<Point3d> copy(LinkedList<Point3d> points) {
        // Each point is copied into a new Point3d, so changing the result never touches the source
        // list.
        LinkedList<Point3d> cpoints = new LinkedList<>();
        for (Point3d p : points) {
            cpoints.add(new Point3d(p.x, p.y, p.z));
        }

        return cpoints;
    }

    /**
     * Check that coordinates of control points are the same
     *
     * @param model
     * @return boolean pointsAreTheSame
     */
    public boolean pointsEquals(SplineModel model) {
        // The comparison is exact, coordinate by coordinate and in list order, so the same points
        // in another order, or differing by rounding, count as different.
        boolean theSame = true;

        if (this.getCtrlPointCnt() != model.getCtrlPointCnt()) {
            theSame = false;
        }

        if (theSame) {
            double[] ctrl1 = ctrlPntsToArray();
            double[] ctrl2 = model.ctrlPntsToArray();

            for (int i = 0; i < ctrl1.length; i++) {
                if (ctrl1[i] != ctrl2[i]) {
                    theSame = false;
                    break;
                }
            }
        }

        return theSame;
    }

    // Process spline control points from Panoramic view   
    double m_PanoramaEditpointMinDist = 2.0;
    double m_ZoomFactor = 1.0D;
    double m_PixelSize_mm = 0.4;

    /**
     * The minimum 3D distance a new control point must keep from its neighbour before insertion or
     * append.
     */
    private final double SPLINE_CONTROL_POINTS_MINDIST = 5.0;
    private int m_SurfaceOverlayID = 0;

    /**
     * Converts the 2.0 edit radius into pixels: 2.0 / 1.0 / 0.4 gives 5 by default, and a zoom of
     * 4 at 0.25 mm gives 2.
     */
    double getMinDistThreshold() {
        double dist = m_PanoramaEditpointMinDist / m_ZoomFactor / m_PixelSize_mm;
        return dist;
    }

    /**
     * Truncates x and y to ints and drops z, for the integer point-to-line tests.
     */
    public java.awt.Point getPoint2D(Point3d pnt) {
        return new java.awt.Point((int) pnt.x, (int) pnt.y);
    }

    /**
     * Affects only the edit threshold and the band of getUncontrollablePlane2DProjection; stroke,
     * length and shapes keep using m_PixelSize.
     */
    public void setPixelSize(double pixelSize, double zoomFactor) {
        m_PixelSize_mm = pixelSize;
        m_ZoomFactor = zoomFactor;
    }

    public final double distance2D(Point3d p1, Point3d p2) {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Process spline control points from panoramic view
     *
     * @param pnt
     * @param e
     * @return boolean editOK
     */
    public boolean editControlPoint(Point3d pnt, UserActionAdapter e) {
        // The result is true except when the limit check rejects the point; the curve is never
        // resampled here, so callers must call calculateCoordinates afterwards.
        int minDistIndex = -1;
        double dist = Double.MAX_VALUE;
        double d2l = 0;

        if (m_LimitCheck) {
            if (!pointInLimits(pnt)) {
                return false;
            }
        }

        // The first point is added without any distance test.
        if (m_CtrlPoints.size() == 0) {
            m_CtrlPoints.add(pnt);
            return true;
        }

        // Find closest line or point of old spline nerve trail
        double minDist = getMinDistThreshold();
        // Without Shift, minDistIndex stays -1 and the point is only appended at the end below.
        // With Shift, the first control point within the edit radius in 2D is deleted, provided
        // more than two remain. Otherwise the segment closest to the point is found, with ties
        // going to the later segment, and the last point pairs with itself.
        if (e.isShiftDown()) { // Delete a nearby point or find the line to insert into
            for (int i = 0; i < m_CtrlPoints.size(); i++) {
                Point3d p1 = m_CtrlPoints.get(i);
                Point3d p2 = (i + 1 < m_CtrlPoints.size()) ? m_CtrlPoints.get(i + 1) : p1;

                // Get Point to Line distance
                d2l = PanoramicFit.Point2LineDist(getPoint2D(p1), getPoint2D(p2), getPoint2D(pnt));
                double pntDist = distance2D(pnt, p1);
                double p2Dist = distance2D(pnt, p2);

                if (pntDist < minDist && m_CtrlPoints.size() > 2) {
                    m_CtrlPoints.remove(p1);
                    return true;
                }

                // Search closest line
                if (d2l <= dist) {
                    dist = d2l;
                    minDistIndex = i;
                }
            }

            if (minDistIndex > -1 && minDistIndex < m_CtrlPoints.size()) { // Nearest line exists => add new point into current line
                Point3d p2 = m_CtrlPoints.get(minDistIndex);
                // d1 measures the segment ending at the nearest index and d2 the one starting
                // there.
                Point3d p1 = (minDistIndex > 0) ? m_CtrlPoints.get(minDistIndex - 1) : p2;
                Point3d p3 = (minDistIndex + 1 < m_CtrlPoints.size()) ? m_CtrlPoints.get(minDistIndex + 1) : p2;

                double d1 = PanoramicFit.Point2LineDist(getPoint2D(p1), getPoint2D(p2), getPoint2D(pnt));
                double d2 = PanoramicFit.Point2LineDist(getPoint2D(p2), getPoint2D(p3), getPoint2D(pnt));

                // If the preceding segment is strictly closer, or on a tie at index 0, the index
                // steps back by one (not below 0); otherwise it steps forward. For example, with
                // index 1, d1 = 3 and d2 = 1, the index becomes 2 and the point goes between
                // points 1 and 2.
                if ((d2 == d1 && minDistIndex <= 0) || !(d2 <= d1)) { // Insert in front of existing item
                    if (minDistIndex > 0) {
                        minDistIndex--;
                    }
                } else { // Belongs to line ahead
                    minDistIndex++;
                }
            }
        }

        // The new point is inserted before the chosen index unless it lies within 5 voxels of the
        // point already there. An index stepped forward to the list size falls through to the
        // append branch instead.
        if (minDistIndex > -1 && minDistIndex < m_CtrlPoints.size()) {
            if (m_CtrlPoints.get(minDistIndex).distance(pnt) > SPLINE_CONTROL_POINTS_MINDIST) {
                LinkedList<Point3d> points = new LinkedList<>();
                if (minDistIndex == 0) {
                    points.add(pnt);
                } else {
                    points.addAll(m_CtrlPoints.subList(0, minDistIndex));
                    points.add(pnt);
                }

                points.addAll(m_CtrlPoints.subList(minDistIndex, m_CtrlPoints.size()));
                // The list is replaced by a new object, so a list obtained earlier from
                // getCtrlPoints no longer reflects the model.
                m_CtrlPoints = (LinkedList<Point3d>) points.clone();
            }
        } else if (m_CtrlPoints.isEmpty() || m_CtrlPoints.getLast().distance(pnt) > SPLINE_CONTROL_POINTS_MINDIST) {
            m_CtrlPoints.add(pnt);
        }

        // Printed on every call that reaches this point, even when no point was inserted or
        // appended.
        System.out.format("editControlPoint: added m_SplineCtrlPoints (%d, %d)\n", (int) pnt.x, (int) pnt.y);

        return true;
    }

    /**
     * Returns new java.awt points with x and y truncated and z dropped; changing them does not
     * affect the model.
     */
    public LinkedList<java.awt.Point> getCtrlPoints2D() {
        LinkedList<java.awt.Point> points = new LinkedList<>();

        for (Point3d ctrlPnt : m_CtrlPoints) {
            points.add(new java.awt.Point((int) ctrlPnt.x, (int) ctrlPnt.y));
        }

        return points;
    }

    /**
     * Out-of-range indices return false with no change. Like add, this does not resample the
     * curve.
     */
    public boolean removeControlPoint(int attachedPointIndex) {
        if (attachedPointIndex > -1 && attachedPointIndex < m_CtrlPoints.size()) {
            m_CtrlPoints.remove(attachedPointIndex);
            return true;
        }
        return false;
    }

    public boolean isSegmentedByRelu() {
        return m_SegmentedByRelu;
    }

    public void setSegmentedByRelu(boolean value) {
        m_SegmentedByRelu = value;
    }

    public int getSurfaceOverlayID() {
        return m_SurfaceOverlayID;
    }

    public void setSurfaceOverlayID(int surfaceOverlayID) {
        m_SurfaceOverlayID = surfaceOverlayID;
    }
    
    private boolean surgeryNerveNeedsToUpdate = false;

    /**
     * The flag is only stored here; nothing in this class sets or reads it on its own.
     */
    public void setSurgeryNerveNeedsToUpdate(boolean b) {
      surgeryNerveNeedsToUpdate = b;
    }

    public boolean surgeryNerveNeedsToUpdate() {
      return surgeryNerveNeedsToUpdate;
    }

    
}
