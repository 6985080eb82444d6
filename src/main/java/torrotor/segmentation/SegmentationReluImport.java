/*
 * Imports automatically generated segmentation results from a folder into the 3D module. STL
 * meshes become surface overlays. JSON files supply intra-oral scan fitting matrices, tooth
 * bounding boxes, nerve point paths and panoramic curves, and a gzipped DICOM segmentation map
 * feeds the surgery container's jaw segment tree. A static registry maps each structure key to its
 * expected file name and display settings; callers pick keys with addSegmentableObject and
 * addJsonObject, then call importFiles (STLs, then JSONs, then one push of all queued overlays to
 * the view) and/or importDicoms. Instance sets remember which keys were imported so repeated calls
 * skip them until reset, and in combined-teeth mode tooth meshes are held back until saveTeeth
 * picks one mesh per tooth.
 */
package torrotor.segmentation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import eu.relu.model.OutputFileGenericStructures.StructuresEnum;
import eu.relu.model.OutputFileVoxelMap;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.surgery.SurgeryContainer;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.res.DicomRes;
import valroro.service.DcmImage;

import sellemex.res.ResLibImg;
import sellemex.tools.RxVersionConverter;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.SurfOverlayAttr;
import sellemex.melmetra.SurfaceOverlay;

/**
 * Instances hold per-case import state (selection, imported keys, queued overlays), while the
 * file-name registry and the import lock are static and shared by every instance.
 */
public class SegmentationReluImport {
    /**
     * Name given to the DICOM unpacked from the gzipped segmentation map, and the file name
     * registered for SURGERY_DICOM.SEGMAP.
     */
    private static final String SEGMENTED_FULL_DATA_DICOM_NAME = "segmap.dcm";
    /**
     * importDicoms looks for exactly this file name among the top-level entries and the first
     * level of subfolders.
     */
    private static final String SEGMENT_FULL_DATA_ZIP_NAME = "segmap.dcm.gz";
    private static final String SEGMENT_JSON_NAME = "segmap_config.json";
    /**
     * EnumSet.range takes every constant declared from TOOTH11 through TOOTH48, so membership
     * depends on the declaration order of StructuresEnum; handleImportedTeeth and saveTeeth use
     * these two ranges to tell regular from fused tooth meshes.
     */
    private static final EnumSet<StructuresEnum> RANGE_REGULAR_TEETH = 
            EnumSet.range(StructuresEnum.TOOTH11, StructuresEnum.TOOTH48);
    private static final EnumSet<StructuresEnum> RANGE_FUSED_TEETH = 
            EnumSet.range(StructuresEnum.FUSED_TOOTH11, StructuresEnum.FUSED_TOOTH48);
    Img3DModule m_module;
    private ActionController actionController_;
    private ImageController imageController_;

    private BitSet bitmapMaxilla_;
    private BitSet bitmapMandible_;
    private int xs_ = -1;
    private int ys_ = -1;
    private int zs_ = -1;
    private Point3i corner_ = null;
    /**
     * Keys are StructuresEnum, ReluJsonStructures or SURGERY_DICOM values, hence the Object key
     * type; the map is filled once in the static block and only read afterwards, so every lookup
     * with an unregistered key returns null.
     */
    private static Map<Object, SegmentationDataContainer> m_reluObjects = new HashMap<>();

    /**
     * Overlays waiting to be added to the view; addImportedOverlaysToView empties it after adding
     * them, so each overlay is pushed only once.
     */
    private ArrayList<CSurfaceOverlay> importedOverlays_ = new ArrayList<>();
    /**
     * Only STL files whose registry key is in this set are imported by importAllSTLFiles; being a
     * set, adding the same key twice has no effect.
     */
    private Set<StructuresEnum> m_selectedSegmentedObjects = new HashSet<>();
    /**
     * Both tooth maps are keyed by buildKey, so tooth11.stl and fused_tooth11.stl land under the
     * same key "tooth11.stl"; saveTeeth relies on that to pair the two variants of one tooth.
     */
    private HashMap<String, CSurfaceOverlay> m_SegmentedFusedTeeth = new HashMap<>();
    private HashMap<String, CSurfaceOverlay> m_SegmentedRegularTeeth = new HashMap<>();

    /**
     * JSON kinds chosen for import; importAllJSONFiles ignores a recognised file unless its kind
     * is in here.
     */
    private Set<ReluJsonStructures> m_selectedJsonObjects = new HashSet<>();
    /**
     * Keys already imported in this case, including UPPER_IOS, LOWER_IOS and SURGERY_DICOM.SEGMAP;
     * every import path checks this set first so a second importFiles or importDicoms call skips
     * them, and only reset empties it.
     */
    private Set<Object> m_alreadyImportedObjects = new HashSet<>();

    /**
     * Path of the upper intra-oral scan mesh; while it is null the upper fitting matrix file is
     * ignored even if selected.
     */
    private String m_upperIosPath;
    private String m_lowerIosPath;

    /**
     * When true, importOverlay routes tooth meshes into the two tooth maps instead of the view
     * queue, and they only reach the view through saveTeeth.
     */
    private boolean m_CombineTeeth = false;

    /**
     * Fetched lazily from the action controller the first time a segmentation map is turned into a
     * surgery case.
     */
    private SurgeryContainer m_SurgeryContainer;

    /**
     * A separate private enum gives the DICOM entry its own registry and imported-set key that
     * cannot collide with any StructuresEnum or ReluJsonStructures value.
     */
    private enum SURGERY_DICOM {
        SEGMAP
    }

