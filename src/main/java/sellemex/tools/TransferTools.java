/*
 * Moves image content trees into and out of the imaging server. Sub segments are found by DICOM
 * UID by loading and searching child images recursively through the proxy. Imported content
 * elements are sorted by group type, and each sub image is built from a .dcm file or from stored
 * image info, then inserted. Group links, surface parent ids and annotation references are then
 * rebuilt against the ids of the inserted images. The class holds no state: callers carry the
 * sorted element lists, the surface id map and the final/intermediate op-step maps from one call
 * to the next, so sorting and inserting must happen before the grouping and relinking calls that
 * read their results.
 */
/*
 * Exports a CImage, and when surgery-case export is on or the image has type 12 also its nested
 * images, into a CImageContent tree that java.beans.XMLEncoder then writes to an xml file.
 * exportCImageValues works out the xml path and folder from the case's path name, then either
 * calls exportDataToContent once or hands off to exportCImageContentsRecursively. The recursive
 * method loads children through loadChildGroup or the case's surface models, recurses into one
 * numbered sub-folder per child, and then attaches surgery, model-analyzer, operation-step and
 * measurement group elements to the parent content. The one ExportCase passed down is shared and
 * its include flags are changed during the walk, and each group element goes into both the image
 * content and that level's CloudContent3D. writeContentToFile serializes the finished tree last.
 */
/*
 * Turns an imaging record into transfer content for export, rebuilds 3D views on import, and
 * writes an image's surface data to proface and STL files. exportDataToContent is the main path.
 * It fills a CImageContent through the export helpers in a fixed order: views, annotations,
 * attributes, surface overlays, implants and matrices. After each step it copies the resulting
 * collections into an optional cloud content, so both hold the same entries. With full byte data
 * it also writes side files into the target folder: a recordings XML and per-point CSV
 * coordinates. importCView3ds reverses the view export and can store the views through the imaging
 * proxy.
 */
/*
 * Moves annotations, 3D views and implants between an image and a transfer package content. Export
 * flattens CAnnotation trees into a Hashtable that maps each Annotation to its vertex list and
 * uses negative ids to carry parent links. Import rebuilds the trees from that table by matching
 * parent ids and then resets ids so the records are stored as new. The subtract methods put the
 * image's currently active items first with status 3 and append the incoming ones, so callers get
 * old and new items in one list. Implant import can also bring in STL source files from an input
 * folder, either linking them by path or saving them through the imaging proxy.
 */
/*
 * Imports the surface overlays carried in a CImageContent as new database records linked to a
 * target image, and returns the saved overlays. Each distinct overlay gets its ID cleared, its
 * geometry files found and either pointed to on disk (viewer) or uploaded through the imaging
 * proxy, and its old and new matrices and attributes merged before an upsert. A caller-owned map
 * collects old-to-new overlay IDs so later references can be rewritten. The private overload
 * instead finds an existing image by an attribute UID and copies display fields onto that image's
 * first overlay.
 */
/*
 * Moves imaging data between CImage objects, a CImageContent transfer object and files on disk or
 * on the server. On export, image attributes and implants are copied into the content and filtered
 * by the ExportCase flags. On import, attributes are written back onto a CImage: some are re-saved
 * through the IImagingProxy, and jaw tracking records are read from an XML file in the input
 * folder. Helpers find incoming files in an input folder either by a naming rule (the name
 * contains the original file name and ends with a given suffix) or by a path held in an attribute,
 * and they keep resolved paths inside that folder by comparing canonical paths. Other helpers copy
 * binary files or surface overlay meshes to local files, writing the mesh as STL. All members are
 * static and share no state.
 */
/*
 * Exports the surface overlays of an image content as STL files and collects copies of them for
 * the CImageContent. A single static method sorts the non-deleted overlays into jaws, fitted
 * models and guides, segmented teeth, and tooth navigation data. It then handles each group in
 * that order when the ExportCase enables it. Each handled overlay is copied, named and either
 * written through exportSurfaceOverlaySTL or, for united teeth, streamed directly as binary STL.
 * The copy is gathered with its attributes and any orientation matrices, and the collected lists
 * are finally passed to the content's setters.
 */
/*
 * Exports imaging data for a case: surface overlays are copied into image content, 3D meshes are
 * written as STL files with their binary data files, and ProFace images are written with an
 * overlay's position and rotation. All methods are static and share no state; data comes either
 * from objects already in memory or from the server through IImagingProxy. Surface overlay export
 * decides between database coordinates, export coordinates and plain vertices, then copies or
 * clears the overlay's data file references. ProFace export resolves the image, tags it with the
 * cloud case attribute, loads missing mesh data and then writes the file.
 */
/*
 * Converts cloud implant and image operation objects into new local ones, and merges incoming
 * lists after an image's existing entries, which are marked removed. It also writes an ortho
 * launch package for a patient and image: surface overlays, an optional recordings file and an
 * integration XML. Last, it wraps an image in a new image group. The import methods build new
 * objects and leave the image untouched, while the subtract methods change the image's own entries
 * in place. All methods are static and share no state.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import sellemex.types.CDecodedImage;
import sellemex.types.RawImage;
import sellemex.melmetra.Annotation;
import sellemex.melmetra.RxMatrix4d;
import solmetra.tools.PermissionTokenTool;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.awt.Component;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import ralradex.res.RxText;
import sellemex.model_3d_export.ProFaceImageWriter;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.second_opinion.SecondOpinionTools;
import sellemex.types.CCloudCase;
import sellemex.types.CImplant;
import sellemex.types.CSleeve;
import sellemex.types.Record;
import sellemex.types.RecordingsXML;
import sellemex.types.SurfaceModel;
import sellemex.melmetra.Abutment;
import sellemex.melmetra.AnnotationVertex;
import sellemex.melmetra.Implant;
import sellemex.melmetra.ImplantAttrib;
import sellemex.melmetra.Overlay;
import sellemex.melmetra.SurfOverlayAttr;
import sellemex.melmetra.View3d;
import sellemex.melmetra.ViewAttrib;
import java.util.UUID;
import ralradex.types.RxProperties;
import sellemex.melmetra.Sleeve;
import java.util.Optional;
import java.util.stream.Collectors;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import ralradex.stream.SerializableRmiInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import ralradex.types.RxSettings;
import sellemex.types.ToothMask;
import sellemex.types.CCloudCaseBase;
import org.simpleframework.xml.stream.Format;
import ralradex.tools.RxTimeTools;
import sellemex.cloud.CImplantPOJO;
import sellemex.types.CImageOp;
import sellemex.types.OrthoLauchXML;
import sellemex.melmetra.ImageOperation;

/**
 * Every shown member is static and the class has no fields, so each call's result depends only on
 * its arguments and the proxy it is given.
 */
/**
 * Holds only static helpers and no state, so calls share nothing but the objects passed in.
 */
/**
 * Holds only static helpers, so callers share no state except the lists and the ID map they pass
 * in.
 */
/**
 * class used for different export/import types
 */
public class TransferTools {
	/** Base imaging transfer tools */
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



	/**
	 * Searches the passed segment and, recursively, its sub segments for the one with the given DICOM UID.\n
	 * @param cimSegment
	 * 		The segment to start the search from.\n
	 * @return
	 * 		The matching segment, or null if none was found.\n
	 */
	public static CImage fetchSubSegmentByDicomUID (CImage cimSegment, String imageUID, IImagingProxy imagingProxy)
	{
		//First, check if this is the segment we're looking for.
		String segmentDicomUIDs = cimSegment.getStringAttrib(3);
		// The attribute may be null. It is trimmed before comparing, so stray whitespace in the
		// stored value does not stop a match, and an empty stored value never matches.
		if (segmentDicomUIDs != null)
		{
			segmentDicomUIDs = segmentDicomUIDs.trim();
			if (!segmentDicomUIDs.isEmpty() && segmentDicomUIDs.equals(imageUID))
			{
				return cimSegment;
			}
		}
		
		// Only the first group of type 2 is searched; any further groups of that type on the
		// segment are never visited.
		CImageGroup surgeryGroup = cimSegment.getFirstImageGroupByType (2);
		if (surgeryGroup != null)
		{
			LinkedList<ImageGroupElem> firstLevelSubSegments = surgeryGroup.getGroupElements ();
			if (firstLevelSubSegments != null && !firstLevelSubSegments.isEmpty())
			{
				for (ImageGroupElem element : firstLevelSubSegments)
				{
					int imageId = element.getImageID();
					// Elements at position 0 or below, elements that point back at the segment
					// itself (which would make the recursion reload the same image) and elements
					// whose status is not 1 are skipped.
					if (element.getGroupPosition() > 0 && imageId != cimSegment.getImageID() &&
							(element.getStatus() == 1))
					{
						CImage cimage = null;
						CBoneSegment segment = null;
						// Non-positive image ids are skipped without any proxy call.
						if (imageId > 0)
						{
							RxLogWriter.LOG.debug("Loading sub segment im data by UID, image: " +
								imageId + " element ID: " + element.getElementID() +
								", parent ID: " + cimSegment.getImageID() + ", UID: " + imageUID);
							ImageInfo imInfo = new ImageInfo ();
							imInfo.setImageID(imageId);
							// The request always asks for sub type 150, whatever the stored type
							// of the child is.
							imInfo.setImageSubType(150);
							
							try
							{
								// The search is depth-first: each child's whole subtree is
								// searched before the next sibling is loaded, and the first match
								// found is returned at once.
								cimage = imagingProxy.getCImage(imInfo, false, false);
								
								//Now lets recurse further down to look for equal UID.
								CImage matchingCImage =
									fetchSubSegmentByDicomUID (cimage, imageUID, imagingProxy);
								if (matchingCImage != null)
								{
									//We've found the segment.
									return matchingCImage;
								}
							}
							catch (Exception e)
							{
								// A failed load or search is only logged, and the loop goes on
								// with the next sibling, so one broken branch just yields no match
								// from that branch.
								RxLogWriter.LOG.catching (e);
							}
							
						}
						
					}
				}
			}
		}
		
		// Reached when neither this segment nor any reachable sub segment carries the UID.
		return null;
	}
	
	/**
	 * Wraps every non-null matrix of the content in a CRxMatrix4d. It returns an empty list, never
	 * null, when the content has no matrices.
	 */
	public static LinkedList<CRxMatrix4d> importCRxMatrices
	(CImage image, CImageContent content)
	{
		LinkedList<CRxMatrix4d> crxMatrices = new LinkedList<CRxMatrix4d>();
		LinkedList<RxMatrix4d> rxMatrices = content.getRxMatrices ();
		
		if (rxMatrices != null && !rxMatrices.isEmpty())
		{
			for (RxMatrix4d mat : content.getRxMatrices())
			{
				if (mat != null)
				{
					// The image id is zeroed on the content's own matrix object before wrapping,
					// so the content is changed as well and the wrapped matrix carries no old
					// image id.
					mat.setImageID(0);
					crxMatrices.add(new CRxMatrix4d(mat));
				}
			}
		}
		
		return crxMatrices;
	}
	/**
	 * Strips the raw image and surface overlays and updates the passed image in the imaging server.\n
	 */
	public static CImage updateImage (CImage image, IImagingProxy imagingProxy, CUser user)
	{
		//First make a copy of the passed in cimage without the image data.
		CImage savedImage = new CImage (image.getImageInfo(), null);
		// Copying everything and then resetting the image data leaves only the metadata on the
		// copy, so the pixel data is not sent with the update.
		savedImage.updateContents(image);
		savedImage.resetImageData();
		
		//Remove the surface overlays from the copy as well.
		LinkedList<CSurfaceOverlay> surfaceOverlays = savedImage.getCSurfaceOverlays();
		// The overlays are kept in a local list and taken off the copy so the update excludes
		// them; they are put back after the call whether or not it succeeded.
		savedImage.setCSurfaceOverlays(null); //null out all surfs.
		
		//Now lets pass it to the server for update.
		try
		{
			// A null user sends person id 0.
			int personId = (user != null) ? user.getPersonID() : 0;
			savedImage = imagingProxy.updateImage(personId, savedImage, PermissionTokenTool.getUserToken());
		}
		catch (Exception e)
		{ RxLogWriter.LOG.catching (e);}
		
		//Reset the surfaces on the stripped clone
		savedImage.setCSurfaceOverlays(surfaceOverlays);
		
		//Copy the contents back to the image and return.
		image.updateContents(savedImage);
		// The caller's own instance is returned, refreshed from the saved copy, not the object the
		// server returned. If the update threw, the refresh comes from the local stripped copy.
		return image;
	}
	
	/**
	 * Sorts the content's direct group elements into the three lists the caller supplies. It
	 * appends without clearing them. Types 2 and 4 go to images, 3 to op steps, and 6 and 7 to
	 * annotations. Elements of any other type, or whose image or annotation is null, are dropped.
	 */
	public static void initializeContentGroupElements (CImageContent content,
		LinkedList<ContentGroupElement> subImageContents,
		LinkedList<ContentGroupElement> subOpStepContents,
		LinkedList<ContentGroupElement> subAnnotationsInXml)
	{

		LinkedList<ContentGroupElement> subContentsGroups = content.getGroupElements();
		
		//Sort the sub elements into images, operation steps and annotations.
		if (subContentsGroups != null && !subContentsGroups.isEmpty())
		{
			for (ContentGroupElement groupElem : subContentsGroups)
			{
				//Extract image segments.
				if (groupElem.getGroupType() == 2 ||
					groupElem.getGroupType() == 4)
				{
					CImageContent subContent = groupElem.getImage();
					if (subContent != null)
					{ subImageContents.add(groupElem); }
				}
				else if (groupElem.getGroupType() == 3)
				{
					//Check if it contains op step data
					CImageContent subSubContent = groupElem.getImage();
					if (subSubContent != null)
					{ subOpStepContents.add(groupElem); }
				}
				else if (groupElem.getGroupType() == 7 ||
					groupElem.getGroupType() == 6)
				{
					//Extract measurements and annotations
					Annotation subAnnotation = groupElem.getAnnotation();
					if (subAnnotation != null)
					{ subAnnotationsInXml.add(groupElem); }
				}
			}
		}
	}
	
	/**
	 * Fetches a CImageContent Sub element from a cimage content tree.\n
	 * Returned segment will be an updated/persisted version in the imaging server.\n
	 * This method is mostly used for imports of images.\n
	 * @param proxy
	 * 	Reference to imagingProxy for refreshing the image after insert.\n
	 * @param subContent
	 * 		The sub image content tree element.\n
	 * @param inputFolder
	 * 		The input folder of the parent xml element, used to access the .dcm descriptor information.\n
	 * @return
	 * 		The CImage representing the subelement.\n
	 * @throws Exception
	 * 		Thrown in case of problems reading the sub .dcm file or storing the image during import.\n
	 */
	public static CImage getSubImage (IDicomImportMediator dicomImporter,
		IImagingProxy proxy, CImageContent subContent, String inputFolder, CPatient cPatient)
	throws Exception
	{
		//Now, lets see if we got any dcms associated with the input folder.
		String subInputFolder = null;
		LinkedList<String> dcmFilesInFolder = null;
		
		if (inputFolder != null)
		{
			// The sub data path is appended straight after inputFolder, so inputFolder must
			// already end with a separator; a null inputFolder skips the .dcm lookup entirely.
			subInputFolder = inputFolder + subContent.getSubDataPath() + FileTools.getFileSeparator();
			dcmFilesInFolder = FileTools.findFileNamesFromFolder(new File(subInputFolder), "dcm", false);
		}
		
		//Import the dcm if available, log an error if there is more than one.
		CImage subCImage = null;
		if (dcmFilesInFolder != null && !dcmFilesInFolder.isEmpty())
		{
			// With several .dcm files the error is logged and the first name in the returned list
			// is used; the other files are ignored.
			if (dcmFilesInFolder.size() > 1)
			{ RxLogWriter.LOG.error("Expected only one dcm in import folder but found " +
				dcmFilesInFolder.size() + " from: " + subInputFolder); }
			
			//Fetch first by default.
			String imagePath = dcmFilesInFolder.getFirst();
			
			CDecodedImage cdimage = dicomImporter.load3DImageFromFile(imagePath);
			subCImage = cdimage.getCImage();
			RawImage rawImage = subCImage.getRawImage();
			// cPatient must be non-null on this path and on the bare-pieces path, since its person
			// id is read here.
			subCImage.getImageInfo().setPatientID(cPatient.getPersonID());
			subCImage.setRawImage(rawImage);
			
			//Reset the sub type to 3d model.
			subCImage.getImageInfo().setImageSubType(150);
			
			//Now lets convert the temp segment to a bone segment.
			subCImage = new CBoneSegment(subCImage);
		}
		else
		{
			//Fetch Element data from CImageContent.
			ImageInfo subImageInfo = subContent.getImageInfo();
			if (subImageInfo != null)
			{
				// A one-byte placeholder array, since no pixel data is loaded on this path.
				byte[] arr = new byte[]{0};
				
				//Reset in case something foobar is stored in the content
				//Reference to the cimageinfo is retained by subcimage. ON purpose.
				subImageInfo.setImageID(0);
				
				//Now, if no sub type is set, set as default .dcm
				if (subImageInfo.getImageSubType() == 0)
				{
					// Example: content stored with sub type 0 leaves here as type 5, format "dcm",
					// sub type 150, and so is wrapped as a CBoneSegment below.
					subImageInfo.setImageType(5);
					subImageInfo.setImageFormat("dcm");
					subImageInfo.setImageSubType(150);
				}
				subCImage = new CImage (subImageInfo, arr);
				
				//If image type is of model, lets map it to a bone segment.
				if (subImageInfo.getImageSubType() == 150
					|| subImageInfo.getImageSubType() == 152
					|| subImageInfo.getImageSubType() == 0)
				{ subCImage = new CBoneSegment(subCImage); }
			}
			else
			{
				//Construct from bare pieces.
				byte[] arr = new byte[]{0};
				// Without stored image info, only type, format and patient are set; the sub type
				// is set after wrapping, on the same info object.
				ImageInfo imInfo = new ImageInfo();
				
				imInfo.setImageType(5);
				imInfo.setImageFormat("dcm");
				imInfo.setPatientID(cPatient.getPersonID());
				
				subCImage = new CImage (imInfo, arr);
				subCImage = new CBoneSegment(subCImage);
				subCImage.getImageInfo().setImageSubType(150);
			}
			
			//Set dummy data if needed
			subCImage.resetImageData();
			if (subCImage instanceof CBoneSegment)
			{
				short[][] data_s = new short[1][1];
				for (short[] row : data_s)
				{ Arrays.fill(row, (short) 0); }
				((CBoneSegment) subCImage).generateRawImage(1, 1, 1, data_s);
			}
		}
		
		//Now persist to storage.
		byte[] arrImageTemp = subCImage.getArrImage();
		RawImage rawImageTemp = subCImage.getRawImage();
		boolean returnData = false;
		
		// The insert runs with returnData false, and the result is copied into subCImage so it
		// picks up the persisted ids that the attribute loop below uses.
		CImage savedCimage = ImageTools.insertImage
			(proxy, cPatient, null, subCImage, null, 0, returnData, false);
		
		//Copy the persisted contents back to the sub image.
		subCImage.updateContents(savedCimage);
		
		if(subCImage.getRawImage() == null)
		{
			RxLogWriter.LOG.debug("UNEXPECTED: the rawImage was missing from the segment right after import... resetting from the temp.");
			subCImage.setArrImage(arrImageTemp);
			subCImage.setRawImage(rawImageTemp);
		}
		
		arrImageTemp = null;
		rawImageTemp = null;
		
		//Finally set the attributes on the imported image.
		LinkedList<ImageAttrib> allAttributes = subCImage.getAttributes();
		
		//Need to clean the loaded Attributes a bit.
		LinkedList<ImageAttrib> attributes = subContent.getImageAttribs();
		// An explicit iterator is used so that type 1 attributes can be removed while the loop is
		// running. A removed attribute still gets its ids reset, but it is no longer in the list
		// that is merged below.
		Iterator<ImageAttrib> attribIter = attributes.iterator();
		while (attribIter.hasNext ())
		{
			ImageAttrib attr = attribIter.next();
			
			//Drop attributes of type 1 and reset the ids of the attributes
			if (attr.getAttribType() == 1)
			{ attribIter.remove(); }
			
			attr.setAttribID(0);
			attr.setImageID(subCImage.getImageID());
		}
		//Now lets copy the attribs from the temp location and push em over to the loaded seg.
		allAttributes.addAll(attributes);
		subCImage.setAttributes(allAttributes);
		
		return subCImage;
	}
	
