/*
 * Builds and manages the Java 3D subgraphs that show the volumes limiting jaw segmentation: a red
 * splint fitted through three landmarks, and a translucent red sphere for each condyle. Each shape
 * lives in its own detachable BranchGroup. That group is created on first use, has its children
 * replaced on every update, and is added to the ancestor group bg_ only when it has no parent. The
 * occlusion path runs addOcclusionLimitingVolume, then updateSplintShape, which derives six splint
 * points from a spline and records the plane corners, then addOcclusionShape. The clear methods
 * empty a group's children but keep the group attached; removeJawSegmentationLimitingShapes
 * removes everything under bg_.
 */
package torrotor.segmentation;

import com.sun.j3d.utils.geometry.Sphere;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.surgery.OcclusionLevelShape;
import torrotor.surgery.SurgeryFittingDialog;
import torrotor.surgery.SurgeryMath;

import sellemex.types.AnatomicLandmark;

/** Class for handling shapes which are used in jaw segmentation.
 * These are:
 *  - occlusion shape
 *  - right condyle shape
 *  - left condyle shape
 *
 */
public class JawSegmentationLimitingShapes {
    // -------------------------------------------------------------- Variables
    /** The ancestor BranchGroup. */
    private BranchGroup bg_;
    /** The left condyle capsule BranchGroup */
    private BranchGroup bgLeftCondyle_;
    /** Right condyle capsule BranchGroup */
    private BranchGroup bgRightCondyle_;
    /** Occlusion shape BranchGroup */
    private BranchGroup bgOcclusionShape_;
    /** thickness of the splint */
    private float thickness_ = 3.0f;
    /** radius of the condyle spheres */
    private float radius_ = 15f;

    /**
     * Created on the first occlusion call and reused afterwards, so every update reshapes the same
     * object and the same preview group is re-added.
     */
    private OcclusionLevelShape splint_;
    /**
     * Null until updateSplintShape first succeeds; holds v1..v4 as built in updatePlaneCorners.
     */
    private Point3d[] planeCorners_; // 4 corners of the plane

    // ------------------------------------------------------------ Constructor
    /** Construct jaw segmentation helper with given ancestor BranchGroup */
    public JawSegmentationLimitingShapes(BranchGroup bg) {
        // bg_ may be null: removeJawSegmentationLimitingShapes and addCondyleLimitingVolume then
        // do nothing.
        bg_ = bg;
    }

    // ---------------------------------------------------------- Public methods
    /** Remove all jaw segmentation limiting shapes from the scene */
    public void removeJawSegmentationLimitingShapes(){
        if(bg_ != null){
            // Removes every child of bg_, not only the three shape groups. The shape fields keep
            // their references, so later add calls refill those groups and add them again because
            // their parent check decides.
            bg_.removeAllChildren();
        }
    }

    /**
     * Add current occlusion shape to scene.
     * Shape is added to a separate BranchGroup. If the shape BranchGroup
     * is not yet added to the scene, it will be added

     * @param right RIGHT end of the splint (point ending to the right condyle)
     * @param front point in front of midline
     * @param left LEFT end of the splint (point ending to the left condyle)
     */
    public void addOcclusionLimitingVolume(AnatomicLandmark right,
            AnatomicLandmark front, AnatomicLandmark left){
        // The splint object is built and coloured once; later calls only update its geometry.
        if(splint_ == null){
            splint_ = new OcclusionLevelShape(false);
            splint_.setColor(Color.RED);
        }

        Point3d r = right.getPoint();
        Point3d f = front.getPoint();
        Point3d l = left.getPoint();

        // The boolean result is ignored. If the landmarks fail the null or ordering check, the
        // previous splint geometry is left as it was and still gets attached below.
        updateSplintShape(r, f, l);
        addOcclusionShape();
    }

