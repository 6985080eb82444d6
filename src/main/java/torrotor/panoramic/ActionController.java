/*
 * Connects the imaging panels to the models behind them. The constructor builds one slice model
 * and one annotation model per string UI key and registers them in a SliceFactory and an
 * AnnotationFactory. It wires them up as slice and mode listeners, and it creates the implant plan
 * model, the implant library and the segmentation, jaw tracking, ceph and surgery helpers. Most
 * public methods either forward to one of these collaborators or change a panel's interaction mode
 * by firing an ActionModeChangeEvent with an integer type. That event goes to the listener list
 * kept for a UI key, or to all lists at once. Mode switches usually follow a fixed order: force
 * the overlay visible, conclude the pending annotation, then fire the new mode. Many implant and
 * overlay edits end by reorienting the cross-section panel while the implant plan model reports
 * centric view on.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.geom.GeneralPath;
import java.awt.geom.RectangularShape;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.implant.IImplantActionController;
import belsatec.implant.ImplantLibrary;
import belsatec.implant.ModelChangeListener;
import belsatec.tools.DatabaseController;

import torrotor.ceph.AnatomicLandmarkCollectionController;
import torrotor.ceph.CephAnalysisMeasurementModel;
import torrotor.ceph.CephContainer;
import torrotor.compare.AnnotationModelCompare;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.implant.Implant2D;
import torrotor.implant.ImplantEditor;
import torrotor.implant.ImplantModel;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.OverlayModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.jawtracking.JawTrackingContainer;
import torrotor.jawtracking.JawTrackingController;
import torrotor.module.ImageController;
import torrotor.module.LevelSetSegmentationController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.RendererPanelRT;
import torrotor.segmentation.JawSegmentationContainer;
import torrotor.segmentation.JawSegmentationController;
import torrotor.surfacescan.SurfaceController;
import torrotor.surgery.PlaneModel;
import torrotor.surgery.SurgeryContainer;
import torrotor.tmj.AnnotationModelTMJ;
import torrotor.tmj.PA2D;
import torrotor.tmj.SliceModelTMJ;
import torrotor.ui.CubeOrientation;
import torrotor.ui.SliceViewOptions;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.math.RxVector3;
import sellemex.tools.IVoxelSource;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CAbutmentLib;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CView3d;
import sellemex.types.Record;
import sellemex.types.TimePOI;
import sellemex.types_3d.Constant3D;
import sellemex.melmetra.Abutment;
import sellemex.melmetra.Implant;
import sellemex.melmetra.SurfaceOverlay;

/**
 * Controller dispatching user actions to the slice, annotation and implant
 * models and firing mode change events to the listening panels.
 **/
public class ActionController implements IImplantActionController {

	/**
	 * Annotation models by UI key, filled by the constructor and addAnnotationModel; every
	 * annotation method below resolves its target model through this factory using the key it is
	 * given.
	 */
	private AnnotationFactory m_AnnoFactory;
	/**
	 * Slice models by UI key ("E", "T", "P", "C", "M", "CEPHU" and "SU" from the constructor, plus
	 * any added by addSliceController); most view queries and adjustments are routed through it by
	 * key.
	 */
	private SliceFactory m_SliceFactory;
	/**
	 * Library of implants, abutments and sleeves; it also holds the current selection that
	 * setImplantAdding stores and addImplant(Point3d, boolean) consumes.
	 */
	private ImplantLibrary m_ImplantLibrary;

	/**
	 * One listener list per UI key. addModeChangeListener and dispatchModeChangeEvent choose a
	 * list by exact string comparison, so a key with different case or spelling reaches no list.
	 */
	protected EventListenerList m_ExplorerEventListeners = new EventListenerList();
	protected EventListenerList m_PanoramicEventListeners = new EventListenerList();
	protected EventListenerList m_CrossSecEventListeners = new EventListenerList();
	protected EventListenerList m_TMJEventListeners = new EventListenerList();
	protected EventListenerList m_CompareEventListeners = new EventListenerList();
	/**
	 * Read when events are dispatched to key "S" and by the broadcast without a key.
	 */
	protected EventListenerList m_SurfaceEventListeners = new EventListenerList();
	protected EventListenerList m_JawTrackingEventListeners = new EventListenerList();
	protected EventListenerList m_SurgeryEventListeners = new EventListenerList();
	protected EventListenerList m_CephEventListeners = new EventListenerList();
	/**
	 * Listeners for key "RS"; they receive only events addressed to "RS", because the broadcast
	 * variant of dispatchModeChangeEvent does not include this list.
	 */
	protected EventListenerList m_ReslicerEventListeners = new EventListenerList();

	/**
	 * Source of image data and of the volume sizes, teeth level and teeth range used below; it is
	 * also what getDatabaseController returns to library code.
	 */
	protected ImageController m_ImageController;
	/**
	 * Holds implants, nerves and surface overlays. The constructor registers it as slice listener
	 * for every slice model and as mode listener for all seven slice keys, and its
	 * centricViewModeOn state decides whether edits reorient the cross-section.
	 */
	protected ImplantPlanModel m_ImplantPlanModel;
	protected JawTrackingController m_JawTrackingController;
	protected JawSegmentationController m_SegmentationController;
	protected SurfaceController m_SurfaceController;

	protected JawSegmentationContainer m_SegmentationContainer;
	protected JawTrackingContainer m_JawTrackingContainer;
	protected SurgeryContainer m_SurgeryContainer;
	protected CephContainer m_CephContainer;

	/**
	 * Created inside the constructor rather than passed in, so after construction it always refers
	 * to an object.
	 */
	protected LevelSetSegmentationController m_LevelSetSegmentationController;

	protected AnatomicLandmarkCollectionController m_AnatomicLandmarkCollectionController;

	/**
	 * Shared visibility flags, both true initially; showNerves and showProfaces write them before
	 * notifying anyone, and isShowingNerves and isShowingProfaces read them.
	 */
	private boolean m_ShowNerves = true;
	private boolean m_ShowProfaces = true;

	/**
	 * Set only through setImplantEditor; the tooth navigation handlers dereference it on
	 * cross-section keys, so it must be set before they run there.
	 */
	private ImplantEditor m_ImplantEditor;

	/**
	 * Builds the whole model graph for one image, and the order of steps matters. Slice models
	 * come first because each annotation model takes its slice model. The factories are filled
	 * next, then the listeners are wired, and the containers come last. They receive this
	 * controller, and the landmark controller needs the ceph container. The jaw tracking,
	 * segmentation and surface controllers are stored as given and may be null; later methods
	 * check most of them.
	 */
	public ActionController(ImageController ic, Frame parent,
			JawTrackingController jtController, JawSegmentationController segmentationController,
			SurfaceController surfaceController, boolean renderingEnabled) {
		m_ImageController = ic;
		m_ImplantPlanModel = new ImplantPlanModel(m_ImageController,
				renderingEnabled);

		// The string passed to each slice model is the same key it is registered under in the
		// factory just below.
		SliceModel sl_exp = new SliceModel(ic, true, "E");
		SliceModelTMJ sl_tmj = new SliceModelTMJ(ic);
		SliceModelPanoramic sl_pan = new SliceModelPanoramic(ic, "P", parent,
				false);
		SliceModelPanoramic sl_sec = new SliceModelPanoramic(ic, "C", parent,
				false);

		SliceModel sl_comp = new SliceModel(ic, true, "M");

		SliceModel surgeryModel = new SliceModel(ic, true, "SU");

		SliceModel cephModel = new SliceModel(ic, true, "CEPHU");

		m_SliceFactory = new SliceFactory();
		m_SliceFactory.addSliceController("E", sl_exp);
		m_SliceFactory.addSliceController("T", sl_tmj);
		m_SliceFactory.addSliceController("P", sl_pan);
		m_SliceFactory.addSliceController("C", sl_sec);
		m_SliceFactory.addSliceController("M", sl_comp);
		m_SliceFactory.addSliceController("CEPHU", cephModel);
		m_SliceFactory.addSliceController("SU", surgeryModel);

		// Each annotation model is built on the slice model of its own key, except the three
		// models noted further down.
		AnnotationModel anno_exp = new AnnotationModel(ic, sl_exp, "E");
		AnnotationModelCompare anno_comp = new AnnotationModelCompare(ic,
				sl_comp, "M");
		AnnotationModelPan anno_pan = new AnnotationModelPan(ic, sl_pan, "P");
		AnnotationModelPan anno_sec = new AnnotationModelPan(ic, sl_sec, "C");
		AnnotationModelTMJ anno_tmj = new AnnotationModelTMJ(ic, sl_tmj, "T");
		// The "S", "J" and "SU" annotation models are all built on the panoramic slice model
		// sl_pan, so they work on panoramic slices rather than on slice models of their own.
		AnnotationModelPan anno_surf = new AnnotationModelPan(ic, sl_pan, "S");
		AnnotationModelPan anno_jaw = new AnnotationModelPan(ic, sl_pan, "J");

		AnnotationModel cephAnnoModel = new AnnotationModel(ic, cephModel,
				"CEPHU");

		AnnotationModelPan surgeryAnnoModel = new AnnotationModelPan(ic, sl_pan,
				"SU");

		// Keys here are "E", "P", "C", "T", "S", "M", "J", "CEPHU" and "SU"; "S" and "J" have
		// annotation models but no slice models of their own.
		m_AnnoFactory = new AnnotationFactory();
		m_AnnoFactory.addAnnotationModel("E", anno_exp);
		m_AnnoFactory.addAnnotationModel("P", anno_pan);
		m_AnnoFactory.addAnnotationModel("C", anno_sec);
		m_AnnoFactory.addAnnotationModel("T", anno_tmj);
		m_AnnoFactory.addAnnotationModel("S", anno_surf);
		m_AnnoFactory.addAnnotationModel("M", anno_comp);
		m_AnnoFactory.addAnnotationModel("J", anno_jaw);
		m_AnnoFactory.addAnnotationModel("CEPHU", cephAnnoModel);
		m_AnnoFactory.addAnnotationModel("SU", surgeryAnnoModel);

		// add the left/right side listener.
		addModeChangeListener("P", anno_pan);
		addModeChangeListener("C", anno_sec);
		addModeChangeListener("T", anno_tmj);

		// add the implant library
		m_ImplantLibrary = new ImplantLibrary(ic);

		m_JawTrackingController = jtController;
		m_SegmentationController = segmentationController;
		m_LevelSetSegmentationController = new LevelSetSegmentationController(
				ic, m_ImplantPlanModel);

		m_SurfaceController = surfaceController;

		// Listeners of panelGrids
		m_SliceFactory.addSliceChangeListenersAccordingToKey(m_AnnoFactory);
		m_SliceFactory.addSliceChangeListenerForAll(m_ImplantPlanModel);

		// The implant plan model receives mode events for every key that has a slice model, so a
		// mode fired to any of these panels also reaches it.
		addModeChangeListener("E", m_ImplantPlanModel);
		addModeChangeListener("P", m_ImplantPlanModel);
		addModeChangeListener("C", m_ImplantPlanModel);
		addModeChangeListener("T", m_ImplantPlanModel);
		addModeChangeListener("M", m_ImplantPlanModel);
		addModeChangeListener("CEPHU", m_ImplantPlanModel);
		addModeChangeListener("SU", m_ImplantPlanModel);

		// Only the explorer key feeds slice changes to the segmentation controller.
		addSliceChangeListener("E", m_SegmentationController);

		// The license check result is used only to set up the segmentation container built next.
		boolean isJawLicensed = ic
				.isModuleOrFeatureLicensed(190);

		m_SegmentationContainer = new JawSegmentationContainer(ic, this,
				isJawLicensed);

		m_JawTrackingContainer = new JawTrackingContainer(ic,
				m_SegmentationController);

		m_CephContainer = new CephContainer(ic, this);

		m_SurgeryContainer = new SurgeryContainer(ic, this);

		// Created after m_CephContainer, which it takes as an argument.
		m_AnatomicLandmarkCollectionController = new AnatomicLandmarkCollectionController(
				ic, m_CephContainer);
	}

	/**
	 * The landmark configuration methods forward to the landmark collection controller, which
	 * keeps the current and selected configuration ids.
	 */
	public int getCurrentLandmarkConfiguration() {
		return m_AnatomicLandmarkCollectionController
				.getCurrentLandmarkConfiguration();
	}

	public void setCurrentLandmarkConfiguration(int configurationId) {
		m_AnatomicLandmarkCollectionController
				.setCurrentLandmarkConfiguration(configurationId);
	}

	public void setSelectedAnalysisLandmarkConfiguration(int configurationId) {
		m_AnatomicLandmarkCollectionController
				.setSelectedAnalysisLandmarkConfiguration(configurationId);
	}

	public JawTrackingController getTrackingController() {
		return m_JawTrackingController;
	}

	public JawTrackingContainer getJawTrackingContainer() {
		return m_JawTrackingContainer;
	}

	public JawSegmentationController getSegmentationController() {
		return m_SegmentationController;
	}

	public JawSegmentationContainer getSegmentationContainer() {
		return m_SegmentationContainer;
	}

	public CephContainer getCephContainer() {
		return m_CephContainer;
	}

	public SurgeryContainer getSurgeryContainer() {
		return m_SurgeryContainer;
	}

	// =====RendererPanel set===========
	private RendererPanelRT m_RendererPanel;

	/**
	 * The renderer panel stays null until this is called. setGenerationState checks for null, but
	 * the surgery and ceph plane methods near the end dereference it directly, so they need it set
	 * first.
	 */
	public void setRendererPanel(RendererPanelRT rp) {
		this.m_RendererPanel = rp;
	}

	// ====Implant functions

	public ImplantPlanModel getImplantPlanModel() {
		return m_ImplantPlanModel;
	}

	public LevelSetSegmentationController getLevelSetSegmentationController() {
		return m_LevelSetSegmentationController;
	}

	public JawTrackingController getJawTrackingController() {
		return m_JawTrackingController;
	}

	public SurfaceController getSurfaceController() {
		return m_SurfaceController;
	}

	/**
	 * Registers the model in the factory only; none of the annotation, implant or mode listener
	 * wiring the constructor does for its own models is repeated here.
	 */
	public void addSliceController(String uiKey, SliceModel s) {
		m_SliceFactory.addSliceController(uiKey, s);
	}

	public void addAnnotationModel(String uiKey, AnnotationModel a) {
		m_AnnoFactory.addAnnotationModel(uiKey, a);
	}

	public void zoomChanged(String moduleKey, double zoomFactor, int dx, int dy) {
		m_SliceFactory.zoomChanged(moduleKey, zoomFactor, dx, dy);
	}

	public void zoomChanged(String moduleKey, double zoomFactor) {
		m_SliceFactory.zoomChanged(moduleKey, zoomFactor);
	}

	/**
	 * Cube visibility travels as a mode event that carries cubeId as its int value and has the
	 * module key attached.
	 */
	public void showCube(String moduleKey, boolean value, int cubeId) {
		fireModeChangeEvent(moduleKey, 80, value,
				cubeId);
	}

	/**
	 * When centric view is on, it is first switched off on the cross-section panel by firing the
	 * same event type setCentricViewMode fires, so the nerve is not shown in an implant-centred
	 * view.
	 */
	public void activateNerve(int id) {
		if (m_ImplantPlanModel.centricViewModeOn()) {
			// first end the centric view mode
			fireModeChangeEvent("C", 93,
					false);
		}
		m_ImplantPlanModel.activateNerve(id);
	}

	/**
	 * Returns early for an implant that is already active, so clicking it again does not reset the
	 * cross-section. Otherwise, with centric view on, the cross-section is reoriented with its
	 * angle reset to a right angle.
	 */
	public void activateImplant(int id) {
		if (m_ImplantPlanModel.implantActivated(id)) {
			return;
		}
		m_ImplantPlanModel.activateImplant(id);

		if (m_ImplantPlanModel.centricViewModeOn()) {
			setOrientationAccordingToCurrentOverlayModel("C", true);
		}

	}

	/**
	 * Unlike activateImplant there is no check for an already active implant; every call reorients
	 * the cross-section while centric view is on.
	 */
	public void activateImplantWithAbutment(int id) {
		m_ImplantPlanModel.activateImplantWithAbutment(id);
		if (m_ImplantPlanModel.centricViewModeOn()) {
			setOrientationAccordingToCurrentOverlayModel("C", true);
		}
	}

