/*
 * Holds the whole state of the 3D volume view: camera and light angles, crop planes, lookup
 * tables, image buffers, and the m_NeedTo... flags that ask for a re-render or a geometry update.
 * The constructor wires the controller, the optional Java3D panel and one RayTracer that is given
 * the panel and both data lists. init loads a volume as the main data object at index 0 of
 * m_RTData. It then sets its thresholds and LUTs, derives the crop range and maximum ray distance
 * from the volume size, and resets the camera. On the first call it also creates the delayed
 * full-quality timer and the input listeners. init must finish before tracing: it ends by setting
 * m_NeedToTrace and m_InitDone.
 */
package torrotor.renderer;
import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicIntegerArray;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;
import torrotor.compare.ImportCompareVolumeDialog;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.module.ImageController;
import torrotor.surgery.RotationTool2D;
import torrotor.surgery.SurgeryUI;
import torrotor.ui.STLImportDialog;

import ralradex.concurrent.AtomicDouble;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.tools.Lut;
import sellemex.tools.PseudoColors;

/**
 * The 3D ray-tracing panel
 */
public class RayTracingPanel extends JPanel implements ISegmentChangeListener {
	/**
	 * Degree/radian conversion factors for the camera and light angles; dDEG2RAD is
	 * package-visible while the other constants stay private.
	 */
	static final double dDEG2RAD = (Math.PI / 180.0);
	private static final double dRAD2DEG = (180.0 / Math.PI);
	private static final double dPI = Math.PI;
	private static final double dPI_2 = (Math.PI / 2.0);
	private static final double dPI_2_POW2 = 2.4674011002723395; // (PI / 2)^2
	private static final double dSCALE_LIGHT = 0.009676082746166038; // scale of
																	// light
																	// intensity
	private static final double SURFACE_SCAN_SPACE_DIAGONAL_DIV2 = 175;
	/**
	 * Side length used as the starting value of both m_ImgPlaneWidth and m_ImgPlaneHeight.
	 */
	private static final double m_DEFAULT_IMG_PLANE_SIZE = 110;
	/**
	 * Threshold given to a new main data object whenever init receives the -1 sentinel as
	 * initThreshold.
	 */
	public static final int m_DefThreshold = 1250;
	/**
	 * Defaults copied by init into every new main data object, so loading a volume always discards
	 * the previous volume's threshold settings.
	 */
	private static final int m_DefThreshold2 = 0;
	private static final int m_DefThresholdColor = 0xFFAAAA;
	private static final double m_DefThresholdTransparency = .5;
	private static final boolean m_DefThresholdFaint = false;
	private static final int m_DefMarkedThreshold = 1250;

	public enum VolumeRendMode {
		VOXEL,
		SURFACE
	}

	/**
	 * Plain int codes for m_RendMode and m_OldRendMode, which both start at REND_MODE_XRAY_SHADED
	 * (2).
	 */
	public static final int REND_MODE_MIP = 0, REND_MODE_XRAY = 1, REND_MODE_XRAY_SHADED = 2, REND_MODE_SHADED = 3, REND_MODE_SHINY = 4, REND_MODE_SURFACE = 5, REND_MODE_TRANSFER = 6;
	/**
	 * the pointer to the main interface controller
	 */
	private ImageController m_Controller;
	/**
	 * the pointer to the Java3D canvas renderer
	 */
	CubeRenderer m_CubeRenderer;
	/**
	 * the pointer to the renderer panel that has all the renderer parameter
	 * controlling GUI components
	 */
	private RendererPanelRT m_RenderingPanel = null;
	/**
	 * the pointer to the main ray tracer object
	 * */
	private RayTracer m_RayTracer;

