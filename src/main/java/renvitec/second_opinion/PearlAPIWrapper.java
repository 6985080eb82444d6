/*
 * Talks to a remote JSON HTTP service through one shared Apache HttpClient: it obtains and caches
 * a bearer token, requests an upload target for a PNG image, uploads the image file as a multipart
 * form, and polls for annotations by one of three ID kinds. All calls share the instance's base
 * URL, cached token and client, so a token must be cached before other calls for them to carry an
 * Authorization header. Failures are mostly not thrown but reported by filling a caller-supplied
 * JsonErrorCode and returning null. Both GET polling loops sleep on the calling thread, so these
 * calls block until the service finishes or fails.
 */
package renvitec.second_opinion;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.IllegalFormatException;
import java.util.UUID;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.ContentBody;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.FormBodyPart;
import org.apache.hc.client5.http.entity.mime.FormBodyPartBuilder;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.entity.mime.StringBody;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

import belsatec.res.img.ResImg;

import ralradex.tools.RxHttpResponse;
import ralradex.tools.RxLogWriter;

import sellemex.second_opinion.integration.JsonAuthTokenRequest;
import sellemex.second_opinion.integration.JsonAuthTokenResponse;
import sellemex.second_opinion.integration.JsonDuplicateImageError;
import sellemex.second_opinion.integration.JsonErrorCode;
import sellemex.second_opinion.integration.JsonField;
import sellemex.second_opinion.integration.JsonGetAnnotationsResponse;
import sellemex.second_opinion.integration.JsonPearlGenericRequest;
import sellemex.second_opinion.integration.JsonPostImageResponse;
import sellemex.second_opinion.integration.JsonResult;
import sellemex.second_opinion.integration.JsonWrongImageTypeError;

public class PearlAPIWrapper {
    /**
     * Relative endpoint paths, each appended to m_prefixUrl as is, so a prefix ending in a slash
     * would produce a double slash in every request URL.
     */
    private static String getTokenUrl     =  "/api/v1/auth/token";
    private static String getPresignedUrl  = "/api/v1/image";
    /**
     * The image prefix plus one lookup suffix forms a format string with two %s slots; with
     * organization "o1" and request "r1", prefix + getAnnotPrefixUrl + getAnnotByReqIDSuffixUrl
     * becomes <prefix>/api/v1/image/o1/byRequestId/r1.
     */
    private static String getAnnotPrefixUrl  = "/api/v1/image/%s";
    private static String getAnnotByReqIDSuffixUrl  = "/byRequestId/%s";
    private static String getAnnotByEnmlIDSuffixUrl  = "/byEnmlId/%s";
    private static String getAnnotByImgIngestIDSuffixUrl  = "/byImageIngestionId/%s";

    /**
     * Cached bearer token, sent by sendPOST and sendGET whenever it is non-null; set only through
     * callAuthToken or setAuthToken.
     */
    private String m_authToken = null;
    /**
     * Instant after which isValidAuthToken treats the cached token as expired; derived from the
     * token response's expiresIn.
     */
    private Instant m_validityTimeStampForToken = null;
    /**
     * Last ID produced by getRequestID; no other method in this class reads it.
     */
    private String m_requestID = null;
    private String m_prefixUrl = null;
    /**
     * Shared by all instances for serializing requests and parsing responses; pretty printing
     * affects only the layout of outgoing JSON.
     */
    private static Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Created lazily by getHttpClient and closed by destroy; it is a CloseableHttpClient because
     * it always comes from HttpClientBuilder.build().
     */
    private HttpClient m_httpClient=null;

    // Some common URLs can be found for convenience
    public static String EU_URL = "https://native-integration-prod.hellopearl.eu";
    public static String US_URL = "https://native-integration-prod.hellopearl.com";


    /**
     * Builds the HTTP client immediately; prefixURL is stored unchanged and prepended to every
     * endpoint path.
     */
    public PearlAPIWrapper(String prefixURL) {
        m_prefixUrl = prefixURL;
        getHttpClient();
    }
    
