/*
 * Declares the remote data operations on licenses, license users and order numbers: select,
 * insert, update and delete, plus queries for the server version and time. selectCLicense is
 * overloaded by argument type, so the static type of the argument decides which variant runs. The
 * update and delete methods take the old object along with the new one.
 */
package obrera.iserver;

import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ralradex.iserver.IRomexisProxy;

import obrera.tools.LicenseManagerVersion;
import obrera.types.CLicUser;
import obrera.types.CLicense;
import obrera.melmetra.LicUser;
import obrera.melmetra.License;
import obrera.melmetra.OrderNumber;

public interface ILicenseProxy extends IRomexisProxy {

	/**
	 * Search key values 1 to 4. As static final ints they are compile-time constants, so callers
	 * inline the numbers, and changing a value here needs those callers rebuilt.
	 */
	static final int KEY_SEARCH_LICENSE_CREATION_DATE = 1;
	static final int KEY_SEARCH_LICENSE_EXPIRY_DATE = 2;
	static final int KEY_SEARCH_LICENSE_MODIFICATION_DATE = 3;
	static final int KEY_SEARCH_MODULE_EXPIRY_DATE = 4;

	LinkedList<LicUser> selectLicUser(LicUser licuser) throws RemoteException, Exception;

	LinkedList<CLicense> selectCLicense(License license) throws RemoteException, Exception;

	int insertCLicense(CLicense license) throws RemoteException, Exception;

	void updateCLicense(CLicense updateLicense, CLicense oldLicense) throws RemoteException, Exception;

	boolean deleteCLicense(CLicense oldLicense, CLicUser licuser) throws RemoteException, Exception;

	/**
	 * The filtered variant returns a List, while the single-argument overloads return a
	 * LinkedList.
	 */
	List<CLicense> selectCLicense(License license, Map<Integer, ?> logicOperators, List<Integer> conditions,
			List<Integer> searchValues) throws RemoteException, Exception;

	List<CLicense> selectCurrentCLicense(License license) throws RemoteException, Exception;

	LinkedList<CLicense> selectCLicenseHistory(License license) throws RemoteException, Exception;

	LinkedList<CLicense> selectCLicense(OrderNumber ordernumber) throws RemoteException, Exception;

	LicenseManagerVersion getServerVersion() throws RemoteException, Exception;

	Object getServerTime() throws RemoteException, Exception;

	LinkedList<CLicUser> selectCLicUser() throws RemoteException, Exception;

	CLicUser selectCLicUser(LicUser licUser) throws RemoteException, Exception;

	int insertCLicUser(CLicUser licUser) throws RemoteException, Exception;

	CLicUser updateCLicUser(CLicUser updateLicUser, CLicUser oldLicUser) throws RemoteException, Exception;

}
