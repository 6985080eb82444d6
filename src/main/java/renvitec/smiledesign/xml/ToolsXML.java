/*
 * Conversions for the smile-design XML: colours as "#rrggbbaa" text.
 */
package renvitec.smiledesign.xml;

import java.awt.Color;

public class ToolsXML
{
	private ToolsXML()
	{
	}

	/** @return the colour as #rrggbbaa, null for null */
	public static String colorToString(Color c)
	{
		if (c == null)
			return null;
		return String.format("#%02x%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
	}

	/** @return the colour of #rrggbb or #rrggbbaa text, null for null or unreadable text */
	public static Color stringToColor(String s)
	{
		if (s == null || !s.startsWith("#") || (s.length() != 7 && s.length() != 9))
			return null;
		try {
			long v = Long.parseLong(s.substring(1), 16);
			if (s.length() == 7)
				return new Color((int) v);
			return new Color((int) (v >> 24) & 0xff, (int) (v >> 16) & 0xff, (int) (v >> 8) & 0xff, (int) v & 0xff);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
