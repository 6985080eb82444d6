/*
 * Handles input for a ray-traced volume view and turns it into changes of shared rendering state.
 * Mouse, wheel and key events change the image-plane size, pan angle, threshold, slice and box
 * visibility or paint-brush geometry. They then set the flags m_NeedToTrace, m_FastRendering and
 * m_NeedToUpdateJava3D and call repaint(). Picking builds pick rays on the CubeRenderer canvas and
 * tests them against the rotation gimbal, splint control points and controlled 3D overlays; the
 * panel manages the overlays' selection and control mode. Most interactive changes first wait for
 * running threads and stop m_Timer, and zoom and threshold steps restart it after repainting.
 */
package torrotor.renderer;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.LinkedList;
import java.util.Vector;
import javax.media.j3d.PickRay;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import torrotor.compare.ImportCompareVolumeDialog;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.OverlayModel;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.module.ImageController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.segmentation.JawSegmentationController;
import torrotor.surgery.SplintControlPoint;
import torrotor.tools.RotationTool3D;
import torrotor.ui.STLImportDialog;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;

/**
 * <p>RayTracingPanel is a JPanel class for Raytraced Rendering
 *
 */
public class RayTracingPanel extends JPanel implements ISegmentChangeListener
{
    /**
     * Receives the new render scale after every zoom step; doZoom skips that update when it is
     * null.
     */
    private ImageController         m_Controller;
    /**
     * Supplies the canvas for pick rays, the rotation gimbal and the controlled overlay list; the
     * set*ControlMode methods dereference it without a null check.
     */
    CubeRenderer m_CubeRenderer;
    
    /**
     * Queried for segmentation mode and ROI type on every mouse move and wheel event, so it must
     * be set before the mouse listener is active.
     */
    private RendererPanelRT     m_RenderingPanel            = null;
    private RayTracer           m_RayTracer;
    /**
     * Holds the threshold changed by the Up and Down keys and the real volume sizes; keyPressed
     * and printRenderParams dereference it directly.
     */
    private RayTracerData       m_Data                      = null;
    /**
     * Used as the prefix of printRenderParams output and passed to the import volume dialog when a
     * ball is reverted.
     */
    private String              m_InstanceId;

    // Rendering parameters
    public int                  m_RendMode = 2;
    /**
     * Brightness, contrast and gamma are printed by printRenderParams alongside the other
     * rendering options.
     */
    public int                  m_RendBrightness = 0;
    public int                  m_RendContrast = 0;
    public double               m_RendGamma = 0.0;

    /**
     * Set true by zoom and threshold steps to request a quicker preview; the S, C, A and B toggles
     * clear it so that repaint renders at full quality.
     */
    public boolean              m_FastRendering = false;
    /**
     * When false, doZoom leaves m_FastRendering unchanged.
     */
    public boolean              m_DoPreview = true;
    
    /**
     * A value of 2 makes mouseWheelMoved return at once, disabling both zoom and brush resizing.
     */
    public int                  m_LightMode = 0;

    /**
     * Set whenever the view changes; mouseMoved in cleaning modes clears it so that only the
     * preview is drawn.
     */
    public boolean              m_NeedToTrace = false;
    public boolean              m_NeedToUpdateJava3D = true;

    /**
     * Angle in radians; each Left or Right arrow press in keyEvent changes it by one degree.
     */
    protected double            m_Pan = -Math.PI/2;         // Initial Rotation
    public int                  m_VoxelTraceCount = 6;
    /**
     * Stored and returned as given, with no range check.
     */
    protected double            m_Cutter = 0.0;

    // 3D-Rendering image plane width and height
    double m_ImgPlaneWidth = 110.0;
    /**
     * Each zoom step changes both sides by 4, so the plane stays square while the sides start
     * equal; starting from 110, shrinking goes 110, 106, ..., 6, then 2, and stops there because 2
     * is not above 5.
     */
    double m_ImgPlaneHeight = 110.0;
    
