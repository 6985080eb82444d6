/*
 * The axial view of the panoramic sub-module (also its sagittal view and the TMJ axial view): a
 * slice through the volume in the view's orientation with the panoramic curves, the lines of the
 * crossing view, the measurements and the HU value under the mouse drawn over it. In the
 * panoramic drawing mode clicks set the control points of a new panoramic curve, in the editing
 * mode the control points of the current curve are dragged.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;

import belsatec.implant.ModelChangeEvent;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.SliceChangeEvent;
import torrotor.implant.Implant2D;
import torrotor.implant.ImplantPlanModel;
import torrotor.module.ImageController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;

import sellemex.math.RxVector3;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;

/**
 * Shows one slice of the volume in the Z direction, or in the X direction for sagittal keys. Over
 * it are drawn the panoramic curves (Z views only), the lines of the crossing view, the
 * measurements and the HU readout. generate() pulls the geometry from a SliceModel, the event
 * handlers reload parts of it or set a flag when the panel cannot generate now, and the mouse
 * handlers edit m_CtrlPoints in modes 14 and 15 before handing the points to the action
 * controller.
 */
public class AxialSlicePanel extends AbstractSlicePanel {

	/**
	 * Cursor set while control points are drawn (mode 14) and while mode 1 or 104 is switched on.
	 */
	protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1, 30));

	/** Screen distance within which a control point or a cross line is grabbed. */
	private static final int GRAB_DISTANCE = 5;

	// ------------------------------------------------------------ panoramic curves
	/** The current layer of the panoramic curve, in slice pixels (first vector of each triple). */
	protected ArrayList<RxVector3[]> m_FocusVec3Spline;
	/** The layers of the other panoramic panels, from the farthest before to the farthest after. */
	protected ArrayList<ArrayList<RxVector3[]>> m_SecondaryVec3Splines = new ArrayList<ArrayList<RxVector3[]>>();
	/**
	 * Grid focus of the panoramic view, used to number the curves and to map the indices of
	 * m_SecondaryVec3Splines to panels.
	 */
	protected int m_FocusPanoramic = 0;
	/**
	 * Number of panoramic panels; only above 1 are curve labels painted and a highlight kept.
	 */
	protected int m_VisiblePanoramicCnt = 1;
	/**
	 * Panel whose curve is drawn white; -1 highlights none.
	 */
	protected int m_HighlightedPanorama = -1;
	protected boolean m_ShowPanoramic = true;
	protected boolean m_ShowAllPanoramic = true;
	protected boolean m_ShowPanContour = false;
	/**
	 * Contour of the panoramic layer in slice pixels, drawn as a closed path only when it has more
	 * than one point.
	 */
	protected Point2d[] m_PanContourPnts = new Point2d[0];

	// ------------------------------------------------------------ the crossing view
	/** Module key of the view whose slices cross this one as lines (null: none). */
	protected String m_CrossKey;
	/**
	 * Current slice of the crossing view in slice pixels; a negative value hides the cross lines
	 * and disables grabbing them.
	 */
	protected double m_CrossSlice = -1;
	/**
	 * Distance between the panels of the crossing view in slice pixels, the model's mm value
	 * divided by the pixel size.
	 */
	protected double m_CrossDistance;
	/**
	 * Focused panel and panel count of the crossing view's grid; together they give the range of
	 * lines drawn.
	 */
	protected int m_CrossFocus = 0;
	protected int m_CrossVisibleCnt = 1;
	/**
	 * Slice of the crossing view drawn white; -1 when the crossing view has only one panel.
	 */
	protected int m_HighlightedCross = -1;
	protected boolean m_ShowCross = true;
	/** Whether the lines of all panels of the crossing view are drawn, not only the focused one. */
	protected boolean m_ShowAllSagittal = true;
	/**
	 * Set by a left press near the focused cross line and cleared on release; while set, drags
	 * move the crossing view's slice.
	 */
	private boolean m_DragCross = false;

	/** The plan the implant events came from. */
	protected ImplantPlanModel m_PlanModel;
	/** Whether the voxel coordinates are written over the slice. */
	protected boolean m_coords_checked = false;

	// ------------------------------------------------------------ drawing of a panoramic curve
	private LinkedList<Point> m_CtrlPoints = new LinkedList<Point>();
	/**
	 * Index into m_CtrlPoints of the point under the mouse in editing mode, -1 when none is held.
	 */
	private int m_DraggedCtrl = -1;

	/**
	 * The view direction and the crossing key are derived from moduleKey here; the rest of the
	 * geometry is read later in generate().
	 */
	public AxialSlicePanel(CubeOrientation orient, AbstractUI container, ActionController controller, ImageController imageController,
			int position, String moduleKey, Color c) {
		super(controller, imageController, moduleKey, container, position, orient, true);
		m_Color = c;
		m_ShowTitle = true;
		// Sagittal keys look along X, every other key along Z.
		if (Constant3D.sagittalModule(moduleKey)) {
			m_Dir = CubeOrientation.DIR_X;
			m_Title = ResImg3D.L_SAGITTAL;
		} else {
			m_Dir = CubeOrientation.DIR_Z;
			m_Title = ResImg3D.L_AXIAL;
		}
		// If the UI key has no matching view the lookup throws, and the null key then turns off
		// every cross-line feature.
		try {
			String ui = Constant3D.getUIKey(moduleKey);
			// A Z view is crossed by the sagittal view of its UI, an X view by the axial view.
			m_CrossKey = (m_Dir == CubeOrientation.DIR_Z) ? Constant3D.getSagittalOfThisModule(ui) : Constant3D.getAxialOfThisModule(ui);
		} catch (RuntimeException e) {
			m_CrossKey = null;
		}
	}

	@Override
	public String getModuleKey() {
		return m_ModuleKey;
	}

	/** @return the key of the panoramic view of this module, null when it has none */
	protected String panoramicKey() {
		// Returns null instead of throwing, so callers can treat a module without a panoramic view
		// as having no curves.
		try {
			return Constant3D.getPanoramicOfThisModule(uiKey());
		} catch (RuntimeException e) {
			return null;
		}
	}

	// ------------------------------------------------------------ geometry

	/** Fits the slice into the painter (times the zoom) and centres it. */
	@Override
	public boolean setScale() {
		// Without a painter or a slice size no scale can be computed; false also tells the caller
		// nothing changed.
		if (m_Painter == null || m_Width <= 0 || m_Height <= 0) {
			return false;
		}
		Dimension d = m_Painter.getSize();
		if (d.width <= 0) {
			return false;
		}
		// The zoom multiplies the usable painter size, so at zoom 2 the slice is scaled to twice
		// the fitted size; the smaller of the two factors keeps both sides of the slice within
		// that size.
		double wscale = (d.width * m_ZoomFactor - 2 * BORDER) / (double) m_Width;
		double hscale = (d.height * m_ZoomFactor - 2 * BORDER) / (double) m_Height;
		double scale = Math.min(wscale, hscale);
		// Centres the scaled slice inside the border; with a zoom above 1 the scaled slice is
		// larger than the painter and the offsets can turn negative, pushing the image past the
		// top left.
		int xOffset = (int) ((d.width - 2 * BORDER - m_Width * scale) / 2 + 0.5) + BORDER;
		int yOffset = (int) ((d.height - 2 * BORDER - m_Height * scale) / 2 + 0.5) + BORDER;
		// The returned flag lets the handler of event 28 regenerate only when scale or offsets
		// really moved and otherwise just repaint.
		boolean changed = scale != m_ScaleFactor || xOffset != m_Xoffset || yOffset != m_Yoffset;
		m_ScaleFactor = scale;
		m_Xoffset = xOffset;
		m_Yoffset = yOffset;
		return changed;
	}

	/**
	 * Reads the grid, distance, thickness and focus of this view from the slice model, places
	 * the slice of this panel, loads the panoramic curves and, with regen, makes the image.
	 */
	protected void generate(Object source, boolean regen) {
		// A painter with no size yet or a source other than a SliceModel leaves the state
		// untouched.
		if (m_Painter == null || m_Painter.getWidth() <= 0 || m_Painter.getHeight() <= 0 || !(source instanceof SliceModel)) {
			return;
		}
		SliceModel model = (SliceModel) source;
		m_PixelSize_mm = model.getPixelSize();
		SliceView view = model.getSliceView(m_ModuleKey);
		m_Focus = view.getGridFocus();
		m_VisibleCnt = view.getGridPanelCnt();
		// The model gives the panel distance in mm; dividing by the pixel size gives slice pixels.
		m_Distance = model.getDistance(m_ModuleKey) / m_PixelSize_mm;
		m_FocusSlice = model.getCurrentSlice(m_ModuleKey);
		m_Thickness = model.getThickness(m_Position, m_ModuleKey);
		m_Width = m_Orientation.getWidth(m_Dir);
		m_Height = m_Orientation.getHeight(m_Dir);
		m_Depth = m_Orientation.getSize(m_Dir);
		// This panel sits m_Position rounded distances from the focused slice: focus 50, position
		// -1 and distance 4.6 give 50 - 5 = 45.
		setSlice(m_FocusSlice + m_Position * (int) (m_Distance + 0.5));
		loadCrossView(model);
		loadPanoramicCurves(model);
		setScale();
		loadAnnotations();
		if (regen) {
			regenerate(true);
		}
		// Clearing the flag keeps event 38 from generating the same state a second time.
		m_SliceGenerationNeeded = false;
	}

	/** Reads the position, grid and highlight of the crossing view. */
	protected void loadCrossView(SliceModel model) {
		// Without a crossing view nothing is read and the defaults stay.
		if (m_CrossKey == null) {
			return;
		}
		try {
			m_CrossSlice = model.getCurrentSlice(m_CrossKey);
			m_CrossDistance = model.getDistance(m_CrossKey) / m_PixelSize_mm;
			SliceView view = model.getSliceView(m_CrossKey);
			m_CrossFocus = view.getGridFocus();
			m_CrossVisibleCnt = view.getGridPanelCnt();
		} catch (RuntimeException e) {
			// Any failure hides the cross lines through the negative slice.
			m_CrossSlice = -1;
		}
	}

	/** Reads the current panoramic curve, the curves of the other panoramic panels and the contour. */
	protected void loadPanoramicCurves(SliceModel model) {
		String panKey = panoramicKey();
		// Only Z views of a panoramic model with a panoramic key show curves; otherwise both lists
		// are reset so no earlier curves stay drawn.
		if (!(model instanceof SliceModelPanoramic) || panKey == null || m_Dir != CubeOrientation.DIR_Z) {
			m_FocusVec3Spline = null;
			m_SecondaryVec3Splines = new ArrayList<ArrayList<RxVector3[]>>();
			return;
		}
		SliceModelPanoramic sc = (SliceModelPanoramic) model;
		// The current curve comes from the model's current panoramic; the others are the layers of
		// the remaining panels of panKey.
		m_FocusVec3Spline = sc.getVec3Spline(sc.getCurrentPanoramic());
		m_SecondaryVec3Splines = sc.getSecondaryVec3Splines(panKey);
		SliceView view = sc.getSliceView(panKey);
		m_FocusPanoramic = view.getGridFocus();
		m_VisiblePanoramicCnt = view.getGridPanelCnt();
		m_HighlightedPanorama = sc.getHighlitedPanorama();
		m_PanContourPnts = sc.getContourPoints();
	}

	/** The voxel of the slice pixel pnt (already unscaled, not mirrored). */
	protected javax.vecmath.Point3d convertTo3D(Point pnt) {
		// The slice pixel keeps x and y and takes this panel's slice as z.
		return new javax.vecmath.Point3d(pnt.x, pnt.y, m_Slice);
	}

	/** @return the slice pixel (unscaled, without offsets) of the screen point p */
	protected Point toImage(Point p) {
		// Integer truncation: with scale 2 and x offset 10, screen x 31 gives (31 - 10) / 2 =
		// 10.5, so pixel 10.
		return new Point((int) ((p.x - m_Xoffset) / m_ScaleFactor), (int) ((p.y - m_Yoffset) / m_ScaleFactor));
	}

	/** @return the screen position of the crossing view's slice s along this view's width or height */
	private int crossLineScreen(double s, double scale, int offset) {
		// Z views place the crossing slice along the width, X views along the height; a mirrored
		// direction counts it from the far edge: width 200, m_WDir -1, s 50 gives 150, then 150 ×
		// 2 + 10 = 310 at scale 2 and offset 10.
		double pos = (m_Dir == CubeOrientation.DIR_Z) ? ((m_WDir < 0) ? m_Width - s : s) : ((m_HDir < 0) ? m_Height - s : s);
		return (int) (pos * scale + 0.5) + offset;
	}

	// ------------------------------------------------------------ events

	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {
		super.sliceChangePerformed(event);
		int id = event.getID();
		boolean changeOn = event.getChangeState();
		Object src = event.getSource();
		// Events from any other source are ignored here, after the superclass has seen them.
		if (!(src instanceof SliceModel)) {
			return;
		}
		SliceModel model = (SliceModel) src;
		switch (id) {
		// Generates only when an earlier event left the generation flag set.
		case 38:
			if (isGenerationState() && m_SliceGenerationNeeded) {
				generate(src, true);
			}
			break;
		// Both events drop the mirroring and the zoom and force a fresh copy of the scale before
		// the slice is built again or deferred.
		case 18:
		case 27:
			m_WDir = 1;
			m_HDir = 1;
			m_ZoomFactor = 1.0;
			m_ResetScaleCopy = true;
			if (isGenerationState()) {
				generate(src, true);
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;
		case 2: {
			String key = event.getKey();
			if (m_ModuleKey.equals(key)) {
				// While a change is still in progress only the panel at position 0 follows it; the
				// other panels move once it ends with changeOn false.
				if (m_Position != 0 && changeOn) {
					return;
				}
				if (isGenerationState()) {
					m_FocusSlice = model.getCurrentSlice(m_ModuleKey);
					// Same placement rule as in generate(), with the distance read again from the
					// model.
					setSlice(m_FocusSlice + m_Position * (int) (model.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5));
					loadAnnotations();
					regenerate(!changeOn, 1);
				} else {
					m_SliceGenerationNeeded = true;
				}
			} else if (isGenerationState()) {
				// Another view's slice moved; only the crossing view changes what is drawn here,
				// and other keys just cause a repaint.
				if (key != null && key.equals(m_CrossKey)) {
					loadCrossView(model);
				}
				m_Painter.repaint();
			}
			break;
		}
		// These events reload the curves without rebuilding the image.
		case 0:
		case 4:
		case 5:
		case 6:
		case 16:
		case 45:
			if (isGenerationState()) {
				loadPanoramicCurves(model);
				m_Painter.repaint();
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;
		case 1:
			if (isGenerationState()) {
				m_Painter.repaint();
			}
			break;
		case 11:
			if (isGenerationState()) {
				double distance = model.getDistance(m_ModuleKey) / m_PixelSize_mm;
				// Only a finished change of this view's distance moves the slice; otherwise the
				// crossing view may have changed, so its lines are reloaded.
				if (distance != m_Distance && !changeOn) {
					m_Distance = distance;
					m_FocusSlice = model.getCurrentSlice(m_ModuleKey);
					setSlice(m_FocusSlice + m_Position * (int) (m_Distance + 0.5));
					loadAnnotations();
					regenerate(true);
				} else {
					loadCrossView(model);
					m_Painter.repaint();
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;
		case 12:
			// The thickness matters only for this view's own key.
			if (m_ModuleKey.equals(event.getKey())) {
				m_Thickness = model.getThickness(m_Position, m_ModuleKey);
				if (isGenerationState()) {
					regenerate(true);
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
			break;
		case 29:
			if (isGenerationState()) {
				// This view's own key rebuilds everything; other keys only refresh the overlays.
				if (m_ModuleKey.equals(event.getKey())) {
					generate(src, true);
				} else {
					loadCrossView(model);
					loadPanoramicCurves(model);
					m_Painter.repaint();
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;
		case 37:
			if (isGenerationState()) {
				if (model instanceof SliceModelPanoramic) {
					SliceModelPanoramic sc = (SliceModelPanoramic) model;
					// With a single panel nothing is highlighted, so a lone curve or line is never
					// drawn white.
					m_HighlightedPanorama = (m_VisiblePanoramicCnt > 1) ? sc.getHighlitedPanorama() : -1;
					// Z views take the sagittal highlight, X views the axial one, matching
					// m_CrossKey.
					m_HighlightedCross = (m_CrossVisibleCnt > 1)
							? ((m_Dir == CubeOrientation.DIR_Z) ? sc.getHighlitedSagittal() : sc.getHighlitedAxial())
							: -1;
				}
				m_Painter.repaint();
			}
			break;
		case 19:
		case 21:
			if (isGenerationState()) {
				regenerate(true);
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;
		case 28:
			if (isGenerationState()) {
				if (setScale()) {
					regenerate(true);
				} else {
					m_Painter.repaint();
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;
		case 20:
			// Cube id 0 applies to every panel, any other id only to panels of that cube.
			if (event.getCubeId() == 0 || event.getCubeId() == m_CubeId) {
				resetImage();
				m_FocusVec3Spline = null;
				m_Painter.repaint();
			}
			break;
		case 22:
		case 23:
			// The annotations are cleared only in the panel under the mouse or in the focused
			// panel.
			if (m_MouseOn || m_Position == 0) {
				clearAnnotations();
				if (isGenerationState()) {
					m_Painter.repaint();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		super.actionModeChangePerformed(event);
		// Any mode change forces a fresh copy of the scale.
		m_ResetScaleCopy = true;
		int id = event.getID();
		boolean on = event.on();
		switch (id) {
		case 6:
			// Drawing always starts with an empty list, dropping any points left from earlier.
			m_CtrlPoints = new LinkedList<Point>();
			setPanoramicMode(14, on);
			break;
		case 7:
			// Editing works on a copy of the current curve's points; turning it off empties the
			// list.
			m_CtrlPoints = on ? new LinkedList<Point>(m_ActionController.getPanoramicCtrlPoints(m_ModuleKey)) : new LinkedList<Point>();
			setPanoramicMode(15, on);
			break;
		case 8:
			m_ShowPanContour = on;
			break;
		case 11:
			// The crossing lines of X views are switched by event 53 instead.
			if (m_Dir == CubeOrientation.DIR_Z) {
				m_ShowCross = on;
			}
			break;
		case 12:
			m_ShowPanoramic = on;
			break;
		case 18:
			m_ShowNerves = on;
			break;
		case 28:
			if (m_ModuleKey.equals(event.getModuleKey())) {
				if (m_Dir == CubeOrientation.DIR_Z) {
					// Z views mirror their height, X views their width; on means the mirroring is
					// off.
					mirrorHeightDir(!on);
				} else {
					mirrorWidthDir(!on);
				}
			}
			break;
		// Events 33 and 34 both set the same flag, 33 for X views and 34 for Z views.
		case 33:
			if (m_Dir != CubeOrientation.DIR_Z) {
				m_ShowAllSagittal = on;
			}
			break;
		case 34:
			if (m_Dir == CubeOrientation.DIR_Z) {
				m_ShowAllSagittal = on;
			}
			break;
		case 36:
			m_ShowAllPanoramic = on;
			break;
		case 53:
			// Applies only when the event names this view's crossing view.
			if (m_CrossKey != null && m_CrossKey.equals(event.getModuleKey())) {
				m_ShowCross = on;
			}
			break;
		case 1:
		case 104:
			// Sets mode 16 with the pen cursor, or back to mode 0.
			m_CurrentActionMode = on ? 16 : 0;
			if (m_Painter != null) {
				m_Painter.setCursor(on ? penCursor : DEFAULT_CURSOR);
			}
			break;
		default:
			break;
		}
		// Every mode event ends in a repaint when the panel can generate.
		if (isGenerationState() && m_Painter != null) {
			m_Painter.repaint();
		}
	}

	/** Switches the drawing (14) or editing (15) of the panoramic curve on or off. */
	private void setPanoramicMode(int mode, boolean on) {
		// Any mode switch drops a control point still held.
		m_DraggedCtrl = -1;
		if (on) {
			m_CurrentActionMode = mode;
			// Detaching the selected object keeps curve drawing or editing from moving it.
			m_AttachedObject = null;
			m_Attached = false;
		} else if (m_CurrentActionMode == mode) {
			m_CurrentActionMode = 0;
		}
		if (m_Painter != null) {
			m_Painter.setCursor(on && mode == 14 ? penCursor : DEFAULT_CURSOR);
		}
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		// The plan is kept whether or not the panel can generate now.
		if (event.getSource() instanceof ImplantPlanModel) {
			m_PlanModel = (ImplantPlanModel) event.getSource();
		}
		if (isGenerationState()) {
			super.modelChangePerformed(event);
		} else {
			// The model change is applied later, when generation is possible again.
			m_ModelGenerationNeeded = true;
		}
	}

	// ------------------------------------------------------------ mouse

	@Override
	public boolean handleMousePress(UserActionAdapter e) {
		Point img = toImage(e.getPoint());
		boolean inGear = false;
		// In drawing mode a left click inside the image adds a point, and a right press or a
		// double click finishes the curve; presses outside still count as handled.
		if (m_CurrentActionMode == 14) {
			if (pointInsideImage(img)) {
				if (e.isRightDown() || e.getClickCount() > 1) {
					finishPanoramicDrawing();
				} else {
					m_CtrlPoints.add(img);
				}
				m_Painter.repaint();
			}
			inGear = true;
		} else if (m_CurrentActionMode == 15) {
			// In editing mode a press only picks the point to drag; a miss leaves -1 and drags do
			// nothing.
			m_DraggedCtrl = findCtrlPoint(e.getPoint());
			inGear = true;
		} else {
			inGear = handleMeasurementPress(e, img);
			if (inGear) {
				m_Painter.repaint();
			}
		}
		return inGear;
	}

	/** Hands the drawn control points over as a new panoramic curve and ends the drawing. */
	private void finishPanoramicDrawing() {
		// At least three points make a curve; with fewer the points are dropped but drawing still
		// ends.
		if (m_CtrlPoints.size() > 2) {
			m_ActionController.createNewPanoramicCurve(m_ModuleKey, new LinkedList<Point>(m_CtrlPoints));
		}
		m_CtrlPoints = new LinkedList<Point>();
		// Ends the drawing through the controller, whose mode event then resets the mode here.
		m_ActionController.setPanoramicDrawingMode(uiKey(), false);
	}

	/** @return the index of the control point near the screen point p, -1 when none */
	private int findCtrlPoint(Point p) {
		// The first point in list order within GRAB_DISTANCE wins: point (20, 30) at scale 2 and
		// offsets 10 sits at screen (50, 70), so a press at (53, 73), about 4.2 away, grabs it.
		for (int i = 0; i < m_CtrlPoints.size(); i++) {
			Point c = m_CtrlPoints.get(i);
			if (p.distance(c.x * m_ScaleFactor + m_Xoffset, c.y * m_ScaleFactor + m_Yoffset) <= GRAB_DISTANCE) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean handleModelessPress(UserActionAdapter e) {
		// In the curve modes and in mode 1 no object or line is picked by a modeless press.
		if (m_CurrentActionMode == 1 || m_CurrentActionMode == 14 || m_CurrentActionMode == 15) {
			return false;
		}
		// The point is made relative to the image origin but stays scaled; contains() gets the
		// scale to compare with.
		Point pnt = new Point(e.getPoint().x - m_Xoffset, e.getPoint().y - m_Yoffset);
		// A double click on the already attached object detaches it and opens its dialog instead
		// of picking again.
		if (m_AttachedObject != null && m_AttachedObject.contains(pnt, m_ScaleFactor, 0) && e.getClickCount() > 1) {
			m_AttachedObject.setAttached(false);
			openDialog();
			return true;
		}
		activateObject(pnt, e.isShiftDown(), e.isRightDown());
		m_LastMousePoint = e.getPoint();
		if (m_Attached) {
			m_Painter.setCursor(crossHairCursor);
			return true;
		}
		// A left press within GRAB_DISTANCE (strictly less) of the focused cross line, measured
		// across it, starts dragging it.
		if (e.isLeftDown() && m_CrossKey != null && m_ShowCross && m_CrossSlice >= 0) {
			int line = crossLineScreen(m_CrossSlice, m_ScaleFactor, (m_Dir == CubeOrientation.DIR_Z) ? m_Xoffset : m_Yoffset);
			int at = (m_Dir == CubeOrientation.DIR_Z) ? e.getPoint().x : e.getPoint().y;
			if (Math.abs(at - line) < GRAB_DISTANCE) {
				m_DragCross = true;
				m_Painter.setCursor(Cursor.getPredefinedCursor((m_Dir == CubeOrientation.DIR_Z) ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR));
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean handleMouseDrag(UserActionAdapter e) {
		// The superclass sees the drag first; its result still triggers the repaint at the end.
		boolean inGear = super.handleMouseDrag(e);
		Point img = toImage(e.getPoint());
		// A held control point takes the drag, in image pixels and without clamping to the slice.
		if (m_CurrentActionMode == 15 && m_DraggedCtrl >= 0) {
			m_CtrlPoints.set(m_DraggedCtrl, img);
			m_Painter.repaint();
			return true;
		}
		if (handleMeasurementDrag(img)) {
			inGear = true;
		} else if (m_DragCross) {
			// Inverse of crossLineScreen, including the mirroring, sent with true so the crossing
			// view follows the drag as an ongoing change; values below 0 are raised to 0.
			double s = (m_Dir == CubeOrientation.DIR_Z) ? ((m_WDir < 0) ? m_Width - img.x : img.x) : ((m_HDir < 0) ? m_Height - img.y : img.y);
			m_ActionController.sliceChange(m_CrossKey, Math.max(0, s), true);
			inGear = true;
		}
		if (inGear) {
			m_Painter.repaint();
		}
		return inGear;
	}

	@Override
	public void handleMouseRelease(UserActionAdapter e) {
		// The edited curve is handed over once, on release, as a copy of the points.
		if (m_CurrentActionMode == 15 && m_DraggedCtrl >= 0) {
			m_DraggedCtrl = -1;
			m_ActionController.editCurrentPanoramicCurve(m_ModuleKey, new LinkedList<Point>(m_CtrlPoints));
		} else if (handleMeasurementRelease()) {
			// After a measurement the cursor depends on whether a mode is still active.
			m_Painter.setCursor(m_CurrentActionMode == 0 ? DEFAULT_CURSOR : crossHairCursor);
		} else if (m_Attached && m_AttachedObject != null) {
			// The attached object's move is applied only when it really moved.
			if (m_AttachedObject.moved()) {
				handleMouseReleaseAttachedMovement();
			}
			if (m_AttachedObject != null) {
				m_AttachedObject.setAttached(false);
			}
			m_Painter.setCursor(DEFAULT_CURSOR);
		}
		// Resending the crossing view's current slice with false ends the change the drags
		// started, so waiting panels can update.
		if (m_DragCross) {
			m_DragCross = false;
			m_ActionController.sliceChange(m_CrossKey, m_ActionController.getCurrentSlice(m_CrossKey), false);
			m_Painter.setCursor(DEFAULT_CURSOR);
		}
		// Every release clears attachment and drag, whatever path was taken above.
		m_Attached = false;
		m_Drag = false;
		m_Painter.repaint();
	}

	@Override
	protected void handleMouseClick(UserActionAdapter e) {
		// A single click with no mode active makes this panel the highlighted one.
		if (m_CurrentActionMode == 0 && e.getClickCount() == 1) {
			m_ActionController.setHighlightedIndex(m_Position, m_ModuleKey);
		}
	}

	/** Opens the popup of the sub-module unless a tool or an object takes the right click. */
	@Override
	public void handlePopUp(MouseEvent me) {
		// The popup stays closed in the curve modes, in mode 16, while an object is attached or
		// when tool popups are disabled.
		if (m_CurrentActionMode == 14 || m_CurrentActionMode == 15 || m_CurrentActionMode == 16 || m_Attached || !m_AllowToolPop) {
			return;
		}
		Point p = me.getPoint();
		// showPopup takes screen coordinates, so the painter-relative point is converted first.
		SwingUtilities.convertPointToScreen(p, m_Painter);
		m_CubeContainer.showPopup(p, this);
	}

	@Override
	public void handleMouseEntering() {
		// The hover flag gates the HU readout and the rubber band line, hence the repaint.
		m_MouseOn = true;
		if (m_Painter != null) {
			m_Painter.repaint();
		}
	}

	@Override
	public void handleMouseExiting() {
		m_MouseOn = false;
		if (m_Painter != null) {
			m_Painter.repaint();
		}
	}

	@Override
	public void handleMouseMove(UserActionAdapter e) {
		// The mouse point is stored for the rubber band line drawn in mode 14.
		super.handleMouseMove(e);
		m_LastMousePoint = e.getPoint();
		handleCursorUpdate(e);
		// No repaint is requested while a regeneration is running.
		if (m_Painter != null && !m_RegenerateRunning) {
			m_Painter.repaint();
		}
	}

	@Override
	public void handleCursorUpdate(UserActionAdapter e) {
		// In editing mode the hand cursor appears only over a grabbable control point.
		if (m_CurrentActionMode == 14) {
			m_Painter.setCursor(penCursor);
		} else if (m_CurrentActionMode == 15) {
			m_Painter.setCursor(findCtrlPoint(e.getPoint()) >= 0 ? handCursor : DEFAULT_CURSOR);
		} else {
			super.handleCursorUpdate(e);
		}
	}

	// ------------------------------------------------------------ objects

	/** Hits the implants, surface models and nerves before the measurements. */
	@Override
	protected Vector<Model2D> gatherHitObjects(Point pnt, double scale, int minY, int wDir, int hDir, boolean annotations,
			boolean regions) {
		// Implants, surface models and nerves come before the superclass hits, so they are found
		// first; hidden implants are skipped.
		Vector<Model2D> hits = new Vector<Model2D>();
		for (Vector<? extends Model2D> list : java.util.Arrays.asList(m_I2d, m_SI2d, m_N2d)) {
			if (list != null) {
				for (Model2D m : list) {
					if (!(m instanceof Implant2D) || ((Implant2D) m).isVisible()) {
						if (m.contains(pnt, scale, minY)) {
							hits.add(m);
						}
					}
				}
			}
		}
		hits.addAll(super.gatherHitObjects(pnt, scale, minY, wDir, hDir, annotations, regions));
		return hits;
	}

	/** Implants are drawn by the planning view; here the list of projections is drawn as it is. */
	protected void paintImplants(Graphics2D g2d, int w, int h, boolean print, boolean color, double scale, int rangeMin) {
		// Only visible implants are drawn, each with its own activation state.
		if (m_I2d != null) {
			for (Implant2D implant : m_I2d) {
				if (implant.isVisible()) {
					implant.drawOnImage(g2d, w, h, print, color, scale, implant.activated(), rangeMin);
				}
			}
		}
	}

	// ------------------------------------------------------------ painting

	@Override
	public void paintPanel(Graphics g) {
		// Nothing is drawn until an image exists and the panel can generate.
		if (m_Painter == null || !isGenerationState() || m_Image == null) {
			return;
		}
		// Quickshot mode draws an inverted copy of the image.
		g.drawImage(m_Quickshot ? sellemex.tools.ImageTools.invertImage(m_Image) : m_Image, 0, 0, null);
	}

	@Override
	public void paintOverlay(Graphics g) {
		// The overlays use the regen scale and offsets rather than m_ScaleFactor and
		// m_Xoffset/m_Yoffset.
		if (m_Image == null || !isGenerationState()) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		paintScale(g2, regenScaleFactor, false, true);
		paintAccessories(g2, regenXoffset, regenYoffset, false, true);
		// The cursors are drawn with a thin stroke, and the previous stroke is restored afterwards
		// for the later painting.
		java.awt.Stroke old = g2.getStroke();
		g2.setStroke(new BasicStroke(0.5f));
		paintCursors(g2, regenScaleFactor, regenXoffset, regenYoffset, false, true, null);
		g2.setStroke(old);
		// Control points exist only in the curve modes; they are placed with the current scale and
		// offsets.
		if (m_CurrentActionMode == 14 || m_CurrentActionMode == 15) {
			paintCtrlPoints(g2);
		}
		// The orientation labels leave 19 pixels at the right edge of the painter.
		paintOrientationLabels(g2, m_Painter.getWidth() - 19, m_Painter.getHeight());
		if (!m_ClearView && m_ShowTitle) {
			CubeOrientation.paintTitleText(g2, m_Title, 13, 22, m_Color);
		}
	}

	/** Draws the control points of the curve being drawn or edited, joined in their order. */
	private void paintCtrlPoints(Graphics2D g2) {
		g2.setColor(CubeOrientation.PANORAMA);
		g2.setStroke(new BasicStroke(1.5f));
		Point prev = null;
		for (Point c : m_CtrlPoints) {
			// Each point becomes a 7×7 square centred on its screen position and is joined to the
			// previous one.
			Point s = new Point((int) (c.x * m_ScaleFactor + m_Xoffset), (int) (c.y * m_ScaleFactor + m_Yoffset));
			g2.fillRect(s.x - 3, s.y - 3, 7, 7);
			if (prev != null) {
				g2.drawLine(prev.x, prev.y, s.x, s.y);
			}
			prev = s;
		}
		// While drawing, a line from the last point follows the mouse inside the panel.
		if (m_CurrentActionMode == 14 && prev != null && m_MouseOn && m_LastMousePoint != null) {
			g2.drawLine(prev.x, prev.y, m_LastMousePoint.x, m_LastMousePoint.y);
		}
	}

	/** Nerves and surface models, then the measurements of the slice, at the image position. */
	@Override
	public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
		// A clear view or a panel without slice size shows no accessories.
		if (m_ClearView || m_Width <= 0 || m_Height <= 0) {
			return;
		}
		super.paintAccessories(g2, xPos, yPos, print, color);
		if (m_ShowAnnotations) {
			// The annotations are painted on a translated copy so they use image coordinates
			// without shifting g2 for later painting.
			Graphics2D p2d = (Graphics2D) g2.create();
			p2d.translate(xPos, yPos);
			paintAnnotations(p2d, print, color);
			p2d.dispose();
		}
	}

	/** The panoramic curves, the lines of the crossing view, the panel number and the HU value. */
	@Override
	public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList) {
		// Clear view hides curves, lines and all numbers.
		if (m_ClearView) {
			return;
		}
		paintPanoramas(g, scale, xOffset, yOffset, print, color);
		paintCrossLines(g, scale, xOffset, yOffset, print, color);
		// Numbers are left out of prints; the panel number is 1-based, e.g. focus 2 and position
		// -1 read "2".
		if (m_ShowNumbers && !print) {
			if (m_VisibleCnt > 1) {
				String str = String.valueOf(m_Focus + m_Position + 1);
				CubeOrientation.paintOrdinalText(g, str, m_Painter.getWidth() - 8 - g.getFontMetrics().stringWidth(str), 15,
						color ? m_Color : Color.DARK_GRAY);
			}
			if (m_MouseOn) {
				CubeOrientation.paintHUText(g, m_HU, m_Painter.getWidth() - 61, m_Painter.getHeight() - 31);
				if (m_coords_checked) {
					// The coordinates are truncated to whole voxels and joined by semicolons.
					CubeOrientation.paintOrdinalText(g, (int) m_CurrX + ";" + (int) m_CurrY + ";" + (int) m_CurrZ, 13,
							m_Painter.getHeight() - 31, m_Color);
				}
			}
		}
	}

	/** Lines where the slices of the crossing view cut this slice; the focused one fully drawn. */
	protected void paintCrossLines(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color) {
		// No crossing key, hidden lines, an unknown slice or no width: nothing to draw.
		if (m_CrossKey == null || !m_ShowCross || m_CrossSlice < 0 || m_Width <= 0) {
			return;
		}
		Color c = color ? ((m_Dir == CubeOrientation.DIR_Z) ? CubeOrientation.SAGITTAL : CubeOrientation.AXIAL) : Color.WHITE;
		// With all lines on, i runs over every panel relative to the focused one: focus 1 and
		// count 3 give -1 to 1; otherwise only 0.
		int from = m_ShowAllSagittal ? -m_CrossFocus : 0;
		int to = m_ShowAllSagittal ? m_CrossVisibleCnt - m_CrossFocus - 1 : 0;
		int limit = (m_Dir == CubeOrientation.DIR_Z) ? m_Width : m_Height;
		for (int i = from; i <= to; i++) {
			// Cross slice 80 and distance 10.4 give a rounded step of 10, so i = -1 draws slice
			// 70.
			double s = m_CrossSlice + i * (int) (m_CrossDistance + 0.5);
			// Slices beyond the view's width (Z) or height (X) are skipped.
			if (s < 0 || s >= limit) {
				continue;
			}
			// The highlighted slice is white, the focused line fully opaque, the others at alpha
			// 140.
			g.setColor((int) s == m_HighlightedCross ? Color.WHITE : (i == 0 ? c : new Color(c.getRed(), c.getGreen(), c.getBlue(), 140)));
			if (m_Dir == CubeOrientation.DIR_Z) {
				int x = crossLineScreen(s, scale, xOffset);
				// Printing limits the line to the image; on screen it spans the whole painter.
				int y1 = print ? yOffset : 0;
				int y2 = print ? yOffset + (int) (m_Height * scale) : m_Painter.getHeight();
				g.drawLine(x, y1, x, y2);
			} else {
				int y = crossLineScreen(s, scale, yOffset);
				int x1 = print ? xOffset : 0;
				int x2 = print ? xOffset + (int) (m_Width * scale) : m_Painter.getWidth();
				g.drawLine(x1, y, x2, y);
			}
		}
	}

	/**
	 * The current panoramic curve, on request the curves of the other panoramic panels (numbered
	 * when there are several), and the contour of the panoramic layer.
	 */
	protected void paintPanoramas(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg) {
		// Implant-centric mode and an empty or missing current curve hide every curve and the
		// contour.
		if (m_FocusVec3Spline == null || m_FocusVec3Spline.isEmpty() || !m_ShowPanoramic || m_ImplantCentricMode) {
			return;
		}
		Color color = colorImg ? CubeOrientation.PANORAMA : Color.WHITE;
		Color labelColor = colorImg ? CubeOrientation.PANORAMA : Color.DARK_GRAY;
		g.setStroke(new BasicStroke(1.0f));
		g.setColor(m_HighlightedPanorama == m_FocusPanoramic ? Color.WHITE : color);
		float[] end = drawCurve(g, m_FocusVec3Spline, scale, xOffset, yOffset);
		float prevX = -1, prevY = -1;
		// Labels appear only with several panels; prevX -1 means no earlier label to avoid.
		if (m_ShowNumbers && m_VisiblePanoramicCnt > 1 && paintPanoramaLabel(g, m_FocusPanoramic + 1, end[0], end[1], prevX, prevY, labelColor)) {
			prevX = end[0];
			prevY = end[1];
		}
		if (m_ShowAllPanoramic && !m_FullRangePrint) {
			// In colour, printed secondary curves take the main panoramic colour, on screen the
			// secondary one.
			Color secondary = colorImg ? (print ? CubeOrientation.PANORAMA : CubeOrientation.SECONDARY_PANORAMA) : Color.LIGHT_GRAY;
			for (int i = 0; i < m_SecondaryVec3Splines.size(); i++) {
				ArrayList<RxVector3[]> spline = m_SecondaryVec3Splines.get(i);
				if (spline == null || spline.isEmpty()) {
					continue;
				}
				// The secondary list leaves out the focused panel, so indices from it on shift up
				// one: focus 1 maps i = 0 to panel 0 and i = 1 to panel 2.
				int panel = (i < m_FocusPanoramic) ? i : i + 1;
				g.setColor(m_HighlightedPanorama == panel ? Color.WHITE : secondary);
				end = drawCurve(g, spline, scale, xOffset, yOffset);
				if (m_ShowNumbers && paintPanoramaLabel(g, panel + 1, end[0], end[1], prevX, prevY, labelColor)) {
					prevX = end[0];
					prevY = end[1];
				}
			}
		}
		// The contour is left out of full-range prints.
		if (m_ShowPanContour && !m_FullRangePrint && m_PanContourPnts != null && m_PanContourPnts.length > 1) {
			g.setColor(colorImg ? CubeOrientation.PANORAMA_CONTOUR_TR : Color.LIGHT_GRAY);
			GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, m_PanContourPnts.length);
			gp.moveTo((float) (m_PanContourPnts[0].x * scale + xOffset), (float) (m_PanContourPnts[0].y * scale + yOffset));
			for (int i = 1; i < m_PanContourPnts.length; i++) {
				gp.lineTo((float) (m_PanContourPnts[i].x * scale + xOffset), (float) (m_PanContourPnts[i].y * scale + yOffset));
			}
			gp.closePath();
			g.draw(gp);
		}
	}

	/** Draws a curve through the first vectors of the triples; @return its last screen point */
	private static float[] drawCurve(Graphics2D g, ArrayList<RxVector3[]> spline, double scale, int xOffset, int yOffset) {
		// Uses the first vector of each triple; the path starts at the first point, which the loop
		// lines to again, so an empty list must not reach here.
		GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		float x = (float) (spline.get(0)[0].x * scale + xOffset), y = (float) (spline.get(0)[0].y * scale + yOffset);
		gp.moveTo(x, y);
		for (RxVector3[] p : spline) {
			x = (float) (p[0].x * scale) + xOffset;
			y = (float) (p[0].y * scale) + yOffset;
			gp.lineTo(x, y);
		}
		g.draw(gp);
		return new float[] { x, y };
	}

	/**
	 * Paints the number of a panoramic curve at its end (x, y) unless it would overlap the
	 * previous label at (prevX, prevY; negative: none).
	 *
	 * @return true when the label was painted
	 */
	protected boolean paintPanoramaLabel(Graphics2D g, int number, float x, float y, float prevX, float prevY, Color color) {
		String str = String.valueOf(number);
		int w = g.getFontMetrics().stringWidth(str);
		// A label within its width plus 3 horizontally and one line height vertically of the last
		// painted label is skipped.
		if (prevX >= 0 && Math.abs(prevX - x) <= w + 3 && Math.abs(prevY - y) <= g.getFontMetrics().getHeight()) {
			return false;
		}
		// The label sits 4 pixels right of the curve end, clamped so the whole text stays inside
		// the painter.
		int lx = Math.max(2, Math.min((int) x + 4, m_Painter.getWidth() - w - 2));
		int ly = Math.max(g.getFontMetrics().getAscent(), Math.min((int) y, m_Painter.getHeight() - 2));
		CubeOrientation.paintOrdinalText(g, str, lx, ly, color);
		return true;
	}

	/**
	 * Paints the position of the slice over the image placed at (xPos, yPos) when the coordinates
	 * are switched on: its number of the depth and its distance from the first slice in mm.
	 */
	protected void paintOverlays(Graphics2D g2, int xPos, int yPos, AbstractUI container, CubeOrientation orientation, double scale,
			double pixelSize, Object dir, int slice, int depth, int wDir, int hDir, boolean coordsChecked, boolean color) {
		// Nothing is written unless the coordinates are switched on.
		if (!coordsChecked || orientation == null) {
			return;
		}
		// The scaled image height puts the text 6 pixels above the image's bottom edge.
		int h = (int) (orientation.getHeight(dir) * scale);
		// Slice 9 of depth 200 reads "10/200" followed by 9 × pixelSize formatted as mm.
		String text = (slice + 1) + "/" + depth + "  " + m_ValueFormatOneDes.format(slice * pixelSize) + " mm";
		CubeOrientation.paintOrdinalText(g2, text, xPos + 4, yPos + h - 6, color ? m_Color : Color.WHITE);
	}
}
