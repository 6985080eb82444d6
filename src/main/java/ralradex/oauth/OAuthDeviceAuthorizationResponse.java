/*
 * The answer to an OAuth 2.0 device authorization request (RFC 8628): the device code the client
 * polls with, the user code and verification URI shown to the user and their lifetime, or an
 * error message. The HTTP status and raw JSON are kept for logging.
 */
package ralradex.oauth;

public class OAuthDeviceAuthorizationResponse
{
	private int m_HttpStatusCode;
	private String m_JsonString;
	private String m_DeviceCode;
	private String m_UserCode;
	private String m_VerificationUri;
	private long m_ExpiresIn;
	private String m_ErrorMsg;

	/**
	 * True when the server granted the request: device code, user code and verification URI are
	 * all given and the codes have a lifetime.
	 */
	public boolean validateFields()
	{
		return notEmpty(m_DeviceCode) && notEmpty(m_UserCode) && notEmpty(m_VerificationUri) && m_ExpiresIn > 0;
	}

	private static boolean notEmpty(String s)
	{
		return s != null && !s.isEmpty();
	}

	public int getHttpStatusCode() { return m_HttpStatusCode; }
	public void setHttpStatusCode(int code) { m_HttpStatusCode = code; }

	public String getJsonString() { return m_JsonString; }
	public void setJsonString(String json) { m_JsonString = json; }

	public String getDeviceCode() { return m_DeviceCode; }
	public void setDeviceCode(String deviceCode) { m_DeviceCode = deviceCode; }

	public String getUserCode() { return m_UserCode; }
	public void setUserCode(String userCode) { m_UserCode = userCode; }

	public String getVerificationUri() { return m_VerificationUri; }
	public void setVerificationUri(String uri) { m_VerificationUri = uri; }

	/** Lifetime of the codes in seconds. */
	public long getExpiresIn() { return m_ExpiresIn; }
	public void setExpiresIn(long seconds) { m_ExpiresIn = seconds; }

	public String getErrorMsg() { return m_ErrorMsg; }
	public void setErrorMsg(String msg) { m_ErrorMsg = msg; }
}
