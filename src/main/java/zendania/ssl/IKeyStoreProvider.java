/*
 * A contract for keystore storage: saving a certificate together with a private key under a
 * password, adding a named trusted certificate, deleting the server and client certificates, and
 * loading a keystore from a file path with an option to clear it.
 */
package zendania.ssl;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface IKeyStoreProvider
{
	void saveCertificateAndPrivateKey(X509Certificate serverCert, PrivateKey clientPrivateKey, String password);
	
	void addTrustedCertificate(X509Certificate clientCertChain, String sName);
	
	boolean deleteServerAndClientCertificates(String password);

	KeyStore loadKeyStore(String filePath, String password, boolean clearKeystore);
	
}
