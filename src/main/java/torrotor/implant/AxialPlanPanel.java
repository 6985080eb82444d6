/*
 * Shows one axial slice for implant planning. It turns mouse input into placing or copying
 * implants, editing nerve splines, resizing a grabbed implant handle and turning an implant about
 * its axis, and it draws cross-section markers, panoramic curves, implants, nerves and surface
 * overlays over the image. Slice events reload the cross-section geometry from SliceModelPanoramic
 * through loadSliceModelParameters. Model events rebuild the projected lists m_I2d, m_N2d and
 * m_SI2d from ImplantPlanModel and select the current object again. A press sets m_RotationTarget,
 * m_ActiveResizeControl or the attached object, a drag uses that state and a release clears it.
 * Action-mode events set m_CurrentActionMode and the cursor, which the press and paint code both
 * read.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ModelChangeEvent3D;
import torrotor.event.SliceChangeEvent;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.AxialSlicePanel;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.panoramic.SliceView;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;

public class AxialPlanPanel extends AxialSlicePanel 
                            implements ModelChangeListener, AnnotationChangeListener {
    // Sliced-view specific parameters
    protected ArrayList<RxVector3[]> m_Sections = new ArrayList<>();
    /**
     * Length of a drawn cross-section line in image pixels: the section width in mm divided by
     * m_PixelSize_mm.
     */
    protected double m_SecWidth = 0.0;            
    /**
     * Step between drawn cross-sections, counted in m_Sections indices; for example 1.0 mm / 0.25
     * mm per pixel = 4, so neighbouring markers sit four entries apart.
     */
    protected double m_SecDistance;                         //unit: pixel
    /**
     * Spacing in mm as read from the slice model; paintSectionLabel also uses it to choose
     * whole-number labels.
     */
    protected double m_SecDistance_mm;                      //unit: mm
    /**
     * Index into m_Sections of the focused cross-section. It can be fractional and is rounded with
     * +0.5 wherever it is used to index.
     */
    protected double m_CurrentSection = 1.0;      
    /**
     * Set by action mode 10. When false, only the focused section (and the tangent line, if
     * enabled) is drawn.
     */
    protected boolean m_ShowAllSections = true;
    protected boolean m_ShowSections = true;
    /**
     * Label sections by running number (true) or by distance in mm (false).
     */
    protected boolean m_OrdinalSectionLabels = false;
    /**
     * When set, only every fifth section is drawn at full width and labelled; the others get half
     * width.
     */
    protected boolean m_ShowEveryFifth = false;
    
    /**
     * When set, section markers cover the whole curve and not just the grid window, and running
     * numbers count from the start of the curve.
     */
    public boolean m_FullCrossec = false;
    private boolean m_ShowTangentCrossSec = false;
    /**
     * Number of cross-section panels in the grid, read from the SliceView for keys ending in "C".
     */
    protected int m_VisibleSectionCnt = 5;
    /**
     * Position of the focused section inside the grid; the sections before it are drawn to one
     * side and the rest to the other.
     */
    protected int m_FocusSection = 2;    
    /**
     * m_Sections index that is drawn in white. -1 matches no index, so nothing is highlighted.
     */
    protected int m_HighlightedSection = -1;
    /**
     * Section index of the extra line drawn only while arch mirror mode is on.
     */
    private int m_CrossSectionPeak = -1;                    //arch mirror
        
    //Implant movement related parameters
    private RectangularShape m_ImplantShape;
    /**
     * Colour of the implant outline that follows the cursor in add and copy modes.
     */
    private Color m_ImplantColor;

    /**
     * Cursor used in add and copy modes, so that only the implant outline drawn by paintPanel
     * marks the pointer.
     */
    protected static final Cursor emptyCursor = ResImg3D.getCursor("nothing.png", new Point(16,16));

    private boolean m_ArchMirrorModeOn = false;

    // icp implant centric slice parameters
    private OverlayModel m_CentricModel;
    /**
     * Angle from the slice model. In centric mode paintSections starts the centre line's direction
     * from it.
     */
    private double m_ImplantCentricAngle = 0.0;
    private double m_ImplantCentricWidth = 0.0;
    private double m_ImplantCentricHeight = 0.0;

    /**
     * Implant2D being turned about its axis. A right press sets it, a drag uses it, a release
     * clears it, and while it is set paintImplants draws the angle feedback.
     */
    Implant2D m_RotationTarget = null;
    /**
     * Axis rotation of the current implant when the right press began. It is the start angle of
     * the feedback arc.
     */
    private double m_PreviousAxisRotation = 0.0;
    
    /**
     * Resize control grabbed from the attached implant while dragging.
     */
    public Implant2DResizeControl m_ActiveResizeControl = null;

    /**
     * Passes everything on to AxialSlicePanel, then keeps the controller and module key and builds
     * the implant right-click menu.
     */
    public AxialPlanPanel (CubeOrientation orient, AbstractUI container, ImageController imageController,
            ActionController controller, int position, String moduleKey, Color c) {
        super(orient, container, controller, imageController, position, moduleKey, c);
        m_ActionController = controller;
        m_ModuleKey = moduleKey;

        initRightClickImplantMenu();
    }

    /**
     * Shows the panel's popup at the click position. No popup appears in modes 14, 15 and 16,
     * while an object is attached, or when tool popups are turned off.
     */
    @Override
    public void handlePopUp(MouseEvent me) {
        if (m_CurrentActionMode == 16
                || m_CurrentActionMode == 15
                || m_CurrentActionMode == 14
                || m_Attached
                ||!m_AllowToolPop) return;
        Point p = me.getPoint();
        // Converts p in place from m_Painter coordinates to screen coordinates, which is what the
        // container's popup is given.
        SwingUtilities.convertPointToScreen(p, m_Painter);
        m_CubeContainer.showPopup(p, this);
    }

    @Override
    public void handleMouseMove (UserActionAdapter e) {
        super.handleMouseMove(e);
        // In add (17) and copy (25) modes the outline follows the mouse while it is over the
        // panel. The outline is made when those modes are switched on.
        if (m_MouseOn && (m_CurrentActionMode == 17 || m_CurrentActionMode == 25)) {
            Point pnt = e.getPoint();
            double w = m_ImplantShape.getWidth();
            double h = m_ImplantShape.getHeight();
            // Keeps the outline's size and centres it on the cursor; a 20-pixel-wide shape with
            // the cursor at x = 100 gets its frame at x = 90.
            m_ImplantShape.setFrame(pnt.getX()-w/2.0, pnt.getY()-h/2.0, w, h);
            m_Painter.repaint();
        }
    }

    /**
     * Mouse press event handler method.
     * @param e     user action
     * @return      true if the press was handled
     */
    @Override
    public boolean handleMousePress (UserActionAdapter e) {
        // The base class handles the press first. If it reports handled, none of the branches
        // below run, but the panel still repaints.
        boolean inGear = super.handleMousePress(e);

        Point pnt = e.getPoint();
        // Panel pixel to image pixel: take away the offset, divide by the scale, truncate. With x
        // = 250, offset 50 and scale 2.0 the result is 100.
        pnt.x = (int)((pnt.x-m_Xoffset)/m_ScaleFactor);
        pnt.y = (int)((pnt.y-m_Yoffset)/m_ScaleFactor);

        // Cleared on every press, so rotation only starts when the right-press branch below sets
        // it again.
        m_RotationTarget = null;

        if (!inGear) {
            if (m_CurrentActionMode == 16) {    
                if (this.pointInsideImage(pnt)) {
                    // In nerve drawing mode a right press or a double click ends drawing. A single
                    // left press adds or edits a point at the current slice depth.
                    if (e.isRightDown() || e.getClickCount() > 1) {
                        m_ActionController.setNerveDrawing(Constant3D.getUIKey(m_ModuleKey), false);
                    } else {
                        m_ActionController.editNervePoint(convertTo3D(pnt), e);
                    }
                    inGear = true;
                } 
            } else if (m_CurrentActionMode == 17) {    
                if (this.pointInsideImage(pnt)) {
                    m_ActionController.addImplant(convertTo3D(pnt), m_ImplantCentricMode);
                    ImplantPlanModel plan = m_ActionController.getImplantPlanModel();
                    ImplantModel implant = plan.getCurrentImplantModel();
                    // Moves the new implant along negative z by half its length in voxels; a 10 mm
                    // implant with 0.25 mm pixels moves 20 voxels.
                    implant.move(new Point3d(0, 0, -implant.getlength_mm()/m_PixelSize_mm*0.5) );
                    
                    // Listeners only see the implant once both the add and the shift have been
                    // made.
                    plan.nofityModelChange();
                    inGear = true;
                }
            } else if (m_CurrentActionMode == 25) {    
                if (this.pointInsideImage(pnt)) {

                    Point3d implantPos = convertTo3D(pnt);
                    ImplantModel implant = 
                        m_ActionController.getImplantPlanModel().getCurrentImplantModel();
                    if (implant != null) {
                        // A copy gets the same half-length shift along negative z, using the
                        // length of the implant being copied. With no current implant the position
                        // stays on the slice.
                        implantPos.z -= implant.getlength_mm()/m_PixelSize_mm * 0.5;
                    } 
                    m_ActionController.copyCurrentImplant(implantPos, m_ImplantCentricMode);
                    inGear = true;
                }
            } else if (m_AttachedObject != null && m_AttachedObject.activated() 
                       && e.getClickCount() == 1 ) {
                // Type 1 objects are handled as Implant2D and type 2 objects as Spline2D, which
                // matches the casts below.
                switch (m_AttachedObject.getType()) {
                  case 1:
                    ImplantModel implant = 
                        m_ActionController.getImplantPlanModel().getCurrentImplantModel();
                    
                    if (!e.isRightDown()) {
                        Implant2D crown = (Implant2D)m_AttachedObject;
                        // A left press on an attached implant tries to grab one of its resize
                        // handles. The press counts as handled only when a handle was hit.
                        m_ActiveResizeControl = crown.grabResizeControl(pnt, m_ActionController.getImplantPlanModel());
                        inGear = m_ActiveResizeControl != null;
                    } else {
                        if (implant != null) {
                            // A right press stores the target and the start rotation;
                            // handleMouseDrag then turns the implant. The press still returns
                            // false.
                            m_RotationTarget = (Implant2D)m_AttachedObject;
                            m_PreviousAxisRotation = implant.getAxisRotation();
                            inGear = false;
                        }
                    }
                    break;
                  case 2:
                    // Ctrl plus left press on a nerve: a hit on a control point (tolerance 1.0)
                    // removes that point, otherwise a point is added or edited at the pressed
                    // spot.
                    if (!e.isRightDown() && e.isControlDown()) {
                        int attachedPointIndex = 
                                ((Spline2D)m_AttachedObject).containsCtrlPnt(pnt, 1.0, 0);
                        
                        if (attachedPointIndex > -1) {
                            m_ActionController.removeNervePoint(attachedPointIndex);
                        } else {
                            m_ActionController.editNervePoint(convertTo3D(pnt), e);
                        }
                        inGear = true;
                    }
                    break;
                }   
            }    
        }
        // Repaints on every press, so cleared rotation feedback and new selections show at once.
        m_Painter.repaint();
        return inGear;
    }       
    
    @Override
    public boolean handleModelessPress (UserActionAdapter e) {
        boolean inGear = false;
        // Mode 1 turns off modeless selection completely.
        if(m_CurrentActionMode == 1) return inGear;
        Point pnt = e.getPoint();
        // Only the offset is taken away here. contains() is given m_ScaleFactor, so the hit test
        // works on scaled image coordinates.
        pnt.x = pnt.x-m_Xoffset;
        pnt.y = pnt.y-m_Yoffset;

        // A double click on the attached object lets go of it. With the left button it then opens
        // that object's dialog; a right double click only writes a debug line.
        if (m_AttachedObject != null && m_AttachedObject.contains(pnt, m_ScaleFactor, 0) 
                                                       && e.getClickCount() > 1) {
            m_AttachedObject.setAttached(false);
            m_Painter.repaint();
            if (e.isRightDown()) {
                RxLogWriter.LOG.debug("Double right");
            } else {
                openDialog();
            }
            inGear = true;
        } else if (e.isRightDown() && m_AttachedObject!=null && m_AttachedObject.activated() 
                   && m_AttachedObject.contains(pnt, m_ScaleFactor, 0) 
                   && m_AttachedObject.getType() == 1) {
            // A single right press on an activated type 1 object saves the point and opens the
            // implant context menu instead of changing the selection.
            m_LastMousePoint = e.getPoint();
            inGear = true;
            showRightClickMenu(e.getPoint());
        } else {
            // Otherwise the hit test picks an object, and shift cycles to the next one among
            // overlapping hits.
            activateObject(pnt, e.isShiftDown(), false);
            if (m_Attached) {
                m_Painter.setCursor(crossHairCursor);
                inGear = true;
            }
        }
        return inGear;
    }

    @Override
    public void handleCursorUpdate (UserActionAdapter e) {
        super.handleCursorUpdate(e);
        // The crosshair is kept in nerve drawing mode and over an activated nerve in mode 0,
        // whatever cursor the base class chose.
        if (m_CurrentActionMode == 16) {
            m_Painter.setCursor(crossHairCursor);
        } else if (m_CurrentActionMode == 0 
            && m_AttachedObject!=null && m_AttachedObject.activated() 
            && m_AttachedObject.getType() == 2) {
            m_Painter.setCursor(crossHairCursor);
        }
    }

    /**
     * Open dialog for the attached object.
     */
    @Override
    public void openDialog () {
        // The base class runs first. Types 13 and 15 open the same implant dialog as type 1.
        super.openDialog();
        int type = m_AttachedObject.getType();
        if (type == 2) {
            m_ActionController.openNerveDialog(m_CubeContainer.getUIKey());
        } else if (type == 1
                || type == 13
                || type == 15) {
            m_ActionController.openImplantDialog(m_CubeContainer.getUIKey());
        }
    }

    @Override
    public void activateObject(java.awt.Point pnt, boolean changeTarget, boolean rightMouseDown) {
        Model2D targetModel = null;
        // Gathers all objects under the point. findTarget picks one index, possibly moving on from
        // the current object when changeTarget is set, and every other hit is deactivated.
        Vector<Model2D> targets = gatherHitObjects(pnt, m_ScaleFactor, 
                0, 1, 1, true, false);
        if (targets.size() > 0) {
            int index = findTarget(m_AttachedObject, targets, changeTarget);
            for (int i = 0; i < targets.size(); i++) {
                Model2D m = targets.get(i);
                if (i == index) {
                    m_AttachedObject = m;
                    targetModel = m;
                } else {
                    m.setActivated(false);
                }
            }

        } 
        // No hit: the controller deactivates the selection, the cursor goes back to normal, and
        // the container below is given null.
        if (targetModel == null) {
            m_ActionController.deActivateObject();
            m_Painter.setCursor(DEFAULT_CURSOR);
        } else {
            // Activation goes through the controller for implants (only visible Implant2D),
            // surface overlays (13, 15) and nerves (2), so other views follow. Other types are
            // activated here directly, and ROI3D objects also repaint the UI.
            if (targetModel.getType() == 1) {
                if (targetModel instanceof Implant2D 
                        && ((Implant2D)targetModel).isVisible()) {
                    m_ActionController.activateImplant(targetModel.getId());
                }
            } else if (targetModel.getType() == 15
                    || targetModel.getType() == 13) {
                m_ActionController.activateSurfaceOverlay(targetModel.getId());
            } else if (targetModel.getType() == 2) {
                m_ActionController.activateNerve(targetModel.getId());
            } else {
                targetModel.setActivated(true);
                if (targetModel.isROI3D()) {
                    m_ActionController.repaintROI3D(m_CubeContainer.getUIKey());
                }
            }

            m_Attached = true;
            m_Painter.setCursor(crossHairCursor);
        }
        m_CubeContainer.setCurrentModel2D(targetModel);
        m_Painter.repaint();
    }

    @Override
    public boolean handleMouseDrag (UserActionAdapter e) {
        boolean inGear = super.handleMouseDrag(e);

        // Rotation has priority over resizing and over attached-object dragging.
        if (m_RotationTarget != null) {
            Point midpoint = m_RotationTarget.getMidpoint(m_ScaleFactor);
            Point mouse = e.getPoint();

            // Inside 5 pixels of the midpoint the direction is too unstable to use, so the
            // rotation is left unchanged.
            double PIXEL_LIMIT = 5.0;

            // midpoint is relative to the image origin, the mouse to the panel
            if (mouse.distance(midpoint.x + m_Xoffset, midpoint.y + m_Yoffset) > PIXEL_LIMIT) {
                int dx = mouse.x - (midpoint.x + m_Xoffset);
                int dy = mouse.y - (midpoint.y + m_Yoffset);
                // atan2 plus π/2 makes "straight up" zero. A mouse straight below the midpoint (dx
                // 0, dy 10) gives π/2 + π/2 = π.
                double angle = Math.atan2(dy, dx) + 1.5707963267948966;

                m_ActionController.axisRotateImplant(angle, false);
            }
            inGear = true;
            // Saved so paintImplants can draw the arrow to where the mouse is now.
            m_LastMousePoint = mouse;
            m_Painter.repaint();
        } else if (m_ActiveResizeControl != null) {
            Point mouse = e.getPoint();
            // The mouse becomes a fractional image position. The lambda turns in-plane offsets
            // into 3D vectors with z = 0, because this view is axial.
            if (m_ActiveResizeControl.move(new Point2d((mouse.x - m_Xoffset)/m_ScaleFactor,
                                                       (mouse.y - m_Yoffset)/m_ScaleFactor), 
                                           (x, y) -> new Vector3d(x, y, 0.0))) {
                // Only when move() reports a change: the implant outlines are projected again and
                // the current implant is re-selected, so the new shape is drawn.
                ImplantPlanModel plan = m_ActionController.getImplantPlanModel();
                m_I2d = plan.getAxialImplantProjection(m_Slice);
                
                updateImplantState(plan);
                m_Painter.repaint();
            }
            inGear = true;
        } else if (m_Attached) {
            // Only nerves move on drag here. The position is rounded with +0.5 (the press path
            // truncates), so 100.6 becomes 101.
            if (m_AttachedObject.getType() == 2) {
                Point pnt = e.getPoint();
                pnt.x = (int)((pnt.x-m_Xoffset)/m_ScaleFactor + 0.5);
                pnt.y = (int)((pnt.y-m_Yoffset)/m_ScaleFactor + 0.5);
                m_AttachedPoint = m_AttachedObject.getAttachedPoint();
                Point3d ctrlPnt = new Point3d(pnt.x, pnt.y, m_AttachedPoint.m_Z);

                m_AttachedObject.move(pnt);
                m_Painter.repaint();
            } 
            m_Painter.repaint();
        } 
        return inGear;
    }

    /**
     * Release the mouse button.
     */
    @Override
    public void handleMouseRelease (UserActionAdapter e) {
        // Clearing the rotation target also removes the arc and arrow on the next repaint. The
        // grabbed handle is released before its reference is dropped.
        super.handleMouseRelease(e);
        if (m_RotationTarget != null) {
            m_RotationTarget = null;
            m_Painter.repaint();
        }
        if (m_ActiveResizeControl != null) {
            m_ActiveResizeControl.release();
            m_ActiveResizeControl = null;
        }
    }

    @Override
    protected boolean handleMouseReleaseAttachedMovement () {
        // Runs only when the base class did not consume the release. It then commits the moved
        // control point of the attached object.
        boolean inGear = super.handleMouseReleaseAttachedMovement();

        if (!inGear) {
            m_AttachedPoint = m_AttachedObject.getAttachedPoint();
            // A copy is made so that rotating it into volume space does not change the attached
            // point itself.
            Point3d ctrlPnt = new Point3d(m_AttachedPoint.m_X, m_AttachedPoint.m_Y, m_AttachedPoint.m_Z);

            // When the view is rotated, the point is put back into the volume's frame before it
            // goes to the controller.
            if (m_Orientation.rotationSet()) {
                ctrlPnt = m_Orientation.getRotationMatrix().rotatePoint(ctrlPnt);
            }
            int id = m_AttachedObject.getId();
            m_ActionController.move(ctrlPnt, m_AttachedPoint.getIndex(), 
                                                m_AttachedObject.getMovement(), m_ModuleKey);

            // The controller rebuilds the projections, so the nerve is selected again by id to
            // keep it highlighted.
            updateNerveState(id);
            
            m_Drag = false;
            m_Attached = false;
            m_Painter.repaint();
        } 
        return inGear;
    }
    
    private void loadSliceModelParameters (SliceModelPanoramic sc) {
        // Copies the slice model's state for this module's cross-section type. m_PixelSize_mm must
        // be set before the two mm-to-pixel divisions below.
        m_CrossSectionPeak = sc.getCurrentPeakSection();
        m_CurrentSection = sc.getCurrentSlice(Constant3D.getCrossSectionOfThisModule(m_ModuleKey));
        m_ImplantCentricAngle = sc.getCentricViewAngle();
        m_ImplantCentricWidth = sc.getCentricViewWidth();
        
        m_PanContourPnts = sc.getContourPoints();
        
        m_PixelSize_mm = sc.getPixelSize();
        m_SecDistance_mm = sc.getDistance(Constant3D.getCrossSectionOfThisModule(m_ModuleKey));
        // For example 2.0 mm / 0.5 mm = 4 section indices between markers.
        m_SecDistance = m_SecDistance_mm / m_PixelSize_mm;
        m_Sections = sc.getSections();
        m_SecWidth = sc.getSectionWidth(Constant3D.getCrossSectionOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
    }
    
    @Override
    public void sliceChangePerformed (SliceChangeEvent event) {
        // Event 1 only moves the current section. Events 38 and 45 always reload everything.
        // Events 4 and 5 reload only while generating and otherwise set m_SliceGenerationNeeded
        // for later.
        super.sliceChangePerformed(event);

        int id = event.getID();
        boolean changeOn = event.getChangeState();
        if (id == 38) {
            loadSliceModelParameters((SliceModelPanoramic)event.getSource());
        } else if (id == 1) {
            if (this.isGenerationState()) {
                SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();                
                m_CurrentSection = sc.getCurrentSlice(Constant3D.getCrossSectionOfThisModule(m_ModuleKey));
                m_Painter.repaint();
            }
        } else if (id == 4 
                || id == 5) {
            if (this.isGenerationState()) {
                loadSliceModelParameters((SliceModelPanoramic)event.getSource());
                m_Painter.repaint();
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 0) {
            // Repaints only once the change has ended (change state off).
            if (!changeOn) {
                if (this.isGenerationState()) {
                    m_Painter.repaint();
                } 
            }
        } else if (id == 29) {
            String moduleKey = event.getKey();
            
            // Only keys ending in "C" change the grid count and focus used by paintSections.
            if (moduleKey.endsWith("C")) {
                SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                SliceView g = sc.getSliceView(moduleKey); 
                m_VisibleSectionCnt = g.getGridPanelCnt();
                m_FocusSection = g.getGridFocus();
                if (this.isGenerationState()) {
                    m_Painter.repaint();
                } 
            }
        } else if (id == 37) {
            if (this.isGenerationState()) {
                // A highlight is taken only when more than one section is visible.
                if (m_VisibleSectionCnt > 1) {
                    SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
                    m_HighlightedSection = sc.getHighlitedSection();
                    m_Painter.repaint();
                } 
            } 
        } else if (id == 22) {
            if (this.isGenerationState()) {
                // Annotations are cleared only on the panel under the mouse or on position 0.
                if ((m_MouseOn || m_Position == 0)) {
                    this.clearAnnotations();
                } 
            } 
        } else if (id == 45) {
            // Unlike events 4 and 5, the parameters are reloaded even when not generating; only
            // the repaint depends on that state.
            loadSliceModelParameters((SliceModelPanoramic)event.getSource());
            if (this.isGenerationState()) m_Painter.repaint();
        }
    }

    @Override
    public void actionModeChangePerformed (ActionModeChangeEvent event) {
        super.actionModeChangePerformed(event);

        int id = event.getID();
        boolean on = event.on();
        
        // Event 32 goes back to mode 0 and drops the outline, the attached object and every
        // activation.
        if (id == 32) {
            m_CurrentActionMode = 0;
            // Set after the assignment above, so the previous mode is also 0.
            m_PreviousActionMode = m_CurrentActionMode;

            m_ImplantShape = null;
            m_AttachedObject = null;
            inactivateNerves();
            inactivateImplants();
        } else if (id == 24 || id == 23) {
            if (on) {
                inactivateNerves();
                inactivateImplants();
            }
        } else if (id == 27) {
            if (on) {
                m_ImplantShape = null;
                m_AttachedObject = null;
                inactivateNerves();
                inactivateImplants();
            }
        } else if (id == 10) {
            m_ShowAllSections = on;
        } else if (id == 15) {
            m_ShowSections = on;
        } else if (id == 16) {
            m_OrdinalSectionLabels = on;
        } else if (id == 18) {
            m_ShowNerves = on;
        } else if (id == 1 || id == 104) {
            // Events 1 and 104 switch nerve drawing (mode 16) with the pen cursor on or off.
            if (on) {
                m_Painter.setCursor(penCursor);
                m_CurrentActionMode = 16;
            } else {
                m_Painter.setCursor(DEFAULT_CURSOR);
                m_CurrentActionMode = 0;         
            }
        } else if (id == 3) {
            if (on) {
                // Event 3 starts add mode (17) and event 95 starts copy mode (25). Each hides the
                // pointer and takes an outline and colour from the controller, and the two differ
                // in the last flag passed.
                m_CurrentActionMode = 17;
                m_Painter.setCursor(emptyCursor);
                m_ImplantShape = m_ActionController.getImplantShape(true, m_ScaleFactor, m_PixelSize_mm, true);
                m_ImplantColor = m_ActionController.getImplantColor(true);
            } else {
                m_CurrentActionMode = 0;
                m_Painter.setCursor(Cursor.getDefaultCursor());
            }
        } else if (id == 95) {
            if (on) {
                m_CurrentActionMode = 25;
                m_Painter.setCursor(emptyCursor);
                m_ImplantShape = m_ActionController.getImplantShape(true, m_ScaleFactor, m_PixelSize_mm, false);
                m_ImplantColor = m_ActionController.getImplantColor(false);
            } else {
                m_CurrentActionMode = 0;
                m_Painter.setCursor(Cursor.getDefaultCursor());
            }
        } else if (id == 48) {
            m_ShowEveryFifth = on;
        } else if (id == 57) {
            m_FullCrossec = on;
        } else if (id == 71) {
            m_ArchMirrorModeOn = on;
        } else if (id == 94) {
            m_ShowTangentCrossSec = on;
        } else if (id == 93) {
            m_CurrentActionMode = 0;         
            m_PreviousActionMode = m_CurrentActionMode;

            if (m_Position == 0) {
                // Only the position 0 panel switches centric mode. When the mode really changes,
                // zoom is reset to 1.0 and the scale is worked out again.
                if (m_ImplantCentricMode != on) {
                    m_ImplantCentricMode = on;
                    m_ZoomFactor = 1.0;
                    setScale();
                }
            }
        }

        // All events end in one repaint, but only while generating.
        if (this.isGenerationState()) m_Painter.repaint();
    }

    @Override
    public void modelChangePerformed (ModelChangeEvent event) {
        int id = event.getID();
        // The latest plan is kept so that setScale can read the tooth navigation length.
        if (event.getSource() instanceof ImplantPlanModel) {
            m_PlanModel = (ImplantPlanModel)event.getSource();
        }
        if (id == 29) {
            String uiKey = event.getModuleKey();
            // Runs only when a rebuild is pending and the event's UI key is this module's. All
            // three projections are rebuilt, and a current implant is selected in preference to a
            // current nerve.
            if (this.isGenerationState() && m_ModelGenerationNeeded 
                    && uiKey.equals(Constant3D.getUIKey(m_ModuleKey))) {  

                ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
                m_I2d = plan.getAxialImplantProjection(m_Slice);
                // Thickness in mm becomes voxels, rounded: 1.0 mm / 0.25 mm = 4.
                m_N2d = plan.getAxialNerveProjection(m_Slice, (int)((m_Thickness/m_PixelSize_mm) + 0.5));
                m_SI2d = plan.getAxialSTLImplantProjection(m_Slice);
                if (plan.getCurrentImplant() != null) {
                    updateImplantState(plan);
                } else if (plan.getCurrentNerve() != null) {
                    updateNerveState(plan);
                }
                m_Painter.repaint();
            }
        } else if (id == 10) {
            if (this.isGenerationState()) {
                ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
                m_N2d = plan.getAxialNerveProjection(m_Slice, (int)((m_Thickness/m_PixelSize_mm) + 0.5));
                updateNerveState(plan);
                m_Painter.repaint();
            } else {
                // Marks the projections as stale while the panel is not generating.
                m_ModelGenerationNeeded = true;
            }
        } else if (id == 11) {
            if (this.isGenerationState()) {
                ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
                updateNerveState(plan);
                inactivateImplants();
                m_Painter.repaint();
            } else {
                m_ModelGenerationNeeded = true;
            }
        } else if (id == 1) {
            if (this.isGenerationState()) {
                ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
                
                OverlayModel model = plan.getCurrentModel();
                // Only centric models are kept. setScale needs one before centric mode can zoom.
                if (model != null && model.isCentricModel()) {
                    m_CentricModel = model;
                }
                
                m_I2d = plan.getAxialImplantProjection(m_Slice);
                // A change of scale in centric mode on position 0 forces a regeneration. setScale
                // runs only when the first two tests pass.
                if (m_ImplantCentricMode && m_Position == 0 && setScale()) {
                    regenerate(false);
                }
                
                updateImplantState(plan);
                // Nerves are projected again only in centric mode.
                if (m_ImplantCentricMode) {
                    m_N2d = plan.getAxialNerveProjection(m_Slice, (int)((m_Thickness/m_PixelSize_mm) + 0.5));
                    updateNerveState(plan);
                }
                m_Painter.repaint();
            } else {
                m_ModelGenerationNeeded = true;
            }
        } else if (id == 2) {
            if (this.isGenerationState()) {
                ImplantPlanModel plan = (ImplantPlanModel)event.getSource();

                OverlayModel model = plan.getCurrentModel();
                if (model != null && model.isCentricModel()) {
                    m_CentricModel = model;
                }
                
                if (m_ImplantCentricMode && m_Position == 0) {
                    // The scale is updated here without a regeneration, unlike event 1.
                    setScale();
                }

                updateImplantState(plan);
                inactivateNerves();
                m_Painter.repaint();
            } else {
                m_ModelGenerationNeeded = true;
            }
        } else if (id == 3 
                || id == 30) {
            if (this.isGenerationState()) {
                ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
                // Only the STL projection is rebuilt before the current implant is selected again.
                m_SI2d = plan.getAxialSTLImplantProjection(m_Slice);
                
                OverlayModel model = plan.getCurrentModel();
                if (model != null && model.isCentricModel()) {
                    m_CentricModel = model;
                }
                
                if (m_ImplantCentricMode && m_Position == 0) {
                    setScale();
                }
                
                updateImplantState(plan);
                m_Painter.repaint();
            } else {
                m_ModelGenerationNeeded = true;
            }
        } else if (id == 5) {
            if (this.isGenerationState()) {
                inactivateNerves();
                inactivateImplants();
                m_Painter.repaint();
            }
        } else if (id == 31 
                || id == 32
                || id == 37) {
            if (this.isGenerationState()) {
                ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
                // Both implant projections are refreshed without changing the selection.
                m_SI2d = plan.getAxialSTLImplantProjection(m_Slice);
                m_I2d = plan.getAxialImplantProjection(m_Slice);
                m_Painter.repaint();
            } else {
                m_ModelGenerationNeeded = true;
            }
        } else if (id == 12) {
            String moduleKey = ((ModelChangeEvent3D)event).getModuleKey();
            // Other modules' events are ignored. Either the UI key or the raw module key counts as
            // a match.
            if (!moduleKey.equals(Constant3D.getUIKey(m_ModuleKey)) && !moduleKey.equals(m_ModuleKey)) {
                return;
            }
            
            if (this.isGenerationState()) {
                ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
                m_I2d = plan.getAxialImplantProjection(m_Slice);
                m_N2d = plan.getAxialNerveProjection(m_Slice, (int)((m_Thickness/m_PixelSize_mm) + 0.5));
                // The projections are rebuilt without a repaint.
                m_SI2d = plan.getAxialSTLImplantProjection(m_Slice);
            } else {
                m_ModelGenerationNeeded = true;
            }
        }
    }
    
    @Override
    protected void updateImplantState(ImplantPlanModel plan) {
        // The attached object is cleared first, so it stays null when the current id is not in
        // either list. The STL list is scanned last, so its match wins if both lists share an id.
        int impId = plan.getCurrentId();
        m_AttachedObject = null;
        if (m_I2d != null) {
            Implant2D imp;
            for (int i = 0; i < m_I2d.size(); i++) {
                imp = (Implant2D)m_I2d.get(i);
                if (imp.getId() == impId) {
                    m_AttachedObject = imp;
                    m_AttachedObject.setActivated(true);
                } else {
                    imp.setActivated(false);
                }
            }
        }

        if (m_SI2d != null) {
            Implant2D imp;
            for (int i = 0; i < m_SI2d.size(); i++) {
                imp = (Implant2D)m_SI2d.get(i);
                if (imp.getId() == impId) {
                    m_AttachedObject = imp;
                    m_AttachedObject.setActivated(true);
                } else {
                    imp.setActivated(false);
                }
            }
        }

        // The container is told even when the result is null.
        m_CubeContainer.setCurrentModel2D(m_AttachedObject);
    }

    private void updateNerveState(ImplantPlanModel plan) {
        // Does nothing unless the plan has a current nerve; the plan's current id is taken as the
        // nerve id.
        if (plan.getCurrentNerve() != null) {
            int nerveId = plan.getCurrentId();
            for (int i = 0; i < m_N2d.size(); i++) {
                Spline2D nerve = (Spline2D)m_N2d.get(i);
                if (nerve.getId() == nerveId) {
                    RxLogWriter.LOG.debug("updateNerveState : plan id: "+nerveId);
                    m_AttachedObject = nerve;
                    m_AttachedObject.setActivated(true);
                    // The nerve's attached flag copies the panel's, so a drag in progress keeps
                    // its grab.
                    m_AttachedObject.setAttached(m_Attached);
                } else {
                    nerve.setActivated(false);
                }
            }
        }
    }
    
    /**
     * The same selection by an explicit id, used after a control point has been moved.
     */
    private void updateNerveState (int nerveId) {
        for (int i = 0; i < m_N2d.size(); i++) {
            Spline2D nerve = (Spline2D)m_N2d.get(i);
            if (nerve.getId() == nerveId) {
                RxLogWriter.LOG.debug("updateNerveState :"+nerveId);
                m_AttachedObject = nerve;
                m_AttachedObject.setActivated(true);
                m_AttachedObject.setAttached(m_Attached);
            } else {
                nerve.setActivated(false);
            }
        }
    }    

    /**
     * Clears the highlight on both the regular and the STL implant projections; null lists are
     * skipped.
     */
    private void inactivateImplants () {
        if (m_I2d != null) {
            for (int i = 0; i < m_I2d.size(); i++) {
                ((Implant2D)m_I2d.get(i)).setActivated(false);
            }
        }
        if (m_SI2d != null) {
            for (int i = 0; i < m_SI2d.size(); i++) {
                ((Implant2D)m_SI2d.get(i)).setActivated(false);
            }
        }
    }

    private void inactivateNerves () {
        if (m_N2d != null) {
            for (int i = 0; i < m_N2d.size(); i++) {
                ((Spline2D)m_N2d.get(i)).setActivated(false);
            }
        }
    }      

    @Override
    public boolean setScale () {
        // The ratio stays 1.0 unless centric mode has a centric model. Then it zooms so that the
        // centric width fills the panel.
        double imageViewRatio = 1.0;
        if (m_ImplantCentricMode) {
            if (m_CentricModel != null) {
                if (m_CentricModel.isToothNavigationInfo() && m_PlanModel != null) {
                    // With tooth navigation the width is 1.5 times the plan's longest real length;
                    // otherwise it is the model's own centric view width.
                    m_ImplantCentricWidth = 1.5*m_PlanModel.getToothNavigationInfoMaxRealLength();
                } else {
                    m_ImplantCentricWidth = m_CentricModel.getCentricViewWidth();
                }
                // For example m_Width 400 / centric width 100 gives a ratio of 4, so the image is
                // drawn four times larger.
                imageViewRatio = m_Width/m_ImplantCentricWidth;
            }
        }

        boolean scaleChanged = false;

        Dimension size = m_Painter.getSize();
        // Scale per axis that fits the panel minus BORDER on both sides. A 500×300 panel, BORDER
        // 10 and a 400×200 image give wscale 1.2 and hscale 1.4.
        double wscale = (size.width*m_ZoomFactor*imageViewRatio-2*BORDER)/m_Width;
        double hscale = (size.height*m_ZoomFactor*imageViewRatio-2*BORDER)/m_Height;

        // The smaller scale is kept so the whole image fits, so 1.2 in the example.
        if (wscale >= hscale) {
            if (m_ScaleFactor != hscale) {
                m_ScaleFactor = hscale;
                scaleChanged = true;
            } 
        } else {
            if (m_ScaleFactor != wscale) {
                m_ScaleFactor = wscale;
                scaleChanged = true;
            } 
        }
        // Centres the image. In the example the x offset is (500-20-480)/2+10 = 10 and the y
        // offset is (300-20-240)/2+10 = 30.
        m_Xoffset = (int)(size.width-2*BORDER-m_Width*m_ScaleFactor)/2+BORDER;
        m_Yoffset = (int)(size.height-2*BORDER-m_Height*m_ScaleFactor)/2+BORDER;

        // The cursor outline depends on the scale, so add and copy modes rebuild it when the scale
        // changes.
        if (scaleChanged) {
            if (m_CurrentActionMode == 17) {
                m_ImplantShape = m_ActionController.getImplantShape(false, m_ScaleFactor, m_PixelSize_mm, true);
            } else if (m_CurrentActionMode == 25) {    
                m_ImplantShape = m_ActionController.getImplantShape(false, m_ScaleFactor, m_PixelSize_mm, false);
            }
        }
        return scaleChanged;
    }

    @Override
    protected void generate (Object source, boolean regen) {
        // Generation waits until the painter has a size, then loads the section parameters before
        // the base class builds the image.
        if (m_Painter.getWidth() > 0 && m_Painter.getHeight() > 0) {
            loadSliceModelParameters((SliceModelPanoramic)source);
            super.generate(source, regen);
        }
    }
    
    /**
     * Axial plane painting method.
     * @param g     Graphics
     */
    @Override
    public void paintPanel (Graphics g) {
        // Text and line antialiasing are turned on before the base class paints.
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
          RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        
        super.paintPanel(g2);
        
        // Nothing more is drawn without an image, in modes 14 and 15, or when the controller has
        // no image.
        if (m_Image == null || m_CurrentActionMode == 14 
                || m_CurrentActionMode == 15 
                || !m_ImageController.imageAvailable()) return;
        // The outline is drawn in add and copy modes, where it stands in for the hidden pointer.
        if ((m_CurrentActionMode == 17 
             || m_CurrentActionMode == 25) 
             && m_MouseOn) {
            g2.setColor(m_ImplantColor);

            g2.draw(m_ImplantShape);
        } 
    }
    
    @Override
    public void paintCursors (Graphics2D g, double scale, int xOffset, int yOffset, 
                                                boolean print, boolean color, boolean[] hideList) {
        // Printing in centric mode leaves out these overlays.
        if (print && m_ImplantCentricMode) return;

        if (!m_ClearView) {
            Shape origc = g.getClip();
            // When printing, drawing is clipped to the scaled image area on the page; the old clip
            // is put back at the end.
            if (print) {
                int w = (int)(m_Width*scale);
                int h = (int)(m_Height*scale);
                g.setClip(xOffset, yOffset, w, h);            
            }

            // Panoramas are drawn unless this is a full-range print without full cross-sections;
            // paintPanoramas returns at once when panoramas are hidden.
            if (!m_FullRangePrint || m_FullCrossec || !m_ShowPanoramic)  
                super.paintPanoramas(g, scale, xOffset, yOffset, print, color);
            paintSections(g, scale, xOffset, yOffset, print, color, hideList);
            if (m_ShowNumbers) {
                if (m_VisibleCnt > 1 || m_FullRangePrint) {
                    String str;
                    if (m_FullRangePrint) {
                        str = m_FullRangePrintPosition+"";
                    }  else {
                        // The 1-based panel number: focus 2 on position 1 gives 4.
                        str = (m_Focus+m_Position+1)+"";
                    }
                    int strw = g.getFontMetrics().stringWidth(str);

                    Color labelColor = (color) ? CubeOrientation.AXIAL : Color.DARK_GRAY;
                    int x, y;
                    if (print) {
                       // The label is right-aligned 8 pixels in from the image's right edge,
                       // because its width is taken away when it is painted.
                       x = (int)(m_Width*scale+0.5)+xOffset-8;
                       y = yOffset+15;
                    } else {
                        x = m_Painter.getWidth()-8;
                        y = 15;
                    }
                    CubeOrientation.paintOrdinalText(g, str, x-strw, y, labelColor);
                }
                if (m_MouseOn && !print) {
                    g.setColor(m_Color);
                    // The HU readout is drawn only on screen and only while the mouse is over the
                    // panel.
                    CubeOrientation.paintHUText(g, m_HU, m_Painter.getWidth()-61, m_Painter.getHeight()-31);
                }
            }
            g.setClip(origc);
        }
    }

    @Override
    protected void paintPanoramas (Graphics2D g, double scale, int xOffset, int yOffset,
                                                   boolean print, boolean colorImg) {
        // Nothing is drawn without a focus curve, in a full-range print without full
        // cross-sections, when panoramas are hidden, or in centric mode.
        if (m_FocusVec3Spline == null 
            || m_FocusVec3Spline.isEmpty() 
            || (m_FullRangePrint && !m_FullCrossec)
            || !m_ShowPanoramic) return;
        if (m_ImplantCentricMode) return;

        Color color, labelColor;
        
        if (!colorImg) {
            color = Color.WHITE;
            labelColor = Color.DARK_GRAY;
        } else {
            color = CubeOrientation.PANORAMA;
            labelColor = CubeOrientation.PANORAMA;
        }
        g.setStroke(new BasicStroke(1.0f));
        // The focused curve is white when it is the highlighted one.
        if (m_HighlightedPanorama == m_FocusPanoramic) {
            g.setColor(Color.WHITE);
        } else {
            g.setColor(color);
        }
        GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        RxVector3[] first = m_FocusVec3Spline.get(0);
        // prevX and prevY start at -1, meaning no label yet. x and y end at the last point of the
        // curve, which is where the label goes.
        float x=0, y=0, prevX=-1, prevY=-1;
        gp.moveTo((float)(first[0].x*scale+xOffset), (float)(first[0].y*scale+yOffset));
        // Each curve is a polyline through the first vector of every entry.
        for (RxVector3[] p : m_FocusVec3Spline) {
            x = (float)(p[0].x*scale)+xOffset;
            y = (float)(p[0].y*scale)+yOffset;
            gp.lineTo(x, y);
        }
        g.draw(gp);

        // Labels are drawn only when more than one panorama is visible, numbered from 1.
        if (m_ShowNumbers && m_VisiblePanoramicCnt > 1) {
            if (paintPanoramaLabel(g, m_FocusPanoramic+1, x, y, prevX, prevY, labelColor)) {
                prevX = x;  
                prevY = y;
            }
        }

        if (m_ShowAllPanoramic && !m_FullRangePrint) {
            if (!colorImg) {
                color = Color.LIGHT_GRAY;
                labelColor = Color.DARK_GRAY;
            } else if (!print) {
                color = CubeOrientation.SECONDARY_PANORAMA;
                labelColor = CubeOrientation.SECONDARY_PANORAMA;
            }

            //First draw the panoramas left from the currently selected.
            for (int i = 1; i < m_FocusPanoramic+1; i++) {
                int index = m_FocusPanoramic-i;
                if (index > -1 && index < m_SecondaryVec3Splines.size()) {
                    ArrayList<RxVector3[]> vec3Spline = m_SecondaryVec3Splines.get(index);
                    if (vec3Spline != null && !vec3Spline.isEmpty()) {
                        first = vec3Spline.get(0);
                        gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                        gp.moveTo((float)(first[0].x*scale+xOffset), (float)(first[0].y*scale+yOffset));
                        for (RxVector3[] p : vec3Spline) {
                            x = (float)(p[0].x*scale)+xOffset;
                            y = (float)(p[0].y*scale)+yOffset;
                            gp.lineTo(x, y);
                        }
                        if (m_HighlightedPanorama == m_FocusPanoramic-i) {
                            g.setColor(Color.WHITE);
                        } else {
                            g.setColor(color);
                        }
                        g.draw(gp);
                        if (!m_ShowNumbers
                                || !paintPanoramaLabel(g, m_FocusPanoramic-i + 1, x, y, prevX, prevY, labelColor))
                            continue;
                        prevX = x;
                        prevY = y;
                    }
                }
            }
            //Then draw the panoramas after the currently selected.
            int nextCnt = m_VisiblePanoramicCnt-m_FocusPanoramic;
            for (int i = 1; i < nextCnt; i++) {
                int index = m_FocusPanoramic+i-1;
                if (index < m_SecondaryVec3Splines.size()) {
                    ArrayList<RxVector3[]> vec3Spline = m_SecondaryVec3Splines.get(index);
                    if (vec3Spline != null && !vec3Spline.isEmpty()) {
                        first = vec3Spline.get(0);
                        gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                        gp.moveTo((float)(first[0].x*scale+xOffset), (float)(first[0].y*scale+yOffset));
                        for (RxVector3[] p : vec3Spline) {
                            x = (float)(p[0].x*scale)+xOffset;
                            y = (float)(p[0].y*scale)+yOffset;
                            gp.lineTo(x, y);
                        }
                        if (m_HighlightedPanorama == m_FocusPanoramic+i) {
                            g.setColor(Color.WHITE);
                        } else {
                            g.setColor(color);
                        }
                        g.draw(gp);
                        if (!m_ShowNumbers
                                || !paintPanoramaLabel(g, m_FocusPanoramic+i + 1, x, y, prevX, prevY, labelColor))
                            continue;
                        prevX = x;
                        prevY = y;
                    }
                }
            }
        }
        // The contour is closed by a last line back to its first point.
        if (m_ShowPanContour && !m_FullRangePrint) {
            if (!colorImg) {
                g.setColor(Color.LIGHT_GRAY);
            } else {
                g.setColor(CubeOrientation.PANORAMA_CONTOUR_TR);
            }
            g.setStroke(new BasicStroke(1.0f));
            gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, m_PanContourPnts.length);
            Point2d pnt = m_PanContourPnts[0];
            float firstX = (float)(pnt.x*scale+xOffset);
            float firstY = (float)(pnt.y*scale+yOffset);
            gp.moveTo(firstX, firstY);

            for (int i = 1; i < m_PanContourPnts.length; i++) {
                pnt = m_PanContourPnts[i];
                gp.lineTo((float)(pnt.x*scale+xOffset), (float)(pnt.y*scale+yOffset));
            }
            gp.lineTo(firstX, firstY);
            g.draw(gp);
        }
    }
    
    private void paintSections (Graphics2D g, double scale, int xOffset, int yOffset,
                    boolean print, boolean colorImg, boolean[] hideList) {        
        Color color = CubeOrientation.SECONDARY_SAGITTAL;
        Color labelColor = CubeOrientation.SAGITTAL;
        Color fullColor = CubeOrientation.TERTIARY_SAGITTAL;
        
        // Returns when sections are hidden or when the rounded current index is outside
        // m_Sections; m_CurrentSection 9.6 against 10 sections rounds to 10 and returns.
        if (m_ClearView || !m_ShowSections 
                        || (m_FullRangePrint && !m_FullCrossec) 
                        || (int)(m_CurrentSection+0.5) >= m_Sections.size()
                        || m_CurrentSection < 0) return;
        if (!colorImg) {
            color = Color.WHITE;
            g.setColor(Color.WHITE);     
        } else {
            g.setColor(CubeOrientation.SAGITTAL);
        }
        g.setStroke(new BasicStroke(1.0f));

        // Centric mode draws one line and its normal through the volume centre in place of the
        // section markers, then returns.
        if (m_ImplantCentricMode) {
            RxVector3[] pntVec = new RxVector3[3];

            double x = 0.5*m_ImageController.getSizeX();
            double y = 0.5*m_ImageController.getSizeY();
            double z = 0.5*m_ImageController.getSizeZ();

            // Starts as a large value, so any section nearer than that takes its place.
            double minDist = 9.999999E06;
            RxVector3[] closestCrossSec = null;

            Point3d centerRot = null;
            // Finds the section whose first point is nearest the rotated centre. With a linked
            // orientation each point is rotated at the centre depth; without one, only x and y are
            // compared.
            if (m_Sections != null) {
                centerRot = m_Orientation.getRotationMatrix()
                                         .rotatePnt(new Point3d(x, y, z));
                CubeOrientation mainOrient = m_Orientation.getLinkedOrientation();
                if (mainOrient != null) {
                    Point3d rotCross = null;
                    for (RxVector3[] vec : m_Sections) {
                        rotCross = new Point3d(vec[0].x, vec[0].y, z);
                        rotCross = mainOrient.getRotationMatrix().rotatePnt(rotCross);

                        double dist = RxMathUtils.distBetweenPoints(centerRot.x, 
                                                                    centerRot.y, 
                                                                    centerRot.z, 
                                                                    rotCross.x, 
                                                                    rotCross.y, 
                                                                    rotCross.z);
                        
                        if (minDist > dist) {
                            closestCrossSec = vec;
                            minDist = dist;
                        }
                    }
                } else {
                    for (RxVector3[] vec : m_Sections) {
                        double dist = RxMathUtils.distBetweenPoints(centerRot.x, 
                                                                    centerRot.y, 
                                                                    centerRot.z, 
                                                                    vec[0].x, 
                                                                    vec[0].y, 
                                                                    centerRot.z);
                        if (minDist > dist) {
                            closestCrossSec = vec;
                            minDist = dist;
                        }
                    }
                }
            }

            Point[] linePnts;
            double dx;
            double dy;

            {
                // icp centric w rotation
                double crossSecAngle = m_ImplantCentricAngle-1.5707963267948966;
                if (closestCrossSec != null) {
                    RxVector3[] unitClosest = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(
                        m_Orientation.getRotationMatrix().unrotateVecPoint(closestCrossSec), false);
                    
                    // this is "pure" 2d:
                    RxVector3 surf = new RxVector3(unitClosest[1]);
                    // Only the in-plane direction of the nearest section is used: z is set to zero
                    // and the rest normalised.
                    surf.z = 0.0;                       //project onto the axial plane
                    surf = surf.normalize();
                    
                    double unitWdx = surf.x;
                    // acos of the x part gives an angle in [0, π], which is added to the start
                    // angle.
                    double angle = Math.acos(unitWdx);
                     crossSecAngle += angle;
                }
                // Unit direction in the axial plane that createLine uses.
                dx = Math.cos(crossSecAngle);   
                dy = Math.sin(crossSecAngle);
                
                pntVec[0] = new RxVector3(x, y, 0);
                pntVec[1] = new RxVector3(x+dx, y+dy, 0);
                // unit vector z = 1, connect points at the centers of the 3d model
                pntVec[2] = new RxVector3(x, y, 1);  

                linePnts = RxMathUtils.createLine(pntVec, scale, m_ImageController.getSizeX()/m_PixelSize_mm);
                Point buccal = linePnts[0];
                Point lingual = linePnts[1];

                g.drawLine(buccal.x+xOffset, buccal.y+yOffset, lingual.x+xOffset, lingual.y+yOffset);

                g.setColor(CubeOrientation.IMPLANT_CENTRIC_COLOR);
                // The normal line is drawn in the centric colour after the section-coloured line.
                linePnts = RxMathUtils.createNormalLine(pntVec, scale, m_ImageController.getSizeX()/m_PixelSize_mm);
                buccal = linePnts[0];
                lingual = linePnts[1];
                g.drawLine(buccal.x+xOffset, buccal.y+yOffset, lingual.x+xOffset, lingual.y+yOffset);
            }
            return;
        }

        RxVector3[] pntVec;
        Point[] linePnts;
        Point buccal;
        Point lingual;

        int ordAddition = 1;
        // Makes running numbers count from the start of the curve. Current 40, spacing 4 and focus
        // 2 give 40/4-2+1 = 9, so the focused section is number 11; in grid mode it is 2+1 = 3.
        if (m_FullCrossec) ordAddition = (int)(m_CurrentSection/m_SecDistance)-m_FocusSection+1;
        double secW = m_SecWidth/2;
        // In every-fifth mode, sections whose running number is not a multiple of 5 are drawn at
        // half width.
        if (!m_ShowEveryFifth || (m_FocusSection+ordAddition)%5 == 0 || !m_ShowAllSections) secW = m_SecWidth;
        Point middle = null;
        Point previous = null;
        // can be negative
        int startSlice = (int)(m_CurrentSection -(m_FocusSection*m_SecDistance)+0.5);

        // hideList is indexed by running number minus 1.
        if (hideList == null || !hideList[m_FocusSection+ordAddition-1]) {
            pntVec = m_Sections.get((int)(m_CurrentSection+0.5));               
            linePnts = RxMathUtils.createLine(pntVec, scale, secW);
            buccal = linePnts[0];
            lingual = linePnts[1];
            g.drawLine(buccal.x+xOffset, buccal.y+yOffset, lingual.x+xOffset, lingual.y+yOffset);
            
            // The focused section is also labelled when it is the first grid section.
            if ((!m_ShowEveryFifth || (m_FocusSection+ordAddition)%5 == 0 || !m_ShowAllSections)
                        || m_CurrentSection == (double)((startSlice)) ) {
                if (m_ShowNumbers) {
                    if (paintSectionLabel(g, 
                            (m_OrdinalSectionLabels) ? m_FocusSection+ordAddition : m_CurrentSection, 
                                            buccal, lingual, null, labelColor, print, scale, xOffset, yOffset))
                    {
                        middle = buccal;
                        previous = buccal;
                    }
                }
            }
            // The tangent option adds a normal line through the focused section.
            if (m_ShowTangentCrossSec) {
                g.setColor(CubeOrientation.TANGENT_COLOR);
                linePnts = RxMathUtils.createNormalLine(pntVec, scale, secW);
                buccal = linePnts[0];
                lingual = linePnts[1];
                g.drawLine(buccal.x+xOffset, buccal.y+yOffset, lingual.x+xOffset, lingual.y+yOffset);
            } 
        }
        
        // The other sections are drawn only when all sections are shown and the tangent line is
        // off.
        if (m_ShowAllSections && !m_ShowTangentCrossSec) {
            if (!colorImg) {
                color = Color.WHITE;
            } else {
                if (!m_FullCrossec && !print) {
                    color = CubeOrientation.SECONDARY_SAGITTAL;
                } else {
                    color = CubeOrientation.SAGITTAL;
                }
            }
            g.setColor(color);

            double dslice;
            int secSlice;

            int sliceCount=1;
            //First draw the cross-sections left from the currently selected.
            for (int i = 0; i < m_FocusSection+ordAddition; i++) {
                dslice = m_CurrentSection-i*m_SecDistance;
                if (dslice < 0 || dslice >= m_Sections.size() 
                            || (hideList != null && hideList[m_FocusSection-i+ordAddition-1])) continue;
                secSlice = (int)(m_CurrentSection-i*m_SecDistance+0.5);
                pntVec = m_Sections.get(secSlice);

                secW = m_SecWidth/2;
                // The first grid section is drawn at full width in grid mode even when only every
                // fifth section is shown.
                if ((m_FocusSection-i+1 == 1 && !m_FullCrossec) || !m_ShowEveryFifth 
                        || (m_FocusSection-i+ordAddition)%5 == 0) secW = m_SecWidth;
                linePnts = RxMathUtils.createLine(pntVec, scale, secW);
                buccal = linePnts[0];
                lingual = linePnts[1];

                if (secSlice == m_HighlightedSection) {
                    g.setColor(Color.WHITE);    
                } else {
                    // On screen, sections beyond the grid window are drawn in the tertiary colour.
                    if (i > m_FocusSection && !print) {
                        g.setColor(fullColor);
                    } else {
                        g.setColor(color);
                    }
                }
                g.drawLine(buccal.x+xOffset, buccal.y+yOffset, lingual.x+xOffset, lingual.y+yOffset);
                
                if (((secSlice == startSlice && !m_FullCrossec) 
                               || !m_ShowEveryFifth || (m_FocusSection-i+ordAddition)%5 == 0)) {
                    if (m_ShowNumbers) {
                        if (paintSectionLabel(g, 
                                (m_OrdinalSectionLabels) ? m_FocusSection-i+ordAddition : m_CurrentSection-i*m_SecDistance, 
                                                                buccal, lingual, previous, labelColor, print, scale, xOffset, yOffset)) {
                            previous = buccal;
                            // middle keeps the first label drawn, so spacing checks for the
                            // sections after the focus start from it.
                            if (middle == null) middle = buccal;
                        }
                    }
                }
                sliceCount++;
            }

            
            int i;
            int gridNextCnt = m_VisibleSectionCnt-m_FocusSection;
            // Full mode reaches the end of the curve: size 100, current 40 and spacing 4 give
            // (60/4+0.5) truncated +1 = 16, so i goes from 1 to 15. Grid mode uses grid count
            // minus focus.
            int fullNextCnt = (int)((m_Sections.size()-m_CurrentSection)/m_SecDistance+0.5)+1;
            int max  = (m_FullCrossec) ? fullNextCnt : gridNextCnt;

            previous = middle;
            //draw the cross-sections to the right from the currently selected.
            sliceCount += 2;
            for (i = 1; i < max; i++) {
                secSlice = (int)(m_CurrentSection+i*m_SecDistance+0.5);
                // Indices past the end of m_Sections and hidden running numbers are skipped.
                if (secSlice >= m_Sections.size() 
                            || (hideList != null && hideList[m_FocusSection+i+ordAddition-1])) continue;
                    secW = m_SecWidth/2;
                    if (!m_ShowEveryFifth || (m_FocusSection+i+ordAddition)%5 == 0) secW = m_SecWidth;
                pntVec = m_Sections.get(secSlice);
                linePnts = RxMathUtils.createLine(pntVec, scale, secW);
                buccal = linePnts[0];
                lingual = linePnts[1];

                if (secSlice == m_HighlightedSection) {
                    g.setColor(Color.WHITE);
                } else {
                    // Sections past the grid window get the tertiary colour on screen.
                    if (i >= gridNextCnt && !print) {
                        g.setColor(fullColor);
                    } else {
                        g.setColor(color);
                    }
                }
                
                g.drawLine(buccal.x+xOffset, buccal.y+yOffset, lingual.x+xOffset, lingual.y+yOffset);
                if ((!m_ShowEveryFifth || (m_FocusSection+i+ordAddition)%5 == 0)) {
                    if (m_ShowNumbers) {
                        if (paintSectionLabel(g, 
                                (m_OrdinalSectionLabels) ? m_FocusSection+i+ordAddition : m_CurrentSection+i*m_SecDistance, 
                                                                    buccal, lingual, previous, labelColor, print, scale, xOffset, yOffset)) {
                            previous = buccal;
                        }
                    }
                }
                sliceCount++;
            }
        }
        
        if (m_ArchMirrorModeOn) {
            // The arch mirror line goes through the peak section at full section width.
            pntVec = m_Sections.get((int)(m_CrossSectionPeak+0.5));
            linePnts = RxMathUtils.createLine(pntVec, scale, m_SecWidth);
            buccal = linePnts[0];
            lingual = linePnts[1];
            g.setColor(new Color(0xcc, 0x00, 0xcc));
            g.drawLine(buccal.x+xOffset, buccal.y+yOffset, lingual.x+xOffset, lingual.y+yOffset);
        }
    }

    private boolean paintSectionLabel (Graphics2D g, double section, Point buccal, Point lingual, Point previous, Color color, 
                                            boolean print, double scale, int xoffset, int yoffset) {
        boolean paint = false;
        // Running-number labels are integers. Otherwise the label is the distance in mm, pixel
        // size × index; 0.25 × 40 gives 10.
        String str = (int)section+"";
        if (!m_OrdinalSectionLabels) {
            double lb = m_PixelSize_mm*section;
            // Whole-number format only in full mode with a whole-mm spacing; otherwise one
            // decimal.
            if (m_SecDistance_mm%1 == 0 && m_FullCrossec) {
                str = m_ValueFormatNoDes.format(lb)+"";
            } else {
                str = m_ValueFormatOneDes.format(lb)+"";
            }
        }
        // Line through the two end points in y = slope·x + intersect form, used to slide the label
        // along the section line.
        double slope = (double)(buccal.y-lingual.y)/(double)(buccal.x-lingual.x);
        double intersect = -slope*(double)buccal.x+(double)buccal.y;

        Rectangle2D b = g.getFontMetrics().getStringBounds(str, g);

        // Half the text box size with 2 pixels of padding on each side, rounded.
        int sw = (int)((b.getWidth()+4)/2+0.5);
        int sh = (int)((b.getHeight()+4)/2+0.5);

        double width = m_Painter.getWidth();
        double height = m_Painter.getHeight();

        if (print) {
            width = m_Width*scale;
            height = m_Height*scale;
        } else {
            // On screen the end points are moved into panel coordinates in place, so the caller's
            // buccal point, saved as previous, has the same coordinates as later labels.
            buccal.x += xoffset;
            buccal.y += yoffset;
            lingual.x += xoffset;
            lingual.y += yoffset;
            slope = (double)(buccal.y-lingual.y)/(double)(buccal.x-lingual.x);
            intersect = -slope*(double)buccal.x+(double)buccal.y;
        }

        // check if the labels are still within canvas area
        if (buccal.x-sw < 5) {
            buccal.x = sw+5;
            buccal.y = (int)(slope*buccal.x+intersect);
        }
        if (buccal.x+sw > width) {
            buccal.x = (int)((double)(width-sw));
            buccal.y = (int)(slope*buccal.x+intersect);
        }
        if (buccal.y-sh < 0) {
            buccal.y = sh;
            buccal.x = (int)((buccal.y-intersect)/slope);
        }
        if (buccal.y+sh > height) {
            buccal.y = (int)(height-sh);
            buccal.x = (int)((buccal.y-intersect)/slope);
        }

        // No running-number label when a single grid section is visible.
        if (m_OrdinalSectionLabels && m_VisibleSectionCnt == 1 && !m_FullCrossec) {
            paint = false;
        } else if (previous == null) {
            paint = true;
        } else {
            // A label needs space from the last one: more than 10 pixels for running numbers, more
            // than 19 for mm values.
            double dist = buccal.distance(previous);
            if (m_OrdinalSectionLabels && dist > 10) {
                paint = true;
            } else if (dist > 19){
                paint = true;
            }
        }

        if (paint) {
            if (!print) {
                // getStringBounds y is measured from the baseline, so taking it away places the
                // text box centred on the point.
                CubeOrientation.paintOrdinalText(g, str, buccal.x-sw, buccal.y-sh-(int)b.getY(), Color.RED);
            } else {
                CubeOrientation.paintOrdinalText(g, str, buccal.x-sw+xoffset, buccal.y-sh-(int)b.getY()+yoffset, Color.RED);
            }
        }
        return paint;
    }

    /**
     * Paint the accessories such as nerves, implants or object overlays.
     * @param g2
     * @param xPos
     * @param yPos
     * @param print
     * @param color
     */
    @Override
    public void paintAccessories (Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
        // Printing in centric mode leaves out accessories. regenScaleFactor is set to the print
        // scale for the call and put back at the end.
        if (print && m_ImplantCentricMode) return;
        double oldscale = regenScaleFactor;
        if (print) regenScaleFactor = m_PrintScale;
        if (!m_ClearView && m_ScaleFactor > 0) {
            int w = (int)(m_Width*regenScaleFactor+0.5);
            int h = (int)(m_Height*regenScaleFactor+0.5);
            // The copy moved by xPos and yPos lets nerves, implants and annotations draw at image
            // coordinates; it is disposed afterwards.
            Graphics2D p2d = (Graphics2D)g2.create();
            p2d.translate(xPos, yPos);

            if (m_ShowNerves) super.paintNerves(p2d, w, h, print, color, regenScaleFactor);
            if (!m_ClearView) {
                if (m_ShowImplants) paintImplants(p2d, w, h, print, color, regenScaleFactor, 0);
                paintSurfaceOverlays(p2d, w, h, print, color);

                if (m_ShowAnnotations) super.paintAnnotations(p2d, print, color);

                // Overlays are drawn on the original graphics with explicit offsets, and not in
                // centric mode.
                if (!m_ImplantCentricMode) paintOverlays(g2, xPos, yPos, m_CubeContainer, m_Orientation, 
                           regenScaleFactor, m_PixelSize_mm, m_Dir, m_Slice, m_Depth, m_WDir, m_HDir, m_coords_checked, color);
            }
            p2d.dispose();
        }
        if (print) regenScaleFactor = oldscale;
    }

    BufferedImage m_OneToOne = null;
    int[] m_ClearBuffer = null;        
    
    @Override
    protected void paintImplants (Graphics2D g2d, int w, int h, boolean print, boolean color, double scale, int rangeMin) {
        if (m_I2d != null) {
            for (Implant2D implant : m_I2d) {
                // Hidden implants are skipped; active ones are drawn highlighted.
                if (implant.isVisible()) implant.drawOnImage(g2d, w, h, print, color, scale, implant.activated(), rangeMin);
            }
        }
        
        // While an implant is being turned, a pie-shaped arc and an arrow from its midpoint to the
        // mouse show the turn.
        if (m_RotationTarget != null) { 
            g2d.setStroke(new BasicStroke()); 
            g2d.setColor(Color.GREEN);
            Point origin = m_RotationTarget.getMidpoint(scale);
            Point mouse = new Point(m_LastMousePoint.x-m_Xoffset, m_LastMousePoint.y-m_Yoffset);
            Vector3d dir = new Vector3d(mouse.x-origin.x, mouse.y-origin.y, 0);

                double ARC_RADIUS = 64.0;
                double ARROW_SIZE = 8.0;

                // The arc radius is the mouse distance, but never more than 64 pixels.
                double r = Math.min(ARC_RADIUS, dir.length());
                // Takes away the π/2 that handleMouseDrag added, so the arc starts at the
                // implant's earlier direction on screen.
                double a0 = m_PreviousAxisRotation -1.5707963267948966;
                double a1 = Math.atan2(dir.y, dir.x);
                // -PI..PI
                double angleDiff = (a1-a0+Math.PI)%(2*Math.PI)-Math.PI;                
                if (angleDiff < -Math.PI) {
                    angleDiff += 2*Math.PI;
                }

                Polygon p = new Polygon();
                p.addPoint(origin.x, origin.y);
                // 51 points from the start angle to the current one. The bound 1.01 makes sure the
                // last step still runs despite float build-up, and the polygon closes back to the
                // midpoint.
                for (double f = 0; f<=1.01; f+=0.02) {
                    double a = a0+f*angleDiff;
                    p.addPoint((int)(origin.x+r*Math.cos(a)), (int)(origin.y+r*Math.sin(a)));
                }
                g2d.drawPolygon(p);

                Vector3d perp = new Vector3d();
                // Crossing (dx, dy, 0) with (dx, dy, 1) gives (dy, -dx, 0), which is perpendicular
                // to dir in the plane.
                perp.cross(dir, new Vector3d(dir.x, dir.y, 1));                

                // Both vectors are scaled to 8 pixels to form the arrowhead at the mouse point.
                dir.scale(ARROW_SIZE/dir.length());
                perp.scale(ARROW_SIZE/perp.length());

                p.reset();
                p.addPoint(origin.x, origin.y);
                p.addPoint(mouse.x, mouse.y);
                p.addPoint((int)(mouse.x+perp.x), (int)(mouse.y+perp.y));
                p.addPoint((int)(mouse.x+dir.x), (int)(mouse.y+dir.y));
                p.addPoint((int)(mouse.x-perp.x), (int)(mouse.y-perp.y));
                p.addPoint((int)(mouse.x), (int)(mouse.y));
                g2d.drawPolygon(p);
            }
    }

    public void paintSurfaceOverlays (Graphics2D g2, int w, int h, boolean print, boolean color) {
        if (m_SI2d != null) {
            for (int i = 0; i < m_SI2d.size(); i++) {
                Implant2D implant = (Implant2D)m_SI2d.get(i);
                // Surface overlays are never drawn highlighted and use the current regen scale.
                if (implant.isVisible()) implant.drawOnImage(g2, w, h, print, color, regenScaleFactor, false, 0);
            }
        }
    }

    /**
     * Use the planarity of axial plane to make calculation.
     * @param pnt   Axial 2D point
     * @return      Axial 3D point depends on the location of slice
     */
    protected Point3d convertTo3D (Point pnt) {
        // Expects image pixel coordinates as made by handleMousePress. z is the current slice
        // index, so the result lies in the shown slice.
        Point3d ctrlPnt = new Point3d();
        ctrlPnt.x = (double)pnt.x;
        ctrlPnt.y = (double)pnt.y;
        ctrlPnt.z = m_Slice;
        return ctrlPnt;
    }
}
