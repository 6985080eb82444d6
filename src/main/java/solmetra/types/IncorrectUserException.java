/*
 * Thrown at login: The user name or credentials were not accepted, or a required login field was empty.
 * The message is the text shown to the user.
 */
package solmetra.types;

public class IncorrectUserException extends Exception {

	private static final long serialVersionUID = 1L;

	public IncorrectUserException(String message) {
		super(message);
	}
}
