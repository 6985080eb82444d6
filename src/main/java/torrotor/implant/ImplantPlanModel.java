package torrotor.implant;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import belsatec.implant.IImplantStateNotifier;
import belsatec.res.ResBase;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.OverlayPlanModel;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.SplineModel;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.RxBranchGroup;
import torrotor.res.ResImg3D;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.FadingInfoDialog;

import ralradex.tools.Obfuscator;
import ralradex.tools.ProcessTools;
import ralradex.tools.RxLogWriter;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.tools.IVoxelSource;
import sellemex.tools.PointProjection;
import sellemex.tools.RxVersionConverter;
import sellemex.tools.STLObjectJ3D;
import sellemex.tools.ValidSleeveStep;
import sellemex.types.CAbutmentLib;
import sellemex.types.CBoneSegment;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.types.CSurfaceOverlay;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.RotationMatrix;
import sellemex.melmetra.Abutment;
import sellemex.melmetra.Implant;
import sellemex.melmetra.SurfaceOverlay;

/**
 * Listens for slice and action-mode changes so it can drop cached 2D projections and switch
 * display options, and answers the IImplantStateNotifier queries for the activated implant and
 * surface overlay. Events go out through the inherited fireModelChangeEvent; in this class implant
 * changes end with code 1, surface overlay changes with code 3 and nerve changes with code 10.
 */
public class ImplantPlanModel extends OverlayPlanModel implements SliceChangeListener, ActionModeChangeListener, IImplantStateNotifier {
    /**
     * Implant models by id. The same id is stored in m_CurrentId when the implant is activated.
     * resetData and clearData replace this map with a new object rather than clearing it, so a
     * reference obtained earlier from getImplantModels keeps the old content.
     */
    private HashMap<Integer, ImplantModel> m_Implants;

    /**
     * Surface overlay models by id, including inactive ones. Most readers go through
     * getActiveSurfaceOverlaysOnly, which keeps only overlays whose active flag is set.
     */
    private HashMap<Integer, SurfaceOverlayModel> m_SurfaceOverlays = new HashMap<Integer, SurfaceOverlayModel>();

    /**
     * Nerve splines by id. Several methods fetch this map again from the controller before they
     * edit it and pass it back with setNerves afterwards, so both sides keep working on the same
     * nerve set.
     */
    private HashMap<Integer, SplineModel> m_Nerves = new HashMap<Integer, SplineModel>();

    /**
     * Raw voxel data per STL file name, filled on demand by getVoxBytes and getGenericVoxBytes.
     * clearData empties it; resetData leaves it as it is.
     */
    private Hashtable<String, byte[]> m_VoxCache = new Hashtable<String, byte[]>();
    /**
     * Loaded Shape3D per geometry file name for normal views. The surgery cache on the next line
     * keeps its own instances, so one file can be loaded twice, once for each cache.
     */
    private HashMap<String, Shape3D> m_Shape3DCache = new HashMap<String, Shape3D>();
    private HashMap<String, Shape3D> m_Shape3DCacheSurgery = new HashMap<String, Shape3D>();
    /**
     * Generic implant mesh, loaded on the first successful call to getGenericSTLVertices and
     * reused afterwards.
     */
    private STLObjectJ3D m_GenericImplantObj3D = null;

    /**
     * The activated implant, if any. Activating an implant clears m_CurrentSurfaceOverlay and
     * activating an overlay clears this field, so at most one of the two is set after an activate
     * call.
     */
    private ImplantModel m_CurrentImplant;
    private SurfaceOverlayModel m_CurrentSurfaceOverlay;
    private SplineModel m_CurrentNerve;
    /**
     * Id of the activated object, or -1 when nothing is activated. When the activation came
     * through a sleeve or abutment id, it holds the id of the implant that owns it.
     */
    private int m_CurrentId = -1;
    /**
     * True while a nerve is the editing target; move and setName then act on m_CurrentNerve.
     */
    private boolean m_NerveEditing = false;
    /**
     * True while an implant or surface overlay is the editing target. The move methods also act on
     * the implant or overlay when centric mode is on.
     */
    private boolean m_ImplantEditing = false;
    /**
     * Whether any object is activated. deActivateObject only clears the activation and fires event
     * 5 when this is true.
     */
    private boolean m_ObjectActivated = false;
    /**
     * Display toggles set by action-mode events 79 and 81; every new implant and every implant
     * loaded by resetData receives them.
     */
    private boolean m_ShowImplantExtension = false;
    private boolean m_ShowImplantSafetyArea = false;
    /**
     * Centric mode: new implants and nerve points are rotated by the linked orientation of the
     * panoramic orientation instead of its own rotation, and the axial and cross-section
     * projections use that linked orientation.
     */
    private boolean m_CentricMode = false;
    /**
     * Starting values only; the constructor replaces both safety distances with the controller's
     * values.
     */
    private double m_SafetyDistImplantToNerve = 6.0; // in mm
    private double m_SafetyDistImplantToImplant = 3.0; // in mm
    /**
     * Extension length and diameter in mm, applied to every implant. Both start at zero and are
     * loaded from the controller in the constructor.
     */
    private double m_ImplantExtensionLength = 0.0;
    private double m_ImplantExtensionDiameter = 0.0;

    /**
     * Defaults for new nerves. Endo nerves take the thinner diameter and their own colour; only
     * the normal nerve colour is taken from the controller.
     */
    private Color m_DefaultNerveColor = Color.RED;
    private Color m_DefaultEndoNerveColor = Color.ORANGE;
    private float m_DefaultNerveDiameter = 1.5f; // in mm
    private float m_DefaultEndoNerveDiameter = 0.5f; // in mm

    private ImageController m_ImageController;

    /**
     * First panoramic orientation from the controller. Its rotation, or its linked orientation in
     * centric mode, is applied to the points of new implants and edited nerves.
     */
    private CubeOrientation m_PanOrientation;
    /**
     * First explorer orientation from the controller, repositioned by
     * setOrientationAccordingToCurrentOverlayModel for explorer keys.
     */
    private CrossCubeOrientation m_ExplorerOrientation;

    /**
     * When false, the surface overlay plane and axial projection methods return empty vectors
     * without touching any model.
     */
    private boolean m_RenderingEnabled;
    /**
     * One dialog used for both collision kinds; the header text is set again before each display.
     */
    private FadingInfoDialog m_CollisionDlg;

    /**
     * Key of a boolean extra parameter on UserActionAdapter. When it is true, editNervePoint uses
     * the point without any orientation rotation.
     */
    public static final String EXPLORER_MODULE_CALL = "CALL_FROM_EXPLORER_MODULE";

    /**
     * Only the first orientation of each array returned by the controller is used. Safety
     * distances, extension sizes and the default nerve colour are copied once here, so later
     * changes reach existing implants only through the matching setters.
     */
    public ImplantPlanModel(ImageController imageController, boolean renderingEnabled) {
        m_Implants = new HashMap<Integer, ImplantModel>();
        m_ImageController = imageController;
        CubeOrientation[] orients = m_ImageController.getPanoramicOrientations();
        m_PanOrientation = orients[0];

        CrossCubeOrientation[] crossOrients = m_ImageController.getExplorerOrientations();
        m_ExplorerOrientation = crossOrients[0];

        m_RenderingEnabled = renderingEnabled;

        m_SafetyDistImplantToImplant = m_ImageController.getSafetyDistanceImplantToImplant();
        m_SafetyDistImplantToNerve = m_ImageController.getSafetyDistanceImplantToNerve();

        m_ImplantExtensionLength = m_ImageController.getImplantExtensionLength();
        m_ImplantExtensionDiameter = m_ImageController.getImplantExtensionDiameter();

        m_DefaultNerveColor = m_ImageController.getDefaultNerveColor();

        m_CollisionDlg = new FadingInfoDialog(imageController.getFrame(), ResImg3D.L_IMPLANT_TO_IMPLANT_COLLISION, ResImg3D.MSG_COLLISION_ADVICE);
    }

    /**
     * Notifies view controller that the action mode of the image
     * has changed.
     *
     * @param event  The action mode change event.
     */
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        int id = event.getID();
        boolean on = event.on();

