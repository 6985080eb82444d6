/*
 * Holds the surface scans (face scans, intraoral models) of the 3D module: the scan being shown,
 * the surface models loaded for it and the distance measurements drawn on them. Changes are sent
 * to the registered model listeners as event 35 (surface models changed) and 36 (measurements
 * changed); the source is this controller.
 */
package torrotor.surfacescan;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.event.EventListenerList;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import ralradex.tools.RxLogWriter;
import sellemex.melmetra.ImageAttrib;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import solmetra.tools.PermissionTokenTool;
import torrotor.module.ImageController;

public class SurfaceController {

	public static final int EVENT_SURFACE_MODELS = 35;
	public static final int EVENT_MEASUREMENTS = 36;

	private final ImageController m_ImageController;
	private final EventListenerList m_Listeners = new EventListenerList();
	private CImage m_CurrentScan;
	/** Null until loaded. */
	private ArrayList<SurfaceModel> m_SurfaceModels;
	private final ArrayList<CAnnotation> m_Measurements = new ArrayList<CAnnotation>();
	private boolean m_ShowProfaces = true;

	public SurfaceController(ImageController imageController) {
		m_ImageController = imageController;
	}

	public ImageController getImageController() {
		return m_ImageController;
	}

	public void addModelChangeListener(ModelChangeListener l) {
		m_Listeners.add(ModelChangeListener.class, l);
	}

	public void removeModelChangeListener(ModelChangeListener l) {
		m_Listeners.remove(ModelChangeListener.class, l);
	}

	private void fire(int id, boolean state) {
		ModelChangeEvent e = new ModelChangeEvent(this, id, state);
		Object[] listeners = m_Listeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ModelChangeListener.class) {
				((ModelChangeListener) listeners[i + 1]).modelChangePerformed(e);
			}
		}
	}

	// ------------------------------------------------------------ current scan

	/** Makes image the scan shown. */
	public void setCImage(CImage image) {
		m_CurrentScan = image;
		updateMeasurements();
		fire(EVENT_SURFACE_MODELS, true);
	}

	public CImage getCurrentScan() {
		return m_CurrentScan;
	}

	public boolean imageAvailable() {
		return m_CurrentScan != null;
	}

	// ------------------------------------------------------------ surface models

	/** @return the loaded models, or null when none were loaded yet */
	public ArrayList<SurfaceModel> getSurfaceModels() {
		return m_SurfaceModels;
	}

	public boolean hasSurfaceModels() {
		return m_SurfaceModels != null && !m_SurfaceModels.isEmpty();
	}

	/** Loads the model of the scan image; with null an empty list is started. */
	public void loadSurfaceModels(CImage image) {
		m_SurfaceModels = new ArrayList<SurfaceModel>();
		if (image != null) {
			try {
				m_SurfaceModels.add(new SurfaceModel(image));
			} catch (Exception e) {
				RxLogWriter.LOG.error("SurfaceController: could not load surface model of image " + image.getImageID(), e);
			}
		}
		fire(EVENT_SURFACE_MODELS, true);
	}

	/** Adds the surface model of image (e.g. a face scan fitted to the volume). */
	public void addOverlay(CImage image) {
		if (m_SurfaceModels == null) {
			m_SurfaceModels = new ArrayList<SurfaceModel>();
		}
		try {
			m_SurfaceModels.add(new SurfaceModel(image));
		} catch (Exception e) {
			RxLogWriter.LOG.error("SurfaceController: could not add surface model of image " + image.getImageID(), e);
		}
		fire(EVENT_SURFACE_MODELS, true);
	}

	/** Forgets the scan and its models. */
	public void clearSurfaceModels() {
		m_SurfaceModels = null;
		m_CurrentScan = null;
		m_Measurements.clear();
		fire(EVENT_SURFACE_MODELS, true);
	}

	/**
	 * Removes the models of the images ids, except the scan shown.
	 *
	 * @return true when the scan shown was among them (it is kept)
	 */
	public boolean deleteSurfaceModels(Vector<Integer> ids) {
		boolean mainRefused = false;
		if (m_SurfaceModels != null) {
			for (int i = m_SurfaceModels.size() - 1; i >= 0; i--) {
				CImage owner = m_SurfaceModels.get(i).getOwnerCImage();
				if (owner != null && ids.contains(owner.getImageID())) {
					if (m_CurrentScan != null && owner.getImageID() == m_CurrentScan.getImageID()) {
						mainRefused = true;
					} else {
						m_SurfaceModels.remove(i);
					}
				}
			}
		}
		fire(EVENT_SURFACE_MODELS, true);
		return mainRefused;
	}

	/** Tells the views to redraw the surface models. */
	public void updateSurfaceModels() {
		fire(EVENT_SURFACE_MODELS, m_ShowProfaces);
	}

	public void showProfaces(boolean show) {
		m_ShowProfaces = show;
		fire(EVENT_SURFACE_MODELS, show);
	}

	public boolean isShowingProfaces() {
		return m_ShowProfaces;
	}

	/** Stores the comment (image attribute 2) of the model's image. */
	public void updateComment(SurfaceModel sm) {
		CImage image = sm.getOwnerCImage();
		if (image == null) {
			return;
		}
		ImageAttrib attrib = image.getAttrib(2);
		if (attrib == null) {
			return;
		}
		try {
			m_ImageController.getImagingProxy().updateImageAttrib(attrib, null, PermissionTokenTool.getUser().getUserToken());
		} catch (Exception e) {
			RxLogWriter.LOG.error("SurfaceController: could not store the comment of image " + image.getImageID(), e);
		}
		fire(EVENT_SURFACE_MODELS, true);
	}

	/** Stores a changed scan image (e.g. its orientation) with its new thumbnail. */
	public void updateCImage(CImage image, BufferedImage thumbnail) {
		try {
			CImage stored = m_ImageController.getImagingProxy().updateImage(image, PermissionTokenTool.getUser().getUserToken());
			if (stored != null) {
				image.updateContents(stored);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error("SurfaceController: could not store image " + image.getImageID(), e);
		}
		if (thumbnail != null && m_ImageController.getModule() != null) {
			m_ImageController.getModule().updateProFaceThumbnail(image, thumbnail);
		}
		if (m_CurrentScan != null && m_CurrentScan.getImageID() == image.getImageID()) {
			m_CurrentScan = image;
		}
		fire(EVENT_SURFACE_MODELS, true);
	}

	// ------------------------------------------------------------ measurements

	/** @return the surface measurements of the image controller's annotations */
	public ArrayList<CAnnotation> getMeasurements() {
		return m_Measurements;
	}

	/** Reads the surface measurements again from the image controller's annotations. */
	public void updateMeasurements() {
		m_Measurements.clear();
		if (m_ImageController.getCAnnotations() != null) {
			for (CAnnotation a : m_ImageController.getCAnnotations()) {
				if (a.isSurfaceMeasurement() && a.getStatus() == 1) {
					m_Measurements.add(a);
				}
			}
		}
		fire(EVENT_MEASUREMENTS, true);
	}

	/** Deletes the measurements at the given positions of getMeasurements. */
	public void deleteMeasurements(Vector<Integer> indices) {
		ArrayList<CAnnotation> toDelete = new ArrayList<CAnnotation>();
		for (int index : indices) {
			if (index >= 0 && index < m_Measurements.size()) {
				toDelete.add(m_Measurements.get(index));
			}
		}
		for (CAnnotation a : toDelete) {
			m_ImageController.deleteAnnotation(a);
		}
		updateMeasurements();
	}
}
