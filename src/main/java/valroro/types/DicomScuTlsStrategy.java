/*
 * How a DICOM client (SCU) sets up TLS for an association: the optional client certificate with
 * its key, the certificates trusted for the peer, and whether the peer certificate is accepted
 * without checking.
 */
package valroro.types;

import java.io.Serializable;
import java.util.LinkedList;

import ralradex.types.CCertificate;
import ralradex.types.CKeyStoreEntry;

public class DicomScuTlsStrategy implements Serializable {

	private static final long serialVersionUID = 1L;

	private final CKeyStoreEntry m_ClientCertificate;
	private final LinkedList<CCertificate> m_TrustStoreCertificates;
	private final boolean m_IgnorePeerCertificate;

	/**
	 * @param clientCertificate      client key and certificate, or null for no client authentication
	 * @param trustStoreCertificates certificates trusted for the peer, may be null or empty
	 * @param ignorePeerCertificate  accept any peer certificate
	 */
	public DicomScuTlsStrategy(CKeyStoreEntry clientCertificate, LinkedList<CCertificate> trustStoreCertificates,
			boolean ignorePeerCertificate) {
		m_ClientCertificate = clientCertificate;
		m_TrustStoreCertificates = trustStoreCertificates;
		m_IgnorePeerCertificate = ignorePeerCertificate;
	}

	public CKeyStoreEntry getClientCertificate() {
		return m_ClientCertificate;
	}

	public LinkedList<CCertificate> getTrustStoreCertificates() {
		return m_TrustStoreCertificates;
	}

	public boolean ignorePeerCertificate() {
		return m_IgnorePeerCertificate;
	}
}
