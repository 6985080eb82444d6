/*
 * Uploads one image to the Second Opinion service and records where its annotations can later be
 * fetched. The run skips images that already have annotations or are mid-process. It then writes a
 * rotated and mirrored PNG copy to a per-request folder, asks the API wrapper for a presigned
 * upload target, and uploads the file. On success it stores the request and ingestion IDs on the
 * image and saves it to the server. Each failure after the disk write marks an error code, cleans
 * the request and counts down the synchronizer latch for the image type.
 */
package renvitec.second_opinion;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.second_opinion.integration.JsonErrorCode;
import sellemex.second_opinion.integration.JsonPostImageResponse;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class SecondOpinionSenderWorker extends SecondOpinionWorker {

    private CPatient m_cPatient;
    /**
     * Set by writeImageToDisk and read by the upload step, so the disk write must come first.
     */
    private String m_path;

    public SecondOpinionSenderWorker(CDecodedImage cDecImg, CPatient cPatient, IImagingProxy imagingProxy, CUser currentUser, boolean automatic, ISecondOpinionSynchronizer secondOpinionSynchr){
        super(cDecImg,imagingProxy,currentUser,automatic,secondOpinionSynchr);
        m_cPatient = cPatient;
        // The request ID is fixed at construction. It names the export folder and is later stored
        // in attribute 2051.
        setRequestID(getPearlAPIWrapper().getRequestID());
    }

    /**
     * Does nothing when no synchronizer was given.
     */
    private void countDownTheLatch(int imageType) {
        if (m_secondOpinionSynchronizer != null) {
            m_secondOpinionSynchronizer.countDownTheLatch(imageType);
        }
    }

    @Override
    public void run() {
        // Attribute 2053 equal to 0 means annotations are already present, so the latch is
        // released and nothing is sent.
        if(isThereAnnotationsAssociatedToImage()) {
            //Annotations already exist for this image, we skip current execution
            countDownTheLatch(getCDImage().getImageType());
            return;
        }

        // States 1 to 3 mean a send or fetch is in progress. The user is warned and the run stops
        // here.
        if (isAnnotationsBeingRetrievedForThis()) {
            JOptionPane.showMessageDialog(null, ResImg.L_TB_H_PSO_ALREADY_REQUESTED, "Second Opinion",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // A failed read or write returns -1. The latch is released and the run stops before any
        // network call.
        if (writeImageToDisk() < 0) {
            countDownTheLatch(getCDImage().getImageType());
            return;
        }
        JsonErrorCode jsonErrorCode = new JsonErrorCode();
        JsonPostImageResponse jsonPostImageResponse ;
        //Get a presigned URL
        try {
            String dateOfImageString = RxTimeTools.formatDate(getCDImage().getImageInfo().getImageDate(), new SimpleDateFormat("yyyy-MM-dd"));
            RxLogWriter.LOG.debug("Sending imageID: " + getCDImage().getImageID() +
                    " with requestID: " + getRequestID());

            // State 1 marks the send as started, which also makes later runs see the image as
            // ongoing.
            setAnnotationStateImage(getCDImage(), 1);

            // When local setting 4007 is positive, only the person's primary key is sent as
            // patient ID and the name is null.
            if(CLocalSettings.getIntVal(4007)>0){ //Do not send PHI
                String anonyPatientID = Integer.toString(m_cPatient.getPerson().getPrimaryKey());
                jsonPostImageResponse = getPearlAPIWrapper().getPresignedURL(getRequestID(), anonyPatientID , null, dateOfImageString, getOfficeID(), getOrganizationID(),jsonErrorCode);
            }else{
                // Global setting 52 selects the ID: 0 sends the external ID, 1 sends the other ID,
                // and any other value sends the person ID as a string.
                int pidUsage = RxSettings.getGN(52,0);
                //The patient ID sent depends on the PID usage setting
                String dispID;
                if(pidUsage == 0){
                    dispID = m_cPatient.getExternalID();
                }else if(pidUsage == 1){
                    //Other id is sent as patient ID
                    dispID = m_cPatient.getPerson().getOtherID();
                }else{
                    //Using patientID
                    dispID = Integer.toString(m_cPatient.getPersonID());
                }
                jsonPostImageResponse = getPearlAPIWrapper().getPresignedURL(getRequestID(), dispID, m_cPatient.getDisplayName(true) , dateOfImageString, getOfficeID(), getOrganizationID(),jsonErrorCode);

            }

        }catch (IOException e) {
            String message = "IOException caughted when getting Presigned URL";
            RxLogWriter.LOG.error(message,e);
            markAnnotationAsError(getCDImage(),message,CODE_ERROR_AT_GET_PRESIGNED_URL);
            clean(getRequestID());
            countDownTheLatch(getCDImage().getImageType());
            return;
        }
        // A null response is treated as an authentication failure in the dialog shown. The status
        // code and message logged come from jsonErrorCode.
        if(jsonPostImageResponse == null){
            RxLogWriter.LOG.error("Error when getting the presigned URL from Second Opinion for image ID : " + getCDImage().getImageID() + " with error : "+ jsonErrorCode.getStatusCode() + " and reason : " + jsonErrorCode.getMessage());
            JOptionPane.showMessageDialog(null, ResImg.L_TB_H_PSO_AUTHENTICATION,"Second Opinion",JOptionPane.ERROR_MESSAGE);
            markAnnotationAsError(getCDImage(),jsonErrorCode,CODE_ERROR_AT_GET_PRESIGNED_URL);
            clean(getRequestID());
            countDownTheLatch(getCDImage().getImageType());
            return;
        }


        //Upload the image written on disk
        try {
            RxLogWriter.LOG.debug("Uploading files to Pearl Second Opinion Service for imageID = " + getCDImage().getImageID()  +
                    " using requestID = " + getRequestID());
            // Records the rotation and mirror state before the upload, because the PNG on disk was
            // already rotated and mirrored.
            setAnnotationRotationAndMirrorState(getCDImage());
            // The wrapper returns null on success, and any non-null code is handled as an upload
            // error.
            jsonErrorCode = getPearlAPIWrapper().uploadFile(m_path, jsonPostImageResponse);

            if(jsonErrorCode != null) {
                RxLogWriter.LOG.error("Error when uploading the file to Second Opinion for image ID : " + getCDImage().getImageID() + " with error : "+ jsonErrorCode.getStatusCode() + " and reason : " + jsonErrorCode.getMessage());
                markAnnotationAsError(getCDImage(),jsonErrorCode,CODE_ERROR_AT_UPLOADING_IMAGE);
                clean(getRequestID());
                countDownTheLatch(getCDImage().getImageType());
                return;
            }

            //Image successfully sent, mark image for future info retrieval
            markImageAsSentToSecondOpinion(getCDImage(),getRequestID(),jsonPostImageResponse.getImageIngestionId());
            // A failed save is only logged, and the run still continues to the success steps
            // below.
            try{
                CImage updatedImage = getImagingProxy().updateImage(getCDImage().getCImage(), getCurrentUser().getUserToken());
                getCDImage().getCImage().updateContents(updatedImage);
            }catch(Exception e) {
                RxLogWriter.LOG.error("Exception caughted when saving sending details to Second Opinion for imageID: " + getCDImage().getImageID() +
                                        " for ingestion id: " + getIngestionID(),e);
            }


        } catch (IOException e) {
            String message = "IOException when uploading files to Pearl Second Opinion Service";
            RxLogWriter.LOG.error(message,e);
            markAnnotationAsError(getCDImage(),message,CODE_ERROR_AT_UPLOADING_IMAGE);
            clean(getRequestID());
            countDownTheLatch(getCDImage().getImageType());
            return;
        }
        clean(getRequestID());
        countDownTheLatch(getCDImage().getImageType());
        // Sets state 2 again after the latch is released, at the end of the successful path.
        setAnnotationStateImage(getCDImage(), 2);
        sendStatistics();
    }

    private void sendStatistics(){
        Map<String,String> props = new HashMap<>();
        UsageTrackingTools.addProperties("Image Type", getImageType(), props);
        // The event name tells automatic sends apart from manual ones.
        String event = isAutomatic()?"Second Opinion automatic image sent":"Second Opinion manual image sent";
        UsageTrackingTools.registerEventWithDetails(event, props);
    }

    /**
     *
     * @return true if a Second Opinion process is ongoing for the image.
     */
    private boolean isAnnotationsBeingRetrievedForThis() {
        // An absent attribute reads as -1, which is not an ongoing state.
        return isStateOfProcessOngoing(getCDImage().getCImage().getIntAttrib(2053, -1));
    }

    /**
     * Only 1, 2 and 3 count as ongoing. Here 0 and -1 both give false.
     */
    private boolean isStateOfProcessOngoing(int state){
        switch (state){
            case 1:
            case 2: return true;
            case 3: return true;
            default: return false;
        }
    }

    /**
     * Check if the image already has Second Opinion Annotations associated with it.
     */
    private boolean isThereAnnotationsAssociatedToImage(){
        // Only the value 0 counts. An absent attribute reads as -1 and gives false.
        if(getCDImage().getCImage().getIntAttrib(2053, -1) == 0) {
            return true;
        }
        return false;
    }

    private void markImageAsSentToSecondOpinion(CDecodedImage cdImage, String requestID, String ingestionID) {
        cdImage.getCImage().replaceAttribute(2051, requestID);
        cdImage.getCImage().replaceAttribute(2052, ingestionID);
        setAnnotationStateImage(cdImage,2);
    }

    /**
     * Writes the image as PNG into the export folder.
     * @return 0 on success, -1 if the image could not be read or written.
     */
    private int writeImageToDisk() {
        String suffix = ".png";
        String fileName = createImageFileNameForPSO(getCDImage().getImageInfo());
        String imgFolder = createPSOExportFolder(getRequestID());
        // For example, patient 15 and image 42 give the folder path followed by "2D_15_42.png".
        m_path = imgFolder + fileName + suffix;

        ImageInfo imageInfo = getCDImage().getImageInfo();
        // A new CImage carries the current attributes so the server can return the full original
        // data.
        CImage cimage = new CImage(imageInfo, null);
        cimage.setAttributes(getCDImage().getCImage().getAttributes());
        try {
            byte[] arrImage;
            BufferedImage bimage;
            bimage = getCDImage().getOrigImage();
            // Thumbnails and images without decoded original pixels are fetched again at full size
            // from the server.
            if (getCDImage().getCImage().isThumbnail() || bimage == null) {
                RxLogWriter.LOG.debug("Current image doesn't have full image data, getting full size image.");
                byte[] arrImage1 = getImagingProxy().getOrigImageData(cimage);
                bimage = IpFile.readAsBufferedImage(arrImage1, imageInfo.getImageFormat());
            }

            // Rotation is applied before mirroring, and each step runs only when its value is
            // non-zero.
            if((imageInfo.getRotationAngle() != 0)) {
                bimage = ImageTools.rotateBufferedImage(bimage,imageInfo.getRotationAngle());
            }
            if(imageInfo.getIsMirrored() != 0) {
                bimage = ImageTools.mirrorBufferedImage(bimage);
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream( );
            ImageIO.write( bimage, "png", bos );
            arrImage = bos.toByteArray();
            bos.close();

            try {
                // A write failure is logged with its own message and returns -1, like a read
                // failure.
                FileTools.writeByteArr(m_path,arrImage, false);
            }catch(Throwable e) {
                String msg = ("(IMGE-0004) Failed to write image \n" + m_path + "\n" + e);
                RxLogWriter.LOG.info(msg,true);
                return -1;
            }

        } catch (Throwable e) {
            // Any Throwable while fetching, decoding or encoding the image ends the write with -1.
            String msg = ("(IMGE-0003) Failed to get image data from server\n" + e);
            RxLogWriter.LOG.info(msg,false);
            return -1;
        }
        return 0;
    }


    /**
     * Creates an image filename 2D_<patientID>_<imageID>
     * @param imgInfo
     * @return
     */
    private String createImageFileNameForPSO(ImageInfo imgInfo) {
        // For example, patient ID 15 and image ID 42 give "2D_15_42".
        int imgID = imgInfo.getImageID();
        int patID = imgInfo.getPatientID();
        return "2D_" +  patID + "_" + imgID ;
    }


    public String createPSOExportFolder(String requestID) {
        // The folder is the app data folder, one extra level on Windows only, then fixed folder
        // names and the request ID. The path always ends with a separator so a file name can be
        // appended directly.
        String folderPath = FileTools.getAppDataFolder() + FileTools.getFileSeparator() +
                (RxTools.isWindowsOS()?"Taltalor"+FileTools.getFileSeparator():"")+
                "Romexis" + FileTools.getFileSeparator() + "PSO" + FileTools.getFileSeparator()+ requestID + FileTools.getFileSeparator();

        // Missing folders are created along the whole path.
        File temp = new File(folderPath);

        // if folder doesn't exist
        if (!temp.exists())
            temp.mkdirs();

        return folderPath;
    }
}
