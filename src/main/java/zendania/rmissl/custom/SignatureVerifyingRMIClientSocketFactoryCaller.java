/*
 * A serializable RMI client socket factory with no SSL state of its own: each createSocket call is
 * forwarded to the shared SignatureVerifyingRMIClientSocketFactory, so sockets follow whatever
 * keystore that instance was last given.
 */
package zendania.rmissl.custom;

import java.io.IOException;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

public class SignatureVerifyingRMIClientSocketFactoryCaller implements RMIClientSocketFactory, java.io.Serializable
{
	private static final long serialVersionUID = -8955567993527694521L;

	/**
	 * Creates the shared instance on first call, guarded by the class lock.
	 */
	public static synchronized SignatureVerifyingRMIClientSocketFactoryCaller getInstance()
	{
		if (m_instance == null)
			m_instance = new SignatureVerifyingRMIClientSocketFactoryCaller();
		
		return m_instance;
	}
	
	protected SignatureVerifyingRMIClientSocketFactoryCaller()
	{
	}

	protected static SignatureVerifyingRMIClientSocketFactoryCaller m_instance = null;

	// Delegates to the shared client socket factory instance
	@Override
	public
	Socket createSocket(String host, int port) throws IOException
	{
		return SignatureVerifyingRMIClientSocketFactory.getInstance().createSocket(host, port);
	}
}
