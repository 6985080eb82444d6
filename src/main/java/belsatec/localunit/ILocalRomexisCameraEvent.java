/*
 * Event that reports the state of the intraoral camera, or an error in handling a camera request,
 * to the local unit. Built with ILocalRomexisCameraEventBuilder.
 */
package belsatec.localunit;

public interface ILocalRomexisCameraEvent extends ILocalRomexisEvent
{
	/** Why a camera request of the unit could not be handled. */
	public enum ErrorCode
	{
		UNSPECIFIED_ERROR,
		CAMERA_NOT_FOUND,
		SNAPSHOT_FAILED_NO_PATIENT,
		RECORD_START_FAILED_NO_PATIENT
	}
}
