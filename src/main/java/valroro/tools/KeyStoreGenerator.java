/*
 * Builds Java key stores and TLS contexts from certificates and private-key entries held on the
 * server. getCertificates fetches certificates through a proxy and filters them by type,
 * generateTrustStore puts them into an in-memory trust store, and generateKeyStore turns one key
 * entry into a jks key store. generateSSLContext combines the two into a TLSv1.2 context. The
 * overload taking a DicomScuTlsStrategy runs these steps in that order and throws on failure,
 * while the other methods log the error and return null or an empty list. The key store password
 * protects both the store and its key entry, and it is used again when the key material is loaded.
 */
package valroro.tools;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.ssl.SSLContexts;

import ralradex.iserver.IBaseProxy;
import ralradex.iserver.IRomexisProxy;
import ralradex.iserver.KeyVaultNotAccessibleException;
import ralradex.tools.CertificateTools;
import ralradex.tools.PermissionException;
import ralradex.tools.RxAuthorization;
import ralradex.tools.RxLogWriter;
import ralradex.types.CCertificate;
import ralradex.types.CKeyStoreEntry;
import ralradex.types.RomexisKeyStoreException;
import ralradex.melmetra.Certificate;

import valroro.types.DicomScuTlsStrategy;

import dorreria.iserver.IHL7Proxy;

import sellemex.iserver.IImagingProxy;

import zendania.rmissl.Obfustream;

/**
 * This class provides methods to get certificates and generate 
 * keystores with the certificates stored in database.
 */
public class KeyStoreGenerator {

    /**
     * Only IHL7Proxy and IImagingProxy can supply certificates. Any other proxy leaves the list
     * null, so the method returns an empty list, just as it does when the remote call fails.
     */
    public static List<X509Certificate> getCertificates(IRomexisProxy proxy, int type) {
        List<CCertificate> ccertificates = null;
        try {
            if (proxy instanceof IHL7Proxy) {
                ccertificates = ((IHL7Proxy) proxy).getCertificates();
            } else if (proxy instanceof IImagingProxy) {
                ccertificates = ((IImagingProxy) proxy).getCertificates();
            }
        } catch (Exception e) {

            RxLogWriter.LOG.error("Failed to read certificates from database.", e);
            return new LinkedList<>();
        }
        if (ccertificates == null) {
            return new LinkedList<>();
        }
        // Keeps only entries whose certificate type equals the requested one. For example, asking
        // for the trust store type drops the API trust store certificates held in the same table.
        List<Certificate> certificates = ccertificates.stream()
                .filter(c -> c.getCertificate().getCertificateType() == type)
                .map(c -> c.getCertificate())
                .collect(Collectors.toList());
        return CertificateTools.fromRxCertificate(certificates);
    }

    public static List<X509Certificate> getTrustStoreCertificates(IRomexisProxy proxy) {
        return getCertificates(proxy, CCertificate.CERTIFICATE_TYPE_TRUSTSTORE);
    }

    public static List<X509Certificate> getTrustStoreCertificatesAPI(IRomexisProxy proxy) {
        return getCertificates(proxy, CCertificate.CERTIFICATE_TYPE_API_TRUSTSTORE_CERT);
    }


    /**
     * Method loads Romexis JKS from Romexis package.
     * @return the keystore, or null if it could not be loaded
     */
    public static KeyStore loadRomexisKeyStore() {
        // new instance
        KeyStore keystore = null;
        try {
            // The type is fixed to jks because the packaged resource is in that format. The trust
            // store at 456 uses the platform default type instead.
            keystore = KeyStore.getInstance("jks");
        } catch (KeyStoreException e) {
            RxLogWriter.LOG.error("Failed to get KeyStore instance.", e);
            return null;
        }

        // keystore is a resource on the classpath
        ClassLoader loader = KeyStoreGenerator.class.getClassLoader();
        // Looks the file name up as a classpath resource through this class's loader, so no file
        // system path is involved. A missing resource gives null.
        InputStream ksios = loader.getResourceAsStream(getKeyStoreFileName());

        if (ksios == null) {
            RxLogWriter.LOG.error("Failed to open Romexis keystore");
            return null;
        }
        try {
            // The resource is wrapped in Obfustream.Dec before KeyStore.load reads it, so load
            // receives the decoded stream rather than the raw resource bytes.
            ksios = new Obfustream.Dec(ksios);
            keystore.load(ksios, KeyStoreGenerator.getKeyStorePassword().toCharArray());
        } catch (Exception e) {
            RxLogWriter.LOG.error("Failed to load keystore.", e);
            return null;
        }
        return keystore;
    }


    public static KeyStore generateTrustStore(List<X509Certificate> truststoreCertificates) 
    {
        KeyStore truststore = null;
        try {
            truststore = KeyStore.getInstance(KeyStore.getDefaultType());
        } catch (KeyStoreException e) {
            RxLogWriter.LOG.error("Failed to generate keystore.", e);
            return null;
        }

        char[] tspassword = getTrustStorePassword().toCharArray();
        try {
            // Loading with a null stream creates an empty store. It must run before
            // setCertificateEntry, which throws on a store that has not been initialized.
            truststore.load(null, tspassword);
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            RxLogWriter.LOG.error("Failed to load new keystore.", e);
            return null;
        }
        // set certificates to trust store
        int alias = 1;
        for (X509Certificate cert : truststoreCertificates) {
            try {
                truststore.setCertificateEntry(String.valueOf(alias), cert);
                alias++;
            } catch (KeyStoreException e) {
                RxLogWriter.LOG.warn("Failed to set certificate to truststore.", e);
            }
        }
        return truststore;
    }


