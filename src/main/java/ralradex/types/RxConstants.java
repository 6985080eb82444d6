/*
 * Collects shared constants as interface fields, which are implicitly public static final. They
 * cover record status codes, log severities, pixel value limits, module ids, folder names, file
 * extensions, web addresses, viewer export platforms, bundled runtime paths and permission ids.
 */
package ralradex.types;

/**
 * Romexis Constants and definitions
 * 
 */
public interface RxConstants
{

	/* Contant values */
	public static final int STATUS_ACTIVE = 1;
	/**
	 * Status values run from 1 to 9 with no gaps and no repeats, so a stored number maps back to
	 * exactly one constant.
	 */
	public static final int STATUS_UPDATED = 2;
	public static final int STATUS_DELETED = 3;
	public static final int STATUS_DEAD = 4; // case if patient deleted and
												// merged, related images should
												// be removed
	public static final int STATUS_INACTIVE = 5; // if some operation not
													// completed with success
	public static final int STATUS_SYNCRONIZED = 6; // status of synchronized
													// object

	public static final int STATUS_QUEUED = 7; // object is in the queue
	public static final int STATUS_SUCCESS = 8;
	public static final int STATUS_FAILURE = 9;

	/**
	 * Severities are numbered from debug at 1 to error at 4 in the order of the names.
	 */
	public static final int SEVERITY_DEBUG = 1;
	public static final int SEVERITY_INFORMAL = 2;
	public static final int SEVERITY_WARNING = 3;
	public static final int SEVERITY_ERROR = 4;

	/**
	 * Each limit is the largest unsigned value of its bit depth, 2^n − 1: for 12 bits, 2^12 − 1 =
	 * 4095. MAX_15BIT and MAX_SSHORT are both 32767, the largest signed 16-bit short.
	 */
	public static final int MAX_8BIT = 255;
	public static final int MAX_12BIT = 4095;
	public static final int MAX_15BIT = 32767;
	public static final int MAX_16BIT = 65535;
	public static final int MAX_SSHORT = 0x7FFF;

	public static final int MODULE_PATIENTS = 1; // Patient's data
													// in Main window
	public static final int MODULE_FILES = 2;
	public static final int MODULE_CLINIC = 3;
	public static final int MODULE_IMAGING = 4;

	/**
	 * The 3D and export modules continue the numbering from 5 to 9, after the four general
	 * modules.
	 */
	public static final int MODULE_IMG3D_MF = 5;
	public static final int MODULE_IMG3D_SF = 6;

	public static final int MODULE_IMG3D_STL = 7;
	public static final int MODULE_IMG3D_FITTED_STL = 8;
	public static final int MODULE_LAB_EXPORT = 9;

	public static final String FOLDER_IMAGES = "romexis_images";
	public static final String FOLDER_CACHE = "romexis_cache";
	public static final String FOLDER_ERGO = "romexis_ergodata";

	/**
	 * Extensions include the leading dot, so they are appended straight to a base name: "jaw" +
	 * POSTFIX_STL gives "jaw.stl".
	 */
	public static final String POSTFIX_BIN = ".bin";
	public static final String POSTFIX_STL = ".stl";
	public static final String POSTFIX_PLY = ".ply";
	public static final String POSTFIX_OBJ = ".obj";
	public static final String POSTFIX_PRO = ".pro";

	public static final String URL_OFFLINE_ACTIVATION = "http://activate.vendor.example/romexis/";
	public static final String URL_TALTALOR_ONLINE = "http://online.vendor.example";
	public static final String URL_PRIVACY_POLICY = "http://www.vendor.example/Privacy_policy/";
	public static final String URL_ROMEXIS_TUTORIAL_VIDEOS = "http://www.vendor.example/romexis-videos";

	public static final String URL_SMILE_DESIGN_PURCHASE = "http://online.vendor.example/SmileDesign";
	public static final String URL_SMILE_DESIGN_TUTORIAL_VIDEOS = "http://www.vendor.example/smiledesign/digital-smiledesign/videos";
	public static final String URL_SMILE_DESIGN_QUICK_QUIDE = "http://publications.vendor.example/Manuals/Digital/Romexis_Smile_Design/Quick_guide/10040260.pdf";

	public static final String URL_LABAPP_PURCHASE = "http://online.vendor.example/SmileDesign";
	public static final String URL_LABAPP_TUTORIAL_VIDEOS = "https://www.vendor.example/software/tutorial-videos";
	public static final String URL_LABAPP_QUICK_QUIDE = "http://publications.vendor.example/Manuals/Digital/Romexis_Smile_Design/Quick_guide/10040260.pdf";
	public static final String URL_KAVO_TUTORIAL_VIDEOS = "www.partner.example/en/romexis-tutorials";

	public static final String URL_IMPLANT_LIBRARY_DOWNLOAD = "https://www.vendor.example/software/software-modules/romexis-3d-implantology/implant-library/";

	public static final int VIEWER_EXPORT_PLATFORM_ALL = 1;
	public static final int VIEWER_EXPORT_PLATFORM_OS_X = 2;
	public static final int VIEWER_EXPORT_PLATFORM_WIN_64 = 4;
	public static final int VIEWER_EXPORT_PLATFORM_CLOUD = 5;

	/**
	 * The absolute paths point into a default install folder. The relative Windows paths start
	 * with "../" and so resolve one directory above whatever base they are resolved against,
	 * unlike the OS X relative path.
	 */
	public static final String DEFAULT_ABSOLUTE_JRE_PATH_OS_X = "/Applications/ExampleVendor/Romexis/tools/jre/bin/java";
	public static final String DEFAULT_RELATIVE_JRE_PATH_OS_X = "tools/jre/bin/java";
	public static final String DEFAULT_ABSOLUTE_JRE_PATH_WIN_32 = "C:/Program Files/ExampleVendor/Romexis/tools/jre_x86/bin/java.exe";
	public static final String DEFAULT_RELATIVE_JRE_PATH_WIN_32 = "../tools/jre_x86/bin/java.exe";
	public static final String DEFAULT_RELATIVE_JRE_PATH_WIN_64 = "../tools/jre_x64/bin/java.exe";

	public static final String INFO_FILE_SUFFIX = ".txt";

	public static final short PASSWORD_GUI_FIELD_LENGTH = 25;
	
	//The initial delay of refresh function 
	public final static int PERMISSION_TOKEN_REFRESH_INITIAL_DELAY_MS = 5000;
	
	public final static int PERM_ALL = 1;
	public final static int PERM_MANAGE_GLOBAL_SETTINGS = 20;
	
	public static final String SERVER_CERT_ALIAS = "server_certificate_ev5w3k7qgwmdzy3p";
	public static final int TEMP_IMAGE_ID = -100;
	
	
}
