/*
 * Remote entry point of the main server: a client obtains a session for a named workstation with
 * getSession, and can drop sessions, reload license data and read the server version. It also
 * reserves ports for a client address inside a given range while skipping a given set, releases
 * them by id, and clears the whole port map.
 */
package zendania.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Set;

public interface IRomexisServer extends Remote
{
	public static final String RX_SERVER_NAME = "RomexisServer";
	public static final int DEFAULT_RMI_PORT = 1099;

	/**
	 * The session id is passed as Object, so the argument must be Serializable or remote to be
	 * marshalled over RMI.
	 */
	public boolean dropSession(Object sessionId) throws RemoteException;

	public Object getLicenseInformation() throws RemoteException;
	


	public IRomexisSession getSession(String workStationName) throws RemoteException, Exception;
	

	public void reloadLicense() throws RemoteException;
	
	
	//
	// PM Bridge port reservation
	//


	/**
	 * Get a free PM Bridge port
	 */
	public int getFreePmBridgePort(int minPort, String clientInetAddr, int maxPort, Set<Integer> unusablePorts) throws RemoteException, Exception;
	
	/**
	 * Get PmBridge port map
	 */
	public Object getPortMap() throws RemoteException;

	/**
	 * Release a PM Bridge port from the usage
	 * @param portId id of the port to be released
	 */
	public void releasePmBridgePort(int portId) throws RemoteException;
	
	
	/**
	 * Clear port map.
	 */
	public void clearPmBridgePortMap() throws RemoteException;
	
	public String getServerVersion() throws RemoteException;
}
