/*
 * Fetches the Second Opinion annotations for one image that was sent earlier, stores them on the
 * image, and shows them in every open view of it. The run first stamps the image as being
 * collected and then calls the API wrapper with the organization and ingestion IDs. A non-null
 * response is zipped and saved as a binary file, parsed into findings and tooth parts, and pushed
 * to the matching image controls before the image is saved to the server. On failure the image is
 * marked with an error code. In all cases a finally block releases the request, counts down the
 * module's receivers latch and reports a usage event.
 */
package renvitec.second_opinion;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import belsatec.tools.UsageTrackingTools;
import belsatec.ui.ImageControl;

import renvitec.module.XRayModule;
import renvitec.ui.MainImageFrame;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iserver.IImagingProxy;
import sellemex.second_opinion.SecondOpinionTools;
import sellemex.second_opinion.integration.JsonAnnotation;
import sellemex.second_opinion.integration.JsonErrorCode;
import sellemex.second_opinion.integration.JsonGetAnnotationsResponse;
import sellemex.second_opinion.integration.JsonToothPart;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.melmetra.ImageAttrib;

import solmetra.types.CUser;

public class SecondOpinionReceiverWorker extends SecondOpinionWorker {

    private XRayModule m_xRayModule = null;
    /**
     * When false, the duration handed to sendStatistics stays 0 and is not measured.
     */
    private boolean m_sendTimes;
    /**
     * Delegates with sendTimes set to true, so run durations are measured by default.
     */
    public SecondOpinionReceiverWorker(CDecodedImage cDecImg, IImagingProxy imagingProxy, CUser currentUser, boolean automatic,XRayModule xRayModule){
        this(cDecImg,imagingProxy,currentUser,automatic,xRayModule,true);
    }

