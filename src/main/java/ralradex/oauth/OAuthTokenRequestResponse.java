/*
 * The answer to an OAuth 2.0 token request: either the issued access and refresh tokens with
 * their type and lifetime, or the error code and description the server returned (for example
 * "authorization_pending" while the user has not yet confirmed the device).
 */
package ralradex.oauth;

public class OAuthTokenRequestResponse
{
	private String m_AccessToken;
	private String m_RefreshToken;
	private String m_TokenType;
	private long m_ExpiresIn;
	private String m_Error;
	private String m_ErrorDescription;

	/**
	 * True when tokens were issued: an access token, a refresh token and a token type are given
	 * and no error.
	 */
	public boolean validateFileds()
	{
		return notEmpty(m_AccessToken) && notEmpty(m_RefreshToken) && notEmpty(m_TokenType) && m_Error == null;
	}

	private static boolean notEmpty(String s)
	{
		return s != null && !s.isEmpty();
	}

	public String getAccessToken() { return m_AccessToken; }
	public void setAccessToken(String token) { m_AccessToken = token; }

	public String getRefreshToken() { return m_RefreshToken; }
	public void setRefreshToken(String token) { m_RefreshToken = token; }

	public String getTokenType() { return m_TokenType; }
	public void setTokenType(String type) { m_TokenType = type; }

	/** Lifetime of the access token in seconds. */
	public long getExpiresIn() { return m_ExpiresIn; }
	public void setExpiresIn(long seconds) { m_ExpiresIn = seconds; }

	public String getError() { return m_Error; }
	public void setError(String error) { m_Error = error; }

	public String getErrorDescription() { return m_ErrorDescription; }
	public void setErrorDescription(String description) { m_ErrorDescription = description; }
}
