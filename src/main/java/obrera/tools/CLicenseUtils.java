/*
 * Turns license data into readable text for inspection. The file overload reads a license into a
 * CLicense and passes it to the printing overload, which writes the report from getLicenceFullInfo
 * to standard output. That report starts with the LicenseFile summary and appends features sorted
 * by numeric code with their subfeatures, then bundles with amounts, then modules with user counts
 * and expiry. The License overload is separate and sends each field to the debug log instead. All
 * methods are static and keep no state.
 */
package obrera.tools;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;

import obrera.types.CLicense;
import obrera.types.CModule;
import obrera.types.FeatureBundle;
import obrera.types.FeatureCode;
import obrera.types.LicensedFeature;
import obrera.melmetra.Bundle;
import obrera.melmetra.License;

public class CLicenseUtils {

	/**
	 * Private so the class is only used through its static methods.
	 */
	private CLicenseUtils() {
	}

	public static void dumpLicense(String filename) {
		File licFile = new File(filename);
		LicenseFile licenseFile = new LicenseFile(licFile);
		CLicense clicense = licenseFile.read();

		dumpLicense(clicense);
	}

	public static void dumpLicense(CLicense license) {
		String info = getLicenceFullInfo(license);
		System.out.println(info);
	}

	public static String getLicenceFullInfo(CLicense clicense) {
		String info = LicenseFile.toString(clicense);
		LinkedList<LicensedFeature> features = clicense.getLicensedFeatures();
		
		// Sorting a copied array leaves the license's own feature list in its original order; for
		// example, codes 12, 3, 7 print as 3, 7, 12, and equal codes keep their list order because
		// object sorting is stable.
		final LicensedFeature[] featsorted = features.toArray(new LicensedFeature[0]);
		Arrays.sort(featsorted, Comparator.comparing(LicensedFeature::getIntCode));

		info += "\n\nFeatures:\n";
		for (final LicensedFeature f : featsorted) {
			info += "\nLicensedFeature:  code: " + f.getIntCode() + "  " + LicensedFeature.prettyString(f, "  ");

			LinkedList<FeatureCode> subfFeats = f.getSubFeatures();
			for (final FeatureCode sf : subfFeats) {
				info += "\t\tsubFeaturecode:  value: " + sf.intValue() + "  " + sf;
			}
		}

		info += "\n\nBundles:\n";
		for (final Bundle bundle : clicense.getBundles()) {
			info += FeatureBundle.getName(bundle.getBundleCode());
			info += ": " + bundle.getAmount() + " pcs\n";
		}

		info += "\n\nModules:\n";
		for (final CModule cmodule : clicense.getModules()) {
			int moduleCode = cmodule.getModuleCodeInt();
			info += "ModuleCode: " + moduleCode + " " + FeatureCode.getText(moduleCode) + ": ";

			// A user count of -1 marks a site-wide module; any other count is printed as is, so 5
			// gives "5 Users".
			if (cmodule.getNumberUsers() == -1) {
				info += "Site feature (users=-1)";
			} else {
				info += "" + cmodule.getNumberUsers() + " Users";
			}

			// Expiry is shown only when positive, so a zero or negative date adds nothing to the
			// line.
			if (cmodule.getExpiryDate() > 0) {
				info += ", Expiry date: " + cmodule.getExpiryDate();
			}

			info += "\n";
		}

		return info;
	}

	/**
	 * Unlike the CLicense overloads, this one prints nothing to standard output and writes one
	 * debug log line per field.
	 */
	public static void dumpLicense(License license) {
		RxLogWriter.LOG.debug("LicenseID:" + license.getLicenseID());
		RxLogWriter.LOG.debug("HistoryID:" + license.getHistoryID());
		RxLogWriter.LOG.debug("Status:" + license.getStatus());
		RxLogWriter.LOG.debug("UpdatedBy:" + license.getUpdatedBy());
		RxLogWriter.LOG.debug("UpdatedDate:" + license.getUpdatedDate());
		RxLogWriter.LOG.debug("UpdatedTime:" + license.getUpdatedTime());
		RxLogWriter.LOG.debug("ExpiryDate:" + license.getExpiryDate());
		RxLogWriter.LOG.debug("NumberUsers:" + license.getNumberUsers());
		RxLogWriter.LOG.debug("Name:" + license.getName());
		RxLogWriter.LOG.debug("Email:" + license.getEmail());
		RxLogWriter.LOG.debug("Dealer:" + license.getDealer());
		RxLogWriter.LOG.debug("Comments:" + license.getComments());
		RxLogWriter.LOG.debug("SerialNumber:" + license.getSerialNumber());
		RxLogWriter.LOG.debug("Country:" + license.getCountry());
		RxLogWriter.LOG.debug("SoftwareID:" + license.getSoftwareID());
		RxLogWriter.LOG.debug("Version:" + license.getVersion());
		RxLogWriter.LOG.debug("CreationDate:" + license.getCreationDate());
		RxLogWriter.LOG.debug("CreationTime:" + license.getCreationTime());
		RxLogWriter.LOG.debug("SubscriptionPeriod:" + license.getSubscriptionPeriod());
		RxLogWriter.LOG.debug("ExternalID:" + license.getExternalID());
		RxLogWriter.LOG.debug("UniqueID:" + license.getUniqueID());
		RxLogWriter.LOG.debug("CompID:" + license.getCompID());
		RxLogWriter.LOG.debug("FactoryCustomerID:" + license.getFactoryCustomerID());
		RxLogWriter.LOG.debug("EndCustomerID:" + license.getEndCustomerID());
	}
}
