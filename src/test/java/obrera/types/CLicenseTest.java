/*
 * Tests CLicense decisions on licences built in memory from License and Module records, plus one
 * licence read from a file. The checks cover the user places taken by acquireLicense and
 * acquireLicensedFeature, and the refusal of an expired or pre-6 licence through
 * LicenseExpiredException. They also cover feature lookups through modules, sub-features and
 * bundles, expired modules, site and zero-user modules, and the smart feature's data.
 */
package obrera.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obrera.melmetra.Bundle;
import obrera.melmetra.Feature;
import obrera.melmetra.License;
import obrera.melmetra.Module;
import obrera.tools.LicenseFile;
import obrera.tools.LicenseTools;
import ralradex.melmetra.SmartInterfaceLicData;
import ralradex.tools.RxTimeTools;

/**
 * The licence check a workstation runs: taking the basic licence and licensed features, and the
 * refusals for an expired or invalid licence, a missing or expired feature and a full user count.
 */
public class CLicenseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The tests rely on getDateInt(1) giving a past date and getDateInt(-1) a future one. Both are
	 * computed once, when the class loads.
	 */
	private static final int YESTERDAY = RxTimeTools.getDateInt(1);
	private static final int TOMORROW = RxTimeTools.getDateInt(-1);

	/**
	 * Same builder as in the licence report test: one Feature for each sub-feature code. An expiry
	 * of 0 is used wherever a module should count as valid.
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

	/**
	 * Licences built with expiry 0 are still accepted by the feature checks, as the later tests
	 * show.
	 */
	private static CLicense licence(int version, int expiry, CModule... modules) {
		License l = new License();
		l.setVersion(version);
		l.setExpiryDate(expiry);
		LinkedList<CModule> list = new LinkedList<>();
		for (CModule m : modules)
			list.add(m);
		return new CLicense(l, list);
	}

	@Test
	public void basicLicenceIsTakenUntilEveryUserPlaceIsHeld() throws Exception {
		// Two user places: the first two calls succeed, the third is refused, and releaseLicense
		// frees a place for the fourth call.
		CLicense lic = licence(6, TOMORROW, module(100, 2, 0));

		assertTrue(lic.acquireLicense());
		assertTrue(lic.acquireLicense());
		assertFalse("a third user is refused", lic.acquireLicense());

		lic.releaseLicense();
		assertTrue("a freed place can be taken again", lic.acquireLicense());
	}

	@Test
	public void expiredOrOldLicenceIsRefusedBeforeAnyUserIsCounted() {
		CLicense expired = licence(6, YESTERDAY, module(100, 5, 0));
		try {
			expired.acquireLicense();
			fail("an expired licence must be refused");
		} catch (LicenseExpiredException e) {
			// refused
		}
		// Module 100 has 5 places and all 5 calls succeed, which would fail if the refused
		// acquireLicense had counted a user.
		for (int i = 0; i < 5; i++)
			assertTrue("the refused call took no user place", expired.acquireLicensedFeature(100));

		// Version 5 with no expiry date is refused the same way as an expired licence.
		CLicense oldFormat = licence(5, 0, module(100, 5, 0));
		try {
			oldFormat.acquireLicense();
			fail("a licence below version 6 must be refused");
		} catch (LicenseExpiredException e) {
			// refused
		}
	}

	@Test
	public void licenceFileThatCannotBeDecryptedIsRefused() throws Exception {
		File f = tmp.newFile("romexis.lic");
		// Plain key=value lines ending in EOF. read() must return a licence with no modules
		// instead of throwing.
		Files.write(f.toPath(), "15=0\r\n1=42\r\n16=6\r\n9=100\r\n10=50\r\nEOF\r\n".getBytes("UTF-8"));

		CLicense lic = new LicenseFile(f).read();

		assertTrue(lic.getModules().isEmpty());
		assertFalse(lic.isFeatureLicensed(100));
		try {
			lic.acquireLicense();
			fail("a licence that was not read must be refused");
		} catch (LicenseExpiredException e) {
			// refused
		}
	}

	@Test
	public void missingFeatureIsNotLicensedAndCannotBeTaken() {
		CLicense lic = licence(6, 0, module(100, 3, 0, 125));

		assertTrue(lic.isFeatureLicensed(100));
		// 125 is licensed only because module 100 lists it. 101 is in no module, so taking it
		// fails and it counts as expired.
		assertTrue("a sub-feature is licensed through its module", lic.isFeatureLicensed(125));
		assertFalse(lic.isFeatureLicensed(101));
		assertFalse(lic.acquireLicensedFeature(101));
		assertTrue(lic.hasFeatureExpired(101));
	}

	@Test
	public void expiredModuleAndItsSubFeaturesAreNotLicensed() {
		// Module 101 expired yesterday, which also takes away its sub-feature 102. Passing true to
		// isFeatureLicensed includes expired modules in the check.
		CLicense lic = licence(6, 0, module(100, 3, 0), module(101, 3, YESTERDAY, 102));

		assertTrue(lic.hasFeatureExpired(101));
		assertFalse(lic.isFeatureLicensed(101));
		assertFalse(lic.isFeatureLicensed(102));
		assertTrue("only a check that includes expired modules sees it", lic.isFeatureLicensed(101, true));
		assertFalse(lic.acquireLicensedFeature(101));

		// The same module expiring tomorrow licenses both 101 and 102 and lets 101 be taken.
		CLicense valid = licence(6, 0, module(101, 3, TOMORROW, 102));
		assertFalse(valid.hasFeatureExpired(101));
		assertTrue(valid.isFeatureLicensed(102));
		assertTrue(valid.acquireLicensedFeature(101));
	}

	@Test
	public void siteModuleAdmitsAnyNumberOfUsersAndZeroUsersAdmitsNone() {
		// SITE_MODULE as the user count lets all 50 takes pass, while a count of 0 refuses the
		// very first.
		CLicense lic = licence(6, 0, module(100, FeatureCode.SITE_MODULE, 0), module(101, 0, 0));

		for (int i = 0; i < 50; i++)
			assertTrue(lic.acquireLicensedFeature(100));
		assertFalse(lic.acquireLicensedFeature(101));
	}

	@Test
	public void dicomFullIsLicensedThroughDicomPacsOnly() {
		assertTrue(licence(6, 0, module(FeatureCode.RX_DICOM_PACS, 1, 0)).isFeatureLicensed(FeatureCode.RX_DICOM_FULL));
		assertFalse(licence(6, 0, module(100, 1, 0)).isFeatureLicensed(FeatureCode.RX_DICOM_FULL));
	}

	@Test
	public void smartFeatureIsNeverCountedAndItsExpiredDataCarriesTheExpiredCode() {
		// A 10-user smart module that expired yesterday, given an extra Feature that carries
		// subscription data.
		CModule smart = module(FeatureCode.RX_SMART, 10, YESTERDAY);
		smart.getFeatures().add(smartFeature("subscription-data"));
		CLicense lic = licence(6, 0, smart);

		// Taking the feature fails here. Its data reports the expired error code and withholds the
		// extra data, and a smart code with no module gives null.
		assertFalse(lic.acquireLicensedFeature(FeatureCode.RX_SMART));
		SmartInterfaceLicData data = lic.getSmartFeatureData(FeatureCode.RX_SMART);
		assertEquals(SmartInterfaceLicData.ErrorCodes.SMART_INT_LICENSE_EXPIRED, data.m_errorCode);
		assertNull("an expired feature hands out no subscription data", data.m_extraData);
		assertNull(lic.getSmartFeatureData(FeatureCode.RX_SMART_RND));
	}

	@Test
	public void bundlesBoughtTwiceAdmitTheSumOfTheirUsers() throws Exception {
		CLicense lic = licence(6, 0);
		// The 3D standard bundle is bought twice, with 3 and then 2 users, so its modules are
		// appended twice. The checks below expect 3 + 2 = 5 places for RX_3D_EXPLORER.
		for (int amount : new int[] { 3, 2 }) {
			Bundle bundle = new Bundle();
			bundle.setBundleCode(FeatureBundle.BUNDLE_3D_STANDARD);
			bundle.setAmount(amount);
			for (CModule m : LicenseTools.cModulesFromBundle(bundle))
				LicenseTools.appendCModule(m, lic.getModules());
		}

		assertTrue(lic.isFeatureLicensed(FeatureCode.RX_3D_EXPLORER));
		for (int i = 0; i < 5; i++)
			assertTrue(lic.acquireLicensedFeature(FeatureCode.RX_3D_EXPLORER));
		assertFalse("a sixth user is refused", lic.acquireLicensedFeature(FeatureCode.RX_3D_EXPLORER));
		assertFalse("a feature outside the bundle is not licensed", lic.isFeatureLicensed(FeatureCode.RX_SMART));

		// The amount is left unset, and cModulesFromBundle is expected to return an empty list.
		Bundle none = new Bundle();
		none.setBundleCode(FeatureBundle.BUNDLE_3D_STANDARD);
		assertTrue("a bundle of no users licenses nothing", LicenseTools.cModulesFromBundle(none).isEmpty());
	}

	/**
	 * A Feature with the smart code and the given extra data, for adding to the smart module's
	 * feature list.
	 */
	private static Feature smartFeature(String extraData) {
		Feature f = new Feature();
		f.setFeatureCode(FeatureCode.RX_SMART);
		f.setExtraData(extraData);
		return f;
	}
}
