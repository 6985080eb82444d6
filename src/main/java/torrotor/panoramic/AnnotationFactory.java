/*
 * Registry of the annotation models of the 3D module, one per UI key. Calls made with a UI key
 * or a module key of one of its views are routed to that key's model; 3D regions of interest
 * and free region growing belong to the explorer model.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.util.HashMap;
import java.util.Hashtable;

import torrotor.event.AnnotationChangeListener;
import torrotor.ui.CubeOrientation;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;

/**
 * Routing comes in two kinds: the listener, annotation-list, selection and lifecycle calls do
 * nothing when no model matches the key, while the drawing, store and update calls require a
 * registered model and throw NullPointerException otherwise.
 */
public class AnnotationFactory {

	/**
	 * Keyed by UI key; registering a second model under the same key replaces the first.
	 */
	private HashMap<String, AnnotationModel> m_Models = new HashMap<String, AnnotationModel>();

	public void addAnnotationModel(String uiKey, AnnotationModel model) {
		m_Models.put(uiKey, model);
	}

	/**
	 * Returns the live map, so entries added or removed through it change how every later call is
	 * routed.
	 */
	public HashMap<String, AnnotationModel> getAnnotationModels() {
		return m_Models;
	}

	/** The model of the key itself or of its UI key; null when there is none. */
	private AnnotationModel getModel(String key) {
		// Exact match first, so a model registered under a module key wins over the model of that
		// key's UI key.
		AnnotationModel model = m_Models.get(key);
		if (model == null && key != null) {
			try {
				// Keys that Constant3D.getUIKey rejects with UnsupportedOperationException are
				// treated as having no model; a null key skips this fallback and only finds a
				// model registered under null.
				model = m_Models.get(Constant3D.getUIKey(key));
			} catch (UnsupportedOperationException e) {
				model = null;
			}
		}
		return model;
	}

	private AnnotationModel getExplorerModel() {
		// Null when nothing is registered under the explorer key, in which case every
		// explorer-routed call below throws NullPointerException.
		return m_Models.get(Constant3D.EXPLORER_UIKEY);
	}

	public void addAnnotationChangeListener(String key, AnnotationChangeListener l) {
		// Listeners attach to the resolved model, so a listener added with a module key hears that
		// UI key's events for all its views.
		AnnotationModel model = getModel(key);
		if (model != null) {
			model.addAnnotationChangeListener(l);
		}
	}

	public void removeAnnotationChangeListener(String key, AnnotationChangeListener l) {
		AnnotationModel model = getModel(key);
		if (model != null) {
			model.removeAnnotationChangeListener(l);
		}
	}

	public void setAnnotations(String key, Hashtable<CView3d, CAnnotation> annotations) {
		AnnotationModel model = getModel(key);
		if (model != null) {
			model.setAnnotations(annotations);
		}
	}

	public CView3d getView(String key, int annotationNumber) {
		AnnotationModel model = getModel(key);
		// Null both when no model matches and when that model holds no annotation of the number.
		return model != null ? model.getView(annotationNumber) : null;
	}

	public void activateAnnotation(String key, int annotationNumber) {
		AnnotationModel model = getModel(key);
		if (model != null) {
			model.activateAnnotation(annotationNumber);
		}
	}

	public void deActivateAnnotation(String key) {
		AnnotationModel model = getModel(key);
		if (model != null) {
			model.deActivateAnnotation();
		}
	}

	public void conclude(String key) {
		AnnotationModel model = getModel(key);
		if (model != null) {
			model.conclude();
		}
	}

	public void regenerate(String key) {
		AnnotationModel model = getModel(key);
		if (model != null) {
			// The key as given, possibly a module key, is passed on and ends up as the key of the
			// fired event.
			model.regenerate(key);
		}
	}

	public void resetData(String key) {
		AnnotationModel model = getModel(key);
		if (model != null) {
			// The key as given is passed on, so the reset event names it rather than the model's
			// UI key.
			model.resetData(key);
		}
	}

	// ---- drawing

	public Length2D createNewLength(String uiKey, String moduleKey, int slice, boolean poly) {
		// Precondition: uiKey resolves to a model; the moduleKey names the view within it where
		// the drawing lies.
		return getModel(uiKey).createNewLength(moduleKey, slice, poly);
	}

