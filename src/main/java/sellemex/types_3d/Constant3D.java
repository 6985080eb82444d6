/*
 * Defines string keys for views and for the modules that group them (the *_UIKEY constants and
 * RESLICER), plus static predicates and lookups over those keys. The keyOf* predicates test
 * whether a key belongs to one module's family. The *OfThisModule predicates first classify a
 * module key through those predicates, then check an inspected view key against that module's
 * axial, sagittal, coronal, cross-section or panoramic view. The get* lookups map a key to one
 * partner key or throw UnsupportedOperationException. Nothing is stored, and every check calls
 * equals on the argument, so a null key throws NullPointerException.
 */
package sellemex.types_3d;

import java.awt.Color;

public class Constant3D {
	
	/**
	 * Module keys: getUIKey folds every view key of a module back to one of these. Membership
	 * everywhere is decided by String.equals alone, so every value must stay distinct from all the
	 * view keys.
	 */
	public static final String EXPLORER_UIKEY = "E";
	public static final String PANORAMIC_UIKEY = "P";
	public static final String CROSS_SECTION_UIKEY = "C";
	public static final String TMJ_UIKEY = "T";
	public static final String COMPARE_UIKEY = "M";
	public static final String SURFACE_SCAN_UIKEY = "S";
	public static final String JAW_TRACKING_UIKEY = "J";
	public static final String SURGERY_UIKEY = "SU";
	public static final String CEPH_UIKEY = "CEPHU";
	
	/**
	 * keyOfReslicer and getUIKey treat this module key the same way they treat the *_UIKEY
	 * constants.
	 */
	public static final String RESLICER = "RS";
	
	// for explorer images
	public static final String X = "X";
	public static final String Y = "Y";
	public static final String Z = "Z";
	
	/**
	 * The EO* keys count as explorer keys in keyOfExplorer and are singled out by
	 * keyOfExplorerOriented. None of the plane predicates such as axialModule list them, and
	 * getUIKey throws for them.
	 */
	public static final String EOX = "EOX";
	public static final String EOY = "EOY";
	public static final String EOZ = "EOZ";
	
	// for PANO images
	public static final String PA = "PA";	// axial view
	public static final String PS = "PS";	// sagittal view
	public static final String PP = "PP";	// panorama view
	// for cross section images
	public static final String CA = "CA";	// axial view
	public static final String CP = "CP";	// panorama view
	public static final String CC = "CC";	// cross section view
	/**
	 * convertToCentric and convertToNonCentric swap CC with CCC, CCT with CCTC, and CA with CAC.
	 * isTangent is true for CCT and CCTC.
	 */
	public static final String CC_TANGENT = "CCT";
	public static final String CC_CENTRIC = "CCC";
	public static final String CC_TANGENT_CENTRIC = "CCTC";
	public static final String CA_CENTRIC = "CAC";
	// for compare images
	public static final String CX = "CX";
	/**
	 * Each axis has a main key (CX, CY, CZ) and upper and lower side-by-side keys. getMasterKey
	 * folds those back to the main key, and getSynchronizedKeys links each of them to the other
	 * two.
	 */
	public static final String CY = "CY";
	public static final String CZ = "CZ";
	// for side-by-side pair
	public static final String CXU = "CXU";
	public static final String CYU = "CYU";
	public static final String CZU = "CZU";
	public static final String CXL = "CXL";
	public static final String CYL = "CYL";
	public static final String CZL = "CZL";
	// for surgery images
	public static final String SX = "SX";
	public static final String SY = "SY";
	public static final String SZ = "SZ";
	
	// ceph
	public static final String CEPHX = "CEPHX";
	public static final String CEPHY = "CEPHY";
	public static final String CEPHZ = "CEPHZ";

	// TMJ image
	public static final String TA = "TA";
	/**
	 * PAL/CL and PAR/CR are the crossing pairs of getCrossingTMJKey, while PAL/PAR and CL/CR are
	 * the synchronized pairs of getSynchronizedKeys.
	 */
	public static final String PAR = "PAR";
	public static final String PAL = "PAL";
	public static final String CR = "CR";
	public static final String CL = "CL";

