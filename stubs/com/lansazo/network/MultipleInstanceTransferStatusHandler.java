/*
 * Stand-in for the outside DICOM toolkit's MultipleInstanceTransferStatusHandler: is told the
 * progress after each instance of a multiple-instance transfer.
 */
package com.lansazo.network;

public abstract class MultipleInstanceTransferStatusHandler {

	public abstract void updateStatus(int nRemaining, int nCompleted, int nFailed, int nWarning, String sopInstanceUID);
}
