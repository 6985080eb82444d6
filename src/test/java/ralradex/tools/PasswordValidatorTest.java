/*
 * Tests PasswordValidator against rules read from the global settings list installed through
 * RxSettings. Rows are built from a key, a person ID and an int value, and the reason helper turns
 * a refused password into its PasswordValidationError or fails the test when nothing is thrown.
 * Settings are cleared before and after each test because RxSettings holds them statically.
 */
package ralradex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.LinkedList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ralradex.melmetra.GlobalSetting;
import ralradex.tools.PasswordValidationException.PasswordValidationError;
import ralradex.types.RxSettings;

/**
 * A new password is checked against the password rules that the server's global settings hold
 * (2: minimum length, 18: digit required, 19: special character required).
 */
public class PasswordValidatorTest {

	@Before
	@After
	public void clearSettings() {
		RxSettings.setGlobalSettings(null);
	}

	private static GlobalSetting setting(int key, int personID, int value) {
		GlobalSetting gs = new GlobalSetting();
		gs.setSKey(key);
		gs.setPersonID(personID);
		gs.setIntValue(value);
		return gs;
	}

	private static PasswordValidationError reason(PasswordValidator v, String pw, String confirm) {
		try {
			v.validatePassword(pw, confirm);
		} catch (PasswordValidationException e) {
			return e.getReason();
		}
		fail("password '" + pw + "' must be refused");
		return null;
	}

	@Test
	public void passwordBreakingASettingsRuleIsRefused() throws Exception {
		LinkedList<GlobalSetting> rows = new LinkedList<>();
		rows.add(setting(2, 0, 8));
		rows.add(setting(18, 0, 1));
		rows.add(setting(19, 0, 1));
		RxSettings.setGlobalSettings(rows);
		PasswordValidator v = new PasswordValidator();

		v.validatePassword("Passw0rd!", "Passw0rd!");
		// Pw0! has a digit and a special character but only 4 characters, below the minimum of 8
		// set by row 2.
		assertEquals(PasswordValidationError.TOO_SHORT_PASSWORD, reason(v, "Pw0!", "Pw0!"));
		assertEquals(PasswordValidationError.DIGIT_MISSING, reason(v, "Password!", "Password!"));
		assertEquals(PasswordValidationError.SPECIAL_CHAR_MISSING, reason(v, "Passw0rdd", "Passw0rdd"));
		assertEquals(PasswordValidationError.CONFIRM_PASSWORD_NOT_EQUAL, reason(v, "Passw0rd!", "Passw0rd?"));
	}

	@Test
	public void onlyTheSharedRowsSetTheRules() throws Exception {
		LinkedList<GlobalSetting> rows = new LinkedList<>();
		// These rows carry person ID 17 instead of 0, so the 12-character minimum and the digit
		// rule do not apply: a single letter passes and only the empty password is refused.
		rows.add(setting(2, 17, 12));
		rows.add(setting(18, 17, 1));
		RxSettings.setGlobalSettings(rows);
		PasswordValidator v = new PasswordValidator();

		v.validatePassword("a");
		assertEquals(PasswordValidationError.CANNOT_BE_EMPTY_STRING, reason(v, "", ""));
	}
}
