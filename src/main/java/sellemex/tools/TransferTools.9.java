/*
 * Exports imaging data for a case: surface overlays are copied into image content, 3D meshes are
 * written as STL files with their binary data files, and ProFace images are written with an
 * overlay's position and rotation. All methods are static and share no state; data comes either
 * from objects already in memory or from the server through IImagingProxy. Surface overlay export
 * decides between database coordinates, export coordinates and plain vertices, then copies or
 * clears the overlay's data file references. ProFace export resolves the image, tags it with the
 * cloud case attribute, loads missing mesh data and then writes the file.
 */
package sellemex.tools;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Optional;
import java.util.stream.Collectors;
import javax.vecmath.Point3f;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.ProFaceImageWriter;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.Overlay;
import sellemex.melmetra.RxMatrix4d;
import sellemex.melmetra.SurfOverlayAttr;
import sellemex.melmetra.SurfaceOverlay;

import solmetra.tools.PermissionTokenTool;

public class TransferTools {
	
	
	/**
	 * Copies the visible or non-deleted surface overlays of a CImage, together with their attributes and matrices, into the content.
	 * @param imagingProxy	The IImagingProxy used to fetch the images linked to the surface overlays.
	 * @param content		The CImageContent that receives the surface overlays.
	 * @param cimage		The original CImage from which content is being created.
	 */	
	private static void exportCSurfaceOverlaysToContent(IImagingProxy imagingProxy, CImageContent content, CImage cimage) {
		// Only overlays that are visible or not deleted are kept, and the same list feeds every
		// map below. Collectors.toMap throws IllegalStateException if two overlays return the same
		// SurfaceOverlay, so each kept overlay must hold a distinct SurfaceOverlay key.
		LinkedList<CSurfaceOverlay> csurfaceoverlays = cimage.getCSurfaceOverlays().stream().filter(p -> p.isVisible() || !p.isDeleted()).collect(Collectors.toCollection(LinkedList<CSurfaceOverlay>::new));
		content.setCSurfaceOverlays(csurfaceoverlays.stream().map(p -> p.getSurfaceOverlay()).collect(Collectors.toCollection(LinkedList<SurfaceOverlay>::new)));
		
		// Also set the overlay attribs and matrices to this given image
		HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> soattr = new HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>>(csurfaceoverlays.stream().collect(Collectors.toMap(CSurfaceOverlay::getSurfaceOverlay, CSurfaceOverlay::getSurfaceOverlayAttribs)));
		// The attribute and matrix maps are keyed by SurfaceOverlay, so lookups rely on
		// SurfaceOverlay's equals and hashCode.
		content.setSurfaceOverlayAttribs(soattr);
		HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> somatrix = new HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>>(csurfaceoverlays.stream().filter(p -> p.isVisible() || !p.isDeleted()).collect(Collectors.toMap(CSurfaceOverlay::getSurfaceOverlay, CSurfaceOverlay::getRxMatrices)));
		content.setSurfaceOverlayMatrices(somatrix);
		
		// Check whether the attached SO's have image id set -> that means, we should attach a SO attribute into link the SO to an image
		if (imagingProxy != null) {
			// Collects each positive value of attribute type 10, sorted and without duplicates, so
			// every referenced image is fetched once; for values [7, 3, 7] the list becomes [3,
			// 7].
			LinkedList<Integer> soImageIds = csurfaceoverlays.stream().filter(p -> p.getSurfaceOverlayAttrib(10) != null && p.getSurfaceOverlayAttrib(10).getIntValue() > 0).map(p -> p.getSurfaceOverlayAttrib(10).getIntValue()).sorted().distinct().collect(Collectors.toCollection(LinkedList<Integer>::new));
			// Images are fetched without pixels or thumbnail; a failing fetch is swallowed and its
			// null is filtered out, so unreachable images just drop from the list.
			LinkedList<CImage> soImages = soImageIds.stream().map(p -> {
				ImageInfo info = new ImageInfo();
				info.setImageID(p);
				CImage soim = null;
				try {
					soim = imagingProxy.getCImage(info, false, false);
				}
				catch (Exception e) {
				}
				return soim;
			}).filter(p -> p != null).collect(Collectors.toCollection(LinkedList<CImage>::new));
	
			// An overlay passes only if its type-10 value matches a fetched image whose string
			// attribute 3 is non-empty.
			csurfaceoverlays.stream().filter(p -> {
				if (p.getSurfaceOverlayAttrib(10) == null) {
					return false;
				}
				Optional<CImage> cim = soImages.stream().filter(it -> p.getSurfaceOverlayAttrib(10).getIntValue() == it.getImageID() && !it.getStringAttrib(3, "").isEmpty()).findAny();
				return cim.isPresent();
			}).forEach(p -> {
				// The lookup is repeated because the filter does not carry its match forward; it
				// always succeeds here, so cim.get() cannot throw.
				Optional<CImage> cim = soImages.stream().filter(it -> p.getSurfaceOverlayAttrib(10).getIntValue() == it.getImageID() && !it.getStringAttrib(3, "").isEmpty()).findAny();
				// The linked image's string attribute 3 is stored on the source overlay as a new
				// type-11 attribute.
				SurfOverlayAttr sattr = new SurfOverlayAttr();
				sattr.setAttribType(11);
				sattr.setStringValue(cim.get().getStringAttrib(3));
				p.setSurfaceOverlayAttrib(sattr);
			});
		}
	}

	
	
