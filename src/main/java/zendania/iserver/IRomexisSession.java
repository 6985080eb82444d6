/*
 * Remote per-client session covering database connection, proxy lookup, license activation and
 * deactivation, patient merging, slave-database conversion and sync, and event notification.
 * Proxies are fetched by name or by class, optionally under a PermissionManager. Notification uses
 * subscribe, unsubscribe, notifyOnEvent and getNextServerNotificationEvent, all carrying
 * ServerNotificationEvent values. Many results are typed Object and must be cast by the caller.
 */
package zendania.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.Connection;

import ralradex.iserver.IRomexisProxy;
import ralradex.tools.PermissionManager;

public interface IRomexisSession extends Remote
{
	
	public void connectDB() throws RemoteException, Exception;

	/**
	 * An argument that is not Serializable cannot be marshalled through a remote stub, so this
	 * overload depends on what Connection implementation is passed.
	 */
	public void connectDB(Connection conn) throws RemoteException, Exception;
	

	public void closeConnection() throws RemoteException, Exception;
	

	public IRomexisProxy getProxy(String proxyName) throws RemoteException, Exception;
	

	/**
	 * The generic overloads return the proxy already typed by the Class argument, sparing the cast
	 * the String-named forms need.
	 */
	public <T extends IRomexisProxy> T getProxy(Class<T> proxyClass) throws RemoteException, Exception;
	


	/**
	 * The PermissionManager travels as an argument, so over RMI the server works on a copy unless
	 * it is itself a remote object.
	 */
	public IRomexisProxy getProxy(String proxyName, PermissionManager pm) throws RemoteException, Exception;
	

	public <T extends IRomexisProxy> T getProxy(Class<T> proxyClass, PermissionManager pm) throws RemoteException, Exception;
	

	public IRemoteLicense getILicense() throws RemoteException;
	
	public boolean isServerModuleInstalled(int module) throws RemoteException, Exception;

	public int getLicenseNumber() throws RemoteException, Exception;

	public String getLicenseOwnerEmail() throws RemoteException, Exception;

	public String getLicenseOwnerName() throws RemoteException, Exception;

	public String getActivationKey() throws RemoteException, Exception;
	

	/**
	 * Two activation routes, automatic with contact details or manual with an activation code;
	 * both return an untyped result.
	 */
	public Object activateLicenseAuto(String countryCode, String email, String organization, String phoneNumber) throws RemoteException, Exception;
	

	public Object activateLicenseManual(String activationCode) throws RemoteException, Exception;

	public Object fetchLicenseInformationFromCloud(String userName, String encoded_password, String authRedundantClientString, String licCode, boolean updateFeatures) throws RemoteException, Exception;
	

	public Object deactivateLicense() throws RemoteException, Exception;

	public String[] getLicenseIdentifiers() throws RemoteException, Exception;

	public void initTrialPeriod() throws RemoteException, Exception;
	

	public void insertLicenseFile(byte[] data) throws RemoteException, Exception;
	

	public Object getRegistrationStatus() throws RemoteException, Exception;

	public int getSessionID() throws RemoteException;
	

	public int getResourcesListSize() throws RemoteException;

	public boolean isDropped() throws RemoteException;
	

	public boolean isActive() throws RemoteException;
	
	//--------------------------------------------------------------
	//	misc
	//--------------------------------------------------------------	
	public void mergePatients(Object patientA, Object patientB, int level) throws RemoteException, Exception;

	
	//--------------------------------------------------------------
	//	Notification system
	//--------------------------------------------------------------	
	public void subscribe(ServerNotificationEvent nfyEvent) throws RemoteException, Exception;
	
	public void unsubscribe(ServerNotificationEvent nfyEvent) throws RemoteException, Exception;
	
	public void notifyOnEvent(ServerNotificationEvent nfyEvent) throws RemoteException, Exception;
	
	/**
	 * Events carry their type, patient id and sender id as plain fields; any data object they hold
	 * must be Serializable for the event to cross RMI.
	 */
	public ServerNotificationEvent getNextServerNotificationEvent() throws RemoteException, Exception;
	
	public boolean convertToSlaveDatabase(Object bcfg) throws RemoteException, Exception;

	public void runSyncOperations() throws RemoteException, Exception;
	
	//--------------------------------------------------------------
	//	server params
	//--------------------------------------------------------------
	public String[]			getServerParamsS() throws RemoteException,Exception;
}
