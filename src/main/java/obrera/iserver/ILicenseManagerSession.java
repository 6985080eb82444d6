/*
 * A session of a licence manager client on the licence server, handed out by
 * ILicenseServer.getSession; it gives the proxies for the licence database and for the cloud
 * licence service.
 */
package obrera.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ILicenseManagerSession extends Remote
{
	ILicenseProxy getLicenseProxy() throws RemoteException, Exception;

	ILicenseCloudProxy getLicenseCloudProxy() throws RemoteException, Exception;
}