	/**
	 * the Java3D panel drawing the image plane
	 */
	private J3DPanelRT m_J3DPanel;
	/**
	 * rendering mode selector - Java3D based, or software engine
	 */
	public boolean m_UseJ3DRendering = true;
	/**
	 * the main data object of the currently loaded volume
	 */
	private RayTracerData m_Data = null;
	/**
	 * the list of all volume data objects
	 */
	private ArrayList<RayTracerData> m_RTData = new ArrayList<RayTracerData>();
	/**
	 * the data objects of the segments
	 */
	ArrayList<RayTracerData> m_SegmentData = new ArrayList<RayTracerData>();
	/**
	 * identification token of this panel instance
	 */
	private String m_InstanceId;
	/**
	 * flags for the ceph dialog, the superimpose dialog, the ceph bone
	 * segments and the ceph enhancement, X-ray and logarithmic modes
	 */
	public boolean m_IsCephDialog = false, m_IsSuperimpose = false, m_UseCBoneSegments = false, m_EnhanceCeph = false, m_XrayCeph = false, m_LogCeph = false;
	/**
	 * a 16 bit buffer for the sharpening filter
	 */
	public short[] m_SharpenBuffer;
	/**
	 * the copy of the GUI smoothing slider
	 */
	public int m_Smoothing = 0;
	/**
	 * copies of the GUI selectors (rendering mode selector,
	 * brightness/contrast slider, quality selector, gamma slider, shading
	 * strength slider)
	 */
	public int m_RendMode = REND_MODE_XRAY_SHADED, m_OldRendMode = REND_MODE_XRAY_SHADED, m_RendBrightness = 0, m_RendContrast = 0, m_RendQual = 1;
	public double m_RendGamma = 0.0;
	public double m_ShadingStrength = 1.0;
	/**
	 * used in conjuction with m_Divisor and m_DoPreview: defines if the
	 * preview mode is active and what is the image size divisor
	 */
	public boolean m_FastRendering = false;
	public int m_Divisor = 2;
	public boolean m_DoPreview = true;
	/**
	 * artificial light direction for shaded rendering modes
	 */
	public int m_LightMode = 0;
	/**
	 * trigger for the 3D depth SURFACE rendering
	 */
	public boolean m_NeedToDrawSurface = false;
	/**
	 * trigger for the 3D ray tracer (image re-rendering)
	 */
	public boolean m_NeedToTrace = false;
	/**
	 * trigger for the Java3D geometry update
	 */
	public boolean m_NeedToUpdateGeometry = true;
	/**
	 * trigger for the Java3D image plane update
	 */
	public boolean m_NeedToUpdateJava3D = true;
	/**
	 * trigger for a lightweight Java3D image plane update
	 */
	public boolean m_NeedToUpdateJava3DNoChildren = false;
	/**
	 * distance blur trigger
	 */
	public boolean m_DoDistanceBlur = false;
	/**
	 * flag to show the Java3D renderer canvas
	 */
	private boolean m_ShowJava3D = true;
	/**
	 * flag to show the X-ray rendering
	 */
	private boolean m_ShowXRay = true;
	/**
	 * flag indicating the need of repainting the Image Plane rectangle shape
	 */
	private boolean m_NeedToUpdateVOIShape = true;
	/**
	 * flag indicating the need of repainting the profile shape
	 */
	private boolean m_NeedToUpdateProfileShape = true;
	public boolean m_NeedToUpdateRulers = false;
	/**
	 * field of view
	 */
	public double m_FOV;
	/**
	 * initial camera eye position and center of interest
	 */
	public Vector4d m_EYEinit, m_COI;
	/**
	 * Homogeneous points with w = 1, so a 4x4 transform applied to them includes its translation
	 * part.
	 */
	public Vector4d m_OldCOI = new Vector4d(0, 0, 0, 1), m_CenterCOI = new Vector4d(0, 0, 0, 1);
	public Vector3d m_Up = new Vector3d(0, 1, 0);
	/**
	 * parallel light direction
	 */
	public Vector3f m_Light = new Vector3f(-1, 0, 0);

	private Point3d m_J3D_COI = new Point3d();
	private Point3d m_J3D_EYE = new Point3d();
	private Vector3d m_J3D_UP = new Vector3d();