	// render view
	public static final String RENDERER = "R";
	
	// TMJ Cross section
	public static final String TMJ_CROSS_SEC = "TC";
	// reslicer views
	public static final String RCC = "RCC";
	/**
	 * The get*OfThisModule lookups map the reslicer module to RCA for axial, RCS for sagittal and
	 * RCC for cross-section. coronalOfThisModule accepts RCO.
	 */
	public static final String RCA = "RCA";
	public static final String RCS = "RCS";
	public static final String RCO = "RCO";
	
	/**
	 * Accepts the three plane keys, the module key and the EO* keys. A key from another family,
	 * such as CX, returns false.
	 */
	public static boolean keyOfExplorer(String key) {
		return key.equals(X) || key.equals(Y) || key.equals(Z)
				|| key.equals(EXPLORER_UIKEY) || key.equals(EOX) 
				|| key.equals(EOY) || key.equals(EOZ);
	}

	/**
	 * True for every compare key, main or side-by-side, and for COMPARE_UIKEY. The narrower
	 * keyOfCompareMain and keyOfCompareSideBySide* checks exclude the module key.
	 */
	public static boolean keyOfSuperimpose(String key) {
		return key.equals(CX) || key.equals(CY) || key.equals(CZ)
				|| key.equals(CXU) || key.equals(CYU) || key.equals(CZU)
				|| key.equals(CXL) || key.equals(CYL) || key.equals(CZL)
				|| key.equals(COMPARE_UIKEY);
	}

	public static boolean keyOfCompareMain(String key) {
		return key.equals(CX) || key.equals(CY) || key.equals(CZ);
	}

	public static boolean keyOfCompareSideBySide(String key) {
		return keyOfCompareSideBySideUpper(key) || keyOfCompareSideBySideLower(key);
	}

	public static boolean keyOfCompareSideBySideUpper(String key) {
		return key.equals(CXU) || key.equals(CYU) || key.equals(CZU);
	}

	public static boolean keyOfCompareSideBySideLower(String key) {
		return key.equals(CXL) || key.equals(CYL) || key.equals(CZL);
	}
	
	public static boolean keyOfReslicer(String key) {
		return key.equals(RESLICER) || key.equals(RCC) || key.equals(RCA) || key.equals(RCS) || key.equals(RCO);
	}
	
	public static boolean keyOfSurfaceScan(String key) {
		return key.equals(SURFACE_SCAN_UIKEY);
	}
	
	public static boolean keyOfJawTracking(String key) {
		return key.equals(JAW_TRACKING_UIKEY);
	}
	
	public static boolean keyOfPanoramic(String key) {
		return key.equals(PA) || key.equals(PS) || key.equals(PP)
				|| key.equals(PANORAMIC_UIKEY);
	}
	
	public static boolean keyOfCrossSec(String key) {
		return key.equals(CA) || key.equals(CP) || key.equals(CC)
				|| key.equals(CC_TANGENT) || key.equals(CC_CENTRIC)
				|| key.equals(CC_TANGENT_CENTRIC)
				|| key.equals(CA_CENTRIC)
				|| key.equals(CROSS_SECTION_UIKEY);
	}
	
	public static boolean keyOfTMJ(String key) {
		return key.equals(TA) || key.equals(PAL) || key.equals(PAR) 
				|| key.equals(CL) || key.equals(CR)
				|| key.equals(TMJ_UIKEY);
	}
	
	public static boolean keyOfSurgery(String key) {
		return key.equals(SX) || key.equals(SY) || key.equals(SZ) || key.equals(SURGERY_UIKEY);
	}
	
	public static boolean keyOfCeph(String key) {
		return key.equals(CEPHX) || key.equals(CEPHY) || key.equals(CEPHZ) || key.equals(CEPH_UIKEY);
	}
	
	public static boolean keyOfExplorerOriented(String key) {
		return key.equals(EOX) || key.equals(EOY) || key.equals(EOZ);
	}
	
