/*
 * Failure of a request to the lab-export web service: the service's error code (or
 * DDXServices.SERVICE_HTTP_ERROR / SERVICE_INTERNAL_ERROR), the HTTP status and the error message
 * and details of the reply.
 */
package belsatec.ddx;

public class DDXServiceResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int m_ErrorCode;
	private final int m_HttpStatusCode;
	private final String m_ErrorMessage;
	private final String m_ErrorDetails;

	public DDXServiceResponseException(int errorCode, int httpStatusCode, String errorMessage, String errorDetails) {
		super("Error " + errorCode + " (HTTP " + httpStatusCode + "): " + errorMessage);
		m_ErrorCode = errorCode;
		m_HttpStatusCode = httpStatusCode;
		m_ErrorMessage = errorMessage;
		m_ErrorDetails = errorDetails;
	}

	public int getErrorCode() {
		return m_ErrorCode;
	}

	public int getHttpStatusCode() {
		return m_HttpStatusCode;
	}

	public String getErrorMessage() {
		return m_ErrorMessage;
	}

	public String getErrorDetails() {
		return m_ErrorDetails;
	}
}
