/*
 * Turns mouse input over a rendered 3D view into drawing, segmentation and selection actions. Drag
 * events collect points in m_DrawPoints, which are smoothed into m_FilteredPoints, built into a
 * GeneralPath and painted onto two ARGB overlay images before a repaint.
 * PanelMouseListener.mousePressed tries its handlers in a fixed order: the rotation gimbal, then
 * the jaw-cleaning ROI and paintbrush input, then draw mode, then a plain anchor when J3D
 * rendering is off, and finally pick-ray selection of controlled 3D overlays. The listener and the
 * panel share the anchor point, the timer, the mode flags and the overlay images.
 */
package torrotor.renderer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;
import javax.media.j3d.PickRay;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import torrotor.implant.ImplantPlanModel;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.segmentation.JawSegmentationController;
import torrotor.surgery.SplintControlPoint;
import torrotor.tools.RotationTool3D;

import sellemex.cloud.ISegmentChangeListener;

public class RayTracingPanel extends JPanel implements ISegmentChangeListener {

    /**
     * Supplies the rotation tool, the canvas used for pick rays and the list of controlled shapes,
     * and is told when an overlay gets selected.
     */
    CubeRenderer m_CubeRenderer;

    /**
     * Queried on every press and click for the segmentation mode and ROI type, so it must be set
     * before mouse events arrive.
     */
    private RendererPanelRT m_RenderingPanel = null;
    /**
     * When false, mousePressed only stops the timer and records the anchor, skipping all overlay
     * picking.
     */
    public boolean m_UseJ3DRendering = true;




    // JAWTRACKING
    private ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;
    /**
     * In SWING control mode, holds the control that was hit on a selected shape, or NONE when the
     * press hit no control.
     */
    private ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;
    /**
     * Gates the whole picking and selection block in mousePressed.
     */
    private boolean m_AllowControlling = true;
    /**
     * Stopped on every press that reaches the anchor-recording paths, so it must be non-null by
     * then.
     */
    private Timer m_Timer;


    // -------------------------------------------------------
    // Jaw outlines
    protected RxCanvas3D.ClickedROIControl m_ClickedROIControl;

    /**
     * Vertices clicked for a GENERAL_PATH ROI, in click order, mirrored into m_ROI for rendering.
     */
    protected LinkedList<Point> m_GP_ROI_Points = new LinkedList<>();
    /** True once the user-drawn path has been closed */
    protected boolean m_GP_ROI_finished = false;
    /**
     * Starts with winding rule 1 (WIND_NON_ZERO); mousePressed casts it to GeneralPath while the
     * path is unfinished, so it must stay a GeneralPath until then.
     */
    protected volatile Shape m_ROI = new GeneralPath(1); // Generalpath by user drawing

    // Paint brush
    protected int m_PBSize = 40;
    /**
     * Top-left corner of the paintbrush square, which is the press point minus half of m_PBSize; a
     * press at (100,80) with size 40 gives (80,60).
     */
    protected Point2d m_PBPoint = new Point2d();
    protected boolean m_DraggedAndPaint = false;
    // --------------------------------------------------------


    int count = 0;


    /**
     * Left or middle presses without Alt go to handleDrawModeMousePressed; Alt presses fall
     * through to camera and picking.
     */
    boolean m_DrawMode = false;
    /**
     * Closes the drawn path and fills it on both overlays instead of only stroking it.
     */
    boolean m_DrawAreaMode = false;
    /**
     * Only switches the area outline on the second overlay from green to red.
     */
    boolean m_DrawAreaRemoveMode = false;
    /**
     * Fills the area with the extraction texture instead of a dark translucent colour.
     */
    boolean m_DrawAreaExtractionMode = false;

