/*
 * Turns mouse drags on a Java3D volume view into camera, lighting, slicing, shape-editing and
 * region-of-interest changes. The panel holds the camera angles, the centre of interest and the
 * redraw flags. PanelMouseListener reads and writes these fields on every drag, then calls repaint
 * so the panel renders again. Each drag is measured against a stored anchor point, and the anchor
 * is moved after use, so every step acts on the pixel change since the last event. A drag is
 * handled by the first matching case: the active implant gimbal, segmentation cleaning tools, draw
 * mode, shape control, and then camera roll, spotlight, slicing, panning and rotation.
 */
package torrotor.renderer;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;
import java.util.Vector;
import javax.media.j3d.PickRay;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;
import torrotor.compare.ImportCompareVolumeDialog;
import torrotor.implant.ImplantModel;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.OverlayModel;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.module.ImageController;
import torrotor.segmentation.JawSegmentationController;
import torrotor.surgery.SplintControlPoint;
import torrotor.tools.RotationTool3D;
import torrotor.ui.STLImportDialog;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.math.RxMatrixUtils;

/**
 * The camera is stored as pan, tilt and roll angles around m_COI, plus the world size
 * m_MaxRealSize that is used to scale translations for the controller.
 */
public class RayTracingPanel extends JPanel implements ISegmentChangeListener {

    private ImageController m_Controller;
    CubeRenderer m_CubeRenderer;
    private RendererPanelRT m_RenderingPanel = null;
    public boolean m_IsCephDialog = false;
    // it is set to true if we are rendering bone segment
    public boolean m_UseCBoneSegments = false;
    // If set to true a fast preview is rendered while interacting
    public boolean m_FastRendering = false;
    public boolean m_DoPreview = true;
    // Possible values are 0 - first directional light mode, 1 - second directional light mode, 2 - spotlight mode
    public int m_LightMode = 0;
    // If true need to repaint (i.e. if lighting changed)
    public boolean m_NeedToDrawSurface = false;
    // If true need to trace rays (i.e. if rotation changed) and then repaint
    public boolean m_NeedToTrace = false;
    // If true need to update Java3D (i.e. if appearance changed)
    public boolean m_NeedToUpdateJava3D = true;
    // Center of interest coords
    public Vector4d m_COI;
    // Look dir
    protected double m_Tilt = 0;
    // Cam position
    protected double m_Pan = -0.5 * Math.PI;
    protected double m_CameraRoll = 0;
    // Light angles
    protected double m_LightPan;
    protected double m_LightTilt;

    // Full cube max vertex
    // in 'real' (WORLD) coords, i.e. mm-s
    protected double m_MaxRealSize;
    /**
     * Sets how far a pan drag moves: each pixel moves m_COI by m_ImgPlaneWidth / 100 * 0.3, which
     * is 0.33 at the default of 110.
     */
    double m_ImgPlaneWidth = 110;
    /**
     * Camera roll and centre-of-interest panning only take effect while this is at least 1.
     */
    protected int m_VolumeCount = 0;

    public boolean m_ParallelProjection = true;

