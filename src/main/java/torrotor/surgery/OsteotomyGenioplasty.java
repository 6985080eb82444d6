/*
 * Places a chin osteotomy from five genioplasty landmarks and then cuts a bone segment with it.
 * initOsteotomy builds the scene graph once, with six cutting planes and eight control points.
 * updateControlPoints then turns the landmarks into control points pushed outward from a center,
 * plus one shared back point. updatePlanes stretches each plane between two neighbouring control
 * points and that back point. The user can select single points, and doCuts later reads the same
 * points in voxel space. It runs six wedge-shaped splits through one ThreadedVolumeSplitter,
 * producing two segments that are typed, given landmarks and returned.
 */
package torrotor.surgery;

import java.awt.Color;
import java.util.ArrayList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.OrderedGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.uikit.RxProgressMonitor;

import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;

import sellemex.tools.SurgeryOperators;
import sellemex.tools.ThreadedVolumeSplitter;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

/**
 * Chin osteotomy placed by the genioplasty landmarks. The source segment is
 * cut into two pieces: chin and upper.
 */
public class OsteotomyGenioplasty extends Osteotomy {

    /**
     * The six cutting planes fan out around control_LRback_. The R planes span R0 to LR and the L
     * planes span LR to L0, each lying between two neighbouring control points.
     */
    private PlaneModel plane_R1_;
    private PlaneModel plane_R2_;
    private PlaneModel plane_R3_;
    
    private PlaneModel plane_L1_;
    private PlaneModel plane_L2_;
    private PlaneModel plane_L3_;
    
    /**
     * Outer control points, ordered R0, R1, R2, LR, L2, L1, L0 along the cut. When first placed,
     * R0 and L0 sit 30 units above R1 and L1 in y.
     */
    private ControlPoint control_R0_;
    private ControlPoint control_R1_;
    private ControlPoint control_R2_;
    
    private ControlPoint control_L0_;
    private ControlPoint control_L1_;
    private ControlPoint control_L2_;
    
    /**
     * control_LRback_ is the one point every plane shares. It starts as the mean of seven inner
     * points computed in updateControlPoints.
     */
    private ControlPoint control_LR_;
    private ControlPoint control_LRback_;

    /**
     * Only sets the display name; the scene graph is built later, by initOsteotomy.
     */
    public OsteotomyGenioplasty(ActionController actionController) {
        super(actionController);
        osteotomyName_ = "Genioplasty";
    }

    /**
     * Builds the scene graph once: the bg_ null check turns repeated calls into no-ops, so
     * existing planes and points keep their state. Children go into the OrderedGroup in a fixed
     * order: R planes, R points, L planes, L points, LR, LRback. An OrderedGroup renders its
     * children in that index order.
     */
    @Override
    protected void initOsteotomy() {
        if (bg_ == null) {
            plane_R1_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
            plane_R1_.setName("Chin - R1");
            plane_R2_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
            plane_R2_.setName("Chin - R2");
            plane_R3_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
            plane_R3_.setName("Chin - R3");
            og_ = new OrderedGroup();
            og_.setCapability(17);

            og_.addChild(plane_R1_);
            og_.addChild(plane_R2_);
            og_.addChild(plane_R3_);

            control_R0_ = new ControlPoint(this);
            control_R1_ = new ControlPoint(this);
            control_R2_ = new ControlPoint(this);

            og_.addChild(control_R0_);
            og_.addChild(control_R1_);
            og_.addChild(control_R2_);

            plane_L1_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
            plane_L1_.setName("Chin - L1");
            plane_L2_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
            plane_L2_.setName("Chin - L2");
            plane_L3_ = new PlaneModel(PlaneModel.TYPE_SURGERY_AUTO_CUTTING_PLANE, null, null, null, null, false, null, 0.5f);
            plane_L3_.setName("Chin - L3");

            og_.addChild(plane_L1_);
            og_.addChild(plane_L2_);
            og_.addChild(plane_L3_);

            control_L0_ = new ControlPoint(this);
            control_L1_ = new ControlPoint(this);
            control_L2_ = new ControlPoint(this);

            og_.addChild(control_L0_);
            og_.addChild(control_L1_);
            og_.addChild(control_L2_);

            control_LR_ = new ControlPoint(this);
            control_LRback_ = new ControlPoint(this);
            og_.addChild(control_LR_);
            og_.addChild(control_LRback_);

            // These capabilities let the BranchGroup be detached from a live scene and let its
            // children be read, added and replaced while it is live.
            bg_ = new BranchGroup();
            bg_.setCapability(BranchGroup.ALLOW_DETACH);
            bg_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            bg_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
            bg_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            bg_.addChild(og_);
            // initDone_ is set only after the whole graph exists, and updateControlPoints returns
            // early until then.
            initDone_ = true;
        }
    }

