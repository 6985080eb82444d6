/*
 * A checked certificate exception, based on javax.security.cert.CertificateException, that carries
 * a rejection message. The public constants give the message texts for a client or server
 * certificate refused either by the validator or by SSLTrustManager.
 */
package zendania.ssl;

import javax.security.cert.CertificateException;

// Client certificate is denied by server occurred during SSL certificate validation

public class CertificateClientValidationRejectedException  extends CertificateException
{
	public CertificateClientValidationRejectedException(String message)
	{
        super(message);
	}
		
    private static final long serialVersionUID = 321453570403763767L;

	public static String MSG_VALIDATOR_REJECT_CLIENT_CERT = "Validator rejected client cert";
	public static String MSG_SSLTRUSTMANAGER_REJECT_CLIENT_CERT = "SSLTrustManager rejected client cert";
	
	public static String MSG_VALIDATOR_REJECT_SERVER_CERT = "Validator rejected server cert";
	public static String MSG_SSLTRUSTMANAGER_REJECT_SERVER_CERT = "SSLTrustManager rejected server cert";
	
}
