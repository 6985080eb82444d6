/*
 * Runs one 3D volume export for the module panel: export3DCase collects options either from an
 * Export3DDlg shown to the user or from its own arguments, then prepares a working copy of the
 * volume. It downsamples or rescales the volume, burns overlay models into it, crops it, and
 * writes it with its metadata through VolumeExporter. It then delivers the result by burning a
 * disc, building an ISO file, packaging a viewer, or importing the files back as a new image. The
 * call rewrites the shared fields m_ExportFolder, m_ProgressMonitor, m_AutoStart, fExportFolderCMF
 * and alternativeImagePathList, so two exports must not overlap.
 */
package torrotor.module;
import java.awt.Cursor;
import java.io.File;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.vecmath.Point3d;

import org.apache.commons.io.FileUtils;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.tools.ExportTools;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.tools.VolumeExporter;
import torrotor.tools.VolumeImagingServiceImpl;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Export3DDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.CloudEncryptAndZip;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import valroro.pmdicom.DicomImportMediator;
import valroro.pmdicom.PMDcmTools;
import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ExportCase;
import sellemex.tools.IDicomImportMediator;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

/**
 * Swing panel for the 3D imaging module; the shown member covers exporting the current volume and
 * re-importing the exported result.
 */
public class Img3DModule extends RxPanel implements
											IRx3dImagingModule,
											IImageLoadListener,
											IModuleLifeCycle {

	/**
	 * Used during re-import to load exported .pro files and to read and show the newly stored
	 * image.
	 */
	private VolumeImagingServiceImpl volumeImagingServices;

	public IImagingProxy m_ImagingProxy;

	public IBaseProxy m_BaseProxy;

	/**
	 * The re-import path inserts the new image at the front through
	 * addFirstNoDuplicates_m_CTImages, creating the list if it is still null.
	 */
	public LinkedList<ImageInfo> m_CTImages; // available images, 1st is current
													// image

	public IRxApplication m_App;

	public Device m_ClientWorkstation;
	
	public CWorklistEntry m_WorklistEntry;

	public MyCardLayout m_MainCardLayout;

	public ImageController m_ImageController;

	protected CrossCubeOrientation m_ExplorerOrientations[];

	protected CubeOrientation m_PanoramicOrientations[];

	public CPatient m_CPatient;

	protected CUser m_CUser;

	protected AbstractButton m_ButtonExport;

	public static final Cursor WAIT_CURSOR = Cursor
			.getPredefinedCursor(Cursor.WAIT_CURSOR);

	public static final Cursor DEFAULT_CURSOR = Cursor
			.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	/**
	 * Created fresh by every export, passed on to ExportTools for the later progress range, and
	 * closed at the end of the export.
	 */
	public ProgressMonitor m_ProgressMonitor;

	// used to automatically start external viewer app
	protected boolean m_AutoStart = false;

	ActionController m_ActionController;
	private SurfaceController m_SurfaceController;
	
	/**
	 * Set only when the export starts from the "SU" card; the folder is zipped and then deleted at
	 * the end of the export.
	 */
	File fExportFolderCMF;
	
	/**
	 * Recreated on each export and handed to ExportCase, which fills it; the same list is what the
	 * export returns.
	 */
	LinkedList<String> alternativeImagePathList;
	
	/**
	 * Root folder of the current export: either the emptied temporary "viewer" folder or the
	 * folder from the dialog, always ending with a separator.
	 */
	String m_ExportFolder;
	
	/**
	 * Returns null when the dialog is not confirmed or the volume cannot be prepared; otherwise it
	 * returns the path list, even when writing or delivery failed. When the dialog is shown, most
	 * arguments are ignored.
	 */
	private LinkedList<String> export3DCase(boolean use_defaults,
									   String path_in, 
									   String name_in, 
									   boolean multiframe_in, 
									   boolean include_pro, 
									   boolean pro_format, // false obj, true pro
									   boolean include_fitted, 									   
									   boolean skip_volume, 
									   int binning_in, 
									   boolean bDDXCloud, 
									   boolean includeJaws, 
									   boolean includeViewer, 
									   int platformTypeForViewer, 
									   String viewerLanguage, 
									   boolean skipViewerLauncher,
									   boolean include4DPOICoords) { 
		// A new list per call keeps paths from an earlier export out of this result.
		alternativeImagePathList = new LinkedList<String>();
		
		// The dialog is built even when it is never shown, because folder, file name, export type,
		// platform, language and autostart are read back from it in both paths.
		Export3DDlg exportDlg = new Export3DDlg(m_App, m_ActionController,
				m_ButtonExport, m_ImageController.getPixelSizeMM(),
				bDDXCloud, isRenderingEnabled());

		boolean isSurgeryModule = false;
		if (m_MainCardLayout.getCurrentCard().equals("SU")) {
			isSurgeryModule = true;
		}		
		
		// The dialog is skipped only when defaults are requested and both path and name are given;
		// for example, use_defaults true with a null name still opens it.
		boolean showdialog = !use_defaults || 
							path_in == null || 
							name_in == null;
		if (showdialog) {			
			if (bDDXCloud) {
				exportDlg.setFolder(path_in);
				exportDlg.setFileName(name_in);
				exportDlg.setExportType(multiframe_in ? 0 : 1);
			}	
			if (isSurgeryModule) {
				// export initiated from Surgery Module
				RxLogWriter.LOG.info("3DExport initiated from Surgery module");
				exportDlg.setSurgeryMode();
			}
			
			UITools.centerOnComponent(Img3DModule.this, exportDlg);			
			exportDlg.setVisible(true);
			// Any return value other than 0 means the dialog was not confirmed: nothing is written
			// and null is returned.
			if (exportDlg.getReturnValue() != 0)
				return null;
		}
		else {
			// Without a dialog, the arguments are stored in it so that the later getters return
			// them.
			exportDlg.setFolder(path_in);
			exportDlg.setFileName(name_in);
			exportDlg.setExportType(multiframe_in ? 0 : 1);
			exportDlg.setViewerPlatform(platformTypeForViewer);
			exportDlg.setExportLanguage(viewerLanguage);
			exportDlg.setLauncherAutostart(skipViewerLauncher);
		}		
		
		// Without a dialog, fixed defaults apply: binning_in as the factor, 12-bit depth, and no
		// annotations, burning, cropping or anonymizing.
		int factor = showdialog ? exportDlg.getRescaleFactor() : binning_in;
		int bitdepth = showdialog ? exportDlg.getBitDepth() : 12;
		boolean includeAnnotations = showdialog ? exportDlg.getIncludeAnnotations() : false;
		boolean burnNervesAndImplants = showdialog ? exportDlg.getBurnNervesAndImlants() : false;			
		boolean includeNervesAndImplants = showdialog ? exportDlg.getIncludeImplantsAndNerves() : false;			
		boolean exportcropped = showdialog ? exportDlg.getExportCropped() : false;
		boolean anonymize = showdialog ? exportDlg.getAnonymize() : false;
		// pro_format chooses between the two proface formats; for example, include_pro true with
		// pro_format false exports OBJ only.
		boolean includeproface = showdialog ? exportDlg.getExportProface() : include_pro && pro_format;
		boolean includeprofaceObj = showdialog ? exportDlg.getExportProfaceObj() : include_pro && !pro_format;
		boolean includeFitted = showdialog ? exportDlg.getExportIoScan() : include_fitted;				
		
		boolean includeSegmentedTeeth = showdialog ? exportDlg.getExportSegmentedTooth() : include_fitted;
		boolean includeSegmentedJaws = showdialog ? exportDlg.getExportSegmentedJaws() : includeJaws;
		boolean burnOutSegmentedTooth = showdialog ? exportDlg.getBurnOffSegmentedTooth() : false;
		boolean includeToothNav = showdialog ? exportDlg.getExportToothNav() : false;
		
		ExportCase exportCase = new ExportCase(m_ImagingProxy);
		exportCase.setPathList(alternativeImagePathList);
		exportCase.setIncludeAnnotations(includeAnnotations);
		// Each optional content type is also gated by a license check or by the segmentation
		// setting, whatever the dialog selected.
		exportCase.setIncludeImplantsAndNerves(includeNervesAndImplants &&
				(m_App.isFeatureLicensed(103) || 
				 m_App.isFeatureLicensed(104))); // nerves/implants license
		exportCase.setIncludeIOScans(includeFitted);
		exportCase.setIncludeSegmetedTooth(includeSegmentedTeeth && m_App.isFeatureLicensed(156), 
										   false);
		exportCase.setIncludeSegmentedJaws(includeSegmentedJaws && isSegmentationEnabled());		
		exportCase.setIncludeJawTrackingPOICoordinates(include4DPOICoords);
		exportCase.setIsCropped(exportcropped);
		exportCase.setIncludeToothNav(includeToothNav);
		
		// Read from the dialog in both paths; without a dialog it holds the value set from
		// skipViewerLauncher.
		m_AutoStart = exportDlg.getLauncherAutostart();
		int exportType = exportDlg.getExportType(); 
		boolean exportOriginal = showdialog ? exportDlg.getExportOriginal() : true;
		boolean compressImage = showdialog ? exportDlg.getExportCompressed() : false;
		boolean createNewImage = showdialog ? exportDlg.getExportAsNewImage() : false;
		// Export type 0 (from multiframe_in true in the headless path) or a new-image export
		// selects the single-file .dcm naming below; any other type uses a name prefix.
		boolean enhancedCT = (exportType == 0) || createNewImage;
		boolean createISOImage = showdialog ? exportDlg.getExportToISOImage() : false;
		// If creating a new imgage, do not use Viewer
		boolean exportWithViewer = showdialog && !createNewImage ? exportDlg.getExportWithViewer() : includeViewer;
		int viewerType = exportDlg.getViewerPlatform();
		boolean writeToCD = showdialog ? exportDlg.getExportToCD() : false;
		int burningSpeed = showdialog ? exportDlg.getBurningSpeed() : -1;
		
		String exportLanguage = exportDlg.getExportLanguage();
		
		// **************************
		// EXPORT FOLDER
		// **************************
		if (writeToCD || createISOImage || createNewImage) {
			// always at a standard location
			m_ExportFolder = System.getProperty("java.io.tmpdir") + "viewer"
					+ File.separator;
			File fExportFolder = new File(m_ExportFolder);
			if (fExportFolder.exists()) {
				// remove whatever is in the folder
				FileTools.deleteAllFiles(fExportFolder);
			}
			fExportFolder.mkdirs();
		} 
		else { // export to the folder chosen in the dialog
			m_ExportFolder = exportDlg.getFolder();

			// The trailing separator lets every later path be built by plain concatenation.
			if (!m_ExportFolder.endsWith(File.separator)) {
				m_ExportFolder += File.separator;
			}
			
			// Surgery exports go to a CMFCase subfolder, which is also written back to the dialog;
			// it is zipped at the end.
			if (isSurgeryModule) {
				// export initiated from Surgery Module
				String exportFolderCMF = m_ExportFolder + "CMFCase" + File.separator;							
				m_ExportFolder = exportFolderCMF; // create sub folder as CMFCase
				exportDlg.setFolder(m_ExportFolder);
				fExportFolderCMF = new File(m_ExportFolder);
				fExportFolderCMF.mkdirs();
			}
			else {
				File fExportFolder = new File(m_ExportFolder);
				fExportFolder.mkdirs();
			}
		}
		
		// Progress Monitor
		m_ProgressMonitor = new ProgressMonitor(Img3DModule.this,
				ResImg3D.L_EXPORT, ResImg3D.MSG_WRITING_DATA, 0, 100);
		// Zero delays make the monitor appear at once rather than after the default wait.
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);

		RawImage original = null;
		boolean success = false;
		boolean newalloc = false;
		CImage cimage = null;
		try {
			// Factor 1 uses the controller's own image in place; other factors return a
			// downsampled new image; a non-original export is rescaled along the first orientation
			// of the Explorer ("E") or Panoramic UI.
			if (exportOriginal) {
				if (factor == 1) {
					cimage = m_ImageController.getCImage();
				} else {
					RxLogWriter.LOG.debug("Img3DModule:onExportImage:getting downsampled:" + factor);
					cimage = m_ImageController.getDownSampledCImage(factor);					
					// Marks that cimage already holds its own raw data, so no further copy is
					// needed.
					newalloc = true;
				}
			} else {
				cimage = m_ImageController.getScaledCImage(factor, 2, 
						getCurrentUI().getUIKey().equals("E") ? m_ExplorerOrientations[0] : m_PanoramicOrientations[0]);
				newalloc = true;
			}

			m_ProgressMonitor.setProgress(10);
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			String msg = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
			RxLogWriter.LOG.error(msg, e);
			msg += "\n";
			msg += ("" + e);
			JOptionPane.showMessageDialog(Img3DModule.this, msg,
					ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			
			return null;		
		}
		System.runFinalization();

		if (cimage != null) {
			original = cimage.getRawImage();
			// The controller's raw image is shared, so it is copied before its max value or voxels
			// change; the original is put back in the finally block below.
			if (original != null && newalloc == false) {
				// get a copy of the raw image as we must change the maxvlue -> auto scaling
				RawImage tmpRawImage = new RawImage(original); 
				cimage.setRawImage(tmpRawImage);
				newalloc = true;
			}

			// Models
			if (bitdepth != 12 && 
				burnNervesAndImplants == false && 
				burnOutSegmentedTooth == false) {
				cimage.getRawImage().setMaxValue(32767);
				// nothing else to, max value will auto-scale image
			} else {
				// 12-bit exports, and any export that burns nerves, implants or segmented teeth
				// into the voxels, go through burnOverlayModels.
				burnOverlayModels(cimage, bitdepth, burnNervesAndImplants,
						burnOutSegmentedTooth, exportOriginal, factor, newalloc);
			}
			
			// Cropping changes the raw data in place, using the crop box from the action
			// controller together with the factor.
			if (exportcropped) {
				Point3d cropOrigin = m_ActionController.getCropOrigin();
				Point3d crop = m_ActionController.getCrop();

				// modifies image data
				ImageTools.cropRawImage(cimage.getRawImage(), cropOrigin,
						crop, factor);
			}			
			
			CStudy cstudy = null; // no study use case
			setCursor(WAIT_CURSOR);
			
			// add directory for DICOM export
			String imageFolder = m_ExportFolder + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER 
					+ FileTools.getFileSeparator() 
					+ exportDlg.getFileName()
					+ FileTools.getFileSeparator();
			
	        String imagePath = null; // full path
	        String imageStem = null; // either name for proface file or directory name for export data

			try {
				// Only a full-resolution, uncropped original counts as the stored image; for it
				// the current view is stored and a dirty image is saved through updateImage before
				// export.
				boolean exportCImageData = !exportcropped && 
										   exportOriginal &&
										   factor == 1; // no downsampled 
				if (exportCImageData) {
					// store list of blinded meshes				
					m_ImageController.storeCurrentView();
					// apply blinded meshes to 3D view
					m_ActionController.onExport(false);
					
					// store current model in DB
					if (cimage.isDirty()) {
						m_ImageController.updateImage(this, cimage);
					}
				}				
								
				CDecodedImage cdi = new CDecodedImage(cimage);
				// The window center is the cube level shifted down by 1000; for example, level
				// 1400 gives center 400.
				cdi.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
				cdi.m_WindowWidth = m_ImageController.getVoxelCubeWindow();
				cdi.setMaxValue(cimage.getRawImage().getMaxValue());
												
				exportCase.setCDecodedImage(cdi);
				
				if (isSurgeryModule) {
					// export initiated from Surgery Module
					ImageAttrib surgeryAttr = cimage.getAttrib(1802);
					if (surgeryAttr != null) {
						exportCase.setEnableSurgeryCaseExport(true);
						exportCase.setIncludeMeshOrientationAsMatrix(true);
					}
				}								
												
		        imageStem = exportDlg.getFileName();
		        				
				if (exportWithViewer) {
					// always export volumes to this specific folder for Viewer
					// importer
					File fImageFolder = new File(imageFolder);
					fImageFolder.mkdirs();
				} 
				else {
					// An empty name is replaced only in the non-viewer path; viewer exports keep
					// the name as it is.
					if (imageStem.length() == 0) {
						imageStem = "foo";
					}
					// set the export directory name
					imageFolder = m_ExportFolder;
				}

                // Name "scan" gives path folder + "scan.dcm" with stem "scan"; "Scan.DCM" keeps
                // the path folder + "Scan.DCM" and the stem becomes "Scan"; the other export type
                // uses folder + "scan_" as a prefix.
                if (enhancedCT) {
                    if (imageStem.toLowerCase().endsWith(".dcm") == false) {
                        imagePath = imageFolder + imageStem  + ".dcm";
                    } else {
                        imagePath = imageFolder + imageStem;
                        imageStem = imageStem.substring(0, imageStem.length() - ".dcm".length());
                    }
                }
                else { // Multi-frame Export
                    imagePath = imageFolder + imageStem + "_";
                }

                if (exportWithViewer) {
                	m_ProgressMonitor.setNote(ResImg3D.MSG_CDR_PREPARE_VOLUME);
                }                               
				
				exportCase.setPathName(imagePath);
				
				double pixelSize = m_ImageController.getPixelSizeMM();
				// The largest cube dimension is used; for example, 400x400x300 voxels gives 400.
				int cubeVoxelSize = Math.max(m_ImageController.getSizeX(), 
										 Math.max(m_ImageController.getSizeY(), 
												  m_ImageController.getSizeZ()));
				exportCase.setProfacePixelSizeMM(pixelSize);
				exportCase.setProfaceCubeVoxelSize(cubeVoxelSize);
				exportCase.setCpatient(m_CPatient);

				int nCompressMode = 0;
                // Compression mode 195 is passed when compression is selected, and 0 otherwise.
                if (compressImage) {
                    nCompressMode = 195;
                }           				
                
				VolumeExporter.exportVolumeAndMetadata(skip_volume, 
													   anonymize,												   
													   false, 
													   includeproface, 
													   includeprofaceObj, 													   
													   exportCase,													   		
													   nCompressMode,													   
													   enhancedCT, 
													   cstudy, 
													   imageFolder, 
													   imageStem, 
													   exportCImageData,
													   bDDXCloud,
													   true,
													   volumeImagingServices,
													   m_ImagingProxy, 
													   m_ClientWorkstation.getDeviceID(), 
													   m_SurfaceController,
													   m_ActionController, 
													   m_CUser, 
													   m_ClientWorkstation);				
				// Reached only when the exporter returns; it later decides whether the dialog
				// settings are saved. The delivery step below runs even after a failed export.
				success = true;
			} catch (Throwable e) {
				RxLogWriter.LOG.catching(e);
				String msg = ResImg3D.MSG_IMAGE_EXPORT_FAILED + "\n" + imagePath + "\n" + e;
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(Img3DModule.this, msg,
						ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			} finally {
				setCursor(DEFAULT_CURSOR);
			}

			// At most one delivery runs, chosen in this order: disc, ISO, viewer, new image. A
			// plain folder export does nothing further.
			try {
				if (writeToCD) {
					ExportTools.exportWithViewerAndBurn(
							Img3DModule.this,
							m_ExportFolder,
							m_App,
							m_ProgressMonitor, 25, 100,
							exportWithViewer,
							viewerType,
							m_AutoStart,
							exportLanguage,
							burningSpeed);

					// The staged files are no longer needed once they have been burnt.
					deleteExportTempFiles();
					
				} else if (createISOImage) {
					// full filename as provided by user
					String isoImageFilename = exportDlg.getFolder() + File.separator +
											  imageStem;
					
					// export folder as provided by user
					String isoFolder = exportDlg.getFolder() + File.separator;
					
					// export folder as provided by user
					File fExportFolder = new File(isoFolder);
					fExportFolder.mkdirs();
					
					// make sure, we always use iso as extension
					if (isoImageFilename.toLowerCase().endsWith(".iso") == false) {
						isoImageFilename += ".iso"; 
					}
										
					ExportTools.exportWithViewerToISO(
							Img3DModule.this, 
							isoImageFilename,
							m_ExportFolder, // source
							m_App, 
							m_ProgressMonitor, 
							25, 
							100, 
							exportWithViewer, 
							viewerType, 
							m_AutoStart,
							exportLanguage);
					
					// finally, file for Viewer export no longer needed
					deleteExportTempFiles();
										
				} else if (exportWithViewer) {
					// Packages the viewer around the files already in the export folder, reporting
					// progress from 99 to 100.
					ExportTools.exportWithViewer(Img3DModule.this,
												 m_ExportFolder,
												 m_App,
												 m_ProgressMonitor,
												 99, 
												 100,
												 viewerType,
												 m_AutoStart,
												 exportLanguage);
				} else if (createNewImage) {
					// import the exported files back as a new image
					try {
						// Re-imports the staged files: .pro files go through the imaging services,
						// and each .dcm file is loaded, stamped with the current patient and user,
						// inserted, filled with values, given its comment and UID, and saved.
						// importedCImage ends up holding the last DICOM file processed.
						File exportDir = new File(m_ExportFolder);
						
						if (exportDir.exists()) {
							File[] files = exportDir.listFiles(); // all files							
							CImage importedCImage = null;
							for (File f : files) {
								if (f.getName().toLowerCase().endsWith(".pro")) {
									volumeImagingServices.onImportProFaceImage(f, 
																			   false);
								}
								else if (f.getName().toLowerCase().endsWith(".dcm")) {
									DcmImage dicom = new DcmImage();
									dicom.loadFile(f);
									importedCImage = dicom.getCDImage().getCImage();
									// it's always the same user and patient
									importedCImage.getImageInfo().setPatientID(m_CPatient.getPersonID());
									importedCImage.getImageInfo().setUpdatedBy(m_CUser.getPersonID());							
									// let's add additional info to attributes
									String comment = importedCImage.getStringAttrib(2);
									
									// A null comment stays null and is written as such into the
									// replacement attribute below.
									if (comment != null) {
										comment = exportDlg.getFileName() + " " + comment;
									}
									
									if (m_WorklistEntry != null) {
										PMDcmTools.addWorklistInfo(importedCImage, m_WorklistEntry);	
									}
									else {
										PMDcmTools.addWorkstationInfo(importedCImage);
									}
																		
									importedCImage = ImageTools.insertImage(m_ImagingProxy, 
																			m_CPatient, 
																			null,
																			importedCImage, 
																			importedCImage.getArrImage(),
																			0, false, false);									
									IDicomImportMediator dicomImporter = new DicomImportMediator();
									TransferTools.importCImageValues(dicomImporter, 
																	 m_ImagingProxy, 
																	 importedCImage, 
																	 f.getAbsolutePath(), 
																	 false, 
																	 m_CPatient, 
																	 m_CUser, 
																	 false);																		
									ImageAttrib commentAttrib = new ImageAttrib();
									commentAttrib.setAttribType(2);
									commentAttrib.setStringValue(comment);
									importedCImage.replaceAttribute(commentAttrib);
									
									// fill in uid for csattrib
									DicomTools.generateImageInstanceUID(importedCImage);		
									
									m_ImageController.updateImage(this, importedCImage);	
																		
								}
							}
							
							// Runs only if at least one DICOM file was imported; the monitor is
							// closed before the modal question is shown.
							if (importedCImage != null) {
								if (m_ProgressMonitor != null) {
									closeProgressMonitor();
								}

								// try to open new image
								int opt = JOptionPane.showConfirmDialog(this,
														ResImg3D.MSG_IMAGE_ADDED_TO_VOLUMES_LIST
														+ ". "
														+ ResImg3D.MSG_OPEN_IMAGE_FOR_VIEWING
														+ "?", 
														ResImg3D.L_EXPORT,
														JOptionPane.YES_NO_OPTION);
								// Yes clears the current image, reads the new one from the
								// database and shows it; No adds it to the front of m_CTImages and
								// refreshes the list without resetting the current image.
								if (opt == JOptionPane.YES_OPTION) {
									volumeImagingServices.setCImage(null, false);
									CImage img = volumeImagingServices.readImageFromDB(importedCImage.getImageInfo(), 
																					   false);
									volumeImagingServices.setCImage(img, 
																	true
																	);
								} else {
									ImageInfo imageInfo = new ImageInfo(importedCImage.getImageInfo());
									if (m_CTImages == null) {
										m_CTImages = new LinkedList<ImageInfo>();
									}
									addFirstNoDuplicates_m_CTImages(imageInfo);
									boolean resetCurrentImage = false;
									setImageList(m_CTImages, false, resetCurrentImage);
								}																						
								
								// Deleted only after a successful import; otherwise the files stay
								// until the next staged export empties the folder.
								deleteExportTempFiles();
							}							
						}
						
						
					} catch (Exception e) {
						RxLogWriter.LOG.catching(e);
					}				
					
				}
			} catch (Throwable e) {
				RxLogWriter.LOG.catching(e);
			} finally {
				// Restores the original raw data, so the shared controller image is not left
				// holding the downsampled, burned or cropped working copy.
				cimage.setRawImage(original);
			}
		}
		
		if (isSurgeryModule) {
			// export initiated from Surgery module
			// -> zip all content
			
			String timeStamp = ZonedDateTime.now(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("uuuu.MM.dd.HH.mm.ss"));			
			// The zip sits beside the CMFCase folder and is named with a
			// year.month.day.hour.minute.second timestamp in the system time zone.
			String zipFolderName = fExportFolderCMF.getParentFile().getAbsolutePath() + File.separator + "CMFCase_" + timeStamp + ".zip";									
			CloudEncryptAndZip cloudEncryptAndZip = new CloudEncryptAndZip();		
			boolean createZip = cloudEncryptAndZip.zipFolderAtOnce(fExportFolderCMF.getAbsolutePath(), zipFolderName, null);
			// The CMFCase folder is deleted and the dialog folder reset to its parent only when
			// the zip was created.
			if (createZip) {
				try {
					// if zip was created
					// -> delete the files & folder
					FileUtils.deleteDirectory(fExportFolderCMF);
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
				
				// finally set folder back to parent directory of zip
				exportDlg.setFolder(fExportFolderCMF.getParentFile().getAbsolutePath() + File.separator);
			}
									
		}

		// May run after the re-import path has already closed the monitor; the null check guards
		// the case where no monitor exists.
		if (m_ProgressMonitor != null) {
			closeProgressMonitor();
		}

		// The chosen options are saved for this workstation only after a successful write;
		// failures are shown to the user.
		if (success) {
			try {
				exportDlg.updateSettings(m_BaseProxy, m_ClientWorkstation.getDeviceID());
			} catch (Throwable e) {
				RxLogWriter.LOG.catching(e);
				String msg = e.getMessage();
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(Img3DModule.this, msg,
						ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			}
		}
		
		if (bDDXCloud) {
			String dummy = "DDXExport_Dummy";
			// For bDDXCloud exports the fixed entry "DDXExport_Dummy" is appended after all paths
			// collected by ExportCase.
			alternativeImagePathList.add(dummy);
		}
		
		// The list holds whatever ExportCase added through setPathList, plus the entry above.
		return alternativeImagePathList;
	}

}
