package sellemex.tools;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CRxMatrix4d;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CView3d;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageGroupElem;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.SurfaceOverlay;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class TransferTools {
	static final String CSO_ENDING_VERTICES 		= "_verts.bin";
	static final String CSO_ENDING_INDICES			= "_inds.bin";
	static final String CSO_ENDING_NORMALS 			= "_normals.bin";
	static final String CSO_ENDING_VERTCOLORS 		= "_surfcolors.bin";
	static final String CSO_ENDING_TEXTUREFILE		= "_texcoords.bin";
		
	static final String CSO_ATTR 					= "_attr";
	static final String CSO_ATTR_SUFFIX 			= ".bin";

	/**
	 * Does import of C Image and Annotations and Segments for dicom from the XML file next to the given path
	 */
	public static void importCImageValues(IDicomImportMediator dicomImporter, IImagingProxy proxy, CImage image, String pathName, boolean isViewerImport, CUser addedBy, boolean isFromDicom) {
		importCImageValues(dicomImporter, proxy, image, pathName, isViewerImport, null, addedBy, isFromDicom);
	}		
	
	/**
	 * Does import of C Image and Annotations and Segments for dicom from byte array data
	 */
	public static CImage importCImageValues(IDicomImportMediator dicomImporter, IImagingProxy proxy, CImage image, byte[] data, boolean isViewerImport, CPatient cPatient, CUser addedBy, boolean isFromDicom) {

		ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
		XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(inputStream));
		CImageContent content = (CImageContent)decoder.readObject();
		decoder.close();
		HashMap<CImageContent, Integer> opStepContentToImportedImageMap = new HashMap<CImageContent, Integer>();
		HashMap<Integer, Integer> surfIdFixMap = new HashMap<Integer, Integer>();
		
		image = importCImageContentsRecursively(dicomImporter, proxy, image, isViewerImport, null, content, null, 
				cPatient, opStepContentToImportedImageMap, false, addedBy, surfIdFixMap, isFromDicom);		
		
		return image;
	}	

	
	/**
	 * Does import of C Image and Annotations and Segments for dicom
	 */
	public static CImage importCImageValues(IDicomImportMediator dicomImporter, IImagingProxy proxy, CImage image, String pathName, boolean isViewerImport, CPatient cPatient, CUser addedBy, boolean isFromDicom) {
		CImage finalCImage = image;
		try {
			File file = new File(pathName);
			String inputFolder = null;
			String name = file.getName();
			
			if( name.toLowerCase().endsWith(".dcm") ) {
				name = name.substring( 0, name.lastIndexOf(".") )+ ".xml";
			}
			else if(!name.endsWith(".xml")) {
				name = name + ".xml";
			}
			
			File xmlFile = new File(file.getParent() + FileTools.getFileSeparator() + name);
			if(!xmlFile.exists()) {
				return finalCImage;
			}
			
			byte[] stream = FileTools.readAsBytes(xmlFile);

			ByteArrayInputStream inputStream = new ByteArrayInputStream(stream);
			XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(inputStream));
			CImageContent content = (CImageContent)decoder.readObject();
			decoder.close();
			inputFolder = file.getParent() + FileTools.getFileSeparator();
			boolean isExistingImage = false;
			
			HashMap<CImageContent, Integer> opStepContentToImportedImageMap = new HashMap<CImageContent, Integer>();
			HashMap<Integer, Integer> surfIdFixMap = new HashMap<Integer, Integer>();
			finalCImage = importCImageContentsRecursively(dicomImporter, proxy, finalCImage, isViewerImport, xmlFile.getAbsolutePath(), 
					content, inputFolder, cPatient, opStepContentToImportedImageMap, isExistingImage, addedBy, surfIdFixMap, isFromDicom);
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		}
		return finalCImage;
	}
	
	/**
	 * Imports the CImageContents into the CImage object.
	 */
	public static CImage importCImageContentsRecursively(IDicomImportMediator dicomImporter, IImagingProxy proxy, CImage image, boolean isViewerImport, 
			String xmlFilePath, CImageContent content, String inputFolder, CPatient cPatient, HashMap<CImageContent,Integer> opStepContentToImportedImageMap, 
			boolean isExistingImage, CUser updatedBy, HashMap<Integer,Integer> surfIdFixMap, boolean isFromDicom) {
		HashMap<Integer,Integer> origViewRefs = new HashMap<Integer,Integer>();
		LinkedList<CView3d> newCViews = importCView3ds(proxy, content, updatedBy, isViewerImport, origViewRefs, image.getImageID());
		LinkedList<CView3d> cviews = subtractExisting3DViews(image, image.getImageID(), isExistingImage, newCViews);
		image.set3DViews(cviews);
		
		LinkedList<CAnnotation> newCannos = importCAnnotations(content, updatedBy, origViewRefs);
		LinkedList<CAnnotation> cannos = subtractExistingCAnnotations(image, newCannos);
		image.setCAnnotations(cannos);
		
		importImageAttribs(content, image, inputFolder, xmlFilePath, updatedBy, proxy);
		
		importCImplants(proxy, image, content, inputFolder, updatedBy);
		
		LinkedList<CSurfaceOverlay> coverlays = new LinkedList<CSurfaceOverlay>();
		LinkedList<CSurfaceOverlay> oldCoverlays = image.getCSurfaceOverlays();
		LinkedList<CSurfaceOverlay> newCoverlays = null;
		if(!isFromDicom) {
			newCoverlays = importCSurfaceOverlays(proxy, image, content, inputFolder, updatedBy, oldCoverlays, surfIdFixMap);
		} else {
			newCoverlays = importCSurfaceOverlays(proxy, image, content, updatedBy, oldCoverlays, surfIdFixMap);
		}

		if(newCoverlays!=null && !newCoverlays.isEmpty()) {
			if(oldCoverlays!=null && !oldCoverlays.isEmpty()) {
				for(CSurfaceOverlay coverlay : oldCoverlays) {
					SurfaceOverlay overlay = coverlay.getSurfaceOverlay();
					if(overlay != null) {
						overlay.setStatus(3);
					}
				}
				coverlays.addAll(oldCoverlays);
			}
			coverlays.addAll(newCoverlays);
		}
		
		image.setCSurfaceOverlays(coverlays);
		
		// Update the annotation references now that all the surface region overlays have been imported
		cannos.forEach(canno -> canno.updateSurfaceReferences(surfIdFixMap));
		
		LinkedList<CRxMatrix4d> crxMatrices = importCRxMatrices(image, content);
		image.setCRxMatrices(crxMatrices);
		
		// image Update in romexis
		updateImage(image, proxy, updatedBy);
		
		if((!(image instanceof CBoneSegment)) && (image.getAttrib(1802) != null) ) {
			image = new CBoneSegment(image);
		}
		
		if( (image instanceof CBoneSegment) || (image.getImageType() == 12) || (image.getImageType() == 8)) {	
			if(image.getIntAttrib(1802) == 1 &&
					(image instanceof CBoneSegment)) {
				((CBoneSegment) image).setRootSegment();
				if(isExistingImage) {
					// Destroy existing segment n segment contents in case of modification
					seekAndDestroyCurrentSurgerySegmentation(image, proxy);
					
					// Delete current planning operation steps
					SurgeryOperators.deleteAllOperationSteps(image, proxy, cPatient);
				}
			}
			if( (image instanceof CBoneSegment) || (image.getImageType() == 12) ) {
				importGroupedContents(dicomImporter, proxy, image, isViewerImport, content, inputFolder, cPatient, 
						opStepContentToImportedImageMap, surfIdFixMap, updatedBy, isFromDicom);
				image = updateImage(image, proxy, updatedBy);
			}
		}
		
		if( RxVersionConverter.requiresImplantConversion(image) ) {
			// Reload the stored image and take over its contents
			try {
				CImage savedImage = proxy.getCImage(image.getImageInfo(), true, false);
				image.updateContents(savedImage);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		return image;
	}

	/**
	 * Imports the grouped sub contents (sub segments and operation steps) of the given content into the image.
	 */
	public static void importGroupedContents(IDicomImportMediator dicomImporter, IImagingProxy proxy, CImage image,
			boolean isViewerImport, CImageContent content, String inputFolder, CPatient cPatient,
			HashMap<CImageContent, Integer> opStepContentToImportedImageMap, HashMap<Integer, Integer> surfIdFixMap, CUser updatedBy,
			boolean isFromDicom) {
		// Create Segment structures from CImageContents
		LinkedList<ContentGroupElement> subImageContents = new LinkedList<ContentGroupElement>();
		LinkedList<ContentGroupElement> subOpStepContents = new LinkedList<ContentGroupElement>();
		LinkedList<ContentGroupElement> subAnnotationsInXml = new LinkedList<ContentGroupElement>();
		initializeContentGroupElements(content, subImageContents, subOpStepContents, subAnnotationsInXml);
		if(subImageContents != null && !subImageContents.isEmpty()) {
			// Import all sub segments
			HashMap<Integer, CImageGroup> refIdToInsertedGroupMap = new HashMap<Integer, CImageGroup>();
			LinkedList<CImage> caseSubImages = new LinkedList<CImage>();
			for(ContentGroupElement groupElem : subImageContents) {
				CImageContent subContent = groupElem.getImage();
				
				try {
					if(opStepContentToImportedImageMap.containsKey(subContent)) {
						int refImageId = opStepContentToImportedImageMap.get(subContent);
						CImageGroup opStepGroup = null;
						if(refIdToInsertedGroupMap.containsKey(groupElem.getGroupId())) {
							opStepGroup = refIdToInsertedGroupMap.get(groupElem.getGroupId());
						} else {
							opStepGroup = new CImageGroup(groupElem.getGroupType(), groupElem.getGroupName());					
							opStepGroup.addNewGroupElement(image.getImageID());
							image.addOwnedImageGroup(opStepGroup);
							refIdToInsertedGroupMap.put(groupElem.getGroupId(), opStepGroup);
						}
						opStepGroup.addNewGroupElement(refImageId);
						continue;
					}
					
					CImage subCImage = getSubImage(dicomImporter, proxy, subContent, inputFolder, cPatient);
					
					String subInputFolder = inputFolder + subContent.getSubDataPath() + FileTools.getFileSeparator();
					updateSubSurfaceOverlays(subContent, surfIdFixMap);
					if(subCImage instanceof CBoneSegment) {
						((CBoneSegment)subCImage).setParent((CBoneSegment) image);
					}
					importCImageContentsRecursively(dicomImporter, proxy, subCImage, isViewerImport, null, 
							subContent, subInputFolder, cPatient, opStepContentToImportedImageMap, false, updatedBy, surfIdFixMap, isFromDicom);
					
					setupNewGroupsforImage(image, subCImage, groupElem, caseSubImages);
					
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}
			
			// Update the annotation references now that all the surface overlays have been imported
			updateAnnotationReferences(proxy, updatedBy, image, caseSubImages, surfIdFixMap);
		}
		// Then import the operation steps
		HashMap<CImageContent,CImage> contentToInsertedFinalCImageMap = new HashMap<CImageContent, CImage>();
		HashMap<CImageContent,CImage> contentToInsertedIntermedCImageMap = new HashMap<CImageContent, CImage>();
		if(subOpStepContents != null && !subOpStepContents.isEmpty()) {
			if( image instanceof CBoneSegment) {
				for(ContentGroupElement groupElem : subOpStepContents) {
					if( groupElem.getGroupPosition() == 0 ) {
						// Skip repeated
						continue;
					}
					
					CImageContent subContent = groupElem.getImage();
					// Already imported image records in segment groups processed as references so just create the correct branches of segments and groups
					byte[] arr = new byte[]{0};
					ImageInfo imInfo = new ImageInfo();
					imInfo.setImageType(5);
					imInfo.setImageFormat("dcm");
					imInfo.setPatientID(cPatient.getPersonID());
					CImage opStepCimage = new CImage(imInfo, arr);
					if(( (CBoneSegment) image).isRootSegment() ) {
						imInfo.setImageSubType(152);
					} else {
						imInfo.setImageSubType(150);
					}
					try {
						opStepCimage = ImageTools.insertImage(proxy, cPatient, null, opStepCimage, opStepCimage.getArrImage(), 0, false, false);
						opStepContentToImportedImageMap.put(subContent, opStepCimage.getImageID());
					} catch (Exception e1) {
						RxLogWriter.LOG.catching(e1);
					}
					
					// Insert record of one surface op step 
					CBoneSegment opStepSegment = new CBoneSegment(opStepCimage);
					String subInputFolder = subContent.getSubDataPath() != null ? inputFolder + subContent.getSubDataPath() + FileTools.getFileSeparator() : inputFolder;
					importCImageContentsRecursively(dicomImporter, proxy, opStepSegment, isViewerImport, null, 
							subContent, subInputFolder, cPatient, opStepContentToImportedImageMap, false, updatedBy, surfIdFixMap, isFromDicom);
					
					updateImage(opStepSegment, proxy, updatedBy);
					
					setOwnedImageGroup(opStepSegment, image, opStepCimage, groupElem, subContent, contentToInsertedFinalCImageMap,
							contentToInsertedIntermedCImageMap);
					
				}
			}
		}
		
		relinkItermediateMappings(proxy, updatedBy, contentToInsertedFinalCImageMap, contentToInsertedIntermedCImageMap);
		
		regenerateMeasurementAnnotationLinkingGroups(image, subAnnotationsInXml);
	}	

	
	
	/**
	 * Create string of all surgery segment IDs in the structural hierarchy
	 */
	public static String concatSurgerySegmentIDsRecursively(CImageContent content) {
		String segmentDicomUIDs = "";
		LinkedList<ImageAttrib> imAttribs = content.getImageAttribs();
		for(ImageAttrib imAttrib : imAttribs) {
			if(imAttrib.getAttribType() == 3) {
				segmentDicomUIDs = imAttrib.getStringValue();
			}
		}
		if(segmentDicomUIDs != null && !segmentDicomUIDs.isEmpty()) {
			segmentDicomUIDs = segmentDicomUIDs.trim().toLowerCase();
		}
		if(segmentDicomUIDs == null || segmentDicomUIDs.isEmpty()) {
			// Random id when no segment UID is set
			byte[] array = new byte[8]; 
			new Random().nextBytes(array);
			segmentDicomUIDs = "no_id-" + new String(array, Charset.forName("UTF-8")); 
		}
		
		LinkedList<ContentGroupElement> subContentsGroups = content.getGroupElements();
		if(subContentsGroups != null && !subContentsGroups.isEmpty()) {
			for(ContentGroupElement groupElem : subContentsGroups) {
				if( groupElem.getGroupType() != 2 &&
					groupElem.getGroupType() != 4 ) {
					continue;
				}
				
				CImageContent subContent = groupElem.getImage();
				if(subContent != null) {
					segmentDicomUIDs += "|" + concatSurgerySegmentIDsRecursively(subContent);
				}
			}
		}
		
		return segmentDicomUIDs;
	}

	/**
	 * Create string of all surgery segment IDs in the structural hierarchy
	 */
	public static String concatSurgerySegmentIDsRecursively(CImage cimSegment, IImagingProxy imagingProxy) {
		String segmentDicomUIDs = cimSegment.getStringAttrib(3);
		if(segmentDicomUIDs != null && !segmentDicomUIDs.isEmpty()) {
			segmentDicomUIDs = segmentDicomUIDs.trim().toLowerCase();
		}
		if(segmentDicomUIDs == null || segmentDicomUIDs.isEmpty()) {
			// Random id when no segment UID is set
			byte[] array = new byte[8]; 
			new Random().nextBytes(array);
			segmentDicomUIDs = "no_id-" + new String(array, Charset.forName("UTF-8")); 
		}
		CImageGroup surgeryGroup = cimSegment.getFirstImageGroupByType(2);
		if(surgeryGroup != null) {
			LinkedList<ImageGroupElem> firstLevelSubSegments = surgeryGroup.getGroupElements();
			if(firstLevelSubSegments != null && !firstLevelSubSegments.isEmpty()) {
				for (ImageGroupElem element : firstLevelSubSegments) {
					// Gather all segments recursively from RX side
					int imageId = element.getImageID();
					if (element.getGroupPosition() > 0 && imageId != cimSegment.getImageID() && element.getStatus() == 1) {
						CImage cimage = null;
						CBoneSegment segment = null;
						if(imageId > 0) {
							RxLogWriter.LOG.debug("Loading sub segment im data: " + imageId + " element ID: " +
									element.getElementID() + ", parent ID: " + cimSegment.getImageID());
							ImageInfo imInfo = new ImageInfo();
							imInfo.setImageID(imageId);
							imInfo.setImageSubType(150);
							
							try {
								cimage = imagingProxy.getCImage(imInfo, false, false);
								segmentDicomUIDs += "|" + concatSurgerySegmentIDsRecursively(cimage, imagingProxy);
							} catch (Exception e) {
								RxLogWriter.LOG.catching(e);
							}
						}
						
					}
				}
			}
		}
		
		return segmentDicomUIDs;
	}

	
	/**
	 * Delete surgery segment structural hierarchy starting from given root segment
	 */
	private static void seekAndDestroyCurrentSurgerySegmentation(CImage rootSegment, IImagingProxy imagingProxy) {
		String segmentDicomUIDs = rootSegment.getStringAttrib(3);
		LinkedList<CImageGroup> surgeryGroups = rootSegment.getImageGroupsByType(2);
		if(surgeryGroups != null) {
			for(CImageGroup surgeryGroup : surgeryGroups) {
				if(surgeryGroup != null) {
					LinkedList<ImageGroupElem> firstLevelSubSegments = surgeryGroup.getGroupElements();
					if(firstLevelSubSegments != null && !firstLevelSubSegments.isEmpty()) {
						for (ImageGroupElem element : firstLevelSubSegments) {
							int imageId = element.getImageID();
							if (element.getGroupPosition() > 0 && imageId != rootSegment.getImageID() && element.getStatus() == 1) {
								CImage cimage = null;
								CBoneSegment segment = null;
								if(imageId > 0) {
									RxLogWriter.LOG.debug("Loading sub segment im data for deletion: " + imageId + " element ID: " +
											element.getElementID() + ", parent ID: " + rootSegment.getImageID());
									ImageInfo imInfo = new ImageInfo();
									imInfo.setImageID(imageId);
									
									try {
										RxLogWriter.LOG.info("Seeking old segment branch for image " + imageId);
										cimage = imagingProxy.getCImage(imInfo, false, false);
										String segmentName = cimage.getStringAttrib(1801);
										int segmentType = cimage.getIntAttrib(1802);
										RxLogWriter.LOG.info("Removing old surgery segment branch " + segmentType + ": " + segmentName);
										SurgeryOperators.deleteSegmentsRecursively(cimage, imagingProxy);
									} catch (Exception e) {
										RxLogWriter.LOG.catching(e);
									}
								}
								
							}
						}
					}
					surgeryGroup.setDeleted();
				}
			}
		}
		
		
	}	
	
}
