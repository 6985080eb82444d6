/*
 * Handles mouse release on a ray-traced volume view and turns it into changes of view state. On
 * release the listener finishes any gimbal rotation, handles jaw segmentation cleaning and splint
 * point picking, then sets m_NeedToTrace and m_NeedToUpdateJava3D, which decide what the next
 * repaint does. A click without a drag is mapped from panel pixels into the ray tracer's hit
 * buffer, which holds three doubles per pixel, to move m_COI, place volume-import or STL-import
 * markers, or add a measurement landmark. Marker placement keeps backup lists so that a marker
 * placed again can be reverted first.
 */
package torrotor.renderer;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.BitSet;
import java.util.LinkedList;
import javax.media.j3d.Transform3D;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;
import torrotor.compare.ImportCompareVolumeDialog;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.segmentation.JawSegmentationController;
import torrotor.surgery.SplintControlPoint;
import torrotor.tools.RotationTool3D;
import torrotor.ui.STLImportDialog;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;

/**
 * Panel that shows the ray-traced image and receives segment change notifications; its mouse
 * listener reads and writes the public flags below, so other code that changes them takes part in
 * the same release logic.
 */
public class RayTracingPanel extends JPanel implements ISegmentChangeListener {

    CubeRenderer m_CubeRenderer;

    private RendererPanelRT m_RenderingPanel = null;

    private RayTracer m_RayTracer;

    private RayTracerData m_Data = null;

    private String m_InstanceId;

    public boolean m_IsSuperimpose = false;

    public boolean m_UseCBoneSegments = false;

    public boolean m_FastRendering = false;

    public boolean m_DoPreview = true;

    /**
     * The release handler treats value 2 specially: it clears m_NeedToTrace and returns before any
     * click handling.
     */
    public int m_LightMode = 0;

    /**
     * Set on release when the mouse was dragged or wheeled with preview on, and after a successful
     * hit-buffer lookup on click; cleared on a plain click.
     */
    public boolean m_NeedToTrace = false;

    public boolean m_NeedToUpdateJava3D = true;

    /**
     * Moved on a right click that hits the volume, holding the hit position relative to the
     * m_XLimit, m_YLimit and m_ZLimit offsets of the data; a shift right click that misses resets
     * x, y and z to zero.
     */
    public Vector4d m_COI;

    /**
     * Panel size in pixels; the click handler divides the buffer size by these to map mouse
     * positions into the hit buffer, and returns early when either is zero.
     */
    protected int trueWidth;

    protected int trueHeight;

    /**
     * Size of the rendered buffer, which can differ from the panel size; hit-buffer offsets are
     * computed as 3 * (y * m_BufImgWidth + x).
     */
    protected int m_BufImgWidth;

    protected int m_BufImgHeight;

    /**
     * Cleared on every release that reaches the preview branch, after it has forced a trace.
     */
    private boolean m_Wheeled = false;

    private boolean m_AllowControlling = true;

    public STLImportDialog m_STLImportDialog;

    public ImportCompareVolumeDialog m_ImportVolumeDialog = null;

    /**
     * Per-marker records for STL import: voxel indices z, y, x of the marker centre followed by
     * radiz and radi, one entry per placed marker index.
     */
    public LinkedList<int[]> m_BallBackupsCoords;

    /**
     * Voxel backups of placed markers; an entry of this list is the cube of
     * (2*radiz+1)*(2*radi+1)*(2*radi+1) voxels around a volume-import marker.
     */
    public LinkedList<short[]> m_BallBackups;

    /**
     * Per-marker records for volume import: centre coordinates relative to the data limits, then
     * radiz and radi, added in the same order as m_BallBackups.
     */
    public LinkedList<double[]> m_BallBackupsCoordsVolumeImport;

    public boolean m_CreateBalls = false;

    /**
     * Marker shape chosen on each placement: 0 is a sphere, 1 a cylinder measured in x and y only,
     * 2 a box; -1 means no shape for the current step.
     */
    public int m_BallMode = 0;

    /**
     * When set together with the paintbrush trim ROI in a cleaning mode, a non-right-button
     * release runs the jaw cleaning and clears the ROI.
     */
    protected boolean m_DraggedAndPaint = false;