	/**
	 * The family sets tested here are disjoint, so the order of the checks never changes the
	 * result. Once moduleKey is classified, any axial key of that family matches: for example,
	 * moduleKey CZU with keyOfInspection CZL returns true across the upper/lower split. An unknown
	 * moduleKey returns false rather than throwing.
	 */
	public static boolean axialOfThisModule(String keyOfInspection, String moduleKey) {
		if(keyOfExplorer(moduleKey)) {
			return keyOfInspection.equals(Z);
		} else if(keyOfPanoramic(moduleKey)) {
			return keyOfInspection.equals(PA);
		} else if(keyOfReslicer(moduleKey)) {
			return keyOfInspection.equals(RCA);
		} else if(keyOfCrossSec(moduleKey)) {
			// The cross-section module has two axial views, plain and centric.
			return keyOfInspection.equals(CA) || keyOfInspection.equals(CA_CENTRIC);
		} else if(keyOfTMJ(moduleKey)) {
			return keyOfInspection.equals(TA);
		} else if(keyOfSuperimpose(moduleKey)) {
			return keyOfInspection.equals(CZ) || keyOfInspection.equals(CZU) || keyOfInspection.equals(CZL);
		} else if(keyOfSurgery(moduleKey)) {
			return keyOfInspection.equals(SZ);
		} else if(keyOfCeph(moduleKey)) {
			return keyOfInspection.equals(CEPHZ);
		}
		return false;
	}
	
	/**
	 * Cross-section and TMJ modules have no branch here, so they fall through to false.
	 */
	public static boolean sagittalOfThisModule(String keyOfInspection, String moduleKey) {
		if(keyOfExplorer(moduleKey)) {
			return keyOfInspection.equals(X);
		} else if(keyOfPanoramic(moduleKey)) {
			return keyOfInspection.equals(PS);
		} else if(keyOfReslicer(moduleKey)) {
			return keyOfInspection.equals(RCS);
		} else if(keyOfSuperimpose(moduleKey)) {
			return keyOfInspection.equals(CX) || keyOfInspection.equals(CXU) || keyOfInspection.equals(CXL);
		} else if(keyOfSurgery(moduleKey)) {
			return keyOfInspection.equals(SX);
		} else if(keyOfCeph(moduleKey)) {
			return keyOfInspection.equals(CEPHX);
		}
		return false;
	}
	
	/**
	 * Only explorer, reslicer, compare, surgery and ceph modules have a coronal branch; panoramic,
	 * cross-section and TMJ module keys return false.
	 */
	public static boolean coronalOfThisModule(String keyOfInspection, String moduleKey) {
		if(keyOfExplorer(moduleKey)) {
			return keyOfInspection.equals(Y);
		} else if(keyOfReslicer(moduleKey)) {
			return keyOfInspection.equals(RCO);
		} else if(keyOfSuperimpose(moduleKey)) {
			return keyOfInspection.equals(CY) || keyOfInspection.equals(CYU) || keyOfInspection.equals(CYL);
		} else if(keyOfSurgery(moduleKey)) {
			return keyOfInspection.equals(SY);
		} else if(keyOfCeph(moduleKey)) {
			return keyOfInspection.equals(CEPHY);
		}
		return false;
	}
	
	/**
	 * Panoramic and cross-section modules share the four CC views, so moduleKey PA with
	 * keyOfInspection CCT returns true. In a TMJ module, all four of PAL, PAR, CL and CR count as
	 * cross-section views.
	 */
	public static boolean crossSecOfThisModule(String keyOfInspection, String moduleKey) {
		if(keyOfReslicer(moduleKey)) {
			return keyOfInspection.equals(RCC);
		} else if(keyOfCrossSec(moduleKey) || keyOfPanoramic(moduleKey)) {
			return keyOfInspection.equals(CC) || keyOfInspection.equals(CC_TANGENT)
					|| keyOfInspection.equals(CC_CENTRIC) || keyOfInspection.equals(CC_TANGENT_CENTRIC);
		} else if(keyOfTMJ(moduleKey)) {
			return keyOfInspection.equals(PAL) || keyOfInspection.equals(PAR) ||
					keyOfInspection.equals(CL) || keyOfInspection.equals(CR);
		}
		return false;
	}
	
