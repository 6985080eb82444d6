/*
 * Told by the intraoral camera link about the camera: streaming and recording state, frozen
 * picture, the active display, and the snapshots and video clips it has saved.
 */
package belsatec.ui;

import java.util.List;

public interface CameraStatusListener {
	/** Whether the camera stream is received; listeners that do not show it ignore this. */
	default void receivedStreamStatusChanged(int status) {
	}

	/** @param filenames files of the snapshots taken */
	void snapshotTaken(List<String> filenames);

	void videoClipTaken(String fileName, String patient);

	/** @param recordingLeft time left for recording, 0 when not recording */
	void recordingStateChanged(int recordingLeft);

	void freezeStateChanged(boolean freeze);

	void displayChanged(int currentDisplay);
}
