/*
 * Stand-in for the TWAIN source records of the native TWAIN driver package (a scanner or camera
 * source with its numbered settings). No TWAIN driver is present here, so no source is
 * configured: getTwainSourcesFromDb answers an empty set.
 */
package romexistwain;

import java.util.HashMap;
import java.util.HashSet;

public class TwainSource
{
	private final String m_Manufacturer;
	private final String m_ProductFamily;
	private final String m_ProductName;
	private final HashMap<Integer, Object> m_Settings = new HashMap<Integer, Object>();

	public TwainSource(String manufacturer, String productFamily, String productName)
	{
		m_Manufacturer = manufacturer;
		m_ProductFamily = productFamily;
		m_ProductName = productName;
	}

	/** The configured TWAIN sources: none, as no TWAIN driver is installed. */
	public static HashSet<TwainSource> getTwainSourcesFromDb()
	{
		return new HashSet<TwainSource>();
	}

	public String getManufacturer()
	{
		return m_Manufacturer;
	}

	public String getProductFamily()
	{
		return m_ProductFamily;
	}

	public String getProductName()
	{
		return m_ProductName;
	}

	public Integer getIntSetting(int key, int dflt)
	{
		Object v = m_Settings.get(key);
		return v instanceof Integer ? (Integer) v : Integer.valueOf(dflt);
	}

	public String getStringSetting(int key, String dflt)
	{
		Object v = m_Settings.get(key);
		return v instanceof String ? (String) v : dflt;
	}

	@Override
	public String toString()
	{
		return m_Manufacturer + "," + m_ProductFamily + "," + m_ProductName;
	}
}
