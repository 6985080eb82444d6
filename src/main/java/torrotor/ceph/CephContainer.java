/*
 * Holds the loaded bone-segment tree of a volume together with the cephalometric analysis state:
 * the selected analysis, its six analysis panels, the head orientation planes and the view preset
 * used for landmark placement. Data comes in through loadSurgeryData, which builds the root
 * segment and its child segments from the image controller, reads stored distance measurements and
 * creates the panels; later calls return the cached root until resetData runs. Landmark edits and
 * segment moves reach updateCephPointRelatedObjects, which recomputes left/right medians and hands
 * off to the static updater of the selected analysis. The coordinate helpers combine the recursive
 * segment matrix with the segment's head orientation to turn landmark points into world,
 * head-oriented or voxel coordinates for planes, Java 3D spheres, slice focus and the text export.
 */
package torrotor.ceph;

import com.sun.j3d.utils.geometry.Sphere;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.apache.commons.math3.util.Precision;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;

import torrotor.implant.ImplantPlanModel;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.ControlledShape3D;
import torrotor.renderer.RendererPanelRT;
import torrotor.surgery.PlaneModel;
import torrotor.surgery.SurgeryMath;
import torrotor.surgery.SurgeryTestVolumeGenerator;
import torrotor.ui.SlicePanel;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.AnatomicLandmarkCollection;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.melmetra.ImageGroupElem;
import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;

/**
 * This class manages everything ceph cloud related: it has all the planes and
 * associated models, and all the analysis panels.
 */
public class CephContainer implements ISegmentChangeListener, ModelChangeListener {

	/**
	 * Root of the segment tree; set by loadMainVolumeData and cleared by resetData. Most lookups
	 * and transforms start here and return null or fall back to the raw point while it is null.
	 */
	private CBoneSegment rootSegment_;

	/**
	 * Volume dimensions in voxels of the root image (width, height, frame count), zero until
	 * loadMainVolumeData runs. Multiplied by the matching resolution they give the volume extent
	 * in millimetres, which sizes the planes and drives the Z flip in voxel conversion.
	 */
	private int rootSizeX_ = 0;
	private int rootSizeY_ = 0;
	private int rootSizeZ_ = 0;

	/**
	 * Millimetres per voxel. All three are filled with the same pixel size, so the volume is
	 * treated as isotropic; getWorldPointAsVoxelPoint relies on this by scaling every axis with
	 * resZ_.
	 */
	private double resX_ = 0.0;
	private double resY_ = 0.0;
	private double resZ_ = 0.0;

	/**
	 * The image controller supplies images and voxel sizes, the action controller owns landmarks,
	 * measurements and planes, and the renderer panel only exists after setRendererPanel.
	 */
	private ImageController m_ImageController;
	private ActionController m_ActionController;
	private ImplantPlanModel m_ImplantPlanModel;
	private RendererPanelRT m_RendererPanel;

	/**
	 * Built lazily on first request from the full-size planes and reused until resetData, so a
	 * newly loaded volume rebuilds them.
	 */
	private PlaneModel verticalHeadOrientationPlane_ = null;
	private PlaneModel horizontalHeadOrientationPlane_ = null;

	/**
	 * All null until initAnalysisPanels runs inside loadSurgeryData and null again after
	 * resetData; callers of the panel getters must handle null.
	 */
	private CephAnalysisPerrottiPanel perrottiAnalysis_ = null;
	private CephAnalysisTransversalPanel transversalAnalysis_ = null;
	private CephAnalysisOrthognathicSurgeryPanel orthognathicSurgeryAnalysis_ = null;
	private CephAnalysisDelairePanel delaireAnalysis_ = null;
	private CephAnalysisRickettsPAPanel rickettsPAAnalysis_ = null;
	private CephAnalysisRickettsLateralPanel rickettsLateralAnalysis_ = null;

	/**
	 * Analysis identifiers compared with equals against currentAnalysis_. The selected one is also
	 * written into the export file name and header, so changing a value changes exported files.
	 */
	public static final String CEPH_ANALYSIS_TYPE_PERROTTI = "TFA Perrotti Analysis";
	public static final String CEPH_ANALYSIS_TYPE_TRANSVERSAL = "Transversal Analysis";
	public static final String CEPH_ANALYSIS_TYPE_RICKETTS_PA = "Ricketts PA";
	public static final String CEPH_ANALYSIS_TYPE_RICKETTS_LATERAL = "Ricketts Lateral";
	public static final String CEPH_ANALYSIS_TYPE_DELAIRE = "Delaire";
	public static final String CEPH_ANALYSIS_TYPE_ORTHOGNATHIC_SURGERY = "Orthognathic Surgery";

	/**
	 * Drives the landmark configuration, which panel is updated or exported, and which
	 * analysis-specific updater runs.
	 */
	private String currentAnalysis_ = CEPH_ANALYSIS_TYPE_PERROTTI;

	/**
	 * Read by sphere creation, plane placement and voxel conversion to decide whether head
	 * orientation and segment transforms are applied to landmark points.
	 */
	private boolean includeHeadOrientation_ = false;
	private boolean includeSegmentTransform_ = false;

	private boolean areCephAnalysisPlanesVisible_ = false;
	private boolean areCephAnalysisMeasurementsVisible_ = false;

	private boolean areHeadOrientationPlanesVisible_ = false;

	/**
	 * Guards loadSurgeryData: true only after loadMainVolumeData succeeded on an image with raw
	 * data; cleared by resetData and whenever loading throws.
	 */
	private boolean dataLoaded_ = false;

	public boolean isAccuracyMode_ = false;

