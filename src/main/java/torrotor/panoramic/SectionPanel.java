/*
 * One cross-section view: the plane across the panoramic curve at a section of the curve (or, in
 * the TMJ sub-module, a section laid on a condyle's PA line), sampled from the volume over the
 * section width and the data range. The implants and nerves of the plan cut by the plane, the
 * measurements, the axial line and the panoramic layer are drawn over it, and implants and nerves
 * are selected and dragged on it. In the implant centric mode the plane goes through the current
 * implant, turned by the centric view angle.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeEvent;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.SliceChangeEvent;
import torrotor.implant.Implant2D;
import torrotor.implant.ImplantModel;
import torrotor.implant.ImplantPlanModel;
import torrotor.module.ImageController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.tmj.SliceModelTMJ;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;

import sellemex.math.RxVector3;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;

/**
 * Reads the section once in generate and samples it in regenerate, so generate must have run
 * first: regenerate only sets m_SliceGenerationNeeded while m_VolumePlane is null. The plane is
 * kept twice. The unrotated m_Plane serves the plan projections and the drop point of a drag. The
 * rotated m_VolumePlane serves sampling, mouse mapping and the orientation labels.
 */
public class SectionPanel extends AbstractSlicePanel {

	/** The section triple shown (unrotated): point of the curve, point across it, point above it. */
	private RxVector3[] m_Section;
	/** Corner, unit width and unit height vector of the shown plane, unrotated and in the volume. */
	private RxVector3[] m_Plane;
	/**
	 * The plane of m_Plane after the orientation's rotation, as corner, width vector and height
	 * vector. It is the same array as m_Plane when no rotation is set, and null until makePlane
	 * finds a section.
	 */
	private RxVector3[] m_VolumePlane;
	/**
	 * Vertical voxel range of the section. By default it is the volume's full Z size, narrowed to
	 * the panoramic data range only when that range is not empty. A TMJ section sets it to 0 up to
	 * its own height.
	 */
	private int m_MinZ = 0;
	private int m_MaxZ = 0;
	/**
	 * Distance between neighbouring grid panels, in sections: the model distance in mm divided by
	 * the pixel size, kept above zero. For example, 1 mm at 0.25 mm per pixel gives 4, so the
	 * panel at position -1 shows the focus slice minus 4.
	 */
	private double m_SectionDistance = 1;
	/**
	 * Section index the model highlights, or -1 for none; the title turns white when it equals
	 * m_Slice.
	 */
	private int m_HighlightedSection = -1;
	/**
	 * Row of the current axial slice within this image (axial slice minus m_MinZ), or -1 when
	 * unknown, which hides the axial line.
	 */
	private double m_AxialRow = -1;
	/**
	 * Turns the width vector 90 degrees so the plane runs along the curve; the middle marker is
	 * then not drawn.
	 */
	private boolean m_Tangent;
	private boolean m_ShowAxial = true;
	/**
	 * Supplies the cross-section projections and the current implant for the centric mode; it is
	 * replaced by the source of each plan model change.
	 */
	private ImplantPlanModel m_PlanModel;
	/**
	 * Unscaled RGB sample of the plane, returned by both unscaled getters; it is null before the
	 * first regenerate and after a reset.
	 */
	private BufferedImage m_SectionImage;

	public SectionPanel(CubeOrientation orient, AbstractUI container, ActionController controller, ImageController imageController,
			int position, String moduleKey, Color c) {
		super(controller, imageController, moduleKey, container, position, orient, true);
		m_Color = c;
		m_Dir = CubeOrientation.DIR_X;
		m_Title = ResImg3D.L_CROSS_SECTION;
		m_ShowTitle = true;
		m_Tangent = Constant3D.isTangent(moduleKey);
		// The starting centric mode comes from the module key; mode change events switch it later.
		m_ImplantCentricMode = Constant3D.centricKey(moduleKey);
		m_PlanModel = controller.getImplantPlanModel();
	}

	@Override
	public String getModuleKey() {
		return m_ModuleKey;
	}