    /**
     * Closes the shared client and clears the field, so a later request still works because
     * getHttpClient then builds a new client. If close throws, the field keeps the old client.
     */
    public void destroy(){
    	try {
			((CloseableHttpClient)m_httpClient).close();
			m_httpClient=null;
		} catch (IOException e) {
			RxLogWriter.LOG.error("Error closing httpClient when deallocating PearlAPIWrapper", e);
		}
   	
    }

    private HttpClient getHttpClient(){
        if (m_httpClient == null)
            m_httpClient = HttpClientBuilder.create().build();
        return m_httpClient;
    }


    /**
     * Posts the client credentials to the token endpoint and, on a 2xx body, caches the access
     * token and its expiry; for example expiresIn 3600 keeps the token valid until one hour after
     * the response was parsed. On an error status it returns null, leaving the old token and
     * expiry in place and the details in jsonErrorCode.
     */
    public JsonAuthTokenResponse callAuthToken(String aClientID, String aClientSecret, JsonErrorCode jsonErrorCode) throws IOException {
        JsonAuthTokenRequest authTokenReq = new JsonAuthTokenRequest(aClientID, aClientSecret);
        Instant start = Instant.now();
        // If a token is already cached, this request also carries it as a Bearer header.
        String jsonAuthTokenResponseString = sendPOST(gson.toJson(authTokenReq), m_prefixUrl + getTokenUrl, jsonErrorCode);
        long timeElapsed = Duration.between(start, Instant.now()).toMillis();
        RxLogWriter.LOG.info("TIME ==>> Getting Auth Token: " + timeElapsed + "ms");
        if(jsonAuthTokenResponseString != null) {
	        // process response
	        JsonAuthTokenResponse jsonAuthTokenResponse = 
	                gson.fromJson(jsonAuthTokenResponseString, JsonAuthTokenResponse.class);
	        setAuthToken(jsonAuthTokenResponse.getAccessToken());
			setValidityTimeStampForToken(Instant.now().plusSeconds(
					jsonAuthTokenResponse.getExpiresIn()));
	        return jsonAuthTokenResponse;
        }
        return null;
    }

    /**
     * Returns the cached token while isValidAuthToken holds and contacts the service only once the
     * token is missing or past expiry; the new token is cached by callAuthToken.
     */
    public String getAuthToken(String aClientID, String aClientSecret, JsonErrorCode jsonErrorCode) throws IOException {
    	if(isValidAuthToken()) {
			return m_authToken;
    	}
        JsonAuthTokenResponse jsonAuthTokenResponse = callAuthToken(aClientID, aClientSecret, jsonErrorCode);
        if(jsonAuthTokenResponse != null)
        	return jsonAuthTokenResponse.getAccessToken();
        return null;
    }

	/**
	 * A token counts as valid up to and including its expiry instant; only an expiry strictly
	 * before now makes it invalid.
	 */
	public boolean isValidAuthToken() {
		if(m_authToken == null) {
			return false;
		}
		if(getValidityTimeStampForToken().compareTo(Instant.now()) < 0)
			return false;
		return true;
	}

	public String getAuthToken(){
        return m_authToken;
    }

    public void setAuthToken(String authToken){
        this.m_authToken = authToken;
    }

    /**
     * Each call creates and stores a fresh random UUID rather than returning a fixed value, so
     * repeated calls give different IDs.
     */
    public String getRequestID(){
        m_requestID = UUID.randomUUID().toString();
        return m_requestID;
    }

    /**
     * Copies every header/value pair from the upload target's field list into the form as text
     * parts, in list order, returning the same builder.
     */
    private MultipartEntityBuilder addAmazonHeaders(MultipartEntityBuilder mpeBuilder, JsonPostImageResponse jsonPostImageResponse){
        for (JsonField jsonField: jsonPostImageResponse.getJsonPresignedUrl().getJsonFields()) {
            mpeBuilder = addFormBodyPart(mpeBuilder, jsonField.getHeader(), jsonField.getValue());
        }
        return mpeBuilder;
    }

