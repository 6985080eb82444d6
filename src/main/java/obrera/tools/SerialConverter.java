/*
 * Shows a licence ID as the serial number printed in licence files: the ID with at least eight
 * digits, split into two groups of four (licence 1234 gives "0000-1234").
 */
package obrera.tools;

public class SerialConverter
{
	private SerialConverter()
	{
	}

	public static String licenseIDToSerial(int licenseID)
	{
		String digits = String.format("%08d", licenseID);
		int split = digits.length() - 4;
		return digits.substring(0, split) + "-" + digits.substring(split);
	}
}
