/*
 * Registry of the slice models of the 3D module, one per UI key (E, P, C, T, M, SU, CEPHU ...).
 * Calls made with any module key (X, PS, CC ...) are routed to the model of that key's UI key;
 * panoramic curve edits go to both the panoramic and the cross-section model so they stay alike.
 */
package torrotor.panoramic;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import torrotor.event.SliceChangeListener;
import torrotor.tmj.PA2D;
import torrotor.tmj.SliceModelTMJ;

import sellemex.math.RxVector3;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;

/**
 * Nearly every public method resolves a model with getCorrectController or getSliceControllerPan
 * and calls it directly, so the key must resolve to a registered model; a null result there ends
 * in a NullPointerException. Only the listener methods, setDataRange, setViews and the loops over
 * getPanoramicModels check for a missing model first.
 */
public class SliceFactory {

	/**
	 * Keyed by the key passed to addSliceController; Hashtable synchronizes each call and throws
	 * NullPointerException on a null key or value.
	 */
	private Hashtable<String, SliceModel> m_Controllers = new Hashtable<String, SliceModel>();

	public void addSliceController(String uiKey, SliceModel model) {
		// Registering a second model under the same key replaces the first one.
		m_Controllers.put(uiKey, model);
	}

	/**
	 * The model registered under the key itself, else under the key's UI key; null when there
	 * is none (e.g. for the surface scan key, which has no slice model).
	 */
	public SliceModel getCorrectController(String key) {
		// The exact key is tried first, so a model registered directly under a module key wins
		// over the model of that key's UI key.
		SliceModel model = m_Controllers.get(key);
		if (model != null) {
			return model;
		}
		try {
			// Constant3D.getUIKey signals a key it cannot map by throwing
			// UnsupportedOperationException, which is turned into a null result here.
			return m_Controllers.get(Constant3D.getUIKey(key));
		} catch (UnsupportedOperationException e) {
			return null;
		}
	}

	public SliceModelPanoramic getSliceControllerPan(String key) {
		SliceModel model = getCorrectController(key);
		// instanceof is false for null, so both a missing model and a model that is not panoramic
		// give null.
		return model instanceof SliceModelPanoramic ? (SliceModelPanoramic) model : null;
	}

	private SliceModelTMJ getTMJController() {
		// Throws ClassCastException if the model found is not a SliceModelTMJ; with no TMJ model
		// registered it returns null, and every TMJ method below then fails.
		return (SliceModelTMJ) getCorrectController(Constant3D.TMJ_UIKEY);
	}

	/** The panoramic and the cross-section models, which share the panoramic curves. */
	private ArrayList<SliceModelPanoramic> getPanoramicModels() {
		ArrayList<SliceModelPanoramic> list = new ArrayList<SliceModelPanoramic>();
		// Panoramic comes before cross-section, so every loop over this list updates the panoramic
		// model first; the list holds zero, one or two models depending on what is registered.
		for (String key : new String[] { Constant3D.PANORAMIC_UIKEY, Constant3D.CROSS_SECTION_UIKEY }) {
			SliceModelPanoramic pan = getSliceControllerPan(key);
			if (pan != null) {
				list.add(pan);
			}
		}
		return list;
	}

	// ---- listeners

	public void addSliceChangeListener(String key, SliceChangeListener l) {
		SliceModel model = getCorrectController(key);
		if (model != null) {
			model.addSliceChangeListener(l);
		}
	}

	public void removeSliceChangeListener(String key, SliceChangeListener l) {
		SliceModel model = getCorrectController(key);
		if (model != null) {
			model.removeSliceChangeListener(l);
		}
	}

	/** Each annotation model listens to the slice model registered under its own key. */
	public void addSliceChangeListenersAccordingToKey(AnnotationFactory annoFactory) {
		for (Map.Entry<String, AnnotationModel> e : annoFactory.getAnnotationModels().entrySet()) {
			// Uses the exact key and not getCorrectController, so an annotation model whose key is
			// only a module key, with no model registered under it directly, gets no listener.
			SliceModel model = m_Controllers.get(e.getKey());
			if (model != null) {
				model.addSliceChangeListener(e.getValue());
			}
		}
	}

	public void addSliceChangeListenerForAll(SliceChangeListener l) {
		// A model registered under two keys appears twice in values() and so receives the listener
		// twice.
		for (SliceModel model : m_Controllers.values()) {
			model.addSliceChangeListener(l);
		}
	}

	// ---- slices, zoom, data range

	public void zoomChanged(String moduleKey, double zoom, int dx, int dy) {
		// The module key is passed on so that a model serving several module keys knows which of
		// its views changed.
		getCorrectController(moduleKey).zoomChanged(moduleKey, zoom, dx, dy);
	}

	public void zoomChanged(String moduleKey, double zoom) {
		getCorrectController(moduleKey).zoomChanged(moduleKey, zoom);
	}