    /**
     * Axis passed to translatePixels and rotatePixels when shapes are moved in the non-SWING
     * control mode.
     */
    private ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;
    /**
     * Chooses which SWING-mode operation a drag runs: bottom control point, top control point, or
     * bounding-box move or rotate.
     */
    private ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;
    /**
     * While set, the next shape-control drag only restores full-quality rendering, moves the
     * anchor and clears the flag. It does not move any shape.
     */
    private boolean m_Wheeled = false;
    /**
     * When false, shape-control drags still stop rendering and move the anchor, but they leave
     * every shape unchanged.
     */
    private boolean m_AllowControlling = true;
    /**
     * Stopped before every interactive change, so that a running timer does not act on state that
     * the drag is still changing.
     */
    private Timer m_Timer;
    public STLImportDialog m_STLImportDialog;
    public ImportCompareVolumeDialog m_ImportVolumeDialog = null;
    public LinkedList<int[]> m_BallBackupsCoords;
    public boolean m_CreateBalls = false;
    protected RxCanvas3D.ClickedROIControl m_ClickedROIControl;
    /**
     * Outline points of the general-path ROI in panel pixels. They are moved by the same offset as
     * m_ROI so the two stay aligned.
     */
    protected LinkedList<Point> m_GP_ROI_Points = new LinkedList<>();
    /**
     * A finished path can be dragged as a whole once its BASE control has been clicked.
     */
    protected boolean m_GP_ROI_finished = false;
    /**
     * Starts as a GeneralPath with the non-zero winding rule. The general-path drag casts it back
     * to GeneralPath, so it must stay one while that ROI type is in use.
     */
    protected volatile Shape m_ROI = new GeneralPath(1);
    /**
     * Side length in pixels of the square paint brush used for trim painting.
     */
    protected int m_PBSize = 40;
    /**
     * Top-left corner of the brush square, kept centred on the cursor: for a size of 40, a cursor
     * at (100, 80) gives (80, 60).
     */
    protected Point2d m_PBPoint = new Point2d();
    /**
     * Set while a paint-brush drag is in progress, so the painted stroke can be applied.
     */
    protected boolean m_DraggedAndPaint = false;
    boolean m_DrawMode = false;