    /**
     * Overwritten in axis control mode by every selected shape tested on a press, so the last
     * selected shape in the list decides it.
     */
    private ControlledShape3D.PickedAxis    m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;
    /**
     * Set in swing control mode for each selected shape, including NONE when its control is
     * missed.
     */
    private ControlledShape3D.PickedControl m_SwingDragPoint    = ControlledShape3D.PickedControl.NONE;
    
    /**
     * Set by every zoom step.
     */
    private boolean             m_Wheeled = false;
    /**
     * When false, handleMPRMousePress does no picking but still stops the timer.
     */
    private boolean             m_AllowControlling          = true;
    
    /**
     * Used without null checks by zoom, key and press handling, so it must exist before any input
     * arrives.
     */
    private Timer               m_Timer;
    
    // dialogs
    public STLImportDialog m_STLImportDialog;
    /**
     * When non-null, revertBall uses this dialog instead of m_STLImportDialog.
     */
    public ImportCompareVolumeDialog m_ImportVolumeDialog = null;
    
    /**
     * Stacks of backed-up ball coordinates; revertBall pops the newest entry from the list
     * matching the active dialog.
     */
    public LinkedList<int[]> m_BallBackupsCoords;
    public LinkedList<double[]> m_BallBackupsCoordsVolumeImport;
    
    // visibility of the sagittal, coronal and axial parts of the volume visualization
    protected boolean m_ShowSagittal = false;
    protected boolean m_ShowCoronal = false;
    protected boolean m_ShowAxial = false;
    
    /*
     * Visibility of the bounding box
     */
    protected boolean m_ShowBoundingBox = false;
    /**
     * Side length in pixels of the paint-brush square; Alt plus wheel changes it by 2 per click,
     * within 20 to 100.
     */
    protected int m_PBSize = 40;
    
    /**
     * Top-left corner of the brush square centred on the cursor; a cursor at (200,150) with size
     * 40 gives (180,130).
     */
    protected Point2d m_PBPoint = new Point2d();
    
    /*
     * flag for the painting mode on the preview pictures
     */
    protected boolean m_DraggedAndPaint = false;
    
    /**
     * When true, mouse moves without Alt and wheel turns with Alt or Ctrl go to the draw-mode
     * handlers.
     */
    boolean m_DrawMode = false;

    /**
     * Registers one object for button, motion and wheel events, all of which read and write the
     * enclosing panel's state.
     */
    public class PanelMouseListener extends MouseAdapter implements MouseMotionListener, MouseWheelListener
    {
        /**
         * Overwritten on every mouse move in cleaning modes with the splint control point found
         * along the cursor ray.
         */
        SplintControlPoint              pickedPoint_;       
        /**
         * Accumulates fractional precise wheel rotation across events until at least one whole
         * click is reached.
         */
        double wheel_rotation = 0.0;

