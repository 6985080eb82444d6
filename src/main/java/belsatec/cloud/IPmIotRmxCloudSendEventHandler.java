/*
 * Declares a callback that receives an information string along with an event id.
 */
package belsatec.cloud;

public interface IPmIotRmxCloudSendEventHandler {
	
	/**
	 * Provide data for content element using handlers data
	 */
	public void provideInformationForEvent(String information, int eventId);

}
