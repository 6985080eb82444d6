/*
 * Exports a decoded image to a remote DICOM application entity (AE). storeImage(int, ...) writes
 * the image to temporary DICOM files and sends them by C-STORE over one or several associations.
 * It then stamps the image with the called AE title and may follow up with a radiation dose
 * structured report (RDSR). Every send is tracked by a DICOM activity record that is inserted
 * first and later closed with finished code 8 on success or 9 on failure, beside database log
 * entries. doStorageCommitment sends an N-ACTION either through a server proxy or directly, then
 * writes the resulting status back onto the image. The presentation context builders offer one
 * fixed transfer syntax when lossless compression is requested and otherwise the AE's own list.
 */
package valroro.service;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.SetOfDicomFiles;
import com.lansazo.dicom.TagFromName;
import com.lansazo.network.Association;
import com.lansazo.network.DicomNetworkException;
import com.lansazo.network.MultipleInstanceTransferStatusHandler;
import com.lansazo.network.PMStorageCommitmentSOPClassSCU;
import com.lansazo.network.PresentationContext;
import com.lansazo.network.PresentationContextListFactory;
import com.lansazo.utils.RxDBLogWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;

import ralradex.iserver.IRomexisProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RomexisKeyStoreException;
import ralradex.types.RxSettings;

import valroro.iserver.IDicomProxy;
import valroro.pmdicom.PMDcmTools;
import valroro.pmdicom.PMStorageSOPClassSCU;
import valroro.pmdicom.PMStructuredDoseReport;
import valroro.pmdicom.StorageMsgOut;
import valroro.pmnetwork.PMAssociationFactory;
import valroro.tools.DicomTools;

import sellemex.iserver.IImagingProxy;
import sellemex.iserver.RDSRTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.StorageParameters;
import sellemex.melmetra.DicomAe;
import sellemex.melmetra.ImageAttrib;

import solmetra.tools.PermissionTokenTool;
import solmetra.types.CPatient;

/**
 * Holds only static methods and no fields, so calls share no state beyond the image, activity, AE
 * and proxy objects passed in.
 */
public class DcmStorageScu {