    static {
        // dicom
        m_reluObjects.put(SURGERY_DICOM.SEGMAP, new SegmentationDataContainer(SEGMENTED_FULL_DATA_DICOM_NAME));

        // STLs
        m_reluObjects.put(StructuresEnum.MAXILLARY, new SegmentationDataContainer("maxillary.stl",
                new Color(191, 201, 202), 19, 1,
                ResImg3D.L_3DDX_GUIDE_ARCH_MAXILLA, 2));
        m_reluObjects.put(StructuresEnum.MANDIBLE, new SegmentationDataContainer("mandible.stl",
                new Color(0, 168, 243), 19, 2,
                ResImg3D.L_3DDX_GUIDE_ARCH_MANDIBLE, 1));
        m_reluObjects.put(StructuresEnum.SKULL,
                new SegmentationDataContainer("skull.stl", new Color(191, 201, 202), 19,
                        1, DicomRes.T_BODYPART_SKULL, 3));
        m_reluObjects.put(StructuresEnum.AIRWAY, new SegmentationDataContainer("airway.stl",
                new Color(250, 250, 65), 19, 2, ResImg3D.L_AIRWAY, 4));
        m_reluObjects.put(StructuresEnum.LEFT_MAXILLARY_SINUS,
                new SegmentationDataContainer("left_maxillary_sinus.stl", new Color(252, 80, 252),
                        19, 1, ResImg3D.L_LEFT_SINUS, 5));
        m_reluObjects.put(StructuresEnum.RIGHT_MAXILLARY_SINUS,
                new SegmentationDataContainer("right_maxillary_sinus.stl", new Color(252, 80, 252),
                        19, 1, ResImg3D.L_RIGHT_SINUS, 6));
        m_reluObjects.put(StructuresEnum.SOFT_TISSUE,
                new SegmentationDataContainer("soft_tissue.stl", new Color(250, 180, 180), 19,
                        1, ResImg3D.L_SOFT_TISSUE, 7));
        m_reluObjects.put(StructuresEnum.LEFT_NERVE,
                new SegmentationDataContainer("left_nerve.stl", new Color(255, 0, 255), 19,
                        2, ResImg3D.L_LEFT_NERVE, 8));
        m_reluObjects.put(StructuresEnum.RIGHT_NERVE,
                new SegmentationDataContainer("right_nerve.stl", new Color(255, 0, 255), 19,
                        2, ResImg3D.L_RIGHT_NERVE, 9));
        m_reluObjects.put(StructuresEnum.ALL_DECIDUOUS_TEETH,
                new SegmentationDataContainer("all_deciduous_teeth.stl", new Color(255, 255, 255),
                        19, 1, ResImg3D.L_OTHER_TEETH, 13));

        // Each tooth entry takes an extra argument equal to the tooth number in its file name; the
        // argument after 20 is 1 for quadrants 1 and 2 and 2 for quadrants 3 and 4, matching the 1
        // of MAXILLARY and the 2 of MANDIBLE, and colours repeat by position so 12, 22, 32 and 42
        // share one colour while 11 and 31 differ from 21 and 41.
        m_reluObjects.put(StructuresEnum.TOOTH11, new SegmentationDataContainer("tooth11.stl",
                new Color(220, 46, 144), 20, 1, 11, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH12, new SegmentationDataContainer("tooth12.stl",
                new Color(245, 122, 175), 20, 1, 12, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH13, new SegmentationDataContainer("tooth13.stl",
                new Color(255, 127, 29), 20, 1, 13, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH14, new SegmentationDataContainer("tooth14.stl",
                new Color(255, 189, 113), 20, 1, 14, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH15, new SegmentationDataContainer("tooth15.stl",
                new Color(236, 174, 30), 20, 1, 15, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH16, new SegmentationDataContainer("tooth16.stl",
                new Color(255, 221, 0), 20, 1, 16, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH17, new SegmentationDataContainer("tooth17.stl",
                new Color(192, 220, 0), 20, 1, 17, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH18, new SegmentationDataContainer("tooth18.stl",
                new Color(140, 162, 0), 20, 1, 18, ResImg3D.L_TOOTH, 10));

        m_reluObjects.put(StructuresEnum.TOOTH21, new SegmentationDataContainer("tooth21.stl",
                new Color(182, 0, 103), 20, 1, 21, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH22, new SegmentationDataContainer("tooth22.stl",
                new Color(245, 122, 175), 20, 1, 22, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH23, new SegmentationDataContainer("tooth23.stl",
                new Color(255, 127, 29), 20, 1, 23, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH24, new SegmentationDataContainer("tooth24.stl",
                new Color(255, 189, 113), 20, 1, 24, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH25, new SegmentationDataContainer("tooth25.stl",
                new Color(236, 174, 30), 20, 1, 25, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH26, new SegmentationDataContainer("tooth26.stl",
                new Color(255, 221, 0), 20, 1, 26, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH27, new SegmentationDataContainer("tooth27.stl",
                new Color(192, 220, 0), 20, 1, 27, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH28, new SegmentationDataContainer("tooth28.stl",
                new Color(140, 162, 0), 20, 1, 28, ResImg3D.L_TOOTH, 10));

        m_reluObjects.put(StructuresEnum.TOOTH31, new SegmentationDataContainer("tooth31.stl",
                new Color(220, 46, 144), 20, 2, 31, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH32, new SegmentationDataContainer("tooth32.stl",
                new Color(245, 122, 175), 20, 2, 32, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH33, new SegmentationDataContainer("tooth33.stl",
                new Color(255, 127, 29), 20, 2, 33, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH34, new SegmentationDataContainer("tooth34.stl",
                new Color(255, 189, 113), 20, 2, 34, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH35, new SegmentationDataContainer("tooth35.stl",
                new Color(236, 174, 30), 20, 2, 35, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH36, new SegmentationDataContainer("tooth36.stl",
                new Color(255, 221, 0), 20, 2, 36, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH37, new SegmentationDataContainer("tooth37.stl",
                new Color(192, 220, 0), 20, 2, 37, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH38, new SegmentationDataContainer("tooth38.stl",
                new Color(140, 162, 0), 20, 2, 38, ResImg3D.L_TOOTH, 10));

        m_reluObjects.put(StructuresEnum.TOOTH41, new SegmentationDataContainer("tooth41.stl",
                new Color(182, 0, 103), 20, 2, 41, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH42, new SegmentationDataContainer("tooth42.stl",
                new Color(245, 122, 175), 20, 2, 42, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH43, new SegmentationDataContainer("tooth43.stl",
                new Color(255, 127, 29), 20, 2, 43, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH44, new SegmentationDataContainer("tooth44.stl",
                new Color(255, 189, 113), 20, 2, 44, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH45, new SegmentationDataContainer("tooth45.stl",
                new Color(236, 174, 30), 20, 2, 45, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH46, new SegmentationDataContainer("tooth46.stl",
                new Color(255, 221, 0), 20, 2, 46, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH47, new SegmentationDataContainer("tooth47.stl",
                new Color(192, 220, 0), 20, 2, 47, ResImg3D.L_TOOTH, 10));
        m_reluObjects.put(StructuresEnum.TOOTH48, new SegmentationDataContainer("tooth48.stl",
                new Color(140, 162, 0), 20, 2, 48, ResImg3D.L_TOOTH, 10));
        
        // Fused entries repeat the colours, jaw values and tooth numbers of the regular teeth and
        // differ only in file name, comment resource and last argument (11 instead of 10).
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH11, new SegmentationDataContainer("fused_tooth11.stl",
                new Color(220, 46, 144), 20, 1, 11, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH12, new SegmentationDataContainer("fused_tooth12.stl",
                new Color(245, 122, 175), 20, 1, 12, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH13, new SegmentationDataContainer("fused_tooth13.stl",
                new Color(255, 127, 29), 20, 1, 13, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH14, new SegmentationDataContainer("fused_tooth14.stl",
                new Color(255, 189, 113), 20, 1, 14, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH15, new SegmentationDataContainer("fused_tooth15.stl",
                new Color(236, 174, 30), 20, 1, 15, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH16, new SegmentationDataContainer("fused_tooth16.stl",
                new Color(255, 221, 0), 20, 1, 16, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH17, new SegmentationDataContainer("fused_tooth17.stl",
                new Color(192, 220, 0), 20, 1, 17, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH18, new SegmentationDataContainer("fused_tooth18.stl",
                new Color(140, 162, 0), 20, 1, 18, ResImg3D.L_FUSED_TOOTH, 11));

        m_reluObjects.put(StructuresEnum.FUSED_TOOTH21, new SegmentationDataContainer("fused_tooth21.stl",
                new Color(182, 0, 103), 20, 1, 21, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH22, new SegmentationDataContainer("fused_tooth22.stl",
                new Color(245, 122, 175), 20, 1, 22, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH23, new SegmentationDataContainer("fused_tooth23.stl",
                new Color(255, 127, 29), 20, 1, 23, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH24, new SegmentationDataContainer("fused_tooth24.stl",
                new Color(255, 189, 113), 20, 1, 24, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH25, new SegmentationDataContainer("fused_tooth25.stl",
                new Color(236, 174, 30), 20, 1, 25, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH26, new SegmentationDataContainer("fused_tooth26.stl",
                new Color(255, 221, 0), 20, 1, 26, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH27, new SegmentationDataContainer("fused_tooth27.stl",
                new Color(192, 220, 0), 20, 1, 27, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH28, new SegmentationDataContainer("fused_tooth28.stl",
                new Color(140, 162, 0), 20, 1, 28, ResImg3D.L_FUSED_TOOTH, 11));

        m_reluObjects.put(StructuresEnum.FUSED_TOOTH31, new SegmentationDataContainer("fused_tooth31.stl",
                new Color(220, 46, 144), 20, 2, 31, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH32, new SegmentationDataContainer("fused_tooth32.stl",
                new Color(245, 122, 175), 20, 2, 32, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH33, new SegmentationDataContainer("fused_tooth33.stl",
                new Color(255, 127, 29), 20, 2, 33, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH34, new SegmentationDataContainer("fused_tooth34.stl",
                new Color(255, 189, 113), 20, 2, 34, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH35, new SegmentationDataContainer("fused_tooth35.stl",
                new Color(236, 174, 30), 20, 2, 35, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH36, new SegmentationDataContainer("fused_tooth36.stl",
                new Color(255, 221, 0), 20, 2, 36, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH37, new SegmentationDataContainer("fused_tooth37.stl",
                new Color(192, 220, 0), 20, 2, 37, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH38, new SegmentationDataContainer("fused_tooth38.stl",
                new Color(140, 162, 0), 20, 2, 38, ResImg3D.L_FUSED_TOOTH, 11));

        m_reluObjects.put(StructuresEnum.FUSED_TOOTH41, new SegmentationDataContainer("fused_tooth41.stl",
                new Color(182, 0, 103), 20, 2, 41, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH42, new SegmentationDataContainer("fused_tooth42.stl",
                new Color(245, 122, 175), 20, 2, 42, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH43, new SegmentationDataContainer("fused_tooth43.stl",
                new Color(255, 127, 29), 20, 2, 43, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH44, new SegmentationDataContainer("fused_tooth44.stl",
                new Color(255, 189, 113), 20, 2, 44, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH45, new SegmentationDataContainer("fused_tooth45.stl",
                new Color(236, 174, 30), 20, 2, 45, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH46, new SegmentationDataContainer("fused_tooth46.stl",
                new Color(255, 221, 0), 20, 2, 46, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH47, new SegmentationDataContainer("fused_tooth47.stl",
                new Color(192, 220, 0), 20, 2, 47, ResImg3D.L_FUSED_TOOTH, 11));
        m_reluObjects.put(StructuresEnum.FUSED_TOOTH48, new SegmentationDataContainer("fused_tooth48.stl",
                new Color(140, 162, 0), 20, 2, 48, ResImg3D.L_FUSED_TOOTH, 11));
        
        // Crown entries carry only a file name, so importAllSTLFiles can match them by name when
        // selected; getToothFileNames leaves them out because their names do not start with
        // "tooth".
        m_reluObjects.put(StructuresEnum.CROWN11, new SegmentationDataContainer("crown11.stl"));
        m_reluObjects.put(StructuresEnum.CROWN12, new SegmentationDataContainer("crown12.stl"));
        m_reluObjects.put(StructuresEnum.CROWN13, new SegmentationDataContainer("crown13.stl"));
        m_reluObjects.put(StructuresEnum.CROWN14, new SegmentationDataContainer("crown14.stl"));
        m_reluObjects.put(StructuresEnum.CROWN15, new SegmentationDataContainer("crown15.stl"));
        m_reluObjects.put(StructuresEnum.CROWN16, new SegmentationDataContainer("crown16.stl"));
        m_reluObjects.put(StructuresEnum.CROWN17, new SegmentationDataContainer("crown17.stl"));
        m_reluObjects.put(StructuresEnum.CROWN18, new SegmentationDataContainer("crown18.stl"));
        m_reluObjects.put(StructuresEnum.CROWN21, new SegmentationDataContainer("crown21.stl"));
        m_reluObjects.put(StructuresEnum.CROWN22, new SegmentationDataContainer("crown22.stl"));
        m_reluObjects.put(StructuresEnum.CROWN23, new SegmentationDataContainer("crown23.stl"));
        m_reluObjects.put(StructuresEnum.CROWN24, new SegmentationDataContainer("crown24.stl"));
        m_reluObjects.put(StructuresEnum.CROWN25, new SegmentationDataContainer("crown25.stl"));
        m_reluObjects.put(StructuresEnum.CROWN26, new SegmentationDataContainer("crown26.stl"));
        m_reluObjects.put(StructuresEnum.CROWN27, new SegmentationDataContainer("crown27.stl"));
        m_reluObjects.put(StructuresEnum.CROWN28, new SegmentationDataContainer("crown28.stl"));
        m_reluObjects.put(StructuresEnum.CROWN31, new SegmentationDataContainer("crown31.stl"));
        m_reluObjects.put(StructuresEnum.CROWN32, new SegmentationDataContainer("crown32.stl"));
        m_reluObjects.put(StructuresEnum.CROWN33, new SegmentationDataContainer("crown33.stl"));
        m_reluObjects.put(StructuresEnum.CROWN34, new SegmentationDataContainer("crown34.stl"));
        m_reluObjects.put(StructuresEnum.CROWN35, new SegmentationDataContainer("crown35.stl"));
        m_reluObjects.put(StructuresEnum.CROWN36, new SegmentationDataContainer("crown36.stl"));
        m_reluObjects.put(StructuresEnum.CROWN37, new SegmentationDataContainer("crown37.stl"));
        m_reluObjects.put(StructuresEnum.CROWN38, new SegmentationDataContainer("crown38.stl"));
        m_reluObjects.put(StructuresEnum.CROWN41, new SegmentationDataContainer("crown41.stl"));
        m_reluObjects.put(StructuresEnum.CROWN42, new SegmentationDataContainer("crown42.stl"));
        m_reluObjects.put(StructuresEnum.CROWN43, new SegmentationDataContainer("crown43.stl"));
        m_reluObjects.put(StructuresEnum.CROWN44, new SegmentationDataContainer("crown44.stl"));
        m_reluObjects.put(StructuresEnum.CROWN45, new SegmentationDataContainer("crown45.stl"));
        m_reluObjects.put(StructuresEnum.CROWN46, new SegmentationDataContainer("crown46.stl"));
        m_reluObjects.put(StructuresEnum.CROWN47, new SegmentationDataContainer("crown47.stl"));
        m_reluObjects.put(StructuresEnum.CROWN48, new SegmentationDataContainer("crown48.stl"));

        // JSONs
        m_reluObjects.put(ReluJsonStructures.UPPER_FITTING_MATRIX,
                new SegmentationDataContainer("registration_matrix_upper.json"));
        // importAllJSONFiles compares directory entries against these names; UPPER_IOS, LOWER_IOS
        // and PANORAMIC_ARC have no entry here, so the scan meshes come from the paths set through
        // setUpperIOSPath and setLowerIOSPath, and the panoramic arch file name is compared
        // directly.
        m_reluObjects.put(ReluJsonStructures.LOWER_FITTING_MATRIX,
                new SegmentationDataContainer("registration_matrix_lower.json"));
        m_reluObjects.put(ReluJsonStructures.TEETH_LOCALISATION,
                new SegmentationDataContainer("localised_teeth.json"));
        m_reluObjects.put(ReluJsonStructures.LEFT_NERVE_POINT_PATH,
                new SegmentationDataContainer("point_path_left_nerve.json"));
        m_reluObjects.put(ReluJsonStructures.RIGHT_NERVE_POINT_PATH,
                new SegmentationDataContainer("point_path_right_nerve.json"));
    }
    /**
     * These strings are both the member names looked up in the tooth localisation JSON and the
     * order in which bounding boxes are built: quadrant 1 first, quadrant 4 last.
     */
    private static String[] m_toothNumberStrings = { "11", "12", "13", "14", "15", "16", "17", "18",
                                                     "21", "22", "23", "24", "25", "26", "27", "28",
                                                     "31", "32", "33", "34", "35", "36", "37", "38",
                                                     "41", "42", "43", "44", "45", "46", "47", "48" };
    /**
     * Static, so importFiles calls on different instances never run at the same time; importDicoms
     * and saveTeeth do not take this lock.
     */
    private static Object m_importLock = new Object();

    
    /**
     * The action and image controllers are cached here, so the module must already provide them
     * when this object is created.
     */
    public SegmentationReluImport(Img3DModule module) {
        m_module = module;
        actionController_ = module.getActionController();
        imageController_ = module.getImageController();        
    }
    
    /**
     * Clears the per-case state so the next import treats every key as new again; the intra-oral
     * scan paths, the combined-teeth flag and the cached surgery container are kept.
     */
    public void reset() {
        xs_ = -1;
        ys_ = -1;
        zs_ = -1;
        corner_ = null;
        importedOverlays_.clear();
        m_selectedSegmentedObjects.clear();
        m_selectedJsonObjects.clear();
        m_alreadyImportedObjects.clear();
        m_SegmentedFusedTeeth.clear();
        m_SegmentedRegularTeeth.clear();
    }
    
    /**
     * Adding is all there is: nothing imports until importFiles runs, and only reset removes a
     * selection.
     */
    public void addSegmentableObject(StructuresEnum object) {
        m_selectedSegmentedObjects.add(object);
    }
    
    public void addJsonObject(ReluJsonStructures object) {
        m_selectedJsonObjects.add(object);
    }
    
    public void addVoxelObject(OutputFileVoxelMap.StructureEnum object) {
    }
    
    /**
     * Scans every StructuresEnum constant for a registered entry whose file name equals this
     * file's name and that is not yet imported; since registered names are distinct, at most one
     * key matches. The caller has already checked the selection. A failed load returns null and
     * leaves the key unmarked, so a later importFiles call tries that file again.
     */
    private void importSTL(final File f) {
        // find corresponding structure
        String filePath = f.getAbsolutePath();
        String fileName = f.getName();
        
        for (StructuresEnum key : StructuresEnum.values()) {
            if (m_reluObjects.containsKey(key) &&
                m_reluObjects.get(key).getFileName().equals(fileName) &&
                !m_alreadyImportedObjects.contains(key)) {
                
                // load STL
                CSurfaceOverlay cso = loadSTL(filePath, key);
                if (cso != null) {
                    importOverlay(cso, key);
                }
            }
        }
    }
    
    /**
     * The key is marked imported before routing, so in combined mode a tooth counts as imported
     * even though it only reaches the view when saveTeeth runs.
     */
    private void importOverlay(CSurfaceOverlay cso, Object key) {
        m_alreadyImportedObjects.add(key);

        if (isCombinedTeeth()) {
            handleImportedTeeth(cso, key);
        } else {
            importedOverlays_.add(cso);
        }
    }

    /**
     * Fused tooth meshes go to one map, regular tooth meshes to the other, and every other
     * structure goes straight to the view queue; because both variants of a tooth share one
     * buildKey, a second mesh for the same tooth number in the same map replaces the first.
     */
    private void handleImportedTeeth(CSurfaceOverlay cso, Object key) {
        if (RANGE_FUSED_TEETH.contains(key)) {
            m_SegmentedFusedTeeth.put(buildKey(key), cso);

            return;
        }

        if (RANGE_REGULAR_TEETH.contains(key)) {
            m_SegmentedRegularTeeth.put(buildKey(key), cso);

            return;
        }
        importedOverlays_.add(cso);
    }

    /**
     * Builds one slot per key of the fused range, 32 in all, and fills each slot with the fused
     * mesh if one was imported, else the regular mesh. For example, with fused_tooth16.stl and
     * tooth16.stl both imported, slot "tooth16.stl" takes the fused mesh, while with only
     * tooth17.stl the regular one is used; slots with neither stay empty and are dropped. It then
     * flushes everything to the view, so in combined mode it must follow importFiles, whose own
     * flush saw no tooth meshes.
     */
    public void saveTeeth() {
        // Get all FUSED_TOOTH enum
        HashMap<String, CSurfaceOverlay> teethContainer = new HashMap<>();
        RANGE_FUSED_TEETH.stream().forEach(x -> {
            String key = buildKey(x);
            teethContainer.put(key, null);
        });

        teethContainer.entrySet().stream().forEach(x -> {
            if (x.getValue() == null) {
                CSurfaceOverlay tooth = m_SegmentedFusedTeeth.get(x.getKey());
                if (tooth == null) {
                    tooth = m_SegmentedRegularTeeth.get(x.getKey());
                }

                if (tooth != null) {
                    x.setValue(tooth);
                }

            }
        });

        // Collecting into a set drops the slot order, so teeth reach the view in no particular
        // sequence.
        Set<CSurfaceOverlay> teethFromContainer = teethContainer.entrySet().stream().filter(x -> x.getValue() != null)
                .map(c -> c.getValue()).collect(Collectors.toSet());
        importedOverlays_.addAll(teethFromContainer);

        // The maps are emptied so a later saveTeeth call does not add the same teeth again.
        teethContainer.clear();
        m_SegmentedFusedTeeth.clear();
        m_SegmentedRegularTeeth.clear();

        addImportedOverlaysToView();
    }

    /**
     * Takes the part of the registered file name after its last underscore, or the whole name if
     * there is none: "fused_tooth11.stl" splits into "fused" and "tooth11.stl" and yields
     * "tooth11.stl", and "tooth11.stl" yields itself, which is how fused and regular variants meet
     * in saveTeeth. An unregistered key makes the lookup return null and the getFileName call
     * throw a NullPointerException.
     */
    private String buildKey(Object key) {
        SegmentationDataContainer item = m_reluObjects.get(key);
        String[] splitedString = item.getFileName().split("_");
        String strKey = "";
        if (splitedString.length == 1) {
            strKey = splitedString[0];
        } else if (splitedString.length > 1) {
            strKey = splitedString[splitedString.length - 1];
        }

        return strKey;
    }
    
    /** Call this after importing all segmentation results.
     */
    private void addImportedOverlaysToView() {
        // Each queued overlay goes to the action controller one at a time, with a garbage
        // collection request after each.
        for (CSurfaceOverlay cso : importedOverlays_) {
            actionController_.addSurfaceOverlay(cso, true);
            System.gc();
        }
        
        // The queue is emptied before the events fire, and both events fire on every flush, even
        // when nothing was queued.
        importedOverlays_.clear();
        actionController_.fireModelsChangedEvent();
        
        // Indicate that the ReLU import is complete
        actionController_.fireReluJobFinishedEvent();
    }

    
    /**
     * Builds an overlay from a mesh file. UPPER_IOS and LOWER_IOS get fixed settings here because
     * they have no registry entry, and every other key takes its settings from the registry. It
     * returns null when the file cannot be read or the converter rejects it; otherwise the overlay
     * starts visible and locked, with an identity matrix and the two segmentation attributes set.
     */
    private CSurfaceOverlay loadSTL(String fileName, Object key) {
        SurfaceOverlay overlay = new SurfaceOverlay();
        CSurfaceOverlay cSurfaceOverlay = new CSurfaceOverlay(overlay);

        int color = 0;
        int type = 0;
        int position = 0;
        String comment = null;
        int descAttribute = 0;
        
        // generate overlay
        if (key == ReluJsonStructures.UPPER_IOS) {
            color = new Color(190, 200, 200).getRGB();
            type = 4;
            position = 1;
            comment = ResImg3D.L_UPPER_INTRAORAL_SCAN;
            descAttribute = 12;
        } else if (key == ReluJsonStructures.LOWER_IOS) {
            color = new Color(0, 168, 243).getRGB();
            type = 4;
            position = 2;
            comment = ResImg3D.L_LOWER_INTRAORAL_SCAN;
            descAttribute = 12;
        } else {
            // Every key other than the two intra-oral scans must be registered, or this lookup
            // returns null and the call throws a NullPointerException.
            color = m_reluObjects.get(key).getColor().getRGB();
            type = m_reluObjects.get(key).getOverlayType();
            position = m_reluObjects.get(key).getPosition();
            comment = m_reluObjects.get(key).getComment();
            descAttribute = m_reluObjects.get(key).getDescriptionAttr();
        }
        
        // bytes stays null when the read throws; the exception is logged and the else branch below
        // logs the path and returns null.
        byte[] bytes = null;
        
        try {
            bytes = FileTools.readAsBytes(fileName);
        } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
        }

        if (bytes != null) {            
            boolean loadedSuccessfully = false;
            // The converter fills cSurfaceOverlay from the file name and bytes; a false result
            // discards the overlay and makes this method return null.
            loadedSuccessfully = RxVersionConverter.loadCSurfaceOverlayFromOrigFile(cSurfaceOverlay, fileName, bytes);           
            
            if (!loadedSuccessfully) {
                cSurfaceOverlay = null;
            }
        } else {
            String errMsg = "RELU import: loadSTL() - Failed to load geometry " + fileName;
            RxLogWriter.LOG.error(errMsg);
            cSurfaceOverlay = null;
        }

        if (cSurfaceOverlay == null) {
            return null;
        }
      
        // start with an identity matrix
        Matrix4d matrix = new Matrix4d();
        matrix.setIdentity();
        // A copy of the identity matrix is passed, so the mesh stays in its file's own
        // coordinates; importIntraOralScanWithTransformation replaces this matrix afterwards.
        cSurfaceOverlay.setMatrix(new Matrix4d(matrix), 1);
        
        // apply settings
        cSurfaceOverlay.getSurfaceOverlay().setColor(color);
        cSurfaceOverlay.getSurfaceOverlay().setOverlayType(type);
        cSurfaceOverlay.getSurfaceOverlay().setDataPosition(position);
        cSurfaceOverlay.getSurfaceOverlay().setCommentText(comment);
        cSurfaceOverlay.setVisible(true);
        // Locked by default; only overlays that get a tooth model name below are unlocked again.
        cSurfaceOverlay.setLocked(true);
        

        // Only overlays of type 5 or 20 are checked for a tooth number, and only a positive number
        // sets the model name and unlocks them; a container with type 20 and tooth number 36 gets
        // model "36". This branch reads the registry, so it assumes the key is registered.
        if (type == 5 || type == 20) {
            int toothNum = m_reluObjects.get(key).getToothNumber();

            if (toothNum > 0) {
                String toothName = String.valueOf(toothNum);
                cSurfaceOverlay.getSurfaceOverlay().setModel(toothName);
                cSurfaceOverlay.setLocked(false);
            }
        }
        
        // Mark this model as an automatically segmented overlay
        SurfOverlayAttr reluAttr = new SurfOverlayAttr();
        reluAttr.setAttribType(41);
        reluAttr.setIntValue(1);
        cSurfaceOverlay.setSurfaceOverlayAttrib(reluAttr);

        // Attribute 42 carries the description value: 12 for both intra-oral scans, the registry
        // value for every other key.
        SurfOverlayAttr useCaseAttr = new SurfOverlayAttr();
        useCaseAttr.setAttribType(42);
        useCaseAttr.setIntValue(descAttribute);
        cSurfaceOverlay.setSurfaceOverlayAttrib(useCaseAttr);

        // Types 1 and 2 also get the upper or lower jaw label as overlay text.
        if (type == 1) {
            cSurfaceOverlay.getSurfaceOverlay().setOverlayText(ResLibImg.L_UPPER_JAW);
        }
        if (type == 2) {
            cSurfaceOverlay.getSurfaceOverlay().setOverlayText(ResLibImg.L_LOWER_JAW);
        }
        
        return cSurfaceOverlay;
    }

    /**
     * Loads the DICOM and splits its segmentation voxels into zs slices of xs*ys values each. It
     * returns null for a null file, when no segmentation array can be read, or when loading or
     * splitting throws; exceptions are logged rather than passed on. Either way, corner_ is reset
     * to the origin.
     */
    public short[][] importDicom(File dcm, int xs, int ys, int zs) {

        if (dcm == null || dcm == null) {
            return null;
        }
        corner_ = new Point3i(0, 0, 0);
        DcmImage dcmImage = new DcmImage();
        try {
            dcmImage.loadFile(dcm, true);
        
            short[] data16maxilla = dcmImage.getSegmentationAsShortArray();
            
            if (data16maxilla != null) {
                return convertToShortArray(data16maxilla, xs, ys, zs);
            } else {
                RxLogWriter.LOG.warn("Cannot read dicom data from " + dcm.getPath());
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        } finally {
            System.gc();    
        }
        
        return null;
    }
    
    /**
     * Copies consecutive runs of xs*ys values into separate slice arrays. With xs=2, ys=3 and
     * zs=4, slices start at offsets 0, 6, 12 and 18. If the input holds only 12 values, the loop
     * stops after slice 1 and slices 2 and 3 stay null. If the input ends partway through a slice,
     * System.arraycopy throws, and importDicom catches it.
     */
    private static short[][] convertToShortArray(short[] smart16, int xs, int ys, int zs) {
        RxLogWriter.LOG.debug("Smart size: " + smart16.length + " Root size: " + (xs * ys * zs));
        short[][] tempData16 = new short[zs][];
        int offset = 0;

        for (int i = 0; i < zs; i++) {
            tempData16[i] = new short[xs * ys];
            System.arraycopy(smart16, offset, tempData16[i], 0, xs * ys);
            offset += xs * ys;
            
            if (offset >= smart16.length) {
                break;
            }
        }

        return tempData16;
    }

    /**
     * Every directory entry is compared against each JSON kind in turn. Each kind is imported only
     * when selected and not yet imported, and a failure in one file is logged without stopping the
     * others.
     */
    private void importAllJSONFiles(String rootFolder) {
        List<File> listOfFiles = getAllReluFiles(rootFolder);

        for (File f : listOfFiles) {
            try {
            	// The panoramic arch is not recorded in m_alreadyImportedObjects, so each import
            	// that finds this file while PANORAMIC_ARC is selected creates its curves again.
            	if (f.getName().equals("panoramic_arch.json") && 
                        m_selectedJsonObjects.contains(ReluJsonStructures.PANORAMIC_ARC)) {
                        
            		try (JsonReader jsonReader = new JsonReader(new FileReader(f))) {
            			JsonParser parser = new JsonParser();
            			JsonObject root = parser.parse(jsonReader).getAsJsonObject();
                        JsonArray worldArrays = root.getAsJsonArray("world");
                        
                        // Each array under "world" becomes its own curve named "PP", made of the
                        // listed points.
                        for (int i = 0; i < worldArrays.size(); i++) {
                        	JsonArray arcArray = worldArrays.get(i).getAsJsonArray();
                        	LinkedList<Point> arcPoints = new LinkedList<Point>();
                        	for (int j = 0; j < arcArray.size(); j++) {
                        		// The second coordinate becomes x and the first becomes y, and
                        		// both floats are truncated to int.
                        		int x = (int)arcArray.get(j).getAsJsonArray().get(1).getAsFloat();
                        		int y = (int)arcArray.get(j).getAsJsonArray().get(0).getAsFloat();
                        		arcPoints.add(new Point(x, y));
                        	}
                        	m_module.getActionController().createNewPanoramicCurve("PP", arcPoints);
                        }

            		} catch (IOException ex) {
            			RxLogWriter.LOG.error("Error when parsing panoramic_arch.json from ReLU", ex);
            		}
            	}
            			
            	// only import automated IO scan when it is chosen to be imported
                if (f.getName().equals(m_reluObjects.get(ReluJsonStructures.LOWER_FITTING_MATRIX).getFileName()) &&
                    m_selectedJsonObjects.contains(ReluJsonStructures.LOWER_FITTING_MATRIX) &&
                    !m_alreadyImportedObjects.contains(ReluJsonStructures.LOWER_IOS) &&
                    m_lowerIosPath != null) {
                    
                    // The scan key is marked imported only on success, so a failed fitting can be
                    // retried by a later importFiles call.
                    if (importIntraOralScanWithTransformation(f, m_lowerIosPath, ReluJsonStructures.LOWER_IOS)){
                        m_alreadyImportedObjects.add(ReluJsonStructures.LOWER_IOS);
                    }
                }
                
                if (f.getName().equals(m_reluObjects.get(ReluJsonStructures.UPPER_FITTING_MATRIX).getFileName()) &&
                    m_selectedJsonObjects.contains(ReluJsonStructures.UPPER_FITTING_MATRIX) &&
                    !m_alreadyImportedObjects.contains(ReluJsonStructures.UPPER_IOS) &&
                    m_upperIosPath != null) {
                    
                    if (importIntraOralScanWithTransformation(f, m_upperIosPath, ReluJsonStructures.UPPER_IOS)){
                        m_alreadyImportedObjects.add(ReluJsonStructures.UPPER_IOS);
                    }
                }

                if (f.getName().equals(m_reluObjects.get(ReluJsonStructures.TEETH_LOCALISATION).getFileName()) &&
                    m_selectedJsonObjects.contains(ReluJsonStructures.TEETH_LOCALISATION) &&
                    !m_alreadyImportedObjects.contains(ReluJsonStructures.TEETH_LOCALISATION)) {
                    // importTeethLocalisations returns null only on failure, so a file with no
                    // recognised tooth numbers still counts as imported.
                    if (importTeethLocalisations(f) != null) {
                        m_alreadyImportedObjects.add(ReluJsonStructures.TEETH_LOCALISATION);
                    }
                }
                
                if (f.getName().equals(m_reluObjects.get(ReluJsonStructures.LEFT_NERVE_POINT_PATH).getFileName()) &&
                        m_selectedJsonObjects.contains(ReluJsonStructures.LEFT_NERVE_POINT_PATH) &&
                        !m_alreadyImportedObjects.contains(ReluJsonStructures.LEFT_NERVE_POINT_PATH)) {
                        // The name passed here becomes the nerve's name in updateNerve.
                        if (importNervePointPath(f, "Left nerve")) {
                            m_alreadyImportedObjects.add(ReluJsonStructures.LEFT_NERVE_POINT_PATH);
                        }
                    }

                if (f.getName().equals(m_reluObjects.get(ReluJsonStructures.RIGHT_NERVE_POINT_PATH).getFileName()) &&
                        m_selectedJsonObjects.contains(ReluJsonStructures.RIGHT_NERVE_POINT_PATH) &&
                        !m_alreadyImportedObjects.contains(ReluJsonStructures.RIGHT_NERVE_POINT_PATH)) {
                        if (importNervePointPath(f, "Right nerve")) {
                            m_alreadyImportedObjects.add(ReluJsonStructures.RIGHT_NERVE_POINT_PATH);
                        }
                    }
                
                
            } catch (Exception e) {
                // Catches anything a single file throws, so the loop still goes on to the
                // remaining files.
                RxLogWriter.LOG.catching(e);
            }
        }
    }
    

    /**
     * For every file, each registered StructuresEnum key is tried, and the file goes to importSTL
     * only when its name matches that key's file name and the key is selected; importSTL then
     * repeats the name lookup and skips keys already imported.
     */
    private void importAllSTLFiles(String rootFolder) {
        List<File> listOfFiles = getAllReluFiles(rootFolder);

        for (File f : listOfFiles) {
            for (StructuresEnum fused : StructuresEnum.values()) {
                if (m_reluObjects.containsKey(fused)) {
                    String expectedFileName = m_reluObjects.get(fused).getFileName();
                    if (expectedFileName != null &&
                            // only import selected segmented objects
                        f.getName().equals(expectedFileName) &&
                        m_selectedSegmentedObjects.contains(fused)) {
                        importSTL(f);
                    }
                }
            }
        }
    }

    /**
     * Collects the top-level entries of rootFolder plus the direct contents of each subfolder, one
     * level deep; subfolders are listed after their own contents, and nested sub-subfolders appear
     * as entries but are not opened. File.listFiles returns null when rootFolder is not a readable
     * directory, and the loop then throws a NullPointerException.
     */
    public List<File> getAllReluFiles(String rootFolder) {
        File folder = new File(rootFolder);
        List<File> listOfFiles = new ArrayList<>();
        for (File f : folder.listFiles()) {
            if (f.isDirectory()) {
                for (File f2 : f.listFiles()) {
                    listOfFiles.add(f2);
                }
            }
            listOfFiles.add(f);
        }

        return listOfFiles;
    }

    /**
     * STL and JSON imports both queue overlays (meshes, scan overlays, tooth boxes), and the
     * single flush at the end pushes them all to the view and signals that the job is finished; in
     * combined mode tooth meshes wait for saveTeeth instead.
     */
    public void importFiles(String directory) {
        synchronized (m_importLock) {
            importAllSTLFiles(directory);
            importAllJSONFiles(directory);
            
            // Call this after importing all segmentation results
            addImportedOverlaysToView();
        }
    }

    /**
     * Finds the gzipped segmentation map; if several subfolders hold one, the last one listed
     * wins. It unpacks the map into directory as segmap.dcm and builds the label mapping that
     * startBuildingSurgeryCase needs. SEGMAP is marked imported once this block completes, even
     * when unpacking returns no path or the user cancels the override, and only an exception
     * clears the mark so a later call can retry.
     */
    public void importDicoms(String directory) {
    	// Only import DICOM files that are not imported yet
        try {
            File segMapZip = null;
            List<File> files = getAllReluFiles(directory);
            for (File file : files) {
				if (file.getName().equals(SEGMENT_FULL_DATA_ZIP_NAME) &&
						!m_alreadyImportedObjects.contains(SURGERY_DICOM.SEGMAP)) {
					segMapZip = file;
    				RxLogWriter.LOG.debug("segmap found: " + segMapZip.getAbsolutePath());
				}
            }

            if (segMapZip != null) {
				String fullDataPath = FileTools.unZipGZipFile(segMapZip.getAbsolutePath(), directory,
						SEGMENTED_FULL_DATA_DICOM_NAME);

            	// read segmap dcm
    			HashMap<String, Integer> mapping = new HashMap<>();
    			// With SKULL selected the mapping names four bone labels including the skull;
    			// without it only the maxillary and mandibular bone labels are mapped, numbered 1
    			// and 2.
    			boolean includeSkull = m_selectedSegmentedObjects.contains(StructuresEnum.SKULL);
    			if (includeSkull) {
    			    mapping.put("skull_bone", 1);
    			    mapping.put("maxillary_bone", 2);
    			    mapping.put("maxillary_skull_bone", 3);
    			    mapping.put("mandibular_bone", 4);
    			} else {
    			    mapping.put("maxillary_bone", 1);
    			    mapping.put("mandibular_bone", 2);
    			}
                
                if (fullDataPath != null) {
                    startBuildingSurgeryCase(new File(fullDataPath), mapping);                	
                }

                m_alreadyImportedObjects.add(SURGERY_DICOM.SEGMAP);
            } 
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
            // Undoing the mark lets a later importDicoms call try the map again after an exception
            // in unpacking or in building the case.
            if (m_alreadyImportedObjects.contains(SURGERY_DICOM.SEGMAP)) {
                m_alreadyImportedObjects.remove(SURGERY_DICOM.SEGMAP);
            }
        }
    }

    /**
     * Asks the user, through the surgery container, whether to replace existing segmentations and
     * stops on cancel. Otherwise it loads the surgery data, sizes the volume from the root
     * segment, slices the DICOM to that size and adds both jaws at the origin corner. A DICOM that
     * cannot be read throws IllegalArgumentException, which importDicoms catches to clear the
     * SEGMAP mark.
     */
    private void startBuildingSurgeryCase(File dcmFullData, HashMap<String, Integer> mapping) {
        if (m_SurgeryContainer == null) {
            m_SurgeryContainer = m_module.getActionController().getSurgeryContainer();
        }

        // check if we already have a existing segmentations, and ask for override
        boolean isCancelled = m_SurgeryContainer.clearPreviousSurgerySegmentations(m_module.getCurrentUI());

        if (isCancelled) {
            // don't override old surgery
			RxLogWriter.LOG.info("The surgery case already exists and user canceled the override, don't override the old one.");
			return;
        }

        m_SurgeryContainer.loadSurgeryData(0, m_module.getPatient());
        int xs = m_SurgeryContainer.getRootSegment().getRootSizeX();
        int ys = m_SurgeryContainer.getRootSegment().getRootSizeY();
        int zs = m_SurgeryContainer.getRootSegment().getRootSizeZ();

        short[][] fullSegmentData = importDicom(dcmFullData, xs, ys, zs);
        if (fullSegmentData == null) {
        	throw new IllegalArgumentException("Cannot read jaw data from dicom file");
        }
		m_SurgeryContainer.addUpperAndLowerJawsToSegmentTree(fullSegmentData, new Point3i(), xs, ys, zs, true,
				mapping);
    }
    
    /**
     * Reads a flat JSON array of 16 numbers as a row-major 4x4 matrix, then prepends a z flip and
     * a z shift by the volume height. Matrix4d.mul(m) sets this = this·m, so the result is T·F·M
     * and z' = height − z_M. With 400 frames at 0.2 mm the shift is 80 mm, so a point M puts at z
     * = 10 ends at z = 70. Any failure, including fewer than 16 entries, is logged and shown in a
     * dialog, and the method returns false.
     */
    private boolean importIntraOralScanWithTransformation(File transformationMatrixFile, String intraOralFilePath, Object key) {
        Matrix4d fittingMatrix = new Matrix4d();
        
        try (JsonReader jsonReader = new JsonReader(new FileReader(transformationMatrixFile))) {
            // reading transformation matrix
            JsonParser parser = new JsonParser();
            JsonArray root = parser.parse(jsonReader).getAsJsonArray();
            
            // row 1
            fittingMatrix.m00 = root.get(0).getAsFloat();
            fittingMatrix.m01 = root.get(1).getAsFloat();
            fittingMatrix.m02 = root.get(2).getAsFloat();
            fittingMatrix.m03 = root.get(3).getAsFloat();
            
            // row 2
            fittingMatrix.m10 = root.get(4).getAsFloat();
            fittingMatrix.m11 = root.get(5).getAsFloat();
            fittingMatrix.m12 = root.get(6).getAsFloat();
            fittingMatrix.m13 = root.get(7).getAsFloat();
            
            // row 3
            fittingMatrix.m20 = root.get(8).getAsFloat();
            fittingMatrix.m21 = root.get(9).getAsFloat();
            fittingMatrix.m22 = root.get(10).getAsFloat();
            fittingMatrix.m23 = root.get(11).getAsFloat();
            
            // row 4
            fittingMatrix.m30 = root.get(12).getAsFloat();
            fittingMatrix.m31 = root.get(13).getAsFloat();
            fittingMatrix.m32 = root.get(14).getAsFloat();
            fittingMatrix.m33 = root.get(15).getAsFloat();

            // flip up/down
            Matrix4d flipMatrix = new Matrix4d();
            flipMatrix.setIdentity();
            flipMatrix.m22 = -1d;
            // flipMatrix becomes F·M, so the flip acts on coordinates already transformed by the
            // fitting matrix.
            flipMatrix.mul(fittingMatrix);
            
            // re-align due to flipping
            CImage currentImage = m_module.m_ImageController.getCImage();
            double numberOfFrames = (double)currentImage.getRawImage().getNumFrames();
            double voxelSize = currentImage.getPixelSize_mm();
            Matrix4d translateZMatrix = new Matrix4d();
            translateZMatrix.setIdentity();
            
            translateZMatrix.m23 = numberOfFrames * voxelSize;
            // translateZMatrix becomes T·F·M, shifting the flipped result up by the volume height
            // in millimetres.
            translateZMatrix.mul(flipMatrix);
            
            // loadSTL gives the intra-oral keys their fixed colour, type and position; its
            // identity matrix is replaced just below.
            CSurfaceOverlay cso = loadSTL(intraOralFilePath, key);

            // Mark this model as an automatically segmented overlay
            SurfOverlayAttr reluAttr = new SurfOverlayAttr();
            reluAttr.setAttribType(41);
            reluAttr.setIntValue(1);
            cso.setSurfaceOverlayAttrib(reluAttr);
            cso.setMatrix(translateZMatrix, 1);
            
            // importOverlay marks the key imported too, so the caller's later add of the same key
            // changes nothing; in combined mode the scan goes to the view queue because it is not
            // a tooth key.
            this.importOverlay(cso, key);
        } catch (Exception ex) {
            RxLogWriter.LOG.error("Error when importing IO scan to 3d view by using automated fitting matrix", ex);
            JOptionPane.showMessageDialog(null, ex.getMessage(),
                    ResImg3D.ERR_AUTOMATED_IO_SCAN_FITTING, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
    
    /**
     * Reads a JSON object keyed by tooth number, each member holding three-value "origin", "size",
     * "x", "y" and "z" arrays. For every tooth present it builds a bounding box and a box-shaped
     * overlay of type 18 whose model is the tooth number, and queues the overlay for the view
     * directly, not through importOverlay, so combined mode does not hold it back. Any exception
     * returns null, but boxes queued before the failure stay queued.
     */
    private List<ToothBoundingBox> importTeethLocalisations(File f) {
        List<ToothBoundingBox> boundings = new ArrayList<ToothBoundingBox>();
        
        try (JsonReader jsonReader = new JsonReader(new FileReader(f))) {
            JsonParser parser = new JsonParser();
            JsonObject root = parser.parse(jsonReader).getAsJsonObject();
            
            for (String toothNumber : m_toothNumberStrings) {
                if (root.has(toothNumber)) {
                    ToothBoundingBox bb = new ToothBoundingBox();
                    bb.setNumber(Integer.parseInt(toothNumber));
                    
                    JsonObject toothObject = root.get(toothNumber).getAsJsonObject();
                    
                    JsonArray originArray = toothObject.get("origin").getAsJsonArray();                    
                    bb.setOrigin(originArray.get(0).getAsFloat(),
                                 originArray.get(1).getAsFloat(),
                                 originArray.get(2).getAsFloat());
    
                    JsonArray sizeArray = toothObject.get("size").getAsJsonArray();
                    bb.setSize(sizeArray.get(0).getAsFloat(),
                               sizeArray.get(1).getAsFloat(),
                               sizeArray.get(2).getAsFloat());
                    
                    JsonArray xAxisArray = toothObject.get("x").getAsJsonArray();
                    bb.setXAxis(xAxisArray.get(0).getAsFloat(),
                                xAxisArray.get(1).getAsFloat(),
                                xAxisArray.get(2).getAsFloat());
    
                    JsonArray yAxisArray = toothObject.get("y").getAsJsonArray();
                    bb.setYAxis(yAxisArray.get(0).getAsFloat(),
                                yAxisArray.get(1).getAsFloat(),
                                yAxisArray.get(2).getAsFloat());
    
                    JsonArray zAxisArray = toothObject.get("z").getAsJsonArray();
                    bb.setZAxis(zAxisArray.get(0).getAsFloat(),
                                zAxisArray.get(1).getAsFloat(),
                                zAxisArray.get(2).getAsFloat());
                    
                    boundings.add(bb);
                    
                    SurfaceOverlay overlay = new SurfaceOverlay();
                    CSurfaceOverlay cso = new CSurfaceOverlay(overlay);
                    overlay.setOverlayType(18);
                    overlay.setModel(toothNumber);
                    
                    // The index list below only references vertices 0 to 7, so it depends on
                    // getVertices returning the eight box corners; two triangles cover each of the
                    // six faces.
                    float[] verticesF = bb.getVertices();
                    cso.setVerticesF(verticesF);
                    
                    int[] indices = {0, 1, 2,  // face 1
                                     1, 2, 3,  // face 1
                                     0, 1, 4,  // face 2
                                     1, 4, 5,  // face 2
                                     4, 5, 6,  // face 3
                                     5, 6, 7,  // face 3
                                     2, 3, 6,  // face 4
                                     3, 6, 7,  // face 4
                                     1, 3, 5,  // face 5
                                     3, 5, 7,  // face 5
                                     0, 2, 4,  // face 6
                                     2, 4, 6}; // face 6
                    cso.setAllIndices(indices);
                    
                    // Mark this model as an automatically segmented overlay
                    SurfOverlayAttr reluAttr = new SurfOverlayAttr();
                    reluAttr.setAttribType(41);
                    reluAttr.setIntValue(1);
                    cso.setSurfaceOverlayAttrib(reluAttr);
                    
                    // Stores the box's axis data on the overlay as attributes, in addition to its
                    // geometry.
                    bb.addRotationAxisAttributesToSurfaceOverlay(cso);
                    importedOverlays_.add(cso);
                }
            }
        } catch (Exception ex) {
            RxLogWriter.LOG.error("Failed to read LocalisedTeeth.json", ex);
            return null;
		}
		
		return boundings;
	}
	
	/**
	 * Reads the first array of the JSON root as a list of [x, y, z] points, thins it to about 0.5
	 * points per millimetre of nerve length, and drops points where the path bends by less than 10
	 * degrees. It then draws the nerve from the kept points in voxel coordinates. Any exception is
	 * logged and yields false, so the caller leaves the key unmarked.
	 */
	private boolean importNervePointPath(File f, String name) {
		try (JsonReader jsonReader = new JsonReader(new FileReader(f))) {
			JsonParser parser = new JsonParser();
			JsonArray root = parser.parse(jsonReader).getAsJsonArray();
			JsonArray pointsArray = root.get(0).getAsJsonArray();
			List<Point3d> nervePoints = new ArrayList<Point3d>();

			// the nervePoint tool currently doesn't allow very high resolution
			// the resolution of the RELU data is very high, so we have to reduce it
			double nerveLength_mm = calculateNerveLength_mm(pointsArray);
			int totalPointsFromRelu = pointsArray.size();
			double meaningfulMinimumAngle = 10d;
			Double pointsPerMm = 0.5d;
			// The step is the raw point count divided by the wanted point count: 600 points over a
			// 60 mm nerve want 30 points, so every window averages 20 raw points. With 10 points
			// over 60 mm, 10/30 rounds to 0 and is raised to 1 below, keeping every raw point as a
			// candidate.
			int numberOfStepsToAverage = (int) Math.round(totalPointsFromRelu / (nerveLength_mm * pointsPerMm));

			if (numberOfStepsToAverage == 0) {
				numberOfStepsToAverage = 1;
			}

			RxLogWriter.LOG.debug("Voxelsize: " + (float) imageController_.getCImage().getPixelSize_mm());
			RxLogWriter.LOG.debug("Total points from automation: " + totalPointsFromRelu);
			RxLogWriter.LOG.debug("Nerve length: " + nerveLength_mm + "mm");
			RxLogWriter.LOG
					.debug("Number of points with wanted resolution (" + pointsPerMm + " points per mm): " + nerveLength_mm * pointsPerMm);
			RxLogWriter.LOG.debug("Number of steps to average: " + numberOfStepsToAverage);

			// Candidates sit at i = 0, step, 2·step and so on; only the first is a raw point, and
			// each later one is the mean of the step points starting at i.
			for (int i = 0; i < pointsArray.size(); i += numberOfStepsToAverage) {
				Point3d currentPoint;
				if (i == 0) {
					// this is the first point, we can't do averaging
					currentPoint = getPointFromPointsArray(pointsArray, i);
				} else {
					currentPoint = averageDataPoint(pointsArray, i, numberOfStepsToAverage);

					// since we are not including all points, we have to check how much the
					// direction of the curve changes. basically, if the direction changes too
					// little, we can omit this point, it is not necessary to render it.
					Point3d previousPoint = nervePoints.get(nervePoints.size() - 1);
					// The mean of the following window serves as the look-ahead point, so the bend
					// is measured between the last kept point, this candidate and the next
					// candidate.
					Point3d nextPoint = averageDataPoint(pointsArray, i + numberOfStepsToAverage, numberOfStepsToAverage);

					if (meaningfulMinimumAngle > 0) {
						double angle = getAngle(previousPoint, currentPoint, nextPoint);

						// A bend under 10 degrees means the path runs almost straight through this
						// candidate, so it is skipped and the next candidate is compared with the
						// same last kept point.
						if (angle < meaningfulMinimumAngle) {
							continue;
						}
					}
				}
				nervePoints.add(currentPoint);
			}
			
			// make sure to always set last point
			Point3d lastPoint = getPointFromPointsArray(pointsArray, pointsArray.size() - 1);
			// Point3d compares by value, so the raw last point is appended unless a kept point has
			// exactly the same coordinates, and the drawn path always ends where the data ends.
			if (!nervePoints.contains(lastPoint)) {
			    nervePoints.add(lastPoint);
			}

			if (nervePoints.size() > 0) {
				// Nerve drawing mode is switched on before the points are placed one by one, and
				// updateNerve then finishes the nerve with the plan's default diameter, the given
				// name and red.
				actionController_.setNerveDrawing("C", true, true);
				for (Point3d p : nervePoints) {
					actionController_.editNervePoint(p, new UserActionAdapter());
				}
				actionController_.updateNerve(actionController_.getImplantPlanModel().getDefaultNerveDiameter(), name,
						Color.RED);
			}

		} catch (Exception ex) {
			RxLogWriter.LOG.error("Failed to read nerve point path file", ex);
			return false;
		}

		return true;
	}

	/**
	 * Sums the straight distances between consecutive raw points over indices 0 to size−2, in the
	 * JSON's own units with no voxel scaling; that is why the result can be multiplied by points
	 * per millimetre.
	 */
	private double calculateNerveLength_mm(JsonArray pointsArray) {
		double length = 0d;

		Point3d previousPoint = null;

		for (int i = 0; i < pointsArray.size() - 1; i++) {
			JsonArray point = pointsArray.get(i).getAsJsonArray();

			Point3d currentPoint = new Point3d(point.get(0).getAsFloat(), point.get(1).getAsFloat(),
					point.get(2).getAsFloat());

			if (previousPoint != null) {
				length += previousPoint.distance(currentPoint);
			}

			previousPoint = currentPoint;
		}

		return length;
	}

	/**
	 * Averages up to n points starting at index i, in voxel coordinates. It stops at the end of
	 * the array and divides by the number actually read: with 50 points, i = 40 and n = 20, points
	 * 40 to 49 are averaged with divider 10.
	 */
	private Point3d averageDataPoint(JsonArray pointsArray, int i, int n) {
		float x = 0f, y = 0f, z = 0f;

		int divider = n;

		for (int j = 0; j < n; j++) {
			Point3d point = getPointFromPointsArray(pointsArray, i + j);

			if (point == null) {
				divider = j;
				break;
			}

			x += point.x;
			y += point.y;
			z += point.z;
		}

		x /= divider;
		y /= divider;
		z /= divider;

		return new Point3d(x, y, z);
	}

	/**
	 * Converts a millimetre point to voxel coordinates and mirrors z within the slice count,
	 * returning null past the end of the array. With 0.25 mm voxels and 400 slices, (10, 20, 30)
	 * becomes (40, 80, 120) and then z = 400 − 120 = 280.
	 */
	private Point3d getPointFromPointsArray(JsonArray pointsArray, int i) {
		if (i > pointsArray.size() - 1) {
			return null;
		}
		
		float voxelSize = (float) imageController_.getCImage().getPixelSize_mm();
		float numberOfSlices = imageController_.getCImage().getRawImage().getNumFrames();
		JsonArray point = pointsArray.get(i).getAsJsonArray();
		
		float x = point.get(0).getAsFloat() / voxelSize;
		float y = point.get(1).getAsFloat() / voxelSize;
		float z = point.get(2).getAsFloat() / voxelSize;
		
		// invert z axis
		z = numberOfSlices - z;

		return new Point3d(x, y, z);
	}

	/**
	 * Returns the turn angle in degrees between direction a→b and direction b→c, from the
	 * arccosine of the dot product of the unit vectors: 0 means straight on and 90 a right angle.
	 * For a = (0,0,0), b = (1,0,0), c = (2,1,0) the dot product is about 0.707, giving 45 degrees.
	 */
	private double getAngle(Point3d a, Point3d b, Point3d c) {
		Vector3d ab = new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
		Vector3d bc = new Vector3d(c.x - b.x, c.y - b.y, c.z - b.z);
		ab.normalize();
		bc.normalize();
		double dot = ab.dot(bc);
		
		return Math.acos(dot) * 180d / Math.PI;
	}
	
    /**
     * Looks the key up in the static registry; an unregistered key returns null from the map, and
     * the getFileName call then throws a NullPointerException.
     */
    public String getFileName(StructuresEnum key) {
        return m_reluObjects.get(key).getFileName();
    }
    
    public String getFileName(ReluJsonStructures key) {
        return m_reluObjects.get(key).getFileName();
    }
    
    /**
     * Matches the 32 regular tooth names only, since fused names start with "fused_tooth" and
     * crowns with "crown"; the order follows the HashMap, not the tooth number.
     */
    public List<String> getToothFileNames() {
        List<String> fileNames = new ArrayList<>();
        
        m_reluObjects.values().stream().filter(s -> s.getFileName().startsWith("tooth"))
                .forEach(s -> fileNames.add(s.getFileName()));
        
        return fileNames;
    }
    /**
     * Returns the 32 fused tooth file names, in the HashMap's iteration order.
     */
    public List<String> getFusedToothFileNames() {
        List<String> fileNames = new ArrayList<>();
        
        m_reluObjects.values().stream().filter(s -> s.getFileName().startsWith("fused_tooth"))
                .forEach(s -> fileNames.add(s.getFileName()));
        
        return fileNames;
    }

    /**
     * Read only when importAllJSONFiles finds a selected upper fitting matrix, so it must be set
     * before importFiles to take effect.
     */
    public void setUpperIOSPath(String path) {
        m_upperIosPath = path;
    }
    
    public void setLowerIOSPath(String path) {
        m_lowerIosPath = path;
    }


    public boolean isCombinedTeeth() {
        return m_CombineTeeth;
    }

    /**
     * importOverlay reads this flag as each overlay arrives, so set it before importFiles; teeth
     * already held back stay in the tooth maps until saveTeeth or reset, whatever the flag says
     * later.
     */
    public void setCombinedTeeth(boolean combinedTeeth) {
        this.m_CombineTeeth = combinedTeeth;
    }

}
