/*
 * Imports the surface overlays carried in a CImageContent as new database records linked to a
 * target image, and returns the saved overlays. Each distinct overlay gets its ID cleared, its
 * geometry files found and either pointed to on disk (viewer) or uploaded through the imaging
 * proxy, and its old and new matrices and attributes merged before an upsert. A caller-owned map
 * collects old-to-new overlay IDs so later references can be rewritten. The private overload
 * instead finds an existing image by an attribute UID and copies display fields onto that image's
 * first overlay.
 */
package sellemex.tools;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Optional;
import java.util.stream.Collectors;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.RxMatrix4d;
import sellemex.melmetra.SurfOverlayAttr;
import sellemex.melmetra.SurfaceOverlay;
import solmetra.types.CUser;

/**
 * Holds only static helpers, so callers share no state except the lists and the ID map they pass
 * in.
 */
public class TransferTools {

	/**
	 * Attemps to import surface overlays from given content to image on filesystem
	 * NOTE: Works also now for surface overlay viewer!
	 * @param image target image to link overlays to
	 * @param inputFolder for files in filesystem
	 * @param content (to import)
	 * @param caseCreator to set as updatedBy in surface overlays, can be null (e.g. paste action...)
	 * @param oldCOverlays if already existing, used to restore old file paths. Optional null param if doing first time import
	 * @return overlays
	 */
	public static LinkedList<CSurfaceOverlay> importCSurfaceOverlays(IImagingProxy proxy, CImage image,
			CImageContent content, String inputFolder, CUser caseCreator, LinkedList<CSurfaceOverlay> oldCOverlays, HashMap<Integer, Integer> surfIdFixMap) {
		
		LinkedList<CSurfaceOverlay> coverlays = new LinkedList<>();
		
		// A null content or folder yields an empty list rather than an error, so callers can
		// always iterate the result.
		if(content == null || inputFolder == null) {
			return coverlays;
		}
		
		boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);		
		
