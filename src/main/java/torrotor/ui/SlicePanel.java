/*
 * Displays one slice of a 3D volume in a panel, choosing the X, Y or Z direction from the module
 * key, and keeps that view in step with action-mode and slice-change events. Geometry comes from a
 * SliceModel: grid focus, panel count and slice distance for this module and for its width and
 * height neighbour modules. Each panel shows the focus slice plus m_Position times the rounded
 * distance. setScale fits and centres the slice in the painter. When an event arrives outside the
 * generation state, the panel only sets m_SliceGenerationNeeded, and slice-change id 38 later runs
 * generate to catch up.
 */
/*
 * Keeps a 2D slice view's overlays in step with jaw-tracking and jaw-segmentation model changes.
 * modelChangePerformed first passes every event to the base class, then, only in generation state,
 * branches on the event ID, casts the event source to the controller that raised it and pulls
 * marker points, cut images or a plane projection for the current m_Dir, m_Orientation and
 * m_Slice. Most branches end in m_Painter.repaint(); some return early so the shared repaint check
 * at the end is skipped. The setDefaultSize variants reread the slice extents from m_Orientation
 * and reset zoom, and updateSegmentationCroppedVoume turns the controller's cropped box into four
 * corner points in the module's plane.
 */
/*
 * Routes a mouse press on a 2D slice view to the tool chosen by the modifier keys or by
 * m_CurrentActionMode. handleMousePress first derives three positions from the event: one relative
 * to the border, one relative to the offsets, and an image coordinate with offsets and zoom
 * removed. Each mode then starts, extends, finishes or hit-tests an object that m_ActionController
 * creates or stores, and most modes repaint m_Painter afterwards. Multi-click tools keep their
 * drawing open across presses through m_MeasuringOn. The boolean result tells the caller whether a
 * tool consumed the press.
 */
/*
 * Turns mouse drags and releases on a 2D slice view into the action picked by m_CurrentActionMode:
 * rotating or translating the cube, cropping, painting segmentation spheres, editing measurements
 * and ROIs, and dragging attached objects or an airway spline focus. handleMouseDrag turns the
 * screen point into slice pixels by removing the panel offset and dividing by the scale factor,
 * then dispatches on the mode. handleMouseRelease completes what the drag built, for example by
 * storing finished measurements, and always clears m_Attached and m_Drag at the end.
 * handleAirwaysDrag and handleSegmentationCropDrag keep state between calls in
 * m_AirwaysROIBeingDragged, m_DraggingAirway and anchor_.
 */
/*
 * Turns mouse input on one 2D slice view of a 3D volume into changes of the shared cube
 * orientation, the crop box and the reference slice positions. Pointer positions go through the
 * same chain of steps: the panel offsets m_Xoffset/m_Yoffset are removed, the result is divided by
 * m_ScaleFactor and mirrored by m_WDir/m_HDir when needed. When the cross is rotated, the point is
 * also permuted and passed through getUncrossRotatedPnt. Results go to m_ActionController, mostly
 * as sliceChange calls for the planes other than this panel's own. The crop handler relies on
 * field state kept between drag events, and the focus methods cast m_Orientation to
 * CrossCubeOrientation.
 */
/*
 * Draws one slice of a 3D volume with its interactive overlays, and turns mouse movement over it
 * into voxel coordinates, an HU readout and hover state for several action modes. handleMouseMove
 * recomputes shared fields on each move: crop drag and resize flags with their anchor, the
 * selected segmentation corners, the hovered tracking marker and the cursor voxel. paintOverlay
 * reads those fields on the next repaint. paintPanel draws the base slice image, optionally
 * through a transparency lookup, then hands over to the superclass. paintOverlay then stacks the
 * scale, the overlay for the current mode, segmentation results, markers, accessories, ceph
 * points, cursors and labels in a fixed order.
 */
/*
 * Paints the overlays of one slice view of a 3D volume on top of what AbstractSlicePanel draws:
 * landmark dots with labels, where the analysis planes cut the slice, the free ROI, segmented jaws
 * or jaw segmentation cut images, tracking marker circles and airway area readouts. Every
 * voxel-space point goes through projectVoxelPointToScreen, whose x and y are multiplied by
 * m_ScaleFactor for drawing and whose z is used as the distance from the slice that decides
 * whether a mark is drawn and how large. m_JawSegmentationMode switches between two exclusive
 * overlays: paintJawSegmentations draws only outside the mode and paintJawSegmentationResults only
 * inside it. The three segmentation cut images are fetched from segmentationController_ only while
 * their fields are null and are reused on later paints.
 */
/*
 * Draws the cursor overlays of one slice view: the lines where the other orthogonal slices cross
 * this one, optional ruler ticks along them, slice numbers, the HU value and voxel coordinates,
 * and straight rulers along the view's borders. paintCursors runs paintHorizontals and then
 * paintVerticals. Each of those takes the cross point and the two cross direction vectors from the
 * orientation, mirrors them when this panel's width or height axis runs backwards, scales them to
 * screen space and draws the focused line plus extra parallel lines. Labels pass through
 * paintLabel, which carries the last painted label position forward so labels do not crowd each
 * other. The panel also maps screen points to millimetre coordinates and turns a ceph-mode pick
 * into an anatomic landmark.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.concurrent.Semaphore;
import javax.vecmath.Point3d;
import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.SliceChangeEvent;
import torrotor.jawtracking.JawTrackingController;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.SliceModel;
import torrotor.panoramic.SliceView;
import torrotor.res.ResImg3D;
import sellemex.types.CAnnotation;
import sellemex.types_3d.Constant3D;
import belsatec.implant.ModelChangeEvent;
import torrotor.event.ModelChangeEvent3D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.segmentation.JawSegmentationController;
import java.awt.geom.Point2D;
import java.util.Iterator;
import javax.swing.JOptionPane;
import javax.vecmath.Vector3f;
import belsatec.uikit.UITools;
import renvitec.res.ImagingLabels;
import torrotor.module.LevelSetScreenRepaintCallback;
import torrotor.module.LevelSetSegmentation;
import ralradex.tools.RxLogWriter;
import java.util.HashMap;
import java.util.Vector;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;
import torrotor.panoramic.RegionModel;
import sellemex.math.RxVector3;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import torrotor.surgery.SurgerySlicePanel;
import torrotor.tools.CoordinateSystemHelpers;
import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import sellemex.tools.ImageTools;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.util.LinkedList;
import javax.vecmath.Matrix4d;
import torrotor.implant.STLImplant2D;
import torrotor.panoramic.Region2D;
import torrotor.surgery.PlaneModel;
import sellemex.types.CView3d;
import sellemex.melmetra.View3d;
import java.awt.geom.Rectangle2D;
import javax.vecmath.Vector2d;
import sellemex.types.AnatomicLandmark;

/**
 * Scale factor, offsets, slice index, flip directions, action mode and painter are inherited
 * fields; this class only reads and updates them.
 */
/**
 * Class represents a 2-dim panel to view some datasets in an arbitrary orientation. Slice handles different measures and
 * painting stuff, too.
 */
/**
 * Adds press handling on top of the inherited slice state: offsets, scale, slice index,
 * orientation, the object lists and the shared controller.
 */
/**
 * Every event handler here branches on numeric ids and compares module keys, so one event reaches
 * every panel and each panel filters out what does not concern it.
 */
public class SlicePanel extends AbstractSlicePanel {

	public boolean m_MeasureLength = true;
	CAnnotation m_NewAnnotation;
	boolean m_InAnnotation = false;
	/**
	 * The semaphore has one fair permit, and the constructor takes it, so any later acquire waits
	 * until a release.
	 */
	private final Semaphore m_RegenSemaphore = new Semaphore(1, true);

    /**
     * Crop rectangle in image-local pixels; its screen position adds m_Xoffset and m_Yoffset, and
     * its outline spans m_CropW - 1 by m_CropH - 1 pixels.
     */
	/**
	 * Crop rectangle in screen units for this direction. Slice-change id 26 sets it with width and
	 * height made non-negative, and id 27 sets it back to zero.
	 */
	private double m_CropOriginX;
	private double m_CropOriginY;
	private double m_CropH;
	private double m_CropW;

    /**
     * Number of parallel vertical cursor lines drawn; a value above 1 turns on the extra lines and
     * their numbering.
     */
	/**
	 * These are the panel counts of the width and height neighbour modules. Highlight indices are
	 * read only when a count is above 1.
	 */
	protected int m_VisibleCntW = 1;
	protected int m_VisibleCntH = 1;
    /**
     * Spacing between neighbouring vertical cursor lines in image pixels, measured along the
     * horizontal cross vector; paintVerticals multiplies it by the scale.
     */
	/**
	 * Slice distances of the neighbour modules, converted from millimetres to voxels by dividing
	 * by m_PixelSize_mm.
	 */
	protected double m_DistanceW;
	protected double m_DistanceH;
    /**
     * When false, the focused vertical line is drawn only as two short stubs between the border
     * and the tick area, not as a full line.
     */
	/**
	 * Action-mode ids 53 and 54 switch these flags for whichever neighbour module the event names.
	 */
	protected boolean m_ShowWCursor = true;
	protected boolean m_ShowHCursor = true;
    /**
     * Non-focused vertical lines are drawn in full only when both this flag and m_ShowWCursor are
     * true; otherwise they become stubs.
     */
	protected boolean m_ShowAllWCursors = true;
	protected boolean m_ShowAllHCursors = true;

    /**
     * When true, the segmentation cut images are painted instead of the STLImplant2D jaws, and the
     * jaws are skipped.
     */
    /**
     * Starts false; the four-corner segmentation area is drawn in mode 31 only while this is set.
     */
    /**
     * Chooses the branch for IDs 20 and 23: true rebuilds the segmentation cut images from the
     * event source, false refreshes tracking markers and the plane projection instead.
     */
	// Segmentation related
	private boolean m_JawSegmentationMode = false;
    /**
     * Mouse position with BORDER removed, used as the centre of the brush and limit circles in
     * paintOverlay.
     */
    /**
     * Last mouse position.
     */
	/**
	 * Press position with BORDER removed but the pan offsets kept; every press replaces it.
	 */
	protected java.awt.Point m_CurrentMousePos = new java.awt.Point(0, 0);

    /**
     * Marker sets painted by paintJawTrackingMarkers, each in its own color; a null set paints
     * nothing.
     */
    /**
     * Voxel-space marker points taken from the tracking controller on ID 15, and on ID 20 when not
     * in segmentation mode.
     */
	// Jawtracking related
	private Markers2D m_UpperJawTrackingMarkerPoints;
	private Markers2D m_LowerJawTrackingMarkerPoints;
    /// lazily generated limiting image
	/**
	 * Segmentation images; all three are cleared together whenever focusOnPoint moves the slices.
	 */
    /**
     * Cut images for the current slice plane; each is replaced whole whenever its branch runs,
     * never edited in place.
     */
	private BufferedImage m_JawSegmentationLimitingImage;
    /// lazily generated upper jaw segmentation image
	private BufferedImage m_UpperJawSegmentationImage;
    /// lazily generated lower jaw segmentation image
	private BufferedImage m_LowerJawSegmentationImage;
    /**
     * Compared by reference in paintMarkerPoint, so only this exact Point3d instance from a marker
     * list gets its outer circle filled; a copy with equal coordinates does not.
     */
    /**
     * Nearest tracking marker under the cursor in mode 21, or null when none lies within the pick
     * radius.
     */
    /**
     * When this is non-null at a press in mode 21, that press deletes this marker instead of
     * adding one, and the field is then cleared.
     */
	private Point3d m_JTMarkerBeingPointed = null;

    private Color m_JawLimitCircleColor = new Color(153, 52, 55);
    private Color m_ToothSegmentationCircleColor = new Color(153, 0, 153);

    /**
     * Shown as "x;y;z" in the top-right corner while a single slice is visible.
     */
    /**
     * Rounded coordinates before the orientation rotation, while m_CurrX/Y/Z hold the rotated
     * ones.
     */
    // Voxel coordinates
	private int m_CoordX;
	private int m_CoordY;
	private int m_CoordZ;

    /**
     * Flag, if currently an airway location is being dragged with the mouse.
     */
	private boolean m_DraggingAirway = false;
    /**
     * Airway ROI3D whose spline is being dragged.
     */
	private ROI3D m_AirwaysROIBeingDragged = null;
    /**
     * Reference point for cropping with the mouse.
     */
    /**
     * Raw event position recorded in mode 31, but only while one of p1Selected_ to p4Selected_ is
     * set; (-1, -1) means no handle was grabbed.
     */
	private java.awt.Point anchor_ = new java.awt.Point(-1, -1);

	/**
	 * Shared cursor with its hotspot at (1, 30), shown while action-mode ids 1 or 104 are on.
	 */
	private static final Cursor penCursor = ResImg3D.getCursor("pencil.png",
			new java.awt.Point(1, 30));

	/**
	 * Crop origin in data units (screen position less the panel offset, times zoom over scale,
	 * minus the orientation's crop offset), then the same origin in panel pixels with BORDER
	 * added.
	 */
	double m_InitCropX;
	double m_InitCropY;
	double m_InitCropScreenX;
	double m_InitCropScreenY;
	/**
	 * Crop size in data units and in screen pixels, derived with the same zoom-over-scale factor
	 * as the origin.
	 */
	double m_CropX;
	double m_CropY;
	double m_CropScreenX;
	double m_CropScreenY;
    /**
     * m_CropDrag means the cursor is well inside the rectangle; m_CropResize means it is on a
     * corner handle. m_CropResizeX/Y hold the hover position for a drag, or the screen position of
     * the opposite, fixed corner for a resize.
     */
    /**
     * Crop flags and handle position set outside this method; mode 11 reads them to choose the
     * drag origin.
     */
	boolean m_CropResize;
	/**
	 * When true, a crop drag moves the whole box by the pointer's step; when false, it sizes the
	 * box from the first mouse point.
	 */
	boolean m_CropDrag;
	/**
	 * Corner used to rebuild m_FirstMousePoint when a crop drag arrives without one.
	 */
	double m_CropResizeX;
	double m_CropResizeY;

	int m_Pdy1;
	int m_Pdx2;
	int m_Pdy2;
	int m_Psx1;
	int m_Psy1;
	int m_Psx2; 
	int m_Psy2;

