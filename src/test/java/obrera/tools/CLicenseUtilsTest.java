/*
 * Tests the text that getLicenceFullInfo builds from a version 6 licence with ID 1234 and two
 * modules. Module 102 has 5 users and an expiry date; module 100 is a site module with sub-feature
 * 125.
 */
package obrera.tools;

import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import org.junit.Test;

import obrera.melmetra.Feature;
import obrera.melmetra.License;
import obrera.melmetra.Module;
import obrera.types.CLicense;
import obrera.types.CModule;

/**
 * The licence report that support reads: the licence file summary, the licensed features sorted
 * by code, then each module with its users (a site module marked as such) and its expiry.
 */
public class CLicenseUtilsTest {

	/**
	 * Builds a module with the given user count and expiry date, and one Feature for each
	 * sub-feature code.
	 */
	private static CModule module(int code, int users, int expiry, int... subFeatures) {
		Module m = new Module();
		m.setModuleCode(code);
		m.setNumberUsers(users);
		m.setExpiryDate(expiry);
		LinkedList<Feature> features = new LinkedList<>();
		for (int sub : subFeatures) {
			Feature f = new Feature();
			f.setFeatureCode(sub);
			features.add(f);
		}
		return new CModule(m, features);
	}

	@Test
	public void licenceReportListsFeaturesByCodeAndShowsSiteModulesAndExpiry() {
		License l = new License();
		l.setVersion(6);
		l.setLicenseID(1234);
		l.setName("Dental Clinic");
		LinkedList<CModule> modules = new LinkedList<>();
		modules.add(module(102, 5, 20301231));
		// A user count of -1 is what the report is expected to show as a site feature.
		modules.add(module(100, -1, 0, 125));

		String report = CLicenseUtils.getLicenceFullInfo(new CLicense(l, modules));

		assertTrue(report.contains(";License serial number: 0000-1234"));
		assertTrue(report.contains(";Licensed to: Dental Clinic"));
		int f100 = report.indexOf("LicensedFeature:  code: 100");
		int f102 = report.indexOf("LicensedFeature:  code: 102");
		int f125 = report.indexOf("LicensedFeature:  code: 125");
		// Modules are added with 102 first, and 125 is only a sub-feature of 100, yet the report
		// must list 100, 102, 125 in that order. The check 0 < f100 also fails when 100 is
		// missing, since indexOf then gives -1.
		assertTrue("features sorted by code", 0 < f100 && f100 < f102 && f102 < f125);
		assertTrue(report.contains("ModuleCode: 102 3D Panoramic Module: 5 Users, Expiry date: 20301231\n"));
		assertTrue(report.contains("ModuleCode: 100 2D Imaging: Site feature (users=-1)\n"));
	}
}