	/**
	 * camera orientation
	 */
	protected double m_Tilt = 0;
	/**
	 * Initial pan of -PI/2; init writes the same value back, so every loaded volume starts from
	 * this view.
	 */
	protected double m_Pan = -dPI_2;
	protected double m_CameraRoll = 0;
	/**
	 * current pan angle of the camera
	 */
	protected double m_CurPan;
	/**
	 * current tilt angle of the camera
	 */
	protected double m_CurTilt;
	protected double m_OldRoll = 0;
	/**
	 * light pan angle
	 */
	protected double m_LightPan;
	/**
	 * light tilt angle
	 */
	protected double m_LightTilt;
	/**
	 * current light pan angle
	 */
	protected double m_CurLightPan;
	/**
	 * current light tilt angle
	 */
	protected double m_CurLightTilt;
	/**
	 * half of the volume diagonal
	 */
	protected double m_VolumeRay_2;
	/**
	 * maximum ray travelling depth
	 */
	protected volatile double m_MaxDistance;
	/**
	 * the near and far crop planes
	 */
	double m_MinCut, m_MaxCut;
	/**
	 * the step length on a traced ray
	 */
	public double m_TraceStepLen;
	public int m_VoxelTraceCount = 6;
	/**
	 * crop cutter position
	 */
	protected double m_Cutter = 0;
	protected double m_InitCutter = 0;
	/**
	 * the degree of transparency for the X-ray 3D image
	 */
	public int m_CephTransparency = 128;
	/**
	 * Background color
	 */
	public Color m_BGColor = Color.BLACK;
	/**
	 * image plane transformation matrix
	 */
	protected Matrix4d m_ImagePlane;
	protected double m_MaxRealSize;
	protected double m_PixelSize = 1.0;
	protected int trueWidth, trueHeight;
	/**
	 * size of the rendered image buffer
	 */
	protected int m_BufImgWidth, m_BufImgHeight;
	/**
	 * the real size of the image plane
	 */
	double m_ImgPlaneWidth = m_DEFAULT_IMG_PLANE_SIZE, m_ImgPlaneHeight = m_DEFAULT_IMG_PLANE_SIZE;
	protected BufferedImage m_BufSTL;
	protected BufferedImage m_BufImg;
	protected BufferedImage m_BufImgLight;
	protected BufferedImage m_BufImgDbl;
	protected BufferedImage m_BufImgBlur;
	protected BufferedImage m_BufImgBlur2;
	protected BufferedImage m_LastBufSTL;
	protected BufferedImage m_LastBufImg;
	protected BufferedImage m_LastBufImgLight;
	protected BufferedImage m_LastBufImgDbl;
	public int[] image, imageLight;
	protected AtomicDouble m_MaxDepth, m_MinDepth;
	/**
	 * Bucket count for m_DepthHisto; the atomic array lets several render threads increment
	 * buckets without locking.
	 */
	int m_DepthHistoBuckets = 256;
	AtomicIntegerArray m_DepthHisto;
	double v[] = new double[2];
	/**
	 * 4096 entries indexed by 12-bit voxel values (0..4095); init fills it with calcLut16 only
	 * when the first volume is loaded.
	 */
	public short[] m_LUT = new short[4096];
	protected int[] m_SliceLUT = new int[4096];
	/**
	 * 256-entry table for 8-bit light values, filled by init with an identity-like range 0..255
	 * and gamma 1.0.
	 */
	private byte[] m_LightLUT = new byte[256];
	public int[] m_RenderedHistogram = new int[256];
	/**
	 * Filled by the constructor from the default 3D pseudo points and six default pseudo colors,
	 * independent of any loaded volume.
	 */
	protected int[] m_GrayLUT = new int[256];
	protected int m_SegmentCount = 0;
	/**
	 * After init this counts the entries of m_RTData: 1 after a full reload, or the surviving
	 * entries plus 1 when resetCrop keeps older ones.
	 */
	protected int m_VolumeCount = 0;
	/**
	 * indicating whether the init function was already processed
	 */
	private boolean m_InitDone = false;
	/**
	 * Camera projection: true parallel, false perspective view
	 */
	public boolean m_ParallelProjection = true;
	/**
	 * the number of the available processors
	 */
	private int m_CPUcount = 1;

	/**
	 * mouse input
	 */
	public PanelMouseListener m_PanelMouseListener;
	/**
	 * mouse input for the surgery tools
	 */
	public MouseListenerRenderingSurgery m_SurgeryMouseListener;
	/**
	 * keyboard input
	 */
	public PanelKeyListener m_PanelKeyListener;
	/**
	 * axis-aligned rotation control selection
	 */
	private ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;
	private ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;
	private boolean m_Quickshot = false;
	/**
	 * flag indicating the mouse wheel was scrolled
	 */
	private boolean m_Wheeled = false;
	/**
	 * flag indicating if it is allowed to interact with the 3D panel
	 */
	private boolean m_AllowControlling = true;
	private long startTime = 0;
	/**
	 * Constant false, so any code guarded by it is never run in this build.
	 */
	private final boolean m_DebugRenderParams = false;
	/**
	 * the timer for the delayed full quality re-rendering
	 */
	private Timer m_Timer;