	/**
	 * PP is checked for the panoramic family and CP for the cross-section family; every other
	 * module returns false.
	 */
	public static boolean panoramicOfThisModule(String keyOfInspection, String moduleKey) {
		if(keyOfPanoramic(moduleKey)) {
			return keyOfInspection.equals(PP);
		} else if(keyOfCrossSec(moduleKey)) {
			return keyOfInspection.equals(CP);
		}
		return false;
	}
	
	/**
	 * Tests the view key alone, with no module key, against the union of every family's axial
	 * views. Module keys and EO* keys are not accepted; axialOfThisModule is the module-aware
	 * form.
	 */
	public static boolean axialModule(String keyOfInspection) {
		return keyOfInspection.equals(Z) || keyOfInspection.equals(PA)
				|| keyOfInspection.equals(CA) 
				|| keyOfInspection.equals(CA_CENTRIC)
				|| keyOfInspection.equals(TA)
				|| keyOfInspection.equals(CZ)
				|| keyOfInspection.equals(CZU)
				|| keyOfInspection.equals(CZL)
				|| keyOfInspection.equals(RCA)
				|| keyOfInspection.equals(SZ)
				|| keyOfInspection.equals(CEPHZ);
	}
	
	public static boolean sagittalModule(String keyOfInspection) {
		return keyOfInspection.equals(X) || keyOfInspection.equals(PS)
				|| keyOfInspection.equals(CX)
				|| keyOfInspection.equals(CXU)
				|| keyOfInspection.equals(CXL)
				|| keyOfInspection.equals(SX)
				|| keyOfInspection.equals(RCS)
				|| keyOfInspection.equals(CEPHX);
	}
	
	public static boolean coronalModule(String keyOfInspection) {
		return keyOfInspection.equals(Y)
				|| keyOfInspection.equals(CY)
				|| keyOfInspection.equals(CYU)
				|| keyOfInspection.equals(RCO)
				|| keyOfInspection.equals(CYL)
				|| keyOfInspection.equals(SY)
				|| keyOfInspection.equals(CEPHY);
	}
	
	/**
	 * Unlike the axial, sagittal and coronal checks, this one also accepts the module keys
	 * CROSS_SECTION_UIKEY and TMJ_UIKEY. PANORAMIC_UIKEY and RESLICER return false.
	 */
	public static boolean crossSecModule(String keyOfInspection) {
		return keyOfInspection.equals(CC) || keyOfInspection.equals(CC_TANGENT)
				|| keyOfInspection.equals(CC_CENTRIC) || keyOfInspection.equals(CC_TANGENT_CENTRIC)
				|| keyOfInspection.equals(CROSS_SECTION_UIKEY)
				|| keyOfInspection.equals(PAL) || keyOfInspection.equals(PAR)
				|| keyOfInspection.equals(CL) || keyOfInspection.equals(CR)
				|| keyOfInspection.equals(RCC)
				|| keyOfInspection.equals(TMJ_UIKEY);
	}
	
	public static boolean isTangent(String keyOfInspection) {
		return keyOfInspection.equals(CC_TANGENT) || keyOfInspection.equals(CC_TANGENT_CENTRIC);
	}
	
	/**
	 * Returns any other key unchanged, including one that is already centric, so applying it twice
	 * gives the same result as once; for example, CCT becomes CCTC. convertToNonCentric reverses
	 * it on the three pairs.
	 */
	public static String convertToCentric(String key) {
		if(key.equals(CC))
			return CC_CENTRIC;
		else if(key.equals(CC_TANGENT))
			return CC_TANGENT_CENTRIC;
		else if(key.equals(CA))
			return CA_CENTRIC;
		return key;
	}
	
	public static String convertToNonCentric(String key) {
		if(key.equals(CC_CENTRIC))
			return CC;
		else if(key.equals(CC_TANGENT_CENTRIC))
			return CC_TANGENT;
		else if(key.equals(CA_CENTRIC))
			return CA;
		return key;
	}
	
