/*
 * Draws the 2D overlay for a Java 3D surgery view and turns mouse input into camera moves,
 * landmark and measurement picks, cutting-plane point drags and implant-screw actions. After each
 * 3D frame, postRender clears an off-screen overlay image. It then draws landmark labels, dental
 * and ceph measurements, an optional grid, user length and angle measurements and view icons into
 * that image, and copies it onto the canvas. The mouse handlers share state with the painter.
 * mouseMoved sets hover flags and the picked control point, mouseClicked acts on those flags, and
 * postRender highlights icons from the same flags. User measurements are kept in this class as
 * arrays of world points and projected to screen pixels on every repaint.
 */
package torrotor.surgery;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.PickRay;
import javax.media.j3d.Raster;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Transform3D;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import org.apache.commons.math3.util.Precision;

import torrotor.ceph.CephAnalysis;
import torrotor.ceph.CephAnalysisMeasurementModel;
import torrotor.ceph.CephAnalysisPerrotti;
import torrotor.ceph.CephAnalysisRowPanel;
import torrotor.ceph.CephContainer;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.implant.ImplantModel;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.OverlayModel;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import sellemex.types.AnatomicLandmark;

/**
 * The interaction mode m_GUIMode comes from the RxCanvas3D base. It is changed by
 * actionModeChangePerformed or setCurrentGUIMode, and every mouse handler branches on it.
 */
public class SurgeryCanvas3D extends RxCanvas3D implements ActionModeChangeListener {

    /**
     * Supplies view state, landmarks, transforms, camera control and surgery data. It must be set
     * through setUI before the first postRender or mouse event, since those dereference it with no
     * null check.
     */
    private SurgerySurfacePanel m_UI;

    DecimalFormat m_DecFormat = new DecimalFormat("0.0");
    Font m_InfoFont = new Font("Arial", Font.PLAIN, 12);
    Font m_MeasFont = new Font("Arial", Font.PLAIN, 17);

    /**
     * Hover flags for the overlay buttons. mouseMoved clears all of them on every move and sets at
     * most one from the pointer position. postRender draws the highlighted icon variant from them,
     * and mouseClicked acts on whichever one is set.
     */
    boolean leftSelected_ = false;
    boolean frontSelected_ = false;
    boolean rightSelected_ = false;
    boolean upSelected_ = false;
    boolean snapshotSelected_ = false;

    /**
     * Can only become true through small-icon hover testing, and only while
     * allowSwitchingToVoxelRendering_ is true.
     */
    boolean rendModeButtonSelected_ = false;
    boolean surfaceMode_ = true;

    /**
     * While false, the sixth small icon is neither drawn nor hover-tested, so a click can never
     * reach changeRenderingPanel.
     */
    boolean allowSwitchingToVoxelRendering_ = false;

    public PlaneModel pickedPlane_ = null;
    /**
     * Control point near the pointer, recomputed by mouseMoved in cutting-plane and measure modes
     * and null when none is near. mouseDragged translates it and changePickedPointPair forwards a
     * pick to it.
     */
    public Osteotomy.ControlPoint pickedPoint_ = null;
    /**
     * Eye position from the last mouse press or the last screw-rotation step; rotateSurgeryScrew
     * receives it as the previous position so each drag step rotates incrementally.
     */
    private Point3d m_PrevEyepos = null;

    /**
     * Chooses the 64-pixel icon column over the 32-pixel one, both for drawing and for hover hit
     * testing.
     */
    boolean bigIconMode_ = false;

    /**
     * Completed user measurements in world coordinates: length entries hold two points, angle
     * entries hold three with the vertex at index 1. Entries are copies, so later changes to
     * currentMeasurement_ do not reach them.
     */
    private ArrayList<Point3d[]> lengthMeasurements_ = new ArrayList<Point3d[]>();
    private ArrayList<Point3d[]> angleMeasurements_ = new ArrayList<Point3d[]>();
    /**
     * Measurement being built by clicks: an array of 2 (length) or 3 (angle) slots filled in
     * order, null between measurements.
     */
    private Point3d[] currentMeasurement_ = null;

    public SurgeryCanvas3D(GraphicsConfiguration gc) {
        super(gc);
    }

    /**
     * Must be called before the canvas renders or receives mouse events.
     */
    public void setUI(SurgerySurfacePanel ui) {
        m_UI = ui;
    }