        @Override
        public void mouseMoved(MouseEvent me) {
            // Gimbal hover highlighting triggers a repaint only when the ray actually picks the
            // gimbal.
            RotationTool3D gimbal = m_CubeRenderer.getRotationTool();
            if (gimbal != null) {
                PickRay pickRay = createPickRay(m_CubeRenderer.canvas, me.getX(), me.getY());
                if (gimbal.pick(pickRay)) {
                    m_NeedToUpdateJava3D = true;
                    repaint();
                }
            }
            
            // The mandible and maxilla cleaning modes share the same hover handling.
            if (m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_MANDIBLE_CLEANING || 
                    m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_MAXILLA_CLEANING) {
                m_DraggedAndPaint = false;
                // With the paintbrush tool only the brush outline follows the cursor; returning
                // here also skips the draw-mode handler.
                if (m_RenderingPanel.getSegmentationROIType().equals(RxCanvas3D.ROIType.TRIM_PAINTBRUSH)) {
                    m_PBPoint.x = me.getX() - m_PBSize / 2;
                    m_PBPoint.y = me.getY() - m_PBSize / 2;
                    repaint();
                    return;
                }
                PickRay pickRay = createPickRay(m_CubeRenderer.canvas, me.getX(), me.getY());
                
                Point3d eyepos = new Point3d();
                Vector3d ray = new Vector3d();
                pickRay.get(eyepos, ray);

                //try to have z-axis along the gantry viewing through the window
                Point3d eyepos_new = new Point3d();
                // Permutes the ray components so (x,y,z) becomes (z,x,y); an eye at (1,2,3) is
                // passed on as (3,1,2), and the direction is permuted the same way.
                eyepos_new.x = eyepos.z;
                eyepos_new.y = eyepos.x;
                eyepos_new.z = eyepos.y;

                Vector3d ray_new = new Vector3d();
                ray_new.x = ray.z;
                ray_new.y = ray.x;
                ray_new.z = ray.y;

                pickedPoint_ = m_CubeRenderer.getPickedSplintControlPoint(eyepos_new, ray_new);

                m_NeedToUpdateJava3D = true;
                m_NeedToTrace = false; // hide real image (3D-Rendering) for faster preview
                repaint();
            }
            // Reached in cleaning modes too, unless the paintbrush branch already returned.
            if (m_DrawMode && !me.isAltDown()) {
                handleDrawModeMouseMoved(me);
                return;
            }
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent mwe)
        {
            if (m_LightMode == 2)
                return;
            
            double dr = mwe.getPreciseWheelRotation();
            // A change of wheel direction discards the leftover rotation from the other direction
            // before the new delta is added.
            if (dr < 0 && wheel_rotation > 0) {
                wheel_rotation = 0.0;
            }
            if (dr > 0 && wheel_rotation < 0) {
                wheel_rotation = 0.0;
            }
            wheel_rotation += dr;
            
            // Fractions are collected across events: deltas 0.4, 0.4 and 0.4 sum to 1.2, giving
            // one click, and the 0.2 left over is dropped by the reset below.
            if (Math.abs(wheel_rotation) < 1)
                return;
            
            // The cast truncates toward zero, so -2.7 becomes -2 clicks.
            int clicks = (int) wheel_rotation; 
            wheel_rotation = 0.0;
            if ((m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_MANDIBLE_CLEANING ||
                    m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_MAXILLA_CLEANING) &&
                    m_RenderingPanel.getSegmentationROIType().equals(RxCanvas3D.ROIType.TRIM_PAINTBRUSH) && mwe.isAltDown()) {
                // check limit and change the PB size
                int newSize = m_PBSize - 2 * clicks;
                // Rolling the wheel toward negative clicks grows the brush: size 40 with -3 clicks
                // becomes 46. A change that would leave the range is ignored, not clamped, so 98
                // with -2 clicks gives 102 and the size stays 98.
                if (newSize <= 100 && newSize >= 20 ) {
                    m_PBSize = newSize;
                }
                repaint();
            } else {
                // In draw mode, Alt or Ctrl with the wheel goes to the draw handler instead of
                // zooming.
                if (m_DrawMode && (mwe.isAltDown() || mwe.isControlDown())) {
                    handleDrawModeMouseWheelMoved(mwe, clicks);
                    return;
                }
                doZoom(clicks, mwe.isShiftDown());
            }
        }

        /**
         * Returns null when no implant plan is reachable.
         */
        private OverlayModel getCurrentOverlayModel()
        {
            ImplantPlanModel plan = getImplantPlanModel();
            return plan != null ? plan.getCurrentModel() : null;
        }

        /**
         * A NullPointerException while reaching the plan through m_RenderingPanel is logged at
         * debug level and reported as null.
         */
        private ImplantPlanModel getImplantPlanModel()
        {
            try {
                return m_RenderingPanel.m_ActionController.getImplantPlanModel();
            } catch (NullPointerException e) {
                RxLogWriter.LOG.debug("Trying to access an unavailable implant plan");
            }

            return null;
        }
    }
    
