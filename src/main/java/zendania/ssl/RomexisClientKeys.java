/*
 * Manages the client's RSA key pair, its certificate signing request and the PKCS#12 keystore
 * built from them. init either reloads a signed request saved on disk together with the Base64 key
 * pair kept in the key vault, or generates fresh keys and a request and stores the keys in the
 * vault. After certificates arrive, setServerCertificate and the inherited client certificate feed
 * updateKeystore, and saveClientKeystore writes the result to disk. initFromKeyStore reloads such
 * a keystore and isAllValid cross-checks it. The password and file paths are static and shared by
 * every instance, so they should be set before init or any save.
 */
package zendania.ssl;

import java.io.File;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import ralradex.tools.FileTools;
import ralradex.tools.KeyVaultPKCS12;
import ralradex.tools.RxIniReader;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.RxProperties;

/**
 * Holds client-side cryptographic material for
 * Romexis client.
 * 
 * This class holds sensitive data & thus its
 * lifetime should be kept to minimum.
 */
public class RomexisClientKeys extends RomexisBaseKeys {
	
	/**
	 * Request built by createCSR from the current key pair; it is never written to disk here and
	 * is only returned by getCSR.
	 */
	private PKCS10CertificationRequest m_csr; 
	/**
	 * Signed request, set either from the file by readCSR or from bytes by setSignedCSR; init
	 * treats a readable file as the sign that stored keys exist.
	 */
	private PKCS10CertificationRequest m_csr_signed;
	/**
	 * Stored by updateKeystore as a trusted entry and as the second element of the private key
	 * chain; isAllValid returns false while it is null.
	 */
	protected X509Certificate m_server_cert;
			
	//Romexis.exe and planlinkproxy.jar have different folders for keystore
	/** romexis keyvault file */
	public final static String CLIENT_KEYSTORE_FILENAME = "keyvault_client.p12";
	/** base path of the client keyvault folders */
	public final static String KEYSTORE_PATH_BASE = System.getenv("ProgramData") + FileTools.getFileSeparator() + "Taltalor" + FileTools.getFileSeparator() + "Romexis" + FileTools.getFileSeparator();
	/** romexis client keyvault path */
	public final static String KEYSTORE_PATH_ROMEXIS = KEYSTORE_PATH_BASE + "Client" + FileTools.getFileSeparator();
	/** admin client keyvault path */
	public static String KEYSTORE_PATH_ADMIN = KEYSTORE_PATH_BASE + "Admin" + FileTools.getFileSeparator();
	/** mpr client client keyvault path */
	public final static String KEYSTORE_PATH_MPR_CLIENT = KEYSTORE_PATH_BASE + "MPRClient"+ FileTools.getFileSeparator();
	/** planlinkproxy client keyvault path */
	public final static String KEYSTORE_PATH_PLAN_LINK_PROXY = KEYSTORE_PATH_BASE + "PlanLinkProxy" + FileTools.getFileSeparator();
	/** dx loader client keyvault path */
	public final static String KEYSTORE_PATH_DX_LOADER = KEYSTORE_PATH_BASE + "DxLoader" + FileTools.getFileSeparator();
	/** keyvault file. Keys stored on the file*/
	public static String KEYSTORE_FILE = RxProperties.getStrProperty(RxProperties.KEY_S_KEYSTORE_NAME, CLIENT_KEYSTORE_FILENAME);
	/** signed certificate request file */
	private static String CLIENT_SIGNED_CSR = "rx_signed_csr.pem";
	
	/**
	 * Relative path handed to RxTools.locateConfigFile to find the ini file that holds the
	 * password under CLIENT_PROPERTIES_KEYVAULT_PWD.
	 */
	public final static String CLIENT_PROPERTIES_FILE = "client/romexis_client.properties";
	private final static String CLIENT_PROPERTIES_KEYVAULT_PWD = "CLIENT_KEYVAULT_PWD";	
	/**
	 * Key vault aliases: the private key is kept as Base64 PKCS#8 bytes and the public key as
	 * Base64 X.509 bytes.
	 */
	private final static String CLIENT_KEYS_PRIVATE = "/client/ssl/private_key";
	private final static String CLIENT_KEYS_PUBLIC = "/client/ssl/public_key";
	private final static String CLIENT_CSR = "/client/ssl/csr";
	/**
	 * Cached password shared by all instances, filled lazily by getKeyStorePass or set directly by
	 * setKeyStorePassword; it protects both the private key entry and the keystore file.
	 */
	private static String m_clientKeyStorePass = null;
	
	
	
