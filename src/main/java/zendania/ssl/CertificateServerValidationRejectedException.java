package zendania.ssl;

import ralradex.tools.RxLogWriter;

// Server certificate is denied by client occurred during SSL certificate validation

public class CertificateServerValidationRejectedException extends ClientValidationException
{
	public CertificateServerValidationRejectedException(String message)
	{
		super(message);
        RxLogWriter.LOG.debug("\n-------" + message + "  --------");
	}
	
	public static String MSG_VALIDATOR_REJECT_SERVER_CERT = "Validator rejected server cert";
	public static String MSG_SSLTRUSTMANAGER_REJECT_SERVER_CERT = "SSLTrustManager rejected server cert";
	
}
