/*
 * Stand-in for the outside DICOM toolkit's DicomNetworkException: thrown when an association
 * cannot be set up or a DICOM upper layer exchange fails.
 */
package com.lansazo.network;

public class DicomNetworkException extends Exception {

	private static final long serialVersionUID = 1L;

	public DicomNetworkException(String message) {
		super(message);
	}

	public DicomNetworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