	/**
	 * Fits m_Width x m_Height, times the zoom, into the painter less BORDER on each side, then
	 * centres it. Returns true only when the scale or an offset changed.
	 */
	@Override
	public boolean setScale() {
		if (m_Painter == null || m_Width <= 0 || m_Height <= 0) {
			return false;
		}
		Dimension d = m_Painter.getSize();
		if (d.width <= 0) {
			return false;
		}
		// Takes the tighter of the two axis ratios so the whole image fits. For a 200x100 image
		// the height ratio wins in a painter only 1.5 times wider than tall.
		double scale = Math.min((d.width * m_ZoomFactor - 2 * BORDER) / (double) m_Width,
				(d.height * m_ZoomFactor - 2 * BORDER) / (double) m_Height);
		// Half of the leftover space, rounded, plus the border. When zoomed in the image is wider
		// than the painter, so the offset goes negative and the image stays centred.
		int xOffset = (int) ((d.width - 2 * BORDER - m_Width * scale) / 2 + 0.5) + BORDER;
		int yOffset = (int) ((d.height - 2 * BORDER - m_Height * scale) / 2 + 0.5) + BORDER;
		boolean changed = scale != m_ScaleFactor || xOffset != m_Xoffset || yOffset != m_Yoffset;
		m_ScaleFactor = scale;
		m_Xoffset = xOffset;
		m_Yoffset = yOffset;
		return changed;
	}

	// ------------------------------------------------------------ the plane

	/** Reads the section of this panel and the plane through it from the slice model. */
	protected void generate(Object source, boolean regen) {
		// Does nothing until the painter has a size and the source is a slice model;
		// m_SliceGenerationNeeded is left as it was.
		if (m_Painter == null || m_Painter.getWidth() <= 0 || m_Painter.getHeight() <= 0 || !(source instanceof SliceModel)) {
			return;
		}
		SliceModel model = (SliceModel) source;
		m_PixelSize_mm = model.getPixelSize();
		SliceView view = model.getSliceView(m_ModuleKey);
		m_Focus = view.getGridFocus();
		m_VisibleCnt = view.getGridPanelCnt();
		// The distance is converted from mm to sections, so 2 mm at 0.5 mm per pixel becomes 4.
		m_SectionDistance = Math.max(model.getDistance(m_ModuleKey) / m_PixelSize_mm, 1e-6);
		m_Distance = m_SectionDistance;
		m_FocusSlice = model.getCurrentSlice(m_ModuleKey);
		m_Thickness = model.getThickness(m_Position, m_ModuleKey);
		// The section of this grid cell, rounded. For example, focus 120.4 at position 2 with
		// distance 4 gives 128.4, which rounds to 128.
		m_Slice = (int) Math.round(m_FocusSlice + m_Position * m_SectionDistance);
		m_MinZ = 0;
		m_MaxZ = m_ImageController.getSizeZ();
		// The panoramic data range replaces the full Z size only when its maximum exceeds its
		// minimum.
		if (model instanceof SliceModelPanoramic && ((SliceModelPanoramic) model).getDataRangeMax() > ((SliceModelPanoramic) model).getDataRangeMin()) {
			m_MinZ = ((SliceModelPanoramic) model).getDataRangeMin();
			m_MaxZ = ((SliceModelPanoramic) model).getDataRangeMax();
		}
		// Runs after the Z range is set because the panoramic plane takes its height and corner
		// from m_MinZ and m_MaxZ.
		makePlane(model);
		try {
			// The axial row is relative to the image top; the lookup throws when the sub-module
			// has no axial view, which leaves -1.
			m_AxialRow = model.getCurrentSlice(Constant3D.getAxialOfThisModule(uiKey())) - m_MinZ;
		} catch (RuntimeException e) {
			m_AxialRow = -1;
		}
		setScale();
		// The projections are dropped so projectPlan computes them again for the new section on
		// the next paint.
		m_I2d = null;
		m_SI2d = null;
		m_N2d = null;
		loadAnnotations();
		if (regen) {
			regenerate(true);
		}
		m_SliceGenerationNeeded = false;
	}

