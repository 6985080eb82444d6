/*
 * Loads the platform's shared user-interface texts from one resource bundle into public static
 * String fields that other code reads directly. When the class is initialized, its static block
 * runs reload once. reload first fetches the bundle through getResourceBundle and stores it in the
 * shared bundle field, then fills each field with getResString (inherited from RxRes), using the
 * key of the same name. getString serves keys that have no field by looking them up in that same
 * stored bundle. Calling reload again replaces the bundle and every loaded field together.
 */
package ralradex.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * holds common resources for the romexis platform
 */
public class RxText extends RxRes {

	/**
	 * Like every non-final String field here, this has no initializer and gets its value only from
	 * reload, under a key spelled exactly like the field name. An initializer added to any of
	 * these declarations would run before the static block and then be overwritten by reload.
	 */
	public static String L_OK;

	public static String L_CANCEL;

	public static String L_CONTINUE;

	public static String L_DONE;

	public static String L_OPEN;

	public static String L_CLOSE; 

	public static String L_CHANGE_PWD;

	public static String L_RETRY;

	public static String L_BACK;

	public static String L_NEXT;

	public static String L_YES;
	
	/**
	 * Declared right after L_YES, but reload assigns fields in its own order. The order of
	 * declarations has no effect on which key a field receives.
	 */
	public static String L_YES_TO_ALL;

	public static String L_NO;
	
	public static String L_NO_TO_ALL;

	public static String L_DONT_SHOW_AGAIN;

	public static String L_EDIT;

	public static String L_FIT;

	public static String L_FIND;

	public static String L_CLEAR;

	public static String L_REFRESH;

	public static String L_NEW;

	public static String L_ADD;

	public static String L_UPDATE;

	public static String L_SELECT;

	public static String L_SELECT_ALL;

	public static String L_BROWSE;

	public static String L_DELETE;

	public static String L_SAVE;

	public static String L_RENAME;

	public static String L_DESCRIPTION;

	public static String L_SETUP;

	public static String L_RESTORE;

	public static String L_PRINT;

	public static String L_PRINT_SETUP;

	public static String L_INACTIVATE;

	public static String L_ANY;

	public static String L_DEFAULT;

	public static String L_APPLY;

	/**
	 * The value comes from the bundle key L_DATE. Any date formatting is done by the code that
	 * displays this label, not here.
	 */
	public static String L_DATE;	

	public static String L_TIME;

	public static String L_FILENAME;

	public static String L_SET_AS_GLOBAL_DEFAULTS;

	public static String L_MERGE;

	public static String L_SEARCH;

	public static String L_REMOVE;

	public static String L_WARNING;

	public static String L_NAME;

	public static String L_SCALE;

	public static String L_WIDTH;

	public static String L_HEIGHT;

	public static String L_DEPTH;

	public static String L_NONE;

	public static String L_LOW;

	public static String L_MEDIUM;

	public static String L_MID;

	public static String L_HIGH;

	public static String L_MAXIMUM;

	public static String L_NORMAL;

	public static String L_ENHANCED;

	public static String L_IMAGE_TYPE;

	public static String L_PANORAMIC;

	public static String L_PANO;

	public static String L_CEPHALOMETRIC;

	public static String L_CEPH;

	public static String L_INTRAORAL;

	/**
	 * L_PROSCANNER and L_PROSCANNER_2 are separate keys. Each one needs its own entry in the
	 * bundle and its own assignment in reload.
	 */
	public static String L_PROSCANNER;
	
	public static String L_PROSCANNER_2;

	public static String L_INTRA_TWAIN;

	public static String L_INTRA;

	public static String L_OTHER;

	public static String L_PHOTO;

	public static String L_CBCT;

	public static String L_SURF;

	public static String L_SURFACE;

	public static String L_CADCAM_CASE;

	public static String L_VOLUMES;

	public static String L_ATTACHMENT;

	public static String L_MODEL_CASE;

	public static String L_TISSUE_SEGMENT;

	public static String L_CALIBRATION;

	public static String L_APPROVAL;

	/**
	 * Filled like the L_ fields around it, from the key T_ERR_APPROVAL. The prefix changes only
	 * the key name, not how the value is loaded.
	 */
	public static String T_ERR_APPROVAL;

	public static String L_MODALITY;

	public static String L_ACCESSION_NUMBER;
	
	public static String L_IS_LOCAL;
	
