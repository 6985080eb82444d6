/*
 * Pairs a main PKCS12 key vault with one that holds static keys and registers a fixed list of key
 * paths as static on the resulting DualKeyVault. How lookups use that list is decided inside
 * DualKeyVault. Only the paths listed here are registered.
 */
package ralradex.tools;

/**
 * Build a server key vault containing all key-values needed for server operation. 
 */
public final class ServerKeyVaultBuilder {

	
	/**
	 * Build. 
	 * @param keyvault First keyvault
	 * @param staticKeys Keyvault containing static keys.
	 * @return dual key vault containing all server keys.
	 */
	public static DualKeyVault build(final KeyVaultPKCS12 keyvault, final KeyVaultPKCS12 staticKeys) {
		final DualKeyVault dualKeyVault = new DualKeyVault(keyvault, staticKeys); 
		// Each call builds a new DualKeyVault with the same static-path list; a path must be added
		// here to be registered as static.
		dualKeyVault.addStaticKeyPath("/server/license/enroller/username");
		dualKeyVault.addStaticKeyPath("/server/license/enroller/password");
		
		dualKeyVault.addStaticKeyPath("/client/cadcam/3shape/3oxz_default_password");
		dualKeyVault.addStaticKeyPath("/client/cadcam/launcher/passphrase");
		dualKeyVault.addStaticKeyPath("/client/axceph/integration/passphrase");
		dualKeyVault.addStaticKeyPath("/lib/cloudtools/password_generation/password");
		dualKeyVault.addStaticKeyPath("/lib/cloudtools/password_generation/salt");
		
		dualKeyVault.addStaticKeyPath("/lib/chilkat/license_key");
		return dualKeyVault;
	}
	
}