	/**
	 * Same flow as activateImplantWithAbutment; the sleeve is activated together with its implant.
	 */
	public void activateImplantWithSleeve(int id) {
		m_ImplantPlanModel.activateImplantWithSleeve(id);
		if (m_ImplantPlanModel.centricViewModeOn()) {
			setOrientationAccordingToCurrentOverlayModel("C", true);
		}
	}

	/**
	 * Skips overlays that are already active, so reselecting one does not reset the cross-section
	 * orientation.
	 */
	public void activateSurfaceOverlay(int id) {
		if (m_ImplantPlanModel.surfaceOverlayActivated(id))
			return;
		m_ImplantPlanModel.activateSurfaceOverlay(id);

		if (m_ImplantPlanModel.centricViewModeOn()) {
			setOrientationAccordingToCurrentOverlayModel("C", true);
		}

	}

	/**
	 * Same as activateSurfaceOverlay(int) except that calls from the TMJ key "T" never reorient
	 * the cross-section, even with centric view on.
	 */
	public void activateSurfaceOverlay(int id, String moduleUIKey) {
		if (m_ImplantPlanModel.surfaceOverlayActivated(id))
			return;
		m_ImplantPlanModel.activateSurfaceOverlay(id);

		if (m_ImplantPlanModel.centricViewModeOn()
				&& !moduleUIKey.equals("T")) {
			setOrientationAccordingToCurrentOverlayModel("C", true);
		}
	}

	public boolean imageHasFittedModels() {
		return m_ImplantPlanModel.hasFittedModels();
	}

	public boolean imageHasSurgiGuides() {
		return m_ImplantPlanModel.hasSurgiGuides();
	}

	public boolean imageHasToothNavigationInfo() {
		return m_ImplantPlanModel.hasToothNavigationInfo();
	}

	public boolean imageHasSegmentedTeeth() {
		return m_ImplantPlanModel.hasSegmentedTeeth();
	}

	public boolean imageHasProfaces() {
		return m_ImageController.hasProfaces();
	}

	public boolean imageHasSegmentedJaws() {
		return m_ImageController.hasSegmentedJaws();
	}

	public boolean isOverlayActivated() {
		return m_ImplantPlanModel.isOverlayActivated();
	}

	/**
	 * No orientation update here, unlike the typed activate methods above.
	 */
	public void activateOverlay(int id, OverlayModel.OverlayType type) {
		m_ImplantPlanModel.activateOverlay(id, type);
	}

	public void activateAnnotation(String moduleKey, int annotationNumber) {
		m_AnnoFactory.activateAnnotation(moduleKey, annotationNumber);
	}

	public void deActivateAnnotation(String moduleKey) {
		m_AnnoFactory.deActivateAnnotation(moduleKey);
	}

	public void deActivateObject() {
		m_ImplantPlanModel.deActivateObject();
	}

	/*
	 * Implant library / tool functions
	 */

	public void adjustSleeveOffset(int sleeveId, boolean down) {
		m_ImplantPlanModel.adjustSleeveOffset(sleeveId, down);
	}

	/**
	 * The image controller doubles as the DatabaseController, so implant library code uses the
	 * same controller as the image views.
	 */
	@Override
	public DatabaseController getDatabaseController() {
		return m_ImageController;
	}

	/**
	 * Library listeners are told about library changes through fireLibraryChanges; the model
	 * listeners registered below hear implant plan changes instead.
	 */
	public void addLibraryChangeListener(ModelChangeListener l) {
		m_ImplantLibrary.addModelChangeListener(l);
	}

	@Override
	public void addModelChangeListener(ModelChangeListener l) {
		m_ImplantPlanModel.addModelChangeListener(l);
	}

	public void removeModelChangeListener(ModelChangeListener l) {
		m_ImplantPlanModel.removeModelChangeListener(l);

	}

	/**
	 * The optional controllers may be null; in that case the listener is dropped silently and will
	 * never hear anything.
	 */
	public void addSurfaceModelChangeListener(ModelChangeListener l) {
		if (m_SurfaceController != null) {
			m_SurfaceController.addModelChangeListener(l);
		}
	}

	public void addJawTrackingModelChangeListener(ModelChangeListener l) {
		if (m_JawTrackingController != null) {
			m_JawTrackingController.addModelChangeListener(l);
		}
	}

	public void addSegmentationModelChangeListener(ModelChangeListener l) {
		if (m_SegmentationController != null) {
			m_SegmentationController.addModelChangeListener(l);
		}
	}

	public void removeSegmentationModelChangeListener(ModelChangeListener l) {
		if (m_SegmentationController != null) {
			m_SegmentationController.removeModelChangeListener(l);
		}
	}

	// results of landmark analysis
	public void addAnatomicLandmarkCollectionChangeListener(ModelChangeListener l) {
		m_AnatomicLandmarkCollectionController.addModelChangeListener(l);
	}

	public void removeAnatomicLandmarkCollectionChangeListener(ModelChangeListener l) {
		m_AnatomicLandmarkCollectionController.removeModelChangeListener(l);
	}

	/**
	 * The event goes to the UI key derived from uiKey, with the allow flag as its state.
	 */
	public void allowToolPopup(String uiKey, boolean allow) {
		fireModeChangeEvent(Constant3D.getUIKey(uiKey),
				63, allow);
	}

	public Point3d getCropOrigin() {
		return m_SliceFactory.getCropOrigin();
	}

	/**
	 * The screen crop values come from the slice factory, which chooses them by the object passed
	 * in.
	 */
	public Point2d getScreenCropOrigin(Object obj) {
		return m_SliceFactory.getScreenCropOrigin(obj);
	}

	public Point2d getScreenCropDimensions(Object obj) {
		return m_SliceFactory.getScreenCropDimensions(obj);

	}

	public Point3d getCrop() {
		return m_SliceFactory.getCrop();
	}

	public int getDataRangeMin(String moduleKey) {
		return m_SliceFactory.getDataRangeMin(moduleKey);
	}

	public int getDataRangeMax(String moduleKey) {
		return m_SliceFactory.getDataRangeMax(moduleKey);
	}

	/**
	 * Returns whatever model the factory resolves for the key; most per-key methods below go
	 * through this same lookup.
	 */
	public SliceModel getSliceController(String key) {
		return m_SliceFactory.getCorrectController(key);
	}

	public void addAnnotationChangeListener(String moduleKey,
			AnnotationChangeListener l) {
		m_AnnoFactory.addAnnotationChangeListener(moduleKey, l);
	}

	public void removeAnnotationChangeListener(String moduleKey,
			AnnotationChangeListener l) {
		m_AnnoFactory.removeAnnotationChangeListener(moduleKey, l);
	}

	public void addSliceChangeListener(String moduleKey, SliceChangeListener l) {
		m_SliceFactory.addSliceChangeListener(moduleKey, l);
	}

	public void removeSliceChangeListener(String moduleKey,
			SliceChangeListener l) {
		m_SliceFactory.removeSliceChangeListener(moduleKey, l);
	}

	/*
	 * Function calls activating listeners in the grids
	 */

	/** Registers a panel as annotation, slice, mode and model change listener. */
	public void addListeningPanel(String uiKey, EventListener l) {
		m_AnnoFactory.addAnnotationChangeListener(uiKey,
				(AnnotationChangeListener) l);
		m_SliceFactory.addSliceChangeListener(uiKey, (SliceChangeListener) l);
		addModeChangeListener(uiKey, (ActionModeChangeListener) l);
		m_ImplantPlanModel.addModelChangeListener((ModelChangeListener) l);
	}

	/**
	 * Slice and annotation data are reset for the given key. The shared implant plan is reset only
	 * for explorer, surgery and ceph keys, so resetting a panoramic, cross-section or TMJ panel
	 * keeps implants and overlays.
	 */
	public void resetData(String moduleKey) {

		m_SliceFactory.getCorrectController(moduleKey).resetData(moduleKey);
		m_AnnoFactory.resetData(moduleKey);
		if (Constant3D.keyOfExplorer(moduleKey)
				|| Constant3D.keyOfSurgery(moduleKey)
				|| Constant3D.keyOfCeph(moduleKey)) {
			m_ImplantPlanModel.resetData();
		}
	}

	public void resetImplantLibrary() {
		m_ImplantLibrary.resetData();
	}

	/**
	 * After the move, the panel of moduleKey's UI key is reoriented with false. This keeps the
	 * current cross-section angle while an object is dragged.
	 */
	public void move(Point3d p, int index, int movement, String moduleKey) {
		m_ImplantPlanModel.move(p, index, movement);
		if (m_ImplantPlanModel.centricViewModeOn()) {
			setOrientationAccordingToCurrentOverlayModel(
					Constant3D.getUIKey(moduleKey), false);
		}

	}

	public void move(Point3d p, String moduleKey) {
		// The point is copied so the implant plan model keeps its own instance rather than the
		// caller's.
		Point3d pNew = new Point3d(p.x, p.y, p.z);
		m_ImplantPlanModel.move(pNew, moduleKey);
		if (m_ImplantPlanModel.centricViewModeOn()) {
			setOrientationAccordingToCurrentOverlayModel(
					Constant3D.getUIKey(moduleKey), false);
		}
	}

	/**
	 * The overlay transform methods always reorient the cross-section panel "C", whichever panel
	 * started the change, and keep its angle.
	 */
	@Override
	public void moveSurfaceOverlayAroundCenter(Matrix4d m) {
		m_ImplantPlanModel.moveSurfaceOverlayAroundCenter(m);
		if (m_ImplantPlanModel.centricViewModeOn()) {
			setOrientationAccordingToCurrentOverlayModel("C", false);
		}
	}

	@Override
	public void removeMovementMatrix() {
		m_ImplantPlanModel.removeMovementMatrix();
		if (m_ImplantPlanModel.centricViewModeOn()) {
			setOrientationAccordingToCurrentOverlayModel("C", false);
		}
	}

	@Override
	public void updateMovementMatrix(Matrix4d m, boolean changeInObjectCoordinates) {
		m_ImplantPlanModel.updateMovementMatrix(m, changeInObjectCoordinates);
		if (m_ImplantPlanModel.centricViewModeOn()) {
			setOrientationAccordingToCurrentOverlayModel("C", false);
		}
	}

	/**
	 * After listeners are told of the change, the cross-section follows the current object when
	 * centric view is on.
	 */
	public void notifyModelChange() {
		m_ImplantPlanModel.nofityModelChange();
		if (m_ImplantPlanModel.centricViewModeOn()) {
			setOrientationAccordingToCurrentOverlayModel("C", false);
		}
	}

	public void setSafetyDistanceImpToImp(double val, boolean adjusting) {
		m_ImplantPlanModel.setSafetyDistanceImpToImp(val, adjusting);
	}

	public void setSafetyDistanceImpToNerve(double val, boolean adjusting) {
		m_ImplantPlanModel.setSafetyDistanceImpToNerve(val, adjusting);
	}

	/**
	 * Only the value is passed on to the model.
	 */
	public void setExtensionLength(double limit, boolean adjusting) {
		m_ImplantPlanModel.setExtensionLength(limit);
	}

	public void setExtensionDiameter(double diam, boolean adjusting) {
		m_ImplantPlanModel.setExtensionDiameter(diam);
	}

	public void setDataRange(String moduleKey, int min, int max) {
		m_SliceFactory.setDataRange(moduleKey, min, max);
	}

	public void lookupTableChanged(String moduleKey) {
		m_SliceFactory.getCorrectController(moduleKey).lookUpTableChanged();
	}

	public void panelResized(String moduleKey) {
		m_SliceFactory.getCorrectController(moduleKey).panelResized();
	}

	/**
	 * The crop and segmentation area calls always go to the explorer slice model "E", whichever
	 * panel raised them.
	 */
	public void setCropDx(Object dir, double x, double y, double sx, double sy) {
		m_SliceFactory.getCorrectController("E").setCropDx(dir, x, y, sx, sy);
	}

	public void setCropInit(Object dir, double x, double y, double sx,
			double sy, double scale) {
		m_SliceFactory.getCorrectController("E").setCropInit(dir, x, y, sx,
				sy, scale);
	}

	public void cropAreaChanged(boolean ready) {
		m_SliceFactory.getCorrectController("E").cropAreaChanged(ready);
	}

	public void segmentationAreaChanged(boolean ready) {
		m_SliceFactory.getCorrectController("E").segmentationAreaChanged(ready);
	}

	/**
	 * Deletion works through the stored view. The view found for the annotation number is removed
	 * from voxel cube 0 by its name, and when no view is found nothing happens.
	 */
	public void deleteAnnotation(String moduleKey, int annotationNumber) {
		CView3d view = getView(moduleKey, annotationNumber);
		if (view != null) {
			m_ImageController.removeVoxelCubeView(0, view.getViewName());
		}
	}

	public void setAnnotations(String moduleKey,
			Hashtable<CView3d, CAnnotation> v) {
		m_AnnoFactory.setAnnotations(moduleKey, v);
	}

	public CView3d getView(String moduleKey, int annotationNumber) {
		return m_AnnoFactory.getView(moduleKey, annotationNumber);
	}

	/**
	 * Loads the cursor image from the class path relative to this class and builds a custom cursor
	 * with the given hot spot. Any exception is logged and null is returned, so callers must
	 * handle a null cursor.
	 */
	public Cursor getRotateCursor(String cursorName, Point hotSpot) {
		Cursor cur = null;
		try {
			Toolkit tk = Toolkit.getDefaultToolkit();

			Image img = new ImageIcon(ActionController.class.getResource(
					cursorName)).getImage();

			cur = tk.createCustomCursor(img, hotSpot, "");

		} catch (Exception exc) {
			RxLogWriter.LOG.catching(exc);
		}
		return cur;
	}

	public void setManualLabelPlacementMode(boolean value) {
		m_AnnoFactory.setManualLabelPlacementMode(value);
	}

	/**
	 * The factory gets both the UI key derived from moduleKey and moduleKey itself, so it can pick
	 * the panel's annotation model and still know the exact module key. The same holds for angle,
	 * text and 2D ROI creation below.
	 */
	public Length2D newLength(String moduleKey, int slice, boolean poly) {
		return m_AnnoFactory.createNewLength(Constant3D.getUIKey(moduleKey),
				moduleKey, slice, poly);
	}

	public Angle2D newAngle(String moduleKey, int slice) {
		return m_AnnoFactory.createNewAngle(Constant3D.getUIKey(moduleKey),
				moduleKey, slice);
	}

	public Text2D newText(String moduleKey, int slice, int type) {
		return m_AnnoFactory.createNewText(Constant3D.getUIKey(moduleKey),
				moduleKey, slice, type);
	}

	public ROI2D new2DROI(String moduleKey, int slice, int type) {
		return m_AnnoFactory.createNew2DROI(Constant3D.getUIKey(moduleKey),
				moduleKey, slice, type);
	}

	public void setDefaultHorizontalLengthColor(Color c) {
		m_AnnoFactory.setDefaultHorizontalLengthColor(c);
	}

	public void setDefaultVerticalLengthColor(Color c) {
		m_AnnoFactory.setDefaultVerticalLengthColor(c);
	}

	public void setDefaultColor(Color c, int value) {
		m_AnnoFactory.setDefaultColor(c, value);
	}

	public void storeLength(String moduleKey) {
		m_AnnoFactory.storeLength(moduleKey);
	}

	public void storeAngle(String moduleKey) {
		m_AnnoFactory.storeAngle(moduleKey);
	}

	/**
	 * The ROI is stored first, and then b picks which adding mode is turned off. true ends the
	 * event type setAddRectangleMode turns on, and false the one setAddEllipseMode turns on. b
	 * does not affect the store.
	 */
	public void storeROI(String n, boolean b) {
		m_AnnoFactory.storeROI(n);
		if (b) {
			fireModeChangeEvent(Constant3D.getUIKey(n),
					64, false);
		} else {
			fireModeChangeEvent(Constant3D.getUIKey(n),
					65, false);
		}
	}

	/**
	 * Returns null when no model is registered under "E"; the constructor always registers one, so
	 * null appears only if the factory map was changed.
	 */
	public AnnotationModel getExplorerAnnotationModel() {
		HashMap<String, AnnotationModel> r = m_AnnoFactory
				.getAnnotationModels();
		if (r.containsKey("E")) {
			return r.get("E");
		}
		return null;
	}

	/**
	 * Same pattern as storeROI: true ends the mode setAddCubeMode starts, false the one
	 * setAddSphereMode starts.
	 */
	public void store3DROI(boolean b, String n) {
		m_AnnoFactory.store3DROI(n);
		if (b) {
			fireModeChangeEvent(Constant3D.getUIKey(n),
					66, false);
		} else {
			fireModeChangeEvent(Constant3D.getUIKey(n),
					67, false);
		}
	}

