/*
 * Tooth segmentation with a level set region (LevelSetSegmentation) on the volume of the image
 * controller: keeps the control sphere size (screen pixels, so it looks the same at any zoom),
 * the viscosity, and turns the finished region into a segmented tooth surface of the plan.
 * Changes are sent to the model listeners (22 = region changed, 23 = region cleared, 24 = tooth
 * added), with the module key they concern.
 */
package torrotor.module;

import java.awt.Color;

import javax.swing.event.EventListenerList;

import belsatec.implant.ModelChangeListener;
import ralradex.tools.RxLogWriter;
import sellemex.melmetra.SurfaceOverlay;
import sellemex.types.CSurfaceOverlay;
import torrotor.event.ModelChangeEvent3D;
import torrotor.implant.ImplantPlanModel;
import torrotor.renderer.MarchingCubes;

public class LevelSetSegmentationController {

	private static final double DEFAULT_RADIUS_PIXELS = 12.0;

	private final ImageController m_ImageController;
	private final ImplantPlanModel m_PlanModel;
	private final EventListenerList m_Listeners = new EventListenerList();
	private LevelSetSegmentation m_Segmentation;
	private double m_RadiusPixels = DEFAULT_RADIUS_PIXELS;
	private double m_Viscosity = 0.5;

	public LevelSetSegmentationController(ImageController imageController, ImplantPlanModel planModel) {
		m_ImageController = imageController;
		m_PlanModel = planModel;
	}

	/** @return the segmentation of the current volume, made on first use; null without volume */
	public LevelSetSegmentation getLevelSetSegmentation() {
		if (m_Segmentation == null && m_ImageController.getData() != null) {
			m_Segmentation = new LevelSetSegmentation(m_ImageController.getData(), m_ImageController.getSizeX(),
					m_ImageController.getSizeY(), m_ImageController.getSizeZ(), m_ImageController.getPixelSizeMM());
			m_Segmentation.setViscosity(m_Viscosity);
		}
		return m_Segmentation;
	}

	/** @return radius of the control sphere in mm for a view shown at scaleFactor */
	public double getControlRadius(double scaleFactor) {
		return m_RadiusPixels * m_ImageController.getPixelSizeMM() / Math.max(scaleFactor, 1e-6);
	}

	/** Grows (positive) or shrinks the control sphere by the fraction delta. */
	public void modifyControlRadius(double delta) {
		m_RadiusPixels = Math.max(2.0, Math.min(200.0, m_RadiusPixels * (1.0 + delta)));
	}

	public void setViscosity(double viscosity) {
		m_Viscosity = viscosity;
		if (m_Segmentation != null) {
			m_Segmentation.setViscosity(viscosity);
		}
	}

	public void addModelChangeListener(ModelChangeListener l) {
		m_Listeners.add(ModelChangeListener.class, l);
	}

	public void removeModelChangeListener(ModelChangeListener l) {
		m_Listeners.remove(ModelChangeListener.class, l);
	}

	public void fireModelChangeEvent(int id, String moduleKey) {
		ModelChangeEvent3D e = new ModelChangeEvent3D(this, id, moduleKey);
		Object[] listeners = m_Listeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ModelChangeListener.class) {
				((ModelChangeListener) listeners[i + 1]).modelChangePerformed(e);
			}
		}
	}

	/** Empties the region (the segmentation stays ready for the next tooth). */
	public void clearLevelSetSegmentation() {
		if (m_Segmentation != null) {
			m_Segmentation.clear();
		}
		fireModelChangeEvent(23, null);
	}

	/** Drops the segmentation altogether. */
	public void deleteLevelSetSegmentation() {
		if (m_Segmentation != null) {
			m_Segmentation.clear();
		}
		m_Segmentation = null;
		fireModelChangeEvent(23, null);
	}

	/**
	 * Turns the region into a segmented tooth surface of the plan.
	 *
	 * @param model              name of the tooth
	 * @param adaptationSelected whether the surface is smoothed to the tooth's outline
	 * @param colorRbLevel       red/blue balance of the tooth colour, 0..1
	 * @param colorAlpha         opacity of the surface, 0..1
	 * @param brightnessBalance  brightness of the colour, 0..1
	 * @param position           tooth position (FDI number)
	 * @param brightness         iso level the surface is taken at, 0..1000
	 * @return true when a surface was made
	 */
	public boolean finalizeSegmentation(String model, boolean adaptationSelected, float colorRbLevel, float colorAlpha,
			double brightnessBalance, int position, int brightness) {
		if (m_Segmentation == null || m_Segmentation.isEmpty()) {
			return false;
		}
		m_Segmentation.stopSegmentation();
		try {
			float px = (float) m_ImageController.getPixelSizeMM();
			MarchingCubes mc = new MarchingCubes(adaptationSelected, null);
			short iso = (short) Math.max(1, Math.min(999, brightness > 0 ? brightness : 500));
			mc.GenerateSurface(m_Segmentation.getMaskVolume(), iso, m_ImageController.getSizeX(), m_ImageController.getSizeY(),
					m_ImageController.getSizeZ(), px);
			if (mc.getIndices().length == 0) {
				return false;
			}
			CSurfaceOverlay tooth = new CSurfaceOverlay(new SurfaceOverlay());
			tooth.setVerticesF(mc.getVerticesFloatCopy());
			tooth.setAllIndices(mc.getIndices());
			float b = (float) Math.max(0.2, Math.min(1.0, brightnessBalance));
			tooth.setColor(new Color(b * (0.8f + 0.2f * colorRbLevel), b * 0.85f, b * (0.8f + 0.2f * (1 - colorRbLevel)),
					Math.max(0.1f, Math.min(1f, colorAlpha))));
			tooth.getSurfaceOverlay().setOverlayType(CSurfaceOverlay.TYPE_SEGMENTED_TOOTH);
			tooth.getSurfaceOverlay().setModel(model);
			tooth.getSurfaceOverlay().setCommentText(model);
			tooth.getSurfaceOverlay().setDataPosition(position);
			m_PlanModel.addSurfaceOverlay(tooth, true);
		} catch (RuntimeException e) {
			RxLogWriter.LOG.error("LevelSetSegmentationController: could not make the tooth surface", e);
			return false;
		}
		m_Segmentation.clear();
		fireModelChangeEvent(24, null);
		return true;
	}
}