	/** Builds the plane of the panel's section: width across the curve (along it when tangent). */
	private void makePlane(SliceModel model) {
		// Cleared first so a failed lookup leaves no stale plane behind; regenerate then waits for
		// the next generate.
		m_Section = null;
		m_Plane = null;
		m_VolumePlane = null;
		if (model instanceof SliceModelTMJ) {
			RxVector3[] p = ((SliceModelTMJ) model).getSection(m_ModuleKey, m_Slice);
			if (p == null) {
				return;
			}
			m_Section = p;
			// The triple's two offsets give the plane's width and height directly, in voxels, each
			// at least 1.
			RxVector3 w = p[1].sub(p[0]), h = p[2].sub(p[0]);
			m_Width = Math.max(1, (int) Math.round(w.len()));
			m_Height = Math.max(1, (int) Math.round(h.len()));
			m_MinZ = 0;
			m_MaxZ = m_Height;
			m_Plane = new RxVector3[] { p[0], w.normalize(), h.normalize() };
			m_VolumePlane = m_Plane;
		} else if (model instanceof SliceModelPanoramic) {
			SliceModelPanoramic sc = (SliceModelPanoramic) model;
			ArrayList<RxVector3[]> sections = sc.getSections();
			if (sections == null || sections.isEmpty()) {
				return;
			}
			// A slice beyond the curve is clamped, so it shows the first or the last section.
			int index = Math.max(0, Math.min(m_Slice, sections.size() - 1));
			// Section width is converted from mm to voxels.
			double width = sc.getSectionWidth(m_ModuleKey) / m_PixelSize_mm;
			RxVector3 center = null;
			double turn = 0;
			if (m_ImplantCentricMode && m_PlanModel != null && m_PlanModel.getCurrentImplantModel() != null) {
				ImplantModel implant = m_PlanModel.getCurrentImplantModel();
				// The implant midpoint is taken back out of the rotation, put at z 0, and the
				// nearest section by x and y is used. A centric view angle of pi/2 gives no turn.
				Point3d mid = m_Orientation.rotationSet() ? m_Orientation.getRotationMatrix().unrotatePnt(implant.getMidpoint()) : implant.getMidpoint();
				center = new RxVector3(mid.x, mid.y, 0);
				index = closestSection(sections, center);
				turn = sc.getCentricViewAngle() - Math.PI / 2;
				// A positive centric view width replaces the width taken from the model, as it
				// stands and without the mm conversion.
				if (sc.getCentricViewWidth() > 0) {
					width = sc.getCentricViewWidth();
				}
			}
			RxVector3[] s = sections.get(index);
			m_Section = s;
			RxVector3 uw = s[1].sub(s[0]).normalize();
			RxVector3 uh = s[2].sub(s[0]).normalize();
			if (m_Tangent) {
				// A 90 degree turn in the xy plane, (x, y) to (-y, x); z becomes 0.
				uw = new RxVector3(-uw.y, uw.x, 0);
			}
			if (turn != 0) {
				// Rotation about z by turn, with z kept. For example, (1, 0, 0) turned by pi/2
				// becomes (0, 1, 0).
				uw = new RxVector3(uw.x * Math.cos(turn) - uw.y * Math.sin(turn), uw.x * Math.sin(turn) + uw.y * Math.cos(turn), uw.z);
			}
			if (center == null) {
				center = s[0];
			}
			m_Width = Math.max(1, (int) Math.round(width));
			m_Height = Math.max(1, m_MaxZ - m_MinZ);
			// Steps back half the width along uw so the centre sits in the middle column, and
			// moves along uh by m_MinZ minus the centre's z so row 0 lies at m_MinZ. With centre z
			// 0 and m_MinZ 40 the corner moves 40 along uh.
			RxVector3 corner = center.sub(uw.scale(0.5 * m_Width)).add(uh.scale(m_MinZ - center.z));
			m_Plane = new RxVector3[] { corner, uw, uh };
			if (m_Orientation.rotationSet()) {
				// The corner and the two tips are rotated as points, then subtracted again, so the
				// stored width and height vectors are the rotated directions.
				ArrayList<RxVector3[]> one = new ArrayList<RxVector3[]>();
				one.add(new RxVector3[] { corner, corner.add(uw), corner.add(uh) });
				RxVector3[] r = m_Orientation.getRotationMatrix().rotateVecPoints(one).get(0);
				m_VolumePlane = new RxVector3[] { r[0], r[1].sub(r[0]), r[2].sub(r[0]) };
			} else {
				m_VolumePlane = m_Plane;
			}
		}
		m_Depth = Math.max(1, m_Width);
	}

	/**
	 * Picks by squared xy distance of each section's first point; on a tie the earlier section is
	 * kept, and an empty list returns 0.
	 */
	private static int closestSection(ArrayList<RxVector3[]> sections, RxVector3 p) {
		int best = 0;
		double min = Double.MAX_VALUE;
		for (int i = 0; i < sections.size(); i++) {
			RxVector3 s = sections.get(i)[0];
			double d = (s.x - p.x) * (s.x - p.x) + (s.y - p.y) * (s.y - p.y);
			if (d < min) {
				min = d;
				best = i;
			}
		}
		return best;
	}

	/** @return the plane (corner, unit width, unit height) with the view's mirroring applied */
	private RxVector3[] shownPlane(RxVector3[] plane) {
		// When mirrored, the corner moves to the last column and the width vector is reversed, so
		// column 0 shows the old column m_Width-1. With a width of 100 the corner moves 99 steps.
		if (m_WDir >= 0) {
			return plane;
		}
		return new RxVector3[] { plane[0].add(plane[1].scale(m_Width - 1)), plane[1].scale(-1), plane[2] };
	}

	@Override
	public void regenerate(boolean changeOn) {
		// Immediate 0 means the painter is repainted later instead of painted at once.
		regenerate(changeOn, 0);
	}

