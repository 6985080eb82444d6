/*
 * Builds X.509 distinguished names, RSA key pairs, PKCS#10 requests and certificates with
 * BouncyCastle, and offers helpers to parse them, store them as PEM files, check chains and log
 * their details. A typical flow makes a name, generates keys, creates a CSR, has an issuer re-sign
 * it with signCSR and then turns it into a certificate with createCertificate. That certificate's
 * issuer is a certificate from createCACert or createSelfSignedCert, or else the CSR subject
 * itself. The only shared state is two static name counters and the PEM file name constant.
 * createSelfSignedCert and createCACert add a BouncyCastle provider to Security, and
 * createCertificate later looks that provider up by the name BC.
 */
package zendania.ssl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Optional;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;
import javax.security.cert.CertificateException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509ExtensionUtils;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.jce.X509KeyUsage;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

/**
 * Helper methods for X.509 certificates and certificate signing requests
 * 
 */
public class CSRTools
{
  /**
   * Suffix for client common names, read and then incremented once per createRomexisClientName
   * call. The increment is a separate read and write, so concurrent callers can get the same
   * suffix.
   */
  static volatile int m_ClientCounter = 0;
  /**
   * Suffix for the fallback server common name. It advances on every createRomexisServerName call,
   * because the orElse argument is built before orElse runs.
   */
  static volatile int m_ServerCounter = 0;
  /**
   * File name of the server certificate PEM inside a client folder, appended by
   * readServerCertificateFromClientFolder. It is public and not final, so any code can reassign
   * it.
   */
  public static String SERVER_CERT_NAME = "rx_server_certificate.pem";
    
  /**
   * Create a Romexis client identity.
   */
  public static X500Name createRomexisClientName()
  {
    X500NameBuilder x500NameBld = new X500NameBuilder(BCStyle.INSTANCE);
    // The post-increment uses the counter's old value, so the first call in a process yields
    // RomexisClient_0 and the next yields RomexisClient_1. The counter is not persisted, so names
    // repeat after a restart.
    x500NameBld.addRDN(BCStyle.CN, "RomexisClient_" + m_ClientCounter++); // Client or server name, depending on if
                                                                          // client or server cert being generated
    x500NameBld.addRDN(BCStyle.OU, "Romexis"); // Organizational Unit (OU)
    x500NameBld.addRDN(BCStyle.O, "Example Group"); // Organization (O)
    x500NameBld.addRDN(BCStyle.L, "Example City"); // Location (L)
    x500NameBld.addRDN(BCStyle.ST, "Example City"); // State (ST)
    x500NameBld.addRDN(BCStyle.C, "Example City"); // Country (C)
    // The RDNs are added in this order, which fixes their order in the built name and in any
    // certificate made from it.
    x500NameBld.addRDN(BCStyle.EmailAddress, "notinuse.client@vendor.example");
    X500Name name = x500NameBld.build();

    return name;
  }

  /**
   * Create a Romexis server identity.
   */
  public static X500Name createRomexisServerName()
  {
    // The common name comes from the host name. The fallback string is still evaluated, so
    // m_ServerCounter grows on each call whatever the outcome.
    Optional<String> optionalName = Optional.of(RxTools.getHostName());

    X500NameBuilder x500NameBld = new X500NameBuilder(BCStyle.INSTANCE);
    x500NameBld.addRDN(BCStyle.CN, optionalName.orElse("RomexisServer_" + m_ServerCounter++)); // Client or server name, depending on if
                                                                                               // client or server cert being generated
    x500NameBld.addRDN(BCStyle.OU, "Romexis"); // Organizational Unit (OU)
    x500NameBld.addRDN(BCStyle.O, "Example Group"); // Organization (O)
    x500NameBld.addRDN(BCStyle.L, "Example City"); // Location (L)
    x500NameBld.addRDN(BCStyle.ST, "Example City"); // State (ST)
    x500NameBld.addRDN(BCStyle.C, "Example City"); // Country (C)
    x500NameBld.addRDN(BCStyle.EmailAddress, "notinuse.server@vendor.example");
    X500Name name = x500NameBld.build();

    return name;
  }
  
