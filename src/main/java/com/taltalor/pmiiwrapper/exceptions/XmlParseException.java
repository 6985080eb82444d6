/*
 * Thrown when a results XML from PmiiApi is empty or holds a value the wrapper does not know.
 */
package com.taltalor.pmiiwrapper.exceptions;

public class XmlParseException extends PmiiCaptureException {
    public XmlParseException(String message) {
        super(message);
    }
}
