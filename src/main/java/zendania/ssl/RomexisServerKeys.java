/*
 * Keeps the server's key pair, its own certificate and a keystore fetched through an
 * IKeyStoreProvider, and uses them to sign client CSRs and issue client certificates. init clears
 * all state, creates keys, builds the certificate from them and then reloads m_keystore from the
 * provider. loadKeyStore instead fetches the stored entry and rebuilds m_Keypair, m_cert and
 * m_name from it through setKeystore. isAllValid checks that these in-memory fields agree with the
 * keystore entry under the fixed server alias, and every keystore access in this class uses
 * SERVER_CERT_KEYSTORE_PASS.
 */
package zendania.ssl;

import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import ralradex.iserver.KeyNotFoundException;
import ralradex.iserver.KeyVaultNotAccessibleException;
import ralradex.tools.RxLogWriter;

public class RomexisServerKeys extends RomexisBaseKeys
{
  protected String CLIENT_CERT_ALIAS;
  /**
   * Source of the server keystore; it is set only by the provider constructor, and updateKeystore,
   * loadKeyStore, regenerateCertificates and addTrustedCertificate all dereference it.
   */
  private IKeyStoreProvider m_KeyStoreProvider;
  public static final String CLIENT_CERT_NAME_PREFIX = "client";
  /**
   * Generated once when the class loads, so every entry written or read in one JVM run shares this
   * password, and a keystore saved by saveServerKeystore needs the value from the run that wrote
   * it.
   */
  public static final String SERVER_CERT_KEYSTORE_PASS = UUID.randomUUID().toString();

  public RomexisServerKeys()
  {
    super();
    PRIV_KEY_ENTRY = "server_priv_key";
    CLIENT_CERT_ALIAS = "client_cert";
    m_ServerOrClient = "SERVER";
    // Start-up name; setKeystore replaces it with the subject of a loaded certificate when the two
    // differ.
    m_name = CSRTools.createRomexisServerName();
  }

  public RomexisServerKeys(final IKeyStoreProvider KeyStoreProvider)
  {
    // Runs the default setup first so the entry name, role and name are in place before the
    // provider is stored.
    this();
    this.m_KeyStoreProvider = KeyStoreProvider;
  }

  public void createServerCertificate()
  {
    try
    {
      // Needs m_Keypair from createKeys, as init provides; any exception here or in updateKeystore
      // is only logged, so callers learn of failure through isAllValid rather than a throw.
      m_cert = CSRTools.createCACert(m_Keypair, m_name);
      // Only refreshes m_keystore; m_Keypair and m_cert stay as created here and are not read back
      // from the provider.
      updateKeystore();
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.error(e);
    }
  }

  public void saveServerKeystore(final String filename)
      throws KeyVaultNotAccessibleException, KeyNotFoundException
  {
    // Writes the current m_keystore with the per-run password.
    writeKeyStore(m_keystore, filename, SERVER_CERT_KEYSTORE_PASS);
  }

  /**
   * Parses DER bytes, signs with the server key pair and checks the result against the public key
   * and m_cert before returning its encoding; an IOException yields an empty array, not null.
   */
  public byte[] signCSR(final byte[] csr)
  {
    try
    {
      final PKCS10CertificationRequest req = new PKCS10CertificationRequest(csr);
      final PKCS10CertificationRequest signed = CSRTools.signCSR(req, m_Keypair);
      final byte[] signedEncoded = signed.getEncoded();

      CSRTools.validateSignature(signedEncoded, m_Keypair.getPublic(), m_cert);

      return signedEncoded;
    }
    catch (final IOException e)
    {
      RxLogWriter.LOG.catching(e);
    }
    return new byte[0];
  }

  /**
   * Signs without encoding or the signature check done by the byte-array form.
   */
  public PKCS10CertificationRequest signCSR(final PKCS10CertificationRequest csr)
  {

    final PKCS10CertificationRequest signed = CSRTools.signCSR(csr, m_Keypair);

    return signed;
  }

  /**
   * Returns null when the bytes cannot be parsed as a PKCS#10 request.
   */
  public X509Certificate createSignedCertificate(final byte[] csr)
  {
    try
    {
      final PKCS10CertificationRequest req = new PKCS10CertificationRequest(csr);
      final X509Certificate cert = createSignedCertificate(req);
      return cert;
    }
    catch (final IOException e)
    {
      RxLogWriter.LOG.catching(e);
    }
    return null;
  }