	/**
	 * Constructor.
	 */
	public RomexisClientKeys() {
		super();
		// Subject name used by createCSR; isAllValid also requires it to be non-null.
		m_name = CSRTools.createRomexisClientName();
		m_ServerOrClient = "CLIENT";
		// Overrides the base alias, so updateKeystore, initFromKeyStore and isAllValid all use the
		// client entry name.
		PRIV_KEY_ENTRY = "client_priv_key";
	}
	
	/**
	 * Load signed CSR & keys from the keyvault
	 * or init new private key & cert signing request
	 * @param jcaKeyvault w/ private keys
	 * @throws RomexisClientKeysException if failed
	 */
	public void init(KeyVaultPKCS12 jcaKeyvault) throws RomexisClientKeysException {		
		RxLogWriter.LOG.debug("init");
		// Clearing all state first means a failed load leaves no material from an earlier call.
		m_csr = null;
		m_csr_signed = null;
		m_server_cert = null;
		m_cert = null;
		m_Keypair = null;
		
		// The password is read before any key work, so a missing or empty ini value aborts init
		// with RomexisClientKeysException before keys are created.
		m_clientKeyStorePass = getKeyStorePass();
		if (!loadKeysAndCSR(jcaKeyvault)) {			
			// create new private key & cert signing request
			createKeys();
			createCSR();
			
			// Only the keys go to the vault; the new request stays in memory until setSignedCSR
			// saves its signed form.
			savePrivateKey(jcaKeyvault);			
		}
	}
		