    /**
     * Called by Java 3D after each frame; the layer order decides which labels lie on top. A
     * requested snapshot is read back before the view icons are drawn, so icons never appear in
     * snapshots.
     */
    @Override
    public void postRender() {
        J3DGraphics2D j3dg2d = getGraphics2D();
        Graphics2D g2d = m_OverlayG2D;
        // The overlay buffer is allocated lazily. A failed allocation is swallowed, leaving this
        // frame without an overlay, and the next frame tries again.
        if (g2d == null) {
            try {
                allocateOverlayAndRasterImages();
            } catch (Exception e) {
            }

            g2d = m_OverlayG2D;
            if (g2d == null) {
                return;
            }
        }
        // The Clear composite wipes last frame's overlay to fully transparent pixels; the previous
        // composite is restored so the layers below blend normally.
        Composite oldComposite = g2d.getComposite();
        g2d.setComposite(AlphaComposite.Clear);
        g2d.fillRect(0, 0, getWidth(), getHeight());
        g2d.setComposite(oldComposite);

        boolean isOverlayImageEmpty = true;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // Each layer switches to m_MeasFont and then restores origFont, so the next layer and the
        // icons start from the original font.
        Font origFont = g2d.getFont();

        // Landmark labels for the current landmark configuration, projected from their transformed
        // world positions.
        if (m_UI.needToDrawCephPoints()) {
            g2d.setFont(m_MeasFont);
            ArrayList<AnatomicLandmark> allPoints = m_UI.getAnatomicalLandmarks(m_UI.getSurgeryContainer().m_ActionController.getCurrentLandmarkConfiguration());
            isOverlayImageEmpty = drawCephPoints(g2d, allPoints);
            g2d.setFont(origFont);
        }

        // Root tips reuse the landmark label drawing, so they get the same name shortening and
        // shadowed text.
        if (m_UI.needToDrawRootPoints()) {
            g2d.setFont(m_MeasFont);
            ArrayList<AnatomicLandmark> roots = m_UI.getSurgeryContainer().m_ActionController.getRootTips();
            isOverlayImageEmpty = drawCephPoints(g2d, roots);
            g2d.setFont(origFont);
        }

        if (m_UI.needToDrawDentalMeasurements()) {
            g2d.setFont(m_MeasFont);
            isOverlayImageEmpty = drawDentalMeasurements(g2d);

            g2d.setFont(origFont);
        }

        if (m_UI.needToDrawCephAnalysisMeasurements()) {
            g2d.setFont(m_MeasFont);
            drawCephAnalysisMeasurements(g2d);

            g2d.setFont(origFont);
        }

        // Drawn after the measurement labels, so grid lines and grid labels cover them where they
        // overlap.
        if (m_UI.getShowMeasurementGrid()) {
            drawGrid(g2d);
        }

        // User length and angle measurements are drawn on every frame, whatever the view flags
        // say.
        g2d.setFont(m_MeasFont);
        drawMeasurements(g2d);
        g2d.setFont(origFont);

        // One-shot request: the flag is cleared first so only this frame is captured, and
        // m_Snapshot stays null until the trimmed image is ready.
        if (m_GenerateSnapshot) {

            m_GenerateSnapshot = false;
            m_Snapshot = null;
            // For example, a pixel size of 0.0002 gives a scale of 0.2.
            m_ScaleFor2DSnapshot = 1000.0 * m_PixelSize;    // converts pixel to mm units for 2D plane

            // The raster covers the whole canvas, so readRaster copies the full rendered colour
            // buffer at its current size.
            ImageComponent2D readImageComponent = new ImageComponent2D(ImageComponent.FORMAT_RGB, getWidth(), getHeight());

            Raster readRaster = new Raster(new Point3f(0.0f, 0.0f, 0.0f), Raster.RASTER_COLOR, 0, 0,
                    getWidth(), getHeight(), readImageComponent, null);
            GraphicsContext3D gc = getGraphicsContext3D();
            gc.readRaster(readRaster);

            BufferedImage snapshot = readRaster.getImage().getImage();

            // Paints the overlay onto the captured frame so the labels and measurements drawn so
            // far are part of the snapshot.
            Graphics2D g = (Graphics2D) snapshot.createGraphics();
            g.drawImage(m_OverlayBufferedImage, 0, 0, null);
            g.dispose();

            m_Snapshot = RendererPanelRT.trimEdgesOfColor(snapshot, null, 0, 0xFFFFFFFF, true);
        }

        // The surface-segments view shows the skull direction column. Other views show three fixed
        // icons at x = w - 50 and y = 20, 70 and 120, which mouseClicked hit-tests as 32-pixel
        // squares at the same positions.
        if (m_UI.getCurrentView() == RendererPanelRT.SHOW_SURFACE_SEGMENTS) {
            if (bigIconMode_) {
                drawBigIcons(g2d);
            } else {
                drawSmallIcons(g2d);
            }
        } else {
            int w = m_OverlayBufferedImage.getWidth();
            if (m_UI.getCurrentView() == RendererPanelRT.SHOW_DENTAL_MODELS_CLOSED) {
                // The "_s" variant marks the state that is currently active, here the closed
                // dental view.
                g2d.drawImage(ResImg3D.loadImage("i_orient_front_s.png"), w - 50, 20, null);
            } else {

                g2d.drawImage(ResImg3D.loadImage("i_orient_front.png"), w - 50, 20, null);
            }
            if (m_UI.getCurrentView() == RendererPanelRT.SHOW_DENTAL_MODELS_OPEN) {
                g2d.drawImage(ResImg3D.loadImage("i_open_s.png"), w - 50, 70, null);
            } else {

                g2d.drawImage(ResImg3D.loadImage("i_open.png"), w - 50, 70, null);
            }

            if (snapshotSelected_) {
                g2d.drawImage(ResImg3D.loadImage("i_floating_camera_32_s.png"), w - 50, 120, null);
            } else {
                g2d.drawImage(ResImg3D.loadImage("i_floating_camera_32.png"), w - 50, 120, null);
            }
        }

        g2d.setComposite(oldComposite);

        // copy the off screen buffer to the screen
        j3dg2d.drawImage(m_OverlayBufferedImage, 0, 0, m_OverlayBufferedImage.getWidth(),
                m_OverlayBufferedImage.getHeight(), this);
        // Sends the overlay to the canvas without waiting for the draw to finish.
        j3dg2d.flush(false);
    }

    /**
     * Column of four 64-pixel icons, 4 pixels from the right edge with 8-pixel gaps. For w = 800
     * the column starts at x = 732 and the rows at y = 4, 76, 148 and 220.
     * selectDirectionInBigIconMode must use the same geometry.
     */
    private void drawBigIcons(Graphics2D g2d) {

        int w = m_OverlayBufferedImage.getWidth();
        int dw = w - 64 - 4;

        int dy = 8;
        int d1 = 4;
        int d2 = d1 + 64 + dy;
        int d3 = d2 + 64 + dy;
        int d4 = d3 + 64 + dy;

        if (leftSelected_) {
            g2d.drawImage(ResImg3D.loadImage("i_skull_left_32_blackline_S@2x.png"), dw, d1, null);
        } else {
            g2d.drawImage(ResImg3D.loadImage("i_skull_left_32_blackline_OnDark@2x.png"), dw, d1, null);
        }

        if (frontSelected_) {
            g2d.drawImage(ResImg3D.loadImage("i_skull_front_32_blackline_S@2x.png"), dw, d2, null);
        } else {
            g2d.drawImage(ResImg3D.loadImage("i_skull_front_32_blackline_OnDark@2x.png"), dw, d2, null);
        }

        if (rightSelected_) {
            g2d.drawImage(ResImg3D.loadImage("i_skull_left_32_blackline_S@2x.png"), dw, d3, null);
        } else {
            g2d.drawImage(ResImg3D.loadImage("i_skull_left_32_blackline_OnDark@2x.png"), dw, d3, null);
        }
        if (upSelected_) {
            g2d.drawImage(ResImg3D.loadImage("i_skull_bottom_32_blackline_S@2x.png"), dw, d4, null);
        } else {

            g2d.drawImage(ResImg3D.loadImage("i_skull_bottom_32_blackline_OnDark@2x.png"), dw, d4, null);
        }

    }

    /**
     * Column of up to six 32-pixel icons with 4-pixel gaps. For w = 800 the column starts at x =
     * 764 and the rows at y = 4, 40, 76, 112, 148 and 184. selectDirectionInSmallIconMode must use
     * the same geometry or hover and drawing drift apart.
     */
    private void drawSmallIcons(Graphics2D g2d) {

        int w = m_OverlayBufferedImage.getWidth();
        int dw = w - 32 - 4;

        int dy = 4;
        int d1 = 4;
        int d2 = d1 + 32 + dy;
        int d3 = d2 + 32 + dy;
        int d4 = d3 + 32 + dy;
        int d5 = d4 + 32 + dy;
        int d6 = d5 + 32 + dy;

        if (leftSelected_) {
            g2d.drawImage(ResImg3D.loadImage("i_skull_left_32_blackline_S.png"), dw, d1, null);
        } else {
            g2d.drawImage(ResImg3D.loadImage("i_skull_left_32_blackline_OnDark.png"), dw, d1, null);
        }

        if (frontSelected_) {
            g2d.drawImage(ResImg3D.loadImage("i_skull_front_32_blackline_S.png"), dw, d2, null);
        } else {
            g2d.drawImage(ResImg3D.loadImage("i_skull_front_32_blackline_OnDark.png"), dw, d2, null);
        }

        if (rightSelected_) {
            g2d.drawImage(ResImg3D.loadImage("i_skull_right_32_blackline_S.png"), dw, d3, null);
        } else {
            g2d.drawImage(ResImg3D.loadImage("i_skull_right_32_blackline_OnDark.png"), dw, d3, null);
        }
        if (upSelected_) {
            g2d.drawImage(ResImg3D.loadImage("i_skull_bottom_32_blackline_S.png"), dw, d4, null);
        } else {

            g2d.drawImage(ResImg3D.loadImage("i_skull_bottom_32_blackline_OnDark.png"), dw, d4, null);
        }

        if (snapshotSelected_) {
            g2d.drawImage(ResImg3D.loadImage("i_floating_camera_32_s.png"), dw, d5, null);
        } else {
            g2d.drawImage(ResImg3D.loadImage("i_floating_camera_32.png"), dw, d5, null);
        }

        // The sixth slot stays empty unless switching to voxel rendering is allowed, matching the
        // hit test.
        if (allowSwitchingToVoxelRendering_) {
            if (rendModeButtonSelected_) {
                g2d.drawImage(ResImg3D.loadImage("i_floating_mesh_outline_S.png"), dw, d6, null);
            } else {
                g2d.drawImage(ResImg3D.loadImage("i_floating_mesh_outline_OnDark.png"), dw, d6, null);
            }
        }
    }

