/*
 * Declares the remote cloud operations a client calls over RMI. These include exchanging keys and
 * authenticating, creating cases and adding receivers, moving files between client and server as
 * streams or byte arrays, and keeping a cached list of cloud cases with their internal status.
 * Every method declares both RemoteException and Exception, so a call can fail in transport or
 * inside the service, and callers must handle both. Depending on the call, results come back as
 * int codes, booleans, strings or a CloudResponseCarrier.
 */
package sellemex.iserver;

import java.io.File;
import java.io.InputStream;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.stream.SerializableRmiInputStream;
import ralradex.tools.CloudCaseParams;

import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.CloudContact;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CImage;
import sellemex.types.SerializableCloudCaseList;

import solmetra.melmetra.Person;

public interface ICloudServices extends Remote {

	public abstract String getUsersPublicKey(String userId) throws RemoteException,
			Exception;
	/**
	 * Does the same lookup as getUsersPublicKey, but wraps the outcome in a CloudResponseCarrier
	 * instead of returning the raw String.
	 */
	public abstract CloudResponseCarrier getUsersPublicKeyInResponse(String userId) throws RemoteException,
			Exception;

	public abstract int setUsersPublicKey(String publicKey, String RsaEncryptedData) throws RemoteException,
			Exception;

	public abstract CloudResponseCarrier setAuthenticated(String userPrivateKey, String data)
			throws RemoteException, Exception;

	public abstract boolean isAuthenticated(String userKey) throws RemoteException,
			Exception;

	public abstract void setPrivKey(String clientData) throws RemoteException,
			Exception;

	public abstract void setPubKey(String clientData) throws RemoteException,
			Exception;

	public abstract String getKonakartId() throws RemoteException,
			Exception;

	public abstract String getSendersKonakartId(String receiver) throws RemoteException,
			Exception;

	public abstract int deleteFile(String fileHash) throws RemoteException,
			Exception;

	/**
	 * importFileWS and exportFileWS report their outcome as an int, and deleteFile does the same
	 * for a file identified by its hash.
	 */
	public abstract int importFileWS(String fileName, int fileTypeDICOMorFile) throws RemoteException,
			Exception;

	/**
	 * Takes a case id, a box index and a target file name and path, together with flags and an int
	 * objectType; deleteTransferFile takes an objectType as well.
	 */
	public abstract int exportFileWS(String caseId, int boxIndex, boolean isToSend, String fileName, 
			String filePath, boolean overwriteAfterDownload, boolean isEmergency, int objectType) throws RemoteException,
			Exception;

	/**
	 * Creates a case from patient details, CloudCaseParams and a set of flags, and returns the
	 * outcome as a CloudResponseCarrier. addReceiverData also takes a caseId and CloudCaseParams.
	 */
	public abstract CloudResponseCarrier createCase(String currentUser, String name, int patientCurrentSex, 
			String birthDate, CloudCaseParams caseParams,
			String caseCreatorName, String caseCreatorCity, String caseId, boolean caseClosed, boolean fromThirdParty,
			boolean callBwCompatibility, String caseGuiCreationDate, boolean successfulCreateDisplay, String imageFileName, 
			boolean viewerBoxSelectedConn, boolean fromDesktopCase, boolean emergencyCase) throws RemoteException, Exception;
	
	public abstract CloudResponseCarrier addReceiverData(String caseId, String caseNotes, CloudCaseParams caseParams, 
			String caseGuiCreationDate) throws RemoteException,
			Exception;

	public abstract int setXMLFile(String caseId, String stlFilename) throws RemoteException,
			Exception;

	/**
	 * Returns the case's XML through a SerializableRmiInputStream, the same stream type the
	 * file-streaming methods use to move data to the client.
	 */
	public abstract SerializableRmiInputStream getXMLFileAsStream(String caseId) throws RemoteException,
			Exception;

	public abstract int testConnection() throws RemoteException, Exception;

	public abstract CloudAccountInfo getCloudAccountInformation(String userData) throws RemoteException,
			Exception;

