/*
 * Decides whether every certificate in a presented chain matches an entry in a held keystore, and
 * unwraps certificate-rejection exceptions from cause chains. For each certificate, isValid walks
 * the keystore aliases and compares hash codes; a match counts only if the presented certificate
 * is within its validity period. One unmatched certificate makes the whole chain invalid.
 * setKeystore and isValid are both synchronized, so a check never runs while the keystore and
 * password are being replaced.
 */
package zendania.ssl;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import ralradex.tools.RxLogWriter;

/**
 * Checks if given certificates are in the keystore.
 * 
 * @see SSLTrustManager
 */
public class CertificateValidator 
{	
	private KeyStore m_KeyStore = null;
	private String m_Password = null;

	public CertificateValidator(KeyStore ks, String pass)
	{
		RxLogWriter.LOG.trace("CertificateValidator " + this + " keystore:" + ks);
		
		setKeystore(ks, pass);
	}

	public synchronized void setKeystore(KeyStore ks, String pass)
	{
		m_KeyStore = ks;
		m_Password = pass;
		
		RxLogWriter.LOG.trace("CertificateValidator " + this + " setKeystore:" + ks);
	}

	public synchronized boolean isValid(X509Certificate[] certs)
	{
		RxLogWriter.LOG.trace("CertificateValidator " + this + " isValid keystore:" + m_KeyStore);
		
		// search in keystore for given certificate
		
		int foundCerts = 0;
		
		// An empty array skips the loop and returns true, since 0 is not less than 0; a null array
		// throws before any try block is entered.
		for (X509Certificate cert : certs)
		{
			try
			{
				// Find the same certificate entry in keystore.
				
				Enumeration<String> iter = m_KeyStore.aliases();

				// The aliases are enumerated afresh for each presented certificate.
				boolean found1 = false;
	
				while (iter.hasMoreElements()) 
				{
					String alias = iter.nextElement();
					
					Certificate trusted_cert = m_KeyStore.getCertificate(alias);
					// Aliases with no certificate entry are skipped rather than failing the check.
					if (trusted_cert == null)
					{
						RxLogWriter.LOG.debug("No trusted certificate installed in given alias: " + alias + ". This is likely to happen when you have an invalid external server certificate in use");		
						continue;
					}
					
					X509Certificate x509cert = CSRTools.convertCert(trusted_cert);
					
					RxLogWriter.LOG.debug("CertificateValidator: checking remote cert: \n\t"
							+ cert.getSubjectDN() + ", "
							+ cert.getIssuerDN()
							+ ",\n\t cert pubkey:" + CSRTools.getKeyHash(cert.getPublicKey())
							+ "\n with local cert: \n\t"
							+ x509cert.getSubjectDN() + ", "
							+ x509cert.getIssuerDN()
							+ ",\n\t cert pubkey:" + CSRTools.getKeyHash(x509cert.getPublicKey()) + "\n");
					
					// Certificates are matched by their hash codes.
						
					if (trusted_cert.hashCode() == cert.hashCode())
					{
						try
						{
							// Only the presented certificate's dates are checked. If it is expired
							// or not yet valid it does not count, the scan moves to the next
							// alias, and if no later alias matches the chain is rejected.
							cert.checkValidity();
						}
						catch (Exception e)
						{
							RxLogWriter.LOG.debug("CertificateValidator: found trusted cert but it's expired: "+ cert.getSubjectDN() +", "+ x509cert.getIssuerDN() +", validFrom:"+ cert.getNotBefore() +", validTill:"+ cert.getNotAfter() +",  cert pubkey:" + CSRTools.getKeyHash(cert.getPublicKey()));
							continue;
						}
						
						RxLogWriter.LOG.debug("CertificateValidator: found trusted cert: ,\n\t cert pubkey:" + CSRTools.getKeyHash(x509cert.getPublicKey()) + " " + cert.getSubjectDN() + ", "+ x509cert.getIssuerDN());
						
						// The break keeps this count at most one per presented certificate, so it
						// reaches certs.length only when each one matched.
						foundCerts++;
						found1 = true;
						break;
					}				
				}

				if (!found1)
				{
					RxLogWriter.LOG.debug("CertificateValidator: not found cert: ,\n\t cert pubkey:" + CSRTools.getKeyHash(cert.getPublicKey()) + " " + cert.getSubjectDN() + ", "+ cert.getIssuerDN());				
					return false;
				}
			}
			catch (Exception e)
			{
				// Any exception rejects the chain, such as the KeyStoreException from a keystore
				// that was never loaded, or a null keystore.
				RxLogWriter.LOG.catching(e);
				return false;
			}
		}
		
		if (foundCerts < certs.length)
		{
			RxLogWriter.LOG.debug("CertificateValidator: all trusted certs not found");				
			return false;
		}
		
		RxLogWriter.LOG.debug("CertificateValidator: all trusted certs found");				
		
		return true;
	}
	
	/*
	 * Searches the cause chain of the given exception for a certificate validation rejection
	 * and returns it as a new exception; otherwise returns the given exception.
	 */
	
	public static Exception getException(Exception e)
	{
		// Starts from the cause, so a rejection exception passed in as e is returned unchanged
		// unless its own causes hold one. For a RemoteException wrapping an SSLHandshakeException
		// that wraps a client rejection, the result is a new
		// CertificateClientValidationRejectedException with the same message. Building the server
		// variant also writes a debug log line.
		Throwable eo = e.getCause();
		
		while (eo != null)
		{
			if (eo instanceof CertificateClientValidationRejectedException)
				return new CertificateClientValidationRejectedException(eo.getMessage());
			
			if (eo instanceof CertificateServerValidationRejectedException)
				return new CertificateServerValidationRejectedException(eo.getMessage());
			
			eo = eo.getCause();
		}
		
		return e;
	}

	public KeyStore getKeystore()
	{
		return m_KeyStore;
	}

	public String getKeystorePassword()
	{
		return m_Password;
	}

}