  public X509Certificate createSignedCertificate(final PKCS10CertificationRequest csr)
  {
    // Uses the server key pair and m_cert, so init or loadKeyStore must have filled them first.
    final X509Certificate signedCert = CSRTools.createCertificate(csr, m_Keypair, m_cert);
    return signedCert;
  }

  @Override
  public void dumpKeys()
  {
    CSRTools.writeObject(m_Keypair.getPrivate(), "rx_server_priv.pem");
    CSRTools.writeObject(m_Keypair.getPublic(), "rx_server_pub.pem");
  }

  public void dumpServerCert()
  {
    CSRTools.writeObject(m_cert, "rx_server_ca_cert.pem");
  }

  public static void dumpSignedCSR(final Object obj)
  {
    CSRTools.writeObject(obj, "rx_signed_csr.pem");
  }

  public static void dumpSignedCert(final Object obj)
  {
    CSRTools.writeObject(obj, "rx_signed_cert.pem");
  }

  @Override
  public PKCS10CertificationRequest readCSR()
  {
    // The cast means a file holding any other object type throws ClassCastException.
    final PKCS10CertificationRequest csr = (PKCS10CertificationRequest) CSRTools.readObject("rx_myrequest.csr");
    return csr;
  }

  @Override
  public KeyStore getKeyStore()
  {
    return m_keystore;
  }

  /**
   * Copies the server private key and certificate out of m_keystore into a fresh PKCS12 store
   * under the same alias and password; any exception, including a missing entry, is logged and
   * returns null.
   */
  public KeyStore getKeyStoreServer()
  {
    try
    {
      KeyStore keystore = KeyStore.getInstance("pkcs12");
      // Loading with null input initialises an empty keystore; setEntry would throw
      // KeyStoreException on an uninitialised one.
      keystore.load(null, null);
      
      Certificate cert = m_keystore.getCertificate("server_certificate_ev5w3k7qgwmdzy3p");
      Key key = (PrivateKey)m_keystore.getKey("server_certificate_ev5w3k7qgwmdzy3p", SERVER_CERT_KEYSTORE_PASS.toCharArray());
      // The chain holds only the server certificate itself.
      KeyStore.PrivateKeyEntry entry = new KeyStore.PrivateKeyEntry(((PrivateKey)key), new Certificate[] { cert });
      keystore.setEntry("server_certificate_ev5w3k7qgwmdzy3p", entry, new KeyStore.PasswordProtection(SERVER_CERT_KEYSTORE_PASS.toCharArray()));

      return keystore;
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.catching(e);
    }
    
    return null;
  }

  /**
   * Clearing first means isAllValid reports false if either step below fails; keys must exist
   * before the certificate is built from them.
   */
  public void init()
  {
    m_cert = null;
    m_keystore = null;
    m_Keypair = null;
    createKeys();
    createServerCertificate();
  }
  
  public void regenerateCertificates() throws RomexisServerKeysException, KeyVaultNotAccessibleException, KeyNotFoundException
  {
    // Reloads from the provider only when it reports that the entries under the server alias were
    // deleted; otherwise the in-memory keys stay as they are.
    if(m_KeyStoreProvider.deleteServerAndClientCertificates("server_certificate_ev5w3k7qgwmdzy3p")){
      // Load certificates to memory
      this.loadKeyStore();
    }
  }
  
  public void addTrustedCertificate(final X509Certificate certificate, final ClientCertificateRequestData resp)
  {
    // Stores the certificate with the serial from the request data, then reloads m_keystore so it
    // reflects the provider's updated store.
    m_KeyStoreProvider.addTrustedCertificate(certificate,resp.getSerial());

    updateKeystore();
  }

