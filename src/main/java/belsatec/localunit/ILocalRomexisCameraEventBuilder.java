/*
 * Builds a camera event for the local unit; each setter adds one item of the camera state (or a
 * command or error) and returns the builder, build() makes the event. Obtained from
 * LocalUnit.createLocalRomexisCameraEventBuilder.
 */
package belsatec.localunit;

public interface ILocalRomexisCameraEventBuilder
{
	/** 0: no camera, 1: camera attached. */
	ILocalRomexisCameraEventBuilder setCameraStatus(int status);

	ILocalRomexisCameraEventBuilder setCameraSerial(String serial);

	ILocalRomexisCameraEventBuilder setFeed(boolean feed);

	ILocalRomexisCameraEventBuilder setFreeze(boolean freeze);

	/** Seconds of recording left, 0 when not recording. */
	ILocalRomexisCameraEventBuilder setRecordingLeft(int recordingLeft);

	ILocalRomexisCameraEventBuilder setDisplay(int displayNumber);

	/** Asks the unit to take a photo. */
	ILocalRomexisCameraEventBuilder setAskPhotoCommand();

	ILocalRomexisCameraEventBuilder setError(ILocalRomexisCameraEvent.ErrorCode errorCode);

	ILocalRomexisCameraEvent build();

	/** Sets every item of the camera state. */
	default ILocalRomexisCameraEventBuilder setAllFromState(RomexisCameraState state)
	{
		setCameraStatus(state.cameraStatus);
		setCameraSerial(state.cameraSerial);
		setFeed(state.feed);
		setFreeze(state.freeze);
		setRecordingLeft(state.record);
		setDisplay(state.displayNumber);
		return this;
	}
}
