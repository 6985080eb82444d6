/*
 * Base of the errors SolannaStarter reports when it cannot start or drive the Solanna camera
 * stream for a local unit event; the subclasses tell the reason.
 */
package renvitec.solanna;

public class SolannaStarterException extends Exception {
	private static final long serialVersionUID = 1L;

	public SolannaStarterException(String message) {
		super(message);
	}
}