	public STLImportDialog m_STLImportDialog;
	public ImportCompareVolumeDialog m_ImportVolumeDialog = null;
	/**
	 * ball backup coordinates
	 */
	public LinkedList<int[]> m_BallBackupsCoords;
	/**
	 * ball backup data
	 */
	public LinkedList<short[]> m_BallBackups;
	public LinkedList<double[]> m_BallBackupsCoordsVolumeImport;
	public boolean m_CreateBalls = false;
	public int m_BallMode = 0;
	/**
	 * level slices
	 */
	protected boolean m_ShowSagittal = false;
	protected boolean m_ShowCoronal = false;
	protected boolean m_ShowAxial = false;
	protected boolean m_ShowBoundingBox = false;
	private boolean m_ShowTransparent = true;

	SurgeryUI m_surgeryUI;
	public Point2D[] m_CurrentPseudoPoints;
	public Color[] m_CurrentPseudoColors;
	private double[] m_Java3DDepthBuffer;
	protected RxCanvas3D.ClickedROIControl m_ClickedROIControl;
	protected LinkedList<Point> m_GP_ROI_Points = new LinkedList<Point>();
	protected boolean m_GP_ROI_finished = false;
	protected volatile Shape m_ROI = new GeneralPath(1);
	protected volatile BufferedImage m_PaintBrushOverlayImage = null;
	protected LinkedList<Point2d> m_PBPoints = new LinkedList<Point2d>();
	protected int m_PBSize = 40;
	protected Point2d m_PBPoint = new Point2d();
	protected boolean m_DraggedAndPaint = false;
	private RotationTool2D rotationTool_;
	private Matrix4d orientation_;

	/**
	 * Carrier for a volume given as slices plus its voxel dimensions and its offset inside a
	 * larger volume; it has no behaviour of its own.
	 */
	public static class AltBufferInfo {
		public short[][] vol;
		public int sX, sY, sZ, offsetX, offsetY, offsetZ;
	}

	private MouseListenerRendering.RenderingGUIMode m_GUIMode = MouseListenerRendering.RenderingGUIMode.VIEW;

	/**
	 * Static, so one pool is shared by every panel instance; it is not created in this class.
	 */
	public static ExecutorService m_ThreadPool;

