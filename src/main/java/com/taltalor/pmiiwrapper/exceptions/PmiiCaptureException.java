/*
 * Thrown when a PmiiApi call fails or answers with an error code during a capture session.
 */
package com.taltalor.pmiiwrapper.exceptions;

public class PmiiCaptureException extends Exception {
    public PmiiCaptureException(String message) {
        super(message);
    }

    public PmiiCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