    /**
     * Places all control points from the landmarks, but only when all five landmarks are defined
     * and needToResetControlPoints_ is set. The flag is cleared at the end, so points the user
     * moves later are kept until the flag is set again.
     */
    @Override
    protected void updateControlPoints() {
        if (!initDone_) {
            return;
        }
        // GENIOPLASTY_1 to _5 map onto L1, L2, LR, R2 and R1 in that order; types 4 and 5 are
        // swapped relative to the R numbering.
        AnatomicLandmark l1 = actionController_.getLandmarkOfType(AnatomicLandmark.Type.GENIOPLASTY_1);
        AnatomicLandmark l2 = actionController_.getLandmarkOfType(AnatomicLandmark.Type.GENIOPLASTY_2);
        AnatomicLandmark lr = actionController_.getLandmarkOfType(AnatomicLandmark.Type.GENIOPLASTY_3);
        AnatomicLandmark r2 = actionController_.getLandmarkOfType(AnatomicLandmark.Type.GENIOPLASTY_4);
        AnatomicLandmark r1 = actionController_.getLandmarkOfType(AnatomicLandmark.Type.GENIOPLASTY_5);

        boolean allSet = !l1.isUndefined() && !l2.isUndefined() && !lr.isUndefined()
            && !r2.isUndefined() && !r1.isUndefined();

        if (allSet && needToResetControlPoints_) {
            Point3d l1_Oriented = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(l1);
            Point3d l2_Oriented = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(l2);
            Point3d lr_Oriented = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(lr);
            Point3d r2_Oriented = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(r2);
            Point3d r1_Oriented = cephContainer_.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(r1);

            // The center is the midpoint of the L1 and R1 landmarks, lifted 10 in y. For example,
            // l1 = (10,0,0) and r1 = (-10,0,0) give dir = (10,0,0) and center = (0,10,0).
            Vector3d dir = new Vector3d(l1_Oriented);
            dir.sub(r1_Oriented);
            dir.scale(0.5);
            Vector3d center = new Vector3d(r1_Oriented);
            center.add(dir);
            center.y += 10;

            // Each control point is its landmark pushed 20 units away from the center; its back
            // point is the landmark pulled 20 units toward it. With l1 = (10,0,0) and center
            // (0,10,0), the unit direction is (0.707,-0.707,0), so control L1 = (24.14,-14.14,0)
            // and l1back = (-4.14,14.14,0). A landmark equal to the center has no direction, and
            // normalize then yields NaN coordinates.
            dir = new Vector3d(l1_Oriented);
            dir.sub(center);
            dir.normalize();
            dir.scale(20.0);
            Vector3d temp = new Vector3d(l1_Oriented);
            temp.add(dir);
            control_L1_.setControlPoint(temp);
            dir.scale(-1.0); // back direction
            Vector3d l1back = new Vector3d(l1_Oriented);
            l1back.add(dir);
            
            // L0 is built from the stored L1 control point, not from the landmark, and lifted 30
            // in y. l0back gets the same lift from l1back, so L0 and its back point are offset
            // exactly like L1's pair.
            temp = new Vector3d(new Vector3d(control_L1_.getControlPoint()));
            temp.y += 30;
            control_L0_.setControlPoint(temp);
            Vector3d l0back = new Vector3d(l1back);
            l0back.y += 30;

            dir = new Vector3d(l2_Oriented);
            dir.sub(center);
            dir.normalize();
            dir.scale(20.0);
            temp = new Vector3d(l2_Oriented);
            temp.add(dir);
            control_L2_.setControlPoint(temp);
            dir.scale(-1.0);
            Vector3d l2back = new Vector3d(l2_Oriented);
            l2back.add(dir);

            // LR uses the same outward and inward offsets of 20 units as the other landmarks; it
            // only differs in feeding both the L and R fans.
            dir = new Vector3d(lr_Oriented);
            dir.sub(center);
            dir.normalize();
            dir.scale(20.0);
            temp = new Vector3d(lr_Oriented);
            temp.add(dir);
            control_LR_.setControlPoint(temp);
            dir.scale(-1.0);
            Vector3d lrback = new Vector3d(lr_Oriented);
            lrback.add(dir);

            dir = new Vector3d(r2_Oriented);
            dir.sub(center);
            dir.normalize();
            dir.scale(20.0);
            temp = new Vector3d(r2_Oriented);
            temp.add(dir);
            control_R2_.setControlPoint(temp);
            dir.scale(-1.0);
            Vector3d r2back = new Vector3d(r2_Oriented);
            r2back.add(dir);

            dir = new Vector3d(r1_Oriented);
            dir.sub(center);
            dir.normalize();
            dir.scale(20.0);
            temp = new Vector3d(r1_Oriented);
            temp.add(dir);
            control_R1_.setControlPoint(temp);
            dir.scale(-1.0);
            Vector3d r1back = new Vector3d(r1_Oriented);
            r1back.add(dir);
            
            // R0 mirrors L0: it is the stored R1 control point lifted 30 in y, and r0back is
            // r1back lifted by the same 30.
            temp = new Vector3d(new Vector3d(control_R1_.getControlPoint()));
            temp.y += 30;
            control_R0_.setControlPoint(temp);
            Vector3d r0back = new Vector3d(r1back);
            r0back.y += 30;

            // common back point: average of the seven back points
            temp = new Vector3d((l0back.x + l1back.x + l2back.x + lrback.x + r2back.x + r1back.x + r0back.x) / 7.0,
                                (l0back.y + l1back.y + l2back.y + lrback.y + r2back.y + r1back.y + r0back.y) / 7.0,
                                (l0back.z + l1back.z + l2back.z + lrback.z + r2back.z + r1back.z + r0back.z) / 7.0);
            control_LRback_.setControlPoint(temp);

            // Planes are rebuilt from the new points before the flag is cleared.
            updatePlanes();
            needToResetControlPoints_ = false;
        }
    }

