/*
 * Carries the answer of a cloud service call back to the client: the HTTP status code and the
 * response headers the service sent.
 */
package ralradex.cloud;

import java.io.Serializable;
import java.util.HashMap;

public class CloudResponseCarrier implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int m_HttpStatusCode;
	private final HashMap<String, String> m_HttpHeaders;

	public CloudResponseCarrier(int httpStatusCode, HashMap<String, String> httpHeaders)
	{
		m_HttpStatusCode = httpStatusCode;
		m_HttpHeaders = httpHeaders == null ? new HashMap<String, String>() : httpHeaders;
	}

	public int getHttpStatusCode()
	{
		return m_HttpStatusCode;
	}

	public HashMap<String, String> getHttpHeaders()
	{
		return m_HttpHeaders;
	}
}
