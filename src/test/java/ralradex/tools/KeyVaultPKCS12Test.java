/*
 * Exercises KeyVaultPKCS12, a key store kept in one file under a master password, by writing keys,
 * opening the same file again as a new instance and reading them back. Each test uses a file in a
 * fresh temporary folder, so nothing passes between tests. The cases cover persistence of set and
 * removed keys, refusal of a wrong password or of a folder, and a password change that hands the
 * new password to an attached master-password storage.
 */
package ralradex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralradex.iserver.KeyNotFoundException;
import ralradex.iserver.KeyVaultNotAccessibleException;
import ralradex.master_password.IMasterPasswordStorage;

/**
 * Secrets such as cloud tokens kept in the password-protected keystore file, as a later start of
 * the program reads them back.
 */
public class KeyVaultPKCS12Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String vaultFile() {
		return new File(tmp.getRoot(), "keyvault.p12").getPath();
	}

	@Test
	public void storedSecretIsReadBackAfterTheVaultIsOpenedAgain() throws Exception {
		KeyVaultPKCS12 vault = new KeyVaultPKCS12(vaultFile(), "master-pw");
		// The value holds dots, plus, slash and equals signs, so a read-back that altered any of
		// these characters would fail the equality check below.
		vault.setKey("/lib/iot/token/accesstoken", "eyJhbGciOi.token+/=value");
		vault.setKey("/lib/iot/token/uri", "https://iot.example/api");
		// The removal must reach the file too: the reopened vault reports the key absent, and
		// getKey throws KeyNotFoundException rather than returning null.
		vault.removeKey("/lib/iot/token/uri");

		KeyVaultPKCS12 reopened = new KeyVaultPKCS12(vaultFile(), "master-pw");
		assertEquals("eyJhbGciOi.token+/=value", reopened.getKey("/lib/iot/token/accesstoken"));
		assertFalse(reopened.keyExists("/lib/iot/token/uri"));
		try {
			reopened.getKey("/lib/iot/token/uri");
			fail("a removed key must not be found");
		} catch (KeyNotFoundException e) {
			// not found
		}
	}

	@Test
	public void vaultFileDoesNotOpenWithAnotherPassword() throws Exception {
		new KeyVaultPKCS12(vaultFile(), "master-pw").setKey("k", "secret");
		try {
			new KeyVaultPKCS12(vaultFile(), "guessed-pw");
			fail("a wrong password must not open the vault");
		} catch (KeyVaultNotAccessibleException e) {
			// refused
		}
		try {
			// The temporary root is a directory, so opening it as a vault must fail with the same
			// exception as a wrong password.
			new KeyVaultPKCS12(tmp.getRoot().getPath(), "master-pw");
			fail("a folder is no vault file");
		} catch (KeyVaultNotAccessibleException e) {
			// refused
		}
	}

	@Test
	public void passwordChangeKeepsTheSecretsAndHandsTheNewPasswordOn() throws Exception {
		KeyVaultPKCS12 vault = new KeyVaultPKCS12(vaultFile(), "old-pw");
		vault.setKey("a", "first");
		vault.setKey("b", "second");
		Map<String, String> stored = new HashMap<>();
		vault.setMasterPasswordStorage(new IMasterPasswordStorage() {
			public String getMasterPassword(String target) {
				return stored.get(target);
			}

			public boolean setMasterPassword(String target, String password) {
				stored.put(target, password);
				return true;
			}
		}, "vault-target");

		// Both refused changes must leave the storage map empty, so the storage is written only
		// after a change succeeds; the three-character new password is refused as too short.
		assertFalse("a wrong old password changes nothing", vault.changePassword("wrong".toCharArray(), "new-pw".toCharArray()));
		assertFalse("a too short new password is refused", vault.changePassword("old-pw".toCharArray(), "abc".toCharArray()));
		assertTrue(stored.isEmpty());

		assertTrue(vault.changePassword("old-pw".toCharArray(), "new-pw".toCharArray()));
		assertEquals("new-pw", stored.get("vault-target"));
		KeyVaultPKCS12 reopened = new KeyVaultPKCS12(vaultFile(), "new-pw");
		assertEquals("first", reopened.getKey("a"));
		assertEquals("second", reopened.getKey("b"));
		try {
			new KeyVaultPKCS12(vaultFile(), "old-pw");
			fail("the old password must no longer open the vault");
		} catch (KeyVaultNotAccessibleException e) {
			// refused
		}
	}
}