	/**
	 * true ends the mode setAddTextMode starts, false the one setAddArrowMode starts.
	 */
	public void storeText(String n, boolean b) {
		m_AnnoFactory.storeText(n);
		if (b) {
			fireModeChangeEvent(Constant3D.getUIKey(n),
					61, false);
		} else {
			fireModeChangeEvent(Constant3D.getUIKey(n),
					62, false);
		}
	}

	public void updateLength(String moduleKey, Length2D len) {
		m_AnnoFactory.updateLength(moduleKey, len);
	}

	public void updateAngle(String moduleKey, Angle2D ang) {
		m_AnnoFactory.updateAngle(moduleKey, ang);
	}

	public void updateText(String moduleKey, Text2D text) {
		m_AnnoFactory.updateText(moduleKey, text);
	}

	public void updateROI(String moduleKey, ROI2D roi) {
		m_AnnoFactory.updateROI(moduleKey, roi);
	}

	public void redo3DROI(String moduleKey, ROI3D roi) {
		m_AnnoFactory.redo3DROI(moduleKey, roi);
	}

	public void update3DROI(String moduleKey, ROI3D roi) {
		m_AnnoFactory.update3DROI(moduleKey, roi);
	}

	public void repaintROI3D(String moduleKey) {
		m_AnnoFactory.repaintROI3D(moduleKey);
	}

	public void setCurrentRegionROI(String moduleKey, int annoNumber) {
		m_AnnoFactory.setCurrentRegionROI(moduleKey, annoNumber);
	}

	/**
	 * The generation state is fired with the fixed frame value 1000. Only when turning on does it
	 * regenerate the key and then mark the renderer initialized and update it, if a renderer is
	 * set. Turning off only fires the event.
	 */
	public void setGenerationState(String moduleKey, boolean value) {
		fireModeChangeEvent(moduleKey,
				31, value,
				1000);

		if (value) {
			regenerate(moduleKey);
			// mark the renderer initialized and update it
			if (m_RendererPanel != null) {
				m_RendererPanel.setInitDone();
				m_RendererPanel.update();
			}

		}
	}

	/**
	 * Frame-specific variant: when turning on, it regenerates only the slice views of that frame,
	 * not annotations or implants, and it never touches the renderer.
	 */
	public void setGenerationState(String UIKey, boolean value, int frameId) {
		fireModeChangeEvent(UIKey, 31,
				value, frameId);
		if (value) {
			regenerate(UIKey, frameId);
		}
	}

	public void setFullRangePrint(String mk, boolean value) {
		fireModeChangeEvent(mk,
				58, value);
	}

	public double getDataRange(String moduleKey) {
		return m_SliceFactory.getDataRange(moduleKey);
	}

	public double getCurrentSlice(String moduleKey) {
		return m_SliceFactory.getCurrentSlice(moduleKey);
	}

	/**
	 * The slice factory takes the value before the key. After the slice moves, any annotation in
	 * progress on the panel's UI key is concluded through the annotation factory.
	 */
	public void sliceChange(String moduleKey, double value, boolean changeOn) {
		m_SliceFactory.sliceChange(value, moduleKey, changeOn);
		m_AnnoFactory.conclude(Constant3D.getUIKey(moduleKey));

	}

	public int getSliceWidth(int sliceNumber, String moduleKey) {
		return m_SliceFactory.getSliceWidth(sliceNumber, moduleKey);
	}

	/**
	 * Slice and annotation views are rebuilt, at frame 0, only for keys Constant3D.sliceModule
	 * accepts; the implant plan is regenerated for every key.
	 */
	public void regenerate(String moduleKey) {
		if (Constant3D.sliceModule(moduleKey)) {
			m_SliceFactory.regenerate(moduleKey, 0);
			m_AnnoFactory.regenerate(moduleKey);
		}
		m_ImplantPlanModel.regenerate(moduleKey);
	}

	public void regenerate(String moduleKey, int frame) {
		m_SliceFactory.regenerate(moduleKey, frame);
	}

	public SliceView getPanelGrid(String moduleKey) {
		return m_SliceFactory.getPanelGrid(moduleKey);
	}

	public double getPixelSize(String moduleKey) {
		return m_SliceFactory.getPixelSize(moduleKey);
	}

	/*
	 * Mode Change fire calls, with different mode parameter values
	 */

	public void setCropMode(boolean value) {
		// The pending explorer annotation is concluded before crop mode changes, so no half-drawn
		// shape stays open while crop input is active.
		m_AnnoFactory.conclude("E");
		fireModeChangeEvent("E", 25, value);
	}

	public void setCropForSegmentationMode(boolean value) {
		m_AnnoFactory.conclude("E");
		fireModeChangeEvent("E",
				112, value);
	}

	/**
	 * Unlike the crop modes, this does not conclude the pending annotation.
	 */
	public void setRegionGrowSegmentationMode(boolean value) {
		fireModeChangeEvent("E",
				113, value);
	}

	/**
	 * Entering cube edit clears the active annotation and the active implant-plan object, and on
	 * cross-section keys it also ends centric view. Leaving only concludes the pending annotation
	 * and fires. cubeMode travels as the event's int value.
	 */
	public void setCubeEditMode(String moduleKey, boolean value, int cubeMode) {
		m_AnnoFactory.conclude(moduleKey);

		if (value) {
			m_AnnoFactory.deActivateAnnotation(moduleKey);

			m_ImplantPlanModel.deActivateObject();

			if (Constant3D.keyOfCrossSec(moduleKey)) {
				setCentricViewMode(moduleKey, false, false);
			}
		}
		fireModeChangeEvent(moduleKey, 27,
				value, cubeMode);
	}

	/**
	 * Same flow as setCubeEditMode, without the centric view step for cross-section keys; editMode
	 * is the event's int value.
	 */
	public void setDataEditMode(String moduleKey, boolean value, int editMode) {
		m_AnnoFactory.conclude(moduleKey);

		if (value) {
			m_AnnoFactory.deActivateAnnotation(moduleKey);
			m_ImplantPlanModel.deActivateObject();
		}

		fireModeChangeEvent(moduleKey, 90,
				value, editMode);
	}

	/**
	 * The adding modes share one order. The overlay is made visible, then the annotation
	 * visibility event showAnnotations fires is sent with true, the pending annotation is
	 * concluded, and last the adding mode is fired. The first two steps run whether value is true
	 * or false.
	 */
	public void setAddTextMode(String moduleKey, boolean value) {
		showOverlay(moduleKey, true);
		fireModeChangeEvent(moduleKey, 82,
				true);
		m_AnnoFactory.conclude(moduleKey);
		fireModeChangeEvent(moduleKey, 61, value);
	}

	public void setAddArrowMode(String moduleKey, boolean value) {
		showOverlay(moduleKey, true);
		fireModeChangeEvent(moduleKey, 82,
				true);
		m_AnnoFactory.conclude(moduleKey);
		fireModeChangeEvent(moduleKey, 62, value);
	}

	public void setAddRectangleMode(String moduleKey, boolean value) {
		showOverlay(moduleKey, true);
		fireModeChangeEvent(moduleKey, 82,
				true);
		m_AnnoFactory.conclude(moduleKey);
		fireModeChangeEvent(moduleKey, 64,
				value);
	}

	public void setAddEllipseMode(String moduleKey, boolean value) {
		showOverlay(moduleKey, true);
		fireModeChangeEvent(moduleKey, 82,
				true);
		m_AnnoFactory.conclude(moduleKey);
		fireModeChangeEvent(moduleKey, 65, value);
	}

	/**
	 * Besides the mode event, the cube and sphere modes start a new 3D ROI in the factory with the
	 * shape code passed here (9 for this method, 10 for spheres).
	 */
	public void setAddCubeMode(String moduleKey, boolean value) {
		showOverlay(moduleKey, true);
		fireModeChangeEvent(moduleKey, 82,
				true);
		m_AnnoFactory.conclude(moduleKey);
		fireModeChangeEvent(moduleKey, 66, value);
		m_AnnoFactory.createNew3DROI(9);
	}

	public void setAddSphereMode(String moduleKey, boolean value) {
		showOverlay(moduleKey, true);
		fireModeChangeEvent(moduleKey, 82,
				true);
		m_AnnoFactory.conclude(moduleKey);
		fireModeChangeEvent(moduleKey, 67, value);
		m_AnnoFactory.createNew3DROI(10);
	}

	/**
	 * The segmentation controller switches mode before the panels receive the event.
	 */
	public void setJawSegmentationMode(String moduleKey, boolean value) {
		showOverlay(moduleKey, true);
		m_SegmentationController.setJawSegmentationMode(value);
		fireModeChangeEvent(moduleKey,
				85, value);
	}

	/**
	 * Same order as the jaw segmentation mode, applied to the jaw tracking controller.
	 */
	public void setTrackingBallSegmentationMode(String moduleKey, boolean value) {
		showOverlay(moduleKey, true);
		m_JawTrackingController.setTrackingBallSegmentationMode(value);
		fireModeChangeEvent(moduleKey,
				86, value);
	}

	public void resetJawObjects() {
		m_JawTrackingController.resetData();
	}

	/**
	 * Only the panels are told; no controller state changes here.
	 */
	public void setJawSegmentationLimiting(String moduleKey, boolean value) {
		fireModeChangeEvent(moduleKey,
				87, value);
		RxLogWriter.LOG.debug("Jaw segmentation limiting toggled");
	}

	/**
	 * The event goes to the explorer panel whatever module started the change.
	 */
	public void setJawSegmentationSeedPointAdding(boolean value) {
		// send modeChange for segmentation panel to enable/disable clicking of
		// panelgrid
		fireModeChangeEvent("E",
				88, value);
		RxLogWriter.LOG.debug("Jaw segmentation seed point adding toggled");

	}

	public void updateSegmentationCrop(double x1, double y1, double z1,
			double x2, double y2, double z2) {
		m_SegmentationController.updateSegmentationCrop(x1, y1, z1, x2, y2, z2);
	}

	public void setAirwaysMode(boolean value) {
		fireModeChangeEvent("E", 96, value);
	}

	public void setRegionGrowMode(boolean value) {
		fireModeChangeEvent("E", 69,
				value);
	}

	public void growRegion(ROI3D roi, CubeOrientation orientation) {
		m_AnnoFactory.growRegion(roi, orientation);
	}

	public void setZoomMode(String moduleKey, boolean value) {
		fireModeChangeEvent(moduleKey, 26, value);
	}

	public void setFreeRegionGrowMode(boolean value) {
		fireModeChangeEvent("E", 78,
				value);
	}

	public FreeROI2D createNewFreeRegionPlane(String moduleKey, int slice) {
		return m_AnnoFactory.createNewFreeRegionPlane(moduleKey, slice);
	}

	public void deleteFreeRegionPlane(Integer regionPlane) {
		m_AnnoFactory.deleteFreeRegionPlane(regionPlane);
	}

	public FreeROI2D getFreeRegionPlane(String key, int planeNumber) {
		return m_AnnoFactory.getFreeRegionPlane(key, planeNumber);
	}

	/**
	 * Both abortFreeRegionGrow and growCurrentFreeRegion end free region grow mode on the explorer
	 * panel after the factory has finished its work.
	 */
	public void abortFreeRegionGrow() {
		m_AnnoFactory.abortFreeRegionGrow();
		fireModeChangeEvent("E", 78,
				false);
	}

	public void storeFreeRegionPlane() {
		m_AnnoFactory.storeFreeRegionPlane();
	}

	public void growCurrentFreeRegion() {
		m_AnnoFactory.growCurrentFreeRegion();
		fireModeChangeEvent("E", 78,
				false);
	}

	/**
	 * Same order as the adding modes: overlay visible, annotations visible, pending annotation
	 * concluded, then angle mode.
	 */
	public void setAngleMeasureMode(String moduleKey, boolean value) {
		showOverlay(moduleKey, true);
		fireModeChangeEvent(moduleKey, 82,
				true);
		m_AnnoFactory.conclude(moduleKey);
		fireModeChangeEvent(moduleKey, 23, value);
	}

	/**
	 * Length and poly-length measuring share one event type; the trailing boolean (addPoly) tells
	 * them apart, false here.
	 */
	public void setLengthMeasureMode(String moduleKey, boolean value) {
		showOverlay(moduleKey, true);
		fireModeChangeEvent(moduleKey, 82,
				true);
		m_AnnoFactory.conclude(moduleKey);
		fireModeChangeEvent(moduleKey, 24, value,
				false);
	}

	public void setPolyLengthMeasureMode(String moduleKey, boolean value) {
		showOverlay(moduleKey, true);
		fireModeChangeEvent(moduleKey, 82,
				true);
		m_AnnoFactory.conclude(moduleKey);
		// Same event type as plain length measuring, with addPoly true.
		fireModeChangeEvent(moduleKey, 24, value,
				true);
	}

	/**
	 * Unlike the other measure modes, this does not force the overlay visible. It shows
	 * annotations, concludes, then fires the ceph point mode with addPoly false.
	 */
	public void setCephPointMeasureMode(String moduleKey, boolean value) {
		fireModeChangeEvent(moduleKey, 82,
				true);
		m_AnnoFactory.conclude(moduleKey);
		fireModeChangeEvent(moduleKey, 97,
				value, false);
	}

	public void setTempPointAddingMode(String moduleKey, boolean value) {
		fireModeChangeEvent(moduleKey, 114,
				value, false);
	}

	public void setModifyCuttingPlanesMode(String moduleKey, boolean value) {
		fireModeChangeEvent(moduleKey,
				110, value, false);
	}

	public void setMoveMode(String moduleKey, boolean value) {
		fireModeChangeEvent(moduleKey, 98, value,
				false);
	}

	public void resetGUIMode(String moduleKey) {
		fireModeChangeEvent(moduleKey, 100,
				false);
	}

	/**
	 * Both edit-state setters conclude the pending annotation before switching, so a drawing in
	 * progress is closed, not left open in the new state.
	 */
	public void setImplantCentricEditState(String uiKey) {
		m_AnnoFactory.conclude(uiKey);
		fireModeChangeEvent(uiKey, 38,
				true);
	}

	public void setDefaultEditState(String uiKey) {
		m_AnnoFactory.conclude(uiKey);
		fireModeChangeEvent(uiKey, 32,
				true);
	}

	/**
	 * The state is inverted: showing the overlay fires type 20 with false, and hiding fires true.
	 * Every adding mode above calls this with true.
	 */
	public void showOverlay(String moduleKey, boolean value) {
		fireModeChangeEvent(moduleKey, 20,
				!value);
	}

	public void showNumbers(String moduleKey, boolean value) {
		fireModeChangeEvent(moduleKey, 17, value);
	}

	public void showScale(String moduleKey, boolean value) {
		fireModeChangeEvent(moduleKey, 9, value);
	}

	public void showRulersInMillimeters(String moduleKey, boolean value) {
		fireModeChangeEvent(moduleKey, 76,
				value);
	}

	/**
	 * No key, so the event is broadcast to every list the broadcast variant covers.
	 */
	public void showImplants(boolean value) {
		fireModeChangeEvent(19, value);
	}

	public void showImplantExtension(String uiKey, boolean value) {
		fireModeChangeEvent(uiKey, 79,
				value);
	}

	public void showImplantSafetyArea(String uiKey, boolean value) {
		fireModeChangeEvent(uiKey, 81,
				value);
	}

	public boolean isShowingNerves() {
		return m_ShowNerves;
	}

	/**
	 * The flag is stored before broadcasting, so isShowingNerves already returns the new value
	 * while listeners run.
	 */
	public void showNerves(boolean value) {
		m_ShowNerves = value;
		fireModeChangeEvent(18, value);
	}

	public boolean isShowingProfaces() {
		return m_ShowProfaces;
	}

	/**
	 * The flag is stored even without a surface controller; overlays are refreshed only when one
	 * exists, through the same updateSurfaceModels call that updateSurfaceModels makes.
	 */
	public void showProfaces(boolean value) {
		m_ShowProfaces = value;
		if (m_SurfaceController != null) {
			m_SurfaceController.showProfaces(value);
			updateProFaceOverlays();
		}
	}

	/**
	 * The panel is put back into the default edit state before annotation visibility changes,
	 * which also concludes any pending annotation.
	 */
	public void showAnnotations(String moduleKey, boolean value) {
		setDefaultEditState(moduleKey);
		fireModeChangeEvent(moduleKey, 82,
				value);
	}