  /**
   * Builds a subject name with caller-chosen CN and OU plus fixed O, L, ST, C and email values.
   * getClientFromCSR and getClientFromCertificate read the OU back, and the two Name methods read
   * the CN.
   */
  public static X500Name createName(String commonName, String orgUnit)
  {
    X500NameBuilder x500NameBld = new X500NameBuilder(BCStyle.INSTANCE);
    x500NameBld.addRDN(BCStyle.CN, commonName); // Client or server name, depending on if client or server cert being generated
    x500NameBld.addRDN(BCStyle.OU, orgUnit); // Organizational Unit (OU)
    x500NameBld.addRDN(BCStyle.O, "Example Group"); // Organization (O)
    x500NameBld.addRDN(BCStyle.L, "Example City"); // Location (L)
    x500NameBld.addRDN(BCStyle.ST, "Example City"); // State (ST)
    x500NameBld.addRDN(BCStyle.C, "Example City"); // Country (C)
    x500NameBld.addRDN(BCStyle.EmailAddress, "notinuse@vendor.example");
    // A fresh random UUID as SERIALNUMBER makes every name unique, even for two calls with the
    // same commonName and orgUnit.
    x500NameBld.addRDN(BCStyle.SERIALNUMBER, generateUUID());
    X500Name name = x500NameBld.build();

    return name;    
  }
  
  /**
   * Returns the 36-character text form of a random UUID, for example 8-4-4-4-12 hex digits joined
   * by hyphens.
   */
  private static String generateUUID()
  {
    String uuid = UUID.randomUUID().toString();
    return uuid;
  }
  
  /**
   * Parses DER-encoded request bytes and returns the first value of the first subject RDN of the
   * given type as a string. For a request built from createName("pc1", "ward"), asking for
   * BCStyle.OU gives "ward". Only an IOException from parsing is caught; it is logged and turned
   * into an empty string.
   */
  public static String getAttributeValueFromCSR(byte[] csr, ASN1ObjectIdentifier type)
  {
    try
    {
      PKCS10CertificationRequest temp = new PKCS10CertificationRequest(csr);
      X500Name x500name = temp.getSubject();
      // getRDNs returns every RDN of that type, and only element zero and its first value are
      // read, so any later values of the same type are ignored.
      return x500name.getRDNs(type)[0].getTypesAndValues()[0].getValue().toString();
    }
    catch (IOException e)
    {
      RxLogWriter.LOG.error(e);
    }
    
    return "";
  }

  /**
   * Reads the OU attribute, which createName fills from its orgUnit argument.
   */
  public static String getClientFromCSR(byte[] csr)
  {
    return getAttributeValueFromCSR(csr, BCStyle.OU);
  }
  
  /**
   * Same OU lookup as getClientFromCSR, but on encoded certificate bytes.
   */
  public static String getClientFromCertificate(byte[] certData)
  {
    return getAttributeValueFromCertificate(certData, BCStyle.OU);
  }
  
  /**
   * Reads the CN attribute of the request subject.
   */
  public static String getClientNameFromCSR(byte[] csr)
  {
    return getAttributeValueFromCSR(csr, BCStyle.CN);
  }

  /**
   * Reads the CN attribute of the certificate subject.
   */
  public static String getClientNameFromCertificate(byte[] certificate)
  {
    return getAttributeValueFromCertificate(certificate, BCStyle.CN);
  }
  
  /**
   * Any failure returns an empty string instead of throwing. This covers bytes that toCertificate
   * cannot parse, where it returns null, and a subject without the requested attribute.
   */
  public static String getAttributeValueFromCertificate(byte[] certData, ASN1ObjectIdentifier type)
  {
    try
    {
      X509Certificate cert = toCertificate(certData);
      // The JCA certificate is wrapped in a BouncyCastle holder so the subject comes back as an
      // X500Name, which supports lookup by attribute type.
      X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
      return x500name.getRDNs(type)[0].getTypesAndValues()[0].getValue().toString();
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.error(e);
    }
    
    return "";
  }
  
  /**
   * Generate a new 2048-bit RSA key pair.
   * 
   * @throws NoSuchAlgorithmException
   */
  public static KeyPair generateKeys() throws NoSuchAlgorithmException
  {
    // Uses the default JCA provider's RSA generator with a 2048-bit modulus. It throws only if no
    // installed provider offers RSA.
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
    keyGen.initialize(2048);
    KeyPair keypair = keyGen.generateKeyPair();

    return keypair;
  }

