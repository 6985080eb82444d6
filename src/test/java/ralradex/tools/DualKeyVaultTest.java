/*
 * Checks DualKeyVault, which reads registered static key paths from a read-only vault and sends
 * every other path to a writable one, and the process-wide KeyVault holder it is installed into.
 * Each test builds KeyVaultPKCS12 files in a temporary folder. The cases cover routing of reads
 * and writes, refusal to overwrite or remove a static key, and refusal of every call when the dual
 * vault is incomplete.
 */
package ralradex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralradex.iserver.IKeyVault;
import ralradex.iserver.KeyVaultNotAccessibleException;

/**
 * The process-wide key vault made of a writable vault and a read-only vault of fixed keys.
 */
public class DualKeyVaultTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearInstance() {
		// The holder is static, so without this reset the later check that no vault was set would
		// depend on test order.
		KeyVault.setInstance(null);
	}

	private KeyVaultPKCS12 vault(String name) throws Exception {
		return new KeyVaultPKCS12(new File(tmp.getRoot(), name).getPath(), "vault-pw");
	}

	@Test
	public void staticKeysAreReadFromTheStaticVaultAndCannotBeChanged() throws Exception {
		KeyVaultPKCS12 main = vault("main.p12");
		KeyVaultPKCS12 fixed = vault("static.p12");
		fixed.setKey("/server/apikey", "fixed-key");
		DualKeyVault dual = new DualKeyVault(main, fixed);
		dual.addStaticKeyPath("/server/apikey");
		KeyVault.setInstance(dual);

		IKeyVault kv = KeyVault.getInstance();
		assertSame(dual, kv);
		assertEquals("fixed-key", kv.getKey("/server/apikey"));
		kv.setKey("/user/token", "t1");
		assertEquals("t1", main.getKey("/user/token"));
		assertFalse(fixed.keyExists("/user/token"));

		try {
			kv.setKey("/server/apikey", "forged");
			fail("a static key must not be overwritten");
		} catch (KeyVaultNotAccessibleException e) {
			// refused
		}
		try {
			kv.removeKey("/server/apikey");
			fail("a static key must not be removed");
		} catch (KeyVaultNotAccessibleException e) {
			// refused
		}
		assertEquals("fixed-key", fixed.getKey("/server/apikey"));
	}

	@Test
	public void vaultWithoutStaticKeysOrWithoutPartsRefusesEveryCall() throws Exception {
		// The first vault has both parts but no static path registered, and the second has a
		// static path but a null static vault; both must report not accessible and throw on a
		// plain read.
		DualKeyVault noStaticPaths = new DualKeyVault(vault("main.p12"), vault("static.p12"));
		DualKeyVault noStaticVault = new DualKeyVault(vault("other.p12"), null);
		noStaticVault.addStaticKeyPath("/server/apikey");

		for (DualKeyVault dual : new DualKeyVault[] { noStaticPaths, noStaticVault }) {
			assertFalse(dual.isAccessible());
			try {
				dual.getKey("/user/token");
				fail("an incomplete dual vault must refuse");
			} catch (KeyVaultNotAccessibleException e) {
				// refused
			}
		}
		try {
			KeyVault.getInstance();
			fail("no vault was set");
		} catch (KeyVaultNotAccessibleException e) {
			// refused
		}
	}
}