  public void setKeystore(final KeyStore ks, final String password)
  {
    // Assigned before anything is read, so m_keystore stays replaced even when a later step
    // throws.
    m_keystore = ks;
    try
    {
      final Certificate cert = m_keystore.getCertificate("server_certificate_ev5w3k7qgwmdzy3p");
      final Key key = (PrivateKey) m_keystore.getKey("server_certificate_ev5w3k7qgwmdzy3p", password.toCharArray());

      final PublicKey publicKey = cert.getPublicKey();

      // The public key comes from the stored certificate, so the pair matches what the keystore
      // advertises.
      m_Keypair = new KeyPair(publicKey, (PrivateKey) key);

      m_cert = CSRTools.toCertificate(cert.getEncoded());

      RxLogWriter.LOG.debug("================ " + m_ServerOrClient + " setKeystore  ===============");
      RxLogWriter.LOG.debug("KEYPAIR PUBLIC KEY: " + CSRTools.getKeyHash(m_Keypair.getPublic()));
      
      final X500Principal subjectDN = m_cert.getSubjectX500Principal();
      // The RFC1779 string is turned into an X500Name so it can be compared with m_name by string
      // form; a different subject replaces m_name.
      final X500Name name = new X500Name(subjectDN.getName("RFC1779"));

      if (m_name == null)
      {
        m_name = name;
      }
      else
      {
        if (!m_name.toString().equals(name.toString()))
        {
          RxLogWriter.LOG.debug("setKeystore: changing Name from \n" + m_name + "\n to : " + name);
          m_name = name;
        }
      }
      CSRTools.printCertInfo(null, m_cert, m_Keypair, m_ServerOrClient + " setKeystore");
      RxLogWriter.LOG.debug("================ " + m_ServerOrClient + " ===============");
    }
    catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException | CertificateEncodingException e)
    {
      // Listed checked exceptions are only logged, leaving m_Keypair, m_cert and m_name as far as
      // they were set.
      RxLogWriter.LOG.catching(e);
    }

  }

  public void updateKeystore()
  {
    m_keystore = m_KeyStoreProvider.loadKeyStore("server_certificate_ev5w3k7qgwmdzy3p", SERVER_CERT_KEYSTORE_PASS, false);
  }
  
  public boolean isAllValid() throws KeyVaultNotAccessibleException, KeyNotFoundException
  {
    // Each missing field yields false before any cryptographic check is attempted.
    if (m_cert == null)
    {
      return false;
    }

    if (m_Keypair == null)
    {
      return false;
    }

    if (m_keystore == null)
    {
      return false;
    }
    
    if ( m_name == null)
    {
      return false;
    }
    
    try
    {
      // Succeeds only if m_cert was signed with the held private key, i.e. it is self-signed by
      // this server.
      m_cert.verify(m_Keypair.getPublic());
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.catching(e);
      return false;
    }

    try
    {
      KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) m_keystore.getEntry("server_certificate_ev5w3k7qgwmdzy3p",
          new KeyStore.PasswordProtection(SERVER_CERT_KEYSTORE_PASS.toCharArray()));

      Certificate jcert = entry.getCertificate();
      PrivateKey priv_key = entry.getPrivateKey();
      PublicKey pub_key = jcert.getPublicKey();
      
      KeyPair keypair = new KeyPair(pub_key, priv_key);

      X509Certificate cert = (X509Certificate) jcert;
      // Taken from m_cert; once the equality check below passes it equals the stored certificate's
      // subject.
      X500Name name = new JcaX509CertificateHolder(m_cert).getSubject();

      // Compares the certificate, private key, public key and subject in turn; the first mismatch
      // is logged and returns false.
      if (m_cert.equals(cert) == false)
      {
        RxLogWriter.LOG.debug("Cert doesn't match with keystore");
        return false;
      }

      if (m_Keypair.getPrivate().equals(keypair.getPrivate()) == false)
      {
        RxLogWriter.LOG.debug("PrivateKey doesn't match with keystore");
        return false;
      }

      if (m_Keypair.getPublic().equals(keypair.getPublic()) == false)
      {
        RxLogWriter.LOG.debug("PublicKey doesn't match with keystore");
        return false;
      }

      if (m_name.equals(name) == false)
      {
        RxLogWriter.LOG.debug("Subject doesn't match with keystore");
        return false;
      }
    }
    catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException
        | CertificateEncodingException e)
    {
      RxLogWriter.LOG.catching(e);
      return false;
    }

    RxLogWriter.LOG.debug("Server keys and certs match with keystore");
    return true;
  }
  
  public void loadKeyStore()
      throws RomexisServerKeysException, KeyVaultNotAccessibleException, KeyNotFoundException
  {
    // Passes true to the provider, unlike updateKeystore; a null store becomes
    // RomexisServerKeysException, otherwise setKeystore rebuilds keys, certificate and name from
    // it.
    final String password = SERVER_CERT_KEYSTORE_PASS;
    
    // Load certificate
    m_keystore = m_KeyStoreProvider.loadKeyStore("server_certificate_ev5w3k7qgwmdzy3p", password, true);
    
    if (m_keystore == null)
    {
      throw new RomexisServerKeysException("Server certificate installation failed");
    }

    setKeystore(m_keystore, password);
  }
}
