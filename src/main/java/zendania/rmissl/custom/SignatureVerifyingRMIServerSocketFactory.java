/*
 * Supplies RMI server sockets from one shared instance. They are plain until setData installs an
 * SSL server socket factory; after that they are SSL sockets that require client certificates and
 * allow only TLSv1.2. setData loads trust and key managers from one keystore, wraps the trust
 * managers in an SSLTrustManager and initialises an SSLContext. The context and the key manager
 * factory are created on the first call and reused on later calls. Results are recorded in an
 * RMISSLStatus object set up in the constructor.
 */
package zendania.rmissl.custom;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import ralradex.tools.RxLogWriter;

import zendania.rmissl.IKeystoreDataAccepter;
import zendania.rmissl.RMISSLStatus;
import zendania.ssl.SSLTrustManager;

public class SignatureVerifyingRMIServerSocketFactory implements RMIServerSocketFactory, java.io.Serializable, IKeystoreDataAccepter
{
	private static final long serialVersionUID = 6769017258781327518L;
	
    private static final String[] m_TLS = {"TLSv1.2"};

	public static synchronized SignatureVerifyingRMIServerSocketFactory getInstance()
	{
		if (m_instance == null)
			m_instance = new SignatureVerifyingRMIServerSocketFactory();
		
		return m_instance;
	}
	
	protected SignatureVerifyingRMIServerSocketFactory()
	{
		m_SSLStatus = new RMISSLStatus();
	}

	protected static SignatureVerifyingRMIServerSocketFactory m_instance = null;
    protected boolean m_SSLEnabled = true;
    protected boolean m_Initialized = false;
    protected boolean m_SSLEnabledSet = false;

	/**
	 * Set in the constructor, so setData can write status to it without a null check.
	 */
	RMISSLStatus m_SSLStatus = null;
    private TrustManagerFactory m_tmf = null;
    private SSLTrustManager m_TrustManager = null;
    private KeyManagerFactory m_kmf = null;
    private SSLServerSocketFactory m_ssf = null;

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {

		ServerSocket result = null;

		// Queue length for pending connections, passed to both the plain and the SSL factory.
		int backlog = 500;

		// Null until setData succeeds.
		final ServerSocketFactory ssf = m_ssf;

		// Plain server socket until setData() has installed an SSL server socket factory
		if (ssf == null) {
			RxLogWriter.LOG.debug("RMI server socket in plaintext: port " + port);

			result = ServerSocketFactory.getDefault().createServerSocket(port, backlog);
		} else {
			RxLogWriter.LOG.debug("RMI server socket in SSL: port " + port);
			SSLServerSocket socket = (SSLServerSocket) m_ssf.createServerSocket(port, backlog);
			// Handshakes fail unless the client presents a certificate, which is why the client
			// factory also loads a key manager.
			socket.setNeedClientAuth(true);
			socket.setEnabledProtocols(m_TLS);
			result = socket;
		}

		return result;
	}
    
	private SSLContext ctx;
    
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
		RxLogWriter.LOG.debug("Turn on RMI SSL server socket support with keys");
        try 
        {
        	m_tmf = TrustManagerFactory.getInstance(getAlgorithm());
        	m_tmf.init(ks);
        	m_TrustManager = new SSLTrustManager(m_tmf.getTrustManagers(), null, "SVServer");
        	
			m_TrustManager.printInfo();
			
			// On later calls init runs again on the same factory and context, so a new keystore
			// replaces the keys in place.
			if (m_kmf == null)
	            m_kmf = KeyManagerFactory.getInstance(getAlgorithm());
				
            m_kmf.init(ks, password.toCharArray());
            
    		if (ctx==null)
    			ctx = SSLContext.getInstance(getProtocol());
    		
    		m_TrustManager.printInfo();
    		
        	TrustManager[] tms = { m_TrustManager,};
        	
        	ctx.init(m_kmf.getKeyManagers(), tms, null);
               
            // New server sockets use SSL from here; sockets already open are unchanged.
            m_ssf = ctx.getServerSocketFactory();            
            m_SSLStatus.setSSLEnabled(true);
			m_SSLStatus.setSSLKeyStatus(2);
			m_SSLStatus.setSSLStatus(2);            
        }
        catch (Exception e)
        {
			// Failures, including a null password, are logged at debug level with the stack trace,
			// and m_ssf keeps its previous value.
			m_SSLStatus.setSSLKeyStatus(1);
            
            RxLogWriter.LOG.debug("SSL: Failed to open official keys ");
            
            RxLogWriter.LOG.debug("TrustManagerFactory / KeyManagerFactory exception: " + e);
            RxLogWriter.LOG.catching(e);
        }
	}
}
