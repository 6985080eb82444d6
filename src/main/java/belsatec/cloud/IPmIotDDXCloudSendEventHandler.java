/*
 * Declares a callback that receives a lab name together with a numeric event id.
 */
package belsatec.cloud;

public interface IPmIotDDXCloudSendEventHandler {
	
	/**
	 * Provides labname for this export case/ed involved in an Iot Event send.
	 */
	public void provideLabNameForEvent(String labName, int eventId);
}
