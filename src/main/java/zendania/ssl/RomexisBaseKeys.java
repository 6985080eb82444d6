/*
 * Common part of the client's and the server's SSL key material: the subject name, the RSA key
 * pair, the own certificate and the PKCS#12 keystore they are put in, plus the alias of the
 * private key entry, which each subclass sets in its constructor. Failures to create keys or the
 * keystore are logged and leave the field null, which the subclasses' validity checks catch.
 */
package zendania.ssl;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import ralradex.tools.RxLogWriter;

public abstract class RomexisBaseKeys
{
	/** Alias of the private key entry in the keystore; set by the subclass. */
	protected String PRIV_KEY_ENTRY = "priv_key";
	/** "CLIENT" or "SERVER", for log lines. */
	protected String m_ServerOrClient;
	/** Subject name of the own certificate. */
	protected X500Name m_name;
	protected KeyPair m_Keypair;
	protected X509Certificate m_cert;
	protected KeyStore m_keystore;

	public RomexisBaseKeys()
	{
	}

	/**
	 * Generates a new 2048-bit RSA key pair into m_Keypair; on failure it stays null.
	 */
	protected void createKeys()
	{
		try
		{
			m_Keypair = CSRTools.generateKeys();
		}
		catch (Exception e)
		{
			m_Keypair = null;
			RxLogWriter.LOG.error(m_ServerOrClient + ": failed to create keys", e);
		}
	}

	/**
	 * Makes m_keystore a new, empty PKCS#12 keystore; on failure it stays null.
	 */
	protected void createKeyStore()
	{
		try
		{
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			m_keystore = ks;
		}
		catch (Exception e)
		{
			m_keystore = null;
			RxLogWriter.LOG.error(m_ServerOrClient + ": failed to create keystore", e);
		}
	}

	/**
	 * The signed certificate request kept on disk, or null when there is none.
	 */
	public abstract PKCS10CertificationRequest readCSR();

	/**
	 * Writes the key pair as PEM files named after the role, e.g. client_priv.pem and
	 * client_pub.pem, for diagnosing key problems.
	 */
	public void dumpKeys()
	{
		String role = String.valueOf(m_ServerOrClient).toLowerCase();
		CSRTools.writeObject(m_Keypair.getPrivate(), role + "_priv.pem");
		CSRTools.writeObject(m_Keypair.getPublic(), role + "_pub.pem");
	}

	/**
	 * Saves the keystore to the file, protected by the password; a failure is logged.
	 */
	protected void writeKeyStore(KeyStore keystore, String filename, String password)
	{
		try (OutputStream out = new FileOutputStream(filename))
		{
			keystore.store(out, password.toCharArray());
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error(m_ServerOrClient + ": failed to save keystore to " + filename, e);
		}
	}

	public KeyStore getKeyStore()
	{
		return m_keystore;
	}

	public X509Certificate getCertificate()
	{
		return m_cert;
	}

	public void setCertificate(X509Certificate cert)
	{
		m_cert = cert;
	}

	public void setKeyPair(KeyPair keyPair)
	{
		m_Keypair = keyPair;
	}

	public void setName(X500Name name)
	{
		m_name = name;
	}
}