    private void addOcclusionShape(){
        // The group is created once with detach and child read/write/extend capabilities, so its
        // content can be swapped while the scene is live.
        if(bgOcclusionShape_ == null){
            bgOcclusionShape_ = new BranchGroup();

            bgOcclusionShape_.setCapability(BranchGroup.ALLOW_DETACH);
            bgOcclusionShape_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            bgOcclusionShape_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
            bgOcclusionShape_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        }
        /*Add the splint preview to the scene*/
        if(splint_.getSplintPreviewBranchGroup() != null){
            // Replacing the children keeps exactly one preview under the group.
            bgOcclusionShape_.removeAllChildren();
            bgOcclusionShape_.addChild(splint_.getSplintPreviewBranchGroup());
            // The parent check stops the same group from being added to bg_ twice.
            if(bgOcclusionShape_.getParent() == null){
                bg_.addChild(bgOcclusionShape_);
            }
        }
    }

    /** Add a condyle Limiting Shape (Sphere) to the rendering
     *
     */
    public void addCondyleLimitingVolume(AnatomicLandmark landmark){

        if(bg_ != null){
            // Every call builds a new sphere of radius_ (15) with its own appearance; the previous
            // sphere for that side is dropped below.
            Sphere sphere = new Sphere(radius_);
            Appearance sphereAppearance = getAppearance();
            sphere.setCapability(19);
            sphere.setCapability(15);
            sphere.setAppearance(sphereAppearance);

            // With radius_ 15 the centre is lowered by 13, so the top of the sphere sits at the
            // landmark z plus 2.
            Point3d point = landmark.getPoint();
            // move the sphere down so that its top lies just above the point
            point.z -= radius_ - 2.0;

            Transform3D t = new Transform3D();
            t.setTranslation(new Vector3d(point.x, point.y, point.z));

            // The TransformGroup carries only the translation to the shifted landmark position.
            TransformGroup pointTransformGroup = new TransformGroup();
            pointTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
            pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
            pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
            pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
            pointTransformGroup.setTransform(t);

            pointTransformGroup.addChild(sphere);

            // This wrapper has ALLOW_DETACH so it can later be removed from a live side group by
            // removeAllChildren.
            BranchGroup bg = new BranchGroup();

            bg.setCapability(BranchGroup.ALLOW_DETACH);
            bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
            bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

            bg.addChild(pointTransformGroup);

            // Only the two condylion types are handled; for any other landmark type the sphere is
            // built but attached nowhere.
            if (landmark.getType() == AnatomicLandmark.Type.CONDYLION_LEFT) {
                if (bgLeftCondyle_ == null) {
                    bgLeftCondyle_ = new BranchGroup();
                    bgLeftCondyle_.setCapability(BranchGroup.ALLOW_DETACH);
                    bgLeftCondyle_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
                    bgLeftCondyle_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
                    bgLeftCondyle_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
                }
                // Clearing first keeps at most one sphere per side.
                bgLeftCondyle_.removeAllChildren();
                bgLeftCondyle_.addChild(bg);
                if (bgLeftCondyle_.getParent() == null) {
                    bg_.addChild(bgLeftCondyle_);
                }
            }
            if (landmark.getType() == AnatomicLandmark.Type.CONDYLION_RIGHT) {
                if (bgRightCondyle_ == null) {
                    bgRightCondyle_ = new BranchGroup();
                    bgRightCondyle_.setCapability(BranchGroup.ALLOW_DETACH);
                    bgRightCondyle_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
                    bgRightCondyle_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
                    bgRightCondyle_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
                }
                bgRightCondyle_.removeAllChildren();
                bgRightCondyle_.addChild(bg);
                if (bgRightCondyle_.getParent() == null) {
                    bg_.addChild(bgRightCondyle_);
                }
            }
        }
    }

    /** Create semi-transparent red appearance */
    private Appearance getAppearance(){
        Color color = Color.RED;

        Appearance ap = SurgeryFittingDialog.createAppearance(color);
        TransparencyAttributes transparencyAttributes = new TransparencyAttributes();
        // ALLOW_VALUE_WRITE lets the 0.4 transparency be changed after the appearance is live.
        transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
        transparencyAttributes.setTransparencyMode(TransparencyAttributes.NICEST);
        transparencyAttributes.setTransparency(0.4f);
        ap.setTransparencyAttributes(transparencyAttributes);
        return ap;
    }

