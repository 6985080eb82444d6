package ralradex.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Generic Romexis proxy.
 *
 */
public interface IRomexisProxy extends Remote {
    /**
     * Check if Romexis proxy is alive.
     * @return True if alive, false otherwise.
     */
    public boolean isAlive() throws RemoteException;
}