	public CephContainer(ImageController imageController,
			ActionController actionController) {

		this.m_ActionController = actionController;
		this.m_ImageController = imageController;
		// The implant plan model comes from the action controller, so actionController must not be
		// null; the model is later used to update the nerve transform.
		this.m_ImplantPlanModel = m_ActionController.getImplantPlanModel();

		// Read once at construction from the accuracy-test property.
		this.isAccuracyMode_ = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ACCURACY_TEST_MODE);
	}

	/**
	 * Must be set before loadSurgeryData, which adds the root segment to this panel, and before
	 * updateCephalometricPointsVisibility is used.
	 */
	public void setRendererPanel(RendererPanelRT rp) {
		this.m_RendererPanel = rp;
	}

	public CBoneSegment getRootSegment() {
		return this.rootSegment_;
	}

	public ImageController getImageController() {
		return this.m_ImageController;
	}

	/**
	 * Clears the loaded volume so the next loadSurgeryData call reloads it. The selected analysis,
	 * include flags, visibility flags and view preset are kept.
	 */
	public void resetData() {

		this.rootSegment_ = null;

		this.rootSizeX_ = 0;
		this.rootSizeY_ = 0;
		this.rootSizeZ_ = 0;

		this.resX_ = 0;
		this.resY_ = 0;
		this.resZ_ = 0;

		this.verticalHeadOrientationPlane_ = null;
		this.horizontalHeadOrientationPlane_ = null;
		this.perrottiAnalysis_ = null;
		this.transversalAnalysis_ = null;
		this.orthognathicSurgeryAnalysis_ = null;
		this.delaireAnalysis_ = null;
		this.rickettsPAAnalysis_ = null;
		this.rickettsLateralAnalysis_ = null;

		this.dataLoaded_ = false;
	}

	public CephAnalysisPerrottiPanel getPerrottiAnalysisPanel() {
		return this.perrottiAnalysis_;
	}

	public CephAnalysisTransversalPanel getTransversalAnalysisPanel() {
		return this.transversalAnalysis_;
	}

	public CephAnalysisOrthognathicSurgeryPanel getOrthognathicSurgeryAnalysisPanel() {
		return this.orthognathicSurgeryAnalysis_;
	}

	public CephAnalysisDelairePanel getDelaireAnalysisPanel() {
		return this.delaireAnalysis_;
	}

	public CephAnalysisRickettsPAPanel getRickettsPAAnalysisPanel() {
		return this.rickettsPAAnalysis_;
	}

	public CephAnalysisRickettsLateralPanel getRickettsLateralAnalysisPanel() {
		return this.rickettsLateralAnalysis_;
	}

	/**
	 * Only records the flag; spheres and planes built earlier keep the coordinates computed at
	 * their creation.
	 */
	public void setIncludeHeadOrientation(boolean value) {
		this.includeHeadOrientation_ = value;
	}

	public void setIncludeSegmentTransform(boolean value) {
		this.includeSegmentTransform_ = value;
	}

	public boolean getIncludeHeadOrientation() {
		return this.includeHeadOrientation_;
	}

	public boolean getIncludeSegmentTransform() {
		return this.includeSegmentTransform_;
	}

	public boolean areCephAnalysisPlanesVisible() {
		return this.areCephAnalysisPlanesVisible_;
	}

	public boolean areCephAnalysisMeasurementsVisible() {
		return this.areCephAnalysisMeasurementsVisible_;
	}

	public boolean areHeadOrientationPlanesVisible() {
		return this.areHeadOrientationPlanesVisible_;
	}

	/**
	 * Only records the flag; unlike setVisibilityOfCephAnalysisPlanes it does not touch any plane
	 * or measurement model.
	 */
	public void setCephAnalysisMeasurementsVisible(boolean value) {
		this.areCephAnalysisMeasurementsVisible_ = value;
	}

	public void setHeadOrientationPlanesVisible(boolean value) {
		this.areHeadOrientationPlanesVisible_ = value;
	}

	/**
	 * Loads the volume once; a second call returns the cached root until resetData. The steps run
	 * in order: main volume and segments, registering the root as image 0 with the image
	 * controller, adding it to the renderer, then creating the panels.
	 */
	public CBoneSegment loadSurgeryData(int activeCubeID, CPatient patient) {

		if (dataLoaded_) {
			return rootSegment_;
		}

		try {

			// Cleared first so the previous volume's root is never returned from this load.
			this.rootSegment_ = null;

			CImage mainCimage = this.m_ImageController
					.getCImage(activeCubeID);

			CBoneSegment segment = loadMainVolumeData(mainCimage);

			m_ImageController.setCImage(segment, 0);

			// Needs setRendererPanel beforehand; any exception in these steps ends in the catch
			// below.
			this.m_RendererPanel.addSegment(rootSegment_);

			initAnalysisPanels(patient);

		} catch (Exception e) {
			// Any failure, including one during panel creation, leaves dataLoaded_ false so the
			// next call retries; the root already set by loadMainVolumeData may still be returned.
			this.dataLoaded_ = false;
		}
		return rootSegment_;
	}

	/**
	 * Loads the segments of the given volume if they have not been loaded yet.
	 *
	 * @return the root segment, or null if its children were already loaded
	 */
	public CBoneSegment fetchSurgeryData(int volumeCubeID, CPatient patient){

		// Unlike loadMainVolumeData, this wraps the image without touching rootSegment_, the sizes
		// or dataLoaded_; the wrapped segment is only returned, not stored.
		CImage cimage = m_ImageController.getCImage(volumeCubeID);

		CBoneSegment rootSegment = null;

		if (cimage instanceof CBoneSegment){
			rootSegment = (CBoneSegment)cimage;
		}else{
			rootSegment = new CBoneSegment(cimage);
		}
		// Marked as root before loading so loadSegmentsRecursively keeps this segment's own image
		// data.
		rootSegment.setRootSegment();

		// A segment that already has children counts as loaded, and null is returned instead of
		// the segment.
		if (!rootSegment.hasSegmentChilds()){
			loadSegmentsRecursively(rootSegment);
			return rootSegment;
		}	
		return null;
	}
	
	public RendererPanelRT getRendererPanel(){
		return this.m_RendererPanel;
	}

	/**
	 * Creates the panels of each CEPH analysis and adds the user defined
	 * measurements to the orthognathic surgery panel.
	 */
	private void initAnalysisPanels(CPatient patient) {
		// All six panels are rebuilt for the given patient every time a volume is loaded.
		perrottiAnalysis_ = new CephAnalysisPerrottiPanel(this.m_ActionController, patient);
		transversalAnalysis_ = new CephAnalysisTransversalPanel(this.m_ActionController, patient);
		delaireAnalysis_ = new CephAnalysisDelairePanel(this.m_ActionController, patient);
		rickettsPAAnalysis_ = new CephAnalysisRickettsPAPanel(this.m_ActionController, patient);
		rickettsLateralAnalysis_ = new CephAnalysisRickettsLateralPanel(this.m_ActionController, patient);
		orthognathicSurgeryAnalysis_ = new CephAnalysisOrthognathicSurgeryPanel(this.m_ActionController, patient);

		// User-defined measurements already held by the action controller are restored as rows on
		// the orthognathic surgery panel only.
		ArrayList<CephAnalysisMeasurementModel> userMeasurements = m_ActionController.getUserDefinedMeasurements();
		if (userMeasurements != null && userMeasurements.size() > 0) {
			for (CephAnalysisMeasurementModel model : userMeasurements) {
				orthognathicSurgeryAnalysis_.addNewUserDefinedMeasurementRowPanel(model);
			}
		}

		// Each user-defined landmark gets a point-movement measurement, created through the action
		// controller and named after the landmark, plus a matching row.
		ArrayList<AnatomicLandmark> userLandmarks = m_ActionController.getUserDefinedLandmarks();
		if (userLandmarks != null && userLandmarks.size() > 0) {
			for (AnatomicLandmark lm : userLandmarks) {
				CephAnalysisMeasurementModel model = m_ActionController.addUserOwnPointMovementMeasurement(lm.getName(), lm);
				orthognathicSurgeryAnalysis_.addNewUserDefinedMeasurementRowPanel(model);
			}
		}
	}

	/**
	 * Fills sizes and resolution from the image, wraps it as the root segment, loads its children
	 * if it has none and reads stored distance measurements. With a null image or no raw image
	 * nothing changes and the current rootSegment_ is returned.
	 */
	public CBoneSegment loadMainVolumeData(CImage cimage) {

		if (cimage != null && cimage.getRawImage() != null) {

			this.rootSizeX_ = cimage.getRawImage().getWidth();
			this.rootSizeY_ = cimage.getRawImage().getHeight();
			this.rootSizeZ_ = cimage.getRawImage().getNumFrames();

			double res = cimage.getPixelSize_mm();

			this.resX_ = res;
			this.resY_ = res;
			this.resZ_ = res;
			
			// An image that is already a bone segment is reused, so its existing children are
			// kept; otherwise a new segment wraps it.
			if (cimage instanceof CBoneSegment){
				this.rootSegment_ = (CBoneSegment)cimage;
			}else{
				this.rootSegment_ = new CBoneSegment(cimage);
			}
			this.rootSegment_.setRootSegment();
			cimage = rootSegment_;

			if (!this.rootSegment_.hasSegmentChilds()) {
				loadSegmentsRecursively(this.rootSegment_);
			} else {
				System.out
				.println("Segment childs were already loaded -> no need to reload...");
			}
			// Must follow the assignment of rootSegment_, since loadMeasurements reads the root's
			// groups and landmarks.
			loadMeasurements();

			this.dataLoaded_ = true;
		}
		return this.rootSegment_;
	}

	/**
	 * Read cephalometric points from a txt file - this is ONLY if we have a
	 * test volume but need set the points from the accuracy test...
	 */
	public void downloadCephPointsForAccuracyTestMode() {

		// Only text files are offered, and only the first selected file is read.
		RxFileFilter ff = new RxFileFilter(new String[]{"txt"});
		File importDir = null;

		File[] files = UITools.openFileChooser(null, ff, importDir, "Select accuracy test input file",
				RxText.L_OPEN, false, true, false, false, true);

		if (files != null && files.length > 0) {

			ArrayList<SurgeryTestVolumeGenerator.TestLandmark> points = SurgeryTestVolumeGenerator
					.readAccuracyTestLandmarksFromFile(files[0].getAbsolutePath());

			// Each numeric code in the file is mapped to a landmark type by the chain below; the
			// codes are distinct, so at most one branch matches, and a code not listed leaves type
			// null.
			for (SurgeryTestVolumeGenerator.TestLandmark p : points) {

				AnatomicLandmark.Type type = null;

				if (p.getType() == 3) {
					type = AnatomicLandmark.Type.LEFT_ORBITALE;
				}
				if (p.getType() == 4) {
					type = AnatomicLandmark.Type.LEFT_PORION;
				}
				if (p.getType() == 5) {
					type = AnatomicLandmark.Type.RIGHT_PORION;
				}
				if (p.getType() == 10) {
					type = AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE;
				}
				if (p.getType() == 6) {
					type = AnatomicLandmark.Type.SELLA;
				}
				if (p.getType() == 2) {
					type = AnatomicLandmark.Type.NASION;
				}
				if (p.getType() == 7) {
					type = AnatomicLandmark.Type.A;
				}
				if (p.getType() == 8) {
					type = AnatomicLandmark.Type.B;
				}
				if (p.getType() == 9) {
					type = AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS;
				}
				if (p.getType() == 20) {
					type = AnatomicLandmark.Type.SEGMENTATION_POINT_RIGHT;
				}
				if (p.getType() == 19) {
					type = AnatomicLandmark.Type.SEGMENTATION_POINT_FRONT;
				}
				if (p.getType() == 18) {
					type = AnatomicLandmark.Type.SEGMENTATION_POINT_LEFT;
				}
				if (p.getType() == 11) {
					type = AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_LEFT;
				}
				if (p.getType() == 12) {
					type = AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_RIGHT;
				}
				if (p.getType() == 21) {
					type = AnatomicLandmark.Type.POGONION;
				}
				if (p.getType() == 31) {
					type = AnatomicLandmark.Type.LEFT_GONION;
				}
				if (p.getType() == 32) {
					type = AnatomicLandmark.Type.RIGHT_GONION;
				}
				if (p.getType() == 35) {
					type = AnatomicLandmark.Type.CENTER_OF_LOWER_INCISORS;
				}
				if (p.getType() == 13) {
					type = AnatomicLandmark.Type.MENTON;
				}
				if (p.getType() == 30) {
					type = AnatomicLandmark.Type.GNATHION;
				}
				if (p.getType() == 50) {
					type = AnatomicLandmark.Type.JUGALE_LEFT;
				}
				if (p.getType() == 51) {
					type = AnatomicLandmark.Type.JUGALE_RIGHT;
				}
				if (p.getType() == 62) {
					type = AnatomicLandmark.Type.UPPER_MOLAR_CRESTAL_LEFT;
				}
				if (p.getType() == 61) {
					type = AnatomicLandmark.Type.UPPER_MOLAR_CRESTAL_RIGHT;
				}
				if (p.getType() == 56) {
					type = AnatomicLandmark.Type.UPPER_INCISOR_APEX_LEFT;
				}
				if (p.getType() == 55) {
					type = AnatomicLandmark.Type.UPPER_INCISOR_APEX_RIGHT;
				}
				if (p.getType() == 54) {
					type = AnatomicLandmark.Type.UPPER_INCISOR_EDGE_LEFT;
				}
				if (p.getType() == 53) {
					type = AnatomicLandmark.Type.UPPER_INCISOR_EDGE_RIGHT;
				}

				if (p.getType() == 60) {
					type = AnatomicLandmark.Type.LOWER_INCISOR_APEX_LEFT;
				}
				if (p.getType() == 59) {
					type = AnatomicLandmark.Type.LOWER_INCISOR_APEX_RIGHT;
				}
				if (p.getType() == 58) {
					type = AnatomicLandmark.Type.LOWER_INCISOR_EDGE_LEFT;
				}
				if (p.getType() == 57) {
					type = AnatomicLandmark.Type.LOWER_INCISOR_EDGE_RIGHT;
				}

				if (p.getType() == 28) {
					type = AnatomicLandmark.Type.RIGHT_ORBITALE;
				}

				// Teeth
				if (p.getType() == 183) {
					type = AnatomicLandmark.Type.TOOTH_23;
				}
				if (p.getType() == 15) {
					type = AnatomicLandmark.Type.TOOTH_25;
				}
				if (p.getType() == 36) {
					type = AnatomicLandmark.Type.TOOTH_26;
				}

				if (p.getType() == 182) {
					type = AnatomicLandmark.Type.TOOTH_13;
				}
				if (p.getType() == 14) {
					type = AnatomicLandmark.Type.TOOTH_15;
				}
				if (p.getType() == 38) {
					type = AnatomicLandmark.Type.TOOTH_16;
				}

				if (p.getType() == 184) {
					type = AnatomicLandmark.Type.TOOTH_33;
				}
				if (p.getType() == 16) {
					type = AnatomicLandmark.Type.TOOTH_35;
				}
				if (p.getType() == 37) {
					type = AnatomicLandmark.Type.TOOTH_36;
				}

				if (p.getType() == 185) {
					type = AnatomicLandmark.Type.TOOTH_43;
				}
				if (p.getType() == 17) {
					type = AnatomicLandmark.Type.TOOTH_45;
				}
				if (p.getType() == 39) {
					type = AnatomicLandmark.Type.TOOTH_46;
				}

				if (p.getType() == 160) {
					type = AnatomicLandmark.Type.FOSSA_16;
				}
				if (p.getType() == 161) {
					type = AnatomicLandmark.Type.FOSSA_26;
				}

				if (p.getType() == 165) {
					type = AnatomicLandmark.Type.FOSSA_36;
				}
				if (p.getType() == 164) {
					type = AnatomicLandmark.Type.FOSSA_46;
				}

				if (p.getType() == 158) {
					type = AnatomicLandmark.Type.R16;
				}
				if (p.getType() == 159) {
					type = AnatomicLandmark.Type.R26;
				}

				if (p.getType() == 163) {
					type = AnatomicLandmark.Type.R36;
				}
				if (p.getType() == 162) {
					type = AnatomicLandmark.Type.R46;
				}

				if (p.getType() == 156) {
					type = AnatomicLandmark.Type.RPP;
				}
				if (p.getType() == 157) {
					type = AnatomicLandmark.Type.LPP;
				}

				if (p.getType() == 166) {
					type = AnatomicLandmark.Type.MESIOLINGUAL_CUSP_16;
				}
				if (p.getType() == 167) {
					type = AnatomicLandmark.Type.MESIOLINGUAL_CUSP_26;
				}

				if (p.getType() == 180) {
					type = AnatomicLandmark.Type.CONDYLION_LEFT;
				}
				if (p.getType() == 181) {
					type = AnatomicLandmark.Type.CONDYLION_RIGHT;
				}

				// Points for which the action controller returns no landmark are skipped without
				// error.
				AnatomicLandmark landmark = this.m_ActionController
						.getLandmarkOfType(type);

				if (landmark != null) {
					landmark.setPoint(p.getPoint());

					// add it to its owner segment.
					// If no owner was defined, add it to the current image.
					CBoneSegment landMarkOwner = getSegmentAnatomicLandmarkIsToBeAdded(landmark);

					CImage tmpLandmarkOwner = landMarkOwner;

					// Falls back to the image controller's current image;
					// getSegmentAnatomicLandmarkIsToBeAdded returns null here only when no root
					// segment is loaded.
					if (tmpLandmarkOwner == null) {
						tmpLandmarkOwner = m_ImageController.getCImage();
					}

					// An annotation number below 1 adds the landmark's annotation to the owner;
					// otherwise a fresh annotation is created from the landmark and stored under
					// its number with updateAnnotation.
					if (landmark.getCAnnotation().getAnnotationNumber() < 1) {
						tmpLandmarkOwner.addAnnotation(landmark
								.getCAnnotation());
					} else {

						CAnnotation newAnno = landmark.createNewCAnnotation();
						tmpLandmarkOwner.updateAnnotation(newAnno,
								newAnno.getAnnotationNumber());
					}

					// In both branches the annotation records the owner's image ID.
					landmark.getCAnnotation().getAnnotation()
					.setImageID(tmpLandmarkOwner.getImageID());

					// Medians and analysis objects are refreshed per landmark, while listeners are
					// notified once after the whole file.
					updateCephPointRelatedObjects(landmark);
				}
			}
			m_ActionController.fireAnatomicLandmarkCollectionChangedEvent();
		}
	}

	/**
	 * Loads subsegments recursively.
	 */
	public void loadSegmentsRecursively(CBoneSegment parentSegment) {

		RxLogWriter.LOG.debug("Loading segment data for: "
				+ parentSegment.getImageID());

		// image group type 2: surgery segments
		CImageGroup surgeryGroup = parentSegment
				.getFirstImageGroupByType(2);
		if (surgeryGroup != null) {
			LinkedList<ImageGroupElem> firstLevelSubSegments = surgeryGroup
					.getGroupElements();
			if (firstLevelSubSegments != null
					&& firstLevelSubSegments.isEmpty() == false) {
				// Only elements with a positive group position, status 1 and an image ID other
				// than the parent's are loaded; skipping the parent's own ID keeps the recursion
				// from loading the parent again as its own child.
				for (ImageGroupElem element : firstLevelSubSegments) {
					int imageId = element.getImageID();

					if (element.getGroupPosition() > 0 &&
							imageId != parentSegment.getImageID()
							&& element.getStatus() == 1) {

						CImage cimage = null;
						CBoneSegment segment = null;

						// Non-positive image IDs are never fetched and end in the no-data log
						// below.
						if (imageId > 0) {
							RxLogWriter.LOG.debug("Loading sub segment im data: "
									+ imageId
									+ " element ID: "
									+ element.getElementID()
									+ ", parent ID: "
									+ parentSegment.getImageID());
							ImageInfo imInfo = new ImageInfo();
							imInfo.setImageID(imageId);
							imInfo.setImageSubType(150);

							// A failed fetch is printed and skipped, so one bad child does not
							// stop its siblings from loading.
							try {
								cimage = this.m_ImageController
										.getImagingProxy().getCImage(imInfo,
												true, false);
								segment = new CBoneSegment(cimage);
							} catch (Exception e) {
								e.printStackTrace(System.out);
							}
						}

						// The child is filled depth-first before it is attached, so a segment
						// joins its parent only with its own subtree complete.
						if (segment != null) {
							segment.setParent(parentSegment);
							loadSegmentsRecursively(segment);
							parentSegment.addChildSegment(segment);
						} else {
							RxLogWriter.LOG.debug("DEBUG Surg: no data found with image id: "
									+ imageId);
						}
					}
				}
			}
		}
		boolean hasSegmentChilds = parentSegment.hasSegmentChilds();

		// non-root segments with children drop their own image data
		if (!parentSegment.isRootSegment() && hasSegmentChilds) {
			parentSegment.resetImageData();
		}
	}

	/**
	 * Rebuilds user distance measurements from the root's measurement groups by matching each
	 * group element's annotation ID against the annotation IDs of the root's landmarks. Exactly
	 * two matches create a measurement named after the group, more than two are logged and
	 * ignored, and fewer create nothing.
	 */
	private void loadMeasurements() {
		// image group type 7: measurements
		LinkedList<CImageGroup> measurementGroups = rootSegment_
				.getImageGroupsByType(7);

		for (CImageGroup surgeryGroup : measurementGroups) {
			if (surgeryGroup != null) {
				LinkedList<ImageGroupElem> elements = surgeryGroup.getGroupElements();
				if (elements != null && elements.isEmpty() == false) {
					ArrayList<AnatomicLandmark> landmarksInMeasurement = new ArrayList<AnatomicLandmark>();
					AnatomicLandmarkCollection landmarkCollection = rootSegment_.getAnatomicLandmarkCollection();
					// The landmark list is the outer loop, so the two points keep the landmark
					// collection's order rather than the group's element order, and a landmark
					// matched by two elements is added twice.
					ArrayList<AnatomicLandmark> landmarks = landmarkCollection.getLandmarks(-1);
					if (landmarks != null && landmarks.isEmpty() == false) {
						for (AnatomicLandmark landmark : landmarks) {
							for (ImageGroupElem element : elements) {
								// Element annotation IDs of 0 or below never match, even when a
								// landmark's ID is also 0 or below.
								if (landmark.getCAnnotation().getAnnotationID() == element.getAnnotationID() &&
										element.getAnnotationID() > 0) {
									landmarksInMeasurement.add(landmark);
								}
							}
						}
					}
					// measurement lines only allowed for 2 points
					if (landmarksInMeasurement != null &&
							landmarksInMeasurement.size() > 1) {

						if (landmarksInMeasurement.size() == 2) {
							m_ActionController.addUserOwnDistanceMeasurement(surgeryGroup.getGroup().getGroupName(),
									landmarksInMeasurement.get(0), landmarksInMeasurement.get(1));
						} else {
							RxLogWriter.LOG.warn("Exception: encountered unknown measurement annotation with too many landmarks: "
									+ landmarksInMeasurement.size());
						}
					}
				}
			}
		}
	}

	/**
	 *
	 * Ceph analysis methods
	 */

	public void setSelectedAnalysis(String selectedAnalysis) {

		// Must be set first because the landmark configuration passed on below is derived from it.
		this.currentAnalysis_ = selectedAnalysis;

		// Models are reset before the new configuration is set, and measurements are then
		// recomputed for the new analysis.
		this.m_ActionController.resetCephAnalysisModels();

		this.m_ActionController
		.setSelectedAnalysisLandmarkConfiguration(this.getAnatomicLandmarkConfigurationOfSelectedAnalysis());

		this.m_ActionController
		.updateCephAnalysisMeasurements(this.currentAnalysis_);
	}

	public String getSelectedAnalysis() {
		return this.currentAnalysis_;
	}

	/**
	 * Maps the selected analysis name to its landmark configuration number; a name not in the list
	 * yields -1. getLandmarksOfSelectedAnalysis returns the same mapping.
	 */
	public int getAnatomicLandmarkConfigurationOfSelectedAnalysis() {
		if (this.currentAnalysis_.equals(CEPH_ANALYSIS_TYPE_PERROTTI)) {
			return 29;
		} else if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_ORTHOGNATHIC_SURGERY)) {
			return 30;
		} else if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_TRANSVERSAL)) {
			return 35;
		} else if (this.currentAnalysis_.equals(CEPH_ANALYSIS_TYPE_DELAIRE)) {
			return 31;
		} else if (this.currentAnalysis_.equals(CEPH_ANALYSIS_TYPE_RICKETTS_PA)) {
			return 32;
		} else if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_RICKETTS_LATERAL)) {
			return 33;
		}
		return -1;
	}

	/**
	 * Uses the full-size plane (no inset); if no image is loaded yet the corner array holds four
	 * nulls.
	 */
	public PlaneModel getVerticalHeadOrientationPlane() {

		if (this.verticalHeadOrientationPlane_ == null) {
			Vector3d[] vc = this.createVerticalPlane(false);
			this.verticalHeadOrientationPlane_ = new PlaneModel(
					PlaneModel.TYPE_VERTICAL_HEAD_ORIENTATION_PLANE, -1, vc[0],
					vc[1], vc[2], vc[3], false, 0.5f);
		}

		return this.verticalHeadOrientationPlane_;
	}

	public PlaneModel getHorizontalHeadOrientationPlane() {
		if (this.horizontalHeadOrientationPlane_ == null) {
			Vector3d[] hc = this.createHorizontalPlane(false);
			this.horizontalHeadOrientationPlane_ = new PlaneModel(
					PlaneModel.TYPE_HORIZONTAL_HEAD_ORIENTATION_PLANE, -1,
					hc[0], hc[1], hc[2], hc[3], false, 0.5f);
		}

		return this.horizontalHeadOrientationPlane_;
	}

	/**
	 * Null before any volume is loaded; otherwise the root segment supplies the matrix.
	 */
	public Matrix4d getHeadOrientationInWorld() {

		if (this.rootSegment_ == null) {
			return null;
		}

		return this.rootSegment_.getHeadOrientationInWorld();
	}

	/**
	 * Same mapping as getAnatomicLandmarkConfigurationOfSelectedAnalysis;
	 * updateCephPointRelatedObjects uses this one to select the landmarks it updates.
	 */
	public int getLandmarksOfSelectedAnalysis() {
		if (currentAnalysis_.equals(CEPH_ANALYSIS_TYPE_PERROTTI)) {
			return 29;
		} else if (currentAnalysis_
				.equals(CephContainer.CEPH_ANALYSIS_TYPE_ORTHOGNATHIC_SURGERY)) {
			return 30;
		} else if (currentAnalysis_.equals(CEPH_ANALYSIS_TYPE_TRANSVERSAL)) {
			return 35;
		} else if (currentAnalysis_.equals(CEPH_ANALYSIS_TYPE_DELAIRE)) {
			return 31;
		} else if (currentAnalysis_.equals(CEPH_ANALYSIS_TYPE_RICKETTS_PA)) {
			return 32;
		} else if (currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_RICKETTS_LATERAL)) {
			return 33;
		}
		return -1;
	}

	/**
	 * Returns one detachable sphere group per defined landmark of the given configuration,
	 * positioned with the container's include flags; the list is empty when the action controller
	 * has ceph points hidden.
	 */
	public ArrayList<BranchGroup> getCephPointsBranchGroups(int conf) {

		ArrayList<BranchGroup> bgs = new ArrayList<BranchGroup>();
		ArrayList<AnatomicLandmark> landmarks = m_ActionController
				.getAnatomicLandmarks(conf);
		if (this.m_ActionController.getShowCephPoints()) {
			for (AnatomicLandmark landmark : landmarks) {
				if (landmark.isUndefined() == false) {
					BranchGroup bg = createSphereBranchGroup(landmark,
							includeHeadOrientation_, includeSegmentTransform_);
					bgs.add(bg);
				}
			}
		}
		return bgs;
	}

	/**
	 * Every root tip gets a sphere, independent of the show-ceph-points flag.
	 */
	public ArrayList<BranchGroup> getRootTipBranchGroups() {
		ArrayList<BranchGroup> bgs = new ArrayList<BranchGroup>();
		for (AnatomicLandmark landmark : this.m_ActionController.getRootTips()) {
			BranchGroup bg = createSphereBranchGroup(landmark,
					includeHeadOrientation_, includeSegmentTransform_);
			bgs.add(bg);
		}
		return bgs;
	}

	/**
	 * Collects the shapes of all valid analysis measurement models, plus valid user-defined
	 * measurements when the selected analysis is orthognathic surgery; invalid models are left
	 * out.
	 */
	public ArrayList<BranchGroup> getCephAnnotationBranchGroups() {
		ArrayList<BranchGroup> bgs = new ArrayList<BranchGroup>();
		HashMap<Integer, CephAnalysisMeasurementModel> measurementModels = m_ActionController
				.getCephAnalysisMeasurementModels();
		if (measurementModels != null) {
			for (Integer key : measurementModels.keySet()) {
				CephAnalysisMeasurementModel model = measurementModels.get(key);
				if (model.isValid()) {
					BranchGroup bg = model.getMeasurementShape();
					bgs.add(bg);
				}
			}
		}

		if (m_ActionController.getCephContainer().getSelectedAnalysis()
				.equals(CephContainer.CEPH_ANALYSIS_TYPE_ORTHOGNATHIC_SURGERY)) {
			ArrayList<CephAnalysisMeasurementModel> userDefinedMeasurementModels = m_ActionController
					.getUserDefinedMeasurements();

			if (userDefinedMeasurementModels != null) {
				for (CephAnalysisMeasurementModel model : userDefinedMeasurementModels) {
					if (model.isValid()) {
						BranchGroup bg = model.getMeasurementShape();
						bgs.add(bg);
					}
				}
			}
		}

		return bgs;
	}

	/**
	 * Creates a sphere (ceph point) at the given anatomical landmark coordinate
	 *
	 * @param landmark
	 *            AnatomicLandmark
	 * @return BranchGroup containing the sphere
	 */
	protected BranchGroup createSphereBranchGroup(AnatomicLandmark landmark,
			boolean includeHeadOrientation, boolean includeSegmentTransform) {

		// create an approximation of a sphere
		Sphere sphere = new Sphere(1.5f);

		// The sphere colour is the landmark colour converted to float components.
		Color3f color3f = new Color3f(landmark.getColor());
		Appearance sphereAppearance = ControlledShape3D.createAppearance(
				color3f.x, color3f.y, color3f.z);

		sphere.setCapability(19);
		sphere.setCapability(15);

		sphere.setAppearance(sphereAppearance);

		// The sphere stays at its local origin and is placed only by this translation, taken from
		// the landmark point transformed with the given flags.
		Point3d point = getTransformedCoordinatesOfAnatomicLandmark(landmark,
				includeHeadOrientation, includeSegmentTransform);
		Transform3D t = new Transform3D();
		t.setTranslation(new Vector3d(point.x, point.y, point.z));

		TransformGroup pointTransformGroup = new TransformGroup();

		// Write and children capabilities let the transform and contents be changed after the
		// group is live in the scene graph.
		pointTransformGroup
		.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		pointTransformGroup
		.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		pointTransformGroup
		.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		pointTransformGroup
		.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

		pointTransformGroup.setTransform(t);

		pointTransformGroup.addChild(sphere);

		BranchGroup bg = new BranchGroup();
		// ALLOW_DETACH lets the group be removed again from a live scene.
		bg.setCapability(BranchGroup.ALLOW_DETACH);

		bg.addChild(pointTransformGroup);

		return bg;
	}

	/**
	 * Get the current anatomic landmarks as transformed voxel coordinates
	 */

	public HashMap<AnatomicLandmark, Point3d> getAnatomicLandmarksAsTransformedVoxelPoints() {

		// Head orientation is always left out here while segment transforms follow
		// includeSegmentTransform_, and each landmark uses its own owner segment. The map is empty
		// when no landmark configuration is current (-1).
		HashMap<AnatomicLandmark, Point3d> points = new HashMap<AnatomicLandmark, Point3d>();

		double pixelSize = this.m_ImageController.getPixelSizeMM();
		int sizeZ = this.m_ImageController.getSizeZ();

		int conf = this.m_ActionController.getCurrentLandmarkConfiguration();

		if (conf == -1) {
			return points;
		}

		for (AnatomicLandmark landmark : this.m_ActionController.getAnatomicLandmarks(conf)) {
			if (landmark.isUndefined() == false) {
				Point3d voxelPoint = getAnatomicLandmarkAsTransformedVoxelPoint(landmark,
						getOwnerSegmentOfAnatomicLandmark(landmark),
						pixelSize, sizeZ, false, includeSegmentTransform_);
				points.put(landmark, voxelPoint);
			}
		}
		return points;
	}

	/**
	 * Get the given anatomic landmark as transformed voxel coordinates, or null
	 * if it is undefined
	 */

	public Point3d getAnatomicLandmarkAsTransformedVoxelPoint(AnatomicLandmark landmark, CBoneSegment owner,
			double pixelSize, int sizeZ, boolean includeHeadOrientation, boolean includeSegmentTransform) {

		// Converts millimetres to voxels and flips Z: with pixelSize 0.4 and sizeZ 400, a point at
		// z = 20 mm becomes 50 voxels and then 400 - 50 = 350.
		if (!landmark.isUndefined()) {

			Point3d voxelPoint = getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(landmark,
					owner, includeHeadOrientation, includeSegmentTransform);

			voxelPoint.scale(1.0 / pixelSize);
			voxelPoint.z = (float) (sizeZ - voxelPoint.z);
			return voxelPoint;
		}
		return null;
	}


	/**
	 * Root tips are always transformed in the root segment's space without head orientation, then
	 * scaled and flipped like the landmark voxel points.
	 */
	public HashMap<AnatomicLandmark, Point3d> getRootTipsAsTransformedVoxelPoints() {

		HashMap<AnatomicLandmark, Point3d> points = new HashMap<AnatomicLandmark, Point3d>();

		double pixelSize = this.m_ImageController.getPixelSizeMM();
		int sizeZ = this.m_ImageController.getSizeZ();

		for (AnatomicLandmark landmark : this.m_ActionController.getRootTips()) {

			Point3d voxelPoint = getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(landmark,
					rootSegment_, false, includeSegmentTransform_);

			voxelPoint.scale(1.0 / pixelSize);
			voxelPoint.z = (float) (sizeZ - voxelPoint.z);
			points.put(landmark, voxelPoint);
		}

		return points;
	}

	/**
	 * Centres a slice panel on a landmark. An undefined mandible rotation axis point falls back to
	 * the condylion of the same side; any other undefined landmark returns without moving the
	 * panel.
	 */
	public void focusOnPoint(AnatomicLandmark landmark, SlicePanel panel) {

		if (landmark == null) {
			return;
		}

		Point3d focusOnPoint = null;

		// Checks for visualization of artificial points (mandible rotation
		// axis)
		if (landmark.isUndefined()) {

			if (landmark.getType() == AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_LEFT) {
				AnatomicLandmark coL = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.CONDYLION_LEFT);
				if (coL.isUndefined() == false) {
					focusOnPoint = coL.getPoint();
				}
			} else if (landmark.getType() == AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_RIGHT) {
				AnatomicLandmark coR = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.CONDYLION_RIGHT);
				if (coR.isUndefined() == false) {
					focusOnPoint = coR.getPoint();
				}
			} else {
				return;
			}

		}

		// When the substitute condylion is undefined too, the landmark's own point is tried, and
		// nothing happens if that is null.
		if (focusOnPoint == null) {
			focusOnPoint = landmark.getPoint();
		}

		if (focusOnPoint != null) {

			int zSize = this.m_ImageController.getVoxelCube(0).getSizeZ();
			double pixelSize = this.m_ImageController.getPixelSizeMM();

			// The root's recursive segment matrix is applied first and its rotation-only head
			// orientation is prepended, the same order createTransformationMatrix uses.
			Matrix4d transformationMatrix = createTransformationMatrix(rootSegment_,
					false, true);

			Matrix4d headOrientationMatrix = rootSegment_
					.getHeadOrientationRotationInWorld();

			if (headOrientationMatrix != null) {
				transformationMatrix.mul(headOrientationMatrix,
						transformationMatrix);
			}

			transformationMatrix.transform(focusOnPoint);

			focusOnPoint.scale(1.0 / pixelSize);

			// flip point also
			focusOnPoint.z = (float) (zSize - focusOnPoint.z);

			// The slice panel takes components in (y, z, x) order: voxel (10, 20, 350) becomes
			// (20, 350, 10).
			Point3d closestPnt = new Point3d(focusOnPoint.y, focusOnPoint.z,
					focusOnPoint.x);

			panel.focusOnPoint(closestPnt);
		}
	}

	/**
	 * Returns the parent of an anatomical landmark or the root segment if the
	 * position came from a calculated ceph point.
	 */

	public CBoneSegment getOwnerSegmentOfAnatomicLandmark(AnatomicLandmark landmark) {
		if (landmark == null) {
			return null;
		}

		// TODO: not perfect - need to think if maybe some calculated point may
		// have an owner in future.
		if (landmark.getType().isCalculatedPoint()) {
			return rootSegment_;
		} else {
			// Null when no segment in the tree holds the landmark's annotation; the plane getters
			// then fall back to the root.
			return getOwnerSegmentOfAnnotation(landmark.getCAnnotation());
		}
	}

	/**
	 * When a new anatomic landmark has to be added, this method detects the
	 * owner of this landmark. I.e. if you add mandibulePorionLeft, the owner
	 * could be the segment with the configuration of Type Mandible.
	 */
	public CBoneSegment getSegmentAnatomicLandmarkIsToBeAdded(AnatomicLandmark lm) {

		// Returns null only when there is no root or no landmark; otherwise the root is the
		// fallback.
		if (rootSegment_ == null || lm == null) {
			return null;
		}

		// Segments are tried in the order returned; the first one with raw data whose
		// configuration contains a landmark of the same type wins.
		ArrayList<CBoneSegment> segments = rootSegment_
				.getChildSegmentsRecursively(true);

		for (CBoneSegment segment : segments) {
			if (segment.getRawData() == null) {
				continue;
			}

			// The segment type is looked up in SegmentLandmarkMap to find the landmark
			// configuration that segment provides.
			Integer provider = AnatomicLandmarkConfigurationProvider.SegmentLandmarkMap
					.get(segment.getType());

			ArrayList<AnatomicLandmark> landmarks = m_ActionController
					.getAnatomicLandmarks(provider);

			for (AnatomicLandmark landmark : landmarks) {
				if (landmark.getType() == lm.getType()) {
					return segment;
				}
			}
		}

		return rootSegment_;
	}

	/**
	 * Returns the segment owning the given annotation.
	 */
	public CBoneSegment getOwnerSegmentOfAnnotation(CAnnotation annotation) {

		if (rootSegment_ == null || annotation == null) {
			return null;
		}

		// The root is appended after its descendants, so a child holding the annotation is
		// returned before the root.
		ArrayList<CBoneSegment> segments = rootSegment_
				.getChildSegmentsRecursively(false);

		segments.add(rootSegment_);

		for (CBoneSegment segment : segments) {
			if (segment.getCAnnotations().contains(annotation)) {
				return segment;
			}
		}

		return null;
	}

	/**
	 * Returns the segment with the type specified in the parameter.
	 */
	public CBoneSegment getSpecificSegment(int type) {

		if (rootSegment_ == null) {
			return null;
		}

		ArrayList<CBoneSegment> segments = rootSegment_
				.getChildSegmentsRecursively(false);

		// The root is checked last, so a descendant of the wanted type is preferred; null if no
		// segment matches.
		segments.add(rootSegment_);

		for (CBoneSegment segment : segments) {
			if (segment.getType() == type) {
				return segment;
			}
		}

		return null;
	}

	/**
	 * Checks if anatomical landmark belongs to a specific segment or one of
	 * their children in the case of having sub segments.
	 */

	public boolean checkIfAnatomicLandmarkBelongsToSpecificSegment(AnatomicLandmark landmark,
			CBoneSegment segment) {
		// Searches the given segment and all its descendants; returns false whenever no root is
		// loaded, even if a segment is given.
		CAnnotation annotation = landmark.getCAnnotation();

		if (rootSegment_ == null || annotation == null) {
			return false;
		}

		ArrayList<CBoneSegment> segments = segment
				.getChildSegmentsRecursively(false);

		segments.add(segment);

		for (CBoneSegment s : segments) {
			if (s.getCAnnotations().contains(annotation)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Recomputes everything derived from landmarks for the selected analysis. A null argument
	 * means a full refresh of every median pair and the mandible rotation axis; a single landmark
	 * updates only its own pair and, for a rotation axis point, the axis.
	 */
	public void updateCephPointRelatedObjects(AnatomicLandmark newLandmark) {

		ArrayList<AnatomicLandmark> landmarks = this.m_ActionController
				.getAnatomicLandmarks(getLandmarksOfSelectedAnalysis());

		// Nothing is calculated if neither feature is licensed.
		if (!m_ImageController.getModule().m_App
				.isFeatureLicensed(190)
				&& !m_ImageController.getModule().m_App
				.isFeatureLicensed(191) ) {
			return;
		}

		// update calculated points
		if (newLandmark == null) {
			for (AnatomicLandmark landmark : landmarks) {
				updateMedianPoints(landmark);
			}
		} else {
			updateMedianPoints(newLandmark);
		}

		// update mandible rotation axis.
		if (newLandmark == null
				|| newLandmark.getType() == AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_LEFT
				|| newLandmark.getType() == AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_RIGHT) {
			m_ImageController.mandibleRotationAxisChanged();
		}

		// For a user-defined landmark the measurement is rebuilt: any existing row is removed, a
		// new point-movement model is created and computed, and a new row added, so each landmark
		// keeps a single row.
		if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_ORTHOGNATHIC_SURGERY)) {

			if (newLandmark != null &&
					newLandmark.getType() == AnatomicLandmark.Type.USER_DEFINED) {

				CephAnalysisMeasurementModel model = m_ActionController
						.getUserDefinedMeasurement(newLandmark);

				if (model != null) {
					removeUserDefinedMeasurementRowPanel(model);
				}
				CephAnalysisMeasurementModel newModel = m_ActionController
						.addUserOwnPointMovementMeasurement(newLandmark.getName(),
								newLandmark);

				CephAnalysisOrthognathicSurgery.updateMeasurement(this,
						newModel);

				orthognathicSurgeryAnalysis_
				.addNewUserDefinedMeasurementRowPanel(newModel);

			}

			// Each analysis has its own static updater that receives the changed landmark (or
			// null), the landmark list fetched above and this container.
			CephAnalysisOrthognathicSurgery
			.updateCephPointRelatedObjects(newLandmark, landmarks, this);

		} else if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_PERROTTI)) {

			CephAnalysisPerrotti.updateCephPointRelatedObjects(newLandmark,
					landmarks, this);

		} else if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_TRANSVERSAL)) {

			CephAnalysisTransversal.updateCephPointRelatedObjects(newLandmark,
					landmarks, this);

		} else if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_DELAIRE)) {

			CephAnalysisDelaire.updateCephPointRelatedObjects(newLandmark,
					landmarks, this);

		} else if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_RICKETTS_PA)) {

			CephAnalysisRickettsPA.updateCephPointRelatedObjects(newLandmark,
					landmarks, this);

		} else if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_RICKETTS_LATERAL)) {

			CephAnalysisRickettsLateral.updateCephPointRelatedObjects(
					newLandmark, landmarks, this);

		}

	}

	/**
	 * Refreshes the row panel of the selected analysis; nothing happens before the panels exist or
	 * for an unknown analysis name.
	 */
	public void updateAnalysisRowPanels(){
		CephAnalysisPanel panel = null;

		if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_ORTHOGNATHIC_SURGERY)) {
			panel = orthognathicSurgeryAnalysis_;
		} else if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_PERROTTI)) {
			panel = perrottiAnalysis_;
		} else if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_TRANSVERSAL)) {
			panel = transversalAnalysis_;
		} else if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_DELAIRE)) {
			panel = delaireAnalysis_;
		} else if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_RICKETTS_PA)) {
			panel = rickettsPAAnalysis_;
		} else if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_RICKETTS_LATERAL)) {
			panel = rickettsLateralAnalysis_;
		}

		if (panel != null) {
			panel.updateAnalysisRowPanels();
		}
	}

	/**
	 * Updates the transform matrix of the nerve channel.
	 */
	public void updateNerveTransform() {

		// Passes the current root segment, which is null before loading.
		this.m_ImplantPlanModel
		.updateNerveTransformInSurgery(this.rootSegment_);
	}

	/**
	 * Does nothing until a renderer panel has been set.
	 */
	public void updateCephAnalysisInRendering() {
		if (this.m_RendererPanel != null) {
			this.m_RendererPanel.updateCephAnalysisAnnotationModels(true);
		}
	}

	/**
	 * If one point of a left/right pair is updated, this method updates the
	 * median of this pair.
	 *
	 * @param newLandmark
	 *            the updated landmark
	 */
	private void updateMedianPoints(AnatomicLandmark newLandmark) {
		// Each pair is handled on its own: both sides are fetched again from the action
		// controller, so the median always reflects their current positions. Types outside these
		// pairs change nothing.
		if (newLandmark != null) {
			if (	newLandmark.getType() == AnatomicLandmark.Type.LEFT_GONION
					|| newLandmark.getType() == AnatomicLandmark.Type.RIGHT_GONION) {
				AnatomicLandmark left = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.LEFT_GONION);
				AnatomicLandmark right = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.RIGHT_GONION);
				addMedianPoint(AnatomicLandmark.Type.GONION_MEDIAN, left, right);
			}

			if (	newLandmark.getType() == AnatomicLandmark.Type.JUGALE_LEFT
					|| newLandmark.getType() == AnatomicLandmark.Type.JUGALE_RIGHT) {
				AnatomicLandmark left = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.JUGALE_LEFT);
				AnatomicLandmark right = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.JUGALE_RIGHT);
				addMedianPoint(AnatomicLandmark.Type.JUGALE_MEDIAN, left, right);
			}

			if (	newLandmark.getType() == AnatomicLandmark.Type.CONDYLION_LEFT
					|| newLandmark.getType() == AnatomicLandmark.Type.CONDYLION_RIGHT) {
				AnatomicLandmark left = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.CONDYLION_LEFT);
				AnatomicLandmark right = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.CONDYLION_RIGHT);
				addMedianPoint(AnatomicLandmark.Type.CONDYLION_MEDIAN, left,
						right);
			}

			if (	newLandmark.getType() == AnatomicLandmark.Type.LOWER_INCISOR_APEX_LEFT
					|| newLandmark.getType() == AnatomicLandmark.Type.LOWER_INCISOR_APEX_RIGHT) {
				AnatomicLandmark left = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.LOWER_INCISOR_APEX_LEFT);
				AnatomicLandmark right = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.LOWER_INCISOR_APEX_RIGHT);
				addMedianPoint(AnatomicLandmark.Type.LOWER_APEX_MEDIAN, left,
						right);
			}

			if (	newLandmark.getType() == AnatomicLandmark.Type.UPPER_INCISOR_APEX_LEFT
					|| newLandmark.getType() == AnatomicLandmark.Type.UPPER_INCISOR_APEX_RIGHT) {
				AnatomicLandmark left = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.UPPER_INCISOR_APEX_LEFT);
				AnatomicLandmark right = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.UPPER_INCISOR_APEX_RIGHT);
				addMedianPoint(AnatomicLandmark.Type.UPPER_APEX_MEDIAN, left,
						right);
			}

			if (	newLandmark.getType() == AnatomicLandmark.Type.LOWER_INCISOR_EDGE_LEFT
					|| newLandmark.getType() == AnatomicLandmark.Type.LOWER_INCISOR_EDGE_RIGHT) {
				AnatomicLandmark left = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.LOWER_INCISOR_EDGE_LEFT);
				AnatomicLandmark right = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.LOWER_INCISOR_EDGE_RIGHT);
				addMedianPoint(AnatomicLandmark.Type.LOWER_EDGE_MEDIAN, left,
						right);
			}

			if (	newLandmark.getType() == AnatomicLandmark.Type.UPPER_INCISOR_EDGE_LEFT
					|| newLandmark.getType() == AnatomicLandmark.Type.UPPER_INCISOR_EDGE_RIGHT) {
				AnatomicLandmark left = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.UPPER_INCISOR_EDGE_LEFT);
				AnatomicLandmark right = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.UPPER_INCISOR_EDGE_RIGHT);
				addMedianPoint(AnatomicLandmark.Type.UPPER_EDGE_MEDIAN, left,
						right);
			}

			if (	newLandmark.getType() == AnatomicLandmark.Type.POSTERIOR_CLINOID_PROCESS_LEFT
					|| newLandmark.getType() == AnatomicLandmark.Type.POSTERIOR_CLINOID_PROCESS_RIGHT) {
				AnatomicLandmark left = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.POSTERIOR_CLINOID_PROCESS_LEFT);
				AnatomicLandmark right = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.POSTERIOR_CLINOID_PROCESS_RIGHT);
				addMedianPoint(AnatomicLandmark.Type.POSTERIOR_CLINOID_PROCESS_MEDIAN, left,
						right);
			}


			if (	newLandmark.getType() == AnatomicLandmark.Type.FRONTOMAXILLAR_SUTURE_JUNCTION_LEFT
					|| newLandmark.getType() == AnatomicLandmark.Type.FRONTOMAXILLAR_SUTURE_JUNCTION_RIGHT) {
				AnatomicLandmark left = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.FRONTOMAXILLAR_SUTURE_JUNCTION_LEFT);
				AnatomicLandmark right = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.FRONTOMAXILLAR_SUTURE_JUNCTION_RIGHT);
				addMedianPoint(AnatomicLandmark.Type.FRONTOMAXILLAR_SUTURE_JUNCTION_MEDIAN, left,
						right);
			}

			if (	newLandmark.getType() == AnatomicLandmark.Type.PTI_LEFT
					|| newLandmark.getType() == AnatomicLandmark.Type.PTI_RIGHT) {
				AnatomicLandmark left = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.PTI_LEFT);
				AnatomicLandmark right = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.PTI_RIGHT);
				addMedianPoint(AnatomicLandmark.Type.PTI_MEDIAN, left,
						right);
			}

			if (	newLandmark.getType() == AnatomicLandmark.Type.NASOPALATINE_CANAL_LEFT
					|| newLandmark.getType() == AnatomicLandmark.Type.NASOPALATINE_CANAL_RIGHT) {
				AnatomicLandmark left = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.NASOPALATINE_CANAL_LEFT);
				AnatomicLandmark right = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.NASOPALATINE_CANAL_RIGHT);
				addMedianPoint(AnatomicLandmark.Type.NASOPALATINE_CANAL_MEDIAN, left,
						right);
			}

			if (	newLandmark.getType() == AnatomicLandmark.Type.SUPRAORBITALE_LEFT
					|| newLandmark.getType() == AnatomicLandmark.Type.SUPRAORBITALE_RIGHT) {
				AnatomicLandmark left = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.SUPRAORBITALE_LEFT);
				AnatomicLandmark right = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.SUPRAORBITALE_RIGHT);
				addMedianPoint(AnatomicLandmark.Type.SUPRAORBITALE_MEDIAN, left,
						right);
			}

			if (	newLandmark.getType() == AnatomicLandmark.Type.FORAMEN_ROTUNDUM_LEFT
					|| newLandmark.getType() == AnatomicLandmark.Type.FORAMEN_ROTUNDUM_RIGHT) {
				AnatomicLandmark left = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.FORAMEN_ROTUNDUM_LEFT);
				AnatomicLandmark right = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.FORAMEN_ROTUNDUM_RIGHT);
				addMedianPoint(AnatomicLandmark.Type.FORAMEN_ROTUNDUM_MEDIAN, left,
						right);
			}

			if (	newLandmark.getType() == AnatomicLandmark.Type.OPTIC_CANAL_LEFT
					|| newLandmark.getType() == AnatomicLandmark.Type.OPTIC_CANAL_RIGHT) {
				AnatomicLandmark left = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.OPTIC_CANAL_LEFT);
				AnatomicLandmark right = m_ActionController
						.getLandmarkOfType(AnatomicLandmark.Type.OPTIC_CANAL_RIGHT);
				addMedianPoint(AnatomicLandmark.Type.OPTIC_CANAL_MEDIAN, left,
						right);
			}


		}
	}

	/**
	 * Sets the median landmark to the midpoint right + (left - right) / 2; with left (10, 0, 0)
	 * and right (2, 4, 0) the offset is (4, -2, 0) and the median is (6, 2, 0).
	 */
	private void addMedianPoint(AnatomicLandmark.Type type,
			AnatomicLandmark left, AnatomicLandmark right) {

		AnatomicLandmark landmark = m_ActionController
				.getLandmarkOfType(type);

		if (landmark != null && left != null && !left.isUndefined()
				&& right != null && !right.isUndefined()) {
			Vector3d dir = new Vector3d(left.getPoint());
			dir.sub(right.getPoint());
			dir.scale(0.5);
			Point3d p = new Point3d(right.getPoint());
			p.add(dir);
			landmark.setPoint(p);

		} else {
			// if one of the points is missing, the median is set undefined
			// too
			landmark.setPoint(null);
		}
	}

	/**
	 * Returns sagittal, axial or coronal plane for the given landmark
	 *
	 * @param dir
	 *            Plane type
	 * @param lm
	 *            AnatomicLandmark
	 * @return Vector3d[] containing plane corners
	 */
	public Vector3d[] getCephAnalysisPlane(int dir, AnatomicLandmark lm) {

		// An unknown direction or undefined landmark gives null. The overload
		// getCephAnalysisPlane(int) is different: it returns a stored plane model from the action
		// controller.
		Vector3d[] corners = null;

		if (dir == PlaneModel.DIR_SAGITTAL) {
			corners = this.getSagittalPlane(lm);
		}

		if (dir == PlaneModel.DIR_AXIAL) {
			corners = this.getAxialPlane(lm);
		}

		if (dir == PlaneModel.DIR_CORONAL) {
			corners = this.getCoronalPlane(lm);
		}

		return corners;
	}

	/**
	 *
	 * Use for Cephalometric Analysis: adds a new user defined distance
	 * measurement.
	 *
	 * @param name
	 *            the name of the new measurement.
	 * @param lm1
	 *            measurement start landmark
	 * @param lm2
	 *            measurement end landmark
	 */
	public void addUserOwnDistanceMeasurement(String name,
			AnatomicLandmark lm1, AnatomicLandmark lm2) {

		// Outside the orthognathic surgery analysis no model is created at all.
		if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_ORTHOGNATHIC_SURGERY)) {

			CephAnalysisMeasurementModel model = this.m_ActionController
					.addUserOwnDistanceMeasurement(name, lm1, lm2);

			CephAnalysisOrthognathicSurgery.updateMeasurement(this, model);

			this.orthognathicSurgeryAnalysis_
			.addNewUserDefinedMeasurementRowPanel(model);
		}

	}

	/**
	 * Rows exist only on the orthognathic surgery panel, so other analyses ignore the call.
	 */
	public void removeUserDefinedMeasurementRowPanel(CephAnalysisMeasurementModel model) {

		if (this.currentAnalysis_.equals(CEPH_ANALYSIS_TYPE_ORTHOGNATHIC_SURGERY)) {
			this.orthognathicSurgeryAnalysis_.removeUserDefinedMeasurementRowPanel(model);
		}
	}

	/**
	 * Plane and measurement storage lives in the action controller; these methods only forward to
	 * it.
	 */
	public void removeCephAnalysisPlane(int type) {
		this.m_ActionController.removeCephAnalysisPlane(type);
	}

	public void addCephAnalysisPlane(PlaneModel plane) {
		this.m_ActionController.addCephAnalysisPlane(plane);
	}

	public PlaneModel getCephAnalysisPlane(int type) {
		return this.m_ActionController.getCephAnalysisPlane(type);
	}

	public void updateCephAnalysisMeasurements() {
		this.m_ActionController.updateCephAnalysisMeasurements(this.currentAnalysis_);
	}

	public void updateCephAnalysisPlanes() {
		this.m_ActionController.updateCephAnalysisPlanes();
	}

	public HashMap<Integer, CephAnalysisMeasurementModel> getCephAnalysisMeasurementModels() {
		return this.m_ActionController.getCephAnalysisMeasurementModels();
	}

	public void mandibleRotationAxisChanged() {
		this.m_ImageController.mandibleRotationAxisChanged();
	}

	/**
	 * Returns four corners of the plane through the three points, or null if any point is missing.
	 * Corners sit at x and y inset 30 from the volume extent, with z solved from a*x + b*y + c*z +
	 * d = 0.
	 */
	public Vector3d[] getPlane(Point3d l1, Point3d l2, Point3d l3) {
		if (l1 == null || l2 == null || l3 == null) {
			return null;
		}

		Vector3f N = SurgeryMath.getPlaneNormal(l1, l2, l3);

		SurgeryOperators.ParametricPlane plane = SurgeryOperators
				.getParametricPlane(new Vector3d(N), l1);

		Vector3d[] corners = new Vector3d[4];

		// Volume extent in millimetres; zero before a volume is loaded.
		double xs = rootSizeX_ * resX_;
		double ys = rootSizeY_ * resY_;
		double z;

		double d = 30.0;
		double x = d;
		double y = d;

		// Example: a plane with a = b = 0, c = 1, d = -50 gives z = 50 at every corner. A plane
		// whose c coefficient is 0 yields non-finite z values.
		z = (-plane.d_ - plane.a_ * x - plane.b_ * y) / plane.c_;
		corners[0] = new Vector3d(x, y, z);

		x = xs - d;
		y = d;
		z = (-plane.d_ - plane.a_ * x - plane.b_ * y) / plane.c_;
		corners[1] = new Vector3d(x, y, z);

		x = d;
		y = ys - d;
		z = (-plane.d_ - plane.a_ * x - plane.b_ * y) / plane.c_;
		corners[2] = new Vector3d(x, y, z);

		x = xs - d;
		y = ys - d;
		z = (-plane.d_ - plane.a_ * x - plane.b_ * y) / plane.c_;
		corners[3] = new Vector3d(x, y, z);

		return corners;
	}

	/**
	 * Shifts copies of the plane's four corners by the offset from the point's projection to the
	 * point, giving a parallel plane through p. For the plane z = 10 and p = (3, 4, 25) the offset
	 * is (0, 0, 15).
	 */
	public Vector3d[] getParallelPlane(Point3d p, PlaneModel plane) {

		if (plane == null || p == null) {
			return null;
		}

		Vector3d[] corners = plane.getCorners();

		// The normal comes from the first three corners, so those must not be collinear.
		Vector3d N = SurgeryMath.getPlaneNormal(corners[0], corners[1],
				corners[2]);

		Point3d projectedPoint = SurgeryMath.projectPointOnPlane(N, corners[0],
				p);

		Vector3d dir = new Vector3d(p);
		dir.sub(projectedPoint);

		Vector3d[] newCorners = new Vector3d[4];

		newCorners[0] = new Vector3d(corners[0]);
		newCorners[0].add(dir);

		newCorners[1] = new Vector3d(corners[1]);
		newCorners[1].add(dir);

		newCorners[2] = new Vector3d(corners[2]);
		newCorners[2].add(dir);

		newCorners[3] = new Vector3d(corners[3]);
		newCorners[3].add(dir);

		return newCorners;
	}

	/**
	 * Returns the plane positioned in X axis according to given ceph point.
	 *
	 * @param l
	 *            AnatomicLandmark
	 * @return Vector3d[]
	 */
	public Vector3d[] getSagittalPlane(AnatomicLandmark l) {
		// Starts from the inset vertical plane and moves all corners to the landmark's x, giving a
		// plane perpendicular to x through the landmark.
		if (l == null || l.isUndefined()) {
			return null;
		}

		Vector3d[] corners = this.createVerticalPlane(true);
		Point3d l_InHeadOrientation = null;

		// Falls back to the root when no segment holds the landmark's annotation.
		CBoneSegment owner = getOwnerSegmentOfAnatomicLandmark(l);
		if (owner == null) {
			owner = rootSegment_;
		}

		double xs = rootSizeX_ * resX_;

		l_InHeadOrientation = getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(l,
				owner, includeHeadOrientation_, includeSegmentTransform_);

		double x = l_InHeadOrientation.x;
		corners[0].x = x;
		corners[1].x = x;
		corners[2].x = x;
		corners[3].x = x;

		return corners;
	}

	/**
	 * Returns the plane positioned in Y axis according to given ceph point.
	 *
	 * @param l
	 *            AnatomicLandmark
	 * @return Vector3d[]
	 */
	public Vector3d[] getCoronalPlane(AnatomicLandmark l) {
		// Unlike the sagittal and axial cases, the corners are built inline: x inset by 30 on both
		// sides, z spanning the full height because d2 is 0, and y set to the landmark.
		if (l == null || l.isUndefined()) {
			return null;
		}
		Point3d l_InHeadOrientation = null;

		double xs = rootSizeX_ * resX_;
		double ys = rootSizeY_ * resY_;
		double zs = rootSizeZ_ * resZ_;

		double d = 30;
		double d2 = 0;

		Vector3d[] corners = new Vector3d[4];

		// With a 100 x 100 x 80 mm volume and a landmark at y = 42, the corners become (30, 42,
		// 0), (70, 42, 0), (30, 42, 80) and (70, 42, 80).
		Vector3d corner1 = new Vector3d(d, ys / 2.0, d2);

		Vector3d corner2 = new Vector3d(xs - d, ys / 2.0, d2);

		Vector3d corner3 = new Vector3d(d, ys / 2.0, zs - d2);

		Vector3d corner4 = new Vector3d(xs - d, ys / 2.0, zs - d2);

		corners[0] = corner1;
		corners[1] = corner2;
		corners[2] = corner3;
		corners[3] = corner4;

		CBoneSegment owner = getOwnerSegmentOfAnatomicLandmark(l);
		if (owner == null) {
			owner = rootSegment_;
		}

		l_InHeadOrientation = getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(l,
				owner, includeHeadOrientation_, includeSegmentTransform_);


		double y = l_InHeadOrientation.y;

		corner1.y = y;
		corner2.y = y;
		corner3.y = y;
		corner4.y = y;

		return corners;
	}

	/**
	 * Returns the plane positioned in Z axis according to given ceph point.
	 *
	 * @param l
	 *            AnatomicLandmark
	 * @return Vector3d[]
	 */
	public Vector3d[] getAxialPlane(AnatomicLandmark l) {

		if (l == null || l.isUndefined()) {
			return null;
		}

		// Starts from the inset horizontal plane and sets all corners to the landmark's z.
		Vector3d[] corners = this.createHorizontalPlane(true);
		Point3d l_InHeadOrientation = null;

		CBoneSegment owner = getOwnerSegmentOfAnatomicLandmark(l);
		if (owner == null) {
			owner = rootSegment_;
		}

		double zs = rootSizeZ_ * resZ_;

		l_InHeadOrientation = getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(l,
				owner, includeHeadOrientation_, includeSegmentTransform_);

		double z = l_InHeadOrientation.z;
		corners[0].z = z;
		corners[1].z = z;
		corners[2].z = z;
		corners[3].z = z;

		return corners;
	}

	/**
	 * Computes head orientation in world using the following landmarks: - OrL,
	 * - poL, - poR, - ANS, - sella.
	 *
	 * @return the head orientation, or null if a landmark is missing
	 */
	public Matrix4d getHeadOrientationUsingCephPoints(AnatomicLandmark orL,
			AnatomicLandmark poL, AnatomicLandmark poR, AnatomicLandmark ans,
			AnatomicLandmark sella) {

		// Any missing or undefined landmark yields null, as does a Frankfurt plane that cannot be
		// built.
		if (orL == null || orL.isUndefined() || poL == null
				|| poL.isUndefined() || poR == null || poR.isUndefined()
				|| ans == null || ans.isUndefined() || sella == null
				|| sella.isUndefined()) {
			return null;
		}

		// Frankfurt plane through OrL, PoL and PoR; mid-line plane through
		// sella and ANS, perpendicular to the Frankfurt plane.
		SurgeryOperators.ParametricPlane frankfurtPlane = null;
		SurgeryOperators.ParametricPlane midLinePlane = null;

		frankfurtPlane = SurgeryOperators.getParametricPlane(orL.getPoint(),
				poL.getPoint(), poR.getPoint());

		if (frankfurtPlane == null) {
			return null;
		}

		double xs = rootSizeX_ * resX_;
		double ys = rootSizeY_ * resY_;
		double zs = rootSizeZ_ * resZ_;

		// Offsetting ANS along the Frankfurt normal supplies the third point, which makes the
		// mid-line plane contain that normal.
		Vector3d normalFP = new Vector3d(frankfurtPlane.a_, frankfurtPlane.b_,
				frankfurtPlane.c_);

		Point3d thirdPoint = new Point3d(ans.getPoint());
		thirdPoint.add(normalFP);

		midLinePlane = SurgeryOperators.getParametricPlane(sella.getPoint(),
				ans.getPoint(), thirdPoint);

		// The rotation comes from the two planes; its world version around the volume centre is
		// only used to place ANS and OrL for the translation entries below.
		Matrix4d headOrientation = SurgeryMath.findRefCoordinateRotationMatrix(
				frankfurtPlane, midLinePlane);

		Matrix4d headOrientationInWorld = getHeadOrientationInWorld(
				headOrientation, new Vector3d(xs / 2.0, ys / 2.0, zs / 2.0));

		// Translate in X so that the rotated ANS lies at the volume center.
		Point3d rotated_ans = ans.getPoint();
		headOrientationInWorld.transform(rotated_ans);
		headOrientation.m03 = rotated_ans.x - (xs / 2.0);

		// Translate in Z so that the rotated OrL lies at the volume center.
		Point3d rotated_orL_ = new Point3d(orL.getPoint());
		headOrientationInWorld.transform(rotated_orL_);
		headOrientation.m23 = rotated_orL_.z - (zs / 2.0);

		// Only the x and z translation entries, m03 and m23, are overwritten; m13 keeps the value
		// from findRefCoordinateRotationMatrix.
		return headOrientation;
	}

	/**
	 * Calculates the world head orientation matrix from the given one by
	 * inverting it around the cube center.
	 */
	public Matrix4d getHeadOrientationInWorld(Matrix4d headOrientMat,
			Vector3d cubeCenter) {
		if (headOrientMat == null) {
			return null;
		}

		// Works on a copy, so the caller's matrix is unchanged. The result is C * H^-1 * C^-1,
		// where C translates by the cube centre; with H the identity the result is the identity.
		Matrix4d headOrientation = new Matrix4d(headOrientMat);

		Matrix4d center = new Matrix4d();
		center.setIdentity();
		center.setTranslation(cubeCenter);

		Matrix4d centerInv = new Matrix4d(center);
		centerInv.invert();

		// order is: translation to origin -> rotation -> translation to correct
		// pos.
		headOrientation.invert();
		headOrientation.mul(centerInv);
		headOrientation.mul(center, headOrientation);

		return headOrientation;
	}

	/**
	 * Create vertical plane through the volume center for real data.
	 */
	public Vector3d[] createVerticalPlane(boolean makeSmaller) {

		// Four null corners come back when no image is loaded.
		CImage root = this.m_ImageController.getCImage();
		if (root == null || root.getRawImage() == null) {
			return new Vector3d[4];
		}

		// The plane is x = xs / 2 spanning y and z, inset by d. For 500 x 500 x 400 voxels at 0.2
		// mm with makeSmaller, the corners are (50, 30, 30), (50, 30, 50), (50, 70, 30) and (50,
		// 70, 50).
		double res = root.getPixelSize_mm();

		double xs = root.getRawImage().getWidth() * res;
		double ys = root.getRawImage().getHeight() * res;
		double zs = root.getRawImage().getNumFrames() * res;

		double d = 0;

		// The plane will be smaller then the volume, for better visualization.
		if (makeSmaller) {
			d = 30;
		}

		Vector3d[] corners = new Vector3d[4];

		// Corner order matters because getParallelPlane takes the normal from the first three
		// corners.
		Vector3d corner1 = new Vector3d(xs / 2.0, d, d);

		Vector3d corner2 = new Vector3d(xs / 2.0, d, zs - d);

		Vector3d corner3 = new Vector3d(xs / 2.0, ys - d, d);

		Vector3d corner4 = new Vector3d(xs / 2.0, ys - d, zs - d);

		corners[0] = corner1;
		corners[1] = corner2;
		corners[2] = corner3;
		corners[3] = corner4;

		return corners;
	}

	/**
	 * Create horizontal plane through the volume center for real data.
	 */
	public Vector3d[] createHorizontalPlane(boolean makeSmaller) {

		CImage root = this.m_ImageController.getCImage();
		if (root == null || root.getRawImage() == null) {
			return new Vector3d[4];
		}

		// The plane is z = zs / 2 spanning x and y; the same volume made smaller gives (30, 30,
		// 40), (70, 30, 40), (30, 70, 40) and (70, 70, 40).
		double res = root.getPixelSize_mm();

		double xs = root.getRawImage().getWidth() * res;
		double ys = root.getRawImage().getHeight() * res;
		double zs = root.getRawImage().getNumFrames() * res;

		double d = 0;

		// The plane will be smaller then the volume, for better visualization.
		if (makeSmaller) {
			d = 30;
		}

		Vector3d[] corners = new Vector3d[4];

		Vector3d corner1 = new Vector3d(d, d, zs / 2.0);

		Vector3d corner2 = new Vector3d(xs - d, d, zs / 2.0);

		Vector3d corner3 = new Vector3d(d, ys - d, zs / 2.0);

		Vector3d corner4 = new Vector3d(xs - d, ys - d, zs / 2.0);

		corners[0] = corner1;
		corners[1] = corner2;
		corners[2] = corner3;
		corners[3] = corner4;

		return corners;
	}

	/**
	 * Calculates and returns coordinates of the given landmark, taking in
	 * account the head orientation (if {@code includeHeadOrientation} is true)
	 * and the transformation of its owner segment (if
	 * {@code includeSegmentOrientation} is true).
	 *
	 * @param landmark
	 *            the landmark
	 * @param includeHeadOrientation
	 *            if {@code true}, includes head orientation when calculating
	 *            point coordinates
	 * @param includeSegmentOrientation
	 *            if {@code true}, includes the segment transformation
	 * @return {@code Point3d} with calculated point coordinates
	 */
	public Point3d getTransformedCoordinatesOfAnatomicLandmark(AnatomicLandmark landmark,
			boolean includeHeadOrientation, boolean includeSegmentOrientation) {

		// Uses the landmark's owner segment; if none is found the untransformed point is returned.
		return getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(landmark,
				getOwnerSegmentOfAnatomicLandmark(landmark),
				includeHeadOrientation, includeSegmentOrientation);
	}

	/**
	 * Gets position of landmark in Rootsegment space.
	 */
	public Point3d getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(
			AnatomicLandmark landmark) {
		// A missing root is only logged; the call then returns the untransformed point.
		if (rootSegment_ == null) {
			RxLogWriter.LOG.warn("Root segment is null");
		}
		return getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(landmark,
				rootSegment_, true, false);
	}

	/**
	 * Gets position of landmark in a, given, segment space. Ie you could get
	 * the position of "mandible_porionLeft" in dental2mandible Segment or in
	 * the skull segment. Just the position is calculated in this space. It is
	 * useful to calculate here the median point of two positions which have very
	 * different transformations within the segments which are their owners, for
	 * instance (i.e. one point belongs to the maxilla and the other belongs to
	 * the dental2mandible segment owned by the mandible)
	 *
	 * @param segment
	 *            Segment in where you would like to get the position of the
	 *            landmark
	 */
	public static Point3d getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(
			AnatomicLandmark landmark, CBoneSegment segment, boolean includeHeadOrientation,
			boolean includeSegmentOrientation) {
		// Returns null for undefined landmarks, and the plain point when neither transform is
		// requested or no segment is given. Otherwise the point from getPoint is transformed in
		// place by the segment's matrix.
		if (landmark == null || landmark.isUndefined()) {
			return null;
		}

		if (includeHeadOrientation == false
				&& includeSegmentOrientation == false) {
			return landmark.getPoint();
		}

		if (segment == null) {
			return landmark.getPoint();
		}

		Point3d p = landmark.getPoint();

		Matrix4d transformationMatrix = createTransformationMatrix(segment,
				includeHeadOrientation, includeSegmentOrientation);

		transformationMatrix.transform(p);

		return p;
	}

	/**
	 * Creates the transformation matrix of the given segment. For this
	 * calculation first the recursive segment transformation is taken and then
	 * the head orientation is concatenated.
	 *
	 * @param boneSegment
	 *            Segment in where you would like to get the position of the
	 *            landmark
	 */
	public static Matrix4d createTransformationMatrix(
			CBoneSegment boneSegment,
			boolean includeHeadOrientation,
			boolean includeSegmentOrientation) {

		// The combined matrix is H * S: the segment matrix acts on a point first and head
		// orientation second. Example: S translating x by 5 with H the identity moves (1, 2, 3) to
		// (6, 2, 3); with neither flag the identity is returned.
		Matrix4d transformationMatrix = null;

		if (includeSegmentOrientation) {

			Matrix4d segmentMatrix = boneSegment.getSegmentMatrixRecursively();
			// A segment without a matrix counts as the identity.
			if (segmentMatrix != null) {
				transformationMatrix = new Matrix4d(segmentMatrix);
			}
		}

		if (transformationMatrix == null) {
			transformationMatrix = new Matrix4d();
			transformationMatrix.setIdentity();
		}

		if (includeHeadOrientation) {

			Matrix4d headOrientationMatrix = boneSegment
					.getHeadOrientationInWorld();
			if (headOrientationMatrix != null) {
				transformationMatrix.mul(headOrientationMatrix,
						transformationMatrix);
			}
		}
		return transformationMatrix;
	}

	/**
	 * View preset set by setViewAccordingToLandmark. The initial values equal the left-side
	 * preset, while a null landmark selects the front preset (pan -90, X shown, Y hidden).
	 */
	private double pan_ = 0.0;
	private double tilt_ = 0.0;
	private boolean showX_ = false;
	private boolean showY_ = true;
	private boolean showZ_ = true;

	public double getPan() {
		return pan_;
	}

	public double getTilt() {
		return tilt_;
	}

	public boolean getShowX() {
		return showX_;
	}

	public boolean getShowY() {
		return showY_;
	}

	public boolean getShowZ() {
		return showZ_;
	}

	/**
	 * Selects the viewing direction and axis visibility according to the recent
	 * landmark. The views should focus on a view, where it is easy to position
	 * points. Of course this is different between teeth or skullbones, for
	 * instance.
	 *
	 * @param landmark
	 *            the recent landmark, or null for the default view
	 */
	public void setViewAccordingToLandmark(AnatomicLandmark landmark) {

		// A non-null landmark whose type is not listed below leaves all five fields as the
		// previous call set them.
		if (landmark != null) {

			if (landmark.getType() == AnatomicLandmark.Type.CONDYLION_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.LEFT_PORION
					|| landmark.getType() == AnatomicLandmark.Type.LEFT_GONION
					|| landmark.getType() == AnatomicLandmark.Type.UPPER_MOLAR_CRESTAL_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.SEGMENTATION_POINT_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.TOOTH_26
					|| landmark.getType() == AnatomicLandmark.Type.TRIM_LOWER_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.TRIM_UPPER_LEFT
					) {
				pan_ = 0.0;
				tilt_ = 0.0;
				showX_ = false;
				showY_ = true;
				showZ_ = true;
				//Special cases:
				if (landmark.getType() == AnatomicLandmark.Type.CONDYLION_LEFT
						|| landmark.getType() == AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_LEFT) {
					showX_ = true;
					showY_ = true;
					showZ_ = false;
				}

			} else if (landmark.getType() == AnatomicLandmark.Type.CONDYLION_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.RIGHT_PORION
					|| landmark.getType() == AnatomicLandmark.Type.RIGHT_GONION
					|| landmark.getType() == AnatomicLandmark.Type.UPPER_MOLAR_CRESTAL_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.SEGMENTATION_POINT_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.TOOTH_16
					|| landmark.getType() == AnatomicLandmark.Type.TRIM_LOWER_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.TRIM_UPPER_RIGHT
					) {
				// Right-side landmarks mirror the left preset with pan -180, including the
				// condylion and rotation axis override.
				pan_ = -180.0;
				tilt_ = 0.0;
				showX_ = false;
				showY_ = true;
				showZ_ = true;
				//Special cases:
				if (landmark.getType() == AnatomicLandmark.Type.CONDYLION_RIGHT
						|| landmark.getType() == AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_RIGHT) {
					showX_ = true;
					showY_ = true;
					showZ_ = false;
				}

			} else if (landmark.getType() == AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE
					|| landmark.getType() == AnatomicLandmark.Type.POGONION
					|| landmark.getType() == AnatomicLandmark.Type.SELLA
					|| landmark.getType() == AnatomicLandmark.Type.NASION
					|| landmark.getType() == AnatomicLandmark.Type.A
					|| landmark.getType() == AnatomicLandmark.Type.B
					|| landmark.getType() == AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS
					|| landmark.getType() == AnatomicLandmark.Type.CENTER_OF_LOWER_INCISORS
					|| landmark.getType() == AnatomicLandmark.Type.LEFT_ORBITALE
					|| landmark.getType() == AnatomicLandmark.Type.GNATHION
					|| landmark.getType() == AnatomicLandmark.Type.MENTON
					|| landmark.getType() == AnatomicLandmark.Type.JUGALE_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.JUGALE_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.LOWER_INCISOR_EDGE_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.LOWER_INCISOR_EDGE_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.UPPER_INCISOR_EDGE_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.UPPER_INCISOR_EDGE_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.LOWER_INCISOR_APEX_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.LOWER_INCISOR_APEX_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.UPPER_INCISOR_APEX_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.UPPER_INCISOR_APEX_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.GENIOPLASTY_3
					|| landmark.getType() == AnatomicLandmark.Type.SEGMENTATION_POINT_FRONT
					|| landmark.getType() == AnatomicLandmark.Type.TRIM_LOWER_FRONT
					|| landmark.getType() == AnatomicLandmark.Type.TRIM_UPPER_FRONT
					) {
				// Front landmarks share the preset that a null landmark selects as the default.
				pan_ = -90.0;
				tilt_ = 0.0;
				showX_ = true;
				showY_ = false;
				showZ_ = true;
			} else if (landmark.getType() == AnatomicLandmark.Type.LEFORT1_3_LOWER_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.LEFORT1_3_UPPER_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.GENIOPLASTY_2) {
				// From this branch onward every preset shows X and Z and hides Y; only some of
				// them add a tilt (15, -20 or -25).
				pan_ = -45.0;
				tilt_ = 0.0;
				showX_ = true;
				showY_ = false;
				showZ_ = true;
			} else if (landmark.getType() == AnatomicLandmark.Type.LEFORT1_3_LOWER_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.LEFORT1_3_UPPER_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.GENIOPLASTY_4) {
				pan_ = -135.0;
				tilt_ = 0.0;
				showX_ = true;
				showY_ = false;
				showZ_ = true;
			} else if ( landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_2_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_1_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.VERTICAL_RAMUS_1_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.VERTICAL_RAMUS_2_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.VERTICAL_RAMUS_3_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.GENIOPLASTY_1) {
				pan_ = 0.0;
				tilt_ = 0.0;
				showX_ = true;
				showY_ = false;
				showZ_ = true;
			} else if ( landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_2_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_1_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.VERTICAL_RAMUS_1_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.VERTICAL_RAMUS_2_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.VERTICAL_RAMUS_3_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.GENIOPLASTY_5) {
				pan_ = -180.0;
				tilt_ = 0.0;
				showX_ = true;
				showY_ = false;
				showZ_ = true;
			} else if ( landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_3_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_4_RIGHT) {
				pan_ = 35.0;
				tilt_ = 15.0;
				showX_ = true;
				showY_ = false;
				showZ_ = true;
			} else if ( landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_3_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_4_LEFT) {
				pan_ = 145.0;
				tilt_ = 15.0;
				showX_ = true;
				showY_ = false;
				showZ_ = true;
			} else if ( landmark.getType() == AnatomicLandmark.Type.BSSO_OBWEGESER_BACK_LOWER_RIGHT_4
					|| landmark.getType() == AnatomicLandmark.Type.BSSO_OBWEGESER_BACK_UPPER_RIGHT_3
					) {
				pan_ = 110.0;
				tilt_ = 0.0;
				showX_ = true;
				showY_ = false;
				showZ_ = true;
			} else if ( landmark.getType() == AnatomicLandmark.Type.BSSO_OBWEGESER_BACK_LOWER_LEFT_4
					|| landmark.getType() == AnatomicLandmark.Type.BSSO_OBWEGESER_BACK_UPPER_LEFT_3
					) {
				pan_ = 70.0;
				tilt_ = 0.0;
				showX_ = true;
				showY_ = false;
				showZ_ = true;
			} else if ( landmark.getType() == AnatomicLandmark.Type.BSSO_OBWEGESER_FRONT_LOWER_LEFT_2
					|| landmark.getType() == AnatomicLandmark.Type.BSSO_OBWEGESER_FRONT_LOWER_RIGHT_2
					|| landmark.getType() == AnatomicLandmark.Type.BSSO_OBWEGESER_FRONT_UPPER_LEFT_1
					|| landmark.getType() == AnatomicLandmark.Type.BSSO_OBWEGESER_FRONT_UPPER_RIGHT_1
					) {
				pan_ = -90.0;
				tilt_ = -20.0;
				showX_ = true;
				showY_ = false;
				showZ_ = true;
			} else if ( landmark.getType() == AnatomicLandmark.Type.INVERTED_L_1_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.INVERTED_L_2_RIGHT
					|| landmark.getType() == AnatomicLandmark.Type.INVERTED_L_3_RIGHT) {
				pan_ = 35;
				tilt_ = 0.0;
				showX_ = true;
				showY_ = false;
				showZ_ = true;
			} else if ( landmark.getType() == AnatomicLandmark.Type.INVERTED_L_1_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.INVERTED_L_2_LEFT
					|| landmark.getType() == AnatomicLandmark.Type.INVERTED_L_3_LEFT) {
				pan_ = 145;
				tilt_ = 0.0;
				showX_ = true;
				showY_ = false;
				showZ_ = true;
			} else if (landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_5_LEFT) {
				pan_ = -145.0;
				tilt_ = -25.0;
				showX_ = true;
				showY_ = false;
				showZ_ = true;
			} else if (landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_5_RIGHT) {
				pan_ = -35.0;
				tilt_ = -25.0;
				showX_ = true;
				showY_ = false;
				showZ_ = true;
			}
		} else {
			//Standard default
			pan_ = -90.0;
			tilt_ = 0.0;
			showX_ = true;
			showY_ = false;
			showZ_ = true;
		}

	}

	/**
	 * Requires a renderer panel; the flag goes to its cube renderer and the Java 3D scene is
	 * refreshed at once.
	 */
	public void updateCephalometricPointsVisibility(boolean value) {
		this.m_RendererPanel.getCubeRenderer().setShowCephalometricPoints(value);
		this.m_RendererPanel.updateJava3D();
	}

	public void setVisibilityOfCephAnalysisPlanes(boolean value) {
		// The flag is stored even when no planes exist; only planes registered at the time of the
		// call are changed.
		this.areCephAnalysisPlanesVisible_ = value;
		HashMap<Integer, PlaneModel> planes = this.m_ActionController
				.getCephAnalysisPlanes();
		if (planes != null) {
			if (planes.size() == 0) {
				return;
			}

			for (Integer key : planes.keySet()) {
				PlaneModel plane = planes.get(key);
				plane.setVisible(value);
			}
		}
	}

	/**
	 * Model change events are accepted but ignored.
	 */
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
	}

	/**
	 * Refreshes the analysis when a segment has changed position.
	 */
	@Override
	public void segmentTransformChanged(CBoneSegment source) {
		// Any segment move triggers a full refresh of landmark-derived objects; only a move of the
		// root also recomputes analysis measurements and the nerve transform.
		updateCephPointRelatedObjects(null);

		if (source == rootSegment_) {
			this.updateCephAnalysisMeasurements();
			this.updateNerveTransform();
		}
	}

	/**
	 * Passes the head orientation of the root segment to the image controller,
	 * or resets it there if the root segment has none.
	 */
	public void setHeadOrientationToImageController() {
		// Requires a loaded root segment. Without a stored head orientation, the image
		// controller's orientation is reset.
		Matrix4d headOrientation = rootSegment_.getHeadOrientationMatrix();
		if (headOrientation == null) {
			m_ImageController.resetHeadOrientation();
		} else {
			m_ImageController.headOrientationChanged(headOrientation, true,
					false);
		}
	}

	@Override
	public ISegmentChangeListener.SegmentListenerType getListenerType() {
		return ISegmentChangeListener.SegmentListenerType.Other;
	}

	/**
	 * Consider the head orientation and the World position which is in mm. The
	 * vector can be the normal vector of the plane and it can be the vector
	 * from the origin to a point on the plane or vice versa. The result is
	 * scaled to voxels and flipped in Z using the height of the volume.
	 */
	public Vector3d getWorldPointAsVoxelPoint(Vector3d pointOnPlane) {

		// Starts from the identity so the conversion still works before any head orientation
		// exists; the inverse then undoes the world head orientation.
		Matrix4d headOrientation = new Matrix4d();
		headOrientation.setIdentity();

		if (this.getHeadOrientationInWorld() != null) {
			headOrientation = new Matrix4d(this.getHeadOrientationInWorld());
		}
		headOrientation.invert();

		// The vector becomes a Point3d, so the matrix translation is applied as well, even when
		// the vector is a plane normal.
		Point3d p = new Point3d(pointOnPlane);
		headOrientation.transform(p);


		Vector3d p_inVoxels = new Vector3d(p);
		// resZ_ serves for all axes, matching the single pixel size stored by loadMainVolumeData.
		// Example: resZ_ 0.2 and rootSizeZ_ 400 turn z = 10 mm into 50 voxels, then 350 after the
		// flip.
		p_inVoxels.scale(1.0 / this.resZ_);
		p_inVoxels.z = (float) (rootSizeZ_ - p_inVoxels.z);

		return p_inVoxels;
	}

	/**
	 * Consider the head orientation and the World position which is in mm. The
	 * result is scaled to voxels and flipped in Z using the height of the
	 * volume.
	 */
	public Point3d getWorldPointAsVoxelPoint(Point3d pointOnPlane) {

		Matrix4d headOrientation = new Matrix4d();
		headOrientation.setIdentity();

		if (this.getHeadOrientationInWorld() != null) {
			headOrientation = new Matrix4d(this.getHeadOrientationInWorld());
		}
		headOrientation.invert();

		Point3d p = new Point3d(pointOnPlane);
		headOrientation.transform(p);

		Point3d p_inVoxels = new Point3d(p);
		p_inVoxels.scale(1.0 / this.resZ_);
		p_inVoxels.z = (float) (rootSizeZ_ - p_inVoxels.z);

		return p_inVoxels;
	}

	/**
	 * This method lets the user save the values of an analysis in a txt file.
	 */
	public void writeAnalysisToFile(File folder, CPatient patient) throws IllegalArgumentException, IOException {
		// Measurements, planes, rows and rendering are refreshed first so the file matches what is
		// shown.
		this.updateCephAnalysisMeasurements();
		this.updateCephAnalysisPlanes();

		this.updateAnalysisRowPanels();

		this.updateCephAnalysisInRendering();

		FileWriter fileWriter = null;
		try {
			// The name combines the analysis name with the current date and time strings, so
			// exports made at different times go to different files.
			String fileName = currentAnalysis_ +  " "
					+ RxTimeTools.getDateString() + " "
					+ RxTimeTools.getTimeString() + ".txt";
			String fileNameWithFolder = folder.getAbsolutePath() + FileTools.getFileSeparator() + fileName;
			fileWriter = new FileWriter(fileNameWithFolder);

			CImage cimage = this.rootSegment_;
			ImageInfo info = cimage.getImageInfo();

			// Each line ends with a space before CRLF, and blank lines separate the header from
			// the patient data.
			fileWriter.write(currentAnalysis_ + "\t" + info.getImageDate());
			fileWriter.write(" \r\n");
			fileWriter.write(" \r\n");
			fileWriter.write(" \r\n");
			fileWriter.write("PATIENT: \t" + patient.getLastName() + " "
					+ patient.getFirstName());
			fileWriter.write(" \r\n");
			fileWriter.write("BIRTHDAY: \t" + patient.getBirthDate());
			fileWriter.write(" \r\n");
			fileWriter.write("AGE: \t" + patient.getAge());
			fileWriter.write(" \r\n");
			fileWriter.write("IMAGING DATE: \t" + info.getImageDate());
			fileWriter.write(" \r\n");
			fileWriter.write(" \r\n");
			fileWriter.write(" \r\n");

			// write all landmarks of the selected analysis
			ArrayList<AnatomicLandmark> landmarks = m_ActionController.getAnatomicLandmarks(this.getAnatomicLandmarkConfigurationOfSelectedAnalysis());
			// ORIG applies head orientation only and MOVED adds the segment transform, so the two
			// column groups differ by how far the owner segment moved the landmark.
			fileWriter.write("\tORIG X\tORIG Y\tORIG Z\tMOVED X\tMOVED Y\tMOVED Z\r\n");

			for (AnatomicLandmark l : landmarks) {
				if (!l.isUndefined()) {
					// Both points are computed separately from the landmark; an undefined landmark
					// is written by name only.
					Point3d p = getTransformedCoordinatesOfAnatomicLandmark(l, true, false);
					Point3d pMoved = getTransformedCoordinatesOfAnatomicLandmark(l, true, true);

					// replace . by ,
					String dx = String.valueOf(Precision.round(p.x, 3));
					// Rounded to three decimals before the swap: 12.34567 becomes 12.346 and is
					// written as 12,346, and a whole value such as 100.0 is written as 100,0.
					dx = dx.replace(".", ",");

					String dy = String.valueOf(Precision.round(p.y, 3));
					dy = dy.replace(".", ",");

					String dz = String.valueOf(Precision.round(p.z, 3));
					dz = dz.replace(".", ",");

					// replace . by ,
					String dxMoved = String.valueOf(Precision.round(pMoved.x, 3));
					dxMoved = dxMoved.replace(".", ",");

					String dyMoved = String.valueOf(Precision.round(pMoved.y, 3));
					dyMoved = dyMoved.replace(".", ",");

					String dzMoved = String.valueOf(Precision.round(pMoved.z, 3));
					dzMoved = dzMoved.replace(".", ",");

					fileWriter.write(l.getName() +  "\t" +
							dx + "\t" +
							dy + "\t" +
							dz + "\t" +

							dxMoved + "\t" +
							dyMoved + "\t" +
							dzMoved + "\r\n"
							);
				} else {
					fileWriter.write(l.getName() + "\r\n");
				}
			}
			fileWriter.write("\r\n");

			// The selected analysis panel appends its own rows to the same writer.
			this.writeAnalysisToFile(fileWriter);

		} catch (Exception e) {
			// Any exception while writing is logged and not rethrown; the writer is still flushed
			// and closed in the finally block.
			RxLogWriter.LOG.catching(e);
		} finally {
			try {
				if (fileWriter != null) {
					fileWriter.flush();
					fileWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Delegates to the panel of the selected analysis; nothing is written before the panels exist
	 * or for an unknown analysis name.
	 */
	public void writeAnalysisToFile(FileWriter fw) {
		CephAnalysisPanel panel = null;
		if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_ORTHOGNATHIC_SURGERY)) {
			panel = orthognathicSurgeryAnalysis_;
		} else if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_PERROTTI)) {
			panel = perrottiAnalysis_;
		} else if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_TRANSVERSAL)) {
			panel = transversalAnalysis_;
		} else if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_DELAIRE)) {
			panel = delaireAnalysis_;
		} else if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_RICKETTS_PA)) {
			panel = rickettsPAAnalysis_;
		} else if (this.currentAnalysis_
				.equals(CEPH_ANALYSIS_TYPE_RICKETTS_LATERAL)) {
			panel = rickettsLateralAnalysis_;
		}

		if (panel != null) {
			panel.writeAnalysisToFile(fw);
		}
	}


}