	/**
	 * Rewrites the parent ids of the content's surfaces through the map from old to inserted
	 * surface ids. Example: a surface with parent 12 and map {12→40} ends with parent 40. A parent
	 * with no entry in the map is left unchanged. A null or empty map only logs an error, and only
	 * when there are surfaces.
	 */
	public static void updateSubSurfaceOverlays (CImageContent subContent, HashMap<Integer, Integer> surfIdFixMap)
	{
		//Remap the parent ids of the sub content surfaces to the ids of the inserted surfaces.
		LinkedList<SurfaceOverlay> subSurfaceOverlays = subContent.getCSurfaceOverlays();
		if (subSurfaceOverlays != null && !subSurfaceOverlays.isEmpty())
		{
			if(surfIdFixMap != null && !surfIdFixMap.isEmpty())
			{
				for (SurfaceOverlay surf : subSurfaceOverlays)
				{
					int parentId = surf.getParentID();
					// A parent id of 0 or below is never looked up or changed.
					if (parentId > 0)
					{
						Integer newId = surfIdFixMap.get(parentId);
						if(newId != null)
						{
							surf.setParentID(newId);
						}
						// Logged whether or not a new id was found; a missing entry shows as null.
						RxLogWriter.LOG.debug("Found new parentId '" + newId + "' for old id '" + parentId + "' for inserted SurfaceOverlay...");
					}
				}
			}
			else
			{ RxLogWriter.LOG.error("surfIdFixMap was empty, could not fetch original parent id for sub models at this level..."); }
		}
	}
	
	
	/**
	 * The op step is put into a map only when int attribute 1802 is 1 and attribute 1803 exists. A
	 * 1803 value of 1 selects the final map; any other value selects the intermediate map. The map
	 * stores opStepCimage, while the group below uses opStepSegment's id. The owning group is
	 * created in every case.
	 */
	public static void setOwnedImageGroup (CBoneSegment opStepSegment, CImage image, CImage opStepCimage, ContentGroupElement groupElem, CImageContent subContent, HashMap<CImageContent, CImage> contentToInsertedFinalCImageMap, HashMap<CImageContent, CImage> contentToInsertedIntermedCImageMap)
	{
		//Store operation step models in two separate maps, final and intermediate steps mapped to their content,
		//so the intermediate to final links can be created later.
		if (opStepSegment.getIntAttrib(1802) == 1)
		{
			ImageAttrib imAttr = opStepSegment.getAttrib(1803);
			if (imAttr != null)
			{
				if (imAttr.getIntValue() == 1)
				{ contentToInsertedFinalCImageMap.put(subContent, opStepCimage); }
				else
				{ contentToInsertedIntermedCImageMap.put(subContent, opStepCimage); }
			}
		}
		//Link the op step segment to the image through a new image group.
		CImageGroup opStepGroup = new CImageGroup(groupElem.getGroupType(), groupElem.getGroupName());
		// The group always lists the owning image first and the op-step segment second.
		opStepGroup.addNewGroupElement(image.getImageID());
		opStepGroup.addNewGroupElement(opStepSegment.getImageID());
		image.addOwnedImageGroup(opStepGroup);
	}

	/**
	 * For each final op step, its type 5 group elements name intermediate contents. These are
	 * looked up in the intermediate map by the same content key that was used in
	 * setOwnedImageGroup, so both maps must come from one import pass. Each match adds a group to
	 * the final image and persists it straight away.
	 */
	public static void relinkItermediateMappings (IImagingProxy proxy, CUser user, HashMap<CImageContent, CImage> contentToInsertedFinalCImageMap, HashMap<CImageContent, CImage> contentToInsertedIntermedCImageMap)
	{
		//Now, if we have non-empty final/intermediate mappings, loop and create the intermediate to final group links.
		if(contentToInsertedFinalCImageMap != null && !contentToInsertedFinalCImageMap.isEmpty())
		{
			for (CImageContent finalContent : contentToInsertedFinalCImageMap.keySet())
			{
				//Get group elements
				CImage insertedFinalCImage = contentToInsertedFinalCImageMap.get(finalContent);
				LinkedList<ContentGroupElement> intermedToFinalContentsGroups = finalContent.getGroupElements();
				// The final content's group element list must be non-null, as it is iterated
				// without a check.
				for (ContentGroupElement contGroupElem : intermedToFinalContentsGroups)
				{
					if (contGroupElem.getGroupType() == 5)
					{
						//Get intermediate sub image content
						CImageContent intermedOpStepContent = contGroupElem.getImage();
						
						//Get the matching inserted intermediate segment
						CImage insertedIntermedCImage = contentToInsertedIntermedCImageMap.get(intermedOpStepContent);
						if(insertedIntermedCImage != null)
						{
							//Now add a final to intermediate element group to the already inserted final op step image
							CImageGroup intermedToFinalGroup = new CImageGroup(contGroupElem.getGroupType(), contGroupElem.getGroupName());
							intermedToFinalGroup.addNewGroupElement(insertedFinalCImage.getImageID());
							intermedToFinalGroup.addNewGroupElement(insertedIntermedCImage.getImageID());
							insertedFinalCImage.addOwnedImageGroup(intermedToFinalGroup);
							
							//Now persist the update on the insertedfinal segment.
							try
							{
								int userId = (user != null) ? user.getPersonID() : 0;
								// The server's result replaces the local reference for the rest of
								// this final's loop, so later groups are added to the refreshed
								// image; the map still holds the earlier instance. A failure is
								// only logged.
								insertedFinalCImage = proxy.updateImage(userId, insertedFinalCImage, PermissionTokenTool.getUser().getUserToken());
							}
							catch (Exception e) { RxLogWriter.LOG.catching(e);}
						}
					}
				}
			}
		}

	}

	/**
	 * Rebuilds annotation groups on a bone segment. XML elements that share an old group id end in
	 * one new group, which starts with an element for the image itself. Each element then adds one
	 * entry per annotation of the segment whose type and sub type both match. Example: two
	 * elements with group id 7, each matching a single annotation, give one group with three
	 * elements.
	 */
	public static void regenerateMeasurementAnnotationLinkingGroups (CImage image, LinkedList<ContentGroupElement> subAnnotationsInXml)
	{
		//Check if we got some annotations/measures in the import and if so, relink them as individual grouped sets.
		if (subAnnotationsInXml != null && !subAnnotationsInXml.isEmpty() && image instanceof CBoneSegment)
		{
			//Fetch a list of all annotations from the newly inserted image.
			ArrayList<CAnnotation> allSubAnnotations = ((CBoneSegment)image).getCAnnotationsRecursively(false);
			
			//Now lets keep a map of created measurement groups
			//for easing the repopulation logic.
			HashMap<Integer, CImageGroup> measGroupMap = new HashMap<Integer, CImageGroup>();
			
			for (ContentGroupElement groupElem : subAnnotationsInXml)
			{
				//Find or create the matching grouping for the image element.
				int groupId = groupElem.getGroupId();
				
				//Let's verify if we already created a matching group by the old id
				CImageGroup currentGroup = null;
				if (measGroupMap.containsKey(groupId))
				{
					currentGroup = measGroupMap.get(groupId);
				}
				else
				{
					currentGroup = new CImageGroup
							(groupElem.getGroupType(), groupElem.getGroupName());
					currentGroup.addNewGroupElement(image.getImageID());
					measGroupMap.put(groupId, currentGroup);
				}
				
				Annotation subAnnoInXml = groupElem.getAnnotation();
				// The annotations are searched recursively, so an XML annotation can match
				// annotations on sub segments too; every match is linked, not only the first.
				for (CAnnotation subCanno : allSubAnnotations)
				{
					//Match by annotation type and sub type
					if (subAnnoInXml.getAnnotationType() == subCanno.getAnnotation().getAnnotationType() &&
						subAnnoInXml.getAnnotationSubType() == subCanno.getAnnotation().getAnnotationSubType())
					{
						//This a match. Now lets do the mapping to the parent model.
						ImageGroupElem imGroupElement =
							currentGroup.addNewGroupElement(image.getImageID());
						imGroupElement.setAnnotationID(subCanno.getAnnotationID());
						// The group is handed to the image again on every match, not once per
						// group.
						image.addOwnedImageGroup(currentGroup);
					}
				}
			}
		}
	}

	/**
	 * The first group of the element's type on the image is reused, or one is created. The sub
	 * image's id is then added to it, and a bone segment is also linked as a child. The sub image
	 * is appended to caseSubImages, the list that updateAnnotationReferences later walks.
	 */
	public static void setupNewGroupsforImage (CImage image, CImage subCImage, ContentGroupElement groupElem, LinkedList<CImage> caseSubImages)
	{
		if (subCImage instanceof CBoneSegment)
		{
			((CBoneSegment)subCImage).getName();
		}
		//Hook up the group elements, lets see if the image already has a group of the current element's type...
		CImageGroup groupOfCurrentSegment = image.getFirstImageGroupByType(groupElem.getGroupType());
		//If not, create new
		if (groupOfCurrentSegment == null)
		{
			String name = groupElem.getGroupName ();
			groupOfCurrentSegment = createNewImageGroupForImage(image, groupElem.getGroupType(), name);
		}
		groupOfCurrentSegment.addNewGroupElement(subCImage.getImageID());
		//Now, lastly, link in any physical hierarchy of bone segments.
		if (image instanceof CBoneSegment && subCImage instanceof CBoneSegment)
		{
			((CBoneSegment)image).addChildSegment((CBoneSegment)subCImage);
		}
		
		caseSubImages.add(subCImage);
	
	}

	/**
	 * The top-level image's annotations are updated first, then each sub image's. An image is sent
	 * to the server only when at least one of its annotations reports a change.
	 */
	public static void updateAnnotationReferences (IImagingProxy proxy, CUser updatedBy, CImage image, LinkedList<CImage> caseSubImages, HashMap<Integer, Integer> surfIdFixMap)
	{
		//First iterate the annotations for the top level model and update surface references
		boolean cannoReferencesUpdated = false;
		LinkedList<CAnnotation> cannos = image.getCAnnotations ();
		for (CAnnotation canno : cannos)
		{ cannoReferencesUpdated = canno.updateSurfaceReferences(surfIdFixMap) || cannoReferencesUpdated; }
		//Now lets persist if needed.
		if (cannoReferencesUpdated)
		{ image = updateImage(image, proxy, updatedBy); }
		
		//Then all the sub segments
		if (!caseSubImages.isEmpty())
		{
			for (CImage modelCImage : caseSubImages)
			{
				boolean updated = false;
				LinkedList<CAnnotation> subImageCannos = modelCImage.getCAnnotations ();
				for (CAnnotation canno : subImageCannos)
				{ updated = canno.updateSurfaceReferences(surfIdFixMap) || updated; }
				if (updated)
				{ modelCImage = updateImage (modelCImage, proxy, updatedBy); }
			}
		}
	}
	
	/*
	 * If we're handling an io scan in xml,  then lets alter the .xml path file extension for io file access.
	 */
	public static boolean checkAndUpdatePathOfIOScanImageAttrib (String xmlFilePath,
		ImageAttrib attrib,
		int attribType)
	{
		// Types 1400, 1420, 1440, 1460 and 1480 select the suffixes _1 to _5. Any other type
		// returns true without touching the attribute. Example: "/data/case.xml" with 1420 checks
		// "/data/case_2.stl".
		if (attribType == 1400)
		{
			return updateIOScanPath(xmlFilePath, attrib, "_1.stl");
		}
		else if (attribType == 1420)
		{
			return updateIOScanPath(xmlFilePath, attrib, "_2.stl");
		}
		else if (attribType == 1440)
		{
			return updateIOScanPath(xmlFilePath, attrib, "_3.stl");
		}
		else if (attribType == 1460)
		{
			return updateIOScanPath(xmlFilePath, attrib, "_4.stl");
		}
		else if (attribType == 1480)
		{
			return updateIOScanPath(xmlFilePath, attrib, "_5.stl");
		}
		return true;
	}
	
	public static boolean updateIOScanPath (String xmlFilePath,
		ImageAttrib attrib, String fileSuffix)
	{
		if (xmlFilePath != null && !xmlFilePath.isEmpty())
		{
			// The whole path, folders included, is lower-cased before every ".xml" in it is
			// replaced, so the existence check and the stored value both use the lower-cased path.
			String stlPath = xmlFilePath.toLowerCase().replace(".xml", fileSuffix);
			File stlFile = new File(stlPath);
			// When the file is missing, false is returned and the attribute keeps its old value.
			if (stlFile.exists())
			{
				attrib.setStringValue(stlPath);
				return true;
			}
			else { return false; }
		}
		else { return false; }
	}


	/**
	 * Delegates to the two-argument overload with false as its second argument.
	 */
	public static boolean exportCImageValues (ExportCase exportCase)
	{ return TransferTools.exportCImageValues (exportCase, false); }

	/**
	 * Returns false for a null case, a null image or any exception. Otherwise it returns the
	 * writeContentToFile result, or true when the xml write is skipped because the case is a cloud
	 * case without elink.
	 */
	public static boolean exportCImageValues(ExportCase exportCase, boolean isFromDicom){
		
		boolean success = true;
		if (exportCase == null){
			return false;
		}
		CImage image = exportCase.getCImage();
		if(image == null){
			return false;
		}
		Object content;
		
		boolean enableSurgeryExport = exportCase.isEnableSurgeryCaseExport();
		// Surgery-case export turns on the recursive group export, and type 12 forces it below
		// even when surgery export is off.
		boolean exportImageGroup = enableSurgeryExport;
		
		//Image type 12 holds nested images, so export them as well
		if(image.getImageType() == 12){
			exportImageGroup = true;
		}
		
		File xmlFile = null;
		File file = null;
		
		if(exportCase.getPathName() != null){
			file = new File(exportCase.getPathName());
		}	
				
		//Get file name
		String name = null;
		if(file != null){
			name = file.getName();
		}
		
		String folderPath = null;
		String fileName = null;
		
		try {
			if(file != null){
				// A directory target gets its xml as view.xml inside it and leaves fileName null,
				// so the content export receives no file name base in that case.
				if(file.isDirectory()){
					folderPath = file.getAbsolutePath();
					xmlFile = new File(folderPath + FileTools.getFileSeparator() + "view.xml");
				}else{
					if(name.toLowerCase().endsWith(".dcm")){
						// Replaces only the last extension, so out/scan.dcm is paired with
						// out/scan.xml in the same folder.
						name = name.substring(0, name.lastIndexOf(".")) + ".xml";
						xmlFile = new File(file.getParent() + FileTools.getFileSeparator() + name);
					}else if (name.toLowerCase().endsWith(".xml")){
						//The given file already is the xml file
						xmlFile = file;
					}else if (name.toLowerCase().endsWith("_")){ //Names ending with '_' get "view.xml" appended
						// For a target out/case_ this gives out/case_view.xml.
						xmlFile = new File(file.getAbsolutePath() + "view.xml");
					}else{
						// Any other name has .xml appended, so out/case becomes out/case.xml.
						xmlFile = new File(file.getAbsolutePath() + ".xml");
					}
					// The folder of the xml file becomes the root under which the numbered
					// sub-data folders of nested images are created.
					folderPath = xmlFile.getParent();
					String xmlName = xmlFile.getName();
					//Get file name without extension
					fileName = xmlName.substring(0, xmlName.lastIndexOf("."));
				}
			}
			
			if(exportImageGroup){
				// Set on the shared case before recursion, so every level's content export sees
				// it.
				exportCase.setIncludeIOScans(true);
				content = exportCImageContentsRecursively(true, exportCase, exportCase.getCloudContent(), 
						image, folderPath, fileName, "subgroup1", isFromDicom);
			}else{				
				content = exportDataToContent(exportCase, exportCase.getCloudContent(), image, 
						folderPath, fileName, true, isFromDicom);				
			}
			
			//The xml file is only written for non-cloud cases or for elink cloud cases
			if (!exportCase.isCloudCase() || (exportCase.isCloudElink() == true)){
				success = writeContentToFile(xmlFile, content);
			}
		}catch(Exception ioe){
			RxLogWriter.LOG.catching(ioe);
			return false;
		}
		return success;		
	}
	