	public static String L_LOCAL;
	
	public static String L_REMOTE;
	
	public static String L_DELETE_WORKLIST_ITEM;

	public static String L_STUDY_DESCRIPTION;

	/**
	 * A field added in this block needs a matching line in reload. Without one it stays null,
	 * because the fields carry no default text.
	 */
	public static String Q_FILE_EXISTS_OVERWRITE;

	public static String Q_CANCEL;

	public static String E_REQ_FIELD_MISSING;

	public static String E_VALUE_TOO_BIG;
	
	public static String E_VALUE_TOO_SMALL;

	public static String E_NOT_ALLOWED_CHARS;

	public static String E_ALPHA_AND_NUMERIC_ALLOWED;

	public static String E_ERROR;

	public static String E_FILE_OPEN;
	
	public static String E_INVALID_INPUT;

	public static String E_UPDATE_LOCAL_SETTINGS_FAILED;
	
	public static String E_UPDATE_GLOBAL_SETTINGS_FAILED;

	public static String E_DELETE_FAILED;

	public static String E_LOGIN_FAILED;

	public static String E_INVALID_FORMAT;
	
	public static String L_UPDATE_BOTH_SETTINGS;
	
	public static String L_UPDATE_USER_SETTINGS;
	
	public static String L_UPDATE_SERVICE_MODES;

	public static String T_ERR_DB;

	public static String T_QUESTION;

	public static String T_CONFIRM_DELETE;

	public static String T_CONFIRMATION;
	
	public static String Q_ARE_YOU_SURE;

	public static String L_SUCCESS;
	
	/**
	 * The only text not read from the bundle. As a static final String with a literal value, it is
	 * a compile-time constant. Java copies it into calling classes at compile time, and reload
	 * never changes it.
	 */
	public static final String C_QUESTION_MARK = "?";

	public static String L_CLEAR_SELECTION;

	public static String L_OPEN_LOG;

	public static String T_LOG;
	
	public static String L_LEGAL;
	
	public static String T_LEGAL_NOTICES;
	
	public static String T_ROMEXIS_LICENSE_TERMS;
	
	public static String T_THIRD_PARTY_NOTICES;
	
	public static String T_RELU_ENGINE_R;
	
	/**
	 * One key per snapshot label. Adding another view means adding a field here, an assignment in
	 * reload and a key in the bundle, all with the same spelling.
	 */
	public static String L_SNAPSHOT_EXPLORER_CORONAL;

	public static String L_SNAPSHOT_EXPLORER_SAGITTAL;

	public static String L_SNAPSHOT_EXPLORER_AXIAL;

	public static String L_SNAPSHOT_PANORAMIC_SAGITTAL;

	public static String L_SNAPSHOT_PANORAMIC_AXIAL;

	public static String L_SNAPSHOT_PANORAMIC_PANORAMIC;

	public static String L_SNAPSHOT_IMPLANT_AXIAL;

	public static String L_SNAPSHOT_IMPLANT_PANORAMIC;

	public static String L_SNAPSHOT_IMPLANT_SECTIONAL;
	
	public static String L_SNAPSHOT_TMJ_AXIAL;
	
	public static String L_SNAPSHOT_TMJ_RIGHT_SECTIONAL;
	
	public static String L_SNAPSHOT_TMJ_LEFT_SECTIONAL;

	public static String L_SNAPSHOT_RENDERING;
	
	/**
	 * These declarations have no blank lines between them, but they follow the same rule as the
	 * rest: each is null until its matching assignment in reload runs.
	 */
	public static String L_REFERRING_PHYSICIAN;
	public static String L_REQUESTING_PHYSICIAN;
	public static String L_PERFORMING_PHYSICIAN;
	public static String L_OPERATORS_NAME;
	public static String L_REASON_FOR_REQUESTED_PROCEDURE;
	public static String L_PATIENT_POSITION;
	public static String L_DEVICE_SERIAL;
	public static String L_PLATE_ID;
	public static String L_CEPH_TRACING;
	
	
	public static String L_EMAIL;
	public static String L_COMPANY;
	public static String L_CITY;
	public static String L_FIRST_NAME;
	public static String L_LAST_NAME;
	public static String L_MODE;
	
