/*
 * Builds a fixed, static catalogue of feature bundles. Each bundle has an integer code, a display
 * name, a category, a set of integer feature codes and a set of FE code strings. The static block
 * creates every bundle once at class load through initBundle, which records it by code and in its
 * category's list. Larger bundles copy the codes of a smaller bundle and then add their own, so a
 * base bundle must be defined before the bundles that copy from it. mapFECodeToBundle then
 * attaches the FE strings. Instances are created only inside this class, and the public methods
 * are read-only lookups over the two static maps.
 */
package obrera.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.stream.IntStream;

public class FeatureBundle {
	/**
	 * Bundle codes are the keys of m_FeatureBundles. initBundle rejects a repeated code, so each
	 * constant must stay unique.
	 */
	public static final int BUNDLE_2D_STANDARD = 1;
	public static final int BUNDLE_2D_IMPLANT = 2;
	public static final int BUNDLE_2D_SMILE_DESIGN = 3;
	public static final int BUNDLE_2D_CEPH_MODULE = 4;
	public static final int BUNDLE_2D_MODEL_ANALYZER = 5;

	public static final int BUNDLE_3D_STANDARD = 11;
	public static final int BUNDLE_3D_ADVANCED = 12;
	public static final int BUNDLE_3D_IMPLANT_PLANNING = 13;
	public static final int BUNDLE_3D_IMPLANT_GUIDE_DESIGN = 14;
	public static final int BUNDLE_3D_SURGERY = 15;
	public static final int BUNDLE_3D_ORTHO_STUDIO_BASIC = 16;
	public static final int BUNDLE_4D_JAW_MOTION = 17;
	public static final int BUNDLE_3D_ORTHO_STUDIO_ADVANCED = 18;
	public static final int BUNDLE_3D_CEPH = 19;

	public static final int BUNDLE_CLINIC_MANAGEMENT = 41;

	public static final int BUNDLE_PLANCAD_SCAN = 51;
	public static final int BUNDLE_PLANCAD_DESIGN_AND_MILL = 52;
	public static final int BUNDLE_PLANCAD_COMPLETE = 53;
	public static final int BUNDLE_PLANCAD_MILL_ONLY = 54;

	public static final int BUNDLE_CADCAM_SCAN = 55;
	public static final int BUNDLE_ORTHO_SIMULATOR = 56;
	public static final int BUNDLE_CADCAM_DESIGN = 57;
	public static final int BUNDLE_CADCAM_COMPLETE = 58;

	public static final int BUNDLE_SMILE_DESIGN_STANDALONE = 70;
	public static final int BUNDLE_LABAPP_STANDALONE = 71;

	public static final int BUNDLE_SITE_FEATURES_DICOM_FULL = 72;
	public static final int BUNDLE_SITE_FEATURES_DICOM_PRINT = 73;
	public static final int BUNDLE_SITE_FEATURES_DICOM_PACS = 74;
	public static final int BUNDLE_SITE_FEATURES_DICOM_QR_SCP = 75;

	public static final int BUNDLE_SITE_FEATURES_SMART = 76;

	/**
	 * Category constants key both m_HM_CategoryNames and m_FeatureBundlesByCategory. A category
	 * gets a list only once a bundle is created in it.
	 */
	public static final int CATEGORY_2D_IMAGING = 1;
	public static final int CATEGORY_3D_IMAGING = 2;
	public static final int CATEGORY_CADCAM = 3;
	public static final int CATEGORY_CLINIC_EFFICIENCY = 4;
	public static final int CATEGORY_SITE_FEATURES = 5;
	public static final int CATEGORY_STANDALONE_LICENSES = 6;
	public static final int CATEGORY_OLD_FEATURES = 7;

