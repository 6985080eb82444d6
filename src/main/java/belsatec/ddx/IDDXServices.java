/*
 * Client of the lab-export web service through which images are sent to dental labs: keys,
 * creating a case in the service's web page, uploading files to a case, reading cases, accounts
 * and the practice id, and the local export folder of the files to send.
 */
package belsatec.ddx;

import java.net.URL;
import java.util.List;
import java.util.Map;

import belsatec.ddx.types.DDXServiceResponse;

import ralradex.tools.ICloudProgressCounter;

import solmetra.types.CPatient;

public interface IDDXServices {

	/** @return whether the user's keys for the service are set */
	boolean bAreKeysSet();

	void setUserKeys(String pubKey, String prvKey);

	/** Opens the file (a page of the service) in the system browser. */
	boolean openFileWithWB(String filePath);

	/** Opens the service's new-case page for the case token, filled with the patient data. */
	boolean setCaseNewWB(String caseToken, Map<String, String> data, DDXServiceResponse res);

	/** The requests below save the XML reply into the given file and return the HTTP status. */
	int getCaseTokenTranslate(String caseToken, String fileNameXML);

	int getFileGet(String labID, String caseID, String practiceID, String fileNameImport, String fileNameOut, ICloudProgressCounter listener);

	int appGetInfo(String appKey, String fileNameXML);

	int getCasesGetPractice(String statusText, String page, String fileNameXML);

	int getCasesGetLab(String labID, String statusText, String page, String fileNameXML);

	int getCaseGet(String labID, String caseID, String practiceID, String fileNameXML);

	int getCasesGet(String status, String page, String fileNameXML);

	int setCaseFileReplaceExt(String labID, String caseID, String practiceID, String fileNameWithPath, String mimeType, String responseFileName,
			ICloudProgressCounter sender);

	int getAccounts(String fileName);

	String getExportFolderName();

	boolean setExportFileName(String fullNameWithPath);

	String getExportFileName();

	/** Creates a new case for the patient, waiting until the user has made it in the browser. */
	DDXServiceResponse sendCaseNew(CPatient patient);

	/** Uploads the files to the case. */
	DDXServiceResponse sendCaseFilesReplace(String labID, String caseID, String practiceID, List<String> fileNameWithPathList, ICloudProgressCounter sender);

	DDXServiceResponse getCaseGet(String labID, String caseID, String practiceID);

	/** Cases of the practice in the status, only those of the patient when one is given. */
	DDXServiceResponse getCasesGetPractice(String statusText, CPatient patient);

	boolean removeExportedTempFiles(List<String> fileNameWithPathList);

	DDXServiceResponse getPracticeId();

	/** Stops waiting for a new case. */
	void stopDDXWebListening();

	/** @return address of the case's page in the service, or null */
	URL getCaseUrl(String labID, String caseID);
}
