/*
 * Supplies RMI client sockets through one shared instance. Until setData receives a keystore,
 * createSocket returns plain sockets from the default factory; afterwards it returns SSL sockets
 * in client mode limited to TLSv1.2. setData builds a trust manager factory and a key manager
 * factory from the same keystore, wraps the trust managers in an SSLTrustManager, initialises an
 * SSLContext with both and keeps its socket factory. Progress and failure are recorded in an
 * RMISSLStatus object. Sockets created before setData succeeds stay plaintext.
 */
package zendania.rmissl.custom;

import java.io.IOException;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import ralradex.tools.RxLogWriter;

import zendania.rmissl.IKeystoreDataAccepter;
import zendania.rmissl.RMISSLStatus;
import zendania.ssl.SSLTrustManager;

public class SignatureVerifyingRMIClientSocketFactory implements RMIClientSocketFactory, java.io.Serializable, IKeystoreDataAccepter
{
	private static final long serialVersionUID = -3023388965350746375L;
	
	/**
	 * The single protocol enabled on each SSL socket; getProtocol returns the same name for the
	 * SSLContext.
	 */
	private static final String[] m_TLS = {"TLSv1.2"};

	/**
	 * Creates the shared instance on first call; synchronized so concurrent first calls get the
	 * same object. The constructor is protected, so callers come through here.
	 */
	public static synchronized SignatureVerifyingRMIClientSocketFactory getInstance()
	{
		if (m_instance == null)
			m_instance = new SignatureVerifyingRMIClientSocketFactory();
		
		return m_instance;
	}
	
	protected SignatureVerifyingRMIClientSocketFactory()
	{
	}

	protected static SignatureVerifyingRMIClientSocketFactory m_instance = null;

    private TrustManagerFactory m_tmf = null;
    private SSLTrustManager m_TrustManager = null;
    private SSLSocketFactory m_ssf = null;
    private SSLContext ctx = null;

	private RMISSLStatus m_SSLStatus = new RMISSLStatus();

	@Override
	public
	Socket createSocket(String host, int port) throws IOException
	{
		Socket result = null;
		
		// The field is read once into a local, so the null check and the use below see the same
		// value.
		final SocketFactory ssf = m_ssf;
		
		// Plain socket until setData() has installed an SSL socket factory
		if (ssf == null)
		{
			RxLogWriter.LOG.debug("RMI client socket in plaintext: " + host + ":" + port);
			result = SocketFactory.getDefault().createSocket(host, port);
		}
		else
		{
			RxLogWriter.LOG.debug("RMI client socket in SSL: " + host + ":" + port);
			// The cast holds because the factory comes from an SSLContext.
			SSLSocket socket = (SSLSocket) ssf.createSocket(host, port);
			socket.setUseClientMode(true);
			socket.setEnabledProtocols(m_TLS);
			
			result =  socket;
		}
		
		return result;
	}

	/**
	 * Algorithm name used for both the trust manager factory and the key manager factory.
	 */
	static String getAlgorithm()
	{
		return "SunX509";
	}

	static String getProtocol()
	{
		return "TLSv1.2";
	}

	@Override
	public void setData(KeyStore ks, String password)
	{
		RxLogWriter.LOG.debug("Turn on RMI SSL client socket support with keys");
		
        try 
        {
            // Set up the trust and key manager factories from the keystore.
        	m_tmf = TrustManagerFactory.getInstance(getAlgorithm());
 
        	// Initialising with the keystore makes its certificate entries the trusted set.
        	m_tmf.init(ks);
        	m_TrustManager = new SSLTrustManager(m_tmf.getTrustManagers(), null, "SVClient");
            
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(getAlgorithm());
			
			m_SSLStatus.setSSLStatus(2);

            // Throws if the password does not unlock the keystore's keys, before any SSLContext
            // exists; the catch then runs and m_ssf keeps its previous value.
            kmf.init(ks, password.toCharArray());
            
			m_SSLStatus.setSSLKeyStatus(2);
            m_SSLStatus.setSSLEnabled(true);
			
			m_TrustManager.printInfo();
            
            // Now setup SSL socket factory
            
        	ctx = SSLContext.getInstance(getProtocol());
        	TrustManager[] tms = { m_TrustManager,        	
        	};
        	
        	// A null SecureRandom lets JSSE use its default source.
        	ctx.init(kmf.getKeyManagers(), tms, null);
        	
            // From here on createSocket returns SSL sockets; sockets already created are
            // unchanged.
            m_ssf = ctx.getSocketFactory();
            
            RxLogWriter.LOG.debug("Client socket factory created: " + ctx + ", tmf " + m_TrustManager + ", ssf " + m_ssf);
            
            m_SSLStatus.setSSLEnabled(true);
			m_SSLStatus.setSSLKeyStatus(2);
			m_SSLStatus.setSSLStatus(2);  
        }
        catch (Exception e)
        {
			// Any exception from the steps above lands here, including the NullPointerException a
			// null password causes; the error is logged and no exception reaches the caller.
			m_SSLStatus.setSSLKeyStatus(1);
            RxLogWriter.LOG.error("SSL: Failed to open official keys");
            
            RxLogWriter.LOG.error("TrustManagerFactory / KeyManagerFactory exception: " + e);
        }
	}
}
