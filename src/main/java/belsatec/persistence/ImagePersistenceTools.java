/*
 * Static helpers push locally changed images to the server through an IImagingProxy and then
 * report the outcome through PersistenceListenerManager. Updates, thumbnail replacement and
 * screenshot insertion write what the server returns back into the local CImage. Inactivation and
 * deletion first pass lock and permission checks and can ask for confirmation. They then process
 * each image and notify listeners with only the images that succeeded. The single-image inactivate
 * and delete methods wrap the image in a one-element list and delegate to the list versions.
 * Thumbnails are scaled so the larger side fits the image's maximum thumbnail size, and are sent
 * as a CImage with no image bytes.
 */
package belsatec.persistence;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.tools.ImagePaintTools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import valroro.pmdicom.PMDcmTools;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.TransferImage;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;

import solmetra.tools.PermissionTokenTool;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Contains static functions for persisting changed images. If a permanent
 * change is made to an image, it is implied to call the corresponding
 * functions here to get the image to server DB.
 */
public class ImagePersistenceTools {

	/**
	 * This function updates image info and/or data for image to the server DB.
	 * It will attempt updating only if the image is indeed dirty and not read-
	 * only. It will also notify listeners if directed to do so.
	 * 
	 * @param imagingProxy	The implementation of IImagingProxy to be used
	 * @param cdimage		The CDecodedImage to be updated
	 * @param notifyListeners	If false, the call will not notify any
	 * registered listeners, so won't result in any UI updates
	 * @param user The current user
	 * @param ui	The parent component for possible dialogs
	 * @return true if the image was either updated succesfully or was no
	 * updates needed
	 */
	public static boolean updateImage(IImagingProxy imagingProxy, 
			CDecodedImage cdimage, boolean notifyListeners, CUser user, Component ui) {
		// Stays 0 when no user is given, and that 0 is then recorded as the updater and passed to
		// the autostorage attribute.
		int userPersonID = 0;
		if (user != null) {
			userPersonID = user.getPersonID();
		}
		else {
			RxLogWriter.LOG.warn("User should not be null");
		}
		
		CImage cimage = cdimage.getCImage();
		// The autostorage attribute is added for PM images and the listed image sources on every
		// call, before the dirty check, so even an unchanged image gets it locally.
		if(cimage.isPmImage() || 
				cimage.getImageInfo().getImageSource() == 5
				|| cimage.getImageInfo().getImageSource() == 3
				|| cimage.getImageInfo().getImageSource() == 4) {
			PMDcmTools.addAutostorageAttrib(cimage, userPersonID);
		}
		
		// Clean or read-only images skip the server entirely and the method still returns true, so
		// true does not imply a round trip.
		if (cimage.isDirty() && !cimage.isReadOnly()) {
			cimage.resetShapes();
			// Remembers whether the info part was dirty, because only then are listeners notified
			// after a successful update.
			boolean imageInfoDirty = false;
			ImageInfo imageInfo = cimage.getImageInfo();
			if (imageInfo.isDirty()) {
				imageInfo.setUpdatedBy(userPersonID);
				// Every write in this class sets the updated date and time to 0 rather than
				// computing a timestamp here.
				imageInfo.setUpdatedDate(0);
				imageInfo.setUpdatedTime(0);
				imageInfoDirty = true;
			}
			try {
				
				// Store the image dimensions if they are not yet set
				if(cimage.getIntAttrib(600) < 0) {

					// A negative value in attribute 600 counts as unset; width and height then go
					// into 600 and 601 together, so existing values are never overwritten.
					cimage.replaceAttribute(600, cdimage.getWidth());
					cimage.replaceAttribute(601, cdimage.getHeight());
				}
				
				// The server returns its version of the image, which updateContents merges into
				// the local CImage so later calls see the server-side state.
				CImage updatedImage = imagingProxy.updateImage(cimage, user.getUserToken());
				cimage.updateContents(updatedImage);
				// A change to the image data alone, with clean info, is saved but raises no
				// listener event.
				if (notifyListeners) {
					if (imageInfoDirty) {
						PersistenceListenerManager.notifyListenersOnImageUpdated(cdimage);
					}
				}
			}
			catch (Throwable e) {
				// Any Throwable from the proxy or the steps above is logged, shown in a modal
				// error dialog over ui, and turned into false.
				RxLogWriter.LOG.catching(e);
				JOptionPane.showMessageDialog(ui, ResImg.E_UPDATE_IMAGE+"\n\n"+e.getMessage(),
						RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}


	/**
	 * This function can be called for any image to update the thumbnail for
	 * that image after parent image has been changed.
	 * 
	 * @param cdimage		The CDecodedImage which needs a new thumbnail to
	 * replace the old one
	 * @param imagingProxy	The implemenation of IImagingProxy to be used
	 * @param notifyListeners	Set to true is UI components need to be updated
	 * @param ui	The parent component for possible dialogs
	 * @return True if thumbnail update was successful
	 */
	public static boolean updateThumbnail(CDecodedImage cdimage,
			IImagingProxy imagingProxy, boolean notifyListeners, Component ui) {
		CImage cimage = cdimage.getCImage();
		// Read once; it selects the crop branch below and is also passed to getPaintedImage.
		boolean useImageCrop = cdimage.imageCropEnabled();
		// A thumbnail is rebuilt when the decoded image was modified or the CImage has none yet,
		// never for read-only images; otherwise only the listener step at the end runs.
		if ((cdimage.isModified() || !cimage.hasThumbnail()) && !cimage.isReadOnly()) {
			boolean readOnly = true;
			// The display image only serves the null check, since image is replaced by the painted
			// version inside the try.
			BufferedImage image = cdimage.getDisplayImage(readOnly);
			if (image == null) {
				RxLogWriter.LOG.debug("getDisplayImage returned null");
				// No display image counts as success: nothing is sent and listeners are not
				// notified.
				return true;
			}
			double scale = 1.0;
			BufferedImage thumbnailImage = null;
			try {
				// The view is built and its implants are refreshed from cdimage before painting,
				// so the painted image reflects the current implant state.
				ImageView paintView = new ImageView(cdimage);
				paintView.updateImplants(cdimage);
				// Cap the annotation font size:
				int annotationTextHeight = 
						Math.min(32, ImagePaintTools.getScaledFontSize(cdimage));
				// The new thumbnail is made from the painted image
				int maxPixelSize = -1;
				// Painting options: no comment annotations, no print crop, color forced, no
				// black-and-white; the image crop flag is passed through.
				boolean addCommentAnnotations = false;
				boolean usePrintCrop = false;
				boolean forceColor = true;
				boolean forceBW = false;
				image = ImagePaintTools.getPaintedImage(cdimage, paintView, maxPixelSize,
						annotationTextHeight, addCommentAnnotations, usePrintCrop, forceColor,
						forceBW, null, useImageCrop);
				double maxSize = cimage.getMaxThumbnailSize();
				double scaleX = maxSize / image.getWidth();
				double scaleY = maxSize / image.getHeight();
				// The smaller ratio makes the larger side fit: a max size of 200 on an 800x400
				// painted image gives scaleX 0.25 and scaleY 0.5, so scale 0.25 and a 200x100
				// thumbnail.
				scale = Math.min(scaleX, scaleY);
				// A scale above 1 means both sides are already below the max; the early return
				// skips the server call, keeps the old thumbnail and sends no listener event.
				if (scale > 1.0) {
					// the image is smaller than the desired size, don't update:
					return true;
				}
				// With crop enabled, the scale comes from the crop rectangle instead of the whole
				// image, and an offset derived from the crop origin is cut off the painted image
				// first.
				if (useImageCrop) {
					Rectangle clip = cdimage.getCropRectangle();
					double cropScaleX = maxSize / clip.width;
					double cropScaleY = maxSize / clip.height;
					double cropScale = Math.min(cropScaleX, cropScaleY);
					// Example: maxSize 200 and a clip at (40,20) sized 400x100 give cropScale
					// min(0.5, 2) = 0.5, so x = (int)(40*0.5*200/200) = 20 and y = 10; the image
					// is cut from (20,10) to its right and bottom edges.
					int x = (int)(clip.x * cropScale * maxSize / 200.0);
					int y = (int)(clip.y * cropScale * maxSize / 200.0);
					int w = image.getWidth() - x;
					int h = image.getHeight() - y;
					BufferedImage croppedImage = ImageTools.cropImage(
							image, x, y, w, h, true);
					// The cropped image is scaled by cropScale, not by the whole-image scale
					// checked above.
					thumbnailImage = ImageTools.scaleImage(croppedImage, cropScale,
							AffineTransformOp.TYPE_BILINEAR);
				}
				else {
					thumbnailImage = ImageTools.scaleImage(image, scale,
							AffineTransformOp.TYPE_BILINEAR);
				}
			}
			catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
			
			// construct the CImage which transfers the thumbnail:
			ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());
			// The transfer CImage carries a new ImageInfo built from the original plus the
			// original's attribute list, and no image bytes, so only the thumbnail travels to the
			// server.
			LinkedList<ImageAttrib> attribs = cimage.getAttributes();
			TransferImage transferImage = new TransferImage(thumbnailImage);
			CImage tcimage = new CImage(imageInfo, null);
			tcimage.setTransferImage(transferImage);
			tcimage.setAttributes(attribs);
			try {
				// The token comes from PermissionTokenTool's current user, not from a parameter;
				// the attributes the server returns replace the local ones.
				CImage updatedImage = imagingProxy.replaceThumbnail(tcimage, 
						PermissionTokenTool.getUser().getUserToken());
				attribs = updatedImage.getAttributes();
				cimage.setAttributes(attribs);
			}
			catch (Throwable e) {
				// A server failure shows a dialog, returns false and leaves the thumbnail cached
				// on cdimage unchanged.
				JOptionPane.showMessageDialog(ui, ResBase.T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE+"\n\n"+e.getMessage(),
						RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				RxLogWriter.LOG.catching(e);
				return false;
			}
			// The local thumbnail is set only after the server accepted it.
			cdimage.setImageThumbnail(thumbnailImage);
		}
		// Also reached when no rebuild was needed, so apart from the early returns above a
		// thumbnail event is sent whenever notifyListeners is true.
		if (notifyListeners) {
			PersistenceListenerManager.notifyListenersOnImageThumbnailUpdated(cdimage);
		}
		return true;
	}

	/**
	 * Inactivates the given image without any dialogs. Failures are only logged.
	 */
	public static boolean inactivateImageSilent(IImagingProxy imagingProxy,
			IPermissionService permissionService, CDecodedImage cdimage,
			CUser user) {
		// Wrapped in a list to reuse the list-based lock check and the same loop as
		// inactivateImages.
		ArrayList<CDecodedImage> cdimageStack = new ArrayList<>(1);
		cdimageStack.add(cdimage);

		// First check if the image is locked. If no, check for permissions
		if (!checkImageLock(cdimageStack)) {
			RxLogWriter.LOG.error(ResBase.T_IMAGE_IS_LOCKED);
			return false;
		}
		// A false result from checkPermission for the user and the two permission ids returns
		// false with no log or dialog.
		if (!permissionService.checkPermission(user,
				new int[] { 77, 75 })) {
			return false;
		}

		boolean retValue = true;
		List<CDecodedImage> successfullyInactivatedImages = new ArrayList<>();
		for (CDecodedImage cdi : cdimageStack) {
			try {
				ImageInfo imageInfo = cdi.getCImage().getImageInfo();
				// oldImageInfo is built before setStatus, so the server call receives the
				// pre-change values next to the changed ones.
				ImageInfo oldImageInfo = new ImageInfo(imageInfo);
				// Status 5 is what this class writes for inactivation; deleteImages writes 3
				// instead.
				imageInfo.setStatus(5);
				imageInfo.setUpdatedBy(user.getPersonID());
				imageInfo.setUpdatedDate(0);
				imageInfo.setUpdatedTime(0);
				imageInfo = imagingProxy.updateImageInfo(oldImageInfo, imageInfo, user.getUserToken());
				// The info returned by the server replaces the local one.
				cdi.getCImage().setImageInfo(imageInfo);
				successfullyInactivatedImages.add(cdi); // Images inactivated successfully
			} catch (Throwable e) {
				// A failed image is logged and the loop goes on, so later images can still succeed
				// while the method returns false.
				RxLogWriter.LOG.error(ResImg.E_DELETE_IMAGE + " " +
						cdi.getImageID() + "\n" + e, true);
				retValue = false;
			}
		}
		// Listeners get only the images that succeeded, which may be an empty list.
		PersistenceListenerManager.notifyListenersOnImagesInactivated(successfullyInactivatedImages);
		return retValue;
	}

	/**
	 * Inactivates the given image. This method does not remove
	 * the CDecodedImage from lists where it may exist, but simply marks the
	 * image as inactivated in server DB.
	 * 
	 * @param imagingProxy	The implemenation of IImagingProxy to be used
	 * @param cdimage		The CDecodedImage to be inactivated
	 * @param user			The CUser recorded as the updater of the image
	 * @param ui			The component which is to be used a parent for possible
	 * dialog windows
	 * @param askConfirmation	If true, a confirmation dialog is presented
	 * @return True if the inactivation was successful
	 */
	public static boolean inactivateImage(IImagingProxy imagingProxy,
			IPermissionService permissionService, CDecodedImage cdimage,
			CUser user, Component ui, boolean askConfirmation) {
		ArrayList<CDecodedImage> cdimageStack = new ArrayList<>(1);
		cdimageStack.add(cdimage);
		return inactivateImages(imagingProxy, permissionService, cdimageStack,
				user, ui, askConfirmation);
	}

	/**
	 * Inactivates the given images. This method does not remove
	 * the CDecodedImages from lists where they may exist, but simply marks the
	 * images as inactivated in server DB.
	 * 
	 * @param imagingProxy	The implemenation of IImagingProxy to be used
	 * @param cdimageStack	The CDecodedImages to be inactivated
	 * @param user			The CUser recorded as the updater of the images
	 * @param ui			The component which is to be used a parent for possible
	 * dialog windows
	 * @param askConfirmation	If true, a confirmation dialog is presented
	 * @return True if the inactivation was successful for all images
	 */
	public static boolean inactivateImages(IImagingProxy imagingProxy,
			IPermissionService permissionService, ArrayList<CDecodedImage> cdimageStack,
			CUser user, Component ui, boolean askConfirmation) {
		// Locks are checked first, so a locked image produces a warning dialog before any
		// permission prompt.
		if (!checkImageLock(cdimageStack, ui)) {
			return false;
		}
		// The returned user's token authorizes each server call below, while the user parameter's
		// person id is what gets recorded as updater; null means permission was not granted and
		// nothing happens.
		CUser authorizedUser = permissionService.checkAnyPermissionWithAuthDlg(77, 75);
		if (authorizedUser == null) {
			return false;
		}
		
		if (askConfirmation) {
			int ret = 0;
			// With more than one image, the plural question puts the count in the title between
			// the inactivate label and the second text part.
			if (cdimageStack.size() > 1) {
				ret = JOptionPane.showConfirmDialog(ui, 
						ResImg.Q_INACTIVATE_IMAGES1, RxText.L_INACTIVATE+" "+
						cdimageStack.size()+" "+ResImg.Q_INACTIVATE_IMAGES2, JOptionPane.YES_NO_OPTION);
			}
			else {
				ret = JOptionPane.showConfirmDialog(ui, 
						ResImg.Q_INACTIVATE_IMAGE, RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION);
			}
			// Any answer but Yes, including closing the dialog, cancels before any image is
			// changed.
			if (ret!= JOptionPane.YES_OPTION) {
				return false;
			}
		}
		boolean retValue = true;
		List<CDecodedImage> successfullyInactivatedImages = new ArrayList<>();
		for (CDecodedImage cdimage : cdimageStack) {
			try {
				ImageInfo imageInfo = cdimage.getCImage().getImageInfo();
				ImageInfo oldImageInfo = new ImageInfo(imageInfo);
				imageInfo.setStatus(5);
				imageInfo.setUpdatedBy(user.getPersonID());
				imageInfo.setUpdatedDate(0);
				imageInfo.setUpdatedTime(0);
				imageInfo = imagingProxy.updateImageInfo(oldImageInfo, imageInfo,
						authorizedUser.getUserToken());
				cdimage.getCImage().setImageInfo(imageInfo);
				successfullyInactivatedImages.add(cdimage); // Images inactivated successfully
			}
			catch (Throwable e) {
				// Each failure shows its own error dialog and the loop continues, so three
				// failures mean three dialogs.
				String msg = ResImg.E_DELETE_IMAGE+" "+cdimage.getImageID()+"\n"+e;
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(ui, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
				retValue = false;
			}
		}
		// Notification happens even when every image failed, then with an empty list.
		PersistenceListenerManager.notifyListenersOnImagesInactivated(successfullyInactivatedImages);
		return retValue;
	}

	/**
	 * Checks if any of the images in the list is locked.
	 * @param cdimageStack - images to check
	 * @return true if none of the images are locked, else false
	 */
	public static boolean checkImageLock(ArrayList<CDecodedImage> cdimageStack) {
		// The first locked image ends the scan; an empty list passes.
		for (CDecodedImage cdimage :cdimageStack)
		if (cdimage.isLocked()) {
			return false;
		}

		return true;
	}

	/**
	 * Checks if any of the images in the list is locked and shows a warning
	 * dialog if so.
	 * @param cdimageStack - images to check
	 * @return true if none of the images are locked, else false
	 */
	public static boolean checkImageLock(ArrayList<CDecodedImage> cdimageStack, Component ui) {
		boolean isLocked = false;
		boolean isStudy = false;
		
		// Only the first locked image decides the message: the study text if its type marks a
		// study, the image text otherwise.
		for (CDecodedImage cdimage :cdimageStack)
			if (cdimage.isLocked()) {
				isLocked = true;
				// Image type 9999 marks a study
				if (cdimage.getImageType() == 9999) {
					isStudy = true;
				}
				break;
			}

		if (isLocked) {
			JOptionPane.showMessageDialog(ui, isStudy ? ResBase.T_STUDY_IS_LOCKED : ResBase.T_IMAGE_IS_LOCKED,
					"", JOptionPane.WARNING_MESSAGE);
			return false;
		}

		return true;
	}
	
	/**
	 * Deletes the given image, i.e. physically removes from server DB. This
	 * method does not remove the CDecodedImage from lists where it may exist.
	 * 
	 * @param imagingProxy	The implemenation of IImagingProxy to be used
	 * @param cdimage		The CDecodedImage to be deleted
	 * @param user			The current user
	 * @param ui			The component which is to be used a parent for possible
	 * dialog windows
	 * @param askConfirmation	If true, a confirmation dialog is presented
	 * @return True if the deletion was successful
	 */
	public static boolean deleteImage(IImagingProxy imagingProxy,
			IPermissionService permissionService, CDecodedImage cdimage,
			CUser user, Component ui, boolean askConfirmation) {
		ArrayList<CDecodedImage> images = new ArrayList<>(1);
		images.add(cdimage);
		return deleteImages(imagingProxy, permissionService, images, user, ui, askConfirmation);
	}

	/**
	 * Deletes the given list images, i.e. physically removes from server DB. This
	 * method does not remove the CDecodedImage from lists where it may exist.
	 * 
	 * @param imagingProxy	The implemenation of IImagingProxy to be used
	 * @param images		The List of CDecodedImages to be deleted
	 * @param user			The current user
	 * @param ui			The component which is to be used a parent for possible
	 * dialog windows
	 * @param askConfirmation	If true, a confirmation dialog is presented
	 * @return True if the deletion was successful
	 */
	public static boolean deleteImages(IImagingProxy imagingProxy,
			IPermissionService permissionService, ArrayList<CDecodedImage> images,
			CUser user, Component ui, boolean askConfirmation) {
			// Deletion does no lock check here, only authorizedForDelete; null returns false
			// before any dialog or server call.
			CUser authorizedUser = permissionService.authorizedForDelete();
			if (authorizedUser == null) {
				return false;
			}
			if (askConfirmation) {
				// The same single-image question is shown whatever the list size.
				int ret = JOptionPane.showConfirmDialog(ui, 
						ResImg.Q_DELETE_IMAGE, RxText.L_DELETE, JOptionPane.YES_NO_OPTION);
				if (ret != JOptionPane.YES_OPTION) {
					return false;
				}
			}
		boolean retValue = true;
		List<CDecodedImage> successfullyDeletedImages = new ArrayList<>();
		for (CDecodedImage cdimage : images) {
			try {
				CImage cimage = cdimage.getCImage();
				// Shapes are reset on the local image before the delete call, so they stay reset
				// even if the call then fails.
				cimage.resetShapes();
				imagingProxy.deleteImage(cdimage.getCImage(), authorizedUser.getUserToken());
				// The local status becomes 3 only after the server delete returned without
				// throwing.
				cdimage.getCImage().getImageInfo().setStatus(3);
				successfullyDeletedImages.add(cdimage); // Images deleted successfully
			}
			catch (Throwable e) {
				retValue = false;
				String msg = ResImg.E_DELETE_IMAGE+" "+cdimage.getImageID()+"\n"+e;
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(ui, msg, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
				// The first failure returns at once, so later images are not attempted and the
				// delete notification below is skipped for images already deleted.
				return false;
			}

		}
		PersistenceListenerManager.notifyListenersOnImagesDeleted(successfullyDeletedImages);

		return retValue;
	}


	/**
	 * Saves a given BufferedImage (screenshot, for example) as an attachment
	 * image for a given parent image.
	 * 
	 * @param screenshot The BufferedImage to be inserted as a new image
	 * @param parentImage The parent CImage to which the given screenshot is associated
	 * @param imagingProxy The implementation of IImagingProxy to e used in database
	 * operations
	 * @param patient The CPatient for which the screenshot is saved
	 * @param userID	The user ID to be associated with the new screenshot image
	 * @param workstationDeviceID		The workstationDeviceID to be associated with the
	 * new screenshot image
	 * @param notifyListeners If true, registered listeners will be notified
	 * @return True if the image was inserted, false in case of failure
	 */
	public static boolean saveScreenshotForImage(BufferedImage screenshot, CImage parentImage,
			IImagingProxy imagingProxy, CPatient patient, int userID, int workstationDeviceID,
			boolean notifyListeners) {
		CImage attCimage;
		// Convert bufferedimage to image bytes:
		byte[] attributeFileArr = ImageTools.ImagetoPNG(screenshot);
		ImageInfo attImageInfo = new ImageInfo();
		attImageInfo.setPatientID(patient.getPersonID());
		attImageInfo.setUpdatedBy(userID);
		attImageInfo.setUpdatedDate(0);
		attImageInfo.setUpdatedTime(0);
		attImageInfo.setImageType(4);
		attImageInfo.setImageSubType(2);
		attImageInfo.setImageSize(attributeFileArr.length);
		String suffix = "png";
		attImageInfo.setImageFormat(suffix);
		attImageInfo.setOperatorID(userID);

		attCimage = new CImage(attImageInfo, attributeFileArr);
		// Attribute 624 holds the format suffix, 625 the parent image id and 23 the user id, which
		// ties the new attachment to its parent.
		attCimage.replaceAttribute(624, suffix);

		attCimage.replaceAttribute(625,
				parentImage.getImageID());
		attCimage.replaceAttribute(23, userID);
		// Copy patient and scheduling information from origin image
		PMDcmTools.copyWorklistInfo(parentImage, attCimage);
		PMDcmTools.addWorkstationInfo(attCimage);
		try {
			// insertImage's result replaces attCimage, so the thumbnail and listener steps use the
			// stored version; an insert failure is logged and returns false with no thumbnail
			// attempt.
			attCimage = ImageTools.insertImage(imagingProxy,
					patient, null, attCimage, attributeFileArr,
					workstationDeviceID, false);	
		}
		catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			return false;
		}
		/* Now let's save a thumbnail, too. A failure here is only logged,
		 * since the image is already inserted.
		 */
		try {
			// Unlike updateThumbnail, a scale above 1 here keeps the screenshot as its own
			// thumbnail instead of skipping the upload.
			double maxSize = attCimage.getMaxThumbnailSize();
			double scaleX = maxSize / screenshot.getWidth();
			double scaleY = maxSize / screenshot.getHeight();
			double scale = Math.min(scaleX, scaleY);
			BufferedImage thumbnailImage;
			if (scale > 1.0) {
				thumbnailImage = screenshot;
			}
			else {
				thumbnailImage = ImageTools.scaleImage(screenshot, scale,
						AffineTransformOp.TYPE_BILINEAR);
			}

			// construct the CImage which transfers the thumbnail:
			ImageInfo imageInfo = new ImageInfo(attCimage.getImageInfo());
			LinkedList<ImageAttrib> attribs = attCimage.getAttributes();
			TransferImage transferImage = new TransferImage(thumbnailImage);
			CImage tcimage = new CImage(imageInfo, null);
			tcimage.setTransferImage(transferImage);
			tcimage.setAttributes(attribs);

			// The result is discarded, so attCimage's attributes are not refreshed from the
			// thumbnail call.
			imagingProxy.replaceThumbnail(tcimage, 
					PermissionTokenTool.getUser().getUserToken());
		}
		catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
		}
		// Listeners get a new CDecodedImage wrapping the inserted CImage, and true is returned
		// even if the thumbnail step failed.
		if (notifyListeners) {
			PersistenceListenerManager.notifyListenersOnImageInserted(new CDecodedImage(attCimage));
		}
		return true;
	}
	
	/**
	 * Saves a given BufferedImage as a thumbnail for an existing CImage and
	 * re-reads the image from the server.
	 * 
	 * @param thumbnail	The BufferedImage to be saved as a thumbnail for parentImage
	 * @param parentImage	The CImage to which the thumbnail will be returned
	 * @param imagingProxy	The implementation of IImagingProxy to be used in
	 * database operations
	 * @param notifyListeners If true, listeners will be notified
	 * @return The re-read CImage or null in case of failure.
	 */
	public static CImage saveThumbnail(BufferedImage thumbnail, CImage parentImage,
			IImagingProxy imagingProxy, boolean notifyListeners) {
		RxLogWriter.LOG.debug("Saving new thumbnail for case image (ID = "+parentImage.getImageID());
		// The transfer image is built as in updateThumbnail: info from the parent, the parent's
		// attributes and the thumbnail, with no image bytes.
		ImageInfo imageInfo = new ImageInfo(parentImage.getImageInfo());
		LinkedList<ImageAttrib> attribs = parentImage.getAttributes();
		TransferImage transferImage = new TransferImage(thumbnail);
		CImage tcimage = new CImage(imageInfo, null);
		tcimage.setTransferImage(transferImage);
		tcimage.setAttributes(attribs);
		CImage updatedImage;
		try {
			// Server attributes are written back to parentImage before the re-read, so parentImage
			// is changed even if the re-read then fails.
			updatedImage = imagingProxy.replaceThumbnail(tcimage,
					PermissionTokenTool.getUser().getUserToken());
			attribs = updatedImage.getAttributes();
			parentImage.setAttributes(attribs);
		}
		catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			return null;
		}
		try {
			// The image is fetched again using the ImageInfo built above; either server failure
			// returns null.
			updatedImage = imagingProxy.getCImage(imageInfo, false, true);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			return null;
		}
		if (notifyListeners) {
			// Listeners receive a new wrapper around the re-read image, not parentImage.
			PersistenceListenerManager.notifyListenersOnImageThumbnailUpdated(new CDecodedImage(updatedImage));
		}
		return updatedImage;
	}
}
