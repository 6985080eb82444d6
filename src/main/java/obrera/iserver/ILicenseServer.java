/*
 * Remote entry point that hands out license manager sessions, reports server status and
 * test-server mode, and creates smart subscription keys.
 */
package obrera.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

import obrera.smartlicapi.SmartLicApiSubscriptionResult;
import obrera.types.CLicense;

public interface ILicenseServer extends Remote {

	ILicenseManagerSession getSession(final String username, final boolean createNewDatabaseFile)
			throws RemoteException, Exception;

	String getServerStatus() throws RemoteException;

	/**
	 * The default getter returns null and the default setter does nothing, so an implementation
	 * that overrides neither keeps no current license.
	 */
	default CLicense getCurrentLicense() throws RemoteException, Exception {
		return null;
	}

	default void setCurrentLicense(CLicense license) throws RemoteException, Exception {
	};

	boolean getIsLicenseTestServer() throws RemoteException;

	SmartLicApiSubscriptionResult createRomexisSmartSubscriptionKey(final String endCustomerKey,
			final int processingSegments, final boolean trial) throws RemoteException;

}