    /**
     * Paints the stroke as a wide eraser band, and makes mouse moves show the eraser cursor.
     */
    boolean m_DrawRemoveMode = false;
    /**
     * Makes the drag handler return at once, without recording points or repainting.
     */
    boolean m_DrawStrutMode = false;
    /**
     * Half the eraser width in pixels; the wheel handler keeps it between 2 and 100 in steps of 2,
     * so it stays even from its start value of 20.
     */
    public int m_RemoveRadius = 20;
    /**
     * Stroke preview layer, fully cleared and redrawn on every drag event; both overlays must be
     * backed by a DataBufferInt for the pixel clears to work.
     */
    BufferedImage m_PaintOverlay;
    public BufferedImage m_PaintOverlay2;
    /**
     * Raw drag points; while null, drags add nothing and draw nothing but still repaint.
     */
    ArrayList<Point> m_DrawPoints;
    ArrayList<Point2D.Double> m_FilteredPoints;

    /**
     * 0 selects a circular cursor, smoothed points and a round eraser stroke; any other value
     * selects square stamps along the unsmoothed points.
     */
    int m_DrawCursorType = 0;

    /**
     * Rebuilds the entire stroke from all collected points on every event, so the work grows with
     * stroke length; nothing is drawn until at least two points and both overlays exist.
     */
    public void handleDrawModeMouseDragged(MouseEvent me) {

        if (m_DrawStrutMode) {
            return;
        }

        if (m_DrawPoints != null) {
            m_DrawPoints.add(me.getPoint());
        }

        // Two points are the minimum for the path to have a segment.
        if (m_DrawPoints != null && m_DrawPoints.size() > 1 && m_PaintOverlay != null && m_PaintOverlay2 != null) {

            //filtering
            m_FilteredPoints = new ArrayList<>(m_DrawPoints.size());

            // Five-point moving average whose window shrinks at the ends: for i=0 only points 0..2
            // count, so x values 0, 10, 20 give 10; interior points average i-2..i+2.
            for (int i = 0; i < m_DrawPoints.size(); i++) {

                double xave = 0.0;
                double yave = 0.0;
                // This local count shadows the field of the same name.
                double count = 0.0;

                for (int j = i - 2; j <= i + 2; j++) {
                    if (j >= 0 && j < m_DrawPoints.size()) {
                        xave += m_DrawPoints.get(j).getX();
                        yave += m_DrawPoints.get(j).getY();
                        count += 1;
                    }
                }

                if (m_DrawCursorType == 0) { // smooth circle
                    m_FilteredPoints.add(new Point2D.Double(xave / count, yave / count));
                } else { // squares, unfiltered
                    m_FilteredPoints.add(new Point2D.Double(m_DrawPoints.get(i).getX(), m_DrawPoints.get(i).getY()));
                }
            }


            // The second overlay is wiped by zeroing its packed pixels to transparent, so area
            // fills from earlier drag events do not pile up.
            int[] data2 = ((DataBufferInt) m_PaintOverlay2.getRaster().getDataBuffer()).getData();
            Arrays.fill(data2, 0);

            Graphics2D g2 = m_PaintOverlay.createGraphics();
            // The Clear composite erases alpha as well as colour; SrcOver is restored afterwards
            // so later fills blend normally.
            g2.setComposite(AlphaComposite.Clear);
            g2.fillRect(0, 0, m_PaintOverlay.getWidth(), m_PaintOverlay.getHeight());

            g2.setComposite(AlphaComposite.SrcOver);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);


            GeneralPath shape = new GeneralPath();
            double prev_x = m_FilteredPoints.get(0).getX();
            double prev_y = m_FilteredPoints.get(0).getY();
            shape.moveTo(prev_x, prev_y);
            for (int i = 1; i < m_FilteredPoints.size(); i++) {
                double cur_x = m_FilteredPoints.get(i).getX();
                double cur_y = m_FilteredPoints.get(i).getY();
                shape.lineTo(cur_x, cur_y);
                prev_x = cur_x;
                prev_y = cur_y;
            }

            // Joins the last point back to the first so the fill and the outline enclose the drawn
            // area.
            if (m_DrawAreaMode) { // close path
                shape.closePath();
            }

            if (m_DrawAreaMode) {

                // A right-button drag gives a half-transparent dark red preview fill, any other
                // button a half-transparent black one.
                if (SwingUtilities.isRightMouseButton(me)) {
                    g2.setColor(new Color(128, 0, 0, 128));
                } else {
                    g2.setColor(new Color(0, 0, 0, 128));
                }
                g2.fill(shape);

                Graphics2D g22 = m_PaintOverlay2.createGraphics();

                g22.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g22.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

                float[] dash1 = {10.0f};
                // 2-pixel outline with dashes and gaps of 10 pixels each.
                BasicStroke dashed = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, dash1, 0.0f);
                g22.setStroke(dashed);

                if (m_DrawAreaExtractionMode) {

                    // create texture
                    g22.setPaint(getOrCreateExtractionTexture());

                } else {
                    // very dark, half transparent fill
                    g22.setColor(new Color(0.01f, 0.01f, 0.01f, 0.5f));
                }

                g22.fill(shape);

                // outline: green when adding, red when removing
                if (!SwingUtilities.isRightMouseButton(me) && !m_DrawAreaRemoveMode) {
                    g22.setColor(new Color(0.2f, 1.0f, 0.2f, 0.75f));
                } else {
                    g22.setColor(new Color(1.0f, 0.2f, 0.2f, 0.75f));
                }

                g22.draw(shape);

                g22.dispose();
            }

