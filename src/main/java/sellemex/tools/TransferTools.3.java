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
package sellemex.tools;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CBoneSegment;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.Annotation;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageGroupElem;
import sellemex.melmetra.ImageInfo;

public class TransferTools {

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
	
}
