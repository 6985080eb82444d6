/*
 * Holds one process-wide IKeyVault behind synchronized static accessors; setInstance must run
 * before getInstance, which throws while none is set.
 */
package ralradex.tools;

import ralradex.iserver.IKeyVault;
import ralradex.iserver.KeyVaultNotAccessibleException;

public class KeyVault {

	private static IKeyVault m_keyVault;

	public static synchronized IKeyVault getInstance()
			throws KeyVaultNotAccessibleException {
		if (m_keyVault == null) {
			throw new KeyVaultNotAccessibleException("Key vault not initialized");
		}
		return m_keyVault;
	}

	public static synchronized void setInstance(IKeyVault keyvault) {
		// Passing null makes later getInstance calls throw again.
		m_keyVault = keyvault;
	}

}
