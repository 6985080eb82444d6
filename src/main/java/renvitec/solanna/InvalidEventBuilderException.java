/*
 * Thrown by SolannaStarter when the builder of local unit events cannot be created.
 */
package renvitec.solanna;

public class InvalidEventBuilderException extends SolannaStarterException {
	private static final long serialVersionUID = 1L;

	public InvalidEventBuilderException(String message) {
		super(message);
	}
}
