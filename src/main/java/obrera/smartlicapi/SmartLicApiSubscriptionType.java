/*
 * Carries one subscription type name as a single public string field.
 */
package obrera.smartlicapi;

public class SmartLicApiSubscriptionType {
	public String subscription_type;
}
