/*
 * The settings and collected results of one export of an image with its contents (annotations,
 * implants, surface models, segmented jaws and teeth ...) to files: what to include, where to
 * write, the patient, the cloud case the export is for, and the paths and annotations gathered
 * while exporting. For a launch of the ortho studio it also collects the written model files and
 * writes the launch XML.
 */
package sellemex.tools;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.LinkedList;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

import sellemex.iclient.I3DImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.Annotation;
import sellemex.melmetra.AnnotationVertex;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.OrthoLauchXML;

import solmetra.types.CPatient;

public class ExportCase {

	/** Parts of the names of the exported model files. */
	public static final String UPPER_JAW = "UpperJaw";
	public static final String LOWER_JAW = "LowerJaw";
	public static final String IOSCAN = "IOScan";
	public static final String UPPER_IOSCAN = "UpperIOScan";
	public static final String LOWER_IOSCAN = "LowerIOScan";
	public static final String UPPER_TEETH = "UpperTeeth";
	public static final String LOWER_TEETH = "LowerTeeth";
	public static final String TOOTH = "Tooth";
	public static final String TOOTH_NAV = "ToothNavigation";

	/** Customization id the ortho studio expects in its launch file. */
	private static final String ORTHO_CUSTOMIZATION_ID = "TALTALOR";

	private final IImagingProxy m_ImagingProxy;
	private CImage m_CImage;
	private CDecodedImage m_CDecodedImage;
	private String m_PathName;
	private LinkedList<String> m_PathList;
	private CPatient m_CPatient;
	private String m_Description;
	private I3DImagingServices m_ImagingServices3D;

	/** True if the export builds a cloud package. */
	boolean isCloudCase;
	private CCloudCase m_CloudCase;
	private CloudContent3D m_CloudContent;
	private boolean m_CloudElink;
	private boolean m_IncrementialUpdateEnabled;
	private final Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> m_CloudSMsAnnotations = new Hashtable<>();

	/**
	 * The contents a user works on are exported unless a caller turns them off: the viewer's
	 * "save changes" sets no include flag, and the segmentation job turns these off one by one.
	 */
	private boolean m_IncludeAnnotations = true;
	private boolean m_IncludeImplantsAndNerves = true;
	private boolean m_IncludeIOScans = true;
	private boolean m_IncludeSegmentedTooth = true;
	private boolean m_TeethArchAsOne;
	private boolean m_IncludeSegmentedJaws = true;
	private boolean m_IncludeJawTrackingPOICoordinates;
	private boolean m_IncludeMeshOrientationAsMatrix;
	private boolean m_IncludeToothNav;
	private boolean m_EnableSurgeryCaseExport;
	private boolean m_IsCropped;

	private double m_ProfacePixelSizeMM;
	private int m_ProfaceCubeVoxelSize;

	private boolean m_IsOrthoStudioLaunch;
	private final OrthoLauchXML m_OrthoLaunch = new OrthoLauchXML();

	public ExportCase(IImagingProxy imagingProxy) {
		m_ImagingProxy = imagingProxy;
	}

	/**
	 * @param cimage the image to export
	 * @param pathName the file or folder to export to
	 */
	public ExportCase(CImage cimage, String pathName, IImagingProxy imagingProxy) {
		this(imagingProxy);
		m_CImage = cimage;
		m_PathName = pathName;
	}

	public IImagingProxy getImagingProxy() {
		return m_ImagingProxy;
	}

	/** @return the exported image: the one given, or the one of the decoded image */
	public CImage getCImage() {
		if (m_CImage == null && m_CDecodedImage != null)
			return m_CDecodedImage.getCImage();
		return m_CImage;
	}

	/** @return the decoded exported image (made from the image when only that was given) */
	public CDecodedImage getCDecodedImage() {
		if (m_CDecodedImage == null && m_CImage != null)
			m_CDecodedImage = new CDecodedImage(m_CImage);
		return m_CDecodedImage;
	}

	public void setCDecodedImage(CDecodedImage cdimage) {
		m_CDecodedImage = cdimage;
		m_CImage = cdimage != null ? cdimage.getCImage() : null;
	}

