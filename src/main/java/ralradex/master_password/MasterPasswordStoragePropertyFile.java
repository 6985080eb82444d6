/*
 * Reads the key vault password from the server properties file, located relative to the server
 * jar. Writing is not supported and always returns false.
 */
package ralradex.master_password;

import java.io.File;

import ralradex.tools.RxIniReader;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

/**
 * Reads keyvault pwd from romexis_server.properties 
 *
 */
public class MasterPasswordStoragePropertyFile implements IMasterPasswordStorage {

	@Override
	public String getMasterPassword(String targetName) {
		try {
			String PROPERTIES_FILE = "sconfig/romexis_server.properties";
			// The file is located again on every call, so edits to it take effect without a
			// restart.
			File file = RxTools.locateConfigFile(PROPERTIES_FILE, "RomexisServer.jar");
			RxIniReader serverProps = new RxIniReader(file.getAbsolutePath());
			if (serverProps == null) {
				return null;
			} else {
				// Looks up targetName with a null section and returns "" when the key is missing;
				// any Throwable, including a config file that is not found, is logged and gives
				// null.
				return RxIniReader.getParameter(serverProps, null, targetName, "");
			}
		} catch (Throwable e) {
			RxLogWriter.LOG.error("Error acquiring keyvault pwd '" + targetName + "': " + e.getMessage());
			return null;
		}
	}

	@Override
	public boolean setMasterPassword(String targetName, String password) {
		RxLogWriter.LOG
				.warn("Setting keystore password to server property file not implemented. Should be set manually.");
		return false;
	}
	
}