    /**
     * Waits for worker threads and stops the timer before resizing the image plane, and restarts
     * the timer after repaint. Only the sign of clicks matters: any negative count shrinks the
     * plane by 4 while it is wider than 5, any positive count grows it by 4. Zero changes nothing
     * but still requests a trace and a repaint.
     */
    public void doZoom(int clicks, boolean isShiftDown) {
        waitThreadsToFinish();
        m_Timer.stop();
        m_Wheeled = true;
        if (m_DoPreview)
            m_FastRendering = true;
        m_NeedToTrace = true;
        if (clicks < 0 && m_ImgPlaneWidth > 5)
        {
            m_ImgPlaneWidth -= 4;
            m_ImgPlaneHeight -= 4;

        }
        else if (clicks > 0)
        {
            m_ImgPlaneWidth += 4;
            m_ImgPlaneHeight += 4;
        }
        
        if (m_Controller != null) {
            // The scale returned by getZoom after the resize is passed to the controller.
            double zoom = this.getZoom();
            
            m_Controller.setRendScale(zoom);
        }
        
        repaint();
        m_Timer.restart();
    }
    
    /**
     * Prefers the import volume dialog and pops from its backup stack; otherwise it uses
     * m_STLImportDialog, which must then be non-null. An empty or null stack is skipped.
     */
    public void revertBall() {
        if (m_ImportVolumeDialog != null){
            m_ImportVolumeDialog.setChildMask(m_InstanceId);
            if(m_BallBackupsCoordsVolumeImport!=null && m_BallBackupsCoordsVolumeImport.size()> 0) {
                double[] coords =m_BallBackupsCoordsVolumeImport.removeLast();
            }                      
        }
        else {
            m_STLImportDialog.setChildMask();
            if(m_BallBackupsCoords!=null && m_BallBackupsCoords.size()>0) {
                int[] coords= m_BallBackupsCoords.removeLast();
            }
        }

    }
    
    /**
     * Left and Right adjust m_Pan by π/180; any other key still forces a retrace and repaint with
     * an unchanged pan.
     */
    public void keyEvent(KeyEvent ke) {
        waitThreadsToFinish();
        if (ke.getKeyCode() == KeyEvent.VK_LEFT) 
        {
            m_Pan += Math.PI / 180.0;
        }
        else if (ke.getKeyCode() == KeyEvent.VK_RIGHT) 
        {
            m_Pan -= Math.PI / 180.0;
        }
        m_NeedToTrace = true;
        repaint();
    }
    public class PanelKeyListener extends KeyAdapter
    {
        /**
         * The private constructor means only RayTracingPanel code can create this listener.
         */
        private PanelKeyListener() {}

		@Override
        public void keyPressed(KeyEvent ke)
        {
            waitThreadsToFinish();
            
            m_Timer.stop();
            
            // Applied to every key, including keys that match no branch below; the S, C, A and B
            // branches then clear it again.
            m_FastRendering = true;
            if (ke.getKeyCode() == KeyEvent.VK_UP)
            {
                // Steps of 50 capped by the guard: 4045 becomes 4095, while anything above 4045
                // stays unchanged. markThreshold is called even when the value did not change.
                if (m_Data.m_Threshold <= 4045)
                {
                    m_Data.m_Threshold += 50;
                }
                m_Data.markThreshold();
                repaint();
                m_Timer.restart();
            }
            else if (ke.getKeyCode() == KeyEvent.VK_DOWN)
            {
                // The guard keeps the threshold non-negative: 30 stays 30, while 50 becomes 0.
                if (m_Data.m_Threshold >= 50)
                {
                    m_Data.m_Threshold -= 50;
                }
                m_Data.markThreshold();
                repaint();
                m_Timer.restart();
            }
            
            else if (ke.getKeyCode() == KeyEvent.VK_S)
            {
                // The visibility toggles repaint at full quality and leave the timer stopped.
                m_FastRendering = false;
                m_ShowSagittal = !m_ShowSagittal;
                repaint();
            }
            
            else if (ke.getKeyCode() == KeyEvent.VK_C)
            {
                m_FastRendering = false;
                m_ShowCoronal = !m_ShowCoronal;
                repaint();
            }
            
            else if (ke.getKeyCode() == KeyEvent.VK_A)
            {
                m_FastRendering = false;
                m_ShowAxial = !m_ShowAxial;
                repaint();
            }
            
            else if (ke.getKeyCode() == KeyEvent.VK_B)
            {
                m_FastRendering = false;
                m_ShowBoundingBox = !m_ShowBoundingBox;
                repaint();
            }
        }
    }    
    /**
     * Refreshes only selected overlays; an exception from one is logged and the loop continues
     * with the rest. A null renderer makes this a no-op.
     */
    private void refreshControlledShapes() {
        if (m_CubeRenderer != null) {
            Vector<ControlledOverlay3D> controlledShapes = m_CubeRenderer.getControlledShapes();
            for (int i = 0; i < controlledShapes.size(); i++) {
                if ( controlledShapes.get(i) != null && controlledShapes.get(i).isSelected()) {
                    try {
                        controlledShapes.get(i).refresh();
                    } catch (Exception e) {
                        RxLogWriter.LOG.catching(e);
                    }
                }    
            }
        }
    }
    
