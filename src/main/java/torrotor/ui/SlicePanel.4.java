/*
 * Turns mouse drags and releases on a 2D slice view into the action picked by m_CurrentActionMode:
 * rotating or translating the cube, cropping, painting segmentation spheres, editing measurements
 * and ROIs, and dragging attached objects or an airway spline focus. handleMouseDrag turns the
 * screen point into slice pixels by removing the panel offset and dividing by the scale factor,
 * then dispatches on the mode. handleMouseRelease completes what the drag built, for example by
 * storing finished measurements, and always clears m_Attached and m_Drag at the end.
 * handleAirwaysDrag and handleSegmentationCropDrag keep state between calls in
 * m_AirwaysROIBeingDragged, m_DraggingAirway and anchor_.
 */
package torrotor.ui;
import java.awt.Cursor;
import java.awt.Point;
import java.util.HashMap;
import java.util.Vector;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import torrotor.module.LevelSetSegmentation;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.RegionModel;
import torrotor.panoramic.tools.UserActionAdapter;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.types_3d.Constant3D;

/**
 * Class represents a 2-dim panel to view some datasets in an arbitrary orientation. Slice handles different measures and
 * painting stuff, too.
 */
public class SlicePanel extends AbstractSlicePanel {

    /**
     * Last mouse position.
     */
    protected Point m_CurrentMousePos = new Point(0, 0);

    /**
     * Flag, if currently an airway location is being dragged with the mouse.
     */
    private boolean m_DraggingAirway = false;

    /**
     * Airway ROI3D whose spline is being dragged.
     */
    private ROI3D m_AirwaysROIBeingDragged = null;

    /**
     * Reference point for cropping with the mouse.
     */
    private Point anchor_ = new Point(-1, -1);