	public Point3d getCropOrigin() {
		// The crop always comes from the explorer model, whatever module is asking.
		return getCorrectController(Constant3D.EXPLORER_UIKEY).getCropOrigin();
	}

	public Point3d getCrop() {
		return getCorrectController(Constant3D.EXPLORER_UIKEY).getCrop();
	}

	public Point2d getScreenCropOrigin(Object dir) {
		return getCorrectController(Constant3D.EXPLORER_UIKEY).getScreenCropOrigin(dir);
	}

	public Point2d getScreenCropDimensions(Object dir) {
		return getCorrectController(Constant3D.EXPLORER_UIKEY).getScreenCropDimensions(dir);
	}

	public int getDataRangeMin(String moduleKey) {
		return getCorrectController(moduleKey).getDataRangeMin();
	}

	public int getDataRangeMax(String moduleKey) {
		return getCorrectController(moduleKey).getDataRangeMax();
	}

	/** Only the panoramic models keep a z data range of their own. */
	public void setDataRange(String moduleKey, int min, int max) {
		SliceModelPanoramic pan = getSliceControllerPan(moduleKey);
		if (pan != null) {
			pan.setDataRange(min, max);
		}
	}

	public double getDataRange(String moduleKey) {
		// Unlike getDataRangeMin and getDataRangeMax, the module key is passed on, so the model
		// can answer per view.
		return getCorrectController(moduleKey).getDataRange(moduleKey);
	}

	public double getCurrentSlice(String moduleKey) {
		return getCorrectController(moduleKey).getCurrentSlice(moduleKey);
	}

	public void sliceChange(double value, String moduleKey, boolean changeOn) {
		getCorrectController(moduleKey).sliceChange(value, moduleKey, changeOn);
	}

	public int getSliceWidth(int slice, String moduleKey) {
		return getCorrectController(moduleKey).getSliceWidth(slice, moduleKey);
	}

	public void regenerate(String moduleKey, int frame) {
		getCorrectController(moduleKey).regenerate(frame);
	}

	public SliceView getPanelGrid(String moduleKey) {
		return getCorrectController(moduleKey).getSliceView(moduleKey);
	}

	public double getPixelSize(String moduleKey) {
		return getCorrectController(moduleKey).getPixelSize();
	}

	public void clearData(String moduleKey, int frameId) {
		getCorrectController(moduleKey).clearData(frameId);
	}

	public void setDefaultState(String moduleKey) {
		getCorrectController(moduleKey).setDefaultState();
	}

	public void resetOrientationView(String moduleKey) {
		getCorrectController(moduleKey).resetOrientationView();
	}

	// ---- thickness, distance, rendering

	public void adjustDistance(double val, boolean adjusting, String moduleKey) {
		getCorrectController(moduleKey).adjustDistance(moduleKey, val, adjusting);
	}

	public void adjustSectionWidth(String moduleKey, double value, boolean adjusting) {
		getCorrectController(moduleKey).adjustSectionWidth(moduleKey, value, adjusting);
	}

	public double getSectionWidth(String moduleKey) {
		return getCorrectController(moduleKey).getSectionWidth(moduleKey);
	}

	public void adjustThickness(double val, boolean adjusting, String moduleKey) {
		getCorrectController(moduleKey).adjustThickness(val, adjusting, moduleKey);
	}

	public void setSubThickness(double val, String moduleKey, int pos) {
		getCorrectController(moduleKey).setSubThickness(val, pos, moduleKey);
	}

	public void setPanoramicSubRenderingMode(String moduleKey, int mode, int pos) {
		getCorrectController(moduleKey).setSubRendMode(pos, moduleKey, mode);
	}

	public void setPanoramicRenderingMode(String moduleKey, int mode, ArrayList<Integer> positions) {
		getCorrectController(moduleKey).setRendMode(positions, moduleKey, mode);
	}

	public void adjustPanoramicRendering(String moduleKey, int what, double value, ArrayList<Integer> positions) {
		getCorrectController(moduleKey).adjustRend(what, value, moduleKey, positions);
	}

	public void adjustPanoramaThickness(double val, boolean adjusting, String moduleKey) {
		// getSliceControllerPan returns null for a key without a panoramic model, so this needs a
		// panoramic or cross-section key.
		getSliceControllerPan(moduleKey).adjustPanoramaThickness(val, adjusting, moduleKey);
	}

	public void adjustPanoramaSubThickness(double val, boolean adjusting, int position, String moduleKey) {
		getSliceControllerPan(moduleKey).adjustPanoramaSubThickness(val, adjusting, position, moduleKey);
	}

	// ---- cross-section centric view

	public void setCentricViewDimensions(double width, double height) {
		// The centric view exists only on the cross-section model, so no module key is taken.
		getSliceControllerPan(Constant3D.CROSS_SECTION_UIKEY).setCentricViewDimensions(width, height);
	}

	public double[] getCentricViewDimensions() {
		return getSliceControllerPan(Constant3D.CROSS_SECTION_UIKEY).getCentricViewDimensions();
	}