	/**
	 * Saves the image to temporary DICOM file(s), sends them to the given AE
	 * via C-STORE and, if enabled, sends an RDSR message afterwards.
	 * 
	 * @param userID
	 *            DB ID of user who initiated this operation
	 * @param cpatient
	 *            CPatient object containing patient data
	 * @param cdicomAe
	 *            AE to send data to
	 * @param callingAeTitle
	 *            This AE is reported to receiver in DICOM messages
	 * @param cdimage
	 *            The selected image
	 * @param enhancedCT
	 *            If exporting volume of CT images: true -> create Enhanced CT
	 *            image, false -> create individual images
	 * @param cstudy
	 *            Study object of current module
	 * @param params
	 *            Storage parameters
	 * @param nCompressMode
	 *            Compression mode; values above 0 use lossless compression
	 * @param imagingProxy
	 *            proxy used for activity and log entries
	 * @param autoStorageRetry
	 *            retry count stored in the DICOM activity
	 */
	public static void storeImage(int userID, CPatient cpatient, CDicomAe cdicomAe, String callingAeTitle, CDecodedImage cdimage,
			boolean enhancedCT, CStudy cstudy, StorageParameters params, int nCompressMode, IImagingProxy imagingProxy, int autoStorageRetry)
			throws IOException, Exception {

		// Base path handed to saveImage; when only one file name comes back, the single-file
		// C-STORE reads this path itself, so it is deleted only after sending.
		File tmpFile = null;

		// Attribute type 102 is the one written with the called AE title after a successful send
		// below, so an image exported before starts its activity with transfer status 7 instead of
		// 1.
		int transferStatus = cdimage.getCImage().getStringAttrib(102) == null ? 1 : 7;
		CDicomActivity activity = DcmImage.createDicomActivity("C-STORE", callingAeTitle, cdicomAe, "127.0.0.1", 0, transferStatus,
				cdimage.getCImage(), cpatient, 1);
		activity.setAutoStorageRetryCount(autoStorageRetry);
		// The activity returned by the insert replaces the local one, so every later log entry and
		// finish update refers to the stored record.
		activity = DcmImage.insertDicomActivity(activity, imagingProxy);
		RxDBLogWriter.writeLogMsg(imagingProxy, "DcmImage.storeImage(): Created a new DICOM Activity.", 1, activity,
				cdimage.getCImage().getStringAttrib(4));

		if (cstudy == null) {
			RxDBLogWriter.writeLogMsg(imagingProxy, "cstudy is null.", 3, activity,
					cdimage.getCImage().getStringAttrib(4));
		}

		// Each AE flag counts as on only when it equals exactly 1; for example 0 or 2 turns
		// enhanced CT off even when the caller asked for it.
		int value = cdicomAe.getIntAttrib(1);
		if (value != 1) {
			enhancedCT = false;
		}
		boolean sendRotatedImage = true;
		value = cdicomAe.getIntAttrib(25);
		if (value != 1) {
			sendRotatedImage = false;
		}
		boolean sendProcessedImage = true;
		value = cdicomAe.getIntAttrib(2);
		if (value != 1) {
			sendProcessedImage = false;
		}
		boolean sendAnnotations = true;
		value = cdicomAe.getIntAttrib(3);
		if (value != 1) {
			sendAnnotations = false;
		}
		// Unlike the flags above, the LUT option defaults to off and is enabled only by a value of
		// 1.
		boolean sendLUT = false;
		value = cdicomAe.getIntAttrib(10);
		if (value == 1) {
			sendLUT = true;
		}
		// The forced SOP classes and modalities configured for this AE are passed to saveImage to
		// shape the generated files.
		String[] forcedSOPClasses = PMDcmTools.getForcedSOPClassesForAE(cdicomAe);
		String[] forcedModalities = PMDcmTools.getForcedModalitiesForAE(cdicomAe);

		LinkedList<String> fileNames;
		try {
			tmpFile = File.createTempFile("PMDCM_", ".tmp", new File(FileTools.getTempDir()));
			fileNames = DcmImage.saveImage(callingAeTitle, cpatient, cdimage, sendProcessedImage, enhancedCT, cstudy, tmpFile.getAbsolutePath(), null,
					sendRotatedImage, sendAnnotations, false, 1, false, sendLUT, forcedSOPClasses, forcedModalities,
					params, nCompressMode, imagingProxy);

		} catch (Throwable e) {
			RxDBLogWriter.writeLogMsg(imagingProxy, "Failed to save DICOM image to temp file. Image ID: " + cdimage.getImageID() + "\n" + e,
					4, activity, cdimage.getCImage().getStringAttrib(4));
			RxLogWriter.LOG.catching(e);
			DcmImage.updateActivityFinished(9, activity, imagingProxy);
			throw new IOException(e.getMessage());
		}

		DicomAe ae = cdicomAe.getAe();
		// Any positive compression mode, for example 1, selects lossless sending; 0 or a negative
		// value offers the AE's own transfer syntaxes.
		boolean useLosslessCompression = nCompressMode > 0;
		boolean reuseAssociation = cdicomAe.getIntAttrib(8) > 0;
		try {
			// Three send paths. A single output goes through the single-file method with the
			// activity, so its SOP class name is recorded. Several outputs with association reuse
			// share one association for the whole set. Otherwise each file opens its own
			// association, and no activity is passed, so no SOP class name is set; for example 200
			// slice files with reuse off mean 200 associations.
			if (fileNames.size() == 1) {
				storeImage(tmpFile.getAbsolutePath(), cdicomAe, callingAeTitle, useLosslessCompression, activity);
				tmpFile.delete();
			} else if (reuseAssociation) {
				SetOfDicomFiles sodf = new SetOfDicomFiles();

				for (String fileName : fileNames) {
					sodf.add(fileName);
				}
				storeSetOfImages(sodf, cdicomAe, callingAeTitle, useLosslessCompression);
				// Generated files are removed in the background while the base temp file is
				// deleted directly.
				FileTools.deleteCollectionOfFilesAsync(fileNames, 10);
				tmpFile.delete();
			} else {
				for (String fileName : fileNames) {
					storeImage(fileName, cdicomAe, callingAeTitle, useLosslessCompression, null);
				}
				FileTools.deleteCollectionOfFilesAsync(fileNames, 10);
				tmpFile.delete();
			}

			// Set DicomTag for called AE in referenced image
			ImageAttrib attrib = new ImageAttrib();
			attrib.setImageID(cdimage.getImageID());
			attrib.setAttribType(102);
			attrib.setStringValue(ae.getAeTitle());
			attrib.setIntValue(2);
			attrib.setUpdatedBy(userID);
			RxDateTime dateTime = RxTimeTools.getRxDateTime();
			attrib.setUpdatedDate(dateTime.m_Date);
			attrib.setUpdatedTime(dateTime.m_Time);

			CImage cimage = cdimage.getCImage();
			// Updating attribute 102 here is what makes a later export of the same image start
			// with transfer status 7.
			cimage.replaceAttribute(attrib);

			// An RDSR is considered only when global setting 1205 is positive and the image type
			// is 1, 2, 3 or 5; any other type goes straight to finishing the activity with 8.
			boolean sendRDSR = RxSettings.getGN(1205, 0) > 0;
			if (sendRDSR && (cimage.getImageType() == 5 || cimage.getImageType() == 1
					|| cimage.getImageType() == 2 || cimage.getImageType() == 3)) {

				try {
					// When the report already went to this AE, the activity is closed with 8 and
					// the method returns early, skipping the final finish update.
					boolean isSent = RDSRTools.isMessageSentToAE(cdimage.getCImage(), ae, imagingProxy);
					if (isSent) {
						RxLogWriter.LOG.debug("Do not send RDSR message");
						DcmImage.updateActivityFinished(8, activity, imagingProxy);
						return;
					}

					RxDBLogWriter.writeLogMsg(imagingProxy, "Sending RDSR", 2, null,
							cdimage.getCImage().getStringAttrib(4));
					LinkedList<CImage> cimages = new LinkedList<CImage>();
					cimages.add(cimage);

					// A failed RDSR send is only logged; the image storage already done still
					// counts as successful.
					boolean success = PMStructuredDoseReport.createRDSR_Message(cdicomAe, callingAeTitle, cstudy, cimages, cpatient,
							0, imagingProxy);
					if (success) {
						// A null result means there is no attribute to replace; the image sub-type
						// 2 branch of saveMessageStatus always yields null.
						ImageAttrib returnAttrib = saveMessageStatus(imagingProxy, ae, cimage);
						if (returnAttrib != null) {
							cdimage.getCImage().replaceAttribute(returnAttrib);
						}
						RxLogWriter.LOG.info("Sending RDSR was successful");
					} else {
						RxLogWriter.LOG.error("Sending RDSR failed");
					}
				} catch (Throwable t) {
					String msg = "DicomSender.processStorageQueueEntry() - Exception occured while sending RDSR";
					RxLogWriter.LOG.error(msg + " : " + t);

				}
			}
		} catch (Throwable e) {
			// On any storage failure the temp file and generated files are removed before logging,
			// closing the activity with 9 and rethrowing wrapped in a plain Exception.
			tmpFile.delete();
			if (fileNames != null && fileNames.size() > 0) {
				FileTools.deleteCollectionOfFilesAsync(fileNames, 10);
			}
			RxDBLogWriter.writeLogMsg(imagingProxy,
					"DICOM Storage failed. AE: " + ae.getAeTitle() + " Image ID: " + cdimage.getImageID() + "\n" + e, 4,
					activity, cdimage.getCImage().getStringAttrib(4));
			RxLogWriter.LOG.catching(e);
			DcmImage.updateActivityFinished(9, activity, imagingProxy);
			throw new Exception(e);
		}
		DcmImage.updateActivityFinished(8, activity, imagingProxy);
	}

