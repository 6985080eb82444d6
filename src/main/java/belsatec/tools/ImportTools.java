package belsatec.tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.Optional;
import java.util.UUID;

import belsatec.imodule.IRxApplication;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.pmdicom.PMEncapsulatedSTLIOD;

import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.RxVersionConverter;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageParam;
import sellemex.melmetra.SurfaceOverlay;

import solmetra.tools.PermissionTokenTool;
import solmetra.types.CPatient;

/**
 * Various utility methods related to image importing
 *
 */
public class ImportTools {

	/**
	 * Import a 3d model from a file. The file format is taken from the file extension.
	 *
	 * @param app romexis app instance
	 * @param cPatient CPatient for which the model is imported
	 * @param file file location of the model
	 * @param surfaceOverlayType type of surface overlay
	 * @param imageParams list of image parameters
	 * @param imageAttribs list of image attributes
	 * @param source Optional integer type that represents a valid model 3d source. Defaults to source 3
	 * @return the CImage instance
	 */
	public static CImage import3dModel(IRxApplication app, CPatient cPatient, File file, int surfaceOverlayType,
			LinkedList<ImageParam> imageParams, LinkedList<ImageAttrib> imageAttribs, Optional<Integer> source) {
		if (app == null) {
			RxLogWriter.LOG.info("ImportTools.import3dModel: app is null");
			return null;
		}
		if(file == null || !file.isFile()) {
			RxLogWriter.LOG.info("ImportTools.import3dModel: file is null or directory");
			return null;
		}
		if(cPatient == null) {
			RxLogWriter.LOG.info("ImportTools.import3dModel: patient is null");
			return null;
		}
		String filename = file.getAbsolutePath();
		String[] fileParts = filename.trim().toLowerCase().split("\\.");
		if (fileParts.length == 0) {
			return null;
		}
		byte[] fileBytes = null;
		try {
			fileBytes = FileTools.readAsBytes(file);
		} catch (IOException e) {
			RxLogWriter.LOG.error("import3dModel: Excpetion while reading the file:", e);
			RxLogWriter.LOG.catching(e);
			return null;
		}
		String fileFormat = fileParts[fileParts.length-1];
		return import3dModel(app, cPatient, fileBytes, null, fileFormat, file, surfaceOverlayType, imageParams, imageAttribs, source);
	}

	/**
	 * Import a 3d model with an optional texture. The file format is detected from the content.
	 *
	 * @param app
	 * @param cPatient CPatient for which the model is imported
	 * @param fileBytes file content bytes
	 * @param textureBytes optional texture byte array that can be null
	 * @param surfaceOverlayType type of surface overlay
	 * @param imageParams list of image parameters
	 * @param imageAttribs list of image attributes
	 * @param source Optional integer type that represents a valid model 3d source. Defaults to source 3
	 * @return the CImage instance
	 */
	public static CImage import3dModel(IRxApplication app, CPatient cPatient, byte[] fileBytes, byte[] textureBytes, int surfaceOverlayType,
			LinkedList<ImageParam> imageParams, LinkedList<ImageAttrib> imageAttribs, Optional<Integer> source) {
		if (app == null) {
			RxLogWriter.LOG.info("ImportTools.import3dModel: app is null");
			return null;
		}
		if (fileBytes == null) {
			RxLogWriter.LOG.info("ImportTools.import3dModel: file is null or directory");
			return null;
		}
		String fileLen = "File bytes: " + fileBytes.length;
		String textureLen = "Texture bytes: " + (textureBytes != null ? textureBytes.length : "null");
		RxLogWriter.LOG.info("Importing 3d model with " + fileLen + " and " + textureLen);
		if(cPatient == null) {
			RxLogWriter.LOG.info("ImportTools.import3dModel: patient is null");
			return null;
		}
		return import3dModel(app, cPatient, fileBytes, textureBytes, null, null, surfaceOverlayType, imageParams, imageAttribs, source);
	}