	public void setCentricViewAngle(double angle) {
		getSliceControllerPan(Constant3D.CROSS_SECTION_UIKEY).setCentricViewAngle(angle);
	}

	public double getCentricViewAngle() {
		return getSliceControllerPan(Constant3D.CROSS_SECTION_UIKEY).getCentricViewAngle();
	}

	// ---- panoramic curves

	public void setViews(String moduleKey, LinkedList<CView3d> views) {
		SliceModelPanoramic pan = getSliceControllerPan(moduleKey);
		if (pan != null) {
			pan.setViews(views);
		}
	}

	public String getCurrentPanoramicId(String moduleKey) {
		return getSliceControllerPan(moduleKey).getCurrentPanoramicId();
	}

	public ArrayList<RxVector3[]> getCurrentVec3Spline(String moduleKey) {
		return getSliceControllerPan(moduleKey).getCurrentVec3Spline();
	}

	public void setCurrentPanoramic(String moduleKey, String id) {
		// The module key is not used: both models switch to the same curve id so they stay alike.
		for (SliceModelPanoramic pan : getPanoramicModels()) {
			pan.setCurrentPanoramic(id);
		}
	}

	public void createNewPanoramicCurve(String moduleKey, LinkedList<Point> ctrl) {
		for (SliceModelPanoramic pan : getPanoramicModels()) {
			// Each model gets its own copy of the control points, so neither the other model nor
			// the caller sees later changes to the list one model keeps.
			pan.createNewPanoramicCurve(new LinkedList<Point>(ctrl));
		}
	}

	public void editCurrentPanoramicCurve(String moduleKey, LinkedList<Point> ctrl) {
		for (SliceModelPanoramic pan : getPanoramicModels()) {
			pan.editCurrentPanoramic(new LinkedList<Point>(ctrl));
		}
	}

	public void adjustPanoramicAutoAdjust(String moduleKey, boolean val) {
		// Unlike the curve edits, auto-adjust goes only to the model of the given key.
		getSliceControllerPan(moduleKey).adjustPanoramicAutoAdjust(val);
	}

	public void setPanoramicAutofocusMode(boolean val) {
		// Autofocus is set on both models, so panoramic and cross-section views always agree on
		// it.
		for (SliceModelPanoramic pan : getPanoramicModels()) {
			pan.setPanoramicAutofocus(val);
		}
	}

	public void setPanoramicAutofit() {
		autofit(false);
	}

	public void setPanoramicMAP() {
		autofit(true);
	}

	/**
	 * Fits a curve on the panoramic model and hands the fitted control points to the
	 * cross-section model, so the fit runs once.
	 */
	private void autofit(boolean mapMode) {
		SliceModelPanoramic pan = getSliceControllerPan(Constant3D.PANORAMIC_UIKEY);
		if (pan == null) {
			return;
		}
		// The fit runs on the panoramic model alone; its result is read back below.
		pan.setPanoramicAutofit(Constant3D.PP, mapMode);
		SliceModelPanoramic sec = getSliceControllerPan(Constant3D.CROSS_SECTION_UIKEY);
		// Read after the fit, so these are the fitted points, or null if the model has none.
		LinkedList<Point> ctrl = pan.getCtrlPoints();
		// At least two points are needed: a fit that leaves one point, or none, sends nothing, and
		// the cross-section model keeps its current curve.
		if (sec != null && ctrl != null && ctrl.size() > 1) {
			// MAP mode passes the prefix "Super_" and autofit passes "Autofit_"; the copy keeps
			// the panoramic model's list apart from the cross-section model's.
			sec.createNewPanoramicCurve(new LinkedList<Point>(ctrl), mapMode ? "Super_" : "Autofit_", mapMode);
		}
	}

	// ---- TMJ

	public void rotateRightPA(double da) {
		// Every TMJ call goes to the one model under the TMJ UI key, whatever view made the
		// change.
		getTMJController().rotateRightPA(da);
	}

	public void rotateLeftPA(double da) {
		getTMJController().rotateLeftPA(da);
	}

	public void translateRight(double dx, double dy) {
		getTMJController().translateRight(dx, dy);
	}

	public void translateLeft(double dx, double dy) {
		getTMJController().translateLeft(dx, dy);
	}

	public void PAEditDone() {
		getTMJController().PAEditDone();
	}

	public void setNewPA(PA2D pa) {
		getTMJController().setNewPA(pa);
	}

	public void createNewPA(double x0, double y0, double x1, double y1, String side) {
		getTMJController().createNewPA(x0, y0, x1, y1, side);
	}

	public double[] getPAEndPoints(String moduleKey) {
		// There is only one TMJ model; the module key is passed on to it.
		return getTMJController().getPAEndPoints(moduleKey);
	}

	public void setTMJLockMode(boolean val) {
		getTMJController().setTMJLockMode(val);
	}
}