	/**
	 * Records on the server that an RDSR went to the given AE, choosing the key by image kind.
	 * Sub-type 2 images use attribute 8 plus the image ID, and the server result is discarded.
	 * SmartPan images use the patient ID and attribute 171. All others use only the image ID. Only
	 * the last two return an attribute for the caller to put back on the image.
	 */
	private static ImageAttrib saveMessageStatus(IImagingProxy imagingProxy, DicomAe ae, CImage cimage) throws RemoteException, Exception {
		ImageAttrib returnAttrib = null;
		if (cimage.getImageInfo().getImageSubType() == 2) {
			imagingProxy.updateRDSRStatus(cimage.getAttrib(8), cimage.getImageID(), ae, PermissionTokenTool.getUserToken());
		} else if (cimage.isSmartPanImage()) {
			returnAttrib = imagingProxy.updateSmartPanRDSRStatus(cimage.getImageInfo().getPatientID(), cimage.getAttrib(171),
					ae, PermissionTokenTool.getUserToken());
		} else {
			returnAttrib = imagingProxy.updateRDSRStatus(null, cimage.getImageID(), ae, PermissionTokenTool.getUserToken());
		}
		return returnAttrib;
	}

	/**
	 * Sends a single DICOM file to the called AE via C-STORE.
	 * 
	 * @param fileName
	 * @param calledAe
	 * @param callingAeTitle
	 * @param useLosslessCompression
	 * @param activity
	 * @throws Throwable
	 */
	public static void storeImage(String fileName, CDicomAe calledAe, String callingAeTitle, boolean useLosslessCompression, CDicomActivity activity)
			throws Throwable {
		// Declared outside the try so the finally block can close the stream and report the SOP
		// class even after a failure.
		DicomInputStream din = null;
		String sopClassUID = null;

		try {
			InputStream in = new BufferedInputStream(new FileInputStream(fileName));
			din = new DicomInputStream(in);
			String affectedSOPInstance = null, inputTransferSyntax = null;

			// Only the meta information header is read here; a file without one leaves the three
			// UIDs null and is rejected just below with a DicomException.
			if (din.haveMetaHeader()) {
				AttributeList metaList = new AttributeList();
				metaList.readOnlyMetaInformationHeader(din);
				sopClassUID = Attribute.getSingleStringValueOrNull(metaList, TagFromName.MediaStorageSOPClassUID);
				affectedSOPInstance = Attribute.getSingleStringValueOrNull(metaList, TagFromName.MediaStorageSOPInstanceUID);
				inputTransferSyntax = Attribute.getSingleStringValueOrNull(metaList, TagFromName.TransferSyntaxUID);
			}
			if (sopClassUID == null || affectedSOPInstance == null || inputTransferSyntax == null) {
				throw new DicomException("Needed metadata is missing");
			}

			// Builds presentation contexts for exactly this file's SOP class and transfer syntax,
			// so one association carries a single file.
			Association association = PMAssociationFactory.createNewAssociationInitiator(calledAe, callingAeTitle,
					getPresentationContexts(calledAe, useLosslessCompression, sopClassUID, inputTransferSyntax), null, Optional.empty(),
					Optional.empty());
			// The instance is not kept, so the whole transfer happens while constructing it,
			// reading the remaining data from the same stream.
			new PMStorageSOPClassSCU(association, din, inputTransferSyntax, sopClassUID, affectedSOPInstance);
		} catch (NullPointerException | IOException | DicomException | DicomNetworkException | RomexisKeyStoreException e) {
			throw e;
		} finally {
			if (din != null) {
				din.close();
			}
			// Runs even when sending failed, as long as the meta header yielded a SOP class UID;
			// the activity gets the readable class name.
			if (activity != null && sopClassUID != null) {
				activity.setSOPClassUID(DicomTools.getSOPClassNameByUID(sopClassUID));
			}
		}
	}

