/*
 * Records how far the SSL setup of an RMI socket factory got, so the other side can be asked
 * about it: whether SSL is on, the state of the SSL context and the state of the key material.
 * Both states are 0 before setup, 1 when it failed and 2 when it succeeded.
 */
package zendania.rmissl;

import java.io.Serializable;

public class RMISSLStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final int STATUS_NOT_SET = 0;
	public static final int STATUS_FAILED = 1;
	public static final int STATUS_OK = 2;

	private boolean m_bSSLEnabled = false;
	private int m_nSSLStatus = STATUS_NOT_SET;
	private int m_nSSLKeyStatus = STATUS_NOT_SET;

	public boolean isSSLEnabled()
	{
		return m_bSSLEnabled;
	}

	public void setSSLEnabled(boolean enabled)
	{
		m_bSSLEnabled = enabled;
	}

	/** State of the SSL context: 0 not set up, 1 failed, 2 ready. */
	public int getSSLStatus()
	{
		return m_nSSLStatus;
	}

	public void setSSLStatus(int status)
	{
		m_nSSLStatus = status;
	}

	/** State of the keys: 0 not loaded, 1 failed, 2 loaded. */
	public int getSSLKeyStatus()
	{
		return m_nSSLKeyStatus;
	}

	public void setSSLKeyStatus(int status)
	{
		m_nSSLKeyStatus = status;
	}
}
