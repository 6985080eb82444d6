/*
 * Thrown when libVLC cannot be loaded or a player cannot be set up.
 */
package com.taltalor.romexis.solanna.stream.client.vlc;

public class VlcException extends Exception {
    public VlcException(String message) {
        super(message);
    }

    public VlcException(String message, Throwable cause) {
        super(message, cause);
    }
}