	/**
	 * Without a caller handler, progress goes to the StatusHandler below, which only prints to
	 * standard error.
	 */
	public static void storeSetOfImages(SetOfDicomFiles sodf, CDicomAe calledAe, String callingAeTitle, boolean useLosslessCompression) throws Throwable {
		storeSetOfImages(sodf, calledAe, callingAeTitle, useLosslessCompression, Optional.empty());
	}

	public static void storeSetOfImages(SetOfDicomFiles sodf, CDicomAe calledAe, String callingAeTitle, boolean useLosslessCompression,
			Optional<MultipleInstanceTransferStatusHandler> statusHandler) throws Throwable {
		// Contexts are derived from the file set itself, so every SOP class and syntax in the set
		// is proposed on one association.
		Association association = PMAssociationFactory.createNewAssociationInitiator(calledAe, callingAeTitle,
				getPresentationContexts(sodf, calledAe, useLosslessCompression), null, Optional.empty(), Optional.empty());
		// The fallback handler is created even when one is supplied but is used only if none is.
		new PMStorageSOPClassSCU(association, sodf, statusHandler.orElse(new StatusHandler()));
	}

	/**
	 * Send storage commitment (N-ACTION) message to remote AE.
	 * 
	 * @param dicomProxy
	 *            server proxy used when commitment is done via server
	 * @param activityProxy
	 *            proxy used for activity and log entries
	 * @param userID
	 *            ID of user
	 * @param cae
	 *            object representing target AE
	 * @param callingAETitle
	 *            AETitle of sending AE
	 * @param patient
	 *            patient object of selected images
	 * @param cdimage
	 *            image object to be committed
	 * @param autoStorage
	 *            flag: true when sent via AutoStorage
	 * @param enhancedCT
	 *            Flag if CT volume was sent as Enhanced CT image
	 * @return commitment status
	 */
	public static int doStorageCommitment(IDicomProxy dicomProxy, IRomexisProxy activityProxy, int userID, CDicomAe cae, String callingAETitle,
			CPatient patient, CDecodedImage cdimage, boolean autoStorage, boolean enhancedCT) {

		String[] forcedSOPClasses = PMDcmTools.getForcedSOPClassesForAE(cae);
		// Attribute 5 turns on two-association mode and attribute 9 routes the commitment through
		// the server; the N-EVENT port comes from attribute 6 via the server and attribute 1007
		// otherwise.
		boolean twoAssociationMode = cae.getIntAttrib(5) > 0;
		boolean viaServer = cae.getIntAttrib(9) > 0;
		int neventPort = viaServer ? cae.getIntAttrib(6) : cae.getIntAttrib(1007);
		int commitmentTimeout = cae.getIntAttrib(7);
		CImage cimage = cdimage.getCImage();
		CDicomActivity nActionActivity = DcmImage.createDicomActivity("N-ACTION (Stor. Comm.)", callingAETitle, cae, "127.0.0.1", 0,
				1, cimage, patient, 1);
		nActionActivity = DcmImage.insertDicomActivity(nActionActivity, activityProxy);

		RxDBLogWriter.writeLogMsg(activityProxy, "Sending Storage Commitment (N-ACTION) to " + cae.getAe().getAeTitle() + ".",
				2, nActionActivity, cimage.getStringAttrib(4));

		// Only when neither the server route nor AutoStorage applies is the proxy dropped, so the
		// local SCU path is taken; AutoStorage without the server flag still uses the proxy.
		if (!viaServer && !autoStorage) {
			// if the images were not sent via AutoStorage we must perform
			// storage commitment directly (without server)
			dicomProxy = null;
		}

		// Starts at 2 and is set back to 2 on failure, so 2 is returned whenever no status is
		// fetched.
		int retValue = 2;
		PMStorageCommitmentSOPClassSCU storageCmtSCU = null;
		// Stays -1 when there is no raw image, and that value is passed on to the SOP class
		// choice.
		int numFrames = -1;
		int debugLevel = 9;
		String referencedSOPClassUID = null;
		String[] referencedSOPInstanceUID = null;
		String transactionUID = null;

		if (cdimage.getRawImage() != null) {
			numFrames = cdimage.getRawImage().getNumFrames();
		}

		try {
			// The fixed Enhanced CT class UID is used only when enhanced CT was sent and the image
			// is type 5 with sub-type 1; every other image gets the class computed from its frames
			// and the forced SOP classes.
			boolean is3D = cimage.getImageType() == 5 && cimage.getImageSubType() == 1;
			referencedSOPClassUID = enhancedCT && is3D ? "1.2.840.10008.5.1.4.1.1.2.1"
					: StorageMsgOut.setSopClassUID(cimage, numFrames, forcedSOPClasses, null);
			nActionActivity.setSOPClassUID(DicomTools.getSOPClassNameByUID(referencedSOPClassUID));
			referencedSOPInstanceUID = DicomTools.getImageSOPInstanceUIDs(cimage, enhancedCT);

			// The server path returns a transaction UID that is used later to poll for the result;
			// the activity is closed as soon as the request is sent, before any result arrives.
			if (dicomProxy != null) {
				transactionUID = dicomProxy.doStorageCommitment(cae, referencedSOPClassUID, referencedSOPInstanceUID, twoAssociationMode, neventPort,
						debugLevel);
				DcmImage.updateActivityFinished(8, nActionActivity, activityProxy);
			} else {
				Association association = PMAssociationFactory.createNewAssociationInitiator(cae, callingAETitle,
						getPresentationContextsForStorageCommitment(cae), null, Optional.empty(), Optional.empty());
				storageCmtSCU = new PMStorageCommitmentSOPClassSCU(association, callingAETitle, referencedSOPClassUID, referencedSOPInstanceUID,
						twoAssociationMode, neventPort, debugLevel, Optional.empty(), activityProxy);
				DcmImage.updateActivityFinished(8, nActionActivity, activityProxy);
			}
		} catch (Exception ex) {
			RxDBLogWriter.writeLogMsg(activityProxy, "DcmImage: Failed to send Storage Commitment: " + ex.getMessage(), 4,
					nActionActivity, cimage.getStringAttrib(4));
			retValue = 2;
			DcmImage.updateActivityFinished(9, nActionActivity, activityProxy);
		}
		// The status is fetched after the activity is already closed, waiting at most the timeout
		// from AE attribute 7.
		if (dicomProxy != null) {
			try {
				retValue = dicomProxy.getCommitmentStatus(transactionUID, commitmentTimeout);
			} catch (Exception e) {
				RxDBLogWriter.writeLogMsg(activityProxy, "DcmImage: Failed to get Storage Commitment status: " + e.getMessage(),
						4, nActionActivity, cimage.getStringAttrib(4));
			}
		} else if (storageCmtSCU != null) {
			retValue = storageCmtSCU.getCommitmentStatus(commitmentTimeout);
		}

		// The status is stored as the integer value of attribute 103, then the same attribute is
		// given the AE title, user and timestamp and replaced again so the stored copy carries
		// them.
		cimage.replaceAttribute(103, retValue);
		ImageAttrib attrib = cimage.getAttrib(103);
		attrib.setStringValue(cae.getAe().getAeTitle());
		attrib.setUpdatedBy(userID);
		RxDateTime dateTime = RxTimeTools.getRxDateTime();
		attrib.setUpdatedDate(dateTime.m_Date);
		attrib.setUpdatedTime(dateTime.m_Time);
		cimage.replaceAttribute(attrib);

		return retValue;
	}

