/*
 * Runs one second-opinion request for a single decoded image, on its own thread. The constructor
 * reads the image's request and ingestion IDs from its attributes, builds the API wrapper from a
 * local setting and asks it for an authentication token. Subclasses then use the wrapper, proxy
 * and user through the protected getters. Any failure goes through markAnnotationAsError, which
 * writes the error, timestamp and state attributes to the image, notifies the synchronizer and
 * saves the image through the imaging proxy. clean must come last, because it destroys the wrapper
 * and clears it.
 */
package renvitec.second_opinion;

import java.io.File;
import java.io.IOException;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.second_opinion.integration.JsonErrorCode;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.melmetra.ImageAttrib;

import solmetra.types.CUser;

public abstract class SecondOpinionWorker implements Runnable{
	
	/**
	 * Created in the constructor and set to null by clean, so getPearlAPIWrapper returns null once
	 * clean has run.
	 */
	private PearlAPIWrapper m_pearlSOWrapper;
	private String m_requestID;
	private String m_ingestionID;
	private CDecodedImage m_cdImage;
	private CUser m_currentUser;
	private IImagingProxy m_imagingProxy;
	protected ISecondOpinionSynchronizer m_secondOpinionSynchronizer; 
	private boolean m_automatic;

	/**
	 * These error offsets are added to an HTTP-style status code in markAnnotationAsError, so one
	 * int records both the step that failed and the status it got.
	 */
	public static int CODE_ERROR_AT_GET_AUTH_TOKEN = 10000;
	public static int CODE_ERROR_AT_GET_PRESIGNED_URL = 20000;
	public static int CODE_ERROR_AT_UPLOADING_IMAGE = 30000;
	public static int CODE_ERROR_AT_GETTING_ANNOTATIONS = 40000;
	public static int CODE_FOR_ANNOT_TO_BE_RECEIVED = 99999;

	/**
	 * Annotation states written to attribute 2053 by setAnnotationStateImage;
	 * markAnnotationAsError always writes ANNOTATIONS_ERROR_RECEIVED.
	 */
	public static final int ANNOTATIONS_SUCCESS = 0;
	public static final int ANNOTATIONS_PROCESS_STARTED = 1;
    public static final int ANNOTATIONS_IMAGE_UPLOADED = 2;
    public static final int ANNOTATIONS_REQUESTED = 3;
    public static final int ANNOTATIONS_ERROR_RECEIVED = 4;
    
	SecondOpinionWorker (CDecodedImage cdImage, IImagingProxy imagingProxy, CUser currentUser,
									boolean automatic , ISecondOpinionSynchronizer secondOpinionSynchr){
		// These fields must be set before the token request below, because a failed request calls
		// markAnnotationAsError, which reads the proxy, the user, the synchronizer and m_cdImage.
		m_cdImage = cdImage;
		m_imagingProxy = imagingProxy;
		m_currentUser = currentUser;
		m_secondOpinionSynchronizer = secondOpinionSynchr;
		m_automatic = automatic;

		// 2051: request ID attribute, 2052: ingestion ID attribute
		m_requestID = cdImage.getCImage().getStringAttrib(2051);
		m_ingestionID = cdImage.getCImage().getStringAttrib(2052);
		if (m_pearlSOWrapper == null){
			// Uses the configured base URL, or PearlAPIWrapper.EU_URL if the setting gives none.
			m_pearlSOWrapper = new PearlAPIWrapper(CLocalSettings.getStringVal(4006, PearlAPIWrapper.EU_URL, true));
		}
		try {
			JsonErrorCode jsonErrorCode = new JsonErrorCode();
			String token = m_pearlSOWrapper.getAuthToken(getPSOClientID(),
																	getPSOClientSecret(), jsonErrorCode);
			// A null token means the service refused the request and jsonErrorCode holds its
			// status and message; the constructor still finishes, and the image is only marked as
			// failed.
			if (token == null){
				RxLogWriter.LOG.error("Error when getting the authentication token for Second Opinion."+ 
									  " Error: " + jsonErrorCode.getStatusCode()+ " Reason: "+ jsonErrorCode.getMessage());
				markAnnotationAsError(cdImage, jsonErrorCode, CODE_ERROR_AT_GET_AUTH_TOKEN);
			}
		} catch (IOException e) {
			String message = "IOException when getting the authentication token for Second Opinion";
			RxLogWriter.LOG.error(message, e);
			// An I/O failure has no HTTP status, so status "0" makes the stored code exactly
			// CODE_ERROR_AT_GET_AUTH_TOKEN, 10000.
			JsonErrorCode jsonErrorCode = new JsonErrorCode("0", message);
			markAnnotationAsError(cdImage, jsonErrorCode, CODE_ERROR_AT_GET_AUTH_TOKEN);
		}
	}
	
	protected CDecodedImage getCDImage(){
		return m_cdImage;
	}
		
	protected IImagingProxy getImagingProxy(){
		return m_imagingProxy;
	}
	
	protected PearlAPIWrapper getPearlAPIWrapper(){
		return m_pearlSOWrapper;
	}
	
	protected String getRequestID(){
		return m_requestID;
	}
	
	protected void setRequestID (String aRequestID){
		m_requestID = aRequestID;
	}
	
	/**
	 * Return the current user
	 */
	protected CUser getCurrentUser(){
		return m_currentUser;
	}
	
	/**
	 * Removes the export folder of the request and releases the API wrapper
	 * @param requestID
	 */
	protected void clean(String requestID){
		// The folder is removed before the wrapper is destroyed; after this call
		// getPearlAPIWrapper returns null.
		removePSOExportFolder(requestID);
		
		getPearlAPIWrapper().destroy();
		m_pearlSOWrapper = null;
	}
	
