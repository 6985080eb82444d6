/*
 * Base of the slice views of the 3D module (sagittal, coronal, axial and their variants). It
 * holds the state every slice view shares (module key, direction, slice, scale and offsets,
 * mirroring, the drawn measurements and regions, the current tool mode), makes the slice image
 * from the volume through the view's orientation (regenerate), converts between screen and voxel
 * coordinates and paints rulers. A SlicePanelPainter shows one or more panels (one per volume)
 * and hands them its mouse events; the concrete view decides what the events do.
 */
package torrotor.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import sellemex.math.RxVector3;
import sellemex.tools.PointProjection;
import sellemex.melmetra.AnnotationVertex;
import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.types_3d.Model2D;
import torrotor.ceph.CephContainer;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.Implant2D;
import torrotor.implant.STLImplant2D;
import torrotor.jawtracking.JawTrackingController;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Annotation2D;
import torrotor.panoramic.AnnotationModel;
import torrotor.panoramic.FreeROI2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.RegionModel;
import torrotor.panoramic.Region2D;
import torrotor.panoramic.SliceModel;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.segmentation.JawSegmentationController;
import torrotor.surgery.RotationTool2D;
import torrotor.surgery.SurgeryContainer;

public abstract class AbstractSlicePanel implements ActionModeChangeListener, SliceChangeListener, ModelChangeListener,
		AnnotationChangeListener, IPrintablePanel, IScrollablePanel {

	/** Empty margin around the image, pixels. */
	public static final int BORDER = 10;
	/** Action mode of exploring (turning and moving the volume). */
	protected static final int MODE_EXPLORE = 2;

	protected static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();
	protected static final Cursor crossHairCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	protected static final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	protected static final Cursor rotateCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	protected static final Cursor emptyCursor = ResImg3D.getCursor("nothing.png", new Point(16, 16));

	/** Default font sizes of measurement and orientation labels. */
	private static final float DEFAULT_MEASUREMENT_LABEL_SIZE = 17f;
	private static final float DEFAULT_ORIENTATION_LABEL_SIZE = 13f;
	/** Zoom step of zoom(boolean, boolean). */
	private static final double ZOOM_STEP = 1.25;

	/** Scale the views are printed with. */
	public static double m_PrintScale = 1.0;
	private static float s_MeasurementLabelSize = DEFAULT_MEASUREMENT_LABEL_SIZE;
	private static float s_OrientationLabelSize = DEFAULT_ORIENTATION_LABEL_SIZE;

	// ------------------------------------------------------------ collaborators
	protected ActionController m_ActionController;
	protected ImageController m_ImageController;
	protected AbstractUI m_CubeContainer;
	protected SlicePanelPainter m_Painter;
	protected CubeOrientation m_Orientation;
	protected JawSegmentationController segmentationController_;
	protected JawTrackingController JTController_;
	protected CephContainer m_cephContainer;
	protected SurgeryContainer m_surgeryContainer;
	protected RotationTool2D rotationTool2D_;
	protected static ExecutorService m_ThreadPool;

	// ------------------------------------------------------------ view geometry
	protected String m_ModuleKey;
	protected String m_Title;
	protected Color m_Color = Color.WHITE;
	/** Direction the view looks along (CubeOrientation.DIR_X, DIR_Y or DIR_Z). */
	protected Object m_Dir;
	protected int m_Position;
	protected int m_CubeId = 0;
	protected int m_Slice;
	/** Size of the slice image and depth of the view, voxels. */
	protected int m_Width, m_Height, m_Depth;
	/** 1 or -1: mirroring of the width and the height. */
	protected int m_WDir = 1, m_HDir = 1;
	protected double m_ScaleFactor = 1.0;
	protected double m_ZoomFactor = 1.0;
	protected int m_Xoffset, m_Yoffset;
	/** Scale and offsets the current image was made with. */
	protected double regenScaleFactor = 1.0;
	protected int regenXoffset, regenYoffset;
	protected double m_PixelSize_mm = 1.0;
	protected double m_Thickness;
	protected double m_Distance;
	protected int m_Focus, m_FocusW, m_FocusH, m_VisibleCnt = 1;
	protected double m_FocusSlice;
	protected int m_HighlightedHorizontal = -1, m_HighlightedVertical = -1;
	protected int m_SubImageXOff, m_SubImageYOff, m_SubImageWidth, m_SubImageHeight;
	protected boolean m_NeedsToScale;
	protected boolean m_isMPR = false;
	/** Set when the image has been made with the current levels (for the MPR client). */
	private boolean m_ReadyForMPR = false;

	// ------------------------------------------------------------ images
	/** The slice as shown: painter sized, scaled and placed. */
	protected BufferedImage m_Image;
	/** Copy of the shown image used while the view is being changed. */
	protected BufferedImage m_ScaleCopy;
	protected boolean m_ResetScaleCopy = true;
	private int[] m_RawPixels;
	private BufferedImage m_UnscaledImage;
	protected boolean m_GenerationState = true;
	protected boolean m_SliceGenerationNeeded = false;
	protected volatile boolean m_RegenerateRunning = false;

	// ------------------------------------------------------------ display options
	protected boolean m_ShowTitle = false;
	protected boolean m_ShowNumbers = true;
	protected boolean m_ShowRulers = true;
	protected boolean m_ShowAnnotations = true;
	protected boolean m_ShowNerves = true;
	public boolean m_ClearView = false;
	protected boolean m_Quickshot = false;
	protected boolean m_FullRangePrint = false;
	protected int m_FullRangePrintPosition = 0;

	// ------------------------------------------------------------ mouse and tools
	protected int m_CurrentActionMode = 0;
	protected int m_PreviousActionMode = 0;
	protected boolean m_PopUp = false;
	protected boolean m_AllowToolPop = true;
	protected boolean m_MouseOn = false;
	protected boolean m_Drag = false;
	protected boolean m_Attached = false;
	protected boolean m_MeasuringOn = false;
	protected boolean m_PolyLength = false;
	protected Point m_LastMousePoint;
	protected Point m_LastCropMousePoint;
	protected Point2D.Double m_FirstMousePoint;
	protected double m_CurrX, m_CurrY, m_CurrZ;
	protected int m_HU;
	private boolean m_Selected = false;

	// ------------------------------------------------------------ drawn objects
	protected Model2D m_AttachedObject;
	protected Length2D m_CurrentLength;
	protected Angle2D m_CurrentAngle;
	protected Text2D m_CurrentText;
	protected ROI2D m_Current2DROI;
	protected ROI3D m_Current3DROI;
	protected FreeROI2D m_CurrentFree2DROI;
	protected AirwaysTool m_AirwaysTool;
	protected Vector<Length2D> m_Lengths = new Vector<Length2D>();
	protected Vector<Angle2D> m_Angles = new Vector<Angle2D>();
	protected Vector<ROI2D> m_2DROIs = new Vector<ROI2D>();
	protected Vector<ROI3D> m_3DROIs = new Vector<ROI3D>();
	protected Vector<Region2D> m_2DRegions = new Vector<Region2D>();
	protected Vector<Text2D> m_Texts = new Vector<Text2D>();
	protected Vector<Implant2D> m_Segments2d = new Vector<Implant2D>();
	protected Vector<STLImplant2D> m_SegmentedJaws;
	protected Object m_LastView;
	/** Corners of the jaw segmentation box and which of them is picked. */
	protected Point3d segmentationP1_, segmentationP2_, segmentationP3_, segmentationP4_;
	protected boolean p1Selected_, p2Selected_, p3Selected_, p4Selected_;

	protected AbstractSlicePanel(ActionController controller, ImageController imageController, String moduleKey, AbstractUI container,
			int position, CubeOrientation orientation, boolean needsToScale) {
		m_ActionController = controller;
		m_ImageController = imageController;
		m_ModuleKey = moduleKey;
		m_CubeContainer = container;
		m_Position = position;
		m_Orientation = orientation;
		m_NeedsToScale = needsToScale;
		m_PixelSize_mm = imageController.getPixelSizeMM() > 0 ? imageController.getPixelSizeMM() : 1.0;
		if (controller != null) {
			m_cephContainer = controller.getCephContainer();
			m_surgeryContainer = controller.getSurgeryContainer();
		}
	}

	// ------------------------------------------------------------ what the concrete view does

	public abstract String getModuleKey();

	/** Computes m_ScaleFactor and the offsets from the painter size; true when they changed. */
	public abstract boolean setScale();

	public abstract boolean handleMousePress(UserActionAdapter e);

	public abstract boolean handleModelessPress(UserActionAdapter e);

	public abstract void handleMouseRelease(UserActionAdapter e);

	protected abstract void handleMouseClick(UserActionAdapter e);

	public abstract void handlePopUp(MouseEvent me);

	public abstract void handleMouseEntering();

	public abstract void handleMouseExiting();

	public abstract void paintOverlay(Graphics g);

	/** Paints the millimetre rulers along the borders of the view. */
	public void paintScale(Graphics2D g, double scale, boolean print, boolean color) {
		paintScaleX(g, 0, regenXoffset, regenYoffset, 0, scale, color, 0, print);
		paintScaleY(g, 0, regenXoffset, regenYoffset, 0, scale, color, 0, print);
	}

	public abstract void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color,
			boolean[] hideList);

	/**
	 * Paints millimetre ticks along the top and bottom border (on print along the image placed
	 * with its bottom edge at yPos), centred on the middle of the view.
	 */
	public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color,
			double mmUnit, boolean print) {
		if (m_ClearView || !m_ShowRulers || m_Painter == null) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g;
		java.awt.Stroke old = g2.getStroke();
		g2.setStroke(new BasicStroke(0.9f));
		g2.setColor(color ? m_Color : Color.WHITE);
		double screenPixelSize = (m_PixelSize_mm > 0.000001) ? m_PixelSize_mm / scale : -1.0;
		if (print) {
			float x1 = xPos, x2 = (float) (m_Width * scale) + xPos;
			float y1 = yPos - (float) (m_Height * scale), y2 = yPos;
			float halfW = (float) (xPos + m_Width * scale / 2.0);
			paintStraightScaleXTicks(g2, screenPixelSize, x1, x2, y1, halfW, false, true);
			paintStraightScaleXTicks(g2, screenPixelSize, x1, x2, y2, halfW, true, false);
		} else {
			float halfW = m_Painter.getWidth() / 2f;
			paintStraightScaleXTicks(g2, screenPixelSize, 0, m_Painter.getWidth(), 1, halfW, false, true);
			paintStraightScaleXTicks(g2, screenPixelSize, 0, m_Painter.getWidth(), m_Painter.getHeight() - 2, halfW, true, false);
		}
		g2.setStroke(old);
	}

	/** Vertical counterpart of paintScaleX: ticks along the left and right border. */
	public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color,
			double mmUnit, boolean print) {
		if (m_ClearView || !m_ShowRulers || m_Painter == null) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g;
		java.awt.Stroke old = g2.getStroke();
		g2.setStroke(new BasicStroke(0.9f));
		g2.setColor(color ? m_Color : Color.WHITE);
		double screenPixelSize = (m_PixelSize_mm > 0.000001) ? m_PixelSize_mm / scale : -1.0;
		if (print) {
			float y1 = yPos, y2 = (float) (m_Height * scale) + yPos;
			float halfH = (float) (yPos + m_Height * scale / 2.0);
			paintStraightScaleYTicks(g2, screenPixelSize, xPos + 1, y1, y2, halfH, false, true);
			paintStraightScaleYTicks(g2, screenPixelSize, (float) (m_Width * scale) + xPos - 2, y1, y2, halfH, true, false);
		} else {
			float halfH = m_Painter.getHeight() / 2f;
			paintStraightScaleYTicks(g2, screenPixelSize, 1, 0, m_Painter.getHeight(), halfH, false, true);
			paintStraightScaleYTicks(g2, screenPixelSize, m_Painter.getWidth() - 2, 0, m_Painter.getHeight(), halfH, true, false);
		}
		g2.setStroke(old);
	}

	/** Paints the segmented jaws cut by the slice. */
	protected void paintJawSegmentations(Graphics2D g2d, int w, int h, boolean print, boolean color, double scale) {
		if (m_SegmentedJaws != null) {
			for (STLImplant2D jaw : m_SegmentedJaws) {
				if (jaw.isVisible()) {
					jaw.drawOnImage(g2d, w, h, print, color, scale, false, 0);
				}
			}
		}
	}

	/**
	 * @return the orientation, direction, width and height signs and the corner of the slice in
	 *         the volume, for the print labels
	 */
	public Object[] getOrientationInfo() {
		int w = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
		int h = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
		int d = m_Orientation.getSize(m_Dir);
		RxVector3 uw = new RxVector3(m_Orientation.getWidthVec(m_Dir).x, m_Orientation.getWidthVec(m_Dir).y,
				m_Orientation.getWidthVec(m_Dir).z).scale(m_WDir);
		RxVector3 uh = new RxVector3(m_Orientation.getHeightVec(m_Dir).x, m_Orientation.getHeightVec(m_Dir).y,
				m_Orientation.getHeightVec(m_Dir).z).scale(m_HDir);
		RxVector3 ud = new RxVector3(m_Orientation.getBaseVec(m_Dir).x, m_Orientation.getBaseVec(m_Dir).y,
				m_Orientation.getBaseVec(m_Dir).z);
		RxVector3 uc = new RxVector3(m_Orientation.getCenter(m_Dir).x, m_Orientation.getCenter(m_Dir).y, m_Orientation.getCenter(m_Dir).z);
		uc = uc.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(ud.scale(d * -0.5)).add(ud.scale(m_Slice));
		if (!(m_Orientation instanceof CrossCubeOrientation)) {
			return new Object[] { m_Orientation, uw, uh, uc };
		}
		return new Object[] { m_Orientation, m_Dir, Integer.valueOf(m_WDir), Integer.valueOf(m_HDir), uc };
	}

	/** Sets the airway tool that takes the points clicked in airway mode. */
	public void SetAirwaysTool(AirwaysTool tool) {
		m_AirwaysTool = tool;
	}

	/** @return the depth of the view, mm */
	public double getFullRangeInMM() {
		return ((m_Depth > 0) ? m_Depth : (m_Orientation != null ? m_Orientation.getSize(m_Dir) : 0)) * m_PixelSize_mm;
	}

	/** Views without a brush tool only show the change. */
	protected void changeBrushSize(int clickCnt) {
		if (m_Painter != null) {
			m_Painter.repaint();
		}
	}

	public void setIsMPR(boolean isMPR) {
		m_isMPR = isMPR;
	}

	// ------------------------------------------------------------ label sizes (all views)

	public static float getMeasurementLabelSize() {
		return s_MeasurementLabelSize;
	}

	public static void setMeasurementLabelSize(float size) {
		s_MeasurementLabelSize = size;
	}

	public static float getOrientationLabelSize() {
		return s_OrientationLabelSize;
	}

	public static void setOrientationLabelSize(float size) {
		s_OrientationLabelSize = size;
	}

	public static void resetFontSizeToFactorySettings() {
		s_MeasurementLabelSize = DEFAULT_MEASUREMENT_LABEL_SIZE;
		s_OrientationLabelSize = DEFAULT_ORIENTATION_LABEL_SIZE;
	}

	/**
	 * Scales the label sizes for a print at voxel resolution: finer voxels give bigger labels
	 * (0.25 mm keeps the defaults, at most three times, at least half of them).
	 */
	public static void updateFontSizesBasedOnVoxelSize(double pixelSizeMM) {
		if (pixelSizeMM <= 0) {
			return;
		}
		double factor = Math.max(0.5, Math.min(3.0, 0.25 / pixelSizeMM));
		s_MeasurementLabelSize = (float) (DEFAULT_MEASUREMENT_LABEL_SIZE * factor);
		s_OrientationLabelSize = (float) (DEFAULT_ORIENTATION_LABEL_SIZE * factor);
	}

	// ------------------------------------------------------------ painter and state

	public SlicePanelPainter getSlicePanelPainter() {
		return m_Painter;
	}

	public boolean isReadyForMPR() {
		return m_ReadyForMPR;
	}

	public void setReadyForMPR(boolean ready) {
		m_ReadyForMPR = ready;
	}

	/** Moves the view value slices further (negative: back). */
	public void moveLayer(int value) {
		setSlice(m_Slice + value);
		m_ActionController.sliceChange(m_ModuleKey, m_Slice, false);
	}

	/** Zooms the view one step in or out through its slice model. */
	public void zoom(boolean zoomIn, boolean adjusting) {
		double zoom = zoomIn ? m_ZoomFactor * ZOOM_STEP : m_ZoomFactor / ZOOM_STEP;
		m_ActionController.zoomChanged(m_ModuleKey, zoom);
		if (!adjusting) {
			setZoom(zoom);
		}
	}

	public void setSlicePanelPainter(SlicePanelPainter painter) {
		m_Painter = painter;
	}

	public int getCubeId() {
		return m_CubeId;
	}

	public void setCubeId(int cubeId) {
		m_CubeId = cubeId;
	}

	public Color getColor() {
		return m_Color;
	}

	public boolean isGenerationState() {
		return m_GenerationState;
	}

	/** Marks the view as selected; with repaint the painter redraws. */
	public void setSelected(boolean selected, boolean repaint) {
		m_Selected = selected;
		if (repaint && m_Painter != null) {
			m_Painter.repaint();
		}
	}

	public boolean isSelected() {
		return m_Selected;
	}

	public boolean popUpAllowed() {
		return m_AllowToolPop;
	}

	public void popUpAllowed(boolean allowed) {
		m_AllowToolPop = allowed;
	}

	/** Zooms the view (1 = fit) and makes the image again. */
	public void setZoom(double zoom) {
		if (zoom > 0 && zoom != m_ZoomFactor) {
			m_ZoomFactor = zoom;
			m_ResetScaleCopy = true;
			regenerate(false);
		}
	}

	public void mirrorWidthDir(boolean normal) {
		m_WDir = normal ? 1 : -1;
		m_ResetScaleCopy = true;
		regenerate(false);
	}

	public void mirrorHeightDir(boolean normal) {
		m_HDir = normal ? 1 : -1;
		m_ResetScaleCopy = true;
		regenerate(false);
	}

	// ------------------------------------------------------------ events

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		if (event.getState() && event.getID() != m_CurrentActionMode) {
			m_PreviousActionMode = m_CurrentActionMode;
		}
		int id = event.getID();
		boolean on = event.on();
		switch (id) {
		case 9:
			m_ShowRulers = on;
			break;
		case 17:
			m_ShowNumbers = on;
			break;
		case 19:
			m_ShowImplants = on;
			break;
		case 20:
			m_ClearView = on;
			break;
		case 31:
			m_GenerationState = on;
			break;
		case 32:
		case 100:
			m_CurrentActionMode = 0;
			m_MeasuringOn = false;
			break;
		case 58:
			m_FullRangePrint = on;
			break;
		case 60:
			if (event.getModuleKey() == null || m_ModuleKey.equals(event.getModuleKey())) {
				m_Quickshot = on;
			}
			break;
		case 63:
			m_AllowToolPop = on;
			break;
		case 82:
			m_ShowAnnotations = on;
			break;
		case 23:
		case 24:
		case 61:
		case 62:
		case 64:
		case 65:
		case 66:
		case 67:
			setMeasuringMode(measuringModeOf(id), on);
			if (id == 24) {
				m_PolyLength = on && event.isAddPoly();
			}
			break;
		default:
			break;
		}
	}

	/** @return the tool mode (3 angle ... 10 sphere) a measuring mode event switches */
	private static int measuringModeOf(int eventId) {
		switch (eventId) {
		case 23:
			return 3;
		case 24:
			return 4;
		case 61:
			return 5;
		case 62:
			return 6;
		case 64:
			return 7;
		case 65:
			return 8;
		case 66:
			return 9;
		default:
			return 10;
		}
	}

	/** Switches a measuring tool on (cross hair cursor) or, when it is the current one, off. */
	private void setMeasuringMode(int mode, boolean on) {
		if (on) {
			m_CurrentActionMode = mode;
			m_MeasuringOn = false;
			m_AttachedObject = null;
			m_Attached = false;
			if (m_Painter != null) {
				m_Painter.setCursor(crossHairCursor);
			}
		} else if (m_CurrentActionMode == mode) {
			m_CurrentActionMode = 0;
			m_MeasuringOn = false;
			if (m_Painter != null) {
				m_Painter.setCursor(DEFAULT_CURSOR);
			}
		}
	}

	/** Applies zoom changes (event 42) of this view. */
	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {
		if (event.getID() == 42 && m_ModuleKey.equals(event.getKey()) && event.getSource() instanceof SliceModel) {
			SliceModel.ZoomCache zc = ((SliceModel) event.getSource()).getZoomCache(m_ModuleKey);
			if (zc != null) {
				setZoom(zc.getZoomValue());
			}
		}
	}

	/** A changed model of this view's module is shown again. */
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		String key = event.getModuleKey();
		if (m_Painter != null && (key == null || key.equals(m_ModuleKey))) {
			m_Painter.repaint();
		}
	}

	/** Remembers that the mouse is being dragged; the concrete view acts on it. */
	public boolean handleMouseDrag(UserActionAdapter e) {
		m_Drag = true;
		return false;
	}

	/** Follows the voxel and its Hounsfield value under the mouse. */
	public void handleMouseMove(UserActionAdapter e) {
		Point p = new Point(e.getPoint().x - m_Xoffset, e.getPoint().y - m_Yoffset);
		Point unscaled = new Point((int) (p.x / m_ScaleFactor), (int) (p.y / m_ScaleFactor));
		if (pointInsideImage(unscaled)) {
			Point3d v = mapPointFromScreenToVoxel(e.getPoint());
			m_CurrX = v.x;
			m_CurrY = v.y;
			m_CurrZ = v.z;
			if (m_Painter != null && m_Painter.canShowHU()) {
				m_HU = m_ImageController.getHU3x3(v, m_Dir);
			}
		}
	}

	public boolean isRotationMode(UserActionAdapter e) {
		return m_CurrentActionMode == MODE_EXPLORE && e.isLeftDown() && !e.isControlDown() && !e.isShiftDown();
	}

	public boolean isTranslationMode(UserActionAdapter e) {
		return m_CurrentActionMode == MODE_EXPLORE && (e.isRightDown() || e.isControlDown() || e.isShiftDown());
	}

	/** @return true when no tool is on (plain selection and dragging of objects) */
	public boolean isBasicMode(UserActionAdapter e) {
		return m_CurrentActionMode == 0;
	}

	/** @return true when the press only places the label of the length being measured */
	protected boolean isManualLabelPlacementConclusion() {
		if (m_CurrentLength != null && m_CurrentLength.labelIsSetManually() && m_CurrentLength.isLabelPlacementMode()) {
			m_CurrentLength.setLabelPlacementMode(false);
			return true;
		}
		return false;
	}

	/**
	 * Stores the measurement that was dragged to a new place.
	 *
	 * @return true when the dragged object was a measurement of this view (and is stored)
	 */
	protected boolean handleMouseReleaseAttachedMovement() {
		m_Drag = false;
		String uiKey = sellemex.types_3d.Constant3D.getUIKey(m_ModuleKey);
		boolean stored = true;
		if (m_AttachedObject instanceof Length2D) {
			m_ActionController.updateLength(uiKey, (Length2D) m_AttachedObject);
		} else if (m_AttachedObject instanceof Angle2D) {
			m_ActionController.updateAngle(uiKey, (Angle2D) m_AttachedObject);
		} else if (m_AttachedObject instanceof Text2D) {
			m_ActionController.updateText(uiKey, (Text2D) m_AttachedObject);
		} else if (m_AttachedObject instanceof ROI2D) {
			m_ActionController.updateROI(uiKey, (ROI2D) m_AttachedObject);
		} else {
			stored = false;
		}
		if (m_Painter != null) {
			m_Painter.repaint();
		}
		return stored;
	}

	/**
	 * Makes the object under the screen point pnt (image relative, without the offsets) the active
	 * and attached object of the view; null or a miss lets go of the active one.
	 *
	 * @param changeTarget   moves on to the next of several objects under the point
	 * @param rightMouseDown whether the right button is down
	 */
	public void activateObject(Point pnt, boolean changeTarget, boolean rightMouseDown) {
		Model2D target = null;
		if (pnt != null) {
			Vector<Model2D> targets = gatherHitObjects(pnt, m_ScaleFactor, getImageMinY(), m_WDir, m_HDir, true, true);
			if (!targets.isEmpty()) {
				target = targets.get(findTarget(m_AttachedObject, targets, changeTarget));
				for (Model2D m : targets) {
					if (m != target) {
						m.setActivated(false);
					}
				}
			}
		}
		if (m_AttachedObject != null && m_AttachedObject != target) {
			m_AttachedObject.setActivated(false);
			m_AttachedObject.setAttached(false);
		}
		m_AttachedObject = target;
		m_Attached = target != null;
		if (target != null) {
			target.setActivated(true);
			target.setAttached(true);
			if (target.isROI3D()) {
				m_ActionController.repaintROI3D(sellemex.types_3d.Constant3D.getUIKey(m_ModuleKey));
			}
		}
		if (m_CubeContainer != null) {
			m_CubeContainer.setCurrentModel2D(target);
		}
		if (m_Painter != null) {
			m_Painter.repaint();
		}
	}

	/**
	 * @return the objects of the view under the screen point pnt (image relative, without the
	 *         offsets): the measurements and texts and, with regions, the 3D regions of interest
	 */
	protected Vector<Model2D> gatherHitObjects(Point pnt, double scale, int minY, int wDir, int hDir, boolean annotations,
			boolean regions) {
		Vector<Model2D> hits = new Vector<Model2D>();
		if (annotations && m_ShowAnnotations) {
			Point p = new Point(pnt);
			if (wDir < 0) {
				p.x = (int) (m_Width * scale) - p.x;
			}
			if (hDir < 0) {
				p.y = (int) (m_Height * scale) - p.y;
			}
			for (Vector<? extends Model2D> list : annotationLists()) {
				for (Model2D m : list) {
					if (m.contains(p, scale, minY)) {
						hits.add(m);
					}
				}
			}
		}
		if (regions) {
			Point p = new Point((int) (pnt.x / scale), (int) (pnt.y / scale));
			for (ROI3D roi : m_3DROIs) {
				boolean hit = (m_Dir == CubeOrientation.DIR_X) ? roi.sagittalContains(p, 1.0, wDir, hDir, m_Slice, true)
						: (m_Dir == CubeOrientation.DIR_Y) ? roi.coronalContains(p, 1.0, wDir, hDir, m_Slice, true)
						: roi.axialContains(p, 1.0, wDir, hDir, m_Slice, true);
				if (hit) {
					hits.add(roi);
				}
			}
		}
		return hits;
	}

	/**
	 * @return the index in targets of the object to activate: the current one again, or with
	 *         changeTarget the one after it; the first when the current one is not hit
	 */
	protected int findTarget(Model2D current, Vector<Model2D> targets, boolean changeTarget) {
		int index = (current != null) ? targets.indexOf(current) : -1;
		if (index < 0) {
			return 0;
		}
		return changeTarget ? (index + 1) % targets.size() : index;
	}

	/** Shows the cursor of the current mode: a cross hair while an object is attached. */
	public void handleCursorUpdate(UserActionAdapter e) {
		if (m_Painter == null) {
			return;
		}
		if (m_CurrentActionMode == 0) {
			m_Painter.setCursor(m_Attached ? crossHairCursor : DEFAULT_CURSOR);
		} else if (m_CurrentActionMode >= 3 && m_CurrentActionMode <= 10) {
			m_Painter.setCursor(crossHairCursor);
		}
	}

	/** Lets the user edit the text of the active text annotation. */
	public void openDialog() {
		if (m_AttachedObject instanceof Text2D) {
			Text2D text = (Text2D) m_AttachedObject;
			Object input = javax.swing.JOptionPane.showInputDialog(m_Painter, ResImg3D.L_DESCRIPTION, m_Title,
					javax.swing.JOptionPane.PLAIN_MESSAGE, null, null, text.getValue());
			if (input != null) {
				text.setValue(input.toString());
				m_ActionController.updateText(sellemex.types_3d.Constant3D.getUIKey(m_ModuleKey), text);
			}
			if (m_Painter != null) {
				m_Painter.repaint();
			}
		}
	}

	/** Forgets the drawn measurements and regions of the view. */
	protected void clearAnnotations() {
		m_Lengths.clear();
		m_Angles.clear();
		m_2DROIs.clear();
		m_3DROIs.clear();
		m_2DRegions.clear();
		m_Texts.clear();
		m_CurrentLength = null;
		m_CurrentAngle = null;
		m_CurrentText = null;
		m_Current2DROI = null;
		m_Current3DROI = null;
		m_CurrentFree2DROI = null;
		m_AttachedObject = null;
		m_Attached = false;
		m_MeasuringOn = false;
	}

	/** Drops the image and marks that the next generation must make it again. */
	public void invalidateImage() {
		resetImage();
		m_SliceGenerationNeeded = true;
	}

	/** Drops the image; the next regenerate makes it again. */
	protected void resetImage() {
		m_Image = null;
		m_UnscaledImage = null;
		m_ScaleCopy = null;
		m_ResetScaleCopy = true;
	}

	// ------------------------------------------------------------ the slice image

	public void regenerate(boolean changeOn) {
		regenerate(changeOn, 0);
	}

	/**
	 * Makes the slice image again: samples the slice m_Slice of the view through its orientation,
	 * maps it through the lookup table and scales it into the painter.
	 *
	 * @param immediate 1 when the view itself asked for it (it is then repainted at once)
	 */
	public synchronized void regenerate(boolean changeOn, int immediate) {
		if (m_Painter == null || m_Orientation == null || !m_ImageController.imageAvailable(m_CubeId)) {
			m_SliceGenerationNeeded = true;
			return;
		}
		m_RegenerateRunning = true;
		try {
			m_Width = m_Orientation.getWidth(m_Dir);
			m_Height = m_Orientation.getHeight(m_Dir);
			m_Depth = m_Orientation.getSize(m_Dir);
			if (m_Width <= 0 || m_Height <= 0) {
				return;
			}
			setScale();
			int n = m_Width * m_Height;
			if (m_RawPixels == null || m_RawPixels.length != n) {
				m_RawPixels = new int[n];
			} else {
				java.util.Arrays.fill(m_RawPixels, 0);
			}
			int slice = Math.max(0, Math.min(m_Slice, m_Depth - 1));
			m_ImageController.getSlicePixels(m_CubeId, m_Dir, m_Orientation, m_Width, m_WDir, m_Height, m_HDir, m_Depth, slice,
					new RxVector3(0, 0, 0), m_RawPixels, !changeOn, false);
			int[] lut = m_ImageController.getRGBLookupTable();
			BufferedImage unscaled = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_RGB);
			int[] out = ((DataBufferInt) unscaled.getRaster().getDataBuffer()).getData();
			for (int i = 0; i < n; i++) {
				int v = m_RawPixels[i];
				out[i] = (lut != null && lut.length > 0) ? lut[Math.max(0, Math.min(v, lut.length - 1))]
						: gray(Math.max(0, Math.min(255, v >> 4)));
			}
			m_UnscaledImage = unscaled;
			Dimension d = m_Painter.getSize();
			BufferedImage shown = new BufferedImage(Math.max(d.width, 1), Math.max(d.height, 1), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = shown.createGraphics();
			g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
					changeOn ? java.awt.RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(unscaled, m_Xoffset, m_Yoffset, (int) Math.round(m_Width * m_ScaleFactor),
					(int) Math.round(m_Height * m_ScaleFactor), null);
			g.dispose();
			m_Image = shown;
			regenScaleFactor = m_ScaleFactor;
			regenXoffset = m_Xoffset;
			regenYoffset = m_Yoffset;
			m_SubImageXOff = 0;
			m_SubImageYOff = 0;
			m_SubImageWidth = m_Width;
			m_SubImageHeight = m_Height;
			m_SliceGenerationNeeded = false;
			m_ReadyForMPR = true;
			if (m_ResetScaleCopy) {
				generateScaleCopy();
			}
			if (immediate == 1) {
				m_Painter.paintImmediately(0, 0, m_Painter.getWidth(), m_Painter.getHeight());
			} else {
				m_Painter.repaint();
			}
		} finally {
			m_RegenerateRunning = false;
		}
	}

	private static int gray(int v) {
		return (v << 16) | (v << 8) | v;
	}

	/** Keeps a copy of the shown image for quick drawing while the view changes. */
	protected void generateScaleCopy() {
		if (m_Image != null) {
			BufferedImage copy = new BufferedImage(m_Image.getWidth(), m_Image.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = copy.createGraphics();
			g.drawImage(m_Image, 0, 0, null);
			g.dispose();
			m_ScaleCopy = copy;
			m_ResetScaleCopy = false;
		}
	}

	/** Draws the kept copy; an upper (second volume) layer is drawn half transparent. */
	public void drawScaleCopyImage(Graphics2D g, boolean upper) {
		if (m_ScaleCopy == null || m_ResetScaleCopy) {
			generateScaleCopy();
		}
		if (m_ScaleCopy == null) {
			return;
		}
		Composite old = g.getComposite();
		if (upper) {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_ImageController.getTransparency() / 100f));
		}
		g.drawImage(m_ScaleCopy, 0, 0, null);
		g.setComposite(old);
	}

	/** Draws the kept copy in grey levels (for printing). */
	public void drawGrayScaleCopyImage(Graphics2D g) {
		if (m_ScaleCopy == null || m_ResetScaleCopy) {
			generateScaleCopy();
		}
		if (m_ScaleCopy == null) {
			return;
		}
		BufferedImage gray = new BufferedImage(m_ScaleCopy.getWidth(), m_ScaleCopy.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D gg = gray.createGraphics();
		gg.drawImage(m_ScaleCopy, 0, 0, null);
		gg.dispose();
		g.drawImage(gray, 0, 0, null);
	}

	/** @return the slice at voxel resolution; an upper layer gets an alpha channel */
	public BufferedImage getUnScaledImage(boolean upper) {
		if (m_UnscaledImage == null) {
			return null;
		}
		if (!upper) {
			return m_UnscaledImage;
		}
		BufferedImage img = new BufferedImage(m_UnscaledImage.getWidth(), m_UnscaledImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_ImageController.getTransparency() / 100f));
		g.drawImage(m_UnscaledImage, 0, 0, null);
		g.dispose();
		return img;
	}

	/** @return the slice at voxel resolution with its raw 16 bit values */
	public BufferedImage getUnscaledImage16(boolean upper) {
		if (m_RawPixels == null || m_Width <= 0 || m_Height <= 0) {
			return getUnScaledImage(upper);
		}
		BufferedImage img = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_USHORT_GRAY);
		short[] out = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < out.length && i < m_RawPixels.length; i++) {
			out[i] = (short) Math.max(0, Math.min(65535, m_RawPixels[i]));
		}
		return img;
	}

	/** Paints what the view shows over the image: jaw segmentations and annotations. */
	public void paintPanel(Graphics g) {
		if (m_Painter == null) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(regenXoffset, regenYoffset);
		int w = (int) (m_Width * regenScaleFactor), h = (int) (m_Height * regenScaleFactor);
		paintJawSegmentations(g2, w, h, false, true, regenScaleFactor);
		if (m_ShowAnnotations && !m_ClearView) {
			paintAnnotations(g2, w, h, false, true, regenScaleFactor);
		}
		g2.dispose();
	}

	/** Shows slice slice (rounded, kept within the depth of the view). */
	public void setSlice(double slice) {
		if (m_Depth <= 0 && m_Orientation != null) {
			m_Depth = m_Orientation.getSize(m_Dir);
		}
		int s = (int) Math.round(slice);
		int old = m_Slice;
		m_Slice = Math.max(0, Math.min(s, Math.max(m_Depth - 1, 0)));
		if (m_Slice != old) {
			loadAnnotations();
		}
	}

	/** @return angle (radians) of the screen point p around the middle of the image */
	protected double getAngle(Point p) {
		double cx = m_Xoffset + m_Width * m_ScaleFactor / 2.0;
		double cy = m_Yoffset + m_Height * m_ScaleFactor / 2.0;
		return Math.atan2(p.y - cy, p.x - cx);
	}

	/** Paints the anatomical letters of the view's width (at x, mid height) and height (bottom). */
	public void paintOrientationLabels(Graphics2D g, int x, int y) {
		if (m_ClearView || m_Orientation == null) {
			return;
		}
		String[] labels = m_Orientation.getLabels(m_Dir, m_WDir, m_HDir);
		if (labels[1] != null) {
			CubeOrientation.paintOrdinalText(g, labels[1], x, y / 2, m_Color);
		}
		if (labels[2] != null) {
			CubeOrientation.paintOrdinalText(g, labels[2], x / 2, y - 6, m_Color);
		}
	}

	// ------------------------------------------------------------ objects drawn on the slice

	/** Projections of the surface models on the slice, by the ids of their overlays. */
	protected Vector<Implant2D> m_SurfaceOverlays2d = new Vector<Implant2D>();

	/**
	 * Paints nerves, implants, surface models and annotations over the image placed at (xPos,
	 * yPos), mirrored like the image.
	 */
	public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
		if (m_ClearView || m_Width <= 0 || m_Height <= 0) {
			return;
		}
		int w = (int) (m_Width * regenScaleFactor);
		int h = (int) (m_Height * regenScaleFactor);
		Graphics2D g = (Graphics2D) g2.create();
		g.translate(xPos, yPos);
		if (m_WDir < 0) {
			g.scale(-1.0, 1.0);
			g.translate(-w, 0);
		}
		if (m_HDir < 0) {
			g.scale(1.0, -1.0);
			g.translate(0, -h);
		}
		if (m_ShowNerves) {
			paintNerves(g, w, h, print, color, regenScaleFactor);
		}
		paintSurfaceOverlays(g, w, h, print, color, regenScaleFactor);
		g.dispose();
	}

	/** Paints the nerves crossing the slice. */
	protected void paintNerves(Graphics2D g2, int w, int h, boolean print, boolean color, double scale) {
		if (m_ActionController == null || m_ActionController.getImplantPlanModel() == null) {
			return;
		}
		Vector<torrotor.panoramic.Spline2D> nerves = m_ActionController.getImplantPlanModel().getPlaneNerveProjection(m_Orientation,
				m_Dir, m_Slice, m_Thickness);
		if (nerves != null) {
			for (torrotor.panoramic.Spline2D nerve : nerves) {
				nerve.drawOnImage(g2, m_Drag, print, color, scale);
			}
		}
	}

	/** Paints the projections of the surface models (and implants) on the slice. */
	protected void paintSurfaceOverlays(Graphics2D g2, int w, int h, boolean print, boolean color, double scale) {
		for (Implant2D i : m_SurfaceOverlays2d) {
			i.drawOnImage(g2, w, h, print, color, scale, true, 0);
		}
		for (Implant2D i : m_Segments2d) {
			i.drawOnImage(g2, w, h, print, color, scale, true, 0);
		}
	}

	/** Projects the surface models ids (all when empty) of the plan on the slice again. */
	protected void generateModelsProjections(torrotor.implant.ImplantPlanModel plan, java.util.ArrayList<Integer> ids) {
		javax.vecmath.Matrix4d head = (m_cephContainer != null) ? m_cephContainer.getHeadOrientationInWorld() : null;
		Vector<Implant2D> projections = plan.getPlaneSTLImplantProjection(m_Orientation, head, m_ModuleKey, m_Slice, ids);
		m_SurfaceOverlays2d = (projections != null) ? projections : new Vector<Implant2D>();
	}

	/** Projects the bone segments of the plan on the slice. */
	protected void generateBoneSegmentSurfaceModels(torrotor.implant.ImplantPlanModel plan) {
		javax.vecmath.Matrix4d head = (m_cephContainer != null) ? m_cephContainer.getHeadOrientationInWorld() : null;
		Vector<Implant2D> projections = plan.getPlaneBoneSegmentProjection(m_Orientation, head, m_ModuleKey, m_Slice);
		m_Segments2d = (projections != null) ? projections : new Vector<Implant2D>();
	}

	// ------------------------------------------------------------ Hounsfield statistics

	/** Computes mean and deviation of the Hounsfield values inside the 2D region roi. */
	protected void calculate2DHUStatistics(ROI2D roi) {
		java.awt.Shape shape = roi.getShape();
		if (shape == null) {
			return;
		}
		Rectangle2D b = shape.getBounds2D();
		RxVector3[] plane = planeOfView();
		double sum = 0, sum2 = 0;
		int n = 0;
		for (int y = (int) b.getMinY(); y <= (int) b.getMaxY(); y++) {
			for (int x = (int) b.getMinX(); x <= (int) b.getMaxX(); x++) {
				if (!shape.contains(x + 0.5, y + 0.5)) {
					continue;
				}
				RxVector3 q = plane[0].add(plane[1].scale(x)).add(plane[2].scale(y));
				int hu = m_ImageController.getHU3x3(new Point3d(q.x, q.y, q.z), m_Dir);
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

	/** Computes mean and deviation of the Hounsfield values inside the 3D region roi. */
	protected void calculate3DHUStatistics(ROI3D roi) {
		Point3d[] c = roi.getCtrlPoints();
		if (c == null) {
			return;
		}
		Point3d min = new Point3d(c[0]), max = new Point3d(c[0]);
		for (Point3d p : c) {
			min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
			max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
		}
		double[] r = m_ImageController.getCubicalHU(min, new javax.vecmath.Vector3d(1, 0, 0), new javax.vecmath.Vector3d(0, 1, 0),
				new javax.vecmath.Vector3d(0, 0, 1), max.x - min.x, max.y - min.y, max.z - min.z, roi.getType() == 10);
		if (r != null && r.length >= 4) {
			roi.setHUStatistics(r[0], r[3]);
		}
	}

	// ------------------------------------------------------------ coordinates

	/** @return true when p (slice pixels) lies on the slice image */
	protected boolean pointInsideImage(Point p) {
		return p.x >= 0 && p.y >= 0 && p.x < m_Width && p.y < m_Height;
	}

	/** @return the voxel shown at the screen point p */
	public Point3d mapPointFromScreenToVoxel(Point p) {
		double u = (p.x - m_Xoffset) / m_ScaleFactor;
		double v = (p.y - m_Yoffset) / m_ScaleFactor;
		RxVector3[] plane = planeOfView();
		RxVector3 q = plane[0].add(plane[1].scale(u)).add(plane[2].scale(v));
		return new Point3d(q.x, q.y, q.z);
	}

	/**
	 * @return where the voxel p lies on the screen (x, y) and how far it is from the slice (z,
	 *         voxels)
	 */
	public Point3d projectVoxelPointToScreen(Point3d p) {
		RxVector3[] plane = planeOfView();
		RxVector3 rel = new RxVector3(p.x, p.y, p.z).sub(plane[0]);
		double u = dot(rel, plane[1]) / dot(plane[1], plane[1]);
		double v = dot(rel, plane[2]) / dot(plane[2], plane[2]);
		RxVector3 n = new RxVector3(m_Orientation.getBaseVec(m_Dir).x, m_Orientation.getBaseVec(m_Dir).y,
				m_Orientation.getBaseVec(m_Dir).z);
		return new Point3d(u * m_ScaleFactor + m_Xoffset, v * m_ScaleFactor + m_Yoffset, dot(rel, n));
	}

	/**
	 * @return the slice pixel position (x, y) of a point given in the unmirrored view, with the
	 *         view's mirroring applied
	 */
	protected Point3d getInvertedUnscaledPlanePoint(Point3d p) {
		double x = (m_WDir < 0) ? m_Width - 1 - p.x : p.x;
		double y = (m_HDir < 0) ? m_Height - 1 - p.y : p.y;
		return new Point3d(x, y, p.z);
	}

	private RxVector3[] planeOfView() {
		RxVector3[] plane = m_Orientation.getPlane(m_Dir, m_Slice);
		if (m_WDir < 0) {
			plane[0] = plane[0].add(plane[1].scale(m_Width - 1));
			plane[1] = plane[1].scale(-1);
		}
		if (m_HDir < 0) {
			plane[0] = plane[0].add(plane[2].scale(m_Height - 1));
			plane[2] = plane[2].scale(-1);
		}
		return plane;
	}

	private static double dot(RxVector3 a, RxVector3 b) {
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}

	/** @return the line through (cx, cy) along dir, clipped to area */
	protected Line2D.Double calculateLine(double cx, double cy, Vector2d dir, Rectangle2D.Double area) {
		double t0 = -Double.MAX_VALUE, t1 = Double.MAX_VALUE;
		double[][] bounds = { { dir.x, cx, area.x, area.x + area.width }, { dir.y, cy, area.y, area.y + area.height } };
		for (double[] b : bounds) {
			if (Math.abs(b[0]) < 1e-12) {
				continue;
			}
			double ta = (b[2] - b[1]) / b[0], tb = (b[3] - b[1]) / b[0];
			t0 = Math.max(t0, Math.min(ta, tb));
			t1 = Math.min(t1, Math.max(ta, tb));
		}
		if (t0 == -Double.MAX_VALUE) {
			t0 = 0;
			t1 = 0;
		}
		return new Line2D.Double(cx + dir.x * t0, cy + dir.y * t0, cx + dir.x * t1, cy + dir.y * t1);
	}

	// ------------------------------------------------------------ rulers

	/**
	 * Paints millimetre ticks along the line through (cx, cy) in direction dir, within area: a
	 * long tick every 10 mm, a short one every 5 mm (every mm when zoomed in enough).
	 *
	 * @param screenPixelSize mm per screen pixel (ticks are left out when not positive)
	 * @param normal          direction the ticks point to
	 */
	protected void paintScaleTicks(Graphics2D g, double screenPixelSize, double cx, double cy, Vector2d dir, Vector2d normal,
			Rectangle2D.Double area, double scale, int xOffset, int yOffset, boolean flip, boolean both) {
		if (screenPixelSize <= 0) {
			return;
		}
		Line2D.Double line = calculateLine(cx, cy, dir, area);
		double len = line.getP1().distance(line.getP2());
		double startT = -(new Point2D.Double(cx, cy).distance(line.getP1()));
		double step = (1.0 / screenPixelSize >= 8) ? 1.0 : 5.0;
		for (double mm = Math.ceil(startT * screenPixelSize / step) * step; mm <= (startT + len) * screenPixelSize; mm += step) {
			double t = mm / screenPixelSize;
			double px = cx + dir.x * t, py = cy + dir.y * t;
			double tick = (Math.round(mm) % 10 == 0) ? 6 : 3;
			double nx = normal.x * tick * (flip ? -1 : 1), ny = normal.y * tick * (flip ? -1 : 1);
			g.draw(new Line2D.Double(px, py, px + nx, py + ny));
			if (both) {
				g.draw(new Line2D.Double(px, py, px - nx, py - ny));
			}
		}
	}

	/** Paints millimetre ticks along a horizontal screen row y from x1 to x2, centred on halfW. */
	protected void paintStraightScaleXTicks(Graphics2D g, double screenPixelSize, float x1, float x2, float y, float halfW,
			boolean up, boolean down) {
		if (screenPixelSize <= 0) {
			return;
		}
		double step = (1.0 / screenPixelSize >= 8) ? 1.0 : 5.0;
		for (int side = -1; side <= 1; side += 2) {
			for (double mm = 0;; mm += step) {
				double x = halfW + side * mm / screenPixelSize;
				if (x < x1 || x > x2) {
					break;
				}
				double tick = (Math.round(mm) % 10 == 0) ? 6 : 3;
				g.draw(new Line2D.Double(x, y - (up ? tick : 0), x, y + (down ? tick : 0)));
			}
		}
	}

	/** Paints millimetre ticks along a vertical screen column x from y1 to y2, centred on halfH. */
	protected void paintStraightScaleYTicks(Graphics2D g, double screenPixelSize, float x, float y1, float y2, float halfH,
			boolean left, boolean right) {
		if (screenPixelSize <= 0) {
			return;
		}
		double step = (1.0 / screenPixelSize >= 8) ? 1.0 : 5.0;
		for (int side = -1; side <= 1; side += 2) {
			for (double mm = 0;; mm += step) {
				double y = halfH + side * mm / screenPixelSize;
				if (y < y1 || y > y2) {
					break;
				}
				double tick = (Math.round(mm) % 10 == 0) ? 6 : 3;
				g.draw(new Line2D.Double(x - (left ? tick : 0), y, x + (right ? tick : 0), y));
			}
		}
	}

	/**
	 * Paints a horizontal ruler of length pixels from (xPos, yPos) with a tick every scale pixels
	 * (one unit, e.g. a millimetre), labelled every 10 units starting from valuePos.
	 */
	public static void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, Color color, boolean print) {
		paintRuler((Graphics2D) g, valuePos, xPos, yPos, length, scale, color, true);
	}

	/** Vertical counterpart of paintScaleX. */
	public static void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, Color color, boolean print) {
		paintRuler((Graphics2D) g, valuePos, xPos, yPos, length, scale, color, false);
	}

	private static void paintRuler(Graphics2D g, int valuePos, int xPos, int yPos, int length, double scale, Color color, boolean horizontal) {
		if (scale <= 0) {
			return;
		}
		g.setColor(color);
		java.awt.Stroke old = g.getStroke();
		g.setStroke(new BasicStroke(1f));
		double unitStep = (scale >= 4) ? 1 : (scale >= 1 ? 5 : 10);
		for (double u = 0; u * scale <= length; u += unitStep) {
			int p = (int) Math.round(u * scale);
			int tick = (Math.round(u) % 10 == 0) ? 7 : 4;
			if (horizontal) {
				g.drawLine(xPos + p, yPos, xPos + p, yPos - tick);
			} else {
				g.drawLine(xPos, yPos + p, xPos + tick, yPos + p);
			}
			if (Math.round(u) % 50 == 0 && u > 0) {
				String s = String.valueOf((long) (u + valuePos));
				if (horizontal) {
					g.drawString(s, xPos + p + 2, yPos - 8);
				} else {
					g.drawString(s, xPos + 9, yPos + p + 4);
				}
			}
		}
		g.setStroke(old);
	}

	// ------------------------------------------------------------ annotations of the slice

	/** The annotation model that last told this view about a change. */
	protected AnnotationModel m_AnnotationModel;

	/** Values of a measurement shown with one decimal or none. */
	protected final DecimalFormat m_ValueFormatOneDes = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
	protected final DecimalFormat m_ValueFormatNoDes = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));

	/** @return the lists of measurements and texts drawn on the slice */
	protected java.util.List<Vector<? extends Model2D>> annotationLists() {
		java.util.List<Vector<? extends Model2D>> lists = new java.util.ArrayList<Vector<? extends Model2D>>();
		lists.add(m_Texts);
		lists.add(m_Lengths);
		lists.add(m_Angles);
		lists.add(m_2DROIs);
		return lists;
	}

	/**
	 * Shows the annotations of this view again when its annotation model changed them: the
	 * stored ones of this view's module on the current slice, and the one being drawn.
	 */
	@Override
	public void annotationChangePerformed(AnnotationChangeEvent event) {
		if (!(event.getSource() instanceof AnnotationModel)) {
			return;
		}
		String key = event.getModuleKey();
		if (key != null && !key.equals(m_ModuleKey) && !key.equals(uiKey())) {
			return;
		}
		m_AnnotationModel = (AnnotationModel) event.getSource();
		if (event.getID() == 14) {
			m_Current3DROI = m_AnnotationModel.getCurrent3DROI();
			m_MeasuringOn = m_Current3DROI != null;
		}
		loadAnnotations();
		if (m_Painter != null && isGenerationState()) {
			m_Painter.repaint();
		}
	}

	/** @return the UI key of this view's module, or the module key when it has none */
	protected String uiKey() {
		try {
			return sellemex.types_3d.Constant3D.getUIKey(m_ModuleKey);
		} catch (RuntimeException e) {
			return m_ModuleKey;
		}
	}

	/**
	 * Builds the measurements and texts of the current slice from the annotations stored for this
	 * view's module (named "number:module key"); the drawing in progress is kept.
	 */
	protected void loadAnnotations() {
		if (m_AnnotationModel == null) {
			return;
		}
		m_Lengths.clear();
		m_Angles.clear();
		m_Texts.clear();
		m_2DROIs.clear();
		for (java.util.Map.Entry<CView3d, CAnnotation> e : m_AnnotationModel.getAnnotations().entrySet()) {
			String name = e.getKey().getViewName();
			CAnnotation ca = e.getValue();
			if (name == null || !name.endsWith(":" + m_ModuleKey) || !ca.isVisible() || ca.getVertices().isEmpty()) {
				continue;
			}
			Vector<Point> points = new Vector<Point>();
			boolean onSlice = true;
			for (AnnotationVertex v : ca.getVertices()) {
				int[] p = sliceCoordinates(v.getX(), v.getY(), v.getZ());
				onSlice &= p[2] == m_Slice;
				points.add(new Point(p[0], p[1]));
			}
			if (!onSlice) {
				continue;
			}
			Annotation2D obj = createAnnotation2D(ca, points.size());
			if (obj == null) {
				continue;
			}
			obj.setDataDimensions(m_Width, m_Height, -1);
			obj.getPoints().addAll(points);
			obj.setAnnotationNumber(ca.getAnnotationNumber());
			obj.setActivated(ca.isSelected());
			if (obj instanceof Length2D) {
				m_Lengths.add((Length2D) obj);
			} else if (obj instanceof Angle2D) {
				m_Angles.add((Angle2D) obj);
			} else if (obj instanceof Text2D) {
				m_Texts.add((Text2D) obj);
			} else {
				m_2DROIs.add((ROI2D) obj);
			}
		}
		keepDrawing(m_Lengths, m_CurrentLength);
		keepDrawing(m_Angles, m_CurrentAngle);
		keepDrawing(m_2DROIs, m_Current2DROI);
		m_3DROIs = new Vector<ROI3D>(m_AnnotationModel.get3DROIs());
		m_2DRegions.clear();
		for (RegionModel region : m_AnnotationModel.getAllRegions().values()) {
			m_2DRegions.add(new Region2D(region, m_ModuleKey, m_Slice));
		}
	}

	/** Keeps the measurement being drawn on this slice in the list unless it is stored already. */
	private <T extends Annotation2D> void keepDrawing(Vector<T> list, T drawing) {
		if (drawing == null || drawing.getAnnotationNumber() >= 0 || drawing.getSlice() != m_Slice) {
			return;
		}
		for (T a : list) {
			if (a.getPoints().equals(drawing.getPoints())) {
				return;
			}
		}
		list.add(drawing);
	}

	/**
	 * @return the point (x, y) of the slice view a volume point lies on and the slice (third
	 *         value), the way the annotation model stores them
	 */
	protected int[] sliceCoordinates(int x, int y, int z) {
		if (sellemex.types_3d.Constant3D.sagittalModule(m_ModuleKey)) {
			return new int[] { y, z, x };
		} else if (sellemex.types_3d.Constant3D.coronalModule(m_ModuleKey)) {
			return new int[] { x, z, y };
		}
		return new int[] { x, y, z };
	}

	/** @return an empty 2D object for a stored annotation of the given type, null for others */
	private Annotation2D createAnnotation2D(CAnnotation ca, int pointCount) {
		Color c = ca.getColor();
		switch (ca.getType()) {
		case 20:
			return new Length2D(-ca.getAnnotationNumber(), m_ModuleKey, m_Slice, pointCount > 2, c, m_PixelSize_mm, false);
		case 21:
			return new Angle2D(-ca.getAnnotationNumber(), m_ModuleKey, m_Slice, c);
		case 2:
		case 11: {
			Text2D text = new Text2D(-ca.getAnnotationNumber(), m_ModuleKey, m_Slice, ca.getType() == 2 ? 6 : 5, c);
			text.setValue(ca.getText() != null ? ca.getText() : "");
			return text;
		}
		case 6:
		case 31:
			return new ROI2D(-ca.getAnnotationNumber(), m_ModuleKey, m_Slice, ca.getType() == 31 ? 8 : 7, c);
		default:
			return null;
		}
	}

	/**
	 * Draws the measurements and texts of the slice into g2, whose origin is the corner of the
	 * image; the view's mirroring is applied.
	 */
	protected void paintAnnotations(Graphics2D g2, int w, int h, boolean print, boolean color, double scale) {
		for (Vector<? extends Model2D> list : annotationLists()) {
			for (Model2D m : list) {
				if (m instanceof Annotation2D) {
					((Annotation2D) m).drawOnImage(g2, m_WDir, m_HDir, print, scale, color, m instanceof ROI2D);
				}
			}
		}
	}

	/** Draws the annotations at the scale the image was made with. */
	protected void paintAnnotations(Graphics2D g2, boolean print, boolean color) {
		double scale = print ? m_PrintScale : regenScaleFactor;
		paintAnnotations(g2, (int) (m_Width * scale), (int) (m_Height * scale), print, color, scale);
	}

	// ------------------------------------------------------------ planning objects

	/** Projections of the implants, surface models and nerves on this view (null: not made yet). */
	protected Vector<Implant2D> m_I2d;
	protected Vector<Implant2D> m_SI2d;
	protected Vector<torrotor.panoramic.Spline2D> m_N2d;
	/** Set when a plan change arrived while the view was not generating. */
	protected boolean m_ModelGenerationNeeded = false;
	/** The control point of the active object that is being dragged. */
	protected PointProjection m_AttachedPoint;
	protected boolean m_ShowImplants = true;
	/** Whether the view is centred on the current implant. */
	protected boolean m_ImplantCentricMode = false;
	private JPopupMenu m_ImplantMenu;

	/** Makes the menu a right click on the active implant opens. */
	protected void initRightClickImplantMenu() {
		m_ImplantMenu = new JPopupMenu();
		JMenuItem item = new JMenuItem(belsatec.res.img.ResImg.L_PROPERTIES);
		item.addActionListener(e -> m_ActionController.openImplantDialog(uiKey()));
		m_ImplantMenu.add(item);
		item = new JMenuItem(belsatec.res.img.ResImg.L_COPY);
		item.addActionListener(e -> m_ActionController.setImplantCopying());
		m_ImplantMenu.add(item);
		m_ImplantMenu.addSeparator();
		item = new JMenuItem(belsatec.res.img.ResImg.L_DELETE);
		item.addActionListener(e -> m_ActionController.deleteCurrentImplant());
		m_ImplantMenu.add(item);
	}

	/** Opens the implant menu at the point p of the painter. */
	protected void showRightClickMenu(Point p) {
		if (m_ImplantMenu == null) {
			initRightClickImplantMenu();
		}
		if (m_Painter != null && m_Painter.isShowing()) {
			m_ImplantMenu.show(m_Painter, p.x, p.y);
		}
	}

	/** Activates the projection of the plan's current implant or surface model, the others off. */
	protected void updateImplantState(torrotor.implant.ImplantPlanModel plan) {
		int current = plan.getCurrentId();
		m_AttachedObject = null;
		for (Vector<Implant2D> list : java.util.Arrays.asList(m_I2d, m_SI2d)) {
			if (list != null) {
				for (Implant2D imp : list) {
					boolean match = imp.getId() == current;
					imp.setActivated(match);
					if (match) {
						m_AttachedObject = imp;
					}
				}
			}
		}
		if (m_CubeContainer != null) {
			m_CubeContainer.setCurrentModel2D(m_AttachedObject);
		}
	}

	// ------------------------------------------------------------ printing

	/**
	 * @param wysiwyg the view as shown, with its scale, accessories and cursors; otherwise the
	 *                slice at voxel resolution
	 */
	@Override
	public BufferedImage getImage(boolean wysiwyg) {
		if (!wysiwyg || m_Image == null) {
			return m_Painter != null ? m_Painter.getImage() : getUnScaledImage(false);
		}
		BufferedImage bi = new BufferedImage(m_Image.getWidth(), m_Image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bi.createGraphics();
		g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
		m_Painter.drawScaleCopyImage(g2);
		paintScale(g2, regenScaleFactor, false, true);
		if (!m_ClearView) {
			paintAccessories(g2, regenXoffset, regenYoffset, false, true);
		}
		g2.setStroke(new BasicStroke(0.5f));
		paintCursors(g2, regenScaleFactor, regenXoffset, regenYoffset, false, true, null);
		g2.dispose();
		return bi;
	}

	/** Grey level counterpart of getImage: the shown view, or the slice with its raw values. */
	@Override
	public BufferedImage getImage16(boolean wysiwyg) {
		if (!wysiwyg || m_Image == null) {
			return m_Painter != null ? m_Painter.getImage16() : getUnscaledImage16(false);
		}
		BufferedImage bi = sellemex.tools.ImageTools.createGrayscaleImage(m_Image.getWidth(), m_Image.getHeight(), 12);
		Graphics2D g2 = bi.createGraphics();
		m_Painter.drawGrayScaleCopyImage(g2);
		g2.dispose();
		return bi;
	}

	/**
	 * Paints the anatomical letters of one cell (column col, row row, size w x h) of a printed
	 * grid: the width direction at the right of the last cell of a row and its opposite at the
	 * left of the first, the height direction at the bottom of every cell.
	 */
	@Override
	public void paintOrientationLabels(Graphics2D g, int col, int row, int w, int h, boolean first, boolean last) {
		if (m_Orientation == null) {
			return;
		}
		String[] labels = m_Orientation.getLabels(m_Dir, m_WDir, m_HDir);
		int x0 = col * w, y0 = row * h;
		if (labels[1] != null && last) {
			CubeOrientation.paintOrdinalText(g, labels[1], x0 + w - 19, y0 + h / 2, m_Color);
		}
		if (labels[1] != null && first) {
			CubeOrientation.paintOrdinalText(g, oppositeLabel(labels[1]), x0 + 4, y0 + h / 2, m_Color);
		}
		if (labels[2] != null) {
			CubeOrientation.paintOrdinalText(g, labels[2], x0 + w / 2, y0 + h - 6, m_Color);
		}
	}

	private static String oppositeLabel(String label) {
		switch (label) {
		case "L":
			return "R";
		case "R":
			return "L";
		case "A":
			return "P";
		case "P":
			return "A";
		case "H":
			return "F";
		case "F":
			return "H";
		default:
			return label;
		}
	}

	/** @return the distance of neighbouring panels, mm */
	@Override
	public double getDistance() {
		return m_Distance * m_PixelSize_mm;
	}

	/** @return the slab thickness of the view, mm */
	@Override
	public double getThickness() {
		return m_Thickness;
	}

	@Override
	public void setFullRangePrintPosition(int position) {
		m_FullRangePrintPosition = position;
	}

	@Override
	public double getPositionInMM() {
		return m_Slice * m_PixelSize_mm;
	}

	@Override
	public double getFocusInMM() {
		return m_FocusSlice * m_PixelSize_mm;
	}

	/** @return screen pixels per voxel of the shown image */
	@Override
	public double getScale() {
		return regenScaleFactor;
	}

	@Override
	public boolean getImplantCentricMode() {
		return m_ImplantCentricMode;
	}

	/** Asks the painter to run onPaintPanel after its next paint. */
	@Override
	public boolean requestOnPaintCallback(Runnable onPaintPanel) {
		if (m_Painter == null) {
			return false;
		}
		m_Painter.requestOnPaintCallback(onPaintPanel);
		return true;
	}

	// ------------------------------------------------------------ drawing measurements

	/**
	 * Starts or extends the measurement of the current tool (3 angle, 4 length, 5 text, 6 arrow,
	 * 7 rectangle, 8 ellipse) at the slice pixel img.
	 *
	 * @return true when the press was taken by a measuring tool
	 */
	protected boolean handleMeasurementPress(UserActionAdapter e, Point img) {
		switch (m_CurrentActionMode) {
		case 4:
			if (m_MeasuringOn && m_CurrentLength != null) {
				if (e.isRightDown() || e.getClickCount() > 1) {
					m_ActionController.storeLength(uiKey());
					m_MeasuringOn = false;
				} else if (!isManualLabelPlacementConclusion()) {
					m_CurrentLength.addPoint(img, m_WDir, m_HDir);
				}
				return true;
			} else if (e.isLeftDown() && pointInsideImage(img)) {
				m_CurrentLength = m_ActionController.newLength(m_ModuleKey, m_Slice, m_PolyLength);
				m_CurrentLength.setDataDimensions(m_Width, m_Height, -1);
				m_CurrentLength.addPoint(img, m_WDir, m_HDir);
				m_Lengths.add(m_CurrentLength);
				m_MeasuringOn = true;
				return true;
			}
			return false;
		case 3:
			if (m_MeasuringOn && m_CurrentAngle != null) {
				m_CurrentAngle.addPoint(img, m_WDir, m_HDir);
				return true;
			} else if (e.isLeftDown() && pointInsideImage(img)) {
				m_CurrentAngle = m_ActionController.newAngle(m_ModuleKey, m_Slice);
				m_CurrentAngle.setDataDimensions(m_Width, m_Height, -1);
				m_CurrentAngle.addPoint(img, m_WDir, m_HDir);
				m_Angles.add(m_CurrentAngle);
				m_MeasuringOn = true;
				return true;
			}
			return false;
		case 5:
		case 6: {
			Object input = javax.swing.JOptionPane.showInputDialog(m_Painter, null, ResImg3D.L_DESCRIPTION,
					javax.swing.JOptionPane.PLAIN_MESSAGE, null, null, "");
			if (input != null && !input.toString().trim().isEmpty()) {
				m_CurrentText = m_ActionController.newText(m_ModuleKey, m_Slice, m_CurrentActionMode);
				m_CurrentText.setValue(input.toString().trim());
				m_CurrentText.setDataDimensions(m_Width, m_Height, -1);
				m_CurrentText.addPoint(img, m_WDir, m_HDir);
				m_ActionController.storeText(m_ModuleKey, m_CurrentActionMode == 5);
			}
			return true;
		}
		case 7:
		case 8:
			if (!pointInsideImage(img)) {
				return false;
			}
			if (m_MeasuringOn && m_Current2DROI != null) {
				m_Current2DROI.addPoint(img, m_WDir, m_HDir);
			} else {
				m_Current2DROI = m_ActionController.new2DROI(m_ModuleKey, m_Slice, m_CurrentActionMode);
				m_Current2DROI.setDataDimensions(m_Width, m_Height, -1);
				m_Current2DROI.addPoint(img, m_WDir, m_HDir);
				m_2DROIs.add(m_Current2DROI);
				m_MeasuringOn = true;
			}
			return true;
		default:
			return false;
		}
	}

	/**
	 * Follows the mouse (slice pixel img) with the measurement being drawn or the measurement
	 * being dragged.
	 *
	 * @return true when the drag was taken
	 */
	protected boolean handleMeasurementDrag(Point img) {
		if (m_MeasuringOn && m_CurrentActionMode == 4 && m_CurrentLength != null && !m_CurrentLength.isPoly()) {
			m_CurrentLength.replaceLastPnt(img, m_WDir, m_HDir);
			return true;
		} else if (m_MeasuringOn && (m_CurrentActionMode == 7 || m_CurrentActionMode == 8) && m_Current2DROI != null) {
			m_Current2DROI.replaceLastPnt(img, m_WDir, m_HDir);
			return true;
		} else if (m_Attached && m_AttachedObject instanceof Annotation2D) {
			m_AttachedObject.move(img, m_WDir, m_HDir);
			return true;
		}
		return false;
	}

	/**
	 * Stores a finished measurement, or the measurement that was dragged, when the button is
	 * released.
	 *
	 * @return true when the release was taken
	 */
	protected boolean handleMeasurementRelease() {
		if (m_CurrentActionMode == 3) {
			if (m_CurrentAngle != null && m_CurrentAngle.done()) {
				m_ActionController.storeAngle(uiKey());
				m_MeasuringOn = false;
			}
			return true;
		} else if (m_CurrentActionMode == 4 && !m_PolyLength) {
			if (m_CurrentLength != null && m_CurrentLength.getCtrlCnt() == 2) {
				if (m_CurrentLength.labelIsSetManually() && !m_CurrentLength.isLabelPlacementMode()) {
					m_CurrentLength.setLabelPlacementMode(true);
				} else {
					m_ActionController.storeLength(uiKey());
					m_MeasuringOn = false;
				}
			}
			return true;
		} else if (m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {
			if (m_Current2DROI != null && m_Current2DROI.done()) {
				calculateHUStatistics(m_Current2DROI);
				m_ActionController.storeROI(m_ModuleKey, m_CurrentActionMode == 7);
				m_MeasuringOn = false;
			}
			return true;
		} else if (m_Attached && m_AttachedObject instanceof Annotation2D) {
			if (m_AttachedObject.moved()) {
				if (m_AttachedObject instanceof ROI2D) {
					calculateHUStatistics((ROI2D) m_AttachedObject);
				}
				handleMouseReleaseAttachedMovement();
			}
			m_AttachedObject.setAttached(false);
			m_Attached = false;
			return true;
		}
		return false;
	}

	/** Computes the Hounsfield statistics of a 2D region of interest of this view. */
	protected void calculateHUStatistics(ROI2D roi) {
		calculate2DHUStatistics(roi);
	}

	/** @return the first row of the data the image shows (0 unless the view shows a part) */
	protected int getImageMinY() {
		return 0;
	}
}