    /**
     * Adds one text/plain form part named key; the builder is changed in place and returned only
     * for chaining.
     */
    private MultipartEntityBuilder addFormBodyPart(MultipartEntityBuilder mpeBuilder, String key, String value) {
        ContentBody contentBody = new StringBody(value, ContentType.TEXT_PLAIN);
        FormBodyPart formBodyPart = FormBodyPartBuilder
                .create(key, contentBody)
                .build();
	    mpeBuilder.addPart(formBodyPart);
        return mpeBuilder;
    }

    /**
     * Requests an upload target for a PNG image, describing it with the request, patient, study,
     * office and organization values; the extension is always .png whatever file is later
     * uploaded. On an error status sendPOST yields null and Gson then returns null, so callers
     * must check the result and jsonErrorCode.
     */
    public JsonPostImageResponse getPresignedURL(String requestID, String patientID, String patientName,
                                                 String studyDate, String officeID, String organizationID, JsonErrorCode jsonErrorCode) throws IOException {
        String extension = ".png";
        JsonPearlGenericRequest getPresignedURLReq =
                new JsonPearlGenericRequest(extension, requestID, patientID, patientName,
                        studyDate, officeID, organizationID);
        Instant start = Instant.now();
        String jsonGetPresignedURLResponseString = sendPOST(gson.toJson(getPresignedURLReq), m_prefixUrl + getPresignedUrl, jsonErrorCode);
        long timeElapsed = Duration.between(start, Instant.now()).toMillis();
        RxLogWriter.LOG.info("TIME ==>> Getting PresignedURL: " + timeElapsed + "ms");

        JsonPostImageResponse jsonPostImageResponse = gson.fromJson(jsonGetPresignedURLResponseString, JsonPostImageResponse.class);
        return jsonPostImageResponse;
    }

    /**
     * Polls the formatted annotation URL until the result reports completion, waiting three
     * seconds before every attempt after the first, with no cap on attempts. It returns null
     * without polling further when the GET fails, when the body has no result, or when the image
     * is rejected.
     */
    private JsonGetAnnotationsResponse getAnnotations(String url, String searchConcept, JsonErrorCode jsonErrorCode, Object... parameters) throws IOException{
        JsonGetAnnotationsResponse jsonGetAnnotationsResponse = null;
        int retries = 0;

        Instant start = Instant.now();
        do {
        	// Skipping the sleep on the first pass lets an already completed result return at
        	// once.
        	if(retries > 0) {
	            try {
	                Thread.sleep(3000);
	            } catch (InterruptedException e) {
	            	RxLogWriter.LOG.error("Exception while sleeping", e);
	            }
        	}
            String jsonStringResult = sendGET(url, jsonErrorCode, parameters);
            if(jsonStringResult == null)
            { 
            	// sendGET has already recorded the failure in jsonErrorCode.
            	return null; 
            }
            jsonGetAnnotationsResponse = gson.fromJson(jsonStringResult, JsonGetAnnotationsResponse.class);
            JsonResult jsonResult = jsonGetAnnotationsResponse.getResult();
            if(jsonResult == null) {
            	RxLogWriter.LOG.error("GET Request returned but JsonResult is null");
            	return null;
            }
            if(jsonGetAnnotationsResponse.getResult().getIsRejected()) {
            	// parameters[1] is the looked-up ID; parameters[0] is the organization.
            	RxLogWriter.LOG.error("Image is rejected by Second Opinion received for ingestion ID " + parameters[1]);
            	// Rejection is reported as status "200" with a localized message, which separates
            	// it from HTTP failures that carry their real status.
            	jsonErrorCode.setStatusCode(String.valueOf(200)); // 200 is not an error code, but marks the rejection
            	jsonErrorCode.setMessage(ResImg.L_TB_H_PSO_REJECTED_BY + " Second Opinion");
            	return null;
            }
            RxLogWriter.LOG.debug("GET Request returned. IsCompleted = " + 
            		jsonGetAnnotationsResponse.getResult().getIsCompleted());
            // The counter only decides whether the next pass sleeps first.
            retries++;
        } while (!jsonGetAnnotationsResponse.getResult().getIsCompleted());

        String toLog = "Got the annotations Response finally for " + searchConcept;

        // Chooses which ID field to append to the log; an unrecognized concept logs no ID.
        switch (searchConcept) {
            case "RequestId":
                toLog += " : " + jsonGetAnnotationsResponse.getResult().getRequestId();
                break;
            case "EnmlImageId":
                toLog += " : " + jsonGetAnnotationsResponse.getResult().getEnmlImageId();
                break;
            case "ImgIngestID":
                toLog += " : " + jsonGetAnnotationsResponse.getResult().getImageIngestionId();
                break;
        }
        RxLogWriter.LOG.info(toLog);
        // Elapsed time spans all polling attempts and sleeps.
        long timeElapsed = Duration.between(start, Instant.now()).toMillis();
        RxLogWriter.LOG.info("TIME ==>> Getting AnnotationsBy" + searchConcept +  ": " + timeElapsed + "ms");
        return jsonGetAnnotationsResponse;
    }

