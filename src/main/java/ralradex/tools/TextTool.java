/*
 * Text clean-up helpers for values typed or scanned into input fields.
 */
package ralradex.tools;

public class TextTool
{
	private TextTool()
	{
	}

	/**
	 * Normalizes an RFID tag as card readers type it: a "0x" prefix is dropped, and a tag read as
	 * hex bytes split by spaces, colons or dashes ("04 A3:2B-11") is joined into one hex string
	 * ("04A32B11"). Other text only loses its whitespace. Null stays null.
	 */
	public static String convertRFIDInCaseofHexAndWhitespace(String text)
	{
		if (text == null)
			return null;
		String s = text.trim();
		if (s.startsWith("0x") || s.startsWith("0X"))
			s = s.substring(2);
		if (s.matches("[0-9A-Fa-f]{1,2}([\\s:\\-]+[0-9A-Fa-f]{1,2})+"))
			return s.replaceAll("[\\s:\\-]+", "");
		return s.replaceAll("\\s+", "");
	}
}
