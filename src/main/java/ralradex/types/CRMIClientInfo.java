/*
 * Couples an RMIClientInfo record with the Certificate assigned to that client. The certificate is
 * attached through setCertificate and stays null until then.
 */
package ralradex.types;

import java.io.Serializable;

import ralradex.melmetra.Certificate;
import ralradex.melmetra.RMIClientInfo;

/**
 * RMI client info object
 * 
 */
public class CRMIClientInfo implements Serializable
{
	private static final long serialVersionUID = 3791002826958820281L;
	
	/** RMI Client info */
	private RMIClientInfo m_RMIClientInfo;
	/** Certificate */
	private Certificate m_Certificate;
	
	/**
	 * Constructor
	 * @param info
	 */
	public CRMIClientInfo (RMIClientInfo info)
	{
		this.m_RMIClientInfo = info;
	}
	
	
	public CRMIClientInfo (CRMIClientInfo client)
	{
		// Builds a new RMIClientInfo from the source's record but does not take over its
		// certificate, so the copy starts with none.
		this.m_RMIClientInfo = new RMIClientInfo (client.getRMIClientInfo ());
	}
	
	public RMIClientInfo getRMIClientInfo ()
	{
		return this.m_RMIClientInfo;
	}
	
	public void setCertificate (Certificate Certificate)
	{
		this.m_Certificate = Certificate;
	}
	
	public Certificate getCertificate ()
	{
		return this.m_Certificate;
	}

	

}