	public String getPathName() {
		return m_PathName;
	}

	public void setPathName(String pathName) {
		m_PathName = pathName;
	}

	/** @return the paths of the files written so far (a list shared with the one set) */
	public LinkedList<String> getPathList() {
		return m_PathList;
	}

	public void setPathList(LinkedList<String> pathList) {
		m_PathList = pathList;
	}

	/** Adds the path of a written file. */
	public void addPath(String path) {
		if (m_PathList == null)
			m_PathList = new LinkedList<>();
		m_PathList.add(path);
	}

	public CPatient getCpatient() {
		return m_CPatient;
	}

	public void setCpatient(CPatient cpatient) {
		m_CPatient = cpatient;
	}

	public String getDescription() {
		return m_Description;
	}

	public void setDescription(String description) {
		m_Description = description;
	}

	public I3DImagingServices getImagingServices3D() {
		return m_ImagingServices3D;
	}

	public void setImagingServices3D(I3DImagingServices imagingServices) {
		m_ImagingServices3D = imagingServices;
	}

	// cloud

	public boolean isCloudCase() {
		return isCloudCase;
	}

	public void setCloudCase(boolean cloudCase) {
		isCloudCase = cloudCase;
	}

	public CCloudCase getCloudCase() {
		return m_CloudCase;
	}

	public void setCloudCase(CCloudCase cloudCase) {
		m_CloudCase = cloudCase;
	}

	/** @return the 3D content of the cloud package being filled */
	public CloudContent3D getCloudContent() {
		return m_CloudContent;
	}

	public void setCloudContent(CloudContent3D cloudContent) {
		m_CloudContent = cloudContent;
	}

	/** @return true if the cloud case is sent as an e-mail link */
	public boolean isCloudElink() {
		return m_CloudElink;
	}

	public void setCloudElink(boolean cloudElink) {
		m_CloudElink = cloudElink;
	}

	/** @return true if an update of a linked cloud case sends only what changed */
	public boolean isIncrementialUpdateEnabled() {
		return m_IncrementialUpdateEnabled;
	}

	public void setIncrementialUpdateEnabled(boolean enabled) {
		m_IncrementialUpdateEnabled = enabled;
	}

	/** @return the annotations of the separately sent surface models, by model file name */
	public Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> getCloudSMsAnnotations() {
		return m_CloudSMsAnnotations;
	}

	public void addCloudSMsAnnotation(String modelFile, Hashtable<Annotation, LinkedList<AnnotationVertex>> annotations) {
		if (modelFile != null && annotations != null)
			m_CloudSMsAnnotations.put(modelFile, annotations);
	}

	// contents

	public boolean includeAnnotations() {
		return m_IncludeAnnotations;
	}

	public void setIncludeAnnotations(boolean include) {
		m_IncludeAnnotations = include;
	}

	/** @return true if second opinion findings are exported: they go with the annotations */
	public boolean includeSecondOpinionAnnotations() {
		return m_IncludeAnnotations;
	}

	public boolean includeImplantsAndNerves() {
		return m_IncludeImplantsAndNerves;
	}

	public void setIncludeImplantsAndNerves(boolean include) {
		m_IncludeImplantsAndNerves = include;
	}

	public boolean includeIOScans() {
		return m_IncludeIOScans;
	}

	public void setIncludeIOScans(boolean include) {
		m_IncludeIOScans = include;
	}

	public boolean includeSegmentedTooth() {
		return m_IncludeSegmentedTooth;
	}

	/** @return true if the teeth of each arch are written as one model */
	public boolean teethArchAsOne() {
		return m_TeethArchAsOne;
	}

	/**
	 * @param include export the segmented teeth
	 * @param archAsOne write all upper and all lower teeth as one model each
	 */
	public void setIncludeSegmetedTooth(boolean include, boolean archAsOne) {
		m_IncludeSegmentedTooth = include;
		m_TeethArchAsOne = archAsOne;
	}

	public boolean includeSegmentedJaws() {
		return m_IncludeSegmentedJaws;
	}

	public void setIncludeSegmentedJaws(boolean include) {
		m_IncludeSegmentedJaws = include;
	}

