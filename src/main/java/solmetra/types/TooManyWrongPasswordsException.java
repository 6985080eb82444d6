/*
 * Thrown at login: The account is locked after too many wrong passwords.
 * The message is the text shown to the user.
 */
package solmetra.types;

public class TooManyWrongPasswordsException extends Exception {

	private static final long serialVersionUID = 1L;

	public TooManyWrongPasswordsException(String message) {
		super(message);
	}
}