    /**
     * Keeps at most one point selected. Every point is cleared first, then only the point equal to
     * selectedPoint takes value, and it enters selectedControlPoints_ only when value is true.
     * selectedPoint must not be null, since equals is called on it.
     */
    @Override
    public void updatePointSelection(boolean value, ControlPoint selectedPoint, boolean isAltDown) {
        ControlPoint p = null;
        selectedControlPoints_.clear();
        control_R0_.setSelected(false);
        control_R1_.setSelected(false);
        control_R2_.setSelected(false);
        control_L0_.setSelected(false);
        control_L1_.setSelected(false);
        control_L2_.setSelected(false);
        control_LR_.setSelected(false);
        control_LRback_.setSelected(false);
        if (selectedPoint.equals(control_R0_)) {
            // The list stores what setSelected returns rather than the field itself.
            p = control_R0_.setSelected(value);
            if (value) {
                selectedControlPoints_.add(p);
            }
        }
        if (selectedPoint.equals(control_R1_)) {
            p = control_R1_.setSelected(value);
            if (value) {
                selectedControlPoints_.add(p);
            }
        }
        if (selectedPoint.equals(control_R2_)) {
            p = control_R2_.setSelected(value);
            if (value) {
                selectedControlPoints_.add(p);
            }
        }
        if (selectedPoint.equals(control_L0_)) {
            p = control_L0_.setSelected(value);
            if (value) {
                selectedControlPoints_.add(p);
            }
        }
        if (selectedPoint.equals(control_L1_)) {
            p = control_L1_.setSelected(value);
            if (value) {
                selectedControlPoints_.add(p);
            }
        }
        if (selectedPoint.equals(control_L2_)) {
            p = control_L2_.setSelected(value);
            if (value) {
                selectedControlPoints_.add(p);
            }
        }
        if (selectedPoint.equals(control_LR_)) {
            p = control_LR_.setSelected(value);
            if (value) {
                selectedControlPoints_.add(p);
            }
        }
        if (selectedPoint.equals(control_LRback_)) {
            p = control_LRback_.setSelected(value);
            if (value) {
                selectedControlPoints_.add(p);
            }
        }
    }