    /////////////////////////////////////////////////////////////////////
    //
    //                          Event handlers
    //
    /////////////////////////////////////////////////////////////////////
    public class PanelMouseListener extends MouseAdapter implements MouseMotionListener,
            MouseWheelListener {

        /**
         * Pixel position from the previous handled event. Every branch below measures its change
         * against this point and then moves the point to the current position.
         */
        private Point m_Anchor = new Point(-1, -1);
        /**
         * Eye position of the previous shape-control drag, passed with the current one to
         * translateCP and rotateCP.
         */
        private Point3d m_PrevEyepos = null;
        /**
         * Set on every drag that gets past the tool, ceph and shape-control branches.
         */
        private boolean m_Dragged = false;
        /**
         * Set to true as soon as a shape-control drag is allowed to move shapes.
         */
        private boolean m_Controlled = false;
        SplintControlPoint pickedPoint_;

        /**
         * Returns the shared m_BallBackupsCoords list itself, not a copy.
         */
        public LinkedList<int[]> getHitCoords() {
            return m_BallBackupsCoords;
        }

        /**
         * Runs the first matching drag handler and returns early from most of them, so the order
         * of the checks decides which interaction wins. Camera roll is the exception: it falls
         * through to the later branches, but by then it has already moved the anchor, so they see
         * a zero change.
         */
        @Override
        public void mouseDragged(MouseEvent me) {
            // When any tool is active, a plain left drag no longer rotates the camera.
            boolean isToolSelected = m_DrawMode || m_CreateBalls || (m_ImportVolumeDialog != null) || (m_STLImportDialog != null) || (m_ImportVolumeDialog != null) || m_RenderingPanel.isJawSegmentationMode();
            // An active implant gimbal takes every drag, before all other handling.
            if (dragActiveGimbal(me)) { //gimbal controlling has priority
                return;
            }
            // In mandible or maxilla cleaning mode, left drags edit the ROI. Any other drag
            // continues to the checks below.
            if (m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_MANDIBLE_CLEANING || m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_MAXILLA_CLEANING) {
                int x = me.getX();
                int y = me.getY();

                if (SwingUtilities.isLeftMouseButton(me)) {
                    if (pickedPoint_ != null) {
                    }
                    if (m_RenderingPanel.getSegmentationROIType().equals(RxCanvas3D.ROIType.GENERAL_PATH)) {
                        // This change is measured from m_Anchor, which this branch does not
                        // update.
                        int dx = (short) (x - m_Anchor.x);
                        int dy = (short) (y - m_Anchor.y);
                        GeneralPath gp = (GeneralPath) m_ROI;
                        // Moves a finished path only while its BASE control is held. The shape and
                        // its point list are shifted by the same offset.
                        if (m_GP_ROI_finished && (m_ClickedROIControl == RxCanvas3D.ClickedROIControl.BASE)) {

                            AffineTransform at = new AffineTransform();
                            at.translate(dx, dy);
                            gp.transform(at);

                            // The point list is changed under the list's own monitor.
                            synchronized (m_GP_ROI_Points) {
                                for (Point p : m_GP_ROI_Points) {
                                    p.x += dx;
                                    p.y += dy;
                                }
                            }
                            repaint();
                            return;
                        }
                    }

                    // A paint-brush drag only moves the brush and marks painting. The camera does
                    // not move.
                    if (m_RenderingPanel.getSegmentationROIType().equals(RxCanvas3D.ROIType.TRIM_PAINTBRUSH)) {
                        m_DraggedAndPaint = true;
                        m_PBPoint.x = x - m_PBSize / 2;
                        m_PBPoint.y = y - m_PBSize / 2;
                        repaint();
                        return;
                    }
                }
            }

            // Plain drawing drags are passed to the draw handler. With Alt held or the right
            // button used, the drag goes on to the camera handling instead.
            if (m_DrawMode && !me.isAltDown() && !SwingUtilities.isRightMouseButton(me)) {
                handleDrawModeMouseDragged(me);
                return;
            }

            if (m_DrawMode && me.isAltDown()) {

                int modifier = me.getModifiers();

                // Builds a new event with the same source, ID, time, modifiers, position and click
                // count, and uses it for the rest of the handling.
                MouseEvent me2 = new MouseEvent((Component) me.getSource(),
                        me.getID(),
                        me.getWhen(),
                        modifier,
                        me.getX(),
                        me.getY(),
                        me.getClickCount(),
                        me.isPopupTrigger());
                me = me2;
            }
            // If we are drawing ceph dialog do nothing
            if (m_IsCephDialog && (me.isControlDown() || me.isShiftDown()) && !SwingUtilities.isRightMouseButton(me)) {
                // Ctrl or Shift drags with the left or middle button do nothing on a ceph dialog.
                // Right-button drags still reach the camera code.
                return;
            }

            // Controlled shapes: shift together with alt or ctrl
            if (m_CubeRenderer != null && me.isShiftDown() && (me.isAltDown() || me.isControlDown())) {
                // Shape control is triggered by Shift together with Alt or Ctrl.
                if (m_Wheeled) {
                    m_FastRendering = false;
                    m_NeedToUpdateJava3D = true;
                    m_NeedToTrace = true;
                    m_Timer.stop();
                    m_Anchor.x = me.getX();
                    m_Anchor.y = me.getY();

                    repaint();
                    m_Wheeled = false;
                    return;
                }

                // Waits for running threads and turns off tracing and surface redraw, then asks
                // only for a Java3D update. This means the shapes are redrawn without ray tracing
                // again.
                waitThreadsToFinish();
                m_Timer.stop();
                m_NeedToTrace = false;
                m_NeedToDrawSurface = false;
                m_NeedToUpdateJava3D = true;
                m_FastRendering = false;

                boolean isRightDown = SwingUtilities.isRightMouseButton(me);
                if (m_AllowControlling) {
                    m_Controlled = true;
                    // Converts the cursor into an eye position and ray in the canvas, for the
                    // SWING operations.
                    PickRay pickRay = createPickRay(m_CubeRenderer.canvas, me.getX(), me.getY());
                    Point3d eyepos = new Point3d();
                    Vector3d ray = new Vector3d();
                    pickRay.get(eyepos, ray);
                    // In parallel projection this is the physical screen width per canvas pixel.
                    // For example, a width of 0.4 on an 800-pixel canvas gives 0.0005. Otherwise
                    // it stays 1.
                    double pixRes = 1;
                    if (m_ParallelProjection) {
                        double width = m_CubeRenderer.canvas.getScreen3D().getPhysicalScreenWidth();
                        Dimension dc = m_CubeRenderer.canvas.getSize();
                        pixRes = width / dc.getWidth();
                    }

                    Vector<ControlledOverlay3D> controlledShapes = m_CubeRenderer.getControlledShapes();
                    // The X change is anchor minus cursor and the Y change is cursor minus anchor.
                    // Dragging 5 px right and 3 px down gives dx = -5 and dy = 3.
                    int dx = m_Anchor.x - me.getX();
                    int dy = (-1) * (m_Anchor.y - me.getY());
                    // SWING mode works in 3D with the pick ray, and only on shapes that are both
                    // selectable and selected. The right button rotates the bounding box; any
                    // other button moves it.
                    if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
                        for (int i = 0; i < controlledShapes.size(); i++) {

                            if (controlledShapes.get(i).isSelectable() && controlledShapes.get(i) != null && controlledShapes.get(i).isSelected()) {

                                if (m_SwingDragPoint == ControlledShape3D.PickedControl.BCP) {
                                    controlledShapes.get(i).rotateBottomControlPoint(eyepos, ray);
                                } else {
                                    if (m_SwingDragPoint == ControlledShape3D.PickedControl.TCP) {
                                        controlledShapes.get(i).rotateTopControlPoint(eyepos, ray);
                                    } else {
                                        if (m_SwingDragPoint == ControlledShape3D.PickedControl.BOUNDING_BOX) {
                                            if (isRightDown) {
                                                controlledShapes.get(i).rotateCP(eyepos, m_PrevEyepos, ray, pixRes);
                                            } else {
                                                controlledShapes.get(i).translateCP(eyepos, m_PrevEyepos, ray, pixRes);
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    } else {

                        // The other mode works on every selected shape using pixel changes along
                        // m_AxisDragDirection. The left button translates and any other button
                        // rotates.
                        for (int i = 0; i < controlledShapes.size(); i++) {

                            if (controlledShapes.get(i) != null && controlledShapes.get(i).isSelected()) {

                                if (SwingUtilities.isLeftMouseButton(me)) {
                                    controlledShapes.get(i).translatePixels(dx, dy, m_AxisDragDirection);
                                } else {
                                    controlledShapes.get(i).rotatePixels(dx, dy, m_AxisDragDirection);
                                }

                            }
                        }
                    }
                    // Stored so that the next drag can measure movement from this eye position.
                    m_PrevEyepos = eyepos;
                }
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();
                repaint();
                return;
            }

            // first check if we are rolling the camera
            if (!SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me) && me.isControlDown()) {
                // Ctrl plus right button alone rolls the camera by 0.22 degrees per horizontal
                // pixel, converted to radians.
                waitThreadsToFinish();
                m_Timer.stop();
                if (m_VolumeCount >= 1) {
                    // Dragging 10 px left gives a change of 10, which lowers the roll by 2.2
                    // degrees, or about 0.0384 rad.
                    m_CameraRoll -= (short) (m_Anchor.x - me.getX()) * 0.22 * 0.0174532925199432957;
                }

                if (m_LightMode != 2 && m_DoPreview) {
                    m_FastRendering = true;
                }

                repaint();
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();
            }

            m_Dragged = true;

            // Mode 2 is spotlight: a left drag turns the light, and only the surface is redrawn,
            // with no new ray trace.
            if (m_LightMode == 2) {
                m_NeedToTrace = false;
                m_NeedToDrawSurface = true;
                if (SwingUtilities.isLeftMouseButton(me) && !SwingUtilities.isRightMouseButton(me)) {    // modify the light direction (in spotlight mode)
                    m_Timer.stop();

                    // Dragging 10 px right raises m_LightPan by 2.2 degrees. Dragging 10 px up
                    // raises m_LightTilt by the same amount.
                    m_LightPan -= (short) (m_Anchor.x - me.getX()) * 0.220 * 0.0174532925199432957;
                    m_LightTilt += (short) (m_Anchor.y - me.getY()) * 0.220 * 0.0174532925199432957;

                    repaint();
                    m_Anchor.x = me.getX();
                    m_Anchor.y = me.getY();
                }
            } else {
                // In every other light mode, any camera change needs the rays traced again.
                m_NeedToTrace = true;
                // Right mouse with shift: slice cutter
                if (!SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me) && me.isShiftDown()) {
                    if (m_DoPreview) {
                        m_FastRendering = true;
                    }
                    waitThreadsToFinish();
                    m_Timer.stop();
                    // Each pixel of downward drag moves the cutter plane 0.1 further, so 20 px
                    // gives 2.
                    double newCutter = getCutterPlaneDist() + 0.1 * (me.getY() - m_Anchor.y);
                    quickSliceVolume(newCutter, true, true);
                    m_Anchor.x = me.getX();
                    m_Anchor.y = me.getY();
                }
                // pan if middle mouse or right + alt down
                if (SwingUtilities.isMiddleMouseButton(me) || SwingUtilities.isRightMouseButton(me) && me.isAltDown() && !m_UseCBoneSegments || SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me)) {
                    waitThreadsToFinish();
                    m_Timer.stop();
                    // For example, with a width of 110 and a 10-pixel drag, the shift is 3.3 along
                    // the matching view axis.
                    double scale = m_ImgPlaneWidth / 100 * 0.3;
                    double Tx = m_Anchor.x - me.getX();
                    double Ty = (-1) * (m_Anchor.y - me.getY());
                    Tx *= scale;
                    Ty *= scale;

                    // The upper 3x3 of translation times rotateZ(pan) times rotateY(tilt) is just
                    // the rotation. Its second and third columns are the view's horizontal and
                    // vertical directions in world space, and m_COI moves along them.
                    if (m_VolumeCount >= 1) {
                        Matrix4d worldToCOI = new Matrix4d();
                        worldToCOI.setIdentity();
                        worldToCOI.setColumn(3, m_COI.x, m_COI.y, m_COI.z, 1);
                        worldToCOI.mul(RxMatrixUtils.rotateZ(m_Pan, null));
                        worldToCOI.mul(RxMatrixUtils.rotateY(m_Tilt, null));

                        m_COI.x += worldToCOI.m01 * Tx + worldToCOI.m02 * Ty;
                        m_COI.y += worldToCOI.m11 * Tx + worldToCOI.m12 * Ty;
                        m_COI.z += worldToCOI.m21 * Tx + worldToCOI.m22 * Ty;
                    }
                    if (m_DoPreview) {
                        m_FastRendering = true;
                    }
                    // The controller receives the negated centre of interest divided by
                    // m_MaxRealSize. A COI x of 50 with a size of 100 gives a translation of -0.5.
                    if (m_Controller != null) {
                        Vector3d translation = m_Controller.getRendTranslation();
                        translation.x = -m_COI.x / m_MaxRealSize;
                        translation.y = -m_COI.y / m_MaxRealSize;
                        translation.z = -m_COI.z / m_MaxRealSize;
                        m_Controller.setRendTranslation(translation);
                    }

                    m_Anchor.x = me.getX();
                    m_Anchor.y = me.getY();
                    repaint();
                }
                // rotate with left mouse (no tool selected) or plain right mouse
                if (SwingUtilities.isLeftMouseButton(me)
                        && !SwingUtilities.isRightMouseButton(me) && !isToolSelected
                        || !me.isAltDown() && !me.isShiftDown() && !SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me)) {
                    // Rotation runs for a left drag with no tool selected, or for a plain right
                    // drag without Alt or Shift.
                    waitThreadsToFinish();
                    m_Timer.stop();
                    // Pan and tilt change by 0.22 degrees per pixel of anchor-minus-cursor change,
                    // in radians, and are copied to the controller.
                    m_Pan += (short) (m_Anchor.x - me.getX()) * 0.22 * 0.0174532925199432957;
                    m_Tilt += (short) (m_Anchor.y - me.getY()) * 0.22 * 0.0174532925199432957;
                    if (m_LightMode != 2 && m_DoPreview) {
                        m_FastRendering = true;
                    }
                    if (m_Controller != null) {
                        m_Controller.setRendRotation(m_Pan);
                        m_Controller.setRendTilt(m_Tilt);
                    }
                    repaint();
                    m_Anchor.x = me.getX();
                    m_Anchor.y = me.getY();
                }
            }
        }

        /**
         * Returns false, and leaves everything unchanged, unless a rotation gimbal is active and
         * the current overlay model is an implant. Otherwise it scales, moves or rotates the
         * implant, updates the plan and consumes the drag.
         */
        private boolean dragActiveGimbal(MouseEvent me) {

            RotationTool3D gimbal = m_CubeRenderer.getRotationTool();
            OverlayModel model = getCurrentOverlayModel();
            // Any other overlay type, or no active gimbal, lets the normal drag handling run.
            if (gimbal == null || !gimbal.isRotationActive() || !(model instanceof ImplantModel)) {
                return false;
            }

            ImplantModel implant = (ImplantModel) model;

            // Unlike the shape-control code, this change is cursor minus anchor. The X value is
            // negated before it is passed on.
            int dx = me.getX() - m_Anchor.x;
            int dy = me.getY() - m_Anchor.y;

            RotationTool3D.PickedAxis gimbalAxis = gimbal.getSelectedAxis();
            RotationTool3D.PickedAxis gimbalArc = gimbal.getSelectedArc();
            if (gimbalAxis != RotationTool3D.PickedAxis.NONE) {
                // In scaling mode the axis change is scaled by 0.25 and added to one scale entry:
                // X goes to index 0, Z to index 1, and Y to index 2 with its sign reversed.
                if (gimbal.isInScalingMode()) {
                    double scalingSensitivity = 0.25;
                    double axisChange = gimbal.scalePixels(-dx, dy, gimbalAxis) * scalingSensitivity;
                    double[] scaleVector = implant.getAxisScales();

                    double[] change = new double[3];
                    switch (gimbalAxis) {
                        case X_AXIS:
                            change[0] = axisChange;
                            break;
                        case Y_AXIS:
                            change[2] = -axisChange;
                            break;
                        case Z_AXIS:
                            change[1] = axisChange;
                            break;
                        default:
                            break;
                    }

                    // A zero scale is treated as 1. For example, 0 with a change of 0.2 becomes
                    // 1.2.
                    for (int i = 0; i < 3; i++) {
                        scaleVector[i] += scaleVector[i] == 0 ? 1.0 + change[i] : change[i];
                        double snap = 1000;
                        // Rounds down to 0.001 steps, so 1.23456 becomes 1.234.
                        scaleVector[i] = Math.floor(scaleVector[i] * snap) / snap;
                    }
                    implant.setAxisScales(scaleVector);
                } else {
                    gimbal.translatePixels(-dx, dy, gimbalAxis);
                }
            } else if (gimbalArc != RotationTool3D.PickedAxis.NONE) {
                // Arc drags turn the cursor ray into an angle change. The implant, and its crown
                // if it has one, rotate about their own axis only for the Y arc.
                PickRay pickRay = createPickRay(
                        m_CubeRenderer.canvas, me.getX(), me.getY());
                float delta = gimbal.angleDeltaForRay(pickRay);
                if (gimbalArc == RotationTool3D.PickedAxis.Y_AXIS) {
                    implant.setAxisRotation(delta, true);
                    if (implant.hasCrown()) {
                        implant.getCrownModel().setAxisRotation(delta, true);
                    }
                }
                gimbal.rotatePixels(-dx, dy, gimbalArc, delta);
            }

            // After any gimbal change, the implant's control points are moved to match the
            // gimbal's world transform.
            implant.updateControlPointsAccordingToMatrix(gimbal.getShapeInWorldTransform(), m_Controller.getCImage());

            ImplantPlanModel plan = m_RenderingPanel.m_ActionController.getImplantPlanModel();
            // When centric view is on, the view is reoriented to the changed implant before the
            // implants are refreshed.
            if (plan.centricViewModeOn()) {
                plan.setOrientationAccordingToCurrentOverlayModel("C");
            }
            plan.updateImplants();

            // Moves the anchor so that the next gimbal drag measures only new movement.
            m_Anchor.x = me.getX();
            m_Anchor.y = me.getY();
            return true;
        }
    }
}