	public static boolean centricKey(String key) {
		return key.equals(CC_CENTRIC) || key.equals(CC_TANGENT_CENTRIC) || key.equals(CA_CENTRIC); 
	}
	
	/**
	 * Accepts PANORAMIC_UIKEY and CROSS_SECTION_UIKEY as well as the PP and CP views.
	 */
	public static boolean panoramicModule(String keyOfInspection) {
		return keyOfInspection.equals(PP) || keyOfInspection.equals(CP)
				|| keyOfInspection.equals(PANORAMIC_UIKEY) || keyOfInspection.equals(CROSS_SECTION_UIKEY);
	}
	
	/**
	 * Always returns a plain key, never a centric one: any cross-section key, CAC included, yields
	 * CA. Compare keys resolve per row, so a main key gives CZ, an upper key CZU and a lower key
	 * CZL. COMPARE_UIKEY matches none of these branches and throws.
	 */
	public static String getAxialOfThisModule(String moduleKey) {
		if(keyOfExplorer(moduleKey)) {
			return Z;
		} else if(keyOfReslicer(moduleKey)) {
			return RCA;
		} else if(keyOfPanoramic(moduleKey)) {
			return PA;
		} else if(keyOfCrossSec(moduleKey)) {
			return CA;
		} else if(keyOfTMJ(moduleKey)) {
			return TA;
		} else if(keyOfCompareMain(moduleKey)) {
			return CZ;
		} else if(keyOfCompareSideBySideUpper(moduleKey)) {
			return CZU;
		} else if(keyOfCompareSideBySideLower(moduleKey)) {
			return CZL;
		} else if(keyOfSurgery(moduleKey)) {
			return SZ;
		} else if(keyOfCeph(moduleKey)) {
			return CEPHZ;
		}
		throw new UnsupportedOperationException("No axial module corresponding to module key " + moduleKey );
	}
	
	/**
	 * Cross-section and TMJ keys have no sagittal branch and throw UnsupportedOperationException.
	 */
	public static String getSagittalOfThisModule(String moduleKey) {
		if(keyOfExplorer(moduleKey)) {
			return X;
		} else if(keyOfReslicer(moduleKey)) {
			return RCS;
		} else if(keyOfPanoramic(moduleKey)) {
			return PS;
		} else if(keyOfCompareMain(moduleKey)) {
			return CX;
		} else if(keyOfCompareSideBySideUpper(moduleKey)) {
			return CXU;
		} else if(keyOfCompareSideBySideLower(moduleKey)) {
			return CXL;
		} else if(keyOfSurgery(moduleKey)) {
			return SX;
		} else if(keyOfCeph(moduleKey)) {
			return CEPHX;
		}
		throw new UnsupportedOperationException("No sagittal module corresponding to module key " + moduleKey );
	}
	
	/**
	 * Only explorer, compare, surgery and ceph keys have a coronal branch here; every other key
	 * throws.
	 */
	public static String getCoronalOfThisModule(String moduleKey) {
		if(keyOfExplorer(moduleKey)) {
			return Y;
		} else if(keyOfCompareMain(moduleKey)) {
			return CY;
		} else if(keyOfCompareSideBySideUpper(moduleKey)) {
			return CYU;
		} else if(keyOfCompareSideBySideLower(moduleKey)) {
			return CYL;
		} else if(keyOfSurgery(moduleKey)) {
			return SY;
		} else if(keyOfCeph(moduleKey)) {
			return CEPHY;
		}
		throw new UnsupportedOperationException("No coronal module corresponding to module key " + moduleKey );
	}
	
	/**
	 * A reslicer key maps to CP, the cross-section family's panoramic view, because the reslicer
	 * family defines no panoramic key of its own.
	 */
	public static String getPanoramicOfThisModule(String moduleKey) {
		if(keyOfPanoramic(moduleKey)) {
			return PP;
		} else if(keyOfCrossSec(moduleKey)) {
			return CP;
		} else if(keyOfReslicer(moduleKey)) {
			return CP;
		}
		throw new UnsupportedOperationException("No panoramic module corresponding to module key " + moduleKey);
	}
	