    /**
     * Looks up annotations by request ID; if the service answered 409 with a duplicated ID, the
     * lookup is repeated once with that ID, reusing the same jsonErrorCode, which still holds the
     * 409 status from the first try.
     */
    public JsonGetAnnotationsResponse getAnnotationsByRequestId(String organizationId, String requestId, JsonErrorCode jsonErrorCode) throws IOException {
    	   	
    	JsonGetAnnotationsResponse jsonGetAnnotationsResponse = 
    			getAnnotations(m_prefixUrl + getAnnotPrefixUrl + getAnnotByReqIDSuffixUrl, "RequestId", jsonErrorCode, organizationId, requestId);
    	
    	// If this is duplicated image request Id. So, try to grab the SO annotations using duplicated Id
    	if(jsonGetAnnotationsResponse == null && jsonErrorCode.getStatusCode().compareTo("409")==0 && 
    		jsonErrorCode.getDuplicatedID() != null && !jsonErrorCode.getDuplicatedID().isEmpty()) {
    		RxLogWriter.LOG.debug("A duplicate image detected for request ID: " + requestId + 
    				", but retrying to grab SO annotations using provided request ID " + jsonErrorCode.getDuplicatedID());
    		return getAnnotations(m_prefixUrl + getAnnotPrefixUrl + getAnnotByReqIDSuffixUrl, "RequestId", jsonErrorCode, organizationId, 
    		jsonErrorCode.getDuplicatedID());
    	}
    	return jsonGetAnnotationsResponse; 
    }
    
    /**
     * A single lookup under the byEnmlId suffix; unlike the other two lookups, a 409 duplicate is
     * not followed here.
     */
    public JsonGetAnnotationsResponse getAnnotationsByEnmlImageId(String organizationId, String enmlId, JsonErrorCode jsonErrorCode) throws IOException {
    
    	JsonGetAnnotationsResponse jsonGetAnnotationsResponse =
    			getAnnotations(m_prefixUrl + getAnnotPrefixUrl + getAnnotByEnmlIDSuffixUrl, "EnmlImageId", jsonErrorCode, organizationId, enmlId);
    
    	return jsonGetAnnotationsResponse;
    }