	/**
	 * @param controller
	 * @param cubeRenderer
	 * @param isCephDialog
	 * @param renderingPanel
	 */
	public RayTracingPanel(ImageController controller, CubeRenderer cubeRenderer, boolean isCephDialog, RendererPanelRT renderingPanel) {
		m_InstanceId = new String();

		m_Controller = controller;
		m_CubeRenderer = cubeRenderer;
		m_IsCephDialog = isCephDialog;
		m_RenderingPanel = renderingPanel;

		// The ray tracer receives the panel and both data lists; init later calls setMainData
		// after inserting the main volume.
		m_RayTracer = new RayTracer(this, m_RTData, m_SegmentData);
		m_ImagePlane = new Matrix4d();
		m_ImagePlane.setIdentity();
		Lut.calculatePseudoLUT(m_GrayLUT, PseudoColors.getDefaultPseudoPointsFor3D(), PseudoColors.getDefaultPseudoColors(6));

		// Without a cube renderer no Java3D panel exists, so every later use of m_J3DPanel must
		// check for null, as at the end of this constructor.
		if (m_CubeRenderer != null) {
			m_J3DPanel = new J3DPanelRT(m_CubeRenderer, this);
		}

		setBackground(Color.BLACK);

		setFocusable(true);// needed for the keyboard
		if (renderingPanel != null)
			renderingPanel.setFocusable(true);

		// Deferred to the event thread so it runs after the constructor returns, when the panel
		// can already be part of a displayed hierarchy.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				requestFocus();
			}
		});
		// Only logs focus changes; keyboard input depends on this panel holding the focus.
		addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent fe) {
				RxLogWriter.LOG.debug("FOCUS LOST");
			}

			@Override
			public void focusGained(FocusEvent fe) {
				RxLogWriter.LOG.debug("FOCUS GAINED");
			}
		});

		if (m_J3DPanel != null)
			m_J3DPanel.setDrawMask(true);
	}

	/**
	 * @return the main ray tracer object
	 */
	public RayTracer getRayTracer() {
		return m_RayTracer;
	}

	/**
	 * init(...)
	 * @param data
	 * @param voxelsX
	 * @param voxelsY
	 * @param voxelsZ
	 * @param realSizeX
	 * @param realSizeY
	 * @param realSizeZ
	 * @param pseudoPoints
	 * @param pseudoColors
	 */
	public void init(short[][] data, int voxelsX, int voxelsY, int voxelsZ, double realSizeX, double realSizeY, double realSizeZ, Point2D[] pseudoPoints, Color[] pseudoColors) {
		// -1 selects m_DefThreshold; this overload never resets the crop and always asks for the
		// cleaned volume.
		int id = -1;
		int initThreshold = -1;
		init(id, data, voxelsX, voxelsY, voxelsZ, realSizeX, realSizeY, realSizeZ, pseudoPoints, pseudoColors, initThreshold, false, true);
	}
	
	public void init(int id, short[][] data, int voxelsX, int voxelsY, int voxelsZ, double realSizeX, double realSizeY, double realSizeZ, Point2D[] pseudoPoints, Color[] pseudoColors, boolean resetCrop, final boolean useCleanDataIfAvailable) {
		int initThreshold = -1;
		init(id, data, voxelsX, voxelsY, voxelsZ, realSizeX, realSizeY, realSizeZ, pseudoPoints, pseudoColors, initThreshold, resetCrop, useCleanDataIfAvailable);
	}

	/**
	 * init
	 * 
	 * @param id
	 *            : the data id
	 * @param data
	 *            : the data array
	 * @param initThreshold
	 *            : -1 for the default threshold
	 * @param resetCrop
	 *            : removes the first data object instead of clearing all
	 */
	public void init(int id, short[][] data, int voxelsX, int voxelsY, int voxelsZ, double realSizeX, double realSizeY, double realSizeZ, Point2D[] pseudoPoints, Color[] pseudoColors, int initThreshold, boolean resetCrop, final boolean useCleanDataIfAvailable) {
		// Kept so the current pseudo coloring can be read back after loading.
		m_CurrentPseudoPoints = pseudoPoints;
		m_CurrentPseudoColors = pseudoColors;

		// Case trace: with resetCrop and two entries, index 0 is dropped and the count becomes 1,
		// then the new volume makes it 2. Without resetCrop and with a loaded volume, the list is
		// cleared and the count ends at 1. If neither branch applies, the count restarts from 0
		// whatever the list holds.
		m_VolumeCount = 0;
		if (resetCrop && m_RTData.size() > 0) {
			m_RTData.remove(0);
			m_Data = null;
			m_VolumeCount = m_RTData.size();
		} else if (m_Data != null) {
			m_RTData.clear();
			m_Data = null;
			m_VolumeCount = 0;
		}

		// Refreshed on every load, in case the processor count changed.
		m_CPUcount = Runtime.getRuntime().availableProcessors();
		// Stays false if init leaves early, so m_InitDone is true only after a complete setup.
		m_InitDone = false;
		m_Data = new RayTracerData(true, id, this, data, voxelsX, voxelsY, voxelsZ, realSizeX, realSizeY, realSizeZ);


		// -1 is the sentinel for the default; any other value, including 0, is used as given.
		if (initThreshold != -1) {
			m_Data.m_Threshold = initThreshold;
		} else {
			m_Data.m_Threshold = m_DefThreshold;
		}

		m_Data.m_Threshold2 = m_DefThreshold2;
		m_Data.m_ThresholdColor = m_DefThresholdColor;
		m_Data.m_ThresholdTransparency = m_DefThresholdTransparency;
		m_Data.m_ThresholdFaint = m_DefThresholdFaint;
		m_Data.m_MarkedThreshold = m_DefMarkedThreshold;
		m_Data.m_ImagePlaneTfx.setIdentity();
		// The main volume is always inserted at index 0; the resetCrop branch relies on this when
		// it removes index 0.
		m_RTData.add(0, m_Data);
		
		// Called after the insertion so the ray tracer takes the new entry 0 as its main data.
		if (m_RayTracer != null)
			m_RayTracer.setMainData();

		m_VolumeCount++;

		// initialization of rendering attributes
		double diac = Math.sqrt(3.0 * realSizeX * realSizeX) / 2.0;
		m_MinCut = diac - 600.0;
		m_MaxCut = -diac - 600.0;

		// Same half diagonal, taken from the data object; m_MaxDistance is the full diagonal,
		// about 173.2 for a side of 100, so a ray spans the cube from any direction.
		m_VolumeRay_2 = Math.sqrt(3.0) * m_Data.m_RealSizeX / 2.0;
		m_MaxDistance = m_VolumeRay_2 * 2.0;

		// Must follow the distance setup above, as the thread variables are initialized after
		// m_VolumeRay_2 and m_MaxDistance are known.
		m_RayTracer.initRayTracerThreadVariables();

		// rendering parameters initialization
		if (m_VolumeCount == 1) {
			double gamma = 1.0;
			int level = 2032;
			int window = 2032;

			int minval = level - (window / 2);
			int maxval = level + (window / 2);
			Lut.calcLut16(m_LUT, 4095, true, minval, maxval, gamma);
			Lut.calcLut8(m_LightLUT, true, 0, 255, 1.0);
		}
		// Each data object has its own pseudo-color LUT, built from the points and colors passed
		// to this call.
		Lut.calculatePseudoLUT(m_Data.m_PseudoLUT, pseudoPoints, pseudoColors);
		// camera position parameters
		m_Tilt = 0;
		m_Pan = -dPI_2;
		m_CameraRoll = 0;

		m_Smoothing = 0;
		
		// Runs before markThreshold, so the marking is done on whatever volume setCleanedVolume
		// leaves in place.
		if (useCleanDataIfAvailable) {
			setCleanedVolume();
		}
		// On failure init returns here. Positions, timer, listeners and slider are then not set
		// up, m_NeedToTrace is not raised and m_InitDone stays false.
		try {
			m_Data.markThreshold();
		} catch (Exception e) {
			RxLogWriter.LOG.debug("RayTracingPanel:init:exception during markThreshold(), exitting...");
			RxLogWriter.LOG.catching(e);
			return;
		}

		// Placed after thresholds and distances are set, so position setup sees the new volume's
		// values.
		initPositions();

		// image plane setup
		m_NeedToUpdateVOIShape = true;

		// delayed full quality re-rendering
		if (m_Timer == null) {
			// Created once and reused by later init calls. Swing timers fire on the event thread,
			// so the handler may change panel state and call repaint directly.
			m_Timer = new Timer(1000, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
						// Stopped first, because a Swing Timer repeats by default and this handler
						// should run once per start.
						m_Timer.stop();
						// Waits for running render threads before clearing m_FastRendering, so the
						// full-quality trace does not overlap preview work.
						waitThreadsToFinish();

						m_FastRendering = false;

						m_NeedToTrace = true;

						m_Wheeled = false;

						// A marked threshold of 0 causes markThreshold to run again before the
						// full-quality repaint.
						if (m_Data != null) {
							int markedThreshold = m_Data.m_MarkedThreshold;
									if (markedThreshold == 0) {
									markedThreshold = m_DefMarkedThreshold;
									m_Data.markThreshold();
								}
						}

					repaint();
				}
			});
		}

		// Event Handling
		if (m_PanelMouseListener == null) {
			// Guarded by null so repeated init calls do not register the same events again; each
			// extra registration would make every mouse or key event be handled once more.
			m_PanelMouseListener = new PanelMouseListener();
			this.addMouseListener(m_PanelMouseListener);
			this.addMouseMotionListener(m_PanelMouseListener);
			this.addMouseWheelListener(m_PanelMouseListener);
			m_PanelKeyListener = new PanelKeyListener();
			this.addKeyListener(m_PanelKeyListener);
		}

		// surgery mouse listener, only when one of the features 190 or 191 is licensed
		if (m_SurgeryMouseListener == null && m_Controller != null && m_RenderingPanel != null
				&& (m_Controller.isModuleOrFeatureLicensed(190) || m_Controller.isModuleOrFeatureLicensed(191))) {
			// A failing construction is only logged; m_SurgeryMouseListener then stays null and
			// init goes on.
			try {
				m_SurgeryMouseListener = new MouseListenerRenderingSurgery(m_RenderingPanel);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}

		// The slider runs from (int)m_MaxCut to (int)m_MinCut and starts at m_MinCut; with the
		// values above that is -686..-513 at -513, since the int cast truncates toward zero.
		if (m_RenderingPanel != null && m_RenderingPanel.getCrop3DSlider() != null) {
			m_RenderingPanel.getCrop3DSlider().setMinimum((int) m_MaxCut);
			m_RenderingPanel.getCrop3DSlider().setMaximum((int) m_MinCut);
			m_RenderingPanel.getCrop3DSlider().setValue((int) m_MinCut);
		}

		// Focusability is set again on every load, as the constructor already did.
		setFocusable(true);

		// Requests one full trace of the new volume; m_InitDone is set only after this last step.
		m_NeedToTrace = true;

		m_InitDone = true;
	}
	
}
