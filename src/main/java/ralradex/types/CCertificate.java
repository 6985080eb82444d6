/*
 * Wraps a Certificate record so it can be passed around and shown by its subject name. The type
 * codes below are plain ints that other code compares with Certificate.getCertificateType, as the
 * predicates in CKeyStoreEntry do.
 */
package ralradex.types;

import java.io.Serializable;

import ralradex.melmetra.Certificate;

/**
 * Certificate class 
 *
 */

public class CCertificate implements Serializable 
{
	public static int CERTIFICATE_TYPE_KEYSTORE = 1;
	public static int CERTIFICATE_TYPE_TRUSTSTORE = 2;
	public static int CERTIFICATE_TYPE_CSR_REQUEST = 3;
	public static int CERTIFICATE_TYPE_RMI_CLIENT_CERT = 4;
	public static int CERTIFICATE_TYPE_RMI_SERVER_CERT = 5;
	public static int CERTIFICATE_TYPE_API_SERVER_CERT = 6;
	public static int CERTIFICATE_TYPE_API_TRUSTSTORE_CERT = 7;
	
	/**
	 * Holds the wrapped record; isDirty and toString read it directly, so both throw
	 * NullPointerException when it is null.
	 */
	private Certificate m_Certificate;

	
	/**
	 * Constructor 
	 * @param cer
	 */
	public CCertificate (Certificate cer)
	{
		this.m_Certificate = cer;
	}
	
	/**
	 * get cartificate 
	 * @return
	 */
	public Certificate getCertificate ()
	{
		return this.m_Certificate;
	}
	
	/**
	 * Set the certificate 
	 * @param cer
	 */
	public void setCertificate (Certificate cer)
	{
		this.m_Certificate = cer;
	}
	
	/**
	 * Get if the certificate has unsaved data
	 * @return
	 */
	public boolean isDirty ()
	{ 
		return this.m_Certificate.isDirty ();
	}
	
	
	@Override
	public String toString ()
	{
		return this.m_Certificate.getSubjectName ();
	}
	

}
