/*
 * Holds shared names for exported scan data: the summary file path relative to an export folder,
 * the jaw scan kinds and the lower-case subtype labels. The path uses the platform separator,
 * giving Exports\FULL_Summary.xml on Windows.
 */
package ralradex.types;

import java.io.File;

/**
 * PlanCad constants
 * 
 */

public class PlanCadConstants
{
	/** relative path to the summary.xml file */
	public static final String FULL_SUMMARY_XML_RELATIVE_PATH = "Exports" + File.separator + "FULL_Summary.xml";

	public enum ScanType
	{
		UPPER, LOWER, BUCCAL
	}

	public static final String SUBTYPE_PREP = "prep";
	public static final String SUBTYPE_PREOP = "preop";
	public static final String SUBTYPE_SCANBODY = "scanbody";
	public static final String SUBTYPE_WAXUP = "waxup";
	public static final String SUBTYPE_BITE = "bite";
	public static final String SUBTYPE_OPEN = "open";
	public static final String SUBTYPE_UNKNOWN = "unknown";

}
