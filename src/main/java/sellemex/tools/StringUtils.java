/*
 * String helpers: whether a text holds Chinese, Japanese or Korean characters (which need a font
 * that has them).
 */
package sellemex.tools;

public class StringUtils {

	private StringUtils() {
	}

	/** @return true if any of the texts holds a CJK character */
	public static boolean isAnyStringCJK(String... texts) {
		for (String s : texts) {
			if (s == null)
				continue;
			for (int i = 0; i < s.length(); ) {
				int cp = s.codePointAt(i);
				Character.UnicodeScript sc = Character.UnicodeScript.of(cp);
				if (sc == Character.UnicodeScript.HAN || sc == Character.UnicodeScript.HIRAGANA
						|| sc == Character.UnicodeScript.KATAKANA || sc == Character.UnicodeScript.HANGUL)
					return true;
				i += Character.charCount(cp);
			}
		}
		return false;
	}
}
