/*
 * Saves a tree of bone segments and their attached data to the imaging server, either updating the
 * segments in place or, when an operation step type is given, saving a copy of every segment as a
 * new step. saveTreeChildsRecursivelyInReversedOrder walks the tree depth first: it copies the
 * segment if needed, saves the root image and its unsaved surface overlays, then recurses into the
 * children before inserting, linking and updating the current segment. Children therefore have
 * image ids before their parent adds them to its type-2 image group. saveNewSegmentToDB and
 * updateSegment do the server calls. They detach the segment's heavy load before each call and
 * reload it afterwards. Two objects are shared by the whole recursion: a map from temporary to
 * saved surface overlays, used to repair overlay parent ids, and a flag that limits the disk-space
 * dialog to one showing. The root's call ends by refreshing anatomic landmarks and syncing
 * distance measurements as type-7 image groups.
 */
package torrotor.persistence;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;

import belsatec.imodule.IRxApplication;

import torrotor.ceph.CephAnalysis;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iclient.IDicomServices;
import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.tools.ImageTools;
import sellemex.tools.SurgeryOperators;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CRxMatrix4d;
import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageGroupElem;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.SurfaceOverlay;

import solmetra.types.CPatient;

/**
 * Holds only static methods and no fields, so all state shared across the recursion travels
 * through the method parameters.
 */
public class SegmentTreeDataPersistence {

