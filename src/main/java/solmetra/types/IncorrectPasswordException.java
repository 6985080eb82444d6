/*
 * Thrown at login: The password given at login did not match.
 * The message is the text shown to the user.
 */
package solmetra.types;

public class IncorrectPasswordException extends Exception {

	private static final long serialVersionUID = 1L;

	public IncorrectPasswordException(String message) {
		super(message);
	}
}
