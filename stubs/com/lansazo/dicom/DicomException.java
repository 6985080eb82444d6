/*
 * Stand-in for the outside DICOM toolkit's DicomException: thrown when DICOM data cannot be read,
 * written or understood.
 */
package com.lansazo.dicom;

public class DicomException extends Exception {

	private static final long serialVersionUID = 1L;

	public DicomException(String message) {
		super(message);
	}
}
