/*
 * Thrown when the PmiiApi library is present but cannot be used, e.g. when it lacks the PMII entry
 * points the wrapper calls.
 */
package com.taltalor.pmiiwrapper.exceptions;

public class PmiiApiLoadingException extends Exception {
    public PmiiApiLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
