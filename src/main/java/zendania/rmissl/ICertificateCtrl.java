package zendania.rmissl;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Methods for controlling server SSL certificates.
 */
public interface ICertificateCtrl extends Remote
{
	/**
	 * Regenerate server's SSL certificates
	 */
	public void regenerateAllCertificates(String server_name) throws RemoteException, Exception;

	/**
	 * Notify that a certificate has been replaced 
	 */
	public void notifyCertificateChanges(String server_name) throws RemoteException, Exception;

	/**
	 * Get certificate info from a server
	 */
	public CertificateInfo getServerCertificateInfo(String server_name) throws RemoteException, Exception;
}
