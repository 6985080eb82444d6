/*
 * Routes model, image and module events into a ray-traced 3D view. Each listener method checks the
 * event id and pushes new data or visibility state into the cube renderer, or into the surgery and
 * ceph object holders. It then sets the ray-tracing panel's m_NeedToUpdateJava3D flag and asks for
 * a redraw. The module key in m_SelectedModule, which moduleChangePerformed replaces, decides
 * which overlay branches are fetched and which object sets are attached, so later overlay events
 * follow the last module selected. Crop bounds are kept in fields and turned into min/max ranges
 * by doCrop, and render brightness, contrast and gamma live directly on the panel.
 */
package torrotor.renderer;
import java.util.Hashtable;
import java.util.Iterator;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.OverlayModel;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.segmentation.JawSegmentationController;
import torrotor.surfacescan.SurfaceController;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;

import ralradex.tools.RxLogWriter;
import sellemex.math.RxVector3;
import sellemex.tools.PseudoColors;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types.RawImage;
import sellemex.types.SurfaceModel;
import sellemex.types_3d.Constant3D;

public class RendererPanelRT extends JPanel implements
		IPrintablePanel,
		SliceChangeListener, ActionModeChangeListener,
		ModuleChangeListener, AnnotationChangeListener,
		ImageChangeListener, ModelChangeListener {

	/**
	 * View index compared with m_CubeRenderer.getCurrentView(). After splints and implants are
	 * attached in the surgery module, a redraw is requested only when the current view equals this
	 * value.
	 */
	public static int SHOW_VOXEL_SEGMENTS = 0;
	
	/**
	 * Module key. It starts as "E", the only module in which events 15 and 23 take effect, while
	 * "SU" sends plan overlays to surgeryObjects_ instead of the cube renderer.
	 */
	private String m_SelectedModule = "E";
	/**
	 * While true, event 27 (jaw segmentation visibility) is ignored.
	 */
	private boolean m_JawSegmentationMode = false;
	
	
	/*
	 * Data
	 */
	private CrossCubeOrientation m_ExpOrientation;
	/**
	 * Only element 1 is read: its compare transform places every extra volume loaded for a cube id
	 * other than 0, so the array needs at least two entries.
	 */
	private CrossCubeOrientation[] m_SuperimposeOrientations;

	private CubeRenderer m_CubeRenderer;
	private Surgery3DObjects surgeryObjects_;
	private Ceph3DObjects cephObjects_;
	
	/**
	 * Public so its flags and render settings are written directly by this class, without setters.
	 */
	public RayTracingPanel m_RayTracingPanel;

	protected ImageController m_ImageController;
	protected ActionController m_ActionController;
	
	/**
	 * Filled by updateImageParameters from the image controller and forwarded to the cube
	 * renderer.
	 */
	protected int m_TextureQuality = 1;
	protected int m_RendererFactor;

	protected int m_XSize = 0;
	protected int m_YSize = 0; 
	protected int m_ZSize = 0;
	/**
	 * Holds the rotated raw image while a crop uses a non-identity orientation, and null
	 * otherwise.
	 */
	protected RawImage m_CropRawImage = null;
	/**
	 * Crop origin and signed extents stored by setCropValues. A negative extent means the crop
	 * reaches toward lower indices.
	 */
	protected int m_CropOriginX = 0, m_CropOriginY = 0;
	protected int m_CropOriginZ = 0, m_CropX = 0;
	protected int m_CropY = 0, m_CropZ = 0;
	/**
	 * Normalised crop bounds, -1 until doCrop first computes them.
	 */
	protected int m_CropMinX = -1, m_CropMinY = -1;
	protected int m_CropMinZ = -1, m_CropMaxX = -1;
	protected int m_CropMaxY = -1, m_CropMaxZ = -1;

	/**
	 * Passed to setShowJava3D only for unrotated crops, because rotated crops always hide the
	 * overlay.
	 */
	private boolean m_ShowAnnotationOverlaySelected = true;

	/**
	 * Events 40, 47, 50 and 52 are not part of the if/else chain and are handled afterwards. Most
	 * branches set the update flag but call update only when generationState(m_SelectedModule) is
	 * true, while a few call update or repaint unconditionally.
	 */
	public void modelChangePerformed(ModelChangeEvent eve) {
		int id = eve.getID();
		eve.getState();
		// Jaw segmentation events act only in module "E".
		if (id == 15) {
			if (m_SelectedModule.equals("E")) {
				updateJawSegmentationMarkers();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				update();
			} 
		} else if (id == 23) {
			if (m_SelectedModule.equals("E")) {
				JawSegmentationController jawController = (JawSegmentationController) eve.getSource();
				m_CubeRenderer.updateJaws(jawController);
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				update();
			} 
		} else if (id == 3) {
			// The source is cast without a check, so this event must come from an
			// ImplantPlanModel.
			ImplantPlanModel controller = (ImplantPlanModel) eve.getSource();
			if (m_SelectedModule != null && m_SelectedModule.equals("SU")){
				// Teeth branches are passed as null here, whereas a module change into surgery
				// passes the surgery teeth branches.
				surgeryObjects_.updateSurgerySurfaceOverlays(
						controller.getCurrentId(),
						controller.getSurgerySplintBranches(m_SelectedModule),
						controller.getSurgeryProModelBranches(m_SelectedModule),
						null);
				if (canAttachSurgeryOverlays()) {
					surgeryObjects_.attachSurgicalSplints(m_SelectedModule);
					surgeryObjects_.attachProModelImplants(m_SelectedModule);
					// The update flag and redraw depend on the current view being
					// SHOW_VOXEL_SEGMENTS.
					if (m_CubeRenderer.getCurrentView() == SHOW_VOXEL_SEGMENTS){
						m_RayTracingPanel.m_NeedToUpdateJava3D = true;
						if (generationState(m_SelectedModule)) {
							update();
						}
					}
				}
			} else {
				m_CubeRenderer.updateSurfaceOverlays(
						controller.getCurrentId(),
						controller.getTeethBranches(m_SelectedModule),
						controller.getSurfaceOverlayBranches(m_SelectedModule));
				if (canAttachOverlays()) {
					m_CubeRenderer.attachIOScans();
					m_CubeRenderer.attachTeeth();
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					if (generationState(m_SelectedModule)) {
						update();
					}
				}
			}
		} else if (id == 51){
			ImplantPlanModel controller = (ImplantPlanModel) eve.getSource();
			surgeryObjects_.updateSegments(controller.getBoneSegments());			
		} else if (id == 49){
			surgeryObjects_.updateSegmentVisibility();
		} else if (id == 30) {
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			if (generationState(m_SelectedModule)) {
				update();
			}
		} else if (id == 2 
				|| id == 5) {
			// The plan's current id is used as the selection for both implants and surface
			// overlays, or -1 where the matching model is null. For example, with current id 4, an
			// implant model and no surface overlay model, the implant selection becomes 4 and the
			// overlay selection becomes -1.
			ImplantPlanModel controller = (ImplantPlanModel) eve.getSource();
			int oldSelectedImplant = controller.getCurrentId();
			OverlayModel selectedImplant = controller.getCurrentImplantModel();
			m_CubeRenderer.updateImplantSelectState(selectedImplant == null ? -1 : oldSelectedImplant);
			selectedImplant = controller.getCurrentSurfaceOverlayModel();
			m_CubeRenderer.updateSurfaceOverlaySelectState(selectedImplant == null ? -1 : oldSelectedImplant);
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			if (generationState(m_SelectedModule)) {
				update();
			}
		} else if (id == 27) {
			if (!m_JawSegmentationMode){
				m_CubeRenderer.onJawSegmentationVisibilityChange();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				if (generationState(m_SelectedModule)) {
					update();
				}
			}
		} else if (id == 37) {
			m_CubeRenderer.onImplantVisibilityChange();
			// Surgery screws are refreshed only when surgery objects exist.
			if (surgeryObjects_ != null)
				surgeryObjects_.onProModelScrewVisibilityChange();
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			if (generationState(m_SelectedModule)) {
				update();
			}
		} else if (id == 31) {
			m_CubeRenderer.onIOScanVisibilityChange();
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			if (generationState(m_SelectedModule)) {
				update();
			}
		} else if (id == 42){
			if (surgeryObjects_ != null) {
				// Repaints the panel directly instead of calling update, and does nothing at all
				// when surgeryObjects_ is null.
				surgeryObjects_.onSurgicalSplintVisibilityChange();
				surgeryObjects_.onProModelImplantVisibilityChange();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				m_RayTracingPanel.repaint();
			}
		} else if (id == 48){
			if (surgeryObjects_ != null) {
				surgeryObjects_.onProModelImplantVisibilityChange();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;		
				m_RayTracingPanel.repaint();
			}
		} else if (id == 32) {
			m_CubeRenderer.onToothVisibilityChange();
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			if (generationState(m_SelectedModule)) {
				update();
			}
		} else if (id == 1) {
			ImplantPlanModel controller = (ImplantPlanModel) eve.getSource();
			m_CubeRenderer.updateImplants(controller.getCurrentId(),
					controller.getImplantBranches(m_SelectedModule),
					controller.getSurgeryProModelScrewBranches(m_SelectedModule));

			if (canAttachOverlays()) {
				m_CubeRenderer.attachImplants();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				if (generationState(m_SelectedModule)) {
					update();
				}				
			}

			// In the surgery module, screws are attached after the standard implant attach and
			// update always runs, so one event can trigger update twice.
			if (surgeryObjects_ != null && m_SelectedModule.equals("SU")){
				surgeryObjects_.attachProModelScrews(m_SelectedModule);
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				update();
			}

		} else if (id == 10) {
			ImplantPlanModel controller = (ImplantPlanModel) eve.getSource();
			m_CubeRenderer
			.updateNerves(controller.getCurrentId(),controller.getNerveBrances());
			if (canAttachOverlays()) {
				m_CubeRenderer.attachNerves();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				if (generationState(m_SelectedModule)) {
					update();
				}
			}
			if (surgeryObjects_ != null && m_SelectedModule.equals("SU")){
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				update();				
			}

		} else if (id == 35) {
			// Acts only when the source is a SurfaceController whose surface models are non-null,
			// and otherwise ignores the event.
			if (eve.getSource() instanceof SurfaceController) {
				SurfaceController cont = (SurfaceController) eve.getSource();
				if (cont.getSurfaceModels() != null) {
					updateOverlays(cont.getSurfaceModels());
				}
			}

		}

		if (id == 40) {
			// Root points are first refreshed with false, and then landmarks and ceph annotation
			// models are refreshed with the event's state.
			updateRootPoints(false);
			updateAnatomicLandmarks(eve.getState());
			updateCephAnalysisAnnotationModels(eve.getState());
		}
		if (eve.getID() == 50) {
			updateCephAnalysisPlanes();
		}
		if (eve.getID() == 47
				|| eve.getID() == 52) {
			// Unlike event 40, these pass the event's own state to updateRootPoints.
			updateRootPoints(eve.getState());
		}
	}


	// --------------- ImageChangeListener ---------------
	// "Image" methods
	public void imageChangePerformed(ImageChangeEvent eve) {
		// The lookup table is refreshed on every image event, before the id is examined.
		setLookupTable(m_ImageController.getRGBLookupTable());
		int id = eve.getID();
		if (id == 2) {
			int cubeId = eve.getCubeId();
			// Cube 0 is the main image and replaces the renderer's image. Other cubes are added as
			// extra volumes, but only when the controller reports them available.
			if (cubeId == 0) {
				CImage im = m_ImageController.getCImage();
				if (im != null) {
					setImageToRenderer(im.getRawImage());
				}
				im = null;
			} else if (m_ImageController.imageAvailable(cubeId)) {
				CImage im = m_ImageController.getCImage(cubeId);
				if (im != null) {
					Matrix4d tfx = m_SuperimposeOrientations[1].getCompareTfx();
					addImageToRenderer(im.getRawImage(), im.getPixelSize_mm(),
							tfx, im.getImageID());
				}
				im = null;
			}

		} else if (id == 3) {
			int cubeId = eve.getCubeId();
			if (cubeId == 0) {
				// Removing cube 0 clears the image and resets the view, while any other cube id
				// removes just that volume.
				setImage(null, 1, 0, false);
				resetImage();
				changeView(true, true, true);
			} else {
				removeVolume(cubeId);
			}

		} else if (id == 18) {
			eve.getCubeId();
			// Pseudo-color slot 1 takes the compare image's points and colors, whereas slot 0 is
			// set from the main image on module change.
			updatePseudoColors(1, m_ImageController
					.getComparePseudoPoints(), m_ImageController
					.getComparePseudoColors());
			update();
		}
	}

	// --------------- ModuleChangeListener ---------------
	/*
	 * Methods declared in interface ModuleChangeListener
	 */
	public void moduleChangePerformed(ModuleChangeEvent eve) {
		// Only event 3 is handled. The order is: store and propagate the key, refresh pseudo
		// colors, stop if the module is unchanged, re-attach overlays, then re-attach jaws and
		// update.
		int id = eve.getID();
		if (id == 3) {
			m_SelectedModule = eve.getModuleKey();
			m_CubeRenderer.setSelectedModule(m_SelectedModule);
			m_RayTracingPanel.setSelectedModule(m_SelectedModule);
			m_RayTracingPanel.m_NeedToUpdateJava3D=true;
			
			// Superimpose modules use the default 3D pseudo points with six default colors. Other
			// modules use the current image's own points, and only if an image is available.
			if (Constant3D.keyOfSuperimpose(m_SelectedModule)){
				updatePseudoColors(0, PseudoColors.getDefaultPseudoPointsFor3D(), PseudoColors.getDefaultPseudoColors(6));
			} else if (m_ImageController.imageAvailable()){
				updatePseudoColors(0, m_ImageController.getCImage().getPseudoPoints(), m_ImageController.getCImage().getPseudoColors());
			}

			// Selecting the same module again refreshes colors and the update flag but skips the
			// overlay rebuild and the update call.
			if (m_SelectedModule.equals(eve.getPreviousModuleKey()))
				return;

			if (canAttachOverlays()) {
				ImplantPlanModel planModel = m_ActionController
				.getImplantPlanModel();
				m_CubeRenderer.updateSurfaceOverlays(planModel.getCurrentId(),
						planModel.getTeethBranches(m_SelectedModule),
						planModel.getSurfaceOverlayBranches(m_SelectedModule));
				if (m_CubeRenderer.attachIOScans())
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				if (m_CubeRenderer.attachTeeth())
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				if (m_CubeRenderer.attachImplants())
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;

				if (m_CubeRenderer.attachNerves())
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			}
			// Surgery overlays replace the standard IO scans, teeth and implants, which are
			// detached, while nerves stay attached. Outside surgery, the surgery and ceph
			// background objects are detached instead.
			if (canAttachSurgeryOverlays()) {
				ImplantPlanModel planModel = m_ActionController.getImplantPlanModel();
				surgeryObjects_.updateSurgerySurfaceOverlays(planModel.getCurrentId(),
						planModel.getSurgerySplintBranches(m_SelectedModule),
						planModel.getSurgeryProModelBranches(m_SelectedModule),
						planModel.getSurgeryTeethBranches(m_SelectedModule));
				
				m_CubeRenderer.detachIOScans();
				m_CubeRenderer.detachTeeth();
				m_CubeRenderer.detachImplants();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			} else {
				surgeryObjects_.detachSurgery3DObjectBg();
				cephObjects_.detachCephAnalysis3DObjectBg();
			}

		
			updateJawSegmentationMarkers();
			m_CubeRenderer.attachJaws();
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			
			// The flag was set just above, so on this path update always runs.
			if (m_RayTracingPanel.m_NeedToUpdateJava3D) {
				update();
			}


		}

	}

	public String getUIKey() {
		return "R";
	}

	/**
	 * Entries are compared only when both tables have the same size. It walks the old keys and
	 * returns true as soon as a key is missing from either table or a pair fails isEqual.
	 */
	private boolean annotationsHasChanged(
			Hashtable<CView3d, CAnnotation> annos,
			Hashtable<CView3d, CAnnotation> annos_old) {
		boolean issame = false;
		int so = annos_old.size();
		int sn = annos.size();

		if (so == sn) {
			Iterator<CView3d> iter = annos_old.keySet().iterator();
			CView3d vo;
			CAnnotation ao, an;
			for (int i = 0; i < sn; i++) {
				vo = iter.next();
				ao = annos_old.get(vo);
				an = annos.get(vo);
				if (ao == null || an == null)
					return true;
				if (!ao.isEqual(an))
					return true;
			}
		}
		return false;
	}

	/**
	 * Assigns each of the six crop values only when it differs and returns true if at least one
	 * did, so a caller can tell whether anything moved.
	 */
	private boolean setCropValues(int cox, int coy, int coz, int cx, int cy,
			int cz) {
		boolean changed = false;
		if (m_CropOriginX != cox) {
			changed = true;
			m_CropOriginX = cox;
		}
		if (m_CropOriginY != coy) {
			changed = true;
			m_CropOriginY = coy;
		}
		if (m_CropOriginZ != coz) {
			changed = true;
			m_CropOriginZ = coz;
		}
		if (m_CropX != cx) {
			changed = true;
			m_CropX = cx;
		}
		if (m_CropY != cy) {
			changed = true;
			m_CropY = cy;
		}
		if (m_CropZ != cz) {
			changed = true;
			m_CropZ = cz;
		}
		return changed;
	}

	/**
	 * Does nothing when there is no cube renderer. Each axis turns origin plus signed extent into
	 * min and max, for example origin X 100 with extent -30 gives min 70 and max 100, and extent
	 * 40 gives min 100 and max 140. The extents are left as absolute values, so their sign is used
	 * up by this call.
	 */
	public void doCrop() {
		if(m_CubeRenderer==null)
			return;
		m_CropMinX = m_CropOriginX;
		if (m_CropX < 0) {
			m_CropMinX += m_CropX;
			m_CropX = -m_CropX;
		}
		m_CropMaxX = m_CropMinX + m_CropX;

		m_CropMinY = m_CropOriginY;
		if (m_CropY < 0) {
			m_CropMinY += m_CropY;
			m_CropY = -m_CropY;
		}
		m_CropMaxY = m_CropMinY + m_CropY;

		m_CropMinZ = m_CropOriginZ;
		if (m_CropZ < 0) {
			m_CropMinZ += m_CropZ;
			m_CropZ = -m_CropZ;
		}
		m_CropMaxZ = m_CropMinZ + m_CropZ;
		
		RxLogWriter.LOG.debug("RendererPanel:doCrop:"
				+ "minX:" + m_CropMinX + ":maxX:" + m_CropMaxX
				+ ":minY:" + m_CropMinY + ":maxY:" + m_CropMaxY
				+ ":minZ:" + m_CropMinZ + ":maxZ:" + m_CropMaxZ);

		RxVector3 baseX = new RxVector3(m_ExpOrientation
				.getBaseVec(CubeOrientation.DIR_X));
		RxVector3 baseY = new RxVector3(m_ExpOrientation
				.getBaseVec(CubeOrientation.DIR_Y));
		RxVector3 baseZ = new RxVector3(m_ExpOrientation
				.getBaseVec(CubeOrientation.DIR_Z));
		RxLogWriter.LOG.debug("RendererPanel:doCrop:"
				+ "baseX:" + baseX + ":baseY:" + baseY + ":baseZ:" + baseZ);

		CImage cimage = null;
		// Exact equality with the unit basis means no rotation, so the controller's current image
		// is used as it is. Any other orientation fetches a rotated image, keeps its raw data,
		// hides the overlay and installs it as the renderer image.
		if ((baseX.x == 1) && (baseX.y == 0) && (baseX.z == 0)
				&& (baseY.x == 0) && (baseY.y == 1) && (baseY.z == 0)
				&& (baseZ.x == 0) && (baseZ.y == 0) && (baseZ.z == 1)) {
			RxLogWriter.LOG.debug("RendererPanel:doCrop:no rotated instance needed");
			cimage = m_ImageController.getCImage();
			m_CropRawImage = null;
			m_RayTracingPanel.setShowJava3D(m_ShowAnnotationOverlaySelected);
		} else {
			cimage = m_ImageController.getRotatedCImage(m_ExpOrientation);
			m_CropRawImage = cimage.getRawImage();
			m_RayTracingPanel.setShowJava3D(false);
			setImage(cimage.getRawImage(), -1, -1, true);
		}
		m_RayTracingPanel.setCrop(m_CropMinX, m_CropMaxX, m_CropMinY,
				m_CropMaxY, m_CropMinZ, m_CropMaxZ);
		// Requests a full retrace rather than just an overlay refresh, since the traced volume
		// bounds changed.
		m_RayTracingPanel.m_NeedToTrace = true;
		update();
	}

	//--- IPrintablePanel ---
	public double getDistance() {
		// Printing values are fixed: distance, thickness, range, position and focus report 0,
		// scale reports 1, and the print position setter ignores its argument.
		return 0;
	}
	
	public double getThickness() {
		return 0;
	}

	@Override
	public double getFullRangeInMM() {
		return 0;
	}

	@Override
	public void setFullRangePrintPosition(int position) {

	}

	@Override
	public double getPositionInMM() {
		return 0;
	}

	public double getFocusInMM() {
		return 0;
	}

	public double getScale() {
		return 1;
	}

	public boolean getImplantCentricMode() {
		return false;
	}	

	public SurfaceModel getRenderingSnapshot() {
		// A snapshot exists only when the panel is present and its rendering mode is not 0, and
		// otherwise null is returned.
		if (m_RayTracingPanel != null && m_RayTracingPanel.getRendMode() != 0) {
			return m_RayTracingPanel.getRenderingSnapshot();
		}
		return null;
	}

	public void setRendBrightness(int val) {
		// Render settings are written straight to the panel's fields without triggering a redraw,
		// so they show on the next render.
		m_RayTracingPanel.m_RendBrightness = val;
	}

	public int getRendBrightness() {
		return m_RayTracingPanel.m_RendBrightness;
	}

	public void setRendContrast(int val) {
		m_RayTracingPanel.m_RendContrast = val;
	}

	public int getRendContrast() {
		return m_RayTracingPanel.m_RendContrast;
	}

	public void setRendGamma(double val) {
		m_RayTracingPanel.m_RendGamma = val;
	}

	public double getRendGamma() {
		return m_RayTracingPanel.m_RendGamma;
	}
	
	public void updateImageParameters () {
		// Copies the image controller's texture quality, renderer factor and volume sizes into
		// fields, then passes them with the pixel size to the cube renderer. Until this runs the
		// size fields stay 0.
		m_TextureQuality = m_ImageController.getTextureQuality();
		m_RendererFactor = m_ImageController.getRendererFactor();
		m_XSize = m_ImageController.getSizeX();
		m_YSize = m_ImageController.getSizeY();
		m_ZSize = m_ImageController.getSizeZ();
		m_CubeRenderer.setImageParameters(m_XSize, m_YSize, m_ZSize, m_RendererFactor, m_TextureQuality, m_ImageController.getPixelSizeMM());
	}

}