            if (m_DrawRemoveMode) {
                g2.setColor(new Color(255, 0, 0));

                // Square eraser: walks each segment in unit steps, stamping a square of side
                // 2*radius centred on the rounded position. A segment from (0,0) to (3,4) has len
                // 5 and step (0.6,0.8), so it stamps 5 squares from (0,0) up to (2.4,3.2).
                if (m_DrawCursorType != 0) {
                    g2.setStroke(new BasicStroke(m_RemoveRadius * 2, 2, 2));

                    PathIterator pi = shape.getPathIterator(null);

                    double[] coords = new double[6];
                    double startx = 0, starty = 0;
                    while (true) {
                        if (pi.isDone()) {
                            break;
                        }
                        int type = pi.currentSegment(coords);


                        if (type == PathIterator.SEG_MOVETO) // first
                        {
                            startx = coords[0];
                            starty = coords[1];
                        }

                        if (type == PathIterator.SEG_LINETO) {
                            // Zero-length segments are skipped so len never becomes 0 in the
                            // division below.
                            if (startx == coords[0] && starty == coords[1]) {
                                // do nothing
                            } else {
                                // fill small rects
                                double len = Math.sqrt((startx - coords[0]) * (startx - coords[0]) + (starty - coords[1]) * (starty - coords[1]));

                                double dx = (coords[0] - startx) / len;
                                double dy = (coords[1] - starty) / len;

                                for (double s = 0; s < len; s++) {
                                    g2.fillRect((int) (startx + 0.5) - m_RemoveRadius, (int) (starty + 0.5) - m_RemoveRadius, m_RemoveRadius * 2, m_RemoveRadius * 2);
                                    // The walk position carries over into the next segment instead
                                    // of resetting to that segment's start.
                                    startx += dx;
                                    starty += dy;
                                }
                            }
                        }

                        // SEG_CLOSE only occurs when area mode closed the path; the closing
                        // segment back to the start gets no stamps.
                        if (type == PathIterator.SEG_CLOSE) {
                            break; // the path is closed
                        }

                        pi.next();
                    }

                } else {
                    // Cap and join 1 are CAP_ROUND and JOIN_ROUND, so the band is as wide as the
                    // eraser diameter with rounded ends.
                    g2.setStroke(new BasicStroke(m_RemoveRadius * 2, 1, 1));
                    g2.draw(shape);
                }
            } else {

                // Two passes with 2-on/2-off dashes, the second offset by a dash phase of 2, so
                // white and black dashes alternate along the line and stay visible on any
                // background.
                float[] dash1 = {2.0f};
                BasicStroke bs = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4, dash1, 0.0f);
                g2.setStroke(bs);
                g2.setColor(Color.WHITE);
                g2.draw(shape);

