/*
 * Plain-TCP counterpart of the TLS client factory, chosen when SSL is disabled. A single lazily
 * created instance builds sockets from SocketFactory.getDefault, kept in a static field that the
 * constructor sets and getSSLSocketFactory refills if empty.
 */
package zendania.rmissl;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;

import ralradex.tools.RxLogWriter;

public class RMISSLClientSocketFactoryNoSSLImpl extends RMISSLClientSocketFactory
{
    public static final long serialVersionUID = -2165682267946512433L;
	private static SocketFactory m_ssf;
	private static RMISSLClientSocketFactoryNoSSLImpl m_rmiNoSslSsf;

	protected RMISSLClientSocketFactoryNoSSLImpl()
    {
		m_ssf = SocketFactory.getDefault();
    }

	public static synchronized RMISSLClientSocketFactoryNoSSLImpl getInstance()
    {
        if(m_rmiNoSslSsf == null)
        	m_rmiNoSslSsf = new RMISSLClientSocketFactoryNoSSLImpl();
        return m_rmiNoSslSsf;
    }

	private static synchronized SocketFactory getSSLSocketFactory()
	{
		if (m_ssf == null)
		{
			m_ssf = SocketFactory.getDefault();
		}

		return m_ssf;
	}

	/**
	 * Includes the static SSL flag, so the hash shifts if the flag is toggled.
	 */
	@Override public int hashCode()
	{
		return getClass().hashCode() +
			   (m_SSLEnabled ? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode()) +
			   (m_ssf == null ? 0 : m_ssf.hashCode());
	}

	/**
	 * In effect any two instances of this class compare equal, since both checks read the same
	 * static state; null and other classes do not.
	 */
	@Override public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}

		if (!(obj instanceof RMISSLClientSocketFactoryNoSSLImpl))
		{
			return false;
		}

		if (obj == this)
		{
			return true;
		}

		RMISSLClientSocketFactoryNoSSLImpl objF = (RMISSLClientSocketFactoryNoSSLImpl) obj;

		if (isSSLEnabled() != m_SSLEnabled)
		{
			return false;
		}

		if (m_ssf != null && objF.m_ssf != null) if (!m_ssf.equals(objF.m_ssf)) return false;

		return true;
	}

	/**
	 * Only instances of this class qualify, not the base class.
	 */
	@Override public boolean canEqual(Object other)
	{
		if (other instanceof RMISSLClientSocketFactoryNoSSLImpl)
		{
			return true;
		}

		return false;
	}

	/**
	 * Creates a RMI Client socket used by Remote Object Classes
	 */
	@Override public synchronized Socket createSocket(String host, int port) throws IOException
	{
		// Synchronized on the singleton, so concurrent callers create sockets one at a time; the
		// default factory opens an unencrypted connection to host and port.
		SocketFactory ssf = getSSLSocketFactory();

		if (ssf == null)
		{
			RxLogWriter.LOG.debug("RMISSLClientSocketFactoryNoSSLImpl::createServerSocket, ssf is null " + this);
		}

		Socket socket = ssf.createSocket(host, port);

	    return socket;
	}
}
