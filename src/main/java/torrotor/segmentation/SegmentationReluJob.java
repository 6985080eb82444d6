/*
 * Runs one automatic segmentation of the open CBCT volume, and optionally of the upper and lower
 * intraoral scans, as a SwingWorker. The constructor turns the user's selection into sets of
 * requested structures and into input file references, startJob creates the timestamped output
 * folders and launches the worker, and doInBackground exports the volume to a temporary DICOM
 * file, waits for the local engine to report how it started, builds the job body from the
 * collected sets and submits it while a second thread polls progress and imports finished files.
 * done then imports what is left, notifies the module, deletes temporary files and folders, stops
 * the server and records usage.
 */
package torrotor.segmentation;

import eu.relu.ApiClient;
import eu.relu.ApiException;
import eu.relu.Configuration;
import eu.relu.api.JobsApi;
import eu.relu.api.LicenseApi;
import eu.relu.auth.HttpBearerAuth;
import eu.relu.model.ActiveJobInfo;
import eu.relu.model.CBCTStructures;
import eu.relu.model.DicomOptions;
import eu.relu.model.GenericJobBody;
import eu.relu.model.GenericJobInfo;
import eu.relu.model.GenericOptions;
import eu.relu.model.InputFileCBCT;
import eu.relu.model.InputFileIOS;
import eu.relu.model.JobStatus;
import eu.relu.model.OutputFileGenericStructures;
import eu.relu.model.OutputFileLocalisedTeeth;
import eu.relu.model.OutputFilePanoramicArch;
import eu.relu.model.OutputFilePointPath;
import eu.relu.model.OutputFileRegistrationMatrix;
import eu.relu.model.OutputFileSegMapConfig;
import eu.relu.model.OutputFileSegMapDicom;
import eu.relu.model.OutputFileVoxelMap;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import belsatec.tools.ExportTools;
import belsatec.tools.UsageTrackingTools;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import vallanix.tools.LoginDialog;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.tools.ExportCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;

import solmetra.melmetra.Device;

/**
 * ReLU Segmentation options implementation for the background task of the ReLU job
 * <p>
 * This task starts the segmentation, shows a progress dialog and import the files when the task is over
 */
public class SegmentationReluJob extends SwingWorker<Void, String> {

	/**
	 * Input references sent in the job body; each stays null until its setter runs, and a null IOS
	 * reference means that jaw has no scan, which also turns off that jaw's fused teeth.
	 */
	private InputFileCBCT m_inputFileCbct;
	private InputFileIOS m_inputFileIosLower;
	private InputFileIOS m_inputFileIosUpper;
	/**
	 * Kept so that addMaxillaAndMandible can check whether the skull was also chosen.
	 */
	private SegmentationSelectionModel m_segmentationSelectionModel;

	/**
	 * Read once when the class loads, with 8080 as the default; only the progress polling client
	 * builds its localhost URL from it.
	 */
	private static final int RELU_SERVER_PORT = RxProperties.getIntProperty("KEY_N_RELU_SERVER_PORT", 8080);

	/**
	 * Request object built up across the constructor and doInBackground and passed once to
	 * startGenericJob.
	 */
	private GenericJobBody m_jobBody;
	private GenericOptions m_segmentationOptions;

	/**
	 * Requested structures, collected by the add methods and turned into output entries only in
	 * doInBackground. Because these are sets, calling an add method twice (for example addTeeth)
	 * requests each structure only once.
	 */
	private Set<OutputFileGenericStructures.StructuresEnum> m_exportObjectsSegmentation = new HashSet<>();
	private Set<OutputFileGenericStructures.StructuresEnum> m_exportObjectsFused = new HashSet<>();
	/**
	 * Read in doInBackground but never filled by any method in this class, so no voxel maps are
	 * requested unless something outside adds to it.
	 */
	private Set<OutputFileVoxelMap.StructureEnum> m_exportObjectsVoxelData = new HashSet<>();
	private Set<ReluJsonStructures> m_exportObjectsJson = new HashSet<>();

	/**
	 * Root folder for every file the engine writes, set by createMeshFolder; the registration
	 * matrix folders are its "upper" and "lower" subfolders.
	 */
	private String m_meshExportFolder;
	private String m_upperRegistrationMatrixFolder;
	private String m_lowerRegistrationMatrixFolder;

	/**
	 * One mesh output entry per requested structure, filled by addMeshTask and handed to the job
	 * body as a whole.
	 */
	private List<OutputFileGenericStructures> m_outputMeshes = new ArrayList<>();
	private List<OutputFileVoxelMap> m_outputVoxels = new ArrayList<>();

	/**
	 * Receives every requested object and the folder to read from, so it can import results both
	 * during the job and in done.
	 */
	private SegmentationReluImport m_importTools;

	private Frame m_parentFrame;
	private Img3DModule m_parentModule;
	private SegmentationReluProgressMonitorDialog m_progressMonitor;

	/**
	 * Also used as part of the temporary IOS file name and to choose which jaw setter
	 * exportIOSToFile calls.
	 */
	private String IOS_UPPER = "upper";
	private String IOS_LOWER = "lower";

