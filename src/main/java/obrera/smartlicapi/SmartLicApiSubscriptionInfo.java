/*
 * Holds one subscription record as public fields, serializable so it can be stored or sent as a
 * unit, and renders selected fields as brace-wrapped text.
 */
package obrera.smartlicapi;

import java.io.Serializable;

import ralradex.tools.StrTools;

public class SmartLicApiSubscriptionInfo implements Serializable {

	private static final long serialVersionUID = 1354099781995591425L;

	public String id;
	public String end_customer_key;
	public String status;
	public String valid_until;
	public String created_on;
	public boolean auto_renew;
	public String relu_subscription_key;
	public String subscription_type_name;
	public int status_code;

	/**
	 * Each field becomes a quoted key-value pair on its own line; auto_renew and status_code are
	 * left out of the text.
	 */
	public String toString() {
		String s =  "{" + StrTools.quoteKeyValuePair("id", id) + ",\n"
				+ StrTools.quoteKeyValuePair("end_customer_key", end_customer_key) + ",\n"
				+ StrTools.quoteKeyValuePair("status", status) + ",\n"
				+ StrTools.quoteKeyValuePair("valid_until", valid_until) + ",\n"
				+ StrTools.quoteKeyValuePair("created_on", created_on) + ",\n"
				+ StrTools.quoteKeyValuePair("subscription_type_name", subscription_type_name) + ",\n"
				+ StrTools.quoteKeyValuePair("relu_subscription_key", relu_subscription_key) + ",\n}"
				;
		return s;
	}

}
