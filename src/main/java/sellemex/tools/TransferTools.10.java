/*
 * Converts cloud implant and image operation objects into new local ones, and merges incoming
 * lists after an image's existing entries, which are marked removed. It also writes an ortho
 * launch package for a patient and image: surface overlays, an optional recordings file and an
 * integration XML. Last, it wraps an image in a new image group. The import methods build new
 * objects and leave the image untouched, while the subtract methods change the image's own entries
 * in place. All methods are static and share no state.
 */
package sellemex.tools;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.cloud.CImplantPOJO;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.types.OrthoLauchXML;
import sellemex.types.Record;
import sellemex.types.RecordingsXML;
import sellemex.melmetra.ImageGroupElem;
import sellemex.melmetra.ImageOperation;
import sellemex.melmetra.Implant;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class TransferTools {
	
    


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
