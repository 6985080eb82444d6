/*
 * Keeps master passwords as keys in a PKCS12 key vault passed in at construction, using the target
 * name as the key alias. Vault errors are logged and turned into a null result or false instead of
 * being thrown.
 */
package ralradex.master_password;

import ralradex.iserver.KeyNotFoundException;
import ralradex.iserver.KeyVaultNotAccessibleException;
import ralradex.tools.KeyVaultPKCS12;
import ralradex.tools.RxLogWriter;

/**
 * Stores and reads the master password in a PKCS12 key vault.
 *
 */
public class MasterPasswordStorageKeyVault implements IMasterPasswordStorage {

	private final KeyVaultPKCS12 m_keyvault;

	public MasterPasswordStorageKeyVault(KeyVaultPKCS12 keyvault) {
		m_keyvault = keyvault;
	}

	@Override
	public String getMasterPassword(String targetName) {
		try {
			String password = m_keyvault.getKey(targetName);
			return password;
		} catch (KeyVaultNotAccessibleException e) {
			RxLogWriter.LOG.catching(e);
		} catch (KeyNotFoundException e) {
			RxLogWriter.LOG.info("Key does not exist");
		}
		// Null means either that the vault could not be opened or that the key is absent; callers
		// cannot tell these apart.
		return null;
	}

	@Override
	public boolean setMasterPassword(String targetName, String password) {
		try {
			m_keyvault.setKey(targetName, password);
			return true;
		} catch (KeyVaultNotAccessibleException e) {
			RxLogWriter.LOG.catching(e);
		}
		// Only a vault access failure reaches here; other exceptions from setKey propagate.
		return false;
	}
}
