/*
 * Keeps process-wide settings in three static tables, one each for String, Integer and Boolean
 * values, filled through the overloaded setProperty and read with typed getters. The overload
 * picked by the value's static type decides which table a key lands in. A key set as a String is
 * therefore invisible to getBoolProperty and getIntProperty. The KEY_ constants supply the key
 * names. Their B, N and S prefixes hint at the intended type, but some values carry another
 * prefix: KEY_B_IS_SURGERY_DEV holds "KEY_N_SURGERY_DEV". Only the setter used decides the table.
 */
package ralradex.types;

import java.util.Hashtable;
import java.util.Set;

import ralradex.tools.RxLogWriter;

/**
 * Romexis properties
 * 
 */
public class RxProperties
{
	/****************************
	 * ROMEXIS, GUI and SERVER *
	 ****************************/

	public static String KEY_B_CADCAM_DISABLE_PLANCAD_RELAUNCH = "KEY_B_CADCAM_DISABLE_PLANCAD_RELAUNCH";
	public static String KEY_N_CADCAM_PLANCAD_DATA_READ_ATTEMPTS = "KEY_N_CADCAM_PLANCAD_DATA_READ_ATTEMPTS";
	public static String KEY_N_CADCAM_PLANCAD_DATA_READ_RETRY_INTERVAL_MILLIS = "KEY_N_CADCAM_PLANCAD_DATA_READ_RETRY_INTERVAL_MILLIS";
	public static String KEY_B_SWAP_BLUE_AND_RED_CHANNELS = "KEY_B_SWAP_BLUE_AND_RED_CHANNELS";


	/**
	 * From here on the key strings are short names rather than copies of the constant names.
	 */
	public static String KEY_B_IS_VIEWER = "IsViewer";
	public static String KEY_B_IS_VIEWER_DEMO_MODE = "IsViewerDemoMode";
	public static String KEY_N_MONITOR = "MonitorNo";
	public static String KEY_B_IS_MEDICAL = "IsMedical";
	public static String KEY_B_IS_VET = "IsVet";
	public static String KEY_B_IS_DEV_ENV = "IsDevelopmentEnv";
	public static String KEY_B_NO_SURFACE = "NoSurface";
	public static String KEY_B_NEWLOOK = "NewLook";
	public static String KEY_B_SMILEDESIGN_CADCAM_EXPORT_ON = "SMILEDESIGN_CADCAM_EXPORT_ON";
	public static String KEY_B_SIMULATED_JAW_TRACKING = "SimulatedJawTracking";
	public static String KEY_B_IMPLANT_TESTING = "ImplantTesting";
	public static String KEY_B_PATIENT_DETECTION_TESTING = "PatientDetectionTesting";
	public static String KEY_N_SEGMENTATION_THRESHOLD = "SegmentationThreshold";
	public static String KEY_B_SMALL_DISPLAY = "SmallDisplay";
	public static String KEY_B_NO_FADES = "NoFades";
	public static String KEY_B_NO_COMPACT = "NoCompact";
	public static String KEY_B_IS_SEGMENTATION_TO_MODEL = "SegmentationToModel";
	public static String KEY_B_IS_LIVE_RX_DEV_ENV = "IsLiveRxDevEnv";

	@Deprecated
	public static String KEY_N_NOTIFICATIONS_PORT = "NOTIFICATIONS_PORT";
	
	/** Whether or not to use the dev cloud for license activation */
	public static String KEY_B_USE_DEV_CLOUD_TO_ACTIVATE = "UseDevCloudToActivate";
	
	public static String KEY_N_NOTIFICATIONS_ENABLED = "KEY_N_NOTIFICATIONS_ENABLED";

	public static String KEY_N_SERVER_CONFIGURATION_PORT = "KEY_N_SERVER_CONFIGURATION_PORT";
	public static String KEY_N_SSL_DEFAULT_ENABLED = "KEY_N_SSL_DEFAULT_ENABLED";

	public static String KEY_B_IS_SURGERY_DEV = "KEY_N_SURGERY_DEV";

	public static String KEY_B_STL_IMPORT_IN_CMF_ENABLED = "KEY_N_PSI_IMPORT";

	public static String KEY_B_PSI_SCREW_ADDING_IN_CMF_ENABLED = "KEY_N_PSI_SCREW_ADDING";
	public static String KEY_B_IS_ACCURACY_TEST_MODE = "KEY_N_ACCURACY_TEST";
	public static String KEY_B_SOFT_TISSUE_SIMULATION_ENABLED = "KEY_N_SOFT_TISSUE";

	public static String KEY_B_CADCAM_USE_RMI = "KEY_B_CADCAM_USE_RMI";


	public static String KEY_B_HSQL_MEMORY_DB = "HSQLMemDB";