	/**
	 * Files exported only for this job, deleted by clearTempFiles. Only the selection model
	 * constructor creates this list; setPathToCbctFile adds to it, so a job built with the single
	 * argument constructor must not reach that call.
	 */
	private List<String> m_tempFilePaths;
	/**
	 * Decides whether DICOM segmentation maps are requested in addMaxillaAndMandible and imported
	 * in done.
	 */
	private boolean isSurgeryLicense = false;

	//for statistics
	private String m_checkBoxList;

	/**
	 * Creates a ReLU Segmentation job
	 *
	 * @param module
	 */
	public SegmentationReluJob(Img3DModule module) {
		m_jobBody = new GenericJobBody();
		m_segmentationOptions = new GenericOptions();
		// The importer owns the module reference that done later uses to fire the finished event.
		m_importTools = new SegmentationReluImport(module);

		// Must be set before any add method runs, because addMaxillaAndMandible reads it.
		isSurgeryLicense = module.m_App.isFeatureLicensed(190);

		// The folder path is fixed here, at construction, so every output entry built later points
		// into the same timestamped folder.
		createMeshFolder();
	}

	/**
	 * Creates a ReLU Segmentation job based on the given Selection Model
	 *
	 * @param module
	 * @param selectionModel
	 * @param parentFrame
	 */
	public SegmentationReluJob(Img3DModule module, SegmentationSelectionModel selectionModel, Frame parentFrame, String checkBoxList) throws Exception {
		// Delegates first so the job body, options, importer, license flag and folder path exist
		// before any add method uses them.
		this(module);

		m_parentModule = module;
		m_parentFrame = parentFrame;
		m_tempFilePaths = new ArrayList<>();

		// Stored before the add calls below, because addMaxillaAndMandible asks this model whether
		// the skull was selected.
		m_segmentationSelectionModel = selectionModel;

		// for statistics
		m_checkBoxList = checkBoxList;

		if (selectionModel.getToothNumber()) {
			addTeethLocalisation();
		}
		if (selectionModel.getMaxillaMandible()) {
			addMaxillaAndMandible();
		}
		if (selectionModel.getSkull()) {
			addSkull();
		}
		// When IOS crowns are selected, plain teeth are added in the block below instead, together
		// with the fused teeth. The two go into separate sets, and doInBackground handles the
		// plain set before the fused set.
		if (selectionModel.getToothSegmentation() && !selectionModel.getSegmentationIosCrowns()) {
			addTeeth();
		}
		if (selectionModel.getAirwaysSinus()) {
			addAirwaysAndSinuses();
		}
		if (selectionModel.getMandibularNerves()) {
			addNerves();
		}
		if (selectionModel.getSoftTissue()) {
			addSoftTissue();
		}
		if (selectionModel.getSegmentationIosCrowns()) {
			addFusedTeeth();
			addTeeth(); //Automatically add AFTER fused teeth if we're segmenting fused
			// Tells the importer to run saveTeeth in done.
			m_importTools.setCombinedTeeth(true);
		}
		// A scan loaded in the viewer is exported to a temporary file only when it has exactly one
		// surface overlay; with zero or several overlays no file is written and that jaw gets no
		// IOS input from this branch.
		if (selectionModel.getUpperSurfaceModel() != null && selectionModel.getUpperSurfacePath() == null) {
			//Upper surface scan exists, but not exported yet
			LinkedList<CSurfaceOverlay> overlays = selectionModel.getUpperSurfaceModel().getCSurfaceOverlays();
			if (overlays.size() == 1) {
				RxLogWriter.LOG.debug("Upper ios path: " + overlays.get(0).getSurfaceOverlay().getOriginalFile());
				exportIOSToFile(selectionModel.getUpperSurfaceModel(), IOS_UPPER);
			}
		}
		if (selectionModel.getLowerSurfaceModel() != null && selectionModel.getLowerSurfacePath() == null) {
			//Lower surface scan exists, but not exported yet
			LinkedList<CSurfaceOverlay> overlays = selectionModel.getLowerSurfaceModel().getCSurfaceOverlays();
			if (overlays.size() == 1) {
				RxLogWriter.LOG.debug("Lower ios path: " + overlays.get(0).getSurfaceOverlay().getOriginalFile());
				exportIOSToFile(selectionModel.getLowerSurfaceModel(), IOS_LOWER);
			}
		}
		// A scan given only as a file path is used as is and is not added to the temporary file
		// list, so cleanup never deletes it.
		if (selectionModel.getUpperSurfaceModel() == null && selectionModel.getUpperSurfacePath() != null) {
			//Upper surface scan path exists already
			setPathToUpperIOScan(selectionModel.getUpperSurfacePath());
		}
		if (selectionModel.getLowerSurfaceModel() == null && selectionModel.getLowerSurfacePath() != null) {
			//Lower surface scan path exists already
			setPathToLowerIOScan(selectionModel.getLowerSurfacePath());
		}

		// Registration matrices are requested for each jaw that has a model or a path, whether or
		// not the export above produced an input file.
		if (selectionModel.getIosFitting()) {
			if (selectionModel.getUpperSurfaceModel() != null || selectionModel.getUpperSurfacePath() != null){
				addUpperFittingMatrix();
			}
			if (selectionModel.getLowerSurfaceModel() != null || selectionModel.getLowerSurfacePath() != null) {
				addLowerFittingMatrix();
			}
		}
	}

