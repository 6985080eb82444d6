/*
 * Lists the countries a person's nationality and address can name: COUNTRY_CODES holds the ISO
 * 3166-1 two-letter codes that are stored, and COUNTRY_STRINGS the country names shown for them
 * in the user's language, in the same order.
 */
package ralradex.res;

import java.util.Locale;

import ralradex.tools.RxRes;

public class ResCountry extends RxRes
{
	/** Country codes, parallel to COUNTRY_STRINGS. */
	public static final String[] COUNTRY_CODES = Locale.getISOCountries();
	/** Country names in the user's language, index for index with COUNTRY_CODES. */
	public static final String[] COUNTRY_STRINGS;

	private ResCountry()
	{
	}

	static
	{
		Locale userLocale = getLocale();
		COUNTRY_STRINGS = new String[COUNTRY_CODES.length];
		for (int i = 0; i < COUNTRY_CODES.length; i++)
			COUNTRY_STRINGS[i] = new Locale("", COUNTRY_CODES[i]).getDisplayCountry(userLocale);
	}
}