	public static String KEY_B_SYNC_DEV_ENV = "SyncDevEnv";
	public static String KEY_B_VISO_CAPTURE = "VisoCapture";
	public static String KEY_B_VISO_CAPTURE_NO_DIALOG = "VisoCaptureN";

	public static String KEY_B_IS_USAGE_TRACK = "UsageTracking";
	public static String KEY_B_IS_PAINT_BORDERS = "PaintBorders";
	public static String KEY_B_IS_ROBOT_TESTING = "RobotTesting";
	public static String KEY_B_DISABLE_RX_CLOUD = "DisableRxCloud";

    /** Name for the key to get the RomexisServer hostname/IP address **/
    public static String KEY_S_ROMEXIS_SERVER_HOST_NAME = "KEY_S_ROMEXIS_SERVER_HOST_NAME";

	public static String KEY_S_CUSTOM_CLOUD_HOST_FOR_LICENSE_ACTIVATION = "KEY_S_CUSTOM_CLOUD_HOST_FOR_LICENSE_ACTIVATION";

	/** Use passwords from server.properties file *only* when explicitly stated in the properties **/ 
	public static String KEY_B_KEYVAULT_PWD_LOCATION_SERVER_PROPERTIES = "KEY_B_KEYVAULT_PWD_LOCATION_SERVER_PROPERTIES";
	
	public static String KEY_S_KEYSTORE_NAME = "KEY_S_KEYSTORE_NAME";
	public static String KEY_N_CAD_CAM_CLEANUP_DAYS = "KEY_N_CAD_CAM_CLEANUP_DAYS";
	public static String KEY_B_MPR_CLIENT = "IsMPRClient";
	
	public static String KEY_B_SKIP_CEPH_TEMP_RESQUE = "SkipCephTempResque";
	public static String KEY_N_RELU_SERVER_PORT = "KEY_N_RELU_SERVER_PORT";
	
	

	/**
	 * Hashtable synchronizes each get and put and rejects null keys and values with
	 * NullPointerException, so a null key passed to any method here, or a null value passed to a
	 * setter, throws.
	 */
	private static Hashtable<String, String> m_strProps = new Hashtable<String, String> ();
	private static Hashtable<String, Boolean> m_bProps = new Hashtable<String, Boolean> ();
	private static Hashtable<String, Integer> m_nProps = new Hashtable<String, Integer> ();

	// Avoid instances
	private RxProperties ()
	{

	}

	public static void setProperty (String key, String value)
	{
		// A literal null value does not compile, because all three overloads accept it; a null
		// held in a typed variable reaches put and throws.
		m_strProps.put (key, value);
	}

	public static void setProperty (String key, Integer value)
	{
		m_nProps.put (key, value);
	}

	public static void setProperty (String key, Boolean value)
	{
		m_bProps.put (key, value);
	}

	public static String getStrProperty (String key)
	{
		// Returns null when the key was never set as a String.
		return m_strProps.get (key);
	}

	public static String getStrProperty (String key, String defaultValue)
	{
		String result;
		result = m_strProps.get (key);
		if (result == null)
		{
			result = defaultValue;
		}
		return result;
	}

	public static Boolean getBoolProperty (String key)
	{
		// A missing key reads as false, so a boolean flag that was never configured counts as off.
		Boolean get = m_bProps.get (key);
		
		if (get == null)
		{
			return Boolean.FALSE;
		}
		
		return get;
	}

	public static Integer getIntProperty (String key)
	{
		Integer val = m_nProps.get(key);
		if (val == null)
		{
			// A missing key reads as 0, which cannot be told apart from a stored 0.
			return 0;
		}
		return val;
		
	}

	public static Integer getIntProperty (String key, Integer defaultValue)
	{
		Integer result;
		result = m_nProps.get (key);
		if (result == null)
		{
			// Passing null as defaultValue yields null for a missing key, whereas the one-argument
			// form yields 0.
			result = defaultValue;
		}
		return result;
	}

	public static void print ()
	{
		// Logs every table at debug level, strings first, then integers, then booleans; within
		// each table the order follows Hashtable iteration, not insertion.
		RxLogWriter.LOG.debug ("=== RxProperties === ");
		Set<String> keys = m_strProps.keySet ();
		for (String key : keys)
		{
			RxLogWriter.LOG.debug (key + " = " + m_strProps.get (key));
		}

		keys = m_nProps.keySet ();
		for (String key : keys)
		{
			RxLogWriter.LOG.debug (key + " = " + m_nProps.get (key));
		}

		keys = m_bProps.keySet ();
		for (String key : keys)
		{
			RxLogWriter.LOG.debug (key + " = " + m_bProps.get (key));
		}

	}
	
}
