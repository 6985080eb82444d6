/*
 * Turns change events into updates of a CubeRenderer's shapes and plane attributes, then marks the
 * RayTracingPanel's scene for rebuilding and usually calls update. Annotation and region changes
 * that arrive while generation is off are recorded in m_AnnoGenerationNeeded and
 * m_RegionGenerationNeeded, and applied later when an annotation event with id 9 arrives. The four
 * cross-section plane helpers share one pattern: a valid section index yields unit vectors built
 * from that section's points, and any other index yields three zero vectors. Painting stays paused
 * until setInitDone is called.
 */
package torrotor.renderer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import javax.swing.JPanel;
import belsatec.implant.ModelChangeListener;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.AnnotationModel;
import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.types.CAnnotation;
import sellemex.types.CView3d;

/**
 * Panel that renders the 3D volume and its annotations by ray tracing.
 */
public class RendererPanelRT extends JPanel implements IPrintablePanel, SliceChangeListener,
	ActionModeChangeListener, ModuleChangeListener, AnnotationChangeListener, ImageChangeListener,
	ModelChangeListener {

	/**
	 * Gates region rebuilding on annotation event 13; while false, region changes are only flagged
	 * for later.
	 */
	protected boolean m_GenerationStateExp = false;

	/**
	 * Module key checked with generationState after jaws are reattached on leaving jaw
	 * segmentation mode.
	 */
	private String m_SelectedModule = "E";
	/*
	 * UI keys whose annotations changed while generation was off
	 */
	protected HashMap<String, Boolean> m_AnnoGenerationNeeded = new HashMap<>();
	/**
	 * Set by event 13 while m_GenerationStateExp is false, and cleared once event 9 rebuilds the
	 * regions.
	 */
	protected boolean m_RegionGenerationNeeded = false;

	private boolean m_JawSegmentationMode = false;
	private boolean m_ShowTangentCrossSec = false;
	private boolean m_ImplantCentricMode = false;

	private CrossCubeOrientation m_ExpOrientation;
	private CubeOrientation m_PanOrientation;
	/**
	 * The renderer of the cube
	 */
	private CubeRenderer m_CubeRenderer;
	/**
	 * The panel where the scene is ray traced
	 */
	public RayTracingPanel m_RayTracingPanel;

	/* Data and view control */
	protected ImageController m_ImageController;
	protected ActionController m_ActionController;

	/**
	 * Must be nonzero before updateTMJAxialPlane runs, since that method divides the plane origin
	 * by it.
	 */
	protected int m_ZSize = 0;

	/**
	 * Rendering is paused until initialization is done
	 */
	private boolean m_PausePaint = true;
	/**
	 * These three axis flags are toggled one at a time by action event 28 and always passed
	 * together to changeView.
	 */
	protected boolean m_Left = true;
	protected boolean m_Up = true;
	protected boolean m_Front = true;

	/**
	 * Scale passed to every updateAnnotations and updateRegions call.
	 */
	protected double m_PixelSize = 1;
	/**
	 * Last rendered annotations per UI key
	 */
	protected Hashtable<String, Hashtable<CView3d, CAnnotation>> m_Annotations = new Hashtable<>();

	/**
	 * Builds the axial plane from the panoramic orientation's Z-direction vectors: the corner is
	 * the centre moved back by half the width, height and depth, then forward by slice along the
	 * depth vector. Example: w=400, h=300, d=200, slice=50 gives centre −200·uw −150·uh −50·ud,
	 * using the negated uh.
	 */
	private void updateTMJAxialPlane(double slice) {
		RxVector3 uw = new RxVector3(m_PanOrientation.getWidthVec(CubeOrientation.DIR_Z));
		RxVector3 uh = new RxVector3(m_PanOrientation.getHeightVec(CubeOrientation.DIR_Z));
		// Negating uh also reverses the half-height offset applied to the corner below.
		uh = uh.scale(-1);
		RxVector3 ud = new RxVector3(m_PanOrientation.getBaseVec(CubeOrientation.DIR_Z));
		int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(CubeOrientation.DIR_Z));
		int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(CubeOrientation.DIR_Z));
		int d = m_PanOrientation.getSize(CubeOrientation.DIR_Z);

		RxVector3 center = new RxVector3(m_PanOrientation.getCenter(CubeOrientation.DIR_Z));
		// Shifts the centre by minus the X size along z before the corner is computed.
		center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
		RxVector3 uc = center.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5))
			.add(ud.scale(d * -0.5));

		uc = uc.add(ud.scale(slice));
		// Normalises by the depth, then mirrors z; both steps come before the millimetre scaling.
		uc = uc.scale(1 / (double) m_ZSize);
		uc.z = -uc.z;

		// Converts normalised units to millimetres, e.g. sizeX 500 at 0.2 mm gives 100.
		final double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
		PlanarShapeAttr attr = m_CubeRenderer.m_AxialTMJPlaneValueAttr;
		attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));
		attr.setCubeValues(m_ImageController.getPixelSizeMM(), 1. / m_ImageController.getPixelSizeMM());
	}

	/**
	 * The last argument to set is voxels per millimetre, the reciprocal of the pixel size. The
	 * left-PA and cross-plane helpers repeat this logic and differ only in the attribute they
	 * write.
	 */
	private void updateRightPAPlane(ArrayList<RxVector3[]> sections, double width, int currentId,
		                                int min, int max) {
		RxVector3[] pntVec;
		RxVector3[] unitVecs;
		// An index of −1 or one past the end falls through to the zero plane rather than throwing.
		if (currentId > -1 && currentId < sections.size()) {
			pntVec = sections.get(currentId);
			unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec, false);
			m_CubeRenderer.m_RightPAPlaneValueAttr.set(unitVecs, width, min, max,
				1. / m_ImageController.getPixelSizeMM());
		} else {
			// Zero vectors are passed as they are, without the unit-vector conversion.
			pntVec = new RxVector3[3];
			pntVec[0] = new RxVector3();
			pntVec[1] = new RxVector3();
			pntVec[2] = new RxVector3();
			m_CubeRenderer.m_RightPAPlaneValueAttr.set(pntVec, width, min, max, 1. / m_ImageController
				.getPixelSizeMM());
		}
	}

	/**
	 * Same logic as updateRightPAPlane, writing m_LeftPAPlaneValueAttr.
	 */
	private void updateLeftPAPlane(ArrayList<RxVector3[]> sections, double width, int currentId, int min, int max) {
		RxVector3[] pntVec;
		RxVector3[] unitVecs;
		if (currentId > -1 && currentId < sections.size()) {
			pntVec = sections.get(currentId);
			unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec, false);
			m_CubeRenderer.m_LeftPAPlaneValueAttr.set(unitVecs, width, min, max,
				1. / m_ImageController.getPixelSizeMM());
		} else {
			pntVec = new RxVector3[3];
			pntVec[0] = new RxVector3();
			pntVec[1] = new RxVector3();
			pntVec[2] = new RxVector3();
			m_CubeRenderer.m_LeftPAPlaneValueAttr.set(pntVec, width, min, max, 1. / m_ImageController
				.getPixelSizeMM());
		}
	}

	/**
	 * Same logic as updateRightPAPlane, writing m_RightCrossPlaneValueAttr.
	 */
	private void updateRightCrossPlane(ArrayList<RxVector3[]> sections, double width, int currentId, int min, int max) {
		RxVector3[] pntVec;
		RxVector3[] unitVecs;
		if (currentId > -1 && currentId < sections.size()) {
			pntVec = sections.get(currentId);
			unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec, false);
			m_CubeRenderer.m_RightCrossPlaneValueAttr.set(unitVecs, width, min, max,
				1. / m_ImageController.getPixelSizeMM());
		} else {
			pntVec = new RxVector3[3];
			pntVec[0] = new RxVector3();
			pntVec[1] = new RxVector3();
			pntVec[2] = new RxVector3();
			m_CubeRenderer.m_RightCrossPlaneValueAttr.set(pntVec, width, min, max, 1. / m_ImageController
				.getPixelSizeMM());
		}
	}

	/**
	 * Same logic as updateRightPAPlane, writing m_LeftCrossPlaneValueAttr.
	 */
	private void updateLeftCrossPlane(ArrayList<RxVector3[]> sections, double width, int currentId, int min, int max) {
		RxVector3[] pntVec;
		RxVector3[] unitVecs;
		if (currentId > -1 && currentId < sections.size()) {
			pntVec = sections.get(currentId);
			unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec, false);
			m_CubeRenderer.m_LeftCrossPlaneValueAttr.set(unitVecs, width, min, max,
				1. / m_ImageController.getPixelSizeMM());
		} else {
			pntVec = new RxVector3[3];
			pntVec[0] = new RxVector3();
			pntVec[1] = new RxVector3();
			pntVec[2] = new RxVector3();
			m_CubeRenderer.m_LeftCrossPlaneValueAttr.set(pntVec, width, min, max, 1. / m_ImageController
				.getPixelSizeMM());
		}
	}

	/**
	 * Indicates when images and measurements data are set and when rendering can start
	 */
	public void setInitDone() {
		// Only clears the pause flag and does not request a repaint itself.
		m_PausePaint = false;
	}

	/**
	 * Rebuilds the jaw tracking marker spheres from the lower and upper marker branches
	 */
	private void updateJawSegmentationMarkers() {
		// Removing the old spheres first keeps repeated calls from stacking duplicate markers.
		m_CubeRenderer.removeTrackingMarkerSpheres();
		m_CubeRenderer.addTrackingMarkerSpheres(m_ActionController.getJawTrackingController()
			.getLowerMarkerBranch());
		m_CubeRenderer.addTrackingMarkerSpheres(m_ActionController.getJawTrackingController()
			.getUpperMarkerBranch());
	}

	/**
	 * Updates view when the action mode changes
	 */
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		// The first chain is exclusive, so only one of its branches runs. The if blocks after it
		// are tested on their own, but their ids do not overlap the chain's.
		final int id = event.getID();
		final boolean on = event.on();

		// Module keys other than "X", "Y" and "Z" are ignored; getModuleKey must not return null
		// here.
		if (id == 28) {
			String moduleKey = event.getModuleKey();
			if (moduleKey.equals("X")) {
				m_Left = on;
				changeView(m_Left, m_Front, m_Up);
			} else if (moduleKey.equals("Y")) {
				m_Front = on;
				changeView(m_Left, m_Front, m_Up);
			} else if (moduleKey.equals("Z")) {
				m_Up = on;
				changeView(m_Left, m_Front, m_Up);
			}
		} else if (id == 82) {
			onShowMeasurements(on);
		} else if (id == 18) {
			onShowNerves(on);
		} else if (id == 80) {
			int cubeId = event.getCubeId();
			// Visibility is switched per cube id, so several volumes can be shown or hidden
			// separately.
			m_RayTracingPanel.setVolumeVisibility(cubeId, on, true);
		} else if (id == 85) {
			// Entering the mode drops the marker spheres. Leaving rebuilds them, reattaches the
			// jaws only if canAttachJaws allows, and redraws only when generation is on for
			// m_SelectedModule.
			m_JawSegmentationMode = on;
			if (on) {
				m_CubeRenderer.removeTrackingMarkerSpheres();
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				update();
			} else {
				updateJawSegmentationMarkers();
				if (canAttachJaws()) {
					m_CubeRenderer.attachJaws();
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					if (generationState(m_SelectedModule)) {
						update();
					}
				}
			}
		} else if (id == 86) {
			updateJawSegmentationMarkers();
		} else if (id == 94) {
			m_ShowTangentCrossSec = on;
			// Recomputes the cross-section planes with the current show flags so the new tangent
			// setting takes effect at once.
			onShowCrossSectionPlanes(getShowCrossSection(), getShowPanoramic(), getShowCrossSecAxial());
			update();
		} else if (id == 93) {
			m_ImplantCentricMode = on;
			// Same recomputation as event 94, now with the implant-centric flag changed.
			onShowCrossSectionPlanes(getShowCrossSection(), getShowPanoramic(), getShowCrossSecAxial());
			update();
		} else if (id == 31) {
			String uikey = event.getModuleKey();
			int cubeId = event.getCubeId();
			// Generation state is kept per cube and UI key; turning it back on does not flush
			// deferred changes here, which happens on annotation event 9.
			setGenerationState(cubeId, uikey, on);
		} else if (id == 79) {
			final boolean show = event.on();
			m_CubeRenderer.showImplantExtensions(show);
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			update();
		} else if (id == 81) {
			final boolean show = event.on();
			m_CubeRenderer.showImplantSafetyArea(show);
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			update();
		}

		if (id == 97) {
			if (on) {
				m_RayTracingPanel.setRenderingGUIMode(MouseListenerRendering.RenderingGUIMode.MEASURE);
			} else {
				m_RayTracingPanel.resetRenderingGUIMode();
			}
		}
		if (id == 98) {
			if (on) {
				m_RayTracingPanel.setRenderingGUIMode(MouseListenerRendering.RenderingGUIMode.MOVE);
			} else {
				m_RayTracingPanel.resetRenderingGUIMode();
			}
			// The surgical rotation centre is visible only while the MOVE GUI mode is on.
			setShowSurgicalRotationCenter(on, true);

		}
		if (id == 110) {
			if (on) {
				m_RayTracingPanel.setRenderingGUIMode(
					MouseListenerRendering.RenderingGUIMode.CUTTING_PLANE_SELECTION_MODE);
			} else {
				m_RayTracingPanel.resetRenderingGUIMode();
			}
			setShowSurgicalPlanes(on, true);
		}

		if (id == 108) {
			// Rebuilds the scene but skips tracing for this repaint.
			m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			m_RayTracingPanel.m_NeedToTrace = false;
			m_RayTracingPanel.repaint();
		}
		if (id == 100) {
			m_RayTracingPanel.resetRenderingGUIMode();
		}
		if (id == 102) {
			m_RayTracingPanel.setRenderingGUIMode(MouseListenerRendering.RenderingGUIMode.ADD_SCREW);
		}
	}

	/**
	 * Sets annotations when changing existing annotations
	 */
	@Override
	public void annotationChangePerformed(AnnotationChangeEvent event) {
		// The event source must be an AnnotationModel, or the cast throws.
		final AnnotationModel ac = (AnnotationModel) event.getSource();
		final int id = event.getID();

		if ((id == 5) || (id == 1)
			|| (id == 2)
			|| (id == 4)
			|| (id == 11)) {
			String uiKey = ac.getUIKey();
			if (generationState(uiKey)) {
				final Hashtable<CView3d, CAnnotation> annos = ac.getAnnotations();
				Hashtable<CView3d, CAnnotation> annos_old = m_Annotations.get(uiKey);
				// Redraws only when nothing is cached for the key, the sizes differ, or
				// annotationsHasChanged reports a change, so identical tables cost nothing. The
				// table returned by getAnnotations becomes the new cache entry.
				if (annos_old == null || annos.size() != annos_old.size() || annotationsHasChanged(annos, annos_old)) {
					m_Annotations.put(uiKey, annos);
					m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
					m_RayTracingPanel.m_NeedToUpdateJava3D = true;
					update();
				}
			}
			/*
			 * Generation is off: remember to apply the annotations later
			 */
			else {
				// Marks only the key; the annotations are read again from the model when event 9
				// arrives.
				m_AnnoGenerationNeeded.put(uiKey, true);
			}
		} else if (id == 13) {
			// Regions use the single m_GenerationStateExp flag, not the per-key generationState.
			if (m_GenerationStateExp) {
				m_CubeRenderer.updateRegions(ac.getAllRegions(), m_PixelSize,
					m_ImageController.getSizeX(), m_ImageController.getSizeY(),
					m_ImageController.getSizeZ(),
					m_ExpOrientation.getRotationMatrix());
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				update();
			}
			/*
			 * Generation is off: remember to apply the regions later
			 */
			else {
				m_RegionGenerationNeeded = true;
			}
		}

		/*
		 * Apply annotations and regions that changed while generation was off
		 */
		if (id == 9) {
			// Event 9 applies the deferred work for this model's UI key and the pending regions.
			// It sets the scene-rebuild flag but, unlike the other paths, does not call update.
			boolean update3dNeeded = false;
			String uiKey = ac.getUIKey();
			if (m_AnnoGenerationNeeded.containsKey(uiKey) && m_AnnoGenerationNeeded.get(uiKey)) {
				final Hashtable<CView3d, CAnnotation> annos = ac.getAnnotations();
				Hashtable<CView3d, CAnnotation> annos_old = m_Annotations.get(uiKey);
				if (annos_old == null || annos.size() != annos_old.size() || annotationsHasChanged(annos, annos_old)) {
					m_Annotations.put(uiKey, annos);
					m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
					update3dNeeded = true;
				}
				// Cleared even when the comparison found no change, so the pending mark is used
				// only once.
				m_AnnoGenerationNeeded.put(uiKey, false);
			}
			if (m_RegionGenerationNeeded) {
				// Rebuilds from this event's model, whichever model raised the earlier region
				// change.
				m_CubeRenderer.updateRegions(ac.getAllRegions(), m_PixelSize,
					m_ImageController.getSizeX(), m_ImageController.getSizeY(),
					m_ImageController.getSizeZ(),
					m_ExpOrientation.getRotationMatrix());
				update3dNeeded = true;
				m_RegionGenerationNeeded = false;
			}
			if (update3dNeeded) {
				m_RayTracingPanel.m_NeedToUpdateJava3D = true;
			}
		}
	}
	
}