	private static HashMap<Integer, String> m_HM_CategoryNames = new HashMap<>();
	static 
	{
		m_HM_CategoryNames.put(CATEGORY_2D_IMAGING, "2D Imaging");
		m_HM_CategoryNames.put(CATEGORY_3D_IMAGING, "3D Imaging");
		m_HM_CategoryNames.put(CATEGORY_CADCAM, "CAD/CAM");
		m_HM_CategoryNames.put(CATEGORY_CLINIC_EFFICIENCY, "Clinic Efficiency");
		m_HM_CategoryNames.put(CATEGORY_SITE_FEATURES, "Site features");
		m_HM_CategoryNames.put(CATEGORY_STANDALONE_LICENSES, "Standalone Licenses");
		m_HM_CategoryNames.put(CATEGORY_OLD_FEATURES, "OLD FEATURES");
	}

	/**
	 * Keeps insertion order, so iteration follows the order of the initBundle calls rather than
	 * numeric order. For example, 2D Smile Design (3) comes after Model Analyzer (5).
	 */
	private static LinkedHashMap<Integer, FeatureBundle> m_FeatureBundles;
	private static LinkedHashMap<Integer, ArrayList<FeatureBundle>> m_FeatureBundlesByCategory;	

	// Bundle definitions
	static 
	{
		// Assigned here rather than where they are declared, which is fine as long as it runs
		// before the first initBundle call.
		m_FeatureBundles = new LinkedHashMap<>();
		m_FeatureBundlesByCategory = new LinkedHashMap<>();

		FeatureBundle twoDeeStandard = initBundle(BUNDLE_2D_STANDARD, "2D Standard", CATEGORY_2D_IMAGING);
		twoDeeStandard.addFeatureToBundle(100);
		twoDeeStandard.addFeatureToBundle(125);

		FeatureBundle twoDeeImplant = initBundle(BUNDLE_2D_IMPLANT, "2D Implant", CATEGORY_2D_IMAGING);
		// Copies the 2D Standard set {100, 125} into this bundle's own set and then adds 126,
		// giving {100, 125, 126}. Later changes to the base set would not reach this copy.
		twoDeeImplant.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
		twoDeeImplant.addFeatureToBundle(126);

		FeatureBundle twoDeeCephBundle = initBundle(BUNDLE_2D_CEPH_MODULE, "Cephalometric Analysis", CATEGORY_2D_IMAGING);
		twoDeeCephBundle.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
		twoDeeCephBundle.addFeatureToBundle(129);

		
		FeatureBundle modelAnalyzerBundle = initBundle(BUNDLE_2D_MODEL_ANALYZER, "Model Analyzer (for Romexis 6.3 or older)",
				CATEGORY_OLD_FEATURES);
		modelAnalyzerBundle.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
		modelAnalyzerBundle.addFeatureToBundle(195);
		modelAnalyzerBundle.addFeatureToBundle(31);
		
		

		FeatureBundle twoDeeSmileDesign = initBundle(BUNDLE_2D_SMILE_DESIGN, "Smile Design", CATEGORY_2D_IMAGING);
		twoDeeSmileDesign.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
		twoDeeSmileDesign.addFeatureToBundle(152);

		// 3D Standard ends with nine codes: the two from 2D Standard plus the seven added here.
		FeatureBundle threeDeeStandard = initBundle(BUNDLE_3D_STANDARD, "3D Standard", CATEGORY_3D_IMAGING);
		threeDeeStandard.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
		threeDeeStandard.addFeatureToBundle(101);
		threeDeeStandard.addFeatureToBundle(102);
		threeDeeStandard.addFeatureToBundle(103);
		threeDeeStandard.addFeatureToBundle(156);
		threeDeeStandard.addFeatureToBundle(127);
		threeDeeStandard.addFeatureToBundle(122);
		threeDeeStandard.addFeatureToBundle(154);

		// Adds nothing of its own, so it holds exactly the nine 3D Standard codes and serves as
		// the base for several bundles below.
		FeatureBundle threeDeeAdvanced = initBundle(BUNDLE_3D_ADVANCED, "3D Advanced", CATEGORY_OLD_FEATURES);
		threeDeeAdvanced.addFeaturesToBundle(threeDeeStandard.getFeatureCodes());

		FeatureBundle threeDeeImplantPlanning = initBundle(BUNDLE_3D_IMPLANT_PLANNING, "3D Implant", CATEGORY_3D_IMAGING);
		// 3D Implant ends with ten codes (nine plus 104), and 3D Implant Guide, built from it,
		// ends with eleven.
		threeDeeImplantPlanning.addFeaturesToBundle(threeDeeAdvanced.getFeatureCodes());
		threeDeeImplantPlanning.addFeatureToBundle(104);

		FeatureBundle threeDeeImplantGuideDesign = initBundle(BUNDLE_3D_IMPLANT_GUIDE_DESIGN, "3D Implant Guide",
				CATEGORY_3D_IMAGING);
		threeDeeImplantGuideDesign.addFeaturesToBundle(threeDeeImplantPlanning.getFeatureCodes());
		threeDeeImplantGuideDesign.addFeatureToBundle(159);

		
		
		
		
		
		FeatureBundle fourDeeJawMotion = initBundle(BUNDLE_4D_JAW_MOTION, "4D Jaw Motion", CATEGORY_OLD_FEATURES);
		fourDeeJawMotion.addFeaturesToBundle(threeDeeAdvanced.getFeatureCodes());
		fourDeeJawMotion.addFeatureToBundle(155);

		FeatureBundle threeDeeOrthoStudioBasic = initBundle(BUNDLE_3D_ORTHO_STUDIO_BASIC, "3D Ortho Studio Basic", CATEGORY_OLD_FEATURES);
		threeDeeOrthoStudioBasic.addFeaturesToBundle(threeDeeStandard.getFeatureCodes());
		threeDeeOrthoStudioBasic.addFeatureToBundle(193);

		FeatureBundle threeDeeOrthoStudioAdvanced = initBundle(BUNDLE_3D_ORTHO_STUDIO_ADVANCED, "3D Ortho Studio Advanced", CATEGORY_OLD_FEATURES);
		threeDeeOrthoStudioAdvanced.addFeaturesToBundle(threeDeeStandard.getFeatureCodes());
		threeDeeOrthoStudioAdvanced.addFeatureToBundle(194);


		FeatureBundle threeDeeSurgery = initBundle(BUNDLE_3D_SURGERY, "3D CMF Surgery", CATEGORY_3D_IMAGING);
		threeDeeSurgery.addFeaturesToBundle(threeDeeAdvanced.getFeatureCodes());
		threeDeeSurgery.addFeatureToBundle(190);

		FeatureBundle threeDeeCeph = initBundle(BUNDLE_3D_CEPH, "3D Ceph", CATEGORY_3D_IMAGING);
		threeDeeCeph.addFeaturesToBundle(threeDeeAdvanced.getFeatureCodes());
		threeDeeCeph.addFeatureToBundle(191);
		
		// CadCam bundle

		FeatureBundle CadCamScan = initBundle(BUNDLE_CADCAM_SCAN, "SCAN", CATEGORY_CADCAM);
		CadCamScan.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
		CadCamScan.addFeatureToBundle(157);

		FeatureBundle CadCamDesign = initBundle(BUNDLE_CADCAM_DESIGN, "DESIGN", CATEGORY_CADCAM);
		CadCamDesign.addFeaturesToBundle(CadCamScan.getFeatureCodes());
		CadCamDesign.addFeatureToBundle(32);
		
		FeatureBundle CadCamComplete = initBundle(BUNDLE_CADCAM_COMPLETE, "COMPLETE", CATEGORY_CADCAM);
		CadCamComplete.addFeaturesToBundle(CadCamDesign.getFeatureCodes());
		CadCamComplete.addFeatureToBundle(158);
		
		FeatureBundle OrthoSimu = initBundle(BUNDLE_ORTHO_SIMULATOR, "Ortho Simulator", CATEGORY_CADCAM);
		OrthoSimu.addFeaturesToBundle(CadCamScan.getFeatureCodes());
		// Adds 158, the same code as COMPLETE. Duplicates are checked only within one bundle, so
		// different bundles may share a code.
		OrthoSimu.addFeatureToBundle(158);

		FeatureBundle oldPlanCadScan = initBundle(BUNDLE_PLANCAD_SCAN, "PlanCAD Easy scan only (for Romexis 6.3 or older)",
		        CATEGORY_CADCAM);
		oldPlanCadScan.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
        oldPlanCadScan.addFeatureToBundle(31);


        FeatureBundle oldPlanCadDesignAndMill = initBundle(BUNDLE_PLANCAD_DESIGN_AND_MILL,
                "PlanCAD Easy design & mill (for Romexis 6.3 or older)", CATEGORY_CADCAM);
        oldPlanCadDesignAndMill.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
        oldPlanCadDesignAndMill.addFeatureToBundle(32);
        oldPlanCadDesignAndMill.addFeatureToBundle(58);

        FeatureBundle oldPlanCADComplete = initBundle(BUNDLE_PLANCAD_COMPLETE,
                "PlanCAD Easy complete (for Romexis 6.3 or older)", CATEGORY_CADCAM);
        oldPlanCADComplete.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
        oldPlanCADComplete.addFeatureToBundle(31);
        oldPlanCADComplete.addFeatureToBundle(32);
        oldPlanCADComplete.addFeatureToBundle(58);

        FeatureBundle planCADMillingOnly = initBundle(BUNDLE_PLANCAD_MILL_ONLY,
                "PlanCAD Easy - mill only (for Romexis 6.3 or older)", CATEGORY_CADCAM);
        planCADMillingOnly.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
        planCADMillingOnly.addFeatureToBundle(58);

		FeatureBundle cmBundle = initBundle(BUNDLE_CLINIC_MANAGEMENT, "Clinic Management", CATEGORY_CLINIC_EFFICIENCY);
		cmBundle.addFeaturesToBundle(twoDeeStandard.getFeatureCodes());
		cmBundle.addFeatureToBundle(110);

		FeatureBundle smileDesignStandalone = initBundle(BUNDLE_SMILE_DESIGN_STANDALONE, "Smile Design Standalone",
				CATEGORY_STANDALONE_LICENSES);
		// Standalone bundles do not copy 2D Standard. They list 100 directly and add one more
		// code.
		smileDesignStandalone.addFeatureToBundle(100);
		smileDesignStandalone.addFeatureToBundle(153);

		FeatureBundle labAppStandalone = initBundle(BUNDLE_LABAPP_STANDALONE, "LabApp Standalone",
				CATEGORY_STANDALONE_LICENSES);
		labAppStandalone.addFeatureToBundle(100);
		labAppStandalone.addFeatureToBundle(160);

		// Site bundles are registered with no feature codes and no FE codes. getFeatureCodes
		// returns an empty set for them, and getBundleNames never reports them.
		initBundle(BUNDLE_SITE_FEATURES_DICOM_FULL, "DICOM FULL", CATEGORY_SITE_FEATURES);
		initBundle(BUNDLE_SITE_FEATURES_DICOM_PRINT, "DICOM PRINT", CATEGORY_SITE_FEATURES);
		initBundle(BUNDLE_SITE_FEATURES_DICOM_PACS, "DICOM PACS", CATEGORY_SITE_FEATURES);
		initBundle(BUNDLE_SITE_FEATURES_DICOM_QR_SCP, "DICOM PACS - Q/R Client WORKSTATIONS", CATEGORY_SITE_FEATURES);
		
		initBundle(BUNDLE_SITE_FEATURES_SMART, "Romexis SMART", CATEGORY_SITE_FEATURES);

		// Map FE codes to bundles
		mapFECodeToBundle("FE001833", cmBundle);
		mapFECodeToBundle("FE003904", smileDesignStandalone);
		mapFECodeToBundle("FE004252", threeDeeAdvanced);
		mapFECodeToBundle("FE004253", threeDeeImplantPlanning);
		mapFECodeToBundle("FE004254", threeDeeImplantGuideDesign);
		mapFECodeToBundle("FE004255", threeDeeSurgery);
		mapFECodeToBundle("FE004256", fourDeeJawMotion);
		mapFECodeToBundle("FE004258", twoDeeImplant);
		mapFECodeToBundle("FE004259", twoDeeSmileDesign);
		mapFECodeToBundle("FE004260", oldPlanCadScan);
		mapFECodeToBundle("FE004261", oldPlanCadDesignAndMill);
		mapFECodeToBundle("FE004309", threeDeeStandard);
		mapFECodeToBundle("FE004310", twoDeeStandard);
		mapFECodeToBundle("FE004311", twoDeeCephBundle);
		mapFECodeToBundle("FE004327", threeDeeOrthoStudioAdvanced);
		mapFECodeToBundle("FE004328", planCADMillingOnly);
		mapFECodeToBundle("FE004391", threeDeeOrthoStudioBasic);
		mapFECodeToBundle("FE004400", oldPlanCADComplete);
		mapFECodeToBundle("FE004509", modelAnalyzerBundle);
		mapFECodeToBundle("FE004858", labAppStandalone);
		mapFECodeToBundle("FE004989", CadCamScan);
		mapFECodeToBundle("FE005231", OrthoSimu);
		mapFECodeToBundle("FE005253", CadCamDesign);
		mapFECodeToBundle("FE005254", CadCamComplete);
		mapFECodeToBundle("FE004915", threeDeeCeph);
	}

