/*
 * Reads on/off constants of the server configuration, such as SOLANNA_CONTROLSERVER_ENABLED,
 * through the base proxy. A constant counts as enabled when it is true, a nonzero number, or the
 * text "true" or a nonzero number; anything else, or a server that cannot answer, counts as off.
 */
package vallanix.tools;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

public final class ServerSettingConstants
{
	private ServerSettingConstants() {
	}

	/**
	 * @param baseProxy proxy of the server, may be null
	 * @param name name of the server constant
	 * @return true when the constant is set on
	 */
	public static boolean isServerSettingEnabled(IBaseProxy baseProxy, String name) {
		if (baseProxy == null)
			return false;
		try {
			Object value = baseProxy.getServerConstants(name);
			if (value instanceof Boolean)
				return (Boolean) value;
			if (value instanceof Number)
				return ((Number) value).intValue() != 0;
			if (value instanceof String) {
				String s = ((String) value).trim();
				if (s.equalsIgnoreCase("true"))
					return true;
				try {
					return Integer.parseInt(s) != 0;
				} catch (NumberFormatException e) {
					return false;
				}
			}
		} catch (Exception e) {
			RxLogWriter.LOG.debug("ServerSettingConstants: " + name + " not available: " + e);
		}
		return false;
	}
}