	/**
	 * Builds the content of one image only after building the content of all its children
	 * depth-first, so the child CImageContent objects already exist when the parent's group
	 * elements refer to them. isFirstLevel is true only for the top call. Nested calls write a dcm
	 * when they are leaf bone segments, zero the patient and history ids, and record their
	 * sub-data path. The op-step linking pass below also runs only at the first level.
	 */
	private static CImageContent exportCImageContentsRecursively(boolean isFirstLevel,
			ExportCase exportCase, CloudContent3D cloudContent,
			CImage parentCImage, String folderPath, String fileNameBase, String subDataPathExtension,
			boolean isFromDicom){
		
		if(!(parentCImage instanceof CBoneSegment)){
			//Maybe we need to recast
			ImageAttrib segmentTypeAttr = parentCImage.getAttrib(1802);
			if(segmentTypeAttr != null){
				// Images that carry attribute 1802 are wrapped as CBoneSegment, so their child
				// segments and owned groups are reached through that type.
				parentCImage = new CBoneSegment(parentCImage);
			}
		}
		
		CImageContent imageContent = null;
		LinkedList<CImageContent> subElements = new LinkedList<CImageContent>();
		ArrayList<CImage> groupChildMembers = new ArrayList<CImage>();
		
		// Children come from the child segments when there are any. For type 12 they come from the
		// case's transient surface models, or else from group type 4 without binary data. In every
		// other case they come from group type 2 with binary data loaded.
		if(parentCImage instanceof CBoneSegment && ((CBoneSegment)parentCImage).hasSegmentChilds()){
			for(CBoneSegment segment:((CBoneSegment)parentCImage).getChildSegments(true)){
				groupChildMembers.add(segment);
			}
		}else if(parentCImage.getImageType() == 12){
			//get cnc device memebers:
			if(exportCase.getCloudCase().getTransientCadCamCase() != null &&
					exportCase.getCloudCase().getTransientCadCamCase().getSurfaceModels().size() > 0){
				// The ArrayList constructor copies the surface model list, so the loop below works
				// on its own list.
				groupChildMembers = new ArrayList<CImage>(exportCase.getCloudCase().getTransientCadCamCase().getSurfaceModels());
			}else{
				groupChildMembers = loadChildGroup(parentCImage, 4, false, exportCase.getImagingProxy());
			}
		}else{
			groupChildMembers = loadChildGroup(parentCImage, 2, true, exportCase.getImagingProxy());
		}
		
		//If there are child segments
		if(!groupChildMembers.isEmpty()){
			int childNum = 0;
			//Loop through all child segments
			for(CImage childCImage : groupChildMembers){
				// Folder names chain the parent extension with the child index. For example, the
				// second child of the top level goes into subgroup1_1 and that child's first child
				// into subgroup1_1_0.
				String childSubDataPathExtension = subDataPathExtension + "_" + childNum;
				String subDataFolderPath = folderPath;
				
				// Adds a trailing separator before appending, so the folder name is never glued
				// onto the parent's last path segment.
				if(!subDataFolderPath.endsWith(FileTools.getFileSeparator())){
					subDataFolderPath += FileTools.getFileSeparator();
				}
				
				subDataFolderPath += (childSubDataPathExtension + FileTools.getFileSeparator());
				
				File subDataFolder = new File(subDataFolderPath);
				// Created before recursing, because the child's dcm and content data are written
				// into this folder.
				if(!subDataFolder.exists()){
					subDataFolder.mkdirs();
				}
				// Each child gets a fresh CloudContent3D, so group elements pushed inside the
				// child's call stay in that child's cloud content.
				CloudContent3D childImageCloudContent = new CloudContent3D();
				CImageContent subElement = exportCImageContentsRecursively(false, exportCase, 
						childImageCloudContent, childCImage, subDataFolderPath, fileNameBase, 
						childSubDataPathExtension, isFromDicom);								
				subElements.add(subElement);
				childNum++;
			}
		}
		
		try{
						
			//If this is a bone segment without any further child elements
			if(parentCImage instanceof CBoneSegment){
				CBoneSegment parentSegment = (CBoneSegment)parentCImage;
				// Only nested leaf segments are written as dcm. The top level and segments that
				// have children are skipped here.
				if(!isFirstLevel && !parentSegment.hasSegmentChilds()){
					try {
						RxLogWriter.LOG.debug("Exporting segment: " + parentSegment.getName());
						CDecodedImage cdi = new CDecodedImage(parentSegment);						
						String dcmFileFullPath = folderPath;
						
						if(!dcmFileFullPath.endsWith(FileTools.getFileSeparator())){
							dcmFileFullPath += FileTools.getFileSeparator();
						}
						
						// All leaves share fileNameBase and differ only by folder, for example
						// out/subgroup1_0/scan.dcm and out/subgroup1_1/scan.dcm.
						dcmFileFullPath += (fileNameBase + ".dcm");
						
						exportCase.getImagingServices3D().exportDcmImageToFile(
								false, false, false, exportCase.getCpatient(), 0, 
								true, null, dcmFileFullPath, cdi);						
					} catch (Exception e) {
						// A failed dcm export is only logged, and the xml content for this segment
						// is still built.
						RxLogWriter.LOG.catching(e);
					}
				}
			}
			
			// Non-root segments and image type 8 switch the shared case to matrix orientation
			// output. Because the flag is set on the shared case, it stays on for all later
			// exports in this walk, parents included.
			if((parentCImage instanceof CBoneSegment) && !((CBoneSegment)parentCImage).isRootSegment() 
					|| parentCImage.getImageType() == 8){
				//Need to export orientation matrix to the transformationmatrix field in xml for every surface overlay 
				exportCase.setIncludeMeshOrientationAsMatrix(true);
				//Remove the unnecessary export coordinates
				for(CSurfaceOverlay surf:parentCImage.getActiveCSurfaceOverlays()){
					// Clears the export coordinates of every active overlay before its content is
					// built.
					surf.setExportCoords(null);
				}
			}
			
			//First export information fo the current parent image, then its groups and then the sub-elements
			imageContent = exportDataToContent(exportCase, cloudContent, parentCImage, 
					folderPath, fileNameBase, true, isFromDicom);
			
			if(!isFirstLevel){
				// A new ImageInfo built from the image's info gets zeroed ids and replaces the
				// info stored in the content.
				ImageInfo imgInfo = new ImageInfo(parentCImage.getImageInfo());
				//Nested images do not need an own patientID and historyID in the exported xml-file
				imgInfo.setPatientID(0);
				imgInfo.setHistoryID(0);
				imageContent.setImageInfo(imgInfo);
			}
			
			// groupIdInExport starts at 1 for the surgery or model-analyzer group and grows by one
			// for each exported op step group and measurement group. groupPosition numbers the
			// children 1, 2, 3 in list order.
			int groupIdInExport = 1;
			int groupPosition = 1;
			//First add all nested elements which belong to the group
			if(parentCImage instanceof CBoneSegment){
				CImageGroup surgeryGroupOwned = parentCImage.getFirstImageGroupByType(2);
				// Without an owned group of type 2, the elements are still exported under the name
				// surgery.
				String surgeryGroupName = (surgeryGroupOwned!= null? surgeryGroupOwned.getGroup().getGroupName(): "surgery");
				
				for(CImageContent subImageContent : subElements){
					//Add the surgery group elements to the parent's image content:
					ContentGroupElement elem = new ContentGroupElement(groupIdInExport, surgeryGroupName, 
							2, groupPosition, subImageContent, null);
					imageContent.pushGroupElement(elem);
					
					if(cloudContent != null){
						cloudContent.pushGroupElement(elem);
					}
					
					groupPosition++;
				}
			}
			if(parentCImage.getImageType() == 12){
				CImageGroup surgeryGroupOwned = parentCImage.getFirstImageGroupByType(4);
				// Same scheme for type 12 images, using group type 4 and the default name
				// modelanalyzer.
				String surgeryGroupName = (surgeryGroupOwned!= null? surgeryGroupOwned.getGroup().getGroupName(): "modelanalyzer");
				
				for(CImageContent subImageContent : subElements){
					//Add the group elements to the parent's image content:
					ContentGroupElement elem = new ContentGroupElement(groupIdInExport, surgeryGroupName, 
							4, groupPosition, subImageContent, null);
					imageContent.pushGroupElement(elem);
					
					if(cloudContent != null){
						cloudContent.pushGroupElement(elem);
					}
					
					groupPosition++;
				}
			}
			
			//Then write operation step group elements
			if(parentCImage instanceof CBoneSegment){
				CBoneSegment parentSegment = (CBoneSegment)parentCImage;
				LinkedList<CImageGroup> opStepGroupsOwned = parentSegment.getImageGroupsByType(3);
				//Maps an intermediary operation step group to the id of its linked operation step image
				HashMap<CImageGroup, Integer> intermedToFinalMap = new HashMap<CImageGroup, Integer>();
				if(opStepGroupsOwned != null && !opStepGroupsOwned.isEmpty()){
					int opStepIndex = 1;
					for(CImageGroup opStepGroup : opStepGroupsOwned){
						//Only groups with status 1 are exported
						if(opStepGroup != null && opStepGroup.getGroup().getStatus() == 1){
							
							// With two status-1 op step groups, for example, they get export ids 2
							// and 3.
							groupIdInExport++; //Increase groupIdInExport for a new operation step group
							
							LinkedList<ImageGroupElem> opStepElements = opStepGroup.getGroupElements();
							
							for(ImageGroupElem elem : opStepElements){								
								//First try to fetch the group position
								groupPosition = elem.getGroupPosition();
								
								//Skip elements without a group position
								if(elem.getGroupPosition() == 0 ){									
									continue;
								}
								
								int counterpartSubsegmentId = elem.getImageID();
								
								if(counterpartSubsegmentId > 0){
									RxLogWriter.LOG.debug("Exporting counterpartSubsegmentId was found: " + counterpartSubsegmentId);
									ImageInfo imInfo = new ImageInfo();
									imInfo.setImageID(counterpartSubsegmentId);
									CImage subSegmentCounterpartCim;
									try {
										subSegmentCounterpartCim = exportCase.getImagingProxy().getCImage(imInfo, false, false);
										
										//The operation step image may no longer exist
										if(subSegmentCounterpartCim == null){
											RxLogWriter.LOG.info("Could not find operation step image " +
													"- propably already deleted: " + imInfo.getImageID());
											continue;
										}
										
										//In case of a parent subsegment
										if(isFirstLevel){
											//For an intermediary operation step, remember the other images
											//of its intermediary groups
											ImageAttrib imAttr = subSegmentCounterpartCim.getAttrib(1803);
											// A counterpart whose attribute 1803 equals 1 has each
											// of its type 5 groups mapped to an image id in that
											// group other than the counterpart itself. When
											// several such ids exist, the last one wins because
											// put overwrites.
											if(imAttr != null && imAttr.getIntValue() == 1){
												LinkedList<CImageGroup> opStepIntermedGroupsOwned = subSegmentCounterpartCim.
														getImageGroupsByType(5);
												if(opStepIntermedGroupsOwned != null && !opStepIntermedGroupsOwned.isEmpty()){
													for(CImageGroup opStepIntermedGroup : opStepIntermedGroupsOwned){
														LinkedList<ImageGroupElem> intermedElements = opStepIntermedGroup.getGroupElements();
														for(ImageGroupElem intermedElem : intermedElements){
															if(intermedElem.getImageID() != counterpartSubsegmentId){
																intermedToFinalMap.put(opStepIntermedGroup, intermedElem.getImageID());
															}
														}
													}													
												}
											}
										}
										
										
										// A separate case with cloud, annotation, matrix
										// orientation and surgery export enabled drives the op
										// step export, so the outer case's flags stay as they are.
										ExportCase subExportCase = new ExportCase(exportCase.getImagingProxy());
										subExportCase.setCloudCase(true);
										subExportCase.setIncludeAnnotations(true);
										subExportCase.setIncludeMeshOrientationAsMatrix(true);
										subExportCase.setEnableSurgeryCaseExport(true);
										//Each operation step gets an own cloud content
										CloudContent3D subCloudContent3D = new CloudContent3D();
										subCloudContent3D.setPatient(exportCase.getCpatient().getPerson());
										subExportCase.setCloudContent(subCloudContent3D);
										
										// The third op step group of a base scan gives the name
										// scan_opstep_3.
										String opStepFileNameBase = fileNameBase + "_opstep_" + opStepIndex;
										
										//Export the counterpart CSegment as an own operation step
										CImageContent exportedOpStep = exportDataToContent(subExportCase, 
												subCloudContent3D, subSegmentCounterpartCim, folderPath, 
												opStepFileNameBase, false, isFromDicom);
										
										//Temporarily create a new CBoneSegment for the counterpart segment:
										new CBoneSegment(subSegmentCounterpartCim);
										//Iterate through its groups 
										for(CImageGroup subGroup:subSegmentCounterpartCim.getActiveImageGroupsOwned()){
											//and find out the sub segments that actually belong to the segment!!
											if(subGroup.getGroupType() == 2){
												// For each type 2 group of the counterpart, every
												// sub-image id is compared with the type 3 elements
												// held by the parent's child contents. A matching
												// element's image is attached to the exported op
												// step as a type 2 element at position 1.
												for(int subImId:subGroup.getSubImageIds()){
													//Find the subsegment image:
													for(CImageContent subImageContent:subElements){
														//Add the contentgroupelements to the operationstep
														LinkedList<ContentGroupElement> subContentsGroup = subImageContent.getGroupElements();
														for(ContentGroupElement group:subContentsGroup){
															if(group.getGroupType() == 3){
																//The subImageContent is the CImageContent (with its child elements) of a subsegment which
																//is as well a child element of the operation step counterpart of the parent segment, if 
																//the id of the subsegment and its id that we take from the subImageContent element is equal
																CImageContent opStepImage = group.getImage();
																//Compare it with the subImageID belonging to the current operationstep group
																if(opStepImage.fetchImageIdInExport() ==  subImId){
																	ContentGroupElement opStepSubElem = new ContentGroupElement(subGroup.getGroupId(), 
																			subGroup.getGroup().getGroupName(), 
																			2, 1, opStepImage, null);
																	exportedOpStep.pushGroupElement(opStepSubElem);
																}
															}
														}														
													}
												}												
											}
										}
										
										// The exported op step is added under this group's export
										// id and the position stored in the group element.
										ContentGroupElement groupElem = new ContentGroupElement(
												groupIdInExport, opStepGroup.getGroup().getGroupName(), 
												3, groupPosition, 
												exportedOpStep, null);
										imageContent.pushGroupElement(groupElem);
										
										//Push this group element into cloudContent as well
										if(cloudContent != null){
											cloudContent.pushGroupElement(groupElem);
										}
									} catch (Exception e) {
										RxLogWriter.LOG.catching(e);
									}
								}
							}													
						}
						// Advances for every owned group, including skipped ones, so the file name
						// suffixes follow the groups' order in the list.
						opStepIndex++;
					}
					
					//link the intermediary operation step with final operation step
					//Find the opStepImage elements of the same segment by image id
					if(isFirstLevel){
						// After all op steps exist, each mapped group is linked. The exported op
						// step whose image id equals the mapped id becomes a type 5 element, which
						// is pushed into the exported op step whose id equals the group's master
						// image id. The labelled continue stops after the first such match for
						// each group.
						finalGroupLoop:
						for(CImageGroup finalOpStepGroup:intermedToFinalMap.keySet()){
							int intermedOpStepImageId = intermedToFinalMap.get(finalOpStepGroup);
							//Find the exported opstep image for this segment
							for(ContentGroupElement opStepGroupElem:imageContent.getGroupElements()){
								if(opStepGroupElem.getImage().fetchImageIdInExport() == intermedOpStepImageId){
									int groupPos = 1;
									ContentGroupElement intermedSubElem = new ContentGroupElement(finalOpStepGroup.getGroupId(), 
											finalOpStepGroup.getGroup().getGroupName(), 
											5, groupPos, opStepGroupElem.getImage(), null);
									//Link to finalOpStepGroup.getMasterImageId()
									//Find the whichever op step among the exported operationsteps belongs to this group
									int finalOpStepImageId = finalOpStepGroup.getMasterImageId();
									for(ContentGroupElement opStepGroupElem2:imageContent.getGroupElements()){
										if(opStepGroupElem2.getImage().fetchImageIdInExport() == finalOpStepImageId){
											opStepGroupElem2.getImage().pushGroupElement(intermedSubElem);
											continue finalGroupLoop;
										}
									}
								}
							}
						}
					}
				}
			}

			// Type 12 images take their measurement groups from type 6 and all other images from
			// type 7.
			LinkedList<CImageGroup> measurementGroupsOwned = new LinkedList<CImageGroup>();
			//export measurement groups if parentcImage is a model analyzer group
			if(parentCImage.getImageType() == 12){
				measurementGroupsOwned = parentCImage.getImageGroupsByType(6);
			}else{//otherwise measurement group for segments
				measurementGroupsOwned = parentCImage.getImageGroupsByType(7);
			}
			
			// Collected once, before any measurement element is added, so each element is matched
			// against the annotations already in the built content.
			LinkedList<Annotation> allSubAnnotations = imageContent.listAnnotationsRecursively();
			for(CImageGroup measGroup : measurementGroupsOwned){
				if(measGroup != null && measGroup.getGroup().getStatus() == 1){
					
					groupIdInExport++; //Increase groupIdInExport for a new measurement group
					
					LinkedList<ImageGroupElem> measElements = measGroup.getGroupElements();
					
					for(ImageGroupElem elem : measElements){
						groupPosition = elem.getGroupPosition();
						
						for(Annotation anno:allSubAnnotations){
							// Compares the element's annotation id with the absolute annotation
							// id, so an annotation stored with a negative id still matches.
							// Elements with an id of 0 or less never match.
							if(elem.getAnnotationID() > 0 &&
									elem.getAnnotationID() == Math.abs(anno.getAnnotationID())){
								ContentGroupElement groupElem = new ContentGroupElement(
										groupIdInExport, measGroup.getGroup().getGroupName(), 
										7, 
										groupPosition, null, anno);
								imageContent.pushGroupElement(groupElem);
								
								//Push this group element into cloudContent as well
								if(cloudContent != null){
									cloudContent.pushGroupElement(groupElem);
								}
							}
						}								
					}
				}
			}	
			
			//If we have a nested image we need to define a physical data folder path
			//for externally holding all binary data, xml file just holds the filereferences:
			if(!isFirstLevel){
				// Nested content refers to its binary data through the sub-folder name, for
				// example subgroup1_0, relative to the xml folder.
				imageContent.setSubDataPath(subDataPathExtension);						
			}			
		}catch(IOException ioe){
			// An IOException from the content export is logged, and whatever content was built so
			// far, possibly null, is returned.
			RxLogWriter.LOG.catching(ioe);
		}
		return imageContent;
	}
	
	/**
	 * Loads the images of the first group of the given type and skips elements that point back at
	 * the parent. Returns an empty list when there is no such group, and null as soon as one load
	 * throws, dropping images already loaded.
	 */
	public static ArrayList<CImage> loadChildGroup(CImage parentCImage, int groupType, boolean loadBinaryData, IImagingProxy imagingProxy){
		ArrayList<CImage> groupElements = new ArrayList<CImage>();
		
		CImageGroup group = parentCImage.getFirstImageGroupByType(groupType);
		if(group != null && group.getGroupElements() != null){
			for(ImageGroupElem elem : group.getGroupElements()){
				if(elem != null && elem.getImageID() != parentCImage.getImageID()){
					try {
						ImageInfo tmpImageInfo = new ImageInfo();
						tmpImageInfo.setImageID(elem.getImageID());
						
						CImage elementData = imagingProxy.getCImage(
								tmpImageInfo, loadBinaryData, false);
						// Images the proxy cannot return are left out without an error.
						if(elementData != null){
							//Maybe we need to recast
							ImageAttrib segmentTypeAttr = elementData.getAttrib(1802);
							if(segmentTypeAttr != null){
								elementData = new CBoneSegment(elementData);
							}
							groupElements.add(elementData);
						}								
					} catch (Exception e) {
						RxLogWriter.LOG.catching(e);
						return null;
					}
				}
			}
		}
		return groupElements;
	}
	
	/**
	 * Writes the content with XMLEncoder over a buffered stream and returns false if writing fails
	 * or closing throws. The encoder is closed first so its buffered output reaches the file
	 * stream before that stream is closed.
	 */
	public static boolean writeContentToFile(File xmlFile, Object content){
		FileOutputStream xmlStream = null;
		XMLEncoder encoder = null;
		boolean success = true;		
		try{			
			 xmlStream = new FileOutputStream(xmlFile);
			 encoder = new XMLEncoder( new BufferedOutputStream(xmlStream));
			 encoder.writeObject(content); 
			 encoder.flush();
		}catch(Exception e){
			RxLogWriter.LOG.catching(e);
			success = false;
		}finally{	
			try {
				if(encoder!=null){
					encoder.close();
				}					
				if(xmlStream!=null){
					xmlStream.close();
				}					
				} catch (IOException ioe) {
					RxLogWriter.LOG.catching(ioe);
					return false;
				}
		}
		
		return success;		
	}