    /**
     * Update splint shape to given anatomic landmark points (pRight, pFront, pLeft).
     * Also update the plane corners.
     *
     * @param pRight right end point
     * @param pFront front point
     * @param pLeft left end point
     * @return <code>true</code> if the shape was updated
     */
    private boolean updateSplintShape(Point3d pRight, Point3d pFront, Point3d pLeft) {
        // Check that points are given
        if (pRight == null || pFront == null || pLeft == null) {
            // Null points stop here. The next check also returns false unless right.x ≤ front.x ≤
            // left.x and front.y is no greater than either end's y. For example r(-40,10,0),
            // f(0,-30,0), l(40,10,0) passes, but swapping r and l fails.
            return false;
        }
        // Check if points are in correct order r < f < l
        if (pRight.x > pLeft.x || pFront.x > pLeft.x || pRight.x > pFront.x || pFront.y > pRight.y || pFront.y > pLeft.y)
            return false;

        //Get the spline equations
        double spline[] = OcclusionLevelShape.getSplinePath(pRight, pFront, pLeft);
        // Both offsets are 15 units: dFront pushes the middle point sideways, and dLeftRight
        // pushes the two ends sideways.
        float dFront = 15f; // Depth of lower shape
        float dLeftRight = 15f; // Width of lower shape
        // N is the normal of the landmark plane. It gives the sideways directions below and,
        // scaled by thickness_, the offset of the lower points.
        Vector3f N = SurgeryMath.getPlaneNormal(pRight, pFront, pLeft);

        // FOR PREVIEW PLANE (RIGHT)
        // get right side point
        Vector3f start = new Vector3f((float) spline[0], (float) spline[1], (float) spline[2]);

        // The spline is a flat array of x,y,z triples. Indices 0..2 are the first point and 3..5
        // the second.
        Vector3f next = new Vector3f((float) spline[3], (float) spline[4], (float) spline[5]);
        Vector3f dir = new Vector3f(next);
        dir.sub(start); // direction from first to second point on arc
        dir.normalize();

        // After normalising, scaling by -20 turns dir around so it points 20 units past the first
        // spline point, extending the shape beyond the right end.
        dir.scale(-20);

        start = new Vector3f((float)(start.x+dir.x), (float)(start.y+dir.y), (float)(start.z+dir.z));

        // get left edge of preview shape by taking cross product of direction and plane normal
        dir.cross(dir, N);
        // The cross product is perpendicular to the arc and lies in the plane of N. Normalising
        // and scaling by dLeftRight moves the end 15 units sideways.
        dir.normalize();
        dir.scale(dLeftRight);

        start.add(dir);

        Point3d upperR = new Point3d(start);

        // FOR PREVIEW PLANE (FRONT)
        // get start point of arc
        start = new Vector3f((float) spline[90], (float) spline[91], (float) spline[92]);

        // get second point of arc
        next = new Vector3f((float) spline[93], (float) spline[94], (float) spline[95]);
        dir = new Vector3f(next);
        dir.sub(start); // direction along the arc

        // get right edge of preview plane by taking cross product of plane normal and direction
        dir.cross(N, dir);
        // dir was not normalised before the cross product; normalising afterwards makes the offset
        // exactly dFront whatever the spacing of the spline points.
        dir.normalize();
        dir.scale(dFront);
        start.add(dir);

        Point3d upperF = new Point3d(start);

        // FOR PREVIEW PLANE (LEFT)
        // get end position of arc
        start = new Vector3f((float) spline[spline.length-3], (float) spline[spline.length-2], (float) spline[spline.length-1]);

        // get second last point of arc
        next = new Vector3f((float) spline[spline.length-6], (float) spline[spline.length-5], (float) spline[spline.length-4]);
        dir = new Vector3f(next);
        dir.sub(start); // direction from last to second last point on arc
        dir.normalize();
        // dir first points back along the arc; scaling by -20 turns it outward, so the left end is
        // also extended 20 units past the spline.
        dir.scale(-20);

        start = new Vector3f((float)(start.x+dir.x), (float)(start.y+dir.y), (float)(start.z+dir.z));

        // get right edge of preview shape by taking cross product of plane normal and direction
        dir.cross(N, dir);
        // As on the right side, the end is moved dLeftRight (15) units perpendicular to the arc.
        dir.normalize();
        dir.scale(dLeftRight);

        start.add(dir);
        Point3d upperL = new Point3d(start);

        // lower points are the upper points offset by the thickness along the normal
        Point3d pLowerR = new Point3d(upperR);
        Point3d pLowerF = new Point3d(upperF);
        Point3d pLowerL = new Point3d(upperL);

        // N is scaled in place by thickness_ (3.0) and added to the three upper points to give the
        // lower face of the splint.
        N.scale(thickness_);
        pLowerR.add(new Point3d(N));
        pLowerF.add(new Point3d(N));
        pLowerL.add(new Point3d(N));

        // Plane corners use only the upper points and are refreshed before the splint geometry.
        updatePlaneCorners(upperR, upperF, upperL);
        splint_.updateSplintShape(upperR, upperF, upperL, pLowerR, pLowerF, pLowerL);

        return true;
    }

