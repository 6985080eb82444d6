/*
 * Talks to a dental case web service: it builds signed request parameter maps, sends GET and POST
 * requests through DDXDentalTools, and reads the XML responses back through DDXTools into
 * DDXServiceResponse objects. Most methods create a fresh DDXDentalTools per call, using either
 * the configured host or a lab-specific host, which is the lab ID followed by the configured host
 * minus its first three characters. Every request map must first go through fillBasisForMap, which
 * adds the key, timestamp and nonce parameters. Creating a case opens the system browser with
 * patient data, then polls case_token_translate every ten seconds until a lab id appears or
 * stopDDXWebListening sets the shared cancel flag. The instance also holds the keys, host, proxy
 * settings and a cached practice id across calls.
 */
package belsatec.ddx;

import java.awt.Desktop;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.event.EventListenerList;

import org.xml.sax.InputSource;

import belsatec.ddx.types.DDXServiceResponse;

import ralradex.tools.DDXDentalTools;
import ralradex.tools.FileTools;
import ralradex.tools.ICloudProgressCounter;
import ralradex.tools.RxHttpResponse;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;
import solmetra.melmetra.Person;
import solmetra.melmetra.PersonAttrib;

/**
 * Implements the service interface, and also acts as a PropertyChangeListener so it can follow the
 * progress of TaskProgDDX tasks registered through addTask.
 */
public class DDXServices implements IDDXServices, PropertyChangeListener {

	public  final static String					DDX_3D_PREFIX		= "3D_";
	public  final static String					DDX_2D_PREFIX		= "2D_";

	/**
	 * Error code for failures detected locally, such as an empty patient ID or a translate reply
	 * that has no lab id.
	 */
	public static final int SERVICE_INTERNAL_ERROR               = 1;

	/**
	 * Error code for transport failures: a non-200 status or a failed connection check.
	 */
	public static final int SERVICE_HTTP_ERROR 					 = 99; // http error

	private static final String HTTP_STATUS_NOT_OK = "HTTP status not OK: ";

    private final static String FILENAME_TMP					 = "image";
    private static final String CASE_STATUS_OPEN                 = "OPEN";

    private static final String SERVICE_DEFAULT                  = "/service/default/";
    private static final String SERVICE_APPLICATION_GET_INFO_METHOD  = "application_get_info";

    private static final String REQ_PARAM_VAR		             = "var";
    private static final String REQ_PARAM_SRC		             = "src";
    private static final String REQ_PARAM_ID		             = "id";
    private static final String REQ_PARAM_PRACTICE_ID            = "practice_id";

    private static final String CASE_FILE_GET_METHOD             = "case_file_get";

    private static final String CASE_TOKEN_TRANSLATE_METHOD      = "case_token_translate";

    private static final String SERVICE_CASE_FILE_REPLACE_METHOD = "case_file_replace";
    private static final String SERVICE_ACCOUNTS_GET_METHOD 	 = "accounts_get";
    private static final String SERVICE_CASES_GET_METHOD         = "cases_get";
    private static final String SERVICE_CASE_GET_METHOD          = "case_get";

    private static final String SERVICE_CASES                    = "/service/cases/";
    private static final String SERVICE_PRACTICE_PORTAL			 = "/service/practice_portal/";

	/**
	 * Service error code that case_token_translate returns while the case for a token does not
	 * exist yet; requestCaseTranslateNew treats it as "keep polling" instead of as a failure.
	 */
	private static final int REQ_RESP_ERROR_OBJECT_NOT_FOUND = 13;

	/**
	 * Response file names, resolved through DDXTools.createCasePath or createExportCasePath.
	 * Repeated requests overwrite the same file.
	 */
	private static final String SERVICE_CASE_FILE_REPLACE_RESPONSE_XML = "DDX_case_file_replace_response.xml";
	private static final String SERVICE_CASES_GET_RESPONSE_XML         = "BulkCasesWeb.xml";
	private static final String SERVICE_CASE_TRANSLATE_RESPONSE_XML    = "NewCase.xml";
    
    /**
     * XPath expressions evaluated against saved response files. DDXTools.evaluateFirstValue
     * returns the first match, and the code treats an empty string as "element absent".
     */
    private static final String REQ_RESPONSE_ERROR_MESSAGE = "//response/error_message";
    private static final String REQ_RESPONSE_ERROR_DETAILS = "//response/error_details";
    private static final String REQ_RESPONSE_LAB_ID = "//response/lab_id";
    private static final String REQ_RESPONSE_ERROR = "//response/error";
    private static final String REQ_RESPONSE_OKAY = "//response/okay";
    private static final String REQ_PARAM_DOB = "dob";
    private static final String REQ_PARAM_PM_ID = "pm_id";
    private static final String REQ_PARAM_EXTERNAL_ID = "external_id";
    private static final String REQ_PARAM_GENDER = "gender";
    private static final String REQ_PARAM_LAST_NAME = "last_name";
    private static final String REQ_PARAM_FIRST_NAME = "first_name";
    private static final String REQ_PARAM_PAGE = "page";
    private static final String REQ_PARAM_STATUS = "status";
    private static final String REQ_PARAM_PROVIDER = "provider";
    private static final String PRACTICE_PORTAL = "/practice_portal/";
	private static final String CASES_CASE_ID_URL = "/cases/case/id/";
	private static final String HTTPS = "https://";
    
	private static final String EXPORT_3_SHAPE = "export_3Shape";

