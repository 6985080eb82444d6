/*
 * Exports a 3D volume as DICOM files, together with the surface data attached to it and a text
 * info file. exportVolumeAndMetadata drives the whole flow. It first decides whether to skip the
 * DICOM write and whether decubing may be done, then calls exportDcmImageToFile. Next it exports
 * each enabled proface overlay as a .pro file (grid-based models) or an .obj file (other models),
 * adding each path to the case's path list. Finally it computes and then clears export coordinates
 * around exportCImageValues, and writes the info file. exportDcmImageToFile changes the shared raw
 * image while saving and restores it in a finally block.
 */
package torrotor.tools;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;

import belsatec.tools.DbTools;

import renvitec.tools.ImgExporter;

import torrotor.implant.SurfaceOverlayModel;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.surfacescan.SurfaceController;

import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import valroro.service.DcmImage;

import sellemex.iclient.I3DImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.ObjFileWriter;
import sellemex.tools.ExportCase;
import sellemex.tools.MeshObject;
import sellemex.tools.TransferTools;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;
import sellemex.melmetra.Annotation;
import sellemex.melmetra.AnnotationVertex;
import sellemex.melmetra.Overlay;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

/**
 * Holds only static helpers and no state; every call works on the image, case and overlay objects
 * passed in.
 */
public class VolumeExporter {

	/**
	 * Exports a volume image.
	 * 
	 * @param patient
	 *            the patient.
	 * @param image
	 *            the image.
	 * @param deviceID
	 *            the device ID.
	 * @param pathName
	 *            the path where to export the image.
	 * @param anonymize
	 *            whether to anonymize exported files.
	 * @param anonymizePatientNameOnly
	 * @param exportMultiframe
	 *            whether to export the image as a multiframe image.
	 * @param compressMode
	 *            the compression mode for the compression of the exported files.
	 * @return the list of paths of exported files.
	 * @throws Exception
	 */
	public static List<String> exportVolume(CPatient patient, CStudy study,
			CDecodedImage image, int deviceID, String pathName,
			boolean anonymize, boolean anonymizePatientNameOnly,
			boolean exportMultiframe, int compressMode)
					throws Exception {

		boolean useProcessedImage = true;
		boolean sendVOI_LUT = false;
		String[] forcedSOPClasses = null;
		String[] forcedModalities = null;

		// The DICOM writer is given the default client AE title for the given device ID.
		String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(deviceID);

		// exportMultiframe goes in the argument slot that exportDcmImageToFile fills with
		// enhancedCT. Unlike that method, this path does no decubing and logs no user event.
		return DcmImage.saveImage(clientAeTitle, patient, image, true,
				exportMultiframe, study, pathName, null, false, false,
				anonymize, 1, anonymizePatientNameOnly, sendVOI_LUT, forcedSOPClasses,
				forcedModalities, null, compressMode, null);
	}

