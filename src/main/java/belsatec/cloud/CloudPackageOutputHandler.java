/*
 * Builds a cloud case package on disk: image, attachment and 3D model files are written into the
 * case folder, and the metadata describing them is collected into a 2D and a 3D content object
 * that are finally serialized to an XML file. Callers construct the handler for one case, run
 * compileCloudContent2DAndFiles, then compileCloudContent3D when a 3D part is sent, and last
 * writeCloudCaseXmlToCaseFolder. The 2D pass fills m_listOfCadcamCases, which the 3D pass hands to
 * the 3D content when a CAD/CAM case is selected, so that order matters. Both passes also set the
 * case data type, and the later call's value is the one left on the case.
 */
package belsatec.cloud;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DatabaseController;
import belsatec.tools.DbTools;
import belsatec.tools.ImageLoadTools;
import belsatec.tools.ImagePaintTools;
import belsatec.tools.STLSplitter;
import belsatec.ui.ImageControlHandler;

import ralradex.interfaces.IProgressMonitor;
import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import valroro.service.DcmImage;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.cloud.CImplantPOJO;
import sellemex.iserver.IImagingProxy;
import sellemex.second_opinion.SecondOpinionTools;
import sellemex.tools.CImageOpPOJO;
import sellemex.tools.CImagePOJOLists;
import sellemex.tools.CloudContent;
import sellemex.tools.CloudContent3D;
import sellemex.tools.DicomTools;
import sellemex.tools.ExportCase;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.tools.PLYObjectJ3D;
import sellemex.tools.RxMeshTools;
import sellemex.tools.TransferTools;
import sellemex.types.CAnnotation;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.RawImage;
import sellemex.melmetra.Annotation;
import sellemex.melmetra.AnnotationVertex;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;

import solmetra.melmetra.Person;

/**
 * One instance serves one case, because the case id, folder, flags and both content objects are
 * fixed or accumulated in fields across the compile and write calls.
 */
public class CloudPackageOutputHandler {
	private IRxApplication m_App;
	private CloudContent m_cloudContent2D;
	private CloudContent3D m_cloudContent3D;
	/**
	 * Maps an image instance UID to the file name written for it; filled only for images of
	 * subtype 130 in the 2D pass and read by the 3D pass.
	 */
	private Hashtable<String, String> m_listOfCadcamCases = new Hashtable<String, String>();
	/**
	 * Target folder for every exported file; other paths are built by appending the platform file
	 * separator and a file name to it.
	 */
	private String m_caseFolder;
	private String m_caseId;
	private long m_caseTimestamp;
	private ICloudSteward m_CloudSteward2d;
	private ICloudSteward m_CloudSteward3d;
	private IImagingProxy m_ImagingProxy;
	/**
	 * When false, incremental update is used: updates to a linked case export only metadata for
	 * unprocessed 2D images, and the 3D pass skips re-exporting the volume.
	 */
	private boolean m_isBwCompatibilitySelected;
	/**
	 * When true, processed images exported as PNG report a bit depth of at most 8 in their image
	 * info.
	 */
	private boolean m_isSendToMobile;
	/**
	 * Chooses which files exportSeparateSurfaceModels writes for each surface model that is not
	 * OBJ or grid-based: a PLY file, an STL file, or both.
	 */
	public enum ExportType {PLY, STL, PLY_AND_STL};
	private CCloudCase m_caseObj;
	
	
	/**
	 * Only stores references; the case id and the imaging proxy are read once here and reused by
	 * every later call.
	 */
	public CloudPackageOutputHandler(CCloudCase caseObj, IRxApplication app, ICloudSteward cloudSteward2d, ICloudSteward cloudSteward3d, String caseFolder, long caseTimestamp, boolean isBwCompatibilitySelected, boolean isSendToMobile) {
		m_caseObj = caseObj;
		m_caseId = caseObj.getCaseId();
		m_App = app;
		m_ImagingProxy = app.getImagingProxy();
		m_CloudSteward2d = cloudSteward2d;
		m_CloudSteward3d = cloudSteward3d;
		m_caseFolder = caseFolder;
		m_caseTimestamp = caseTimestamp;
		m_isBwCompatibilitySelected = isBwCompatibilitySelected;
		m_isSendToMobile = isSendToMobile;
	}

	/**
	 * Shorthand for the full overload with every CAD/CAM, summary and PTS option turned off and
	 * updateDataType set to true.
	 */
	public void compileCloudContent2DAndFiles(boolean sendAsEmailLink, boolean includeViewerInPackage, String notes, 
			boolean processedImage, boolean useOnlyMainSDImage, boolean sendInDicomFormat, boolean anonymizeNameOnly) {
		compileCloudContent2DAndFiles(sendAsEmailLink, includeViewerInPackage, notes, processedImage, false, false, false, false, useOnlyMainSDImage, sendInDicomFormat, true, anonymizeNameOnly);
	}
	