    public static KeyStore generateKeyStore(CKeyStoreEntry entry) {

        if (entry == null) {
            return null;
        }

        KeyStore keystore = null;
        try {
            keystore = KeyStore.getInstance("jks");
        } catch (KeyStoreException e) {
            RxLogWriter.LOG.error("Failed to generate keystore.", e);
            return null;
        }

        char[] kspassword = getKeyStorePassword().toCharArray();
        try {
            // Initializes an empty jks store so that setEntry can be called on it.
            keystore.load(null, kspassword);
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            RxLogWriter.LOG.error("Failed to load new keystore.", e);
            return null;
        }
        // set private key and certificate to keystore
        try {

            List<X509Certificate> certificates = CertificateTools.fromRxCertificate(entry.getCertificates());

            // The converted certificates form the chain for the private key, so the end-entity
            // certificate has to come first.
            KeyStore.PrivateKeyEntry pke = new KeyStore.PrivateKeyEntry(
                    entry.getPrivateKey(), certificates.toArray(new java.security.cert.Certificate[0]));

            // The entry uses the same password as the store. generateSSLContext later unlocks the
            // key with getKeyStorePassword, so the two passwords must stay equal.
            keystore.setEntry(entry.getAlias(), pke, new KeyStore.PasswordProtection(kspassword));

        } catch (KeyStoreException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            RxLogWriter.LOG.error("Failed to set certificate to keystore.", e);
            return null;
        }

        return keystore;
    }


    /**
     * Uses normal peer verification, because ignorePeerCertificate is false.
     */
    public static SSLContext generateSSLContext(KeyStore keystore, KeyStore truststore) {
        return generateSSLContext(keystore, truststore, false);
    }

    public static SSLContext generateSSLContext(KeyStore keystore, KeyStore truststore, boolean ignorePeerCertificate) {
        SSLContextBuilder sslContextBuilder = SSLContexts.custom();
        try {
            if (keystore != null) {
                // The key material is unlocked with the key store password. This matches key
                // stores built by generateKeyStore, whose entry uses that same password.
                sslContextBuilder = sslContextBuilder.loadKeyMaterial(
                        keystore,
                        KeyStoreGenerator.getKeyStorePassword().toCharArray());
            }

            // The trust strategy returns true for every chain, so a peer certificate is accepted
            // without being checked against stored certificates. A non-null truststore below is
            // still added to the builder as well.
            if (ignorePeerCertificate) {
                sslContextBuilder = sslContextBuilder.loadTrustMaterial(
                        (certs, authType) -> {
                            RxLogWriter.LOG.debug("Ignoring peer certificate");
                            return true;
                        });
            }
            if (truststore != null) {
                sslContextBuilder = sslContextBuilder.loadTrustMaterial(
                        truststore,
                        null);
            }
            // The protocol is always fixed to TLSv1.2. Any of the caught exceptions falls through
            // to the null return below.
            return sslContextBuilder.setProtocol("TLSv1.2").build();
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            RxLogWriter.LOG.error("Failed to create new SSLContext.", e);
        }
        return null;
    }

    public static SSLContext generateSSLContext(DicomScuTlsStrategy tlsStrategy)
            throws RomexisKeyStoreException {

        KeyStore keystore = null;
        // A strategy without a client certificate gets no key material, so the context then only
        // authenticates the peer.
        if (tlsStrategy.getClientCertificate() != null) {
            keystore = KeyStoreGenerator.generateKeyStore(tlsStrategy.getClientCertificate());
            if (keystore == null) {
                throw new RomexisKeyStoreException("Failed to generate KeyStore from given CKeyStoreEntry");
            }
        }

        KeyStore truststore = null;
        // A null or empty certificate list means no custom trust store is built. In that case only
        // the ignorePeerCertificate flag affects trust.
        if (tlsStrategy.getTrustStoreCertificates() != null &&
                !tlsStrategy.getTrustStoreCertificates().isEmpty()) {

            truststore = KeyStoreGenerator.generateTrustStore(
                    CertificateTools.fromRxCCertificate(tlsStrategy.getTrustStoreCertificates()));
            if (truststore == null) {
                throw new RomexisKeyStoreException("Failed to generate TrustStore from given Certificates");
            }
        }

        // Both stores have been checked by this point. A null here means only that the matching
        // input was absent, never that building it failed.
        return KeyStoreGenerator.generateSSLContext(keystore, truststore, tlsStrategy.ignorePeerCertificate());
    }


    /**
     * Returns filename of java keystore.
     */
    public static String getKeyStoreFileName() {
        return "romexis-ks";
    }

    /**
     * Returns password of java keystore.
     */
    public static String getKeyStorePassword() {
        return "kspassword";
    }

    /**
     * Returns password of truststore which is storing 
     * certificates for which peer certs are trusted.
     */
    public static String getTrustStorePassword() {
        return "tspassword";
    }


    /**
     * Returns null for a null or empty alias without contacting the server.
     */
    public static KeyStore getKeyStore(IBaseProxy baseProxy, String alias) {
        if (alias == null || alias.isEmpty()) {
            return null;
        }
        KeyStore keyStore = null;
        try {
            // Each call generates a fresh server token for the request. If the server returns no
            // entry, generateKeyStore gives null and this method returns null.
            CKeyStoreEntry entry = baseProxy.getKeyStoreEntry(alias, RxAuthorization.generateServerToken());
            keyStore = KeyStoreGenerator.generateKeyStore(entry);
        } catch (RemoteException | SQLException | PermissionException
                 | RomexisKeyStoreException | KeyVaultNotAccessibleException e) {
            
            // On any listed failure the error is logged together with the alias, and keyStore
            // stays null.
            RxLogWriter.LOG.error("Failed to generate keystore entry: " + alias, e);
        }
        return keyStore;
    }

}
