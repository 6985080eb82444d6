/*
 * Thrown at login: The password of the user must be changed before the login can go on.
 * The message is the text shown to the user.
 */
package solmetra.types;

public class ChangePasswordException extends Exception {

	private static final long serialVersionUID = 1L;

	public ChangePasswordException(String message) {
		super(message);
	}
}
