/*
 * Thrown by SolannaStarter when a local unit event type is not one the starter handles.
 */
package renvitec.solanna;

public class UnknownEventException extends SolannaStarterException {
	private static final long serialVersionUID = 1L;

	public UnknownEventException(String message) {
		super(message);
	}
}
