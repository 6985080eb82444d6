package valroro.tools;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.SOPClass;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.SequenceItem;
import com.lansazo.dicom.TagFromName;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.stream.IntStream;

import ralradex.tools.RxLogWriter;

import valroro.pmdicom.StorageMsgOut;
import valroro.service.DcmImage;
import valroro.types.DcmConstants;

import sellemex.types.CImage;
import sellemex.melmetra.ImageInfo;

public class DicomTools {

    /**
     * This function checks if the given DICOM Directory file can be viewed by Viewer
     * @param filename The filename of DICOM Directory
     * @return true if the file is supported, false otherwise or if it cannot be read
     */
    public static boolean isDicomDirFileSupportedByViewer(String filename) {
        AttributeList attrList;
        try (FileInputStream fis = new FileInputStream(filename)) {
            try (BufferedInputStream bis = new BufferedInputStream(fis)) {
                try (DicomInputStream dis = new DicomInputStream(bis)) {
                    attrList = new AttributeList();
                    attrList.read(dis, TagFromName.PixelData); // Reads all DCM attributes from stream until PixelData attributes is found, reason is better performance (not having to look through the whole stream, since we have the image data not in use)

                    if (containsSupportedTag(attrList)) {
                        return true;
                    }
                    return isSupportedTagFoundInDicomDirImages(attrList);
                }
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        return false;
    }
    
    
    public static boolean isDcmImageAppropriateForViewer(DcmImage dcmImage) {
        AttributeList attrList = dcmImage.getAttributeList();
        return containsSupportedTag(attrList);
    }
    
    private static HashMap<String, String> sopClassUidToName = null;
    
    
    
    public static String getSOPClassNameByUID(String sopClassUID) {
        if (sopClassUID == null || sopClassUID.isEmpty()){
            return "";
        }
        
        if (sopClassUidToName == null) {
            sopClassUidToName = new HashMap<>();
            addStringConstantsToMap(SOPClass.class, sopClassUidToName);
            addStringConstantsToMap(DcmConstants.class, sopClassUidToName);
        }
        
        return sopClassUidToName.getOrDefault(sopClassUID, sopClassUID);
    }
    
    
    private static void addStringConstantsToMap(Class<?> c, HashMap<String, String> map) {
        for (Field f : c.getDeclaredFields()) {
            if (isPublicStaticFinal(f) && f.getType() == String.class) {
                try {
                    map.put((String) f.get(null), f.getName().replace("UID_SOP_", "").replace("_","")); // weird formatting because of lansazo constants
                } catch (Exception e) {} // static fields, we dont need obj here
            }
        }
    }
    
    
    private static boolean isPublicStaticFinal(Field field) {
        int modifiers = field.getModifiers();
        return Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers);
    }
    
    /**
     * Checks if, in given attributes list, is supported tags
     * @param attrList attributes to check
     * @return true if supported tag found otherwise false
     */
    private static boolean containsSupportedTag(AttributeList attrList) {
        Attribute attr = attrList.get(TagFromName.Manufacturer);
        if (attr == null) {
            return false;
        }
        String value = attr.getDelimitedStringValuesOrEmptyString();
        value = value.toLowerCase(Locale.ROOT); // Case-insensitive comparison
        if (value.contains("taltalor")) {
            return true;
        }
        if (value.contains("planmed")) {
            return true;
        }

        // Sometimes Manufacturer value is missing from dcm attributes and ImplementationVersionName at least gives a hint of a Taltalor device
        attr = attrList.get(TagFromName.ImplementationVersionName);
        if (attr == null) {
            return false;
        }

        value = attr.getDelimitedStringValuesOrEmptyString();
        value = value.toLowerCase(Locale.ROOT);

        if (value.startsWith("romexis")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Checks the image records of a DicomDir: returns false if an image record
     * has a manufacturer but no supported tag, otherwise true.
     * @param attrList attributes of the DicomDir
     * @return false if an unsupported image record is found, otherwise true
     */
    private static boolean isSupportedTagFoundInDicomDirImages(AttributeList attrList) {
        for (Object obj : attrList.values()) {
            Attribute attr = (Attribute) obj;
            if (attr.getTag().equals(TagFromName.DirectoryRecordSequence)) {
                SequenceAttribute seqAttr = (SequenceAttribute) attr;

                for(Iterator<?> seqItemIt = seqAttr.iterator(); seqItemIt.hasNext();) {
                    SequenceItem seqItem = (SequenceItem) seqItemIt.next();
                    AttributeList seqItemAttrList = seqItem.getAttributeList();

                    Attribute attrRecordType = seqItemAttrList.get(TagFromName.DirectoryRecordType);
                    if (attrRecordType == null) {
                        continue;
                    }

                    // Check if the current directory item is 'image'
                    String type = attrRecordType.getSingleStringValueOrEmptyString();
                    if (!type.trim().toUpperCase(Locale.ROOT).equals("IMAGE")) {
                        continue;
                    }
                    Attribute manufacturer = seqItemAttrList.get(TagFromName.Manufacturer);
                    if (manufacturer != null && !containsSupportedTag(seqItemAttrList)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    
    public static String[] getImageSOPInstanceUIDs(CImage cimage, boolean enhancedCT) {
        if (cimage == null) {
            return new String[] {};
        }
        
        int numFrames = -1;
        if (cimage.getRawImage() != null) {
            numFrames = cimage.getRawImage().getNumFrames();
        }
        
        String[] sopInstanceUids = null;
        try {
            

            if (numFrames > 0) {
                if (!enhancedCT) {
                    sopInstanceUids = IntStream.range(1, numFrames+1).mapToObj(i -> {
                        try {
                            return StorageMsgOut.setSopInstanceUID(cimage, i, null);
                        } catch (Exception e1) {
                            return null;
                        }
                    }).filter(p -> p != null).toArray(String[]::new);
                } else {
                    sopInstanceUids = new String[] { StorageMsgOut.setSopInstanceUID(cimage, 0, null) }; 
                }
            }
            else {
                sopInstanceUids = new String[] { StorageMsgOut.setSopInstanceUID(cimage, numFrames, null) };
            }
            

        } catch (Exception e) {
            // UIDs could not be generated
            return new String[] {};
        }
        if (sopInstanceUids != null) {
            return sopInstanceUids;
        } else {
            return new String[] {};
        }
    }
    
    
    public static String getImageModalityByType(int imageType) {
         if (imageType == 3) {
            return "IO";
        }
        else if (imageType == 1) {
            return "PX";
        }
        else if (imageType == 2) {
            return "DX";
        }
        else if (imageType == 4) {
            return "XC";
        }
        else if (imageType == 5) {
            return "CT";
        }
        else if (imageType == 7) {
            return "OT";
        }
        else if (imageType == 8) {
            return "M3D";
        }
        return "";
    }



    
    /**
     * Returns image SOP class UID based on image type and whether or not
     * the image has frames.
     * @param cimage image
     * @return SOP class UID
     */
    public static String getImageSOPClass(CImage cimage) {
        if (cimage == null) {
            return "";
        }
        
        String sopClassUID = null;
        ImageInfo imageInfo = cimage.getImageInfo();
        int imageType = imageInfo.getImageType();
        int frameNum = cimage.getRawImage() != null ? cimage.getRawImage().getNumFrames() : -1;
        

        if (imageType == 3) {
            int toothMask = imageInfo.getToothMask();
            if (toothMask != 0) {
                sopClassUID = "1.2.840.10008.5.1.4.1.1.1.3";
            } else {
                sopClassUID = "1.2.840.10008.5.1.4.1.1.1.1";
            }
        }
        else if (imageType == 1) {
            sopClassUID = "1.2.840.10008.5.1.4.1.1.1.1";
        }
        else if (imageType == 2) {
        	sopClassUID = "1.2.840.10008.5.1.4.1.1.1.1";
        }
        else if (imageType == 4) {
            sopClassUID = "1.2.840.10008.5.1.4.1.1.7";
        }
        else if (imageType == 5) {
            if (frameNum < 0 && cimage.getImageSubType() != 2) {
                sopClassUID = "1.2.840.10008.5.1.4.1.1.2.1";
            } else {
                sopClassUID = "1.2.840.10008.5.1.4.1.1.2";
            }
        } 
        else if (imageType == 8) {
            sopClassUID = "1.2.840.10008.5.1.4.1.1.104.3";
        }
        else {
            sopClassUID = "1.2.840.10008.5.1.4.1.1.7";
        }
        return sopClassUID;
        
    }
    
    
    /** Return a value used as manufacturer model name in DICOM messages.
     * 
     */
    public static String getManufacturerModelName(CImage cimage) {
        String deviceName = cimage.getStringParam(110);
        if (deviceName == null) {
            // device name not set, fall back to model name attribute and image source
            deviceName = cimage.getStringAttrib(161, null);
            if (deviceName == null) {
                if (cimage.getImageInfo().getImageSource() == 4) {
                    if (cimage.getImageInfo().getImageSubType() == 50) deviceName = "ProScanner";
                    if (cimage.getImageInfo().getImageSubType() == 52) deviceName = "ProScanner2";
                }
                
                // use only pm image default model
                if (deviceName == null && cimage.isPmImage()) {
                    RxLogWriter.LOG.debug("device id and model missing, setting default model");
                    if (cimage.getImageType() == 3) {
                        deviceName = "ProSensor";
                    } else if (cimage.getImageInfo().getImageSource() == 10) {
                        deviceName = "Emerald";
                    } else {
                        deviceName = "ProMax";
                    }
                    
                }
            }
        } 
        
        // check max dicom model field length
        if (deviceName != null && deviceName.length() > 64) {
            deviceName = deviceName.substring(0, 63);
        }

        if (deviceName == null) {
            deviceName = "Unknown";
        }
        return deviceName;
    }


}