    /**
     * Same duplicate handling as getAnnotationsByRequestId, but against the image-ingestion
     * suffix.
     */
    public JsonGetAnnotationsResponse getAnnotationsByImgIngestID(String organizationId, String ingestionId, JsonErrorCode jsonErrorCode) throws IOException {
    	
    	JsonGetAnnotationsResponse jsonGetAnnotationsResponse = 
    			getAnnotations(m_prefixUrl + getAnnotPrefixUrl + getAnnotByImgIngestIDSuffixUrl, "ImgIngestID", jsonErrorCode, organizationId, ingestionId);
    	// If this is duplicated image Ingest Id. So, try to grab the SO annotations using duplicated Id
    	if(jsonGetAnnotationsResponse == null && jsonErrorCode.getStatusCode().compareTo("409")==0 && 
        		jsonErrorCode.getDuplicatedID() != null && !jsonErrorCode.getDuplicatedID().isEmpty()) {
        		RxLogWriter.LOG.debug("A duplicate image detected for ingestion ID: " + ingestionId + 
        				", but retrying to grab SO annotations using provided ingestion ID " + jsonErrorCode.getDuplicatedID());
        		return getAnnotations(m_prefixUrl + getAnnotPrefixUrl + getAnnotByImgIngestIDSuffixUrl, "ImgIngestID", jsonErrorCode, organizationId,
        				jsonErrorCode.getDuplicatedID());
    		}
    	return jsonGetAnnotationsResponse;
    }
    /**
     * Posts a JSON body with JSON Accept and Content-Type headers and the cached bearer token if
     * any. Returns the body on 2xx, or null if there is none; any other status returns null and
     * fills jsonErrorCode.
     */
    private String sendPOST(String jsonString, String postUrl, JsonErrorCode jsonErrorCode) throws IOException {
        String result = "";

        HttpPost requestPost = new HttpPost(postUrl);
        StringEntity postingString = new StringEntity(jsonString);
        requestPost.setEntity(postingString);
        requestPost.setHeader("User-Agent", "Romexis");
        requestPost.setHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
        requestPost.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
        if(getAuthToken() != null) {
            requestPost.setHeader("Authorization", "Bearer " + getAuthToken());
        }

        HttpClientResponseHandler<String> responseHandler = new HttpClientResponseHandler<String>() {
            @Override
            public String handleResponse(final ClassicHttpResponse response) throws JsonSyntaxException, ParseException, IOException {
                int status = response.getCode();
                final HttpEntity entity = response.getEntity();
                if (status >= 200 && status < 300) {
                    return entity != null ? EntityUtils.toString(entity) : null;
                } else {
                	RxLogWriter.LOG.error("Unexpected response status: " +  status);
                	RxLogWriter.LOG.error("Reason: " + response.getReasonPhrase());
                	// Get message from the result. Convert this string as jsonError and copy for jsonErrorCode
                    if(status != 404) {
	                    // Non-404 error bodies are parsed as a JsonErrorCode and copied over the
	                    // caller's object, so the status comes from the body, not from the HTTP
	                    // code as it does in sendGET.
	                    JsonErrorCode errorCodeResult = gson.fromJson(EntityUtils.toString(entity), JsonErrorCode.class);
	                    jsonErrorCode.copy(errorCodeResult);
                    }
                    else {
		                // A 404 body is kept as raw text together with the HTTP status.
		                jsonErrorCode.setStatusCode(Integer.toString(status));
		                jsonErrorCode.setMessage(EntityUtils.toString(entity));
		             }
                    return null;
                }
            }
        };

        // The handler runs inside execute; it yields null on any error status or on a 2xx with no
        // body.
        String responseBody = getHttpClient().execute( requestPost, responseHandler);
        return responseBody;
    }