	/**
	 * Builds the per-job output folder under the application data folder, ending in a separator,
	 * with a fourteen digit timestamp as the last level so that separate jobs do not share a
	 * folder. Nothing is created on disk here; startJob makes the directories.
	 */
	private void createMeshFolder() {
		m_meshExportFolder = FileTools.getAppDataFolder() + FileTools.getFileSeparator() + "Taltalor" +
			FileTools.getFileSeparator() + "Romexis" + FileTools.getFileSeparator() + "Relu" + FileTools.getFileSeparator();

		Date date = Calendar.getInstance().getTime();
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
		m_meshExportFolder += dateFormat.format(date) + FileTools.getFileSeparator();
	}

	/**
	 * Adds CBCT input to the ReLu server task
	 *
	 * @param path
	 */
	public void setPathToCbctFile(String path) {
		// The given path is recorded for deletion after the job. The stored reference uses the
		// absolute form of the same file and is always marked as DCM.
		File f = new File(path);
		m_tempFilePaths.add(path);
		m_inputFileCbct = new InputFileCBCT().path(f.getAbsolutePath()).extension(InputFileCBCT.ExtensionEnum.DCM);
	}

	/**
	 * Adds lower IOS input to the ReLu server task
	 *
	 * @param path
	 */
	public void setPathToLowerIOScan(String path) {
		File f = new File(path);
		m_inputFileIosLower = new InputFileIOS().path(f.getAbsolutePath());

		// The format is chosen from the path suffix alone, and String.endsWith is case sensitive:
		// "scan.ply" becomes PLY, while "scan.PLY" or "scan.obj" fall to STL.
		if (path.endsWith(".ply")) {
			m_inputFileIosLower = m_inputFileIosLower.extension(InputFileIOS.ExtensionEnum.PLY);
		} else {
			m_inputFileIosLower = m_inputFileIosLower.extension(InputFileIOS.ExtensionEnum.STL);
		}

	}

	/**
	 * Adds upper IOS input to the ReLu server task
	 *
	 * @param path
	 */
	public void setPathToUpperIOScan(String path) {
		File f = new File(path);
		m_inputFileIosUpper = new InputFileIOS().path(f.getAbsolutePath());

		// Same suffix rule as the lower jaw: only a path ending exactly in ".ply" is sent as PLY,
		// and every other path is sent as STL.
		if (path.endsWith(".ply")) {
			m_inputFileIosUpper = m_inputFileIosUpper.extension(InputFileIOS.ExtensionEnum.PLY);
		} else {
			m_inputFileIosUpper = m_inputFileIosUpper.extension(InputFileIOS.ExtensionEnum.STL);
		}
	}

