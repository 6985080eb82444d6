/*
 * The legacy password hash of password types 0 and 1: the traditional Unix crypt (DES based) of
 * the password, salted with the first two characters of the stored hash.
 */
package solmetra;

import org.apache.commons.codec.digest.UnixCrypt;

public class RxCr {

	private RxCr() {
	}

	/**
	 * @param salt     the stored hash (its first two characters are the salt) or a new salt
	 * @param original the password in clear text
	 * @return the 13 character crypt hash
	 */
	public static String crypt(String salt, String original) {
		return UnixCrypt.crypt(original, salt.length() > 2 ? salt.substring(0, 2) : salt);
	}
}