	private boolean loadKeysAndCSR(KeyVaultPKCS12 jcaKeyvault) {
		try {
			// A null result means no signed request file was found, so new keys are generated.
			PKCS10CertificationRequest CSR = readCSR();
			if(CSR != null) {
				m_csr_signed = CSR;
				setKeyPair(loadKeys(jcaKeyvault)); //load keys from the intial keyvault file
				return true;
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error(e);
		}
		// Any failure resets the partial state, so init starts over with fresh keys.
		m_csr_signed = null;
		m_Keypair = null;
		m_keystore = null;
		return false;
	}
	
	public void createCSR() {
		// Needs m_Keypair to be set already, either by createKeys or by loading from the vault.
		m_csr = CSRTools.createCSR(m_name, m_Keypair);
	}
	
	public PKCS10CertificationRequest getCSR() {
		return m_csr;
	}
	
	public PKCS10CertificationRequest getSignedCSR() {
		return m_csr_signed;
	}
	
	public void setServerCertificate(X509Certificate cert) {
		m_server_cert = cert;
	}
	
	/**
	 * Update local client keystore.
	 * Adds following entries:
	 * server certificate 	<signed server certificate>
	 * PRIV_KEY_ENTRY 		<client private key> + <client certificate> (+ <server certificate>)
	 * CLIENT_CERT 			<client certificate>
	 * 
	 * NOTE: keystore password is the same as in config file
	 */
	public void updateKeystore() {	
		RxLogWriter.LOG.debug("updateKeystore");
		// Created lazily when neither initFromKeyStore nor an earlier call has supplied a
		// keystore.
		if (m_keystore == null)
			createKeyStore();
	
		try {			
			if (m_server_cert != null) {
				// store server cert in client keystore
				KeyStore.TrustedCertificateEntry serverEntry = new KeyStore.TrustedCertificateEntry(m_server_cert);
				// Fixed alias that initFromKeyStore reads back.
				m_keystore.setEntry("server_certificate_ev5w3k7qgwmdzy3p", serverEntry, null);
			}
			
			// Without a client certificate, only the server entry is written.
			if(m_cert != null) {
				KeyStore.PrivateKeyEntry entry = null;
				// The chain starts with the client certificate; the server certificate follows
				// when present, matching the signature check in isAllValid.
				if(m_server_cert == null) {
					//client only
					entry = new KeyStore.PrivateKeyEntry(m_Keypair.getPrivate(),
							new X509Certificate[]{ m_cert });
				}else {
					//client+server
					entry = new KeyStore.PrivateKeyEntry(m_Keypair.getPrivate(),
							new X509Certificate[]{ m_cert, m_server_cert });
				}
					
				// The entry uses the same password as the keystore file; if the password is null,
				// the failure ends in the catch below and the entry is not written.
				m_keystore.setEntry(PRIV_KEY_ENTRY, entry, new KeyStore.PasswordProtection(m_clientKeyStorePass.toCharArray()));
				//store only client cert
				KeyStore.TrustedCertificateEntry clientEntry = new KeyStore.TrustedCertificateEntry(m_cert);
				m_keystore.setEntry("CLIENT_CERT", clientEntry, null);
				
			}
		}
		catch (Exception e) {
			// Failures are only logged, so the caller cannot tell whether the keystore was
			// updated.
			RxLogWriter.LOG.error(e);
		}		
	}
	
	/**
	 * Save m_keystore to <KEYSTORE_FILE>
	 */
	public void saveClientKeystore() {		 
		// Uses the current KEYSTORE_FILE, which setKeyStoreFilename may have redirected.
		saveClientKeystore(KEYSTORE_FILE);
		RxLogWriter.LOG.debug("client certificate keystore saved to " + KEYSTORE_FILE);
	}
		
	/**
	 * Save local keystore to given file
	 */
	public void saveClientKeystore(String filename) {
		writeKeyStore(m_keystore, filename, m_clientKeyStorePass);
	}
	
	/**
	 * Init server cert, client cert & keys from the given keystore
	 * @param clientSSLKeyStore keystore to read from
	 * @param kspassword password of the private key entry
	 * @return true if the client private key entry was found
	 */
	public boolean initFromKeyStore(KeyStore clientSSLKeyStore, String kspassword) {
		// The given keystore is adopted even if reading it fails below, so later updates and saves
		// work on it.
		m_keystore = clientSSLKeyStore;
		try {
			Certificate cert;
			// A missing server certificate only logs; the result depends solely on the private key
			// entry.
			cert = m_keystore.getCertificate("server_certificate_ev5w3k7qgwmdzy3p");
			if (cert != null)
				m_server_cert = CSRTools.convertCert(cert);
			else
				RxLogWriter.LOG.debug("Server cert missing in keystore");
			// If the alias holds another entry type, or the password is wrong or null, an
			// exception is raised and false is returned; the public key is taken from the entry's
			// leaf certificate.
			KeyStore.PrivateKeyEntry privEntry = (KeyStore.PrivateKeyEntry) m_keystore.getEntry(PRIV_KEY_ENTRY,new KeyStore.PasswordProtection(kspassword.toCharArray()));
			if (privEntry != null) {
				PrivateKey privKey = privEntry.getPrivateKey();
				PublicKey pubKey = privEntry.getCertificate().getPublicKey();
				m_Keypair = new KeyPair(pubKey,privKey);
				cert = privEntry.getCertificate();
				m_cert = CSRTools.convertCert(cert);
			}
			else {
				RxLogWriter.LOG.debug("Client cert missing in keystore");
				return false;
			}
		} 
		catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			return false;
		}


		return true;
	}
	
	/**
	 * @return true if all entities are initialized ok and 
	 * cert, server cert and keys all match
	 */
	public boolean isAllValid() {
		// All five fields must be set, so a keystore without a server certificate never passes.
		if (m_cert == null)
			return false;
		if (m_server_cert == null)
			return false;
		if (m_Keypair == null)
			return false;
		if (m_keystore == null)
			return false;
		if (m_name == null)
			return false;
		
		try {
			// check cert vs. server cert
			m_cert.verify(m_server_cert.getPublicKey());
		}
		catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			return false;
		}
		