	/**
	 * Reslicer keys map to RCC, and panoramic and cross-section keys share the plain CC view.
	 * Other keys throw.
	 */
	public static String getCrossSectionOfThisModule(String moduleKey) {
		if(keyOfReslicer(moduleKey)) {
			return RCC;
		} else if(keyOfCrossSec(moduleKey) || keyOfPanoramic(moduleKey)) {
			return CC;
		} 
		throw new UnsupportedOperationException("No panoramic module corresponding to module key " + moduleKey);
	}
	
	
	
	/**
	 * Folds any listed view key, or a module key itself, to its module key: for example, CCTC
	 * yields CROSS_SECTION_UIKEY and RCO yields RESLICER. An unlisted key throws rather than
	 * returning null.
	 */
	public static String getUIKey(String key) {
		if (key.equals(X) || key.equals(Y) || key.equals(Z) || key.equals(EXPLORER_UIKEY)) {
			return EXPLORER_UIKEY;
		} else if (key.equals(PA) || key.equals(PS) || key.equals(PP) || key.equals(PANORAMIC_UIKEY)) {
			return PANORAMIC_UIKEY;
		} else if (key.equals(CA) || key.equals(CA_CENTRIC) || key.equals(CP) || key.equals(CC) || key.equals(CC_CENTRIC) || key.equals(CC_TANGENT)|| key.equals(CC_TANGENT_CENTRIC) || key.equals(CROSS_SECTION_UIKEY)) {
			return CROSS_SECTION_UIKEY;
		} else if (key.equals(RCS) || key.equals(RCO) || key.equals(RCA) || key.equals(RCC) || key.equals(RESLICER)) {
			return RESLICER;
		} else if (key.equals(TA) || key.equals(PAL) || key.equals(PAR) || key.equals(CL) || key.equals(CR) || key.equals(TMJ_UIKEY)) {
			return TMJ_UIKEY;
		} else if (key.equals(CX) || key.equals(CY) || key.equals(CZ) || key.equals(CXU) || key.equals(CYU) || key.equals(CZU) || key.equals(CXL) || key.equals(CYL) || key.equals(CZL) || key.equals(COMPARE_UIKEY)) {
			return COMPARE_UIKEY;
		} else if (key.equals(SURFACE_SCAN_UIKEY)) {
			return SURFACE_SCAN_UIKEY;
		} else if (key.equals(JAW_TRACKING_UIKEY)) {
			return JAW_TRACKING_UIKEY;
		} else if (key.equals(SX) || key.equals(SY) || key.equals(SZ) || key.equals(SURGERY_UIKEY)) {
			return SURGERY_UIKEY;
		} else if (key.equals(CEPHX) || key.equals(CEPHY) || key.equals(CEPHZ) || key.equals(CEPH_UIKEY)) {
			return CEPH_UIKEY;
		}
		throw new UnsupportedOperationException("no such key " + key);
	}
	
	
	/**
	 * returns the TMJ module key crossing the given TMJ module key
	 * @param key TMJ module key
	 * @return the crossing TMJ module key
	 */
	public static String getCrossingTMJKey(String key) {
		if (key.equals(PAL)) {
			return CL;
		} else if(key.equals(PAR)) {
			return CR;
		} else if(key.equals(CL)) {
			return PAL;
		} else if(key.equals(CR)) {
			return PAR;
		}
		// Only the four TMJ cross-section keys have a crossing partner; TA and TMJ_UIKEY throw.
		throw new UnsupportedOperationException("no such module key " + key);
	}
	