	public  static int 	EXPORT_STOPPED 	= 0;
	public  static int 	EXPORT_CANCELLED 	= 1;
	public  static int 	EXPORT_STARTED 	= 2;
    /**
     * Listener list held by this instance; nothing in this class adds to it or fires events on it.
     */
    protected EventListenerList m_EventListeners = new EventListenerList();

    /**
     * Default host. Lab-specific calls replace its first three characters with the lab ID, so this
     * value is assumed to start with a three-character label such as "www".
     */
    private String	m_hostName		= "www.ddxdental.com";

	private String m_proxyAddress = "";
	/**
	 * Stored as a short. The constructor's cast keeps only the low 16 bits, so a port above 32767
	 * is stored as a negative number (40000 becomes -25536).
	 */
	private short m_proxyPort = 0;

	private String		m_appKey;
	private String		m_prvKey; // user private key

	private String			m_fullPathExportName = "";
	private int 			m_nStatus = 0;
	
	/**
	 * Sending state; of these fields, only setFileNames reads or writes any: m_fileNames,
	 * m_nFilesNames, m_imageNamesBackupFile, m_bFilesSent and m_bSendingThreadRunning.
	 */
	String []    m_fileNames; // full path + name of files
    String		 m_tokenBackupFile = "Backup";
    String		 m_imageNamesBackupFile = "Backup";
    boolean		m_bCaseCreated = false;
    boolean     m_bFilesSent = false;
    boolean		m_b3shapeCase = false;
    boolean		m_bSendingThreadRunning = false;
    boolean		m_bStopSending = false;
    TaskProgDDX m_taskProg = null;
    int         m_nFilesNames = 0;
	/**
	 * Filled by getPracticeId after a successful two-step lookup, and reused on later calls.
	 */
	private String practiceIdCached;
	/**
	 * Read by the polling loop in requestAndWaitForNewCase, which resets it to false each time it
	 * starts.
	 */
	private boolean isCanceled = false;			// set by stopDDXWebListening()

	/**
	 * Only logs and stores the settings; no connection is made until a request method runs.
	 */
	public DDXServices(String hostName, String appKey, String prvKey, String proxyName, int proxyPort){

		RxLogWriter.LOG.info("DDX using server " + hostName +
				"; ProxyName: " + proxyName +
				"; Proxy Port: " + proxyPort, true);

		m_hostName 			= hostName;
		m_proxyAddress 		= proxyName;
		m_proxyPort 		= (short)proxyPort;
		m_appKey 			= appKey;
		m_prvKey 			= prvKey;
	}


	@Override
	public  boolean bAreKeysSet(){
		boolean bSet = true;
		if(m_appKey == null || m_prvKey == null) bSet = false;
		else if(m_appKey.isEmpty() || m_prvKey.isEmpty()) bSet = false;
		return bSet;
	}

	
	/**
	 *  Opens the given path in the default browser
	 */
	@Override
	public boolean openFileWithWB(String filePath) {
        // DesktopWrapper.browse catches every Exception itself and only logs it. The catch here
        // therefore sees only Errors, so a browser that fails to open still yields true.
        boolean success = false;
        try {
            DesktopWrapper dw = new DesktopWrapper();
            dw.browse(filePath);
            success = true;
        }
        catch (Throwable t) { // Browse crashed!
            RxLogWriter.LOG.error(t);
            success = false;
        }
        return success;
	}

	@Override
	public boolean setCaseNewWB(String caseToken, Map<String, String> data, DDXServiceResponse res){
		String request = new String();
		List<String> reqKeys = new ArrayList<>(data.keySet());
		for(String key : reqKeys) {
			String value = data.get(key);
			String valueEnc = value;
			try {
				// UTF-8 is a charset every Java runtime supports, so the empty catch never runs
				// and the raw value is never used instead.
				valueEnc = URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			request += key + "=" + valueEnc + "&";
		}
		request += "token" + "=" + caseToken;
		
	    String servicePath = PRACTICE_PORTAL;
	    String method = "case_new";

		String webAddress = HTTPS + m_hostName;
		URL url = null;
		URLConnection conn = null;
		try {
			url = new URL(webAddress);
		} catch (MalformedURLException e) {
			return false;
		}
		try {
			conn = url.openConnection();
			conn.connect(); // mainly for server availability check
		} catch (SSLHandshakeException e) {
			RxLogWriter.LOG.debug("SSL handshake failed: " + url);
			res.setErrorCode(99);
			res.setErrorMessage(e.toString());
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
			res.setErrorCode(99);
			res.setErrorMessage(e.toString());
			// Any other I/O failure while connecting stops the method before the browser is
			// opened.
			return false;
		}
		String urlString = webAddress + servicePath + method + "?" + request;
		
        boolean success = false;
        try {
            DesktopWrapper dw = new DesktopWrapper();
            dw.browse(urlString);
            success = true;
        }
        catch (Throwable t) { // Browse crashed!
            RxLogWriter.LOG.error(t);
            success = false;
        }
        return success;
	}
	
	
	/**
	 *  req=case_token_translate & 
	 *  ...&
	 *  token=token
	 *  
	 * @param caseToken -
	 * @param fileNameXML -
	 * @return - http code
	 * 
	 */
	@Override
	public int getCaseTokenTranslate(String caseToken, String fileNameXML){
	    // Sends the token on the practice portal path with the configured host. The service reply
	    // is written to fileNameXML, the connection is closed, and only the HTTP status is
	    // returned; requestCaseTranslateNew then parses the file.
	    DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
	    Map<String, String> m = new HashMap<String, String>();
	    fillBasisForMap(ddxTool, m);
	    
	    m.put("token", caseToken);
	    
		RxHttpResponse response = ddxTool.executeGetXMLFile(SERVICE_PRACTICE_PORTAL, m, CASE_TOKEN_TRANSLATE_METHOD, fileNameXML);

		int sc = response.getCode();

		ddxTool.closeConnection();
		return sc;
	}
	

	/**
	 *  src=file
	 *  var=full_inline
	 *  id=case_id
	 *  practice_id=practice id
	 *  HTTP Method: GET
	 *
	 * @param labID -
	 * @param caseID - case ID
	 * @param practiceID - practice ID
	 * @param fileNameImport - file name
	 * @param fileNameOut - out file name - local 
	 * @param listener - listener for file progress bar
	 * @return - should be 200
	 */
	@Override
    public int getFileGet(String labID, String caseID, String practiceID, String fileNameImport, String fileNameOut, ICloudProgressCounter listener){
    	
    	String hostName = labID + m_hostName.substring(3); // lab id replaces the first 3 chars of the host
    	DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);

    	Map<String, String> m = new HashMap<String, String>();
    	fillBasisForMap(ddxTool, m);
    	
		m.put(REQ_PARAM_ID, caseID);
		m.put(REQ_PARAM_PRACTICE_ID, practiceID);
		m.put(REQ_PARAM_SRC, fileNameImport);
		// Asks for the full file content inline; executeGetFile writes it to fileNameOut and
		// reports progress to listener.
		m.put(REQ_PARAM_VAR, "full_inline");

		RxHttpResponse response = ddxTool.executeGetFile(SERVICE_CASES, m, CASE_FILE_GET_METHOD, fileNameOut, listener);

		return response.getCode();
    }