	/**
	 * Import a 3D model from file content, without texture.
	 *
	 * @param app
	 * @param cPatient CPatient for which the image is imported
	 * @param fileBytes file content bytes
	 * @param surfaceOverlayType type of surface overlay
	 * @param imageParams list of image parameters
	 * @param imageAttribs list of image attributes
	 * @param source Optional integer type that represents a valid model 3d source. Defaults to source 3
	 * @return the CImage instance
	 */
	public static CImage import3dModel(IRxApplication app, CPatient cPatient, byte[] fileBytes, int surfaceOverlayType,
			LinkedList<ImageParam> imageParams, LinkedList<ImageAttrib> imageAttribs, Optional<Integer> source) {
		return import3dModel(app, cPatient, fileBytes, null, surfaceOverlayType, imageParams, imageAttribs, source);
	}

	/**
	 * Import a CImage model with a surface overlay.
	 *
	 * Uses source 3 if the image has no source set.
	 * @param app
	 * @param cPatient CPatient for which the image is imported
	 * @param image the CImage that will be imported with an associated surface overlay
	 * @param surfaceOverlayType type of surface overlay
	 * @param imageParams list of image parameters
	 * @param imageAttribs list of image attributes
	 * @return the inserted image if success, or null otherwise
	 */
	public static CImage import3dModel(
			IRxApplication app,
			CPatient cPatient,
			CImage image, int surfaceOverlayType,
			LinkedList<ImageParam> imageParams, LinkedList<ImageAttrib> imageAttribs) {
		if(app == null || image == null) {
			RxLogWriter.LOG.info("ImportTools.import3dModel: app is null or image is null or patient is n");
			return null;
		}
		if(cPatient == null) {
			RxLogWriter.LOG.info("ImportTools.import3dModel: patient is null");
			return null;
		}
		return import3dModel(app, cPatient, image, null, null, null, surfaceOverlayType, imageParams, imageAttribs);
	}

	/**
	 * Private method for importing 3d model
	 * @param app
	 * @param cPatient
	 * @param fileBytes
	 * @param textureBytes
	 * @param fileFormat
	 * @param file
	 * @param surfaceOverlayType
	 * @param imageParams
	 * @param imageAttribs
	 * @param source Optional integer type that represents a valid model 3d source. Defaults to source 3
	 * @return the CImage that was imported
	 */
	private static CImage import3dModel(IRxApplication app, CPatient cPatient, byte[] fileBytes,
			byte[] textureBytes,
			String fileFormat, File file, int surfaceOverlayType,
			LinkedList<ImageParam> imageParams, LinkedList<ImageAttrib> imageAttribs, Optional<Integer> source) {
		// load the 3D model by the given format, or detect the format from the content
		Object[] loadedObjResults;
		CImage image = null;
		if (fileFormat != null) {
			image = RxVersionConverter.loadCImageFromOrigFile(fileBytes, textureBytes, fileFormat, surfaceOverlayType, file);
		} else {
			loadedObjResults = RxVersionConverter.loadCImageFromOrigFile(fileBytes, textureBytes, surfaceOverlayType, file);
			if (loadedObjResults != null) {
				image = (CImage)loadedObjResults[0];
				fileFormat = (String)loadedObjResults[1];
			}
		}
		if (image == null) {
			return null;
		}

		// use source 3 unless a valid 3d model source is given
		image.getImageInfo().setImageSource(source.filter(type -> CImage.getValid3dModelSources().contains(type)).orElse(3));

		return ImportTools.import3dModel(app, cPatient, image, fileBytes, fileFormat, file, surfaceOverlayType, imageParams, imageAttribs);
	}