	/**
	 * Performs the actual surgery saving process. Should be called from the
	 * root segment.
	 * 
	 * @param m_App
	 * @param actionController
	 * @param patient
	 * @param csegment_i
	 * @param isMainImage
	 * @param pixelSize
	 * @param opStepType
	 * @param opStepName
	 * @param surfParentIdMap
	 * @param surfIdsBeforeAfter
	 * @param diskSpaceWarningShown
	 * @return The newly created segment or updated original segment
	 */
	public static CBoneSegment saveTreeChildsRecursivelyInReversedOrder(IRxApplication m_App, ActionController actionController, CPatient patient,
			CBoneSegment csegment_i, boolean isMainImage, double pixelSize,
			final int opStepType, final String opStepName,
			HashMap<Integer, Integer> surfParentIdMap,
			HashMap<Integer, SurfaceOverlay> surfIdsBeforeAfter,
			AtomicBoolean diskSpaceWarningShown)
	{
		// A positive step type saves every segment as a new copy; zero or a negative value updates
		// the given segments in place.
		boolean saveNewOperationStep = opStepType > 0;
		CBoneSegment csegment = csegment_i;

		/**
		 * Here, duplicate segment if operation step current.
		 */
		if (saveNewOperationStep) {
			// From here csegment is the copy that gets saved and returned, while csegment_i
			// remains the original; the original supplies the children and later owns the step
			// group.
			csegment = copySurgeryContent(csegment_i, surfParentIdMap, opStepType);
		}

		if (csegment.isRootSegment()) {
			if (saveNewOperationStep) {
				/**
				 * ** IN CASE OF AN OPERATION STEP, SAVE NEW ROOT SEGMENT BITMAP TO DB *****
				 */
				try {
					RxLogWriter.LOG.debug("Surgery save: save new ROOT segment image to DB...");
					if (saveNewOperationStep) {
						ImageAttrib nameAttrib = new ImageAttrib();
						// Operation step name attribute
						nameAttrib.setAttribType(1804);
						nameAttrib.setStringValue(opStepName);
						csegment.replaceAttribute(nameAttrib);
					}

					// The returned id is only logged: saveNewSegmentToDB also writes it into
					// csegment, so the later "id is zero" check skips a second insert of this root
					// copy.
					int imageId = saveNewSegmentToDB(m_App, csegment, isMainImage, pixelSize, saveNewOperationStep, patient,
							diskSpaceWarningShown);

					RxLogWriter.LOG.debug("Surgery save: saved new ROOT segment image to DB -> ID:" + imageId);
					
				} catch (Exception e) {
					// A failed root insert is only logged; the copy then keeps an id of zero, and
					// if its status is 1 the later check tries the insert once more.
					RxLogWriter.LOG.catching(e);
				}
			}
			
			/**
			 * Handle surface overlay saving before we handle individual segments: all related ids can be fixed
			 * after saving segment-section does it's magic.
			 */
			RxLogWriter.LOG.debug("Surgery save: handle surface overlays for root segment...");
			
			// Runs before the children are saved, so every overlay stored here is in
			// surfIdsBeforeAfter by the time child overlays look up their parent ids.
			LinkedList<CSurfaceOverlay> overlays = csegment.getActiveCSurfaceOverlays();
			if (overlays != null && !overlays.isEmpty()) {
				for (CSurfaceOverlay csurf : overlays) {
					// Store surface overlays to DB
					if (csurf != null && csurf.getImageID() == 0 && !csurf.isStoredToDB()) {
						int surfTempId = csurf.getId();
						try {
							SurfaceOverlay surf = csurf.getSurfaceOverlay();
							// The owner id is set before the insert so that the server row is
							// linked to this root image.
							surf.setImageID(csegment.getImageID());

							surf = m_App.getImagingProxy().insertSurfaceOverlay(csurf.getSurfaceOverlay());
							csurf.setSurfaceOverlay(surf);
							surf.setClean();

							int surfFinalId = surf.getSurfaceOverlayID();

							RxLogWriter.LOG.debug("Surf id mapping, temp: " + surfTempId + " to final: "
									+ surfFinalId);

							if (surfIdsBeforeAfter != null) {
								// Keyed by the temporary id. Example: temporary overlay 12 is
								// saved as 57, and later a child overlay whose parent id is 12 has
								// it rewritten to 57.
								surfIdsBeforeAfter.put(surfTempId, surf);
							}
						} catch (Exception e) {
							RxLogWriter.LOG.catching(e);
						}
					}
				}
			}
		}

		/**
		 * Save subsegments and get id numbers
		 */
		List<CBoneSegment> savedChildSegments = new ArrayList<CBoneSegment>();

		// Children come from the original segment, so in operation-step mode each child is copied
		// in its own recursive call rather than through the parent's copy.
		if (!csegment_i.isSegmentLeaf(false)) {
			RxLogWriter.LOG
					.debug("Surgery save: handle subsegments for non-leaf segment...");
			ArrayList<CBoneSegment> children = csegment_i.getChildSegments(false);
			for (CBoneSegment childSegment : children) {
				// Children are always saved as non-main images. Each call returns the saved
				// segment (a copy in step mode), and that is the segment added to this segment's
				// group below.
				CBoneSegment savedChildSegment = saveTreeChildsRecursivelyInReversedOrder(m_App,
						actionController, patient, childSegment, false,
						pixelSize, opStepType, opStepName, surfParentIdMap, surfIdsBeforeAfter,
						diskSpaceWarningShown);
				if (savedChildSegment != null) {
					savedChildSegments.add(savedChildSegment);
				}
			}
		}

		// For a root copy that was already inserted above, this id is positive and the insert
		// below is skipped.
		int imageId = csegment.getImageID();
		/**
		 * If Image ID is zero, save the file to DB
		 */
		if (imageId <= 0 && csegment.getImageInfo().getStatus() == 1) {
			try {
				RxLogWriter.LOG
						.debug("Surgery save: save new segment image to DB... " + csegment.getName());
				imageId = saveNewSegmentToDB(m_App, csegment, isMainImage, pixelSize,
						saveNewOperationStep, patient, diskSpaceWarningShown);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}

		/**
		 * Save any surface overlays, including optional 3D mesh file it's set. After saving, update the finished
		 * bytedata of the STL file, too...
		 */
		LinkedList<CSurfaceOverlay> cSurfaceOverlays = csegment.getActiveCSurfaceOverlays();
		if (cSurfaceOverlays != null && !cSurfaceOverlays.isEmpty()) {
			RxLogWriter.LOG
					.debug("Surgery save: save/update surface overlays to DB for image... "
							+ imageId);

			// The same false value must go to both extractHeavyLoad and reloadHeavyLoad so that
			// the segment is restored in the form it was extracted.
			boolean detachCsoBytes = false;
			CBoneSegment heavyLoad = csegment.extractHeavyLoad(true, detachCsoBytes);

			long startMillis = (new Date()).getTime();
			for (CSurfaceOverlay sco : cSurfaceOverlays) {
				/**
				 * Only update surface overlays if:
				 * 
				 * a) Is dirty
				 * 
				 * b) Has not been saved to database yet
				 * 
				 * c) Has no original file yet
				 */
				if (sco.isDirty() || !sco.isStoredToDB() || sco.getSurfaceOverlay()
								.getOriginalFile() == null) {

					RxLogWriter.LOG.debug("Saving dental model to DB");

					String newFilenamePathOnServer = null;

					// If this model does not yet have file path, save it
					if (!saveNewOperationStep) {

						// An overlay with no owning image but with a source file has that file
						// copied under a random UUID name. An overlay without any file has its
						// vertices exported as a new STL file. An overlay that has both an image
						// id and a file gets no new file. In step mode no file is written at all.
						if (sco.getImageID() == 0 && sco.getSurfaceOverlay().getOriginalFile() != null) {
							// Copy 3D model file to database
							newFilenamePathOnServer = ImageController.copyBinaryFile(
									m_App.getImagingProxy(),
									sco.getSurfaceOverlay().getOriginalFile(), UUID.randomUUID()
											.toString(), csegment, ".stl");

						} else if (sco.getSurfaceOverlay().getOriginalFile() == null) {
							newFilenamePathOnServer = saveVerticesFileToDb(m_App.getImagingProxy(), csegment, sco,
									csegment.getRootSizeZ(), csegment.getPixelSizeMM());
						}

						// When the copy or export fails, the path stays null and the overlay keeps
						// no file, so the next save sees a null original file and retries.
						if (newFilenamePathOnServer != null) {
							sco.getSurfaceOverlay().setOriginalFile(newFilenamePathOnServer);
						}

					}

					// When duplicating segment and creating new operation step, update new parent id here
					int surfTempId = sco.getSurfaceOverlay().getParentID();
					// Only positive parent ids are looked up; an id missing from the map resolves
					// to 0 and leaves the parent id unchanged.
					if (surfIdsBeforeAfter != null && !surfIdsBeforeAfter.isEmpty() && surfTempId > 0) {
						Integer surfFinalId = (surfIdsBeforeAfter.get(surfTempId) != null ? surfIdsBeforeAfter
								.get(surfTempId).getSurfaceOverlayID() : 0);

						if (surfFinalId != null && surfFinalId > 0) {
							sco.getSurfaceOverlay().setParentID(surfFinalId);
							RxLogWriter.LOG.debug("Surf id mapping, orig: " + surfTempId
									+ " fixed to final: " + surfFinalId);
						}
					}

				} else {
					RxLogWriter.LOG.debug("Nothing to save for surfaceoverlay: " + sco.getId());
				}
			}
			long endMillis = (new Date()).getTime();
			long durationMillis = (endMillis - startMillis);
			RxLogWriter.LOG
					.debug("Surgery save: saved/updated surface overlays in "
							+ durationMillis + "ms");

			// Restores the data extracted before the overlay pass, using the same detach flag.
			csegment.reloadHeavyLoad(heavyLoad, true, true, detachCsoBytes);
			heavyLoad = null;

			// Update id numbers
			csegment_i.getChildren();
		}

		/**
		 * Save after handling references so update here
		 */
		RxLogWriter.LOG.debug("Surgery save: save/update segment corner point... "
				+ imageId);
		// Run after the overlay pass and before the groups and the final image update.
		csegment.updateCornerPoint(m_App.getImagingProxy());

		/**
		 * Save imagegroup references, too:
		 */
		RxLogWriter.LOG.debug("Surgery save: save/update image group references..."); 
		/**
		 * Empty segment image group?
		 */
		CImageGroup groupOfCurrentSegment = csegment.getFirstImageGroupByType(2);
		
		// A new type-2 group with a null name is created only for a status-1 segment whose
		// original has child segments; otherwise a segment without such a group gets none.
		if (groupOfCurrentSegment == null && csegment.getImageInfo().getStatus() == 1 && !csegment_i.getChildSegments(true).isEmpty()) {
			String name = null;
			groupOfCurrentSegment = ImageController.createNewImageGroupForImage(csegment, 2, name);
		}

		for (CBoneSegment savedSegment : savedChildSegments) {
			if (savedSegment != null) {

				/**
				 * Updated saved segment to group
				 */
				if (savedSegment.getImageInfo().getStatus() == 1
					&& groupOfCurrentSegment != null && !groupOfCurrentSegment.hasActiveElement(savedSegment.getImageID())) {
					
					// The active-element check stops repeated saves from adding the same child id
					// twice.
					groupOfCurrentSegment.addNewGroupElement(savedSegment.getImageID());
				
				} else if (savedSegment.getImageInfo().getStatus() == 3 && groupOfCurrentSegment != null) {
					RxLogWriter.LOG.debug("Found image group element of deleted segment");
					ImageGroupElem subSegmentElement = groupOfCurrentSegment.getElement(savedSegment.getImageID());
					if (subSegmentElement != null) {
						// The element stays in the group with status 3 rather than being removed
						// from it.
						subSegmentElement.setStatus(3);
					
					}
				}
			}
		}

		// Set when at least one element of the group has status 1.
		boolean activeElementsFound = false;
		if (groupOfCurrentSegment != null) {
			for (ImageGroupElem groupElem : groupOfCurrentSegment.getGroupElements()) {
                if (groupElem.getStatus() == 1) {
                    activeElementsFound = true;
                }

                if (groupElem.getStatus() == 3) {
                    RxLogWriter.LOG.debug("DEBUG: imagegroupelement DELETED");
                }
            }


			// The whole group is marked deleted when no element has status 1 or when the segment
			// itself has status 3. For example, a segment whose two children both became status 3
			// loses its group.
			if ((activeElementsFound == false || csegment.getImageInfo().getStatus() == 3) && groupOfCurrentSegment != null) {
				RxLogWriter.LOG.debug("DEBUG surg: Group element deleted");
				groupOfCurrentSegment.setDeleted();                    	
			}
		
		}

		RxLogWriter.LOG
				.debug("Surgery save: save/update image after all references handled..."
						+ imageId);

		try {
		     if (csegment.isRootSegment()) {
                 // Type 1 is the value saveNewSegmentToDB and copySurgeryContent test to tell root
                 // segments apart.
                 csegment.setType(1);
             }
			
			if (saveNewOperationStep) {
				String groupName = opStepName;
				// Runs for every segment in the tree, not just the root: a type-3 group links the
				// original id to the new copy's id, in that order, and the original owns it.
				CImageGroup opStepGroup = new CImageGroup(3, groupName);
				
				// Add root segment between the pair
				opStepGroup.addNewGroupElement(csegment_i.getImageID());
				opStepGroup.addNewGroupElement(csegment.getImageID());
								
				// The upserted group replaces the local one, so the group kept by the original
				// carries the server's data.
				opStepGroup = m_App.getImagingProxy().upsertImageGroup(opStepGroup);
				opStepGroup.getGroup().setClean();
				
				/**
				 * And now, this step has been saved to database
				 */
				csegment_i.addOwnedImageGroup(opStepGroup);
			}
			
			// Runs last, so that one update carries the corner point, the group changes and the
			// overlay parent ids set above.
			updateSegment(m_App, m_App.getImagingProxy(), csegment, surfIdsBeforeAfter);

		} catch (Exception e) {
			// Any failure while saving groups or updating the image is only logged, and the
			// segment is still returned to the caller.
			RxLogWriter.LOG.catching(e);
		}

		if (csegment.isRootSegment()) {
			// Landmarks are refreshed from the whole tree's annotations before measurements are
			// saved, because the measurement groups refer to the landmarks' annotation and image
			// ids.
			csegment.getAnatomicLandmarkCollection().updateLandmarks(csegment.getCAnnotationsRecursively(true));
			saveMeasurements(csegment, actionController, m_App.getImagingProxy());
		}
		
		// In step mode this is the new copy, which the parent call adds to its own group.
		return csegment;
	}

	/**
	 * Updates the given segment to database, including all data, but ignoring
	 * segments. Note that image group information or other segments
	 * coordination references are NOT updated with this code!
	 * 
	 * @param csegment
	 * @throws RemoteException
	 * @throws Exception
	 */
	public static void updateSegment(IRxApplication m_App, IImagingProxy imagingProxy,
			CBoneSegment csegment, HashMap<Integer, SurfaceOverlay> surfIdsBeforeAfter) throws RemoteException,
			Exception {
		long startUpdateSegmentMillis = (new Date()).getTime();

		// Records each overlay's id under its original file path, so the overlays returned by the
		// server can be matched back by path. Overlays with the same path overwrite each other,
		// and a null path is a valid key.
		HashMap<String, Integer> filepathToId = new HashMap<String, Integer>();

		// The overlay bytes are detached during the update only when every overlay is already
		// stored; a single unsaved overlay keeps them attached.
		boolean detachCsoBytes = true;

		// Before updating, store surface overlay id's so we can update them if they have changed
		LinkedList<CSurfaceOverlay> activeOverlays = csegment.getCSurfaceOverlays();
		for (CSurfaceOverlay surf : activeOverlays) {
			String path = surf.getSurfaceOverlay().getOriginalFile();
			Integer id = surf.getId();

			if (!surf.isStoredToDB()) {
				detachCsoBytes = false;
			}

			filepathToId.put(path, id);
		}

		boolean useLightWeight = true;
		// Extract heavyload before updating and reload it afterwards
		CBoneSegment heavyLoad = csegment.extractHeavyLoad(useLightWeight, detachCsoBytes);
		// The server returns the saved image, and updateContents copies its contents, such as new
		// ids, back into the segment before the heavy load is restored.
		CImage savedCimage = imagingProxy.updateImage(csegment, m_App.getCurrentUser()
						.getUserToken());
		
		// Update segment with new contents here...
		csegment.updateContents(savedCimage);
		csegment.reloadHeavyLoad(heavyLoad, useLightWeight, true, detachCsoBytes);
		heavyLoad = null;

		/**
		 * Update surface overlay id mapping if required:
		 */
		if (surfIdsBeforeAfter != null && filepathToId != null && !filepathToId.isEmpty()) {
			// Example: an overlay with id 12 and path a.stl comes back as id 57 with the same
			// path, so entry 12 now points to the saved overlay whose id is 57.
			LinkedList<CSurfaceOverlay> savedOverlays = savedCimage.getCSurfaceOverlays(); 
			for (CSurfaceOverlay surf : savedOverlays) {
				String path = surf.getSurfaceOverlay().getOriginalFile();
				int newId = surf.getId();
				
				if (filepathToId.containsKey(path)) {
					int oldId = filepathToId.get(path);
					// Map the updated surface overlay to before & after map:
					if (oldId != newId) {
						RxLogWriter.LOG.debug("Update segment -> Surf id mapping, temp: " + oldId
								+ " to final: " + newId);
						surfIdsBeforeAfter.put(oldId, surf.getSurfaceOverlay());
					}
				}
			}
		}
		
		// Update corresponding id-numbers of subsegments
		csegment.getChildren();

		long endUpdateSegmentMillis = (new Date()).getTime();
		long durationUpdateSegmentMillis = (endUpdateSegmentMillis - startUpdateSegmentMillis);
		// Only logs the elapsed time of the update.
		RxLogWriter.LOG.debug("updateSegment() took " + durationUpdateSegmentMillis + "ms");
	}

	/**
	 * Saves the given csegment as a CImage to database, including all related
	 * data.
	 * 
	 * @param csegment
	 *            Input segment to be saved to database
	 * @param isMainImage
	 * @return ID
	 * @throws RemoteException
	 * @throws Exception
	 */
	public static int saveNewSegmentToDB(IRxApplication app, CBoneSegment csegment,
			boolean isMainImage, double pixelSize,
			boolean saveNewOperationStep,
			CPatient cpatient,
			AtomicBoolean diskSpaceWarningShown) throws RemoteException, Exception {
		long startSaveNewSegmentMillis = (new Date()).getTime();

		/**
		 * Set segment correct values according to type of operation if
		 * required...
		 */
		
		// Make correct for new segment creation
		final ImageInfo imageInfo = csegment.getImageInfo();
		
		// These fields are written into the segment's own ImageInfo, so they stay on the segment
		// after the insert.
		imageInfo.setPatientID(cpatient.getPersonID());
		imageInfo.setImageFormat("dcm");
		imageInfo.setImageDate(RxTimeTools.getDateInt());
		imageInfo.setImageTime(RxTimeTools.getTimeInt());
		
		imageInfo.setImageType(5);

		/**
		 * Image subtype information?
		 */
		imageInfo.setImageSubType(1);
		// Subtype is 1 for a root that is saved in place, 152 for a root saved as a new operation
		// step, and 150 for every non-root segment whatever the mode.
		if (csegment.getType() != 1) {
			// Non-root segment
			imageInfo.setImageSubType(150);
		} else if (saveNewOperationStep) {
			// New operation step segment
			imageInfo.setImageSubType(152);
		}

		imageInfo.setBitDepth(16);

		imageInfo.setImageFormat("dcm");
		imageInfo.setImageSource(6);

		RxLogWriter.LOG.debug("saveNewSegmentToDB: CImage ImageInfo pixelsize: " + pixelSize);
		// Multiplied by 1000 and truncated: 0.25 becomes 250, and 0.0004 becomes 0.
		imageInfo.setPixelSize((int) (pixelSize * 1000.0));
	
		// The image bytes are read before the heavy load is extracted; with SAVE_WITHOUT_DATA
		// false they are sent with the insert.
		byte[] bytedata = csegment.getArrImage();
		// Save without data
		boolean SAVE_WITHOUT_DATA = false;
		boolean detachCsoBytes = true; // always detach bytes
		
		// The overlay bytes are always detached here, unlike in the tree save, and the same flag
		// is passed back to reloadHeavyLoad.
		CBoneSegment heavyLoad = csegment.extractHeavyLoad(SAVE_WITHOUT_DATA, detachCsoBytes);

		if (SAVE_WITHOUT_DATA) {
			bytedata = null;
		}
		
		try {
			long startInsertMillis = (new Date()).getTime();

			// The DICOM services are fetched from the application and passed to the insert
			// together with the image bytes.
			IDicomServices dicomServices = (IDicomServices) app.getServiceProvider(IDicomServices.class);
			/**
			 * Store new segment to database:
			 */
			CImage insertedCImage = ImageTools.insertImage(app.getImagingProxy(), cpatient,
					null, csegment, null, bytedata, 0, false, false, null,
					SAVE_WITHOUT_DATA, dicomServices);

			long endInsertMillis = (new Date()).getTime();
			long durationInsertMillis = (endInsertMillis - startInsertMillis);
			RxLogWriter.LOG.debug("Inserting new segment to DB took " + durationInsertMillis + "ms");

			// Update inserted id here
			csegment.updateContents(insertedCImage);
		} catch (IOException e) {
			// Only an IOException is caught here and treated as a disk problem; the dialog appears
			// once, because the flag is shared across the whole tree save.
			RxLogWriter.LOG.catching(e);
			// Show message about disk space
			if (!diskSpaceWarningShown.get()) {
				diskSpaceWarningShown.set(true);

				JOptionPane.showMessageDialog(app.getMainFrame(),
						"<html>File system error occurred during the saving process. <br /><br />"
								+ "Please ensure that the target disk contains enough free space for the saving process.</html>",
						ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
			}
		}

		// Restores the extracted data whether or not the insert succeeded.
		csegment.reloadHeavyLoad(heavyLoad, SAVE_WITHOUT_DATA, true, detachCsoBytes);
		heavyLoad = null;
		// Update corresponding id-numbers of subsegments
		csegment.getChildren();

		long endSaveNewSegmentMillis = (new Date()).getTime();
		long durationSaveNewSegmentMillis = (endSaveNewSegmentMillis - startSaveNewSegmentMillis);
		RxLogWriter.LOG.debug("saveNewSegmentToDB() took " + durationSaveNewSegmentMillis + "ms");

		// After a caught IOException, the segment keeps its earlier id, which can be zero.
		return csegment.getImageID();
	}

	/**
	 * Save given STL file, store it to a directory where image belongs and
	 * returns file path in server file system
	 * 
	 * @param ownerImage
	 *            The parent image of which file belongs to
	 * @param cso
	 *            The surface overlay including vertices, to be saved as STL file
	 * @param zSize
	 * @param pixelSize
	 * @return
	 */
	public static String saveVerticesFileToDb(IImagingProxy imagingProxy, CImage ownerImage, CSurfaceOverlay cso,
			int zSize, double pixelSize) {
		String newFilename = null;

		/**
		 * Save vertices to disk using STL format
		 */
		Point3f[] vertices = cso.getVerticesAsPoint3f();
		int[] indices = cso.getAllIndices();

		byte[] stlBytes = null;

		try {
			// With null or empty vertices no STL is built, and stlBytes stays null when it is
			// passed to the server.
			if (vertices != null && vertices.length > 0) {
				// No normals are passed; only the vertices and the triangle indices are written.
				stlBytes = StlFileWriter.writeSTLtoBytes(vertices, null, indices);
				
			} else {
				RxLogWriter.LOG.debug("Exception: vertices was " + (vertices == null ? "null" : "empty"));
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		
		try {
			// The file gets a random UUID name with an .stl extension; a failure leaves the
			// returned path null.
			newFilename = imagingProxy.saveBinaryFile(ownerImage, UUID.randomUUID().toString(), stlBytes, ".stl");			
		} catch (Exception e) {
			RxLogWriter.LOG.debug("Surgery: Failed to save STL file as bytes to server");
			RxLogWriter.LOG.catching(e);
		} finally {
			// Clear bytes
			stlBytes = new byte[0];
			stlBytes = null;
		}

		RxLogWriter.LOG.debug("Surgery: New 3D model saved, file target path: " + newFilename);

		// Null when the upload failed; the caller then leaves the overlay's file unset.
		return newFilename;
	}

	/**
	 * Creates copy of this segment & deep clone of its active annotations
	 * and matrices.
	 * 
	 * @return
	 */
	private static CBoneSegment copySurgeryContent(CBoneSegment segment,
			HashMap<Integer, Integer> surfParentIdMap, int opStepType) {

		// Always true with the current caller, which only copies segments when the step type is
		// positive.
		boolean extractOpStep = opStepType > 0;

		boolean keepImagePathAndUID = true;
		// The copy keeps the source's type and its image path and UID; annotations and matrices
		// are added to it below.
		CBoneSegment newOperationStepSegment = new CBoneSegment(segment, segment.getType(),
				keepImagePathAndUID);

		if (extractOpStep) {
			ImageAttrib stepAttrib = new ImageAttrib();
			// Operation step type attribute
			stepAttrib.setAttribType(1803);
			stepAttrib.setIntValue(opStepType);
			newOperationStepSegment.replaceAttribute(stepAttrib);
		}

		// The root flag is set again explicitly on the copy; non-root copies get subtype 150,
		// which saveNewSegmentToDB also assigns.
		if (segment.isRootSegment()) {
			newOperationStepSegment.setRootSegment();
		} else {
			if (extractOpStep) {
				newOperationStepSegment.getImageInfo().setImageSubType(150);
			}
		}

		/*
		 * Copy annotations
		 */
		LinkedList<CAnnotation> cannotatios = segment.getCAnnotations();
		segment.getImplants();
		segment.getCSurfaceOverlays();
		LinkedList<CRxMatrix4d> cRxMatrice4ds = segment.getCRxMatrices();

		/*
		 * Just clone active
		 */
		for (CAnnotation canno : cannotatios) {
			// Inactive annotations are dropped, so the new step carries only annotations that are
			// active.
			if (canno != null && canno.isActive()) {
				CAnnotation newCanno = new CAnnotation(canno);
				newOperationStepSegment.addAnnotation(newCanno);
			}
		}

		/*
		 * Just clone active
		 */
		for (CRxMatrix4d cmat : cRxMatrice4ds) {
			// Only matrices with status 1 are copied, and never those of type 6.
			if (cmat != null && cmat.getRxMatrix().getStatus() == 1 &&
					cmat.getRxMatrix().getMatrixType() != 6) {

				/**
				 * Copy old matrix; for matrices of type 5 on non-root,
				 * non-condyle segments, reset to identity when the segment
				 * belongs to the jaw of the operation step.
				 */
				Matrix4d newMat = new Matrix4d(cmat.getMatrix());

				if (cmat.getRxMatrix().getMatrixType() == 5) {
					// Segment types 7, 2 and 1 always keep their type-5 matrix. Example: a type-4
					// segment belonging to the maxilla has its type-5 matrix reset to identity in
					// step type 3, but keeps it in step type 2 unless it also belongs to the
					// mandible.
					if (segment.getType() != 7 &&
							segment.getType() != 2 &&
							segment.getType() != 1) {

						if (opStepType == 3
								&& SurgeryOperators.segmentBelongsToMaxilla(segment)) {
							newMat.setIdentity();
						}

						if (opStepType == 2
								&& SurgeryOperators.segmentBelongsToMandible(segment)) {
							newMat.setIdentity();
						}
					}
				}

				// One matrix is set on the copy per matrix type copied.
				newOperationStepSegment.setMatrixOfType(newMat, cmat.getRxMatrix()
						.getMatrixType());
			}
		}

		if (segment.hasSegmentChilds()) {
		}

		/*
		 * Not included...
		 */
		/* implants */
		/* surface overlays */
		return newOperationStepSegment;
	}


    /**
     * Saving distance based measurements to server.
     * 
     * @param rootSegment
     * @param actionController
     * @param imagingProxy
     */
    private static void saveMeasurements(CBoneSegment rootSegment, ActionController actionController, IImagingProxy imagingProxy) {
        // Collects the existing type-7 groups that still match a measurement; every other type-7
        // group is deleted at the end.
        LinkedList<CImageGroup> activeGroups = new LinkedList<>();
        LinkedList<CImageGroup> currentGroups = rootSegment.getImageGroupsByType(7);

        // Only distance measurements are synced; user measurements of other types create and keep
        // no groups here.
        actionController.getUserDefinedMeasurements().stream()
        .filter(m -> m.getType() == CephAnalysis.TYPE_DISTANCE)
        .forEach(measurement -> {
            boolean matchFound = false;
            for (CImageGroup group : currentGroups) {
                List<ImageGroupElem> subElements = group.getSubElements();

                // Groups that do not have exactly two elements are logged and never matched, so
                // they end up deleted below.
                if (subElements.size() != 2) {
                    RxLogWriter.LOG.warn("Invalid number of image group elements for a surgery measurement");
                    continue;
                }

                int annotationId1 = measurement.getAnatomicLandmark1().getCAnnotation().getAnnotationID();
                int imageId1 = measurement.getAnatomicLandmark1().getCAnnotation().getAnnotation().getImageID();
                // Both landmarks must appear among the two elements, in either order. Example:
                // elements (image 5, annotation 11) and (image 5, annotation 12) match a
                // measurement whose landmarks are 12 and 11.
                matchFound = subElements.stream()
                        .anyMatch(e -> e.getAnnotationID() == annotationId1 && e.getImageID() == imageId1);

                if (matchFound) {
                    int annotationId2 = measurement.getAnatomicLandmark2().getCAnnotation().getAnnotationID();
                    int imageId2 = measurement.getAnatomicLandmark2().getCAnnotation().getAnnotation().getImageID();
                    matchFound = subElements.stream()
                            .anyMatch(e -> e.getAnnotationID() == annotationId2 && e.getImageID() == imageId2);
                }

                if (matchFound) {
                    activeGroups.add(group);
                    break;
                }
            }

            // A new group is built from the two landmarks' image and annotation ids. It is added
            // to the root even if the upsert fails, and in that case the root keeps the group that
            // was built locally.
            if (!matchFound) {
                // New measurement
                CImageGroup measurementGroup = ImageController.createNewImageGroupForImage(rootSegment, 7, measurement.getName(), false);
                measurementGroup.addNewGroupElement(measurement.getAnatomicLandmark1().getCAnnotation().getAnnotation().getImageID(),
                        measurement.getAnatomicLandmark1().getCAnnotation().getAnnotationID());
                measurementGroup.addNewGroupElement(measurement.getAnatomicLandmark2().getCAnnotation().getAnnotation().getImageID(),
                        measurement.getAnatomicLandmark2().getCAnnotation().getAnnotationID());
                RxLogWriter.LOG.info("Saving user defined measurement " + measurement.getName());
                try {
                    measurementGroup = imagingProxy.upsertImageGroup(measurementGroup);
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
                rootSegment.addOwnedImageGroup(measurementGroup);
            }
        });

        // Existing type-7 groups that matched no measurement are marked deleted, sent to the
        // server and removed from the root's owned list. If the upsert throws, the group stays in
        // that list.
        currentGroups.stream()
                .filter(g -> !activeGroups.contains(g))
                .forEach(g -> {
                    g.setDeleted();
                    try {
                        RxLogWriter.LOG.info("Deleting obsolete measurement group, id: " + g.getGroupId());
                        imagingProxy.upsertImageGroup(g);
                        rootSegment.getImageGroupsOwned().remove(g);
                    } catch (Exception e) {
                        RxLogWriter.LOG.catching(e);
                    }
                });
    }
}
