/*
 * Swing panel that relays display switches, rendering options and panoramic curve data to a ray
 * tracing panel and a cube renderer. Plane visibility calls mostly record the new state in the
 * cube renderer or in the surgery and ceph object sets, and then mark the ray tracing panel's
 * Java3D state as stale. Actual repainting happens only through update() or updateRaytracing().
 * Getters read flags straight from those objects, so they report their state rather than any copy
 * kept here.
 */
package torrotor.renderer;
import java.awt.Color;
import java.awt.geom.Point2D;
import javax.swing.JButton;
import javax.swing.JPanel;
import belsatec.implant.ModelChangeListener;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.renderer.attributes.ToggleAttr;
import torrotor.ui.IPrintablePanel;
import sellemex.types_3d.Constant3D;

/**
 * Listens to slice, action mode, module, annotation, image and model changes, and acts as a
 * printable panel. It forwards work to m_RayTracingPanel and m_CubeRenderer, so both must be set
 * before most methods are called.
 */
public class RendererPanelRT extends JPanel implements
		IPrintablePanel, SliceChangeListener, ActionModeChangeListener,
		ModuleChangeListener, AnnotationChangeListener, ImageChangeListener,
		ModelChangeListener {

	/**
	 * Module key passed to the surgery and ceph objects when their slice planes are toggled.
	 */
	private String m_SelectedModule = "E";

	/**
	 * Passed, together with m_ImplantCentricMode, to the cube renderer whenever cross-section
	 * planes are shown.
	 */
	private boolean m_ShowTangentCrossSec = false;

	private boolean m_ImplantCentricMode = false;

	private CubeRenderer m_CubeRenderer;

	private Surgery3DObjects surgeryObjects_;
	private Ceph3DObjects cephObjects_;

	public RayTracingPanel m_RayTracingPanel;

	protected ImageController m_ImageController;
	
	/**
	 * Volatile so that a write on one thread is seen by update() on another. While it is true,
	 * update() skips repainting.
	 */
	public volatile boolean m_InSetImageToRenderer;
	
	/**
	 * Starts true, so update() does not repaint until this is cleared.
	 */
	private boolean m_PausePaint = true;

	JButton m_ButtonRestore;

	/**
	 * Swaps in the new pseudo color table and forces the surface to be redrawn. A full re-trace is
	 * requested only when the render mode is 6, and any earlier trace request is cleared
	 * otherwise.
	 */
	public void updatePseudoColors(int id, Point2D[] pseudoPoints, Color[] pseudoColors) {
		m_RayTracingPanel.updatePseudoLUT(id, pseudoPoints, pseudoColors);
		m_RayTracingPanel.m_NeedToDrawSurface = true;

		if (m_RayTracingPanel.m_RendMode == 6)
			m_RayTracingPanel.m_NeedToTrace = true;
		else
			m_RayTracingPanel.m_NeedToTrace = false;
	}


	public boolean getShowAnnotationOverlays() { 
		return m_RayTracingPanel.showAnnotationOverlay(); 
	}


	/**
	 * Looks up the "Volume boundaries" toggle by name. It falls back to false when there is no
	 * renderer, no context or no such attribute.
	 */
	public boolean getShowVBox() {
		if (m_CubeRenderer != null && m_CubeRenderer.getContext() != null) {
			ToggleAttr attr = (ToggleAttr) m_CubeRenderer.getContext().getAttr("Volume boundaries");
			if (attr != null)
				return attr.getValue();
		}
		return false;
	}


	/**
	 * Uses the same lookup as getShowVBox but for the "Perspective" toggle, with the same false
	 * fallback.
	 */
	public boolean getShowPerspective() {
		if (m_CubeRenderer != null && m_CubeRenderer.getContext() != null) {
			ToggleAttr attr = (ToggleAttr) m_CubeRenderer.getContext().getAttr("Perspective");
			if (attr != null)
				return attr.getValue();
		}
		return false;
	}


	// Surgery and ceph views both report the ceph slice plane flags.
	public boolean getShowX(String uiKey) {
		// Explorer keys read the explorer plane flag. Any key that is not explorer, surgery or
		// ceph falls through to m_ShowCXPlane.
		if (Constant3D.keyOfExplorer(uiKey)) return m_CubeRenderer.m_ShowXPlane;
		else if (Constant3D.keyOfSurgery(uiKey) || Constant3D.keyOfCeph(uiKey)) return cephObjects_.m_ShowSliceXPlane;
		else return m_CubeRenderer.m_ShowCXPlane;
	}


	public boolean getShowZ(String uiKey) { 
		if (Constant3D.keyOfExplorer(uiKey)) return m_CubeRenderer.m_ShowZPlane;
		else if (Constant3D.keyOfSurgery(uiKey) || Constant3D.keyOfCeph(uiKey)) return cephObjects_.m_ShowSliceZPlane;
		else return m_CubeRenderer.m_ShowCZPlane;
	}


	public boolean getShowY(String uiKey) { 
		if (Constant3D.keyOfExplorer(uiKey)) return m_CubeRenderer.m_ShowYPlane;
		else if (Constant3D.keyOfSurgery(uiKey) || Constant3D.keyOfCeph(uiKey)) return cephObjects_.m_ShowSliceYPlane;
		else return m_CubeRenderer.m_ShowCYPlane;
	}


	public boolean getShowSagittal() { return m_CubeRenderer.m_ShowSagittalPlane; }
	public boolean getShowPanAxial() { return m_CubeRenderer.m_ShowAxialPAPlane; }
	public boolean getShowCrossSecAxial() { return m_CubeRenderer.m_ShowAxialCAPlane; }
	public boolean getShowPanoramic() { return m_CubeRenderer.m_ShowPanoramicPlane; }
	public boolean getShowCrossSection() { return m_CubeRenderer.m_ShowCrossSecPlane; }
	public boolean getShowTMJAxial() { return m_CubeRenderer.m_ShowTAPlane; }

	public boolean getShowRightPA() { return m_CubeRenderer.m_ShowPARPlane; }
	public boolean getShowLeftPA() { return m_CubeRenderer.m_ShowPALPlane; }
	public boolean getShowRightCross() { return m_CubeRenderer.m_ShowCRPlane; }
	public boolean getShowLeftCross() { return m_CubeRenderer.m_ShowCLPlane; }

	/**
	 * Always reports true. setShowPseudo below stores nothing, so it cannot change this.
	 */
	public boolean getShowPseudo() { return true; }

	/**
	 * Repaint is requested before the cube renderer refreshes its switches.
	 */
	public void updateSwitches() { update(); m_CubeRenderer.updateSwitches(); }

	/**
	 * Repaints only when painting is not paused and no image is being set. Otherwise the request
	 * is dropped rather than queued.
	 */
	public void update() { if (!m_PausePaint && !m_InSetImageToRenderer) m_RayTracingPanel.repaint(); }

	/**
	 * The flag is set even when update() skips the repaint, so the next paint still refreshes the
	 * Java3D state.
	 */
	public void updateJava3D() {
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
		update();
	}

	/**
	 * Repaints directly, bypassing the pause and image-loading checks in update(). It also clears
	 * any pending Java3D update in favour of a trace.
	 */
	public void updateRaytracing() {
		m_RayTracingPanel.m_NeedToTrace = true;
		m_RayTracingPanel.m_NeedToUpdateJava3D = false;
		m_RayTracingPanel.repaint();
	}


	/**
	 * Like the other plane toggles, this only marks the Java3D state stale and does not repaint.
	 * Callers follow it with update().
	 */
	public void onShowExplorerPlanes(boolean showX, boolean showY, boolean showZ) {
		m_CubeRenderer.onShowExplorerPlanes(showX, showY, showZ);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}


	public void onShowSurgerySlicePlanes(boolean showX, boolean showY, boolean showZ) {
		surgeryObjects_.onShowSlicePlanes(showX, showY, showZ, m_SelectedModule);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}


	public void onShowCephSlicePlanes(boolean showX, boolean showY, boolean showZ) {
		cephObjects_.onShowSlicePlanes(showX, showY, showZ, m_SelectedModule);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}


	public void onShowPanoramicPlanes(boolean showSagittal, 
			boolean showPanoramic, boolean showAxial) {
		m_CubeRenderer.onShowPanoramicPlanes
		(showSagittal, showPanoramic, showAxial);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}


	public void onShowCrossSectionPlanes(boolean showCrossSec, 
			boolean showPanoramic, boolean showAxial) {
		m_CubeRenderer.onShowCrossSectionPlanes
		(showCrossSec, showPanoramic, showAxial, m_ShowTangentCrossSec,
				m_ImplantCentricMode);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}


	public void onShowTMJPlanes(boolean showCrossSecs, boolean showPAs, 
			boolean showAxial) {
		m_CubeRenderer.onShowTMJPlanes(showCrossSecs, showPAs, showAxial);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}

	public void onShowComparePlanes(boolean showX, boolean showY, boolean showZ) {
		m_CubeRenderer.onShowComparePlanes(showX, showY, showZ);
		m_RayTracingPanel.m_NeedToUpdateJava3D = true;
	}


	/**
	 * Passes null to clear the switches and, unlike the plane toggles, leaves the Java3D flag
	 * untouched.
	 */
	public void onClearAllPlanes() {
		m_CubeRenderer.clearOtherSwitches(null);
	}


	public void setShowPseudo(boolean show) {
	}


	public void setCrop(int sminX, int smaxX, int sminY, int smaxY, int sminZ, int smaxZ) {
	}


    public void setLightDirection(boolean rotate) {
        m_RayTracingPanel.setLightMode(rotate);
    }


    /**
     * True only while the light mode value is 2.
     */
    public boolean getLightDirection() { return m_RayTracingPanel.m_LightMode == 2; }


	public boolean getShowXRayOverlay() {
		return m_RayTracingPanel.showXRayOverlay(); 
	}


    public void setSmoothing(boolean on) { 
    	m_RayTracingPanel.setSmoothing(on);
    }


    /**
     * Any smoothing level above zero counts as on.
     */
    public boolean getSmoothing() { return m_RayTracingPanel.m_Smoothing > 0; }


    public void setDistanceBlur(boolean on) { 
    	m_RayTracingPanel.setDistanceBlur(on);
    }


    public boolean getDistanceBlur() { return m_RayTracingPanel.m_DoDistanceBlur; }


    public void setAutoLevels(boolean on) { 
    	m_RayTracingPanel.setAutoLevels(on);
    }


	public boolean getAutoLevels() { return m_RayTracingPanel.m_AutoLevels; }


	public void setRendOptions() { }


	public void enableRestoreButton(boolean enable) {
		m_ButtonRestore.setEnabled(enable);
	}

	/**
	 * Ignores sources that are not panoramic slice models. The last argument converts millimetres
	 * to pixels, so a pixel size of 0.25 mm gives 4.0.
	 */
	public void updatePanoramicPlaneValues(Object source) {
		if (source instanceof SliceModelPanoramic) {
			SliceModelPanoramic sc = (SliceModelPanoramic) source;
			int min = sc.getDataRangeMin();
			int max = sc.getDataRangeMax();
			m_CubeRenderer.m_PanoramicPlaneValueAttr.set
			(sc.getRendRotatedVec3Spline(sc.getCurrentVec3Spline()), min, max, 1.0/m_ImageController.getPixelSizeMM());
		}
	}


	/**
	 * Sets the rotated spline first and then the autofocus curve, pushing the volume size and
	 * pixel size after each step. The plane attribute therefore ends up holding the autofocus
	 * curve with the dimensions applied.
	 */
	public void updatePanoramicAutofocusPlaneValues(Object source) {
		if (source instanceof SliceModelPanoramic) {
			SliceModelPanoramic sc = (SliceModelPanoramic) source;
			int min = sc.getDataRangeMin();
			int max = sc.getDataRangeMax();
			m_CubeRenderer.m_PanoramicPlaneValueAttr.set
			(sc.getRendRotatedVec3Spline(sc.getCurrentVec3Spline()), min, max, 1.0/m_ImageController.getPixelSizeMM());
			m_CubeRenderer.m_PanoramicPlaneValueAttr.setDimentions(m_ImageController.getSizeX(), m_ImageController.getSizeY(),
					m_ImageController.getSizeZ(), m_ImageController.getPixelSizeMM());

			m_CubeRenderer.m_PanoramicPlaneValueAttr.setPlane3D
			(sc.getPanoramicAutofocusCurveRendRotated(),
					min, max, 1.0/m_ImageController.getPixelSizeMM());
			m_CubeRenderer.m_PanoramicPlaneValueAttr.setDimentions(m_ImageController.getSizeX(), m_ImageController.getSizeY(),
					m_ImageController.getSizeZ(), m_ImageController.getPixelSizeMM());
		}
	}
	
}
