/*
 * Pairs a stored keystore entry with the certificates that belong to it, and converts its private
 * key between stored bytes and a java.security PrivateKey. setPrivateKey accepts only RSA keys in
 * PKCS#8 encoding and stores their encoded bytes. Those bytes are the form getPrivateKey decodes
 * with an RSA KeyFactory, so a key set here can be read back. The static predicates select
 * certificates by the type codes in CCertificate, for filtering certificate lists.
 */
package ralradex.types;

import java.io.Serializable;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;
import java.util.function.Predicate;

import ralradex.melmetra.Certificate;
import ralradex.melmetra.KeystoreEntry;

/**
 * Class represent KeyStore in GUI and Rx Server
 * 
 */
public class CKeyStoreEntry implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** KeyStore from Rx Server */
	private KeystoreEntry m_keystoreEntry;
	/** list of all certificates from Rx Server */
	private List<Certificate> m_certificates;

	/**
	 * Default constructor
	 */
	public CKeyStoreEntry ()
	{
		// Creates an empty entry but leaves the certificate list null, so getCertificateChainName
		// needs setCertificates to be called first.
		this.m_keystoreEntry = new KeystoreEntry ();
	}
	
	/**
	 * Constructor with KeyStore, and list of all certificates possibly with CSR request
	 * @param e
	 * @param certificates
	 */
	public CKeyStoreEntry (KeystoreEntry e, List<Certificate> certificates)
	{
		this.m_keystoreEntry = e;
		this.m_certificates = certificates;
	}
	
	/**
	 * @param keystoreEntry the keystoreEntry to set
	 */
	public void setKeystoreEntry (KeystoreEntry keystoreEntry)
	{
		this.m_keystoreEntry = keystoreEntry;
	}

	/**
	 * @return the keystoreEntry
	 */
	public KeystoreEntry getKeystoreEntry ()
	{
		return this.m_keystoreEntry;
	}
	
	/**
	 * @return the certificates
	 */
	public List<Certificate> getCertificates ()
	{
		return this.m_certificates;
	}

	/**
	 * @param certificates the certificates to set
	 */
	public void setCertificates (List<Certificate> certificates)
	{
		this.m_certificates = certificates;
	}

	/**
	 * @return the alias
	 */
	public String getAlias ()
	{
		return this.m_keystoreEntry.getAlias ();
	}

	/**
	 * @param alias the alias to set
	 */
	public void setAlias (String alias)
	{
		this.m_keystoreEntry.setAlias (alias);
	}
	
	/**
	 * @return the privateKey
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchAlgorithmException 
	 */
	public PrivateKey getPrivateKey() throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		String algorithm = "RSA";
		KeyFactory keyFactory = KeyFactory.getInstance (algorithm);
		// Treats the stored bytes as a PKCS#8 structure; bytes that are not a valid RSA PKCS#8 key
		// make generatePrivate throw InvalidKeySpecException.
		return keyFactory.generatePrivate (new PKCS8EncodedKeySpec(m_keystoreEntry.getPrivateKey ()));
	}

	/**
	 * @param privateKey the privateKey to set
	 */
	public void setPrivateKey (PrivateKey privateKey) throws NullPointerException, IllegalArgumentException
	{
		if (privateKey == null)
		{
			throw new NullPointerException ("PrivateKey must not be null");
		}
		
		// Algorithm names are compared case-insensitively, so "rsa" passes, while a key from an EC
		// key pair reports "EC" and is rejected before anything is stored.
		if ((privateKey.getAlgorithm () == null) || (!privateKey.getAlgorithm ().equalsIgnoreCase ("RSA")))
		{
			throw new IllegalArgumentException ("Only private keys generated with 'RSA' algorithm supported,"
					+ " algorithm was "+privateKey.getAlgorithm ());
		}
		
		// The format check ensures getEncoded returns PKCS#8 bytes, the only layout getPrivateKey
		// can read back.
		if ((privateKey.getFormat () == null) || !(privateKey.getFormat ().equalsIgnoreCase ("PKCS#8")))
		{
			throw new IllegalArgumentException ("Only private keys encoded according to PKCS#8 supported,"
					+ " encoding format was "+privateKey.getFormat ());
		}
		
		this.m_keystoreEntry.setPrivateKey (privateKey.getEncoded ());
	}

	public String getCertificateChainName ()
	{
		StringBuilder sb = new StringBuilder ();
		// Puts one subject name per line, each followed by the platform line separator: two
		// certificates A and B give "A" + sep + "B" + sep, and an empty list gives an empty
		// string.
		for (Certificate cert: getCertificates())
		{
			sb.append (cert.getSubjectName ());
			sb.append(System.lineSeparator());
		}
		return sb.toString ();
	}
	
	/**
	 * Copy object contents from the updated version of the same object 
	 *
	 * @param updatedEntry object to copy data to the instance
	 */
	public void updateContents (CKeyStoreEntry updatedEntry)
	{
		if (updatedEntry == null)
			return;

		// References are taken over, not copied, so afterwards both objects share the same entry
		// and list, and changes made through one show in the other.
		m_keystoreEntry = updatedEntry.m_keystoreEntry;
		m_certificates = updatedEntry.m_certificates;
	}
	
	public static Predicate<Certificate> buildAPIPredicate() {
		// Matches API server and API truststore certificates, types 6 and 7.
		return c -> c.getCertificateType() == CCertificate.CERTIFICATE_TYPE_API_SERVER_CERT ||
				c.getCertificateType() == CCertificate.CERTIFICATE_TYPE_API_TRUSTSTORE_CERT;
	}

	public static Predicate<Certificate> buildDicomPredicate() {
		// Matches keystore and truststore certificates, types 1 and 2; CSR requests and RMI
		// certificates (types 3 to 5) are matched only by buildAllPredicate.
		return c -> c.getCertificateType() == CCertificate.CERTIFICATE_TYPE_KEYSTORE ||
				c.getCertificateType() == CCertificate.CERTIFICATE_TYPE_TRUSTSTORE;
	}

	public static Predicate<Certificate> buildAllPredicate() {
		return c -> true;
	}

}