    public SecondOpinionReceiverWorker(CDecodedImage cDecImg, IImagingProxy imagingProxy, CUser currentUser, boolean automatic,XRayModule xRayModule,boolean sendTimes){
        super(cDecImg,imagingProxy,currentUser,automatic,xRayModule);
        // Kept here as well as in the superclass because run needs its multi-frames and its
        // receivers latch.
        m_xRayModule = xRayModule;
        m_sendTimes=sendTimes;
    }
    @Override
    public void run() {
        Instant start =Instant.now();
        JsonErrorCode jsonErrorCode = new JsonErrorCode();
        try{
            // A null ingestion ID means the image was never recorded as sent, so there is nothing
            // to collect. The return still passes through the finally block, so the latch is
            // counted down and statistics are sent.
            if (getIngestionID()==null){
                RxLogWriter.LOG.debug("Image with ID: "+getCDImage().getImageID()+" is not going to be collected because it was not successfully sent");
                return;
            }
            RxLogWriter.LOG.debug("Getting annotations for imageID: " + getCDImage().getImageID() +
                    " with requestID: " + getRequestID()+ " and ingestionID: " +
                    getIngestionID());

            // The image is stamped before the network call, with state 3 and a fresh timestamp in
            // attribute 2054. State 3 is one of the values the sender's isStateOfProcessOngoing
            // treats as ongoing.
            markAnnotationsAsAlreadyBeingCollected(getCDImage());
            // A null response means the request failed. The jsonErrorCode passed in is read
            // afterwards for its status code, both by the 409 check and by the statistics.
            JsonGetAnnotationsResponse jsonGetAnnotationsResponse = getPearlAPIWrapper().getAnnotationsByImgIngestID(getOrganizationID(), getIngestionID(), jsonErrorCode);
            if (jsonGetAnnotationsResponse != null) {
                RxLogWriter.LOG.info("Got Response for ingestion ID:" + getIngestionID() +
                        " corresponding to requestID: " + getRequestID());
                RxLogWriter.LOG.debug("Got Response for ingestion ID:" + getIngestionID() +
                        " with number of annotations = " + jsonGetAnnotationsResponse.getResult().getJsonAnnotations().size());
                RxLogWriter.LOG.debug("Got Response for ingestion ID:" + getIngestionID() +
                        " with number of tooth parts = " + jsonGetAnnotationsResponse.getResult().getToothParts().size());
                // The whole response is kept as pretty-printed JSON so it can be stored as-is,
                // zipped, next to the image.
                String jsonSecondOpinAnnotString = new GsonBuilder().setPrettyPrinting().create().toJson(jsonGetAnnotationsResponse);

                saveSecondOpinionAnnotations(getCDImage().getCImage(), jsonSecondOpinAnnotString);
                //Second opinion might return an annotation with status code "409"
                //which might contain the Real Ingestion ID (this will only replace ingestionid if the response contains), if the
                //image has been already sent previously.
                if (jsonErrorCode != null && jsonErrorCode.getStatusCode() != null && jsonErrorCode.getStatusCode().compareTo("409") == 0) {
                    if (jsonErrorCode.getDuplicatedID() != null) {
                        RxLogWriter.LOG.info("Replacing Ingestion ID: " + getIngestionID() +
                                    " with Ingestion ID: " + jsonErrorCode.getDuplicatedID() +
                                    " for Image ID: " + getCDImage().getImageID() + " because it was found as duplicated at Second Opinion");
                        getCDImage().getCImage().replaceAttribute(2052, jsonErrorCode.getDuplicatedID());
                        }
                }

                // Clears attribute 2056 to 0 and sets state 0, the value the sender reads as
                // "annotations already exist", so the image is not sent again.
                markAnnotationsAsReceived(getCDImage());
                List<JsonAnnotation> annotations = jsonGetAnnotationsResponse.getResult().getJsonAnnotations();
                List<JsonToothPart> toothParts = jsonGetAnnotationsResponse.getResult().getToothParts();
                // Width and height are passed to the parser so the annotation geometry can be
                // mapped onto this image's pixel size.
                int width = getCDImage().getWidth();
                int height = getCDImage().getHeight();
                //Save second opinion annotations on CDecodedImage..
                if ( annotations != null ) {
                    getCDImage().setSecondOpinionFindings(annotations);
                }
                if( toothParts != null ) {
                    getCDImage().setSecondOpinionToothParts(toothParts);
                }

                // Rotation comes from the image info, and attributes 2055, 2058 and 2059 are read
                // with defaults "", 0 and 0 when absent.
                getCDImage().setSecondOpinionAnnotations(
                        SecondOpinionTools.parseSecondOpinionAnnotations(
                                getCDImage().getSecondOpinionFindings(),
                                getCDImage().getSecondOpinionToothParts(),
                                width, height,
                                getCDImage().getImageInfo().getRotationAngle(),
                                getCDImage().getCImage().getStringAttrib(2055,""),
                                false, false, //Second opinion annotations start as not rotated nor mirrored in CDecodedImage
                                getCDImage().getCImage().getIntAttrib(2058,0),
                                getCDImage().getCImage().getIntAttrib(2059,0)
                        ));
                // Gathers, across every multi-frame of the module, the controls that hold an image
                // whose ID equals this one. Controls without an image are filtered out first,
                // before getImageView is called on them.
                java.util.LinkedList<ImageControl> controls = new java.util.LinkedList<>();
                m_xRayModule.getAllMultiFrames().stream().forEach(f -> controls.addAll(
                f.getImageControls().stream().filter(ImageControl::hasImage)
                    .filter(ic-> ic.getImageView().getViewImage().getImageID() == getCDImage().getImageID())
                    .collect(Collectors.toList())

                ));
                // The parent of each control is cast to MainImageFrame. The control's selection
                // state is passed on, and hover mode is switched on before the repaint.
                for (ImageControl c : controls) {
                    ((MainImageFrame)c.m_Parent).setSecondOpinionAnnotations(getCDImage().getSecondOpinionFindings(),getCDImage().getSecondOpinionToothParts(), getCDImage(), c.isSelected());
                    c.setSOAnnotationHoverMode(true);
                    c.repaintFrame();
                }


                // A failed save is only logged. The error code is left untouched, so the
                // statistics still report the annotation fetch result.
                try {
                    CImage updatedImage = getImagingProxy().updateImage(getCDImage().getCImage(), getCurrentUser().getUserToken());
                    getCDImage().getCImage().updateContents(updatedImage);
                } catch (Exception e) {
                    //dont overwrite the error code if there was one.
                    RxLogWriter.LOG.error("Exception caughted when saving Image Annotations for imageID: " + getCDImage().getImageID() +
                            " for ingestion id: " + getIngestionID(), e);
                }
            } else {
                // The failure reason comes from jsonErrorCode, which the wrapper call above was
                // given.
                markAnnotationAsError(getCDImage(), jsonErrorCode, CODE_ERROR_AT_GETTING_ANNOTATIONS);
            }
        }catch (IOException e) {
            String message = "IOException caughted when getting Annotations for ingestion id: " + getIngestionID();
            RxLogWriter.LOG.error(message, e);
            // The return still runs the finally block below.
            markAnnotationAsError(getCDImage(), message, CODE_ERROR_AT_GETTING_ANNOTATIONS);
            return;
        } finally {
            // Runs on every exit, including the early returns, so each run counts the receivers
            // latch down exactly once.
            clean(getRequestID());
            m_xRayModule.countDownReceiversLatch();
            //Duration of worker activating
            double durationInSeconds=0;
            if (m_sendTimes){
                // Measured from the start of run to the finally block.
                durationInSeconds = (java.time.Duration.between(start, Instant.now())).toMillis()/1000;
            }
            sendStatistics(jsonErrorCode, durationInSeconds);

        }

    }

