/*
 * Hashes passwords with salted PBKDF2 and checks cleartext passwords against stored values. For
 * type 2 the stored string is a base64 salt, then the separator, then a base64 key.
 * crypt(String,String) either draws a fresh random salt or reads the salt back out of a stored
 * string, so checking a password recomputes with the same salt and compare(String,String) tests
 * the length and then equality. Types 0 and 1 go through RxCr.crypt instead, and the result is cut
 * to the stored length. Every entry point returns false or null when an argument is null.
 */
package solmetra;

import com.chilkatsoft.CkCrypt2;

import ralradex.tools.ChilkatLoader;
import ralradex.tools.RxLogWriter;

/**
 *  Class for password encryption and comparison
 */
public class RxCr2 {
	
	/** 10000 iterations */
	private static final int ITERATION_COUNT = 10000;
	/** 256 bit == 32 byte target len for pw hash */
	protected static final int OUTPUT_BIT_LEN = 256;
	/** 44 characters length of pw hash after encoding with base64 */
	protected static final int OUTPUT_CODED_LENGTH = 44;
	/** 16 bytes length of salt as bytes */
	protected static final int SALT_BYTES_LEN = 16;
	/** 24 characters length of salt after encoding with base64 (results in '==' padding at end of string) */
	protected static final int SALT_CODED_LENGTH = 24;
	/** stored string has salt, separator and pw hash in this order */
	protected static final String SEPARATOR = "";
	/** charset to use for hash calculation */
	protected static final String PW_CHARSET = "utf-8";	
	/** algo to use for hash calculation */
	protected static final String HASH_ALG = "sha256";
	/** encoding to use for byte->string conversion */
	protected static final String ENCODING = "base64";
	
	
	/**
	 * compare passwords
	 * 
	 * @param password_type	password_type (0,1 or 2), per DEFAULT = 2
	 * @param old_db_pw		hash in database
	 * @param new_cleartext_pw	new password as cleartext
	 * @return true if passwords match
	 */
	public static boolean compare(int password_type, String old_db_pw, String new_cleartext_pw){
		boolean rv = false;
		// A null for either argument yields false and no hash is computed.
		if (old_db_pw == null || new_cleartext_pw == null) return rv;
		switch (password_type) {
		case 0:
		case 1:
		{
			String cryptedPwd = RxCr.crypt(old_db_pw, new_cleartext_pw);
			// The legacy result is cut to the stored value's length before comparing, so only that
			// prefix has to match.
			String cryptedPwd_trimmed = cryptedPwd.substring(0, old_db_pw.length());
			rv = cryptedPwd_trimmed.equals(old_db_pw);
			break;
		}
		case 2: // DEFAULT
		default: {
			if (2 != password_type) {
				// Any type other than 0 or 1 lands here after the warning and is checked as type
				// 2.
				RxLogWriter.LOG.warn("Unknown password_type=" + password_type +", defaulting with type=" + 2);
			}
			// Passing the stored string as saltyStr makes crypt reuse its leading 24 salt
			// characters, so a correct password rebuilds the whole stored string. A malformed
			// stored string makes crypt return null, and compare then returns false.
			String new_hash = crypt(old_db_pw, new_cleartext_pw);
			rv = compare(old_db_pw, new_hash);
			break;
		}
		}
		return rv;
	}
	
	
	/**
	 * compare 2 password hashes
	 * 
	 * @param hashFromDb
	 * @param calculatedHash
	 * @return true if hashes are equal
	 */
	public static boolean compare(String hashFromDb, String calculatedHash){
		Boolean rv = false;
		if (hashFromDb == null || calculatedHash == null) return rv;
		int len = hashFromDb.length();
		// A stored value must be 24 salt characters, the separator and 44 hash characters. Any
		// other length is logged and rejected before equality is tested.
		if (len != SALT_CODED_LENGTH + SEPARATOR.length() + OUTPUT_CODED_LENGTH) { // should be 24 + 0 + 44
			RxLogWriter.LOG.error("Wrong formatted saved pw hash, len=" + len);
			return rv;
		}	
		rv = hashFromDb.equals(calculatedHash);
		return rv;
	}
	
	
	/**
	 * save password encrypted
	 * 
	 * @param password_type	password_type (0,1 or 2), per DEFAULT = 2
	 * @param old_db_pw		empty string if no previous pw stored
	 * @param new_cleartext_pw	new password as cleartext
	 * @return null on error
	 */
	public static String crypt(int password_type, String old_db_pw, String new_cleartext_pw){
		String hash = null;
		if (old_db_pw == null || new_cleartext_pw == null) return hash;
		switch (password_type) {
		case 0:
		case 1:
			String cryptedPwd = RxCr.crypt(old_db_pw, new_cleartext_pw);
			// This is the same trimming as in compare, so a stored legacy value and a recomputed
			// one line up character for character.
			hash = cryptedPwd.substring(0, old_db_pw.length());
			break;
		case 2: // DEFAULT
		default: {
			if (2 != password_type) {
				RxLogWriter.LOG.warn("Unknown password_type=" + password_type +", defaulting with type=" + 2);
			}
			// For a new password, pass an empty old_db_pw to get a fresh random salt. Passing an
			// existing stored string rehashes with its salt instead.
			hash = crypt(old_db_pw, new_cleartext_pw);
			break;
		}
		}
		return hash;
	}
	
	
	/**
	 * generate salty PBKDF2 hash for password and saltyStr
	 * 
	 * @param saltyStr	if given, hash is calculated with these salt and password hash is returned (can be used to calculate hash for provided password equal to provided hash) 
	 * 					if hash is empty or null, salt is randomly generated and password hash for pwClearTxt is returned
	 * @param pwClearTxt	cleartext password
	 * @return salty PBKDF2 hash
	 */
	public static final String crypt(String saltyStr, String pwClearTxt) {
		CkCrypt2 crypt = null;
		
		crypt = ChilkatLoader.getInstance().createCkCrypt();
		// Without the native library no hash is made, and null is returned, the same error value
		// the type-based crypt documents.
		if (crypt == null) {
			RxLogWriter.LOG.error("Failed calculating pw hash: loading chilkat encryption library failed");
			return null;
		}
		
        // This is set before genRandomBytesENC and pbkdf2 so the salt and key come back as base64
        // text. For example, 16 salt bytes give 24 characters ending in '==', and 256 bits (32
        // bytes) give 44 characters.
        crypt.put_EncodingMode(ENCODING);
        String salt = null;
        
        if (saltyStr==null || saltyStr.length() == 0) {
        	// we have to generate a new random salt
            salt = crypt.genRandomBytesENC(SALT_BYTES_LEN);
        } else {
        	// length of salt, if given, should be salt length if stored with separator and pw hash or even only saved salt
            int len = saltyStr.length();
            String sepFromSalty;
            // Inputs no longer than the salt plus the separator are given the expected separator,
            // which keeps the substring below from reading past the end.
            if (len <= SALT_CODED_LENGTH + SEPARATOR.length()) {
                sepFromSalty = SEPARATOR;
            } else {
                sepFromSalty = saltyStr.substring(SALT_CODED_LENGTH, SALT_CODED_LENGTH + SEPARATOR.length());
            }
            // two supported formats: salt + separator + pw hash OR only salt
            if (len == SALT_CODED_LENGTH + SEPARATOR.length() + OUTPUT_CODED_LENGTH && SEPARATOR.equals(sepFromSalty)) {
            	// A full stored value is cut back to its leading salt. A bare 24-character salt
            	// passes unchanged, and any other length is rejected.
            	len = SALT_CODED_LENGTH;
            } else if (len != SALT_CODED_LENGTH) {
            	RxLogWriter.LOG.error("Wrong formatted saved pw hash, len=" + len);
            	return null;
            }
            salt = saltyStr.substring(0, len);
        }
        
        // Derives the key by PBKDF2 with SHA-256 over the UTF-8 password bytes and the salt, using
        // 10000 iterations and a 256-bit output.
        String key = crypt.pbkdf2(pwClearTxt, PW_CHARSET, HASH_ALG, salt, ITERATION_COUNT, OUTPUT_BIT_LEN, ENCODING); 
        // The salt comes first, so the returned string can later be passed back as saltyStr and
        // parsed by the branch above.
        String dbPasswd = salt + SEPARATOR + key;
        
        return dbPasswd;
	}

	/*
	 *	main method for testing
	 */
	public static void main(String[] args) {
		if (args.length == 1) {
			// One argument is hashed with a new random salt. Two arguments treat the first as a
			// salt or stored value and the second as the password.
			RxLogWriter.LOG.debug("[] [" + args[0] +"] => [" + crypt("", args[0]) + "]");
		}
		if (args.length >= 2) {
			RxLogWriter.LOG.debug("[" + args[0] +"] [" + args[1] +"] => [" + crypt(args[0], args[1]) + "]");
		}
	}
}
