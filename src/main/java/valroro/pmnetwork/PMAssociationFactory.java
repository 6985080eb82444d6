/*
 * Opens associations from this program (as association requestor) to a configured AE: host, port
 * and called AE title come from the AE record. The connection is plain TCP, or TLS set up from a
 * DICOM TLS strategy (client certificate, trusted certificates), optionally limited to given
 * cipher suites.
 */
package valroro.pmnetwork;

import com.lansazo.network.Association;
import com.lansazo.network.AssociationFactory;
import com.lansazo.network.DicomNetworkException;
import com.lansazo.network.PresentationContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Optional;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import ralradex.types.RomexisKeyStoreException;

import valroro.tools.KeyStoreGenerator;
import valroro.types.DicomScuTlsStrategy;

import sellemex.types.CDicomAe;
import sellemex.melmetra.DicomAe;

public class PMAssociationFactory {

	private PMAssociationFactory() {
	}

	/**
	 * @param cae                  the AE to call
	 * @param callingAETitle       our AE title
	 * @param presentationContexts the contexts proposed
	 * @param socketFactory        a factory to use as it is, or null
	 * @param tlsStrategy          TLS settings; empty for a plain connection
	 * @param cipherSuites         the cipher suites allowed with TLS; empty for the defaults
	 */
	public static Association createNewAssociationInitiator(CDicomAe cae, String callingAETitle,
			LinkedList<PresentationContext> presentationContexts, SocketFactory socketFactory,
			Optional<DicomScuTlsStrategy> tlsStrategy, Optional<String[]> cipherSuites)
			throws DicomNetworkException, RomexisKeyStoreException {
		DicomAe ae = cae.getAe();
		SocketFactory factory = socketFactory;
		if (factory == null && tlsStrategy.isPresent()) {
			SSLContext context = KeyStoreGenerator.generateSSLContext(tlsStrategy.get());
			if (context == null)
				throw new RomexisKeyStoreException("No TLS context for the DICOM connection");
			factory = cipherSuites.isPresent() ? new CipherSuiteSocketFactory(context.getSocketFactory(), cipherSuites.get())
					: context.getSocketFactory();
		}
		return AssociationFactory.createNewAssociation(ae.getHostName(), ae.getPortNumber(), ae.getAeTitle(), callingAETitle,
				presentationContexts, factory, false);
	}

	/** A TLS socket factory whose sockets allow only the given cipher suites. */
	private static class CipherSuiteSocketFactory extends SocketFactory {
		private final SocketFactory m_Factory;
		private final String[] m_Suites;

		CipherSuiteSocketFactory(SocketFactory factory, String[] suites) {
			m_Factory = factory;
			m_Suites = suites;
		}

		private Socket limit(Socket s) {
			if (s instanceof SSLSocket)
				((SSLSocket) s).setEnabledCipherSuites(m_Suites);
			return s;
		}

		@Override
		public Socket createSocket() throws IOException {
			return limit(m_Factory.createSocket());
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return limit(m_Factory.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return limit(m_Factory.createSocket(host, port, localHost, localPort));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return limit(m_Factory.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return limit(m_Factory.createSocket(address, port, localAddress, localPort));
		}
	}
}