	/**
	 * Final format specialization and model insertion into the database to create a new surface overlay
	 * @param app
	 * @param cPatient
	 * @param image
	 * @param fileBytes
	 * @param fileFormat
	 * @param file
	 * @param surfaceOverlayType
	 * @param imageParams
	 * @param imageAttribs
	 * @return the inserted image
	 */
	private static CImage import3dModel(IRxApplication app, CPatient cPatient, CImage image, byte[] fileBytes, String fileFormat, File file, int surfaceOverlayType,
			LinkedList<ImageParam> imageParams, LinkedList<ImageAttrib> imageAttribs) {
		if(fileFormat == null) {
			fileFormat = "";
		}
		if(image.getImageParams() == null) {
			image.setImageParams(new LinkedList<>());
		}
		if(image.getAttributes() == null) {
			image.setAttributes(new LinkedList<>());
		}

		// add imageParams and imageAttribs of argument
		if (imageParams != null) {
			for (ImageParam param : imageParams) {
				image.addImageParam(param);
			}
		}
		if (imageAttribs != null) {
			for (ImageAttrib attrib : imageAttribs) {
				image.replaceAttribute(attrib);
			}
		}

		image.getImageInfo().setPatientID(cPatient.getPersonID());
		if(app.getCurrentUser() != null) {
			image.getImageInfo().setUpdatedBy(app.getCurrentUser().getPersonID());
			image.getImageInfo().setOperatorID(app.getCurrentUser().getPersonID());
		}
		image.getImageInfo().setImageFormat(fileFormat);
		if(image.getImageInfo().getImageSource() == 0) {
			image.getImageInfo().setImageSource(3);
		}
		image.getImageInfo().setBitDepth(8);
		if(file != null) {
			// attribute 1000 holds the original file name
			image.replaceAttribute(1000, file.getName());
		}

		PMEncapsulatedSTLIOD.populateNecessaryUIDs(image);

		// first save the image because we need unique id to save the model
		try {
			image = ImageTools.insertImage(app.getImagingProxy(), cPatient, null, image, null, getClientWorkstationDeviceId(app), false, false);
		} catch (Exception e) {
			RxLogWriter.LOG.error("import3dModel: Excpetion while inserting image:", e);
			RxLogWriter.LOG.catching(e);
			return null;
		}

		try {
			CImage updatedCImage = app.getImagingProxy().updateImage(image, app.getCurrentUser().getUserToken());
			image.updateContents(updatedCImage);
		} catch (RemoteException e2) {
			RxLogWriter.LOG.error(e2);
		} catch (Exception e2) {
			RxLogWriter.LOG.error(e2);
		}

		CSurfaceOverlay cSurfaceOverlay = image.getCSurfaceOverlays().getFirst();

		// now do the thumbnail creation
		generateAndUpdateThumbnailForSurfaceScan(image, app.getImagingProxy());

		// reload the image bytes from the server after the thumbnail update
		try {
			CImage thumbCImage = app.getImagingProxy().getCImage(image.getImageInfo(), false, true);
			image.setArrImage(thumbCImage.getArrImage());
		} catch (RemoteException e1) {
			RxLogWriter.LOG.error(e1);
		} catch (Exception e1) {
			RxLogWriter.LOG.error(e1);
		}

		// save the original file if any
		try {
			CImage tempCImage = new CImage(image.getImageInfo(), null, null);
			String filePath = app.getImagingProxy().saveBinaryFile(tempCImage, UUID.randomUUID().toString(), fileBytes, fileFormat);
			cSurfaceOverlay.getSurfaceOverlay().setOriginalFile(filePath);
		} catch (Exception e) {
			RxLogWriter.LOG.error("import3dModel: Failed saving original file :", e);
			RxLogWriter.LOG.catching(e);
		}

		cSurfaceOverlay.setImageID(image.getImageID());
		try {
			cSurfaceOverlay = app.getImagingProxy().upsertCSurfaceOverlay(cSurfaceOverlay, true);
		} catch (Exception e) {
			RxLogWriter.LOG.error("import3dModel: Failed saving model data:", e);
			RxLogWriter.LOG.catching(e);
			return null;
		}

		notifyImageImportListeners(app, cPatient, image);
		return image;
	}

	/**
	 * Notify image import listeners of the results of an import.
	 * @param app
	 * @param cPatient
	 * @param images
	 */
	public static void notifyImageImportListeners(IRxApplication app, CPatient cPatient, CImage... images) {
		if(app == null || images == null) {
			return;
		}
		if(app.getCurrentPatient() == null || app.getCurrentPatient().getPersonID() != cPatient.getPersonID()) {
			return;
		}

		try {
			IImagingServices imagingServices = (IImagingServices) app.getServiceProvider(IImagingServices.class);
			if (imagingServices == null) {
				return;
			}
			for (CImage image : images) {
				if (image != null) {
					imagingServices.addImage(new CDecodedImage(image));
				}
			}
		} catch (Exception ex) {
			RxLogWriter.LOG.error("ImportTools.notifyImageImportListeners: error ocurred", ex);
		}
	}