    /**
     * Returns true when any branch handled the event, starting from the superclass result; the
     * first if-else chain runs at most one mode action, and the mode-30/basic-mode block after it
     * runs on its own.
     */
    @Override
    public boolean handleMouseDrag(UserActionAdapter e) {
        boolean inGear = super.handleMouseDrag(e);
        m_CurrentMousePos = new Point(e.getPoint().x - BORDER, e.getPoint().y - BORDER);
        Point pnt = e.getPoint();
        // Screen to slice pixels, truncated by the int cast: with offset 10 and scale 2, screen x
        // 110 becomes (110-10)/2 = 50.
        pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
        pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

        // Surgery and ceph module keys never rotate here; for them the event falls through to the
        // later mode checks.
        if (isRotationMode(e) && !Constant3D.keyOfSurgery(m_ModuleKey) && !Constant3D.keyOfCeph(m_ModuleKey)) {
            handleCubeRotationDrag(e);
            inGear = true;
        } else if (isTranslationMode(e)) {
            if (m_LastMousePoint != null) { // null until the first drag event has been handled
                // Pixel motion is turned into slice units and signed by the view direction: 6
                // pixels right at scale 2 with m_WDir -1 gives dx = -3.
                double dx = (e.getPoint().x - m_LastMousePoint.x) * m_WDir / m_ScaleFactor;
                double dy = (e.getPoint().y - m_LastMousePoint.y) * m_HDir / m_ScaleFactor;
                // Zero motion skips translate, so the cube is not marked as turned when nothing
                // moved.
                if (dx != 0 || dy != 0) {
                    m_Orientation.translate(m_Dir, dx, dy, true);
                    m_Orientation.cubeTurned(true, m_ModuleKey);
                    // Mode 2 also marks the cube as explored, and the release handler then calls
                    // dataTurned.
                    if (m_CurrentActionMode == 2) {
                        m_Orientation.cubeExplored(true);
                    }
                }
            }
            inGear = true;
            // Saved after every event so that the next drag measures its delta from this point.
            m_LastMousePoint = e.getPoint();
        } else if (this.m_CurrentActionMode == 11 && e.isLeftDown() == true)
        {
            handleCropDrag(e);
            inGear = true;
        } else if (this.m_CurrentActionMode == 31 && e.isLeftDown() == true) {
            // Corner crop drags have an effect only while one of the four handles is selected.
            if (p1Selected_ || p2Selected_ || p3Selected_ || p4Selected_) {
                handleSegmentationCropDrag(e);
            }
        } else if (this.isToothSegmentationMode(e)) {
            // Failures here are ignored without logging, unlike mode 22 below.
            try {
                Point3d voxelPoint = this.mapPointFromScreenToVoxel(e.getPoint());
                LevelSetSegmentation lss = m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation();
                // An Alt-drag only moves the center position and paints nothing.
                if (!e.isAltDown())
                {
                    double r = m_ActionController.getLevelSetSegmentationController().getControlRadius(m_ScaleFactor);
                    // The right button erases control spheres and any other button draws them,
                    // both with the radius the controller gives for the current scale.
                    if (e.isRightDown()) {
                        lss.eraseControlSphere(new Vector3f(voxelPoint), r);
                    } else {
                        lss.drawControlSphere(new Vector3f(voxelPoint), r);
                    }
                }
                lss.setCenterPos(new Vector3f(voxelPoint));
                m_LastMousePoint = e.getPoint();
                m_Painter.repaint();
            } catch (Exception e1) {
            }
            inGear = true;
        } else if (this.m_CurrentActionMode == 22) {
            try {
                Point3d voxelPoint = this.mapPointFromScreenToVoxel(e.getPoint());
                // The radius from the controller is divided by the scale factor before it is
                // passed on, so a value of 40 at scale 2 becomes 20.
                double radius = m_ActionController.getJawSegmentationLimitingRadius(m_ScaleFactor) / m_ScaleFactor;
                // e.isRightDown() is passed as the flag argument, so the right and left buttons
                // make different calls.
                m_ActionController.drawJawSegmentationLimitingSphere(voxelPoint, radius, e.isRightDown(), m_ModuleKey);
            } catch (Exception e1) {
                RxLogWriter.LOG.error(e1);
            }
            inGear = true;
        } else if (m_CurrentActionMode == 4) {
            if (m_CurrentLength != null) {
                // Replaces the last control point, so the length line follows the cursor while the
                // button is held.
                m_CurrentLength.replaceLastPnt(pnt, m_WDir, m_HDir);
                m_Painter.repaint();
                inGear = true;
            }
        } else if (m_CurrentActionMode == 3) {
            // The angle follows the cursor only while measuring is switched on.
            if (m_CurrentAngle != null && m_MeasuringOn) {
                m_CurrentAngle.replaceLastPnt(pnt, m_WDir, m_HDir);
                m_Painter.repaint();
                inGear = true;
            }
        } else if (m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {
            // Points outside the image are ignored, so a 2D ROI never gets a point beyond the
            // slice.
            if (pointInsideImage(pnt)) {
                m_Current2DROI.replaceLastPnt(pnt, m_WDir, m_HDir);
                m_Painter.repaint();
                inGear = true;
            }
        } else if (m_CurrentActionMode == 9 || m_CurrentActionMode == 10) {
            if (pointInsideImage(pnt)) {
                // m_Slice fills the axis normal to the view and pnt fills the two in-plane axes:
                // sagittal (slice, x, y), coronal (x, slice, y), axial (x, y, slice).
                if (Constant3D.sagittalModule(m_ModuleKey)) {
                    m_Current3DROI.addSagittalPoint(m_Slice, pnt.x, pnt.y, m_WDir, m_HDir, e.isControlDown());
                } else if (Constant3D.coronalModule(m_ModuleKey)) {
                    m_Current3DROI.addCoronalPoint(pnt.x, m_Slice, pnt.y, m_WDir, m_HDir, e.isControlDown());
                } else {
                    m_Current3DROI.addAxialPoint(pnt.x, pnt.y, m_Slice, m_WDir, m_HDir, e.isControlDown());
                }
                m_ActionController.repaintROI3D(Constant3D.getUIKey(m_ModuleKey));
                inGear = true;
            }
        } else if (m_CurrentActionMode == 20 && m_CurrentFree2DROI != null && m_CurrentFree2DROI.done()
                && m_CurrentFree2DROI.isAttached()) {
            // The condition already requires isAttached, so this keeps the object attached, and
            // the move uses fixed factors 1, 1 instead of the view directions.
            m_CurrentFree2DROI.setAttached(true);
            m_CurrentFree2DROI.move(pnt, 1, 1);
            m_Painter.repaint();
            inGear = true;
        }

        // Runs whether or not the first chain handled the event, so one drag can both take a mode
        // action and move an attached object.
        if (m_CurrentActionMode == 30) {
            rotationTool2D_.handleMouseDragged(e, null);
            m_ActionController.rotationTool2DUpdated();
        } else if (this.isBasicMode(e) || m_CurrentActionMode == 19) {
            if (m_Attached && m_AttachedObject != null) {
                // Airway ROI types 17 and 16 are skipped here and are moved through
                // handleAirwaysDrag instead.
                if (m_AttachedObject.getType() == 17 || m_AttachedObject.getType() == 16) {
                    // Do not process overlaying airway ROIs. Done manually instead in the method handleMouseDrag
                } else {
                    m_Drag = true;
                    if (m_AttachedObject.isROI3D()) {
                        // slice coordinates have to be inverted in direction
                        if (m_WDir < 0) {
                            // Mirrors x when the width axis runs backwards: with size 400, pnt.x
                            // 50 becomes 350.
                            pnt.x = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir)) - pnt.x;
                        }
                        if (m_HDir < 0) {
                            pnt.y = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir)) - pnt.y;
                        }
                        if (Constant3D.sagittalModule(m_ModuleKey)) {
                            ((ROI3D) m_AttachedObject).sagittalMove(pnt);
                        } else if (Constant3D.coronalModule(m_ModuleKey)) {
                            ((ROI3D) m_AttachedObject).coronalMove(pnt);
                        } else {
                            ((ROI3D) m_AttachedObject).axialMove(pnt);
                        }
                        // Types 9, 10 and 16 repaint through the controller for the module's UI
                        // key; other ROI types repaint only this painter.
                        if (m_AttachedObject.getType() == 9
                                || m_AttachedObject.getType() == 10
                                || m_AttachedObject.getType() == 16) {
                            m_ActionController.repaintROI3D(Constant3D.getUIKey(m_ModuleKey));
                        } else {
                            m_Painter.repaint();
                        }
                    } else {
                        // Type 2 moves without the direction signs; all other objects get m_WDir
                        // and m_HDir.
                        if (m_AttachedObject.getType() == 2) {
                            m_AttachedObject.move(pnt);
                            m_Painter.repaint();
                        } else {
                            m_AttachedObject.move(pnt, m_WDir, m_HDir);
                            m_Painter.repaint();
                        }
                    }
                }
            } else {
                // With nothing attached, a left drag first tries the airway spline and otherwise
                // moves the reference slices, and a right drag rotates the cube.
                if (e.isLeftDown()) {
                    // The point is recomputed from the event because pnt may already have been
                    // mirrored in an earlier branch.
                    pnt = e.getPoint();
                    pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
                    pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

                    // slice coordinates have to be inverted in direction
                    if (m_WDir < 0) {
                        pnt.x = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir)) - pnt.x;
                    }
                    if (m_HDir < 0) {
                        pnt.y = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir)) - pnt.y;
                    }
                    if (!handleAirwaysDrag(pnt, false)) {
                        // changeRefSlices receives the offset-relative screen point, neither
                        // scaled nor mirrored.
                        pnt = e.getPoint();
                        pnt.x -= m_Xoffset;
                        pnt.y -= m_Yoffset;
                        changeRefSlices(pnt);
                    }
                } else if (e.isRightDown()) {
                    handleCubeRotationDrag(e);
                }
            }
            // Any basic-mode or mode-19 drag counts as handled, even if nothing moved.
            inGear = true;
        }
        return inGear;
    }

    /**
     * Maps a point expressed in the unscaled sagittal or coronal slice plane into the 3D screen space of the cross-cube visualization
     * with scaling applied. Note that you can pass null to roi, meaning, that no roi orientation is applied.
     * @param pnt
     *            point in the unscaled sagittal or coronal plane
     * @param center
     *            default center position, usually refers to the middle of the dataset
     * @param defCenterY
     *            default center position, usually refers to the middle of the sagittal dataset origin
     * @param defCenterZ
     *            default center position, usually refers to the middle of the coronal dataset origin
     * @param roi
     *            ROI whose orientation is applied, or null
     * @return point in the screen space of the cross-cube visualization, with scaling applied
     */
    private Point3d mapPointFromSagittalSliceToScreen(Point3d pnt, Vector3d center, double defCenterY, double defCenterZ, ROI3D roi) {
        // The sagittal plane spans y and z, so those become the plane's x and y and the input x is
        // dropped.
        Point3d cand0 = new Point3d(pnt.y, pnt.z, 0);
        Point3d cand2 = getInvertedUnscaledPlanePoint(cand0);
        // Passing a null roi skips the ROI rotation.
        if (roi != null) {
            Matrix3d mtx = roi.getRotationMatrixFromROIToImage();
            mtx.transform(cand2);
        }
        // Removes the panel offsets applied to the scaled image.
        cand2.x -= m_Xoffset;
        cand2.y -= m_Yoffset;
        // Shifts by how far the view center has moved from the default, scaled: center.y 260,
        // default 256 and scale 2 subtract 8.
        cand2.x -= (center.y - defCenterY) * m_ScaleFactor;
        cand2.y -= (center.z - defCenterZ) * m_ScaleFactor;
        return cand2;
    }

    /**
     * Returns true only when a spline point was focused; on false the drag caller moves the
     * reference slices instead, and a true isPressDown picks a new ROI rather than reusing the
     * remembered one.
     */
    private boolean handleAirwaysDrag(Point pnt, boolean isPressDown) {
        if (isPressDown || m_DraggingAirway) {
            // Acts only for a cross-cube orientation whose module key equals "X".
            if (m_Orientation instanceof CrossCubeOrientation && m_ModuleKey.equals("X")) {
                Vector<RegionModel> models = new Vector<>();
                // Collects every region whose ROI type is 17, the airway type.
                HashMap<Integer, RegionModel> rms = m_ActionController.getExplorerAnnotationModel().getAllRegions();
                for (Integer key : rms.keySet()) {
                    RegionModel candidate = rms.get(key);
                    if (candidate.getROI3D().getType() == 17) {
                        models.add(candidate);
                    }
                }
                if (models.size() > 0) {
                    // The offset of the view center from the dataset middle is subtracted from
                    // spline points so they match the click: size Y 512 gives 256, and center.y
                    // 270 gives ydiff 14, so spline y 300 compares as 286.
                    Vector3d center = m_Orientation.getCenter(CrossCubeOrientation.DIR_X);
                    double defCenterY = (double) (m_Orientation.getSize(CrossCubeOrientation.DIR_Y) / 2.0);
                    double defCenterZ = (double) (m_Orientation.getSize(CrossCubeOrientation.DIR_Z) / 2.0);
                    double ydiff = center.y - defCenterY;
                    double zdiff = center.z - defCenterZ;
                    ROI3D roi = null;
                    m_DraggingAirway = false;
                    double d;
                    if (isPressDown) {
                        // Starts above any distance accepted below, so the first ROI within range
                        // always replaces it.
                        double closestDistance = 9999.9;
                        for (RegionModel r : models) {
                            ROI3D candidate = r.getROI3D();
                            // Only ROIs now in view that have a focus index of 0 or more can be
                            // picked.
                            if (isCurrentlyViewingROI(candidate)) {
                                if (candidate.getFocusPositionOnAirwaysSpline() >= 0) {
                                    Point3d p = (Point3d) candidate.getAirwaysHiResCSSpline()[candidate.getFocusPositionOnAirwaysSpline()].clone();
                                    // Zeroing x measures distance only in the Y-Z plane against
                                    // the click (0, pnt.x, pnt.y).
                                    p.x = 0.0;
                                    p.y -= ydiff;
                                    p.z -= zdiff;
                                    d = p.distance(new Point3d(0, pnt.x, pnt.y));
                                    // A pick needs the focus point within 20 units of the click,
                                    // and the nearest such ROI wins.
                                    if (d < 20 && d < closestDistance) {
                                        roi = candidate;
                                        closestDistance = d;
                                    }
                                }
                            }
                        }
                        // A press that misses every airway forgets the remembered ROI and lets the
                        // caller handle the event.
                        if (roi == null) {
                            m_AirwaysROIBeingDragged = null;
                            return false;
                        }
                        m_AirwaysROIBeingDragged = roi;
                    }
                    // On drag events roi is still null here, so the ROI picked at press time is
                    // reused.
                    if (roi == null) {
                        roi = m_AirwaysROIBeingDragged;
                        if (roi == null) {
                            return false;
                        }
                    }
                    int closestI = 0;
                    Point3d v0;
                    Point3d v1;
                    Vector3d vY;
                    double closest = 99999.9;
                    if (roi != null) {
                        // Scans the whole spline for the point nearest the cursor, using the same
                        // Y-Z projection as the pick.
                        for (int i = 0; i < roi.getAirwaysHiResCSSpline().length; i++) {
                            Point3d p = (Point3d) roi.getAirwaysHiResCSSpline()[i].clone();
                            p.x = 0.0;
                            p.y -= ydiff;
                            p.z -= zdiff;
                            d = p.distance(new Point3d(0, pnt.x, pnt.y));
                            if (d < closest) {
                                closest = d;
                                closestI = i;
                            }
                        }
                    }
                    // The focus index is saved before closestI is adjusted for the direction
                    // segment.
                    roi.setFocusPositionOnAirwaysSpline(closestI);
                    // Index 0 is moved to 1 so that a previous point exists for the direction
                    // segment.
                    if (closestI == 0) {
                        closestI += 1;
                    }
                    v0 = roi.getAirwaysHiResCSSpline()[closestI - 1];
                    v1 = roi.getAirwaysHiResCSSpline()[closestI];
                    vY = new Vector3d(v1.x - v0.x, v1.y - v0.y, v1.z - v0.z);
                    int diff = 1;
                    // widen the segment until the spline direction is non-degenerate
                    while (vY.length() < 0.0001) {
                        // When widening reaches the spline start, the segment end moves forward
                        // instead, and the loop stops once it passes the last point.
                        if (closestI - diff == 0) {
                            closestI += 1;
                            if (closestI >= roi.getAirwaysHiResCSSpline().length) {
                                break;
                            }
                        }
                        // Widens backwards, for example from [4]-[5] to [3]-[5], while closestI
                        // stays put.
                        v0 = roi.getAirwaysHiResCSSpline()[closestI - diff - 1];
                        v1 = roi.getAirwaysHiResCSSpline()[closestI];
                        vY = new Vector3d(v1.x - v0.x, v1.y - v0.y, v1.z - v0.z);
                        diff++;
                    }
                    // A unit direction along the spline is passed on as the view orientation.
                    vY.normalize();

                    // The focused point's y and z become plane coordinates without the ydiff/zdiff
                    // correction used for picking.
                    Point3d closestPnt = new Point3d(roi.getAirwaysHiResCSSpline()[closestI].y, roi.getAirwaysHiResCSSpline()[closestI].z, 0);

                    focusOnPointAndOrientation(closestPnt, vY, roi);

                    m_DraggingAirway = true;
                    return true;
                }
                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Completes the action of the current mode; m_Attached and m_Drag are always cleared at the
     * end, whatever branch ran.
     */
    @Override
    public void handleMouseRelease(UserActionAdapter e) {
        m_CurrentMousePos = new Point(e.getPoint().x - BORDER, e.getPoint().y - BORDER);
        if (isRotationMode(e) || isTranslationMode(e)) {
            // Orientation updates happen only in the explored state, and mode 2 additionally calls
            // dataTurned.
            if (this.m_Orientation.inExploredState()) {
                if (m_CurrentActionMode == 2) {
                    this.m_Orientation.dataTurned();
                }
                this.m_Orientation.cubeTurned(true, m_ModuleKey);
            }
            m_Painter.setCursor(DEFAULT_CURSOR);
        } else if (m_CurrentActionMode == 11) // action mode = crop mode
        {
            // A right release ends crop mode and sets m_PopUp after reporting the crop change.
            if (e.isRightDown()) {
                m_ActionController.cropAreaChanged(true);
                m_ActionController.setCropMode(false);
                m_PopUp = true;
            }
            if (e.isLeftDown()) {
                m_LastCropMousePoint = null;
                RxVector3 baseX = new RxVector3(m_Orientation.getBaseVec(CubeOrientation.DIR_X));
                RxVector3 baseY = new RxVector3(m_Orientation.getBaseVec(CubeOrientation.DIR_Y));
                RxVector3 baseZ = new RxVector3(m_Orientation.getBaseVec(CubeOrientation.DIR_Z));
                // The crop change is reported only when the base vectors are exactly the identity,
                // that is, the cube has not been rotated; any rounding difference skips it.
                if (baseX.x == 1.0 && baseX.y == 0.0 && baseX.z == 0.0 && baseY.x == 0.0 && baseY.y == 1.0 && baseY.z == 0.0
                        && baseZ.x == 0.0 && baseZ.y == 0.0 && baseZ.z == 1.0) {
                    m_ActionController.cropAreaChanged(true);
                }
            }
        } else if (this.m_CurrentActionMode == 31 && (p1Selected_ || p2Selected_ || p3Selected_ || p4Selected_)) {
            // After the volume update, the handles and anchor_ are reset, so later crop drags do
            // nothing until a new anchor is set.
            m_ActionController.updateSegmentationVolume(-1);
            p1Selected_ = false;
            p2Selected_ = false;
            p3Selected_ = false;
            p4Selected_ = false;
            anchor_.x = -1;
            anchor_.y = -1;
        } else if (m_CurrentActionMode == 3) {
            if (m_CurrentAngle != null) {
                // An angle is stored only once it is complete, and measuring then stops.
                if (m_CurrentAngle.done()) {
                    m_ActionController.storeAngle(Constant3D.getUIKey(m_ModuleKey));
                    m_MeasuringOn = false;
                }
            }
        } else if (m_CurrentActionMode == 4 && !m_PolyLength) {
            // With two control points and a manually placed label not yet in placement mode, the
            // release enters placement mode; the next release stores the length.
            if (m_CurrentLength != null && m_CurrentLength.getCtrlCnt() == 2) {
                if (m_CurrentLength.labelIsSetManually() && !m_CurrentLength.isLabelPlacementMode()) {
                    m_CurrentLength.setLabelPlacementMode(true);
                } else {
                    m_ActionController.storeLength(Constant3D.getUIKey(m_ModuleKey));
                    m_MeasuringOn = false;
                }
            }
        } else if (m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {
            if (m_Current2DROI != null) {
                if (m_Current2DROI.done()) {
                    // Statistics are computed before storing, and mode 7 passes true to storeROI.
                    calculate2DHUStatistics(m_Current2DROI);
                    m_ActionController.storeROI(m_ModuleKey, m_CurrentActionMode == 7);
                    m_MeasuringOn = false;
                }
            }
        } else if (m_CurrentActionMode == 9 || m_CurrentActionMode == 10) {
            if (m_Current3DROI != null) {
                if (m_Current3DROI.done()) {
                    // A wait cursor is shown while 3D statistics run; the ROI is then stored and
                    // cleared so that the next drag starts a new one.
                    m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    calculate3DHUStatistics(m_Current3DROI);
                    m_Painter.setCursor(Cursor.getDefaultCursor());
                    m_ActionController.store3DROI((m_CurrentActionMode == 9), m_ModuleKey);
                    m_Current3DROI = null;
                    m_MeasuringOn = false;
                }
            }
        } else if (m_CurrentActionMode == 20)
        {
            if (m_CurrentFree2DROI != null) {
                // Movement is committed only for a finished ROI that actually moved, and the ROI
                // is then detached.
                if (m_CurrentFree2DROI.done() && m_CurrentFree2DROI.moved()) {
                    m_CurrentFree2DROI.updateMovement();
                    m_CurrentFree2DROI.setAttached(false);
                    m_Painter.repaint();
                }
            }
        } else if (this.m_CurrentActionMode == 22) {
            try {
                Point3d voxelPoint = this.mapPointFromScreenToVoxel(e.getPoint());
                double radius = m_ActionController.getJawSegmentationLimitingRadius(m_ScaleFactor) / m_ScaleFactor;

                // On release the module key argument is null, whereas the drag passes m_ModuleKey.
                m_ActionController.drawJawSegmentationLimitingSphere(voxelPoint, radius, e.isRightDown(), null);
            } catch (Exception e1) {
                RxLogWriter.LOG.error(e1);
            }
        } else if (isToothSegmentationMode(e)) {
            // Propagate the response action only when the mouse button is released.
            m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation().stopSegmentation();
            // Event 22 is fired only after segmentation has been stopped.
            m_ActionController.getLevelSetSegmentationController().fireModelChangeEvent(22,
                    m_ModuleKey);
        } else if (this.isBasicMode(e) || m_CurrentActionMode == 19) {
            if (m_Attached) {
                if (m_AttachedObject != null) {
                    // Moved objects are committed and deactivated, except types 11 and 12, which
                    // stay activated.
                    if (m_AttachedObject.moved()) {
                        handleMouseReleaseAttachedMovement();
                        int type = m_AttachedObject.getType();
                        if (type != 11 && type != 12) {
                            m_AttachedObject.setActivated(false);
                        }
                    }
                }
                // The attached object is detached whether or not it moved.
                m_AttachedObject.setAttached(false);
                m_Painter.setCursor(DEFAULT_CURSOR);
                m_Painter.repaint();
            } else {
                if (this.m_Orientation.inExploredState()) {
                    this.m_Orientation.cubeTurned(true, m_ModuleKey);
                }
                // Mode 24 uses emptyCursor and every other mode uses the default cursor.
                m_Painter.setCursor(m_CurrentActionMode == 24 ? emptyCursor : DEFAULT_CURSOR);
            }
        }
        m_Attached = false;
        m_Drag = false;
    }

    /**
     * Sets crop area of the segmentation according to the move done with the mouse.
     * @param e mouse event causing the method
     */
    public void handleSegmentationCropDrag(UserActionAdapter e) {
        // Without an anchor the drag is ignored.
        if (anchor_.x == -1 || anchor_.y == -1) {
            return;
        }
        int x = e.getX();
        int y = e.getY();
        // Deltas are raw screen pixels, not divided by the scale factor.
        double dxOnScreen = x - anchor_.x;
        double dyOnScreen = y - anchor_.y;
        double dMinX = 0.0, dMinY = 0.0, dMinZ = 0.0;
        double dMaxX = 0.0, dMaxY = 0.0, dMaxZ = 0.0;
        // First set usual coordinates according to screen coords.
        if (Constant3D.sagittalModule(m_ModuleKey)) {
            // p1 moves min/min, p2 min/max, p3 max/min and p4 max/max; horizontal maps to Y and
            // vertical to Z in sagittal, X and Z in coronal, X and Y in axial. For example, axial
            // p3 with anchor (100,100) and mouse (105,97) gives dMaxX 5 and dMinY -3.
            if (p1Selected_) {
                dMinY = dxOnScreen;
                dMinZ = dyOnScreen;
            }
            if (p2Selected_) {
                dMinY = dxOnScreen;
                dMaxZ = dyOnScreen;
            }
            if (p3Selected_) {
                dMaxY = dxOnScreen;
                dMinZ = dyOnScreen;
            }
            if (p4Selected_) {
                dMaxY = dxOnScreen;
                dMaxZ = dyOnScreen;
            }
        } else if (Constant3D.coronalModule(m_ModuleKey)) {
            if (p1Selected_) {
                dMinX = dxOnScreen;
                dMinZ = dyOnScreen;
            }
            if (p2Selected_) {
                dMinX = dxOnScreen;
                dMaxZ = dyOnScreen;
            }
            if (p3Selected_) {
                dMaxX = dxOnScreen;
                dMinZ = dyOnScreen;
            }
            if (p4Selected_) {
                dMaxX = dxOnScreen;
                dMaxZ = dyOnScreen;
            }
        } else if (Constant3D.axialModule(m_ModuleKey)) {
            if (p1Selected_) {
                dMinX = dxOnScreen;
                dMinY = dyOnScreen;
            }
            if (p2Selected_) {
                dMinX = dxOnScreen;
                dMaxY = dyOnScreen;
            }
            if (p3Selected_) {
                dMaxX = dxOnScreen;
                dMinY = dyOnScreen;
            }
            if (p4Selected_) {
                dMaxX = dxOnScreen;
                dMaxY = dyOnScreen;
            }
        }
        // Moving the anchor to the current point makes each call send only the change since the
        // previous event.
        anchor_.x = e.getX();
        anchor_.y = e.getY();
        // All six deltas are sent, and bounds not touched by the selected handle stay 0.
        m_ActionController.updateSegmentationCrop(dMinX, dMinY, dMinZ, dMaxX, dMaxY, dMaxZ);
    }
}