		try {
			// check client's private key & cert against keystore
			KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) m_keystore.getEntry(PRIV_KEY_ENTRY, new KeyStore.PasswordProtection(m_clientKeyStorePass.toCharArray()));
			Certificate jcert = entry.getCertificate();
			PrivateKey priv_key = entry.getPrivateKey();
			PublicKey pub_key = jcert.getPublicKey();
			KeyPair keypair = new KeyPair(pub_key, priv_key);			
			X509Certificate cert = (X509Certificate) jcert;
			// Throws CertificateEncodingException when m_cert cannot be encoded, which makes the
			// check return false.
			new JcaX509CertificateHolder(m_cert).getSubject();
					
			if (!m_Keypair.getPrivate().equals(keypair.getPrivate())) {
				RxLogWriter.LOG.debug("PrivateKey doesn't match with keystore");
				return false;
			}
			if (!m_Keypair.getPublic().equals(keypair.getPublic())) {
				RxLogWriter.LOG.debug("PublicKey doesn't match with keystore");
				return false;
			}
		}
		catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException | CertificateEncodingException e) {
			RxLogWriter.LOG.catching(e);
			return false;
		}		
		
		RxLogWriter.LOG.debug("Client keys and certs match with keystore");
		return true;
	}
		
	/**
	 * Assign signed cert to local data
	 * @param signedRequest - signed or rejected of teh csr
	 */
	public void setSignedCSR(byte[] signedRequest) {		
		try {
			// If parsing throws, the previous signed request is kept; if only the write fails, the
			// new value is held in memory but the next init will not find it on disk.
			m_csr_signed = new PKCS10CertificationRequest(signedRequest);
			CSRTools.writeObject(m_csr_signed, CLIENT_SIGNED_CSR);
		}
		catch (IOException e) {		
			RxLogWriter.LOG.catching(e);
		}
	}
	
	/** return the keystore pass. Read from the .ini file on demand */
	public static String getKeyStorePass() throws RomexisClientKeysException {
		// After the first successful read the ini is never read again; only setKeyStorePassword
		// replaces the value.
		if(m_clientKeyStorePass == null) {
			m_clientKeyStorePass = readKeystorePass();
		}
		return m_clientKeyStorePass;
	}
	
	/** read the keystore password from the client ini file */
	private static String readKeystorePass() throws RomexisClientKeysException {
		String pass = "";
		RxIniReader clientProps = null;
		File file = RxTools.locateConfigFile(CLIENT_PROPERTIES_FILE, "Romexis.jar");
		try {
			// Any failure opening the ini, errors included, is wrapped with its cause.
			clientProps = new RxIniReader(file.getAbsolutePath());
		}
		catch (Throwable e) {
			throw new RomexisClientKeysException(RomexisClientKeysException.MSG, e);
		}
		pass = RxIniReader.getParameter(clientProps, null, CLIENT_PROPERTIES_KEYVAULT_PWD, "");
		// A missing value and an empty value both throw, so the returned password is never empty.
		if (pass != null && (!pass.isEmpty())) {
			return pass;
		}		
		throw new RomexisClientKeysException(RomexisClientKeysException.MSG);
	}
	
	
	/**
	 * Save private and public key as Base64 encoded strings
	 */
	private void savePrivateKey(KeyVaultPKCS12 jcaKeyvault) {
		try{
		//export keys to holder
			jcaKeyvault.setKey(CLIENT_KEYS_PRIVATE, Base64.getEncoder().encodeToString (m_Keypair.getPrivate().getEncoded()));
			jcaKeyvault.setKey(CLIENT_KEYS_PUBLIC, Base64.getEncoder().encodeToString (m_Keypair.getPublic().getEncoded()));
		}catch(Exception e) {
			RxLogWriter.LOG.error(e);
		}
	}
	
	/**
	 * Load the RSA keypair from the keyvault.
	 * @return the keypair, or null if no keys are stored or loading failed
	 */
	private KeyPair loadKeys(KeyVaultPKCS12 jcaKeyvault) {
		try{
			// Only RSA keys are handled; other key types fail to decode and give null.
			KeyFactory kf = KeyFactory.getInstance("RSA");
			// If neither alias exists, null is returned without an error; any decoding failure is
			// logged and also gives null.
			if(jcaKeyvault.keyExists(CLIENT_KEYS_PRIVATE) || jcaKeyvault.keyExists(CLIENT_KEYS_PUBLIC)) {
				String privateKeyStr = jcaKeyvault.getKey(CLIENT_KEYS_PRIVATE);
				String publicKeyStr = jcaKeyvault.getKey(CLIENT_KEYS_PUBLIC);
				// Reverses the Base64 PKCS#8 and X.509 encodings written by savePrivateKey.
				PKCS8EncodedKeySpec keySpecPKCS8 = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKeyStr));
				PrivateKey privKey = kf.generatePrivate(keySpecPKCS8);
				X509EncodedKeySpec keySpecX509 = new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyStr));
				RSAPublicKey pubKey = (RSAPublicKey) kf.generatePublic(keySpecX509);				
				return new KeyPair(pubKey, privKey);
			}
		}catch(Exception e) {
			RxLogWriter.LOG.error(e);
		}
		return null;
	}

	/** remove the keypair from the keyvault and the signed csr file */
	public void deleteCSRAndkeys(KeyVaultPKCS12 jcaKeyvault) {
	    try {
	    	// Each vault entry is removed only if present; deleting the request file as well makes
	    	// the next init generate new keys.
	    	if(jcaKeyvault.keyExists(CLIENT_KEYS_PRIVATE))
	    		jcaKeyvault.removeKey(CLIENT_KEYS_PRIVATE);
	    	if(jcaKeyvault.keyExists(CLIENT_KEYS_PUBLIC))
	    		jcaKeyvault.removeKey(CLIENT_KEYS_PUBLIC);
        	
			// Relative to the working directory unless setKeyStoreFilename has added a folder
			// prefix.
			File file = new File(CLIENT_SIGNED_CSR);
	        if (file.exists()){
	        	file.delete();
	        }
	        
	    } catch(Exception e) {
	    	RxLogWriter.LOG.error(e);
	    }
	}
	
	
	/**
	 * Read signed CSR from file
	 * @return null if not found, otherwise signed CSR
	 */
	@Override
	public PKCS10CertificationRequest readCSR() {
		// readObject returns an Object, so the cast assumes the file holds a PKCS#10 request.
		return (PKCS10CertificationRequest)CSRTools.readObject(CLIENT_SIGNED_CSR);
	}
	
	
	/**
	 * Read server-side certificate from file
	 * @return null if not found, otherwise server-side certificate
	 */
	public X509Certificate readServerCertificate() {
		File clientPath = RxTools.findClientFile("client");
		// When no client folder is found there is no certificate to read.
		if(clientPath == null)
			return null;
		Object obj = CSRTools.readServerCertificateFromClientFolder(clientPath.getPath());
		if(obj != null) {
			// Asks for the provider by the name "BC", so the BouncyCastle provider must be
			// registered.
			JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider("BC");
			try {
	    		return converter.getCertificate((X509CertificateHolder)obj);
		    } catch (CertificateException e) {
		    	
				RxLogWriter.LOG.error(e);
				return null;
		    }
		}
		return null;
	}
	
	public static void setKeyStorePassword(String keyStorePassword) {
		m_clientKeyStorePass = keyStorePassword;
		
	}
	
	public static void setKeyStoreFilename(String path, String fileName) { //just set keystore file path if it has not been set already
		// Acts only while KEYSTORE_FILE still equals the default name. For example, path "dir/"
		// with "k.p12" gives "dir/k.p12" and "dir/rx_signed_csr.pem". The path is joined without a
		// separator, so it must already end with one. A null path changes only the keystore name
		// and leaves the request file path relative.
		if(RomexisClientKeys.KEYSTORE_FILE.equals(CLIENT_KEYSTORE_FILENAME)) {
			if(path == null) {
				KEYSTORE_FILE = fileName;
			} else  {
				FileTools.ensureDirExists(path, true);
				KEYSTORE_FILE = path + fileName;
				CLIENT_SIGNED_CSR = path + CLIENT_SIGNED_CSR;
			}
		}
	}
}
