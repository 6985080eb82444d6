/*
 * Thrown by SolannaStarter when the dental unit paired with this workstation is not connected.
 */
package renvitec.solanna;

public class PairedUnitNotConnectedException extends SolannaStarterException {
	private static final long serialVersionUID = 1L;

	public PairedUnitNotConnectedException(String message) {
		super(message);
	}
}
