/*
 * Routes key-vault operations between two backing vaults. Paths registered with addStaticKeyPath
 * are read from the static vault and refused for writes and removal; every other path goes to the
 * main vault. Each operation first checks that both vaults exist and report themselves accessible,
 * and that at least one static path is registered. The wrapper therefore fails every call until
 * addStaticKeyPath has been called.
 */
package ralradex.tools;

import java.util.HashSet;

import ralradex.iserver.IKeyVault;
import ralradex.iserver.KeyNotFoundException;
import ralradex.iserver.KeyVaultNotAccessibleException;

public class DualKeyVault implements IKeyVault {

	private final IKeyVault m_keyVault;
	private final IKeyVault m_staticKeyVault;
	/**
	 * Exact-match set of paths served by the static vault; any path not in it always goes to the
	 * main vault.
	 */
	private final HashSet<String> m_staticKeyPaths = new HashSet<String>();

	public DualKeyVault(IKeyVault keyVault, IKeyVault staticKeyVault) {
		m_keyVault = keyVault;
		m_staticKeyVault = staticKeyVault;
	}

	/**
	 * Null paths are ignored, and adding the same path twice has no further effect because the set
	 * holds it once.
	 */
	public void addStaticKeyPath(String path) {
		if (path != null) {
			m_staticKeyPaths.add(path);
		}
	}

	@Override
	public boolean isAccessible() {
		try {
			ensureBothKeyVaultsAccessible();
		} catch (KeyVaultNotAccessibleException e) {
			return false;
		}
		return true;
	}

	@Override
	public String getKey(String path)
			throws KeyVaultNotAccessibleException, KeyNotFoundException {
		ensureBothKeyVaultsAccessible();
		if (m_staticKeyPaths.contains(path)) {
			return m_staticKeyVault.getKey(path);
		}
		return m_keyVault.getKey(path);
	}

	@Override
	public void setKey(String path, String key) throws KeyVaultNotAccessibleException {
		ensureBothKeyVaultsAccessible();
		// Static paths are read-only through this wrapper, so a write fails with the same
		// exception type as an unreachable vault.
		if (m_staticKeyPaths.contains(path)) {
			throw new KeyVaultNotAccessibleException("Attempt to set key to read-only key vault");
		}
		m_keyVault.setKey(path, key);
	}

	@Override
	public boolean keyExists(String path) throws KeyVaultNotAccessibleException {
		ensureBothKeyVaultsAccessible();
		if (m_staticKeyPaths.contains(path)) {
			return m_staticKeyVault.keyExists(path);
		}
		return m_keyVault.keyExists(path);
	}

	@Override
	public void removeKey(String path) throws KeyVaultNotAccessibleException {
		ensureBothKeyVaultsAccessible();
		if (m_staticKeyPaths.contains(path)) {
			throw new KeyVaultNotAccessibleException("Attempt to remove key from read-only key vault");
		}
		m_keyVault.removeKey(path);
	}

	@Override
	public boolean changePassword(char[] oldPassword, char[] newPassword)
			throws KeyVaultNotAccessibleException {
		ensureBothKeyVaultsAccessible();
		// Only the main vault's password changes; the static vault must still be accessible but is
		// left untouched.
		return m_keyVault.changePassword(oldPassword, newPassword);
	}

	private void ensureBothKeyVaultsAccessible() throws KeyVaultNotAccessibleException {
		// Checked in this order: configuration, then main vault, then static vault, so the message
		// names the first part that fails.
		if (m_keyVault == null || m_staticKeyVault == null
				|| m_staticKeyPaths.size() == 0) {
			throw new KeyVaultNotAccessibleException("Dual key vault not initialized");
		}
		if (!m_keyVault.isAccessible()) {
			throw new KeyVaultNotAccessibleException("Key vault not accessible");
		}
		if (!m_staticKeyVault.isAccessible()) {
			throw new KeyVaultNotAccessibleException("Static key provider not accessible");
		}
	}

}