	/**
	 * The three-flag form passes useStateData as false.
	 */
	public void setSurfaceOverlayVisibility(int[] is, boolean b,
			boolean segmentedObjects) {
		m_ImplantPlanModel.setSurfaceOverlayVisibility(is, b, segmentedObjects, false);
	}

	public void setSurfaceOverlayVisibility(int[] is, boolean b,
			boolean segmentedObjects, boolean useStateData) {
		m_ImplantPlanModel.setSurfaceOverlayVisibility(is, b, segmentedObjects,
				useStateData);
	}

	public void setSurgicalSplintVisibility(int[] is, boolean b) {
		m_ImplantPlanModel.setSurgicalSplintVisibility(is, b);
	}

	public void setVisibilityOfTargetOcclusionModel(boolean b,
			boolean updateView) {
		m_ImplantPlanModel.setVisibilityOfTargetOcclusionModel(b, updateView);
	}

	public void boneSegmentVisbilityChanged() {
		m_ImplantPlanModel.boneSegmentVisbilityChanged();
	}

	public void boneSegmentModelsChanged() {
		m_ImplantPlanModel.boneSegmentModelsChanged();
	}

	public void setImplantGuideVisibility(int[] is, boolean b) {
		m_ImplantPlanModel.setImplantGuideVisibility(is, b);
	}

	public void setImplantVisibility(int[] is, boolean b,
			boolean isImplants) {
		m_ImplantPlanModel.setImplantVisibility(is, b,
				isImplants);
	}

	public void setImplantVisibility(int[] is, boolean b) {
		m_ImplantPlanModel.setImplantVisibility(is, b);
	}

	public void setTeethVisibility(int[] is, boolean b) {
		m_ImplantPlanModel.setTeethVisibility(is, b);
	}

	public void setAutoSegmentedTeethVisibility(int[] is, boolean b,
			int position, boolean useStateData) {
		m_ImplantPlanModel.setAutoSegmentedTeethVisibility(is, b,
				position, useStateData);
	}

	public void setGuideVisibility(int modelId, boolean b) {
		m_ImplantPlanModel.setGuideVisibility(modelId, b);
	}

	/**
	 * The explorer and compare panels get the same rotate-around-cross event.
	 */
	public void rotateAroundCross(boolean value) {
		fireModeChangeEvent("E", 77,
				value);
		fireModeChangeEvent("M", 77,
				value);
	}

	/**
	 * Slice data is cleared for one frame of one key, but the whole implant plan is cleared and
	 * the landmark controller reset whatever key is given.
	 */
	public void clearData(String moduleKey, int frameId) {
		m_SliceFactory.clearData(moduleKey, frameId);
		m_ImplantPlanModel.clearData();
		m_AnatomicLandmarkCollectionController.reset();
	}

	/**
	 * Only a positive teeth level moves the axial slice "CA"; 0 or below leaves the current slice.
	 * The change is sent with changeOn false.
	 */
	public void setAxialViewToTeethLevel() {
		int axialSliceDefault = m_ImageController.getTeethLevel();
		if (axialSliceDefault > 0) {
			sliceChange("CA", axialSliceDefault, false);
		}
	}

	/**
	 * For "P" or "C", both panoramic and cross-section default states are restored. The calling
	 * key's data range is then set to the teeth range, the axial view moves to teeth level, and
	 * panoramic autofocus and auto adjust are turned off. Other keys get only their own default
	 * state.
	 */
	public void setDefaultView(String moduleKey) {
		if (moduleKey == "P"
				|| moduleKey == "C") {
			m_SliceFactory.setDefaultState("P");
			m_SliceFactory.setDefaultState("C");

			// set the default window as the teeth range

			int[] teethRange = m_ImageController.getTeethRange();

			RxLogWriter.LOG.debug("PanActionController::setDefaultView to "
					+ "[" + teethRange[0] + "," + teethRange[1] + "]");
			setDataRange(moduleKey, teethRange[0], teethRange[1]);
			setAxialViewToTeethLevel();

			setPanoramicAutofocusMode(moduleKey, false);
			setPanoramicAutoAdjust(moduleKey, false);
		} else
			m_SliceFactory.setDefaultState(moduleKey);
	}

	/**
	 * The module key rides along as a string, so listeners on the shared UI key can tell which
	 * sub-view the cursor applies to.
	 */
	public void showCursor(String moduleKey, boolean value) {
		fireModeChangeEvent(Constant3D.getUIKey(moduleKey),
				53, value, moduleKey);
	}

	// Show the sagittal cursor
	public void showSagittalCursor(String moduleKey, boolean value) {
		fireModeChangeEvent(Constant3D.getUIKey(moduleKey),
				11, value);
	}

	/**
	 * The key family picks the panel, and the key's last letter picks the event type. Panoramic
	 * keys ending in A, S or P fire 33, 34 or 36 to "P". Cross-section keys handle only A and P,
	 * and other endings fire nothing. Explorer and superimpose keys fire one event with the module
	 * key attached.
	 */
	public void showAllSlices(String moduleKey, boolean value) {
		if (Constant3D.keyOfExplorer(moduleKey)
				|| Constant3D.keyOfSuperimpose(moduleKey)) {
			fireModeChangeEvent(Constant3D.getUIKey(moduleKey),
					54, value, moduleKey);
		} else if (Constant3D.keyOfPanoramic(moduleKey)) {
			if (moduleKey.endsWith("A")) {
				fireModeChangeEvent("P",
						33, value);
			} else if (moduleKey.endsWith("S")) {
				fireModeChangeEvent("P",
						34, value);
			} else if (moduleKey.endsWith("P")) {
				fireModeChangeEvent("P",
						36, value);
			}
		} else if (Constant3D.keyOfCrossSec(moduleKey)) {
			if (moduleKey.endsWith("A")) {
				fireModeChangeEvent("C",
						33, value);
			} else if (moduleKey.endsWith("P")) {
				fireModeChangeEvent("C",
						36, value);
			}
		}

	}

	public void quickshot(String moduleKey, boolean value) {
		fireModeChangeEvent(Constant3D.getUIKey(moduleKey),
				60, value, moduleKey);
	}

	/**
	 * The mirror event goes to the UI key with moduleKey attached. Only the key "CC" also tells
	 * the implant plan model that the cross-section was mirrored.
	 */
	public void mirrorView(String moduleKey, boolean value) {

		String uiKey = Constant3D.getUIKey(moduleKey);

		fireModeChangeEvent(uiKey, 28, value,
				moduleKey);

		if (moduleKey.equals("CC")) {
			m_ImplantPlanModel.crossSectionMirrored();
		}
	}

	/**
	 * Unlike mirrorView, this always tells the implant plan model, because the event targets the
	 * cross-section key directly.
	 */
	public void archMirrorCrossSections(String moduleKeyCrossSection,
			boolean value) {
		fireModeChangeEvent(moduleKeyCrossSection,
				71, value);
		m_ImplantPlanModel.crossSectionMirrored();

	}

	public void showTangentCrossSection(String moduleKey, boolean value) {
		fireModeChangeEvent(moduleKey,
				94, value);
	}

	/**
	 * When there is no current overlay model, the centric view dimensions stay as they were.
	 */
	public void setCentricViewParametersFromCurrentOverlayModel() {
		OverlayModel overlayModel = m_ImplantPlanModel.getCurrentModel();
		if (overlayModel != null) {
			m_SliceFactory.setCentricViewDimensions(
					overlayModel.getCentricViewWidth(),
					overlayModel.getCentricViewHeight());
		}
	}

	public void setCentricViewParameters(double width, double height) {
		m_SliceFactory.setCentricViewDimensions(width, height);
	}

	public double[] getCentricViewParameters() {
		return m_SliceFactory.getCentricViewDimensions();
	}

	public void setCentricViewAngle(double angle) {
		m_SliceFactory.setCentricViewAngle(angle);
	}

	public double getCentricViewAngle() {
		return m_SliceFactory.getCentricViewAngle();
	}

	/**
	 * Turning on first sets the implant-centric edit state, then makes sure something is active.
	 * If an implant or tooth navigation is active, the current implant is reactivated; otherwise
	 * the first implant is tried, then the first segmented tooth. The event fires and true is
	 * returned if something became active or centricViewModeForActiveObject is false. Turning off
	 * always fires and returns false.
	 */
	public boolean setCentricViewMode(String uiKey, boolean value,
			boolean centricViewModeForActiveObject) {

		if (value) {
			setImplantCentricEditState(uiKey);

			// if current implant is activated, activate it again,
			// otherwise activate first implant
			// if no implant -> activate first segmented tooth

			boolean centricViewModeActivated = m_ImplantPlanModel
					.implantActivated() || m_ImplantPlanModel.toothNavActivated();

			if (!centricViewModeActivated) {

				centricViewModeActivated = m_ImplantPlanModel
						.activateFirstImplant();

				// no implants in the model
				if (!centricViewModeActivated) {
					centricViewModeActivated = m_ImplantPlanModel
							.activateFirstSegmentedTooth();
				}

			} else {
				m_ImplantPlanModel.activateCurrentImplant();
			}

			// Example: with no implants and no segmented teeth, and the flag true, nothing fires
			// and false is returned, although the edit state was already changed above.
			if (centricViewModeActivated
					|| !centricViewModeForActiveObject) {
				fireModeChangeEvent(uiKey,
						93, value);
				// turn off tangent cross sections
				showTangentCrossSection(uiKey, false);
				return true;
			}
		} else {
			fireModeChangeEvent(uiKey, 93,
					value);
		}
		return false;
	}

	/**
	 * Acts only when the implant plan model accepts the orientation for the key. For explorer keys
	 * the view is reset and focused on the volume centre. For cross-section keys the centric view
	 * dimensions come from the overlay model, the angle becomes π/2 only when setCrossSectionAngle
	 * is true, and the axial slice moves to mid height.
	 */
	public void setOrientationAccordingToCurrentOverlayModel(String uiKey,
			boolean setCrossSectionAngle) {
		if (m_ImplantPlanModel.setOrientationAccordingToCurrentOverlayModel(uiKey)) {

			if (Constant3D.keyOfExplorer(uiKey)) {
				CSurfaceOverlay cso = m_ImplantPlanModel
						.getCurrentSurfaceOverlay();
				// zoomMax is false when there is no current surface overlay; otherwise it is true
				// only for overlay types 5 and 18.
				boolean zoomMax = cso != null && (cso
						.getSurfaceOverlay().getOverlayType() == 5
								|| cso.getSurfaceOverlay().getOverlayType() == 18);

				setDefaultView(uiKey);
				// Focus is the volume centre: a 400 × 400 × 300 voxel image gives (200, 200, 150).
				setSliceFocus(
						uiKey,
						new Point3d(0.5 * m_ImageController.getSizeX(),
								0.5 * m_ImageController.getSizeY(), 0.5
										* m_ImageController.getSizeZ()),
						zoomMax);
			} else if (Constant3D.keyOfCrossSec(uiKey)) {
				setCentricViewParametersFromCurrentOverlayModel();
				if (setCrossSectionAngle) {
					setCentricViewAngle(Math.PI / 2);
				}
				// The axial slice goes to half the Z size, so 300 slices give slice 150.
				sliceChange("CA",
						0.5 * m_ImageController.getSizeZ(), false);
			}

		}

	}

	public void showEvery5th(String moduleKey, boolean value) {
		fireModeChangeEvent(moduleKey,
				48, value);
	}

	public void setFullCrossSectionMode(String moduleKey, boolean value) {
		fireModeChangeEvent(moduleKey,
				57, value);
	}

	public void lockSurfaceOverlay(boolean lock) {
		fireModeChangeEvent("C",
				68, lock);
	}

	public void lockSegmentedTooth(boolean lock) {
		fireModeChangeEvent(92, lock);
	}

	/**
	 * Without a key, profile changes go to the panoramic slice model "P".
	 */
	public void profaceProfilesChanged(boolean adjusting) {

		m_SliceFactory.getCorrectController("P")
				.profaceProfilesChanged(adjusting);
	}

	public void profaceProfilesChanged(String moduleKey,
			boolean adjusting) {
		m_SliceFactory.getCorrectController(moduleKey).profaceProfilesChanged(
				adjusting);
	}

	public void setViews(String moduleKey, LinkedList<CView3d> v) {
		m_SliceFactory.setViews(moduleKey, v);
	}

	public void adjustDistance(double val, boolean adjusting, String moduleKey) {
		m_SliceFactory.adjustDistance(val, adjusting, moduleKey);
	}

	public void adjustSectionWidth(String moduleKey, double value,
			boolean adjusting) {
		m_SliceFactory.adjustSectionWidth(moduleKey, value, adjusting);
	}

	public double getSectionWidth(String moduleKey) {
		return m_SliceFactory.getSectionWidth(moduleKey);
	}

	public void adjustThickness(double val, boolean adjusting, String moduleKey) {
		m_SliceFactory.adjustThickness(val, adjusting, moduleKey);
	}

	public void setSubThickness(double val, String moduleKey, int pos) {
		m_SliceFactory.setSubThickness(val, moduleKey, pos);
	}

	/**
	 * These per-key setters and getters resolve the slice model through getCorrectController and
	 * pass the key along again.
	 */
	public void setThicknessInVoxels(String moduleKey, int value) {
		m_SliceFactory.getCorrectController(moduleKey).setThicknessInVoxels(
				value);
	}

	public void setPanoramicRenderingMode(String moduleKey, int mode, int pos) {
		m_SliceFactory.setPanoramicSubRenderingMode(moduleKey, mode, pos);
	}

	public void setPanoramicRenderingMode(String moduleKey, int mode,
			ArrayList<Integer> r) {
		m_SliceFactory.setPanoramicRenderingMode(moduleKey, mode, r);
	}

	public void adjustPanoramaRend(String moduleKey, int what, double value,
			ArrayList<Integer> r) {
		m_SliceFactory.adjustPanoramicRendering(moduleKey, what, value, r);
	}

	public double getThickness(String moduleKey) {
		return m_SliceFactory.getCorrectController(moduleKey).getThickness(
				moduleKey);
	}

	public double getDistance(String moduleKey) {
		return m_SliceFactory.getCorrectController(moduleKey).getDistance(
				moduleKey);
	}

	public void setHighlightedIndex(int index, String moduleKey) {

		m_SliceFactory.getCorrectController(moduleKey).setHighlightedIndex(
				moduleKey, index);
	}

