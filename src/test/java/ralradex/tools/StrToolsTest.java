package ralradex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The string rules that jobs lean on: the patient list's ID sort, the intraoral camera's serial
 * number taken from its temp file name, the masking of licence data in logs and the plain text
 * of a message that carries HTML.
 */
public class StrToolsTest {

	@Test
	public void patientIdsSortNumbersFirstInNumericOrder() {
		List<String> ids = new ArrayList<>(Arrays.asList("B7", "10", null, "abc", "9", "100"));

		ids.sort(StrTools::safeCompareAsIntegers);

		assertEquals(Arrays.asList(null, "9", "10", "100", "B7", "abc"), ids);
	}

	@Test
	public void cameraSerialIsTheTextBetweenUnderscoreAndDot() {
		assertEquals("A1B2C3", StrTools.getSubStringBetweenSeps("PmIntraCam_A1B2C3.jpg", "_", "\\."));
		assertNull(StrTools.getSubStringBetweenSeps("PmIntraCam.jpg", "_", "\\."));
		assertNull(StrTools.getSubStringBetweenSeps("PmIntraCam_A1B2C3", "_", "\\."));
	}

	@Test
	public void licenceDataIsMaskedInTheMiddle() {
		assertEquals("abcd...wxyz", StrTools.hideMiddleString("abcdefghijklmnopqrstuvwxyz", 4));
		assertEquals("short", StrTools.hideMiddleString("short", 4));
		assertEquals("", StrTools.hideMiddleString("abcdefghij", 0));
	}

	@Test
	public void htmlMessageBecomesPlainText() {
		assertEquals("Swipe card not recognised. Try again.",
				StrTools.stripTags("<html>Swipe card <b>not</b> recognised.<br>Try again.</html>").trim());
	}
}