	/**
	 * Records an error for the image without an operation context
	 * @param cdImage
	 * @param jsonErrorCode
	 */
	protected void markAnnotationAsError(CDecodedImage cdImage, JsonErrorCode jsonErrorCode){
		markAnnotationAsError(cdImage, jsonErrorCode, 0);
	}
	
	/**
	 * Records an error for the image, marks its annotation state as error
	 * and stores the updated image.
	 * @param cdImage
	 * @param jsonErrorCode
	 * @param operationContext
	 */
	protected void markAnnotationAsError(CDecodedImage cdImage, JsonErrorCode jsonErrorCode,
																		int operationContext){
		RxLogWriter.LOG.error("Image ID: "+ cdImage.getImageID() + " has received an error "
				+ jsonErrorCode.getStatusCode()+ " when retrieving Second Opinion annotations.\n"
					+ "Reason: "+ jsonErrorCode.getMessage());
		
		// For example, context CODE_ERROR_AT_UPLOADING_IMAGE (30000) and status "404" store 30404.
		// A status that is not a number makes Integer.valueOf throw NumberFormatException, and
		// nothing below it runs.
		int errorCode = operationContext + 
							Integer.valueOf(jsonErrorCode.getStatusCode()).intValue();
		
		ImageAttrib attrib = new ImageAttrib();
		// 2056: error attribute
		attrib.setAttribType(2056);
		attrib.setIntValue(errorCode);
		attrib.setStringValue(jsonErrorCode.getMessage());
		// The error attribute keeps both the combined code, as its int value, and the service
		// message, as its string value.
		cdImage.getCImage().replaceAttribute(attrib);

		// 2054: request date attribute
		cdImage.getCImage().replaceAttribute(2054,
										Long.toString(RxTimeTools.getDateTime()));	
		setAnnotationStateImage(cdImage, SecondOpinionWorker.ANNOTATIONS_ERROR_RECEIVED);
		m_secondOpinionSynchronizer.registerSecondOpinionError(cdImage.getCImage());
		// The changed attributes are saved on the server, and the returned image is copied back
		// into the local one. A failure here is only logged, so the attributes changed above stay
		// set in memory.
		try {
			CImage updatedImage = getImagingProxy().updateImage(
										getCDImage().getCImage(), getCurrentUser().getUserToken());
			getCDImage().getCImage().updateContents(updatedImage);
		} catch (Exception e) {
			RxLogWriter.LOG.error("Exception when storing errors associated to the" +
						" imageID: "+ getCDImage().getImageID(), e);
		}
	}
	
	protected void markAnnotationAsError(CDecodedImage cdImage, String message,
																		int operationContext){
		// Errors without a service status use "99", so the stored code is the context plus 99,
		// e.g. 40099 for CODE_ERROR_AT_GETTING_ANNOTATIONS.
		JsonErrorCode excErrorCode = new JsonErrorCode("99", message);
		markAnnotationAsError(getCDImage(), excErrorCode, operationContext);
	}
	
	protected void setAnnotationStateImage(CDecodedImage cdImage, int state){
		// 2053: annotation state attribute
		cdImage.getCImage().replaceAttribute(
				2053, state);		
	}
	
	protected void setAnnotationRotationAndMirrorState(CDecodedImage cdImage){
		// 2058: rotation angle attribute, 2059: mirror state attribute
		cdImage.getCImage().replaceAttribute(
						2058, 
										cdImage.getImageInfo().getRotationAngle());
		cdImage.getCImage().replaceAttribute(
						2059, 
									cdImage.getImageInfo().getIsMirrored());
	}
	
	/**
	 * Remove the contents inside the PSO directory and the directory itself if needed
	 * @param requestID
	 */
	private void removePSOExportFolder(String requestID){
		// Builds AppData/Taltalor/Romexis/PSO/<requestID>/ on Windows, and the same path without
		// the Taltalor level on other systems.
		String folderPath =	FileTools.getAppDataFolder() 
				+ FileTools.getFileSeparator()
				+	(RxTools.isWindowsOS() ? "Taltalor" + FileTools.getFileSeparator() : "")
				+ "Romexis" + 
				FileTools.getFileSeparator()+ "PSO" + 
				FileTools.getFileSeparator()+ requestID + FileTools.getFileSeparator();
		
		File temp = new File(folderPath);
		if (temp.exists()){
			String[] entries = temp.list();
			// Deletes only the direct entries and then the folder itself; the results of delete
			// are not checked.
			for(String s: entries){
			    File currentFile = new File(temp.getPath(),s);
			    currentFile.delete();
			}
			temp.delete();
		}
	}

	protected String getOrganizationID(){
		return CLocalSettings.getStringVal(4002, true);
	}
	
	protected String getOfficeID(){
		return CLocalSettings.getStringVal(4003, true);
	}

	public String getIngestionID(){
		return m_ingestionID;
	}
	
	public void setIngestionID(String ingestionID){
		this.m_ingestionID = ingestionID;
	}
	
	private String getPSOClientID(){
		return CLocalSettings.getStringVal(4000, true);
	}

	private String getPSOClientSecret(){
		return CLocalSettings.getStringVal(4001, true);
	}

	protected boolean isAutomatic() {
		return m_automatic;
	}

	protected void setAutomatic(boolean automatic) {
		this.m_automatic = automatic;
	}

	protected String getImageType(){
		// 1: panoramic, 3: intraoral
		if (getCDImage().getImageType() == 
				1){
			return "PAN";
		}else if (getCDImage().getImageType() == 
				3) {
			return "INTRA";
		}	
		// Any other image type gives null, so callers must handle types other than panoramic and
		// intraoral.
		return null;
	}
}
