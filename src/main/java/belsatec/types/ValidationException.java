/*
 * Thrown by a settings panel when an entered value is not acceptable; the message says which and
 * why, for showing to the user before the settings are saved.
 */
package belsatec.types;

public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}
}
