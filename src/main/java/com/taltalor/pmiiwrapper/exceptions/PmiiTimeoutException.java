/*
 * Thrown when a wait for capture data ends in PMII_TIMEOUT; receivers catch it and wait again.
 */
package com.taltalor.pmiiwrapper.exceptions;

public class PmiiTimeoutException extends Exception {
    public PmiiTimeoutException(String message) {
        super(message);
    }
}
