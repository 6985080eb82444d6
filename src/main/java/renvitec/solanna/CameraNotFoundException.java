/*
 * Thrown by SolannaStarter when no camera is found for a local unit's event, by serial number or as configured.
 */
package renvitec.solanna;

public class CameraNotFoundException extends SolannaStarterException {
	private static final long serialVersionUID = 1L;

	public CameraNotFoundException(String message) {
		super(message);
	}
}
