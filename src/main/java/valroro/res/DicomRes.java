/*
 * Localized texts of the DICOM part: the body part names used when imported structures are
 * labelled. The strings are read once from the valroro.res.DicomRes bundle.
 */
package valroro.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

public class DicomRes extends RxRes {
	public static final String T_BODYPART_SKULL;

	private static final String MESSAGE_FILE = "valroro.res.DicomRes";

	private DicomRes() {
	}

	static {
		ResourceBundle bundle = getResBundle(MESSAGE_FILE);
		T_BODYPART_SKULL = getResString(bundle, "T_BODYPART_SKULL");
	}
}