	/**
	 * Common export scenarios.
	 * 
	 * @param skip_export
	 * @param anonymize
	 * @param includeproface
	 * @param includeprofaceObj
	 * @param exportCase
	 * @param nCompressMode
	 * @param enhancedCT
	 * @param cstudy
	 * @param tmpfilepath
	 * @param imgPathName
	 * @param exportVolume
	 * @param bDDXCloud
	 * @param imagingServices
	 * @param imagingProxy
	 * @param localClientDeviceID
	 * @param surfaceController
	 * @throws Exception
	 */
	public static void exportVolumeAndMetadata( boolean skip_export, boolean anonymize,
			boolean anonymizePatientNameOnly, boolean includeproface,
			boolean includeprofaceObj, ExportCase exportCase, int nCompressMode,
			boolean enhancedCT, CStudy cstudy, String tmpfilepath,
			String imgPathName, boolean exportVolume, boolean bDDXCloud,
			boolean portableStartup, I3DImagingServices imagingServices,
			IImagingProxy imagingProxy, int localClientDeviceID, SurfaceController surfaceController,
			ActionController m_ActionController, CUser user, Device clientWorkstation) throws Exception
	{
		// Set first, so the services are in place before exportCase is handed to any of the export
		// calls below.
		exportCase.setImagingServices3D(imagingServices);
		
		LinkedList<String> exportedNames = new LinkedList<String>();

		if (exportCase.isIncrementialUpdateEnabled())
		{
			// An incremental update that extends an existing case in a chain skips only the DICOM
			// write; the proface, coordinate and info-file steps below still run.
			boolean isUpdateToExistingCase = exportCase.getCloudCase() != null && exportCase.getCloudCase().isUpdateToExistingCaseInChain();
			if (isUpdateToExistingCase && exportCase.isIncrementialUpdateEnabled()) {
				skip_export = true;
			}
		}

		// For image type 12, or when skipped, exportedNames stays empty, so the info file later
		// falls back to exportCase.getPathName().
		if (!skip_export && exportCase.getCImage().getImageType() != 12)
		{
			CDecodedImage volumeImage = exportCase.getCDecodedImage();

			// Decubing is the default; any proface option or any of the case options below keeps
			// the volume cubed.
			boolean removeCubing = true;

			if( includeproface || includeprofaceObj)
			{
				removeCubing = false;
				RxLogWriter.LOG.debug("decubing to false from proface options");
			}
			if( exportCase != null &&
					(exportCase.includeIOScans()
							|| exportCase.includeSegmentedJaws()
							|| exportCase.includeSegmentedTooth()
							|| exportCase.includeJawTrackingPOICoordinates()
							|| exportCase.isCropped()
							|| exportCase.isEnableSurgeryCaseExport()) )
			{
				RxLogWriter.LOG.debug("decubing to false from exportCase options");
				removeCubing = false;
			}

			// The list returned here may be null; the info-file step checks for null before using
			// it.
			exportedNames = exportDcmImageToFile(removeCubing,
					anonymize, anonymizePatientNameOnly, exportCase.getCpatient(), nCompressMode,
					enhancedCT, cstudy, exportCase.getPathName(), volumeImage, localClientDeviceID, clientWorkstation, user);
		}

		// The .pro and .obj paths collected below are appended to this list, which is then passed
		// to writeImageInfoFile.
		LinkedList<String> alternativeImagePathList = exportCase.getPathList();
		if (includeproface)
		{
			// With no CImage the ID is 0, and the > 0 guard skips the proface export.
			int sourceImageID = exportCase.getCImage() != null ? exportCase.getCImage().getImageID() : 0;
			try
			{
				if ((imagingProxy != null) && (sourceImageID > 0))
				{
					LinkedList<Overlay> list = imagingProxy.getOverlays(sourceImageID);

					if (list != null)
					{
						// i counts only grid-based models, so numbering is dense. For example,
						// overlays [grid, non-grid, grid] give _1.pro and _2.pro. A grid model
						// whose export returns null still uses up its number.
						int i = 1;
						for (Overlay o: list)
						{
							RxLogWriter.LOG.info("Overlay: " + o.getPfImageID() + " type: " + o.getType());
							// Only enabled overlays of type 1 are treated as proface surfaces.
							if ((o.getType() == 1) && (o.getEnabled() == 1))
							{
								// firstly, check if the surface model from the controller (the same model we see on the screen) is available
								SurfaceModel sm = getSurfaceModelFromController(o, surfaceController);
								// if it is not the case, get it from the db (only metadata, converted to surface model)
								if (sm == null)
									sm = getSurfaceModelFromProfaceImage(o, imagingProxy);
								
								if (sm != null && sm.isGridBasedProface())
								{
									// With imgPathName "vol" and i = 2, the file is tmpfilepath +
									// "vol_2.pro", while the annotation map is keyed by the bare
									// name "vol_2.pro".
									String proFilename = imgPathName + "_" + Integer.toString(i) + ".pro";
									String sprofaceFileName = tmpfilepath + proFilename;

									RxLogWriter.LOG.info("Exporting ProFaces.");
									CImage profaceCImage = TransferTools.exportProFace(imagingProxy, sprofaceFileName, o, exportCase); 
									if (profaceCImage != null)
									{
										alternativeImagePathList.add(sprofaceFileName);
										LinkedList<CAnnotation> annotations = profaceCImage.getActiveCAnnotations();
										Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = TransferTools.exportAnnotationsAndChildAnnos(null, annotations);
										// add file annotation to export case
										exportCase.addCloudSMsAnnotation(proFilename, annoHash);
									}
									i++;
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any failure stops the remaining .pro exports; the .obj export, coordinates and
				// info file still proceed.
				RxLogWriter.LOG.catching(e);
			}
		}
		if (includeprofaceObj)
		{
			// Handles the overlays the loop above left out: non-grid models, or every model when
			// portableStartup is set.
			exportProFaceObj(exportCase, tmpfilepath, imgPathName, alternativeImagePathList, portableStartup, imagingProxy, surfaceController);
		}

		String infofileImgPath = exportCase.getPathName();
		// For a non-enhanced export with files written, the alphabetically first file names the
		// info file. For example, [b.dcm, a.dcm] gives a.dcm and so a.txt.
		if (!enhancedCT && exportedNames != null && exportedNames.size() > 0)
		{
			Collections.sort(exportedNames);
			infofileImgPath = exportedNames.getFirst();
		}
		if (exportVolume)
		{
			//add model coordinates, if they were not calculated before
			if(exportCase.isCloudCase() && exportCase.getCImage().getImageType() != 12)
			{
				// If the action controller holds surface overlay models, it computes the export
				// coordinates; otherwise they are built here from the image's own surface
				// overlays.
				if (m_ActionController != null && m_ActionController.getSurfaceOverlayModels() != null && !m_ActionController.getSurfaceOverlayModels().isEmpty())
				{
					m_ActionController.onExport(false);
				} else
				{
					prepareExportCoordinatesForSurfaceOverlays(exportCase.getCImage(), false, imagingProxy);
				}
			}
			// Runs between preparing and clearing, so the export coordinates are present while the
			// image values are written.
			TransferTools.exportCImageValues(exportCase);
			try{
				// A failure while clearing is only logged, so the info file is still written.
				if (m_ActionController != null)
					m_ActionController.onExportDone();
				else
					clearExportCoordinatesFromSurfaceOverlays(exportCase.getCImage());
			}catch(Exception e){
				RxLogWriter.LOG.catching(e);
			}
		}
		// No info file is written when bDDXCloud is set.
		if (!bDDXCloud)
			writeImageInfoFile(infofileImgPath, exportCase.getCDecodedImage(), anonymize, anonymizePatientNameOnly, enhancedCT, alternativeImagePathList, exportCase.getDescription(), user, exportCase.getCpatient());
	}

	/**
	 * exports the proface models as .obj file. 
	 * 
	 * @param exportCase
	 * @param tmpfilepath
	 * @param imgPathName
	 * @param alternativeImagePathList
	 * @param portableStartup
	 * @param imagingProxy
	 * @param surfaceController 
	 */
	private static void exportProFaceObj(ExportCase exportCase, String tmpfilepath, String imgPathName, LinkedList<String> alternativeImagePathList, boolean portableStartup, IImagingProxy imagingProxy, SurfaceController surfaceController)
	{
		// Same guard as the .pro export: no CImage or no proxy means nothing is exported.
		int sourceImageID = exportCase.getCImage() != null ? exportCase.getCImage().getImageID() : 0;

		if ((imagingProxy != null) && (sourceImageID > 0))
		{
			LinkedList<Overlay> list = null;
			try
			{
				list = imagingProxy.getOverlays(sourceImageID);
			}
			catch (RemoteException | SQLException e1)
			{
				// If loading fails, list stays null and the method exports nothing.
				RxLogWriter.LOG.catching(e1);
			}

			if (list != null)
			{
				// An AtomicInteger lets the lambda update the counter. It counts every enabled
				// type-1 overlay, including those skipped as grid-based, so .obj numbers can have
				// gaps.
				AtomicInteger i = new AtomicInteger(1);

				list.stream().filter(o -> (o.getType() == 1) && (o.getEnabled() == 1)).forEach(o -> {
					// The name has no extension; the writer receives it bare, and the recorded
					// path adds ".obj".
					String nameObj = imgPathName + "_" + i.getAndIncrement();
					RxLogWriter.LOG.info("Exporting ProFaces as .obj.");
					
					String selection = "obj";
					SurfaceModel sm = getSurfaceModelFromController(o, surfaceController);
					
					if (sm == null)
						sm = getSurfaceModelFromProfaceImage(o, imagingProxy);
					
					if (sm != null && (!sm.isGridBasedProface() ||  portableStartup))
					{
						// The transform places the surface in the coordinate space of the case's
						// volume image.
						Transform3D tfx = ImageController.getProfaceToCbctTransform(sm, exportCase.getCImage());
						ObjFileWriter objConverter = new ObjFileWriter();
						String[] filenames = objConverter.writeSurfaceModelAsOBJ(sm, tfx, tmpfilepath, nameObj, false);
						// A null result means nothing is recorded and no cloud link is made.
						if (filenames != null)
						{
							alternativeImagePathList.add(tmpfilepath + nameObj + "." + selection);	// instead of .pro
							// add linking of this .pro/objFile  to a cloud case, if given at all
							if(exportCase.isCloudCase())
								TransferTools.updateLocalCloudAttribForCImage(imagingProxy, sm.getOwnerCImage(), exportCase.getCloudCase());
						}
					}
				});
			}
		}
	}
	/**
	 * -> does the REAL export of dicom
	 * -> also decubes the image
	 * 
	 * 
	 * @param removeCubing
	 * @param anonymize
	 * @param anonymizePatientNameOnly
	 * @param patient
	 * @param nCompressMode
	 * @param enhancedCT
	 * @param cstudy
	 * @param imgPathName
	 * @param cdecodedimage
	 * @return the list of paths of exported files
	 * @throws Exception
	 */
	public static LinkedList<String> exportDcmImageToFile(boolean removeCubing, boolean anonymize,
			boolean anonymizePatientNameOnly,CPatient patient, int nCompressMode,
			boolean enhancedCT, CStudy cstudy, String imgPathName, CDecodedImage cdecodedimage, int localClientDeviceID, Device clientWorkstation, CUser user ) throws Exception
			{
		boolean useProcessedImage = true;
		boolean sendVOI_LUT = false;
		String[] forcedSOPClasses = null;
		String[] forcedModalities = null;

		String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(localClientDeviceID);

		// The original data and dimensions are captured before removeCubing can replace them, so
		// the finally block can put them back.
		short[][] orig_data_array = cdecodedimage.getRawImage().getData16();

		int raw_x = cdecodedimage.getRawImage().getWidth();
		int raw_y = cdecodedimage.getRawImage().getHeight();
		int raw_z = cdecodedimage.getRawImage().getNumFrames();

		boolean decubed = false;
		if(removeCubing)
		{
			// decubed is true only when removeCubing reports that it changed the image, so the
			// restore runs only then.
			decubed = cdecodedimage.getRawImage().removeCubing(cdecodedimage.getCImage());
		}

		LinkedList<String> export = null;
		try
		{
			// enhancedCT takes the multiframe argument slot, so an enhanced CT is written as one
			// multiframe object.
			export = DcmImage.saveImage(clientAeTitle, patient, cdecodedimage,
					true, enhancedCT, cstudy, imgPathName, null, false, false,
					anonymize, 1, anonymizePatientNameOnly, sendVOI_LUT, forcedSOPClasses, forcedModalities, null, nCompressMode, null);
		}
		finally
		{
			//If it was decubed the Rawimage is replaced with a decubed one. So we have to replace it again.
			if(decubed)
			{
				cdecodedimage.getCImage().getRawImage().setData16(orig_data_array);
				cdecodedimage.getCImage().getRawImage().setWidth(raw_x);
				cdecodedimage.getCImage().getRawImage().setHeight(raw_y);
				cdecodedimage.getCImage().getRawImage().setNumFrames(raw_z);
			}
		}

		//Add UserEvent
		DbTools.addUserEvent(clientWorkstation, user, 7, patient, cdecodedimage.getCImage());

		return export;
	}
	
	/** Prepares the export coordinates of the enabled surface overlays of the image. **/
	private static void prepareExportCoordinatesForSurfaceOverlays(CImage cimage, boolean isUnite2ObjectInOne, IImagingProxy imagingProxy) {
		// Overlay geometry is scaled to the raw volume's dimensions. Without raw image data
		// nothing is prepared and only a log line is written.
		LinkedList<CSurfaceOverlay> csurfs = cimage.getCSurfaceOverlays();
		SurfaceOverlayModel surfModel = null;
		int sizeX = 0;
		int sizeY = 0;
		int sizeZ = 0;
		if (cimage.getRawImage() != null)
		{
			sizeX = cimage.getRawImage().getWidth();
			sizeY = cimage.getRawImage().getHeight();
			sizeZ = cimage.getRawImage().getNumFrames();
			if (csurfs != null)
			{				
				for (CSurfaceOverlay csurf : csurfs)
				{
						// Only overlays with status 1 that are dental models, segmented teeth,
						// surgical guides or imported crowns get export coordinates.
						if (csurf.getSurfaceOverlay().getStatus() == 1)
						{

							if ((
									csurf.isDentalModel() ||
									csurf.isSegmentedTooth() ||
									csurf.isSurgiGuide() ||
									csurf.isImportedCrown())
									)
							{
								// Vertex data is loaded on demand. If loading fails, the model is
								// still built from the overlay as it was.
								if (csurf.getVerticesF() == null)
								{
										try {
											csurf = imagingProxy.loadBinaryData(csurf);
										} catch (Exception e) {
											RxLogWriter.LOG.catching(e);
										}
								}

								Integer id = new Integer(csurf.getSurfaceOverlay().getSurfaceOverlayID());
								surfModel = new SurfaceOverlayModel(csurf, cimage.getPixelSize_mm());
													
								surfModel.setDataDimensions(sizeX, sizeY, sizeZ);
								double pixelSize = cimage.getPixelSize_mm();
								// sizeZ - 1 is the last frame index; for example, 200 frames give
								// 199.
								MeshObject meshobj = new MeshObject(pixelSize, sizeZ - 1, surfModel.getMovementMatrix());
								surfModel.convertVerticesToFittingPosition(sizeZ - 1, pixelSize, meshobj, true,
																		   true);
								// The shape is created, given its initial values and attached
								// before updateExportCoordinates runs, which is the final step for
								// each overlay.
								Shape3D shape = surfModel.createShape3D();
								surfModel.setInitValues(shape, meshobj);
								surfModel.set3DShape(shape);
								surfModel.updateExportCoordinates(isUnite2ObjectInOne);
							}
						}
				}
			}
		} else
		{
			RxLogWriter.LOG.info("CLOUD expection: raw image data was null, cannot determ model dimensions");
		}
	}

	private static void clearExportCoordinatesFromSurfaceOverlays(CImage cimage) {
		LinkedList<CSurfaceOverlay> csurfs = cimage.getCSurfaceOverlays();
		// Clears every overlay's export coordinates, not only the ones prepared above; the caller
		// wraps this call in a try block.
		for (CSurfaceOverlay csurf : csurfs) {
			//clear export coordinates
			csurf.setExportCoords(null);
		} 
	}
	
	/**
	 * returns a SurfaceModel for an overlay from the surface display controller on the images panel of GUI.
	 * If there is none, null is returned
	 * @param overlay
	 * @param surfaceController
	 * @return
	 */
	private static  SurfaceModel getSurfaceModelFromController(Overlay overlay, SurfaceController surfaceController)
	{
		// Matches by overlay ID and returns any match, or null when the controller is missing or
		// has no models.
		if (surfaceController != null && surfaceController.hasSurfaceModels())
			return surfaceController.getSurfaceModels().stream()
					.filter(sm -> (sm.getOverlay() != null && sm.getOverlay().getOverlayID() == overlay.getOverlayID()))
					.findAny().orElse(null);
		return null;
	}
		
	/**
	 * return a SurfaceModel containing only metadata, from a profaceImage stored in db
	 * returns null, if no proface image is found
	 * @param o
	 * @return
	 */
	private static SurfaceModel getSurfaceModelFromProfaceImage(Overlay o, IImagingProxy imagingProxy)
	{	
		// Fallback when the on-screen model is not available. The model is built from the stored
		// proface image and linked to the overlay, so callers can treat it like a controller
		// model.
		CImage profaceImage = TransferTools.getProFaceCImage(imagingProxy, o);
		 if (profaceImage != null)
		 {
			 SurfaceModel sm = new SurfaceModel(profaceImage);
			 sm.setOverlay(o);
			 return sm;
		 }
		 else
			 return null;
	}


	 private static void writeImageInfoFile(String imgPath, CDecodedImage cdi, boolean anonymize , boolean anonymizePatientNameOnly,
				boolean enhancedCT, LinkedList<String> alternativeImagePathList, String description, CUser user, CPatient patient)
	 {
			// The last dot is replaced, so "a/vol.dcm" gives "a/vol.txt". With no dot, or a dot
			// only at index 0, ".txt" is appended instead.
			String infoPath = imgPath + ".txt";
			int suffixIndex = imgPath.lastIndexOf(".");
			if (suffixIndex > 0)
				infoPath = imgPath.substring(0, suffixIndex) + ".txt";
			// user must be non-null; its person is written as the provider.
			CPerson provider = user.getCPerson();
			
			ImgExporter.writeInfoFile(cdi,
					"dcm",patient, provider,
					infoPath, anonymize, anonymizePatientNameOnly, enhancedCT, alternativeImagePathList, description);

	 }
}