	public Angle2D createNewAngle(String uiKey, String moduleKey, int slice) {
		return getModel(uiKey).createNewAngle(moduleKey, slice);
	}

	public Text2D createNewText(String uiKey, String moduleKey, int slice, int type) {
		return getModel(uiKey).createNewText(moduleKey, slice, type);
	}

	public ROI2D createNew2DROI(String uiKey, String moduleKey, int slice, int type) {
		return getModel(uiKey).createNew2DROI(moduleKey, slice, type);
	}

	public ROI3D createNew3DROI(int type) {
		// Ignores which view started it: 3D regions of interest are always created in, and later
		// grown by, the explorer model.
		return getExplorerModel().createNew3DROI(type);
	}

	public void storeLength(String key) {
		getModel(key).storeLength();
	}

	public void storeAngle(String key) {
		getModel(key).storeAngle();
	}

	public void storeText(String key) {
		getModel(key).storeText();
	}

	public void storeROI(String key) {
		getModel(key).storeROI();
	}

	public void store3DROI(String key) {
		// The key picks the model holding the current 3D region; it is stored only there, so the
		// same key must be used as for the model that created it.
		getModel(key).store3DROI();
	}

	public void updateLength(String key, Length2D len) {
		getModel(key).updateLength(len);
	}

	public void updateAngle(String key, Angle2D ang) {
		getModel(key).updateAngle(ang);
	}

	public void updateText(String key, Text2D text) {
		getModel(key).updateText(text);
	}

	public void updateROI(String key, ROI2D roi) {
		getModel(key).updateROI(roi);
	}

	public void update3DROI(String key, ROI3D roi) {
		getModel(key).update3DROI(roi);
	}

	public void redo3DROI(String key, ROI3D roi) {
		getModel(key).redo3DROI(roi);
	}

	public void repaintROI3D(String key) {
		getModel(key).repaintROI3D();
	}

	public void setCurrentRegionROI(String key, int annotationNumber) {
		getModel(key).setCurrentRegionROI(annotationNumber);
	}

	public void growRegion(ROI3D roi, CubeOrientation orientation) {
		getExplorerModel().growRegion(roi, orientation);
	}

	// ---- free region growing

	public FreeROI2D createNewFreeRegionPlane(String moduleKey, int slice) {
		// Free region outlines also live only in the explorer model, so getFreeRegionPlane and
		// deleteFreeRegionPlane see every view's outlines regardless of the caller.
		return getExplorerModel().createNewFreeRegionPlane(moduleKey, slice);
	}

	public FreeROI2D getFreeRegionPlane(String moduleKey, int planeNumber) {
		return getExplorerModel().getFreeRegionPlane(moduleKey, planeNumber);
	}

	public void deleteFreeRegionPlane(Integer planeNumber) {
		getExplorerModel().deleteFreeRegionPlane(planeNumber);
	}

	public void storeFreeRegionPlane() {
		getExplorerModel().storeFreeRegionPlane();
	}

	public void growCurrentFreeRegion() {
		getExplorerModel().growCurrentFreeRegion();
	}

	public void abortFreeRegionGrow() {
		getExplorerModel().abortFreeRegionGrow();
	}

	// ---- settings for all models

	public void setManualLabelPlacementMode(boolean value) {
		// Broadcast to every model registered now; a model added afterwards keeps its own settings
		// until the next call.
		for (AnnotationModel model : m_Models.values()) {
			model.setManualLabelPlacementMode(value);
		}
	}

	public void setDefaultHorizontalLengthColor(Color c) {
		for (AnnotationModel model : m_Models.values()) {
			model.setDefaultHorizontalLengthColor(c);
		}
	}

	public void setDefaultVerticalLengthColor(Color c) {
		for (AnnotationModel model : m_Models.values()) {
			model.setDefaultVerticalLengthColor(c);
		}
	}

	public void setDefaultColor(Color c, int type) {
		for (AnnotationModel model : m_Models.values()) {
			model.setDefaultColor(c, type);
		}
	}

	public void setDefaultColorValues(String key) {
		// Unlike the default setters above, this resets only the one resolved model.
		AnnotationModel model = getModel(key);
		if (model != null) {
			model.setDefaultColorValues(key);
		}
	}
}
