/*
 * RMI client socket factory that chooses between TLS and plain sockets from static flags shared by
 * the whole JVM. getInstance returns the SSL or no-SSL singleton according to m_SSLEnabled, while
 * a base-class instance delegates createSocket to whichever singleton matches the flag at the
 * moment a socket is made. As a Serializable factory it travels with remote stubs, but the static
 * flags are not serialized, so the receiving JVM's own flags decide.
 */
package zendania.rmissl;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

import ralradex.tools.RxLogWriter;

public class RMISSLClientSocketFactory implements RMIClientSocketFactory, Serializable
{
    public static final long serialVersionUID = -2165682267946512433L;
	
    /**
     * Defaults to SSL, so until setSSLEnabled runs, getInstance and createSocket use the TLS
     * implementation.
     */
    protected static boolean m_SSLEnabled = true;
    protected static boolean m_Initialized = false;
    protected static boolean m_SSLEnabledSet = false;

	protected RMISSLClientSocketFactory()
    {
    }

	/**
	 * A later call with a different value only logs a debug line and then overwrites, so the last
	 * call wins.
	 */
	public static synchronized void setSSLEnabled(boolean value)
	{
		if (m_SSLEnabledSet && m_SSLEnabled != value)
		{
			RxLogWriter.LOG.debug("RMIClientSocketFactory::setSSLEnabled - already set! before: " + m_SSLEnabled + ", now :" + value);
		}

		m_SSLEnabled = value;
		m_SSLEnabledSet = true;
	}

	/**
	 * m_Initialized is only stored and read in this class; nothing here consults it before
	 * creating sockets.
	 */
	public static synchronized void setInitialized(boolean value) {m_Initialized = value; }

	public static synchronized RMISSLClientSocketFactory getInstance()
    {
    	if (m_SSLEnabled)
    	{
    		return RMISSLClientSocketFactoryImpl.getInstance();
    	}
    	else
    	{
    		return RMISSLClientSocketFactoryNoSSLImpl.getInstance();
    	}
    }

	public Socket createSocket(String host, int port) throws IOException
	{
    	if (m_SSLEnabled)
    	{
    		return RMISSLClientSocketFactoryImpl.getInstance().createSocket(host, port);
    	}
    	else
    	{
    		return RMISSLClientSocketFactoryNoSSLImpl.getInstance().createSocket(host, port);
    	}
	}

	/**
	 * Mixes in the current static flag, so the hash of the same object changes if SSL is toggled;
	 * RMI compares factories with equals and hashCode.
	 */
	@Override public int hashCode()
	{
		return getClass().hashCode() + (m_SSLEnabled ? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode());
	}

	/**
	 * Base-class instances equal each other but never an SSL or no-SSL subclass instance, even
	 * though a base instance delegates to one of them.
	 */
	@Override public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}

		if (obj == this)
		{
			return true;
		}

		if (obj instanceof RMISSLClientSocketFactoryImpl)
		{
			return false;
		}
		else if (obj instanceof RMISSLClientSocketFactoryNoSSLImpl)
		{
			return false;
		}

		if (!(obj instanceof RMISSLClientSocketFactory))
		{
			return false;
		}

		return true;
	}

	/**
	 * Same rule as equals, without the null and identity checks.
	 */
	public boolean canEqual(Object other)
	{
		if (other instanceof RMISSLClientSocketFactoryImpl)
		{
			return false;
		}
		if (other instanceof RMISSLClientSocketFactoryNoSSLImpl)
		{
			return false;
		}
	  return other instanceof RMISSLClientSocketFactory;
	}

	public static synchronized boolean isSSLEnabled() { return m_SSLEnabled; }
	public static synchronized boolean isInitialized() { return m_Initialized; }
}
