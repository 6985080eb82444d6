/*
 * Checked exception that carries one PasswordValidationError, telling which rule a password
 * failed; PasswordValidator throws it with the first failing check.
 */
package ralradex.tools;

/**
 * Is thrown when password validation fails.
 * 
 */
public class PasswordValidationException extends Exception {
	/**
	 * Enum of errors causing
	 */
	public enum PasswordValidationError {
		DIGIT_MISSING,
		SPECIAL_CHAR_MISSING,
		TOO_SHORT_PASSWORD,
		CONFIRM_PASSWORD_NOT_EQUAL,
		CANNOT_BE_EMPTY_STRING
	}
	
	/**
	 * Set once in the constructor and returned unchanged by getReason.
	 */
	private PasswordValidationError m_err;
	
	/**
	 * Create new exception
	 * @param err
	 */
	public PasswordValidationException(PasswordValidationError err) {
		m_err = err;
	}
	
	/**
	 * Get reason which caused exception
	 */
	public PasswordValidationError getReason() {
		return m_err;
	}

}
