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
package sellemex.tools;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.UUID;
import javax.vecmath.Point3d;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import ralradex.stream.SerializableRmiInputStream;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.second_opinion.SecondOpinionTools;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CSleeve;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.Record;
import sellemex.types.RecordingsXML;
import sellemex.melmetra.Abutment;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.Implant;
import sellemex.melmetra.ImplantAttrib;
import sellemex.melmetra.RxMatrix4d;
import sellemex.melmetra.SurfOverlayAttr;
import sellemex.melmetra.SurfaceOverlay;
import solmetra.types.CUser;

public class TransferTools
{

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

}
