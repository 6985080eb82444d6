/*
 * Receives the progress of a DICOM operation run on the server: log texts and DICOM status
 * values. Implementations may be remote call-backs, hence the RemoteException.
 */
package valroro.types;

import java.rmi.RemoteException;

public interface IDicomResponseLogger {

	/** Adds a line of log text. */
	void setLogText(String logInfo) throws RemoteException;

	/** Reports a DICOM status value of the operation. */
	void reportStatus(int status) throws RemoteException;
}
