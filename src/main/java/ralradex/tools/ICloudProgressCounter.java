/*
 * Declares a progress sink for cloud transfers: byte counts, file name and size, progress limits,
 * property listeners, execution and a cancel request.
 */
package ralradex.tools;

import java.beans.PropertyChangeListener;

public interface ICloudProgressCounter {
	void downloaded(long nBytes);
	void transferred(long nBytes);
	void cloudTransferDone();

	void setCloudProcessLimits(int min, int max);
	void setFileName(String filename);
	String getFileName();

	void setFileSize(long size);
	void setNonCloudProgress(int total);
	void addCloudPropertyChangeListener(PropertyChangeListener listener);
	boolean hasCancelRequest();
	void cloudExecute();
	void cloudCancel(boolean yes);
	void setListeningTransfer(boolean on);
}