		final LinkedList<SurfaceOverlay> surfOverlaysContent = content.getCSurfaceOverlays();
		final HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> surfMatrices = content.getSurfaceOverlayMatrices();
		final HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> surfAttribs = content.getSurfaceOverlayAttribs();
		if(surfOverlaysContent != null && !surfOverlaysContent.isEmpty()) {			
			
			LinkedList<SurfaceOverlay> surfOverlaysFinal = new LinkedList<>();

			// Duplicates by equals are dropped while first-seen order is kept, so the same overlay
			// listed twice is saved only once.
			for (SurfaceOverlay overlay : surfOverlaysContent) {
				if (!surfOverlaysFinal.contains(overlay)) {
					surfOverlaysFinal.add(overlay);
				}
			}
			
			for (SurfaceOverlay overlay : surfOverlaysFinal) {
			
				int oldId = overlay.getSurfaceOverlayID();
				// The ID is cleared before the CSurfaceOverlay is built, so the old value survives
				// only in oldId and is mapped to the ID read back after the upsert.
				overlay.setSurfaceOverlayID(0);
				
				CSurfaceOverlay coverlay = new CSurfaceOverlay(overlay);
				coverlay.setImageID(image.getImageID());
				
				boolean fileFound = false; //could be marked error if viewer and neither of files exist
				
				// All companion files are looked up from the original file's plain name plus a
				// suffix, or from the path the content already gives; for a model named scan.stl
				// the vertices file is sought by the rule with "_verts.bin".
				String origFileName = sellemex.tools.TransferTools.getPlainFileName(overlay.getOriginalFile());
				File modelFile = (overlay.getOriginalFile() != null ? new File(inputFolder + origFileName) : null);
				File vertsFile = sellemex.tools.TransferTools.findFileByRuleOrXmlReference(inputFolder, origFileName, overlay.getVerticesFile(), "_verts.bin");
				File indsFile = sellemex.tools.TransferTools.findFileByRuleOrXmlReference(inputFolder, origFileName, overlay.getIndicesFile(), "_inds.bin");
				File normalsFile = sellemex.tools.TransferTools.findFileByRuleOrXmlReference(inputFolder, origFileName, overlay.getNormalsFile(), "_normals.bin");
				File surfColorsFile = sellemex.tools.TransferTools.findFileByRuleOrXmlReference(inputFolder, origFileName, overlay.getVertexColorsFile(), "_surfcolors.bin");
				File texCoordsFile = sellemex.tools.TransferTools.findFileByRuleOrXmlReference(inputFolder, origFileName, overlay.getTextureFile(), "_texcoords.bin");
				
				if(modelFile != null) {
					//check if ply model found
					String modelExt = FileTools.getExtension(modelFile);
					File plyFile = FileTools.replaceExtension(modelFile, "ply");
					
					// An STL model with a sibling PLY file is swapped for the PLY, so for scan.stl
					// with scan.ply present, scan.ply is what gets imported.
					if(modelExt.equalsIgnoreCase("stl") && plyFile.exists()) {
						RxLogWriter.LOG.debug(plyFile.getName() + " found. Importing that instead of " + modelFile.getPath() );
						modelFile = plyFile;
					}
				}

				// Only the model or the vertices file counts as found; an overlay whose folder
				// holds just an indices file still takes the fallback path-copy branch further
				// down.
				if((modelFile != null && modelFile.exists()) || (vertsFile != null && vertsFile.exists())) {
					fileFound = true;
				}
				
				// In the viewer, only files that exist overwrite the stored paths, so a missing
				// normals file leaves whatever path the content already had.
				if (isViewer) {		
					
					//viewer, use paths as viewer can find files
					if(modelFile != null &&  modelFile.exists()) {
						overlay.setOriginalFile(modelFile.getAbsolutePath());
					}
					if(vertsFile != null &&  vertsFile.exists()) {
						overlay.setVerticesFile(vertsFile.getAbsolutePath());
					}
					if(indsFile != null && indsFile.exists() ) {
						overlay.setIndicesFile(indsFile.getAbsolutePath());
					}
					if(normalsFile != null && normalsFile.exists()) {
						overlay.setNormalsFile(normalsFile.getAbsolutePath());
					}
					if(surfColorsFile != null && surfColorsFile.exists()) {
						overlay.setVertexColorsFile(surfColorsFile.getAbsolutePath());
					}
					if(texCoordsFile != null && texCoordsFile.exists()) {
						overlay.setTextureFile(texCoordsFile.getAbsolutePath());
					}
				}
				else {
					//insert physical files
					overlay.setOriginalFile(tryToLoadAndInsertFile(image, modelFile, proxy, null));
					overlay.setVerticesFile(tryToLoadAndInsertFile(image, vertsFile, proxy, null));
					overlay.setIndicesFile(tryToLoadAndInsertFile(image, indsFile, proxy, null));
					overlay.setNormalsFile(tryToLoadAndInsertFile(image, normalsFile, proxy, null));
					overlay.setVertexColorsFile(tryToLoadAndInsertFile(image, surfColorsFile, proxy, null));	
					overlay.setTextureFile(tryToLoadAndInsertFile(image, texCoordsFile, proxy, null));
				}
			
				//import other possible file attributes 
				LinkedList<SurfOverlayAttr> newAttribs = surfAttribs.get(overlay);
				// Each file-backed attribute type is handled in its own try block, so one failing
				// type is logged and the remaining types are still processed.
				for(int attrType : CSurfaceOverlay.getFilePathAttribTypesSet()) {
					try {
						File attribFile = sellemex.tools.TransferTools.fingCsoAttribFile(proxy, image, inputFolder, isViewer, origFileName, newAttribs, attrType);		
						if(attribFile != null) {
							if (!isViewer) {
								try {
									// The returned path is written into every attribute of this
									// type, and a new attribute is appended only when none
									// matched.
									String path = tryToLoadAndInsertFile(image, attribFile, proxy, ".bin"); //force extension for these
									boolean attrFound = false;
									for(SurfOverlayAttr attr : newAttribs) {
										if(attr.getAttribType() == attrType) {
											attr.setStringValue(path);
											attrFound = true;
										}
									}
									if(!attrFound) {
										SurfOverlayAttr newAttr = new SurfOverlayAttr();
										newAttr.setAttribType(attrType);
										newAttr.setStringValue(path);
										newAttribs.add(newAttr);
									}
								}
								catch(Exception e) {
									RxLogWriter.LOG.catching(e);
								}
							}
							else {
								RxLogWriter.LOG.info("No matching file for attrib: " + attrType + " - this is expected if attrib not set.");
							}
						}						
					}
					catch(Exception e) {
						RxLogWriter.LOG.catching(e);
					}
				}
				
				//so we have added all the filenames here.. next need to import the files.
				if(overlay.getVerticesFile() == null || overlay.getVerticesFile().isEmpty()) {					
					// these are previous versions... no vertex data here...
					byte[] fileBytes = null;
					
					try {
						fileBytes = (modelFile != null && modelFile.exists() ? FileTools.readAsBytes(modelFile) : null); 
					} catch (IOException e) {
						RxLogWriter.LOG.catching(e);
					}
					if(fileBytes != null) {
						RxVersionConverter.loadCSurfaceOverlayFromOrigFile(coverlay, modelFile.getName(), fileBytes);
					}
					else {
						RxLogWriter.LOG.info("Unexpected: original model file was not found for import: " + modelFile);
					}
				}
				
				// With neither model nor vertices data, only the original file path is taken from
				// the old overlays, matched one-to-one when exactly one exists on each side, or by
				// data position when both sides have two with distinct positions.
				if(!fileFound) {
					/*
					 * No original file data found, only matrices. Try to copy the filepaths from old overlay
					 * to match new matrice id's
					 */
					try {
						if(oldCOverlays == null || oldCOverlays.isEmpty()) {
							RxLogWriter.LOG.warn("Cannot import CSurfOverlay matrices (without bytedata), old COverlays null or empty");
							// This continue skips the upsert, so the overlay is missing from the
							// returned list and from surfIdFixMap.
							continue;
						}
						else if (oldCOverlays.size() == 1 && surfOverlaysFinal.size() == 1 && surfMatrices.size() == 1) {
							//simply change the old file paths to current overlay
							CSurfaceOverlay oldCOverlay = oldCOverlays.getFirst();
							SurfaceOverlay oldOverlay = oldCOverlay.getSurfaceOverlay();
							if(oldOverlay != null) {
								overlay.setOriginalFile(oldOverlay.getOriginalFile());
							}
						}
						else if(oldCOverlays.size() == 2 && surfOverlaysFinal.size() == 2 && surfMatrices.size() == 2) {
							//match old and new overlays by data position
							CSurfaceOverlay oldCOverlay1 = oldCOverlays.getFirst();
							CSurfaceOverlay oldCOverlay2 = oldCOverlays.getLast();
							SurfaceOverlay newOverlay1 =  surfOverlaysFinal.getFirst();
							SurfaceOverlay newOverlay2 =  surfOverlaysFinal.getLast();		
							
							// If either pair shares a data position the match is ambiguous and no
							// path is copied.
							if(oldCOverlay1.getDataPosition() != oldCOverlay2.getDataPosition() && newOverlay1.getDataPosition() != newOverlay2.getDataPosition()) {
								if(oldCOverlay1.getDataPosition() == overlay.getDataPosition()) {
									SurfaceOverlay oldOverlay = oldCOverlay1.getSurfaceOverlay();
									overlay.setOriginalFile(oldOverlay.getOriginalFile());
								}
								else if (oldCOverlay2.getDataPosition() == overlay.getDataPosition()) {
									SurfaceOverlay oldOverlay = oldCOverlay2.getSurfaceOverlay();
									overlay.setOriginalFile(oldOverlay.getOriginalFile());
								}
							}			
						}
						else {
							RxLogWriter.LOG.info("Cannot import CSurfOverlay matrices (without bytedata), old COverlays " + oldCOverlays.size() + ", new ones: " + surfOverlaysFinal.size());
						}						
					}
					catch(Exception e) {
						RxLogWriter.LOG.error("Cloud: Failed to import CSurfOverlay matrices (without bytedata)", e);
						continue;
					}
				}
				
				// set old and new matrices and attributes
				LinkedList<RxMatrix4d> matrices = new LinkedList<>();
				// Old matrices are kept but get status 3, the same value the attribute loop below
				// marks as deleted, and the new ones are appended after them.
				LinkedList<RxMatrix4d> oldMatrices = coverlay.getRxMatrices();
				if(oldMatrices != null && !oldMatrices.isEmpty()) {
					for (RxMatrix4d rxMatrix : oldMatrices) {
						rxMatrix.setStatus(3);
					}					
					matrices.addAll(oldMatrices);
				}
				LinkedList<RxMatrix4d> newMatrices = surfMatrices.get(overlay);
				
				if(newMatrices != null && !newMatrices.isEmpty()) {
					matrices.addAll(newMatrices);
				}
				coverlay.setRxMatrices(matrices);
				
				LinkedList<SurfOverlayAttr> attribs = new LinkedList<>();
				
				LinkedList<SurfOverlayAttr> oldAttribs = coverlay.getSurfaceOverlayAttribs();
				if(oldAttribs != null && !oldAttribs.isEmpty()) {
					for (SurfOverlayAttr attrib : oldAttribs) {
						attrib.setStatus(3); //set old attribs as deleted
						if(CSurfaceOverlay.getFilePathAttribTypesSet().contains(attrib.getAttribType())) {
						}
					}
					attribs.addAll(oldAttribs);
				}
				
				// New attributes have their own ID and owning-overlay ID zeroed so they are saved
				// against the new overlay rather than the one they came from.
				if(newAttribs != null && !newAttribs.isEmpty()) {
					for (SurfOverlayAttr attrib : newAttribs) {
						attrib.setAttribID(0);
						attrib.setSurfaceOverlayID(0);
						attribs.add(attrib);
					}
				}
				else {
					// no attributes given, lock it
					coverlay.setLocked(true);
				}
				
				coverlay.setSurfaceOverlayAttribs(attribs);
				
				// History is cleared before saving, so the upsert starts from the state just
				// assembled.
				coverlay.clearHistoryInfo();
				
				if(caseCreator != null && coverlay.getSurfaceOverlay() != null) {
					coverlay.getSurfaceOverlay().setUpdatedBy(caseCreator.getPersonID());
				}
				try {
					// The overlay is re-read after the upsert and the first returned record
					// replaces the local one, so newId reflects the stored row.
					coverlay = proxy.upsertCSurfaceOverlay(coverlay, true);
					
					LinkedList<CSurfaceOverlay> importedCoverlays = proxy.selectCSurfaceOverlay(coverlay.getSurfaceOverlay(), true);	
					if(importedCoverlays != null && !importedCoverlays.isEmpty()) {
						coverlay = importedCoverlays.getFirst();
					}
					
					int newId = coverlay.getId();
					
					// Only positive old IDs are mapped; an overlay that arrived with ID 0 adds no
					// entry, and surfIdFixMap is filled in place for the caller.
					if(oldId > 0) {
						RxLogWriter.LOG.debug("Replacing old surf id '" + oldId + "' with new one: " + newId);
						surfIdFixMap.put(oldId, newId);
					}					
				}
				catch(Exception e) {
					RxLogWriter.LOG.catching(e);
				}
				coverlays.add(coverlay);
			}
		}
		