	/**
	 * Handles preparing of CloudContent2D object, and exports image files to Cloud package folder
	 * @param sendAsEmailLink - if true, case is sent by email
	 * @param includeViewerInPackage - if true, viewer is included in package
	 * @param notes - the text message that is sent with the case
	 * @param processedImage - should the image be annotated/measured already before export?
	 * @param isSendCadcamCaseSelected 
	 * @param useOnlyMainSDImage 
	 * @param include3ShapeSummaryFile
	 */
	public void compileCloudContent2DAndFiles(boolean sendAsEmailLink, boolean includeViewerInPackage, String notes, 
			boolean processedImage, boolean isSendCadcamCaseSelected, boolean includeSummaryXml, boolean include3ShapeSummaryFile, boolean includePtsFiles, boolean useOnlyMainSDImage, boolean sendInDicomFormat, boolean updateDataType, boolean anonymizeNameOnly) {
		// Attachments are gathered separately first, so that order XMLs and CAD/CAM files follow
		// the regular images in the combined list below.
		LinkedList<CDecodedImage> attachmentList = new LinkedList<CDecodedImage>();
		LinkedList<CDecodedImage> imageList = m_caseObj.getImageList();
		CImage cadcamCaseCImage = m_caseObj.getCadcamCaseCImage();
		
		LinkedList<CDecodedImage> imagesAndAttachments = new LinkedList<CDecodedImage>();
		
		if (imageList!=null) {
			// With useOnlyMainSDImage only the first image of the case list is exported; all
			// others are ignored.
			if (useOnlyMainSDImage) {
				imagesAndAttachments.add(imageList.getFirst());
			} else {
				imagesAndAttachments.addAll(imageList);
			}
		}
		
		LinkedList<CDecodedImage> attachments = m_caseObj.getAttachmentList();
		if (attachments!=null) {
			for (CDecodedImage cdImage : attachments) {			
				attachmentList.add(cdImage);
				// A subtype 141 attachment pulls in the order XML whose image id is stored on it,
				// but only when the package is not sent as an e-mail link.
				if (!sendAsEmailLink && cdImage.getImageInfo().getImageSubType()==141) {
					// if not sending email, export order xmls also
					CDecodedImage orderXmlCImage = getOrderXmlByPdfCImage(cdImage.getCImage());
					if (orderXmlCImage!=null) {
						attachmentList.add(orderXmlCImage);
					}
				}
			}
		}
		// add ENACT files to attachmentList
		if (cadcamCaseCImage!=null) {
			// The files added here depend on the CAD/CAM case image; summary files are found
			// through attribute 1102 or 1105 on it, and PTS files are written straight to the case
			// folder rather than added to the list.
			if (isSendCadcamCaseSelected) {
				CDecodedImage cadCamCaseImage = new CDecodedImage(cadcamCaseCImage);
				attachmentList.add(cadCamCaseImage);
			}
			if (includeSummaryXml) {
				CDecodedImage summaryXmlImage = getSummaryXml(cadcamCaseCImage, 1102);
				if (summaryXmlImage!=null) {
					attachmentList.add(summaryXmlImage);
				}
			}
			if (include3ShapeSummaryFile) {
				CDecodedImage summaryXmlImage = getSummaryXml(cadcamCaseCImage, 1105);
				if (summaryXmlImage!=null) {
					attachmentList.add(summaryXmlImage);
				}
			}
			if (includePtsFiles) {
				exportPtsFiles(cadcamCaseCImage);
			}
		}
		
		// Every case image gets a chance to write its attribute 2050 file into the folder,
		// whichever images are exported below.
		List<CDecodedImage> cdiList = m_caseObj.getImageList();
		if (cdiList!=null) {
			for (CDecodedImage cdi : cdiList) {
				exportSOAnnotationsFile(cdi.getCImage());
			}
		}
		
		if (attachmentList!=null && attachmentList.size()>0) {
			imagesAndAttachments.addAll(attachmentList);
		}
		
		// Counts images plus attachments before the loop; the count is read inside the loop for
		// the empty-case description branch.
		int imageListSize = imagesAndAttachments.size();
		m_cloudContent2D = new CloudContent();
		Person person = new Person(m_caseObj.getPatient());
		String externalId = person.getExternalID();
		// The external id is prefixed once only: "P123" with store id "42" becomes "pmc42_P123",
		// while an id that already starts with "pmc" is left as it is, so repeated exports do not
		// stack prefixes.
		if (externalId!=null && !externalId.startsWith("pmc")) {
			// prefix the external id with the KonaKart id
			String konakartId = m_caseObj.getKonakartId();
			person.setExternalID("pmc" + konakartId + "_" + externalId);
		}
		
		m_cloudContent2D.setPatient(person);
		LinkedList<ImageInfo> iis = new LinkedList<ImageInfo>();
		LinkedList<CImagePOJOLists> pojoLists = new LinkedList<CImagePOJOLists>();
		// Shared across all images of this export, so images that carried the same old type 171
		// UID all receive the same newly generated UID.
		HashMap<String, String> oldSmartpanUIDtoNew = new HashMap<String, String>();
		if (imagesAndAttachments!=null && !imagesAndAttachments.isEmpty()) {
			for (CDecodedImage listdImg : imagesAndAttachments) {
				// Type 9 entries are attachments and are never decoded; for other images a
				// thumbnail is replaced by the full-size image before any painting or encoding.
				if (listdImg.getImageType()!=9) {
					try {
						// When isSmileDesignCase() holds and a processed image is already present,
						// that image is kept instead of being replaced by a full-size reload.
						if (m_caseObj.isSmileDesignCase() && listdImg.getProcessedImage()!=null) {
							RxLogWriter.LOG.info("Not re-setting image and processed image data for SD export image"); // keep instance (UID), just replace image data 
						} else {
							boolean success = getFullSizedImage(listdImg);
							if (!success) {
								RxLogWriter.LOG.info("Failed to populate fullSize image: " + listdImg.getImageID());
							}
						}
					} catch (Exception e) {
						RxLogWriter.LOG.catching(e);
					}
				}
				
				

				CImagePOJOLists pojoList = new CImagePOJOLists();
				CImage img = listdImg.getCImage();
				
				
				boolean isUpdateToExistingCase = m_caseObj.isUpdateToExistingCaseInChain();
				boolean exportOnlyIncrementalData = false;
				
				// If this is a linked case AND the image has not been processed AND incremential update is in use, then only significant metadata is exported for cloud app.
				if (isUpdateToExistingCase && !processedImage && !m_isBwCompatibilitySelected) {
					exportOnlyIncrementalData = true;
				}
				pojoList.setImageID(img.getImageID());
				ImageInfo cur = null;
				byte arrImage[] = null;
				try {
					// An image id of -100 marks a temporary image whose bytes are already in
					// memory; every other image has its original bytes fetched from the imaging
					// service.
					if (img.getImageID()!=-100) {
						arrImage = m_ImagingProxy.getOrigImageData(img);
					} else {
						arrImage = img.getArrImage(); // temporary image, image data already available
					}
				} catch (Exception e) {
					RxLogWriter.LOG.info("Error: Exception occurred while fetching cloud file bytes. File not included to cloud package.");
					RxLogWriter.LOG.catching(e);
					// A fetch failure leaves the loop entirely, so the remaining images and
					// attachments are not added to the package either.
					break;
				};
				// Only images with both an image info and non-empty bytes get an ImageInfo and
				// POJO entry; the rest are logged and left out.
				if (img!=null && img.getImageInfo()!=null && arrImage!=null && arrImage.length>0) { 
					img.setImageArr(arrImage);
					
					// Baking draws annotations, measurements and non-deleted implants into a new
					// bitmap that becomes the processed image; it is skipped only for
					// isSmileDesignCase() cases that already have a processed image.
					if (processedImage && (!m_caseObj.isSmileDesignCase() || listdImg.getProcessedImage()==null)) { // cloud processor might populate precalculated SD-images
						try {
							// Bake annotations and measurements and implants in image
							LinkedList<CImplant> implants = img.getImplants();
							DatabaseController dbController = new DatabaseController(m_App.getMainFrame(), m_ImagingProxy, m_App.getBaseProxy());
							STLSplitter stlSplitter = new STLSplitter(dbController);
							ImageView paintView = new ImageView(listdImg);
							paintView.setShowAnnotationsMode(true);
							paintView.setShowMeasurementsMode(true);
							if (implants!=null && implants.size()>0) {
								Vector<ImplantShape2D> implantShapes = new Vector<ImplantShape2D>();
								// Implant shapes are scaled with the image calibration scale and,
								// when a source file is named, given voxel bytes read from the
								// implants geometry folder.
								double pixelSize = img.getCalibScale();
								if (implants!=null) {
									for (CImplant imp : implants) {
										if (!imp.isDeleted()) {
											ImplantShape2D implant = new ImplantShape2D(imp, pixelSize);
											String stlSource = imp.getImplant().getSourceFile();
											if (stlSource!=null) {
												implant.setVoxelBytes(stlSplitter.getVoxelBytes("geometries/implants/", stlSource));
											}
											implantShapes.add(implant);
										}
									}
								}
								paintView.updateImplants(implantShapes);
							}
							BufferedImage burned = ImagePaintTools.getPaintedImage(listdImg, paintView);
							Graphics2D g2 = ((Graphics2D)(burned.createGraphics()));
							Rectangle bounds = new Rectangle(0, 0, burned.getWidth(), burned.getHeight());
							g2.setClip(0, 0, burned.getWidth(), burned.getHeight());
							// A second paint pass runs through ImageControlHandler on the same
							// graphics, clipped to the whole bitmap at scale 1.0, on top of the
							// painted image.
							IImageControlPaintListener.ImageControlPaintData paintData = new IImageControlPaintListener.ImageControlPaintData(g2, bounds, 1.0); 
							ImageControlHandler m_ImageControlHandler = new ImageControlHandler();
							m_ImageControlHandler.imageContolPaint(paintData);
							g2.dispose();
							
							listdImg.setProcessedImage(burned);

	                        // The bit depth of the baked bitmap is stored on the decoded image so
	                        // the written image info matches the rendered data.
	                        int bitsPerPixel = burned.getColorModel().getPixelSize();
	                        listdImg.setBitsPerPixel(bitsPerPixel);
							RxLogWriter.LOG.info("Exported image (" + listdImg.getImageID() + ") with permanent processing, annotations and measurements. Bit per pixel: " + bitsPerPixel);
						} catch (Exception e) {
							RxLogWriter.LOG.info("Cloud ERROR while generating processed image export: " + e.getMessage());
						}
					}
					
					// The exported ImageInfo is a copy with image, patient and history ids set to
					// 0, so no local database ids leave the package.
					cur = new ImageInfo(listdImg.getImageInfo());
					cur.setImageID(0);
					cur.setPatientID(0);
					cur.setHistoryID(0);
					
					LinkedList<ImageParam> params = img.getImageParams();
					if(params!=null) {
						// Parameters are copied one by one with their image id reset to 0, so the
						// case's own ImageParam objects are never modified.
						LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
						for (ImageParam p : params) {
							ImageParam newParam = new ImageParam(p);
							newParam.setImageID(0);
							imageParams.add(newParam);
						}
						pojoList.setImageParams(imageParams);
					}
					TransferTools.updateLocalCloudAttribForCImage(m_ImagingProxy, img, m_caseObj);
					// Add attributes
					LinkedList<ImageAttrib> attribs = img.getAttributes();
					LinkedList<ImageAttrib> imageAttribs = new LinkedList<ImageAttrib>();
					String instanceUid = null;
					for (ImageAttrib att : attribs) {
						int type = att.getAttribType();
						// Attribute types 1, 101, 300, 1400, 1420, 1440, 1460, 1480 and the
						// second-opinion types picked by SecondOpinionTools are dropped from the
						// export; all others are copied with attribute and image id reset to 0.
						if (type != 1 && type != 101 && 
								type != 300 && 
								type != 1400 && 
								type != 1420 && 
								type != 1440 && 
								type != 1460 && type != 1480 &&
								!SecondOpinionTools.isSecondOpinionAttributeToBeExcludedAtTheExport(type)) {
							ImageAttrib newAttrib = new ImageAttrib(att);
							newAttrib.setAttribID(0);
							newAttrib.setImageID(0);
							// Type 3 holds the instance UID: only the first type 3 attribute with
							// status 1 is kept and recorded as the original UUID, and any further
							// or inactive type 3 attribute is skipped by the continue.
							if (type == 3) {
								if (instanceUid == null && newAttrib.getStatus() == 1) {
									instanceUid = att.getStringValue();
									pojoList.setOriginalImageUUID(instanceUid);
								} else {
									continue;
								}
							} 
							// With processing baked in, the image is new content, so its instance
							// UID is regenerated while the original UUID recorded above stays
							// unchanged.
							if (processedImage) {
								if (type == 3) {
									instanceUid = DicomTools.generateImageInstanceUID(img);
									newAttrib.setStringValue(instanceUid);
								}
								// The slice index comes from attribute 174 and is clamped at 0, so
								// a missing value of -1 yields generateUID(1), the same as slice
								// 0.
								if (type == 171) {
									
									String oldSmartPanUID = newAttrib.getStringValue();
									int slice = img.getIntAttrib(174);
									slice = slice < 0 ? 0 : slice;
									if (!oldSmartpanUIDtoNew.keySet().contains(oldSmartPanUID))
										oldSmartpanUIDtoNew.put(oldSmartPanUID, DicomTools.generateUID(slice+1));
									newAttrib.setStringValue(oldSmartpanUIDtoNew.get(oldSmartPanUID));
								}
							}
							
							// A type 2050 attribute is exported as the bare file name base written
							// by exportSOAnnotationsFile, not the stored path; with no path it
							// keeps its copied value.
							if (type == 2050) {
								String soAnnotationsFileNameBase = getSOAnnotationsFileNameBase(img);
								// only export Smile Design SO-annotations if we have the actual file we can send
								if (soAnnotationsFileNameBase!=null) {
									newAttrib.setStringValue(getSOAnnotationsFileNameBase(img));
								}
							}
							imageAttribs.add(newAttrib);
						}
					}
					// Guarantees every exported image carries exactly one type 3 UID; when none
					// qualified, a new one is generated and also becomes the file name below.
					if (instanceUid == null) {
						instanceUid = DicomTools.generateImageInstanceUID(img);
						ImageAttrib newUIDAttr = new ImageAttrib();
						newUIDAttr.setAttribType(3);
						newUIDAttr.setStringValue(instanceUid);
						imageAttribs.add(newUIDAttr);
					}
					pojoList.setImageAttribs(imageAttribs);
					// Add annotations and image operations
					LinkedList<CAnnotation> cannos = img.getCAnnotations();
					// If image has been processed, no annotations exported in order not to have duplicates
					if (!processedImage && cannos!=null) {
						Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash;
						annoHash = TransferTools.exportAnnotationsAndChildAnnos(null, cannos);
						pojoList.setAnnotations(annoHash);
					}
					
					LinkedList<CImageOp> cimaops = img.getImageOps();
					// If image has been processed, no image ops exported in order not to have duplicates
					if (!processedImage && cimaops!=null) {
						CImageOpPOJO oppojo;
						LinkedList<CImageOpPOJO> oppojos = new LinkedList<CImageOpPOJO>();
						int annoNum = 0;
						for (CImageOp cimop : cimaops) {
							oppojo = new CImageOpPOJO();
							oppojo.setImageOpParams(cimop.getOpParams());
							oppojo.setUpdatedBy(cimop.getUpdatedBy());
							oppojo.setOperationCode(cimop.getOperationCode());
							// Annotation id may change after flush
							annoNum = cimop.getAnnotationNumber();
							// Positive annotation numbers are stored negated, for example 5
							// becomes -5, while 0 and negative numbers pass unchanged.
							if (annoNum>0) {
								oppojo.setAnnotationNumber(-1*annoNum);
							} else {
								oppojo.setAnnotationNumber(annoNum);
							}
							oppojo.setUpdatedDate(cimop.getUpdatedDate());
							oppojo.setUpdatedTime(cimop.getUpdatedTime());
							oppojo.setStatus(cimop.getStatus());
							oppojos.add(oppojo);
						}
						pojoList.setImageOpPOJOs(oppojos);
					}
					
					
					// Data type 2 marks a metadata-only export and 3 a full export with files;
					// with several images, the last image decides the value left on the case.
					if (exportOnlyIncrementalData) {
						RxLogWriter.LOG.info("Cloud: Exported only incremential metadata for 2d image file (UID: " + instanceUid +  ")");
						
						// only metadata is sent
						if (updateDataType)	m_caseObj.setDataType(2); 
						
					} else { // full case export -> export actual file also / or create graphics for annotatedProcessed images
						if (updateDataType)	m_caseObj.setDataType(3); 
						String fileName = "image";
						String fileNameAndSuffix = fileName;
						boolean exportOriginal = true;
						String origSuff = cur.getImageFormat();
						// The suffix starts as a copy of the image format stored in the image info
						// and is overridden to png for processed, non-DICOM images.
						String suff = new String(origSuff.getBytes());
						
						if (img!=null && img.isSmartPanImage()) {
							RxLogWriter.LOG.debug("img.isSmartPanImage():" + img.isSmartPanImage());
						}
						
						if (processedImage && !sendInDicomFormat && listdImg.getImageType()!=9) { // Png image for annotated+processed images
							suff = "png";
							cur.setImageFormat(suff);
							exportOriginal = false;
						} 
						// The file is named after the instance UID when there is one: UID "1.2.3"
						// with suffix png is written as "1.2.3.png" in the case folder, with its
						// info file next to it under base "1.2.3".
						fileName = (instanceUid!=null && !instanceUid.isEmpty()) ? instanceUid : fileName;
						fileNameAndSuffix =  fileName + "." + suff;
						
						String outname = createOutputFilename(fileNameAndSuffix);
						String infonameWithoutSuffix = m_caseFolder + FileTools.getFileSeparator() + fileName;
						
						RxLogWriter.LOG.info("Cloud: Writing 2d image file " + outname);
						// The returned name can differ from the planned one when the exporter
						// falls back to the original suffix, so the CAD/CAM map below stores the
						// name actually written.
						fileNameAndSuffix = exportImageFile(notes, processedImage, sendInDicomFormat, anonymizeNameOnly, listdImg, arrImage, null, cur, fileName, fileNameAndSuffix, exportOriginal, origSuff, suff, outname, infonameWithoutSuffix, m_CloudSteward2d, m_caseObj, m_App, m_caseFolder, m_isSendToMobile, null);
						if (img.getImageSubType()==130 && instanceUid!=null && !instanceUid.isEmpty()) {
							// Export transient CAD/CAM object info
							m_listOfCadcamCases.put(instanceUid, fileNameAndSuffix);
						}
						if (imageListSize==0 && sendAsEmailLink) {
							// Empty case, send only case description (without file)
							byte[] empty = new byte[0];
							ImageInfo emptyInfo = new ImageInfo();
							CDecodedImage dImg = new CDecodedImage(emptyInfo, empty);
							infonameWithoutSuffix = m_caseFolder + FileTools.getFileSeparator() + "Case_Description";
							m_CloudSteward2d.writeImageInfoFile(dImg, "", m_caseObj.getCPatient(), infonameWithoutSuffix, anonymizeNameOnly, notes, m_App.getCurrentUser());
						}
						// Export implants
						LinkedList<CImplant> implants = img.getImplants();		
						// Implants are sent as POJOs only in full exports; in a metadata-only
						// export no implant list is set on the POJO.
						if (implants!=null && !implants.isEmpty()) {
							CImplantPOJO implantPojo;
							LinkedList<CImplantPOJO> implantList = new LinkedList<CImplantPOJO>();
							for(CImplant implant : implants) {
								implantPojo = new CImplantPOJO();
								implantPojo.setImplant(implant.getImplant());
								implantList.add(implantPojo);
							}
							pojoList.setImplantPOJOs(implantList);
						}
					}
					// ImageInfo and POJO lists grow together, one entry each per exported image,
					// so index i in one list belongs to index i in the other.
					iis.add(cur);
					pojoLists.add(pojoList);

				} else {
					RxLogWriter.LOG.info("Error exporting cloud file, file not included in cloud package. Image info or file bytes missing.");
				}
			}
		} else { 
			// Update data type to export only case metadata (dsd)
			if (updateDataType) m_caseObj.setDataType(1); 
		}
		// Both lists are set even when empty, so the 2D content object is always complete after
		// this call.
		m_cloudContent2D.setImageInfos(iis);
		m_cloudContent2D.setImagePOJOLists(pojoLists);
	}
	
