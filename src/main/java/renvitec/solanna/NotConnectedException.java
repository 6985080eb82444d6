/*
 * Thrown by SolannaStarter when an event cannot be passed on because the stream process is not connected.
 */
package renvitec.solanna;

public class NotConnectedException extends SolannaStarterException {
	private static final long serialVersionUID = 1L;

	public NotConnectedException(String message) {
		super(message);
	}
}