	/**
	 * Registers the empty bundle before the caller fills it. Later additions are still seen
	 * through both maps because they hold the same object. The category list is created the first
	 * time a category is used. A repeated bundle code throws.
	 */
	private static FeatureBundle initBundle(int bundleCode, String bundleName, int category) {
		if (m_FeatureBundles.containsKey(bundleCode)) {
			throw new IllegalArgumentException("Bundle " + bundleName + " (" + bundleCode + ") already added");
		}

		FeatureBundle fb = new FeatureBundle(bundleCode, bundleName);
		m_FeatureBundles.put(bundleCode, fb);

		ArrayList<FeatureBundle> bundlesByCategory = m_FeatureBundlesByCategory.get(category);
		if (bundlesByCategory == null) {
			bundlesByCategory = new ArrayList<FeatureBundle>();
			m_FeatureBundlesByCategory.put(category, bundlesByCategory);
		}
		bundlesByCategory.add(fb);

		return fb;
	}

	// Assigns an FE code to the given bundle
	private static void mapFECodeToBundle(String fecode, FeatureBundle bundle) {
		// Throws IllegalArgumentException if this bundle already has exactly this string; the
		// check is case-sensitive.
		bundle.addFECode(fecode);
	}

	/**
	 * Returns a new list, so callers can reorder or trim it without touching the registry, but the
	 * bundles inside are the shared instances.
	 */
	public static ArrayList<FeatureBundle> getFeatureBundles() {
		return new ArrayList<FeatureBundle>(m_FeatureBundles.values());
	}