	/**
	 * The base class receives all the arguments first. Then the slice direction and title are
	 * chosen, and the semaphore permit is taken.
	 */
	public SlicePanel(
			CubeOrientation orient,
			AbstractUI container,
			ActionController controller,
			ImageController imageController,
			int position,
			String moduleKey,
			Color color,
			boolean needsToScale
			) {
		super(controller, imageController, moduleKey, container, position,
				orient, needsToScale);

		m_ShowTitle = true;
		m_ActionController = controller;
		// Both controllers are cached once from the action controller, so the panel always keeps
		// the instances that exist at construction.
		segmentationController_ = m_ActionController
				.getSegmentationController();
		JTController_ = m_ActionController.getJawTrackingController();

		if (Constant3D.sagittalModule(m_ModuleKey)) {
			m_Dir = CubeOrientation.DIR_X;
			m_Title = ResImg3D.L_SAGITTAL + "(X)";
		} else if (Constant3D.coronalModule(m_ModuleKey)) {
			m_Dir = CubeOrientation.DIR_Y;
			m_Title = ResImg3D.L_CORONAL + "(Y)";
		}
		// This is a separate if rather than an else-if, so a key matching both an earlier test and
		// the axial test ends up with DIR_Z.
		if (Constant3D.axialModule(m_ModuleKey)) {
			m_Dir = CubeOrientation.DIR_Z;
			m_Title = ResImg3D.L_AXIAL + "(Z)";
		}
		m_Color = color;
		try {
			m_RegenSemaphore.acquire();
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * The radius change is proportional to the click count. Mode 24 changes the level-set control
	 * radius by 0.1 per click, and mode 22 changes the jaw-limiting radius by 0.5 per click, so 3
	 * clicks in mode 22 add 1.5. In any other mode the method only repaints.
	 */
	@Override
	protected void changeBrushSize(int clickCnt) {
		if (m_CurrentActionMode == 24) {
			m_ActionController.getLevelSetSegmentationController()
					.modifyControlRadius(clickCnt * 0.1);
		} else if (m_CurrentActionMode == 22) {
			m_ActionController.modifyJawSegmentationLimitingRadius(clickCnt * 0.5);
		}
		m_Painter.repaint();
	}

	@Override
	public boolean setScale() {
		boolean scaleChanged = false;
		Dimension d = m_Painter.getSize();
		int xOffset;
		int yOffset;
		double wscale;
		double hscale;
		// Nothing is updated until the painter has a width and the slice has a width, and false is
		// returned. The height is not checked.
		if ((d.getWidth() > 0) && (m_Width > 0)) {
			wscale = (d.width * m_ZoomFactor - 2 * BORDER) / (double) m_Width;
			hscale = (d.height * m_ZoomFactor - 2 * BORDER) / (double) m_Height;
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
			// Offsets come from the unzoomed painter size, so at zoom above 1 the image is wider
			// than the panel and the offset goes negative, which keeps it centred. +0.5 rounds to
			// the nearest pixel.
			xOffset = (int) ((d.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2
					+ 0.5)
					+ BORDER;
			yOffset = (int) ((d.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2
					+ 0.5)
					+ BORDER;
			if ((m_Xoffset != xOffset) || (m_Yoffset != yOffset)) {
				m_Xoffset = xOffset;
				m_Yoffset = yOffset;
				scaleChanged = true;
			}
		}
		return scaleChanged;
	}

	/**
	 * Re-reads all grid state from the model, places this panel's slice, rescales, and optionally
	 * regenerates. An early return on a zero-size painter leaves m_SliceGenerationNeeded set, so a
	 * later id 38 retries.
	 */
	protected void generate(Object source, boolean regen) {
		if (m_Painter.getWidth() <= 0 || m_Painter.getHeight() <= 0) {
			return;
		}
		// The caller must pass a SliceModel as the source, otherwise this cast throws.
		SliceModel sliceModel = (SliceModel) source;
		m_PixelSize_mm = sliceModel.getPixelSize();

		SliceView sliceView = sliceModel.getSliceView(m_ModuleKey);
		m_Focus = sliceView.getGridFocus();
		m_VisibleCnt = sliceView.getGridPanelCnt();
		m_Distance = sliceModel.getDistance(m_ModuleKey) / m_PixelSize_mm;

		sliceView = sliceModel.getSliceView(Constant3D
				.getWidthModule(m_ModuleKey));
		m_FocusW = sliceView.getGridFocus();
		m_VisibleCntW = sliceView.getGridPanelCnt();
		m_DistanceW = sliceModel.getDistance(Constant3D
				.getWidthModule(m_ModuleKey)) / m_PixelSize_mm;

		sliceView = sliceModel.getSliceView(Constant3D
				.getHeightModule(m_ModuleKey));
		m_FocusH = sliceView.getGridFocus();
		m_VisibleCntH = sliceView.getGridPanelCnt();
		m_DistanceH = sliceModel.getDistance(Constant3D
				.getHeightModule(m_ModuleKey)) / m_PixelSize_mm;

		m_FocusSlice = sliceModel.getCurrentSlice(m_ModuleKey);

		m_Thickness = sliceModel.getThickness(m_Position, m_ModuleKey);

		// Example: focus 100, distance 2.5 mm and pixel size 0.2 mm give 12.5 voxels, which
		// (int)(12.5 + 0.5) rounds to 13. Position -1 then shows slice 87.
		setSlice(m_FocusSlice + m_Position * (int) (m_Distance + 0.5));

		setScale();

		if (regen) {
			regenerate(true);
		}
		m_SliceGenerationNeeded = false;
	}

	@Override
	public String getModuleKey() {
		return m_ModuleKey;
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		super.actionModeChangePerformed(event);
		// This is set for every action-mode event, before the id is examined.
		m_ResetScaleCopy = true;
		int id = event.getID();
		boolean on = event.on();

		// Id 90 enables mouse activity only for the cube the event names, and every other cube's
		// mouse activity is switched off. The mode becomes 2 while on and 0 when off.
		if (id == 90) {
			if (on) {
				if (event.eventForThisCube(m_CubeId)) {
					m_Painter.setMouseActivity(m_CubeId, on);
					((CrossCubeOrientation) m_Orientation)
							.setResetOrientationRotationMode(on);
				} else {
					m_Painter.setMouseActivity(m_CubeId, false);
				}
				m_CurrentActionMode = 2;
			} else {
				m_Painter.setDefaultMouseState();
				m_CurrentActionMode = 0;
				((CrossCubeOrientation) m_Orientation)
						.setResetOrientationRotationMode(on);
			}
		} else if (id == 28) {
			String moduleKey = event.getModuleKey();
			if (m_ModuleKey.equals(moduleKey)) {
				if (Constant3D.axialModule(m_ModuleKey)) {
					// Mirroring is the inverse of the event state. Axial panels flip the height
					// direction, and all others flip the width direction.
					mirrorHeightDir(!on);
				} else {
					mirrorWidthDir(!on);
				}
			}
		} else if (id == 25
				|| id == 112) {
			if (on) {
				if (id == 112) {
					m_CurrentActionMode = 31;
					m_JawSegmentationLimitingImage = null;
				} else {
					m_CurrentActionMode = 11;
				}
				m_LastView = null;

				// setDefaultSize(true) always runs first. Regeneration happens only if it reports
				// a change or a direction was mirrored.
				if (setDefaultSize(true) || (m_WDir != 1) || (m_HDir != 1)) {
					m_WDir = 1;
					m_HDir = 1;
					regenerate(true);
				}
			} else {
				m_Painter.setCursor(DEFAULT_CURSOR);
				// Switching off restores the mode saved as m_PreviousActionMode instead of forcing
				// mode 0.
				m_CurrentActionMode = m_PreviousActionMode;
			}
		} else if (id == 80) {
			if (event.eventForThisCube(m_CubeId)) {
				m_Painter.setVisibility(m_CubeId, on);
			}
		} else if (id == 53) {
			String module = event.getModuleKey();
			// The width module is tested first, so a key equal to both neighbour modules only
			// changes the width flag.
			if (module.equals(getWidthModule())) {
				m_ShowWCursor = on;
			} else if (module.equals(getHeightModule())) {
				m_ShowHCursor = on;
			}
		} else if (id == 54) {
			String module = event.getModuleKey();
			if (module.equals(getWidthModule())) {
				m_ShowAllWCursors = on;
			} else if (module.equals(getHeightModule())) {
				m_ShowAllHCursors = on;
			}
		} else if (id == 97) {
			if (on) {
				m_Painter.setCursor(ResImg
						.getCursor("c_select_object.gif"));
				m_CurrentActionMode = 27;
				activateObject(null, false, false);
			} else {
				m_CurrentActionMode = m_PreviousActionMode;
				m_Painter.setCursor(DEFAULT_CURSOR);
			}
			m_MeasuringOn = false;
			// Segmentation selection for JawSegmentation
		} else if (id == 85) {
			// Turning on recomputes the cropped volume. Turning off drops the cached segmentation
			// images so they are rebuilt next time.
			m_JawSegmentationMode = on;
			if (!on) {
				m_JawSegmentationLimitingImage = null;
				m_UpperJawSegmentationImage = null;
				m_LowerJawSegmentationImage = null;
			} else {
				updateSegmentationCroppedVoume(segmentationController_);
			}
		} else if (id == 86) {

			JawTrackingController controller = m_ActionController
					.getJawTrackingController();
			// Marker points are refreshed whether the mode is switched on or off.
			m_UpperJawTrackingMarkerPoints = controller
					.getUpperTrackingCenterPointsInVoxels();
			m_LowerJawTrackingMarkerPoints = controller
					.getLowerTrackingCenterPointsInVoxels();

			if (on) {
				m_Painter.setCursor(ResImg
						.getCursor("c_select_object.gif"));

				m_CurrentActionMode = 21;
				activateObject(null, false, false);
			} else {
				m_CurrentActionMode = 0;
				m_Painter.setCursor(DEFAULT_CURSOR);
			}
		} else if (id == 87) {
			if (on) {
				m_Painter.setCursor(ResImg
						.getCursor("c_select_object.gif"));

				m_CurrentActionMode = 22;
				activateObject(null, false, false);
				// The select cursor set above is replaced straight away, so in modes 22 and 24 the
				// pointer shows emptyCursor.
				m_Painter.setCursor(emptyCursor);
			} else {
				m_CurrentActionMode = 0;
				m_Painter.setCursor(DEFAULT_CURSOR);
			}
		} else if (id == 88) {
			if (on) {
				m_Painter.setCursor(ResImg
						.getCursor("c_select_object.gif"));

				m_CurrentActionMode = 23;
				activateObject(null, false, false);
			} else {
				m_CurrentActionMode = 0;
				m_Painter.setCursor(DEFAULT_CURSOR);
			}
		} else if (id == 89) {
			if (on) {
				m_Painter.setCursor(ResImg
						.getCursor("c_select_object.gif"));

				m_CurrentActionMode = 24;
				activateObject(null, false, false);
				m_Painter.setCursor(emptyCursor);
			} else {
				m_CurrentActionMode = 0;
				m_Painter.setCursor(DEFAULT_CURSOR);
			}
		} else if (id == 1 || id == 104) {
			if (on) {
				m_Painter.setCursor(penCursor);
				m_CurrentActionMode = 16;
			} else {
				m_Painter.setCursor(DEFAULT_CURSOR);
				// Switching off returns to mode 1, not to the previous mode.
				m_CurrentActionMode = 1;
			}
		}
		// This runs after every branch. Cross rotation stays enabled only in modes 0 and 24, and
		// only for events addressed to this cube.
		if (event.eventForThisCube(m_CubeId)) {

			((CrossCubeOrientation) m_Orientation)
					.setCrossRotationMode(
							(m_CurrentActionMode == 0 || m_CurrentActionMode == 24),
							true);
		}
		if (isGenerationState()) {
			m_Painter.repaint();
		}
	}

	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {
		super.sliceChangePerformed(event);
		int id = event.getID();
		boolean changeOn = event.getChangeState();
		int cubeId = event.getCubeId();
		if (id == 38) {
			if (isGenerationState() && m_SliceGenerationNeeded) {
				generate(event.getSource(), true);
			}
		} else if (id == 18) {
			// Layer 1 follows the availability of image 1. The lower side-by-side panel also ties
			// layer 0 to image 1.
			m_Painter.setVisibility(1,
					m_ImageController.imageAvailable(1));
			if (Constant3D.keyOfCompareSideBySideLower(m_ModuleKey)) {
				m_Painter.setVisibility(0,
						m_ImageController.imageAvailable(1));
			}
			m_WDir = 1;
			m_HDir = 1;
			SliceModel sliceModel = (SliceModel) event.getSource();
			m_PixelSize_mm = sliceModel.getPixelSize();
			m_Thickness = sliceModel.getThickness(m_Position, m_ModuleKey);

			setDefaultSize();

			if (isGenerationState()) {
				regenerate(true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 28) {
			if (isGenerationState()) {
				// Only a change in scale or offset needs a regenerated image. Otherwise a repaint
				// is enough.
				if (setScale()) {
					regenerate(true);
				} else {
					m_Painter.repaint();
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 12) {
			// Thickness events for other modules are ignored.
			if (!m_ModuleKey.equals(event.getKey())) {
				return;
			}
			SliceModel sliceModel = (SliceModel) event.getSource();
			m_Thickness = sliceModel.getThickness(m_Position, m_ModuleKey);
			if (isGenerationState()) {
				regenerate(true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 11) {
			if (isGenerationState()) {
				SliceModel sliceModel = (SliceModel) event.getSource();
				double distance = sliceModel.getDistance(m_ModuleKey);
				boolean regen = false;
				boolean paint = false;
				// This panel's own distance is taken only once the change has finished (changeOn
				// false). It moves the slice and forces regeneration, while changes to the
				// neighbour distances only repaint.
				if (distance != m_Distance && !changeOn) {
					m_Distance = distance / m_PixelSize_mm;
					m_LastView = null;
					m_FocusSlice = sliceModel.getCurrentSlice(m_ModuleKey);
					setSlice(m_FocusSlice + m_Position
							* (int) (m_Distance + 0.5));
					regen = true;
				}
				distance = sliceModel.getDistance(Constant3D
						.getHeightModule(m_ModuleKey));
				if (distance != m_DistanceH) {
					m_DistanceH = distance / m_PixelSize_mm;
					paint = true;
				}
				distance = sliceModel.getDistance(Constant3D
						.getWidthModule(m_ModuleKey));
				if (distance != m_DistanceW) {
					m_DistanceW = distance / m_PixelSize_mm;
					paint = true;
				}

				if (regen) {
					regenerate(true);
				} else if (paint) {
					m_Painter.repaint();
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if ((id == 22)
				|| (id == 23)) {
			if (event.eventForThisCube(m_CubeId)) {
				
				// Clearing happens only in the panel under the mouse or the panel at position 0.
				if (m_MouseOn || m_Position == 0) {
					clearAnnotations();
					
					m_JawSegmentationLimitingImage = null;
					m_UpperJawSegmentationImage = null;
					m_LowerJawSegmentationImage = null;
					m_SegmentedJaws = null;
					if (isGenerationState()) {
						regenerate(true);
					} else {
						m_SliceGenerationNeeded = true;
					}
				}
			}
		} else if (id == 19) {
			if (isGenerationState() && m_CubeId == 0) {
			}
			if (event.eventForThisCube(m_CubeId)) {
				if (isGenerationState()) {
					// regenerate immediately when the event targets this module
					int immediate = 0;
					// The second argument is 1 when the event's sub-key names this module,
					// otherwise 0.
					if (event.getSubKey() != null
							&& event.getSubKey().equals(m_ModuleKey)) {
						immediate = 1;
					}
					regenerate(true, immediate);
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		} else if (id == 20) {
			int clearedCube = event.getCubeId();
			// Cube 0 resets this panel whatever its own cube. Any other cube id resets only the
			// matching panel, and every panel still hides that layer and repaints.
			if (clearedCube == 0) { // everything reset
				m_WDir = 1;
				m_HDir = 1;
				resetImage();
				m_GenerationState = false;
			} else {
				if (m_CubeId == clearedCube) {
					if (Constant3D.keyOfCompareSideBySideLower(m_ModuleKey)) {
						m_WDir = 1;
						m_HDir = 1;
						resetImage();
						m_Painter.setVisibility(0, false);
					}
					m_GenerationState = false;
				}
				m_Painter.setVisibility(cubeId, false);
				m_Painter.repaint();
			}
		} else if (id == 21) {
			if (isGenerationState()) {
				regenerate(true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 2) {
			String moduleKey = event.getKey();
			if (moduleKey.equals(m_ModuleKey)) {
				// While a change is in progress, only the position-0 panel follows it. The others
				// wait for the final event, and the regeneration flag is !changeOn.
				if (m_Position != 0 && changeOn) {
					return;
				}
				if (isGenerationState()) {
					SliceModel sliceModel = (SliceModel) event.getSource();
					m_FocusSlice = sliceModel.getCurrentSlice(m_ModuleKey);
					setSlice(m_FocusSlice
							+ m_Position
							* (int) (sliceModel.getDistance(m_ModuleKey)
									/ m_PixelSize_mm + 0.5));
					regenerate(!changeOn, 1);
				} else {
					m_SliceGenerationNeeded = true;
				}
			} else {
				if (isGenerationState()) {
					m_Painter.repaint();
				}
			}
		} else if (id == 26) {
			SliceModel sliceModel = (SliceModel) event.getSource();
			if (!changeOn) {
				m_CropOriginX = sliceModel.getScreenCropOriginX(m_Dir);
				m_CropOriginY = sliceModel.getScreenCropOriginY(m_Dir);
				m_CropH = sliceModel.getScreenCropHeight(m_Dir);
				m_CropW = sliceModel.getScreenCropWidth(m_Dir);
				// A negative extent is flipped so the origin is the smaller corner. For example,
				// origin 50 with width -20 becomes origin 30 with width 20.
				if (m_CropW < 0) {
					m_CropOriginX = m_CropOriginX + m_CropW;
					m_CropW = -m_CropW;
				}
				if (m_CropH < 0) {
					m_CropOriginY = m_CropOriginY + m_CropH;
					m_CropH = -m_CropH;
				}
			}
			m_Painter.repaint();
		} else if (id == 46) {
			m_Painter.repaint();
		} else if (id == 27) {
			SliceModel sliceModel = (SliceModel) event.getSource();
			m_WDir = 1;
			m_HDir = 1;
			m_LastView = null;
			m_PixelSize_mm = sliceModel.getPixelSize();
			setDefaultSize();
			if (isGenerationState()) {
				regenerate(true);
			} else {
				m_SliceGenerationNeeded = true;
			}
			// The crop is cleared after regeneration is scheduled, because a new pixel size resets
			// the view to its default.
			m_CropOriginX = 0;
			m_CropOriginY = 0;
			m_CropH = 0;
			m_CropW = 0;
		} else if (id == 29) {
			if (isGenerationState()) {
				SliceModel sliceModel = (SliceModel) event.getSource();
				String moduleKey = event.getKey();
				if (m_ModuleKey.equals(moduleKey)) {
					if (isGenerationState()) {
						SliceView sliceView = sliceModel
								.getSliceView(moduleKey);
						m_Focus = sliceView.getGridFocus();
						m_VisibleCnt = sliceView.getGridPanelCnt();
						m_Distance = sliceModel.getDistance(m_ModuleKey)
								/ m_PixelSize_mm;
						// This uses the stored m_FocusSlice and does not re-read the current slice
						// from the model.
						setSlice(m_FocusSlice + m_Position
								* (int) (m_Distance + 0.5));
						setScale();
						regenerate(true);
					} else {
						m_SliceGenerationNeeded = true;
					}

				} else {
					// Another module's grid changed, which affects only the neighbour state drawn
					// over this slice, so a repaint is enough.
					SliceView sliceView = sliceModel
							.getSliceView(Constant3D
									.getWidthModule(m_ModuleKey));
					m_FocusW = sliceView.getGridFocus();
					m_VisibleCntW = sliceView.getGridPanelCnt();
					m_DistanceW = sliceModel.getDistance(Constant3D
							.getWidthModule(m_ModuleKey)) / m_PixelSize_mm;

					sliceView = sliceModel
							.getSliceView(Constant3D
									.getHeightModule(m_ModuleKey));
					m_FocusH = sliceView.getGridFocus();
					m_VisibleCntH = sliceView.getGridPanelCnt();
					m_DistanceH = sliceModel.getDistance(Constant3D
							.getHeightModule(m_ModuleKey)) / m_PixelSize_mm;

					m_Painter.repaint();
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 37) {
			if (isGenerationState()) {
				SliceModel sliceModel = (SliceModel) event.getSource();
				boolean paint = false;
				// Highlight indices are read only for neighbours shown in more than one panel.
				if (m_VisibleCntW > 1) {
					m_HighlightedVertical = sliceModel
							.getHighlightedIndex(Constant3D
									.getWidthModule(m_ModuleKey));
					paint = true;
				}
				if (m_VisibleCntH > 1) {
					m_HighlightedHorizontal = sliceModel
							.getHighlightedIndex(Constant3D
									.getHeightModule(m_ModuleKey));
					paint = true;
				}
				if (paint) {
					m_Painter.repaint();
				}
			}
		} else if (id == 39) {
			m_Painter.repaint();
		} else if (id == 47) {
			SliceModel sliceModel = (SliceModel) event.getSource();
			m_PixelSize_mm = sliceModel.getPixelSize();

			// Fetch the length of the tooth from implant planning model
			// calculate the ratio between the length of tooth and the height
			// of the volume
			// set that ratio by calling setZoom(double)
			double largestToothHeight = m_ActionController
					.getImplantPlanModel()
					.getToothNavigationInfoMaxRealLength();

			// The zoom scales the volume height against the longest tooth. For example, a height
			// of 400 voxels and a 20-unit tooth give 0.6 × 20 = 12. Without tooth data a pixel
			// size of 0.2 gives zoom 2.
			if (largestToothHeight > 0.0) {
				double volumeHeightInVoxels = m_ImageController.getSizeY();
				setZoom(0.6 * (volumeHeightInVoxels / largestToothHeight));
			} else {
				setZoom(m_PixelSize_mm * 10);
			}
		}
	}

    @Override
    public void modelChangePerformed(ModelChangeEvent event) {
        super.modelChangePerformed(event);
        int id = event.getID();
        // Outside generation state the event reaches only the base class and nothing here is
        // recomputed or repainted.
        if (isGenerationState()) {
            if (id == 15) {
                // The cast assumes ID 15 always comes from a JawTrackingController; any other
                // source throws ClassCastException.
                JawTrackingController controller = (JawTrackingController) event.getSource();
                m_UpperJawTrackingMarkerPoints = controller.getUpperTrackingCenterPointsInVoxels();
                m_LowerJawTrackingMarkerPoints = controller.getLowerTrackingCenterPointsInVoxels();

            } else if (id == 16) {
                // A null module key is treated as addressed to every module; an event for another
                // module skips this block and is repainted by the shared check at the end.
                String moduleKey = ((ModelChangeEvent3D) event).getModuleKey();
                // testen ob Model Change Ereignis zum aktuellen Modul gehoert
                if ((moduleKey == null) || m_ModuleKey.equals(moduleKey)) {
                    JawSegmentationController controller = (JawSegmentationController) event.getSource();
                    // Mode 31 only recomputes the crop corner points, modes 27 and 22 only the
                    // limiting image; any other mode just repaints.
                    if (m_CurrentActionMode == 31) {
                        updateSegmentationCroppedVoume(controller);
                    } else if ((m_CurrentActionMode == 27) ||
                            (m_CurrentActionMode == 22)) {
                        // w and h are the volume extents along the slice's width and height
                        // directions and d the extent along m_Dir, so together with m_WDir, m_HDir
                        // and m_Slice the controller cuts exactly the plane this panel shows.
                        int w = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
                        int h = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
                        int d = m_Orientation.getSize(m_Dir);
                        m_JawSegmentationLimitingImage = controller.getLimitingVolumeCutImage(m_Dir, m_Orientation, w, m_WDir,
                                h, m_HDir, d, m_Slice);
                    }
                    m_Painter.repaint();
                    // das globale repaint darf nicht mehr ausgefuehrt werden, darum return
                    return;
                }
            } else if (id == 20) {
                if (m_JawSegmentationMode) {
                    JawSegmentationController controller = (JawSegmentationController) event.getSource();
                    int w = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
                    int h = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
                    int d = m_Orientation.getSize(m_Dir);
                    // Last, Ober und Untenkiefer aktualisieren
                    m_JawSegmentationLimitingImage = controller.getLimitingVolumeCutImage(m_Dir, m_Orientation, w, m_WDir, h,
                            m_HDir, d, m_Slice);
                    // Upper and lower images are cut with the same arguments as the limiting image
                    // so all three overlays line up pixel for pixel.
                    m_UpperJawSegmentationImage = controller.getUpperJawSegmentationCutImage(m_Dir, m_Orientation, w, m_WDir,
                            h, m_HDir, d, m_Slice);
                    m_LowerJawSegmentationImage = controller.getLowerJawSegmentationCutImage(m_Dir, m_Orientation, w, m_WDir,
                            h, m_HDir, d, m_Slice);
                } else {
                    // This path reads the JTController_ field rather than the event source, so it
                    // works whatever object raised the event.
                    m_UpperJawTrackingMarkerPoints = JTController_.getUpperTrackingCenterPointsInVoxels();
                    m_LowerJawTrackingMarkerPoints = JTController_.getLowerTrackingCenterPointsInVoxels();
                    // A true state clears the projection while the change is in progress; only a
                    // false state recomputes it from segmentationController_.
                    boolean changeOn = event.getState();
                    if (changeOn) {
                        m_SegmentedJaws = null;
                    } else {
                        // am Ende der Veraenderung die Projektion neu berechnen
                        m_SegmentedJaws = segmentationController_.getPlaneSegmentationProjection(m_Orientation, m_ModuleKey, m_Slice);
                    }
                }
            } else if (id == 23) {
                if (m_JawSegmentationMode) {
                    JawSegmentationController controller = (JawSegmentationController) event.getSource();
                    // Ober und Untenkiefer aktualisieren
                    int w = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
                    int h = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
                    int d = m_Orientation.getSize(m_Dir);
                    m_UpperJawSegmentationImage = controller.getUpperJawSegmentationCutImage(m_Dir, m_Orientation, w, m_WDir,
                            h, m_HDir, d, m_Slice);
                    m_LowerJawSegmentationImage = controller.getLowerJawSegmentationCutImage(m_Dir, m_Orientation, w, m_WDir,
                            h, m_HDir, d, m_Slice);
                    // das globale Zeichnen darf nicht ausgefuehrt werden
                    m_Painter.repaint();
                    // und raus hier...
                    return;
                } else {
                    // Outside segmentation mode ID 23 rebuilds only the projection and falls
                    // through to the shared repaint.
                    JawSegmentationController controller = (JawSegmentationController) event.getSource();
                    m_SegmentedJaws = controller.getPlaneSegmentationProjection(m_Orientation, m_ModuleKey, m_Slice);
                }
            } else if (id == 27) {
                JawSegmentationController controller = (JawSegmentationController) event.getSource();
                m_SegmentedJaws = controller.getPlaneSegmentationProjection(m_Orientation, m_ModuleKey, m_Slice);
            }

            // ID 20 never repaints from here, and neither does 12; every other ID that gets this
            // far does.
            if ((event.getID() != 12)
                    && (event.getID() != 20)) {
                m_Painter.repaint();
            }
        }
    }

    private void updateSegmentationCroppedVoume(JawSegmentationController controller_) {
        // The array is read as min x, y, z followed by max x, y, z, so it must hold at least six
        // values.
        double[] segmentationLimits = controller_.getCroppedVolume();
        double segmentationMinX = segmentationLimits[0];
        double segmentationMinY = segmentationLimits[1];
        double segmentationMinZ = segmentationLimits[2];
        double segmentationMaxX = segmentationLimits[3];
        double segmentationMaxY = segmentationLimits[4];
        double segmentationMaxZ = segmentationLimits[5];
        // New points each call; the coordinate along the module's normal axis stays 0. For an
        // axial module with x 10..50 and y 20..80 the corners become (10,20), (10,80), (50,20) and
        // (50,80). If the key matches no module all four stay at the origin.
        segmentationP1_ = new Point3d();
        segmentationP2_ = new Point3d();
        segmentationP3_ = new Point3d();
        segmentationP4_ = new Point3d();

        if (Constant3D.sagittalModule(m_ModuleKey)) {
            // erster Punkt
            segmentationP1_.y = segmentationMinY;
            segmentationP1_.z = segmentationMinZ;
            // zweiter Punkt
            segmentationP2_.y = segmentationMinY;
            segmentationP2_.z = segmentationMaxZ;
            // dritter Punkt
            segmentationP3_.y = segmentationMaxY;
            segmentationP3_.z = segmentationMinZ;
            // vierter Punkt
            segmentationP4_.y = segmentationMaxY;
            segmentationP4_.z = segmentationMaxZ;
        } else if (Constant3D.coronalModule(m_ModuleKey)) {
            // erster Punkt
            segmentationP1_.x = segmentationMinX;
            segmentationP1_.z = segmentationMinZ;
            // zweiter Punkt
            segmentationP2_.x = segmentationMinX;
            segmentationP2_.z = segmentationMaxZ;
            // dritter Punkt
            segmentationP3_.x = segmentationMaxX;
            segmentationP3_.z = segmentationMinZ;
            // vierter Punkt
            segmentationP4_.x = segmentationMaxX;
            segmentationP4_.z = segmentationMaxZ;
        } else if (Constant3D.axialModule(m_ModuleKey)) {
            // erster Punkt
            segmentationP1_.x = segmentationMinX;
            segmentationP1_.y = segmentationMinY;
            // zweiter Punkt
            segmentationP2_.x = segmentationMinX;
            segmentationP2_.y = segmentationMaxY;
            // dritter Punkt
            segmentationP3_.x = segmentationMaxX;
            segmentationP3_.y = segmentationMinY;
            // vierter Punkt
            segmentationP4_.x = segmentationMaxX;
            segmentationP4_.y = segmentationMaxY;
        }
    }

    // Achse in Breitenrichtung des aktuellen Moduls
    private String getWidthModule() {
        // X gives width Y and height Z, Y gives X and Z, Z gives X and Y; any other key returns
        // null, and a null m_ModuleKey throws.
        if (m_ModuleKey.equals("X"))
        {
            return "Y";
        } else if (m_ModuleKey.equals("Y"))
        {
            return "X";
        } else if (m_ModuleKey.equals("Z"))
        {
            return "X";
        }
        return null;
    }

    // Achse in Hoehenrichtung des aktuellen Moduls
    private String getHeightModule() {
        if (m_ModuleKey.equals("X"))
        {
            return "Z";
        } else if (m_ModuleKey.equals("Y"))
        {
            return "Z";
        } else if (m_ModuleKey.equals("Z"))
        {
            return "Y";
        }
        return null;
    }

    public void setDefaultSize() {
        // A zero width means the orientation has no sizes yet; the early return leaves height,
        // depth, zoom and slice at their old values.
        m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
        if (m_Width == 0)
        // noch nicht gesetzt
        {
            return;
        }
        m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
        m_Depth = m_Orientation.getSize(m_Dir);
        m_ZoomFactor = 1.0;
        // Integer division picks the middle slice, rounding down: depth 101 gives slice 50.
        m_Slice = m_Depth / 2;
        setScale();
    }

    /**
     * Aktualisiert die Masse des Moduls und setzt den Zoom zurueck.
     *
     * @param keepslice true, wenn die aktuelle Schicht beibehalten werden soll
     * @return Ergebnis von setScale()
     */
    public boolean setDefaultSize(boolean keepslice) {
        // Masse des Moduls holen
        m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
        // Unlike the no-argument variant there is no zero-width check, so all three extents are
        // always overwritten.
        m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
        m_Depth = m_Orientation.getSize(m_Dir);
        if (!keepslice) {
            // Goes through setSlice rather than assigning m_Slice, unlike the no-argument variant.
            setSlice(m_Depth / 2);
        }
        m_ZoomFactor = 1.0;
        return setScale();
    }


    private boolean isToothSegmentationMode(UserActionAdapter e) {
        // True only in mode 24 while control is not held; holding control turns the same mode's
        // action into a non-tooth-segmentation one.
        if ((m_CurrentActionMode == 24) && !e.isControlDown()) {
            return true;
        }
        return false;
    }
	
	
	@Override
	public boolean handleMousePress(UserActionAdapter e) {
		
		// Stays false in branches that do nothing, for example a right press in length mode with
		// no measurement running, and in the rotation, translation and nerve branches.
		boolean inGear = false;
		
		/** point is the current mouse position */
		Point pnt = new Point(e.getPoint());
		
		m_CurrentMousePos = new Point(pnt.x - BORDER, pnt.y - BORDER);

		// Offset-relative point that is still scaled; the free-region hit test uses it and
		// receives m_ScaleFactor separately.
		pnt.x -= m_Xoffset;
		pnt.y -= m_Yoffset;
		
        Point unscaPnt = new Point(e.getPoint());
        // Removes the pan offset, then divides by the zoom; the int cast truncates, so x = 50,
        // m_Xoffset = 10 and m_ScaleFactor = 1.5 give 40 / 1.5 = 26.67, which becomes 26.
        unscaPnt.x = (int)((unscaPnt.x - m_Xoffset)/m_ScaleFactor);
        unscaPnt.y = (int)((unscaPnt.y - m_Yoffset)/m_ScaleFactor);
        
		/** store the current position for later dragging movements */
		m_LastMousePoint = e.getPoint();

		/** if mouse rotation is to be applied, store the current mouse position for every rotation module */
		if (isRotationMode(e)) {
			// Surgery modules keep their cursor while rotating.
			if (rotateCursor != null && ! Constant3D.keyOfSurgery(m_ModuleKey))
				m_Painter.setCursor(rotateCursor);
			m_LastMousePoint = e.getPoint();
		/** if translation of the volume is about to be used */
		} else if (isTranslationMode(e)) {
			if (handCursor != null)
				m_Painter.setCursor(handCursor);
			m_FirstMousePoint = new Point2D.Double(e.getPoint().x - BORDER, 
					e.getPoint().y - BORDER);
		} else if (m_CurrentActionMode == 11 && e.isLeftDown() ){	// crop volume
			// When a crop resize or drag is already flagged, the drag origin is the stored handle
			// position minus BORDER rather than the press point, so the later drag is measured
			// from the handle.
			if (m_CropResize || m_CropDrag) {
				m_FirstMousePoint = new Point2D.Double(e.getPoint().x - BORDER, 
						e.getPoint().y - BORDER);				   
                if(m_FirstMousePoint == null){
                    m_FirstMousePoint = new Point2D.Double();
                }
				   m_FirstMousePoint.x = m_CropResizeX - BORDER;
				   m_FirstMousePoint.y = m_CropResizeY - BORDER;
				inGear = true;
			} else {
				// Otherwise a new crop rectangle starts at the press point.
				m_FirstMousePoint = new Point2D.Double(e.getPoint().x - BORDER, 
					e.getPoint().y - BORDER);
			}	
		} else if (m_CurrentActionMode == 31 && e.isLeftDown() ) {	   
			if (p1Selected_ || p2Selected_ || p3Selected_ || p4Selected_) {
			    anchor_.x = e.getX();		  
			    anchor_.y = e.getY();		  
			} else {
			    anchor_.x = -1;
			    anchor_.y = -1;
			}
		} else if (m_CurrentActionMode == 26 
				&& !AirwaysToolDialog.isRedoCase()) { //ModeAirways
			
			// Created on the first press and reused afterwards, so airway points accumulate across
			// presses.
			if (m_AirwaysTool == null)
				m_AirwaysTool = new AirwaysTool(m_Orientation);
			
			m_AirwaysTool.setDataDimensions(m_Width, m_Height);
			m_Orientation.getCenter(CrossCubeOrientation.DIR_X);
			// The container is told about the new point afterwards, so its point count stays in
			// step.
			m_AirwaysTool.addPoint(unscaPnt, m_WDir, m_HDir, m_Slice);

			if (m_CubeContainer instanceof VoxelCubeUI){
				((VoxelCubeUI)m_CubeContainer).airwaysPointCountChanged();
			}

			/** let the screen repaint to show the newly inserted point and its road */
			m_Painter.repaint();

		} else if (m_CurrentActionMode == 4) { // length measurement
			// A first left press creates a length, adds it to m_Lengths and sets m_MeasuringOn.
			// Later presses add points. A right press or a double click stores the length and ends
			// the measurement.
			if (m_MeasuringOn) {
				if (e.isRightDown() || e.getClickCount() > 1) {
					m_ActionController.storeLength(Constant3D.getUIKey(m_ModuleKey));
					m_MeasuringOn = false;
				} else if (m_CurrentLength != null) {
					// No point is added when the press only concludes placement of the label.
					if (!isManualLabelPlacementConclusion())
						m_CurrentLength.addPoint(unscaPnt, m_WDir, m_HDir);
				}
				inGear = true;
			} else {
				if (e.isLeftDown()) {
					m_CurrentLength = m_ActionController.newLength(m_ModuleKey,
							                                                        m_Slice,
							                                                        m_PolyLength);
					m_CurrentLength.setDataDimensions(m_Width, m_Height,-1);
					m_CurrentLength.addPoint(unscaPnt, m_WDir, m_HDir);
					m_Lengths.add(m_CurrentLength);
					m_MeasuringOn = true;
					inGear = true;
				}
			}
			m_Painter.repaint();
		} else if (m_CurrentActionMode == 3) { // angle measurement
			// Starts the same way as a length, but this branch never ends the angle: every press
			// while m_MeasuringOn is set adds a vertex.
			if (m_MeasuringOn) {
					m_CurrentAngle.addPoint(unscaPnt, m_WDir, m_HDir);
					inGear = true;
			} else {
				if (e.isLeftDown()) {
					m_CurrentAngle =  m_ActionController.newAngle(m_ModuleKey,this.m_Slice);
					m_CurrentAngle.setDataDimensions(m_Width, m_Height,-1);
					m_CurrentAngle.addPoint(unscaPnt, m_WDir, m_HDir);
					m_Angles.add(m_CurrentAngle);
					m_MeasuringOn = true;
					inGear = true;
				}
			}
			m_Painter.repaint();
		} else if (m_CurrentActionMode == 5 || 
			       m_CurrentActionMode == 6) { // annotation or label text
 			String[] vals = null;
 			String inputs = new String();
 			
 			// The modal dialog blocks until it is answered. A cancel (null) or blank text creates
 			// nothing, yet the press still counts as consumed.
 			String input = (String)JOptionPane.showInputDialog(m_Painter,
					null,ImagingLabels.L_AnnotationText,JOptionPane.PLAIN_MESSAGE,null,vals,inputs);
			if (input != null && !input.trim().equals("")) {
				input = UITools.limitLengthOfAnnotationText(input);
                // The mode number is passed through, so the text kind and the storeText flag match
                // mode 5 or mode 6.
                m_CurrentText = m_ActionController.newText(m_ModuleKey,this.m_Slice,
                                                   (m_CurrentActionMode == 5)?5:6);
				m_CurrentText.setValue(input);		
				m_CurrentText.setDataDimensions(m_Width,m_Height,-1);
				m_CurrentText.addPoint(unscaPnt, m_WDir, m_HDir);
				m_ActionController.storeText(m_ModuleKey,m_CurrentActionMode == 5);
			}
			m_Painter.repaint();
			inGear = true;
		} else if (m_CurrentActionMode == 7 || 
			       m_CurrentActionMode == 8) { // 2D region of interest
			// Presses outside the image are ignored and not consumed.
			if (pointInsideImage(unscaPnt)) {
				if (m_MeasuringOn) {
					m_Current2DROI.addPoint(unscaPnt, m_WDir, m_HDir);
				} else {
					m_Current2DROI = m_ActionController.new2DROI(m_ModuleKey, m_Slice,
							(m_CurrentActionMode == 7)?7:8);
					m_Current2DROI.setDataDimensions(m_Width, m_Height,-1);
					m_Current2DROI.addPoint(unscaPnt, m_WDir, m_HDir);
					m_2DROIs.add(m_Current2DROI);
					m_MeasuringOn = true;
				}
				m_Painter.repaint();
				inGear = true;
			}
		} else if (m_CurrentActionMode == 9 || 
			       m_CurrentActionMode == 10) { // points of the current 3D region of interest
			// Points are added only while a drawing is already running. The slice index fills the
			// axis normal to the view: sagittal slice 40 with image point (12, 7) gives voxel (40,
			// 12, 7). The Control key state is passed on.
			if (m_MeasuringOn && pointInsideImage(unscaPnt)) {
				if (Constant3D.sagittalModule(m_ModuleKey)) {
					int x = m_Slice;
					int y = unscaPnt.x;
					int z = unscaPnt.y;
					m_Current3DROI.addSagittalPoint(x, y, z, m_WDir, m_HDir, e.isControlDown());
				} else if (Constant3D.coronalModule(m_ModuleKey)) {
					int x = unscaPnt.x;
					int y = m_Slice;
					int z = unscaPnt.y;
					m_Current3DROI.addCoronalPoint(x, y, z, m_WDir, m_HDir, e.isControlDown());
				} else {
					int x = unscaPnt.x;
					int y = unscaPnt.y;
					int z = m_Slice;
					m_Current3DROI.addAxialPoint(x, y, z, m_WDir, m_HDir, e.isControlDown());
				}
				m_Painter.repaint();
				inGear = true;
			}
		} else if (m_CurrentActionMode == 20) { // free-form region
			if (pointInsideImage(unscaPnt)) {
				// A missing region forces the start state, so a leftover m_MeasuringOn never
				// reaches a null region.
				if (m_CurrentFree2DROI == null)
					m_MeasuringOn = false;
				if (m_MeasuringOn) {
					// A right press or a double click closes the outline and stores the plane.
					if (e.isRightDown() || e.getClickCount() > 1) {
						m_CurrentFree2DROI.finish();
						m_ActionController.storeFreeRegionPlane();
						m_MeasuringOn = false;
					} else if (pointInsideImage(unscaPnt)) {
						m_CurrentFree2DROI.addPoint(unscaPnt.x, unscaPnt.y, m_Slice);
					}
				} else if (m_CurrentFree2DROI != null && m_CurrentFree2DROI.done()) {
					if (m_CurrentFree2DROI.contains(pnt, m_ScaleFactor, 0))
						m_CurrentFree2DROI.setActivated(true);
				} else if (pointInsideImage(unscaPnt)) {
					// The controller may return null to refuse a new region, and the user is then
					// informed by a dialog.
					m_CurrentFree2DROI = m_ActionController.createNewFreeRegionPlane(m_ModuleKey, m_Slice);
					if (m_CurrentFree2DROI != null) {
						m_CurrentFree2DROI.setDataDimensions(m_Width, m_Height, -1);
						m_CurrentFree2DROI.addPoint(unscaPnt.x, unscaPnt.y, m_Slice);
						m_MeasuringOn = true;
					} else {
						JOptionPane.showMessageDialog(m_Painter, ResImg.E_FREE_REGION_GROW_DRAWING_PREVENT,
								ResImg.MSG_INPUT_ERROR, JOptionPane.INFORMATION_MESSAGE);
					}
				}
				m_Painter.repaint();
			}
			// Consumed even when the press lies outside the image; m_PopUp is also set.
			inGear = true;
			m_PopUp = true;
		} else if (m_CurrentActionMode == 21) { // jaw segmentation markers
			
			boolean success = false;
			
			if (m_JTMarkerBeingPointed != null) {
				m_ActionController.deleteJawSegmentationMarkerPoint(m_JTMarkerBeingPointed);
				m_JTMarkerBeingPointed = null;
			}
			else {			
				try {
					Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
					// Holding Alt forces the marker to be added.
					boolean forceAdd = e.isAltDown();
					RxLogWriter.LOG.debug("MARKER POINT: "+voxelPoint.x+" "+voxelPoint.y+" "+voxelPoint.z);
					m_ActionController.addJawSegmentationMarkerPoint(voxelPoint, forceAdd);
					inGear = true;
				}
				catch (Exception ex) {
					
				}
				inGear = true;
			}
		} else if (m_CurrentActionMode == 22) { // jaw segmentation limiting sphere
			
			try {
				Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
				
				// The controller radius for the current zoom is divided by the scale, so 20 at
				// scale 2 becomes 10 in voxel units; a right press is passed as a flag.
				double radius = m_ActionController.getJawSegmentationLimitingRadius(m_ScaleFactor)/m_ScaleFactor;
				
				m_ActionController.drawJawSegmentationLimitingSphere(voxelPoint, radius, e.isRightDown(),m_ModuleKey);
				inGear = true;
			}
			catch (Exception ex) {
				RxLogWriter.LOG.error(ex);
			}
			inGear = true;
			
		} else if (m_CurrentActionMode == 23) { // region grow
			
			try {
				Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
				
				m_ActionController.startNewRegionGrow(voxelPoint);
				inGear = true;
			}
			catch (Exception ex) {
				RxLogWriter.LOG.error(ex);
			}
			inGear = true;
			
		} else if (isToothSegmentationMode(e)) {

			try {
				Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
				
				LevelSetSegmentation lss = 
					m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation();
				
				double r = m_ActionController.getLevelSetSegmentationController().
					getControlRadius(m_ScaleFactor);
	
				// With Alt held, the control sphere is left unchanged but segmentation still
				// starts. A right press erases the sphere, any other press draws it.
				if (!e.isAltDown()) {
					if (e.isRightDown()) {
						lss.eraseControlSphere(new Vector3f(voxelPoint), r);
					} 
					else {
						lss.drawControlSphere(new Vector3f(voxelPoint), r);
					}
				}
				
				try {
					// The callback lets the segmentation repaint the view while it progresses.
					lss.startSegmentation(new Vector3f(voxelPoint), r, new LevelSetScreenRepaintCallback() {
						@Override
						public void repaintScreen() {
							m_Painter.repaint();
						}
					});					 
				}
				catch (Exception e2) {
				}	
			}
			catch (Exception ex) {
			}
			inGear = true;
		
		} else if (m_CurrentActionMode == 19) { // 3D regions of interest
            
            // A press outside the image is reported as consumed without testing any region.
            if (!pointInsideImage(unscaPnt))
            	return true;
            
			boolean hit = false;
			
			boolean none = true;
			// Each region is tested in turn and hit is reset for each one. Region-type ROIs are
			// tested against the offset-relative point in the view plane, the others against a
			// rotated voxel seed.
			Iterator<ROI3D> it = m_3DROIs.iterator();
			while (it.hasNext()) {
				hit = false;
				ROI3D m = it.next();
				if (m.regionROI()) {
					Point projPnt = e.getPoint();
					projPnt.x -= m_Xoffset;
					projPnt.y -= m_Yoffset;
					if(Constant3D.sagittalModule(m_ModuleKey) && 
						  m.sagittalContains(projPnt, m_ScaleFactor, m_WDir, m_HDir, m_Slice ,true)) {
						hit = true;
						none = false;
					} 
					if (Constant3D.coronalModule(m_ModuleKey) && 
						  m.coronalContains(projPnt, m_ScaleFactor, m_WDir, m_HDir, m_Slice,true)) {
						hit = true;
						none = false;
					}
					if (Constant3D.axialModule(m_ModuleKey) && 
						 m.axialContains(projPnt, m_ScaleFactor, m_WDir, m_HDir, m_Slice,true)) {
						hit = true;
						none = false;
					}
					if (hit) {
						// A hit region becomes the current model, is attached for dragging and is
						// made current in the controller by its annotation number. If several
						// regions are hit, the last one stays current.
						m_CubeContainer.setCurrentModel2D(m);
						m.setActivated(true);
						m_AttachedObject = m;
						m_ActionController.setCurrentRegionROI(Constant3D.getUIKey(m_ModuleKey),
								m.getAnnotationNumber());
						m_Attached = true;
						m_ActionController.repaintROI3D(Constant3D.getUIKey(m_ModuleKey));
					} else m.setActivated(false);
				} else {
					int x, y, z;
					if (Constant3D.sagittalModule(m_ModuleKey)) {
						x = m_Slice;
						y = unscaPnt.x;
						z = unscaPnt.y;
					} else if (Constant3D.coronalModule(m_ModuleKey)) {
						x = unscaPnt.x;
						y = m_Slice;
						z = unscaPnt.y;
					} else {
						x = unscaPnt.x;
						y = unscaPnt.y;
						z = m_Slice;
					}
					Point3d seedPnt = new Point3d(x, y, z);
					
			        /** take care of the current orientation!!! */
			        seedPnt = m_Orientation.getRotationMatrix(m_Dir).rotatePnt(seedPnt);
			        
					// The region is grown from the seed synchronously, under a wait cursor that is
					// reset once growRegion returns.
					if (m.contains(seedPnt.x, seedPnt.y, seedPnt.z)) {
						m_CubeContainer.setCurrentModel2D(m);
						none = false;
						m.setSeedPoint(seedPnt);
						m_Painter.setCursor(Cursor.getPredefinedCursor(
								Cursor.WAIT_CURSOR));
						m_ActionController.growRegion(m, null);
						m_Painter.setCursor(Cursor.getDefaultCursor());
					} else m.setActivated(false);
				}
			}
			// When no region was hit, the current model is cleared.
			if (none) m_CubeContainer.setCurrentModel2D(null);
			inGear = true;
		} else if (m_CurrentActionMode == 16) { // nerve editing
		   // A right press or a double click stops nerve drawing and turns on cube edit mode. Any
		   // other press marks the event with an extra parameter and sends the 3D point to the
		   // controller.
		   if (e.isRightDown() || e.getClickCount() > 1) {
			     	
				m_ActionController.setNerveDrawing(Constant3D.getUIKey(m_ModuleKey),false);
				m_ActionController.setCubeEditMode(Constant3D.getUIKey(m_ModuleKey), true,
						                                            0);				
			} else { 
				e.setExtraParam("CALL_FROM_EXPLORER_MODULE",Boolean.TRUE);
				m_ActionController.editNervePoint(convertTo3D(unscaPnt), e);
			}
		} 
		
		return inGear;
        
    } 

    /**
     * Returns true when any branch handled the event, starting from the superclass result; the
     * first if-else chain runs at most one mode action, and the mode-30/basic-mode block after it
     * runs on its own.
     */
    @Override
    public boolean handleMouseDrag(UserActionAdapter e) {
        boolean inGear = super.handleMouseDrag(e);
        m_CurrentMousePos = new Point(e.getPoint().x - BORDER, e.getPoint().y - BORDER);
        Point pnt = e.getPoint();
        // Screen to slice pixels, truncated by the int cast: with offset 10 and scale 2, screen x
        // 110 becomes (110-10)/2 = 50.
        pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
        pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

        // Surgery and ceph module keys never rotate here; for them the event falls through to the
        // later mode checks.
        if (isRotationMode(e) && !Constant3D.keyOfSurgery(m_ModuleKey) && !Constant3D.keyOfCeph(m_ModuleKey)) {
            handleCubeRotationDrag(e);
            inGear = true;
        } else if (isTranslationMode(e)) {
            if (m_LastMousePoint != null) { // null until the first drag event has been handled
                // Pixel motion is turned into slice units and signed by the view direction: 6
                // pixels right at scale 2 with m_WDir -1 gives dx = -3.
                double dx = (e.getPoint().x - m_LastMousePoint.x) * m_WDir / m_ScaleFactor;
                double dy = (e.getPoint().y - m_LastMousePoint.y) * m_HDir / m_ScaleFactor;
                // Zero motion skips translate, so the cube is not marked as turned when nothing
                // moved.
                if (dx != 0 || dy != 0) {
                    m_Orientation.translate(m_Dir, dx, dy, true);
                    m_Orientation.cubeTurned(true, m_ModuleKey);
                    // Mode 2 also marks the cube as explored, and the release handler then calls
                    // dataTurned.
                    if (m_CurrentActionMode == 2) {
                        m_Orientation.cubeExplored(true);
                    }
                }
            }
            inGear = true;
            // Saved after every event so that the next drag measures its delta from this point.
            m_LastMousePoint = e.getPoint();
        } else if (this.m_CurrentActionMode == 11 && e.isLeftDown() == true)
        {
            handleCropDrag(e);
            inGear = true;
        } else if (this.m_CurrentActionMode == 31 && e.isLeftDown() == true) {
            // Corner crop drags have an effect only while one of the four handles is selected.
            if (p1Selected_ || p2Selected_ || p3Selected_ || p4Selected_) {
                handleSegmentationCropDrag(e);
            }
        } else if (this.isToothSegmentationMode(e)) {
            // Failures here are ignored without logging, unlike mode 22 below.
            try {
                Point3d voxelPoint = this.mapPointFromScreenToVoxel(e.getPoint());
                LevelSetSegmentation lss = m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation();
                // An Alt-drag only moves the center position and paints nothing.
                if (!e.isAltDown())
                {
                    double r = m_ActionController.getLevelSetSegmentationController().getControlRadius(m_ScaleFactor);
                    // The right button erases control spheres and any other button draws them,
                    // both with the radius the controller gives for the current scale.
                    if (e.isRightDown()) {
                        lss.eraseControlSphere(new Vector3f(voxelPoint), r);
                    } else {
                        lss.drawControlSphere(new Vector3f(voxelPoint), r);
                    }
                }
                lss.setCenterPos(new Vector3f(voxelPoint));
                m_LastMousePoint = e.getPoint();
                m_Painter.repaint();
            } catch (Exception e1) {
            }
            inGear = true;
        } else if (this.m_CurrentActionMode == 22) {
            try {
                Point3d voxelPoint = this.mapPointFromScreenToVoxel(e.getPoint());
                // The radius from the controller is divided by the scale factor before it is
                // passed on, so a value of 40 at scale 2 becomes 20.
                double radius = m_ActionController.getJawSegmentationLimitingRadius(m_ScaleFactor) / m_ScaleFactor;
                // e.isRightDown() is passed as the flag argument, so the right and left buttons
                // make different calls.
                m_ActionController.drawJawSegmentationLimitingSphere(voxelPoint, radius, e.isRightDown(), m_ModuleKey);
            } catch (Exception e1) {
                RxLogWriter.LOG.error(e1);
            }
            inGear = true;
        } else if (m_CurrentActionMode == 4) {
            if (m_CurrentLength != null) {
                // Replaces the last control point, so the length line follows the cursor while the
                // button is held.
                m_CurrentLength.replaceLastPnt(pnt, m_WDir, m_HDir);
                m_Painter.repaint();
                inGear = true;
            }
        } else if (m_CurrentActionMode == 3) {
            // The angle follows the cursor only while measuring is switched on.
            if (m_CurrentAngle != null && m_MeasuringOn) {
                m_CurrentAngle.replaceLastPnt(pnt, m_WDir, m_HDir);
                m_Painter.repaint();
                inGear = true;
            }
        } else if (m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {
            // Points outside the image are ignored, so a 2D ROI never gets a point beyond the
            // slice.
            if (pointInsideImage(pnt)) {
                m_Current2DROI.replaceLastPnt(pnt, m_WDir, m_HDir);
                m_Painter.repaint();
                inGear = true;
            }
        } else if (m_CurrentActionMode == 9 || m_CurrentActionMode == 10) {
            if (pointInsideImage(pnt)) {
                // m_Slice fills the axis normal to the view and pnt fills the two in-plane axes:
                // sagittal (slice, x, y), coronal (x, slice, y), axial (x, y, slice).
                if (Constant3D.sagittalModule(m_ModuleKey)) {
                    m_Current3DROI.addSagittalPoint(m_Slice, pnt.x, pnt.y, m_WDir, m_HDir, e.isControlDown());
                } else if (Constant3D.coronalModule(m_ModuleKey)) {
                    m_Current3DROI.addCoronalPoint(pnt.x, m_Slice, pnt.y, m_WDir, m_HDir, e.isControlDown());
                } else {
                    m_Current3DROI.addAxialPoint(pnt.x, pnt.y, m_Slice, m_WDir, m_HDir, e.isControlDown());
                }
                m_ActionController.repaintROI3D(Constant3D.getUIKey(m_ModuleKey));
                inGear = true;
            }
        } else if (m_CurrentActionMode == 20 && m_CurrentFree2DROI != null && m_CurrentFree2DROI.done()
                && m_CurrentFree2DROI.isAttached()) {
            // The condition already requires isAttached, so this keeps the object attached, and
            // the move uses fixed factors 1, 1 instead of the view directions.
            m_CurrentFree2DROI.setAttached(true);
            m_CurrentFree2DROI.move(pnt, 1, 1);
            m_Painter.repaint();
            inGear = true;
        }

        // Runs whether or not the first chain handled the event, so one drag can both take a mode
        // action and move an attached object.
        if (m_CurrentActionMode == 30) {
            rotationTool2D_.handleMouseDragged(e, null);
            m_ActionController.rotationTool2DUpdated();
        } else if (this.isBasicMode(e) || m_CurrentActionMode == 19) {
            if (m_Attached && m_AttachedObject != null) {
                // Airway ROI types 17 and 16 are skipped here and are moved through
                // handleAirwaysDrag instead.
                if (m_AttachedObject.getType() == 17 || m_AttachedObject.getType() == 16) {
                    // Do not process overlaying airway ROIs. Done manually instead in the method handleMouseDrag
                } else {
                    m_Drag = true;
                    if (m_AttachedObject.isROI3D()) {
                        // slice coordinates have to be inverted in direction
                        if (m_WDir < 0) {
                            // Mirrors x when the width axis runs backwards: with size 400, pnt.x
                            // 50 becomes 350.
                            pnt.x = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir)) - pnt.x;
                        }
                        if (m_HDir < 0) {
                            pnt.y = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir)) - pnt.y;
                        }
                        if (Constant3D.sagittalModule(m_ModuleKey)) {
                            ((ROI3D) m_AttachedObject).sagittalMove(pnt);
                        } else if (Constant3D.coronalModule(m_ModuleKey)) {
                            ((ROI3D) m_AttachedObject).coronalMove(pnt);
                        } else {
                            ((ROI3D) m_AttachedObject).axialMove(pnt);
                        }
                        // Types 9, 10 and 16 repaint through the controller for the module's UI
                        // key; other ROI types repaint only this painter.
                        if (m_AttachedObject.getType() == 9
                                || m_AttachedObject.getType() == 10
                                || m_AttachedObject.getType() == 16) {
                            m_ActionController.repaintROI3D(Constant3D.getUIKey(m_ModuleKey));
                        } else {
                            m_Painter.repaint();
                        }
                    } else {
                        // Type 2 moves without the direction signs; all other objects get m_WDir
                        // and m_HDir.
                        if (m_AttachedObject.getType() == 2) {
                            m_AttachedObject.move(pnt);
                            m_Painter.repaint();
                        } else {
                            m_AttachedObject.move(pnt, m_WDir, m_HDir);
                            m_Painter.repaint();
                        }
                    }
                }
            } else {
                // With nothing attached, a left drag first tries the airway spline and otherwise
                // moves the reference slices, and a right drag rotates the cube.
                if (e.isLeftDown()) {
                    // The point is recomputed from the event because pnt may already have been
                    // mirrored in an earlier branch.
                    pnt = e.getPoint();
                    pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
                    pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);

                    // slice coordinates have to be inverted in direction
                    if (m_WDir < 0) {
                        pnt.x = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir)) - pnt.x;
                    }
                    if (m_HDir < 0) {
                        pnt.y = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir)) - pnt.y;
                    }
                    if (!handleAirwaysDrag(pnt, false)) {
                        // changeRefSlices receives the offset-relative screen point, neither
                        // scaled nor mirrored.
                        pnt = e.getPoint();
                        pnt.x -= m_Xoffset;
                        pnt.y -= m_Yoffset;
                        changeRefSlices(pnt);
                    }
                } else if (e.isRightDown()) {
                    handleCubeRotationDrag(e);
                }
            }
            // Any basic-mode or mode-19 drag counts as handled, even if nothing moved.
            inGear = true;
        }
        return inGear;
    }

    /**
     * Maps a point expressed in the unscaled sagittal or coronal slice plane into the 3D screen space of the cross-cube visualization
     * with scaling applied. Note that you can pass null to roi, meaning, that no roi orientation is applied.
     * @param pnt
     *            point in the unscaled sagittal or coronal plane
     * @param center
     *            default center position, usually refers to the middle of the dataset
     * @param defCenterY
     *            default center position, usually refers to the middle of the sagittal dataset origin
     * @param defCenterZ
     *            default center position, usually refers to the middle of the coronal dataset origin
     * @param roi
     *            ROI whose orientation is applied, or null
     * @return point in the screen space of the cross-cube visualization, with scaling applied
     */
    private Point3d mapPointFromSagittalSliceToScreen(Point3d pnt, Vector3d center, double defCenterY, double defCenterZ, ROI3D roi) {
        // The sagittal plane spans y and z, so those become the plane's x and y and the input x is
        // dropped.
        Point3d cand0 = new Point3d(pnt.y, pnt.z, 0);
        Point3d cand2 = getInvertedUnscaledPlanePoint(cand0);
        // Passing a null roi skips the ROI rotation.
        if (roi != null) {
            Matrix3d mtx = roi.getRotationMatrixFromROIToImage();
            mtx.transform(cand2);
        }
        // Removes the panel offsets applied to the scaled image.
        cand2.x -= m_Xoffset;
        cand2.y -= m_Yoffset;
        // Shifts by how far the view center has moved from the default, scaled: center.y 260,
        // default 256 and scale 2 subtract 8.
        cand2.x -= (center.y - defCenterY) * m_ScaleFactor;
        cand2.y -= (center.z - defCenterZ) * m_ScaleFactor;
        return cand2;
    }

    /**
     * Returns true only when a spline point was focused; on false the drag caller moves the
     * reference slices instead, and a true isPressDown picks a new ROI rather than reusing the
     * remembered one.
     */
    private boolean handleAirwaysDrag(Point pnt, boolean isPressDown) {
        if (isPressDown || m_DraggingAirway) {
            // Acts only for a cross-cube orientation whose module key equals "X".
            if (m_Orientation instanceof CrossCubeOrientation && m_ModuleKey.equals("X")) {
                Vector<RegionModel> models = new Vector<>();
                // Collects every region whose ROI type is 17, the airway type.
                HashMap<Integer, RegionModel> rms = m_ActionController.getExplorerAnnotationModel().getAllRegions();
                for (Integer key : rms.keySet()) {
                    RegionModel candidate = rms.get(key);
                    if (candidate.getROI3D().getType() == 17) {
                        models.add(candidate);
                    }
                }
                if (models.size() > 0) {
                    // The offset of the view center from the dataset middle is subtracted from
                    // spline points so they match the click: size Y 512 gives 256, and center.y
                    // 270 gives ydiff 14, so spline y 300 compares as 286.
                    Vector3d center = m_Orientation.getCenter(CrossCubeOrientation.DIR_X);
                    double defCenterY = (double) (m_Orientation.getSize(CrossCubeOrientation.DIR_Y) / 2.0);
                    double defCenterZ = (double) (m_Orientation.getSize(CrossCubeOrientation.DIR_Z) / 2.0);
                    double ydiff = center.y - defCenterY;
                    double zdiff = center.z - defCenterZ;
                    ROI3D roi = null;
                    m_DraggingAirway = false;
                    double d;
                    if (isPressDown) {
                        // Starts above any distance accepted below, so the first ROI within range
                        // always replaces it.
                        double closestDistance = 9999.9;
                        for (RegionModel r : models) {
                            ROI3D candidate = r.getROI3D();
                            // Only ROIs now in view that have a focus index of 0 or more can be
                            // picked.
                            if (isCurrentlyViewingROI(candidate)) {
                                if (candidate.getFocusPositionOnAirwaysSpline() >= 0) {
                                    Point3d p = (Point3d) candidate.getAirwaysHiResCSSpline()[candidate.getFocusPositionOnAirwaysSpline()].clone();
                                    // Zeroing x measures distance only in the Y-Z plane against
                                    // the click (0, pnt.x, pnt.y).
                                    p.x = 0.0;
                                    p.y -= ydiff;
                                    p.z -= zdiff;
                                    d = p.distance(new Point3d(0, pnt.x, pnt.y));
                                    // A pick needs the focus point within 20 units of the click,
                                    // and the nearest such ROI wins.
                                    if (d < 20 && d < closestDistance) {
                                        roi = candidate;
                                        closestDistance = d;
                                    }
                                }
                            }
                        }
                        // A press that misses every airway forgets the remembered ROI and lets the
                        // caller handle the event.
                        if (roi == null) {
                            m_AirwaysROIBeingDragged = null;
                            return false;
                        }
                        m_AirwaysROIBeingDragged = roi;
                    }
                    // On drag events roi is still null here, so the ROI picked at press time is
                    // reused.
                    if (roi == null) {
                        roi = m_AirwaysROIBeingDragged;
                        if (roi == null) {
                            return false;
                        }
                    }
                    int closestI = 0;
                    Point3d v0;
                    Point3d v1;
                    Vector3d vY;
                    double closest = 99999.9;
                    if (roi != null) {
                        // Scans the whole spline for the point nearest the cursor, using the same
                        // Y-Z projection as the pick.
                        for (int i = 0; i < roi.getAirwaysHiResCSSpline().length; i++) {
                            Point3d p = (Point3d) roi.getAirwaysHiResCSSpline()[i].clone();
                            p.x = 0.0;
                            p.y -= ydiff;
                            p.z -= zdiff;
                            d = p.distance(new Point3d(0, pnt.x, pnt.y));
                            if (d < closest) {
                                closest = d;
                                closestI = i;
                            }
                        }
                    }
                    // The focus index is saved before closestI is adjusted for the direction
                    // segment.
                    roi.setFocusPositionOnAirwaysSpline(closestI);
                    // Index 0 is moved to 1 so that a previous point exists for the direction
                    // segment.
                    if (closestI == 0) {
                        closestI += 1;
                    }
                    v0 = roi.getAirwaysHiResCSSpline()[closestI - 1];
                    v1 = roi.getAirwaysHiResCSSpline()[closestI];
                    vY = new Vector3d(v1.x - v0.x, v1.y - v0.y, v1.z - v0.z);
                    int diff = 1;
                    // widen the segment until the spline direction is non-degenerate
                    while (vY.length() < 0.0001) {
                        // When widening reaches the spline start, the segment end moves forward
                        // instead, and the loop stops once it passes the last point.
                        if (closestI - diff == 0) {
                            closestI += 1;
                            if (closestI >= roi.getAirwaysHiResCSSpline().length) {
                                break;
                            }
                        }
                        // Widens backwards, for example from [4]-[5] to [3]-[5], while closestI
                        // stays put.
                        v0 = roi.getAirwaysHiResCSSpline()[closestI - diff - 1];
                        v1 = roi.getAirwaysHiResCSSpline()[closestI];
                        vY = new Vector3d(v1.x - v0.x, v1.y - v0.y, v1.z - v0.z);
                        diff++;
                    }
                    // A unit direction along the spline is passed on as the view orientation.
                    vY.normalize();

                    // The focused point's y and z become plane coordinates without the ydiff/zdiff
                    // correction used for picking.
                    Point3d closestPnt = new Point3d(roi.getAirwaysHiResCSSpline()[closestI].y, roi.getAirwaysHiResCSSpline()[closestI].z, 0);

                    focusOnPointAndOrientation(closestPnt, vY, roi);

                    m_DraggingAirway = true;
                    return true;
                }
                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Completes the action of the current mode; m_Attached and m_Drag are always cleared at the
     * end, whatever branch ran.
     */
    @Override
    public void handleMouseRelease(UserActionAdapter e) {
        m_CurrentMousePos = new Point(e.getPoint().x - BORDER, e.getPoint().y - BORDER);
        if (isRotationMode(e) || isTranslationMode(e)) {
            // Orientation updates happen only in the explored state, and mode 2 additionally calls
            // dataTurned.
            if (this.m_Orientation.inExploredState()) {
                if (m_CurrentActionMode == 2) {
                    this.m_Orientation.dataTurned();
                }
                this.m_Orientation.cubeTurned(true, m_ModuleKey);
            }
            m_Painter.setCursor(DEFAULT_CURSOR);
        } else if (m_CurrentActionMode == 11) // action mode = crop mode
        {
            // A right release ends crop mode and sets m_PopUp after reporting the crop change.
            if (e.isRightDown()) {
                m_ActionController.cropAreaChanged(true);
                m_ActionController.setCropMode(false);
                m_PopUp = true;
            }
            if (e.isLeftDown()) {
                m_LastCropMousePoint = null;
                RxVector3 baseX = new RxVector3(m_Orientation.getBaseVec(CubeOrientation.DIR_X));
                RxVector3 baseY = new RxVector3(m_Orientation.getBaseVec(CubeOrientation.DIR_Y));
                RxVector3 baseZ = new RxVector3(m_Orientation.getBaseVec(CubeOrientation.DIR_Z));
                // The crop change is reported only when the base vectors are exactly the identity,
                // that is, the cube has not been rotated; any rounding difference skips it.
                if (baseX.x == 1.0 && baseX.y == 0.0 && baseX.z == 0.0 && baseY.x == 0.0 && baseY.y == 1.0 && baseY.z == 0.0
                        && baseZ.x == 0.0 && baseZ.y == 0.0 && baseZ.z == 1.0) {
                    m_ActionController.cropAreaChanged(true);
                }
            }
        } else if (this.m_CurrentActionMode == 31 && (p1Selected_ || p2Selected_ || p3Selected_ || p4Selected_)) {
            // After the volume update, the handles and anchor_ are reset, so later crop drags do
            // nothing until a new anchor is set.
            m_ActionController.updateSegmentationVolume(-1);
            p1Selected_ = false;
            p2Selected_ = false;
            p3Selected_ = false;
            p4Selected_ = false;
            anchor_.x = -1;
            anchor_.y = -1;
        } else if (m_CurrentActionMode == 3) {
            if (m_CurrentAngle != null) {
                // An angle is stored only once it is complete, and measuring then stops.
                if (m_CurrentAngle.done()) {
                    m_ActionController.storeAngle(Constant3D.getUIKey(m_ModuleKey));
                    m_MeasuringOn = false;
                }
            }
        } else if (m_CurrentActionMode == 4 && !m_PolyLength) {
            // With two control points and a manually placed label not yet in placement mode, the
            // release enters placement mode; the next release stores the length.
            if (m_CurrentLength != null && m_CurrentLength.getCtrlCnt() == 2) {
                if (m_CurrentLength.labelIsSetManually() && !m_CurrentLength.isLabelPlacementMode()) {
                    m_CurrentLength.setLabelPlacementMode(true);
                } else {
                    m_ActionController.storeLength(Constant3D.getUIKey(m_ModuleKey));
                    m_MeasuringOn = false;
                }
            }
        } else if (m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {
            if (m_Current2DROI != null) {
                if (m_Current2DROI.done()) {
                    // Statistics are computed before storing, and mode 7 passes true to storeROI.
                    calculate2DHUStatistics(m_Current2DROI);
                    m_ActionController.storeROI(m_ModuleKey, m_CurrentActionMode == 7);
                    m_MeasuringOn = false;
                }
            }
        } else if (m_CurrentActionMode == 9 || m_CurrentActionMode == 10) {
            if (m_Current3DROI != null) {
                if (m_Current3DROI.done()) {
                    // A wait cursor is shown while 3D statistics run; the ROI is then stored and
                    // cleared so that the next drag starts a new one.
                    m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    calculate3DHUStatistics(m_Current3DROI);
                    m_Painter.setCursor(Cursor.getDefaultCursor());
                    m_ActionController.store3DROI((m_CurrentActionMode == 9), m_ModuleKey);
                    m_Current3DROI = null;
                    m_MeasuringOn = false;
                }
            }
        } else if (m_CurrentActionMode == 20)
        {
            if (m_CurrentFree2DROI != null) {
                // Movement is committed only for a finished ROI that actually moved, and the ROI
                // is then detached.
                if (m_CurrentFree2DROI.done() && m_CurrentFree2DROI.moved()) {
                    m_CurrentFree2DROI.updateMovement();
                    m_CurrentFree2DROI.setAttached(false);
                    m_Painter.repaint();
                }
            }
        } else if (this.m_CurrentActionMode == 22) {
            try {
                Point3d voxelPoint = this.mapPointFromScreenToVoxel(e.getPoint());
                double radius = m_ActionController.getJawSegmentationLimitingRadius(m_ScaleFactor) / m_ScaleFactor;

                // On release the module key argument is null, whereas the drag passes m_ModuleKey.
                m_ActionController.drawJawSegmentationLimitingSphere(voxelPoint, radius, e.isRightDown(), null);
            } catch (Exception e1) {
                RxLogWriter.LOG.error(e1);
            }
        } else if (isToothSegmentationMode(e)) {
            // Propagate the response action only when the mouse button is released.
            m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation().stopSegmentation();
            // Event 22 is fired only after segmentation has been stopped.
            m_ActionController.getLevelSetSegmentationController().fireModelChangeEvent(22,
                    m_ModuleKey);
        } else if (this.isBasicMode(e) || m_CurrentActionMode == 19) {
            if (m_Attached) {
                if (m_AttachedObject != null) {
                    // Moved objects are committed and deactivated, except types 11 and 12, which
                    // stay activated.
                    if (m_AttachedObject.moved()) {
                        handleMouseReleaseAttachedMovement();
                        int type = m_AttachedObject.getType();
                        if (type != 11 && type != 12) {
                            m_AttachedObject.setActivated(false);
                        }
                    }
                }
                // The attached object is detached whether or not it moved.
                m_AttachedObject.setAttached(false);
                m_Painter.setCursor(DEFAULT_CURSOR);
                m_Painter.repaint();
            } else {
                if (this.m_Orientation.inExploredState()) {
                    this.m_Orientation.cubeTurned(true, m_ModuleKey);
                }
                // Mode 24 uses emptyCursor and every other mode uses the default cursor.
                m_Painter.setCursor(m_CurrentActionMode == 24 ? emptyCursor : DEFAULT_CURSOR);
            }
        }
        m_Attached = false;
        m_Drag = false;
    }

    /**
     * Sets crop area of the segmentation according to the move done with the mouse.
     * @param e mouse event causing the method
     */
    public void handleSegmentationCropDrag(UserActionAdapter e) {
        // Without an anchor the drag is ignored.
        if (anchor_.x == -1 || anchor_.y == -1) {
            return;
        }
        int x = e.getX();
        int y = e.getY();
        // Deltas are raw screen pixels, not divided by the scale factor.
        double dxOnScreen = x - anchor_.x;
        double dyOnScreen = y - anchor_.y;
        double dMinX = 0.0, dMinY = 0.0, dMinZ = 0.0;
        double dMaxX = 0.0, dMaxY = 0.0, dMaxZ = 0.0;
        // First set usual coordinates according to screen coords.
        if (Constant3D.sagittalModule(m_ModuleKey)) {
            // p1 moves min/min, p2 min/max, p3 max/min and p4 max/max; horizontal maps to Y and
            // vertical to Z in sagittal, X and Z in coronal, X and Y in axial. For example, axial
            // p3 with anchor (100,100) and mouse (105,97) gives dMaxX 5 and dMinY -3.
            if (p1Selected_) {
                dMinY = dxOnScreen;
                dMinZ = dyOnScreen;
            }
            if (p2Selected_) {
                dMinY = dxOnScreen;
                dMaxZ = dyOnScreen;
            }
            if (p3Selected_) {
                dMaxY = dxOnScreen;
                dMinZ = dyOnScreen;
            }
            if (p4Selected_) {
                dMaxY = dxOnScreen;
                dMaxZ = dyOnScreen;
            }
        } else if (Constant3D.coronalModule(m_ModuleKey)) {
            if (p1Selected_) {
                dMinX = dxOnScreen;
                dMinZ = dyOnScreen;
            }
            if (p2Selected_) {
                dMinX = dxOnScreen;
                dMaxZ = dyOnScreen;
            }
            if (p3Selected_) {
                dMaxX = dxOnScreen;
                dMinZ = dyOnScreen;
            }
            if (p4Selected_) {
                dMaxX = dxOnScreen;
                dMaxZ = dyOnScreen;
            }
        } else if (Constant3D.axialModule(m_ModuleKey)) {
            if (p1Selected_) {
                dMinX = dxOnScreen;
                dMinY = dyOnScreen;
            }
            if (p2Selected_) {
                dMinX = dxOnScreen;
                dMaxY = dyOnScreen;
            }
            if (p3Selected_) {
                dMaxX = dxOnScreen;
                dMinY = dyOnScreen;
            }
            if (p4Selected_) {
                dMaxX = dxOnScreen;
                dMaxY = dyOnScreen;
            }
        }
        // Moving the anchor to the current point makes each call send only the change since the
        // previous event.
        anchor_.x = e.getX();
        anchor_.y = e.getY();
        // All six deltas are sent, and bounds not touched by the selected handle stay 0.
        m_ActionController.updateSegmentationCrop(dMinX, dMinY, dMinZ, dMaxX, dMaxY, dMaxZ);
    }

	@Override
	protected void handleMouseClick(UserActionAdapter e) {
		// mode 27: a left click picks a point in ceph mode
		if (m_CurrentActionMode == 27 && e.isLeftDown()) {
			onPointPickedInCephMode(e.getPoint());
		}
	}

	/**
	 * Maps a panel point on the current slice m_Slice to voxel coordinates through the shared
	 * helper, using this panel's module key and orientation.
	 */
	protected Point3d convertTo3D(Point pnt) {
		Point3d voxelPoint = CoordinateSystemHelpers
				.convertSlicePlanePointTo3DImageCoordinates(new Point2d(pnt.x,
						pnt.y), m_Slice, m_ModuleKey, m_Orientation);
		return voxelPoint;
	}

	/**
	 * Rotates the cube about this panel's axis by the angular step between the previous and
	 * current pointer, as measured by getAngle, then stores the current point for the next event.
	 * Example of the wrap below: a0 = 3.0 and a1 = -3.0 give da = -6.0, which is below -PI, so da
	 * becomes 2PI - 6.0 ≈ 0.28, a small turn instead of almost a full one.
	 */
	public void handleCubeRotationDrag(UserActionAdapter e) {
		double a0 = getAngle(m_LastMousePoint);
		double a1 = getAngle(e.getPoint());
		double da = a1 - a0;
		// normalize the angle difference into [-PI, PI]
		while (da > Math.PI * 2) {
			da = da - Math.PI * 2;
		}
		while (da < -Math.PI * 2) {
			da = da + Math.PI * 2;
		}
		if (da > Math.PI)
			da = -Math.PI * 2 + da;
		if (da < -Math.PI)
			da = Math.PI * 2 + da;
		// Every axis except Y receives the negated step.
		if (m_Dir != CubeOrientation.DIR_Y) {
				m_Orientation.rotate(m_Dir, -da, true);
		} else {
				m_Orientation.rotate(m_Dir, da, true);
		}
		m_Orientation.cubeTurned(true, m_ModuleKey);
		// Only action mode 2 also marks the cube as explored.
		if (m_CurrentActionMode == 2) {
			m_Orientation.cubeExplored(true);	
		}
		m_LastMousePoint = e.getPoint();
	}

	/**
	 * Turns a drag into crop-box updates on m_ActionController, either moving the box or sizing it
	 * from the press point; cropAreaChanged fires only when the clamped pointer differs from that
	 * point.
	 */
	public void handleCropDrag(UserActionAdapter e) {
		// Without a recorded press point, the anchor is rebuilt from m_CropResizeX/Y less BORDER,
		// so sizing continues from that corner.
		if (m_FirstMousePoint == null) {
			RxLogWriter.LOG.debug("SlicePanel:handleCropDrag:m_FirstMousePoint == null");
			m_FirstMousePoint = new Point2D.Double();
			m_FirstMousePoint.x = m_CropResizeX - SlicePanel.BORDER;
			m_FirstMousePoint.y = m_CropResizeY - SlicePanel.BORDER;
		}
		int px = e.getPoint().x;
		int py = e.getPoint().y;
		// Clamps the pointer to the drawn image: with width 200, scale 2 and m_Xoffset 10, px
		// stays within 10..409.
		if (px < m_Xoffset)
			px = m_Xoffset;
		if (py < m_Yoffset)
			py = m_Yoffset;
		if (px >= m_Image.getWidth() * m_ScaleFactor + m_Xoffset)
			px = (int) (m_Image.getWidth() * m_ScaleFactor + m_Xoffset) - 1;
		if (py >= m_Image.getHeight() * m_ScaleFactor + m_Yoffset)
			py = (int) (m_Image.getHeight() * m_ScaleFactor + m_Yoffset) - 1;
		// Size in screen pixels measured from the anchor; if both are zero, no update is sent.
		double cropDx = px - BORDER - m_FirstMousePoint.x;
		double cropDy = py - BORDER - m_FirstMousePoint.y;
		if (cropDx != 0 || cropDy != 0) {
			double xoff = m_Orientation.getCropOffsetX(m_Dir);
			double yoff = m_Orientation.getCropOffsetY(m_Dir);
			if (m_CropDrag) {
				// The first move event has no previous point, so its step is zero.
				if (m_LastCropMousePoint == null)
					m_LastCropMousePoint = new Point(e.getPoint());
				int dragDx = e.getX() - m_LastCropMousePoint.x;
				int dragDy = e.getY() - m_LastCropMousePoint.y;
				m_LastCropMousePoint = new Point(e.getPoint());

				Point2d sco = m_ActionController.getScreenCropOrigin(m_Dir);
				double screencroporiginx = sco.x;
				double screencroporiginy = sco.y;
				// The controller's screen origin is turned back into panel coordinates and shifted
				// by the step, then converted to data units; for example, screen x 110 with offset
				// 10, zoom 1 and scale 2 gives 50 minus xoff.
				screencroporiginx += m_Xoffset;
				screencroporiginx -= SlicePanel.BORDER;
				screencroporiginx += dragDx;
				screencroporiginy += m_Yoffset;
				screencroporiginy -= SlicePanel.BORDER;
				screencroporiginy += dragDy;
				m_InitCropX = (((screencroporiginx - m_Xoffset) * m_ZoomFactor) / m_ScaleFactor)
						- xoff;
				m_InitCropY = (((screencroporiginy - m_Yoffset) * m_ZoomFactor) / m_ScaleFactor)
						- yoff;
				m_InitCropScreenX = screencroporiginx + SlicePanel.BORDER
						- m_Xoffset;
				m_InitCropScreenY = screencroporiginy + SlicePanel.BORDER
						- m_Yoffset;

				// In this branch only setCropInit reaches the controller; the size computed here
				// stays in the fields.
				Point2d scdims = m_ActionController
						.getScreenCropDimensions(m_Dir);
				double screencropwidth = scdims.x;
				double screencropheight = scdims.y;
				screencropwidth -= SlicePanel.BORDER;
				screencropheight -= SlicePanel.BORDER;
				screencropwidth += dragDx;
				screencropheight += dragDy;
				m_CropX = (screencropwidth * m_ZoomFactor) / m_ScaleFactor;
				m_CropY = (screencropheight * m_ZoomFactor) / m_ScaleFactor;
				m_CropScreenX = (screencropwidth + SlicePanel.BORDER);
				m_CropScreenY = (screencropheight + SlicePanel.BORDER);
				m_ActionController.setCropInit(m_Dir, m_InitCropX, m_InitCropY,
						m_InitCropScreenX, m_InitCropScreenY, m_ZoomFactor
								/ m_ScaleFactor);
			} else {
				// Sizing from the press point: the origin is the press point and the size is the
				// pointer distance times zoom over scale; both size and origin are sent.
				m_InitCropX = (((m_FirstMousePoint.x - m_Xoffset) * m_ZoomFactor) / m_ScaleFactor)
						- xoff;
				m_InitCropY = (((m_FirstMousePoint.y - m_Yoffset) * m_ZoomFactor) / m_ScaleFactor)
						- yoff;
				m_InitCropScreenX = m_FirstMousePoint.x + SlicePanel.BORDER
						- m_Xoffset;
				m_InitCropScreenY = m_FirstMousePoint.y + SlicePanel.BORDER
						- m_Yoffset;
				m_CropX = (cropDx * m_ZoomFactor) / m_ScaleFactor;
				m_CropY = (cropDy * m_ZoomFactor) / m_ScaleFactor;
				m_CropScreenX = cropDx + SlicePanel.BORDER;
				m_CropScreenY = cropDy + SlicePanel.BORDER;
				m_ActionController.setCropDx(m_Dir, m_CropX, m_CropY,
						m_CropScreenX, m_CropScreenY);
				m_ActionController.setCropInit(m_Dir, m_InitCropX, m_InitCropY,
						m_InitCropScreenX, m_InitCropScreenY, m_ZoomFactor
								/ m_ScaleFactor);
			}
			m_ActionController.cropAreaChanged(false);
		}

	}

	/**
	 * Shows the tool popup only for panels that are not a SurgerySlicePanel, only when nothing is
	 * attached and only when m_AllowToolPop is set. The event point is converted from m_Painter's
	 * coordinates to screen coordinates before it goes to the cube container.
	 */
	@Override
	public void handlePopUp(MouseEvent me) {
		if (this instanceof SurgerySlicePanel) {
	
		} else {
			if (!m_Attached) {
				if (m_AllowToolPop) {
					Point p = me.getPoint();
					SwingUtilities.convertPointToScreen(p, m_Painter);
					m_CubeContainer.showPopup(p, this);
				}
			}
		}
	}

	/**
	 * Highlights this panel's index, m_Position plus m_Focus, in the controller; exiting resets it
	 * to -1 and repaints.
	 */
	@Override
	public void handleMouseEntering() {
		m_MouseOn = true;
		m_ActionController.setHighlightedIndex(m_Position + m_Focus,
				m_ModuleKey);
		
	}

	@Override
	public void handleMouseExiting() {
		m_MouseOn = false;
		m_ActionController.setHighlightedIndex(-1, m_ModuleKey);

		m_Painter.repaint();
	}

	/**
	 * Handles a press outside any modal tool and returns true when the press was consumed. A right
	 * press while an airways tool exists counts as consumed even if nothing else happens.
	 */
	@Override
	public boolean handleModelessPress(UserActionAdapter e) {
		boolean inGear = false;
		if ((m_AirwaysTool != null) && e.isRightDown()) {
			inGear = true;
		}
		if (isBasicMode(e)) {
			Point pnt = e.getPoint();
			pnt.x -= m_Xoffset;
			pnt.y -= m_Yoffset;
			// On a double click on an attached object, types 5 and 6 detach and open a dialog when
			// the point hits them. Types 11 and 12 switch on region growing without a hit test.
			if (m_AttachedObject != null && e.getClickCount() > 1) {
				int type = m_AttachedObject.getType();
				if ((type == 6 || type == 5)
						&& m_AttachedObject.contains(pnt, m_ScaleFactor, 0)) {
					m_AttachedObject.setAttached(false);
					m_Painter.repaint();
					openDialog();
					inGear = true;
				} else if (type == 11 || type == 12) {
					m_ActionController.setRegionGrowMode(true);
					inGear = true;
				}
			}
			// Ctrl on an activated attached object copies its value text to the system clipboard
			// and skips all other handling.
			if (e.isControlDown() && (m_AttachedObject != null)
					&& (m_AttachedObject.activated())) {
				String myString = m_AttachedObject.getValue();
				StringSelection stringSelection = new StringSelection(myString);
				Clipboard clpbrd = Toolkit.getDefaultToolkit()
						.getSystemClipboard();
				clpbrd.setContents(stringSelection, null);
				inGear = true;
			} else {
				pnt = e.getPoint();
				// Image pixel coordinates: the offsets are removed and the result is divided by
				// the scale, then mirrored when the axis runs backwards; for example, a size of
				// 512 turns x 100 into 412.
				pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
				pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
				if (m_WDir < 0)
					pnt.x = m_Orientation.getSize(m_Orientation
							.getWidthDir(m_Dir))
							- pnt.x;

				if (m_HDir < 0)
					pnt.y = m_Orientation.getSize(m_Orientation
							.getHeightDir(m_Dir))
							- pnt.y;
				// The airways drag gets the first chance; only if it returns false does the press
				// activate objects, using unscaled panel coordinates rebuilt from the event.
				if (handleAirwaysDrag(pnt, true) == false) {
					pnt = e.getPoint();
					pnt.x -= m_Xoffset;
					pnt.y -= m_Yoffset;
					activateObject(pnt, e.isShiftDown(), e.isRightDown());
					if (m_Attached) {
						m_Painter.setCursor(crossHairCursor);
						inGear = true;
					} else if (e.isLeftDown()) {
						changeRefSlices(pnt);
						inGear = true;
					} else if (e.isRightDown() && rotateCursor != null) {
						m_Painter.setCursor(rotateCursor);
					}
				} 
			}
		}
		return inGear;
	}

	/**
	 * Moves all three reference slices to a volume point. The point is shifted by how far the
	 * DIR_X view's center lies from the volume's middle: center.y against Y for x, center.z
	 * against Z for y and center.x against X for z. For example, a Y size of 400 and center.y 220
	 * subtract 20 from x. The passed point itself is modified.
	 */
	public void focusOnPoint(Point3d pnt) {
		Vector3d center = m_Orientation
				.getCenter(CrossCubeOrientation.DIR_X);
		Point3d pnt2 = pnt;
		double defCenterY = m_Orientation.getSize(CrossCubeOrientation.DIR_Y) / 2.0;
		double defCenterZ = m_Orientation.getSize(CrossCubeOrientation.DIR_Z) / 2.0;
		pnt2.x -= center.y - defCenterY;
		pnt2.y -= center.z - defCenterZ;
		double defCenterX = m_Orientation.getSize(CrossCubeOrientation.DIR_X) / 2.0;
		pnt2.z -= center.x - defCenterX;

		Point3d p1 = new Point3d(calcRefSlices(new Point3d(pnt2.x, pnt2.y,
				pnt2.z)));
		boolean changeOn = false;
		// When cross-rotated, coronal takes y, axial takes z and sagittal takes x; otherwise
		// coronal takes x, axial y and sagittal z.
		if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
			m_ActionController.sliceChange(Constant3D
					.getCoronalOfThisModule(m_ModuleKey), p1.y, changeOn);
			m_ActionController.sliceChange(Constant3D
					.getAxialOfThisModule(m_ModuleKey), p1.z, changeOn);
			m_ActionController.sliceChange(Constant3D
					.getSagittalOfThisModule(m_ModuleKey), p1.x, changeOn);
		} else {
			m_ActionController.sliceChange(Constant3D
					.getCoronalOfThisModule(m_ModuleKey), p1.x, changeOn);
			m_ActionController.sliceChange(Constant3D
					.getAxialOfThisModule(m_ModuleKey), p1.y, changeOn);
			m_ActionController.sliceChange(Constant3D
					.getSagittalOfThisModule(m_ModuleKey), p1.z, changeOn);
		}
		m_JawSegmentationLimitingImage = null;
		m_UpperJawSegmentationImage = null;
		m_LowerJawSegmentationImage = null;
		
	}

	/**
	 * When the cross is rotated, reorders the point for getUncrossRotatedPnt according to this
	 * panel's axis: (z, x, y) for DIR_X, (x, z, y) for DIR_Y and unchanged for DIR_Z. Otherwise,
	 * or for any other axis, the same object p is returned.
	 */
	private Point3d calcRefSlices(Point3d p) {
		if (m_Dir == CubeOrientation.DIR_X) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				Point3d crossRotatedPnt = new Point3d(p.z, p.x, p.y);
				crossRotatedPnt = ((CrossCubeOrientation) m_Orientation)
						.getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
				return crossRotatedPnt;
			} else
				return p;
		} else if (m_Dir == CubeOrientation.DIR_Y) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				Point3d crossRotatedPnt = new Point3d(p.x, p.z, p.y);
				crossRotatedPnt = ((CrossCubeOrientation) m_Orientation)
						.getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
				return crossRotatedPnt;
			} else
				return p;
		} else if (m_Dir == CubeOrientation.DIR_Z) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				Point3d crossRotatedPnt = new Point3d(p.x, p.y, p.z);
				crossRotatedPnt = ((CrossCubeOrientation) m_Orientation)
						.getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
				return crossRotatedPnt;
			} else
				return p;
		} else
			return p;
	}

	/**
	 * Turns the cube about X so its cross Y direction takes vY's angle, then moves the other two
	 * slices to pnt. Each angle is the atan of a component ratio, with a fixed angle when the
	 * denominator is within 0.00001 of zero. For example, baseY (0, -1, 1) gives PI/4, and vY (0,
	 * 1, 1) also gives PI/4, so no rotation happens. pnt is changed in place, and only its x and y
	 * are center-corrected.
	 */
	public void focusOnPointAndOrientation(Point3d pnt, Vector3d vY, ROI3D roi) {
		Vector3d baseY = m_Orientation.getOrientation(m_ModuleKey).m_BaseY;
		if (m_Orientation instanceof CrossCubeOrientation) {
			baseY = ((CrossCubeOrientation) m_Orientation).getOrientation(
					CrossCubeOrientation.DIR_X).getCrossY();
		}
		double angleNow = 0;
		if (Math.abs(baseY.y) > 0.00001) {
			angleNow = Math.atan(baseY.z / (-baseY.y));
		} else {
			if (baseY.z > 0) {
				angleNow = 0.0;
			} else {
				angleNow = Math.PI / 2.0;
			}
		}
		double angle = 0;
		if (Math.abs(vY.z) > 0.00001) {
			angle = Math.atan(vY.y / (vY.z));
		} else {
			if (vY.y > 0) {
				angle = 0.0;
			} else {
				angle = Math.PI / 2.0;
			}
		}
		m_Orientation.rotate(CubeOrientation.DIR_X, angle - angleNow, true);
		// The center is read after rotate, so the correction uses the new orientation.
		Vector3d center = m_Orientation.getCenter(CrossCubeOrientation.DIR_X);
		double defCenterY = m_Orientation.getSize(CrossCubeOrientation.DIR_Y) / 2.0;
		double defCenterZ = m_Orientation.getSize(CrossCubeOrientation.DIR_Z) / 2.0;
		Point3d pnt2 = pnt;
		pnt2.x -= center.y - defCenterY;
		pnt2.y -= center.z - defCenterZ;
		Point3d p1 = new Point3d(calcRefSlicesSmooth(new Point3d(pnt2.x,
				pnt2.y, pnt2.z)));
		changeRefSlicesRawSmooth(p1);
	}

	/**
	 * Works like calcRefSlices, but the coordinate along this panel's own axis is replaced by the
	 * current slice m_Slice; for example, DIR_X builds (m_Slice, p.x, p.y) and ignores p.z.
	 */
	private Point3d calcRefSlicesSmooth(Point3d p) {
		if (m_Dir == CubeOrientation.DIR_X) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				Point3d crossRotatedPnt = new Point3d(m_Slice, p.x, p.y);
				crossRotatedPnt = ((CrossCubeOrientation) m_Orientation)
						.getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
				return crossRotatedPnt;
			} else
				return p;
		} else if (m_Dir == CubeOrientation.DIR_Y) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				Point3d crossRotatedPnt = new Point3d(p.x, m_Slice, p.y);
				crossRotatedPnt = ((CrossCubeOrientation) m_Orientation)
						.getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
				return crossRotatedPnt;
			} else
				return p;
		} else if (m_Dir == CubeOrientation.DIR_Z) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				Point3d crossRotatedPnt = new Point3d(p.x, p.y, m_Slice);
				crossRotatedPnt = ((CrossCubeOrientation) m_Orientation)
						.getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
				return crossRotatedPnt;
			} else
				return p;
		} else
			return p;
	}

	/**
	 * Sends fractional positions, without rounding, for the two planes that cross this panel:
	 * coronal and axial for DIR_X, sagittal and axial for DIR_Y, sagittal and coronal for DIR_Z.
	 * When the cross is rotated, DIR_X reads y and z and DIR_Y reads x and z.
	 */
	private void changeRefSlicesRawSmooth(Point3d p) {
		boolean changeOn = false;
		if (m_Dir == CubeOrientation.DIR_X) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				m_ActionController.sliceChange(Constant3D
						.getCoronalOfThisModule(m_ModuleKey), p.y, changeOn);
				m_ActionController.sliceChange(Constant3D
						.getAxialOfThisModule(m_ModuleKey), p.z, changeOn);
			} else {
				m_ActionController.sliceChange(Constant3D
						.getCoronalOfThisModule(m_ModuleKey), p.x, changeOn);
				m_ActionController.sliceChange(Constant3D
						.getAxialOfThisModule(m_ModuleKey), p.y, changeOn);
			}
		} else if (m_Dir == CubeOrientation.DIR_Y) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				m_ActionController.sliceChange(Constant3D
						.getSagittalOfThisModule(m_ModuleKey), p.x, changeOn);
				m_ActionController.sliceChange(Constant3D
						.getAxialOfThisModule(m_ModuleKey), p.z, changeOn);
			} else {
				m_ActionController.sliceChange(Constant3D
						.getSagittalOfThisModule(m_ModuleKey), p.x, changeOn);
				m_ActionController.sliceChange(Constant3D
						.getAxialOfThisModule(m_ModuleKey), p.y, changeOn);
			}
		} else if (m_Dir == CubeOrientation.DIR_Z) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				m_ActionController.sliceChange(Constant3D
						.getSagittalOfThisModule(m_ModuleKey), p.x, changeOn);
				m_ActionController.sliceChange(Constant3D
						.getCoronalOfThisModule(m_ModuleKey), p.y, changeOn);
			} else {
				m_ActionController.sliceChange(Constant3D
						.getSagittalOfThisModule(m_ModuleKey), p.x, changeOn);
				m_ActionController.sliceChange(Constant3D
						.getCoronalOfThisModule(m_ModuleKey), p.y, changeOn);
			}
		}
	}

	/**
	 * Integer version that works from a panel point. When cross-rotated, it builds the 3D point
	 * with m_Slice on this panel's axis, un-rotates it, and rounds by adding 0.5 before
	 * truncating, so 12.6 becomes 13 and 12.4 becomes 12 for non-negative values. Without cross
	 * rotation, the panel coordinates go straight through.
	 */
	private void changeRefSlicesRaw(Point p) {
		boolean changeOn = false;
		if (m_Dir == CubeOrientation.DIR_X) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				Point3d crossRotatedPnt = new Point3d(m_Slice, p.x, p.y);
				crossRotatedPnt = ((CrossCubeOrientation) m_Orientation)
						.getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
				m_ActionController.sliceChange(Constant3D
						.getCoronalOfThisModule(m_ModuleKey),
						(int) (crossRotatedPnt.y + 0.5), changeOn);
				m_ActionController.sliceChange(Constant3D
						.getAxialOfThisModule(m_ModuleKey),
						(int) (crossRotatedPnt.z + 0.5), changeOn);
			} else {
				m_ActionController.sliceChange(Constant3D
						.getCoronalOfThisModule(m_ModuleKey), p.x, changeOn);
				m_ActionController.sliceChange(Constant3D
						.getAxialOfThisModule(m_ModuleKey), p.y, changeOn);
			}
		} else if (m_Dir == CubeOrientation.DIR_Y) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				Point3d crossRotatedPnt = new Point3d(p.x, m_Slice, p.y);
				crossRotatedPnt = ((CrossCubeOrientation) m_Orientation)
						.getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
				m_ActionController.sliceChange(Constant3D
						.getSagittalOfThisModule(m_ModuleKey),
						(int) (crossRotatedPnt.x + 0.5), changeOn);
				m_ActionController.sliceChange(Constant3D
						.getAxialOfThisModule(m_ModuleKey),
						(int) (crossRotatedPnt.z + 0.5), changeOn);
			} else {
				m_ActionController.sliceChange(Constant3D
						.getSagittalOfThisModule(m_ModuleKey), p.x, changeOn);
				m_ActionController.sliceChange(Constant3D
						.getAxialOfThisModule(m_ModuleKey), p.y, changeOn);
			}
		} else if (m_Dir == CubeOrientation.DIR_Z) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				Point3d crossRotatedPnt = new Point3d(p.x, p.y, m_Slice);
				crossRotatedPnt = ((CrossCubeOrientation) m_Orientation)
						.getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
				m_ActionController.sliceChange(Constant3D
						.getSagittalOfThisModule(m_ModuleKey),
						(int) (crossRotatedPnt.x + 0.5), changeOn);
				m_ActionController.sliceChange(Constant3D
						.getCoronalOfThisModule(m_ModuleKey),
						(int) (crossRotatedPnt.y + 0.5), changeOn);
			} else {
				m_ActionController.sliceChange(Constant3D
						.getSagittalOfThisModule(m_ModuleKey), p.x, changeOn);
				m_ActionController.sliceChange(Constant3D
						.getCoronalOfThisModule(m_ModuleKey), p.y, changeOn);
			}
		}
	}

    /**
     * Undoes the flips in scaled screen space before dividing by the scale. For example, with
     * scale 2, width 256 and m_WDir < 0, x = 100 becomes 512 - 100 = 412, then 206.
     */
    private void changeRefSlices(Point pnt) {
        Point p = new Point(pnt.x, pnt.y);
        if (m_WDir < 0) {
            p.x = (int) (m_Width * m_ScaleFactor) - pnt.x;
        }

        if (m_HDir < 0) {
            p.y = (int) (m_Height * m_ScaleFactor) - pnt.y;
        }

        p.x = (int) (p.x / m_ScaleFactor);
        p.y = (int) (p.y / m_ScaleFactor);
        changeRefSlicesRaw(p);
    }

    /**
     * Runs on every mouse move: it updates hover state for the current mode, then the cursor voxel
     * and HU, and repaints only when no button is held.
     */
    @Override
    public void handleMouseMove(UserActionAdapter e) {
        super.handleMouseMove(e);

        Point pnt = e.getPoint();
        m_CurrentMousePos = new Point(pnt.x - BORDER, pnt.y - BORDER);
        // Cleared on every move, so drag or resize state from an earlier hover never outlives
        // leaving the rectangle or its handles.
        m_CropResize = false;
        m_CropDrag = false;

        if (m_CurrentActionMode == 11) {
            m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            // px, py is the top-left of the 5x5 handle squares that paintOverlay draws at an
            // offset of -2; each corner hit box spans plus or minus 5 around that point.
            double px = m_CropOriginX + m_Xoffset - 2, py = m_CropOriginY + m_Yoffset - 2;

            // Interior test: the cursor must be more than 5 px inside every edge. For px = 10 and
            // width 100, x must lie between 15 and 104. The early return skips the corner checks.
            if (pnt.x > px + 5 && pnt.y > py + 5
                    && pnt.x < px + m_CropW - 1 - 5
                    && pnt.y < py + m_CropH - 1 - 5) {
                m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                m_CropDrag = true;
                m_CropResizeX = pnt.x;
                m_CropResizeY = pnt.y;
                return;
            }

            // Check top-left
            if (pnt.x >= px - 5 && pnt.x <= px + 5 && pnt.y >= py - 5 && pnt.y <= py + 5) {
                m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                m_CropResize = true;
                m_CropResizeX = m_CropOriginX + m_Xoffset + m_CropW - 1;
                m_CropResizeY = m_CropOriginY + m_Yoffset + m_CropH - 1;
            }

            // Check bottom-right
            px = m_CropOriginX + m_Xoffset - 2 + m_CropW - 1;
            py = m_CropOriginY + m_Yoffset - 2 + m_CropH - 1;

            if (pnt.x >= px - 5 && pnt.x <= px + 5 && pnt.y >= py - 5 && pnt.y <= py + 5) {
                m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                m_CropResize = true;
                m_CropResizeX = m_CropOriginX + m_Xoffset;
                m_CropResizeY = m_CropOriginY + m_Yoffset;
            }

            // Check bottom-left
            px = m_CropOriginX + m_Xoffset - 2;
            py = m_CropOriginY + m_Yoffset - 2 + m_CropH - 1;

            if (pnt.x >= px - 5 && pnt.x <= px + 5
                    && pnt.y >= py - 5 && pnt.y <= py + 5) {
                m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
                m_CropResize = true;
                m_CropResizeX = m_CropOriginX + m_Xoffset + m_CropW - 1;
                m_CropResizeY = m_CropOriginY + m_Yoffset;
            }

            // Check top-right
            px = m_CropOriginX + m_Xoffset - 2 + m_CropW - 1;
            py = m_CropOriginY + m_Yoffset - 2;

            if (pnt.x >= px - 5 && pnt.x <= px + 5
                    && pnt.y >= py - 5 && pnt.y <= py + 5) {
                m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                m_CropResize = true;
                m_CropResizeX = m_CropOriginX + m_Xoffset;
                m_CropResizeY = m_CropOriginY + m_Yoffset + m_CropH - 1;
            }
        } else if (m_CurrentActionMode == 31) {
            // Corner picking needs all four segmentation corners.
            if (segmentationP1_ == null
                    || segmentationP2_ == null
                    || segmentationP3_ == null
                    || segmentationP4_ == null) {
                return;
            }
            Point3d p1 = new Point3d();
            Point3d p2 = new Point3d();
            Point3d p3 = new Point3d();
            Point3d p4 = new Point3d();

            // Corners are projected to the slice and scaled to screen pixels. If a projection
            // throws, the trace is printed and the remaining points stay at (0,0,0).
            try {
                p1 = projectVoxelPointToScreen(segmentationP1_);
                p2 = projectVoxelPointToScreen(segmentationP2_);
                p3 = projectVoxelPointToScreen(segmentationP3_);
                p4 = projectVoxelPointToScreen(segmentationP4_);
                p1.scale(m_ScaleFactor);
                p2.scale(m_ScaleFactor);
                p3.scale(m_ScaleFactor);
                p4.scale(m_ScaleFactor);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Selection is rebuilt from scratch on every move.
            p1Selected_ = false;
            p2Selected_ = false;
            p3Selected_ = false;
            p4Selected_ = false;

            // With Ctrl held, all four corners are selected together by a single test against p1
            // and p3. Otherwise the first corner, in order p1 to p4, whose 7x7 area contains the
            // cursor wins; that area matches the square drawn by paintCropArea.
            if (e.isControlDown()) {
                if (pnt.x > p1.x && pnt.x < p3.x && pnt.y > p1.y && pnt.y > p3.y) {
                    p1Selected_ = true;
                    p2Selected_ = true;
                    p3Selected_ = true;
                    p4Selected_ = true;
                }
            } else if (pnt.x > p1.x - 4 && pnt.y > p1.y - 4 && pnt.x < p1.x + 4 && pnt.y < p1.y + 4) {
                p1Selected_ = true;
            } else if (pnt.x > p2.x - 4 && pnt.y > p2.y - 4 && pnt.x < p2.x + 4 && pnt.y < p2.y + 4) {
                p2Selected_ = true;
            } else if (pnt.x > p3.x - 4 && pnt.y > p3.y - 4 && pnt.x < p3.x + 4 && pnt.y < p3.y + 4) {
                p3Selected_ = true;
            } else if (pnt.x > p4.x - 4 && pnt.y > p4.y - 4 && pnt.x < p4.x + 4 && pnt.y < p4.y + 4) {
                p4Selected_ = true;
            }

            // Repaints so that the highlighted handle colour follows the cursor.
            m_Painter.repaint();
        } else if (m_CurrentActionMode == 21) {

            ArrayList<Point3d> markers = new ArrayList<>();

            if (m_LowerJawTrackingMarkerPoints != null) {
                // Markers of both jaws are searched together, lower jaw first.
                markers.addAll(m_LowerJawTrackingMarkerPoints.getMarkers());
            }
            if (m_UpperJawTrackingMarkerPoints != null) {
                markers.addAll(m_UpperJawTrackingMarkerPoints.getMarkers());
            }

            if (markers.size() > 0) {
                Point3d voxel = null;

                try {
                    voxel = mapPointFromScreenToVoxel(e.getPoint());
                } catch (Exception e1) {
                    RxLogWriter.LOG.error(e1);
                }
                if (voxel != null) {
                    // Converts a 5.875 mm pick radius into voxels; at a pixel size of 0.25 mm this
                    // gives 23.5 voxels.
                    float radiusInVoxels = (float)(5.875 / m_PixelSize_mm);

                    // Reset only when the mapping succeeded; if it throws, the previous hovered
                    // marker is kept.
                    m_JTMarkerBeingPointed = null;
                    double minDist = Double.MAX_VALUE;

                    // Pick the nearest marker within the radius
                    for (Point3d marker : markers) {
                        double distance = marker.distance(voxel);
                        // Strict comparisons, so on equal distances the marker found first stays
                        // picked.
                        if (distance < radiusInVoxels && distance < minDist) {
                            m_JTMarkerBeingPointed = marker;
                            minDist = distance;
                        }
                    }

                    if (m_JTMarkerBeingPointed != null) {
                        RxLogWriter.LOG.debug("Coordinates of sphere pointed in voxels:");
                        RxLogWriter.LOG.debug("x = " + m_JTMarkerBeingPointed.getX());
                        RxLogWriter.LOG.debug("y = " + m_JTMarkerBeingPointed.getY());
                        RxLogWriter.LOG.debug("z = " + m_JTMarkerBeingPointed.getZ());
                    }
                }
            }
        }
        // Screen to image pixels: subtract the offset, then divide by the scale. With offset 20
        // and scale 2, x = 120 gives 50.
        int x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor),
                y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
        // Points off the image stop here, except in mode 22, where outside positions still update
        // the coordinates and HU.
        if ((x < 0 || x > m_Width || y < 0 || y > m_Height) && m_CurrentActionMode != 22) {
            return;
        }

        // Here the flips mirror within unscaled image pixels, whereas changeRefSlices mirrors
        // before scaling.
        if (m_WDir < 0) {
            x = m_Width - x;
        }
        if (m_HDir < 0) {
            y = m_Height - y;
        }

        // The slice index fills the axis normal to the view. On a sagittal view, for example, X is
        // the slice, Y comes from screen x and Z from screen y.
        if (Constant3D.sagittalModule(m_ModuleKey)) {
            m_CurrX = m_Slice;
            m_CurrY = x;
            m_CurrZ = y;
        } else if (Constant3D.coronalModule(m_ModuleKey)) {
            m_CurrX = x;
            m_CurrY = m_Slice;
            m_CurrZ = y;
        } else if (Constant3D.axialModule(m_ModuleKey)) {
            m_CurrX = x;
            m_CurrY = y;
            m_CurrZ = m_Slice;
        }

        // The cursor point in the coordinate system of MPR view
        Point3d cursorPoint = new Point3d(m_CurrX, m_CurrY, m_CurrZ);
        // Adding 0.5 before the cast rounds non-negative coordinates half up.
        m_CoordX = (int) (cursorPoint.x + 0.5);
        m_CoordY = (int) (cursorPoint.y + 0.5);
        m_CoordZ = (int) (cursorPoint.z + 0.5);

        // Rotates into the coordinate system used for the HU lookup, so m_CurrX/Y/Z differ from
        // m_CoordX/Y/Z whenever the orientation is rotated.
        cursorPoint = m_Orientation.getRotationMatrix(m_Dir).rotatePnt(cursorPoint);

        m_CurrX = (int) (cursorPoint.x + 0.5);
        m_CurrY = (int) (cursorPoint.y + 0.5);
        m_CurrZ = (int) (cursorPoint.z + 0.5);
        try {
            // On failure the error is logged and m_HU keeps its previous value.
            m_HU = m_ImageController.getHU3x3(cursorPoint, m_Dir);
        } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
        }

        // Skips repainting during a drag with either button or while regeneration runs.
        if (!e.isLeftDown() && !e.isRightDown() && !m_RegenerateRunning) {
            m_Painter.repaint();
        }
    }

    public int getSlice() {
        return m_Slice;
    }

    /**
     * Skipped when the painter is hidden, unless this is an MPR view; nothing is drawn until an
     * image exists and generation state holds.
     */
    @Override
    public void paintPanel(Graphics g) {
        if (!m_Painter.isShowing() && !isMPR()) {
            return;
        }

        if (m_Image != null && isGenerationState()) {
            Graphics2D g2 = (Graphics2D) g;
            // Goes through the transparency lookup only when the cube id is positive, image 1 is
            // available and the painter is transparent. In either branch, quickshot mode draws the
            // inverted image instead.
            if (m_CubeId > 0 && m_ImageController.imageAvailable(1)
                    && m_Painter.isCubeTransparent()) {
                g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_Image)
                        : ImageTools.createTransparentImage(m_Image, m_ImageController.getTransparency(),
                        m_ImageController.getMinThreshold(), m_ImageController.getRGBLookupTable(),
                        m_ImageController.getComparePseudoPoints(), m_ImageController.getComparePseudoColors()),
                        0, 0, null);
            } else {
                g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_Image)
                        : m_Image, 0, 0, null);
            }
            // Called after the image so the superclass drawing lies on top of it.
            super.paintPanel(g);
        }
    }

    /**
     * Looks up a voxel in a volume stored as one row-major plane per z, indexed [z][y * xs + x];
     * any positive value counts as inside.
     */
    public boolean isInside(short[][] binaryImage, int xs, int ys, int zs, Vector3d p) {
        // points outside the volume count as outside
        if (p.x < 0 || p.y < 0 || p.z < 0 || p.x >= xs - 1 || p.y >= ys - 1 || p.z >= zs - 1) {
            return false;
        }

        int x_int = (int) (p.x + 0.5);
        int y_int = (int) (p.y + 0.5);
        int z_int = (int) (p.z + 0.5);

        int ix = xs * y_int + x_int;

        if (binaryImage[z_int][ix] > 0) {
            return true;
        }

        return false;
    }

    /**
     * Paints the segmentation as a translucent tint over a screen region. Only three screen points
     * are mapped to voxels; every other pixel position is extrapolated as corner + x * xStride + y
     * * yStride.
     */
    public void rasterizeLevelSetSegmentationPhiVolume(Graphics g, LevelSetSegmentation lss, int xOffset, int yOffset, int xSize, int ySize, int R, int G, int B) {
        try {
            BufferedImage i = new BufferedImage(xSize, ySize, BufferedImage.TYPE_INT_ARGB);
            // Writes straight into the ARGB backing array, one int per pixel in row-major order,
            // so ix advances in step with x and y. Untouched pixels stay fully transparent.
            int[] pixels = ((DataBufferInt) i.getRaster().getDataBuffer()).getData();
            Vector3d corner = new Vector3d(mapPointFromScreenToVoxel(new Point(xOffset, yOffset)));
            Vector3d xStride = new Vector3d(mapPointFromScreenToVoxel(new Point(xOffset+1, yOffset)));
            xStride.sub(corner);
            Vector3d yStride = new Vector3d(mapPointFromScreenToVoxel(new Point(xOffset, yOffset+1)));
            yStride.sub(corner);

            int ix = 0;
            // Alpha 110 lets the slice show through the tint.
            int c = new Color(R, G, B, 110).getRGB();

            for (int y = 0; y < ySize; y++) {
                // Each row restarts from the corner, so the additions of xStride accumulate only
                // within one row.
                Vector3d pos = new Vector3d(yStride);
                pos.scale(y);
                pos.add(corner);

                for (int x = 0; x < xSize; x++) {
                    if (lss.isInside(pos)) {
                        pixels[ix] = c;
                    }
                    pos.add(xStride);
                    ix++;
                }
            }

            g.drawImage(i, xOffset, yOffset, null);
        } catch (Exception e) {
            // ignore errors
        }
    }

    /**
     * Sets antialiasing first so that every overlay below is smoothed.
     */
    @Override
    public void paintOverlay(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        paintScale(g2, regenScaleFactor, false, true);

        // draw brush
        if (m_CurrentActionMode == 24 && m_ActionController.getLevelSetSegmentationController() != null && m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation() != null) {

            rasterizeLevelSetSegmentationPhiVolume(g, m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation(), 0, 0, m_Painter.getWidth(), m_Painter.getHeight(), 255, 51, 255);

            // The circle replaces the mouse pointer and is drawn only while the pointer is hidden
            // over the panel. The radius is converted to screen pixels using the scale factor and
            // the pixel size in mm.
            if (m_MouseOn && m_Painter.getCursor().equals(emptyCursor)) {
                g.setColor(m_ToothSegmentationCircleColor);
                double r = m_ActionController.getLevelSetSegmentationController().getControlRadius(m_ScaleFactor) * m_ScaleFactor / m_ImageController.getPixelSizeMM();

                g.drawOval((int) (m_CurrentMousePos.x - r), (int) (m_CurrentMousePos.y - r), (int) (2 * r), (int) (2 * r));
            }

        } else if (m_CurrentActionMode == 22) {
            // Same rule: the jaw limiting circle shows only while the pointer is hidden over the
            // panel.
            if (m_MouseOn && m_Painter.getCursor().equals(emptyCursor)) {
                g.setColor(m_JawLimitCircleColor);
                double r = m_ActionController.getJawSegmentationLimitingRadius(m_ScaleFactor);
                g.drawOval((int) (m_CurrentMousePos.x - r), (int) (m_CurrentMousePos.y - r), (int) (2 * r), (int) (2 * r));
            }
        } else if (m_CurrentActionMode == 11) {
            // Translucent black bands darken the area above, below, left and right of the crop
            // rectangle. The side bands start one pixel higher and cover the crop height plus one.
            g.setColor(new Color(0, 0, 0, 50));
            g.fillRect(m_Xoffset, m_Yoffset, m_Painter.getWidth(), (int) (m_CropOriginY - m_Yoffset));
            g.fillRect(m_Xoffset, (int) (m_CropOriginY + m_Yoffset + m_CropH), m_Painter.getWidth(), (int) (m_Painter.getHeight()
                    - (m_CropOriginY + m_Yoffset + m_CropH)));

            g.fillRect(0, (int) (m_Yoffset + m_CropOriginY - 1), (int) (m_CropOriginX + m_Xoffset), (int) m_CropH + 1);

            g.fillRect((int) (m_CropOriginX + m_Xoffset + m_CropW), (int) (m_Yoffset + m_CropOriginY - 1), (int) (m_Painter.getWidth()
                    - (m_CropOriginX + m_Xoffset + m_CropW)), (int) m_CropH + 1);

            // Faint guide lines extend each crop edge across the whole panel, but only for a
            // rectangle of positive size.
            if (m_CropW > 0 && m_CropH > 0) {
                g.setColor(new Color(255, 255, 255, 40));
                g.drawLine((int) (m_CropOriginX + m_Xoffset), 0,
                        (int) (m_CropOriginX + m_Xoffset), m_Painter.getHeight());
                g.drawLine((int) (m_CropOriginX + m_Xoffset + m_CropW - 1), 0,
                        (int) (m_CropOriginX + m_Xoffset + m_CropW - 1), m_Painter.getHeight());

                g.drawLine(0, (int) (m_CropOriginY + m_Yoffset), m_Painter.getWidth(),
                        (int) (m_CropOriginY + m_Yoffset));
                g.drawLine(0, (int) (m_CropOriginY + m_Yoffset + m_CropH - 1), m_Painter.getWidth(),
                        (int) (m_CropOriginY + m_Yoffset + m_CropH - 1));
            }

            g.setColor(Color.WHITE);
            g.drawRect((int) (m_CropOriginX + m_Xoffset), (int) (m_CropOriginY + m_Yoffset), (int) (m_CropW - 1), (int) (m_CropH - 1));

            // Gray 5x5 handles are centred on the four corners, matching the hit boxes tested in
            // handleMouseMove.
            g.setColor(Color.GRAY);
            g.fillRect((int) (m_CropOriginX + m_Xoffset - 2), (int) (m_CropOriginY + m_Yoffset - 2), 5, 5);
            g.fillRect((int) (m_CropOriginX + m_Xoffset - 2 + m_CropW - 1),
                    (int) (m_CropOriginY + m_Yoffset - 2 + m_CropH - 1), 5, 5);
            g.fillRect((int) (m_CropOriginX + m_Xoffset - 2),
                    (int) (m_CropOriginY + m_Yoffset - 2 + m_CropH - 1), 5, 5);
            g.fillRect((int) (m_CropOriginX + m_Xoffset - 2 + m_CropW - 1), (int) (m_CropOriginY + m_Yoffset - 2),
                    5, 5);
        } else if (m_CurrentActionMode == 31 && m_JawSegmentationMode) {
            paintSegmentationCropArea(g);
        }

        // These layers are drawn in every mode, on top of the mode-specific overlay.
        paintJawSegmentationResults(g2);
        paintJawTrackingMarkers(g2);

        paintAccessories(g2, regenXoffset, regenYoffset, false, true);

        paintAirwaysOverlay(g2);

        paintCephPoints(g2);
        paintCephAnalysisPlaneProjections(g2);

        Stroke old_stroke = g2.getStroke();
        // Cursors get a thin 0.5 stroke; the previous stroke is restored afterwards so that later
        // drawing is unaffected.
        g2.setStroke(new BasicStroke(0.5f));
        paintCursors(g2, regenScaleFactor, regenXoffset, regenYoffset, false, true, null);
        g2.setStroke(old_stroke);

        // Orientation labels are inset 19 px from the right edge.
        paintOrientationLabels(g2, m_Painter.getWidth() - 19, m_Painter.getHeight());

        if (!m_ClearView && m_ShowTitle) {
            CubeOrientation.paintTitleText(g, m_Title, 13, 22, m_Color);
        }
    }

    /**
     * Uses the same projection and scaling as handleMouseMove, so the drawn handles line up with
     * the hit areas there.
     */
    protected void paintSegmentationCropArea(Graphics g) {
        if (segmentationP1_ == null
                || segmentationP2_ == null
                || segmentationP3_ == null
                || segmentationP4_ == null) {
            return;
        }

        Point3d p1 = new Point3d();
        Point3d p2 = new Point3d();
        Point3d p3 = new Point3d();
        Point3d p4 = new Point3d();

        try {
            p1 = projectVoxelPointToScreen(segmentationP1_);
            p2 = projectVoxelPointToScreen(segmentationP2_);
            p3 = projectVoxelPointToScreen(segmentationP3_);
            p4 = projectVoxelPointToScreen(segmentationP4_);

            p1.scale(m_ScaleFactor);
            p2.scale(m_ScaleFactor);
            p3.scale(m_ScaleFactor);
            p4.scale(m_ScaleFactor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        g.setColor(new Color(255, 255, 255, 40));
        // The outline runs p1, p2, p4, p3, so p1 and p4 are opposite corners, as are p2 and p3.
        g.drawLine((int) p1.x, (int) p1.y, (int) p2.x, (int) p2.y);
        g.drawLine((int) p2.x, (int) p2.y, (int) p4.x, (int) p4.y);
        g.drawLine((int) p4.x, (int) p4.y, (int) p3.x, (int) p3.y);
        g.drawLine((int) p3.x, (int) p3.y, (int) p1.x, (int) p1.y);

        paintCropArea(g, p1, p1Selected_);
        paintCropArea(g, p2, p2Selected_);
        paintCropArea(g, p3, p3Selected_);
        paintCropArea(g, p4, p4Selected_);
    }

    /**
     * Draws a 7x7 square centred on p, white when selected and gray otherwise.
     */
    protected void paintCropArea(Graphics g, Point3d p, boolean selected) {
        if (selected) {
            g.setColor(Color.WHITE);
        } else {
            g.setColor(Color.GRAY);
        }
        g.fillRect((int) (p.x - 3), (int) (p.y - 3), 7, 7);
    }

    /**
     * Draws each landmark with its own name and colour at its transformed voxel position, and only
     * when ceph points are enabled and a container exists.
     */
    protected void paintCephPoints(Graphics2D g2) {
        if (m_ActionController.getShowCephPoints() && m_cephContainer != null) {
            // only execute the for loop, if it is needed i.e. if we do show the points
            m_cephContainer.getAnatomicLandmarksAsTransformedVoxelPoints().forEach( ( (landmark, point) -> {
                paintCephPoint(g2, point, landmark.getName(), landmark.getColor());
            }));
        }
    }

    /**
     * Builds each label from the landmark name, cut down to the text between its parentheses, plus
     * the measurement result. For example, name "Apex (A1)" with result "12.3" gives "A1: 12.3",
     * and with an empty result just "A1".
     */
    protected void paintRootPoints(Graphics2D g2) {
        // Without a ceph container there are no root tips, so nothing is drawn.
        if (m_cephContainer == null) return;
        m_cephContainer.getRootTipsAsTransformedVoxelPoints().forEach((landmark, point) -> {
            String text = landmark.getName();
            String result = landmark.getCAnnotation().getMeasurementResult();
            if (text.contains("(") && text.contains(")")) {
                text = text.substring(text.indexOf("(") + 1, text.indexOf(")"));
            }
            if (!result.isEmpty()) {
                text = text + ": " + result;
            }
            paintCephPoint(g2, point, text, landmark.getColor());
        });
    }

    /// shows the landmark with text only if it is near the slice
    protected void paintCephPoint(Graphics2D g2, Point3d p, String text, Color color) {
        try {
            Font measFont = new Font("Arial", Font.PLAIN, 17);
            g2.setFont(measFont);
            g2.setColor(color);
            Point3d projectedPoint = projectVoxelPointToScreen(p);
            // A 1.5 mm distance converted to voxels; with a pixel size of 0.3 mm the threshold is
            // 5 voxels, so only landmarks within 5 voxels of the slice are shown.
            double distanceThresholdInner = 1.5 / m_ImageController.getPixelSizeMM();
            if (Math.abs(projectedPoint.z) < distanceThresholdInner) {
                // The radius shrinks linearly with distance from the slice and is cut to a whole
                // number. With a threshold of 5: at z = 0 the radius is 5, at z = 4.2 it is (int)
                // 0.8 = 0, so the circle vanishes but the label is still drawn.
                double rInner = (int) (distanceThresholdInner - Math.abs(projectedPoint.z));
                Ellipse2D ellipse = new Ellipse2D.Double();
                ellipse.setFrame((int) ((projectedPoint.x - rInner) * m_ScaleFactor),
                        (int) ((projectedPoint.y - rInner) * m_ScaleFactor), (int) (2.0 * rInner * m_ScaleFactor),
                        (int) (2.0 * rInner * m_ScaleFactor));
                g2.setColor(color);
                g2.fill(ellipse);
                g2.setColor(Color.BLACK);
                g2.draw(ellipse);
                if (text.contains("(") && text.contains(")")) {
                    text = text.substring(text.indexOf("(") + 1, text.indexOf(")"));
                }
                // Black text shifted one pixel, with the colored text drawn over it, gives the
                // label a dark shadow so it stays readable on any gray level. Font and color are
                // left set on g2 after return.
                g2.setColor(Color.BLACK);
                g2.drawString("  " + text, (int) (projectedPoint.x * m_ScaleFactor + 1), (int) (projectedPoint.y * m_ScaleFactor + 1));
                g2.setColor(color);
                g2.drawString("  " + text, (int) (projectedPoint.x * m_ScaleFactor), (int) (projectedPoint.y * m_ScaleFactor));
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    /// only for Ceph and Surgery
    protected void paintCephAnalysisPlaneProjections(Graphics2D g2) {
        if (Constant3D.keyOfCeph(m_ModuleKey) || Constant3D.keyOfSurgery(m_ModuleKey)) {
            // Stays null when there is no ceph container and is passed on as null.
            Matrix4d head_orientation = null;
            if (m_cephContainer != null) head_orientation = m_cephContainer.getHeadOrientationInWorld();

            // The slice plane as RxVector3 values; elements 1 to 3 go to getPlaneIntersection
            // before element 0, and that argument order must be kept.
            RxVector3[] plane = m_Orientation.getPlane(m_ModuleKey, m_Slice);
            HashMap<Integer, PlaneModel> planes = m_ActionController.getCephAnalysisPlanes();

            // Returns before the stroke is changed, so nothing needs restoring on this path.
            if (planes == null || planes.size() == 0) return;

            // Stroke and color are saved here and restored after the loop so later painting on g2
            // keeps its own settings.
            Stroke old_stroke = g2.getStroke();
            Color old_color = g2.getColor();
            g2.setStroke(new BasicStroke(1));

            for (Integer key : planes.keySet()) {
                PlaneModel pl = planes.get(key);
                if (pl.isVisible()) {
                    g2.setColor(pl.getColor());
                    // Each visible plane yields zero or more paths already in screen coordinates,
                    // since scale factor and offsets are passed in.
                    ArrayList<GeneralPath> paths = pl.getPlaneIntersection(plane[1], plane[2], plane[3], plane[0], m_cephContainer.getRootSegment().getRootSizeZ(), m_cephContainer.getRootSegment().getPixelSizeMM(), m_ScaleFactor, m_Xoffset, m_Yoffset, head_orientation);
                    if (paths.size() > 0) {
                        for (GeneralPath gp : paths) {
                            g2.draw(gp);
                        }
                    }
                }

            }
            g2.setStroke(old_stroke);
            g2.setColor(old_color);
        }
    }

    @Override
    protected void paintAnnotations(Graphics2D g2, int w, int h, boolean print, boolean color, double scale) {
        // The free ROI is drawn with regenScaleFactor, not the scale argument, and only when
        // annotations are shown.
        if (m_ShowAnnotations) {
            super.paintAnnotations(g2, w, h, print, color, scale);
            if (m_CurrentFree2DROI != null)
                m_CurrentFree2DROI.drawOnImage(g2, false, print, color, regenScaleFactor);
        }
    }

    @Override
    protected void paintJawSegmentations(Graphics2D g2d, int w, int h, boolean print, boolean color, double scale) {
        // In segmentation mode the cut images from paintJawSegmentationResults replace these jaws.
        if (m_JawSegmentationMode) return;
        if (m_SegmentedJaws != null) {
            for (int i = 0; i < m_SegmentedJaws.size(); i++) {
                STLImplant2D jaw = m_SegmentedJaws.get(i);
                if (jaw.isVisible()) {
                    jaw.drawOnImage(g2d, w, h, print, color, scale, false, 0);
                }
            }
        }
    }

    /**
     * Finds a CView3d object corresponding to the given ROI and checks if its view
     * is the same as the current direction.
     *
     * @param roi the ROI to look for
     * @return true if the ROI is currently viewed (always true outside the X module)
     */
    private boolean isCurrentlyViewingROI(ROI3D roi) {
        if (!getModuleKey().equals("X")) {
            return true;
        }
        try {
            LinkedList<CView3d> views = m_ImageController.getViews(true);
            for (CView3d v : views) {
                // The view name is split at ":" and its first part must parse as the annotation
                // number; names without a numeric prefix throw, and the inner catch moves on to
                // the next view.
                String[] parts = v.getViewName().split(":");
                if (parts.length >= 1) {
                    try {
                        int annoNbr = Integer.parseInt(parts[0]);
                        // The first view whose number matches decides the result; later views are
                        // not checked once a match returns.
                        if (annoNbr == roi.getAnnotationNumber()) {
                            Vector3d c = m_Orientation.getCenter(CubeOrientation.DIR_X);
                            View3d v3d = v.getView3d();
                            // The stored view center must match the current DIR_X center within
                            // half a voxel on every axis.
                            if (Math.abs(v3d.getCenterX() - c.x) < 0.5 && Math.abs(v3d.getCenterY() - c.y) < 0.5 && Math.abs(v3d.getCenterZ() - c.z) < 0.5) {
                                Point3d[] pnts = roi.getCtrlPoints();
                                // Control points 0 and 3 are used to find the on-screen direction
                                // of the ROI, which needs at least 8 points.
                                if (pnts != null && pnts.length >= 8) {
                                    Point3d start = projectVoxelPointToScreen(pnts[0]);
                                    Point3d end = projectVoxelPointToScreen(pnts[3]);
                                    end.sub(start);
                                    Vector3d vY = new Vector3d(end);
                                    vY.normalize();
                                    // The normalized screen direction from point 0 to point 3 must
                                    // lie almost exactly along the width axis in the sense of
                                    // m_WDir. For vY.x = 1, m_WDir = 1 gives true and m_WDir = -1
                                    // gives false.
                                    if (m_WDir * vY.x > 0.9999) {
                                        return true;
                                    } else {
                                        return false;
                                    }

                                } else {
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // No view carried this annotation number, or every matching name failed to parse.
            return false;
        } catch (Exception e) {
            return false;
        }

    }

    private void paintAirwaysOverlay(Graphics2D g2d) {
        try {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            for (int i = 0; i < m_2DRegions.size(); i++) {
                Region2D region2d = m_2DRegions.get(i);
                // Only regions whose ROI has type 17 carry airway data painted here.
                if (region2d.getROI3D() != null && region2d.getROI3D().getType() == 17) {
                    ROI3D roi = region2d.getROI3D();
                    if (!isCurrentlyViewingROI(roi)) {
                        continue;
                    }

                    // A negative focus means none is set yet; the index of the smallest area is
                    // stored, ties keep the first index, and if every area is 9999.9 or more index
                    // 0 is chosen.
                    if (roi.getFocusPositionOnAirwaysSpline() < 0) {
                        // set the minArea point as focus point
                        float minArea = 9999.9f;
                        int minPos = 0;
                        for (int p = 0; p < roi.getAirwaysAreas().length; p++) {
                            if (roi.getAirwaysAreas()[p] < minArea) {
                                minPos = p;
                                minArea = roi.getAirwaysAreas()[p];
                            }
                        }
                        roi.setFocusPositionOnAirwaysSpline(minPos);
                    }

                    // The stored area is in square voxels and is converted to mm² with the squared
                    // pixel size; 400 square voxels at 0.3 mm give 36 mm².
                    double area = roi.getAirwaysAreas()[roi.getFocusPositionOnAirwaysSpline()] * (m_ImageController.getPixelSizeMM() * m_ImageController.getPixelSizeMM());
                    Stroke oldStroke = g2d.getStroke();
                    Color oldColor = g2d.getColor();

                    Point3d[] spline = roi.getAirwaysHiResSpline3D();
                    if (getModuleKey().equals("X")) {
                        // --- X paint the whole spline
                        g2d.setStroke(new BasicStroke(0.75f));
                        g2d.setColor(new Color(1.0f, 1.0f, 0.0f, 0.25f));
                        // Consecutive projected spline points are joined by thin translucent
                        // yellow segments.
                        for (int j = 1; j < spline.length; j++) {
                            Point3d end = projectVoxelPointToScreen(spline[j]);
                            Point3d start = projectVoxelPointToScreen(spline[j - 1]);
                            Shape l = new Line2D.Double(start.x * m_ScaleFactor, start.y * m_ScaleFactor, end.x * m_ScaleFactor, end.y * m_ScaleFactor);
                            g2d.draw(l);
                        }

                        // --- X paint the area value of the focused position
                        Point3d pnt3d = spline[roi.getFocusPositionOnAirwaysSpline()];
                        Point3d pnt = projectVoxelPointToScreen(pnt3d);
                        g2d.setColor(Color.YELLOW);
                        g2d.setStroke(new BasicStroke(2.0f));
                        // A 12 pixel circle centered on the focused spline point.
                        g2d.drawOval((int) (pnt.x * m_ScaleFactor) - 6, (int) (pnt.y * m_ScaleFactor) - 6, 12, 12);
                        g2d.setStroke(new BasicStroke(0.75f));
                        g2d.setColor(Color.BLACK);
                        // The area is rounded by adding 0.5 before the int cast, so 35.6 shows as
                        // 36; the label sits 56 pixels right of the point with a one-pixel black
                        // shadow.
                        g2d.drawString("" + (int) (area + 0.5) + " mm²", (int) (pnt.x * m_ScaleFactor) + 6 + 50 + 1, (int) (pnt.y * m_ScaleFactor) + 4 + 1);
                        g2d.setColor(Color.YELLOW);
                        g2d.drawString("" + (int) (area + 0.5) + " mm²", (int) (pnt.x * m_ScaleFactor) + 6 + 50, (int) (pnt.y * m_ScaleFactor) + 4);
                        g2d.setColor(new Color(1.0f, 1.0f, 0.0f, 0.25f));
                        // Translucent leader line from the circle edge to 3 pixels before the
                        // label.
                        g2d.drawLine((int) (pnt.x * m_ScaleFactor) + 6, (int) (pnt.y * m_ScaleFactor), (int) (pnt.x * m_ScaleFactor) + 6 + 50 - 3, (int) (pnt.y * m_ScaleFactor));

                    } else if (getModuleKey().equals("Z") && region2d.getUsedLookupsSet().size() > 0) {
                        // --- Z paint the text on the cutpoint
                        Point3d pnt3d = spline[roi.getFocusPositionOnAirwaysSpline()];
                        Point3d pnt = projectVoxelPointToScreen(pnt3d);
                        double amin = 99999.9;
                        double amax = -99999.9;
                        int areas = roi.getAirwaysAreas().length;
                        for (Integer lookup : region2d.getUsedLookupsSet()) {
                            // Lookups count from the end of the area array: with 100 areas, lookup
                            // 0 reads index 99 and lookup 5 reads index 94.
                            double candidate = roi.getAirwaysAreas()[areas - lookup - 1] * (m_ImageController.getPixelSizeMM() * m_ImageController.getPixelSizeMM());
                            amin = Math.min(amin, candidate);
                            amax = Math.max(amax, candidate);
                        }
                        String areaStr;
                        // Equal rounded extremes show one value, such as "14 mm²"; otherwise a
                        // range such as "12-15 mm²".
                        if ((int) (amax + 0.5) == (int) (amin + 0.5)) {
                            areaStr = "" + (int) (amin + 0.5);
                        } else {
                            areaStr = "" + (int) (amin + 0.5) + "-" + (int) (amax + 0.5);
                        }
                        areaStr += " mm²";

                        int textWidth = g2d.getFontMetrics().stringWidth(areaStr);
                        // Centers the text horizontally on the point and lifts it 20 scaled units
                        // above it.
                        int x = (int) (pnt.x * m_ScaleFactor) - (int) (textWidth / 2);
                        int y = (int) (pnt.y * m_ScaleFactor) - (int) (20.0 * m_ScaleFactor);

                        g2d.setStroke(new BasicStroke(0.75f));
                        g2d.setColor(Color.BLACK);
                        g2d.drawString(areaStr, x + 1, y + 1);
                        g2d.setColor(Color.YELLOW);
                        g2d.drawString(areaStr, x, y);
                    }

                    // Restored inside the loop so each region starts from the caller's stroke and
                    // color.
                    g2d.setColor(oldColor);
                    g2d.setStroke(oldStroke);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws a marker as a small filled disk when it lies within 0.5 mm of the slice and as the
     * circle where a 5.9 mm sphere around it cuts the slice; the caller sets the color beforehand.
     */
    private void paintMarkerPoint(Graphics2D g2, Point3d p, boolean paintOnlyInner) {
        try {
            Point3d projectedPoint = projectVoxelPointToScreen(p);
            double distanceThresholdInner = 0.5 / m_ImageController.getPixelSizeMM();
            double distanceThresholdOuter = 5.9 / m_ImageController.getPixelSizeMM();
            if (Math.abs(projectedPoint.z) < distanceThresholdInner) {
                // Like the landmark dot, the inner radius shrinks linearly with distance and is
                // cut to a whole number.
                double rInner = (int) (distanceThresholdInner - Math.abs(projectedPoint.z));
                g2.fillOval((int) ((projectedPoint.x - rInner) * m_ScaleFactor), (int) ((projectedPoint.y - rInner) * m_ScaleFactor), (int) (2.0 * rInner * m_ScaleFactor), (int) (2.0 * rInner * m_ScaleFactor));
            }
            if (Math.abs(projectedPoint.z) < distanceThresholdOuter && !paintOnlyInner) {
                // Radius of the sphere's cross-section, sqrt(R² - z²). With a pixel size of 0.2
                // mm, R is 29.5 voxels, and at z = 10 the circle radius is sqrt(870.25 - 100) =
                // 27.75 voxels.
                double rOuter = Math.sqrt(distanceThresholdOuter * distanceThresholdOuter - Math.abs(projectedPoint.z) * Math.abs(projectedPoint.z));
                Stroke orig = g2.getStroke();
                g2.setStroke(new BasicStroke(2.0f));
                g2.drawOval((int) ((projectedPoint.x - rOuter) * m_ScaleFactor), (int) ((projectedPoint.y - rOuter) * m_ScaleFactor), (int) (2.0 * rOuter * m_ScaleFactor), (int) (2.0 * rOuter * m_ScaleFactor));
                if (p == m_JTMarkerBeingPointed) {
                    g2.fillOval((int) ((projectedPoint.x - rOuter) * m_ScaleFactor), (int) ((projectedPoint.y - rOuter) * m_ScaleFactor), (int) (2.0 * rOuter * m_ScaleFactor), (int) (2.0 * rOuter * m_ScaleFactor));
                }
                g2.setStroke(orig);
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    private void paintJawSegmentationResults(Graphics2D g2) {
        if (!m_JawSegmentationMode) return;
        // Width and height are the volume sizes along the slice's width and height directions,
        // depth along m_Dir; these and m_Slice define the cut requested from
        // segmentationController_.
        int w = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
        int h = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
        int d = m_Orientation.getSize(m_Dir);
        // Each image is requested only while its field is null; a null result is requested again
        // on the next paint.
        if (m_JawSegmentationLimitingImage == null) {
            m_JawSegmentationLimitingImage = segmentationController_.getLimitingVolumeCutImage(m_Dir, m_Orientation, w, m_WDir, h, m_HDir, d, m_Slice);
        }
        if (m_JawSegmentationLimitingImage != null) {
            paintJawSegmentationOverlayImage(g2, m_JawSegmentationLimitingImage);
        }
        // Limiting image first, then upper, then lower jaw, so the lower jaw image ends up on top.
        if (m_UpperJawSegmentationImage == null) {
            m_UpperJawSegmentationImage = segmentationController_.getUpperJawSegmentationCutImage(m_Dir, m_Orientation, w, m_WDir, h, m_HDir, d, m_Slice);
        }
        if (m_UpperJawSegmentationImage != null) {
            paintJawSegmentationOverlayImage(g2, m_UpperJawSegmentationImage);
        }
        if (m_LowerJawSegmentationImage == null) {
            m_LowerJawSegmentationImage = segmentationController_.getLowerJawSegmentationCutImage(m_Dir, m_Orientation, w, m_WDir, h, m_HDir, d, m_Slice);
        }
        if (m_LowerJawSegmentationImage != null) {
            paintJawSegmentationOverlayImage(g2, m_LowerJawSegmentationImage);
        }

    }

    private void paintJawSegmentationOverlayImage(Graphics2D g2, BufferedImage bufferedImage) {
        if (bufferedImage != null) {
            // The cut image is rescaled by m_ScaleFactor on every paint and placed at the current
            // offsets.
            BufferedImage img = ImageTools.scaleImage(bufferedImage, m_ScaleFactor, 1);
            g2.drawImage(img, m_Xoffset, m_Yoffset, null);
        }
    }

    private void paintJawTrackingMarkers(Graphics2D g2) {
        // Lower markers are drawn before upper ones, and the color of the last set drawn stays on
        // g2.
        if (m_LowerJawTrackingMarkerPoints != null) {
            g2.setColor(m_LowerJawTrackingMarkerPoints.getColor());
            for (Point3d p : m_LowerJawTrackingMarkerPoints.getMarkers())
                paintMarkerPoint(g2, p, false);
        }
        if (m_UpperJawTrackingMarkerPoints != null) {
            g2.setColor(m_UpperJawTrackingMarkerPoints.getColor());
            for (Point3d p : m_UpperJawTrackingMarkerPoints.getMarkers())
                paintMarkerPoint(g2, p, false);
        }
    }

    /**
     * Returns {dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2}: a destination rectangle in the panel and a
     * source rectangle in m_Image. A negative offset on an axis keeps the whole image area inside
     * BORDER as destination and the sub-image window as source; an offset of zero or more places
     * the zoomed image at the offset and uses the whole image as source.
     */
    private int[] calculateScaleCoords() {
        Dimension size = m_Painter.getSize();
        int m_ImageAreaWidth = size.width - 2 * BORDER;
        int m_ImageAreaHeight = size.height - 2 * BORDER;
        int m_ZoomedImageWidth = (int) (m_ScaleFactor * m_Image.getWidth());
        int m_ZoomedImageHeight = (int) (m_ScaleFactor * m_Image.getHeight());
        int dx1 = BORDER;
        int dy1 = BORDER;
        int dx2 = m_ImageAreaWidth;
        int dy2 = m_ImageAreaHeight;
        int sx1 = m_SubImageXOff;
        int sy1 = m_SubImageYOff;
        int sx2 = m_SubImageXOff + m_SubImageWidth;
        int sy2 = m_SubImageYOff + m_SubImageHeight;
        // For example, with m_Xoffset = 10 and a zoomed width of 500, dx1 = 10 + BORDER, dx2 =
        // 510, sx1 = 0 and sx2 = image width - 1.
        if (m_Xoffset >= 0) {
            dx1 = m_Xoffset + BORDER;
            dx2 = m_Xoffset + m_ZoomedImageWidth;
            sx1 = 0;
            sx2 = m_Image.getWidth() - 1;
        }
        if (m_Yoffset >= 0) {
            dy1 = m_Yoffset + BORDER;
            dy2 = m_Yoffset + m_ZoomedImageHeight;
            sy1 = 0;
            sy2 = m_Image.getHeight() - 1;
        }
        int coords[] = {dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2};
        return coords;
    }

    @Override
    public Object[] getOrientationInfo() {
        int w = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
        int h = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
        int d = m_Orientation.getSize(m_Dir);
        Vector3d uwv = m_Orientation.getWidthVec(m_Dir);
        Vector3d uhv = m_Orientation.getHeightVec(m_Dir);
        Vector3d udv = m_Orientation.getBaseVec(m_Dir);
        RxVector3 uw = new RxVector3(uwv.x, uwv.y, uwv.z);
        RxVector3 uh = new RxVector3(uhv.x, uhv.y, uhv.z);
        RxVector3 ud = new RxVector3(udv.x, udv.y, udv.z);
        // Width and height vectors take the sign of m_WDir and m_HDir; the base vector keeps its
        // sign.
        uw = uw.scale(m_WDir);
        uh = uh.scale(m_HDir);
        RxVector3 uc = new RxVector3(m_Orientation.getCenter(m_Dir));
        // From the center, move back half the size along each axis to the volume corner, then
        // forward m_Slice along the base vector. With axis-aligned unit vectors, center
        // (100,100,100), sizes 200 and slice 50, the result is (0,0,50).
        uc = uc.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(ud.scale(d * -0.5));
        uc = uc.add(ud.scale(m_Slice));
        return new Object[]{m_Orientation, m_Dir, new Integer(m_WDir), new Integer(m_HDir), uc};
    }

    @Override
    public void paintScale(Graphics2D g, double scale, boolean print, boolean color) {
        // No scales are painted in action mode 30; otherwise both scales use the regen offsets.
        if (m_CurrentActionMode == 30) return;
        paintScaleX(g, 0, regenXoffset, regenYoffset, 0, scale, color, 0, print);
        paintScaleY(g, 0, regenXoffset, regenYoffset, 0, scale, color, 0, print);
    }

    @Override
    public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color,
            boolean[] hideList) {

        // Horizontals come first, so vertical lines are drawn over them where the two cross.
        paintHorizontals(g, scale, xOffset, yOffset, print, color);
        paintVerticals(g, scale, xOffset, yOffset, print, color);

        if (m_ShowNumbers && !print && m_MouseOn) {

            // Superimpose module keys get no HU readout.
            if (!Constant3D.keyOfSuperimpose(m_ModuleKey)) {
                Font f = g.getFont();
                String str = ResImg3D.L_HU + " " + m_HU;
                g.setFont(f.deriveFont(Font.BOLD, 12f));
                // The text is drawn twice, first black and then white one pixel up and left, so
                // the black copy acts as a shadow and keeps it readable on light and dark image
                // content.
                g.setColor(Color.BLACK);
                g.drawString(str, m_Painter.getWidth() - 80, m_Painter.getHeight() - 20);
                g.setColor(Color.WHITE);
                g.drawString(str, m_Painter.getWidth() - 81, m_Painter.getHeight() - 21);
                g.setFont(f);
            }

            if (m_VisibleCnt == 1) {
                g.setColor(m_Color);
                // The coordinate text is right-aligned 20 px from the right edge by subtracting
                // its measured width.
                String s = m_CoordX + ";" + m_CoordY + ";" + m_CoordZ;
                int sxw = g.getFontMetrics().stringWidth(s);
                g.drawString(s, m_Painter.getWidth() - sxw - 20, 21);
            }
        }

        if (m_ShowNumbers && (m_VisibleCnt > 1 || m_FullRangePrint)) {

            String str;
            if (m_FullRangePrint) {
                str = "" + m_FullRangePrintPosition;
            } else {
                // Converts the zero-based focus and position into a 1-based slice number, e.g.
                // focus 2 and position 10 give "13".
                str = "" + (m_Focus + m_Position + 1);
            }
            int strw = g.getFontMetrics().stringWidth(str);

            int x;
            int y;
            Color labelColor = color ? m_Color : Color.DARK_GRAY;
            if (print) {
                // In print mode the label is anchored at the right edge of the image rectangle
                // (width times scale, rounded by +0.5) and moved 8 px inward; subtracting strw
                // below right-aligns it there.
                x = (int) (m_Width * scale + 0.5) + xOffset - 8;
                y = yOffset + 15;
            } else {
                x = m_Painter.getWidth() - 27;
                y = 15;
            }

            CubeOrientation.paintOrdinalText(g, str, x - strw, y, labelColor);
        }
    }

    private void paintVerticals(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color) {

        // nothing to paint in clear view or full range print
        if (m_ClearView || m_FullRangePrint) {
            return;
        }

        // The vertical lines take their colour from the panel that owns the width direction, so
        // each cursor matches the colour of the slice it stands for.
        SlicePanel referencePanelW = m_CubeContainer.getPanel(m_Orientation.getWidthDir(m_Dir));
        Vector2d crossVecH = ((CrossCubeOrientation) m_Orientation).getHorizontalCrossVec(m_Dir);
        Vector2d crossVecV = ((CrossCubeOrientation) m_Orientation).getVerticalCrossVec(m_Dir);
        Point2d crossPnt = ((CrossCubeOrientation) m_Orientation).getCrossRotatedCrossPosition(m_Dir);

        // shift the cross point by half the slice offset
        double sliceOffset = 0.5 * m_Orientation.getSliceOffset();
        // The cross point is moved by half the slice offset on both axes before any mirroring, so
        // the mirror below also applies to the shifted point.
        crossPnt.x += sliceOffset;
        crossPnt.y += sliceOffset;

        // With a reversed width axis the cross x is mirrored and the x parts of both vectors are
        // negated, e.g. width 200 and cross x 50 give 150, so the lines keep their angle in the
        // mirrored image.
        if (m_WDir < 0) {
            crossPnt.x = m_Width - crossPnt.x;
            crossVecH.x *= -1;
            crossVecV.x *= -1;
        }

        if (m_HDir < 0) {
            crossPnt.y = m_Height - crossPnt.y;
            crossVecH.y *= -1;
            crossVecV.y *= -1;
        }

        // Print mode repeats the same formula; the screen branch replaces it with a fixed 30 px.
        // Example: height 256 at scale 2 gives 512/16 = 32.
        int tickLen = (int) (m_Height * scale / 16 + 0.5f);
        Rectangle2D.Double area;
        Rectangle2D.Double tickArea;
        Point2d prevLabelPos = null;
        if (print) {
            tickLen = (int) (m_Height * scale / 16 + 0.5f);
            area = new Rectangle2D.Double(xOffset, yOffset, m_Width * scale, m_Height * scale);
            // The tick area is the drawing area inset by tickLen on every side; a hidden cursor is
            // drawn only between the outer edge of area and the edge of this inner rectangle.
            tickArea = new Rectangle2D.Double(xOffset + tickLen, yOffset + tickLen, m_Width * scale - 2 * tickLen,
                    m_Height * scale - 2 * tickLen);
        } else {
            tickLen = 30;
            area = new Rectangle2D.Double(0, 0, m_Width * scale + 2 * xOffset, m_Height * scale + 2 * yOffset);
            tickArea = new Rectangle2D.Double(tickLen, tickLen, m_Painter.getWidth() - 2 * tickLen,
                    m_Painter.getHeight() - 2 * tickLen);
        }

        double screenPixelSize = -1;
        // Screen pixel size in mm is the voxel size divided by the zoom. When m_PixelSize_mm is
        // 1e-6 or less, -1 is passed on to paintScaleTicks instead.
        if (m_PixelSize_mm > 0.000001) {
            screenPixelSize = m_PixelSize_mm / scale;
        }

        Color c;
        if (color) {
            c = referencePanelW.getColor();
        } else {
            c = Color.WHITE;
        }

        // The line whose index equals m_HighlightedVertical is drawn white instead of in the
        // reference colour.
        if (m_HighlightedVertical == m_FocusW) {
            g.setColor(Color.WHITE);
        } else {
            g.setColor(c);
        }

        double cx = crossPnt.x * scale + xOffset;
        double cy = crossPnt.y * scale + yOffset;
        // The vertical line passes through the scaled cross point along crossVecV, clipped to the
        // drawing area.
        Line2D.Double line = calculateLine(cx, cy, crossVecV, area);
        if (m_ShowWCursor) {
            g.draw(line);
            if (m_ShowRulers) {
                paintScaleTicks(g, screenPixelSize, cx, cy, crossVecV, crossVecH, area, scale, xOffset, yOffset, false,
                        true);
            }
        } else {
            Line2D.Double tickLine = calculateLine(cx, cy, crossVecV, tickArea);
            // Two stubs from each end of the full line to the matching end of the tick-area line
            // leave the middle of the image clear.
            g.draw(new Line2D.Double(line.x1, line.y1, tickLine.x1, tickLine.y1));
            g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2, line.y2));
        }
        if (m_ShowNumbers && (m_VisibleCntW > 1)) {
            // The focused line is labelled first, so it sets the first prevLabelPos that later
            // labels are checked against.
            Point2d lineEnd = paintLabel(g, c, m_FocusW + 1, line, prevLabelPos);
            if (lineEnd != null) {
                prevLabelPos = lineEnd;
            }
        }

        // other cursor lines on both sides of the focused one, if m_VisibleCntW > 1
        if (m_VisibleCntW > 1) {
            if (color) {
                // The lighter secondary colour is used only on screen; a colour print keeps the
                // reference colour for the extra lines.
                if (!print) {
                    c = m_Orientation.getSecondaryColor(referencePanelW.getColor());
                }
            } else {
                c = Color.LIGHT_GRAY;
            }

            g.setColor(c);
            // Lines before the focus, going from nearest to farthest. Example with 5 visible lines
            // and focus 2: i = 1 and 2 give indices 1 and 0, labelled 2 and 1.
            for (int i = 1; i < m_FocusW + 1; ++i) {
                Point2d refCross = new Point2d(crossVecH);
                // Offsets the cross point by -i times the spacing along the horizontal cross
                // vector, giving a point on the i-th parallel line.
                refCross.scaleAdd(-i * m_DistanceW, crossPnt);
                cx = refCross.x * scale + xOffset;
                cy = refCross.y * scale + yOffset;
                if (m_HighlightedVertical == m_FocusW - i) {
                    g.setColor(Color.WHITE);
                } else {
                    g.setColor(c);
                }
                line = calculateLine(cx, cy, crossVecV, area);
                if (m_ShowWCursor && m_ShowAllWCursors) {
                    g.draw(line);
                } else {
                    Line2D.Double tickLine = calculateLine(cx, cy, crossVecV, tickArea);
                    g.draw(new Line2D.Double(line.x1, line.y1, tickLine.x1, tickLine.y1));
                    g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2, line.y2));
                }
                if (m_ShowNumbers) {
                    Point2d lineEnd = paintLabel(g, c, m_FocusW - i + 1, line, prevLabelPos);
                    if (lineEnd != null) {
                        prevLabelPos = lineEnd;
                    }
                }
            }
            // Lines after the focus: with 5 visible lines and focus 2, nextCnt is 3, so i = 1 and
            // 2 give indices 3 and 4, labelled 4 and 5.
            int nextCnt = m_VisibleCntW - m_FocusW;
            for (int i = 1; i < nextCnt; ++i) {
                Point2d refCross = new Point2d(crossVecH);
                refCross.scaleAdd(i * m_DistanceW, crossPnt);
                cx = refCross.x * scale + xOffset;
                cy = refCross.y * scale + yOffset;
                if (m_HighlightedVertical == (m_FocusW + i)) {
                    g.setColor(Color.WHITE);
                } else {
                    g.setColor(c);
                }
                line = calculateLine(cx, cy, crossVecV, area);
                if (m_ShowWCursor && m_ShowAllWCursors) {
                    g.draw(line);
                } else {
                    Line2D.Double tickLine = calculateLine(cx, cy, crossVecV, tickArea);
                    g.draw(new Line2D.Double(line.x1, line.y1, tickLine.x1, tickLine.y1));
                    g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2, line.y2));
                }
                if (m_ShowNumbers) {
                    Point2d lineEnd = paintLabel(g, c, m_FocusW + i + 1, line, prevLabelPos);
                    if (lineEnd != null) {
                        prevLabelPos = lineEnd;
                    }
                }
            }
        }
    }

    /**
     * Works like paintVerticals with the axes swapped: lines run along crossVecH, are spaced along
     * crossVecV by m_DistanceH, and take their colour from the panel that owns the height
     * direction.
     */
    private void paintHorizontals(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color) {

        // nothing to paint in clear view or full range print
        if (m_ClearView || m_FullRangePrint) {
            return;
        }

        SlicePanel referencePanelH = m_CubeContainer.getPanel(m_Orientation.getHeightDir(m_Dir));
        Vector2d crossVecH = ((CrossCubeOrientation) m_Orientation).getHorizontalCrossVec(m_Dir);
        Vector2d crossVecV = ((CrossCubeOrientation) m_Orientation).getVerticalCrossVec(m_Dir);
        Point2d crossPnt = ((CrossCubeOrientation) m_Orientation).getCrossRotatedCrossPosition(m_Dir);

        // shift the cross point by half the slice offset
        double sliceOffset = 0.5 * m_Orientation.getSliceOffset();
        // Shift and mirroring here must stay the same as in paintVerticals, or the two cursor sets
        // would not meet at the same cross point.
        crossPnt.x += sliceOffset;
        crossPnt.y += sliceOffset;

        if (m_WDir < 0) {
            crossPnt.x = m_Width - crossPnt.x;
            crossVecH.x *= -1;
            crossVecV.x *= -1;
        }

        if (m_HDir < 0) {
            crossPnt.y = m_Height - crossPnt.y;
            crossVecH.y *= -1;
            crossVecV.y *= -1;
        }

        float tickLen;
        Rectangle2D.Double tickArea = null;
        Rectangle2D.Double area;
        Point2d prevLabelPos = null;
        if (print) {
            // In print mode the tick inset is derived from the image width and kept as a float,
            // unlike the int height-based value in paintVerticals.
            tickLen = (float) (m_Width * scale / 16);
            area = new Rectangle2D.Double(xOffset, yOffset, m_Width * scale, m_Height * scale);
            tickArea = new Rectangle2D.Double(xOffset + tickLen, yOffset + tickLen, m_Width * scale - 2 * tickLen,
                    m_Height * scale - 2 * tickLen);
        } else {
            tickLen = 30;
            area = new Rectangle2D.Double(0, 0, m_Width * scale + 2 * xOffset, m_Height * scale + 2 * yOffset);
            tickArea = new Rectangle2D.Double(tickLen, tickLen, m_Painter.getWidth() - 2 * tickLen,
                    m_Painter.getHeight() - 2 * tickLen);
        }

        double screenPixelSize = -1;
        if (m_PixelSize_mm > 0.000001) {
            screenPixelSize = m_PixelSize_mm / scale;
        }

        Color c;
        if (color) {
            c = referencePanelH.getColor();
        } else {
            c = Color.WHITE;
        }

        if (m_HighlightedHorizontal == m_FocusH) {
            g.setColor(Color.WHITE);
        } else {
            g.setColor(c);
        }

        double cx = crossPnt.x * scale + xOffset;
        double cy = crossPnt.y * scale + yOffset;
        Line2D.Double line = calculateLine(cx, cy, crossVecH, area);
        if (m_ShowHCursor) {
            g.draw(line);
            if (m_ShowRulers) {
                // The two boolean arguments are the reverse of the ones paintVerticals passes,
                // which tells paintScaleTicks this is the horizontal line.
                paintScaleTicks(g, screenPixelSize, cx, cy, crossVecH, crossVecV, area, scale, xOffset, yOffset, true,
                        false);
            }
        } else {
            Line2D.Double tickLine = calculateLine(cx, cy, crossVecH, tickArea);
            g.draw(new Line2D.Double(line.x1, line.y1, tickLine.x1, tickLine.y1));
            g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2, line.y2));
        }
        if (m_ShowNumbers && (m_VisibleCntH > 1)) {
            Point2d lineEnd = paintLabel(g, c, m_FocusH + 1, line, prevLabelPos);
            if (lineEnd != null) {
                prevLabelPos = lineEnd;
            }
        }

        // other cursor lines on both sides of the focused one, if m_VisibleCntH > 1
        if (m_VisibleCntH > 1) {
            if (color) {
                if (!print) {
                    c = m_Orientation.getSecondaryColor(referencePanelH.getColor());
                }
            } else {
                c = Color.LIGHT_GRAY;
            }

            g.setColor(c);
            // Parallel lines before the focused one, at the cross point minus i times m_DistanceH
            // along crossVecV.
            for (int i = 1; i < m_FocusH + 1; ++i) {
                Point2d refCross = new Point2d(crossVecV);
                refCross.scaleAdd(-i * m_DistanceH, crossPnt);
                cx = refCross.x * scale + xOffset;
                cy = refCross.y * scale + yOffset;
                if (m_HighlightedHorizontal == m_FocusH - i) {
                    g.setColor(Color.WHITE);
                } else {
                    g.setColor(c);
                }
                line = calculateLine(cx, cy, crossVecH, area);
                if (m_ShowHCursor && m_ShowAllHCursors) {
                    g.draw(line);
                } else {
                    Line2D.Double tickLine = calculateLine(cx, cy, crossVecH, tickArea);
                    g.draw(new Line2D.Double(line.x1, line.y1, tickLine.x1, tickLine.y1));
                    g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2, line.y2));
                }
                if (m_ShowNumbers) {
                    Point2d lineEnd = paintLabel(g, c, m_FocusH - i + 1, line, prevLabelPos);
                    if (lineEnd != null) {
                        prevLabelPos = lineEnd;
                    }
                }
            }
            // Remaining lines after the focus, so that focus plus both loops draw exactly
            // m_VisibleCntH lines.
            int nextCnt = m_VisibleCntH - m_FocusH;
            for (int i = 1; i < nextCnt; ++i) {
                Point2d refCross = new Point2d(crossVecV);
                refCross.scaleAdd(i * m_DistanceH, crossPnt);
                cx = refCross.x * scale + xOffset;
                cy = refCross.y * scale + yOffset;
                if (m_HighlightedHorizontal == (m_FocusH + i)) {
                    g.setColor(Color.WHITE);
                } else {
                    g.setColor(c);
                }
                line = calculateLine(cx, cy, crossVecH, area);
                if (m_ShowHCursor && m_ShowAllHCursors) {
                    g.draw(line);
                } else {
                    Line2D.Double tickLine = calculateLine(cx, cy, crossVecH, tickArea);
                    g.draw(new Line2D.Double(line.x1, line.y1, tickLine.x1, tickLine.y1));
                    g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2, line.y2));
                }
                if (m_ShowNumbers) {
                    Point2d lineEnd = paintLabel(g, c, m_FocusH + i + 1, line, prevLabelPos);
                    if (lineEnd != null) {
                        prevLabelPos = lineEnd;
                    }
                }
            }
        }
    }

    /**
     * Draws a line's 1-based number near its start point (x1, y1). It returns that start point
     * when the label was painted and null when it was skipped, so callers keep the last painted
     * position for the next check.
     */
    private Point2d paintLabel(Graphics2D g, Color color, int number, Line2D.Double line, Point2d prevLabelPos) {

        boolean paint = false;
        Point2d lineEnd = new Point2d(line.x1, line.y1);
        if (prevLabelPos == null) {
            paint = true;
        } else {
            // skip the label if it is too close to the previous one
            double dist = prevLabelPos.distance(lineEnd);
            // Labels are checked only against the last painted one; a start point 10 px or less
            // from it is skipped to avoid overlapping text.
            if (dist > 10) {
                paint = true;
            }
        }

        if (paint) {
            String str = String.valueOf(number);
            Vector2d slope = new Vector2d(line.x2 - line.x1, line.y2 - line.y1);
            slope.normalize();
            // The text goes 12 px along the unit line direction from the start, so it sits just
            // inside the line's entry edge.
            slope.scaleAdd(12, lineEnd);

            // Coordinates are rounded to the nearest pixel by adding 0.5 before truncating.
            CubeOrientation.paintOrdinalText(g, str, (int) (slope.x + 0.5), (int) (slope.y + 0.5), color);
            return lineEnd;
        }
        return null;
    }

    @Override
    public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color,
            double mmUnit, boolean print) {
        // Nothing is painted in clear view. Otherwise a tick row is drawn along the top edge (y1)
        // and another along the bottom edge (y2), each centred on halfW.
        if (!m_ClearView) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // The caller's stroke is saved here and put back at the end, so the thin 0.9 px ruler
            // stroke does not carry over into later painting.
            Stroke old_stroke = ((Graphics2D) g).getStroke();
            ((Graphics2D) g).setStroke(new BasicStroke(0.9f));
            float halfW;
            float x1;
            float x2;
            float y1;
            float y2;

            if (print) {
                // In print mode the rulers span the printed image rectangle, whose bottom edge is
                // at yPos, so the top is yPos minus the scaled height.
                halfW = (float) (m_Width * scale / 2.0f);

                x1 = xPos;
                x2 = (float) (m_Width * scale) + xPos;

                y1 = (float) yPos - (float) (m_Height * scale);
                y2 = yPos;
            } else {
                halfW = (float) (m_Painter.getWidth() / 2);

                x1 = 0;
                // On screen the rows sit 1 px below the top and 2 px above the bottom of the
                // painter, keeping the ticks inside the visible component.
                y1 = 1;

                y2 = (float) (m_Painter.getHeight()) - 2;
                x2 = (float) (m_Painter.getWidth());
            }

            if (color) {
                g.setColor(m_Color);
            } else {
                g.setColor(Color.WHITE);
            }

            double screenPixelSize = -1.0;
            if (m_PixelSize_mm > 0.000001) {
                screenPixelSize = m_PixelSize_mm / scale;
            }

            if (m_ShowRulers) {
                // The two calls differ only in their row and in the swapped boolean pair, which
                // separates the top row from the bottom one.
                paintStraightScaleXTicks((Graphics2D) g, screenPixelSize, x1, x2, y1, halfW, false, true);
                paintStraightScaleXTicks((Graphics2D) g, screenPixelSize, x1, x2, y2, halfW, true, false);
            }

            ((Graphics2D) g).setStroke(old_stroke);
        }
    }

    @Override
    public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color,
            double mmUnit, boolean print) {
        // Vertical counterpart of paintScaleX: one tick column on the left edge and one on the
        // right, centred on halfH, drawn only outside clear view.
        if (!m_ClearView) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Stroke old_stroke = ((Graphics2D) g).getStroke();
            ((Graphics2D) g).setStroke(new BasicStroke(0.9f));
            float halfH;
            float x1;
            float y1;
            float y2;
            float x2;

            if (print) {
                halfH = (float) (m_Height * scale / 2.0f);

                x1 = xPos;
                y1 = yPos;
                y2 = (float) (m_Height * scale) + yPos;
                // In print mode the columns span the printed image rectangle starting at (xPos,
                // yPos).
                x2 = (float) (m_Width * scale) + xPos;
            } else {
                halfH = (float) (m_Painter.getHeight() / 2);
                x1 = 0;
                y1 = 0;
                y2 = (float) (m_Painter.getHeight());
                x2 = (float) (m_Painter.getWidth());
            }

            if (color) {
                g.setColor(getColor());
            } else {
                g.setColor(Color.WHITE);
            }

            double screenPixelSize = -1.0;
            if (m_PixelSize_mm > 0.000001) {
                screenPixelSize = m_PixelSize_mm / scale;
            }

            if (m_ShowRulers) {
                // The columns are moved 1 px inward on the left and 2 px on the right so the ticks
                // stay within the drawn area.
                paintStraightScaleYTicks((Graphics2D) g, screenPixelSize, x1 + 1, y1, y2, halfH, false, true);
                paintStraightScaleYTicks((Graphics2D) g, screenPixelSize, x2 - 2, y1, y2, halfH, true, false);
            }

            ((Graphics2D) g).setStroke(old_stroke);
        }
    }

    @Override
    public double getFullRangeInMM() {
        // The extent along this panel's direction times the voxel size, e.g. 400 × 0.2 mm = 80 mm.
        return m_Orientation.getSize(m_Dir) * m_PixelSize_mm;
    }

    public boolean isMPR() {
        return m_isMPR;
    }

    @Override
    public void setIsMPR(boolean m_isMPR) {
        this.m_isMPR = m_isMPR;
    }

    /**
     * Returns the picked point in millimetres: voxel coordinates scaled by m_PixelSize_mm. Any
     * exception during mapping gives null, so callers must handle null.
     */
    protected Point3d mapPointFromScreenToWorld(Point pnt) {
        try {
            Point3d voxelPoint = mapPointFromScreenToVoxel(pnt);
            voxelPoint.scale(m_PixelSize_mm);
            return voxelPoint;
        } catch (Exception e) {
            return null;
        }
    }

    // ceph mode
    protected void onPointPickedInCephMode(Point pointOnScreen) {
        try {
            Point3d voxelPoint = mapPointFromScreenToVoxel(pointOnScreen);
            // A copy keeps voxelPoint unchanged while the z flip and scaling are applied.
            Point3d pmm = new Point3d(voxelPoint);

            // flip z and convert from voxels to mm
            pmm.z = (float) m_ImageController.getSizeZ() - pmm.z;
            pmm.scale((float) m_ImageController.getPixelSizeMM());
            // The landmark is created with the current landmark configuration, and the ceph
            // container then focuses on it using the DIR_X panel.
            AnatomicLandmark landmark = m_ActionController.addAnatomicLandmark(m_ModuleKey, pmm,
                    m_ActionController.getCurrentLandmarkConfiguration());
            m_cephContainer.focusOnPoint(landmark, m_CubeContainer.getPanel(CubeOrientation.DIR_X));
        }
        catch (Exception ex) {
            // Any failure while mapping or adding is logged and not rethrown, so a failed pick
            // leaves the view as it was.
            RxLogWriter.LOG.error("Adding anatomic landmark failed", ex);
        }
    }

}
