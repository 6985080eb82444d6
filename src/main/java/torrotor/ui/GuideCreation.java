/*
 * Holds the state for building a guide or splint from a CBCT volume and surface models: tuning
 * values, per-implant collar sizes, Swing controls, slice images, renderer backups and
 * bounding-box limits. The inner GuideVoxelCube builds, on first use, an empty voxel buffer at a
 * fixed 0.15 mm resolution. The buffer spans the models' bounding box (and in guide mode the
 * implants too) plus a 5 mm margin, and the cube writes its origin, sizes and offsets into
 * guideParams and the shared fields. In guide mode it also backs up the CBCT data and points image
 * 0 and the ray tracer at the new buffer.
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

/**
 * Acts as a draw listener, a model-change listener and a JavaFX key handler at once, so all three
 * kinds of callback reach the same fields below.
 */
public class GuideCreation implements IDrawListener, ModelChangeListener, EventHandler<KeyEvent> {

    /**
     * Final, so the reference never changes, but GuideVoxelCube rewrites its offsets, box origin
     * and sizes on every build.
     */
    final GuideParams guideParams = new GuideParams();
    RawImage m_OldRaw;

    /**
     * Voxel offsets that move the padded box's minimum corner to index 0; they are set to the
     * negated data minima when the buffer is built.
     */
    float m_XOB = 0;
    float m_YOB = 0;
    float m_ZOB = 0;

    IRxApplication m_App;
    RendererPanelRT m_RendererPanel;
    AbstractUI m_UI;
    ImageController m_ImageController;
    private ActionController m_ActionController;

    OptionsDialog m_OptionsDialog;
    JPanel m_Layout;
    Vector3d m_InsertionDirection;
    /**
     * Target voxel size in millimetres for guide and splint buffers; every rescale divides by it,
     * so 0.3 mm source voxels become a factor of 2.
     */
    float GUIDE_AND_SPLINT_VOXEL_RESOLUTION = 0.15f;

    float guide_thickness = 2.0f;
    float guide_gap = 0.13f;
    float guide_sleeve_gap = 0.07f;
    float strut_diameter = 2.0f;
    float removal_depth = 300.0f;
    float full_width = 16.0f;
    float gap_width = 2.0f;
    float holder_wall_thickness = 2.0f;

    /**
     * Upper bound on implant slots; each collar_* array below has one entry per slot, so indices
     * run 0 to 31.
     */
    final int max_implants = 32;
    float[] collar_diam_inner = new float[max_implants];
    float[] collar_diam_outer = new float[max_implants];

    float[] collar_wall_thickness = new float[max_implants];
    float[] flange_height = new float[max_implants];
    float[] flange_diam = new float[max_implants];
    float[] collar_height = new float[max_implants];
    float[] collar_height_extra = new float[max_implants];
    float[] collar_offset = new float[max_implants];
    
    HashMap<Integer, Double> last_known_offsets = new HashMap<>();
    /**
     * Keyed by Integer, unlike the slot-indexed arrays, so these values stay tied to a key rather
     * than to a position.
     */
    HashMap<Integer, SleeveParams> stored_sleeve_params = new HashMap<>();
    HashMap<Integer, Integer> index_to_key = new HashMap<>();
    
    float[] collar_offset_extra = new float[max_implants];
    float[] collar_angle = new float[max_implants];
    float[] collar_width = new float[max_implants];
    Integer[] collar_implant_key = new Integer[max_implants];

    /**
     * Kept apart from m_BackupCleanData; each array holds its own copy of voxel slices.
     */
    short[][] m_DataBackup;

    LinkedList<String> implant_list = new LinkedList<String>();

    IncrementPanel diameterIncPanel;
    IncrementPanel heightIncPanel;
    IncrementPanel offsetIncPanel;
    
    JToggleButton lockValues;
    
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
    
    int m_BackupTransparencyMix;
    boolean m_centricWasOn = false;
    int m_preSelectedImplantId = 0;
    
    JProgressBar m_Progress;
    ProgressMonitor m_ProgressMonitor;

    JRadioButton maxilla;
    JRadioButton mandible;
    JRadioButton normal_quality;
    JRadioButton high_quality;
    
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
    RxDialog text_dialog;
    
    JButton previewButton;
    JButton createButton;

    BufferedImage xz_slice;
    BufferedImage yz_slice;
    BufferedImage xy_slice;
    GeneralPath[] xz_paths;
    GeneralPath[] yz_paths;
    GeneralPath[] xy_paths;
    BufferedImage xz_slice_extraction;
    BufferedImage yz_slice_extraction;
    BufferedImage xy_slice_extraction;
    GeneralPath[] xz_paths_extraction;
    GeneralPath[] yz_paths_extraction;
    GeneralPath[] xy_paths_extraction;

    boolean m_ExtractionInUse = false;

    /**
     * Set by GuideVoxelCube to the buffer's voxel size in millimetres, 0.15 after a build;
     * m_origPixelsize keeps the source CBCT size.
     */
    float pixelsize;
    float m_origPixelsize = 1.0f;
    int xsize;
    int ysize;
    int zsize;
    double gen_scale = 1.0;
    /**
     * The prev_* fields start at -1, a value no real scale or size takes.
     */
    double prev_gen_scale = -1.0;
    int prev_rad = -1;
    int prev_grad = -1;
    int prev_xsize = -1;
    int prev_ysize = -1;
    int prev_zsize = -1;

    ExecutorService m_ThreadPool;

    double pstep;
    /**
     * Volatile, so a value written on one thread becomes visible to other threads without locking.
     */
    volatile double prog;

    Point3f[] transformed_coords;

    float[] m_ColorBackup;
    byte[] m_SelectedTriangles;
    boolean m_FillMode;
    boolean m_FinalFlag = false;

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
    boolean implant_selection_just_created = true;
    Color old_rend_color;
    boolean index_selection = false;
    boolean printer_index_selection = false;
    
    boolean allow_controlling_restore_value = true;
    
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

    boolean m_SplintMode = false;

    boolean[] m_isInvertCandidate = null;
    boolean[] m_triangleVisible = null;
    boolean m_origSaved = false;
    boolean m_modelStatsCalculated = false;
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
}
