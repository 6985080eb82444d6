/*
 * Acts as a Swing panel for a 3D imaging module that imports volume and surface files, reads
 * superimposed sub-images from the imaging server and reacts to images reported by another module.
 * An import starts in onImport3DFiles, which checks permission and busy state, opens a chooser and
 * can unpack a CMF case archive. It then sends each file by extension to volumeImagingServices,
 * choosing the route by how many DICOM files were picked. m_CTImages is the shared list of known
 * image infos: onModelImportFinished adds to it, readSubImageFromDB searches it and imagesLoaded
 * compares against it. m_ProgressMonitor is shared between readSubImageFromDB and the polling
 * thread that startImageProgress launches.
 */
package torrotor.module;
import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import org.apache.commons.io.FileUtils;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.tools.IPermissionService;
import belsatec.tools.ImportTools;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.tools.VolumeImagingServiceImpl;
import torrotor.ui.VoxelCubeUI;
import ralradex.res.RxText;
import ralradex.tools.CloudEncryptAndZip;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.types.RawImage;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;

import solmetra.types.CPatient;

public class Img3DModule extends RxPanel implements 
		IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle
{
	/**
	 * Service that every import, decode, image-list and case-list call in this class goes through.
	 */
	private VolumeImagingServiceImpl volumeImagingServices;
	
	public IImagingProxy m_ImagingProxy;
	
	/**
	 * Image infos known to the module, searched by id. It is created lazily in
	 * onModelImportFinished, and imagesLoaded treats null or empty as nothing having been read
	 * yet.
	 */
	public LinkedList<ImageInfo> m_CTImages;

	public IRxApplication m_App;
	
	/**
	 * When non-null, a new File built from its path is the chooser's starting folder; when null,
	 * no starting folder is passed.
	 */
	private File m_ImportFolder;
	private IPermissionService m_PermissionService;

	public VoxelCubeUI m_VoxelCubeUI;

	public ImageController m_ImageController;

	public CPatient m_CPatient;
	
	/**
	 * Created lazily by readSubImageFromDB and closed when that method ends; the thread from
	 * startImageProgress writes progress and notes to it while the read runs.
	 */
	public ProgressMonitor m_ProgressMonitor;
	
	ActionController m_ActionController;   
	
	/**
	 * Overlays imported without being shown (ProFace and OBJ models). A fresh list replaces it on
	 * each single-DICOM multi-file import and on each CMF-case overlay import.
	 */
	ArrayList<CImage>  m_ImportedProfaceOverlays;
	
	/**
	 * Patient id of the first image that imagesLoaded received while the module had no images; it
	 * is compared with m_CPatient.
	 */
	public int m_LastSeenPatient;
 
	/**
	 * Flag controlling image loading behavior
	 * if set to true - read the last seen selected images 
	 * otherwise wait for new images from ImageModule
	 */
	public volatile boolean m_NeedToLoadImages = false;

	/**
	 * Runs the whole user import: permission, busy check, file choice, optional archive unpacking,
	 * then one of four dispatch routes chosen by the file count and the DICOM count.
	 */
	private void onImport3DFiles()
	{
		// Check the user is authorized
		if (this.m_PermissionService.authorizedForImport() != null) {
		} else
		{
			return;
		}

		// No chooser is opened while the voxel cube view reports busy, so a running load is never
		// overlapped by a new import.
		if (m_VoxelCubeUI.isBusy())
		{
			JOptionPane
					.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}

		// The chooser gets a new File built from the last import folder's path.
		File lastf = (m_ImportFolder != null) ? new File(m_ImportFolder.getPath())
				: null;
		
		// Only these extensions are offered; DICOM files may end in .dcm or .dicom.
		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("DCM");
		filter.addExtension("PRO");
		filter.addExtension("STL");
		filter.addExtension("PLY");
		filter.addExtension("OBJ");
		filter.addExtension("PLY");
		filter.addExtension("DICOM");
		filter.setDescription("DICOM, ProFace, Surface Models");
		File[] selectedFiles = UITools.openFileChooser(this, filter, lastf, null,
				null, true, true, false, false, true);
		
		// A null or empty result, as from a cancelled chooser, skips everything below.
		if (selectedFiles != null && selectedFiles.length > 0) {
			// Runs once per non-empty selection, before any file is sent on.
			this.setSaveSTL(null);
			
			File unzippedFolder = null;
			
			// A single .zip whose name contains CMFCase is extracted into a sibling folder named
			// CMFCase; for example /cases/X_CMFCase.zip unpacks to /cases/CMFCase. The top-level
			// regular files of that folder then replace the selection.
			if(selectedFiles.length == 1 && selectedFiles[0].getName().endsWith(".zip") && selectedFiles[0].getName().contains("CMFCase"))
			{
				// Only non-directories pass, so subfolders inside the archive never enter the
				// selection.
				FileFilter filterZip = new FileFilter()
				{
					@Override
					public boolean accept(File file) {
							if (!file.isDirectory())
								return true;
							return false;
						}
					};
					unzippedFolder = new File(selectedFiles[0].getParentFile().getAbsolutePath() + File.separator + "CMFCase");
					CloudEncryptAndZip cloudEncryptAndZip = new CloudEncryptAndZip();
					cloudEncryptAndZip.extractZip(selectedFiles[0].getAbsolutePath(), unzippedFolder.getAbsolutePath(), null);
					
					File[] filesInside = unzippedFolder.listFiles(filterZip);
					
					selectedFiles = filesInside;
			}
			
				// Single file: it goes by lowercase extension to the matching importer and
				// switches to the surface sub-module. Any other extension is treated as DICOM, and
				// the method returns right after.
				if(selectedFiles.length <= 1) {
					RxLogWriter.LOG.debug("FILE:" + selectedFiles[0].getName());
					if (selectedFiles[0].getName().toLowerCase().endsWith(".pro")) {
						volumeImagingServices.onImportProFaceImage(selectedFiles[0], true);
						this.setSubModule(ResImg3D.L_SURFACE);
					} else if (selectedFiles[0].getName().toLowerCase().endsWith(".stl")) {
						volumeImagingServices.onImportSTLFile(selectedFiles[0], null, null, true);
						this.setSubModule(ResImg3D.L_SURFACE);
						m_ActionController.fireReluObjectImportFinishedEvent();
					}  else if (selectedFiles[0].getName().toLowerCase().endsWith(".ply")) {
						volumeImagingServices.importPLYFile(selectedFiles[0], null, true);
						this.setSubModule(ResImg3D.L_SURFACE);
					} else if (selectedFiles[0].getName().toLowerCase().endsWith(".obj")) {
						volumeImagingServices.onImportOBJFile(selectedFiles[0], null, null, true, m_App.getCurrentPatient());
						this.setSubModule(ResImg3D.L_SURFACE);
					} else { // DICOM
						// Import an OBJ or ProFace overlay if the file sits in a CMF case folder
						// that has subgroup1_0 and subgroup1_1 folders
						importProfaceOverlayInCmfCase(selectedFiles[0]);
						
						// The CMF-case overlay check above runs first, so
						// m_ImportedProfaceOverlays is filled before the DICOM volume is imported.
						volumeImagingServices.onImportDicomImageMF(selectedFiles[0], true);
						m_ActionController.fireReluObjectImportFinishedEvent();
					}
					return;
				} else { // DICOM MF or SF Set && .Pro && .STL files (means there are import overlays)
					
					// check if the selection contains DICOM files
					boolean selectionContainDICOM = false;
					// number of DICOM files
					int numOfDcms = 0;
					// number of files to import in order
					int importOrderCnt = 0;
					// A file counts as DICOM if it ends in .dcm or has no dot at all. Example:
					// {a.pro, b.dcm, scan} gives numOfDcms 2 and importOrderCnt 3.
					for(int i = 0; i < selectedFiles.length; i++) {
						if(!selectedFiles[i].getName().toLowerCase().endsWith(".dcm") && selectedFiles[i].getName().toLowerCase().indexOf(".") >= 0){
							if (selectedFiles[i].getName().toLowerCase().endsWith(".pro")) {
								importOrderCnt++;
							}
							else if(selectedFiles[i].getName().toLowerCase().endsWith(".stl")){
								importOrderCnt++;
							}
							else if(selectedFiles[i].getName().toLowerCase().endsWith(".ply")){
								importOrderCnt++;
							}
							else if(selectedFiles[i].getName().toLowerCase().endsWith(".obj")){
								importOrderCnt++;
							}
						}
						else {
							selectionContainDICOM = true;
							importOrderCnt++;
							numOfDcms++;
						}
					}
					// For MF import, we override the default import loop sequence with PRO,STL,PLY,OBJ,(DCM), and fire the reluobject event
					if(selectionContainDICOM && numOfDcms == 1){
						
						// Sized from the counting loop, so each counted file gets one slot.
						int importOrder[] = new int[importOrderCnt];
						int index = 0;
						for(int i = 0; i < selectedFiles.length; i++){
							if (selectedFiles[i].getName().toLowerCase().endsWith(".pro")) {
								importOrder[index] = i;
								index++;
							}
						}
						for(int i = 0; i < selectedFiles.length; i++){
							if(selectedFiles[i].getName().toLowerCase().endsWith(".stl")){
								importOrder[index] = i;
								index++;
							}
						}
						for(int i = 0; i < selectedFiles.length; i++){
							if(selectedFiles[i].getName().toLowerCase().endsWith(".ply")){
								importOrder[index] = i;
								index++;
							}
						}
						for(int i = 0; i < selectedFiles.length; i++){
							if(selectedFiles[i].getName().toLowerCase().endsWith(".obj")){
								importOrder[index] = i;
								index++;
							}
						}
						for(int i = 0; i < selectedFiles.length; i++){
							if(selectedFiles[i].getName().toLowerCase().endsWith(".dcm")){
								importOrder[index] = i;
								index++;
							}
						}
						
						Vector<CImage> additionalOverlays = new Vector<CImage>();
						
						int stlNumber = 0;
						String filename = null;
						// A fresh overlay list for this import, so overlays from earlier imports
						// are not carried over.
						m_ImportedProfaceOverlays = new ArrayList<CImage>();
						
						// PRO and OBJ files are imported with the show flag false and collected as
						// overlays, and OBJ models are also marked as mapped to CBCT. DCM indices
						// come last in importOrder, so both overlay kinds are collected before the
						// volume import and the relu-object event.
						for(int i = 0; i < importOrder.length; i++){
							filename = selectedFiles[importOrder[i]].getName();
							if (filename.toLowerCase().endsWith(".pro")) {
								CImage profaceOverlay = volumeImagingServices.onImportProFaceImage(selectedFiles[importOrder[i]], false);
								
								if(profaceOverlay != null && m_ImportedProfaceOverlays != null) {
									m_ImportedProfaceOverlays.add(profaceOverlay);
								}
							}
							else if (filename.toLowerCase().endsWith(".dcm")) {
								volumeImagingServices.onImportDicomImageMF(selectedFiles[importOrder[i]], true);
								m_ActionController.fireReluObjectImportFinishedEvent();
							}
							else if (filename.toLowerCase().endsWith(".obj")) {
								CImage objImage = volumeImagingServices.onImportOBJFile(selectedFiles[importOrder[i]], null, null, false, m_App.getCurrentPatient());
								if(objImage != null && m_ImportedProfaceOverlays != null) {
									ImportTools.markProfaceModelMappedToCBCT(objImage, m_ImagingProxy);
									m_ImportedProfaceOverlays.add(objImage);
								}
							}
							
						}
					} else if (!selectionContainDICOM || numOfDcms <= 1) {
						for(File f : selectedFiles) {
							RxLogWriter.LOG.debug("FILE:" + selectedFiles[0].getName());
							if (f.getName().toLowerCase().endsWith(".pro")) {
								volumeImagingServices.onImportProFaceImage(f, true);
							}
							else if (f.getName().toLowerCase().endsWith(".stl")) {
								// Don't handle any other file types
								volumeImagingServices.onImportSTLFile(f, null, null, true);
								// Once an STL is imported, the loop stops and later files in the
								// selection are not handled.
								break;
							}
							// there is no break here, so one MF dcm could be selected too.
							else if (f.getName().toLowerCase().endsWith(".dcm")) {
								volumeImagingServices.onImportDicomImageMF(selectedFiles[0], true);
							}
						}
						m_ActionController.fireReluObjectImportFinishedEvent();
						return;
					}

					else  { // SF DICOM set has been selected
						// Two or more DICOM files are treated as one single-frame set, extended by
						// parseDicomSFSet.
						File dcmSFSet[] = parseDicomSFSet(selectedFiles);
						onImportDicomImageSF(dcmSFSet);				
						m_ActionController.fireReluObjectImportFinishedEvent();
										
					} 
				
			}			
			
	
			// Removes the extracted CMFCase folder on the routes that reach this point; a failed
			// delete is only logged.
			try {
				if(unzippedFolder != null)
				{
					FileUtils.deleteDirectory(unzippedFolder);
				}
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}
	
	/**
	 * Runs only when the DICOM file's folder holds both subgroup1_0 and subgroup1_1. It imports
	 * one overlay from that folder: an OBJ if there is one, otherwise a ProFace file.
	 */
	private void importProfaceOverlayInCmfCase(File selectedFile) {
		String path = selectedFile.getParent();
		java.nio.file.Path subgroup1_1_Path = Paths.get(path, "subgroup1_1");
		java.nio.file.Path subgroup1_0_Path = Paths.get(path, "subgroup1_0");
		
		if(Files.exists(subgroup1_0_Path) && Files.exists(subgroup1_1_Path))
		{
			File objFile = null, profaceFile = null;
			
			File folder;
			folder = new File(path);
			File[] listOfFiles = folder.listFiles();
			File f;
			
			// If several files match, the last one listed wins, and File.listFiles gives no fixed
			// order.
			for (int i = 0; i < listOfFiles.length; i++) {
				f = listOfFiles[i];
				if (f.isFile() && f.getName().toLowerCase().endsWith(".pro")) {
					profaceFile = f;
				} else if (f.isFile() && f.getName().toLowerCase().endsWith(".obj")) {
					objFile = f;
				}
			}
			
			// Reset even when no overlay file is found, so it ends empty in that case.
			m_ImportedProfaceOverlays = new ArrayList<CImage>();
			
			if(objFile != null) {
				CImage objImage = volumeImagingServices.onImportOBJFile(objFile, null, null, false, m_App.getCurrentPatient());
				if(objImage != null && m_ImportedProfaceOverlays != null) {
					ImportTools.markProfaceModelMappedToCBCT(objImage, m_ImagingProxy);
					m_ImportedProfaceOverlays.add(objImage);
				}
			} else if (profaceFile != null)
			{
				CImage profaceOverlay = volumeImagingServices.onImportProFaceImage(profaceFile, false);
				
				if(profaceOverlay != null && m_ImportedProfaceOverlays != null) {
					m_ImportedProfaceOverlays.add(profaceOverlay);
				}
			}
		}
	}

	
	/**
	 * Copies the selection and then looks for a companion XML next to the last file. For a last
	 * file scan_0042.dcm the prefix is scan, so scan_view.xml in the same folder is appended if it
	 * exists. An empty selection returns an empty array.
	 */
	private File[] parseDicomSFSet(File[] selectedFiles) {
			
		String name=null, prefix=null; 
		File file=null;
		
		Vector<File> setVec = new Vector<File>();
		
		for (int i=0; i<selectedFiles.length; i++)
		{
			file = selectedFiles[i];
			setVec.add(file);
		}
		
		if (file != null)
		{
			name = file.getName();
			if (name.contains("_"))
			{
				// lastIndexOf keeps earlier underscores: a_b_01.dcm gives prefix a_b.
				prefix = name.substring(0, name.lastIndexOf("_"));				
				File xmlFile = new File(file.getParent()+FileTools.getFileSeparator()+prefix+"_view.xml");
				if (xmlFile.exists() && !setVec.isEmpty()) setVec.add(xmlFile);
			}
		}
		
		// now build up the Array
		File[] dcmSFSet = new File[setVec.size()];
		int i=0;
		for (File f : setVec)
		{
			dcmSFSet[i] = f;
			i++;
		}
				
		return dcmSFSet;
	}
	
	/**
	 * Null-safe: a null image gives null instead of throwing.
	 */
	private LinkedList<ImageParam> getParamsFrom(CImage image) {
		return (image == null) ? null : image.getImageParams();
	}

	/**
	 * With addToViewAfterInit set, the current image is hidden and the imported model shown.
	 * Otherwise an ImageInfo built from the model's info is handed to
	 * addFirstNoDuplicates_m_CTImages, and the list is refreshed without resetting the current
	 * image. Both routes then update the case list, and any exception there is logged, not thrown.
	 */
	public void onModelImportFinished(CImage importedModel, boolean addToViewAfterInit) {
		if (addToViewAfterInit) {
			volumeImagingServices.setCImage(null, false); //hide previous
			volumeImagingServices.setCImage(importedModel, true);
		} 
		else  {
			if (importedModel != null) {
				ImageInfo imageInfo = new ImageInfo(importedModel.getImageInfo());
				if(m_CTImages == null){
					m_CTImages = new LinkedList<ImageInfo>();
				}
				addFirstNoDuplicates_m_CTImages(imageInfo);
				
				boolean resetCurrentImage = false;
				setImageList(m_CTImages, true, resetCurrentImage);
			}
		}
		
		try {
			CDecodedImage cdimage = new CDecodedImage(importedModel);
			volumeImagingServices.updateFileModuleCaseList(cdimage);
		}
		catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Reads the image through the service with the second argument set to false.
	 */
	public CImage readImageDataForStitching(ImageInfo info) {
		return volumeImagingServices.readImageFromDB(info, false);
	}
	
	/**
	 * attempt to read a superimposed subimage from database
	 * @param imageId
	 * @return true on success, false otherwise
	 */
	public boolean readSubImageFromDB(final int imageId) {
		
		// Stays false unless an image of type 5 with raw data is opened in slot 1. A null proxy or
		// a null list also returns false.
		boolean success = false;
		
		CImage im = null;
		
		if (m_ImagingProxy != null && m_CTImages != null) {
			
			ImageInfo info = null;
			
			for (ImageInfo i : m_CTImages) {
				if (i.getImageID() == imageId) {
					info = i;
					break;
				}
			}
			
			// An id not found in m_CTImages is removed from the current superimpose group instead
			// of being read.
			if (info != null)
			{
				if (m_ProgressMonitor == null) {
					m_ProgressMonitor = new ProgressMonitor (null, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0, 100);
				}
				// Zero delays make the dialog show at once rather than after Swing's default wait.
				m_ProgressMonitor.setMillisToDecideToPopup(0);
				m_ProgressMonitor.setMillisToPopup(0);
				m_ProgressMonitor.setProgress(1);

				final ImageInfo imageInfo = info;
				try
				{
					// The poller starts before the blocking getCImage call so that the dialog
					// moves on while the server works.
					startImageProgress(imageInfo);
	            	im = m_ImagingProxy.getCImage(imageInfo, true, false);
	            	
	            	// only image type 5 is handled here
	            	if(im != null && im.getImageType() == 5)
	                {
	                	// After decompression the raw frames are used, and the array image is
	                	// cleared before the logging and display below.
	                	volumeImagingServices.decompressImageIfNeeded(im);
						RawImage ri = im.getRawImage();
						if (ri != null) {
							im.setArrImage(null);
							RxLogWriter.LOG.debug("Img3DModule:readImageFromDB:frames in buffer:" + ri.getData16().length
									+ ":framel:" + ri.getData16()[0].length 
									+ ":header frames:" + ri.getNumFrames() 
									+ ":header framel:" + ri.getWidth()*ri.getHeight());

							m_ProgressMonitor.setProgress(90);
							m_ImageController.setCImage(im, 1);
							// Ratio of the sub-image's pixel size to the base image's in slot 0.
							// For 0.2 mm against 0.4 mm the scale is 0.5, and slot 1 is rescaled
							// by 0.5 to match; equal sizes skip the rescale.
							double scale = im.getPixelSize_mm() / m_ImageController.getCImage(0).getPixelSize_mm();
							if (scale != 1.0)
							{
								m_ImageController.scaleData(scale, 1);
							}
							m_ImageController.openImage(1);
							m_ProgressMonitor.close();
							success = true;
						}
					}
				} catch (Throwable e) {
					RxLogWriter.LOG.debug("Img3DModule:readImageFromDB:" + e);
					for (StackTraceElement ste : e.getStackTrace()) {
						RxLogWriter.LOG.debug(ste);
						if (m_ProgressMonitor != null) {
							m_ProgressMonitor.close();
						}
					}
					JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_OPEN_FAILED+"\n"+e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				}
			} else {
				m_ImageController.removeImageFromCurrentSuperimposeGroup(imageId);
			}
		}
		
		// This final close covers every route, including an unknown id and the non-type-5 case.
		if (m_ProgressMonitor != null) {
			m_ProgressMonitor.close();
		}
		
		return success;
	}

	/**
	 * Polls the server every 100 ms and maps its progress steps to dialog values: 0→5, 10→10,
	 * 20→15, 30→40, 40→50, 50→60. At 60 it sets 70 and ends; any other value ends the thread too.
	 * While the monitor is null the thread only sleeps.
	 */
	public void startImageProgress(final ImageInfo imageInfo)
	{
		Thread progressthread = new Thread("ImageProgressUpdaterThread "+RxTimeTools.getDateTimeString())
		{
			@Override
			public void run()
			{
				int server_progress;
				while (true)
				{
					if (m_ProgressMonitor != null)
					{
						// A failed remote query leaves -1, which falls to the default branch and
						// stops polling.
						server_progress = -1;
						try
						{
							server_progress = m_ImagingProxy.getCImageProgress(imageInfo.getImageID());
						} catch (RemoteException e)
						{
						} catch (Exception e) {}
						switch (server_progress)
						{
							case 0:
								m_ProgressMonitor.setProgress(5);
								m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_0);
								break;
							case 10:
								m_ProgressMonitor.setProgress(10);
								m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_10);
								break;
							case 20:
								m_ProgressMonitor.setProgress(15);
								m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
								break;
							case 30:
								m_ProgressMonitor.setProgress(40);
								m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_30);
								break;
							case 40:
								m_ProgressMonitor.setProgress(50);
								m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_40);
								break;
							case 50:
								m_ProgressMonitor.setProgress(60);
								m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_50);
								break;
							case 60:
								m_ProgressMonitor.setProgress(70);
								m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_60);
								return;
							default:
								return;
						}
					}
					try
					{
						Thread.sleep(100);
					} catch (InterruptedException e)
					{
					}
				}
			}
		};
		progressthread.start();
	}
	
	@Override
	public void imagesLoaded(ImgContext imgContext) {
	
		// Ignored while the service is already adding images.
		if(volumeImagingServices.isAddingImages()){
			return;
		}
		
		ArrayList<CDecodedImage> ctimages = imgContext.getImages(99);
		
		if (ctimages != null && !ctimages.isEmpty()) {
			//check if we have images already
			if (m_CTImages == null || m_CTImages.isEmpty()) {
				RxLogWriter.LOG.debug("Img3DModule:imagesLoaded:got volumes images from 2d module:" + ctimages.size());
				m_LastSeenPatient = ctimages.get(0).getImageInfo().getPatientID();
				if (m_CPatient != null && m_CPatient.getPersonID() == m_LastSeenPatient) {
					m_NeedToLoadImages = false;
					updateImageList(ctimages); 	
				}else{
					m_NeedToLoadImages = true;
				}
			} else { //images already read from database, check if have new images
				// Looks for any incoming id not in m_CTImages. One miss is enough for a full list
				// refresh without resetting the current image. Example: known {3,7}, incoming
				// {7,9} means 9 is missing, so the list is refreshed.
				boolean newCT = false;
				CDecodedImage cdimage = null;
				for (int i=0; i<ctimages.size(); i++) {
					boolean found = false;
					cdimage = ctimages.get(i);
					for (ImageInfo ii : m_CTImages) {
						if (ii.getImageID() == cdimage.getImageID()) {
							found = true;
							break;
						}
					}
					if (!found) {
						newCT = true;
						break;
					}
				}
				if (newCT) {
					RxLogWriter.LOG.debug("Img3DModule:imagesLoaded:got image that is not in the list, updating image list...");
					boolean resetCurrentImage = false;
					volumeImagingServices.updateImageList(resetCurrentImage);
				}
				else {
					RxLogWriter.LOG.debug("Img3DModule:imagesLoaded:image list matches with existing, do nothing...");
				}
			}
		}
		
	}
		
	

}