	/**
	 * Builds and returns the content for one image; when exportAllBytedatas is set it also writes
	 * files under folderPath and replaces one attribute on the image object itself. cloudContent
	 * may be null, and every cloud step is skipped in that case.
	 */
	public static CImageContent exportDataToContent(ExportCase exportCase, CloudContent3D cloudContent, CImage image, String folderPath, String fileName, boolean exportAllBytedatas, boolean isFromDicom) throws IOException {
		CImageContent content = new CImageContent();
		
		// The image id is recorded in both contents before anything else is exported.
		content.storeImageIdInExport(image.getImageID());
		if(cloudContent != null)
			cloudContent.storeImageIdInExport(image.getImageID());
		
		// get Views3D
		// annotation views get the unknown type unless exported to the cloud
		boolean annotypeUnknown = !exportCase.isCloudCase();
		// Views must be exported before the copy below, because the copy reads
		// content.getCViews().
		exportCView3d(content, image.getActive3DViews(),annotypeUnknown);
		if(cloudContent != null){
			// new Hashtable copies only the mappings. The View3d keys and attribute lists are
			// shared objects, but later changes to content's table itself do not reach the cloud
			// content.
			Hashtable<View3d, LinkedList<ViewAttrib>> viewHashCopy = new Hashtable<>(content.getCViews());
			cloudContent.setCViews(viewHashCopy);
		}
		
		// get annotations
		LinkedList<CAnnotation> cannos = image.getActiveCAnnotations();
		exportAnnotationsBySelection(content, exportCase, cannos);
		if(cloudContent != null){
			Hashtable<Annotation, LinkedList<AnnotationVertex>> cannotationsCopy = new Hashtable<>(content.getCAnnotations());
			cloudContent.setCAnnotations(cannotationsCopy);
		}
		
	
		// Cloud attributes are filtered separately from the general attributes exported on the
		// next call.
		if(cloudContent != null)
			exportImageAttribsCloud(cloudContent, image.getImageType(), image.getAttributes());
		
		// get other image attribs
		exportImageAttribs(content, exportCase, image);
		
		// get Overlays
		float pixelsize = (float)image.getPixelSize_mm();
		// zsize stays 0 when there is no raw image, so a non-cloud, non-surface-scan image without
		// frames skips the whole overlay block.
		float zsize = 0;
		if(image.getRawImage() != null)
			zsize = image.getRawImage().getNumFrames();
		// For example, a pixel size of 0.2 mm with 300 frames enters the block. A pixel size of 0
		// enters only for a cloud case or a surface scan; otherwise the content keeps just views,
		// annotations and attributes.
		if((pixelsize > 0 && zsize > 0)||exportCase.isCloudCase()||image.isSurfaceScanImage()){
			LinkedList<CSurfaceOverlay> surfaceOverlays = null;
			if(exportCase.isCloudCase()){
				// for the cloud, the fitted STLs of the case are exported if there are any
				CCloudCase caseObj = exportCase.getCloudCase();
				// The fitted STLs are added to a fresh list, so the filtering below removes
				// nothing from the case's own list.
				if(caseObj != null && caseObj.getFittedSTLs() != null && !caseObj.getFittedSTLs().isEmpty()){
					surfaceOverlays = new LinkedList<>();
					surfaceOverlays.addAll(caseObj.getFittedSTLs());
				}else{
					surfaceOverlays = image.getCSurfaceOverlays();
				}
				
			}else{
				surfaceOverlays = image.getCSurfaceOverlays();
			}
			// keep only the surface overlay types that are exported
			if(!exportAllBytedatas){
				// Removal goes through the iterator so the loop avoids a
				// ConcurrentModificationException; only overlay types 10, 11, 14, 16 and 17
				// survive.
				for(Iterator<CSurfaceOverlay> surfIter = surfaceOverlays.iterator();surfIter.hasNext();){
					CSurfaceOverlay surfObj = surfIter.next();
					if(surfObj.getType() != 10 && surfObj.getType() != 14 && surfObj.getType() != 16 && surfObj.getType() != 17 && surfObj.getType() != 11)
						surfIter.remove();
				}
			}
			// export surface overlays, except for images coming from DICOM
			LinkedList<CImplant> convertedSurfaceOverlays = (!isFromDicom)?exportCSurfaceOverlays(content, exportCase, surfaceOverlays, fileName, folderPath):new LinkedList<>();
			// surface overlays of DICOM images are put into the content directly
			if(isFromDicom)
				exportCSurfaceOverlaysToContent(exportCase.getImagingProxy(), content, image);
			// The three overlay collections are copied only after both the DICOM and non-DICOM
			// paths have filled content.
			if(cloudContent != null){
				LinkedList<SurfaceOverlay> soListCopy = new LinkedList<>(content.getCSurfaceOverlays());
				HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> somListCopy = new HashMap<>(content.getSurfaceOverlayMatrices());
				HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> attrListCopy = new HashMap<>(content.getSurfaceOverlayAttribs());
	
				cloudContent.setCSurfaceOverlays(soListCopy);
				cloudContent.setSurfaceOverlayMatrices(somListCopy);
				cloudContent.setSurfaceOverlayAttribs(attrListCopy);
			}
			// Recordings, implants and sleeves are written only for a full byte-data export. The
			// matrix export further down runs either way.
			if(exportAllBytedatas ){
				if(exportCase.includeSegmentedJaws()){
					ArrayList<Record> records = image.getJawTrackingRecords();
					if(records != null && !records.isEmpty()){
						RecordingsXML rXML = new RecordingsXML(records);
					
						
						byte[] recBytes = FileTools.convertObjectToByteArray(rXML);
						// For example, fileName "scan1" gives "scan1_RECS.xml" next to the other
						// export files.
						String recExportName = fileName + "_RECS.xml";
						FileTools.writeByteArr(folderPath + FileTools.getFileSeparator() + recExportName, recBytes,false);
						ImageAttrib attrib = new ImageAttrib();
						// Attribute 1504 stores the XML name on the image through
						// replaceAttribute. This runs after exportImageAttribs has already read
						// the attributes.
						attrib.setAttribType(1504);
						attrib.setStringValue(recExportName);
						image.replaceAttribute(attrib);
						// the coordinates of the points of interest of the recordings are exported,
						// each point of interest in its own folder under "measurements"
						if(exportCase.includeJawTrackingPOICoordinates()){
							// Every point-of-interest folder is created under this one, which must
							// exist before the inner mkdir calls can succeed.
							File measurementDir = new File(folderPath + FileTools.getFileSeparator() + "measurements");
							
							if(!measurementDir.exists())
								measurementDir.mkdir();
							for(Record rec:records){
								if(rec.getPOICoordinatesToExport() != null ){
									for(CAnnotation annotation: rec.getPOICoordinatesToExport().keySet()){
										// The folder name comes straight from the annotation text,
										// so it can point outside measurementDir; the next check
										// rejects that.
										File poiDir = new File(measurementDir + FileTools.getFileSeparator()+ annotation.getText() );
										// The && short-circuits, so a folder is created only after
										// it passes the containment check. If mkdir fails, that
										// annotation is skipped without a message.
										if(isInsideFolder(measurementDir, poiDir) && (poiDir.exists() || poiDir.mkdir())){//if not exists create the folder then
											//compute the csv data.
											ArrayList<Point3d> points = (ArrayList<Point3d>) rec.getPOICoordinatesToExport().get(annotation);
											// Each file gets an "X,Y,Z" header and one line per
											// point, e.g. "1.0,2.5,-3.0", using the platform line
											// separator.
											StringBuilder sb = new StringBuilder();
											sb.append("X,Y,Z");//header
											sb.append(System.lineSeparator());
											for(Point3d p: points){
												sb.append(p.getX());
												sb.append(",");
												sb.append(p.getY());
												sb.append(",");
												sb.append(p.getZ());
												sb.append(System.lineSeparator());
											}
											BufferedWriter writer = null;
											try {
												// The CSV name comes from the record's comment. Two
												// annotations of the same record therefore write
												// files with the same name, but in different
												// folders.
												String recMeasExportName = rec.getComment() + ".csv";
												File csvFile = new File( poiDir.getAbsolutePath() + 
																		FileTools.getFileSeparator() + 
																		recMeasExportName );
												// The file path is checked against its own folder as
												// well, since the comment text could also contain
												// path segments.
												if(!isInsideFolder(poiDir, csvFile))
													throw new IOException("Invalid export file name: " + recMeasExportName);
									            writer = new BufferedWriter(new FileWriter( csvFile ));
									            writer.write(sb.toString());
									        } catch (IOException e) {
									        	// A failed write is logged and the loop goes on with
									        	// the next annotation.
									        	RxLogWriter.LOG.catching(e);
									        } finally {
									            // Closing happens in finally so the file handle is
									            // released even when write throws; errors from close
									            // itself are ignored.
									            try {
									                if (writer != null) {
									                    writer.close();
									                }
									            } catch (IOException e) {
									            
									            }
									        }
										}
									}
								}
							}
						}
					}
				}
				// add other overlays
				convertedSurfaceOverlays.addAll(image.getImplants());
				// add other implants and sleeves
				exportCImplants(content, exportCase, convertedSurfaceOverlays, fileName, folderPath);
				// Implant, matrix, attribute and sleeve maps are copied only after exportCImplants
				// has filled them from both the converted overlays and the image's implants.
				if(cloudContent != null){
					HashMap<Implant, Abutment> implantHashCopy = new HashMap<>(content.getImplants());
					HashMap<Implant, LinkedList<RxMatrix4d>> impMatricesCopy = new HashMap<>(content.getImplantMatrices());
					HashMap<Implant, LinkedList<ImplantAttrib>> impAttribHashCopy = new HashMap<>(content.getImplantAttribs());
					HashMap<Implant, CSleeve> sleeveHashCopy = new HashMap<>(content.getSleeves());
			
					cloudContent.setImplants(implantHashCopy);
					cloudContent.setImplantMatrices(impMatricesCopy);
					cloudContent.setImplantAttribs(impAttribHashCopy);
					cloudContent.setSleeves(sleeveHashCopy);
				}
			}
			// Every matrix export happens inside the overlay condition, so an image that skips it
			// carries no matrices.
			LinkedList<CRxMatrix4d> matrices = image.getCRxMatrices();
			exportRxMatrices(content, matrices);	
			if(cloudContent != null){
				LinkedList<RxMatrix4d> matricesCopy = new LinkedList<>(content.getRxMatrices());
				cloudContent.setRxMatrices(matricesCopy);
			}
		}
		
		return content;
	}
	
	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. For example, base
	 * /out/measurements with target /out/measurements/../x resolves to /out/x and is rejected.
	 * Appending the separator also rejects the sibling /out/measurementsX.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}
	
	/**
	 * Keeps only matrices whose status is 1. The RxMatrix4d objects from getRxMatrix are added as
	 * they are, and the list replaces any earlier matrices in content.
	 */
	public static void exportRxMatrices(CImageContent content, LinkedList<CRxMatrix4d> crxMatrices){
		LinkedList<RxMatrix4d> matrices = new LinkedList<RxMatrix4d>();
		for(CRxMatrix4d cmat : crxMatrices){
			RxMatrix4d mat = cmat.getRxMatrix();
			if(mat.getStatus() == 1)
				matrices.add(mat);
		}
		content.setRxMatrices(matrices);
	}
	
	/**
	 * Drops the listed attribute types and any second-opinion type the helper excludes. Type 300
	 * is kept only when imageType is 5. The kept attributes are copies with attribute and image
	 * ids set to 0, so the image's own attributes stay unchanged.
	 */
	private static void exportImageAttribsCloud(CImageContent content, int imageType, LinkedList<ImageAttrib> attribs){
		LinkedList<ImageAttrib> imageAttribs = new LinkedList<ImageAttrib>();
		for(ImageAttrib att : attribs){
			int type = att.getAttribType();
			if(type != 1 &&
					type != 101 && 
					((type != 300) || imageType == 5) &&
					type != 1400 &&
					type != 1420 &&
					type != 1440 &&
					type != 1460 &&
					type != 1480 &&
					type != 1504 &&
					!SecondOpinionTools.isSecondOpinionAttributeToBeExcludedAtTheExport(type)){
				
				ImageAttrib newAttrib = new ImageAttrib(att);
				newAttrib.setAttribID(0);
				newAttrib.setImageID(0);
				imageAttribs.add(newAttrib);
			}
		}
		content.setImageAttribs(imageAttribs);
	}
	
	/**
	 * Exports only views with status 1, as copies whose image id is 0. Subviews are linked by
	 * parent id and are put into the same flat table as their parents. With a null list the method
	 * returns before setting anything on content.
	 */
	public static void exportCView3d(CImageContent content, LinkedList<CView3d> cviews, boolean annoTypeToUnknown) {
		Hashtable<View3d, LinkedList<ViewAttrib>> viewHash = new Hashtable<View3d, LinkedList<ViewAttrib>>();
		ListIterator itr;
		
		if(cviews == null)
			return;
		itr = cviews.listIterator();
		while(itr.hasNext()) {
			CView3d cview = (CView3d) itr.next();
			if(cview.getStatus() == 1) {
				View3d view = new View3d(cview.getView3d());
				view.setImageID(0);
				// export subviews
				LinkedList<CView3d> subcviews = cview.getSubViews();
				if(subcviews != null) {
					ListIterator subitr = subcviews.listIterator();
					// Subviews point at the parent by id, so a parent still lacking one (id 0)
					// receives a generated id from System.nanoTime cast to int.
					int id = cview.getViewID();
					if(id == 0) {
						// devise a unique id for parent
						id = (int) System.nanoTime();
						view.setViewID(id);
					}
					// Subviews are exported whatever their own status is.
					while(subitr.hasNext()) {
						CView3d subcview = (CView3d) subitr.next();
						View3d subview = new View3d(subcview.getView3d());
						subview.setParentID(id);
						// Both branches store the same entry; only the view type differs when
						// annotation views are turned into type 444.
						if(subview.getViewType() == 4 && annoTypeToUnknown){
							// annotation views are exported with the unknown type
							subview.setViewType(444);
							viewHash.put(subview, subcview.getViewAttributes());
						}else
							viewHash.put(subview, subcview.getViewAttributes());
					}
				}
				// add parent
				if(cview.getViewType() == 4  && annoTypeToUnknown){
					// annotation views are exported with the unknown type
					view.setViewType(444);
					viewHash.put(view, cview.getViewAttributes());
				}else
					viewHash.put(view, cview.getViewAttributes());
			}
		}
		content.setCViews(viewHash);
	}
	
	/**
	 * Rebuilds parent and subview trees from the flat view table. When isViewerImport is false and
	 * imageId is positive, it inserts each view through the proxy and records original-to-new view
	 * ids in origViewRefs. A null content gives an empty list.
	 */
	public static LinkedList<CView3d> importCView3ds(IImagingProxy imagingProxy, CImageContent content, CUser caseCreator, boolean isViewerImport, HashMap<Integer, Integer> origViewRefs, int imageId)
	{
		LinkedList<CView3d> cviews = new LinkedList<CView3d>();
		if(content == null)
			return cviews;
		
		// construct parent and subviews
		LinkedList<CView3d> subcviews = new LinkedList<CView3d>();
		Hashtable<View3d, LinkedList<ViewAttrib>> viewHash = content.getCViews();
		Enumeration e = viewHash.keys();
		while(e.hasMoreElements()) {
			View3d view = (View3d) e.nextElement();
			
			LinkedList<ViewAttrib> viewAttribs = viewHash.get(view);
			// Attribute ids and view ids are reset to 0, and the updater is set to the case
			// creator when one is given.
			for(ViewAttrib attrib : viewAttribs) {
				if(caseCreator != null)
					attrib.setUpdatedBy(caseCreator.getPersonID());
				attrib.setAttribID(0);
				attrib.setViewID(0);
			}
			
			if(caseCreator != null)
				view.setUpdatedBy(caseCreator.getPersonID());
			CView3d cview = new CView3d(view);
			// views of the unknown type are imported as annotations
			if(view.getViewType() == 444)
				cview.setViewType(4);
			cview.setViewAttributes(viewAttribs);
			// A parent id of 0 marks a top-level view; any other value marks a subview to be
			// attached below.
			if(view.getParentID() == 0)
				cviews.add(cview);
			else
				subcviews.add(cview);
		}
		// A subview is attached to the first parent with a matching id. A subview whose parent is
		// not in the table is attached nowhere and is not returned.
		for(CView3d subcv : subcviews) {
			int parentId = subcv.getView3d().getParentID();
			for(CView3d parcv : cviews) {
				int id = parcv.getViewID();
				if(parentId == id) {
					// Outside viewer import the parent link is cleared, and the view id too when
					// imageId is 0, so the stored ids come from the insert instead.
					if(!isViewerImport)
					{
						if(imageId == 0)
							subcv.getView3d().setViewID(0);
						subcv.getView3d().setParentID(0);
					}
            		parcv.addSubView(subcv);
            		break;
            	}
			}
		}
		
		if(!isViewerImport)
		{
			//saving the views to images
			LinkedList<CView3d> cviewsTemp = new LinkedList<CView3d>(cviews);
			cviews = new LinkedList<CView3d>();
			for(CView3d parcv : cviewsTemp)
			{
				// Parents are inserted first, because each subview needs the new parent id before
				// its own insert.
				if(imageId > 0)
				{
					int parentViewOrigId = parcv.getViewID();
					LinkedList<CView3d> subViewsTemp = parcv.getSubViews();
					try {
						parcv.setImageID(imageId);
						// insertCView3d returns the stored view, and its view id is the newly
						// assigned one.
						parcv = imagingProxy.insertCView3d(parcv);	
						int parentViewNewId = parcv.getViewID();
						// For example, a parent exported with id 12 and stored as 57 adds 12→57,
						// so callers can remap references to the old ids.
						origViewRefs.put(parentViewOrigId, parentViewNewId);						
						LinkedList<CView3d> subViews = new LinkedList<CView3d>();
						for (CView3d subView : subViewsTemp) {
							subView.setParentID(parcv.getViewID());
							try{
								int subViewOrigId = subView.getViewID();
								subView.setImageID(imageId);
								subView = imagingProxy.insertCView3d(subView);
								int subViewNewId = subView.getViewID();
								origViewRefs.put(subViewOrigId, subViewNewId);
								subViews.add(subView);
							}catch (Exception e2) {
								RxLogWriter.LOG.catching(e2);
							}
						}
						parcv.setSubViews(subViews);
						cviews.add(parcv);
					}catch (Exception e1) {
						RxLogWriter.LOG.catching(e1);
					}
				}
				else
					parcv.getView3d().setViewID(0);
			}
		}
		return cviews;
	}
	
	/**
	 * Writes the image's surface model to path/filenameWithoutExt.pro. It returns that path on
	 * success, and "" for a null image, a failed load or a failed write.
	 */
	public static String exportProfaceFromDB(IImagingProxy imagingProxy, String path, String filenameWithoutExt, CImage cimage){
		//Export Overlays from DB
		SurfaceModel pfImportModel = null;
		CImage exportImage = null;
		boolean getPixels = true;
		boolean getThumbnail = true;
		ImageInfo imageInfo = null;
		if(cimage == null)
			return "";
		Overlay overlay = null;
		
		try {
			// The image is fetched again, with pixels and thumbnail, unless it already has pixel
			// data and a first surface overlay with float vertices.
			if(cimage.getArrImage() == null || cimage.getCSurfaceOverlays() == null ||
					cimage.getCSurfaceOverlays().isEmpty() || cimage.getCSurfaceOverlays().get(0)==null || ((CSurfaceOverlay)cimage.getCSurfaceOverlays().get(0)).getVerticesF()==null){
				// reload the image with its data
				imageInfo = cimage.getImageInfo();
				exportImage = imagingProxy.getCImage(imageInfo, getPixels, getThumbnail);
			}
			else
				exportImage = cimage;
			
			pfImportModel = new SurfaceModel(exportImage);
			// use the first overlay of type 1
			LinkedList<Overlay> overlays = imagingProxy.getOverlays(exportImage.getImageID());
			// Only the first overlay of type 1 is used, and its position and rotation are passed
			// to the writer. Without one, the model is written with the writer's plain overload.
			for(Overlay o : overlays){
				if(o.getType() == 1){
					overlay = o;
					break;
				}
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}	
		
		if(pfImportModel == null)
			return "";
		
		boolean success = false;
		String exportFileName = ""; 
		
		ProFaceImageWriter pfiw = new ProFaceImageWriter();
		// For example, "/out" becomes "/out/" and then "/out/scan1.pro".
		if(!path.endsWith(FileTools.getFileSeparator()))
			path += FileTools.getFileSeparator();
		exportFileName = path + filenameWithoutExt + "." + "pro";

		if(overlay != null){
			success = pfiw.writeFile(exportFileName, pfImportModel, 
						overlay.getX(), overlay.getY(), overlay.getZ(), 
						overlay.getRotX(), overlay.getRotY(), overlay.getRotZ());

		} else
			success = pfiw.writeFile(exportFileName, pfImportModel);

		if(success){
			return exportFileName;
		}	
		
		return "";
	}

	/**
	 * Always fetches the image again, with pixels and without a thumbnail, then writes the first
	 * surface overlay's vertices and triangle indices to path/filenameBase.stl. It returns that
	 * name, or null when no overlay is found or fetching fails.
	 */
	public static String exportStlFromDb(Component parentComp,IImagingProxy m_ImagingProxy, CImage i_cimage, String path, String filenameBase){
		//Export STL from DB
		String nameOfExportedStl = null;
		CImage cimage = null;
		boolean getPixels = true;
		boolean getThumbnail = false;
		try{
			cimage = m_ImagingProxy.getCImage(i_cimage.getImageInfo(), getPixels, getThumbnail);
			
			CSurfaceOverlay cso = null;
			
			if(cimage != null && cimage.getCSurfaceOverlays() != null ){
				// getFirst throws NoSuchElementException on an empty list; the generic catch below
				// logs it, and the method returns null.
				cso = cimage.getCSurfaceOverlays().getFirst();
			}
			
			if(cso != null){
				Point3f[] meshF = cso.getVerticesAsPoint3f();
				int[] indices = cso.getAllIndices();
				
				String exportName = "";
				if(!path.endsWith(FileTools.getFileSeparator()))
					path += FileTools.getFileSeparator();
				exportName = path + filenameBase + ".stl";
				RxLogWriter.LOG.info("TransferTools:exportStlFromDb(), exporting stl: " + exportName);
				
				// Write vertices and triangle indices to stl
				try {
					StlFileWriter.writeSTL(meshF, null, indices, new File(exportName));
				} catch (Exception ex) {
					RxLogWriter.LOG.error(ex);
					// A write failure is shown to the user in a dialog attached to parentComp, in
					// addition to the log entry.
					JOptionPane.showMessageDialog(parentComp, ex.getMessage() ,
							 RxText.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE );
				}
				nameOfExportedStl = exportName;
			} else
				RxLogWriter.LOG.info("Failed to fetch IO Scan data for image: " + (i_cimage!=null? i_cimage.getImageID() : "null"));
					
		} catch (RemoteException e) {
			 RxLogWriter.LOG.error(e);
		} catch (Exception e) {
			 RxLogWriter.LOG.error(e);
		} 
		return nameOfExportedStl;
	}

	/**
	 * Returns one list: first the image's active views with status 3, but only when sourceIsRx,
	 * then the incoming views re-pointed to newImageId. The incoming CView3d objects are changed
	 * in place, not copied.
	 */
	public static LinkedList<CView3d> subtractExisting3DViews(
			CImage cimage, int newImageId, boolean sourceIsRx, LinkedList<CView3d> cviews) {
		LinkedList<CView3d> cview3Ds = new LinkedList<CView3d>();

		if (sourceIsRx) {
			try {
				LinkedList<CView3d> existingCView3Ds = cimage.getActive3DViews();

				if (existingCView3Ds != null && !existingCView3Ds.isEmpty()) {
					// Mark the views already on the image as deleted
					for (CView3d existingCview : existingCView3Ds)
						existingCview.setStatus(3);

					cview3Ds.addAll(existingCView3Ds);
				}

			} catch (Exception e) {
				RxLogWriter.LOG.info("Cloud exception while parsing incoming CView3ds: "+e.getMessage());
			}

		}

		LinkedList<CView3d> importedCViews = new LinkedList<CView3d>();
		if (cviews != null && !cviews.isEmpty()) {
			// This aliases the caller's list, so the setImageID calls below are visible to the
			// caller.
			importedCViews = cviews;
			// Adjust imageIDs to the new image
			for (CView3d cview : importedCViews) {
				cview.getView3d().setImageID(newImageId);
			}

			cview3Ds.addAll(importedCViews);
		}

		return cview3Ds;
	}

	/**
	 * Transform the imported Annotation-CVertex lists into a hashtable so they can be stored to cloud
	 */
	public static Hashtable<Annotation, LinkedList<AnnotationVertex>> exportAnnotationsAndChildAnnos(
			CImageContent content,
			LinkedList<CAnnotation> annotations) {
		// The first pass exports each top-level annotation with a negative id and keeps its
		// children and measurement texts aside. The second pass adds those kept children unless
		// their id was already exported. The table is both stored in content and returned.
		Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash
						  = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();

		if (annotations != null) {
			// Finds the largest id magnitude so new temporary ids never collide with negated real
			// ids: ids 5, -2, 0 give -5 here, then -6 after the decrement below, so annotations
			// with id 0 get -6, -7 and so on. An empty list leaves -1, then -2.
			int tempChildAnnoId = -1;

			for (CAnnotation canno : annotations) {
				int annoId = canno.getAnnotationID();
				if (Math.abs(annoId) > Math.abs(tempChildAnnoId))
					tempChildAnnoId = -Math.abs(annoId);
			}
			// Holds the original positive ids of exported top-level annotations, so a child that
			// is also listed at top level is not exported twice.
			ArrayList<Integer> annoIDsInHash = new ArrayList<Integer>();

			Hashtable<Annotation, LinkedList<AnnotationVertex>> tempChildCannotationsHash =
					new Hashtable<Annotation, LinkedList<AnnotationVertex>>();

			tempChildAnnoId--;
			for (CAnnotation canno : annotations) {

				// Annotations with any status other than 1 are dropped, together with their
				// children and measurement texts.
				if (canno.getStatus() != 1) continue;

				// Add children to the Hash after iterating through CAnnotations.
			   // These objects must come with annoIDs, and the annoIDs must be negative.

				Annotation anno = new Annotation(canno.getAnnotation());

				LinkedList<AnnotationVertex> vertices = new LinkedList<AnnotationVertex>();

				int annoId = anno.getAnnotationID();
				// A positive id such as 12 becomes -12. Ids that are already negative are kept as
				// they are.
				if (annoId > 0) {
					annoIDsInHash.add(annoId);
					annoId = -1*annoId;
				}
				else if (annoId == 0) { // new annotations get a temporary negative id
					annoId = tempChildAnnoId;
					tempChildAnnoId--;
				}
				anno.setAnnotationID(annoId);
				// The parent link is negated the same way, so a parent id of 12 still matches the
				// parent's exported id of -12.
				int parentId = anno.getParentID();
				if (parentId > 0) {
					anno.setParentID(-1*parentId);
				}


				// The image id is cleared because the importer sets the target image.
				anno.setImageID(0);

				if (canno.canHaveVertices() ) {
					LinkedList<AnnotationVertex> verts = canno.getVertices();
					if (verts != null) {
						for (AnnotationVertex v : verts) {
							if (v != null) {
								AnnotationVertex vertex = new AnnotationVertex(v);
								// Vertex and annotation ids are zeroed so the copies are stored as
								// new rows. The vertices stay tied to their annotation only
								// through the hash key.
								vertex.setVertexID(0);
								vertex.setAnnotationID(0);
								vertices.add(vertex);
							}
						}
					}
				}


				// If CAnnotations have children objects, copy them as child objects
				try {
					// Each child is copied with its own vertices and linked to this annotation's
					// exported (negative) id. If anything fails here, it is logged, the parent is
					// still exported, and only the children gathered so far are kept.
					LinkedList<CAnnotation> children = canno.getChildren();
					if (children != null) {
						for (CAnnotation cchildAnno : children) {
							Annotation childAnno = new Annotation(cchildAnno.getAnnotation());

							LinkedList<AnnotationVertex> newChildVerts = new LinkedList<AnnotationVertex>();
							if (cchildAnno.canHaveVertices()) {
								LinkedList<AnnotationVertex> childsVertices = cchildAnno.getVertices();

								if (childsVertices != null) {
									for (AnnotationVertex v : childsVertices) {

										AnnotationVertex vertex = new AnnotationVertex(v);
										vertex.setVertexID(0);
										vertex.setAnnotationID(0);
										newChildVerts.add(vertex);
									}

								} else {
									RxLogWriter.LOG.debug("Child-vertices null");
								}
							}

							childAnno.setParentID(annoId);
							childAnno.setImageID(0);
							tempChildCannotationsHash.put(childAnno, newChildVerts);
						}

					}
				}
				catch (Exception e) {
					RxLogWriter.LOG.info("ERROR in Annotation handling during Cloud package init: "+e.getMessage());
					RxLogWriter.LOG.catching(e);
				}

				// Measurements have their texts as child annotations. Export these as well.
				LinkedList<CAnnotation> mesTexts = canno.getMeasurementTextAnnotations();
				if (mesTexts != null) {

					for (CAnnotation txtAnno : mesTexts) {
						Annotation measTxtAnno = new Annotation(txtAnno.getAnnotation());

						// Only a positive parent id is redirected to the exported id. A
						// measurement text with a zero or negative parent id keeps it.
						parentId = measTxtAnno.getParentID();
						if (parentId > 0)
							measTxtAnno.setParentID(annoId);

						// Measurement texts are exported without vertices.
						tempChildCannotationsHash.put(measTxtAnno, new LinkedList<AnnotationVertex>());
					}
				}

				annoHash.put(anno, vertices);
			}

			// Children are added only after all top-level annotations are in, so the duplicate
			// check below sees every top-level id. A skipped child keeps no entry.
			if (!tempChildCannotationsHash.isEmpty()) {
				for (Annotation anno : tempChildCannotationsHash.keySet()) {
					LinkedList<AnnotationVertex> annoVertices = tempChildCannotationsHash.get(anno);

					// Skip annotations whose id is already in the hash
					if (anno.getAnnotationID() != 0 && annoIDsInHash.contains(anno.getAnnotationID())) {
						RxLogWriter.LOG.debug("annotation already in hash: " + anno.getAnnotationID() );
						continue;
					}

					// The child's id is recorded before it is zeroed, so a second child with the
					// same nonzero id is skipped. Exported children keep only their parent id as
					// the link.
					annoIDsInHash.add(anno.getAnnotationID());
					anno.setAnnotationID(0);

					annoHash.put(anno, annoVertices);
				}
			}

			// A null content just gets the table back. CloudContent3D stores it through
			// setAnnotations, any other content through setCAnnotations.
			if (content != null) {
				if (content instanceof CloudContent3D) {
					((CloudContent3D)content).setAnnotations(annoHash);
				}
				else content.setCAnnotations(annoHash);
			}
		}
		return annoHash;
	}

	/**
	 * Filters by type and by the ExportCase flags, then delegates. Types 13 and 80 depend on
	 * includeImplantsAndNerves, surface measurements and jaw tracking markers on
	 * includeSegmentedJaws, and everything else on includeAnnotations. Null entries, or entries
	 * without an Annotation, are dropped.
	 */
	public static void exportAnnotationsBySelection(
			CImageContent content,
			ExportCase expcase,
			LinkedList<CAnnotation> cannos) {

	   LinkedList<CAnnotation> annotationsToExport = new LinkedList<CAnnotation>();

	   if (cannos != null) {
			ListIterator itr = cannos.listIterator();

			while (itr.hasNext()) {
				CAnnotation canno = (CAnnotation) itr.next();

				if (canno != null && canno.getAnnotation() != null) {
					int annotype = canno.getAnnotation().getAnnotationType();
					boolean add = false;
					if (annotype == 13 || annotype == 80) {
						if (expcase.includeImplantsAndNerves()) add = true;
					}
					else if (canno.isSurfaceMeasurement() || canno.isJawTrackingMarker()) {
						if (expcase.includeSegmentedJaws()) add = true;
					}
					else if (expcase.includeAnnotations()) add = true;
					if (add) annotationsToExport.add(canno);
				}
			}
		}

		// This runs even when nothing passed the filter, so content then receives an empty table.
		exportAnnotationsAndChildAnnos(content, annotationsToExport);
	}

	/**
	 * Transform the Hashtable built of Annotation, LinkedList<Vertex> pairs into a CAnnotation list
	 * to pass on to the presentation layer
	 */
	public static LinkedList<CAnnotation> importCAnnotations(
			CImageContent content,
			CUser caseCreator,
			HashMap<Integer, Integer> origViewRefs) {
		LinkedList<CAnnotation> cannos = new LinkedList<CAnnotation>();
		// A null content gives an empty list. A content without a table gives an empty list as
		// well.
		if (content == null) return cannos;

		Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash =	content.getCAnnotations();

		if (annoHash != null) {
			Annotation anno;
			int newViewId;
			int origViewId;

			for (Enumeration e = annoHash.keys();e.hasMoreElements();) {
				anno = (Annotation) e.nextElement();

				// A view id of 0 is left as it is. A nonzero view id that is missing from
				// origViewRefs is also kept unchanged.
				origViewId = anno.getViewID();
				if (origViewId != 0) {
					if (origViewRefs.containsKey(origViewId)) {
						newViewId = origViewRefs.get(origViewId).intValue();
						anno.setViewID(newViewId);
					}
				}

				LinkedList<AnnotationVertex> vertices = annoHash.get(anno);
				// An empty vertex list is passed on as null.
				if (vertices.isEmpty()) vertices = null;

				if (caseCreator != null)
					anno.setUpdatedBy(caseCreator.getPersonID());

				CAnnotation canno = new CAnnotation(anno, vertices);
				cannos.add(canno);
			}
		}

		// Add child annotations to the CAnnotations after all annotations have been gathered
		Iterator annoIterator = cannos.iterator();
		while (annoIterator.hasNext()) {
			CAnnotation canno = (CAnnotation)annoIterator.next();
			int parentId = canno.getAnnotation().getParentID();
			// If itself is not parent -> check if others are parent
			if (parentId != 0) {
				for (CAnnotation canno2 : cannos) {
					if (canno2.getAnnotationID() == parentId) { // Is parent if there is a canno with matching annoId
						canno.getAnnotation().setAnnotationID(0);
						canno2.addChild(canno);

						annoIterator.remove();
					  break;
					}
				}
			}
		}

		// Set annoIDs to 0 so that they will be added as new
		for (CAnnotation canno : cannos) {
		   canno.getAnnotation().setAnnotationID(0);
		}

		return cannos;
	}

	/**
	 * Transform the Hashtable of Annotation, LinkedList<Vertex> pairs into a CAnnotation list associated with the new image
	 *
	 * @param imageId the image id of the new image that it will be attached to
	 */
	public static LinkedList<CAnnotation> importCAnnotationsCloud(
			IImagingProxy imagingProxy,
			int imageId,
		   boolean isRxSource,
			Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash,
		   CUser caseCreator) {
		// The Annotation keys of annoHash are changed in place. Unlike importCAnnotations, empty
		// vertex lists are passed on unchanged and view ids are not remapped.
		LinkedList<CAnnotation> cannos = new LinkedList<CAnnotation>();
		if (annoHash == null) return cannos;

		// Create CAnnotations from received data
		Annotation anno;
		for (Enumeration e = annoHash.keys();e.hasMoreElements();)  {
			anno = (Annotation) e.nextElement();
			LinkedList<AnnotationVertex> vertices = annoHash.get(anno);

			if (caseCreator != null)
				anno.setUpdatedBy(caseCreator.getPersonID());
			CAnnotation canno = new CAnnotation(anno, vertices);
			cannos.add(canno);
		}


		// Add child annotations to the CAnnotations after all annotations have been gathered
		Iterator annoIterator = cannos.iterator();
		while (annoIterator.hasNext()) {
			CAnnotation canno = (CAnnotation)annoIterator.next();
			int parentId = canno.getAnnotation().getParentID();
			// The target image id is set on every annotation, including those that are then nested
			// as children.
			canno.getAnnotation().setImageID(imageId);

			// If itself is not parent -> check if others are parent
			if (parentId != 0) {
				for (CAnnotation canno2 : cannos) {

					if (canno2.getAnnotationID() == parentId) { // Is parent if there is a canno with matching annoId
						// Only positive child ids are reset. Negative temporary ids stay.
						if (canno.getAnnotation().getAnnotationID() > 0)
							canno.getAnnotation().setAnnotationID(0);
						canno2.addChild(canno);
						annoIterator.remove();
						break;
					}
				}
			}
		}

		// Children are reordered by view id. Each pass appends every child whose view id is one
		// more than the last appended one. For children with view ids [2, 0, 1], the first pass
		// takes 0 and then 1, and the second pass takes 2. The number of passes is capped at the
		// number of children plus one.
		LinkedList<CAnnotation> newCannos = new LinkedList<CAnnotation>(); // Parents rebuilt with their children in view id order

		// Rebuild parents whose children can be ordered by consecutive view ids
		annoIterator = cannos.iterator();
		while (annoIterator.hasNext()) {
			CAnnotation canno = (CAnnotation)annoIterator.next();

			if (canno.getAnnotation().getAnnotationID() > 0)
				canno.getAnnotation().setAnnotationID(0);

			LinkedList<CAnnotation> annoChilds = canno.getChildren();
			if (annoChilds == null) continue; // No children

			LinkedList<CAnnotation> newAnnoChilds = new LinkedList<CAnnotation>();
			int annoLoopMax = annoChilds.size()+1;
			// Each pass appends the children whose view id follows the last one in the new list
			for (int n = 0;newAnnoChilds.size() < annoChilds.size() && n < annoLoopMax;n++) {
				for (CAnnotation annoChild : annoChilds) {
					int oldAnnoViewId = annoChild.getAnnotation().getViewID();
					int biggestAnnoViewIdInNewList = -1;

					if (newAnnoChilds != null && newAnnoChilds.size() > 0)
						biggestAnnoViewIdInNewList = newAnnoChilds.getLast().getAnnotation().getViewID();

					if (oldAnnoViewId == biggestAnnoViewIdInNewList+1) {
						newAnnoChilds.add(annoChild);
					}
				}
			}

			// If the view ids do not form a run starting at 0, such as [0, 2] or [0, 0], the
			// counts differ. That parent then keeps its original child order and stays in place.
			if (newAnnoChilds.size() != annoChilds.size()) {
				RxLogWriter.LOG.debug("Some annotation data might be missing...");
				continue;
			}

			// The parent is rebuilt from the same Annotation and vertices with the ordered
			// children. It is collected in newCannos and added only after the loop, because adding
			// to cannos while iterating over it would break the iterator. Rebuilt parents
			// therefore end up after the untouched ones.
			CAnnotation newCanno = new CAnnotation(canno.getAnnotation(), canno.getVertices());
			for (CAnnotation annoChild : newAnnoChilds) {
				newCanno.addChild(annoChild);
			}
			annoIterator.remove();
			newCannos.add(newCanno);
		}
		cannos.addAll(newCannos);
		return cannos;
	}

	/**
	 * Marks the active CAnnotations already on the image as deleted and appends
	 * the cannotations from the new package to them.
	 *
	 * Annotations themselves are never deleted, they just get their state set to removed.
	 *
	 * @return List of existing and new CAnnotations
	 */
	public static LinkedList<CAnnotation> subtractExistingCAnnotations(
			CImage cimage,
			LinkedList<CAnnotation> newCannos) {
		LinkedList<CAnnotation> cannos = new LinkedList<CAnnotation>();

		try {
			// If cimage is null, the exception is caught and logged, and only the new annotations
			// are returned.
			LinkedList<CAnnotation> existingCannos = cimage.getActiveCAnnotations();

			if (existingCannos != null && !existingCannos.isEmpty()) {

				for (CAnnotation cannotation : existingCannos)
					cannotation.getAnnotation().setStatus(3);

				cannos.addAll(existingCannos);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.info("Cloud exception while parsing incoming cannotations: " + e.getMessage());
		}

		// Append new cannos to the list of existing ones
		if (newCannos != null && !newCannos.isEmpty()) {
			cannos.addAll(newCannos);
		}

		return cannos;
	}

	public static void importCImplants(
			IImagingProxy proxy,
			CImage image,
			CImageContent content,
		   String inputFolder,
		   CUser caseCreator) {
		// Builds CImplants from the content's implant table, attaches the abutment, sleeve,
		// attributes and matrices, links crowns, assigns new ids and sets the list on the image. A
		// null image or content leaves the image untouched.
		if (image == null || content == null) return;

		HashMap<Implant, Abutment> implantHash = content.getImplants();
		HashMap<Implant, CSleeve> sleeveHash = content.getSleeves();
		HashMap<Implant, LinkedList<ImplantAttrib>> impAttribHash = content.getImplantAttribs();
		HashMap<Implant, LinkedList<RxMatrix4d>> impMatrices = content.getImplantMatrices();
		// In viewer mode, STL files are referenced by their local path instead of being saved
		// through the proxy.
		boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

		if (implantHash != null && !implantHash.isEmpty()) {
			LinkedList<CImplant> cimplants = new LinkedList<CImplant>();
			boolean addImplant = true;
			for (Implant imp : implantHash.keySet()) {
				if (imp == null) continue;

				LinkedList<ImplantAttrib> impAttribs = null;
				if (impAttribHash != null && !impAttribHash.isEmpty())
					impAttribs = impAttribHash.get(imp);
				// Implants with an attribute of type 8 are not imported at all.
				if (isConverted(impAttribs)) { // Converted implants are skipped
					continue;
				}

				addImplant = true; // Whether implant is copied to the target CImage or not
				imp.setUpdatedDate(0); // New updateddate as this is a totally new region (copy)
				imp.setImageID(image.getImageID()); // Attach to destination image
			  	if (caseCreator != null)
					imp.setUpdatedBy(caseCreator.getPersonID());

				CImplant cimp = new CImplant(imp);

				Abutment abut = implantHash.get(imp);
				if (abut != null) {
					abut.setUpdatedDate(0); // New updateddate as this is a totally new region (copy)
					if (caseCreator != null)
						abut.setUpdatedBy(caseCreator.getPersonID());
				  cimp.setAbutment(abut);
				}

				Sleeve sleeve = sleeveHash.get(imp);
				if (sleeve != null) {
					sleeve.setUpdatedDate(0); // New updateddate as this is a totally new region (copy)

					if (caseCreator != null)
						sleeve.setUpdatedBy(caseCreator.getPersonID());

					CSleeve csleeve = new CSleeve();
					csleeve.setData(sleeve);
					csleeve.setImplantID(cimp.getImplantId());

					cimp.setSleeve(csleeve);
				}

				if (impAttribs != null) {
					if (caseCreator != null) {
						for (ImplantAttrib implAttrib : impAttribs) {
							if (implAttrib != null)
								implAttrib.setUpdatedBy(caseCreator.getPersonID());
						}
					}
					cimp.setImplantAttribs(impAttribs);
				}

				// Matrix ids and dates are zeroed so the matrices are stored as new records.
				LinkedList<RxMatrix4d> matrices = impMatrices.get(imp);
				if (matrices != null && !matrices.isEmpty()) {
					for (RxMatrix4d m : matrices) {
						m.setMatrixID(0);
						m.setUpdatedDate(0);
						if (caseCreator != null)
							m.setUpdatedBy(caseCreator.getPersonID());
					}
					cimp.setRxMatrices(matrices);
				}

				// IO scans and segmented teeth need their STL source file. Without an input
				// folder, a source file name, or an existing file inside the folder, the implant
				// is dropped. The path is built by concatenation, so an input folder "/pkg/" and
				// the name "a.stl" give "/pkg/a.stl".
				if (cimp.isIOScan() || cimp.isSegmentedTooth()) {
					if (inputFolder != null) {
						String sourceFile = cimp.getImplant().getSourceFile();

						if (sourceFile != null) {
							File stlFile = new File(inputFolder +sourceFile);
							if (stlFile.exists() && isWithinFolder(inputFolder, stlFile)) {
								if (isViewer) {
									imp.setSourceFile(stlFile.getAbsolutePath());
								}
								else {
									try {
										byte[] stlBytes = FileTools.readAsBytes(stlFile.getAbsolutePath());
										// The file is saved under a random UUID name with an
										// ".stl" extension, and the path the proxy returns
										// replaces the source file. If reading or saving fails,
										// the implant is still added with its old source file.
										String path = proxy.saveBinaryFile(image, UUID.randomUUID().toString(), stlBytes, ".stl");
										imp.setSourceFile(path);
									}
									catch (Exception e) {
										RxLogWriter.LOG.debug("Failed to read STL file "+stlFile.getAbsolutePath()+" as bytes");
										RxLogWriter.LOG.catching(e);
									}
								}
							}
							else {
								addImplant = false;
							}
						}
						else {
							addImplant = false;
						}
					}
					else {
						addImplant = false;
					}
				}

				if (addImplant) {
					cimplants.add(cimp);
				}
			}


			// Save crown<->abutment linking as pointer
			for (CImplant cimp : cimplants) {

				// This runs before new ids are assigned, because the attribute holds the crown's
				// original implant id. Only generic crowns in the imported list are matched. On a
				// match, the link becomes an object reference and the attribute is removed. An
				// unmatched attribute is kept.
				ImplantAttrib attr = cimp.getImplantAttrib(9); // Use int value of GenericCrown ImplantID
				if (attr == null) continue;

				int crownId = attr.getIntValue();

				for (CImplant crown : cimplants) {
					if (!crown.isGenericCrown()) continue;

					if (crown.getImplantId() == crownId) {
						cimp.setCrown(crown);
						cimp.removeImplantAttrib(attr);
						break;
					}
				}
			}

			// Assign new ids to the imported implants
			for (CImplant cimp : cimplants) {
				cimp.setId(RxVersionConverter.getNewId());
			}

			// Only for CloudContent3D, and only when something was imported, are the image's
			// current implants deleted and kept in the list. Otherwise the image receives just the
			// imported implants.
			if (content instanceof CloudContent3D && !cimplants.isEmpty()) {
				// Mark implants already on the image as deleted and keep them in the list
				if (image.getImplants() != null) {

					for (CImplant cimplant : image.getImplants()) {
						if (cimplant != null) {
							cimplant.delete();
							cimplants.add(cimplant);
						}
					}
				}
			}

			image.setImplants(cimplants);
		}
	}

	/**
	 * Canonical paths resolve ".." and links, so a name like "../x.stl" is rejected. The trailing
	 * separator stops "/data/in" from matching "/data/inbox/x". An empty folder means the current
	 * directory, and an IOException counts as outside.
	 */
	private static boolean isWithinFolder(String folder, File file) {
		try {
			String basePath = new File(folder.isEmpty() ? "." : folder).getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns true if any non-null attribute has type 8. A null or empty list gives false.
	 */
	private static boolean isConverted(LinkedList<ImplantAttrib> impAttribs) {
		if (impAttribs != null) {
			for (ImplantAttrib attr : impAttribs) {
				if (attr != null && attr.getAttribType() == 8)
					return true;
			}
		}
		return false;
	}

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

    /**
     * Finds the surface overlay attribute file by the naming rule in the input folder, otherwise by the
     * file paths given in the incoming attributes.
     */
    public static File fingCsoAttribFile(IImagingProxy proxy, CImage image, String inputFolder, boolean isViewer, String origFileName, LinkedList<SurfOverlayAttr> newAttribs, int attrType) {
        File matchFile = null;
        ArrayList<File> matchingAttribFiles = fetchCsoAttribFilesByNamingRule(inputFolder, origFileName, attrType);
        // A file is taken from the naming rule only when the rule gives exactly one match. With
        // zero or several matches, the incoming attributes of type attrType are tried instead.
        if (matchingAttribFiles.size() >= 1 && matchingAttribFiles.size() <= 1) {
            if (matchingAttribFiles.size() == 1) {
                matchFile = matchingAttribFiles.get(0);
            }
        } else if (newAttribs != null && !newAttribs.isEmpty()) {
            // Each attribute is handled on its own, so in non-viewer mode matchFile is overwritten
            // by every later hit and the last existing file wins.
            for (SurfOverlayAttr attr : newAttribs) {
                try {
                    if (attr != null && attr.getAttribType() == attrType) {
                        String filePath = attr.getStringValue();
                        // The stored path is appended to inputFolder with no separator in between,
                        // so inputFolder must already end with one, e.g. "in/" + "scan_attr3.bin".
                        File attribFile = (filePath != null && !filePath.isEmpty()) ? new File(inputFolder + filePath) : null;
                        // A path that resolves outside inputFolder, for example through "..", is
                        // dropped here and then logged below as not found, just like a missing
                        // file.
                        if (attribFile != null && !isInsideFolder(inputFolder, attribFile)) {
                            attribFile = null;
                        }
                        // Search from the input folder
                        if (attribFile != null && attribFile.exists()) {
                            // In viewer mode the attribute itself is rewritten to the absolute
                            // local path and matchFile is left alone, so the caller sees the
                            // result through newAttribs rather than through the return value.
                            if (isViewer) {
                                attr.setStringValue(attribFile.getAbsolutePath());
                            } else {
                                matchFile = attribFile;
                            }
                        } else {
                            RxLogWriter.LOG.info("Unexpected: incoming surfaceoverlay bin file not found: " + filePath);
                        }
                    }
                } catch (Exception e) {
                    // A failure on one attribute is only logged, and the loop goes on with the
                    // next one.
                    RxLogWriter.LOG.catching(e);
                }
            }
        }
        return matchFile;
    }

    /**
     * Both paths are made canonical first, which resolves ".", ".." and links. Path.startsWith
     * then compares whole name elements, so "/in/x" counts as inside "/in" but "/input/x" does
     * not. A null or empty folder means the working directory, and an IOException gives false,
     * which rejects the file.
     */
    private static boolean isInsideFolder(String folder, File file) {
        try {
            File base = new File((folder == null || folder.isEmpty()) ? "." : folder).getCanonicalFile();
            return file.getCanonicalFile().toPath().startsWith(base.toPath());
        } catch (IOException e) {
            RxLogWriter.LOG.catching(e);
            return false;
        }
    }

    /**
     * Only direct children of inputFolder are listed, with no recursion. For attrType 5 the
     * required suffix is "_attr5.bin". The child name is lowercased and trimmed before matching
     * while origFileName is used as given, so it only matches when it is lowercase.
     */
    private static ArrayList<File> fetchCsoAttribFilesByNamingRule(String inputFolder, String origFileName, int attrType) {
        ArrayList<File> matchingFiles = new ArrayList<>();
        File inputDir = new File(inputFolder);
        if (inputDir.exists() && inputDir.isDirectory()) {
            File[] files = inputDir.listFiles();
            for (File file : files) {
                String filename = file.getName().toLowerCase().trim();
                String scoAttribEnding = "_attr" + attrType + ".bin";
                if (filename.contains(origFileName) && filename.endsWith(scoAttribEnding.toLowerCase())) {
                    matchingFiles.add(file);
                }
            }
        }
        return matchingFiles;
    }

    /**
     * The result is the XML-referenced file when the naming rule finds nothing or finds several
     * files and the reference exists. Otherwise it is the first naming-rule match, in listFiles
     * order, or null when neither gives a file. For example, two rule matches and a missing
     * reference return the first of the two.
     */
    private static File findFileByRuleOrXmlReference(String inputFolder, String origFileName, String filenameByXml, String csoEnding) {
        File matchFile = null;
        ArrayList<File> filesByNamingRule = fetchFilesByNamingRule(inputFolder, origFileName, csoEnding);
        // Only the last name element of the XML reference is kept, so the file is always looked
        // for directly in inputFolder, whatever folders the reference names.
        File fileByXmlRef = (filenameByXml != null) ? new File(inputFolder + getPlainFileName(filenameByXml)) : null;
        boolean fileByXmlRefValid = (fileByXmlRef != null && fileByXmlRef.exists() && fileByXmlRef.isFile());
        if (filesByNamingRule.size() < 1 && fileByXmlRefValid) {
            matchFile = fileByXmlRef;
        } else if (filesByNamingRule.size() > 1 && fileByXmlRefValid) {
            RxLogWriter.LOG.debug("Ambiguous amount of files matching '" + origFileName + "' with ending '" + csoEnding + "'");
            matchFile = fileByXmlRef;
        } else if (filesByNamingRule.size() > 0) {
            matchFile = filesByNamingRule.get(0);
        }
        return matchFile;
    }

    /**
     * Works like the attribute-file search but with any ending. The ending is lowercased, so it
     * matches case-insensitively against the lowercased file name.
     */
    private static ArrayList<File> fetchFilesByNamingRule(String inputFolder, String origFileName, String csoEnding) {
        ArrayList<File> matchingFiles = new ArrayList<>();
        File inputDir = new File(inputFolder);
        if (inputDir.exists() && inputDir.isDirectory()) {
            File[] files = inputDir.listFiles();
            for (File file : files) {
                String filename = file.getName().toLowerCase().trim();
                if (filename.contains(origFileName) && filename.endsWith(csoEnding.toLowerCase())) {
                    matchingFiles.add(file);
                }
            }
        }
        return matchingFiles;
    }

    /**
     * getName keeps only the last path element, e.g. "dir/sub/model.stl" gives "model.stl"; null
     * is returned only if this throws.
     */
    private static String getPlainFileName(String originalFileName) {
        try {
            File originalFile = new File(originalFileName);
            return originalFile.getName();
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        return null;
    }

    /**
     * Returns the new path, or null when the file is missing or a step throws. When attribute 1
     * holds a path, the file is streamed to a new name in that folder. When it does not, saving is
     * handed to tryToLoadFile and its result is returned.
     */
    private static String tryToLoadAndInsertFile(CImage image, File modelFile, IImagingProxy proxy, String fileExtension) {
        String path = null;
        try {
            if (modelFile != null) {
                if (modelFile.exists()) {

                    // If the path of attrib 1 (original image path) is known, store the file in the same folder.
                    ImageAttrib imagePathA = image.getAttrib(1);
                    String imagePath = imagePathA.getStringValue();
                    if (imagePath != null) {
                        // The last separator of either kind is used, so both backslash and slash
                        // paths lose their file name part and keep only the folder.
                        int i = Math.max(imagePath.lastIndexOf("\\"), imagePath.lastIndexOf("/"));
                        imagePath = imagePath.substring(0, i);

                        // Create placeholder
                        ImageInfo ii = new ImageInfo();
                        ii.setImageSize((int) modelFile.length());
                        ii.setImageID(image.getImageID());
                        CImage placeHolder = new CImage(ii, null, null);

                        // Parse ending of the original model file
                        if (fileExtension == null) {
                            // The extension is the part after the last dot, so "Model.STL" gives
                            // ".stl" and a name without a dot like "scan" gives ".scan". Only a
                            // name such as "." that splits into no parts gives ".unknown".
                            String[] fileParts = modelFile.getName().trim().toLowerCase(Locale.ROOT).split("\\.");
                            fileExtension = "."+(fileParts.length > 0 ? fileParts[fileParts.length-1] : "unknown");
                        }
                        String uuid = UUID.randomUUID().toString();
                        // The random UUID keeps names unique within the folder, e.g. folder +
                        // separator + "F" + uuid + "_42.stl" for image ID 42.
                        path = imagePath + FileTools.getFileSeparator() + "F" + uuid +"_"+image.getImageID() + fileExtension;
                        placeHolder.replaceAttribute(1, path);

                        // Stream attachment
                        ImageTools.insertStreamedAttachment(proxy, null, placeHolder, modelFile, 0, null, null, false);

                    } else {
                        // Save the file through the proxy
                        return tryToLoadFile(image, modelFile, proxy);
                    }
                }
            }

        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        return path;
    }

    /**
     * Reads the whole file into memory and hands it to proxy.saveBinaryFile under a random UUID
     * name with the file's own extension. Returns the path the proxy gives back, or null for a
     * missing or empty file or on any exception.
     */
    private static String tryToLoadFile(CImage image, File modelFile, IImagingProxy proxy) {
        String path = null;
        try {
            if (modelFile != null) {
                if (modelFile.exists()) {
                    byte[] stlBytes = FileTools.readAsBytes(modelFile.getAbsolutePath());
                    if (stlBytes != null && stlBytes.length > 0) {
                        String[] fileParts = modelFile.getName().trim().toLowerCase(Locale.ROOT).split("\\.");
                        String fileExtension = "."+(fileParts.length > 0 ? fileParts[fileParts.length-1] : "unknown");
                        path = proxy.saveBinaryFile(image, UUID.randomUUID().toString(), stlBytes, fileExtension);
                    }
                }
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        return path;
    }

    /**
     * Builds a new attribute list and leaves the image's own list untouched. Kept attributes go in
     * by reference, but the 2050 attribute is exported as a copy with a new type.
     */
    public static void exportImageAttribs(CImageContent content, ExportCase exportCase, CImage cimage) {

        LinkedList<ImageAttrib> imgAttribs = cimage.getAttributes();
        LinkedList<ImageAttrib> attribs = new LinkedList<ImageAttrib>();
        Iterator itr = imgAttribs.iterator();

        while (itr.hasNext()) {
            ImageAttrib attrib = (ImageAttrib) itr.next();
            // Skip segmented jaws and second opinion attributes that are not to be exported

            if ((attrib.getAttribType() == 1504 && !exportCase.includeSegmentedJaws())
                || (SecondOpinionTools.isSecondOpinionAttribute(attrib.getAttribType()) && (!exportCase.includeSecondOpinionAnnotations() || SecondOpinionTools.isSecondOpinionAttributeToBeExcludedAtTheExport(attrib.getAttribType())))) {
                continue;
            }

            // Export the second opinion annotations read from the database under attrib 2057
            if (attrib.getAttribType() == 2050) {
                String secondOpinionAnnotationsString = SecondOpinionTools.getSecondOpinionAnnotationsFromDB(exportCase.getImagingProxy(), cimage);

                ImageAttrib newAttrib = new ImageAttrib(attrib);
                if (secondOpinionAnnotationsString != null) {
                    newAttrib.setAttribType(2057);
                    newAttrib.setStringValue(secondOpinionAnnotationsString);
                    attribs.add(newAttrib);
                } else {
                    RxLogWriter.LOG.error("Error exporting Second Opinion Annotations, receive null when reading the annotations");
                }
                continue;
            }

            attribs.add(attrib);
        }

        // Replaces whatever attribute list the content held before.
        content.setImageAttribs(attribs);
    }

    /**
     * Walks the incoming attributes and applies them to image. Nothing happens when content, image
     * or the attribute list is null.
     */
    public static void importImageAttribs(CImageContent content, CImage image, String inputFolder, String xmlFilePath, CUser caseCreator, IImagingProxy imagingProxy) {

        if (content != null && image != null) {
            LinkedList<ImageAttrib> imgAttribs = content.getImageAttribs();

            if (imgAttribs != null) {

                ListIterator itr = imgAttribs.listIterator();

                while (itr.hasNext()) {
                    ImageAttrib attrib = (ImageAttrib) itr.next();

                    int attribType = attrib.getAttribType();

                    // Do not import these attributes
                    if (attribType == 1900
                            || attribType == 101) {
                        RxLogWriter.LOG.info("Do not import attribute " + attrib.getAttribType());
                        continue;
                    }

                    // If the attribute contains path(s) to new files in ZIP, update with a new merged path here
                    if (attribType != 1 && checkAndUpdatePathOfIOScanImageAttrib(xmlFilePath, attrib, attribType)) {
                        // Reset attrib ID to force the insert of new attrib
                        attrib.setAttribID(0);
                        // Update modifier to the attrib
                        if (caseCreator != null) {
                            attrib.setUpdatedBy(caseCreator.getPersonID());
                        }
                        // Second Opinion attribute is needed to be stored in db now
                        if (attribType == 2057) {
                            // Save the annotations to db, then update the new attrib to the image object
                            byte[] recBytes = FileTools.convertJSONStringToZippedByteArray(attrib.getStringValue());
                            ImageAttrib newAttrib = null;
                            try {
                                // Without a case creator, 0 is passed as the person ID.
                                int caseCreatorID = (caseCreator != null) ? caseCreator.getPersonID() : 0;
                                newAttrib = imagingProxy.saveImageSpecificBinaryFile(caseCreatorID, image, 2050, recBytes);
                            } catch (Exception ex) {
                                RxLogWriter.LOG.error("Exception when saving Second Opinion annotations file while importing", ex);
                            }
                            if (newAttrib != null) {
                                image.replaceAttribute(newAttrib);
                            }
                        } else {
                            image.replaceAttribute(attrib);
                        }
                    }

                    // The 1504 branch runs whether or not the path check above succeeded, so jaw
                    // tracking records are read even for an attribute that was not stored on the
                    // image.
                    if(attribType == 1504) {

                        String source = attrib.getStringValue();

                        if(source != null) {
                            // The stored source is appended to inputFolder as is and must resolve
                            // inside it; otherwise the file is treated as not found.
                            File file = new File(inputFolder + source);
                            if(isInsideFolder(inputFolder, file) && file.exists()) {
                                try {
                                    byte[] jawRecBytes = FileTools.readAsBytes(file.getAbsolutePath());
                                    if (jawRecBytes != null) {
                                        // Reject documents declaring a DTD to avoid external entity resolution
                                        String xmlText = new String(jawRecBytes, StandardCharsets.ISO_8859_1);
                                        if (xmlText.toUpperCase(Locale.ROOT).contains("<!DOCTYPE")) {
                                            RxLogWriter.LOG.info("Could not import JT records as the file declares a DTD: " + file.getAbsolutePath());
                                            // continue moves on to the next attribute, so a
                                            // rejected file affects only this one.
                                            continue;
                                        }
                                        ByteArrayInputStream inputStream = new ByteArrayInputStream(jawRecBytes);
                                        Serializer persister = new Persister();
                                        // strict set to false lets Persister skip XML content that
                                        // RecordingsXML does not map instead of failing.
                                        RecordingsXML rXML = persister.read(RecordingsXML.class, inputStream, false);
                                        ArrayList<Record> jawTrackingRecords = rXML.getList();
                                        // Replaces the image's jaw tracking records with the
                                        // parsed list; a later 1504 attribute would replace them
                                        // again.
                                        image.setJawTrackingRecords(jawTrackingRecords);
                                    }
                                }
                                catch (Exception ex) {
                                    // A parse or read error is logged and only this attribute is
                                    // skipped.
                                    RxLogWriter.LOG.error(ex);
                                    continue;
                                }
                            } else {
                                RxLogWriter.LOG.info("Exception: could not import JT records as the file was not found: " + file.getAbsolutePath());
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Runs two passes over implants. IO scans and segmented teeth go first, in ascending implant
     * ID order. Ordinary implants follow in list order, and only when the case includes implants
     * and nerves. Keys in every map are new Implant copies, so the CImplant data itself is never
     * changed.
     */
    public static void exportCImplants(CImageContent content, ExportCase exportCase, LinkedList<CImplant> implants, String name, String folderPath) {

        HashMap<Implant, Abutment> implantHash = new HashMap<Implant, Abutment>();
        HashMap<Implant, CSleeve> sleeveHash = new HashMap<Implant, CSleeve>();
        HashMap<Implant, LinkedList<ImplantAttrib>> impAttribHash = new HashMap<Implant, LinkedList<ImplantAttrib>>();
        // This is the content's own matrix map; it is filled in place and set back at the end.
        HashMap<Implant, LinkedList<RxMatrix4d>> impMatrices = content.getImplantMatrices();

        // Sort IO scans and segmented teeth by implant id
        LinkedList<CImplant> sorted = new LinkedList<CImplant>();
        Iterator<CImplant> iter = implants.iterator();
        CImplant cimp = null;

        while (iter.hasNext()) {
            cimp = iter.next();
            if (cimp.isIOScan() || cimp.isSegmentedTooth()) {
                sorted.add(cimp);
            }
        }

        Implant imp = null;

        if (!sorted.isEmpty()) {
            // Ascending by implant ID, e.g. IDs 7 and 3 give 7 - 3 = 4, which is positive, so 3
            // comes first.
            Collections.sort(sorted, new Comparator<CImplant>() {
                @Override
                public int compare(CImplant m1, CImplant m2) {
                    return m1.getImplantId() - m2.getImplantId();
                }
            });

            iter = sorted.iterator();

            while (iter.hasNext()) {

                cimp = iter.next();

                if (cimp.isDeleted()) {
                    continue;
                }

                // If not including this type of implant, log it and continue
                if (!(cimp.isIOScan() && exportCase.includeIOScans())
                        && !(cimp.isSegmentedTooth() && exportCase.includeSegmentedTooth())) {
                    RxLogWriter.LOG.error("cimp type " + cimp.getImplantType());
                    continue;
                }

                imp = new Implant(cimp.getImplant());

                if ((cimp.isSegmentedTooth() && exportCase.includeSegmentedTooth()) ||
                        (cimp.isIOScan() && exportCase.includeIOScans())) {

                    Point3d upperCtrl = cimp.getExportUpperCtrl();
                    // Without an export upper control point, the copied implant keeps the geometry
                    // of the original. Otherwise the upper point becomes occlusal, the lower point
                    // becomes apical, and one diameter is used for the apical, occlusal and
                    // display diameters.
                    if (upperCtrl != null) {
                        Point3d lowerCtrl = cimp.getExportLowerCtrl();
                        double length = cimp.getExportLength();
                        double diam = cimp.getExportDiam();
                        imp.setOcclusalX(upperCtrl.x);
                        imp.setOcclusalY(upperCtrl.y);
                        imp.setOcclusalZ(upperCtrl.z);
                        imp.setApicalX(lowerCtrl.x);
                        imp.setApicalY(lowerCtrl.y);
                        imp.setApicalZ(lowerCtrl.z);
                        imp.setApicalDiam(diam);
                        imp.setOcclusalDiam(diam);
                        imp.setDisplayDiam(diam);
                        imp.setImplantLength(length);

                        if (cimp.isIOScan()) {
                            // IO scans get their rotation cleared to 0; segmented teeth keep the
                            // copied rotation.
                            imp.setRotation(0.0);
                        }
                    }
                    LinkedList<ImplantAttrib> implantAttribs = new LinkedList<ImplantAttrib>();
                    // Only attribute type 8 is exported for scans and teeth, as a one-element
                    // list.
                    implantAttribs.add(cimp.getImplantAttrib(8));
                    impAttribHash.put(imp, implantAttribs);
                }
                // Scans and teeth never carry an abutment, so their map value is null.
                implantHash.put(imp, null);
            }
        }

        // Export implants and nerves from the model
        if (exportCase.includeImplantsAndNerves()) {
            iter = implants.iterator();
            while (iter.hasNext()) {

                cimp = iter.next();

                if (cimp.isDeleted()) {
                    continue;
                }

                if (cimp.isIOScan() || cimp.isSegmentedTooth()) {
                    continue;
                }

                imp = new Implant(cimp.getImplant());

                // Every ordinary implant gets a map entry, with its abutment or with null.
                if (cimp.hasAbutment()) {
                    implantHash.put(imp, cimp.getAbutment());
                } else {
                    implantHash.put(imp, null);
                }

                LinkedList<RxMatrix4d> matrices = cimp.getRxMatrices();
                if (matrices != null) {
                    impMatrices.put(imp, matrices);
                }

                // Export the crown id attribute
                CImplant crown = cimp.getCrown();
                if (crown != null) {
                    LinkedList<ImplantAttrib> implantAttribs = new LinkedList<ImplantAttrib>();
                    ImplantAttrib impAttrib = cimp.getImplantAttrib(9);
                    // When the implant has a crown but no type 9 attribute, a new one is built
                    // that links this implant ID to the crown's implant ID. An existing attribute
                    // is exported unchanged.
                    if (impAttrib == null) {
                        impAttrib = new ImplantAttrib();
                        impAttrib.setImplantID(cimp.getImplantId());
                        impAttrib.setAttribType(9);
                        impAttrib.setIntValue(crown.getImplantId());
                    }
                    implantAttribs.add(impAttrib);
                    impAttribHash.put(imp, implantAttribs);
                }

                if (cimp.hasSleeve()) {
                    sleeveHash.put(imp, cimp.getSleeve());
                }
            }
        }

        content.setImplants(implantHash);
        content.setImplantMatrices(impMatrices);

        // Attribute and sleeve maps are set only when they are non-empty, so otherwise the content
        // keeps whatever it held before.
        if (!impAttribHash.isEmpty()) {
            content.setImplantAttribs(impAttribHash);
        }
        if (!sleeveHash.isEmpty()) {
            content.setSleeves(sleeveHash);
        }

    }


    /**
     * Streams the server file into targetFile and returns its absolute path, or null when no
     * stream comes back, the written file is missing or a step throws. The finally block closes
     * the stream on every path.
     */
    private static String fetchAndWriteFileFromServer(ExportCase exportCase, String targetFile, String sourceFileOnServer) {
        String exportPath = null;
        IImagingProxy imagingProxy = exportCase.getImagingProxy();
        SerializableRmiInputStream tempFileStream = null;
        try {
            tempFileStream = imagingProxy.streamBinaryFileFromServerToClient(sourceFileOnServer);
            if (tempFileStream != null) {
                File newFile = FileTools.writeInputStreamToFile(new File(targetFile), tempFileStream);
                if (newFile != null && newFile.exists()) {
                    exportPath = newFile.getAbsolutePath();
                }
            }
        } catch (Exception ex) {
            RxLogWriter.LOG.catching(ex);
        } finally {
            if (tempFileStream != null) {
                try {
                    tempFileStream.close();
                } catch (Exception ex) {
                    RxLogWriter.LOG.catching(ex);
                }
            }
        }
        return exportPath;
    }

    /**
     * Vertices and indices are each read from a local file when their stored path exists on this
     * machine, and are fetched through the proxy otherwise. The mesh is written as STL to output,
     * and output's path is returned whenever nothing throws.
     */
    private static String fetchAndWriteVertsAndIndsFromServer(ExportCase exportCase, String targetFile, SurfaceOverlay soverlay, File output) {
        String exportPath = null;
        IImagingProxy imagingProxy = exportCase.getImagingProxy();

        try {

            String vertsPathOnServer = soverlay.getVerticesFile();
            String indsPathOnServer = soverlay.getIndicesFile();
            CSurfaceOverlay csoTemp = new CSurfaceOverlay(soverlay);
            byte[] vertBytes = null;

            // Fetch verts from client or from server
            File vertsFile = new File(vertsPathOnServer);
            if(vertsFile.exists() && vertsFile.isFile()) {
                vertBytes = FileTools.readAsBytes(vertsFile);
            }
            else {
                vertBytes = imagingProxy.getBinaryFile(vertsPathOnServer);
            }

            // With empty or missing bytes, the temporary overlay keeps whatever vertices it took
            // from soverlay in its constructor; the same holds for the indices below.
            if (vertBytes != null && vertBytes.length > 0) {
                csoTemp.setVerticesF(RxMeshTools.convertByteToFloatArray(vertBytes));
            }

            // Fetch inds from client or from server
            byte[] indiceBytes = null;
            File indicesFile = new File(indsPathOnServer);
            if(indicesFile.exists() && indicesFile.isFile()) {
                indiceBytes = FileTools.readAsBytes(indicesFile);
            }
            else {
                indiceBytes = imagingProxy.getBinaryFile(indsPathOnServer);
            }

            if (indiceBytes != null && indiceBytes.length > 0) {
                csoTemp.setAllIndices(RxMeshTools.convertByteToIntArray(indiceBytes));
            }
            // Vertices go in as points and the face indices as a flat array; the second argument
            // is passed as null.
            StlFileWriter.writeSTL(csoTemp.getVerticesAsPoint3f(), null, csoTemp.getAllIndices(), output);
            exportPath = output.getAbsolutePath();
        } catch (Exception ex) {
            RxLogWriter.LOG.catching(ex);
        }
        return exportPath;
    }

    /**
     * Turns the overlay's comment into a lowercased suffix for a name, e.g. comment "Upper Jaw"
     * with prefix "_" gives "_upper jaw". A null overlay, missing comment or empty comment gives
     * "" with no prefix, never null.
     */
    public static String getDetailPart(CSurfaceOverlay coverlay, String prefix) {
        String detail = "";
        // Fetch comment text from surfaceOverlay
        if (coverlay != null && coverlay.getSurfaceOverlay() != null) {
            detail = coverlay.getSurfaceOverlay().getCommentText();
            if (detail != null) {
                detail = detail.toLowerCase();
                if (detail.length() > 0) {
                    detail = prefix + detail;
                }
            }
        }
        return (detail != null) ? detail : "";
    }

    /**
     * Returns the list passed as the last argument of exportSurfaceOverlaySTL, which this method
     * never adds to directly; jaws pass null there, so only IO scans, separate teeth and tooth
     * navigation can contribute. A null name switches every group to its default prefixes. An
     * overlay whose exportSurfaceOverlaySTL call returns null is left out of the collected lists.
     * folderPath is dereferenced directly when teeth are united, so it must be non-null then.
     */
    public static LinkedList<CImplant> exportCSurfaceOverlays(CImageContent content, ExportCase exportCase,
                                                              LinkedList<CSurfaceOverlay> overlays, String name, String folderPath){
        LinkedList<CImplant> converted = new LinkedList<>();
        //<editor-fold desc="Export properties determine which parts of data should be exported">
        Vector<CSurfaceOverlay> teeth = new Vector<>();
        Vector<CSurfaceOverlay> jaws = new Vector<>();
        Vector<CSurfaceOverlay> toothNavigationInfo = new Vector<>();
        Vector<CSurfaceOverlay> fittedModelsAndGuides = new Vector<>();

        // Read once per call, it decides for every group except the united teeth whether files are
        // written or the copies are only recorded.
        boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

        // The tests run in a fixed order, so an overlay reporting both tooth and jaw lands only in
        // teeth. Anything failing the first three tests, such as plain scans and guides, falls
        // into fittedModelsAndGuides. Deleted overlays are dropped before classification and
        // appear nowhere in the result.
        for(CSurfaceOverlay coverlay: overlays){
            if(coverlay.isDeleted()){
                continue;
            }
            if(coverlay.isSegmentedTooth()){
                teeth.add(coverlay);
            }
            else if(coverlay.isSegmentedJaw()){
                jaws.add(coverlay);
            }
            else if(coverlay.isToothNavigationInfo()){
                toothNavigationInfo.add(coverlay);
            }
            else{
                fittedModelsAndGuides.add(coverlay);
            }
        }
        //</editor-fold>

        int stlCnt = 1;
        // stlCnt numbers IO scan files from 1 and keeps counting through tooth navigation;
        // fileNumber is scratch space reused for that number and later for tooth model labels.
        String fileNumber = null;

        // overlayHash collects the overlay copies in export order, and the two maps attach
        // matrices and attributes to those same copy objects. A map gets an entry only when there
        // is something non-empty to store.
        LinkedList<SurfaceOverlay> overlayHash = new LinkedList<>();
        HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> surfaceOverlayMatrices = new HashMap<>();
        HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> surfaceOverlayAttribs = new HashMap<>();

        SurfaceOverlay overlay = null;
        LinkedList<SurfOverlayAttr> overlayAttribs;
        // These are reused by every loop; each iteration resets stlName from name first, so no
        // prefix from a previous overlay carries over.
        String stlName = name, exportName = null, exportPath = null;

        //export jaws
        if(exportCase.includeSegmentedJaws() && !jaws.isEmpty()){
            for(CSurfaceOverlay coverlay: jaws){
                //create name for export file
                stlName = name;
                if(stlName==null){
                    stlName = "";
                }
                else{
                    stlName = stlName + "_";
                }
                // Overlay type 2 is named as the lower jaw and any other type as the upper jaw.
                // With name "case" this gives "case_" plus the LOWER_JAW constant plus ".stl";
                // with a null name it gives just the constant plus ".stl".
                exportName = stlName + (coverlay.getOverlayType()==2? ExportCase.LOWER_JAW:ExportCase.UPPER_JAW) + ".stl";

                overlay = new SurfaceOverlay(coverlay.getSurfaceOverlay()); //create copy with CSurfaceOverlay wrapped SurfaceOverlay
                overlayAttribs = copyOverlayAttribs(coverlay); //store attributes
                // Jaws never satisfy isSegmentedTooth because of the classification above, so in
                // this loop the rotation is always reset.
                if(!coverlay.isSegmentedTooth()){
                    overlay.setRotation(0); //set rotation angle to 0
                }

                // In viewer mode the copy and its attributes are recorded without writing a file,
                // clearing geometry file references or setting any OrthoStudio launch path.
                if(isViewer){
                    overlayHash.add(overlay);
                    if(!overlayAttribs.isEmpty()){
                        surfaceOverlayAttribs.put(overlay, overlayAttribs);
                    }
                }
                else{
                    if(!exportCase.isIncrementialUpdateEnabled()){ //if incremental update is disabled, always rewrite indices and vertices
                        overlay.setIndicesFile(null);
                        overlay.setVerticesFile(null);
                    }
                    // Jaws pass null as the collection argument, so nothing is gathered into
                    // converted for them.
                    exportPath = exportSurfaceOverlaySTL(exportCase, coverlay, exportName, folderPath, overlay, overlayAttribs, null);
                    if(exportPath!=null){ //export was successful
                        File exportFile = new File(exportPath);
                        // Only the bare file name is kept, so a returned path such as
                        // /exports/case_UPPER.stl is stored as case_UPPER.stl.
                        overlay.setOriginalFile(exportFile.getName()); //remember the export name to eventually map attributes

                        overlayHash.add(overlay); //store the exported overlay
                        if(!overlayAttribs.isEmpty()){ //if there are attributes
                            surfaceOverlayAttribs.put(overlay, overlayAttribs); //store them
                        }

                        // Launch paths are set only after a successful write; if several jaws
                        // share a type, the last one written wins.
                        if(exportCase.isOrthoStudioLaunch()){ //this export case is intended to launch OrthoStudio in the end
                            if(coverlay.getOverlayType()==2){
                                exportCase.setOrthoLaunchLowerJawFile(exportPath);
                            }
                            else{
                                exportCase.setOrthoLaunchUpperJawFile(exportPath);
                            }
                        }
                    }
                }
            }
        }

        //export IOScans
        if(exportCase.includeIOScans() && !fittedModelsAndGuides.isEmpty()){
            for(CSurfaceOverlay coverlay: fittedModelsAndGuides){
                //create name for export file
                stlName = name;
                // dataPosition 1 and 2 select the upper and lower default names and launch slots.
                // Any other value keeps the generic IOSCAN name and sets no launch path. When a
                // name is given, the position has no effect on the file name.
                int dataPosition = coverlay.getDataPosition();
                if(stlName==null){
                    stlName = ExportCase.IOSCAN;
                    if(dataPosition==1){
                        stlName = ExportCase.UPPER_IOSCAN;
                    }
                    else if(dataPosition==2){
                        stlName = ExportCase.LOWER_IOSCAN;
                    }
                }
                fileNumber = stlCnt+"";
                // The running counter keeps names distinct within this call: with name "case" the
                // first scan becomes "case_1" plus whatever getDetailPart appends plus ".stl", and
                // the second "case_2" and so on.
                exportName = stlName + "_" + fileNumber + getDetailPart(coverlay, "_") + ".stl";

                overlay = new SurfaceOverlay(coverlay.getSurfaceOverlay());
                overlayAttribs = copyOverlayAttribs(coverlay);
                // Fitted models and guides never satisfy isSegmentedTooth after classification, so
                // their rotation is always reset here.
                if(!coverlay.isSegmentedTooth()){
                    overlay.setRotation(0); //set rotation angle to 0
                }

                if(isViewer){
                    overlayHash.add(overlay);
                    if(!overlayAttribs.isEmpty()){
                        surfaceOverlayAttribs.put(overlay, overlayAttribs);
                    }
                }
                else{
                    if(!exportCase.isIncrementialUpdateEnabled()){ //if incremental update is disabled, always rewrite indices and vertices
                        overlay.setIndicesFile(null);
                        overlay.setVerticesFile(null);
                    }
                    // IO scans receive converted, so exportSurfaceOverlaySTL is handed the list
                    // that this method returns.
                    exportPath = exportSurfaceOverlaySTL(exportCase, coverlay, exportName, folderPath, overlay, overlayAttribs, converted);
                    if(exportPath!=null){ //export was successful
                        File exportFile = new File(exportPath);
                        overlay.setOriginalFile(exportFile.getName()); //remember the export name to eventually map attributes

                        overlayHash.add(overlay); //store the exported overlay
                        if(!overlayAttribs.isEmpty()){ //if there are attributes
                            surfaceOverlayAttribs.put(overlay, overlayAttribs); //store them
                        }

                        if(exportCase.isOrthoStudioLaunch()){ //this export case is intended to launch OrthoStudio in the end
                            if(dataPosition==2){
                                exportCase.setOrthoLaunchLowerIOScanFile(exportPath);
                            }
                            else if(dataPosition==1){
                                exportCase.setOrthoLaunchUpperIOScanFile(exportPath);
                            }
                        }
                    }
                }
                // The counter advances for every scan, including viewer mode and failed exports,
                // so a skipped file leaves a gap in the numbering rather than letting a number be
                // reused.
                stlCnt++;

                // Matrices are taken from the source overlay and keyed by its copy; this runs in
                // viewer mode as well and regardless of whether the file was written.
                if(exportCase.includeMeshOrientationAsMatrix()){
                    LinkedList<RxMatrix4d> matrices = coverlay.getRxMatrices();
                    if(matrices!=null && !matrices.isEmpty()){
                        surfaceOverlayMatrices.put(overlay, matrices);
                    }
                }
            }
        }

        if(exportCase.includeSegmentedTooth() && !teeth.isEmpty()){ //export tooth STLs
            // Each arch is merged into one STL file written here directly rather than through
            // exportSurfaceOverlaySTL, and this happens whether or not the viewer flag is set.
            if(exportCase.teethArchAsOne()){    //unite all upper teeth into one model and all lower teeth into another model
                Vector<CSurfaceOverlay> upperTeeth = new Vector<>();
                Vector<CSurfaceOverlay> lowerTeeth = new Vector<>();
                int upperTriangleCnt = 0, lowerTriangleCnt = 0;
                for(CSurfaceOverlay coverlay: teeth){
                    fileNumber = coverlay.getSurfaceOverlay().getModel();
                    // An overlay counts as upper when ToothMask recognises its label as upper or
                    // it is an already united upper model. Every other label goes to the lower
                    // arch, including a united lower model or an unrecognised label. Counts are
                    // summed first because the STL header below needs the total before any
                    // triangle data.
                    if(ToothMask.isUpperTeeth(fileNumber, 0) || fileNumber.equals("UNITED UPPER TEETH")){
                        upperTriangleCnt+=coverlay.getTriangleCount();
                        upperTeeth.add(coverlay);
                    }
                    else{
                        lowerTriangleCnt+=coverlay.getTriangleCount();
                        lowerTeeth.add(coverlay);
                    }
                }
                // Binary STL begins with an 80-byte header, left zero-filled here, followed by a
                // 32-bit little-endian triangle count and then the triangle records.
                byte[] stlBytes = new byte[80];
                FileOutputStream baisUpper = null, baisLower = null;
                DataOutputStream disUpper = null, disLower = null;

                try {
                    if(!upperTeeth.isEmpty()){ //set the model name, this will finally be exported as file name
                        // Only the first upper tooth is copied and only its attributes are kept;
                        // the copy is then renamed and retyped to stand for the whole arch.
                        overlay = new SurfaceOverlay(upperTeeth.firstElement().getSurfaceOverlay()); //create copy with CSurfaceOverlay wrapped SurfaceOverlay
                        overlayAttribs = copyOverlayAttribs(upperTeeth.firstElement()); //store attributes

                        if(name==null){
                            exportName = ExportCase.UPPER_TEETH + ".stl";
                        }
                        else{
                            exportName = name + "_" + ExportCase.UPPER_TEETH + ".stl";
                        }
                        // Shortens a doubled trailing separator by one character, so "out//"
                        // becomes "out/". A single trailing separator is left as is, and three
                        // would leave two.
                        if(folderPath.endsWith(FileTools.getFileSeparator()) && folderPath.substring(0,folderPath.length()-1).endsWith(FileTools.getFileSeparator())){
                            folderPath = folderPath.substring(0,folderPath.length()-1);
                        }
                        overlay.setOriginalFile(exportName);
                        overlay.setModel("UNITED UPPER TEETH");
                        overlay.setOverlayType(4);
                        overlay.setCommentText("United on export");
                        overlay.setRotation(0); //set rotation angle to 0
                        // The united copy is recorded before the file is opened, so it is part of
                        // the collected lists whatever happens during writing.
                        overlayHash.add(overlay);
                        if(!overlayAttribs.isEmpty()){
                            surfaceOverlayAttribs.put(overlay, overlayAttribs);
                        }

                        // A separator is added only when folderPath lacks one; with / as
                        // separator, both "out" and "out/" give "out/" followed by the file name.
                        if(folderPath.endsWith(FileTools.getFileSeparator())){
                            exportPath = folderPath + exportName;
                        }
                        else{
                            exportPath = folderPath + FileTools.getFileSeparator() + exportName;
                        }
                        baisUpper = new FileOutputStream(exportPath);
                        // The 1 MiB buffer batches the many small writes of triangle data into
                        // larger file writes.
                        disUpper = new DataOutputStream(new BufferedOutputStream(baisUpper,1048576));
                        disUpper.write(stlBytes);
                        // The summed count is divided by three and written low byte first: a sum
                        // of 600 gives 200, written as the bytes 200, 0, 0, 0.
                        // DataOutputStream.write(int) keeps only the low 8 bits, so each masked
                        // and shifted value yields exactly one byte.
                        int triangles = upperTriangleCnt/3;
                        disUpper.write(triangles & 0xff);
                        disUpper.write((triangles & 0xff00) >> 8);
                        disUpper.write((triangles & 0xff0000) >> 16);
                        disUpper.write((triangles & 0xff000000) >> 24);
                        // Each tooth's triangle records are appended to the same stream, so their
                        // total must match the count already written in the header.
                        for(CSurfaceOverlay coverlay: upperTeeth){
                            StlFileWriter.writeSTLToOutputStream(coverlay.getExportCoords(), null, null, disUpper, coverlay.getTriangleCount());
                        }
                        if(exportCase.isOrthoStudioLaunch()) {
                            exportCase.setOrthoLaunchUpperTeethFile(exportPath);
                        }
                    }

                    // The lower arch is built the same way, except that it also clears the
                    // geometry file references when incremental update is disabled.
                    if(!lowerTeeth.isEmpty()){ //set the model name, this will finally be exported as file name
                        overlay = new SurfaceOverlay(lowerTeeth.firstElement().getSurfaceOverlay()); //create copy with CSurfaceOverlay wrapped SurfaceOverlay
                        overlayAttribs = copyOverlayAttribs(lowerTeeth.firstElement()); //store attributes

                        if(name==null){
                            exportName = ExportCase.LOWER_TEETH + ".stl";
                        }
                        else{
                            exportName = name + "_" + ExportCase.LOWER_TEETH + ".stl";
                        }

                        if(folderPath.endsWith(FileTools.getFileSeparator()) && folderPath.substring(0,folderPath.length()-1).endsWith(FileTools.getFileSeparator())){
                            folderPath = folderPath.substring(0,folderPath.length()-1);
                        }
                        overlay.setOriginalFile(exportName);

                        if(!exportCase.isIncrementialUpdateEnabled()){ //if incremental update is disabled, always rewrite indices and vertices
                            overlay.setIndicesFile(null);
                            overlay.setVerticesFile(null);
                        }
                        overlay.setModel("UNITED LOWER TEETH");
                        overlay.setOverlayType(4);
                        overlay.setCommentText("United on export");
                        overlay.setRotation(0); //set rotation angle to 0
                        overlayHash.add(overlay);
                        if(!overlayAttribs.isEmpty()){
                            surfaceOverlayAttribs.put(overlay, overlayAttribs);
                        }

                        if(folderPath.endsWith(FileTools.getFileSeparator())){
                            exportPath = folderPath + exportName;
                        }
                        else{
                            exportPath = folderPath + FileTools.getFileSeparator() + exportName;
                        }

                        baisLower = new FileOutputStream(exportPath);
                        disLower = new DataOutputStream(new BufferedOutputStream(baisLower,1048576));
                        disLower.write(stlBytes);
                        int triangles = lowerTriangleCnt/3;
                        disLower.write(triangles & 0xff);
                        disLower.write((triangles & 0xff00) >> 8);
                        disLower.write((triangles & 0xff0000) >> 16);
                        disLower.write((triangles & 0xff000000) >> 24);
                        for(CSurfaceOverlay coverlay: lowerTeeth){
                            StlFileWriter.writeSTLToOutputStream(coverlay.getExportCoords(), null, null, disLower, coverlay.getTriangleCount());
                        }
                        if(exportCase.isOrthoStudioLaunch()) {
                            exportCase.setOrthoLaunchLowerTeethFile(exportPath);
                        }
                    }
                }
                catch(Exception e){

                }
                finally {
                    // Data streams are closed before the raw file streams so buffered bytes reach
                    // the files first. A failing close is logged, and the remaining closes in this
                    // block are then skipped.
                    try{
                        if(disUpper!=null){
                            disUpper.close();
                        }
                        if(disLower!=null){
                            disLower.close();
                        }
                        if(baisUpper!=null){
                            baisUpper.close();
                        }
                        if(baisLower!=null){
                            baisLower.close();
                        }
                    }
                    catch(Exception exc){
                        RxLogWriter.LOG.error(exc);
                    }
                }
            }
            else{
                for(CSurfaceOverlay coverlay: teeth){
                    fileNumber = coverlay.getSurfaceOverlay().getModel(); //for fdi tooth labels in tooth segmentation
                    stlName = name;

                    // An already united model keeps its label as the whole file name, so UNITED
                    // UPPER TEETH becomes "UNITED UPPER TEETH.stl" unless the conversion below
                    // changes it. Other teeth get the name and TOOTH prefix before their label.
                    if(fileNumber.equals("UNITED UPPER TEETH") || fileNumber.equals("UNITED LOWER TEETH")){
                        stlName = "";
                    }
                    else{
                        if(stlName==null){
                            stlName = ExportCase.TOOTH + "_";
                        }
                        else{
                            stlName = name + "_" + ExportCase.TOOTH + "_";
                        }
                    }
                    // The label is converted with ToothMask.convertPermanentToothLabel only when
                    // this setting reads 1; otherwise the model label is used unchanged.
                    int toothSystem = RxSettings.getGN(100, 0);
                    if(toothSystem== 1){
                        fileNumber = ToothMask.convertPermanentToothLabel(fileNumber, 0);
                    }
                    exportName = stlName + fileNumber + ".stl";

                    overlay = new SurfaceOverlay(coverlay.getSurfaceOverlay()); //create copy with CSurfaceOverlay wrapped SurfaceOverlay
                    overlayAttribs = copyOverlayAttribs(coverlay); //store attributes

                    // Every overlay here is a segmented tooth, so this test never resets the
                    // rotation and the copy keeps its original angle.
                    if(!coverlay.isSegmentedTooth()){
                        overlay.setRotation(0); //set rotation angle to 0
                    }
                    if(isViewer){
                        overlayHash.add(overlay);
                        if(!overlayAttribs.isEmpty()){
                            surfaceOverlayAttribs.put(overlay, overlayAttribs);
                        }
                    }
                    else{
                        //if incremental update is disabled, always rewrite indices and vertices
                        if(!exportCase.isIncrementialUpdateEnabled()){
                            overlay.setIndicesFile(null);
                            overlay.setVerticesFile(null);
                        }
                        exportPath = exportSurfaceOverlaySTL(exportCase, coverlay, exportName, folderPath, overlay, overlayAttribs, converted);
                        if(exportPath!=null){ //export was successful
                            File exportFile = new File(exportPath);
                            overlay.setOriginalFile(exportFile.getName()); //remember the export name to eventually map attributes

                            overlayHash.add(overlay); //store the exported overlay
                            if(!overlayAttribs.isEmpty()){ //if there are attributes
                                surfaceOverlayAttribs.put(overlay, overlayAttribs); //store them
                            }
                        }
                    }
                    // As for IO scans, matrices are taken from the source overlay and keyed by its
                    // copy, in viewer mode as well.
                    if(exportCase.includeMeshOrientationAsMatrix()){
                        LinkedList<RxMatrix4d> matrices = coverlay.getRxMatrices();
                        if(matrices!=null && !matrices.isEmpty()){
                            surfaceOverlayMatrices.put(overlay, matrices);
                        }
                    }
                }
            }
        }

        if(exportCase.includeToothNav() && !toothNavigationInfo.isEmpty()){
            //create name for export file
            String toothNumber;
            // The file name uses the overlay's model as tooth number: name "case" and model "36"
            // give "case_" plus TOOTH_NAV plus "_36.stl". The counter is not part of the name, so
            // two overlays with the same model get the same file name. Rotation is kept and
            // geometry file references are never cleared in this group.
            for(CSurfaceOverlay coverlay: toothNavigationInfo){
                stlName = name;
                toothNumber = coverlay.getModel();
                if(stlName==null){
                    stlName = ExportCase.TOOTH_NAV + "_" + toothNumber;
                }
                else{
                    stlName = name + "_" + ExportCase.TOOTH_NAV + "_" + toothNumber;
                }
                fileNumber = stlCnt+"";
                exportName = stlName + ".stl";

                overlay = new SurfaceOverlay(coverlay.getSurfaceOverlay());
                overlayAttribs = copyOverlayAttribs(coverlay);

                if(isViewer){
                    overlayHash.add(overlay);
                    if(!overlayAttribs.isEmpty()){
                        surfaceOverlayAttribs.put(overlay, overlayAttribs);
                    }
                }
                else{
                    exportPath = exportSurfaceOverlaySTL(exportCase, coverlay, exportName, folderPath, overlay, overlayAttribs, converted);
                    if(exportPath!=null){ //export was successful
                        File exportFile = new File(exportPath);
                        overlay.setOriginalFile(exportFile.getName()); //remember the export name to eventually map attributes

                        overlayHash.add(overlay); //store the exported overlay
                        if(!overlayAttribs.isEmpty()){ //if there are attributes
                            surfaceOverlayAttribs.put(overlay, overlayAttribs); //store them
                        }
                    }
                }
                stlCnt++;
            }
        }

        // With a null content, the collected copies, matrices and attributes go nowhere, and only
        // converted reaches the caller.
        if(content!=null){
            content.setCSurfaceOverlays(overlayHash);
            content.setSurfaceOverlayMatrices(surfaceOverlayMatrices);
            content.setSurfaceOverlayAttribs(surfaceOverlayAttribs);
        }
        return converted;
    }
	
	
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
	
    


    /**
     * Creates new image operations from the given cloud objects.
     * @param imagingProxy
     * @param ownerImageId
     * @param importedImageExists
     * @param oppojos
     * @param cdimage
     * @param localOrExternalUser
     * @return
     */
    public static LinkedList<CImageOp> importImageOperations(IImagingProxy imagingProxy, int ownerImageId, boolean importedImageExists, LinkedList<CImageOpPOJO> oppojos, CDecodedImage cdimage, CUser localOrExternalUser){
        // The result keeps the order of oppojos, with one operation per element. An empty input
        // gives an empty list, and a null input throws when the loop starts.
        LinkedList<CImageOp> newCImageOps = new  LinkedList<CImageOp>();
        CImageOp cimop = null;
        /**
         * Create local, unmanaged (no instance exists in iServer database yet) ImageOperations from Cloud objects (CImageOpPOJO) 
         */
        for(CImageOpPOJO oppojo : oppojos) {
        	ImageOperation imop = null;
            imop =  new ImageOperation();
        	// Without a user, the updater is left at whatever a new ImageOperation holds.
        	if(localOrExternalUser != null) { 
        		imop.setUpdatedBy(localOrExternalUser.getPersonID());
        	}
            // Code, date, time, status and annotation number are copied from the cloud object as
            // they are. Unlike importImplants2d, this keeps the cloud timestamps.
            imop.setOperationCode(oppojo.getOperationCode());
        	imop.setUpdatedDate(oppojo.getUpdatedDate());
        	imop.setUpdatedTime(oppojo.getUpdatedTime());
        	imop.setStatus(oppojo.getStatus());
        	imop.setAnnotationNumber(oppojo.getAnnotationNumber());
        	if(imop != null) {
	        	// The cloud object's parameters travel with the operation into the CImageOp
	        	// wrapper, and no id is assigned here.
	        	cimop = new CImageOp(imop, oppojo.getImageOpParams());
	        	newCImageOps.add(cimop);
        	}
        }
		return newCImageOps;
	}
    
    /**
     * 
     * @param cimage image whose existing operations are marked as removed
     * @param newCimageOps operations that arrive
     * @return the image's existing operations set as removed, followed by newCimageOps
     */
    public static LinkedList<CImageOp> subtractExistingImageOperations(CImage cimage, LinkedList<CImageOp> newCimageOps){
    	LinkedList<CImageOp> cimageOps = new LinkedList<CImageOp>();
        try{
        	// The objects held by cimage are marked in place, and those same references are then
        	// added to the result.
        	LinkedList<CImageOp> existingImageOps = cimage.getImageOps();
        	if(existingImageOps != null && !existingImageOps.isEmpty()) {
            	for(CImageOp imageOp : existingImageOps) {
            		imageOp.setStatus(3); // removed
            	}
            	cimageOps.addAll(existingImageOps);
        	}
        }catch(Exception e) {
			RxLogWriter.LOG.info("Cloud exception while parsing incoming imageoperations: " + e.getMessage());
		}
        // For example, two existing operations and one new one give three entries, and only the
        // first two are marked removed.
        if(newCimageOps != null && !newCimageOps.isEmpty()) {
        	cimageOps.addAll(newCimageOps); 
        }
		return cimageOps;
	}
    
    /**
     * 
     * @param cimage image whose existing implants are marked as removed
     * @param newCimplants implants that arrive
     * @return the image's existing implants set as removed, followed by newCimplants
     */
    public static LinkedList<CImplant> subtractExistingImplants2d(CImage cimage, LinkedList<CImplant> newCimplants){
    	LinkedList<CImplant> cimplants = new LinkedList<CImplant>();
        try{
        	LinkedList<CImplant> existingCImplants = cimage.getImplants();
        	if(existingCImplants != null && !existingCImplants.isEmpty()) {
            	for(CImplant cimplant : existingCImplants) {
            		// Null wrappers and wrappers without an implant are not marked, but the addAll
            		// below still copies them into the result.
            		if(cimplant != null && cimplant.getImplant() != null) {
            			cimplant.getImplant().setStatus(3);
            		}
            	}
            	cimplants.addAll(existingCImplants);
        	}
        }catch(Exception e) {
			RxLogWriter.LOG.info("Cloud exception while parsing incoming imageoperations: " + e.getMessage());
		}
        if(newCimplants != null && !newCimplants.isEmpty()) {
        	cimplants.addAll(newCimplants); 
        }
		return cimplants;
	}
    
    /**
     * 
     * @param implantPojos implants from the cloud
     * @param localOrExternalUser user set as the updater, if given
     * @return new implants with reset ids and timestamps
     */
    public static LinkedList<CImplant> importImplants2d(LinkedList<CImplantPOJO> implantPojos, CUser localOrExternalUser){
    	Implant implant = null;
    	LinkedList<CImplant> newCImplants = new  LinkedList<CImplant>();
        
    	CImplant cimp;
        // A null list throws here, and an empty list gives an empty result.
        for(CImplantPOJO imppojo : implantPojos) {
        	// Null pojos and pojos without an implant are dropped, so the result can be shorter
        	// than the input.
        	if(imppojo != null && imppojo.getImplant() != null) {
        		// A new Implant is built from the cloud implant, and the fields below are then
        		// reset on that new object.
        		implant = new Implant(imppojo.getImplant());

            	if(localOrExternalUser != null) { 
            		implant.setUpdatedBy(localOrExternalUser.getPersonID());
            	}
            	// Timestamps, implant id and image id are all zeroed, so no identity from the
            	// cloud side carries over to the new implant.
            	implant.setUpdatedDate(0); 
            	implant.setUpdatedTime(0);
            	implant.setImplantID(0); 
            	implant.setImageID(0);
            	if(implant != null) {
    	        	cimp = new CImplant(implant);
    	        	newCImplants.add(cimp);
            	}
        	}
        }
		return newCImplants;
	}
    
        
    public static String exportOrthoStudioLauchValues(CPatient cpatient, CImage converted, String exportPath, IImagingProxy imagingProxy) throws Exception {
        // Only this bare file name is returned to the caller, while the full path built below is
        // used for writing.
        String INTEGRATION_XML_FILENAME = "import.xml";
        // If either the image or the patient is null, nothing is written and null is returned.
        if(converted != null && cpatient != null) {
            
            // One ExportCase collects the patient data and the include flags, is used for the
            // overlay export, and then writes the launch XML with those same settings.
            ExportCase exportCase = new ExportCase(imagingProxy);
            exportCase.setIsOrthoStudionLauch(true);
            exportCase.setOrthoLaunchPatientInfo(cpatient.getPersonID(), cpatient.getFirstName(), cpatient.getLastName(), cpatient.getBirthDateAsInt());
            exportCase.setIncludeSegmentedJaws(true);
            exportCase.setIncludeIOScans(true);
            exportCase.setIncludeSegmetedTooth(true, true);
            // Surface overlays from the converted image are written under exportPath through the
            // same exportCase, with the null arguments passed as they stand.
            exportCSurfaceOverlays(null, exportCase, converted.getCSurfaceOverlays(), null, exportPath);
            
            /**
             * create RECS.xml if 4D recordings exist.
             */
            ArrayList<Record> records = converted.getJawTrackingRecords();
                    
            // RECS.xml is written only when the image has at least one record. Its full path is
            // then registered on exportCase so the launch XML can refer to it.
            if(records != null && !records.isEmpty()) {
                RecordingsXML rXML = new RecordingsXML(records);
                byte[] recBytes = FileTools.convertObjectToByteArray(rXML);
                String  recExportName = null;
                // A separator is added only when the path lacks one. For example, "/out" and
                // "/out/" both give "/out/RECS.xml".
                if (exportPath.endsWith(FileTools.getFileSeparator())) {
                    recExportName = exportPath + "RECS.xml";
                }else{
                    recExportName = exportPath + FileTools.getFileSeparator() + "RECS.xml";
                }
                FileTools.writeByteArr(recExportName, recBytes, false);
                exportCase.setOrthoLaunch4DTrackingFile(recExportName);
            }
            String  xmlExportName = null;
            // An empty path yields the bare "import.xml", which is a relative name.
            if (exportPath == null || exportPath.isEmpty() || exportPath.endsWith(FileTools.getFileSeparator())) {
                xmlExportName = exportPath + INTEGRATION_XML_FILENAME;
            }else{
                xmlExportName = exportPath + FileTools.getFileSeparator() + INTEGRATION_XML_FILENAME;
            }
            // The launch XML is written last, after any recordings file has been registered on
            // exportCase.
            exportCase.createOrthoLauchXML(xmlExportName);
            return INTEGRATION_XML_FILENAME;
        }
        return null;
    }
    

	/**
	 * Writes a sample ortho studio launch file to orth.xml.
	 */
	public static void writeOrthoStudioLauchXML() throws Exception {
	    // Create a serializer instance.
	    Serializer serializer = new Persister(new Format("<?xml version=\"1.0\" ?>"));

	    // Every value below is a fixed sample, so each run writes the same content.
	    OrthoLauchXML xml = new OrthoLauchXML();
	    xml.setCustomizationId("TALTALOR");
	    xml.setPatientId("12345");
	    xml.setFirstName("Millie");
	    xml.setSecondName("Vanilli");
	    xml.setBirthDate("19780612");
	    xml.setUpperJawFile("upperJaw.stl");
	    xml.setLowerJawFile("lowerJaw.stl");
	    xml.setUpperBoneFile("upperBone.stl");
	    xml.setLowerBoneFile("lowerBone.stl");
	    xml.setUpperRootsFile("upperRoots.stl");
	    xml.setLowerRootsFile("lowerRoots.stl");
	    // The tracking file is set to an empty string, so the sample names no recordings file.
	    xml.set4DTrackingFile("");
	    
	    

	    // This is a relative name, so the file lands in the working directory and FileOutputStream
	    // replaces any existing file.
	    String  recExportName = "orth.xml";
	    FileOutputStream fos = new FileOutputStream(recExportName);

	    serializer.write(xml, fos);
	}
	
	/**
	 * Packs given image to a new image group.
	 * @param ownerCImage
	 * @param groupType
	 * @param name group name, a time stamp if null
	 * @return
	 */
	public static CImageGroup createNewImageGroupForImage(CImage ownerCImage, int groupType, String name) {
		// A null name is replaced by a time stamp from RxTimeTools.
		CImageGroup groupOfCurrentSegment = new CImageGroup(groupType, name == null ? RxTimeTools.getTimeStamp() : name);
		RxLogWriter.LOG.debug("Created new image group . owner segment: " + ownerCImage.getImageID());
		// The group is attached to the owner image before its element is added. The result is that
		// the image owns the group, and the group's one element points back at the image's own id.
		ownerCImage.addOwnedImageGroup(groupOfCurrentSegment);
		ImageGroupElem element = groupOfCurrentSegment.addNewGroupElement(ownerCImage.getImageID());
		// Position 0 puts the owner image first in its group.
		element.setGroupPosition(0);
		
		return groupOfCurrentSegment;
	}
	
}