	/**
	 * Maximize and restore are different event types, both carrying the module key. After a
	 * restore, setGenerationState for the UI key is queued with invokeLater. It runs on the event
	 * thread after the restore event and anything already queued, then regenerates the views and
	 * refreshes the renderer.
	 */
	public void maximize(boolean value, String moduleKey) {
		if (value) {

			fireModeChangeEvent(Constant3D.getUIKey(moduleKey),
					37, value, moduleKey);
		} else {
			fireModeChangeEvent(Constant3D.getUIKey(moduleKey),
					46, value, moduleKey);

			// regenerate the views once the minimize has been handled
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {

					setGenerationState(Constant3D.getUIKey(moduleKey), true);
				}
			});
		}
	}

	/**
	 * The two sizes travel as an int[2] event value in x, y order, so a 3 by 2 grid is sent as {3,
	 * 2}.
	 */
	public void setGridSize(int x, int y, String moduleKey) {
		int[] r = new int[2];
		r[0] = x;
		r[1] = y;

		fireModeChangeEvent(Constant3D.getUIKey(moduleKey),
				84, r, moduleKey);
	}

	/**
	 * The whole UI key is regenerated before the key's slice model applies the new grid.
	 */
	public void gridSizeChanged(int x, int y, int position,
			boolean alignedWithTangent, String moduleKey) {

		regenerate(Constant3D.getUIKey(moduleKey));
		m_SliceFactory.getCorrectController(moduleKey).gridSizeChanged(x, y,
				position, alignedWithTangent, moduleKey);

	}

	public void moduleVisible(String moduleKey) {

		m_AnnoFactory.setDefaultColorValues(moduleKey);
	}

	public void rotateRightPA(double da) {
		m_SliceFactory.rotateRightPA(da);
	}

	public void rotateLeftPA(double da) {
		m_SliceFactory.rotateLeftPA(da);
	}

	public void translateRight(double dx, double dy) {
		m_SliceFactory.translateRight(dx, dy);
	}

	public void translateLeft(double dx, double dy) {
		m_SliceFactory.translateLeft(dx, dy);
	}

	public void PAEditDone() {
		m_SliceFactory.PAEditDone();
	}

	public void setNewPA(PA2D p) {
		m_SliceFactory.setNewPA(p);
	}

	/**
	 * The factory builds a new PA from the two end points for the named side.
	 */
	public void setNewPA(double x0, double y0, double x1, double y1,
			String side) {
		m_SliceFactory.createNewPA(x0, y0, x1, y1, side);
	}

	public double[] getPAEndPoints(String moduleKey) {
		return m_SliceFactory.getPAEndPoints(moduleKey);
	}

	/**
	 * When locking, TMJ generation is turned off around the lock change and then set back to
	 * moduleWasOn, so the panel regenerates only if it was on before. Unlocking changes the lock
	 * without touching generation. The lock event fires last in both cases.
	 */
	public void setTMJLockMode(boolean val, boolean moduleWasOn) {
		if (val) {
			setGenerationState("T", false);
		}
		m_SliceFactory.setTMJLockMode(val);
		if (val) {
			setGenerationState("T", moduleWasOn);
		}
		fireModeChangeEvent("T",
				51, val);
	}

	/**
	 * The pending TMJ annotation is concluded first; right picks the right-side drawing event,
	 * otherwise the left-side one.
	 */
	public void setPADrawingMode(boolean val, boolean right) {
		m_AnnoFactory.conclude("T");

		if (right) {
			fireModeChangeEvent("T",
					50, val);
		} else {
			fireModeChangeEvent("T",
					49, val);
		}
	}

	public void showPA(boolean val) {
		fireModeChangeEvent("T",
				55, val);
	}

	public void showAllPA(boolean val) {
		fireModeChangeEvent("T",
				56, val);
	}

	public void showAllSections(String moduleKey, boolean value) {
		fireModeChangeEvent(Constant3D.getUIKey(moduleKey),
				10, value);
	}

	public void showSections(String moduleKey, boolean value) {
		fireModeChangeEvent(Constant3D.getUIKey(moduleKey),
				15, value);
	}

	public String getCurrentPanoramicId(String moduleKey) {
		return m_SliceFactory.getCurrentPanoramicId(moduleKey);
	}

	public void adjustPanoramaThickness(double val, boolean adjusting,
			String moduleKey) {
		m_SliceFactory.adjustPanoramaThickness(val, adjusting, moduleKey);
	}

	public void adjustPanoramaSubThickness(double what, boolean adjusting,
			int position, String moduleKey) {
		m_SliceFactory.adjustPanoramaSubThickness(what, adjusting, position,
				moduleKey);
	}

	/**
	 * On cross-section keys centric view is ended before the edit state is reset and the drawing
	 * mode event fires, so curve drawing never starts inside an implant-centred view.
	 */
	public void setPanoramicDrawingMode(String moduleKey, boolean val) {
		if (Constant3D.keyOfCrossSec(moduleKey)) {
			setCentricViewMode(moduleKey, false, false);
		}
		setDefaultEditState(moduleKey);

		fireModeChangeEvent(moduleKey, 6, val);

	}

	/**
	 * Same order as panoramic drawing mode, with the edit event type.
	 */
	public void setPanoramicEditMode(String moduleKey, boolean val) {
		if (Constant3D.keyOfCrossSec(moduleKey)) {
			setCentricViewMode(moduleKey, false, false);
		}
		setDefaultEditState(moduleKey);
		fireModeChangeEvent(moduleKey, 7, val);
	}

	public void showPanoramicContour(String moduleKey, boolean val) {
		fireModeChangeEvent(moduleKey, 8,
				val);
	}

	public void showPanoramicCursor(String moduleKey, boolean val) {
		fireModeChangeEvent(moduleKey, 12,
				val);
	}

	public void showPanoramicAutofocus(String moduleKey, boolean val) {
		fireModeChangeEvent(moduleKey,
				72, val);
	}

	public void showPanoramicAutofocusLayers(String moduleKey, boolean val) {
		fireModeChangeEvent(moduleKey,
				73, val);
	}

	public void setCurrentPanoramicCurve(String moduleKey, String id) {
		m_SliceFactory.setCurrentPanoramic(moduleKey, id);
	}

	/*
	 * Panoramic stuff
	 */

	public void setSliceFocus(String moduleKey, Point3d point, boolean val) {
		m_SliceFactory.getCorrectController(moduleKey).setSliceFocus(moduleKey,
				point, val);
	}

	/**
	 * getSliceControllerPan must find a panoramic slice model for the key, or these panoramic
	 * getters cannot work.
	 */
	public boolean getPanoramicAutoLevels(String moduleKey) {
		return m_SliceFactory.getSliceControllerPan(moduleKey)
				.getPanoramicAutoLevels();
	}

	public void adjustPanoramicAutoAdjust(String moduleKey, boolean val) {
		m_SliceFactory.adjustPanoramicAutoAdjust(moduleKey, val);
	}

	public void setPanoramicAutoAdjust(String moduleKey, boolean val) {
		m_SliceFactory.getSliceControllerPan(moduleKey).setPanoramicAutoAdjust(
				val);
	}

	public boolean getPanoramicAutoAdjust(String moduleKey) {
		return m_SliceFactory.getSliceControllerPan(moduleKey)
				.getPanoramicAutoLevels();
	}

	public boolean getPanoramicAutofocus(String moduleKey) {
		return m_SliceFactory.getSliceControllerPan(moduleKey)
				.getPanoramicAutofocus();
	}

	public void setPanoramicAutofitMode() {

		m_SliceFactory.setPanoramicAutofit();
	}

	public void setPanoramicMAPMode() {
		m_SliceFactory.setPanoramicMAP();
	}

	public void resetOrientationView(String moduleKey) {
		m_SliceFactory.resetOrientationView(moduleKey);
	}

	public LinkedList<PanoramicCurve> getPanoramicCurves(String moduleKey) {
		return m_SliceFactory.getSliceControllerPan(moduleKey)
				.getPanoramicCurves();
	}

	public LinkedList<Point> getPanoramicCtrlPoints(String moduleKey) {
		return m_SliceFactory.getSliceControllerPan(moduleKey).getCtrlPoints();
	}

	/**
	 * The key only picks which panel is reset to the default edit state; autofocus mode itself is
	 * set on the factory as a whole.
	 */
	public void setPanoramicAutofocusMode(String moduleKey, boolean val) {
		setDefaultEditState(moduleKey);
		m_SliceFactory.setPanoramicAutofocusMode(val);
	}

	/**
	 * moduleKey is not used. Both the panoramic and cross-section models are asked to delete their
	 * current curve, and each one that reports a deletion has its edit state reset.
	 */
	public void deleteCurrentPanoramic(String moduleKey) {
		if (m_SliceFactory.getSliceControllerPan("P").deleteCurrentPanoramic()) {
			setDefaultEditState("P");
		}

		if (m_SliceFactory.getSliceControllerPan("C").deleteCurrentPanoramic()) {
			setDefaultEditState("C");
		}
	}

	public void createNewPanoramicCurve(String moduleKey,
			LinkedList<Point> ctrl) {

		m_SliceFactory.createNewPanoramicCurve(moduleKey, ctrl);
	}

	public void editCurrentPanoramicCurve(String moduleKey,
			LinkedList<Point> ctrl) {

		m_SliceFactory.editCurrentPanoramicCurve(moduleKey, ctrl);
	}

	public void showAxialCursor(String moduleKey, boolean val) {
		fireModeChangeEvent(moduleKey, 13,
				val);
	}

	public void showOrdinalSectionLabels(String moduleKey, boolean b) {
		fireModeChangeEvent(moduleKey, 16,
				b);
	}

	public void openNerveDialog(String moduleKey) {
		fireModeChangeEvent(moduleKey, 21,
				true);
	}

	public void openImplantDialog(String moduleKey) {
		fireModeChangeEvent(moduleKey,
				22, true);
	}

	public void setNerveDrawing(String moduleKey, boolean b) {
		setNerveDrawing(moduleKey, b, false);
	}

	/**
	 * Starting ends centric view on that panel, resets the edit state, enables drawing in the
	 * model, forces the overlay visible, fires the drawing mode and makes nerves visible on this
	 * panel. Stopping only disables drawing in the model and fires. The model's second flag is
	 * false here and true in setEndoNerveDrawing.
	 */
	public void setNerveDrawing(String moduleKey, boolean b, boolean byRelu) {

		if (b) {
			if (m_ImplantPlanModel.centricViewModeOn()) {
				fireModeChangeEvent(moduleKey,
						93, false);
			}
			setDefaultEditState(moduleKey);
			m_ImplantPlanModel.setNerveDrawing(b, false, byRelu);
			showOverlay(moduleKey, true);
			fireModeChangeEvent(moduleKey,
					1, b);
			fireModeChangeEvent(moduleKey, 18, b);

		} else {
			m_ImplantPlanModel.setNerveDrawing(b, false, byRelu);
			fireModeChangeEvent(moduleKey,
					1, b);
		}
	}

	/**
	 * Same sequence as setNerveDrawing, with the model's second flag true, byRelu false and a
	 * separate mode event type.
	 */
	public void setEndoNerveDrawing(String moduleKey, boolean b) {
		if (b) {
			if (m_ImplantPlanModel.centricViewModeOn()) {
				fireModeChangeEvent(moduleKey,
						93, false);
			}

			setDefaultEditState(moduleKey);
			m_ImplantPlanModel.setNerveDrawing(b, true, false);
			showOverlay(moduleKey, true);
			fireModeChangeEvent(moduleKey,
					104, b);
			fireModeChangeEvent(moduleKey, 18, b);

		} else {
			m_ImplantPlanModel.setNerveDrawing(b, true, false);
			fireModeChangeEvent(moduleKey,
					104, b);
		}
	}

	public void setName(String s) {
		m_ImplantPlanModel.setName(s);
	}

	/**
	 * Stores the chosen implant, sleeve and tooth number in the library, then starts implant
	 * adding on the cross-section panel. The next addImplant(Point3d, boolean) places this implant
	 * and then clears the library's current implant.
	 */
	@Override
	public void setImplantAdding(CImplantLib implantLib,
			CSleeveLib sleeveLib, int toothNumber) {
		m_ImplantLibrary.setCurrentImplant(implantLib);
		m_ImplantLibrary.setCurrentSleeve(sleeveLib);
		m_ImplantLibrary.setCurrentToothNumber(toothNumber);
		setImplantAdding("C", true);
	}

	/**
	 * Copy mode stays on until copyCurrentImplant places the copy and fires the same type with
	 * false.
	 */
	public void setImplantCopying() {
		fireModeChangeEvent("C",
				95, true);
	}

	/**
	 * The abutment is stored in the library before the same cross-section adding mode starts.
	 */
	@Override
	public void setAbutmentAdding(CAbutmentLib abutmentLib) {
		m_ImplantLibrary.setCurrentAbutment(abutmentLib);
		setImplantAdding("C", true);
	}

	/**
	 * Starting resets the edit state, shows the overlay, fires the adding mode and fires the event
	 * type showImplants broadcasts, but only to this key. Stopping fires only the adding mode off.
	 */
	public void setImplantAdding(String moduleKey, boolean b) {
		if (b) {
			setDefaultEditState(moduleKey);
			showOverlay(moduleKey, true);
			fireModeChangeEvent(moduleKey, 3,
					b);
			fireModeChangeEvent(moduleKey, 19,
					b);
		} else {
			fireModeChangeEvent(moduleKey, 3,
					b);
		}
	}

	/**
	 * Same flow as implant adding with the screw event type; stopping also deactivates the current
	 * object.
	 */
	public void setSurgeryScrewAdding(String moduleKey, boolean b) {
		if (b) {
			setDefaultEditState(moduleKey);
			showOverlay(moduleKey, true);
			fireModeChangeEvent(moduleKey, 102,
					b);
			fireModeChangeEvent(moduleKey, 19,
					b);
		} else {
			fireModeChangeEvent(moduleKey, 102,
					b);
			deActivateObject();

		}
	}

	/**
	 * Same flow as setImplantAdding with the drawing event type, which addImplant(Point3d, double,
	 * double, boolean) ends.
	 */
	public void setImplantDrawing(String moduleKey, boolean b) {
		if (b) {
			setDefaultEditState(moduleKey);
			showOverlay(moduleKey, true);
			fireModeChangeEvent(moduleKey, 4,
					b);
			fireModeChangeEvent(moduleKey, 19,
					b);
		} else {
			fireModeChangeEvent(moduleKey, 4,
					b);
		}
	}

	@Override
	public void addAllImplants(Vector<CImplantLib>

	v) {
		// Both bulk adds take their spline and pixel size from the cross-section slice model "C",
		// whichever panel made the call.
		m_ImplantPlanModel.addAllImplants(v,
				m_SliceFactory.getCurrentVec3Spline("C"),
				m_SliceFactory.getCorrectController("C")
						.getPixelSize());
	}

	@Override
	public void
			addAllAbutments(Vector<CAbutmentLib> v) {
		m_ImplantPlanModel.addAllAbutments(v,
				m_SliceFactory.getCurrentVec3Spline("C"),
				m_SliceFactory.getCorrectController("C")
						.getPixelSize());
	}

	/**
	 * The library default is always replaced, even with null; the image controller records the
	 * external id only for a non-null implant.
	 */
	@Override
	public void setDefaultImplant(CImplantLib lib) {
		m_ImplantLibrary.setDefaultImplant(lib);
		if (lib != null) {
			m_ImageController.setDefaultLibraryImplant(lib.getExternalId());
		}
	}

	// =====Implant library changes==============

	@Override
	public void addLibraryImplant(CImplantLib newI)

			throws Exception {
		// Only implants of type 6 go to the fixation pin list; any exception from the library
		// propagates to the caller.
		if (newI == null
				|| newI.getImplantType() != 6) {
			// a null implant is passed on to addImplant
			m_ImplantLibrary.addImplant(newI);
		} else {
			m_ImplantLibrary.addFixationPin(newI);
		}
	}

	@Override
	public void storeImplantLibraryChanges() {
		m_ImplantLibrary.storeChanges();
	}

	@Override
	public void setLibraryImplantFavorite(CImplantLib lib, boolean fav) {
		m_ImplantLibrary.setImplantFavorite(lib, fav);
	}

	@Override
	public void setLibraryImplantsFavorite(String producer, String group,
			boolean isFav, boolean implants) {
		m_ImplantLibrary.setImplantsFavorite(producer, group, isFav, implants);
	}

	@Override
	public void updateLibraryAbutment(CAbutmentLib abut) throws Exception {
		m_ImplantLibrary.updateAbutment(abut);
	}

	@Override
	public void deleteLibraryImplant(CImplantLib lib) throws Exception {
		m_ImplantLibrary.deleteImplant(lib);
	}

	@Override
	public void deleteLibraryImplants(String manufacturer, String productLine)
			throws Exception {
		m_ImplantLibrary.deleteImplants(manufacturer, productLine);
	}

	@Override
	public void deleteLibraryAbutment(CAbutmentLib abutment) throws Exception {
		m_ImplantLibrary.deleteAbutment(abutment);

	}

	@Override
	public void deleteLibraryAbutments(String manufacturer, String productLine)
			throws Exception {
		m_ImplantLibrary.deleteAbutments(manufacturer, productLine);
	}

	// =====Library functions end ================

	// ====Functions using the library=========

	public void addImplant(Point3d p, boolean useCentricOrientation) {
		// A library selection wins and is used once: after placing it, the current implant is set
		// to null. The next click then uses the default implant, or, when none is set, a generic
		// implant sized from the library's length and diameter at the cross-section voxel size.
		// Afterwards the adding mode is ended on "C" and the cross-section reoriented with its
		// angle reset while centric view is on.
		Point3d pNew = new Point3d(p.x, p.y, p.z);

		if (m_ImplantLibrary.currentImplantIsSet()) {
			m_ImplantPlanModel.addImplant(pNew, null,
					m_ImplantLibrary.getCurrentImplant(), null,
					m_ImplantLibrary.getCurrentSleeve(),
					m_ImplantLibrary.getCurrentToothNumber(), useCentricOrientation);
			m_ImplantLibrary.setCurrentImplant(null);

		} else if (m_ImplantLibrary.defaultIsSet()) {
			// The default implant is placed without abutment or sleeve and with tooth number 0.
			m_ImplantPlanModel.addImplant(pNew, null,
					m_ImplantLibrary.getDefautlImplant(), null, null, 0,
					useCentricOrientation);
		} else {
			double voxelSize = m_SliceFactory.getCorrectController(
					"C").getPixelSize();
			m_ImplantPlanModel.addImplant(pNew,
					m_ImplantLibrary.getLength(voxelSize),
					m_ImplantLibrary.getDiameter(voxelSize),
					m_ImplantLibrary.getDefaultImplantColor(), useCentricOrientation);
		}
		fireModeChangeEvent("C",
				3, false);

		if (m_ImplantPlanModel.centricViewModeOn()) {
			setOrientationAccordingToCurrentOverlayModel("C", true);
		}
	}

	/**
	 * The dragged size, in voxels, is clamped to at least 2 mm. With 0.2 mm voxels the minimum is
	 * 2 / 0.2 = 10 voxels, so a 6-voxel drag becomes 10. The library stores millimetres, 10 × 0.2
	 * = 2.0 mm. The model receives height before width.
	 */
	public void addImplant(Point3d p, double width, double height,
			boolean useCentricOrientation) {

		double voxelSize = m_SliceFactory.getCorrectController(
				"C").getPixelSize();

		// at least 2 mm in both directions
		if (width < 2 / voxelSize) {
			width = 2 / voxelSize;
		}

		if (height < 2 / voxelSize) {
			height = 2 / voxelSize;
		}

		m_ImplantLibrary.setDimensions(width * voxelSize, height
				* voxelSize);

		Point3d pNew = new Point3d(p.x, p.y, p.z);

		m_ImplantPlanModel.addImplant(pNew, height, width,
				m_ImplantLibrary.getDefaultImplantColor(), useCentricOrientation);

		fireModeChangeEvent("C",
				4, false);

		if (m_ImplantPlanModel.centricViewModeOn()) {
			setOrientationAccordingToCurrentOverlayModel("C", true);
		}
	}

	/**
	 * Uses the same 2 mm clamping as the dragged implant, but the implant is created with the
	 * given axis matrix and type 7 and without centric orientation. It is then attached to seg, so
	 * seg must not be null.
	 */
	public void addProModelScrew(Point3d p, double width, double height,
			Matrix4d axisMatrix, CBoneSegment seg) {
		double voxelSize = m_SliceFactory.getCorrectController(
				"C").getPixelSize();

		if (width < 2 / voxelSize) {
			width = 2 / voxelSize;
		}

		if (height < 2 / voxelSize) {
			height = 2 / voxelSize;
		}

		m_ImplantLibrary.setDimensions(width * voxelSize, height
				* voxelSize);

		Point3d pNew = new Point3d(p.x, p.y, p.z);

		ImplantModel addedImplant = m_ImplantPlanModel.addImplant(pNew, height,
				width, m_ImplantLibrary.getDefaultImplantColor(), false,
				axisMatrix, 7);

		// The segment gets the implant, then registers the implant model as a listener, and only
		// then is the surgery transform taken from the segment.
		seg.addImplant(addedImplant.getImplant());
		seg.addListenerObject(addedImplant);
		addedImplant.updateSurgeryTransform(seg);

		fireModeChangeEvent("C",
				4, false);

		if (m_ImplantPlanModel.centricViewModeOn()) {
			setOrientationAccordingToCurrentOverlayModel("C", true);
		}
	}

	/**
	 * The copy is placed first; copy mode is ended afterwards on the cross-section panel.
	 */
	public void copyCurrentImplant(Point3d p, boolean useCentricOrientation) {
		m_ImplantPlanModel.copyCurrentImplant(p, useCentricOrientation);
		fireModeChangeEvent("C",
				95, false);
	}

	public RectangularShape getImplantShape(boolean horizontal,
			double scale, double pixelSize, boolean fromInitialImplant) {
		if (fromInitialImplant) { // when creating implant with dragging
			return m_ImplantLibrary.getImplantShape(horizontal, scale,
					pixelSize);
		} else {
			return m_ImplantPlanModel.getCurrentImplantShape(horizontal,
					scale, pixelSize);
		}

	}

	/**
	 * Chosen the same way as getImplantShape: the library colour while dragging a new implant,
	 * otherwise the current implant's colour.
	 */
	public Color getImplantColor(boolean fromInitialImplant) {
		if (fromInitialImplant) { // when creating implant with dragging
			return m_ImplantLibrary.getImplantColor();
		} else {
			return m_ImplantPlanModel.getCurrentImplantColor();
		}

	}

	public void setDefaultImplantColor(Color c) {
		m_ImplantLibrary.setDefaultImplantColor(c);
	}

	public Color getDefaultImplantColor() {
		return m_ImplantLibrary.getDefaultImplantColor();
	}

	public void setDefaultNerveColor(Color c) {
		m_ImplantPlanModel.setDefaultNerveColor(c);
	}

	/**
	 * Matching an implant reorients the cross-section with its angle reset; the abutment variants
	 * below do not reorient.
	 */
	@Override
	public void matchCurrentImplant(CImplantLib lib,
			CSleeveLib sleeveLib, int toothNumber) {
		m_ImplantPlanModel.matchCurrentImplant(lib, sleeveLib, toothNumber);
		if (m_ImplantPlanModel.centricViewModeOn()) {
			setOrientationAccordingToCurrentOverlayModel("C", true);
		}
	}

	@Override
	public void matchCurrentAbutment(CAbutmentLib lib) {
		m_ImplantPlanModel.matchCurrentAbutment(lib);
	}

	@Override
	public void matchCurrentAbutment(Abutment abutment) {
		m_ImplantPlanModel.matchCurrentAbutment(abutment);
	}

	/* Implant/Nerve exclusive functions */

	@Override
	public void updateCurrentImplant(Implant implant) {
		m_ImplantPlanModel.updateCurrentImplant(implant);
	}

	/**
	 * Adds the overlay, then, when the surgery property is on and a surgery container exists, may
	 * duplicate dental models onto bone segments taken from the ceph container. The model added
	 * first is always returned, whether or not duplication happens.
	 */
	public SurfaceOverlayModel addSurfaceOverlay(CSurfaceOverlay impl,
			byte[] file, String extension) {
		SurfaceOverlayModel som = m_ImplantPlanModel.addSurfaceOverlay(impl,
				file, extension);

		// The property is read on every call, so changing it takes effect for the next overlay
		// added.
		boolean isSurgeryDev = RxProperties
				.getBoolProperty(RxProperties.KEY_B_IS_SURGERY_DEV);

		if (isSurgeryDev && m_SurgeryContainer != null) {
			CBoneSegment upperBoneSegment = m_CephContainer
					.getSpecificSegment(2);
			CBoneSegment lowerBoneSegment = m_CephContainer
					.getSpecificSegment(7);

			// Duplication needs both segments; if either one is missing, no duplicates are made.
			if (upperBoneSegment != null && lowerBoneSegment != null) {

				HashMap<Integer, SurfaceOverlayModel> sMap = m_ImplantPlanModel
						.getSurfaceOverlayModels();

				// Both lists are filled completely before any duplicate is created, so the loop
				// over sMap has finished before createSurgerySurfaceOverlayModels runs.
				ArrayList<SurfaceOverlayModel> modelsToDuplicateToUpperSegment = new ArrayList<>();
				ArrayList<SurfaceOverlayModel> modelsToDuplicateToLowerSegment = new ArrayList<>();

				// duplicate the dental models for upper&lower
				// segments

				for (Integer key : sMap.keySet()) {
					// Only dental models are candidates: data position 1 goes to the list for
					// upperBoneSegment and position 2 to the list for lowerBoneSegment; other
					// positions are skipped.
					if (sMap.get(key).getSurfaceOverlay().isDentalModel()) {
						if (sMap.get(key).getDataPosition() == 1) {
							SurfaceOverlayModel upperSegmentSom = sMap.get(key);
							modelsToDuplicateToUpperSegment.add(upperSegmentSom);
						}
						if (sMap.get(key).getDataPosition() == 2) {
							SurfaceOverlayModel lowerSegmentSom = sMap.get(key);
							modelsToDuplicateToLowerSegment.add(lowerSegmentSom);
						}
					}
				}

				for (SurfaceOverlayModel o : modelsToDuplicateToUpperSegment) {
					SurfaceOverlayModel new_som = m_SurgeryContainer
							.createSurgerySurfaceOverlayModels(upperBoneSegment,
									o);
					// Only a successful duplicate changes the flags: the copy is marked as not
					// belonging to root and the original as belonging; a null result leaves the
					// original untouched.
					if (new_som != null) {
						new_som.getSurfaceOverlay().setBelongsToRoot(false);
						o.getSurfaceOverlay().setBelongsToRoot(true);
					}
				}

				for (SurfaceOverlayModel o : modelsToDuplicateToLowerSegment) {
					SurfaceOverlayModel new_som = m_SurgeryContainer
							.createSurgerySurfaceOverlayModels(lowerBoneSegment,
									o);

					if (new_som != null) {
						new_som.getSurfaceOverlay().setBelongsToRoot(false);
						o.getSurfaceOverlay().setBelongsToRoot(true);
					}
				}
			}
		}
		return som;
	}

	public SurfaceOverlayModel addSurfaceOverlay(CSurfaceOverlay o,
			boolean updateView) {
		return m_ImplantPlanModel.addSurfaceOverlay(o, updateView);
	}

	public SurfaceOverlayModel addSurfaceOverlay(CSurfaceOverlay o) {
		// Same as the two-argument form with the view updated.
		return m_ImplantPlanModel.addSurfaceOverlay(o, true);
	}

	public void removeSurfaceOverlaysOfType(int type, boolean update) {
		m_ImplantPlanModel.removeSurfaceOverlaysOfType(type, update);
	}

	public boolean removeSurfaceOverlay(int key) {
		return m_ImplantPlanModel.removeSurfaceOverlay(key);
	}

	public boolean removeSurfaceOverlay(SurfaceOverlayModel m,
			boolean refreshListeners) {
		return m_ImplantPlanModel.removeSurfaceOverlay(m, refreshListeners);
	}

	public boolean removeImplant(ImplantModel i) {
		return m_ImplantPlanModel.removeImplant(i);
	}

	public boolean addSurfaceOverlay(SurfaceOverlayModel som,
			boolean refreshListeners) {
		return m_ImplantPlanModel.addSurfaceOverlay(som, refreshListeners);
	}

	public void setBoneSegmentColor(CBoneSegment selectedSegment) {
		m_ImplantPlanModel.setBoneSegmentColor(selectedSegment);
	}

	public void fireModelsChangedEvent() {
		m_ImplantPlanModel.fireModelsChangedEvent();
	}

	public void fireReluJobFinishedEvent() {
		m_ImplantPlanModel.fireReluJobFinishedEvent();
	}

	public void fireReluObjectImportFinishedEvent() {
		m_ImplantPlanModel.fireReluObjectImportFinishedEvent();
	}

	public void fireToggleReluObjectsVisibilityEvent(boolean show) {
		m_ImplantPlanModel.fireToggleReluObjectsVisibilityEvent(show);
	}

	public boolean addImplantModel(ImplantModel implant) {
		return m_ImplantPlanModel.addImplantModel(implant);
	}

	@Override
	public void updateCurrentSurfaceOverlay(SurfaceOverlay overlay) {
		m_ImplantPlanModel.updateCurrentSurfaceOverlay(overlay);
	}

	public HashMap<Integer, ImplantModel> getImplantModels() {
		return m_ImplantPlanModel.getImplantModels();
	}

	public HashMap<Integer, SurfaceOverlayModel> getSurfaceOverlayModels() {
		return m_ImplantPlanModel.getSurfaceOverlayModels();
	}

	public void replaceSavedSurfaceOverlayIDs(
			HashMap<Integer, SurfaceOverlay> id) {
		m_ImplantPlanModel.replaceSavedSurfaceOverlayIDs(id);
	}

	public SurfaceOverlayModel getLastSurfaceOverlayModel() {
		return m_ImplantPlanModel.getLastSurfaceOverlay();
	}

	@Override
	public void updateCurrentAbutment(Abutment ab) {
		m_ImplantPlanModel.updateCurrentAbutment(ab);
	}

	@Override
	public void updateCurrentImplant(Implant imp, Abutment ab, CSleeve sl) {
		m_ImplantPlanModel.updateCurrentImplant(imp, ab, sl);
	}

	public void deleteCurrentNerve() {
		m_ImplantPlanModel.deleteCurrentNerve();
	}

	public void deleteNerve(int index) {
		m_ImplantPlanModel.deleteNerve(index);
	}

	/**
	 * When deletion leaves no implants while centric view is on, the centric view event is fired
	 * off on the cross-section panel, because no implant is left to centre on.
	 */
	public void deleteImplantsWithId(Vector<Integer> ids) {
		m_ImplantPlanModel.deleteImplantsWithId(ids);
		if (!m_ImplantPlanModel.hasImplants()
				&& m_ImplantPlanModel.centricViewModeOn()) {
			fireModeChangeEvent("C",
					93, false);
		}
	}

	public void deleteAbutmentsWithId(Vector<Integer> ids) {
		m_ImplantPlanModel.deleteAbutmentsWithId(ids);
	}

	public void deleteSleevesWithId(Vector<Integer> ids) {
		m_ImplantPlanModel.deleteSleevesWithId(ids);
	}

	public void deleteNerves(Vector<Integer> indexVec) {
		m_ImplantPlanModel.deleteNerves(indexVec);
	}

	public void deleteSurfaceOverlay(Vector<Integer> keyVec) {
		m_ImplantPlanModel.deleteSTLs(keyVec);
	}

	public void lockSurfaceOverlays(Vector<Integer> keyVec) {
		m_ImplantPlanModel.lockSTLs(keyVec);

	}

	public void lockImplantsWithIds(Vector<Integer> keyVec) {
		m_ImplantPlanModel.lockImplants(keyVec);
	}

	public void lockSegmentedTeethWithIds(Vector<Integer> keyVec) {
		m_ImplantPlanModel.lockSTLs(keyVec);

	}

	public void alignImplants(Vector<Integer> ids, Integer idOfAlignWith,
			boolean surfaceScans, boolean useAbutment) {
		m_ImplantPlanModel
				.alignImplants(ids, idOfAlignWith, surfaceScans, useAbutment);
	}

	public void groupImplants(Vector<Integer> ids, boolean group) {
		m_ImplantPlanModel.groupImplants(ids, group);
	}

	public void setImplantsColor(Vector<Integer> ids, Color color) {
		m_ImplantPlanModel.setImplantsColor(ids, color);
	}

	public void setAbutmentsColor(Vector<Integer> ids, Color color) {
		m_ImplantPlanModel.setAbutmentsColor(ids, color);
	}

	public void setSleevesColor(Vector<Integer> ids, Color color) {
		m_ImplantPlanModel.setSleeveColor(ids, color);
	}

	public void setSleeveColor(Vector<Integer> ids, Color color) {
		m_ImplantPlanModel.setSleeveColor(ids, color);
	}

	public void setNervesColor(Vector<Integer> ids, Color color) {
		m_ImplantPlanModel.setNervesColor(ids, color);
	}

	public void setSurfaceOverlayColor(Vector<Integer> ids, Color color) {
		m_ImplantPlanModel.setSurfaceOverlayColor(ids, color);
	}

	public void setSurfaceOverlayDataPosition(int id, int dataPosition) {
		m_ImplantPlanModel.setSurfaceOverlayDataPosition(id, dataPosition);
	}

	public void setImplantDataPosition(int id, int dataPosition) {
		m_ImplantPlanModel.setImplantDataPosition(id, dataPosition);
	}

	/**
	 * Same centric view check as deleteImplantsWithId, applied after the current implant is
	 * removed.
	 */
	public void deleteCurrentImplant() {
		m_ImplantPlanModel.deleteCurrentImplant();
		if (!m_ImplantPlanModel.hasImplants()
				&& m_ImplantPlanModel.centricViewModeOn()) {
			fireModeChangeEvent("C",
					93, false);
		}

	}

	public void deleteCurrentSurfaceOverlay() {
		m_ImplantPlanModel.deleteCurrentSurfaceOverlay();
	}

	@Override
	public void deleteAbutmentOfCurrentImplant() {
		m_ImplantPlanModel.deleteAbutment();
	}

	@Override
	public void deleteSleeveOfCurrentImplant() {
		m_ImplantPlanModel.deleteSleeve();
	}

	public void updateNerve(float diam, String text, Color color) {
		m_ImplantPlanModel.updateNerve(diam, text, color);
	}

	public void flipImplant() {
		m_ImplantPlanModel.flipCurrentImplant();
	}

	@Override
	public void axisRotateImplant(double angle, boolean relative) {
		m_ImplantPlanModel.axisRotateCurrentImplant(angle, relative);
	}

	@Override
	public void addAbutment(CAbutmentLib abut) {
		m_ImplantPlanModel.addAbutment(abut);
	}

	@Override
	public void addAbutment(Abutment abut, IVoxelSource source) {
		m_ImplantPlanModel.addAbutment(abut, source);
	}

	@Override
	public IVoxelSource getAbutmentVoxelSource() {
		return m_ImplantPlanModel.getAbutmentVoxelSource();
	}

	/**
	 * getListenerList returns alternating class and listener entries, and the loop compares l
	 * against every entry. A listener already present is logged and not added twice. Keys without
	 * a branch, such as "S", are ignored without any message.
	 */
	public void addModeChangeListener(String moduleKey,
			ActionModeChangeListener l) {

		if (moduleKey.equals("E")) {
			for (Object o : m_ExplorerEventListeners.getListenerList()) {
				if (o.equals(l)) {
					RxLogWriter.LOG.debug(
							"ActionController:addModeChangeListener:already a listener:"
							+ l.getClass()
									.getName());
					return;
				}
			}

			m_ExplorerEventListeners.add(ActionModeChangeListener.class, l);

		} else if (moduleKey.equals("P")) {
			for (Object o : m_PanoramicEventListeners.getListenerList()) {
				if (o.equals(l)) {
					RxLogWriter.LOG.debug(
							"ActionController:addModeChangeListener:already a listener:"
							+ l.getClass()
									.getName());
					return;
				}
			}

			m_PanoramicEventListeners.add(ActionModeChangeListener.class, l);

		} else if (moduleKey.equals("C")) {
			for (Object o : m_CrossSecEventListeners.getListenerList()) {
				if (o.equals(l)) {
					RxLogWriter.LOG.debug(
							"ActionController:addModeChangeListener:already a listener:"
							+ l.getClass()
									.getName());
					return;
				}
			}

			m_CrossSecEventListeners.add(ActionModeChangeListener.class, l);

		} else if (moduleKey.equals("T")) {
			for (Object o : m_TMJEventListeners.getListenerList()) {
				if (o.equals(l)) {
					RxLogWriter.LOG.debug(
							"ActionController:addModeChangeListener:already a listener:"
							+ l.getClass()
									.getName());
					return;
				}
			}

			m_TMJEventListeners.add(ActionModeChangeListener.class, l);

		} else if (moduleKey.equals("M")) {
			for (Object o : m_CompareEventListeners.getListenerList()) {
				if (o.equals(l)) {
					RxLogWriter.LOG.debug(
							"ActionController:addModeChangeListener:already a listener:"
							+ l.getClass()
									.getName());
					return;
				}
			}

			m_CompareEventListeners.add(ActionModeChangeListener.class, l);

		} else if (moduleKey.equals("J")) {
			for (Object o : m_JawTrackingEventListeners.getListenerList()) {
				if (o.equals(l)) {
					RxLogWriter.LOG.debug(
							"ActionController:addModeChangeListener:already a listener:"
							+ l.getClass()
									.getName());
					return;
				}
			}

			m_JawTrackingEventListeners.add(ActionModeChangeListener.class, l);

		} else if (moduleKey.equals("SU")) {
			for (Object o : m_SurgeryEventListeners.getListenerList()) {
				if (o.equals(l)) {
					RxLogWriter.LOG.debug(
							"ActionController:addModeChangeListener:already a listener:"
							+ l.getClass()
									.getName());
					return;
				}
			}

			m_SurgeryEventListeners.add(ActionModeChangeListener.class, l);

		} else if (moduleKey.equals("CEPHU")) {
			for (Object o : m_CephEventListeners.getListenerList()) {
				if (o.equals(l)) {
					RxLogWriter.LOG.debug(
							"ActionController:addModeChangeListener:already a listener:"
							+ l.getClass()
									.getName());
					return;
				}
			}

			m_CephEventListeners.add(ActionModeChangeListener.class, l);

		} else if (moduleKey.equals("RS")) {
			for (Object o : m_ReslicerEventListeners.getListenerList()) {
				if (o.equals(l)) {
					RxLogWriter.LOG.debug(
							"ActionController:addModeChangeListener:already a listener:"
							+ l.getClass()
									.getName());
					return;
				}
			}

			m_ReslicerEventListeners.add(ActionModeChangeListener.class, l);

		}

	}

	/**
	 * Keys other than these seven do nothing. EventListenerList.remove also does nothing when the
	 * listener is not in the list.
	 */
	public void removeModeChangeListener(String moduleKey,
			ActionModeChangeListener l) {
		if (moduleKey.equals("E")) {
			m_ExplorerEventListeners.remove(ActionModeChangeListener.class, l);
		} else if (moduleKey.equals("P")) {
			m_PanoramicEventListeners.remove(ActionModeChangeListener.class, l);
		} else if (moduleKey.equals("C")) {
			m_CrossSecEventListeners.remove(ActionModeChangeListener.class, l);
		} else if (moduleKey.equals("T")) {
			m_TMJEventListeners.remove(ActionModeChangeListener.class, l);
		} else if (moduleKey.equals("M")) {
			m_CompareEventListeners.remove(ActionModeChangeListener.class, l);
		} else if (moduleKey.equals("CEPHU")) {
			m_CephEventListeners.remove(ActionModeChangeListener.class, l);
		} else if (moduleKey.equals("SU")) {
			m_SurgeryEventListeners.remove(ActionModeChangeListener.class, l);
		}
	}

	public void fireLibraryChanges() {
		m_ImplantLibrary.fireModelChanges();
	}

	public void fireModelChanges() {
		m_ImplantPlanModel.fireModelChanges();
	}

	public boolean setSurfaceOverlayShape(SurfaceOverlayModel m, double voxelSize,
			int boxZDimension) {
		return m_ImplantPlanModel.setSurfaceOverlayShape(m, voxelSize,
				boxZDimension);
	}

	/**
	 * Clears data of all surface overlay models.
	 */
	public void clearSurfaceOverlaysData() {
		m_ImplantPlanModel.clearSurfaceOverlaysData();
	}

	public void onExport(boolean uniteTeeth) {
		m_ImplantPlanModel.onExport(uniteTeeth);
	}

	public void onExportDone() {
		m_ImplantPlanModel.onExportDone();
	}

	/**
	 * The keyless form sends one event object to each list in the broadcast order of
	 * dispatchModeChangeEvent(ActionModeChangeEvent).
	 */
	protected void fireModeChangeEvent(int type, boolean state) {
		dispatchModeChangeEvent(new ActionModeChangeEvent(this, type, state));
	}

	protected void fireModeChangeEvent(String moduleKey, int type, boolean state) {
		dispatchModeChangeEvent(moduleKey, new ActionModeChangeEvent(this,
				type, state));
	}

	protected void fireModeChangeEvent(String moduleKey, int type, int value,
			boolean state) {
		dispatchModeChangeEvent(moduleKey, new ActionModeChangeEvent(this,
				type, value, state));
	}

	/**
	 * This form also stores moduleKey inside the event besides the int value, so listeners learn
	 * which module the value belongs to.
	 */
	protected void fireModeChangeEvent(String moduleKey, int type,
			boolean state, int cAView) {
		dispatchModeChangeEvent(moduleKey, new ActionModeChangeEvent(this,
				type, state, cAView, moduleKey));
	}

	protected void fireModeChangeEvent(String moduleKey, int type,
			boolean state, String caView) {
		dispatchModeChangeEvent(moduleKey, new ActionModeChangeEvent(this,
				type, state, caView));
	}

	protected void fireModeChangeEvent(String moduleKey, int type,
			Object value, String caView) {
		dispatchModeChangeEvent(moduleKey, new ActionModeChangeEvent(this,
				type, value, caView));
	}

	protected void fireModeChangeEvent(String moduleKey, int type,
			boolean state, boolean addPoly) {
		dispatchModeChangeEvent(moduleKey, new ActionModeChangeEvent(this,
				type, state, addPoly));
	}

	protected void fireModeChangeEvent(String moduleKey, int type, int value) {
		dispatchModeChangeEvent(moduleKey, new ActionModeChangeEvent(this,
				type, value));
	}

	/**
	 * Walks the listener array from the end in steps of two, so the last listener added is
	 * notified first, and only entries registered under ActionModeChangeListener.class are called.
	 * An unknown key throws inside the try and is only logged. An exception from one listener ends
	 * delivery to the rest of that list and is logged too.
	 */
	protected void dispatchModeChangeEvent(String str,
			ActionModeChangeEvent changeEvent) {
		try {
			Object[] listeners = null;
			if (str.equals("E")) {
				listeners = m_ExplorerEventListeners.getListenerList();
			} else if (str.equals("P")) {
				listeners = m_PanoramicEventListeners.getListenerList();
			} else if (str.equals("C")) {
				listeners = m_CrossSecEventListeners.getListenerList();
			} else if (str.equals("T")) {
				listeners = m_TMJEventListeners.getListenerList();
			} else if (str.equals("M")) {
				listeners = m_CompareEventListeners.getListenerList();
			} else if (str.equals("S")) {
				listeners = m_SurfaceEventListeners.getListenerList();
			} else if (str.equals("J")) {
				listeners = m_JawTrackingEventListeners.getListenerList();
			} else if (str.equals("SU")) {
				listeners = m_SurgeryEventListeners.getListenerList();
			} else if (str.equals("CEPHU")) {
				listeners = m_CephEventListeners.getListenerList();
			} else if (str.equals("RS")) {
				listeners = m_ReslicerEventListeners.getListenerList();
			} else {
				throw new UnsupportedOperationException("no such UI key " + str);
			}

			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == ActionModeChangeListener.class) {
					((ActionModeChangeListener) listeners[i + 1])
							.actionModeChangePerformed(changeEvent);
				}
			}
		} catch (Throwable ex) {
			RxLogWriter.LOG.catching(ex);
		}
	}

	/**
	 * Each key is dispatched in its own call, so an exception in one list does not keep the later
	 * lists from receiving the event.
	 */
	protected void dispatchModeChangeEvent(ActionModeChangeEvent changeEvent) {

		dispatchModeChangeEvent("E", changeEvent);
		dispatchModeChangeEvent("P", changeEvent);
		dispatchModeChangeEvent("C", changeEvent);
		dispatchModeChangeEvent("T", changeEvent);
		dispatchModeChangeEvent("M", changeEvent);
		dispatchModeChangeEvent("S", changeEvent);
		dispatchModeChangeEvent("J", changeEvent);
		dispatchModeChangeEvent("CEPHU", changeEvent);
		dispatchModeChangeEvent("SU", changeEvent);
	}

	public void setStoredSubViewValue(int position, int mode, double value,
			String moduleKey) {
		m_SliceFactory.getCorrectController(moduleKey).setStoredSubViewValue(
				position, mode, value, moduleKey);
	}

	public SliceViewOptions getSubSliceViewOptions(int position,
			String moduleKey) {
		return m_SliceFactory.getCorrectController(moduleKey)
				.getSubSliceViewOptions(position, moduleKey);
	}

	public HashMap<Integer, Double> getSubViewAttributes(String moduleKey,
			int id) {
		return m_SliceFactory.getCorrectController(moduleKey)
				.getSubViewAttributes(moduleKey, id);
	}

	public void editNervePoint(Point3d p, UserActionAdapter adapter) {
		m_ImplantPlanModel.editNervePoint(p, adapter);
	}

	/**
	 * Both methods only pass a fixed change code to the implant plan model, which notifies its
	 * listeners.
	 */
	public void fireIOScanChanged() {
		m_ImplantPlanModel.fireModelChangeEvent(31);
	}

	public void fireNervesChanged() {
		m_ImplantPlanModel.fireModelChangeEvent(10);
	}

	public void removeNervePoint(int attachedPointIndex) {
		m_ImplantPlanModel.removeNervePoint(attachedPointIndex);

	}

	public void setLevelSetSegmentationMode(String moduleKey, boolean v) {
		fireModeChangeEvent(moduleKey,
				89, v);
	}

	// Jaw Tracking Function calls

	public void resetJawTracking() {
		// The jaw tracking methods below do nothing when no jaw tracking controller was given to
		// the constructor.
		if (m_JawTrackingController != null) {
			m_JawTrackingController.resetTracking();
		}
	}

	public void setUserDefinedLandmarkAddingEnabled(boolean value) {
		m_AnatomicLandmarkCollectionController
				.setUserDefinedLandmarkAddingEnabled(value);
	}

	public void setAutoSelectEnabled(boolean value) {
		m_AnatomicLandmarkCollectionController.setAutoSelectEnabled(value);
	}

	public boolean getAutoSelectEnabled() {
		return m_AnatomicLandmarkCollectionController.getAutoSelectEnabled();
	}

	public void setRootLandmarkAddingEnabled(boolean value) {
		m_AnatomicLandmarkCollectionController
				.setRootLandmarkAddingEnabled(value);
	}

	public void setRotationCenterAddingEnabled(boolean value) {
		m_AnatomicLandmarkCollectionController
				.setRotationCenterAddingEnabled(value);
	}

	public AnatomicLandmark addAnatomicLandmark(String moduleKey, Point3d p,
			int targetConfiguration) {
		return m_AnatomicLandmarkCollectionController.addAnatomicLandmark(p,
				targetConfiguration);
	}

	public void rotationTool2DUpdated() {
		fireModeChangeEvent(108,
				false);
	}

	public void surgeryRenderingPanelChanged(boolean bPressed) {
		fireModeChangeEvent(111,
				bPressed);
	}

	public void addJawSegmentationMarkerPoint(Point3d p, boolean forceAdd) {
		if (m_JawTrackingController != null) {
			m_JawTrackingController.addSphereCenterPoint(p, forceAdd);
		}
	}

	public void deleteJawSegmentationMarkerPoint(Point3d p) {
		if (m_JawTrackingController != null) {
			m_JawTrackingController.deleteMarkerPoint(p);
		}
	}

	public void drawJawSegmentationLimitingSphere(Point3d p, double radius,
			boolean erase, String moduleKey) {
		if (m_SegmentationController != null) {
			m_SegmentationController.drawJawSegmentationLimitingSphere(p,
					radius, erase, moduleKey);
		}
	}

	public void modifyJawSegmentationLimitingRadius(double diff) {
		if (m_SegmentationController != null) {
			m_SegmentationController.modifyLimitingRadius(diff);
		}
	}

	/**
	 * Without a segmentation controller a fixed radius of 15 is returned and scaleFactor is not
	 * used.
	 */
	public double getJawSegmentationLimitingRadius(double scaleFactor) {
		if (m_SegmentationController != null) {
			return m_SegmentationController.getLimitingRadius(scaleFactor);
		}
		return 15;
	}

	public void cancelSegmentation() {
		if (m_SegmentationController != null) {
			m_SegmentationController.cancelSegmentation();
		}
	}

	public void startNewRegionGrow(Point3d p) {
		if (m_SegmentationController != null) {
			m_SegmentationController.startNewRegionGrow(p);
		}
	}

	public void startNewRegionGrow(Point3d j3dPoint, Vector3d vector) {
		if (m_SegmentationController != null) {
			m_SegmentationController.startNewRegionGrow(j3dPoint, vector);
		}
	}

	/**
	 * Without a segmentation controller a fixed threshold of 1000 is returned.
	 */
	public int getSegmentationThreshold() {
		if (m_SegmentationController != null) {
			return m_SegmentationController.getVoxelPaintingThreshold();
		}
		return 1000;
	}

	public void resetJawSegmentationRegionGrowStartingVolume() {
		if (m_SegmentationController != null) {
			m_SegmentationController.resetRegionGrowStartingVolume();
		}

	}

	/**
	 * The controller receives this action controller and the jaw tracking controller along with
	 * the flag, and that controller may be null.
	 */
	public void finishJawSegmentation(boolean saveOnlyVoxels) {
		if (m_SegmentationController != null) {
			m_SegmentationController
					.finishJawSegmentationAndGenerateMeshes(saveOnlyVoxels, this,
							m_JawTrackingController);
		}
	}

	/**
	 * Unlike its neighbours, this has no null check and needs a segmentation controller.
	 */
	public void updateJawSegmentationMeshes() {
		m_SegmentationController.updateJawSegmentationMeshes();
	}

	public void updateSegmentationVolume(int threshold) {
		if (m_SegmentationController != null) {
			m_SegmentationController.updateVolume(threshold);
		}
	}

	public void deleteJawSegmentations(boolean updateViews) {
		if (m_SegmentationController != null) {
			m_SegmentationController.deleteJawSegmentations(updateViews);
		}
	}

	public void setJawSegmentationColor(int modelId, Color color) {
		if (m_SegmentationController != null) {
			m_SegmentationController.setJawColor(modelId, color);
		}
	}

	public void setJawMarkerColor(int jawTrackingRecordId, Color newColor) {
		if (m_JawTrackingController != null) {
			m_JawTrackingController.setMarkerColor(jawTrackingRecordId,
					newColor);
		}
	}

	public void setJawSegmentionVisibility(int modelId, boolean visible) {
		if (m_SegmentationController != null) {
			m_SegmentationController.setJawVisible(modelId, visible);
		}
	}

	public void setJawMarkerVisibility(int jawTrackingRecordId, boolean visible) {
		if (m_JawTrackingController != null) {
			m_JawTrackingController.setMarkerVisible(jawTrackingRecordId,
					visible);
		}
	}

	public void deleteJawTrackingRecords(Vector<Record> recordVector) {
		if (m_JawTrackingController != null) {
			m_JawTrackingController.deleteRecords(recordVector);
		}
	}

	public void deleteJawTrackingRecordTimePOIs(Vector<TimePOI> poiVector) {
		if (m_JawTrackingController != null) {
			m_JawTrackingController.deleteTimePOIs(poiVector);
		}

	}

	/**
	 * Only jaw tracking keys delete anything; other keys leave the measurements unchanged.
	 */
	public void deleteSurfaceAnnotations(String moduleKey,
			Vector<Integer> indexVec) {
		if (Constant3D.keyOfJawTracking(moduleKey)) {
			if (m_JawTrackingController != null) {
				m_JawTrackingController.deleteMeasurements(indexVec);
			}
		}

	}

	public void clearLevelSetSegmentation() {
		if (m_LevelSetSegmentationController != null) {
			m_LevelSetSegmentationController.clearLevelSetSegmentation();
		}
	}

	/**
	 * Returns false when there is no level set controller, as if finalizing did not succeed.
	 */
	public boolean finalizeToothSegmentation(String model,
			boolean adaptationSelected, float colorRbLevel, float colorAlpha,
			double brightnessBalance, int position, int brightness) {
		if (m_LevelSetSegmentationController != null) {
			return m_LevelSetSegmentationController.finalizeSegmentation(
					model, adaptationSelected, colorRbLevel, colorAlpha,
					brightnessBalance, position, brightness);
		}
		return false;
	}

	public SplineModel getCurrentNerve() {
		return m_ImplantPlanModel.getCurrentNerve();
	}

	/**
	 * Sets viscosity for level set segmentation.
	 */
	public void setToothSegmentationViscosity(double viscosity) {
		if (m_LevelSetSegmentationController != null) {
			m_LevelSetSegmentationController.setViscosity(viscosity);
		}
	}

	public void addToothSegmentationModelChangeListener(ModelChangeListener l) {
		if (m_LevelSetSegmentationController != null) {
			m_LevelSetSegmentationController.addModelChangeListener(l);
		}
	}

	public void toothF7Pressed() {
		if (m_LevelSetSegmentationController != null) {
		}
	}

	/**
	 * Deletes level set segmentation (tooth segmentation)
	 */
	public void deleteLevelSetSegmentation() {
		if (m_LevelSetSegmentationController != null) {
			m_LevelSetSegmentationController.deleteLevelSetSegmentation();
		}
	}

	public void updateSurfaceMeasurements() {
		if (m_SurfaceController != null) {
			m_SurfaceController.updateMeasurements();
		}
	}

	/**
	 * Returns null when there is no surface controller, so callers must check before using the
	 * list.
	 */
	public ArrayList<CAnnotation> getSurfaceMeasurements() {
		if (m_SurfaceController != null) {
			return m_SurfaceController.getMeasurements();
		}
		return null;
	}

	public void deleteSurfaceMeasurements(Vector<Integer> anIndices) {
		if (m_SurfaceController != null) {
			m_SurfaceController.deleteMeasurements(anIndices);
		}
	}

	public void updateSurfaceModels() {
		if (m_SurfaceController != null) {
			m_SurfaceController.updateSurfaceModels();
		}
	}

	public void updateProFaceOverlays() {
		if (m_SurfaceController != null) {
			m_SurfaceController.updateSurfaceModels();
		}
	}

	/**
	 * Always true; the implant plan model's flipCurrentImplant is always available.
	 */
	public boolean isImplantFlipSupported() {
		return true;
	};

	/**
	 * Gives ArrayList of anatomic landmarks.
	 */
	public ArrayList<AnatomicLandmark> getAnatomicLandmarks(
			int landmarkConfigurationId) {
		return m_AnatomicLandmarkCollectionController
				.getAnatomicLandmarks(landmarkConfigurationId);
	}

	public boolean isDentalLandmark(AnatomicLandmark landmark) {
		return m_AnatomicLandmarkCollectionController
				.isDentalLandmark(landmark);
	}

	public ArrayList<AnatomicLandmark> getRootTips() {
		return m_AnatomicLandmarkCollectionController.getRootTips();
	}

	public ArrayList<AnatomicLandmark> getRotationCenters() {
		return m_AnatomicLandmarkCollectionController.getRotationCenters();
	}

	public ArrayList<AnatomicLandmark> getUserDefinedLandmarks() {
		return m_AnatomicLandmarkCollectionController
				.getUserDefinedLandmarks();
	}

	/**
	 * Gives the landmark of passed type.
	 * 
	 * @param type
	 *            Type of landmark to be fetched
	 */
	public AnatomicLandmark getLandmarkOfType(
			AnatomicLandmark.Type type) {
		return m_AnatomicLandmarkCollectionController.getLandmarkOfType(type);
	}

	public AnatomicLandmark getSelectedLandmark(int targetConfiguration) {
		return m_AnatomicLandmarkCollectionController
				.getSelectedLandmark(targetConfiguration);
	}

	public void selectNextUndefinedLandmark(int targetConfiguration,
			boolean forceSelection) {
		m_AnatomicLandmarkCollectionController
				.selectNextUndefinedLandmark(targetConfiguration,
						forceSelection);
	}

	public boolean setLandmarkSelected(AnatomicLandmark landmark,
			int targetConfiguration) {
		return m_AnatomicLandmarkCollectionController.setLandmarkSelected(
				landmark, targetConfiguration);
	}

	public void deselectAllLandmarks(int targetConfiguration) {
		m_AnatomicLandmarkCollectionController
				.deselectAllLandmarks(targetConfiguration);
	}

	public void deleteAnatomicLandmarks(ArrayList<AnatomicLandmark> landmarks) {
		m_AnatomicLandmarkCollectionController
				.deleteAnatomicLandmarks(landmarks);
	}

	public void updateAnatomicLandmarkCollection() {
		m_AnatomicLandmarkCollectionController
				.updateAnatomicLandmarkCollection();
	}

	/**
	 * Updates root point distances.
	 */
	public void updateRootPointDistances() {
		m_AnatomicLandmarkCollectionController.updateRootPointDistances();
	}

	public void fireAnatomicLandmarkCollectionChangedEvent() {
		m_AnatomicLandmarkCollectionController
				.fireAnatomicLandmarkCollectionChangedEvent();
	}

	public void setShowSurfacePoints(boolean set) {
		m_AnatomicLandmarkCollectionController.setSurfacePointsVisibility(set);
	}

	public void setShowCephPoints(boolean set, boolean updateNow) {
		m_AnatomicLandmarkCollectionController.setCephPointsVisibility(set,
				updateNow);
	}

	public void setShowRootPoints(boolean set) {
		m_AnatomicLandmarkCollectionController.setRootPointsVisibility(set);
	}

	public void setShowRotationCenters(boolean set) {
		m_AnatomicLandmarkCollectionController.setRotationCenterVisibility(set);
	}

	public boolean getShowSurfacePoints() {
		return m_AnatomicLandmarkCollectionController
				.getSurfacePointsVisibility();
	}

	public boolean getShowCephPoints() {
		return m_AnatomicLandmarkCollectionController.getCephPointsVisibility();
	}

	public boolean getShowRootPoints() {
		return m_AnatomicLandmarkCollectionController.getRootPointsVisibility();
	}

	public boolean getShowRotationCenters() {
		return m_AnatomicLandmarkCollectionController
				.getRotationCenterVisibility();
	}

	// Surgery
	public PlaneModel getSelectedSurgicalPlane() {
		// The surgery plane methods need setRendererPanel to have been called first, since the
		// renderer panel is used directly.
		return m_RendererPanel.getSelectedSurgicalPlane();
	}

	public void removeSurgicalPlane(PlaneModel plane) {
		m_RendererPanel.removeSurgicalPlane(plane);
	}

	public ArrayList<GeneralPath> getPlaneOsteotomyTemplateProjection(
			CubeOrientation orientation, Matrix4d head_orientation,
			RxVector3[] rotPlane, int zSize, double pixelSize, double scale,
			double Xoffset, double Yoffset) {
		return m_RendererPanel.getPlaneOsteotomyTemplateProjection(
				orientation, head_orientation, rotPlane, zSize, pixelSize,
				scale, Xoffset, Yoffset);
	}

	public Vector<Implant2D> getPlaneBoneSegmentProjection(
			CubeOrientation cubeOrientation, Matrix4d head_orientation,
			String moduleKey, int slyceNumber) {
		return m_ImplantPlanModel.getPlaneBoneSegmentProjection(
				cubeOrientation, head_orientation, moduleKey, slyceNumber);
	}

	/**
	 * panelGridId is not used; the setting is global in the surgery container, so it applies to
	 * every panel.
	 */
	public void setDrawSegmentSurfacesOnSlices(boolean value, String panelGridId) {
		m_SurgeryContainer.setDrawSegmentSurfacesOnSlices(value);
	}

	public boolean getDrawSegmentSurfacesOnSlices() {
		return m_SurgeryContainer.getDrawSegmentSurfacesOnSlices();
	}

	public void setDrawSegmentVoxelsOnSlices(boolean value, String panelGridId) {
		m_SurgeryContainer.setDrawSegmentVoxelsOnSlices(value);
	}

	public boolean getDrawSegmentVoxelsOnSlices() {
		return m_SurgeryContainer.getDrawSegmentVoxelsOnSlices();
	}

	public void resetCephAnalysisModels() {
		m_AnatomicLandmarkCollectionController.resetCephAnalysisModels();

	}

	public void setShowCephMeasurements(boolean set) {
		m_AnatomicLandmarkCollectionController
				.setCephMeasurementsVisibility(set);
	}

	public boolean getShowCephMeasurements() {
		return m_AnatomicLandmarkCollectionController
				.getCephMeasurementsVisibility();
	}

	/**
	 * This controller is passed along with the analysis name.
	 */
	public void updateCephAnalysisMeasurements(String ceph_analysis_name) {
		m_AnatomicLandmarkCollectionController
				.updateCephAnalysisMeasurements(this, ceph_analysis_name);
	}

	public HashMap<Integer, CephAnalysisMeasurementModel> getCephAnalysisMeasurementModels() {
		return m_AnatomicLandmarkCollectionController
				.getCephAnalysisMeasurementModels();

	}

	public CephAnalysisMeasurementModel addUserOwnDistanceMeasurement(
			String newMeasurementName, AnatomicLandmark p1,
			AnatomicLandmark p2) {
		return m_AnatomicLandmarkCollectionController
				.addUserOwnDistanceMeasurement(newMeasurementName, p1, p2);
	}

	public CephAnalysisMeasurementModel addUserOwnPointMovementMeasurement(
			String newMeasurementName, AnatomicLandmark p1) {
		return m_AnatomicLandmarkCollectionController
				.addUserOwnPointMovementMeasurement(newMeasurementName, p1);
	}

	public CephAnalysisMeasurementModel getUserDefinedMeasurement(
			AnatomicLandmark p) {
		return m_AnatomicLandmarkCollectionController
				.getUserDefinedMeasurement(p);
	}

	public ArrayList<CephAnalysisMeasurementModel> getUserDefinedMeasurements() {
		return m_AnatomicLandmarkCollectionController
				.getUserDefinedMeasurements();
	}

	public void removeDeletedUserDefinedMeasurements() {
		m_AnatomicLandmarkCollectionController
				.removeDeletedUserDefinedMeasurements();
	}

	/**
	 * Each measurement is marked for deletion and its row panel removed from the ceph container,
	 * then the landmark controller purges all marked measurements in one pass. A null list does
	 * nothing, and an empty list still triggers the purge.
	 */
	public void removeUserDefinedMeasurements(
			List<CephAnalysisMeasurementModel> cephAnalysisMeasurementModel) {
		if (cephAnalysisMeasurementModel != null) {

			cephAnalysisMeasurementModel.stream().forEach(meas -> {
				meas.toBeDeleted();
				m_CephContainer.removeUserDefinedMeasurementRowPanel(meas);
			});
			m_AnatomicLandmarkCollectionController
					.removeDeletedUserDefinedMeasurements();
		}

	}

	public void addCephAnalysisPlane(PlaneModel p) {
		m_AnatomicLandmarkCollectionController.addCephAnalysisPlane(p);
	}

	public void removeCephAnalysisPlane(int analysisPlaneType) {
		m_AnatomicLandmarkCollectionController
				.removeCephAnalysisPlane(analysisPlaneType);
	}

	public void updateCephAnalysisPlanes() {
		m_AnatomicLandmarkCollectionController.updateCephAnalysisPlanes();
	}

	public HashMap<Integer, PlaneModel> getCephAnalysisPlanes() {
		return m_AnatomicLandmarkCollectionController.getCephAnalysisPlanes();
	}

	public ArrayList<PlaneModel> getCephAnalysisPlanes(int anatomicPlane) {
		return m_AnatomicLandmarkCollectionController
				.getCephAnalysisPlanes(anatomicPlane);
	}

	public PlaneModel getCephAnalysisPlane(int type) {
		return m_AnatomicLandmarkCollectionController.getCephAnalysisPlane(type);
	}

	/**
	 * The renderer is refreshed first, then the slice views are regenerated for the key named by
	 * from, so both views show the same planes.
	 */
	public void updateVisibilityOfCephPlanes(boolean bReInit, String from) {
		m_RendererPanel.updateVisibilityOfCephPlanes(bReInit);
		regenerate(from);
	}

	/**
	 * Colours are pushed to the renderer before the slice views for from are regenerated.
	 */
	public void updateColorsOfCephPlanes(String from) {
		m_RendererPanel.updateJava3D();
		regenerate(from);
	}

	public void setImplantEditor(ImplantEditor implantEditor) {
		this.m_ImplantEditor = implantEditor;
	}

	public ImplantEditor getImplantEditor() {
		return m_ImplantEditor;
	}

	/**
	 * On cross-section keys, centric view is turned on for the active object and the centric event
	 * is fired with true even if setCentricViewMode returned false. Tangent sections are hidden
	 * and the implant editor's centric button is selected. Then, for every key, cube edit is left
	 * with mode 1000, the overlay is activated and the view is oriented with the angle reset.
	 */
	public void onToothNavigationSelected(String moduleKey, int overlayId) {
		if (Constant3D.keyOfCrossSec(moduleKey)) {
			setCentricViewMode(moduleKey, true, true);
			fireModeChangeEvent(moduleKey,
					93, true);
			showTangentCrossSection(moduleKey, false);
			getImplantEditor().m_ImplantEditorCentricViewButton.setSelected(true);
		}
		setCubeEditMode(moduleKey, false, 1000);
		activateSurfaceOverlay(overlayId);
		setOrientationAccordingToCurrentOverlayModel(moduleKey, true);
	}

	/**
	 * On cross-section keys, centric view is left, its button cleared and the axial view returned
	 * to teeth level. Other keys get their default view and their orientation reset. Cube edit is
	 * then left for every key.
	 */
	public void onToothNavigationDeselected(String moduleKey) {
		if (Constant3D.keyOfCrossSec(moduleKey)) {
			setCentricViewMode(moduleKey, false, false);
			fireModeChangeEvent(moduleKey,
					93, false);
			showTangentCrossSection(moduleKey, false);
			getImplantEditor().m_ImplantEditorCentricViewButton.setSelected(false);
			setAxialViewToTeethLevel();
		} else {
			setDefaultView(moduleKey);
			m_SliceFactory.getCorrectController(moduleKey).resetOrientationView();
		}
		setCubeEditMode(moduleKey, false, 1000);
	}

	/**
	 * Clears all length and angle measures.
	 */
	public void clearLengthsAndAngles(String modKey) {
		// get returns null for a key the factory does not hold, so modKey must be a registered
		// annotation key.
		AnnotationModel a = m_AnnoFactory.getAnnotationModels().get(modKey);
		a.clearAnglesAndLengths();
	}
}