    public void setSwingControlMode() {
        m_CubeRenderer.setSwingControlMode();
    }
    
    /**
     * Switches every non-null overlay to object-relative axes; the world and camera variants below
     * differ only in the mode set.
     */
    public void setObjectControlMode() {
        Vector<ControlledOverlay3D>     controlledShapes;
        controlledShapes = m_CubeRenderer.getControlledShapes();
        for (int i = 0; i < controlledShapes.size(); i++) {
            if ( controlledShapes.get(i) != null) {
                controlledShapes.get(i).setAxisControlMode(ControlledShape3D.AxisControlMode.OBJECT);        
            }
        }
    }
    
    public void setWorldControlMode() {
        Vector<ControlledOverlay3D>     controlledShapes;
        controlledShapes = m_CubeRenderer.getControlledShapes();
        for (int i = 0; i < controlledShapes.size(); i++) {
            if ( controlledShapes.get(i) != null) {
                controlledShapes.get(i).setAxisControlMode(ControlledShape3D.AxisControlMode.WORLD);        
            }
        }
    }
    
    public void setCameraControlMode() {
        Vector<ControlledOverlay3D>     controlledShapes;
        controlledShapes = m_CubeRenderer.getControlledShapes();
        for (int i = 0; i < controlledShapes.size(); i++) {
            if ( controlledShapes.get(i) != null) {
                controlledShapes.get(i).setAxisControlMode(ControlledShape3D.AxisControlMode.CAMERA);        
            }
        }
    }
    
    public void setCutterPlaneDist(double distance) {        
        m_Cutter = distance;
    }
    
    public double getCutterPlaneDist() {        
        return m_Cutter;
    }
    
    /**
     * Delegates to the ray tracer.
     */
    public Vector3d[] getEyeVector(int xpos, int ypos, boolean scale) {
        return m_RayTracer.getEyeVector(xpos, ypos, scale);
    }
    
    /**
     * Writes to standard output and needs m_Data to be set.
     */
    public void printRenderParams()
    {
        System.out.format("\n" + m_InstanceId + ".RayTracingPanel: rendering options:\n rendmode: %d, voxeltracecount: %d, threshold: %d, gamma: %f, brightness: %d, contrast: %d",
                m_RendMode, m_VoxelTraceCount, m_Data.m_Threshold, m_RendGamma, m_RendBrightness, m_RendContrast );
        System.out.format("RayTracingPanel:\n m_RealSizeX: %f, m_RealSizeY: %f m_RealSizeZ:%f, m_ImgPlaneWidth: %f,  m_ImgPlaneHeight: %f \n\n",
                m_Data.m_RealSizeX, m_Data.m_RealSizeY, m_Data.m_RealSizeZ,  m_ImgPlaneWidth, m_ImgPlaneHeight);
    }

    public void setInstanceId( String string ) {
        m_InstanceId = string;
    }
    
