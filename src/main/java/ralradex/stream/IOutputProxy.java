/*
 * RMI remote interface exposing an output stream plus callbacks that report either a completed
 * result object or an error code.
 */
package ralradex.stream;

import java.io.OutputStream;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IOutputProxy extends Remote {
	public OutputStream getOutputStream() throws RemoteException;

	public void completed( Object object ) throws RemoteException;

	public void errorOccurred( String errorInfo, int errorCode, Exception e ) throws RemoteException;
}
