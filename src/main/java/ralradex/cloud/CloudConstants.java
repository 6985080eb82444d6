/*
 * Constants of the cloud case handling shared by client and server.
 */
package ralradex.cloud;

public class CloudConstants
{
	/** Internal case status while the case's status is being refreshed from the cloud; the
	 * statuses after it (21 and up) are the transfer states. */
	public static final int ISTATUS_UPDATING_STATUS = 20;

	private CloudConstants()
	{
	}
}