    /**
     * handle 3D tool mouse pressed event
     * @param me
     * @param isInMoveMode if false will only find topmost 3D tool
     */
    public void handleMPRMousePress( UserActionAdapter me, boolean isInMoveMode ) {        
        // A missing renderer or disabled controlling skips all picking, but the timer is still
        // stopped at the end.
        if (m_AllowControlling && m_CubeRenderer != null) {
            ControlledShape3D.setAdjustmentDone( false );
            Vector<ControlledOverlay3D>     controlledShapes;
            controlledShapes = m_CubeRenderer.getControlledShapes();
            PickRay pickRay = createPickRay(m_CubeRenderer.canvas, me.getX(), me.getY() );
            Point3d eyepos = new Point3d();
            Vector3d ray = new Vector3d();
            pickRay.get(eyepos, ray);
            // One-element array used as an output parameter for the axis hit distance.
            double [] dist = new double[1];
            // Tracks the nearest hit so far; negative distances from the pick tests count as
            // misses.
            double dMinDist = Double.MAX_VALUE;
            double curDist = 0;        
            ControlledOverlay3D closestGroup = null;
            boolean hitControl = false;
            boolean isRightDown = me.isRightDown();
                   
            if ( ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING ) {            
                for (int i = 0; i < controlledShapes.size(); i++)
                {
                    if (controlledShapes.get(i) instanceof ControlledOverlay3D) {
                        // In swing mode, overlays that are neither selected nor selectable cannot
                        // be picked at all.
                        if (!controlledShapes.get(i).isSelected() && !controlledShapes.get(i).isSelectable()) {
                            continue;
                        }
                    }
                    
                    // In move mode, a selected overlay's swing control is tested before its
                    // bounding box; a hit stores the press position as the drag reference.
                    if ( isInMoveMode ) {
                        if ( controlledShapes.get(i).isSelected() ) {
                            ControlledShape3D.PickedControl axis = controlledShapes.get(i).isSwingControlPicked(eyepos, ray, isRightDown);    
                            m_SwingDragPoint = axis;
                            if ( axis != ControlledShape3D.PickedControl.NONE) {
                                controlledShapes.get(i).setControlPointReference( axis, me.getX(), me.getY() );
                                hitControl = true;
                            }                    
                        }
                        curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                        if ( curDist >= 0 && curDist < dMinDist ) {
                            dMinDist = curDist;
                            closestGroup = controlledShapes.get(i);
                        }
                    } else {
                        curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                        if ( curDist >= 0 && curDist < dMinDist ) {
                            dMinDist = curDist;
                            closestGroup = controlledShapes.get(i);
                        }
                    }            
                }
            } else {
                for (int i = 0; i < controlledShapes.size(); i++) {
                    if ( isInMoveMode ) {
                        if ( controlledShapes.get(i).isSelected() ) {
                        ControlledShape3D.PickedAxis axis = controlledShapes.get(i).isAxisPicked(eyepos, ray, dist);
                        // An axis hit sets dMinDist to its distance, so only bounding boxes nearer
                        // than that axis can still become closestGroup.
                        if ( dist[0] >= 0 ) {
                            dMinDist = dist[0];
                            hitControl = true;
                        }
                        m_AxisDragDirection = axis;
                        }
                        curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                        if ( curDist >= 0 && curDist < dMinDist ) {
                            dMinDist = curDist;
                            closestGroup = controlledShapes.get(i);
                        }        
                    } else {
                        curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                        if ( curDist >= 0 && curDist < dMinDist ) {
                            dMinDist = curDist;
                            closestGroup = controlledShapes.get(i);
                        }
                    }
                }
            }                    
            // Selection changes only when no control was hit: exactly the nearest overlay becomes
            // selected and the renderer is told its id and type. With boxes hit at distances 12
            // and 7, the one at 7 wins.
            if ( closestGroup != null && !hitControl ) {
                for (int i = 0; i < controlledShapes.size(); i++) {
                    controlledShapes.get(i).setSelected( false );
                }
                closestGroup.setSelected( true );
                m_CubeRenderer.setOverlaySelected( closestGroup.getId(), closestGroup.getType() );
               
            } else if ( !isInMoveMode ) {
                if ( closestGroup == null ) {
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        controlledShapes.get(i).setSelected( false );
                    }
                }
            }
        }
        // Runs even when nothing was picked.
        m_Timer.stop();
    }
    
	/**
	 * Zooming in maps to one positive click, which enlarges the image plane by 4; false maps to
	 * one negative click.
	 */
	public void handleMPRMouseZoom( boolean zoomin ) {
        doZoom( zoomin ? 1 : -1, false );
	}
}