	/**
	 * Proposes only the Storage Commitment Push Model class with the AE's own transfer syntaxes,
	 * since no image data is sent on this association.
	 */
	public static LinkedList<PresentationContext> getPresentationContextsForStorageCommitment(CDicomAe cae) throws DicomNetworkException {

		Set<String> setOfSOPClassUIDs = new HashSet<String>();
		// Storage Commitment Push Model SOP Class
		setOfSOPClassUIDs.add("1.2.840.10008.1.20.1");
		return PresentationContextListFactory.createNewPresentationContextList(setOfSOPClassUIDs, 0, false, true, false,
				cae.getTransferSyntaxes(true));

	}

	private static LinkedList<PresentationContext> getPresentationContexts(SetOfDicomFiles fileSet, CDicomAe cDicomAe, boolean useLosslessCompression)
			throws NullPointerException, DicomNetworkException {

		// With lossless compression only entry 5 of the shared syntax table is offered; otherwise
		// the AE's configured list replaces it.
		String[] transferSyntaxes = { sellemex.tools.DicomTools.TRANSFER_SYNTAXES[5] };
		if (!useLosslessCompression) {
			transferSyntaxes = cDicomAe.getTransferSyntaxes(true);
		}
		return PresentationContextListFactory.createNewPresentationContextList(fileSet, 0, transferSyntaxes);
	}

