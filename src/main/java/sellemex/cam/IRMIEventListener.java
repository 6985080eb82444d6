/*
 * Declares a deprecated RMI remote interface for delivering int event codes and returning a
 * process id, together with a registry name, a port number and four command-type codes numbered 0
 * to 3.
 */
package sellemex.cam;

import java.rmi.Remote;
import java.rmi.RemoteException;

/*
 * RMI remote interface for IntraCAMProcessConnection. Do not use / not in use
 * 
 */
@Deprecated
public interface IRMIEventListener extends Remote {

	static final public String INTRACAM_RMI_SERVER = "ROMEXIS_INTRACAM";
	public static final int INTRACAM_RMI_PORT = 6910;
	
	public static final int INTRACAM_START_CMD_TYPE = 0;
    public static final int INTRACAM_SHUTDOWN_CMD_TYPE = 1;
    public static final int INTRACAM_SAVE_CMD_TYPE = 2;
    public static final int INTRACAM_PAUSE_CMD_TYPE = 3;
    
    void eventReceived(int eventType) throws RemoteException;
    
    int getReturnPID() throws RemoteException;

}
