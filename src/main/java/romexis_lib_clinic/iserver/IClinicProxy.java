/*
 * Server interface of the clinic database as far as this client uses it: the devices registered
 * in the clinic (cameras and other units) with their attributes.
 */
package romexis_lib_clinic.iserver;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

import ralradex.iserver.IRomexisProxy;

import romexis_lib_clinic.types.CDevice;

public interface IClinicProxy extends IRomexisProxy {

	/**
	 * @return all devices of the clinic with their attributes
	 */
	List<CDevice> getCDevices() throws RemoteException, SQLException;

	/**
	 * @return a copy of the device with the given id, or null when there is none
	 */
	CDevice getCDeviceCopy(int deviceId) throws RemoteException, SQLException;
}