    /**
     * Formats url with parameters (organization ID, then lookup ID) and repeats the GET one second
     * apart while the status is 202. Returns the body of the first other 2xx response, or null on
     * error statuses, on the two recognized 202 image errors, or on malformed JSON, after writing
     * details into jsonErrorCode.
     */
    private String sendGET(String url, JsonErrorCode jsonErrorCode, Object... parameters) throws IOException {
        String getUrl = "";

        // A format error returns an empty string rather than null.
        if(parameters.length>0) {
            try {
            	getUrl = String.format(url, parameters);
            } catch (IllegalFormatException ex) {
            	RxLogWriter.LOG.error("Bad Format or parameters, please check calling method parameters", ex);
                return "";
            }
        }

        HttpGet requestGet = new HttpGet(getUrl);
        requestGet.setHeader("User-Agent", "Romexis");
        requestGet.setHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
        requestGet.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
        if(m_authToken != null) {
            requestGet.setHeader("Authorization", "Bearer " + m_authToken);
        }

        String entityContents = null;
        RxHttpResponse response = null;
        int retry = 0;

        try {
            do {
                if(retry > 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    	RxLogWriter.LOG.error("Interrupted exception while sleeping", e);
                    }
                }
                ++retry;
                RxLogWriter.LOG.debug("Calling " + retry + " times to get request id");
                // Each attempt reuses the same request through the shared client; the handler
                // returns a wrapper giving the code, reason phrase and body text.
                response = getHttpClient().execute( requestGet, RxHttpResponse.getResponseHandler(true));
                int status = response.getCode();
                entityContents = response.getEntityString();
                if (status < 200 || status >= 300) {
                	RxLogWriter.LOG.error("Unexpected response status: " + status);
                    RxLogWriter.LOG.error("Reason: " + response.getReasonPhrase());
                    if(entityContents != null) {
                    	// A 409 body names the ID of an earlier identical image; status and that
                    	// ID are recorded so the getAnnotationsBy callers can retry with it, and
                    	// without a duplicated ID nothing is recorded.
                    	if(status == 409) {
                    		JsonDuplicateImageError duplicateError = gson.fromJson(entityContents, JsonDuplicateImageError.class);
                    		if(duplicateError != null && duplicateError.getDuplicatedID() != null) {
                    			RxLogWriter.LOG.debug("Duplicated image received for the request/ingest ID " +
                    				parameters[1] + 
                    				" SO annotations can be collected from original ID " +
                    				duplicateError.getDuplicatedID());
                    			jsonErrorCode.setStatusCode(String.valueOf(status));
                    			jsonErrorCode.setDuplicatedID(duplicateError.getDuplicatedID());
                    		}
                    		return null;
                    	}
                    	else if(status != 404) {
		                    // The HTTP status overrides whatever status the parsed body carried.
		                    JsonErrorCode errorCodeResult = gson.fromJson(entityContents, JsonErrorCode.class);
		                    errorCodeResult.setStatusCode(String.valueOf(status));
		                    jsonErrorCode.copy(errorCodeResult);
		                    return null;
                    	}
	                    else { //404
		                    jsonErrorCode.setStatusCode(Integer.toString(status));
		                    jsonErrorCode.setMessage(entityContents);
		                }
                    } else { 
                    	// With no body, only the status and reason phrase are recorded.
                    	jsonErrorCode.setStatusCode(Integer.toString(status));
		                jsonErrorCode.setMessage(response.getReasonPhrase());
		            }
                    return null;
                }
                // A 202 is retried unless its imageStatus, compared ignoring case, names one of
                // two known errors; those end polling with status "202" and a localized message.
                if(status == 202) {
                	JsonWrongImageTypeError wrongImageTypeError = gson.fromJson(entityContents, JsonWrongImageTypeError.class);
                	if(wrongImageTypeError != null) {
	                	if(wrongImageTypeError.getImageStatus() != null && 
	                			wrongImageTypeError.getImageStatus().compareToIgnoreCase("invalid_color_scheme") == 0) {
	                		RxLogWriter.LOG.error("Wrong image type (invalid_color_schema) received for ingestion ID " +
	                		parameters[1]);
                			jsonErrorCode.setStatusCode(String.valueOf(status));
                			jsonErrorCode.setMessage(ResImg.L_TB_H_PSO_WRONG_IMAGE_TYPE);
                    		return null;
	                	}
	                	else if(wrongImageTypeError.getImageStatus() != null && 
	                			wrongImageTypeError.getImageStatus().compareToIgnoreCase("studydate_not_on_threshold") == 0) {
	                		RxLogWriter.LOG.error("Image too old (studydate_not_on_threshold) received for ingestion ID " +
	                		parameters[1]);
                			jsonErrorCode.setStatusCode(String.valueOf(status));
                			jsonErrorCode.setMessage(ResImg.L_TB_H_PSO_TOO_OLD_IMAGE);
                    		return null;
	                	}
                	}
                }
            } while(!(response.getCode() != 202));
        } catch (JsonSyntaxException e) {
        	// Thrown by any of the Gson parses above; it is only logged, and jsonErrorCode keeps
        	// whatever it held before.
        	RxLogWriter.LOG.error("Error parsing entity", e);
        	return null;
        }

