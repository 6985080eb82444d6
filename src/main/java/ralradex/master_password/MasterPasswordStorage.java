/*
 * Picks and caches one master password store for the process: the server property file when the
 * property flag is set, otherwise the Windows or macOS store.
 */
package ralradex.master_password;

import ralradex.tools.RxTools;
import ralradex.types.RxProperties;

public class MasterPasswordStorage {

	private static IMasterPasswordStorage m_instance = null;

	/**
	 * OS specific password storage
	 */
	public static IMasterPasswordStorage getInstance() {
		if (m_instance == null) {
			// The property flag is checked before the OS, so it overrides the platform store. The
			// choice is made once; later changes to the property have no effect.
			boolean isPwdLocationServerProperties = RxProperties
					.getBoolProperty(RxProperties.KEY_B_KEYVAULT_PWD_LOCATION_SERVER_PROPERTIES);
			if (isPwdLocationServerProperties) {
				m_instance = new MasterPasswordStoragePropertyFile();
			} else if (RxTools.isWindowsOS()) {
				m_instance = new MasterPasswordStorageWindows(); // default windows password storage
			} else {
				m_instance = new MasterPasswordStorageOSX(); // for macos
			}
		}
		return m_instance;
	}
}