	/** Samples the plane from the volume, maps it through the lookup table and scales it in. */
	@Override
	public synchronized void regenerate(boolean changeOn, int immediate) {
		// Without a plane or an image this only marks the panel, so a later event can regenerate
		// it.
		if (m_Painter == null || m_VolumePlane == null || !m_ImageController.imageAvailable()) {
			m_SliceGenerationNeeded = true;
			return;
		}
		m_RegenerateRunning = true;
		try {
			setScale();
			RxVector3[] plane = shownPlane(m_VolumePlane);
			int n = m_Width * m_Height;
			int[] raw = new int[n];
			// Fills raw with one sample per plane pixel, row by row, walking from the shown corner
			// along the width and height vectors.
			m_ImageController.getSlicePixels(raw, m_Width, m_Height, plane[0], plane[1], plane[2], !changeOn, false);
			int[] lut = m_ImageController.getRGBLookupTable();
			BufferedImage section = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_RGB);
			int[] out = ((DataBufferInt) section.getRaster().getDataBuffer()).getData();
			for (int i = 0; i < n; i++) {
				int v = raw[i];
				// Each sample indexes the lookup table, clamped to its ends. Without a table the
				// sample is shifted down by four bits and used as grey, so 2000 gives 125 in all
				// three channels.
				if (lut != null && lut.length > 0) {
					out[i] = lut[Math.max(0, Math.min(v, lut.length - 1))];
				} else {
					int gv = Math.max(0, Math.min(255, v >> 4));
					out[i] = (gv << 16) | (gv << 8) | gv;
				}
			}
			m_SectionImage = section;
			Dimension d = m_Painter.getSize();
			// Composes a painter-sized image with the section drawn at the offsets and scale:
			// nearest neighbour while changeOn is set, bilinear otherwise.
			BufferedImage shown = new BufferedImage(Math.max(d.width, 1), Math.max(d.height, 1), BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = shown.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					changeOn ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(section, m_Xoffset, m_Yoffset, (int) Math.round(m_Width * m_ScaleFactor), (int) Math.round(m_Height * m_ScaleFactor), null);
			g.dispose();
			m_Image = shown;
			// Records the scale and offsets this image was drawn with; the overlay painting uses
			// them so lines match the image even if setScale changes the live values later.
			regenScaleFactor = m_ScaleFactor;
			regenXoffset = m_Xoffset;
			regenYoffset = m_Yoffset;
			m_SliceGenerationNeeded = false;
			setReadyForMPR(true);
			generateScaleCopy();
			if (immediate == 1) {
				// Immediate 1 paints synchronously, which is what the focus panel asks for during
				// slice changes.
				m_Painter.paintImmediately(0, 0, m_Painter.getWidth(), m_Painter.getHeight());
			} else {
				m_Painter.repaint();
			}
		} finally {
			// Cleared in finally so hover repaints in handleMouseMove resume even if sampling
			// throws.
			m_RegenerateRunning = false;
		}
	}

	@Override
	public BufferedImage getUnScaledImage(boolean upper) {
		return m_SectionImage;
	}

	@Override
	public BufferedImage getUnscaledImage16(boolean upper) {
		return m_SectionImage;
	}

	/** @return the volume voxel shown at the screen point p */
	@Override
	public Point3d mapPointFromScreenToVoxel(Point p) {
		if (m_VolumePlane == null) {
			// Without a plane the origin is returned.
			return new Point3d();
		}
		RxVector3[] plane = shownPlane(m_VolumePlane);
		double u = (p.x - m_Xoffset) / m_ScaleFactor, v = (p.y - m_Yoffset) / m_ScaleFactor;
		RxVector3 q = plane[0].add(plane[1].scale(u)).add(plane[2].scale(v));
		return new Point3d(q.x, q.y, q.z);
	}

	/** @return the unrotated voxel of the plane point (u, v) */
	private Point3d planeToVoxel(double u, double v) {
		RxVector3[] plane = shownPlane(m_Plane);
		RxVector3 q = plane[0].add(plane[1].scale(u)).add(plane[2].scale(v));
		return new Point3d(q.x, q.y, q.z);
	}