        // Ids 32, 27 and 38 end nerve and implant editing. A nerve still under construction with
        // fewer than two control points is removed from the map, so it is never passed back to the
        // controller.
        if (id == 32 || id == 27 || id == 38) {

            m_NerveEditing = false;
            m_ImplantEditing = false;
            m_NerveEditing = false;

            if (m_CurrentNerve != null) {
                if (m_CurrentNerve.getCtrlPointCnt() < 2) {
                    m_Nerves.remove(new Integer(m_CurrentId));
                    m_CurrentNerve = null;
                    m_CurrentId = -1;
                }
                m_ImageController.setNerves(m_Nerves);
            }

            // Id 38 keeps the activated implant, because deActivateAllButImplantObjects leaves
            // m_CurrentImplant set; ids 32 and 27 clear every activation.
            if (id != 38) {
                deActivateObject();
            } else {
                deActivateAllButImplantObjects();
            }
        } else if (id == 79) {
            // Stored as well as applied so that implants added later start with the same extension
            // setting.
            m_ShowImplantExtension = on;

            for (ImplantModel implant : m_Implants.values()) {
                implant.showExtension(on);
            }

        } else if (id == 81) {
            // Stored as well as applied so that implants added later start with the same
            // safety-area setting.
            m_ShowImplantSafetyArea = on;

            for (ImplantModel implant : m_Implants.values()) {
                implant.showSafetyArea(on);
            }

        } else if (id == 93) {
        	// Id 93 switches centric mode only when the requested state differs. While centric
        	// mode is on, the linked cube orientation is detached from the panoramic one;
        	// switching it off attaches it again and reports a cube turn.
        	if (on != m_CentricMode) {
        		m_CentricMode = on;

        		m_PanOrientation.setLinkedCubeOrientationAttached(!m_CentricMode);

            	if (!m_CentricMode) {
            		m_PanOrientation.cubeTurned(true);
            	}
            }
        }
    }

    /**
     * Notifies view controller that the slice positions of the
     * image have changed.
     *
     * @param event  The slice change event.
     */
    @Override
    public void sliceChangePerformed(SliceChangeEvent event) {
        int id = event.getID();
        boolean changeOn = event.getChangeState();

        // Caches are cleared only once the change has finished (changeOn false), so they survive
        // while a slice is still being changed; listeners then get event 12 once per affected view
        // key. Ids 5, 16, 6 and 40 touch only the PP and CP caches.
        if (id == 5 || id == 16 || id == 6 || id == 40) {
            if (!changeOn) {
                for (SplineModel nerve : m_Nerves.values()) {
                    nerve.emptyCache("PP");
                    nerve.emptyCache("CP");
                }

                for (ImplantModel implant : m_Implants.values()) {
                    implant.empty2DCache("PP");
                    implant.empty2DCache("CP");
                }

				for (SurfaceOverlayModel implant : m_SurfaceOverlays.values()) {
					implant.empty2DCache("PP");
					implant.empty2DCache("CP");
				}

                fireModelChangeEvent(12, "PP", changeOn);
                fireModelChangeEvent(12, "CP", changeOn);
            }
        } else if (id == 17) {
            // Id 17 clears every view cache, including the TMJ cross-section caches, and notifies
            // all four keys PP, CP, CC and TC.
            if (!changeOn) {
                for (SplineModel nerve : m_Nerves.values()) {
                    nerve.emptyCache("PP");
                    nerve.emptyCache("CP");
                    nerve.emptyCache("CC");
                    nerve.emptyTMJCrossSecCache();
                }

                for (ImplantModel implant : m_Implants.values()) {
                    implant.empty2DCache("PP");
                    implant.empty2DCache("CP");
                    implant.empty2DCache("CC");
                    implant.emptyTMJCrossSec2DCache();
                }

				for (SurfaceOverlayModel implant : m_SurfaceOverlays.values()) {
					implant.empty2DCache("PP");
					implant.empty2DCache("CP");
					implant.empty2DCache("CC");
					implant.emptyTMJCrossSec2DCache();
				}

                fireModelChangeEvent(12, "PP", changeOn);
                fireModelChangeEvent(12, "CP", changeOn);
                fireModelChangeEvent(12, "CC", changeOn);
                fireModelChangeEvent(12, "TC", changeOn);
            }
        } else if (id == 4) {
            // Id 4 touches only the CC caches.
            if (!changeOn) {
                for (SplineModel nerve : m_Nerves.values()) {
                    nerve.emptyCache("CC");
                }

                for (ImplantModel implant : m_Implants.values()) {
                    implant.empty2DCache("CC");
                }

				for (SurfaceOverlayModel implant : m_SurfaceOverlays.values()) {
					implant.empty2DCache("CC");
				}

                fireModelChangeEvent(12, "CC", changeOn);
            }
        } else if (id == 33 || id == 35) {
            // Ids 33 and 35 touch only the TMJ cross-section caches; nerves have none to clear
            // here.
            if (!changeOn) {
                for (ImplantModel implant : m_Implants.values()) {
                    implant.emptyTMJCrossSec2DCache();
                }

				for (SurfaceOverlayModel implant : m_SurfaceOverlays.values()) {
					implant.emptyTMJCrossSec2DCache();
				}

                fireModelChangeEvent(12, "TC", changeOn);
            }
        } else if (id == 19 || id == 27) {
            // Ids 19 and 27 pick the caches by the event's key: explorer keys clear only explorer
            // caches, surgery keys only surgery caches, and any other key clears everything except
            // the explorer caches. Unlike the branches above, this one clears and fires even while
            // changeOn is true.
            String uiKey = event.getKey();

            if (Constant3D.keyOfExplorer(uiKey)) {
                for (SplineModel nerve : m_Nerves.values()) {
                    nerve.emptyExplorerCache();
                }

                for (ImplantModel implant : m_Implants.values()) {
                    implant.emptyExplorer2DCache();
                }

				for (SurfaceOverlayModel implant : m_SurfaceOverlays.values()) {
					implant.emptyExplorer2DCache();
				}
            } else if (Constant3D.keyOfSurgery(uiKey)) {
                for (SplineModel nerve : m_Nerves.values()) {
                    nerve.emptySurgeryCache();
                }

                for (ImplantModel implant : m_Implants.values()) {
                    implant.emptySurgeryCache();
                }

				for (SurfaceOverlayModel implant : m_SurfaceOverlays.values()) {
					implant.emptySurgeryCache();
				}
            }else {
                for (SplineModel nerve : m_Nerves.values()) {
                    nerve.emptyButExplorerCache();
                }

                for (ImplantModel implant : m_Implants.values()) {
                    implant.emptyButExplorer2DCache();
                }

				for (SurfaceOverlayModel implant : m_SurfaceOverlays.values()) {
					implant.emptyButExplorer2DCache();
				}
            }

            fireModelChangeEvent(12, uiKey, changeOn);
        } else if (id == 2) {
        	// The remaining ids only forward event 12 for the given key and clear no caches.
        	fireModelChangeEvent(12, event.getKey(), changeOn);

        } else if (id == 12) {
			fireModelChangeEvent(12, event.getKey(), changeOn);
        } else if (id == 31) {
            fireModelChangeEvent(12, "TC", changeOn);
        } else if (id == 0) {
            fireModelChangeEvent(12, "PP", changeOn);
            fireModelChangeEvent(12, "CP", changeOn);
        } else if (id == 1 || id == 45) {
            fireModelChangeEvent(12, "CC", changeOn);
        }
    }

    /**
     * Replaces each map with a new empty one instead of clearing it, so maps handed out earlier
     * keep their content. The shape caches and the generic mesh are kept.
     */
    public void clearData() {
        m_Implants = new HashMap<Integer, ImplantModel>();
        m_SurfaceOverlays = new HashMap<Integer, SurfaceOverlayModel>();
        m_Nerves = new HashMap<Integer, SplineModel>();
        m_VoxCache = new Hashtable<String, byte[]>();
        fireModelChanges();
    }

    /**
     * Replaces only the overlay map and fires all three model change events.
     */
    public void clearSurfaceOverlaysData() {
        m_SurfaceOverlays = new HashMap<Integer, SurfaceOverlayModel>();
        fireModelChanges();
    }

	/**
	 * Sets export coordinates on every overlay, including inactive ones; onExportDone clears them
	 * again and is expected after the export.
	 */
	public void onExport(boolean uniteTeeth) {
		for (SurfaceOverlayModel model : m_SurfaceOverlays.values()) {
			model.updateExportCoordinates(uniteTeeth);
		}
	}

	public void onExportDone() {
		for (SurfaceOverlayModel model : m_SurfaceOverlays.values()) {
			model.getSurfaceOverlay().setExportCoords(null);
		}
	}

    /**
     * Rebuilds all state from the controller. Implants get the current display, extension and
     * safety settings in parallel; activation is cleared; collisions are recomputed without the
     * dialog; events 10 and 1 are fired; then stored overlays are prepared in parallel, STL models
     * converted from image attributes are added under new ids, and event 3 is fired last.
     */
    public void resetData() {
        // 	from controller - forget previous state of implants
        // 	(but retain data files info within cache)

		// set up the implant models in parallel
		m_Implants = m_ImageController.getImplants();
		// Snapshot of the map values, so each worker can index its own range of the array instead
		// of iterating the shared map.
		final ImplantModel[] implantModels = new ImplantModel[m_Implants.size()];
		m_Implants.values().toArray(implantModels);

		ProcessTools.ParallelPart inner = new ProcessTools.ParallelPart() {

			@Override
			public void runWithRange(int min, int max, int threadno) {
				for (int i = min; i < max; i++) {
					implantModels[i].setImplantPlanModel(ImplantPlanModel.this);
					implantModels[i].updateVoxelFile();
					implantModels[i].showExtension(m_ShowImplantExtension);
					implantModels[i].showSafetyArea(m_ShowImplantSafetyArea);
					implantModels[i].setExtensionDiameter_mm(m_ImplantExtensionDiameter);
					implantModels[i].setExtensionLength_mm(m_ImplantExtensionLength);
					implantModels[i].setImplantSafetyDistance_mm(m_SafetyDistImplantToImplant);
					implantModels[i].setNerveSafetyDistance_mm(m_SafetyDistImplantToNerve);				}
			}

			@Override
			public String getName() {
				return "ImplantPlanModel:resetData";
			}
		};
		// Each index range goes to one runWithRange call, so no implant model is prepared by two
		// threads.
		ProcessTools.parallelizeThis(inner, implantModels.length);

        //load nerves from controller
        m_Nerves = m_ImageController.getNerves();

        // The activated objects are cleared because they belong to the old maps, not to the ones
        // just loaded.
        m_CurrentId = -1;
        m_CurrentImplant = null;
        m_CurrentSurfaceOverlay = null;
        m_CurrentNerve = null;

        // Fast 2d-collision check
        checkCollisionsImplantToImplant(false);
        // false keeps the collision dialog closed while a plan is being loaded.
        checkCollisionsImplantToNerve(false);

        fireModelChangeEvent(10);
        fireModelChangeEvent(1);

		// set up the surface overlay models in parallel
		m_SurfaceOverlays = m_ImageController.getSurfaceOverlays();
		final SurfaceOverlayModel[] models = new SurfaceOverlayModel[m_SurfaceOverlays.size()];
		m_SurfaceOverlays.values().toArray(models);

		inner = new ProcessTools.ParallelPart() {

			@Override
			public void runWithRange(int min, int max, int threadno) {
				for (int i = min; i < max; i++) {
					models[i].setImplantPlanModel(ImplantPlanModel.this);
					models[i].updateVoxelFile();
				}
			}

			@Override
			public String getName() {
				return "ImplantPlanModel:resetData";
			}
		};
		// Overlays are prepared in a second parallel pass only after the implant events have been
		// fired.
		ProcessTools.parallelizeThis(inner, models.length);

		// load STL files into surface overlays
		Vector<SurfaceOverlayModel> convertedSTLImplants = m_ImageController.convertCImageAttributeStoredSTLModels(m_PanOrientation);

		// Converted models get new ids here and are also registered with the controller, unlike
		// the stored overlays above, which came from it.
		for (SurfaceOverlayModel model : convertedSTLImplants) {
			int id = getNewId();
			model.setImplantPlanModel(this);
			model.updateVoxelFile();
			model.setId(id);
			m_SurfaceOverlays.put(id, model);
			m_ImageController.addSurfaceOverlay(model);
		}

        fireModelChangeEvent(3);
    }

    /**
     * Fires the nerve, implant and surface overlay events in that order.
     */
    public void fireModelChanges() {
        fireModelChangeEvent(10);
        fireModelChangeEvent(1);
        fireModelChangeEvent(3);
    }

    /**
     * Returns null when the cache is gone or no file name is given. The cache key is the file name
     * alone, so the same name under two geometry paths returns the bytes loaded first. A failed
     * read is not cached, so the next call tries again.
     */
    public byte[] getVoxBytes(String geometryPath, String stlFile) {
        if (m_VoxCache == null || stlFile == null) {
            return null;
        }

        if (m_VoxCache.containsKey(stlFile)) {
            return m_VoxCache.get(stlFile);
        } else {
            String voxFile = m_ImageController.getVoxFile(geometryPath, stlFile);

            byte[] voxBytes = Obfuscator.getCryptedFileAsByteArray(voxFile);
            if (voxBytes != null) m_VoxCache.put(stlFile, voxBytes);
            return voxBytes;
        }
    }

    /**
     * Same lookup as getVoxBytes, but the generic bytes come from a base resource stored under a
     * fixed key; a null result is not cached.
     */
    public byte[] getGenericVoxBytes(){
    	if (m_VoxCache.containsKey("generic_implant.voxo")) {
            return m_VoxCache.get("generic_implant.voxo");
        }else{
        	//put generic implant
        	byte[] voxBytes=ResBase.getGenericPath("generic_implant.voxo");
        	if (voxBytes != null) m_VoxCache.put("generic_implant.voxo", voxBytes);
            return voxBytes;
        }
    }

    /**
     * Returns the live value view of the normal-view shape cache only; surgery shapes are not
     * included.
     */
    public Collection<Shape3D> getSTLShapes() {
    	return m_Shape3DCache.values();
    }

    public boolean setSurfaceOverlayShape(SurfaceOverlayModel surf) {
    	return m_ImageController.setSurfaceOverlayShape(surf);
    }

	public boolean setSurfaceOverlayShape(SurfaceOverlayModel surf, double pixelSize, int zSize) {
		return m_ImageController.setSurfaceOverlayShape(surf, pixelSize, zSize);
	}

    /**
     * Looks up the cache chosen by isSurgerySurface, then asks the controller for the file path; a
     * missing file gives null without caching. The color is used only when the shape is first
     * loaded; a cached shape is returned with the color it was built with.
     */
    public Shape3D getSTLShape(String geometryPath, String file, Color color, boolean isSurgerySurface){

    	Shape3D shape = null;

    	HashMap<String, Shape3D> shape3DCache = m_Shape3DCache;
    	if (isSurgerySurface) {
			shape3DCache = m_Shape3DCacheSurgery;
		}

    	if (shape3DCache.containsKey(file)) {
    		shape = (Shape3D) shape3DCache.get(file);
        } else {
            String fileName = m_ImageController.getStlFile(geometryPath, file);

            if (fileName == null) { // file not found
            	shape = null;
            } else {
				// Names ending in .STLO (any case, surrounding spaces ignored) are read into a
				// byte array and parsed from memory; other names are loaded from the path. A
				// failed byte read is logged twice and returns null without caching, so the next
				// call retries.
				if (fileName.trim().toUpperCase().endsWith(".STLO")) {
					byte[] stlBytes = Obfuscator.getCryptedFileAsByteArray(fileName);

					if (stlBytes != null) {
						STLObjectJ3D stlo = new STLObjectJ3D(stlBytes, color);
						shape = stlo.getShape(false, false, false, false);
						shape3DCache.put( file, shape);
					} else {
						String errMsg = "CubeRenderer:getStlShape() - Failed to load geometry " +fileName;
						RxLogWriter.LOG.info(errMsg, true);
						RxLogWriter.LOG.error(errMsg);
						shape =null;
					}
				} else {

					STLObjectJ3D stlo=new STLObjectJ3D(fileName, color);

					shape=stlo.getShape();

					shape3DCache.put(file, shape);
				}
			}
        }
		return shape;
	}

    /**
     * Returns the vertices of the generic implant mesh, parsing the base resource on the first
     * successful call only. When the resource cannot be read, the failure is logged and null is
     * returned, and the next call tries again.
     */
    public Point3d[] getGenericSTLVertices(){
    	if(m_GenericImplantObj3D!=null)
    		return m_GenericImplantObj3D.getVertices();

    	byte[] stlBytes=ResBase.getGenericPath("generic_implant.stlo");
    	if (stlBytes != null) {
			m_GenericImplantObj3D =new STLObjectJ3D(stlBytes);
    		return m_GenericImplantObj3D.getVertices();

    	} else {
			String errMsg = "CubeRenderer:getGenericSTLVertices() - Failed to load generic vertices " +"generic_implant.stlo";
			RxLogWriter.LOG.info(errMsg, true);
			RxLogWriter.LOG.error(errMsg);
		}
    	return null;
    }

    public int getCurrentId() {
        return m_CurrentId;
    }

    /**
     * True when an implant or a surface overlay is activated; an activated nerve does not count.
     */
    public boolean isOverlayActivated() {
    	return (surfaceOverlayActivated() || implantActivated() ? true : false);
    }

    public boolean surfaceOverlayActivated() {

    	if (m_CurrentSurfaceOverlay != null) return true;
    	return false;
	}

    public boolean surfaceOverlayActivated(int id) {
		if (m_CurrentSurfaceOverlay != null && m_CurrentSurfaceOverlay.getId() == id)
			return true;
		return false;
	}

	/**
	 * True only when the activated overlay is a segmented tooth; the next method checks for tooth
	 * navigation info in the same way.
	 */
	public boolean segmentedToothActivated() {

		if (m_CurrentSurfaceOverlay != null && m_CurrentSurfaceOverlay.isSegmentedTooth())
			return true;
		return false;
	}

	public boolean toothNavActivated() {

		if (m_CurrentSurfaceOverlay != null && m_CurrentSurfaceOverlay.isToothNavigationInfo())
			return true;
		return false;
	}

    public boolean implantActivated() {
    	if (m_CurrentImplant != null) return true;
    	return false;
    }

	public boolean implantActivated(int id) {
		if (m_CurrentImplant != null && m_CurrentImplant.getId() == id)
			return true;
		return false;
	}

    @Override
    public CImplant getCurrentImplant() {
        if (m_CurrentImplant != null) return m_CurrentImplant.getImplant();
        return null;
    }

    @Override
    public CSurfaceOverlay getCurrentSurfaceOverlay() {
		if (m_CurrentSurfaceOverlay != null) return m_CurrentSurfaceOverlay.getSurfaceOverlay();
		return null;
	}

    public AbutmentModel getCurrentAbutmentModel() {
        if (m_CurrentImplant != null) return m_CurrentImplant.getAbutmentModel();
        return null;
    }

    public IVoxelSource getAbutmentVoxelSource() {
        AbutmentModel abutmentModel = getCurrentAbutmentModel();
        if (abutmentModel != null) return abutmentModel.getVoxelSource();
        return null;
    }

    /**
     * Reports 1 whenever an implant is activated and -1 otherwise; the implant's own type is not
     * consulted.
     */
    @Override
    public int getImplantType() {
        if (m_CurrentImplant != null) return 1;
        return -1;
    }

    public ImplantModel getCurrentImplantModel() {
        return m_CurrentImplant;
    }

    public SurfaceOverlayModel getCurrentSurfaceOverlayModel() {
        return m_CurrentSurfaceOverlay;
    }

    /**
     * An activated implant takes precedence over an activated overlay; nerves are never returned
     * here.
     */
    public OverlayModel getCurrentModel() {
        if (m_CurrentImplant != null) {
			return m_CurrentImplant;
		} else if (m_CurrentSurfaceOverlay != null) {
			return m_CurrentSurfaceOverlay;
		}
		return null;
    }

    public SplineModel getCurrentNerve() {
        return m_CurrentNerve;
    }

    public HashMap<Integer, SplineModel> getNerves() {
        return m_Nerves;
    }

    /**
     * Returns the live map, so callers see and can change the model's own implants.
     */
    public HashMap<Integer, ImplantModel> getImplantModels() {
        return m_Implants;
    }

    /**
     * New map with only pro-model screws, keyed by the same ids as the full map.
     */
    public HashMap<Integer, ImplantModel> getProModelImplantModels() {
		HashMap<Integer, ImplantModel> implants = new HashMap<Integer, ImplantModel>();

		for (Integer key : m_Implants.keySet()) {
			ImplantModel implant = m_Implants.get(key);
    	    if (implant.isProModelScrew()) {
				implants.put(key, implant);
			}
		}

    	return implants;
	}

    /**
     * Returns a new map holding only the active overlays, so changes to the returned map do not
     * reach the model.
     */
    public HashMap<Integer, SurfaceOverlayModel> getSurfaceOverlayModels() {
        return getActiveSurfaceOverlaysOnly();
    }

    /**
     * Re-keys overlays after they were saved under new ids; the argument maps each old id to the
     * saved SurfaceOverlay that carries the new id. Matching models are collected first because
     * the second loop removes and inserts entries in m_SurfaceOverlays, which would break
     * iteration over its own key set. Example: old id 12 mapped to an overlay with id 57 removes
     * the model under 12, gives it the new overlay, resets its ids and stores it under 57.
     */
    public void replaceSavedSurfaceOverlayIDs(HashMap<Integer, SurfaceOverlay> surfIdsBeforeAfter) {
        if (surfIdsBeforeAfter != null && !surfIdsBeforeAfter.isEmpty()) {
            // models with old ids
            HashMap<Integer, SurfaceOverlayModel> modelsToRemap = new HashMap<>();
            for (Integer id : m_SurfaceOverlays.keySet()) {
                if (surfIdsBeforeAfter.containsKey(id)) {
                    SurfaceOverlayModel som = m_SurfaceOverlays.get(id);
                    modelsToRemap.put(id, som);
                }
            }
            int updated = 0;
            int updatedNerves = 0;
            for (Integer oldId : modelsToRemap.keySet()) {
                // switch model ids
                SurfaceOverlayModel som = modelsToRemap.get(oldId);
                if (surfIdsBeforeAfter.containsKey(oldId)) {
                    SurfaceOverlay newSurf = surfIdsBeforeAfter.get(oldId);
                    int newId = newSurf.getSurfaceOverlayID();
                    // update model surf and key
                    m_SurfaceOverlays.remove(oldId);

                    // update models that depend on overlay id
                    som.getSurfaceOverlay().setSurfaceOverlay(newSurf);
                    // An STL nerve model also moves the first nerve annotation that pointed at its
                    // old id; when any nerve moved, the nerves are sent to the controller again.
                    if (som.isSTLNerveModel()) {
                        for (SplineModel x : m_Nerves.values()) {
                            if (x.getSurfaceOverlayID() == oldId) {
                                x.setSurfaceOverlayID(newId);
                                updatedNerves++;
                                break;
                            }
                        }
                    }
                    som.resetIds();
                    m_SurfaceOverlays.put(newId, som);
                    updated++;
                }
            }
            RxLogWriter.LOG.debug("replaceSavedSurfaceOverlayIDs updated IDs: " + updated);
            if (updatedNerves > 0) {
                reloadNerves();
            }
            fireModelChangeEvent(3);
        }
        else {
            RxLogWriter.LOG.debug("replaceSavedSurfaceOverlayIDs updated no IDs as the list was empty");
        }
    }

    /**
     * Counts only models whose isImplant is true; other implant-model kinds in the map do not make
     * this return true.
     */
    public boolean hasImplants() {
    	for (ImplantModel model : m_Implants.values()) {
    		if (model.isImplant()) return true;
    	}

    	return false;
    }

    /**
     * Like the checks below, looks only at active overlays.
     */
    public boolean hasIOScans() {
    	for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {
    		if (model.isDentalModel()) return true;
    	}

    	return false;
    }

    public boolean hasSegmentedTeeth() {
    	for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {
    		if (model.isSegmentedTooth()) return true;
    	}

    	return false;
    }

    /**
     * Dental models, imported crowns and segmented objects all count as fitted models.
     */
    public boolean hasFittedModels() {
    	for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {
    		if (model.isDentalModel() || model.isImportedCrown() || model.isSegmentedObject()) return true;
		}

		return false;
	}

    public boolean hasSurgiGuides() {
    	for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {
    		if (model.isSurgiGuide()) return true;
		}

		return false;
	}

	public boolean hasToothNavigationInfo() {
		for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {
			if (model.isToothNavigationInfo()) return true;
		}

		return false;
	}

    /**
     * Implants are copied first and active overlays second, so if an id occurs in both maps the
     * overlay replaces the implant in the result.
     */
    public HashMap<Integer, OverlayModel> getOverlayModels() {
    	HashMap<Integer, OverlayModel> models = new HashMap<>();
    	models.putAll(m_Implants);
    	models.putAll(getActiveSurfaceOverlaysOnly());
    	return models;
    }

    /**
     * Shortcut for the main overload with no orientation matrix and type -1, so the default type
     * is kept and the implant is registered with the controller.
     */
    public void addImplant(Point3d point1, double length, double diameter, Color color, boolean useCentricOrientation) {
        addImplant(point1, length, diameter, color, useCentricOrientation, null, -1);
    }

    /**
     * Length is in voxels: point2 starts length voxels above point1 along z, and both points are
     * then rotated into place. Example: point1 (100, 80, 50) with length 50 gives point2 (100, 80,
     * 100) before rotation. An explicit matrix wins over centric mode, which wins over the
     * panoramic rotation; with none of them the implant stays parallel to z.
     */
    public ImplantModel addImplant(Point3d point1, double length, double diameter, Color color, boolean useCentricOrientation, Matrix4d screwOrientMat, int type) {
		Point3d rpoint1 = point1;
        Point3d rpoint2 = new Point3d(point1);

        rpoint2.z += length;

        // The matrix is rewritten in place as T * M * inverse(T), with T the translation to
        // point1, so it rotates about point1 instead of the origin. point1 is the pivot and stays
        // put; only point2 is transformed. The caller's matrix object is changed by this.
        if (screwOrientMat != null) {
            Matrix4d translateToRotationPoint = new Matrix4d();
            translateToRotationPoint.setIdentity();
            translateToRotationPoint.setTranslation(new Vector3d(rpoint1.x, rpoint1.y, rpoint1.z));

            Matrix4d translateToRotationPointInv = new Matrix4d(translateToRotationPoint);
            translateToRotationPointInv.invert();

            screwOrientMat.mul(screwOrientMat, translateToRotationPointInv);
            screwOrientMat.mul(translateToRotationPoint, screwOrientMat);

            screwOrientMat.transform(rpoint2);
        } else if (useCentricOrientation && m_CentricMode && m_PanOrientation.hasLinkedOrientation()) {
            RotationMatrix matrix = m_PanOrientation.getLinkedOrientation().getRotationMatrix();
            rpoint1 = matrix.rotatePoint(point1);
            rpoint2 = matrix.rotatePoint(rpoint2);
        } else if (m_PanOrientation.rotationSet()) {
            RotationMatrix matrix = m_PanOrientation.getRotationMatrix();
            rpoint1 = matrix.rotatePoint(point1);
            rpoint2 = matrix.rotatePoint(rpoint2);
        }

        ImplantModel implant = new ImplantModel(m_ImageController.getImageID(), color, rpoint1, rpoint2, length, diameter, m_ImageController.getPixelSizeMM());
        implant.setId(getNewId());
        implant.setImplantPlanModel(this);
        implant.showExtension(m_ShowImplantExtension);
        implant.showSafetyArea(m_ShowImplantSafetyArea);
        implant.setExtensionDiameter_mm(m_ImplantExtensionDiameter);
        implant.setExtensionLength_mm(m_ImplantExtensionLength);
        implant.setImplantSafetyDistance_mm(m_SafetyDistImplantToImplant);
        implant.setNerveSafetyDistance_mm(m_SafetyDistImplantToNerve);

        implant.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());
        // Type -1 keeps the model's default type. An implant of type 7 is kept only in this
        // model's map and is not passed to the controller.
        if (type != -1) implant.getImplant().setType(type);
        if (type != 7) m_ImageController.addImplant(implant);

        // Activation is cleared here and set again at the end through activateImplant, which fires
        // event 2 for the new implant.
        m_CurrentImplant = null;
        m_CurrentId = -1;

        Integer ID = new Integer(implant.getId());
        m_Implants.put(ID, implant);
        m_ObjectActivated = false;
        m_NerveEditing = false;
        m_ImplantEditing = true;
        // Turns the implant about its axis to match the current panoramic curve before the
        // collision checks see it.
        implant.alignRotationToPanoramicCurve(m_ImageController.getCurrentPanoramicCurve(false));

        // The dialog may open for a new collision; event 14 is fired only when the nerve collision
        // state changed.
        checkCollisionsImplantToImplant(true);
        if (checkCollisionsImplantToNerve(true)) fireModelChangeEvent(14);
        fireModelChangeEvent(1);

        activateImplant(implant.getId());

        return implant;
    }

    /**
     * Does nothing without an activated implant. A copy of a library implant keeps the library,
     * sleeve library and tooth number. A plain implant is rebuilt from its size, converted from mm
     * to voxels: 12 mm length at 0.25 mm pixels gives 48 voxels.
     */
    public void copyCurrentImplant(Point3d point, boolean useCentricOrientation){
        if(m_CurrentImplant!=null){
        	CImplantLib impLib = m_CurrentImplant.getCImplantLib();
        	CImplant impl = m_CurrentImplant.getImplant();

        	if (impLib != null) {
        		CSleeveLib sleeveLib = null;
        		CSleeve sleeve = null;
        		if (m_CurrentImplant.hasSleeve()) {
        			SleeveModel sleeveModel = m_CurrentImplant.getSleeveModel();
        			sleeveLib = sleeveModel.getCSleeveLib();
        			sleeve = sleeveModel.getSleeve();
        		}

				int tooth = 0;

				if (m_CurrentImplant != null && m_CurrentImplant.getImplant() != null && m_CurrentImplant.getImplant().getImplant() != null) {
					tooth = m_CurrentImplant.getImplant().getImplant().getToothNumber();
				}

        		addImplant(point, impl, impLib, sleeve, sleeveLib, tooth, useCentricOrientation);
        	} else {
        		double pixelSize=getPixelSize();

        		double length=m_CurrentImplant.getlength_mm()/pixelSize;
        		double diam =m_CurrentImplant.getDisplayDiameter_mm()/pixelSize;
        		Color color=m_CurrentImplant.getColor();

        		addImplant(point, length, diam, color, useCentricOrientation);
        	}
        }
    }

    /**
     * Returns without change when no library is given. The length comes from the library in mm and
     * is converted to voxels, for example 10 mm at 0.2 mm pixels gives 50. The orientation choice
     * is the same as in the other overload, without the matrix option.
     */
    public void addImplant(Point3d point1, CImplant aImplant, CImplantLib implantLib, CSleeve aSleeve, CSleeveLib sleeveLib, int toothNumber, boolean useCentricOrientation) {
		if (implantLib == null) return;

        Point3d rpoint1 = point1;
        Point3d rpoint2 = new Point3d(point1);

        double length = implantLib.getLength() / m_ImageController.getPixelSizeMM();

        rpoint2.z += length;

		if (useCentricOrientation && m_CentricMode && m_PanOrientation.hasLinkedOrientation()) {
			RotationMatrix matrix = m_PanOrientation.getLinkedOrientation().getRotationMatrix();
			rpoint1 = matrix.rotatePoint(point1);
			rpoint2 = matrix.rotatePoint(rpoint2);
		} else if (m_PanOrientation.rotationSet()) {
			RotationMatrix matrix = m_PanOrientation.getRotationMatrix();
			rpoint1 = matrix.rotatePoint(point1);
			rpoint2 = matrix.rotatePoint(rpoint2);
		}

        ImplantModel implant = new ImplantModel(m_ImageController.getImageID(), implantLib, rpoint1, rpoint2, m_ImageController.getPixelSizeMM());

		// Generic crowns get no tooth number.
		if (!implant.getImplant().isGenericCrown()) implant.getImplant().getImplant().setToothNumber(toothNumber);
        implant.setId(getNewId());
        implant.setImplantPlanModel(this);
        implant.showExtension(m_ShowImplantExtension);
        implant.showSafetyArea(m_ShowImplantSafetyArea);
        implant.setExtensionDiameter_mm(m_ImplantExtensionDiameter);
        implant.setExtensionLength_mm(m_ImplantExtensionLength);
        implant.setImplantSafetyDistance_mm(m_SafetyDistImplantToImplant);
        implant.setNerveSafetyDistance_mm(m_SafetyDistImplantToNerve);


        implant.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());

        // Only the color is taken from the template implant; geometry always comes from the
        // library.
        if (aImplant != null) {
        	implant.getImplant().getImplant().setColor(aImplant.getImplant().getColor());
        }

        // With a sleeve library, the sleeve is placed at the first valid offset for the drilling
        // depth, that is catalog length plus drill tip length. If no offset fits, the implant is
        // added without a sleeve.
        if (sleeveLib != null) {

        	Vector<ValidSleeveStep> offsets = sleeveLib.getValidOffsets(implantLib.getCatalogLength() + implantLib.getDrillTipLength(), false);

        	SleeveModel newSleeveModel = null;

        	if (!offsets.isEmpty()) {
	        	double implantOffset = offsets.get(0).getOffset();
	        	double drillKeyHeight = offsets.get(0).getDrillKeyHeight();

	            LinkedList<Point3d> sleevePnts = implant.getSleeveCtrls(sleeveLib.getTotalHeight(), implantOffset, drillKeyHeight);
				rpoint1 = sleevePnts.get(0);
				rpoint2 = sleevePnts.get(1);

				SleeveModel sleeve = new SleeveModel(sleeveLib, rpoint1, rpoint2, m_ImageController.getPixelSizeMM());
				sleeve.setImplantSleeveOffsets(offsets, implant.getImplant().getCatalogLength(), implantLib.getDrillTipLength(), true);
				sleeve.setImplantPlanModel(this);
				sleeve.setId(getNewId());
				sleeve.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());

				// m_CurrentImplant is still the source implant here (it is cleared below), so a
				// copy made by copyCurrentImplant takes over its sleeve color.
				if (m_CurrentImplant != null && m_CurrentImplant.getSleeveModel() != null) sleeve.setColor(m_CurrentImplant.getSleeveModel().getColor());

				implant.setSleeve(sleeve);

				newSleeveModel = sleeve;
        	}

            if (newSleeveModel != null) newSleeveModel.setSleeveAttributes(sleeveLib.getSleeveAttributes());

			newSleeveModel = null;
        }

		// A template sleeve's color is applied last and overrides the color taken above.
		if (aSleeve != null && implant.getImplant() != null && implant.getImplant().getSleeve() != null) {
			implant.getImplant().getSleeve().setColor(aSleeve.getColor());
		}

        m_ImageController.addImplant(implant);

        m_CurrentImplant = null;
        m_CurrentId = -1;

        Integer ID = new Integer(implant.getId());
        m_Implants.put(ID, implant);
        m_ObjectActivated = false;
        m_NerveEditing = false;
        m_ImplantEditing = true;
        implant.alignRotationToPanoramicCurve(m_ImageController.getCurrentPanoramicCurve(false));

        checkCollisionsImplantToImplant(true);
        if (checkCollisionsImplantToNerve(true)) fireModelChangeEvent(14);
        fireModelChangeEvent(1);

        activateImplant(implant.getId());
    }

    /**
     * Ids below 1 are replaced with a new id, which is also written back into the model. The model
     * is not passed to the controller and no collision check runs; the method always returns true.
     */
    public boolean addImplantModel(ImplantModel implant) {
        Integer ID = new Integer(implant.getId());

        if (ID.intValue() < 1) {
            ID = getNewId();
            implant.setId(ID);
        }

        m_CurrentImplant = null;
        m_CurrentId = -1;

        m_Implants.put(ID, implant);
        m_ObjectActivated = false;
        m_NerveEditing = false;
        m_ImplantEditing = true;
        fireModelChangeEvent(1);

        return true;
    }

    /**
     * Does nothing without an activated implant. The implant works out the abutment's two control
     * points from the library length and implant overlap; the abutment then replaces any existing
     * one on the implant and the controller is updated.
     */
    public void addAbutment(CAbutmentLib abutmentLib){
    	if (m_CurrentImplant == null) return;

        LinkedList<Point3d> abutPnts = m_CurrentImplant.getAbutmentCtrls(abutmentLib.getAbutmentLength(), abutmentLib.getImplantOverlap());
        Point3d rpoint1 = abutPnts.get(0);
        Point3d rpoint2 = abutPnts.get(1);

        AbutmentModel abutment = new AbutmentModel(m_ImageController.getImageID(), abutmentLib, rpoint1, rpoint2, m_ImageController.getPixelSizeMM());
    	abutment.setCtrlPnts(rpoint1, rpoint2);

    	abutment.setId(getNewId());
        abutment.setImplantPlanModel(this);
        abutment.showExtension(m_ShowImplantExtension);

        abutment.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());

    	m_CurrentImplant.setAbutment(abutment);
    	m_ImageController.updateImplant( m_CurrentImplant);
        fireModelChangeEvent(1);
    }

    /**
     * Same as the library overload, but built from abutment data with its voxel source and the
     * panoramic orientation.
     */
    public void addAbutment(Abutment abutment, IVoxelSource abutmentData){
    	if (m_CurrentImplant == null) return;

        LinkedList<Point3d> abutPnts = m_CurrentImplant.getAbutmentCtrls(abutment.getAbutmentLength(), abutment.getImplantOverlap());
        Point3d rpoint1 = abutPnts.get(0);
        Point3d rpoint2 = abutPnts.get(1);

        AbutmentModel abutmentModel = new AbutmentModel(abutment, abutmentData, rpoint1, rpoint2, m_ImageController.getPixelSizeMM(), m_PanOrientation);
    	abutmentModel.setCtrlPnts(rpoint1, rpoint2);

		abutmentModel.setId(getNewId());
        abutmentModel.setImplantPlanModel(this);
        abutmentModel.showExtension(m_ShowImplantExtension);

        abutmentModel.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());

    	m_CurrentImplant.setAbutment(abutmentModel);
    	m_ImageController.updateImplant( m_CurrentImplant);
        fireModelChangeEvent(1);
    }

    /**
     * Gives the overlay a stored original file under a random name, either from the supplied bytes
     * or by copying its current original file, and points the overlay at that path before anything
     * else reads it.
     */
    public SurfaceOverlayModel addSurfaceOverlay(CSurfaceOverlay cso, byte[] modelFileAsBytes, String fileSuffix) {
        String path = null;
        if (modelFileAsBytes != null) {
            path = m_ImageController.saveOriginalFileBytes(modelFileAsBytes, UUID.randomUUID().toString(), fileSuffix);
        }
        else {
            path = m_ImageController.copyBinaryFile(cso.getSurfaceOverlay().getOriginalFile(), UUID.randomUUID().toString(),
                m_ImageController.getCImage(), fileSuffix);
        }

        // update surface overlay with new path
        cso.getSurfaceOverlay().setOriginalFile(path);

        // load the model data from the original file if it is missing
        if (cso.getVerticesF() == null || cso.getVerticesF().length < 1 ||
            cso.getAllIndices() == null || cso.getAllIndices().length < 1 ||
            cso.getNormalsF() == null || cso.getNormalsF().length < 1) {
            // Geometry is reloaded from the stored original when any of vertices, indices or
            // normals is missing or empty.
            RxVersionConverter.loadCSurfaceOverlayFromOrigFile(cso, path, modelFileAsBytes);
        }

        // The controller returns the overlay object to keep using, so the local reference is
        // replaced.
        cso = m_ImageController.saveSurfaceOverlayBytes(cso);

        if (path == null || path.isEmpty()) {
            RxLogWriter.LOG.info("Unexpected: could not determine original file path for model: " + cso.getId());
        }
        SurfaceOverlayModel surfModel = new SurfaceOverlayModel(cso, m_ImageController.getPixelSizeMM());
        surfModel.setImplantPlanModel(this);

        m_ImageController.setSurfaceOverlayShape(surfModel);

        // Surgical guides start locked.
        if (surfModel.isSurgiGuide()) {
        	surfModel.setLocked(true);
		}

        surfModel.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());

        int id = cso.getId();
        m_SurfaceOverlays.put(id, surfModel);
        m_ImageController.addSurfaceOverlay(surfModel);

        // An overlay with data position 0 makes the dental models have their jaw positions worked
        // out again from their heights.
        if (cso.getSurfaceOverlay().getDataPosition() == 0) {
			checkDentalModelPosition();
		}

        fireModelChangeEvent(3);

        return surfModel;
    }

	/**
	 * Throws IllegalArgumentException when vertices or indices are null. Unlike the byte-array
	 * overload it handles no original file, and it fires event 3 only when updateViews is true.
	 */
	public SurfaceOverlayModel addSurfaceOverlay(CSurfaceOverlay cso, boolean updateViews) {
		if (cso.getVerticesF() == null || cso.getAllIndices() == null){
			throw new IllegalArgumentException();
		}
    	cso = m_ImageController.saveSurfaceOverlayBytes(cso);

    	SurfaceOverlayModel surfModel = new SurfaceOverlayModel(cso, m_ImageController.getPixelSizeMM());
		surfModel.setImplantPlanModel(this);

		m_ImageController.setSurfaceOverlayShape(surfModel);

		if (surfModel.isSurgiGuide()) {
			surfModel.setLocked(true);
		}

		surfModel.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());

		int id = cso.getId();
		m_SurfaceOverlays.put(id, surfModel);
		m_ImageController.addSurfaceOverlay(surfModel);

		if (cso.getSurfaceOverlay().getDataPosition() == 0) {
			checkDentalModelPosition();
		}

		if (updateViews) {
			fireModelChangeEvent(3);
		}

		return surfModel;
	}

    /**
     * Acts only when exactly two dental models exist. The one whose shape centre has the larger z
     * gets data position 1 and the other gets 2; with equal z the second model in map order gets
     * 1. Example: centres at z 80 and 40 give the first model position 1 and the second position
     * 2.
     */
    public void checkDentalModelPosition() {
		List<SurfaceOverlayModel> dentalModels = m_SurfaceOverlays.values().stream().filter(x -> x.isDentalModel()).collect(Collectors.toList());

		if (dentalModels.size() == 2) {
			SurfaceOverlayModel first = dentalModels.get(0);
			SurfaceOverlayModel last = dentalModels.get(1);

			Point3d center1 = first.getShapeCenter();
			Point3d center2 = last.getShapeCenter();

			if (center1.z > center2.z) {
				RxLogWriter.LOG.error("center1.z > center2.z");
				first.setDataPosition(1);
				last.setDataPosition(2);
			} else {
				RxLogWriter.LOG.error("center1.z < center2.z");
				first.setDataPosition(2);
				last.setDataPosition(1);
			}
		}
	}

	/**
	 * Stores the model under its own id, replacing any model already there; the controller is not
	 * told. Always returns true.
	 */
	public boolean addSurfaceOverlay(SurfaceOverlayModel som, boolean refreshListeners) {
		m_SurfaceOverlays.put(som.getId(), som);
        if(refreshListeners){
            fireModelChangeEvent(3);
        }
		return true;
	}

    /**
     * A selected segment gets the fixed highlight color and an unselected one light gray. The
     * overlay is matched by equals against the segment's surface presentation.
     */
    public void setBoneSegmentColor(CBoneSegment segment) {

		for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {
			if (model.getSurfaceOverlay().equals(segment.getSurfacePresentation())) {

				if (segment.isSelected_) {
					model.setColor(new Color(0x76DEEA));
				} else {
					model.setColor(Color.LIGHT_GRAY);
				}
			}
		}
	}

	/**
	 * Returns the overlay of type 15 whose surgery shape equals the picked node, or null. Overlays
	 * without a surgery branch group are skipped.
	 */
	public CSurfaceOverlay getPickedSurfaceSegment(Node node) {

		for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {

			if (model.getSurfaceOverlay().getType() == 15) {
				RxBranchGroup bg = model.getBranchGroupSurgery();

				if(bg != null) {
					Shape3D shape = (Shape3D) bg.getControlledImplant3D().getShape();

					if (shape != null && shape.equals(node)) {
						return model.getSurfaceOverlay();
					}
				}
			}
		}
		return null;
	}

    public void fireModelsChangedEvent() {
	    fireModelChangeEvent(3);
    }

    public void fireReluJobFinishedEvent() {
        fireModelChangeEvent(53);
    }

	public void fireReluObjectImportFinishedEvent() {
		fireModelChangeEvent(54);
	}

    /**
     * Visible and hidden use separate event codes, 55 and 56, rather than one code with a flag.
     */
    public void fireToggleReluObjectsVisibilityEvent(boolean visible) {
		if (visible) {
			fireModelChangeEvent(55);
		} else {
			fireModelChangeEvent(56);
		}
    }

	/**
	 * Builds the map of kept overlays instead of removing entries while iterating. Every removed
	 * overlay has its render cache flushed and is deleted in the controller, and an activation
	 * pointing at it is cleared. Event 3 is fired only when update is true.
	 */
	public void removeSurfaceOverlaysOfType(int type, boolean update) {
		HashMap<Integer, SurfaceOverlayModel> retainedModels = new HashMap<>();

    	for (Integer key : m_SurfaceOverlays.keySet()) {
            SurfaceOverlayModel model = m_SurfaceOverlays.get(key);

            if (model.getSurfaceOverlay().getType() != type) {
				retainedModels.put(key, model);
            } else {
            	model.flushSTLRendCache();
                m_ImageController.deleteSurfaceOverlay(model.getId());
                if (model.getId() == m_CurrentId) {
					m_CurrentId = -1;
					m_CurrentSurfaceOverlay = null;
				}
            }
        }

    	m_SurfaceOverlays = retainedModels;

    	for (Integer key : m_SurfaceOverlays.keySet()) {
    		System.err.println("ImplantPlaneModel - LIST : removeSurfaceOverlaysOfType: " + m_SurfaceOverlays.get(key).getSurfaceOverlay().getId() + " " + m_SurfaceOverlays.get(key).getSurfaceOverlay().getSurfaceOverlay().getCommentText() + " " + m_SurfaceOverlays.get(key).getSurfaceOverlay().getSurfaceOverlay().getStatus());
		}

    	if (update) {
			fireModelChangeEvent(3);
		}
	}


    /**
     * Removes the overlay only from this model; the controller copy is not deleted here. Always
     * returns true.
     */
    public boolean removeSurfaceOverlay(int id) {
        m_SurfaceOverlays.remove(id);
        fireModelChangeEvent(3);
        return true;
    }

    /**
     * Finds the key by equals and removes only the first match. Always returns true, even when
     * nothing matched.
     */
    public boolean removeSurfaceOverlay(SurfaceOverlayModel som, boolean refreshListeners) {
        int keyFinal = -1;

        for (int key : m_SurfaceOverlays.keySet()) {
            SurfaceOverlayModel mod = m_SurfaceOverlays.get(key);
            if (mod.equals(som)) {
                keyFinal = key;
                break;
            }
        }

        if (keyFinal > -1) m_SurfaceOverlays.remove(keyFinal);

        if (refreshListeners) {
        	fireModelChangeEvent(3);
        }

        return true;
    }

    /**
     * Keeps every overlay that is not of type 15 in a new map. No render cache is flushed, the
     * controller is not told and no event is fired; always returns true.
     */
    public boolean removeBoneSegmentSurfaceOverlays() {

    	HashMap<Integer, SurfaceOverlayModel> surfaceOverlays = new HashMap<Integer, SurfaceOverlayModel>();

    	for (int key : m_SurfaceOverlays.keySet()) {
            SurfaceOverlayModel mod = m_SurfaceOverlays.get(key);
			if (mod.getSurfaceOverlay().getType() != 15) {
				surfaceOverlays.put(key, mod);
			}
        }

    	m_SurfaceOverlays = surfaceOverlays;

        return true;
    }

	/**
	 * Returns the active overlay that isAddedLaterComparedTo ranks latest, or null when there are
	 * none.
	 */
	public SurfaceOverlayModel getLastSurfaceOverlay() {

    	SurfaceOverlayModel lastModel = null;

		for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {
            if (lastModel == null || model.isAddedLaterComparedTo(lastModel)) {
                lastModel = model;
            }
        }

		return lastModel;
	}

	public void fittingMatrixToPostOpOcclusionChanged() {
        fireModelChangeEvent(43);
	}

	/**
	 * Model names of every active segmented tooth, in map iteration order.
	 */
	public Vector<String> getSegmentedToothModels() {
		Vector<String> models = new Vector<>();

		for (SurfaceOverlayModel implant : getActiveSurfaceOverlaysOnly().values()) {
			if (implant.isSegmentedTooth()) {
				models.add(implant.getSurfaceOverlay().getSurfaceOverlay().getModel());
			}
		}

		return models;
	}

    /**
     * Sets editing and activation together; no object is activated or deactivated here.
     */
    public void setImplantEditing(boolean on) {
    	m_ImplantEditing = on;
    	m_ObjectActivated = on;
    }


    /**
     * Builds two new nerves from the given one under new ids, colored green and blue, and stores
     * them in the map fetched again from the controller. The given nerve is not removed, and event
     * 10 is fired.
     */
    public void cutNerve(SplineModel nerve, String ramusName, String mandibleName, LinkedList<Point3d> ramusPoints, LinkedList<Point3d> mandiblePoints) {
		ramusPoints = new LinkedList<Point3d>();
		mandiblePoints= new LinkedList<Point3d>();

        m_Nerves = m_ImageController.getNerves(); // from controller
        int id_front = getNewId();
        SplineModel nerveMandible = new SplineModel(id_front, nerve, Color.GREEN);
        nerveMandible.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());

        nerveMandible.setName(mandibleName);
        nerveMandible.setCtrlPoints(mandiblePoints);

        Integer ID_front = new Integer(id_front);
        m_Nerves.put(ID_front, nerveMandible);


        int id_back = getNewId();
        SplineModel nerveRamus = new SplineModel(id_back, nerve, Color.BLUE);
        nerveRamus.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());

        nerveRamus.setName(ramusName);

        nerveMandible.setCtrlPoints(ramusPoints);

        Integer ID_back = new Integer(id_back);
        m_Nerves.put(ID_back, nerveRamus);

        fireModelChangeEvent(10);
    }

    /**
     * Turning drawing on deactivates the current object and starts a new nerve with a new id as
     * the current object; endo nerves use the endo defaults. Turning it off ends the current nerve
     * and passes the nerve map back to the controller.
     */
    public void setNerveDrawing(boolean on, boolean endoNerve, boolean segmentedByRelu) {

        if (on) {
        	deActivateObject();
            m_Nerves = m_ImageController.getNerves(); // from controller

            // The new nerve's id becomes m_CurrentId so the map entry and the activation stay
            // linked until drawing ends.
            m_CurrentId = getNewId();

            m_ObjectActivated = true;

            SplineModel nerve = new SplineModel(m_CurrentId, (endoNerve) ? m_DefaultEndoNerveDiameter : m_DefaultNerveDiameter, (endoNerve) ? m_DefaultEndoNerveColor : m_DefaultNerveColor, m_ImageController.getPixelSizeMM(), true, endoNerve);
            nerve.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());

            nerve.setSegmentedByRelu(segmentedByRelu);
            nerve.setSurgeryNerveNeedsToUpdate(true);
            m_CurrentNerve = nerve;

            Integer ID = new Integer(m_CurrentId);
            m_Nerves.put(ID, nerve);

        } else if (m_CurrentNerve != null) {

            // A nerve with fewer than two control points is dropped instead of being kept.
            if (m_CurrentNerve.getCtrlPointCnt() < 2) {
                m_Nerves.remove(new Integer(m_CurrentId)); // <2 must be avoided!
                m_CurrentNerve = null;
                m_CurrentId = -1;
            } else {
                m_ObjectActivated = false;
                m_CurrentId = -1;

                // Endo nerves have their length measured once drawing is finished.
                if (m_CurrentNerve != null && m_CurrentNerve.isEndoNerve()) {
                	calculateCurrentEndoNerveLengthAndUpdateIt();
                }
            }

            m_NerveEditing = false;
            m_ImageController.setNerves(m_Nerves);

            fireModelChangeEvent(10);

        }

        // Whatever branch ran, the activation flag ends up equal to on.
        m_ObjectActivated = on;
    }

	/**
	 * Links the nerve to an overlay id; unknown nerve ids are ignored.
	 */
	public void updateSurfaceOverlayIdToNerveAnnotation(Integer nerveId, int surfaceOverlayId) {
		if (m_Nerves.containsKey(nerveId)) {
			SplineModel nerve = m_Nerves.get(nerveId);
			nerve.setSurfaceOverlayID(surfaceOverlayId);
		}
	}

    public void reloadNerves(){
        m_ImageController.setNerves(m_Nerves);

        fireModelChangeEvent(10);
    }

    /**
     * Requires m_CurrentNerve to be set. Measures the length and then calls updateNerve with the
     * nerve's own diameter, name and color.
     */
    public void calculateCurrentEndoNerveLengthAndUpdateIt() {
    	m_CurrentNerve.calculateLength();

    	updateNerve(m_CurrentNerve.getDiameter_mm(), m_CurrentNerve.getName(), m_CurrentNerve.getColor());
    }

    /**
     * Does nothing without a current nerve. The point is rotated into place before the nerve edits
     * its control points, and the coordinates are then recalculated.
     */
    public void editNervePoint(Point3d point, UserActionAdapter e) {
        RxLogWriter.LOG.debug("addNervePoint : (" + point.x + "," + point.y + "," + point.z + ")");

    	if (m_CurrentNerve == null) return;
    	Point3d rpoint = new Point3d(point.x, point.y, point.z);
        boolean nerveEditFromExplorerModule = e.getBooleanExtraParam(EXPLORER_MODULE_CALL);

    	// Explorer calls arrive already oriented, and points of ReLU-segmented nerves are also
    	// used as given. Otherwise centric mode uses the linked orientation and plain mode the
    	// panoramic rotation, if set.
    	if(!nerveEditFromExplorerModule){// orientation for explorer is already applied
			if (m_CentricMode && m_PanOrientation.hasLinkedOrientation() &&
			    !m_CurrentNerve.isSegmentedByRelu()) {
	    		RotationMatrix matrix = m_PanOrientation.getLinkedOrientation().getRotationMatrix();
	    		rpoint = matrix.rotatePoint(point);
	    	} else if (m_PanOrientation.rotationSet() &&
                !m_CurrentNerve.isSegmentedByRelu()) {
	    		RotationMatrix matrix = m_PanOrientation.getRotationMatrix();
	    		rpoint = matrix.rotatePoint(point);
	    	}
    	}

        m_CurrentNerve.editControlPoint(rpoint,e);
        m_CurrentNerve.calculateCoordinates();

    	// Collisions are checked only from two control points on; this path reports a nerve
    	// collision change with event 13 rather than 14.
    	if (m_CurrentNerve.getCtrlPointCount() > 0) {
    		if (m_CurrentNerve.getCtrlPointCount() > 1) {
    			if (checkCollisionsImplantToNerve(true)) fireModelChangeEvent(13);
    		}

    		m_CurrentNerve.setSurgeryNerveNeedsToUpdate(true);

    		fireModelChangeEvent(10);
    	}
    }

    /**
     * Only one event is fired, chosen by the activated object; with a nerve or nothing activated
     * nothing is fired.
     */
    public void nofityModelChange() {
    	if (m_CurrentImplant != null) fireModelChangeEvent(1);
		else if (m_CurrentSurfaceOverlay != null) fireModelChangeEvent(3);
    }

    /**
     * Relative move with an index and movement code. Implant editing or centric mode moves the
     * implant, or else the overlay; otherwise a nerve in editing mode moves the control point at
     * index. Without a nerve in editing mode only event 10 is fired.
     */
    public void move(Point3d point, int index, int movement) {
    	Point3d rpoint = new Point3d(point.x, point.y, point.z);

    	// An implant wins over an overlay; with neither activated the method returns without any
    	// event.
    	if (m_ImplantEditing || m_CentricMode) {
	    	if (m_CurrentImplant != null) {
		    	m_CurrentImplant.move(rpoint, movement);
		        m_ImageController.updateImplant(m_CurrentImplant);
		        if (m_CurrentNerve != null) m_CurrentNerve.setSurgeryNerveNeedsToUpdate(true);

		        checkCollisionsImplantToImplant(true);
                if (checkCollisionsImplantToNerve(true)) fireModelChangeEvent(14);
	        	fireModelChangeEvent(1);
	        } else if (m_CurrentSurfaceOverlay != null) {


				m_CurrentSurfaceOverlay.move(rpoint, movement);
				m_ImageController.updateSurfaceOverlay(m_CurrentSurfaceOverlay);


				fireModelChangeEvent(3);
	        } else {
		        return;
	        }
    	} else {
        	if (m_NerveEditing) {
        		RxLogWriter.LOG.debug("PlanController::move() nerveEditing");

        		// m_CurrentNerve is assumed set whenever m_NerveEditing is true.
        		m_CurrentNerve.move(rpoint, index, movement);
        		m_CurrentNerve.setSurgeryNerveNeedsToUpdate(true);
		        m_ImageController.setNerves(m_Nerves);

				if (checkCollisionsImplantToNerve(true)) fireModelChangeEvent(14);
		        fireModelChangeEvent(10);
			} else {
				RxLogWriter.LOG.debug("PlanController::move() nerveEditing false, skipped");
                fireModelChangeEvent(10);
            }
        }
    }

    /**
     * Absolute move to point, with the same target choice as the relative move. The nerve branch
     * runs the collision check but fires no collision event, only event 10.
     */
    public void move(Point3d point, String moduleKey) {
    	if (m_ImplantEditing || m_CentricMode) {
	    	if (m_CurrentImplant != null) {
		    	m_CurrentImplant.move(point);
		        m_ImageController.updateImplant(m_CurrentImplant);
		        checkCollisionsImplantToImplant(true);
                if (checkCollisionsImplantToNerve(true)) fireModelChangeEvent(14);
                fireModelChangeEvent(1);
	        } else if (m_CurrentSurfaceOverlay != null) {

				m_CurrentSurfaceOverlay.move(point);
				m_ImageController.updateSurfaceOverlay(m_CurrentSurfaceOverlay);

				fireModelChangeEvent(3);
	        }
    	} else {

        	if (m_NerveEditing) {
        		m_CurrentNerve.move(point);
        		m_CurrentNerve.setSurgeryNerveNeedsToUpdate(true);
		        m_ImageController.setNerves(m_Nerves);
		        checkCollisionsImplantToNerve(true);
		        fireModelChangeEvent(10);
			}
        }
    }

    /**
     * Applies the matrix about the overlay's centre; without an activated overlay nothing happens.
     */
    public void moveSurfaceOverlayAroundCenter(Matrix4d matrix) {
		if (m_CurrentSurfaceOverlay != null) {

			m_CurrentSurfaceOverlay.moveAroundCenter(matrix);
			m_ImageController.updateSurfaceOverlay(m_CurrentSurfaceOverlay);

			fireModelChangeEvent(3);
		}
	}

	/**
	 * Drops the overlay's movement matrix and hands the result to the controller.
	 */
	public void removeMovementMatrix() {
		if (m_CurrentSurfaceOverlay != null) {

			m_CurrentSurfaceOverlay.removeMovementMatrix();
			m_ImageController.updateSurfaceOverlay(m_CurrentSurfaceOverlay);

			fireModelChangeEvent(3);
		}
	}

	/**
	 * changeInObjectCoordinates is not passed on; the overlay receives only the matrix.
	 */
	public void updateMovementMatrix(Matrix4d matrix, boolean changeInObjectCoordinates) {
		if (m_CurrentSurfaceOverlay != null) {

			m_CurrentSurfaceOverlay.updateMovementMatrix(matrix);
			m_ImageController.updateSurfaceOverlay(m_CurrentSurfaceOverlay);

			fireModelChangeEvent(3);
		}
	}

    /**
     * Grouped implants are not flipped. The flip uses the panoramic orientation, followed by a
     * controller update and both collision checks.
     */
    public void flipCurrentImplant() {
    	if (m_CurrentImplant != null && !m_CurrentImplant.isGrouped()) {
	        m_CurrentImplant.flip(m_PanOrientation);
	        m_ImageController.updateImplant(m_CurrentImplant);
	        checkCollisionsImplantToImplant(true);
            if (checkCollisionsImplantToNerve(true)) fireModelChangeEvent(14);
            fireModelChangeEvent(1);
        }
    }

    /**
     * Sets the axis rotation, absolute or relative, on the activated implant or else the activated
     * overlay.
     */
    public void axisRotateCurrentImplant(double angle, boolean relative) {
    	if (m_CurrentImplant != null) {

    		// A grouped generic crown is rotated through the implant that holds it: that implant's
    		// 2D and 3D caches are emptied first so its drawings are rebuilt with the new crown
    		// rotation, and the crown model is what is sent to the controller.
    		if (m_CurrentImplant.isGenericCrown() && m_CurrentImplant.isGrouped()) {
    			for (ImplantModel imp : m_Implants.values()) {
					if (imp.hasCrown()) {

						ImplantModel crownModel = imp.getCrownModel();

						if (crownModel.getId() == m_CurrentImplant.getId()) {
							imp.emptyAll2DCache();
    						imp.empty3DCache(false);

    						crownModel.setAxisRotation(angle, relative);
	    	    	    	m_ImageController.updateImplant(crownModel);
						}
					}

					if (imp.hasSleeve()) {
						SleeveModel sleeveModel = imp.getSleeveModel();
						sleeveModel.setAxisRotation(angle, relative);
					}
				}
    		} else {
		        m_CurrentImplant.setAxisRotation(angle, relative);
		        m_ImageController.updateImplant(m_CurrentImplant);
    		}

    		fireModelChangeEvent(1);
    	} else if (m_CurrentSurfaceOverlay != null) {
    		m_CurrentSurfaceOverlay.setAxisRotation(angle, relative);
			m_ImageController.updateSurfaceOverlay(m_CurrentSurfaceOverlay);

			fireModelChangeEvent(3);
		}
    }

    /**
     * Replaces the activated implant's geometry with the library implant and sleeve library; the
     * plan model link and data dimensions are set again afterwards, before the collision checks.
     */
    public void matchCurrentImplant(CImplantLib lib, CSleeveLib sleeveLib, int toothNumber) {
        if (m_CurrentImplant != null) {
        	m_CurrentImplant.match(lib, sleeveLib, toothNumber);

            m_ImageController.updateImplant(m_CurrentImplant);

            m_CurrentImplant.setImplantPlanModel(this);
            m_CurrentImplant.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());

            checkCollisionsImplantToImplant(true);
            if (checkCollisionsImplantToNerve(true)) fireModelChangeEvent(14);

            fireModelChangeEvent(1);
        }
    }


    /**
     * Replaces only the abutment from the library; no collision check runs.
     */
    public void matchCurrentAbutment(CAbutmentLib lib) {
        if (m_CurrentImplant != null) {
        	m_CurrentImplant.matchAbutment(lib);
            m_ImageController.updateImplant(m_CurrentImplant);

            m_CurrentImplant.setImplantPlanModel(this);
            m_CurrentImplant.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());

            fireModelChangeEvent(1);
        }
    }

    /**
     * Same as the library overload, but uses abutment data and the panoramic orientation.
     */
    public void matchCurrentAbutment(Abutment abutment) {
        if (m_CurrentImplant != null) {
        	m_CurrentImplant.matchAbutment(abutment, m_PanOrientation);
            m_ImageController.updateImplant(m_CurrentImplant);

            m_CurrentImplant.setImplantPlanModel(this);
            m_CurrentImplant.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());

            fireModelChangeEvent(1);
        }
    }

    /**
     * Order matters: abutment and sleeve are updated first, then the implant itself with the
     * panoramic orientation, and only the final state goes to the controller.
     */
    public void updateCurrentImplant(Implant implant, Abutment abutment, CSleeve sleeve) {
        if (m_CurrentImplant != null) {

        	m_CurrentImplant.updateAbutment(abutment);
        	m_CurrentImplant.updateSleeve(sleeve);
        	m_CurrentImplant.update(implant, m_PanOrientation);

	        m_ImageController.updateImplant(m_CurrentImplant);

	        checkCollisionsImplantToImplant(true);
            if (checkCollisionsImplantToNerve(true)) fireModelChangeEvent(14);

            fireModelChangeEvent(1);
        }
    }

    public void updateCurrentImplant(Implant implant) {
        if (m_CurrentImplant != null) {
	        m_CurrentImplant.update(implant, m_PanOrientation);
	        m_ImageController.updateImplant(m_CurrentImplant);

            m_CurrentImplant.setImplantPlanModel(this);
            m_CurrentImplant.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());

	        checkCollisionsImplantToImplant(true);
            if (checkCollisionsImplantToNerve(true)) fireModelChangeEvent(14);

            fireModelChangeEvent(1);
        }
    }

    public void updateImplants() {
    	fireModelChangeEvent(1);
    }

    public void repaintImplants() {
    	fireModelChangeEvent(2);
    }

	/**
	 * Recomputes both collision states without the dialog; only a nerve collision change fires
	 * event 14.
	 */
	public void updateCollisions() {
		checkCollisionsImplantToImplant(false);
        if (checkCollisionsImplantToNerve(false)) fireModelChangeEvent(14);
	}

	/**
	 * Applies the overlay data to the activated overlay, updates the controller and sets the plan
	 * model link and dimensions again.
	 */
	public void updateCurrentSurfaceOverlay(SurfaceOverlay overlay) {
		if (m_CurrentSurfaceOverlay != null) {

			m_CurrentSurfaceOverlay.update(overlay);
			m_ImageController.updateSurfaceOverlay(m_CurrentSurfaceOverlay);

			m_CurrentSurfaceOverlay.setImplantPlanModel(this);
			m_CurrentSurfaceOverlay.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());

			fireModelChangeEvent(3);
		}
	}

    public void updateCurrentAbutment(Abutment abutment) {
    	if (m_CurrentImplant != null) {

	        m_CurrentImplant.updateAbutment(abutment);
	        m_ImageController.updateImplant(m_CurrentImplant);

            fireModelChangeEvent(1);
        }
    }

    public void deleteAbutment() {
        if (m_CurrentImplant != null) {
	        m_CurrentImplant.deleteAbutment();
	        m_ImageController.updateImplant(m_CurrentImplant);
            fireModelChangeEvent(1);
        }
    }

    public void deleteSleeve() {
        if (m_CurrentImplant != null) {
	        m_CurrentImplant.deleteSleeve();
	        m_ImageController.updateImplant(m_CurrentImplant);
            fireModelChangeEvent(1);
        }
    }

    /**
     * Removes the implant from the controller and the map. In centric mode the first remaining
     * implant is activated and the C view is reoriented along it.
     */
    public void deleteCurrentImplant() {
        if (m_CurrentImplant != null) {

    		m_ImageController.deleteImplant(m_CurrentImplant.getId());
    		m_Implants.remove(new Integer(m_CurrentId));

    		m_CurrentId = -1;
    		m_CurrentImplant = null;

    		if (m_CentricMode) {
    			activateFirstImplant();
    			setOrientationAccordingToCurrentOverlayModel("C");
    		}

            checkCollisionsImplantToImplant(true);
            if (checkCollisionsImplantToNerve(true)) fireModelChangeEvent(14);

            fireModelChangeEvent(1);
    	}
    }

	/**
	 * Deletes in the controller first, then flushes the render cache and removes the map entry
	 * under m_CurrentId.
	 */
	public void deleteCurrentSurfaceOverlay() {
		if (m_CurrentSurfaceOverlay != null) {

			m_ImageController.deleteSurfaceOverlay(m_CurrentSurfaceOverlay.getId());

			m_CurrentSurfaceOverlay.flushSTLRendCache();

			m_SurfaceOverlays.remove(new Integer(m_CurrentId));

			m_CurrentId = -1;
			m_CurrentSurfaceOverlay = null;

			fireModelChangeEvent(3);
		}
	}

	/**
	 * Lays out every library implant in rows along the spline for preview: x and y come from
	 * spline entry currentX and the row height sets z. Example at 0.2 mm pixels: 4 mm diameter is
	 * 20 voxels, so implants sit 30 entries apart from entry 20. The implants are passed only to
	 * the controller, and resetData then loads them into this model.
	 */
	public void addAllImplants(Vector<CImplantLib> implants, ArrayList<RxVector3[]> spline, double pixelSize) {
		double prevSetDiam = 0;
        double currentDiam = 0;
        int currentDiamVox = 0;
        int maxLen = 0;

        int currentX = 20;
        int currentY = 30;

        for (CImplantLib implant : implants) {

        	currentDiam = implant.getIntraOsseousDiameter();

            // Library length in voxels rounded to the nearest whole, used for row height.
            int len = (int) ((implant.getLength() / pixelSize) + 0.5);

            if (currentDiam != prevSetDiam) {
                prevSetDiam = currentDiam;
                int cnt = 0;
                for (CImplantLib implantCnt : implants) if (currentDiam == implantCnt.getIntraOsseousDiameter()) cnt++;
                currentDiamVox = (int)((currentDiam / pixelSize) + 0.5);
                // On each new diameter the row wraps if the whole group of that diameter would not
                // fit: 5 implants of 20 voxels need 20 + 150 = 170 entries, which fits a spline of
                // 200.
                if ((spline.size() - 1) < currentX + (int)(currentDiamVox*cnt*1.5)) {
                    currentX = 20;
                    currentY = currentY + maxLen + 10;
                }
            }

            if (maxLen < len) maxLen = len;

            // Also wraps when the next position runs past the spline end, so spline.get never gets
            // an index beyond it.
            if ((spline.size() - 1) < currentX) {
                currentX = 20;
                currentY = currentY + maxLen + 10;
            }

            RxVector3 cp = spline.get(currentX)[0];
            Point3d rpoint1 = new Point3d(cp.x,cp.y,currentY);
            Point3d rpoint2 = new Point3d(rpoint1);

            double length = implant.getLength() / pixelSize;

            rpoint2.z += length;

			if (m_PanOrientation.rotationSet()) {
				rpoint1 = m_PanOrientation.getRotationMatrix().rotatePoint(rpoint1);
				rpoint2 = m_PanOrientation.getRotationMatrix().rotatePoint(rpoint2);
			}
            ImplantModel implantModel = new ImplantModel(m_ImageController.getImageID(), implant, rpoint1, rpoint2, m_ImageController.getPixelSizeMM());

            implantModel.setId(getNewId());
            implantModel.setImplantPlanModel(this);

            implantModel.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());

            m_ImageController.addImplant(implantModel);

            // Advances by one and a half diameters in spline entries.
            currentX += (int)(currentDiamVox*1.5);
        }
        resetData();
    }

	/**
	 * Like addAllImplants, but each abutment sits on a gray carrier implant 2 mm long and wide,
	 * starting at row height 60. The group fit test uses less-or-equal, so a group that ends
	 * exactly on the last entry also wraps.
	 */
	public void addAllAbutments(Vector<CAbutmentLib> abutments, ArrayList<RxVector3[]> spline, double pixelSize) {
		double prevSetDiam = 0;
        double currentDiam = 0;
        int currentDiamVox = 0;
        int maxLen = 0;

        int currentX = 20;
        int currentY = 60;

        for (CAbutmentLib abutLib : abutments) {

        	currentDiam = abutLib.getPlatformDiameter();
        	currentDiamVox = (int) ((currentDiam / pixelSize) + 0.5);

            int len =  (int) ((abutLib.getAbutmentLength() / pixelSize) + 0.5);

            if (currentDiam != prevSetDiam) {
                prevSetDiam = currentDiam;
                int cnt = 0;
                for (CAbutmentLib abutCnt : abutments) if (currentDiam == abutCnt.getPlatformDiameter()) cnt++;
                currentDiamVox = (int)((currentDiam / pixelSize) + 0.5);
                RxLogWriter.LOG.error("** spline.size() " + spline.size() + " currentDiamVox " + currentDiamVox + " cnt " + cnt + " ((int) (currentDiamVox * cnt * 1.5)) " + (int) (currentDiamVox*cnt*1.5));
                if (spline.size() - 1 <= (int) (currentX + (currentDiamVox*cnt*1.5))) {
                    currentX = 20;
                    currentY = currentY + maxLen + 10;
                }
                else {
                    RxLogWriter.LOG.error("spline.size() " + spline.size() + " currentDiamVox " + currentDiamVox + " cnt " + cnt + " ((int) (currentDiamVox * cnt * 1.5)) " + (int) (currentDiamVox*cnt*1.5));
                }
            }

            if (maxLen < len) maxLen = len;

            if ((spline.size() - 1) < currentX) {
                RxLogWriter.LOG.error("* emergency currentX " + currentX);
                currentX = 20;
                currentY = currentY + maxLen + 10;
            }

            RxVector3 cp = spline.get(currentX)[0];
            Point3d rpoint1 = new Point3d(cp.x,cp.y,currentY);
            Point3d rpoint2 = new Point3d(cp.x,cp.y,currentY+1);

			if (m_PanOrientation.rotationSet()) {
				rpoint1 = m_PanOrientation.getRotationMatrix().rotatePoint(rpoint1);
				rpoint2 = m_PanOrientation.getRotationMatrix().rotatePoint(rpoint2);
			}

            // 2 mm divided by the pixel size gives the carrier's length and diameter in voxels.
            ImplantModel implantModel = new ImplantModel(m_ImageController.getImageID(),Color.GRAY, rpoint1, rpoint2, 2 / pixelSize, 2 / pixelSize, m_ImageController.getPixelSizeMM());
            implantModel.setId(getNewId());
            implantModel.setImplantPlanModel(this);

            implantModel.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());

            // The abutment's control points are derived from the carrier implant, so the abutment
            // is placed by its overlap on that carrier.
            LinkedList<Point3d> abutPnts = implantModel.getAbutmentCtrls(abutLib.getAbutmentLength(), abutLib.getImplantOverlap());
            rpoint1 = abutPnts.get(0);
            rpoint2 = abutPnts.get(1);

            AbutmentModel abutment = new AbutmentModel(m_ImageController.getImageID(), abutLib, rpoint1, rpoint2, m_ImageController.getPixelSizeMM());
        	abutment.setCtrlPnts(rpoint1, rpoint2);

        	abutment.setId(getNewId());
            abutment.setImplantPlanModel(this);
            abutment.showExtension(m_ShowImplantExtension);
            abutment.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());

            implantModel.setAbutment(abutment);
            m_ImageController.addImplant(implantModel);

            currentX += (int)(currentDiamVox*1.5);
        }

        resetData();
    }

    /**
     * Only nerve and implant CC caches are emptied; overlay caches are kept.
     */
    public void crossSectionMirrored() {
        for (SplineModel nerve : m_Nerves.values()) {
            nerve.emptyCache("CC");
        }

        for (ImplantModel implant : m_Implants.values()) {
            implant.empty2DCache("CC");
        }

		fireModelChangeEvent(12, "CC");
    }

    /**
     * Activates the nerve with that id for editing and fires event 11; an unknown id deactivates
     * everything instead.
     */
    public void activateNerve(int id) {
        Integer ID = new Integer(id);

        boolean found = false;
        if (m_Nerves.containsKey(ID)) {
            m_CurrentNerve = m_Nerves.get(ID);

            m_CurrentImplant = null;
            m_CurrentSurfaceOverlay = null;
            m_CurrentId = id;
            m_ObjectActivated = true;
            m_NerveEditing = true;
            m_ImplantEditing = false;

            found = true;

            fireModelChangeEvent(11);
        }
        if (!found) deActivateObject();
    }

    /**
     * Activates an overlay or implant by type; a failed lookup deactivates instead. Surgery screw
     * colors are always refreshed afterwards.
     */
    public void activateOverlay(int id, OverlayModel.OverlayType type) {
        boolean deactivate = true;
        if (type.equals(OverlayModel.OverlayType.SURFACE_OVERLAY)) {
            if (activateSurfaceOverlayI(id))  deactivate = false;
        } else if (type.equals(OverlayModel.OverlayType.IMPLANT)) {
            if (activateImplantI(id)) deactivate = false;
        }

        if (deactivate) {
            deActivateObject();
        }
        updateColorsOfProModelScrews();
    }

	/**
	 * Each surgery screw is told the active id, so it can pick its color by comparing it with its
	 * own.
	 */
	public void updateColorsOfProModelScrews() {

		HashMap<Integer, ImplantModel> implants = getImplantModels();

		for (ImplantModel model : implants.values()) {
			if (model.getImplant().isSurgeryScrew()) {
				model.setActivatedColor(m_CurrentId);
			}
		}
    }

	/**
	 * Activates the first segmented tooth in map iteration order, which follows hashing, not the
	 * order of adding.
	 */
	public boolean activateFirstSegmentedTooth() {

    	for (SurfaceOverlayModel implant : getActiveSurfaceOverlaysOnly().values()) {
    		if (implant.isSegmentedTooth()) {
    			activateSurfaceOverlayI(implant.getId());
				return true;
			}
		}
    	return false;
	}

    public void activateSurfaceOverlay(int id) {
        if (!activateSurfaceOverlayI(id))  deActivateObject();
    }

    /**
     * Sets implant editing true even for overlays, because the move and rotate paths share the
     * implant-editing flag. m_CurrentNerve is left unchanged.
     */
    private boolean activateSurfaceOverlayI(int id) {
        Integer ID = new Integer(id);

        boolean found = false;
        if (m_SurfaceOverlays.containsKey(ID)) {
            m_CurrentSurfaceOverlay = m_SurfaceOverlays.get(ID);

            m_CurrentImplant = null;
            m_CurrentId = id;
            m_ObjectActivated = true;
            m_NerveEditing = false;
            m_ImplantEditing = true;

            found = true;

            fireModelChangeEvent(2);
        }

        return found;
    }

	/**
	 * Activates the current implant again, which fires event 2 once more.
	 */
	public void activateCurrentImplant() {

		if (m_CurrentImplant != null) {
			activateImplantI(m_CurrentImplant.getId());
		}
	}

    /**
     * Activates whichever implant the map iterates first; returns false when there are none.
     */
    public boolean activateFirstImplant() {

    	for (ImplantModel implant : m_Implants.values()) {
    		activateImplantI(implant.getId());
    		return true;
		}

    	return false;
	}

    public void activateImplant(int id) {
        if (!activateImplantI(id)) {
            deActivateObject();
        }
    }

    public void activateImplantWithSleeve(int id) {
        if (!activateImplantWithSleeveI(id)) {
            deActivateObject();
        }
    }

    public void activateImplantWithAbutment(int id) {
        if (!activateImplantWithAbutmentI(id)) {
            deActivateObject();
        }
    }

    /**
     * On success fires event 2 and returns true; the caller deactivates on false.
     */
    private boolean activateImplantI(int id) {
        Integer ID = new Integer(id);

        boolean found = false;
        if (m_Implants.containsKey(ID)) {
            m_CurrentImplant = m_Implants.get(ID);
            m_CurrentSurfaceOverlay = null;
            m_CurrentId = id;
            m_ObjectActivated = true;
            m_NerveEditing = false;
            m_ImplantEditing = true;

            found = true;

            fireModelChangeEvent(2);
        }

        return found;
    }

    /**
     * The id is an abutment id; the implant owning that abutment is activated, and m_CurrentId
     * gets the implant's id.
     */
    private boolean activateImplantWithAbutmentI(int id) {
        Integer ID = new Integer(id);

        boolean found = false;

        for (ImplantModel imp : m_Implants.values()) {
            if (imp.hasAbutment() && ID.intValue() == imp.getAbutmentModel().getId()) {
                m_CurrentImplant = imp;
                m_CurrentSurfaceOverlay = null;
                m_CurrentId = imp.getId();
                m_ObjectActivated = true;
                m_NerveEditing = false;
                m_ImplantEditing = true;
                fireModelChangeEvent(2);
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * The id is a sleeve id; the implant owning that sleeve is activated, and m_CurrentId gets the
     * implant's id.
     */
    private boolean activateImplantWithSleeveI(int id) {
        Integer ID = new Integer(id);

        boolean found = false;

        for (ImplantModel imp : m_Implants.values()) {
            if (imp.hasSleeve() && ID.intValue() == imp.getSleeveModel().getId()) {
                m_CurrentImplant = imp;
                m_CurrentSurfaceOverlay = null;
                m_CurrentId = imp.getId();
                m_ObjectActivated = true;
                m_NerveEditing = false;
                m_ImplantEditing = true;
                fireModelChangeEvent(2);
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Used by action-mode id 38: clears everything except m_CurrentImplant. Only acts while
     * m_ObjectActivated is true.
     */
    private void deActivateAllButImplantObjects() {
        if (m_ObjectActivated) {
            m_ObjectActivated = false;
            m_CurrentId = -1;
            m_CurrentSurfaceOverlay = null;
            m_CurrentNerve = null;
            fireModelChangeEvent(5);
        }
    }

    /**
     * Surgery screw colors are refreshed even when nothing was activated.
     */
    public void deActivateObject() {
        if (m_ObjectActivated) {
            m_ObjectActivated = false;
            m_CurrentId = -1;
            m_CurrentImplant = null;
            m_CurrentSurfaceOverlay = null;
            m_CurrentNerve = null;
            fireModelChangeEvent(5);
        }
        updateColorsOfProModelScrews();
    }

    /**
     * The first implant whose sleeve has that id moves its sleeve one offset down or up; event 1
     * fires only when the implant reports a change.
     */
    public void adjustSleeveOffset(int sleeveId, boolean down) {
        boolean changed = false;

        for (ImplantModel imp : m_Implants.values()) {
            if (imp.hasSleeve() && sleeveId == imp.getSleeveModel().getId()) {

            	if (down) changed = imp.setLowerSleeveOffset();
            	else changed = imp.setUpperSleeveOffset();
            	break;
            }
        }

        if (changed) {
        	fireModelChangeEvent(1);
        }
    }

    public boolean centricViewModeOn() {
        return m_CentricMode;
    }

	/**
	 * Aligns a view with the activated implant or with a segmented tooth or tooth navigation
	 * overlay; any other object, or none, returns false. Explorer keys reposition the explorer
	 * orientation, cross-section keys the linked panoramic orientation, and any other key returns
	 * false.
	 */
	public boolean setOrientationAccordingToCurrentOverlayModel(String uiKey) {
		LinkedList<Point3d> ctrls = null;

		if (m_CurrentImplant != null) {

			if (!m_CurrentImplant.isImplant()) return false;
    	    ctrls = m_CurrentImplant.getCtrlPoints();

		} else if (m_CurrentSurfaceOverlay != null) {

			if (!m_CurrentSurfaceOverlay.isSegmentedTooth() && !m_CurrentSurfaceOverlay.isToothNavigationInfo()) return false;
			ctrls = m_CurrentSurfaceOverlay.getCtrlPoints();

		} else return false;

		// The first two control points define the axis line.
		Point3d ctrl1 = ctrls.get(0);
		Point3d ctrl2 = ctrls.get(1);

		// The line is always passed from lower to higher z: with ctrl1.z 120 and ctrl2.z 80, the
		// order becomes ctrl2 to ctrl1.
		boolean flipImage = false;

		if(ctrl1.z > ctrl2.z){
			flipImage = true;
		}

		if (Constant3D.keyOfExplorer(uiKey)) {
			Vector3d[] orientation;

			if(flipImage){
				orientation = RxMathUtils.getOrientationFromLine(ctrl2, ctrl1, true, null);
			} else {
				orientation = RxMathUtils.getOrientationFromLine(ctrl1, ctrl2, true, null);
			}
			// Element 3 of the result is used as the translation; the axes come from elements 0 to
			// 2.
			m_ExplorerOrientation.setTranslation(orientation[3], false);

			// Tooth navigation overlays use their stored bounding box axes when these can be read,
			// keeping the translation from the line.
			if (m_CurrentSurfaceOverlay != null && m_CurrentSurfaceOverlay.isToothNavigationInfo()) {

				LinkedList<Vector3d> rotationAxis = getReluBoundingBoxAxis(m_CurrentSurfaceOverlay.getSurfaceOverlay());

				if (rotationAxis != null) {
					m_ExplorerOrientation.setOrientation(rotationAxis.get(0), rotationAxis.get(1), rotationAxis.get(2), orientation[3], false);
				}
			}

			m_ExplorerOrientation.cubeTurned(false);
		} else if (Constant3D.keyOfCrossSec(uiKey)) {

			// The linked orientation's Y axis is passed as the reference direction. Without a
			// linked orientation nothing changes, yet the method still returns true.
			CubeOrientation subOrientation = m_PanOrientation.getLinkedOrientation();
			if (subOrientation != null) {

				Vector3d yVec = subOrientation.getBaseVec(CubeOrientation.DIR_Y);
				Vector3d[] orientation;

				if (flipImage) {
					orientation = RxMathUtils.getOrientationFromLine(ctrl2, ctrl1, true, yVec);
				} else {
					orientation = RxMathUtils.getOrientationFromLine(ctrl1, ctrl2, true, yVec);
				}

				if (m_CurrentSurfaceOverlay != null && m_CurrentSurfaceOverlay.isToothNavigationInfo()) {

					LinkedList<Vector3d> rotationAxis = getReluBoundingBoxAxis(m_CurrentSurfaceOverlay.getSurfaceOverlay());

					if (rotationAxis != null) {
						subOrientation.setOrientation(rotationAxis.get(0), rotationAxis.get(1), rotationAxis.get(2), orientation[3], false);
					}
				} else {
					subOrientation.setOrientation(orientation[0], orientation[1], orientation[2], orientation[3], false);
				}

				m_PanOrientation.cubeTurned(false);
			}
		} else {
			return false;
		}
		return true;
    }

    /**
     * The nerve collision state is captured before deletion, so removing the nerve that caused a
     * collision still fires event 13.
     */
    public void deleteNerves(Vector<Integer> ids) {
		boolean found = false;
		boolean nerveWasInCollisionState = getNerveCollisionState();

		for (Integer ID : ids) {
			SplineModel nerve = m_Nerves.get(ID);

			if (nerve != null) {
				m_Nerves.remove(ID);
				if (ID.intValue() == m_CurrentId) {
					m_CurrentId = -1;
					m_CurrentNerve = null;
				}
				found = true;
			}
		}

		if (found) {
			m_ImageController.setNerves(m_Nerves);
			if (checkCollisionsImplantToNerve(true) || nerveWasInCollisionState)
				fireModelChangeEvent(13);
			fireModelChangeEvent(10);
		}
	}


    /**
     * Grouped models are ungrouped before deletion: a generic crown through the implant that holds
     * it, an implant through itself. Deleting the activated implant in centric mode activates the
     * first remaining one and reorients the C view.
     */
    public void deleteImplantsWithId(Vector<Integer> ids) {

        boolean found = false;
        boolean nerveWasInCollisionState = getNerveCollisionState();

        for (Integer ID : ids) {
        	ImplantModel implant = m_Implants.get(ID);

        	if (implant != null) {

        		if (implant.isGrouped()) {

        			if (implant.isGenericCrown()) {
        				for (ImplantModel imp : m_Implants.values()) {
							if (imp.hasCrown() && ID.intValue() == imp.getCrownModel().getId()) {
								imp.unGroupCrown();
								break;
							}
						}
        			} else {
						implant.unGroupCrown();
					}
				}

				m_ImageController.deleteImplant(implant.getId());
				m_Implants.remove(ID);
				if (ID.intValue() == m_CurrentId) {
					m_CurrentId = -1;
					m_CurrentImplant = null;

					if (m_CentricMode) {
						activateFirstImplant();
						setOrientationAccordingToCurrentOverlayModel("C");
					}
				}
				found = true;
			}
        }

        if (found) {
        	checkCollisionsImplantToImplant(true);
            // Event 14 also fires when a collision existed before, so removing the colliding
            // implant still updates the nerve views.
            if (checkCollisionsImplantToNerve(true) || nerveWasInCollisionState) fireModelChangeEvent(14);
            fireModelChangeEvent(1);
        }
    }

	/**
	 * Removes only from this model's map; the controller and the activation are not touched.
	 * Always returns true.
	 */
	public boolean removeImplant(ImplantModel implant) {
    	if (implant != null) {
			int ID = implant.getId();

			m_Implants.remove(ID);
		}

		return true;
	}

    /**
     * Ids are abutment ids; for each, the first implant holding that abutment loses it and is sent
     * to the controller.
     */
    public void deleteAbutmentsWithId(Vector<Integer> ids) {
        boolean found = false;

        for (Integer ID : ids) {
            for (ImplantModel imp : m_Implants.values()) {
                if (imp.hasAbutment() && ID.intValue() == imp.getAbutmentModel().getId()) {
                    imp.deleteAbutment();
                    m_ImageController.updateImplant(imp);
                    found = true;
                    break;
                }
            }
        }

        if (found) {
        	fireModelChangeEvent(1);
        }
    }

	/**
	 * Ids are sleeve ids; for each, the first implant holding that sleeve loses it and is sent to
	 * the controller.
	 */
	public void deleteSleevesWithId(Vector<Integer> ids) {
		boolean found = false;

		for (Integer ID : ids) {
			for (ImplantModel imp : m_Implants.values()) {
				if (imp.hasSleeve() && ID.intValue() == imp.getSleeveModel().getId()) {
					imp.deleteSleeve();
					m_ImageController.updateImplant(imp);
					found = true;
					break;
				}
			}
		}

		if (found) {
			fireModelChangeEvent(1);
		}
	}

	/**
	 * Each existing overlay has its render cache flushed and is deleted in the controller and the
	 * map; a matching activation is cleared.
	 */
	public void deleteSTLs(Vector<Integer> ids) {

		boolean found = false;

		for (Integer ID : ids) {
			SurfaceOverlayModel overlay = m_SurfaceOverlays.get(ID);

			if (overlay != null) {
				overlay.flushSTLRendCache();

				m_ImageController.deleteSurfaceOverlay(overlay.getId());
				m_SurfaceOverlays.remove(ID);
				if (ID.intValue()==m_CurrentId ) {
					m_CurrentId = -1;
					m_CurrentSurfaceOverlay = null;
				}
				found = true;
			}
		}

		if (found) {
			fireModelChangeEvent(3);
		}
	}

	/**
	 * Toggle rule: if any listed overlay is unlocked, all listed overlays are locked; only when
	 * all are already locked are they unlocked. Example: ids 4 (locked) and 7 (unlocked) lock
	 * both. Event 3 fires even when no id matched.
	 */
	public void lockSTLs(Vector<Integer> ids) {

		boolean locking = false;

		for (Integer ID : ids) {
			SurfaceOverlayModel overlay = m_SurfaceOverlays.get(ID);

			if (overlay != null && !overlay.isLocked()) {
				locking = true;
				break;
			}
		}

		for (Integer ID : ids) {
			SurfaceOverlayModel overlay = m_SurfaceOverlays.get(ID);

			if (overlay != null) {
				overlay.setLocked(locking);
			}
		}

		fireModelChangeEvent(3);
	}

	/**
	 * Same toggle rule as lockSTLs, applied to implants, with event 1.
	 */
	public void lockImplants(Vector<Integer> ids) {

		boolean locking = false;

		for (Integer ID : ids) {
			ImplantModel im = m_Implants.get(ID);

			if (im != null && !im.isLocked()) {
				locking = true;
				break;
			}
		}

		for (Integer ID : ids) {
			ImplantModel im = m_Implants.get(ID);

			if (im != null) {
				im.setLocked(locking);
			}
		}

		fireModelChangeEvent(1);
	}

	/**
	 * Copies the alignment of the model idOfAlignWith to the other listed models, among overlays
	 * when ioScans is true, otherwise among implants, optionally by their abutment axis. Returns
	 * without change when the reference model is missing; implants are then checked for
	 * collisions.
	 */
	public void alignImplants(Vector<Integer> ids, Integer idOfAlignWith, boolean ioScans, boolean useAbutment) {

		boolean changed = false;

		if (ioScans) {
			SurfaceOverlayModel implant = m_SurfaceOverlays.get(idOfAlignWith);
			if (implant == null) return;
			Vector3d alignment = implant.getAlignment();

			for (Integer ID : ids) {
				if (ID != idOfAlignWith) {
					implant = m_SurfaceOverlays.get(ID);
					if (implant != null) {
						implant.setAlignment(alignment);
						m_ImageController.updateSurfaceOverlay(implant);
						changed = true;
					}
				}
			}
		} else {
			ImplantModel implant = m_Implants.get(idOfAlignWith);
			if (implant == null) return;
			Vector3d alignment = implant.getAlignment(useAbutment);

			for (Integer ID : ids) {
				if (ID != idOfAlignWith) {
					implant = m_Implants.get(ID);
					if (implant != null) {
						implant.setAlignment(alignment, useAbutment);
						m_ImageController.updateImplant(implant);
						changed = true;
					}
				}
			}
		}

		if (changed) {
			if (ioScans) {
				fireModelChangeEvent(3);
			} else {
				checkCollisionsImplantToImplant(true);
				if (checkCollisionsImplantToNerve(true)) fireModelChangeEvent(14);
				fireModelChangeEvent(1);
			}
		}
	}

    /**
     * When the distance changes, every implant gets it and event 1 fires. adjusting true skips the
     * collision checks, which run, with the dialog allowed, only on the final call.
     */
    public void setSafetyDistanceImpToImp(double implantToImplant, boolean adjusting) {
    	if (implantToImplant != m_SafetyDistImplantToImplant) {
    		m_SafetyDistImplantToImplant = implantToImplant;

	        for (ImplantModel implant : m_Implants.values()) {
	            implant.setImplantSafetyDistance_mm(m_SafetyDistImplantToImplant);
	        }
	        fireModelChangeEvent(1);
		}

    	if (!adjusting) {
	        checkCollisionsImplantToImplant(true);
            if (checkCollisionsImplantToNerve(true)) fireModelChangeEvent(14);
    		fireModelChangeEvent(1);
    	}
    }

	/**
	 * While adjusting, every implant shows its nerve safety area; the final call checks nerve
	 * collisions, hides those areas again and fires event 1.
	 */
	public void setSafetyDistanceImpToNerve(double implantToNerve, boolean adjusting) {
    	if (implantToNerve != m_SafetyDistImplantToNerve) {
    		m_SafetyDistImplantToNerve = implantToNerve;

	        for (ImplantModel implant : m_Implants.values()) {

	            implant.setNerveSafetyDistance_mm(m_SafetyDistImplantToNerve);
	            if(adjusting){
	            	implant.showNerveSafetyArea(true);
	            }
	        }

	        fireModelChangeEvent(1);


		}

    	if (!adjusting){


	        if (checkCollisionsImplantToNerve(true)) {
				fireModelChangeEvent(14);
			}
	        for (ImplantModel implant : m_Implants.values()) {
	        	implant.showNerveSafetyArea(false);
	        }
	        fireModelChangeEvent(1);
    	}
	}

    /**
     * Runs a fast 2d check and updates the ImplantModels status.
     *
     * @return  True if the collision detection state changed.
     * @see ImplantModel
     */
    private boolean checkCollisionsImplantToImplant(boolean launchDialog) {
		// launchDialog controls only the dialog; the collision flags on the implants are updated
		// either way.
		boolean collisionStateChanged = false;
		int oldCollisionVal = getImplantCollisionValue();

        // Caches are emptied first so results from the previous placement do not carry over.
        for (ImplantModel implant : m_Implants.values()) implant.emptyImplantCollisionCache();

        for (ImplantModel implant: m_Implants.values()) {

        	// skip collision check with other implants if only one exists
        	if (m_Implants.size() == 1) {
        		implant.update2DCache();
        		continue;
        	}

	        for (ImplantModel implant2 : m_Implants.values()) {
        		implant.collideWithImplant(implant2);
		    }
        }

        int newCollisionVal = getImplantCollisionValue();
		if (oldCollisionVal != newCollisionVal) {
			collisionStateChanged = true;
		}

		// The dialog opens only when the collision value grows numerically. Example: old value 2
		// and new value 3 open it, but old 2 and new 1 count as a change without a dialog.
		if (oldCollisionVal < newCollisionVal && !m_CollisionDlg.isVisible() && launchDialog) {
			m_CollisionDlg.setHeaderText(ResImg3D.L_IMPLANT_TO_IMPLANT_COLLISION);
			m_CollisionDlg.setInfoText(ResImg3D.MSG_COLLISION_ADVICE);
			m_CollisionDlg.setVisible(true);
		}

		return collisionStateChanged;
    }

	/**
	 * Runs a fast 2d check and updates the ImplantModels status.
	 *
	 * @return  True if the collision detection state changed.
	 * @see ImplantModel
	 */
	private boolean checkCollisionsImplantToNerve(boolean launchDialog) {
		// launchDialog controls only the dialog; nerve collision flags are updated either way.
		boolean collisionStateChanged = false;
		int oldCollisionVal = getNerveCollisionValue();

		// Both the implant and nerve collision caches are emptied before testing.
		for (ImplantModel implant : m_Implants.values()) implant.emptyNerveCollisionCache();
		for (SplineModel nerve : m_Nerves.values()) {
			nerve.emptyCollisionCache();
		}

		for (ImplantModel implant: m_Implants.values()) {

			// skip collision check if no nerves exist
			if (m_Nerves.size() == 0) {
				implant.update2DCache();
				continue;
			}

			for (SplineModel nerve : m_Nerves.values()) {
				implant.collideWithNerve(nerve);
			}
		}

		int newCollisionVal = getNerveCollisionValue();
		if (oldCollisionVal != newCollisionVal) {
			collisionStateChanged = true;
		}
		if (oldCollisionVal < newCollisionVal && !m_CollisionDlg.isVisible() && launchDialog) {
			m_CollisionDlg.setHeaderText(ResImg3D.L_IMPLANT_TO_NERVE_COLLISION);
			m_CollisionDlg.setInfoText(ResImg3D.MSG_COLLISION_ADVICE);
			m_CollisionDlg.setVisible(true);
		}

		return collisionStateChanged;
	}

    /**
     * Creates a collision detection status value (bit-value) for
     * every implants status. A bit-value of 1 means collision
     * == true.
     *
     * @return  The collision detection status for all implants.
     */
    private int getImplantCollisionValue() {
    	// Bit i stands for the i-th implant in map iteration order and is set when it collides
    	// with an implant or a nerve. Example: three implants with only the second colliding give
    	// binary 010, value 2.
    	int collisionVal = 0;
		int i = 0;

		for (ImplantModel implant : m_Implants.values()) {
		    if (implant.isImplantCollisionDetected() || implant.isNerveCollisionDetected()) collisionVal |= (1 << i);
		    else collisionVal &= 0xffff ^ (1 << i);

		    i++;
    	}

		return collisionVal;
    }

	private int getNerveCollisionValue() {
    	int collisionVal = 0;
		int i = 0;

		for (ImplantModel implant : m_Implants.values()) {
			// Same bit layout as getImplantCollisionValue, counting nerve collisions only.
			if (implant.isNerveCollisionDetected()) collisionVal |= (1 << i);
			else collisionVal &= 0xffff ^ (1 << i);

			i++;
		}

		return collisionVal;
	}

	/**
	 * Analyzes the nerve collision status of all implants.
	 *
	 * @return  True if any of the implants collides with a nerve.
	 * @see #getNerveCollisionValue()
	 */
	private boolean getNerveCollisionState() {
		// True when any bit is set.
		return (getNerveCollisionValue() > 0) ? true : false;
	}

	/**
	 * Analyzes the collision status of all implants.
	 *
	 * @return  True if any of the implants has collision == true.
	 * @see #getImplantCollisionValue()
	 */
	private boolean getImplantCollisionState() {
		return (getImplantCollisionValue() > 0) ? true : false;
	}

    /**
     * Every implant gets the new length and its extension cache is emptied so the extension is
     * redrawn; an unchanged value does nothing.
     */
    public void setExtensionLength(double newValue) {
        if (newValue != m_ImplantExtensionLength) {
        	m_ImplantExtensionLength = newValue;

	        for (ImplantModel implant : m_Implants.values()) {
	            implant.setExtensionLength_mm(m_ImplantExtensionLength);
	            implant.emptyExtensionCache();
	        }

	        fireModelChangeEvent(1);
        }
    }

    /**
     * Same as setExtensionLength, for the extension diameter.
     */
    public void setExtensionDiameter(double newValue) {
    	if (newValue != m_ImplantExtensionDiameter) {
        	m_ImplantExtensionDiameter = newValue;

	        for (ImplantModel implant : m_Implants.values()) {
	            implant.setExtensionDiameter_mm(m_ImplantExtensionDiameter);
	            implant.emptyExtensionCache();
	        }

	        fireModelChangeEvent(1);
        }
    }

    /**
     * Ungrouping skips generic crowns and ungroups each listed implant. Grouping needs exactly two
     * ids, one generic crown and one implant, and then attaches the crown to the implant. Event 1
     * is fired at the end.
     */
    public void groupImplants(Vector<Integer> ids, boolean group) {

    	boolean changed = true;

    	if (!group) {
    		for (Integer ID : ids) {
    			ImplantModel implant = m_Implants.get(ID);
    			if (!implant.isGenericCrown()) {
					implant.unGroupCrown();
					changed = true;
				}
			}
		} else {

    		if (ids.size() == 2) {
    			ImplantModel implant = null;
    			ImplantModel crown = null;

    	    	for (Integer ID : ids) {
    	    		ImplantModel imp = m_Implants.get(ID);
    	    		if (imp.isGenericCrown()) crown = imp;
    	    		else if (imp.isImplant()) implant = imp;
    	    	}

    	    	if (implant != null && crown != null) {
    	    		implant.groupCrown(crown);
    	    		changed = true;
				}
			}
		}

    	if (changed) {
    		fireModelChangeEvent(1);
        }
    }

    /**
     * Nerves are marked for a surgery update before the color changes, and the map goes to the
     * controller once if any id matched.
     */
    public void setNervesColor(Vector<Integer> ids, Color newColor) {
		boolean found = false;

		for (Integer ID : ids) {
			SplineModel nerve = m_Nerves.get(ID);

			if (nerve != null) {
				nerve.setSurgeryNerveNeedsToUpdate(true);
				nerve.setColor(newColor);
				found = true;
			}
		}

		if (found) {
			m_ImageController.setNerves(m_Nerves);
			fireModelChangeEvent(10);
		}
	}


    /**
     * Each matching implant is recolored and sent to the controller; one event follows if any
     * matched.
     */
    public void setImplantsColor(Vector<Integer> ids, Color newColor) {

        boolean found = false;

        for (Integer ID : ids) {
        	ImplantModel implant = m_Implants.get(ID);

        	if (implant != null) {
        		implant.setColor(newColor);
	        	m_ImageController.updateImplant(implant);
	        	found = true;
	        }
        }

        if (found) {
        	fireModelChangeEvent(1);
        }
    }

	/**
	 * Ids are abutment ids; the first implant holding each one gets the abutment color.
	 */
	public void setAbutmentsColor(Vector<Integer> ids, Color newColor) {

        boolean found = false;

        for (Integer ID : ids) {
        	for (ImplantModel implant : m_Implants.values()) {
	            if (implant.hasAbutment() && ID.intValue() == implant.getAbutmentModel().getId()) {
	            	implant.setAbutmentColor(newColor);
	            	m_ImageController.updateImplant(implant);
	            	found = true;
	            	break;
	            }
	        }
        }

        if (found) {
        	fireModelChangeEvent(1);
        }
    }

	/**
	 * Ids are sleeve ids; the first implant holding each one gets the sleeve color.
	 */
	public void setSleeveColor(Vector<Integer> ids, Color newColor) {

		boolean found = false;

		for (Integer ID : ids) {
			for (ImplantModel implant : m_Implants.values()) {
				if (implant.hasSleeve() && ID.intValue() == implant.getSleeveModel().getId()) {
					implant.setSleeveColor(newColor);
					m_ImageController.updateImplant(implant);
					found = true;
					break;
				}
			}
		}

		if (found) {
			fireModelChangeEvent(1);
		}
	}

	/**
	 * Each matching overlay is recolored and sent to the controller; event 3 follows if any
	 * matched.
	 */
	public void setSurfaceOverlayColor(Vector<Integer> ids, Color newColor) {
		boolean found = false;

		for (Integer ID : ids) {
			SurfaceOverlayModel implant = m_SurfaceOverlays.get(ID);

			if (implant != null) {

				implant.setColor(newColor);
				m_ImageController.updateSurfaceOverlay(implant);

				found = true;
			}
		}

		if (found) {
			fireModelChangeEvent(3);
		}
	}

	/**
	 * The position must pass CImplant.isAllowedDataPosition. Returns the overlay, or null when the
	 * position is rejected or the id is unknown; event 28 fires only on a change.
	 */
	public SurfaceOverlayModel setSurfaceOverlayDataPosition(int id, int position) {
		if (!CImplant.isAllowedDataPosition(position)) return null;

		SurfaceOverlayModel implant = m_SurfaceOverlays.get(id);

		if (implant != null) {
			implant.setDataPosition(position);

			fireModelChangeEvent(28);
		}

		return implant;
	}

    /**
     * Same rule as for overlays, for implants, without a return value.
     */
    public void setImplantDataPosition(int id, int position) {
		if (!CImplant.isAllowedDataPosition(position)) return;

		ImplantModel implant = m_Implants.get(id);

		if (implant != null) {
			implant.setDataPosition(position);

			fireModelChangeEvent(28);
		}

    }

    /**
     * Only the default for future nerves changes; existing nerves keep their color and no event
     * fires.
     */
    public void setDefaultNerveColor(Color color) {
        if (!m_DefaultNerveColor.equals(color)) {
        	m_DefaultNerveColor = color;
        }
    }

    /**
     * Without a current nerve, the values become the defaults for new nerves. Otherwise they apply
     * to the current nerve; a diameter change empties its PP and CP caches and fires event 12 for
     * both keys. Any change sends the nerves to the controller, reruns the nerve collision check
     * and finally fires event 10.
     */
    public void updateNerve(float diameter, String name, Color color) {
        boolean changed = false;

        if (m_CurrentNerve == null) {
	        if (m_DefaultNerveDiameter != diameter) {
	        	m_DefaultNerveDiameter = diameter;
	        	changed = true;
	        }

	        if (!m_DefaultNerveColor.equals(color)) {
	        	m_DefaultNerveColor = color;
	        	changed = true;
	        }
        } else {
	        if (m_CurrentNerve.getDiameter_mm() != diameter) {
	            m_CurrentNerve.setDiameter(diameter);
	            m_CurrentNerve.emptyCache("PP");
                m_CurrentNerve.emptyCache("CP");

	            fireModelChangeEvent(12, "PP");
                fireModelChangeEvent(12, "CP");
	            changed = true;
	        }

	        if (m_CurrentNerve.getName() == null || !m_CurrentNerve.getName().equals(name)) {
	            m_CurrentNerve.setName(name);
	            changed = true;
	        }

	        if (!m_CurrentNerve.getColor().equals(color)) {
	        	m_CurrentNerve.setColor(color);
	            changed = true;
	        }

	        if (changed) {
                m_ImageController.setNerves(m_Nerves);
                if (checkCollisionsImplantToNerve(true)) fireModelChangeEvent(14);
            }
        }

        if (changed) {
        	if (m_CurrentNerve != null) m_CurrentNerve.setSurgeryNerveNeedsToUpdate(true);
	        fireModelChangeEvent(10);
        }
    }

    /**
     * Requires an activation with a real id. The overlay is tried before the implant, and both
     * renames fire event 3; a nerve rename is sent to the controller with event 10.
     */
    public void setName(String name) {
        if (m_ObjectActivated && m_CurrentId != -1) {
			if (m_ImplantEditing) {

				if (m_CurrentSurfaceOverlay != null && m_CurrentSurfaceOverlay.setName(name)) {
					fireModelChangeEvent(3);
				} else if (m_CurrentImplant != null && m_CurrentImplant.setName(name)) {
					fireModelChangeEvent(3);
				}

			} else if (m_NerveEditing && m_CurrentNerve.setName(name)) {
				m_CurrentNerve.setSurgeryNerveNeedsToUpdate(true);
				m_ImageController.setNerves(m_Nerves);
				fireModelChangeEvent(10);
			}
		}
    }

    /**
     * id 0 applies to every implant. isImplants selects models whose library type is not 6, false
     * selects type 6; models without a library are always affected. Hiding the activated implant
     * deactivates it, and event 37 fires once.
     */
    public void setImplantVisibility(int[] ids, boolean visible, boolean isImplants) {

    	for (int id : ids) {
			for (ImplantModel imp : m_Implants.values()) {

				if (imp.getCImplantLib() == null || (isImplants && imp.getCImplantLib().getImplantType() != 6) || (!isImplants && imp.getCImplantLib().getImplantType() == 6)) {
					if (id == 0 || imp.getId() == id) {
						imp.setVisibility(visible);
						if (!visible && (m_CurrentId == id || (id == 0 && m_CurrentImplant != null))) deActivateObject();
					}
				}
			}
		}

        fireModelChangeEvent(37);
    }

    /**
     * Same as the filtered overload but without the type filter.
     */
    public void setImplantVisibility(int[] ids, boolean visible) {

		for (int id : ids) {
			for (ImplantModel imp : m_Implants.values()) {
				if (id == 0 || imp.getId() == id) {
					imp.setVisibility(visible);
					if (!visible && (m_CurrentId == id || (id == 0 && m_CurrentImplant != null))) deActivateObject();
				}
			}
		}

		fireModelChangeEvent(37);
	}

    /**
     * segmentedObjects false covers nerve, dental, roots, crown and post-op models, true covers
     * segmented objects. For a bulk call (id 0) with useStateData, hiding stores each model's
     * visibility and showing restores it; any other call clears the stored state.
     */
    public void setSurfaceOverlayVisibility(int[] ids, boolean visible, boolean segmentedObjects, boolean useStateData) {

		for (int id : ids) {
			for (SurfaceOverlayModel surf : m_SurfaceOverlays.values()) {

				if ((surf.isSTLNerveModel() || surf.isDentalModel() || surf.isDentalRootsModel() || surf.isImportedCrown() || surf.isPostOpDentalModel()) && !segmentedObjects ||
					surf.isSegmentedObject() && segmentedObjects) {

					if (id == 0 || surf.getId() == id) {
						boolean currentModelVisibility = visible;

						if (useStateData && id == 0) {
							currentModelVisibility = useAutoSegmentedModelState(visible, surf);
						} else {
							m_AutoSegmentedModelVisibility.clear();
						}

						surf.setVisibility(currentModelVisibility);
						if (!currentModelVisibility && (m_CurrentId == id || (id == 0 && m_CurrentSurfaceOverlay != null && (m_CurrentSurfaceOverlay.isDentalModel() || surf.isDentalRootsModel() || m_CurrentSurfaceOverlay.isImportedCrown() || m_CurrentSurfaceOverlay.isSegmentedObject())))) {
							deActivateObject();
						}
					}
				}
			}
		}

        fireModelChangeEvent(31);
    }

	/**
	 * Affects the overlay with that id whatever its type.
	 */
	public void setSurfaceOverlayVisibilityForAllSurfaceTypes(int id, boolean visible) {
		for (SurfaceOverlayModel surf : m_SurfaceOverlays.values()) {
			if (id == surf.getId()) {
				surf.setVisibility(visible);
			}
		}
		fireModelChangeEvent(31);
	}

	/**
	 * Covers dental, roots, crown and post-op models; id 0 means all of them, and event 31 fires
	 * only when updateViews is true.
	 */
	public void setSurfaceOverlayVisibility(int id, boolean visible, boolean updateViews) {

		for (SurfaceOverlayModel surf : m_SurfaceOverlays.values()) {

			if (surf.isDentalModel() || surf.isDentalRootsModel() || surf.isImportedCrown() || surf.isPostOpDentalModel()) {

				if (id == 0 || surf.getId() == id) {
					surf.setVisibility(visible);
					if (!visible && (m_CurrentId == id || (id == 0 && m_CurrentSurfaceOverlay != null && (m_CurrentSurfaceOverlay.isDentalModel() || surf.isDentalRootsModel() || m_CurrentSurfaceOverlay.isImportedCrown())))) {
						deActivateObject();
					}
				}
			}
		}

        if (updateViews) {
        	fireModelChangeEvent(31);
        }
    }

	/**
	 * Only root dental models, segmented objects and ReLU-segmented teeth with position 1 or 2 are
	 * affected; position 1 takes upperVisible, position 2 lowerVisible.
	 */
	public void setSurfaceOverlayVisibility(boolean upperVisible, boolean lowerVisible) {

		// data position 1 is the upper jaw, 2 the lower jaw
		m_SurfaceOverlays.values().stream().filter((s) -> {

			return (s.isDentalModel() || s.isSegmentedObject() || s.isReluSegmentedTooth()) &&
			(s.getSurfaceModelDataPosition() == 1 || s.getSurfaceModelDataPosition() == 2)
					&& s.getSurfaceOverlay().belongsToRoot();
		}).forEach((surf) -> {
			if (surf.getSurfaceModelDataPosition() == 1) {
				surf.setVisibility(upperVisible);
			} else {
				surf.setVisibility(lowerVisible);
			}
		});

		fireModelChangeEvent(31);
	}

	/**
	 * Only surgical guides are affected; id 0 means all guides.
	 */
	public void setImplantGuideVisibility(int[] ids, boolean visible) {

		for (int id : ids) {
			for (SurfaceOverlayModel surf : m_SurfaceOverlays.values()) {

				if (surf.isSurgiGuide()) {

					if (id == 0 || surf.getId() == id) {
						surf.setVisibility(visible);
						if (!visible && (m_CurrentId == id || (id == 0 && m_CurrentSurfaceOverlay != null && (m_CurrentSurfaceOverlay.isDentalModel() || m_CurrentSurfaceOverlay.isImportedCrown())))) {
							deActivateObject();
						}
					}
				}
			}
		}

		fireModelChangeEvent(31);
	}

	public void boneSegmentVisbilityChanged() {
		fireModelChangeEvent(49);
	}

	public void boneSegmentModelsChanged() {
		fireModelChangeEvent(51);
	}

    /**
     * Shows or hides every post-op dental model; event 31 fires only when updateView is true.
     */
    public void setVisibilityOfTargetOcclusionModel(boolean visible, boolean updateView) {
        for (SurfaceOverlayModel surf : m_SurfaceOverlays.values()) {
            if (surf.isPostOpDentalModel()) {
                surf.setVisibility(visible);
            }
        }
        if (updateView) {
            fireModelChangeEvent(31);
        }
    }

	/**
	 * Splints, soft tissue simulations and pro-model implants are shown or hidden without changing
	 * the activation; event 42 fires once.
	 */
	public void setSurgicalSplintVisibility(int[] ids, boolean visible) {

		for (int id : ids) {
			for (SurfaceOverlayModel surf : m_SurfaceOverlays.values()) {

				if (surf.isSurgicalSplint() || surf.isSoftTissueSimulation() || surf.isProModelImplant()) {
					if (id == 0 || surf.getId() == id) {
						surf.setVisibility(visible);
					}
				}
			}
		}

		fireModelChangeEvent(42);
	}

	/**
	 * Segmented teeth tested with isSegmentedTooth(false); hiding the activated tooth deactivates
	 * it.
	 */
	public void setTeethVisibility(int[] ids, boolean visible) {

		for (int id : ids) {
			for (SurfaceOverlayModel implant : m_SurfaceOverlays.values()) {

				if (implant.isSegmentedTooth(false)) {

					if (id == 0 || implant.getId() == id) {
						implant.setVisibility(visible);
						if (!visible && (m_CurrentId == id || (id == 0 && m_CurrentSurfaceOverlay != null && m_CurrentSurfaceOverlay.isSegmentedTooth()))) {
							deActivateObject();
						}
					}
				}
			}
		}

		fireModelChangeEvent(32);
	}

	/**
	 * Visibility per overlay id saved by a bulk hide, so the next bulk show can restore models
	 * that were already hidden.
	 */
	private HashMap<Integer, Boolean> m_AutoSegmentedModelVisibility = new HashMap<>();

	private void saveAutoSegmentedModelVisibility(int id, boolean visible) {
		m_AutoSegmentedModelVisibility.put(id, visible);
	}

	private Boolean readAutoSegmentedModelVisibility(int id) {
		return m_AutoSegmentedModelVisibility.get(id);
	}

	private void removeAutoSegmentedModelVisibility(int id) {
		m_AutoSegmentedModelVisibility.remove(id);
	}

	/**
	 * Hiding saves the current visibility and returns false. Showing returns the saved value and
	 * forgets it, or the current visibility when nothing was saved. Example: teeth A visible and B
	 * hidden; hide all saves A true, B false; show all then shows A and keeps B hidden.
	 */
	private boolean useAutoSegmentedModelState(boolean visible, SurfaceOverlayModel surf) {
		boolean currentModelVisibility = visible;

		if (!visible) {
			saveAutoSegmentedModelVisibility(surf.getId(), surf.isVisible());
		} else {
			Boolean savedVisibility = readAutoSegmentedModelVisibility(surf.getId());
			if (savedVisibility != null) {
				currentModelVisibility = savedVisibility;
				removeAutoSegmentedModelVisibility(surf.getId());
			} else {
				currentModelVisibility = surf.isVisible();
			}
		}

		return currentModelVisibility;
	}

	/**
	 * Only ReLU-segmented teeth at the given data position are affected; id 0 with useStateData
	 * uses the saved visibility as in setSurfaceOverlayVisibility.
	 */
	public void setAutoSegmentedTeethVisibility(int[] ids, boolean visible, int position, boolean useStateData) {

		for (int id : ids) {
			for (SurfaceOverlayModel implant : m_SurfaceOverlays.values()) {

				if (implant.isReluSegmentedTooth() && position == implant.getDataPosition()) {

					if (id == 0 || implant.getId() == id) {

						boolean currentToothVisibility = visible;

						if (useStateData && id == 0) {
							currentToothVisibility = useAutoSegmentedModelState(visible, implant);
						} else {
							m_AutoSegmentedModelVisibility.clear();
						}

						implant.setVisibility(currentToothVisibility);
						if (!currentToothVisibility && (m_CurrentId == id || (id == 0 && m_CurrentSurfaceOverlay != null && m_CurrentSurfaceOverlay.isSegmentedTooth()))) {
							deActivateObject();
						}
					}
				}
			}
		}

		fireModelChangeEvent(32);
	}

    /**
     * Shows or hides dental models; id 0 means all of them.
     */
    public void setGuideVisibility(int id, boolean visible) {
        for (SurfaceOverlayModel implant : m_SurfaceOverlays.values()) {

            if (implant.isDentalModel()) {

                if (id == 0 || implant.getId() == id) {
                    implant.setVisibility(visible);
                    if (!visible && (m_CurrentId == id || (id == 0 && m_CurrentSurfaceOverlay != null && m_CurrentSurfaceOverlay.isDentalModel()))) {
                        deActivateObject();
                    }
                }
            }
            fireModelChangeEvent(36);
        }
    }

    public double getPixelSize() {
        return m_ImageController.getPixelSizeMM();
    }

    public Color getDefaultNerveColor() {
        return m_DefaultNerveColor;
    }

    public float getDefaultNerveDiameter() {
    	return m_DefaultNerveDiameter;
    }

    /**
     * The collision state is taken before removal, so deleting the colliding nerve still fires
     * event 13; a matching activation is cleared and the map goes to the controller.
     */
    public void deleteNerve(int id) {
        Integer ID = new Integer(id);
        SplineModel nerve = m_Nerves.get(ID);

        if (nerve != null) {

			boolean nerveWasInCollisionState = getNerveCollisionState();
        	m_Nerves.remove(ID);

            if (id == m_CurrentId) {
				m_CurrentId = -1;
				m_CurrentNerve = null;
			}

            if (checkCollisionsImplantToNerve(true) || nerveWasInCollisionState) fireModelChangeEvent(13);

            m_ImageController.setNerves(m_Nerves);

            fireModelChangeEvent(10);
        }
    }

    /**
     * Acts only when m_CurrentId is a key of the nerve map.
     */
    public void deleteCurrentNerve() {
        deleteNerve(m_CurrentId);
    }

    /**
     * Nerves without control points and null projections are skipped. Only the activated nerve
     * shows as activated, and only while m_ObjectActivated is true.
     */
    public Vector<Spline2D> getPlaneNerveProjection(CubeOrientation orient, Object dir, int slice, double thickness) {
        Vector<Spline2D> n2d = new Vector<Spline2D>();

        for (Integer key : m_Nerves.keySet()) {
            SplineModel nerve = m_Nerves.get(key);

            if (nerve.getCtrlPointCnt() > 0) {
                Spline2D nerve2D = nerve.getUncontrollablePlane2DProjection(orient, dir, slice, thickness, nerve.getDiameter_mm());

                if (nerve2D != null) {
                	if (key.intValue() == m_CurrentId) nerve2D.setActivated(m_ObjectActivated);
                	else nerve2D.setActivated(false);

                    n2d.add(nerve2D);
                }
            }
        }

        return n2d;
    }

    /**
     * Uses the linked orientation whenever one exists, without the centric-mode condition the
     * implant projections use.
     */
    public Vector<Spline2D> getAxialNerveProjection(int z, int thickness) {
		CubeOrientation orientation = (m_PanOrientation.hasLinkedOrientation() ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation);

		Vector<Spline2D> n2d = new Vector<Spline2D>();
        for (Integer key : m_Nerves.keySet()) {
            SplineModel nerve = m_Nerves.get(key);
            if (nerve.getCtrlPointCnt() > 0) {
                Spline2D nerve2D = nerve.getAxial2DProjection(orientation, "CA", z, thickness);

                if (key.intValue() == m_CurrentId) nerve2D.setActivated(m_ObjectActivated);
                else nerve2D.setActivated(false);

                n2d.add(nerve2D);
            }
        }

        return n2d;
    }

    /**
     * Control point projections are added only for the activated nerve, and only when the
     * projection has none yet.
     */
    public Vector<Spline2D> getPanoramicNerveProjection(String moduleKey, int index, ArrayList<RxVector3[]> splinePoints, int thickness) {
        Vector<Spline2D> n2d = new Vector<Spline2D>();

        int ctrlPntCnt=0;
        for (Integer key : m_Nerves.keySet()) {
            SplineModel nerve = m_Nerves.get(key);
            ctrlPntCnt=nerve.getCtrlPointCnt();

            if (ctrlPntCnt > 0) {
                Spline2D nerve2D = nerve.getPanoramic2DProjection2(m_PanOrientation, moduleKey, index, splinePoints, thickness);

                if (key.intValue() == m_CurrentId) {
                    nerve2D.setActivated(m_ObjectActivated);

                	if (!nerve2D.ctrlPntsSet()) {
                		nerve2D.setCtrlPoints(getCtrlProjection(nerve.getRotatedCtrlPoints(m_PanOrientation), splinePoints));
                	}
                } else nerve2D.setActivated(false);

                n2d.add(nerve2D);
            }
        }

        return n2d;
    }

    /**
     * Every nerve gets control point projections when it has none, visible within half the slice
     * distance.
     */
    public Vector<Spline2D> getCrossSecNerveProjection(String moduleKey, int index, RxVector3 corner, RxVector3 unitWidth, int width, double sliceDistance, double sliceThicknessMm) {
		CubeOrientation orientation = (m_PanOrientation.hasLinkedOrientation() ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation);

    	Vector<Spline2D> n2d = new Vector<Spline2D>();

		for (Integer key : m_Nerves.keySet()) {
        	long time = System.currentTimeMillis();
            SplineModel nerve = m_Nerves.get(key);
            if (nerve.getCtrlPointCnt() > 0) {
				Spline2D nerve2D = nerve.getCrossSection2DProjection(orientation, moduleKey, index, corner, unitWidth, width, sliceThicknessMm);

				if (!nerve2D.ctrlPntsSet()) {
                    nerve2D.setCtrlPoints(getCtrlProjection(nerve.getRotatedCtrlPoints(orientation), corner, unitWidth, width, sliceDistance / 2));
                }

                if (key.intValue() == m_CurrentId) nerve2D.setActivated(m_ObjectActivated);
                else nerve2D.setActivated(false);

                n2d.add(nerve2D);
            }
        }

        return n2d;
    }

    /**
     * Grouped generic crowns are skipped, and pro-model screws are skipped outside surgery keys.
     * Only projections that cut the plane are returned.
     */
    public Vector<Implant2D> getPlaneImplantProjection(CubeOrientation orientation, String moduleKey, int slice) {
        long time = System.currentTimeMillis();

        Vector<Implant2D> i2d = new Vector<Implant2D>();

        for (ImplantModel implantModel : m_Implants.values()) {
        	if (implantModel.isGenericCrown() && implantModel.isGrouped() || (implantModel.isProModelScrew() && !Constant3D.keyOfSurgery(moduleKey))) continue;

        	Implant2D implant2D = implantModel.get2DPlaneProjection(true, moduleKey, orientation, slice);
            if (implant2D.hasCutLine()) {
                i2d.add(implant2D);
            }
        }

        return i2d;
    }

	/**
	 * Surgery keys show only visible surgery dental objects, splints and pro-model implants; other
	 * keys show visible root overlays, and explorer keys hide their control points.
	 */
	public Vector<Implant2D> getPlaneSTLImplantProjection(CubeOrientation orientation, Matrix4d head_orientation, String moduleKey, int slice, ArrayList<Integer> idsToRedraw) {
		Vector<Implant2D> stl2DVector = new Vector<Implant2D>();

		if (!m_RenderingEnabled) {
			return stl2DVector;
		}

		RxVector3[] plane = orientation.getPlane(moduleKey, slice);

		for (SurfaceOverlayModel implant : getActiveSurfaceOverlaysOnly().values()) {
			if (Constant3D.keyOfSurgery(moduleKey)) {

				if (!implant.isVisible()) continue;
				if (!(implant.getSurfaceOverlay().isSurgeryDentalObject() || implant.getSurfaceOverlay().isSurgericalSplint() || implant.getSurfaceOverlay().isProModelImplant())) continue;

				Implant2D implant2D = implant.get2DPlaneProjection(true, moduleKey, orientation, head_orientation, slice, plane, idsToRedraw);
				if (implant2D.hasCutLine()) stl2DVector.add(implant2D);

			} else {

				if (!implant.isVisible()) continue;
				if (!implant.getSurfaceOverlay().belongsToRoot()) continue;

				Implant2D implant2D = implant.get2DPlaneProjection(true, moduleKey, orientation, head_orientation, slice, plane, idsToRedraw);
				if (implant2D.hasCutLine()) {
					if (Constant3D.keyOfExplorer(moduleKey)) {
						implant2D.hideCtrlPoints();
					}
					stl2DVector.add(implant2D);
				}
			}
		}

		return stl2DVector;
	}

    /**
     * Returns null for non-surgery keys but an empty vector when rendering is off. Each bone
     * segment's projection takes the segment's color.
     */
    public Vector<Implant2D> getPlaneBoneSegmentProjection(CubeOrientation orientation, Matrix4d head_orientation, String moduleKey, int slice) {
		if (!Constant3D.keyOfSurgery(moduleKey)) return null;

    	Vector<Implant2D> stl2DVector = new Vector<Implant2D>();

		if (!m_RenderingEnabled) {
			return stl2DVector;
		}

		RxVector3[] plane = orientation.getPlane(moduleKey, slice);

		for (SurfaceOverlayModel segment : getActiveSurfaceOverlaysOnly().values()) {
			if (!segment.isVisible()) continue;
			if (!segment.getSurfaceOverlay().isBoneSegment()) continue;

			Implant2D implant2D = segment.get2DPlaneProjection(true, moduleKey, orientation, head_orientation, slice, plane, null);
			if (implant2D.hasCutLine()) {
				implant2D.setColor(segment.getColor());
				stl2DVector.add(implant2D);
			}
		}

		return stl2DVector;
	}

	/**
	 * Only visible overlays of type 14 are projected, and only for the SU key.
	 */
	public Vector<Implant2D> getPlaneProModelProjection(CubeOrientation orientation, Matrix4d head_orientation, String moduleKey, int slice, ArrayList<Integer> idsToRedraw) {

		Vector<Implant2D> stl2DVector = new Vector<Implant2D>();

		if (!m_RenderingEnabled) {
			return stl2DVector;
		}

		RxVector3[] plane = orientation.getPlane(moduleKey, slice);

		for (SurfaceOverlayModel implant : getActiveSurfaceOverlaysOnly().values()) {
			if (moduleKey.equals("SU") && implant.isVisible()) {
				if (implant.getSurfaceOverlay().getType() == 14) {

					Implant2D implant2D = implant.get2DPlaneProjection(true, moduleKey, orientation, head_orientation, slice, plane, idsToRedraw);
					if (implant2D.hasCutLine()) stl2DVector.add(implant2D);
				}
			}
		}

		return stl2DVector;
	}

    /**
     * Outside centric mode the projection is asked to rotate; in centric mode the linked
     * orientation is used instead. Control points are projected only when missing.
     */
    public Vector<Implant2D> getAxialSTLImplantProjection(int z) {

        Vector<Implant2D> stl2DVector = new Vector<Implant2D>();

		if (!m_RenderingEnabled) {
			return stl2DVector;
		}

		CubeOrientation orientation = ((m_CentricMode && m_PanOrientation.hasLinkedOrientation()) ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation);

        orientation.getDimensions(CubeOrientation.DIR_Z);

        RxVector3[] plane = orientation.getPlane(CubeOrientation.DIR_Z, z);

		for (Integer key : getActiveSurfaceOverlaysOnly().keySet()) {
			SurfaceOverlayModel implant = m_SurfaceOverlays.get(key);

			if (!implant.isVisible()) continue;

			Implant2D stl2D = implant.get2DPlaneProjection(!m_CentricMode, "CA", orientation, null, z, plane, null);

			if (stl2D.hasCutLine()) {
				if (!stl2D.ctrlPntsSet()) {
					stl2D.setCtrlPoints(getPlaneCtrlPointProjection(CubeOrientation.DIR_Z, SurfaceOverlayModelTools.getRotatedCtrlPoints(orientation, implant)));
				}

				if (key.intValue() == m_CurrentId) stl2D.setActivated(m_ObjectActivated);
				else stl2D.setActivated(false);

				stl2DVector.add(stl2D);
			}
		}

        return stl2DVector;
    }

    /**
     * Same orientation rule as the axial overlay projection; grouped generic crowns are skipped.
     */
    public Vector<Implant2D> getAxialImplantProjection(int z) {
        long time = System.currentTimeMillis();

        Vector<Implant2D> i2d = new Vector<Implant2D>();

		CubeOrientation orientation = ((m_CentricMode && m_PanOrientation.hasLinkedOrientation()) ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation);

        for (Integer key : m_Implants.keySet()) {
            ImplantModel implant = m_Implants.get(key);
            if (implant.isGenericCrown() && implant.isGrouped()) continue;

            Implant2D implant2D = implant.get2DPlaneProjection(!m_CentricMode, "CA", orientation, z);

            if (implant2D.hasCutLine()) {
                if (!implant2D.ctrlPntsSet()) {
                    implant2D.setCtrlPoints(getPlaneCtrlPointProjection(CubeOrientation.DIR_Z, implant.getRotatedCtrlPoints(orientation)));
                }

                if (key.intValue() == m_CurrentId) implant2D.setActivated(m_ObjectActivated);
                else implant2D.setActivated(false);

                i2d.add(implant2D);
            }
        }

        return i2d;
    }

    /**
     * With activationEnabled false, projections carry no control points and no activation state.
     */
    public Vector<Implant2D> getPanoramicImplantProjection(String moduleKey, int index, ArrayList<RxVector3[]> splinePoints, int rangeMax, int panThicknessInVoxels, boolean activationEnabled) {
        Vector<Implant2D> i2d = new Vector<Implant2D>();

        for (Integer key : m_Implants.keySet()) {
            ImplantModel implantModel = m_Implants.get(key);
            if (implantModel.isGenericCrown() && implantModel.isGrouped()) continue;

            Implant2D implant2D = implantModel.get2DPanoramicProjection(moduleKey, index, splinePoints, rangeMax, panThicknessInVoxels, m_PanOrientation);
            if (implant2D.hasCutLine()) {

                if (activationEnabled) {

                	if (!implant2D.ctrlPntsSet()) {
	                	// Control points come with the display diameter in voxels, and the resize
	                	// handles are projected on the same spline.
	                	implant2D.setCtrlPoints(getCtrlProjection(implantModel.getRotatedCtrlPoints(m_PanOrientation), splinePoints), implantModel.getDisplayDiameter_mm() / m_ImageController.getPixelSizeMM());
                        implant2D.setProjectedResizeControls(getCtrlProjection(implant2D.getWorldResizeControls(implantModel, m_PanOrientation), splinePoints));
	                }

	                if (key.intValue() == m_CurrentId) implant2D.setActivated(m_ObjectActivated);
	                else implant2D.setActivated(false);
                }

                i2d.add(implant2D);
            }
        }

        return i2d;
    }

    /**
     * Only visible segmented teeth are projected in panoramic views.
     */
    public Vector<Implant2D> getPanoramicSTLImplantProjection(String moduleKey, int index, ArrayList<RxVector3[]> splinePoints, int rangeMax, int panThicknessInVoxels, boolean activationEnabled) {
        Vector<Implant2D> i2d = new Vector<Implant2D>();

        long time = System.currentTimeMillis();

		for (Integer key : getActiveSurfaceOverlaysOnly().keySet()) {
			SurfaceOverlayModel implantModel = m_SurfaceOverlays.get(key);

            if (implantModel.isSegmentedTooth() && implantModel.isVisible()) {
                Implant2D implant2D = implantModel.get2DPanoramicProjection(moduleKey, index, splinePoints, rangeMax, panThicknessInVoxels, m_PanOrientation);
                if (implant2D.hasCutLine()) {
                    if (activationEnabled) {
                        if (!implant2D.ctrlPntsSet()) {
                            implant2D.setCtrlPoints(getCtrlProjection(SurfaceOverlayModelTools.getRotatedCtrlPoints(m_PanOrientation, implantModel), splinePoints), implantModel.getDisplayDiameter_mm() / m_ImageController.getPixelSizeMM());
                        }

                        if (key.intValue() == m_CurrentId) implant2D.setActivated(m_ObjectActivated);
                        else implant2D.setActivated(false);
                    }
                    i2d.add(implant2D);
                }
            }
        }

        return i2d;
    }

    /**
     * Planes are built unrotated and rotated; the resize handle flag follows the section UI's
     * resize mode.
     */
    public Vector<Implant2D> getCrossSecImplantProjection(int index, RxVector3[] pntVec, int rangeMin, int rangeMax, int width, boolean mirrored, String moduleKey, boolean activationEnabled) {
		CubeOrientation orientation = ((m_CentricMode && m_PanOrientation.hasLinkedOrientation()) ? m_PanOrientation.getLinkedOrientation(): m_PanOrientation);

        RxVector3[] plane = orientation.getPlane(pntVec, rangeMin, width, false, mirrored);
        RxVector3[] rotPlane = orientation.getPlane(pntVec, rangeMin, width, true, mirrored);
        Vector<Implant2D> i2d = new Vector<Implant2D>();

        for (Integer key : m_Implants.keySet()) {
            ImplantModel implant = m_Implants.get(key);
            if (implant.isGenericCrown() && implant.isGrouped()) continue;

            Implant2D implant2D = implant.get2DCrossSecProjection(moduleKey, index, plane, rotPlane, rangeMin, rangeMax, width, orientation.getRotationMatrix());
            implant2D.m_ShowResizeControls = m_ImageController.getModule().m_SectionUI.isResizeModeActive();

            if (implant2D.hasCutLine()) {
                if (activationEnabled) {
                    if (!implant2D.ctrlPntsSet()) {
                        implant2D.setCtrlPoints(getCtrlProjection(implant.getRotatedCtrlPoints(orientation), plane[0], plane[1], width, implant.getControlPointViewRange()));
                    }

                    if (key.intValue() == m_CurrentId) implant2D.setActivated(m_ObjectActivated);
                    else implant2D.setActivated(false);
                }

                i2d.add(implant2D);
            }
        }

        return i2d;
    }

	/**
	 * Surgery dental objects and hidden overlays are left out of cross-sections.
	 */
	public Vector<Implant2D> getCrossSecSTLImplantProjection(int index, RxVector3[] pntVec, int rangeMin, int rangeMax, int width, boolean mirrored, String moduleKey, boolean activationEnabled) {
		CubeOrientation orientation = ((m_CentricMode && m_PanOrientation.hasLinkedOrientation())? m_PanOrientation.getLinkedOrientation() : m_PanOrientation);
		RxVector3[] plane = orientation.getPlane(pntVec, rangeMin, width, false, mirrored);
		RxVector3[] rplane = orientation.getPlane(pntVec, rangeMin, width, true, mirrored);

		m_ImageController.getSizeX(0);
		m_ImageController.getSizeX(0);
		m_ImageController.getSizeX(0);

		Vector<Implant2D> i2d = new Vector<Implant2D>();

		for (Integer key : getActiveSurfaceOverlaysOnly().keySet()) {
			SurfaceOverlayModel implant = m_SurfaceOverlays.get(key);

			if (implant.getSurfaceOverlay().isSurgeryDentalObject() || !implant.isVisible()) continue;

			Implant2D implant2D = implant.get2DCrossSecProjection(moduleKey, index, plane, rplane, rangeMin, rangeMax, width, orientation.getRotationMatrix());

			if (implant2D.hasCutLine()) {

				if (activationEnabled) {

					if (!implant2D.ctrlPntsSet()) {
						implant2D.setCtrlPoints(getCtrlProjection(SurfaceOverlayModelTools.getRotatedCtrlPoints(orientation, implant), plane[0], plane[1], width, implant.getControlPointViewRange()));
					}

					if (key.intValue() == m_CurrentId) implant2D.setActivated(m_ObjectActivated);
					else implant2D.setActivated(false);
				}

				i2d.add(implant2D);
			}
		}

		return i2d;
	}

    /**
     * Swaps coordinates so the two in-plane axes come first and the depth third: for DIR_Y the
     * point (x, y, z) becomes (x, z, y). Other direction objects leave the projection unset.
     */
    protected Vector<PointProjection> getPlaneCtrlPointProjection(Object dir, LinkedList<Point3d> m_RotCtrlPoints) {

        Vector<PointProjection> projections = new Vector<PointProjection>();

        for (Point3d pnt : m_RotCtrlPoints) {
            PointProjection p = new PointProjection(1, 8, PointProjection.CIRCLE, 10);

            if (dir == CubeOrientation.DIR_Z) p.set(pnt.x, pnt.y, pnt.z);
            else if (dir == CubeOrientation.DIR_Y) p.set(pnt.x, pnt.z, pnt.y);
            else if (dir == CubeOrientation.DIR_X) p.set(pnt.y, pnt.z, pnt.x);

            p.setVisible(true);

            projections.add(p);
        }

        return projections;
    }

    // TODO: replace with function of CubeOrientation
    public Vector<PointProjection> getCtrlProjection(RxVector3 corner, RxVector3 unitWidth, int width, double sliceDist, CubeOrientation orientation) {
        Vector<PointProjection> ctrlProj = null;
        if (m_ImplantEditing && m_CurrentId != -1) {

        	if (m_CurrentImplant != null) {
	            ctrlProj = this.getCtrlProjection(m_CurrentImplant.getRotatedCtrlPoints(orientation), corner, unitWidth, width, m_CurrentImplant.getControlPointViewRange());
			} else if (m_CurrentSurfaceOverlay != null) {
				ctrlProj = this.getCtrlProjection(SurfaceOverlayModelTools.getRotatedCtrlPoints(orientation,m_CurrentSurfaceOverlay), corner, unitWidth, width, m_CurrentSurfaceOverlay.getControlPointViewRange());
			}

		} else if (m_NerveEditing && m_CurrentId != -1) {
            ctrlProj = this.getCtrlProjection(m_CurrentNerve.getRotatedCtrlPoints(orientation), corner, unitWidth, width, sliceDist / 2.);
        }

        return ctrlProj;
    }

    /**
     * Walks the plane's top edge from corner in half-unit steps and, for each control point, keeps
     * the step where the edge-to-point vector is most nearly perpendicular to the edge; that step
     * becomes the horizontal position and the point's z the vertical one. Example: corner (0,0),
     * direction (1,0), point (10.2, 5): step 10 gives dot product -0.1, distance about 5.0 and
     * sign +1, and the projection is visible when 5.0 is below sliceDist.
     */
    public Vector<PointProjection> getCtrlProjection(LinkedList<Point3d> ctrlPnts, RxVector3 corner, RxVector3 unitWidth, double width, double sliceDist) {
        Vector<PointProjection> projections = new Vector<PointProjection>();

        Vector2d tanVec = new Vector2d(unitWidth.x, unitWidth.y);
        tanVec.normalize();
        tanVec.scale(0.5);

        Vector2d normVec = new Vector2d();
        double distance = 0;

        for (int i = 0; i < ctrlPnts.size(); i++) {
            Point3d ctrlPnt = ctrlPnts.get(i);
            PointProjection projection = new PointProjection(i, 8, PointProjection.CIRCLE, 10);
            double x = ctrlPnt.x;
            double y = ctrlPnt.y;
            double z = ctrlPnt.z;

            boolean found = false;
            Vector2d ctrlVec = new Vector2d(x, y);
            Vector2d pntVec = new Vector2d(corner.x, corner.y);
            normVec.sub(pntVec, ctrlVec);
            double dotProduct = tanVec.dot(normVec);

            // The corner itself (j = 0) is the first candidate.
            if (perpendicular(dotProduct)) {
                found = true;
                projection.set(0.0, z);
                distance = normVec.length();
                projection.setDistance(distance * orientationFactor(normVec, tanVec));
            }

            // Because tanVec has length 0.5, j always equals the distance travelled from the
            // corner.
            for (double j = 0.5; j < width; j += 0.5) {
                pntVec.add(pntVec, tanVec);
                normVec.sub(pntVec, ctrlVec);
                double dotProd = tanVec.dot(normVec);

                // A later step replaces the best only when it is closer to perpendicular than the
                // current best.
                if (perpendicular(dotProd) && Math.abs(dotProd) < Math.abs(dotProduct)) {
                    dotProduct = dotProd;
                    found = true;
                    distance = normVec.length();
                    projection.set(j, z);
                    projection.setDistance(distance * orientationFactor(normVec, tanVec));
                }
            }

            // Points with no perpendicular step, or farther than sliceDist from the plane, stay
            // hidden.
            if (found && distance < sliceDist) projection.setVisible(true);
            projections.add(projection);
        }

        return projections;
    }

	/**
	 * Chooses the control points of the activated implant or overlay, or of the nerve being
	 * edited; returns null when neither flag is set.
	 */
	public Vector<PointProjection> getCtrlProjection(ArrayList<RxVector3[]> splinePnts, CubeOrientation orientation) {
		Vector<PointProjection> ctrlProj = null;
		if (m_ImplantEditing) {

			if (m_CurrentImplant != null) {
				ctrlProj = this.getCtrlProjection(m_CurrentImplant.getRotatedCtrlPoints(orientation), splinePnts);
			} else if (m_CurrentSurfaceOverlay != null) {
				ctrlProj = this.getCtrlProjection(SurfaceOverlayModelTools.getRotatedCtrlPoints(orientation,m_CurrentSurfaceOverlay), splinePnts);
			}

		} else if (m_NerveEditing) {
			ctrlProj = this.getCtrlProjection(m_CurrentNerve.getRotatedCtrlPoints(orientation), splinePnts);
		}

		return ctrlProj;
	}

	/**
	 * For each control point, tests every spline entry j and keeps the nearest one where the
	 * vector from the point to that entry is nearly perpendicular to the segment ending there; j
	 * becomes the horizontal position. The first two entries share the first segment's direction.
	 * The spline needs at least two entries.
	 */
	public Vector<PointProjection> getCtrlProjection(LinkedList<Point3d> ctrlPnts, ArrayList<RxVector3[]> splinePnts) {
        Vector<PointProjection> projections = new Vector<PointProjection>();

        Vector2d tanVec = new Vector2d();
        Vector2d normVec = new Vector2d();
        double nearest = 0;

        for (int i = 0; i < ctrlPnts.size(); i++) {
            Point3d ctrlPnt = ctrlPnts.get(i);
            PointProjection projection = new PointProjection(i, 4, PointProjection.CIRCLE, 10);
            double x = ctrlPnt.x;
            double y = ctrlPnt.y;
            double z = ctrlPnt.z;

            boolean found = false;
            Vector2d ctrlVec = new Vector2d(x, y);

            RxVector3 vec = splinePnts.get(0)[0];
            Vector2d p1Vec = new Vector2d(vec.x, vec.y);
            vec = splinePnts.get(1)[0];
            Vector2d p2Vec = new Vector2d(vec.x, vec.y);

            tanVec.sub(p2Vec, p1Vec);

            normVec.sub(p1Vec, ctrlVec);
            if (perpendicular(tanVec, normVec)) {
                found = true;
                nearest = normVec.length();
                projection.set(0.0, z);
                projection.setDistance(nearest * orientationFactor(normVec, tanVec));
            }

            normVec.sub(p2Vec, ctrlVec);
            if (perpendicular(tanVec, normVec)) {
                if (found) {
                    if (nearest > normVec.length()) {
                        nearest = normVec.length();
                        projection.set(1.0, z);
                        projection.setDistance(nearest * orientationFactor(normVec, tanVec));
                    }
                } else {
                    found = true;
                    nearest = normVec.length();
                    projection.set(1.0, z);
                    projection.setDistance(nearest * orientationFactor(normVec, tanVec));
                }
            }

            for (int j = 2; j < splinePnts.size(); j++) {
                p1Vec = p2Vec;
                vec = splinePnts.get(j)[0];
                p2Vec = new Vector2d(vec.x, vec.y);
                tanVec.sub(p2Vec, p1Vec);
                normVec.sub(p2Vec, ctrlVec);

                if (perpendicular(tanVec, normVec)) {
                    if (found) {
                        if (nearest > normVec.length()) {
                            nearest = normVec.length();
                            projection.set(j, z);
                            projection.setDistance(nearest * orientationFactor(normVec, tanVec));
                        }
                    } else {
                        found = true;
                        nearest = normVec.length();
                        projection.set(j, z);
                        projection.setDistance(nearest * orientationFactor(normVec, tanVec));
                    }
                }
            }

            // Hidden when no entry qualified or the nearest one is 100 or more away.
            if (found && nearest < 100) projection.setVisible(true);
            projections.add(projection);
        }

        return projections;
    }

    /**
     * Truncating to short makes any dot product strictly between -1 and 1 count: 0.9 and -0.9
     * pass, 1.0 does not.
     */
    private boolean perpendicular(Vector2d v1, Vector2d v2) {
        boolean perpend = false;
        if ((short)v1.dot(v2) == 0) perpend = true;
        return perpend;
    }

    /**
     * Same test as above, on a dot product already computed.
     */
    private boolean perpendicular(double dotProduct) {
        boolean perpend = false;
        if ((short)dotProduct == 0) perpend = true;
        return perpend;
    }

    // y is inverted on the screen
    private int orientationFactor(Vector2d normal, Vector2d tangent) {
        // Sign of the 2D cross product of normal and tangent; zero counts as positive.
        double z = normal.x * tangent.y - normal.y * tangent.x;
        if (z >= 0) return 1;
        else return -1;
    }

    /**
     * Fires event 29 for the given view key.
     */
    public void regenerate(String uiKey) {
        fireModelChangeEvent(29, uiKey);
    }

    private GeneralPath generateSTLPathDummy(double x, double y) {
        GeneralPath gp = new GeneralPath();
        gp.moveTo(x, y);
        gp.lineTo(x + 30, y);
        gp.lineTo(x + 30, y + 30);
        gp.lineTo(x, y + 30);
        gp.lineTo(x, y);
        return gp;
    }

    /**
     * Recomputes and fires event 10 only when the nerve reports that a point was removed.
     */
    public void removeNervePoint(int attachedPointIndex) {
    	if (m_CurrentNerve != null && m_CurrentNerve.removeControlPoint(attachedPointIndex)) {
    		m_CurrentNerve.calculateCoordinates();
    		fireModelChangeEvent(10);
    	}
    }

    /**
     * Scale values of zero or below are treated as 1. Example: scale 2, diameter 4 mm at 0.2 mm
     * pixels gives width 40, so the horizontal ellipse is 39 by 39 and the vertical rectangle 39
     * wide by its scaled length minus one.
     */
    public RectangularShape getCurrentImplantShape(boolean horizontal, double scale, double pixelSize) {
    	if (scale <= 0) scale = 1.0;

    	int width = 0;
    	int height = 0;

    	if (m_CurrentImplant != null) {
	    	width = (int) ((scale * m_CurrentImplant.getDisplayDiameter_mm()) / pixelSize);
	    	height = (int) ((scale * m_CurrentImplant.getlength_mm()) / pixelSize);
    	}

        RectangularShape shape = null;

        if (horizontal) shape = new Ellipse2D.Float(0.0f, 0, width - 1, width - 1);
        else shape = new Rectangle2D.Float(0.0f, 0, width - 1, height - 1);

        return shape;
    }

	/**
	 * Red when no implant is activated.
	 */
	public Color getCurrentImplantColor() {
    	if (m_CurrentImplant != null) return m_CurrentImplant.getColor();
		return Color.RED;
	}

	/**
	 * The SU key gets no implant branches; grouped generic crowns and surgery screws are left out
	 * for the other keys.
	 */
	public Hashtable<Integer, RxBranchGroup> getImplantBranches(String uiKey) {
		Hashtable<Integer, RxBranchGroup> branches = new Hashtable<Integer, RxBranchGroup>();

		if (uiKey.equals("SU")) return branches;

		for (ImplantModel model : m_Implants.values()) {
			if (model.isGrouped() && model.isGenericCrown()) continue;
			if (model.getImplant().isSurgeryScrew()) continue;
			branches.put(model.getId(), model.getBranchGroup());
		}

		return branches;
	}

	/**
	 * Surgery branch groups of surgery screws, whatever the key.
	 */
	public Hashtable<Integer, RxBranchGroup> getSurgeryProModelScrewBranches(String uiKey) {
		Hashtable<Integer, RxBranchGroup> branches = new Hashtable<Integer, RxBranchGroup>();

		for (ImplantModel model : m_Implants.values()) {
			if (model.getImplant().isSurgeryScrew()) {
				branches.put(model.getId(), model.getBranchGroupSurgery());
			}
		}

		return branches;
	}

    /**
     * The SU key collects surgery dental objects from their surgery branches; other keys collect
     * root dental models, guides, crowns and segmented objects.
     */
    public HashMap<Integer, RxBranchGroup> getSurfaceOverlayBranches(String uiKey) {
        HashMap<Integer, RxBranchGroup> branches = new HashMap<Integer, RxBranchGroup>();

		for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {

			if (uiKey.equals("SU")) {

				if (model.getSurfaceOverlay().isSurgeryDentalObject()) {
					branches.put(model.getId(), model.getBranchGroupSurgery());
				}
			} else {

				if (!model.getSurfaceOverlay().belongsToRoot()) continue;

				if (model.isDentalModel() || model.isSurgiGuide() || model.isImportedCrown() || model.isSegmentedObject()) {
					branches.put(model.getId(), model.getBranchGroup());
				}
			}
		}

        return branches;
    }

    /**
     * Normal branch groups of every active segmented tooth, whatever the key.
     */
    public HashMap<Integer, RxBranchGroup> getTeethBranches(String uiKey) {
        HashMap<Integer, RxBranchGroup> branches = new HashMap<Integer, RxBranchGroup>();

        for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {
        	if (!model.isSegmentedTooth()) continue;

        	branches.put(model.getId(), model.getBranchGroup());
        }

        return branches;
    }

	/**
	 * Nerves with no surgery branch group are skipped.
	 */
	public HashMap<Integer, RxBranchGroup> getSurgeryNerveBrances() {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<>();

		for (SplineModel nerve : m_Nerves.values()) {
			RxBranchGroup bg = nerve.getBranchGroupSurgery();
			if (bg != null) branches.put(nerve.getId(), bg);
		}

		return branches;
	}

    public HashMap<Integer, RxBranchGroup> getNerveBrances() {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<>();

		for (SplineModel nerve : m_Nerves.values()) {
			RxBranchGroup bg = nerve.getBranchGroup();
			if (bg != null) branches.put(nerve.getId(), bg);
		}

		return branches;
	}

    public void updateNerveTransformInSurgery(CBoneSegment segment) {
        for (SplineModel nerve : m_Nerves.values()) {
            nerve.updateSurgeryTransform(segment);
        }
    }

	/**
	 * Root dental models at data position 1; empty for keys other than SU.
	 */
	public HashMap<Integer, RxBranchGroup> getUpperOriginalDentalModelBranches(String uiKey) {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<>();

		if (uiKey.equals("SU")) {

			for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {
				if (model.isDentalModel() && model.getSurfaceOverlay().belongsToRoot() && model.getSurfaceModelDataPosition() == 1) {
					branches.put(model.getId(), model.getBranchGroupSurgery());
				}
			}
		}

		return branches;
	}

	/**
	 * Root dental models at data position 2, plus the root nerve overlays; empty for keys other
	 * than SU.
	 */
	public HashMap<Integer, RxBranchGroup> getLowerOriginalDentalModelBranches(String uiKey) {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<>();

		if (uiKey.equals("SU")) {

			for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {
				if (model.isDentalModel() && model.getSurfaceOverlay().belongsToRoot() && model.getSurfaceModelDataPosition() == 2) {
					branches.put(model.getId(), model.getBranchGroupSurgery());
				}
			}
			addSurfaceOverlayNervesToBranchGroup(branches, true);
		}

		return branches;
	}

	/**
	 * Non-root dental and roots models at position 1, only for SU.
	 */
	public HashMap<Integer, RxBranchGroup> getUpperDentalModelBranches(String uiKey) {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<>();

		if (uiKey.equals("SU")) {

			for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {
				if (model.isDentalModel() || model.isDentalRootsModel()) {
					if (!model.getSurfaceOverlay().belongsToRoot() && model.getSurfaceModelDataPosition() == 1) {
						branches.put(model.getId(), model.getBranchGroupSurgery());
					}
				}
			}
		}

		return branches;
	}

	/**
	 * Non-root dental and roots models at position 2, plus the non-root nerve overlays, only for
	 * SU.
	 */
	public HashMap<Integer, RxBranchGroup> getLowerDentalModelBranches(String uiKey) {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<>();

		if (uiKey.equals("SU")) {

			for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {
				if (model.isDentalModel() || model.isDentalRootsModel()) {
					if (!model.getSurfaceOverlay().belongsToRoot() && model.getSurfaceModelDataPosition() == 2) {
						branches.put(model.getId(), model.getBranchGroupSurgery());
					}
				}
			}

			addSurfaceOverlayNervesToBranchGroup(branches, false);
		}

		return branches;
	}

	/**
	 * Adds the nerve overlays whose root flag equals belongsToRoot to the given map and returns
	 * that same map.
	 */
	public HashMap<Integer, RxBranchGroup> addSurfaceOverlayNervesToBranchGroup(HashMap<Integer, RxBranchGroup> branches, boolean belongsToRoot) {
		getActiveSurfaceOverlaysOnly().values()
				.stream().filter((x) -> x.getSurfaceOverlay().isNerve() && x.getSurfaceOverlay().belongsToRoot() == belongsToRoot)
				.forEach((model) -> {
					branches.put(model.getId(), model.getBranchGroupSurgery());
				});

		return branches;
	}

	/**
	 * Surgical splint branches, only for SU.
	 */
	public HashMap<Integer, RxBranchGroup> getSurgerySplintBranches(String uiKey) {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<>();

		if (uiKey.equals("SU")) {

			for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {
				if (model.isSurgicalSplint()) {
					branches.put(model.getId(), model.getBranchGroupSurgery());
				}
			}
		}

		return branches;
	}

	public HashMap<Integer, RxBranchGroup> getSurgeryProModelBranches(String uiKey) {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<>();

		if (uiKey.equals("SU")) {

			for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {
				if (model.isProModelImplant()) {
					branches.put(model.getId(), model.getBranchGroupSurgery());
				}
			}
		}

		return branches;
	}

	/**
	 * Non-root models that isSegmentedTooth_DEBUGGING_SURGERY accepts, only for SU.
	 */
	public HashMap<Integer, RxBranchGroup> getSurgeryTeethBranches(String uiKey) {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<>();

		if (uiKey.equals("SU")) {

			for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {
				if (model.isSegmentedTooth_DEBUGGING_SURGERY() && !model.getSurfaceOverlay().belongsToRoot()) {
					branches.put(model.getId(), model.getBranchGroupSurgery());
				}
			}
		}

		return branches;
	}

	/**
	 * Post-op dental model branches, only for SU.
	 */
	public HashMap<Integer, RxBranchGroup> getPostOpBranches(String uiKey) {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<>();

		if (uiKey.equals("SU")) {

			for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {
				if (model.isPostOpDentalModel()) {
					branches.put(model.getId(), model.getBranchGroupSurgery());
				}
			}
		}

		return branches;
	}

	public HashMap<Integer, RxBranchGroup> getSurgeryBoneSegments(String uiKey) {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<>();

		if (uiKey.equals("SU")) {

			for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {
				if (model.isBoneSegment()) {
					branches.put(model.getId(), model.getBranchGroupSurgery());
				}
			}
		}

		return branches;
	}


	/**
	 * Active bone segments in a new map keyed by id.
	 */
	public HashMap<Integer, SurfaceOverlayModel> getBoneSegments() {
		HashMap<Integer, SurfaceOverlayModel> models = new HashMap<>();

		for (SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values()) {
			if (model.isBoneSegment()) {
				models.put(model.getId(), model);
			}
		}

		return models;
	}

	/**
	 * New map on every call, so callers may change it freely but repeated calls repeat the scan.
	 */
	public HashMap<Integer, SurfaceOverlayModel> getActiveSurfaceOverlaysOnly() {

		HashMap<Integer, SurfaceOverlayModel> surfaceOverlays = new HashMap<>();

		for (SurfaceOverlayModel model : m_SurfaceOverlays.values()) {
			if (model.getSurfaceOverlay().isActive()) {
				surfaceOverlays.put(model.getId(), model);
			}
		}

		return surfaceOverlays;
	}

	public HashMap<Integer, SurfaceOverlayModel> getSegmentedObjects() {

		HashMap<Integer, SurfaceOverlayModel> surfaceOverlays = new HashMap<>();

		for (SurfaceOverlayModel model : m_SurfaceOverlays.values()) {
			if (model.getSurfaceOverlay().isActive() && model.isSegmentedObject()) {
				surfaceOverlays.put(model.getId(), model);
			}
		}

		return surfaceOverlays;
	}

	private HashMap<Integer, SurfaceOverlayModel> getToothNavigationObjects() {

		HashMap<Integer, SurfaceOverlayModel> surfaceOverlays = new HashMap<>();

		for (SurfaceOverlayModel model : m_SurfaceOverlays.values()) {
			if (model.getSurfaceOverlay().isActive() && model.isToothNavigationInfo()) {
				surfaceOverlays.put(model.getId(), model);
			}
		}

		return surfaceOverlays;
	}

    /**
     * Reads the automated bounding box rotation axes (x, y, z) from the
     * surface overlay attributes 1510 - 1518.
     *
     * @param cso
     * @return axis, or null if the attributes could not be read
     */
    private LinkedList<Vector3d> getReluBoundingBoxAxis(CSurfaceOverlay cso) {
		// The attributes become the x, y and z axis entries in that order. Any exception while
		// reading them is logged and gives null, and the callers then keep the line-based axes.
		try {

			LinkedList<Vector3d> axis = new LinkedList<Vector3d>();

			double x0=cso.getSurfaceOverlayAttrib(1510).getDoubleValue();
			double x1=cso.getSurfaceOverlayAttrib(1511).getDoubleValue();
			double x2=cso.getSurfaceOverlayAttrib(1512).getDoubleValue();
			axis.add(new Vector3d(x0, x1, x2));

			double y0=cso.getSurfaceOverlayAttrib(1513).getDoubleValue();
			double y1=cso.getSurfaceOverlayAttrib(1514).getDoubleValue();
			double y2=cso.getSurfaceOverlayAttrib(1515).getDoubleValue();
			axis.add(new Vector3d(y0, y1, y2));

			double z0=cso.getSurfaceOverlayAttrib(1516).getDoubleValue();
			double z1=cso.getSurfaceOverlayAttrib(1517).getDoubleValue();
			double z2=cso.getSurfaceOverlayAttrib(1518).getDoubleValue();
			axis.add(new Vector3d(z0, z1, z2));

			return axis;
		} catch (Exception e){
			RxLogWriter.LOG.error("Could not resolve automated bounding box axis", e);
		}
		return null;
	}

	/**
	 * Returned as is by getToothNavigationInfoMaxRealLength when non-zero.
	 */
	private double m_ToothNavigationInfoMaxRealLenght = 0;

    /**
     * Otherwise returns the largest real length among active tooth navigation overlays, or 0 when
     * there are none.
     */
    public double getToothNavigationInfoMaxRealLength() {

    	if (m_ToothNavigationInfoMaxRealLenght != 0) return m_ToothNavigationInfoMaxRealLenght;

    	double largestToothHeight = 0f;

    	Collection<SurfaceOverlayModel> toothNavOverlays = getToothNavigationObjects().values();

		for (SurfaceOverlayModel overlay : toothNavOverlays) {
			if (!overlay.isToothNavigationInfo()) continue;

			double currentToothHeight = overlay.getRealLength();
			largestToothHeight = Math.max(largestToothHeight, currentToothHeight);
		}

		return largestToothHeight;
	}

	/**
	 * Sets every nerve's surface overlay id to 0.
	 */
	public void resetSurfaceOverlayIDsFromAnnotations() {
		m_Nerves.values().stream().forEach(c -> c.setSurfaceOverlayID(0));
	}



}
