/*
 * Holds two process-wide key vault references behind static synchronized accessors: an RMI key
 * vault proxy that callers inject, and a client SSL PKCS12 key store loaded from a fixed keystore
 * file and password. Each getter throws KeyVaultNotAccessibleException until its field is set, so
 * setKeyVaultImplementation or initClientSSLKeyStore must run first.
 */
package belsatec.tools;

import java.security.KeyStore;

import ralradex.iserver.IKeyVaultProxy;
import ralradex.iserver.KeyVaultNotAccessibleException;
import ralradex.tools.KeyVaultPKCS12;
import ralradex.tools.RxLogWriter;

import zendania.ssl.RomexisClientKeys;
import zendania.ssl.RomexisClientKeysException;

public class KeyVault {

    private static IKeyVaultProxy m_keyVault = null;
    private static KeyVaultPKCS12 m_clientSSLKeyVault = null;

    public static synchronized IKeyVaultProxy getInstance() throws KeyVaultNotAccessibleException {
        if (m_keyVault == null) {
            throw new KeyVaultNotAccessibleException("KeyVault RMI access not initialized");
        }
        return m_keyVault;
    }

    /**
     * Passing null makes getInstance throw again.
     */
    public static synchronized void setKeyVaultImplementation(IKeyVaultProxy keyVault) {
        m_keyVault = keyVault;
    }

    public static synchronized KeyStore getClientSSLKeyStore() throws KeyVaultNotAccessibleException {
        if (m_clientSSLKeyVault == null) {
            throw new KeyVaultNotAccessibleException("Client RMI keystore not initialized");
        }
        return m_clientSSLKeyVault.getBackingKeyStore();
    }

    public static synchronized KeyVaultPKCS12 getClientSSLKeyInstance() throws KeyVaultNotAccessibleException {
        if (m_clientSSLKeyVault == null) {
            throw new KeyVaultNotAccessibleException("Client RMI keystore not initialized");
        }
        return m_clientSSLKeyVault;
    }

    public static synchronized void initClientSSLKeyStore() throws KeyVaultNotAccessibleException {
        try {
            // The field is assigned only after construction succeeds, so a failed call keeps any
            // key store loaded earlier.
            m_clientSSLKeyVault = new KeyVaultPKCS12(RomexisClientKeys.KEYSTORE_FILE,
                    RomexisClientKeys.getKeyStorePass());
        } catch (KeyVaultNotAccessibleException | RomexisClientKeysException e) {
            RxLogWriter.LOG.catching(e);
            // Both failure types are rethrown with only the message; the original exception is
            // logged just above and not chained as the cause.
            throw new KeyVaultNotAccessibleException(e.getMessage());
        }
    }
}
