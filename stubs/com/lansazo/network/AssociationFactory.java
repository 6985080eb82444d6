/*
 * Stand-in for the outside DICOM toolkit's AssociationFactory: connects to the peer application
 * entity at the host and port the caller passes and requests an association with the offered
 * presentation contexts.
 */
package com.lansazo.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class AssociationFactory {

	private static final int CONNECT_TIMEOUT_MS = 30000;
	private static final int READ_TIMEOUT_MS = 120000;

	/**
	 * @param socketFactory the factory for the connection (for example one for TLS), or null
	 * @param secureTransport without a socket factory: whether to use the default TLS factory
	 */
	public static Association createNewAssociation(String hostName, int port, String calledAETitle, String callingAETitle,
			LinkedList<PresentationContext> presentationContexts, SocketFactory socketFactory, boolean secureTransport) throws DicomNetworkException {
		SocketFactory factory = socketFactory != null ? socketFactory : secureTransport ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
		Socket socket = null;
		try {
			socket = factory.createSocket();
			socket.connect(new InetSocketAddress(hostName, port), CONNECT_TIMEOUT_MS);
			socket.setSoTimeout(READ_TIMEOUT_MS);
		} catch (IOException e) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e2) {
					// not connected
				}
			}
			throw new DicomNetworkException("Cannot connect to " + hostName + ":" + port + ": " + e.getMessage(), e);
		}
		return Association.request(socket, calledAETitle, callingAETitle, presentationContexts);
	}
}
