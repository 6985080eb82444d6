/*
 * The last error a camera reported: its code and message, and the fault code and text of the
 * camera's service answer where there was one.
 */
package com.taltalor.romexis.solanna.camera;

public class ErrorReport {
    private final int m_errorCode;
    private final String m_errorMessage;
    private final String m_faultCode;
    private final String m_faultString;

    public ErrorReport(int errorCode, String errorMessage, String faultCode, String faultString) {
        m_errorCode = errorCode;
        m_errorMessage = errorMessage;
        m_faultCode = faultCode;
        m_faultString = faultString;
    }

    public int getErrorCode() {
        return m_errorCode;
    }

    public String getErrorMessage() {
        return m_errorMessage;
    }

    public String getFaultCode() {
        return m_faultCode;
    }

    public String getFaultString() {
        return m_faultString;
    }
}