	/**
	 * License error texts, assigned in reload from keys of identical names.
	 */
	public static String E_LICENSE_DEACTIVATION_ERROR;
	public static String E_LICENSE_REACTIVATION_COUNT_ZERO;
	public static String E_LICENSE_NO_PRIVILEGES;
	public static String E_OLD_LICENSE_DEACTIVATION_ERROR;
	
	public static String L_STLEXPORT_ERROR;
	
	public static String L_TRY_AGAIN;
	public static String L_CONTINUE_WITHOUT_INTERNET_CONNECTION;
	
	public static String L_FAILED_ACCESS_LOG;
	public static String L_READ_ONLY;
	
	public static String E_OPENING_WEBPAGE;
	
	public static String L_PRIVACY_POLICY;
	
	public static String L_TERMS_OF_USE;
	
	public static String L_SERVER_CERTIFICATE_EXPIRES;
	
	public static String L_CERTIFICATE_HAS_EXPIRED;
	
	public static String L_IMAGE;
	
	/**
	 * Base name passed to getResBundle. It is the same dotted string as this class's fully
	 * qualified name. The NON-NLS marker tells Eclipse's string externalization tooling not to
	 * treat this literal as translatable text.
	 */
	private static final String MESSAGE_FILE = "ralradex.res.RxText"; //$NON-NLS-1$ 

	/**
	 * Holds the bundle last fetched by reload, shared by reload's field assignments and by
	 * getString. Because reload sets it before any lookup, every field loaded in one reload reads
	 * from the same bundle.
	 */
	private static ResourceBundle bundle;

	/**
	 * The fields from here to the end of the declarations are loaded exactly like the earlier
	 * ones. They are declared after bundle, which makes no difference, since the static block that
	 * fills them comes after all field declarations.
	 */
	public static String M_USER_DOES_NOT_HAVE_PERMISSIONS;
	public static String M_NOT_AUTHORIZED;
	public static String M_INVALID_JWT;
	public static String M_INVALID_JWT_ARGUMENTS;
	public static String M_USER_NOT_FOUND_FROM_JWT;
	public static String L_CONNECT_TO_TALTALOR_IOT;
	public static String L_COPY_URL;
	public static String L_USE_DEFAULT_URI;
	public static String L_ENTER_CUSTOM_URI;
	public static String L_NOT_CONNECTED_TO_IOT;
	public static String L_ANOTHER_AUTHORIZATION_RUNNING;
	public static String L_CONNECTED_TO_IOT;
	public static String L_UNDEFINED_STATUS_FOR_IOT_CONNECTION;
	public static String L_DISCONNECTED_FROM_IOT;
	public static String L_ERROR_CONNECTING_TO_IOT;
	public static String L_CONNECTING;
	public static String L_AUTHORIZE_FOR_IOT;
	public static String L_ERROR_AUTHORIZING_IOT;
	public static String L_WAITING_FOR_USER_AUTHENTICATION;
	public static String L_CONNECTION_ATTEMPT_FAILED;
	public static String L_ADVANCED_SETTINGS;
	public static String L_CLIENT_ASSIGNED_TO_LOCATION;
	public static String L_RESET_CONNECTION_ATTEMPT;
	public static String L_ROMEXIS_SERVER_IOT_CONNECTION;
	public static String L_ROMEXIS_CLIENT_IOT_ID;
	public static String L_TALTALOR_IOT_URI_SETTINGS_SAVED;
	public static String L_ERROR_SAVING_SETTINGS;
	public static String L_TXT_DELETE_PM_IOT_TOKEN;
	public static String L_BTN_DELETE_PM_IOT_TOKEN;
	public static String L_TOKEN_DELETED;
	public static String L_TOKEN_DELETION_FAILED;
	public static String L_ROMEXIS_SERVER_RESTART_NEEDED;
	public static String L_ERROR_WHILE_CHANGING_IOT_INTEGRATION_STATE;

	/**
	 * Looks up any key at call time against the currently stored bundle, so the result reflects
	 * the most recent reload. Unlike the two-argument calls in reload, it passes the key a second
	 * time as the third argument of getResString.
	 */
	public static String getString(String key) {
		// Reads bundle here on each call instead of caching the text, so a later reload changes
		// what this returns. The string fields, by contrast, are only refreshed by reload itself.
		return getResString(bundle, key, key);
	  }

	static {
		// load resources
		reload();
	}