	public abstract String getNewCloudCaseId() throws RemoteException, Exception;

	public abstract CloudCaseParams getCloudCaseParams(String userData) throws RemoteException,
			Exception;

	public abstract List<CloudContact> getContactList() throws RemoteException, Exception;

	public abstract List<CloudContact> searchContacts(String userData, String userData2, String userData3, String userData4, String userData5)
			throws RemoteException, Exception;

	public abstract void setOrUpdateContact(String userData, String userData2, String userData3, String userData4, int userData5)
			throws RemoteException, Exception;
	
	public abstract SerializableRmiInputStream streamFileFromServerToClient(String userData) throws RemoteException, Exception;
	
	public abstract SerializableRmiInputStream streamAbsoluteFileFromServerToClient(String fileName) throws RemoteException, Exception;
	
	public abstract boolean deleteTransferFile(String userData, int objectType) throws RemoteException, Exception;
	
	/**
	 * The client-to-server direction takes either an InputStream, or a byte array with a file
	 * name; both forms return a String.
	 */
	public abstract String streamFileFromClientToServer(InputStream userData) throws RemoteException, Exception;
	
	public abstract String moveFileFromClientToServer(byte[] imageBytes, String fileName) throws RemoteException, Exception;
	
	public abstract void initialCaseListRefresh() throws RemoteException, Exception;
	
	public abstract boolean isFileInDownloadDir(String fileName) throws RemoteException, Exception;
	
	/**
	 * Overloaded: one form checks a File, and the other a String holding an MD5, which is the form
	 * of value getFileMd5OnServerDlFolder returns.
	 */
	public abstract boolean isFileOnServer(File iconFile) throws RemoteException, Exception;
	
	public abstract boolean isFileOnServer(String fileMD5) throws RemoteException, Exception;
	
	public abstract String getFileMd5OnServerDlFolder(String userData) throws RemoteException, Exception;
	
	public abstract SerializableCloudCaseList getCloudCasesList() throws RemoteException, Exception;
	
	public abstract void updateCloudCases() throws RemoteException, Exception;
	
	public abstract CloudResponseCarrier getAuthenticationResponse() throws RemoteException, Exception;
	
	/**
	 * Status is an int in both overloads; one takes the case object and the other only its id
	 * string.
	 */
	public abstract void updateInternalStatus(CCloudCaseBase caseToAlter, int status) throws RemoteException, Exception;
	
	public abstract void updateInternalStatus(String caseId, int status) throws RemoteException, Exception;
	
	public abstract CCloudCaseBase getCloudCaseListObj(String userData) throws RemoteException, Exception;
	
	public abstract void addToCloudCasesList(CCloudCaseBase caseToAdd) throws RemoteException, Exception;
	
	/**
	 * Returns a boolean outcome for retrying the failed case. The byte count is a long, so upload
	 * sizes above the int range still fit.
	 */
	public abstract boolean retryUpload(CCloudCaseBase failedCase, long bytesToUpload, boolean retryWithNewProgram) throws RemoteException, Exception;
	
	public abstract void removeFinishedRetryTaskFromList(String userData) throws RemoteException, Exception;
	
	public abstract int getCaseCreatorId(String id) throws RemoteException, Exception;
	
	public abstract void addImageListToCache(CImage cImage, boolean reProcess, boolean forceKeepUseID)
			throws RemoteException, Exception;
	
	/**
	 * The date-from value is read as an int through this getter and written as an int through
	 * setCasesDateFrom.
	 */
	public abstract int getCasesDateFrom() throws RemoteException, Exception;
	
	public abstract void setCasesDateFrom(int userData) throws RemoteException, Exception;
	
	public abstract String getCurrentUser() throws RemoteException, Exception;
	
	public abstract String getNewPatientUUID() throws RemoteException, Exception;
	
	public abstract List<CloudContact> getCaseReceiversList(String caseId) throws RemoteException, Exception;
	
	public abstract void updateCasePatient(String caseId, Person adaptedPatient) throws RemoteException, Exception;
}
