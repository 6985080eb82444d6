/*
 * The camera state that this application reports to the local unit: whether a camera is
 * attached (and its serial), whether the feed is on or frozen, the recording time left and the
 * display shown.
 */
package belsatec.localunit;

public class RomexisCameraState
{
	/** 0: no camera, 1: camera attached. */
	public int cameraStatus = 0;
	public String cameraSerial = null;
	public boolean feed = false;
	public boolean freeze = false;
	/** Seconds of recording left, 0 when not recording. */
	public int record = 0;
	public int displayNumber = 0;

	/** @return true if a camera with this serial is attached */
	public boolean hasCamera(String serial)
	{
		return cameraStatus != 0 && cameraSerial != null && cameraSerial.equals(serial);
	}
}