        return entityContents != null ? entityContents : null;
    }

    /**
     * Returns the text after the last dot, or an empty string when there is no dot or the only dot
     * starts the name: "a.b.png" gives "png", ".png" gives "".
     */
    private static String getFileExtension(String fileName) {
        String extension = "";
        int index = fileName.lastIndexOf('.');

        if (index > 0) {
            extension = fileName.substring(index + 1);
        }
        return extension;
    }

    /**
     * Uploads the file to the presigned URL as a multipart form, with the response's fields first
     * and the file last under the part name "file". Returns null on 2xx, otherwise a JsonErrorCode
     * holding the HTTP status and body text.
     */
    public JsonErrorCode uploadFile(String filePath, JsonPostImageResponse jsonPostImageResponse) throws ClientProtocolException, IOException {
    	RxLogWriter.LOG.debug("Uploading file: " + filePath);

        String presignedURL = jsonPostImageResponse.getJsonPresignedUrl().getUrl();
        RxLogWriter.LOG.debug("presignedURL: " + presignedURL);
        File file = new File(filePath);
        getFileExtension(file.getName());

        HttpPost requestPost = new HttpPost(presignedURL);
        try{
        MultipartEntityBuilder mpeBuilder = MultipartEntityBuilder.create();
            mpeBuilder = addAmazonHeaders(mpeBuilder, jsonPostImageResponse);
            mpeBuilder.addPart(
                FormBodyPartBuilder.create("file", new FileBody(file)).build());

            HttpEntity content = mpeBuilder.build();

            requestPost.setEntity(content);

            HttpClientResponseHandler<JsonErrorCode> responseHandler = new HttpClientResponseHandler<JsonErrorCode>() {
                @Override
                public JsonErrorCode handleResponse(final ClassicHttpResponse response) throws ClientProtocolException, ParseException, IOException {
                    int status = response.getCode();
                    final HttpEntity entity = response.getEntity();
                    JsonErrorCode errorCode = null; // if status == 2XX
                    if (status < 200 || status >= 300) {
                    	RxLogWriter.LOG.error("Unexpected response status while sending file to AWS: " + status);
                        RxLogWriter.LOG.error("Reason: " + response.getReasonPhrase());
                        errorCode = new JsonErrorCode(Integer.toString(status), EntityUtils.toString(entity));
                    }
                    return errorCode;
                }
            };

            Instant start = Instant.now();
            JsonErrorCode jsonErrorCode = getHttpClient().execute( requestPost, responseHandler);
            long timeElapsed = Duration.between(start, Instant.now()).toMillis();
            // Size is logged in whole kilobytes, truncated: a file of 1536 bytes shows as 1 KB.
            RxLogWriter.LOG.info("TIME ==>> Uploading " + file.getName() + " file of size " + (file.length()/1024) + " KB , took: " + timeElapsed + "ms");
            return jsonErrorCode;
        } finally {
        	// Resets the request whether execution succeeded or failed, including when building
        	// the entity throws.
        	requestPost.reset();
        }
    }

	/**
	 * Null until a token has been fetched through callAuthToken or an expiry has been set
	 * directly.
	 */
	public Instant getValidityTimeStampForToken() {
		return m_validityTimeStampForToken;
	}

	public void setValidityTimeStampForToken(Instant instant) {
		m_validityTimeStampForToken = instant;
	}
}