	/**
	 * Public so it can be called after class initialization to fetch the bundle again and reassign
	 * every loaded field. Code that has already copied a field's value into its own variables or
	 * components keeps the old text; only later reads of the fields see the new values.
	 */
	public static void reload() {

		// Must come first: every getResString call below reads this bundle. Moving it later would
		// make the earlier assignments use the bundle from the previous reload, or a null bundle
		// on the first run.
		bundle = getResourceBundle();
		
		
		// Every field assignment uses the two-argument getResString with a literal key equal to
		// the field name. Misspelling the literal would load a different key or a missing one, and
		// the compiler cannot catch that.
		L_OK = getResString(bundle, "L_OK");
		L_CANCEL = getResString(bundle, "L_CANCEL");
		L_CONTINUE = getResString(bundle, "L_CONTINUE");
		L_DONE = getResString(bundle, "L_DONE");
		L_CLOSE = getResString(bundle, "L_CLOSE");
		L_OPEN = getResString(bundle, "L_OPEN");
		L_CHANGE_PWD = getResString(bundle, "L_CHANGE_PWD");
		L_RETRY = getResString(bundle, "L_RETRY");
		L_YES = getResString(bundle, "L_YES");
		L_YES_TO_ALL = getResString(bundle, "L_YES_TO_ALL");
		L_NO = getResString(bundle, "L_NO");
		L_NO_TO_ALL = getResString(bundle, "L_NO_TO_ALL");
		L_DONT_SHOW_AGAIN = getResString(bundle, "L_DONT_SHOW_AGAIN");

		// The assignments are grouped loosely and do not follow declaration order, for example
		// L_CLOSE is assigned before L_OPEN. Only the bundle assignment above depends on its
		// position.
		L_BACK = getResString(bundle, "L_BACK");
		L_NEXT = getResString(bundle, "L_NEXT");
		L_EDIT = getResString(bundle, "L_EDIT");		
		L_FIT = getResString(bundle, "L_FIT");		
		L_FIND = getResString(bundle, "L_FIND");		
		L_CLEAR = getResString(bundle, "L_CLEAR");	
		L_REFRESH = getResString(bundle, "L_REFRESH");
		L_NEW = getResString(bundle, "L_NEW");
		L_ADD = getResString(bundle, "L_ADD");
		L_UPDATE = getResString(bundle, "L_UPDATE");
		L_SELECT = getResString(bundle, "L_SELECT");
		L_SELECT_ALL = getResString(bundle, "L_SELECT_ALL");
		L_BROWSE = getResString(bundle, "L_BROWSE");
		L_DELETE = getResString(bundle, "L_DELETE");
		L_SAVE = getResString(bundle, "L_SAVE");
		L_RENAME = getResString(bundle, "L_RENAME");
		L_DESCRIPTION = getResString(bundle, "L_DESCRIPTION");
		
		// Each line is independent of the others, so lines can be moved within reload without
		// changing any result.
		L_SETUP = getResString(bundle, "L_SETUP");
		L_RESTORE = getResString(bundle, "L_RESTORE");
		L_PRINT = getResString(bundle, "L_PRINT");
		L_PRINT_SETUP = getResString(bundle, "L_PRINT_SETUP");

		L_ANY = getResString(bundle, "L_ANY");
		L_INACTIVATE = getResString(bundle, "L_INACTIVATE");
		L_DEFAULT = getResString(bundle, "L_DEFAULT");
		L_APPLY = getResString(bundle, "L_APPLY");
		L_DATE = getResString(bundle, "L_DATE");
		L_TIME = getResString(bundle, "L_TIME");
		L_FILENAME = getResString(bundle, "L_FILENAME");
		L_SET_AS_GLOBAL_DEFAULTS = getResString(bundle, "L_SET_AS_GLOBAL_DEFAULTS");
		L_MERGE = getResString(bundle, "L_MERGE");
		L_SEARCH = getResString(bundle, "L_SEARCH");
		L_REMOVE = getResString(bundle, "L_REMOVE");
		L_WARNING = getResString(bundle, "L_WARNING");

		L_NAME = getResString(bundle, "L_NAME");
		L_SCALE = getResString(bundle, "L_SCALE");
		L_WIDTH = getResString(bundle, "L_WIDTH");
		L_HEIGHT = getResString(bundle, "L_HEIGHT");
		L_DEPTH = getResString(bundle, "L_DEPTH");

		L_NONE = getResString(bundle, "L_NONE");
		L_LOW = getResString(bundle, "L_LOW");
		L_MEDIUM = getResString(bundle, "L_MEDIUM");
		L_MID = getResString(bundle, "L_MID");
		L_HIGH = getResString(bundle, "L_HIGH");
		L_MAXIMUM = getResString(bundle, "L_MAXIMUM");
		L_NORMAL = getResString(bundle, "L_NORMAL");
		L_ENHANCED = getResString(bundle, "L_ENHANCED");
		L_IMAGE_TYPE = getResString(bundle, "L_IMAGE_TYPE");
		// Both the long and the short labels, such as L_PANORAMIC and L_PANO, are loaded here as
		// separate keys; neither is derived from the other.
		L_PANORAMIC = getResString(bundle, "L_PANORAMIC");
		L_PANO = getResString(bundle, "L_PANO");
		L_CEPHALOMETRIC = getResString(bundle, "L_CEPHALOMETRIC");
		L_CEPH = getResString(bundle, "L_CEPH");
		L_INTRAORAL = getResString(bundle, "L_INTRAORAL");
		L_PROSCANNER = getResString(bundle, "L_PROSCANNER");
		L_PROSCANNER_2 = getResString(bundle, "L_PROSCANNER_2");
		L_INTRA_TWAIN = getResString(bundle, "L_INTRA_TWAIN");
		L_INTRA = getResString(bundle, "L_INTRA");
		L_OTHER = getResString(bundle, "L_OTHER");
		L_PHOTO = getResString(bundle, "L_PHOTO");
		L_CBCT = getResString(bundle, "L_CBCT");

		L_SURF = getResString(bundle, "L_SURF");
		L_SURFACE = getResString(bundle, "L_SURFACE");

		L_CADCAM_CASE = getResString(bundle, "L_CADCAM_CASE");
		L_VOLUMES = getResString(bundle, "L_VOLUMES");
		L_ATTACHMENT = getResString(bundle, "L_ATTACHMENT");
		L_MODEL_CASE = getResString(bundle, "L_MODEL_CASE");
		L_TISSUE_SEGMENT = getResString(bundle, "L_TISSUE_SEGMENT");
		L_CALIBRATION = getResString(bundle, "L_CALIBRATION");

		L_APPROVAL = getResString(bundle, "L_APPROVAL");
		T_ERR_APPROVAL = getResString(bundle, "T_ERR_APPROVAL");

		L_MODALITY = getResString(bundle, "L_MODALITY");
		L_ACCESSION_NUMBER = getResString(bundle, "L_ACCESSION_NUMBER");
		L_STUDY_DESCRIPTION = getResString(bundle, "L_STUDY_DESCRIPTION");
		L_IS_LOCAL = getResString(bundle, "L_IS_LOCAL");
		L_LOCAL = getResString(bundle, "L_LOCAL");
		L_REMOTE = getResString(bundle, "L_REMOTE");
		L_DELETE_WORKLIST_ITEM = getResString(bundle, "L_DELETE_WORKLIST_ITEM");
		

		// Question and error texts are loaded from the same bundle as the labels. Only the key
		// prefix sets them apart.
		Q_FILE_EXISTS_OVERWRITE = getResString(bundle, "Q_FILE_EXISTS_OVERWRITE");
		Q_CANCEL = getResString(bundle, "Q_CANCEL");

		E_REQ_FIELD_MISSING = getResString(bundle, "E_REQ_FIELD_MISSING");
		E_VALUE_TOO_BIG = getResString(bundle, "E_VALUE_TOO_BIG");
		E_VALUE_TOO_SMALL = getResString(bundle, "E_VALUE_TOO_SMALL");
		E_NOT_ALLOWED_CHARS = getResString(bundle, "E_NOT_ALLOWED_CHARS");
		E_ALPHA_AND_NUMERIC_ALLOWED = getResString(bundle, "E_ALPHA_AND_NUMERIC_ALLOWED");

		E_ERROR = getResString(bundle, "E_ERROR");
		E_FILE_OPEN = getResString(bundle, "E_FILE_OPEN");
		
		E_DELETE_FAILED = getResString(bundle, "E_DELETE_FAILED");
		E_LOGIN_FAILED = getResString(bundle, "E_LOGIN_FAILED");
		
		E_INVALID_INPUT = getResString(bundle, "E_INVALID_INPUT");
		
		E_UPDATE_LOCAL_SETTINGS_FAILED = getResString(bundle, "E_UPDATE_LOCAL_SETTINGS_FAILED");
		E_UPDATE_GLOBAL_SETTINGS_FAILED = getResString(bundle, "E_UPDATE_GLOBAL_SETTINGS_FAILED");
		E_INVALID_FORMAT = getResString(bundle, "E_INVALID_FORMAT");
		L_UPDATE_BOTH_SETTINGS = getResString(bundle, "L_UPDATE_BOTH_SETTINGS");
		L_UPDATE_USER_SETTINGS = getResString(bundle, "L_UPDATE_USER_SETTINGS");
		L_UPDATE_SERVICE_MODES = getResString(bundle, "L_UPDATE_SERVICE_MODES");
		

		// These T_ and Q_ keys are assigned in the same pass, so after reload they all come from
		// the bundle stored above.
		T_ERR_DB = getResString(bundle, "T_ERR_DB");
		T_QUESTION = getResString(bundle, "T_QUESTION");
		T_CONFIRM_DELETE = getResString(bundle, "T_CONFIRM_DELETE");
		T_CONFIRMATION = getResString(bundle, "T_CONFIRMATION");
		Q_ARE_YOU_SURE = getResString(bundle, "Q_ARE_YOU_SURE");
		L_SUCCESS = getResString(bundle, "L_SUCCESS");
		
		L_CLEAR_SELECTION = getResString(bundle, "L_CLEAR_SELECTION");
		L_OPEN_LOG = getResString(bundle, "L_OPEN_LOG");
		T_LOG = getResString(bundle, "T_LOG");
		
		L_LEGAL = getResString(bundle, "L_LEGAL");
		T_LEGAL_NOTICES = getResString(bundle, "T_LEGAL_NOTICES");
		T_ROMEXIS_LICENSE_TERMS = getResString(bundle, "T_ROMEXIS_LICENSE_TERMS");
		T_THIRD_PARTY_NOTICES = getResString(bundle, "T_THIRD_PARTY_NOTICES");
		T_RELU_ENGINE_R = getResString(bundle, "T_RELU_ENGINE_R");
		
		// The thirteen snapshot labels are assigned in groups that match their declaration groups:
		// explorer, panoramic, implant, TMJ and rendering.
		L_SNAPSHOT_EXPLORER_CORONAL = getResString(bundle, "L_SNAPSHOT_EXPLORER_CORONAL");
		L_SNAPSHOT_EXPLORER_SAGITTAL = getResString(bundle, "L_SNAPSHOT_EXPLORER_SAGITTAL");
		L_SNAPSHOT_EXPLORER_AXIAL = getResString(bundle, "L_SNAPSHOT_EXPLORER_AXIAL");

		L_SNAPSHOT_PANORAMIC_SAGITTAL = getResString(bundle, "L_SNAPSHOT_PANORAMIC_SAGITTAL");
		L_SNAPSHOT_PANORAMIC_AXIAL = getResString(bundle, "L_SNAPSHOT_PANORAMIC_AXIAL");
		L_SNAPSHOT_PANORAMIC_PANORAMIC = getResString(bundle, "L_SNAPSHOT_PANORAMIC_PANORAMIC");

		L_SNAPSHOT_IMPLANT_AXIAL = getResString(bundle, "L_SNAPSHOT_IMPLANT_AXIAL");
		L_SNAPSHOT_IMPLANT_PANORAMIC = getResString(bundle, "L_SNAPSHOT_IMPLANT_PANORAMIC");
		L_SNAPSHOT_IMPLANT_SECTIONAL = getResString(bundle, "L_SNAPSHOT_IMPLANT_SECTIONAL");
		
		L_SNAPSHOT_TMJ_AXIAL = getResString(bundle, "L_SNAPSHOT_TMJ_AXIAL");
		L_SNAPSHOT_TMJ_RIGHT_SECTIONAL = getResString(bundle, "L_SNAPSHOT_TMJ_RIGHT_SECTIONAL");
		L_SNAPSHOT_TMJ_LEFT_SECTIONAL = getResString(bundle, "L_SNAPSHOT_TMJ_LEFT_SECTIONAL");

		// The extra spaces before the equals sign have no effect; this line loads
		// L_SNAPSHOT_RENDERING like the others.
		L_SNAPSHOT_RENDERING  = getResString(bundle, "L_SNAPSHOT_RENDERING");
	
		L_REFERRING_PHYSICIAN = getResString(bundle, "L_REFERRING_PHYSICIAN");
		L_REQUESTING_PHYSICIAN = getResString(bundle, "L_REQUESTING_PHYSICIAN");
		L_PERFORMING_PHYSICIAN = getResString(bundle, "L_PERFORMING_PHYSICIAN");
		L_OPERATORS_NAME = getResString(bundle, "L_OPERATORS_NAME");
		L_REASON_FOR_REQUESTED_PROCEDURE = getResString(bundle, "L_REASON_FOR_REQUESTED_PROCEDURE");
		L_PATIENT_POSITION = getResString(bundle, "L_PATIENT_POSITION");
		L_DEVICE_SERIAL = getResString(bundle, "L_DEVICE_SERIAL");
		L_PLATE_ID = getResString(bundle, "L_PLATE_ID");
		L_CEPH_TRACING = getResString(bundle, "L_CEPH_TRACING");
		
		L_EMAIL = getResString(bundle, "L_EMAIL");
		L_COMPANY = getResString(bundle, "L_COMPANY");
		L_CITY = getResString(bundle, "L_CITY");
		L_FIRST_NAME = getResString(bundle, "L_FIRST_NAME");
		L_LAST_NAME = getResString(bundle, "L_LAST_NAME");
		L_MODE = getResString(bundle, "L_MODE");
		
		// License error fields are assigned from keys with identical names, after the contact
		// fields L_EMAIL to L_MODE above.
		E_LICENSE_DEACTIVATION_ERROR = getResString(bundle, "E_LICENSE_DEACTIVATION_ERROR");
		E_LICENSE_REACTIVATION_COUNT_ZERO = getResString(bundle, "E_LICENSE_REACTIVATION_COUNT_ZERO");
		E_LICENSE_NO_PRIVILEGES = getResString(bundle, "E_LICENSE_NO_PRIVILEGES");
		E_OLD_LICENSE_DEACTIVATION_ERROR = getResString(bundle, "E_OLD_LICENSE_DEACTIVATION_ERROR");
		
		
		// The missing space after the comma has no effect on the call; the key is
		// L_STLEXPORT_ERROR.
		L_STLEXPORT_ERROR = getResString(bundle,"L_STLEXPORT_ERROR");

		L_TRY_AGAIN = getResString(bundle, "L_TRY_AGAIN");
		L_CONTINUE_WITHOUT_INTERNET_CONNECTION = getResString(bundle, "L_CONTINUE_WITHOUT_INTERNET_CONNECTION");
		
		L_FAILED_ACCESS_LOG = getResString(bundle, "L_FAILED_ACCESS_LOG");
		L_READ_ONLY = getResString(bundle, "L_READ_ONLY");
		
		E_OPENING_WEBPAGE = getResString(bundle, "E_OPENING_WEBPAGE");
		
		L_PRIVACY_POLICY = getResString(bundle, "L_PRIVACY_POLICY");
    
		// The doubled spaces before the equals sign here and on the two certificate lines below
		// have no effect on the assignment.
		L_TERMS_OF_USE  = getResString(bundle, "L_TERMS_OF_USE");

		L_SERVER_CERTIFICATE_EXPIRES  = getResString(bundle, "L_SERVER_CERTIFICATE_EXPIRES");
		L_CERTIFICATE_HAS_EXPIRED  = getResString(bundle, "L_CERTIFICATE_HAS_EXPIRED");

		L_IMAGE = getResString(bundle, "L_IMAGE");
		
		// The M_ fields are loaded from the same bundle as the rest. A caller that wants a key
		// with no field can use getString with the same bundle.
		M_USER_DOES_NOT_HAVE_PERMISSIONS = getResString(bundle, "M_USER_DOES_NOT_HAVE_PERMISSIONS");

		M_NOT_AUTHORIZED = getResString(bundle, "M_NOT_AUTHORIZED");

		M_INVALID_JWT = getResString(bundle, "M_INVALID_JWT");

		M_INVALID_JWT_ARGUMENTS = getResString(bundle, "M_INVALID_JWT_ARGUMENTS");

		M_USER_NOT_FOUND_FROM_JWT = getResString(bundle, "M_USER_NOT_FOUND_FROM_JWT");

		// From here to the end, each IoT-related field gets one assignment, separated by blank
		// lines. A new IoT text needs a field above and a line added in this block.
		L_CONNECT_TO_TALTALOR_IOT = getResString(bundle, "L_CONNECT_TO_TALTALOR_IOT");

		L_COPY_URL = getResString(bundle, "L_COPY_URL");

		L_USE_DEFAULT_URI = getResString(bundle, "L_USE_DEFAULT_URI");

		L_ENTER_CUSTOM_URI = getResString(bundle, "L_ENTER_CUSTOM_URI");

		L_NOT_CONNECTED_TO_IOT = getResString(bundle, "L_NOT_CONNECTED_TO_IOT");

		L_ANOTHER_AUTHORIZATION_RUNNING = getResString(bundle, "L_ANOTHER_AUTHORIZATION_RUNNING");

		L_CONNECTED_TO_IOT = getResString(bundle, "L_CONNECTED_TO_IOT");

		L_UNDEFINED_STATUS_FOR_IOT_CONNECTION = getResString(bundle, "L_UNDEFINED_STATUS_FOR_IOT_CONNECTION");

		L_DISCONNECTED_FROM_IOT = getResString(bundle,"L_DISCONNECTED_FROM_IOT");

		L_ERROR_CONNECTING_TO_IOT = getResString(bundle, "L_ERROR_CONNECTING_TO_IOT");

		L_CONNECTING = getResString(bundle, "L_CONNECTING");

		L_AUTHORIZE_FOR_IOT = getResString(bundle, "L_AUTHORIZE_FOR_IOT");

		L_ERROR_AUTHORIZING_IOT = getResString(bundle, "L_ERROR_AUTHORIZING_IOT");

		L_WAITING_FOR_USER_AUTHENTICATION = getResString(bundle, "L_WAITING_FOR_USER_AUTHENTICATION");

		L_CONNECTION_ATTEMPT_FAILED = getResString(bundle, "L_CONNECTION_ATTEMPT_FAILED");

		L_ADVANCED_SETTINGS = getResString(bundle, "L_ADVANCED_SETTINGS");

		L_RESET_CONNECTION_ATTEMPT = getResString(bundle, "L_RESET_CONNECTION_ATTEMPT");

		L_CLIENT_ASSIGNED_TO_LOCATION = getResString(bundle, "L_CLIENT_ASSIGNED_TO_LOCATION");

		L_ROMEXIS_SERVER_IOT_CONNECTION = getResString(bundle, "L_ROMEXIS_SERVER_IOT_CONNECTION");

		L_ROMEXIS_CLIENT_IOT_ID = getResString(bundle, "L_ROMEXIS_CLIENT_IOT_ID");

		L_TALTALOR_IOT_URI_SETTINGS_SAVED = getResString(bundle, "L_TALTALOR_IOT_URI_SETTINGS_SAVED");

		L_ERROR_SAVING_SETTINGS = getResString(bundle, "L_ERROR_SAVING_SETTINGS");

		L_TXT_DELETE_PM_IOT_TOKEN = getResString(bundle, "L_TXT_DELETE_PM_IOT_TOKEN");

		L_BTN_DELETE_PM_IOT_TOKEN = getResString(bundle, "L_BTN_DELETE_PM_IOT_TOKEN");

		L_TOKEN_DELETED = getResString(bundle, "L_TOKEN_DELETED");

		L_TOKEN_DELETION_FAILED = getResString(bundle, "L_TOKEN_DELETION_FAILED");

		L_ROMEXIS_SERVER_RESTART_NEEDED = getResString(bundle, "L_ROMEXIS_SERVER_RESTART_NEEDED");

		// The last assignment. Nothing after it depends on the order, so a new field's line can go
		// anywhere after the bundle assignment.
		L_ERROR_WHILE_CHANGING_IOT_INTEGRATION_STATE = getResString(bundle, "L_ERROR_WHILE_CHANGING_IOT_INTEGRATION_STATE");

	}

	/**
	 * Public accessor that returns what getResBundle gives for MESSAGE_FILE. reload calls it each
	 * time it runs, so any caching or reuse of the bundle is left to getResBundle.
	 */
	public static ResourceBundle getResourceBundle() {

		// Delegates entirely to the inherited getResBundle. This class adds nothing beyond
		// choosing the base name.
		return getResBundle(MESSAGE_FILE);
	}

}