	// ------------------------------------------------------------ events

	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {
		// The base class runs first; this panel acts only on events sent by a slice model.
		super.sliceChangePerformed(event);
		if (!(event.getSource() instanceof SliceModel)) {
			return;
		}
		SliceModel model = (SliceModel) event.getSource();
		int id = event.getID();
		boolean changeOn = event.getChangeState();
		switch (id) {
		case 38:
			// Catches up only when an earlier event was skipped.
			if (isGenerationState() && m_SliceGenerationNeeded) {
				generate(model, true);
			}
			break;
		case 1:
		case 33:
			// While a change is running only the focus panel follows; neighbours wait for the
			// final event. The focus panel is painted immediately.
			if (m_Position != 0 && changeOn) {
				break;
			}
			if (isGenerationState()) {
				generate(model, false);
				regenerate(changeOn, m_Position == 0 ? 1 : 0);
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;
		case 2:
			// Its own key rebuilds the plane; another key's slice only moves the axial line.
			if (m_ModuleKey.equals(event.getKey())) {
				if (isGenerationState()) {
					generate(model, false);
					regenerate(changeOn, 1);
				} else {
					m_SliceGenerationNeeded = true;
				}
			} else if (isGenerationState()) {
				try {
					m_AxialRow = model.getCurrentSlice(Constant3D.getAxialOfThisModule(uiKey())) - m_MinZ;
				} catch (RuntimeException e) {
					m_AxialRow = -1;
				}
				m_Painter.repaint();
			}
			break;
		case 4:
		case 5:
		case 11:
		case 12:
		case 17:
		case 18:
		case 27:
		case 29:
		case 45:
			// These two events also reset the zoom and the mirroring before the plane is rebuilt.
			if (id == 18 || id == 27) {
				m_ZoomFactor = 1.0;
				m_WDir = 1;
			}
			if (isGenerationState()) {
				generate(model, true);
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;
		case 0:
			if (isGenerationState()) {
				m_Painter.repaint();
			}
			break;
		case 37:
			if (isGenerationState() && model instanceof SliceModelPanoramic) {
				m_HighlightedSection = ((SliceModelPanoramic) model).getHighlitedSection();
				m_Painter.repaint();
			}
			break;
		case 19:
		case 21:
			// Resamples the same plane without rebuilding it.
			if (isGenerationState()) {
				regenerate(true);
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;
		case 28:
			// Rescales and resamples at final quality.
			if (isGenerationState()) {
				setScale();
				regenerate(false);
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;
		case 20:
			// Applies to cube 0 or to this panel's cube only.
			if (event.getCubeId() == 0 || event.getCubeId() == m_CubeId) {
				resetImage();
				m_SectionImage = null;
				m_Painter.repaint();
			}
			break;
		case 22:
		case 23:
			// Only the panel under the mouse or the focus panel clears its annotations.
			if (m_MouseOn || m_Position == 0) {
				clearAnnotations();
				m_Painter.repaint();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		// Rebuilding the plane takes priority over resampling, and resampling over a plain
		// repaint; each applies only in the generation state.
		super.actionModeChangePerformed(event);
		boolean on = event.on();
		boolean regen = false;
		switch (event.getID()) {
		case 28:
			if (m_ModuleKey.equals(event.getModuleKey())) {
				// Mirror mode for this module sets m_WDir to -1, which flips the sampled plane
				// through shownPlane.
				m_WDir = on ? -1 : 1;
				regen = true;
			}
			break;
		case 93:
			// Switching the centric mode resets the zoom and marks the plane for a rebuild.
			if (m_ImplantCentricMode != on) {
				m_ImplantCentricMode = on;
				m_ZoomFactor = 1.0;
				m_SliceGenerationNeeded = true;
			}
			break;
		case 94:
			if (m_Tangent != on) {
				m_Tangent = on;
				m_SliceGenerationNeeded = true;
			}
			break;
		case 18:
			m_ShowNerves = on;
			break;
		case 53:
			try {
				// Shows or hides the axial line only when the event names this sub-module's axial
				// view.
				if (Constant3D.getAxialOfThisModule(uiKey()).equals(event.getModuleKey())) {
					m_ShowAxial = on;
				}
			} catch (RuntimeException e) {
				// no axial view in this sub-module
			}
			break;
		default:
			break;
		}
		if (m_SliceGenerationNeeded && isGenerationState()) {
			generate(m_ActionController.getSliceController(m_ModuleKey), true);
		} else if (regen && isGenerationState()) {
			regenerate(false);
		} else if (isGenerationState() && m_Painter != null) {
			m_Painter.repaint();
		}
	}

	/**
	 * Drops the cached projections on any plan change. In the centric mode the focus panel
	 * rebuilds its plane on events 1 and 2, so it follows the current implant. Outside the
	 * generation state the change is only flagged.
	 */
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		if (event.getSource() instanceof ImplantPlanModel) {
			m_PlanModel = (ImplantPlanModel) event.getSource();
		}
		if (isGenerationState()) {
			m_I2d = null;
			m_SI2d = null;
			m_N2d = null;
			if (m_ImplantCentricMode && m_Position == 0 && (event.getID() == 1 || event.getID() == 2)) {
				generate(m_ActionController.getSliceController(m_ModuleKey), true);
			}
			super.modelChangePerformed(event);
		} else {
			m_ModelGenerationNeeded = true;
		}
	}

	// ------------------------------------------------------------ mouse

	private Point toImage(Point p) {
		// Screen to image pixel, truncated toward zero.
		return new Point((int) ((p.x - m_Xoffset) / m_ScaleFactor), (int) ((p.y - m_Yoffset) / m_ScaleFactor));
	}

	@Override
	public boolean handleMousePress(UserActionAdapter e) {
		// Presses feed only the measurement tools; selection happens in handleModelessPress.
		boolean inGear = handleMeasurementPress(e, toImage(e.getPoint()));
		if (inGear) {
			m_Painter.repaint();
		}
		return inGear;
	}

	@Override
	public boolean handleModelessPress(UserActionAdapter e) {
		// Action mode 1 leaves presses to other handlers.
		if (m_CurrentActionMode == 1) {
			return false;
		}
		// The point is relative to the image origin but still at screen scale; contains gets the
		// scale to compare.
		Point pnt = new Point(e.getPoint().x - m_Xoffset, e.getPoint().y - m_Yoffset);
		// A double click on the attached object opens the dialog of its type: type 1 implant, type
		// 2 nerve.
		if (m_AttachedObject != null && m_AttachedObject.contains(pnt, m_ScaleFactor, 0) && e.getClickCount() > 1) {
			m_AttachedObject.setAttached(false);
			openDialog();
			if (m_AttachedObject.getType() == 1) {
				m_ActionController.openImplantDialog(uiKey());
			} else if (m_AttachedObject.getType() == 2) {
				m_ActionController.openNerveDialog(uiKey());
			}
			return true;
		}
		// Activation is passed on to the controller by object type.
		activateObject(pnt, e.isShiftDown(), e.isRightDown());
		if (m_AttachedObject != null) {
			if (m_AttachedObject.getType() == 1) {
				m_ActionController.activateImplant(m_AttachedObject.getId());
			} else if (m_AttachedObject.getType() == 2) {
				m_ActionController.activateNerve(m_AttachedObject.getId());
			} else if (m_AttachedObject.getType() == 13) {
				m_ActionController.activateSurfaceOverlay(m_AttachedObject.getId());
			}
		}
		if (m_Attached) {
			m_Painter.setCursor(crossHairCursor);
			// A right press on an implant opens the context menu.
			if (e.isRightDown() && m_AttachedObject.getType() == 1) {
				showRightClickMenu(e.getPoint());
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean handleMouseDrag(UserActionAdapter e) {
		super.handleMouseDrag(e);
		Point img = toImage(e.getPoint());
		boolean inGear = handleMeasurementDrag(img);
		// Measurement drags take priority; otherwise the attached object, unless it is an
		// annotation, moves in image pixels.
		if (!inGear && m_Attached && m_AttachedObject != null && !(m_AttachedObject instanceof Annotation2D)) {
			m_AttachedObject.move(img);
			inGear = true;
		}
		if (inGear) {
			m_Painter.repaint();
		}
		return inGear;
	}

	@Override
	public void handleMouseRelease(UserActionAdapter e) {
		if (!handleMeasurementRelease() && m_Attached && m_AttachedObject != null) {
			// The move is committed only when the object moved and the base class did not handle
			// it. The attached point is mapped through the unrotated plane and then rotated into
			// the volume.
			if (m_AttachedObject.moved() && !handleMouseReleaseAttachedMovement()) {
				m_AttachedPoint = m_AttachedObject.getAttachedPoint();
				if (m_AttachedPoint != null) {
					Point3d p = planeToVoxel(m_AttachedPoint.m_X, m_AttachedPoint.m_Y);
					if (m_Orientation.rotationSet()) {
						p = m_Orientation.getRotationMatrix().rotatePoint(p);
					}
					m_ActionController.move(p, m_AttachedPoint.getIndex(), m_AttachedObject.getMovement(), m_ModuleKey);
				}
			}
			m_AttachedObject.setAttached(false);
			m_Painter.setCursor(DEFAULT_CURSOR);
		}
		// Drag state is cleared on every release.
		m_Attached = false;
		m_Drag = false;
		m_Painter.repaint();
	}

	@Override
	protected void handleMouseClick(UserActionAdapter e) {
		// A single click in action mode 0 highlights this panel's section.
		if (m_CurrentActionMode == 0 && e.getClickCount() == 1) {
			m_ActionController.setHighlightedIndex(m_Slice, m_ModuleKey);
		}
	}

	@Override
	public void handlePopUp(MouseEvent me) {
		// No tool popup while dragging, when popups are off, or in action mode 16.
		if (m_Attached || !m_AllowToolPop || m_CurrentActionMode == 16) {
			return;
		}
		Point p = me.getPoint();
		SwingUtilities.convertPointToScreen(p, m_Painter);
		m_CubeContainer.showPopup(p, this);
	}

	@Override
	public void handleMouseEntering() {
		m_MouseOn = true;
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
		m_MouseOn = true;
		Point img = toImage(e.getPoint());
		// The HU value is read around the voxel under the mouse; outside the image it is -1000.
		if (m_VolumePlane != null && pointInsideImage(img)) {
			Point3d v = mapPointFromScreenToVoxel(e.getPoint());
			m_CurrX = v.x;
			m_CurrY = v.y;
			m_CurrZ = v.z;
			m_HU = m_ImageController.getHU3x3(v, CubeOrientation.DIR_Z);
		} else {
			m_HU = -1000;
		}
		handleCursorUpdate(e);
		// Repaints are skipped while regenerate runs.
		if (m_Painter != null && !m_RegenerateRunning) {
			m_Painter.repaint();
		}
	}

	@Override
	protected Vector<Model2D> gatherHitObjects(Point pnt, double scale, int minY, int wDir, int hDir, boolean annotations,
			boolean regions) {
		Vector<Model2D> hits = new Vector<Model2D>();
		for (Vector<? extends Model2D> list : java.util.Arrays.asList(m_I2d, m_SI2d, m_N2d)) {
			if (list != null) {
				for (Model2D m : list) {
					// Hidden implants are not hit; the base class adds its hits with regions
					// turned off.
					if ((!(m instanceof Implant2D) || ((Implant2D) m).isVisible()) && m.contains(pnt, scale, minY)) {
						hits.add(m);
					}
				}
			}
		}
		hits.addAll(super.gatherHitObjects(pnt, scale, minY, wDir, hDir, annotations, false));
		return hits;
	}

	// ------------------------------------------------------------ painting

	/** Projects the implants, surface models and nerves of the plan on the plane. */
	private void projectPlan() {
		// Only a panoramic slice model gives projections, so TMJ sections show none. Results are
		// cached until generate or a plan change clears them.
		if (m_PlanModel == null || m_Section == null || m_Plane == null || !(m_ActionController.getSliceController(m_ModuleKey) instanceof SliceModelPanoramic)) {
			return;
		}
		boolean mirrored = m_WDir < 0;
		if (m_I2d == null) {
			// The mirror flag is passed so the projections match the flipped image.
			m_I2d = m_PlanModel.getCrossSecImplantProjection(m_Slice, m_Section, m_MinZ, m_MaxZ, m_Width, mirrored, m_ModuleKey, true);
			m_SI2d = m_PlanModel.getCrossSecSTLImplantProjection(m_Slice, m_Section, m_MinZ, m_MaxZ, m_Width, mirrored, m_ModuleKey, true);
		}
		if (m_N2d == null) {
			m_N2d = m_PlanModel.getCrossSecNerveProjection(m_ModuleKey, m_Slice, m_Plane[0], m_Plane[1], m_Width, m_SectionDistance, m_Thickness);
		}
	}

	@Override
	public void paintPanel(Graphics g) {
		if (m_Painter == null || !isGenerationState() || m_Image == null) {
			return;
		}
		// With m_Quickshot set, the image is drawn inverted.
		g.drawImage(m_Quickshot ? sellemex.tools.ImageTools.invertImage(m_Image) : m_Image, 0, 0, null);
	}

	@Override
	public void paintOverlay(Graphics g) {
		if (m_Image == null || !isGenerationState()) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Overlays use the scale and offsets of the last regenerate.
		paintScale(g2, regenScaleFactor, false, true);
		paintAccessories(g2, regenXoffset, regenYoffset, false, true);
		java.awt.Stroke old = g2.getStroke();
		g2.setStroke(new BasicStroke(0.5f));
		paintCursors(g2, regenScaleFactor, regenXoffset, regenYoffset, false, true, null);
		g2.setStroke(old);
		paintOrientationLabels(g2, m_Painter.getWidth() - 19, m_Painter.getHeight());
		if (!m_ClearView && m_ShowTitle) {
			// The title turns white when this section is the highlighted one.
			CubeOrientation.paintTitleText(g2, m_Title, 13, 22, (m_Slice == m_HighlightedSection) ? Color.WHITE : m_Color);
		}
	}

	/** Implants, surface models, nerves and the measurements, at the image position. */
	@Override
	public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
		if (m_ClearView || m_Width <= 0) {
			return;
		}
		// Drawing is translated to the image origin; printing uses the print scale.
		double scale = print ? m_PrintScale : regenScaleFactor;
		int w = (int) (m_Width * scale), h = (int) (m_Height * scale);
		Graphics2D p2d = (Graphics2D) g2.create();
		p2d.translate(xPos, yPos);
		projectPlan();
		if (m_ShowImplants) {
			for (Vector<Implant2D> list : java.util.Arrays.asList(m_I2d, m_SI2d)) {
				if (list != null) {
					for (Implant2D implant : list) {
						if (implant.isVisible()) {
							implant.drawOnImage(p2d, w, h, print, color, scale, implant.activated(), m_MinZ);
						}
					}
				}
			}
		}
		if (m_ShowNerves && m_N2d != null) {
			for (Spline2D nerve : m_N2d) {
				nerve.drawOnImage(p2d, m_Drag, print, color, scale);
			}
		}
		if (m_ShowAnnotations) {
			paintAnnotations(p2d, print, color);
		}
		p2d.dispose();
	}

	/** The axial line, the panoramic layer in the middle, the section number and the HU value. */
	@Override
	public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList) {
		// Printing in the centric mode draws no cursors.
		if (m_ClearView || (print && m_ImplantCentricMode)) {
			return;
		}
		// When printing, lines span only the image; on screen they span the whole painter.
		int x1 = print ? xOffset : 0, x2 = print ? xOffset + (int) (m_Width * scale) : m_Painter.getWidth();
		int y1 = print ? yOffset : 0, y2 = print ? yOffset + (int) (m_Height * scale) : m_Painter.getHeight();
		// The axial line is drawn only when its row lies inside the image.
		if (m_ShowAxial && m_AxialRow >= 0 && m_AxialRow < m_Height) {
			g.setColor(color ? CubeOrientation.AXIAL : Color.WHITE);
			int y = (int) (m_AxialRow * scale + .5) + yOffset;
			g.drawLine(x1, y, x2, y);
		}
		// Two 20 pixel ticks at the top and bottom of the middle column mark the panoramic layer;
		// they are skipped in the centric and tangent modes.
		if (!m_ImplantCentricMode && !m_Tangent) {
			g.setColor(color ? CubeOrientation.PANORAMA : Color.WHITE);
			int x = (int) (m_Width / 2.0 * scale + .5) + xOffset;
			g.drawLine(x, y1, x, y1 + 20);
			g.drawLine(x, y2 - 20, x, y2);
		}
		if (m_ShowNumbers && !print) {
			String str = m_FullRangePrint ? String.valueOf(m_FullRangePrintPosition)
					: m_ValueFormatOneDes.format(m_Slice * m_PixelSize_mm);
			CubeOrientation.paintOrdinalText(g, str, m_Painter.getWidth() - 8 - g.getFontMetrics().stringWidth(str), 15,
					color ? m_Color : Color.DARK_GRAY);
			if (m_MouseOn) {
				CubeOrientation.paintHUText(g, m_HU, m_Painter.getWidth() - 61, m_Painter.getHeight() - 31);
			}
		}
	}

	/** The letters of the plane's width and height directions. */
	@Override
	public void paintOrientationLabels(Graphics2D g, int x, int y) {
		if (m_ClearView || m_VolumePlane == null) {
			return;
		}
		RxVector3[] plane = shownPlane(m_VolumePlane);
		// The labels come from the rotated, mirrored plane vectors, so they follow both the
		// rotation and the flip.
		String[] labels = m_Orientation.getLabels(plane[1], plane[2]);
		if (labels[1] != null) {
			CubeOrientation.paintOrdinalText(g, labels[1], x, y / 2, m_Color);
		}
		if (labels[2] != null) {
			CubeOrientation.paintOrdinalText(g, labels[2], x / 2, y - 6, m_Color);
		}
	}

	/** Width and height vector and the corner of the plane in the volume. */
	@Override
	public Object[] getOrientationInfo() {
		if (m_VolumePlane == null) {
			// With no plane an empty array is returned; otherwise the order is orientation, width
			// vector, height vector, corner.
			return new Object[0];
		}
		RxVector3[] plane = shownPlane(m_VolumePlane);
		return new Object[] { m_Orientation, plane[1], plane[2], plane[0] };
	}

	/** @return the length of the curve the sections cover, mm */
	@Override
	public double getFullRangeInMM() {
		SliceModel model = m_ActionController.getSliceController(m_ModuleKey);
		// The number of sections times the pixel size, for example 400 sections at 0.25 mm giving
		// 100 mm; other models use the plane width.
		return (model instanceof SliceModelPanoramic) ? ((SliceModelPanoramic) model).getSections().size() * m_PixelSize_mm : m_Width * m_PixelSize_mm;
	}
}