  /**
   * Signs a PKCS#10 request for the given subject with the pair's own private key, so the
   * request's signature verifies with the public key it carries. Returns null and logs when
   * anything fails.
   */
  public static PKCS10CertificationRequest createCSR(X500Name name, KeyPair keypair)
  {
    try
    {
      PublicKey public_key = keypair.getPublic();
      PrivateKey priv_key = keypair.getPrivate();

      String signerAlgo = "SHA256WithRSA";
      // The BouncyCastle name is turned into a JCA principal through its DER encoding, because the
      // Jca request builder takes an X500Principal.
      X500Principal subject = new X500Principal(name.getEncoded());
      PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, public_key);
      ContentSigner contentSigner = new JcaContentSignerBuilder(signerAlgo).build(priv_key);
      PKCS10CertificationRequest csr = builder.build(contentSigner);

      return csr;
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.error("Failed to create certification request", e);
      return null;
    }
  }

 
  /**
   * Reads the first PEM object from a file and returns it as parsed, typically a BouncyCastle
   * holder type rather than a JCA object, so callers must cast it. Returns null when the file does
   * not exist or parsing fails.
   */
  public static Object readObject(String filename)
  {
    try
    {
      File file = new File(filename);
      if (!file.exists())
      {
        return null;
      }
      
      RxLogWriter.LOG.debug("readObject: " + file.getAbsolutePath());
      FileInputStream fis = new FileInputStream(filename);
      PEMParser pem = new PEMParser(new InputStreamReader(fis));
      Object obj = pem.readObject();
      // The parser is closed before the underlying stream. Both are closed only on the success
      // path.
      pem.close();
      fis.close();
      return obj;
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.error("Reading object from file failed", e);
    }

    return null;
  }  
  
  /**
   * Forms the path with a forward slash, which Java file APIs also accept on Windows.
   */
  public static Object readServerCertificateFromClientFolder(String folderPath)
  {
    return readObject(folderPath + "/" + SERVER_CERT_NAME);
  }
  
  /**
   * Writes one object as PEM, replacing any existing file, and returns 0 on success or -1 after
   * logging a failure. Its output can be read back with readObject.
   */
  public static int writeObject(Object obj, String filename)
  {
    try
    {
      FileWriter fw = new FileWriter(filename);
      JcaPEMWriter pem = new JcaPEMWriter(fw);
      pem.writeObject(obj);
      // Closing the PEM writer flushes the buffered PEM text to the file. Without it the file
      // could stay empty.
      pem.close();
      fw.close();
      File f = new File(filename);
      RxLogWriter.LOG.debug("writeObject: " + f.getAbsolutePath());
      return 0;
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.error("Writing object to file failed", e);
    }

    return -1;
  }

  /**
   * Create self-signed X.509 Certificate, valid for 1 year.
   * 
   * @param keyPair the key pair
   * @param dnName the X.509 Distinguished Name
   * @return the self-signed certificate
   * @throws java.security.cert.CertificateException
   */
  public static X509Certificate createSelfSignedCert(KeyPair keyPair, X500Name dnName) throws OperatorCreationException, CertificateException, IOException, java.security.cert.CertificateException
  {
    // A new provider instance is added on every call. Security.addProvider ignores it and returns
    // -1 when a provider of the same name is already installed.
    Provider bcProvider = new BouncyCastleProvider();
    Security.addProvider(bcProvider);

    long now = System.currentTimeMillis();
    Date startDate = new Date(now);
    // The serial is the creation time in milliseconds, so two certificates made in the same
    // millisecond get equal serials.
    BigInteger certSerialNumber = new BigInteger(Long.toString(now)); // Serial Number

    Calendar calendar = Calendar.getInstance();
    calendar.setTime(startDate);
    // Calendar adds one calendar year. A start on 29 February ends on 28 February of the next
    // year.
    calendar.add(Calendar.YEAR, 1);

    Date endDate = calendar.getTime();
    String signatureAlgorithm = "SHA256WithRSA"; // algorithm

    ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.getPrivate());
    // Subject and issuer are both dnName, which makes the certificate self-issued. It is signed
    // with the same private key whose public key it contains.
    JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(dnName, certSerialNumber, startDate, endDate, dnName, keyPair.getPublic());
    BasicConstraints basicConstraints = new BasicConstraints(true); // <-- true for CA, false for EndEntity
    certBuilder.addExtension(new ASN1ObjectIdentifier("2.5.29.19"), true, basicConstraints);
    
    // X509v3 Authority Key Identifier Extension, 2.5.29.35, Non-critical,
    DigestCalculator digCalc = new BcDigestCalculatorProvider().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1));
    X509ExtensionUtils utils = new X509ExtensionUtils(digCalc);
    // The Authority Key Identifier is computed from the certificate's own public key, because the
    // certificate is its own issuer.
    SubjectPublicKeyInfo pubInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());         
    
    certBuilder
            .addExtension(new ASN1ObjectIdentifier("2.5.29.35"), false, utils.createAuthorityKeyIdentifier(pubInfo))
            .addExtension(new ASN1ObjectIdentifier("2.5.29.19"), false, new BasicConstraints(false))
            .addExtension(new ASN1ObjectIdentifier("2.5.29.15"), true, new X509KeyUsage(240));             

    // The signed holder is converted to a java.security X509Certificate through the provider
    // instance made above, so this conversion does not depend on the provider being registered.
    return new JcaX509CertificateConverter().setProvider(bcProvider).getCertificate(certBuilder.build(contentSigner));
  }

  
  /**
   * Create public X.509 Certificate for Certification Authority, valid for 5 years.
   * 
   * @param keyPair the key pair
   * @return the Root CA certificate for the server
   * @throws java.security.cert.CertificateException
   */  
  public static X509Certificate createCACert(KeyPair keyPair) throws Exception
  {
    // Uses createRomexisServerName, so the CA subject's CN is the host name and m_ServerCounter
    // advances.
    return createCACert(keyPair, CSRTools.createRomexisServerName());
  }
  
  /**
   * Create public X.509 Certificate for Certification Authority, valid for 5 years.
   * 
   * @param keyPair the key pair
   * @param dnName the X.509 Distinguished Name
   * @return the Root CA certificate for the server
   * @throws java.security.cert.CertificateException
   */
  public static X509Certificate createCACert(KeyPair keyPair, X500Name dnName) throws OperatorCreationException, CertificateException, IOException, java.security.cert.CertificateException
  {
    // Registers BouncyCastle, which makes the provider name BC available to createCertificate
    // later in the process.
    Provider bcProvider = new BouncyCastleProvider();
    Security.addProvider(bcProvider);

    long now = System.currentTimeMillis();
    Date startDate = new Date(now);
    BigInteger certSerialNumber = new BigInteger(Long.toString(now)); // Serial Number

    Calendar calendar = Calendar.getInstance();
    calendar.setTime(startDate);
    // A five-year validity, against one year for the certificates made by createCertificate and
    // createSelfSignedCert.
    calendar.add(Calendar.YEAR, 5);

    Date endDate = calendar.getTime();
    String signatureAlgorithm = "SHA256WithRSA"; // algorithm

    ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.getPrivate());
    // Self-issued, like createSelfSignedCert, with dnName as both issuer and subject.
    JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(dnName, certSerialNumber, startDate, endDate, dnName, keyPair.getPublic());

    // X509v3 Authority Key Identifier Extension, 2.5.29.35, Non-critical,
    DigestCalculator digCalc = new BcDigestCalculatorProvider().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1));
    X509ExtensionUtils utils = new X509ExtensionUtils(digCalc);
    SubjectPublicKeyInfo pubInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());
    
    // Unlike the other builders, Basic Constraints here is critical and marks a CA. The key usage
    // mask also differs from the value used for end-entity certificates.
    certBuilder
            .addExtension(new ASN1ObjectIdentifier("2.5.29.35"), false, utils.createAuthorityKeyIdentifier(pubInfo))
            .addExtension(new ASN1ObjectIdentifier("2.5.29.19"), true, new BasicConstraints(true))
            .addExtension(new ASN1ObjectIdentifier("2.5.29.15"), true, new X509KeyUsage(246));

    return new JcaX509CertificateConverter().setProvider(bcProvider).getCertificate(certBuilder.build(contentSigner));
  }

  
  /**
   * Rebuilds the request with the original subject and public key but signs it with the issuer's
   * private key, so the result verifies against the issuer's public key and no longer against the
   * subject's. The verification step only logs its outcome. The re-signed request is returned even
   * when verification fails, and null only if building it fails.
   */
  public static PKCS10CertificationRequest signCSR(PKCS10CertificationRequest csr, KeyPair issuerKeys)
  {
    try
    {
      SubjectPublicKeyInfo pubInfo = csr.getSubjectPublicKeyInfo();
      // Copies only the subject and public key info, so any attributes in the original request are
      // not carried over.
      PKCS10CertificationRequestBuilder p10Builder = new PKCS10CertificationRequestBuilder(csr.getSubject(), pubInfo);
      JcaContentSignerBuilder csrBuilder = new JcaContentSignerBuilder("SHA256WithRSA").setProvider(new BouncyCastleProvider());
      ContentSigner csrContentSigner = csrBuilder.build(issuerKeys.getPrivate());
      PKCS10CertificationRequest csrSigned = p10Builder.build(csrContentSigner);
      
      // Verify
      try
      {
        // Checks the new signature with the issuer's public key, matching the key used to sign it
        // just above.
        ContentVerifierProvider verifierProvider = new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(issuerKeys.getPublic());
        
        if (csrSigned.isSignatureValid(verifierProvider))
        {
          RxLogWriter.LOG.debug("CSR Signed and verified.");
        }
        else
        {
          RxLogWriter.LOG.debug("CSR Signed but verification failed");
        }
      }
      catch (Exception e)
      {
        RxLogWriter.LOG.error("Failed verifying CSR signature", e);
      }

      return csrSigned;
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.error("Failed verifying CSR signature", e);
    }

    return null;
  }

  /**
   * Create a certificate for the signed CSR, valid for 1 year.
   * @param csrSigned
   * @param issuerKey
   * @param parentCert issuer certificate, or null for a self-issued certificate
   */
  public static X509Certificate createCertificate(PKCS10CertificationRequest csrSigned, KeyPair issuerKey, X509Certificate parentCert)
  {
    // Issues a one-year end-entity certificate for the request's subject and public key, signed
    // with issuerKey's private key. With no parentCert, the issuer name is the request's own
    // subject. Returns null after logging any failure.
    try
    {
      String algorithm = "SHA256WithRSA";

      long now = System.currentTimeMillis();
      Date startDate = new Date(now);
      BigInteger serial = new BigInteger(Long.toString(now)); // Serial Number

      Calendar calendar = Calendar.getInstance();
      calendar.setTime(startDate);
      calendar.add(Calendar.YEAR, 1);

      Date endDate = calendar.getTime();
      JcaPKCS10CertificationRequest jcaPKCS10CertificationRequest = new JcaPKCS10CertificationRequest(csrSigned);

      // The certified key is the one inside the request, not issuerKey, so the certificate binds
      // the subject's key even though signCSR re-signed the request.
      PublicKey publicKey = jcaPKCS10CertificationRequest.getPublicKey();

      ContentSigner signer = new JcaContentSignerBuilder(algorithm).build(issuerKey.getPrivate());

      X509v3CertificateBuilder certBldr = null;
      JcaX509v3CertificateBuilder builder;

      if (parentCert == null)
      {
        builder = new JcaX509v3CertificateBuilder(csrSigned.getSubject(), serial, startDate, endDate, csrSigned.getSubject(), publicKey);
      }
      else
      {
        // This builder overload takes the issuer name from parentCert's subject, so a chain check
        // against parentCert sees matching names.
        builder = new JcaX509v3CertificateBuilder(parentCert, serial, startDate, endDate, csrSigned.getSubject(), publicKey);
      }
      
      // X509v3 Authority Key Identifier Extension, 2.5.29.35, Non-critical,
      DigestCalculator digCalc = new BcDigestCalculatorProvider().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1));
      X509ExtensionUtils utils = new X509ExtensionUtils(digCalc);
      // The Authority Key Identifier must describe the signing key. The parent certificate's key
      // is used when one is given; otherwise issuerKey's public key is used.
      PublicKey issuerPublicKey = parentCert != null ? parentCert.getPublicKey() : issuerKey.getPublic();
      SubjectPublicKeyInfo pubInfo = SubjectPublicKeyInfo.getInstance(issuerPublicKey.getEncoded());
      
      builder
      .addExtension(new ASN1ObjectIdentifier("2.5.29.35"), false, utils.createAuthorityKeyIdentifier(pubInfo))
      .addExtension(new ASN1ObjectIdentifier("2.5.29.19"), false, new BasicConstraints(false))
      .addExtension(new ASN1ObjectIdentifier("2.5.29.15"), true, new X509KeyUsage(240));

      // setProvider("BC") looks the provider up by name. It therefore needs a BouncyCastle
      // provider in Security, for example one added by createCACert or createSelfSignedCert;
      // otherwise conversion throws and null is returned.
      X509Certificate signedCert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(builder.build(signer));

      return signedCert;
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.error("Failed creating signed certificate", e);
    }

    return null;
  }

  /**
   * Logs every certificate in each alias's chain at debug level. The getKey call only tests that
   * the password recovers the key, and its result is discarded.
   */
  public static void dumpKeyStoreEntries(KeyStore jks, char[] password)
  {
    try
    {
      Enumeration aliases = jks.aliases();

      while (aliases.hasMoreElements())
      {
        String alias = (String) aliases.nextElement();

        try
        {
          // A wrong password raises UnrecoverableKeyException, which is logged for this alias
          // while the loop moves on. Any other exception ends the whole dump through the outer
          // catch.
          jks.getKey(alias, password);
          Certificate[] p12Chain = jks.getCertificateChain(alias);

          if ((p12Chain != null) && (p12Chain.length > 0))
          {
            for (int i = 0; i < p12Chain.length; i++)
            {
              RxLogWriter.LOG.debug("\t alias: " + alias + ", cert: " + p12Chain[i]);
            }
          }

        }
        catch (UnrecoverableKeyException e)
        {
          RxLogWriter.LOG.error("Failed accessing keystore", e);
        }
      }
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.error("Failed accessing keystore", e);
    }
  }

  /**
   * Logs each alias and its certificate through the Certificate[] overload of printCertInfo. That
   * overload prints the subject in canonical form and works at trace level.
   */
  public static void dumpKeyStoreCerts(KeyStore jks)
  {
    try
    {
      Enumeration<String> iter;

      for (iter = jks.aliases(); iter.hasMoreElements();)
      {
        String alias = (String) iter.nextElement();
        Certificate cert = jks.getCertificate(alias);
        RxLogWriter.LOG.debug("alias: " + alias);
        printCertInfo(new Certificate[] { cert });
      }
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.error("Failed accessing keystore", e);
    }
  }

  /**
   * Expects the chain ordered leaf first, each entry issued by the next. For [client, server] it
   * runs once. It checks that the client's issuer equals the server's subject and that the
   * client's signature verifies with the server's public key. The last entry's own signature is
   * never checked. Arrays of length 0 or 1 return true, and a null array returns false through the
   * catch.
   */
  public static boolean checkCertificateChain(X509Certificate[] certChain)
  {
    try
    {
      for (int i = 0; i < certChain.length - 1; i++)
      {
        X500Principal issuerDN = certChain[i].getIssuerX500Principal();
        X500Principal subjectDN = certChain[i + 1].getSubjectX500Principal();
        String chainInfo = new String("certChain:  issuerDN:\n " + issuerDN + "\n, subjectDN:\n " + subjectDN);

        // The names are compared first, so a name mismatch is reported without trying the
        // signature check.
        if (!issuerDN.equals(subjectDN))
        {
          RxLogWriter.LOG.debug("FAILED: " + chainInfo);
          return false;
        }

        try
        {
          certChain[i].verify(certChain[i + 1].getPublicKey());
        }
        catch (Exception e)
        {
          RxLogWriter.LOG.debug("FAILED (signature): " + chainInfo, e);
          return false;
        }

        RxLogWriter.LOG.debug("OK: " + chainInfo);
      }

      return true;
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.error("Failed checking certificate chain", e);
    }

    return false;
  }

  /**
   * The steps must run in this order: the client's request is re-signed by the server, then the
   * server issues a certificate from it. The client finally stores its new certificate together
   * with the server's certificate.
   */
  public static void createSignedClientCert(RomexisClientKeys client, RomexisServerKeys srv)
  {
    PKCS10CertificationRequest csr = client.getCSR();
    PKCS10CertificationRequest signedCSR = srv.signCSR(csr);
    X509Certificate cert = srv.createSignedCertificate(signedCSR);
    client.setCertificate(cert);
    client.setServerCertificate(srv.getCertificate());
  }

  /**
   * Parses one certificate from DER bytes or from Base64 PEM text, both of which the X.509
   * CertificateFactory accepts. Returns null after logging a parse failure.
   */
  public static X509Certificate toCertificate(byte[] certData)
  {
    try
    {
      CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
      X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certData));

      return cert;
    }
    catch (java.security.cert.CertificateException e)
    {
      RxLogWriter.LOG.error("Failed to generate certificate from byte data", e);
    }

    return null;
  }

  /**
   * Logs subject in RFC1779 form, issuer in canonical form, serial and public key hash at trace
   * level. A null array logs nothing.
   */
  public static void printCertInfo(X509Certificate[] certs)
  {
    if (certs == null)
    {
      return;
    }

    for (Certificate cert : certs)
    {
      RxLogWriter.LOG.trace("SUBJECT:" + ((X509Certificate) cert).getSubjectX500Principal().getName("RFC1779"));
      RxLogWriter.LOG.trace("\tISSUER: " + ((X509Certificate) cert).getIssuerX500Principal().getName("CANONICAL"));
      // intValue keeps only the low 32 bits of the serial, so the hex shows just those bits. A
      // serial of 255 prints ff, while the decimal field beside it shows the full value.
      String hex = String.format("%x", ((X509Certificate) cert).getSerialNumber().intValue());
      RxLogWriter.LOG.trace("\tSN:" + ((X509Certificate) cert).getSerialNumber() + " hex: " + hex);
      RxLogWriter.LOG.trace("\tPUBLIC KEY:" + getKeyHash(cert.getPublicKey()));
    }
  }

  /**
   * Same output as the X509Certificate[] overload except that the subject is printed in canonical
   * form. Each element is cast, so a non-X.509 entry throws ClassCastException.
   */
  public static void printCertInfo(Certificate[] certs)
  {
    if (certs == null)
    {
      return;
    }

    for (Certificate cert : certs)
    {
      RxLogWriter.LOG.trace("SUBJECT:" + ((X509Certificate) cert).getSubjectX500Principal().getName("CANONICAL"));
      RxLogWriter.LOG.trace("\tISSUER: " + ((X509Certificate) cert).getIssuerX500Principal().getName("CANONICAL"));
      String hex = String.format("%x", ((X509Certificate) cert).getSerialNumber().intValue());
      RxLogWriter.LOG.trace("\tSN:" + ((X509Certificate) cert).getSerialNumber() + " hex: " + hex);
      RxLogWriter.LOG.trace("\tPUBLIC KEY:" + getKeyHash(cert.getPublicKey()));
    }
  }

  /**
   * Writes a labelled trace block with the key pair's public key hash, each certificate's details,
   * and whether the client certificate's signature verifies with the server certificate's public
   * key. Null arguments are skipped.
   */
  public static void printCertInfo(X509Certificate clientcert, X509Certificate servercert, KeyPair keyPair, String label)
  {
    RxLogWriter.LOG.trace("================ " + label + "  ===============");
    String keyLine = "KEYPAIR PUBLIC KEY: ";
    
    if (keyPair == null)
    {
      keyLine += "null";
    }
    else
    {
      keyLine += getKeyHash(keyPair.getPublic());
    }
    
    RxLogWriter.LOG.trace(keyLine);
    
    if (clientcert != null)
    {
      RxLogWriter.LOG.trace("CLIENT CERT PUBLIC KEY: " + getKeyHash(clientcert.getPublicKey()));
      
      if (clientcert != null && servercert != null)
      {
        try
        {
          // verify throws when the signature does not check out with the given key. The catch
          // turns that into a trace line instead of an error.
          clientcert.verify(servercert.getPublicKey());
          RxLogWriter.LOG.trace("CLIENT CERT is issued by server cert");
        }
        catch (Exception e)
        {
          RxLogWriter.LOG.catching(e);
          RxLogWriter.LOG.trace("CLIENT CERT ERROR: is not issued by server cert");
        }
      }

      printCertInfo(new X509Certificate[] { clientcert });
    }

    if (servercert != null)
    {
      RxLogWriter.LOG.trace("SERVER CERT PUBLIC KEY: " + getKeyHash(servercert.getPublicKey()));
      printCertInfo(new X509Certificate[] { servercert });
    }

    RxLogWriter.LOG.trace("================ " + label + "===============");
  }

  /**
   * Logs name, IP address and MAC address on one comma-separated debug line. A null request logs
   * nothing.
   */
  public static void printRequestInfo(ClientCertificateRequestData req)
  {
    if (req != null)
    {
      RxLogWriter.LOG.debug(req.getClientName() + ", " + req.getClientIpAddress() + ", " + req.getClientMacAddress());
    }
  }

  /**
   * Re-parses any Certificate from its encoded bytes to get an X509Certificate. Returns null if
   * encoding or parsing fails.
   */
  public static X509Certificate convertCert(Certificate cert)
  {
    try
    {
      CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
      InputStream in = new ByteArrayInputStream(cert.getEncoded());
      X509Certificate X509cert = (X509Certificate) certFactory.generateCertificate(in);

      return X509cert;
    }
    catch (java.security.cert.CertificateException e)
    {
      RxLogWriter.LOG.error("Failed converting certificate", e);
    }

    return null;
  }
  
  /**
   * Validate PKCS10CertificationRequest against public key. Optionally validate public
   * key against certificate.
   * 
   * @param csr
   * @param pubKey
   * @param issuer
   * @return true if csr signature is valid, false otherwise
   */
  public static boolean validateSignature(byte[] csr, PublicKey pubKey, X509Certificate issuer)
  {
    // The request is parsed from DER bytes, and its signature is then checked with pubKey. Any
    // parse or verification error ends in false.
    try
    {
      PKCS10CertificationRequest req = new PKCS10CertificationRequest(csr);      
      ContentVerifierProvider verifierProvider = new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(pubKey);
      
      // When an issuer certificate is given, its signature must verify with pubKey, meaning the
      // certificate was signed by the matching private key. If not, the method returns false
      // before the request is examined.
      if (issuer != null)
      {
        try
        {
          // Verify the public key matches the cert
          issuer.verify(pubKey); // if fails, throws exception
        }
        catch (Exception e)
        {
          RxLogWriter.LOG.error("public key does not match certificate", e);
          return false;
        }
      }
      
      if (req.isSignatureValid(verifierProvider) == false)
      {
        return false;
      }
      
      return true;
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.error("Failed validating signature", e);
    }
    
    return false;
  }
  
  /** Returns the MD2 hash of the public key */
  public static String getKeyHash(PublicKey data)
  {
    // Hashes the key's encoded bytes with MD2 and returns 32 lowercase hex characters. It serves
    // as a short tag for comparing keys in logs.
    return DigestUtils.md2Hex(data.getEncoded());
  }
  
  /** Returns the MD2 hash of the private key */
  public static String getKeyHash(PrivateKey data)
  {
    // Same MD2 hex scheme as the public-key overload, applied to the private key's encoding.
    return DigestUtils.md2Hex(data.getEncoded());
  }

  /**
   * Formats the SHA-1 of the certificate's DER encoding as colon-separated hex byte pairs. The 20
   * digest bytes give 40 hex digits, so the result is 20 pairs with 19 colons, 59 characters, like
   * a1:b2:...:ff. An encoding failure returns an empty string.
   */
  public static String getFingerprintSha1(X509Certificate cert) 
  {
    try 
    {
      byte[] der = cert.getEncoded();
      byte[] sha1 = sha1DigestOf(der);
      String hex = Hex.encodeHexString(sha1);
      StringBuffer fp = new StringBuffer();
      int i = 0;

      // The first pair is written before the loop so that colons go only between pairs. Each pass
      // advances i by 2 and stops once i reaches the length of 40.
      fp.append(hex.substring(i, i + 2));

      while ((i += 2) < hex.length()) 
      {
        fp.append(':');
        fp.append(hex.substring(i, i + 2));
      }

      return fp.toString();
    }
    catch (CertificateEncodingException e)
    {
      RxLogWriter.LOG.catching(e);
    }
    
    return "";
  }
  
  /**
   * Computes a SHA-1 digest with BouncyCastle's lightweight API. getDigestSize gives the 20-byte
   * output length, and doFinal fills the buffer and resets the digest.
   */
  private static byte[] sha1DigestOf(byte[] input) 
  {
    SHA1Digest d = new SHA1Digest();
    d.update(input, 0, input.length);
    byte[] result = new byte[d.getDigestSize()];
    d.doFinal(result, 0);
    return result;
  }  

}
