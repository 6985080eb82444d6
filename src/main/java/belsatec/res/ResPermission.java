/*
 * Holds the texts that name user permissions, read once from one resource bundle.
 */
package belsatec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

public class ResPermission extends RxRes {
	public static final String ASSIGN_PATIENTS;

	/** Base name of the bundle, the same as the class name. */
	private static final String MESSAGE_FILE = "belsatec.res.ResPermission";

	private ResPermission() {
	}

	static {
		ResourceBundle bundle = getResBundle(MESSAGE_FILE);
		ASSIGN_PATIENTS = getResString(bundle, "ASSIGN_PATIENTS");
	}
}