	/**
	 * Adds segmentation of airways and sinuses to the ReLu server task
	 */
	public void addAirwaysAndSinuses() {
		// Each structure added here later becomes its own STL mesh entry in doInBackground.
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.AIRWAY);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.LEFT_MAXILLARY_SINUS);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.RIGHT_MAXILLARY_SINUS);
	}

	/**
	 * Adds segmentation of maxilla and mandible to the ReLu server task
	 */
	public void addMaxillaAndMandible() {
		// The bone meshes are always requested. The block below also asks for a labelled DICOM
		// segmentation map and its config in the output folder, but only with the surgery license.
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.MAXILLARY);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.MANDIBLE);

		if (isSurgeryLicense) {
			DicomOptions dicomOptions = new DicomOptions();
			// The DICOM options object replaces any options set earlier on m_segmentationOptions.
			dicomOptions.setCapSize(true);
			m_segmentationOptions.setDicom(dicomOptions);

			// Maps label names to structures in the DICOM map. The skull label is added only if
			// the selection model also asks for the skull, so this relies on
			// m_segmentationSelectionModel being set before this call.
			HashMap<String, CBCTStructures> outputMap = new HashMap<>();
			outputMap.put("maxillary_bone", CBCTStructures.MAXILLARY);
			outputMap.put("mandibular_bone", CBCTStructures.MANDIBLE);

			if (m_segmentationSelectionModel.getSkull()) {
				outputMap.put("skull_bone", CBCTStructures.SKULL);
			}

			OutputFileSegMapDicom outputFileSegMapDicom = new OutputFileSegMapDicom();
			outputFileSegMapDicom.setLabels(outputMap);

			// Uses the folder path fixed at construction; done imports these DICOMs from the same
			// folder when the license flag is set.
			m_jobBody.setDicomSegmap(outputFileSegMapDicom.path(m_meshExportFolder).rescale(true).dtype(OutputFileSegMapDicom.DtypeEnum.UINT16));
			m_jobBody.setConfigSegmap(new OutputFileSegMapConfig().path(m_meshExportFolder));
		}
	}

	/**
	 * Requested as a mesh only; the skull enters the DICOM map solely through
	 * addMaxillaAndMandible.
	 */
	public void addSkull() {
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.SKULL);
	}

	/**
	 * Adds segmentation of individual teeth to the ReLu server task
	 */
	public void addTeeth() {
		// Requests all 32 permanent teeth, quadrant by quadrant, each as its own mesh.
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH11);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH12);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH13);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH14);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH15);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH16);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH17);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH18);

		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH21);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH22);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH23);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH24);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH25);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH26);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH27);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH28);

		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH31);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH32);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH33);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH34);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH35);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH36);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH37);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH38);

		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH41);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH42);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH43);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH44);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH45);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH46);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH47);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.TOOTH48);

		// Deciduous teeth are requested as one combined structure rather than tooth by tooth.
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.ALL_DECIDUOUS_TEETH);
	}

	/**
	 * Adds segmentation of fused teeth to the ReLu server task
	 */
	public void addFusedTeeth() {
		// Fused teeth go into their own set because doInBackground keeps only those whose jaw has
		// an IOS input; for example, FUSED_TOOTH23 is dropped when there is no upper scan.
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH11);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH12);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH13);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH14);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH15);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH16);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH17);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH18);

		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH21);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH22);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH23);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH24);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH25);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH26);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH27);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH28);

		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH31);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH32);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH33);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH34);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH35);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH36);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH37);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH38);

		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH41);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH42);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH43);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH44);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH45);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH46);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH47);
		m_exportObjectsFused.add(OutputFileGenericStructures.StructuresEnum.FUSED_TOOTH48);

	}

	/**
	 * Adds segmentation of the panoramic arc
	 */
	public void addPanoramicArc() {
		// Only the JSON set changes here; doInBackground turns this entry into a panoramic arch
		// output in the main folder.
		m_exportObjectsJson.add(ReluJsonStructures.PANORAMIC_ARC);
	}

	/**
	 * Adds teeth localisation
	 */
	public void addTeethLocalisation() {
		// Becomes a teeth localisation output in doInBackground, requested from the constructor
		// when tooth numbering is selected.
		m_exportObjectsJson.add(ReluJsonStructures.TEETH_LOCALISATION);
	}

	/**
	 * Exports segmentation of the mandibular nerves to the ReLu server task
	 */
	public void addNerves() {
		// Nerves are requested twice, as meshes and as point paths, so both forms reach the
		// importer.
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.LEFT_NERVE);
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.RIGHT_NERVE);

		m_exportObjectsJson.add(ReluJsonStructures.LEFT_NERVE_POINT_PATH);
		m_exportObjectsJson.add(ReluJsonStructures.RIGHT_NERVE_POINT_PATH);
	}

	/**
	 * Adds segmentation of the soft tissue
	 */
	public void addSoftTissue() {
		m_exportObjectsSegmentation.add(OutputFileGenericStructures.StructuresEnum.SOFT_TISSUE);
	}


	/**
	 * Exports IOS fitting matrix to the ReLu server task
	 */
	public void addUpperFittingMatrix() {
		// Becomes a registration matrix output written to the "upper" subfolder of the job folder.
		m_exportObjectsJson.add(ReluJsonStructures.UPPER_FITTING_MATRIX);
	}

	/**
	 * Exports IOS fitting matrix to the ReLu server task
	 */
	public void addLowerFittingMatrix() {
		// Becomes a registration matrix output written to the "lower" subfolder of the job folder.
		m_exportObjectsJson.add(ReluJsonStructures.LOWER_FITTING_MATRIX);
	}

	/**
	 * Starts the ReLu server task
	 *
	 * @param parentModule
	 */
	public void startJob(Component parentModule) {
		// The subfolder paths are derived only here, so doInBackground must run after this call;
		// startJob is the intended way to start the worker.
		m_upperRegistrationMatrixFolder = m_meshExportFolder + "upper" + FileTools.getFileSeparator();
		m_lowerRegistrationMatrixFolder = m_meshExportFolder + "lower" + FileTools.getFileSeparator();

		File exportDir = new File(m_meshExportFolder);
		// mkdirs creates missing parent folders too, and its result is not checked, so a folder
		// that cannot be created shows up only when the engine tries to write.
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}

		exportDir = new File(m_upperRegistrationMatrixFolder);
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}

		exportDir = new File(m_lowerRegistrationMatrixFolder);
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}

		// SwingWorker.execute runs doInBackground on a worker thread and later done on the event
		// dispatch thread; the parameter is not used.
		this.execute();
	}

	/**
	 * Builds one STL output entry for a single structure in the job folder. For MAXILLARY or
	 * MANDIBLE the entry also excludes ALL_TEETH, so the bone mesh is produced without the teeth.
	 */
	private void addMeshTask(OutputFileGenericStructures.StructuresEnum structure) {
		List<OutputFileGenericStructures.StructuresEnum> exportStructures = new ArrayList<>();
		exportStructures.add(structure);

		OutputFileGenericStructures dentitionMesh = new OutputFileGenericStructures().path(m_meshExportFolder).extension(OutputFileGenericStructures.ExtensionEnum.STL).structures(exportStructures);

		if (structure == OutputFileGenericStructures.StructuresEnum.MAXILLARY || structure == OutputFileGenericStructures.StructuresEnum.MANDIBLE) {
			dentitionMesh = dentitionMesh.addExcludedStructuresItem(OutputFileGenericStructures.ExcludedStructuresEnum.ALL_TEETH);
		}

		m_outputMeshes.add(dentitionMesh);
	}

	/**
	 * Builds one DICOM voxel map entry for a single structure in the job folder.
	 */
	private void addVoxelTask(OutputFileVoxelMap.StructureEnum structure) {
		OutputFileVoxelMap vm = new OutputFileVoxelMap().path(m_meshExportFolder).extension(OutputFileVoxelMap.ExtensionEnum.DCM).structure(structure);

		m_outputVoxels.add(vm);
	}

	/**
	 * Runs on the worker thread. Cancel is checked between steps, and every early return still
	 * leads to done, which runs the import and cleanup.
	 */
	@Override
	protected Void doInBackground() throws Exception {

		// The dialog is modal, so setVisible blocks the thread that calls it; it is shown from a
		// separate thread so this method can go on working.
		m_progressMonitor = new SegmentationReluProgressMonitorDialog(m_parentFrame, "Processing ...", true);
		LoginDialog.centerOnComponent(m_parentModule, m_progressMonitor);

		// show modal progress monitor in a separate thread, continue in SwingWorker thread
		Thread startProgressMonitor = new Thread(() -> {
			RxLogWriter.LOG.debug("Starting progress monitor");
			m_progressMonitor.setVisible(true);
			RxLogWriter.LOG.debug("After progress monitor setVisible");
		});
		startProgressMonitor.start();
		RxLogWriter.LOG.debug("After progress monitor thread start");

		m_progressMonitor.setText(ResImg3D.PREPARING_SEGMENTATION_TASK);
		if (m_progressMonitor.isCanceled()) {
			return null;
		}

		// Writes the temporary CBCT file and sets m_inputFileCbct, which the job body needs below.
		exportCBCTImageToFile();
		if (m_progressMonitor.isCanceled()) {
			return null;
		}

		m_progressMonitor.setText(ResImg3D.STARTING_SEGMENTATION_ENGINE);
		ReluStartResult result = null;

		// waits max 2 minutes for the ReLu server start, breaks immediately when server started
		for (int tries = 0; tries < 40; tries++) {
			result = ReluServer.getStartResult();
			if (result != null) {
				break;
			}
			Thread.sleep(3000);
		}

		if (m_progressMonitor.isCanceled()) {
			return null;
		}

		// Every start failure shows its own message and ends the job early. Each status handled
		// here (1 to 4) has its meaning in the log text next to it, and any other status goes on
		// to submit the job.
		if (result == null) {
			RxLogWriter.LOG.error("Segmentation engine could not be started, result was null after getStartResult attempts");
			JOptionPane.showMessageDialog(m_parentFrame, ResImg3D.ERR_SEGMENTATION_ENGINE_START_FAILED, ResImg3D.ERR_SEGMENTATION_ENGINE, JOptionPane.ERROR_MESSAGE);
			return null;
		}
		else if (result.getProcessStartStatus() == 1) {
			RxLogWriter.LOG.error("Segmentation engine was not installed on setup");
			JOptionPane.showMessageDialog(m_parentFrame, ResImg3D.ERR_SEGMENTATION_ENGINE_NOT_INSTALLED, ResImg3D.ERR_SEGMENTATION_ENGINE, JOptionPane.ERROR_MESSAGE);
			return null;
		}
		else if (result.getProcessStartStatus() == 2) {
			RxLogWriter.LOG.error("Segmentation engine could not be started, result value is SEGMENTATION_ENGINE_START_FAILED");
			JOptionPane.showMessageDialog(m_parentFrame, ResImg3D.ERR_SEGMENTATION_ENGINE_START_FAILED, ResImg3D.ERR_SEGMENTATION_ENGINE, JOptionPane.ERROR_MESSAGE);
			return null;
		}
		else if (result.getProcessStartStatus() == 3) {
			RxLogWriter.LOG.error("Segmentation engine authorization failed");
			JOptionPane.showMessageDialog(m_parentFrame, ResImg3D.ERR_SEGMENTATION_ENGINE_AUTH_FAILED, ResImg3D.ERR_SEGMENTATION_ENGINE, JOptionPane.ERROR_MESSAGE);
			return null;
		}
		else if (result.getProcessStartStatus() == 4) {
			RxLogWriter.LOG.error("Segmentation engine could not connect to network");
			JOptionPane.showMessageDialog(m_parentFrame, ResImg3D.ERR_SEGMENTATION_ENGINE_NETWORK_ERROR, ResImg3D.ERR_SEGMENTATION_ENGINE, JOptionPane.ERROR_MESSAGE);
			return null;
		}

		// The job is submitted through the client from the start result, which already carries the
		// authentication slot filled in below; the progress thread uses its own client.
		ApiClient defaultClient = result.getApiClient();
		JobsApi jobsApiInstance = new JobsApi(defaultClient);
		LicenseApi licenseApiInstance = result.getLicenseApi();
		result.getPid();

		try {
			// The CBCT input is always set; IOS inputs and their paths for the importer are set
			// only for the jaws that have them.
			m_jobBody.setCbct(m_inputFileCbct);
			if (m_inputFileIosUpper != null) {
				m_jobBody.setIosUpper(m_inputFileIosUpper);
				m_importTools.setUpperIOSPath(m_inputFileIosUpper.getPath());
			}

			if (m_inputFileIosLower != null) {
				m_jobBody.setIosLower(m_inputFileIosLower);
				m_importTools.setLowerIOSPath(m_inputFileIosLower.getPath());
			}

			m_jobBody.setOptions(m_segmentationOptions);

			//Collect and export meshes
			for (OutputFileGenericStructures.StructuresEnum cbct : m_exportObjectsSegmentation) {
				addMeshTask(cbct);
				m_importTools.addSegmentableObject(cbct);
			}

			//Collect and export fused teeth
			for (OutputFileGenericStructures.StructuresEnum fused : m_exportObjectsFused) {
				if (correspondingIoScanExists(fused)) {
					addMeshTask(fused);
					m_importTools.addSegmentableObject(fused);
				}
			}

			for (OutputFileVoxelMap.StructureEnum voxel : m_exportObjectsVoxelData) {
				addVoxelTask(voxel);
				m_importTools.addVoxelObject(voxel);
			}

			// Each JSON request sets its own output on the job body and is registered with the
			// importer; the matrices go to the jaw subfolders and the rest to the main folder.
			if (m_exportObjectsJson.contains(ReluJsonStructures.UPPER_FITTING_MATRIX)) {
				m_jobBody.setRegistrationMatrixUpper(new OutputFileRegistrationMatrix().path(m_upperRegistrationMatrixFolder));
				m_importTools.addJsonObject(ReluJsonStructures.UPPER_FITTING_MATRIX);
			}
			if (m_exportObjectsJson.contains(ReluJsonStructures.LOWER_FITTING_MATRIX)) {
				m_jobBody.setRegistrationMatrixLower(new OutputFileRegistrationMatrix().path(m_lowerRegistrationMatrixFolder));
				m_importTools.addJsonObject(ReluJsonStructures.LOWER_FITTING_MATRIX);
			}
			if (m_exportObjectsJson.contains(ReluJsonStructures.PANORAMIC_ARC)) {
				m_jobBody.setPanoramicArch(new OutputFilePanoramicArch().path(m_meshExportFolder));
				m_importTools.addJsonObject(ReluJsonStructures.PANORAMIC_ARC);
			}
			if (m_exportObjectsJson.contains(ReluJsonStructures.TEETH_LOCALISATION)) {
				m_jobBody.setTeethLocalisation(new OutputFileLocalisedTeeth().path(m_meshExportFolder));
				m_importTools.addJsonObject(ReluJsonStructures.TEETH_LOCALISATION);
			}
			if (m_exportObjectsJson.contains(ReluJsonStructures.LEFT_NERVE_POINT_PATH)) {
				m_jobBody.setPointPathLeftNerve(new OutputFilePointPath().path(m_meshExportFolder));
				m_importTools.addJsonObject(ReluJsonStructures.LEFT_NERVE_POINT_PATH);
			}
			if (m_exportObjectsJson.contains(ReluJsonStructures.RIGHT_NERVE_POINT_PATH)) {
				m_jobBody.setPointPathRightNerve(new OutputFilePointPath().path(m_meshExportFolder));
				m_importTools.addJsonObject(ReluJsonStructures.RIGHT_NERVE_POINT_PATH);
			}


			// The lists are attached only after every addMeshTask and addVoxelTask call above has
			// filled them.
			m_jobBody.setMeshes(m_outputMeshes);
			m_jobBody.setVoxelMaps(m_outputVoxels);

			// Polls the engine once a second alongside the startGenericJob call below, feeding the
			// dialog and importing files as they appear.
			Thread progressObserverThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						int currentProgress = 0;
						boolean estimatedTimeSet = false;

						// A second client pointed at localhost on the configured port, so progress
						// can be read while the job request is still running on the other client.
						ApiClient progressBarClient = Configuration.getDefaultApiClient();
						progressBarClient.setBasePath("http://localhost:" + RELU_SERVER_PORT);
						JobsApi progressBarJobsApiInstance
							= new JobsApi(progressBarClient);

						// Also ends on cancel, on a stopped server, on COMPLETED or UNKOWN status,
						// or on "no active job running" once progress has been seen. The
						// currentProgress > 0 guard ignores that message before the job has begun.
						while (currentProgress < 100) {
							// On cancel, the job is cancelled through the main client only while
							// the server is still running, and then polling stops.
							if (m_progressMonitor.isCanceled() && !ReluServer.isStopped()) {
								jobsApiInstance.cancelJob();
								return;
							}
							//Sleep for a while and check the progress using the api
							Thread.sleep(1000);
							if (ReluServer.isStopped()) {
								//ReLu server has been stopped
								return;
							}

							ActiveJobInfo jobInfo = progressBarJobsApiInstance.getActiveJobInfo();
							if (jobInfo.getStatus() == JobStatus.COMPLETED || jobInfo.getStatus() == JobStatus.UNKOWN
								|| (currentProgress > 0 && jobInfo.getMessage() != null && jobInfo.getMessage().contains("no active job running"))) {
								//Stop thread if job is complete (or too late to give any reply at all)
								return;
							}
							if (jobInfo.getStatus() == JobStatus.PREPARING || jobInfo.getStatus() == JobStatus.RUNNING) {
								String currentStep = jobInfo.getStep();
								// Progress arrives as a float and is cut to an int, so 57.8
								// becomes 57; the loop ends once a value of 100 or more arrives.
								currentProgress = (int) jobInfo.getProgress().floatValue();
								// Publishes step, progress and estimated time as strings; process
								// reads the step and the progress from the first two.
								publish(jobInfo.getStep(), Integer.toString(currentProgress), Integer.toString(jobInfo.getEstimatedTime().intValue()));

								if (!estimatedTimeSet) {
									//Estimated time is set only once
									m_progressMonitor.setEstimatedTime(jobInfo.getEstimatedTime());
									estimatedTimeSet = true;
								}

								//Import the files produced so far while segmenting or generating
								if (currentStep.contains("Segmenting") || currentStep.contains("Generating")) {
									m_importTools.importFiles(m_meshExportFolder);
								}

							}
						}
					} catch (Exception ex) {
						// Errors after a cancel are not reported, since the cancel itself can make
						// the polling calls fail.
						if (!m_progressMonitor.isCanceled()) {
							RxLogWriter.LOG.error("Error during ReLU progress check", ex);
							// below error will be shown if progress check could not be completed
							JOptionPane.showMessageDialog(m_parentFrame, ResImg3D.ERR_SEGMENTATION_ENGINE_INTERNAL_ERROR, ResImg3D.ERR_SEGMENTATION_ENGINE, JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			});
			// The observer starts before the job request so it can track the job from the
			// beginning.
			try {
				progressObserverThread.start();
				HttpBearerAuth ReluAuthentication = (HttpBearerAuth) defaultClient.getAuthentication("ReluAuthentication");
				// The bearer token is created from the license API just before submission and set
				// on the "ReluAuthentication" scheme of the main client.
				ReluAuthentication.setBearerToken(ReluServerProcess.generateToken(licenseApiInstance));
				GenericJobInfo genericJobInfo = jobsApiInstance.startGenericJob(m_jobBody);
				RxLogWriter.LOG.info("Relu job response:" + genericJobInfo);
				// A partly failed or unknown result shows the error but still lets done import
				// whatever files were written.
				if (genericJobInfo != null && (genericJobInfo.getStatus() == JobStatus.PARTIALLY_FAILED || genericJobInfo.getStatus() == JobStatus.UNKOWN)) {
					// at least some segmentation could be imported
					JOptionPane.showMessageDialog(m_parentFrame, ResImg3D.ERR_SEGMENTATION_ENGINE_INTERNAL_ERROR, ResImg3D.ERR_SEGMENTATION_ENGINE, JOptionPane.ERROR_MESSAGE);
				}
			} catch (ApiException ex) {
				RxLogWriter.LOG.error("Error during ReLU segmentation job", ex);
				JOptionPane.showMessageDialog(m_parentFrame, ResImg3D.ERR_SEGMENTATION_ENGINE_INTERNAL_ERROR, ResImg3D.ERR_SEGMENTATION_ENGINE, JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception ex) {
			RxLogWriter.LOG.error("Error when calling ReLU service", ex);
			JOptionPane.showMessageDialog(m_parentFrame, ResImg3D.ERR_SEGMENTATION_ENGINE_INTERNAL_ERROR, ResImg3D.ERR_SEGMENTATION_ENGINE, JOptionPane.ERROR_MESSAGE);
		}

		return null;
	}

	/**
	 * Runs on the event dispatch thread with the values passed to publish, and reads only the
	 * first two: index 0 as the step text and index 1 parsed as the percentage.
	 */
	@Override
	protected void process(List<String> chunks) {
		// Here we receive the values that we publish().
		// They may come grouped in chunks.
		m_progressMonitor.setText(chunks.get(0));
		m_progressMonitor.setProgress(Integer.parseInt(chunks.get(1)));
	}

	/**
	 * Runs on the event dispatch thread after doInBackground returns, whether it finished, failed
	 * or returned early.
	 */
	@Override
	protected void done() {
		try {
			// Final import of everything in the job folder, including files written after the last
			// poll.
			m_importTools.importFiles(m_meshExportFolder);
			if (m_importTools.isCombinedTeeth()) {
				m_importTools.saveTeeth();
			}
			// DICOM maps are requested only with the surgery license, so they are imported only
			// under the same flag.
			if (isSurgeryLicense) {
				m_importTools.importDicoms(m_meshExportFolder);
			}

			m_importTools.m_module.getActionController().fireReluJobFinishedEvent();
			m_progressMonitor.dispose();
		} catch (Exception e) {
			RxLogWriter.LOG.error("Error when importing files after ReLU segmentation",e);
			JOptionPane.showMessageDialog(m_parentFrame, e.getMessage(), ResImg3D.ERR_SEGMENTATION_ENGINE, JOptionPane.ERROR_MESSAGE);
			// The return does not skip the finally block, so cleanup, server stop and statistics
			// run after a failed import too.
			return;
		} finally {
			// Deletes the output folder after import, so imported results must not depend on these
			// files afterwards.
			clearTempDirectory(m_meshExportFolder);
			clearTempFiles();

			super.done();
			// The server is stopped on every path, which also makes a still running progress
			// thread return at its next check.
			ReluServer.stop();

			sendStatistics();

		}

	}

	/**
	 * Records one usage event with the selected options stored under "Type".
	 */
	private void sendStatistics() {
		Map<String, String> props = new HashMap<>();

		UsageTrackingTools.addProperties("Type", m_checkBoxList, props);

		UsageTrackingTools.registerEventWithDetails("Smart Tools processing finished", props);
		RxLogWriter.LOG.debug("Usage tracking: Smart Tools processing finished " + props);

	}

	/**
	 * Upper jaw fused teeth (quadrants 1 and 2) need an upper IOS input, lower jaw ones (quadrants
	 * 3 and 4) need a lower input. Any other structure returns false; for example FUSED_TOOTH46 is
	 * kept only when m_inputFileIosLower is set.
	 */
	private boolean correspondingIoScanExists(OutputFileGenericStructures.StructuresEnum fused) {
		switch (fused) {
			case FUSED_TOOTH11:
			case FUSED_TOOTH12:
			case FUSED_TOOTH13:
			case FUSED_TOOTH14:
			case FUSED_TOOTH15:
			case FUSED_TOOTH16:
			case FUSED_TOOTH17:
			case FUSED_TOOTH18:
			case FUSED_TOOTH21:
			case FUSED_TOOTH22:
			case FUSED_TOOTH23:
			case FUSED_TOOTH24:
			case FUSED_TOOTH25:
			case FUSED_TOOTH26:
			case FUSED_TOOTH27:
			case FUSED_TOOTH28:
				return m_inputFileIosUpper != null;
			case FUSED_TOOTH31:
			case FUSED_TOOTH32:
			case FUSED_TOOTH33:
			case FUSED_TOOTH34:
			case FUSED_TOOTH35:
			case FUSED_TOOTH36:
			case FUSED_TOOTH37:
			case FUSED_TOOTH38:
			case FUSED_TOOTH41:
			case FUSED_TOOTH42:
			case FUSED_TOOTH43:
			case FUSED_TOOTH44:
			case FUSED_TOOTH45:
			case FUSED_TOOTH46:
			case FUSED_TOOTH47:
			case FUSED_TOOTH48:
				return m_inputFileIosLower != null;
			default:
				return false;
		}

	}

	/**
	 * Exports the image open in the module as DICOM to a fixed temporary name, leaving out
	 * annotations, implants, scans, segmentations and other overlays so that only the volume is
	 * sent.
	 */
	private void exportCBCTImageToFile() {
		// Sets the CBCT input and adds the file to the temp list before the export, so it is
		// deleted even if the export fails.
		this.setPathToCbctFile(FileTools.getTempDir() + "/temp_relu_segmentation.dcm");

		CImage currentImage = m_parentModule.m_ImageController.getCImage();
		CDecodedImage cim = new CDecodedImage(currentImage);

		ExportCase exportCase = new ExportCase(currentImage, m_inputFileCbct.getPath(), m_parentModule.m_ImageController.getImagingProxy());
		exportCase.setIncludeAnnotations(false);
		exportCase.setIncludeImplantsAndNerves(false);
		exportCase.setIncludeIOScans(false);
		exportCase.setIncludeJawTrackingPOICoordinates(false);
		exportCase.setIncludeMeshOrientationAsMatrix(false);
		exportCase.setIncludeSegmentedJaws(false);
		exportCase.setIncludeSegmetedTooth(false, false);
		exportCase.setIncludeToothNav(false);

		exportCase.setCpatient(m_parentModule.getPatient());

		Device clientWorkstation = m_parentModule.m_App.getClientWorkstation();

		// An export failure is only logged; the job still goes on with the path set above.
		try {
			RxLogWriter.LOG.info("Export current image to temp path for Relu segmentation: " + m_inputFileCbct.getPath());
			ExportTools.exportDcmImageToFile(false, false, exportCase, 195, true, null, exportCase.getPathName(), cim, clientWorkstation);
		} catch (Exception e) {
			RxLogWriter.LOG.error("Failed exporting CBCT to path " + m_inputFileCbct.getPath(), e);
		}

	}

	/**
	 * Exports a 3D model to the temp folder under a name built from the jaw type, then sets the
	 * matching jaw input from the returned path. The returned path and its suffix decide the
	 * format in the setters.
	 */
	private void exportIOSToFile(CImage iosImage, String iosType) {
		String path = ExportTools.export3DModel(m_parentModule.m_App, m_parentModule.getPatient(), new CDecodedImage(iosImage), FileTools.getTempDir(), "temp_relu_" + iosType + "IOS", false);

		if (iosType.equals(IOS_UPPER)) {
			setPathToUpperIOScan(path);
		} else if (iosType.equals(IOS_LOWER)) {
			setPathToLowerIOScan(path);
		}

		// Recorded so clearTempFiles removes the exported scan after the job.
		m_tempFilePaths.add(path);
		RxLogWriter.LOG.info("Exported selected IOS scan to temp path for Relu segmentation: " + path);
	}

	/**
	 * Delete temp files used for relu segmentation. (CBCT + selected scans if exported for relu)
	 */
	private void clearTempFiles() {
		// Delete results are ignored; a file that cannot be removed is left without any error.
		for (String filePath : m_tempFilePaths) {
			RxLogWriter.LOG.info("Deleting temp file used for Relu segmentation: " + filePath);
			File tempFile = new File(filePath);
			if (tempFile.exists()) {
				tempFile.delete();
			}
		}
	}

	/**
	 * Delete everything generated in temporary directory when running job with Relu.
	 *
	 * @param tempDirectory
	 */
	private void clearTempDirectory(String tempDirectory) {
		// Removes the whole timestamped job folder, including the upper and lower subfolders.
		// Errors are logged and not rethrown, so the rest of done still runs.
		try {
			File directoryToDelete = new File(tempDirectory);
			if (!directoryToDelete.exists()) {
				RxLogWriter.LOG.info("Relu temp folder doesn't exist anymore: " + tempDirectory);
				return;
			} else {
				FileTools.deleteFolderAndContents(directoryToDelete);
				RxLogWriter.LOG.info("Deleting Relu temp folder: " + tempDirectory);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error("Unbale to delete Relu temp folder: " + tempDirectory, e);
		}
	}
}