	/**
	 * Returns null for an unknown code, unlike getFeatureCodes(int) and getName(int), which throw.
	 */
	public static FeatureBundle getFeatureBundleByCode(int bundleCode) {
		return m_FeatureBundles.get(bundleCode);
	}

	/**
	 * Returns the live map itself, so any change a caller makes is seen by every other user.
	 */
	public static LinkedHashMap<Integer, ArrayList<FeatureBundle>> getBundlesByCategory() {
		return m_FeatureBundlesByCategory;
	}
	
	/**
	 * Compares against every FE code of every bundle, ignoring case, so "fe004310" finds 2D
	 * Standard. The result is empty when no bundle carries the code. feCode must not be null,
	 * because equalsIgnoreCase is called on it.
	 */
	public static ArrayList<String> getBundleNames(String feCode)
	{
		ArrayList<String> names = new ArrayList<String>();
		
		for(FeatureBundle fb : getFeatureBundles())
		{
			for(String feCode2 : fb.getFECodes())
			{
				if(feCode.equalsIgnoreCase(feCode2))
					names.add(fb.getName());
			}
		}
		
		return names;
	}

	/**
	 * For an unknown code the map returns null. The resulting NullPointerException is turned into
	 * IllegalArgumentException. A known code returns the bundle's live set, not a copy.
	 */
	public static Set<Integer> getFeatureCodes(int bundleCode) throws IllegalArgumentException {
		try {
			return m_FeatureBundles.get(bundleCode).getFeatureCodes();
		} catch (NullPointerException e) {
			throw new IllegalArgumentException("Bundle code " + bundleCode + " not found");
		}
	}

