/*
 * Settings of the intraoral camera capture. The flag selects the older way of handing the focus
 * back to the main window after the camera program has started; it is read from the program
 * properties and is off unless configured.
 */
package sellemex.intracam;

import ralradex.types.RxProperties;

public class IntraCamProperties {

	/** Boolean property key of the focus flag */
	public static final String KEY_B_PREVIOUS_INTRACAM_FOCUS_IMPL = "PreviousIntracamFocusImpl";

	private IntraCamProperties() {
	}

	/**
	 * @return true when the main window is to be brought to front in the older way
	 */
	public static boolean isPreviousIntracamFocusImpl() {
		return RxProperties.getBoolProperty(KEY_B_PREVIOUS_INTRACAM_FOCUS_IMPL);
	}
}
