/*
 * One panoramic view of the panoramic and cross-section sub-modules: the volume sampled along a
 * layer of the current panoramic curve (column = point of the curve, row = depth between the data
 * range limits), made by a PanoramicPanelSlicer in the render mode of the panel. Over it the
 * implants and nerves of the plan, the axial and sagittal lines, the measurements and the HU
 * value under the mouse are drawn. Panels of a grid show the layers one curve distance apart.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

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
import torrotor.ui.RenderMode;
import torrotor.ui.SimpleStoppable;
import torrotor.ui.SliceViewOptions;

import sellemex.math.RxVector3;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;

public class PanoramicPanel extends AbstractSlicePanel implements PanoramicPanelSlicerObserver {

	/** Colour of the panoramic lines drawn in the other views. */
	protected Color m_PanoramicColor;

	/** The sampling triples of the shown layer: unrotated (slice pixels) and in the volume. */
	protected ArrayList<RxVector3[]> m_SplineVec = new ArrayList<RxVector3[]>();
	protected ArrayList<RxVector3[]> m_SplineVecRotated = new ArrayList<RxVector3[]>();
	/** Data range shown: first row and the row after the last, in volume z. */
	protected int m_MinZ = 0;
	protected int m_MaxZ = 0;

	// ------------------------------------------------------------ crossing views
	protected boolean m_ShowAxial = true;
	protected boolean m_ShowAllAxial = true;
	protected boolean m_ShowSagittal = true;
	/** Whether the cuts of all sagittal panels are drawn, not only the focused one. */
	protected boolean m_ShowAllSagittal = true;
	/** Row of the axial slice in the image (volume z less m_MinZ). */
	protected double m_AxialSlice = -1;
	protected double m_AxialDistance;
	protected int m_VisibleAxialCnt = 1;
	protected int m_FocusAxial = 0;
	protected int m_HighlightedAxial = -1;
	/** Columns where the sagittal slices cut the layer. */
	protected ArrayList<Integer> m_SagittalColumns = new ArrayList<Integer>();

	// ------------------------------------------------------------ planning objects
	protected ImplantPlanModel m_ImplantPlanModel;
	/** Transparent layer the implants and nerves are drawn into, the size of the scaled image. */
	protected BufferedImage m_PlanImage;
	/** Places of the nerve labels drawn in this paint. */
	protected ArrayList<Rectangle> m_RenderedNerveLabels = new ArrayList<Rectangle>();
	/** The 2D region of interest being drawn. */
	protected ROI2D m_CurrentROI;

	// ------------------------------------------------------------ image making
	private PanoramicPanelSlicer m_Slicer;
	private SliceModelPanoramic m_SliceModel;
	private BufferedImage m_PanoramicImage;
	private volatile boolean m_RegenInProgress = false;

	public PanoramicPanel(CubeOrientation orient, AbstractUI container, ActionController controller, ImageController imageController,
			Color c, Color pc, int position, String moduleKey) {
		super(controller, imageController, moduleKey, container, position, orient, true);
		m_Color = c;
		m_PanoramicColor = pc;
		m_Dir = CubeOrientation.DIR_Y;
		m_Title = ResImg3D.L_PANORAMIC;
		m_ShowTitle = true;
		m_ImplantPlanModel = controller.getImplantPlanModel();
	}

	@Override
	public String getModuleKey() {
		return m_ModuleKey;
	}

	/** @return the position of the panel relative to the focused one of its grid */
	public int getPosition() {
		return m_Position;
	}

	/** @return the title of the panel, numbered when the grid has several panels */
	public String getPanelTitle() {
		return (m_VisibleCnt > 1) ? ResImg3D.L_PANORAMIC + " " + (m_Focus + m_Position + 1) : ResImg3D.L_PANORAMIC;
	}

	/** @return the view options of this panel (render mode and its attributes) */
	protected SliceViewOptions getViewOptions() {
		SliceViewOptions opts = (m_SliceModel != null) ? m_SliceModel.getSubSliceViewOptions(m_Position, m_ModuleKey) : null;
		return (opts != null) ? opts : new SliceViewOptions();
	}

	/** @return how this panel shows the layer (sampled or rendered) */
	public RenderMode getRendMode() {
		return getViewOptions().getRenderMode();
	}

	/** @return true while an image is being made */
	public boolean regenInProgress() {
		return m_RegenInProgress;
	}

	private String axialKey() {
		try {
			return Constant3D.getAxialOfThisModule(uiKey());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private String sagittalKey() {
		try {
			return Constant3D.getSagittalOfThisModule(uiKey());
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	protected int getImageMinY() {
		return m_MinZ;
	}

	// ------------------------------------------------------------ geometry

	@Override
	public boolean setScale() {
		if (m_Painter == null || m_Width <= 0 || m_Height <= 0) {
			return false;
		}
		Dimension d = m_Painter.getSize();
		if (d.width <= 0) {
			return false;
		}
		double scale = Math.min((d.width * m_ZoomFactor - 2 * BORDER) / (double) m_Width,
				(d.height * m_ZoomFactor - 2 * BORDER) / (double) m_Height);
		int xOffset = (int) ((d.width - 2 * BORDER - m_Width * scale) / 2 + 0.5) + BORDER;
		int yOffset = (int) ((d.height - 2 * BORDER - m_Height * scale) / 2 + 0.5) + BORDER;
		boolean changed = scale != m_ScaleFactor || xOffset != m_Xoffset || yOffset != m_Yoffset;
		m_ScaleFactor = scale;
		m_Xoffset = xOffset;
		m_Yoffset = yOffset;
		return changed;
	}

	/** @return true when the unscaled point (column, volume z) lies on the layer */
	@Override
	protected boolean pointInsideImage(Point p) {
		return p.x >= 0 && p.x < m_Width && p.y >= m_MinZ && p.y < m_MaxZ;
	}

	/** @return the unscaled point (column, volume z) of the screen point p */
	protected Point toImage(Point p) {
		return new Point((int) ((p.x - m_Xoffset) / m_ScaleFactor + 0.5), (int) ((p.y - m_Yoffset) / m_ScaleFactor + 0.5) + m_MinZ);
	}

	/** @return the unscaled plane position (column, volume z) of the screen point p */
	protected Vector2d getUnscaledPlaneVector2d(Point p) {
		return new Vector2d((p.x - m_Xoffset) / m_ScaleFactor, (p.y - m_Yoffset) / m_ScaleFactor + m_MinZ);
	}

	/** @return the voxel (unrotated) of the layer point (column, volume z) */
	protected Point3d convertTo3D(Point pnt) {
		int x = Math.max(0, Math.min(pnt.x, m_SplineVec.size() - 1));
		RxVector3 p = m_SplineVec.isEmpty() ? new RxVector3(0, 0, 0) : m_SplineVec.get(x)[0];
		return new Point3d(p.x, p.y, pnt.y);
	}

	/** @return the volume voxel (rotated into the volume) of the layer point (column, z) */
	private Point3d volumePoint(int column, double z) {
		RxVector3 p = m_SplineVec.get(column)[0];
		return m_Orientation.rotatePoint(new Point3d(p.x, p.y, z));
	}

	// ------------------------------------------------------------ the panoramic image

	/**
	 * Reads the layer of this panel, its data range, thickness and grid from the slice model and,
	 * with regen, makes the image.
	 */
	protected void generate(Object source, boolean regen) {
		if (m_Painter == null || m_Painter.getWidth() <= 0 || m_Painter.getHeight() <= 0 || !(source instanceof SliceModelPanoramic)) {
			return;
		}
		SliceModelPanoramic sc = (SliceModelPanoramic) source;
		if (m_SliceModel != sc) {
			m_SliceModel = sc;
			m_Slicer = new PanoramicPanelSlicer(sc, m_ImageController);
			m_Slicer.setId(m_ModuleKey + m_Position);
			m_Slicer.setObserver(this);
		}
		m_PixelSize_mm = sc.getPixelSize();
		SliceView view = sc.getSliceView(m_ModuleKey);
		m_Focus = view.getGridFocus();
		m_VisibleCnt = view.getGridPanelCnt();
		m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
		m_FocusSlice = sc.getCurrentPanoramic();
		int step = (int) (Math.abs(m_Position) * m_Distance + 0.5);
		m_Slice = (int) m_FocusSlice + (m_Position < 0 ? -step : step);
		m_Thickness = sc.getThickness(m_Position, m_ModuleKey);
		m_SplineVec = sc.getVec3Spline(m_Slice);
		m_SplineVecRotated = sc.getRotatedVec3Spline(true, m_Slice);
		m_MinZ = sc.getDataRangeMin();
		m_MaxZ = sc.getDataRangeMax();
		if (m_MaxZ <= m_MinZ) {
			m_MinZ = 0;
			m_MaxZ = m_ImageController.getSizeZ();
		}
		m_Width = m_SplineVec.size();
		m_Height = m_MaxZ - m_MinZ;
		m_Depth = Math.max(1, sc.getSplineCount());
		loadCrossViews(sc);
		calcSagittalIntersections();
		setScale();
		m_I2d = null;
		m_SI2d = null;
		m_N2d = null;
		loadAnnotations();
		if (regen) {
			regenerate(true, false);
		}
		m_SliceGenerationNeeded = false;
	}

	/** Reads the axial slice with its grid, for the lines across the layer. */
	private void loadCrossViews(SliceModel sc) {
		String axial = axialKey();
		if (axial != null) {
			m_AxialSlice = sc.getCurrentSlice(axial) - m_MinZ;
			m_AxialDistance = sc.getDistance(axial) / m_PixelSize_mm;
			SliceView view = sc.getSliceView(axial);
			m_VisibleAxialCnt = view.getGridPanelCnt();
			m_FocusAxial = view.getGridFocus();
		}
	}

	/**
	 * Finds the columns of the layer that the sagittal slices (planes x = const) cut: the current
	 * one and, with all sagittal shown, those of the other sagittal panels.
	 */
	protected void calcSagittalIntersections() {
		m_SagittalColumns.clear();
		String sagittal = sagittalKey();
		if (sagittal == null || m_SliceModel == null || m_SplineVec.size() < 2) {
			return;
		}
		double current = m_SliceModel.getCurrentSlice(sagittal);
		SliceView view = m_SliceModel.getSliceView(sagittal);
		int step = (int) (m_SliceModel.getDistance(sagittal) / m_PixelSize_mm + 0.5);
		int from = m_ShowAllSagittal ? -view.getGridFocus() : 0;
		int to = m_ShowAllSagittal ? view.getGridPanelCnt() - view.getGridFocus() - 1 : 0;
		for (int k = from; k <= to; k++) {
			double x = current + k * step;
			for (int i = 1; i < m_SplineVec.size(); i++) {
				double a = m_SplineVec.get(i - 1)[0].x, b = m_SplineVec.get(i)[0].x;
				if ((a - x) * (b - x) <= 0 && a != b) {
					m_SagittalColumns.add(Math.abs(a - x) < Math.abs(b - x) ? i - 1 : i);
				}
			}
		}
	}

	@Override
	public void regenerate(boolean changeOn) {
		regenerate(changeOn, false);
	}

	@Override
	public void regenerate(boolean changeOn, int immediate) {
		regenerate(changeOn, immediate != 1);
	}

	/**
	 * Makes the image of the layer again through the slicer: interpolated unless the view is
	 * being changed, on a worker thread when async.
	 */
	public void regenerate(boolean changeOn, boolean async) {
		if (m_Slicer == null || m_SplineVecRotated.isEmpty() || m_Height <= 0 || !m_ImageController.imageAvailable()) {
			m_SliceGenerationNeeded = true;
			return;
		}
		setScale();
		VolumeSlicerParams params = createParams(m_MinZ, m_MaxZ, !changeOn);
		m_RegenInProgress = true;
		if (async) {
			m_Slicer.regenerateAsync(params);
		} else {
			m_Slicer.regenerateSync(params);
		}
	}

	private VolumeSlicerParams createParams(int minZ, int maxZ, boolean interpolate) {
		VolumeSlicerOptions opts = new VolumeSlicerOptions();
		opts.m_Width = m_SplineVecRotated.size();
		opts.m_Height = maxZ - minZ;
		opts.m_MinZ = minZ;
		opts.m_MaxZ = maxZ;
		opts.m_Thickness = Math.max(1, (int) (m_Thickness / m_PixelSize_mm + 0.5));
		opts.m_Slice = m_Slice;
		opts.m_PixelSize_mm = m_PixelSize_mm;
		opts.m_interpolate = interpolate;
		VolumeSlicerParams params = new VolumeSlicerParams(opts);
		SliceViewOptions viewOpts = getViewOptions().clone();
		params.m_ImageOpts = viewOpts;
		params.m_RendOpts = m_Slicer.getRenderImagePreset(viewOpts);
		params.m_panPnts = m_SplineVecRotated;
		params.m_Stop = SimpleStoppable.create();
		return params;
	}

	/** Takes a finished layer image from the slicer and scales it into the painter. */
	@Override
	public void setLastImage(BufferedImage image, int width, int height) {
		m_RegenInProgress = false;
		if (image == null || m_Painter == null) {
			return;
		}
		m_PanoramicImage = image;
		Dimension d = m_Painter.getSize();
		BufferedImage shown = new BufferedImage(Math.max(d.width, 1), Math.max(d.height, 1), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = shown.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, m_Xoffset, m_Yoffset, (int) Math.round(m_Width * m_ScaleFactor), (int) Math.round(m_Height * m_ScaleFactor), null);
		g.dispose();
		m_Image = shown;
		regenScaleFactor = m_ScaleFactor;
		regenXoffset = m_Xoffset;
		regenYoffset = m_Yoffset;
		m_PlanImage = new BufferedImage(Math.max(1, (int) (m_Width * m_ScaleFactor)), Math.max(1, (int) (m_Height * m_ScaleFactor)),
				BufferedImage.TYPE_INT_ARGB);
		generateScaleCopy();
		setReadyForMPR(true);
		m_Painter.repaint();
	}

	/** @return the layer at voxel resolution */
	@Override
	public BufferedImage getUnScaledImage(boolean upper) {
		return m_PanoramicImage;
	}

	@Override
	public BufferedImage getUnscaledImage16(boolean upper) {
		return m_PanoramicImage;
	}

	/** @return the layer over the whole height of the volume, sampled without interpolation */
	public BufferedImage getFullSizeFastImage() {
		if (m_SliceModel == null || m_SplineVecRotated.isEmpty()) {
			return null;
		}
		PanoramicPanelSlicer slicer = new PanoramicPanelSlicer(m_SliceModel, m_ImageController);
		final BufferedImage[] result = new BufferedImage[1];
		slicer.setObserver((image, w, h) -> result[0] = image);
		VolumeSlicerParams params = createParams(0, m_ImageController.getSizeZ(), false);
		params.m_ImageOpts = new SliceViewOptions();
		params.m_RendOpts = slicer.getRenderImagePreset(params.m_ImageOpts);
		slicer.doSlice(params);
		return result[0];
	}

	// ------------------------------------------------------------ events

	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {
		super.sliceChangePerformed(event);
		if (!(event.getSource() instanceof SliceModel)) {
			return;
		}
		SliceModel model = (SliceModel) event.getSource();
		int id = event.getID();
		boolean changeOn = event.getChangeState();
		String key = event.getKey();
		switch (id) {
		case 38:
			if (isGenerationState() && m_SliceGenerationNeeded) {
				generate(event.getSource(), true);
			}
			break;
		case 18:
		case 27:
		case 5:
		case 16:
		case 17:
			m_ZoomFactor = (id == 18) ? 1.0 : m_ZoomFactor;
			if (isGenerationState()) {
				generate(event.getSource(), true);
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;
		case 0:
			if (m_Position != 0 && changeOn) {
				break;
			}
			if (isGenerationState()) {
				generate(event.getSource(), false);
				regenerate(changeOn, true);
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;
		case 6:
		case 40:
			if (id == 6 && key != null && !key.equals(m_ModuleKey)) {
				break;
			}
			if (id == 6 && event.getPosition() >= 0 && event.getPosition() != m_Position) {
				break;
			}
			m_Thickness = model.getThickness(m_Position, m_ModuleKey);
			m_I2d = null;
			m_SI2d = null;
			m_N2d = null;
			if (isGenerationState()) {
				regenerate(changeOn, true);
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;
		case 2:
			if (isGenerationState()) {
				if (key != null && key.equals(axialKey())) {
					loadCrossViews(model);
				} else if (key != null && key.equals(sagittalKey())) {
					calcSagittalIntersections();
				}
				m_Painter.repaint();
			}
			break;
		case 11:
		case 29:
			if (isGenerationState()) {
				if (m_ModuleKey.equals(key) || id == 11) {
					generate(event.getSource(), true);
				} else {
					loadCrossViews(model);
					m_Painter.repaint();
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;
		case 37:
			if (isGenerationState() && model instanceof SliceModelPanoramic) {
				m_HighlightedAxial = (m_VisibleAxialCnt > 1) ? ((SliceModelPanoramic) model).getHighlitedAxial() - m_MinZ : -1;
				m_Painter.repaint();
			}
			break;
		case 19:
		case 21:
			if (isGenerationState()) {
				regenerate(true, true);
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;
		case 28:
			if (isGenerationState()) {
				setScale();
				regenerate(false, true);
			} else {
				m_SliceGenerationNeeded = true;
			}
			break;
		case 20:
			if (event.getCubeId() == 0 || event.getCubeId() == m_CubeId) {
				m_Image = null;
				m_PanoramicImage = null;
				m_PlanImage = null;
				m_Painter.repaint();
			}
			break;
		case 22:
		case 23:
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
		super.actionModeChangePerformed(event);
		boolean on = event.on();
		switch (event.getID()) {
		case 11:
			m_ShowSagittal = on;
			break;
		case 33:
			m_ShowAllAxial = on;
			break;
		case 34:
			m_ShowAllSagittal = on;
			calcSagittalIntersections();
			break;
		case 18:
			m_ShowNerves = on;
			break;
		case 53:
			if (event.getModuleKey() != null && event.getModuleKey().equals(axialKey())) {
				m_ShowAxial = on;
			}
			break;
		case 93:
			if (m_ImplantCentricMode != on) {
				m_ImplantCentricMode = on;
				m_I2d = null;
			}
			break;
		default:
			break;
		}
		if (isGenerationState() && m_Painter != null) {
			m_Painter.repaint();
		}
	}

	/** Plan changes drop the projections; the next paint projects the plan again. */
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		if (event.getSource() instanceof ImplantPlanModel) {
			m_ImplantPlanModel = (ImplantPlanModel) event.getSource();
		}
		if (isGenerationState()) {
			m_I2d = null;
			m_SI2d = null;
			m_N2d = null;
			super.modelChangePerformed(event);
		} else {
			m_ModelGenerationNeeded = true;
		}
	}

	// ------------------------------------------------------------ mouse

	@Override
	public boolean handleMousePress(UserActionAdapter e) {
		boolean inGear = handleMeasurementPress(e, toImage(e.getPoint()));
		m_CurrentROI = m_Current2DROI;
		if (inGear) {
			m_Painter.repaint();
		}
		return inGear;
	}

	@Override
	public boolean handleModelessPress(UserActionAdapter e) {
		if (m_CurrentActionMode == 1) {
			return false;
		}
		Point pnt = new Point(e.getPoint().x - m_Xoffset, e.getPoint().y - m_Yoffset);
		if (m_AttachedObject != null && m_AttachedObject.contains(pnt, m_ScaleFactor, m_MinZ) && e.getClickCount() > 1) {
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
		return false;
	}

	@Override
	public boolean handleMouseDrag(UserActionAdapter e) {
		super.handleMouseDrag(e);
		boolean inGear = handleMeasurementDrag(toImage(e.getPoint()));
		if (inGear) {
			m_Painter.repaint();
		}
		return inGear;
	}

	@Override
	public void handleMouseRelease(UserActionAdapter e) {
		handleMeasurementRelease();
		m_CurrentROI = m_Current2DROI;
		m_Attached = false;
		m_Drag = false;
		m_Painter.repaint();
	}

	@Override
	protected void handleMouseClick(UserActionAdapter e) {
		if (m_CurrentActionMode == 0 && e.getClickCount() == 1) {
			m_ActionController.setHighlightedIndex(m_Position, m_ModuleKey);
		}
	}

	@Override
	public void handlePopUp(MouseEvent me) {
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

	/** Follows the voxel under the mouse and its Hounsfield value. */
	@Override
	public void handleMouseMove(UserActionAdapter e) {
		m_MouseOn = true;
		Point p = e.getPoint();
		int x = (int) ((p.x - m_Xoffset) / m_ScaleFactor);
		int z = (int) ((p.y - m_Yoffset) / m_ScaleFactor) + m_MinZ;
		if (x >= 0 && x < m_SplineVec.size() && z >= m_MinZ && z < m_MaxZ && m_ImageController.imageAvailable()) {
			Point3d v = volumePoint(x, z);
			m_CurrX = v.x;
			m_CurrY = v.y;
			m_CurrZ = v.z;
			m_HU = m_ImageController.getHU3x3(v, CubeOrientation.DIR_Z);
		} else {
			m_HU = -1000;
		}
		handleCursorUpdate(e);
		if (m_Painter != null) {
			m_Painter.repaint();
		}
	}

	// ------------------------------------------------------------ objects

	@Override
	protected Vector<Model2D> gatherHitObjects(Point pnt, double scale, int minY, int wDir, int hDir, boolean annotations,
			boolean regions) {
		Vector<Model2D> hits = new Vector<Model2D>();
		for (Vector<? extends Model2D> list : java.util.Arrays.asList(m_I2d, m_SI2d, m_N2d)) {
			if (list != null) {
				for (Model2D m : list) {
					if ((!(m instanceof Implant2D) || ((Implant2D) m).isVisible()) && m.contains(pnt, scale, minY)) {
						hits.add(m);
					}
				}
			}
		}
		hits.addAll(super.gatherHitObjects(pnt, scale, minY, wDir, hDir, annotations, false));
		return hits;
	}

	/** Takes every implant and surface model projection out of the selection. */
	protected void inactivateImplants() {
		for (Vector<Implant2D> list : java.util.Arrays.asList(m_I2d, m_SI2d)) {
			if (list != null) {
				for (Implant2D imp : list) {
					imp.setActivated(false);
				}
			}
		}
	}

	/** Mean and deviation of the Hounsfield values of the layer inside the region. */
	@Override
	protected void calculateHUStatistics(ROI2D roi) {
		Shape shape = roi.getShape();
		if (shape == null || m_SplineVec.isEmpty()) {
			return;
		}
		Rectangle2D b = shape.getBounds2D();
		double sum = 0, sum2 = 0;
		int n = 0;
		for (int z = (int) b.getMinY(); z <= (int) b.getMaxY(); z++) {
			for (int x = (int) b.getMinX(); x <= (int) b.getMaxX(); x++) {
				if (x < 0 || x >= m_SplineVec.size() || z < m_MinZ || z >= m_MaxZ || !shape.contains(x + 0.5, z + 0.5)) {
					continue;
				}
				int hu = m_ImageController.getHU3x3(volumePoint(x, z), CubeOrientation.DIR_Z);
				sum += hu;
				sum2 += (double) hu * hu;
				n++;
			}
		}
		if (n > 0) {
			double mean = sum / n;
			roi.setHUStatistics(mean, Math.sqrt(Math.max(0, sum2 / n - mean * mean)), n);
		}
	}

	// ------------------------------------------------------------ painting

	@Override
	public void paintPanel(Graphics g) {
		if (m_Painter == null || !isGenerationState() || m_Image == null) {
			return;
		}
		g.drawImage(m_Quickshot ? sellemex.tools.ImageTools.invertImage(m_Image) : m_Image, 0, 0, null);
		if (m_PlanImage != null && !m_ClearView) {
			Graphics2D pg = m_PlanImage.createGraphics();
			pg.setComposite(java.awt.AlphaComposite.Clear);
			pg.fillRect(0, 0, m_PlanImage.getWidth(), m_PlanImage.getHeight());
			pg.dispose();
			if (m_ShowNerves) {
				paintNerves(false, true);
			}
			if (m_ShowImplants) {
				paintImplants(false, true);
			}
			g.drawImage(m_PlanImage, regenXoffset, regenYoffset, null);
		}
	}

	/** Projects the implants and surface models of the plan on the layer and draws them. */
	public void paintImplants(boolean print, boolean color) {
		if (m_ImplantPlanModel == null || m_PlanImage == null) {
			return;
		}
		int thickness = (int) (m_Thickness / m_PixelSize_mm);
		if (m_I2d == null) {
			m_I2d = m_ImplantPlanModel.getPanoramicImplantProjection(m_ModuleKey, m_Slice, m_SplineVec, m_MaxZ, thickness, false);
			m_SI2d = m_ImplantPlanModel.getPanoramicSTLImplantProjection(m_ModuleKey, m_Slice, m_SplineVec, m_MaxZ, thickness, false);
		}
		for (Vector<Implant2D> list : java.util.Arrays.asList(m_I2d, m_SI2d)) {
			if (list != null) {
				for (Implant2D implant : list) {
					if (implant.isVisible()) {
						implant.drawOnImage(m_PlanImage, print, color, m_ScaleFactor, m_MinZ, m_MaxZ, true);
					}
				}
			}
		}
	}

	/** Projects the nerves of the plan on the layer and draws them. */
	public void paintNerves(boolean print, boolean color) {
		if (m_ImplantPlanModel == null || m_PlanImage == null) {
			return;
		}
		if (m_N2d == null) {
			m_N2d = m_ImplantPlanModel.getPanoramicNerveProjection(m_ModuleKey, m_Slice, m_SplineVec,
					(int) (m_Thickness / m_PixelSize_mm + .5));
		}
		m_RenderedNerveLabels.clear();
		for (Spline2D nerve : m_N2d) {
			nerve.drawOnImageShinyCached(m_PlanImage, m_Drag, print, color, m_ScaleFactor);
		}
	}

	@Override
	public void paintOverlay(Graphics g) {
		if (m_Image == null || !isGenerationState()) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		paintScale(g2, regenScaleFactor, false, true);
		paintAccessories(g2, regenXoffset, regenYoffset, false, true);
		java.awt.Stroke old = g2.getStroke();
		g2.setStroke(new BasicStroke(0.5f));
		paintCursors(g2, regenScaleFactor, regenXoffset, regenYoffset, false, true, null);
		g2.setStroke(old);
		if (!m_ClearView && m_ShowNumbers && m_MouseOn) {
			CubeOrientation.paintHUText(g2, m_HU, m_Painter.getWidth() - 61, m_Painter.getHeight() - 31);
		}
		paintOrientationLabels(g2, m_Painter.getWidth() - 19, m_Painter.getHeight());
		if (!m_ClearView && m_ShowTitle) {
			CubeOrientation.paintTitleText(g2, getPanelTitle(), 13, 22, m_Color);
		}
	}

	/** The measurements of the layer; their points hold the volume z, so the rows start at m_MinZ. */
	@Override
	public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
		if (m_ClearView || !m_ShowAnnotations || m_Width <= 0) {
			return;
		}
		double scale = print ? m_PrintScale : regenScaleFactor;
		Graphics2D p2d = (Graphics2D) g2.create();
		p2d.translate(xPos, yPos - m_MinZ * scale);
		paintAnnotations(p2d, print, color);
		p2d.dispose();
	}

	/** The axial lines, then the sagittal cuts and the number of the panel. */
	@Override
	public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList) {
		if (m_ClearView) {
			return;
		}
		g.setStroke(new BasicStroke(1));
		paintAxials(g, scale, xOffset, yOffset, print, color);
		if (m_ShowSagittal) {
			g.setColor(color ? CubeOrientation.SAGITTAL : Color.WHITE);
			int y1 = print ? yOffset : 0;
			int y2 = print ? yOffset + (int) (m_Height * scale) : m_Painter.getHeight();
			for (int column : m_SagittalColumns) {
				int x = (int) (column * scale + .5) + xOffset;
				g.drawLine(x, y1, x, y2);
			}
		}
		if (m_ShowNumbers && !print && m_VisibleCnt > 1) {
			String str = String.valueOf(m_Focus + m_Position + 1);
			CubeOrientation.paintOrdinalText(g, str, m_Painter.getWidth() - 8 - g.getFontMetrics().stringWidth(str), 15,
					color ? m_PanoramicColor : Color.DARK_GRAY);
		}
	}

	/** The lines where the axial slices (and with show all, those of the other axial panels) cut. */
	protected void paintAxials(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color) {
		if (!m_ShowAxial || m_AxialSlice < 0 || m_ImplantCentricMode) {
			return;
		}
		Color c = color ? CubeOrientation.AXIAL : Color.WHITE;
		int x1 = print ? xOffset : 0;
		int x2 = print ? xOffset + (int) (m_Width * scale) : m_Painter.getWidth();
		int from = m_ShowAllAxial ? -m_FocusAxial : 0;
		int to = m_ShowAllAxial ? m_VisibleAxialCnt - m_FocusAxial - 1 : 0;
		for (int i = from; i <= to; i++) {
			double row = m_AxialSlice + i * (int) (m_AxialDistance + 0.5);
			if (row < 0 || row >= m_Height) {
				continue;
			}
			g.setColor((int) row == m_HighlightedAxial ? Color.WHITE
					: (i == 0 || print ? c : new Color(c.getRed(), c.getGreen(), c.getBlue(), 140)));
			int y = (int) (row * scale + .5) + yOffset;
			g.drawLine(x1, y, x2, y);
		}
	}

	/** The letters of the patient side at the two ends of the layer. */
	@Override
	public void paintOrientationLabels(Graphics2D g, int x, int y) {
		if (m_ClearView || m_SplineVec.size() < 2) {
			return;
		}
		boolean towardsLeft = m_SplineVec.get(m_SplineVec.size() - 1)[0].x >= m_SplineVec.get(0)[0].x;
		CubeOrientation.paintOrdinalText(g, towardsLeft ? "L" : "R", x, y / 2, m_Color);
		CubeOrientation.paintOrdinalText(g, towardsLeft ? "R" : "L", 6, y / 2, m_Color);
	}

	/** Width along the layer (first to last point), height along z and the first point. */
	@Override
	public Object[] getOrientationInfo() {
		if (m_SplineVec.size() < 2) {
			return new Object[0];
		}
		RxVector3 first = m_SplineVec.get(0)[0], last = m_SplineVec.get(m_SplineVec.size() - 1)[0];
		RxVector3 uw = last.sub(first).normalize();
		return new Object[] { m_Orientation, uw, new RxVector3(0, 0, 1), new RxVector3(first.x, first.y, m_MinZ) };
	}

	/** @return the layers of the curve the grid can show, mm */
	@Override
	public double getFullRangeInMM() {
		return m_Depth * m_PixelSize_mm;
	}
}