	/**
	 * returns the module keys synchronized with the given module key
	 * @param key module key
	 * @return the synchronized keys, or null if there are none
	 */
	public static String[] getSynchronizedKeys(String key) {
		// TMJ keys pair left with right for the same view type. A compare key returns the other
		// two keys of its axis, so CYU gives {CYL, CY}. Each call builds a new array.
		if (key.equals(PAL)) {
			String[] keys = {PAR};
			return keys;
		} else if(key.equals(PAR)) {
			String[] keys = {PAL};
			return keys;
		} else if(key.equals(CL)) {
			String[] keys = {CR};
			return keys;
		} else if(key.equals(CR)) {
			String[] keys = {CL};
			return keys;
		} else if(key.equals(CXU)) {
			String[] keys = {CXL, CX};
			return keys;
		} else if(key.equals(CXU)) {
			String[] keys = {CXL, CX};
			return keys;
		} else if(key.equals(CYU)) {
			String[] keys = {CYL, CY};
			return keys;
		} else if(key.equals(CZU)) {
			String[] keys = {CZL, CZ};
			return keys;
		} else if(key.equals(CXL)) {
			String[] keys = {CXU, CX};
			return keys;
		} else if(key.equals(CYL)) {
			String[] keys = {CYU, CY};
			return keys;
		} else if(key.equals(CZL)) {
			String[] keys = {CZU, CZ};
			return keys;
		} else if(key.equals(CX)) {
			String[] keys = {CXU, CXL};
			return keys;
		} else if(key.equals(CY)) {
			String[] keys = {CYU, CYL};
			return keys;
		} else if(key.equals(CZ)) {
			String[] keys = {CZU, CZL};
			return keys;
		}
		return null;
	}
	
	/**
	 * Folds a compare key to the main key of its axis; for example, CZL gives CZ. COMPARE_UIKEY
	 * passes the keyOfSuperimpose check but matches no axis, so it throws like a non-compare key.
	 */
	public static String getMasterKey(String key) {
		if(Constant3D.keyOfSuperimpose(key)) {
			if(key.equals(CX) || key.equals(CXU) || key.equals(CXL))
				return CX;
			if(key.equals(CY) || key.equals(CYU) || key.equals(CYL))
				return CY;
			if(key.equals(CZ) || key.equals(CZU) || key.equals(CZL))
				return CZ;
		}
		throw new UnsupportedOperationException("No master key for " + key);
	}
	
	/**
	 * Within one family, Z maps to X, X to Y and Y to X; for example, CZU gives CXU and SY gives
	 * SX. Only the explorer, compare, surgery and ceph plane keys are listed; anything else
	 * throws.
	 */
	public static String getWidthModule(String module) {
		if(module.equals(Z)) {
			return X;
		} else if(module.equals(X)) {
			return Y;
		} else if(module.equals(Y)) {
			return X;
		} else if(module.equals(CZ)) {
			return CX;
		} else if(module.equals(CX)) {
			return CY;
		} else if(module.equals(CY)) {
			return CX;
		} else if(module.equals(CZU)) {
			return CXU;
		} else if(module.equals(CXU)) {
			return CYU;
		} else if(module.equals(CYU)) {
			return CXU;
		} else if(module.equals(CZL)) {
			return CXL;
		} else if(module.equals(CXL)) {
			return CYL;
		} else if(module.equals(CYL)) {
			return CXL;
		} else if(module.equals(SZ)) {
			return SX;
		} else if(module.equals(SX)) {
			return SY;
		} else if(module.equals(SY)) {
			return SX;
		} else if(module.equals(CEPHZ)) {
			return CEPHX;
		} else if(module.equals(CEPHX)) {
			return CEPHY;
		} else if(module.equals(CEPHY)) {
			return CEPHX;
		}
		throw new UnsupportedOperationException("No synchronized pair for " + module);
	}
	
	/**
	 * The counterpart of getWidthModule: within one family, Z maps to Y, while X and Y both map to
	 * Z. For example, SX gives SZ and CEPHZ gives CEPHY. Keys not listed throw.
	 */
	public static String getHeightModule(String module) {
		if(module.equals(Z)) {
			return Y;
		} else if(module.equals(X)) {
			return Z;
		} else if(module.equals(Y)) {
			return Z;
		} else if(module.equals(CZ)) {
			return CY;
		} else if(module.equals(CX)) {
			return CZ;
		} else if(module.equals(CY)) {
			return CZ;
		} else if(module.equals(CZU)) {
			return CYU;
		} else if(module.equals(CXU)) {
			return CZU;
		} else if(module.equals(CYU)) {
			return CZU;
		} else if(module.equals(CZL)) {
			return CYL;
		} else if(module.equals(CXL)) {
			return CZL;
		} else if(module.equals(CYL)) {
			return CZL;
		} else if(module.equals(SZ)) {
			return SY;
		} else if(module.equals(SX)) {
			return SZ;
		} else if(module.equals(SY)) {
			return SZ;
		} else if(module.equals(CEPHZ)) {
			return CEPHY;
		} else if(module.equals(CEPHX)) {
			return CEPHZ;
		} else if(module.equals(CEPHY)) {
			return CEPHZ;
		}
		throw new UnsupportedOperationException("No synchronized pair for " + module);
	}
	
