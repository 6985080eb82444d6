/*
 * Thrown when a DICOM data source cannot provide its attributes or images.
 */
package valroro.types;

public class DicomDataSourceException extends Exception {

	private static final long serialVersionUID = 1L;

	public DicomDataSourceException(String message) {
		super(message);
	}
}
