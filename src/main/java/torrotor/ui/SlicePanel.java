/*
 * Displays one slice of a 3D volume in a panel, choosing the X, Y or Z direction from the module
 * key, and keeps that view in step with action-mode and slice-change events. Geometry comes from a
 * SliceModel: grid focus, panel count and slice distance for this module and for its width and
 * height neighbour modules. Each panel shows the focus slice plus m_Position times the rounded
 * distance. setScale fits and centres the slice in the painter. When an event arrives outside the
 * generation state, the panel only sets m_SliceGenerationNeeded, and slice-change id 38 later runs
 * generate to catch up.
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
	 * Crop rectangle in screen units for this direction. Slice-change id 26 sets it with width and
	 * height made non-negative, and id 27 sets it back to zero.
	 */
	private double m_CropOriginX;
	private double m_CropOriginY;
	private double m_CropH;
	private double m_CropW;

	/**
	 * These are the panel counts of the width and height neighbour modules. Highlight indices are
	 * read only when a count is above 1.
	 */
	protected int m_VisibleCntW = 1;
	protected int m_VisibleCntH = 1;
	/**
	 * Slice distances of the neighbour modules, converted from millimetres to voxels by dividing
	 * by m_PixelSize_mm.
	 */
	protected double m_DistanceW;
	protected double m_DistanceH;
	/**
	 * Action-mode ids 53 and 54 switch these flags for whichever neighbour module the event names.
	 */
	protected boolean m_ShowWCursor = true;
	protected boolean m_ShowHCursor = true;
	protected boolean m_ShowAllWCursors = true;
	protected boolean m_ShowAllHCursors = true;

	// Segmentation related
	private boolean m_JawSegmentationMode = false;
	protected java.awt.Point m_CurrentMousePos = new java.awt.Point(0, 0);

	// Jawtracking related
	private Markers2D m_UpperJawTrackingMarkerPoints;
	private Markers2D m_LowerJawTrackingMarkerPoints;
	private BufferedImage m_JawSegmentationLimitingImage;
	private BufferedImage m_UpperJawSegmentationImage;
	private BufferedImage m_LowerJawSegmentationImage;
	private Point3d m_JTMarkerBeingPointed = null;
	private Color m_JawLimitCircleColor = new Color(0x993437);
	private Color m_ToothSegmentationCircleColor = new Color(0x990099);

	private int m_CoordX;
	private int m_CoordY;
	private int m_CoordZ;

	private boolean m_DraggingAirway = false;
	private ROI3D m_AirwaysROIBeingDragged = null;
	private java.awt.Point anchor_ = new java.awt.Point(-1, -1);

	/**
	 * Shared cursor with its hotspot at (1, 30), shown while action-mode ids 1 or 104 are on.
	 */
	private static final Cursor penCursor = ResImg3D.getCursor("pencil.png",
			new java.awt.Point(1, 30));

	double m_InitCropX;
	double m_InitCropY;
	double m_InitCropScreenX;
	double m_InitCropScreenY;
	double m_CropX;
	double m_CropY;
	double m_CropScreenX;
	double m_CropScreenY;
	boolean m_CropResize;
	boolean m_CropDrag;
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

}