    /**
     * Sends one "processed image" event with the image type and the status derived by getStatus.
     */
    private void sendStatistics(JsonErrorCode jsonErrorCode, double duration){
        Map<String,String> props = new HashMap<>();
        String event = "Second Opinion processed image";
        UsageTrackingTools.addProperties("Image Type", getImageType(), props);
        UsageTrackingTools.addProperties("Status Code", getStatus(jsonErrorCode), props);
        UsageTrackingTools.registerEventWithDetails(event, props);
    }

    /**
     * A null or empty status code counts as success. For example, a run with no error yields
     * "200", and a duplicate yields "409".
     */
    private String getStatus(JsonErrorCode errorCode){
        if (errorCode.getStatusCode() != null && !errorCode.getStatusCode().isEmpty()){
            return errorCode.getStatusCode();
        }else{
            // the file has been retrieved successfully
            return "200";
        }
    }

    private void markAnnotationsAsAlreadyBeingCollected(CDecodedImage cdImage){
        // Attribute 2056 gets the superclass's to-be-received code, and attribute 2054 gets the
        // current date-time as a decimal string.
        cdImage.getCImage().replaceAttribute(2056, SecondOpinionWorker.CODE_FOR_ANNOT_TO_BE_RECEIVED);
        cdImage.getCImage().replaceAttribute(2054, Long.toString(RxTimeTools.getDateTime()));
        setAnnotationStateImage(cdImage,3);
    }


    private void markAnnotationsAsReceived(CDecodedImage cdImage){
        cdImage.getCImage().replaceAttribute(2056,0);
        cdImage.getCImage().replaceAttribute(2054, Long.toString(RxTimeTools.getDateTime()));
        setAnnotationStateImage(cdImage,0);
    }

    /**
     * The JSON is zipped and saved as binary file 2050. The attribute returned by the server
     * replaces the image's own before the image is updated. Any exception is only logged, so run
     * goes on to parse and display the annotations even when storing them fails.
     */
    private void saveSecondOpinionAnnotations(CImage cimage, String jsonString) {
        byte[] recBytes = FileTools.convertJSONStringToZippedByteArray(jsonString);
        ImageAttrib attrib = null;

        try {
            attrib = getImagingProxy().saveImageSpecificBinaryFile(getCurrentUser().getPersonID(), cimage,
                    2050, recBytes);
            if(attrib!=null){
                cimage.replaceAttribute(attrib);
            }
            CImage updatedImage = getImagingProxy().updateImage(cimage, getCurrentUser().getUserToken());
            getCDImage().getCImage().updateContents(updatedImage);
        } catch (Exception e) {
            RxLogWriter.LOG.error("Exception when saving Second Opinions Annotation file",e);
        }
    }

}
