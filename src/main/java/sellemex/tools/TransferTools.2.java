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
package sellemex.tools;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CRxMatrix4d;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.RawImage;
import sellemex.melmetra.Annotation;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageGroupElem;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.RxMatrix4d;
import sellemex.melmetra.SurfaceOverlay;

import solmetra.tools.PermissionTokenTool;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Every shown member is static and the class has no fields, so each call's result depends only on
 * its arguments and the proxy it is given.
 */
public class TransferTools
{ /** Base imaging transfer tools */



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
	
}
