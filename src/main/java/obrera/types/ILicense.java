/*
 * Describes license checks that an implementation supplies: whether a feature is licensed, its
 * expiry date, and acquiring and releasing licensed features. The default methods build on the
 * abstract ones. hasFeatureExpired relies on getFeatureExpirationDate, and releaseLicense relies
 * on releaseLicensedFeature.
 */
package obrera.types;

import ralradex.tools.RxTimeTools;
import ralradex.melmetra.SmartInterfaceLicData;

public interface ILicense 
{
	/**
	 * @return id of the Romexis installation, 0 (zero) by default.
	 */
	default int getLicensedSoftwareId()
	{
		return 0;
	};
	
	default boolean isFeatureLicensed(int featureCode)
	{
		// Skips the user-count check by passing false.
		return isFeatureLicensed(featureCode, false);
	}

	boolean isFeatureLicensed(int featureCode, boolean checkNumberUsers);
	
	int getFeatureExpirationDate(int featureCode);
	
	SmartInterfaceLicData getSmartFeatureData(int featureCode);

	boolean acquireLicense() throws LicenseExpiredException;

	default void releaseLicense() 
	{
		// Releases feature code 100, so implementations should pair it with whatever
		// acquireLicense takes.
		releaseLicensedFeature(100);
	}

	boolean acquireLicensedFeature(int featureCode);

	void releaseLicensedFeature(int featureCode);
	
	/**
	 * Checks whether the given feature has expired. 
	 * A negative expiration date counts as expired, zero as perpetual.
	 * @param featureCode
	 * @return true if the feature's expiration date lies before today
	 */
	default boolean hasFeatureExpired(int featureCode)
	{
		int expirationDate = getFeatureExpirationDate(featureCode);		
		if(expirationDate < 0)
			return true;
		if(expirationDate == 0)
			return false;		
		
		// Dates beyond zero are compared with the current date from RxTimeTools. Only a negative
		// difference counts as expired, so a date equal to today is not expired.
		int date = RxTimeTools.getDateInt();		
		int daysToExpire = RxTimeTools.getDateDiff(expirationDate, date, true);
		return (daysToExpire < 0);
	}

	/**
	 * @return the party the license is issued to
	 */
	String getLicensedTo();
}
