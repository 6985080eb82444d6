/*
 * Extends the base proxy interface with cloud calls: authenticating from a user key, private key,
 * username and password, and obtaining ICloudServices either for those credentials or with no
 * arguments.
 */
package sellemex.iserver;

import java.rmi.RemoteException;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.iserver.IRomexisProxy;

public interface ICloudConnectionProxy extends IRomexisProxy {
	   
    public CloudResponseCarrier setAuthenticated(String userKey, String userPrivateKey, 
            String username, String password) throws RemoteException, Exception;

    public ICloudServices getCloudServicesForUser(String userKey, String userPrivateKey, 
            String username, String password) throws RemoteException, Exception;

    public ICloudServices getCloudServices() throws RemoteException, Exception;

}
