/*
 * A serializable holder for one client's certificate request exchange: the raw and signed CSR
 * bytes, the issued client and server certificates, the client's name, MAC and IP address, and two
 * strings stored as secret and verify key. Getters and setters pass array references straight
 * through, while the copy constructor clones the arrays. The serial number and common name are
 * read from the signed request through CSRTools.
 */
package zendania.ssl;

import org.bouncycastle.util.Arrays;

/**
 * Certificate request data holder.
 */

public class ClientCertificateRequestData implements java.io.Serializable
{
	private static final long serialVersionUID = 1297111449987645275L;

    /**
     * Arrays start null; the three string fields below start empty, so toString prints empty
     * values rather than null unless a setter stores null.
     */
    byte[] m_ClientCSR = null; 
    byte[] m_ClientSignedCSR = null;   // PKCS10CertificationRequest
    
    byte[] m_ClientCert = null;
    byte[] m_ServerCert = null;
    
    String m_ClientName = "";
    String m_ClientMacAddress = "";
    String m_ClientIpAddress = "";
    
    /**
     * The secret and verify key start null, and toString leaves them out.
     */
    private String m_Secret;
    
    private String m_Verify_Key;
    
    public ClientCertificateRequestData()
    {
    }

	/**
	 * Strings are shared because they are immutable; byte arrays are cloned so the copy and the
	 * source never share a buffer.
	 */
	public ClientCertificateRequestData(ClientCertificateRequestData req)
	{
		setClientIpAddress(req.getClientIpAddress());
		setClientMacAddress(req.getClientMacAddress());
		setClientName(req.getClientName());

		// Bouncy Castle's Arrays.clone returns null for a null array, so unset fields are copied
		// as null.
		setRequest(Arrays.clone(req.getRequest()));
		setSignedRequest(Arrays.clone(req.getSignedRequest()));

		setClientCert(Arrays.clone(req.getClientCert()));
		setServerCert(Arrays.clone(req.getServerCert()));

		setSecret(req.getSecret());
		setVerifyKey(req.getVerifyKey());
	}

	public byte[] getRequest()
	{
		return m_ClientCSR;
	}
	
	/**
	 * Read from the signed request bytes, not from m_ClientCSR.
	 */
	public String getSerial()
	{
		return CSRTools.getAttributeValueFromCSR(getSignedRequest(), org.bouncycastle.asn1.x500.style.BCStyle.SERIALNUMBER);
	}
	
	public String getClientNameFromCSR()
	{
		return CSRTools.getAttributeValueFromCSR(getSignedRequest(), org.bouncycastle.asn1.x500.style.BCStyle.CN);
	}
	
	public void setRequest(byte[] req)
	{
		m_ClientCSR = req;
	}

	public byte[] getSignedRequest()
	{
		return m_ClientSignedCSR;
	}
	
	public void setSignedRequest(byte data[])
	{
		m_ClientSignedCSR = data;
	}

	public byte[] getClientCert()
	{
		return m_ClientCert;
	}
	
	public void setClientCert(byte data[])
	{
		m_ClientCert = data;
	}

	public byte[] getServerCert()
	{
		return m_ServerCert;
	}
	
	public void setServerCert(byte data[])
	{
		m_ServerCert = data;
	}

	public String getClientName()
	{
		return m_ClientName;
	}

	public void setClientName(String m_ClientName)
	{
		this.m_ClientName = m_ClientName;
	}

	public String getClientMacAddress()
	{
		return m_ClientMacAddress;
	}

	public void setClientMacAddress(String m_ClientMacAddress)
	{
		this.m_ClientMacAddress = m_ClientMacAddress;
	}

	public void setClientIpAddress(String clientIP)
	{
		m_ClientIpAddress = clientIP;
	}
	
	public String getClientIpAddress()
	{
		return m_ClientIpAddress;
	}
	
	@Override
	public String toString()
	{
		// Only the identity fields are printed; the certificates, requests, secret and verify key
		// stay out of the string.
		String s = "clientName:"+m_ClientName + ", mac:"+m_ClientMacAddress+", ip:"+m_ClientIpAddress;
		return s;
	}
	
	public void setSecret(String secret)
	{
		m_Secret = secret;
	}
	
	public String getSecret()
	{
		return m_Secret;
	}

	public void setVerifyKey(String uuid)
	{
		this.m_Verify_Key = uuid;
	}
	
	public String getVerifyKey()
	{
		return m_Verify_Key;
	}
}
