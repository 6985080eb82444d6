/*
 * Told when a recorded video clip has been stored, or could not be.
 */
package com.taltalor.romexis.solanna.stream;

public interface VideoClipListener {
    void videoClipTaken(String streamUrl, String filename, String patient);

    void videoClipFailed(String streamUrl, String filename, String patient, int errorCode, String message);
}