	/**
	 * Unknown codes are reported the same way as in getFeatureCodes(int).
	 */
	public static String getName(int bundleCode) throws IllegalArgumentException {
		try {
			return m_FeatureBundles.get(bundleCode).getName();
		} catch (NullPointerException e) {
			throw new IllegalArgumentException("Bundle code " + bundleCode + " not found");
		}
	}

	// instancefields/methods
	private int m_nBundleCode;
	private String m_sName;
	/**
	 * Filled only during static initialization, through addFeatureToBundle. HashSet keeps no
	 * order.
	 */
	private HashSet<Integer> m_FeatureCodes = new HashSet<Integer>();
	private HashSet<String> m_FECodes = new HashSet<String>();
	
	private FeatureBundle(int bundleCode, String name) {
		m_nBundleCode = bundleCode;
		m_sName = name;
	}

	public int getBundleCode() {
		return m_nBundleCode;
	}

	/**
	 * An unknown category is reported on standard error and gives an empty string rather than null
	 * or an exception.
	 */
	public static String getBundleCategoryName(int nCategory) {
		String name = m_HM_CategoryNames.get(nCategory);
		if (name != null) {
			return name;
		} else {
			System.err.println(FeatureBundle.class.getCanonicalName() + "::No name assigned to bundle with code: " + nCategory);
			return "";
		}
	}