	/**
	 * Returns a new list of copies of the overlay's attributes whose status is 1; null entries are
	 * skipped, and a null attribute list gives an empty result rather than null.
	 */
	private static LinkedList<SurfOverlayAttr> copyOverlayAttribs(CSurfaceOverlay coverlay) {
		LinkedList<SurfOverlayAttr>	copiedAttribsList = new LinkedList<SurfOverlayAttr>();
		
		if(coverlay.getSurfaceOverlayAttribs() != null) {
			for (SurfOverlayAttr attr : coverlay.getSurfaceOverlayAttribs()) {
				// Copy only attributes with status 1
				if(attr != null && attr.getStatus() == 1) {
					SurfOverlayAttr copyAttr = new SurfOverlayAttr(attr);
					copiedAttribsList.add(copyAttr);
				}
			}
		}
		
		return copiedAttribsList;
	}
	
	
	/**
	 * This method is for exporting attached STL files. Also copies the binary data files and the file path attribute files of the surface overlay.
	 * @param exportCase	The case being exported.
	 * @param origCSurf		The original CSurfaceOverlay in the source case.
	 * @param exportName	The name of the attached STL file.
	 * @param folderPath	Path to the export folder of the target case.
	 * @param exportSurf	The attached surface overlay.
	 * @param overlayAttribs The overlay attribs of the attached object.
	 * @param converted		List that receives the CImplants converted for export, or null.
	 * @return The path of the written STL file, or null on failure
	 */
	public static String exportSurfaceOverlaySTL(ExportCase exportCase, CSurfaceOverlay origCSurf, String exportName, String folderPath, SurfaceOverlay exportSurf, LinkedList<SurfOverlayAttr> overlayAttribs, LinkedList<CImplant> converted) {
		String stlName = null;
		try {
			// Folder path could end with file.separator or not at all
			if (folderPath.endsWith(FileTools.getFileSeparator())) {
				if (folderPath.substring(0, folderPath.length() - 1).endsWith(FileTools.getFileSeparator())) {
					folderPath = folderPath.substring(0, folderPath.length() - 1);
				}
			} else {
				folderPath += FileTools.getFileSeparator();
			}
	
			// Write the original file if existing
			stlName = folderPath + exportName;
			File output = new File(stlName);
			Point3f[] meshFo = origCSurf.getExportCoords();
			
			// A null exportCase means no matrix export, so the code falls through to the
			// export-coordinate or plain-vertex branches.
			boolean useDbCoords = exportCase != null ? exportCase.includeMeshOrientationAsMatrix() : false;
			boolean exportAlsoInExportCoords = false;
			boolean exportOnlyInExportCoords = false;
			
			if (useDbCoords) {
				SurfaceOverlay soverlay = origCSurf.getSurfaceOverlay();
				if(soverlay != null) {
					// The helper's return value replaces stlName, so the result reflects what was
					// actually written from the server data.
					stlName = fetchAndWriteVertsAndIndsFromServer(exportCase, stlName, soverlay, output);
				}
				// Export coordinates are also exported if set
				if(meshFo != null && meshFo.length > 0) {
					// With the matrix exported, export coordinates are written as an extra fitted
					// file alongside the database-coordinate file.
					exportAlsoInExportCoords = true;
				}
			}
			else if (meshFo != null && meshFo.length > 0) {
				// Without the matrix, export only in export coordinates
				exportOnlyInExportCoords = true;
			}
			else {
				// No matrix and no export coordinates: in-memory vertices are written directly,
				// otherwise the overlay's original file is fetched from the server under the same
				// name.
				Point3f[] vertices = origCSurf.getVerticesAsPoint3f();
				int[] indices = origCSurf.getAllIndices();

				if(vertices != null) {
					StlFileWriter.writeSTL(vertices, null, indices, output);
				}
				else {
					// Get from server
					SurfaceOverlay soverlay = origCSurf.getSurfaceOverlay();
					if(soverlay != null) {
						String filePathOnServer = soverlay.getOriginalFile();
						stlName = fetchAndWriteFileFromServer(exportCase, stlName, filePathOnServer);
					}
				}
			}
			
			// Export in export coordinates
			if((exportAlsoInExportCoords || exportOnlyInExportCoords) && meshFo != null && meshFo.length > 0){
				// The fitted copy gets a "fitted_" prefix; for exportName "crown.stl" it is
				// written as "fitted_crown.stl" in the same folder.
				String stlNameInExportCoords = folderPath + "fitted_" +exportName;
				File outputFileExportCoords = new File(stlNameInExportCoords);
				if(exportOnlyInExportCoords) {
					// When only export coordinates are written, the fitted file is the one whose
					// path is returned.
					stlName = stlNameInExportCoords;
				}
				// Export coordinates are written without indices, unlike the plain-vertex branch
				// that passes getAllIndices.
				StlFileWriter.writeSTL(meshFo, null, null, outputFileExportCoords);
				
				if(origCSurf.getSurfaceColorsF() != null) {
					// Color data is written into a PLY file
					File plyFile = FileTools.replaceExtension(new File(stlNameInExportCoords), "ply");
					RxLogWriter.LOG.debug("IO scan has color data. Expoting that in PLY file " + plyFile.getName());
					// The PLY file is created before writing, beside the fitted STL and with the
					// same base name.
					plyFile.createNewFile();

					PLYObjectJ3D.writeSurfaceScanAsPLY(origCSurf, plyFile);
				}
				
				if (exportCase != null) {
					// Only the fitted file is registered here; the other STL paths are returned to
					// the caller.
					exportCase.addPath(stlNameInExportCoords);
				}
				
				// Convert into a CImplant carrying the export coordinates
				if(converted != null) {
					// The converted CImplant carries the export control points, length and
					// diameter; it records the source overlay id as converted and receives a fresh
					// id from RxVersionConverter.
					CImplant cimplant = RxVersionConverter.convertSurfaceOverlayToCImplantForExport(exportSurf);
					if(cimplant != null) {
						cimplant.setExportCtrlPnts(origCSurf.getExportUpperCtrl(), origCSurf.getExportLowerCtrl());
						cimplant.setExportLength(origCSurf.getExportLength());
						cimplant.setExportDiam(origCSurf.getExportDiam());
						cimplant.setConverted(origCSurf.getId());
						cimplant.setId(RxVersionConverter.getNewId());
						converted.add(cimplant);
					}
				}
			}
	
			// Write the binary data files of the attached overlay
			if (exportSurf != null) {
				// Binary data files are copied unless the overlay was exported only in export
				// coordinates.
				if(!exportOnlyInExportCoords) {
					// Copy the binary data files
					SurfaceOverlay origSurf = origCSurf.getSurfaceOverlay();
	
					String filePathOnServer = origSurf.getVerticesFile();
					String targetName = exportName + "_verts.bin";
					// Both paths stay empty unless the branch below writes or fetches those files;
					// they are read back only by the STL fallback.
					String verticesFilePath = "";
					String indicesFilePath = "";
					
					// ModelAnalyzer cloud cases write the arrays held in memory; all other cases
					// fetch each data file from the server. This line dereferences exportCase, so
					// it must not be null once exportSurf is given.
					if(exportCase.isCloudCase && exportCase.getCloudCase() != null && exportCase.getCloudCase().isModelAnalyzerCase()) {

						// ModelAnalyzer case: write the mesh data held in memory
						verticesFilePath = FileTools.writeByteArr(folderPath + targetName, RxMeshTools.convertFloatToByteArray(origCSurf.getVerticesF()), false).getAbsolutePath(); 
						// Each file reference on exportSurf is set to null after its step, whether
						// or not any data was written for it.
						exportSurf.setVerticesFile(null);
						if(origCSurf.getAllIndices() != null) {
							targetName = exportName + "_inds.bin";
							indicesFilePath = FileTools.writeByteArr(folderPath + targetName, RxMeshTools.convertIntToByteArray(origCSurf.getAllIndices()), false).getAbsolutePath();
						}
						exportSurf.setIndicesFile(null);
						if(origCSurf.getNormalsF() != null) {
							targetName = exportName + "_normals.bin";
							FileTools.writeByteArr(folderPath + targetName, RxMeshTools.convertFloatToByteArray(origCSurf.getNormalsF()), false);
						}
						exportSurf.setNormalsFile(null);
						if(origCSurf.getSurfaceColorsF() != null) {
							targetName = exportName + "_surfcolors.bin";
							FileTools.writeByteArr(folderPath + targetName, RxMeshTools.convertFloatToByteArray(origCSurf.getSurfaceColorsF()), false);
						}
						exportSurf.setVertexColorsFile(null);
						if(origCSurf.getTexCoordsF() != null) {
							targetName = exportName + "_texcoords.bin";
							FileTools.writeByteArr(folderPath + targetName, RxMeshTools.convertFloatToByteArray(origCSurf.getTexCoordsF()), false);
						}
						exportSurf.setTextureFile(null);

					}
					else {
						// Otherwise fetch the data files from the server
						verticesFilePath = fetchAndWriteFileFromServer(exportCase, folderPath + targetName, filePathOnServer);
						exportSurf.setVerticesFile(null);

						filePathOnServer = origSurf.getIndicesFile();
						targetName = exportName + "_inds.bin";
						indicesFilePath = fetchAndWriteFileFromServer(exportCase, folderPath + targetName, filePathOnServer);
						exportSurf.setIndicesFile(null);

						filePathOnServer = origSurf.getNormalsFile();
						targetName = exportName + "_normals.bin";
						fetchAndWriteFileFromServer(exportCase, folderPath + targetName, filePathOnServer);
						exportSurf.setNormalsFile(null);

						filePathOnServer = origSurf.getVertexColorsFile();
						targetName = exportName + "_surfcolors.bin";
						fetchAndWriteFileFromServer(exportCase, folderPath + targetName, filePathOnServer);
						exportSurf.setVertexColorsFile(null);

						filePathOnServer = origSurf.getTextureFile();
						targetName = exportName + "_texcoords.bin";
						fetchAndWriteFileFromServer(exportCase, folderPath + targetName, filePathOnServer);
						exportSurf.setTextureFile(null);
					}
					

					// When no STL was produced above, one is rebuilt from the vertex and index
					// files just written; index bytes that are null or empty leave indices null,
					// and any failure makes the method return null.
					if(stlName == null || stlName.isEmpty()) {
						// Export original SO as STL from binary data
						try {
							RxLogWriter.LOG.info("No original file found, exporting 3D model file as STL... " + exportName);

							byte[] verticesBytes = FileTools.readAsBytes(verticesFilePath);
							byte[] indicesBytes = FileTools.readAsBytes(indicesFilePath);
							float[] verticesFLoaded = RxMeshTools.convertByteToFloatArray(verticesBytes);
							int[] indicesLoaded = null;

							if(indicesBytes != null && indicesBytes.length > 0) {
								indicesLoaded = RxMeshTools.convertByteToIntArray(indicesBytes);
							}

							// A throwaway overlay is used only to turn the flat float array into
							// Point3f vertices.
							CSurfaceOverlay temporaryCSO = new CSurfaceOverlay(new SurfaceOverlay());
							temporaryCSO.setVerticesF(verticesFLoaded);

							stlName = folderPath + exportName;
							output = new File(stlName);
							
							StlFileWriter.writeSTL(temporaryCSO.getVerticesAsPoint3f(), null, indicesLoaded, output);
						}
						catch (Exception e) {
							RxLogWriter.LOG.catching(e);
							stlName = null;
						}
					}

					if(overlayAttribs != null) {
						// Surface overlays can have several file path attributes

						for (int attrType : CSurfaceOverlay.getFilePathAttribTypesSet()) {
							SurfOverlayAttr surfAttr = origCSurf.getSurfaceOverlayAttrib(attrType);
							if (surfAttr != null && surfAttr.getStringValue() != null) {
								String targetName2 = exportName + "_attr" + attrType + ".bin";
								fetchAndWriteFileFromServer(exportCase, folderPath + targetName2, surfAttr.getStringValue());

								if (targetName2 != null && !targetName2.isEmpty()) {
									// Update the filename to the overlay attribs
									boolean attribFound = false;
									for (SurfOverlayAttr existingAttr : overlayAttribs) {
										if (existingAttr.getAttribType() == attrType) {
											attribFound = true;
											existingAttr.setStringValue(targetName2);
										}
									}
									if (!attribFound) {
										SurfOverlayAttr overlayAttr = new SurfOverlayAttr();
										overlayAttr.setAttribType(attrType);
										overlayAttr.setStringValue(targetName2);

										overlayAttribs.add(overlayAttr);
									}
								}
							}

						}
					}
				}
				else {
					// Exported only in export coordinates: no binary data files
					exportSurf.setVerticesFile(null);
					exportSurf.setIndicesFile(null);
					exportSurf.setNormalsFile(null);
					exportSurf.setVertexColorsFile(null);
					exportSurf.setTextureFile(null);
					// Only attribute types 1510 to 1518 survive; removal goes through the iterator
					// because removing from the list during a for-each loop would throw
					// ConcurrentModificationException.
					if(overlayAttribs != null && !overlayAttribs.isEmpty()) {
						Iterator<SurfOverlayAttr> iter = overlayAttribs.iterator();
						while (iter.hasNext()) {
							// Keep only attribute types 1510-1518
							SurfOverlayAttr soa = iter.next();
					        if ((soa.getAttribType() >= 1510 && soa.getAttribType() <= 1518)) {
					            continue;
					        } else {
					            iter.remove();
					        }
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any exception along the way discards the partial result and returns null; the
			// finally block still logs the folder, export name and final path.
			RxLogWriter.LOG.error(ex);
			return null;
		} finally {
			RxLogWriter.LOG.debug("folder:" + folderPath + ":exportName:"+ exportName +":stlname:" +stlName);
		}
		
		return stlName;
	}


	/**
	 * Writes a ProFace file for the given overlay.
	 * @param imagingProxy - IImagingProxy
	 * @param filePath - String for the export file when creating
	 * @param overlay - Overlay - contains all the overlay settings
	 * @param exportCase - ExportCase - currently selected case
	 * @return CImage of the ProFace if export was successful, otherwise null
	 */
	public static CImage exportProFace(IImagingProxy imagingProxy, String filePath, Overlay overlay, ExportCase exportCase) {
		
		boolean fileExported = false;
		CImage cimage = null;
		
		// Get the ProFace data
		try {
			// For a cloud case with fitted ProFaces, the image must be one of those; if none
			// matches the overlay's ProFace id, cimage stays null and the method returns null. The
			// server is asked only when the list is empty or the case is not a cloud case.
			if (exportCase.isCloudCase() && exportCase.getCloudCase() != null) {

				ArrayList<CImage> profacesOnList = exportCase.getCloudCase().getFittedProfaces();

				if(profacesOnList != null && !profacesOnList.isEmpty()) {
					for (CImage smOnList : profacesOnList) {
						// The loop does not break, so if several entries share the id the last one
						// wins.
						if (smOnList.getImageID() == overlay.getPfImageID()) {
							
							if( smOnList.getArrImage() == null){
								// Fetch the image data if it is missing
								smOnList = imagingProxy.getCImage(smOnList.getImageInfo(), false, true);
							}
							cimage = smOnList;
						}
					}
				}
				else {
					cimage = getProFaceCImage(imagingProxy, overlay);
				}
			}
			else{
				cimage = getProFaceCImage(imagingProxy, overlay);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.info("SurfaceScanUI.exportProFace: Error fetching active overlay, " + e.getMessage());
			return null;
		}
		if (cimage == null) {
			RxLogWriter.LOG.info("Exception, Proface image data was not available for export");
			return null;
		}
		
		// Add or replace the cloud case attribute
		if(exportCase.isCloudCase()) {
			// The cloud attribute is written before the file, so it is updated even if writing
			// fails later.
			updateLocalCloudAttribForCImage(imagingProxy, cimage, exportCase.getCloudCase());
		}
		

		// Check that the proface mesh data exists, load it if missing
		try {
			// Only the first surface overlay is checked; if its vertices are missing, the overlay
			// list is replaced by a one-element list holding the loaded overlay. A load failure is
			// logged and the export goes on with what is there.
			if(cimage.getCSurfaceOverlays() != null && !cimage.getCSurfaceOverlays().isEmpty()) {
				CSurfaceOverlay proCso = cimage.getCSurfaceOverlays().get(0);
				if(proCso.getVerticesF() == null || proCso.getVerticesF().length < 1) {
					proCso = imagingProxy.loadBinaryData(proCso);
					LinkedList<CSurfaceOverlay> proCsoList = new LinkedList<CSurfaceOverlay>(); 
					proCsoList.add(proCso);
					cimage.setCSurfaceOverlays(proCsoList);
				}
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		SurfaceModel sm = new SurfaceModel(cimage);

		// Write the ProFace file
		ProFaceImageWriter pfiw = new ProFaceImageWriter();
		try {
			// The ProFace is placed using the overlay's translation and rotation values.
			pfiw.writeFile(filePath, sm, overlay.getX(), overlay.getY(), overlay.getZ(), overlay.getRotX(), overlay.getRotY(), overlay.getRotZ());
			fileExported = true;
		} catch (Exception e) {
			RxLogWriter.LOG.info("SurfaceScanUI .exportProFace: Error writing overlay: " + e.getMessage());
		}

		// The image is returned only when the file was written; a write failure is logged and
		// returns null.
		return fileExported ? cimage : null; 
	}
	
	/**
	 * Retrieves the ProFace CImage of the overlay, with pixels and thumbnail, from imagingProxy
	 * @param imagingProxy IImagingProxy to retrieve the cimage from
	 * @param overlay Overlay holding the ProFace image id
	 * @return The ProFace cimage, or null if not available
	 */
	public static CImage getProFaceCImage(IImagingProxy imagingProxy, Overlay overlay) {
		// Returns null without a proxy; a failed fetch is logged with all stack traces and also
		// returns null.
		if (imagingProxy == null) {
			return null;
		}
		CImage cimage = null;
		ImageInfo ii = new ImageInfo();
		ii.setImageID(overlay.getPfImageID());
		try {
			boolean getPixels = true;
			boolean getThumbnail = true;
			cimage = imagingProxy.getCImage(ii, getPixels, getThumbnail);
		} catch (Exception e) {
			RxLogWriter.LOG.error("ImageController:getProFaceCImage() - failed to retrieve CImage for ProFace image.", e);
			RxLogWriter.writeAllStackTraces();
			RxLogWriter.LOG.catching(e);
		}
		
		return cimage;
	}
	
	/**
	 * Adds or replaces the cloud case attribute of a cimage, both on the server and in the cimage.
	 * 
	 * @param imagingProxy IImagingProxy used to update the attribute
	 * @param cimage Image which cloud access attribute to update
	 * @param cloudCase Cloud case whose id and creation time are stored
	 */
	public static void updateLocalCloudAttribForCImage (IImagingProxy imagingProxy, CImage cimage, CCloudCaseBase cloudCase) {
		// Attribute type 105 holds the cloud case; an existing one is copied so its other fields
		// are kept while case id, image id and creation time are overwritten.
		ImageAttrib existingCloudAttrib = cimage.getAttrib(105);
	
		ImageAttrib cloudAttrib = (existingCloudAttrib != null ? new ImageAttrib(existingCloudAttrib) : new ImageAttrib());
		cloudAttrib.setAttribType(105);
		cloudAttrib.setImageID(cimage.getImageID());
		cloudAttrib.setStringValue(cloudCase.getCaseId());
		cloudAttrib.setDoubleValue(cloudCase.getCreateTimestamp());
		
		try {
			// The server receives the old and new attribute so it can replace the old one or add
			// the new one.
			imagingProxy.updateImageAttrib(existingCloudAttrib, cloudAttrib, PermissionTokenTool.getUserToken());
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		}
		catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		// The local image is updated even when the server call failed, so local and server values
		// can differ after an error.
		cimage.replaceAttribute(cloudAttrib);
	}
	

}