		return coverlays;
	}
	
	/**
	 * For cloud import. Links the new CImage surface overlays to the images found by
	 * their SOP instance UID attribute.
	 */
	private static LinkedList<CSurfaceOverlay> importCSurfaceOverlays(IImagingProxy imagingProxy, CImage cimage,
			CImageContent content, CUser caseCreator, LinkedList<CSurfaceOverlay> oldCoverlays,
			HashMap<Integer, Integer> surfIdFixMap) {

		// Same flow as the public import, but without local files: each overlay must name an
		// existing image through an attribute, or it is skipped.
		LinkedList<CSurfaceOverlay> coverlays = new LinkedList<>();

		if (content == null) {
			return coverlays;
		}

		final LinkedList<SurfaceOverlay> surfOverlaysContent = content.getCSurfaceOverlays();
		final HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> surfMatrices = content.getSurfaceOverlayMatrices();
		final HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> surfAttribs = content.getSurfaceOverlayAttribs();

		if (surfOverlaysContent != null && !surfOverlaysContent.isEmpty()) {

			// distinct() keeps first occurrences in order, matching the manual de-duplication in
			// the public method.
			LinkedList<SurfaceOverlay> surfOverlaysFinal = surfOverlaysContent.stream().distinct()
					.collect(Collectors.toCollection(LinkedList::new));

			for (SurfaceOverlay overlay : surfOverlaysFinal) {

				// As above, the old ID is kept only to record the old-to-new mapping after saving.
				int oldId = overlay.getSurfaceOverlayID();
				overlay.setSurfaceOverlayID(0);

				CSurfaceOverlay coverlay = new CSurfaceOverlay(overlay);
				coverlay.setImageID(cimage.getImageID());

				LinkedList<SurfOverlayAttr> newAttribs = surfAttribs.get(overlay);

				/*
				 * Find the image referenced by the SOP instance UID attribute
				 */
				Optional<SurfOverlayAttr> instanceUidAttr = newAttribs == null ? Optional.empty()
						: newAttribs.stream().filter(p -> p.getAttribType() == 11).findAny();
				if (!instanceUidAttr.isPresent()) {
					continue;
				}

				LinkedList<ImageAttrib> surfImages = null;
				try {
					// The lookup is wrapped so a proxy failure is logged and the overlay skipped
					// instead of aborting the whole import.
					surfImages = imagingProxy
							.findImagesBySOPInstanceUID(new LinkedList<String>(Arrays.asList(instanceUidAttr.get().getStringValue())));
				} catch (Exception e1) {
					RxLogWriter.LOG.error(e1);
				}
				if (surfImages == null || surfImages.isEmpty()) {
					continue;
				}

				ImageInfo info = new ImageInfo();
				// Only the first matching image is used when the UID matches several.
				info.setImageID(surfImages.getFirst().getImageID());
				CImage surfCImage = null;
				try {
					surfCImage = imagingProxy.getCImage(info, true, false);
				} catch (Exception e1) {
					RxLogWriter.LOG.error(e1);
				}
				// If the image cannot be loaded, the overlay is skipped before any save is
				// attempted.
				if (surfCImage == null) {
					continue;
				}

				// Display fields from the imported overlay are copied onto the found image's own
				// first overlay.
				updateSurfaceOverlayFields(surfCImage, overlay);

				// set old and new matrices and attributes
				LinkedList<RxMatrix4d> matrices = new LinkedList<>();
				// Old matrices and attributes are merged with the new ones exactly as in the
				// public import, old ones marked with status 3.
				LinkedList<RxMatrix4d> oldMatrices = coverlay.getRxMatrices();
				if (oldMatrices != null && !oldMatrices.isEmpty()) {
					oldMatrices.stream().forEach(p -> p.setStatus(3));
					matrices.addAll(oldMatrices);
				}
				LinkedList<RxMatrix4d> newMatrices = surfMatrices.get(overlay);

				if (newMatrices != null && !newMatrices.isEmpty()) {
					matrices.addAll(newMatrices);
				}
				coverlay.setRxMatrices(matrices);

				LinkedList<SurfOverlayAttr> attribs = new LinkedList<>();

				LinkedList<SurfOverlayAttr> oldAttribs = coverlay.getSurfaceOverlayAttribs();
				if (oldAttribs != null && !oldAttribs.isEmpty()) {
					oldAttribs.forEach(p -> p.setStatus(3)); // set old attribs as deleted
					attribs.addAll(oldAttribs);
				}

				if (newAttribs != null && !newAttribs.isEmpty()) {
					for (SurfOverlayAttr attrib : newAttribs) {
						attrib.setAttribID(0);
						attrib.setSurfaceOverlayID(0);
						attribs.add(attrib);
					}
				} else {
					// no attributes given, lock it
					coverlay.setLocked(true);
				}

				coverlay.setSurfaceOverlayAttribs(attribs);

				coverlay.clearHistoryInfo();

				if (caseCreator != null && coverlay.getSurfaceOverlay() != null) {
					coverlay.getSurfaceOverlay().setUpdatedBy(caseCreator.getPersonID());
				}
				// Save, re-read and ID mapping follow the public import; on failure the unsaved
				// overlay is still returned.
				try {
					coverlay = imagingProxy.upsertCSurfaceOverlay(coverlay, true);

					LinkedList<CSurfaceOverlay> importedCoverlays = imagingProxy
							.selectCSurfaceOverlay(coverlay.getSurfaceOverlay(), true);
					if (importedCoverlays != null && !importedCoverlays.isEmpty()) {
						coverlay = importedCoverlays.getFirst();
					}

					int newId = coverlay.getId();

					if (oldId > 0) {
						RxLogWriter.LOG.debug("Replacing old surf id '" + oldId + "' with new one: " + newId);
						surfIdFixMap.put(oldId, newId);
					}
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
				coverlays.add(coverlay);
			}
		}
		
		return coverlays;
	}
	
	/**
	 * Copies only values that look set: rotation and transparency outside ±0.01, so 0.005 is
	 * ignored and -0.5 copied; color, data position and overlay type above zero; comment and model
	 * when non-null. It expects surfCImage to hold at least one overlay, since getFirst on an
	 * empty LinkedList throws NoSuchElementException.
	 */
	private static void updateSurfaceOverlayFields(CImage surfCImage, SurfaceOverlay surfaceOverlay) {
		if (surfaceOverlay.getRotation() > 0.01 || surfaceOverlay.getRotation() < -0.01) {
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setRotation(surfaceOverlay.getRotation());
		}
		if (surfaceOverlay.getTransparency() > 0.01 || surfaceOverlay.getTransparency() < -0.01) {
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay()
					.setTransparency(surfaceOverlay.getTransparency());
		}
		if (surfaceOverlay.getColor() > 0) {
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setColor(surfaceOverlay.getColor());
		}
		if (surfaceOverlay.getDataPosition() > 0) {
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay()
					.setDataPosition(surfaceOverlay.getDataPosition());
		}
		// Visibility has no "unset" value here, so it is always copied, even when false.
		surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setVisibility(surfaceOverlay.getVisibility());
		if (surfaceOverlay.getCommentText() != null) {
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay()
					.setCommentText(surfaceOverlay.getCommentText());
		}
		if (surfaceOverlay.getModel() != null) {
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay().setModel(surfaceOverlay.getModel());
		}
		if (surfaceOverlay.getOverlayType() > 0) {
			surfCImage.getCSurfaceOverlays().getFirst().getSurfaceOverlay()
					.setOverlayType(surfaceOverlay.getOverlayType());
		}
	}

}
