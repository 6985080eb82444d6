/*
 * Remote license interface: callers ask whether integer-numbered features are licensed, when they
 * expire and who holds the license, and reserve or free the whole license or single features
 * through matching acquire and release pairs. Every call crosses RMI, so each one can fail with
 * RemoteException.
 */
package zendania.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;

import ralradex.melmetra.SmartInterfaceLicData;

public interface IRemoteLicense extends Remote
{
	/**
	 * Per-feature state, as returned in the map from getStatusOfLicensedFeatures.
	 */
	public enum FeatureStatus
	{
		LICENSED,
		NOT_LICENSED,
		EXPIRED,
	}
	
	public boolean isFeatureLicensed(int feature) throws RemoteException;
	

	public boolean isFeatureLicensed(int feature, boolean expiredButInGracePeriod) throws RemoteException;
	

	public int getFeatureExpirationDate(int feature) throws RemoteException;
	
	
	public HashMap<Integer, FeatureStatus> getStatusOfLicensedFeatures() throws RemoteException;
	

	public boolean acquireLicense() throws RemoteException, Exception;
	

	public boolean acquireLicensedFeature(int feature) throws RemoteException;
	

	public String getLicensedTo() throws RemoteException;

	public SmartInterfaceLicData getFeatureSmartData(int feature) throws RemoteException;

	public void releaseLicense() throws RemoteException, Exception;

	public void releaseLicensedFeature(int feature) throws RemoteException;
}