	@Override
	public int appGetInfo(String appKey, String fileNameXML){
	    // Signs with the appKey passed in instead of the stored one, but still uses the stored
	    // private key. This allows an application key to be checked before it is stored with
	    // setUserKeys.
	    DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, appKey, m_prvKey, m_proxyAddress, m_proxyPort);
	    Map<String, String> m = new HashMap<String, String>();
	    fillBasisForMap(ddxTool, m);

	    RxHttpResponse response = ddxTool.executeGetXMLFile(SERVICE_DEFAULT, m, SERVICE_APPLICATION_GET_INFO_METHOD, fileNameXML);
	    return response.getCode();
	}


	@Override
	public int getCasesGetPractice(String statusText, String page, String fileNameXML) {
		DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
	    Map<String, String> m = new HashMap<String, String>();
	    fillBasisForMap(ddxTool, m);
		m.put(REQ_PARAM_STATUS, statusText);
		m.put(REQ_PARAM_PAGE, page);
	    RxHttpResponse response = ddxTool.executeGetXMLFile(SERVICE_PRACTICE_PORTAL, m, SERVICE_CASES_GET_METHOD, fileNameXML);
	    return response.getCode();
	}


	@Override
	public int getCasesGetLab(String labID, String statusText, String page, String fileNameXML) {

	    String hostName = labID + m_hostName.substring(3); // lab id replaces the first 3 chars of the host
		DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);

	    Map<String, String> m = new HashMap<String, String>();
	    fillBasisForMap(ddxTool, m);

		m.put(REQ_PARAM_STATUS, statusText);
		m.put(REQ_PARAM_PAGE, page);

		RxHttpResponse response = ddxTool.executeGetXMLFile(SERVICE_CASES, m, SERVICE_CASES_GET_METHOD, fileNameXML);
	    return response.getCode();
	}
	
	
	/**
	 *  id=case_id
	 *  practice_id=practice_id
	 *  HTTP Method: GET
	 */
	@Override
	public int getCaseGet(String labID, String caseID, String practiceID, String fileNameXML) {
		
        // The lab host is built the same way as in getFileGet.
        String hostName = labID + m_hostName.substring(3);
        DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);

		String servicePath = SERVICE_CASES;
	    String method = SERVICE_CASE_GET_METHOD;

	    Map<String, String> m = new HashMap<String, String>();
	    fillBasisForMap(ddxTool, m);
	    
		m.put(REQ_PARAM_ID, caseID);
		m.put(REQ_PARAM_PRACTICE_ID, practiceID);
		
		RxHttpResponse response = ddxTool.executeGetXMLFile(servicePath, m, method, fileNameXML);
	
		return response.getCode();
	}
	

	/**
	 * Gets cases using the host passed in the constructor, not the lab host
	 */
	@Override
	public int getCasesGet(String status, String page, String fileNameXML) {
	    // Sends the same request as getCasesGetPractice(statusText, page, fileNameXML).
	    DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
	    Map<String, String> m = new HashMap<String, String>();
	    fillBasisForMap(ddxTool, m);
		m.put(REQ_PARAM_STATUS, status);
		m.put(REQ_PARAM_PAGE, page);
	    RxHttpResponse response = ddxTool.executeGetXMLFile(SERVICE_PRACTICE_PORTAL, m, SERVICE_CASES_GET_METHOD, fileNameXML);
	    return response.getCode();
	}


	/**
	 *  id=case_id
	 *  practice_id=practice_id
	 *  
	 */
	@Override
	public int setCaseFileReplaceExt(String labID, String caseID, String practiceID, String fileNameWithPath, String mimeType, String responseFileName, ICloudProgressCounter sender){
		// Posts one local file to replace a case file on the lab host. The server reply goes to
		// responseFileName, and sender receives upload progress.
		String hostName = labID + m_hostName.substring(3);
        DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
		Map<String, String> m = new HashMap<String, String>();
	    fillBasisForMap(ddxTool, m);
	    m.put(REQ_PARAM_ID, caseID);
	    m.put(REQ_PARAM_PRACTICE_ID, practiceID);

		RxHttpResponse response = ddxTool.executePostFileExt(SERVICE_CASES, m, SERVICE_CASE_FILE_REPLACE_METHOD, fileNameWithPath, mimeType, responseFileName, sender);

		return response.getCode();
	}


    //----------------------------------------------------------------------------------------

    public void addTask(TaskProgDDX task){
    	// After this registration, propertyChange logs the task's progress and detaches itself
    	// once progress reaches 100.
    	task.addPropertyChangeListener(this);    // to control the task
    }

    /**
     * Logs the task progress and stops listening once it is complete
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only "progress" events are handled, and their new value is cast to Integer. At 100 the
        // listener removes itself from the source task, so later events from that task are not
        // seen.
        if ("progress".equals(evt.getPropertyName())) {
            int progress = (Integer) evt.getNewValue();
            RxLogWriter.LOG.debug("PROGRESS " + progress);
            TaskProgDDX task = (TaskProgDDX) evt.getSource();
            String message = String.format("Completed %d%%.\n", progress);
			RxLogWriter.LOG.debug("(DEBUG) (DDXServices) propertyChange: " + message);
            if (progress == 100) {
            	task.removePropertyChangeListener(this);
            }
        } 
    }


	@Override
	public int getAccounts(String fileName){
	    DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
	    Map<String, String> m = new HashMap<String, String>();
	    fillBasisForMap(ddxTool, m);

		RxHttpResponse response = ddxTool.executeGetXMLFile(SERVICE_PRACTICE_PORTAL, m, SERVICE_ACCOUNTS_GET_METHOD, fileName);
		return response.getCode();
	}

	//--------------------------------------------------------------------------------------------------------
	/**
	 * 
	 * @param ddxTool - DDXDentalTools object used to connect
	 * @param m - parameter map
	 */
	private void fillBasisForMap(DDXDentalTools ddxTool, Map<String, String> m){
		// Adds the authentication parameters every request needs. Each call gets a new ISO-8601
		// timestamp and nonce, and overwrites the keys if they are already in the map. This is why
		// sendCaseFilesReplace builds a new map for every file.
		m.put("ddx_app_key", ddxTool.getAppKey());
		m.put("ddx_signature_method", "MD5");
		String nowAsString = RxTimeTools.getISO8601DateTime();
		m.put("ddx_timestamp", nowAsString);
		String nonce = ddxTool.getNonce();
		m.put("ddx_nonce", nonce);
		m.put("ddx_version", "1.0");
		m.put("format", "XML");
	}


	@Override
	public String getExportFolderName() {
		// The export folder location is owned by DDXTools; this object only passes it on.
		return DDXTools.getDDXExportFolder();
	}

	@Override
	public boolean setExportFileName(String fullNameWithPath){
		// Only stores the path; the value is neither checked nor used by other methods here, and
		// the call always reports true.
		m_fullPathExportName = fullNameWithPath;
		return true;
	}


	@Override
	public String getExportFileName() {
		return m_fullPathExportName;
	}


	/**
	 * Opens a URL string in the system default browser. The string is parsed as a URL and
	 * converted to a URI first. Parse errors and platform errors, such as a desktop that does not
	 * support browsing, are logged and swallowed, so callers cannot tell whether a browser
	 * actually opened.
	 */
	public class DesktopWrapper
	{
        public void browse(String URLStr)
        {
            try
            {
            	URL myUrl = new URL(URLStr);
    	    	
    	    	Desktop desktop = java.awt.Desktop.getDesktop();
    			desktop.browse(myUrl.toURI());
            }
            catch (Exception e){
            	RxLogWriter.LOG.catching(e);
				RxLogWriter.LOG.info("DesktopWrapper:browse() - Failed to open browser: " + e.getMessage());
            }
        }
	}

	@Override
	public void setUserKeys(String pubKey, String prvKey){
		m_appKey = pubKey;
		m_prvKey = prvKey;
	}

	//=========XML=PARSING==============================================================================================
	private int getErrorCode(String responseFileName){
		InputSource source = new InputSource(responseFileName);
		String errorStr = DDXTools.evaluateFirstValue(REQ_RESPONSE_ERROR, source);
		return errorStr.isEmpty() ? 0 : Integer.valueOf(errorStr);
	}

	private String getErrorMessage(String responseFileName){
		// Each helper opens its own InputSource on the file name, so the file is read again on
		// every call.
		InputSource source = new InputSource(responseFileName);
		return DDXTools.evaluateFirstValue(REQ_RESPONSE_ERROR_MESSAGE, source);
	}
	
	private String getErrorDetails(String responseFileName){
		InputSource source = new InputSource(responseFileName);
		return DDXTools.evaluateFirstValue(REQ_RESPONSE_ERROR_DETAILS, source);
	}


	//=========NEW==========================================================================================================
	/**
	 * Creates a new DDX case.
	 * 1. External case token generated with UUID
	 * 2. Browser opened with patient values
	 * 3. Loop started listening for new DDX case
	 * 4. After receiving new case it exits
	 * 
	 * @param patient - patient data used for creating a new case
	 */
	@Override
	public DDXServiceResponse sendCaseNew(CPatient patient) {
		DDXServiceResponse res = DDXServiceResponse.builder().withErrorCode(0)
				.withHttpStatus(m_nStatus)
				.withRequestSuccess(false)
				.build();

		
		// A random token ties the browser session to the polling requests; the service reports the
		// created case under this token.
		String caseToken = UUID.randomUUID().toString();
		Map<String, String> reqParams = new HashMap<String, String>();
		// The provider parameter is sent with the literal text "provider" as its value.
		reqParams.put(REQ_PARAM_PROVIDER, REQ_PARAM_PROVIDER);
		reqParams.put(REQ_PARAM_FIRST_NAME, patient.getFirstName().trim());
		reqParams.put(REQ_PARAM_LAST_NAME, patient.getLastName().trim());
		String gender = patient.getGender();
		// Gender is sent only when it is non-empty.
		if(!gender.isEmpty()) 
			reqParams.put(REQ_PARAM_GENDER, patient.getGender());
		
		// The display-ID variant comes from a global setting, and patient IDs are rendered through
		// it.
		int nPID = RxSettings.getGN(52, 0);
		String strPID = patient.getDispID(nPID);
		if(strPID.isEmpty()) {
			res.setErrorCode(SERVICE_INTERNAL_ERROR);
			res.setErrorMessage("(Error) sendCaseNew():  Patient ID empty!");
			return res;
		}
   	  	reqParams.put(REQ_PARAM_EXTERNAL_ID, strPID);

		Person pers = patient.getPerson();
   	  	PersonAttrib attr = patient.getAttrib(160);
   	  	// The pm_id parameter is added only when the patient has this attribute.
   	  	if(attr != null) {
   	  		String guid = attr.getStringValue();
   	  		reqParams.put(REQ_PARAM_PM_ID, guid);
   	  	}
		int nDOB = pers.getDateOfBirth();
		String bod = RxTimeTools.formatISO8601Date(nDOB);
		reqParams.put(REQ_PARAM_DOB, bod);

		boolean browserOpen = setCaseNewWB(caseToken, reqParams, res);

		if (browserOpen) {
			// We take care of cancel
			try {
				// Blocks the calling thread until a lab id arrives, stopDDXWebListening is called,
				// the service returns an error, or the thread is interrupted.
				requestAndWaitForNewCase(caseToken);
				if (isCanceled) {
					res.setRequestSuccess(false);
					res.setRequestCanceled(true);
				} else {
					res.setRequestSuccess(true);
					// Parses the NewCase.xml left by the last successful translate request.
					res.setResponseCase(DDXTools.parseNewCase(DDXTools.createCasePath(SERVICE_CASE_TRANSLATE_RESPONSE_XML), null));
				}
			} catch (InterruptedException e) {
				RxLogWriter.LOG.catching(e);
				res.setErrorCode(SERVICE_INTERNAL_ERROR);
				res.setErrorMessage(e.getMessage());
				res.setHttpStatus(m_nStatus);
				res.setRequestSuccess(false);
				// Restores the interrupt flag so callers further up can still see the
				// interruption.
				Thread.currentThread().interrupt();
			} catch (DDXServiceResponseException e) {
				RxLogWriter.LOG.catching(e);
				setDDXServiceError(res, e);
			}
		}
		return res;
	}


	/**
	 * Copies every error field from the exception and clears the success flag, so the caller sees
	 * a single consistent failure state.
	 */
	private void setDDXServiceError(DDXServiceResponse res, DDXServiceResponseException e) {
		res.setErrorCode(e.getErrorCode());
		res.setErrorMessage(e.getErrorMessage());
		res.setErrorDetails(e.getErrorDetails());
		res.setHttpStatus(e.getHttpStatusCode());
		res.setRequestSuccess(false);
	}
	

	private void requestAndWaitForNewCase(String caseToken) throws InterruptedException, DDXServiceResponseException{
		// The reset means an earlier stop does not end this new wait. Because the request runs
		// before the flag check, at least one request is always sent. A stop is noticed only after
		// the current request or the ten-second sleep ends.
		isCanceled = false;
		while (!requestCaseTranslateNew(caseToken) && !isCanceled) {
			Thread.sleep(10000); // 10 seconds
		}
	}


	//=========FILE=REPLACE===============================================================================================
	/**
	 * Uploads the given files to a DDX case and deletes them afterwards
	 * 
	 * @param fileNameWithPathList - files to upload
	 */
	@Override
	public DDXServiceResponse sendCaseFilesReplace(String labID, String caseID, String practiceID, List<String> fileNameWithPathList, ICloudProgressCounter sender){
		CaseInfoXML caseInfoXML = new CaseInfoXML();
		caseInfoXML.setCaseList(new ArrayList<CaseXML>());
		DDXServiceResponse res = DDXServiceResponse.builder().withErrorCode(0)
				.withHttpStatus(0).withRequestSuccess(false)
				.withServiceMethod(SERVICE_CASE_FILE_REPLACE_METHOD)
				.withResponseCases(caseInfoXML).build();

		String responseFileName = DDXTools.createExportCasePath(SERVICE_CASE_FILE_REPLACE_RESPONSE_XML);
		String mimeType = "multipart/form-data";
		String hostName = labID + m_hostName.substring(3);
		DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
		try {
			for(String fileNamePath : fileNameWithPathList){
				Map<String, String> m = new HashMap<>();
				fillBasisForMap(ddxTool, m);
				m.put(REQ_PARAM_ID, caseID);
				m.put(REQ_PARAM_PRACTICE_ID, practiceID);
				
				RxHttpResponse response = ddxTool.executePostFileExt(SERVICE_CASES, m, SERVICE_CASE_FILE_REPLACE_METHOD, fileNamePath, mimeType, responseFileName, sender);
				// A non-200 status is reported as error 99, and the status goes into the
				// exception's HTTP field.
				if(response.getCode() != 200)
					throw new DDXServiceResponseException(DDXServices.SERVICE_HTTP_ERROR, response.getCode(), HTTP_STATUS_NOT_OK + response.getCode(), null);
				
				if (getErrorCode(responseFileName) != 0) {
					throw new DDXServiceResponseException(getErrorCode(responseFileName), response.getCode(), getErrorMessage(responseFileName), getErrorDetails(responseFileName));
				}
				InputSource source = new InputSource(responseFileName);
				String okay = DDXTools.evaluateFirstValue(REQ_RESPONSE_OKAY, source);
				// Success is set only when the reply has an okay element. A 200 reply with neither
				// okay nor error leaves the earlier result unchanged.
				if(!okay.isEmpty()) {
					res.setRequestSuccess(true);
					res.setHttpStatus(response.getCode());
				}
			}
		} catch (DDXServiceResponseException e) {
			RxLogWriter.LOG.catching(e);
			setDDXServiceError(res, e);
		}
		ddxTool.closeConnection();
		removeExportedTempFiles(fileNameWithPathList);
		return res;
	}
	
	
	/**
	 * Runs one translate request for the token and sorts the reply. It returns true when a lab id
	 * is present and false on error 13, meaning the case does not exist yet. It throws for a
	 * non-200 status (code 99), for any other service error (with the reply's message and
	 * details), and for a 200 reply that has neither error nor lab id (code 1).
	 */
	private boolean requestCaseTranslateNew(String caseToken) throws DDXServiceResponseException{
		boolean labIdFound = false;
		String fileNameResponse = DDXTools.createCasePath(SERVICE_CASE_TRANSLATE_RESPONSE_XML);
		int sc = getCaseTokenTranslate(caseToken, fileNameResponse);
		if (sc == 200) {
			InputSource source = new InputSource(fileNameResponse);
			String error = DDXTools.evaluateFirstValue(REQ_RESPONSE_ERROR, source);
			if (error.isEmpty()) { // no error received
				String labId = DDXTools.evaluateFirstValue(REQ_RESPONSE_LAB_ID, source);
				if (labId.isEmpty()) {
					throw new DDXServiceResponseException(DDXServices.SERVICE_INTERNAL_ERROR, 
							sc,
							"ERROR. No response error but LAB_ID is empty!",
							null);
				} else
					labIdFound = true;
			} else {
				// The error text must be numeric; otherwise parseInt throws NumberFormatException,
				// which is not a DDXServiceResponseException.
				if (Integer.parseInt(error) == REQ_RESP_ERROR_OBJECT_NOT_FOUND){
					RxLogWriter.LOG.debug("DDX case_token_translate error object not found. Trying again.");
				} else {
					String errorMessage = DDXTools.evaluateFirstValue(REQ_RESPONSE_ERROR_MESSAGE, source);
					String errorDetails = DDXTools.evaluateFirstValue(REQ_RESPONSE_ERROR_DETAILS, source);
					throw new DDXServiceResponseException(Integer.parseInt(error), 
							sc,
							errorMessage,
							errorDetails);
				}
			}
		} else {
			throw new DDXServiceResponseException(DDXServices.SERVICE_HTTP_ERROR, 
					sc,
					HTTP_STATUS_NOT_OK + sc,
					null);
		}
		return labIdFound;
	}

    @Override
	public DDXServiceResponse getCaseGet(String labID, String caseID, String practiceID) {
    	CaseInfoXML caseInfoXML = new CaseInfoXML();
		caseInfoXML.setCaseList(new ArrayList<CaseXML>());
		DDXServiceResponse res = DDXServiceResponse.builder().withErrorCode(0)
				.withHttpStatus(m_nStatus).withRequestSuccess(false)
				.withServiceMethod(SERVICE_CASE_GET_METHOD)
				.withResponseCases(caseInfoXML).build();
        String hostName = labID + m_hostName.substring(3);
		String caseFileNameResponse = DDXTools.createCasePath("Case_"+caseID+"_"+Instant.now().getEpochSecond() + ".xml");
		
		DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
		Map<String, String> m = new HashMap<>();
		fillBasisForMap(ddxTool, m);
		m.put(REQ_PARAM_ID, caseID);
		m.put(REQ_PARAM_PRACTICE_ID, practiceID);
		RxHttpResponse response = ddxTool.executeGetXMLFile(SERVICE_CASES, m, SERVICE_CASE_GET_METHOD, caseFileNameResponse);
		try {
			if (response.getCode() != 200) {
				throw new DDXServiceResponseException(DDXServices.SERVICE_HTTP_ERROR, response.getCode(),
						hostName, caseFileNameResponse);
			}
			CCase cc = DDXTools.getCase(caseFileNameResponse, null, labID, practiceID, new StringBuffer());
			res.setRequestSuccess(true);
			res.setResponseCase(cc);
		} catch (DDXServiceResponseException e) {
			RxLogWriter.LOG.catching(e);
			setDDXServiceError(res, e);
		}
		res.setHttpStatus(response.getCode());
		ddxTool.closeConnection();
    	return res;
	}


	/**
	 *	1. Returns only cases for provided patient 
	 * 	2. returns all practice cases if the patient is passed null
	 *
	 *	@param statusText - case status (e.g cases with status 'OPEN')
	 *	@param patient - only cases of this patient are returned
	 *	@return DDXServiceResponse
	 */
	@Override
	public DDXServiceResponse getCasesGetPractice(String statusText, CPatient patient) {
		CaseInfoXML caseInfoXML = new CaseInfoXML();
		caseInfoXML.setCaseList(new ArrayList<CaseXML>());
		DDXServiceResponse res = DDXServiceResponse.builder().withErrorCode(0)
				.withHttpStatus(m_nStatus)
				.withServiceMethod(SERVICE_CASES_GET_METHOD)
				.withRequestSuccess(false)
				.withResponseCases(caseInfoXML).build();
		// Practice portal requests use the default host
		DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
		String responseFileName = DDXTools.createCasePath(SERVICE_CASES_GET_RESPONSE_XML);
		
		Map<String, String> m = new HashMap<>();
		fillBasisForMap(ddxTool, m);
		m.put(REQ_PARAM_STATUS, statusText);
		int page = 1;
		
		try {
			while (page < 100 && !res.getRequestSuccess() && res.getErrorCode() == 0) {
				m.put(REQ_PARAM_PAGE, String.valueOf(page));
				RxHttpResponse response = ddxTool.executeGetXMLFile(SERVICE_PRACTICE_PORTAL, m, SERVICE_CASES_GET_METHOD, responseFileName);
				if (response.getCode() != 200)
					throw new DDXServiceResponseException(DDXServices.SERVICE_HTTP_ERROR, response.getCode(), HTTP_STATUS_NOT_OK + response.getCode(), null);
				handleGetCasesHttpOk(res, responseFileName, response);
				page++;
			}
		} catch (DDXServiceResponseException e) {
			RxLogWriter.LOG.catching(e);
			setDDXServiceError(res, e);
		}
		
		// Filtering runs only on a successful, non-empty result for a patient that has a Person. A
		// case is kept if its trimmed patient name equals "first last" ignoring case, so " ann lee
		// " matches Ann/Lee. It is also kept if its external id is non-empty and equals the
		// person's external ID ignoring case.
		if (res.getRequestSuccess() && !res.getResponseCases().getCaseList().isEmpty() && 
				patient != null && patient.getPerson() != null) {
			Person person = patient.getPerson();
			List<CaseXML> filteredCases = res.getResponseCases().getCaseList().stream()
					.filter(c -> c.getPatient_name().trim()
							.equalsIgnoreCase(person.getFirstName().trim() + " " + person.getLastName().trim())
							||
							(c.getPatient_external_id() != null && !c.getPatient_external_id().isEmpty()) && 
							c.getPatient_external_id().equalsIgnoreCase(person.getExternalID()))
					.collect(Collectors.toList());
			res.getResponseCases().setCaseList(filteredCases);
		}
		return res;
	}


	/**
	 * Handles one page that returned HTTP 200. An error_message in the reply, not the error code,
	 * decides whether the page failed. Otherwise the parsed cases are appended to the result's
	 * case list.
	 */
	private void handleGetCasesHttpOk(DDXServiceResponse res, String responseFileName, RxHttpResponse response)
			throws DDXServiceResponseException {
		res.setHttpStatus(response.getCode());
		String respErrorMsg = getErrorMessage(responseFileName);
		if (respErrorMsg.isEmpty()) { // no error received
			ArrayList<CaseXML> casesToShow = new ArrayList<>();
			List<CaseXML> listCaseXML = new ArrayList<>();
			DDXTools.parseCasesBulkXMLFile(responseFileName, casesToShow, listCaseXML, new StringBuffer());
			if (!casesToShow.isEmpty()) {
				res.getResponseCases().getCaseList().addAll(casesToShow);
				// Pages are assumed to hold at most 10 cases, so a shorter page is taken as the
				// last one. An exact multiple of 10 needs one more request that comes back empty.
				if (casesToShow.size() < 10) {
					// Seems like the last page, finish the loop
					res.setRequestSuccess(true);
				}
			} else {
				// Set success in order to break the loop
				res.setRequestSuccess(true);
			}
			
		} else {
			throw new DDXServiceResponseException(getErrorCode(responseFileName), 
					response.getCode(), 
					getErrorMessage(responseFileName),
					getErrorDetails(responseFileName));
		}
	}

	@Override
	public boolean removeExportedTempFiles(List<String> fileNameWithPathList){
		for(String filename : fileNameWithPathList){
			File file = new File(filename);
			try {
				if (file.exists()) {
					Files.delete(file.toPath());
				}
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
				RxLogWriter.LOG.error("Failed to delete DDX Service temp file: " + filename);
				return false;
			}
		}
		return true;
	}

	/**
	 * Loads the image for imageId and writes its original bytes to "CADCAM_" + name + ".zip" in
	 * the export folder, with all whitespace removed from the name. For example, "Upper Jaw 1"
	 * gives "CADCAM_UpperJaw1.zip". The folder string is joined directly to the file name, so it
	 * must end with a separator. The result maps the loaded image's ID to that single path. A
	 * missing image, empty data or any exception leaves the map empty.
	 */
	public static Map<Integer, List<String>> buildCadCamZip(int imageId, IImagingProxy imagingProxy) {
		
		Map<Integer, List<String>> fileNameMap = new HashMap<>();
		
		byte[] data = null;
		try {
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setImageID(imageId);
			CImage image = imagingProxy.getCImage(imageInfo, false, false);
			if(image == null)
				return fileNameMap;
			String folder_tmp = DDXTools.getDDXExportFolder();
			String name = image.getStringAttrib(1103);
			String noWhites = name.replaceAll("\\s",""); // to avoid whitespaces in the file name
			String zipFileName = "CADCAM_" + noWhites + ".zip";
			String zipFullPath = folder_tmp + zipFileName;
			
			data = imagingProxy.getOrigImageData(image);
			if(data != null && data.length > 0) {
				try {
					FileTools.writeByteArr(zipFullPath, data, false);
					fileNameMap.put(image.getImageID(), Collections.singletonList(zipFullPath));
				} catch (Exception ex) {
					RxLogWriter.LOG.error("Could not write ZIP file: " + zipFullPath, ex);
				}
			}
		} catch (Exception ex) {
			RxLogWriter.LOG.error("Could not read Cad/Cam case file ", ex);
		}
		return fileNameMap;
	}
	
	/**
	 * Stores and logs the names even when a sending thread is running, and returns at that point
	 * without writing the backup. Otherwise it clears m_bFilesSent. Then, if the patient has a
	 * display ID, it writes the names to that patient's backup file, each followed by ";", so
	 * ["a","b"] becomes "a;b;". A write failure is only logged.
	 */
	private void setFileNames(String [] fileNames, CPatient patient) {
		if (fileNames == null) {
			RxLogWriter.LOG.error("(ERROR) setFileNames() - 'fileNames' = null \r\n");
			return;
		}
		m_fileNames = fileNames;
        m_nFilesNames = m_fileNames.length;
        for (int i = 0; i < m_nFilesNames; i++)
    		RxLogWriter.LOG.debug(m_fileNames[i] + "\r\n");
        
		if (m_bSendingThreadRunning) {
			RxLogWriter.LOG.debug("(WARNING) Adding/downloading file(s) still running!\r\n");
			return;
		}
		m_bFilesSent = false;
		
		String strPID = getPIDString(patient);
		if(strPID.isEmpty()) {
			RxLogWriter.LOG.debug("(Error) Patient ID empty! \r\n");
			return;
		}
		m_imageNamesBackupFile = DDXTools.createNamesOfImagesFilePath(strPID);
        File fToken = new File(m_imageNamesBackupFile);
        FileWriter fw = null;
        try {
        	fw = new FileWriter(fToken);
	        // store file names to the outfile
            for (int i = 0; i < m_nFilesNames; i++)
            	fw.write(m_fileNames[i] + ";");
            fw.close();
        } catch (IOException iox) {
        	RxLogWriter.LOG.error(iox);
        }
	}
	
	/**
	 * Overwrites the first two slots with fixed names; the array must have at least two elements
	 * or an ArrayIndexOutOfBoundsException is thrown.
	 */
	private void set3shapefiles(String [] fileNames, String folder_tmp){
		fileNames[0] = folder_tmp + "summary.xml";
		fileNames[1] = folder_tmp + "order.3oxz";
	}
	
	/**
	 * Returns an empty string for a null patient; the display ID uses the same setting as
	 * sendCaseNew.
	 */
	private String getPIDString(CPatient patient) {
		if (patient == null)
    		return "";
		int nPID = RxSettings.getGN(52, 0);
		return patient.getDispID(nPID);
	}

	@Override
	public DDXServiceResponse getPracticeId() {
		DDXServiceResponse res = DDXServiceResponse.builder().withErrorCode(0)
				.withHttpStatus(m_nStatus)
				.withServiceMethod(SERVICE_CASES_GET_METHOD)
				.withRequestSuccess(false).build();
		if (practiceIdCached != null && !practiceIdCached.isEmpty()) {
			res.setRequestSuccess(true);
			res.setPracticeId(practiceIdCached);
		}
		// Get the Practice ID in multiple steps:
		// 1. Get the first open case of the practice
		DDXServiceResponse getAllCasesRes = getCasesGetPractice(CASE_STATUS_OPEN, null);
		if (getAllCasesRes.getRequestSuccess()) {
			if (!getAllCasesRes.getResponseCases().getCaseList().isEmpty()) {
				// 2. Get the Practice ID from the case
				CaseXML caseXml = getAllCasesRes.getResponseCases().getCaseList().get(0);
				// Only the first case is used; its practice id is the one returned.
				DDXServiceResponse getCaseRes = getCaseGet(caseXml.getLab_id(), caseXml.getCase_id(),"");
				if (getCaseRes.getRequestSuccess() && getCaseRes.getResponseCase() != null) {
					res.setPracticeId(getCaseRes.getResponseCase().getPractice_id());
					res.setRequestSuccess(true);
					practiceIdCached = getCaseRes.getResponseCase().getPractice_id();
				}
			}
		} else { // handle the error from getCasesGetPractice
			// Only errors from the case list are copied; a failed case_get leaves the result
			// without error details.
			res.setErrorCode(getAllCasesRes.getErrorCode());
			res.setErrorMessage(getAllCasesRes.getErrorMessage());
			res.setErrorDetails(getAllCasesRes.getErrorDetails());
			res.setHttpStatus(getAllCasesRes.getHttpStatus());
		}
		return res;
	}

	@Override
	public void stopDDXWebListening() {
		isCanceled = true;
	}

	@Override
	public URL getCaseUrl(String labID, String caseID) {
		
		URL caseUrl = null;
		
		if (caseID != null && !caseID.isEmpty()) {
			// Compose the URL;
			String host = labID + m_hostName.substring(3);
			String caseUrlStr = HTTPS + host + CASES_CASE_ID_URL + caseID;
			try {
				caseUrl = new URL(caseUrlStr);
			} catch (MalformedURLException e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		
		return caseUrl;
	}
	
}
