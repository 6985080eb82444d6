/*
 * A handshake listener that traces the negotiated cipher suite and certificate details when an SSL
 * handshake completes. The local side's certificates are printed under the label "Server certs"
 * and the peer's under "Client certs".
 */
package zendania.ssl;

import java.security.cert.Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;

import ralradex.tools.RxLogWriter;

public class HandshakeListenerDebug implements HandshakeCompletedListener
{
	@Override
	public void handshakeCompleted(HandshakeCompletedEvent event)
	{
		RxLogWriter.LOG.trace("RMISSLClientSocketFactoryImpl handshakeCompleted: " + event.getCipherSuite());
					
		Certificate[] servercerts = event.getLocalCertificates();
		RxLogWriter.LOG.trace("\n----- HandshakeListenerDebug: Server certs: ---------- ");
		CSRTools.printCertInfo(servercerts);
				
		try
		{
			// Throws SSLPeerUnverifiedException when the peer sent no certificate; the exception
			// is logged and the listener returns normally.
			Certificate[] clientcerts = event.getPeerCertificates();
			RxLogWriter.LOG.trace("\n----- HandshakeListenerDebug: Client certs: -------");
			
			CSRTools.printCertInfo(clientcerts);
		}
		catch (SSLPeerUnverifiedException e) 
		{
			RxLogWriter.LOG.catching(e);
		}	
		
	}
}
