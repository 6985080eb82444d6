/*
 * Remote callback of a headless MPR client's viewer: receives the rendered and sliced images
 * (and capture control messages) and the status of the client.
 */
package sellemex.iclient;

import java.rmi.Remote;
import java.rmi.RemoteException;

import sellemex.tools.MPREvent.MPRImageType;

public interface IHeadlessClientListener extends Remote {

	/**
	 * @param imageType which view the bytes are for
	 * @param image the encoded image, or a capture control message for IMAGE_CAPTURE_CONTROL
	 */
	public void receiveImage(MPRImageType imageType, byte[] image) throws RemoteException;

	/**
	 * @param status status of the client, 1 when the listener has been registered
	 */
	public void updateStatus(int status) throws RemoteException;
}
