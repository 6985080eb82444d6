/*
 * Reads and writes the workstation's local settings for a module: values come from the
 * CLocalSettings table loaded at login, and changed values are stored on the server for this
 * workstation and in that table. Decimal values are kept as text, as CLocalSettings reads them.
 */
package belsatec.tools;

import belsatec.imodule.IRxApplication;

import ralradex.melmetra.LocalSetting;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

public class SettingsDelegator
{
	private final IRxApplication m_App;

	public SettingsDelegator(IRxApplication app)
	{
		m_App = app;
	}

	/** @return the integer value, -1 if the setting is missing */
	public int getIntVal(int key)
	{
		return CLocalSettings.getIntVal(key);
	}

	/** @return the string value, empty if the setting is missing; quiet leaves out the log line */
	public String getStringVal(int key, boolean quiet)
	{
		return CLocalSettings.getStringVal(key, quiet);
	}

	public int getLocalSettingsValue(int key, int defaultVal)
	{
		return CLocalSettings.getIntVal(key, defaultVal);
	}

	public double getLocalSettingsValue(int key, double defaultVal)
	{
		return CLocalSettings.getDoubleValue(key, defaultVal);
	}

	public String getLocalSettingsValue(int key, String defaultVal)
	{
		return CLocalSettings.getStringVal(key, defaultVal);
	}

	public void setLocalSettingValue(int key, int value)
	{
		LocalSetting ls = new LocalSetting();
		ls.setIntValue(value);
		store(key, ls);
	}

	public void setLocalSettingValue(int key, double value)
	{
		setLocalSettingValue(key, Double.toString(value));
	}

	public void setLocalSettingValue(int key, String value)
	{
		LocalSetting ls = new LocalSetting();
		ls.setStringValue(value);
		store(key, ls);
	}

	/** Stores on the server; without a server connection only in the table of this session. */
	private void store(int key, LocalSetting ls)
	{
		int wsId = m_App.getClientWorkstation() != null ? m_App.getClientWorkstation().getDeviceID() : -1;
		if (m_App.getBaseProxy() != null && wsId >= 0)
		{
			try
			{
				DbTools.updateSetting(m_App.getBaseProxy(), key, wsId, ls);
				return;
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.error("SettingsDelegator: storing local setting " + key + " failed", e);
			}
		}
		ls.setSKey(key);
		ls.setClientWsID(wsId);
		LocalSetting old = CLocalSettings.getSetting(key);
		if (old != null)
			ls.setSettingID(old.getSettingID());
		CLocalSettings.replaceSetting(ls);
	}
}