    /**
     * Each plane gets two neighbouring outer points, with control_LRback_ passed in the second and
     * fourth slots, so all six planes meet at the back point. For example, R3 joins LR and R2, and
     * L1 joins L2 and LR, closing the fan across the middle.
     */
    @Override
    protected void updatePlanes() {
        plane_R1_.updateCoords(control_R1_.getControlPoint(),
                              control_LRback_.getControlPoint(),
                              control_R0_.getControlPoint(),
                              control_LRback_.getControlPoint());
        plane_R2_.updateCoords(control_R2_.getControlPoint(),
                              control_LRback_.getControlPoint(),
                              control_R1_.getControlPoint(),
                              control_LRback_.getControlPoint());
        plane_R3_.updateCoords(control_LR_.getControlPoint(),
                              control_LRback_.getControlPoint(),
                              control_R2_.getControlPoint(),
                              control_LRback_.getControlPoint());

        plane_L1_.updateCoords(control_L2_.getControlPoint(),
                              control_LRback_.getControlPoint(),
                              control_LR_.getControlPoint(),
                              control_LRback_.getControlPoint());
        plane_L2_.updateCoords(control_L1_.getControlPoint(),
                              control_LRback_.getControlPoint(),
                              control_L2_.getControlPoint(),
                              control_LRback_.getControlPoint());
        plane_L3_.updateCoords(control_L0_.getControlPoint(),
                              control_LRback_.getControlPoint(),
                              control_L1_.getControlPoint(),
                              control_LRback_.getControlPoint());
    }

    /**
     * Returns the smallest distance from the root landmark to any plane, measured against the
     * first three corners of each plane. NaN distances are skipped, and the strict less-than keeps
     * the earlier plane on a tie. If no plane gives a number, the result stays at the 10000 start
     * value. For a selected root, triangle (0,2,3) of the nearest plane is painted green.
     */
    @Override
    protected double getRootPointMinimumDistanceToOsteotomyPlanes(AnatomicLandmark root) {
        double minDist = 10000.0;
        boolean isSelected = root.getCAnnotation().isSelected();
        // These six zeros are only a placeholder; the colouring below uses them only once a
        // nearest plane has set them.
        int[] selectedIndices = new int[] {0,0,0,0,0,0};
        PlaneModel selectedPlane = null;

        double d = getDistance(plane_R1_.getCorners()[0] , plane_R1_.getCorners()[1], plane_R1_.getCorners()[2], root);
        if (!Double.isNaN(d) && d < minDist) {
            minDist = d;
            if (isSelected) {
                selectedIndices = plane_R1_.getTriangleIndices(0, 2, 3);
                selectedPlane = plane_R1_;
            }
        }

        d = getDistance(plane_R2_.getCorners()[0], plane_R2_.getCorners()[1], plane_R2_.getCorners()[2], root);
        if (!Double.isNaN(d) && d < minDist) {
            minDist = d;
            if (isSelected) {
                selectedIndices = plane_R2_.getTriangleIndices(0, 2, 3);
                selectedPlane = plane_R2_;
            }
        }

        d = getDistance(plane_R3_.getCorners()[0], plane_R3_.getCorners()[1], plane_R3_.getCorners()[2], root);
        if (!Double.isNaN(d) && d < minDist) {
            minDist = d;
            if (isSelected) {
                selectedIndices = plane_R3_.getTriangleIndices(0, 2, 3);
                selectedPlane = plane_R3_;
            }
        }

        d = getDistance(plane_L1_.getCorners()[0], plane_L1_.getCorners()[1], plane_L1_.getCorners()[2], root);
        if (!Double.isNaN(d) && d < minDist) {
            minDist = d;
            if (isSelected) {
                selectedIndices = plane_L1_.getTriangleIndices(0, 2, 3);
                selectedPlane = plane_L1_;
            }
        }

        d = getDistance(plane_L2_.getCorners()[0], plane_L2_.getCorners()[1], plane_L2_.getCorners()[2], root);
        if (!Double.isNaN(d) && d < minDist) {
            minDist = d;
            if (isSelected) {
                selectedIndices = plane_L2_.getTriangleIndices(0, 2, 3);
                selectedPlane = plane_L2_;
            }
        }

        d = getDistance(plane_L3_.getCorners()[0], plane_L3_.getCorners()[1], plane_L3_.getCorners()[2], root);
        if (!Double.isNaN(d) && d < minDist) {
            minDist = d;
            if (isSelected) {
                selectedIndices = plane_L3_.getTriangleIndices(0, 2, 3);
                selectedPlane = plane_L3_;
            }
        }
        
        // Only the final nearest plane is painted; earlier candidates found during the scan are
        // never coloured.
        if (isSelected && minDist != 10000.0 && selectedPlane != null) {
            selectedPlane.setTriangleColor(selectedIndices, Color.GREEN);
        }

        return minDist;
    }

