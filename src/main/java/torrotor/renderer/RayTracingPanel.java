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
/*
 * Holds the ray tracer's inputs as RayTracerData entries: a primary data set in m_Data, extra
 * volumes in m_RTData and bone segments in m_SegmentData, each entry with its own pseudo-color
 * tables and image-plane transforms. Callers add or remove volumes and segments, change
 * transforms, colors or crop, and each change only sets flags such as m_NeedToTrace,
 * m_NeedToUpdateJava3D and m_InitDone and asks for a repaint, so tracing happens later on the
 * paint path. A one-second Swing timer, built by whichever of addVolume or addSegment runs first,
 * switches off fast rendering and asks for a full trace. Adding volumes or segments, orienting
 * segments and cropping all read m_Data, so the primary data must exist first.
 */
/*
 * Holds the ray-tracing view state for a voxel volume and switches the volume's voxel array
 * between its original, a smoothed copy and a sharpened copy. Each filter splits the z slices into
 * bands, runs one thread per band, joins them all, then swaps m_Data.m_Data and re-marks the
 * threshold. Setters raise m_NeedToDrawSurface and m_NeedToTrace and usually repaint, so the next
 * paint uses the change. updateGeometry hands the ray tracer's triangle arrays to the Java 3D mask
 * shape by reference, reusing the existing geometry when the array length is unchanged.
 */
/*
 * Displays a ray-traced volume rendering and draws annotations over it. paint shows either a
 * cached image (draw remove mode) or a fresh rendering, then layers the paint overlays and an
 * annotation overlay that is cleared on first use, holding the rotation tool, landmarks,
 * measurements, grid and jaw-cleaning marks. The transparency helpers rewrite the alpha of a
 * passed-in image in place, using the ray tracer's depth buffers to find which pixels lie over
 * traced volume. paint and the transparency pass read the public flags (ceph dialog, bone
 * segments, preview, tracing), so callers switch modes by setting flags and then repainting.
 */
/*
 * Composites a ray-traced volume view with Java 3D overlay geometry into one full-size buffer and
 * paints it into a Swing component. paintRenderedImage first returns early while the rendering
 * panel reports it is opening an image or switching submodule. It then reuses the cached full-size
 * buffer when no dirty flag is set. Otherwise it sizes a smaller trace buffer, reallocates or
 * swaps the RayTracer's per-pixel buffers, updates eye positions, traces and shades, scales up,
 * and draws overlays and rulers. The public dirty flags are shared state: callers set them to
 * request work and this method clears them as each stage finishes.
 */
/*
 * Turns the output of the ray tracer held in m_RayTracer into displayable ARGB pixels.
 * colorFromGrayLevels maps the 12-bit gray buffer through lookup tables into image, with optional
 * auto-levels smoothed over recent frames and unsharp masking for ceph views. doDistanceBlur mixes
 * imageLight with two blurred copies according to depth, and it sets m_MinDepth and m_MaxDepth
 * from the depth histogram as a side effect. replaceBackground puts a fade background behind
 * pixels where both depth buffers hold the miss marker -666. All of these use the flat buffer
 * layout row*m_BufImgWidth+col.
 */
/*
 * Renders the Java 3D part of the view into a Graphics2D, in one or two passes. The camera and
 * light from the volume state are copied into the J3DPanelRT with their axes rotated. The scene is
 * then captured without overlays and drawn scaled to the panel size, optionally through a
 * depth-based blur that reads the renderer's depth raster. When overlays are visible, every other
 * scene switch of the CubeRenderer and its surgery objects is saved and emptied, each enabled
 * overlay is captured alone and drawn with its own alpha, and then all switches are put back. The
 * method also leaves depth statistics and two cut values in fields of the panel.
 */
/*
 * Displays a ray-traced volume rendering in a Swing panel, lets callers change its transfer
 * settings, and turns the last trace into a textured surface model. The threshold and opacity
 * setters write new values into the active RayTracerData, copy them to superimposed volumes, flag
 * that a new trace is needed and repaint. A Swing Timer is stopped before each change and
 * restarted only while the user is still adjusting. createPickRay maps a canvas pixel to a
 * world-space ray for either projection. getRenderingSnapshot reads the tracer's per-pixel hit
 * buffer and light image to build a vertex grid, a triangle mask, a texture and a thumbnail.
 */
/*
 * Provides a Swing panel that switches between viewing and several drawing modes, and keeps an
 * editable volume with an undo and redo history. setCleanedVolume swaps a supplied clean volume
 * into the first entry of m_RTData and keeps the previous arrays as m_DataBackup. Undo, redo and
 * revert copy the backup back into the live arrays in place and then call replayRemoveUndoPoint,
 * which walks the recorded undo points. It sends ray ranges to a shared thread pool and redraws
 * text stamps through drawPixels. rendRemovalData_ must be set, through setDrawMode or
 * updateRendRemovalData, before any undo, redo or replay runs.
 */
/*
 * Projects the brightness of a 2D image into the voxel volume and keeps undo state for those
 * edits. drawPixels samples the image, casts a view ray for each lit sample, and collects hit
 * points extended back along the ray. It splats those points into a temporary grid with three
 * cells per voxel, then burnTextVolToVol averages the grid down and adds it into the first
 * RayTracerData's voxels. On the first drawPixels call that asks for undo, setupUndoBuffers
 * snapshots rendRemovalData_'s voxels and creates the undo lists, and truncateUndoBuffer later
 * cuts those lists back to m_CurrentUndoPoint.
 */
/*
 * Turns a finished mouse stroke on the rendered volume into removal rays or struts, and also
 * builds a hatched tile for extraction painting. On release in remove mode, the red channel of the
 * brush overlay is sampled in screen strips on a shared thread pool. Each sample whose pick ray
 * enters the removal bounding box is stored. The new rays are then replayed in a second parallel
 * pass against the removal data. In strut mode, two clicks are turned into hit-buffer points and
 * joined by one strut ray. Both paths append to four parallel lists, push an undo point, remark
 * the threshold and flag a retrace before repainting.
 */
/*
 * Turns mouse input over a rendered 3D view into drawing, segmentation and selection actions. Drag
 * events collect points in m_DrawPoints, which are smoothed into m_FilteredPoints, built into a
 * GeneralPath and painted onto two ARGB overlay images before a repaint.
 * PanelMouseListener.mousePressed tries its handlers in a fixed order: the rotation gimbal, then
 * the jaw-cleaning ROI and paintbrush input, then draw mode, then a plain anchor when J3D
 * rendering is off, and finally pick-ray selection of controlled 3D overlays. The listener and the
 * panel share the anchor point, the timer, the mode flags and the overlay images.
 */
/*
 * Handles mouse release on a ray-traced volume view and turns it into changes of view state. On
 * release the listener finishes any gimbal rotation, handles jaw segmentation cleaning and splint
 * point picking, then sets m_NeedToTrace and m_NeedToUpdateJava3D, which decide what the next
 * repaint does. A click without a drag is mapped from panel pixels into the ray tracer's hit
 * buffer, which holds three doubles per pixel, to move m_COI, place volume-import or STL-import
 * markers, or add a measurement landmark. Marker placement keeps backup lists so that a marker
 * placed again can be reverted first.
 */
/*
 * Turns mouse drags on a Java3D volume view into camera, lighting, slicing, shape-editing and
 * region-of-interest changes. The panel holds the camera angles, the centre of interest and the
 * redraw flags. PanelMouseListener reads and writes these fields on every drag, then calls repaint
 * so the panel renders again. Each drag is measured against a stored anchor point, and the anchor
 * is moved after use, so every step acts on the pixel change since the last event. A drag is
 * handled by the first matching case: the active implant gimbal, segmentation cleaning tools, draw
 * mode, shape control, and then camera roll, spotlight, slicing, panning and rotation.
 */
/*
 * Handles input for a ray-traced volume view and turns it into changes of shared rendering state.
 * Mouse, wheel and key events change the image-plane size, pan angle, threshold, slice and box
 * visibility or paint-brush geometry. They then set the flags m_NeedToTrace, m_FastRendering and
 * m_NeedToUpdateJava3D and call repaint(). Picking builds pick rays on the CubeRenderer canvas and
 * tests them against the rotation gimbal, splint control points and controlled 3D overlays; the
 * panel manages the overlays' selection and control mode. Most interactive changes first wait for
 * running threads and stop m_Timer, and zoom and threshold steps restart it after repainting.
 */
/*
 * Renders a 3D volume in a Swing panel and turns mouse drags into view changes, holding the
 * camera, cutter, light and center-of-interest state that the rendering reads on each repaint. The
 * drag handler changes this state, stops the timer and waits for the worker threads before editing
 * anything, then sets the m_NeedTo* and m_FastRendering flags and calls repaint. initUsedData
 * swaps the mouse listeners and saves or restores the camera when the module changes between
 * superimpose, segment (surgery or ceph) and plain viewing. Helper methods map screen pixels,
 * world coordinates and voxel indices onto each other through m_Data and m_ImagePlane.
 */
/*
 * A Swing panel that draws two-dimensional overlays on top of a volume rendering and holds the
 * camera state the renderer reads. It keeps pan, tilt, roll, center of interest, cutting-plane
 * distance and image-plane width in fields; setters such as setView, quickSliceVolume and
 * synchoroniseCamera change them, raise m_NeedToTrace and m_NeedToUpdateJava3D, and call repaint.
 * The painting helpers project 3D points to panel pixels through get3DPointTo2DPoint, which reads
 * the Java3D canvas of m_CubeRenderer, so that renderer must exist before anything is painted. The
 * user's ROI and paintbrush strokes are stored in panel-pixel coordinates, and voxelIsInsideROI
 * tests voxels against them with the same projection.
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
import java.awt.event.MouseEvent;
import sellemex.types.CBoneSegment;
import java.awt.Cursor;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import torrotor.ui.FilterVolume;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import javax.media.j3d.LineArray;
import torrotor.panoramic.ActionController;
import torrotor.segmentation.JawSegmentationController;
import cyrerex.RomexisLookAndFeel;
import ralradex.tools.ProcessTools;
import sellemex.types.AnatomicLandmark;
import torrotor.ui.AbstractSlicePanel;
import sellemex.tools.ImageTools;
import belsatec.ui.QuickColorChooser;
import java.util.BitSet;
import javax.media.j3d.DepthComponentInt;
import javax.media.j3d.Switch;
import sellemex.melmetra.Overlay;
import java.awt.TexturePaint;
import java.awt.image.DataBuffer;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.PickRay;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import torrotor.ui.IDrawListener;
import sellemex.tools.RxVersionConverter;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import ralradex.tools.FileTools;
import javax.vecmath.Point4d;
import java.awt.BasicStroke;
import java.awt.Rectangle;
import torrotor.ui.GuideCreation;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.PathIterator;
import java.util.Vector;
import torrotor.implant.ImplantPlanModel;
import torrotor.surgery.SplintControlPoint;
import torrotor.tools.RotationTool3D;
import java.awt.geom.AffineTransform;
import torrotor.implant.ImplantModel;
import torrotor.implant.OverlayModel;
import sellemex.math.RxMatrixUtils;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import torrotor.panoramic.tools.UserActionAdapter;
import java.awt.event.MouseListener;
import sellemex.types_3d.Constant3D;
import java.awt.Font;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import org.apache.commons.math3.util.Precision;
import torrotor.ceph.CephAnalysis;
import torrotor.ceph.CephAnalysisMeasurementModel;
import torrotor.ceph.CephAnalysisPerrotti;
import torrotor.ceph.CephAnalysisRowPanel;
import torrotor.ceph.CephContainer;

/**
 * The panel where raytracing takes place.
 */
/**
 * Swing panel that draws the view and listens for segment changes; the method below needs
 * m_CubeRenderer, m_J3DPanel and m_Data to be set, and m_RTData to be non-empty, before it runs.
 */
/**
 * Panel that shows the ray-traced image and receives segment change notifications; its mouse
 * listener reads and writes the public flags below, so other code that changes them takes part in
 * the same release logic.
 */
/**
 * The camera is stored as pan, tilt and roll angles around m_COI, plus the world size
 * m_MaxRealSize that is used to scale translations for the controller.
 */
/**
 * <p>RayTracingPanel is a JPanel class for Raytraced Rendering
 *
 */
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
	// FIELDS
	/** controller receiving the render settings and providing the volume size. */
    /**
     * Receives the new render scale after every zoom step; doZoom skips that update when it is
     * null.
     */
    private ImageController         m_Controller;

	/**
	 * the pointer to the Java3D canvas renderer
	 */
	/** Main viewer of the application */
	/**
	 * Scene owner that supplies every Switch toggled while painting, the overlay list, the surgery
	 * objects and the depth raster used for blurring.
	 */
	//-------------------------------------------------------------------------
	// class members
	// gives access to the viewing platform of the CubeRenderer
    /**
     * Supplies the 3D canvas used for pick rays, the guide offset, the marker switch and the
     * marker groups for the strut start.
     */
    /**
     * Supplies the rotation tool, the canvas used for pick rays and the list of controlled shapes,
     * and is told when an overlay gets selected.
     */
    /**
     * Supplies the canvas for pick rays, the rotation gimbal and the controlled overlay list; the
     * set*ControlMode methods dereference it without a null check.
     */
	/**
	 * Read only in the Shift+Alt/Ctrl drag branch, which is skipped while it is null.
	 */
	/** renderer whose canvas is used to project 3D points to the screen. */
	/**
	 * Asked on each paint whether overlay children exist; while null, the no-children check never
	 * clears the Java 3D flag.
	 */
	CubeRenderer m_CubeRenderer;
    /**
     * Queried on every press and click for the segmentation mode and ROI type, so it must be set
     * before mouse events arrive.
     */
    /**
     * Queried for segmentation mode and ROI type on every mouse move and wheel event, so it must
     * be set before the mouse listener is active.
     */
	//-------------------------------------------------------------------------------
	// private fields:
	/** on top of trace, open canvas for 3d objects, cube, compass etc. */
	/**
	 * the pointer to the renderer panel that has all the renderer parameter
	 * controlling GUI components
	 */
	private RendererPanelRT m_RenderingPanel = null;
	/**
	 * the pointer to the main ray tracer object
	 * */
	/** Ray tracer itself */
    /**
     * Holds the depth buffer and hit buffer of the last trace, which release handling reads in
     * buffer pixel coordinates.
     */
    /**
     * Supplies every per-pixel buffer read here: m_GrayBuffer, m_DepthBuffer, m_DepthBuffer2,
     * m_IndexBuffer and m_CutImg.
     */
    private RayTracer m_RayTracer;
	/**
	 * the Java3D panel drawing the image plane
	 */
	/**
	 * Java 3D view that receives the eye, centre of interest, up vector, field of view and light,
	 * and returns captured frames as images.
	 */
	/** our handler for 3D renderings. */
	/**
	 * Java3D panel that receives projection, clip distance and mask changes; most callers here
	 * skip it when it is null.
	 */
	private J3DPanelRT m_J3DPanel;
	/**
	 * rendering mode selector - Java3D based, or software engine
	 */
	/** True if contains Java3D */
	/** m_J3DPanel is allowed to render. */
    /**
     * When false, mousePressed only stops the timer and records the anchor, skipping all overlay
     * picking.
     */
    public boolean m_UseJ3DRendering = true;

	/**
	 * the main data object of the currently loaded volume
	 */
	/** Input data for ray tracing */
	//TODO: Does this have to be global?
	/**
	 * Main volume data; a black frame is painted while it, or its m_Data, m_SSmallData or m_EYE,
	 * is null.
	 */
	/**
	 * Volume state read for the eye position, for the per-axis limits that offset camera points
	 * into Java 3D space, and for the real size used in the cut values.
	 */
    /**
     * Holds the threshold changed by the Up and Down keys and the real volume sizes; keyPressed
     * and printRenderParams dereference it directly.
     */
	/** data shared with the raytracer, holds the volume limits. */
	/**
	 * Volume being rendered; while it or its voxel array is null, the smoothing and sharpening
	 * methods return at once.
	 */
	private RayTracerData m_Data = null;
	/**
	 * the list of all volume data objects
	 */
	/**
	 * Superimposed volumes are read from index 1 up, in both the marking-threshold check and the
	 * eye-position update.
	 */
    /**
     * Entry 0 gives the default pseudo-color LUT and the threshold that auto-levels watches; in
     * superimpose mode the index buffer picks the entry for each pixel.
     */
	/**
	 * Only the first element is read here, for its threshold, so painting outside the ceph dialog
	 * needs at least one entry.
	 */
	/**
	 * One RayTracerData per loaded volume; the superimpose loops read indices 1 to m_VolumeCount-1
	 * from it, so it must hold at least m_VolumeCount entries.
	 */
	/**
	 * Entry 0 is treated throughout as the original volume; every clean, undo and zip operation
	 * reads or writes only that entry.
	 */
	/**
	 * drawPixels and burnTextVolToVol only ever use the entry at index 0, so the list must not be
	 * empty when they run.
	 */
	/**
	 * In superimpose mode the entry at index 1 takes on the threshold of m_Data, so it must hold
	 * at least two entries for that copy to happen.
	 */
	/**
	 * Extra volumes; removeVolume only ever takes out entries from index 1 on, and m_VolumeCount
	 * is changed together with this list.
	 */
	private ArrayList<RayTracerData> m_RTData = new ArrayList<RayTracerData>();
	/**
	 * the data objects of the segments
	 */
	/**
	 * One entry per CBoneSegment, found later by comparing getCBoneSegment() with equals.
	 */
    /**
     * Indexed by m_RayTracer.m_IndexBuffer when m_UseCBoneSegments is set.
     */
    // segment data!
	/**
	 * In segment mode every entry takes on the threshold of m_Data, and the first entry's
	 * threshold is what getThreshold reports.
	 */
	ArrayList<RayTracerData> m_SegmentData = new ArrayList<RayTracerData>();
	/**
	 * identification token of this panel instance
	 */
    /**
     * Used as the prefix of printRenderParams output and passed to the import volume dialog when a
     * ball is reverted.
     */
    private String              m_InstanceId;
	/** is superimpose view */
	/** Using c-bone segments */
	/**
	 * When set, the transparency pass masks alpha with m_CephTransparency, and paint is held off
	 * while waitUntilCephIsReady is true.
	 */
	/**
	 * Turns on the cut wait in paint and, together with the rendering panel's grid setting, is
	 * needed for the measurement grid.
	 */
    // colors pixels from the segment data LUTs
	/**
	 * When true, painting draws nothing unless the profile is shown, skips the geometry and mask
	 * handling, and draws no overlay images.
	 */
	// if true, the segment data is used instead of m_Data
    // it is set to true if we are rendering bone segment
	/** super impose dual canvas rendering? */
	/** use segments instead of volume rendering? */
	/**
	 * flags for the ceph dialog, the superimpose dialog, the ceph bone
	 * segments and the ceph enhancement, X-ray and logarithmic modes
	 */
	public boolean m_IsCephDialog = false, m_IsSuperimpose = false, m_UseCBoneSegments = false, m_EnhanceCeph = false, m_XrayCeph = false, m_LogCeph = false;
	/**
	 * a 16 bit buffer for the sharpening filter
	 */
    /**
     * Rebuilt on every colorFromGrayLevels call, and null unless both m_IsCephDialog and
     * m_EnhanceCeph are set.
     */
    public short[] m_SharpenBuffer;

	/**
	 * the copy of the GUI smoothing slider
	 */
	/**
	 * Set to 1 by both filter methods while a filtered array is active, and to 0 when they restore
	 * the original.
	 */
	public int m_Smoothing = 0;
	/**
	 * Caps the longer trace side: 0 gives 256, 1 gives 512, 2 gives 768, 4 gives 1024, and 3 gives
	 * 9999 while forcing a full re-render on every paint.
	 */
    /**
     * Mode 6 changes background blending and gray marking, mode 5 turns off auto-levels and uses
     * m_SliceLUT for cut pixels, and mode 0 keeps hit pixels unfaded.
     */
	/**
	 * Only the value 6 lets updateMultiThreshold change anything.
	 */
    // Rendering parameters
    /**
     * Brightness, contrast and gamma are printed by printRenderParams alongside the other
     * rendering options.
     */
	/**
	 * Any change through setRendMode also asks for a new trace and a surface redraw.
	 */
	/**
	 * copies of the GUI selectors (rendering mode selector,
	 * brightness/contrast slider, quality selector, gamma slider, shading
	 * strength slider)
	 */
	public int m_RendMode = REND_MODE_XRAY_SHADED, m_OldRendMode = REND_MODE_XRAY_SHADED, m_RendBrightness = 0, m_RendContrast = 0, m_RendQual = 1;
	public double m_RendGamma = 0.0;
	/**
	 * Picks the colour reduction in updatePseudoLUT: 0 gives 1, .5 gives .95, 1 gives .9, and any
	 * other value gives .85.
	 */
	public double m_ShadingStrength = 1.0;
	/**
	 * Flag that tells out that instead of normal rendering a small version is
	 * rendered (for fast grey preview)
	 */
	// indicates that the user is currently adjusting the threshold and that rendering should therefore occur fast.
    // If set to true a fast preview is rendered while interacting
    /**
     * Set true by zoom and threshold steps to request a quicker preview; the S, C, A and B toggles
     * clear it so that repaint renders at full quality.
     */
	// If true, use the fast preview rendering.
	/** disable stuff while rotating or resizing the volume. */
	/**
	 * used in conjuction with m_Divisor and m_DoPreview: defines if the
	 * preview mode is active and what is the image size divisor
	 */
	public boolean m_FastRendering = false;
	/**
	 * Applied only while m_FastRendering is set; a value of 1 or less switches fast rendering off
	 * during paint.
	 */
	public int m_Divisor = 2;
	// allows fast preview rendering while adjusting
	// Set true to preview while turning.
	/** used to disable preview which speedup rendering only. */
    /**
     * When false, doZoom leaves m_FastRendering unchanged.
     */
    public boolean              m_DoPreview = true;

	/**
	 * artificial light direction for shaded rendering modes
	 */
	/**
	 * setLightMode stores 2 for rotating light and 0 otherwise.
	 */
    /**
     * The release handler treats value 2 specially: it clears m_NeedToTrace and returns before any
     * click handling.
     */
    // Possible values are 0 - first directional light mode, 1 - second directional light mode, 2 - spotlight mode
    /**
     * A value of 2 makes mouseWheelMoved return at once, disabling both zoom and brush resizing.
     */
	/**
	 * Value 2 makes a left drag move the light direction and blocks every camera and cutter change
	 * in the drag handler.
	 */
	/** lighting mode; mode 2 does not use the fast preview. */
	/**
	 * Mode 2 leaves the camera untouched and sends the negated, axis-rotated light; any other
	 * value also pushes eye, centre, up and field of view.
	 */
	public int m_LightMode = 0;
    // If true need to repaint (i.e. if lighting changed)
	/**
	 * trigger for the 3D depth SURFACE rendering
	 */
	public boolean m_NeedToDrawSurface = false;
	/**
	 * trigger for the 3D ray tracer (image re-rendering)
	 */
	/**
	 * Internal status flag that shows if <code>tracerays</code> has to be run.
	 */
	/**
	 * Set whenever the volume contents change, just before repaint is requested.
	 */
    /**
     * Set on release when the mouse was dragged or wheeled with preview on, and after a successful
     * hit-buffer lookup on click; cleared on a plain click.
     */
    // If true need to trace rays (i.e. if rotation changed) and then repaint
    /**
     * Set whenever the view changes; mouseMoved in cleaning modes clears it so that only the
     * preview is drawn.
     */
	// This tells if traces have to be created or a Java3D update suffices
	/** renderer needs to trace again. */
	/**
	 * The flags cascade during paint: tracing implies surface drawing, which implies a Java 3D
	 * overlay update.
	 */
	public boolean m_NeedToTrace = false;
	/**
	 * trigger for the Java3D geometry update
	 */
	/**
	 * Gates updateGeometry: when false it returns 0 without touching the mask shape.
	 */
	/**
	 * While true, each paint outside the ceph dialog calls updateGeometry, and its returned quad
	 * count decides whether the mask is drawn.
	 */
	public boolean m_NeedToUpdateGeometry = true;
	
	/**
	 * Internal status flag that shows if <code>updateJava3D</code> has to be
	 * run.
	 */
	/**
	 * trigger for the Java3D image plane update
	 */
    // If true need to update Java3D (i.e. if appearance changed)
	/**
	 * In Java3D we need to set orientation and other information,
	 * but since it is slow we do it seldom but the need to be able
	 * to switch back and forth.
	 */
	public boolean m_NeedToUpdateJava3D = true;
	/**
	 * trigger for a lightweight Java3D image plane update
	 */
	public boolean m_NeedToUpdateJava3DNoChildren = false;

	/**
	 * distance blur trigger
	 */
	/**
	 * Turns on the depth blur path, which also needs m_ShowXRay false and a depth component
	 * computed by the renderer.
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
	 * Set whenever a volume or segment is added or removed.
	 */
	/**
	 * flag indicating the need of repainting the Image Plane rectangle shape
	 */
	private boolean m_NeedToUpdateVOIShape = true;
	/**
	 * flag indicating the need of repainting the profile shape
	 */
	private boolean m_NeedToUpdateProfileShape = true;
	/** Whether need to update rulers or not. */
	public boolean m_NeedToUpdateRulers = false;
	/**
	 * Field of view passed unchanged to the Java 3D panel.
	 */
	/**
	 * field of view
	 */
	public double m_FOV;
	/** Image plane initial position. */
	/** Point where image plane is looking at. */
	/**
	 * Centre of interest in volume axes; only x, y and z are read, and they are rotated and offset
	 * the same way as the eye.
	 */
    /**
     * Moved on a right click that hits the volume, holding the hit position relative to the
     * m_XLimit, m_YLimit and m_ZLimit offsets of the data; a shift right click that misses resets
     * x, y and z to zero.
     */
    // Center of interest coords
	/** center of interest of the camera. */
	/**
	 * initial camera eye position and center of interest
	 */
	public Vector4d m_EYEinit, m_COI;
	// COI saved when switching into superimpose or segment mode
	// Used to go into superimpose or segment mode at center, and not at former scroll position
	/** old center of interest for comparison. */
	/** center of the world. */
	/**
	 * Homogeneous points with w = 1, so a 4x4 transform applied to them includes its translation
	 * part.
	 */
	public Vector4d m_OldCOI = new Vector4d(0, 0, 0, 1), m_CenterCOI = new Vector4d(0, 0, 0, 1);
	public Vector3d m_Up = new Vector3d(0.0, 1.0, 0.0);
	/**
	 * parallel light direction
	 */
	/**
	 * Light direction in volume axes, sent as (y, z, x), or as (-y, -z, -x) in light mode 2.
	 */
	public Vector3f m_Light = new Vector3f(-1.0f, 0.0f, 0.0f);
	/**
	 * Reused holders for the converted camera, so a paint allocates no new points for it.
	 */
	private Point3d m_J3D_COI = new Point3d();
	private Point3d m_J3D_EYE = new Point3d();
	private Vector3d m_J3D_UP = new Vector3d();

	/**
	 * camera orientation
	 */
    // Look dir
	/** tilt, pan and roll in radians. */
	/** Viewing angle vector tilt */
	protected double m_Tilt = .0;
	/**
	 * Initial pan of -PI/2; init writes the same value back, so every loaded volume starts from
	 * this view.
	 */
    /**
     * Angle in radians; each Left or Right arrow press in keyEvent changes it by one degree.
     */
    // Initial Rotation
	/** Viewing angle vector pan */
	/**
	 * Default pan is -PI/2, that is -90 degrees, given in radians like tilt and roll.
	 */
    // Cam position
    protected double m_Pan = -0.5 * Math.PI;

	/** Rotation of the camera around its viewing axis*/
	protected double m_CameraRoll = 0.0;
	/**
	 * current pan angle of the camera
	 */
	protected double m_CurPan;
	/**
	 * current tilt angle of the camera
	 */
	protected double m_CurTilt;
	protected double m_OldRoll = 0.0;
    // Light angles
	/** lightDirection*/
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
	/** Half of the distance between <code>m_EYEinit</code> and center of data. */
	/**
	 * half of the volume diagonal
	 */
	protected double m_VolumeRay_2;
    
	/**
	 * maximum ray travelling depth
	 */
	/**
	 * Scale that turns a normalised depth in 0..1 into a distance; a normalised depth of 0.5 with
	 * this at 400 stores 200.
	 */
    /**
     * Depth scale: histogram bucket i stands for depth m_MaxDistance*i/m_DepthHistoBuckets, and
     * replaceBackground divides depths by it.
     */
    protected volatile double m_MaxDistance;
	/**
	 * Written at the end of each paint from half the cube diagonal; with a real size of 100, diac
	 * is about 86.6, giving a minimum cut of about -513.4 and a maximum cut of about -686.6.
	 */
	/** cutter limits */
	/**
	 * The drag handler clamps m_Cutter so it never rises above m_MinCut and never drops below
	 * m_MaxCut.
	 */
	/**
	 * Bound for quickSliceVolume: a requested cut greater than this value is replaced by it.
	 */
	/**
	 * Bound for quickSliceVolume: a requested cut smaller than this value is replaced by it, so
	 * the cut ends up in [m_MaxCut, m_MinCut].
	 */
	/**
	 * the near and far crop planes
	 */
	double m_MinCut, m_MaxCut;
	/**
	 * the step length on a traced ray
	 */
	public double m_TraceStepLen;
	public int m_VoxelTraceCount = 6;
	/** Distance between volume center and raytrace data limit nearest to eye. */
	/**
	 * crop cutter position
	 */
	/** Handling for cutter */
	/** distance of the cutting plane. */
    /**
     * Stored and returned as given, with no range check.
     */
    protected double            m_Cutter = 0.0;
	/** Value of <code>m_Cutter</code> at init. */
	protected double m_InitCutter = 0.;
	/**
	 * the degree of transparency for the X-ray 3D image
	 */
	/**
	 * Used as an AND mask on alpha in the ceph dialog, so 128 keeps only the top alpha bit: an
	 * opaque pixel becomes 128.
	 */
	public int m_CephTransparency = 128;
	/**
	 * Background color
	 */
	public Color m_BGColor = Color.BLACK;
	/**
	 * image plane transformation matrix
	 */
	/** Image plane initial rotation and translation matrix. */
	/**
	 * Only the translation column (m03, m13, m23) is read, as the center of the image plane in
	 * mapScreenPointToWorld.
	 */
	protected Matrix4d       m_ImagePlane;

    // Full cube max vertex
    // in 'real' (WORLD) coords, i.e. mm-s
	/** Maximum x, y, z-dimension in real units. */
	/**
	 * Maximum size in real world measures in mm and not in voxels but in real world.
	 * This value refers to the x value of the largest cube surrounding the dataset. 
	 */
	protected double m_MaxRealSize;


	/**
	 * Passed to getCanvasImage, together with m_BufSTL, on every capture.
	 */
	protected double m_PixelSize = 1.0;
	/**
	 * Full output size, either the forced size or the component size plus 2.
	 */
	/**
	 * Size that every captured or blurred image is scaled to when drawn, whatever size it was
	 * captured at.
	 */
	// class members that define the pixel dimensions of the bufimages
    /**
     * Panel size in pixels; the click handler divides the buffer size by these to map mouse
     * positions into the hit buffer, and returns early when either is zero.
     */
	/** width of the rendered picture in pixels. */
	protected int trueWidth, trueHeight;
	/**
	 * Passed to setTransparency2 together with the captured frame's own size.
	 */
    /**
     * Size of the rendered buffer, which can differ from the panel size; hit-buffer offsets are
     * computed as 3 * (y * m_BufImgWidth + x).
     */
	/**
	 * size of the rendered image buffer
	 */
	protected int m_BufImgWidth, m_BufImgHeight;
	/** Width of image plane in real units. */
	/** Height of image plane in real units. */
    /**
     * Sets the brush sampling step as 100 divided by this width, capped at 1 pixel, so the default
     * of 110 samples about every 0.91 overlay pixels.
     */
    /**
     * Sets how far a pan drag moves: each pixel moves m_COI by m_ImgPlaneWidth / 100 * 0.3, which
     * is 0.33 at the default of 110.
     */
    // 3D-Rendering image plane width and height
    /**
     * Each zoom step changes both sides by 4, so the plane stays square while the sides start
     * equal; starting from 110, shrinking goes 110, 106, ..., 6, then 2, and stops there because 2
     * is not above 5.
     */
	/** Image plane width */
	/** image pane width in real world mm. */
	/** image pane height in real world mm. */
	/**
	 * the real size of the image plane
	 */
	double m_ImgPlaneWidth = m_DEFAULT_IMG_PLANE_SIZE, m_ImgPlaneHeight = m_DEFAULT_IMG_PLANE_SIZE;
	/** Image buffer representing the render result */
	/**
	 * Image passed to every capture call, including the one made for each enabled overlay.
	 */
	protected BufferedImage m_BufSTL;
	/**
	 * Current and previous render buffers; clearBuffers drops every one of them.
	 */
	protected BufferedImage m_BufImg;
	/**
	 * Shaded image drawn into the snapshot texture; getRenderingSnapshot returns null while either
	 * this or m_BufImgDbl is null.
	 */
	protected BufferedImage m_BufImgLight;
	// image drawn instead of a new rendering in draw remove mode
	/**
	 * ARGB frame at full size, redrawn as-is when nothing is dirty.
	 */
	protected BufferedImage m_BufImgDbl;
	protected BufferedImage m_BufImgBlur;
	protected BufferedImage m_BufImgBlur2;
	protected BufferedImage m_LastBufSTL;
	/**
	 * Buffers of the previous trace size, swapped back in when that size returns so nothing is
	 * reallocated.
	 */
	protected BufferedImage m_LastBufImg;
	protected BufferedImage m_LastBufImgLight;
	protected BufferedImage m_LastBufImgDbl;
	/** Raytraced image buffer as int[] */
	/**
	 * Lit counterpart of image, also nulled by clearBuffers.
	 */
    /**
     * ARGB output of colorFromGrayLevels, one int per pixel.
     */
	public int[] image, imageLight;
	/**
	 * Reset before each trace; atomic types let them be updated concurrently.
	 */
    /**
     * Both bounds are written by doDistanceBlur from the 10% tails of m_DepthHisto.
     */
	/**
	 * Running extremes of the raw positive depth values seen during blur passes; this method only
	 * widens them and never resets them.
	 */
	protected AtomicDouble m_MaxDepth, m_MinDepth;
	/**
	 * Number of histogram buckets; a normalised depth dx is counted in bucket (int)(dx * 256), so
	 * 0.5 lands in bucket 128.
	 */
	/**
	 * Bucket count for m_DepthHisto; the atomic array lets several render threads increment
	 * buckets without locking.
	 */
	int m_DepthHistoBuckets = 256;
    /**
     * Per-bucket depth counts, atomic so that parallel workers can add to them.
     */
	/**
	 * Count of depth samples per bucket, incremented atomically; this method adds to the counts on
	 * every blur pass and never clears them.
	 */
	AtomicIntegerArray m_DepthHisto;
	double v[] = new double[2];
	/**
	 * 4096 entries indexed by 12-bit voxel values (0..4095); init fills it with calcLut16 only
	 * when the first volume is loaded.
	 */
    /**
     * Maps a 12-bit gray to a value that is again read as 12-bit, because the result is shifted
     * right by 4 to get an 8-bit color index.
     */
    public short[] m_LUT = new short[1<<12];
    /**
     * Holds final ARGB colors used directly for cut pixels in mode 5.
     */
    protected int[] m_SliceLUT = new int[1<<12];
	/**
	 * 256-entry table for 8-bit light values, filled by init with an identity-like range 0..255
	 * and gamma 1.0.
	 */
	private byte[] m_LightLUT = new byte[256];
    /**
     * colorFromGrayLevels only adds to it, one count per nonzero pixel at its 8-bit index.
     */
    public int[] m_RenderedHistogram = new int[256];
    /**
     * Colors for superimposed pixels that have no valid data-set index.
     */
	/**
	 * Filled by the constructor from the default 3D pseudo points and six default pseudo colors,
	 * independent of any loaded volume.
	 */
	protected int[] m_GrayLUT = new int[256];
	// number of segments
	/** Number of segments. */
	protected int m_SegmentCount = 0;
	/** Number of volumes. */
	// number of Volumes
	/**
	 * Upper bound for the superimpose loops over m_RTData.
	 */
    /**
     * Camera roll and centre-of-interest panning only take effect while this is at least 1.
     */
	/**
	 * After init this counts the entries of m_RTData: 1 after a full reload, or the surviving
	 * entries plus 1 when resetCrop keeps older ones.
	 */
	protected int m_VolumeCount = 0;
	/**
	 * indicating whether the init function was already processed
	 */
	/**
	 * False while a volume or segment is being set up, and set true again once the new data is
	 * ready to trace.
	 */
	private boolean m_InitDone = false;
	/** Projection, parallel (true) or perspective (false). */
	/**
	 * Camera projection: true parallel, false perspective view
	 */
	public boolean m_ParallelProjection = true;

	/**
	 * the number of the available processors
	 */
	/**
	 * Sets how many chunks a replay range is split into and sizes the shared pool; it stays 1
	 * unless changed elsewhere.
	 */
    /**
     * Sets both the number of tasks and how rows and rays are split; the static pool is created
     * with whatever count is set at first use.
     */
	/**
	 * Number of worker threads and z bands the filters use; with 1, a single thread covers every
	 * slice the kernel can reach.
	 */
	private int m_CPUcount = 1;

	/**
	 * mouse input
	 */
	public PanelMouseListener m_PanelMouseListener;
	/**
	 * Dropped by clearBuffers after its clearData call.
	 */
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
    // JAWTRACKING
    /**
     * Overwritten in axis control mode by every selected shape tested on a press, so the last
     * selected shape in the list decides it.
     */
    /**
     * Axis passed to translatePixels and rotatePixels when shapes are moved in the non-SWING
     * control mode.
     */
    private ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;
    /**
     * Chooses which SWING-mode operation a drag runs: bottom control point, top control point, or
     * bounding-box move or rotate.
     */
    /**
     * Set in swing control mode for each selected shape, including NONE when its control is
     * missed.
     */
    /**
     * In SWING control mode, holds the control that was hit on a selected shape, or NONE when the
     * press hit no control.
     */
    private ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;
	

	//-------------------------------------------------------------------------
	// data to trace
	
	private boolean m_Quickshot = false;
	/**
	 * flag indicating the mouse wheel was scrolled
	 */
	/** Mouse has been wheeled. */
    /**
     * Cleared on every release that reaches the preview branch, after it has forced a trace.
     */
    /**
     * Set by every zoom step.
     */
	/**
	 * When set, the next shape drag only brings back full-quality rendering and resets the anchor
	 * point before it clears the flag.
	 */
    /**
     * While set, the next shape-control drag only restores full-quality rendering, moves the
     * anchor and clears the flag. It does not move any shape.
     */
    private boolean m_Wheeled = false;
	/**
	 * flag indicating if it is allowed to interact with the 3D panel
	 */
	//-------------------------------------------------------------------------
	// interface to allow encapsulated control over things
    /**
     * Gates the whole picking and selection block in mousePressed.
     */
    /**
     * When false, handleMPRMousePress does no picking but still stops the timer.
     */
    /**
     * When false, shape-control drags still stop rendering and move the anchor, but they leave
     * every shape unchanged.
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
	/** Timer to anti-alias image after wheel movement stops. */
	//-------------------------------------------------------------------------
	// multi material parameters
    /**
     * Stopped before every interactive change, so that a running timer does not act on state that
     * the drag is still changing.
     */
    /**
     * Used without null checks by zoom, key and press handling, so it must exist before any input
     * arrives.
     */
    /**
     * Stopped on every press that reaches the anchor-recording paths, so it must be non-null by
     * then.
     */
    private Timer m_Timer;
    
    // dialogs
    public STLImportDialog m_STLImportDialog;
    /**
     * When non-null, revertBall uses this dialog instead of m_STLImportDialog.
     */
    public ImportCompareVolumeDialog m_ImportVolumeDialog = null;

	/**
	 * ball backup coordinates
	 */
    /**
     * Stacks of backed-up ball coordinates; revertBall pops the newest entry from the list
     * matching the active dialog.
     */
    /**
     * Per-marker records for STL import: voxel indices z, y, x of the marker centre followed by
     * radiz and radi, one entry per placed marker index.
     */
    public LinkedList<int[]> m_BallBackupsCoords;

	/**
	 * ball backup data
	 */
    /**
     * Voxel backups of placed markers; an entry of this list is the cube of
     * (2*radiz+1)*(2*radi+1)*(2*radi+1) voxels around a volume-import marker.
     */
    public LinkedList<short[]> m_BallBackups;

    /**
     * Per-marker records for volume import: centre coordinates relative to the data limits, then
     * radiz and radi, added in the same order as m_BallBackups.
     */
    public LinkedList<double[]> m_BallBackupsCoordsVolumeImport;
	public boolean m_CreateBalls = false;

    /**
     * Marker shape chosen on each placement: 0 is a sphere, 1 a cylinder measured in x and y only,
     * 2 a box; -1 means no shape for the current step.
     */
    public int m_BallMode = 0;
    // visibility of the sagittal, coronal and axial parts of the volume visualization
	/**
	 * level slices
	 */
	protected boolean m_ShowSagittal = false;
	protected boolean m_ShowCoronal = false;
	protected boolean m_ShowAxial = false;
    
    /*
     * Visibility of the bounding box
     */
    protected boolean m_ShowBoundingBox = false;
	// whether pixels hit by the ray tracer are drawn semi-transparent
	/** Using transparent mask. */
	private boolean m_ShowTransparent = true;

	SurgeryUI m_surgeryUI;
	/** Points for pseudocolor */
	public Point2D[] m_CurrentPseudoPoints;
	/** Colors for pseudocolor */
	public Color[] m_CurrentPseudoColors;

	/**
	 * Depth per pixel in distance units, rebuilt on each blur pass with the same indices as the
	 * raw depth data; pixels with zero depth stay 0.0.
	 */
	private double[] m_Java3DDepthBuffer;


    // -------------------------------------------------------
    // Jaw outlines
    protected RxCanvas3D.ClickedROIControl m_ClickedROIControl;

	/**
	 * Guarded, together with m_GP_ROI_finished, by synchronizing on the list itself, as clearROI
	 * does.
	 */
    /**
     * Vertices clicked for a GENERAL_PATH ROI, in click order, mirrored into m_ROI for rendering.
     */
    /**
     * Outline points of the general-path ROI in panel pixels. They are moved by the same offset as
     * m_ROI so the two stay aligned.
     */
	/** General Path ROI points. */
	protected LinkedList<Point> m_GP_ROI_Points = new LinkedList<Point>();
    /** True once the user-drawn path has been closed */
	/** Flag if finished drawing the ROI polyline. */
    /**
     * A finished path can be dragged as a whole once its BASE control has been clicked.
     */
    protected boolean m_GP_ROI_finished = false;

    /**
     * Starts with winding rule 1 (WIND_NON_ZERO); mousePressed casts it to GeneralPath while the
     * path is unfinished, so it must stay a GeneralPath until then.
     */
    // Generalpath by user drawing
    /**
     * Starts as a GeneralPath with the non-zero winding rule. The general-path drag casts it back
     * to GeneralPath, so it must stay one while that ROI type is in use.
     */
	/** ROI shape drawn by the user. */
	/**
	 * Volatile and replaced rather than edited by clearROI, so a reading thread sees the new path
	 * reference.
	 */
	protected volatile Shape m_ROI = new GeneralPath(java.awt.geom.Path2D.WIND_NON_ZERO);

	/** Image which should be overlayed with the paintbrush information. */
	protected volatile BufferedImage m_PaintBrushOverlayImage = null;
	
	/** Center positions of the paintbrush which are overlayed. */
	protected LinkedList<Point2d> m_PBPoints = new LinkedList<Point2d>();
    /**
     * Side length in pixels of the square paint brush used for trim painting.
     */
    // Paint brush
	/** Size of the brush in pixels. */
    /**
     * Side length in pixels of the paint-brush square; Alt plus wheel changes it by 2 per click,
     * within 20 to 100.
     */
    protected int m_PBSize = 40;
    /**
     * Top-left corner of the brush square, kept centred on the cursor: for a size of 40, a cursor
     * at (100, 80) gives (80, 60).
     */
    /**
     * Top-left corner of the brush square centred on the cursor; a cursor at (200,150) with size
     * 40 gives (180,130).
     */
	/** Point where to draw via paintbrush. */
    /**
     * Top-left corner of the paintbrush square, which is the press point minus half of m_PBSize; a
     * press at (100,80) with size 40 gives (80,60).
     */
    protected Point2d m_PBPoint = new Point2d();

    /**
     * Set while a paint-brush drag is in progress, so the painted stroke can be applied.
     */
    /*
     * flag for the painting mode on the preview pictures
     */
	/** Is dragged and paint at the moment? */
    /**
     * When set together with the paintbrush trim ROI in a cleaning mode, a non-right-button
     * release runs the jaw cleaning and clears the ROI.
     */
    protected boolean m_DraggedAndPaint = false;

	/**
	 * Only tested for null: when set and orientation_ is set, landmarks are transformed by
	 * orientation_ even during volume rendering.
	 */
	private RotationTool2D rotationTool_;
	/** orientation applied to landmarks when set. */
	/** Head orientation matrix. */
	private Matrix4d orientation_;
	
	/**
	 * Carrier for a volume given as slices plus its voxel dimensions and its offset inside a
	 * larger volume; it has no behaviour of its own.
	 */
	// alternative volume buffer and offset used when replaying the undo buffer
	public static class AltBufferInfo {
		public short[][] vol;
		public int sX,sY,sZ;
		public int offsetX,offsetY,offsetZ;
	}

	private MouseListenerRendering.RenderingGUIMode m_GUIMode = MouseListenerRendering.RenderingGUIMode.VIEW;
	
	
	/**
	 * Static, so one pool is shared by every panel instance; it is not created in this class.
	 */
    /**
     * Static, so one pool is shared by every panel and created lazily on the first laser stroke.
     */
	/**
	 * Static, so one pool is shared by all panels; it is created on first replay with the
	 * m_CPUcount of that moment.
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
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// bits and pieces for clean-data undo/redo
	public short[][] m_CleanData = null;

	/**
	 * Builds a RayTracerData for the given voxels, appends it to m_RTData with the primary data's
	 * thresholds, an optional transform and its own pseudo LUT, then marks the threshold and
	 * schedules a trace; returns null if marking fails.
	 */
	public RayTracerData addVolume(short[][] data, int voxelsX, int voxelsY, int voxelsZ,
			double realSizeX, double realSizeY, double realSizeZ, Point2D[] pseudoPoints,
			Color[] pseudoColors, Matrix4d tfx, int id) {

		// Removes a previously added extra volume first, so the new one is appended in its place.
		removeVolume(-1);
		RxLogWriter.LOG.debug("RayTracingPanel:addVolume()");

		m_UseCBoneSegments = false;
		m_InitDone = false;

		RayTracerData segmentData = new RayTracerData(false, id, this, data, voxelsX,
				voxelsY, voxelsZ, realSizeX, realSizeY, realSizeZ);

		// Copies the cut levels from the primary data so both volumes show the same range; m_Data
		// must be set.
		segmentData.m_Threshold = m_Data.m_Threshold;
		segmentData.m_Threshold2 = m_Data.m_Threshold2;
		segmentData.m_ThresholdColor = 0x00ffaaaa;
		segmentData.m_ThresholdTransparency = .5;
		segmentData.m_ThresholdFaint = false;
		segmentData.m_MarkedThreshold = 1250;
		segmentData.m_ImagePlaneTfx.setIdentity();

		// From here on m_VolumeCount - 1 is used as the index of the entry just added.
		m_RTData.add(segmentData);
		m_VolumeCount++;

		// A null tfx leaves the identity set above.
		if (tfx != null) {
			m_RTData.get(m_VolumeCount - 1).m_ImagePlaneTfx.set(tfx);
		}

		Lut.calculatePseudoLUT(m_RTData.get(m_VolumeCount - 1).m_PseudoLUT,
				pseudoPoints, pseudoColors);

		// On failure the method logs and returns null before m_NeedToTrace or m_InitDone are set.
		try {
			m_RTData.get(m_VolumeCount - 1).markThreshold();
		} catch (Exception e1) {
			RxLogWriter.LOG.debug(
					"RayTracingPanel:init:exception during markThreshold(), exitting...");
			RxLogWriter.LOG.catching(e1);
			return null;
		}

		m_NeedToUpdateVOIShape = true;

		// Built only once and not started here; it repeats but stops itself on its first firing,
		// so each start gives one full-quality trace about one second later.
		if (m_Timer == null) {
			m_Timer = new Timer(1000, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					m_Timer.stop();
					waitThreadsToFinish();
					m_FastRendering = false;
					m_NeedToTrace = true;
					m_Wheeled = false;

					int threshold = m_RTData.get(m_VolumeCount - 1).m_MarkedThreshold;
					// A zero marked threshold makes the last volume mark its threshold again.
					if (threshold == 0) {
						threshold = 1250;
						m_RTData.get(m_VolumeCount - 1).markThreshold();
					}

					// The trace itself runs from the paint path, because m_NeedToTrace was just
					// set.
					repaint();
				}
			});
		}

		m_NeedToTrace = true;
		m_InitDone = true;

		return segmentData;
	}

	/**
	 * Add a segment for raytracing
	 *
	 * @param segment
	 */
	public void addSegment(CBoneSegment segment) {
		RxLogWriter.LOG.debug("RayTracingPanel:addSegment()");

		m_InitDone = false;

		// Segment entries take their voxels from the CBoneSegment.
		RayTracerData segmentData = new RayTracerData(segment, this);

		segmentData.m_Threshold = m_Data.m_Threshold;
		segmentData.m_Threshold2 = m_Data.m_Threshold2;
		segmentData.m_ThresholdColor = 0x00ffaaaa;
		segmentData.m_ThresholdTransparency = .5;
		segmentData.m_ThresholdFaint = false;
		segmentData.m_MarkedThreshold = 1250;
		segmentData.m_ImagePlaneTfx.setIdentity();

		m_SegmentData.add(segmentData);
		m_SegmentCount++;

		Lut.calculatePseudoLUT(segmentData.m_PseudoLUT,
				segment.getSegmentPseudoPoints(),
				segment.getSegmentPseudoColors());

		// On failure it returns before the panel is registered as the segment's listener and
		// before the orientation is set.
		try {
			segmentData.markThreshold();
		} catch (Exception e1) {
			RxLogWriter.LOG.debug(
					"RayTracingPanel:init:exception during markThreshold(), exitting...");
			RxLogWriter.LOG.catching(e1);
			return;
		}

		m_NeedToUpdateVOIShape = true;

		if (m_Timer == null) {
			// Built only if no timer exists yet, so its action refers to the segment data added at
			// that moment.
			m_Timer = new Timer(1000, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					m_Timer.stop();
					waitThreadsToFinish();
					m_FastRendering = false;
					m_NeedToTrace = true;
					m_Wheeled = false;

					int threshold = segmentData.m_MarkedThreshold;
					if (threshold == 0) {
						threshold = 1250;
						segmentData.markThreshold();
					}

					repaint();
				}
			});
		}

		// Registers this panel for the segment's change notifications.
		segment.addListenerPanel(this);

		// Sets the segment's transforms and requests a trace.
		updateSegmentOrientation(segment, true);
	}

	/**
	 * Get data instance for a volume
	 * 
	 * @param volNum
	 *          number of a volume for which a data is asked, 0 for primary data
	 * @return RayTracerData or null if there is no such volume
	 */
	public RayTracerData getData(int volNum) {
		// Any volNum at or beyond the list size gives null.
		return (m_RTData.size() > volNum) ? m_RTData.get(volNum) : null;
	}

	/**
	 * Recolours the matching segment: selected gets a single-colour palette, otherwise the
	 * six-colour default; only the first match changes, and a trace is requested even when nothing
	 * matched.
	 */
	public void changeSegmentColor(CBoneSegment segment, boolean selected) {

		Color[] defaultPseudoColors = PseudoColors.getDefaultPseudoColors(6);

		for (RayTracerData data : m_SegmentData) {

			if (!data.getCBoneSegment().equals(segment))
				continue;

			Color[] pseudoColors = null;
			if (selected) {
				pseudoColors = PseudoColors.getDefaultPseudoColors(1);
			} else {
				pseudoColors = defaultPseudoColors;
			}
			Lut.calculatePseudoLUT(data.m_PseudoLUT, segment.getSegmentPseudoPoints(),
					pseudoColors);
			break;
		}

		traceAndPaintAfterSegmentUpdate();

	}

	/**
	 * Children are updated first with traceAndPaint false, so at most one trace follows after the
	 * whole subtree has its transforms; null children are skipped.
	 */
	public void updateSegmentOrientationRecursively(CBoneSegment segment,
			boolean traceAndPaint) {

		if (segment.hasSegmentChilds()) {
			for (CBoneSegment childSegment : segment.getChildSegments(true)) {
				if (childSegment != null)
					updateSegmentOrientationRecursively(childSegment, false);
			}
		}
		updateSegmentOrientation(segment, traceAndPaint);
	}

	public void updateSegmentOrientation(CBoneSegment segment,
			boolean traceAndPaint) {

		for (RayTracerData data : m_SegmentData) {
			if (!data.getCBoneSegment().equals(segment))
				continue;

			final Matrix4d centerMat = new Matrix4d();
			centerMat.setIdentity();
			// Translation by the primary data's limits; sandwiching a transform between it and its
			// inverse changes the pivot of rotations, while a pure translation passes through
			// unchanged.
			centerMat.setTranslation(
					new Vector3d(m_Data.m_XLimit, m_Data.m_YLimit, m_Data.m_ZLimit));

			Matrix4d centerMatInv = new Matrix4d(centerMat);
			centerMatInv.invert();

			final Matrix4d segmentOffset = segment.segmentOffsetFromRootCenterToChildCenter();
			// Traced step by step, this yields centerInv·(segmentTransform·offset)⁻¹·center, since
			// mul(a, b) stores a·b.
			final Matrix4d imagePlaneMat = new Matrix4d(segment.getSegmentTransform());
			imagePlaneMat.mul(segmentOffset);
			imagePlaneMat.invert();
			imagePlaneMat.mul(centerMat);
			imagePlaneMat.mul(centerMatInv, imagePlaneMat);

			// centerInv·segmentTransform·center; unlike the image plane it has no offset and is
			// not inverted.
			final Matrix4d hitBufferToWorld = new Matrix4d(segment.getSegmentTransform());
			hitBufferToWorld.mul(centerMat);
			hitBufferToWorld.mul(centerMatInv, hitBufferToWorld);

			data.m_ImagePlaneTfx.set(imagePlaneMat);
			data.m_HitBufferToWorld.set(hitBufferToWorld);

			break;
		}
		// Pass false to batch several segment updates before one trace.
		if (traceAndPaint)
			traceAndPaintAfterSegmentUpdate();
	}

	/**
	 * Marks tracing and the Java3D scene as needed and declares data ready before repainting.
	 */
	public void traceAndPaintAfterSegmentUpdate() {
		m_NeedToTrace = true;
		m_NeedToUpdateJava3D = true;
		m_InitDone = true;
		repaint();
	}

	/**
	 * Acts only when an extra volume exists and tfx is not null, and writes to the last volume.
	 */
	public void setCompareTransform(Matrix4d tfx) {
		if ((m_RTData.size() > 1) && (tfx != null)) {
			m_RTData.get(m_VolumeCount - 1).m_ImagePlaneTfx.set(tfx);
			m_NeedToTrace = true;
			m_InitDone = true;
			repaint();
		}
	}

	public void setHeadOrientationMatrices(Matrix4d orientation,
			Matrix4d imagePlaneMat,
			Matrix4d hitBufferToWorld) {

		// The image plane is set only when an extra volume exists and imagePlaneMat is not null.
		if ((m_RTData.size() > 1) && (imagePlaneMat != null)) {
			m_RTData.get(m_VolumeCount - 1).m_ImagePlaneTfx.set(imagePlaneMat);
			m_RTData.get(m_VolumeCount - 1).m_HitBufferToWorld.set(hitBufferToWorld);
		}
		// Kept by reference; null is replaced by a new identity matrix.
		orientation_ = orientation;
		if (orientation_ == null) {
			orientation_ = new Matrix4d();
			orientation_.setIdentity();

		}

	}

	public void removeVolume(int id) {
		// Both -1 and 1 are mapped to RayTracerData.m_CImageId when an extra volume exists.
		if ((id == -1) || (id == 1)) {
			if (m_RTData.size() > 1) {
				RayTracerData data = m_RTData.get(1);
				id = RayTracerData.m_CImageId;
			}
		}
		RxLogWriter.LOG.debug("RayTracingPanel:removeVolume()");

		// Starts at 1, so index 0 is never removed here.
		for (int i = 1; i < m_RTData.size(); i++) {

			RayTracerData data = m_RTData.get(i);
			if (id == RayTracerData.m_CImageId) {
				m_InitDone = false;
				m_RTData.get(i).clearDataBuffers();
				m_RTData.remove(i);
				m_VolumeCount--;
				m_NeedToUpdateVOIShape = true;
				m_NeedToTrace = true;
				m_InitDone = true;
				repaint();

			}
		}

	}

	public void setVolumeVisibility(int vol, boolean isVisible, boolean repaint) {

		// An out-of-range vol is ignored, but a trace is still requested.
		if (m_RTData.size() > vol) {
			m_RTData.get(vol).m_IsVisible = isVisible;
		}

		m_NeedToTrace = true;
		if (repaint)
			repaint();

	}

	/**
	 * Clear buffers as a preparation for Garbage Collection so that memory is
	 * available.
	 */
	public void clearBuffers() {
		// Empties the volume and segment lists and the primary data so their buffers can be
		// reclaimed; m_RayTracer must exist.
		m_RTData.clear();
		if (m_Data != null)
			m_Data.clearDataBuffers();
		m_Data = null;
		m_SegmentData.clear();
		m_SegmentCount = 0;

		m_RayTracer.clearRayTracerBuffers();

		m_BufSTL = null;
		m_BufImg = null;
		m_BufImgLight = null;
		m_BufImgDbl = null;
		m_LastBufSTL = null;
		m_LastBufImg = null;
		m_LastBufImgLight = null;
		m_LastBufImgDbl = null;
		image = null;
		imageLight = null;
		m_CleanData = null;

		clearDrawBuffers();

		if (m_SurgeryMouseListener != null) {
			m_SurgeryMouseListener.clearData();
			m_SurgeryMouseListener = null;
		}
	}

	public CubeRenderer getCubeRenderer() {
		return m_CubeRenderer;
	}

	public J3DPanelRT get3DPanel() {
		if (m_J3DPanel != null) {
			return m_J3DPanel;
		}
		return null;
	}

	/**
	 * Set true if isCephDialog, else false.
	 *
	 * @param value
	 *          True if isCephDialog, else false.
	 */
	public void setIsCephDialog(boolean value) {
		m_IsCephDialog = value;
	}

	/**
	 * Set <code>true</code> if need to update rulers, else <code>false</code>.
	 *
	 * @param value
	 *          True if need to update rulers, else false.
	 */
	public void setUpdateRulers(boolean value) {
		m_NeedToUpdateRulers = value;
		m_NeedToUpdateJava3D = true;
		repaint();
	}

	/**
	 * Use transparent mask.
	 *
	 * @param value
	 *          True if use transparent mask, else false.
	 */
	public void setShowTransparent(boolean value) {
		// Rebuilding the mask shape makes the Java3D view take up the new flag; m_J3DPanel must
		// exist here.
		this.m_ShowTransparent = value;
		m_J3DPanel.resetMaskShape();
	}

	/**
	 * Set <code>true</code> if need to update Java3D.
	 *
	 * @param value
	 *          True if need to update Java3D, else false.
	 */
	public void setUpdateJava3D(boolean value) {
		m_NeedToUpdateJava3D = value;
	}

	@Override
	public Point getToolTipLocation(MouseEvent me) {
		// Tooltips appear at the panel's bottom-left corner.
		return new Point(0, getHeight());
	}

	/**
	 * Update pseudo LUT of the volume with the given id, or of the first segment
	 * when c-bone segments are used.
	 *
	 * @param id
	 *          Number of the volume.
	 * @param pseudoPoints
	 *          Points confining ranges of pseudo colors as x, y where the x-range
	 *          of one color ends and the y-range of the next color begins.
	 * @param pseudoColors
	 *          Colors for points.
	 */
	public void updatePseudoLUT(int id,
			Point2D[] pseudoPoints, Color[] pseudoColors) {

		RayTracerData data = null;
		// With c-bone segments in use the id is ignored and the first segment's tables change.
		if (m_UseCBoneSegments && (m_SegmentData != null) && (m_SegmentData.size() > 0)) {
			data = m_SegmentData.get(0);

		} else if (id < m_RTData.size()) {
			data = m_RTData.get(id);
		}

		if (data != null) {
			m_CurrentPseudoPoints = pseudoPoints;
			m_CurrentPseudoColors = pseudoColors;

			if (data.m_PseudoLUT != null) {
				Lut.calculatePseudoLUT(data.m_PseudoLUT, pseudoPoints, pseudoColors);
			}
			if (data.m_PseudoLUT4096 != null) {
				Lut.calculatePseudoLUT4096(data.m_PseudoLUT4096, pseudoPoints,
						pseudoColors);

				// Darkens the 4096-entry table by the shading strength; for example red 200 with
				// strength 1 becomes 200 × .9 = 180. The comparisons are exact, so a strength such
				// as .75 falls back to .85.
				double reduce = .85;
				if (m_ShadingStrength == 0.) {
					reduce = 1.;
				}
				if (m_ShadingStrength == .5) {
					reduce = .95;
				}
				if (m_ShadingStrength == 1.) {
					reduce = .9;
				}

				int rgbi;
				for (int i = 0; i < 4096; i++) {
					rgbi = data.m_PseudoLUT4096[i];
					// Splits the packed 0xRRGGBB value into its three 0–255 channels.
					int r = (rgbi & 0xff0000) >> 16;
					int g = (rgbi & 0xff00) >> 8;
					int b = (rgbi & 0xff);

					data.m_PseudoLUT4096r[i] = r * reduce;
					data.m_PseudoLUT4096g[i] = g * reduce;
					data.m_PseudoLUT4096b[i] = b * reduce;
				}
				if (m_IsSuperimpose) {
					// Share the color tables with the other volumes
					for (int vol = 1; vol < m_VolumeCount; vol++) {
						RayTracerData data2 = m_RTData.get(vol);
						data2.m_PseudoLUT4096r = data.m_PseudoLUT4096r;
						data2.m_PseudoLUT4096g = data.m_PseudoLUT4096g;
						data2.m_PseudoLUT4096b = data.m_PseudoLUT4096b;
					}
				}
			}
		}
	}

	public void updateJava3D() {

		m_NeedToUpdateJava3D = true;
	}

	/** @return crop limits of the primary data */
	public int[] getCrop() {
		// Needs m_Data to be set.
		return m_Data.getCrop();
	}

	/**
	 * Set crop size.
	 *
	 * @param minX
	 *          Minimum x value to set.
	 * @param maxX
	 *          Maximum x value to set.
	 * @param minY
	 *          Minimum y value to set.
	 * @param maxY
	 *          Maximum y value to set.
	 * @param minZ
	 *          Minimum z value to set.
	 * @param maxZ
	 *          Maximum z value to set.
	 * @return True if did set crop size, else false.
	 */
	public boolean setCrop(int minX, int maxX, int minY, int maxY, int minZ,
			int maxZ) {
		// Cropping is refused in superimpose view.
		if (m_IsSuperimpose) {
			return false;
		}

		if (m_Data != null && m_Data.setCrop(minX, maxX, minY, maxY, minZ, maxZ)) {
			// Moves the point of interest to the centre of the new limits, e.g. x limits 10 and 90
			// give x = 50.
			m_COI.x = (m_Data.m_XLimitMin + m_Data.m_XLimitMax) / 2.;
			m_COI.y = (m_Data.m_YLimitMin + m_Data.m_YLimitMax) / 2.;
			m_COI.z = (m_Data.m_ZLimitMin + m_Data.m_ZLimitMax) / 2.;
			return true;
		}
		return false;
	}

	/**
	 * Set image plane to the initial position and init <code>m_Cutter</code>.
	 */
	private void initPositions() {
		// Reuses the existing objects where present and resets them, so repeated initialisation
		// does not allocate new vectors.
		if (m_COI == null) {
			m_COI = new Vector4d();
		}

		if (m_EYEinit == null) {
			m_EYEinit = new Vector4d();
		} else {
			m_EYEinit.set(0., 0., 0., 0.);
		}
		if (m_ImagePlane == null) {
			m_ImagePlane = new Matrix4d();
		}
		m_ImagePlane.setIdentity();
		// w = 1 marks a point rather than a direction.
		m_COI.set(0., 0., 0., 1.);
		m_MaxRealSize = Math.max(m_Data.m_RealSizeX,
				Math.max(m_Data.m_RealSizeY, m_Data.m_RealSizeZ));
		// Set initial image plane width
		m_ImgPlaneWidth = m_Data.m_RealSizeX;
		m_ImgPlaneHeight = m_Data.m_RealSizeY;

		// Without a CubeRenderer the view starts parallel.
		showPerspective(m_CubeRenderer != null ?
				m_CubeRenderer.perspectiveAttr.getValue() : false, true);

	}

	/**
	 * Show perspective or not.
	 *
	 * @param showPerspective
	 *          Show perspective iff true.
	 */
	public void showPerspective(boolean showPerspective) {
		showPerspective(showPerspective, false);
	}

	/**
	 * Show perspective or not.
	 *
	 * @param showPerspective
	 *          Show perspective iff true.
	 * @param init
	 *          Is initialization.
	 */
	public void showPerspective(boolean showPerspective, boolean init) {

		// Eye and image plane take the same positions in both modes (x = 600 and x = 300); only
		// the plane's size changes.
		if (showPerspective) {
			m_EYEinit.set(600., 0., 0., 1.);
			m_ImagePlane.setColumn(3, 300., 0., 0., 1.);

			// Halves the plane only at init or when leaving parallel mode, so repeated perspective
			// calls do not keep shrinking it; 110 becomes 55 and returns to 110 when parallel mode
			// comes back.
			if (init || m_ParallelProjection) {
				m_ImgPlaneWidth /= 2.;
				m_ImgPlaneHeight /= 2.;
			}
		} else {
			m_EYEinit.set(600., 0., 0., 1.);
			m_ImagePlane.setColumn(3, 300., 0., 0., 1.);
			if (!m_ParallelProjection) {
				m_ImgPlaneWidth *= 2.;
				m_ImgPlaneHeight *= 2.;
			}
		}

		// With m_VolumeRay_2 of 100 the cutter is 100 − 600 = −500, so the Java3D front clip is
		// set to 499.9.
		m_Cutter = m_VolumeRay_2 - m_EYEinit.x;
		m_InitCutter = m_Cutter;

		if (m_UseJ3DRendering && (m_J3DPanel != null)) {
			m_J3DPanel.setProjection(!showPerspective);
			// Any cutter at or above −1 keeps the front clip at 1.
			if (m_Cutter >= -1.) {
				m_J3DPanel.setFrontClipDistance(1.);
			} else {
				m_J3DPanel.setFrontClipDistance((-m_Cutter) - .1);
			}
		}

		// Updated last because the size checks above read the previous mode.
		m_ParallelProjection = !showPerspective;
	}

	/**
	 * Show VBox or not.
	 *
	 * @param showVBox
	 *          Show VBox iff true.
	 */
	public void setShowVBox(boolean showVBox) {
		if (m_J3DPanel != null) {
			m_J3DPanel.setShowVBox(showVBox);
		}
	}

	/**
	 * Show profile or not.
	 *
	 * @param showProfile
	 *          Show profile iff true.
	 */
	public void setShowProfile(boolean showProfile) {
		if (m_J3DPanel != null) {
			m_J3DPanel.setShowProfile(showProfile);
		}
	}

	/**
	 * Enable and disable visual smoothing, with repaint.
	 *
	 * @param on
	 *          Enable visual smoothing iff true.
	 */
	public void setSmoothing(boolean on) {
		// Smoothing changes made through this form always repaint.
		setSmoothing(on, true);
	}

	boolean m_AutoLevels = false;

	public void setSmoothing(boolean on, boolean repaint) {
		if (m_Data == null || m_Data.m_Data == null)
			return;
		if (on) {
			// Filtering runs only while m_SmoothedData is null; after that, later calls to this
			// method or setSharpening reuse whichever result is already stored.
			if (m_Data.m_SmoothedData == null) {
				{
					long t1 = System.nanoTime();
					RxLogWriter.LOG
							.debug("RayTracingPanel:setSmoothing:calculating smoothed volume");
					this.setCursor(Cursor
							.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// New short arrays start at zero and the loops skip the outer voxel layer, so
					// border voxels of the result stay 0.
					m_Data.m_SmoothedData = new short[m_Data.m_Data.length][m_Data.m_Data[0].length];
					final int[] weigths = new int[] { 1, 2, 1, 2, 4, 2, 1, 2, 1,
							2, 4, 2, 4, 8, 4, 2, 4, 2, 1, 2, 1, 2, 4, 2, 1, 2,
							1 };
					Thread[] threads = new Thread[m_CPUcount];
					// Example: 100 slices on 4 threads gives zstep 25, so the bands are 1–25,
					// 25–50, 50–75 and 75–99 (stop exclusive); z=0 and z=99 are skipped so z-1 and
					// z+1 always exist.
					final int zstep = m_Data.m_VoxelsZ / m_CPUcount;
					for (int t = 0; t < m_CPUcount; t++) {
						final int startz = (t == 0 ? 1 : (t) * zstep);
						final int stopz = (t == m_CPUcount - 1 ? m_Data.m_VoxelsZ - 1
								: (t + 1) * zstep);
						threads[t] = new Thread(new Runnable() {
							public void run() {
								final short[][] data = m_Data.m_Data;
								final short[][] aves = m_Data.m_SmoothedData;
								final int ys = m_Data.m_VoxelsY;
								final int xs = m_Data.m_VoxelsX;
								// Bands never overlap and each thread writes only its own slices,
								// so join is the only synchronisation needed.
								for (int z = startz; z < stopz; z++) {
									for (int y = 1; y < ys - 1; y++) {
										final int yxs = y * xs;
										final int yxspx = yxs + xs;
										final int yxsmx = yxs - xs;
										for (int x = 1; x < xs - 1; x++) {
											// Weights are 8 for the centre, 4 for the six face
											// neighbours, 2 for the twelve edge neighbours and 1
											// for the eight corners, which sums to 64, hence the
											// division; the sum is built in int before the cast to
											// short.
											final int yxsx = yxs + x;
											// filter offsets, when present, replace the weighted 3x3x3 average
											if (FilterVolume.offsets != null)
												aves[z][yxsx] = (short) (data[z][yxsx] - FilterVolume.offsets[z][yxsx]);
											else
												aves[z][yxsx] = (short) ((8
														* data[z][yxsx]
														+ 4
														* data[z][yxsx + 1]
														+ 4
														* data[z][yxspx + x]
														+ 4
														* data[z][yxsx - 1]
														+ 4
														* data[z][yxsmx + x] + 4
														* data[z - 1][yxsx] + 4
														* data[z + 1][yxsx] + 2
														* data[z][yxspx + x - 1] + 2
														* data[z][yxspx + x + 1] + 2
														* data[z][yxsmx + x - 1] + 2
														* data[z][yxsmx + x + 1] + 2
														* data[z + 1][yxsx + 1] + 2
														* data[z + 1][yxspx + x] + 2
														* data[z + 1][yxsx - 1] + 2
														* data[z + 1][yxsmx + x] + 2
														* data[z - 1][yxsx + 1] + 2
														* data[z - 1][yxspx + x] + 2
														* data[z - 1][yxsx - 1] + 2
														* data[z - 1][yxsmx + x] + 1
														* data[z - 1][yxsmx + x + 1] + 1
														* data[z - 1][yxspx + x - 1] + 1
														* data[z - 1][yxspx + x + 1] + 1
														* data[z - 1][yxsmx + x - 1] + 1
														* data[z + 1][yxsmx + x + 1] + 1
														* data[z + 1][yxspx + x - 1] + 1
														* data[z + 1][yxspx + x + 1] + 1 * data[z + 1][yxsmx + x - 1]) / (64));
										}
									}
								}

							}
						});
						threads[t].start();
					}
					// An interrupted join is ignored and the loop moves on to the next thread.
					for (int t = 0; t < m_CPUcount; t++)
						try {
							threads[t].join();
						} catch (InterruptedException e1) {
						}

					this.setCursor(Cursor
							.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					RxLogWriter.LOG.debug("RayTracingPanel:setSmoothing:calculating smoothed volume:done:"
							+ ((float) ((System.nanoTime() - t1) / 1E06)));
					// The unfiltered array is kept so that turning the filter off can restore it.
					m_Data.m_OrigData = m_Data.m_Data;
				}
			}
			m_Smoothing = 1;
			// Clearing m_ThresholdMarked before markThreshold makes the threshold marks be rebuilt
			// from the newly active array.
			m_Data.m_Data = m_Data.m_SmoothedData;
			m_Data.m_ThresholdMarked = false;
			m_Data.markThreshold();
		} else {
			m_Smoothing = 0;
			// If no filter has ever run, m_OrigData is null and m_Data stays as it is.
			if (m_Data.m_OrigData != null) {
				m_Data.m_Data = m_Data.m_OrigData;
				m_Data.m_ThresholdMarked = false;
				m_Data.markThreshold();
			}
		}
		m_NeedToDrawSurface = true;
		m_NeedToTrace = true;
		if (repaint)
			repaint();
	}

	public void setSharpening(boolean on, boolean repaint) {
		if (m_Data == null || m_Data.m_Data == null)
			return;
		if (on) {
			if (m_Data.m_SmoothedData == null) {
				m_Data.m_SmoothedData = new short[m_Data.m_Data.length][m_Data.m_Data[0].length];
				Thread[] threads = new Thread[m_CPUcount];
				final int zstep = m_Data.m_VoxelsZ / m_CPUcount;
				for (int t = 0; t < m_CPUcount; t++) {
					// The kernel reaches two slices in each direction, so bands start at 2 and the
					// last one stops at m_VoxelsZ-2; rows and columns likewise run from 2 to
					// size-3.
					final int startz = (t == 0 ? 2 : (t) * zstep);
					final int stopz = (t == m_CPUcount - 1 ? m_Data.m_VoxelsZ
							- 2 : (t + 1) * zstep);
					threads[t] = new Thread(new Runnable() {
						public void run() {
							final short[][] data = m_Data.m_Data;
							final short[][] aves = m_Data.m_SmoothedData;
							final int ys = m_Data.m_VoxelsY;
							final int xs = m_Data.m_VoxelsX;
							for (int z = startz; z < stopz; z++) {
								for (int y = 2; y < ys - 2; y++) {
									final int yxs = y * xs;
									final int yxspx = yxs + xs;
									final int yxsmx = yxs - xs;
									final int yxspxpx = yxs + xs + xs;
									final int yxsmxmx = yxs - xs - xs;
									for (int x = 2; x < xs - 2; x++) {
										// The 75 voxels are the full 3x3x3 cube plus six groups of
										// eight voxels at offset 2 along one or more axes.
										final int yxsx = yxs + x;
										// mean of a 75-voxel neighbourhood, used as an unsharp mask
										final short avevv2 = (short) (((data[z][yxsx]
												+ data[z][yxsx + 1]
												+ data[z][yxspx + x]
												+ data[z][yxsx - 1]
												+ data[z][yxsmx + x]
												+ data[z - 1][yxsx]
												+ data[z + 1][yxsx]
												+ data[z][yxspx + x - 1]
												+ data[z][yxspx + x + 1]
												+ data[z][yxsmx + x - 1]
												+ data[z][yxsmx + x + 1]
												+ data[z + 1][yxsx + 1]
												+ data[z + 1][yxspx + x]
												+ data[z + 1][yxsx - 1]
												+ data[z + 1][yxsmx + x]
												+ data[z - 1][yxsx + 1]
												+ data[z - 1][yxspx + x]
												+ data[z - 1][yxsx - 1]
												+ data[z - 1][yxsmx + x]
												+ data[z - 1][yxsmx + x + 1]
												+ data[z - 1][yxspx + x - 1]
												+ data[z - 1][yxspx + x + 1]
												+ data[z - 1][yxsmx + x - 1]
												+ data[z + 1][yxsmx + x + 1]
												+ data[z + 1][yxspx + x - 1]
												+ data[z + 1][yxspx + x + 1] + data[z + 1][yxsmx
												+ x - 1]) + (data[z - 1][yxsmx
												+ x + 2]
												+ data[z - 1][yxspx + x - 2]
												+ data[z - 1][yxspx + x + 2]
												+ data[z - 1][yxsmx + x - 2]
												+ data[z + 1][yxsmx + x + 2]
												+ data[z + 1][yxspx + x - 2]
												+ data[z + 1][yxspx + x + 2] + data[z + 1][yxsmx
												+ x - 2]) + (data[z - 2][yxsmx
												+ x + 1]
												+ data[z - 2][yxspx + x - 1]
												+ data[z - 2][yxspx + x + 1]
												+ data[z - 2][yxsmx + x - 1]
												+ data[z + 2][yxsmx + x + 1]
												+ data[z + 2][yxspx + x - 1]
												+ data[z + 2][yxspx + x + 1] + data[z + 2][yxsmx
												+ x - 1]) + (data[z - 2][yxsmx
												+ x + 2]
												+ data[z - 2][yxspx + x - 2]
												+ data[z - 2][yxspx + x + 2]
												+ data[z - 2][yxsmx + x - 2]
												+ data[z + 2][yxsmx + x + 2]
												+ data[z + 2][yxspx + x - 2]
												+ data[z + 2][yxspx + x + 2] + data[z + 2][yxsmx
												+ x - 2]) + (data[z - 1][yxsmxmx
												+ x + 2]
												+ data[z - 1][yxspxpx + x - 2]
												+ data[z - 1][yxspxpx + x + 2]
												+ data[z - 1][yxsmxmx + x - 2]
												+ data[z + 1][yxsmxmx + x + 2]
												+ data[z + 1][yxspxpx + x - 2]
												+ data[z + 1][yxspxpx + x + 2] + data[z + 1][yxsmxmx
												+ x - 2]) + (data[z - 2][yxsmxmx
												+ x + 1]
												+ data[z - 2][yxspxpx + x - 1]
												+ data[z - 2][yxspxpx + x + 1]
												+ data[z - 2][yxsmxmx + x - 1]
												+ data[z + 2][yxsmxmx + x + 1]
												+ data[z + 2][yxspxpx + x - 1]
												+ data[z + 2][yxspxpx + x + 1] + data[z + 2][yxsmxmx
												+ x - 1]) + (data[z - 2][yxsmxmx
												+ x + 2]
												+ data[z - 2][yxspxpx + x - 2]
												+ data[z - 2][yxspxpx + x + 2]
												+ data[z - 2][yxsmxmx + x - 2]
												+ data[z + 2][yxsmxmx + x + 2]
												+ data[z + 2][yxspxpx + x - 2]
												+ data[z + 2][yxspxpx + x + 2] + data[z + 2][yxsmxmx
												+ x - 2])) / (75));
										// Adds the difference from the local mean to the voxel,
										// i.e. 2·v − mean: v=1000 with mean 900 gives 1100, while
										// v=100 with mean 300 gives −100, which is stored as 0.
										final int sharpened = data[z][yxsx]
												+ (data[z][yxsx] - avevv2);
										if (sharpened < 0)
											aves[z][yxsx] = 0;
										else
											aves[z][yxsx] = (short) sharpened;
									}
								}
							}

						}
					});
					threads[t].start();
				}
				for (int t = 0; t < m_CPUcount; t++)
					try {
						threads[t].join();
					} catch (InterruptedException e1) {
					}
				// Saved so the off branch can put the unsharpened array back.
				m_Data.m_OrigData = m_Data.m_Data;
			}
			m_Smoothing = 1;
			m_Data.m_Data = m_Data.m_SmoothedData;
			m_Data.m_ThresholdMarked = false;
			m_Data.markThreshold();
		} else {
			m_Smoothing = 0;
			if (m_Data.m_OrigData != null) {
				m_Data.m_Data = m_Data.m_OrigData;
				m_Data.m_ThresholdMarked = false;
				m_Data.markThreshold();
			}
		}
		m_NeedToDrawSurface = true;
		m_NeedToTrace = true;
		if (repaint)
			repaint();
	}

	/**
	 * Only sets the flag and asks for a retrace and repaint; the volume arrays are left alone.
	 */
	public void setDistanceBlur(boolean on) {
		m_DoDistanceBlur = on;
		m_NeedToDrawSurface = true;
		m_NeedToTrace = true;
		this.repaint();
	}

	public void setAutoLevels(boolean on) {
		m_AutoLevels = on;
		m_NeedToDrawSurface = true;
		m_NeedToTrace = true;
		this.repaint();
	}

	/**
	 * Derives the camera from the eye-to-COI direction and a given ray: the cross product of ray
	 * and dir, with its components rotated (x←y, y←z, z←x), becomes m_Up, and the field of view is
	 * twice the angle between them in degrees, so 30° (π/6) gives 60.
	 */
	public void computeCameraParameters(Vector3d ray) {
		final Vector3d dir = new Vector3d((m_COI.x - m_Data.m_EYE.x),
				(m_COI.y - m_Data.m_EYE.y), (m_COI.z - m_Data.m_EYE.z));
		final double ang = dir.angle(ray);
		// The cross product overwrites dir, which is why the angle is taken first.
		dir.cross(ray, dir);
		m_Up.x = dir.y;
		m_Up.y = dir.z;
		m_Up.z = dir.x;
		m_FOV = ang * (180 / Math.PI) * 2;
	}

	/**
	 * Puts the light opposite the current pan (pan + π) at the current tilt; in rotating mode the
	 * retrace flag is cleared, and otherwise it is set.
	 */
	public void setLightMode(boolean rotate) {
		m_LightPan = m_CurPan + (Math.PI);
		m_LightTilt = m_CurTilt;
		m_LightMode = rotate ? 2 : 0;
		m_NeedToTrace = rotate ? false : true;
	}

	/**
	 * True for NaN and for either infinity.
	 */
	private boolean isNotANumber(double n) {
		if (Double.isNaN(n))
			return true;
		if (Double.isInfinite(n))
			return true;
		return false;
	}

	/**
	 * Scales a 0..1 transparency to the 0..255 mix, e.g. 0.4 gives 102; values outside that range
	 * are clamped by setTransparencyMix.
	 */
	public void updateVolumeTransparency(float transparency) {
		RxLogWriter.LOG.debug("RayTracingPanel:updateVolumeTransparency(): "
				+ transparency);
		setTransparencyMix((int) (255 * transparency), true);
	}

	/**
	 * Returns the count from updateMask, or 0 when the geometry is not flagged for update, no J3D
	 * panel exists or the mask is empty.
	 */
	private int updateGeometry() {
		if (m_NeedToUpdateGeometry && m_J3DPanel != null) {
			int quads = m_RayTracer.updateMask(m_BufImgWidth - 1,
					m_BufImgHeight - 1);
			if (quads == 0)
				return 0;
			if (m_J3DPanel != null) {
				Shape3D mask_shape = m_J3DPanel.getMaskShape();
				// The mask shape is created on first use and then given a fresh geometry below.
				if (mask_shape == null) {
					m_J3DPanel.createDrawMask(!m_UseCBoneSegments);
					mask_shape = m_J3DPanel.getMaskShape();
				} else if (m_RayTracer.m_TriangleCoords.length == m_RayTracer.m_PrevCoordArraySize) {
					// same array size: the referenced data is reused in place
					TriangleArray ga = (TriangleArray) mask_shape
							.getGeometry();
					// Java 3D by-reference geometry must be changed through updateData; the arrays
					// were already refilled in place, so the empty updater only signals that the
					// data changed.
					if (ga != null) {
						ga.updateData(new GeometryUpdater() {

							@Override
							public void updateData(Geometry geometry) {

							}
						});
						return quads;
					}
				}
				// Vertex count is three times the returned count; coordinates and colours are
				// referenced straight from the ray tracer's arrays.
				TriangleArray tr = new TriangleArray(quads * 3,
						GeometryArray.COORDINATES | GeometryArray.COLOR_3
								| GeometryArray.BY_REFERENCE);
				tr.setCapability(19);
				tr.setCapability(20);
				tr.setCoordRefFloat(m_RayTracer.m_TriangleCoords);
				tr.setColorRefFloat(m_RayTracer.m_TriangleColors);
				mask_shape.setGeometry(tr);
				// Recording the length lets the next call take the in-place update path while the
				// size stays the same.
				m_RayTracer.m_PrevCoordArraySize = m_RayTracer.m_TriangleCoords.length;
			}
			return quads;
		}
		return 0;
	}

	/**
	 * Alpha mask for pixels marked behind in setTransparency2; twice this value, clamped to
	 * 0..255, masks pixels in front. With 102 the masks are 102 and 204.
	 */
	/**
	 * Defaults to 40% of 255, which is 102 in integer arithmetic.
	 */
	int m_TransparencyMix = 1 * 255 * 40 / 100;

	boolean m_UseTransparencyMix = true;

	public boolean m_CalledFromGuide = false;

	/**
	 * Clamps to 0..255, so −5 becomes 0 and 300 becomes 255, then forces a retrace and repaint.
	 */
	public void setTransparencyMix(int mix, boolean flag) {
		if (mix < 0)
			mix = 0;
		if (mix > 255)
			mix = 255;
		m_TransparencyMix = mix;
		m_UseTransparencyMix = flag;
		m_NeedToTrace = true;
		repaint();
	}

	public int getTransparencyMix() {
		return m_TransparencyMix;
	}
    /**
     * Closes the drawn path and fills it on both overlays instead of only stroking it.
     */
	/**
	 * In this mode paint draws m_PaintOverlay2 at full opacity and initOverlay does not wipe the
	 * overlay.
	 */
	boolean m_DrawAreaMode = false;
    /**
     * Paints the stroke as a wide eraser band, and makes mouse moves show the eraser cursor.
     */
	/**
	 * In this mode paint may reuse m_BufImgDbl and blends m_PaintOverlay at half opacity.
	 */
	boolean m_DrawRemoveMode = false; 
    /**
     * Stroke preview layer, fully cleared and redrawn on every drag event; both overlays must be
     * backed by a DataBufferInt for the pixel clears to work.
     */
    BufferedImage m_PaintOverlay;
	public BufferedImage m_PaintOverlay2;
	// sets the alpha of each overlay pixel depending on whether the ray tracer hit the matching rendered pixel
	public void setTransparency2(BufferedImage image, double imagew, double imageh, double image2w, double image2h) {

		// imagew/imageh size the image and image2w/image2h size the depth buffers; each image
		// pixel reads the nearest depth sample. Example: a 200-wide image over a 400-wide depth
		// buffer gives scalex 2, so column 10 reads depth column 20.
		WritableRaster raster=image.getRaster();
		double scalex=(image2w/imagew);
		double scaley=(image2h/imageh);
		final int w=(int)imagew;
		final int h=(int)imageh;
		final int w2=(int)image2w;
		boolean is_int_buffer=false;
		// Int rasters are edited as ARGB words; byte rasters are read through a big-endian int
		// view and written byte by byte, with alpha at byte 0 of each 4-byte pixel.
		if (raster.getDataBuffer() instanceof DataBufferInt) {
			is_int_buffer=true;
		}

		int[] sibuffer=null;
		
		byte[] sbuffer=null;
			IntBuffer sibuf;
		// transparency
		if (is_int_buffer) {
			DataBufferInt dbi=(DataBufferInt)raster.getDataBuffer();
			sibuffer=dbi.getData();
			sibuf=IntBuffer.wrap(sibuffer);
			}
		else {
		DataBufferByte dbi=(DataBufferByte)raster.getDataBuffer();
		sbuffer=dbi.getData();
		ByteBuffer buf=ByteBuffer.wrap(sbuffer, 0, sbuffer.length);
		sibuf=buf.asIntBuffer();
	
		}
		final IntBuffer ibuf=sibuf;    
		final int [] ibuffer=sibuffer;
		final byte []buffer=sbuffer;
	    // Marks pixels whose colour was filled from neighbours, plus the pixel to their right; it
	    // is allocated and read only when the mix is on.
	    final byte[] fbehind=new byte[m_UseTransparencyMix?(w*h):0];
	    int behind_transparency=m_TransparencyMix;
	    int infront_transparency=m_TransparencyMix*2;
	    // Clamped so the byte masks stay within 0..255; a mix of 200 gives 400 in front, cut to
	    // 255.
	    if (behind_transparency<0) behind_transparency=0;
	    if (infront_transparency<0) infront_transparency=0;
	    if (behind_transparency>255) behind_transparency=255;
	    if (infront_transparency>255) infront_transparency=255;

	    final byte fbehind_transparency=(byte)(behind_transparency&255);
	    final byte finfront_transparency=(byte)(infront_transparency&255);		
			final int w4=w*4;
		 // ProcessTools splits the rows across threads; each pass writes its own pixel, apart from
		 // the averaging, which reads neighbours and also marks the next pixel.
		 ProcessTools.ParallelPart inner=new ProcessTools.ParallelPart(){
			 @Override
			 public void runWithRange(int min, int max, int threadNo) {

					int byteint;
					int byteint2;
					for (int i=min;i<max;i++) {
						// Start of the depth-buffer row nearest to image row i, rounding half up.
						int i2w2=(int)(scaley*i+0.5)*w2;
					for (int j=0;j<w;j++) {
						int offset1=i*w+j;
						int offset14=offset1*4;
						byteint=ibuf.get(offset1);
						
						// With the mix on, a black pixel still counts as drawn content when this
						// neighbour has colour, which lets the averaging below fill it.
						byteint2=(j<w-1)?ibuf.get(offset1+1):ibuf.get(offset1-1);
						// if one of byteint or byteint2 is not 0, there may be a ray in front of a cbct background voxel
						boolean foundJ3DPixel=false;
						boolean crissAndCross=false;
						{
						boolean criss=(byteint&0xffffff)!=0;
						boolean cross=(byteint2&0xffffff)!=0;
						if (m_UseTransparencyMix) {
							crissAndCross=criss&cross;
							foundJ3DPixel=criss||cross;
						}
						else {
							foundJ3DPixel=criss; // no cross&&criss requirement during ray compositing phase
						}
						}
						if (foundJ3DPixel) {
							boolean hit=false;
							int doff=i2w2+(int)(scalex*j+0.5);
							// A non-negative depth in either buffer means the ray hit the volume
							// here; the second buffer may be null.
							if (doff<m_RayTracer.m_DepthBuffer.length&&m_RayTracer.m_DepthBuffer[doff]>=0) {
								hit=true;							
							}
							else if (m_RayTracer.m_DepthBuffer2 !=null&&doff<m_RayTracer.m_DepthBuffer2.length && m_RayTracer.m_DepthBuffer2[doff]>=0) {
								hit=true;
							}
							
						if (ibuffer!=null) {
							// AND masks only clear alpha bits: 0xc0 turns an opaque 255 into 192,
							// and the last branch leaves the word unchanged.
							if (hit&&m_ShowTransparent&&!m_IsCephDialog) {
								ibuffer[offset1]=ibuffer[offset1] & 0xc0ffffff;
							}
							else if (m_IsCephDialog) {
								int tr=((m_CephTransparency&0xff)<<24)|0xffffff;
								ibuffer[offset1]=ibuffer[offset1] & tr;
							}
							else {
								ibuffer[offset1]= ibuffer[offset1] & 0xffffffff;
							}
						}
						else {
						if (hit&&m_ShowTransparent&&!m_IsCephDialog) {
							if (m_UseTransparencyMix) {
							{
								// average the colours of the non-black neighbours
								if (buffer[offset14+1]==0&&buffer[offset14+2]==0&&buffer[offset14+3]==0)
									// black pixel
								{
								int r=0;
								int g=0;
								int b=0;
								int c=0;
								int offset=offset14+5;
								if (offset>=0&&offset+2<buffer.length&&(buffer[offset]!=0||buffer[offset+1]!=0||buffer[offset+2]!=0)) {
									r+=(buffer[offset]&0xff);
									g+=(buffer[offset+1]&0xff);
									b+=(buffer[offset+2]&0xff);
									c++;

								}
								offset-=8;
								if (offset>=0&&offset+2<buffer.length&&(buffer[offset]!=0||buffer[offset+1]!=0||buffer[offset+2]!=0)) {
									r+=(buffer[offset]&0xff);
									g+=(buffer[offset+1]&0xff);
									b+=(buffer[offset+2]&0xff);
									c++;

								}
								offset=offset+4+w4;
								if (offset>=0&&offset+2<buffer.length&&(buffer[offset]!=0||buffer[offset+1]!=0||buffer[offset+2]!=0)) {
									r+=(buffer[offset]&0xff);
									g+=(buffer[offset+1]&0xff);
									b+=(buffer[offset+2]&0xff);
									c++;

								}
								offset=offset-4-w4-w4;							
								if (offset>=0&&offset+2<buffer.length&&(buffer[offset]!=0||buffer[offset+1]!=0||buffer[offset+2]!=0)) {
									r+=(buffer[offset]&0xff);
									g+=(buffer[offset+1]&0xff);
									b+=(buffer[offset+2]&0xff);
									c++;

								}
								// With no coloured sample the pixel stays black but is still
								// marked behind.
								if (c>0) {																
								buffer[offset14+1]=(byte)((r)/c);
								buffer[offset14+2]=(byte)((g)/c);
								buffer[offset14+3]=(byte)((b)/c);	
								}
								fbehind[offset1]=1;
								if (offset1+1<fbehind.length) {
								fbehind[offset1+1]=1;
								}
								}
							}
							// Pixels marked behind take the lower mask, so filled pixels fade more
							// than ordinary ones.
							if (fbehind[offset1]==0) {
							buffer[offset14]=(byte) (buffer[offset14]&finfront_transparency);
							}
							else {
								buffer[offset14]=(byte) (buffer[offset14]&fbehind_transparency);
							}
							}
							else {
								buffer[offset14]=(byte) (buffer[offset14]&0xc0);
							}
						}
						else if (m_IsCephDialog) {
							    int tr=(m_CephTransparency&0xff);
								buffer[offset14]=(byte) (buffer[offset14]& tr);
						}
						else if (!m_CalledFromGuide){
							// Black pixels over missed rays keep at most alpha 0x20; coloured ones
							// get the in-front mask.
							if (buffer[offset14+1]==0&&buffer[offset14+2]==0&&buffer[offset14+3]==0)
								// black pixel
							{
							buffer[offset14]=(byte) (buffer[offset14]&0x20);

							}
							else {
							buffer[offset14]=(byte) (buffer[offset14]&finfront_transparency);
							}
						}
						else {
							buffer[offset14]=(byte) (buffer[offset14]&0xff);
						}
						
					}}
					else 	if (ibuffer!=null) {
					ibuffer[offset1]&=0xffffff;
				}
				else {
					buffer[offset14]=(byte) (0x0);
				}
					}
				}
				}
			 public String getName() {
				 return "RayTracingPanel:setTransparency2";			 
			 }
				};
		ProcessTools.parallelizeThis(inner, h);
	}
	
	
	/**
	 * Applies one alpha mask to every non-black pixel and clears alpha on black ones, with no
	 * depth test. For int rasters the value is shifted into the alpha byte, so 128 gives the mask
	 * 0x80ffffff.
	 */
	public void setTransparency(BufferedImage image, int transparency) {

		WritableRaster raster=image.getRaster();
		if (raster.getDataBuffer() instanceof DataBufferInt) {
			int transparency_mask=(transparency<<24)|0x00ffffff;
			DataBufferInt dbi=(DataBufferInt)raster.getDataBuffer();
			int[] buffer=dbi.getData();
			for (int i=0;i<buffer.length;i++) {
				// transparent background
				if ((buffer[i]&0xffffff)!=0) {
				buffer[i]=buffer[i] &transparency_mask ;
				}
				else {
				buffer[i]=buffer[i] &0x00ffffff;		
				}
			}
		}
		if (raster.getDataBuffer() instanceof DataBufferByte) {
			DataBufferByte dbi=(DataBufferByte)raster.getDataBuffer();
			byte[] buffer=dbi.getData();
			ByteBuffer buf=ByteBuffer.wrap(buffer, 0, buffer.length);
			IntBuffer ibuf=buf.asIntBuffer();
			int byteint;
			for (int i=0;i<buffer.length;i+=4) {
				// transparent background 
				byteint=ibuf.get();
				if ((byteint&0xffffff)!=0) {
				buffer[i]=(byte) (buffer[i]&transparency);
				}
				else {
				buffer[i]=(byte) 0x00;		
				}
			}
		}
		

	}	

	
	private void waitThreadsToFinish() {
	}
	int catcher=0;
	 /**
	  * Does nothing until ray tracer data exists, and ignores negative values; only a positive
	  * threshold makes the ray tracer allocate its soft-tissue buffers.
	  */
	 public void setThreshold2(int threshold) {
		 if (m_Data!=null) {
		 if (threshold==0) {
		 m_Data.m_Threshold2=threshold;
		 }
		 if (threshold>0) {
			 m_Data.m_Threshold2=threshold;
			 m_RayTracer.allocateSoftTissueBuffers();
		 }
		 }
	 }
	/**
	 * Delegates to the ray tracer data, so m_Data must be set first.
	 */
	private LineArray getVOIShapeGeometry() {
		return m_Data.getVOIShapeGeometry();
	}
	public void setShowJava3D(boolean value) {
		m_ShowJava3D=value;
	}
	int m_OldThreshold=-1;
	boolean m_OldDoPreview;

	/**
	 * Used only when both values exceed 10.
	 */
	public int m_ForcedWidth;
	public int m_ForcedHeight;
	/**
	 * Hiding saves the current threshold and preview flag before overriding them; showing restores
	 * them only once something was saved, since m_OldThreshold starts at -1.
	 */
	public void setShowXRay(boolean value) {
		if (!value) {
			int old=getThreshold();
			m_OldDoPreview=m_DoPreview;
			setThreshold(0xfff); 
			m_OldThreshold=old;
		}
		else {
			if (m_OldThreshold>=0) {
				setThreshold(m_OldThreshold);
				m_DoPreview=m_OldDoPreview;
			}
		}
		m_ShowXRay=value;
		// Runs after the save above, so the preview flag restored later is the one from before
		// hiding.
		if (!value) {
			m_DoPreview=false;
			m_FastRendering=false;
		}
	}
	public boolean showXRayOverlay() {
		return m_ShowXRay;
	}
	public boolean showAnnotationOverlay() {
		return m_ShowJava3D;
	}

	/**
	 * Keeps the overlay pass running once more after children disappear, so the old overlay is
	 * painted over.
	 */
	boolean m_HadChildrenLastTime = false;
int paint_count=0;
int repaint_count=0;
/**
 * Counts requests, not actual paints, since Swing may merge several requests into one paint.
 */
public void repaint() {
	super.repaint();
	repaint_count++;
}
	boolean waitUntilCutIsReady_=false;
	public volatile boolean waitUntilCephIsReady=false;
	@Override
	public void paint(Graphics g)
	{
		// Skips painting entirely while ceph processing runs.
		if (m_IsCephDialog&&waitUntilCephIsReady) {
			RxLogWriter.LOG.debug("RayTracingPanel:paint:blocked due to ceph processing");
			return;
		}
		if (m_UseCBoneSegments) {
			// While a bone cut is pending, the trace and Java3D update requests are dropped.
			if (waitUntilCutIsReady_) {
			m_NeedToTrace=false;
			m_NeedToUpdateJava3D=false;
			}
		}
		
		if (g != null)
		{
			// In draw remove mode the cached image replaces a new rendering unless a trace was
			// requested.
			if (m_DrawRemoveMode&&!m_NeedToTrace) {
				if (m_BufImgDbl!=null) {
					g.drawImage(m_BufImgDbl, 0, 0,null);
				}
			}
			else {
				
			paintRenderedImage(g);
			}
			if (m_PaintOverlay!=null&&m_DrawRemoveMode) {
				Composite old=((Graphics2D)g).getComposite();
				((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				g.drawImage(m_PaintOverlay,0,0,null);
				((Graphics2D)g).setComposite(old);
}
			if (m_PaintOverlay2!=null&&m_DrawAreaMode) {
				Composite old=((Graphics2D)g).getComposite();
				((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
				g.drawImage(m_PaintOverlay2,0,0,null);
				((Graphics2D)g).setComposite(old);
			}
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			
// Reallocated on any size change, which discards strokes drawn on the overlay in the drawing
// modes.
if (m_PaintOverlay==null||m_PaintOverlay.getHeight()!=getHeight()||m_PaintOverlay.getWidth()!=getWidth()) {
	m_PaintOverlay=new BufferedImage(getWidth(), getHeight(), 
			BufferedImage.TYPE_INT_ARGB);

}
			Graphics2D g2d=null;
			if (rotationTool_ != null)
			{
				// draw rotation tool overlay
				g2d = initOverlay(g2d);
rotationTool_.drawRotationTool2D(g2d, new Dimension(getWidth(), getHeight()));
				// draw anatomic landmarks

int configuration=3;
// With the rotation tool shown, landmarks come from configuration 3 and are drawn with the flag
// set to true.
ArrayList <AnatomicLandmark>landmarks= m_RenderingPanel.m_ActionController.getAnatomicLandmarks(configuration);
paintProjectedAnatomicalLandmarks(g2d, landmarks, true);
			}
			
			
			ActionController actionController=m_RenderingPanel.m_ActionController;
			if (actionController!=null) {
				if (actionController.getShowCephPoints()) {
					// Ceph points are drawn here only when the rotation tool is absent, since that
					// branch has already drawn landmarks.
					if (rotationTool_ == null)
					{
						g2d = initOverlay(g2d);
				ArrayList<AnatomicLandmark> landmarks;
				landmarks=actionController.getAnatomicLandmarks(actionController.getCurrentLandmarkConfiguration());
				paintProjectedAnatomicalLandmarks(g2d, landmarks, false);
				}
				}
				if (actionController.getShowRootPoints()) {
					ArrayList<AnatomicLandmark> landmarks;
					landmarks=actionController.getRootTips();
					paintProjectedAnatomicalLandmarks(g2d, landmarks, false);
					}	
					if (actionController.getShowCephMeasurements()) {
						if (rotationTool_ == null)
						{
							g2d = initOverlay(g2d);
							paintDistanceAnnotationLabels(g2d);

						}
					}
			}
			
		if (m_RenderingPanel.getShowMeasurementGrid()&&m_UseCBoneSegments) {
			g2d = initOverlay(g2d);
			drawGrid(g2d);
		}
		
		if (m_RenderingPanel.getSegmentationMode()==JawSegmentationController.SEGMENTATION_MODE_MANDIBLE_CLEANING||
				m_RenderingPanel.getSegmentationMode()==JawSegmentationController.SEGMENTATION_MODE_MAXILLA_CLEANING) {
			g2d = initOverlay(g2d);	
			paintJawSegmentationCleaningOverlay(g2d);
		}
		// The overlay is composited only when something drew on it this time or a drawing mode
		// keeps strokes on it, so earlier annotations stay hidden otherwise.
		if (g2d!=null||m_DrawRemoveMode||m_DrawAreaMode) {
			Composite old=((Graphics2D)g).getComposite();
			((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
			g.drawImage(m_PaintOverlay,0,0,null);
			((Graphics2D)g).setComposite(old);
		}
		}
	}

	/**
	 * Creates the overlay graphics once per paint and returns that same object on later calls. The
	 * first call wipes the overlay to transparent except in the drawing modes, where it holds the
	 * user's strokes. The int cast holds because paint allocates the overlay as TYPE_INT_ARGB.
	 */
	private Graphics2D initOverlay(Graphics2D g2d) {
		if (g2d==null) {
			g2d = m_PaintOverlay.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
			if (!m_DrawRemoveMode&&!m_DrawAreaMode) {
				int[] data=((DataBufferInt)m_PaintOverlay.getRaster().getDataBuffer()).getData();
				Arrays.fill(data, 0);
			}
		}
		return g2d;
	}
	
	/**
	 * Resets the region of interest and the paint-brush state, then repaints; each point list is
	 * cleared under its own lock, so code that holds the lock never sees it half cleared.
	 */
	public void clearROI()
	{
		m_ROI = new GeneralPath(java.awt.geom.Path2D.WIND_NON_ZERO);
		synchronized (m_GP_ROI_Points)
		{
			m_GP_ROI_Points.clear();
			m_GP_ROI_finished = false;
		}
		synchronized (m_PBPoints)
		{
			m_PBPoints.clear();
		}
		// A brush image is replaced by a blank one of panel size only when one exists and the
		// panel has area, since a BufferedImage with a zero dimension throws.
		if (m_PaintBrushOverlayImage != null && getWidth() > 0 && getHeight() > 0)
		{
			m_PaintBrushOverlayImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
		}
		repaint();
	}

	/**
	 * Render the mesh objects through the J3Drenderer (J3DPanel) and overlay the rendered image on the RayCast engines image
	 */
	public void paintRenderedImage(Graphics g) {

		if (g == null)
			return;

		long t1 = System.nanoTime();

		// Every blocking condition is checked and logged before a single return.
		boolean nop = false;
		if (!m_InitDone) {
			RxLogWriter.LOG.debug("RayTracingPanel:paint:init not done");
			nop = true;
		}
		if (m_RenderingPanel != null && m_RenderingPanel.m_InSetCImage) {
			RxLogWriter.LOG
					.debug("RayTracingPanel:paint:blocked via renderer panel flag during image open");
			nop = true;
		}
		if (m_RenderingPanel != null
				&& m_RenderingPanel.m_InSetImageToRenderer) {
			RxLogWriter
					.LOG.debug("RayTracingPanel:paint:still setting image, don't paint yet");
			nop = true;
		}
		if (m_RenderingPanel != null && m_RenderingPanel.m_InSetImageToRenderer2
				&& m_IsSuperimpose) {
			RxLogWriter
					.LOG.debug("RayTracingPanel:paint:still setting image, don't paint yet");
			nop = true;
		}
		if (m_RenderingPanel != null && m_RenderingPanel.m_InSelectSubModule) {
			RxLogWriter
					.LOG.debug("RayTracingPanel:paint:still setting submodule, don't paint yet");
			nop = true;
		}
		if (nop)
			return;

		if (m_NeedToTrace)
			m_NeedToDrawSurface = true;
		if (m_NeedToDrawSurface)
			m_NeedToUpdateJava3D = true;

		boolean has_visible_overlays = false;
		// The fast path below needs an existing full-size frame.
		if (m_BufImgDbl != null) {
			// if due to slice dragging no new children get added, we need to
			// return here to save time
			if (m_NeedToUpdateJava3D) {
				if (m_CubeRenderer != null) {
					boolean nochildren = true;

					if (m_ShowJava3D) {
						// res[0] is true when there is nothing to draw, and res[1] reports visible
						// overlays.
						boolean[] res = m_CubeRenderer.hasNoChildrenToDraw();
						nochildren = res[0];
						has_visible_overlays = res[1];
					}
					if (nochildren && !m_HadChildrenLastTime)
						m_NeedToUpdateJava3D = false;
					if (m_HadChildrenLastTime)
						has_visible_overlays = true;
					m_HadChildrenLastTime = !nochildren;
				}
			}

			// With nothing dirty, the cached frame is drawn, inverted when m_Quickshot is set.
			if (!m_NeedToTrace && !m_NeedToUpdateVOIShape
					&& !m_NeedToUpdateGeometry && !m_NeedToUpdateJava3D
					&& !m_NeedToDrawSurface) {
				if (g != null)
					g.drawImage(
							m_Quickshot ? ImageTools.invertImage(m_BufImgDbl)
									: m_BufImgDbl, 0, 0, null);
				return;
			}
		}

		if (m_ForcedWidth > 10 && m_ForcedHeight > 10) {
			trueWidth = m_ForcedWidth;
			trueHeight = m_ForcedHeight;
		} else {
			trueWidth = this.getWidth() + 2;
			trueHeight = this.getHeight() + 2;
		}
		// && binds tighter than ||, so black is painted when both data lists are empty or the main
		// data is incomplete.
		if (m_SegmentData.size() == 0 && m_RTData.size() == 0 || m_Data == null
				|| m_Data.m_Data == null || m_Data.m_SSmallData == null
				|| m_Data.m_EYE == null) {
			if (g != null) {
				g.setColor(Color.BLACK);
				g.fillRect(-1, -1, trueWidth, trueHeight);
			}
			return;
		}

		// While a threshold is being marked, nothing is drawn and the component keeps its previous
		// content.
		if (m_Data.m_MarkingThreshold) {
			return;
		}

		if (m_IsSuperimpose) {
			boolean markingThreshold = false;
			for (int vol = 1; vol < m_RTData.size(); vol++) {
				if (m_RTData.get(vol).m_MarkingThreshold) {
					markingThreshold = true;
					break;
				} else
					markingThreshold = false;
			}
			if (markingThreshold)
				return;
		}

		if (m_UseCBoneSegments) {
			boolean markingThreshold = false;
			for (int segment = 1; segment < m_SegmentData.size(); segment++) {
				if (m_SegmentData.get(segment).m_MarkingThreshold) {
					markingThreshold = true;
					break;
				} else
					markingThreshold = false;
			}
			if (markingThreshold)
				return;
		}

		// Example: a 1202x802 size at quality 1 exceeds 512, so the scale is 512/1202 ≈ 0.426 and
		// the height becomes (int)(0.426*802) = 341. Fast rendering with divisor 2 then gives
		// 256x170.
		m_BufImgWidth = trueWidth;
		m_BufImgHeight = trueHeight;
		int maxd = 256;
		if (m_RendQual == 1)
			maxd = 512;
		if (m_RendQual == 2)
			maxd = 768;
		if (m_RendQual == 3) {
			maxd = 9999;
			m_NeedToTrace = true;
			m_NeedToDrawSurface = true;
			m_NeedToUpdateJava3D = true;
			m_NeedToUpdateGeometry = true;
		}
		if (m_RendQual == 4) {
			maxd = 1024;
			m_BufImgWidth = trueWidth;
			m_BufImgHeight = trueHeight;
		}
		if (m_BufImgWidth > maxd) {
			double scale = (double) maxd / (double) trueWidth;
			m_BufImgWidth = maxd;
			m_BufImgHeight = (int) (scale * trueHeight);
		}
		if (m_BufImgHeight > maxd) {
			double scale = (double) maxd / (double) trueHeight;
			m_BufImgHeight = maxd;
			m_BufImgWidth = (int) (scale * trueWidth);
		}
		if (m_FastRendering && m_Divisor > 1) {
			m_BufImgWidth /= m_Divisor;
			m_BufImgHeight /= m_Divisor;
			// The remainder is taken after dividing, so an odd result such as 171 is bumped to
			// 172.
			if (m_BufImgWidth % m_Divisor != 0)
				m_BufImgWidth++;
			if (m_BufImgHeight % m_Divisor != 0)
				m_BufImgHeight++;
		} else
			m_FastRendering = false;

		// Per-pixel buffers are rebuilt only when the trace size changes.
		if (m_BufImg == null || m_BufImg.getWidth() != m_BufImgWidth
				|| m_BufImg.getHeight() != m_BufImgHeight) {
			boolean uselast = false;
			// uselast stays false when a soft-tissue threshold is set but the second hit buffer is
			// still null, so fresh buffers are allocated.
			if (m_LastBufImg != null
					&& m_LastBufImg.getWidth() == m_BufImgWidth
					&& m_LastBufImg.getHeight() == m_BufImgHeight) {
				BufferedImage t = m_BufImg;
				m_BufImg = m_LastBufImg;
				m_LastBufImg = t;
				t = m_BufImgLight;
				m_BufImgLight = m_LastBufImgLight;
				m_LastBufImgLight = t;
				m_RayTracer.updateLastBuffers();
				if (m_Data.m_Threshold2 > 0)
					m_RayTracer.allocateSoftTissueBuffers();
				if (m_Data.m_Threshold2 > 0
						&& m_RayTracer.m_HitBuffer2 == null)
					uselast = false;
				else
					uselast = true;
			}
			if (!uselast) {
				// The current buffers become the previous set before new ones replace them, ready
				// for a later swap back.
				if (m_BufImg != null) {
					m_LastBufImg = m_BufImg;
					m_LastBufImgLight = m_BufImgLight;
					m_RayTracer.m_LastCutImg = m_RayTracer.m_CutImg;
					m_RayTracer.m_LastAlphaImg = m_RayTracer.m_AlphaImg;
					m_RayTracer.m_LastHitBuffer = m_RayTracer.m_HitBuffer;
					m_RayTracer.m_LastHitBuffer2 = m_RayTracer.m_HitBuffer2;
					m_RayTracer.m_LastDepthBuffer = m_RayTracer.m_DepthBuffer;
					m_RayTracer.m_LastIndexBuffer = m_RayTracer.m_IndexBuffer;
					m_RayTracer.m_LastDepthBuffer2 = m_RayTracer.m_DepthBuffer2;
					m_RayTracer.m_LastDepthBuffer3 = m_RayTracer.m_DepthBuffer3;
					m_RayTracer.m_LastIndexBuffer2 = m_RayTracer.m_IndexBuffer2;
					m_RayTracer.m_LastGrayBuffer = m_RayTracer.m_GrayBuffer;
				}
				m_BufImg = new BufferedImage(m_BufImgWidth, m_BufImgHeight,
						BufferedImage.TYPE_INT_RGB);
				m_BufImgLight = new BufferedImage(m_BufImgWidth,
						m_BufImgHeight, BufferedImage.TYPE_INT_RGB);
				// Each buffer holds one entry per trace pixel; the hit buffer holds three doubles
				// per pixel.
				m_RayTracer.m_CutImg = new boolean[m_BufImgWidth
						* m_BufImgHeight];
				m_RayTracer.m_AlphaImg = new boolean[m_BufImgWidth
						* m_BufImgHeight];
				m_RayTracer.m_HitBuffer = new double[m_BufImgWidth
						* m_BufImgHeight * 3];
				m_RayTracer.m_DepthBuffer = new double[m_BufImgWidth
						* m_BufImgHeight];
				m_RayTracer.m_DepthBuffer3 = new double[m_BufImgWidth
						* m_BufImgHeight];
				m_RayTracer.m_IndexBuffer = new int[m_BufImgWidth
						* m_BufImgHeight];
				if (m_Data.m_Threshold2 > 0)
					m_RayTracer.allocateSoftTissueBuffers();
				else
					m_RayTracer.clearSoftTissueBuffers();
				m_RayTracer.m_GrayBuffer = new short[m_BufImgWidth
						* m_BufImgHeight];
				m_RayTracer.allocateNormalBuffers();
			}
			// Pixel arrays must be refetched after any buffer change, and a new size always forces
			// a retrace.
			image = ImageTools.getArray24(m_BufImg);
			imageLight = ImageTools.getArray24(m_BufImgLight);
			m_NeedToTrace = true;
		}
		if (m_BufImgDbl == null || m_BufImgDbl.getWidth() != trueWidth
				|| m_BufImgDbl.getHeight() != trueHeight) {
			m_BufImgDbl = new BufferedImage(trueWidth, trueHeight,
					BufferedImage.TYPE_INT_ARGB);
		}
		// The STL buffer takes the trace size when blurring and the full size otherwise.
		if (m_DoDistanceBlur) {
			if (m_BufSTL == null || m_BufSTL.getWidth() != m_BufImgWidth
					|| m_BufSTL.getHeight() != m_BufImgHeight)
				m_BufSTL = new BufferedImage(m_BufImgWidth, m_BufImgHeight,
						BufferedImage.TYPE_INT_RGB);
		} else {
			if (m_BufSTL == null || m_BufSTL.getWidth() != trueWidth
					|| m_BufSTL.getHeight() != trueHeight)
				m_BufSTL = new BufferedImage(trueWidth, trueHeight,
						BufferedImage.TYPE_INT_RGB);
		}
		if (m_NeedToUpdateVOIShape) {
			if (m_J3DPanel != null) {
				Shape3D shape = m_J3DPanel.getVOIShape();

				shape.removeAllGeometries();
				shape.addGeometry(getVOIShapeGeometry());
			}
			m_NeedToUpdateVOIShape = false;
		}
		 // Forced true on every pass, so the ceph dialog rebuilds the profile geometry on each
		 // paint.
		 m_NeedToUpdateProfileShape = true;
		if (m_NeedToUpdateProfileShape && m_IsCephDialog) {
			if (m_J3DPanel != null) {
				Shape3D shape = m_J3DPanel.getProfileShape();

				shape.removeAllGeometries();
				shape.addGeometry(m_J3DPanel.getTexturePlane()
						.getTexturePlaneGeometry());
			}
			m_NeedToUpdateProfileShape = false;
		}
		// Depth statistics are reset and hit buffers filled with NaN; the second hit buffer is
		// cleared only when it exists.
		if (m_NeedToTrace) {
			m_MaxDepth = new AtomicDouble(-Double.MAX_VALUE);
			m_MinDepth = new AtomicDouble(Double.MAX_VALUE);
			m_DepthHisto = new AtomicIntegerArray(m_DepthHistoBuckets);

			if (m_RayTracer.m_HitBuffer2 != null) {
				for (int i = 0; i < m_RayTracer.m_HitBuffer.length; i++) {
					m_RayTracer.m_HitBuffer[i] = Double.NaN;
				}
				for (int i = 0; i < m_RayTracer.m_HitBuffer2.length; i++) {
					m_RayTracer.m_HitBuffer2[i] = Double.NaN;
				}
			} else if (m_RayTracer.m_HitBuffer != null) {
				for (int i = 0; i < m_RayTracer.m_HitBuffer.length; i++) {
					m_RayTracer.m_HitBuffer[i] = Double.NaN;
				}
			}
		}

		// Eye positions are updated for the main data and every visible volume or segment before
		// tracing.
		m_Data.updateEyePosition();
		if (m_IsSuperimpose) {
			for (int vol = 1; vol < m_VolumeCount; vol++) {
				if (m_RTData.get(vol).m_IsVisible)
					m_RTData.get(vol).updateEyePosition();
			}
		}

		if (m_UseCBoneSegments) {
			for (int segment = 0; segment < Math.min(m_SegmentCount,
					m_SegmentData.size()); segment++) {
				if (m_SegmentData.get(segment).m_IsVisible)
					m_SegmentData.get(segment).updateEyePosition();
			}
		}
		startTime = System.nanoTime();
		// Ray-tracer workers are created on first use.
		if (m_RayTracer.workers == null)
			m_RayTracer.initRayTracerWorkers();
		// With X-ray shown, the volume is traced and colored; otherwise only the pre- and
		// post-trace tasks run, the image is filled black and the depth buffer takes a fixed fill
		// value.
		if (m_NeedToDrawSurface || m_NeedToUpdateJava3D) {
			if (m_ShowXRay) {
				m_RayTracer.traceLines();
				colorFromGrayLevels();
			} else {
				m_RayTracer.priorTraceLinesTasks();
				m_RayTracer.postTraceLinesTasks();
				Arrays.fill(image, 0xFF000000);
				Arrays.fill(m_RayTracer.m_DepthBuffer, -666);
			}
			// Records the view and light angles used for this frame.
			m_CurPan = m_Pan;
			m_CurTilt = m_Tilt;
			m_CurLightPan = m_LightPan;
			m_CurLightTilt = m_LightTilt;
			// Light mode 2 keeps m_NeedToTrace set and clears the geometry flag; other modes do
			// the reverse. On an exception, m_NeedToDrawSurface stays set, so the next paint tries
			// again.
			if (m_NeedToDrawSurface) {
				System.nanoTime();
				try {
					m_RayTracer.allocateNormalBuffers();
					m_RayTracer.drawSurface();
					m_NeedToDrawSurface = false;
					if (m_LightMode != 2) {
						m_NeedToTrace = false;
						m_NeedToUpdateGeometry = true;
					} else
						m_NeedToUpdateGeometry = false;
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}

			if (m_BufImgDbl == null)
				return;

			// Blur buffers follow the lit image's size and type; the blurred image gets its
			// background replaced, then is bilinearly scaled to full size using m_CPUcount
			// threads. The last numeric argument is 1 when fast rendering and 2 otherwise.
			if (m_DoDistanceBlur && m_ShowXRay) {
				if (m_BufImgBlur == null
						|| m_BufImgBlur.getWidth() != m_BufImgLight.getWidth()
						|| m_BufImgBlur.getHeight() != m_BufImgLight
								.getHeight()) {
					m_BufImgBlur = new BufferedImage(m_BufImgLight.getWidth(),
							m_BufImgLight.getHeight(),
							m_BufImgLight.getType());
					m_BufImgBlur2 = new BufferedImage(
							m_BufImgLight.getWidth(),
							m_BufImgLight.getHeight(),
							m_BufImgLight.getType());
				}

				doDistanceBlur(imageLight, m_BufImgBlur, m_BufImgBlur2,
						m_RayTracer.m_DepthBuffer, 1, 1, 1,
						m_FastRendering ? 1 : 2, null);
				replaceBackground(m_BufImgBlur);

				ImageTools.bilinearScale(m_BufImgDbl, m_BufImgBlur, m_CPUcount);
			} else {
				replaceBackground(m_BufImgLight);
				ImageTools.bilinearScale(m_BufImgDbl, m_BufImgLight, m_CPUcount);
			}
			Graphics2D g2d = (Graphics2D) m_BufImgDbl.getGraphics();
			// Interpolation is bilinear only when the trace size differs from the full size.
			if (trueWidth != m_BufImgWidth || trueHeight != m_BufImgHeight)
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// The update flag is cleared even when m_ShowJava3D hides the overlays.
			if (m_NeedToUpdateJava3D && m_UseJ3DRendering && m_J3DPanel != null) {
				m_NeedToUpdateJava3D = false;
				if (m_ShowJava3D)
					paintJava3DAdditions(g2d, has_visible_overlays);
			}
		}
		if (g != null)
			g.drawImage(
					m_Quickshot ? ImageTools.invertImage(m_BufImgDbl)
							: m_BufImgDbl, 0, 0, null);

		// Ceph-dialog rulers are drawn straight on g, after the frame, with a scale of
		// 1/m_TraceStepLen.
		if (m_NeedToUpdateRulers && m_IsCephDialog) {

			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D) g).setRenderingHint(
					RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			AbstractSlicePanel.paintScaleX(g, 0, 0, getHeight() - 1,
					getWidth(), 1 / m_TraceStepLen, Color.WHITE, false);
			AbstractSlicePanel.paintScaleY(g, (int) (m_TraceStepLen
					* getHeight()), 0, 0, getHeight(), 1 / m_TraceStepLen,
					Color.WHITE, false);
		}
		// Elapsed paint time in nanoseconds.
		t1 = System.nanoTime() - t1;
	}
    
    /**
     * Trims 10% of the depth samples from each end of the histogram to get a depth range, then
     * blends each pixel of imageLight with a lightly and a heavily blurred copy by its normalized
     * depth, rewriting imageLight in place.
     */
    private void doDistanceBlur(int[] imageLight, BufferedImage m_BufImgBlur, BufferedImage m_BufImgBlur2, double depthBuffer[], int small_kernel, int small_iters, int big_kernel, int big_iters, byte alpha_channel[])
    {
        int count = 0;
        for(int i=0;i<m_DepthHistoBuckets;i++)
            count += m_DepthHisto.get(i);
        // Example: 5000 samples in total give a tail size of 500.
        int minc = count * 10 / 100;
            
        count = 0;
        int minpos = 0;
        // Walks up from the nearest bucket until the running count reaches the tail size.
        for(int i=0;i<m_DepthHistoBuckets;i++)
        {
            count += m_DepthHisto.get(i);
            if (count >= minc)
            {
                minpos = i;
                break;
            }
        }
        
        count = 0;
        int maxpos = 0;
        // Same walk from the farthest bucket, which gives the far edge of the range.
        for(int i=m_DepthHistoBuckets-1;i>=0;i--)
        {
            count += m_DepthHisto.get(i);
            if (count >= minc)
            {
                maxpos = i;
                break;
            }
        }        
        
        // Example: with m_MaxDistance 200 and minpos 32 of 256 buckets, the minimum depth is 25.
        m_MinDepth.set(m_MaxDistance * ((double)minpos / (double)m_DepthHistoBuckets));
        m_MaxDepth.set(m_MaxDistance * ((double)maxpos / (double)m_DepthHistoBuckets));

        // Copies the lit image into the first blur image and blurs it with the small kernel; the
        // second copy gets the big kernel.
        final int blurred[] = ImageTools.getArray24(m_BufImgBlur);
        System.arraycopy(imageLight, 0, blurred, 0, blurred.length);
        ImageTools.blurImage(m_BufImgBlur, small_kernel, small_iters, 0);

        final int blurred2[] = ImageTools.getArray24(m_BufImgBlur2);
        System.arraycopy(imageLight, 0, blurred2, 0, blurred2.length);
        ImageTools.blurImage(m_BufImgBlur2, big_kernel, big_iters, 0);        
        
        final double maxdepth = m_MaxDepth.get();
        final double mindepth = m_MinDepth.get();
        final double depthrange = maxdepth - mindepth;
        
        ProcessTools.ParallelPart inner = new ProcessTools.ParallelPart() {
            public void runWithRange(int min, int max, int threadNo)
            {
                for(int i=min;i<max;i++)
                {
                    // Depths below mindepth give a negative Dx and stay sharp; depths beyond
                    // maxdepth are clamped to 1.
                    double Dx = (depthBuffer[i] - mindepth)/depthrange;
                    if (Dx> 1.0) Dx = 1.0;
                    // Converts depth to thousandths so that the range splits into three bands of
                    // 333.
                    int iDx = (int) (Dx * 1000. + 0.5);

                    int ob = imageLight[i] & 0xff;
                    int og = (imageLight[i] & 0xff00) >> 8;
                    int or = (imageLight[i] & 0xff0000) >> 16;

                    int bb = blurred[i] & 0xff;
                    int bg = (blurred[i] & 0xff00) >> 8;
                    int br = (blurred[i] & 0xff0000) >> 16;

                    int b2b = blurred2[i] & 0xff;
                    int b2g = (blurred2[i] & 0xff00) >> 8;
                    int b2r = (blurred2[i] & 0xff0000) >> 16;

                    int nb, ng, nr;

                    // Far band: moves from the small blur to the big blur. Example: iDx 833 gives
                    // mixi 167 and maxi 166, about half of each.
                    if (iDx > 666)
                    {
                        int mixi = iDx - 666;
                        int maxi = 333-mixi;
                        nb = (maxi * bb + mixi * b2b) / 333;
                        ng = (maxi * bg + mixi * b2g) / 333;
                        nr = (maxi * br + mixi * b2r) / 333;
                    }
                    else
                        if (iDx > 333)
                        {
                            int mixi = iDx - 333;
                            int maxi = 333-mixi;
                            nb = (maxi * ob + mixi * bb) / 333;
                            ng = (maxi * og + mixi * bg) / 333;
                            nr = (maxi * or + mixi * br) / 333;
                        }
                        else
                        {
                            // The nearest third of the range stays unblurred.
                            nb = ob; ng = og; nr = or;
                        }

                    int alpha = 0xff000000;
                    if (alpha_channel!=null)
                        alpha = (alpha_channel[i*4] << 24);
                    
                    imageLight[i] = alpha | (nr << 16) | (ng << 8) | nb;
                }
            }
            
            public String getName() { return "RayTracingPanel:doDistanceBlur"; }
        };
        // Splits the pixel range across threads. Each worker writes only its own indices of
        // imageLight, and the blurred copies are only read.
        ProcessTools.parallelizeThis(inner, blurred.length);
    }    
    
    /**
     * Once set, later calls to replaceBackground return at once; mode 6 never sets it.
     */
    boolean m_BackgroundReplaceDone = false;
    
    /**
     * Fills pixels that no ray hit with a fade background, and fades hit pixels toward that
     * background by depth or by how close they lie to the silhouette edge.
     */
    private void replaceBackground(BufferedImage m_BufImgLight)
    {
        // A black background outside mode 6 needs no work, because missed pixels are already
        // black.
        if (m_BGColor==Color.BLACK && m_RendMode!=6)
            return;
        if (m_BackgroundReplaceDone)
            return;
        
        int img_h = m_BufImgLight.getHeight();
        int img_w = m_BufImgLight.getWidth();
        // The background is built at the light image's size, yet reads still check its length and
        // fall back to black.
        BufferedImage bgimage = QuickColorChooser.getFadeBackground(m_BGColor, img_w, img_h);
        int bgd[] = ((DataBufferInt)bgimage.getRaster().getDataBuffer()).getData();
        int imageLight[] = ((DataBufferInt)m_BufImgLight.getRaster().getDataBuffer()).getData();
        
        double depthrange = m_MaxDepth.get() - m_MinDepth.get();
        // Mode 6 anti-aliases the silhouette: it blends edge pixels with the background in
        // proportion to the missed pixels around them.
        if (m_RendMode==6)
        {
            boolean fast = false;
            
            for (int y=0;y<img_h;y++)
            {
                int yoffset = y * img_w;
                for (int x=0;x<img_w;x++)
                {
                    boolean hit = false;
                    int xyoffset = yoffset + x;

                    // -666 marks a ray that missed. A pixel counts as hit if either depth buffer
                    // has a surface, and the second buffer is consulted only where it is long
                    // enough.
                    if (m_RayTracer.m_DepthBuffer2!=null && xyoffset < m_RayTracer.m_DepthBuffer2.length && m_RayTracer.m_DepthBuffer2[xyoffset] != -666.)
                        hit = true;                    
                    
                    if (m_RayTracer.m_DepthBuffer[xyoffset] != -666.)
                        hit = true;

                    if (!hit)
                    {
                        int v;

                        if (xyoffset < bgd.length)
                            v = bgd[xyoffset];
                        else
                            v = 0;
                        imageLight[xyoffset] = 0xff000000 | v;
                    }
                    else
                    {
                        int nonhits = 0;
                        int hits = 0;
                        
                        int innerhits = 0;
                        int innernonhits = 0;
                        
                        int r=0, g=0, b=0;

                        // count hit and non-hit neighbours in the 3x3 window
                        for (int yy=y-1;yy<=y+1;yy++)
                        {
                            if (yy<0 || yy>=img_h)
                                continue;
                            boolean innery = yy >= y-1 && yy <= y+1;

                            int yyoffset = yy*img_w;
                            
                            for (int xx=x-1;xx<=x+1;xx++)
                            {
                                if (xx<0 || xx>=img_w)
                                    continue;
                                boolean inneryx = innery && xx >= x-1 && xx <= x+1;

                                int xxyyoffset = yyoffset + xx;

                                if (m_RayTracer.m_DepthBuffer[xxyyoffset] != -666.)
                                {
                                    hits++;
                                    if (inneryx)
                                        innerhits++;
                                }
                                else
                                {
                                    nonhits++;
                                    if (inneryx)
                                        innernonhits++;
                                }
                            }
                        }

                        if (hits > 0)
                        {
                            // Ratio of missed to hit neighbours, capped at 1. Example: 3 misses
                            // and 6 hits give 0.5, a half background mix; interior pixels give 0
                            // and stay unchanged.
                            double depth  = ((double)innernonhits / (double)innerhits);
                            
                            if (depth>1.) depth = 1.;

                            int v;

                            if (xyoffset < bgd.length)
                                v = bgd[xyoffset];
                            else
                                v = 0;
                            
                            int lightr = (imageLight[xyoffset] & 0xff0000) >> 16;
                            int lightg = (imageLight[xyoffset] & 0xff00) >> 8;
                            int lightb = (imageLight[xyoffset] & 0xff);

                            int bgr = (v & 0xff0000) >> 16;
                            int bgg = (v & 0xff00) >> 8;
                            int bgb = (v & 0xff);

                            // Linear mix, with each channel clamped to 255 below.
                            int finalr = (int) (bgr * depth + lightr * (1. - depth));
                            int finalg = (int) (bgg * depth + lightg * (1. - depth));
                            int finalb = (int) (bgb * depth + lightb * (1. - depth));

                            if (finalr > 255)
                                finalr = 255;
                            if (finalg > 255)
                                finalg = 255;
                            if (finalb > 255)
                                finalb = 255;
                            
                            imageLight[xyoffset] = 0xff000000 | (finalr << 16) | (finalg << 8) | finalb;
                        }
                    }
                }
            }

            // Returns before setting m_BackgroundReplaceDone, so mode 6 repeats this work on every
            // call.
            return;
        }
        
        
        // Other modes handle pixels on their own, with no neighbourhood.
        for(int i=0;i<imageLight.length;i++)
        {
            boolean hit = false;
            if (m_RayTracer.m_DepthBuffer2!=null && i < m_RayTracer.m_DepthBuffer2.length && m_RayTracer.m_DepthBuffer2[i] != -666.)
                hit = true;
            if (m_RayTracer.m_DepthBuffer[i] != -666.)
                hit = true;

            if (!hit)
            {
                int v;

                if (i < bgd.length)
                    v = bgd[i];
                else
                    v = 0;
                imageLight[i] = 0xff000000 | v;
            }
            else
            {
                // In mode 0, hit pixels keep their lit color.
                if (m_RendMode!=0)
                {
                    // Fades surfaces deeper than 30% of m_MaxDistance. Example: depth 150 with a
                    // maximum of 200 gives 0.75-0.3=0.45, so 45% background.
                    double depth = m_RayTracer.m_DepthBuffer[i] / m_MaxDistance;
                    depth = depth - 0.3;
                    
                    // Depths that are only just past 30% are left as they are.
                    if (depth>0.01)
                    {                                                       
                        int v;

                        if (i < bgd.length)
                            v = bgd[i];
                        else
                            v = 0;

                        int lightr = (imageLight[i] & 0xff0000) >> 16;
                        int lightg = (imageLight[i] & 0xff00) >> 8;
                        int lightb = (imageLight[i] & 0xff);

                        int bgr = (v & 0xff0000) >> 16;
                        int bgg = (v & 0xff00) >> 8;
                        int bgb = (v & 0xff);

                        int finalr = (int) (bgr * depth + lightr * (1. - depth));
                        int finalg = (int) (bgg * depth + lightg * (1. - depth));
                        int finalb = (int) (bgb * depth + lightb * (1. - depth));

                        if (finalr > 255)
                            finalr = 255;
                        if (finalg > 255)
                            finalg = 255;
                        if (finalb > 255)
                            finalb = 255;

                        imageLight[i] = 0xff000000 | (finalr << 16) | (finalg << 8) | finalb;
                    }
                }
            }
        }
        
        // Makes later calls to this method no-ops.
        m_BackgroundReplaceDone = true;
    }

    // --------------------------------------------------------


    double avgt = 0; int count = 0;
    
    /**
     * Mode and threshold of the last auto-levels pass, used to reset the smoothing when either
     * changes.
     */
    int m_LastMode = -1;
    int m_LastThreshold = -1;    
    final int m_FilterSize = 5;
    /**
     * Ring buffers of the last five high and low levels; m_LastPtr is the next slot to write.
     */
    final int m_LastHigh[] = new int[m_FilterSize];
    final int m_LastLow[] = new int[m_FilterSize];
    int m_LastPtr = 0;
    
    /**
     * Histogram over the 12-bit range; grays are clipped at 2500 before counting.
     */
    final int m_AutoHisto[] = new int[1<<12];

	/**
	 * Blur work images, recreated only when the captured frame changes size and reused otherwise;
	 * the blurred result is drawn from bufImgBlur0.
	 */
	BufferedImage bufImgBlur0;
    BufferedImage bufImgBlur1;
    BufferedImage bufImgBlur2;

    /**
     * Converts the 12-bit gray buffer into ARGB pixels in image, optionally stretching levels in
     * place first and sharpening a copy for ceph views.
     */
    private void colorFromGrayLevels()
    {
        // In mode 6 without superimpose it only lifts pure-black pixels that have gray data to
        // 0x010101, so no surface pixel has all-zero RGB, and then returns.
        if (m_RendMode == 6 && !m_IsSuperimpose)
        {
            short grayBuffer[] = m_RayTracer.m_GrayBuffer;
            
            for(int i=0;i<m_BufImgHeight;i++)
                for(int j=0;j<m_BufImgWidth;j++)
                {
                    int offset = i*m_BufImgWidth+j;
                    
                    int gray = grayBuffer[offset] & 0xffff; 
                    if (gray > 0)                    
                        if ((image[offset] & 0xffffff) == 0)
                            image[offset] |= 0x10101;
                }
            return;
        }

        // Writes the stretched values back into m_RayTracer.m_GrayBuffer, so running it twice on
        // one buffer would stretch it twice; the m_NeedToTrace condition limits it to freshly
        // traced data.
        if (m_AutoLevels && m_NeedToTrace && m_RendMode!=5)
        {
            Arrays.fill(m_AutoHisto, 0);
            
            int min = 999999999;
            int max = 0;
            for(int i=0;i<m_BufImgHeight;i++)
                for(int j=0;j<m_BufImgWidth;j++)
                {
                    int offset = i*m_BufImgWidth+j;

                    int gray = m_RayTracer.m_GrayBuffer[offset] & 0xffff;

                    if (gray > 0)
                    {
                        if (gray>2500) gray = 2500;
                        m_AutoHisto[gray]++;
                        if (gray > max)
                            max = gray;
                        if (gray < min)
                            min = gray;
                    }
                }

            double low_pct = 0.0001;    // .01 %
            double high_pct = 0.000001;    // .0001 %
            
            int lower = 0;
            // The denominator counts every pixel, zero ones included, although only nonzero grays
            // enter the histogram.
            double total = m_BufImgHeight*m_BufImgWidth;
            double sum = 0;
            // Lower level: the first gray at which the cumulative share reaches 0.01%. Example:
            // 512x512 pixels need about 26 samples.
            for(; lower < m_AutoHisto.length; lower++)
            {
                sum += (double)m_AutoHisto[lower]/total;
                if (sum >= low_pct)
                    break;
            }
            
            int higher = m_AutoHisto.length-1;
            sum = 0;
            // 0.0001% of 262144 is under one pixel, so this stops at the highest nonempty level,
            // never below lower.
            for(; higher > lower; higher--)
            {
                sum += (double)m_AutoHisto[higher]/total;
                if (sum >= high_pct)
                    break;
            }

            // On the first run, or after a mode or threshold change, it fills slots 1 to 4 with
            // the current levels; slot 0 is written just below, so the average equals the current
            // levels.
            if (m_LastMode == -1 || m_LastMode!=m_RendMode || m_LastThreshold!=m_RTData.get(0).m_Threshold)
            {
                m_LastPtr = 0;
                for(int i=1;i<m_FilterSize;i++)
                {
                    m_LastHigh[i] = higher;
                    m_LastLow[i] = lower;
                }
                m_LastMode = m_RendMode;
                m_LastThreshold = m_RTData.get(0).m_Threshold;
            }

            // average the levels over the last frames
            if (m_LastMode == m_RendMode)
            {
                // Integer average of the five frames. Example: lows 100,100,100,100,150 average to
                // 110.
                m_LastHigh[m_LastPtr] = higher;
                m_LastLow[m_LastPtr] = lower;
                m_LastPtr++;
                if (m_LastPtr >= m_FilterSize)
                    m_LastPtr = 0;

                int avelow = 0, avehigh = 0;
                for(int i=0;i<m_FilterSize;i++)
                {
                    avelow += m_LastLow[i];
                    avehigh += m_LastHigh[i];
                }
                avelow /= m_FilterSize;
                avehigh /= m_FilterSize;
                higher = avehigh;
                lower = avelow;
            }            
            
            double range = (higher-lower);
            double dGammaFactor = 1.0;
            
            double dScale = (double)(((1 << 12) - 1) / Math.pow(((1 << 12) - 1), dGammaFactor));
			// Scale factor that maps [lower, higher] onto 0 to 4095. Example: lower 100 and higher
			// 2100 give 2.0475, so gray 1100 becomes 2047.
			range = (double)((1 << 12) - 1) / range;
            for(int i=0;i<m_RayTracer.m_GrayBuffer.length;i++)
            {
                int og = (m_RayTracer.m_GrayBuffer[i] & 0xffff);
                int gray = og;
                
                // Zero stays zero, so empty pixels stay background after stretching.
                if (og > 0)
                {
                    if (gray < lower)
                        gray = 0;
                    else if (gray > higher)
                        gray = 4095;
                    else
                        gray = (int)((gray-lower) * range);
                }
                if (gray < 0) gray = 0;
                if (gray > 4095) gray = 4095;
                
                m_RayTracer.m_GrayBuffer[i] = (short) gray;
            }
        }

        int[] pseudoLUT = m_RTData.get(0).m_PseudoLUT;
        
        short grayBuffer[] = m_RayTracer.m_GrayBuffer;
        int n = (1<<12)-1;
        // Chosen so that gray 4095 maps to 4095 and gray 1 maps to 0 in the log curve.
        double logscale = n/Math.log(n);
        
        m_SharpenBuffer = null;          
    
        if (m_IsCephDialog && m_EnhanceCeph)
        {
            m_SharpenBuffer = new short[m_BufImgHeight * m_BufImgWidth];
            
            // Blur kernel 30 for images taller than 512 rows, otherwise 15, halved for fast
            // rendering.
            int kernel1 = m_BufImgHeight > 512 ? 30 : 15;
            
            if (m_FastRendering)
                kernel1 /= 2;
            
            // unsharp mask: add the difference to the blurred image
            ImageTools.blurImage(grayBuffer, m_SharpenBuffer, m_BufImgWidth, m_BufImgHeight, kernel1, 1);
            for(int i=0;i<m_BufImgHeight;i++)
                for(int j=0;j<m_BufImgWidth;j++)
                {
                    int offset = i*m_BufImgWidth+j;
                    int gray = grayBuffer[offset] & 0xffff;
                    // Computes 2*gray minus blurred. Example: gray 1000 with blur 800 gives 1200.
                    // Negatives clamp to 0; values of 4096 and above later take the last LUT
                    // entry.
                    int n2 = gray + (gray - (m_SharpenBuffer[offset] & 0xffff));
                    if (n2<0) n2 = 0;
                    m_SharpenBuffer[offset] = (short) n2;
                }
            // Later steps read the sharpened copy, and the ray tracer's buffer is left as it was.
            grayBuffer = m_SharpenBuffer;
        }

        for(int i=0;i<m_BufImgHeight;i++)
            for(int j=0;j<m_BufImgWidth;j++)
            {
                int offset = i*m_BufImgWidth+j;
                int gray = grayBuffer[offset] & 0xffff; 
                
                if (gray > 0)
                {
                    // In mode 5, cut-plane pixels take their ARGB color straight from m_SliceLUT,
                    // with no pseudo-color step.
                    if (m_RayTracer.m_CutImg!=null && m_RayTracer.m_CutImg[i * m_BufImgWidth + j] && m_RendMode == 5)
                    {
                        if (gray < m_SliceLUT.length)
                            image[offset] = m_SliceLUT[gray];
                        else
                            image[offset] = m_SliceLUT[m_SliceLUT.length-1];
                    }
                    else
                    {
                        // With auto-levels the buffer already holds stretched 0 to 4095 values, so
                        // m_LUT is skipped.
                        if (!m_AutoLevels)
                        {
                            if (gray < 0)
                                gray = 0;
                            else if (gray < (1<<12))
                            {
                                if (m_IsCephDialog)
                                {
                                    if (m_LogCeph)
                                    {
                                        // gray is positive here, so the log is defined.
                                        gray = (int)(logscale * Math.log(gray) + 0.5);
                                        if (gray < 0)
                                                gray = 0;
                                        if (gray > (1<<12)-1)
                                                gray = (1<<12)-1;
                                    }
                                    gray = m_LUT[gray];
                                }
                                else
                                    gray = m_LUT[gray];
                            }
                            else
                                gray = m_LUT[(1<<12)-1];
                        }

                        // Superimposed pixels with index 0 or an index past m_RTData use the gray
                        // table. (gray>>4)&0xff reduces 12 bits to an 8-bit index; for example
                        // 4095 becomes 255.
                        if (m_IsSuperimpose && (m_RayTracer.m_IndexBuffer[offset]==0 || m_RTData.size()-1 < m_RayTracer.m_IndexBuffer[offset]))
                            image[offset] = m_GrayLUT[(gray >> 4) & 0xff];
                        else
                        {
                            if (m_IsSuperimpose)
                                image[offset] = m_RTData.get(m_RayTracer.m_IndexBuffer[offset]).m_PseudoLUT[(gray >> 4) & 0xff];
                            else                                
                                if (m_UseCBoneSegments)
                                {
                                    // If the index buffer is null or the index is past
                                    // m_SegmentData, this pixel of image is not written and keeps
                                    // its earlier value.
                                    if (m_RayTracer.m_IndexBuffer!=null)
                                    {
                                        int val = m_RayTracer.m_IndexBuffer[offset];
                                        if (val<m_SegmentData.size())
                                        {
                                            image[offset] = m_SegmentData.get(val).m_PseudoLUT[(gray >> 4) & 0xff];
                                        }
                                    }
                                }
                                else
                                {
                                    image[offset] = pseudoLUT[(gray >> 4) & 0xff];
                                    // Lifts pure black to 0x010101 so that a surface pixel never
                                    // has all-zero RGB.
                                    if ((image[offset] & 0xffffff) == 0)
                                        image[offset] |= 0x10101;                                    
                                }
                        }
                    }

                    // Counts the 8-bit index used for this pixel.
                    m_RenderedHistogram[(gray >> 4) & 0xff]++;                    
                }
                else
                    image[offset] = 0xff000000;
            }
    }    
 
	// -666 marks that no light direction has been stored yet
	/**
	 * Together with last_light_x and last_light_z, holds the light direction last sent; outside
	 * light mode 2 all three are overwritten on every paint.
	 */
    /**
     * last_light_x starts at -666, the same value the depth buffers use as the miss marker;
     * last_light_y and last_light_z start at 0.
     */
    float last_light_x = -666, last_light_y, last_light_z;

	/**
	 * has_visible_overlays controls both the overlay hiding before the base capture and the whole
	 * per-overlay second pass; when it is false, only the base frame is drawn.
	 */
	private void paintJava3DAdditions (Graphics2D g2d, boolean has_visible_overlays) {

		if (m_LightMode != 2) {

			// Volume (x, y, z) maps to Java 3D (y, z, x), each offset by its axis limit; an eye at
			// (10, 20, 30) with all limits 5 becomes (25, 35, 15).
			m_J3D_UP.set(m_Up);
			m_J3D_EYE.set(m_Data.m_EYE.y + m_Data.m_YLimit, m_Data.m_EYE.z + m_Data.m_ZLimit, m_Data.m_EYE.x + m_Data.m_XLimit);
			m_J3D_COI.set(m_COI.y + m_Data.m_YLimit, m_COI.z + m_Data.m_ZLimit, m_COI.x + m_Data.m_XLimit);

			m_J3DPanel.setEye(m_J3D_EYE);
			m_J3DPanel.setCOI(m_J3D_COI);
			m_J3DPanel.setUp(m_J3D_UP);
			m_J3DPanel.setFOV(m_FOV);

			if (last_light_x == -666.0f) {

				last_light_x = m_Light.x;
				last_light_y = m_Light.y;
				last_light_z = m_Light.z;
			}

			// The light goes out with the same (y, z, x) rotation as the camera points.
			last_light_x = m_Light.x;
			last_light_y = m_Light.y;
			last_light_z = m_Light.z;
			m_J3DPanel.setLightDirection(last_light_y, last_light_z, last_light_x);

		} else {

			// Mode 2 sends the opposite direction and keeps whatever camera was set before.
			m_J3DPanel.setLightDirection(-m_Light.y, -m_Light.z, -m_Light.x);
		}
		// The view is updated and the controlled shapes refreshed before any capture, so the
		// frames below use the new camera.
		m_J3DPanel.updateView();
		refreshControlledShapes();

		// Saved whichChild values and child masks for each switch, kept so the second pass can
		// restore exactly what it changed.
		BitSet coordState = null;
		BitSet explorerStateXBS = null;
		BitSet explorerStateYBS = null;
		BitSet explorerStateZBS = null;
		BitSet panoramicStateBS = null;
		BitSet compareStateBS = null;
		BitSet overlayStateBS = null;
		BitSet implantStateBS = null;
		BitSet ioscanStateBS = null;
		BitSet toothStateBS = null;
		BitSet cephPointStateBS = null;
		BitSet jawStateBS = null;
		BitSet trackMarkerStateBS = null;
		BitSet regionStateBS = null;
		BitSet nerveStateBS = null;
		BitSet measureStateBS = null;

		int explorerStateXN = 0;
		int explorerStateYN = 0;
		int explorerStateZN = 0;
		int panoramicStateN = 0;
		int compareStateN = 0;
		int overlayStateN = 0;
		int implantStateN = 0;
		int ioscanStateN = 0;
		int toothStateN = 0;
		int cephPointStateN = 0;
		int jawStateN = 0;
		int trackMarkerStateN = 0;
		int regionStateN = 0;
		int nerveStateN = 0;
		int measureStateN = 0;

		boolean showVoiBox = false;
		boolean showProfile = false;

		if (m_IsCephDialog) {

			// Without the profile shown, the ceph dialog paints nothing at all.
			if (!m_J3DPanel.getShowProfile()) {

				return;
			}

			m_J3DPanel.setDrawMask(false);

		} else {

			// Starts at 1, so the mask is still allowed when the geometry is not rebuilt.
			int mask_quads = 1;

			if (m_NeedToUpdateGeometry) {

				mask_quads = updateGeometry();
			}

			// The mask is drawn only when the first data set's threshold is below 4095 and at
			// least one quad exists.
			if (m_RTData.get(0).m_Threshold < 4095 && mask_quads > 0)
				m_J3DPanel.setDrawMask(true);
			else
				m_J3DPanel.setDrawMask(false);
		}

		// hide the overlays while rendering the base scene
		if (m_CubeRenderer.getOverlaySwitch() != null && has_visible_overlays) {

			// Both whichChild and the mask are saved so the switch can be restored after the
			// overlay pass.
			overlayStateN = m_CubeRenderer.getOverlaySwitch().getWhichChild();
			overlayStateBS = m_CubeRenderer.getOverlaySwitch().getChildMask();

			if (overlayStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getOverlaySwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getOverlaySwitch().setWhichChild(Switch.CHILD_NONE);
		}

		// First capture, of the base scene; if no image is returned, the method ends without
		// drawing anything.
		BufferedImage stlBuf = m_J3DPanel.getCanvasImage(m_BufSTL, m_PixelSize);

		if (stlBuf == null)
			return;

		// Applied to the base frame only; overlay frames go through setTransparency instead.
		setTransparency2(stlBuf, stlBuf.getWidth(), stlBuf.getHeight(), m_BufImgWidth, m_BufImgHeight);

		// The blur path runs only with the X-ray display off, blur on, and a depth raster computed
		// by the renderer.
		if (!m_ShowXRay && m_DoDistanceBlur && m_CubeRenderer.m_CalcDepthComponent && m_CubeRenderer.m_DepthRaster != null) {

			// Sized to the depth component, so each entry lines up with one pixel of the depth
			// raster.
			int[] m_DepthData = new int[m_CubeRenderer.m_DepthRaster.getDepthComponent().getWidth() * m_CubeRenderer.m_DepthRaster.getDepthComponent().getHeight()];
			((DepthComponentInt) m_CubeRenderer.m_DepthRaster.getDepthComponent()).getDepthData(m_DepthData);

			m_Java3DDepthBuffer = new double[m_DepthData.length];

			int c = 0;
			double dx;
			// Raw depth is divided by Integer.MAX_VALUE and clamped at 1.0; a depth of
			// Integer.MAX_VALUE/4 gives dx of about 0.25, bucket 64, and a stored distance of 0.25
			// times m_MaxDistance.
			double divisor = (double)Integer.MAX_VALUE;
			int histo_index;
			int depth;

			for (int ix = 0; ix < m_DepthData.length; ix++) {

				depth = m_DepthData[ix];

				// Zero depth is skipped: it updates neither the extremes nor the histogram, and
				// its buffer slot stays 0.0.
				if (depth > 0) {

					// The extremes are compared and stored as raw integers, not as normalised
					// values.
					if (depth > m_MaxDepth.get())
						m_MaxDepth.set(depth);

					if (depth < m_MinDepth.get())
						m_MinDepth.set(depth);

					dx = Math.min(1.0, depth / divisor);
					histo_index = (int)(dx*m_DepthHistoBuckets);

					m_Java3DDepthBuffer[c] = dx * m_MaxDistance;

					m_DepthHisto.incrementAndGet(histo_index);
				}

				// c advances for every pixel, in step with ix, so buffer slots stay aligned with
				// pixels.
				c++;
			}

			// The work images are reallocated only when the frame size changes.
			if (bufImgBlur0 == null || bufImgBlur0.getWidth() != stlBuf.getWidth() || bufImgBlur0.getHeight() != stlBuf.getHeight()) {

				bufImgBlur0 = new BufferedImage(stlBuf.getWidth(), stlBuf.getHeight(), BufferedImage.TYPE_INT_ARGB);
				bufImgBlur1 = new BufferedImage(stlBuf.getWidth(), stlBuf.getHeight(), BufferedImage.TYPE_INT_ARGB);
				bufImgBlur2 = new BufferedImage(stlBuf.getWidth(), stlBuf.getHeight(), BufferedImage.TYPE_INT_ARGB);
			}

			// The captured frame's bytes are converted into bufImgBlur0's int pixels, so the blur
			// starts from a copy of the base frame.
			byte[] imageBytes = ImageTools.getArray8(stlBuf);
			int[] imageInts = ImageTools.getArray24(bufImgBlur0);

			ImageTools.convertARGBBytesToInts(imageInts, imageBytes);

			doDistanceBlur(imageInts,bufImgBlur1,bufImgBlur2,m_Java3DDepthBuffer, 1, 1, 2, 2, imageBytes);

			// The blurred image is drawn instead of the plain frame; both paths scale to trueWidth
			// by trueHeight.
			g2d.drawImage(bufImgBlur0, 0, 0, trueWidth, trueHeight, null);

		} else
			g2d.drawImage(stlBuf, 0, 0, trueWidth, trueHeight, null);

		// Half the diagonal of a cube with side m_RealSizeX, that is side times sqrt(3)/2, used
		// for the cut values at the end.
		double diac = Math.sqrt(3.0 * m_Data.m_RealSizeX * m_Data.m_RealSizeX) / 2.0;

		// May be null; its switches are saved and restored only when it is present.
		Surgery3DObjects surgeryObjects = m_CubeRenderer.getSurgeryObjects();

		// hide all other scene parts, render each enabled overlay alone, then restore the switches
		if (m_CubeRenderer.getOverlaySwitch() != null && has_visible_overlays) {

			// Every switch follows the same pattern: save whichChild and mask, then set an empty
			// mask if whichChild is CHILD_ALL, or set CHILD_NONE otherwise.
			explorerStateXN = m_CubeRenderer.getExplorerSwitchX().getWhichChild();
			explorerStateXBS = m_CubeRenderer.getExplorerSwitchX().getChildMask();

			if (explorerStateXN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getExplorerSwitchX().setChildMask(new BitSet());
			else
				m_CubeRenderer.getExplorerSwitchX().setWhichChild(Switch.CHILD_NONE);

			explorerStateYN = m_CubeRenderer.getExplorerSwitchY().getWhichChild();
			explorerStateYBS = m_CubeRenderer.getExplorerSwitchY().getChildMask();

			if (explorerStateYN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getExplorerSwitchY().setChildMask(new BitSet());
			else
				m_CubeRenderer.getExplorerSwitchY().setWhichChild(Switch.CHILD_NONE);

			explorerStateZN = m_CubeRenderer.getExplorerSwitchZ().getWhichChild();
			explorerStateZBS = m_CubeRenderer.getExplorerSwitchZ().getChildMask();

			if (explorerStateZN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getExplorerSwitchZ().setChildMask(new BitSet());
			else
				m_CubeRenderer.getExplorerSwitchZ().setWhichChild(Switch.CHILD_NONE);

			panoramicStateN = m_CubeRenderer.getPanoramicSwitch().getWhichChild();
			panoramicStateBS = m_CubeRenderer.getPanoramicSwitch().getChildMask();

			if (panoramicStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getPanoramicSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getPanoramicSwitch().setWhichChild(Switch.CHILD_NONE);

			compareStateN = m_CubeRenderer.getCompareSwitch().getWhichChild();
			compareStateBS = m_CubeRenderer.getCompareSwitch().getChildMask();

			if (compareStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getCompareSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getCompareSwitch().setWhichChild(Switch.CHILD_NONE);

			implantStateN = m_CubeRenderer.getImplantSwitch().getWhichChild();
			implantStateBS = m_CubeRenderer.getImplantSwitch().getChildMask();

			if (implantStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getImplantSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getImplantSwitch().setWhichChild(Switch.CHILD_NONE);

			ioscanStateN = m_CubeRenderer.getIOScanSwitch().getWhichChild();
			ioscanStateBS = m_CubeRenderer.getIOScanSwitch().getChildMask();

			if (ioscanStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getIOScanSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getIOScanSwitch().setWhichChild(Switch.CHILD_NONE);

			toothStateN = m_CubeRenderer.getToothSwitch().getWhichChild();
			toothStateBS = m_CubeRenderer.getToothSwitch().getChildMask();

			if (toothStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getToothSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getToothSwitch().setWhichChild(Switch.CHILD_NONE);

			jawStateN = m_CubeRenderer.getJawSwitch().getWhichChild();
			jawStateBS = m_CubeRenderer.getJawSwitch().getChildMask();

			if (jawStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getJawSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getJawSwitch().setWhichChild(Switch.CHILD_NONE);

			trackMarkerStateN = m_CubeRenderer.getJawTrackingSphereSwitch().getWhichChild();
			trackMarkerStateBS = m_CubeRenderer.getJawTrackingSphereSwitch().getChildMask();

			if (trackMarkerStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getJawTrackingSphereSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getJawTrackingSphereSwitch().setWhichChild(Switch.CHILD_NONE);

			regionStateN = m_CubeRenderer.getRegionSwitch().getWhichChild();
			regionStateBS = m_CubeRenderer.getRegionSwitch().getChildMask();

			if (regionStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getRegionSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getRegionSwitch().setWhichChild(Switch.CHILD_NONE);

			nerveStateN = m_CubeRenderer.getNerveSwitch().getWhichChild();
			nerveStateBS = m_CubeRenderer.getNerveSwitch().getChildMask();

			if (nerveStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getNerveSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getNerveSwitch().setWhichChild(Switch.CHILD_NONE);

			measureStateN = m_CubeRenderer.getMeasurementSwitch().getWhichChild();
			measureStateBS = m_CubeRenderer.getMeasurementSwitch().getChildMask();

			if (measureStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getMeasurementSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getMeasurementSwitch().setWhichChild(Switch.CHILD_NONE);

			cephPointStateN = m_CubeRenderer.getCephPointSwitch().getWhichChild();
			cephPointStateBS = m_CubeRenderer.getCephPointSwitch().getChildMask();
			if (cephPointStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getCephPointSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getCephPointSwitch().setWhichChild(Switch.CHILD_NONE);

			BitSet surgeryStateXBS = null;
			BitSet surgeryStateYBS = null;
			BitSet surgeryStateZBS = null;
			BitSet splintStateBS = null;
			BitSet promodelImplantStateBS = null;
			BitSet promodelScrewStateBS = null;
			BitSet rootTipStateBS = null;
			BitSet rotationToolStateBS = null;
			BitSet surgicalPlaneStateBS = null;
			BitSet rotationAxisStateBS = null;

			int surgeryStateXN = 0;
			int surgeryStateYN = 0;
			int surgeryStateZN = 0;
			int splintStateN = 0;
			int promodelImplantStateN = 0;
			int promodelScrewStateN = 0;
			int rootTipStateN = 0;
			int rotationToolStateN = 0;
			int surgicalPlaneStateN = 0;
			int rotationAxisStateN = 0;

			// The surgery switches get the same save-and-clear treatment.
			if (surgeryObjects != null) {

				surgeryStateXN = surgeryObjects.getSurgerySwitchX().getWhichChild();
				surgeryStateXBS = surgeryObjects.getSurgerySwitchX().getChildMask();

				if (surgeryStateXN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgerySwitchX().setChildMask(new BitSet());
				else
					surgeryObjects.getSurgerySwitchX().setWhichChild(Switch.CHILD_NONE);

				surgeryStateYN = surgeryObjects.getSurgerySwitchY().getWhichChild();
				surgeryStateYBS = surgeryObjects.getSurgerySwitchY().getChildMask();

				if (surgeryStateYN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgerySwitchY().setChildMask(new BitSet());
				else
					surgeryObjects.getSurgerySwitchY().setWhichChild(Switch.CHILD_NONE);

				surgeryStateZN = surgeryObjects.getSurgerySwitchZ().getWhichChild();
				surgeryStateZBS = surgeryObjects.getSurgerySwitchZ().getChildMask();

				if (surgeryStateZN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgerySwitchZ().setChildMask(new BitSet());
				else
					surgeryObjects.getSurgerySwitchZ().setWhichChild(Switch.CHILD_NONE);

				splintStateN = surgeryObjects.getSurgicalSplintSwitch().getWhichChild();
				splintStateBS = surgeryObjects.getSurgicalSplintSwitch().getChildMask();

				if (splintStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgicalSplintSwitch().setChildMask(new BitSet());
				else
					surgeryObjects.getSurgicalSplintSwitch().setWhichChild(Switch.CHILD_NONE);

				promodelImplantStateN = surgeryObjects.getProModelImplantSwitch().getWhichChild();
				promodelImplantStateBS = surgeryObjects.getProModelImplantSwitch().getChildMask();

				if (promodelImplantStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getProModelImplantSwitch().setChildMask(new BitSet());
				else
					surgeryObjects.getProModelImplantSwitch().setWhichChild(Switch.CHILD_NONE);

				promodelScrewStateN = surgeryObjects.getProModelScrewSwitch().getWhichChild();
				promodelScrewStateBS = surgeryObjects.getProModelScrewSwitch().getChildMask();

				if (promodelScrewStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getProModelScrewSwitch().setChildMask(new BitSet());
				else
					surgeryObjects.getProModelScrewSwitch().setWhichChild(Switch.CHILD_NONE);

				rootTipStateN = surgeryObjects.getRootTipSwitch().getWhichChild();
				rootTipStateBS = surgeryObjects.getRootTipSwitch().getChildMask();

				if (rootTipStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getRootTipSwitch().setChildMask(new BitSet());
				else
					surgeryObjects.getRootTipSwitch().setWhichChild(Switch.CHILD_NONE);

				rotationToolStateN = surgeryObjects.getRotationToolSwitch().getWhichChild();
				rotationToolStateBS = surgeryObjects.getRotationToolSwitch().getChildMask();

				if (rotationToolStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getRotationToolSwitch().setChildMask(new BitSet());
				else
					surgeryObjects.getRotationToolSwitch().setWhichChild(Switch.CHILD_NONE);

				surgicalPlaneStateN = surgeryObjects.getSurgicalPlaneSwitch().getWhichChild();
				surgicalPlaneStateBS = surgeryObjects.getSurgicalPlaneSwitch().getChildMask();

				if (surgicalPlaneStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgicalPlaneSwitch().setChildMask(new BitSet());
				else
					surgeryObjects.getSurgicalPlaneSwitch().setWhichChild(Switch.CHILD_NONE);

				rotationAxisStateN = surgeryObjects.getRotationAxisSwitch().getWhichChild();
				rotationAxisStateBS = surgeryObjects.getRotationAxisSwitch().getChildMask();

				if (rotationAxisStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getRotationAxisSwitch().setChildMask(new BitSet());
				else
					surgeryObjects.getRotationAxisSwitch().setWhichChild(Switch.CHILD_NONE);
			}

			ArrayList<Overlay> overlays = m_CubeRenderer.getOverlays();

			// child counts every overlay, enabled or not, so it equals the overlay's position in
			// the list and serves as the overlay switch child index.
			int child = 0;

			for (Overlay overlay : overlays) {

				if (overlay.getEnabled() == 1) {

					// Whenever an enabled overlay exists, this changes the cut values computed at
					// the end; with 175 the minimum cut is -425 and the maximum -775.
					diac = 175;

						// Only this overlay's child is selected before the capture.
						m_CubeRenderer.getOverlaySwitch().setWhichChild(child);

						if (overlay != null) {

							// Each enabled overlay is captured separately; a null capture ends the
							// method immediately.
							stlBuf = m_J3DPanel.getCanvasImage(m_BufSTL, m_PixelSize);

							if (stlBuf == null)
								return;

							if (!m_IsCephDialog) {

								// An overlay transparency t at or below 1 becomes alpha 255*(1-t),
								// truncated, so t of 0.25 gives 191 and t of 0 gives 255; values
								// above 1 keep the full 255.
								int transparency = 255;

								if ((float)overlay.getTransparency() <= 1.0)
									transparency = (int)(255.0*(1.0- overlay.getTransparency()));

								setTransparency(stlBuf, transparency);

								// Overlay frames are drawn over the base frame in list order, so
								// later overlays land on top.
								g2d.drawImage(stlBuf, 0, 0, trueWidth, trueHeight, null);

							}
					}
				}

				child++;
			}

			// Restoring mirrors the save: a switch that showed all children gets its old mask
			// back, and any other switch gets its old whichChild back.
			if (explorerStateXN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getExplorerSwitchX().setChildMask(explorerStateXBS);
			else
				m_CubeRenderer.getExplorerSwitchX().setWhichChild(explorerStateXN);

			if (explorerStateYN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getExplorerSwitchY().setChildMask(explorerStateYBS);
			else
				m_CubeRenderer.getExplorerSwitchY().setWhichChild(explorerStateYN);

			if (explorerStateZN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getExplorerSwitchZ().setChildMask(explorerStateZBS);
			else
				m_CubeRenderer.getExplorerSwitchZ().setWhichChild(explorerStateZN);

			if (panoramicStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getPanoramicSwitch().setChildMask(panoramicStateBS);
			else
				m_CubeRenderer.getPanoramicSwitch().setWhichChild(panoramicStateN);

			if (compareStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getCompareSwitch().setChildMask(compareStateBS);
			else
				m_CubeRenderer.getCompareSwitch().setWhichChild(compareStateN);

			if (implantStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getImplantSwitch().setChildMask(implantStateBS);
			else
				m_CubeRenderer.getImplantSwitch().setWhichChild(implantStateN);

			if (ioscanStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getIOScanSwitch().setChildMask(ioscanStateBS);
			else
				m_CubeRenderer.getIOScanSwitch().setWhichChild(ioscanStateN);

			if (toothStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getToothSwitch().setChildMask(toothStateBS);
			else
				m_CubeRenderer.getToothSwitch().setWhichChild(toothStateN);

			if (jawStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getJawSwitch().setChildMask(jawStateBS);
			else
				m_CubeRenderer.getJawSwitch().setWhichChild(jawStateN);

			if (trackMarkerStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getJawTrackingSphereSwitch().setChildMask(trackMarkerStateBS);
			else
				m_CubeRenderer.getJawTrackingSphereSwitch().setWhichChild(trackMarkerStateN);

			if (regionStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getRegionSwitch().setChildMask(regionStateBS);
			else
				m_CubeRenderer.getRegionSwitch().setWhichChild(regionStateN);

			if (nerveStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getNerveSwitch().setChildMask(nerveStateBS);
			else
				m_CubeRenderer.getNerveSwitch().setWhichChild(nerveStateN);

			// The overlay switch is restored here as well, which undoes both the hiding before the
			// base capture and the per-overlay selection.
			if (overlayStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getOverlaySwitch().setChildMask(overlayStateBS);
			else
				m_CubeRenderer.getOverlaySwitch().setWhichChild(overlayStateN);

			if (measureStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getMeasurementSwitch().setChildMask(measureStateBS);
			else
				m_CubeRenderer.getMeasurementSwitch().setWhichChild(measureStateN);

			if (cephPointStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getCephPointSwitch().setChildMask(cephPointStateBS);
			else
				m_CubeRenderer.getCephPointSwitch().setWhichChild(cephPointStateN);

			// The surgery switches are restored only when they were saved, which is when
			// surgeryObjects was not null.
			if (surgeryObjects != null) {

				if (surgeryStateXN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgerySwitchX().setChildMask(surgeryStateXBS);
				else
					surgeryObjects.getSurgerySwitchX().setWhichChild(surgeryStateXN);

				if (surgeryStateYN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgerySwitchY().setChildMask(surgeryStateYBS);
				else
					surgeryObjects.getSurgerySwitchY().setWhichChild(surgeryStateYN);

				if (surgeryStateZN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgerySwitchZ().setChildMask(surgeryStateZBS);
				else
					surgeryObjects.getSurgerySwitchZ().setWhichChild(surgeryStateZN);

				if (splintStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgicalSplintSwitch().setChildMask(splintStateBS);
				else
					surgeryObjects.getSurgicalSplintSwitch().setWhichChild(splintStateN);

				if (promodelImplantStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getProModelImplantSwitch().setChildMask(promodelImplantStateBS);
				else
					surgeryObjects.getProModelImplantSwitch().setWhichChild(promodelImplantStateN);

				if (promodelScrewStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getProModelScrewSwitch().setChildMask(promodelScrewStateBS);
				else
					surgeryObjects.getProModelScrewSwitch().setWhichChild(promodelScrewStateN);

				if (rotationAxisStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getRotationAxisSwitch().setChildMask(rotationAxisStateBS);
				else
					surgeryObjects.getRotationAxisSwitch().setWhichChild(rotationAxisStateN);

				if (rootTipStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getRootTipSwitch().setChildMask(rootTipStateBS);
				else
					surgeryObjects.getRootTipSwitch().setWhichChild(rootTipStateN);

				if (rotationToolStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getRotationToolSwitch().setChildMask(rotationToolStateBS);
				else
					surgeryObjects.getRotationToolSwitch().setWhichChild(rotationToolStateN);

				if (surgicalPlaneStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgicalPlaneSwitch().setChildMask(surgicalPlaneStateBS);
				else
					surgeryObjects.getSurgicalPlaneSwitch().setWhichChild(surgicalPlaneStateN);
			}

		}

		// Computed on every paint that reaches this point; the maximum cut always lies 2*diac
		// below the minimum cut.
		m_MinCut = diac - 600.0;
		m_MaxCut = -diac - 600.0;
	}
	
	public void onQuickshot(boolean b)
	{
		this.m_Quickshot = b;
	}
	public RayTracerData rendRemovalData_;
	
	
	//-------------------------------------------------------------------------
	// tools for optimizing rendering time
	
	double[] execTimes = new double[100];
	int execTimesCount = 0;
	
	byte[][] m_SnapBuf;
	
	//-------------------------------------------------------------------------
	// inline helper functions
	
	public static byte[] getArray8(java.awt.image.DataBuffer buffer) 
	{
		byte[] data = null;
		// Only a byte-typed buffer yields an array; any other data type returns null, so callers
		// must check the result.
		if (buffer.getDataType() == DataBuffer.TYPE_BYTE) 
		  data = ((java.awt.image.DataBufferByte) buffer).getData();
		return data;
	}

	public static byte[] getArray8(BufferedImage image) 
	{
		WritableRaster raster = image.getRaster();
		DataBuffer buffer = raster.getDataBuffer();
		return getArray8(buffer);
	}

	
	
	//-------------------------------------------------------------------------
	// tracing and rendering
	
	public void updateMultiThreshold(int mThreshold1, int mThreshold2, int mThreshold3, double mOpacity1, double mOpacity2, double mOpacity3, double[] rawOpacityArray, double shadingStrength, boolean adjusting) 
	{
		RayTracerData data = null;
		// With bone segments enabled, the first segment's data takes the place of m_Data; an empty
		// or null segment list falls back to m_Data.
		if (this.m_UseCBoneSegments && m_SegmentData != null && m_SegmentData.size() > 0) 
			data = m_SegmentData.get(0);
		else
			data = this.m_Data;
		
		// only the multi-threshold rendering mode uses these parameters
		if (data == null || m_RendMode != 6) 
			return;

		// Waits before the shared data fields are rewritten below.
		waitThreadsToFinish();
		if (m_Timer != null) {
			m_Timer.stop();
		}

		// Preview rendering is chosen only when a timer exists and previews are allowed; a final,
		// non-adjusting call always switches it off again.
		if (adjusting && m_Timer != null && m_DoPreview) {
			m_FastRendering = true;
		}
		if (!adjusting) {
			m_FastRendering = false;
		}
		data.m_MThreshold1 = mThreshold1;
		data.m_MThreshold2 = mThreshold2;
		data.m_MThreshold3 = mThreshold3;
		data.m_MOpacity1 = mOpacity1;
		data.m_MOpacity2 = mOpacity2;
		data.m_MOpacity3 = mOpacity3;
		// Copies rawOpacityArray.length entries, while the loops below always touch 4096, so
		// m_Opacity must hold at least 4096 values.
		System.arraycopy(rawOpacityArray, 0, data.m_Opacity, 0,	rawOpacityArray.length); // copy rawOpacityArray to opacityArray
		// normalize opacity
		for (int i = 0; i < 4096; i++) {
			// Scales each percent value to 0..1 and cubes it, so low settings fade quickly: a raw
			// 50 becomes 0.5 and then 0.125, and a raw 100 stays 1.0.
			double r = data.m_Opacity[i] / 100.0;
			r = r * r * r;
			data.m_Opacity[i] = r;
		}
		// set threshold
		for (int i = 0; i < 4096; i++) {
			// The threshold becomes the first index with non-zero opacity: if entries 0 to 299 are
			// 0 and entry 300 is 2, m_Threshold is 300. If every entry is 0, m_Threshold keeps its
			// old value.
			if (data.m_Opacity[i] > 0.0) {
				data.m_Threshold = i;
				break;
			}
		}
		m_ShadingStrength = shadingStrength;
		m_NeedToTrace = true;
		if (m_IsSuperimpose) {
			for (int vol = 1; vol < m_VolumeCount; vol++) {
				RayTracerData data2 = (RayTracerData) m_RTData.get(vol);
				data2.m_MThreshold1 = mThreshold1;
				data2.m_MThreshold2 = mThreshold2;
				data2.m_MThreshold3 = mThreshold3;
				data2.m_MOpacity1 = mOpacity1;
				data2.m_MOpacity2 = mOpacity2;
				data2.m_MOpacity3 = mOpacity3;
				data2.m_Threshold = data.m_Threshold;
				// Copies the already normalized curve, so the other volumes get the same opacity
				// without cubing it a second time.
				System.arraycopy(data.m_Opacity, 0, data2.m_Opacity, 0,	rawOpacityArray.length); // copy opacityArray to data2
			}
		}
		
		repaint();
		
		if (adjusting && m_Timer != null) {
			// Restarting on every adjusting call delays the timer's firing until the changes
			// pause.
			m_Timer.restart();
		}
	}

	public void updateThreshold(int threshold, boolean adjusting)
	{
		if (m_Data == null)
			return;
		
		// Locks m_Data so no other block synchronized on it sees a half-updated threshold.
		synchronized (m_Data) {
		waitThreadsToFinish();

		// Any marked threshold is cleared and re-marked before the new threshold is stored, so the
		// mark does not stay at the old value.
		if (m_Data.m_MarkedThreshold > 0) {
			m_Data.m_MarkedThreshold = 0;
			m_Data.markThreshold();
		}
		if (m_IsSuperimpose) {
			for (int vol = 1; vol < m_VolumeCount; vol++) {
				if (m_RTData.get(vol).m_MarkedThreshold > 0) {
					m_RTData.get(vol).m_MarkedThreshold = 0;
					m_RTData.get(vol).markThreshold();
				}
			}
		}
		if (m_UseCBoneSegments && m_SegmentData != null) {
			for (int vol = 1; vol < m_SegmentData.size() - 1; vol++) {
				// Segments whose bone segment is not valid are skipped, here and when the
				// threshold is assigned below.
				if (m_SegmentData.get(vol).m_MarkedThreshold > 0 && m_SegmentData.get(vol).getCBoneSegment().isValid()) {
					m_SegmentData.get(vol).m_MarkedThreshold = 0;
					m_SegmentData.get(vol).markThreshold();
				}
			}
		}
		
		if (m_Timer != null) {
			m_Timer.stop();
		}
		
		// Unlike updateMultiThreshold, this method never clears m_FastRendering when adjusting is
		// false.
		if (adjusting && m_Timer != null && m_DoPreview) {
			m_FastRendering = true;
		}
		
		m_NeedToTrace = true;
		m_Data.m_Threshold = threshold;
		if (m_IsSuperimpose) {
			for (int vol = 1; vol < m_VolumeCount; vol++)
				m_RTData.get(vol).m_Threshold = threshold;
		}
		if (this.m_UseCBoneSegments) {
			for (int vol = 0; vol < m_SegmentData.size(); vol++)
				{
				if (m_SegmentData.get(vol).getCBoneSegment().isValid())
					m_SegmentData.get(vol).m_Threshold = threshold;
				}
		}
		repaint();
		
		if (adjusting && m_Timer != null) {
			m_Timer.restart();
		}
		}
	}

	public void updateThreshold2(int threshold)
	{
		if (m_Data == null)
			return;
		
		waitThreadsToFinish();
		if (m_Timer != null)
			m_Timer.stop();
		// The second threshold always requests fast rendering and always restarts the timer, with
		// no adjusting flag.
		m_FastRendering = true;
		m_NeedToTrace = true;
		m_Data.m_Threshold2 = threshold;

		if (m_IsSuperimpose) 
		{
			for (int vol = 1; vol < m_VolumeCount; vol++)
				m_RTData.get(vol).m_Threshold2 = threshold;
		}
		repaint();
		
		if (m_Timer != null)
			m_Timer.restart();
	}


	//-------------------------------------------------------------------------
	// picking
	
	public PickRay createPickRay(Canvas3D canvas, int x, int y)
	{
		Point3d eye_pos = new Point3d();
		Point3d mouse_pos = new Point3d();
		Vector3d direction = null;
		canvas.getCenterEyeInImagePlate(eye_pos);
		canvas.getPixelLocationInImagePlate(x, y, mouse_pos);
		if (m_ParallelProjection) {
			// parallel projection: the ray starts at the pixel and points along the view direction
			double width = canvas.getScreen3D().getPhysicalScreenWidth();
			// Physical width of one pixel, so the pixel offsets from the canvas centre can be
			// turned into image-plate distances.
			double pixelSize = width / canvas.getSize().getWidth();
			Transform3D viewTransform = new Transform3D();
			m_CubeRenderer.universe.getViewingPlatform().getViewPlatformTransform().getTransform(viewTransform);
			Matrix4d matrix = new Matrix4d();
			viewTransform.get(matrix);
			double xpos = x - canvas.getSize().getWidth() / 2.0;
			// Screen y grows downward, so it is flipped to get an upward offset from the centre:
			// on a 400-pixel-high canvas, y = 100 gives ypos = 100.
			double ypos = canvas.getSize().getHeight() / 2.0 - y;
			eye_pos.x = xpos * pixelSize;
			eye_pos.y = ypos * pixelSize;
			eye_pos.z = 0.0;
			// Moves the pixel's position on the view plane into world space, so parallel rays
			// start at the pixel rather than at a shared eye point.
			viewTransform.transform(eye_pos);
			// The negated third column of the view matrix is the view platform's -Z axis, the
			// direction Java 3D looks along.
			direction = new Vector3d(-matrix.m02, -matrix.m12, -matrix.m22);
		} else {
			// perspective projection: the ray goes from the eye through the pixel
			Transform3D motion = new Transform3D();
			// Eye and pixel are both taken from image-plate to world coordinates, and the ray runs
			// from the eye through the pixel.
			canvas.getImagePlateToVworld(motion);
			motion.transform(eye_pos);
			motion.transform(mouse_pos);
			direction = new Vector3d(mouse_pos);
			direction.sub(eye_pos);
		}
		return new PickRay(eye_pos, direction);
	}
	
	
	public void setAllowControlling(boolean value)
	{
		m_AllowControlling = value;
	}
	
	public boolean getAllowControlling()
	{
		return m_AllowControlling;
	}
	
	
	//-------------------------------------------------------------------------
	// clipboard stuff
	
	public SurfaceModel getRenderingSnapshot()
	{
		if ((m_BufImgLight == null) || (m_BufImgDbl == null))
			return null;
		
		// create a 2D texture for the 3D rendering object
		BufferedImage biPreTex = new BufferedImage(m_BufImgDbl.getWidth(), m_BufImgDbl.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g2dTex = (Graphics2D) biPreTex.getGraphics();
		g2dTex.drawImage(m_BufImgLight, 0, 0, trueWidth, trueHeight, null);
		g2dTex.dispose();
		
		
        Point3f[] verticesF = new Point3f[m_BufImgWidth*m_BufImgHeight];
        for (int i = 0; i < m_BufImgHeight; i++) {
        	for (int j = 0; j < m_BufImgWidth; j++) {
	        	int ioffset = i*m_BufImgWidth+j;
	        	int offset3 = 3*ioffset;        		
	        	// A NaN in any component marks a pixel whose ray hit nothing; it gets a null
	        	// vertex.
	        	if (isNotANumber(m_RayTracer.m_HitBuffer[offset3 + 2]) || isNotANumber(m_RayTracer.m_HitBuffer[offset3 + 0]) || isNotANumber(m_RayTracer.m_HitBuffer[offset3 + 1])) {
	        		verticesF[i*m_BufImgWidth+j] = null;
	        	} else {
	        		// the hit buffer components are stored in the order y, z, x
		        	verticesF[i * m_BufImgWidth + j] = 
		        			new Point3f(
		        					(float) (m_RayTracer.m_HitBuffer[offset3+2] - m_Data.m_CenterX * m_Data.m_VoxelSize), 
		        					(float) (m_RayTracer.m_HitBuffer[offset3+0] - m_Data.m_CenterY * m_Data.m_VoxelSize), 
		        					(float) (m_RayTracer.m_HitBuffer[offset3+1] - m_Data.m_CenterZ * m_Data.m_VoxelSize)
		        			);
	        		}
	        	} 
        	}

        // Two triangles per grid cell: index 2*(i*(W-1)+j) is the upper-left triangle and the next
        // index is the lower-right one. A 4 by 3 grid has 6 cells and 12 entries.
        boolean[] disabledTriangleArray = new boolean[(m_BufImgWidth-1)*(m_BufImgHeight-1)*2];
        for (int i = 0; i < m_BufImgHeight-1; i++) {
        	for (int j = 0; j < m_BufImgWidth-1; j++) {     		
        		// A triangle is flagged only when all its vertices exist; triangles with a null
        		// vertex keep false here.
        		if (verticesF[i*m_BufImgWidth+j] != null && verticesF[i*m_BufImgWidth+j+1] != null && verticesF[(i+1)*m_BufImgWidth+j] != null) 
        		{	        				      		
        			// check if vertices are too far apart from each other
            		if (verticesF[i*m_BufImgWidth+j].distanceSquared(verticesF[i*m_BufImgWidth+j+1]) > 400.0f || verticesF[i*m_BufImgWidth+j].distanceSquared(verticesF[(i+1)*m_BufImgWidth+j]) > 400.0f) {
        				disabledTriangleArray[2*(i*(m_BufImgWidth-1)+j)] = true;
            		}
        		}
            	
        		if (verticesF[(i+1)*m_BufImgWidth+j+1] != null && verticesF[i*m_BufImgWidth+j+1] != null && verticesF[(i+1)*m_BufImgWidth+j] != null) 
        		{	        				      		
        			// check if vertices are too far apart from each other
            		if (verticesF[(i+1)*m_BufImgWidth+j+1].distanceSquared(verticesF[i*m_BufImgWidth+j+1]) > 400.0f || verticesF[(i+1)*m_BufImgWidth+j+1].distanceSquared(verticesF[(i+1)*m_BufImgWidth+j]) > 400.0f) {
        				disabledTriangleArray[2*(i*(m_BufImgWidth-1)+j)+1] = true;
            		}	        		
        		}	        		
        	}
        }	        
        // This identity matrix is never passed to anything below.
        Matrix4d offset = new Matrix4d();	        
        offset.setIdentity();
        
        // cut out the area that contains the rendering
        int minX = m_BufImgWidth-1, maxX = 0;
        int minY = m_BufImgHeight-1, maxY = 0;
        
        for (int i = 0; i < m_BufImgHeight; i++) {
        	for (int j = 0; j < m_BufImgWidth; j++) {
        		int ioffset = i*m_BufImgWidth+j;
        		int offset3 = 3*ioffset;
        		// Pixels without a hit do not count toward the bounding box of the rendered area.
        		if (offset3 == 0 || isNotANumber(m_RayTracer.m_HitBuffer[offset3 + 2])) 
        			continue;
        		if (j < minX) {
        			minX = j;
        		}
        		if (i < minY) {
        			minY = i;
        		}
        		if (j > maxX) {
        			maxX = j;
        		}
        		if (i > minY) {
        			maxY = i;
        		}
        	}
        }

        // out of the enclosing space, create a square thumbnail....
        int xl = maxX-minX;
        int yl = maxY-minY;
        int side = Math.max(xl, yl);
        // Adds a 10 percent margin on each side. For xl = 200 and yl = 100: side 200, padding 20,
        // side 240, scale 300/240 = 1.25.
        int padding = (int)(0.1*side);
        side += (2*padding);        
        double scale = 300/(double)side; // the thumbnail has a fixed size
        
        BufferedImage biThumb = new BufferedImage(300, 300, BufferedImage.TYPE_3BYTE_BGR);
        
        BufferedImage biTexture = biPreTex;
        // The texture must have exactly one pixel per grid vertex, so a display image of another
        // size is resampled bilinearly.
        if (biPreTex.getWidth() != this.m_BufImgWidth || biPreTex.getHeight() != this.m_BufImgHeight) {
        	biTexture = new BufferedImage(m_BufImgWidth, m_BufImgHeight, BufferedImage.TYPE_3BYTE_BGR);
	        Graphics2D g2d = (Graphics2D) biTexture.getGraphics();
	        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	        g2d.drawImage(biPreTex, 0, 0,
	        		biTexture.getWidth()-1, biTexture.getHeight()-1, 
	        		0,0,
	        		biPreTex.getWidth()-1, biPreTex.getHeight()-1, null);
	        g2d.dispose();
        }
        
        Graphics2D g2d = (Graphics2D) biThumb.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Continuing the example, x runs from 25 to 275 and y from (int)(1.25*70+0.5) = 88 to
        // (int)(1.25*170+0.5) = 213, so the wider side fills the square and the other is centred.
        if (xl > yl) {
        	// draw region minX, minY, maxX, maxY centered vertically on the square
        	g2d.drawImage(biTexture, (int) (scale*padding+0.5), (int) (scale*(padding+(xl-yl)/2)+0.5), (int) (scale*(xl+padding)+0.5), (int) (scale*(padding+(xl-yl)/2+yl)+0.5), minX, minY, maxX, maxY,null);
        } else {
        	// draw region minX, minY, maxX, maxY centered horizontally on the square
        	g2d.drawImage(biTexture, (int) (scale*(padding+(yl-xl)/2)+0.5), (int) (scale*padding+0.5), 
        			(int) (scale*(padding+(yl-xl)/2+xl)+0.5), (int) (scale*(padding+yl)+0.5), 
        			minX, minY, maxX, maxY,null);
        	}
        g2d.dispose();

        
        // The vertex grid, triangle mask, texture and thumbnail are all handed on together; the
        // grid dimensions define how the flat arrays are indexed.
        CImage imageData = RxVersionConverter.createCImageFromRenderingSnapshot(m_BufImgWidth, m_BufImgHeight, verticesF, disabledTriangleArray, biTexture, biThumb);
        SurfaceModel surfaceModel = new SurfaceModel(imageData);
        
        return surfaceModel;
	}
	
	
	/**
	 * Stores everything needed to stamp a text image into the volume again during replay; the
	 * image and vector arrays are held by reference, not copied.
	 */
	//-------------------------------------------------------------------------
	// encapsulation of undo point
	
	public class TextUndoPoint {
		BufferedImage m_bi;
		int m_xOffset;
		int m_yOffset;
		Vector3d[] m_vecRayCorners;
		Vector3d[] m_vecEyeCorners;
		double scale;
		double height;
		double adder;
	}
	
	// bits and pieces for removal mode
	/**
	 * Marks a position in the removal lists: truncateUndoBuffer uses m_point of the last kept
	 * point as the number of ray, scale, depth and hit entries to keep.
	 */
    /**
     * Marks a position in the removal-ray lists; here it is always built with the flag false and
     * the list size just after a stroke.
     */
	/**
	 * Undo entry that records whether a text step or a point step is undone, with its index.
	 */
	public class UndoPoint
	{
		boolean m_isText;
		/**
		 * Stored as a boxed Integer; the int argument is autoboxed.
		 */
		Integer m_point;
		
		public UndoPoint(boolean isText, int point)
		{
			m_isText = isText;
			m_point = point;
		}
	}


	int totaltris = 0;


    /**
     * When true, mouse moves without Alt and wheel turns with Alt or Ctrl go to the draw-mode
     * handlers.
     */
    /**
     * Left or middle presses without Alt go to handleDrawModeMousePressed; Alt presses fall
     * through to camera and picking.
     */
    boolean m_DrawMode = false;
    /**
     * Only switches the area outline on the second overlay from green to red.
     */
    boolean m_DrawAreaRemoveMode = false;
    /**
     * Fills the area with the extraction texture instead of a dark translucent colour.
     */
    boolean m_DrawAreaExtractionMode = false;
	boolean m_DrawGuideMode = false;
    /**
     * Makes the drag handler return at once, without recording points or repainting.
     */
    boolean m_DrawStrutMode = false;
    /**
     * Strength passed to every laser removal ray; strut rays are always replayed with 1.0 instead.
     */
	/**
	 * Overwritten by setDrawMode, and replay passes the current value for every recorded ray.
	 */
	double m_DrawStrength = 0.1;
    /**
     * Half the eraser width in pixels; the wheel handler keeps it between 2 and 100 in steps of 2,
     * so it stays even from its start value of 20.
     */
    public int m_RemoveRadius = 20;
    /**
     * Volume position of the first strut click; non-null means the next click completes a strut.
     */
    Vector3d m_DrawStrutStart;
	IDrawListener m_DrawListener;
	Point m_DownPoint = null;
    /**
     * Raw drag points; while null, drags add nothing and draw nothing but still repaint.
     */
    ArrayList<Point> m_DrawPoints;
	ArrayList<Point2D.Double> m_FilteredPoints;
	TexturePaint m_TextureForExtraction = null;
	/**
	 * Holds the slices that were live before setCleanedVolume swapped in the clean data; undo,
	 * redo and revert copy from it.
	 */
	short[][] m_DataBackup;
    /**
     * These four lists are parallel: entry i of each describes the same removal ray, so they must
     * always grow together.
     */
	/**
	 * Four parallel lists indexed by ray number; replay reads the same index from each one, so
	 * they must always have equal length.
	 */
	public ArrayList<Vector3f> m_RemoveRays;
	public ArrayList<Float> m_RemoveScales;
	public ArrayList<Float> m_RemoveDepths;
	public ArrayList<Vector3f> m_RemoveHits;

    /**
     * Each entry records the ray-list size after a stroke, and the current index counts how many
     * of them are active.
     */
    public ArrayList<UndoPoint> m_UndoPoints;

	public ArrayList<TextUndoPoint> m_TextUndoPoints;
	/**
	 * Number of undo points currently applied; 0 means only the backup data, and with clean data
	 * loaded 1 means the clean volume.
	 */
	public int m_CurrentUndoPoint;

    /**
     * 0 selects a circular cursor, smoothed points and a round eraser stroke; any other value
     * selects square stamps along the unsmoothed points.
     */
    int m_DrawCursorType = 0;

    /**
     * Selects the brush blur radius: below 0.15 gives 3, below 0.2 gives 2, below 0.3 gives 1,
     * otherwise no blur.
     */
    double m_GuideResolution = 0.2;
    /**
     * Added to every laser ray's step limit, so it sets how far past the nearest brushed surface
     * removal may reach.
     */
	float m_RemovalDepth = 2000.0f;
	
	
	
	/**
	 * Drops every drawing, removal and undo buffer at once, so code that uses them afterwards must
	 * reallocate them first.
	 */
	public void clearDrawBuffers()
	{
		m_DataBackup = null;
		m_DrawPoints = null;
		m_FilteredPoints = null;
		m_RemoveRays = null;
		m_RemoveScales = null;
		m_RemoveDepths = null;
		m_RemoveHits = null;
		m_UndoPoints = null;
		m_TextUndoPoints = null;
		m_PaintOverlay = null;
		m_PaintOverlay2 = null;
		rendRemovalData_ = null;
	}
	

	//-------------------------------------------------------------------------
	// drawing settings
	
	public void setRemovalDepth(float depth)
	{
		this.m_RemovalDepth = depth;
	}
	
	
	/** Sets the drawing modes
	  * @param enable
	  *            allow drawing
	  * @param area
	  *            allow drawing areas
	  * @param areaRemove
	  *            area remove mode
	  * @param remove
	  *            remove mode
	  * @param strut
	  *            strut mode
	  * @param areaExtraction
	  *            area extraction mode
	  * @param listener
	  *            draw listener
	  * @param repaint
	  *            repaint after the change
	  */
	public void setDrawMode(boolean enable, boolean area, boolean areaRemove, boolean remove, boolean strut, boolean areaExtraction, IDrawListener listener, boolean repaint)
	{
		// These two modes are set here because the overload called below takes no parameters for
		// them.
		this.m_DrawAreaRemoveMode = areaRemove;
		this.m_DrawAreaExtractionMode = areaExtraction;
		// The remaining flags, listener and repaint choice go to the seven-argument overload,
		// always with a trailing true.
		setDrawMode(enable, area, remove, strut, listener, repaint, true);	
	}
	
	
	
	/** Activate/Deactivate areaRemove
	  * @param enable
	  *            area remove mode
	  */
	public void setDrawAreaRemoveMode(boolean enable)
	{
		this.m_DrawAreaRemoveMode = enable;
	}
	
	/** Activate/Deactivate areaExtraction
	  * @param enable
	  *            allow areaExtraction
	  */
	public void setDrawAreaExtractionMode(boolean enable)
	{
		this.m_DrawAreaExtractionMode = enable;
	}
	
	
	/** Set draw cursor type
	  * @param cursorType 
	  *            type of the draw cursor
	  */
	public void setDrawCursorType(int cursorType)
	{
		this.m_DrawCursorType = cursorType;
	}
	
	/** Set draw guide resolution
	  * @param res
	  *            guide resolution
	  */
	public void setGuideResolution(double res)
	{
		this.m_GuideResolution = res;
		RxLogWriter.LOG.debug("guide res:"+ res);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// visuals
	public void setDrawMode(boolean on, boolean area, boolean remove, boolean strut,
			IDrawListener listener, 
			boolean repaint, boolean guide) {
		RxLogWriter.LOG.debug("RayTracingPanel:setDrawMode:new:on:"+on+":area:"+area+":remove:"+remove);
		RxLogWriter.LOG.debug("RayTracingPanel:setDrawMode:old:on:"+m_DrawMode+":area:"+m_DrawAreaMode+":remove:"+m_DrawRemoveMode);
		
		// leaving remove mode
		if(!on && m_DrawRemoveMode) {
			m_RTData.get(0).markThreshold();
		}

		// quit strut mode
		if(!on && m_DrawStrutMode) {
			
			// get rid of strut
			BitSet children = new BitSet(10);
			// An empty BitSet hides every child of the switch; this branch repaints even when the
			// caller passed repaint false.
			m_CubeRenderer.m_STLImportSwitch.setChildMask(children);
			
			// update panner views
			m_NeedToUpdateJava3D=true;
			
			// repaint
			repaint();
		}

		m_DrawMode = on;
		m_DrawAreaMode = area;
		m_DrawGuideMode = guide;
		// Guide drawing uses a weaker strength, 0.5; all other modes use 1.3.
		if(m_DrawGuideMode) {
			m_DrawStrength = 0.5;
		} else {
			m_DrawStrength = 1.3;
		}
		m_DrawRemoveMode = remove;
		m_DrawStrutMode = strut;
		m_DrawListener = listener;
		if(on) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			
			// Overlays are created only once, at the panel size at that moment, and are discarded
			// when draw mode ends.
			if(m_PaintOverlay==null) {
				m_PaintOverlay = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
			}
			if(m_PaintOverlay2==null) {
				m_PaintOverlay2 = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
			}
			// Makes sure undo and replay have a target volume as soon as any draw mode starts.
			if(rendRemovalData_==null) {
				updateRendRemovalData();
			}
			
		} else {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_PaintOverlay = null;
			m_PaintOverlay2 = null;
			
			if(repaint) {
				repaint();
			}			
		}
	}
	public boolean m_HadCleanData = false;
	/**
	 * On a null unzip result m_CleanData keeps its previous value.
	 */
	public void setCleanedVolumeBytes(byte[] bytes) {
		RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolumeBytes:unzipping volume data from:"+bytes.length);
		short[][] data = FileTools.unzipToShortArray(bytes);
		if(data!=null) {
			m_CleanData = data;
		} else {
			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolumeBytes:got null data");
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// bits and pieces for clean-data undo/redo
	public void setCleanedData(short[][] data) {
		RayTracerData rtdata = m_RTData.get(0); // get original data
		short[][] oldd = rtdata.m_Data;
		// The slice count comes from the live volume and each slice length from m_CleanData, so
		// m_CleanData needs at least as many slices; m_DataBackup and the undo lists are left
		// alone.
		oldd=new short[oldd.length][];
		for(int z=0;z<(oldd.length);z++) {
			oldd[z] = new short[m_CleanData[z].length];
			System.arraycopy(m_CleanData[z], 0, oldd[z], 0, oldd[z].length);
		}
		rtdata.m_Data=oldd;  // put the copied clean data into the live volume
		
		// Lets the ray tracer pick up the new array reference, since the live volume now points at
		// fresh arrays.
		if(m_RayTracer!=null) {
			m_RayTracer.setMainData();
		}
		
		
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// bits and pieces for clean-data undo/redo
	public void setCleanedVolume() {
		
		if(m_CleanData!=null) {
			m_HadCleanData=true;
			
			RayTracerData rtdata = m_RTData.get(0); // get original data
			short[][] oldd = rtdata.m_Data;
			
			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolume:setting volume data:"+m_CleanData.length+":"+oldd.length);
			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolume:clean data:"+m_CleanData+":old:"+oldd);
			
			// back up original data
			m_DataBackup = oldd;
			oldd=new short[oldd.length][];
			for(int z=0;z<(oldd.length);z++) {
				oldd[z] = new short[m_CleanData[z].length];
				System.arraycopy(m_CleanData[z], 0, oldd[z], 0, oldd[z].length);
			}
			rtdata.m_Data=oldd;  // put the copied clean data into the live volume
			if(m_RayTracer!=null) {
				m_RayTracer.setMainData();
			}

			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolume:backup data:"+m_DataBackup+":rtdata.m_Data:"+rtdata.m_Data);
			
			// create or reinstantiate undo/redo buffer for drawmode
			m_RemoveRays = new ArrayList<Vector3f>();
			m_RemoveScales = new ArrayList<Float>();
			m_RemoveDepths = new ArrayList<Float>();
			m_RemoveHits = new ArrayList<Vector3f>();
			m_UndoPoints = new ArrayList<UndoPoint>();
			m_CurrentUndoPoint=1;
		} else {
			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolume:clean data IS NULL!");
			m_HadCleanData=false;
		}
	}
	/**
	 * True only when clean data was loaded and undo has stepped all the way back to the backup.
	 */
	public boolean revertedPreviousEdits() {

		if(m_HadCleanData && m_CurrentUndoPoint==0) {
			return true;
		}
		
		return false;
	}
	/**
	 * In practice true whenever rays were recorded, at least one undo point is applied and volume
	 * data exists.
	 */
	public boolean hasCleanOperations() {

		if(m_RemoveRays==null || m_RemoveRays.size()==0) {
			return false;
		}

		if(m_CurrentUndoPoint==0 || m_RTData==null || m_RTData.size()==0) {
			return false;
		}

		// watch for "clean-mode" having been entered but no data removed
		if(m_HadCleanData && m_CurrentUndoPoint==1 && m_RemoveRays.size()==0) {
			return true;
		}
		
		return true;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// bits and pieces for clean-data undo/redo
	public byte[] getCleanedVolumeBytes() {

		// These guards return null when no rays were recorded or all edits are undone, so callers
		// get nothing to store.
		if(m_RemoveRays==null || m_RemoveRays.size()==0) {
			return null;
		}

		if(m_CurrentUndoPoint==0 || m_RTData==null || m_RTData.size()==0) {
			return null;
		}

		// watch for "clean-mode" having been entered but no data removed
		if(m_HadCleanData && m_CurrentUndoPoint==1 && m_RemoveRays.size()==0) {
			return null;
		}
		
		short[][] data = m_RTData.get(0).m_Data;
		RxLogWriter.LOG.debug("RayTracingPanel:getCleanedVolumeBytes:zipping volume data...");

		// Zips only the first volume entry, passing its m_VoxelsY along with the slices.
		byte[] zipped = FileTools.zipShortArray(data, m_RTData.get(0).m_VoxelsY);
		RxLogWriter.LOG.debug("RayTracingPanel:getCleanedVolumeBytes:zipping volume data:"+zipped.length);
		return zipped;
	}
	
	public void handleDrawModeMousePressed(MouseEvent me) {
		
		// A null overlay means draw mode is off, so presses are ignored.
		if(m_PaintOverlay==null)
			return;
		
		m_DownPoint = me.getPoint();
		m_DrawPoints = new ArrayList<Point>();
		m_DrawPoints.add(me.getPoint());

		// getData returns the raster's backing array, so filling it with 0 clears the overlay to
		// fully transparent at once.
		int[] data = ((DataBufferInt) m_PaintOverlay.getRaster().getDataBuffer()).getData();
		Arrays.fill(data, 0);

	}
	
	public void updateRendRemovalData() {
		// removal operations work on the whole original data
		rendRemovalData_=m_RTData.get(0);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void redoRemoveMode(boolean forceRaytracingDataRefresh) {
		if(m_DataBackup!=null) {
			// Undo point 0 is the backup and, with clean data, point 1 is the clean volume; other
			// points are rebuilt by replaying from the backup.
			m_CurrentUndoPoint++;

			// restore the clean data at undo point 1
			if(m_HadCleanData && m_CurrentUndoPoint==1) {
				
				// get current data (since the datablock sizes must match)
				short[][] oldd = rendRemovalData_.m_Data;
				// copy back the clean data
				for(int z=0;z<(oldd.length);z++) {
					// Copies into the existing slices instead of swapping arrays, so every holder
					// of the volume reference sees the change; this path returns before the clamp
					// below.
					System.arraycopy(m_CleanData[z], 0, oldd[z], 0, oldd[z].length);
				}
				
				// mark threshold again
				rendRemovalData_.m_ThresholdMarked=false;
				rendRemovalData_.markThreshold();
				m_NeedToTrace = true;
				repaint();
				return;
			}
			
			// make sure the redo undo point doesn't go beyond the last undo point
			if(m_CurrentUndoPoint>m_UndoPoints.size()) {
				// For example, at point 3 with 3 undo points recorded, redo moves to 4, gets
				// clamped back to 3 and replays the same state.
				m_CurrentUndoPoint=m_UndoPoints.size();
			}
			
			// get current data (since the datablock sizes must match)
			short[][] oldd = rendRemovalData_.m_Data;
			
			// copy back the backup data
			for(int z=0;z<(oldd.length);z++) {
				// The volume is first reset to the backup because replay applies edits from the
				// start, not from the current state.
				System.arraycopy(m_DataBackup[z], 0, oldd[z], 0, oldd[z].length);
			}
			
			// re-replay removal
			if(m_CurrentUndoPoint>0) {
				replayRemoveUndoPoint(m_CurrentUndoPoint, 0, false);
			}
			if(forceRaytracingDataRefresh) {
				setThresholdMarked(false);
				getRayTracerData().markThreshold();
			}
		}

		m_NeedToTrace = true;
		repaint();
		
		
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void undoRemoveMode(boolean forceRaytracingDataRefresh) {
		
		if(m_DataBackup!=null) {

			// make the undo point
			m_CurrentUndoPoint--;
			if(m_CurrentUndoPoint<0) {
				m_CurrentUndoPoint=0;
			}
			
			RayTracerData rtdata;
			rtdata = m_RTData.get(0); // get original data
			
			short[][] oldd = rendRemovalData_.m_Data;
			
			RxLogWriter.LOG.debug("RayTracingPanel:undo:backup:"+m_DataBackup+":data:"+oldd);
			
			// copy back the backup data
			for(int z=0;z<(oldd.length);z++) {
				// Slice lengths come from the live arrays, so every backup slice must be at least
				// as long as its live slice.
				System.arraycopy(m_DataBackup[z], 0, oldd[z], 0, oldd[z].length);
			}
		
			// re-replay removal
			if(m_CurrentUndoPoint>0) {
				replayRemoveUndoPoint(m_CurrentUndoPoint, 0, false);
			} else {
				RxLogWriter.LOG.debug("RayTracingPanel:undo:nothing to redo after revert");
			}
			// With clean data loaded, threshold marking is always redone after undo; otherwise
			// only when the caller forces it.
			if(m_HadCleanData || forceRaytracingDataRefresh) {
				rendRemovalData_.m_ThresholdMarked=false;
				rendRemovalData_.markThreshold();
			}
		} else {
			RxLogWriter.LOG.debug("RayTracingPanel:undo:no undo buffer!");
		}
		m_NeedToTrace = true;
		repaint();
		
	}

	// replays up to the current undo point, optionally into an alternative buffer
	public void replayRemoveUndoPoint(AltBufferInfo abi, int whatToInclude, boolean runSynchronized) {
		// Nothing is replayed at point 0, which leaves the target buffer untouched.
		if(m_CurrentUndoPoint>0) {
			replayRemoveUndoPoint(m_CurrentUndoPoint, abi, whatToInclude, runSynchronized);
		}
	}
	// replays into the live data
	public void replayRemoveUndoPoint(int point, int whatToInclude, boolean runSynchronized) {
		replayRemoveUndoPoint(point, null, whatToInclude, runSynchronized);
	}
	
	// replays the recorded removal rays in [from, to) in parallel
	private void replayUndoPointsFromRange(int from, int to, AltBufferInfo abi, boolean runSynchronized) {
		
		// The rays are split into m_CPUcount chunks and the last chunk takes the remainder; for
		// example 10 rays on 3 chunks gives ranges 0 to 2, 3 to 5 and 6 to 9.
		int p=to-from;
		
		Vector3d tempVec = new Vector3d();
		
		RxLogWriter.LOG.debug("RayTracingPanel:replaying to point:"+(p));
		int cleared = 0;
		
		// create thread-pool
		if(m_ThreadPool==null) {
			m_ThreadPool = Executors.newFixedThreadPool(m_CPUcount);
		}
	
		// run in parallel
		Future [] myFutures = new Future[m_CPUcount];
		for(int t=0;t<m_CPUcount;++t) {
	
			final int ystep = p/m_CPUcount;
			
			final int startr=t*ystep;
			final int stopr=(((t==m_CPUcount-1)?p:(t+1)*(ystep)));
	
			Runnable exec = new Runnable() {
			    @Override
			    public void run() 
			    {
					for(int i=startr;i<stopr;i++) {
						
						int rayIndex = i+from;

						double scale = m_RemoveScales.get(rayIndex);  
						if(abi!=null) {

							// Copies are made so that adding the offset never changes the recorded
							// ray vectors.
							Vector3f rayFrom = new Vector3f(m_RemoveRays.get(rayIndex));
							Vector3f rayTo = new Vector3f(m_RemoveHits.get(rayIndex));
							// Only rays with a negative scale get the offset added to their
							// endpoints, but the offset vector is passed to removeRay in both
							// cases.
							if(scale<0.0) {
								rayFrom.x+=abi.offsetX;
								rayFrom.y+=abi.offsetY;
								rayFrom.z+=abi.offsetZ;
								rayTo.x+=abi.offsetX;
								rayTo.y+=abi.offsetY;
								rayTo.z+=abi.offsetZ;
							}
							Vector3d offsetVec = new Vector3d(abi.offsetX,abi.offsetY,abi.offsetZ);
							
							rendRemovalData_.removeRay(rayFrom, rayTo, tempVec, m_RemoveScales.get(rayIndex), m_DrawStrength, 
									offsetVec, runSynchronized, (int) m_RemoveDepths.get(rayIndex).floatValue());
						} else {

							rendRemovalData_.removeRay(m_RemoveRays.get(rayIndex),m_RemoveHits.get(rayIndex), tempVec,
									m_RemoveScales.get(rayIndex), m_DrawStrength, null, runSynchronized, 
									(int) m_RemoveDepths.get(rayIndex).floatValue());
						}
					}
			    }
			};
				
			myFutures[t]=m_ThreadPool.submit(exec);
		}
	
		// wait for all threads to be ready
		for(int t=0;t<m_CPUcount;++t) {
			try {
				myFutures[t].get();
			} catch (Exception e) {
			}		
		}
		RxLogWriter.LOG.debug("RayTracingPanel:replay cleared:"+cleared);
	}
	
	public void replayRemoveUndoPoint(int point, AltBufferInfo abi, int whatToInclude, boolean runSynchronized) {
		// Valid points run from 1 to the number of undo points; anything else is logged and
		// nothing is changed.
		if(m_UndoPoints==null || point<=0 || point>m_UndoPoints.size()) {
			if(m_UndoPoints!=null) {
				RxLogWriter.LOG.debug("RayTracingPanel:can't replay:point:"+point+":points:"+m_UndoPoints.size());
			} else {
				RxLogWriter.LOG.debug("RayTracingPanel:can't replay:point:"+point+":undo points is null");
			}
		} else {
		
			// remember what type we were working on before
			boolean isFirstOperation = true;
			boolean isRemoving = true; // means the Scale>0, eg., mode
			
			// set alternative data buffer here
			if(abi!=null) {
				// Edits are sent to the supplied buffer until restoreOriginalVolumeData runs at
				// the end.
				rendRemovalData_.overrideVolumeData(abi.vol, abi.sX, abi.sY, abi.sZ);
			}
			
			point--; // work with zero-based undo point indices
			
			int from = -1;
			int startRay = 0;
			
			while(from<point) {
				int to = from+1;
				
				if(m_UndoPoints.get(to).m_isText) {
					
					// whatToInclude 1 skips text stamps and 2 skips ray ranges; any other value
					// replays both.
					if(whatToInclude!=1) {
						int i = m_UndoPoints.get(to).m_point;
						TextUndoPoint tup = m_TextUndoPoints.get(i);
					
						Point3d offset = new Point3d(0.0,0.0,0.0);
						if(abi!=null) {
							offset.x=abi.offsetX;
							offset.y=abi.offsetY;
							offset.z=abi.offsetZ;
						}
						drawPixels(tup.m_bi, tup.m_xOffset, tup.m_yOffset, 
							tup.m_vecRayCorners, tup.m_vecEyeCorners, offset, 
							false,tup.scale,tup.height,tup.adder);
					}
					
				} else {
					
					// only on the very first operation, check if we work forwards or backwards
					if(isFirstOperation) {
						// Only the sign of the very first ray is read here; each later block takes
						// its sign from the check at the bottom of the loop.
						isRemoving = m_RemoveScales.get(startRay).floatValue()>0.0f;
						isFirstOperation = false;
					}
					// go to the end of this same-direction block of ray undo points
					for(; to<point && to<m_UndoPoints.size()-1 && !m_UndoPoints.get(to+1).m_isText
							&& (m_RemoveScales.get(m_UndoPoints.get(to+1).m_point.intValue()-1).floatValue()>0.0f)==isRemoving; to++) {
					}
					int end = m_UndoPoints.get(to).m_point;
					if(whatToInclude!=2) {
						replayUndoPointsFromRange(startRay, end, abi, runSynchronized);
					}
					// Ray ranges follow on from each other, so the next block starts where this
					// one ended.
					startRay = end;
				}
				
				from = to;
				// direction of the next block
				if(to+1<=point) {
					// A following text point sets isRemoving to false, which is harmless because
					// text points skip the direction check.
					isRemoving = !m_UndoPoints.get(to+1).m_isText
							&& m_RemoveScales.get(m_UndoPoints.get(to+1).m_point.intValue()-1).floatValue()>0.0f;
				}
			}
			
			// revert to original data array if this was an outside-drawn image
			if(abi!=null) {
				rendRemovalData_.restoreOriginalVolumeData();
			}
			
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// bits and pieces for clean-data undo/redo
	public void revertRemoveMode() {
		// Unlike undo, this jumps straight to point 0 and replays nothing, but keeps the recorded
		// lists so redo can apply them again.
		if(m_DataBackup!=null) {

			m_CurrentUndoPoint=0;
			
			// get the original array reference
			short[][] oldd = rendRemovalData_.m_Data;
			
			// copy back the backup data
			for(int z=0;z<(m_DataBackup.length);z++) {
				System.arraycopy(m_DataBackup[z], 0, oldd[z], 0, oldd[z].length);
			}
		
			rendRemovalData_.m_ThresholdMarked=false;
			rendRemovalData_.markThreshold();
		}
		m_NeedToTrace = true;
		repaint();
		
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void addTextUndoPoint(BufferedImage bi,int xOffset, int yOffset, 
			Vector3d [] vecRayCorners, Vector3d [] vecEyeCorners, double scale, double height, double adder) {
		if(m_TextUndoPoints==null) {
			m_TextUndoPoints = new ArrayList<TextUndoPoint>();
		}
		if(m_UndoPoints==null) {
			m_UndoPoints = new ArrayList<UndoPoint>();
		}
		// The text undo point stores the index the new entry is about to get, which is the list
		// size before adding it.
		m_UndoPoints.add(new UndoPoint(true, m_TextUndoPoints.size()));
		TextUndoPoint tup = new TextUndoPoint();
		tup.m_bi=bi;
		tup.m_xOffset=xOffset;
		tup.m_yOffset=yOffset;
		tup.m_vecRayCorners=vecRayCorners;
		tup.m_vecEyeCorners=vecEyeCorners;
		tup.scale=scale;
		tup.height=height;
		tup.adder=adder;
		m_TextUndoPoints.add(tup);
		// The text stamp is treated as already applied, so the counter moves past it.
		m_CurrentUndoPoint++;
	}
	
	/**
	 * Bilinear blend of four corners in the order (0,0), (w,0), (0,h), (w,h); the weights always
	 * sum to 1, so relX 0.5 and relY 0 give the average of corners 0 and 1.
	 */
	private Vector3d interpolateFromCorners(Vector3d[] corners, double relX, double relY) {
		Vector3d ray00 = new Vector3d(corners[0]); ray00.scale((1.0-relX)*(1.0-relY));
		Vector3d rayw0 = new Vector3d(corners[1]); rayw0.scale((relX)*(1.0-relY));
		Vector3d ray0h = new Vector3d(corners[2]); ray0h.scale((1.0-relX)*(relY));
		Vector3d raywh = new Vector3d(corners[3]); raywh.scale((relX)*(relY));
		Vector3d ray = ray00; ray.add(rayw0); ray.add(ray0h); ray.add(raywh);
		return ray;
	}
	
	
	public void drawPixels(final BufferedImage bi, final int xoffset, final int yoffset, Vector3d[] vecRayCorners, Vector3d[] vecEyeCorners, Point3d pOffset, boolean updateUndoBuffer, double scale, double text_height, double adder) {

		int[] data = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();

		// Sampling runs in image pixels divided by scale; with a 400-pixel width and scale 2, w is
		// 200 and x = 100 reads pixel 200.
		int w = (int) (bi.getWidth() / scale);
		int h = (int) (bi.getHeight() / scale);

		Vector3d t0 = new Vector3d();
		Vector3d t0b = new Vector3d();

		RayTracerData rtdata = m_RTData.get(0);

		double minx = 99999999;
		double maxx = -99999999;
		double miny = 99999999;
		double maxy = -99999999;
		double minz = 99999999;
		double maxz = -99999999;
		LinkedList<Point4d> points = new LinkedList<Point4d>();

		// Without supplied corners, rays and eyes are taken at the four sample-space corners in
		// the order (0,0), (w-1,0), (0,h-1), (w-1,h-1); element 0 of getEyeVector's result is the
		// ray and element 1 the eye.
		if (vecRayCorners == null) {

			vecRayCorners = new Vector3d[4];
			vecEyeCorners = new Vector3d[4];

			Vector3d[] vecs = m_RayTracer.getEyeVector(0 + xoffset, 0 + yoffset, true);
			vecRayCorners[0] = vecs[0];
			vecEyeCorners[0] = vecs[1];

			vecs = m_RayTracer.getEyeVector(w - 1 + xoffset, 0 + yoffset, true);
			vecRayCorners[1] = vecs[0];
			vecEyeCorners[1] = vecs[1];

			vecs = m_RayTracer.getEyeVector(0 + xoffset, h - 1 + yoffset, true);
			vecRayCorners[2] = vecs[0];
			vecEyeCorners[2] = vecs[1];

			vecs = m_RayTracer.getEyeVector(w - 1 + xoffset, h - 1 + yoffset, true);
			vecRayCorners[3] = vecs[0];
			vecEyeCorners[3] = vecs[1];
		}

		// setupUndoBuffers must run first because it creates the lists that the undo point is
		// recorded against.
		if (updateUndoBuffer) {
			if (m_DataBackup == null) {
				setupUndoBuffers();
			}

			addTextUndoPoint(bi, xoffset, yoffset, vecRayCorners, vecEyeCorners, scale, text_height, adder);

		}

		int[] databw = new int[data.length];
		for (int i = 0; i < data.length; i++) {

			// Collapses each pixel to one level by ORing the red, green and blue bytes: grey
			// 0x808080 gives 128, while red 0x0F with green 0xF0 gives 255.
			int j = ((data[i] & 0x00ff0000) >> 16) | ((data[i] & 0x0000ff00) >> 8) | (data[i] & 0x000000ff);

			databw[i] = j;
		}

		double[] ip = new double[4];

		// Sets how many points are laid along each ray, rounding text_height in voxels with a
		// minimum of one; a text_height of 2.0 with 0.5 voxels gives 4.
		int text_loop = (int) ((text_height / m_Data.m_VoxelSize) + 0.5);
		if (text_loop < 1) {
			text_loop = 1;
		}
		// A two-sample margin is kept at every edge, and adder is the step, so 0.5 samples twice
		// per unit.
		for (double y = 2; y < h - 2; y += adder) {
			for (double x = 2; x < w - 2; x += adder) {

				double datav = ImageTools.interpolateInt2DCubic2(x * scale, y * scale, databw, (int) (w * scale), ip);

				datav = datav / 255.0;

				double scaler = datav;
				if (scaler > 1.0) {
					scaler = 1.0;
				}
				if (scaler < 0.0) {
					scaler = 0.0;
				}

				// Only samples with a nonzero level cast a ray; scaler is the same level clamped
				// to 0..1 and becomes the w of every point.
				if (datav != 0) {

					// These fractions use the same 0..1 frame as the corners, which were sampled
					// at 0 and w-1 or h-1.
					double relX = x / (w - 1);
					double relY = y / (h - 1);

					Vector3d ray = interpolateFromCorners(vecRayCorners, relX, relY);
					Vector3d eye = interpolateFromCorners(vecEyeCorners, relX, relY);

					// Only rays that reach rtdata's bounding box go to addRay, and a null result
					// adds nothing.
					if (rtdata.hitBoundingBox(0, rtdata.m_MinB[0], rtdata.m_MaxB[0], eye, ray, t0)) {
						Point4d p = rtdata.addRay(eye, ray, t0, t0b, scaler);
						if (p != null) {
							points.add(p);

							// The bounds start one ray step beyond p and move back one step per
							// pass, so the points added are p twice, then p-ray, p-2·ray and so
							// on, text_loop extra points in all.
							double dx = p.x + ray.x;
							double dy = p.y + ray.y;
							double dz = p.z + ray.z;

							for (int j = 0; j < text_loop; j++) {

								if (dx > maxx) {
									maxx = dx;
								}
								if (dx < minx) {
									minx = dx;
								}
								if (dy > maxy) {
									maxy = dy;
								}
								if (dy < miny) {
									miny = dy;
								}
								if (dz > maxz) {
									maxz = dz;
								}
								if (dz < minz) {
									minz = dz;
								}

								dx -= ray.x;
								dy -= ray.y;
								dz -= ray.z;

								p = new Point4d(dx, dy, dz, scaler);

								points.add(p);
							}
						}
					}
				}
			}
		}

		RxLogWriter.LOG.debug("POINTS3:" + points.size() + ":minx:" + minx + ":maxx:" + maxx + ":miny:" + miny + ":maxy:" + maxy + ":minz:" + minz + ":maxz:" + maxz);

		// Grid sides are the integer span plus one, times three; minx 10.2 and maxx 14.9 give 5
		// voxels and 15 cells. With no points the sentinels make these negative, but they are used
		// only inside the check below.
		int xrange = ((int) (maxx - minx)) + 1;
		int yrange = ((int) (maxy - miny)) + 1;
		int zrange = ((int) (maxz - minz)) + 1;

		int textXS = xrange * 3;
		int textYS = yrange * 3;
		int textZS = zrange * 3;

		double text_strength = 8000.0;

		if (points.size() > 0) {

			// Java zero-fills the grid, laid out as [z][y * textXS + x].
			short[][] textVol = new short[textZS][textXS * textYS];

			int zsm1 = textZS - 1;
			int xsm1 = textXS - 1;
			int ysm1 = textYS - 1;
			for (Point4d p : points) {
				double dx = (p.x - minx) * 3.0;
				double dy = (p.y - miny) * 3.0;
				double dz = (p.z - minz) * 3.0;
				double scaler = p.w;

				int ix = (int) dx;
				int iy = (int) dy;
				int iz = (int) dz;
				// Points that fall outside the grid are skipped rather than clamped.
				if (iz < 0 || iz >= textZS) {
					continue;
				}
				if (iy < 0 || iy >= textYS) {
					continue;
				}
				if (ix < 0 || ix >= textXS) {
					continue;
				}

				// The target value is at most 8000, which fits in a short.
				int vnew = (int) (scaler * text_strength);

				// Trilinear splat of the point into its eight neighbouring voxels

				double xd = dx - ix;
				double yd = dy - iy;
				double zd = dz - iz;

				int m_Sizex = textXS;

				int offs1 = m_Sizex * iy + ix;
				int offs2;
				int offs3;
				int offs4;

				// At the upper x or y edge the neighbour offset falls back to the same cell.
				offs4 = ix < xsm1 ? offs1 + 1 : offs1;
				offs2 = iy < ysm1 ? offs1 + m_Sizex : offs1;
				offs3 = iy < ysm1 ? offs4 + m_Sizex : offs4;

				int iono;

				// At the last slice the upper z neighbour index becomes 0.
				iono = iz < zsm1 ? iz + 1 : 0;

				double omzd = 1.0 - zd;
				double omyd = 1.0 - yd;
				double omxd = 1.0 - xd;

				double w1 = omzd * omyd * omxd;
				double w2 = zd * omyd * omxd;
				double w3 = omzd * yd * omxd;
				double w4 = zd * yd * omxd;
				double w5 = omzd * omyd * xd;
				double w6 = zd * omyd * xd;
				double w7 = omzd * yd * xd;
				double w8 = zd * yd * xd;

				double v1 = textVol[iz][offs1];
				double v2 = textVol[iono][offs1];
				double v3 = textVol[iz][offs2];
				double v4 = textVol[iono][offs2];
				double v5 = textVol[iz][offs4];
				double v6 = textVol[iono][offs4];
				double v7 = textVol[iz][offs3];
				double v8 = textVol[iono][offs3];

				double vw1 = w1 * v1;
				double vw2 = w2 * v2;
				double vw3 = w3 * v3;
				double vw4 = w4 * v4;
				double vw5 = w5 * v5;
				double vw6 = w6 * v6;
				double vw7 = w7 * v7;
				double vw8 = w8 * v8;
				double curvv = vw1 + vw2 + vw3 + vw4 + vw5 + vw6 + vw7 + vw8;

				// Raises the eight corners only while the interpolated value is below the target,
				// each in proportion to its weight, so repeated hits near one spot approach vnew
				// instead of summing. For example, a point exactly on a cell (weights 1,0,…) with
				// scaler 0.5 sets that cell to 4000.
				if (curvv < vnew) {
					double curv = vnew - curvv;

					double nv1 = v1 + curv * w1;
					double nv2 = v2 + curv * w2;
					double nv3 = v3 + curv * w3;
					double nv4 = v4 + curv * w4;
					double nv5 = v5 + curv * w5;
					double nv6 = v6 + curv * w6;
					double nv7 = v7 + curv * w7;
					double nv8 = v8 + curv * w8;

					textVol[iz][offs1] = (short) nv1;
					textVol[iono][offs1] = (short) nv2;
					textVol[iz][offs2] = (short) nv3;
					textVol[iono][offs2] = (short) nv4;
					textVol[iz][offs4] = (short) nv5;
					textVol[iono][offs4] = (short) nv6;
					textVol[iz][offs3] = (short) nv7;
					textVol[iono][offs3] = (short) nv8;
				}

			} // end foreach
			// points

			burnTextVolToVol(textVol, (int) minx, (int) miny, (int) minz, textXS, textYS, textZS);

		} // end points size > 0
	}

	/**
	 * Flags that a new trace is needed, re-runs threshold marking on rendRemovalData_ with its
	 * marked flag cleared, then asks Swing to repaint.
	 */
	public void refresh3D() {
		m_NeedToTrace = true;
		rendRemovalData_.m_ThresholdMarked = false;
		rendRemovalData_.markThreshold();
		repaint();
	}

	public void burnTextVolToVol(short[][] textVol, int textMinX, int textMinY, int textMinZ, int textXS, int textYS, int textZS) {
		if (textVol == null) {
			RxLogWriter.LOG.debug("RayTracingPanel:burnTextVolToVol:no text vol to burn");
			return;
		}

		RayTracerData rtdata = m_RTData.get(0);

		// Average each 3x3x3 block of the text volume into one voxel of the data
		for (int z = 0, iz = 0; z < textZS; z += 3, iz++) {
			// Outer indices step three grid cells at a time while iz, iy and ix count output
			// voxels.
			for (int y = 0, iy = 0; y < textYS; y += 3, iy++) {
				for (int x = 0, ix = 0; x < textXS; x += 3, ix++) {
					int v0 = 0;
					int cc = 0;
					for (int zz = z; zz < z + 3; zz++) {
						for (int yy = y; yy < y + 3; yy++) {
							for (int xx = x; xx < x + 3; xx++) {
								// Blocks at the far edges can be partial, so cc counts only the
								// cells inside the grid and the average divides by that count.
								if (zz < textZS && yy < textYS && xx < textXS) {
									v0 += textVol[zz][yy * textXS + xx];
									cc++;
								}
							}
						}
					}
					v0 = v0 / cc;

					// xxx does this work with
					// slanted planes??
					if (v0 >= 0) {
						// The target z index is flipped against m_VoxelsZm1, and no index is
						// clamped, so the grid origin plus its extent must lie inside the volume.
						// The compound += narrows the sum back to a short.
						rtdata.m_Data[rtdata.m_VoxelsZm1 - (iz + textMinZ)][(iy + textMinY) * rtdata.m_VoxelsX + ix + textMinX] += (short) v0;
					}
				}
			}
		}
		textVol = null;
	}

	/**
	 * Makes a deep copy of rendRemovalData_'s voxel slices. Outside draw-guide mode the two are
	 * swapped, so later edits land in the copy and m_DataBackup holds the untouched arrays.
	 */
	private void setupUndoBuffers() {
		if (m_DataBackup == null) {
			short[][] oldd = rendRemovalData_.m_Data;
			m_DataBackup = new short[oldd.length][];
			for (int z = 0; z < oldd.length; z++) {
				m_DataBackup[z] = new short[oldd[z].length];
				System.arraycopy(oldd[z], 0, m_DataBackup[z], 0, oldd[z].length);
			}
			// reverse buffers
			if (!m_DrawGuideMode) {

				rendRemovalData_.m_Data = m_DataBackup;
				m_DataBackup = oldd;
			}
			m_RemoveRays = new ArrayList<Vector3f>();
			m_RemoveScales = new ArrayList<Float>();
			m_RemoveDepths = new ArrayList<Float>();
			m_RemoveHits = new ArrayList<Vector3f>();
			m_UndoPoints = new ArrayList<UndoPoint>();
			m_CurrentUndoPoint = 0;
		}
	}

	/**
	 * Runs only when m_CurrentUndoPoint is below the number of undo points, that is, after
	 * undoing. It keeps undo points 0..m_CurrentUndoPoint-1 and the first m_point removal entries
	 * of the last one kept. With points at 3, 7 and 12 and a current point of 2, it keeps two
	 * points and seven entries of each list.
	 */
	public void truncateUndoBuffer() {

		if (m_UndoPoints != null && m_CurrentUndoPoint < m_UndoPoints.size()) {
			ArrayList<UndoPoint> tUndoPoints = new ArrayList<UndoPoint>();
			UndoPoint last_point = null;
			for (int i = 0; i < m_CurrentUndoPoint; i++) {
				last_point = m_UndoPoints.get(i);
				tUndoPoints.add(last_point);
			}
			m_UndoPoints = tUndoPoints;

			if (m_CurrentUndoPoint > 0) {
				int p = last_point == null ? 0 : last_point.m_point;
				ArrayList<Vector3f> tRemoveRays = new ArrayList<Vector3f>();
				ArrayList<Float> tRemoveScales = new ArrayList<Float>();
				ArrayList<Float> tRemoveDepths = new ArrayList<Float>();
				ArrayList<Vector3f> tRemoveHits = new ArrayList<Vector3f>();
				// Assumes the four removal lists stay the same length and each holds at least p
				// entries.
				for (int i = 0; i < p; i++) {
					tRemoveRays.add(m_RemoveRays.get(i));
					tRemoveScales.add(m_RemoveScales.get(i));
					tRemoveDepths.add(m_RemoveDepths.get(i));
					tRemoveHits.add(m_RemoveHits.get(i));
				}
				m_RemoveRays = tRemoveRays;
				m_RemoveScales = tRemoveScales;
				m_RemoveDepths = tRemoveDepths;
				m_RemoveHits = tRemoveHits;
			} else {
				m_RemoveRays.clear();
				m_RemoveScales.clear();
				m_RemoveDepths.clear();
				m_RemoveHits.clear();
			}

			RxLogWriter.LOG.debug("RayTracingPanel:handleDrawModeMouseReleased:undo points size:" + m_UndoPoints.size() + ":undo point:" + m_CurrentUndoPoint + ":rays:" + m_RemoveRays.size());

		}

	}


    /**
     * Only when filtered points exist or strut mode is on does anything beyond a repaint happen; a
     * right-button release in remove mode just repaints.
     */
    public void handleDrawModeMouseReleased(MouseEvent me) {
	Point downPoint = m_DownPoint;
	m_DownPoint = null;
	m_DrawPoints = null;
	if (m_DrawRemoveMode && SwingUtilities.isRightMouseButton(me)) {
	    repaint();
	    return;
	}
	if ((m_FilteredPoints != null && m_FilteredPoints.size() > 0)
		|| m_DrawStrutMode) {
	    // Undo storage is prepared before the first change, and entries past the current undo
	    // point are cut off so a new stroke follows the current state.
	    if (m_DrawRemoveMode || m_DrawStrutMode) {
		if (m_DataBackup == null) {
		    setupUndoBuffers();
		}
		if (m_CurrentUndoPoint < m_UndoPoints.size()) {
		    truncateUndoBuffer();
		}
	    }
	    if (m_DrawRemoveMode) {
/**************************************************************************
 * Laser Brush Mode  
 *************************************************************************/
		if (m_DrawCursorType == 0) {
		    // blur brush image depending on resolution
		    if (m_GuideResolution < 0.15) {
			ImageTools.blurImage(m_PaintOverlay, 3, 1, 0);
		    } else if (m_GuideResolution < 0.2) {
			ImageTools.blurImage(m_PaintOverlay, 2, 1, 0);
		    } else if (m_GuideResolution < 0.3) {
			ImageTools.blurImage(m_PaintOverlay, 1, 1, 0);
		    }	    
		}


		// The overlay must be backed by an int buffer, since its pixels are read directly as
		// packed ARGB.
		int[] data = ((DataBufferInt) m_PaintOverlay.getRaster()
			.getDataBuffer()).getData();

		int w = m_PaintOverlay.getWidth();
		int h = m_PaintOverlay.getHeight();
		// Overlay-to-buffer ratios; with an overlay twice the buffer width, overlay x 101 maps to
		// buffer x 51 after rounding.
		double raster_x_scale = w / ((double) m_BufImgWidth);
		double raster_y_scale = h / ((double) m_BufImgHeight);

		int min = 999999999;
		int max = -999999999;

		// extract the red channel of the brush overlay
		int[] data_value = new int[data.length];
		// Shifting the masked value by 16 gives the red component, 0 to 255, which serves as brush
		// intensity.
		for (int i = 0; i < data.length; i++) {
		    data_value[i] = (data[i] & 0x00ff0000) >> 16;

		}

		float minsteps = 999999.0f;
		int minstepposx = 0;
		int minstepposy = 0;

		// find the nearest surface depth under the brush
		for (int y = 0; y < h; y++) {
		    double[] p = new double[4];
		    for (int x = 0; x < w; x++) {

			int datav = data_value[y * w + x];
			// Only pixels brighter than 20 count; depths of 100.0 or less are skipped, and the
			// smallest remaining depth in voxel steps wins, for example 150 / 0.2 = 750.
			if (datav > 20) {
			    int dx = (int) (x / raster_x_scale + .5);
			    int dy = (int) (y / raster_y_scale + .5);

			    int off = dy * m_BufImgWidth + dx;
			    if (m_RayTracer.m_DepthBuffer3 != null
				    && off < m_RayTracer.m_DepthBuffer3.length
				    && m_RayTracer.m_DepthBuffer3[off] > 100.0) {
				double depth = m_RayTracer.m_DepthBuffer3[off];

				depth /= m_Data.m_VoxelSize;

				if (depth < minsteps) {
				    minsteps = (float) depth;
				    minstepposx = x;
				    minstepposy = y;
				}
			    }
			}
		    }
		}

		// If no brushed pixel had a usable depth, the minimum stays 999999 and every later step
		// limit becomes very large.
		final float fminsteps = minsteps;
		final int fminstepposx = minstepposx;
		final int fminstepposy = minstepposy;

		// subsampling
		double adder = 100.0 / m_ImgPlaneWidth;
		RxLogWriter.LOG
			.debug("WIDTH:" + w + ":IWIDTH:" + m_ImgPlaneWidth + ":adder:" + adder);

		// A plane width of 200 gives 0.5, sampling twice per pixel along each axis, while 50 would
		// give 2 and is capped to 1.
		if (adder > 1.0) {
		    adder = 1.0;
		}
		double fadder = adder;

		int before_size = m_RemoveRays.size();

		if (m_ThreadPool == null) {
		    m_ThreadPool = Executors.newFixedThreadPool(m_CPUcount);
		}
		Future[] myFutures = new Future[m_CPUcount];

		// Each task fills only its own slot in these arrays, so the tasks never share a list; only
		// the single minimum-position slot is common.
		final ArrayList[] aRemoveRays = new ArrayList[m_CPUcount];
		final ArrayList[] aRemoveScales = new ArrayList[m_CPUcount];
		final ArrayList[] aRemoveDepths = new ArrayList[m_CPUcount];
		final ArrayList[] aRemoveHits = new ArrayList[m_CPUcount];
		final float[] max_voxels = new float[m_CPUcount];
		final float[] min_voxels = new float[m_CPUcount];
		final float[] minpos_voxels = new float[1];
		Arrays.fill(min_voxels, 999999.f);

		for (int t = 0; t < m_CPUcount; t++) {
		    // Rows are split evenly, with the first strip starting at 1 and the last ending at
		    // h-2; for h = 400 and 4 tasks the strips are [1,100), [100,200), [200,300) and
		    // [300,398).
		    final int ystep = h / m_CPUcount;
		    final int starty = (t == 0) ? 1 : t * ystep;
		    final int stopy = (t == m_CPUcount - 1) ? h - 2
			    : (t + 1) * ystep;

		    final int ft = t;

		    Runnable exec = new Runnable() {
			public void run() {
			    double[] p = new double[4];
			    Vector3d pick_vec2 = new Vector3d();
			    Vector3d pick_vec1 = new Vector3d();
			    ArrayList<Vector3f> tRemoveRays = new ArrayList<Vector3f>();
			    ArrayList<Float> tRemoveScales = new ArrayList<Float>();
			    ArrayList<Float> tRemoveDepths = new ArrayList<Float>();
			    ArrayList<Vector3f> tRemoveHits = new ArrayList<Vector3f>();
			    aRemoveRays[ft] = tRemoveRays;
			    aRemoveScales[ft] = tRemoveScales;
			    aRemoveDepths[ft] = tRemoveDepths;
			    aRemoveHits[ft] = tRemoveHits;

			    for (double y = starty; y < stopy; y += fadder) {
				for (double x = 1; x < w - 2; x += fadder) {
				    int datav = (int) ImageTools
					    .interpolateInt2DCubic2(x, y,
						    data_value, w, p);
				    // brush intensity from the red channel,
				    // mapped to a removal scale
				    float scaler = 1.f - datav / 128.f;
				    // One minus intensity/128, clamped to 0..1, so a value of 64 gives 0.5 and 128
				    // or more gives 0; a stronger brush means a lower scale.
				    if (scaler > 1.f) {
					scaler = 1.f;
				    }
				    if (scaler < 0.f) {
					scaler = 0.f;
				    }

				    if (datav != 0) {
					// construct pick ray by hand
					Vector3d[] vecs = m_RayTracer
						.getEyeVector(x, y, true);
					Vector3d ray = vecs[0];
					Vector3d eye = vecs[1];
					// find if a pick ray to pos x,y on
					// the screen hits
					// the bounding box, if so then
					// save the ray/depth/pos for that
					// picked ray
					if (rendRemovalData_.hitBoundingBox(ft,
						rendRemovalData_.m_MinB[ft],
						rendRemovalData_.m_MaxB[ft], eye,
						ray, pick_vec1)) {

					    tRemoveRays.add(new Vector3f(ray));
					    tRemoveScales.add(scaler);
					    Vector3d jump_to_box = new Vector3d(
						    eye);
					    jump_to_box.sub(pick_vec1);
					    double jump_len = jump_to_box
						    .length();
					    // Eye-to-entry distance in whole voxels; for example 30.7 / 0.2 truncates
					    // to 153.
					    float voxels = (int) (jump_len / m_Data.m_VoxelSize);
					    if (voxels > max_voxels[ft]) {
						max_voxels[ft] = voxels;
					    }
					    if (voxels < min_voxels[ft]) {
						min_voxels[ft] = voxels;
					    }

					    if ((int) (x + 0.5) == fminstepposx
						    && (int) (y + 0.5) == fminstepposy) {
						minpos_voxels[0] = voxels;

					    }
					    tRemoveDepths.add(voxels);
					    tRemoveHits
						    .add(new Vector3f(pick_vec1));
					}
				    }
				}
			    }

			}
		    };

		    myFutures[t] = m_ThreadPool.submit(exec);

		}

		float maxv = 0.f;
		float minv = 999999.f;
		// Waiting on each future in order means the lists are merged strip by strip, top to
		// bottom, after all tasks end; a task's exception is discarded.
		for (int t = 0; t < m_CPUcount; t++) {
		    try {
			myFutures[t].get();
		    } catch (Exception e) {
		    }
		    m_RemoveRays.addAll(aRemoveRays[t]);
		    m_RemoveScales.addAll(aRemoveScales[t]);
		    m_RemoveDepths.addAll(aRemoveDepths[t]);
		    m_RemoveHits.addAll(aRemoveHits[t]);
		    if (max_voxels[t] > maxv) {
			maxv = max_voxels[t];
		    }
		    if (min_voxels[t] < minv) {
			minv = min_voxels[t];
		    }
		}
		final float go_this_far = fminsteps;

		int p = m_RemoveRays.size();

		Vector3d t0b = new Vector3d();
		// now replay the newly collected remove rays in parallel

		int reiskat = p - before_size;

		myFutures = new Future[m_CPUcount];
		for (int t = 0; t < m_CPUcount; t++) {
		    // New rays are split into index ranges, with the last task taking the remainder; 10
		    // rays over 4 tasks gives [0,2), [2,4), [4,6) and [6,10).
		    final int ystep = reiskat / m_CPUcount;
		    final int startr = t * ystep;
		    final int stopr = (t == m_CPUcount - 1) ? reiskat
			    : (t + 1) * ystep;

		    Runnable exec = new Runnable() {
			public void run() {
			    for (int i = before_size + startr; i < before_size
				    + stopr; i++) {
				float jump_len = m_RemoveDepths.get(i)
					.floatValue();
				// removal depth is the laser depth
				float current_max_steps = go_this_far - jump_len
					+ m_RemovalDepth;
				m_RemoveDepths.set(i, current_max_steps);

				rendRemovalData_.removeRay(m_RemoveRays.get(i),
					m_RemoveHits.get(i), t0b,
					m_RemoveScales.get(i).floatValue(),
					m_DrawStrength, null, false,
					(int) current_max_steps);
				m_RemoveDepths.set(i, current_max_steps);

			    }
			}
		    };

		    myFutures[t] = m_ThreadPool.submit(exec);

		}
		for (int t = 0; t < m_CPUcount; t++) {
		    try {
			myFutures[t].get();
		    } catch (Exception e) {
		    }
		}

		// Recording the list size after both passes lets the undo point mark exactly where this
		// stroke's rays end.
		m_UndoPoints.add(new UndoPoint(
			false,
			m_RemoveRays.size()));
		m_CurrentUndoPoint++;
		RxLogWriter.LOG.debug("RayTracingPanel:handleDrawModeMouseReleased:undo points size:" + m_UndoPoints
			.size() + ":undo point:" + m_CurrentUndoPoint
			+ ":rays:" + m_RemoveRays.size());

		// Clearing the flag before calling markThreshold makes it recompute; the two need-flags
		// then make the repaint retrace and refresh the Java 3D scene.
		rendRemovalData_.m_ThresholdMarked = false;
		rendRemovalData_.markThreshold();

		m_NeedToTrace = true;
		m_NeedToUpdateJava3D = true;
		this.repaint();

	    } // Draw Remove Mode
	    else {
		PickRay pickRay = createPickRay(m_CubeRenderer.canvas,
			me.getX(), me.getY());
		Point3d eyepos = new Point3d();
		Vector3d ray = new Vector3d();
		pickRay.get(eyepos, ray);

		/*******************************************************************
		 * Struts Guide Creation Mode
		 ******************************************************************/
		if (m_DrawStrutMode && downPoint != null) {

		    // The press point is scaled from panel size to buffer size; a 512 buffer on a 1024
		    // panel maps x 300 to 150, and points outside the buffer return with no repaint.
		    double scaleX = m_BufImgWidth / (double) trueWidth;
		    double scaleY = m_BufImgHeight / (double) trueHeight;
		    int x = (int) (scaleX * downPoint.x + 0.5);
		    int y = (int) (scaleY * downPoint.y + 0.5);

		    RxLogWriter.LOG.debug("Drawing Strut X:" + x + ":Y:" + y);
		    
		    if (x < 0 || x >= m_BufImgWidth) {
			return;
		    }
		    if (y < 0 || y >= m_BufImgHeight) {
			return;
		    }

		    // The hit buffer holds three doubles per pixel; element 1 is NaN where the ray hit no
		    // surface, and such a pixel returns without changes.
		    int offs = 3 * (y * m_BufImgWidth + x) + 1;

		    if (offs >= 0 && offs < m_RayTracer.m_HitBuffer.length) {

			double z = m_RayTracer.m_HitBuffer[offs];
			if (!Double.isNaN(z)) {
			    double coix = 0;
			    double coiy = 0;
			    double coiz = 0;
			    double coix2 = 0;
			    double coiy2 = 0;
			    double coiz2 = 0;

			    // Elements 2, 0 and 1 give x, y and z; each is shifted by its limit, scaled, and
			    // centred, and z is then mirrored against m_VoxelsZm1 into volume coordinates.
			    coix = (m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2] + m_Data.m_XLimit)
				    * m_Data.m_ScaleX - m_Data.m_CenterX;
			    coiy = (m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0] + m_Data.m_YLimit)
				    * m_Data.m_ScaleY - m_Data.m_CenterY;
			    coiz = (m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1] + m_Data.m_ZLimit)
				    * m_Data.m_ScaleZ - m_Data.m_CenterZ;

			    coiz = rendRemovalData_.m_VoxelsZm1 - coiz;

			    // The raw hit coordinates minus the guide offset position the strut-start marker
			    // in the scene.
			    coix2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x)
				    + 2];
			    coiy2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x)
				    + 0];
			    coiz2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x)
				    + 1];

			    Point3d guideOffset = m_CubeRenderer.getGuideOffset();
			    coix2 -= guideOffset.x;
			    coiy2 -= guideOffset.y;
			    coiz2 -= guideOffset.z;

			    if (m_DrawStrutStart != null) {
				// draw strut!
				int before_size = m_RemoveRays.size();

				double strut_size = 5.0;

				if (m_DrawListener instanceof GuideCreation) {
				    strut_size = ((GuideCreation) m_DrawListener)
					    .getStrutSize();
				}

				// A strut is stored as one list entry: the end point in the ray slot, the start in
				// the hit slot, the negated strut size as scale, and a fixed depth of 500.
				m_RemoveRays.add(new Vector3f((float) coix,
					(float) coiy, (float) coiz));
				m_RemoveScales.add((float) -strut_size);
				m_RemoveDepths.add(500.f);
				m_RemoveHits.add(new Vector3f(
					(float) m_DrawStrutStart.x,
					(float) m_DrawStrutStart.y,
					(float) m_DrawStrutStart.z));

				// now replay the last struts
				int cleared = 0;
				int p = m_RemoveRays.size();
				Vector3d t0b = new Vector3d();
				for (int i = before_size; i < p; i++) {
				    cleared += rendRemovalData_.removeRay(
					    m_RemoveRays.get(i),
					    m_RemoveHits.get(i), t0b,
					    m_RemoveScales.get(i).floatValue(),
					    1.0, null, false, m_RemoveDepths
						    .get(i).intValue());
				}

				int current_size = m_RemoveRays.size();
				m_UndoPoints.add(new UndoPoint(
					false, m_RemoveRays.size()));
				m_CurrentUndoPoint++;
				RxLogWriter.LOG.debug("RayTracingPanel:handleDrawModeMouseReleased:undo points size:"
					+ m_UndoPoints.size()
					+ ":undo point:"
					+ m_CurrentUndoPoint
					+ ":rays:" + m_RemoveRays.size());
				m_DrawStrutStart = null;

				// switch off strut marker
				BitSet children = new BitSet(10);
				m_CubeRenderer.m_STLImportSwitch
					.setChildMask(children);

				rendRemovalData_.m_ThresholdMarked = false;
				rendRemovalData_.markThreshold();

				m_NeedToTrace = true;
				m_NeedToUpdateJava3D = true;
				this.repaint();

			    } else {
				// The first click only stores the start, moves marker group 0 to it and shows
				// child 0; nothing is removed until the second click.
				m_DrawStrutStart = new Vector3d(coix, coiy, coiz);
				Transform3D tf = new Transform3D();
				tf.setTranslation(new Vector3d(coix2, coiy2, coiz2));

				RxLogWriter.LOG.debug("RayTracingPanel:Transform:" + m_BallMode + ":" + m_DrawStrutStart);

				// activate strut marker
				BitSet children = new BitSet(10);
				for (int i = 0; i <= 0; i++) {
				    children.set(i, true);
				}
				m_CubeRenderer.m_STLImportSwitch
					.setChildMask(children);

				m_CubeRenderer.m_MarkerGroups[0]
					.setTransform(tf);

				m_NeedToUpdateJava3D = true;
				this.repaint();

			    }
			}
			return;
		    }
		    // Reached only when the hit-buffer offset falls outside the buffer.
		    RxLogWriter.LOG.debug("Drawing Strut No Surface Here!");
		} else {
		    // Other draw modes hand the filtered points and the pick ray to the listener, with a
		    // flag set by the right button or Ctrl; area mode then clears the overlay to
		    // transparent.
		    m_DrawListener.drawingDone(m_FilteredPoints, eyepos,
			    ray, SwingUtilities.isRightMouseButton(me)
				    || me.isControlDown());
		    if (m_DrawAreaMode) {
			int[] data = ((DataBufferInt) m_PaintOverlay
				.getRaster().getDataBuffer()).getData();
			Arrays.fill(data, 0);
		    }
		}
	    }
	}
	this.repaint();
    }


    /**
     * Builds once and caches a 16 by 16 tile: a half-transparent near-black fill crossed by two
     * antialiased diagonals at 0.95 alpha, anchored at the origin so the X repeats every 16
     * pixels.
     */
    private TexturePaint getOrCreateExtractionTexture() {
	if (m_TextureForExtraction == null) {
	    BufferedImage image = new BufferedImage(16, 16,
		    BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g = (Graphics2D) image.getGraphics();
	    g.setColor(new Color(0.01f, 0.01f, 0.01f, 0.5f));
	    g.fillRect(0, 0, 16, 16);
	    g.setColor(new Color(0.01f, 0.01f, 0.01f, 0.95f));
	    g.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND,
		    BasicStroke.JOIN_ROUND));
	    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		    RenderingHints.VALUE_ANTIALIAS_ON);
	    g.drawLine(0, 0, 16, 16);
	    g.drawLine(16, 0, 0, 16);
	    m_TextureForExtraction = new TexturePaint(image, new Rectangle(0, 0,
		    image.getWidth(), image.getHeight()));
	}
	return m_TextureForExtraction;
    }

    /**
     * Rebuilds the entire stroke from all collected points on every event, so the work grows with
     * stroke length; nothing is drawn until at least two points and both overlays exist.
     */
    public void handleDrawModeMouseDragged(MouseEvent me) {

        if (m_DrawStrutMode) {
            return;
        }

        if (m_DrawPoints != null) {
            m_DrawPoints.add(me.getPoint());
        }

        // Two points are the minimum for the path to have a segment.
        if (m_DrawPoints != null && m_DrawPoints.size() > 1 && m_PaintOverlay != null && m_PaintOverlay2 != null) {

            //filtering
            m_FilteredPoints = new ArrayList<>(m_DrawPoints.size());

            // Five-point moving average whose window shrinks at the ends: for i=0 only points 0..2
            // count, so x values 0, 10, 20 give 10; interior points average i-2..i+2.
            for (int i = 0; i < m_DrawPoints.size(); i++) {

                double xave = 0.0;
                double yave = 0.0;
                // This local count shadows the field of the same name.
                double count = 0.0;

                for (int j = i - 2; j <= i + 2; j++) {
                    if (j >= 0 && j < m_DrawPoints.size()) {
                        xave += m_DrawPoints.get(j).getX();
                        yave += m_DrawPoints.get(j).getY();
                        count += 1;
                    }
                }

                if (m_DrawCursorType == 0) { // smooth circle
                    m_FilteredPoints.add(new Point2D.Double(xave / count, yave / count));
                } else { // squares, unfiltered
                    m_FilteredPoints.add(new Point2D.Double(m_DrawPoints.get(i).getX(), m_DrawPoints.get(i).getY()));
                }
            }


            // The second overlay is wiped by zeroing its packed pixels to transparent, so area
            // fills from earlier drag events do not pile up.
            int[] data2 = ((DataBufferInt) m_PaintOverlay2.getRaster().getDataBuffer()).getData();
            Arrays.fill(data2, 0);

            Graphics2D g2 = m_PaintOverlay.createGraphics();
            // The Clear composite erases alpha as well as colour; SrcOver is restored afterwards
            // so later fills blend normally.
            g2.setComposite(AlphaComposite.Clear);
            g2.fillRect(0, 0, m_PaintOverlay.getWidth(), m_PaintOverlay.getHeight());

            g2.setComposite(AlphaComposite.SrcOver);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);


            GeneralPath shape = new GeneralPath();
            double prev_x = m_FilteredPoints.get(0).getX();
            double prev_y = m_FilteredPoints.get(0).getY();
            shape.moveTo(prev_x, prev_y);
            for (int i = 1; i < m_FilteredPoints.size(); i++) {
                double cur_x = m_FilteredPoints.get(i).getX();
                double cur_y = m_FilteredPoints.get(i).getY();
                shape.lineTo(cur_x, cur_y);
                prev_x = cur_x;
                prev_y = cur_y;
            }

            // Joins the last point back to the first so the fill and the outline enclose the drawn
            // area.
            if (m_DrawAreaMode) { // close path
                shape.closePath();
            }

            if (m_DrawAreaMode) {

                // A right-button drag gives a half-transparent dark red preview fill, any other
                // button a half-transparent black one.
                if (SwingUtilities.isRightMouseButton(me)) {
                    g2.setColor(new Color(128, 0, 0, 128));
                } else {
                    g2.setColor(new Color(0, 0, 0, 128));
                }
                g2.fill(shape);

                Graphics2D g22 = m_PaintOverlay2.createGraphics();

                g22.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g22.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

                float[] dash1 = {10.0f};
                // 2-pixel outline with dashes and gaps of 10 pixels each.
                BasicStroke dashed = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, dash1, 0.0f);
                g22.setStroke(dashed);

                if (m_DrawAreaExtractionMode) {

                    // create texture
                    g22.setPaint(getOrCreateExtractionTexture());

                } else {
                    // very dark, half transparent fill
                    g22.setColor(new Color(0.01f, 0.01f, 0.01f, 0.5f));
                }

                g22.fill(shape);

                // outline: green when adding, red when removing
                if (!SwingUtilities.isRightMouseButton(me) && !m_DrawAreaRemoveMode) {
                    g22.setColor(new Color(0.2f, 1.0f, 0.2f, 0.75f));
                } else {
                    g22.setColor(new Color(1.0f, 0.2f, 0.2f, 0.75f));
                }

                g22.draw(shape);

                g22.dispose();
            }

            if (m_DrawRemoveMode) {
                g2.setColor(new Color(255, 0, 0));

                // Square eraser: walks each segment in unit steps, stamping a square of side
                // 2*radius centred on the rounded position. A segment from (0,0) to (3,4) has len
                // 5 and step (0.6,0.8), so it stamps 5 squares from (0,0) up to (2.4,3.2).
                if (m_DrawCursorType != 0) {
                    g2.setStroke(new BasicStroke(m_RemoveRadius * 2, 2, 2));

                    PathIterator pi = shape.getPathIterator(null);

                    double[] coords = new double[6];
                    double startx = 0, starty = 0;
                    while (true) {
                        if (pi.isDone()) {
                            break;
                        }
                        int type = pi.currentSegment(coords);


                        if (type == PathIterator.SEG_MOVETO) // first
                        {
                            startx = coords[0];
                            starty = coords[1];
                        }

                        if (type == PathIterator.SEG_LINETO) {
                            // Zero-length segments are skipped so len never becomes 0 in the
                            // division below.
                            if (startx == coords[0] && starty == coords[1]) {
                                // do nothing
                            } else {
                                // fill small rects
                                double len = Math.sqrt((startx - coords[0]) * (startx - coords[0]) + (starty - coords[1]) * (starty - coords[1]));

                                double dx = (coords[0] - startx) / len;
                                double dy = (coords[1] - starty) / len;

                                for (double s = 0; s < len; s++) {
                                    g2.fillRect((int) (startx + 0.5) - m_RemoveRadius, (int) (starty + 0.5) - m_RemoveRadius, m_RemoveRadius * 2, m_RemoveRadius * 2);
                                    // The walk position carries over into the next segment instead
                                    // of resetting to that segment's start.
                                    startx += dx;
                                    starty += dy;
                                }
                            }
                        }

                        // SEG_CLOSE only occurs when area mode closed the path; the closing
                        // segment back to the start gets no stamps.
                        if (type == PathIterator.SEG_CLOSE) {
                            break; // the path is closed
                        }

                        pi.next();
                    }

                } else {
                    // Cap and join 1 are CAP_ROUND and JOIN_ROUND, so the band is as wide as the
                    // eraser diameter with rounded ends.
                    g2.setStroke(new BasicStroke(m_RemoveRadius * 2, 1, 1));
                    g2.draw(shape);
                }
            } else {

                // Two passes with 2-on/2-off dashes, the second offset by a dash phase of 2, so
                // white and black dashes alternate along the line and stay visible on any
                // background.
                float[] dash1 = {2.0f};
                BasicStroke bs = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4, dash1, 0.0f);
                g2.setStroke(bs);
                g2.setColor(Color.WHITE);
                g2.draw(shape);

                bs = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4, dash1, 2.0f);
                g2.setStroke(bs);
                g2.setColor(Color.BLACK);
                g2.draw(shape);
            }
            g2.dispose();
        }

        repaint();
    }

    /**
     * Only in remove mode, and not while the left button is held, so a drag's stroke preview is
     * not overwritten by the cursor.
     */
    public void handleDrawModeMouseMoved(MouseEvent me) {
        if (m_DrawRemoveMode && !SwingUtilities.isLeftMouseButton(me)) {
            // Clearing the preview layer means the cursor outline replaces whatever stroke preview
            // was there.
            int[] data = ((DataBufferInt) m_PaintOverlay.getRaster().getDataBuffer()).getData();
            Arrays.fill(data, 0);

            Graphics2D g2 = m_PaintOverlay.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2.setColor(Color.RED);

            if (m_DrawCursorType == 0) {
                // Outline of side 2*radius centred on the pointer, matching the eraser's
                // footprint.
                g2.drawOval(me.getX() - m_RemoveRadius, me.getY() - m_RemoveRadius, m_RemoveRadius * 2, m_RemoveRadius * 2);
            } else {
                g2.drawRect(me.getX() - m_RemoveRadius, me.getY() - m_RemoveRadius, m_RemoveRadius * 2, m_RemoveRadius * 2);
            }

            g2.dispose();

            repaint();
        }


    }

    public void handleDrawModeMouseWheelMoved(MouseWheelEvent me, int clicks) {
        // Each wheel click changes the radius by 2; a result outside 2..100 is dropped, so at 100
        // another click away from zero leaves it unchanged.
        final int newSize = m_RemoveRadius + 2 * clicks;

        if (newSize <= 100 && newSize >= 2) {
            m_RemoveRadius = newSize;
        }

        // Redraws the cursor at the new size right away, which takes effect only in remove mode.
        handleDrawModeMouseMoved(me);
    }

    /**
     * Mouse listener for the panel; only mouseReleased is defined here and it reads the anchor,
     * drag and control state kept in the fields below.
     */
    /////////////////////////////////////////////////////////////////////
    //
    //                          Event handlers
    /**
     * Registers one object for button, motion and wheel events, all of which read and write the
     * enclosing panel's state.
     */
    /**
     * Inner listener that reads and writes the enclosing panel's modes, ROI, timer and renderer.
     */
    public class PanelMouseListener extends MouseAdapter implements MouseMotionListener, MouseWheelListener {
        /**
         * Position of the last handled press; stays (-1,-1) until the first press.
         */
        /**
         * Pixel position from the previous handled event. Every branch below measures its change
         * against this point and then moves the point to the current position.
         */
        /**
         * Starting click position in panel pixels; the click path maps this, not the release
         * position, into the hit buffer.
         */
        private final Point m_Anchor = new Point(-1, -1);
        /**
         * Eye position of the pick ray from the most recent picking press.
         */
        /**
         * Eye position of the previous shape-control drag, passed with the current one to
         * translateCP and rotateCP.
         */
        private Point3d m_PrevEyepos = null;
        /**
         * Set on every drag that gets past the tool, ceph and shape-control branches.
         */
        private boolean m_Dragged = false;

        /**
         * Set to true as soon as a shape-control drag is allowed to move shapes.
         */
        /**
         * Marks that an overlay was being controlled; the release notifies the renderer once and
         * then clears it.
         */
        private boolean m_Controlled = false;
        /**
         * True: selected shapes' controls or axes are tested before any selection change. False: a
         * press only selects the nearest bounding box, and a press on empty space deselects
         * everything.
         */
        private boolean m_IsInMoveMode = true;

        /**
         * Overwritten on every mouse move in cleaning modes with the splint control point found
         * along the cursor ray.
         */
        /**
         * Splint point held during a pick; released and cleared on mouse release in the cleaning
         * modes.
         */
        SplintControlPoint pickedPoint_;
        /**
         * Accumulates fractional precise wheel rotation across events until at least one whole
         * click is reached.
         */
        double wheel_rotation = 0.0;

        PanelMouseListener() {
        }

        public void mousePressed(MouseEvent me) {
            // When an overlay model is active and the press hits a gimbal axis, only the anchor is
            // stored and every other handler is skipped.
            if (getCurrentOverlayModel() != null) { // overlay handling has higher priority than usual mouse actions
                RotationTool3D gimbal = m_CubeRenderer.getRotationTool();
                PickRay pickRay = createPickRay(m_CubeRenderer.canvas, me.getX(), me.getY());

                if (gimbal != null && gimbal.startRotation(pickRay) != RotationTool3D.PickedAxis.NONE) {
                    m_Anchor.x = me.getX();
                    m_Anchor.y = me.getY();
                    return;
                }
            }

            // Jaw cleaning with the left button takes priority over draw mode and picking.
            if ((m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_MANDIBLE_CLEANING || m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_MAXILLA_CLEANING) && SwingUtilities.isLeftMouseButton(me)) {

                int x = me.getX();
                int y = me.getY();

                if (m_RenderingPanel.getSegmentationROIType().equals(RxCanvas3D.ROIType.GENERAL_PATH)) {
                    // A press inside an existing ROI marks its base as grabbed; this test runs
                    // even while the path is still being built.
                    if (m_ROI.contains(x, y)) {
                        m_ClickedROIControl = RxCanvas3D.ClickedROIControl.BASE;
                    } else {
                        m_ClickedROIControl = RxCanvas3D.ClickedROIControl.NONE;
                    }

                    // Each press adds one vertex until the path is finished; the first vertex
                    // starts the path.
                    if (!m_GP_ROI_finished) {
                        GeneralPath gp = (GeneralPath) m_ROI;
                        // remember
                        synchronized (m_GP_ROI_Points) {
                            m_GP_ROI_Points.add(new Point(x, y));
                        }

                        if (m_GP_ROI_Points.size() == 1) {
                            gp.moveTo(x, y); // for rendering
                        } else {
                            gp.lineTo(x, y);
                        }

                        // A second click closes the path and stops vertex collection; later
                        // presses only update m_ClickedROIControl.
                        if (SwingUtilities.isRightMouseButton(me) || (me.getClickCount() == 2)) {
                            gp.closePath(); // for rendering
                            m_GP_ROI_finished = true;
                        }
                    }

                    m_Anchor.x = me.getX();
                    m_Anchor.y = me.getY();
                    repaint();
                    return;
                } else if (m_RenderingPanel.getSegmentationROIType().equals(RxCanvas3D.ROIType.TRIM_PAINTBRUSH) && !SwingUtilities.isRightMouseButton(me)) {
                    m_DraggedAndPaint = true;
                    m_PBPoint.x = x - m_PBSize / 2;
                    m_PBPoint.y = y - m_PBSize / 2;

                    repaint();
                    return;
                }
            }

            if (m_DrawMode && !me.isAltDown() && !SwingUtilities.isRightMouseButton(me)) {
                handleDrawModeMousePressed(me);
                return;
            }

            // The Alt press is rebuilt with BUTTON1_MASK as its only modifier, so it continues
            // through camera and picking as a plain left press without the Alt flag.
            if (m_DrawMode && me.isAltDown()) {
                int modifier = MouseEvent.BUTTON1_MASK;
                MouseEvent me2 = new MouseEvent((Component) me.getSource(), me.getID(), me.getWhen(), modifier, me.getX(), me.getY(), me.getClickCount(), me.isPopupTrigger());
                me = me2;
            }

            if (!m_UseJ3DRendering) {
                m_Timer.stop();
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();
                m_Dragged = false;
                return;
            }


            if (m_AllowControlling && m_CubeRenderer != null) {
                // Resets the shared adjustment flag before each new interaction.
                ControlledShape3D.setAdjustmentDone(false);

                // JAW TRACKING

                Vector<ControlledOverlay3D> controlledShapes = m_CubeRenderer.getControlledShapes();

                PickRay pickRay = createPickRay(m_CubeRenderer.canvas, me.getX(), me.getY());
                Point3d eyepos = new Point3d();
                Vector3d ray = new Vector3d();
                pickRay.get(eyepos, ray);
                // Output parameter for isAxisPicked; a negative value means no axis was hit.
                double[] dist = new double[1];

                final boolean isRightDown = SwingUtilities.isRightMouseButton(me);

                m_PrevEyepos = eyepos;

                // Tracks the nearest bounding-box hit along the ray; negative distances are
                // misses.
                double dMinDist = Double.MAX_VALUE;
                double curDist = 0;
                ControlledOverlay3D closestGroup = null;

                boolean hitControl = false;

                if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {

                    for (int i = 0; i < controlledShapes.size(); i++) {
                        // In SWING mode, shapes that are neither selected nor selectable are
                        // skipped entirely.
                        if (controlledShapes.get(i) instanceof ControlledOverlay3D && !controlledShapes.get(i).isSelected() && !controlledShapes.get(i).isSelectable()) {
                            continue;
                        }

                        // Move
                        if (m_IsInMoveMode && controlledShapes.get(i).isSelected()) {
                            m_SwingDragPoint = controlledShapes.get(i).isSwingControlPicked(eyepos, ray, isRightDown);

                            if (m_SwingDragPoint != ControlledShape3D.PickedControl.NONE) {
                                controlledShapes.get(i).setControlPointReference(m_SwingDragPoint, me.getX(), me.getY());
                                hitControl = true;
                            }
                        }

                        // Find closest group for next step
                        curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                        if (curDist >= 0 && curDist < dMinDist) {
                            dMinDist = curDist;
                            closestGroup = controlledShapes.get(i);
                        }
                    }
                } else {
                    for (int i = 0; i < controlledShapes.size(); i++) {

                        if (!m_IsInMoveMode) {
                            curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                            if (curDist >= 0 && curDist < dMinDist) {
                                dMinDist = curDist;
                                closestGroup = controlledShapes.get(i);
                            }
                        } else {

                            if (controlledShapes.get(i).isSelected()) {
                                // On an axis hit, dMinDist becomes the axis distance and
                                // hitControl blocks any selection change; with several selected
                                // shapes, the last one in the list sets m_AxisDragDirection.
                                ControlledShape3D.PickedAxis axis = controlledShapes.get(i).isAxisPicked(eyepos, ray, dist);
                                if (dist[0] >= 0) {
                                    dMinDist = dist[0];
                                    hitControl = true;
                                }
                                m_AxisDragDirection = axis;
                            }

                            curDist = controlledShapes.get(i).isBoundingBoxPicked(eyepos, ray);
                            if (curDist >= 0 && curDist < dMinDist) {
                                dMinDist = curDist;
                                closestGroup = controlledShapes.get(i);
                            }
                        }

                    }
                }

                // Selection is exclusive: every shape is deselected before the nearest hit is
                // selected, and only when no control or axis was grabbed.
                if (closestGroup != null && !hitControl) {
                    // deselect currently selected ones
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        controlledShapes.get(i).setSelected(false);
                    }

                    // select this one
                    closestGroup.setSelected(true);

                    m_CubeRenderer.setOverlaySelected(closestGroup.getId(), closestGroup.getType());

                    // when in Centric mode set this implant centric
                    ImplantPlanModel plan = getImplantPlanModel();
                    if (plan != null && plan.centricViewModeOn()) {
                        plan.setOrientationAccordingToCurrentOverlayModel("C");
                    }
                } else if (!m_IsInMoveMode && closestGroup == null) {
                    // camera mode, deselect all
                    for (int i = 0; i < controlledShapes.size(); i++) {
                        controlledShapes.get(i).setSelected(false);
                    }
                }
            }
            // Reached after picking, or directly when controlling is disabled or the renderer is
            // null.
            m_Timer.stop();
            m_Anchor.x = me.getX();
            m_Anchor.y = me.getY();
            m_Dragged = false;
        }


        /**
         * In seed-point modes, a left click on a jaw segment starts a region grow from the
         * intersection point along the current ray.
         */
        public void mouseClicked(MouseEvent me) {
            m_Dragged = false;

            if ((m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_SEED_POINT_MANDIBLE || m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_SEED_POINT_MAXILLA) && SwingUtilities.isLeftMouseButton(me)) {

                Point3d intersectionPoint = m_CubeRenderer.jawSegmentClicked(me);
                if (intersectionPoint != null) {
                    m_RenderingPanel.m_ActionController.startNewRegionGrow(intersectionPoint, getRay());
                }
            }
        }

        

        /**
         * Runs a fixed priority order: an active gimbal rotation ends the event; cleaning modes
         * may paint, release a picked point or select a splint point; draw mode and overlay
         * control are finished; shift plus control stops there; otherwise trace flags are updated
         * and a click without a drag is resolved against the hit buffer. For example, a 400x300
         * buffer in an 800x600 panel maps anchor (101, 51) to scale 0.5, x = (int)(50.5 + 0.5) =
         * 51, y = (int)(25.5 + 0.5) = 26, and the depth slot at offset 3 * (26 * 400 + 51) + 1 =
         * 31354.
         */
        @Override
        public void mouseReleased(MouseEvent me) {

            RotationTool3D gimbal = m_CubeRenderer.getRotationTool();
            // A release that ends a gimbal rotation only updates the implants and returns, so none
            // of the click handling below runs for it.
            if (gimbal != null && gimbal.isRotationActive()) {
                gimbal.finishRotation();
                m_RenderingPanel.m_ActionController.getImplantPlanModel()
                        .updateImplants();
                return;
            }

            // Both mandible and maxilla cleaning modes share this handling; if none of its cases
            // returns, the release falls through to the general handling below.
            if (m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_MANDIBLE_CLEANING
                    || m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_MAXILLA_CLEANING) {
                if (m_DraggedAndPaint && m_RenderingPanel.getSegmentationROIType().equals(RxCanvas3D.ROIType.TRIM_PAINTBRUSH)) {
                    if (!SwingUtilities.isRightMouseButton(me)) {
                        m_DraggedAndPaint = false;
                        m_RenderingPanel.cleanSegmentedJaw();
                        clearROI();
                        return;
                    }
                }

                // Releasing a picked point ends the pick; the scene graph is refreshed but no new
                // trace is requested.
                if (pickedPoint_ != null) {
                    pickedPoint_.setSelected(false);
                    pickedPoint_ = null;

                    m_NeedToUpdateJava3D = true;
                    m_NeedToTrace = false;
                    
                    repaint();

                    return;
                } else if (!m_Dragged
                        && m_RenderingPanel.getGUIMode() == MouseListenerRendering.RenderingGUIMode.MEASURE
                        && SwingUtilities.isLeftMouseButton(me)) {

                    Point3d hitPoint = m_CubeRenderer.jawSegmentClicked(me);
                    m_RenderingPanel.updateSelectedSplintPoint(hitPoint);

                    return;
                }
            }
            if (m_DrawMode && !me.isAltDown()) {
                handleDrawModeMouseReleased(me);
            }
            // Alt in draw mode rebuilds the event with only BUTTON1_MASK as modifiers, so the
            // checks below see a left-button event with Alt no longer down.
            if (m_DrawMode && me.isAltDown()) {
                int modifier = MouseEvent.BUTTON1_MASK;
                MouseEvent me2 = new MouseEvent((Component) me.getSource(), me
                        .getID(), me.getWhen(), modifier, me.getX(), me.getY(),
                        me.getClickCount(), me.isPopupTrigger());
                me = me2;
            }
            // The renderer is told about the moved overlay only once per control interaction,
            // because m_Controlled is cleared right after.
            if (m_AllowControlling && m_CubeRenderer != null && m_Controlled) {
                m_CubeRenderer.overlayMoved();
                m_Controlled = false;
            }
            ControlledShape3D.setAdjustmentDone(true);

            // Shift plus control ends the release here, after overlay finishing but before the
            // trace flags change.
            if (me.isShiftDown() && me.isControlDown()) {
                return;
            }

            // Called before the trace and Java 3D flags are set, so those flags change only after
            // this call returns.
            waitThreadsToFinish();

            // With preview on, a plain click asks for no new trace while a drag or wheel does;
            // either way the scene graph is marked for update and fast rendering ends. With
            // preview off and a light mode other than 2, the flags stay as they were.
            if (m_LightMode != 2 && m_DoPreview) {
                if (!m_Dragged && !m_Wheeled) {
                    m_NeedToTrace = false;
                } else {
                    m_NeedToTrace = true;
                    m_Wheeled = false;
                }
                m_NeedToUpdateJava3D = true;
                m_FastRendering = false;
            } else if (m_LightMode == 2) {
                m_NeedToTrace = false;
                return;
            }

            if (!m_Dragged
                    && (SwingUtilities.isLeftMouseButton(me) || SwingUtilities
                    .isRightMouseButton(me))
                    && m_RenderingPanel.getGUIMode() != MouseListenerRendering.RenderingGUIMode.MEASURE) { // click without rotating
                // A zero panel size would give infinite or NaN scale factors.
                if (trueWidth == 0 || trueHeight == 0)
                    return;

                double scaleX = (double) (m_BufImgWidth) / (double) trueWidth;
                double scaleY = (double) (m_BufImgHeight) / (double) trueHeight;

                int x = (int) ((scaleX * m_Anchor.x) + 0.5);
                int y = (int) ((scaleY * m_Anchor.y) + 0.5);

                // Positions outside the buffer are ignored; the +0.5 above rounds to the nearest
                // buffer pixel.
                if (x < 0 || x >= m_BufImgWidth)
                    return;
                if (y < 0 || y >= m_BufImgHeight)
                    return;

                // Each pixel holds three doubles; slot 1 is read first and NaN there means the ray
                // hit nothing. Slot 2 gives x, slot 0 gives y and slot 1 gives z.
                int offs = 3 * (y * m_BufImgWidth + x) + 1;
                if (m_RayTracer.m_HitBuffer != null && offs >= 0 && offs < m_RayTracer.m_HitBuffer.length) {
                    double z = m_RayTracer.m_HitBuffer[offs];

                    if (!m_CreateBalls
                            && SwingUtilities.isRightMouseButton(me)) { // COI == Center of Interest

                        // Superimpose and C-bone segment views leave m_COI unchanged on a right
                        // click.
                        if (m_IsSuperimpose || m_UseCBoneSegments) {
                            return;
                        }

                        // A miss leaves m_COI as it is unless shift is held.
                        if (Double.isNaN(z)) {
                            if (me.isShiftDown()) {
                                m_COI.x = 0;
                                m_COI.y = 0;
                                m_COI.z = 0;
                            }
                        } else {
                            m_COI.x = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2]
                                    - m_Data.m_XLimit;
                            m_COI.y = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0]
                                    - m_Data.m_YLimit;
                            m_COI.z = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1]
                                    - m_Data.m_ZLimit;
                        }
                    } else if (m_CreateBalls
                            && m_ImportVolumeDialog != null
                            && SwingUtilities.isLeftMouseButton(me)) { // marker placement for volume import

                        if (m_IsSuperimpose) {
                            return;
                        }
                        // The coi values are relative to the data limits and are used for voxel
                        // indices; the coi2 values are the raw hit coordinates and are used for
                        // the marker transform.
                        double coix = 0;
                        double coiy = 0;
                        double coiz = 0;
                        double coix2 = 0;
                        double coiy2 = 0;
                        double coiz2 = 0;

                        if (Double.isNaN(z)) {
                            return;
                        }
                        coix = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2]
                                - m_Data.m_XLimit;
                        coiy = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0]
                                - m_Data.m_YLimit;
                        coiz = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1]
                                - m_Data.m_ZLimit;

                        coix2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2];
                        coiy2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0];
                        coiz2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1];

                        // Radius in voxels for a 2.0 unit marker, for example 10 at voxel size
                        // 0.2; at voxel size 0.5 radi is 4 and only radiz is raised to 5.
                        int radi = (int) (2.0 / m_Data.m_VoxelSize);
                        int radiz = radi;
                        if (radi < 5) {
                            radiz = 5;
                        }
                        boolean step = true;
                        // The import step and which panel this is (instance id "Volume Import
                        // Left" or another) select the shape, the radius reductions and whether
                        // the dialog advances. For example step 3 on the left panel uses the
                        // cylinder, lowers radiz by 3 and advances; step 3 on the other panel
                        // places a sphere without advancing.
                        m_BallMode = -1;

                        if (m_ImportVolumeDialog.getStep() == 1) {
                            if (m_InstanceId.equals("Volume Import Left")) {
                                m_BallMode = 0;
                            }
                        } else if (m_ImportVolumeDialog.getStep() == 2) {
                            if (m_InstanceId.equals("Volume Import Left")) {
                                step = false;
                                m_BallMode = 0;
                            } else {
                                m_BallMode = 0;
                            }
                        } else if (m_ImportVolumeDialog.getStep() == 3) {
                            if (m_InstanceId.equals("Volume Import Left")) {
                                m_BallMode = 1;
                                radiz = radiz - 3;
                            } else {
                                step = false;
                                m_BallMode = 0;
                            }
                        } else if (m_ImportVolumeDialog.getStep() == 4) {
                            radiz = radiz - 3;
                            if (m_InstanceId.equals("Volume Import Left")) {
                                step = false;
                                m_BallMode = 1;
                            } else {

                                m_BallMode = 1;
                            }
                        } else if (m_ImportVolumeDialog.getStep() == 5) {
                            if (m_InstanceId.equals("Volume Import Left")) {
                                m_BallMode = 2;
                                radi = radi - 2;
                                radiz = radiz - 2;
                            } else {
                                step = false;
                                m_BallMode = 1;
                                radiz = radiz - 3;
                            }
                        } else if (m_ImportVolumeDialog.getStep() == 6) {
                            radi = radi - 2;
                            radiz = radiz - 2;
                            if (m_InstanceId.equals("Volume Import Left")) {
                                step = false;
                            } else {
                                m_BallMode = 2;
                            }
                        }

                        // When the step does not advance, an earlier backup at index m_BallMode or
                        // above is restored by revertBall before the marker is placed again.
                        if (step) {
                            m_ImportVolumeDialog.nextStep();
                        } else {
                            if (m_BallBackups != null && m_BallBackups.size() > m_BallMode) {
                                revertBall();
                            }
                        }

                        // Voxel indices of the hit: relative coordinate times scale plus centre,
                        // with z flipped through m_VoxelsZm1. For example coix 1.5, scale 10 and
                        // centre 200 give hitx 215.
                        int hitx = (int) ((coix * m_Data.m_ScaleX) + m_Data.m_CenterX);
                        int hity = (int) ((coiy * m_Data.m_ScaleY) + m_Data.m_CenterY);
                        int hitz = m_Data.m_VoxelsZm1 - (int) ((coiz * m_Data.m_ScaleZ) + m_Data.m_CenterZ);

                        Transform3D tf = new Transform3D();
                        tf.setTranslation(new Vector3d(coix2, coiy2, coiz2));

                        // The BitSet passed with each transform marks which child shapes are
                        // enabled; the sphere enables only child 0 and the box enables children 0
                        // to 2.
                        if (m_BallMode == 0) {
                            BitSet children = new BitSet(3);
                            children.set(0, true);
                            children.set(1, false);
                            children.set(2, false);
                            m_ImportVolumeDialog.setSphereTransform(tf,
                                    children, m_InstanceId);
                        }
                        if (m_BallMode == 1) {
                            BitSet children = new BitSet(3);
                            children.set(0, true);
                            children.set(1, true);
                            children.set(3, false);
                            m_ImportVolumeDialog.setCylinderTransform(tf,
                                    children, m_InstanceId);
                        }
                        if (m_BallMode == 2) {
                            BitSet children = new BitSet(3);
                            children.set(0, true);
                            children.set(1, true);
                            children.set(2, true);
                            m_ImportVolumeDialog.setBoxTransform(tf, children,
                                    m_InstanceId);
                        }

                        // Backup lists are created on the first placement; the voxel backup and
                        // its coordinate record are appended together so they share an index.
                        if (m_BallBackups == null) {
                            m_BallBackups = new LinkedList<short[]>();
                            m_BallBackupsCoordsVolumeImport = new LinkedList<double[]>();
                        }
                        // One slot per voxel of the bounding cube around the hit, for example radi
                        // 4 and radiz 5 give 11 * 9 * 9 = 891 slots.
                        short[] backup = new short[(2 * radiz + 1)
                                * (2 * radi + 1) * (2 * radi + 1)];
                        m_BallBackups.add(backup);
                        double[] coords = new double[5];
                        coords[0] = coix;
                        coords[1] = coiy;
                        coords[2] = coiz;
                        coords[3] = radiz;
                        coords[4] = radi;
                        m_BallBackupsCoordsVolumeImport.add(coords);

                        // Slots are filled z outermost and x innermost; voxels outside the volume
                        // keep their slot unfilled but still advance backupc, so a slot always
                        // maps to the same cube position.
                        int backupc = 0;
                        for (int zz = (hitz - radiz); zz <= (hitz + radiz); zz++) {
                            for (int yy = (hity - radi); yy <= (hity + radi); yy++) {
                                for (int xx = (hitx - radi); xx <= (hitx + radi); xx++) {
                                    if (zz < 0 || zz >= m_Data.m_VoxelsZ
                                            || yy < 0 || yy >= m_Data.m_VoxelsY
                                            || xx < 0 || xx >= m_Data.m_VoxelsX) {
                                        backupc++;
                                        continue;
                                    }
                                    // Volume data is one array per z slice, indexed in rows as y *
                                    // m_VoxelsX + x.
                                    short old = m_Data.m_Data[zz][yy
                                            * m_Data.m_VoxelsX + xx];
                                    backup[backupc] = old;
                                    double dist = 0;
                                    // The distance from the hit follows the shape: Euclidean in 3D
                                    // for the sphere, in x and y only for the cylinder, and the
                                    // largest absolute axis offset for the box.
                                    if (m_BallMode == 0) {
                                        dist = Math.sqrt((zz - hitz)
                                                * (zz - hitz) + (yy - hity)
                                                * (yy - hity) + (xx - hitx)
                                                * (xx - hitx));
                                    }
                                    if (m_BallMode == 1) {
                                        dist = Math.sqrt((yy - hity)
                                                * (yy - hity) + (xx - hitx)
                                                * (xx - hitx));
                                    }
                                    if (m_BallMode == 2) {
                                        int zdist = (zz - hitz);
                                        if (zdist < 0)
                                            zdist = -zdist;
                                        int ydist = (yy - hity);
                                        if (ydist < 0)
                                            ydist = -ydist;
                                        int xdist = (xx - hitx);
                                        if (xdist < 0)
                                            xdist = -xdist;
                                        dist = Math.max(zdist, ydist);
                                        dist = Math.max(xdist, dist);
                                    }
                                    double dv = (radi - dist);
                                    if (dv > 0) {
                                        int mv = (int) ((dv * dv * (1 << 7)) + (1 << 10));
                                        int newv = mv;
                                        if (newv > 16384)
                                            newv = 16384;
                                    }
                                    backupc++;
                                }
                            }
                        }
                    } else if (m_CreateBalls
                            && m_STLImportDialog != null
                            && SwingUtilities.isLeftMouseButton(me)
                            && !me.isAltDown()) {
                        if (m_IsSuperimpose) {
                            return;
                        }
                        double coix = 0;
                        double coiy = 0;
                        double coiz = 0;
                        double coix2 = 0;
                        double coiy2 = 0;
                        double coiz2 = 0;

                        if (Double.isNaN(z)) {
                            return;
                        }
                        coix = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2]
                                - m_Data.m_XLimit;
                        coiy = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0]
                                - m_Data.m_YLimit;
                        coiz = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1]
                                - m_Data.m_ZLimit;

                        coix2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2];
                        coiy2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0];
                        coiz2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1];

                        // STL markers use at least 5 voxels on every axis; below that both radi
                        // and radiz are set to 5.
                        int radi = (int) (2.0 / m_Data.m_VoxelSize);
                        int radiz = radi;
                        if (radi < 5) {
                            radi = 5;
                            radiz = radi;
                        }
                        boolean step = true;

                        int current_step = m_STLImportDialog.getStep();

                        // Two dialog steps share one marker index: steps 1 and 2 give 0, 3 and 4
                        // give 1, 5 and 6 give 2; step 0 also gives 0, and results below zero are
                        // clamped to 0.
                        m_BallMode = (current_step - 1) / 2;
                        if (m_BallMode < 0)
                            m_BallMode = 0;

                        // If this marker index was already placed, the earlier marker is reverted
                        // and the dialog only updates its transform instead of moving to the next
                        // step.
                        if (m_BallBackupsCoords != null && m_BallBackupsCoords.size() > m_BallMode) {
                            revertBall();
                            step = false;
                        }
                        if (step) {
                            m_STLImportDialog.nextStep();
                        } else {
                            m_STLImportDialog.updateTransform();
                        }

                        int hitx = (int) ((coix * m_Data.m_ScaleX) + m_Data.m_CenterX);
                        int hity = (int) ((coiy * m_Data.m_ScaleY) + m_Data.m_CenterY);
                        int hitz = m_Data.m_VoxelsZm1 - (int) ((coiz * m_Data.m_ScaleZ) + m_Data.m_CenterZ);

                        Transform3D tf = new Transform3D();
                        tf.setTranslation(new Vector3d(coix2, coiy2, coiz2));
                        
                        RxLogWriter.LOG.debug("RayTracingPanel:Transform:" + m_BallMode + ":" + new Vector3d(coix, coiy, coiz));
                        
                        // Children 0 up to the current marker index are enabled, so marker 2
                        // enables children 0, 1 and 2.
                        BitSet children = new BitSet(10);
                        for (int i = 0; i <= m_BallMode; i++) {
                            children.set(i, true);
                        }
                        
                        m_STLImportDialog.setMarkerTransform(m_BallMode, tf,
                                children);

                        if (m_BallBackups == null) {
                            m_BallBackups = new LinkedList<short[]>();
                            m_BallBackupsCoords = new LinkedList<int[]>();
                        }

                        // STL records keep voxel indices in z, y, x order, unlike the
                        // volume-import records, which keep relative coordinates.
                        int[] coords = new int[5];
                        coords[0] = hitz;
                        coords[1] = hity;
                        coords[2] = hitx;
                        coords[3] = radiz;
                        coords[4] = radi;
                        m_BallBackupsCoords.add(coords);

                    }
                    // Any click that reaches a valid hit-buffer offset requests a trace, whichever
                    // marker or m_COI case ran.
                    m_NeedToTrace = true;
                }
            } else if (!m_Dragged
                    && m_RenderingPanel.getGUIMode() == MouseListenerRendering.RenderingGUIMode.MEASURE
                    && SwingUtilities.isLeftMouseButton(me)) {
                Point3d hitPoint = null;
                double scaleX = (double) (m_BufImgWidth) / (double) trueWidth;
                double scaleY = (double) (m_BufImgHeight) / (double) trueHeight;

                int x = (int) ((scaleX * me.getX()) + 0.5);
                int y = (int) ((scaleY * me.getY()) + 0.5);

                if (x < 0 || x >= m_BufImgWidth)
                    return;
                if (y < 0 || y >= m_BufImgHeight)
                    return;

                int offs = 3 * (y * m_BufImgWidth + x) + 1;
                if (offs >= 0 && offs < m_RayTracer.m_HitBuffer.length) {
                    double z = m_RayTracer.m_HitBuffer[offs];

                    if (!Double.isNaN(z)) {
                        hitPoint = new Point3d();
                        hitPoint.x = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2];
                        hitPoint.y = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0];
                        hitPoint.z = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1];

                        m_RenderingPanel.addAnatomicalLandmark("E", hitPoint);
                    }
                }

                // When the ray missed or the offset lies outside the buffer, the landmark falls
                // back to the jaw segment hit.
                if (hitPoint == null) {
                    hitPoint = m_CubeRenderer.jawSegmentClicked(me);
                    m_RenderingPanel.addAnatomicalLandmark("E", hitPoint);
                }
            }
            // Every release that reaches the end repaints once, using the flags set above.
            repaint();
        }

        /**
         * Returns the shared m_BallBackupsCoords list itself, not a copy.
         */
        public LinkedList<int[]> getHitCoords() {
            return m_BallBackupsCoords;
        }

        /**
         * Runs the first matching drag handler and returns early from most of them, so the order
         * of the checks decides which interaction wins. Camera roll is the exception: it falls
         * through to the later branches, but by then it has already moved the anchor, so they see
         * a zero change.
         */
        @Override
        public void mouseDragged(MouseEvent me) {
            // When any tool is active, a plain left drag no longer rotates the camera.
            boolean isToolSelected = m_DrawMode || m_CreateBalls || (m_ImportVolumeDialog != null) || (m_STLImportDialog != null) || (m_ImportVolumeDialog != null) || m_RenderingPanel.isJawSegmentationMode();
            // An active implant gimbal takes every drag, before all other handling.
            if (dragActiveGimbal(me)) { //gimbal controlling has priority
                return;
            }
            // In mandible or maxilla cleaning mode, left drags edit the ROI. Any other drag
            // continues to the checks below.
            if (m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_MANDIBLE_CLEANING || m_RenderingPanel.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_MAXILLA_CLEANING) {
                int x = me.getX();
                int y = me.getY();

                if (SwingUtilities.isLeftMouseButton(me)) {
                    if (pickedPoint_ != null) {
                    }
                    if (m_RenderingPanel.getSegmentationROIType().equals(RxCanvas3D.ROIType.GENERAL_PATH)) {
                        // This change is measured from m_Anchor, which this branch does not
                        // update.
                        int dx = (short) (x - m_Anchor.x);
                        int dy = (short) (y - m_Anchor.y);
                        GeneralPath gp = (GeneralPath) m_ROI;
                        // Moves a finished path only while its BASE control is held. The shape and
                        // its point list are shifted by the same offset.
                        if (m_GP_ROI_finished && (m_ClickedROIControl == RxCanvas3D.ClickedROIControl.BASE)) {

                            AffineTransform at = new AffineTransform();
                            at.translate(dx, dy);
                            gp.transform(at);

                            // The point list is changed under the list's own monitor.
                            synchronized (m_GP_ROI_Points) {
                                for (Point p : m_GP_ROI_Points) {
                                    p.x += dx;
                                    p.y += dy;
                                }
                            }
                            repaint();
                            return;
                        }
                    }

                    // A paint-brush drag only moves the brush and marks painting. The camera does
                    // not move.
                    if (m_RenderingPanel.getSegmentationROIType().equals(RxCanvas3D.ROIType.TRIM_PAINTBRUSH)) {
                        m_DraggedAndPaint = true;
                        m_PBPoint.x = x - m_PBSize / 2;
                        m_PBPoint.y = y - m_PBSize / 2;
                        repaint();
                        return;
                    }
                }
            }

            // Plain drawing drags are passed to the draw handler. With Alt held or the right
            // button used, the drag goes on to the camera handling instead.
            if (m_DrawMode && !me.isAltDown() && !SwingUtilities.isRightMouseButton(me)) {
                handleDrawModeMouseDragged(me);
                return;
            }

            if (m_DrawMode && me.isAltDown()) {

                int modifier = me.getModifiers();

                // Builds a new event with the same source, ID, time, modifiers, position and click
                // count, and uses it for the rest of the handling.
                MouseEvent me2 = new MouseEvent((Component) me.getSource(),
                        me.getID(),
                        me.getWhen(),
                        modifier,
                        me.getX(),
                        me.getY(),
                        me.getClickCount(),
                        me.isPopupTrigger());
                me = me2;
            }
            // If we are drawing ceph dialog do nothing
            if (m_IsCephDialog && (me.isControlDown() || me.isShiftDown()) && !SwingUtilities.isRightMouseButton(me)) {
                // Ctrl or Shift drags with the left or middle button do nothing on a ceph dialog.
                // Right-button drags still reach the camera code.
                return;
            }

            // Controlled shapes: shift together with alt or ctrl
            if (m_CubeRenderer != null && me.isShiftDown() && (me.isAltDown() || me.isControlDown())) {
                // Shape control is triggered by Shift together with Alt or Ctrl.
                if (m_Wheeled) {
                    m_FastRendering = false;
                    m_NeedToUpdateJava3D = true;
                    m_NeedToTrace = true;
                    m_Timer.stop();
                    m_Anchor.x = me.getX();
                    m_Anchor.y = me.getY();

                    repaint();
                    m_Wheeled = false;
                    return;
                }

                // Waits for running threads and turns off tracing and surface redraw, then asks
                // only for a Java3D update. This means the shapes are redrawn without ray tracing
                // again.
                waitThreadsToFinish();
                m_Timer.stop();
                m_NeedToTrace = false;
                m_NeedToDrawSurface = false;
                m_NeedToUpdateJava3D = true;
                m_FastRendering = false;

                boolean isRightDown = SwingUtilities.isRightMouseButton(me);
                if (m_AllowControlling) {
                    m_Controlled = true;
                    // Converts the cursor into an eye position and ray in the canvas, for the
                    // SWING operations.
                    PickRay pickRay = createPickRay(m_CubeRenderer.canvas, me.getX(), me.getY());
                    Point3d eyepos = new Point3d();
                    Vector3d ray = new Vector3d();
                    pickRay.get(eyepos, ray);
                    // In parallel projection this is the physical screen width per canvas pixel.
                    // For example, a width of 0.4 on an 800-pixel canvas gives 0.0005. Otherwise
                    // it stays 1.
                    double pixRes = 1;
                    if (m_ParallelProjection) {
                        double width = m_CubeRenderer.canvas.getScreen3D().getPhysicalScreenWidth();
                        Dimension dc = m_CubeRenderer.canvas.getSize();
                        pixRes = width / dc.getWidth();
                    }

                    Vector<ControlledOverlay3D> controlledShapes = m_CubeRenderer.getControlledShapes();
                    // The X change is anchor minus cursor and the Y change is cursor minus anchor.
                    // Dragging 5 px right and 3 px down gives dx = -5 and dy = 3.
                    int dx = m_Anchor.x - me.getX();
                    int dy = (-1) * (m_Anchor.y - me.getY());
                    // SWING mode works in 3D with the pick ray, and only on shapes that are both
                    // selectable and selected. The right button rotates the bounding box; any
                    // other button moves it.
                    if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
                        for (int i = 0; i < controlledShapes.size(); i++) {

                            if (controlledShapes.get(i).isSelectable() && controlledShapes.get(i) != null && controlledShapes.get(i).isSelected()) {

                                if (m_SwingDragPoint == ControlledShape3D.PickedControl.BCP) {
                                    controlledShapes.get(i).rotateBottomControlPoint(eyepos, ray);
                                } else {
                                    if (m_SwingDragPoint == ControlledShape3D.PickedControl.TCP) {
                                        controlledShapes.get(i).rotateTopControlPoint(eyepos, ray);
                                    } else {
                                        if (m_SwingDragPoint == ControlledShape3D.PickedControl.BOUNDING_BOX) {
                                            if (isRightDown) {
                                                controlledShapes.get(i).rotateCP(eyepos, m_PrevEyepos, ray, pixRes);
                                            } else {
                                                controlledShapes.get(i).translateCP(eyepos, m_PrevEyepos, ray, pixRes);
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    } else {

                        // The other mode works on every selected shape using pixel changes along
                        // m_AxisDragDirection. The left button translates and any other button
                        // rotates.
                        for (int i = 0; i < controlledShapes.size(); i++) {

                            if (controlledShapes.get(i) != null && controlledShapes.get(i).isSelected()) {

                                if (SwingUtilities.isLeftMouseButton(me)) {
                                    controlledShapes.get(i).translatePixels(dx, dy, m_AxisDragDirection);
                                } else {
                                    controlledShapes.get(i).rotatePixels(dx, dy, m_AxisDragDirection);
                                }

                            }
                        }
                    }
                    // Stored so that the next drag can measure movement from this eye position.
                    m_PrevEyepos = eyepos;
                }
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();
                repaint();
                return;
            }

            // first check if we are rolling the camera
            if (!SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me) && me.isControlDown()) {
                // Ctrl plus right button alone rolls the camera by 0.22 degrees per horizontal
                // pixel, converted to radians.
                waitThreadsToFinish();
                m_Timer.stop();
                if (m_VolumeCount >= 1) {
                    // Dragging 10 px left gives a change of 10, which lowers the roll by 2.2
                    // degrees, or about 0.0384 rad.
                    m_CameraRoll -= (short) (m_Anchor.x - me.getX()) * 0.22 * 0.0174532925199432957;
                }

                if (m_LightMode != 2 && m_DoPreview) {
                    m_FastRendering = true;
                }

                repaint();
                m_Anchor.x = me.getX();
                m_Anchor.y = me.getY();
            }

            m_Dragged = true;

            // Mode 2 is spotlight: a left drag turns the light, and only the surface is redrawn,
            // with no new ray trace.
            if (m_LightMode == 2) {
                m_NeedToTrace = false;
                m_NeedToDrawSurface = true;
                if (SwingUtilities.isLeftMouseButton(me) && !SwingUtilities.isRightMouseButton(me)) {    // modify the light direction (in spotlight mode)
                    m_Timer.stop();

                    // Dragging 10 px right raises m_LightPan by 2.2 degrees. Dragging 10 px up
                    // raises m_LightTilt by the same amount.
                    m_LightPan -= (short) (m_Anchor.x - me.getX()) * 0.220 * 0.0174532925199432957;
                    m_LightTilt += (short) (m_Anchor.y - me.getY()) * 0.220 * 0.0174532925199432957;

                    repaint();
                    m_Anchor.x = me.getX();
                    m_Anchor.y = me.getY();
                }
            } else {
                // In every other light mode, any camera change needs the rays traced again.
                m_NeedToTrace = true;
                // Right mouse with shift: slice cutter
                if (!SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me) && me.isShiftDown()) {
                    if (m_DoPreview) {
                        m_FastRendering = true;
                    }
                    waitThreadsToFinish();
                    m_Timer.stop();
                    // Each pixel of downward drag moves the cutter plane 0.1 further, so 20 px
                    // gives 2.
                    double newCutter = getCutterPlaneDist() + 0.1 * (me.getY() - m_Anchor.y);
                    quickSliceVolume(newCutter, true, true);
                    m_Anchor.x = me.getX();
                    m_Anchor.y = me.getY();
                }
                // pan if middle mouse or right + alt down
                if (SwingUtilities.isMiddleMouseButton(me) || SwingUtilities.isRightMouseButton(me) && me.isAltDown() && !m_UseCBoneSegments || SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me)) {
                    waitThreadsToFinish();
                    m_Timer.stop();
                    // For example, with a width of 110 and a 10-pixel drag, the shift is 3.3 along
                    // the matching view axis.
                    double scale = m_ImgPlaneWidth / 100 * 0.3;
                    double Tx = m_Anchor.x - me.getX();
                    double Ty = (-1) * (m_Anchor.y - me.getY());
                    Tx *= scale;
                    Ty *= scale;

                    // The upper 3x3 of translation times rotateZ(pan) times rotateY(tilt) is just
                    // the rotation. Its second and third columns are the view's horizontal and
                    // vertical directions in world space, and m_COI moves along them.
                    if (m_VolumeCount >= 1) {
                        Matrix4d worldToCOI = new Matrix4d();
                        worldToCOI.setIdentity();
                        worldToCOI.setColumn(3, m_COI.x, m_COI.y, m_COI.z, 1);
                        worldToCOI.mul(RxMatrixUtils.rotateZ(m_Pan, null));
                        worldToCOI.mul(RxMatrixUtils.rotateY(m_Tilt, null));

                        m_COI.x += worldToCOI.m01 * Tx + worldToCOI.m02 * Ty;
                        m_COI.y += worldToCOI.m11 * Tx + worldToCOI.m12 * Ty;
                        m_COI.z += worldToCOI.m21 * Tx + worldToCOI.m22 * Ty;
                    }
                    if (m_DoPreview) {
                        m_FastRendering = true;
                    }
                    // The controller receives the negated centre of interest divided by
                    // m_MaxRealSize. A COI x of 50 with a size of 100 gives a translation of -0.5.
                    if (m_Controller != null) {
                        Vector3d translation = m_Controller.getRendTranslation();
                        translation.x = -m_COI.x / m_MaxRealSize;
                        translation.y = -m_COI.y / m_MaxRealSize;
                        translation.z = -m_COI.z / m_MaxRealSize;
                        m_Controller.setRendTranslation(translation);
                    }

                    m_Anchor.x = me.getX();
                    m_Anchor.y = me.getY();
                    repaint();
                }
                // rotate with left mouse (no tool selected) or plain right mouse
                if (SwingUtilities.isLeftMouseButton(me)
                        && !SwingUtilities.isRightMouseButton(me) && !isToolSelected
                        || !me.isAltDown() && !me.isShiftDown() && !SwingUtilities.isLeftMouseButton(me) && SwingUtilities.isRightMouseButton(me)) {
                    // Rotation runs for a left drag with no tool selected, or for a plain right
                    // drag without Alt or Shift.
                    waitThreadsToFinish();
                    m_Timer.stop();
                    // Pan and tilt change by 0.22 degrees per pixel of anchor-minus-cursor change,
                    // in radians, and are copied to the controller.
                    m_Pan += (short) (m_Anchor.x - me.getX()) * 0.22 * 0.0174532925199432957;
                    m_Tilt += (short) (m_Anchor.y - me.getY()) * 0.22 * 0.0174532925199432957;
                    if (m_LightMode != 2 && m_DoPreview) {
                        m_FastRendering = true;
                    }
                    if (m_Controller != null) {
                        m_Controller.setRendRotation(m_Pan);
                        m_Controller.setRendTilt(m_Tilt);
                    }
                    repaint();
                    m_Anchor.x = me.getX();
                    m_Anchor.y = me.getY();
                }
            }
        }

        /**
         * Returns false, and leaves everything unchanged, unless a rotation gimbal is active and
         * the current overlay model is an implant. Otherwise it scales, moves or rotates the
         * implant, updates the plan and consumes the drag.
         */
        private boolean dragActiveGimbal(MouseEvent me) {

            RotationTool3D gimbal = m_CubeRenderer.getRotationTool();
            OverlayModel model = getCurrentOverlayModel();
            // Any other overlay type, or no active gimbal, lets the normal drag handling run.
            if (gimbal == null || !gimbal.isRotationActive() || !(model instanceof ImplantModel)) {
                return false;
            }

            ImplantModel implant = (ImplantModel) model;

            // Unlike the shape-control code, this change is cursor minus anchor. The X value is
            // negated before it is passed on.
            int dx = me.getX() - m_Anchor.x;
            int dy = me.getY() - m_Anchor.y;

            RotationTool3D.PickedAxis gimbalAxis = gimbal.getSelectedAxis();
            RotationTool3D.PickedAxis gimbalArc = gimbal.getSelectedArc();
            if (gimbalAxis != RotationTool3D.PickedAxis.NONE) {
                // In scaling mode the axis change is scaled by 0.25 and added to one scale entry:
                // X goes to index 0, Z to index 1, and Y to index 2 with its sign reversed.
                if (gimbal.isInScalingMode()) {
                    double scalingSensitivity = 0.25;
                    double axisChange = gimbal.scalePixels(-dx, dy, gimbalAxis) * scalingSensitivity;
                    double[] scaleVector = implant.getAxisScales();

                    double[] change = new double[3];
                    switch (gimbalAxis) {
                        case X_AXIS:
                            change[0] = axisChange;
                            break;
                        case Y_AXIS:
                            change[2] = -axisChange;
                            break;
                        case Z_AXIS:
                            change[1] = axisChange;
                            break;
                        default:
                            break;
                    }

                    // A zero scale is treated as 1. For example, 0 with a change of 0.2 becomes
                    // 1.2.
                    for (int i = 0; i < 3; i++) {
                        scaleVector[i] += scaleVector[i] == 0 ? 1.0 + change[i] : change[i];
                        double snap = 1000;
                        // Rounds down to 0.001 steps, so 1.23456 becomes 1.234.
                        scaleVector[i] = Math.floor(scaleVector[i] * snap) / snap;
                    }
                    implant.setAxisScales(scaleVector);
                } else {
                    gimbal.translatePixels(-dx, dy, gimbalAxis);
                }
            } else if (gimbalArc != RotationTool3D.PickedAxis.NONE) {
                // Arc drags turn the cursor ray into an angle change. The implant, and its crown
                // if it has one, rotate about their own axis only for the Y arc.
                PickRay pickRay = createPickRay(
                        m_CubeRenderer.canvas, me.getX(), me.getY());
                float delta = gimbal.angleDeltaForRay(pickRay);
                if (gimbalArc == RotationTool3D.PickedAxis.Y_AXIS) {
                    implant.setAxisRotation(delta, true);
                    if (implant.hasCrown()) {
                        implant.getCrownModel().setAxisRotation(delta, true);
                    }
                }
                gimbal.rotatePixels(-dx, dy, gimbalArc, delta);
            }

            // After any gimbal change, the implant's control points are moved to match the
            // gimbal's world transform.
            implant.updateControlPointsAccordingToMatrix(gimbal.getShapeInWorldTransform(), m_Controller.getCImage());

            ImplantPlanModel plan = m_RenderingPanel.m_ActionController.getImplantPlanModel();
            // When centric view is on, the view is reoriented to the changed implant before the
            // implants are refreshed.
            if (plan.centricViewModeOn()) {
                plan.setOrientationAccordingToCurrentOverlayModel("C");
            }
            plan.updateImplants();

            // Moves the anchor so that the next gimbal drag measures only new movement.
            m_Anchor.x = me.getX();
            m_Anchor.y = me.getY();
            return true;
        }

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

	/**
	 * Applies one drag step and returns pHold moved to the current mouse position, so the caller's
	 * next delta starts from here. The conditions overlap, but each step that runs resets pHold,
	 * so a later step that matches in the same call sees zero movement.
	 */
	public Point handleMPRMouseDrag(	UserActionAdapter mouseEvent, Point pHold) {
		if(m_CubeRenderer != null && mouseEvent.isShiftDown() && (mouseEvent.isAltDown()||mouseEvent.isControlDown()) ) {
			if( m_Wheeled ) {
				m_FastRendering = false;
				m_NeedToUpdateJava3D = true;
				m_NeedToTrace = true;
				m_Timer.stop();
				pHold.x = mouseEvent.getX();
				pHold.y = mouseEvent.getY();
				repaint();
				m_Wheeled = false;
				return pHold;
			}
			// The worker threads must finish and the timer must stop before shape or view state
			// changes under a trace that is still running.
			waitThreadsToFinish();
			m_Timer.stop();
			m_NeedToTrace = false;
			m_NeedToDrawSurface = false;
			m_NeedToUpdateJava3D = true;
			m_FastRendering = false;
			boolean controlling = m_AllowControlling;
			if(controlling) {
				PickRay r = createPickRay( m_CubeRenderer.canvas,
						mouseEvent.getX(),
						mouseEvent.getY());
				Point3d p = new Point3d();
				Vector3d vd = new Vector3d();
				r.get(p, vd);
				createPickRay( m_CubeRenderer.canvas,
						pHold.x,
						pHold.y);
				Point3d p2 = new Point3d();
				Vector3d vd2 = new Vector3d();
				r.get(p2, vd2);
				double pixRes;
				double v;
				Dimension d;
				v = m_CubeRenderer.canvas.getScreen3D().getPhysicalScreenWidth();
				d = m_CubeRenderer.canvas.getSize();
				// Physical screen width divided by canvas width in pixels gives the physical size
				// of one pixel, which translateCP uses to turn the ray difference into a move.
				pixRes = v/d.getWidth();
				Vector<ControlledOverlay3D> controlledShapes = m_CubeRenderer.getControlledShapes();
				int px = pHold.x - mouseEvent.getX();
				// Screen y grows downward, so it is negated to make an upward drag positive.
				int py = -1 * (pHold.y - mouseEvent.getY());
				if(ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING){
					for(int i=0; i < controlledShapes.size(); i++) {
						if(controlledShapes.get(i) != null && controlledShapes.get(i).isSelected()) {
							if(m_SwingDragPoint == ControlledShape3D.PickedControl.BCP) {
								controlledShapes.get(i).rotateBottomControlPoint( p, vd );
							} else if ( m_SwingDragPoint == ControlledShape3D.PickedControl.TCP) {
								controlledShapes.get(i).rotateTopControlPoint( p, vd);
							} else if ( m_SwingDragPoint == ControlledShape3D.PickedControl.BOUNDING_BOX) {
								controlledShapes.get(i).translateCP( p, p2, vd, pixRes );
							}
						}
					}
				} else {
					for(int i=0; i < controlledShapes.size(); i++) {
						if(controlledShapes.get(i) != null && controlledShapes.get(i).isSelected()) {
							if(mouseEvent.isLeftDown()) {
								controlledShapes.get(i).translatePixels(px, py, m_AxisDragDirection);
							} else {
								controlledShapes.get(i).rotatePixels(px, py, m_AxisDragDirection);
							}
						}
					}
				}
			}
			pHold.x = mouseEvent.getX();
			pHold.y = mouseEvent.getY();
			repaint();
			return pHold;
		}

		// Rolling the camera
		if( !mouseEvent.isLeftDown() && mouseEvent.isRightDown() && mouseEvent.isControlDown() ) {
			waitThreadsToFinish();
			m_Timer.stop();
			// counterclockwise.
			m_CameraRoll -= (short)( pHold.x - mouseEvent.getX() ) * 0.22 * Math.PI/180.0;

			if( m_LightMode != 2 ) {
				if( m_DoPreview ) {
					m_FastRendering = true;
				}
			}
			repaint();
			pHold.x = mouseEvent.getX();
			pHold.y = mouseEvent.getY();
		}

		// Returns before the cutter, translation and rotation steps, so in this mode a drag can
		// only move the light.
		if(m_LightMode == 2) { // light mode 2 only moves the light direction
			m_NeedToTrace = false;
			m_NeedToDrawSurface = true;

			if( mouseEvent.isLeftDown() && !mouseEvent.isRightDown() ) {
				m_Timer.stop();
				// counterclockwise.
				m_LightPan  -= (short)( pHold.x - mouseEvent.getX() ) * 0.22 * Math.PI/180.0;
				m_LightTilt += (short)( pHold.y - mouseEvent.getY() ) * 0.22 * Math.PI/180.0;
				repaint();
				pHold.x = mouseEvent.getX();
				pHold.y = mouseEvent.getY();
			}
			return pHold;
		}

		m_NeedToTrace = true;

		// Moving the cutter
		if( ((!mouseEvent.isLeftDown() && mouseEvent.isRightDown()) || (mouseEvent.isLeftDown() && mouseEvent.isShiftDown()))
				&& m_LightMode != 2 ) {
			m_NeedToTrace = true;
			if( m_DoPreview ) {
				m_FastRendering = true;
			}
			waitThreadsToFinish();
			m_Timer.stop();
			// Cutter moves 0.1 per pixel: a 20-pixel downward drag adds 2.0 before the clamp.
			m_Cutter += .1*(mouseEvent.getY()-pHold.y);
			if( m_Cutter > m_MinCut ) m_Cutter = m_MinCut;
			if( m_Cutter < m_MaxCut ) m_Cutter = m_MaxCut;
			if(m_UseJ3DRendering) {
				if(m_J3DPanel != null) {
					// Past -1 the front clip plane follows the cutter minus 0.1. For example, a
					// cutter of -3 gives a clip distance of 2.9, and any value of -1 or more keeps
					// the distance at 1.0.
					if(m_Cutter >= -1.0) {
						m_J3DPanel.setFrontClipDistance(1.0);
					} else {
						m_J3DPanel.setFrontClipDistance(-m_Cutter-0.1);
					}
				}
			}

			if(m_Controller != null) {
				m_Controller.setRendCut(m_Cutter);
			}
			repaint();
			pHold.x = mouseEvent.getX();
			pHold.y = mouseEvent.getY();
		}

		// Translating the center of interest
		if( (mouseEvent.isLeftDown() && mouseEvent.isAltDown() ) || (mouseEvent.isLeftDown() && mouseEvent.isRightDown())  ) {
			waitThreadsToFinish();
			m_Timer.stop();
			// With the default width of 110 the factor is 0.33, so a 10-pixel drag moves the
			// center of interest by 3.3 units.
			double factor = ((m_ImgPlaneWidth/100)*0.3);
			double dtx = pHold.x - mouseEvent.getX();
			double dty = -1 * (pHold.y - mouseEvent.getY());
			dtx *= factor;
			dty *= factor;

			Matrix4d translator = new Matrix4d();
			translator.setIdentity();
			// Only the rotation part of translator is read below, and the translation column
			// leaves those entries unchanged.
			translator.setColumn(3, m_COI.x, m_COI.y, m_COI.z, 1);

			translator.mul(RxMatrixUtils.rotateZ(m_Pan, null));
			translator.mul(RxMatrixUtils.rotateY(m_Tilt, null));

			// Columns 1 and 2 of the pan-then-tilt rotation are the camera's horizontal and
			// vertical axes, so the pixel delta moves the center of interest within the view
			// plane.
			m_COI.x += translator.m01*dtx + translator.m02*dty;
			m_COI.y += translator.m11*dtx + translator.m12*dty;
			m_COI.z += translator.m21*dtx + translator.m22*dty;

			if( m_DoPreview ) {
				m_FastRendering = true;
			}
			if(m_Controller != null) {
				Vector3d v = m_Controller.getRendTranslation();
				// The controller stores the translation negated and divided by m_MaxRealSize: a
				// COI x of 11 with a size of 110 is stored as -0.1.
				v.x = -m_COI.x / (m_MaxRealSize);
				v.y = -m_COI.y / (m_MaxRealSize);
				v.z = -m_COI.z / (m_MaxRealSize);
				m_Controller.setRendTranslation(v);
			}
			repaint();
			pHold.x = mouseEvent.getX();
			pHold.y = mouseEvent.getY();
		}

		// Rotating the view
		if( mouseEvent.isLeftDown() && !mouseEvent.isRightDown() && !mouseEvent.isControlDown() ) {
			waitThreadsToFinish();
			m_Timer.stop();
			// Uses the same 0.22 degrees per pixel as the roll step; horizontal drags change pan
			// and vertical drags change tilt.
			m_Pan  += (short)( pHold.x - mouseEvent.getX() ) * 0.22 * Math.PI/180.0;
			m_Tilt += (short)( pHold.y - mouseEvent.getY() ) * 0.22 * Math.PI/180.0;
			if( m_LightMode != 2 ) {
				if( m_DoPreview ) {
					m_FastRendering = true;
				}
			}
			if(m_Controller != null) {
				m_Controller.setRendRotation(m_Pan);
				m_Controller.setRendTilt(m_Tilt);
			}
			repaint();
			pHold.x = mouseEvent.getX();
			pHold.y = mouseEvent.getY();
		}
		return pHold;
	}

	public int[] getPseudoLUT() { if(m_Data == null) return null; return m_Data.m_PseudoLUT;}

	public void setThresholdMarked(boolean marked) { if(m_Data != null) m_Data.m_ThresholdMarked = marked; }
	/**
	 * -1 is also the field's starting value, so the stored previous threshold reads as unset after
	 * a new threshold.
	 */
	public void setThreshold(int threshold) { if(m_Data != null) { m_Data.m_Threshold = threshold; m_OldThreshold = -1; } }
	public void setThresholdColor(int thresholdColor) { if(m_Data != null) m_Data.m_ThresholdColor = thresholdColor; }
	public void setThresholdFaint(boolean faint) { if(m_Data != null) m_Data.m_ThresholdFaint = faint; }
	public void setThresholdTransparency(double transparency) { if(m_Data != null) m_Data.m_ThresholdTransparency = transparency; }

	/**
	 * Segment mode reports the threshold of the first segment; this works because initUsedData
	 * copies m_Data's threshold into every segment.
	 */
	public int    getThreshold() { if(m_Data == null) return 1250; if(m_UseCBoneSegments && !m_SegmentData.isEmpty()) { return m_SegmentData.get(0).m_Threshold; } else return m_Data.m_Threshold; }
	public int    getThreshold2() { if(m_Data == null) return 0; return m_Data.m_Threshold2; }
	public int    getThresholdColor() { if(m_Data== null) return 16755370; return m_Data.m_ThresholdColor; }
	public boolean  getThresholdFaint() { if(m_Data == null) return false; return m_Data.m_ThresholdFaint; }
	public double getThresholdTransparency() { if(m_Data == null) return 0.5; return m_Data.m_ThresholdTransparency; }

	public RayTracerData getRayTracerData() {return m_Data;}
	public short[][] getData() { if(m_Data == null) return null; return m_Data.m_Data; }
	public Thread[] getWorkerThreads() { return m_RayTracer.workerThreads; }
	public Worker[] getWorkers() { return m_RayTracer.workers; }
	public void resetData() { if(m_Data != null) { m_Data.m_Data = null; m_Data.m_SmallData = null; m_Data.m_SSmallData = null; } }

	public void setRendMode(int rm) { m_RendMode = rm; m_NeedToTrace = true; m_NeedToDrawSurface = true; }
	public int getRendMode() { return m_RendMode; }

	public void setVoxelTraceCount(int vc) { m_VoxelTraceCount = vc; }
	public int getVoxelTraceCount() { return m_VoxelTraceCount; }

	public short[] getGrayBuffer() { return m_RayTracer.m_GrayBuffer; }

	/**
	 * Superimpose takes priority; surgery or ceph keys turn on segment mode, and every other key
	 * leaves all three flags false, which means plain viewing.
	 */
	public void setSelectedModule(String tmp) {
		m_IsCephDialog = false;
		m_IsSuperimpose = false;
		m_UseCBoneSegments = false;
		if(Constant3D.keyOfSuperimpose(tmp)) {
			m_IsSuperimpose = true;
		} else if(Constant3D.keyOfSurgery(tmp) || Constant3D.keyOfCeph(tmp)) {
			m_UseCBoneSegments = true;
		}
		m_RenderingPanel.showBigIconButtons(Constant3D.keyOfSurgery(tmp));
		initUsedData();
	}

	public void setTransparentVolume(boolean transparentVolume) {
		m_J3DPanel.setDrawMaskTransparency(transparentVolume);
		m_NeedToTrace = true;
		m_NeedToUpdateJava3D = true;
		repaint();
	}

	public void setRotationTool2D(RotationTool2D rotationTool2D) {
		rotationTool_ = rotationTool2D;
	}
	
	/**
	 * Every mouse listener is removed first, so exactly one listener set stays attached after each
	 * call, whatever mode was active before.
	 */
	public void initUsedData() {
		MouseListener mouseList[] =  getMouseListeners();
		for(MouseListener list : mouseList) {
			removeMouseListener(list);
		}
		MouseMotionListener[] mouseMotionList = getMouseMotionListeners();
		for(MouseMotionListener list : mouseMotionList) {
			removeMouseMotionListener(list);
		}
		MouseWheelListener[] mouseWheeList = getMouseWheelListeners();
		for(MouseWheelListener list : mouseWheeList) {
			removeMouseWheelListener(list);
		}
		
		if(m_IsSuperimpose) {
	
			if(m_COI != null) {
				// The current COI is saved before centering, so the plain-view branch can restore
				// it later.
				m_OldCOI.set(m_COI);
				m_COI.set(m_CenterCOI);
				waitThreadsToFinish();
				if(m_RTData.size() > 1) {
					// A marked threshold is cleared and marking is run again before the second
					// dataset takes on the main threshold, and this needs m_Data to be non-null.
					if(m_RTData.get(1).m_MarkedThreshold > 0) {
						m_RTData.get(1).m_MarkedThreshold = 0;
						m_RTData.get(1).markThreshold();
					}
					m_RTData.get(1).m_Threshold = m_Data.m_Threshold;
				}
			}
			addMouseListener(m_PanelMouseListener);
			addMouseMotionListener(m_PanelMouseListener);
			addMouseWheelListener(m_PanelMouseListener);
		} else if(m_UseCBoneSegments){
			if(m_COI != null) {
				m_OldCOI.set(m_COI);
				m_COI.set(m_CenterCOI);
			}
			// Segment mode always starts with zero roll; the previous roll is kept in m_OldRoll
			// and restored when plain viewing comes back.
			m_OldRoll = m_CameraRoll;
			m_CameraRoll = 0f;
			m_Controller.setRendRoll(m_CameraRoll);
	
			addMouseListener(m_SurgeryMouseListener);
			addMouseMotionListener(m_SurgeryMouseListener);
			addMouseWheelListener(m_SurgeryMouseListener);
	
			waitThreadsToFinish();
			if(m_SegmentData.size() > 0) {
				for(RayTracerData data : m_SegmentData) {
					if(data.m_MarkedThreshold > 0) {
						data.m_MarkedThreshold = 0;
						data.markThreshold();
					}
					data.m_Threshold = m_Data.m_Threshold;
				}
			}
		} else {
			if(m_OldCOI != null) {
				if(m_COI != null) {
					m_COI.set(m_OldCOI);
				}
			}
			m_CameraRoll = m_OldRoll;
			m_Controller.setRendRoll(m_CameraRoll);
	
			addMouseListener(m_PanelMouseListener);
			addMouseMotionListener(m_PanelMouseListener);
			addMouseWheelListener(m_PanelMouseListener);
		}
		m_NeedToTrace = true;
		m_NeedToUpdateJava3D = true;
		repaint();
	}

	public void setRenderingGUIMode(MouseListenerRendering.RenderingGUIMode rm) {
		m_GUIMode = rm;
	}

	public MouseListenerRendering.RenderingGUIMode getRenderingGUIMode() {
		return m_GUIMode;
	}

	public void resetRenderingGUIMode() {
		m_GUIMode = MouseListenerRendering.RenderingGUIMode.VIEW;
	}

	public boolean changePickedPointPair(boolean add) {
		return m_SurgeryMouseListener.changePickedPointPair(add);
	}

	public Vector3d mapScreenPointToWorld(int x, int y) {
		// Integer division runs before the conversion to double, so an odd width such as 221 gives
		// a half-width of 110.
		double w2 = m_BufImgWidth/2;
		double h2 = m_BufImgHeight/2;
		double pixelSize = m_ImgPlaneWidth/m_BufImgWidth;

		Point3d p = new Point3d();
		// Scaling
		p.x = m_ImagePlane.m03;
		// With a buffer 220 pixels wide and a plane width of 110, each pixel is 0.5 units, so x =
		// 0 lies 55 units left of the plane center.
		p.y = m_ImagePlane.m13 + (x-w2)*pixelSize; // Horizontal position on the image plane
		p.z = m_ImagePlane.m23 + (h2-y)*pixelSize; // Vertical position on the image plane
		// Rotation
		Matrix4d M = m_Data.computeRotOp(null);
		double xx = M.m00*p.x + M.m01*p.y + M.m02*p.z;
		double yy = M.m10*p.x + M.m11*p.y + M.m12*p.z;
		double zz = M.m20*p.x + M.m21*p.y + M.m22*p.z;
		p.x = xx; p.y = yy; p.z = zz;
		//Translation
		Vector4d vOffset = m_Data.computeOffsetVector();
		p.x += vOffset.x;
		p.y += vOffset.y;
		p.z += vOffset.z;
		return new Vector3d(p.x, p.y, p.z);
	}

	/**
	 * Returns the normalized vector pointing from the camera toward the center of interest.
	 */
	public Vector3d getRay() {
		// The offset vector from m_Data stands for the center of interest, and the ray runs from
		// m_EYE toward it.
		Vector4d COI = m_Data.computeOffsetVector();
		Vector3d ray = new Vector3d();
		ray.x = COI.x - m_Data.m_EYE.x;
		ray.y = COI.y - m_Data.m_EYE.y;
		ray.z = COI.z - m_Data.m_EYE.z;
		ray.normalize();
		return ray;
	}

	public Point3d getWorldPointAsVoxelPoint(Point3d p) {
		Point3d pm = new Point3d(p);
		// Divides by the voxel size and then flips z against m_VoxelsZ. For example, with a size
		// of 0.2 and 400 slices, z = 20 becomes 100 and then 300.
		pm.scale(1.0/m_Data.m_VoxelSize);
		// need to flip in z
		pm.z = (float) (m_Data.m_VoxelsZ - pm.z);
		return pm;
	}

	/**
	 * Reverses getWorldPointAsVoxelPoint, flipping first and then scaling: z = 300 becomes 100 and
	 * then 20. The float casts can lose precision.
	 */
	public Point3d getVoxelPointAsJ3DPoint(Point3d p) {
		Point3d pmm = new Point3d(p);
		pmm.z = (float) m_Data.m_VoxelsZ - pmm.z;
		pmm.scale ((float)m_Data.m_VoxelSize);
		return pmm;
	}

	public void setSurgeryUI(SurgeryUI surgeryUI) {
		m_surgeryUI = surgeryUI;
	}

	@Override
	public void segmentTransformChanged(CBoneSegment segment) {
		// Segment transform events are ignored outside segment mode; inside it, the landmarks and
		// root points refresh before the segment's orientation is updated.
		if(m_UseCBoneSegments) {
			m_RenderingPanel.updateAnatomicLandmarks(false);
			m_RenderingPanel.updateRootPoints(false);
			updateSegmentOrientationRecursively(segment, true);
		}
	}

	//-------------------------------------------------------------------------------
	// paint labels for distance/angle measurements.
	//-------------------------------------------------------------------------------
	private void paintDistanceAnnotationLabels(Graphics2D g2d) {

		// Labels use a fixed 17-point font, the same size as the landmark labels.
		Font measFont = new Font("Arial", Font.PLAIN, 17);
		// result message for measurement etc.
		g2d.setFont(measFont);

		// show ceph measurements
		if (m_RenderingPanel.m_ActionController.getShowCephMeasurements())
		{
			m_RenderingPanel.m_ActionController.getCephContainer().getSelectedAnalysis();
			// Each model is drawn only if it is valid and is a distance or an angle; other types
			// are skipped.
			HashMap <Integer, CephAnalysisMeasurementModel> CephAnalysisMeasurementModels =
					m_RenderingPanel.m_ActionController.getCephAnalysisMeasurementModels();

			for (Integer key : CephAnalysisMeasurementModels.keySet()) 
			{
				CephAnalysisMeasurementModel m = CephAnalysisMeasurementModels.get(key);
				if (m.isValid() &&
						(m.getType() == CephAnalysisPerrotti.TYPE_DISTANCE || 
						m.getType() == CephAnalysisPerrotti.TYPE_ANGLE))
				{
					String text = m.getName();
					// The value is rounded to one decimal before formatting, so 12.46 becomes
					// 12.5.
					String result = CephAnalysisRowPanel.FORMAT.format(Precision.round(m.getValue(), 1));
					// Only the part between the first "(" and the first ")" is kept, so a name
					// "Angle (SNA)" is shown as "SNA".
					if (text.contains("(") && text.contains(")"))
					{
						text = text.substring(text.indexOf("(") + 1, text.indexOf(")"));
					}

					// When the formatted value is empty, the label shows the name alone.
					if (!result.isEmpty()) {
						text += ": " + result;
					}
					Point3d center = m.getTextPosition();
					Point2d p2d = new Point2d();
					// Positions the label at the model's text position, projected to panel pixels.
					get3DPointTo2DPoint(center, p2d);	

					Color color = CephAnalysis.COLOR_GREEN;
					if (m.getType() == CephAnalysis.TYPE_ANGLE) {
						color = CephAnalysis.COLOR_RED;
					}
					// draw black shadow.
					if (m.getType() == CephAnalysis.TYPE_ANGLE) {
						// shadow.
						g2d.setColor(Color.BLACK);
						g2d.drawString("  " + text + " °", (int) (p2d.x + 1),
								(int) (p2d.y + 1));
						// main text.
						g2d.setColor(color);
						g2d.drawString("  " + text + " °", (int) (p2d.x),
								(int) (p2d.y));
					} else { // distance between two points:
						// shadow.

						g2d.setColor(Color.BLACK);
						g2d.drawString("  " + text + " mm", (int) (p2d.x + 1),
								(int) (p2d.y + 1));
						// main text.
						g2d.setColor(color);
						g2d.drawString("  " + text + " mm", (int) (p2d.x),
								(int) (p2d.y));
					}
				}
			} // for
		}		
	}
	
	//-------------------------------------------------------------------------------
	// overlay of the ROI used for cleaning the jaw segmentation.
	//-------------------------------------------------------------------------------
	private void paintJawSegmentationCleaningOverlay(Graphics2D g2d) {
		// The overlay is recreated whenever the panel size changes, which discards every stroke
		// painted into it so far.
		if (m_PaintBrushOverlayImage == null 
				|| m_PaintBrushOverlayImage.getHeight() != getHeight()
				|| m_PaintBrushOverlayImage.getWidth() != getWidth()) {
			m_PaintBrushOverlayImage = 
					new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR); 		
		}		
						
		// Free-form ROI mode: the polygon drawn by the user is shown as a translucent fill with an
		// opaque outline.
		if (m_RenderingPanel.getSegmentationROIType() == RxCanvas3D.ROIType.GENERAL_PATH) {
			
			
			Composite oldComposite = g2d.getComposite();
			// SRC with alpha 0.35 writes the red at 35 percent opacity; the old composite is
			// restored before the outline so the outline is opaque.
			Composite c = AlphaComposite.getInstance (AlphaComposite.SRC, 0.35f );
			g2d.setComposite(c);				
			g2d.setColor(Color.RED);				
			g2d.fill(m_ROI);
			g2d.setComposite(oldComposite);
			g2d.setColor(Color.RED);
			g2d.draw(m_ROI);
			
			// An offset of 1 gives 3 by 3 pixel white boxes with a gray border at each clicked
			// vertex.
			int offset = 1;
			// Iteration holds the list's monitor, so other code that synchronizes on the same list
			// cannot change it during the loop.
			synchronized(m_GP_ROI_Points)
			{
			for (Point p : m_GP_ROI_Points) {
				Rectangle2D box = new Rectangle2D.Double();
				box.setRect(p.getX() - offset, p.getY() - offset, offset * 2 + 1, offset * 2 + 1);
				g2d.setColor(Color.WHITE);
				g2d.fill(box);
				g2d.setColor(Color.GRAY);
				g2d.draw(box);
			}
			}

			// Once the polyline is finished, painting triggers the jaw cleaning and then clears
			// the ROI; the early return skips the paintbrush branch for this paint.
			if (m_GP_ROI_finished) {
				m_RenderingPanel.cleanSegmentedJaw();
				clearROI();
				return;
			}

		}
		
		// Paintbrush mode: while dragging, each brush stamp is stored and painted permanently into
		// the overlay image; otherwise only the brush outline is drawn as a cursor.
		if (m_RenderingPanel.getSegmentationROIType() == RxCanvas3D.ROIType.TRIM_PAINTBRUSH) {
			Color overlayColor = Color.RED;
			
			if (m_DraggedAndPaint) {
				Ellipse2D.Double ROIEllipse = new Ellipse2D.Double(m_PBPoint.x, m_PBPoint.y, m_PBSize, m_PBSize);
				synchronized(m_PBPoints) {
					// m_PBPoint is the ellipse's top-left corner, so the stored center adds half
					// the brush size: point (100, 60) with size 40 gives center (120, 80).
					m_PBPoints.add(new Point2d(m_PBPoint.x + m_PBSize / 2, m_PBPoint.y + m_PBSize / 2));
				}
				// Stamps go into the overlay image, not onto g2d, so they persist over later
				// paints until the image is recreated.
				Graphics2D g2d_pb = m_PaintBrushOverlayImage.createGraphics();
				Composite c = AlphaComposite.getInstance (AlphaComposite.SRC, 0.35f );
				g2d_pb.setComposite(c);				
				g2d_pb.setColor(overlayColor);
				g2d_pb.fill(ROIEllipse);				
				g2d_pb.draw(ROIEllipse);
			} else {
				g2d.setColor(overlayColor);
				Ellipse2D.Double ROIEllipse = new Ellipse2D.Double(m_PBPoint.x, m_PBPoint.y, m_PBSize, m_PBSize);
				g2d.draw(ROIEllipse);
			}
			// draw as overlay
			if (m_PaintBrushOverlayImage != null) {
				// The overlay is drawn after the cursor outline and covers the whole panel from
				// its top-left corner.
				g2d.drawImage(m_PaintBrushOverlayImage, 0,0, m_PaintBrushOverlayImage.getWidth(), m_PaintBrushOverlayImage.getHeight(), this);
			}
		}
	}
	
	//-------------------------------------------------------------------------------
	// paint projected anatomical landmarks.
	//-------------------------------------------------------------------------------
	private void paintProjectedAnatomicalLandmarks(Graphics2D g2d, ArrayList<AnatomicLandmark> landmarks, boolean drawPoints) {
		// draw messages
		Font measFont = new Font("Arial", Font.PLAIN, 17);
		// Landmarks whose point is null are skipped; all others get an optional dot and a shadowed
		// label.
		g2d.setFont(measFont);
		CephContainer container = m_RenderingPanel.getCephContainer();

		for (AnatomicLandmark landmark : landmarks) {
			
			if (landmark.getPoint() == null) {
				continue;
			}

			g2d.setColor(landmark.getColor());
			
			Point3d point = null;
			
			// Three coordinate sources: orientation_ when it is set and either segments or the
			// rotation tool are active, the container's transformed coordinates in segment mode,
			// and the raw landmark point for normal volume rendering.
			if (orientation_ != null && (m_UseCBoneSegments || rotationTool_ != null)) {
				point = landmark.getPoint();
				orientation_.transform(point);

			} else {
				if (m_UseCBoneSegments) {
					// The head-orientation flag comes from the container, so segment-mode
					// landmarks follow the same orientation as the displayed segments.
					point = container.getTransformedCoordinatesOfAnatomicLandmark(landmark, container.getIncludeHeadOrientation(), false); 
				} else { // normal volume rendering:
					point = landmark.getPoint(); 
				}
			}

			Point2d p2d = new Point2d();
			get3DPointTo2DPoint(point, p2d);

			String text = landmark.getName();
			// Label text follows the same rule as the measurement labels: the name is reduced to
			// its bracketed part and the measurement result is appended when not empty.
			String result = landmark.getCAnnotation().getMeasurementResult();
			if (text.contains("(") && text.contains(")")) {
				text = text.substring(text.indexOf("(") + 1, text.indexOf(")"));
			}

			if (!result.isEmpty()) {
				text += ": " + result;
			}
			
			// The dot is a 10-pixel circle centered on the projected point, filled in the landmark
			// color and outlined in black.
			if (drawPoints) {
				// draw
				g2d.fill(new Ellipse2D.Double(p2d.x - 5, p2d.y - 5, 10, 10));
				g2d.setColor(Color.BLACK);
				g2d.draw(new Ellipse2D.Double(p2d.x - 5, p2d.y - 5, 10, 10));
			}

			// draw black shadow.
			g2d.setColor(Color.BLACK);
			// Shadow one pixel down and right, then the colored text on top; the two leading
			// spaces move the label clear of the dot.
			g2d.drawString("  " + text, (int) (p2d.x + 1), (int) (p2d.y + 1));
			// main text
			g2d.setColor(landmark.getColor());
			g2d.drawString("  " + text, (int) (p2d.x), (int) (p2d.y));
		}
	}

	/**
	 * Retrieve 2D screen coordinates from 3D coordinates
	 * in the sub-pixel form as it will be rendered by Java3D.
	 *
	 * @param p 3D point
	 * @param point2d receives the 2D coordinates
	 * @return 2D coordinates in JPanel coordinate system 
	 */
	public Point2d get3DPointTo2DPoint(Point3d p, Point2d point2d) {
		// axes are reordered from the data coordinate system to the Java3D one
		Point3d p3d = new Point3d(p.y, p.z, p.x);
		// Data (x, y, z) becomes Java3D (y, z, x), so (1, 2, 3) is projected as (2, 3, 1); the
		// virtual-world-to-image-plate transform is then applied and the image-plate point is
		// converted to sub-pixel panel coordinates.
		Transform3D tempTfx = new Transform3D();
		m_CubeRenderer.canvas.getVworldToImagePlate(tempTfx);
		tempTfx.transform(p3d);
		m_CubeRenderer.canvas.getPixelLocationFromImagePlate(p3d, point2d);

		// Returns the same Point2d that was passed in, now filled.
		return point2d;
	}

	//-------------------------------------------------------------------------------
	// grid paint: drawGrid(Graphics2D g2d).
	//-------------------------------------------------------------------------------
	private boolean drawGrid(Graphics2D g2d) {

		// Draws a millimeter grid centered on the panel: red axes through the center, dashed minor
		// lines and solid labeled major lines.
		g2d.setColor(Color.RED);
		
		Font measFont = new Font("Arial", Font.PLAIN, 15);
		// result message for measurement etc.
		g2d.setFont(measFont);
		Stroke oldStroke = g2d.getStroke();
		
		// The grid spans the panel's size, while the millimeter scale comes from trueWidth, the
		// rendered picture width.
		int w = this.getWidth();
		int h = this.getHeight();
		
		int xPos = w / 2;
		int yPos = h / 2;
		
		//  setup small lines in pixel (in relation to known image plane width
		double pixelSize = m_ImgPlaneWidth / (double) trueWidth;

		// Pixels per millimeter: image-plane width 110 mm on a 550-pixel picture gives 0.2 mm per
		// pixel and 5 pixels per mm.
		double mmUnit = 1. / pixelSize; 
		
		// Debug Axis
		g2d.drawLine(0, yPos, w, yPos);
		g2d.drawLine(xPos, 0, xPos, h);
		
		int cnt = 0;
		int minorGridSpace = 25;
		int majorGridSpace = 50;
		
		// Spacing shrinks for small image planes: width 110 keeps 25/50 mm, width 80 uses 10/20
		// mm, and width 50 uses 5/10 mm.
		if (minorGridSpace > m_ImgPlaneWidth / 4) {
			minorGridSpace = 10;
			majorGridSpace = 20;

			if (minorGridSpace > m_ImgPlaneWidth / 6) {
				minorGridSpace = 5;
				majorGridSpace = 10;
			}
		}
		
		// Each step advances one millimeter and cnt counts the millimeters, so a line appears
		// every minorGridSpace mm on both sides of the center.
		for (double x = 0; x < w /2 +1; x+=mmUnit) {

			int intValPos = (int)x + xPos;
			int intValNeg = (int)(-x)  + xPos;
			
			if (cnt % minorGridSpace  == 0) {
				g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, new float[] {10.0f, 10.0f}, 0.0f));
				
				g2d.drawLine(intValPos, h, intValPos, 0);
				g2d.drawLine(intValNeg, h, intValNeg, 0);
				
				// Major lines are redrawn with the solid stroke over the dashed one and labeled
				// with their distance; the center line itself gets no label.
				if (cnt % majorGridSpace  == 0 && cnt != 0) {
					g2d.setStroke(oldStroke);
					g2d.drawString( "" + cnt + " mm", intValPos + 5, yPos - 5);
					g2d.drawString( "" + -cnt + " mm", intValNeg + 5, yPos - 5);

					g2d.drawLine(intValPos, h, intValPos, 0);
					g2d.drawLine(intValNeg, h, intValNeg, 0);
				}		
			}
			cnt ++;
		}
		cnt  = 0;

		// cnt counts down here, so the labels printed below the center are negative and those
		// above are positive.
		for (double y = 0; y < h / 2; y += mmUnit) {

			int intValPos = (int)y + yPos;
			int intValNeg = (int)(-y)  + yPos;
			
			if (cnt % minorGridSpace  == 0) {
				g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, new float[] {10.0f, 10.0f}, 0.0f));
				g2d.drawLine(0, intValPos, w, intValPos);
				g2d.drawLine(0, intValNeg, w, intValNeg);

				if (cnt % majorGridSpace  == 0 && cnt != 0) {
					g2d.setStroke(oldStroke);
					g2d.drawString( "" + cnt + " mm", xPos + 5, intValPos - 5);
					g2d.drawString( "" + -cnt + " mm", xPos + 5, intValNeg - 5);					

					g2d.drawLine(0, intValPos, w, intValPos);
					g2d.drawLine(0, intValNeg, w, intValNeg);
				}					
			}
			cnt--;
		}

		// The caller's stroke is restored; the method always returns true.
		g2d.setStroke(oldStroke);
		return true;
	}

	/**
	 * set camera parameters.
	 * @param pan pan in degrees.
	 * @param tilt tilt in degrees
	 * @param zoom zoom Faktor 1 normal; > 1 height resolution. 
	 */
	public void setView(double pan, double tilt, double zoom) {
		
		// Background work is waited for before the camera fields change.
		waitThreadsToFinish();
		
		// The cut starts at -0.4 and is replaced when outside [-diac - 600, diac - 600]; a
		// 500-voxel volume at 0.2 mm is 100 mm wide, diac = sqrt(3 * 100 * 100) / 2 ≈ 86.6, so the
		// cut becomes ≈ -513.4.
		double cut = -0.4;
		if (m_Controller != null) {
			double diac = m_Controller.getSizeX() * m_Controller.getPixelSizeMM();
			// Half the space diagonal of a cube with edge diac.
			diac = Math.sqrt(3 * diac * diac) / 2;

			if (cut > diac - 600.0 || cut < -diac - 600.0) {
				cut = diac - 600.0;
			}
			
			// The controller receives m_Pan, m_Tilt and m_CameraRoll as they are when this line
			// runs, because the new angles are stored further down.
			m_Controller.setRendRotation(m_Pan);
			m_Controller.setRendTilt(m_Tilt);
			m_Controller.setRendRoll(m_CameraRoll);
			m_Controller.setRendCut(cut);
			// A zoom of zero or less leaves the scale and the image plane unchanged.
			if (zoom > 0) {
				m_Controller.setRendScale(zoom);
			}
		}
		
		// Angles arrive in degrees and are stored in radians; roll is always reset to zero here.
		setTilt(tilt * (Math.PI / 180));
		setRoll(0 * Math.PI / 180);
		setPan(pan * (Math.PI / 180));
		setCutterPlaneDist(cut);

		if (zoom > 0) {
			setZoom(zoom);
		}

		// Both flags are raised so the next paint both updates Java3D and traces again.
		m_NeedToUpdateJava3D = true;
		m_NeedToTrace = true;
		repaint();
	}
	
	public double getCurrentPixelSize() {
		// Millimeters per rendered pixel; a trueWidth of zero gives an infinite double rather than
		// an exception.
		return m_ImgPlaneWidth / (double) trueWidth;
	}

	//-----------------------------------------------------------------------------------
	// type of this segment change listener
	//-----------------------------------------------------------------------------------
	@Override
	public ISegmentChangeListener.SegmentListenerType getListenerType() {
		// Identifies this panel when segment changes are delivered to listeners.
		return ISegmentChangeListener.SegmentListenerType.RayTracingPanel;
	}

	//-----------------------------------------------------------------------------------
	// clamp the cut distance and apply it to the renderer
	//-----------------------------------------------------------------------------------
	public void quickSliceVolume(double move, boolean updateSlider, boolean adjusting) {
		// Clamps the requested distance into [m_MaxCut, m_MinCut].
		if (move > m_MinCut) {
			move = m_MinCut;
		}

		if (move < m_MaxCut) {
			move = m_MaxCut;
		}

		setCutterPlaneDist(move);
		m_NeedToTrace = true;

		// no fast rendering in light mode 2
		if (adjusting && m_LightMode != 2 && m_DoPreview) {
			m_FastRendering = true;
		} else {
			m_FastRendering = false;
		}
		
		if (m_UseJ3DRendering && m_J3DPanel != null) {
			// since direction in Java3d is reversed we set it negatively.
			if (m_Cutter >= -1.) {
				m_J3DPanel.setFrontClipDistance(1.);
			} else {
				m_J3DPanel.setFrontClipDistance(-m_Cutter - .1);				
			}
		}
		
		if (m_Controller != null) {
			m_Controller.setRendCut(m_Cutter);
		}

		if (updateSlider) {
			// The cast truncates toward zero, so -49.9 moves the slider to -49.
			m_RenderingPanel.setCrop3DSlider((int)m_Cutter);
		}
		
		repaint();
	}
	
	//----------------------------------------------------------------------------------
	// set camera pan and roll angles getter and setter.
	//----------------------------------------------------------------------------------
	public void setPan(double panInRads) {
		m_Pan = panInRads;
	}

	public double getPan() {
		return m_Pan;
	}
	
	//----------------------------------------------------------------------------------
	/**
	 * Setter of the camera tilt angle.
	 *
	 * @param tiltInRads
	 * @return nothing.
	 */
	//----------------------------------------------------------------------------------
	public void setTilt(double tiltInRads) {
		m_Tilt = tiltInRads;
	}

	//----------------------------------------------------------------------------------
	/**
	 * getter of the camera tilt angle in radians.
	 *
	 * @return the camera tilt angle in radians.
	 */
	//----------------------------------------------------------------------------------
	public double getTilt() {
		return m_Tilt;
	}

	//----------------------------------------------------------------------------------
	/**
	 * Setter for cameras roll angle
	 * roll should always be zero ... but maybe not.
	 *
	 * @param rollInRads
	 * @return nothing.
	 */
	//----------------------------------------------------------------------------------
	public void setRoll(double rollInRads) {
		m_CameraRoll = rollInRads;
	}

	//----------------------------------------------------------------------------------
	/**
	 * Getter for cameras roll angle.
	 *
	 * @return rollInRads
	 */
	//----------------------------------------------------------------------------------
	public double getRoll() {
		return m_CameraRoll;
	}
		
	//----------------------------------------------------------------------------------
	//Getter and setter
	//----------------------------------------------------------------------------------
	public void setCOI(Vector3d COI) {
		// Outside superimposition and segment mode, the normalized COI is scaled by
		// -m_MaxRealSize: 0.1 with a size of 200 gives -20, and getCOI turns -20 back into 0.1; in
		// the other modes the COI is reset to the world center.
		if (m_COI != null) {
			if (!m_IsSuperimpose && !m_UseCBoneSegments) {
				m_COI.x = -COI.x * m_MaxRealSize;
				m_COI.y = -COI.y * m_MaxRealSize;
				m_COI.z = -COI.z * m_MaxRealSize;
				// Keeps a copy of the new COI for later comparison.
				m_OldCOI.set(m_COI);
			} else {
				m_COI.set(m_CenterCOI);
			}
		}
	}
	
	//----------------------------------------------------------------------------------
	/**
	 * Setter of the camera center of interest in world.
	 *
	 * @param coiInWorld
	 * @return nothing.
	 */
	//----------------------------------------------------------------------------------
	public void setCOIInWorld(Point3d coiInWorld) {
		if (m_COI != null) {
			// Stores the COI relative to the volume limits: a world x of 60 with an x limit of 50
			// gives 10; getCOI_J3D adds the limit back.
			m_COI.x = coiInWorld.x - m_Data.m_XLimit;
			m_COI.y = coiInWorld.y - m_Data.m_YLimit;
			m_COI.z = coiInWorld.z - m_Data.m_ZLimit;
		}
	}

	//----------------------------------------------------------------------------------
	/**
	 * Synchoronise the camera options between 2 cameras sharing the same SCS.
	 *
	 * @param tilt
	 * @param pan
	 * @param coi
	 * @param imagePlaneWidth
	 * @return nothing.
	 */
	//----------------------------------------------------------------------------------
	public void synchoroniseCamera(double tilt, double pan, Vector3d coi, double imagePlaneWidth) {

		// Receives angles already in radians, unlike setView, which takes degrees.
		setPan(pan);
		setTilt(tilt);
		
		if (m_COI != null) {
			// The COI is shifted by the volume limits the same way as in setCOIInWorld.
			m_COI.x = coi.x - m_Data.m_XLimit;
			m_COI.y = coi.y - m_Data.m_YLimit;
			m_COI.z = coi.z - m_Data.m_ZLimit;
		}
		
		// Only the image-plane width is copied; the height keeps its previous value.
		m_ImgPlaneWidth = imagePlaneWidth;
		m_NeedToUpdateJava3D = true;
		m_NeedToTrace = true;
		
		repaint();
	}

	//----------------------------------------------------------------------------------
	/**
	 * Test if a given voxel is inside the ROI
	 *
	 * @param voxelPoint Point in the voxel coordinate system of the currently traced data.
	 * @return true if voxel lies in ROI, false otherwise or if no ROI exists
	 */
	//----------------------------------------------------------------------------------
	public boolean voxelIsInsideROI(Point3d voxelPoint) {
		
		// The voxel is converted to a Java3D point and projected to panel pixels, so the test
		// matches what the user sees on screen.
		Point3d j3dPoint = getVoxelPointAsJ3DPoint(voxelPoint);
		Point2d p2d = new Point2d();
		get3DPointTo2DPoint(j3dPoint, p2d);  

		// In free-form mode the projected point must fall inside the drawn shape.
		if (m_RenderingPanel.getSegmentationROIType().equals((RxCanvas3D.ROIType.GENERAL_PATH))) {
			if (m_ROI == null) {
				return false;
			}

			if (m_ROI.contains(p2d.x, p2d.y)) {
				return true;
			}
		}
		// In paintbrush mode the point must lie within half a brush size of some stored stamp
		// center; with integer division both 40 and 41 give a radius of 20.
		if (m_RenderingPanel.getSegmentationROIType().equals((RxCanvas3D.ROIType.TRIM_PAINTBRUSH))) {
			if (m_PBPoints  == null || m_PBPoints.size() == 0) {
				return false;
			}

			for (int i = 0; i < m_PBPoints.size(); i ++) {
				if (p2d.distance(m_PBPoints.get(i)) < m_PBSize / 2) {
					return true;
				}
			}
			
		}

		return false;
	}
	
	//----------------------------------------------------------------------------------
	/**
	 * repaint in order to paint overlay debug again.
	 *
	 * @return nothing.
	 */
	//----------------------------------------------------------------------------------
	public void paintDebugOverlay() {
		// Only requests a repaint; the overlays are drawn when painting.
		repaint();
	}

	//----------------------------------------------------------------------------------
	/**
	 * Getter of the scaled up camera center of interest, 
	 * needed for rotate and zoom.
	 *
	 * @return COI from world center.
	 */
	//----------------------------------------------------------------------------------
	public Vector3d getCOI() {
		// Inverse of setCOI: divides by -m_MaxRealSize to return the normalized COI.
		return new Vector3d(-m_COI.x/m_MaxRealSize, -m_COI.y/m_MaxRealSize, -m_COI.z/m_MaxRealSize);
	}

	//----------------------------------------------------------------------------------
	/**
	 * Getter of the camera center of interest in mm of the currenly rendered data.
	 *
	 * @return COI from world center in mm.
	 */
	//----------------------------------------------------------------------------------
	public Vector3d getCOI_J3D() {
		// Inverse of setCOIInWorld: adds the volume limits back to the stored COI.
		return new Vector3d(m_COI.x + m_Data.m_XLimit, m_COI.y +  m_Data.m_YLimit, m_COI.z + m_Data.m_ZLimit);
	}
	
	//----------------------------------------------------------------------------------
	// set image plane size in real world mm.
	//----------------------------------------------------------------------------------
	public void setZoom(double zoom) {
		// Width and height both scale with the dataset size: zoom 1 with m_MaxRealSize 100 gives a
		// 175 mm image plane.
		m_ImgPlaneWidth = zoom * m_MaxRealSize * 1.75;
		m_ImgPlaneHeight = zoom * m_MaxRealSize * 1.75;
	}
	
	public double getZoom() {
		// Inverse of setZoom, read from the width only: a 350 mm plane on a 100 mm dataset is zoom
		// 2.
		return m_ImgPlaneWidth / (m_MaxRealSize * 1.75);
	}
	
	public void setImagePlaneWidth(double value) {
		// Sets the width alone, without the height, unlike setZoom.
		m_ImgPlaneWidth = value;
	}
	
	public double getImagePlaneWidth() {
		return m_ImgPlaneWidth;
	}
}