    boolean m_DrawMode = false;

    /**
     * Mouse listener for the panel; only mouseReleased is defined here and it reads the anchor,
     * drag and control state kept in the fields below.
     */
    public class PanelMouseListener extends MouseAdapter implements
            MouseMotionListener, MouseWheelListener {
        /**
         * Starting click position in panel pixels; the click path maps this, not the release
         * position, into the hit buffer.
         */
        private final Point m_Anchor = new Point(-1, -1);

        private boolean m_Dragged = false;

        /**
         * Marks that an overlay was being controlled; the release notifies the renderer once and
         * then clears it.
         */
        private boolean m_Controlled = false;

        /**
         * Splint point held during a pick; released and cleared on mouse release in the cleaning
         * modes.
         */
        SplintControlPoint pickedPoint_;

        

        /**
         * Runs a fixed priority order: an active gimbal rotation ends the event; cleaning modes
         * may paint, release a picked point or select a splint point; draw mode and overlay
         * control are finished; shift plus control stops there; otherwise trace flags are updated
         * and a click without a drag is resolved against the hit buffer. For example, a 400x300
         * buffer in an 800x600 panel maps anchor (101, 51) to scale 0.5, x = (int)(50.5 + 0.5) =
         * 51, y = (int)(25.5 + 0.5) = 26, and the depth slot at offset 3 * (26 * 400 + 51) + 1 =
         * 31354.
         */
        @Override
        public void mouseReleased(MouseEvent me) {

            RotationTool3D gimbal = m_CubeRenderer.getRotationTool();
            // A release that ends a gimbal rotation only updates the implants and returns, so none
            // of the click handling below runs for it.
            if (gimbal != null && gimbal.isRotationActive()) {
                gimbal.finishRotation();
                m_RenderingPanel.m_ActionController.getImplantPlanModel()
                        .updateImplants();
                return;
            }

            // Both mandible and maxilla cleaning modes share this handling; if none of its cases
            // returns, the release falls through to the general handling below.
            if (m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_MANDIBLE_CLEANING
                    || m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_MAXILLA_CLEANING) {
                if (m_DraggedAndPaint && m_RenderingPanel.getSegmentationROIType().equals(RxCanvas3D.ROIType.TRIM_PAINTBRUSH)) {
                    if (!SwingUtilities.isRightMouseButton(me)) {
                        m_DraggedAndPaint = false;
                        m_RenderingPanel.cleanSegmentedJaw();
                        clearROI();
                        return;
                    }
                }

                // Releasing a picked point ends the pick; the scene graph is refreshed but no new
                // trace is requested.
                if (pickedPoint_ != null) {
                    pickedPoint_.setSelected(false);
                    pickedPoint_ = null;

                    m_NeedToUpdateJava3D = true;
                    m_NeedToTrace = false;
                    
                    repaint();

                    return;
                } else if (!m_Dragged
                        && m_RenderingPanel.getGUIMode() == MouseListenerRendering.RenderingGUIMode.MEASURE
                        && SwingUtilities.isLeftMouseButton(me)) {

                    Point3d hitPoint = m_CubeRenderer.jawSegmentClicked(me);
                    m_RenderingPanel.updateSelectedSplintPoint(hitPoint);

                    return;
                }
            }
            if (m_DrawMode && !me.isAltDown()) {
                handleDrawModeMouseReleased(me);
            }
            // Alt in draw mode rebuilds the event with only BUTTON1_MASK as modifiers, so the
            // checks below see a left-button event with Alt no longer down.
            if (m_DrawMode && me.isAltDown()) {
                int modifier = MouseEvent.BUTTON1_MASK;
                MouseEvent me2 = new MouseEvent((Component) me.getSource(), me
                        .getID(), me.getWhen(), modifier, me.getX(), me.getY(),
                        me.getClickCount(), me.isPopupTrigger());
                me = me2;
            }
            // The renderer is told about the moved overlay only once per control interaction,
            // because m_Controlled is cleared right after.
            if (m_AllowControlling && m_CubeRenderer != null && m_Controlled) {
                m_CubeRenderer.overlayMoved();
                m_Controlled = false;
            }
            ControlledShape3D.setAdjustmentDone(true);

            // Shift plus control ends the release here, after overlay finishing but before the
            // trace flags change.
            if (me.isShiftDown() && me.isControlDown()) {
                return;
            }

            // Called before the trace and Java 3D flags are set, so those flags change only after
            // this call returns.
            waitThreadsToFinish();

            // With preview on, a plain click asks for no new trace while a drag or wheel does;
            // either way the scene graph is marked for update and fast rendering ends. With
            // preview off and a light mode other than 2, the flags stay as they were.
            if (m_LightMode != 2 && m_DoPreview) {
                if (!m_Dragged && !m_Wheeled) {
                    m_NeedToTrace = false;
                } else {
                    m_NeedToTrace = true;
                    m_Wheeled = false;
                }
                m_NeedToUpdateJava3D = true;
                m_FastRendering = false;
            } else if (m_LightMode == 2) {
                m_NeedToTrace = false;
                return;
            }

            if (!m_Dragged
                    && (SwingUtilities.isLeftMouseButton(me) || SwingUtilities
                    .isRightMouseButton(me))
                    && m_RenderingPanel.getGUIMode() != MouseListenerRendering.RenderingGUIMode.MEASURE) { // click without rotating
                // A zero panel size would give infinite or NaN scale factors.
                if (trueWidth == 0 || trueHeight == 0)
                    return;

                double scaleX = (double) (m_BufImgWidth) / (double) trueWidth;
                double scaleY = (double) (m_BufImgHeight) / (double) trueHeight;

                int x = (int) ((scaleX * m_Anchor.x) + 0.5);
                int y = (int) ((scaleY * m_Anchor.y) + 0.5);

                // Positions outside the buffer are ignored; the +0.5 above rounds to the nearest
                // buffer pixel.
                if (x < 0 || x >= m_BufImgWidth)
                    return;
                if (y < 0 || y >= m_BufImgHeight)
                    return;

                // Each pixel holds three doubles; slot 1 is read first and NaN there means the ray
                // hit nothing. Slot 2 gives x, slot 0 gives y and slot 1 gives z.
                int offs = 3 * (y * m_BufImgWidth + x) + 1;
                if (m_RayTracer.m_HitBuffer != null && offs >= 0 && offs < m_RayTracer.m_HitBuffer.length) {
                    double z = m_RayTracer.m_HitBuffer[offs];

                    if (!m_CreateBalls
                            && SwingUtilities.isRightMouseButton(me)) { // COI == Center of Interest

                        // Superimpose and C-bone segment views leave m_COI unchanged on a right
                        // click.
                        if (m_IsSuperimpose || m_UseCBoneSegments) {
                            return;
                        }

                        // A miss leaves m_COI as it is unless shift is held.
                        if (Double.isNaN(z)) {
                            if (me.isShiftDown()) {
                                m_COI.x = 0;
                                m_COI.y = 0;
                                m_COI.z = 0;
                            }
                        } else {
                            m_COI.x = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2]
                                    - m_Data.m_XLimit;
                            m_COI.y = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0]
                                    - m_Data.m_YLimit;
                            m_COI.z = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1]
                                    - m_Data.m_ZLimit;
                        }
                    } else if (m_CreateBalls
                            && m_ImportVolumeDialog != null
                            && SwingUtilities.isLeftMouseButton(me)) { // marker placement for volume import

                        if (m_IsSuperimpose) {
                            return;
                        }
                        // The coi values are relative to the data limits and are used for voxel
                        // indices; the coi2 values are the raw hit coordinates and are used for
                        // the marker transform.
                        double coix = 0;
                        double coiy = 0;
                        double coiz = 0;
                        double coix2 = 0;
                        double coiy2 = 0;
                        double coiz2 = 0;

                        if (Double.isNaN(z)) {
                            return;
                        }
                        coix = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2]
                                - m_Data.m_XLimit;
                        coiy = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0]
                                - m_Data.m_YLimit;
                        coiz = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1]
                                - m_Data.m_ZLimit;

                        coix2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2];
                        coiy2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0];
                        coiz2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1];

                        // Radius in voxels for a 2.0 unit marker, for example 10 at voxel size
                        // 0.2; at voxel size 0.5 radi is 4 and only radiz is raised to 5.
                        int radi = (int) (2.0 / m_Data.m_VoxelSize);
                        int radiz = radi;
                        if (radi < 5) {
                            radiz = 5;
                        }
                        boolean step = true;
                        // The import step and which panel this is (instance id "Volume Import
                        // Left" or another) select the shape, the radius reductions and whether
                        // the dialog advances. For example step 3 on the left panel uses the
                        // cylinder, lowers radiz by 3 and advances; step 3 on the other panel
                        // places a sphere without advancing.
                        m_BallMode = -1;

                        if (m_ImportVolumeDialog.getStep() == 1) {
                            if (m_InstanceId.equals("Volume Import Left")) {
                                m_BallMode = 0;
                            }
                        } else if (m_ImportVolumeDialog.getStep() == 2) {
                            if (m_InstanceId.equals("Volume Import Left")) {
                                step = false;
                                m_BallMode = 0;
                            } else {
                                m_BallMode = 0;
                            }
                        } else if (m_ImportVolumeDialog.getStep() == 3) {
                            if (m_InstanceId.equals("Volume Import Left")) {
                                m_BallMode = 1;
                                radiz = radiz - 3;
                            } else {
                                step = false;
                                m_BallMode = 0;
                            }
                        } else if (m_ImportVolumeDialog.getStep() == 4) {
                            radiz = radiz - 3;
                            if (m_InstanceId.equals("Volume Import Left")) {
                                step = false;
                                m_BallMode = 1;
                            } else {

                                m_BallMode = 1;
                            }
                        } else if (m_ImportVolumeDialog.getStep() == 5) {
                            if (m_InstanceId.equals("Volume Import Left")) {
                                m_BallMode = 2;
                                radi = radi - 2;
                                radiz = radiz - 2;
                            } else {
                                step = false;
                                m_BallMode = 1;
                                radiz = radiz - 3;
                            }
                        } else if (m_ImportVolumeDialog.getStep() == 6) {
                            radi = radi - 2;
                            radiz = radiz - 2;
                            if (m_InstanceId.equals("Volume Import Left")) {
                                step = false;
                            } else {
                                m_BallMode = 2;
                            }
                        }

                        // When the step does not advance, an earlier backup at index m_BallMode or
                        // above is restored by revertBall before the marker is placed again.
                        if (step) {
                            m_ImportVolumeDialog.nextStep();
                        } else {
                            if (m_BallBackups != null && m_BallBackups.size() > m_BallMode) {
                                revertBall();
                            }
                        }

                        // Voxel indices of the hit: relative coordinate times scale plus centre,
                        // with z flipped through m_VoxelsZm1. For example coix 1.5, scale 10 and
                        // centre 200 give hitx 215.
                        int hitx = (int) ((coix * m_Data.m_ScaleX) + m_Data.m_CenterX);
                        int hity = (int) ((coiy * m_Data.m_ScaleY) + m_Data.m_CenterY);
                        int hitz = m_Data.m_VoxelsZm1 - (int) ((coiz * m_Data.m_ScaleZ) + m_Data.m_CenterZ);

                        Transform3D tf = new Transform3D();
                        tf.setTranslation(new Vector3d(coix2, coiy2, coiz2));

                        // The BitSet passed with each transform marks which child shapes are
                        // enabled; the sphere enables only child 0 and the box enables children 0
                        // to 2.
                        if (m_BallMode == 0) {
                            BitSet children = new BitSet(3);
                            children.set(0, true);
                            children.set(1, false);
                            children.set(2, false);
                            m_ImportVolumeDialog.setSphereTransform(tf,
                                    children, m_InstanceId);
                        }
                        if (m_BallMode == 1) {
                            BitSet children = new BitSet(3);
                            children.set(0, true);
                            children.set(1, true);
                            children.set(3, false);
                            m_ImportVolumeDialog.setCylinderTransform(tf,
                                    children, m_InstanceId);
                        }
                        if (m_BallMode == 2) {
                            BitSet children = new BitSet(3);
                            children.set(0, true);
                            children.set(1, true);
                            children.set(2, true);
                            m_ImportVolumeDialog.setBoxTransform(tf, children,
                                    m_InstanceId);
                        }

                        // Backup lists are created on the first placement; the voxel backup and
                        // its coordinate record are appended together so they share an index.
                        if (m_BallBackups == null) {
                            m_BallBackups = new LinkedList<short[]>();
                            m_BallBackupsCoordsVolumeImport = new LinkedList<double[]>();
                        }
                        // One slot per voxel of the bounding cube around the hit, for example radi
                        // 4 and radiz 5 give 11 * 9 * 9 = 891 slots.
                        short[] backup = new short[(2 * radiz + 1)
                                * (2 * radi + 1) * (2 * radi + 1)];
                        m_BallBackups.add(backup);
                        double[] coords = new double[5];
                        coords[0] = coix;
                        coords[1] = coiy;
                        coords[2] = coiz;
                        coords[3] = radiz;
                        coords[4] = radi;
                        m_BallBackupsCoordsVolumeImport.add(coords);

                        // Slots are filled z outermost and x innermost; voxels outside the volume
                        // keep their slot unfilled but still advance backupc, so a slot always
                        // maps to the same cube position.
                        int backupc = 0;
                        for (int zz = (hitz - radiz); zz <= (hitz + radiz); zz++) {
                            for (int yy = (hity - radi); yy <= (hity + radi); yy++) {
                                for (int xx = (hitx - radi); xx <= (hitx + radi); xx++) {
                                    if (zz < 0 || zz >= m_Data.m_VoxelsZ
                                            || yy < 0 || yy >= m_Data.m_VoxelsY
                                            || xx < 0 || xx >= m_Data.m_VoxelsX) {
                                        backupc++;
                                        continue;
                                    }
                                    // Volume data is one array per z slice, indexed in rows as y *
                                    // m_VoxelsX + x.
                                    short old = m_Data.m_Data[zz][yy
                                            * m_Data.m_VoxelsX + xx];
                                    backup[backupc] = old;
                                    double dist = 0;
                                    // The distance from the hit follows the shape: Euclidean in 3D
                                    // for the sphere, in x and y only for the cylinder, and the
                                    // largest absolute axis offset for the box.
                                    if (m_BallMode == 0) {
                                        dist = Math.sqrt((zz - hitz)
                                                * (zz - hitz) + (yy - hity)
                                                * (yy - hity) + (xx - hitx)
                                                * (xx - hitx));
                                    }
                                    if (m_BallMode == 1) {
                                        dist = Math.sqrt((yy - hity)
                                                * (yy - hity) + (xx - hitx)
                                                * (xx - hitx));
                                    }
                                    if (m_BallMode == 2) {
                                        int zdist = (zz - hitz);
                                        if (zdist < 0)
                                            zdist = -zdist;
                                        int ydist = (yy - hity);
                                        if (ydist < 0)
                                            ydist = -ydist;
                                        int xdist = (xx - hitx);
                                        if (xdist < 0)
                                            xdist = -xdist;
                                        dist = Math.max(zdist, ydist);
                                        dist = Math.max(xdist, dist);
                                    }
                                    double dv = (radi - dist);
                                    if (dv > 0) {
                                        int mv = (int) ((dv * dv * (1 << 7)) + (1 << 10));
                                        int newv = mv;
                                        if (newv > 16384)
                                            newv = 16384;
                                    }
                                    backupc++;
                                }
                            }
                        }
                    } else if (m_CreateBalls
                            && m_STLImportDialog != null
                            && SwingUtilities.isLeftMouseButton(me)
                            && !me.isAltDown()) {
                        if (m_IsSuperimpose) {
                            return;
                        }
                        double coix = 0;
                        double coiy = 0;
                        double coiz = 0;
                        double coix2 = 0;
                        double coiy2 = 0;
                        double coiz2 = 0;

                        if (Double.isNaN(z)) {
                            return;
                        }
                        coix = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2]
                                - m_Data.m_XLimit;
                        coiy = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0]
                                - m_Data.m_YLimit;
                        coiz = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1]
                                - m_Data.m_ZLimit;

                        coix2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2];
                        coiy2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0];
                        coiz2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1];

                        // STL markers use at least 5 voxels on every axis; below that both radi
                        // and radiz are set to 5.
                        int radi = (int) (2.0 / m_Data.m_VoxelSize);
                        int radiz = radi;
                        if (radi < 5) {
                            radi = 5;
                            radiz = radi;
                        }
                        boolean step = true;

                        int current_step = m_STLImportDialog.getStep();

                        // Two dialog steps share one marker index: steps 1 and 2 give 0, 3 and 4
                        // give 1, 5 and 6 give 2; step 0 also gives 0, and results below zero are
                        // clamped to 0.
                        m_BallMode = (current_step - 1) / 2;
                        if (m_BallMode < 0)
                            m_BallMode = 0;

                        // If this marker index was already placed, the earlier marker is reverted
                        // and the dialog only updates its transform instead of moving to the next
                        // step.
                        if (m_BallBackupsCoords != null && m_BallBackupsCoords.size() > m_BallMode) {
                            revertBall();
                            step = false;
                        }
                        if (step) {
                            m_STLImportDialog.nextStep();
                        } else {
                            m_STLImportDialog.updateTransform();
                        }

                        int hitx = (int) ((coix * m_Data.m_ScaleX) + m_Data.m_CenterX);
                        int hity = (int) ((coiy * m_Data.m_ScaleY) + m_Data.m_CenterY);
                        int hitz = m_Data.m_VoxelsZm1 - (int) ((coiz * m_Data.m_ScaleZ) + m_Data.m_CenterZ);

                        Transform3D tf = new Transform3D();
                        tf.setTranslation(new Vector3d(coix2, coiy2, coiz2));
                        
                        RxLogWriter.LOG.debug("RayTracingPanel:Transform:" + m_BallMode + ":" + new Vector3d(coix, coiy, coiz));
                        
                        // Children 0 up to the current marker index are enabled, so marker 2
                        // enables children 0, 1 and 2.
                        BitSet children = new BitSet(10);
                        for (int i = 0; i <= m_BallMode; i++) {
                            children.set(i, true);
                        }
                        
                        m_STLImportDialog.setMarkerTransform(m_BallMode, tf,
                                children);

                        if (m_BallBackups == null) {
                            m_BallBackups = new LinkedList<short[]>();
                            m_BallBackupsCoords = new LinkedList<int[]>();
                        }

                        // STL records keep voxel indices in z, y, x order, unlike the
                        // volume-import records, which keep relative coordinates.
                        int[] coords = new int[5];
                        coords[0] = hitz;
                        coords[1] = hity;
                        coords[2] = hitx;
                        coords[3] = radiz;
                        coords[4] = radi;
                        m_BallBackupsCoords.add(coords);

                    }
                    // Any click that reaches a valid hit-buffer offset requests a trace, whichever
                    // marker or m_COI case ran.
                    m_NeedToTrace = true;
                }
            } else if (!m_Dragged
                    && m_RenderingPanel.getGUIMode() == MouseListenerRendering.RenderingGUIMode.MEASURE
                    && SwingUtilities.isLeftMouseButton(me)) {
                Point3d hitPoint = null;
                double scaleX = (double) (m_BufImgWidth) / (double) trueWidth;
                double scaleY = (double) (m_BufImgHeight) / (double) trueHeight;

                int x = (int) ((scaleX * me.getX()) + 0.5);
                int y = (int) ((scaleY * me.getY()) + 0.5);

                if (x < 0 || x >= m_BufImgWidth)
                    return;
                if (y < 0 || y >= m_BufImgHeight)
                    return;

                int offs = 3 * (y * m_BufImgWidth + x) + 1;
                if (offs >= 0 && offs < m_RayTracer.m_HitBuffer.length) {
                    double z = m_RayTracer.m_HitBuffer[offs];

                    if (!Double.isNaN(z)) {
                        hitPoint = new Point3d();
                        hitPoint.x = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2];
                        hitPoint.y = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0];
                        hitPoint.z = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1];

                        m_RenderingPanel.addAnatomicalLandmark("E", hitPoint);
                    }
                }

                // When the ray missed or the offset lies outside the buffer, the landmark falls
                // back to the jaw segment hit.
                if (hitPoint == null) {
                    hitPoint = m_CubeRenderer.jawSegmentClicked(me);
                    m_RenderingPanel.addAnatomicalLandmark("E", hitPoint);
                }
            }
            // Every release that reaches the end repaints once, using the flags set above.
            repaint();
        }
    }

}
