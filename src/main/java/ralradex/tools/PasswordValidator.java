/*
 * Checks a new password against the minimum length, digit and special-character rules, and against
 * its confirmation. The default constructor reads the three rules from global settings, and the
 * other takes them directly. The checks run in a fixed order and stop at the first failure, so
 * only that one error is reported.
 */
package ralradex.tools;

import ralradex.types.RxSettings;

/**
 * Validates password against rules
 */
public class PasswordValidator {
	private final int m_minimumLen;
	private final boolean m_digitRequired;
	private final boolean m_specialCharRequired;

	/**
	 * The first setting defaults to -1, so when it is unset any non-empty password meets the
	 * length rule. The other two count as required only when they are greater than zero.
	 */
	public PasswordValidator() {
		// Settings: minimum length, digit required, special character required
		this(
			RxSettings.getGN(2, -1),
			RxSettings.getGN(18, 0) > 0,
			RxSettings.getGN(19, 0) > 0);
	}

	public PasswordValidator(int minLen, boolean digitRequired, boolean specialCharRequired) {
		m_minimumLen = minLen;
		m_digitRequired = digitRequired;
		m_specialCharRequired = specialCharRequired;
	}

	/**
	 * Validates new password against settings
	 *
	 * @param pw New password to be validated
	 */
	public void validatePassword(String pw) throws PasswordValidationException {
		// Passing the password as its own confirmation makes the match check always pass, so only
		// the content rules apply.
		validatePassword(pw, pw);
	}

	/**
	 * Validates that pw and confirm match and then validates password against
	 * settings
	 *
	 * @param newPw New password to be validated
	 * @param confirmPw Confirm password, must match pw
	 * @throws PasswordValidationException Thrown if validation fails
	 */
	public void validatePassword(String newPw, String confirmPw) throws PasswordValidationException {
		// Order decides which error is reported. With a digit required, "" fails with
		// DIGIT_MISSING before the empty check is reached, and "a" with minimum 8 and no digit
		// gives DIGIT_MISSING, not TOO_SHORT_PASSWORD.
		checkPasswordConfirm(newPw, confirmPw);
		checkPasswordDigit(newPw);
		checkPasswordSpecialChars(newPw);
		checkPasswordLength(newPw);
	}

	/**
	 * @param newPw
	 * @param confirmPw
	 * @throws PasswordValidationException
	 */
	private void checkPasswordConfirm(String newPw, String confirmPw)
		throws PasswordValidationException {
		// newPw must not be null, since equals is called on it; a null confirmation simply does
		// not match.
		if (!newPw.equals(confirmPw)) {
			throw new PasswordValidationException(PasswordValidationException.PasswordValidationError.CONFIRM_PASSWORD_NOT_EQUAL);
		}
	}

	/**
	 * Is at least one digit in given string
	 */
	private void checkPasswordDigit(String newPassword) throws PasswordValidationException {
		if (!m_digitRequired) {
			return;
		}

		for (int i = 0; i < newPassword.length(); i++) {

			// Character.isDigit also accepts non-ASCII digits, such as other scripts' digit
			// characters.
			if (Character.isDigit(newPassword.charAt(i))) {
				return;
			}

		}
		throw new PasswordValidationException(PasswordValidationException.PasswordValidationError.DIGIT_MISSING);
	}

	/**
	 * Is at least one special char in given string
	 */
	private void checkPasswordSpecialChars(String newPassword) throws PasswordValidationException {
		if (!m_specialCharRequired) {
			return;
		}

		for (int i = 0; i < newPassword.length(); i++) {
			// Any character that is neither a digit nor a letter counts, so a space or underscore
			// meets the rule.
			if (!Character.isDigit(newPassword.charAt(i))
				&& !Character.isLetter(newPassword.charAt(i))) {
				return;
			}
		}
		throw new PasswordValidationException(PasswordValidationException.PasswordValidationError.SPECIAL_CHAR_MISSING);
	}

	/**
	 * Is given string long enough based on settings
	 */
	private void checkPasswordLength(String newPassword) throws PasswordValidationException {
		// Runs even when the minimum length is zero or negative, so an empty password is always
		// rejected once it gets past the earlier checks.
		if (newPassword.length() == 0) {
			throw new PasswordValidationException(PasswordValidationException.PasswordValidationError.CANNOT_BE_EMPTY_STRING);
		}

		if (newPassword.length() < m_minimumLen) {
			throw new PasswordValidationException(PasswordValidationException.PasswordValidationError.TOO_SHORT_PASSWORD);
		}
	}

}