	/**
	 * Rendering picture to display in image base
	 * @param surfaceScan
	 * @param imagingProxy
	 * @return true if the thumbnail was updated
	 */
	public static boolean generateAndUpdateThumbnailForSurfaceScan(CImage surfaceScan, IImagingProxy imagingProxy) {
		try {
			// only image type 8 gets a generated thumbnail
			if (surfaceScan.getImageType() != 8) {
				return false;
			}

			SurfaceModelThumbnailCreator tc = new SurfaceModelThumbnailCreator();

			SurfaceModel surfaceModel = new SurfaceModel(surfaceScan.getActiveCSurfaceOverlays().get(0));
			BufferedImage thumbImage = tc.createThumbnail(null, surfaceModel.getShape3D(), null);
			ImageTools.updateThumbnail(imagingProxy, surfaceScan, thumbImage);
		} catch (Exception e1) {
			RxLogWriter.LOG.error("import3dModel: Exception while generating thumbnail:", e1);
			RxLogWriter.LOG.catching(e1);
			return false;
		}
		return true;
	}

	private static int getClientWorkstationDeviceId(IRxApplication app)
	{
		if(app.getClientWorkstation() == null)
		{
			return -1;
		}

		return app.getClientWorkstation().getDeviceID();
	}


	/**
	 * Marks that the profaceX model has been mapped to CBCT, updates the database
	 * @param profaceImage
	 * @param imagingProxy
	 */
	public static void markProfaceModelMappedToCBCT(CImage profaceImage, IImagingProxy imagingProxy) {
		// add attribute profaceX model includes to cbct transform (attribute type 307)
		ImageAttrib attribIncludesTransform = new ImageAttrib();
		attribIncludesTransform.setAttribType(307);
		attribIncludesTransform.setImageID(profaceImage.getImageID());

		LinkedList<CSurfaceOverlay> csos = profaceImage.getCSurfaceOverlays();
		if(csos != null && !csos.isEmpty())
		{
			CSurfaceOverlay cso = csos.get(0);


			SurfaceOverlay surfaceOverlay = cso.getSurfaceOverlay();
			surfaceOverlay.setOverlayType(8);

			//	 avoid uploading too much of binary data just for this, rather detach and use later
			CSurfaceOverlay.SurfaceOverlayDataHolder sodh = cso.detachBinaryData();
			try {
				imagingProxy.upsertCSurfaceOverlay(cso, false);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
			finally {
				//	 attach data back
				cso.attachBinaryData(sodh);
			}
		}

		// store the attribute through the imaging proxy
		try {
			attribIncludesTransform = imagingProxy.updateImageAttrib(null, attribIncludesTransform, PermissionTokenTool.getUser().getUserToken());
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		// keep the in-memory image in sync
		profaceImage.replaceAttribute(attribIncludesTransform);
	}








	/**
	 * Removes image attribute AT_PF_INCLUDES_TO_CBCT_TRANSFORM (type 307). Should be used if the proface model has been freshly updated (ie. by landmarks or manually), as it could have an old transform that was created based on old cbct.
	 * @param profaceImage
	 * @param imagingProxy
	 */
	public static void removeToCBCTTransformAttrib(CImage profaceImage, IImagingProxy imagingProxy) {
		if(profaceImage == null)
		{
			return;
		}

		ImageAttrib attribIncludesTransform = profaceImage.getAttrib(307);
		if(attribIncludesTransform != null)
		{
			RxLogWriter.LOG.info("Removing attrib AT_PF_INCLUDES_TO_CBCT_TRANSFORM");

			ImageAttrib newAttrib = new ImageAttrib(attribIncludesTransform);
			// status 3 marks the attribute as deleted
			newAttrib.setStatus(3);

			try {
				imagingProxy.updateImageAttrib(attribIncludesTransform, newAttrib, PermissionTokenTool.getUser().getUserToken());
				profaceImage.removeAttribute(attribIncludesTransform);
			} catch (Exception e) {
				RxLogWriter.LOG.error("Failed updating attrib status to database", e);
			}
		}

	}
}