                bs = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4, dash1, 2.0f);
                g2.setStroke(bs);
                g2.setColor(Color.BLACK);
                g2.draw(shape);
            }
            g2.dispose();
        }

        repaint();
    }

    /**
     * Only in remove mode, and not while the left button is held, so a drag's stroke preview is
     * not overwritten by the cursor.
     */
    public void handleDrawModeMouseMoved(MouseEvent me) {
        if (m_DrawRemoveMode && !SwingUtilities.isLeftMouseButton(me)) {
            // Clearing the preview layer means the cursor outline replaces whatever stroke preview
            // was there.
            int[] data = ((DataBufferInt) m_PaintOverlay.getRaster().getDataBuffer()).getData();
            Arrays.fill(data, 0);

            Graphics2D g2 = m_PaintOverlay.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2.setColor(Color.RED);

            if (m_DrawCursorType == 0) {
                // Outline of side 2*radius centred on the pointer, matching the eraser's
                // footprint.
                g2.drawOval(me.getX() - m_RemoveRadius, me.getY() - m_RemoveRadius, m_RemoveRadius * 2, m_RemoveRadius * 2);
            } else {
                g2.drawRect(me.getX() - m_RemoveRadius, me.getY() - m_RemoveRadius, m_RemoveRadius * 2, m_RemoveRadius * 2);
            }

            g2.dispose();

            repaint();
        }


    }

    public void handleDrawModeMouseWheelMoved(MouseWheelEvent me, int clicks) {
        // Each wheel click changes the radius by 2; a result outside 2..100 is dropped, so at 100
        // another click away from zero leaves it unchanged.
        final int newSize = m_RemoveRadius + 2 * clicks;

        if (newSize <= 100 && newSize >= 2) {
            m_RemoveRadius = newSize;
        }

        // Redraws the cursor at the new size right away, which takes effect only in remove mode.
        handleDrawModeMouseMoved(me);
    }

    /**
     * Inner listener that reads and writes the enclosing panel's modes, ROI, timer and renderer.
     */
    public class PanelMouseListener extends MouseAdapter implements MouseMotionListener, MouseWheelListener {

        /**
         * Position of the last handled press; stays (-1,-1) until the first press.
         */
        private final Point m_Anchor = new Point(-1, -1);
        /**
         * Eye position of the pick ray from the most recent picking press.
         */
        private Point3d m_PrevEyepos = null;
        private boolean m_Dragged = false;
        private boolean m_Controlled = false;
        /**
         * True: selected shapes' controls or axes are tested before any selection change. False: a
         * press only selects the nearest bounding box, and a press on empty space deselects
         * everything.
         */
        private boolean m_IsInMoveMode = true;

        SplintControlPoint pickedPoint_;
        double wheel_rotation = 0.0;

        PanelMouseListener() {
        }

        public void mousePressed(MouseEvent me) {
            // When an overlay model is active and the press hits a gimbal axis, only the anchor is
            // stored and every other handler is skipped.
            if (getCurrentOverlayModel() != null) { // overlay handling has higher priority than usual mouse actions
                RotationTool3D gimbal = m_CubeRenderer.getRotationTool();
                PickRay pickRay = createPickRay(m_CubeRenderer.canvas, me.getX(), me.getY());

                if (gimbal != null && gimbal.startRotation(pickRay) != RotationTool3D.PickedAxis.NONE) {
                    m_Anchor.x = me.getX();
                    m_Anchor.y = me.getY();
                    return;
                }
            }

            // Jaw cleaning with the left button takes priority over draw mode and picking.
            if ((m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_MANDIBLE_CLEANING || m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_MAXILLA_CLEANING) && SwingUtilities.isLeftMouseButton(me)) {

                int x = me.getX();
                int y = me.getY();

                if (m_RenderingPanel.getSegmentationROIType().equals(RxCanvas3D.ROIType.GENERAL_PATH)) {
                    // A press inside an existing ROI marks its base as grabbed; this test runs
                    // even while the path is still being built.
                    if (m_ROI.contains(x, y)) {
                        m_ClickedROIControl = RxCanvas3D.ClickedROIControl.BASE;
                    } else {
                        m_ClickedROIControl = RxCanvas3D.ClickedROIControl.NONE;
                    }

                    // Each press adds one vertex until the path is finished; the first vertex
                    // starts the path.
                    if (!m_GP_ROI_finished) {
                        GeneralPath gp = (GeneralPath) m_ROI;
                        // remember
                        synchronized (m_GP_ROI_Points) {
                            m_GP_ROI_Points.add(new Point(x, y));
                        }

                        if (m_GP_ROI_Points.size() == 1) {
                            gp.moveTo(x, y); // for rendering
                        } else {
                            gp.lineTo(x, y);
                        }

                        // A second click closes the path and stops vertex collection; later
                        // presses only update m_ClickedROIControl.
                        if (SwingUtilities.isRightMouseButton(me) || (me.getClickCount() == 2)) {
                            gp.closePath(); // for rendering
                            m_GP_ROI_finished = true;
                        }
                    }

                    m_Anchor.x = me.getX();
                    m_Anchor.y = me.getY();
                    repaint();
                    return;
                } else if (m_RenderingPanel.getSegmentationROIType().equals(RxCanvas3D.ROIType.TRIM_PAINTBRUSH) && !SwingUtilities.isRightMouseButton(me)) {
                    m_DraggedAndPaint = true;
                    m_PBPoint.x = x - m_PBSize / 2;
                    m_PBPoint.y = y - m_PBSize / 2;

                    repaint();
                    return;
                }
            }

            if (m_DrawMode && !me.isAltDown() && !SwingUtilities.isRightMouseButton(me)) {
                handleDrawModeMousePressed(me);
                return;
            }

            // The Alt press is rebuilt with BUTTON1_MASK as its only modifier, so it continues
            // through camera and picking as a plain left press without the Alt flag.
            if (m_DrawMode && me.isAltDown()) {
                int modifier = MouseEvent.BUTTON1_MASK;
                MouseEvent me2 = new MouseEvent((Component) me.getSource(), me.getID(), me.getWhen(), modifier, me.getX(), me.getY(), me.getClickCount(), me.isPopupTrigger());
                me = me2;
            }

            if (!m_UseJ3DRendering) {
                m_Timer.stop();
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();
                m_Dragged = false;
                return;
            }


            if (m_AllowControlling && m_CubeRenderer != null) {
                // Resets the shared adjustment flag before each new interaction.
                ControlledShape3D.setAdjustmentDone(false);

                // JAW TRACKING

                Vector<ControlledOverlay3D> controlledShapes = m_CubeRenderer.getControlledShapes();

                PickRay pickRay = createPickRay(m_CubeRenderer.canvas, me.getX(), me.getY());
                Point3d eyepos = new Point3d();
                Vector3d ray = new Vector3d();
                pickRay.get(eyepos, ray);
                // Output parameter for isAxisPicked; a negative value means no axis was hit.
                double[] dist = new double[1];

                final boolean isRightDown = SwingUtilities.isRightMouseButton(me);

                m_PrevEyepos = eyepos;

                // Tracks the nearest bounding-box hit along the ray; negative distances are
                // misses.
                double dMinDist = Double.MAX_VALUE;
                double curDist = 0;
                ControlledOverlay3D closestGroup = null;

                boolean hitControl = false;

                if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {

                    for (int i = 0; i < controlledShapes.size(); i++) {
                        // In SWING mode, shapes that are neither selected nor selectable are
                        // skipped entirely.
                        if (controlledShapes.get(i) instanceof ControlledOverlay3D && !controlledShapes.get(i).isSelected() && !controlledShapes.get(i).isSelectable()) {
                            continue;
                        }

                        // Move
                        if (m_IsInMoveMode && controlledShapes.get(i).isSelected()) {
                            m_SwingDragPoint = controlledShapes.get(i).isSwingControlPicked(eyepos, ray, isRightDown);

                            if (m_SwingDragPoint != ControlledShape3D.PickedControl.NONE) {
                                controlledShapes.get(i).setControlPointReference(m_SwingDragPoint, me.getX(), me.getY());
                                hitControl = true;
                            }
                        }

                        // Find closest group for next step
                        curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                        if (curDist >= 0 && curDist < dMinDist) {
                            dMinDist = curDist;
                            closestGroup = controlledShapes.get(i);
                        }
                    }
                } else {
                    for (int i = 0; i < controlledShapes.size(); i++) {

                        if (!m_IsInMoveMode) {
                            curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                            if (curDist >= 0 && curDist < dMinDist) {
                                dMinDist = curDist;
                                closestGroup = controlledShapes.get(i);
                            }
                        } else {

                            if (controlledShapes.get(i).isSelected()) {
                                // On an axis hit, dMinDist becomes the axis distance and
                                // hitControl blocks any selection change; with several selected
                                // shapes, the last one in the list sets m_AxisDragDirection.
                                ControlledShape3D.PickedAxis axis = controlledShapes.get(i).isAxisPicked(eyepos, ray, dist);
                                if (dist[0] >= 0) {
                                    dMinDist = dist[0];
                                    hitControl = true;
                                }
                                m_AxisDragDirection = axis;
                            }

                            curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                            if (curDist >= 0 && curDist < dMinDist) {
                                dMinDist = curDist;
                                closestGroup = controlledShapes.get(i);
                            }
                        }

                    }
                }

                // Selection is exclusive: every shape is deselected before the nearest hit is
                // selected, and only when no control or axis was grabbed.
                if (closestGroup != null && !hitControl) {
                    // deselect currently selected ones
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        controlledShapes.get(i).setSelected(false);
                    }

                    // select this one
                    closestGroup.setSelected(true);

                    m_CubeRenderer.setOverlaySelected(closestGroup.getId(), closestGroup.getType());

                    // when in Centric mode set this implant centric
                    ImplantPlanModel plan = getImplantPlanModel();
                    if (plan != null && plan.centricViewModeOn()) {
                        plan.setOrientationAccordingToCurrentOverlayModel("C");
                    }
                } else if (!m_IsInMoveMode && closestGroup == null) {
                    // camera mode, deselect all
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        controlledShapes.get(i).setSelected(false);
                    }
                }
            }
            // Reached after picking, or directly when controlling is disabled or the renderer is
            // null.
            m_Timer.stop();
            m_Anchor.x = me.getX();
            m_Anchor.y = me.getY();
            m_Dragged = false;
        }


        /**
         * In seed-point modes, a left click on a jaw segment starts a region grow from the
         * intersection point along the current ray.
         */
        public void mouseClicked(MouseEvent me) {
            m_Dragged = false;

            if ((m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_SEED_POINT_MANDIBLE || m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_SEED_POINT_MAXILLA) && SwingUtilities.isLeftMouseButton(me)) {

                Point3d intersectionPoint = m_CubeRenderer.jawSegmentClicked(me);
                if (intersectionPoint != null) {
                    m_RenderingPanel.m_ActionController.startNewRegionGrow(intersectionPoint, getRay());
                }
            }
        }


    }


}