	/**
	 * True for any key of the listed families, module keys and EO* keys included. Surface scan and
	 * jaw tracking keys return false.
	 */
	public static boolean sliceModule(String moduleKey) {
		return keyOfExplorer(moduleKey)
				|| keyOfPanoramic(moduleKey)
				|| keyOfCrossSec(moduleKey)
				|| keyOfTMJ(moduleKey)
				|| keyOfSuperimpose(moduleKey)
				|| keyOfReslicer(moduleKey)
				|| keyOfSurgery(moduleKey) 
				|| keyOfCeph(moduleKey);
	}
	
	/**
	 * CAC, RCA and SZ pass axialModule but are not listed here, so the two checks differ for them.
	 */
	public static boolean blueModule(String moduleKey) {
		return moduleKey.equals(Z)
				|| moduleKey.equals(PA)
				|| moduleKey.equals(CA)
				|| moduleKey.equals(TA)
				|| moduleKey.equals(CZ)
				|| moduleKey.equals(CZU)
				|| moduleKey.equals(CZL) 
				|| moduleKey.equals(CEPHZ);
	}
	
	/**
	 * Lists the panoramic views PP and CP and the TMJ keys PAL and PAR alongside the Y coronal
	 * views.
	 */
	public static boolean greenModule(String moduleKey) {
		return moduleKey.equals(Y)
				|| moduleKey.equals(PP)
				|| moduleKey.equals(CP)
				|| moduleKey.equals(PAL)
				|| moduleKey.equals(PAR)
				|| moduleKey.equals(CY)
				|| moduleKey.equals(CYU)
				|| moduleKey.equals(CYL)
				|| moduleKey.equals(CEPHY);
	}
	
	/**
	 * Lists the plain CC view and the TMJ keys CL and CR alongside the X sagittal views; the
	 * tangent and centric CC variants are not listed.
	 */
	public static boolean redModule(String moduleKey) {
		return moduleKey.equals(X)
				|| moduleKey.equals(PS)
				|| moduleKey.equals(CC)
				|| moduleKey.equals(CL)
				|| moduleKey.equals(CR)
				|| moduleKey.equals(CX)
				|| moduleKey.equals(CXU)
				|| moduleKey.equals(CXL)
				|| moduleKey.equals(CEPHX);
	}
	
	/**
	 * Tests three lists in the order blue, green, red, and falls back to yellow. The lists cover
	 * only explorer, panoramic, cross-section, TMJ and ceph keys, so CZ, SZ or an unknown key all
	 * come out yellow. This method never throws on an unknown non-null key.
	 */
	public static Color getModuleColor(String moduleKey) {
		if(moduleKey.equals(Z) || moduleKey.equals(PA) || moduleKey.equals(CA) || moduleKey.equals(TA) || moduleKey.equals(CEPHZ))
			return Color.BLUE;
		if(moduleKey.equals(Y) || moduleKey.equals(PP) || moduleKey.equals(CP) || moduleKey.equals(PAL) || moduleKey.equals(PAR) || moduleKey.equals(CEPHY))
			return Color.GREEN;
		if(moduleKey.equals(X) || moduleKey.equals(PS) || moduleKey.equals(CC) || moduleKey.equals(CL) || moduleKey.equals(CR) || moduleKey.equals(CEPHX))
			return Color.RED;
		return Color.YELLOW;
	}
	
	
}
