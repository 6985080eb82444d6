/*
 * Pairs one subscription record with its user count in a serializable result.
 */
package obrera.smartlicapi;

import java.io.Serializable;

public class SmartLicApiSubscriptionResult implements Serializable {

	private static final long serialVersionUID = 8870654399986162435L;

	public SmartLicApiSubscriptionInfo subcription;
	
	public int numberOfUsers;

}
