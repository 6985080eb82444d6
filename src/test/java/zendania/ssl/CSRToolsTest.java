package zendania.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A workstation's certificate enrolment: the client makes a key pair and a request, the server
 * re-signs the request and issues a certificate under its CA certificate, and the chain is
 * checked when the client connects.
 */
public class CSRToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static KeyPair serverKeys;
	private static KeyPair clientKeys;
	private static KeyPair otherKeys;

	@BeforeClass
	public static void makeKeys() throws Exception {
		serverKeys = CSRTools.generateKeys();
		clientKeys = CSRTools.generateKeys();
		otherKeys = CSRTools.generateKeys();
	}

	@Test
	public void serverIssuesAClientCertificateThatChainsToItsCA() throws Exception {
		X509Certificate ca = CSRTools.createCACert(serverKeys, CSRTools.createName("imaging-server", "Romexis"));
		PKCS10CertificationRequest csr = CSRTools.createCSR(CSRTools.createName("WS-12", "Ward 3"), clientKeys);
		assertTrue(CSRTools.validateSignature(csr.getEncoded(), clientKeys.getPublic(), null));

		PKCS10CertificationRequest signed = CSRTools.signCSR(csr, serverKeys);
		assertTrue(CSRTools.validateSignature(signed.getEncoded(), serverKeys.getPublic(), ca));
		X509Certificate cert = CSRTools.createCertificate(signed, serverKeys, ca);

		cert.checkValidity();
		assertEquals(clientKeys.getPublic(), cert.getPublicKey());
		assertTrue(CSRTools.checkCertificateChain(new X509Certificate[] { cert, ca }));
		assertEquals("Ward 3", CSRTools.getClientFromCertificate(cert.getEncoded()));
		assertEquals("WS-12", CSRTools.getClientNameFromCertificate(cert.getEncoded()));
		assertEquals("Ward 3", CSRTools.getClientFromCSR(signed.getEncoded()));
	}

	@Test
	public void certificateOfAnotherIssuerOrKeyIsRefused() throws Exception {
		X509Certificate ca = CSRTools.createCACert(serverKeys, CSRTools.createName("imaging-server", "Romexis"));
		PKCS10CertificationRequest csr = CSRTools.createCSR(CSRTools.createName("WS-12", "Ward 3"), clientKeys);

		// a certificate that names the CA as issuer but was signed with another key
		X509Certificate forged = CSRTools.createCertificate(CSRTools.signCSR(csr, otherKeys), otherKeys, ca);
		assertFalse(CSRTools.checkCertificateChain(new X509Certificate[] { forged, ca }));

		// a genuine certificate of another CA
		X509Certificate otherCa = CSRTools.createCACert(otherKeys, CSRTools.createName("other-server", "Romexis"));
		X509Certificate foreign = CSRTools.createCertificate(CSRTools.signCSR(csr, otherKeys), otherKeys, otherCa);
		assertFalse(CSRTools.checkCertificateChain(new X509Certificate[] { foreign, ca }));

		assertFalse(CSRTools.validateSignature(csr.getEncoded(), otherKeys.getPublic(), null));
		assertFalse("the key must be the one of the issuer certificate",
				CSRTools.validateSignature(CSRTools.signCSR(csr, serverKeys).getEncoded(), serverKeys.getPublic(), otherCa));
	}

	@Test
	public void serverCertificateWrittenToTheClientFolderIsReadBack() throws Exception {
		X509Certificate ca = CSRTools.createCACert(serverKeys, CSRTools.createName("imaging-server", "Romexis"));
		File folder = tmp.newFolder("client");

		assertEquals(0, CSRTools.writeObject(ca, new File(folder, CSRTools.SERVER_CERT_NAME).getPath()));
		Object read = CSRTools.readServerCertificateFromClientFolder(folder.getPath());

		assertEquals(ca, CSRTools.toCertificate(((X509CertificateHolder) read).getEncoded()));
		assertEquals(null, CSRTools.readServerCertificateFromClientFolder(tmp.newFolder("empty").getPath()));
	}
}