	public boolean includeJawTrackingPOICoordinates() {
		return m_IncludeJawTrackingPOICoordinates;
	}

	public void setIncludeJawTrackingPOICoordinates(boolean include) {
		m_IncludeJawTrackingPOICoordinates = include;
	}

	/** @return true if models are written in their original orientation with a matrix beside them */
	public boolean includeMeshOrientationAsMatrix() {
		return m_IncludeMeshOrientationAsMatrix;
	}

	public void setIncludeMeshOrientationAsMatrix(boolean include) {
		m_IncludeMeshOrientationAsMatrix = include;
	}

	public boolean includeToothNav() {
		return m_IncludeToothNav;
	}

	public void setIncludeToothNav(boolean include) {
		m_IncludeToothNav = include;
	}

	public boolean isEnableSurgeryCaseExport() {
		return m_EnableSurgeryCaseExport;
	}

	public void setEnableSurgeryCaseExport(boolean enable) {
		m_EnableSurgeryCaseExport = enable;
	}

	/** @return true if the volume is exported cropped */
	public boolean isCropped() {
		return m_IsCropped;
	}

	public void setIsCropped(boolean cropped) {
		m_IsCropped = cropped;
	}

	public double getProfacePixelSizeMM() {
		return m_ProfacePixelSizeMM;
	}

	public void setProfacePixelSizeMM(double pixelSize) {
		m_ProfacePixelSizeMM = pixelSize;
	}

	/** @return the largest dimension of the volume in voxels, for placing face scans */
	public int getProfaceCubeVoxelSize() {
		return m_ProfaceCubeVoxelSize;
	}

	public void setProfaceCubeVoxelSize(int voxels) {
		m_ProfaceCubeVoxelSize = voxels;
	}

	// ortho studio launch

	public boolean isOrthoStudioLaunch() {
		return m_IsOrthoStudioLaunch;
	}

	public void setIsOrthoStudionLauch(boolean launch) {
		m_IsOrthoStudioLaunch = launch;
	}

	/** @param birthDate birth date as yyyymmdd */
	public void setOrthoLaunchPatientInfo(int patientId, String firstName, String lastName, int birthDate) {
		m_OrthoLaunch.setPatientId(String.valueOf(patientId));
		m_OrthoLaunch.setFirstName(firstName);
		m_OrthoLaunch.setSecondName(lastName);
		m_OrthoLaunch.setBirthDate(birthDate > 0 ? String.valueOf(birthDate) : "");
	}

	/** @param path the written model of the upper dental arch (intraoral scan) */
	public void setOrthoLaunchUpperIOScanFile(String path) {
		m_OrthoLaunch.setUpperJawFile(path);
	}

	public void setOrthoLaunchLowerIOScanFile(String path) {
		m_OrthoLaunch.setLowerJawFile(path);
	}

	/** @param path the written segmented upper jaw bone */
	public void setOrthoLaunchUpperJawFile(String path) {
		m_OrthoLaunch.setUpperBoneFile(path);
	}

	public void setOrthoLaunchLowerJawFile(String path) {
		m_OrthoLaunch.setLowerBoneFile(path);
	}

	/** @param path the written upper teeth with their roots */
	public void setOrthoLaunchUpperTeethFile(String path) {
		m_OrthoLaunch.setUpperRootsFile(path);
	}

	public void setOrthoLaunchLowerTeethFile(String path) {
		m_OrthoLaunch.setLowerRootsFile(path);
	}

	/** @param path the written jaw tracking recordings */
	public void setOrthoLaunch4DTrackingFile(String path) {
		m_OrthoLaunch.set4DTrackingFile(path);
	}

	/** Writes the ortho studio launch file with the patient and the model files collected. */
	public void createOrthoLauchXML(String fileName) throws Exception {
		m_OrthoLaunch.setCustomizationId(ORTHO_CUSTOMIZATION_ID);
		try (OutputStream os = new FileOutputStream(fileName)) {
			new Persister(new Format("<?xml version=\"1.0\" ?>")).write(m_OrthoLaunch, os);
		}
	}
}
