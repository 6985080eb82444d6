/*
 * Result of a request to the lab-export web service: success or cancel, HTTP status, the
 * service's error code, message and details, and what the reply brought (a case, a case list or
 * the practice id). Made with builder().
 */
package belsatec.ddx.types;

import belsatec.ddx.CCase;
import belsatec.ddx.CaseInfoXML;

public class DDXServiceResponse {

	/**
	 * Numbers default to 0, flags to false and references to null, so any field not set by the
	 * builder or a setter keeps that value.
	 */
	private int m_ErrorCode;
	private String m_ErrorMessage;
	private String m_ErrorDetails;
	private int m_HttpStatus;
	private boolean m_RequestSuccess;
	private boolean m_RequestCanceled;
	/**
	 * Can only be set through the builder (there is no setter), as with m_ResponseCases.
	 */
	private String m_ServiceMethod;
	/**
	 * m_ResponseCases holds a case list and m_ResponseCase holds one case; each stays null unless
	 * filled.
	 */
	private CaseInfoXML m_ResponseCases;
	private CCase m_ResponseCase;
	private String m_PracticeId;

	/**
	 * Each call returns a new Builder with its own empty response.
	 */
	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * One instance per builder: build() returns this same object every time, so a with-call
		 * made after build() changes a response that has already been returned.
		 */
		private final DDXServiceResponse m_Response = new DDXServiceResponse();

		public Builder withErrorCode(int errorCode) {
			m_Response.m_ErrorCode = errorCode;
			return this;
		}

		public Builder withHttpStatus(int httpStatus) {
			m_Response.m_HttpStatus = httpStatus;
			return this;
		}

		/**
		 * Only withRequestSuccess sets success; cancelling has no builder method and must be set
		 * later with setRequestCanceled.
		 */
		public Builder withRequestSuccess(boolean success) {
			m_Response.m_RequestSuccess = success;
			return this;
		}

		public Builder withServiceMethod(String method) {
			m_Response.m_ServiceMethod = method;
			return this;
		}

		public Builder withResponseCases(CaseInfoXML cases) {
			m_Response.m_ResponseCases = cases;
			return this;
		}

		public DDXServiceResponse build() {
			return m_Response;
		}
	}

	public int getErrorCode() {
		return m_ErrorCode;
	}

	public void setErrorCode(int errorCode) {
		m_ErrorCode = errorCode;
	}

	public String getErrorMessage() {
		return m_ErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		m_ErrorMessage = errorMessage;
	}

	public String getErrorDetails() {
		return m_ErrorDetails;
	}

	public void setErrorDetails(String errorDetails) {
		m_ErrorDetails = errorDetails;
	}

	public int getHttpStatus() {
		return m_HttpStatus;
	}

	public void setHttpStatus(int httpStatus) {
		m_HttpStatus = httpStatus;
	}

	public boolean getRequestSuccess() {
		return m_RequestSuccess;
	}

	public void setRequestSuccess(boolean success) {
		m_RequestSuccess = success;
	}

	/**
	 * Independent of getRequestSuccess: both default to false, so a response may be neither
	 * successful nor cancelled.
	 */
	public boolean getRequestCanceled() {
		return m_RequestCanceled;
	}

	public void setRequestCanceled(boolean canceled) {
		m_RequestCanceled = canceled;
	}

	public String getServiceMethod() {
		return m_ServiceMethod;
	}

	public CaseInfoXML getResponseCases() {
		return m_ResponseCases;
	}

	public CCase getResponseCase() {
		return m_ResponseCase;
	}

	public void setResponseCase(CCase responseCase) {
		m_ResponseCase = responseCase;
	}

	public String getPracticeId() {
		return m_PracticeId;
	}

	public void setPracticeId(String practiceId) {
		m_PracticeId = practiceId;
	}
}