	public Set<Integer> getFeatureCodes() {
		return m_FeatureCodes;
	}

	public String getName() {
		return m_sName;
	}

	/**
	 * Set.add returns false for a code already present, and that is turned into an exception. So a
	 * bundle cannot add a code its copied base already holds; for example, adding 100 to 2D
	 * Implant would throw.
	 */
	private void addFeatureToBundle(int featureCode) {
		if (!m_FeatureCodes.add(featureCode)) {
			throw new IllegalArgumentException(
					"Bundle: " + m_nBundleCode + " already contains featureCode: " + featureCode);
		}
	}

	/**
	 * Stops at the first duplicate, and the codes added before it stay in the set.
	 */
	private void addFeaturesToBundle(Set<Integer> featureCodes) {
		for (Integer featureCode : featureCodes) {
			addFeatureToBundle(featureCode);
		}
	}
	
	private void addFECode(String feCode)
	{
		if (!m_FECodes.add(feCode))
		{
			throw new IllegalArgumentException("Bundle " + getName() + " (" + getBundleCode() + ") already contains FECode " + feCode);
		}
	}
	
	public Set<String> getFECodes()
	{
		return m_FECodes;
	}
	
	/**
	 * Lists the same five bundles that are placed in CATEGORY_OLD_FEATURES. isOldBundle reads this
	 * array on every call.
	 */
	public static int OLD_BUNDLES[] = new int[] {
			FeatureBundle.BUNDLE_2D_MODEL_ANALYZER, FeatureBundle.BUNDLE_3D_ADVANCED,
			FeatureBundle.BUNDLE_4D_JAW_MOTION, FeatureBundle.BUNDLE_3D_ORTHO_STUDIO_BASIC,
			FeatureBundle.BUNDLE_3D_ORTHO_STUDIO_ADVANCED	};
	
	/** 
	 * @param bundleCode the bundle code
	 * @return whether the bundle is one of the retired OLD_BUNDLES
	 */
	public static boolean isOldBundle(int bundleCode) 
	{
		// Scans the array on each call. Any code not listed, including an unknown one, gives
		// false.
		return IntStream.of(OLD_BUNDLES).anyMatch(e -> e == bundleCode);
	}
}