    /**
     * Labels each landmark at its projected position, 4 pixels right and down. Landmarks without a
     * transformed position are skipped, and a null or empty list draws nothing. Only text is
     * drawn, with no point marker.
     */
    private boolean drawCephPoints(Graphics2D g2d, ArrayList<AnatomicLandmark> cephPoints) {
        boolean isOverlayImageEmpty = true;

        CephContainer cephContainer = m_UI.getCephContainer();

        if (cephPoints != null && cephPoints.size() > 0) {
            for (AnatomicLandmark landmark : cephPoints) {
                Point3d p3d_2 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(landmark, true, true);
                // getTransformedCoordinatesOfAnatomicLandmark may return null, for example when
                // the landmark has no position to show; such landmarks are skipped rather than
                // drawn at the origin.
                if (p3d_2 == null) {
                    continue;
                }

                Point2d p2d_2 = new Point2d();
                get3DPointTo2DPoint(p3d_2, p2d_2);

                String text = landmark.getName();
                String result = landmark.getCAnnotation().getMeasurementResult();
                // Shortens the name to the part between the first parentheses, for example "Nasion
                // (N)" becomes "N". A measurement result, when present, is appended as ": result".
                if (text.contains("(") && text.contains(")")) {
                    text = text.substring(text.indexOf("(") + 1, text.indexOf(")"));
                }
                if (!result.isEmpty()) {
                    text += ": " + result;
                }
                // Black text offset by one pixel, then coloured text on top, gives a drop shadow
                // that stays readable on light and dark surfaces.
                g2d.setColor(Color.BLACK);
                g2d.drawString("  " + text, (float) (p2d_2.x + 4.0 + 1.0), (float) (p2d_2.y + 4.0 + 1.0));
                g2d.setColor(landmark.getColor());
                g2d.drawString("  " + text, (float) (p2d_2.x + 4.0), (float) (p2d_2.y + 4.0));
            }
        }
        return isOverlayImageEmpty;
    }

    /**
     * Draws a red crosshair through the canvas centre. It then steps outward in mmUnit-pixel steps
     * counted by cnt, drawing dashed lines every minorGridSpace steps and solid labelled lines
     * every majorGridSpace steps.
     */
    private boolean drawGrid(Graphics2D g2d) {

        g2d.setColor(Color.RED);

        Font measFont = new Font("Arial", Font.PLAIN, 15);

        g2d.setFont(measFont);
        Stroke oldStroke = g2d.getStroke();
        int w = getWidth();
        int h = getHeight();

        int xPos = w / 2;
        int yPos = h / 2;

        // Pixel distance between steps. A pixel size of 0.1 gives a 10-pixel step, so with a minor
        // spacing of 25 the dashed lines are 250 pixels apart.
        double mmUnit = 1.0 / m_PixelSize;

        g2d.drawLine(0, yPos, w, yPos);
        g2d.drawLine(xPos, 0, xPos, h);

        int cnt = 0;
        int minorGridSpace = 25;
        int majorGridSpace = 50;

        Screen3D screen3D = getScreen3D();
        double sw = screen3D.getPhysicalScreenWidth();

        // Spacing shrinks on a narrow physical screen. A width of 80 gives 25 > 20, so spacing
        // becomes 10/20; a width of 50 also gives 10 > 8.33, so spacing becomes 5/10.
        if (minorGridSpace > sw / 4.0) {
            minorGridSpace = 10;
            majorGridSpace = 20;

            if (minorGridSpace > sw / 6.0) {
                minorGridSpace = 5;
                majorGridSpace = 10;
            }
        }

        // Vertical lines are drawn in mirrored pairs at xPos + x and xPos - x, so one loop covers
        // both halves of the width.
        for (double x = 0.0; x < (w / 2) + 1; x += mmUnit) {
            int intValPos = (int) x + xPos;
            int intValNeg = (int) -x + xPos;

            if (cnt % minorGridSpace == 0) {
                // The dash pattern is 10 pixels on and 10 off; the stroke is rebuilt each time
                // because a major line leaves the old solid stroke set.
                g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, new float[]{10f, 10f}, 0f));
                g2d.drawLine(intValPos, h, intValPos, 0);
                g2d.drawLine(intValNeg, h, intValNeg, 0);
                // Major lines are drawn again solid over the dashed ones and labelled ±cnt beside
                // the horizontal axis. cnt 0 is excluded so the centre line gets no label.
                if (cnt % majorGridSpace == 0 && cnt != 0) {

                    g2d.setStroke(oldStroke);
                    g2d.drawString("" + cnt + " mm", intValPos + 5, yPos - 5);
                    g2d.drawString("" + (-cnt) + " mm", intValNeg + 5, yPos - 5);

                    g2d.drawLine(intValPos, h, intValPos, 0);
                    g2d.drawLine(intValNeg, h, intValNeg, 0);
                }
            }

