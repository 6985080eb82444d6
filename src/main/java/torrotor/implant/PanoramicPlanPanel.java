/*
 * Draws the panoramic planning view and turns mouse actions on it into planning commands. Slice,
 * model and action-mode events either drop the cached 2D projections (m_I2d implants, m_SI2d
 * surface overlays, m_N2d nerves) and repaint, or only set a generation-needed flag while the
 * panel is not in generation state. Mouse handlers map screen points to unscaled panoramic
 * coordinates: x is a column index into m_SplineVec, and y is an absolute depth offset by m_MinZ.
 * They hand placement, nerve editing, resizing, rotation and slice dragging to the
 * ActionController, whose changes come back as events. The mode number set in
 * actionModeChangePerformed decides which branch of press, drag, release and paint runs, and
 * painting rebuilds the projections lazily before drawing section lines, labels and the placement
 * outline.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.implant.ModelChangeEvent;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ModelChangeEvent3D;
import torrotor.event.SliceChangeEvent;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.PanoramicPanel;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.panoramic.SliceView;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;

/**
 * PanoramicPlanPanel displays the planning panoramic depiction. On top of the base panoramic a plane image is displayed
 * as an overlay onto the panoramic. The cross section lines can be displayed on top of it.
 */
public class PanoramicPlanPanel extends PanoramicPanel {

  /**
   * Adds ordinal number labels to section lines through paintSectionLabel; m_ShowNumbers must also
   * be set.
   */
  protected boolean m_OrdinalSectionLabels = false;
  /**
   * When set, only every fifth section ordinal gets a full-height line and a label; the other
   * sections get short ticks at the top and bottom edges.
   */
  protected boolean m_ShowEveryFifth = false;
  /**
   * Switches section numbering and the forward section loop from the grid panel count to the whole
   * panoramic width.
   */
  public boolean m_FullCrossec = false;

  /**
   * When false, every section is drawn as two ticks instead of a full line, and grabbing the
   * section line to drag it is disabled.
   */
  protected boolean m_ShowSections = true;
  protected boolean m_ShowAllSections = true;

  /**
   * Grid panel count and focused panel index copied from the cross-section slice view;
   * paintSections uses them to decide how many neighbours to draw on each side of the current
   * line.
   */
  protected int m_VisibleSectionCnt = 5;
  protected int m_FocusSection = 2;

  /**
   * Current cross-section position in unscaled panoramic pixels; on screen it sits at
   * m_SectionLine * scale + xOffset.
   */
  protected double m_SectionLine;
  /**
   * A section whose rounded position equals this value is painted white.
   */
  protected int m_HighlightedSection;
  /**
   * Panoramic column of the peak section, drawn in arch mirror mode; -1 until a slice event or
   * generate() sets it.
   */
  private int m_CrossSectionPeak = -1;
  /**
   * Spacing between neighbouring sections in panoramic pixels: the "CC" distance in mm divided by
   * m_PixelSize_mm, so 1.0 mm at 0.25 mm pixels gives 4.0.
   */
  private double m_SectionDistance;
  /**
   * Screen-space shape that follows the mouse in modes 17 and 25, or the rubber-band rectangle in
   * mode 18; null in other modes.
   */
  private RectangularShape m_ImplantShape;
  private Color m_ImplantColor;
  /**
   * Set when a left press lands within 5 screen pixels of the section line; later drags shift the
   * "CC" slice from m_StartSection, and release clears it.
   */
  private boolean m_DragSections = false;
  private double m_StartSection;
  /**
   * Same as the section drag, but for the axial line and the "CA" slice.
   */
  private boolean m_DragAxial = false;
  private double m_StartAxial;

  protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1, 30));
  // Invisible Cursor
  protected static final Cursor emptyCursor = ResImg3D.getCursor("nothing.png", new Point(16, 16));

  /**
   * Slice captured when event 58 turns on; while m_FullRangePrint is set, sections are painted
   * only for the slice equal to this one.
   */
  private int m_NonFullRangeSlice;

  /**
   * For example, a change of 2.0 in distance to the implant axis rotates it by 2.0 * PI / 10,
   * about 0.63.
   */
  private final double m_ImplantRotGradient = Math.PI / 10.0; // implant rotation angle per unit of mouse distance

  /**
   * When the arch mirror mode is on, the line of the maximum jaw curve is displayed.
   */
  private boolean m_ArchMirrorModeOn = false;
  /**
   * When the tangent crossection mode is on, only the current section line is displayed.
   */
  private boolean m_ShowTangentCrossSec = false;

  /**
   * Resize handle grabbed by a left press on an active Implant2D; while it is non-null, drags move
   * it, and release calls release() and clears it.
   */
  public Implant2DResizeControl m_ActiveResizeControl = null;

  /**
   * Construction
   *
   * @param imageController
   * @param orient
   * @param container
   */
  public PanoramicPlanPanel(ImageController imageController, CubeOrientation orient, AbstractUI container,
      ActionController controller, Color c, Color pc, int position, String moduleKey) {
    // The superclass constructor runs first, so the display flags below override whatever it set:
    // no sagittal intersections, while nerves and implants are shown.
    super(orient, container, controller, imageController, c, pc, position, moduleKey);
    m_ActionController = controller;
    m_ShowSagittal = false;
    m_ShowNerves = true;
    m_ShowImplants = true;
    // Built after the flags are set, so the implant menu exists before any right click reaches
    // handleModelessPress.
    initRightClickImplantMenu();
  }

  /**
   * Exit early of this method. Sagittal is not needed in this panel.
   */
  @Override
  protected void calcSagittalIntersections() {
  }

  /**
   * Propagates the slice change to the panoramic image.
   */
  @Override
  public void sliceChangePerformed(SliceChangeEvent event) {
    // The base panel handles the event first, so its slice state is current before the section
    // fields below read the model.
    super.sliceChangePerformed(event);

    int id = event.getID();

    switch (id) {
      // Event 38 generates only when an earlier slice change was deferred; regen=true also
      // rebuilds the overlay through regenerate().
      case 38 -> {
        if (isGenerationState() && m_SliceGenerationNeeded) {
          generate(event.getSource(), true);
        }
      }
      // In generation state the section geometry is refreshed straight from the slice model.
      // Otherwise all projections are dropped and the flag is set, so that event 38 regenerates
      // later.
      case 4, 1, 0 -> {
        if (isGenerationState()) {
          SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
          // Converting mm to pixels keeps m_SectionDistance in the same unit as m_SectionLine.
          m_SectionDistance = sc.getDistance("CC") / m_PixelSize_mm;
          m_SectionLine = sc.getCurrentSlice("CC");
          m_CrossSectionPeak = sc.getCurrentPeakSection();
          m_Painter.repaint();
        } else {
          m_SliceGenerationNeeded = true;
          m_N2d = null;
          m_SI2d = null;
          m_I2d = null;
        }
      }
      case 29 -> {
        String moduleKey = event.getKey();
        SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
        // Keys ending in "C" update the section grid; "CA" does not end in "C", so it reaches the
        // else branch and updates the axial grid used by the base painter.
        if (moduleKey.endsWith("C")) {
          SliceView g = sc.getSliceView(moduleKey);
          m_VisibleSectionCnt = g.getGridPanelCnt();
          m_FocusSection = g.getGridFocus();

          if (isGenerationState()) {
            m_Painter.repaint();
          }
        } else if (moduleKey.equals("CA")) {
          SliceView g = sc.getSliceView(moduleKey);
          m_VisibleAxialCnt = g.getGridPanelCnt();
          m_FocusAxial = g.getGridFocus();

          if (isGenerationState()) {
            m_Painter.repaint();
          }

        }
      }
      case 37 -> {
        if (isGenerationState()) {
          SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
          boolean paint = false;
          // Highlighting applies only to the panel at position 0, and only when more than one
          // section panel is visible; otherwise nothing changes and no repaint happens.
          if (m_Position == 0) {
            if (m_VisibleSectionCnt > 1) {
              m_HighlightedSection = sc.getHighlitedSection();
              paint = true;
            }
          }

          if (paint) {
            m_Painter.repaint();
          }
        }
      }
    }
  }

  /**
   * Propagates the model change to the panoramic image.
   */
  @Override
  public void modelChangePerformed(ModelChangeEvent event) {
    int id = event.getID();
    event.getState();
    // Each branch drops only the caches the event touches, and paintImplants or paintNerves
    // rebuild them on the next paint. Outside generation state, only m_ModelGenerationNeeded is
    // set.
    if (id == 29) {
      m_ImplantPlanModel = (ImplantPlanModel) event.getSource();
      m_I2d = null;
      m_SI2d = null;
      m_N2d = null;
      String uiKey = event.getModuleKey();
      // Repaints only when a generation is already pending and the event carries this panel's UI
      // key, and then clears the flag; any other event 29 only marks generation as pending.
      if (isGenerationState() && m_ModelGenerationNeeded && uiKey.equals(Constant3D.getUIKey(m_ModuleKey))) {
        m_Painter.repaint();
        m_ModelGenerationNeeded = false;
      } else {
        m_ModelGenerationNeeded = true;
      }
    } else if (id == 10) {
      if (isGenerationState()) {
        m_ImplantPlanModel = (ImplantPlanModel) event.getSource();
        m_N2d = null;
        if (isGenerationState()) {
          m_Painter.repaint();
        }
      } else {
        m_ModelGenerationNeeded = true;
      }
    } else if (id == 11) {
      // Activates the nerve whose id matches the plan's current id, deactivates the other nerves
      // and every implant, so only one object is active.
      if (isGenerationState()) {
        ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
        int nerveId = plan.getCurrentId();
        if (m_N2d != null) {
          for (int i = 0; i < m_N2d.size(); i++) {
            Spline2D nerve = m_N2d.get(i);
            if (nerve.getId() == nerveId) {
              m_AttachedObject = nerve;
              // Control points are projected only once per spline, the first time it is selected.
              if (!m_AttachedObject.ctrlPntsSet()) {
                m_AttachedObject.setCtrlPoints(plan.getCtrlProjection(m_SplineVec, m_Orientation));
              }
              m_AttachedObject.setActivated(true);
              m_AttachedObject.setAttached(m_Attached);
            } else {
              nerve.setActivated(false);
            }
          }
        }
        inactivateImplants();
        m_Painter.repaint();
      } else {
        m_ModelGenerationNeeded = true;
      }
    } else if (id == 1) {
      if (isGenerationState()) {
        m_ImplantPlanModel = (ImplantPlanModel) event.getSource();
        m_I2d = null;
        m_Painter.repaint();
      } else {
        m_ModelGenerationNeeded = true;
      }
    } else if (id == 3 || id == 30) {
      if (isGenerationState()) {
        m_ImplantPlanModel = (ImplantPlanModel) event.getSource();
        m_SI2d = null;
        m_Painter.repaint();
      } else {
        m_ModelGenerationNeeded = true;
      }
    } else if (id == 2) {
      if (isGenerationState()) {
        ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
        // Reapplies implant activation from the plan and deactivates nerves, so that only the
        // implant side stays selected.
        updateImplantState(plan);
        inactivateNerves();
        m_Painter.repaint();
      } else {
        m_ModelGenerationNeeded = true;
      }
    } else if (id == 5) {
      if (isGenerationState()) {
        inactivateNerves();
        inactivateImplants();
        m_Painter.repaint();
      }

    } else if (id == 12) {
      String moduleKey = ((ModelChangeEvent3D) event).getModuleKey();

      // Event 12 is ignored unless its module key equals this panel's module key or its UI key;
      // the cast requires a ModelChangeEvent3D.
      if (!moduleKey.equals(Constant3D.getUIKey(m_ModuleKey)) && !moduleKey.equals(m_ModuleKey)) {
        return;
      }
      if (isGenerationState()) {
        m_ImplantPlanModel = (ImplantPlanModel) event.getSource();
        m_I2d = null;
        m_SI2d = null;
        m_N2d = null;
        m_Painter.repaint();
      } else {
        m_ModelGenerationNeeded = true;
      }
    } else if (id == 31 || id == 32 || id == 37) {
      if (isGenerationState()) {
        m_ImplantPlanModel = (ImplantPlanModel) event.getSource();
        m_I2d = null;
        m_SI2d = null;
        m_Painter.repaint();
      } else {
        m_ModelGenerationNeeded = true;
      }

    }

  }

  // *************************************************************
  // Model
  // *************************************************************

  /**
   * Activates the current implant of the plan and deactivates the others. The active implant is assigned a control
   * point set if it has none yet.
   *
   * @param plan
   */
  @Override
  protected void updateImplantState(ImplantPlanModel plan) {

    // Does nothing until implants have been projected; paintImplants calls this right after
    // building m_I2d.
    if (m_I2d == null) {
      return;
    }

    int impId = plan.getCurrentId();
    // Cleared first so the container receives null when neither list holds the current id.
    m_AttachedObject = null;

    if (m_I2d != null) {
      for (int i = 0; i < m_I2d.size(); i++) {
        Implant2D imp = m_I2d.get(i);
        if (imp.getId() == impId) {
          m_AttachedObject = imp;

          if (!m_AttachedObject.ctrlPntsSet()) {
            // Realistic implants get the display diameter in pixels along with their control
            // points; for example, 4.0 mm at 0.2 mm pixels gives 20.0.
            if (imp.isRealistic()) {
              ImplantModel im = plan.getCurrentImplantModel();
              ((Implant2D) m_AttachedObject)
                  .setCtrlPoints(plan.getCtrlProjection(m_SplineVec, m_Orientation), im.getDisplayDiameter_mm() / m_PixelSize_mm);
            } else {
              m_AttachedObject.setCtrlPoints(plan.getCtrlProjection(m_SplineVec, m_Orientation));
            }
          }

          m_AttachedObject.setActivated(true);
        } else {
          imp.setActivated(false);
        }
      }
    }

    // Surface overlays are scanned after implants, so a match here replaces one found in m_I2d.
    if (m_SI2d != null) {
      for (int i = 0; i < m_SI2d.size(); i++) {
        Implant2D imp = m_SI2d.get(i);
        if (imp.getId() == impId) {
          m_AttachedObject = imp;

          if (!m_AttachedObject.ctrlPntsSet()) {
            SurfaceOverlayModel im = plan.getCurrentSurfaceOverlayModel();
            ((Implant2D) m_AttachedObject)
                .setCtrlPoints(plan.getCtrlProjection(m_SplineVec, m_Orientation), im.getDisplayDiameter_mm() / m_PixelSize_mm);
          }

          m_AttachedObject.setActivated(true);
        } else {
          imp.setActivated(false);
        }
      }
    }

    // The container always learns the final selection, which may be null.
    m_CubeContainer.setCurrentModel2D(m_AttachedObject);
  }

  // *************************************************************
  // Control
  // *************************************************************

  /**
   * Reaction on mode changes. Objects are deactivated when a different mode is switched to.
   */
  @Override
  public void actionModeChangePerformed(ActionModeChangeEvent event) {
    // Base handling runs first; this method then adjusts mode, cursor and flags.
    super.actionModeChangePerformed(event);

    int id = event.getID();
    boolean on = event.on();

    // Event 32 resets the mode and drops the selection whatever the on flag says; the chain below
    // has no branch for it, so it only repaints afterwards.
    if (id == 32) {
      m_CurrentActionMode = 0;
      m_ImplantShape = null;
      m_AttachedObject = null;
      inactivateNerves();
      inactivateImplants();
    }

    // The chosen m_CurrentActionMode drives the mouse handlers and paintPanel: 16 edits nerve
    // points, 17 adds an implant at the click, 25 copies the current implant, 18 draws a rectangle
    // that becomes an implant.
    if (id == 27) {
      if (on) {
        m_CurrentActionMode = 1;
        m_ImplantShape = null;
        m_AttachedObject = null;
        inactivateNerves();
        inactivateImplants();
      }
    } else if (id == 24 || id == 23) {
      if (on) {
        inactivateNerves();
        inactivateImplants();
      }
    } else if (id == 15) {
      m_ShowSections = on;
    } else if (id == 10) {
      m_ShowAllSections = on;
    } else if (id == 16) {
      m_OrdinalSectionLabels = on;
    } else if (id == 1 || id == 104) {
      if (on) {
        m_Painter.setCursor(penCursor);
        m_CurrentActionMode = 16;
      } else {
        m_CurrentActionMode = 0;
        m_Painter.setCursor(DEFAULT_CURSOR);
      }
    } else if (id == 3) {
      if (on) {
        // Mode 17 starts only in generation state, because the outline is sized from the current
        // scale and pixel size; the cursor is hidden so the outline acts as the pointer.
        if (isGenerationState()) {
          m_CurrentActionMode = 17;
          m_Painter.setCursor(emptyCursor);
          m_ImplantShape = m_ActionController.getImplantShape(false, m_ScaleFactor, m_PixelSize_mm, true);
          m_ImplantColor = m_ActionController.getImplantColor(true);
        }
      } else {
        m_CurrentActionMode = 0;
        m_ImplantShape = null;
        m_Painter.setCursor(Cursor.getDefaultCursor());
      }
    } else if (id == 95) {
      if (on) {
        // Like mode 17 but with the other flag for shape and colour, and without the
        // generation-state check.
        m_CurrentActionMode = 25;
        m_Painter.setCursor(emptyCursor);
        m_ImplantShape = m_ActionController.getImplantShape(false, m_ScaleFactor, m_PixelSize_mm, false);
        m_ImplantColor = m_ActionController.getImplantColor(false);
      } else {
        m_CurrentActionMode = 0;
        m_Painter.setCursor(Cursor.getDefaultCursor());
      }
    } else if (id == 4) {
      if (on) {
        // Mode 18 starts with no shape; the next press creates a zero-size rectangle at the mouse.
        m_CurrentActionMode = 18;
        m_ImplantShape = null;
        m_ImplantColor = m_ActionController.getDefaultImplantColor();
        m_Painter.setCursor(penCursor);
      } else {
        m_CurrentActionMode = 0;
        m_ImplantShape = null;
        m_Painter.setCursor(Cursor.getDefaultCursor());
      }
    } else if (id == 48) {
      m_ShowEveryFifth = on;
    } else if (id == 57) {
      m_FullCrossec = on;
    } else if (id == 71) {
      m_ArchMirrorModeOn = on;
    } else if (id == 58) {
      if (on) {
        // Rounds the focus slice to the nearest integer, so 12.6 becomes 13.
        m_NonFullRangeSlice = (int) (m_FocusSlice + 0.5);
      }
    } else if (id == 94) {
      m_ShowTangentCrossSec = on;
    } else if (id == 46) {
      // Only marks the slices for regeneration; event 38 later performs it.
      m_SliceGenerationNeeded = true;
    }

    // Repaints after every event, including ids this method does not handle.
    m_Painter.repaint();

  }

  /**
   * Deactivates every projected nerve spline; does nothing before nerves are projected.
   */
  private void inactivateNerves() {
    if (m_N2d != null) {
      for (int i = 0; i < m_N2d.size(); i++) {
        Spline2D spline = m_N2d.get(i);
        spline.setActivated(false);
      }
    }
  }

  /**
   * Shows the popup menu of the container.
   */
  @Override
  public void handlePopUp(MouseEvent me) {
    // The container popup is suppressed in mode 16, where a right press ends nerve drawing, while
    // an object is attached, or when m_AllowToolPop is off.
    if (m_CurrentActionMode != 16 && !m_Attached && m_AllowToolPop) {
      Point p = me.getPoint();
      // Converts the point in place from painter coordinates to screen coordinates.
      SwingUtilities.convertPointToScreen(p, m_Painter);
      m_CubeContainer.showPopup(p, this);
    }
  }

  /**
   * Responds to mouse presses by implant placement if read_implant mode is on, nerve point placement if draw_nerve mode is
   * on, or passes the responsibilities to super
   */
  @Override
  public boolean handleMousePress(UserActionAdapter e) {

    // The base class gets the press first; if it handles it, only the image bounds check below
    // still applies.
    boolean inGear = super.handleMousePress(e);

    Point unscaledPnt = e.getPoint();
    // Maps screen to unscaled coordinates with rounding: x = 250, m_Xoffset = 50, scale 2.0 gives
    // (200 / 2.0 + 0.5) = 100, and y also adds m_MinZ to give an absolute depth.
    unscaledPnt.x = (int) ((unscaledPnt.x - m_Xoffset) / m_ScaleFactor + 0.5);
    unscaledPnt.y = (int) ((unscaledPnt.y - m_Yoffset) / m_ScaleFactor + 0.5) + m_MinZ;


    // A press outside the image is consumed, so no later handler reacts to it.
    if (!pointInsideImage(unscaledPnt)) {
      return true;
    }

    if (!inGear) {
      if (m_CurrentActionMode == 16) {
        // Only existing spline columns are passed to the controller, but the press counts as
        // handled either way.
        if (unscaledPnt.x >= 0 && unscaledPnt.x < m_SplineVec.size()) {
          // case 1: "draw nerve mode" is ON = make this mode OFF
          if (e.isRightDown() || e.getClickCount() > 1) {
            m_ActionController.setNerveDrawing(Constant3D.getUIKey(m_ModuleKey), false);
          } else {
            // case 2: Activate new nerve point after left click
            m_ActionController.editNervePoint(convertTo3D(unscaledPnt), e);
          }
        }
        inGear = true;
      } else if (m_CurrentActionMode == 17) {
        if (unscaledPnt.x >= 0 && unscaledPnt.x < m_SplineVec.size()) {
          m_ActionController.addImplant(convertTo3D(unscaledPnt), false);
        }
        inGear = true;
      } else if (m_CurrentActionMode == 25) {
        // Unlike mode 17, the copy is requested without checking the column against m_SplineVec.
        m_ActionController.copyCurrentImplant(convertTo3D(unscaledPnt), false);
        inGear = true;
      } else if (m_CurrentActionMode == 18) {
        // Mode 18 keeps raw screen coordinates, because the rectangle is drawn in screen space and
        // converted only on release.
        unscaledPnt = e.getPoint();
        m_ImplantShape = new Rectangle2D.Double(unscaledPnt.x, unscaledPnt.y, 0, 0);
        inGear = true;
      } else if (m_AttachedObject != null && m_AttachedObject.activated() && !e.isRightDown() && e.getClickCount() == 1) {
        if (m_AttachedObject instanceof Implant2D) {
          Implant2D crown = (Implant2D) m_AttachedObject;
          // The press counts as handled only when a resize handle is found near the point.
          m_ActiveResizeControl = crown.grabResizeControl(unscaledPnt, m_ActionController.getImplantPlanModel());
          inGear = m_ActiveResizeControl != null;
        } else if (m_AttachedObject.getType() == 2 && e.isControlDown()) {
          int attachedPointIndex = ((Spline2D) m_AttachedObject).containsCtrlPnt(unscaledPnt, 1.0, 0);
          RxLogWriter.LOG.debug("Spline2D.containsCtrpPoint() " + attachedPointIndex);
          if (attachedPointIndex > -1) {
            m_ActionController.removeNervePoint(attachedPointIndex);
          } else {
            m_ActionController.editNervePoint(convertTo3D(unscaledPnt), e);
          }

          inGear = true;
        }
      }
    }
    return inGear;
  }

  /**
   * Responds to mode-less mouse presses.
   */
  @Override
  public boolean handleModelessPress(UserActionAdapter e) {
    boolean inGear = false;
    // Only the offsets are removed; contains() receives the scale and m_MinZ to finish the mapping
    // itself.
    Point pnt = e.getPoint();
    pnt.x -= m_Xoffset;
    pnt.y -= m_Yoffset;

    // A double click on the attached object detaches it. A right double click then flips the
    // implant if the controller supports it, and a left double click opens the object's dialog.
    if (m_AttachedObject != null && m_AttachedObject.contains(pnt, m_ScaleFactor, m_MinZ) && e.getClickCount() > 1) {
      m_AttachedObject.setAttached(false);
      m_Painter.repaint();

      if (e.isRightDown()) {
        RxLogWriter.LOG.debug("Double right");
        if (m_ActionController.isImplantFlipSupported()) {
          m_ActionController.flipImplant();
        }
      } else {
        openDialog();
      }

      inGear = true;
    } else if (e.isRightDown() && m_AttachedObject != null && m_AttachedObject.activated()
        && m_AttachedObject.contains(pnt, m_ScaleFactor, m_MinZ)) {
      if (m_AttachedObject.getType() == 1) {
        m_LastMousePoint = e.getPoint();
        inGear = true;
        showRightClickMenu(e.getPoint());
      }
    } else if (m_CurrentActionMode != 1) {
      activateObject(pnt, e.isShiftDown(), false);
      m_LastMousePoint = e.getPoint();
      if (m_Attached) {
        m_Painter.setCursor(crossHairCursor);
        inGear = true;
      } else {
        // When nothing is picked, a left press near a line starts a slice drag, but not in centric
        // view mode. The section line is tested first, so it wins when both lines are close.
        if (e.isLeftDown() && (m_ImplantPlanModel == null || !m_ImplantPlanModel.centricViewModeOn())) {
          // For example, m_SectionLine 120.3 at scale 1.5 gives 180.45 + 0.5, truncated to 180,
          // plus xOffset 10 gives 190; presses at x 186 to 194 grab the line.
          int x = (int) ((m_SectionLine) * m_ScaleFactor + .5) + m_Xoffset;
          int dx = e.getPoint().x - x;
          if (m_ShowSections && Math.abs(dx) < 5) {
            m_DragSections = true;
            m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
            // The start slice is kept so each drag step adds the total mouse displacement to it,
            // instead of adding up rounded increments.
            m_StartSection = m_ActionController.getCurrentSlice("CC");
          } else {
            x = (int) ((m_AxialSlice) * m_ScaleFactor + .5) + m_Yoffset;
            dx = e.getPoint().y - x;
            if (m_ShowAxial && Math.abs(dx) < 5) {
              m_DragAxial = true;
              m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
              m_StartAxial = m_ActionController.getCurrentSlice("CA");
            }
          }
        }
      }
    }
    return inGear;
  }

  /**
   * Opens a dialog for the active object after double click.
   */
  @Override
  public void openDialog() {
    // Requires a non-null m_AttachedObject; types 1, 13 and 15 open the implant dialog and type 2
    // opens the nerve dialog.
    super.openDialog();
    int type = m_AttachedObject.getType();
    if (type == 2) {
      m_ActionController.openNerveDialog(m_CubeContainer.getUIKey());
    } else if (type == 1 || type == 13 || type == 15) {
      m_ActionController.openImplantDialog(m_CubeContainer.getUIKey());
    }
  }

  /**
   * Activates an object depending on where the user clicked.
   *
   * @param pnt            the user mouse click location
   * @param changeTarget   whether to switch to another of the hit objects
   * @param rightMouseDown whether the right mouse button is down
   */
  @Override
  public void activateObject(Point pnt, boolean changeTarget, boolean rightMouseDown) {
    Model2D targetModel = null;
    // All objects hit at the point are collected; findTarget picks one index using the current
    // selection and changeTarget, and every other hit is deactivated.
    Vector<Model2D> targets = gatherHitObjects(pnt, m_ScaleFactor, m_MinZ, 1, 1, true, false);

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

    // When nothing is hit, the controller deactivates the selection; the cursor is left alone
    // while a section or axial drag is active.
    if (targetModel == null) {
      m_ActionController.deActivateObject();
      if (!m_DragSections && !m_DragAxial) {
        m_Painter.setCursor(DEFAULT_CURSOR);
      }
    } else {
      // Visible type-1 implants are activated through the controller. Type 13 activates a surface
      // overlay. Type 15 cannot be selected and is dropped, so m_Attached stays unchanged. Type 2
      // activates a nerve, and any other type is activated directly, with ROI3D objects also
      // repainted.
      if (targetModel.getType() == 1) {
        if ((targetModel instanceof Implant2D) && ((Implant2D) targetModel).isVisible()) {
          m_ActionController.activateImplant(targetModel.getId());
        }
      } else if (targetModel.getType() == 13) {
        m_ActionController.activateSurfaceOverlay(targetModel.getId());
      } else if (targetModel.getType() == 15) {
        m_AttachedObject = null;
        targetModel = null;
      } else if (targetModel.getType() == 2) {
        m_ActionController.activateNerve(targetModel.getId());
      } else {
        targetModel.setActivated(true);
        if (targetModel.isROI3D()) {
          m_ActionController.repaintROI3D(m_CubeContainer.getUIKey());
        }
      }

      if (targetModel != null) {
        m_Attached = true;
        m_Painter.setCursor(crossHairCursor);
      }
    }
    // The container is informed every time, with null when nothing was selected.
    m_CubeContainer.setCurrentModel2D(targetModel);
    m_Painter.repaint();
  }

  // *************************************************************
  // Controller
  // *************************************************************

  /**
   * Updates the HU value under the mouse, the implant outline and the cursor.
   */
  @Override
  public void handleMouseMove(UserActionAdapter e) {
    super.handleMouseMove(e);

    if (m_ImageController.imageAvailable() && m_SplineVec != null) {
      Point pnt = e.getPoint();
      // Truncates instead of rounding as the press does, picking column x and absolute depth y.
      int x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
      int y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor) + m_MinZ;
      if (x >= 0 && x < m_SplineVec.size() && y >= m_MinZ && y < m_MaxZ) {
        // The column's first spline vector plus the depth is rotated into volume orientation and
        // sampled over a 3x3 neighbourhood; outside the image, -1000 is shown.
        RxVector3 vec3 = m_SplineVec.get(x)[0];
        Point3d rotatedPnt = m_Orientation.rotatePoint(new Point3d(vec3.x, vec3.y, y));
        m_HU = m_ImageController.getHU3x3(rotatedPnt, CubeOrientation.DIR_Z);
        m_Painter.repaint();
      } else {
        m_HU = -1000;
        m_Painter.repaint();
      }

      // move the implant outline with the mouse
      if (m_MouseOn && (m_CurrentActionMode == 17 || m_CurrentActionMode == 25)) {
        double w = m_ImplantShape.getWidth();
        double h = m_ImplantShape.getHeight();
        // Centres the outline horizontally on the mouse with its top edge at the pointer, so the
        // implant hangs down from the cursor.
        m_ImplantShape.setFrame(pnt.getX() - w / 2, pnt.getY(), w, h);
        m_Painter.repaint();
      }

      // resize cursor when the mouse is above the section line or the axial line
      if (m_MouseOn && (m_ImplantPlanModel == null || !m_ImplantPlanModel.centricViewModeOn())) {
        // Uses the same 5-pixel proximity test as handleModelessPress, so the cursor shows whether
        // a press would start a section or axial drag.
        int x1 = (int) ((m_SectionLine) * m_ScaleFactor + .5) + m_Xoffset;
        int dx = e.getPoint().x - x1;

        if (m_ShowSections && Math.abs(dx) < 5) {
          m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        } else {
          x1 = (int) ((m_AxialSlice) * m_ScaleFactor + .5) + m_Yoffset;
          dx = e.getPoint().y - x1;
          if (m_ShowAxial && Math.abs(dx) < 5) {
            m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
          } else {
            m_Painter.setCursor(DEFAULT_CURSOR);
          }
        }

      } else {
        m_Painter.setCursor(DEFAULT_CURSOR);
      }

    }
  }

  /**
   * Responds to mouse drags by moving implants or nerves, or passing responsibilities to super
   */
  @Override
  public boolean handleMouseDrag(UserActionAdapter e) {
    // Any drag removes the component popup menu.
    m_Painter.setComponentPopupMenu(null);
    boolean inGear = false;

    if (m_CurrentActionMode == 18) {
      if (m_ImplantShape != null) {
        Point pnt = e.getPoint();
        double prevX = m_ImplantShape.getX();
        double prevY = m_ImplantShape.getY();
        // Corner and size come from the shape's current corner and the mouse, so dragging up or
        // left still gives a positive width and height.
        double cornerX = Math.min(prevX, pnt.x);
        double cornerY = Math.min(prevY, pnt.y);
        double w = Math.abs(pnt.x - prevX);
        double h = Math.abs(pnt.y - prevY);

        // Caps the rectangle at 15 mm wide and 50 mm high in screen pixels; scale 2.0 and 0.2 mm
        // pixels give 150 by 500 pixels.
        double maxX = 15.0 * m_ScaleFactor / m_PixelSize_mm;
        double maxY = 50.0 * m_ScaleFactor / m_PixelSize_mm;

        if (w > maxX) {
          w = maxX;
        }
        if (h > maxY) {
          h = maxY;
        }
        m_ImplantShape.setFrame(cornerX, cornerY, w, h);
        m_Painter.repaint();
        inGear = true;
      }
    } else {

      if (m_ActiveResizeControl != null) {
        Point mouse = e.getPoint();
        // The mouse is mapped to unscaled plane coordinates without rounding, and the lambda lifts
        // a plane point (x, y) to (x, 0, y). A true result drops m_I2d so the next paint rebuilds
        // the implants.
        if (m_ActiveResizeControl.move(
            new Point2d((mouse.x - m_Xoffset) / m_ScaleFactor, (mouse.y - m_Yoffset) / m_ScaleFactor + m_MinZ),
            (x, y) -> new Vector3d(x, 0, y))) {
          m_I2d = null; // Image will be regenerated
        }

        inGear = true;
      } else if (m_Attached && m_AttachedObject.getType() == 2) {
        Point pnt = e.getPoint();
        pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor + .5);
        pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor + .5);

        m_AttachedPoint = m_AttachedObject.getAttachedPoint();
        m_AttachedObject.move(pnt);
      }

      if (!inGear) {
        inGear = super.handleMouseDrag(e);
      }

      if (!inGear) {
        if (e.isRightDown()) {
          // A right drag rotates an unlocked, visible, active implant by the change in mouse
          // distance from its vertical axis times m_ImplantRotGradient; m_LastMousePoint moves
          // forward each step, so the rotation is added in increments.
          if ((m_AttachedObject instanceof Implant2D) && m_AttachedObject.getType() == 1
              && m_AttachedObject.activated()) {
            Implant2D implant = (Implant2D) m_AttachedObject;
            if (!implant.isLocked() && implant.isVisible()) {
              Point currentPoint = e.getPoint();
              double rangeDiff = implant.distToVerticalAxis(getUnscaledPlaneVector2d(currentPoint))
                  - implant.distToVerticalAxis(getUnscaledPlaneVector2d(m_LastMousePoint));
              m_ActionController.axisRotateImplant(m_ImplantRotGradient * rangeDiff, true);
              m_LastMousePoint = currentPoint;
              inGear = true;
            }
          }
        } else {
          if (e.isLeftDown()) {
            if (m_DragSections) {
              // The offset from the press point, in unscaled pixels, is added to the start slice:
              // start 100 plus 30 screen pixels at scale 1.5 gives slice 120.
              double dx = (e.getPoint().x - m_LastMousePoint.x) / m_ScaleFactor;
              m_ActionController.sliceChange("CC", m_StartSection + dx, true);
            }
            if (m_DragAxial) {
              double dy = (e.getPoint().y - m_LastMousePoint.y) / m_ScaleFactor;
              m_ActionController.sliceChange("CA", m_StartAxial + dy, true);
            }
          }
        }
      }

      // repaint after every action to reflect deactivation of anchors or resizing of implant
      m_Painter.repaint();

    }

    return inGear;
  }

  /**
   * Responds to mouse releases by handing objects, or passing responsibilities to super
   */
  @Override
  public void handleMouseRelease(UserActionAdapter e) {

    // The resize handle is released before anything else, whatever the current mode.
    if (m_ActiveResizeControl != null) {
      m_ActiveResizeControl.release();
      m_ActiveResizeControl = null;
    }

    if (m_CurrentActionMode == 18) {
      if (m_ImplantShape != null) {
        // Converts the rectangle's centre x and top y back to a panoramic column and an absolute
        // depth.
        int centerX = (int) ((m_ImplantShape.getCenterX() - m_Xoffset) / m_ScaleFactor + 0.5);
        int topY = (int) ((m_ImplantShape.getMinY() - m_Yoffset) / m_ScaleFactor + 0.5) + m_MinZ;
        // Column 0 and depth 0 never create an implant, and the column must exist in m_SplineVec.
        if (centerX > 0) {

          // parse x position
          if (centerX >= 0 && centerX < m_SplineVec.size()) {
            Point3d ctrlPnt = new Point3d();
            RxVector3 splinePnt = m_SplineVec.get(centerX)[0];

            // parse y position
            if (topY > 0) {
              ctrlPnt.set(splinePnt.x, splinePnt.y, topY);

              // Width and height are converted to unscaled pixels, then truncated with 0.005
              // added, so 37.8 becomes 37.005.
              double w = m_ImplantShape.getWidth() / m_ScaleFactor;
              w = ((int) w + 0.005) * 100.0 / 100.0;
              double h = m_ImplantShape.getHeight() / m_ScaleFactor;
              h = ((int) h + 0.005) * 100.0 / 100.0;
              m_ActionController.addImplant(ctrlPnt, w, h, false);
            }
          }
        }
      }
    } else if (m_CurrentActionMode == 3) {
      // An angle is stored only once it reports done; otherwise later releases keep adding to it.
      if (m_CurrentAngle != null) {
        if (m_CurrentAngle.done()) {
          m_ActionController.storeAngle(Constant3D.getUIKey(m_ModuleKey));
          m_MeasuringOn = false;
          m_Painter.repaint();
        }

      }
    } else if (m_CurrentActionMode == 4 && !m_PolyLength) {
      // For a two-point length with a manually set label, the first release enters label placement
      // mode and the next release stores the length.
      if (m_CurrentLength != null && m_CurrentLength.getCtrlCnt() == 2) {
        if (m_CurrentLength.labelIsSetManually() && !m_CurrentLength.isLabelPlacementMode()) {
          m_CurrentLength.setLabelPlacementMode(true);
        } else {
          m_ActionController.storeLength(Constant3D.getUIKey(m_ModuleKey));
          m_MeasuringOn = false;
        }
      }
    } else if (m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {
      // HU statistics are computed before storing; the flag tells the controller whether the mode
      // was 7.
      if (m_CurrentROI != null) {
        if (m_CurrentROI.done()) {
          calculateHUStatistics(m_CurrentROI);
          m_ActionController.storeROI(m_ModuleKey, m_CurrentActionMode == 7);
          m_MeasuringOn = false;
        }
      }
    } else if (m_Attached) {
      if (m_AttachedObject.moved()) {
        int type = m_AttachedObject.getType();
        if (type == 3) {
          m_ActionController.updateLength(m_CubeContainer.getUIKey(), (Length2D) m_AttachedObject);
        } else if (type == 4) {
          m_ActionController.updateAngle(m_CubeContainer.getUIKey(), (Angle2D) m_AttachedObject);
        } else if (type == 5 || type == 6) {
          m_ActionController.updateText(m_CubeContainer.getUIKey(), (Text2D) m_AttachedObject);
        } else if (type == 7 || type == 8) {
          if (m_AttachedObject.getMovement() != 2) {
            calculateHUStatistics((ROI2D) m_AttachedObject);
          }
          m_ActionController.updateROI(m_CubeContainer.getUIKey(), (ROI2D) m_AttachedObject);
        } else {
          // Other objects map the attached point back to 3D through its spline column. A nonzero
          // plane distance offsets the point along the perpendicular (-dy, dx) of the local spline
          // direction, so direction (1, 0) at distance 3 moves the point from (x, y) to (x, y +
          // 3).
          try {
            m_AttachedPoint = m_AttachedObject.getAttachedPoint();
            Point3d ctrlPnt = new Point3d();
            double distance = m_AttachedPoint.getPlaneDistance();
            RxVector3 splinePnt = m_SplineVec.get((int) m_AttachedPoint.m_X)[0];
            if (distance == 0.0) {
              ctrlPnt = new Point3d(splinePnt.x, splinePnt.y, m_AttachedPoint.m_Y);
            } else {
              double dx, dy;
              // The last column has no next neighbour, so its direction is taken from the previous
              // one.
              if (m_AttachedPoint.m_X == m_SplineVec.size() - 1) {
                RxVector3 splinePnt2 = m_SplineVec.get((int) m_AttachedPoint.m_X - 1)[0];
                dx = splinePnt.x - splinePnt2.x;
                dy = splinePnt.y - splinePnt2.y;
              } else {
                RxVector3 splinePnt2 = m_SplineVec.get((int) m_AttachedPoint.m_X + 1)[0];
                dx = splinePnt2.x - splinePnt.x;
                dy = splinePnt2.y - splinePnt.y;
              }
              ctrlPnt = new Point3d(splinePnt.x - dy * distance, splinePnt.y + dx * distance, m_AttachedPoint.m_Y);
            }

            // When the view is rotated, the point is brought back into volume orientation before
            // the move.
            if (m_Orientation.rotationSet()) {
              ctrlPnt = m_Orientation.getRotationMatrix().rotatePoint(ctrlPnt);
            }
            m_ActionController.move(ctrlPnt, m_AttachedPoint.getIndex(), m_AttachedObject.getMovement(), m_ModuleKey);

          } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
          }
        }
      } else {
        m_AttachedObject.setAttached(false);
        m_Painter.repaint();
      }
      m_Painter.setCursor(DEFAULT_CURSOR);
    }

    // Ending a drag sends the current slice again with false, closing the interactive slice
    // change.
    if (m_DragSections) {
      m_ActionController.sliceChange("CC", m_ActionController.getCurrentSlice("CC"), false);
      m_DragSections = false;
    }

    if (m_DragAxial) {
      m_ActionController.sliceChange("CA", m_ActionController.getCurrentSlice("CA"), false);
      m_DragAxial = false;
    }

    m_Attached = false;
    m_Drag = false;
  }

  /**
   * Updates the scale. Helps to position the implant shape
   */
  @Override
  public boolean setScale() {
    // The placement outline depends on m_ScaleFactor, so modes 17 and 25 rebuild it whenever the
    // scale changes.
    boolean scaleChanged = super.setScale();
    if (scaleChanged) {
      if (m_CurrentActionMode == 17) {
        m_ImplantShape = m_ActionController.getImplantShape(false, m_ScaleFactor, m_PixelSize_mm, true);
      } else if (m_CurrentActionMode == 25) {
        m_ImplantShape = m_ActionController.getImplantShape(false, m_ScaleFactor, m_PixelSize_mm, false);
      }
    }
    return scaleChanged;
  }

  // *************************************************************
  // View
  // *************************************************************

  /**
   * Generates a new panoramic slice, after a relevant model or slice change.
   */
  @Override
  protected void generate(Object source, boolean regen) {

    int w = m_Painter.getWidth();
    int h = m_Painter.getHeight();
    // Nothing is generated while the painter has no size; m_SliceGenerationNeeded stays set, so a
    // later event 38 can retry.
    if (w <= 0 || h <= 0) {
      return;
    }

    // The base generate runs without regeneration; the overlay is rebuilt below, after the section
    // fields are refreshed, and only when regen is set.
    super.generate(source, false);
    SliceModelPanoramic sc = (SliceModelPanoramic) source;
    m_SectionDistance = sc.getDistance("CC") / m_PixelSize_mm;
    m_SectionLine = sc.getCurrentSlice("CC");
    m_CrossSectionPeak = sc.getCurrentPeakSection();

    if (regen) {
      regenerate(true, false);
    }

    m_SliceGenerationNeeded = false;
  }

  /**
   * Paints the panoramic image.
   *
   * @param g
   */
  @Override
  public void paintPanel(Graphics g) {

    if (this.isGenerationState() && m_Image != null) {
      if (!m_ImageController.imageAvailable()) {
        return;
      }

      Graphics2D g2 = (Graphics2D) g;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

      super.paintPanel(g2);

      // Draws the outline in modes 17 and 25 while the mouse is over the panel, and in mode 18
      // once a rectangle exists.
      if (((m_CurrentActionMode == 17) || (m_CurrentActionMode == 25)) && m_MouseOn
          || (m_CurrentActionMode == 18) && m_ImplantShape != null) {

        g2.setColor(m_ImplantColor);
        g2.draw(m_ImplantShape);
        if (m_CurrentActionMode == 18) {
          Font f = g2.getFont();
          g2.setFont(f.deriveFont(Font.BOLD, 12));
          int x = (int) m_ImplantShape.getCenterX();
          int y = (int) m_ImplantShape.getMinY();
          // Labels show size in mm, calculated as screen pixels * pixel size / scale, so 100 px *
          // 0.2 / 2.0 gives 10.0. Black text one pixel down and right of the white text forms a
          // shadow, with width at the top centre and height at the right middle.
          String w = m_ValueFormatOneDes.format(m_ImplantShape.getWidth() * m_PixelSize_mm / m_ScaleFactor);
          String h = m_ValueFormatOneDes.format(m_ImplantShape.getHeight() * m_PixelSize_mm / m_ScaleFactor);
          g2.setColor(Color.BLACK);
          g2.drawString(w, x + 1, y + 1);
          g2.setColor(Color.WHITE);
          g2.drawString(w, x, y);
          x = (int) m_ImplantShape.getMaxX();
          y = (int) m_ImplantShape.getCenterY();
          g2.setColor(Color.BLACK);
          g2.drawString(h, x + 1, y + 1);
          g2.setColor(Color.WHITE);
          g2.drawString(h, x, y);
          g2.setFont(f);
        }
      }
    }
  }

  /**
   * Paints the cursors.
   *
   * @param g g2
   */
  @Override
  public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList) {
    // In clear view nothing is drawn; otherwise axial lines are drawn first and section lines over
    // them.
    if (!m_ClearView) {
      g.setStroke(new BasicStroke(1));
      paintAxials(g, scale, xOffset, yOffset, print, color);
      paintSections(g, scale, xOffset, yOffset, print, color, hideList);
    }
  }

  /**
   * Paints the cross sections into the current view component.
   */
  private void paintSections(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList) {
    int prevX = -1;
    // In implant-centric mode no section lines are drawn.
    if (m_ImplantCentricMode)
    // No section lines, if implant centric sections are showing
    {
      return;
    }

    // Only the panel at position 0 draws sections; during full-range printing, only the slice
    // captured in m_NonFullRangeSlice does.
    if (m_Position == 0 && (!m_FullRangePrint || m_NonFullRangeSlice == m_Slice)) {
      Color c;
      Color labelColor;
      if (!color) {
        c = Color.WHITE;
        labelColor = Color.DARK_GRAY;
      } else {
        c = CubeOrientation.SAGITTAL;
        labelColor = CubeOrientation.SAGITTAL;
      }
      Color fullColor = CubeOrientation.TERTIARY_SAGITTAL;
      g.setStroke(new BasicStroke(1));

      // display the section
      int x1 = (int) ((m_SectionLine * scale + .5)) + xOffset, y1, x2 = x1, y2;
      int tickLen;

      // Printed lines span the image height, with ticks 1/16 of the volume Z size. On screen,
      // lines span the painter height minus 2-pixel margins, with 30-pixel ticks.
      if (print) {
        y1 = yOffset;
        y2 = (int) (m_Height * scale) + yOffset;
        tickLen = (int) (m_ImageController.getSizeZ() * scale / 16 + 0.5);
      } else {
        y2 = m_Painter.getHeight() - 2;
        y1 = 2;
        tickLen = 30;
      }

      // The current line is white only when m_SectionLine exactly equals the highlighted position.
      if (m_SectionLine == m_HighlightedSection) {
        g.setColor(Color.WHITE);
      } else {
        g.setColor(c);
      }

      int ordAddition = 1;
      if (m_FullCrossec) {
        ordAddition = (int) ((m_SectionLine / m_SectionDistance)) - m_FocusSection + 1;
      }

      // hideList is indexed by ordinal minus one.
      if (hideList == null || !hideList[m_FocusSection + ordAddition - 1]) {
        // The current line becomes two ticks when sections are hidden or the every-fifth filter
        // excludes its ordinal.
        if (!m_ShowSections || (m_ShowEveryFifth && m_FocusSection + 1 != 1 && (m_FocusSection + ordAddition) % 5 != 0)) {
          g.drawLine(x1, y1, x2, y1 + tickLen);
          g.drawLine(x1, y2, x2, y2 - tickLen);
        } else {
          g.drawLine(x1, y1, x2, y2);
        }
      }

      // display the tangent sections
      if (m_ShowAllSections && !m_ShowTangentCrossSec) {
        if (!color) {
          c = Color.WHITE;
        } else {
          if (m_FullCrossec || print) {
            c = CubeOrientation.SAGITTAL;
          } else {
            c = CubeOrientation.SECONDARY_SAGITTAL;
          }
        }

        int idx = 1;
        int pos;
        // Walks backwards from i = m_FocusSection + ordAddition - 1 down to 0, drawing positions
        // m_SectionLine - i * distance; with focus 2 in grid mode, i goes 2, 1, 0, and i = 2 gets
        // ordinal 1.
        for (int i = m_FocusSection + ordAddition - 1; i > -1; i--) {
          idx = i;
          pos = (int) (m_SectionLine - i * m_SectionDistance + 0.5);
          double tx = m_SectionLine - i * m_SectionDistance;

          // Positions before the first column or at or past the last rotated spline column are
          // skipped.
          if ((int) tx >= 0 && (int) tx < m_SplineVecRotated.size() - 1) {
            if (hideList != null && hideList[m_FocusSection - idx + ordAddition - 1]) {
              continue;
            }
            x1 = (int) ((tx * scale + .5)) + xOffset;
            x2 = x1;
            if (pos == m_HighlightedSection) {
              g.setColor(Color.WHITE);
            } else if (i > m_FocusSection && !print) {
              g.setColor(fullColor);
            } // the full panoramic range
            else {
              g.setColor(c);
            }

            // first section or sections other than each fifth
            if (m_ShowSections && ((m_FocusSection - idx + 1 == 1 && !m_FullCrossec) || !m_ShowEveryFifth
                || (m_FocusSection - idx + ordAddition) % 5 == 0)) {
              g.drawLine(x1, y1, x2, y2);

            } else {
              g.drawLine(x1, y1, x2, y1 + tickLen);
              g.drawLine(x1, y2, x2, y2 - tickLen);
            }
            // section number label
            if (((m_FocusSection - idx + 1 == 1 && !m_FullCrossec) || (!m_ShowEveryFifth || (m_FocusSection - idx + ordAddition) % 5 == 0))
                && m_ShowNumbers && m_OrdinalSectionLabels
                && paintSectionLabel(g, m_FocusSection - idx + ordAddition, x1, y1, prevX, labelColor)) {
              prevX = x1;
            }
          }
        }
        // Forward count: in grid mode, the panels after the focus (5 panels with focus 2 give 3,
        // so i runs 1 to 2); in full mode, the sections that fit before m_Width.
        int gridNextCnt = (m_VisibleSectionCnt - m_FocusSection);
        int fullNextCnt = (int) ((m_Width - m_SectionLine) / m_SectionDistance) + 1;
        int max = m_FullCrossec ? fullNextCnt : gridNextCnt;
        int i;
        for (i = 1; i < max; i++) {
          idx = i;
          pos = (int) (m_SectionLine + i * m_SectionDistance + 0.5);
          double tx = m_SectionLine + i * m_SectionDistance;
          if (tx < m_SplineVecRotated.size()) {
            if (hideList != null && hideList[m_FocusSection + idx + ordAddition - 1]) {
              continue;
            }
            x1 = (int) ((tx * scale + .5)) + xOffset;
            x2 = x1;
            if (pos == m_HighlightedSection) {
              g.setColor(Color.WHITE);
            } else if (i >= gridNextCnt && !print) {
              g.setColor(fullColor);
            } // the full panoramic range
            else {
              g.setColor(c);
            }

            if (m_ShowSections && (!m_ShowEveryFifth || (m_FocusSection + idx + 1 == 1 && !m_FullCrossec)
                || (m_FocusSection + idx + ordAddition) % 5 == 0)) {
              g.drawLine(x1, y1, x2, y2);
            } else {
              g.drawLine(x1, y1, x2, y1 + tickLen);
              g.drawLine(x1, y2, x2, y2 - tickLen);
            }
            if ((!m_ShowEveryFifth || (m_FocusSection + idx + ordAddition) % 5 == 0) && m_ShowNumbers && m_OrdinalSectionLabels
                && paintSectionLabel(g, m_FocusSection + idx + ordAddition, x1, y1, prevX, labelColor)) {
              prevX = x1;
            }
          }
        }
      }

      // display the maximum arch section as a vertical magenta line on top of the section lines and labels
      if (m_ArchMirrorModeOn) {
        // The peak line is drawn last so it stays on top, using y1 and y2 from the section setup
        // above.
        x1 = (int) ((m_CrossSectionPeak * scale + .5)) + xOffset;
        x2 = x1;
        g.setColor(new Color(204, 0, 204));
        g.drawLine(x1, y1, x2, y2);
      }
    }
  }

  /**
   * Paints labels for the cross sections.
   */
  private boolean paintSectionLabel(Graphics2D g, int section, int x, int y, int prevX, Color color) {
    boolean paint = false;
    String str = "" + section;
    // The first label is always drawn; later ones only if the horizontal gap is larger than the
    // text width plus 3 pixels. The result tells the caller whether to update prevX.
    if (prevX < 0) {
      paint = true;
    } else {
      int strw = g.getFontMetrics().stringWidth(str);
      int dist = Math.abs(prevX - x);
      if (dist > strw + 3) {
        paint = true;
      }
    }

    if (paint) {
      // The label is placed one font size plus 4 pixels below the top and shifted 4 pixels left of
      // the line.
      int yoff = g.getFont().getSize() + 4;
      CubeOrientation.paintOrdinalText(g, str, x - 4, y + yoff, color);
    }
    return paint;
  }

  /**
   * Paints implants into the panoramic depiction.
   */
  @Override
  public void paintImplants(boolean print, boolean color) {
    if (m_ImplantPlanModel != null) {
      // Implant and overlay projections are rebuilt together when m_I2d is null, with thickness
      // truncated to whole pixels; activation is then reapplied, because the new objects start
      // without it.
      if (m_I2d == null) {
        m_I2d = m_ImplantPlanModel
            .getPanoramicImplantProjection(m_ModuleKey, m_Slice, m_SplineVec, m_MaxZ, (int) (m_Thickness / m_PixelSize_mm), true);
        m_SI2d = m_ImplantPlanModel
            .getPanoramicSTLImplantProjection(m_ModuleKey, m_Slice, m_SplineVec, m_MaxZ, (int) (m_Thickness / m_PixelSize_mm), true);

        if (m_ImplantPlanModel.getCurrentImplant() != null) {
          updateImplantState(m_ImplantPlanModel);
        }
      }

      if (m_I2d != null) {
        for (int i = 0; i < m_I2d.size(); i++) {
          Implant2D implant = m_I2d.get(i);
          // Type-15 objects are projected but not drawn here.
          if (implant.isVisible() && implant.getType() != 15) {
            implant.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, m_MinZ, m_MaxZ, true);
          }
        }
      }
    }
  }

  /**
   * Paints nerves into the panoramic image.
   */
  @Override
  public void paintNerves(boolean print, boolean color) {
    if (m_PlanImage != null && m_ImplantPlanModel != null) {
      if (m_N2d == null) {
        // Nerve thickness is rounded, while implants truncate: 2.0 mm at 0.3 mm pixels gives 7
        // here and 6 for implants.
        m_N2d = m_ImplantPlanModel.getPanoramicNerveProjection(m_ModuleKey, m_Slice, m_SplineVec, (int) (m_Thickness / m_PixelSize_mm + .5));
      }

      // Selection is reapplied on every paint, and the attached flag mirrors m_Attached so that
      // drag state is drawn.
      if (m_ImplantPlanModel.getCurrentNerve() != null) {
        int nerveId = m_ImplantPlanModel.getCurrentId();

        // Set Current Object
        for (int i = 0; i < m_N2d.size(); i++) {
          Spline2D nerve = m_N2d.get(i);
          if (nerve.getId() == nerveId) {
            m_AttachedObject = nerve;
            if (!m_AttachedObject.ctrlPntsSet()) {
              m_AttachedObject.setCtrlPoints(m_ImplantPlanModel.getCtrlProjection(m_SplineVec, m_Orientation));
            }
            m_AttachedObject.setActivated(true);
            m_AttachedObject.setAttached(m_Attached);
          } else {
            nerve.setActivated(false);
          }
        }
      }
      // Paint Nerves
      m_RenderedNerveLabels.clear();
      for (int i = 0; i < m_N2d.size(); i++) {
        Spline2D nerve = m_N2d.get(i);
        nerve.drawOnImageShinyCached(m_PlanImage, m_Drag, print, color, m_ScaleFactor);
      }
    }
  }

}