	/**
	 * 
	 * @param notes
	 * @param processedImage
	 * @param sendInDicomFormat
	 * @param listdImg
	 * @param arrImage
	 * @param cur
	 * @param fileName
	 * @param fileNameAndSuffix
	 * @param exportOriginal
	 * @param origSuff
	 * @param suff
	 * @return fileNameAndSuffix
	 */
	public static String exportImageFile(String notes, boolean processedImage, boolean sendInDicomFormat, boolean anonymizeNameOnly, CDecodedImage listdImg, byte[] arrImage, InputStream imageDataStream, ImageInfo cur, String fileName, String fileNameAndSuffix, boolean exportOriginal, String origSuff, 
			String suff, String outname, String infonameWithoutSuffix, ICloudSteward cloudSteward2d, CCloudCase caseObj, IRxApplication app, String caseFolder, boolean isSendToMobile, IProgressMonitor progressMonitor) {
		
		// First setting expected maximum progress for Cloud viewer progress bar
		if (progressMonitor != null) {
			// The progress maximum is the server-side size from getTotalSizeBytes, which is 0 when
			// it can't be read.
			progressMonitor.setMaximum(getTotalSizeBytes(app, listdImg.getCImage()));
			
		}

		// Attachments are written as binary files, the info file is then written with CloudSteward
		if (listdImg.getImageType() == 9) {
			try {
				// attachment is written from the byte array or streamed from server
				writeFileFromArrayOrStream(outname, arrImage, imageDataStream, progressMonitor);

				if (listdImg.getCImage() != null) {
					int subType = listdImg.getCImage().getImageSubType();
					String origType = listdImg.getCImage().getStringAttrib(624);
					if (subType == 130 || (origType != null && origType.equalsIgnoreCase("xml"))) {
						cloudSteward2d.writeImageInfoFile(listdImg, suff, caseObj.getCPatient(), infonameWithoutSuffix, anonymizeNameOnly, notes, app.getCurrentUser());
					}
				}
			} catch (Exception e) {
				RxLogWriter.LOG.info("Error during binary file Cloud export: " + e.getMessage());
				RxLogWriter.LOG.catching(e);
			}
		} else {
			// DICOM output is produced by the steward whenever the suffix is dcm, or when DICOM
			// was requested and isSmileDesignCase() is false; the format in the image info is then
			// forced to dcm.
			if (suff.equalsIgnoreCase("dcm") || (sendInDicomFormat && !caseObj.isSmileDesignCase()) ) {
				cloudSteward2d.exportDicomImage(caseObj.getCPatient(), app, listdImg, new File(caseFolder), fileName, processedImage, anonymizeNameOnly);
				suff = "dcm";
				cur.setImageFormat(suff);
			} else {
				try {
	
					if (processedImage) {
						BufferedImage bufferedImage = listdImg.getProcessedImage();
						int bitsPerPixel = ImageTools.getBitDepth(bufferedImage);
						// A processed image deeper than 8 bits is reported as 8 bits when sending
						// to mobile; otherwise its measured bit depth is stored.
						if (isSendToMobile && bitsPerPixel > 8)
							cur.setBitDepth(8);
						else
							cur.setBitDepth(bitsPerPixel);
	
						String ext = FileTools.getExtension(new File(outname));
						// An output name with another extension is rewritten to png: "uid.jpg"
						// becomes "uid.png", and the image info format follows.
						if (ext != null && !ext.equalsIgnoreCase("png")) {
							outname = outname.substring(0, outname.lastIndexOf(ext))
									+ "png";
							suff = "png";
							cur.setImageFormat(suff);
						}
						ImageIO.write(bufferedImage, "png", new File(outname));
	
					} else {
						// Trying to export original file
						if (exportOriginal) {
							try {
								writeFileFromArrayOrStream(outname, arrImage, imageDataStream, progressMonitor);
							} catch (Exception e) {
								RxLogWriter.LOG.info("Cloud export exp 1: " + e.getMessage());
							}
						}
						File exportFile = new File(outname);
						if (!exportOriginal || 	!exportFile.isFile() || exportFile.length() < 2) {
							RxLogWriter.LOG.info("Cloud file export with method 2: " + outname);
							ImageOutputStream ios = ImageIO
									.createImageOutputStream(exportFile);
							try {
								// Re-encoding uses the first ImageIO writer for the suffix at
								// quality 1.0; a format without a writer throws here and is
								// logged, letting the next attempt run.
								ImageWriter writer = ImageIO
										.getImageWritersByFormatName(suff).next();
								ImageWriteParam param = writer.getDefaultWriteParam();
								param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
								param.setCompressionQuality(1.0f);
								writer.setOutput(ios);
								writer.write(listdImg.getOrigImage());
	
							} catch (Exception e) {
								RxLogWriter.LOG.info("Cloud export exp 2: "
										+ e.getMessage());
							} finally {
								if (ios != null) {
									ios.close();
								}
							}
						}
						if (!exportFile.isFile() || exportFile.length() < 2) {
							RxLogWriter.LOG.info("Cloud file export with method 3: " + outname);
							if (arrImage != null) {
								RxLogWriter.LOG.debug("arrImage length:"+ arrImage.length);
							}
							// The returned file name switches to the original suffix, but the file
							// is still written to the outname path computed earlier.
							fileNameAndSuffix = fileName + "." + origSuff;
							cur.setImageFormat(origSuff);
							RxLogWriter.LOG.info("Trying to export original file... " + outname);
							try {
								writeFileFromArrayOrStream(outname, arrImage, imageDataStream, progressMonitor);
							} catch (Exception e) {
								RxLogWriter.LOG.info("Cloud export exp 3: "	+ e.getMessage());
							}
	
						}
	
						if (!exportFile.isFile() || exportFile.length() < 2) {
							RxLogWriter.LOG.info("Cloud file export with method 4: " + outname);
							suff = "png";
							cur.setImageFormat(suff);
							try {
								ImageIO.write(listdImg.getOrigImage(), suff,exportFile);
	
							} catch (Exception e) {
								RxLogWriter.LOG.info("Cloud export exp 4: "	+ e.getMessage());
							}
						}
						// Success is judged only by the file existing with at least 2 bytes; a
						// failure is logged and the method still goes on to write the info file
						// and return.
						if (exportFile.isFile() && exportFile.length() >= 2) {
							RxLogWriter.LOG.info("Cloud file export was successful "+ exportFile.getName());
						} else {
							RxLogWriter.LOG.info("Cloud file export might have failed...");
						}
					}
	
				} catch (Exception e1) {
					RxLogWriter.LOG.info("Export failed: " + e1.getMessage());
					RxLogWriter.LOG.error(e1);
				}
			}
	
			// The info file is written from a copy whose image info carries the final format and
			// suffix, so the case's own CImage keeps its original info.
			CImage tempCIm = new CImage(listdImg.getCImage()); // some methods in CloudSteward, e.g. 3D needs CImage, some CDecoded image
			tempCIm.setImageInfo(cur);
			CDecodedImage tempCDIm = new CDecodedImage(tempCIm);
			cloudSteward2d.writeImageInfoFile(tempCDIm, suff, caseObj.getCPatient(), infonameWithoutSuffix, anonymizeNameOnly, notes, app.getCurrentUser());
		}

		// Every call, success or failure, records user event type 7 for the current user, patient
		// and image.
		DbTools.addUserEvent(app.getClientWorkstation(), app.getCurrentUser(), 7, caseObj.getCPatient(), listdImg.getCImage());
		return fileNameAndSuffix;
	}

