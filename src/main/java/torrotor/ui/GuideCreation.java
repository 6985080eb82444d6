/*
 * Holds the state for building a guide or splint from a CBCT volume and surface models: tuning
 * values, per-implant collar sizes, Swing controls, slice images, renderer backups and
 * bounding-box limits. The inner GuideVoxelCube builds, on first use, an empty voxel buffer at a
 * fixed 0.15 mm resolution. The buffer spans the models' bounding box (and in guide mode the
 * implants too) plus a 5 mm margin, and the cube writes its origin, sizes and offsets into
 * guideParams and the shared fields. In guide mode it also backs up the CBCT data and points image
 * 0 and the ray tracer at the new buffer.
 */
/*
 * Keeps the state for a guide-design session over the 3D volume, mainly backups of voxel data, of
 * the ray-tracing panel's removal and undo state and of renderer settings, so that the options
 * dialog can put them back through revert. Key events are routed here: Ctrl/Cmd+Z clicks the undo
 * or redo guide button, and q/w step the renderer threshold. Model change events keep the
 * per-implant collar offsets in step with the sleeve offsets of visible implants, matching
 * implants to selection indices through index_to_key.
 */
/*
 * Gathers per-implant sleeve holder sizes from the image controller's visible implants into
 * parallel 32-slot float arrays, and keeps an implant combo box and its text fields in step with
 * those arrays. refreshImplantsUIAndArrays is the main path. It drops cached SleeveParams for
 * implants that are no longer visible, resets every slot to defaults, and fills each slot from the
 * implant's sleeve or from the cache. It then rebuilds the combo entries and reinstalls its item
 * listener. Slot i matches combo entry i+1, because entry 0 is the all-implants label and both
 * loops skip generic crowns in the same map order.
 */
/*
 * Enters and leaves an interactive surgical-guide design mode on a 3D renderer panel that must
 * show exactly one dental scan model. Entering with archMode(true, ...) counts the visible dental
 * models, builds a voxel cube from the first one, loads per-user guide parameters, builds a
 * seven-step options dialog, and switches the raytracing panel into guide drawing state. Leaving
 * with archMode(false, ...) reverses those renderer changes later on the Swing thread and inserts
 * any exported guide mesh into the scene. The fields are the state that the dialog's listeners
 * share with the guide helpers they call: millimeter parameters, the voxel resolution, the
 * insertion direction, the selected triangles, and backups taken on entry and restored on exit.
 * Preview and Create share one action that computes the guide on a background thread, and Create
 * only differs by setting m_FinalFlag first.
 */
/*
 * Holds the state and panel logic for designing a printed guide over a dental model: guide
 * thickness and gap values, per-implant sleeve dimensions in 32-slot arrays, and the text fields
 * and combo boxes that feed them. Parsing the text fields fills the slot arrays, and updateSleeves
 * then builds one SleeveHolder per visible implant and hands it to the cube renderer. Separately,
 * the model-inverting path captures a visible dental model's triangles, hides those facing along
 * the insertion direction, then smooths the visible region with erode, expand and erode passes
 * before writing the surviving triangles back to the surface overlay. The invert helpers share
 * m_triangleVisible, m_isInvertCandidate and m_invertIndices, so initInvert must succeed before
 * any erode or expand pass runs.
 */
/*
 * Builds parts of a guide design. It shows a disclaimer dialog whose agree button decides the
 * returned answer. It lets the user type text in a translucent dialog over the 3D view and stamps
 * that text into the ray-traced model. It samples slice data with trilinear interpolation. It
 * rasterizes the outlines where planes cut a 3D shape into a voxel buffer. The text and
 * rasterizing paths both depend on guideParams, whose voxelb buffer must already exist, and
 * rasterizing advances the shared progress fields pstep and prog plane by plane.
 */
/*
 * Builds the voxel data used to create a guide from a triangle mesh placed in a 3D overlay.
 * prepareForGuideCalculation must run first. It picks the quality scale, reads the overlay
 * transform and the mesh bounds, and sizes the margins. It also allocates the voxel buffers, slice
 * images, path arrays and thread pool, which it keeps in GuideParams and in fields.
 * rasterizeFullShapeOntoVoxelBuffer then sweeps parallel planes along one axis and splits that
 * sweep across the pool. Each worker draws a plane's intersection outline into an image and adds
 * every lit pixel to the shared volume buffers, advancing a shared progress value.
 */
/*
 * Builds a guide voxel volume from a Java 3D shape by slicing it with planes along y, x and z and
 * rasterizing each slice into the voxel arrays held in GuideParams. createGuideBulkVolume fills
 * voxelii and voxelcc from the slices, calls addBallHere at every voxelb cell holding 4000, and
 * can repeat the slicing for extraction triangles. drawShapeOntoVoxelBuffers turns those counts
 * into voxelb densities and draws the gap marker. It then rasterizes the whole shape into vec_vol
 * and divides each vector by its weight. Both methods need the min/max bounds and
 * xsize/ysize/zsize set first, and they share the lazily built thread pool and the path arrays.
 */
/*
 * Casts a grid of parallel rays along the insertion direction through the voxel volumes in
 * GuideParams. For each ray it stops at the first voxel marked 4000 in voxelbaf and records the
 * hit voxel, surface point, normal and a gray level in a silhouette image. Past each hit it calls
 * removePoint on the caller's volume until the ray leaves the grid. Rows of the ray grid are split
 * into bands, one task per CPU on a fixed pool, and the method waits for all tasks before filling
 * holes and reducing the silhouette to three gray levels. xsize, ysize, zsize and
 * m_InsertionDirection must be set before the call.
 */
/*
 * Builds a voxel guide from scan hit points held in a shared GuideParams.
 * smoothAndFillIOScanSilhuette marks pixels in the silhouette and fills gaps in params.hit_points
 * from hit_pointsF, writing debug PNGs as it goes. ensureCorrectGuideThickness walks the hit grid
 * along rows and then columns on a thread pool, adding balls into the voxelii/voxelcc accumulators
 * wherever voxelb is thin, then turns those accumulators into weighted densities in voxelb. The
 * two removeMaterial methods march from each hit along unit_x/y/z, calling removePoint on a
 * volume. clearCubeBoundaryAndBlurResult zeroes voxelb's border and resamples it into params.data,
 * using the fields xsize/ysize/zsize, gen_scale, min* and m_*OB.
 */
/*
 * Builds a dental guide or splint surface from a voxel volume with Marching Cubes, then checks the
 * mesh, reverses its triangle winding and moves it by the object offset. The mesh can then be
 * simplified, saved to the current patient's database and a temporary STL, and optionally exported
 * to a user-chosen STL with a text summary of the implants and collars. Guide mode crops and
 * resamples the data at double resolution, then blurs it before meshing; splint mode meshes the
 * data directly. `setMinAndMaxBasedOnModels` sets the shared `pixelsize` and the voxel-space
 * extremes, and the mesh steps read that `pixelsize`, so it must be called before them.
 */
/*
 * Builds a solid voxel shell in the volume held by GuideParams.voxelSplintMask, which is laid out
 * as [z][y*xsize+x] and sized by the xsize, ysize and zsize fields. A closed pair of lower and
 * upper point paths is drawn as a wall, capped by two planes perpendicular to the insertion
 * directions, and flood filled from a seed between the paths. The fill is then stripped of walls
 * and grown by one voxel. Extra material can be stamped in as balls (ridges and a brim), holes
 * carved out, and values smoothed by a six-direction transfer pass. The wall and caps must be
 * drawn before the fill, and the fill must run before the finalizing step.
 */
/*
 * Builds a dental splint mesh from a lower and an upper model. Path loops are turned into voxel
 * coordinates and a splint bulk is drawn into a short voxel mask. Each model is then drawn into
 * the voxel buffers and material is carved away along its insertion direction. Thin and stray
 * parts are removed, and marching cubes extracts triangles that are shifted back into millimeters.
 * The steps share plain fields and the guideParams object, so createDentalSplintForModels has to
 * run them in the order shown.
 */
/*
 * Turns the first visible dental-model overlay into a voxel guide volume and, in final mode, into
 * an exported triangle mesh. calcGuide converts the millimetre settings into voxel widths, resets
 * the run counters and hands the model to createGuideForModel. That method runs a fixed chain of
 * voxel steps over buffers held in one shared GuideParams, reports progress from 1 to 100, and
 * drops each buffer once the later steps no longer read it. Alongside sit a 2D region-labelling
 * routine for byte images, a writer that meshes the renderer's volume into a temporary STL file,
 * and insertSTL, which stores STL bytes as a new surface overlay.
 */
/*
 * Cleans a thresholded 3D voxel volume and cuts gaps into it, with every volume stored as
 * short[z][y*xsize+x]. removeThinEdges clears voxels whose neighbourhood is sparsely filled, and
 * keepMaxConnected labels 6-connected components with an explicit-stack flood fill, then clears
 * every component except at most four large ones. drawGuideGap2 and drawGuideGapPass lower or
 * overwrite voxels around vector points or around rasterised 2D paths. The multi-threaded passes
 * split z into contiguous bands, one per params.cpus thread, and join all threads before the next
 * step. keepMaxConnected and the gap methods read the shared size and scale fields, so those must
 * be set before these methods run.
 */
/*
 * Prepares surgical-guide data from planned implants: drawGuideGap draws gap paths into three
 * orthogonal slice images, extendBoundaryWithImplants grows a bounding box to cover each implant
 * plus an extension past its occlusal end, and getAveImplantOrientation picks an insertion
 * direction. That direction starts as the mean implant axis and is refined by scoring rotated
 * candidates against the normals of a visible dental model. The methods share the renderer panel,
 * the pixel size used to scale fixed lengths, the volume sizes, the slice images and the optional
 * per-vertex selection flags.
 */
/*
 * Builds collar shapes around each visible implant's axis inside a voxel grid: material is written
 * with addPoint and carved with removePoint on the short[][] canvas. For each implant,
 * drawImplantCollars takes the collar sizes from the per-slot float arrays, or sleeve heights and
 * attributes when the implant has a sleeve, and converts millimetres to voxels through gen_scale
 * and pixelsize. It places the collar from the implant's apical and occlusal points and from the
 * renderer's stored implant transform. It then sweeps 2D slices along the axis. The first pass
 * over all implants adds material and the second carves openings, cuts, bumps and the sleeve hole.
 * The canvas fields (pixelsize, m_origPixelsize, xsize/ysize/zsize, the collar arrays,
 * m_RendererPanel) must be filled before the call.
 */
/*
 * Builds spherical value kernels and stamps them into voxel volumes, and raises or lowers volume
 * values at sub-voxel points using trilinear interpolation. Every volume is indexed [z][y * xsize
 * + x], so the shared xsize, ysize and zsize fields must describe the array passed in. initLookUp
 * must fill lookup3 before addBallHere, and initLookUp2 must fill lookup32 before addBallHere2;
 * addBallHere3 builds and caches its own table. Stamps either add into an int sum array while
 * counting hits in a parallel array, or keep the per-voxel maximum in a short volume.
 */
/*
 * Lets the user paint areas on the dental models shown in the ray-casting renderer and records
 * per-vertex selection and extraction flags, shown by darkening or brightening vertex colours.
 * When a drawing finishes, drawingDone moves each visible model's vertices into voxel space with
 * calcTransformedCoords and then into world space. It projects them onto the view plane and
 * compares each pixel's vertex list with the painted overlay to set or clear flags. The shared
 * state (cached transformed coordinates, colour backup, selection bytes, bounding-box extremes)
 * persists between drawings, so later paints add to or subtract from earlier ones. calcInsertion
 * takes a new insertion direction from the current view and recolours the models for it.
 */
/*
 * Tints each visible dental-model mesh by how its vertex normals face the insertion direction, and
 * restores the mesh afterwards. calcInsertionDirectionTriangleColoring takes a one-time backup of
 * vertex colors, appearance and material colors. It then writes a red-to-yellow-to-green color per
 * vertex and dims vertices whose selection bit is clear. setOriginalColors puts that backup back,
 * or repaints the mesh in the overlay's own color if no backup was ever taken. Both methods read
 * m_InsertionDirection, m_useInnerSurface and m_SelectedTriangles, which must be set before
 * coloring runs.
 */
package torrotor.ui;
import java.awt.Color;
import java.awt.event.ItemListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ModelChangeListener;
import belsatec.ui.IncrementPanel;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.RayTracerData;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.Printer3DSettings;
import ralradex.tools.RxLogWriter;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.RawImage;

import solmetra.types.CUser;
import java.awt.Window;
import javax.media.j3d.Transform3D;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector4f;
import belsatec.implant.ModelChangeEvent;
import torrotor.implant.ImplantModel;
import torrotor.res.ResImg3D;
import sellemex.math.RxVector3;
import sellemex.types.CSleeve;
import java.awt.event.ItemEvent;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import belsatec.res.img.ResImg;
import ralradex.types.RxSettings;
import sellemex.types.ToothMask;
import sellemex.melmetra.SleeveAttr;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.ui.ResUI;
import belsatec.ui.PanelFiFo;
import belsatec.ui.QuickColorChooser;
import belsatec.uikit.IRxTextFieldListener;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;
import torrotor.implant.SectionUI;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import cyrerex.ImageFactory;
import cyrerex.LAFConstants;
import ralradex.tools.FileTools;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import belsatec.uikit.PanelFactory;
import torrotor.renderer.SleeveHolder;
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.DataBufferByte;
import java.util.concurrent.Future;
import javax.swing.JTextArea;
import belsatec.tools.UsageTrackingTools;
import cyrerex.RomexisLookAndFeel;
import sellemex.math.RxMathUtils;
import sellemex.math.Shape3DCalculationCache;
import sellemex.tools.ImageTools;
import java.awt.Container;
import java.awt.Graphics;
import java.util.concurrent.Executors;
import java.io.IOException;
import javax.imageio.ImageIO;
import ralradex.tools.ProcessTools;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Optional;
import belsatec.tools.ImportTools;
import torrotor.renderer.MarchingCubes;
import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.tools.RxMeshTools;
import java.util.Stack;
import sellemex.melmetra.SurfaceOverlay;
import torrotor.implant.SleeveModel;
import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;
import torrotor.renderer.OverlayShape3D;
import torrotor.renderer.RxBranchGroup;
import sellemex.types.CSleeveLib;
import javax.media.j3d.Appearance;
import javax.vecmath.Color3f;
import java.awt.Cursor;
import java.awt.image.DataBufferInt;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;

/**
 * Acts as a draw listener, a model-change listener and a JavaFX key handler at once, so all three
 * kinds of callback reach the same fields below.
 */
/**
 * Shares the slot arrays, the cached parameters and the Swing widgets among the methods below.
 * Slots are counted only for non-crown visible implants, so a 33rd such implant would raise
 * ArrayIndexOutOfBoundsException.
 */
/**
 * One instance holds a whole guide-design session. archMode(true, ...) must run before any dialog
 * listener fires, because every listener reads the renderer, dialog and text-field fields that
 * entry assigns.
 */
/**
 * Guide-design controller registered as draw, model-change and JavaFX key listener; all state
 * lives in package-visible fields shared by the methods below.
 */
/**
 * Holds the renderer, UI and thread pool used by the dialogs and the rasterizer, plus the voxel
 * geometry (pixelsize, xsize) and the progress values that the rasterizer reads and updates.
 */
/**
 * The fields carry state from preparation to the later steps: bounds, voxel sizes, path arrays and
 * slice images are written by prepareForGuideCalculation and read afterwards.
 */
/**
 * Implements the draw, model-change and JavaFX key listener interfaces, so one instance holds all
 * slicing state between calls.
 */
/**
 * 
 * GuideCreation
 * 
 * Surgical guide creation.
 *
 */
/**
 * Holds generation state in plain fields that every helper reads, so each call to
 * createDentalSplintForModels overwrites the values left by the previous call.
 */
/**
 * Holds the guide settings, the shared GuideParams and the run counters that every step below
 * reads or updates; a run starts in calcGuide.
 */
/**
 * Holds the volume dimensions and the width and scale settings that the private volume passes
 * below read; the listener interfaces tie it to model, draw and key events.
 */
/**
 * Besides the listener roles, holds per-implant collar geometry and the canvas sizing that
 * drawImplantCollars reads.
 */
public class GuideCreation implements
		IDrawListener,
		ModelChangeListener,
		EventHandler<KeyEvent> // used for undo / redo
{

	/**
	 * Final and created at construction, so it is never null.
	 */
    /**
     * Declared final, so it is never null. Cancel treats a null voxelb inside it as meaning that
     * no guide has been computed yet.
     */
    /**
     * Shared design state; its voxelb buffer receives the rasterized surface and must be non-null
     * before addText opens its dialog.
     */
    /**
     * One instance is reused across runs; it carries the scan data, the splint mask and the final
     * mesh arrays.
     */
	/**
	 * Only zShift is read here; it is added to the z of both the apical and occlusal points before
	 * the canvas shift.
	 */
    /**
     * Final, so the reference never changes, but GuideVoxelCube rewrites its offsets, box origin
     * and sizes on every build.
     */
    final GuideParams guideParams = new GuideParams();
	/**
	 * Raw image that revert puts back into the guide cube before re-initialising the ray-tracing
	 * panel.
	 */
    RawImage m_OldRaw;

	// calculated offsets
  /**
   * Object offset in voxels; `cleanUpGuideModel` multiplies it by `pixelsize` before subtracting
   * it from each vertex.
   */
     /**
      * Subtracted from the offsets given to the ray-tracing panel; at zero the offsets are just
      * -min + off + 0.5.
      */
	// Offsets of the model in voxels.
    /**
     * Voxel offsets that move the padded box's minimum corner to index 0; they are set to the
     * negated data minima when the buffer is built.
     */
    float m_XOB = 0;
    float m_YOB = 0;
    float m_ZOB = 0;

	/**
	 * Used here only as the owner frame for the error dialog and the debug dialog.
	 */
  /** Application instance. */
    IRxApplication m_App;
	/**
	 * Renderer whose ray-tracing panel is used only by finalizeVoxelGuide in this code.
	 */
    /**
     * Gives access to the cube renderer, whose controlled shapes supply the dental model geometry
     * and transform.
     */
	/**
	 * Looked up by implant id to reach the stored implant transform, so it must be set before
	 * drawImplantCollars runs; the cast result is used without a null check.
	 */
    RendererPanelRT m_RendererPanel;
    AbstractUI m_UI;
    ImageController m_ImageController;
    private ActionController m_ActionController;

  /** Options dialog, also used as parent for message dialogs. */
    OptionsDialog m_OptionsDialog;
    JPanel m_Layout;
    /**
     * Direction the guide is inserted along. The automatic button sets it from
     * getAveImplantOrientation, and entry does the same on the Swing thread. Its z sign then picks
     * the arch radio button: z > 0 selects Maxilla, and zero or a negative z selects Mandible.
     */
/**
 * Ray direction is this vector with its z component negated, so every use of z below flips sign
 * relative to x and y.
 */
	/**
	 * Unit-length direction taken from the view by setNewInsertionDirection.
	 */
	/**
	 * Given in world space; each shape converts it into its own model space before use.
	 */
    Vector3d m_InsertionDirection;
    /**
     * Voxel edge length in millimeters, used to turn millimeter depths into voxel counts for the
     * raytracing panel. The quality combo sets it to 0.2, 0.15 or 0.1 for indices 0, 1 and 2, so
     * the default of 0.15 matches the combo's preselected index 1.
     */
    /**
     * Voxel size that picks the text render scale in addText: at 0.15 the first test (above 0.1)
     * passes and the second (above 0.15) fails, so scale is 3.
     */
	/**
	 * Read as a float, so 12.0 divided by it is slightly below 80 and truncates to 79 in
	 * prepareForGuideCalculation.
	 */
	// in mm
  /**
   * Passed as the third argument to each of the three `RxMeshTools.simplifyMesh` passes in
   * `exportGuideModel`.
   */
    /**
     * Replaced with 0.2 at the start of createDentalSplintForModels, so 0.15 never reaches a
     * splint run.
     */
	/**
	 * Read only for the corner keep-out of two-way crossing cuts: 0.4/0.15 ≈ 2.67 voxels, minus
	 * the sleeve gap.
	 */
    /**
     * Target voxel size in millimetres for guide and splint buffers; every rescale divides by it,
     * so 0.3 mm source voxels become a factor of 2.
     */
    float GUIDE_AND_SPLINT_VOXEL_RESOLUTION = 0.15f;

    /**
     * Guide parameters in millimeters. Entry replaces the thickness, both gaps, the strut diameter
     * and the holder wall thickness with per-user settings, and a final build passes them to
     * saveUsedParametersToSettings.
     */
    /**
     * Default guide values; parseTextFields overwrites guide_gap, guide_sleeve_gap,
     * guide_thickness and strut_diameter from their text fields on every successful parse.
     */
  /**
   * Guide parameters in millimetres; the shown code only writes them into the text summary.
   */
    /**
     * Thickness and gap are set in millimetres; calcGuide divides each by pixelsize to get voxel
     * widths, so these two stay the inputs and the pixel fields below are derived from them.
     */
    // in mm
    float guide_thickness = 2.0f;
    /**
     * guide_gap, gap_width and full_width are all recomputed from gapToTeethMM on every splint
     * run.
     */
    // in mm
    float guide_gap = 0.13f;
  // Sleeve gap
	/**
	 * Converted per implant as guide_sleeve_gap*gen_scale/pixelsize, e.g. 0.07*1/0.15 ≈ 0.47
	 * voxels, and added to every radius and cut half-width.
	 */
	// draw from this offset out, so that a standard sleeve can be fitted
    float guide_sleeve_gap = 0.07f;
	/**
	 * strut_diameter is the value getStrutSize and saveUsedParametersToSettings write to the user
	 * settings. holder_wall_thickness is added on both sides of the inner diameter to get the
	 * outer collar diameter.
	 */
    float strut_diameter = 2.0f;
    /**
     * Depth limit in millimeters for material removal, clamped to 0..300 by the depth field
     * parser. The renderer receives it divided by GUIDE_AND_SPLINT_VOXEL_RESOLUTION, so 300 mm at
     * 0.15 mm per voxel becomes 2000 voxels.
     */
    float removal_depth = 300.0f;
	/**
	 * Multiplied by gen_scale to give the voxel radius crad, which is then clamped to the range 3
	 * to 100.
	 */
	// in mm
    /**
     * Overwritten on every calcGuide run: with pixelsize 0.2, gap_width becomes 0.13/0.2 = 0.65
     * and full_width becomes 2.0/0.2 + 0.65 = 10.65 voxels.
     */
    // in pixels;
    /**
     * Scaled by gen_scale, this sets the size limit for keeping smaller components in
     * keepMaxConnected: with 16 and gen_scale 1 the limit is 16*5000 = 80000 voxels.
     */
    float full_width = 16.0f;
	/**
	 * Multiplied by gen_scale to give the gap radius, which is clamped to the range 0 to crad-1.
	 */
	// in mm
    // in pixels;
    /**
     * Scaled by gen_scale, this gives the gap radius in voxels in drawGuideGap2; a scaled value
     * below 1 becomes a partial removal weight instead.
     */
    float gap_width = 2.0f;
    float holder_wall_thickness = 2.0f;

    /**
     * Upper bound on implant slots; each collar_* array below has one entry per slot, so indices
     * run 0 to 31.
     */
    final int max_implants = 32;
    /**
     * Sleeve holder dimensions with 32 slots each. Slot 0 seeds the holder text fields when the
     * dialog is built. The displayed height and distance are the base value minus the matching
     * _extra entry.
     */
    /**
     * Per-implant sleeve arrays indexed by slot; updateSleeves reads slot imp for the imp-th
     * implant that is not a generic crown, so slot order follows the iteration order of the
     * visible implant map.
     */
  /**
   * All six collar arrays are indexed by a counter that `writeGuideTxtFile` advances once per
   * written non-crown implant, in the iteration order of the visible-implant map; each array holds
   * 32 entries.
   */
  // Inner collar diameter, max. 32 implants
	/**
	 * These arrays are indexed by the implant slot imp, which follows the iteration order of the
	 * visible-implant map with generic crowns skipped; at most 32 slots exist.
	 */
    float[] collar_diam_inner = new float[max_implants];
  // Outer collar diameter
    float[] collar_diam_outer = new float[max_implants];

    float[] collar_wall_thickness = new float[max_implants];
	/**
	 * Inside drawImplantCollars a local named flange_height hides this array; the local holds the
	 * sleeve attribute value instead.
	 */
    float[] flange_height = new float[max_implants];
    float[] flange_diam = new float[max_implants];
  // Collar height
    float[] collar_height = new float[max_implants];
	/**
	 * The extra arrays hold amounts hidden from the user: the fields show height minus
	 * height_extra and offset minus offset_extra.
	 */
  // Amount to reduce from collar height
    float[] collar_height_extra = new float[max_implants];
	/**
	 * Indexed by implant position in the selection list (0..31), and holds the sleeve implant
	 * offset plus collar_offset_extra for that index.
	 */
  // Collar offset from implant
	/**
	 * Copied per slot into collar_offsets_to_use and converted to voxels to shift the sweep start
	 * along the axis from the occlusal point.
	 */
    float[] collar_offset = new float[max_implants];
    
	/**
	 * Keyed by implant key, and holds the last sleeve offset seen. Only keys already present here
	 * get updated in modelChangePerformed.
	 */
	/**
	 * Filled only the first time a key is seen with a sleeve, with the sleeve's raw implant
	 * offset.
	 */
    /**
     * Keyed by implant key; parseTextFields records each sleeve's implant offset here when asked
     * to keep the last known value.
     */
    HashMap<Integer, Double> last_known_offsets = new HashMap<>();
	 /**
	  * Cache keyed by implant key that survives refreshes; on later refreshes its values override
	  * what the sleeve reports.
	  */
    /**
     * Keyed by Integer, unlike the slot-indexed arrays, so these values stay tied to a key rather
     * than to a position.
     */
    HashMap<Integer, SleeveParams> stored_sleeve_params = new HashMap<>();
	/**
	 * Maps a list index to an implant key, and is searched by value to turn a key back into its
	 * index.
	 */
	/**
	 * Slot index to implant key, only for slots whose implant has a sleeve; replaced on every
	 * refresh.
	 */
    /**
     * Maps a slot index to an implant key so parseTextFields can find the implant model that
     * belongs to a slot.
     */
    HashMap<Integer, Integer> index_to_key = new HashMap<>();
    
  // Amount to reduce from collar offset
	/**
	 * Written only for implants with a sleeve, as catalog length minus intra-osseous length (e.g.
	 * 10 - 8.5 = 1.5), or 0 when no intra-osseous length is set; other slots keep earlier values.
	 */
    float[] collar_offset_extra = new float[max_implants];
	/**
	 * Stored in radians, because drawImplantCollars logs it through Math.toDegrees next to the
	 * computed collar angle.
	 */
    float[] collar_angle = new float[max_implants];
    float[] collar_width = new float[max_implants];
	/**
	 * Maps array index to implant key
	 */
    /**
     * Implant key per slot, passed to storeSleeveParams when more than one implant is listed.
     */
    Integer[] collar_implant_key = new Integer[max_implants];

	/**
	 * When non-null, revert copies each row back into the controller's voxel cube, so it needs at
	 * least as many rows, each at least as long, as the current data.
	 */
    /**
     * Kept apart from m_BackupCleanData; each array holds its own copy of voxel slices.
     */
    short[][] m_DataBackup;

    /**
     * Backs the entries of implant_selection. When it holds more than one entry at the end of
     * entry, the combo's second item is preselected.
     */
    LinkedList<String> implant_list = new LinkedList<String>();

    IncrementPanel diameterIncPanel;
    IncrementPanel heightIncPanel;
    IncrementPanel offsetIncPanel;
    
    /**
     * When selected, this toggle disables the increment panels for inner diameter, height and
     * distance. The wall thickness increment panel stays usable.
     */
    JToggleButton lockValues;
    
	/**
	 * This and the following backups are written back to the ray-tracing panel only when
	 * m_BackupCleanData is non-null.
	 */
	 //Backup objects
    /**
     * These backups mirror RayTracingPanel state (removal rays, scales, hits, undo points and the
     * current undo index), so it can be put back as one set.
     */
    ArrayList<Vector3f> m_BackupRemoveRays;
    ArrayList<Float> m_BackupRemoveScales;
    ArrayList<Vector3f> m_BackupRemoveHits;
    ArrayList<RayTracingPanel.UndoPoint> m_BackupUndoPoints;
    ArrayList<RayTracingPanel.TextUndoPoint> m_BackupTextUndoPoints;
    int m_BackupCurrentUndoPoint;

    short[][] m_BackupCleanData;
    boolean m_BackupHadCleanData;
    
    RayTracerData m_BackupRendRemovalData_;
    
    /**
     * Transparency mix read from the raytracing panel just before entry sets the session value of
     * 64.
     */
    int m_BackupTransparencyMix;
    /**
     * Together with m_preSelectedImplantId, lets exit switch centric view back on for the implant
     * that was current when the session started.
     */
    boolean m_centricWasOn = false;
    int m_preSelectedImplantId = 0;
    
    JProgressBar m_Progress;
    ProgressMonitor m_ProgressMonitor;

    JRadioButton maxilla;
    JRadioButton mandible;
    JRadioButton normal_quality;
    JRadioButton high_quality;
    
	/**
	 * When this is null or selected, clearCubeBoundaryAndBlurResult averages a 3x3x3 window for
	 * each sample; otherwise it copies single voxels.
	 */
    JCheckBox blurGuide;
    JCheckBox autoTrim;
    JCheckBox exportModel;
    JCheckBox optimizeModel;
    JCheckBox generateReport;
    JCheckBox exportTo3DPrint;
    JCheckBox allowUnconnected;
    JCheckBox removeArea;
    JCheckBox toothExtraction;
    JCheckBox m_useInnerSurface;
    
    JToggleButton showButton;
    JToggleButton hideButton;

    JToggleButton m_SetMaterialMode;
    JToggleButton m_SetStrutMode;
    
    JComboBox<String> m_MaterialTypeCB;
    JCheckBox m_RemoveLimitCB;
    JButton m_UndoGuide;
    JButton m_RedoGuide;
    JButton m_ResetGuide;
    JButton m_EditText;
    /**
     * Set by addText and used by its button handlers to close the text dialog; showDisclaimer
     * builds its own local dialog instead.
     */
    RxDialog text_dialog;
    
    JButton previewButton;
    JButton createButton;

	/**
	 * Slices taken across y go to the xz buffer, across x to yz, and across z to xy.
	 */
	// slice buffers
    /**
     * Read by drawGuideGap for the slice widths and height.
     */
    BufferedImage xz_slice;
    BufferedImage yz_slice;
    BufferedImage xy_slice;
	/**
	 * The path arrays hold one path per slice; drawShapeOntoVoxelBuffers replaces them with arrays
	 * sized from the bounds.
	 */
	// slice paths
    GeneralPath[] xz_paths;
    GeneralPath[] yz_paths;
    GeneralPath[] xy_paths;
	/**
	 * These extraction buffers and paths are only passed on when m_ExtractionInUse is true.
	 */
    BufferedImage xz_slice_extraction;
    BufferedImage yz_slice_extraction;
    BufferedImage xy_slice_extraction;
    GeneralPath[] xz_paths_extraction;
    GeneralPath[] yz_paths_extraction;
    GeneralPath[] xy_paths_extraction;

    /**
     * When set, createGuideForModel runs the extracted-area removal and passes voxelba_ext to the
     * gap drawing; otherwise the gap is drawn with null in its place.
     */
    boolean m_ExtractionInUse = false;

	/**
	 * Divisor that getStrutSize uses to turn a diameter into a pixel count.
	 */
    /**
     * Millimeters per voxel of the cube built from the dental model. It scales model coordinates
     * into voxel units for the bounding box, and a value above 0.2001 produces a coarse-volume
     * warning.
     */
	// in mm
  /**
   * Set by `setMinAndMaxBasedOnModels` and used as the voxel spacing for Marching Cubes, for
   * converting millimetres to voxels, and for scaling the object offset.
   */
  // Pixel size in mm
	/**
	 * Millimetres per voxel; every MM parameter is divided by this to get voxel counts, so it must
	 * be non-zero before any conversion runs.
	 */
    /**
     * Millimeters per voxel, read from the voxel cube; used to turn millimeter widths and
     * coordinates into voxel counts.
     */
	/**
	 * Divisor of every millimetre-to-voxel conversion and of the transformed test points, so it
	 * must be non-zero.
	 */
    /**
     * Set by GuideVoxelCube to the buffer's voxel size in millimetres, 0.15 after a build;
     * m_origPixelsize keeps the source CBCT size.
     */
    float pixelsize;
    /**
     * Divisor that turns the fixed extension lengths into model coordinates; with the default 1
     * they are used unchanged.
     */
	/**
	 * The ratio m_origPixelsize/pixelsize rescales implant coordinates to the canvas, e.g.
	 * 0.3/0.15 = 2, and 2 - 0.5 = 1.5 is also added to z.
	 */
    float m_origPixelsize = 1.0f;
    /**
     * Row width of the flattened voxel slices; rasterizeShapeOntoVoxelBuffer indexes voxelb rows
     * with this field rather than with its xSize argument, so it must hold the buffer row width.
     */
/**
 * Voxel grid size; every volume here is indexed as [z][y*xsize+x].
 */
	/**
	 * Dimensions of the working voxel arrays; every voxel array here is indexed as [z][y*xsize+x].
	 */
    /**
     * Volume dimensions read by keepMaxConnected and drawGuideGap2; removeThinEdges and
     * drawGuideGapPass take their own size parameters that shadow these.
     */
    /**
     * Volume dimensions, passed unchanged to every gap-drawing pass.
     */
	/**
	 * Canvas bounds: sample points rounding outside [0,size) are skipped, and an implant is drawn
	 * only if its shifted occlusal point lies strictly inside.
	 */
	/**
	 * Volume dimensions in voxels; they bound every loop and give the row stride xsize, so they
	 * must be set before any stamping or point method runs.
	 */
    int xsize;
    int ysize;
    int zsize;
	/**
	 * Set to 1 for normal quality or when no quality button exists, and to 2 otherwise; plane
	 * positions are divided by it.
	 */
/**
 * Multiplies the hole size given to the first labeling pass, which becomes (int)(1000*gen_scale).
 */
	/**
	 * Step of the working volume when resampling into params.data, and scale of the labeling size
	 * argument; at 1.0 each working voxel maps to one data voxel.
	 */
  /**
   * Multiplies coordinates after they are converted to voxels and z is flipped in
   * `calculateExtremes`.
   */
  // Scale factor applied to generated coordinates
	// Global scale factor applied to the generated sizes. It is 1 by default.
    /**
     * Multiplies full_width and gap_width and sets the initial flood-fill stack size in
     * keepMaxConnected.
     */
	/**
	 * Applied to both the dimensions and the implant coordinates, so all sizes and positions scale
	 * together.
	 */
	// scale factor applied to all generated guide dimensions
    double gen_scale = 1.0;
	/**
	 * These record the scale, radii and voxel sizes used for the most recent buffer allocation; -1
	 * means nothing has been allocated yet.
	 */
    /**
     * The prev_* fields start at -1, a value no real scale or size takes.
     */
    double prev_gen_scale = -1.0;
    int prev_rad = -1;
    int prev_grad = -1;
    int prev_xsize = -1;
    int prev_ysize = -1;
    int prev_zsize = -1;

	/**
	 * The pool is made on first use with params.cpus threads; later calls reuse it even if
	 * params.cpus changes.
	 */
/**
 * Created on first use with params.cpus threads and kept, so later calls reuse that first pool
 * size.
 */
	/**
	 * Created lazily with one thread on the first drawn implant and reused on later calls.
	 */
    ExecutorService m_ThreadPool;

    /**
     * Progress added for each traced plane.
     */
    double pstep;
    /**
     * Running progress total, volatile because the pool thread writes it.
     */
	/**
	 * Written by every worker thread; each finished slice adds pstep to it and then reports it
	 * through setProgress.
	 */
	/**
	 * prog is volatile so a write from one thread is seen by the others; drawGuideGap receives
	 * only its current value.
	 */
    /**
     * Marked volatile so a progress value written on one thread is seen by others reading it.
     */
    /**
     * Volatile, so a value written on one thread becomes visible to other threads without locking.
     */
    volatile double prog;

    /**
     * Cleared by the area reset and before each recomputation in a non-final preview;
     * calcTransformedCoords is then called to rebuild it.
     */
    Point3f[] transformed_coords;

    /**
     * If this is null and guideParams has no voxelb data, Cancel leaves the mode without asking
     * for confirmation.
     */
	/**
	 * Copy of the model colours taken on the first drawing; each later non-fill drawing restores
	 * from it before applying the new selection.
	 */
    float[] m_ColorBackup;
    /**
     * The area reset sets this to null. A non-final preview keeps the same array reference across
     * the calcTransformedCoords call.
     */
	/**
	 * The pass selector sent with these triangles is 1 for the guide pass and 2 for the extraction
	 * pass; the full-shape pass sends null with 0.
	 */
    /**
     * One byte per vertex index; only bit 0 is read, and when it is null every scored vertex
     * counts.
     */
	/**
	 * One byte per colour triple, so per vertex: bit 1 marks selected, bit 2 marks extraction, and
	 * the two are set and cleared independently.
	 */
	/**
	 * Indexed by vertex number, not triangle number; bit 0x01 marks the entry as selected. When
	 * non-null it must hold at least as many entries as the mesh has vertices.
	 */
    byte[] m_SelectedTriangles;
    /**
     * Set to true whenever the area fill, material removal or support-bar toggle is clicked, even
     * when the toggle is turned off. Midline drawing sets it to false.
     */
    boolean m_FillMode;
    /**
     * The Create button sets this to true. While it is true, the preview action skips the
     * confirmation prompt and the removal revert, and it ends by saving settings and leaving the
     * mode.
     */
        /**
         * Selects final mode: only then is the voxel result handed to the ray-tracing panel and
         * converted into a mesh for export.
         */
    boolean m_FinalFlag = false;

    /**
     * When non-null at exit, the file's bytes are read on a helper thread and inserted into the
     * scene as an STL mesh.
     */
  /** Temporary STL file of the last saved guide */
    File m_OutputFile = null;
    
    RxTextField diam_inner;
    RxTextField wall_thickness;
    RxTextField height;
    RxTextField offset;
    RxTextField gap;

    RxTextField m_SleeveGapTF;
    RxTextField m_ThicknessTF;
    RxTextField m_StrutDiamTF;
    RxTextField m_RemoveDepthTF;

    JToggleButton m_RoundTypeTB;
    JToggleButton m_SquareTypeTB;

    JComboBox printer_selection;
    JComboBox implant_selection;
    Printer3DSettings.Printer3D m_printers[] = null;
    ItemListener implant_selection_listener = null;
	/**
	 * Makes the first item event after a rebuild skip the DESELECTED handling, so no stale values
	 * are parsed.
	 */
    boolean implant_selection_just_created = true;
    /**
     * Background color saved on entry, before the dark-mode color replaces it, and written back by
     * the exit path.
     */
    Color old_rend_color;
	/**
	 * True only while the SELECTED handler writes the text fields.
	 */
    /**
     * While true, the holder text-field listener ignores changes, so the fields can be refilled
     * without reparsing parameters or rebuilding sleeves.
     */
    boolean index_selection = false;
    boolean printer_index_selection = false;
    
	/**
	 * Value that revert hands back to the ray-tracing panel's controlling flag and the cube
	 * renderer's rotation tool.
	 */
    /**
     * Holds getAllowControlling() as it was on entry, read just before controlling is switched off
     * for the session.
     */
    boolean allow_controlling_restore_value = true;
    
	/**
	 * The sentinels start inverted so that the first real coordinate replaces them; after
	 * preparation they give the mesh extent used to size every buffer.
	 */
	/**
	 * The bounds start as sentinels past any real coordinate. If nothing narrows them, maxy - miny
	 * is -2E09 and every range and step below turns negative.
	 */
	/**
	 * Working-volume origin in data coordinates, added before dividing by gen_scale in
	 * clearCubeBoundaryAndBlurResult.
	 */
  /** Bounding extremes of the models in voxel units */
    /**
     * The min bounds are subtracted from every path point in convertPathToVoxelCoordinates to
     * shift it into buffer-local coordinates.
     */
     /**
      * Minimum coordinates that, together with guideParams.off and m_XOB, m_YOB and m_ZOB, place
      * the voxel buffer when collars are drawn and when offsets are computed for the panel.
      */
	/**
	 * Bounding box of the transformed coordinates, started at huge opposite values so the first
	 * point sets every bound; they keep growing across calls unless reset.
	 */
    /**
     * The bounding box starts with a huge minimum and a hugely negative maximum, so any real
     * coordinate narrows it; GuideVoxelCube reads these fields after setMinAndMaxBasedOnModels and
     * then overwrites them in new-voxel units.
     */
    float minx = 1000000000.0f;
    float maxx = -1000000000.0f;
    float miny = 1000000000.0f;
    float maxy = -1000000000.0f;
    float minz = 1000000000.0f;
    float maxz = -1000000000.0f;

    static final int REND_THRES = 1010;

  /**
   * Chooses between the resampled guide path and the direct splint path in
   * `createGuideModelWithMarchingCubes`.
   */
    boolean m_SplintMode = false;

    /**
     * Per-vertex marks reused by each erode or expand pass; sized to the vertex count in
     * initInvert.
     */
    boolean[] m_isInvertCandidate = null;
    /**
     * Per-triangle visibility, sized to index count / 3 in initInvert; the erode and expand passes
     * edit it in place.
     */
    boolean[] m_triangleVisible = null;
	/**
	 * Gates the invertRestoreOriginal and invertUpdate3DModel calls in revert.
	 */
    /**
     * Set once a model has been captured; later initInvert calls skip the search and reuse the
     * saved vertices and indices.
     */
    boolean m_origSaved = false;
    boolean m_modelStatsCalculated = false;
    /**
     * Pass count for the invert smoothing, set once to average edge length × 50, so an average
     * edge of 0.4 gives 20 erode passes.
     */
    float m_numberOfTrianglesToErode = 0.0f;
    Point3f[] m_origVertices = null;
    int[] m_origIndices = null;
    float[] m_origNormals = null;
    Point3f[] m_invertVertices = null;
    int[] m_invertIndices = null;
    ControlledOverlay3D m_invertOverlay = null;
    SurfaceOverlayModel m_invertSurfaceModel = null;
    CSurfaceOverlay m_invertCSurfaceOverlay = null;

	/**
	 * Per-implant collar settings keyed like last_known_offsets; modelChangePerformed rewrites
	 * collar_offset when the sleeve offset moves.
	 */
    /**
     * One sleeve's collar values, matching the slot arrays above by name; stored_sleeve_params
     * holds these objects by key.
     */
    class SleeveParams
    {
        // These values correspond to a single sleeve.
        public float collar_diam_inner;
        public float collar_diam_outer;
        public float collar_height;
        public float collar_height_extra;
        public float collar_offset;
        public float collar_offset_extra;
    }
    
    /**
     * Builds a resampled voxel buffer lazily: any getter that finds m_data null builds it in guide
     * mode, and later calls reuse it.
     */
    class GuideVoxelCube
    {
        /**
         * Null until the first build; every getter uses this null check to decide whether to
         * build.
         */
        short[][] m_data = null;
        int m_Xs = 100;
        int m_Ys = 100;
        int m_Zs = 100;
        float m_pixelSizeMM = 0.25f;

        /**
         * Builds in splint mode, so CBCT data is not backed up and the renderer is not
         * re-initialised. If the buffer already exists, only the outer pixelsize is refreshed.
         */
        public void initVoxelBufferForModels(ControlledOverlay3D model1, ControlledOverlay3D model2, float marginMM)
        {
            if(m_data == null)
            {
                initFromHostData(model1, model2, marginMM, true);
            }
            pixelsize = m_pixelSizeMM;
        }

        /**
         * Source sizes and pixel size come from voxel cube 0. The box is found in source voxels
         * and converted to 0.15 mm voxels, then padded by 5 mm per side. An empty short buffer of
         * the padded size becomes m_data.
         */
        private void initFromHostData(ControlledOverlay3D model1, ControlledOverlay3D model2, float marginMM, boolean splintMode)
        {
            int xs = m_ImageController.getVoxelCube(0).getSizeX();
            int ys = m_ImageController.getVoxelCube(0).getSizeY();
            int zs = m_ImageController.getVoxelCube(0).getSizeZ();
            short[][] data = m_ImageController.getVoxelCube(0).getData();
            m_pixelSizeMM = (float)m_ImageController.getVoxelCube(0).getPixelSizeMM();

            // With an earlier raw image kept, its dimensions replace the current cube's, and
            // m_origPixelsize keeps the value from the earlier build.
            if(m_OldRaw != null)
            {
                xs = m_OldRaw.getWidth();
                ys = m_OldRaw.getHeight();
                zs = m_OldRaw.getNumFrames();
            }
            else
            {
                m_origPixelsize = m_pixelSizeMM;
            }

            // Example: 0.3 mm source voxels give 0.3 / 0.15 - 1 = 1.0.
            guideParams.zShift = m_origPixelsize / GUIDE_AND_SPLINT_VOXEL_RESOLUTION - 1.0f;

            if(!splintMode)
            {
                backupCBCTData();
            }

            // Must run before the conversions below, which read the min and max fields it is
            // handed.
            setMinAndMaxBasedOnModels(model1, model2, m_pixelSizeMM, zs);

            float marginInMM = 5.0f;

            // Only guide mode widens the box for implants; splint mode uses the models' box alone.
            if(!splintMode)
            {
                Point3f pMin = new Point3f(minx, miny, minz);
                Point3f pMax = new Point3f(maxx, maxy, maxz);
                extendBoundaryWithImplants(pMin, pMax);
                minx = pMin.x;
                miny = pMin.y;
                minz = pMin.z;
                maxx = pMax.x;
                maxy = pMax.y;
                maxz = pMax.z;
                m_SplintMode = false;
            }
            else
            {
                m_SplintMode = true;
            }

            float newPixelSizeMM = GUIDE_AND_SPLINT_VOXEL_RESOLUTION;
            // Uses source voxels, before the rescale. The lower gap minz is set against the upper
            // gap zs + 1 - maxz. Example: minz 20, maxz 180, zs 200 at 0.3 mm gives (20 - 21) * 2
            // = -2.
            guideParams.dataZoffset = (minz - (zs + 1 - maxz)) * m_pixelSizeMM / newPixelSizeMM;

            // The min and max fields now hold 0.15 mm voxel units, so a second build would read
            // values already scaled.
            minx = minx * m_pixelSizeMM / newPixelSizeMM;
            miny = miny * m_pixelSizeMM / newPixelSizeMM;
            minz = minz * m_pixelSizeMM / newPixelSizeMM;
            maxx = maxx * m_pixelSizeMM / newPixelSizeMM;
            maxy = maxy * m_pixelSizeMM / newPixelSizeMM;
            maxz = maxz * m_pixelSizeMM / newPixelSizeMM;

            // A 5 mm margin is 5 / 0.15 ≈ 33.3 voxels per side. Example: minx 100 and maxx 150 at
            // 0.3 mm become 200 and 300, padded to 166.7 and 333.3.
            float dataMinX = minx - marginInMM/newPixelSizeMM;
            float dataMinY = miny - marginInMM/newPixelSizeMM;
            float dataMinZ = minz - marginInMM/newPixelSizeMM;
            float dataMaxX = maxx + marginInMM/newPixelSizeMM;
            float dataMaxY = maxy + marginInMM/newPixelSizeMM;
            float dataMaxZ = maxz + marginInMM/newPixelSizeMM;

            // Negating the padded minimum makes a point at dataMinX land on index 0.
            m_XOB = -dataMinX;
            m_YOB = -dataMinY;
            m_ZOB = -dataMinZ;

            guideParams.dataMinX = dataMinX;
            guideParams.dataMinY = dataMinY;
            guideParams.dataMinZ = dataMinZ;

            // Truncation drops the fraction: 333.3 - 166.7 = 166.7 becomes 166 columns.
            guideParams.dataXs = (int)(dataMaxX - dataMinX);
            guideParams.dataYs = (int)(dataMaxY - dataMinY);
            guideParams.dataZs = (int)(dataMaxZ - dataMinZ);

            RxLogWriter.LOG.debug("MINIMAL BOUNDING BOX:X:" + minx + "-" + maxx + " Y:" + miny + "-" + maxy + " Z:" + minz + "-" + maxz);

            // Full-volume sizes rounded to the nearest voxel, e.g. 400 * 0.3 / 0.15 + 0.5 gives
            // 800. getSizeX/Y/Z later return these, not the box sizes in guideParams.
            xs = (int)(xs * m_pixelSizeMM / newPixelSizeMM + 0.5f);
            ys = (int)(ys * m_pixelSizeMM / newPixelSizeMM + 0.5f);
            zs = (int)(zs * m_pixelSizeMM / newPixelSizeMM + 0.5f);
            m_pixelSizeMM = newPixelSizeMM;
            pixelsize = m_pixelSizeMM;

            // Indexed [z][y * dataXs + x]: one flat slice per z with rows of dataXs voxels.
            short[][] newdata = new short[guideParams.dataZs][guideParams.dataYs * guideParams.dataXs];

            // Guide mode only: image 0's raw image becomes the empty buffer and the ray tracer is
            // initialised on it. Its clean-data state is cleared first so nothing from the old
            // volume carries over.
            if(!splintMode)
            {
                RawImage temp = new RawImage(guideParams.dataXs,guideParams.dataYs,guideParams.dataZs, newdata,null);
                getVoxelCube().getCImage().setRawImage(temp);
                
                m_RendererPanel.m_RayTracingPanel.m_CleanData = null;
                m_RendererPanel.m_RayTracingPanel.m_HadCleanData = false;
                m_RendererPanel.m_RayTracingPanel.init(m_ImageController.getImageID(0),newdata,
                                    guideParams.dataXs,guideParams.dataYs,guideParams.dataZs,
                                    guideParams.dataXs*m_pixelSizeMM, guideParams.dataYs*m_pixelSizeMM, guideParams.dataZs*m_pixelSizeMM,
                                    m_RendererPanel.m_RayTracingPanel.m_CurrentPseudoPoints,
                                    m_RendererPanel.m_RayTracingPanel.m_CurrentPseudoColors,true,false);
                // The offset is passed in millimetres (voxels * 0.15), and its z part adds
                // dataZoffset so the buffer sits at the right height.
                m_RendererPanel.getCubeRenderer().setGuideOffset(m_XOB*m_pixelSizeMM,m_YOB*m_pixelSizeMM,(m_ZOB+guideParams.dataZoffset)*m_pixelSizeMM);
            }

            // m_data is assigned only here, after all sizes are known, so the null checks in the
            // getters stay true until the build is done.
            data = newdata;
            m_data = data; 
            m_Xs = xs;
            m_Ys = ys;
            m_Zs = zs;

            // Cleared on every build, so nothing derived from an earlier buffer stays in
            // guideParams.
            guideParams.voxelb = null;
        }

        /**
         * Guide-mode build with no models; the getters use this fallback.
         */
        private void initFromHostData()
        {
            initFromHostData(null, null, 0.0f, false);
        }

        /**
         * The first call here or in any size getter builds the buffer, which in guide mode also
         * replaces image 0's raw data and re-initialises the ray tracer.
         */
        public short[][] getData()
        {
            if(m_data == null)
            {
                initFromHostData();
            }
            return m_data;               
        }

        public float getPixelSizeMM()
        {
            if(m_data == null)
            {
                initFromHostData();
            }
            return m_pixelSizeMM;            
        }

        /**
         * Returns the rescaled full-volume width, not the box width guideParams.dataXs, which
         * sizes the rows of the buffer.
         */
        public int getSizeX()
        {
            if(m_data == null)
            {
                initFromHostData();
            }
            return m_Xs;
        }
        public int getSizeY()
        {
            if(m_data == null)
            {
                initFromHostData();
            }
            return m_Ys;
        }
        public int getSizeZ()
        {
            if(m_data == null)
            {
                initFromHostData();
            }
            return m_Zs;
        }
        
        /**
         * Always goes to voxel cube 0 and never triggers a build.
         */
        public CImage getCImage()
        {
            return m_ImageController.getVoxelCube(0).getCImage();
        } 
    }

    /**
     * A single instance kept for the life of the outer object, so a built buffer is reused until
     * m_data is reset.
     */
    GuideVoxelCube m_guideVoxelCube = new GuideVoxelCube();

    IBaseProxy m_baseProxy;
    private CUser m_currentUser;

	class OptionsDialog extends RxDialog {
		public OptionsDialog(Window frameOwner, String title, boolean modal,
				boolean largetitle, boolean isBlack) {
			super(frameOwner, title, modal, largetitle, isBlack);
		}

		@Override
		protected void onOK() {
			// OK also runs revert, then leaves arch mode with the second flag false where cancel
			// passes true.
			revert();
			m_UI.archMode(false, false);
			RxLogWriter.LOG.debug("OK:");
		}

		@Override
		public void onCancel() {
			// A guide counts as absent when guideParams has no voxelb volume.
			boolean noguide = guideParams == null;
			if( guideParams!=null && guideParams.voxelb==null )
				noguide = true;
			// With no colour backup and no guide volume there is nothing to discard, so the dialog
			// closes without asking.
			if (m_ColorBackup == null && noguide) {
				revert();
				super.onCancel();
				m_UI.archMode(false, true);
				return;
			}
			int v = JOptionPane.showConfirmDialog(m_UI,
					ResImg3D.MSG_CANCEL_GUIDE_DESIGN,
					ResImg3D.L_CANCEL_GUIDE_DESIGN, JOptionPane.YES_NO_OPTION);
			// On any answer other than YES the dialog stays open and nothing is reverted.
			if (v == JOptionPane.YES_OPTION) {
				revert();
				super.onCancel();
				m_UI.archMode(false, true);
			}
		}

		public void revert() {
			m_RendererPanel.getRayTracingPanel().setAllowControlling(
					allow_controlling_restore_value);
			m_RendererPanel.getCubeRenderer().enableRotationTool(
					allow_controlling_restore_value);

			if (m_origSaved) {
				invertRestoreOriginal();
				invertUpdate3DModel();
			}

			if (m_DataBackup != null) {
				GuideVoxelCube cube = getVoxelCube();
				// Reinstates the stored raw image and re-initialises the panel, with extents in mm
				// as voxel count times pixel size, e.g. 400 px at 0.2 mm gives 80 mm.
				if (m_OldRaw != null) {
					cube.getCImage().setRawImage(m_OldRaw);
					m_RendererPanel.m_RayTracingPanel
							.init(m_ImageController.getImageID(0), m_OldRaw
									.getData16(), m_OldRaw.getWidth(),
									m_OldRaw.getHeight(), m_OldRaw
											.getNumFrames(), m_OldRaw
											.getWidth()
											* m_ImageController
													.getPixelSizeMM(),
									m_OldRaw.getHeight()
											* m_ImageController
													.getPixelSizeMM(),
									m_OldRaw.getNumFrames()
											* m_ImageController
													.getPixelSizeMM(),
									m_RendererPanel.m_RayTracingPanel.m_CurrentPseudoPoints,
									m_RendererPanel.m_RayTracingPanel.m_CurrentPseudoColors,
									true, true);
				}
				// Copies into the existing arrays rather than replacing them, so everything
				// already holding this data sees the restored values.
				short[][] data = m_ImageController.getVoxelCube(0).getData();
				for (int i = 0; i < data.length; i++) {
					System.arraycopy(m_DataBackup[i], 0, data[i], 0,
							data[i].length);
				}

				m_RendererPanel.getCubeRenderer().setGuideOffset(0.0, 0.0, 0.0);

				m_RendererPanel.m_RayTracingPanel
						.setTransparencyMix(m_BackupTransparencyMix, true);
				// The clean-data backup, when present, overwrites the copy just made from
				// m_DataBackup, and the panel's removal and undo fields are set back to the
				// backed-up objects.
				if (m_BackupCleanData != null) {
					for (int i = 0; i < data.length; i++) {
						System.arraycopy(m_BackupCleanData[i], 0, data[i], 0,
								data[i].length);
					}
					m_RendererPanel.m_RayTracingPanel
							.setCleanedData(m_BackupCleanData);
					m_RendererPanel.m_RayTracingPanel.m_RemoveRays = m_BackupRemoveRays;
					m_RendererPanel.m_RayTracingPanel.m_RemoveScales = m_BackupRemoveScales;
					m_RendererPanel.m_RayTracingPanel.m_RemoveHits = m_BackupRemoveHits;
					m_RendererPanel.m_RayTracingPanel.m_UndoPoints = m_BackupUndoPoints;
					m_RendererPanel.m_RayTracingPanel.m_CurrentUndoPoint = m_BackupCurrentUndoPoint;
					m_RendererPanel.m_RayTracingPanel.m_CleanData = m_BackupCleanData;
					m_RendererPanel.m_RayTracingPanel.m_HadCleanData = m_BackupHadCleanData;
					m_RendererPanel.m_RayTracingPanel.rendRemovalData_ = m_BackupRendRemovalData_;
				}
			}
		}

		@Override
		protected int getHelpCode() {
			return -1;
		}
	}
	/**
	 * Returns this instance so callers can register it as the key handler.
	 */
	public EventHandler<KeyEvent> getKeyEventHandler() {
		return this;
	}
	@Override
	public void handle(KeyEvent ke) {
		// Character 26 is the control code that Ctrl+Z produces, so it is checked as well as a
		// plain "z" with Meta held. The code expects getCharacter to hold at least one character.
		boolean isCtrlz = false;
		if (ke.isControlDown() && ke.getCharacter() != null) {
			char input[] = ke.getCharacter().toCharArray();
			int inp = input[0];
			if (inp == 26)
				isCtrlz = true;
		}
		// Without Shift the combination means undo; with Shift it means redo. Both work by
		// clicking the guide buttons, so the buttons' own listeners do the work.
		if (!ke.isShiftDown()
				&& ((ke.getCharacter().equals("z") && ke.isMetaDown()) || isCtrlz)) {
			m_UndoGuide.doClick();
		}
		if (ke.isShiftDown()
				&& ((ke.getCharacter().equals("z") && ke.isMetaDown()) || isCtrlz)) {
			m_RedoGuide.doClick();
		}
		// q raises and w lowers the renderer threshold by one step.
		if (ke.getCharacter().equals("q")) {
			int t = m_RendererPanel.getThreshold();
			m_RendererPanel.setThreshold(t + 1, false);
		}
		if (ke.getCharacter().equals("w")) {
			int t = m_RendererPanel.getThreshold();
			m_RendererPanel.setThreshold(t - 1, false);
		}
	}
	/**
	 * Working buffers for guide generation. In this class only voxelb is read, as the sign that a
	 * guide volume exists.
	 */
	class GuideParams {
		ControlledOverlay3D controlledOverlay;
		int cpus;
		int xstep;
		int ystep;
		int zstep;
		int[][] voxelii;
		int[][] voxelcc;
		short[][] voxelba;
		short[][] voxelba_ext;
		short[][] voxelbaf;
		short[][] data;
		float dataMinX;
		float dataMinY;
		float dataMinZ;
		int dataXs;
		int dataYs;
		int dataZs;
		float dataZoffset;
		float zShift = 0.0f;
		short[][] voxelSplintMask;
		Vector4f[][] vec_vol;
		byte[] silhouette;
		BufferedImage silhouette_i;
		int xs;
		int ys;
		int zs;
		Transform3D tf;
		int crad;
		int rad;
		int rad2;
		int cgrad;
		double dgrad;
		int gap_rad;
		int gap_rad2;
		int off;
		double draw_gen_scale;
		double draw_gen_scale2;
		int bi_xs;
		int bi_ys;
		int bi_zs;
		int bi_xs2;
		int bi_ys2;
		int bi_zs2;
		short[][] voxelb;
		RxVector3 uwy;
		RxVector3 uhy;
		RxVector3 udy;
		RxVector3 uwx;
		RxVector3 uhx;
		RxVector3 udx;
		RxVector3 uwz;
		RxVector3 uhz;
		RxVector3 udz;
		double unit_x;
		double unit_y;
		double unit_z;
		int trace_x;
		int trace_y;
		Point3i[][] hit_points;
		Point3i[][] hit_pointsF;
		Point3d[][] hit_pointsD;
		boolean[][] hit_pointsD_onExtractionArea;
		Vector3d[][] hit_normals;
		byte[][] dont_go_here;
		Point3f[] vertices;
		int[] indices;
		JProgressBar progressBar;
		ProgressMonitor progressMonitor;
	}
	public GuideCreation(AbstractUI ui,
			ImageController controller,
			ActionController actionController,
			RendererPanelRT renderer,
			CUser currentUser,
			IBaseProxy baseProxy) {
		this.m_UI = ui;
		this.m_ImageController = controller;
		this.m_ActionController = actionController;
		this.m_RendererPanel = renderer;
		this.m_currentUser = currentUser;
		this.m_baseProxy = baseProxy;
		this.m_App = m_ImageController.getModule().m_App;
	}
	/**
	 * Only the controller is set; the UI, renderer and proxies stay null.
	 */
	public GuideCreation(ImageController controller) {
		m_ImageController = controller;
	}
	/////////////////////// JUST SOME HELPER METHODS

	private GuideVoxelCube getVoxelCube() {
		return m_guideVoxelCube;
	}
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		if(event.getID() == 37 ) {
			// List changed e.g. implant added /removed
			refreshImplantsUIAndArrays(true);
		} 
		else if ( event.getID() == 1) {
			// trace updates
			int selected=-1;
			if( this.implant_selection!=null ) {
				selected = this.implant_selection.getSelectedIndex();
			}
			// Entry 0 of the combo box is not an implant, so list entry n maps to array index n-1;
			// for example, selection 3 gives index 2.
			if(selected>0) {
				selected--;
				HashMap<Integer,ImplantModel> implants = getVisibleImplants(true);
				for(Integer key : implants.keySet()) {
					// Skips implants that have no list index; otherwise the inner loop finds the
					// index by linear search over index_to_key.
					if(!index_to_key.containsValue(key))
						continue;
					// find the key to locate the index!
					for(Integer index : index_to_key.keySet()) {
						if( !index_to_key.get(index).equals(key))
							continue;
						// we have our index now.
						if( !last_known_offsets.containsKey(key))
							break;
						ImplantModel overlay = implants.get(key);
						CSleeve sleevi = null;
                        if(sleeveExistsForImplantModel(overlay)) {
                            sleevi = overlay.getSleeveModel().getSleeve();
                        }
						// Acts only when the sleeve offset differs from the recorded one by more
						// than 0.0001.
						if( sleevi != null && Math.abs(sleevi.getImplantOffset()-last_known_offsets.get(key))>0.0001 )
						{
							// special case: if sleeve-params available, store it there too!
							if( stored_sleeve_params.get(key)!=null) {
								SleeveParams sp = stored_sleeve_params.get(key);
								// Offset shifted by catalog length minus intra-osseous length when
								// the latter is positive, e.g. 10 − 8 = 2 with sleeve offset 1.5
								// gives 3.5.
								double intra_ld = 0.0f;
								if( overlay.getImplant().getIntraOsseousLength()>0 )
									intra_ld = overlay.getImplant().getCatalogLength() - overlay.getImplant().getIntraOsseousLength();
								sp.collar_offset = (float) ( sleevi.getImplantOffset() + intra_ld );
							}
							last_known_offsets.put(key,sleevi.getImplantOffset());
							// Stores offset plus extra; the text field for the selected implant
							// shows the value without the extra, e.g. 1.5 + 0.5 stored and 1.5
							// displayed.
							collar_offset[index] = (float)sleevi.getImplantOffset() + collar_offset_extra[index];
							if(index == selected)
								offset.setText(Float.toString(collar_offset[index]-collar_offset_extra[index]));
						}
						break;
					}
				}
			}
		}
	}
    private boolean sleeveExistsForImplantModel(ImplantModel implantModel) {
        // A sleeve is read only when one is active and its model object is present.
        return implantModel.hasActiveSleeve() &&
               implantModel.getSleeveModel() != null;
    }

	double error=0;
	public void refreshImplantsUIAndArrays(boolean selectFirst){
		// Nothing to refresh until the combo box has been created.
		if(implant_selection==null)return;
		index_to_key=new HashMap<Integer, Integer>();
		
		HashMap<Integer, ImplantModel> implants = getVisibleImplants(true);
		Vector<Integer> toRemove = new Vector<Integer>();
		// Keys are gathered first and removed afterwards, because removing while iterating keySet
		// would throw ConcurrentModificationException.
		for (Integer key : stored_sleeve_params.keySet()) {
			if (!implants.containsKey(key)) {
				toRemove.add(key);
			}
		}
		for (Integer key : toRemove) {
			stored_sleeve_params.remove(key);
		}
		// Defaults for every slot: inner 4, outer 4 + 2*2 = 8 with the default wall of 2, height
		// 4, offset 4, no extras.
		for(int imp=0; imp<32; imp++){//set defaults
			collar_diam_inner[imp]=4;
			collar_diam_outer[imp]=collar_diam_inner[imp]+holder_wall_thickness*2;
			collar_wall_thickness[imp]=holder_wall_thickness;
			collar_height[imp]=4;
			collar_height_extra[imp]=0.0f;
			collar_offset[imp]=4;
			collar_offset_extra[imp]=0.0f;
		}
		boolean got_info = false;
		if(implants!=null && !implants.isEmpty()){
			int imp = 0;
			for (Integer key : implants.keySet()) {
				ImplantModel overlay=implants.get(key);
				// Generic crowns take no slot and get no combo entry.
				if(overlay.isGenericCrown()) continue;
				collar_implant_key[imp] = key;
				CSleeve sleevi = null;
				if (sleeveExistsForImplantModel(overlay)){
					sleevi = overlay.getSleeveModel().getSleeve();
				}
				if(sleevi!=null){
					index_to_key.put(imp, key);
					// rotation in degrees
					RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve info from implant:"+ (float)(sleevi.getRotation()/0.017453292519943295));
					//attributes
					LinkedList<SleeveAttr>ats=sleevi.getAttributes();
					int attrsc = 0;
					if(ats!=null){
						attrsc = ats.size();
						for(SleeveAttr at : ats){
							RxLogWriter.LOG.debug("GuideCreation:got sleeve attrs:"+at.getAttribType()+":"+at.getIntValue()+":"+at.getDoubleValue());
						}
					}
					// The collar's inner diameter is the sleeve's outer diameter, so a sleeve of 5
					// gives a collar of 5 and 9 with a wall of 2.
					collar_diam_inner[imp]=(float)(sleevi.getOuterDiam());
					collar_diam_outer[imp]=(float)(sleevi.getOuterDiam()) + holder_wall_thickness*2;
					collar_height[imp]=(float)(sleevi.getSleeveHeight());
					collar_height_extra[imp]=(float)(sleevi.getSleeveHeight()) - (float)(sleevi.getTotalHeight());

					//flange
					
					LinkedList<SleeveAttr> attrs = sleevi.getAttributesByType(32);
					// Only the first attribute of each type is used.
					if(attrs!=null && attrs.size()>0){
						RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve attrs for CUT2 HEIGHT from implant:"+attrs.size());
						flange_height[imp] = (float)attrs.get(0).getDoubleValue();
					}
					attrs = sleevi.getAttributesByType(31);
					if(attrs!=null && attrs.size()>0){
						RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve attrs for CUT2 WIDTH from implant:"+attrs.size());
						collar_width[imp] = (float)attrs.get(0).getDoubleValue();
					}
					attrs = sleevi.getAttributesByType(31);
					if(attrs!=null && attrs.size()>0){
						RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve attrs for CUT2 DIAM from implant:"+attrs.size());
						flange_diam[imp] = (float)attrs.get(0).getDoubleValue();
					}
					
					
					collar_offset[imp]=(float)(sleevi.getImplantOffset());
					RxLogWriter.LOG.debug("GuideCreation:updateSleeves:sleeve offset from implant:"+sleevi.getImplantOffset());
					// intra_ld is catalog length minus intra-osseous length, used only when the
					// latter is positive. For example, 10 and 8.5 give 1.5, added to the offset
					// and also kept as the extra, so the field still shows the sleeve's own
					// offset.
					double intra_ld=0;
					if(overlay.getImplant().getIntraOsseousLength()>0){
						intra_ld=overlay.getImplant().getCatalogLength()-overlay.getImplant().getIntraOsseousLength();
					}
					collar_offset_extra[imp]=(float)(+intra_ld);
					
					collar_offset[imp]+=(float)(+intra_ld);
					RxLogWriter.LOG.debug("GuideCreation:updateSleeves:intra osseus length difference from catalog length:"+intra_ld);


					// This cut width replaces any collar_width read from the attributes above.
					collar_width[imp]=(float)(sleevi.getCutWidth());
					collar_angle[imp]=(float)(sleevi.getRotation());
					collar_wall_thickness[imp]=2;
					
					got_info=true;
				}
				
				// Cached values win even when a sleeve was read, but got_info stays true, so the
				// fields are still locked.
				if (stored_sleeve_params.get(key)!=null) {//if there exists sleeve params set them
					SleeveParams sp = stored_sleeve_params.get(key);
					collar_diam_inner[imp]=sp.collar_diam_inner;
					collar_diam_outer[imp]=sp.collar_diam_outer;
					collar_height[imp]=sp.collar_height;
					collar_height_extra[imp]=sp.collar_height_extra;
					collar_offset[imp]=sp.collar_offset;
					collar_offset_extra[imp]=sp.collar_offset_extra;
				} else {
					// The first time a key is seen, this slot's values are cached and its offset
					// is written back to the sleeve.
					storeSleeveParams(key, imp);
					if(sleevi!=null)last_known_offsets.put(key,sleevi.getImplantOffset());
				}
				
				imp++;
				
			}	
		}
		// The old listener is detached before the items are rebuilt, so removeAllItems and addItem
		// do not reach it.
		if(implant_selection_listener!=null)implant_selection.removeItemListener(implant_selection_listener);
		implant_selection_just_created =true;
		implant_list.clear();;
		implant_list.add(ResImg3D.L_SLEEVE_HOLDER_PARAMS_FOR_ALL_IMPLANTS);
		if (implants != null && !implants.isEmpty()) {
			int impc=1;
			// The label is "<tooth>: <diam>x<length> <product> (n)". Catalog values are used when
			// positive, otherwise the displayed ones, and "#.##" prints 4.10 as 4.1.
			for (Integer key : implants.keySet()) {
				ImplantModel overlay=implants.get(key);
				if(overlay.isGenericCrown()) continue;
				
				double cd=0;
				if(overlay.getImplant().getImplant().getCatalogDiam()>0){
					cd=overlay.getImplant().getImplant().getCatalogDiam();
				}else{
					cd=overlay.getDisplayDiameter_mm();
				}

				double cl=0;
				if(overlay.getImplant().getImplant().getCatalogLength()>0){
					cl=overlay.getImplant().getImplant().getCatalogLength();
				}else{
					cl=overlay.getlength_mm();
				}
				String prod= ResImg.L_GENERIC_IMPLANT;
				if(overlay.getImplant().getImplant().getProductLine()!=null){
					prod = overlay.getImplant().getImplant().getProductLine()+":"+overlay.getImplant().getImplant().getModel();
				}
				String nbr="";
				String post=" ("+impc+")";
				
				if(overlay.getImplant().getImplant().getToothNumber()>0){
					ToothMask tm= new ToothMask(overlay.getImplant().getImplant().getToothNumber());
					// The tooth quadrant string uses the form chosen by a global setting.
					nbr=tm.makeQuadString(RxSettings.getGN(100, 0))+":";
				}
				
				implant_list.add(nbr+" "+(new DecimalFormat("#.##").format(cd))+"x"+(new DecimalFormat("#.##").format(cl))+" "+prod+post);
				
				impc++;
			}
		}
		
		implant_selection.removeAllItems();
		Iterator<String> iterate = implant_list.iterator();
		while(iterate.hasNext()) {
			String n = iterate.next();
			implant_selection.addItem(n);
		}
		//disable or enable text fields
		if (got_info) {
			RxLogWriter.LOG.debug("!!!!!!!!!DISABLING EDIT FIELDS!!!!");
			diameterIncPanel.setEnabled(false);
			heightIncPanel.setEnabled(false);
			offsetIncPanel.setEnabled(false);
			lockValues.setSelected(true);
		} else {
			diameterIncPanel.setEnabled(true);
			heightIncPanel.setEnabled(true);
			offsetIncPanel.setEnabled(true);
			lockValues.setSelected(false);
		}
		implant_selection_listener=new ItemListener(){
			public void itemStateChanged(ItemEvent ie){
				try{
					if(implant_selection_just_created==false){
						if (ie.getStateChange() == ItemEvent.DESELECTED) {
							// Finds the deselected label's position in implant_list (entry 0
							// included) by reference, then lets parseTextFields store the fields
							// under that position before the switch.
							String item = (String)ie.getItem();
							int ind =0;
							boolean found=false;
							for(String l:implant_list){
								if(l==item){
									found =true;
									break;
								}
								ind++;
							}
							if(found==true){
								RxLogWriter.LOG.debug("DESELECTED:"+implant_selection.getSelectedIndex()+":"+ind);
								parseTextFields(ind,false);
							}
						}
					}else{
						implant_selection_just_created=false;
					}
					if (ie.getStateChange() == ItemEvent.SELECTED) {
						RxLogWriter.LOG.debug("SELECTED:"+implant_selection.getSelectedIndex());
						index_selection=true;
						
						// Entry k shows slot k-1. Entry 0 (all implants) is clamped to show slot
						// 0; for example, entry 3 shows slot 2.
						int sl=implant_selection.getSelectedIndex()-1;
						if(sl<0)sl=0;
						
						diam_inner.setText(Float.toString(collar_diam_inner[sl]));
						// Wall thickness is shown as half the diameter difference: (9-5)/2 prints
						// as "2.00".
						float wt=(float)((collar_diam_outer[sl]-collar_diam_inner[sl])/2.0);
						wall_thickness.setText(String.format("%2.2f",wt));
						height.setText(Float.toString(collar_height[sl]-collar_height_extra[sl]));
						offset.setText(Float.toString(collar_offset[sl]-collar_offset_extra[sl]));

						index_selection=false;
					}
				}catch(Exception ex){
					RxLogWriter.LOG.error(ex);
				}
					
			}
		};
		implant_selection.addItemListener(implant_selection_listener);
		// Picking entry 1, the first implant, fires SELECTED, which fills the text fields.
		if(selectFirst){
			if(implant_list.size()>1){
				implant_selection.setSelectedIndex(1);
			}
			
		}
	}

	/**
	 * Copies slot i into the cache under the implant key, then writes its offset to the sleeve.
	 */
	private void storeSleeveParams(int key, int i) {
		SleeveParams sp = new SleeveParams();
		sp.collar_diam_inner = collar_diam_inner[i];
		sp.collar_diam_outer = collar_diam_outer[i];
		sp.collar_height = collar_height[i];
		sp.collar_height_extra = collar_height_extra[i];
		sp.collar_offset = collar_offset[i];
		sp.collar_offset_extra = collar_offset_extra[i];
		stored_sleeve_params.put(key, sp);
		storeSleeveParamsToImplant(key, sp);
	}
	/**
	 * Writes the stored sleeve offset to the sleeve of the given implant
	 * @param implantKey
	 * @param params
	 */
	private void storeSleeveParamsToImplant(int implantKey, SleeveParams params) {
		// The offset written here includes any intra-osseous difference added during refresh, not
		// only the sleeve's raw offset. Hidden implants and generic crowns are left untouched.
		HashMap<Integer, ImplantModel> implants = getVisibleImplants(true);
		if (implants.containsKey(implantKey)) {
			ImplantModel overlay=implants.get(implantKey);
			if(overlay.isGenericCrown()) return;
			
			if (sleeveExistsForImplantModel(overlay)) {
				CSleeve sleevi = overlay.getSleeveModel().getSleeve();
				sleevi.setImplantOffsetReport(params.collar_offset);
			}
		}
	}

	/**
	 * Enables or disables all guide-editing controls as one group.
	 */
	private void enableModifyTools(boolean enable){
		m_SetMaterialMode.setEnabled(enable);;
		m_SetStrutMode.setEnabled(enable);;
		m_UndoGuide.setEnabled(enable);
		m_RedoGuide.setEnabled(enable);
		m_ResetGuide.setEnabled(enable);
		m_EditText.setEnabled(enable);
		m_RemoveLimitCB.setEnabled(enable);;
		m_RemoveDepthTF.setEnabled(enable);
		m_StrutDiamTF.setEnabled(enable);

		m_RoundTypeTB.setEnabled(enable);
		m_SquareTypeTB.setEnabled(enable);
	}
	/**
	 * Parses the field, falling back to 2.0 if parsing fails, clamps it to [0.4, 10], and returns
	 * it in pixels. For example, 2.0 with a pixelsize of 0.2 gives 10.
	 */
	public double getStrutSize(){
		double size=2.0;
		try{
			size=Double.parseDouble(m_StrutDiamTF.getText());
		}catch(Exception e){};
		// strut_diameter changes only when clamping occurs, and that field, not the parsed size,
		// is what gets saved.
		if(size<0.4){
			size=0.4;
			m_StrutDiamTF.setText("0.4");
			strut_diameter=0.4f;
		}
		if(size>10){
			size=10;
			m_StrutDiamTF.setText("10");
			strut_diameter=10.0f;
		}
		
		if(m_currentUser!=null)RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(2104, strut_diameter, m_currentUser.getPersonID(),m_baseProxy);
		return size/pixelsize;
	}
	private void saveUsedParametersToSettings(){
		try{
			// Without a current user nothing is saved, and any failure while saving is ignored.
			if(m_currentUser!=null){
				int personID = m_currentUser.getPersonID();
				RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(2103, holder_wall_thickness, personID,m_baseProxy);
				RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(2104, strut_diameter, personID,m_baseProxy);
				String printer = (String)printer_selection.getSelectedItem();
				RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(2106, printer, personID,m_baseProxy);
			}
		}catch(Exception e){
		}		
	}

	public void backupCBCTData(){
		short[][] data = (m_ImageController.getVoxelCube(0)).getData();
		// Only the first call makes a backup: rows are deep-copied with arraycopy, each row sized
		// by the first row's length. Later calls do nothing until m_DataBackup is cleared.
		if(m_DataBackup==null){
			m_DataBackup=new short[data.length][data[0].length];
			for(int i=0;i<data.length;i++){
				System.arraycopy(data[i], 0, m_DataBackup[i], 0, data[i].length);
			}
			m_OldRaw=m_ImageController.getVoxelCube(0).getCImage().getRawImage();
			//backup clean data from rendererpanel
			if(m_RendererPanel.m_RayTracingPanel.hasCleanOperations()){
				data =m_RendererPanel.m_RayTracingPanel.getRayTracerData().getData();
				m_BackupRemoveRays =( m_RendererPanel.m_RayTracingPanel.m_RemoveRays);
				m_BackupRemoveScales =( m_RendererPanel.m_RayTracingPanel.m_RemoveScales) ;
				m_BackupRemoveHits =( m_RendererPanel.m_RayTracingPanel.m_RemoveHits);
				m_BackupUndoPoints =( m_RendererPanel.m_RayTracingPanel.m_UndoPoints);
				m_BackupCurrentUndoPoint=(m_RendererPanel.m_RayTracingPanel.m_CurrentUndoPoint) ;
				
				m_BackupCleanData=( m_RendererPanel.m_RayTracingPanel.m_CleanData);
				m_BackupHadCleanData=(m_RendererPanel.m_RayTracingPanel.m_HadCleanData);
				m_BackupRendRemovalData_ = m_RendererPanel.m_RayTracingPanel.rendRemovalData_;
			}
			m_RendererPanel.m_RayTracingPanel.clearDrawBuffers();
		}
	}
	private HashMap<Integer, ImplantModel> getVisibleImplants(boolean excludeHidden) {
		LinkedHashMap<Integer, ImplantModel>all=m_ImageController.getImplants();
		// A LinkedHashMap keeps the controller's order, which the slot loop and the label loop in
		// refresh rely on to stay aligned. With excludeHidden false, every implant is returned.
		LinkedHashMap<Integer, ImplantModel>pruned=new LinkedHashMap<Integer, ImplantModel>();
		for(Map.Entry<Integer, ImplantModel> entry:all.entrySet()){
			if(excludeHidden && !entry.getValue().isVisible()){
				continue;
			}
			pruned.put(entry.getKey(), entry.getValue());
		}
		return pruned;
	}

    /**
     * With m_Transform, passed to calcTransformedCoords when a non-final preview finishes.
     */
    IndexedTriangleArray m_TriangleArray;
    Transform3D m_Transform;
    /**
     * Enters guide mode when on is true and leaves it when on is false. It returns true only after
     * a successful entry. It returns false when there is no renderer panel, on every exit, and
     * when the number of visible dental models is not exactly one. isCancel matters only on exit,
     * where a cancelled exit skips the guide report. Exit releases the licensed feature at once
     * but defers all renderer restoration to the Swing thread, so callers get the return value
     * before the scene is restored.
     */
    public boolean archMode(boolean on, boolean isCancel) {
        if (m_RendererPanel == null) {
            return false;
        }
        if (on) {


            // The current allow-controlling flag is kept before the cube rotation tool and
            // controlling are both turned off for the session.
            allow_controlling_restore_value =
                    m_RendererPanel.getRayTracingPanel().getAllowControlling();

            m_RendererPanel.getCubeRenderer().enableRotationTool(false);
            m_RendererPanel.getRayTracingPanel().setAllowControlling(false);

            // This cast runs on every entry, so entry requires m_UI to be a SectionUI. If there is
            // no implant plan model, the centric flag is cleared so that exit does not try to
            // re-enable centric view.
            if ( ((SectionUI) m_UI).m_Controller.getImplantPlanModel() != null ) {
                m_centricWasOn = ((SectionUI) m_UI).m_Controller.getImplantPlanModel().centricViewModeOn();

                // When centric view was on, the current implant's id is stored for reactivation on
                // exit. If no implant is current, the flag is cleared, so exit leaves centric view
                // off instead of activating a stale id. Either way, centric view is switched off
                // here.
                if ( m_centricWasOn  ) {

                    // Disable centric view for implant plan.
                    if ( ((SectionUI) m_UI).m_Controller.getImplantPlanModel().getCurrentImplant() != null ) {
                        m_preSelectedImplantId = ((SectionUI) m_UI).m_Controller.getImplantPlanModel().getCurrentImplant().getImplantId();
                    } else {
                        m_centricWasOn = false;
                    }
                    ((SectionUI) m_UI).m_Controller.setCentricViewMode(((SectionUI) m_UI).getUIKey(), false, false);

                }

                {
                    // Every entry that has a plan model turns guide visibility off in the implant
                    // plan for the id array {0}.
                    int[] ids = {0};
                    ((SectionUI) m_UI).m_Controller.getImplantPlanModel().setImplantGuideVisibility(ids, false);
                }

            } else {
                m_centricWasOn = false;
            }
        }

        if (!on) {
            // The licensed feature is released right away, before the deferred restore below has
            // run.
            m_App.releaseLicensedFeature(159);
        }
        if (!on) {
            // The restore runs later on the Swing thread. It clears draw buffers, reverts and
            // disposes the options dialog, and resets the raytracing panel's draw mode, smoothing,
            // smoothed data, removal depth, cursor type and guide flag. Only after that are the
            // sleeves removed and the colors and render values restored. The removal depth goes
            // back to 2000 voxels, the same value entry sets.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    m_RendererPanel.m_RayTracingPanel.clearDrawBuffers();
                    if (m_OptionsDialog != null) {
                        // The null check covers sessions where entry returned before the dialog
                        // was created. Revert runs before dispose so the dialog's changes are
                        // undone while it still exists.
                        m_OptionsDialog.revert();
                        m_OptionsDialog.dispose();
                    }
                    // Puts back the background color saved in old_rend_color before draw mode is
                    // switched off.
                    m_RendererPanel.m_RayTracingPanel.m_BGColor = old_rend_color;
                    m_RendererPanel.m_RayTracingPanel.setDrawMode(false, false, false, false, false, false,  GuideCreation.this, false);
                    m_RendererPanel.m_RayTracingPanel.setSmoothing(false, false);
                    m_RendererPanel.m_RayTracingPanel.getRayTracerData().clearSmoothedData();
                    m_RendererPanel.m_RayTracingPanel.setRemovalDepth(2000.0f);
                    m_RendererPanel.m_RayTracingPanel.setDrawCursorType(0);
                    m_RendererPanel.m_RayTracingPanel.m_CalledFromGuide = false;
                    m_RendererPanel.getCubeRenderer().removeSleeves();
                    setOriginalColors();

                    m_RendererPanel.showAnnotationOverlay(true);

                    // The crop and the saved render values for panel 0 are restored before
                    // updateRendSliderValues and updateRendValues run. This order makes the
                    // sliders show the restored values instead of the guide preview preset.
                    m_RendererPanel.resetCropRawImage();
                    m_ImageController.restoreSavedRendValuesForPanel(0,m_RendererPanel);


                    m_UI.updateRendSliderValues();
                    m_UI.updateRendValues();

                    m_RendererPanel.updateViewOperations();
                    m_RendererPanel.updateJava3D();

                    // Centric view is re-enabled only if it was on at entry and an implant was
                    // current then. In that case the saved implant is activated and the
                    // orientation is realigned to its overlay model.
                    if ( m_centricWasOn  ) {
                        ((SectionUI) m_UI).m_Controller.setCentricViewMode((((SectionUI) m_UI).getUIKey()), true, false);
                        ((SectionUI) m_UI).m_Controller.activateImplant(m_preSelectedImplantId);
                        ((SectionUI) m_UI).m_Controller.setOrientationAccordingToCurrentOverlayModel(((SectionUI) m_UI).getUIKey(), true);
                    }

                    // enableRestoreR(true) undoes the enableRestoreR(false) from entry, and then
                    // the panels are restored.
                    m_UI.enableRestoreR(true);
                    m_UI.restorePanels();

                    // Insert the exported guide model into the scene.
                    if (m_OutputFile != null) {
                        // The mesh is read and inserted on a separate thread, but the Swing thread
                        // waits for it with join for up to 30000 ms. If loading takes longer, the
                        // restore continues and the insertion completes on its own. Read or insert
                        // failures are only logged. The mesh color is RGB 20,160,250.
                        try {
                            Thread insertStlThread = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        insertSTL(FileTools.readAsBytes(m_OutputFile), new Color(20,160,250).getRGB(), 10.0, 10.0);
                                        m_RendererPanel.updateJava3D();
                                    } catch (Exception ex) {
                                        RxLogWriter.LOG.error(ex);
                                    }
                                }
                            });
                            insertStlThread.start();
                            insertStlThread.join(30000l);
                        } catch (InterruptedException ex) {
                            RxLogWriter.LOG.catching(ex);
                        }
                    }
                    // The report button is pressed only on an exit that is not a cancel, when
                    // generateReport is checked and m_UI is a SectionUI. A cancelled exit skips
                    // the report even if the box is checked.
                    if (!isCancel) {
                        if ((generateReport.isSelected()) && (m_UI instanceof SectionUI)) {
                            ((SectionUI)m_UI).pressGuideReportButton();
                        }
                    }
                }
            });
            // Exit always returns false, before the deferred restore has run.
            return false;
        }

        // Render values for panel 0 are saved before any checks, so that exit can bring them back
        // with restoreSavedRendValuesForPanel.
        m_ImageController.saveCurrentRendValues(0);

        // Counts visible dental models. Exactly one is required, because the voxel cube and the
        // bounding box are both built from the first visible dental model found. For example, a
        // scan plus a second visible scan gives a count of 2, which produces the second error
        // dialog and no session.
        int shapes = 0;
        for (ControlledOverlay3D c : m_RendererPanel.getCubeRenderer().getControlledShapes()) {
            if (c instanceof ControlledOverlay3D) {
                if ((c.isDentalModel()) && (c.isVisible()))
                {
                    shapes++;
                    RxLogWriter.LOG.debug("GuideCreation:"+c.getName()+":"+shapes);
                }
            }
        }

        if (shapes < 1) {
            javax
                .swing.JOptionPane
                .showMessageDialog(m_App
                        .getMainFrame(),
                        ResImg3D.MSG_GUIDE_ONE_SCAN_NEEDED,
                        ResImg3D.ERR_GUIDE_ONE_SCAN_NEEDED,
                        javax
                                    .swing.JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (shapes > 1) {
            javax
                    .swing.JOptionPane
                    .showMessageDialog(m_App
                                    .getMainFrame(),
                            ResImg3D.MSG_GUIDE_MORE_THAN_ONE_SCAN,
                            ResImg3D.ERR_GUIDE_MORE_THAN_ONE_SCAN,
                            javax
                                    .swing.JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // A new options dialog is built on every entry, and exit disposes it. Entry fills m_Layout
        // step by step below, and the dialog is positioned at the end.
        m_OptionsDialog = new OptionsDialog(
                m_App.getMainFrame(), ResImg3D.L_CREATE_GUIDE + " ", false,
                false, true);
        m_OptionsDialog.setResizable(false);

        m_Layout = new JPanel();
        m_Layout.setOpaque(false);
        m_Layout.setLayout(new BoxLayout(m_Layout, BoxLayout.Y_AXIS));
        m_Layout.setBackground(LAFConstants.grey7);

        Border inner = new RoundedBorder(10,1.5f,LAFConstants.TOOLBAR_BORDER_DARK);
        Border outer  = BorderFactory.createEmptyBorder(0, 3, 0, 2);
        m_Layout.setBorder(BorderFactory.createCompoundBorder(outer,inner));

        final JPanel drawingPanel = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        drawingPanel.setOpaque(false);
        // Fill draw mode button.
        final JToggleButton setAreaDrawMode = new JToggleButton(ResImg3D.L_DRAW_GUIDE_AREA);
        setAreaDrawMode.setOpaque(false);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(setAreaDrawMode,false);
        drawingPanel.add(Box.createVerticalStrut(8));
        final JPanel drawingPanelInner = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        drawingPanelInner.setOpaque(false);
        final JPanel drawingPanelInnerX = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        drawingPanelInnerX.setOpaque(false);
        drawingPanelInner.add(drawingPanelInnerX);
        drawingPanelInnerX.add(setAreaDrawMode);
        belsatec.tools.UsageTrackingTools.register(setAreaDrawMode, "ResImg3D.L_DRAW_GUIDE_AREA", "GuideCreation");
        JPanel drawingPanelInnerX2 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        drawingPanelInnerX2.setOpaque(false);
        drawingPanelInner.add(Box.createVerticalStrut(8));
        drawingPanelInner.add(drawingPanelInnerX2);

        // removeArea and toothExtraction pass their selected state to the raytracing panel on
        // every change event. Because of this, the remove and extraction modes follow the
        // checkboxes even while area drawing is already active.
        removeArea = new JCheckBox(ResImg3D.L_GUIDE_REMOVE);
        removeArea.setSelected(false);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(removeArea,false);
        drawingPanelInnerX2.add(removeArea);
        toothExtraction= new JCheckBox(ResImg3D.L_GUIDE_TOOTH_EXTRACTION);
        toothExtraction.setSelected(false);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(toothExtraction,false);
        drawingPanelInnerX2.add(Box.createHorizontalStrut(8));
        drawingPanelInnerX2.add(toothExtraction);
        // A ChangeListener on a button fires on any model change, including rollover and press, so
        // the same selected state can be sent to the panel several times.
        toothExtraction.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                AbstractButton abstractButton = (AbstractButton) changeEvent.getSource();
                ButtonModel buttonModel = abstractButton.getModel();
                m_RendererPanel.m_RayTracingPanel.setDrawAreaExtractionMode(buttonModel.isSelected());
            }
        });

        // Remove mode.
        removeArea.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent changeEvent) {
                AbstractButton abstractButton = (AbstractButton) changeEvent.getSource();
                ButtonModel buttonModel = abstractButton.getModel();
                m_RendererPanel.m_RayTracingPanel.setDrawAreaRemoveMode(buttonModel.isSelected());
            }
        });
        belsatec.tools.UsageTrackingTools.register(removeArea, "ResImg3D.L_GUIDE_REMOVE", "GuideCreation");

        // Enable fill draw mode.
        setAreaDrawMode.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // Turning area drawing on or off also passes the current remove and extraction
                // checkbox states into setDrawMode, with this session as the draw listener.
                m_RendererPanel.m_RayTracingPanel.setDrawMode(setAreaDrawMode.isSelected(), true, removeArea.isSelected(), false, false,  toothExtraction.isSelected(), GuideCreation.this, true);
                m_FillMode = true;
            }
        });

        drawingPanel.add(drawingPanelInner);

        // Enable freehand draw mode for central axis.
        final JToggleButton setDrawMode = new JToggleButton("Draw Guide Midline");
        setDrawMode.setOpaque(false);
        setDrawMode.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // Midline drawing uses the same setDrawMode call with all other mode flags false
                // and this session as the listener.
                m_RendererPanel.m_RayTracingPanel.setDrawMode(setDrawMode.isSelected(), false, false, false,false,  false,  GuideCreation.this, true);
                m_FillMode = false;
            }
        });
        belsatec.tools.UsageTrackingTools.register(setDrawMode, "Draw Guide Midline", "GuideCreation");
        belsatec.uikit.PanelFactory.createRoundShadedBorder(setDrawMode,false);

        final javax.swing.JButton resetDrawMode = new JButton(ResImg3D.L_RESET_GUIDE_AREA);
        resetDrawMode.setOpaque(false);
        // Reset turns off both draw toggles and drawing itself, discards the selected triangles
        // and the extraction flag, and recomputes the insertion with calcInsertion(false). It then
        // updates the scene and disables the modify tools until the next preview.
        // transformed_coords is cleared last, so the next recomputation starts from nothing.
        resetDrawMode.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                setDrawMode.setSelected(false);
                setAreaDrawMode.setSelected(false);
                m_RendererPanel.m_RayTracingPanel
                    .setDrawMode(
                            setDrawMode
                            .isSelected(),
                            false, false, false, false, false, GuideCreation.this, true);
                m_SelectedTriangles = null;
                m_ExtractionInUse = false;
                calcInsertion(false);
                m_RendererPanel.updateJava3D();
                enableModifyTools(false);
                transformed_coords = null;
            }
        });
        belsatec.tools.UsageTrackingTools.register(resetDrawMode, "ResImg3D.L_RESET_GUIDE_AREA", "GuideCreation");
        belsatec.uikit.PanelFactory.createRoundShadedBorder(resetDrawMode,false);
        drawingPanelInnerX.add(Box.createHorizontalStrut(8));
        drawingPanelInnerX.add(resetDrawMode);
        final JPanel insertionPanel = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        insertionPanel.setOpaque(false);
        final JPanel insertionPanelInner = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        insertionPanelInner.setOpaque(false);
        final javax.swing.JButton setInsertion = new JButton(ResImg3D.L_SET_INSERTION_MANUALLY);
        setInsertion.setOpaque(false);
        // Manual insertion calls calcInsertion(true) and then reads m_InsertionDirection as that
        // call leaves it. A z above zero selects Maxilla and anything else selects Mandible; for
        // example, z = -0.3 selects Mandible.
        setInsertion.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                m_OptionsDialog.setCursor(java.awt.Cursor
                    .getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                calcInsertion(true);
                m_RendererPanel.updateJava3D();
                m_OptionsDialog.setCursor(java.awt.Cursor
                    .getDefaultCursor());
                if (m_InsertionDirection.z > 0.0f) {
                    maxilla.setSelected(true);
                } else {
                    mandible.setSelected(true);
                }
            }
        });
        belsatec.tools.UsageTrackingTools.register(setInsertion, "ResImg3D.L_SET_INSERTION_MANUALLY", "GuideCreation");
        belsatec.uikit.PanelFactory.createRoundShadedBorder(setInsertion,false);
        insertionPanel.add(Box.createVerticalStrut(8));
        insertionPanel.add(insertionPanelInner);
        insertionPanelInner.add(setInsertion);
        final javax.swing.JButton autoInsetion = new JButton(ResImg3D.L_SET_INSERTION_AUTOMATICALLY);
        autoInsetion.setOpaque(false);
        // Automatic insertion first replaces the direction with getAveImplantOrientation and then
        // calls calcInsertion(false). The arch radio is chosen from the z sign the same way as in
        // the manual case.
        autoInsetion.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                m_OptionsDialog.setCursor(java.awt.Cursor
                    .getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                m_InsertionDirection = getAveImplantOrientation();
                calcInsertion(false);
                m_RendererPanel.updateJava3D();
                m_OptionsDialog.setCursor(java.awt.Cursor
                    .getDefaultCursor());
                if (m_InsertionDirection.z > 0.0f) {
                    maxilla.setSelected(true);
                } else {
                    mandible.setSelected(true);
                }
            }
        });
        belsatec.tools.UsageTrackingTools.register(autoInsetion, "ResImg3D.L_SET_INSERTION_AUTOMATICALLY", "GuideCreation");
        belsatec.uikit.PanelFactory.createRoundShadedBorder(autoInsetion,false);
        insertionPanelInner.add(Box.createHorizontalStrut(8));
        insertionPanelInner.add(autoInsetion);

        m_useInnerSurface = new JCheckBox(ResImg3D.L_GUIDE_USE_DENTURE);
        m_useInnerSurface.setSelected(false);
        // Checking the box inverts the model with invertModel, and unchecking it restores the
        // model with invertRestoreOriginal. In both cases the insertion-direction triangle
        // coloring is recomputed afterwards, so the coloring always follows the surface currently
        // in use.
        m_useInnerSurface
            .addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(
                        ItemEvent e) {
                    if (m_useInnerSurface
                        .isSelected()) {
                        m_OptionsDialog.setCursor(java.awt.Cursor
                            .getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                        invertModel();
                        m_OptionsDialog.setCursor(java.awt.Cursor
                            .getDefaultCursor());
                    } else {
                        invertRestoreOriginal();
                    }
                    calcInsertionDirectionTriangleColoring();
                }
            });
        insertionPanel.add(m_useInnerSurface);
        belsatec.tools.UsageTrackingTools.register(m_useInnerSurface, "Use denture model", "GuideCreation");
        final JPanel guideOptionsPanel = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        guideOptionsPanel.setOpaque(false);
        maxilla = new JRadioButton("Maxilla");
        mandible = new JRadioButton("Mandible");
        ButtonGroup bg = new ButtonGroup();
        bg.add(maxilla);
        bg.add(mandible);
        // Mandible is the default until an insertion direction is computed. The deferred entry
        // step computes a direction but does not change this radio.
        mandible.setSelected(true);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(maxilla,false);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(mandible,false);
        guideOptionsPanel.add(Box.createVerticalStrut(8));
        JPanel radios = new JPanel();
        radios.setOpaque(false);
        radios.setLayout(new BoxLayout(radios, BoxLayout.X_AXIS));
        radios.add(maxilla);
        radios.add(mandible);
        radios.setAlignmentX(Component.LEFT_ALIGNMENT);
        radios.setAlignmentY(Component.TOP_ALIGNMENT);
        final JCheckBox removeUnderCuts = new JCheckBox("Remove undercuts");
        removeUnderCuts.setSelected(true);
        belsatec.uikit.PanelFactory
                .createRoundShadedBorder(removeUnderCuts, false);
        belsatec.tools.UsageTrackingTools.register(removeUnderCuts, "Remove undercuts",
                "GuideCreation");

        // Only the first visible dental model is voxelized; the break stops the loop there. The
        // quality combo repeats this same scan when the resolution changes.
        for (ControlledOverlay3D c : m_RendererPanel.getCubeRenderer()
                .getControlledShapes()) {
            if (c instanceof ControlledOverlay3D) {
                if ((c.isDentalModel()) && (c.isVisible()))
                {
                    getVoxelCube().initFromHostData(c, null, 0.0f, false);
                    break;
                }
            }
        }

        pixelsize = getVoxelCube().getPixelSizeMM();

        // The limit is slightly above 0.2 so that a cube built at exactly 0.2 mm per voxel does
        // not trigger the warning despite float rounding.
        if (pixelsize > 0.2001f) {
            javax.swing.JOptionPane.showMessageDialog(m_OptionsDialog,
                    ResImg3D.L_GUIDE_TOO_COARSE_VOLUME_REMINDER,
                    ResImg3D.MSG_CAUTION,
                    javax.swing.JOptionPane.WARNING_MESSAGE);
        }
        // Settings 2100 to 2104 are read per user from global settings, with the current field
        // values as defaults, and cast to Double. If one read throws, the fields read before it
        // keep their loaded values and the remaining fields keep their defaults, because the
        // exception is swallowed.
        try {
            guide_thickness = ((Double) RxSettings.getUserSpecificSettingFromGlobalSettings(2100,Float.valueOf(guide_thickness),m_currentUser.getPersonID())).floatValue();
            guide_gap = ((Double) RxSettings.getUserSpecificSettingFromGlobalSettings(2101,Float.valueOf(guide_gap),m_currentUser.getPersonID())).floatValue();
            guide_sleeve_gap = ((Double) RxSettings.getUserSpecificSettingFromGlobalSettings(2102,Float.valueOf(guide_sleeve_gap),m_currentUser.getPersonID())).floatValue();
            strut_diameter = ((Double) RxSettings.getUserSpecificSettingFromGlobalSettings(2104,Float.valueOf(strut_diameter),m_currentUser.getPersonID())).floatValue();
            holder_wall_thickness = ((Double) RxSettings.getUserSpecificSettingFromGlobalSettings(2103,Float.valueOf(holder_wall_thickness),m_currentUser.getPersonID())).floatValue();
        } catch (Exception ex) {
        };
        // The printer combo starts empty. populate3DPrinterCombo fills it at the end of entry and
        // again whenever the printer settings dialog is used.
        final String selections[] = {};
        this.printer_selection = new javax.swing.JComboBox(selections);
        Dimension cosp = printer_selection.getPreferredSize();
        cosp.width = 200;
        printer_selection.setMinimumSize(cosp);
        printer_selection.setSize(cosp);
        printer_selection.setPreferredSize(cosp);
        printer_selection.setMaximumSize(cosp);
        printer_selection.setAlignmentX(Component.LEFT_ALIGNMENT);
        printer_selection.setAlignmentY(Component.TOP_ALIGNMENT);

        Frame thisFrame = m_UI.getMainFrame();
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The printer settings dialog opens with the currently selected printer name, and
                // the combo is refilled as soon as setVisible(true) returns.
                Printer3DSettingsDlg pd = new Printer3DSettingsDlg(m_ImageController, thisFrame,(String) printer_selection.getSelectedItem(),false);
                pd.setVisible(true);
                populate3DPrinterCombo();
            }
        };

        final AbstractButton buttonEditPrinterPresets = UITools.createButton(action, ResUI.loadIcon("i_browser_settings_primary.png"), ResUI.loadIcon("i_browser_settings_selected.png"), ResUI.loadIcon("i_browser_settings_selected.png"),
                ResImg.TIP_SHOW_3D_PRINTERS_LIST, "ResImg.TIP_SHOW_3D_PRINTERS_LIST", new Dimension(24, 24));
        buttonEditPrinterPresets.setOpaque(false);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(buttonEditPrinterPresets,false);

        // An item listener also receives the DESELECTED event of the previous item, so only
        // SELECTED events are passed to selectPrinter. Errors from selectPrinter are logged and
        // not rethrown.
        ItemListener printer_selection_listener = new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                try {
                    if (ie.getStateChange() == ItemEvent.SELECTED) {
                        String item = (String) ie.getItem();
                        selectPrinter(item);
                    }
                } catch (Exception ex) {
                    RxLogWriter.LOG.error(ex);
                }
            }
        };
        printer_selection.addItemListener(printer_selection_listener);
        JPanel printerPresets = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        printerPresets.setOpaque(false);
        printerPresets.add(printer_selection);
        printerPresets.add(Box.createHorizontalStrut(3));
        printerPresets.add(buttonEditPrinterPresets);
        printerPresets.add(Box.createHorizontalGlue());
        printer_selection.setAlignmentY(Component.TOP_ALIGNMENT);
        buttonEditPrinterPresets.setAlignmentY(Component.TOP_ALIGNMENT);
        guideOptionsPanel.add(printerPresets);
        guideOptionsPanel.add(Box.createVerticalStrut(8));

        // The thickness and gap fields show the values loaded from settings. The thickness
        // increment panel steps by 0.1 mm, and both gap fields step by 0.01 mm.
        m_ThicknessTF = new RxTextField(8,5,4);
        m_ThicknessTF.setText(Float.toString(guide_thickness));
        gap = new RxTextField(8,5,4);
        gap.setText(Float.toString(guide_gap));
        final JPanel oi11 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi11.setOpaque(false);
        oi11.add(Box.createHorizontalGlue());
        oi11.add(new JLabel(ResImg3D.L_GUIDE_THICKNESS + " "));
        oi11.add(m_ThicknessTF);

        oi11.add(new IncrementPanel(m_ThicknessTF, 0.1));
        oi11.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));
        guideOptionsPanel.add(oi11);
        final JPanel oi12 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi12.setOpaque(false);
        oi12.add(Box.createHorizontalGlue());
        oi12.add(new JLabel(ResImg3D.L_GUIDE_GAP_TO_TEETH + " "));
        oi12.add(gap);

        oi12.add(new IncrementPanel(gap, 0.01));
        oi12.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));
        guideOptionsPanel.add(oi12);

        m_SleeveGapTF = new RxTextField(8,5,4);
        m_SleeveGapTF.setText(Float.toString(guide_sleeve_gap));
        final JPanel oi13 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi13.setOpaque(false);
        oi13.add(Box.createHorizontalGlue());
        oi13.add(new JLabel(ResImg3D.L_GUIDE_GAP_TO_SLEEVE + " "));
        oi13.add(m_SleeveGapTF);
        oi13.add(new IncrementPanel(m_SleeveGapTF, 0.01));
        oi13.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));
        guideOptionsPanel.add(oi13);


        final JPanel sleevePanel = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        sleevePanel.setOpaque(false);

        implant_selection = new javax.swing.JComboBox();

        sleevePanel.add(Box.createVerticalStrut(8));
        JPanel sleevePanel1 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        sleevePanel1.setOpaque(false);
        sleevePanel1.add(implant_selection);
        sleevePanel1.add(Box.createHorizontalStrut(8));

        lockValues = (JToggleButton) belsatec.uikit.ButtonFactory.createButton(null, ResUI.loadIcon("i_locked_primary.png"), ResUI.loadIcon("i_locked_selected.png"), ResUI.loadIcon("i_locked_selected.png"), ResImg.l_LOCK, true, "");
        lockValues.setOpaque(false);
        lockValues.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        lockValues.setAlignmentY(java.awt.Component.TOP_ALIGNMENT);

        JPanel sleevePanel2 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        sleevePanel2.setBackground(java.awt.Color.GRAY);
        sleevePanel2.setOpaque(false);
        sleevePanel2.add(lockValues);
        sleevePanel1.add(sleevePanel2);
        sleevePanel.add(sleevePanel1);
        sleevePanel.add(Box.createVerticalStrut(8));

        Dimension cos = implant_selection.getPreferredSize();
        cos.width = 200;
        implant_selection.setMinimumSize(cos);
        implant_selection.setSize(cos);
        implant_selection.setPreferredSize(cos);
        implant_selection.setMaximumSize(cos);
        implant_selection.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        implant_selection.setAlignmentY(java.awt.Component.TOP_ALIGNMENT);

        diam_inner = new RxTextField(8,5,4);
        diam_inner.setText(Float.toString(collar_diam_inner[0]));

        wall_thickness = new RxTextField(8,5,4);
        // Wall thickness is shown as half the difference between the outer and inner diameters.
        // For example, an outer diameter of 7.0 and an inner diameter of 5.0 give 1.0, which is
        // shown with two decimals as 1.00.
        float wt = (float) ((collar_diam_outer[0] - collar_diam_inner[0]) / 2.0);
        RxLogWriter.LOG.debug("WT:" + wt);
        wall_thickness.setText(String.format("%2.2f",wt));

        height = new RxTextField(8,5,4);
        // The fields show net values. For example, a collar_height of 5.0 with a
        // collar_height_extra of 1.0 is shown as 4.0.
        height.setText(Float.toString(collar_height[0] - collar_height_extra[0]));

        offset = new RxTextField(8,5,4);
        offset.setText(Float.toString(collar_offset[0] - collar_offset_extra[0]));

        // All four holder fields share this listener. A change in any of them reparses every field
        // with parseTextFields(-1, true), rebuilds the sleeves and updates the scene, unless
        // index_selection is set.
        class Listener implements IRxTextFieldListener {
            public Listener() {
            }

            @Override
            public void valueChanged(Component comp) {
                if (!index_selection) {
                    parseTextFields(-1,true);
                    updateSleeves();
                    m_RendererPanel.updateJava3D();
                }
            }
        }

        diam_inner.addTextFieldListener(new Listener());
        wall_thickness.addTextFieldListener(new Listener());
        height.addTextFieldListener(new Listener());
        offset.addTextFieldListener(new Listener());

        final JPanel oi22 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi22.setOpaque(false);
        oi22.add(Box.createHorizontalGlue());
        oi22.add(new JLabel(ResImg3D.L_SLEEVE_HOLDER_WALL_THICKNESS + " "));
        oi22.add(wall_thickness);
        IncrementPanel ip22 = new IncrementPanel(wall_thickness, 0.1);
        oi22.add(ip22);
        oi22.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));
        sleevePanel.add(oi22);

        JPanel oi21 = belsatec.uikit.PanelFactory
                .createEmptyPanel(BoxLayout.X_AXIS);
        oi21.setOpaque(false);
        oi21.add(Box.createHorizontalGlue());
        oi21.add(new JLabel(ResImg3D.L_SLEEVE_HOLDER_INNER_DIAMETER + " "));
        oi21.add(diam_inner);
        diameterIncPanel = new IncrementPanel(diam_inner, 0.1);
        oi21.add(diameterIncPanel);
        oi21.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));
        sleevePanel.add(oi21);

        final JPanel oi23 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi23.setOpaque(false);
        oi23.add(Box.createHorizontalGlue());
        oi23.add(new JLabel(ResImg3D.L_SLEEVE_HOLDER_HEIGHT + " "));
        oi23.add(height);
        heightIncPanel = new IncrementPanel(height, 0.1);
        oi23.add(heightIncPanel);
        oi23.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));
        sleevePanel.add(oi23);

        final JPanel oi24 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi24.setOpaque(false);
        oi24.add(Box.createHorizontalGlue());
        oi24.add(new JLabel(ResImg3D.L_SLEEVE_HOLDER_DISTANCE + " "));
        oi24.add(offset);
        offsetIncPanel = new IncrementPanel(offset, 0.1);
        oi24.add(offsetIncPanel);
        oi24.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));
        sleevePanel.add(oi24);

        refreshImplantsUIAndArrays(false);

        // The lock state is read on each click. Enabling is simply the inverse of the toggle's
        // selected state, so the increment panels stay usable until the first time lock is
        // selected.
        lockValues.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                diameterIncPanel.setEnabled(!lockValues.isSelected());
                heightIncPanel.setEnabled(!lockValues.isSelected());
                offsetIncPanel.setEnabled(!lockValues.isSelected());
            }
        });

        final JPanel previewPanel = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        previewPanel.setOpaque(false);
        final JPanel editPanel = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        editPanel.setOpaque(false);
        final JPanel createPanel = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        createPanel.setOpaque(false);
        normal_quality = new JRadioButton("Normal");
        high_quality = new JRadioButton("High");
        ButtonGroup bgq = new ButtonGroup();
        bgq.add(normal_quality);
        bgq.add(high_quality);
        normal_quality.setSelected(true);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(normal_quality,false);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(high_quality,false);
        previewPanel.add(Box.createVerticalStrut(8));
        JPanel radiosq = new JPanel();
        radiosq.setOpaque(false);
        radiosq.setLayout(new BoxLayout(radiosq, BoxLayout.X_AXIS));
        JLabel ql = new JLabel(ResImg3D.L_GUIDE_QUALITY+ " ");
        radiosq.add(ql);
        String qualities[] = {AdmText.L_NORMAL,AdmText.L_HIGH,AdmText.L_VERY_HIGH};
        JComboBox<String> dd = new JComboBox(qualities);
        dd.setSelectedIndex(1);
        // The quality change first asks askIfSureToCancel. On NO, it puts back the combo index
        // that matches the current resolution and stops, leaving the resolution unchanged. Any
        // other answer applies the new resolution and rebuilds the voxel cube.
        dd.addActionListener((ple) -> {
                int v = askIfSureToCancel();
                if (v == JOptionPane.NO_OPTION) {
                    if ( GUIDE_AND_SPLINT_VOXEL_RESOLUTION == 0.2f) {
                        dd.setSelectedIndex(0);
                    }
                    if ( GUIDE_AND_SPLINT_VOXEL_RESOLUTION == 0.15f) {
                        dd.setSelectedIndex(1);
                    }
                    if ( GUIDE_AND_SPLINT_VOXEL_RESOLUTION == 0.1f) {
                        dd.setSelectedIndex(2);
                    }
                    return;
                }
                // Index 0 maps to 0.2 mm, 1 to 0.15 mm and 2 to 0.1 mm, the same mapping the NO
                // branch reverses.
                if ( dd.getSelectedIndex() == 0 ) GUIDE_AND_SPLINT_VOXEL_RESOLUTION = 0.2f;
                if ( dd.getSelectedIndex() == 1 ) GUIDE_AND_SPLINT_VOXEL_RESOLUTION = 0.15f;
                if ( dd.getSelectedIndex() == 2 ) GUIDE_AND_SPLINT_VOXEL_RESOLUTION = 0.1f;
                // The cube is rebuilt from the first visible dental model at the new resolution.
                // pixelsize is then reread, and the draw buffers and removal data are reset
                // because they were built for the old cube.
                for (ControlledOverlay3D c : m_RendererPanel.getCubeRenderer()
                        .getControlledShapes()) {
                    if (c instanceof ControlledOverlay3D) {
                        if ((c.isDentalModel()) && (c.isVisible()))
                        {
                            getVoxelCube().initFromHostData(c, null, 0.0f, false);
                            break;
                        }
                    }
                }

                pixelsize = getVoxelCube().getPixelSizeMM();
                m_RendererPanel.getRayTracingPanel().clearDrawBuffers();
                m_RendererPanel.getRayTracingPanel().updateRendRemovalData();
                // The current removal_depth is converted at the new resolution. For example, 5 mm
                // at 0.1 mm per voxel gives 50 voxels, and the default of 300 mm at 0.2 gives
                // 1500.
                float vox_depth = removal_depth / GUIDE_AND_SPLINT_VOXEL_RESOLUTION;
                m_RendererPanel.m_RayTracingPanel.setRemovalDepth(vox_depth);
                SwingUtilities.invokeLater(() -> m_RendererPanel.update());
            }
        );
        radiosq.add(dd);
        final JPanel previewOptPanel = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        previewOptPanel.setOpaque(false);
        previewOptPanel.add(radiosq);
        blurGuide = new JCheckBox(ResImg3D.L_GUIDE_SMOOTHING);
        blurGuide.setSelected(false);
        previewOptPanel.add(blurGuide);
        previewPanel.add(previewOptPanel);
        belsatec.tools.UsageTrackingTools.register(blurGuide, "ResImg3D.L_STLEXPORT_APPLY_SMOOTHING", "GuideCreation");
        autoTrim = new JCheckBox("Automatically Trim Edges");
        autoTrim.setSelected(false);
        belsatec.tools.UsageTrackingTools.register(autoTrim, "Automatically trim edges", "GuideCreation");

        allowUnconnected = new JCheckBox(ResImg3D.L_GUIDE_ALLOW_UNCONNECTED);
        allowUnconnected.setSelected(false);
        previewPanel.add(allowUnconnected);
        belsatec.tools.UsageTrackingTools.register(allowUnconnected, "Keep Largest Connected", "GuideCreation");
        previewPanel.add(Box.createVerticalStrut(8));

        m_SetMaterialMode = new JToggleButton(ResImg3D.L_GUIDE_REMOVE_MATERIAL);
        m_SetMaterialMode.setOpaque(false);
        // The material-removal and support-bar toggles deselect each other and close any open text
        // dialog. The material state goes to setDrawMode as the fourth argument and the strut
        // state as the fifth, so at most one of these two modes is requested at a time.
        m_SetMaterialMode.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                m_SetStrutMode.setSelected(false);
                m_RendererPanel.m_RayTracingPanel.setDrawMode(m_SetMaterialMode.isSelected(), false, false, m_SetMaterialMode.isSelected(), false,  false, GuideCreation.this, true);
                if (text_dialog != null) {
                    text_dialog.dispose();
                }
                m_FillMode = true;
            }
        });
        belsatec.uikit.PanelFactory.createRoundShadedBorder(m_SetMaterialMode,false);
        belsatec.tools.UsageTrackingTools.register(m_SetMaterialMode, "ResImg3D.L_GUIDE_REMOVE_MATERIAL", "GuideCreation");
        // Support bar draw mode button.
        final JToggleButton setStrutMode = new JToggleButton(ResImg3D.L_GUIDE_ADD_SUPPORT_BAR);
        m_SetStrutMode = setStrutMode;
        setStrutMode.setOpaque(false);
        setStrutMode.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                m_SetMaterialMode.setSelected(false);
                m_RendererPanel.m_RayTracingPanel.setDrawMode(setStrutMode.isSelected(), false, false, false, setStrutMode.isSelected(),  false, GuideCreation.this, true);
                if (text_dialog != null) {
                    text_dialog.dispose();
                }
                m_FillMode = true;
            }
        });
        belsatec.uikit.PanelFactory.createRoundShadedBorder(setStrutMode,false);
        belsatec.tools.UsageTrackingTools.register(setStrutMode, "ResImg3D.L_GUIDE_ADD_SUPPORT_BAR", "GuideCreation");

        // Undo button for guide edits.
        m_UndoGuide = new JButton(ResImg.L_EDIT_UNDO);
        // Undo and redo call the panel's remove-mode history with true, with the wait cursor set
        // around the call.
        m_UndoGuide.setIcon(ResUI.loadIcon("i_undo_primary.png"));
        m_UndoGuide.setRolloverIcon(ResUI.loadIcon("i_undo_selected.png"));
        m_UndoGuide.setOpaque(false);
        m_UndoGuide.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                m_OptionsDialog.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                m_RendererPanel.m_RayTracingPanel.undoRemoveMode(true);
                m_OptionsDialog.setCursor(java.awt.Cursor.getDefaultCursor());
            }
        });
        belsatec.uikit.PanelFactory.createRoundShadedBorder(m_UndoGuide,false);
        belsatec.tools.UsageTrackingTools.register(m_UndoGuide, "ResImg.L_EDIT_UNDO", "GuideCreation");
        // Redo button for guide edits.
        m_RedoGuide = new JButton(ResImg.L_EDIT_REDO);
        m_RedoGuide.setIcon(ResUI.loadIcon("i_redo_primary.png"));
        m_RedoGuide.setRolloverIcon(ResUI.loadIcon("i_redo_selected.png"));
        m_RedoGuide.setOpaque(false);
        m_RedoGuide.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                m_OptionsDialog.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                m_RendererPanel.m_RayTracingPanel.redoRemoveMode(true);
                m_OptionsDialog.setCursor(java.awt.Cursor.getDefaultCursor());
            }
        });
        belsatec.uikit.PanelFactory.createRoundShadedBorder(m_RedoGuide,false);
        belsatec.tools.UsageTrackingTools.register(m_RedoGuide, "ResImg.L_EDIT_REDO", "GuideCreation");

        // Revert button for guide edits.
        m_ResetGuide = new JButton(ResImg.L_EDIT_REVERT);
        m_ResetGuide.setIcon(ResUI.loadIcon("i_revert_primary.png"));
        m_ResetGuide.setRolloverIcon(ResUI.loadIcon("i_revert_selected.png"));
        m_ResetGuide.setOpaque(false);
        m_ResetGuide.addActionListener(new java.awt
            .event
            .ActionListener() {
            @Override
            public void actionPerformed(java.awt
                                                .event
                                                .ActionEvent ae) {
                m_OptionsDialog.setCursor(
                        java
                            .awt
                            .Cursor
                            .getPredefinedCursor(
                                    java
                                        .awt
                                        .Cursor
                                        .WAIT_CURSOR));
                // Revert uses revertRemoveMode, the same call a non-final preview makes before it
                // recomputes.
                m_RendererPanel.m_RayTracingPanel.revertRemoveMode();
                m_OptionsDialog.setCursor(java
                    .awt.Cursor
                    .getDefaultCursor());
            }
        });
        belsatec.uikit.PanelFactory.createRoundShadedBorder(m_ResetGuide,false);
        belsatec.tools.UsageTrackingTools.register(m_ResetGuide, "ResImg.L_EDIT_REVERT", "GuideCreation");

        previewButton = new JButton(ResImg3D.L_GUIDE_PREVIEW);
        previewButton.setOpaque(false);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(previewButton,false);
        previewPanel.add(previewButton);
        JPanel createPanelShowHide = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        createPanelShowHide.setOpaque(false);
        // The show and hide toggles stay disabled until the first preview computation finishes.
        showButton = new JToggleButton(ResImg3D.L_GUIDE_SHOW_ONLY_GUIDE);
        showButton.setOpaque(false);
        showButton.setEnabled(false);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(showButton,false);
        hideButton = new JToggleButton(ResImg3D.L_GUIDE_HIDE);
        hideButton.setOpaque(false);
        hideButton.setEnabled(false);
        // Show deselects Hide and sets the threshold to 1010, the value the preview preset labels
        // as showing only the guide. Annotations are hidden while Show is selected.
        ActionListener showAction = new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                hideButton.setSelected(false);
                // SHOW ONLY THE GUIDE.
                m_RendererPanel
                    .setThreshold(1010,false);
                m_RendererPanel
                    .showAnnotationOverlay(!showButton.isSelected());
                m_RendererPanel.m_RayTracingPanel.m_NeedToTrace = true;
            }
        };
        showButton.addActionListener(showAction);
        belsatec.tools.UsageTrackingTools.register(showButton, "ResImg3D.L_GUIDE_SHOW_ONLY_GUIDE", "GuideCreation");
        ActionListener hideAction =  new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // Hide sets the threshold to 4095 while it is selected and back to 1010 when it is
                // deselected. It always shows annotations and deselects Show, so at most one of
                // the two toggles is on.
                int n_threshold = (!hideButton.isSelected() ? 1010 : 4095);
                m_RendererPanel
                    .setThreshold(n_threshold,false);
                m_RendererPanel.showAnnotationOverlay(true);
                showButton.setSelected(false);
            }
        };
        hideButton.addActionListener(hideAction);
        belsatec.tools.UsageTrackingTools.register(hideButton, "ResImg3D.L_GUIDE_HIDE", "GuideCreation");
        // Shared by Preview and Create. It confirms, turns off drawing and smoothing, and parses
        // the fields on the Swing thread, then runs calcGuide on a new thread. When m_FinalFlag is
        // set, it finishes by saving settings and leaving the mode.
        ActionListener previewAction = new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // A plain preview asks askIfSureToCancel and stops on NO. Create sets m_FinalFlag
                // before calling this, so it skips the question.
                if ( ! m_FinalFlag ) {
                    int v = askIfSureToCancel();
                    if (v == JOptionPane.NO_OPTION) {
                        return;
                    }
                }
                showButton.setSelected(false);
                hideButton.setSelected(false);
                m_OptionsDialog.setCursor(java.awt.Cursor
                        .getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

                // Both draw toggles are cleared first, so setDrawMode receives false and no
                // drawing mode stays active during the computation.
                setDrawMode.setSelected(false);
                setAreaDrawMode.setSelected(false);
                m_RendererPanel.m_RayTracingPanel.setDrawMode(setDrawMode.isSelected(), false, false, false, false,  false, GuideCreation.this, false);
                m_RendererPanel.m_RayTracingPanel.setSmoothing(false, false);
                m_RendererPanel.m_RayTracingPanel.getRayTracerData().clearSmoothedData();
                // The holder fields are parsed on the Swing thread before the worker starts, so
                // calcGuide sees the values as they were when the button was clicked.
                parseTextFields(-1,false);

                Thread calc = new Thread(
                    new Runnable() {
                        public void run() {
                            // A non-final preview reverts the removal edits before recomputing. A
                            // final build keeps the edits made after the last preview.
                            if ( ! m_FinalFlag)           m_RendererPanel.m_RayTracingPanel.revertRemoveMode();

                            // Preview and Create are disabled while calcGuide runs, so a second
                            // computation cannot start. They are re-enabled together with show,
                            // hide and the modify tools once it returns.
                            previewButton.setEnabled(false);
                            createButton.setEnabled(false);

                            calcGuide();

                            showButton.setEnabled(true);
                            hideButton.setEnabled(true);
                            previewButton.setEnabled(true);
                            createButton.setEnabled(true);
                            enableModifyTools(true);
                            // A final build saves the parameters and leaves with isCancel false,
                            // so the exit path can press the report button and insert the output
                            // file.
                            if ( m_FinalFlag ) {
                                saveUsedParametersToSettings();
                                m_UI.archMode(false, false);
                            } else {
                               // A non-final preview applies a guide-viewing render preset on the
                               // Swing thread. The preset has threshold 1010, four transfer points
                               // all at 10, and a color ramp running from black through two blues
                               // to white, with smoothing on.
                               SwingUtilities.invokeLater(new Runnable() {
                                     public void run() {
                                         RendPreset rp2 = new RendPreset();
                                         rp2.setThreshold(1010); // Show only the guide.
                                         rp2.setMode(3);
                                         rp2.setTransparency(1);
                                         rp2
                                            .setBrightness(
                                                    2000);
                                         rp2.setContrast(3000);
                                         rp2.setGamma(2.5);
                                         rp2
                                            .setPointArray(
                                                    new Point2D.Double[]{
                                                        new Point2D.Double(
                                                                0,
                                                                10),
                                                        new Point2D.Double(
                                                                0.1,
                                                                10),
                                                        new Point2D.Double(
                                                                0.5,
                                                                10),
                                                        new Point2D.Double(
                                                                1,
                                                                10)});
                                         rp2
                                            .setColorArray(
                                                    new Color[]{
                                                        new Color(
                                                                0.0f,
                                                                0.0f,
                                                                0.0f),
                                                        new Color(
                                                                0.0f,
                                                                0.0f,
                                                                1.0f),
                                                        new Color(
                                                                0.0f,
                                                                0.5f,
                                                                1.0f),
                                                        new Color(
                                                                1.0f,
                                                                1.0f,
                                                                1.0f)});
                                         rp2.setSmoothing(true);

                                         RendOptions.setPreset(m_UI, m_ImageController, m_RendererPanel, rp2);
                                         m_RendererPanel.updateJava3D();
                                         m_RendererPanel.m_RayTracingPanel.m_RendQual = 2;
                                         m_OptionsDialog.setCursor(java.awt
                                                 .Cursor
                                                 .getDefaultCursor());

                                         m_SetMaterialMode.setEnabled(true);

                                         // Recompute transformed coordinates while keeping the selected triangles.
                                         byte[] old_tris = m_SelectedTriangles;
                                         transformed_coords = null;
                                         m_SelectedTriangles = null;
                                         // gen_scale goes back to 1.0 and both cached arrays are
                                         // nulled before calcTransformedCoords rebuilds the
                                         // coordinates. The saved triangle array is restored after
                                         // the call.
                                         gen_scale = 1.0;
                                         calcTransformedCoords(
                                                 m_TriangleArray,
                                                 m_Transform, true);
                                         m_SelectedTriangles = old_tris;
                                     }
                                 });
                               }
                            }
                    });
                calc.start();
            }
        };
        previewButton.addActionListener(previewAction);
        belsatec.tools.UsageTrackingTools.register(previewButton, "ResImg3D.L_GUIDE_PREVIEW", "GuideCreation");

        belsatec.uikit.PanelFactory.createRoundShadedBorder(hideButton,false);
        previewPanel.add(Box.createVerticalStrut(4));
        previewPanel.add(createPanelShowHide);
        createPanelShowHide.add(showButton);
        createPanelShowHide.add(Box.createHorizontalStrut(4));
        createPanelShowHide.add(hideButton);
        JPanel tr = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        int init_tr_val = 64;
        JSlider transparency = new JSlider(0,255,init_tr_val);
        // The label shows the slider's 0..255 value as an integer percentage. The initial 64 gives
        // 64*100/255, which truncates to 25%. The raw slider value, not the percentage, goes to
        // setTransparencyMix.
        JLabel tr_amount = new JLabel(""+(transparency.getValue() * 100/255) + "%");
        transparency.addChangeListener( (e)-> {
            m_RendererPanel.m_RayTracingPanel.setTransparencyMix(transparency.getValue(),true);
            tr_amount.setText(""+(transparency.getValue()*100/255) + "%");
        });
        JLabel trl = new JLabel(ResUI.loadIcon("d_transparency_primary.png"));
        tr.add(trl);
        tr.add(transparency);
        tr.add(Box.createHorizontalStrut(8));
        tr.add(tr_amount);
        previewPanel.add(Box.createVerticalStrut(4));
        previewPanel.add(tr);

        JPanel createPanelUndo = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        createPanelUndo.setOpaque(false);
        createPanelUndo.add(m_UndoGuide);
        createPanelUndo.add(Box.createHorizontalStrut(8));
        createPanelUndo.add(m_RedoGuide);
        createPanelUndo.add(Box.createHorizontalStrut(8));
        createPanelUndo.add(m_ResetGuide);

        JPanel createText = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        createText.setOpaque(false);
        m_EditText = new JButton(ResImg3D.L_GUIDE_ADD_TEXT);
        m_EditText.setOpaque(false);
        // Adding text first turns off the strut and material toggles and every draw mode, so no
        // drawing mode is active while addText runs.
        m_EditText.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
               m_SetStrutMode.setSelected(false);
               m_SetMaterialMode.setSelected(false);
               m_RendererPanel.m_RayTracingPanel.setDrawMode(false, false, false, false, false,   false, GuideCreation.this, true);
               addText();
            }
        });
        belsatec.uikit.PanelFactory.createRoundShadedBorder(m_EditText,false);
        createText.add(m_EditText);

        belsatec.tools.UsageTrackingTools.register(m_EditText, "ResImg3D.L_GUIDE_ADD_TEXT", "GuideCreation");
        editPanel.add(Box.createVerticalStrut(8));
        JPanel material_options = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        material_options.setOpaque(false);
        material_options.add(m_SetMaterialMode);
        material_options.add(Box.createHorizontalGlue());
        ImageIcon square = ImageFactory.loadIcon("checkbox_unselected_enabled_OnDark.png");
        ImageIcon round = ImageFactory.loadIcon("i_radio_rollover_unselected_OnDark.png");
        m_RoundTypeTB = new JToggleButton(round);
        m_SquareTypeTB = new JToggleButton(square);
        m_RoundTypeTB.setSelected(true);
        // Round maps to cursor type 0 and square to 1. The type is pushed once now and again on
        // every toggle click.
        m_RendererPanel.getRayTracingPanel().setDrawCursorType(m_RoundTypeTB.isSelected() ? 0 : 1);
        {
            ButtonGroup b = new ButtonGroup();
            b.add(m_RoundTypeTB);
            b.add(m_SquareTypeTB);
        }
        LayoutTools.makeSameSize(new JComponent[]{
                m_RoundTypeTB,
                m_SquareTypeTB,
        }, (short) 4);
        AbstractAction ace = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each toggle click also pushes the current voxel resolution to the panel as the
                // guide resolution.
                m_RendererPanel.getRayTracingPanel().setDrawCursorType(m_RoundTypeTB.isSelected() ? 0 : 1);
                m_RendererPanel.getRayTracingPanel().setGuideResolution(GUIDE_AND_SPLINT_VOXEL_RESOLUTION);
            }
        };
        m_RoundTypeTB.addActionListener(ace);
        m_SquareTypeTB.addActionListener(ace);
        material_options.add(m_RoundTypeTB);
        material_options.add(m_SquareTypeTB);
        editPanel.add(Box.createVerticalStrut(4));
        editPanel.add(material_options);
        JPanel remove_options = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        remove_options.setOpaque(false);


        // The field starts at 5.0, but its text is set before the document listener is attached.
        // removal_depth therefore stays at its 300 mm default until the field is edited or the
        // limit checkbox is clicked.
        m_RemoveDepthTF = new RxTextField(8,5,4);
        m_RemoveDepthTF.setText("5.0");
        m_RemoveDepthTF.setMaxValue((double) (100.0));
        m_RemoveDepthTF.setMinValue((double) (1.0));
        m_RemoveDepthTF.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                parse();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                parse();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                parse();
            }

            // Called on every document change. Text that fails to parse keeps the previous
            // removal_depth. The value is clamped to 0..300 mm and converted to voxels only when
            // the limit checkbox is selected; otherwise 300 mm is used. For example, 5 mm at 0.15
            // gives about 33.3 voxels, and no limit gives 2000.
            void parse() {
                try {
                    removal_depth = Float.parseFloat(m_RemoveDepthTF.getText());
                } catch (NumberFormatException ex) {
                };
                if (removal_depth < 0.0f) removal_depth = 0.0f;
                if (removal_depth > 300.0f) removal_depth = 300.0f;
                float vox_depth;
                if ( m_RemoveLimitCB.isSelected() ) {
                    vox_depth = removal_depth / GUIDE_AND_SPLINT_VOXEL_RESOLUTION;
                } else {
                    vox_depth = 300.0f / GUIDE_AND_SPLINT_VOXEL_RESOLUTION;
                }
                m_RendererPanel.m_RayTracingPanel.setRemovalDepth(vox_depth);
            }
        });

        // 2000 voxels equals 300 mm at the default 0.15 mm per voxel, so removal starts unlimited.
        m_RendererPanel.m_RayTracingPanel.setRemovalDepth(2000.0f);

        JPanel ois111 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        ois111.setOpaque(false);
        m_RemoveLimitCB = new JCheckBox(ResImg3D.L_GUIDE_REMOVE_LIMIT);
        ois111.add(m_RemoveLimitCB);
        ois111.add(Box.createHorizontalGlue());
        ois111.add(new JLabel(ResImg3D.L_GUIDE_REMOVE_DEPTH+ " "));
        ois111.add(m_RemoveDepthTF);
        ois111.add(new IncrementPanel(m_RemoveDepthTF, 0.5,false,true));
        ois111.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));

        // Checking the limit box reads the depth from the field, and unchecking it restores 300
        // mm. The voxel depth is then recomputed at the current resolution.
        m_RemoveLimitCB.addActionListener((ae) -> {
            if ( m_RemoveLimitCB.isSelected() ) {
                removal_depth = Float.parseFloat(m_RemoveDepthTF.getText());
            } else {
                removal_depth = 300.0f;
            }
            m_RendererPanel.m_RayTracingPanel.setRemovalDepth(removal_depth / GUIDE_AND_SPLINT_VOXEL_RESOLUTION);
        });

        setStrutMode.setAlignmentY(Component.TOP_ALIGNMENT);
        ois111.setAlignmentY(Component.TOP_ALIGNMENT);
        remove_options.add(ois111);

        editPanel.add(Box.createVerticalStrut(4));
        editPanel.add(remove_options);

        JPanel strut_options = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        strut_options.setOpaque(false);

        // The strut diameter field accepts values from 0.4 to 10 mm and starts at the
        // strut_diameter loaded from settings.
        m_StrutDiamTF = new RxTextField(8,5,4);
        m_StrutDiamTF.setText(Float.toString(strut_diameter));
        m_StrutDiamTF.setMaxValue((double) (10.0));
        m_StrutDiamTF.setMinValue((double) (0.4));
        final JPanel ois11 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        ois11.setOpaque(false);
        ois11.add(Box.createHorizontalGlue());
        ois11.add(new JLabel(ResImg3D.L_GUIDE_SUPPORT_DIAMETER+ " "));
        ois11.add(m_StrutDiamTF);
        ois11.add(new IncrementPanel(m_StrutDiamTF, 0.1,false,true));
        ois11.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));
        setStrutMode.setAlignmentY(Component.TOP_ALIGNMENT);
        ois11.setAlignmentY(Component.TOP_ALIGNMENT);
        strut_options.add(setStrutMode);
        strut_options.add(Box.createHorizontalStrut(8));
        strut_options.add(ois11);

        editPanel.add(Box.createVerticalStrut(8));
        editPanel.add(strut_options);
        editPanel.add(Box.createVerticalStrut(8));


        editPanel.add(createPanelUndo);
        editPanel.add(Box.createVerticalStrut(8));
        editPanel.add(createText);

        createButton = new JButton(ResImg3D.L_GUIDE_CREATE);
        createButton.setOpaque(false);
        createButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // Nothing happens unless the disclaimer is accepted. Create then sets m_FinalFlag
                // and runs the preview action with the same event, which computes the guide and
                // leaves the mode when it is done.
                if ( ! showDisclaimer() ) return;
                m_FinalFlag = true;
                previewAction.actionPerformed(ae);
            }
        });
        belsatec.tools.UsageTrackingTools.register(createButton, "ResImg3D.L_GUIDE_CREATE", "GuideCreation");
        belsatec.uikit.PanelFactory.createRoundShadedBorder(createButton,false);
        final JPanel createInnerPanel = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        createInnerPanel.setOpaque(false);
        createInnerPanel.add(createButton);

        final JButton cancelButton = new JButton(ResBase.L_CANCEL);
        cancelButton.setOpaque(false);

        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // With no color backup and no computed voxel data, there is nothing to lose, so
                // Cancel leaves at once with isCancel true.
                boolean noguide = (guideParams == null);
                if ( guideParams != null )
                    if ( guideParams.voxelb == null ) noguide = true;
                if ((m_ColorBackup == null) && (noguide)) {
                    m_UI.archMode(false, true);
                    return;
                }
                // Otherwise Cancel asks for confirmation, and only YES leaves the mode. A
                // cancelled exit skips the report but still restores the renderer.
                int v = JOptionPane
                    .showConfirmDialog(
                            m_UI,
                            ResImg3D.MSG_CANCEL_GUIDE_DESIGN,
                            ResImg3D.L_CANCEL_GUIDE_DESIGN,
                            JOptionPane.YES_NO_OPTION);
                if (v == JOptionPane.YES_OPTION) {
                    m_UI.archMode(false, true);
                }
            }
        });
        belsatec.tools.UsageTrackingTools.register(cancelButton, "ResBase.L_CANCEL", "GuideCreation");
        belsatec.uikit.PanelFactory.createRoundShadedBorder(cancelButton,false);
        createInnerPanel.add(Box.createHorizontalGlue());
        createInnerPanel.add(cancelButton);
        createPanel.add(Box.createVerticalStrut(8));
        createPanel.add(createInnerPanel);
        JPanel panelChecks1 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        panelChecks1.setOpaque(false);
        // STL export, PDF report and model optimization start checked, and the 3D print option
        // starts unchecked.
        exportModel = new JCheckBox(ResImg3D.L_GUIDE_EXPORT_STL);
        exportModel.setSelected(true);
        createPanel.add(Box.createVerticalStrut(8));
        panelChecks1.add(exportModel);
        belsatec.tools.UsageTrackingTools.register(exportModel, "ResImg3D.L_GUIDE_EXPORT_STL", "GuideCreation");
        generateReport = new JCheckBox(ResImg3D.L_GUIDE_EXPORT_PDF);
        generateReport.setSelected(true);
        panelChecks1.add(generateReport);
        createPanel.add(panelChecks1);
        JPanel panelChecks2 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        optimizeModel = new JCheckBox(ResImg3D.L_GUIDE_OPTIMIZE_MODEL);
        optimizeModel.setSelected(true);
        panelChecks2.add(optimizeModel);
        createPanel.add(Box.createVerticalStrut(4));
        createPanel.add(panelChecks2);
        belsatec.tools.UsageTrackingTools.register(generateReport, "ResImg3D.L_GUIDE_EXPORT_PDF", "GuideCreation");
        exportTo3DPrint = new JCheckBox(ResImg3D.L_GUIDE_PRINT_CREO);
        exportTo3DPrint.setSelected(false);
        belsatec.tools.UsageTrackingTools.register(exportTo3DPrint, "ResImg3D.L_GUIDE_PRINT_CREO", "GuideCreation");
        final javax.swing.JButton createwButton = new JButton("WYSIWYG");
        createwButton.setOpaque(false);
        createwButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                createModel();
                m_UI.archMode(false, false);
            }
        });
        belsatec.uikit.PanelFactory.createRoundShadedBorder(createwButton,false);
        belsatec.tools.UsageTrackingTools.register(createwButton, "WYSIWYG", "GuideCreation");

        m_Progress = new JProgressBar(0, 0, 100);
        m_Progress.setOpaque(false);
        Dimension di = m_Progress.getPreferredSize();
        di.width = 251;
        m_Progress.setMinimumSize(di);
        m_Progress.setSize(di);
        m_Progress.setPreferredSize(di);
        m_Progress.setMaximumSize(di);
        m_Progress.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        m_Progress.setAlignmentY(java.awt.Component.TOP_ALIGNMENT);

        JPanel panelL = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        panelL.add(Box.createHorizontalGlue());
        JLabel main_label = new JLabel(ResImg3D.L_GUIDE_DESIGN);
        main_label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        main_label.setAlignmentY(JLabel.CENTER_ALIGNMENT);
        panelL.add(main_label);
        panelL.add(Box.createHorizontalGlue());
        JLabel dummy = new JLabel(ResUI.loadIcon("i_image_close_primary.png"));
        // The action variable is reused for the title-bar close button, which calls the dialog's
        // onCancel.
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_OptionsDialog.onCancel();
            }
        };
        final AbstractButton btn = UITools.createButton(action, ResUI.loadImageIcon("i_image_close_primary.png",true),
                ResUI.loadImageIcon("i_image_close_selected.png",true),ResUI.loadImageIcon("i_image_close_selected.png",true), ResImg.TIP_IMAGE_CLOSE, "ResImg.TIP_IMAGE_CLOSE",new Dimension(16,16));
        btn.setAlignmentY(Component.CENTER_ALIGNMENT);
        panelL.add(btn);
        panelL.add(Box.createHorizontalStrut(4));
        panelL.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth, (int) main_label.getPreferredSize().height));
        m_Layout.add(panelL);
        m_Layout.add(Box.createVerticalStrut(8));
        // The title background is set on a later Swing pass, after the layout has been built.
        SwingUtilities.invokeLater( ()-> {
            panelL.setOpaque(true);
            panelL.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);
        });
        
        // The seven steps are added as collapsible panels in order. Steps 2 and 3 start closed,
        // and the others start open.
        PanelFiFo panelFiFo = new PanelFiFo(true);

        JPanel a0 = getFiFoPanel(panelFiFo,0,insertionPanel, ResImg3D.L_GUIDE_STEP1_INSERTION_DIRECTION);
        m_Layout.add(a0);
	    m_Layout.add(Box.createVerticalStrut(8));

        JPanel a1 = getFiFoPanel(panelFiFo,1,drawingPanel, ResImg3D.L_GUIDE_STEP2_ACTIVE_AREA);
        m_Layout.add(a1);
	    m_Layout.add(Box.createVerticalStrut(8));

        JPanel a2 = getFiFoPanel(panelFiFo,2,guideOptionsPanel, ResImg3D.L_GUIDE_STEP3_GUIDE_OPTIONS);
        panelFiFo.close(2);
        m_Layout.add(a2);
	    m_Layout.add(Box.createVerticalStrut(8));

        JPanel a3 = getFiFoPanel(panelFiFo,3,sleevePanel, ResImg3D.L_GUIDE_STEP4_HOLDER_PARAMETERS);
        panelFiFo.close(3);
        m_Layout.add(a3);
	    m_Layout.add(Box.createVerticalStrut(8));

        JPanel a4 = getFiFoPanel(panelFiFo,4,previewPanel, ResImg3D.L_GUIDE_STEP5_PREVIEW);
        m_Layout.add(a4);
	    m_Layout.add(Box.createVerticalStrut(8));

        JPanel a5 = getFiFoPanel(panelFiFo,5,editPanel, ResImg3D.L_GUIDE_STEP6_MODIFY);
        m_Layout.add(a5);
	    m_Layout.add(Box.createVerticalStrut(8));

        JPanel a6 = getFiFoPanel(panelFiFo,6,createPanel, ResImg3D.L_GUIDE_STEP7_FINALIZE);
        m_Layout.add(a6);
	    m_Layout.add(Box.createVerticalStrut(8));


        // Each step panel is capped at the control panel width and its preferred height, so
        // BoxLayout does not stretch it to fill extra vertical space.
        insertionPanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth,
                (int) insertionPanel.getPreferredSize().height));
        drawingPanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth,
                (int) drawingPanel.getPreferredSize().height));
        guideOptionsPanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth,
                (int) guideOptionsPanel.getPreferredSize().height));
        sleevePanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth,
                (int) sleevePanel.getPreferredSize().height));
        previewPanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth,
                (int) previewPanel.getPreferredSize().height));
        editPanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth,
                (int) editPanel.getPreferredSize().height));
        createPanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth,
                (int) createPanel.getPreferredSize().height));

        Point p = m_UI.getLocationOnScreen();
        java.awt.Dimension ss = m_UI.getSize();
        java.awt.Dimension cs = m_OptionsDialog.getSize();
        // The dialog's right edge is aligned with the UI's right edge, 125 pixels above the UI's
        // top. For example, a UI at x=100 with width 1200 and a dialog width of 300 puts the
        // dialog at x=1000.
        m_OptionsDialog
            .setLocation(
                    p.x + ss.width - cs.width - 0,
                    p.y - 125);
        // Bounding box of the visible dental model in voxel units. It starts at ±999999, so the
        // log shows those values if no model has an indexed triangle array.
        float lminz = 999999;
        float lmaxz = -999999;
        float lminy = 999999;
        float lmaxy = -999999;
        float lminx = 999999;
        float lmaxx = -999999;

        Vector<ControlledOverlay3D> css = m_RendererPanel.getCubeRenderer().getControlledShapes();
        for ( ControlledOverlay3D c : css ) {
            if (c instanceof ControlledOverlay3D) {
                if ((c.isDentalModel()) && (c.isVisible()))
                {
                    Shape3D shape = c.getShape();
                    Geometry geom = shape.getGeometry();

                    if (geom instanceof IndexedTriangleArray) {
                        IndexedTriangleArray ta = (IndexedTriangleArray) geom;
                        Transform3D tf = new Transform3D();
                        c.getTransform(tf);
                        int i = ta.getVertexCount();
                        Point3f coords3f[] = getCoordinates(ta);

                        // Flip Z relative to the last slice index of the voxel cube.
                        float zm1 = getVoxelCube().getSizeZ() - 1;
                        // Each vertex is moved by the model transform into scene millimeters and
                        // divided by pixelsize. For example, z = 12 mm at 0.15 mm per voxel gives
                        // 80, and with 200 slices zm1 is 199, so the flipped z is 119.
                        for (int j = 0; j < i; j++) {
                            tf.transform(coords3f[j]);
                            coords3f[j].z = (float) (coords3f[j].z / pixelsize);
                            coords3f[j].y = (float) (coords3f[j].y / pixelsize);
                            coords3f[j].x = (float) (coords3f[j].x / pixelsize);
                            coords3f[j].z = zm1 - coords3f[j].z;
                            if (coords3f[j].z < lminz) {
                                lminz = coords3f[j].z;
                            }
                            if (coords3f[j].z > lmaxz) {
                                lmaxz = coords3f[j].z;
                            }
                            if (coords3f[j].y < lminy) {
                                lminy = coords3f[j].y;
                            }
                            if (coords3f[j].y > lmaxy) {
                                lmaxy = coords3f[j].y;
                            }
                            if (coords3f[j].x < lminx) {
                                lminx = coords3f[j].x;
                            }
                            if (coords3f[j].x > lmaxx) {
                                lmaxx = coords3f[j].x;
                            }

                        }
                    }
                }
            }
        }
        // The bounding box is only written to the debug log.
        RxLogWriter.LOG.debug("BOUNDING BOX1:X:" + lminx + "-" + lmaxx +
                " Y:" + lminy + "-" + lmaxy +
                " Z:" + lminz + "-" + lmaxz);

        // When the implant list holds more than one entry, the second entry is selected.
        if ( implant_list.size() > 1 )  implant_selection.setSelectedIndex(1);
        // Setting 2105 acts as a one-time global flag. Until it reads "1", a custom printer is
        // created from the current parameters and the flag is stored, so later entries skip this
        // step.
        String created = RxSettings.getGS(2105,"0");
        if ( ! created.equals("1") ) {
            addCustomPrinterWithCurrentParameters();
            RxSettings.insertOrUpdateSettingToGlobalSettings(2105, "1", m_baseProxy);
        }
        populate3DPrinterCombo();
        // The printer the user last chose, stored in per-user setting 2106, is reselected. If none
        // is stored, the first printer is used.
        if ( printer_selection.getItemCount() > 0 ) {
            String n = (String) RxSettings.getUserSpecificSettingFromGlobalSettings(2106, "", m_currentUser.getPersonID());
            if ( n.length() > 0 ) {
                printer_selection.setSelectedItem(n);
            } else {
                printer_selection.setSelectedIndex(0);
            }
        }
        // Deferred setup runs on the Swing thread. It marks the panel as called from guide mode
        // and backs up the transparency before applying 64. It then maximizes the view and
        // computes the automatic insertion direction. Sleeves are built from the parsed fields,
        // and nerve, face, annotation and segmented-tooth objects are hidden.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                m_RendererPanel.showAnnotationOverlay(true);
                m_RendererPanel.setDistanceBlur(false);
                m_RendererPanel.m_RayTracingPanel.m_CalledFromGuide = true;
                m_BackupTransparencyMix = m_RendererPanel.m_RayTracingPanel.getTransparencyMix();
                m_RendererPanel.m_RayTracingPanel.setTransparencyMix(init_tr_val,true);
                m_UI.maximizeR();
                m_UI.enableRestoreR(false);
                m_InsertionDirection = getAveImplantOrientation();
                calcInsertion(false);
                parseTextFields(-1,false);
                updateSleeves();
                m_UI.m_NerveObjGrp.eyeSelected(false);
                m_UI.m_ProfaceObjGrp.eyeSelected(false);
                m_UI.m_ProfaceObjGrp.allEyesSelected(false);
                m_UI.m_AnnotationObjBGrp.eyeSelected(false);
                m_UI.m_SegmentedToothObjGrp.eyeSelected(false);
                m_RendererPanel.updateJava3D();
            }
        });
        // The threshold slider is set to 4095 and the background switches to dark mode. The old
        // background color is kept for exit.
        m_UI.m_RendThresholdSlider.setValue(4095);
        old_rend_color = m_RendererPanel.m_RayTracingPanel.m_BGColor;
        m_RendererPanel.m_RayTracingPanel.m_BGColor = QuickColorChooser.DARK_MODE;
        // The modify tools stay disabled until a preview computation has finished.
        enableModifyTools(false);
        return true;
    }

    /**
     * Returns OK_OPTION without asking when guideParams has no voxelb data yet; otherwise asks a
     * yes/no question, and since YES_OPTION and OK_OPTION are both 0, a "yes" answer compares
     * equal to the no-data result.
     */
    private int askIfSureToCancel(){
        boolean noguide = guideParams == null;
        if( guideParams != null && guideParams.voxelb == null ) noguide = true;
        if( noguide ){
            return JOptionPane.OK_OPTION;
        }
        return JOptionPane.showConfirmDialog(m_UI, ResImg3D.MSG_CANCEL_GUIDE_DESIGN,
                ResImg.M_DISCARD_CHANGES, JOptionPane.YES_NO_OPTION);
    }
    /******************************************************************************************
     * Create panel that when clicked on starts hiding and showing the panel, the header of the
     * panel is labeled.
     * @param fifo the PanelFifo container
     * @param index index of the sub panel
     * @param panel the actual panel
     * @param title the title of the panel
     * @return actual panel, in case it needs to be added to some other container
     *****************************************************************************************/
    JPanel getFiFoPanel( PanelFiFo fifo, int index, JPanel panel, String title ){
        // The header label is built from the title with a trailing space and aligned top-left so
        // it lines up with the panel below it.
        JPanel panelL = AbstractUI.getLabelPanel(title+ " ");
        panelL.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        panelL.setAlignmentY(JPanel.TOP_ALIGNMENT);
        fifo.addElement(index, panel, panelL, 0, true);
        // The header background and opacity are applied on a later event-queue pass, after the
        // current setup calls have run.
        SwingUtilities.invokeLater(() -> {
            panelL.setOpaque(true);
            panelL.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);
        });
        // The wrapper holds header and panel together for callers that add them to another
        // container; the fifo keeps its own registration under index.
        JPanel result = PanelFactory.createEmptyPanel(1);
        result.add(panelL);
        result.add(panel);

        panel.setBorder(BorderFactory.createEmptyBorder(0,8,0,8));
        // Clicking the header toggles the section, using the panel's current visibility to choose
        // between close and open.
        panelL.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if( panel.isVisible() ) fifo.close(index);
                else fifo.open(index);
            }
        });
        return result;
    }
    /******************************************************************************************
     * Get the panel for inclusion in parent container
     * @return this panel
     *****************************************************************************************/
    public JPanel getMainPanel(){ return m_Layout;}
    /******************************************************************************************
     * Init model inverting from original model
     *****************************************************************************************/
    private boolean initInvert() {
        // Geometry is captured only on the first call; later calls reuse it but still recompute
        // facing against the current insertion direction.
        if (!m_origSaved) {
            // grab the model triangles
            Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
            for (ControlledOverlay3D c : cs) {
                if (c instanceof ControlledOverlay3D) {
                    // Only the first visible dental model whose geometry is an
                    // IndexedTriangleArray is taken; the break below stops the search there.
                    if (c.isDentalModel() && c.isVisible()) {
                        Shape3D shape = c.getShape();
                        Geometry geom = shape.getGeometry();
                        if (geom instanceof IndexedTriangleArray) {
                            IndexedTriangleArray ita = (IndexedTriangleArray)geom;
                            m_origVertices = getCoordinates(ita);
                            m_origIndices = new int[ita.getIndexCount()];
                            ita.getCoordinateIndices(0, m_origIndices);
                            if (!m_modelStatsCalculated)
                            {
                                // first find average of each triangleside length
                                m_modelStatsCalculated = true;
                                Vector3f v;
                                double total = 0.0;
                                double count = 0.0;
                                // Sums all three edge lengths of every triangle and counts three
                                // edges per triangle; e.g. one triangle with edges 0.3, 0.4, 0.5
                                // averages 0.4. With no triangles the division is 0/0, which gives
                                // NaN, and every pass loop then runs zero times.
                                for (int tri=0; tri<m_origIndices.length/3; tri++)
                                {
                                    v = new Vector3f(m_origVertices[m_origIndices[tri*3+1]]);
                                    v.sub(m_origVertices[m_origIndices[tri*3+0]]);
                                    total += v.length();

                                    v = new Vector3f(m_origVertices[m_origIndices[tri*3+2]]);
                                    v.sub(m_origVertices[m_origIndices[tri*3+1]]);
                                    total += v.length();

                                    v = new Vector3f(m_origVertices[m_origIndices[tri*3+0]]);
                                    v.sub(m_origVertices[m_origIndices[tri*3+2]]);
                                    total += v.length();

                                    count += 3.0;
                                }
                                total /= count;
                                RxLogWriter.LOG.debug("DEBUG: Average triangle span = "+total+"mm");
                                // now calculate how many triangles to erode
                                m_numberOfTrianglesToErode = (float)(total*50.0);
                                RxLogWriter.LOG.debug("DEBUG: number of triangles to erode = "+m_numberOfTrianglesToErode);
                            }
                            m_origSaved = true;
                            m_invertOverlay = c;
                            // find model in implant model
                            int overlayId = c.getOverlayID();
                            if (((SectionUI)m_UI).m_Controller.getImplantPlanModel() != null)
                            {
                                HashMap<Integer, SurfaceOverlayModel> m = ((SectionUI)m_UI).m_Controller.getImplantPlanModel().getSurfaceOverlayModels();
                                if( m != null )
                                {
                                    SurfaceOverlayModel sm = m.get(overlayId);
                                    if (sm != null) {
                                        m_invertCSurfaceOverlay = sm.getSurfaceOverlay();
                                        m_invertSurfaceModel = sm;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        // no visible dental model with triangle geometry was found
        if (m_origIndices == null || m_origVertices == null) {
            return false;
        }
        // invert vertex index order (=swap clockwise for counter-clockwise vertex ordering)
        int[] newIndices = new int[m_origIndices.length];
        // Swaps the second and third index of each triangle, e.g. (a,b,c) becomes (a,c,b), which
        // reverses the winding and so flips the sign of the cross-product normal used for the
        // facing test.
        for (int i=0;i<newIndices.length;i+=3)
        {
            int thirdIndex = m_origIndices[i+2];
            newIndices[i] = m_origIndices[i];
            newIndices[i+2] = m_origIndices[i+1];
            newIndices[i+1] = thirdIndex;
        }

        // the is-vertex-candidate-for-invert boolean array (= for each vertex in array: true/false)
        m_isInvertCandidate = new boolean[m_origVertices.length];
        Arrays.fill(m_isInvertCandidate, false);
        // next is-triangle-visible array = for each triangle: true/false
        m_triangleVisible = new boolean[m_origIndices.length/3];
        Arrays.fill(m_triangleVisible, true);
        // Normals are not used by the facing test, so null is passed; on false every triangle
        // faced along the insertion direction.
        boolean ret = invertHideBackfacingTriangles(m_origVertices, newIndices, null, m_invertOverlay);
        if (ret)
        {
            // The inverted vertices share the original array; only the index order differs.
            m_invertVertices = m_origVertices;
            m_invertIndices = newIndices;
        }
        return ret;
    }
    /******************************************************************************************
     * Hide back facing triangles and return true if any triangle stays visible else false
     * (= all triangles are back facing)
     *
     * @param vertices vertinces for the current shape
     * @param indices triangle vertex indices for the current shape
     * @param normals normals for the current shape (= not in use)
     * @param overlay the ControlledOverlay3D class instance for this model
     *****************************************************************************************/
    private boolean invertHideBackfacingTriangles(Point3f[] vertices, int[] indices, Vector3f[] normals, ControlledOverlay3D overlay){
        boolean allHidden = true;
        Arrays.fill(m_triangleVisible, true);
        // Requires m_InsertionDirection to be set and m_triangleVisible to be allocated;
        // visibility is reset to all-visible first so each call starts clean.
        Vector3f direction = new Vector3f(m_InsertionDirection);
        Transform3D xform = new Transform3D();
        overlay.getTransform(xform);
        // The insertion direction is carried into the model's local frame by the inverse of the
        // overlay transform, so it can be compared with the raw vertex coordinates; transforming a
        // Vector3f ignores translation.
        xform.invert();
        xform.transform(direction);
        for( int i=0; i < indices.length/3; i++ ){
            Point3f v1 = vertices[indices[i*3]];
            Point3f v2 = vertices[indices[i*3+1]];
            Point3f v3 = vertices[indices[i*3+2]];

            Vector3f to2 = new Vector3f(v2);
            to2.sub(v1);
            Vector3f to3 = new Vector3f(v3);
            to3.sub(v1);

            // The normal is not normalised because only the sign of the dot product matters.
            Vector3f n = new Vector3f();
            n.cross(to2, to3);

            // A triangle is hidden when its normal points along the direction; a zero dot product
            // (degenerate or edge-on triangle) keeps it visible.
            if( direction.dot(n) > 0D ){
                m_triangleVisible[i] = false;
            } else allHidden = false;
        }
        return !allHidden;
    }
    /******************************************************************************************
     * Erode current visible model by 1 "row"  -> return true if success
     * else failure
     *****************************************************************************************/
    private boolean invertErode()
    {
        // One erode pass: first marks every vertex of every hidden triangle, then hides each
        // visible triangle touching a marked vertex. Marking finishes before any hiding, so a
        // single pass strips exactly one ring of triangles from every boundary.
        Arrays.fill(m_isInvertCandidate, false);

        for (int i=0; i<m_triangleVisible.length ;i++)
        {
            if (!m_triangleVisible[i])
            {
                m_isInvertCandidate[m_invertIndices[i*3+0]] = true;
                m_isInvertCandidate[m_invertIndices[i*3+1]] = true;
                m_isInvertCandidate[m_invertIndices[i*3+2]] = true;
            }
        }
        for (int i=0; i<m_triangleVisible.length ;i++)
        {
            if (m_triangleVisible[i])
            {
                // Any shared vertex is enough, so a visible triangle touching a hidden one only at
                // a corner is removed too.
                if (    m_isInvertCandidate[m_invertIndices[i*3+0]] ||
                        m_isInvertCandidate[m_invertIndices[i*3+1]] ||
                        m_isInvertCandidate[m_invertIndices[i*3+2]])
                {
                    m_triangleVisible[i] = false;
                }
            }
        }
        // Reports failure when the pass left no visible triangle, which invertModel treats as a
        // non-denture model.
        for (int i=0; i<m_triangleVisible.length ;i++)
        {
            if (m_triangleVisible[i])
            {
                return true;
            }
        }
        return false;
    }
    /******************************************************************************************
     * Expand current visible model by one "row"
     *****************************************************************************************/
    private void invertExpand()
    {
        // Mirror of invertErode: marks vertices of visible triangles and shows each hidden
        // triangle touching one, growing the visible region by one ring per call.
        Arrays.fill(m_isInvertCandidate, false);

        for (int i=0; i<m_triangleVisible.length ;i++)
        {
            if (m_triangleVisible[i])
            {
                m_isInvertCandidate[m_invertIndices[i*3+0]] = true;
                m_isInvertCandidate[m_invertIndices[i*3+1]] = true;
                m_isInvertCandidate[m_invertIndices[i*3+2]] = true;
            }
        }
        for (int i=0; i<m_triangleVisible.length ;i++)
        {
            if (!m_triangleVisible[i])
            {
                if (    m_isInvertCandidate[m_invertIndices[i*3+0]] ||
                        m_isInvertCandidate[m_invertIndices[i*3+1]] ||
                        m_isInvertCandidate[m_invertIndices[i*3+2]])
                {
                    m_triangleVisible[i] = true;
                }
            }
        }
    }
    /******************************************************************************************
     * Invert model: flood erode, flood fill and flood erode again from inverted model
     *****************************************************************************************/
    private void invertModel()
    {
        // Runs erode N, expand 3N, erode 2.1N, where N is m_numberOfTrianglesToErode; the
        // erode-then-expand pair removes small visible islands, and the later expand-then-erode
        // pair fills small hidden gaps. With N = 20 this is 20, 60 and 42 passes; with N = 20.5
        // the float bounds give 21, 62 and 44.
        if(!initInvert()){
            JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_NON_DENTURE_MODEL, ResImg3D.TITLE_NON_DENTURE_MODEL, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // first erode
        for (int i=0;i<m_numberOfTrianglesToErode ;i++)
        {
            // Any erode pass that leaves nothing visible aborts with the error dialog; the overlay
            // indices are untouched because they are only written after all passes succeed.
            if (!invertErode()) {
                JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_NON_DENTURE_MODEL, ResImg3D.TITLE_NON_DENTURE_MODEL, JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        // first expand
        for (int i=0;i<m_numberOfTrianglesToErode*3.0f ;i++)
        {
            invertExpand();
        }
        // second erode
        for (int i=0;i<m_numberOfTrianglesToErode*2.1f ;i++)
        {
            if (!invertErode()) {
                JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_NON_DENTURE_MODEL, ResImg3D.TITLE_NON_DENTURE_MODEL, JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // update model surface overlay class accordingly
        if (m_invertCSurfaceOverlay != null)
        {
            // Compacts the visible triangles into a new index array taken from the original
            // winding, e.g. visibility [true, false, true] yields 6 indices from triangles 0 and
            // 2.
            int visibleCount = 0;
            for (int i=0; i<m_triangleVisible.length ;i++) if (m_triangleVisible[i]) visibleCount++;
            int[] indices = new int[visibleCount*3];
            int j = 0;
            for (int i=0;i<m_origIndices.length/3;i++)
            {
                if (m_triangleVisible[i])
                {
                    indices[j*3+0] = m_origIndices[i*3+0];
                    indices[j*3+1] = m_origIndices[i*3+1];
                    indices[j*3+2] = m_origIndices[i*3+2];
                    j++;
                }
            }
            m_invertCSurfaceOverlay.setAllIndices(indices);
            invertUpdate3DModel();
        }else{
            RxLogWriter.LOG.debug("ERROR: Surface model does not exist!");
        }

    }

    /******************************************************************************************
     * Restore original model
     *****************************************************************************************/
    private void invertRestoreOriginal() {
        // Requires a prior invertModel that found the surface overlay and its model; it writes
        // back the full captured index array.
        m_invertCSurfaceOverlay.setAllIndices(m_origIndices);
        invertUpdate3DModel();
    }
    /******************************************************************************************
     * refresh 3D model
     *****************************************************************************************/
    private void invertUpdate3DModel() {
        // Rebuilds the shape from the overlay's current indices, then notifies the implant plan
        // model's listeners of the change.
        m_invertSurfaceModel.refreshShape3D();
        ((SectionUI)m_UI).m_Controller.getImplantPlanModel().fireModelChanges();
    }

   private void addCustomPrinterWithCurrentParameters()
   {
       // Builds a user-defined printer from the current thickness, tooth-gap and sleeve-gap fields
       // under a fixed name, marked non-factory, and stores it through the base proxy.
       Printer3DSettings.Printer3D printer = new Printer3DSettings.Printer3D();
       printer.name = "Custom parameters";
       printer.thickness = m_ThicknessTF.getDoubleValue();
       printer.gapToTeeth = gap.getDoubleValue();
       printer.gapToSleeve = m_SleeveGapTF.getDoubleValue();
       printer.isFactory = false;
       Printer3DSettings.addNewUserdefPrinter( printer, m_ImageController.getBaseProxy() );
   }
   /**
   * @param printerName Name of the available 3d printer to (pre)set tolerance
   */
    private void selectPrinter( String printerName )
    {
        // Matches names case-insensitively and fills the three fields from the first match; an
        // unknown or null name leaves the fields unchanged. m_printers must already be set by
        // populate3DPrinterCombo.
        if( printerName != null )
            for(Printer3DSettings.Printer3D pri : m_printers) {
                if(pri.name.equalsIgnoreCase(printerName)) {
                    m_ThicknessTF.setText(Double.toString(pri.thickness));
                    gap.setText(Double.toString(pri.gapToTeeth));
                    m_SleeveGapTF.setText(Double.toString(pri.gapToSleeve));
                    return;
                }
            }
    }
    /************************************************************************************
     * Add 3d printers
     **********************************************************************************/
    private void populate3DPrinterCombo()
    {
        // When the lookup returns null or nothing, both m_printers and the combo keep their
        // previous contents.
        Printer3DSettings.Printer3D[] printers = Printer3DSettings.get3DPrinters(m_ImageController.getBaseProxy());
        if (printers != null && printers.length>0) {
            m_printers = printers;
            // The old selection is read before removeAllItems clears it, so it can be restored if
            // a printer with that exact name is still in the new list.
            String old = (String)printer_selection.getSelectedItem();
            String oldValidated = null;
            printer_selection.removeAllItems();
            int i = 0;
            for(Printer3DSettings.Printer3D p : printers) {
                printer_selection.insertItemAt(p.name, i);
                if (p.name.equals(old)) oldValidated = old;
                i++;
            }
            // Falls back to the first printer when the previous name is gone or empty.
            if( oldValidated != null && oldValidated.length() > 0 ){
                printer_selection.setSelectedItem(oldValidated);
            }else if(printer_selection.getItemCount() > 0) printer_selection.setSelectedIndex(0);
        }
    }

    /******************************************************************************************
     * Update all sleeves, input new sleeve parameter with current ones and
     * copy new ones to renderer
     *****************************************************************************************/
    private void updateSleeves(){
        // Each visible implant except generic crowns gets a fresh SleeveHolder filled from the
        // next slot, so the slot index advances only for implants that receive a sleeve and must
        // stay below the 32 array slots.
        HashMap<Integer,ImplantModel> implants = getVisibleImplants(true);
        if( implants == null || implants.isEmpty() ) return;
        int imp = 0;
        ImplantModel overlay;
        SleeveHolder sleeve;
        CSleeve sleevi = null;
        for(int key : implants.keySet() ){
            overlay = implants.get(key);
            if( overlay.isGenericCrown() ) continue;
            sleevi = null;
            // When the implant already has a sleeve, its cut width and rotation override the
            // holder's cut values; the dimensions still come from the slot arrays.
            if( sleeveExistsForImplantModel(overlay) ){
                sleevi = overlay.getSleeveModel().getSleeve();
            }
            sleeve = new SleeveHolder();
            // use current parameters as defaults
            sleeve.collar_diam_inner = collar_diam_inner[imp];
            sleeve.collar_diam_outer = collar_diam_outer[imp];
            sleeve.collar_height = collar_height[imp];
            sleeve.collar_offset = collar_offset[imp];
            sleeve.collar_wall_thickness = collar_wall_thickness[imp];
            sleeve.flange_height = flange_height[imp];
            sleeve.flange_diam = flange_diam[imp];
            // update sleeve parameters from the implant's sleeve
            if( sleevi != null ){
                // The rotation is logged after conversion from radians to degrees.
                RxLogWriter.LOG.debug("GuideCreation:updateSleeves:got sleeve info from implant:"+(float)(sleevi.getRotation()/(Math.PI/180.0)));
                sleeve.cut_width = sleevi.getCutWidth();
                sleeve.cut_angle = sleevi.getRotation();
            }
            m_RendererPanel.getCubeRenderer().addSleeve(overlay,sleeve);
            imp++;
        }
    }
    /******************************************************************************************
     * Parse text fields to update variables
     *****************************************************************************************/
    private void parseTextFields( int sl, boolean updateLastKnownValue ){
        // A negative sl means use the current combo selection; sl 0 updates all 32 slots, while sl
        // k > 0 updates only slot k − 1, e.g. sl 3 updates slot 2.
        if( sl < 0 ) sl = implant_selection.getSelectedIndex();
        try{
            int minind = 0;
            int maxind = 32;
            if( sl > 0 ){
                minind = sl - 1;
                maxind = sl;
            }
            RxLogWriter.LOG.debug("GuideCreation:parseTextFields:sl:"+sl+":min:"+minind+":max:"+maxind);
            float newWallThickness = 0F;
            // get visible implant list
            HashMap<Integer,ImplantModel> implants = getVisibleImplants(true);
            for( int i=minind; i < maxind; i++ ){
                // Height and offset come from the shared fields plus the slot's own extra amount,
                // so slots can differ even though they share one text field.
                collar_height[i] = Float.parseFloat(height.getText()) + collar_height_extra[i];
                collar_offset[i] = Float.parseFloat(offset.getText()) + collar_offset_extra[i];
                // update current offset value?
                if( updateLastKnownValue && implants != null && !implants.isEmpty() && index_to_key.get(i) != null ){
                    // get key and overlay
                    int key = index_to_key.get(i);
                    ImplantModel implantModel = implants.get(key);
                    if( implantModel != null && sleeveExistsForImplantModel(implantModel) ){
                        CSleeve sleevi = implantModel.getSleeveModel().getSleeve();
                        if( sleevi != null )
                            last_known_offsets.put(key, sleevi.getImplantOffset());
                    }
                }
                collar_diam_inner[i] = Float.parseFloat(diam_inner.getText());
                float wall = Float.parseFloat(wall_thickness.getText());
                // wall thickness, use largest
                if( wall > newWallThickness ) newWallThickness = wall;
                // Outer diameter is inner plus two walls, e.g. inner 4.2 and wall 1.0 give 6.2.
                collar_diam_outer[i] = collar_diam_inner[i] + wall*2f;
                // Per-slot values are stored back under the implant key only when more than one
                // implant is listed.
                if( implant_list.size()>1 ) storeSleeveParams(collar_implant_key[i], i);
            }
            if( newWallThickness > 0.0001F ) holder_wall_thickness = newWallThickness;
            // Guide-wide values are parsed after the slot loop; a parse failure anywhere is only
            // logged, so values assigned before it keep their new contents and later ones keep
            // their old contents.
            guide_gap = Float.parseFloat(gap.getText());
            guide_sleeve_gap = Float.parseFloat(m_SleeveGapTF.getText());
            guide_thickness = Float.parseFloat(m_ThicknessTF.getText());
            strut_diameter = Float.parseFloat(m_StrutDiamTF.getText());
        }catch( Exception ex ){ RxLogWriter.LOG.error(ex); }
    }

    /**
     * Read once when the class loads; picks the ID shown before the name in addText: 0 the
     * external ID, 1 the person's other ID, anything else the numeric person ID.
     */
    /**
     * Read once from settings when the class is loaded and shared by all instances.
     */
    static int pidUsage = RxSettings.getGN( 52, 0 );
    /**
     * Written by the agree button and read back by showDisclaimer once the dialog is closed.
     */
    boolean agree = false;

    /**
     * Returns the agree flag after showing the dialog; it is true only when the agree button was
     * pressed, since cancel only disposes.
     */
    private boolean showDisclaimer() {
        // Reset so that an answer from an earlier call cannot carry over.
        agree = false;
        JTextArea text = new JTextArea();
        // This local dialog shadows the text_dialog field, which therefore still refers to the
        // text dialog from addText.
        RxDialog text_dialog = new RxDialog(m_UI.getMainFrame(), ResImg3D.L_GUIDE_DISCLAIMER + " ", true, false, true) {
            public void onOK() {
                dispose();
            }

            public int getHelpCode() {
                return -1;
            }
        };
        // Fixed 500 by 260 area for the wrapped, read-only disclaimer text.
        Dimension td = new Dimension(500, 260);
        text.setMinimumSize(td);
        text.setPreferredSize(td);
        text.setSize(td);
        text.setOpaque(false);
        text.setMargin(new Insets(10, 10, 10, 10));

        text_dialog.setSize(420, 370);
        text_dialog.setResizable(true);
        JButton cancel = new JButton(ResImg3D.L_CANCEL);
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                text_dialog.dispose();
            }
        });
        JButton create = new JButton(ResImg3D.L_GUIDE_DISCLAIMER_AGREE);
        text_dialog.setBackground(Color.BLACK);
        create.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                text_dialog.dispose();
                agree = true;
            }
        });
        UsageTrackingTools.register(create, "ResImg3D.L_GUIDE_DISCLAIMER_AGREE", "GuideCreation");

        PanelFactory.createRoundShadedBorder(cancel, false);
        PanelFactory.createRoundShadedBorder(create, false);

        JPanel base = PanelFactory.createEmptyPanel(1);
        JPanel cancelCreate = PanelFactory.createEmptyPanel(0);
        cancelCreate.setOpaque(false);
        cancelCreate.add(Box.createHorizontalGlue());
        cancelCreate.add(cancel);
        cancelCreate.add(Box.createHorizontalStrut(8));
        cancelCreate.add(create);

        text.setForeground(Color.WHITE);
        text.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 12));
        text.setText(ResImg3D.MSG_GUIDE_DISCLAIMER);
        text.setCaretColor(Color.WHITE);
        text.setAlignmentX(Component.LEFT_ALIGNMENT);
        text.setAlignmentY(Component.TOP_ALIGNMENT);
        text.setWrapStyleWord(true);
        text.setLineWrap(true);
        text.setEditable(false);
        base.add(text);
        base.add(Box.createVerticalStrut(8));
        base.add(cancelCreate);
        base.setOpaque(false);
        text_dialog.m_OutermostPanel.add(base);

        // Must come before setVisible, because Swing rejects a decoration change once a dialog is
        // displayable.
        text_dialog.setUndecorated(true);

        text_dialog.setLocationRelativeTo(m_UI);
        text_dialog.setVisible(true);

        return agree;
    }
    /**
     * Opens a non-blocking dialog prefilled with the patient's ID and name; Create renders the
     * visible text into an image and stamps it into the model at the spot the dialog covers on
     * screen. Without a voxelb buffer it only logs and returns.
     */
    private void addText() {
        if (guideParams.voxelb == null) {
            RxLogWriter.LOG.debug("no guide design buffer from preview to use");
            return;
        }
        final JTextArea text = new JTextArea();
        text_dialog = new RxDialog(m_UI.getMainFrame(), ResImg3D.L_GUIDE_TEXT_DRAG, false, false, true) {
            public void onOK() {
                dispose();
            }

            public int getHelpCode() {
                return -1;
            }
        };
        // Tiny minimum so the text area shrinks with the dialog; its size when Create is clicked
        // sets the size of the rendered image.
        text.setMinimumSize(new Dimension(5, 5));
        text.setOpaque(false);

        text_dialog.setSize(620, 260);
        text_dialog.setMinimumSize(new Dimension(220, 130));
        text_dialog.setResizable(true);
        JButton cancel = new JButton(ResBase.L_CANCEL);
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                text_dialog.dispose();
            }
        });
        UsageTrackingTools.register(cancel, "ResBase.L_CANCEL", "GuideCreation");

        // Text depth in millimetres, default 0.4, limited to 0.1 to 2.0 with one decimal; the
        // Create handler clamps again when parsing.
        final RxTextField textHeightTF = new RxTextField(8, 5, 4);
        textHeightTF.setMaxValue(2.0);
        textHeightTF.setMinValue(0.1);
        textHeightTF.setNumberOfDecimals(1);
        textHeightTF.setText(Float.toString(0.4f));

        JButton create = new JButton(ResImg3D.L_GUIDE_TEXT_CREATE);
        text_dialog.setBackground(Color.BLACK);
        create.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Render scale from the voxel size: above 0.15 gives 2, above 0.1 gives 3,
                // otherwise 4; a larger scale also gets a larger blur radius below.
                double scale = 4.0;
                if (GUIDE_AND_SPLINT_VOXEL_RESOLUTION > 0.1f) {
                    scale = 3.0;
                }
                if (GUIDE_AND_SPLINT_VOXEL_RESOLUTION > 0.15f) {
                    scale = 2.0;
                }
                // Font and area grow by the same factor so the text keeps its on-screen layout;
                // e.g. a 200 by 80 area at scale 3 becomes 600 by 240 with a 192-point font.
                text.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, (float) (64.0f * scale)));
                Dimension d = text.getSize();
                d.width *= scale;
                d.height *= scale;
                text.setSize(d);
                // Stops on a collapsed dialog, since an image cannot be created with zero width or
                // height.
                if (d.width < 5 || d.height < 5) {
                    RxLogWriter.LOG.debug("GuideCreation:text region too small");
                    text_dialog.dispose();
                    return;
                }
                // A new RGB image starts all black and the text area is not opaque, so only the
                // white glyphs are lit.
                BufferedImage bo = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = bo.createGraphics();
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                text.paint(g2);
                g2.dispose();
                // Softens the glyph edges before they become depth; radius 3, 2 or 1 follows scale
                // 4, 3 or 2.
                if (scale == 4.0) {
                    ImageTools.blurImage(bo, 3, 1, 0);
                } else if (scale == 3.0) {
                    ImageTools.blurImage(bo, 2, 1, 0);
                } else {
                    ImageTools.blurImage(bo, 1, 1, 0);
                }
                int xoff = 0, yoff = 0;
                // The text's screen position relative to the ray-tracing panel tells drawPixels
                // where in the view the text sits.
                Point p1 = m_RendererPanel.m_RayTracingPanel.getLocationOnScreen();
                Point p2 = text.getLocationOnScreen();
                xoff = p2.x - p1.x;
                yoff = p2.y - p1.y;
                Point3d offset = new Point3d(0, 0, 0);
                m_RendererPanel.getRayTracingPanel().updateRendRemovalData();
                m_RendererPanel.m_RayTracingPanel.truncateUndoBuffer();
                double text_height = 0.4;
                // Parses the typed depth and clamps it to the field's limits; unparsable input
                // keeps 0.4.
                try {
                    text_height = Double.parseDouble(textHeightTF.getText());
                    if (text_height < textHeightTF.getMinValueD()) {
                        text_height = textHeightTF.getMinValueD();
                    }
                    if (text_height > textHeightTF.getMaxValueD()) {
                        text_height = textHeightTF.getMaxValueD();
                    }
                } catch (NumberFormatException ex) {
                }
                // Scales inversely with the image plane width, e.g. 0.1 for a width of 500.
                double adder = 50.0 / m_RendererPanel.m_RayTracingPanel.getImagePlaneWidth();
                m_RendererPanel.m_RayTracingPanel.drawPixels(bo, xoff, yoff, null, null, offset, true, scale,
                        text_height, adder);
                // Redraws the 3D view so the stamped text shows at once, then closes the dialog.
                m_RendererPanel.m_RayTracingPanel.refresh3D();
                text_dialog.dispose();
            }

        });
        UsageTrackingTools.register(create, "ResImg3D.L_GUIDE_TEXT_CREATE", "GuideCreation");

        PanelFactory.createRoundShadedBorder(cancel, false);
        PanelFactory.createRoundShadedBorder(create, false);

        JPanel base = new JPanel();
        base.setLayout(new BorderLayout());
        JPanel cancelCreate = PanelFactory.createEmptyPanel(0);
        cancelCreate.setOpaque(false);
        cancelCreate.add(Box.createHorizontalGlue());

        JPanel depthRow = new JPanel();
        depthRow.setLayout(new BoxLayout(depthRow, BoxLayout.X_AXIS));
        depthRow.setOpaque(false);
        depthRow.add(new JLabel(ResImg3D.L_GUIDE_TEXT_DEPTH + " "));
        depthRow.add(textHeightTF);
        depthRow.add(new IncrementPanel(textHeightTF, 0.1, false, true));
        depthRow.add(new JLabel(" " + ResImg3D.L_MILLIMETERS));
        cancelCreate.add(depthRow);

        cancelCreate.add(Box.createHorizontalStrut(8));
        cancelCreate.add(create);
        cancelCreate.add(Box.createHorizontalStrut(8));
        cancelCreate.add(cancel);
        cancelCreate.setMinimumSize(cancelCreate.getPreferredSize());

        text.setForeground(Color.WHITE);
        text.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 64));

        String patient_name = m_UI.m_Img3DModule.m_CPatient.getName(RxSettings.getGN(51, 0));
        String dispID;
        if (pidUsage == 0) {
            dispID = m_UI.m_Img3DModule.m_CPatient.getExternalID();
        } else if (pidUsage == 1) {
            dispID = m_UI.m_Img3DModule.m_CPatient.getPerson().getOtherID();
        } else {
            dispID = Integer.toString(m_UI.m_Img3DModule.m_CPatient.getPersonID());
        }

        // Two lines of text: the ID chosen by pidUsage, then the name.
        text.setText(dispID + "\n" + patient_name);
        text.setCaretColor(Color.WHITE);
        text.setAlignmentX(Component.LEFT_ALIGNMENT);
        text.setAlignmentY(Component.TOP_ALIGNMENT);
        base.add(text, BorderLayout.CENTER);
        base.add(cancelCreate, BorderLayout.SOUTH);
        base.setOpaque(false);
        text_dialog.m_OutermostPanel.add(base);

        text.setBorder(null);

        text_dialog.setResizable(true);
        text_dialog.setLocationRelativeTo(m_RendererPanel);
        text_dialog.setVisible(true);
        // Opacity is set on a later event, after the dialog is shown, so the view beneath shows
        // through; where translucent windows are not supported the call throws, which is logged
        // and leaves the dialog opaque.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    text_dialog.setOpacity(0.5f);
                } catch (Exception ex) {
                    RxLogWriter.LOG.catching(ex);
                }
            }
        });
    }
    // Trilinear sample of slice data; falls back to the voxel itself near the edge, or -1 outside.
    public double interp(double xdd, double ydd, double zdd, int[][] data, int xsize) {
        // Integer parts pick the base voxel and the fractions are the weights; e.g. (2.25, 1.5, 0)
        // with xsize 10 gives base index 12 in slice 0, with xd 0.25 and yd 0.5.
        int noxif = (int) xdd;
        int noyif = (int) ydd;
        int nozif = (int) zdd;
        double xd = xdd - noxif;
        double yd = ydd - noyif;
        double zd = zdd - nozif;
        // offs1 is (x, y) in the row-major slice and offs3 is (x+1, y+1); offs3 - 1 and offs1 + 1
        // are the other two corners. In the example offs3 is 12 + 10 + 1 = 23.
        int offs1 = xsize * noyif + noxif;
        int offs3 = offs1 + xsize + 1;
        int nozifm1 = nozif + 1;
        // Full interpolation needs slices z and z+1 and the far corner offs3 inside the slice;
        // otherwise the base voxel is returned if it exists.
        if (nozif >= 0 && nozifm1 < data.length && offs1 >= 0 && offs3 < data[nozif].length && data[nozif] != null && data[nozifm1] != null) {
            double omzd = 1.0 - zd;
            double omyd = 1.0 - yd;
            // Blends along z first, then y, then x; with the example weights the corner at index
            // 12 gets 0.75 times 0.5 times its z blend.
            return ((data[nozif][offs1] * omzd + data[nozifm1][offs1] * zd) * omyd +
                    (data[nozif][offs3 - 1] * omzd + data[nozifm1][offs3 - 1] * zd) * yd) * (1.0 - xd) +
                    ((data[nozif][offs1 + 1] * omzd + data[nozifm1][offs1 + 1] * zd) * omyd +
                            (data[nozif][offs3] * omzd + data[nozifm1][offs3] * zd) * yd) * xd;
        } else if (nozif >= 0 && nozif < data.length && offs1 >= 0 && offs1 < data[nozif].length) {
            return data[nozif][offs1];
        }
        // -1 marks a point outside the data.
        return -1.0;
    }
    /**
     * Same sampling as the int version, for short slice data, with the same -1 result outside.
     */
    public double interp(double xdd, double ydd, double zdd, short[][] data, int xsize) {
        int noxif = (int) xdd;
        int noyif = (int) ydd;
        int nozif = (int) zdd;
        double xd = xdd - noxif;
        double yd = ydd - noyif;
        double zd = zdd - nozif;
        int offs1 = xsize * noyif + noxif;
        int offs3 = offs1 + xsize + 1;
        int nozifm1 = nozif + 1;
        if (nozif >= 0 && nozifm1 < data.length && offs1 >= 0 && offs3 < data[nozif].length && data[nozif] != null && data[nozifm1] != null) {
            double omzd = 1.0 - zd;
            double omyd = 1.0 - yd;
            return ((data[nozif][offs1] * omzd + data[nozifm1][offs1] * zd) * omyd +
                    (data[nozif][offs3 - 1] * omzd + data[nozifm1][offs3 - 1] * zd) * yd) * (1.0 - xd) +
                    ((data[nozif][offs1 + 1] * omzd + data[nozifm1][offs1 + 1] * zd) * omyd +
                            (data[nozif][offs3] * omzd + data[nozifm1][offs3] * zd) * yd) * xd;
        } else if (nozif >= 0 && nozif < data.length && offs1 >= 0 && offs1 < data[nozif].length) {
            return data[nozif][offs1];
        }
        return -1.0;
    }
/**
 * Counters updated by the worker tasks and never reset here, so they add up across calls: points
 * counts hits stored in hit_points, nosurf hits with no surface vector, goodnorms and badnorms
 * whether a normal could be built.
 */
        /**
         * Diagnostic counters; calcGuide zeroes them at the start of each run and
         * createGuideForModel only logs them.
         */
    int points = 0;
	/**
	 * Counts samples walked along segments by all threads of ensureCorrectGuideThickness; it is
	 * never reset here.
	 */
    int points2 = 0;
	/**
	 * Per-pass counts of samples that needed a ball and samples that were already thick enough;
	 * they are reset at the start of each pass and written to the debug log.
	 */
    int balls = 0;
    int goods = 0;
    int nosurf = 0;
    int badnorms = 0;
    int goodnorms = 0;
    /**
     * Value stored in voxelb for every voxel on a traced shape outline.
     */
    static final int GUIDE_SURFACE = 4000;
    /**
     * Cuts the shape with planes one unit apart, from minDir up to maxDir along principleDir, and
     * draws each cut outline in a bi_w by bi_h grayscale image. Every lit pixel is then marked as
     * GUIDE_SURFACE in params.voxelb, and the first outline for each plane is kept in dir_paths.
     * It returns only after the submitted work has finished.
     */
    private void rasterizeShapeOntoVoxelBuffer(int cpus, final double minDir, final double maxDir, final double fminx, final double fminy, final double fminz, final double step, final int bi_w, final int bi_h, final GeneralPath[] dir_paths, final RxVector3 vecUcMask, final Shape3DCalculationCache cache, final Shape3D shape,
                                               final Transform3D transform, final RxVector3 unitWidth, final RxVector3 unitHeight, final RxVector3 unitDepth, final int xSize, final int ySize, final int zSize, final double gen_scale, final double draw_gen_scale, final double draw_offset, final double foff, final double drawxoff, final int ball_radius, final int gap_radius,
                                               final int[][] voxelii, final int[][] voxelcc, final int principleDir, final GuideParams params) {

        // A single task covers the whole range, so one pool thread traces every plane from minDir
        // to maxDir.
        cpus = 1;
        Future<?>[] myFutures = new Future<?>[cpus];
        for (int t = 0; t < cpus; t++) {
            final double startDir = minDir + t * step;
            // The last task ends at maxDir, so a range that step does not divide evenly is still
            // covered.
            final double stopDir = (t == cpus - 1) ? maxDir : ((t + 1) * step) + minDir;
            Runnable exec = new Runnable() {
                @Override
                public void run() {

                    // Each task has its own image, mapper and coordinate array, so tasks share
                    // only voxelb, dir_paths and the progress fields.
                    BufferedImage dir_slice = new BufferedImage(bi_w, bi_h, BufferedImage.TYPE_BYTE_GRAY);
                    double valDir;
                    int[] coordMapper = new int[3];
                    initializeCoordinateMapper(coordMapper, principleDir);

                    double[] k1 = new double[3];

                    for (valDir = startDir; valDir < stopDir; valDir += 1.0) {

                        // Plane position in shape units: the plane value divided by gen_scale
                        // along the axis that vecUcMask selects, shifted by drawxoff in x; e.g.
                        // valDir 30 with gen_scale 2 gives 15.
                        RxVector3 uc = new RxVector3((valDir / gen_scale) * vecUcMask.x - drawxoff,
                                (valDir / gen_scale) * vecUcMask.y, (valDir / gen_scale) * vecUcMask.z);

                        GeneralPath gp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, transform, pixelsize, unitWidth, unitHeight, unitDepth, uc, xSize, ySize, zSize);
                        // Rounds the distance from minDir to an array slot, e.g. valDir 12.0 with
                        // minDir 10.0 gives slot 2; a path already stored there is kept.
                        int slot = (int) (valDir - minDir + 0.5);
                        if (dir_paths[slot] == null) {
                            dir_paths[slot] = gp;
                        }

                        Graphics2D g2 = dir_slice.createGraphics();

                        g2.setColor(Color.WHITE);
                        // Only scales up, mapping shape units onto slice pixels; factors at or
                        // below 1 draw unscaled.
                        if (draw_gen_scale > 1.0) {
                            g2.scale(draw_gen_scale, draw_gen_scale);
                        }
                        // draw, not fill, so only the outline is marked and the interior is not.
                        g2.draw(gp);
                        g2.dispose();

                        byte[] bdata = ((DataBufferByte) dir_slice.getRaster().getDataBuffer()).getData();
                        for (int iy = 0; iy < bi_h; iy++) {
                            double diy = iy;
                            for (int ix = 0; ix < bi_w; ix++) {
                                double dix = ix;
                                // Any nonzero gray value counts as part of the outline.
                                if ((bdata[iy * bi_w + ix] & 0xff) > 0) {
                                    // coordMapper places the plane value and the pixel row and
                                    // column into k1, whose slots 0, 1 and 2 are then read as z, y
                                    // and x.
                                    k1[coordMapper[0]] = valDir;
                                    k1[coordMapper[1]] = diy;
                                    k1[coordMapper[2]] = dix;

                                    // Shifts by the bounds minimum plus foff and rounds to the
                                    // nearest voxel, with x also shifted by drawxoff; e.g. k1[0]
                                    // 20.4, fminz 10 and foff 2 give kiz 12.
                                    int kiz = (int) (k1[0] - fminz + foff + 0.5);
                                    int kiy = (int) (k1[1] - fminy + foff + 0.5);
                                    int kix = (int) (k1[2] - fminx - drawxoff + foff + 0.5);

                                    // Row-major within a slice: row kiy times xsize plus column
                                    // kix.
                                    params.voxelb[kiz][kiy * xsize + kix] = GUIDE_SURFACE;
                                }
                            }
                        }
                        // Clears the image so the next plane starts blank; without this, outlines
                        // would pile up across planes.
                        Arrays.fill(bdata, (byte) 0);
                        // Each plane adds pstep to the shared progress and reports its
                        // whole-number part.
                        prog += pstep;
                        setProgress(params, (int) prog);
                    }
                }
            };
            myFutures[t] = m_ThreadPool.submit(exec);
        }
        // Blocks until each task completes, so callers can read voxelb and dir_paths right after
        // this returns.
        for (int t = 0; t < cpus; t++) {
            try {
				myFutures[t].get();
			} catch (Exception e) {
					
			}
        }
    }

	/**
	 * Only logged here, as scaledes/scaledesn after each rasterizing round.
	 */
	int scaledes = 0;
	int scaledesn = 0;
	private void rasterizeFullShapeOntoVoxelBuffer(final int cpus, double minDir, double maxDir, final double fminx, final double fminy, final double fminz,
			final double step, final int bi_w, final int bi_h, final GeneralPath[] dir_paths, final RxVector3 vecUcMask,
			final Shape3DCalculationCache cache, final Shape3D shape, final Vector4f[][] vec_vol, final Transform3D transform, final RxVector3 unitWidth,
			final RxVector3 unitHeight, final RxVector3 unitDepth, final int xs, final int ys, final int zs, final int xSize, final int ySize, final int zSize,
			final double gen_scale, final double draw_gen_scale2, final double draw_offset, final double foff, final double drawxoff,
			final double pixelCentererX, final double pixelCentererY, final double pixelCentererZ, final short[][] voxelbaf, final int principleDir,
			GuideParams params) {

		// The worker count comes from params.cpus, which prepareForGuideCalculation also used to
		// size the pool, rather than from the cpus argument.
		final int FINAL_CPU_COUNT = params.cpus;

		final Future<?>[] myFutures = new Future[FINAL_CPU_COUNT];

		// Full shape rasterization into the voxel buffer

		for (int t = 0; t < FINAL_CPU_COUNT; t++) {
			// The sweep is padded by 100 on each side, and the last worker runs to the padded end.
			// For example, with minDir 10, maxDir 50, step 35 and two CPUs, worker 0 covers -90 to
			// -55 and worker 1 covers -55 to 150.
			final double startDir = minDir - 100 + t * step;
			final double stopDir = t == FINAL_CPU_COUNT - 1 ? maxDir + 100 : (t + 1) * step + (minDir - 100);

			Runnable exec = new Runnable() {

				public void run() {
					try {
						// Each worker owns its image and scratch arrays, so no locking is needed
						// for them; only the volume buffers and the path array are shared.
						BufferedImage dir_slice = new BufferedImage(bi_w, bi_h, BufferedImage.TYPE_BYTE_GRAY);
						int[] coordMapper = new int[3];
						initializeCoordinateMapper(coordMapper, principleDir);
						double k1[] = new double[3];

						for (double dirVal = startDir; dirVal < stopDir; dirVal++) {
							// The plane offset is the direction value divided by gen_scale and
							// placed on the one axis that the mask vector selects.
							RxVector3 uc = new RxVector3(vecUcMask.x * (dirVal / gen_scale), vecUcMask.y * (dirVal / gen_scale), vecUcMask.z
									* (dirVal / gen_scale));
							GeneralPath gp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, transform, pixelsize, unitWidth, unitHeight,
									unitDepth, uc, xs * 2, ys * 2, zs);

							// Slices are indexed relative to minDir and rounded, so dirVal 12 with
							// minDir 10 goes to slot 2. Planes in the padded margin fall outside
							// the array and are drawn but not stored.
							int slot = (int) (dirVal - minDir + 0.5);
							if (slot >= 0 && slot < dir_paths.length)
								dir_paths[slot] = gp;

							Graphics2D g2 = dir_slice.createGraphics();
							g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
							g2.setColor(Color.WHITE);
							g2.translate(drawxoff, 0);

							// The outline is enlarged only when the draw scale exceeds 1; every
							// pixel coordinate is divided by the same factor later.
							if (draw_gen_scale2 > 1)
								g2.scale(draw_gen_scale2, draw_gen_scale2);

							g2.draw(gp);

							g2.dispose();

							byte[] bdata = ((DataBufferByte) dir_slice.getRaster().getDataBuffer()).getData();

							for (int iy = 0; iy < bi_h; iy++)
								for (int ix = 0; ix < bi_w; ix++) {
									int v = (bdata[iy * bi_w + ix] & 0xFF);
									if (v != 0) {
										// *draw_gen_scale2 since direction coordinate was multiplied by
										// draw_gen_scale2, and others need to be matched.
										k1[coordMapper[0]] = dirVal * draw_gen_scale2;
										k1[coordMapper[1]] = iy;
										k1[coordMapper[2]] = ix - drawxoff;

										// The values are converted back to volume indices by
										// dividing by the draw scale, subtracting the bounding
										// minimum and adding the margin offset. For example,
										// column 40 with draw scale 4, fminx 2 and foff 5 gives
										// 13, which rounds to voxel 13.
										float fiz = (float) ((k1[0] / draw_gen_scale2) - fminz + foff);
										float fiy = (float) ((k1[1] / draw_gen_scale2) - fminy + foff);
										float fix = (float) ((k1[2] / draw_gen_scale2) - fminx + foff);
										int kiz = (int) (fiz + 0.5);
										int kiy = (int) (fiy + 0.5);
										int kix = (int) (fix + 0.5);

										// The centring offsets shift only the stored sub-voxel
										// position, not the voxel index chosen above.
										fiz += pixelCentererZ;
										fiy += pixelCentererY;
										fix += pixelCentererX;

										// The pixel's antialiasing coverage becomes the weight.
										// xyz holds the weighted position sum and w holds the
										// weight total, so xyz divided by w is the
										// coverage-weighted mean point in that voxel.
										float w = v / 255f;

										// Pixels whose voxel lies outside the allocated volume are
										// dropped, so the margin must cover the whole outline.
										if (kiz >= 0 && kiy >= 0 && kix >= 0 && kiz < zSize && kiy < ySize && kix < xSize) {
											if (vec_vol[kiz][kiy * xSize + kix] == null)
												vec_vol[kiz][kiy * xSize + kix] = new Vector4f(fix * w, fiy * w, fiz * w, w);
											else {
												Vector4f old = vec_vol[kiz][kiy * xSize + kix];
												old.x += fix * w;
												old.y += fiy * w;
												old.z += fiz * w;
												old.w += w;
											}
											addBallHere2(kiz, kiy, kix, 7, voxelbaf);
										}

									}

								}// ix

							// The image is reused for the next plane, so it is cleared here;
							// otherwise earlier outlines would be counted again.
							java.util.Arrays.fill(bdata, (byte) 0);

							prog += pstep;
							setProgress(params, (int) prog);
						}// dirVal
					} catch (Throwable e) {
						RxLogWriter.LOG.catching(e);
					}
				}

			};
			myFutures[t] = m_ThreadPool.submit(exec);
		}

		// Wait for all workers to finish
		for (int t = 0; t < FINAL_CPU_COUNT; t++) {
			try {
				myFutures[t].get();
			} catch (Exception e1) {
			}
		}

	}// rasterizeFullShapeOntoVoxelBuffer
	private boolean prepareForGuideCalculation(ControlledOverlay3D c, Geometry geom, GuideParams params, boolean resetExtremes) {

		// The pool is created only on the first call, so its size stays at the processor count
		// seen at that time.
		params.cpus = Runtime.getRuntime().availableProcessors();
		
		if (m_ThreadPool==null)
			m_ThreadPool = Executors.newFixedThreadPool(params.cpus);

		if (normal_quality == null)
			gen_scale = 1;
		else {
			if (normal_quality.isSelected()) {
				gen_scale = 1;
			} else {
				gen_scale = 2;
			}
		}
		GuideVoxelCube cube = getVoxelCube();
		params.data = cube.getData();

		params.xs = guideParams.dataXs;
		
		// The Y extent is twice the stored data Y size, and the Z extent adds the rounded zShift
		// to the cube depth.
		params.ys = guideParams.dataYs*2;
		
		params.zs = cube.getSizeZ() + (int) (guideParams.zShift + 0.5f);

		RxLogWriter.LOG.debug("VOLUMEX:" + params.xs + ":VOLUMEY:" + params.ys + ":VOLUMEZ:" + params.zs + ":RES:" + GUIDE_AND_SPLINT_VOXEL_RESOLUTION);

		IndexedTriangleArray ta = (IndexedTriangleArray) geom;
		params.tf = new Transform3D();
		c.getTransform(params.tf);
		transformed_coords = null;
		// This must run before the sizes below, which use the extremes fields. A false result
		// aborts preparation with an error dialog, and nothing is allocated.
		boolean res = calcTransformedCoords( ta, params.tf, resetExtremes);

		if(!res) {
			JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_GUIDE_AREA_TOO_SMALL, ResImg3D.ERR_GUIDE_AREA_TOO_SMALL, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		m_TriangleArray = ta;
		m_Transform = params.tf;
		
		params.crad = (int) (full_width * gen_scale);

		if (params.crad < 3)
			params.crad = 3;
		if (params.crad > 100)
			params.crad = 100;

		params.rad = params.crad;
		params.rad2 = params.rad * params.rad;
		params.cgrad = (int) (gap_width * gen_scale);
		// This is the unrounded gap radius, kept as a double and set to 0 for a negative gap
		// width.
		params.dgrad = gap_width < 0 ? 0 : gap_width * gen_scale;

		if (params.cgrad < 0)
			params.cgrad = 0;
		if (params.cgrad > params.crad - 1)
			params.cgrad = params.crad - 1;

		params.gap_rad = params.cgrad;
		params.gap_rad2 = params.gap_rad * params.gap_rad;

		RxLogWriter.LOG.debug("GUIDE VOXEL RADIUS:" + params.rad + ":GAP RADIUS:" + params.gap_rad);

		// The margin is 79 voxels plus the radius; crad 16 gives buff 95 and off 47, so the mesh
		// sits roughly centred in each buffer.
		int buff = (int) (12.0 / GUIDE_AND_SPLINT_VOXEL_RESOLUTION) + params.crad;
		params.off = buff / 2;

		zsize = (int) (maxz - minz + buff);
		ysize = (int) (maxy - miny + buff);
		xsize = (int) (maxx - minx + buff);

		xz_paths = null;
		yz_paths = null;
		xy_paths = null;
		xz_paths_extraction = null;
		yz_paths_extraction = null;
		xy_paths_extraction = null;

		prev_gen_scale = gen_scale;
		prev_rad = params.rad;
		prev_grad = params.gap_rad;
		prev_xsize = xsize;
		prev_ysize = ysize;
		prev_zsize = zsize;

		// The logged byte count covers one short buffer; five volume buffers are allocated right
		// after, two of them int-sized.
		RxLogWriter.LOG.debug("GuideCreation:allocating buf:Z:" + zsize + ":Y:" + ysize + ":X:" + xsize + "=" + (zsize * ysize * xsize * 2) + " bytes");
		params.voxelba = new short[zsize][ysize * xsize];
		params.voxelba_ext = new short[zsize][ysize * xsize];
		params.voxelbaf = new short[zsize][ysize * xsize];
		params.voxelii = new int[zsize][ysize * xsize];
		params.voxelcc = new int[zsize][ysize * xsize];

		// This divides 60 progress units over all planes of the sweeps; an extent of 100 in both x
		// and y gives 60 / 1200 = 0.05 per plane.
		pstep = 60. / (3 * (maxy - miny) + 300 + 3 * (maxx - minx) + 300);
		prog = 0;

		params.draw_gen_scale = 1;
		// Outlines for the voxel buffer are drawn at four times resolution, so the second set of
		// image sizes is four times the volume extents.
		params.draw_gen_scale2 = 4;

		params.bi_xs = (int) (params.xs * params.draw_gen_scale);
		params.bi_ys = (int) (params.ys * params.draw_gen_scale);
		params.bi_zs = (int) (params.zs * params.draw_gen_scale);
		params.bi_xs2 = (int) (params.xs * params.draw_gen_scale2);
		params.bi_ys2 = (int) (params.ys * params.draw_gen_scale2);
		params.bi_zs2 = (int) (params.zs * params.draw_gen_scale2);

		xz_slice = new BufferedImage(params.bi_xs, params.bi_zs, BufferedImage.TYPE_BYTE_GRAY);
		yz_slice = new BufferedImage(params.bi_ys, params.bi_zs, BufferedImage.TYPE_BYTE_GRAY);
		xy_slice = new BufferedImage(params.bi_xs, params.bi_ys, BufferedImage.TYPE_BYTE_GRAY);
		
		// The extraction images exist only while extraction is in use; otherwise those fields keep
		// their earlier values.
		if (m_ExtractionInUse) {
			xz_slice_extraction = new BufferedImage(params.bi_xs, params.bi_zs, BufferedImage.TYPE_BYTE_GRAY);
			yz_slice_extraction = new BufferedImage(params.bi_ys, params.bi_zs, BufferedImage.TYPE_BYTE_GRAY);
			xy_slice_extraction = new BufferedImage(params.bi_xs, params.bi_ys, BufferedImage.TYPE_BYTE_GRAY);
		}
		
		scaledes = 0;
		scaledesn = 0;

		// There is one path slot per unit of extent plus two: the xz paths are indexed by y, the
		// yz paths by x and the xy paths by z.
		if (xz_paths == null || xz_paths.length != (int) (maxy - miny) + 2) {
			xz_paths = new GeneralPath[(int) (maxy - miny) + 2];
			yz_paths = new GeneralPath[(int) (maxx - minx) + 2];
			xy_paths = new GeneralPath[(int) (maxz - minz) + 2];
			if (m_ExtractionInUse) {
				xz_paths_extraction = new GeneralPath[(int) (maxy - miny) + 2];
				yz_paths_extraction = new GeneralPath[(int) (maxx - minx) + 2];
				xy_paths_extraction = new GeneralPath[(int) (maxz - minz) + 2];
			}
		}

		params.voxelb = new short[zsize][ysize * xsize];

		// calculate look-up table
		initLookUp(params.rad, params.gap_rad, 200, 200);

		// For each sweep axis, depth is the sweep direction and width and height span the drawn
		// plane; for the y sweep, width is x, height is z and depth is y.
		params.uwy = new RxVector3(1, 0, 0);
		params.uhy = new RxVector3(0, 0, 1);
		params.udy = new RxVector3(0, 1, 0);

		params.uwx = new RxVector3(0, 1, 0);
		params.uhx = new RxVector3(0, 0, 1);
		params.udx = new RxVector3(1, 0, 0);

		params.uwz = new RxVector3(1, 0, 0);
		params.uhz = new RxVector3(0, 1, 0);
		params.udz = new RxVector3(0, 0, 1);

		final int width = xsize;
		final int height = ysize;
		final int numFrames = zsize;

		// Debug dialog showing the voxel volume slice by slice
		class DebugView extends RxDialog {

			public DebugView(String title) {
				super(GuideCreation.this.m_App.getMainFrame(), title, false, true);

				// The panel is fixed at twice the volume's x and y size.
				Dimension d = new Dimension(width * 2, height * 2);

				Container co = getContentPane();
				co.setLayout(new BoxLayout(co, BoxLayout.Y_AXIS));

				// The slider covers indices 0 to zsize-1 and starts near the middle; zsize 200
				// gives a start of 99. Because zsize includes the margin, the start is never below
				// 0.
				final JSlider solle = new JSlider(JSlider.HORIZONTAL, 0, numFrames - 1, numFrames / 2 - 1);

				@SuppressWarnings("serial")
				final JPanel polle = new JPanel() {
					@Override
					protected void paintComponent(Graphics g) {
						super.paintComponent(g);
						g.setColor(Color.BLACK);
						g.fillRect(0, 0, getWidth(), getHeight());
						g.setColor(Color.WHITE);
						g.drawString("" + solle.getValue(), 20, 30);
					}
				};

				solle.getModel().addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						polle.repaint();
					}
				});
				co.add(polle);
				co.add(solle);

				polle.setSize(d);
				polle.setPreferredSize(d);
				polle.setMaximumSize(d);
				polle.setMinimumSize(d);

				addOkCancelPanel();
				pack();
			}

			@Override
			public void onOK() {
				dispose();
			}

			@Override
			protected int getHelpCode() {
				return 0;
			}
		}

		// Reaching here means every buffer, image and path array has been allocated for the
		// current bounds and scale.
		return true;
	}

	/**
	 * drawShapeOntoVoxelBuffers sets this to null just before it allocates vec_vol, so the table
	 * can be reclaimed.
	 */
	int[][][]			lookup03;

	private void createGuideBulkVolume(final Shape3D shape, final GuideParams params) {
		
		// The pool is created lazily so that either method may run first.
		if (m_ThreadPool == null) {
			m_ThreadPool = Executors.newFixedThreadPool(params.cpus);
		}
		
		double yrange = maxy - miny;
		// Each axis range is split into one slab per thread; for example, miny 10, maxy 110 and 4
		// cpus give a ystep of 25.
		double ystep = yrange / params.cpus;
		final double fminy = miny;
		
		double xrange = maxx - minx;
		double xstep = xrange / params.cpus;
		final double fminx = minx;
		
		double zrange = maxz - minz;
		double zstep =  zrange / params.cpus;
		final double fminz = minz;
			
		final double foff = params.off;
		
		Shape3DCalculationCache cache = null;
		
		// ###############################################        
		// x                                           #       
		// ###############################################

		RxLogWriter.LOG.debug("rasterizing 3d shape x-dir...");
		
		RxVector3 tuc = new RxVector3(0.0,miny,0.0);
		cache = new Shape3DCalculationCache();				
		// Intersects the shape with the plane through y = miny, filling the cache that the
		// rasterizer reuses for the x-direction pass.
		GeneralPath tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwy, params.uhy, params.udy, tuc, params.xs, params.zs, params.zs, m_SelectedTriangles, (byte)1);
		// When minx is negative, the offset -minx*draw_gen_scale shifts x into non-negative image
		// space; minx -12.5 at scale 2 gives 25. The trailing code is 1 here, 2 for the y pass and
		// 0 for the z pass.
		rasterizeShapeOntoVoxelBuffer(params.cpus, miny,maxy,fminx,fminy,fminz,ystep,params.bi_xs,params.bi_zs,xz_paths,new RxVector3(0.0,1.0,0.0),cache,shape,params.tf,params.uwy,params.uhy,params.udy,params.xs,params.zs,params.zs,gen_scale,params.draw_gen_scale,(minx<0.0?-minx*params.draw_gen_scale:0.0),foff,(minx<0.0?-minx*params.draw_gen_scale:0.0),params.rad,params.gap_rad,params.voxelii,params.voxelcc,1,params);
		
		
		// ###############################################        
		// y                                           #       
		// ###############################################

		RxLogWriter.LOG.debug("rasterizing 3d shape y-dir...");
		
		// This plane passes through x = minx and is swept across x into the yz paths.
		tuc = new RxVector3(minx,0.0,0.0);
		cache = new Shape3DCalculationCache();
		tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwx, params.uhx, params.udx, tuc, params.ys, params.zs, params.zs, m_SelectedTriangles, (byte)1);
		rasterizeShapeOntoVoxelBuffer(params.cpus, minx,maxx,fminx,fminy,fminz,xstep,params.bi_ys,params.bi_zs,yz_paths,new RxVector3(1.0,0.0,0.0),cache,shape,params.tf,params.uwx,params.uhx,params.udx,params.ys,params.zs,params.zs,gen_scale,params.draw_gen_scale,0.0,foff,0.0,params.rad,params.gap_rad,params.voxelii,params.voxelcc,2,params);

			
		// ###############################################        
		// z                                           #       
		// ###############################################

		RxLogWriter.LOG.debug("rasterizing 3d shape z-dir...");
		
		// This plane passes through z = minz and is swept across z into the xy paths.
		tuc = new RxVector3(0.0,0.0,minz);
		cache = new Shape3DCalculationCache();
		tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwz, params.uhz, params.udz, tuc, params.xs, params.ys, params.zs, m_SelectedTriangles, (byte)1);
		rasterizeShapeOntoVoxelBuffer(params.cpus, minz,maxz,fminx,fminy,fminz,zstep,params.bi_xs,params.bi_ys,xy_paths,new RxVector3(0.0,0.0,1.0),cache,shape,params.tf,params.uwz,params.uhz,params.udz,params.xs,params.ys,params.zs,gen_scale,params.draw_gen_scale,0.0,foff,0.0,params.rad,params.gap_rad,params.voxelii,params.voxelcc,0,params);
		
		RxLogWriter.LOG.debug("rasterizing done..." + scaledes + "/" + scaledesn);
		
		// ###############################################        
		// now for the slooow bit; -++
		// ###############################################

		initLookUp(params.rad, params.gap_rad, 200, 200);
		
		// Scans every voxel; each z slice is a flat row-major array indexed y*xsize+x.
		for (int z = 0; z < zsize; z++) {
			for (int y = 0; y < ysize; y++) {
				for (int x = 0; x < xsize; x++) {
					// With xsize 200, the voxel at x 5, y 3 is at index 605.
					if (params.voxelb[z][y*xsize+x] == 4000) {
						addBallHere(z, y, x, params.rad, params.gap_rad, params.voxelii, params.voxelcc, 0);
						// The 4000 marker is cleared once its ball is added, so a later scan does
						// not add the ball again.
						params.voxelb[z][y*xsize+x] = 0;
					}
				}
			}
		}
	
		// Repeats the three passes with selector 2 into the extraction paths, writing to the same
		// voxelii and voxelcc arrays; no ball scan follows.
		if (m_ExtractionInUse) {
			// ###############################################        
			// x                                           #       
			// ###############################################

			RxLogWriter.LOG.debug("rasterizing 3d extraction shape x-dir...");
			
			tuc = new RxVector3(0.0,miny,0.0);
			cache = new Shape3DCalculationCache();
			tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwy, params.uhy, params.udy, tuc, params.xs, params.zs, params.zs, m_SelectedTriangles, (byte)2);
			rasterizeShapeOntoVoxelBuffer(params.cpus, miny,maxy,fminx,fminy,fminz,ystep,params.bi_xs,params.bi_zs,xz_paths_extraction,new RxVector3(0.0,1.0,0.0),cache,shape,params.tf,params.uwy,params.uhy,params.udy,params.xs,params.zs,params.zs,gen_scale,params.draw_gen_scale,(minx<0.0?-minx*params.draw_gen_scale:0.0),foff,(minx<0.0?-minx*params.draw_gen_scale:0.0),params.rad,params.gap_rad,params.voxelii,params.voxelcc,1,params);

			// ###############################################        
			// y                                           #       
			// ###############################################

			RxLogWriter.LOG.debug("rasterizing 3d extraction shape y-dir...");
			
			tuc = new RxVector3(minx,0.0,0.0);
			cache = new Shape3DCalculationCache();
			tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwx, params.uhx, params.udx, tuc, params.ys, params.zs, params.zs, m_SelectedTriangles, (byte)2);
			rasterizeShapeOntoVoxelBuffer(params.cpus, minx,maxx,fminx,fminy,fminz,xstep,params.bi_ys,params.bi_zs,yz_paths_extraction,new RxVector3(1.0,0.0,0.0),cache,shape,params.tf,params.uwx,params.uhx,params.udx,params.ys,params.zs,params.zs,gen_scale,params.draw_gen_scale,0.0,foff,0.0,params.rad,params.gap_rad,params.voxelii,params.voxelcc,2,params);

			// ###############################################        
			// z                                           #       
			// ###############################################

			RxLogWriter.LOG.debug("rasterizing 3d extraction shape z-dir...");
			
			tuc = new RxVector3(0.0,0.0,minz);
			cache = new Shape3DCalculationCache();
			tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwz, params.uhz, params.udz, tuc, params.xs, params.ys, params.zs, m_SelectedTriangles, (byte)2);
			rasterizeShapeOntoVoxelBuffer(params.cpus, minz,maxz,fminx,fminy,fminz,zstep,params.bi_xs,params.bi_ys,xy_paths_extraction,new RxVector3(0.0,0.0,1.0),cache,shape,params.tf,params.uwz,params.uhz,params.udz,params.xs,params.ys,params.zs,gen_scale,params.draw_gen_scale,0.0,foff,0.0,params.rad,params.gap_rad,params.voxelii,params.voxelcc,0,params);

			RxLogWriter.LOG.debug("rasterizing done..." + scaledes + "/" + scaledesn);
		}
		
	}

	/**
	 * Needs voxelii and voxelcc from createGuideBulkVolume, and leaves vec_vol holding per-voxel
	 * vectors divided by their weight.
	 */
	private void drawShapeOntoVoxelBuffers(final Shape3D shape, final GuideParams params) {
		
		// set density value for each voxel... darker -> low den value,,, bright -> high den value...
		long avec = 0;
		long avecc = 0;
		int rollers = 0;
		
		for (int z = 0; z < zsize; z++) {
			for (int y = 0; y < ysize; y++) {
				for (int x = 0; x < xsize; x++) {
					// A voxel with a negative voxelii is counted as a roller and gets the base
					// density 100.
					if (params.voxelii[z][y*xsize+x] < 0) {
						rollers++;
						params.voxelb[z][y*xsize+x] = 100;
					} else
						if (params.voxelcc[z][y*xsize+x] > 0) {
							avec += params.voxelcc[z][y*xsize+x];
							avecc++;
							// The density is 100 plus ten times the ratio ii/cc; ii 30 and cc 4
							// give 7.5, so the value is 175, truncated by the short cast.
							params.voxelb[z][y*xsize+x] = (short) (100.0+((double)params.voxelii[z][y*xsize+x] / (double)params.voxelcc[z][y*xsize+x])*10.0);
						} else {
							params.voxelb[z][y*xsize+x] = 100;
						}
				}
			} 
		}

		// The guard keeps avec / avecc from dividing by zero when no voxel had counts.
		if (avecc > 0) {
			RxLogWriter.LOG.debug("ave counts:" + (avec / avecc) + ":rollers:" + rollers);
		}
		
		
		
		// fix g on voxels
		drawGuideGap(minx, maxx, miny, maxy, minz, maxz, params.off, 1, 1, params.voxelba, xz_paths,yz_paths,xy_paths,xz_slice,yz_slice,xy_slice,prog,pstep, (short) 4000, params.draw_gen_scale);
		if (m_ExtractionInUse) {
			drawGuideGap(minx, maxx, miny, maxy, minz, maxz, params.off, 1, 1, params.voxelba_ext, xz_paths_extraction,yz_paths_extraction,xy_paths_extraction,xz_slice_extraction,yz_slice_extraction,xy_slice_extraction,prog,pstep, (short) 4000, params.draw_gen_scale);
		}

		lookup03 = null;
		// Cells stay null until the full-shape rasterizer writes them, which is why the loop below
		// checks for null.
		params.vec_vol = new Vector4f[zsize][ysize*xsize];
		
		initLookUp2(7, 1, 4000);
		
		// Each array gets one slot per unit of range plus two; for example, miny 10.4 and maxy
		// 110.9 give (int)100.5 + 2 = 102.
		xz_paths = new GeneralPath[(int)(maxy-miny)+2];
		yz_paths = new GeneralPath[(int)(maxx-minx)+2];
		xy_paths = new GeneralPath[(int)(maxz-minz)+2];
		
		if (m_ThreadPool == null) {
			m_ThreadPool = Executors.newFixedThreadPool(params.cpus);
		}
		
		// ###############################################        
		// x                                           #       
		// ###############################################
		
		Shape3DCalculationCache cache = new Shape3DCalculationCache();
		// Each range is padded by 200 before it is split, so with a range of 100 and 4 cpus every
		// slab is 75 wide.
		double yrange = maxy - miny + 200.0f;
		double ystep = yrange / params.cpus;
		final double fminy = miny;
		
		double xrange = maxx - minx + 200.0f;
		double xstep = xrange / params.cpus;
		final double fminx = minx;
		
		double zrange = maxz - minz + 200.0f;
		double zstep =  zrange / params.cpus;
		final double fminz = minz;
		
		final double foff = params.off;
		
		RxLogWriter.LOG.debug("MINX:" + minx + ":MAXX:" + maxx + ":MINY:" + miny + ":MAXY:" + maxy + ":MINZ:" + minz + ":MAXZ:" + maxz);
		
		RxLogWriter.LOG.debug("rasterizing 3d shape x-dir...!!!");
		
		RxVector3 tuc = new RxVector3(0.0,miny,0.0);
		// The null triangle list with selector 0 slices the whole shape, using xs and ys doubled
		// for this pass.
		GeneralPath tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwy, params.uhy, params.udy, tuc, params.xs*2, params.ys*2, params.zs, null, (byte)0);
		// In the three triples (0.5,0,0.5), (0,0.5,0.5) and (0.5,0.5,0), the 0 is in the component
		// of that pass's plane normal.
		rasterizeFullShapeOntoVoxelBuffer(params.cpus, miny,maxy,fminx,fminy,fminz,ystep,params.bi_xs2,params.bi_zs2,xz_paths,new RxVector3(0.0,1.0,0.0),cache,shape,params.vec_vol,params.tf,params.uwy,params.uhy,params.udy,params.xs,params.ys,params.zs,xsize,ysize,zsize,gen_scale,params.draw_gen_scale2,(minx<0.0?-minx*params.draw_gen_scale2:0.0),foff,(minx<0.0?-minx*params.draw_gen_scale2:0.0),0.5,0.0,0.5,params.voxelbaf,1,params);
		
		
		// ###############################################        
		// y                                           #       
		// ###############################################

		RxLogWriter.LOG.debug("rasterizing 3d shape y-dir...!!!");
		
		tuc = new RxVector3(minx,0.0,0.0);
		cache = new Shape3DCalculationCache();
		tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwx, params.uhx, params.udx, tuc, params.xs*2, params.ys*2, params.zs, null, (byte)0);
		rasterizeFullShapeOntoVoxelBuffer(params.cpus, minx,maxx,fminx,fminy,fminz,xstep,params.bi_ys2,params.bi_zs2,yz_paths,new RxVector3(1.0,0.0,0.0),cache,shape,params.vec_vol,params.tf,params.uwx,params.uhx,params.udx,params.xs,params.ys,params.zs,xsize,ysize,zsize,gen_scale,params.draw_gen_scale2,0.0,foff,0.0,0.0,0.5,0.5,params.voxelbaf,2,params);

			
		// ###############################################        
		// z                                           #       
		// ###############################################

		RxLogWriter.LOG.debug("rasterizing 3d shape z-dir...!!!");
		
		tuc = new RxVector3(0.0,0.0,minz);
		cache = new Shape3DCalculationCache();
		tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwz, params.uhz, params.udz, tuc, params.xs*2, params.ys*2, params.zs, null, (byte)0);
		rasterizeFullShapeOntoVoxelBuffer(params.cpus, minz,maxz,fminx,fminy,fminz,zstep,params.bi_xs2,params.bi_ys2,xy_paths,new RxVector3(0.0,0.0,1.0),cache,shape,params.vec_vol,params.tf,params.uwz,params.uhz,params.udz,params.xs,params.ys,params.zs,xsize,ysize,zsize,gen_scale,params.draw_gen_scale2,0.0,foff,0.0,0.5,0.5,0.0,params.voxelbaf,0,params);
		
		RxLogWriter.LOG.debug("!");
		
		RxLogWriter.LOG.debug("rasterizing done...");

		float maxw = 0.0f;
		float avew = 0.0f;
		float avewc = 0.0f;
		// Divides each vector's x, y and z by its weight w; a w of 0 would give infinity or NaN.
		for (int z = 0; z < zsize; z++) {
			for (int y = 0; y < ysize; y++) {
				for (int x = 0; x < xsize; x++) {
					Vector4f v = params.vec_vol[z][y*xsize+x];
					if (v!=null) {
						avew += v.w;
						avewc += 1.0f;
						if (v.w > maxw) {
							maxw = v.w;
						}
						v.x /= v.w;
						v.y /= v.w;
						v.z /= v.w;
					}
				} 
			} 
		}
		// avewc is nonzero only if at least one voxel was written, so the average can be taken
		// safely.
		if (avewc > 0.0f) {
			RxLogWriter.LOG.debug("MAXW:"+maxw+":AVE:"+(avew/avewc));
		}
		
	}
	/**
	 * Both flags are final false, so any code they guard never runs.
	 */
	final boolean		DEBUG_write_images = false;
	final boolean		DEBUG_fix_raytracing_peaks = false;

/**
 * Needs params.voxelbaf, voxelba and vec_vol filled and cpus above zero, plus voxelba_ext when
 * m_ExtractionInUse is set; all results are written into params.
 */
private void removeOccludedMaterialbyCastingRaysFromInsertionDirection(GuideParams params, short[][] volumeToRemoveFrom)

{
	// First we rotate the axes to the insertion direction

	params.unit_x = m_InsertionDirection.x;
	params.unit_y = m_InsertionDirection.y;
	params.unit_z = -m_InsertionDirection.z;

	Vector3d unit = new Vector3d(params.unit_x,params.unit_y,params.unit_z); // Defines the ray direction
	// The ray direction must not be parallel to rand, otherwise cross1 has zero length and cannot
	// be normalized into a valid axis.
	Vector3d rand = new Vector3d(1,0,-1); // An arbitrary vector used to build the base axes

	// The final ray tracing base axes for x and y directions
	Vector3d cross1 = new Vector3d();
	// cross1 and cross2 are unit vectors perpendicular to the ray and to each other; together they
	// span the plane rays start from.
	cross1.cross(unit,rand);
	cross1.normalize();

	Vector3d cross2 = new Vector3d();
	cross2.cross(unit,cross1);
	cross2.normalize();

	Vector3d cross3 = new Vector3d(cross1);cross3.scale(-1.0);
	Vector3d cross4 = new Vector3d(cross2);cross4.scale(-1.0);

	RxLogWriter.LOG.debug("UNIT:"+unit);
	RxLogWriter.LOG.debug("CROSS1:"+cross1);
	RxLogWriter.LOG.debug("CROSS2:"+cross2);

    // find enough much outside bounding box dimensions of the object in order to start ray tracing from that point  

	Vector3d centroid = new Vector3d(xsize/2,ysize/2,zsize/2);
	double centroid_length = centroid.length();
    
	Vector3d startpoint = new Vector3d(centroid); 
	// Stepping back by centroid_length along the ray puts the start plane outside the volume
	// whatever the direction.
	startpoint.x -= m_InsertionDirection.x*centroid_length;
	startpoint.y -= m_InsertionDirection.y*centroid_length;
	startpoint.z += m_InsertionDirection.z*centroid_length; // + is correct!
	    		 	    
	// Shifts the plane corner by half the size plus a 50-voxel border along each plane axis; ysize
	// pairs with cross1 (rows) and xsize with cross2 (columns).
	startpoint.x -= (ysize/2+50)*cross1.x;
	startpoint.x -= (xsize/2+50)*cross2.x; // Add border
	startpoint.y -= (ysize/2+50)*cross1.y;
	startpoint.y -= (xsize/2+50)*cross2.y; // Add border
	startpoint.z -= (ysize/2+50)*cross1.z;
	startpoint.z -= (xsize/2+50)*cross2.z; // Add border
	    		 	    
	      		 	    
	// Plane positions run over xsize+100 at 0.5 steps, giving 2*xsize+200 samples; for xsize 400
	// that is 1000 columns, hit_x from 0 to 999.
	params.trace_x = xsize*2+200; // This is higher resolution than original voxel data
	params.trace_y = ysize*2+200; // This is higher resolution than original voxel data
	params.hit_points = new Point3i[params.trace_y][params.trace_x]; 
	params.hit_pointsF = new Point3i[params.trace_y][params.trace_x];
	params.hit_pointsD = new Point3d[params.trace_y][params.trace_x];
	params.hit_pointsD_onExtractionArea = new boolean[params.trace_y][params.trace_x];
	params.hit_normals = new Vector3d[params.trace_y][params.trace_x];
	params.dont_go_here = new byte[zsize][xsize*ysize];
	params.silhouette_i = new BufferedImage(params.trace_x,params.trace_y,BufferedImage.TYPE_BYTE_GRAY);	                                    
	// silhouette is the image's own backing array, so every write to it shows up in silhouette_i.
	params.silhouette = ((DataBufferByte) params.silhouette_i.getRaster().getDataBuffer()).getData();	                                       
	// Number of steps each ray took before its hit; 0 is left for rays without a hit.
	double[][] ray_steps = new double[params.trace_y][params.trace_x];	                                    
	
	//Multithreaded speed up by:
	if (m_ThreadPool==null)
		m_ThreadPool = Executors.newFixedThreadPool(params.cpus);
	
	Future<?>[] myFutures = new Future[params.cpus];
	// Example: ysize 400 and 4 CPUs give ystep 125 and bands 0-125, 125-250, 250-375 and 375-500;
	// the last band always ends at ysize+100 to pick up any remainder of the integer division.
	params.ystep = (ysize+100)/params.cpus;
	
	for (int t=0;t<params.cpus;t++)
	{
		final double starty = t*params.ystep;
		final double stopy = (t==(params.cpus-1) ? ysize+100 : ((t+1)*params.ystep));
		
		Runnable exec = new Runnable()
		{
			public void run()
			{
				try
				{
					// y_plane moves by 0.5 from starty, so hit_y equals 2*y_plane and bands fill
					// disjoint rows of the shared arrays.
					int hit_y = (int) (starty*2);
			    	for (double y_plane=starty;y_plane<stopy;y_plane+=0.5)
					{
					    // At this block we have new plane to be traced
				    	int hit_x = 0;
					    for (double x_plane=0;x_plane<xsize+100;x_plane+=0.5)
					    {
					    	double x = startpoint.x + y_plane*cross1.x + x_plane*cross2.x; 
					    	double y = startpoint.y + y_plane*cross1.y + x_plane*cross2.y;
					    	double z = startpoint.z + y_plane*cross1.z + x_plane*cross2.z;
					    	
					    	boolean guide_found = false;
					    	Point3d guide_pos = null;
								
					    	// Each step adds (unit_x, unit_y, unit_z); 2*centroid_length steps
					    	// take the ray from the start plane through the far side.
					    	for (int ray_step=0;ray_step<centroid_length*2;ray_step++)
					    	{
								  // Adding 0.5 before the int cast rounds to the nearest voxel for
								  // non-negative coordinates.
								  int iz=(int) (z+0.5);
								  int iy=(int) (y+0.5);
								  int ix=(int) (x+0.5);
								
								  // The one-voxel margin keeps the ±1 neighbour reads below inside
								  // the arrays.
								  if (iz >= 1 && iz < (zsize-1) && iy >= 1 && iy < (ysize-1) && ix >= 1 && ix < (xsize-1))
								  {
  								  int v=params.voxelbaf[iz][iy*xsize+ix];
								  
  								  // Unsigned gray 128 marks a plain hit; hit_pointsF takes every
  								  // hit, hit_points only those kept by the test below.
  								  if (v==4000)
								  {
									params.silhouette[hit_y*params.trace_x+hit_x]= (byte) -128;
										
									params.hit_pointsF[hit_y][hit_x]=new Point3i(ix,iy,iz);
									
									boolean copy = true;
									boolean extract = false;

									int v2000= params.voxelba[iz][iy*xsize+ix];
									int v20m0= params.voxelba[iz][(iy-1)*xsize+ix];
									int v20p0= params.voxelba[iz][(iy+1)*xsize+ix];
									int v200m= params.voxelba[iz][iy*xsize+(ix-1)];
									int v200p= params.voxelba[iz][iy*xsize+(ix+1)];

									int v2m00= params.voxelba[iz-1][iy*xsize+ix];
									int v2mm0= params.voxelba[iz-1][(iy-1)*xsize+ix];
									int v2mp0= params.voxelba[iz-1][(iy+1)*xsize+ix];
									int v2m0m= params.voxelba[iz-1][iy*xsize+(ix-1)];
									int v2m0p= params.voxelba[iz-1][iy*xsize+(ix+1)];

									int v2p00= params.voxelba[iz+1][iy*xsize+ix];
									int v2pm0= params.voxelba[iz+1][(iy-1)*xsize+ix];
									int v2pp0= params.voxelba[iz+1][(iy+1)*xsize+ix];
									int v2p0m= params.voxelba[iz+1][iy*xsize+(ix-1)];
									int v2p0p= params.voxelba[iz+1][iy*xsize+(ix+1)];
										
										
									// Checks a 15-voxel cross (centre and four in-plane neighbours
									// on this slice and the slices above and below) in voxelba;
									// with no 4000 there the pixel becomes 255 and the hit stays
									// out of hit_points.
									if (v2000==4000 || 
										v20m0==4000 || 
										v20p0==4000 || 
										v200m==4000 || 
										v200p==4000 || 
										v2m00==4000 || 
										v2mm0==4000 || 
										v2mp0==4000 || 
										v2m0m==4000 || 
										v2m0p==4000 || 
										v2p00==4000 || 
										v2pm0==4000 || 
										v2pp0==4000 || 
										v2p0m==4000 || 
										v2p0p==4000) 
										{
											//OK
										}										
									else
									{										
											params.silhouette[hit_y*params.trace_x+hit_x]= (byte) -1;											
											copy = false;
									}
															        
										
									// Same cross test on voxelba_ext; a match sets 192 and
									// extract, overriding either earlier gray level but not the
									// copy decision.
									if (m_ExtractionInUse) // Extraction field occlusion also
									{
										 v2000= params.voxelba_ext[iz][iy*xsize+ix];
										 v20m0= params.voxelba_ext[iz][(iy-1)*xsize+ix];
										 v20p0= params.voxelba_ext[iz][(iy+1)*xsize+ix];
										 v200m= params.voxelba_ext[iz][iy*xsize+(ix-1)];
										 v200p= params.voxelba_ext[iz][iy*xsize+(ix+1)];
	
										 v2m00= params.voxelba_ext[iz-1][iy*xsize+ix];
										 v2mm0= params.voxelba_ext[iz-1][(iy-1)*xsize+ix];
										 v2mp0= params.voxelba_ext[iz-1][(iy+1)*xsize+ix];
										 v2m0m= params.voxelba_ext[iz-1][iy*xsize+(ix-1)];
										 v2m0p= params.voxelba_ext[iz-1][iy*xsize+(ix+1)];
	
										 v2p00= params.voxelba_ext[iz+1][iy*xsize+ix];
										 v2pm0= params.voxelba_ext[iz+1][(iy-1)*xsize+ix];
										 v2pp0= params.voxelba_ext[iz+1][(iy+1)*xsize+ix];
										 v2p0m= params.voxelba_ext[iz+1][iy*xsize+(ix-1)];
										 v2p0p= params.voxelba_ext[iz+1][iy*xsize+(ix+1)];
											
											
										if (v2000==4000 || 
											v20m0==4000 || 
											v20p0==4000 || 
											v200m==4000 || 
											v200p==4000 || 
											v2m00==4000 || 
											v2mm0==4000 || 
											v2mp0==4000 || 
											v2m0m==4000 || 
											v2m0p==4000 || 
											v2p00==4000 || 
											v2pm0==4000 || 
											v2pp0==4000 || 
											v2p0m==4000 || 
											v2p0p==4000) 
											{
												//OK. On top of guide is extraction area..
												extract = true;
												params.silhouette[hit_y*params.trace_x+hit_x]= (byte) -64;
											}
																    		  
										int v2=params.voxelba_ext[iz][iy*xsize+ix];
									}
										

	
									
									if (copy)
									{
										points++;
										params.hit_points[hit_y][hit_x]=new Point3i(ix,iy,iz);
									}
									
									
		    					  	// Depth is stored as the step count, later used for hole
		    					  	// filling and the depth scaling.
		    					  	ray_steps[hit_y][hit_x] = (double) ray_step;
									
		    					  	// Search for the surface to get the right depth
									Vector4f surface = null;
									try
									{																				
										// Without a surface vector at the hit, tries voxels one
										// step back, one forward and two forward along the ray; an
										// index out of range throws and leaves surface as it was
										// at that moment.
										surface = params.vec_vol[iz][iy*xsize+ix];
										if (surface == null)
										{
											// Try if we had sub pixel hit, find it's neibour	    									 
													iz=(int) (z-params.unit_z+0.5);
													iy=(int) (y-params.unit_y+0.5);
													ix=(int) (x-params.unit_x+0.5);
													surface = params.vec_vol[iz][iy*xsize+ix];
											if (surface == null)
											{
												iz=(int) (z+params.unit_z+0.5);
												iy=(int) (y+params.unit_y+0.5);
												ix=(int) (x+params.unit_x+0.5);
												surface = params.vec_vol[iz][iy*xsize+ix];
												if (surface == null)
												{
													iz=(int) (z+2*params.unit_z+0.5);
													iy=(int) (y+2*params.unit_y+0.5);
													ix=(int) (x+2*params.unit_x+0.5);
													surface = params.vec_vol[iz][iy*xsize+ix];
													if (surface == null)
													{
														iz=(int) (z-2*params.unit_z+0.5);
														iy=(int) (y-2*params.unit_y+0.5);
														ix=(int) (x-2*params.unit_x+0.5);
													}
													surface = params.vec_vol[iz][iy*xsize+ix];
												}
											}
										}
									}	
									catch (Exception ee)
									{
									}
									// When a surface vector exists, its x, y, z replace the ray
									// position as the stored point; otherwise the ray sample
									// position is stored.
									if (surface != null)
									{
										double sx = startpoint.x + y_plane*cross1.x + x_plane*cross2.x; // original depth buffer tracking coordinates
										double sy = startpoint.y + y_plane*cross1.y + x_plane*cross2.y;
										double sz = startpoint.z + y_plane*cross1.z + x_plane*cross2.z;
										  
										// Search for a perpendicular point to the ray line
										Vector3d ray = new Vector3d(params.unit_x,params.unit_y,params.unit_z);
										Vector3d csur = new Vector3d(sx-surface.x, sy-surface.y, sz-surface.z); // dif	    									
										double proj = ray.dot(csur);
										ray.scale(proj);
										double rx = -ray.x + sx;
										double ry = -ray.y + sy;
										double rz = -ray.z + sz;		    									
										x = rx;
										y = ry;
										z = rz;

										x = surface.x;
										y = surface.y;
										z = surface.z;
										  
									}
									else					
									{nosurf++;
									}

									params.hit_pointsD[hit_y][hit_x] = new Point3d(x,y,z);
									// OR keeps a true flag once set.
									params.hit_pointsD_onExtractionArea[hit_y][hit_x] |= extract;
									// Lets compute normal vector
									double norm_x = x-3*params.unit_x; // Go little past the surface point
									double norm_y = y-3*params.unit_y;
									double norm_z = z-3*params.unit_z;

									iz=(int) (norm_z+0.5);
									iy=(int) (norm_y+0.5);
									ix=(int) (norm_x+0.5);
										
									try
									{
										Vector3d normal;
										int diffz = -999999;
										int diffy = -999999;
										int diffx = -999999;
										// Builds each axis gradient from voxelbaf at ±2 and ±1,
										// falling back to ±1 alone; any sample equal to 4000 rules
										// that form out. Example z: +2=10, +1=8, -1=4, -2=2 gives
										// diffz=(10+8)-(4+2)=12.
										int vzppy00x00= (int) params.voxelbaf[iz+2][iy*xsize+ix];
										int vzp0y00x00= (int) params.voxelbaf[iz+1][iy*xsize+ix];
										int vzmmy00x00= (int) params.voxelbaf[iz-2][iy*xsize+ix];
										int vzm0y00x00= (int) params.voxelbaf[iz-1][iy*xsize+ix];
											
										int vz00yppx00= (int) params.voxelbaf[iz][(iy+2)*xsize+ix];
										int vz00yp0x00= (int) params.voxelbaf[iz][(iy+1)*xsize+ix];
										int vz00ymmx00= (int) params.voxelbaf[iz][(iy-2)*xsize+ix];
										int vz00ym0x00= (int) params.voxelbaf[iz][(iy-1)*xsize+ix];
											
										int vz00y00xpp= (int) params.voxelbaf[iz][iy*xsize+(ix+2)];
										int vz00y00xp0= (int) params.voxelbaf[iz][iy*xsize+(ix+1)];
										int vz00y00xmm= (int) params.voxelbaf[iz][iy*xsize+(ix-2)];
										int vz00y00xm0= (int) params.voxelbaf[iz][iy*xsize+(ix-1)];

										if ( vzppy00x00!=4000 &&vzp0y00x00!=4000 && vzmmy00x00!=4000 && vzm0y00x00!=4000)
											diffz = (int) ( (vzppy00x00 + vzp0y00x00 - (vzmmy00x00 + vzm0y00x00))  );
										else
										if (vzp0y00x00!=4000 && vzm0y00x00 !=4000)
											diffz = (int) ( (vzp0y00x00 - vzm0y00x00)  );
										
										if ( vz00yppx00!=4000 && vz00yp0x00!=4000 && vz00ymmx00!=4000 && vz00ym0x00!=4000)
											diffy = (int) ( (vz00yppx00 + vz00yp0x00 - (vz00ymmx00 + vz00ym0x00)) );
										else
										if (vz00yp0x00!=4000 && vz00ym0x00 !=4000)
											diffy = (int) ( (vz00yp0x00 - vz00ym0x00) );

										if ( vz00y00xpp!=4000 && vz00y00xp0!=4000 && vz00y00xmm!=4000 && vz00y00xm0!=4000)
											diffx = (int) ( (vz00y00xpp + vz00y00xp0 - (vz00y00xmm + vz00y00xm0)) );
										else
										if (vz00y00xp0!=4000 && vz00y00xm0 !=4000)
											diffx = (int) ( (vz00y00xp0 - vz00y00xm0) );
											
											
										// -999999 marks an axis with no gradient; a normal is
										// stored only when all three axes have one, and it points
										// toward higher voxelbaf values.
										if (diffx!=-999999 && diffy!=-999999 && diffz!=-999999)
										{
											normal = new Vector3d(diffx,diffy,diffz);
											normal.normalize();
											params.hit_normals[hit_y][hit_x] = normal;
											goodnorms++;
										}
										else
										{
											badnorms++;
										}
									  }
									  catch (Exception ex)
									  {
									  }

									  //Sub-pixel casting to fill nasty staircase what came from other axis
									  x += params.unit_x;
									  y += params.unit_y;
									  z += params.unit_z;
									  iz=(int) (z+0.5); // We will get new surface layer this way
									  iy=(int) (y+0.5);
									  ix=(int) (x+0.5);
									  if (iz >= 1 && iz < (zsize-1) && iy >= 1 && iy < (ysize-1) &&  ix >= 1 && ix < (xsize-1))
									  {
										do
										{
											params.dont_go_here[iz][iy*xsize+ix]=2;
											x += params.unit_x/2;
											y += params.unit_y/2;
											z += params.unit_z/2;
											// Remove also subpixel
											removePoint(x, y, z, volumeToRemoveFrom,0.5);
												
											iz=(int) (z+0.5); // We will get new surface layer this way
											iy=(int) (y+0.5);
											ix=(int) (x+0.5);
										} while (iz >= 1 && iz < (zsize-1) && iy >= 1 && iy < (ysize-1) &&  ix >= 1 && ix < (xsize-1));
									  }
										  
									  // One hit per ray: leaving the step loop skips the advance
									  // below.
									  break; // finished with this ray	
								  }
								  }
									
								  z += params.unit_z;
								  y += params.unit_y;
								  x += params.unit_x;
									
							  }// for ray_step
							  
						  // Columns advance for every sample, hit or not, keeping hit_x aligned
						  // with x_plane.
						  hit_x++;
					    }// for x plane
					    hit_y++;
				   }	// for y_plane
				}	 
				catch (Exception ex)
				{
					RxLogWriter.LOG.error(ex);
				}		
				
			}};
			
			myFutures[t]=m_ThreadPool.submit(exec);

	}
	
	// Blocks until every band is done; exceptions from get are dropped here, and each task logs
	// its own.
	for (int t=0;t<params.cpus;t++)
	{
			try
			{
				myFutures[t].get();
			}
			catch (Exception e)
			{
			}
	}

			
	//Get fill the depth?
	double[][] ray_steps2 = new double[params.trace_y][params.trace_x];
			
	// The labeling pass runs on a copy (threshold 1, hole size 1000*gen_scale, holes filled,
	// badmark 111); pixels where the copy now differs from silhouette are treated as holes to
	// interpolate.
	byte[] filled_version = new byte[params.silhouette.length];
	System.arraycopy(params.silhouette,0,filled_version,0,params.silhouette.length);
			
	// Get internal holes
	start2DLabeling(params.trace_y,params.trace_x,filled_version,1,(int)(1000*gen_scale),true,0,111);

	int changes = 0;
	int interps = 0;
			
	// sqrt(32) is the distance to a (±4,±4) corner, so weight is 1 there and about 5.66 for a
	// direct neighbour at distance 1.
	double maxdistance = Math.sqrt(32);
	for (int y=0;y<params.trace_y;y++)
	{
		for (int x=0;x<params.trace_x;x++)
		{
			int off = y*params.trace_x+x;
			ray_steps2[y][x]=ray_steps[y][x];
			if (filled_version[off] != params.silhouette[off])
			{
				changes++;
				// We should interpolate the depth and normal
				// At first we build the voxel positions
						
				double ax=0,ay=0,az=0,nx=0,ny=0,nz=0;
				double cc=0,nc=0,rs=0,rc=0;
				int sc=0,dc=0,ec=0;
						
				// 9x9 window around the hole, clipped to the grid and skipping the centre.
				for (int yy=y-4;yy<=y+4;yy++)
				{
					if (yy < 0 || yy >= params.trace_y) continue;
					for (int xx=x-4;xx<=x+4;xx++)
					{
						if ( (xx < 0 || xx >= params.trace_x)  )
							continue;
						
						if (xx == x && yy == y) continue;
						
						double distance = Math.sqrt((xx-x)*(xx-x)+
								  (yy-y)*(yy-y));
						
						double weight = 1+((double)(maxdistance-distance));
						 
						// Position averages use neighbours with a stored point; normals are
						// weighted separately by nc; sc, dc and ec count neighbours at 255, 128
						// and 192 without weights.
						if (params.hit_pointsD[yy][xx] != null)
						{
							ax += params.hit_pointsD[yy][xx].x * weight;
							ay += params.hit_pointsD[yy][xx].y * weight;
							az += params.hit_pointsD[yy][xx].z * weight;
							if (params.hit_normals[yy][xx] != null)
							{            		  		  	
								nx += params.hit_normals[yy][xx].x * weight;
								ny += params.hit_normals[yy][xx].y * weight;
								nz += params.hit_normals[yy][xx].z * weight;
								nc += 1*weight;
							}
							cc+=1 * weight; 
							
							if ((params.silhouette[yy*params.trace_x+xx]&0xFF)==255)
								sc++;
							
							if ((params.silhouette[yy*params.trace_x+xx]&0xFF)==128)
								dc++;
							
							if ((params.silhouette[yy*params.trace_x+xx]&0xFF)==192)
								ec++;
							
							
						}
						if (ray_steps[yy][xx] > 0)
						{
							rs += ray_steps[yy][xx] * weight;
							rc += 1 * weight;
						}
					}	
				}
						
				// Depth is interpolated only where the ray itself recorded no step.
				if (ray_steps[y][x] == 0 && rc > 0) // Fill in a missing ray step
					ray_steps2[y][x] = rs / rc;
						
				if (cc > 0)
				{
					ax /= cc;
					ay /= cc;
					az /= cc;
					params.hit_pointsD[y][x] = new Point3d(ax,ay,az);
				}
				if (nc > 0)
				{
					nx /= nc;
					ny /= nc;
					nz /= nc;
					params.hit_normals[y][x] = new Vector3d(nx,ny,nz);
					params.hit_normals[y][x].normalize(); 
				}
				
				int iz=(int) (az+0.5);
				int iy=(int) (ay+0.5);
				int ix=(int) (ax+0.5);
					
				// Strict majority of the three vote counts picks which hit arrays get the
				// interpolated voxel; a tie assigns none.
				if (sc > dc && sc > ec)
					params.hit_pointsF[y][x] = new Point3i(ix,iy,iz);
						
				if (dc > sc && dc > ec)
					params.hit_points[y][x] = new Point3i(ix,iy,iz);
						
				if (ec > sc && ec > dc)
				{
					params.hit_pointsF[y][x] = new Point3i(ix,iy,iz);
					params.hit_points[y][x] = new Point3i(ix,iy,iz);
					params.hit_pointsD_onExtractionArea[y][x] |= true;
					params.silhouette[off] = (byte) -64;
				}
						
				interps++;
				// A labeled value of 128, 192 or 255 replaces the pixel's gray level; other values
				// leave what was set above.
				if ((filled_version[off]&0xFF) == 128)
					params.silhouette[off] = (byte) -128;
				if ((filled_version[off]&0xFF) == 192)
					params.silhouette[off] = (byte) -64;
					if ((filled_version[off]&0xFF) == 255)
						params.silhouette[off] = (byte) -1; // Is this one ever?  
			}
		}	
	}
	// Saves the level-coded silhouette before the depth scaling overwrites it.
	byte[] backup = new byte[params.silhouette.length];
	System.arraycopy(params.silhouette,0,backup,0,params.silhouette.length);
				    	

//Filter the depthfield
	double minstep=999999,maxstep=0;
			
	// Finds the nonzero depth range, skipping a 2-pixel border.
	for (int y=2;y<params.trace_y-2;y++)
			{
				for (int x=2;x<params.trace_x-2;x++)
				{
					if (ray_steps2[y][x] != 0)
					{
						if (ray_steps2[y][x] > maxstep)
							maxstep = ray_steps2[y][x];
						
						if (ray_steps2[y][x] < minstep)
								minstep = ray_steps2[y][x];
					}				
				}
			}
			
			double scale;
			scale = (maxstep-minstep) / 255.;
			// Scale the depth field to bytes
			for (int y=2;y<params.trace_y-2;y++)
			{
				for (int x=2;x<params.trace_x-2;x++)
				{
					if (ray_steps2[y][x] != 0)
					{
						int off = y*params.trace_x+x;		
						double scaled = ((ray_steps2[y][x]-(double)minstep)*scale*1);	
						params.silhouette[off] = (byte) scaled;
					}
				}		
			}
			

			/**
	         * void start2DLabeling(int sh, int sw, byte image[], int threshold, int holesize, boolean fillHoles, int keepOnlyMax, int badmark)
	         */
			start2DLabeling(params.trace_y,params.trace_x,params.silhouette,50,100,true,0, 0);
			
			// Puts back the level-coded silhouette saved before depth scaling.
			System.arraycopy(backup,0,params.silhouette,0,params.silhouette.length);
			
			
			// Lowpass filter for holes?
			
			
			byte[] filled_version2 = new byte[filled_version.length];
			// Keeps the mask before smoothing, so only its nonzero pixels get a category below.
			System.arraycopy(filled_version,0,filled_version2,0,filled_version.length);
			
			//Smooth more?
			for (int y=0;y<params.trace_y;y++)
			{
				for (int x=0;x<params.trace_x;x++)
				{
					 // Each masked pixel becomes the integer mean of the nonzero silhouette bytes
					 // in its 9x9 window. Bytes are signed (128 is -128, 192 is -64, 255 is -1):
					 // 40 pixels at -1 and 41 at -128 sum to -5288, /81 truncates to -65, unsigned
					 // 191.
					 int off=y*params.trace_x+x;
					 int ave = 0;
					 int avec = 0;
					 if (filled_version[off] != 0)
					 {
					 	 for (int yy=y-4;yy<=y+4;yy++)
						 {
						    if (yy < 0 || yy >= params.trace_y) continue;
							   for (int xx=x-4;xx<=x+4;xx++)
							   {
							 	  if (xx < 0 || xx >= params.trace_x) continue;
							 	  if (params.silhouette[yy*params.trace_x+xx] != 0)
							 	  {
							 	  	ave+=params.silhouette[yy*params.trace_x+xx];
									avec++;	
								  }
							   }
						 }
						 ave/=avec;
						 
						 filled_version[off]= (byte) ave; 
					 }
				}
			}
			
			
			//Basic masking should be OK now
			
			System.arraycopy(filled_version,0,params.silhouette,0,filled_version.length);
			
			
			//Divide color to three categories
			for (int y=0;y<params.trace_y;y++)
			{
				for (int x=0;x<params.trace_x;x++)
				{
					int off=y*params.trace_x+x;
					// Unsigned mean above 223 becomes 255, above 160 becomes 192, else 128; the
					// 191 from the example becomes 192.
					if (filled_version2[off]!=0)
					{
						// We divide it to three intervals, and then we will set it between -1,-64,-128 colors
						int v = filled_version[off]&0xFF;
						
						if (v > 223) // Nearest
							filled_version[off]=(byte) -1;
						else
						if (v > 160) // In the middle
							filled_version[off]=(byte) -64;
						else // in the negative side
							filled_version[off]=(byte) -128;
					}
				}
			}
			
			// Final silhouette holds 0 outside the mask and only the three gray levels inside it.
			System.arraycopy(filled_version,0,params.silhouette,0,filled_version.length);

}// removeOccludedMaterialbyCastingRaysFromInsertionDirection

	/**
	 * Always returns false; params is not read.
	 */
	private boolean TESTCODE_showIntermediateResult(GuideParams params)
	{
		return false;
	}
	private void smoothAndFillIOScanSilhuette(GuideParams params)
	{

        {
	    	// For each nonzero silhouette pixel this holds the mean of its nonzero neighbours in a
	    	// 5x5 window; zero pixels get 0.
	    	byte []blur_debug=new byte[params.silhouette.length];
	    	//Smooth
	    	for(int y=0;y<params.trace_y;y++)
	    	for(int x=0;x<params.trace_x;x++)
	    	{
	    		int a=0;
	    		int ac=0;
	       		int v=params.silhouette[y*params.trace_x+x]&255;
	       		// Averaging only nonzero neighbours keeps background from pulling the mean down:
	       		// neighbours 255, 255 and 64 give 574/3 = 191.
	       		if(v>0)
	       		{
		    		for(int yy=y-2;yy<=y+2;yy++)
		        	for(int xx=x-2;xx<=x+2;xx++)
		        	{
		        		if(yy<0 || xx<0 || yy>=params.trace_y || xx>=params.trace_x) continue;
		           		int cv=params.silhouette[yy*params.trace_x+xx]&0xff;
		           		if(cv>0)
		           		{
			           		a+=cv;
			           		ac++;
		           		}
		        	}
		    		if(ac>0)
		    			a/=ac;
	       		}
	       		blur_debug[y*params.trace_x+x]=(byte)a;
	    	}

	    	for(int x=0;x<params.silhouette.length;x++)
	    	{
	    		// Pixels whose mean falls in [128,255) are marked 0xc0, so 191 is marked, while a
	    		// pixel with only 255 neighbours stays unmarked.
	    		if((blur_debug[x]&0xff)>=128 && (blur_debug[x]&0xff)<255)
	    		{
		    		params.silhouette[x]=(byte)0xc0;
	    		}
	    	}

			try
			{
		    	// Writes params.silhouette_i to tuubi2.png in the working directory; an I/O
		    	// failure is only logged.
		    	ImageIO.write(params.silhouette_i, "png", new File("tuubi2.png"));
			} catch (IOException e)
			{
				RxLogWriter.LOG.catching(e);
			}
        }

        {
			// The size argument scales with gen_scale: 1000 at 1.0, 500 at 0.5.
			start2DLabeling(params.trace_y, params.trace_x, params.silhouette,1,(int)(1000*gen_scale),true,4,0);
			try
			{
		    	ImageIO.write(params.silhouette_i, "png", new File("tuubi3.png"));
			} catch (IOException e)
			{
				RxLogWriter.LOG.catching(e);
			}

			//holes
	    	BufferedImage dholes=new BufferedImage(params.trace_x,  params.trace_y,  BufferedImage.TYPE_BYTE_GRAY);
	    	// The byte array is the image's own raster, so writing dholesb changes what ImageIO
	    	// writes; 255 marks a hit and 0 a hole.
	    	byte []dholesb=((DataBufferByte)dholes.getRaster().getDataBuffer()).getData();
    		for(int yy=0;yy<params.trace_y;yy++)
        	for(int xx=0;xx<params.trace_x;xx++)
        	{
        		if(params.hit_pointsD[yy][xx]==null)
        			dholesb[yy*params.trace_x+xx]=(byte)0;
        		else
        			dholesb[yy*params.trace_x+xx]=(byte)255;
        	}
			try
			{
		    	ImageIO.write(dholes, "png", new File("tuubi4.png"));
			} catch (IOException e)
			{
				RxLogWriter.LOG.catching(e);
			}

			int fillers=0,fillers2=0,fillers3=0;
    		for(int yy=0;yy<params.trace_y;yy++)
        	for(int xx=0;xx<params.trace_x;xx++)
        	{
        		int v=params.silhouette[yy*params.trace_x+xx]&255;
        		// A hole is filled only where the pixel was marked 0xc0, hit_points is empty and
        		// hit_pointsF has a point; the same Point3i object is then shared by both grids.
        		if(v==0xc0  && params.hit_points[yy][xx]==null && params.hit_pointsF[yy][xx]!=null)
        		{
        			fillers++;
        			params.hit_points[yy][xx]=params.hit_pointsF[yy][xx];
        		}
        	}
        	RxLogWriter.LOG.debug("filled holes:"+fillers+":"+fillers2+":"+fillers3);

			//holes
    		for(int yy=0;yy<params.trace_y;yy++)
        	for(int xx=0;xx<params.trace_x;xx++)
        	{
        		// The same image is redrawn from hit_points after filling, so tuubi5.png shows the
        		// holes that remain.
        		if(params.hit_points[yy][xx]==null)
        			dholesb[yy*params.trace_x+xx]=(byte)0;
        		else
        			dholesb[yy*params.trace_x+xx]=(byte)255;
        	}
			try
			{
		    	ImageIO.write(dholes, "png", new File("tuubi5.png"));
			} catch (IOException e)
			{
				RxLogWriter.LOG.catching(e);
			}
        }
	}
	private void ensureCorrectGuideThickness(final GuideParams params)
	{

        {
        	RxLogWriter.LOG.debug("Filling gaps");
			// One future per worker; each pass waits on all of them before the next pass starts.
			Future<?> [] myFutures=new Future[params.cpus];
        	for(int loop=0;loop<2;loop++)
        	{
            	balls=0;goods=0;
            	// Pass 0 walks along rows of hit_points (row kk, column jj) and pass 1 walks down
            	// columns. Stopping 10 cells before the end keeps the lookahead indices k+10 and
            	// j+10 in range.
            	int kkmax=loop==0 ? params.trace_y : params.trace_x;
            	final int jjmax=loop==0 ? params.trace_x : params.trace_y;
        		// Lines are split evenly across threads and the last thread takes the remainder:
        		// kkmax 410 with 4 cpus gives ystep 100 and ranges 0-99 through 300-399.
        		params.ystep=(kkmax-10)/params.cpus;
        		for(int t=0;t<params.cpus;t++)
        		{
        			final int starty=t*params.ystep;
        			final int stopy=(t==params.cpus-1)?(kkmax-10):(t+1)*params.ystep;
        			final int tloop=loop;
        			Runnable exec=new Runnable()
        			{
        				public void run()
        				{
                           	Point3i prev=null;
                           	Vector3d prev_n=null;
                           	for(int kk=starty;kk<stopy;kk++)
                           	{
                           		Vector3d prev_norm=null;
                           		// Counts consecutive hits on the current line. Work starts only at
                           		// the tenth hit after a gap, so the cells one and two behind are
                           		// then hits and inside the grid.
                           		int first_hits=0;
                           		for(int jj=0;jj<jjmax-10;jj++)
                           		{
	    			        		int j=jj,k=kk;
	    			        		if(tloop==0)
	    			        		{
	    			        			j=kk;k=jj;
	    			        		}
                           			if(params.hit_points[j][k]!=null)
                           			{
                           				first_hits++;
    	        						if(prev==null)
    	        						{
    	        							prev=params.hit_points[j][k];
    	        							prev_n=params.hit_normals[j][k];
    	        						}
    	        						else if(first_hits<10)
    	        						{
    	        							prev=params.hit_points[j][k];
    	        							prev_n=params.hit_normals[j][k];
    	        						}
    	        						else
    	        						{
	    			        				Point3i hit=params.hit_points[j][k];
	    			        				Point3i hit2=tloop==0?params.hit_points[j][k+2]:params.hit_points[j+2][k];
	    			        				Point3i hit4=tloop==0?params.hit_points[j][k+4]:params.hit_points[j+4][k];
	    			        				Point3i hit6=tloop==0?params.hit_points[j][k+6]:params.hit_points[j+6][k];
	    			        				Point3i hit8=tloop==0?params.hit_points[j][k+8]:params.hit_points[j+8][k];
	    			        				Point3i hit10=tloop==0?params.hit_points[j][k+10]:params.hit_points[j+10][k];
    	        							// A segment is processed only if the cells 2, 4, 6, 8
    	        							// and 10 ahead are also hits, so thickening happens
    	        							// only inside long continuous runs.
    	        							if(hit2==null) {prev=null;prev_norm=null;}
    	        							else if(hit4==null) {prev=null;prev_norm=null;}
    	        							else if(hit6==null) {prev=null;prev_norm=null;}
    	        							else if(hit8==null) {prev=null;prev_norm=null;}
    	        							else if(hit10==null) {prev=null;prev_norm=null;}
    	        							else
    	        							{
	    			        					Point3i hitm2=tloop==0?params.hit_points[j][k-2]:params.hit_points[j-2][k];
	    			        					Point3i hitm1=tloop==0?params.hit_points[j][k-1]:params.hit_points[j-1][k];
	    			        					Point3i hitp1=tloop==0?params.hit_points[j][k+1]:params.hit_points[j+1][k];
	    			        					Point3i hitp2=tloop==0?params.hit_points[j][k+2]:params.hit_points[j+2][k];
	    			        					if(hitp1==null) hitp1=new Point3i(hit);
	    			        					if(hitp2==null) hitp2=new Point3i(hitp1);
	    			        					if(hitm1==null) hitm1=new Point3i(hit);
	    			        					if(hitm2==null) hitm2=new Point3i(hitm1);
	    		        						// hitp averages the current hit with the two behind
	    		        						// it and hitc with the two ahead. With x values 8,
	    		        						// 9, 10 and 10, 11, 12, hitp.x is 9, hitc.x is 11,
	    		        						// and len along x is 2.
	    		        						Point3d hitp=new Point3d();
	    		        						hitp.x=(double)(hit.x+hitm1.x+hitm2.x)/3.0;
	    		        						hitp.y=(double)(hit.y+hitm1.y+hitm2.y)/3.0;
	    		        						hitp.z=(double)(hit.z+hitm1.z+hitm2.z)/3.0;
	    		        						Point3d hitc=new Point3d();
	    		        						hitc.x=(double)(hit.x+hitp1.x+hitp2.x)/3.0;
	    		        						hitc.y=(double)(hit.y+hitp1.y+hitp2.y)/3.0;
	    		        						hitc.z=(double)(hit.z+hitp1.z+hitp2.z)/3.0;
    	        								Vector3d normal_h=params.hit_normals[j][k];
	    		        						double xstart=hitp.x;
	    		        						double ystart=hitp.y;
	    		        						double zstart=hitp.z;
	    		        						Vector3d dir=new Vector3d(hitc.x,hitc.y,hitc.z);
	    		        						dir.x-=hitp.x;
	    		        						dir.y-=hitp.y;
	    		        						dir.z-=hitp.z;
	    		        						double len=dir.length();
	    		        						dir.normalize();
	    		        						// The probe direction is dir crossed with the y axis
	    		        						// in pass 0 or the x axis in pass 1, replaced by the
	    		        						// negated surface normal when one exists.
	    		        						Vector3d xaxis=new Vector3d(1,0,0);
	    		        						if(tloop==0)
	    		        						{
	    		        							xaxis.x=0;
	    		        							xaxis.y=1;
	    		        							xaxis.z=0;
	    		        						}
	    		        						Vector3d cross=new Vector3d();
	    		        						cross.cross(xaxis,dir);
	    		        						if(normal_h!=null)
	    		        						{
	    		        							cross.x=-normal_h.x;
	    		        							cross.y=-normal_h.y;
	    		        							cross.z=-normal_h.z;
	    		        						}
	    		        						Vector3d cross_d1=new Vector3d();
	    		        						cross_d1.cross(cross,dir);
	    		        						cross_d1.normalize();
	    					        			// Samples the segment every half voxel. At each
	    					        			// sample, rad probes step along cross from the
	    					        			// sample itself, and count the voxels whose voxelb
	    					        			// value is above 0x64.
	    					        			for(double l=0;l<=len;l+=0.5)
	    					        			{
	    					        				double xxstart=xstart+l*(double)dir.x;
	    					        				double yystart=ystart+l*(double)dir.y;
	    					        				double zzstart=zstart+l*(double)dir.z;
	    					        				int count=0;
	    					        				for(int m=0;m<params.rad;m++)
	    					        				{
		    					        				double xoff=(double)m*cross.x;
		    					        				double yoff=(double)m*cross.y;
		    					        				double zoff=(double)m*cross.z;
		    					    					int ix,iy,iz;
				        			        			ix=(int)(xxstart+xoff+0.5);
				        			        			iy=(int)(yystart+yoff+0.5);
				        			        			iz=(int)(zzstart+zoff+0.5);
				        			        			if(iz>=0 && iz<zsize && 
				        			        			   iy>=0 && iy<ysize &&
				        			        			   ix>=0 && ix<xsize)
					        			        		{
				        			        				int oldv=params.voxelb[iz][iy*xsize+ix];
				        			        				if(oldv>0x64) count++;
					        			        		}
	    					        				}
	    					        				// If fewer than rad-1 probes are solid, a ball of
	    					        				// radius rad-gap_rad is added at the sample into
	    					        				// voxelii and voxelcc; for rad 6, 4 solid probes
	    					        				// trigger a ball but 5 do not. voxelb is not passed
	    					        				// to addBallHere, so both passes test the same
	    					        				// volume.
	    					        				if(count<params.rad-1)
	    					        				{
	    					        					balls++;
			        			        				int ix,iy,iz;
		        			        					ix=(int)(xxstart+0.5);
		        			        					iy=(int)(yystart+0.5);
		        			        					iz=(int)(zzstart+0.5);
														addBallHere(iz,iy,ix,params.rad-params.gap_rad, 0, params.voxelii, params.voxelcc,params.gap_rad);
	    					        				}
	    					        				else
	    					        				{
	    					        					goods++;
	    					        				}
			        			        		}
	    					        			points2++;
	    										prev=hit;
    	        							}
    	        						}
                           			}
                           			else
                           			{
                           				// A gap ends the run, so the next ten hits are needed
                           				// again before any segment is processed.
                           				first_hits=0;
                           				prev=null;
                           				prev_norm=null;
                           			}
                           		}
                           	}
        				}
        			};
        			myFutures[t]=m_ThreadPool.submit(exec);
        		}

        		for(int t=0;t<params.cpus;t++)
        		{
        			// Exceptions thrown by a worker are discarded here.
        			try { myFutures[t].get(); } catch (Exception e1) { }
        		}
        		RxLogWriter.LOG.debug("LOOP:"+loop+":"+balls+":goods:"+goods);
        	}
        }
		RxLogWriter.LOG.debug("!");


        {//Transfer to voxelb and blur
        	double maxv=(double)-999999.0;
        	double minv=(double)999999.0;
			for(int z=0;z<zsize;z++)
				for(int y=0;y<ysize;y++)
					for(int x=0;x<xsize;x++)
					{
						if(params.voxelcc[z][y*xsize+x]>0)
						{
							// The voxel value is the mean of the accumulated ball values, weighted
							// by 15/((v/100+0.2)^2) and capped at 2000. v=100 gives about 1041 and
							// v=300 about 439, so low means are raised and high ones damped.
							// Voxels no ball reached become 0.
							double newv=(double)params.voxelii[z][y*xsize+x]/(double)params.voxelcc[z][y*xsize+x];
							if(newv>maxv) maxv=newv;
							if(newv<minv) minv=newv;
							double xx=newv/100.0;
							xx+=0.2;
							xx=1.0/(xx*xx);
							xx*=15.0;
							newv*=xx;
							if(newv>2000.0) newv=2000.0;
							params.voxelb[z][y*xsize+x]=(short)newv;
						}
						else
						{
							params.voxelb[z][y*xsize+x]=(short)0;
						}
					}
			{
				// Box-averages voxelb over 3x3x3 into bdata, one z range per parallel part. Border
				// voxels average only their in-range neighbours, and the centre always counts, so
				// c is never 0.
				final short [][]bdata=new short[zsize][ysize*xsize];
		    	ProcessTools.ParallelPart inner=new ProcessTools.ParallelPart()
		    	{
		    	    public void runWithRange(final int min, final int max, int threadno)
		    	    {
						for(int z=min;z<max;z++)
						for(int y=0;y<ysize;y++)
							for(int x=0;x<xsize;x++)
							{
								int v=0,c=0;
								for(int zz=z-1;zz<=z+1;zz++) if(zz>=0 && zz<zsize) 
								for(int yy=y-1;yy<=y+1;yy++) if(yy>=0 && yy<ysize) 
								for(int xx=x-1;xx<=x+1;xx++) if(xx>=0 && xx<xsize) 
								{
									v+=params.voxelb[zz][yy*xsize+xx];
									c++;
								}
								bdata[z][y*xsize+x]=(short)(v/c);
							}
		    	    }
		    	};
		    	ProcessTools.parallelizeThis(inner, zsize);
				for(int z=0;z<0;z++)
					System.arraycopy(bdata[z],0,params.voxelb[z], 0, bdata[z].length);
			}
        }


	}
	/**
	 * For each hit flagged as on the extraction area, steps one full unit vector at a time and
	 * calls removePoint with 900.0 and 1.0. The first point lies two steps past the hit, because
	 * one step is added before the loop and another at the top of each iteration. Because of the
	 * do-while, removePoint runs once before any bounds test. The walk stops on leaving [1,
	 * size-1) on any axis.
	 */
	private void removeMaterialUnderExtractedArea(final short [][]vol, final GuideParams params)
	{
		for(int hit_y=0;hit_y<params.trace_y;hit_y++)
		for(int hit_x=0;hit_x<params.trace_x;hit_x++)
		if(params.hit_pointsD[hit_y][hit_x]!=null && params.hit_pointsD_onExtractionArea[hit_y][hit_x])
		{
			double x,y,z;
			x=params.hit_pointsD[hit_y][hit_x].x;
			y=params.hit_pointsD[hit_y][hit_x].y;
			z=params.hit_pointsD[hit_y][hit_x].z;
			x+=params.unit_x;
			y+=params.unit_y;
			z+=params.unit_z;

			do
			{
				x+=params.unit_x;
				y+=params.unit_y;
				z+=params.unit_z;

    			int ix,iy,iz;
    			iz=(int)(z+0.5);iy=(int)(y+0.5);ix=(int)(x+0.5);

    			removePoint(x,y,z, vol,900.0,1.0);
    				
			}while(z>=1.0 && z<zsize-1 &&
					   y>=1.0 && y<ysize-1 &&
					   x>=1.0 && x<xsize-1);
		}
	}
	/**
	 * Does the same for hits not on the extraction area, with 0.0 instead of 900.0, and splits the
	 * hit-grid rows across threads. It starts one full step past the hit and then advances a
	 * quarter step at a time, so it samples four times as densely.
	 */
	private void removeMaterialUnderIOScan(final short [][]vol, final GuideParams params)
	{
    	ProcessTools.ParallelPart inner=new ProcessTools.ParallelPart()
    	{
    	    public void runWithRange(final int min, final int max, int threadno)
    	    {
	    		for(int hit_y=min;hit_y<max;hit_y++)
	    		for(int hit_x=0;hit_x<params.trace_x;hit_x++)
	    		if(params.hit_pointsD[hit_y][hit_x]!=null && !params.hit_pointsD_onExtractionArea[hit_y][hit_x])
	    		{
	    			double x,y,z;
	    			x=params.hit_pointsD[hit_y][hit_x].x;
	    			y=params.hit_pointsD[hit_y][hit_x].y;
	    			z=params.hit_pointsD[hit_y][hit_x].z;
	    			x+=params.unit_x;
	    			y+=params.unit_y;
	    			z+=params.unit_z;

	    			int i=0;
	    			do
	    			{
	        			int ix,iy,iz;
	        			iz=(int)(z+0.5);iy=(int)(y+0.5);ix=(int)(x+0.5);

	        			removePoint(x,y,z, vol,0.0,1.0);
	        			i++;
	        			x+=(double)params.unit_x*0.25;y+=(double)params.unit_y*0.25;z+=(double)params.unit_z*0.25;
	        			
	    			}while(z>=1.0 && z<zsize-1 &&
	    					   y>=1.0 && y<ysize-1 &&
	    					   x>=1.0 && x<xsize-1);
	    		}

        	}
		};
		ProcessTools.parallelizeThis(inner,params.trace_y);
	}
	private void clearCubeBoundaryAndBlurResult(final GuideParams params)
	{
		short [][]voxelb=params.voxelb;
		// Zeroes the two outermost layers of voxelb on every face, so samples near the edge read
		// zeros there.
		for(int z=0;z<zsize;z++)
			for(int y=0;y<ysize;y++)
			{
				voxelb[z][y*xsize+0]=0;
				voxelb[z][y*xsize+1]=0;
				voxelb[z][y*xsize+xsize-2]=0;
				voxelb[z][y*xsize+xsize-1]=0;
			}
		for(int z=0;z<zsize;z++)
			for(int x=0;x<xsize;x++)
			{
				voxelb[z][0*xsize+x]=0;
				voxelb[z][1*xsize+x]=0;
				voxelb[z][(ysize-2)*xsize+x]=0;
				voxelb[z][(ysize-1)*xsize+x]=0;
			}
		for(int y=0;y<ysize;y++)
			for(int x=0;x<xsize;x++)
			{
				voxelb[0][y*xsize+x]=0;
				voxelb[1][y*xsize+x]=0;
				voxelb[zsize-2][y*xsize+x]=0;
				voxelb[zsize-1][y*xsize+x]=0;
			}

		boolean blur=false;
		if(blurGuide==null || blurGuide.isSelected()) blur=true;

		// Samples the working volume every gen_scale voxels and maps each sample to data
		// coordinates. With gen_scale 1, minz 10, off 5 and m_ZOB 0, z=1 gives (1+10-5)+0.5 = 6.5,
		// which truncates to 6.
		for(double z=1.0;z<zsize-1;z+=gen_scale)
			for(double y=1.0;y<ysize-1;y+=gen_scale)
				for(double x=1.0;x<xsize-1;x+=gen_scale)
				{
					int iz=(int)(((z+minz-params.off)/gen_scale+0.5) +m_ZOB);
					int iy=(int)(((y+miny-params.off)/gen_scale+0.5) +m_YOB);
					int ix=(int)(((x+minx-params.off)/gen_scale+0.5) +m_XOB);
					// Samples that map outside params.zs/ys/xs minus a one-voxel border are
					// skipped.
					if(iz<1 || iz>=params.zs-1 ||
					   iy<1 || iy>=params.ys-1 ||
					   ix<1 || ix>=params.xs-1) continue;
					
					int val=0;
					int valc=0;
					int iiz=(int)(z+0.5),iiy=(int)(y+0.5),iix=(int)(x+0.5);
					if(blur)
					{
						// With gen_scale 1.0 the centres are integers from 1 to size-2, so the
						// window stays inside voxelb.
						int step=1;
						for(int izz=iiz-step;izz<=iiz+step;izz++)
							for(int iyy=iiy-step;iyy<=iiy+step;iyy++)
								for(int ixx=iix-step;ixx<=iix+step;ixx++)
								{
									val+=voxelb[izz][iyy*xsize+ixx];valc++;
								}
						val/=valc;
					}
					else
					{
						val=voxelb[iiz][iiy*xsize+iix];
					}
					// A second bounds check against dataXs/dataYs/dataZs, which also gives the row
					// length of params.data.
					if(iz<0 || iy<0 || ix<0 || iz>=params.dataZs || iy>=params.dataYs || ix>=params.dataXs) continue;
					params.data[iz][iy*params.dataXs+ix]=(short)val;
				}
	}

	/**
	 * Delegates to the renderer's ray-tracing panel with null, 2 and true; no field of params is
	 * read.
	 */
	private void finalizeVoxelGuide(final GuideParams params)
	{
		m_RendererPanel.m_RayTracingPanel.replayRemoveUndoPoint(null, 2,true);
	}

  /** Creates guide or splint surface model by using Marching Cubes algorithm.
   * 
   * @param params Guide params.
   * @return Marching cubes instance holding the generated surface.
   */
  private MarchingCubes createGuideModelWithMarchingCubes(GuideParams params) {
    if(!this.m_SplintMode) {
      // Find the bounding box of the voxels with values above 1010.
      short[][] orig_data = params.data;
      // The minimums start at the full dimension and the maximums at -1, so any hit lowers or
      // raises them, and -1 means nothing was found.
      int minX = params.dataXs;
      int minY = params.dataYs;
      int minZ = params.dataZs;
      int maxX = -1;
      int maxY = -1;
      int maxZ = -1;
      boolean foundZ = false;
      for(int z = 0; z < params.dataZs; z++) {
        boolean foundY = false;
        int lminY = 0;
        int lmaxY = -1;
        for(int y = 0; y < params.dataYs; y++) {
          boolean foundX = false;
          int lminX = 0;
          int lmaxX = -1;
          // `lmaxX` is reset to x-1 at every voxel below 1010 after the first hit; a value of
          // exactly 1010 counts neither way. For example, the row 0,1100,1100,0,0 gives `lminX` 1
          // and `lmaxX` 3.
          for(int x = 0; x < params.dataXs; x++) {
            // Check if voxel has value higher than 1010.
            if(!foundX && (orig_data[z][y * params.dataXs + x] > 1010)) { 
              foundX = true;
              lminX = x;
            }
            if(foundX && (orig_data[z][y * params.dataXs + x] < 1010)) {
              lmaxX = x - 1;              
            }
          }
          if(foundX) {
            // No voxel below the threshold followed the hit, so the row's range runs to the last
            // column.
            if(lmaxX < 0) lmaxX = params.dataXs - 1;            
            if(lminX < minX) minX = lminX;
            if(lmaxX > maxX) maxX = lmaxX;
            if(!foundY) {
              foundY = true;
              lminY = y;
            }            
          }
          // `lmaxY` becomes each row without a hit that follows the first hit row; the z loop
          // below tracks slices the same way.
          if(foundY && !foundX) {
            lmaxY = y;
          }
        }
        if(foundY) {
          if(lmaxY < 0) lmaxY = params.dataYs - 1;
          if(lminY < minY) minY = lminY;
          if(lmaxY > maxY) maxY = lmaxY;
          if(!foundZ) {
            foundZ = true;   
            minZ = z;
          }            
        }
        if(foundZ && !foundY) {
          maxZ = z;
        }
      }
      // If nothing exceeds 1010 in any slice, `maxZ` stays -1 and `minZ` stays `dataZs`. The size
      // computed below is then negative, and the array allocation throws.
      if(foundZ && maxZ < 0) maxZ = params.dataZs - 1;

      // Resample the bounding box at twice the resolution.
      int newz = (int)((((double)(maxZ - minZ + 2))) * 2);
      int newy = (int)((((double)(maxY - minY + 2))) * 2);
      int newx = (int)((((double)(maxX - minX + 2))) * 2);
      final short[][] data = new short[newz][newy * newx];      
      // These are final copies, so the anonymous `ParallelPart` classes can capture them.
      final int fminZ = minZ, fminY = minY, fminX = minX, newy_ = newy, newx_ = newx, newz_ = newz;
      ProcessTools.ParallelPart inner = new ProcessTools.ParallelPart(){
        public void runWithRange(int min,int max,int threadno) {
          for(int z = min; z < max; z++) {
            // Each new sample sits at half-voxel steps starting two original voxels before the
            // minimum; for example, with `fminX` 10, x=5 maps to 12.5.
            double interpz = ((double)z / 2.0) + fminZ - 2.0;
            for(int y = 0; y < newy_; y++) {
              double interpy = ((double)y / 2.0) + fminY - 2.0;
              for(int x = 0; x < newx_; x++) {
                double interpx = ((double)x / 2.0) + fminX - 2.0;
                double v = interp(interpx, interpy, interpz, orig_data, params.dataXs);
                // A negative interpolation result leaves that sample at the array's initial zero;
                // the +0.5 rounds non-negative values to the nearest short.
                if(v < 0) continue;
                data[z][y * newx_ + x] = (short)(v + 0.5);
              }
            }
          }
        }
      };
      // Each range call writes only its own z slices of `data` and reads only `orig_data`.
      ProcessTools.parallelizeThis(inner, newz);
      
      // Do smoothing
      final short[][] bdata = new short[newz][newy * newx];
      inner = new ProcessTools.ParallelPart(){
        public void runWithRange(int min,int max,int threadno) {
          for(int z = min; z < max; z++) {
            for(int y = 0; y < newy_; y++) {
              for(int x = 0; x < newx_; x++) {
                int v = 0;
                int c = 0;
                for(int zz = z - 1; zz <= z + 1; zz++) {
                  if(zz < 0 || zz >= newz_) continue;
                  for(int yy = y - 1; yy <= y + 1; yy++) {
                    if(yy < 0 || yy >= newy_) continue;
                    for(int xx = x - 1; xx <= x + 1; xx++) {
                      if(xx < 0 || xx >= newx_) continue;
                      v += data[zz][yy * newx_ + xx];
                      c++;
                    }
                  }
                }
                bdata[z][y * newx_ + x] = (short)(v / c);
              }
            }
          }
        }
      };
      ProcessTools.parallelizeThis(inner, newz);
      
      // Surface of the original data, used as reference for positioning the resampled surface
      MarchingCubes mc = new MarchingCubes(false, null);
      mc.GenerateSurface(params.data, 
          (short)1010, params.dataXs, params.dataYs, params.dataZs, 
          0, params.dataXs, 0, params.dataYs, 0, params.dataZs,
        pixelsize, pixelsize, pixelsize);   
      double middlex = 0, middley = 0, middlez = 0, maxx = 0, maxy = 0, maxz = 0, minx = 9999999, miny = 9999999, minz = 9999999;
      for(Point3f p : mc.getVertices()) {
        middlex += p.x;
        middley += p.y;
        middlez += p.z;
        if(p.x > maxx) maxx = p.x;
        if(p.y > maxy) maxy = p.y;
        if(p.z > maxz) maxz = p.z;
        if(p.x < minx) minx = p.x;
        if(p.y < miny) miny = p.y;
        if(p.z < minz) minz = p.z;
      }
      middlex /= (double)mc.getVertices().length;
      middley /= (double)mc.getVertices().length;
      middlez /= (double)mc.getVertices().length;
      // Meshes the blurred data at half spacing, because it was sampled at twice the resolution,
      // so its millimetre coordinates are comparable to the reference.
      mc = new MarchingCubes(false, null);
      mc.GenerateSurface(bdata, 
          (short)1010, newx, newy, newz, 
          0, newx, 0, newy, 0, newz,
        pixelsize/2f, pixelsize/2f, pixelsize/2f);
      double nmiddlex = 0, nmiddley = 0, nmiddlez = 0, nmaxx = 0, nmaxy = 0, nmaxz = 0, nminx = 9999999, nminy = 9999999, nminz = 9999999;
      for(Point3f p : mc.getVertices()) {
        nmiddlex += p.x;
        nmiddley += p.y;
        nmiddlez += p.z;
        if(p.x > nmaxx) nmaxx = p.x;
        if(p.y > nmaxy) nmaxy = p.y;
        if(p.z > nmaxz) nmaxz = p.z;
        if(p.x < nminx) nminx = p.x;
        if(p.y < nminy) nminy = p.y;
        if(p.z < nminz) nminz = p.z;
      }
      nmiddlex /= (double)mc.getVertices().length;
      nmiddley /= (double)mc.getVertices().length;
      nmiddlez /= (double)mc.getVertices().length;
      float diffx = (float)(nmiddlex - middlex);
      float diffy = (float)(nmiddley - middley);
      float diffz = (float)(nmiddlez - middlez);

      float diffx2 = (float)(nmaxx - maxx);
      float diffy2 = (float)(nmaxy - maxy);
      float diffz2 = (float)(nmaxz - maxz);

      float diffx3 = (float)(nminx - minx);
      float diffy3 = (float)(nminy - miny);
      float diffz3 = (float)(nminz - minz);

      // Shift the resampled surface by the mean offset of its extremes
      float fdiffx = (diffx2 + diffx3) / 2;
      float fdiffy = (diffy2 + diffy3) / 2;
      float fdiffz = (diffz2 + diffz3) / 2;
      for(Point3f p : mc.getVertices()) {        
        p.x -= fdiffx;
        p.y -= fdiffy;
        p.z -= fdiffz;
      }
      
      return mc;
    } else {
      // Splint mode meshes the input volume directly at `pixelsize` spacing, without cropping,
      // resampling or blurring.
      MarchingCubes mc = new MarchingCubes(false, null);
      mc.GenerateSurface(params.data, 
          (short)1010, params.dataXs, params.dataYs, params.dataZs, 
          0, params.dataXs, 0, params.dataYs, 0, params.dataZs,
        pixelsize, pixelsize, pixelsize);
      return mc;
    }
  }
  /**
   * Checks validity of structures.
   * 
   * @param params
   *          Guide params.
   * @return True if structures are valid.
   */
  private boolean checkGuideModelValidity(GuideParams params) {
    // Null or empty vertex or index arrays produce an error dialog and a false result; otherwise
    // the result is true.
    if (params.vertices == null || params.indices == null || params.vertices.length < 1
        || params.indices.length < 1) { // Something went wrong
      if (params.vertices != null) {
        RxLogWriter.LOG.debug("vertices:" + params.vertices.length);
      }
      if (params.indices != null) {
        RxLogWriter.LOG.debug("indices:" + params.indices.length);
      }
      JOptionPane.showMessageDialog(m_OptionsDialog,
          "Vertices:" + params.vertices + ":Indices:" + params.indices, ResImg3D.ERR_GUIDE_SURFACE,
          JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }
  /**
   * Flips the triangle winding and moves the guide model by the object offset.
   * 
   * @param params
   *          Guide params.
   */
  private void cleanUpGuideModel(GuideParams params) {
    // Invert triangles 1st and 3rd point    
    for(int i = 0; i < params.indices.length; i += 3) {
      int firstIndex = params.indices[i];
      int thirdIndex = params.indices[i + 2];
      params.indices[i] = thirdIndex;
      params.indices[i + 2] = firstIndex;
    }
       
    // Translate vertices by the object offset
    for(Point3f v : params.vertices) {
      v.x -= (m_XOB * pixelsize);
      v.y -= (m_YOB * pixelsize);
      v.z -= (m_ZOB * pixelsize);
    }
  }
  /**
   * Writes guide info to txt file.
   * 
   * @param f STL file of the guide; the txt file is written next to it.
   */
  private void writeGuideTxtFile(final File f) {
    
    try {
      // A trailing ".stl" is replaced, so /x/guide.stl becomes /x/guide.txt. The check is
      // case-sensitive, so guide.STL becomes guide.STL.txt.
      final String path = f.getCanonicalPath();
      String pathTxt = path;
      if (path != null) {
        if (path.endsWith(".stl")) {
          pathTxt = path.substring(0, path.length() - 4) + ".txt";
        } else
          pathTxt += ".txt";
      }
      final File txtFile = new File(pathTxt);      
      BufferedWriter writer = null;
      try {
        writer = new BufferedWriter( new FileWriter(txtFile));
        writer.write("GUIDE FILE: " + f.getCanonicalPath());
        writer.newLine();
        writer.write("Thickness    : " + guide_thickness + "mm");
        writer.newLine();
        writer.write("Gap to teeth : " + guide_gap + "mm");
        writer.newLine();
        writer.write("Gap to sleeve: " + guide_sleeve_gap + "mm");        
        writer.newLine();
        HashMap<Integer, ImplantModel> implants = getVisibleImplants(true);
        if(implants != null && !implants.isEmpty()) {
          int imp = 0;
          for(int key : implants.keySet()) {
            ImplantModel overlay = implants.get(key);
            // Generic crowns are skipped before `imp` advances, so they take no collar entry.
            if(overlay.isGenericCrown()) continue;
            // When an implant has no product line or model name, its diameter and length stand in
            // for them.
            String prod = "N/A";
            if(overlay.getProductLine() == null) {
              prod = "diameter " + overlay.getDisplayDiameter_mm() + "mm";
            } else {
              prod = overlay.getProductLine();
            }
            String mod = "N/A";
            if(overlay.getModel() == null) {
              mod = "length " + overlay.getRealLength_mm() + "mm";
            } else {
              mod = overlay.getModel();
            }
            writer.write("IMPLANT <" + prod + " : " + mod + ">");
            CSleeve sleevi = null;
            if(sleeveExistsForImplantModel(overlay)) {
              sleevi = overlay.getSleeveModel().getSleeve();
              prod = "N/A";
              if(sleevi.getProductLine() == null) {
                prod = "diameter " + sleevi.getOuterDiam() + "mm";
              } else {
                prod = sleevi.getProductLine();
              }
              mod = "N/A";
              if(sleevi.getModel() == null) {
                mod = "height " + sleevi.getTotalHeight() + "mm";
              } else {
                mod = sleevi.getModel();
              }
              writer.write(" SLEEVE <" + prod + " : " + mod + ">");
            }
            writer.newLine();
            // Wall thickness is half the difference of the two diameters; for example, 5.0 and 3.4
            // give 0.8mm.
            float wt = (float)((collar_diam_outer[imp] - collar_diam_inner[imp]) / 2);            
            writer.write("  Thickness            : " + wt + "mm");
            writer.newLine();
            writer.write("  Inner Diameter       : " + Float.toString(collar_diam_inner[imp]) + "mm");
            writer.newLine();
            // The written height and distance are the stored values minus their "extra"
            // reductions.
            writer.write("  Height               : " + Float.toString(collar_height[imp] - collar_height_extra[imp]) + "mm");
            writer.newLine();
            writer.write("  Distance from implant: " + Float.toString(collar_offset[imp] - collar_offset_extra[imp]) + "mm");
            writer.newLine();
            imp++;
          }
        }

      } catch (Exception e) {
        RxLogWriter.LOG.catching(e);
      } finally {
        try {
          writer.close();
        } catch (Exception e) {}
      }      
    } catch(Exception e) {}
  }
  /** Saves generated stl model into database and optionally exports it into a file. Also creates the
   * implant sizes txt file if such file was asked.
   * 
   * @param params Guide params holding the surface.
   */
  private void exportGuideModel(
      GuideParams params,
      boolean exportToFile,
      boolean includeAlsoTxtFile,      
      Frame frame) {
    try {
      // The date and time make the name distinct, and `createTempFile` adds its own unique part
      // between the prefix and the `.stl` suffix.
      String stl_name = "RxGuide_" + RxTimeTools.getDateString() + "_" + RxTimeTools.getTimeString();
      File test = File.createTempFile(stl_name, ".stl");
      // Optimization expands the indexed mesh into one copied point per index, so every three
      // consecutive points form a triangle. After simplification the old indices no longer match
      // the points, so they are cleared to null.
      if(this.optimizeModel.isSelected()) {
        // Simplify the mesh in three passes.
        ProgressMonitor pm = new ProgressMonitor(null, ResImg3D.MSG_GUIDE_OPTIMIZING_MODEL, " ", 0, 100);
        pm.setMillisToDecideToPopup(1);
        pm.setMillisToPopup(1);
        SwingUtilities.invokeLater(() -> pm.setProgress(1));
        Point3f[] vertices_to_opt = new Point3f[params.indices.length];
        for(int i = 0; i < params.indices.length; i++) {
          Point3f p = params.vertices[params.indices[i]];
          vertices_to_opt[i] = new Point3f(p.x, p.y, p.z);
        }
        vertices_to_opt = RxMeshTools.simplifyMesh(
            vertices_to_opt, Math.toRadians(5), GUIDE_AND_SPLINT_VOXEL_RESOLUTION);
        SwingUtilities.invokeLater(() -> pm.setProgress(33));
        vertices_to_opt = RxMeshTools.simplifyMesh(
            vertices_to_opt, Math.toRadians(5), GUIDE_AND_SPLINT_VOXEL_RESOLUTION);
        SwingUtilities.invokeLater(() -> pm.setProgress(66));
        vertices_to_opt = RxMeshTools.simplifyMesh(
            vertices_to_opt, Math.toRadians(5), GUIDE_AND_SPLINT_VOXEL_RESOLUTION);
        SwingUtilities.invokeLater(() -> pm.setProgress(100));
        params.vertices = vertices_to_opt;
        params.indices = null;
      }
      ProgressMonitor pm = new ProgressMonitor(null, ResImg3D.MSG_GUIDE_SAVING, " ", 0, 100);
      pm.setMillisToDecideToPopup(1);
      pm.setMillisToPopup(1);
      SwingUtilities.invokeLater(() -> pm.setProgress(25));
      // The same vertex and index arrays feed the database bytes, the temporary file and any
      // exported file, so all copies match.
      byte[] bytes = StlFileWriter.writeSTLtoBytes(params.vertices, null, params.indices);
      SwingUtilities.invokeLater(() -> pm.setProgress(50));
      RxLogWriter.LOG.debug("Start saving guide to the database");
      ImportTools.import3dModel(
          m_App,
          m_App.getCurrentPatient(),
          bytes,
          6,
          null,
          null,
          Optional.of(Integer.valueOf(3)));
      SwingUtilities.invokeLater(() -> pm.setProgress(99));
      bytes = null;
      SwingUtilities.invokeLater(() -> pm.setProgress(100));
      RxLogWriter.LOG.debug("Guide is saved");
      // The temporary STL is written after the database import; `m_OutputFile` changes only if
      // every earlier step succeeded.
      StlFileWriter.writeSTL(params.vertices, null, params.indices, test);
      RxLogWriter.LOG.debug("FILE NAME:" + test.getAbsolutePath());
      // Keep the temporary file so other code can get it.
      m_OutputFile = test;
      if(exportToFile) {

        File[] files = UITools.openFileChooser(
            m_OptionsDialog, // Parent
            null,
            null,
            ResImg3D.L_GUIDE_SAVE_AS_STL, // Title
            RxText.L_SAVE, // Button
            false,
            false,
            false,
            false,
            true,
            true,
            -1,
            stl_name + ".stl");

        if (files != null && files[0] != null) {
          // ".stl" is appended unless the name already ends with it in any letter case.
          if(!files[0].getName().toLowerCase().endsWith(".stl")) files[0] = new File(files[0].getAbsolutePath() + ".stl");
          // An existing file is overwritten, and the text file written, only when the user answers
          // Yes; No leaves both untouched.
          if(files[0].exists()) {
            int opt = JOptionPane.showConfirmDialog(frame,
                RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + files[0].getAbsolutePath(),
                ResImg3D.L_GUIDE_SAVE_AS_STL,
                JOptionPane.YES_NO_OPTION);
            if (opt == JOptionPane.YES_OPTION) {
              StlFileWriter.writeSTL(params.vertices, null, params.indices, files[0]);
              if(includeAlsoTxtFile) {
                writeGuideTxtFile(files[0]);
              }
            }
          } else {
            StlFileWriter.writeSTL(params.vertices, null, params.indices, files[0]);
            if(includeAlsoTxtFile) {
              writeGuideTxtFile(files[0]);
            }
          }
        } 
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      RxLogWriter.LOG.error(ex);
    }
  }  
  /** 
   * Extends the min and max extremes with the transformed vertices of the
   * given geometry, in voxel units with the z axis flipped.
   * 
   * @param ta Triangle geometry.
   * @param tf Transform applied to the vertices.
   * @param voxelZSize Z dimension of voxel data.
   */
  private void calculateExtremes(IndexedTriangleArray ta, Transform3D tf, float voxelZSize) {
    int i = ta.getVertexCount();
    Point3f[] coords3f = getCoordinates(ta);        
    // The z axis is flipped in voxel units; for example, with `voxelZSize` 200 a point at z=50
    // voxels becomes 149.
    float zm1 = voxelZSize - 1;
    

    for (int j=0; j<i; j++) {
      Point3f pnt = new Point3f(coords3f[j]);
      // Each vertex is copied before the transform, so the geometry's own coordinates stay
      // unchanged. The transform moves the point into the overlay's placed position, which is then
      // divided by `pixelsize` to get voxels.
      tf.transform(pnt);
      pnt.z /= pixelsize;
      pnt.y /= pixelsize;
      pnt.x /= pixelsize;
      pnt.z = zm1 - pnt.z;
      pnt.z *= gen_scale; 
      pnt.y *= gen_scale;
      pnt.x *= gen_scale;
      if(pnt.z < minz) minz = pnt.z;
      if(pnt.z > maxz) maxz = pnt.z;
      if(pnt.y < miny) miny = pnt.y;
      if(pnt.y > maxy) maxy = pnt.y;
      if(pnt.x < minx) minx = pnt.x;
      if(pnt.x > maxx) maxx = pnt.x;
    }      
  }  
  /** Set minimum and maximum values based on the geometry of the given models.
   * Models that are null are not taken into account.
   * 
   * @param c1 First object or NULL
   * @param c2 Second object or NULL
   * @param pixelSizeMM Pixel size in millimetres.
   * @param voxelZSize Z dimension of voxel data.
   */
  private void setMinAndMaxBasedOnModels(ControlledOverlay3D c1, ControlledOverlay3D c2, 
      float pixelSizeMM, int voxelZSize) {
    // Reset extremes
    minx = 1e9f; maxx = -1e9f; miny = 1e9f; maxy = -1e9f; minz = 1e9f; maxz = -1e9f;
    // This sets the shared `pixelsize` that `calculateExtremes`, `cleanUpGuideModel` and the
    // Marching Cubes spacing all read.
    pixelsize = pixelSizeMM;    

    // The extremes accumulate across both models, so the result bounds their union. A geometry
    // that is not an `IndexedTriangleArray` makes the cast throw a `ClassCastException`.
    for (int pass=0; pass<2; pass++) {     
      ControlledOverlay3D c = (pass==0) ? c1 : c2;
      if (c == null) continue;
      Geometry geom = c.getShape().getGeometry();
      IndexedTriangleArray ta = (IndexedTriangleArray)geom;        
      // Get the overlay's transform
      Transform3D xform = new Transform3D();
      c.getTransform(xform);
      calculateExtremes(ta, xform, voxelZSize);
    }      
  }

	/**
	 * This is a general plane rasterization routine that will walk a rectangular
	 * area at a 0.5 voxel interval and apply a particular value to the voxel grid, if the
	 * given plane passes through the voxel.
	 * 
	 * @param center the plane's center in voxel coordinates
	 * @param vX x vector of the plane representing one edge of the desired rectangle (magnitude=distance from a point to the next)
	 * @param vY y vector of the plane representing one edge of the desired rectangle (magnitude=distance from a point to the next)
	 * @param WALL_VALUE the value to be stored in the voxel array
	 * @param params holds the actual voxel array
	 */
	private void rasterizePlaneOntoBulkVolume(Point3f center, Vector3f vX, Vector3f vY, short WALL_VALUE, GuideParams params) {
		// One point is reused across both loops to avoid allocating per sample.
		Point3f p = new Point3f();
		// The bounds use integer division, so for ysize 101 yy runs from -50 to 49.5 in half
		// steps; vX and vY set the spacing, and samples are taken at half their length.
		for (float yy = -ysize/2; yy < ysize/2; yy+=0.5f) {
			for (float xx = -xsize/2; xx < xsize/2; xx+=0.5f) {
				p.set(center.x + xx*vX.x + yy*vY.x, center.y + xx*vX.y + yy*vY.y, center.z + xx*vX.z + yy*vY.z);
				// Requiring p+1 < size rather than p < size keeps the rounded index (int)(p+0.5)
				// within size-1; samples outside the grid are skipped, not clamped.
				if (!(p.z >= 0 && p.y >= 0 && p.x >= 0 && p.z+1 < zsize && p.y+1 < ysize && p.x + 1 < xsize)) continue;
				params.voxelSplintMask[(int) (p.z+0.5f)][(int) (p.y+0.5f)*xsize + (int) (p.x+0.5f)] = WALL_VALUE;
			}
		}
	}
	/**
	 * 
	 * @param pnt - coordinates of the blob
	 * @param bulgeRadius - radius of the blob
	 * @param materialValue - the value stored in the voxels inside the blob
	 * @param params - holds the splint volume
	 */
	private void addMaterialAtPoint(Point3f pnt, float bulgeRadius, short materialValue, GuideParams params) {
		// If any part of the ball's bounding box would leave the grid, nothing is written at all;
		// the ball is never partly drawn.
		if (pnt.x - bulgeRadius < 0 || pnt.y - bulgeRadius < 0 || pnt.z - bulgeRadius < 0
				|| pnt.x + bulgeRadius >= xsize || pnt.y + bulgeRadius >= ysize || pnt.z + bulgeRadius >= zsize) {
			return;
		}
		// Offsets run from -(int)r to (int)r-1 on each axis, so for r 2.7 they are -2..1, compared
		// against r² = 7.29.
		float radSqr = bulgeRadius * bulgeRadius;
		for (int z = -(int)bulgeRadius; z < (int)bulgeRadius; z++) {
			for (int y = -(int)bulgeRadius; y < (int)bulgeRadius; y++) {
				for (int x = -(int)bulgeRadius; x < (int)bulgeRadius; x++) {
					float distSqr = x*x+y*y+z*z;
					if (distSqr < radSqr) {
						// The ball is centred on the truncated point coordinates, not the rounded
						// ones.
						params.voxelSplintMask[(int)pnt.z+z][((int)pnt.y+y)*xsize+(int)pnt.x+x] = materialValue;
					}					
				}
			}
		}
	}
	float[][] blurLookup = null;
    /**
     * Reset at the start of removeThinEdges, incremented by its worker threads and returned as the
     * count of cleared voxels.
     */
	int voxels_removed;

	/**
	 * This routine tries to produce a uniform smooth voxel coding within the splint. It tries
	 * to eliminate any areas where there are abrupt altitude changes, while remaining robust in
	 * the face of thick areas or other artifacts in the bulk.<br>
	 * The algorithm goes through the voxel array in six directions (x,y,z, -x, -y, -z). In each
	 * direction, it transfers one fourth of the voxel value from the current voxel into the next voxel.
	 * After six passes through all the slices in all three directions, like a succession taps from both
	 * sides with a mallet, the result is that values spread out nice and smoothly, given that altitude
	 * measurements carry noise, are unevenly spaced and the bulge radius is different for different voxels 
	 * compared to their actual height.
	 * 
	 * @param params
	 */
	private void blurSplintBulk(GuideParams params) {

		//Left-to-right
		for (int z=0; z<zsize; z++) {
			for (int y=0; y<ysize; y++) {
				for (int x=1; x<xsize; x++) {
					// take is a quarter of the current value by integer division, so values below
					// 4 never move; 100 hands 25 to its neighbour and keeps 75.
					int take = params.voxelSplintMask[z][y*xsize + x]/4;
					params.voxelSplintMask[z][y*xsize+x] -= take;							
					// Each pass only moves value between neighbours, so the sum over the row is
					// kept (before any narrowing to short).
					params.voxelSplintMask[z][y*xsize+(x-1)] += take;
				}
			}
		}
		
		//Right-to-left
		for (int z=0; z<zsize; z++) {
			for (int y=0; y<ysize; y++) {
				// Starting at xsize-2 means the last voxel only receives and never gives in this
				// pass; each pass leaves one edge slice as a pure receiver.
				for (int x=xsize-2; x>=0; x--) {
					int take = params.voxelSplintMask[z][y*xsize + x]/4;
					params.voxelSplintMask[z][y*xsize+x] -= take;							
					params.voxelSplintMask[z][y*xsize+(x+1)] += take;
				}
			}
		}
		
		//Front-to-back
		for (int z=0; z<zsize; z++) {
			// The y passes have the same quarter-transfer rule along rows of length xsize; the
			// offset between y neighbours is xsize.
			for (int y=1; y<ysize; y++) {
				for (int x=0; x<xsize; x++) {
					int take = params.voxelSplintMask[z][y*xsize + x]/4;
					params.voxelSplintMask[z][y*xsize+x] -= take;							
					params.voxelSplintMask[z][(y-1)*xsize+x] += take;
				}
			}
		}
		
		//Back-to-front
		for (int z=0; z<zsize; z++) {
			for (int y=ysize-2; y>=0; y--) {
				for (int x=0; x<xsize; x++) {
					int take = params.voxelSplintMask[z][y*xsize + x]/4;
					params.voxelSplintMask[z][y*xsize+x] -= take;							
					params.voxelSplintMask[z][(y+1)*xsize+x] += take;
				}
			}
		}
		
		//Bottom-to-top
		for (int z=1; z<zsize; z++) {
			// The z passes move value between whole slices, so index arrays for z-1 and z+1 are
			// touched.
			for (int y=0; y<ysize; y++) {
				for (int x=0; x<xsize; x++) {
					int take = params.voxelSplintMask[z][y*xsize + x]/4;
					params.voxelSplintMask[z][y*xsize+x] -= take;							
					params.voxelSplintMask[z-1][y*xsize+x] += take;
				}
			}
		}

		//Top-to-bottom
		for (int z=zsize-2; z>=0; z--) {
			for (int y=0; y<ysize; y++) {
				for (int x=0; x<xsize; x++) {
					int take = params.voxelSplintMask[z][y*xsize + x]/4;
					params.voxelSplintMask[z][y*xsize+x] -= take;							
					params.voxelSplintMask[z+1][y*xsize+x] += take;
				}
			}
		}

	}	
	/**
	 * Marks the border of the  voxel array with the specified
	 * value. Helper method for the flood fill algorithm
	 * 
	 * @param vol - the array
	 * @param val - the value
	 */
	private void markVolumeBoundaryWithValue(short[][] vol, short val) {
		// Faces at z 0 and zsize-1 are written first, then y, then x, so edges and corners are
		// written more than once with the same value.
		for (int y=0; y<ysize; y++) {
			for (int x=0; x<xsize; x++) {
				vol[0][y*xsize+x] = val;
				vol[zsize-1][y*xsize+x] = val;				
			}			
		}
		for (int z=0; z<zsize; z++) {
			for (int x=0; x<xsize; x++) {
				vol[z][0*xsize+x] = val;
				vol[z][(ysize-1)*xsize+x] = val;				
			}			
		}
		for (int z=0; z<zsize; z++) {
			for (int y=0; y<ysize; y++) {
				vol[z][y*xsize+0] = val;
				vol[z][(y)*xsize+(xsize-1)] = val;				
			}			
		}
	}	
	/**
	 * Sets up everything needed for the TESTCODE compilation. The method will generate a pretty typical
	 * splint volume to test the routines in this file
	 * 
	 * @param upperPath
	 * @param lowerPath
	 * @param reinforcementMask
	 */
	private void TESTCODE_generateTestSplintBulkPaths(Point3f[] lowerPath, Point3f[] upperPath, boolean[] reinforcementMask, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection) {
		// Builds a test shell: a circle of 3600 points, one per tenth of a degree, of radius
		// ysize/2 centred at (xsize/2, ysize/2+10).
		float buffer = 10;
		float rad = ysize/2;
		float cx = xsize/2;
		float cy = ysize/2+buffer;
		RxLogWriter.LOG.debug("DEBUG: rad = " + rad);
		RxLogWriter.LOG.debug("DEBUG: cx = " + cx);
		RxLogWriter.LOG.debug("DEBUG: cy = " + cy);
		RxLogWriter.LOG.debug("DEBUG: xsize = " + xsize);
		RxLogWriter.LOG.debug("DEBUG: ysize = " + ysize);
		
		upperPath = new Point3f[3600];
		lowerPath = new Point3f[3600];		
		reinforcementMask = new boolean[3600];
		for (int ang=0; ang<3600; ang++) {
			float radAngle = (float) Math.toRadians(ang/10.0f);
			float x = (float)(cx + Math.cos(radAngle)*rad);
			float y = (float)(cy + Math.sin(radAngle)*rad);
			// Look for posterior parts
			float ylimit = 0.9f*(ysize-buffer);
			// Points past ylimit are mirrored back below it and flagged for reinforcement; for
			// ysize 200, ylimit is 171 and y 180 becomes 162.
			if (y > ylimit) {
				y = (int) (ylimit - (y-ylimit));
				reinforcementMask[ang] = true;
			}
			else {
				reinforcementMask[ang] = false;				
			}
			// The clamping keeps every point at least buffer voxels from the x and y edges of the
			// grid.
			x = Math.max(buffer, x);
			y = Math.max(buffer, y);
			x = Math.min(xsize-buffer, x);
			y = Math.min(ysize-buffer, y);
			// The lower path sits 20 voxels above mid-volume in z and the upper path 20 below, so
			// the shell is 40 voxels tall.
			lowerPath[ang] = new Point3f(x, y, zsize/2+20);
			upperPath[ang] = new Point3f(x, y, zsize/2-20);
			
			// Debug output of one sample segment length
			if (ang == 10
					&& reinforcementMask[10] == false
					&& reinforcementMask[9] == false) {
				float d = upperPath[9].distance(upperPath[10]);
				RxLogWriter.LOG.debug("Splint sample segment distance = " + d + "mm, in voxels = " + d/pixelsize);
			}
		}
		
		// Test with vertical path
		lowerInsertionDirection.set(0, 0, -1);
		upperInsertionDirection.set(0, 0, 1);
	}
	/**
	 * This method will take a 3D interconnecting path very similar to the results from the
	 * altitudes list, and will try to create a smooth wall representation of
	 * these points in the voxel grid. It will take care of altitude changes and path sections
	 * with substantially lower resolution, but will assume a continuous path, i.e. no pauses
	 * or breaks.<br>
	 * 
	 * @param params
	 * @param lowerPath points to put the wall (lower points)
	 * @param upperPath points to put the wall (higher points)
	 * @param WALL_VALUE value used for rasterizing the wall
	 */
	private void rasterizeSplintWallOntoVoxelBuffer(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, short WALL_VALUE) {
		Point3f lowerInterpolated = new Point3f();
		Point3f upperInterpolated = new Point3f();
		Vector3f segV = new Vector3f();
		Vector3f v = new Vector3f();
		// We iterate through the quad list and will sample the lower and upper lines
		// of the shell in tandem, crossing through therefore 2 or 3 voxels each time
		for (int i=0; i<upperPath.length; i++) {
			// The path is treated as closed: for i 0 the previous index wraps to length-1, so the
			// last and first points are also joined.
			int iMinus1 = (i + upperPath.length - 1)%upperPath.length;
			// How many horizontal steps? We go on half-voxel steps to make sure
			// no line is skipped
			float horizontalStep = 99.9f;
			float dLower = lowerPath[iMinus1].distance(lowerPath[i]);
			float dUpper = upperPath[iMinus1].distance(upperPath[i]);
			float d = Math.max(dLower, dUpper);
			if (d > 0.5f) {
				// The step is chosen so samples are at most half a voxel apart along the longer
				// segment; d 2 gives 0.25, sampling phases 0, 0.25, 0.5 and 0.75.
				horizontalStep = 0.5f/d;
			}
			for (float horizontalPhase=0; horizontalPhase<1; horizontalPhase+=horizontalStep) {
				// Phase 0 yields point i and phases near 1 yield point i-1; phase 1 itself is
				// excluded because the previous iteration draws that point at phase 0.
				lowerInterpolated.set(
						lowerPath[iMinus1].x*horizontalPhase + lowerPath[i].x*(1.0f-horizontalPhase), 
						lowerPath[iMinus1].y*horizontalPhase + lowerPath[i].y*(1.0f-horizontalPhase),
						lowerPath[iMinus1].z*horizontalPhase + lowerPath[i].z*(1.0f-horizontalPhase)); 
				upperInterpolated.set(
						upperPath[iMinus1].x*horizontalPhase + upperPath[i].x*(1.0f-horizontalPhase), 
						upperPath[iMinus1].y*horizontalPhase + upperPath[i].y*(1.0f-horizontalPhase),
						upperPath[iMinus1].z*horizontalPhase + upperPath[i].z*(1.0f-horizontalPhase)); 
				// Now that we have an upper and lower point, we need to probe along the path to paint on the
				// right points. For this we try to reconstruct possibly low-res segments using 0.5f voxel
				// steps.
				Point3f upperP = upperInterpolated;
				Point3f lowerP = lowerInterpolated;
				// After the swap lowerP always has the larger z, so the vertical walk below runs
				// from the larger z toward the smaller.
				if (upperInterpolated.z > lowerInterpolated.z) {
					upperP = lowerInterpolated;
					lowerP = upperInterpolated;					
				}
				segV.set(upperP);
				segV.sub(lowerP);
				float segmentLen = segV.length();
				segV.normalize();
				// Steps are half a voxel along the unit direction and include the end when the
				// length is a multiple of 0.5; indices are rounded with no bounds check, so all
				// path points must already lie inside the grid.
				for (float segP=0; segP <= segmentLen; segP+=0.5f) {
					v.set(segV); // This is the normalized direction vector, not fixed at 0.5f length!
					v.scale(segP);
					v.add(lowerP);
					params.voxelSplintMask[(int) (v.z+0.5f)][(int) (v.y+0.5f)*xsize + (int) (v.x+0.5f)] = WALL_VALUE;
				}
			}
		}
	}	
	/**
	 * This method will find the average center points of the lower and upper lines of the splint. Then, it
	 * will simply rasterize a plane passing through the center point and perpendicular to the insertion vector
	 * onto the voxel grid.<br>
	 * We need this plane as a stopper for flood fill that will traverse the cavity on its journey from
	 * one side of the splint tooth/shell to the other. This is really the first step in "cutting out"
	 * what is an inside or an outside.
	 * 
	 * @param params
	 * @param lowerPath
	 * @param upperPath
	 * @param lowerInsertionDirection
	 * @param upperInsertionDirection
	 * @param WALL_VALUE
	 */
	private void rasterizeSplintTopAndBottomOntoVoxelBuffer(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection, short WALL_VALUE) {
		// WARNING
		// WARNING  FIXME: We need to return a whole list of "fill then finalize" operations on the voxel
		// WARNING         buffer as we might be doing upper and lower jaw separately in theory.
		// WARNING  
		float samples = 0;
		Point3f pLower = new Point3f(0,0,0);
		Point3f pUpper = new Point3f(0,0,0);
		Math.max(lowerPath.length / 10, 1);
		// Both paths are averaged over the lower path's length, so upperPath must be at least as
		// long.
		for (int i=0; i<lowerPath.length; i++) {
			pLower.x += lowerPath[i].x;
			pLower.y += lowerPath[i].y;
			pLower.z += lowerPath[i].z;
			pUpper.x += upperPath[i].x;
			pUpper.y += upperPath[i].y;
			pUpper.z += upperPath[i].z;
			samples++;
		}
		pLower.x /= samples;
		pLower.y /= samples;
		pLower.z /= samples;
		pUpper.x /= samples;
		pUpper.y /= samples;
		pUpper.z /= samples;
		// Construct a vector triade with the insertion direction as the third axis
		Vector3f vLowerRight = new Vector3f(1,0,0);
		Vector3f vLowerUp = new Vector3f();
		vLowerUp.cross(lowerInsertionDirection, vLowerRight);
		vLowerUp.normalize();
		vLowerRight.cross(lowerInsertionDirection, vLowerUp);
		vLowerRight.normalize();
		Vector3f vUpperRight = new Vector3f(1,0,0);
		Vector3f vUpperUp = new Vector3f();
		vUpperUp.cross(upperInsertionDirection, vUpperRight);
		vUpperUp.normalize();
		vUpperRight.cross(upperInsertionDirection, vUpperUp);
		vUpperRight.normalize();
		// Now, rasterize planes at the given points in the volume
		rasterizePlaneOntoBulkVolume(pLower, vLowerRight, vLowerUp, WALL_VALUE, params);
		rasterizePlaneOntoBulkVolume(pUpper, vUpperRight, vUpperUp, WALL_VALUE, params);
	}

	/**
	 * Flood fill routine in the volume with boundaries. The result must be none, one or two cavities within
	 * the volume delimited by planes and shell walls
	 * 
	 * @param params
	 * @param lowerPath
	 * @param upperPath
	 * @param WALL_VALUE
	 * @param INSIDE_VALUE
	 */
	private void floodFillMainSplintBulk(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, short WALL_VALUE, short INSIDE_VALUE) {
		// Find some inside point. For this, we take the midpoint from one of the arrays, then
		// walk perpendicular to the direction of the structure in x,y, at 4 voxels distance
		int centerI = lowerPath.length/4;
		Point3f ffSeed = new Point3f(
				0.5f*lowerPath[centerI].x+0.5f*upperPath[centerI].x,
				0.5f*lowerPath[centerI].y+0.5f*upperPath[centerI].y,
				0.5f*lowerPath[centerI].z+0.5f*upperPath[centerI].z);
		Vector3f toNext = new Vector3f(lowerPath[centerI+1]);
		toNext.sub(lowerPath[centerI]);
		// (x,y) becomes (y,-x), a 90° turn in the xy plane, and the scale of -4 then moves the
		// seed 4 voxels sideways; a step of (1,0,0) becomes (0,-1,0) and then an offset of
		// (0,4,0).
		float oldX = toNext.x;
		toNext.x = toNext.y;
		toNext.y = -oldX;
		toNext.normalize();
		toNext.scale(-4f);
		ffSeed.add(toNext);
		//
		Point3i seed = new Point3i((int)ffSeed.x, (int)ffSeed.y, (int)ffSeed.z);
		//
		markVolumeBoundaryWithValue(params.voxelSplintMask, (short)999); // Make outer boundaries of volume, so no leakage can happen
		// A non-zero boundary value guarantees that the west and east scans and the neighbour
		// lookups at y±1 and z±1 stop before they leave the array.
		int val = params.voxelSplintMask[seed.z][(int)(seed.y)*xsize+seed.x]; 
		// If the seed lands on a wall voxel, no fill happens at all, and the volume keeps only the
		// boundary marking.
		if (val == WALL_VALUE) {
			return; // Not good
		} else {
			// Create a stack to hold all the points though
			Stack<Point3i> stack = new Stack<Point3i>();
			// put the current point on the stack
			stack.push(seed); 
			do {
				// pop last point off stack
				Point3i p = stack.pop();
				Point3i w = new Point3i(p);
				Point3i e = new Point3i(p);
				// temporarily move the west pointer
				while (params.voxelSplintMask[w.z][w.y*xsize+w.x] < 1) {
					w.x--;
				}
				// temporarily move the east pointer
				while (params.voxelSplintMask[e.z][e.y*xsize+e.x] < 1) {
					e.x++;
				}
				//
				// now paint all the pixels from west to east
				for (int xpos=w.x+1; xpos<e.x; xpos++) {
					params.voxelSplintMask[w.z][w.y*xsize+xpos] = INSIDE_VALUE;
					// put supernorth pixel on stack (if not a barrier, and not painted yet)
					if (params.voxelSplintMask[w.z][(w.y-1)*xsize+xpos] < 1) {
						stack.add(new Point3i(xpos, w.y-1, w.z)); }
					// put subnorth pixel on stack (if not a barrier, and not painted yet)
					if (params.voxelSplintMask[w.z][(w.y+1)*xsize+xpos] < 1) {
						stack.add(new Point3i(xpos, w.y+1, w.z)); }
					// put superior pixel on stack (if not a barrier, and not painted yet)
					if (params.voxelSplintMask[w.z-1][(w.y)*xsize+xpos] < 1) {
						stack.add(new Point3i(xpos, w.y, w.z-1)); }
					// put inferior pixel on stack (if not a barrier, and not painted yet)
					if (params.voxelSplintMask[w.z+1][(w.y)*xsize+xpos] < 1) {
						stack.add(new Point3i(xpos, w.y, w.z+1)); }
				}
				// loop unless stack is empty
			} while (stack.size() > 0);
		}
	}
	/**
	 * Creates a heavy outline region of EXPANSION_VALUE around the
	 * outside edge of the splint and then turns it into inside voxels,
	 * which grows the inside by one voxel.
	 * 
	 * @param params
	 * @param WALL_VALUE
	 * @param INSIDE_VALUE
	 */
	private void finalizeMainSplintBulk(GuideParams params, short WALL_VALUE, short INSIDE_VALUE) {
		// First, remove the outside
		markVolumeBoundaryWithValue(params.voxelSplintMask, (short)0);
		for (int z=0; z<zsize; z++) {
			for (int y=0; y<ysize; y++) {
				for (int x=0; x<xsize; x++) {
					// After this loop only INSIDE_VALUE voxels and any other values already in the
					// mask remain; walls become 0.
					if (params.voxelSplintMask[z][y*xsize+x] == WALL_VALUE) {
						params.voxelSplintMask[z][y*xsize+x] = 0;
					}
				}
			}
		}
		// Then, set a large expansion area around the inside
		final short EXPANSION_VALUE = 2;
		// Edge voxels are skipped so the 3×3×3 neighbourhood stays inside the array; as a result,
		// the outermost layer is never grown into.
		for (int z=1; z<zsize-1; z++) {
			for (int y=1; y<ysize-1; y++) {
				for (int x=1; x<xsize-1; x++) {
					if (params.voxelSplintMask[z][y*xsize+x] == INSIDE_VALUE) continue;
					loopz:
					for (int zz=z-1; zz<=z+1; zz++) {
						for (int yy=y-1; yy<=y+1; yy++) {
							for (int xx=x-1; xx<=x+1; xx++) {
								// Any one of the 27 neighbours being inside is enough; the
								// labelled break stops the search at the first hit.
								if (params.voxelSplintMask[zz][yy*xsize+xx] == INSIDE_VALUE) {
									params.voxelSplintMask[z][y*xsize+x] = EXPANSION_VALUE;
									break loopz;
								}
							}
						}						
					}
				}
			}
		}
		// Then, re-touch all voxels so that no unwanted expansion voxels are left
		for (int z=0; z<zsize; z++) {
			for (int y=0; y<ysize; y++) {
				for (int x=0; x<xsize; x++) {
					// Any voxel that already held 2 before this method ran is also turned into
					// inside here.
					if (params.voxelSplintMask[z][y*xsize+x] == EXPANSION_VALUE) {
						params.voxelSplintMask[z][y*xsize+x] = INSIDE_VALUE;						
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param params
	 * @param lowerPath
	 * @param upperPath
	 * @param reinforcementMask
	 * @param lowerInsertionDirection
	 * @param upperInsertionDirection
	 * @param reinforcementRadiusMM
	 * @param INSIDE_VALUE
	 */	
	private void addReinforcementRidgeToSplintBulk(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, boolean[] reinforcementMask, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection, float reinforcementRadiusMM, short INSIDE_VALUE) {
		// 3601 samples span the path index range; for a path of 3600 points, i 1800 gives origF
		// 1799.5, origI 1799 and along 0.5, and i 3600 gives the last index with along 0.
		for (int i=0; i<=3600; i++) {
			float origF = i/3600.0f*(upperPath.length-1);
			int origI = ((int)origF);
			//
			if (reinforcementMask[origI] == false) continue; // only for posterior halves
			// The target thickness is in voxels; 3 mm at 0.2 mm per voxel with gen_scale 1 gives
			// 15.
			float requiredThickness = (float)((reinforcementRadiusMM/pixelsize)*gen_scale);

			float existingThickness = lowerPath[origI].distance(upperPath[origI]);

			// Only the shortfall is added: with a target of 15 and a wall 10 voxels between the
			// paths, balls start at radius 5.
			float bulgeRadius =  requiredThickness - existingThickness;
			if (bulgeRadius > 0) {
				float along = origF-origI;
				// Determine direction in which to search for more material
				Vector3f inward = findInwardsVectorAtPathPoint(upperPath, origI, upperInsertionDirection);
				// An inward vector of near-zero length is skipped, because no offset direction can
				// be taken from it.
				if (inward.lengthSquared() < 0.00001f) continue;
				// The ball centre is interpolated between upper points origI and origI+1, wrapping
				// to 0 at the end of the path.
				Point3f pnt = new Point3f(
						upperPath[origI].x*(1.0f-along)+upperPath[(origI+1)%upperPath.length].x*along,
						upperPath[origI].y*(1.0f-along)+upperPath[(origI+1)%upperPath.length].y*along,
						upperPath[origI].z*(1.0f-along)+upperPath[(origI+1)%upperPath.length].z*along);
				// The start point is offset by inward times bulgeRadius, and the step between
				// balls is then half of that offset.
				inward.scale(bulgeRadius);
				pnt.add(inward);
				inward.scale(0.5f);
				// Add a row of shrinking balls further inward from the given position.
				for (int b=0; b<6; b++) {
					// Six balls are placed with radii falling linearly from bulgeRadius to
					// bulgeRadius/6 (5, 4.17, …, 0.83 for radius 5); a ball that would cross the
					// grid edge is dropped whole by addMaterialAtPoint.
					float radius = (bulgeRadius)*(6.0f-b)/6.0f;
					Point3f pnt2 = new Point3f(pnt);
					Vector3f inward2 = new Vector3f(inward);
					inward2.scale(b);
					pnt2.add(inward2);
					addMaterialAtPoint(pnt2, radius, INSIDE_VALUE, params);	
				}
			}
		}
	}

	/**
	 * 
	 * @param params
	 * @param lowerPath
	 * @param upperPath
	 * @param holes
	 * @param holeDiameterMM
	 * @param upperInsertionDirection
	 */
	private void drillRetainerHolesToSplintBulk(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, Point3f[] holes, float holeDiameterMM, Vector3f upperInsertionDirection) {
		// A null or empty hole list leaves the volume unchanged.
		if (holes  == null || holes.length <= 0) return;
		for (int i=0; i<holes.length; i++) {
			// Find the nearest point
			Point3f holePnt = holes[i];
			int closest = 0;
			float closestDist = 99999.9f;
			// The nearest upper path index is found by a linear search over all points, with the
			// first of any tied minimum kept.
			for (int j=0; j<upperPath.length; j++) {
				float d = holePnt.distance(upperPath[j]);
				if (d < closestDist) {
					closestDist = d;
					closest = j;
				}
			}
			// Then, take the drilling depth from the shell thickness at that point
			float origF = closest;
			int origI = ((int)origF);
			// Depth is the lower-to-upper distance at that index plus 10%; for 10 voxels it gives
			// 11.
			float existingThickness = lowerPath[origI].distance(upperPath[origI])*1.1f; // Try to dig deeper to get a complete hole
			// We propose to drill a retention hole no matter how the geometry looks
			// Still, we go along the direction specified by the splint workflow
			for (float phase=-existingThickness/20; phase <= existingThickness; phase+=0.5f) {
				Point3f pnt2 = new Point3f(holePnt);
				Vector3f v = new Vector3f(upperInsertionDirection);
				v.scale(phase);
				pnt2.add(v);
				// Value 0 clears voxels; the radius is half the diameter converted to voxels, so 2
				// mm at 0.2 mm per voxel gives a radius of 5.
				addMaterialAtPoint(pnt2, (holeDiameterMM/2)/pixelsize, (short)0, params);
			}
		}
	}

	/**
	 * 
	 * @param params
	 * @param lowerPath
	 * @param upperPath
	 * @param upperInsertionDirection
	 * @param extensionThicknessMM
	 * @param extensionWidthMM
	 * @param reinforcementMask
	 * @param INSIDE_VALUE
	 */
	private void addExtensionBrimToSplintBulk(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, Vector3f upperInsertionDirection, float extensionThicknessMM, float extensionWidthMM, boolean[] reinforcementMask, short INSIDE_VALUE) {
		
		// Both sizes are converted to voxels; 4 mm wide and 2 mm thick at 0.2 mm per voxel give 20
		// and 10.
		float width = extensionWidthMM/pixelsize;
		float thickness = extensionThicknessMM/pixelsize;
		
		for (int i=0; i<=3600; i++) {
			float origF = i/3600.0f*(upperPath.length-1);
			int origI = ((int)origF);
			//
			if (reinforcementMask[origI] == true) continue; // only for non-posterior halves
			// Determine direction in which to search for more material
			Vector3f inward = findInwardsVectorAtPathPoint(upperPath, origI, upperInsertionDirection);
			float along = origF-origI;
			if (inward.lengthSquared() < 0.00001f) continue;
			Point3f pnt = new Point3f(
					upperPath[origI].x*(1.0f-along)+upperPath[(origI+1)%upperPath.length].x*along,
					upperPath[origI].y*(1.0f-along)+upperPath[(origI+1)%upperPath.length].y*along,
					upperPath[origI].z*(1.0f-along)+upperPath[(origI+1)%upperPath.length].z*along);
			// The inward vector is reversed so the row of balls grows outward from the path.
			inward.scale(-1.0f);
			Vector3f down = new Vector3f(upperInsertionDirection);
			// The centre line is shifted half the thickness along upperInsertionDirection, so
			// balls of radius thickness/2 span from the path level to one full thickness along
			// that direction.
			down.scale(thickness/2f);
			pnt.add(down);
			// Add a row of balls outward from the given position.
			for (float b=0; b<width; b+=0.5f) {
				Point3f pnt2 = new Point3f(pnt);
				Vector3f inward2 = new Vector3f(inward);
				inward2.scale(b);
				pnt2.add(inward2);
				addMaterialAtPoint(pnt2, thickness/2f, INSIDE_VALUE, params);	
			}
		}
	}

    // find an inwards unit vector at pathpoint #i. Unit vector points inside the smart loop. pathPlaneNormal being the same for all path points.
    private Vector3f findInwardsVectorAtPathPoint(Point3f[] path, int i, Vector3f pathPlaneNormal) {
        // The loop is closed, so indices wrap around: with 100 points, i=0 gives bef=99 and aft=1.
        int bef = (i - 1 + path.length) % path.length; // point before (increase length to avoid possibility of negative value for i=0
        int aft = (i + 1) % path.length;
        Point3f p_i = new Point3f(path[i]); // pathPoint_i
        Point3f p_im1 = new Point3f(path[bef]);
        p_i.sub(p_im1);
        Vector3f v1 = new Vector3f(p_i); // path vector before i
        p_i = new Point3f(path[i]);
        Point3f p_ip1 = new Point3f(path[aft]);
        p_ip1.sub(p_i);
        Vector3f v2 = new Vector3f(p_ip1); // path vector after i
        // v1+v2 equals path[aft]-path[bef], a central-difference tangent at point i.
        v1.add(v2); // sum of path direction changes

        // The sum is zero when the two neighbors coincide; a zero vector is then returned, so a
        // caller that scales and adds it leaves the point where it was.
        if (v1.lengthSquared() > 0.000000001f) {
            v1.normalize();
            Vector3f inward = new Vector3f();
            // The sign is fixed, so which side counts as inward depends on how the loop winds
            // around pathPlaneNormal.
            inward.cross(v1, pathPlaneNormal); // sideways of path direction on splint plane
            inward.normalize();
            inward.scale(-1);
            return inward; // unit vector in inward direction
        } else return new Vector3f(0, 0, 0);
    }
    // creates a copy of the upper path where the points outside the reinforced section are moved inwards by the extension width
    private Point3f[] createInsetUpperPath(Point3f[] lowerPath, Point3f[] upperPath, Vector3f upperInsertionDirection, boolean[] reinforcementMask, float extensionThicknessMM, float extensionWidthMM) {
        // If the mask never changes value, the whole loop 0..length-1 is treated as the outside
        // stretch.
        int firstOut = 0;
        int lastOut = upperPath.length - 1;
        boolean weAreIn = reinforcementMask[0];
        // find where the path leaves and re-enters the reinforced section
        for (int i = 1; i < upperPath.length; i++) {
            // Later transitions overwrite earlier ones, so with several outside stretches only the
            // last in-to-out and out-to-in changes are kept. Example: mask true for 0..9, false
            // for 10..89 and true for 90..99 gives firstOut=10 and lastOut=89.
            if (!reinforcementMask[i] && weAreIn) {
                firstOut = i;
                weAreIn = false;
            }
            if (reinforcementMask[i] && !weAreIn) {
                lastOut = i - 1;
                weAreIn = true;
            }
        }
        int last = lastOut;
        // Example: with 100 points, false for 0..9 and 90..99 and true elsewhere, firstOut=90 and
        // lastOut=9; last becomes 109 and outsideLength becomes 19.
        if (last < firstOut) last += upperPath.length; // section wraps over the loop start
        int outsideLength = last - firstOut;
        int fadeDist = outsideLength / 10;
        // The fade span is a tenth of the outside stretch but at least 5 points, so outsideLength
        // 19 gives 1, which is raised to 5.
        if (fadeDist < 5) fadeDist = 5;

        Point3f[] ret = new Point3f[upperPath.length];
        // Converts the brim width from millimeters to voxels, for example 2 mm at 0.2 mm per voxel
        // is 10 voxels.
        float widthInVoxels = extensionWidthMM / pixelsize;
        for (int i = 0; i < upperPath.length; i++) {
            if (!reinforcementMask[i]) {
                // The upper insertion direction serves as the path plane normal when choosing the
                // inward side.
                Vector3f inward = findInwardsVectorAtPathPoint(upperPath, i, upperInsertionDirection);
                float fadeScaler = getFadeScalerForPosition(i, firstOut, lastOut, fadeDist, upperPath.length);
                inward.scale(widthInVoxels * fadeScaler);
                Point3f p = new Point3f(upperPath[i]);
                p.add(inward);
                ret[i] = p;
            } else {
                // Points inside the reinforced section are copied unchanged, so only the outside
                // stretch is pulled in.
                ret[i] = new Point3f(upperPath[i]);
            }
        }
        return ret;
    }
    // scaler for fading the inset near the ends of the section; the computed fade is currently overridden with 1
    private float getFadeScalerForPosition(int i, int firstOut, int lastOut, int fadeDist, int loopLength) {
        // Takes the smallest ratio of distance to fadeDist, measured from firstOut and to lastOut.
        // Example: firstOut=10, fadeDist=5 and i=12 give 2/5=0.4.
        float ret = 1.0f;
        int dist = 0;
        if (i > firstOut) {
            dist = i - firstOut;
            if (dist < fadeDist) ret = (float) dist / fadeDist;
        }
        // The shifted copies of i and lastOut catch stretches that wrap past the loop start.
        // Example: firstOut=98 in a loop of 100 and i=1 give ii=101 and dist=3.
        int ii = i + loopLength;
        if (ii > firstOut) {
            dist = ii - firstOut;
            if (dist < fadeDist) ret = Math.min(ret, (float) dist / fadeDist);
        }
        if (i < lastOut) {
            dist = lastOut - i;
            if (dist < fadeDist) ret = Math.min(ret, (float) dist / fadeDist);
        }
        int lastOut2 = lastOut + loopLength;
        if (i < lastOut2) {
            dist = lastOut2 - i;
            if (dist < fadeDist) ret = Math.min(ret, (float) dist / fadeDist);
        }
        ret = 1.0f;
        return ret;
    }
    // rasterizes the splint bulk between the lower and upper paths into the voxel splint mask
    private void createSplintBulkVolume(GuideParams params, Point3f[] lowerPath, Point3f[] upperPath, boolean[] reinforcementMask, Point3f[] holes, float holeDiameterMM, float extensionThicknessMM, float extensionWidthMM, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection, float reinforcementRadiusMM) {
        if (lowerPath == null) {
            TESTCODE_generateTestSplintBulkPaths(lowerPath, upperPath, reinforcementMask, lowerInsertionDirection, upperInsertionDirection);
        }
        // A missing mask is treated as all false, so no ridge is marked and, with an extension,
        // every upper point is inset.
        if (reinforcementMask == null) {
            reinforcementMask = new boolean[lowerPath.length];
            Arrays.fill(reinforcementMask, false);
        }
        // Walls and interior get two distinct marker values, passed to the wall, fill and finalize
        // steps.
        short WALL_VALUE = 99;
        short INSIDE_VALUE = 1500;
        // Both brim thickness and brim width must be above the small threshold; zero in either
        // disables both the inset and the brim.
        boolean hasExtension = extensionThicknessMM > 0.0001f && extensionWidthMM > 0.0001f;
        Point3f[] shrunkUpperPath = null;
        if (hasExtension) {
            shrunkUpperPath = createInsetUpperPath(lowerPath, upperPath, upperInsertionDirection, reinforcementMask, extensionThicknessMM, extensionWidthMM);
        }
        // The side wall and the fill use the inset upper outline when a brim is present, while the
        // top and bottom use the original upper path.
        rasterizeSplintWallOntoVoxelBuffer(params, lowerPath, hasExtension ? shrunkUpperPath : upperPath, WALL_VALUE);
        rasterizeSplintTopAndBottomOntoVoxelBuffer(params, lowerPath, upperPath, lowerInsertionDirection, upperInsertionDirection, WALL_VALUE);
        floodFillMainSplintBulk(params, lowerPath, hasExtension ? shrunkUpperPath : upperPath, WALL_VALUE, INSIDE_VALUE);
        finalizeMainSplintBulk(params, WALL_VALUE, INSIDE_VALUE);
        // Ridge, brim and holes are added only after the bulk is finalized, so they are applied to
        // the finished interior values; the eight blur passes come last.
        addReinforcementRidgeToSplintBulk(params, lowerPath, upperPath, reinforcementMask, lowerInsertionDirection, upperInsertionDirection, reinforcementRadiusMM, INSIDE_VALUE);
        if (hasExtension) {
            addExtensionBrimToSplintBulk(params, lowerPath, shrunkUpperPath, upperInsertionDirection, extensionThicknessMM, extensionWidthMM, reinforcementMask, INSIDE_VALUE);
        }
        if (holes != null && holes.length > 0) {
            drillRetainerHolesToSplintBulk(params, lowerPath, upperPath, holes, holeDiameterMM, upperInsertionDirection);
        }
        for (int blurPass = 0; blurPass < 8; blurPass++) {
            blurSplintBulk(params);
        }
    }
    // draws spikes along both insertion directions into the splint mask for visual checking
    private void TESTCODE_burnDirectionSpikesToData(GuideParams params, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection, Point3f[] lowerPath, Point3f[] upperPath) {
        // Steps half a voxel at a time up to 200 voxels along each direction from the point three
        // quarters along the path, filling a 21 by 21 square in each slice it reaches.
        short INSIDE_VALUE = 1500;
        Point3f lowDir = new Point3f(lowerInsertionDirection);
        Point3f uppDir = new Point3f(upperInsertionDirection);
        for (float phase = 0; phase < 200; phase += 0.5f) {
            Point3f pnt = new Point3f(lowerPath[lowerPath.length * 3 / 4]);
            Point3f lowDir2 = new Point3f(lowDir);
            lowDir2.scale(phase);
            pnt.add(lowDir2);
            int xx = (int) pnt.x;
            int yy = (int) pnt.y;
            int zz = (int) pnt.z;
            // The 10-voxel margin keeps the square inside the slice; slice 0 is excluded because
            // zz must be above 0.
            if (zz > 0 && zz < zsize && yy > 10 && yy < ysize - 11 && xx > 10 && xx < xsize - 11) {
                for (int yyy = yy - 10; yyy <= yy + 10; yyy++) {
                    for (int xxx = xx - 10; xxx <= xx + 10; xxx++) {
                        params.voxelSplintMask[zz][yyy * xsize + xxx] = INSIDE_VALUE;
                    }
                }
            }
            pnt = new Point3f(upperPath[lowerPath.length * 3 / 4]);
            Point3f uppDir2 = new Point3f(uppDir);
            uppDir2.scale(phase);
            pnt.add(uppDir2);
            xx = (int) pnt.x;
            yy = (int) pnt.y;
            zz = (int) pnt.z;
            if (zz > 0 && zz < zsize && yy > 10 && yy < ysize - 11 && xx > 10 && xx < xsize - 11) {
                for (int yyy = yy - 10; yyy <= yy + 10; yyy++) {
                    for (int xxx = xx - 10; xxx <= xx + 10; xxx++) {
                        params.voxelSplintMask[zz][yyy * xsize + xxx] = INSIDE_VALUE;
                    }
                }
            }
        }
    }
    // converts path points in place from millimeters to voxel buffer coordinates
    private void convertPathToVoxelCoordinates(GuideParams params, Point3f[] path) {
        // Points are changed in place, so the caller's arrays leave this method in voxel units.
        // Example: sizeZ 200, z=10 mm and pixelsize 0.2 give 50 voxels, which flips to 199-50=149
        // before scaling and the offsets.
        float zm1 = getVoxelCube().getSizeZ() - 1;
        for (int i = 0; i < path.length; i++) {
            Point3f pnt = path[i];
            pnt.z /= pixelsize;
            pnt.y /= pixelsize;
            pnt.x /= pixelsize;
            pnt.z = zm1 - pnt.z; // z axis is flipped in the voxel buffer
            pnt.z = (float) (pnt.z * gen_scale);
            pnt.y = (float) (pnt.y * gen_scale);
            pnt.x = (float) (pnt.x * gen_scale);
            pnt.z -= minz;
            pnt.y -= miny;
            pnt.x -= minx;
            pnt.z += (float) params.off;
            pnt.y += (float) params.off;
            pnt.x += (float) params.off;
        }
    }
    // converts paths and holes to voxel coordinates and computes insertion directions as normals of the path planes
    private void convertPathsAndInsertionDirectionsToVoxelCoordinates(GuideParams params, ControlledOverlay3D lowerModel, ControlledOverlay3D upperModel, Point3f[] lowerPath, Point3f[] upperPath, Point3f[] holes, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection) {
        convertPathToVoxelCoordinates(params, lowerPath);
        convertPathToVoxelCoordinates(params, upperPath);
        // Holes are optional; the two paths are required.
        if (holes != null) convertPathToVoxelCoordinates(params, holes);

        // Each plane normal is the cross product of two chords from point 0 to the points at n/3
        // and 2n/3. The lower point count also indexes the upper path, so the upper path needs at
        // least as many points.
        int pnts = lowerPath.length;
        Point3f lowerP1 = new Point3f(lowerPath[0]);
        Point3f lowerP2 = new Point3f(lowerPath[pnts / 3]);
        Point3f lowerP3 = new Point3f(lowerPath[2 * (pnts / 3)]);
        Vector3f lower1to2 = new Vector3f(lowerP2.x - lowerP1.x, lowerP2.y - lowerP1.y, lowerP2.z - lowerP1.z);
        lower1to2.normalize();
        Vector3f lower1to3 = new Vector3f(lowerP3.x - lowerP1.x, lowerP3.y - lowerP1.y, lowerP3.z - lowerP1.z);
        lower1to3.normalize();
        // The result is written into the caller's vector objects; only the lower normal is
        // negated.
        lowerInsertionDirection.cross(lower1to2, lower1to3);
        lowerInsertionDirection.normalize();
        lowerInsertionDirection.scale(-1);

        Point3f upperP1 = new Point3f(upperPath[0]);
        Point3f upperP2 = new Point3f(upperPath[pnts / 3]);
        Point3f upperP3 = new Point3f(upperPath[2 * (pnts / 3)]);
        Vector3f upper1to2 = new Vector3f(upperP2.x - upperP1.x, upperP2.y - upperP1.y, upperP2.z - upperP1.z);
        upper1to2.normalize();
        Vector3f upper1to3 = new Vector3f(upperP3.x - upperP1.x, upperP3.y - upperP1.y, upperP3.z - upperP1.z);
        upper1to3.normalize();
        upperInsertionDirection.cross(upper1to2, upper1to3);
        upperInsertionDirection.normalize();
    }
    /**
     * Result container: vertices in millimeters and indices as triples into vertices.
     */
    public class SplintModel {
        public Point3f[] vertices;
        public int[] indices;
    }

    /**
     * The paths, holes and insertion direction vectors passed in are changed in place to voxel
     * coordinates. The method returns null if preparing either model fails, and the progress
     * monitor must not be null.
     */
    public SplintModel createDentalSplintForModels(final ControlledOverlay3D lowerModel, final ControlledOverlay3D upperModel, Point3f[] lowerPath, Point3f[] upperPath, boolean[] reinforcementMask, float reinforcementMinimumThicknessMM, Point3f[] holes, float holeDiameterMM, Vector3f lowerInsertionDirection, Vector3f upperInsertionDirection, float gapToTeethMM,  float extensionThicknessMM, float extensionWidthMM, ProgressMonitor progressMonitor, boolean blur, Frame DEBUG_frame, boolean DEBUG_exportModel) {

        progressMonitor.setProgress(2);

        GUIDE_AND_SPLINT_VOXEL_RESOLUTION = 0.2f;

        // Sets up the voxel buffer around both models and shares its data array with guideParams
        // for the later steps.
        getVoxelCube().initVoxelBufferForModels(lowerModel, upperModel, 10.0f);
        guideParams.data = getVoxelCube().getData();
        gen_scale = 1;
        // find combined models min size (used to change Imagic3D coordinates to smaller ones
        setMinAndMaxBasedOnModels(lowerModel, upperModel, pixelsize, getVoxelCube().getSizeZ());
        progressMonitor.setProgress(3);

        pixelsize = getVoxelCube().getPixelSizeMM();

        guide_gap = gapToTeethMM;
        guide_thickness = 2.0f;
        // Example: a gap of 0.1 mm at 0.2 mm per voxel gives gap_width 0.5, and full_width is
        // 2/0.2+0.5=10.5. A negative gap is clamped to 0.
        gap_width = guide_gap / pixelsize;
        if (gap_width < 0) gap_width = 0;
        full_width = guide_thickness / pixelsize + gap_width;

        // pstep is saved so both the failure return and the normal end can restore it.
        double oldStep = pstep;
        progressMonitor.setProgress(5);
        // Pass 0 handles the lower model and pass 1 the upper one; the progress shown runs from 8
        // to 40 and then from 48 to 80.
        for (int pass = 0; pass < 2; pass++) {
            ControlledOverlay3D c = (pass == 0) ? lowerModel : upperModel;
            Geometry geom = c.getShape().getGeometry();

            if (!prepareForGuideCalculation(c, geom, guideParams, false)) { // true for resetting minx and friends where applicable
                pstep = oldStep;
                return null;
            }
            progressMonitor.setProgress(8 + pass * 40);
            if (pass == 0) {
                // Runs only on the first pass, because the paths are converted in place and a
                // second conversion would scale them again; the splint mask is shared by both
                // passes.
                convertPathsAndInsertionDirectionsToVoxelCoordinates(guideParams, upperModel, lowerModel, lowerPath, upperPath, holes, lowerInsertionDirection, upperInsertionDirection);
                guideParams.voxelSplintMask = new short[zsize][ysize * xsize];
                createSplintBulkVolume(guideParams, lowerPath, upperPath, reinforcementMask, holes, holeDiameterMM, extensionThicknessMM, extensionWidthMM, lowerInsertionDirection,  upperInsertionDirection, reinforcementMinimumThicknessMM);
            }
            progressMonitor.setProgress(10 + pass * 40);
            // The step size comes from the model extents. Example: x and y ranges of 100 give
            // 10/(300+300+300+300), about 0.0083.
            pstep = 10.0 / (3 * (maxy - miny) + 300 + 3 * (maxx - minx) + 300);
            prog = 10 + pass * 40;

            createGuideBulkVolume(c.getShape(), guideParams);
            progressMonitor.setProgress(20 + pass * 40);

            Shape3D shape = c.getShape();

            guideParams.tf = new Transform3D();
            c.getTransform(guideParams.tf);
            guideParams.controlledOverlay = c;
            if (pass == 0) {
                // Each pass carves along the other jaw's direction, with z negated to match the z
                // flip applied to path coordinates.
                m_InsertionDirection = new Vector3d(upperInsertionDirection);
                m_InsertionDirection.z = m_InsertionDirection.z * -1;
            } else {
                m_InsertionDirection = new Vector3d(lowerInsertionDirection);
                m_InsertionDirection.z = m_InsertionDirection.z * -1;
            }
            prog = 20 + pass * 40;
            drawShapeOntoVoxelBuffers(shape, guideParams);
            progressMonitor.setProgress(30 + pass * 40);

            // The carving order is casting rays along the insertion direction, smoothing the scan
            // silhouette, removing material under the scan, then cutting the gap.
            removeOccludedMaterialbyCastingRaysFromInsertionDirection(guideParams, guideParams.voxelSplintMask);
            progressMonitor.setProgress(33 + pass * 40);
            smoothAndFillIOScanSilhuette(guideParams);
            progressMonitor.setProgress(36 + pass * 40);
            removeMaterialUnderIOScan(guideParams.voxelSplintMask, guideParams);
            if (gap_width > 0) drawGuideGap2(guideParams.vec_vol, guideParams.voxelSplintMask, null);
            progressMonitor.setProgress(40 + pass * 40);

        } // passes => lower & upper

        // voxelb refers to the same array as the splint mask, not a copy.
        guideParams.voxelb = guideParams.voxelSplintMask;


        // remove thin features and keep only the largest connected part
        //----------------------------------------
        removeThinEdges(guideParams.voxelb, xsize, ysize, zsize, false, (int) (8.0 * gen_scale), 30, 999, guideParams);
        progressMonitor.setProgress(90);
        keepMaxConnected(guideParams.voxelb, 1, 1001, guideParams);

        // clear old data
        for (int z = 0; z < guideParams.dataZs; z++) {
            Arrays.fill(guideParams.data[z], (short) 0);
        }
        clearCubeBoundaryAndBlurResult(guideParams);


        progressMonitor.setProgress(95);
        MarchingCubes mc = createGuideModelWithMarchingCubes(guideParams);
        guideParams.vertices = mc.getVertices();
        guideParams.indices = mc.getIndices();
        // move vertices toward location in original scan
        for (int v = 0; v < guideParams.vertices.length; v++) {
            // Shifts vertices from buffer-local to model millimeters. Example: dataMinX=40 at 0.2
            // mm adds 8.1 mm. z gets no half-voxel offset and is lowered by dataZoffset+1 voxels.
            guideParams.vertices[v].x = (float) (guideParams.vertices[v].x + (guideParams.dataMinX + 0.5) * pixelsize);
            guideParams.vertices[v].y = (float) (guideParams.vertices[v].y + (guideParams.dataMinY + 0.5) * pixelsize);
            guideParams.vertices[v].z = (float) (guideParams.vertices[v].z + (guideParams.dataMinZ) * pixelsize);
            guideParams.vertices[v].z = (float) (guideParams.vertices[v].z - (guideParams.dataZoffset + 1.0f) * pixelsize);
        }

        // smooth the resulting mesh
        if (blur) {
            for (int s = 0; s < 2; s++) {
                blurSplintTriangleMesh(guideParams);
            }
        }

        // invert triangle face direction
        int swapper;
        // Swapping the second and third index of each triangle reverses its winding, which flips
        // its face normal.
        for (int ti = 0; ti < guideParams.indices.length / 3; ti++) {
            swapper = guideParams.indices[ti * 3 + 1];
            guideParams.indices[ti * 3 + 1] = guideParams.indices[ti * 3 + 2];
            guideParams.indices[ti * 3 + 2] = swapper;
        }


        progressMonitor.setProgress(100);

        if (DEBUG_exportModel) {
            boolean includeTextFile = false;
            exportGuideModel(guideParams, true, includeTextFile, DEBUG_frame);
        }

        pstep = oldStep;

        SplintModel ret = new SplintModel();
        // The returned model shares its arrays with guideParams instead of copying them.
        ret.vertices = (guideParams.vertices);
        ret.indices = (guideParams.indices);

        progressMonitor.close();
        return ret;
    }
    /**
     * Smooths by averaging over faces. Each face adds all three of its corners to each corner and
     * adds 3 to that corner's count. A vertex in 6 faces sums itself 6 times and each of its 6
     * ring neighbors twice, over 18. The result goes into a new array, and the old points stay
     * unchanged.
     */
    private void blurSplintTriangleMesh(GuideParams params) {
        Point3f[] vertices2 = new Point3f[params.vertices.length];
        int[] counts = new int[params.vertices.length];
        Arrays.fill(counts, 0);
        for (int i = 0; i < vertices2.length; i++) {
            vertices2[i] = new Point3f(0, 0, 0);
        }
        for (int i = 0; i < params.indices.length / 3; i++) { // loop over faces
            int tri = i * 3;
            vertices2[params.indices[tri]].add(params.vertices[params.indices[tri]]);
            vertices2[params.indices[tri]].add(params.vertices[params.indices[tri + 1]]);
            vertices2[params.indices[tri]].add(params.vertices[params.indices[tri + 2]]);
            vertices2[params.indices[tri + 1]].add(params.vertices[params.indices[tri]]);
            vertices2[params.indices[tri + 1]].add(params.vertices[params.indices[tri + 1]]);
            vertices2[params.indices[tri + 1]].add(params.vertices[params.indices[tri + 2]]);
            vertices2[params.indices[tri + 2]].add(params.vertices[params.indices[tri]]);
            vertices2[params.indices[tri + 2]].add(params.vertices[params.indices[tri + 1]]);
            vertices2[params.indices[tri + 2]].add(params.vertices[params.indices[tri + 2]]);
            counts[params.indices[tri]] = counts[params.indices[tri]] + 3;
            counts[params.indices[tri + 1]] = counts[params.indices[tri + 1]] + 3;
            counts[params.indices[tri + 2]] = counts[params.indices[tri + 2]] + 3;
        }
        for (int i = 0; i < vertices2.length; i++) {
            vertices2[i].scale(1.0f / counts[i]);
        }
        params.vertices = vertices2;
    }
    // updates the progress bar and progress monitor of the params on the event dispatch thread
    private void setProgress(GuideParams guideParams, int progress) {
        if (guideParams.progressBar != null) {
            // The updates are queued on the Swing event thread with invokeLater, so the method can
            // be called from a worker thread, but the bar and monitor change only later.
            SwingUtilities.invokeLater(() -> guideParams.progressBar.setValue(progress));
        }
        if (guideParams.progressMonitor != null) {
            SwingUtilities.invokeLater(() -> guideParams.progressMonitor.setProgress(progress));
        }
    }

    /**
     * Runs the whole voxel pipeline for one overlay. Every step shares guideParams, so the order
     * matters: the bulk volume and the drawn shape must exist before tracing, thickness and
     * collars, and temporary buffers are cleared only after the steps that take them have run.
     */
    private void createGuideForModel(ControlledOverlay3D co,JProgressBar progressBar) {
        Shape3D shape = co.getShape();
        Geometry geom = shape.getGeometry();
        // Only indexed triangle geometry is processed; any other geometry returns before a
        // progress monitor is created or any buffer is touched.
        if (!(geom instanceof IndexedTriangleArray)) {
            return;
        }

        guideParams.controlledOverlay = co;
        guideParams.progressBar = progressBar;
        // Both delays set to 1 ms make the monitor pop up almost at once instead of after its
        // default estimate.
        ProgressMonitor pm=new ProgressMonitor(null,ResImg3D.MSG_GUIDE_GENERATING," ",0,100);
        pm.setMillisToDecideToPopup(1);
        pm.setMillisToPopup(1);

        guideParams.progressMonitor=pm;
        setProgress(guideParams,1);

        // A false result ends the run here, before any guide volume is built.
        boolean valid = prepareForGuideCalculation(guideParams.controlledOverlay, geom, guideParams,false);
        if(!valid) return;

        createGuideBulkVolume(shape,guideParams);

        drawShapeOntoVoxelBuffers(shape,guideParams);
        

        RxLogWriter.LOG.debug("DONE DRAWING");
        setProgress(guideParams,60);

        // trace model points against insertion direction to obtain impossible to reach areas indicating there should be non-guide !

        RxLogWriter.LOG.debug("tracing points...");
        // Operates on guideParams.voxelb after the model surface has been drawn into it; the
        // nosurf count logged next covers this run only because calcGuide reset it.
        removeOccludedMaterialbyCastingRaysFromInsertionDirection(guideParams,guideParams.voxelb);
        RxLogWriter.LOG.debug("No exact surface point found when tracing:"+nosurf);
        setProgress(guideParams,70);


        // A true result stops the run at 70 percent, before thickness, collars, gap and export.
        if(TESTCODE_showIntermediateResult(guideParams)) return;

      ensureCorrectGuideThickness(guideParams);

      if(m_ExtractionInUse) removeMaterialUnderExtractedArea(guideParams.voxelb,guideParams);

      // Receives the same minimum coordinates and guideParams.off that form the panel offsets
      // below, so both refer to the same voxel placement.
      drawImplantCollars(minx,miny,minz,guideParams.off,guideParams.voxelb,(m_FinalFlag)?(short)2000:(short)2000,guideParams);

        if(m_FinalFlag) {
              // In final mode voxelb, its size and the offsets below are wrapped in an
              // AltBufferInfo and given to the panel's replayRemoveUndoPoint before later steps
              // change voxelb again.
              RayTracingPanel.AltBufferInfo abi=new RayTracingPanel.AltBufferInfo();
              abi.vol=guideParams.voxelb;
              abi.sX=xsize;
              abi.sY=ysize;
              abi.sZ=zsize;
              // Adding 0.5 before the int cast rounds only for non-negative sums, since the cast
              // truncates toward zero: 3.6 + 0.5 gives 4, while -3.6 + 0.5 = -3.1 gives -3.
              abi.offsetX=(int)(-minx+guideParams.off+0.5- m_XOB);
              abi.offsetY=(int)(-miny+guideParams.off+0.5- m_YOB);
              abi.offsetZ=(int)(-minz+guideParams.off+0.5- m_ZOB);

              m_RendererPanel.m_RayTracingPanel.replayRemoveUndoPoint(abi,1,true);
        }

        // These references are cleared before the gap and connectivity passes, so any later step
        // that reads them through guideParams gets null.
        guideParams.voxelba=null;
        guideParams.voxelbaf      = null;
        guideParams.voxelcc       = null;
        guideParams.voxelii=null;

        removeMaterialUnderIOScan(guideParams.voxelb,guideParams);
        // calcGuide clamps gap_width at 0, so with a positive pixelsize this skips the gap only
        // when guide_gap is 0 or negative.
        if(gap_width>0) {
            if(m_ExtractionInUse)
                drawGuideGap2(guideParams.vec_vol, guideParams.voxelb, guideParams.voxelba_ext);
            else
                drawGuideGap2(guideParams.vec_vol, guideParams.voxelb, null);
        }

        // Cleared only after drawGuideGap2 has used them.
        guideParams.vec_vol=null;
        guideParams.voxelba_ext=null;

        RxLogWriter.LOG.debug("HIT POINTS:"+points+":POINTS2:"+points2+":BALLS:"+balls+":GOODS:"+goods);
        setProgress(guideParams,90);

        if(!m_FinalFlag) {
        }

        setProgress(guideParams,95);
        // Unless unconnected parts are allowed, keepMaxConnected runs on voxelb with 1 and 1001
        // before the shared data volume is zeroed.
        if(!allowUnconnected.isSelected()) {
            RxLogWriter.LOG.debug("Start keep max connected");
            keepMaxConnected(guideParams.voxelb,1,1001,guideParams);
            RxLogWriter.LOG.debug("End keep max connected");
        }

        // Every z slice of guideParams.data is zeroed before clearCubeBoundaryAndBlurResult, which
        // receives the same guideParams.
        for(int z=0;z<guideParams.dataZs;z++)
            Arrays.fill(guideParams.data[z],(short)0);

        clearCubeBoundaryAndBlurResult(guideParams);

        m_RendererPanel.m_RayTracingPanel.setThresholdMarked(false);

            m_RendererPanel.m_RayTracingPanel.getRayTracerData().markThreshold();

            // Mesh building and export happen only in final mode; otherwise the run ends at 100
            // percent with the result left in guideParams.
            if(m_FinalFlag) {
                      finalizeVoxelGuide(guideParams);

                      MarchingCubes mc = createGuideModelWithMarchingCubes(guideParams);

                      guideParams.vertices=mc.getVertices();
                      guideParams.indices=mc.getIndices();

                      // Lowers each vertex by the z offset scaled by pixelsize: dataZoffset 12 at
                      // pixelsize 0.2 subtracts 2.4 from z.
                      for(int i=0;i<guideParams.vertices.length;i++)
                          guideParams.vertices[i].z-=(guideParams.dataZoffset)*pixelsize;

                      // A failed check ends the run here, before cleanup, closing the monitor and
                      // export.
                      if (!checkGuideModelValidity(guideParams)) return;

                      cleanUpGuideModel(guideParams);
                      if(guideParams.progressMonitor!=null) guideParams.progressMonitor.close();

                      // All voxel buffers are released before export, so only the mesh in
                      // guideParams stays referenced while the file is written.
                      guideParams.voxelb            = null;
                      guideParams.voxelba           = null;
                      guideParams.voxelba_ext = null;
                      guideParams.voxelbaf      = null;
                      guideParams.voxelcc       = null;
                      guideParams.voxelii=null;
                      guideParams.vec_vol=null;

                      // The export checkbox is read at this point, not when the run started.
                      exportGuideModel(guideParams, exportModel.isSelected(), true, m_UI.getMainFrame());
            }
      setProgress(guideParams,100);
    }
    /**
     * Entry point for a run. pixelsize must already be set, since both widths are divided by it;
     * only the first visible dental model in the renderer's list is processed, after which the
     * loop stops.
     */
    private void calcGuide()
    {
           points=0;
           points2=0;
           balls=0;
           goods=0;

            nosurf=0;
            badnorms=0;
            goodnorms=0;

        // A negative gap setting clamps to zero, so full_width is then just the thickness in
        // voxels.
        gap_width     = guide_gap/pixelsize;
        if(gap_width<0) gap_width=0;
        full_width    = guide_thickness/pixelsize+gap_width;

        Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
        for(ControlledOverlay3D c: cs)
        {
            if(c instanceof ControlledOverlay3D) {
                if(c.isDentalModel() && c.isVisible()) {
                  c.getImplantShape();
                  c.getShape();
                  createGuideForModel(c, m_Progress);
                  break;
                }
            }
        }
    }
          /**
           * Splint path that acts only when exactly two visible dental models are found; any other
           * count does nothing.
           */
          private void TESTCODE_generateProtoSplint() {
            Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
            Vector<ControlledOverlay3D> models =new Vector<ControlledOverlay3D>();
            for(ControlledOverlay3D c: cs) {
                        if(c instanceof ControlledOverlay3D) {
                            if(c.isDentalModel() && c.isVisible()) {
                                          models.add(c);
                            }
                    }
            }
                  if(models.size()==2) {
                      Vector3f ins1=new Vector3f(m_InsertionDirection);
                      Vector3f ins2=new Vector3f(m_InsertionDirection);
                      // scale(-1) reverses the copy, e.g. (0, 0, 1) becomes (0, 0, -1), so the
                      // second model gets the opposite insertion direction while ins1 keeps the
                      // original.
                      ins2.scale(-1.0f);
                      // The 0.13 passed here equals the default guide_gap.
                      createDentalSplintForModels(models.get(0),models.get(1),
                                  null,null,null,4f,null,1.5f,
                                  ins1,ins2,
                                  0.13f,0,0,
                                  m_ProgressMonitor,false,m_UI.getMainFrame(),true);
                  }
          }
           /**
            * Labels 4-connected regions of similar value in an sh by sw byte image read row-major
            * as image[y*sw+x]. A neighbour joins a region when it is not badmark and differs by
            * less than diff. Regions of at most holesize pixels count as small; fillHoles repaints
            * them from their neighbours, and keepOnlyMax 1 to 4 paints everything outside the
            * largest regions with badmark. Results are written back into image.
            */
           private void start2DLabeling(int sh,int sw, byte[] image, int diff,int holesize,boolean fillHoles,int keepOnlyMax,int badmark)
           {
             RxLogWriter.LOG.debug("2D Labeling start");

             // labvol codes each pixel: 1 not yet visited, 2 queued on the stack, 3 and up the
             // region number it ended in.
             short[][] labvol=new short[sh][sw];
             for(int y=0;y<sh;y++)
               for(int x=0;x<sw;x++)
                 labvol[y][x]=1;

             // areac is the next region number, starting at 3 so labels never clash with the 1 and
             // 2 states; the four pairs below hold the sizes and labels of the four largest
             // regions seen so far.
             int areac=3;
             int maxarea=0;
             int maxareac=0;
             int smaxarea=0;
             int smaxareac=0;
             int tmaxarea=0;
             int tmaxareac=0;
              int qmaxarea=0;
             int qmaxareac=0;
             LinkedList<Integer> good_areas=new LinkedList<Integer>();
             LinkedList<Integer> bad_areas=new LinkedList<Integer>();
             HashMap<Integer,LinkedList<Integer>> bad_area_pixels=new HashMap<Integer,LinkedList<Integer> >();
             // Explicit stack of (y, x) pairs; a pixel is set to 2 before it is pushed, so each
             // pixel enters at most once and 2*1024*1024 entries cover images of up to 1048576
             // pixels. Coordinates are kept as short, so each side must stay below 32768.
             short[] search_stacks=new short[1024*1024*2];

             for(int y=0;y<sh;y++)
               for(int x=0;x<sw;x++)
               {
                 if(labvol[y][x]==1)
                 {
                   // badmark pixels never seed a region and keep label 1; cv is the seed's value
                   // that neighbours are compared against.
                   int cv=((int)image[y*sw+x]) & 0xff;
                   if(cv!=badmark)
                   {
                     int stack_ptr=0;

                     // Pushed y first, then x, so each pop below reads x before y.
                     search_stacks[stack_ptr]=(short)y; stack_ptr++;
                     search_stacks[stack_ptr]=(short)x; stack_ptr++;

                     labvol[y][x]=2;

                     // Labeling

                     int marked=0;
                     LinkedList<Integer> pixels=new LinkedList<Integer>();

                     do
                     {
                       stack_ptr--;
                       short cx=search_stacks[stack_ptr];

                       stack_ptr--;
                       short cy=search_stacks[stack_ptr];

                       // Only queued pixels are labelled, which keeps a pixel from being counted
                       // twice.
                       if(labvol[cy][cx]==2)
                       {
                         // Packs x into the high 16 bits and y into the low ones: x 3, y 5 gives
                         // 3*65536 + 5 = 196613, decoded later with >>16 and &65535.
                         pixels.add(Integer.valueOf((cx<<16) | cy));

                         marked++;

                         labvol[cy][cx]=(short)areac;

                         // With keepOnlyMax above 0 each neighbour is compared with the pixel it
                         // was reached from, so a region can drift gradually; otherwise every
                         // comparison uses the seed value. With diff 10 and seed 100, a neighbour
                         // of 109 joins and one of 110 does not.
                         if(keepOnlyMax>0)
                           cv=((int)image[cy*sw+cx]) & 0xff;

                         if(cy<sh-1)
                         {
                           int v=((int)image[(cy+1)*sw+cx]) & 0xff;
                           int d=(v-cv); if(d<0) d=-d;
                           if(v!=badmark)
                             if(labvol[cy+1][cx]==1)
                               if(d<diff)
                               {
                                 labvol[cy+1][cx]=2;

                                 search_stacks[stack_ptr]=(short)(cy+1); stack_ptr++;
                                 search_stacks[stack_ptr]=cx; stack_ptr++;
                               }
                         }

                         if(cy>0)
                         {
                           int v=((int)image[(cy-1)*sw+cx]) & 0xff;
                           int d=(v-cv); if(d<0) d=-d;
                           if(v!=badmark)
                             if(labvol[cy-1][cx]==1)
                               if(d<diff)
                               {
                                 labvol[cy-1][cx]=2;

                                 search_stacks[stack_ptr]=(short)(cy-1); stack_ptr++;
                                 search_stacks[stack_ptr]=cx; stack_ptr++;
                               }
                         }

                         if(cx<sw-1)
                         {
                           int v=((int)image[cy*sw+cx+1]) & 0xff;
                           int d=(v-cv); if(d<0) d=-d;
                           if(v!=badmark)
                             if(labvol[cy][cx+1]==1)
                               if(d<diff)
                               {
                                 labvol[cy][cx+1]=2;

                                 search_stacks[stack_ptr]=cy; stack_ptr++;
                                 search_stacks[stack_ptr]=(short)(cx+1); stack_ptr++;
                               }
                         }

                         if(cx>0)
                         {
                           int v=((int)image[cy*sw+cx-1]) & 0xff;
                           int d=(v-cv); if(d<0) d=-d;
                           if(v!=badmark)
                             if(labvol[cy][cx-1]==1)
                               if(d<diff)
                               {
                                 labvol[cy][cx-1]=2;

                                 search_stacks[stack_ptr]=cy; stack_ptr++;
                                 search_stacks[stack_ptr]=(short)(cx-1); stack_ptr++;
                               }
                         }
                       }
                     } while(stack_ptr>0);

                     // Keeps a sorted top four by shifting lower entries down; ties go to the
                     // earlier region because the tests are strict. Sizes 50, 80, 30 for labels 3,
                     // 4, 5 end as largest 4, second 3, third 5.
                     if(marked>maxareac)
                     {
                       qmaxareac=tmaxareac;
                       qmaxarea=tmaxarea;

                       tmaxareac=smaxareac;
                       tmaxarea=smaxarea;

                       smaxareac=maxareac;
                       smaxarea=maxarea;

                       maxareac=marked;
                       maxarea=areac;
                     }
                     else
                     if(marked>smaxareac)
                     {
                       qmaxareac=tmaxareac;
                       qmaxarea=tmaxarea;

                       tmaxareac=smaxareac;
                       tmaxarea=smaxarea;

                       smaxareac=marked;
                       smaxarea=areac;
                     }
                     else
                     if(marked>tmaxareac)
                     {
                       qmaxareac=tmaxareac;
                       qmaxarea=tmaxarea;

                       tmaxareac=marked;
                       tmaxarea=areac;
                     }
                     else
                     if(marked>qmaxareac)
                     {
                       qmaxareac=marked;
                       qmaxarea=areac;
                     }

                     // Only small regions keep their pixel lists, since only they are revisited by
                     // fillHoles.
                     if(marked>holesize)
                     {
                       good_areas.add(new Integer(areac));
                       RxLogWriter.LOG.debug("Added good area:"+areac+":"+marked);
                     }
                     else
                     {
                       bad_areas.add(new Integer(areac));
                       bad_area_pixels.put(areac,pixels);
                     }

                     areac++;
                   }
                 }
               }

               RxLogWriter.LOG.debug("search end:"+areac+":max:"+maxarea+":maxarec:"+maxareac+":smax:"+smaxarea+":smaxareac:"+smaxareac+":tmax:"+tmaxarea+":tmaxareac:"+tmaxareac);

               // Two passes: all small-region pixels are first set to badmark, then each takes the
               // value and label of its first non-badmark 3x3 neighbour, scanning the row above
               // first, left to right. Pixels refilled earlier in the list count as neighbours, so
               // filling spreads in list order; pixels with no such neighbour stay badmark.
               if(fillHoles)
               {
                   for(Integer area:bad_areas)
                   {
                     LinkedList<Integer> pixels=bad_area_pixels.get(area);
                     for(Integer pix:pixels)
                     {
                       int x=pix.intValue()>>16;
                       int y=pix.intValue()&65535;

                       image[y*sw+x]=(byte)badmark;
                     }
                   }


                 for(Integer area:bad_areas)
                 {
                   LinkedList<Integer> pixels=bad_area_pixels.get(area);
                   for(Integer pix:pixels)
                   {
                     int x=pix.intValue()>>16;
                     int y=pix.intValue()&65535;

                     // -9999 cannot be a pixel value (0 to 255), so it marks that no neighbour was
                     // found.
                     float repy=-9999;
                     int narea=0;
                     search:
                     for(int yy=y-1;yy<=y+1;yy++)
                       for(int xx=x-1;xx<=x+1;xx++)
                         if(yy>=0 && yy<sh)
                           if(xx>=0 && xx<sw)
                             if((image[yy*sw+xx] & 0xff)!=badmark)
                             {
                               repy=image[yy*sw+xx] & 0xff;
                               narea=labvol[yy][xx];
                               break search;
                             }

                     if(repy!=-9999)
                     {
                       image[y*sw+x]=(byte)repy;
                       labvol[y][x]=(short)narea;
                     }
                   }
                 }

                 RxLogWriter.LOG.debug("search end2");
               }

               // Second to fourth places below holesize become -1, which no label equals, so they
               // are painted out. If no region was found, maxarea stays 0 and every pixel becomes
               // badmark.
               if(keepOnlyMax>0)
               {
                 if(smaxareac<holesize) smaxarea=-1;
                 if(tmaxareac<holesize) tmaxarea=-1;
                 if(qmaxareac<holesize) qmaxarea=-1;

                 for(int yy=0;yy<sh;yy++)
                   for(int xx=0;xx<sw;xx++)
                   {
                     int c=labvol[yy][xx];

                     // keepOnlyMax picks how many of the largest regions survive; any value other
                     // than 1 to 4 leaves the image unchanged here.
                     if(keepOnlyMax==1)
                     {
                       if(c!=maxarea)
                         image[yy*sw+xx]=(byte)badmark;
                      }
                     else
                     if(keepOnlyMax==2)
                     {
                       if(c!=maxarea && c!=smaxarea)
                         image[yy*sw+xx]=(byte)badmark;
                     }
                     else
                     if(keepOnlyMax==3)
                     {
                       if(c!=maxarea && c!=smaxarea && c!=tmaxarea)
                         image[yy*sw+xx]=(byte)badmark;
                     }
                     else
                     if(keepOnlyMax==4)
                     {
                       if(c!=maxarea && c!=smaxarea && c!=tmaxarea && c!=qmaxarea)
                         image[yy*sw+xx]=(byte)badmark;
                     }
                   }

                 RxLogWriter.LOG.debug("search end3");
               }

                RxLogWriter.LOG.debug("Labeling stop:"+areac+":max:"+maxarea+":maxarec:"+maxareac+":smax:"+smaxarea+":smaxareac:"+smaxareac+":tmax:"+tmaxarea+":tmaxareac:"+tmaxareac);
           }
        /**
         * Meshes the renderer's ray-tracer data at level 1010 over the full cube extent with
         * pixelsize on all three axes; the cube supplies only the dimensions. On success the STL
         * file is kept in m_OutputFile.
         */
        private void createModel() {
        GuideVoxelCube cube = getVoxelCube();
        cube.getData();
        int xs = cube.getSizeX();
        int ys = cube.getSizeY();
        int zs = cube.getSizeZ();

        try {
            MarchingCubes mc = new MarchingCubes(false,null);
            mc.GenerateSurface(m_RendererPanel.m_RayTracingPanel.getRayTracerData().getData(),(short)1010,
                    xs,ys,zs,0,xs,0,ys,0,zs,pixelsize,pixelsize,pixelsize);
            Point3f[] vertices=mc.getVertices();
            int[] indices=mc.getIndices();

            // A missing or empty mesh shows the export error dialog and leaves m_OutputFile as it
            // was.
            if(vertices==null || indices==null || vertices.length<1 || indices.length<1) {
                if(vertices!=null) RxLogWriter.LOG.debug("vertices:"+vertices.length);
                if(indices!=null) RxLogWriter.LOG.debug("indices:"+indices.length);

                JOptionPane.showMessageDialog(
                    m_OptionsDialog,
                    ResImg3D.MSG_STLEXPORT_ERROR,
                    ResImg3D.L_STLEXPORT_ERROR,
                    JOptionPane.ERROR_MESSAGE );
                return;
            }
            // flip triangle winding order
            for(int i=0;i<indices.length;i+=3) {
                // Swapping the first and third index reverses each triangle, e.g. (0, 1, 2)
                // becomes (2, 1, 0), which flips the facing of every face.
                int i0=indices[i]; int i2=indices[i+2];
                indices[i]=i2; indices[i+2]=i0;
            }

            // createTempFile adds its own unique part between the date-time prefix and the .stl
            // suffix, so repeated exports within the same second do not collide.
            File test=File.createTempFile("RxGuide_"+RxTimeTools.getDateString()+"_"+RxTimeTools.getTimeString(),".stl");
            StlFileWriter.writeSTL(vertices,null,indices,test);
            RxLogWriter.LOG.debug("FILE NAME:"+test.getAbsolutePath());

            m_OutputFile=test;

        } catch (Exception ex) {
            // Any failure, including creating or writing the file, is only logged; m_OutputFile
            // then keeps its previous value.
            RxLogWriter.LOG.error(ex);
        }
    }
    /**
     * Wraps the STL bytes in a new visible surface overlay with the given color and a date-time
     * comment and stores it through the action controller as .stl. A null result is only logged,
     * so the caller gets no sign of failure.
     */
    public void insertSTL(byte[] stlbytes, int color, double length, double diam)
    {
        SurfaceOverlay simp=new SurfaceOverlay();
        simp.setModel(ResImg.L_IMPLANT_GUIDE);
        simp.setColor(color);
        simp.setOverlayType(6);

        simp.setCommentText("RxGuide "+RxTimeTools.getDateString()+" "+RxTimeTools.getTimeString());

        CSurfaceOverlay csimp=new  CSurfaceOverlay(simp);
        csimp.setVisible(true);

        SurfaceOverlayModel som = m_ActionController.addSurfaceOverlay(csimp,stlbytes,".stl");
        if(som==null) RxLogWriter.LOG.debug("Failed to store STL bytes to database");
    }

    /**
     * Builds a 0/100 copy of the volume so that the mean over a window reads directly as a fill
     * percentage, then clears each nonzero voxel whose window mean is below fill_percent.
     * Decisions read only that copy, so clearing one voxel never changes another voxel's result
     * and the order of threads does not matter. For example, thickness 3 gives a 3x3x3 window; if
     * 9 of the 27 voxels are above threshold the mean is 900/27 = 33, and with fill_percent 50 the
     * voxel is cleared.
     */
    private int removeThinEdges(final short[][] volume, final int xsize,final int ysize,final int zsize, 
            boolean neighbour_count,final int thickness,final int fill_percent,final int threshold,GuideParams params)
    {
        Thread[] threads = new Thread[params.cpus];
        // Each thread gets iistep slices and the last one also takes the remainder: zsize 100 with
        // 3 cpus gives bands 0-33, 33-66 and 66-100.
        int iistep = zsize/params.cpus;
        
        voxels_removed = 0;
        // Has the same shape as the volume; 100 marks a voxel above threshold and 0 marks one at
        // or below it.
        short[][] labvol = new short[volume.length][volume[0].length];
        
        for (int zz = 0; zz < zsize; zz++) 
            for (int yy = 0; yy < ysize; yy++) 
                for (int xx = 0; xx < xsize; xx++) 
                    if (volume[zz][yy*xsize+xx] > threshold)
                        labvol[zz][yy*xsize+xx] = 100;
                    else labvol[zz][yy*xsize+xx] = 0;


        for (int t = 0;t<params.cpus;t++){
            final int starti = t == 0?0:t*iistep;
            final int stopi = t == params.cpus-1?zsize:(t+1)*iistep;
            threads[t] = new Thread(new Runnable() {
                @Override
                public void run() {
                           
                    int req_t = thickness;
                    // Half-width of the window, so an even thickness is widened: thickness 4 gives
                    // 2 and a 5-voxel span on each axis.
                    int req_t2 = req_t/2;
                    
                    for (int zz = starti; zz < stopi; zz++) {
                        // The window is clamped to the volume in z here and in y below, so windows
                        // at the border hold fewer voxels instead of reading outside the arrays.
                        int staz = zz-req_t2;
                        if (staz < 0) staz = 0;
                        int stoz = zz+req_t2;
                        if (stoz >= zsize) stoz = zsize-1;

                        int startz = staz, stopz = stoz;
                        for (int yy = 0; yy < ysize; yy++) {
                            
                            int stay = yy-req_t2;
                            if (stay < 0) stay = 0;
                            int stoy = yy+req_t2;
                            if (stoy >= ysize) stoy = ysize-1;
                            
                            int starty = stay, stopy = stoy;                        
                            for (int xx = 0; xx < xsize; xx++) {
                                // Any positive voxel is a candidate, including ones at or below
                                // threshold, which count as 0 in the window.
                                if (volume[zz][yy*xsize+xx] > 0){

                                    // The x range is not clamped; out-of-range columns are skipped
                                    // inside the loop so that avec counts only voxels that were
                                    // really summed.
                                    int startx = xx-req_t2;
                                    int stopx = xx+req_t2;            
                                    int ave = 0,avec = 0;
                                    for (int z = startz;z <= stopz;z++)
                                        for (int y = starty;y <= stopy;y++)
                                            for (int x = startx;x <= stopx;x++){                                
                                                if (x >= 0 && x < xsize){
                                                    ave += labvol[z][y*xsize+x];
                                                    avec++;
                                                }
                                            }
                                    // Integer division truncates, so a mean of 49.9 becomes 49 and
                                    // is compared as such.
                                    ave/=avec;
                                    if (ave < fill_percent)
                                    {
                                        // Only the original volume is changed; the labvol copy
                                        // keeps the pre-pass state for all remaining windows.
                                        volume[zz][yy*xsize+xx] = 0;
                                        voxels_removed++;
                                    }
                                }
                            }
                        }
                    }
                }
            });
            threads[t].start();
        }
        
        // Waits for every band to finish before the count is logged and returned; an interrupt is
        // swallowed and the loop moves on to the next thread.
        for(int t=0;t<params.cpus;t++){
            try {
                threads[t].join();
            } catch (InterruptedException e) {
            }
        }
        
        RxLogWriter.LOG.debug("GuideCreation:removeThinEdges:"+voxels_removed);
        return voxels_removed;
    }
    /**
     * labc counts voxels above threshold in the marking pass; notkept counts voxels cleared in the
     * final pass.
     */
    int labc = 0,notkept=0;
    /**
     * In labvol, 0 is background, 1 is unvisited foreground, 2 is pushed but not yet labelled, and
     * 3 and up are component labels. After labelling, voxels of components other than the largest
     * and up to three runners-up are set to 0 in the volume. keep_largest limits how many ranks
     * may be kept, and every runner-up must also exceed the size limit derived from full_width.
     */
    private void keepMaxConnected(final short[][] volume,int keep_largest, final int threshold,final GuideParams params)
    {
        labc = 0;
        short[][] labvol = new short[volume.length][volume[0].length];
        final int iistep = zsize/params.cpus;        
        RxLogWriter.LOG.debug("3D Labeling start:"+iistep);
        
        Thread[] threads = new Thread[params.cpus];
       
        for (int t = 0;t<params.cpus;t++){
            final int starti = t == 0?0:t*iistep;
            final int stopi = t == params.cpus-1?zsize:(t+1)*iistep;
            threads[t] = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each thread marks its own z band, so the threads never write the same labvol
                    // cells.
                    for (int z = starti; z < stopi; z++)
                              for (int y = 0; y < ysize; y++)
                                for (int x = 0; x < xsize; x++){
                                    if (volume[z][y*xsize+x] > threshold){
                                        labvol[z][y*xsize+x] = 1;
                                        labc++;
                                    }
                                }
                }
            });
            threads[t].start();
        }
        
        for(int t=0;t<params.cpus;t++){
            try {
                threads[t].join();
            } catch (InterruptedException e) {
            }
        }
        
        RxLogWriter.LOG.debug("3D Labeling:non zeroes:"+labc);

        int stack_ptr;
        // maxarea/maxareac are the label and voxel count of the largest component, and the s, t
        // and q prefixes hold the second, third and fourth largest.
        int areac = 3,maxarea=0,maxareac=0,smaxarea =0,smaxareac =0,tmaxarea =0,tmaxareac  =0
                ,qmaxarea  =0,qmaxareac  =0;

        // Holds z,y,x triples as shorts; gen_scale is truncated to int before the multiplication.
        short[] search_stacks = new short[256*256*192*(int)gen_scale];
        // Leaves 20 slots of headroom: one visit pops 3 and pushes at most 18, so a stack pointer
        // below max_stack at the loop test cannot run past the array end during the next visit.
        int max_stack = search_stacks.length-20;

        // A raster scan seeds a new component at each voxel still marked 1; voxels reached by an
        // earlier fill are already 2 or labelled and are skipped.
        for (int z = 0; z < zsize; z++)
            for (int y = 0; y < ysize; y++)
                for (int x = 0; x < xsize; x++)
                    if (labvol[z][y*xsize+x] == 1){
                        // The seed is marked 2 on push like every neighbour, so no voxel is pushed
                        // twice and each pushed voxel is labelled exactly once when popped.
                        stack_ptr = 3;
                        search_stacks[0] = (short)z;
                        search_stacks[1] = (short)y;
                        search_stacks[2] = (short)x;
                        labvol[z][y*xsize+x] = 2;
                        int marked=0;

                        // Pops in the reverse order of the push (x, y, z), so the fill is
                        // depth-first.
                        do {
                            --stack_ptr;
                            short cx = search_stacks[stack_ptr];
                            --stack_ptr;
                            short cy = search_stacks[stack_ptr];
                            --stack_ptr;
                            short cz = search_stacks[stack_ptr];
                            if (labvol[cz][cy*xsize+cx] == 2)
                            {
                                       // Visit all neighbours.
                                marked++;
                                // Only the six face neighbours (z±1, y±1, x±1) are followed, so
                                // the components are 6-connected.
                                labvol[cz][cy*xsize+cx] = (short)areac;
                                if (cz < zsize-1)
                                {
                                    if (labvol[cz+1][cy*xsize+cx] == 1)
                                    {
                                        labvol[cz+1][cy*xsize+cx] = 2;
                                        search_stacks[stack_ptr++] = (short)(cz+1);
                                        search_stacks[stack_ptr++] = (short)cy;
                                        search_stacks[stack_ptr++] = (short)cx;
                                    }
                                    if (cy < ysize-1) {
                                    }
                                    if (cx < xsize-1) {
                                    }
                                }
                            
                                if (cz > 0)
                                {
                                    if (labvol[cz-1][cy*xsize+cx] == 1) 
                                    {
                                        labvol[cz-1][cy*xsize+cx] = 2;
                                        search_stacks[stack_ptr++] = (short)(cz-1);
                                        search_stacks[stack_ptr++] = (short)cy;
                                        search_stacks[stack_ptr++] = (short)cx;
                                    }

                                    if (cy < ysize-1 && cx < xsize-1) {
                                    }
                                    if (cy > 0) {
                                        if (cx < xsize-1) {
                                        }
                                    }
                                    if (cx < xsize-1) {
                                    }
                                }
                            
                                // Same z.

                                if (cy < ysize-1) 
                                {
                                    if (labvol[cz][(cy+1)*xsize+cx] == 1) {labvol[cz][(cy+1)*xsize+cx] = 2;
                                        search_stacks[stack_ptr++] = (short)cz;
                                        search_stacks[stack_ptr++] = (short)(cy+1);
                                        search_stacks[stack_ptr++] = (short)cx;
                                    }
                                    if (cx < xsize-1) {
                                    }
                                }                          
                                if (cy > 0)
                                {
                                    if (labvol[cz][(cy-1)*xsize+cx] == 1)
                                    {
                                        labvol[cz][(cy-1)*xsize+cx] = 2;
                                        search_stacks[stack_ptr++] = (short)cz;
                                        search_stacks[stack_ptr++] = (short)(cy-1);
                                        search_stacks[stack_ptr++] = (short)cx;
                                    }
                                    if (cx < xsize-1) {
                                    }
                                }
                                
                                if (cx < xsize-1)
                                {
                                    if (labvol[cz][cy*xsize+cx+1] == 1)
                                    {
                                        labvol[cz][cy*xsize+cx+1] = 2;
                                        search_stacks[stack_ptr++] = (short)cz;
                                        search_stacks[stack_ptr++] = (short)cy;
                                        search_stacks[stack_ptr++] = (short)(cx+1);
                                    }
                                }
                                if (cx > 0)
                                {
                                    if (labvol[cz][cy*xsize+cx-1] == 1)
                                    {
                                        labvol[cz][cy*xsize+cx-1] = 2;
                                        search_stacks[stack_ptr++] = (short)cz;
                                        search_stacks[stack_ptr++] = (short)cy;
                                        search_stacks[stack_ptr++] = (short)(cx-1);
                                    }
                                }

                            }
                            // When the pointer nears the end, the stack doubles and its contents
                            // are copied, so the loop condition below stays true until the stack
                            // is empty.
                            if (stack_ptr >= max_stack)
                            {
                                RxLogWriter.LOG.debug("Growing search stack:"+search_stacks.length*2);
                                short[] newstack = new short[search_stacks.length*2];
                                max_stack = newstack.length-20;
                                System.arraycopy(search_stacks,0,newstack,0,search_stacks.length);
                                search_stacks = newstack;                       
                            }
                        } while (stack_ptr > 0 && stack_ptr < max_stack);
                                
                        // Inserts this component into the top-four ranking and shifts the lower
                        // entries down. For example, sizes 50, 80 and 30 in that order leave
                        // max=80, second=50 and third=30.
                        if (marked > maxareac)
                        {
                            qmaxareac = tmaxareac;
                            qmaxarea = tmaxarea;
                            tmaxareac = smaxareac;
                            tmaxarea = smaxarea;
                            smaxareac = maxareac;
                            smaxarea = maxarea;
                            maxareac = marked;
                            maxarea = areac;
                        }
                        else if (marked > smaxareac)
                        {
                                qmaxareac = tmaxareac;
                                qmaxarea = tmaxarea;
                                tmaxareac = smaxareac;
                                tmaxarea = smaxarea;
                                smaxareac = marked;
                                smaxarea = areac;
                        }
                        else if (marked > tmaxareac)
                        {
                                qmaxareac = tmaxareac;
                                qmaxarea = tmaxarea;
                                tmaxareac = marked;
                                tmaxarea = areac;
                        }
                        else if (marked > qmaxareac)
                        {
                                qmaxareac = marked;
                                qmaxarea = areac;
                        }

                                
                        areac++;
                        // Labels must fit in a short, so at 0x7fff the four ranked components are
                        // renumbered 3 to 6, all other labelled voxels are set to 0 and numbering
                        // restarts at 7. The stored sizes stay valid because only the label
                        // numbers change.
                        if (areac >= 0x7fff)
                        {
                            RxLogWriter.LOG.debug("Too many areas, compressing...");
                            int remo = 0;
                            for (int zz = 0; zz < zsize; zz++)
                                for (int yy = 0; yy < ysize; yy++)
                                    for (int xx = 0; xx < xsize; xx++)
                                    {
                                        if (labvol[zz][yy*xsize+xx] > 1)
                                        {
                                            if (labvol[zz][yy*xsize+xx] == maxarea) labvol[zz][yy*xsize+xx] = 3;
                                            else if (labvol[zz][yy*xsize+xx] == smaxarea) labvol[zz][yy*xsize+xx] = 4;
                                            else if (labvol[zz][yy*xsize+xx] == tmaxarea) labvol[zz][yy*xsize+xx] = 5;
                                            else if (labvol[zz][yy*xsize+xx] == qmaxarea) labvol[zz][yy*xsize+xx] = 6;
                                            else
                                            {
                                                labvol[zz][yy*xsize+xx] = 0;
                                                remo++;
                                            }
                                        }
                                    }

                                RxLogWriter.LOG.debug("Removed voxels:"+remo);                                
                                maxarea = 3;
                                smaxarea = 4;
                                tmaxarea = 5;
                                qmaxarea = 6;
                                areac = 7;

                        }
                        

                    }
            
        RxLogWriter.LOG.debug("3D Labeling stop1:"+areac+":max:"+maxarea+":maxarec:"+maxareac+":smax:"+smaxarea+":smaxareac:"+smaxareac+":tmax:"+tmaxarea
                    +":tmaxareac:"+tmaxareac+":qmax:"+qmaxarea+":qmaxareac:"+qmaxareac);
        
        threads = new Thread[params.cpus];
        
        // Setting a rank's label to -1 disables it, since no voxel carries that label;
        // keep_largest 0 or above 3 leaves all four ranks as candidates.
        if (keep_largest > 0){
            if (keep_largest == 1)
            {
                smaxarea = -1;
                tmaxarea = -1;
                qmaxarea = -1;
            }
            if (keep_largest == 2)
            {
                tmaxarea = -1;
                qmaxarea = -1;
            }
            if (keep_largest == 3)
            {
                qmaxarea = -1;
            }
        }

        // the minimum size of a kept smaller area is proportional to the full width

        int crad = (int)(full_width*gen_scale);

        RxLogWriter.LOG.debug("Area count limit:"+crad*5000);

        final int fmaxarea = maxarea;
        // The largest component is always kept; the other ranks survive only with more voxels than
        // crad*5000.
        final int fsmaxarea = (smaxareac > crad*5000)?smaxarea:-1;
        final int ftmaxarea = (tmaxareac > crad*5000)?tmaxarea:-1;
        final int fqmaxarea = (qmaxareac > crad*5000)?qmaxarea:-1;        
        notkept =0;

        for (int t = 0;t<params.cpus;t++){
            final int starti = t == 0?0:t*iistep;
            final int stopi = t == params.cpus-1?zsize:(t+1)*iistep;
            // The worker threads read labvol through this final copy of the reference; each thread
            // writes only its own z band of the volume.
            final short flabvol[][] = labvol;
            
            threads[t] = new Thread(new Runnable() {
                @Override
                public void run() {
                    int v;
                    for (int zz = starti; zz < stopi; zz++)
                        for (int yy = 0; yy < ysize; yy++)
                            for (int xx = 0; xx < xsize; xx++) {
                               v = flabvol[zz][yy*xsize+xx];
                               // Any voxel with a nonzero label that matches none of the kept
                               // labels is cleared in the volume; label 0 is skipped.
                               if (v != fmaxarea && v != fsmaxarea && v != ftmaxarea && v != fqmaxarea &&
                                  v != 0){
                                   volume[zz][yy*xsize+xx] = 0;
                                   notkept++;
                               }
                            }
                }
            });
            threads[t].start();
        }
        
        for(int t=0;t<params.cpus;t++){
            try {
                threads[t].join();
            } catch (InterruptedException e) {
            }
        }
        
        RxLogWriter.LOG.debug("3D Labeling stop2:"+areac+":max:"+fmaxarea+":maxarec:"+maxareac+":smax:"+fsmaxarea+":smaxareac:"+smaxareac
               +":tmax:"+ftmaxarea+":tmaxareac:"+tmaxareac+":qmax:"+fqmaxarea+":qmaxareac:"+qmaxareac);
        RxLogWriter.LOG.debug("Nulling unconnected areas stop:"+notkept);

    }
    /**
    * Removes the guide gap around every vector point whose weight is at least 1.
    *
    * @param vec_vol vector points of the volume
    * @param voxelb volume from which the gap is removed
    * @param avoidArea optional volume of areas that are left untouched
    */
   private void drawGuideGap2(Vector4f[][] vec_vol,short[][] voxelb,short[][] avoidArea)
   {
       // Converts the gap width to voxels. iwe is the weight for the centre point: 1 normally, or
       // use_gap itself when it is below 1. For example, gap_width 2 with gen_scale 0.25 gives 0.5
       // for both.
       double use_gap = gap_width*gen_scale;
       double iwe = 1;
       if (use_gap < 1) iwe = use_gap;
       RxLogWriter.LOG.debug("drawGuideGap2:gap_width:"+gap_width+":use:"+use_gap+":"+(float)iwe);
       int gap_w;
       double resi;
       int zz,yy,xx;
       int iz,iy,ix,dist;
       double ww;
       
       for (int z = 0;z < zsize;z++)
            for (int y = 0;y < ysize;y++)
                for (int x = 0;x < xsize;x++){
                    // vec_vol uses the same indexing as voxelb, and a null entry means there is no
                    // point at that voxel.
                    Vector4f v = vec_vol[z][y*xsize+x];

                    if (v != null){
                        if (avoidArea != null) {
                            // The point's coordinates are rounded to the nearest voxel to look up
                            // avoidArea; values above 1500 there leave the point untouched.
                            iz = (int)(v.z+0.5);
                            iy = (int)(v.y+0.5);
                            ix = (int)(v.x+0.5);
                            if (avoidArea[iz][iy*xsize+ix] > 1500) continue;
                        }
                                   
                        if (v.w >= 1) {
                           // The weight is scaled by 1/16 and capped at 1, so w = 8 gives 0.5 and
                           // any w of 16 or more gives full weight.
                           ww = v.w / 16.;
                           if (ww > 1) ww = 1;
                           removePoint(v.x, v.y, v.z, voxelb, iwe*ww);
                           // The sphere is applied only when use_gap is strictly above 1; a value
                           // of exactly 1 affects only the centre through the call above.
                           if (use_gap > 1) {
                              // Splits the radius into whole and fractional parts: 2.5 gives gap_w
                              // 2 and resi 0.5.
                              gap_w = (int)use_gap;
                              resi = use_gap - gap_w;
                              for (zz = -gap_w; zz <= gap_w; zz++)
                                 for (yy = -gap_w; yy <= gap_w; yy++)
                                    for (xx = -gap_w; xx <= gap_w; xx++) {
                                       // The centre offset is skipped because it was handled
                                       // above. Offsets with squared distance below gap_w² use
                                       // weight ww, and the shell at exactly gap_w² uses resi*ww.
                                       // With gap_w 2, offset (1,1,0) has distance 2 and gets ww,
                                       // while (2,0,0) has distance 4 and gets resi*ww.
                                       dist = zz*zz + yy*yy + xx*xx;
                                       if (dist > 0) {
                                          if (dist < (gap_w)*(gap_w))
                                             removePoint(v.x + xx, v.y + yy, v.z + zz, voxelb, 1*ww);
                                          else if (dist == (gap_w)*(gap_w))
                                             removePoint(v.x + xx, v.y + yy, v.z + zz, voxelb, resi*ww);
                                       }
                                    }
                            }
                        }
                        
                    }
                }
    }
    /**
     * Initialize the mapping between the sweep direction and the slice coordinates as we sweep in different directions.
     * @param coordMapper
     * @param principleDir
     */
    private void initializeCoordinateMapper(int coordMapper[], int principleDir)
    {
       // coordMapper[0], [1] and [2] name the k1 slot (0 = z, 1 = y, 2 = x in drawGuideGapPass)
       // that receives the sweep value, the image row and the image column. Direction 1 maps the
       // sweep to y, rows to z and columns to x; direction 2 maps the sweep to x, rows to z and
       // columns to y. Any other value leaves the array unchanged.
       switch (principleDir)
       {
       case 0:
          coordMapper[0] = 0;
          coordMapper[1] = 1;
          coordMapper[2] = 2;
          break;
       case 1:
          coordMapper[0] = 1;
          coordMapper[1] = 0;
          coordMapper[2] = 2;
          break;
       case 2:
          coordMapper[0] = 2;
          coordMapper[1] = 0;
          coordMapper[2] = 1;
          break;
       default:
          break;
       }
    }
    /**
    * Draws each path into the slice image and marks the voxels around the drawn pixels with the gap value.
    *
    * @return the number of drawn paths
    */
   private int drawGuideGapPass(final double minDir, final double maxDir, GeneralPath[] dir_paths, final BufferedImage dir_slice,
           final double drawxoff, double minx, double miny, double minz, final int xsize, final int ysize, final int zsize,
           final int bi_zs, final int bi_xs, final double off, final int grad, final int grad2,
           final short[][] voxelba, final short gap_val, final int principleDir, final double draw_gen_scale) {
       int paths = 0;

       int[] coordMapper = new int[3];
       initializeCoordinateMapper(coordMapper, principleDir);

       double[] k1 = new double[3];

       int xx, yy, zz;

       // The sweep advances one unit per path, so dir_paths[pc] belongs to the slice at minDir +
       // pc.
       double dirVal = minDir;

       int pc = 0;
       while (dirVal < maxDir) {

           // Stops if the sweep range covers more slices than there are paths.
           if (pc >= dir_paths.length) {
               RxLogWriter.LOG.debug("GuideCreation:drawGuideGap:pc >= dir_paths.length?:" + pc + ":" + dir_paths.length);
               break;
           }

           // A null path still advances both the sweep value and the index, so the later paths
           // stay on their own slices.
           if (dir_paths[pc] == null) {
               dirVal++;
               pc++;
               continue;
           }

           // The path is drawn in white, scaled only when draw_gen_scale is above 1 and shifted by
           // drawxoff; the graphics context is disposed before the pixels are read.
           Graphics2D g2 = dir_slice.createGraphics();
           g2.setColor(Color.WHITE);
           if (draw_gen_scale > 1) g2.scale(draw_gen_scale,draw_gen_scale);
           g2.translate(drawxoff, 0);
           g2.draw(dir_paths[pc]);
           g2.dispose();

           // Reads the image's backing bytes directly, which requires a byte-backed raster; the
           // indexing below assumes one byte per pixel with rows bi_xs long and bi_zs rows.
           byte[] bdata = ((DataBufferByte) dir_slice.getRaster().getDataBuffer()).getData();

           paths++;
           
           int v, kix, kiy, kiz, dist;
           for (int iy = 0; iy < bi_zs; iy++) {
               for (int ix = 0; ix < bi_xs; ix++) {

                   v = bdata[iy * bi_xs + ix] & 0xff;

                   if (v != 0) {
                       // Places the sweep value, row and column into z/y/x order, then shifts by
                       // the minima and off and rounds with +0.5. For example, with direction 0,
                       // dirVal 10, minz 4 and off 0.5, kiz = (int)(10 - 4 + 0.5 + 0.5) = 7. The x
                       // value also removes drawxoff, which was added when drawing.
                       k1[coordMapper[0]] = dirVal;
                       k1[coordMapper[1]] = iy;
                       k1[coordMapper[2]] = ix;
                       kiz = (int) (k1[0] - minz + off + 0.5);
                       kiy = (int) (k1[1] - miny + off + 0.5);
                       kix = (int) (k1[2] - minx - drawxoff + off + 0.5);

                       // Only pixels whose centre voxel lies inside the volume stamp anything; the
                       // sphere around them is clipped per voxel below.
                       if (kiz >= 0 && kiz < zsize && kiy >= 0 && kiy < ysize && kix >= 0 && kix < xsize) {
                           for (zz = kiz - grad; zz <= kiz + grad; zz++) {
                               for (yy = kiy - grad; yy <= kiy + grad; yy++) {
                                   for (xx = kix - grad; xx <= kix + grad; xx++) {
                                       if (xx >= 0 && yy >= 0 && zz >= 0 && xx < xsize && yy < ysize && zz < zsize) {

                                           dist = (xx - kix) * (xx - kix) + (yy - kiy) * (yy - kiy) + (zz - kiz) * (zz - kiz);

                                           // grad2 is a squared radius compared against the
                                           // squared distance inside the (2*grad+1)³ cube. For
                                           // example, grad 1 with grad2 1 sets 7 voxels: the
                                           // centre and its six face neighbours.
                                           if (dist <= grad2) {
                                              voxelba[zz][yy * xsize + xx] = gap_val;
                                           }
                                       }
                                   }
                               }
                           }
                       }
                   }
               }
           }

           // Clearing the backing array blanks the image, so the next path is drawn onto an empty
           // slice.
           Arrays.fill(bdata, (byte) 0);
           dirVal++;
           pc++;
       }

       // Counts only the paths that were drawn, so null entries are not included.
       return paths;
   }

    // Draws the guide gap into the three orthogonal slice images (xz, yz, xy)
    private double drawGuideGap(double minx, double maxx, double miny, double maxy, double minz, double maxz,
            double off, int grad, int grad2, short[][] voxelba, GeneralPath[] xz_pths, GeneralPath[] yz_pths,
            GeneralPath[] xy_pths, BufferedImage xz_slce, BufferedImage yz_slce, BufferedImage xy_slce, double prog,
            double pstep, short gap_val, double draw_gen_scale) {
        int paths = 0;

        // Image sizes are read from the xz_slice and yz_slice fields, not from the slice
        // parameters, so those fields must be set before this is called.
        int bi_xs = xz_slice.getWidth();
        int bi_ys = yz_slice.getWidth();
        int bi_zs = xz_slice.getHeight();

        // The xz pass walks the y range and shifts horizontally when minx is negative, e.g. minx
        // -4 with scale 2 gives an offset of 8; the trailing 1, 2 and 0 select each pass's plane.
        paths += drawGuideGapPass(miny, maxy, xz_pths, xz_slce,
                minx < 0 ? -minx * draw_gen_scale : 0, minx, miny, minz,
                xsize, ysize, zsize, bi_zs, bi_xs, off, grad, grad2, voxelba, gap_val, 1, draw_gen_scale);

        paths += drawGuideGapPass(minx, maxx, yz_pths, yz_slce,
                0, minx, miny, minz,
                xsize, ysize, zsize, bi_zs, bi_ys,
                off, grad, grad2,
                voxelba, gap_val, 2, draw_gen_scale);

        paths += drawGuideGapPass(minz, maxz, xy_pths, xy_slce,
                0, minx, miny, minz,
                xsize, ysize, zsize, bi_ys, bi_xs,
                off, grad, grad2,
                voxelba, gap_val, 0, draw_gen_scale);

        // The summed return values of the three passes are logged together with grad and gap_val.
        RxLogWriter.LOG.debug("GuideCreation:drawGuideGap:drew gap paths:" + paths
                + ":for gap:" + grad + ":val:" + gap_val);

        // prog is returned as it was passed in; pstep is not used here.
        return prog;
    }
    private void extendBoundaryWithImplants(Point3f minTmp, Point3f maxTmp) {
        // Passing false to getVisibleImplants here differs from the true used for the orientation
        // average.
        HashMap<Integer, ImplantModel> implants = getVisibleImplants(false);
        if (implants != null && !implants.isEmpty()) {
            Vector3d implant = new Vector3d();
            int imp = 0;
            for (int key : implants.keySet()) {
                ImplantModel overlay = (ImplantModel) implants.get(key);

                // Generic crowns have no implant axis and are left out of the box.
                if (((ImplantModel) overlay).isGenericCrown()) {
                    continue;
                }
                //get implant (without sleeve)
                Vector3d apex = new Vector3d();
                apex.x = ((ImplantModel) overlay).getImplant().getImplant().getApicalX();
                apex.y = ((ImplantModel) overlay).getImplant().getImplant().getApicalY();
                apex.z = ((ImplantModel) overlay).getImplant().getImplant().getApicalZ();

                Vector3d top = new Vector3d();
                top.x = ((ImplantModel) overlay).getImplant().getImplant().getOcclusalX();
                top.y = ((ImplantModel) overlay).getImplant().getImplant().getOcclusalY();
                top.z = ((ImplantModel) overlay).getImplant().getImplant().getOcclusalZ();

                double len = 0.;

                // With a sleeve, the extension is the sleeve's real length, plus its implant
                // offset when a sleeve is set, plus 5 scaled by the pixel size.
                if (sleeveExistsForImplantModel(overlay)) {
                    SleeveModel sleeveModel = (SleeveModel) (((ImplantModel) overlay).getSleeveModel());
                    len = sleeveModel.getRealLength();
                    if (sleeveModel.getSleeve() != null) {
                        len += sleeveModel.getSleeve().getImplantOffset()
                                / m_origPixelsize;
                    }
                    len += (5.f) / m_origPixelsize;
                } else {
                    // Without a sleeve a fixed 15 is used, e.g. pixel size 0.25 gives len 60.
                    len += ((15.f) / m_origPixelsize);
                }

                // The apex-to-occlusal unit vector scaled by len moves top further out along the
                // implant axis, away from the apex.
                implant.set(top);
                implant.sub(apex);

                implant.normalize();
                implant.scale(len);
                top.add(implant);

                // Both the apex and the extended top are merged into the box, so it spans the
                // whole implant and its clearance; the box is only ever widened.
                minTmp.x = (float) Math.min(minTmp.x, apex.x);
                minTmp.y = (float) Math.min(minTmp.y, apex.y);
                minTmp.z = (float) Math.min(minTmp.z, apex.z);
                maxTmp.x = (float) Math.max(maxTmp.x, apex.x);
                maxTmp.y = (float) Math.max(maxTmp.y, apex.y);
                maxTmp.z = (float) Math.max(maxTmp.z, apex.z);

                minTmp.x = (float) Math.min(minTmp.x, top.x);
                minTmp.y = (float) Math.min(minTmp.y, top.y);
                minTmp.z = (float) Math.min(minTmp.z, top.z);
                maxTmp.x = (float) Math.max(maxTmp.x, top.x);
                maxTmp.y = (float) Math.max(maxTmp.y, top.y);
                maxTmp.z = (float) Math.max(maxTmp.z, top.z);

                imp++;
            }

        }
    }
    private Vector3d getAveImplantOrientation() {
        // Only implants returned with the true flag are averaged.
        HashMap<Integer, ImplantModel> implants = getVisibleImplants(true);
        Vector3d ave = new Vector3d();
        double avec = 0;
        if (implants != null && !implants.isEmpty()) {
            //go through implants and determine the mean implant orientation

            for (int key : implants.keySet()) {
                ImplantModel overlay = (ImplantModel) implants.get(key);

                if (((ImplantModel) overlay).isGenericCrown()) {
                    continue;
                }

                //get implant (without sleeve)
                Point3d l = new Point3d();
                l.x = ((ImplantModel) overlay).getImplant().getImplant().getApicalX();
                l.y = ((ImplantModel) overlay).getImplant().getImplant().getApicalY();
                l.z = ((ImplantModel) overlay).getImplant().getImplant().getApicalZ();

                Point3d h = new Point3d();
                h.x = ((ImplantModel) overlay).getImplant().getImplant().getOcclusalX();
                h.y = ((ImplantModel) overlay).getImplant().getImplant().getOcclusalY();
                h.z = ((ImplantModel) overlay).getImplant().getImplant().getOcclusalZ();

                Vector3d implant = new Vector3d(h);
                implant.sub(l);
                implant.normalize();
                ave.add(implant);
                avec++;
            }
        }
        // Scaling before normalize does not change the direction; the result is the unit mean of
        // the per-implant unit axes.
        ave.scale(1 / avec);
        ave.normalize();
        // x and y are negated while z is kept, which flips the mean axis in the xy plane before
        // the search.
        ave.x = -ave.x;
        ave.y = -ave.y;

        RxLogWriter.LOG.debug("GuideCreation:getAveImplantOrientation:" + ave);

        // consider shape
        Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();

        float[] normals = null;
        int vc = 0;
        Transform3D xform = new Transform3D();
        for (ControlledOverlay3D c : cs) {
            RxLogWriter.LOG.debug("ControlledShape3D:" + c.getClass().getName());
            // If several visible dental models are present, the last one with indexed triangles
            // supplies the normals and vertex count, and the last visible model supplies the
            // inverted transform.
            if (c instanceof ControlledOverlay3D && c.isDentalModel() && c.isVisible()) {
                Shape3D shape = ((ControlledOverlay3D) c).getShape();
                Geometry geom = shape.getGeometry();
                if (geom instanceof IndexedTriangleArray) {
                    IndexedTriangleArray ta = (IndexedTriangleArray) geom;
                    vc = ta.getVertexCount();

                    normals = getNormals(ta);
                }
                // The inverted transform carries candidate directions into the model's own
                // coordinates, where its normals are given.
                c.getTransform(xform);
                xform.invert();
            }
        }
        if (normals != null) {
            RxLogWriter.LOG.debug("optimize insertion start");
            double maxxrots = 0;
            double xrot, yrot, zrot;
            double maxxrota = 0;
            double maxyrota = 0;
            double maxzrota = 0;
            double dirsum;
            // Angles go to Math.cos and Math.sin, so they are radians: the coarse pass spans about
            // ±0.5 in steps of 0.1, roughly eleven values per axis and about 1331 candidates.
            double range = 0.5;
            double step = .1;

            double curz = 0;
            double cury = 0;
            double curx = 0;

            double mvecx = ave.x;
            double mvecy = ave.y;
            double mvecz = ave.z;

            // coarse search first, then a finer search around the best rotation
            for (int l = 0; l < 2; l++) {
                for (zrot = curz - range; zrot <= curz + range; zrot += step) {
                    for (yrot = cury - range; yrot <= cury + range; yrot += step) {
                        for (xrot = curx - range; xrot <= curx + range; xrot += step) {
                            Vector3d directionRot = new Vector3d(ave);

                            // Rotation is applied about z, then y, then x; each stage reads the
                            // components updated by the previous one, so changing the order
                            // changes the candidate set.
                            double x = directionRot.x;
                            double y = directionRot.y;
                            double z = directionRot.z;

                            // z as rotate
                            directionRot.x = x * Math.cos(zrot) - y * Math.sin(zrot);
                            directionRot.y = x * Math.sin(zrot) + y * Math.cos(zrot);

                            x = directionRot.x;
                            y = directionRot.y;

                            // y as rotate
                            directionRot.x = x * Math.cos(yrot) + z * Math.sin(yrot);
                            directionRot.z = -x * Math.sin(yrot) + z * Math.cos(yrot);

                            z = directionRot.z;

                            // x as rotate
                            directionRot.y = y * Math.cos(xrot) - z * Math.sin(xrot);
                            directionRot.z = y * Math.sin(xrot) + z * Math.cos(xrot);

                            directionRot.normalize();

                            // The candidate is mapped into model space and reversed before being
                            // dotted with the model normals.
                            Vector3d directionScan = new Vector3d(directionRot);
                            xform.transform(directionScan);

                            directionScan.x = -directionScan.x;
                            directionScan.y = -directionScan.y;
                            directionScan.z = -directionScan.z;

                            dirsum = 0;
                            if (m_SelectedTriangles != null) {
                                // Only every second vertex index is scored, and normals are read
                                // as three floats per vertex index.
                                for (int i = 0; i < vc; i += 2) {
                                    if ((m_SelectedTriangles[i] & 1) != 0) {
                                        dirsum += normals[i * 3 + 0] * directionScan.x + normals[i * 3 + 1] * directionScan.y + normals[i * 3 + 2] * directionScan.z;
                                    }
                                }
                            } else {
                                for (int i = 0; i < vc; i += 2) {
                                    dirsum += normals[i * 3 + 0] * directionScan.x + normals[i * 3 + 1] * directionScan.y + normals[i * 3 + 2] * directionScan.z;
                                }
                            }

                            // Starting the best score at 0 means a candidate must score above
                            // zero; if none does, ave keeps the flipped mean axis.
                            if (dirsum > maxxrots) {
                                maxxrots = dirsum;
                                maxxrota = xrot;
                                maxyrota = yrot;
                                maxzrota = zrot;
                                mvecx = directionRot.x;
                                mvecy = directionRot.y;
                                mvecz = directionRot.z;
                            }
                        }
                    }
                }
                RxLogWriter.LOG.debug("!");
                RxLogWriter.LOG.debug("max xrot:" + (float) maxxrota);
                RxLogWriter.LOG.debug("max yrot:" + (float) maxyrota);
                RxLogWriter.LOG.debug("max zrot:" + (float) maxzrota);

                // After the coarse pass the search recentres on the best angles with ±0.1 in steps
                // of 0.02; the second pass keeps the coarse best score, so it only replaces it
                // with a higher one.
                if (l == 0) {
                    range = 0.1;
                    step = 0.02;
                    curx = maxxrota;
                    cury = maxyrota;
                    curz = maxzrota;
                }
            }
            // The best rotated direction is stored in model-independent coordinates, not the
            // transformed one used for scoring.
            ave.x = mvecx;
            ave.y = mvecy;
            ave.z = mvecz;
            ave.normalize();
        } else {
            RxLogWriter.LOG.debug("no normals from model");
        }
        return ave;
    }

	/**
	 * minx/miny/minz minus off set the canvas origin, params.zs flips transformed z, and value is
	 * what addPoint writes. Each implant gets an add pass and a later carve pass, and every sweep
	 * is awaited before the next implant starts.
	 */
	private void drawImplantCollars(double minx, double miny, double minz, double off, short[][] voxelb, short value, GuideParams params) {
		
		// Slot imp is assigned in this map's iteration order, so the collar_* arrays must have
		// been filled in the same order for each implant to get its own sizes.
		HashMap<Integer, ImplantModel> implants =  getVisibleImplants(true);

		// rfloor, removew and addingw are passed unchanged to every removePoint/addPoint call,
		// except the full-cylinder clearing, which removes with weight 1.0.
		double rfloor = 0;
		double removew = 0.25;
		double addingw = 0.25;
		// Sub-voxel sampling step: slices and grid points are 0.25 voxel apart, so each voxel is
		// hit several times; the clearing pass uses twice this step.
		double draw_step = 0.25;

		// Returns before any allocation when nothing is visible.
		if ( implants == null || implants.isEmpty() ) return;
		float[] collar_offsets_to_use = new float[collar_offset.length];
		
		// two passes: first add the collar material, then remove openings and cuts
		for (int drawloop=0;drawloop<2;drawloop++) {
			new Vector3d(0,0,1);
			
			// Advanced only at the end of the loop body, so skipped generic crowns take no slot
			// while implants outside the canvas still do.
			int imp=0; // implant slot index
			for(int key : implants.keySet()) {
				
				ImplantModel overlay = implants.get(key);
				
				if (overlay.isGenericCrown()) continue;
				
				if (drawloop==0) {
					// Logged once, in the adding pass, to tie map key, slot and implant catalogue
					// entry together.
					RxLogWriter.LOG.debug("Implant key:" + key + ":" + imp + ":" + overlay.getImplant().getImplant().getManufacturer() + 
					":" + overlay.getImplant().getImplant().getModel() + ":" + overlay.getImplant().getImplant().getName());
				}

				// Stays null without a sleeve; then no attributes are parsed and the collar is a
				// plain tube from the per-slot arrays.
				CSleeve sleevi = null;
				// Defaults from collar_height; a sleeve replaces both with its own heights, and
				// the sleeve height feeds the bump offset.
				double o_sleeve_height = collar_height[imp];
				double o_sleeve_total_height = collar_height[imp]; // at least!!! it might be more
				collar_offsets_to_use[imp] = collar_offset[imp];
				
				// when the implant has a sleeve, use the sleeve's own heights
				if (sleeveExistsForImplantModel(overlay))
				{
					sleevi = overlay.getSleeveModel().getSleeve();
					
					if ( sleevi != null )
					{
						o_sleeve_total_height = sleevi.getTotalHeight();
						o_sleeve_height = sleevi.getSleeveHeight();

						// Difference of catalogue and intra-osseous length, e.g. 11.5 - 10 = 1.5
						// mm; zero when no intra-osseous length is set.
						double intra_ld = 0;
						if (overlay.getImplant().getIntraOsseousLength() > 0) {
							intra_ld = overlay.getImplant().getCatalogLength() - overlay.getImplant().getIntraOsseousLength();
						}
						collar_offset_extra[imp] = (float) intra_ld;
						RxLogWriter.LOG.debug("GuideCreation:drawImplantCollars:intra osseus length difference from catalog length:" + intra_ld);

					}
				}
				
				double total_height = o_sleeve_total_height;
				// Local values parsed from sleeve attributes; a zero means the feature is absent,
				// and later code tests for > 0 before using most of them.
				double flange_height = 0;
				double flange_width = 0;
				double flange2_height = 0;
				double flange2_width = 0;
				double collar_width = 0;
				double funnel_width = 0;
				double funnel_height = 0;
				double opening_angle = 0;
				double opening_height = 0;
				double opening_diam = 0;
				double bump_angle = 0;
				double bump_offset = 0;
				double bump_height = 0;
				double cut1_angle = 0;
				double cut2_angle = 0;
				double cut3_angle = 0;
				
				double bump2_angle_in_radians = 0;
				double bump2_offset = 0;
				double bump2_length = 0;
				double bump2_width = 0;
				
				// Attribute integer values act as slot indices into these arrays; cut attributes
				// outside 0..99 are ignored.
				int max_cut_pos = 100;
				double[] cut_widths = new double[max_cut_pos];
				double[] cut_heights = new double[max_cut_pos];
				double[] cut_offsets = new double[max_cut_pos];
				int[] cut_types 	= new int[max_cut_pos];

				double[] cut_angles = new double[max_cut_pos];

				double[] opening_angles = new double[max_cut_pos];
				double[] opening_heights = new double[max_cut_pos];
				double[] opening_offsets = new double[max_cut_pos];
				int[] opening_orders 	= new int[max_cut_pos];
				// -1 marks an unused opening slot because 0 is a valid order index.
				Arrays.fill(opening_orders, -1);

				// parse the attributes (if any)
				if (sleevi != null) {
					LinkedList<SleeveAttr> ats = sleevi.getAttributes();
					int attrsc = 0;
					if (ats != null) {
						attrsc = ats.size();
					
						for (SleeveAttr at : ats) 
						{
							RxLogWriter.LOG.debug("GuideCreation:got sleeve attrs:" + CSleeveLib.getAttrNameFromTypeInt(at.getAttribType()) + ":" + at.getAttribType() + ":" +  at.getIntValue() + ":" + at.getDoubleValue());
							
							// ordered cut widths
							if (at.getAttribType() == 101 || at.getAttribType() == 31 || 
									at.getAttribType() == 105 || at.getAttribType() == 41 ||	at.getAttribType() == 51 || at.getAttribType() == 61 ) 
							{
								int order = at.getIntValue(); 
								if (order >= 0 && order < max_cut_pos) {
									
									if (at.getAttribType() == 31) cut_types[order] = 2;
									if (at.getAttribType() == 41) cut_types[order] = 4;
									if (at.getAttribType() == 51) cut_types[order] = 6;
									if (at.getAttribType() == 61) cut_types[order] = 8;
									if (at.getAttribType() == 101) cut_types[order] = 1;
									if (at.getAttribType() == 105) cut_types[order] = 3;

									// For codes 101 and 105 the value is doubled here and halved
									// again at conversion, so 1.0 mm gives a 1.0 mm half-width;
									// other codes give 0.5 mm.
									if (at.getAttribType() == 101 || at.getAttribType() == 105) cut_widths[order] = at.getDoubleValue()*2;
									else cut_widths[order] = at.getDoubleValue();
								}
							}
							// ordered cut heights
							if (at.getAttribType() == 102 || at.getAttribType() == 32 ||
									at.getAttribType() == 106 || at.getAttribType() == 42 || at.getAttribType() == 52 || at.getAttribType() == 62 ) 
							{
								int order = at.getIntValue(); 
								if (order >= 0 && order < max_cut_pos) {
									if (at.getAttribType() == 32) cut_types[order] = 2;
									if (at.getAttribType() == 42) cut_types[order] = 4;
									if (at.getAttribType() == 52) cut_types[order] = 6;
									if (at.getAttribType() == 62) cut_types[order] = 8;
									if (at.getAttribType() == 102) cut_types[order] = 1;
									if (at.getAttribType() == 106) cut_types[order] = 3;
	
									cut_heights[order] = at.getDoubleValue();
								}
							}
							// ordered cut offsets
							if (at.getAttribType() == 103 || at.getAttribType() == 33 ||
									at.getAttribType() == 107 || at.getAttribType() == 43 || at.getAttribType() == 53 || at.getAttribType() == 63 ) 
							{
								int order = at.getIntValue(); 
								if (order >= 0 && order < max_cut_pos) {
									if (at.getAttribType() == 33) cut_types[order] = 2;
									if (at.getAttribType() == 43) cut_types[order] = 4;
									if (at.getAttribType() == 53) cut_types[order] = 6; 
									if (at.getAttribType() == 63) cut_types[order] = 8;
									if (at.getAttribType() == 103) cut_types[order] = 1;
									if (at.getAttribType() == 107) cut_types[order] = 3;
	
									cut_offsets[order] = at.getDoubleValue();
								}
							}
							// These single angles come from the last matching attribute;
							// cut3_angle sets the three-way directions, while 104 and 111 are also
							// stored per slot for the ordered cuts.
							if (at.getAttribType() == 104) cut1_angle = at.getDoubleValue(); 
							if (at.getAttribType() == 111) cut2_angle = at.getDoubleValue();
							if (at.getAttribType() == 112) cut3_angle = at.getDoubleValue();

							if (at.getAttribType() == 104 || at.getAttribType() == 111) 
							{
								int order = at.getIntValue(); 
								if (order >= 0 && order < max_cut_pos) 
									cut_angles[order] = at.getDoubleValue();
							}
							
							// The first non-zero value fills the first flange and any later one
							// the second, so a zero first attribute leaves the first flange open
							// for the next.
							if (at.getAttribType() == 12) { if (flange_height == 0) flange_height = at.getDoubleValue(); else flange2_height = at.getDoubleValue(); }
							if (at.getAttribType() == 11) { if (flange_width == 0) flange_width = at.getDoubleValue(); else flange2_width = at.getDoubleValue(); }

							if (at.getAttribType() == 21) funnel_width = at.getDoubleValue();
							if (at.getAttribType() == 22) funnel_height = at.getDoubleValue();
							// Any of the opening codes marks the slot used; opening_angle and
							// opening_height keep the last value seen and feed logging and
							// opening_height_in_voxels.
							if (at.getAttribType() == 71) 
							{ 
								int order =  at.getIntValue(); 
								// The slot is marked before the range check below, so this line
								// relies on the order lying in 0..99.
								opening_orders[order] = order;
								
								if (order >= 0 && order < max_cut_pos) 
									opening_angles[order] = at.getDoubleValue();
								
								opening_angle = at.getDoubleValue(); 
							}
							if (at.getAttribType() == 73) 
							{
								int order = at.getIntValue(); 
								opening_orders[order] = order;

								if (order >= 0 && order < max_cut_pos) 
										opening_offsets[order] = at.getDoubleValue();
							}
							if (at.getAttribType() == 72) 
							{ 
								int order = at.getIntValue(); 
								opening_orders[order] = order;
								
								if (order >= 0 && order < max_cut_pos) 
										opening_heights[order] = at.getDoubleValue();

								opening_height = at.getDoubleValue(); 
							}
							
							if (at.getAttribType() == 82) bump_angle = at.getDoubleValue();
							if (at.getAttribType() == 81) bump_height = at.getDoubleValue();
							if (at.getAttribType() == 83) bump_offset = at.getDoubleValue();
							
							// Stored in radians right away, e.g. 90 becomes about 1.571.
							if (at.getAttribType() == 109) bump2_angle_in_radians = at.getDoubleValue()/180.0*Math.PI;
							if (at.getAttribType() == 116) bump2_length = at.getDoubleValue();
							if (at.getAttribType() == 110) bump2_offset = at.getDoubleValue();
							if (at.getAttribType() == 108) bump2_width = at.getDoubleValue();
						}			
					}
						
				}
				
				// sort the cuts by offset, starting from the lowest cut position, and convert them to voxels
				
				double lowest_cut_pos = 999999;
				// Counts cut slots with a type, which sizes the sorted arrays below.
				int cut_posses = 0;
				for (int i=0;i<max_cut_pos;i++) {
					if (cut_types[i] != 0) {
						if (cut_offsets[i] < lowest_cut_pos) lowest_cut_pos = cut_offsets[i];	
						cut_posses++;
					}
				}
				double[] fcut_widths_in_voxels = new double[cut_posses];
				double[] fcut_heights_in_voxels = new double[cut_posses];
				double[] fcut_offsets_in_voxels = new double[cut_posses];
				int[] fcut_types 	= new int[cut_posses];
				double[] fcut_angles 	= new double[cut_posses];

				// Sleeve gap in voxels, shared by radii, cut widths and the corner keep-out.
				double sleeve_gap = (guide_sleeve_gap*gen_scale) / pixelsize;


				// Selection by offset: each round copies the first slot at the current lowest
				// offset and blanks its type. The next search then uses >=, so equal offsets are
				// taken one by one in slot order. For example, offsets {2, 0.5, 2} come out as
				// slots 1, 0, 2. With no cuts, the first search finds nothing and the loop ends.
				int fill_index = 0;
				do{
					for (int i=0;i<max_cut_pos;i++) {
						if (cut_types[i] != 0 && cut_offsets[i] == lowest_cut_pos) {
							// Half-width plus gap, e.g. width 2 mm at 0.15 mm pixels: 2/0.15/2 +
							// 0.47 ≈ 7.13 voxels.
							fcut_widths_in_voxels[fill_index] = (cut_widths[i]*gen_scale) / pixelsize/2 + sleeve_gap;  
							fcut_heights_in_voxels[fill_index] = (cut_heights[i]*gen_scale) / pixelsize;
							fcut_offsets_in_voxels[fill_index] = (cut_offsets[i]*gen_scale) / pixelsize; 
							fcut_types[fill_index] = cut_types[i];
							fcut_angles[fill_index] = cut_angles[i];
							RxLogWriter.LOG.debug(fill_index + ":CUT" + cut_types[i] + ":" + cut_widths[i] + ":" + cut_heights[i] + ":" + cut_offsets[i]);
							fill_index++;
							// Blanking also empties cut_types for this implant, so the sorted
							// f-arrays are the only copy used afterwards.
							cut_types[i] = 0; // blank this so that we can process more...

							break;
						}
					}
					double tlowest = lowest_cut_pos;
					lowest_cut_pos = 999999;
					for (int i=0;i<max_cut_pos;i++) {
						if (cut_types[i] != 0) {
							if (cut_offsets[i] >= tlowest && cut_offsets[i] < lowest_cut_pos) lowest_cut_pos = cut_offsets[i];
						}
					}
				} while(lowest_cut_pos < 99999);


				// Openings are sorted the same way, but their slots are not blanked, so the next
				// search needs an offset strictly above the last one. Of several openings with the
				// same offset, only the first slot is copied and the trailing entries stay zero.
				double lowest_opening_pos = 999999;
				int opening_posses = 0;
				
				for (int i=0;i<max_cut_pos;i++) {
					if (opening_orders[i] >= 0) {
						if (opening_offsets[i] < lowest_opening_pos) lowest_opening_pos = opening_offsets[i];	
						opening_posses++;
					}
				}
				double[] fopening_angles = new double[opening_posses];
				double[] fopening_heights_in_voxels = new double[opening_posses];
				double[] fopening_offsets_in_voxels = new double[opening_posses];

				fill_index = 0;
				do{
					for (int i=0;i<max_cut_pos;i++) {
						if (opening_orders[i] >= 0 && opening_offsets[i] == lowest_opening_pos) {
							
							// heights and offsets are converted to voxels, whereas angles are not (angles have no size)
							fopening_heights_in_voxels[fill_index] = (opening_heights[i]*gen_scale) / pixelsize;
							fopening_offsets_in_voxels[fill_index] = (opening_offsets[i]*gen_scale) / pixelsize; 
							// Half-angle in radians: a 90 degree opening becomes 0.785, so the
							// wedge spans plus or minus 45 degrees around the collar direction.
							fopening_angles[fill_index] = Math.toRadians(opening_angles[i])/2;
							
							RxLogWriter.LOG.debug(fill_index + ":OPENING" + opening_orders[i] + ":" + opening_angles[i] + ":" + opening_heights[i] + ":" + opening_offsets[i]);
							fill_index++;

							break;
						} 
					}
					double tlowest = lowest_opening_pos;
					lowest_opening_pos = 999999;
					for (int i=0;i<max_cut_pos;i++) {
						if (opening_orders[i] >= 0) {
							if (opening_offsets[i] > tlowest && opening_offsets[i] < lowest_opening_pos) lowest_opening_pos = opening_offsets[i];
						}
					}
				} while(lowest_opening_pos < 99999);
				
				// Used only in the debug log; the sweep uses the per-band angles from
				// fopening_angles.
				double fopening_angle = Math.toRadians(opening_angle)/2; 
				double fbump_angle = Math.toRadians(bump_angle); 
				// Bump start in mm, measured from the sleeve height: e.g. sleeve 5, offset 1,
				// height 1 gives 5 - 1 - 0.5 = 3.5.
				double fbump_offset = o_sleeve_height - bump_offset - bump_height*0.5;
				double fbump_height = bump_height;
				double supersleeve_angle = bump2_angle_in_radians;
				double supersleeve_offset = bump2_offset;
				double supersleeve_length = bump2_length;
				double supersleeve_width = bump2_width;

				// scale the implant positioning data from the original pixel size to the guide canvas resolution
				
				float fExtra = (m_origPixelsize / pixelsize-0.5f);
				Point3d lower = new Point3d(); // bottom most point for the axis direction
				// Apical point in canvas voxels: millimetre-space coordinates scaled by gen_scale
				// and the pixel size ratio.
				lower.x = overlay.getImplant().getImplant().getApicalX()*gen_scale*(m_origPixelsize / pixelsize);
				lower.y = overlay.getImplant().getImplant().getApicalY()*gen_scale*(m_origPixelsize / pixelsize);
				lower.z = overlay.getImplant().getImplant().getApicalZ()*gen_scale*(m_origPixelsize / pixelsize) + guideParams.zShift + fExtra;

				Point3d higher = new Point3d(); // top most point for the axis direction
				higher.x = overlay.getImplant().getImplant().getOcclusalX()*gen_scale*(m_origPixelsize / pixelsize);
				higher.y = overlay.getImplant().getImplant().getOcclusalY()*gen_scale*(m_origPixelsize / pixelsize);
				higher.z = overlay.getImplant().getImplant().getOcclusalZ()*gen_scale*(m_origPixelsize / pixelsize) + guideParams.zShift + fExtra;

				// shift/reduce minx/y/z to match implant position & zero point
				
				lower.x -= minx-off;
				lower.y -= miny-off;
				lower.z -= minz-off;
				higher.x -= minx-off;
				higher.y -= miny-off;
				higher.z -= minz-off;

				// Implants whose shifted occlusal point is outside the canvas are skipped in both
				// passes but still consume a slot.
				if (higher.x > 0 && higher.x < xsize && higher.y > 0 && higher.y < ysize && higher.z > 0 && higher.z < zsize) {
					Vector3d implant = new Vector3d(higher);

					if (drawloop==0) {
						RxLogWriter.LOG.debug("Lower:" + lower);
					}

					// Unit direction from the apical to the occlusal point; p steps along it in
					// voxels.
					implant.sub(lower);
					implant.normalize();

					// renderpanel branch group has the implant handle...

					RxBranchGroup rbg = (RxBranchGroup)m_RendererPanel.getCubeRenderer().getImplantBranches().get(overlay.getId());

					ControlledOverlay3D ci3 = rbg.getControlledImplant3D();
					OverlayShape3D storedImplant = ci3.getImplantShape();

					Transform3D tfx = storedImplant.getImplantTfx(); // this will bring us to the real world coordinates from implant local startpoint

					// we will need a vector on the connection direction plane

					Point3d test_p = new Point3d(1,1,0);
					tfx.transform(test_p);
					Point3d test_p2 = new Point3d(-1,1,0);
					tfx.transform(test_p2); // test_p and test_p2 are now two vector end points orthogonal to the general direction of the implant

					// correct these coordinates to the 3d voxels from the transform
					
					test_p.x /= pixelsize;
					test_p.y /= pixelsize;
					test_p.z /= pixelsize;
					test_p.z = params.zs - 1 - test_p.z;
					test_p2.x /= pixelsize;
					test_p2.y /= pixelsize;
					test_p2.z /= pixelsize;
					test_p2.z = params.zs - 1 - test_p2.z; // invert z

					test_p.x -= minx-off;
					test_p.y -= miny-off;
					test_p.z -= minz-off;
					test_p2.x -= minx-off;
					test_p2.y -= miny-off;
					test_p2.z -= minz-off;					
					
					// cross1 is normalised from the transformed x axis, and cross2 = cross1 x
					// implant; together they span each slice grid.
					Vector3d cross1 = new Vector3d(test_p.x-test_p2.x,test_p.y-test_p2.y,test_p.z-test_p2.z);
					cross1.normalize(); // this is our orthogonal vector to the implant direction on the collar plane
					Vector3d cross2 = new Vector3d();
					cross2.cross(cross1, implant); // cross product gives us a third normalized orthgonal vector to the plane that is made by implant vector & cross 1
					cross2.normalize();

					// fill the cylinder shape voxel by voxel, using cross1&cross2&implant as directions;
					// on implant vector, move collar_offset, then move collar_height
					// do calculations in pixels (voxels) (from mm size values)

					double offset_in_voxels = (collar_offsets_to_use[imp]*gen_scale) / pixelsize;

					if (drawloop==0) {
						RxLogWriter.LOG.debug("Sleeve GAP:" + sleeve_gap);
					}

					// Radii in voxels plus gap: e.g. a 5 mm diameter at 0.15 mm gives 16.67 + 0.47
					// ≈ 17.13, and the grid diameter is twice that, 34.27.
					double collar_rad_outer_in_voxels = (collar_diam_outer[imp]*gen_scale)/pixelsize/2+sleeve_gap;
					double collar_rad_inner_in_voxels = (collar_diam_inner[imp]*gen_scale)/pixelsize/2+sleeve_gap;
					double collar_diam_in_voxels = (collar_diam_outer[imp]*gen_scale) / pixelsize+sleeve_gap*2;
					double height_in_voxels = (collar_height[imp]*gen_scale) / pixelsize;
					double tflange_in_voxels = 0;
					double tflange2_in_voxels = 0;
					double tflange_rad_inner_in_voxels = 0;
					double tflange2_rad_inner_in_voxels = 0;
					// A flange dimension left at zero keeps a zero radius or height. A flange
					// height without a width therefore gives inner radius 0, and that part of the
					// slice fills solid.
					if (flange_width > 0) tflange_rad_inner_in_voxels = (flange_width*gen_scale)/pixelsize/2+sleeve_gap;
					if (flange2_width > 0) tflange2_rad_inner_in_voxels = (flange2_width*gen_scale)/pixelsize/2+sleeve_gap;
					if (flange_height > 0) tflange_in_voxels = (flange_height*gen_scale)/pixelsize;
					if (flange2_height > 0) tflange2_in_voxels = (flange2_height*gen_scale)/pixelsize;
					double flange_height_in_voxels = tflange_in_voxels;
					double flange_rad_inner_in_voxels = tflange_rad_inner_in_voxels;
					double flange2_height_in_voxels = tflange2_in_voxels;
					double flange2_rad_inner_in_voxels = tflange2_rad_inner_in_voxels;
					double funnel_rad_inner_in_voxels = (funnel_width*gen_scale)/pixelsize/2+sleeve_gap;
					double funnel_height_in_voxels = (funnel_height*gen_scale)/pixelsize;
					double opening_height_in_voxels = (opening_height*gen_scale)/pixelsize;

					// The bump runs from its offset to offset plus 2*radius along p, e.g. 23.3 to
					// 30 voxels for a 1 mm bump at 3.5 mm.
					double bump_rad_in_voxels = (fbump_height*gen_scale)/pixelsize/2;
					double bump_offset_in_voxels = (fbump_offset*gen_scale)/pixelsize;
					double bump_offset_top_in_voxels = bump_offset_in_voxels + bump_rad_in_voxels+bump_rad_in_voxels;
					double bump_offset_center_in_voxels = bump_offset_in_voxels + bump_rad_in_voxels;

					double supersleeve_offset_in_voxels = (supersleeve_offset*gen_scale)/pixelsize;
					double supersleeve_length_in_voxels = (supersleeve_length*gen_scale)/pixelsize;

					double halfAng = 0;
					// Half the angle subtended by the groove chord on the inner circle, e.g. chord
					// 4, radius 10: asin(0.2) ≈ 0.201 rad. A chord longer than the diameter gives
					// NaN, and every comparison with it is false.
					if (collar_rad_inner_in_voxels > 1e-7 && supersleeve_length_in_voxels > 1e-7) halfAng = Math.asin(0.5*supersleeve_length_in_voxels/collar_rad_inner_in_voxels);
					double supersleeve_length_halfangle = halfAng;

					double supersleeve_width_in_voxels = (supersleeve_width*gen_scale)/pixelsize;

					// Angle between cross1 and the axis; all 2D cut and collar directions are
					// rotated from it.
					double collar_ang = cross1.angle(implant);

					if (drawloop==0) {
						RxLogWriter.LOG.debug("TFX1:");
						RxLogWriter.LOG.debug(tfx);
						RxLogWriter.LOG.debug(test_p);
						RxLogWriter.LOG.debug(test_p2);
						RxLogWriter.LOG.debug("Angle1:" + (float)Math.toDegrees(collar_ang));
						RxLogWriter.LOG.debug("Angle2:" + (float)Math.toDegrees(collar_angle[imp]));
					}

					double collar_ang_cos = Math.cos(collar_ang);
					double collar_ang_sin = Math.sin(collar_ang);

					// vector simulating forward direction of collar (towards collar_angle)
					Vector2d v_n = new Vector2d(collar_ang_cos, collar_ang_sin);

					// vector perpendicular to it for 90 degree analysis
					Vector2d v_n2 = new Vector2d(collar_ang_sin, -collar_ang_cos);

					Vector2d v_d = new Vector2d( ((v_n.x+v_n2.x)/2.0), ((v_n.y+v_n2.y)/2.0) );
					Vector2d v_d2 = new Vector2d( -(v_d.x), -(v_d.y) ); // point in opposite direction
					
					// start view point for angle analysis 
					Point2d p_a = new Point2d(collar_rad_outer_in_voxels, collar_rad_outer_in_voxels); // take view position to middle of the circle

					double cut1_ang = Math.toRadians(cut1_angle);
					double cut2_ang = Math.toRadians(cut2_angle);
					double cut3_ang = Math.toRadians(cut3_angle);

					// the three-way cut uses directions at 0, 120 and 240 degrees from the cut angle

					double cut3_collar_ang_cos = Math.cos(collar_ang-cut3_ang);
					double cut3_collar_ang_sin = Math.sin(collar_ang-cut3_ang);
					double cut3_collar_ang_cos2 = Math.cos(collar_ang-(cut3_ang+Math.toRadians(120)));
					double cut3_collar_ang_sin2 = Math.sin(collar_ang-(cut3_ang+Math.toRadians(120)));
					double cut3_collar_ang_cos3 = Math.cos(collar_ang-(cut3_ang+Math.toRadians(240)));
					double cut3_collar_ang_sin3 = Math.sin(collar_ang-(cut3_ang+Math.toRadians(240)));

					Vector2d cut3_v_n = new Vector2d(cut3_collar_ang_cos, cut3_collar_ang_sin);
					Vector2d cut3_v_n2 = new Vector2d(cut3_collar_ang_cos2, cut3_collar_ang_sin2);
					Vector2d cut3_v_n3 = new Vector2d(cut3_collar_ang_cos3, cut3_collar_ang_sin3);
					
					if (drawloop==0) {
						RxLogWriter.LOG.debug("Collar offset:" + collar_offsets_to_use[imp] + ":" + (float)(offset_in_voxels));
						RxLogWriter.LOG.debug("Collar height:" + collar_height[imp] + ":" + (float)(height_in_voxels));
						RxLogWriter.LOG.debug("Collar diam:" + collar_diam_outer[imp] + ":" + (float)(collar_diam_in_voxels));
						RxLogWriter.LOG.debug("Collar rad outer:" + (float)(collar_diam_outer[imp]/2.0) + ":" + (float)(collar_rad_outer_in_voxels));
						RxLogWriter.LOG.debug("Collar rad inner:" + (float)(collar_diam_inner[imp]/2.0) + ":" + (float)(collar_rad_inner_in_voxels));
						RxLogWriter.LOG.debug("Flange rad inner:" + (float)(flange_diam[imp]/2.0) + ":" + (float)(flange_rad_inner_in_voxels));
						RxLogWriter.LOG.debug("Flange height:" + flange_height + ":" + (float)(flange_height_in_voxels));
						RxLogWriter.LOG.debug("Flange2 height:" + flange_height + ":" + (float)(flange2_height_in_voxels));
						RxLogWriter.LOG.debug("Funnel height:" + funnel_height + ":" + (float)(funnel_height_in_voxels));
						RxLogWriter.LOG.debug("Opening height:" + opening_height + ":" + (float)(opening_height_in_voxels));
						RxLogWriter.LOG.debug("Opening angle:" + opening_angle + ":" + (float)fopening_angle);
						RxLogWriter.LOG.debug("Bump angle:" + bump_angle + ":" + (float)fbump_angle);
						RxLogWriter.LOG.debug("Bump rad:" + fbump_height + ":" + (float)bump_rad_in_voxels);
					}					

					// Grid corner for p = 0: from the occlusal point, go offset voxels along the
					// axis, back one outer radius along cross1 and cross2 so the axis sits at the
					// grid centre, then one more axis step.
					double startx = (offset_in_voxels*implant.x+higher.x)-(cross1.x*collar_rad_outer_in_voxels+cross2.x*collar_rad_outer_in_voxels)+implant.x;
					double starty = (offset_in_voxels*implant.y+higher.y)-(cross1.y*collar_rad_outer_in_voxels+cross2.y*collar_rad_outer_in_voxels)+implant.y;
					double startz = (offset_in_voxels*implant.z+higher.z)-(cross1.z*collar_rad_outer_in_voxels+cross2.z*collar_rad_outer_in_voxels)+implant.z;
					
					// Sweep length in axis steps: zsize/|z| + lower.z/|z|. For example zsize 200,
					// lower.z 50, implant.z 1 gives 250, and p runs from -50 to 200.
					double stepz1 = zsize/Math.abs( implant.z );
					double stepz2 = lower.z / Math.abs( implant.z );
					double stepz = stepz1+stepz2;
					
					// One worker, so step equals stepz and worker 0 covers the whole range.
					int cpus = 1;
					if (m_ThreadPool == null) m_ThreadPool = Executors.newFixedThreadPool(cpus);
					Future<?>[] myFutures = new Future[cpus];

					double step = stepz/cpus;

					// in the first pass, clear the whole collar cylinder along the implant axis
					if (drawloop == 0) {
						// The clearing pass removes the whole outer disc from p = 1 up to
						// zsize/|z|, at half sampling density, so nothing on the canvas remains
						// inside the collar cylinder before this implant adds.
						double he = height_in_voxels+funnel_height_in_voxels+flange_height_in_voxels+flange2_height_in_voxels; 
						double startp = 1;
						double stopp = stepz-stepz2; 
						for (double p=1;p<stopp;p+=1) { 
							double cornerx = startx+p*implant.x;
							double cornery = starty+p*implant.y;
							double cornerz = startz+p*implant.z;
							for (double yd=0;yd<collar_diam_in_voxels;yd+=draw_step*2) {
								for (double xd=0;xd<collar_diam_in_voxels;xd+=draw_step*2) {
									double dist = Math.sqrt( (xd-collar_rad_outer_in_voxels)*(xd-collar_rad_outer_in_voxels)+(yd-collar_rad_outer_in_voxels)*(yd-collar_rad_outer_in_voxels) );
									if (dist <= collar_rad_outer_in_voxels) {
				
										double ddx = cornerx+cross1.x*xd;
										double ddy = cornery+cross1.y*xd;
										double ddz = cornerz+cross1.z*xd;
										removePoint(ddx,ddy,ddz,voxelb,rfloor,1.0);

									}
								}	
								// Each row moves the corner along cross2, so a point is corner +
								// cross1*xd + cross2*yd.
								cornerx += cross2.x*draw_step*2;
								cornery += cross2.y*draw_step*2;
								cornerz += cross2.z*draw_step*2;
							}
						}
					}

					for (int t=0;t<cpus;t++) {

						double starth = t*step;
						double stoph = t == 0 ? stepz : (t+1)*step;
						
						// Effectively final copy of the pass index, needed by the anonymous
						// Runnable.
						int fdrawloop = drawloop;
						Runnable exec = new Runnable() {
			
						public void run() {
														
						double startp = starth-stepz2;
			
						double stopp = stoph-stepz2; 

						// p below 1 lies on the apical side of the collar start, p from 1 to he is
						// the collar body, and p from he up is above the sleeve top.
						for (double p=startp;p<stopp;p+=draw_step) {

							boolean clear_top_area = false;
							boolean clear_inner_area = false;
							// for inner angle/diameter values
							
							double inner_rad = collar_rad_inner_in_voxels;

							double round_edges = 0;

							// Total sleeve height in voxels, e.g. 5 mm collar plus 1 mm flange at
							// 0.15 mm is 33.3 + 6.7 = 40. Cut, opening and band limits are
							// measured down from it.
							double he = height_in_voxels+funnel_height_in_voxels+flange_height_in_voxels+flange2_height_in_voxels; 

							// Inner radius profile: the collar inner radius up to
							// height_in_voxels, then a linear funnel (halfway gives the average of
							// the two radii), then the first flange radius; without a funnel, the
							// first flange radius and then the second above the first flange
							// height.
							if (p>=height_in_voxels) {
								if (funnel_height_in_voxels > 0) {
								if (p >= height_in_voxels+funnel_height_in_voxels) inner_rad = flange_rad_inner_in_voxels;
								else {
								double curp = p - height_in_voxels;
								double ratio = curp / funnel_height_in_voxels;
								inner_rad = (1-ratio) * collar_rad_inner_in_voxels + ratio * funnel_rad_inner_in_voxels;
								}
								} else {

									inner_rad = flange_rad_inner_in_voxels;

									if (flange2_height_in_voxels > 0 && p >= height_in_voxels+flange_height_in_voxels)
										inner_rad = flange2_rad_inner_in_voxels;
								}
							}							
							
							// above the sleeve top, keep removing material
							if (p>=he) clear_top_area=true;

							// Before the collar start, only the inner hole is carved in pass 1 and
							// nothing is added.
							if (p<1) clear_inner_area = true;
							
							// A cut band covers p in [he - offset - height, he - offset), e.g. he
							// 40, offset 5, height 10 gives 25..35. The first active width is
							// used, with the gap added a second time, and the last active type
							// wins.
							double[] cut_widths_in_voxels = null;
							int cut_type = 0;
							if (fcut_types.length > 0) {
								cut_widths_in_voxels = new double[fcut_types.length];
								int c = 0;
								for (int f=0;f<fcut_types.length;f++) {
									if (p>=he-(fcut_offsets_in_voxels[f]+fcut_heights_in_voxels[f]) && p<he-fcut_offsets_in_voxels[f]) {
										cut_widths_in_voxels[c++] = fcut_widths_in_voxels[f]+sleeve_gap;   
										cut_type = fcut_types[f];
									}
								}
							}
							
							double cut_width_in_voxels  = cut_widths_in_voxels != null ? cut_widths_in_voxels[0] : 0;
							// The active bands are counted here; that count decides how many
							// directions the band test uses.
							double[] cut_angles = null;
							int c = 0;
							if (fcut_angles.length > 0) {
								cut_angles = new double[fcut_angles.length];
								for (int f=0;f<fcut_angles.length;f++) {
									if (p>=he-(fcut_offsets_in_voxels[f]+fcut_heights_in_voxels[f]) && p<he-fcut_offsets_in_voxels[f]) {
										cut_angles[c++] = fcut_angles[f];
									}
								}
							}

							int overlapping_cuts = c;
							
							// Three-way cuts always use the three fixed 120 degree directions,
							// whatever the overlap count.
							Vector2d[] cut_v_ns = new Vector2d[cut_type == 3 ? 3 : overlapping_cuts];
							if (cut_type == 3) {
								cut_widths_in_voxels = new double[3];
								cut_widths_in_voxels[0] = cut_width_in_voxels;
								cut_widths_in_voxels[1] = cut_width_in_voxels;
								cut_widths_in_voxels[2] = cut_width_in_voxels;

								double cut3OffsetAngle = -Math.toRadians(30);
								double cut3_cos1 = Math.cos(collar_ang-(cut3_ang+cut3OffsetAngle));
								double cut3_sin1 = Math.sin(collar_ang-(cut3_ang+cut3OffsetAngle));
								double cut3_cos2 = Math.cos(collar_ang-(cut3_ang+cut3OffsetAngle+Math.toRadians(120)));
								double cut3_sin2 = Math.sin(collar_ang-(cut3_ang+cut3OffsetAngle+Math.toRadians(120)));
								double cut3_cos3 = Math.cos(collar_ang-(cut3_ang+cut3OffsetAngle+Math.toRadians(240)));
								double cut3_sin3 = Math.sin(collar_ang-(cut3_ang+cut3OffsetAngle+Math.toRadians(240)));

								cut_v_ns[0] = new Vector2d(cut3_cos1, cut3_sin1);
								cut_v_ns[1] = new Vector2d(cut3_cos2, cut3_sin2);
								cut_v_ns[2] = new Vector2d(cut3_cos3, cut3_sin3);

								// the directions without the 30 degree offset are the ones used
								cut_v_ns[0] = cut3_v_n;
								cut_v_ns[1] = cut3_v_n2;
								cut_v_ns[2] = cut3_v_n3;
								
							} else {
								// One direction per overlapping cut, rotated from collar_ang by
								// that cut angle in degrees.
								for (int a=0;a<overlapping_cuts;a++) {
									
									double angle = fcut_angles[a];
									double cut_angle = Math.toRadians(angle);
									
									double cut_collar_ang_cos = Math.cos(collar_ang-cut_angle);
									double cut_collar_ang_sin = Math.sin(collar_ang-cut_angle);
									
									cut_v_ns[a] = new Vector2d(cut_collar_ang_cos, cut_collar_ang_sin);

								}
							}
							
							// The first opening band containing p gives the wedge half-angle for
							// this slice.
							boolean opening = false;
							double opening_angle = 0;
							if (fopening_angles.length > 0) {
								for (int f=0;f<fopening_angles.length;f++) {
									if (p>=he-(fopening_offsets_in_voxels[f]+fopening_heights_in_voxels[f]) && p<he-fopening_offsets_in_voxels[f]) {
										opening_angle = fopening_angles[f]; opening = true; 
										break;
									}
								}
							}
							
							// Circular bump profile: radius r*sqrt(1-(d/r)^2), e.g. r 3.33 at d
							// 1.67 gives 0.866*3.33 ≈ 2.89 voxels.
							boolean bump = false;
							double bump_rad_in_voxels_to_use = bump_rad_in_voxels;
							if (bump_offset_in_voxels > 0 && p >= bump_offset_in_voxels && p < bump_offset_top_in_voxels) {
								bump = true;
								
								double dist = bump_offset_center_in_voxels - p; // 0 center of radius is also center of the bump area
								if (dist < 0) dist = -dist;
								double ratio = dist / bump_rad_in_voxels;
								ratio = Math.sqrt(1 - ratio*ratio);
								bump_rad_in_voxels_to_use = ratio*bump_rad_in_voxels;
							}

							// The groove applies to every slice from height_in_voxels minus its
							// offset upward, until the top clearing takes over.
							boolean supersleeve_groove = false;
							if (supersleeve_length > 1e-7 && p>=height_in_voxels-supersleeve_offset_in_voxels ) {
								supersleeve_groove = true;
							}
							
							double cornerx = startx+p*implant.x;
							double cornery = starty+p*implant.y;
							double cornerz = startz+p*implant.z;
							
							double cut3OffsetAngle = 0;
							double cut3_cos1 = 0;
							double cut3_sin1 = 0;
							double cut3_cos2 = 0;
							double cut3_sin2 = 0;
							double cut3_cos3 = 0;
							double cut3_sin3 = 0;
							
							Vector2d cut3_n1 = null;
							Vector2d cut3_n2 = null;
							Vector2d cut3_n3 = null;

							// These -30 degree-shifted directions serve only the outside-band
							// wedge test for three-way cuts.
							if (cut_type == 3) {
								cut3OffsetAngle = -Math.toRadians(30);
								cut3_cos1 = Math.cos(collar_ang-(cut3_ang+cut3OffsetAngle));
								cut3_sin1 = Math.sin(collar_ang-(cut3_ang+cut3OffsetAngle));
								cut3_cos2 = Math.cos(collar_ang-(cut3_ang+cut3OffsetAngle+Math.toRadians(120)));
								cut3_sin2 = Math.sin(collar_ang-(cut3_ang+cut3OffsetAngle+Math.toRadians(120)));
								cut3_cos3 = Math.cos(collar_ang-(cut3_ang+cut3OffsetAngle+Math.toRadians(240)));
								cut3_sin3 = Math.sin(collar_ang-(cut3_ang+cut3OffsetAngle+Math.toRadians(240)));

								cut3_n1 = new Vector2d(cut3_cos1, cut3_sin1);
								cut3_n2 = new Vector2d(cut3_cos2, cut3_sin2);
								cut3_n3 = new Vector2d(cut3_cos3, cut3_sin3);

							}
							
							for (double yd=0;yd<collar_diam_in_voxels;yd+=draw_step) {

								for (double xd=0;xd<collar_diam_in_voxels;xd+=draw_step) {

									// Distance from the slice centre, i.e. radial distance from
									// the collar axis in voxels.
									double dist = Math.sqrt( (xd-collar_rad_outer_in_voxels)*(xd-collar_rad_outer_in_voxels)+(yd-collar_rad_outer_in_voxels)*(yd-collar_rad_outer_in_voxels) );

									double ddx = cornerx+cross1.x*xd;
									double ddy = cornery+cross1.y*xd;
									double ddz = cornerz+cross1.z*xd;

									// skip points outside the cube canvas
									int ix = (int)(ddx+0.5);
									int iy = (int)(ddy+0.5);
									int iz = (int)(ddz+0.5);

									if (iz < 0 || iz >= zsize) continue;
									if (iy < 0 || iy >= ysize) continue;
									if (ix < 0 || ix >= xsize) continue;

									// Below the collar only the sleeve hole is carved, and
									// continue skips all further shaping.
									if (clear_inner_area) {
										// keep the sleeve hole open below the collar
										if (dist <= collar_rad_inner_in_voxels) {
											if (fdrawloop == 1) removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
										}
										continue;
									}

									// Above the sleeve top the whole outer disc is carved in pass
									// 1.
									if (clear_top_area) {
										if (dist < collar_rad_outer_in_voxels) {
											if (fdrawloop == 1) removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
										}
										continue;
									}

									// openings
									if (opening && fdrawloop == 1) {
										if (dist <= collar_rad_outer_in_voxels) {
											double[] a_minus_p_dot_n = new double[1];

											double angle = getAngleForCollarPoint(xd,yd,p_a,v_n,a_minus_p_dot_n);

											if (angle < opening_angle && angle >= -opening_angle) {
												removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
											}

											if (bump) {

												if (a_minus_p_dot_n[0] < 0) angle = -angle;

												if (angle < fbump_angle && angle >= 0 && dist >= collar_rad_inner_in_voxels && dist <= (collar_rad_inner_in_voxels + bump_rad_in_voxels_to_use) ) {
													removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
												}
											}
										}
									}
									
									// The wall is the ring between the current inner radius and
									// the outer radius. Material is added only in pass 0, which
									// alone also cuts the groove.
									if (dist < collar_rad_outer_in_voxels) {
										// dist should be within the round radius of the sleeve
										if (dist > inner_rad) {

											if (round_edges > 0) {
												if (dist <= collar_rad_outer_in_voxels-round_edges) {
													if (fdrawloop == 0) addPoint(ddx,ddy,ddz,value,voxelb,addingw);
												}
											} else {
												if (fdrawloop == 0) {
													// The groove removes points within the half-angle of
													// the groove angle, and also on the opposite side of
													// the collar, inside the groove width radius; all
													// other wall points are added.
													if (supersleeve_groove) {
														double[] a_minus_p_dot_n = new double[1];
														double angle = getAngleForCollarPoint(xd,yd,p_a,v_n,a_minus_p_dot_n);

														angle -= supersleeve_angle;
														// the groove is matched on both sides of the collar
														boolean withinAngle = Math.abs(angle) < supersleeve_length_halfangle;
														// Mirror test: e.g. angle 3.0 maps to 3.0 - pi ≈
														// -0.14, which lies inside a 0.2 half-angle.
														double angle2 = angle > 0 ? (angle-Math.PI) : (angle+Math.PI); 
														withinAngle = withinAngle || Math.abs(angle2) < supersleeve_length_halfangle;
														
														if (withinAngle && dist < supersleeve_width_in_voxels)
															removePoint(ddx,ddy,ddz,voxelb,rfloor,removew); // display as hole
														else {
															addPoint(ddx,ddy,ddz,value,voxelb,addingw);
														}
													} else {
													addPoint(ddx,ddy,ddz,value,voxelb,addingw);
													}
												}
											}
										}
									}

									// CUTS - order is defined by "p" as the direction (sequential point rel. vector)
									if ( (overlapping_cuts > 1 && cut_type == 2 && dist <= collar_rad_outer_in_voxels) || dist <= inner_rad) {
									
										// With no active cut, the code at the end of this block
										// carves every point inside the inner radius in pass 1,
										// which forms the sleeve hole.
										if (cut_width_in_voxels > 0) {

											boolean withinCutArea = false;
											boolean cutside1 = false;
											boolean cutside2 = false;

											Vector2d v_p = new Vector2d(xd,yd);

											// Band test: each result is true when the point lies
											// at least the half-width from the line through the
											// centre along that direction, i.e. outside that band.
											if (cut_type == 1 || cut_type == 2 || cut_type == 3) {

												c = 0;
												boolean[] results = new boolean[cut_v_ns.length];
												for (Vector2d cut_v_n : cut_v_ns) { // this is the direction
													Vector2d a_minus_p = new Vector2d(p_a);
													a_minus_p.sub(v_p);

													double a_minus_p_dot_n = a_minus_p.dot(cut_v_n);

													// get a_minus_p projected onto v_n
													Vector2d v_t = new Vector2d(cut_v_n);
													v_t.scale(a_minus_p_dot_n);

													// Then, get a_minus_p minus that projected from the original a_minus_p - the result
													// is now the rejection or "perpendicular component" of a_minus_p
													a_minus_p.sub(v_t);

													double distance_from_line = a_minus_p.length();
													
													boolean result = distance_from_line >= cut_widths_in_voxels[c];
											
													results[c] = result;

													c++;
												}

												// Inverting "outside any band" makes the point
												// within only when it lies inside all three bands,
												// near the centre where they overlap.
												if (cut_type == 3) {
													for (boolean result : results) {
														if (result) {
															withinCutArea = true;
															break;
														}
													}
													withinCutArea = !withinCutArea; // just invert the thing
												} else { 

													if (cut_v_ns.length > 1) {

														// For two type 1 bands, the side of the centre picks
														// which band counts, swapped when the first angle is
														// larger. cutside1/cutside2 record which bands hold
														// the point for the half-plane removal below.
														if (cut_type == 1) {
															// which side is cut depends on the order of the cut angles
															boolean isleft = xd < collar_rad_outer_in_voxels;
															if (cut_angles[0] > cut_angles[1]) isleft = !isleft;
															if (isleft) {																		
																withinCutArea = !results[1];
															} else { 
																withinCutArea = !results[0];
															}
															
															if (!results[0]) cutside2 = true;
															if (!results[1]) cutside1 = true;
														}

														if (cut_type == 2) {

															// the point is within the cut if it is inside the quadrilateral
															// formed by the two crossing cut bands

															Point2d corner1 = RxMathUtils.lineLineIntersection(cut_widths_in_voxels[0],cut_v_ns[0],cut_widths_in_voxels[1],cut_v_ns[1] );
															// Corners are where the offset edges of the two
															// bands cross, as returned by lineLineIntersection
															// with signed widths; adding the outer radius moves
															// them to grid coordinates.
															Point2d corner2 = RxMathUtils.lineLineIntersection(-cut_widths_in_voxels[0],cut_v_ns[0],cut_widths_in_voxels[1],cut_v_ns[1] );
															Point2d corner3 = RxMathUtils.lineLineIntersection(-cut_widths_in_voxels[0],cut_v_ns[0],-cut_widths_in_voxels[1],cut_v_ns[1] );
															Point2d corner4 = RxMathUtils.lineLineIntersection(cut_widths_in_voxels[0],cut_v_ns[0],-cut_widths_in_voxels[1],cut_v_ns[1]);

															corner1.x += collar_rad_outer_in_voxels;
															corner1.y += collar_rad_outer_in_voxels;
															corner2.x += collar_rad_outer_in_voxels;
															corner2.y += collar_rad_outer_in_voxels;
															corner3.x += collar_rad_outer_in_voxels;
															corner3.y += collar_rad_outer_in_voxels;
															corner4.x += collar_rad_outer_in_voxels;
															corner4.y += collar_rad_outer_in_voxels;
															
															Point2d check_point = new Point2d(xd,yd);
															Point2d line_point_1 = new Point2d(corner1);
															Point2d line_point_2 = new Point2d(line_point_1.x+cut_v_ns[0].x, line_point_1.y+cut_v_ns[0].y);
															// The cross-product sign is positive when the point
															// is left of the directed edge; inside all four
															// edges means inside the crossing quadrilateral.
															boolean isLeft1 = ((line_point_2.x - line_point_1.x) * (check_point.y - line_point_1.y) - (line_point_2.y - line_point_1.y) * (check_point.x - line_point_1.x)) > 0;

															line_point_1 = new Point2d(corner1);
															line_point_2 = new Point2d(line_point_1.x+cut_v_ns[1].x, line_point_1.y+cut_v_ns[1].y);
															boolean isLeft2 = ((line_point_2.x - line_point_1.x) * (check_point.y - line_point_1.y) - (line_point_2.y - line_point_1.y) * (check_point.x - line_point_1.x)) > 0;
															
															line_point_1 = new Point2d(corner3);
															line_point_2 = new Point2d(line_point_1.x-cut_v_ns[0].x, line_point_1.y-cut_v_ns[0].y);
															boolean isLeft3 = ((line_point_2.x - line_point_1.x) * (check_point.y - line_point_1.y) - (line_point_2.y - line_point_1.y) * (check_point.x - line_point_1.x)) > 0;

															line_point_1 = new Point2d(corner3);
															line_point_2 = new Point2d(line_point_1.x-cut_v_ns[1].x, line_point_1.y-cut_v_ns[1].y);
															boolean isLeft4 = ((line_point_2.x - line_point_1.x) * (check_point.y - line_point_1.y) - (line_point_2.y - line_point_1.y) * (check_point.x - line_point_1.x)) > 0;

															if (isLeft1 && isLeft2 && isLeft3 && isLeft4) withinCutArea = true;
															else withinCutArea = false;
															
															// keep material near the corners of the cut area
															double dist1 = corner1.distance(check_point);
															double dist2 = corner2.distance(check_point);
															double dist3 = corner3.distance(check_point);
															double dist4 = corner4.distance(check_point);

															// Keep-out radius 0.4/0.15 - gap ≈ 2.67 - 0.47 = 2.2
															// voxels; points this close to any corner keep their
															// material.
															double cc = (0.4/(float)GUIDE_AND_SPLINT_VOXEL_RESOLUTION - sleeve_gap);
															if (dist1 < cc || dist2 < cc || dist3 < cc || dist4 < cc) {
																withinCutArea = false;
															}
														}
														
													} else {
														// A single band: the point is within when inside the
														// band, and cutside2 lets the half-plane test below
														// carve the non-left side outside the band.
														withinCutArea = !results[0];
														cutside2 = true;
													}														
												}
											} else {
												// distance of the point from the line through the collar center along v_n
												Vector2d a_minus_p = new Vector2d(p_a);
												a_minus_p.sub(v_p);
												double a_minus_p_dot_n = a_minus_p.dot(v_n);
												Vector2d v_t = new Vector2d(v_n);
												v_t.scale(a_minus_p_dot_n);
												a_minus_p.sub(v_t);
												double distance_from_line = a_minus_p.length();
												withinCutArea = distance_from_line < cut_width_in_voxels;
											}

											if (withinCutArea) {

												if (fdrawloop == 1) {

													// Types 4 and 8 carve only where the point is also
													// within the width of the perpendicular band, i.e.
													// the central square where both bands cross. Type 6
													// carves nothing here.
													if (cut_type == 4 || cut_type == 8) {

														Vector2d a_minus_p2 = new Vector2d(p_a);
														a_minus_p2.sub(v_p);
														double a_minus_p_dot_n2 = a_minus_p2.dot(v_n2);

														// get a_minus_p projected onto v_n2
														Vector2d v_t2 = new Vector2d(v_n2);
														v_t2.scale(a_minus_p_dot_n2);

														// Then, get a_minus_p minus that projected from the original a_minus_p - the result
														// is now the rejection or "perpendicular component" of a_minus_p
														a_minus_p2.sub(v_t2);

														double distance_from_line2 = a_minus_p2.length();
														
														if (distance_from_line2 < cut_width_in_voxels) {
															removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
														}

													} else {
														if ( (cut_type == 1 || cut_type == 3 || cut_type == 2)) {
															removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
														}
													}
												}
												// Skipping the add below keeps cut areas inside the
												// inner radius free of material in pass 0 too.
												continue;

											} 
											else {

												if (fdrawloop == 1) {

													// Outside the band, a type 1 cut carves the
													// half-plane left or right of the forward line
													// through the centre, as flagged by the band
													// results.
													if (cut_type == 1) {

														// remove on the cut side of the line through the collar center

														Point2d line_point_1 = new Point2d(p_a);
														Point2d line_point_2 = new Point2d(line_point_1.x+v_n.x, line_point_1.y+v_n.y);
														Point2d check_point = new Point2d(xd,yd);

														boolean isleft = ((line_point_2.x - line_point_1.x) * (check_point.y - line_point_1.y) - (line_point_2.y - line_point_1.y) * (check_point.x - line_point_1.x)) > 0;

														if (cutside1 && isleft) {
															removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
														}
														if (cutside2 && !isleft) {
															removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
														}

													} else if (cut_type == 3) {
														// match the direction of the point from the center against the three cut directions
														
														Vector2d check_vector = new Vector2d( (xd-collar_diam_in_voxels/2), (yd-collar_diam_in_voxels/2));
														check_vector.normalize();
														
														// |proj| above 0.9 means within about 25.8 degrees
														// of a cut direction; carving also needs proj <
														// -0.5, so only the side opposite that direction is
														// carved.
														double relProj = 0.9;
														
														double proj1 = check_vector.dot(cut3_n1);
														double proj2 = check_vector.dot(cut3_n2);
														double proj3 = check_vector.dot(cut3_n3);

														if (Math.abs(proj1) > relProj) {
															if (proj1 < -0.5) {
																removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
															}
														}
														else if (Math.abs(proj2) > relProj) {
															if (proj2 < -0.5) {
																removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
															}
														} else if (Math.abs(proj3) > relProj) {
															if (proj3 < -0.5) {
																removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
															}
														}
													}
												}

												// Points inside the inner radius that fall outside
												// every cut band receive material in pass 0.
												if (fdrawloop == 0) addPoint(ddx,ddy,ddz,value,voxelb,addingw);
											}

										} 
										else {
											// Without an active cut width, pass 1 opens the sleeve
											// hole inside the inner radius.
											if (fdrawloop == 1) removePoint(ddx,ddy,ddz,voxelb,rfloor,removew);
										}
									}

								}

								// Moves to the next row along cross2 at full sampling density.
								cornerx += cross2.x*draw_step;
								cornery += cross2.y*draw_step;
								cornerz += cross2.z*draw_step;

							}

						}

						}
						};

						myFutures[t] = m_ThreadPool.submit(exec);

					}

					// Waiting here makes each sweep finish before the next implant or pass starts.
					// An exception thrown inside the sweep ends only that sweep and is not
					// rethrown.
					for (int t=0;t<cpus;t++) {
						try {
						myFutures[t].get();
						} catch (Exception ex) {
						}
					}

				}

				// The slot advances for every non-crown implant, drawn or not, keeping it aligned
				// with the per-slot arrays.
				imp++;
			}
		}

	}

	/**
	 * Works in 2D against the line through p_a_2d with direction v_n_2d and returns a value in [0,
	 * pi]; v_n_2d is expected to be unit length, since its length scales the first atan2 argument.
	 */
	private double getAngleForCollarPoint(double xd, double yd,
			Point2d p_a_2d, Vector2d v_n_2d, double[] a_minus_p_dot_n_2d) {
		Vector2d v_p_2d = new Vector2d(xd, yd);
		Vector2d distance_point_2d = new Vector2d(p_a_2d);
		distance_point_2d.sub(v_p_2d);
		// Output parameter: the signed projection of (a - p) on the direction is handed back to
		// the caller in slot 0.
		a_minus_p_dot_n_2d[0] = distance_point_2d.dot(v_n_2d);
		Vector2d v_t_2d = new Vector2d(v_n_2d);
		v_t_2d.scale(a_minus_p_dot_n_2d[0]);
		// Removing the projected part leaves the perpendicular offset from the point to the line.
		distance_point_2d.sub(v_t_2d);
		double distance_from_line = distance_point_2d.length();

		Point2d line_point_1 = new Point2d(p_a_2d);
		Point2d line_point_2 = new Point2d(line_point_1.x + v_n_2d.x,
				line_point_1.y + v_n_2d.y);
		Point2d check_point = new Point2d(xd, yd);

		// Sign of the 2D cross product of the direction with (p - a) selects the side of the line.
		boolean isleft = ((line_point_2.x - line_point_1.x)
				* (check_point.y - line_point_1.y) - (line_point_2.y - line_point_1.y)
				* (check_point.x - line_point_1.x)) > 0;

		// Example: a=(0,0), n=(1,0), p=(3,4) gives projection -3, distance 4 and left side true,
		// so atan2(3, -4) is about 2.498.
		return Math.atan2(v_t_2d.length(), isleft ? -distance_from_line
				: distance_from_line);
	}
	/**
	 * Same as the full overload with a floor of 0.
	 */
	private void removePoint(double dx, double dy, double dz, short vol[][],
			double weight) {
		removePoint(dx, dy, dz, vol, 0, weight);
	}
	/**
	 * Lowers the interpolated value at (dx, dy, dz) toward floor by weight times its excess,
	 * splitting the drop over the eight surrounding voxels in proportion to their trilinear
	 * weights.
	 */
	private void removePoint(double dx, double dy, double dz, short vol[][],
			double floor, double weight) 
	{
		int zsm1 = zsize - 1;
		int ysm1 = ysize - 1;
		int xsm1 = xsize - 1;

		int ix = (int) dx;
		int iy = (int) dy;
		int iz = (int) dz;

		// Points outside the volume are ignored; the last index in each axis is accepted, and its
		// neighbours are clamped below.
		if ((iz < 0) || (iz >= ((int) zsize)) || (iy < 0)
				|| (iy >= ((int) ysize)) || (ix < 0) || (ix >= ((int) xsize))) {
			return;
		}

		double xd = (double) (dx - ix);
		double yd = (double) (dy - iy);
		double zd = ((double) dz) - ((double) iz);

		int m_Sizex = xsize;
		int offs1 = m_Sizex * iy + ix;
		// At the last column or row the +1 neighbour collapses onto the voxel itself.
		int offs4 = (ix < xsm1) ? (offs1 + 1) : offs1;
		int offs2 = (iy < ysm1) ? (offs1 + m_Sizex) : offs1;

		int offs3 = (iy < ysm1) ? (offs4 + m_Sizex) : offs4;

		// On the last slice the upper neighbour index is slice 0.
		int nozifm1 = (iz < zsm1) ? (iz + 1) : 0;
		double omzd = 1.0 - zd;
		double omyd = 1.0 - yd;
		double omxd = 1.0 - xd;

		// trilinear weights of the eight neighbouring voxels
		double w1 = omzd * omyd * omxd;
		double w2 = zd * omyd * omxd;
		double w3 = omzd * yd * omxd;
		double w4 = zd * yd * omxd;
		double w5 = omzd * omyd * xd;
		double w6 = zd * omyd * xd;
		double w7 = omzd * yd * xd;
		double w8 = zd * yd * xd;

		double v1 = vol[iz][offs1];
		double v2 = vol[nozifm1][offs1];
		double v3 = vol[iz][offs2];
		double v4 = vol[nozifm1][offs2];
		double v5 = vol[iz][offs4];
		double v6 = vol[nozifm1][offs4];
		double v7 = vol[iz][offs3];
		double v8 = vol[nozifm1][offs3];
		double vw1 = w1 * v1;
		double vw2 = w2 * v2;
		double vw3 = w3 * v3;
		double vw4 = w4 * v4;
		double vw5 = w5 * v5;
		double vw6 = w6 * v6;
		double vw7 = w7 * v7;
		double vw8 = w8 * v8;
		double curv = (vw1 + vw2 + vw3 + vw4 + vw5 + vw6 + vw7 + vw8);

		// Nothing changes when the interpolated value is already at or below floor.
		double subv = curv - floor;
		if (subv <= 0.0) { 
			return; 
		}
		subv *= weight;

		// Example: a point exactly on a voxel has w1 = 1 and the other weights 0, so with v1 =
		// 100, floor 0 and weight 0.5 only v1 drops, to 50.
		double nv1 = v1 - subv * w1;
		double nv2 = v2 - subv * w2;
		double nv3 = v3 - subv * w3;
		double nv4 = v4 - subv * w4;
		double nv5 = v5 - subv * w5;
		double nv6 = v6 - subv * w6;
		double nv7 = v7 - subv * w7;
		double nv8 = v8 - subv * w8;

		if (nv1 < floor) {
			nv1 = floor;
		}
		if (nv2 < floor) {
			nv2 = floor;
		}
		if (nv3 < floor) {
			nv3 = floor;
		}
		if (nv4 < floor) {
			nv4 = floor;
		}
		if (nv5 < floor) {
			nv5 = floor;
		}
		if (nv6 < floor) {
			nv6 = floor;
		}
		if (nv7 < floor) {
			nv7 = floor;
		}
		if (nv8 < floor) {
			nv8 = floor;
		}

		// Results are truncated toward zero when narrowed to short.
		vol[iz][offs1] = (short) nv1;
		vol[nozifm1][offs1] = (short) nv2;
		vol[iz][offs2] = (short) nv3;
		vol[nozifm1][offs2] = (short) nv4;
		vol[iz][offs4] = (short) nv5;
		vol[nozifm1][offs4] = (short) nv6;
		vol[iz][offs3] = (short) nv7;
		vol[nozifm1][offs3] = (short) nv8;
	}
	double errorc = 0.0;
	int recurse = 0;
	int norecurse = 0;
	/**
	 * Falloff by squared distance and the cube built from it by initLookUp; addBallHere reads the
	 * cube.
	 */
	int lookup[];
	int lookup3[][][];
	/**
	 * Same pair built by initLookUp2 with a fixed peak of 200, read by addBallHere2.
	 */
	int lookup2[];
	int lookup32[][][];
	/**
	 * Only lookup03 is used here, as addBallHere3's cached ball.
	 */
	int lookup0[];
	int lookup3_100[][][];
	int lookup3_010[][][];
	int lookup3_001[][][];
	int lookup3_110[][][];
	int lookup3_011[][][];
	int lookup3_101[][][];
	int lookup3_111[][][];
	/**
	 * Raises the interpolated value at the point toward vnew by weight times the shortfall, spread
	 * over the eight corners by trilinear weight; values already at or above vnew are left as they
	 * are.
	 */
	private void addPoint(double dx, double dy, double dz, int vnew, short vol[][],
			double weight) {
		int zsm1 = zsize - 1;
		int ysm1 = ysize - 1;
		int xsm1 = xsize - 1;

		int ix = (int) dx;
		int iy = (int) dy;
		int iz = (int) dz;

		// The last index in each axis is rejected, so every +1 neighbour exists and the clamping
		// ternaries below always take their first branch.
		if ((iz < 0) || (iz >= zsm1) || (iy < 0)
				|| (iy >= ysm1) || (ix < 0) || (ix >= xsm1)) {
			return;
		}

		double xd = (double) (dx - ix);
		double yd = (double) (dy - iy);
		double zd = ((double) dz) - ((double) iz);

		int offs1 = xsize * iy + ix;
		int offs4 = (ix < xsm1) ? (offs1 + 1) : offs1;
		int offs2 = (iy < ysm1) ? (offs1 + xsize) : offs1;

		int offs3 = (iy < ysm1) ? (offs4 + xsize) : offs4;

		int nozifm1 = (iz < zsm1) ? (iz + 1) : 0;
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

		double v1 = vol[iz][offs1];
		double v2 = vol[nozifm1][offs1];
		double v3 = vol[iz][offs2];
		double v4 = vol[nozifm1][offs2];
		double v5 = vol[iz][offs4];
		double v6 = vol[nozifm1][offs4];
		double v7 = vol[iz][offs3];
		double v8 = vol[nozifm1][offs3];
		double vw1 = w1 * v1;
		double vw2 = w2 * v2;
		double vw3 = w3 * v3;
		double vw4 = w4 * v4;
		double vw5 = w5 * v5;
		double vw6 = w6 * v6;
		double vw7 = w7 * v7;
		double vw8 = w8 * v8;
		double curvv = (vw1 + vw2 + vw3 + vw4 + vw5 + vw6 + vw7 + vw8);
		if (curvv < vnew) {
			double curv = (((double) vnew) - curvv);
			curv *= weight;

			double nv1 = v1 + curv * w1;
			double nv2 = v2 + curv * w2;
			double nv3 = v3 + curv * w3;
			double nv4 = v4 + curv * w4;
			double nv5 = v5 + curv * w5;
			double nv6 = v6 + curv * w6;
			double nv7 = v7 + curv * w7;
			double nv8 = v8 + curv * w8;

			vol[iz][offs1] = (short) nv1;
			vol[nozifm1][offs1] = (short) nv2;
			vol[iz][offs2] = (short) nv3;
			vol[nozifm1][offs2] = (short) nv4;
			vol[iz][offs4] = (short) nv5;
			vol[nozifm1][offs4] = (short) nv6;
			vol[iz][offs3] = (short) nv7;
			vol[nozifm1][offs3] = (short) nv8;
		}
	}
	/**
	 * A single backup, filled only while m_OriginalAppearance is null, so it comes from the first
	 * matching shape on the first coloring call. setOriginalColors reuses the same arrays for
	 * every shape.
	 */
	Appearance m_OriginalAppearance;
	float[] m_OriginalColors;
	Color3f m_OriginalAmbientColor;
	Color3f m_OriginalDiffuseColor;
	Color3f m_OriginalSpecularColor;
	private void drawStrut(Point3d start, Point3d end) {
	}
	/**
	 * Fills lookup with a linear falloff over squared distance and lookup3 with a cube of side 2 *
	 * rad + 1 centred at index rad.
	 */
	private void initLookUp(int rad, int grad, int g_val, int gap_val) {
		int maxd = rad * rad;

		RxLogWriter.LOG.debug("GuideCreation:addBallHere:creating 3d lookup:" + g_val + ":"+ rad + ":" + gap_val + ":" + grad);

		int gapd = grad * grad;
		double scaler = rad * rad;
		lookup = new int[maxd + 1];

		for (int i = 0; i <= maxd; i++) {
			// Example: rad = 4 and g_val = 200 give lookup[8] = (int)((1 - 8/16) * 200 + 0.5) =
			// 100, and lookup[16] = 0.
			double lscale = (1.0 - ((double) i) / scaler);
			int v = (int) ((double) lscale * g_val + 0.5);
			if (v < 0) {
				v = 0;
			}
			lookup[i] = v;
		}

		// Cube cells farther than rad from the centre are never written and keep Java's default 0.
		int size = rad + rad + 1;
		lookup3 = new int[size][size][size];
		int cent = rad;
		for (int zz = -rad; zz <= rad; zz++) 
		{
			int zdist = zz * zz;
			for (int yy = -rad; yy <= rad; yy++) 
			{
				int ydist = yy * yy;
				for (int xx = -rad; xx <= rad; xx++) 
				{
					int dist = xx * xx + ydist + zdist;
					// The gap test runs first, so every cell inside radius grad gets gap_val
					// instead of the falloff; grad 0 disables it.
					if ((gapd > 0) && (dist < gapd)) 
					{
						lookup3[cent + zz][cent + yy][cent + xx] = gap_val;
					} 
					else if (dist <= maxd)
					{
						int v = lookup[dist];
						lookup3[cent + zz][cent + yy][cent + xx] = v;
					}
				}
			}
		}
	}
	/**
	 * Adds lookup3 around voxel (kix, kiy, kiz) into voxelii and counts every touched voxel in
	 * voxelcc, skipping cells outside the volume; lookup3 must have been built with a rad of at
	 * least ball_radius.
	 */
	public void addBallHere(int kiz, int kiy, int kix, int ball_radius,
			int gap_radius, int voxelii[][], int[][] voxelcc, int offset) {
		int startz = kiz - ball_radius;
		int starty = kiy - ball_radius;
		int startx = kix - ball_radius;
		int stopz = kiz + ball_radius;
		int stopy = kiy + ball_radius;
		int stopx = kix + ball_radius;

		for (int zz = startz; zz <= stopz; zz++) {
			if ((zz < 0) || (zz >= zsize)) {
				continue;
			}
			int lookz = zz - startz;

			for (int yy = starty; yy <= stopy; yy++) {
				if ((yy < 0) || (yy >= ysize)) {
					continue;
				}

				int yyoff = yy * xsize;
				int looky = yy - starty;
				// Local row shadows the lookup field; it is the lookup3 row matching this z and y.
				int lookup[] = lookup3[lookz][looky];
				for (int xx = startx; xx <= stopx; xx++) {
					if ((xx < 0) || (xx >= xsize)) {
						continue;
					}

					int lookx = xx - startx;
					// offset shifts the column read from the row, so lookx + offset must stay
					// below the row length 2 * rad + 1.
					int v = lookup[lookx + offset];

					voxelii[zz][yyoff + xx] += (v);
					// Counted even where the kernel value is 0, including the cube corners outside
					// the sphere.
					voxelcc[zz][yyoff + xx]++;
				}
			}
		}
	}
	/**
	 * Same construction as initLookUp with the peak fixed at 200, writing lookup2 and lookup32.
	 */
	private void initLookUp2(int rad, int grad, int gap_val) {
		int rad2 = rad * rad;
		int grad2 = grad * grad;

		int g_val = 200;
		int maxd = rad * rad;

		// rad2 and grad2 are only used in this log line.
		RxLogWriter.LOG.debug("creating 3d lookup:" + gap_val + ":" + rad2 + ":" + grad2);

		int gapd = grad * grad;
		double scaler = rad * rad;
		lookup2 = new int[maxd + 1];

		for (int i = 0; i <= maxd; i++) {
			double lscale = (1.0 - ((double) i) / scaler);
			int v = (int) ((double) lscale * g_val + 0.5);
			if (v < 0) {
				v = 0;
			}
			lookup2[i] = v;
		}

		int size = rad + rad + 1;
		lookup32 = new int[size][size][size];
		int cent = rad;
		for (int zz = -rad; zz <= rad; zz++) {
			int zdist = zz * zz;
			for (int yy = -rad; yy <= rad; yy++) {
				int ydist = yy * yy;
				for (int xx = -rad; xx <= rad; xx++) {
					int dist = xx * xx + ydist + zdist;
					if ((gapd > 0) && (dist < gapd)) {
						lookup32[cent + zz][cent + yy][cent + xx] = gap_val;
					} else if (dist <= maxd) {
						int v = lookup2[dist];
						lookup32[cent + zz][cent + yy][cent + xx] = v;
					}
				}
			}
		}
	}
	/**
	 * Stamps lookup32 centred at the voxel, so rad must not exceed the radius initLookUp2 was
	 * built with.
	 */
	public void addBallHere2(int kiz, int kiy, int kix, int rad, short voxelbaf[][]) 
	{
		int startz = kiz - rad;
		int starty = kiy - rad;
		int startx = kix - rad;
		
		int stopz = kiz + rad;
		int stopy = kiy + rad;
		int stopx = kix + rad;

		for (int zz = startz; zz <= stopz; zz++) 
		{
			if ((zz < 0) || (zz >= zsize)) {
				continue;
			}
			int lookz = zz - startz;

			for (int yy = starty; yy <= stopy; yy++) 
			{
				if ((yy < 0) || (yy >= ysize)) 
				{
					continue;
				}

				int yyoff = yy * xsize;
				int look[] = lookup32[lookz][yy - starty];
				for (int xx = startx; xx <= stopx; xx++) 
				{
					if ((xx < 0) || (xx >= xsize)) 
					{
						continue;
					}

					int v = look[xx - startx];

					// keep the maximum value instead of accumulating
					int ov = voxelbaf[zz][yyoff + xx];
					if (ov < v) {
						voxelbaf[zz][yyoff + xx] = (short) v;
					}
				}
			}
		}
	}
	/**
	 * Adds a solid ball of radius (int) grad into voxelba and counts hits in voxelcc; interior
	 * cells add gap_val and cells exactly on the integer radius add a share scaled by the
	 * fractional part of grad.
	 */
	public void addBallHere3(int kiz, int kiy, int kix, double grad,
			int voxelba[][], int[][] voxelcc, int gap_val) {
		int igrad = (int) grad;
		int size = igrad * 2 + 1;
		double resi = grad - igrad;
		// Example: grad = 2.5 and gap_val = 100 give igrad 2, size 5 and resv 50.
		int resv = (int) (resi * gap_val);
		// The table is rebuilt only when its size changes; a different gap_val or fractional
		// radius with the same igrad reuses the old values.
		if (lookup03 == null || lookup03.length != size) {
			RxLogWriter.LOG.debug("GuideCreation:addBallHere3:creating 3d lookup:" + gap_val + ":" + igrad + ":" + size + ":" + resv);
			lookup03 = new int[size][size][size];
			int cent = igrad;
			for (int zz = -igrad; zz <= igrad; zz++) {
				int zdist = zz * zz;
				for (int yy = -igrad; yy <= igrad; yy++) {
					int ydist = yy * yy;
					for (int xx = -igrad; xx <= igrad; xx++) {
						int dist = xx * xx + ydist + zdist;
						// Only cells whose squared distance equals igrad squared, such as (2, 0,
						// 0) when igrad is 2, get the partial value; cells beyond stay 0.
						if (dist == igrad * igrad) {
							lookup03[cent + zz][cent + yy][cent + xx] = resv;
						} else if (dist < igrad * igrad) {
							lookup03[cent + zz][cent + yy][cent + xx] = gap_val;
						}
					}
				}
			}
		}

		int startz = kiz - igrad;
		int starty = kiy - igrad;
		int startx = kix - igrad;
		int stopz = kiz + igrad;
		int stopy = kiy + igrad;
		int stopx = kix + igrad;

		for (int zz = startz; zz <= stopz; zz++) {
			if ((zz < 0) || (zz >= zsize)) {
				continue;
			}
			int lookz = zz - startz;

			for (int yy = starty; yy <= stopy; yy++) {
				if ((yy < 0) || (yy >= ysize)) {
					continue;
				}

				int yyoff = yy * xsize;
				int look[] = lookup03[lookz][yy - starty];
				for (int xx = startx; xx <= stopx; xx++) {
					if ((xx < 0) || (xx >= xsize)) {
						continue;
					}

					// Every voxel in the clipped cube is counted, including those that get 0.
					voxelba[zz][yyoff + xx] += look[xx - startx];
					voxelcc[zz][yyoff + xx]++;
				}
			}
		}
	}

	/**
	 * Handler for drawings in the ray casting renderer. In strut mode a strut
	 * is set; otherwise the triangles of the visible dental models that
	 * project onto the painted area are selected or deselected.
	 */
	@Override
	public void drawingDone(ArrayList<Point2D.Double> points, final Point3d eyepos,final Vector3d ray, boolean right_mouse)
	{
		// If the strut mode button is set, just set the strut and return.
		if ( m_SetStrutMode.isSelected() )
		{
			// In strut mode the ray is turned into a point and no triangle selection is touched.
			drawStrut(eyepos, new Point3d(ray));
			m_RendererPanel.update();
			return;
		}
		
		Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
		enableModifyTools(false);
		m_RendererPanel.m_RayTracingPanel.revertRemoveMode();
		
		for ( ControlledOverlay3D c : cs )
		{
			if ( c instanceof ControlledOverlay3D && c.isDentalModel() && c.isVisible() )
			{
				Shape3D shape = c.getShape();
				Geometry geom = shape.getGeometry();
				if ( geom instanceof IndexedTriangleArray )
				{
					IndexedTriangleArray ta = (IndexedTriangleArray)geom;
					
					Transform3D tf = new Transform3D();
					c.getTransform(tf);

					int vc = ta.getVertexCount();
					// gen_scale of 1 keeps the transformed coordinates in plain voxel units.
					gen_scale = 1;
					
					// Only the first call fills transformed_coords; later drawings reuse the
					// cached points, so the transform is not recomputed.
					calcTransformedCoords(ta, tf, true);

					int projection_plane_w = this.m_RendererPanel.m_RayTracingPanel.getWidth();
					int projection_plane_h = this.m_RendererPanel.m_RayTracingPanel.getHeight();

					int hw = projection_plane_w / 2;
					int hh = projection_plane_h / 2;
					// Eye vectors at the centre pixel and at its right and lower neighbours; index
					// 1 of each is used as a point on the projection plane.
					Vector3d[] vecs = m_RendererPanel.m_RayTracingPanel.getEyeVector(hw, hh, true);
					Vector3d[] vecs2 = m_RendererPanel.m_RayTracingPanel.getEyeVector(hw+1, hh, true);
					Vector3d[] vecs3 = m_RendererPanel.m_RayTracingPanel.getEyeVector(hw, hh+1, true);
					// One lazily created list of vertex indices per screen pixel, row-major by
					// [y][x].
					ArrayList<Integer>[][] indices = new ArrayList[projection_plane_h][projection_plane_w];
					
					Vector3d normal = vecs[0];
					// The step between neighbouring pixels gives the plane axes, and its length
					// becomes the world size of one pixel.
					Vector3d plane_x = vecs2[1];
					plane_x.x -= vecs[1].x;
					plane_x.y -= vecs[1].y;
					plane_x.z -= vecs[1].z;
					Vector3d plane_y = vecs3[1];
					plane_y.x -= vecs[1].x;
					plane_y.y -= vecs[1].y;
					plane_y.z -= vecs[1].z;
					double zoom_scale = plane_x.length();
					RxLogWriter.LOG.debug("NORMAL:"+normal);
					RxLogWriter.LOG.debug("PLANE_X:"+plane_x);
					RxLogWriter.LOG.debug("PLANE_Y:"+plane_y);
					plane_x.normalize();
					plane_y.normalize();
					
					Vector3d proj = new Vector3d();

					float[] colors = getColors(ta);

					RxLogWriter.LOG.debug("Vertex count:"+vc+":colors:"+colors.length+":c/3:"+colors.length/3+":transformed:"+transformed_coords.length);
					int hits = 0;
					int index = 0;
					getVoxelCube();
					double zm1 = guideParams.dataZs-1;
					int xs = guideParams.dataXs;
					int ys = guideParams.dataYs;
					int zs = guideParams.dataZs;
					double m_CenterX = xs/2.0;
					double m_CenterY = ys/2.0;
					double m_CenterZ = zs/2.0;

					// The paint overlay's raw ARGB ints; a pixel counts as painted when its low
					// byte is non-zero.
					int data[] = ((DataBufferInt)m_RendererPanel.m_RayTracingPanel.m_PaintOverlay2.getRaster().getDataBuffer() ).getData();
					// Clean up the projection plane first.
					if ( !m_FillMode )
						Arrays.fill(data, 0);
					
					Vector3d wpos = new Vector3d();
					for ( Point3f p : transformed_coords )
					{
						// Get the position in world coordinates.
						wpos.x = (p.x - m_CenterX)*pixelsize;
						wpos.y = (p.y - m_CenterY)*pixelsize;
						// zm1 - p.z undoes the Z flip made in calcTransformedCoords.
						wpos.z = (zm1-p.z - m_CenterZ)*pixelsize;

						wpos.x = wpos.x + m_XOB*pixelsize;
						wpos.y = wpos.y + m_YOB*pixelsize;
						wpos.z = wpos.z - m_ZOB*pixelsize;

						proj.x = wpos.x - vecs[1].x;
						proj.y = wpos.y - vecs[1].y;
						proj.z = wpos.z - vecs[1].z;

						// These are the projection plane coordinates.
						double x = proj.dot(plane_x);
						double y = proj.dot(plane_y);
						// These are the projection plane coordinates centered and scaled
						// so that they can be used to access the intersections buffer.
						int ix = (int)(x / zoom_scale + 0.5) + (int)(hw);
						int iy = (int)(y / zoom_scale + 0.5) + (int)(hh);
						// Vertices that project outside the panel are not recorded but still
						// advance index, so indices stay aligned with colour triples.
						if ( ix >= 0 && ix < projection_plane_w && iy >= 0 && iy < projection_plane_h )
						{
							hits++;
							if ( indices[iy][ix] == null )
								indices[iy][ix] = new ArrayList<Integer>(10);
							indices[iy][ix].add(index);
						}
						index++;
					}
					RxLogWriter.LOG.debug("HITS:"+hits);
					

					// In select mode, deselect the area, if right mouse button is pressed,
					// or if the removeArea checkbox is checked.
					boolean remove = false;
					if ( removeArea.isSelected() || right_mouse )
						remove = true;

					// The baseline is the original colour divided by 3; selecting multiplies by 3
					// to restore full brightness, so the two operations stay inverse.
					if ( m_ColorBackup != null )
					{
						if ( !m_FillMode )
						{
							// Change the real colors back to the original
							// colors.
							System.arraycopy(m_ColorBackup, 0, colors, 0,
									colors.length);
							// Darken all colors.
							for (int i = 0; i < colors.length; i++)
								colors[i] /= 3;
						}
					} // Store the colorBackup, if it does not exist.
					else
					{
						m_ColorBackup = new float[colors.length];
						System.arraycopy(colors, 0, m_ColorBackup, 0,
								colors.length);
						// Darken the colors, unless we are in remove mode or
						// extraction mode.
						if ( !remove && !toothExtraction.isSelected() )
							for (int i = 0; i < colors.length; i++)
								colors[i] /= 3;
					}

					// In fill mode the previous selection is kept.
					if ( m_FillMode )
					{
						// Fill mode keeps earlier selections and only allocates on first use;
						// otherwise each drawing starts from an empty selection.
						if ( m_SelectedTriangles == null )
						{
							m_SelectedTriangles = new byte[colors.length / 3];
							if ( remove || toothExtraction.isSelected() )
								Arrays.fill(m_SelectedTriangles, (byte) 1);
						}
					} else
						m_SelectedTriangles = new byte[colors.length / 3];

					
					
					// Go through the projection plane...
					hits = 0;
					for ( int y = 0; y < projection_plane_h; y++ )
						for ( int x = 0; x < projection_plane_w; x++ )
						{
							int offset = y * projection_plane_w + x;
							int oldv = (data[offset] & 0xff);
							// ...and use the information from the buffer to
							// adjust the colours of vertices in the indices
							// array.
							if ( oldv > 0 && indices[y][x] != null )
							{
								hits++;
								ArrayList<Integer> incs = indices[y][x];
								if ( incs != null )
								{
									for ( int ind : incs )
									{
										if ( toothExtraction.isSelected() )
										{
											// Mark for extraction.
											if ( !remove )
											{
												// Extraction divides the colour by 10 once, guarded
												// by bit 2 so repeated paints over the same vertex
												// don't darken it further.
												if ( (m_SelectedTriangles[ind] & 2) == 0 )
												{
													m_SelectedTriangles[ind] |= 2;
													colors[ind * 3 + 0] /= 10;
													colors[ind * 3 + 1] /= 10;
													colors[ind * 3 + 2] /= 10;
													m_ExtractionInUse = true;
												}
											}
											// Remove painted (deselect).
											// Do this only if we are in remove mode and have had
											// this triangle (ind) selected.
											else
											{
												if ( (m_SelectedTriangles[ind] & 2) != 0 )
												{
													// Clean the bit.
													m_SelectedTriangles[ind] &= 1;
													colors[ind * 3 + 0] *= 10;
													colors[ind * 3 + 1] *= 10;
													colors[ind * 3 + 2] *= 10;
												}
											}
										} else
										{
											// Select.
											if ( !remove )
											{
												if ( (m_SelectedTriangles[ind] & 1) == 0 )
												{
													m_SelectedTriangles[ind] |= 1;
													colors[ind * 3 + 0] *= 3;
													colors[ind * 3 + 1] *= 3;
													colors[ind * 3 + 2] *= 3;
												}
											}
											// Deselect.
											else
											{
												if ( (m_SelectedTriangles[ind] & 1) != 0 )
												{
													// &= 2 clears the selection bit and keeps the
													// extraction bit; /3 returns the vertex to the
													// darkened baseline.
													m_SelectedTriangles[ind] &= 2;
													colors[ind * 3 + 0] /= 3;
													colors[ind * 3 + 1] /= 3;
													colors[ind * 3 + 2] /= 3;
												}
											}
										}
									} // for.
								} // incs.
							} // if.
						} // x.
					// In fill mode the overlay was left intact for the scan above, so it is
					// cleared only after it has been read.
					if ( m_FillMode )
						Arrays.fill(data, 0);
					RxLogWriter.LOG.debug("HITS:"+hits);
					
					// Mid-grey lighting settings, set on every drawing.
					shape.getAppearance().getMaterial().setAmbientColor(0.25f, 0.25f, 0.25f);
					shape.getAppearance().getMaterial().setDiffuseColor(0.5f, 0.5f, 0.5f);
					shape.getAppearance().getMaterial().setSpecularColor(1, 1, 1);
					
					// Set the new colours. Currently not changing
					// coords, normals and tri indices.
					if ( (ta.getVertexFormat() & GeometryArray.BY_REFERENCE) > 0 )
					{
						ta.setColorRefFloat(colors);
					} else
						ta.setColors(0, colors);

					m_RendererPanel.updateJava3D();
				}
			}
		}
	}
	/**
	 * Get the Java3D coordinates as float points, whether or not the geometry
	 * is stored by reference.
	 */
	private Point3f[] getCoordinates(GeometryArray ta)
	{
		int i = ta.getVertexCount();
		
		// Points start at the origin, so if a by-reference geometry has neither a float nor a
		// double coordinate array, all points stay at zero.
		Point3f[] coords3f = new Point3f[i];
		for ( int j=0;j<i;j++ )
		{
			coords3f[j] = new Point3f();
		}
		// By-reference data is read as a flat x,y,z array, three floats per vertex, first as
		// floats and then as doubles.
		if ( (ta.getVertexFormat() & GeometryArray.BY_REFERENCE) > 0 )
		{
			float[] ref = ta.getCoordRefFloat();
			if ( ref!=null )
			for ( int j=0;j<coords3f.length;j++ )
			{
				coords3f[j].x = ref[j*3+0];
				coords3f[j].y = ref[j*3+1];
				coords3f[j].z = ref[j*3+2];
			}
			else
			{
				double[] refd = ta.getCoordRefDouble();
				if ( refd!=null )
				for ( int j=0;j<coords3f.length;j++ )
				{
					coords3f[j].x = (float)refd[j*3+0];
					coords3f[j].y = (float)refd[j*3+1];
					coords3f[j].z = (float)refd[j*3+2];
				}
			}
		}
		else
		{
			ta.getCoordinates(0, coords3f);
		}
		return coords3f;
	}
	/**
	 * Get the Java3D normals as floats, whether or not the geometry is stored
	 * by reference.
	 */
	private float[] getNormals(GeometryArray ta)
	{
		int vc = ta.getVertexCount();

		// Three floats per vertex; the by-reference path copies values one by one and the other
		// path lets Java3D fill the array.
		float[] normals = new float[vc * 3];
		if ( ((ta.getVertexFormat() & GeometryArray.BY_REFERENCE) > 0) )
		{
			float[] ref = ta.getNormalRefFloat();
			if ( ref!=null )
			for ( int j=0;j<normals.length;j++ )
			{
				normals[j] = ref[j];
			}
			else
			{
				double[] refd = ta.getCoordRefDouble();
				if ( refd!=null )
				for ( int j=0;j<normals.length;j++ )
				{
					normals[j] = (float)refd[j];
				}
			}
		}
		else
			ta.getNormals(0, normals);

		return normals;
	}
	/**
	 * Get the Java3D colors as floats, whether or not the geometry is stored
	 * by reference.
	 */
	private float[] getColors(GeometryArray ta)
	{
		int vc = ta.getVertexCount();
		// Assumes three colour components per vertex; a by-reference geometry without a float
		// colour array yields all zeros.
		float[] colors = new float[vc * 3];
		if ( (ta.getVertexFormat() & GeometryArray.BY_REFERENCE) > 0 )
		{
			float[] ref = ta.getColorRefFloat();
			if ( ref != null )
				for ( int j = 0; j < colors.length; j++ )
				{
					colors[j] = ref[j];
				}
		} else
			ta.getColors(0, colors);
		return colors;

	}
	/**
	 * Returns false only when a selection exists with no entry carrying bit 1; on success
	 * transformed_coords holds voxel coordinates scaled by gen_scale.
	 */
	private boolean calcTransformedCoords(IndexedTriangleArray ta, Transform3D tf, boolean resetExtremes)
	{
		int i = ta.getVertexCount();

		// Does nothing once transformed_coords is set, so the cached points stay until the field
		// is cleared.
		if ( transformed_coords == null )
		{
			Point3f[] coords3f = getCoordinates(ta);

			// Remove all sides that have been removed by the remove function
			// previously.
			if ( m_SelectedTriangles != null )
			{
				int nondisabled = 0;
				for ( int di = 0; di < m_SelectedTriangles.length; di++ )
					if ( (m_SelectedTriangles[di] & 1) != 0 )
						nondisabled++;

				// Keeps only entries whose selection bit is set, in their original order, using
				// the same Point3f objects as coords3f.
				Point3f[] tp = new Point3f[nondisabled];
				RxLogWriter.LOG.debug("GuideCreation:calcTransformedCoords:retaining " + nondisabled + " triangles out of original "
						+ i / 3);
				// Returning before transformed_coords is assigned leaves the cache empty, so the
				// next call tries again.
				if ( nondisabled < 1 )
					return false;

				int count = 0;
				for ( int di = 0; di < m_SelectedTriangles.length; di++ )
				{
					if ( (m_SelectedTriangles[di] & 1) != 0 )
					{
						tp[count] = coords3f[di];
						count++;
					}
				}

				transformed_coords = tp;
				// Only the retained points are transformed below.
				i = nondisabled;

				// The extremes are reset only on this subset path; the full-model path adds to
				// whatever bounds are already stored.
				if ( resetExtremes )
				{
					minx = 1000000000;
					maxx = -1000000000;
					miny = 1000000000;
					maxy = -1000000000;
					minz = 1000000000;
					maxz = -1000000000;
				}
			} else
				transformed_coords = coords3f;

			// Convert to voxel coordinates with the Z axis flipped.
			float zm1 = getVoxelCube().getSizeZ() - 1;
			for ( int j = 0; j < i; j++ )
			{
				// World to voxel: apply the model transform, divide by pixelsize, then flip Z so
				// that 0 maps to sizeZ - 1, e.g. with 256 slices z = 0 becomes 255.
				tf.transform(transformed_coords[j]);
				transformed_coords[j].z /= pixelsize;
				transformed_coords[j].y /= pixelsize;
				transformed_coords[j].x /= pixelsize;

				transformed_coords[j].z = zm1 - transformed_coords[j].z;

				// Optional scale for ray casting.
				transformed_coords[j].z *= gen_scale;
				transformed_coords[j].y *= gen_scale;
				transformed_coords[j].x *= gen_scale;

				if ( transformed_coords[j].z < minz )
				{
					minz = transformed_coords[j].z;
				}
				if ( transformed_coords[j].z > maxz )
				{
					maxz = transformed_coords[j].z;
				}
				if ( transformed_coords[j].y < miny )
				{
					miny = transformed_coords[j].y;
				}
				if ( transformed_coords[j].y > maxy )
				{
					maxy = transformed_coords[j].y;
				}
				if ( transformed_coords[j].x < minx )
				{
					minx = transformed_coords[j].x;
				}
				if ( transformed_coords[j].x > maxx )
				{
					maxx = transformed_coords[j].x;
				}
			}
			RxLogWriter.LOG.debug("BOUNDING BOX2:X:" + minx + "-" + maxx + " Y:" + miny + "-" + maxy + " Z:" + minz + "-" + maxz);
		}
		return true;
	}
	/**
	 * Recolouring always happens, while the direction and the optional inner-surface inversion are
	 * recomputed only when get_new_vec is true.
	 */
	private void calcInsertion(boolean get_new_vec)
	{
		if ( get_new_vec )
		{
			setNewInsertionDirection();
			if ( m_useInnerSurface.isSelected() )
			{
				// Shows a wait cursor on the options dialog while the model is inverted, then
				// restores the default.
				this.m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				invertModel();
				this.m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
			}

		}
		calcInsertionDirectionTriangleColoring();
	}
	private void setNewInsertionDirection()
	{
		// Takes element 0 of the eye vectors for (-1, -1) and normalises it; the log line fetches
		// the vector again rather than using this one.
		m_InsertionDirection = m_RendererPanel.m_RayTracingPanel.getEyeVector(-1, -1, true)[0];
		m_InsertionDirection.normalize();
		RxLogWriter.LOG.debug("MIDDLE RAY:" + m_RendererPanel.m_RayTracingPanel.getEyeVector(-1, -1, true)[0]);
	}

	private void calcInsertionDirectionTriangleColoring() {
		Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();

		for (ControlledOverlay3D c : cs) {
			RxLogWriter.LOG.debug("ControlledShape3D:" +c.getClass().getName());			

			if(c instanceof ControlledOverlay3D 
					&& (c.isDentalModel())
					&& c.isVisible()) {
				Shape3D shape = c.getShape();
				Geometry geom = shape.getGeometry();

				if(geom instanceof IndexedTriangleArray) {
					IndexedTriangleArray ta = (IndexedTriangleArray) geom;
					
					int vc = ta.getVertexCount();
					float[] normals = getNormals(ta);
					float[] colors = new float[3 * vc];

					// The backup is never cleared here or in setOriginalColors, so later calls
					// keep the first snapshot.
					if(m_OriginalAppearance == null) {
						m_OriginalAppearance = shape.getAppearance();
						m_OriginalColors = new float[3 * vc];

						// 0x80: colors are stored by reference
						if((ta.getVertexFormat() & 0x80) > 0) {
							float[] o = ta.getColorRefFloat();
							// Copied rather than kept, because the by-reference array is replaced
							// with the new colors below.
							System.arraycopy(o, 0, m_OriginalColors, 0, o.length);
						} else {
							ta.getColors(0, m_OriginalColors);
						}
						
						m_OriginalAmbientColor = new Color3f();
						m_OriginalDiffuseColor = new Color3f();
						m_OriginalSpecularColor = new Color3f();
						
						shape.getAppearance().getMaterial().getAmbientColor(m_OriginalAmbientColor);
						shape.getAppearance().getMaterial().getDiffuseColor(m_OriginalDiffuseColor);
						shape.getAppearance().getMaterial().getSpecularColor(m_OriginalSpecularColor);
					}
					
					// Copied so that negating or transforming it never changes the shared
					// m_InsertionDirection.
					Vector3d direction = new Vector3d(m_InsertionDirection);
					 
					if(m_useInnerSurface.isSelected()) {
						direction.scale(-1.0d);
					}
					
					// The inverted overlay transform carries the direction into the mesh's own
					// coordinates, where the normals live. Transforming a Vector3d applies
					// rotation and scale but no translation.
					Transform3D xform = new Transform3D();
					c.getTransform(xform);
					xform.invert();
					xform.transform(direction);
					direction.x = -direction.x;
					direction.y = -direction.y;
					direction.z = -direction.z;

					Vector3d normal = new Vector3d();
					for(int i=0;i<vc;++i) {
						normal.x = normals[i * 3 + 0];
						normal.y = normals[i * 3 + 1];
						normal.z = normals[i * 3 + 2]; 
						
						// A dot product at or below 0 becomes 0, then is divided by pi/2 and
						// capped at 0.5. A dot of 0.5 gives about 0.318.
						double dir = direction.dot(normal);
						
						if(dir < 0.0d) {
							dir = 0.0d;
						}
						dir /= 0.5 * Math.PI;

						if(dir > 0.5) {
							dir = 0.5;
						}
						
						float fr = 0.0f;
						float fg = 1.0f;
						float fb = 0.0f;
						
						// 0 gives red (1,0,0), 0.25 gives yellow (1,1,0) and 0.5 gives green
						// (0,1,0). Worked example: 0.318 gives (0.318-0.25)*4 = 0.27, so red is
						// 0.73 and green is 1. Any dot of about 0.785 or more is pure green.
						if(dir > 0.25) {
							dir -= 0.25;
							dir *= 4.0;
							
							fr = (float) (1.0d - dir);
						} else {
							dir *= 4.0;
							
							fr = 1.0f;
							fg = (float) dir;
						}
						
						colors[i * 3 + 0] = fr;
						colors[i * 3 + 1] = fg;
						colors[i * 3 + 2] = fb;
			
						if(m_SelectedTriangles != null) {
							int tri = i;
							// Dim vertices that are not selected
							if((m_SelectedTriangles[tri] & 0x01) == 0) {
								// Dividing by 3 keeps the hue but darkens it, so pure green
								// becomes (0,0.33,0).
								colors[i * 3 + 0] /= 3.0f;
								colors[i * 3 + 1] /= 3.0f;
								colors[i * 3 + 2] /= 3.0f;
							}
						}
					}

					// If a material is present, its colors are set to fixed grays with a white
					// specular. If it is missing, a fresh appearance built from the overlay color
					// replaces it.
					Appearance a = shape.getAppearance();
					if(a != null) {
						Material m = a.getMaterial(); 
						if(m != null) {
							shape.getAppearance().getMaterial().setAmbientColor(0.25f, 0.25f, 0.25f);
							shape.getAppearance().getMaterial().setDiffuseColor(0.5f, 0.5f, 0.5f);
							shape.getAppearance().getMaterial().setSpecularColor(1.0f, 1.0f, 1.0f);
						} else {
							RxLogWriter.LOG.debug("GuideCreation:calcInsertionDirectionTriangleColoring:shape Material is null!" + c.getColor());
							a = RxMeshTools.createIOScanAppearance(c.getColor());
							
							shape.setAppearance(a);
						}
					} else {
						RxLogWriter.LOG.debug("GuideCreation:calcInsertionDirectionTriangleColoring:shape Appearance is null!" + c.getColor());
						a = RxMeshTools.createIOScanAppearance(c.getColor());
						shape.setAppearance(a);
					}
						
					// The write uses the same storage mode that was tested when the backup was
					// taken.
					if((ta.getVertexFormat() & 0x80) > 0) {
						ta.setColorRefFloat(colors);
					} else {
						ta.setColors(0, colors);
					}
					
					m_ColorBackup = null;
					
					RxLogWriter.LOG.debug("GEOM:"+geom.getClass().getName()+":"+vc);
				} else {
					RxLogWriter.LOG.debug("GEOM:"+geom.getClass().getName());
				}
			}
		}
	}
	/**
	 * Reverses the coloring for every visible dental model. It depends on whether
	 * calcInsertionDirectionTriangleColoring ever stored a backup.
	 */
	private void setOriginalColors() {
		Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();

		for (ControlledOverlay3D c : cs) {
			if(c instanceof ControlledOverlay3D && (c.isDentalModel()) && c.isVisible()) {
				RxLogWriter.LOG.debug("ControlledShape3D:" +c.getClass().getName());			
				Shape3D shape = c.getShape();
				Geometry geom = shape.getGeometry();
				 
				Color orig= c.getColor();
				
				// Converts 0-255 AWT channels to the 0-1 floats used by Java 3D; for example,
				// (200,100,50) becomes (0.784,0.392,0.196).
				float or = orig.getRed() / 255.0f;
				float og = orig.getGreen() / 255.0f;
				float ob = orig.getBlue() / 255.0f;

			
				if(geom instanceof IndexedTriangleArray) {
					IndexedTriangleArray ta = (IndexedTriangleArray) geom;
					int vc = ta.getVertexCount();
					
					// Restores the saved colors, the saved appearance object and that appearance's
					// material colors.
					if(m_OriginalAppearance != null) {
						if((ta.getVertexFormat() & 0x80) > 0) {
							ta.setColorRefFloat(m_OriginalColors);
						} else {
							ta.setColors(0, m_OriginalColors);
						}
						
						shape.setAppearance(m_OriginalAppearance);
						
						shape.getAppearance().getMaterial().setAmbientColor(m_OriginalAmbientColor);
						shape.getAppearance().getMaterial().setDiffuseColor(m_OriginalDiffuseColor);
						shape.getAppearance().getMaterial().setSpecularColor(m_OriginalSpecularColor);
					} else {					
						// With no backup, every vertex gets the flat overlay color.
						float[] colors = new float[3 * vc];
						
						for(int i=0;i<vc;++i) {
							colors[i * 3 + 0] = or;
							colors[i * 3 + 1] = og;
							colors[i * 3 + 2] = ob;
						}
	
						// Ambient and diffuse both use Color.darker(), which scales each channel
						// by 0.7, with a white specular. A shape without a material keeps only the
						// vertex colors.
						Color3f ambientColor = new Color3f(orig.darker().getRed()/255.0f, orig.darker().getGreen()/255.0f, orig.darker().getBlue()/255.0f);
						Color3f diffuseColor = new Color3f(orig.darker().getRed()/255.0f, orig.darker().getGreen()/255.0f, orig.darker().getBlue()/255.0f);
						Color3f specularColor = new Color3f(1.0f,1.0f,1.0f);
						
						Appearance a = shape.getAppearance();
						if(a != null) {
							Material m = a.getMaterial(); 
							if(m != null) {
								shape.getAppearance().getMaterial().setAmbientColor(ambientColor);
								shape.getAppearance().getMaterial().setDiffuseColor(diffuseColor);
								shape.getAppearance().getMaterial().setSpecularColor(specularColor);
							}
						} 
						
						if((ta.getVertexFormat() & 0x80) > 0) {
							ta.setColorRefFloat(colors);
						} else {
							ta.setColors(0, colors);
						}
					}
				} else {
					RxLogWriter.LOG.debug("GEOM:"+geom.getClass().getName());
				}
			}
		}
	}
}
