/*
 * The client's in-memory table of global settings, filled from the server at login with
 * setGlobalSettings. Rows are found by key and person: person 0 (or below) is the setting shared
 * by all users, a person ID above 0 is that user's own value of the key. The insert/update helpers
 * write through the base proxy first and change the table only with what the server returned.
 */
package ralradex.types;

import java.util.LinkedHashSet;
import java.util.LinkedList;

import ralradex.iserver.IBaseProxy;
import ralradex.melmetra.GlobalSetting;
import ralradex.tools.RxLogWriter;

public class RxSettings
{
	/** All global setting rows known to the client; never null. */
	private static LinkedList<GlobalSetting> m_GlobalSettings = new LinkedList<GlobalSetting>();

	private RxSettings()
	{
	}

	/**
	 * Replaces the whole table, e.g. with the list the server returned; null empties it.
	 */
	public static synchronized void setGlobalSettings(LinkedList<GlobalSetting> settings)
	{
		m_GlobalSettings = new LinkedList<GlobalSetting>();
		if (settings != null)
			m_GlobalSettings.addAll(settings);
	}

	/** Person IDs of 0 and below all mean the shared setting. */
	private static int owner(int personID)
	{
		return personID > 0 ? personID : 0;
	}

	/**
	 * The row of key for the given person (0 for the shared row), or null.
	 */
	public static synchronized GlobalSetting getGlobalSetting(int key, int personID)
	{
		for (GlobalSetting gs : m_GlobalSettings)
		{
			if (gs != null && gs.getSKey() == key && owner(gs.getPersonID()) == owner(personID))
				return gs;
		}
		return null;
	}

	/**
	 * The shared row of key, or null.
	 */
	public static GlobalSetting getGlobalSetting(int key)
	{
		return getGlobalSetting(key, 0);
	}

	/**
	 * Integer value of the shared setting key, or def when there is none.
	 */
	public static int getGN(int key, int def)
	{
		GlobalSetting gs = getGlobalSetting(key);
		return gs == null ? def : gs.getIntValue();
	}

	/**
	 * String value of the shared setting key, or def when there is none or its string is null.
	 */
	public static String getGS(int key, String def)
	{
		GlobalSetting gs = getGlobalSetting(key);
		return (gs == null || gs.getStringValue() == null) ? def : gs.getStringValue();
	}

	/**
	 * Decimal value of the shared setting key, kept as text in its string value; def when the
	 * setting is missing or its text is not a number.
	 */
	public static double getGD(int key, double def)
	{
		String s = getGS(key, null);
		if (s == null || s.trim().isEmpty())
			return def;
		try
		{
			return Double.parseDouble(s.trim());
		}
		catch (NumberFormatException e)
		{
			RxLogWriter.LOG.debug("Global setting " + key + " is not a number: " + s);
			return def;
		}
	}

	/**
	 * Puts gs in place of the row with the same key and person, or adds it when there is none.
	 */
	public static synchronized void replaceGlobalSetting(GlobalSetting gs)
	{
		if (gs == null)
			return;
		GlobalSetting old = getGlobalSetting(gs.getSKey(), gs.getPersonID());
		if (old != null)
			m_GlobalSettings.set(m_GlobalSettings.indexOf(old), gs);
		else
			m_GlobalSettings.add(gs);
	}

	/**
	 * Puts newSetting in place of oldSetting; if oldSetting is not in the table, works as
	 * replaceGlobalSetting(newSetting).
	 */
	public static synchronized void replaceGlobalSetting(GlobalSetting oldSetting, GlobalSetting newSetting)
	{
		if (newSetting == null)
			return;
		int idx = m_GlobalSettings.indexOf(oldSetting);
		if (idx >= 0)
			m_GlobalSettings.set(idx, newSetting);
		else
			replaceGlobalSetting(newSetting);
	}

	/**
	 * Adds a row that the server has just inserted.
	 */
	public static synchronized void addGlobalSetting(GlobalSetting gs)
	{
		if (gs != null)
			m_GlobalSettings.add(gs);
	}

	/**
	 * Writes one row to the server (replace when the table has it, insert otherwise) and then
	 * stores the server's answer in the table. A failure is logged and the table is left as it
	 * was.
	 * @return true if the server accepted the row
	 */
	private static boolean writeSetting(GlobalSetting gs, IBaseProxy proxy)
	{
		GlobalSetting old = getGlobalSetting(gs.getSKey(), gs.getPersonID());
		try
		{
			GlobalSetting stored;
			if (old != null)
			{
				stored = proxy.replaceGlobalSettingValue(gs);
				replaceGlobalSetting(old, stored != null ? stored : gs);
			}
			else
			{
				stored = proxy.insertGlobalSettingValue(gs);
				addGlobalSetting(stored != null ? stored : gs);
			}
			return true;
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.info("Failed to store global setting " + gs.getSKey() + ": " + e);
			return false;
		}
	}

	private static GlobalSetting newSetting(int key, int personID)
	{
		GlobalSetting gs = new GlobalSetting();
		gs.setSKey(key);
		gs.setPersonID(owner(personID));
		gs.setUpdatedBy(owner(personID));
		return gs;
	}

