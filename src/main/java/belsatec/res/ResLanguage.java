/*
 * Lists the languages a patient can be given: LANGUAGE_CODES holds the ISO 639-1 codes that are
 * stored with the patient, and LANGUAGE_STRINGS the names shown for them, in the same order,
 * read once from one resource bundle.
 */
package belsatec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

public class ResLanguage extends RxRes {
	/** Language codes, parallel to LANGUAGE_STRINGS. */
	public static final String[] LANGUAGE_CODES = { "ar", "cs", "da", "de", "el", "en", "es", "et", "fi", "fr",
			"he", "hu", "it", "ja", "ko", "lt", "lv", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sv", "th", "tr",
			"uk", "zh" };
	/** Display names of the languages, index for index with LANGUAGE_CODES. */
	public static final String[] LANGUAGE_STRINGS;

	/** Base name of the bundle, the same as the class name. */
	private static final String MESSAGE_FILE = "belsatec.res.ResLanguage";

	private ResLanguage() {
	}

	static {
		ResourceBundle bundle = getResBundle(MESSAGE_FILE);
		LANGUAGE_STRINGS = new String[LANGUAGE_CODES.length];
		for (int i = 0; i < LANGUAGE_CODES.length; i++)
			LANGUAGE_STRINGS[i] = getResString(bundle, "LANGUAGE_" + LANGUAGE_CODES[i], LANGUAGE_CODES[i]);
	}
}
