/*
 * The client's table of local (workstation) settings, keyed by setting key. The rows are loaded
 * from the server when the client starts and handed to the constructor; DbTools puts every row it
 * writes back in with replaceSetting. The getters read the shared table statically, so any code
 * can read a setting without holding an instance. A missing integer reads as -1 unless the
 * caller gives its own default.
 */
package ralradex.types;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.LinkedList;

import ralradex.melmetra.LocalSetting;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

public class CLocalSettings implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	/** Longest AE title DICOM allows. */
	private static final int AE_TITLE_MAX_LEN = 16;

	/** The shared table: setting key to row. */
	private static final Hashtable<Integer, LocalSetting> m_Settings = new Hashtable<Integer, LocalSetting>();

	/**
	 * Puts the given rows into the shared table, each replacing the row of the same key. A null
	 * or empty list leaves the table as it is.
	 */
	public CLocalSettings(LinkedList<LocalSetting> settings)
	{
		if (settings != null)
		{
			for (LocalSetting ls : settings)
				replaceSetting(ls);
		}
	}

	/**
	 * The row of key, or null.
	 */
	public static LocalSetting getSetting(int key)
	{
		return m_Settings.get(key);
	}

	/**
	 * Puts the row in the table under its key, replacing any earlier row of that key.
	 */
	public static void replaceSetting(LocalSetting setting)
	{
		if (setting != null)
			m_Settings.put(setting.getSKey(), setting);
	}

	private static LocalSetting find(int key, boolean quiet)
	{
		LocalSetting ls = m_Settings.get(key);
		if (ls == null && !quiet)
			RxLogWriter.LOG.debug("Local setting " + key + " not found");
		return ls;
	}

	/**
	 * Integer value of key, or -1 when the workstation has no such setting.
	 */
	public static int getIntVal(int key)
	{
		return getIntVal(key, -1, false);
	}

	/**
	 * Integer value of key, or def when the workstation has no such setting.
	 */
	public static int getIntVal(int key, int def)
	{
		return getIntVal(key, def, false);
	}

	/**
	 * As getIntVal(key, def); quiet leaves out the log line for a missing setting.
	 */
	public static int getIntVal(int key, int def, boolean quiet)
	{
		LocalSetting ls = find(key, quiet);
		return ls == null ? def : ls.getIntValue();
	}

	/**
	 * String value of key, or null when there is none.
	 */
	public static String getStringVal(int key)
	{
		return getStringVal(key, null, false);
	}

	/**
	 * String value of key, or def when there is none.
	 */
	public static String getStringVal(int key, String def)
	{
		return getStringVal(key, def, false);
	}

	/**
	 * String value of key, or an empty string when there is none; quiet leaves out the log line.
	 */
	public static String getStringVal(int key, boolean quiet)
	{
		return getStringVal(key, "", quiet);
	}

	/**
	 * String value of key, or def when the setting or its string is missing; quiet leaves out the
	 * log line for a missing setting.
	 */
	public static String getStringVal(int key, String def, boolean quiet)
	{
		LocalSetting ls = find(key, quiet);
		return (ls == null || ls.getStringValue() == null) ? def : ls.getStringValue();
	}

	/**
	 * Decimal value of key, kept as text in its string value; def when missing or not a number.
	 */
	public static double getDoubleValue(int key, double def)
	{
		String s = getStringVal(key, null, false);
		if (s == null || s.trim().isEmpty())
			return def;
		try
		{
			return Double.parseDouble(s.trim().replace(',', '.'));
		}
		catch (NumberFormatException e)
		{
			RxLogWriter.LOG.debug("Local setting " + key + " is not a number: " + s);
			return def;
		}
	}

	/**
	 * The AE title this workstation uses when it calls a DICOM peer: "RX" followed by the
	 * workstation's device ID, which is unique among the clients of one server.
	 */
	public static String getDefaultClientAeTitle(int deviceID)
	{
		String title = "RX" + deviceID;
		return title.length() > AE_TITLE_MAX_LEN ? title.substring(0, AE_TITLE_MAX_LEN) : title;
	}

	/**
	 * The DICOM station name of this workstation: its client name, cut to 16 characters.
	 */
	public static String getDefaultStationName()
	{
		String name = RxTools.getClientName();
		if (name == null)
			return "";
		return name.length() > AE_TITLE_MAX_LEN ? name.substring(0, AE_TITLE_MAX_LEN) : name;
	}

	/**
	 * The DICOM department (performed location) of this workstation: the network domain of the
	 * host, or an empty string when the host name carries no domain.
	 */
	public static String getDefaultDepartmentName()
	{
		try
		{
			String host = InetAddress.getLocalHost().getCanonicalHostName();
			int dot = host.indexOf('.');
			if (dot > 0 && !Character.isDigit(host.charAt(0)))
				return host.substring(dot + 1);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.debug("Host name not available: " + e);
		}
		return "";
	}
}
