/*
 * Declares remote operations that store licenses in a cloud service, fetch their info, release,
 * reset or disable them by key, issue coupon codes and test the connection, with every method able
 * to throw RemoteException.
 */
package obrera.iserver;

import java.rmi.RemoteException;

import ralradex.iserver.IRomexisProxy;

import obrera.types.CLicense;
import obrera.types.LicenseInfo;

public interface ILicenseCloudProxy extends IRomexisProxy {
	/**
	 * Identifies the kind of license manager inserting a license. intValue returns the fixed
	 * number 1, 2 or 3, not the ordinal, which starts at 0.
	 */
	public enum LicenseManagerInstance {
		LICENSE_MANAGER_CLIENT(1), LICENSE_MANAGER_WEB_CLIENT(2), LICENSE_MANAGER_LEAN_INTEGRATOR(3);
		int intValue;

		LicenseManagerInstance(int i) {
			intValue = i;
		}

		public int intValue() {
			return intValue;
		};
	}

	void insertLicenseToCloud(CLicense license, byte[] binarylicense, LicenseManagerInstance managerInstance,
			boolean validate) throws RemoteException, Exception;

	LicenseInfo getLicenseInfo(CLicense clicense) throws RemoteException, Exception;

	boolean testConnection() throws RemoteException, RemoteException;

	boolean releaseLicense(String reliKey, String hardwareKey) throws RemoteException, RemoteException;

	boolean resetLicenseBindings(String reliKey, String hardwareKey) throws RemoteException, RemoteException;
	
	public String getCouponCode(int clientIDValue, final String reliKey, final int
			  numberOfUsers, final String email, final String ord) throws RemoteException, Exception;
	
	boolean disableOnlineLicense(final String reliKey) throws RemoteException,
	Exception;

}
