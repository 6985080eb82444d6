/*
 * Declares an RMI client callback for MPR events. It receives MPREvent objects, adds and removes
 * IHeadlessClientListener instances, can force an image capture to cancel, and accepts a token
 * string.
 */
package sellemex.iclient;

import java.rmi.Remote;
import java.rmi.RemoteException;

import sellemex.tools.MPREvent;

public interface IMPRClient extends Remote {

	public void receiveEvent(MPREvent imageevent) throws RemoteException;

	public void removeMPRClientListener(IHeadlessClientListener mprclientview) throws RemoteException;

	public void addMPRClientListener(IHeadlessClientListener mprclientview) throws RemoteException;

	public void forceImageCaptureCancel() throws RemoteException;

	public void setToken(String readCachedToken) throws RemoteException;

}
