/*
 * Plain holder of subscription plan settings, with public fields and no behavior. Under Gson's
 * default naming each field name is the JSON key it maps to, so renaming a field changes the JSON
 * form.
 */
package obrera.smartlicapi;

import java.util.ArrayList;
import java.util.Date;

public class SmartLicApiSubscriptionDetails {


	    public String name;
        public int allowed_number_of_devices;
        public int allowed_deactivations; 
        public int grace_period_in_days; 
        public boolean online_only;
        public String mypackage;
        public ArrayList< String> package_add_ons;
        public boolean floating_subscription;
        public boolean auto_renew_subscriptions;
        public int job_limit_interval_in_days;
        public int max_number_of_jobs;
        public int validity_in_days;
        public int reli_key_version;
        public Date created_on;
        public int total_amount_available;
	
	
	

}
