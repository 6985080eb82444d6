/*
 * Thrown when an options object cannot be written as XML for a PmiiApi call.
 */
package com.taltalor.pmiiwrapper.exceptions;

public class ObjectToXmlException extends Exception {
    public ObjectToXmlException(String message, Throwable cause) {
        super(message, cause);
    }
}
