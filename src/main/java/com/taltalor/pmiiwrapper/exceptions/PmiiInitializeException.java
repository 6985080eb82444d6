/*
 * Thrown when PmiiApi initialization answers with anything but PMII_OK.
 */
package com.taltalor.pmiiwrapper.exceptions;

public class PmiiInitializeException extends PmiiCaptureException {
    public PmiiInitializeException(String message) {
        super(message);
    }

    public PmiiInitializeException(String message, Throwable cause) {
        super(message, cause);
    }
}