	/**
	 * Stores the string value of the shared setting key on the server and in the table.
	 */
	public static boolean insertOrUpdateSettingToGlobalSettings(int key, String value, IBaseProxy proxy)
	{
		GlobalSetting gs = newSetting(key, 0);
		gs.setStringValue(value);
		return writeSetting(gs, proxy);
	}

	/**
	 * Stores the integer value of the shared setting key on the server and in the table.
	 */
	public static boolean insertOrUpdateSettingToGlobalSettings(int key, int value, IBaseProxy proxy)
	{
		GlobalSetting gs = newSetting(key, 0);
		gs.setIntValue(value);
		return writeSetting(gs, proxy);
	}

	/**
	 * Stores a user's own value of key as text (an Integer also as the integer value). A person ID
	 * of 0 or below stores the shared setting.
	 */
	public static boolean insertOrUpdateUserSpecificSettingToGlobalSettings(int key, Object value, int personID,
			IBaseProxy proxy)
	{
		GlobalSetting gs = newSetting(key, personID);
		gs.setStringValue(value == null ? null : String.valueOf(value));
		if (value instanceof Integer)
			gs.setIntValue((Integer) value);
		return writeSetting(gs, proxy);
	}

	/**
	 * Stores values[i] under keys[i] for the person, as the single-key form does.
	 * @return true if every row was stored
	 */
	public static boolean insertOrUpdateUserSpecificSettingToGlobalSettings(int[] keys, Object[] values, int personID,
			IBaseProxy proxy)
	{
		boolean ok = true;
		for (int i = 0; i < keys.length && i < values.length; i++)
			ok &= insertOrUpdateUserSpecificSettingToGlobalSettings(keys[i], values[i], personID, proxy);
		return ok;
	}

	/**
	 * A user's own value of key, converted to the type of def: Integer, Double (for a Float or
	 * Double default), Boolean or String. Without a stored value, or with one that does not
	 * convert, the default is returned in that same type (a Float default comes back as Double).
	 */
	public static Object getUserSpecificSettingFromGlobalSettings(int key, Object def, int personID)
	{
		GlobalSetting gs = getGlobalSetting(key, personID);
		String s = gs == null ? null : gs.getStringValue();
		if (def instanceof Float || def instanceof Double)
		{
			double d = ((Number) def).doubleValue();
			try
			{
				if (s != null && !s.trim().isEmpty())
					d = Double.parseDouble(s.trim());
			}
			catch (NumberFormatException e)
			{
				RxLogWriter.LOG.debug("User setting " + key + " is not a number: " + s);
			}
			return Double.valueOf(d);
		}
		if (def instanceof Integer)
		{
			try
			{
				if (s != null && !s.trim().isEmpty())
					return Integer.valueOf(s.trim());
			}
			catch (NumberFormatException e)
			{
				RxLogWriter.LOG.debug("User setting " + key + " is not a number: " + s);
			}
			return def;
		}
		if (def instanceof Boolean)
			return s == null ? def : Boolean.valueOf(s.trim().equals("1") || Boolean.parseBoolean(s.trim()));
		return s == null ? def : s;
	}

	/**
	 * Integer form for several keys: element i is the user's value of keys[i], or defs[i].
	 */
	public static int[] getUserSpecificSettingFromGlobalSettings(int[] keys, int[] defs, int personID)
	{
		int[] result = defs.clone();
		for (int i = 0; i < keys.length && i < result.length; i++)
			result[i] = (Integer) getUserSpecificSettingFromGlobalSettings(keys[i], Integer.valueOf(defs[i]), personID);
		return result;
	}

	/**
	 * Joins the string values of the keys, in the set's order, into one text that was stored
	 * over several rows. Reading stops at the first key that has no row.
	 * @return the joined text, or null when the first key has no row
	 */
	public static String getMultiRowGlobalSetting(LinkedHashSet<Integer> keys, int personID)
	{
		StringBuilder sb = null;
		for (Integer key : keys)
		{
			GlobalSetting gs = getGlobalSetting(key, personID);
			if (gs == null)
				break;
			if (sb == null)
				sb = new StringBuilder();
			if (gs.getStringValue() != null)
				sb.append(gs.getStringValue());
		}
		return sb == null ? null : sb.toString();
	}

	/**
	 * Splits value into pieces of at most GlobalSetting.LEN_StringValue characters and stores
	 * piece i under the i-th key; keys left over get an empty string.
	 * @throws IllegalArgumentException if the text does not fit in the keys
	 * @throws Exception if the server refuses a row
	 */
	public static void upsertMultiRowGlobalSetting(IBaseProxy proxy, LinkedHashSet<Integer> keys, String value,
			int updatedBy, int personID) throws Exception
	{
		String text = value == null ? "" : value;
		int len = GlobalSetting.LEN_StringValue;
		if (text.length() > (long) keys.size() * len)
			throw new IllegalArgumentException("Setting text of " + text.length() + " characters does not fit in "
					+ keys.size() + " rows");
		int pos = 0;
		for (Integer key : keys)
		{
			int end = Math.min(text.length(), pos + len);
			GlobalSetting gs = newSetting(key, personID);
			gs.setStringValue(text.substring(pos, end));
			gs.setUpdatedBy(updatedBy);
			pos = end;
			if (!writeSetting(gs, proxy))
				throw new Exception("Failed to store global setting " + key);
		}
	}
}
