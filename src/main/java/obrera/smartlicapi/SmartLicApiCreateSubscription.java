/*
 * Request body for createSubscription; Gson writes each public field as a JSON key with the same
 * name.
 */
package obrera.smartlicapi;

public class SmartLicApiCreateSubscription {
	
	public String subscription_type;
	public String end_customer_key;
	

}