    /**
     * The null checks allow this to be called before initOsteotomy has created the planes; each
     * existing plane is set back to red.
     */
    public void resetPlaneColors() {
        if (plane_R1_ != null) {
            plane_R1_.setColor(Color.RED);
        }
        if (plane_R2_ != null) {
            plane_R2_.setColor(Color.RED);
        }
        if (plane_R3_ != null) {
            plane_R3_.setColor(Color.RED);
        }
        if (plane_L1_ != null) {
            plane_L1_.setColor(Color.RED);
        }
        if (plane_L2_ != null) {
            plane_L2_.setColor(Color.RED);
        }
        if (plane_L3_ != null) {
            plane_L3_.setColor(Color.RED);
        }
    }

    /**
     * Cuts sourceSegment along the current control points in six passes and returns the chin
     * piece. It returns null when the split does not give exactly two segments, and resultSegments
     * is then left unchanged. progress is a local int, so the caller sees none of the increments.
     */
    public CBoneSegment doCuts(CBoneSegment sourceSegment,
                                ArrayList<CBoneSegment> resultSegments,
                                ArrayList<CBoneSegment> selectedSegments,
                                RendererPanelRT rendererPanelRT,
                                TreeTransferHandler treeTransferHandler,
                                RxProgressMonitor pm,
                                int progress,
                                int progress_step) {
        if (pm != null) pm.setNote("Genioplasty in progress");

        // The splitter works in voxel coordinates, so every world-space control point is converted
        // first.
        Vector3d lr = cephContainer_.getWorldPointAsVoxelPoint(control_LR_.getControlPoint());
        Vector3d lrback = cephContainer_.getWorldPointAsVoxelPoint(control_LRback_.getControlPoint());
        Vector3d r0 = cephContainer_.getWorldPointAsVoxelPoint(control_R0_.getControlPoint());
        Vector3d r1 = cephContainer_.getWorldPointAsVoxelPoint(control_R1_.getControlPoint());
        Vector3d r2 = cephContainer_.getWorldPointAsVoxelPoint(control_R2_.getControlPoint());
        Vector3d l0 = cephContainer_.getWorldPointAsVoxelPoint(control_L0_.getControlPoint());
        Vector3d l1 = cephContainer_.getWorldPointAsVoxelPoint(control_L1_.getControlPoint());
        Vector3d l2 = cephContainer_.getWorldPointAsVoxelPoint(control_L2_.getControlPoint());

        int minX = -1;
        int maxX = -1;
        int minY = -1;
        int maxY = -1;
        int minZ = -1;
        int maxZ = -1;

        // All six passes go through this one splitter, and its output arrays are read only after
        // the last pass.
        ThreadedVolumeSplitter splitter = new ThreadedVolumeSplitter(sourceSegment, minX, minY, minZ, maxX, maxY, maxZ);

        // main chin segment L
        ArrayList<SurgeryOperators.Plane3D> planes = new ArrayList<SurgeryOperators.Plane3D>();

        // lrback_down is lrback moved one unit down in z, giving getPlane a second point on the
        // vertical line through lrback.
        Vector3d lrback_down = new Vector3d(lrback);
        lrback_down.add(new Vector3d(0, 0, -1.0));

        // Mid plane
        SurgeryOperators.Plane3D mid_plane = new SurgeryOperators.Plane3D(new Vector3d(-1.0, 0.0, 0.0), lrback);

        // Each pass bounds one wedge between two neighbouring points. Two side planes pass through
        // lrback and lrback_down, the second with those two arguments swapped, and a third passes
        // through the two points and lrback. Keep the argument order when editing, since getPlane
        // receives the points in that order.
        SurgeryOperators.Plane3D plane = getPlane(lrback, lrback_down, l0);
        planes.add(plane);

        plane = getPlane(lrback_down, lrback, l1);
        planes.add(plane);

        plane = getPlane(l1, l0, lrback);
        planes.add(plane);

        // Mid plane
        planes.add(mid_plane);

        // Each pass advances the monitor by one progress_step; the six passes match
        // getNumberOfCuts.
        splitter.split(planes);
        if (pm != null) {
            progress += progress_step;
            pm.setProgress(progress);
        }

        // The list is cleared so the next pass is bounded only by its own planes.
        planes.clear();

        plane = getPlane(lrback, lrback_down, l1);
        planes.add(plane);

        plane = getPlane(lrback_down, lrback, l2);
        planes.add(plane);

        plane = getPlane(l2, l1, lrback);
        planes.add(plane);

        // Mid plane
        planes.add(mid_plane);

        splitter.split(planes);
        if (pm != null) {
            progress += progress_step;
            pm.setProgress(progress);
        }

        planes.clear();

        // This wedge, between L2 and LR, and the next one, between LR and R2, get no mid plane.
        plane = getPlane(lrback, lrback_down, l2);
        planes.add(plane);

        plane = getPlane(lrback_down, lrback, lr);
        planes.add(plane);

        plane = getPlane(lr, l2, lrback);
        planes.add(plane);

        splitter.split(planes);
        if (pm != null) {
            progress += progress_step;
            pm.setProgress(progress);
        }

        planes.clear();

        plane = getPlane(lrback, lrback_down, lr);
        planes.add(plane);

        plane = getPlane(lrback_down, lrback, r2);
        planes.add(plane);

        plane = getPlane(r2, lr, lrback);
        planes.add(plane);

        splitter.split(planes);
        if (pm != null) {
            progress += progress_step;
            pm.setProgress(progress);
        }

        planes.clear();

        // Mid plane
        mid_plane = new SurgeryOperators.Plane3D(new Vector3d(1.0, 0.0, 0.0), lrback);

        plane = getPlane(lrback, lrback_down, r2);
        planes.add(plane);

        plane = getPlane(lrback_down, lrback, r1);
        planes.add(plane);

        plane = getPlane(r1, r2, lrback);
        planes.add(plane);

        // Mid plane
        planes.add(mid_plane);

        splitter.split(planes);
        if (pm != null) {
            progress += progress_step;
            pm.setProgress(progress);
        }

        planes.clear();

        plane = getPlane(lrback, lrback_down, r1);
        planes.add(plane);

        plane = getPlane(lrback_down, lrback, r0);
        planes.add(plane);

        plane = getPlane(r0, r1, lrback);
        planes.add(plane);

        // Mid plane
        planes.add(mid_plane);

        splitter.split(planes);
        if (pm != null) {
            progress += progress_step;
            pm.setProgress(progress);
        }

        planes.clear();

        // Only after all six passes are the two output arrays read and handed on to build
        // segments.
        short[][] data_a = splitter.get_data_a();
        short[][] data_b = splitter.get_data_b();

        ArrayList<CBoneSegment> newSegments = createSegmentsAndRemoveParentFromView(sourceSegment, rendererPanelRT, data_a, data_b);
        // The first new segment is treated as the chin and the second as the upper part.
        if (newSegments != null && newSegments.size() == 2) {
            CBoneSegment chin = newSegments.get(0);
            CBoneSegment upper = newSegments.get(1);

            // landmark targets and segment types
            int upper_conf = 24;
            int chin_conf = 23;
            upper.setType(19);
            chin.setType(18);
            
            if(sourceSegment.getType() == 8) {
                upper.setType(10);
                chin.setType(9);
                upper_conf = 22;
                chin_conf = 21;
            }

            // Surface overlays are handled for the upper piece only, and before any landmarks are
            // moved.
            handleSegmentCSurfaceOverlays(sourceSegment, rendererPanelRT, upper, null);
            
            moveLandmarksToPreassignedTarget(upper, upper_conf);
            moveLandmarksToPreassignedTarget(chin, chin_conf);          

            // Upper is added to resultSegments before chin, while only chin is returned.
            resultSegments.add(upper);
            resultSegments.add(chin);
            return chin;
        }

        return null;
    }

    /**
     * Matches the six split passes that doCuts runs.
     */
    @Override
    protected int getNumberOfCuts() {
        return 6;
    }
}
