/*
 * Callback run with a CertificateInfo, letting the caller decide how to react to its expiry or
 * identity.
 */
package zendania.rmissl;

/**
 * Interface to do some action, e.g. notify about server certificate validity
 */
public interface IServerCertificateCheckerAction  
{
	public void execute(CertificateInfo certificateInfo);
}