    /** Compute the four corners of the plane from the upper splint points.
     */
    private void updatePlaneCorners(Point3d upperR, Point3d upperF, Point3d upperL){
        Point3d v1 = new Point3d(upperR);
        Point3d v3 = new Point3d(upperL);

        // dir becomes the unit vector from the right point to the left point.
        Vector3d dir = new Vector3d(upperL);
        dir.sub(upperR);
        dir.normalize();

        Vector3f N = SurgeryMath.getPlaneNormal(upperR, upperF, upperL);

        // Flipping the normal to z ≥ 0 makes the side of the offset below independent of the
        // landmark winding.
        if(N.z < 0)
           N.scale(-1);

        // dir × N is perpendicular to the right-to-left edge within the plane. For R(-40,0,0),
        // F(0,-30,0), L(40,0,0) with N (0,0,1), this gives (0,-1,0).
        dir.cross(dir, new Vector3d(N));
        dir.normalize();

        Vector3d temp = new Vector3d(upperF);
        temp.sub(upperR);
        double len = temp.length();

        // The offset length is the distance from the right point to the front point. In the
        // example that is |(40,-30,0)| = 50, so v2 = (-40,-50,0) and v4 = (40,-50,0).
        dir.scale(len);

        Point3d v2 = new Point3d(v1);
        v2.add(dir);

        Point3d v4 = new Point3d(v3);
        v4.add(dir);

        // Going around the perimeter, the order is v1, v2, v4, v3: v1 and v2 lie on the right side
        // and v3 and v4 on the left.
        planeCorners_ = new Point3d[]{
            v1,
            v2,
            v3,
            v4
        };
    }

    /** Get plane corners
     * @return The correct order of plane corners
     */
    public Point3d[] getPlaneCorners(){
        // Returns the field itself, so callers share the array. It is null before the first
        // successful splint update.
        return planeCorners_;
    }

    /** Clear all shapes from screen */
    public void clearShapes() {
        // Only empties the three shape groups; they stay attached to bg_ and can be refilled by
        // the add methods.
        clearOcclusionShape();
        clearRightCondylionShape();
        clearLeftCondylionShape();
    }

    /** Clear occlusion shape
     * @return <code>true</code> if occlusion shape was found.
     */
    public boolean clearOcclusionShape(){
        return  clearShapeFromGroup(bgOcclusionShape_);
    }

    /** Clear right condyle shape
     * @return <code>true</code> if right condyle shape was found.
     */
    public boolean clearRightCondylionShape(){
        return  clearShapeFromGroup(bgRightCondyle_);
    }

    /** Clear left condyle shape
     * @return  <code>true</code> if left condyle shape was found.
     */
    public boolean clearLeftCondylionShape(){
        return  clearShapeFromGroup(bgLeftCondyle_);
    }

    /** Remove all children of the given shape BranchGroup.
     *
     * @param group BranchGroup to clear. If <code>null</code>, this method just exit.
     *
     * @return <code>true</code> if BranchGroup was cleared.
     */
    private boolean clearShapeFromGroup(BranchGroup group){
        // Returns true only when something was removed. A null group, or a group without children,
        // returns false and changes nothing.
        if(group != null && group.getAllChildren() != null && group.getAllChildren().hasMoreElements()){
            group.removeAllChildren();
            return true;
        }
        return false;
    }

    /** Get thickness of splint. */
    public float getThickness() {
        return thickness_;
    }

    /**  Get current radius of the condyle spheres */
    public float getRadius(){
        return radius_;
    }
}