	/**
	 * Prefers the in-memory bytes; the stream is read only when no array is given, and passing
	 * neither throws IllegalArgumentException naming the output path.
	 */
	protected static void writeFileFromArrayOrStream(String outname, byte[] arrImage, InputStream imageDataStream, IProgressMonitor progressMonitor) throws IOException {
		if(arrImage == null && imageDataStream == null) {
			throw new IllegalArgumentException("Binary file was null -> not exported to package: " + outname);
		}
		if(arrImage != null) {
			FileTools.writeByteArr(outname, arrImage, false);
		} else {
			FileTools.downloadStreamedAttachment(outname, imageDataStream, progressMonitor);
		}
		
	}
	
	/**
	 * Attempt to get image file size from server to be reported in case of attachment
	 *
	 * @param app
	 * @param cimage
	 * @return size in bytes, or 0 if not available
	 */
	protected static long getTotalSizeBytes(IRxApplication app, CImage cimage) {
		if(app == null || cimage == null) {
			return 0L;
		}
		try {
			// Any size of 0 or below, or an exception from the service, gives 0 rather than an
			// error, so callers always get a usable progress maximum.
			long totalSizeBytes = app.getImagingProxy().getImageSizeOnDisk(cimage, 1);
			if(totalSizeBytes > 0) {
				return totalSizeBytes;
			} else {
				RxLogWriter.LOG.warn("Reading file size 0 for image id " + cimage.getImageID());
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		return 0L;
	}

	/**
	 * Load "full" quality image (original) with decoding to display image format (BufferedImage) and replace the one provided as parameter (cdimage).
	 * cdimage is initially constructed usually based on thumbnail, e.g. from local cache, since fetching of original image might not be preferred always in the client code.
	 * In some scenario like cloud export, application which has more resources available (than client) might prefer fetching the images in original scale
	 * 
	 * @param cdimage
	 * @return success 	
	 */
	public boolean getFullSizedImage(CDecodedImage cdimage) {
	// ---populate fullSize if not already decoded---
		if (cdimage.getCImage().isThumbnail() && !cdimage.getCImage().isArchived()) {
			CImage cimage = cdimage.getCImage();
			boolean getPixels = true;
			boolean getThumbnail = false;
			CImage fullSizedImage = null;
			try {
				fullSizedImage = m_App.getImagingProxy().getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
			} catch (Throwable e) {
				String msg = ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + cimage.getImageID() + "\n\n" + e;
				RxLogWriter.LOG.info(msg, true);
				return false;
			}

			CDecodedImage cdimageFS = new CDecodedImage(fullSizedImage);
			try {
				boolean resetImageArr = true;
				// The full image is fetched with pixels and without thumbnail, decoded, and its
				// original BufferedImage replaces the image in the caller's object, which is then
				// regenerated; each stage returns false on any Throwable.
				cdimageFS.decode(resetImageArr);
			} catch (Throwable e) {
				String msg = ResImg.E_DECODE_IMAGE + " image id: " + cimage.getImageID() + "\n\n" + e;
				RxLogWriter.LOG.info(msg, true);
				return false;
			}
			BufferedImage image = cdimageFS.getOrigImage();
			cdimage.setImage(image);
			// The thumbnail flag is cleared before regeneration, so a regeneration failure leaves
			// the flag cleared even though false is returned.
			cimage.setIsThumbnail(false);
			try {
				cdimage.regenerateImage();
			} catch (Throwable e) {
				String msg = ResImg.E_REGENERATE_IMAGE + " image id: " + cdimage.getImageID() + "\n\n" + e;
				RxLogWriter.LOG.info(msg, true);
				return false;
			}
		}
		return true;
	}
	
	private CDecodedImage getOrderXmlByPdfCImage(CImage cimage) {
		CDecodedImage parentOrderXmlCImage = null;
		// The order XML's image id is read from attribute 625 on the given image, and the fetched
		// image is accepted only if its subtype is 140; otherwise null is returned.
		int parentOrderXmlCImageId = cimage.getIntAttrib(625);
		
		ImageInfo imInfoSearch = new ImageInfo();
		imInfoSearch.setImageType(9);
		imInfoSearch.setImageSubType(140); 
		imInfoSearch.setImageID(parentOrderXmlCImageId);
		
		try {
			CImage orderXmlCImage = m_ImagingProxy.getCImage(imInfoSearch, false, false);
			if (orderXmlCImage!=null && orderXmlCImage.getImageSubType()==140) {
				parentOrderXmlCImage = new CDecodedImage(orderXmlCImage);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		
		return parentOrderXmlCImage;
	}
	
	
	private void exportPtsFiles(CImage cadcamCaseCImage) {
		final String PTS_EXT = ".pts";
		
		// Attribute 1200 holds the PTS file count; file i takes its bytes from binary attribute
		// 1201+i and its name from string attribute 1251+i, so a count of 2 reads 1201, 1202 and
		// names from 1251, 1252.
		int ptsFileIndex = cadcamCaseCImage.getIntAttrib(1200);
		for (int i=0; i<ptsFileIndex; i++) {
			int actualPtsRangeIndex = 1201 + i;
			int actualPtsNameIndex = 1251 + i;
			
			String ptsFileName = cadcamCaseCImage.getStringAttrib(actualPtsNameIndex);
			String ptsFilenameWithoutSuffix = FileTools.getFilenameBase(ptsFileName);
			String ptsFilePathWithoutSuffix = m_caseFolder + FileTools.getFileSeparator() + ptsFilenameWithoutSuffix;
			
			// The target file is resolved through FileTools from the path without suffix and the
			// .pts extension before the bytes are written.
			File ptsFile = FileTools.checkForIdenticalFilenames(ptsFilePathWithoutSuffix, PTS_EXT);
			
			exportBinAttachmentForCimage(cadcamCaseCImage, ptsFile, actualPtsRangeIndex);
		}

	}
	
	/**
	 * Returns the file name base of the path in string attribute 2050, or null when the image has
	 * no such attribute.
	 */
	private String getSOAnnotationsFileNameBase(CImage cImage) {
		String soAnnotationsFilePath = cImage.getStringAttrib(2050);
		if (soAnnotationsFilePath!=null) {
			return  FileTools.getFilenameBase(soAnnotationsFilePath);
		} else {
			return null;
		}		
	}
	
	private void exportSOAnnotationsFile(CImage cImage) {
		String soFilenameWithoutSuffix = getSOAnnotationsFileNameBase(cImage);
		if (soFilenameWithoutSuffix!=null) {
			String soFilePathWithoutSuffix = m_caseFolder + FileTools.getFileSeparator() + soFilenameWithoutSuffix;
			// An empty extension is passed, so the file is written under the name base derived
			// from attribute 2050.
			File soFile = FileTools.checkForIdenticalFilenames(soFilePathWithoutSuffix, "");
			exportBinAttachmentForCimage(cImage, soFile, 2050);
		}
	}

	
	/**
	 * Fetches the binary stored under the given attribute from the imaging service and writes it
	 * to the target; a failed fetch or write is only logged and nothing is written.
	 */
	private void exportBinAttachmentForCimage(CImage expCImg, File targetFile, int binaryAttribID) {
		byte[] attribFileByteArr = null;
		try {
			attribFileByteArr = m_ImagingProxy.getImageSpecificBinaryFile(expCImg, binaryAttribID);
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		if (attribFileByteArr!=null) {
			try {
				RxLogWriter.LOG.info("Exporting bin attachment " + binaryAttribID + " to " + targetFile);
				FileTools.writeByteArr(targetFile.getAbsolutePath(), attribFileByteArr, false);
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}
	
	/**
	 * Unlinked 3D object (PLY/OBJ)
	 * @param cloudExportImagesFolder
	 * @param cimage
	 * @param filenameBase
	 * @return
	 */
	private File exportPlyOrObjModelFile(String cloudExportImagesFolder, CImage cimage, String filenameBase) {
		File attachmentFile = null;
		byte[] attribFileByteArr = null;
		
		String originalFile = null;
		
		// Only the first surface overlay is looked at, and only an original file ending in .ply or
		// .obj, in any case, is fetched.
		if (cimage.getCSurfaceOverlays()!=null && !cimage.getCSurfaceOverlays().isEmpty()) {
			CSurfaceOverlay sco = cimage.getCSurfaceOverlays().getFirst(); 
			originalFile = sco.getSurfaceOverlay().getOriginalFile();
			if (originalFile!=null && !originalFile.isEmpty() && (originalFile.toLowerCase().endsWith(".ply") || originalFile.toLowerCase().endsWith(".obj"))) {
				try {
					attribFileByteArr = m_ImagingProxy.getBinaryFile(originalFile);
				} catch (RemoteException e) {
					RxLogWriter.LOG.catching(e);
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				} 
			}
		} 
		
		if (attribFileByteArr!=null) {
			String extension  = FileTools.getExtension(new File(originalFile));
			// The extension comes from the original file name, or "unknown" when it has none, and
			// the parent folder is created if missing; null is returned when nothing was fetched
			// or written.
			if (extension==null || extension.isEmpty()) extension="unknown";
			String attachmentFileName = filenameBase + "." + extension;
			
			String attachmentNameAndPath = cloudExportImagesFolder + FileTools.getFileSeparator() + attachmentFileName;
			File attFile = new File(attachmentNameAndPath);
			if (!attFile.getParentFile().isDirectory()) {
				attFile.getParentFile().mkdirs();
			}
			
			try {
				attachmentFile  = FileTools.writeByteArr(attachmentNameAndPath, attribFileByteArr, false);
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		
		return attachmentFile;
	}


	/**
	 * Separate (unlinked) 3D object (OBJ)
	 * @param cloudExportImagesFolder
	 * @param surfaceOverlay
	 * @param filenameBase
	 * @return
	 */
	private File exportOriginalOBJModelFile(String cloudExportImagesFolder, CSurfaceOverlay surfaceOverlay, String filenameBase) {
		File attachmentFile = null;
		byte[] attribFileByteArr = null;
		
		// Only an original file ending in .obj is fetched; the written file is named from the
		// given base and the result is null when the fetch or write fails.
		String originalFile = surfaceOverlay.getSurfaceOverlay().getOriginalFile();
		if (originalFile!=null && !originalFile.isEmpty() && originalFile.toLowerCase().endsWith(".obj")) {
			try {
				attribFileByteArr = m_ImagingProxy.getBinaryFile(originalFile);
			} catch (RemoteException e) {
				RxLogWriter.LOG.catching(e);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			} 
		}
		
		if (attribFileByteArr!=null) {
			String attachmentFileName = filenameBase + "." + ".obj";
			
			String attachmentNameAndPath = cloudExportImagesFolder + FileTools.getFileSeparator() + attachmentFileName;
			File attFile = new File(attachmentNameAndPath);
			if (!attFile.getParentFile().isDirectory()) {
				attFile.getParentFile().mkdirs();
			}
			
			try {
				attachmentFile  = FileTools.writeByteArr(attachmentNameAndPath, attribFileByteArr, false);
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		
		return attachmentFile;
	}
		
	/**
	 * Linked 2D/3D object
	 * @param cloudExportImagesFolder
	 * @param cimage
	 * @param filenameBase
	 * @param binaryAttribID specific binary attribute in use
	 * @param suffixToUse final file name suffix appended in filename
	 * @return
	 */
	private File exportBinAttachment(String cloudExportImagesFolder, CImage cimage, String filenameBase, int binaryAttribID, String suffixToUse) {
		File attachmentFile = null;
		byte[] attribFileByteArr = null;
		
		try {
			attribFileByteArr = m_ImagingProxy.getImageSpecificBinaryFile(cimage, binaryAttribID);
		} catch (Exception e) {
			RxLogWriter.LOG.debug("Binary attachment not found. " + e.getMessage());
		}
		
		if (attribFileByteArr!=null) {
			// With a suffix the name is base.suffix; without one it is base plus "_att" and the
			// attribute id, so base "abc" with attribute 1102 gives "abc_att1102".
			String attachmentFileName = filenameBase;
			if (suffixToUse!=null && !suffixToUse.isEmpty()) {
				attachmentFileName = filenameBase + "." + suffixToUse;
			} else {
				attachmentFileName = filenameBase + "_att" + binaryAttribID;
			}
			
			String attachmentNameAndPath = cloudExportImagesFolder + FileTools.getFileSeparator() + attachmentFileName;
			File attFile = new File(attachmentNameAndPath);
			if (!attFile.getParentFile().isDirectory()) {
				attFile.getParentFile().mkdirs();
			}
			
			try {
				attachmentFile  = FileTools.writeByteArr(attachmentNameAndPath, attribFileByteArr, false);
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		
		return attachmentFile;
	}
	
	/**
	 * Reading linked summary XML file for exporting
	 * @param cadcamCaseCImage 
	 * @param summaryAttribType CImage attribute type pointing to the cimage ID for the summary xml image
	 * @return the summary xml image
	 */
	private CDecodedImage getSummaryXml(CImage cadcamCaseCImage, int summaryAttribType) {
		CDecodedImage summaryXmlImage = null;
		// The summary image id comes from the given attribute; 0 or below means no summary and
		// null is returned without a server call.
		int summaryXmlImageId = cadcamCaseCImage.getIntAttrib(summaryAttribType);
		try {
			if (summaryXmlImageId>0) {
				ImageInfo summaryImageInfo = new ImageInfo();
				summaryImageInfo.setImageID(summaryXmlImageId);
				LinkedList<ImageInfo> summaryXmlImageInfos = new LinkedList<ImageInfo>();
				try {
					summaryXmlImageInfos = m_ImagingProxy.getImageInfos(summaryImageInfo);
				} catch (RemoteException e) {
					RxLogWriter.LOG.catching(e);
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
				if (summaryXmlImageInfos!=null && summaryXmlImageInfos.size()>0) {
					CImage summaryXml = null;
					try {
						// When the lookup returns several image infos, the last one is fetched,
						// without pixels and without thumbnail.
						summaryXml = m_ImagingProxy.getCImage(summaryXmlImageInfos.getLast(), false, false);
						summaryXmlImage = new CDecodedImage(summaryXml);
					} catch (Exception e) {
						RxLogWriter.LOG.error(e);
					}
				}
			}
		} catch (Exception e) {
			// no linked summary file..
			RxLogWriter.LOG.catching(e);
		}
		return summaryXmlImage;
	}
	
	private String createOutputFilename(String fileNameAndSuffix) {
		// Joins the case folder and the name with the platform separator; no check is made that
		// the folder exists.
		String outname = m_caseFolder + FileTools.getFileSeparator() + fileNameAndSuffix;
		return outname;
	}

	/**
	 * Handles preparing of CloudContent3D object and exports the 3D case files 
	 * @param caseObj 
	 * @param sendAsEmailLink 
	 * @param isSurfaceScanCaseOrCadCamMod 
	 * @param notes 
	 * @param isSendCadcamCaseSelected 
	 * @param sendOnlyPlyFiles 
	 * @param isSendCadcam3ShapeFilesSelected 
	 * @param isUpdateToExistingCaseInChain 
	 * @param anonymizeNameOnly 
	 * @param isSendOnlySTLFilesSelected 
	 * @param isSendOnlyPLYFilesSelected 
	 */
	public void compileCloudContent3D(CCloudCase caseObj, boolean sendAsEmailLink, boolean isSurfaceScanCaseOrCadCamMod, String notes, boolean isSendCadcamCaseSelected, boolean sendOnlyPlyFiles, boolean isSendCadcam3ShapeFilesSelected, boolean isUpdateToExistingCaseInChain, boolean anonymizeNameOnly, boolean isSendOnlySTLFilesSelected, boolean isSendOnlyPLYFilesSelected) {
		// Starts a fresh 3D content object on every call, so anything set by an earlier call is
		// dropped.
		m_cloudContent3D = new CloudContent3D();
		Person person = new Person(m_caseObj.getPatient());
		String externalId = person.getExternalID();
		// Uses the same "pmc" prefix rule as the 2D pass so both content objects carry the same
		// patient external id.
		if (externalId!=null && !externalId.startsWith("pmc")) {
			// prefix the external id with the KonaKart id
			String konakartId = m_caseObj.getKonakartId();
			person.setExternalID("pmc" + konakartId + "_" + externalId);
		}

		m_cloudContent3D.setPatient(person);
		// The folder string ends with a separator, so file names below are appended to it
		// directly.
		String cloudExportImagesFolder = m_caseFolder  + FileTools.getFileSeparator();
		boolean bytedataExported = false;

		// ENACT
		if (isSendCadcamCaseSelected) {
			// Hands over the UID-to-file map filled by the 2D pass; if that pass has not run, the
			// map is empty.
			m_cloudContent3D.setCadcamCaseFiles(m_listOfCadcamCases);
			bytedataExported = true;
			CadCamCaseObj cadCamObj = caseObj.getTransientCadCamCase();
			if (cadCamObj!=null) {
				LinkedList<CImage> models  = cadCamObj.getSurfaceModels();
				if (models!=null && !models.isEmpty()) {
					for (CImage modelCim : models) {
						TransferTools.updateLocalCloudAttribForCImage(m_ImagingProxy, modelCim, m_caseObj);
					}
				}
			} else {
				RxLogWriter.LOG.info("Exception: tried to update CAD/CAM case releated Models but transient obj was missing...");
			}
		} else if (isSendCadcam3ShapeFilesSelected) {
			// Possible attachments: 3oxz, pdf. set just these formats to be exported
			// No surface models exported -> they are part of the attached .3oxz file
			m_caseObj.getTransientCadCamCase().getSurfaceModels().clear();
			List<CDecodedImage> attachments = m_caseObj.getAttachmentList().stream()
					.filter(x -> "3oxz".equals(x.getCImage().getStringAttrib(624)) 
							|| "pdf".equals(x.getCImage().getStringAttrib(624))).collect(Collectors.toList());
			
			m_caseObj.getAttachmentList().clear();
			attachments.stream().forEach(att -> m_caseObj.getAttachmentList().add(att));
			bytedataExported = true;
		} else if (sendOnlyPlyFiles) {
			// Same in-place filtering, keeping attachments whose attribute 624 is ply, xml, pts or
			// pdf, after clearing the surface models.
			m_caseObj.getTransientCadCamCase().getSurfaceModels().clear();
			List<CDecodedImage> attachments = m_caseObj.getAttachmentList().stream()
					.filter(x -> "ply".equals(x.getCImage().getStringAttrib(624)) 
							|| "xml".equals(x.getCImage().getStringAttrib(624)) || "pts".equals(x.getCImage().getStringAttrib(624))
							|| "pdf".equals(x.getCImage().getStringAttrib(624))).collect(Collectors.toList());
			
			m_caseObj.getAttachmentList().clear();
			attachments.stream().forEach(att -> m_caseObj.getAttachmentList().add(att));
			bytedataExported = true;
		} else {
			CImage cimage3d = m_caseObj.getImage3D();

			LinkedList<CImage> surfaceModels = m_caseObj.getSurfaceModels();
			
			// True when there is no volume image but at least one surface model, which sends the
			// case to the separate-model export.
			boolean onlySeparateModelsAvailable = ( (cimage3d==null) && (surfaceModels!=null && !surfaceModels.isEmpty()));
			
			if (!isSurfaceScanCaseOrCadCamMod && !onlySeparateModelsAvailable) {
				// surface scan or cad cam cases are exported separately (else branch)
				if (cimage3d!=null) {
					// The volume export is tried first; for model analyzer CAD/CAM cases the
					// models are exported only when it exported nothing.
					bytedataExported = exportVolymeOr3x3D(cimage3d, cloudExportImagesFolder, notes, sendAsEmailLink, isUpdateToExistingCaseInChain, anonymizeNameOnly, false);
				}
				
				if (!bytedataExported) {
					CadCamCaseObj cadCamObj = caseObj.getTransientCadCamCase();
					if (cadCamObj!=null && cadCamObj.getType()==CadCamCaseObj.Type.ModelAnalyzer) {
						if (sendAsEmailLink) {
							ExportType eType = ExportType.PLY_AND_STL;
							// STL only wins when both the STL and PLY options are set; with
							// neither, both formats are written.
							if (isSendOnlySTLFilesSelected) {
								eType = ExportType.STL;
							} else if (isSendOnlyPLYFilesSelected) {
								eType = ExportType.PLY;
							}
							
							// if only email link then surface overlay files are added as separate files, not as attachments
							if (m_caseObj.getAttachmentList()!=null) m_caseObj.getAttachmentList().clear(); // no need to leave dcm scans and models add as attachments here
							
							bytedataExported = exportSeparateSurfaceModels(true, cloudExportImagesFolder, eType, anonymizeNameOnly, notes);
						} else {
							// Without an e-mail link, the CAD/CAM case image itself goes through
							// the volume export with the model analyzer flag set.
							CImage cimageCadCamCase = cadCamObj.getCaseImgObj();
							if (cimageCadCamCase!=null) {
								// ModelOverlay's with reference volume added as simple binoculus file
								bytedataExported = exportVolymeOr3x3D(cimageCadCamCase, cloudExportImagesFolder, notes, sendAsEmailLink, isUpdateToExistingCaseInChain, anonymizeNameOnly, true);
							}
						}
					}
				}
			} else {
				bytedataExported = exportSeparateSurfaceModels(sendAsEmailLink, cloudExportImagesFolder, ExportType.PLY_AND_STL, anonymizeNameOnly, notes);
			}
		}

		// Data type 3 marks that file data went into the package and 2 that only metadata did,
		// overwriting whatever the 2D pass set.
		if (bytedataExported) {
			caseObj.setDataType(3);
		} else {
			caseObj.setDataType(2);
		}
	}
	
	/**
	 * Returns true only when at least one file was registered in separateSMs; OBJ files are
	 * recorded only as attachments and don't count, and the four maps are set on the 3D content
	 * only when there are models.
	 */
	private boolean exportSeparateSurfaceModels(boolean exportImageInfo, String cloudExportImagesFolder, ExportType exportType, boolean anonymizeImageInfo, String imageInfoNotes) {
		LinkedList<CImage> surfaceModels = m_caseObj.getSurfaceModels();
		Hashtable<String, Integer> separateSMs = new Hashtable<String, Integer>();
		Hashtable<String, double[]> separateSMsOrigOrients = new Hashtable<String, double[]>();
		Hashtable<String, String> separateSMsAttachments = new Hashtable<String, String>(); 
		Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> separateSMsAnnotations = new Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>>(); 

		
		
		try {
			
			CadCamCaseObj transientCaseObj = m_caseObj.getTransientCadCamCase();
			if (transientCaseObj!=null) {
				LinkedList<CImage> cadcamModelsList = transientCaseObj.getSurfaceModels();
				if (cadcamModelsList!=null && !cadcamModelsList.isEmpty()) {
					// Models of the transient CAD/CAM case are appended to the case's surface
					// model list, so both sets are exported in one loop.
					if (surfaceModels==null) surfaceModels = new LinkedList<CImage>();
					surfaceModels.addAll(cadcamModelsList);
				}
			}
		} catch (Exception e) {
			RxLogWriter.LOG.info("Failed to add transient CAD/CAM obj models in Cloud export: " + e.getMessage());
		}
		
		if (surfaceModels!=null && !surfaceModels.isEmpty()) {
			boolean cadcamExportDenyMsgShown = false;
			for (CImage cimage : surfaceModels) {
				
				// CAD/CAM STL models are not exported when the feature is licensed
				if (m_App.isFeatureLicensed(51) && cimage.isCadCamSTL()) {
					if (!cadcamExportDenyMsgShown) {
						m_CloudSteward3d.showCadcamExportDeniedMsg();
						cadcamExportDenyMsgShown = true;
					}
					
					continue;
				}
				
				TransferTools.updateLocalCloudAttribForCImage(m_ImagingProxy, cimage, m_caseObj);
				
				// A model loaded without overlays is refetched without pixels; if that fails, the
				// model is silently skipped by the check below.
				if (cimage.getCSurfaceOverlays()==null || cimage.getCSurfaceOverlays().isEmpty()) {
					try {
						cimage = m_ImagingProxy.getCImage(cimage.getImageInfo(), false, false);
					} catch (Exception e) {
						RxLogWriter.LOG.catching(e);
					}
				}
				
				if (cimage.getCSurfaceOverlays()!=null && !cimage.getCSurfaceOverlays().isEmpty()) {
					String filenameOrig = cimage.getStringAttrib(1000);
					String filenameBaseUUID = cimage.getStringAttrib(3);
					// The base is "SM" plus the current time in ms plus the original name without
					// its last extension: "lower.jaw.ply" gives "SM<ms>lowerjaw" and "scan" gives
					// "SM<ms>scan"; without a name, the type 3 UID is used.
					String filenameBase = "SM" + new Date().getTime();
					if (filenameOrig!=null) {
						String[] parts = filenameOrig.split("\\."); 
						if (parts!=null) {
							if (parts.length==1) {
								filenameBase = filenameBase + parts[0];
							} else if (parts.length>1) {
								// if exist more than one dot, add all characters before last of the string
								for (int i=0; i < (parts.length-1); i++){
									filenameBase = filenameBase + parts[i];
								}
							} 
						} else {
							filenameBase = filenameBaseUUID;
						}
					} else {
						filenameBase = filenameBaseUUID;
					}

					filenameBase = validateFilename(filenameBase);
					CSurfaceOverlay csurfaceOverlay = cimage.getCSurfaceOverlays().getFirst();
					// OBJ originals, judged by a name ending in "obj", are copied as they are
					// under the UID base, and their map key is the readable base.
					boolean assumedOBJFile = (filenameOrig!=null && filenameOrig.toLowerCase().endsWith("obj"));
					boolean gridBasedProface = (csurfaceOverlay.getType() == 8);
					// Grid-based overlays of type 8 qualify only when attributes 600 and 601 are
					// both above 3; those and overlay type 9 are exported by the 3D steward
					// instead of being rebuilt here.
					if (gridBasedProface) gridBasedProface = (cimage.getIntAttrib(600)>3 && cimage.getIntAttrib(601)>3);
					
					if (assumedOBJFile) {
						File attachmentFile = exportOriginalOBJModelFile(cloudExportImagesFolder, csurfaceOverlay, filenameBaseUUID);
						if (attachmentFile!=null) {
							separateSMsAttachments.put(filenameBase, attachmentFile.getName());
						}
					} else if (gridBasedProface || csurfaceOverlay.getOverlayType()== 9) {
						// ProFace and jaw can be exported from imaging API
						String exportFile = m_CloudSteward3d.exportStlOrProfaceToCloudPackage(cloudExportImagesFolder, cimage, filenameBase, exportImageInfo);
						if (exportFile!=null) {
							exportFile = new File(exportFile).getName();
							int model3dSubType = cimage.getImageInfo().getImageSubType();
							
							// Linked separate object
							if (model3dSubType==151) {
								if (csurfaceOverlay.getOverlayType()==8) {
									model3dSubType=100;
								} else if (csurfaceOverlay.getOverlayType()==9) {
									model3dSubType=110;
								} else {
									model3dSubType=111;
								}
							}
							separateSMs.put(exportFile, model3dSubType);							
							// If CSurfaceOverlay is ProFace model, then also all linked CAnnotation's are exported
							if (csurfaceOverlay.getOverlayType()==8) {								
								LinkedList<CAnnotation> annotations = cimage.getActiveCAnnotations();
								Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = TransferTools.exportAnnotationsAndChildAnnos(null, annotations);

								separateSMsAnnotations.put(exportFile, annoHash);							
							}
						}
					} else { // Fetch full resolution model from server..
						CSurfaceOverlay completeSurface;
						try {
							// The binary mesh data is loaded from the server only when the overlay
							// doesn't already contain it.
							completeSurface = csurfaceOverlay.containsBinaryData() ? 
									csurfaceOverlay : m_ImagingProxy.loadBinaryData(csurfaceOverlay);
							
							switch (exportType) {
								case PLY: {
									filenameBase = exportPLY(cloudExportImagesFolder, separateSMs, separateSMsAttachments,
											filenameBase, csurfaceOverlay, completeSurface); break;
								}
								case STL: {
									exportSTL(cloudExportImagesFolder, separateSMs, filenameBase, csurfaceOverlay); break;
								} case PLY_AND_STL: {
									// The PLY step may return a changed base, and the STL and info
									// file names below use the returned base.
									filenameBase = exportPLY(cloudExportImagesFolder, separateSMs, separateSMsAttachments,
											filenameBase, csurfaceOverlay, completeSurface);
									exportSTL(cloudExportImagesFolder, separateSMs, filenameBase, csurfaceOverlay); break;
								}
							}
						} catch (RemoteException e) {
							RxLogWriter.LOG.catching(e);
						} catch (Exception e) {
							RxLogWriter.LOG.catching(e);
						}
					}
					
					
					// The info file goes next to the model files under the final base, using the
					// model's stored image format as suffix.
					if (exportImageInfo) {
						CDecodedImage cdimTemp = new CDecodedImage(cimage);
						String txtPathName = cloudExportImagesFolder + filenameBase; 
						m_CloudSteward3d.writeImageInfoFile(cdimTemp, cimage.getImageInfo().getImageFormat(), m_caseObj.getCPatient(), txtPathName, anonymizeImageInfo, imageInfoNotes, m_App.getCurrentUser());
					}
				}
			}
			m_cloudContent3D.setSeparateSMs(separateSMs);
			m_cloudContent3D.setSeparateSMsOrigOrients(separateSMsOrigOrients);
			m_cloudContent3D.setSeparateSMsAttachments(separateSMsAttachments);
			m_cloudContent3D.setSeparateSMsAnnotations(separateSMsAnnotations);
			
		}
		return (separateSMs!=null && !separateSMs.isEmpty());
	}

	/**
	 * Export given model surface overlay to files
	 * @param cloudExportImagesFolder
	 * @param separateSMs
	 * @param filenameBase
	 * @param csurfaceOverlay
	 * @throws RemoteException
	 * @throws Exception
	 * @throws IOException
	 */
	protected void exportSTL(String cloudExportImagesFolder, Hashtable<String, Integer> separateSMs, String filenameBase,
			CSurfaceOverlay csurfaceOverlay) throws RemoteException, Exception, IOException {
		// STL files are prefixed with "ALT_": base "SM1scan" becomes "ALT_SM1scan.stl", registered
		// with subtype 151.
		String exportFile = exportModelAsSTL(cloudExportImagesFolder, "ALT_" + filenameBase, csurfaceOverlay);
		
		if (exportFile!=null) {
			exportFile = new File(exportFile).getName();
			separateSMs.put(exportFile, 151);
		}
	}
	
	protected String exportPLY(String cloudExportImagesFolder, Hashtable<String, Integer> separateSMs,
			Hashtable<String, String> separateSMsAttachments, String filenameBase, CSurfaceOverlay csurfaceOverlay,
			CSurfaceOverlay completeSurface) throws Exception {
		PLYObjectJ3D plyObj = new PLYObjectJ3D();
		
		// use newly generated client local filename for the ply texture file
		plyObj.setTextureFilename(filenameBase + ".png");
		
		plyObj.load(completeSurface);
		List<String> exportedBinaries = null;
		File filePly = new File(cloudExportImagesFolder +
				"/" + filenameBase + ".ply");
		// When a PLY of that name already exists, a random UUID is appended to the returned base.
		if (filePly.exists()) {
			filenameBase = filenameBase + UUID.randomUUID().toString();
		}
		exportedBinaries = plyObj.writeToFile(filePly);
		// The first written file is registered as 600 for type 8 overlays and 151 otherwise; a
		// second written file is recorded as the first file's attachment.
		if(exportedBinaries!=null && exportedBinaries.size()>0) {
			String exportFile = new File(exportedBinaries.get(0)).getName();
			if (csurfaceOverlay.getType() == 8) {
				separateSMs.put(exportFile, 600);
			} else {
				separateSMs.put(exportFile, 151);													
			}
			
			if (exportedBinaries.size() > 1) {
				String attachmentName = new File(exportedBinaries.get(1)).getName() ;
				separateSMsAttachments.put(exportFile, attachmentName);
			}
		}
		return filenameBase;
	}
	
	/**
	 * Export given model surface overlay to STL file under given name
	 * @param cloudExportImagesFolder
	 * @param filenameBase
	 * @param csurfaceOverlay
	 * @return exported file including full path
	 * @throws RemoteException
	 * @throws Exception
	 * @throws IOException
	 */
	public String exportModelAsSTL(String cloudExportImagesFolder,
			String filenameBase, CSurfaceOverlay csurfaceOverlay) throws RemoteException, Exception, IOException {
		
		String fileVertices = csurfaceOverlay.getSurfaceOverlay().getVerticesFile();
		String fileIndices = csurfaceOverlay.getSurfaceOverlay().getIndicesFile();
		String fileOriginal = csurfaceOverlay.getSurfaceOverlay().getOriginalFile();

		byte[] fileBytes = null;
		String exportName = null;
		boolean verticesExported = false;

		// get CSurfaceOverlay arrVerticesF from imaging service, if not already available
		if ((csurfaceOverlay.getVerticesF()==null || csurfaceOverlay.getVerticesF().length<1) && (fileVertices!=null && !fileVertices.equals(""))) {
			fileBytes = m_ImagingProxy.getBinaryFile(fileVertices);
			csurfaceOverlay.setVerticesF(RxMeshTools.convertByteToFloatArray(fileBytes));
		}
		// get CSurfaceOverlay allIndices from imaging service, if not already available
		if ((csurfaceOverlay.getAllIndices()==null || csurfaceOverlay.getAllIndices().length<1) && (fileIndices!=null && !fileIndices.equals(""))) {
			fileBytes = m_ImagingProxy.getBinaryFile(fileIndices);
			csurfaceOverlay.setAllIndices(RxMeshTools.convertByteToIntArray(fileBytes));
		}

		String filename = filenameBase + ".stl";
		try {
			// Returns the full path TransferTools reports, or null when the STL export throws.
			exportName = TransferTools.exportSurfaceOverlaySTL(null, csurfaceOverlay, filename, cloudExportImagesFolder, null, null, null);
			File exportedFile = new File(exportName);
			if (exportedFile.exists()) {
				verticesExported = true;
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		return exportName;
	}
	

	private String validateFilename(String filenameBase) {
		String filenameBaseOrig = filenameBase;
		try {
			// Finnish and German umlaut letters are mapped to plain ones, other non-ASCII
			// characters removed, and the rest cleaned by validateAllowedChars; if an exception
			// leaves nothing, the original name is returned.
			filenameBase = filenameBase.replace("ä", "a").replace("ö", "o").replace("å", "a").replace("ü", "u").replace("Ä", "A").replace("Ö", "O").replace("Å", "A").replace("Ü", "U");
			filenameBase = filenameBase.replaceAll("[^\\x00-\\x7F]", "");
			filenameBase = new String(filenameBase.getBytes()).trim();
			filenameBase = validateAllowedChars(filenameBase);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		if (filenameBase==null || filenameBase.length()<1) {
			filenameBase = filenameBaseOrig;
		}
		
		return filenameBase;
	}

	public static String validateAllowedChars(String nameStr) {
		// Removes path, quote, bracket and punctuation characters, dots included, then collapses
		// whitespace: "Jaw: upper (v1).stl" becomes "Jaw upper v1stl", and a name left empty
		// becomes "noname".
		nameStr =  nameStr.replaceAll("[/\\*\\[\\]\\\\'´'‘<>|?\":(),.;]", "");
		nameStr = nameStr.replaceAll("\\s+"," ");
		nameStr = nameStr.trim();
		if (nameStr.isEmpty()) nameStr = "noname";
		return nameStr;
	}

	/**
	 * @param cimage3d
	 * @param cloudExportImagesFolder
	 * @param notes 
	 * @param isSendAsEmailLinkSelected 
	 * @param isUpdateToExistingCaseInChain 
	 * @param anonymizeNameOnly 
	 * @param isModelAnalyzerCase 
	 * @return
	 */
	private boolean exportVolymeOr3x3D(CImage cimage3d, String cloudExportImagesFolder, String notes, boolean isSendAsEmailLinkSelected, boolean isUpdateToExistingCaseInChain, boolean anonymizeNameOnly, boolean isModelAnalyzerCase) {
		// The image info copy drops patient and history ids but keeps the image id, which
		// export3DCaseFiles stores as the owner of related surface models.
		ImageInfo imgInfo = new ImageInfo(cimage3d.getImageInfo());
		imgInfo.setPatientID(0);
		imgInfo.setHistoryID(0);
		TransferTools.updateLocalCloudAttribForCImage(m_ImagingProxy, cimage3d, m_caseObj);
		String fileName = cimage3d.getStringAttrib(3);
		// Without a type 3 UID the volume file is named from the current date and time strings.
		if (fileName == null) {//Use Timestamp for file name, if Instance UID is not set
			fileName = (RxTimeTools.getDateString() + RxTimeTools.getTimeString()).trim();
		}
		m_cloudContent3D.setImageInfo(imgInfo);

		return export3DCaseFiles(cloudExportImagesFolder, fileName, imgInfo, notes, isSendAsEmailLinkSelected, isUpdateToExistingCaseInChain, anonymizeNameOnly, isModelAnalyzerCase, cimage3d.getActiveCSurfaceOverlays());
	}
	
	/**
	 * Tries local storage first and the server second; found data is copied into the given image,
	 * which is returned unchanged when both fail.
	 */
	private CImage fetchFulldata(CImage cimage, boolean getBytes) {
		if (cimage==null) return null;

		CImage cimageFull = null;
		try {
			cimageFull = ImageLoadTools.tryReading3dImageFromLocalStorage(m_ImagingProxy, cimage.getImageInfo());

			if (cimageFull == null) {
				cimageFull = m_ImagingProxy.getCImage(cimage.getImageInfo(), getBytes, false);
			}
		} catch (RemoteException re) {
			RxLogWriter.LOG.catching(re);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		
		if (cimageFull!=null) {
			cimage.setImageArr(cimageFull.getArrImage());
			cimage.setRawImage(cimageFull.getRawImage());
			cimage.setTransferImage(cimageFull.getTransferImage());
			cimage.setOwnedImageGroups(cimageFull.getImageGroupsOwned());
		}
		
		return cimage;
	}
	
	
	/**
	 * @param cloudExportImagesFolder
	 * @param fileName
	 * @param imgInfo - image info pojo
	 * @param notes 
	 * @param isSendAsEmailLinkSelected 
	 * @param isUpdateToExistingCaseInChain 
	 * @param anonymizeNameOnly 
	 * @param isModelAnalyzerCase 
	 * @param surfOverlays 
	 * @return
	 */
	private boolean export3DCaseFiles(String cloudExportImagesFolder,
			String fileName, ImageInfo imgInfo, String notes, boolean isSendAsEmailLinkSelected, boolean isUpdateToExistingCaseInChain, boolean anonymizeNameOnly, boolean isModelAnalyzerCase, LinkedList<CSurfaceOverlay> surfOverlays) {
		// Export volume data (dcm)
		boolean volumeBytedataExported = false;
		
		// Export linked 3D models
		boolean fittedBbytedataExported = false;
		boolean incrementialUpdateEnabled = !m_isBwCompatibilitySelected;
		CDecodedImage cdimage3d = null;
		
		// Model analyzer exports use the CAD/CAM case image and always count as volume data
		// exported.
		if (isModelAnalyzerCase) {
			cdimage3d = new CDecodedImage(m_caseObj.getCadcamCaseCImage());
			
			// for Model Analyzer cases, always export Model
			volumeBytedataExported = true;
		} else {
			CImage cimage3d = m_caseObj.getImage3D();

			// If incremential update is in use and this is an update to existing case, no need to export volume data again
			if (isUpdateToExistingCaseInChain && incrementialUpdateEnabled) {
				
				// App might not have full DICOM data available locally yet
				if (cimage3d!=null && (cimage3d.getRawImage()==null || cimage3d.getArrImage()==null || cimage3d.getArrImage().length<10)) {
					cimage3d = fetchFulldata(cimage3d, true);
				}

			} else { // default way to export 3D Case files, volume image data always exported here
				volumeBytedataExported = true;
								
				if (cimage3d!=null && (cimage3d.getArrImage()==null || cimage3d.getArrImage().length<10)) {
					cimage3d = fetchFulldata(cimage3d, true);				
				}
			}

			try {
				cdimage3d = new CDecodedImage(cimage3d);
				// When setting 1400 is 0 and the image has no raw data, the DICOM bytes are
				// decoded to fill in its raw image.
				if (RxSettings.getGN(1400, 0)==0) {
					if (cimage3d!=null && !cimage3d.isRawImage()) {
						DcmImage DicomImage = new DcmImage();
						DicomImage.loadImage(cimage3d.getArrImage());
						CDecodedImage CDImage = DicomImage.getCDImage();
						RawImage ri = CDImage.getCImage().getRawImage();
						cimage3d.setRawImage(ri);
					}
				}
			} catch (Exception e) {
				RxLogWriter.LOG.info("Exception while (re)loading image data array: " + e.getMessage());
			}		
		}
		
		ExportCase exportCase = new ExportCase(m_ImagingProxy);
		exportCase.setIncludeAnnotations(true);
		// Implants and nerves, segmented teeth and segmented jaws are included only when their
		// features are licensed; annotations and intraoral scans are always included.
		exportCase.setIncludeImplantsAndNerves(m_App.isFeatureLicensed(103) || m_App.isFeatureLicensed(104));
		exportCase.setIncludeIOScans(true);
		exportCase.setIncludeSegmetedTooth(m_App.isFeatureLicensed(156), false); // include ONLY latest teeth ver
		exportCase.setIncludeSegmentedJaws(m_App.isFeatureLicensed(155));
		LinkedList<String> alternativeImagePathList_local = new LinkedList<String>();
		exportCase.setPathList(alternativeImagePathList_local);
		exportCase.setCDecodedImage(cdimage3d);
		// The volume file is named after the UID with a .dcm suffix directly inside the case
		// folder.
		String imagePath = cloudExportImagesFolder + fileName + ".dcm";
		exportCase.setPathName(imagePath);
		exportCase.setCpatient(m_caseObj.getCPatient());
		exportCase.setDescription(notes);
		exportCase.setCloudCase(true);
		exportCase.setCloudContent(m_cloudContent3D);
		exportCase.setCloudElink(isSendAsEmailLinkSelected);
		exportCase.setIncrementialUpdateEnabled(incrementialUpdateEnabled);
		exportCase.setCloudCase(m_caseObj);
		
		ImageAttrib surgeryAttr = cdimage3d.getCImage().getAttrib(1802);
		boolean isSurgeryContent = surgeryAttr!=null;
		// Surgery export and mesh orientation matrices are enabled for every non-e-mail package
		// and for any image carrying attribute 1802.
		if (!isSendAsEmailLinkSelected || isSurgeryContent) {
			// should always include min matrix data when sending content for SmileDesign processing
			exportCase.setEnableSurgeryCaseExport(true);
			exportCase.setIncludeMeshOrientationAsMatrix(true);
		}

		LinkedList<String> surfaceModelList = m_CloudSteward3d.export3x3DforCloudPackage(cloudExportImagesFolder, fileName, exportCase, anonymizeNameOnly);

		Hashtable<String, Integer> relatedSurfaceModels = new Hashtable<String, Integer>();
		Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> relatedSurfaceModelsAnnotations = new Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>>();

		if (surfaceModelList!=null && !surfaceModelList.isEmpty()) {
			fittedBbytedataExported = true;
			try {
				Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> smAnnosAll = exportCase.getCloudSMsAnnotations();
				
				// Each exported model is keyed by its file name and mapped to the 3D image id; its
				// annotations are attached only when the exporter reports some for that name.
				for (String item : surfaceModelList) {
					File surfaceModelFile = new File(item);
					String name = surfaceModelFile.getName();
					relatedSurfaceModels.put(name, imgInfo.getImageID());
					
					if (smAnnosAll!=null) {
						Hashtable<Annotation, LinkedList<AnnotationVertex>> smAnnos = smAnnosAll.get(name);
						if (smAnnos!=null) {
							relatedSurfaceModelsAnnotations.put(name, smAnnos);							
						}
					}
				}
			} catch (Exception e) {
				// just ignore if no object id's are found
				RxLogWriter.LOG.catching(e);
			}
		}

		m_cloudContent3D.setRelatedSurfaceModels(relatedSurfaceModels);
		// This replaces any annotation map set earlier on the 3D content.
		m_cloudContent3D.setSeparateSMsAnnotations(relatedSurfaceModelsAnnotations);

		Hashtable<String, Integer> binaryAttachments = new Hashtable<String, Integer>();

		m_cloudContent3D.setBinaryAttachments(binaryAttachments);
		
		// True when the volume was counted as exported or at least one linked model file was
		// written.
		return volumeBytedataExported || fittedBbytedataExported;
	}

	public String writeCloudCaseXmlToCaseFolder(boolean sending2DCase, String zipFilename) {
		// The XML path is derived from the case id alone; any existing file at that path is
		// overwritten.
		String strContXMLFile = CloudTools.getXMLPathName(m_caseId, false, m_caseId);
		File xmlFile = new File(strContXMLFile);
		FileOutputStream xmlStream = null;
		XMLEncoder encoder = null;
		try {
			xmlStream = new FileOutputStream(xmlFile);
			encoder = new XMLEncoder(new BufferedOutputStream(xmlStream));
			// A 2D case writes only the 2D content; otherwise the 3D content is written first and
			// the 2D content after it, so a reader must expect that order.
			if (sending2DCase) {
				encoder.writeObject(m_cloudContent2D);
			} else {
				encoder.writeObject(m_cloudContent3D);
				encoder.writeObject(m_cloudContent2D);
			}
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		} finally {
			// Flushing and closing the encoder closes the buffered stream around the file; closing
			// the file stream again afterwards is harmless.
			try {
				if (encoder!=null) {
					encoder.flush();
					encoder.close();
				}
				if (xmlStream!=null) xmlStream.close();
			} catch(IOException ioe) {
				RxLogWriter.LOG.catching(ioe);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		return strContXMLFile;
	}


	/**
	 * Paints annotations and measurements onto an RGB bitmap of the display image size, using a
	 * font sized by getScaledFontSize so text keeps its physical size.
	 */
	public BufferedImage getPaintedImage(CDecodedImage cdimage) {
		BufferedImage bimage = null;
		// ---Determine image size---
		BufferedImage dspImg = cdimage.getDisplayImage(false);
        int width = dspImg.getWidth();
        int height = dspImg.getHeight();
        bimage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ImageView view = new ImageView(cdimage);
        
		view.setShowAnnotationsMode(true);
		view.setShowMeasurementsMode(true);
		
        view.setViewSize(width, height);
        // Annotation shapes are reset before painting so they are rebuilt for this view size, and
        // again afterwards so the print-mode shapes aren't kept.
        view.resetAnnotationShapes();
        view.deselectAnnotations();

        Graphics2D g = (Graphics2D)bimage.createGraphics();
        Font annotationFont = new Font("afont", Font.PLAIN, getScaledFontSize(cdimage));
		g.setFont(annotationFont);
		view.setIsPrinting(true);
        view.paintImage(g, null, false);
        g.dispose();

        view.resetAnnotationShapes();

        return bimage;
	}
	
	public int getScaledFontSize(CDecodedImage cdimage) {
        
          // The annotation font size setting in points, defaulting to 12; values below 1 fall back
          // to 12.
          int annotationFontSize             = RxSettings.getGN(203, 12);
          if (annotationFontSize<1) annotationFontSize=12; 
         
         // Points become millimetres at 1/72 inch each and are divided by the calibration scale:
         // 12 pt is 4.23 mm, which at 0.1 mm per pixel gives 42.3, rounded to 42 pixels.
         double requestedFontSizeInMM = annotationFontSize * 0.3527; // tested to match closely Print Preview/Print
         double pixelHeightInMM = cdimage.getCImage().getCalibScale();
         double requestedFontSizeInPixels = requestedFontSizeInMM/pixelHeightInMM;
      
         int size = (int)(requestedFontSizeInPixels+0.5);
         return size;
    }

}
