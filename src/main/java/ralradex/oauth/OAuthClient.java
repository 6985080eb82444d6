/*
 * Runs the OAuth device flow against configured endpoints. A device authorization request first
 * obtains a user code and a device code and keeps the device code in the instance. A later token
 * request with the device code grant uses that stored code, and refresh requests use a token
 * passed in by the caller. Each request opens and closes its own HTTP client. Results are returned
 * as response objects, not exceptions, except for invalid arguments.
 */
package ralradex.oauth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;

import ralradex.tools.RxLogWriter;

public class OAuthClient {
    private String m_clientId;
    private String m_deviceAuthorizationUri;
    private String m_tokenUri;
    /**
     * Set by a successful device authorization response or by setDeviceCode, and required by the
     * device code grant in performTokenRequest.
     */
    private String m_deviceCode; // used to represent a specific device

    public OAuthClient(String clientId) {
        m_clientId = clientId;
    }

    /**
     * Returns null when the endpoint or client ID is unset; otherwise it always returns an object,
     * which on failure carries only an error message.
     */
    public OAuthDeviceAuthorizationResponse performDeviceAuthorizationRequest() {
        if (m_deviceAuthorizationUri == null ||
                m_deviceAuthorizationUri.isEmpty() ||
                m_clientId == null || // should be at least something in case no client secret is supported
                m_clientId.isEmpty()) {
            return null;
        }

        CloseableHttpClient httpClient = HttpClients.createDefault();
        // Kept when execute throws, so the caller gets an object whose error message is the
        // exception's message.
        OAuthDeviceAuthorizationResponse authResponseFinal = new OAuthDeviceAuthorizationResponse(); // default object if
        // something fails
        try {
            HttpPost authRequest = new HttpPost(m_deviceAuthorizationUri);
            authRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");

            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("client_id", m_clientId));
            UrlEncodedFormEntity requestEntity =  new UrlEncodedFormEntity(params, Charset.forName("UTF-8"));
            authRequest.setEntity(requestEntity);

            RxLogWriter.LOG.debug("Sending device authorization request: " + authRequest.getMethod() + " " + authRequest.getRequestUri() + " " + authRequest.getVersion());
            RxLogWriter.LOG.debug("Msg entity: " + authRequest.getEntity().toString());

        	// Runs inside execute, which consumes the response. Both branches record the status
        	// code and the raw JSON.
        	HttpClientResponseHandler<OAuthDeviceAuthorizationResponse> responseHandler = authHttpResponse -> {
                OAuthDeviceAuthorizationResponse authResponse = new OAuthDeviceAuthorizationResponse();

                int httpStatusCode = authHttpResponse.getCode();
                authResponse.setHttpStatusCode(httpStatusCode);

                HttpEntity responseEntity = authHttpResponse.getEntity();
                String jsonResponse = EntityUtils.toString(responseEntity);
                RxLogWriter.LOG.debug("Reply from server: " + jsonResponse);
                authResponse.setJsonString(jsonResponse);

                if (httpStatusCode == 200) {
                    JsonObject jsonObject = new JsonParser().parse(jsonResponse).getAsJsonObject();
                    // Changes shared state: the device code is stored on the instance so that a
                    // later device code token request can use it without being passed it.
                    m_deviceCode = jsonObject.get("device_code").getAsString();
                    String expiresIn = jsonObject.get("expires_in").getAsString();
                    String userCode = jsonObject.get("user_code").getAsString();
                    String verificationUri = jsonObject.get("verification_uri").getAsString();
                    authResponse.setDeviceCode(m_deviceCode);
                    // A missing field or a non-numeric expires_in throws here; the exception
                    // leaves execute and is caught below, so the caller gets the default object.
                    authResponse.setExpiresIn(Long.parseLong(expiresIn));
                    authResponse.setUserCode(userCode);
                    authResponse.setVerificationUri(verificationUri);
                    return authResponse;
                } else {
                    // Any non-200 status, including a server error body, gives a response with an
                    // error message and no codes, and the stored device code is left as it was.
                    authResponse.setErrorMsg("Status code " + httpStatusCode + ", JSON: " + jsonResponse);
                    return authResponse;
                }
            };

            authResponseFinal = httpClient.execute(authRequest, responseHandler); // responseHandler is called
        } catch (Exception e) {
            authResponseFinal.setErrorMsg(e.getMessage());
            RxLogWriter.LOG.catching(e);
            // in case of errors, authResponseFinal is returned anyway
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                RxLogWriter.LOG.catching(e);
            }
        }
        return authResponseFinal;
    }

    /**
     * Passes "" as the refresh token, which is enough for the device code grant; a refresh_token
     * grant called this way throws.
     */
    public OAuthTokenRequestResponse performTokenRequest(String grantType) {
        return performTokenRequest(grantType, "");
    }

    public OAuthTokenRequestResponse performTokenRequest(String grantType, String currentRefreshToken) {
        // Unlike the authorization request, missing configuration throws instead of returning
        // null.
        if (m_tokenUri == null ||
                m_tokenUri.isEmpty() ||
                grantType == null ||
                grantType.isEmpty() ||
                m_clientId == null || // should be at least something in case no client secret is supported
                m_clientId.isEmpty()) {
            throw new IllegalArgumentException();
        }

        // get the correct parameters depending on request type
        String requestType = null;
        // Maps the full grant type URI to the name of the form field that carries the code. For
        // example "urn:ietf:params:oauth:grant-type:device_code" gives the field "device_code"
        // filled with m_deviceCode.
        switch (grantType) {
            case "refresh_token":
                if (currentRefreshToken == null || currentRefreshToken.isEmpty()) {
                    throw new IllegalArgumentException("Current refresh token is null or empty: " + currentRefreshToken);
                }
                requestType = "refresh_token";
                break;
            case "urn:ietf:params:oauth:grant-type:device_code":
                if (m_deviceCode == null || m_deviceCode.isEmpty()) {
                    throw new IllegalArgumentException("Device code is null or empty: " + m_deviceCode);
                }
                requestType = "device_code";
                break;
            default:
                throw new IllegalArgumentException("Unsupported type: " + grantType);
        }

                    CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            HttpPost tokenRequest = new HttpPost(m_tokenUri);
            tokenRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");

            // set parameters depending on request type
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("grant_type", grantType));
            params.add(new BasicNameValuePair("client_id", m_clientId));
            // The third parameter is device_code=<stored code> or refresh_token=<caller's token>,
            // depending on the type chosen above.
            params.add(new BasicNameValuePair(requestType, requestType.equals("device_code") ? m_deviceCode : currentRefreshToken));
            // Only refresh requests ask for the offline_access scope.
            if (requestType.equals("refresh_token")) {
                params.add(new BasicNameValuePair("scope", "offline_access"));
            }
            UrlEncodedFormEntity requestEntity =  new UrlEncodedFormEntity(params, Charset.forName("UTF-8"));
            tokenRequest.setEntity(requestEntity);

            RxLogWriter.LOG.debug("Sending token request: " + tokenRequest.getMethod() + " " + tokenRequest.getRequestUri() + " " + tokenRequest.getVersion());
            RxLogWriter.LOG.debug("Msg entity: " + tokenRequest.getEntity().toString());

        	HttpClientResponseHandler<OAuthTokenRequestResponse> responseHandler = tokenHttpResponse -> {
                OAuthTokenRequestResponse tokenResponse = new OAuthTokenRequestResponse();

                HttpEntity responseEntity = tokenHttpResponse.getEntity();
                String jsonResponse = EntityUtils.toString(responseEntity);
                // the reply may contain tokens, so its content is not logged
                RxLogWriter.LOG.debug("Reply from server received");

                int httpStatusCode = tokenHttpResponse.getCode();
                // please note that on API error status is also 400
                if (httpStatusCode == 200 || httpStatusCode == 400) {
                    // a successful response contains access_token, expires_in, refresh_token and token_type,
                    // an unsuccessful response contains error and error_description
                    JsonObject jsonObject = new JsonParser().parse(jsonResponse).getAsJsonObject();
                    // A body with access_token must also have expires_in, refresh_token and
                    // token_type, or the parse throws and the method returns null.
                    if (jsonObject.has("access_token")) {
                        String accessToken = jsonObject.get("access_token").getAsString();
                        String expiresIn = jsonObject.get("expires_in").getAsString();
                        String refreshToken = jsonObject.get("refresh_token").getAsString();
                        String tokenType = jsonObject.get("token_type").getAsString();
                        tokenResponse.setAccessToken(accessToken);
                        tokenResponse.setExpiresIn(Long.parseLong(expiresIn));
                        tokenResponse.setRefreshToken(refreshToken);
                        tokenResponse.setTokenType(tokenType);
                    } else if (jsonObject.has("error")) {
                        String error = jsonObject.get("error").getAsString();
                        // Requires error_description as well; if it is absent the parse fails and
                        // the method returns null.
                        String errorDescription = jsonObject.get("error_description").getAsString();
                        tokenResponse.setError(error);
                        tokenResponse.setErrorDescription(errorDescription);
                    } else {
                        tokenResponse.setError("Unexpected JSON content");
                        tokenResponse.setErrorDescription(jsonResponse);
                    }
                    return tokenResponse;
                } else {
                    // A status other than 200 or 400 gives null, with no error details kept.
                    return null;
                }
            };

            return httpClient.execute(tokenRequest, responseHandler); // responseHandler is called

        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
            // Network failures and parse failures also give null, the same result as an unexpected
            // status.
            return null;
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                RxLogWriter.LOG.catching(e);
            }
        }
    }

    public String getClientId() {
        return m_clientId;
    }

    public void setClientId(String clientId) {
        this.m_clientId = clientId;
    }

    public String getDeviceAuthorizationUri() {
        return m_deviceAuthorizationUri;
    }

    public void setDeviceAuthorizationUri(String uri) {
        this.m_deviceAuthorizationUri = uri;
    }

    public String getAccessTokenUri() {
        return m_tokenUri;
    }

    public void setTokenUri(String accessTokenUri) {
        this.m_tokenUri = accessTokenUri;
    }

    public String getDeviceCode() {
        return m_deviceCode;
    }

    /**
     * Allows a device code obtained elsewhere to be restored before a device code token request.
     */
    public void setDeviceCode(String deviceCode) {
        m_deviceCode = deviceCode;
    }
}
