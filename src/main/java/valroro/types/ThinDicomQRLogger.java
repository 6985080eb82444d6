/*
 * Sends Query/Retrieve log text and numeric statuses to the application log at info level. The
 * constructor argument is not stored, and the class holds no state.
 */
package valroro.types;

import java.io.Serializable;
import java.rmi.RemoteException;

import ralradex.tools.RxLogWriter;

/**
 * 
 * DICOM Query/Retrieve logger. 
 * 
 * This implementation writes the log text and statuses to the application log.
 *
 */
public class ThinDicomQRLogger implements IDicomResponseLogger, Serializable {
	private static final long serialVersionUID = 1L;
	
	public ThinDicomQRLogger(String lDicomQrLog) {
	}

	/**
	 * @see IDicomResponseLogger#setLogText(String)
	 */
	@Override
	public void setLogText(String logInfo) {
		RxLogWriter.LOG.info(logInfo);
	}

	/**
	 * @see IDicomResponseLogger#reportStatus(int)
	 */
	@Override
	public void reportStatus(int status) throws RemoteException {
		// The status is logged as a bare int, with no mapping to text.
		RxLogWriter.LOG.info(status);
	}

}