            cnt++;
        }

        // Here cnt counts down (0, -1, -2, …). Java's % still gives 0 for multiples such as -50 %
        // 25, so the same lines are selected. Labels below the centre show cnt's negative values
        // and those above show positive ones.
        cnt = 0;
        for (double y = 0.0; y < (h / 2); y += mmUnit) {
            int intValPos = (int) y + yPos;
            int intValNeg = (int) -y + yPos;
            if (cnt % minorGridSpace == 0) {
                g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, new float[]{10f, 10f}, 0f));
                g2d.drawLine(0, intValPos, w, intValPos);
                g2d.drawLine(0, intValNeg, w, intValNeg);
                if (cnt % majorGridSpace == 0 && cnt != 0) {
                    g2d.setStroke(oldStroke);
                    g2d.drawString("" + cnt + " mm", xPos + 5, intValPos - 5);
                    g2d.drawString("" + (-cnt) + " mm", xPos + 5, intValNeg - 5);

                    g2d.drawLine(0, intValPos, w, intValPos);
                    g2d.drawLine(0, intValNeg, w, intValNeg);
                }
            }
            cnt--;
        }

        g2d.setStroke(oldStroke);
        return true;
    }

    /**
     * Labels the ceph-analysis distances and angles at each model's text position. Nothing is
     * drawn when the container returns null or an empty map.
     */
    private void drawCephAnalysisMeasurements(Graphics2D g2d) {

        HashMap<Integer, CephAnalysisMeasurementModel> cephAnalysisMeasModels = m_UI.getCephContainer().getCephAnalysisMeasurementModels();

        if (cephAnalysisMeasModels == null || cephAnalysisMeasModels.isEmpty()) {
            return;
        }

        for (Integer key : cephAnalysisMeasModels.keySet()) {
            CephAnalysisMeasurementModel m = cephAnalysisMeasModels.get(key);

            // Transversal measurements are skipped here regardless of their type or validity.
            if (m.isRealTransversalMeasurement()) {
                continue;
            }

            // Only valid distance and angle models are labelled; any other type or an invalid
            // model draws nothing.
            if (m.isValid() && (m.getType() == CephAnalysisPerrotti.TYPE_DISTANCE
                    || m.getType() == CephAnalysisPerrotti.TYPE_ANGLE)) {

                String text = m.getName();
                // Rounds to one decimal before formatting, for example 12.345 becomes 12.3, so the
                // label uses the rounded value whatever FORMAT allows.
                String result = CephAnalysisRowPanel.FORMAT.format(Precision.round(m.getValue(), 1));
                if (text.contains("(") && text.contains(")")) {
                    text = text.substring(text.indexOf("(") + 1, text.indexOf(")"));
                }
                if (!result.isEmpty()) {
                    text += ": " + result;
                }

                Point3d center = m.getTextPosition();
                Point2d p2d = new Point2d();
                get3DPointTo2DPoint(center, p2d);
                
                // Distances are green with a " mm" suffix and angles red with a " °" suffix, each
                // over a one-pixel black shadow.
                Color color = CephAnalysis.COLOR_GREEN;

                if (m.getType() == CephAnalysis.TYPE_ANGLE) {
                    color = CephAnalysis.COLOR_RED;
                }

                if (m.getType() == CephAnalysis.TYPE_ANGLE) {
                    g2d.setColor(Color.BLACK);
                    g2d.drawString("  " + text + " °", (int) (p2d.x + 1), (int) (p2d.y + 1));
                    g2d.setColor(color);
                    g2d.drawString("  " + text + " °", (int) p2d.x, (int) p2d.y);
                } else {
                    g2d.setColor(Color.BLACK);
                    g2d.drawString("  " + text + " mm", (int) (p2d.x + 1), (int) (p2d.y + 1));
                    g2d.setColor(color);
                    g2d.drawString("  " + text + " mm", (int) p2d.x, (int) p2d.y);
                }
            }
        }
    }
    
    /**
     * Handles dental landmarks only. In the open dental view it draws a line between each
     * landmark's two positions, with dots at both ends and the length. In other views it draws
     * only the second position's dot and the name. The return value is always the initial true.
     */
    private boolean drawDentalMeasurements(Graphics2D g2d) {
        boolean isOverlayImageEmpty = true;

        CephContainer cephContainer = m_UI.getCephContainer();

        ArrayList<AnatomicLandmark> allPoints = m_UI.getAnatomicalLandmarks(m_UI.getSurgeryContainer().m_ActionController.getCurrentLandmarkConfiguration());

        if (allPoints != null && allPoints.size() > 0) {
            for (AnatomicLandmark landmark : allPoints) {

                if (!m_UI.isDentalLandmark(landmark)) {
                    continue;
                }

                DecimalFormat lengthFormat = new DecimalFormat("##.#");
                // Each landmark yields two positions, differing only in the last flag. p3d_1 is
                // the line's start and p3d_2 is the dot that also carries the label.
                Point3d p3d_1 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(landmark, true, false);
                Point3d p3d_2 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark(landmark, true, true);

                // In the open view the points are moved with the same jaw transform as the
                // displayed models. Landmarks of the upper segment use the upper transform; all
                // others, and upper ones when that transform is null, use the lower transform if
                // it is set.
                if (m_UI.getCurrentView() == RendererPanelRT.SHOW_DENTAL_MODELS_OPEN && p3d_1 != null && p3d_2 != null) {
                    // segment 2 is the upper jaw
                    boolean belongsToUpper = cephContainer.checkIfAnatomicLandmarkBelongsToSpecificSegment(landmark, cephContainer.getSpecificSegment(2));

                    if (belongsToUpper && m_UI.getUpperDentalTransform() != null) {
                        m_UI.getUpperDentalTransform().transform(p3d_1);
                        m_UI.getUpperDentalTransform().transform(p3d_2);
                    } else if (m_UI.getLowerDentalTransform() != null) {
                        m_UI.getLowerDentalTransform().transform(p3d_1);
                        m_UI.getLowerDentalTransform().transform(p3d_2);
                    }
                }

                if (p3d_1 != null && p3d_2 != null) {

                    // The length is measured after the jaw transform, between the same points that
                    // are drawn.
                    double length = p3d_2.distance(p3d_1);

                    Point2d p2d_1 = new Point2d();
                    get3DPointTo2DPoint(p3d_1, p2d_1);

                    Point2d p2d_2 = new Point2d();
                    get3DPointTo2DPoint(p3d_2, p2d_2);

                    Ellipse2D ellipse = new Ellipse2D.Double();

                    // Only the open view draws the connecting line and the first dot; the closed
                    // view shows just the second dot and the name.
                    if (m_UI.getCurrentView() == RendererPanelRT.SHOW_DENTAL_MODELS_OPEN) {

                        GeneralPath gp = new GeneralPath();
                        gp.moveTo(p2d_1.x, p2d_1.y);
                        gp.lineTo(p2d_2.x, p2d_2.y);
                        g2d.setColor(landmark.getColor());
                        g2d.draw(gp);

                        ellipse.setFrame(p2d_1.x - 3.5, p2d_1.y - 3.5, 7, 7);
                        g2d.setColor(landmark.getColor());
                        g2d.fill(ellipse);
                        g2d.setColor(Color.BLACK);
                        g2d.draw(ellipse);
                    }

                    ellipse.setFrame(p2d_2.x - 3.5, p2d_2.y - 3.5, 7, 7);
                    g2d.setColor(landmark.getColor());
                    g2d.fill(ellipse);
                    g2d.setColor(Color.BLACK);
                    g2d.draw(ellipse);

                    g2d.setColor(Color.BLACK);
                    String text = landmark.getName();

                    // The two leading spaces are added only when the name is shortened; an
                    // unshortened name starts right at the offset.
                    if (text.contains("(") && text.contains(")")) {
                        text = "  " + text.substring(text.indexOf("(") + 1, text.indexOf(")"));
                    }

                    // "##.#" keeps at most one decimal using half-even rounding, so 3.25 gives
                    // "3.2 mm" and 12.0 gives "12 mm".
                    if (m_UI.getCurrentView() == RendererPanelRT.SHOW_DENTAL_MODELS_OPEN) {
                        text += ": " + lengthFormat.format(length) + " mm";
                    }

                    // Same one-pixel black shadow as the other labels, placed 4 pixels right and
                    // down from the second dot.
                    g2d.drawString(text, (float) (p2d_2.x + 4.0 + 1.0), (float) (p2d_2.y + 4.0 + 1.0));
                    g2d.setColor(landmark.getColor());
                    g2d.drawString(text, (float) (p2d_2.x + 4.0), (float) (p2d_2.y + 4.0));
                }
            }
        }
        return isOverlayImageEmpty;
    }

    /**
     * Drops only the points of the measurement in progress; completed measurements stay.
     */
    public void resetCurrentMeasurement() {
        currentMeasurement_ = null;
    }

    /**
     * Clears both lists and the measurement in progress, so the next repaint shows no user
     * measurements.
     */
    public void resetMeasurements() {
        currentMeasurement_ = null;
        lengthMeasurements_.clear();
        lengthMeasurements_ = new ArrayList<Point3d[]>();
        angleMeasurements_.clear();
        angleMeasurements_ = new ArrayList<Point3d[]>();
    }

    /**
     * Left clicks only. An icon under the pointer acts on the view or camera; otherwise the click
     * becomes a landmark, a measurement point or a screw action, depending on the mode.
     */
    @Override
    public void mouseClicked(MouseEvent me) {
        if (SwingUtilities.isLeftMouseButton(me)) {

            // The hover flags come from the last mouseMoved. While any is set, no picking happens,
            // so clicking an icon never adds a point to the scene.
            boolean overlayIconHit = leftSelected_ || frontSelected_ || rightSelected_ || upSelected_ || snapshotSelected_ || rendModeButtonSelected_;

            int w = m_OverlayBufferedImage.getWidth();

            // Each pair is passed to setCameraRotation: left (90, -90), front (0, -90), right
            // (-90, -90) and the "up" icon (0, -180).
            if (m_UI.getCurrentView() == RendererPanelRT.SHOW_SURFACE_SEGMENTS) {
                if (leftSelected_) {
                    m_UI.setCameraRotation(90.0, -90.0);
                }
                if (frontSelected_) {
                    m_UI.setCameraRotation(0.0, -90.0);
                }
                if (rightSelected_) {
                    m_UI.setCameraRotation(-90.0, -90.0);
                }
                if (upSelected_) {
                    m_UI.setCameraRotation(0.0, -180.0);
                }

                if (snapshotSelected_) {
                    fireModeChangeEvent(70, true);
                }

                if (allowSwitchingToVoxelRendering_) {
                    if (rendModeButtonSelected_) {

                        m_UI.changeRenderingPanel();
                    }
                }
            } else {

                // Dental-view icons are hit-tested here rather than on hover. They are 32-pixel
                // squares from x = w - 50 to w - 18, for example 750 to 782 when w = 800, with
                // rows at y 20–52 (closed), 70–102 (open) and 120–152 (snapshot).
                if ((me.getX() >= w - 50 && (me.getX() <= w - 50 + 32))) {
                    if (me.getY() >= 20 && me.getY() <= 52) {
                        m_UI.setDentalModelClosed();
                    } else if (me.getY() >= 70 && me.getY() <= 102) {
                        m_UI.setDentalModelOpen();
                    } else if (me.getY() >= 120 && me.getY() <= 152) {
                        snapshotSelected_ = true;
                    }
                }
            }

            // In both dental views a snapshot click sets the flag above and then fires the same
            // event as the surface view's snapshot icon; mouseMoved clears the flag again.
            if (m_UI.getCurrentView() == RendererPanelRT.SHOW_DENTAL_MODELS_CLOSED
                    || m_UI.getCurrentView() == RendererPanelRT.SHOW_DENTAL_MODELS_OPEN) {

                if (snapshotSelected_) {
                    fireModeChangeEvent(70, true);
                }
            }

            // Skipped when a surface-view icon was hovered. Dental-view icons do not set hover
            // flags, so a click on one of them still reaches picking.
            if (!overlayIconHit) {

                AnatomicLandmark addedLandmark = null;

                // pickAllSorted orders hits by distance, so index 0 is the surface nearest the
                // viewer.
                if (m_GUIMode == GUIMode.MEASURE) {
                    // get the nearest point
                    m_PickCanvas.setShapeLocation(me);
                    PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();

                    if (pickInfos != null && pickInfos.length > 0) {

                        Node node = pickInfos[0].getNode();
                        if (node != null) {
                            Transform3D tfx = new Transform3D();
                            node.getLocalToVworld(tfx);
                            Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
                            // The intersection point is in the node's local coordinates; the
                            // local-to-world transform moves it into the world frame used by
                            // landmarks and measurements.
                            tfx.transform(intersectionPoint);
                            addedLandmark = m_UI.addAnatomicalLandmark(intersectionPoint, node);
                        }
                    }
                }

                // A measurement point is added only when this click did not already create a
                // landmark, so one click never does both.
                if (m_UI.isLengthMeasuringMode() || m_UI.isAngleMeasuringMode()) {

                    if (addedLandmark == null) {
                        m_PickCanvas.setShapeLocation(me);
                        PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();

                        if (pickInfos != null && pickInfos.length > 0) {
                            Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
                            Node node = pickInfos[0].getNode();
                            if (node != null) {
                                Transform3D tfx = new Transform3D();
                                node.getLocalToVworld(tfx);

                                tfx.transform(intersectionPoint);

                                // The array is sized by mode on the first click. If both modes
                                // report true, the angle array wins because it is assigned last.
                                if (currentMeasurement_ == null) {
                                    if (m_UI.isLengthMeasuringMode()) {
                                        currentMeasurement_ = new Point3d[2];
                                    }
                                    if (m_UI.isAngleMeasuringMode()) {
                                        currentMeasurement_ = new Point3d[3];
                                    }
                                }
                                // Fills the first empty slot, so clicks one, two and three land in
                                // slots 0, 1 and 2.
                                for (int i = 0; i < currentMeasurement_.length; i++) {
                                    if (currentMeasurement_[i] == null) {
                                        currentMeasurement_[i] = new Point3d(intersectionPoint);
                                        break;
                                    }
                                }
                                // all coordinates of all points must be non-null
                                boolean ready = true;
                                for (Point3d p : currentMeasurement_) {
                                    if (p == null) {
                                        ready = false;
                                    }
                                }

                                // Once every slot is filled, copies are stored and the current
                                // array is dropped, so the next click starts a new measurement.
                                if (ready) {

                                    if (currentMeasurement_.length == 2) {
                                        Point3d[] meas = new Point3d[2];
                                        meas[0] = new Point3d(currentMeasurement_[0]);
                                        meas[1] = new Point3d(currentMeasurement_[1]);

                                        lengthMeasurements_.add(meas);
                                    }

                                    if (currentMeasurement_.length == 3) {
                                        Point3d[] meas = new Point3d[3];
                                        meas[0] = new Point3d(currentMeasurement_[0]);
                                        meas[1] = new Point3d(currentMeasurement_[1]);
                                        meas[2] = new Point3d(currentMeasurement_[2]);

                                        angleMeasurements_.add(meas);
                                    }
                                    //Reset the current measurement
                                    currentMeasurement_ = null;
                                }
                            }
                            // The panel is refreshed after every hit, whether or not the
                            // measurement is complete.
                            m_UI.updatePanel();
                        }
                    }
                } else if (m_GUIMode == GUIMode.ADD_SCREW) {

                    // Reached only when neither measuring mode is active, since this is the else
                    // of that test. Alt-click places a screw at the nearest picked surface point,
                    // in world coordinates.
                    if (me.isAltDown()) {
                        m_PickCanvas.setShapeLocation(me);
                        PickInfo pickInfo = m_PickCanvas.pickClosest();
                        if (pickInfo != null) {
                            Node node = pickInfo.getNode();
                            if (node != null) {
                                Transform3D tfx = new Transform3D();
                                node.getLocalToVworld(tfx);
                                Point3d intersectionPoint = pickInfo.getClosestIntersectionPoint();
                                tfx.transform(intersectionPoint);
                                m_UI.addProModelScrew(intersectionPoint, node);
                            }
                        }
                    } else {

                        // A plain click tests the eye ray against each implant overlay's bounding
                        // box; the nearest box wins.
                        PickRay pickRay = createPickRay(this, me.getX(), me.getY());
                        Point3d eyepos = new Point3d();
                        Vector3d ray = new Vector3d();
                        pickRay.get(eyepos, ray);

                        double dMinDist = Double.MAX_VALUE;
                        double curDist = 0.0;
                        ImplantModel closestImplant = null;

                        ImplantPlanModel implantPlanModel = m_UI.getSurgeryContainer().m_ImplantPlanModel;
                        HashMap<Integer, ImplantModel> implants = implantPlanModel.getProModelImplantModels();

                        for (Integer key : implants.keySet()) {
                            ControlledOverlay3D overlay = implants.get(key).getControlledOverlaySurgery();
                            curDist = overlay.isBoundingBoxPicked(eyepos, ray);
                            // A negative return is treated as a miss, and ties keep the implant
                            // found first.
                            if (curDist >= 0.0 && curDist < dMinDist) {
                                dMinDist = curDist;
                                closestImplant = implants.get(key);
                            }
                        }
                        if (closestImplant != null) {

                            // Clicking the current implant again deactivates it, while any other
                            // activates; screw colours are refreshed in both cases.
                            if (implantPlanModel.getCurrentImplant() != null && closestImplant.getId() == implantPlanModel.getCurrentId()) {
                                implantPlanModel.deActivateObject();
                            } else {

                                implantPlanModel.activateOverlay(closestImplant.getId(), OverlayModel.OverlayType.IMPLANT);
                            }
                            implantPlanModel.updateColorsOfProModelScrews();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent me) {
    }

    @Override
    public void mouseExited(MouseEvent me) {
    }

    /**
     * Recomputes hover state from scratch on every move. The flags are cleared first, so at most
     * one icon stays highlighted and leaving the column clears them all.
     */
    @Override
    public void mouseMoved(MouseEvent me) {

        leftSelected_ = false;
        frontSelected_ = false;
        rightSelected_ = false;
        upSelected_ = false;
        snapshotSelected_ = false;
        rendModeButtonSelected_ = false;

        // check if pointer is near to a control point in a cutting plane
        if (m_GUIMode == GUIMode.CUTTING_PLANE_SELECTION_MODE || m_GUIMode == GUIMode.MEASURE) {
            PickRay pickRay = createPickRay(this, me.getX(), me.getY());
            Point3d eyepos = new Point3d();
            Vector3d ray = new Vector3d();
            pickRay.get(eyepos, ray);

            // Refreshed on every move in these modes, so a later drag only moves a point that was
            // under the pointer when the move ended.
            pickedPoint_ = null;
            pickedPoint_ = m_UI.getPickedPlanePoint(eyepos, ray, me.isAltDown());
        }

        // In the surface view the small-icon column is hit-tested here; other views hit-test their
        // icons on click.
        if (m_UI.getCurrentView() == RendererPanelRT.SHOW_SURFACE_SEGMENTS) {

            bigIconMode_ = false;

            if (bigIconMode_) {
                selectDirectionInBigIconMode(me);
            } else {
                selectDirectionInSmallIconMode(me);
            }
        }

        // In the dental views the snapshot flag is cleared on every move, so it only counts for
        // the click that set it.
        if (m_UI.getCurrentView() == RendererPanelRT.SHOW_DENTAL_MODELS_CLOSED
                || m_UI.getCurrentView() == RendererPanelRT.SHOW_DENTAL_MODELS_OPEN) {
            snapshotSelected_ = false;

        }
    }

    /**
     * Uses the geometry of drawSmallIcons with inclusive bounds. For w = 800 the column is x
     * 764–796, and y 4–36 is "left" and 40–72 is "front". The 3-pixel gaps between rows select
     * nothing, and the view repaints only while the pointer is in the column.
     */
    private void selectDirectionInSmallIconMode(MouseEvent me) {
        int w = m_OverlayBufferedImage.getWidth();

        int dw = w - 32 - 4;

        int dy = 4;
        int d1 = 4;
        int d2 = d1 + 32 + dy;
        int d3 = d2 + 32 + dy;
        int d4 = d3 + 32 + dy;
        int d5 = d4 + 32 + dy;
        int d6 = d5 + 32 + dy;

        // The sixth row sets its flag only when voxel switching is allowed, so the hidden button
        // cannot be triggered.
        if (me.getX() >= dw && me.getX() <= w - 4) {
            if (me.getY() >= d1 && me.getY() <= d1 + 32) {
                leftSelected_ = true;
            } else if (me.getY() >= d2 && me.getY() <= d2 + 32) {
                frontSelected_ = true;
            } else if (me.getY() >= d3 && me.getY() <= d3 + 32) {
                rightSelected_ = true;
            } else if (me.getY() >= d4 && me.getY() <= d4 + 32) {
                upSelected_ = true;
            } else if (me.getY() >= d5 && me.getY() <= d5 + 32) {
                snapshotSelected_ = true;
            } else if (me.getY() >= d6 && me.getY() <= d6 + 32) {
                if (allowSwitchingToVoxelRendering_) {
                    rendModeButtonSelected_ = true;
                }
            }

            getView().repaint();
        }
    }

    /**
     * Big-icon version of the small-icon hit test, using 64-pixel rows and 8-pixel gaps and only
     * the four direction icons.
     */
    private void selectDirectionInBigIconMode(MouseEvent me) {
        int w = m_OverlayBufferedImage.getWidth();

        int dw = w - 64 - 4;

        int dy = 8;
        int d1 = 4;
        int d2 = d1 + 64 + dy;
        int d3 = d2 + 64 + dy;
        int d4 = d3 + 64 + dy;

        if (me.getX() >= dw && me.getX() <= w - 4) {
            if (me.getY() >= d1 && me.getY() <= d1 + 64) {
                leftSelected_ = true;
            } else if (me.getY() >= d2 && me.getY() <= d2 + 64) {
                frontSelected_ = true;
            } else if (me.getY() >= d3 && me.getY() <= d3 + 64) {
                rightSelected_ = true;
            } else if (me.getY() >= d4 && me.getY() <= d4 + 64) {
                upSelected_ = true;
            }

            getView().repaint();
        }
    }

    /**
     * Forwards a pick to the control point under the pointer, found by the last mouseMoved. It
     * returns whether one existed, so the caller knows if the press hit a plane point.
     */
    public boolean changePickedPointPair(boolean altDown) {
        if (pickedPoint_ != null) {
            pickedPoint_.pointPicked(true, altDown);
            return true;
        }
        return false;
    }

    /**
     * Stores the press position as the drag anchor and the eye position as the starting point for
     * screw rotation.
     */
    @Override
    public void mousePressed(MouseEvent me) {

        setCursor(Cursor.getDefaultCursor());
        PickRay pickRay = createPickRay(this, me.getX(), me.getY());
        Point3d eyepos = new Point3d();
        Vector3d ray = new Vector3d();
        pickRay.get(eyepos, ray);

        m_PrevEyepos = eyepos;

        m_Anchor.x = me.getX();
        m_Anchor.y = me.getY();
    }

    /**
     * Four cases: pan/tilt rotation, screw rotation, camera translation, and control-point
     * dragging. Each step uses the delta from the anchor, which is reset to the current position
     * after every event.
     */
    @Override
    public void mouseDragged(MouseEvent me) {

        setCursor(HAND_CURSOR);
        int x = me.getX();
        int y = me.getY();

        // The delta since the previous event, cast to short.
        int dx = (short) (x - m_Anchor.x);
        int dy = (short) (y - m_Anchor.y);

        // Pan/tilt rotation happens without Alt, either for a plain left drag in VIEW mode or for
        // a plain right drag in any mode.
        if ((!me.isAltDown())
                && ((SwingUtilities.isLeftMouseButton(me) && !SwingUtilities.isRightMouseButton(me) && this.m_GUIMode == GUIMode.VIEW)
                || (!SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me)))) {
            // A 10-pixel move right and 4 down subtracts 7.5 from m_Pan and adds 3 to m_Tilt.
            m_Pan -= 0.75 * dx;
            m_Tilt += 0.75 * dy;
            // Add incremental rotations to Pan and Tilt transforms
            updateView();
        } else if ((me.isAltDown() && SwingUtilities.isRightMouseButton(me)) || SwingUtilities.isMiddleMouseButton(me)) {
            // rotate the selected screw, otherwise translate the view

            ControlledOverlay3D selectedImplant = null;
            Vector<ControlledOverlay3D> implantScrews = m_UI.getSurgeryImplantScrews();

            // Only Alt + right drag looks for a selected screw; if several are selected, the last
            // one in the vector is used.
            if (implantScrews != null && implantScrews.size() > 0 && me.isAltDown()) {
                if (SwingUtilities.isRightMouseButton(me)) {
                    for (ControlledOverlay3D implant : implantScrews) {
                        if (implant != null && implant.isSelected()) {
                            selectedImplant = implant;
                        }
                    }
                }
            }

            // Screw rotation needs ADD_SCREW mode as well; in any other mode Alt + right drag
            // translates the view instead.
            if (m_GUIMode == GUIMode.ADD_SCREW && selectedImplant != null && me.isAltDown() && SwingUtilities.isRightMouseButton(me)) {
                PickRay pickRay = createPickRay(this, x, y);  // get eyepos and ray direction for picking
                Point3d eyepos = new Point3d();
                Vector3d ray = new Vector3d();

                pickRay.get(eyepos, ray);

                double pixRes = 1.0;
                if (m_ProjectionMode == ProjectionMode.PARALLEL) {
                    double width = getScreen3D().getPhysicalScreenWidth();
                    Dimension dc = getSize();
                    pixRes = width / dc.getWidth();
                }

                selectedImplant.rotateSurgeryScrew(eyepos, m_PrevEyepos, ray);
                m_PrevEyepos = eyepos;
                return;

            } else {

                // Moves the camera in its own frame by (-dx/5, dy/5). A 10-pixel drag right shifts
                // it 2 units left, and the centre of interest follows at m_EyePos along the
                // camera's -Z.
                Transform3D CinW = getCameraInWorldTfx();  // Internal function to get camera transformation
                Transform3D translate = new Transform3D();
                translate.setTranslation(new Vector3d(-dx / 5.0, dy / 5.0, 0.0));
                Transform3D newCinW = new Transform3D();
                newCinW.mul(CinW, translate);
                Transform3D COIinC = new Transform3D();    // translate COI by -m_EyePos units in
                // positive Z direction
                COIinC.setTranslation(new Vector3d(0.0, 0.0, -m_EyePos));
                Transform3D newCOIinW = new Transform3D();
                newCOIinW.mul(newCinW, COIinC);
                newCOIinW.get(m_COIVector);
                m_X = m_COIVector.x;
                m_Y = m_COIVector.y;
                m_Z = m_COIVector.z;
                updateView();
            }
        } else if (SwingUtilities.isLeftMouseButton(me)) {

            // Both the current pixel and the anchor are mapped through the image plate into world
            // space. Their difference is the step since the last event, which is added to the
            // picked control point.
            if (m_GUIMode == GUIMode.CUTTING_PLANE_SELECTION_MODE || m_GUIMode == GUIMode.MEASURE) {
                if (pickedPoint_ != null) {

                    Point3d p = new Point3d();
                    Point3d anchor = new Point3d();

                    getPixelLocationInImagePlate(x, y, p);  // Linear plate location of x,y
                    getPixelLocationInImagePlate(m_Anchor.x, m_Anchor.y, anchor);
                    Transform3D imagePlateToWorld = new Transform3D();
                    getImagePlateToVworld(imagePlateToWorld);   // Linear transformation from the plate to vworld coordinates
                    imagePlateToWorld.transform(p);       // p is now in world coordinates
                    imagePlateToWorld.transform(anchor);    // anchor is now in world coordinates
                    pickedPoint_.updateTranslationVector(new Vector3d(p.x - anchor.x, p.y - anchor.y, p.z - anchor.z));
                }
            } else {
                // Left drags in other modes only track the anchor, so a later drag does not jump.
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();
                return;
            }
        }

        // Resetting the anchor makes every delta incremental rather than measured from the press.
        m_Anchor.x = me.getX();
        m_Anchor.y = me.getY();
    }

    /**
     * With Alt held the zoom is skipped, but updateView still runs.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent mwe) {
        int clicks = mwe.getWheelRotation();

        if (mwe.isAltDown() == true) {
        } else {    // zoom only if ALT is not down
            if (m_ProjectionMode.equals(ProjectionMode.PARALLEL)) {
                // For three clicks the scale is 1.03: the physical screen grows 3% and so does the
                // pixel size. For example, 0.3 across 1000 pixels becomes 0.309, or 0.000309 per
                // pixel.
                double scale = 1.0 + 0.01 * clicks;    // scale 1% per wheel click

                Screen3D screen3D = getScreen3D();
                double width = screen3D.getPhysicalScreenWidth();
                double height = screen3D.getPhysicalScreenHeight();
                Dimension dc = getSize();
                Dimension dScreen = screen3D.getSize();
                screen3D.setPhysicalScreenWidth(scale * width);
                screen3D.setPhysicalScreenHeight(scale * height);
                m_PixelSize = scale * width / dc.getWidth();    // physical size of one pixel
                m_Zoom = m_PixelSize;
            } else {   // Perspective case
                // Each wheel click moves the eye distance by 15 with Ctrl held and by 5 without;
                // positive rotation increases m_EyePos.
                if (mwe.isControlDown()) // faster zoom with control key down
                {
                    m_EyePos += 15 * clicks;
                } else {
                    m_EyePos += 5 * clicks;
                }
            }
        }

        updateView();
    }

    /**
     * An "on" event with ID 97, 98, 110 or 102 selects MEASURE, MOVE, CUTTING_PLANE_SELECTION_MODE
     * or ADD_SCREW. An "on" event with another ID leaves the mode unchanged, and any "off" event
     * returns to VIEW whatever its ID.
     */
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        int id = event.getID();
        boolean on = event.on();
        if (on) {
            if (id == 97) {
                m_GUIMode = GUIMode.MEASURE;
            }
            if (id == 98) {
                m_GUIMode = GUIMode.MOVE;
            }
            if (id == 110) {
                m_GUIMode = GUIMode.CUTTING_PLANE_SELECTION_MODE;
            }
            if (id == 102) {
                m_GUIMode = GUIMode.ADD_SCREW;
            }
        } else {
            m_GUIMode = GUIMode.VIEW;
        }
    }

    public RxCanvas3D.GUIMode getCurrentGUIMode() {
        return m_GUIMode;
    }

    public void setCurrentGUIMode(RxCanvas3D.GUIMode mode) {
        m_GUIMode = mode;
    }

    /**
     * Draws every stored measurement and the one in progress as red polylines of projected points,
     * with white dots outlined in grey. Lengths are labelled at the midpoint of their projected
     * ends and angles at the vertex.
     */
    private void drawMeasurements(Graphics2D g2d) {

        ArrayList<Point3d[]> measurements = new ArrayList<Point3d[]>();
        measurements.addAll(angleMeasurements_);
        measurements.addAll(lengthMeasurements_);
        // The measurement in progress is added even when null; the loop skips it, and a partial
        // one is drawn with only its filled points.
        measurements.add(currentMeasurement_);

        if (measurements.size() > 0) {

            for (Point3d[] meas : measurements) {

                if (meas == null) {
                    continue;
                }

                boolean first = true;

                GeneralPath gp = new GeneralPath();

                // Points are joined in slot order, so an angle draws p0–p1–p2 with the vertex in
                // the middle.
                for (Point3d p : meas) {
                    if (p != null) {
                        Point3d p3d = new Point3d(p);
                        Point2d p2d = new Point2d();
                        get3DPointTo2DPoint(p3d, p2d);

                        if (first) {
                            gp.moveTo(p2d.x, p2d.y);
                            first = false;
                        } else {
                            gp.lineTo(p2d.x, p2d.y);
                        }

                        g2d.setColor(Color.RED);

                        g2d.draw(gp);
                    }
                }

                // Dots are drawn after the whole line so they sit on top of it.
                for (Point3d p : meas) {

                    if (p != null) {

                        Rectangle2D.Double rect = new Rectangle2D.Double();

                        Point3d p3d = new Point3d(p);
                        Point2d p2d = new Point2d();
                        get3DPointTo2DPoint(p3d, p2d);

                        Ellipse2D ellipse = new Ellipse2D.Double();

                        ellipse.setFrame(p2d.x - 3.5, p2d.y - 3.5, 7, 7);
                        g2d.setColor(Color.WHITE);
                        g2d.fill(ellipse);
                        g2d.setColor(Color.GRAY);
                        g2d.draw(ellipse);

                    }

                }
            }
        }

        // Only completed measurements get text labels; the one in progress shows lines and dots
        // only.
        if (lengthMeasurements_ != null && lengthMeasurements_.size() > 0) {
            for (Point3d[] meas : lengthMeasurements_) {
                Point3d p3d_1 = meas[0];
                Point3d p3d_2 = meas[1];
                if (p3d_1 != null && p3d_2 != null) {
                    Point2d p2d_1 = new Point2d();
                    get3DPointTo2DPoint(p3d_1, p2d_1);

                    Point2d p2d_2 = new Point2d();
                    get3DPointTo2DPoint(p3d_2, p2d_2);

                    String length = this.getDistanceAsString(p3d_1, p3d_2);
                    g2d.setColor(Color.BLACK);
                    g2d.drawString(length, (float) ((p2d_1.x + p2d_2.x) / 2.0 + 4.0f) + 1.0f, (float) ((p2d_1.y + p2d_2.y) / 2.0 + 4.0f) + 1.0f);
                    g2d.setColor(Color.WHITE);

                    g2d.drawString(length, (float) ((p2d_1.x + p2d_2.x) / 2.0 + 4.0f), (float) ((p2d_1.y + p2d_2.y) / 2.0 + 4.0f));
                }
            }
        }

        // The label is placed 4 pixels right and down from the projected vertex, over a one-pixel
        // black shadow.
        if (angleMeasurements_ != null && angleMeasurements_.size() > 0) {
            for (Point3d[] meas : angleMeasurements_) {
                Point3d p3d_1 = meas[0];
                Point3d p3d_2 = meas[1];
                Point3d p3d_3 = meas[2];
                if (p3d_1 != null && p3d_2 != null && p3d_3 != null) {
                    Point2d p2d = new Point2d();
                    get3DPointTo2DPoint(p3d_2, p2d);

                    g2d.setColor(Color.BLACK);
                    String angle = this.getAngleAsString(p3d_1, p3d_2, p3d_3);
                    g2d.drawString(angle, (float) (p2d.x + 4.0f) + 1.0f, (float) (p2d.y + 4.0f) + 1.0f);
                    g2d.setColor(Color.WHITE);

                    g2d.drawString(angle, (float) (p2d.x + 4.0f), (float) (p2d.y + 4.0f));
                }
            }
        }
    }

    /**
     * The angle at vertex p2 between the directions to p1 and p3, in degrees. p1 (1,0,0), p2 at
     * the origin and p3 (0,1,0) give "90 °".
     */
    public String getAngleAsString(Point3d p1, Point3d p2, Point3d p3) {
        DecimalFormat angleFormat = new DecimalFormat("##.# °");

        Vector3d v1 = new Vector3d(p1);
        v1.sub(p2);

        Vector3d v2 = new Vector3d(p3);
        v2.sub(p2);

        // Vector3d.angle returns radians between 0 and π, so the result is never above 180
        // degrees.
        double angle = v1.angle(v2);
        angle = Math.toDegrees(angle);

        String value = angleFormat.format(angle);

        return value;
    }

    /**
     * The straight 3D distance, formatted with at most one decimal. (0,0,0) to (3,4,0) gives "5
     * mm".
     */
    public String getDistanceAsString(Point3d p1, Point3d p2) {
        DecimalFormat distanceFormat = new DecimalFormat("##.# mm");
        double dist = p1.distance(p2);

        String value = distanceFormat.format(dist);

        return value;
    }

}
