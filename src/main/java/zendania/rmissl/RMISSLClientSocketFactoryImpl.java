/*
 * TLS client socket factory kept as one lazily created instance. setData hands in a keystore and
 * password; createSocketFactory then builds SunX509 trust and key managers from it, wraps the
 * trust managers in an SSLTrustManager with a CertificateValidator, and initializes a TLSv1.2
 * SSLContext whose socket factory goes into a static field. createSocket uses that factory, or the
 * JVM default SSL factory before setup has succeeded, and forces client mode and TLSv1.2 on every
 * socket. An RMISSLStatus object records how far setup got.
 */
package zendania.rmissl;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import ralradex.tools.RxLogWriter;

import zendania.ssl.CertificateValidator;
import zendania.ssl.HandshakeListenerDebug;
import zendania.ssl.SSLTrustManager;

public class RMISSLClientSocketFactoryImpl extends RMISSLClientSocketFactory
{
    public static final long serialVersionUID = -2165682267946512433L;
	/**
	 * Single entry used both to pick the SSLContext protocol and as each socket's enabled-protocol
	 * list, so the two always agree.
	 */
	private static final String	m_TLS[] = {"TLSv1.2"};
    /**
     * Static, so every instance creates sockets from whichever context the last successful setData
     * built.
     */
    private static SSLSocketFactory m_ssf;
	private static SSLContext ctx;

	private static final boolean DEBUG = true;

	/**
	 * Singleton slot; getInstance fills it lazily and createSocketFactory points it at the
	 * instance that just built a context.
	 */
	private static RMISSLClientSocketFactoryImpl m_rmissf;

	/**
	 * Per-instance status; isOfficialKeysInUse reads it.
	 */
	RMISSLStatus m_SSLStatus;
	private CertificateValidator m_CertificateValidator; 
	private TrustManagerFactory   m_tmf;
	private SSLTrustManager		  m_TrustManager;

	private RMISSLClientSocketFactoryImpl()
    {
		RxLogWriter.LOG.trace("RMISSLClientSocketFactoryImpl: created: " + this);
		m_SSLStatus = new RMISSLStatus();
    }


	public static synchronized RMISSLClientSocketFactoryImpl getInstance()
    {
        if(m_rmissf == null)
        	m_rmissf = new RMISSLClientSocketFactoryImpl();
        return m_rmissf;
    }

	/**
	 * Returns the shared factory, which stays null until createSocketFactory completes;
	 * createSocket supplies the fallback.
	 */
	private static synchronized SSLSocketFactory getSSLSocketFactory()
	{
		if (m_ssf == null)
		{
		}

		return m_ssf;
	}

	/**
	 * Built only from static state, so all instances hash alike and the value changes once a
	 * context is built.
	 */
	@Override public int hashCode()
	{
		return getClass().hashCode() +
			   (m_ssf == null ? 0 : m_ssf.hashCode()) +
			   (ctx == null ? 0 : ctx.hashCode()) +
			   (m_TLS == null ? 0 : m_TLS.hashCode());
	}