	private static LinkedList<PresentationContext> getPresentationContexts(CDicomAe cDicomAe, boolean useLosslessCompression, String sopClassUID,
			String inputTransferSyntax) throws NullPointerException, DicomNetworkException {

		// Same syntax choice as the file-set overload, applied to one SOP class.
		String[] transferSyntaxes = { sellemex.tools.DicomTools.TRANSFER_SYNTAXES[5] };
		if (!useLosslessCompression) {
			transferSyntaxes = cDicomAe.getTransferSyntaxes(true);
		}
		// The input transfer syntax read from the file is passed alongside the offered syntaxes.
		return PresentationContextListFactory.createNewPresentationContextList(sopClassUID, inputTransferSyntax, transferSyntaxes, 0);
	}

	/**
	 * Prints each progress update as one line on standard error and keeps no state between calls.
	 */
	private static class StatusHandler extends MultipleInstanceTransferStatusHandler {

		@Override
		public void updateStatus(int nRemaining, int nCompleted, int nFailed, int nWarning, String sopInstanceUID) {
			System.err.print("DcmImage:updateStatus - Remaining: " + String.valueOf(nRemaining) + " ");
			System.err.print("Completed: " + String.valueOf(nCompleted) + " ");
			System.err.print("Failed: " + String.valueOf(nFailed) + " ");
			System.err.print("Warning: " + String.valueOf(nWarning) + " ");
			System.err.println("SOPInstanceUID: " + String.valueOf(sopInstanceUID) + " ");
		}
	}

}