	/**
	 * Null and objects not of this class compare unequal; any two instances of this class
	 * otherwise compare equal. Final, so subclasses cannot change the rule.
	 */
	@Override public final boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}

		if (obj == this)
		{
			return true;
		}

		if (!(obj instanceof RMISSLClientSocketFactoryImpl))
		{
			return false;
		}

		RMISSLClientSocketFactoryImpl objF = (RMISSLClientSocketFactoryImpl) obj;

		if (m_ssf != null && !m_ssf.equals(m_ssf)) return false;
		if (m_rmissf != null && !m_rmissf.equals(m_rmissf)) return false;
		if (ctx != null && !ctx.equals(ctx)) return false;

      return true;
	}

	@Override public boolean canEqual(Object other)
	{
	  return other instanceof RMISSLClientSocketFactoryImpl;
	}

	/**
	 * Steps run in dependency order: m_tmf must be initialized before updateValidators reads its
	 * trust managers, and m_TrustManager must exist before it is printed and installed. Any
	 * exception, including NullPointerException for a null password, is caught, logged and sets
	 * key status 1; m_ssf is only replaced after ctx.init succeeds, so a failed call leaves the
	 * previous socket factory in use.
	 */
	private void createSocketFactory(KeyStore ks, String ts_keystore_password)
    {
        try
        {
			m_tmf =	TrustManagerFactory.getInstance(getAlgorithm());
			// Trusted certificates come from the same keystore that supplies the client key.
			m_tmf.init(ks); // set TrustedCertPKs

			updateValidators(ks, ts_keystore_password);

			KeyManagerFactory kmf =	KeyManagerFactory.getInstance(getAlgorithm());
			m_SSLStatus.setSSLStatus(2);
			// The password unlocks the private keys and is the same one given to the
			// CertificateValidator.
			kmf.init(ks, ts_keystore_password.toCharArray());

			RxLogWriter.LOG.debug("Client SSL socket factory using specified key");
			m_SSLStatus.setSSLKeyStatus(2);
			m_SSLStatus.setSSLEnabled(true);

			m_TrustManager.printInfo();

			// Context is SSL protocol specific -> helps choosing correct encrypted protocol
			ctx = SSLContext.getInstance(getProtocol());

			// Only the wrapping trust manager is installed, so the factory's own managers take
			// part only through what updateValidators gave it.
			TrustManager[] tms = new TrustManager[] { m_TrustManager };

			// A null SecureRandom makes the context use the default source of randomness.
			ctx.init(kmf.getKeyManagers(), tms, null);

			m_ssf = ctx.getSocketFactory();
			// From here on getInstance returns this instance.
			m_rmissf = this;

            // Status flags are set again once the context is ready.
            m_SSLStatus.setSSLEnabled(true);
            m_SSLStatus.setSSLKeyStatus(2);
            m_SSLStatus.setSSLStatus(2);
        }
        catch (Exception e)
        {
        	m_SSLStatus.setSSLKeyStatus(1);
            RxLogWriter.LOG.error("SSL: RMISSLClientSocketFactoryImpl failed to open official keys");
            RxLogWriter.LOG.error("TrustManagerFactory / KeyManagerFactory exception: " + e);
        }
    }

	static String getAlgorithm()
	{
        return "SunX509";
	}

	static String getProtocol()
	{
		return m_TLS[0];
	}

	/**
	 * Creates a cryptographic RMI Client socket used by Remote Object Classes
	 */
	public Socket createSocket(String host, int port) throws IOException
	{
		// The fallback factory uses the JVM's default keystore and truststore settings, not the
		// keystore given to setData.
		SSLSocketFactory ssf = getSSLSocketFactory();
		SSLSocket socket = null;

		if (ssf != null)
		{
			socket = (SSLSocket) ssf.createSocket(host, port);
		}
		else
		{
			RxLogWriter.LOG.debug("RMISSLClientSocketFactoryImpl::createServerSocket, ssf is null  " + this);
			socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
		}

		// The handshake starts only on first I/O, so client mode and the protocol list set after
		// the connect still apply to it; a server without TLSv1.2 fails the handshake.
		socket.setUseClientMode(true);
		socket.setEnabledProtocols(m_TLS);

		socket.addHandshakeCompletedListener(new HandshakeListenerDebug());
		RxLogWriter.LOG.debug("RMISSLClientSocketFactoryImpl using official key " + port + " host: " + host + " addr: " + socket.getInetAddress().getHostAddress());


		if( m_TrustManager != null ) {
			m_TrustManager.printInfo();
		}

		return socket;
	}

    public synchronized void setData(byte[] dd1, byte[] dd2)
    {
    }

	/**
	 * createSocketFactory already catches its own exceptions, so this outer catch is a second
	 * guard; the trust manager is printed whenever one was built, even if later setup failed.
	 */
	public void setData(KeyStore ks, String password)
	{
		RxLogWriter.LOG.trace("===============  setData Keystore: "+ks+"===============");

		try {
			createSocketFactory(ks, password);
		} catch (Exception e) {
			RxLogWriter.LOG.error("RMISSLServerSocketFactoryImp::setData failed: " + e);
		}
		if( m_TrustManager != null ) {
			m_TrustManager.printInfo();
		}

        RxLogWriter.LOG.trace("=============== setData Done ================" + "0");
	}

	/**
	 * True when this instance's status equals 2, the value createSocketFactory sets during setup.
	 */
	public boolean isOfficialKeysInUse()
	{
		return (m_SSLStatus.getSSLStatus() == 2);
	}

	public RMISSLStatus getSSLStatus()
	{
		return m_SSLStatus;
	}

	/**
	 * Replaces both the validator and the trust manager on each call, using m_tmf, which must
	 * already be initialized with the same keystore.
	 */
	private void updateValidators(KeyStore ks,  String password)
	{
		RxLogWriter.LOG.trace("\n-------updateValidators BEGIN:--------");

		this.m_CertificateValidator  = new CertificateValidator(ks, password);
		this.m_TrustManager = new SSLTrustManager(m_tmf.getTrustManagers(), m_CertificateValidator, "Client");

		m_TrustManager.printInfo();

		RxLogWriter.LOG.trace("\n-------updateValidators END:--------");
	}

	public void printInfo() {
		if( m_TrustManager != null ) {
			m_TrustManager.printInfo();
		}
	}
}
