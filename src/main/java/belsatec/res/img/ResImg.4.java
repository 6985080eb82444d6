/*
 * Declares a flat set of public String constants on a subclass of RxRes, grouped by the comments
 * below into images, e-mail errors, print editor, reprocessing, DICOM film printing, camera and
 * Didimage API errors, toolbar labels, tool tips, status messages and page setup labels. Callers
 * read them as static fields, for example ResImg.L_SEND_EMAIL_IMAGE. Each is a blank final, so it
 * gets its single value during class initialization, which the first read of any of these fields
 * triggers. Having no initializer expression, none is a compile-time constant, so callers read the
 * value at run time instead of a copy inlined when they were compiled.
 */
package belsatec.res.img;
import ralradex.tools.RxRes;

/**
 * Class for string resources in img package.
 */
public class ResImg extends RxRes {
	/**
	 * Like every field here, this is a blank static final: the language requires it to be assigned
	 * exactly once during class initialization, and a read made during that initialization before
	 * the assignment sees null.
	 */
	public static final String L_BURN_INFO_TO_IMAGE;

	// image.edit
	public static final String L_EXPORT_IMAGE_AND_VIEWER_TO_ISO;
	/**
	 * The names of these constants are the interface other code compiles against, so renaming or
	 * removing one breaks every reference, while changing only its assigned value needs no change
	 * elsewhere.
	 */
	public static final String L_BURN_IMAGE_AND_VIEWER_TO_CD;
	public static final String L_SEND_EMAIL_IMAGE;
	public static final String L_REGENERATE_DICOM_HEADERS;

	// E-mail
	public static final String E_MAIL_SEND;
	/**
	 * The e-mail constants form a parallel set of distinct names, one per outcome named; each is
	 * an independent field, so two of them may hold equal strings without either affecting the
	 * other.
	 */
	public static final String E_MAIL_INITLIB;
	public static final String E_MAIL_USER_ABORT;
	public static final String E_MAIL_TOO_MANY_FILES;
	public static final String E_MAIL_ATTACHMENT_NOT_FOUND;
	public static final String E_MAIL_ACCESS_DENIED;
	public static final String E_MAIL_ATTACHMENT_OPEN_FAILURE;
	public static final String E_MAIL_DISK_FULL;
	public static final String E_MAIL_FAILURE;
	public static final String E_MAIL_INSUFFICIENT_MEMORY;
	public static final String E_MAIL_INVALID_MESSAGE;
	public static final String E_MAIL_INVALID_SESSION;
	public static final String E_MAIL_INVALID_RECIPS;
	public static final String E_MAIL_LOGIN_FAILURE;
	public static final String E_MAIL_NETWORK_FAILURE;
	public static final String E_MAIL_NOT_SUPPORTED;
	public static final String E_MAIL_NO_MESSAGES;
	public static final String E_MAIL_TEXT_TOO_LARGE;
	public static final String E_MAIL_UNKNOWN_RECIPIENT;
	public static final String E_MAIL_BAD_RECIPTYPE;
	public static final String E_MAIL_MESSAGE_IN_USE;
	public static final String E_MAIL_TOO_MANY_RECIPIENTS;
	/**
	 * Like the others, this is only a field; nothing in the declarations ties it to the entries
	 * above, and any choice among them is made by the code that reads them.
	 */
	public static final String E_MAIL_DEFAULT;

	// Print editor
	public static final String MSG_PRINT_EDITOR_EXPORTING;
	/**
	 * Both print editor messages are plain Strings; any text formatting or argument substitution
	 * is up to the reader of the value.
	 */
	public static final String MSG_PRINT_EDITOR_WRITING_TO_FILE;

	// Image reprocessing
	public static final String L_REPROCESS_LATEST;
	/**
	 * The reprocessing group mixes L_ and MSG_ names; the prefixes are a naming pattern only, and
	 * the type is String for all of them.
	 */
	public static final String L_REPROCESS_CHOOSE;
	public static final String L_REPROCESS_CALL_DIDAPI;
	public static final String L_REPROCESS_TURN_OFF;
	public static final String MSG_REPROCESSING_ON;
	public static final String MSG_REPROCESSING_TITLE;
	public static final String MSG_REPROCESSING_ERROR;
	public static final String MSG_REPROCESSING_LAUNCH_ERROR;

	// DICOM film printer
	public static final String L_DICOM_FILM_ORIENTATION;
	/**
	 * The DICOM film printer group holds five separate fields with no relation declared between
	 * them.
	 */
	public static final String L_DICOM_FILM_SIZE;
	public static final String L_DICOM_MAGNIFICATION;
	public static final String L_DICOM_MAGNIFICATION_NOT_USED;
	public static final String L_DICOM_INCLUDE_MARGINS;

	// Intra Med Camera
	public static final String E_INTRACAM_ERR_CREATE_FILTER_GRAPH;
	/**
	 * Each camera error is its own constant, so adding a new case means declaring a new field and
	 * assigning it during class initialization, or the class no longer compiles.
	 */
	public static final String E_INTRACAM_ERR_DEVICE_DRIVER_NOT_FOUND;
	public static final String E_INTRACAM_ERR_DEVICE_NOT_FOUND;
	public static final String E_INTRACAM_ERR_DLL_NOT_FOUND;
	public static final String E_INTRACAM_ERR_SET_MEDIA_TYPE;
	public static final String E_INTRACAM_ERR_CONNECT_CAPTURE_PIN;
	public static final String E_INTRACAM_ERR_SET_GRABBER_IN_GRAPH;
	public static final String E_INTRACAM_ERR_RENDER_OUTPUT_PIN;
	public static final String E_INTRACAM_ERR_SET_MEDIA_INPUT;
	public static final String E_INTRACAM_ERR_GET_VIDEO_WINDOW;
	public static final String L_INTRACAM_ERR;
	public static final String E_MSG_LAUNCH_TARGET_UNDEFINED;
	public static final String E_MSG_FAILED_TO_FIND_DEVICE;
	
	// Didimage API failures
	public static final String T_DIDAPI_ERROR;
	public static final String T_DIDAPI_WARNING;
	public static final String L_DIDAPI_CODE;
	
	/**
	 * The Didimage API messages follow as one long run of separate constants; their order in the
	 * source has no effect, since fields are reached by name and not by position.
	 */
	public static final String MSG_DIDAPI_NOT_AVAILABLE;
	public static final String E_MSG_DIDAPI_DEV_NOT_PRESENT;
	public static final String E_MSG_DIDAPI_NOT_INITIALIZED;
	public static final String E_MSG_DIDAPI_OS_ERROR;
	public static final String E_MSG_DIDAPI_GRAB_TIMEOUT;
	public static final String E_MSG_DIDAPI_TRANSFER_ERROR;
	public static final String E_MSG_DIDAPI_GRAB_NOT_READY;
	public static final String E_MSG_DIDAPI_GRAB_BUSY;
	public static final String E_MSG_DIDAPI_GRAB_DONE;
	public static final String E_MSG_DIDAPI_BAD_PARAM_INDEX;
	public static final String E_MSG_DIDAPI_BAD_PARAM_VALUE;
	public static final String E_MSG_DIDAPI_BAD_PARAM_OPERATION;
	public static final String E_MSG_DIDAPI_ROI_OUT_OF_BOUNDS;
	public static final String E_MSG_DIDAPI_DEV_NOT_CALIBRATED;
	public static final String E_MSG_DIDAPI_CALIB_FAILURE;
	public static final String E_MSG_DIDAPI_FILE_NOT_OPENED;
	public static final String E_MSG_DIDAPI_FILE_WRITE_FAILURE;
	public static final String E_MSG_DIDAPI_HW_NOT_PRESENT;
	public static final String E_MSG_DIDAPI_BAD_MODE;
	public static final String E_MSG_DIDAPI_BAD_PROG;
	public static final String E_MSG_DIDAPI_IMAGE_UNFINISHED;
	public static final String E_MSG_DIDAPI_OUT_OF_MEMORY;
	public static final String E_MSG_DIDAPI_MISSING_TEMP_DIR;
	public static final String E_MSG_DIDAPI_NO_IMAGE_DATA;
	public static final String E_MSG_DIDAPI_WARNING_OLD_CAL_FILE;
	public static final String E_MSG_DIDAPI_INCORRECT_PASSWORD;
	public static final String E_MSG_DIDAPI_PAN_SENSOR_NOT_CONNECTED;
	public static final String E_MSG_DIDAPI_CEPH_SENSOR_NOT_CONNECTED;
	public static final String E_MSG_DIDAPI_PC_COMM_DISABLED_IN_XRAY;
	public static final String E_MSG_DIDAPI_UNABLE_TO_RESOLVE_HOST_NAME;
	public static final String E_MSG_DIDAPI_UNABLE_TO_MAKE_TCP_CONNECTION;
	public static final String E_MSG_DIDAPI_CONNECTION_TO_SENSOR_IS_BAD;
	public static final String E_MSG_DIDAPI_BUFFER_TOO_SMALL_PARAMS;
	public static final String E_MSG_DIDAPI_BUFFER_TOO_SMALL_STRINGDATA;
	public static final String E_MSG_DIDAPI_VALUE_NOT_AVAILABLE;
	public static final String E_MSG_DIDAPI_CANNOT_SET_PARAMETER;
	public static final String E_MSG_DIDAPI_DEVICE_NOT_SELECTED;
	public static final String E_MSG_DIDAPI_INVALID_PARAMETER_VALUE;
	public static final String E_MSG_DIDAPI_X_RAY_NOT_WORKING_PROPERLY;
	public static final String E_MSG_DIDAPI_XRAY_BUSY;
	
	// ---------------------------
	// Toolbar group labels
	// ---------------------------

		// Print editor
	public static final String L_TB_PE_PRINT;
	/**
	 * The print editor toolbar labels end with numbered G1 to G5 names; the numbers are part of
	 * the names only, and no array or index is formed from them.
	 */
	public static final String L_TB_PE_PAGE_SETUP;
	public static final String L_TB_PE_EXPORT;
	public static final String L_TB_PE_BROWSER;
	public static final String L_TB_PE_ADD_TEXT_BOX;
	public static final String L_TB_PE_ADJUST_CROP;
	public static final String L_TB_PE_SHOW_ANNOTATIONS;
	public static final String L_TB_PE_SHOW_MEASUREMENTS;
	public static final String L_TB_PE_SAVE_TEMPLATE;
	public static final String L_TB_PE_SELECT_TEMPLATE;
	public static final String L_TB_PE_DELETE_TEMPLATE;
	public static final String L_TB_PE_ZOOM_IN;
	public static final String L_TB_PE_ZOOM_OUT;
	public static final String L_TB_PE_ZOOM_FIT;
	public static final String L_TB_PE_G1;
	public static final String L_TB_PE_G2;
	public static final String L_TB_PE_G3;
	public static final String L_TB_PE_G4;
	public static final String L_TB_PE_G5;

		// Home panel
	public static final String L_TB_H_PAN_EXP;
	/**
	 * The home panel set has numbered names from G0 to G6, which is seven fields, unlike the G1 to
	 * G5 runs in the other panels.
	 */
	public static final String L_TB_H_CEPH_EXP;
	public static final String L_TB_H_INTRA_STUDY;
	public static final String L_TB_H_INTRA_EXP;
	public static final String L_TB_H_INTRA_PSP;
	public static final String L_TB_H_INTRA_CAM;
	public static final String L_TB_H_SOLANNA_VISION;
	public static final String L_TB_H_TWAIN_SETUP;
	public static final String L_TB_H_TWAIN_CAPTURE;
	public static final String L_TB_H_PROSCANNER;
	public static final String L_TB_H_PROSCANNER_STUDY;
	public static final String L_TB_H_PROSCANNER_2;
	public static final String L_TB_H_PROSCANNER_2_STUDY;
	public static final String L_TB_H_IMPORT_IMAGE;
	public static final String L_TB_H_DICOM_IMPORT;
	public static final String L_TB_H_DICOMDIR_IMPORT;
	public static final String L_TB_H_NEW_STUDY;
	public static final String L_TB_H_IMAGE_BROWSER;
	public static final String L_TB_H_SET_LAYOUT;
	public static final String L_TB_H_CLOSE_ALL;
	public static final String L_TB_H_EXPORT_IMAGE;
	public static final String L_TB_H_DICOM_EXPORT;
	public static final String L_TB_H_DICOMDIR_EXPORT;
	public static final String L_TB_H_CLOUD_EXPORT;
	public static final String L_TB_H_CLOUD_IMPORT;
	public static final String L_TB_H_DDX_EXPORT;
	public static final String L_TB_H_PEARL_LAUNCH;
	public static final String L_TB_H_PRINT_EDITOR;
	public static final String L_TB_H_DICOM_PRINT;
	public static final String L_TB_H_DICOM_STORAGE;
	public static final String L_TB_H_LAUNCH;
	public static final String L_TB_H_PRINT_SETUP;
	public static final String L_TB_H_PRINT;
	public static final String L_TB_H_G0;
	public static final String L_TB_H_G1;
	public static final String L_TB_H_G2;
	public static final String L_TB_H_G3;
	public static final String L_TB_H_G4;
	public static final String L_TB_H_G5;
	public static final String L_TB_H_G6;
	/**
	 * The PSO and DDX names that follow share this group with the home panel toolbar labels;
	 * grouping here is only by position and comment, not by any type.
	 */
	public static final String L_TB_H_DDX_KEYS;
	public static final String L_TB_H_PSO_KEYS;
	public static final String L_TB_H_PSO_AUTHENTICATION;
	public static final String L_TB_H_PSO_PERMISSIONS;
	public static final String L_TB_H_PSO_ERRORS_AT_PROCESSING;
	public static final String L_TB_H_PSO_ERRORS_NON_SUPPORTED;
	public static final String L_TB_H_PSO_WAITING;
	public static final String L_TB_H_PSO_CLOSE_WAITING;
	public static final String L_TB_H_PSO_ALREADY_REQUESTED;
	public static final String L_TB_H_PSO_WRONG_IMAGE_TYPE;
	public static final String L_TB_H_PSO_TOO_OLD_IMAGE;
	public static final String L_TB_H_PSO_REJECTED_BY;
	

		// Image reprocessing panel
	public static final String L_TB_V_G1;
	/**
	 * The image reprocessing panel declares its G names only, again from G1 to G5.
	 */
	public static final String L_TB_V_G2;
	public static final String L_TB_V_G3;
	public static final String L_TB_V_G4;
	public static final String L_TB_V_G5;
	
		// 3D Home panel
	public static final String L_TB_3DH_CAPTURE;
	/**
	 * The 3D home panel labels are separate from the 2D home panel ones, so a label common to
	 * both, such as the print editor or DICOM storage entry, exists as two independent constants.
	 */
	public static final String L_TB_3DH_ARTEFACT_REMOVAL;
	public static final String L_TB_3DH_STITCHING;
	public static final String L_TB_3DH_IMPORT_RAW;
	public static final String L_TB_3DH_IMPORT_MF;
	public static final String L_TB_3DH_IMPORT_SF;
	public static final String L_TB_3DH_EXPORT;
	public static final String L_TB_3DH_PRINT_EDITOR;
	public static final String L_TB_3DH_DICOM_PRINT;
	public static final String L_TB_3DH_DICOM_STORAGE;
	public static final String L_TB_3DH_LAUNCH;
	public static final String L_TB_3DH_EXPORT_PLAN_STL;
	public static final String L_TB_3DH_PROMODEL;
	public static final String L_TB_3DH_ADJUST_LEVELS;
	public static final String L_TB_3DH_SAVE_2D_VIEW;
	public static final String L_TB_3DH_MEASURE_LENGTH;
	public static final String L_TB_3DH_MEASURE_ANGLE;
	public static final String L_TB_3DH_SAVE_VIEW;
	public static final String L_TB_3DH_SELECT_VIEW;
	public static final String L_TB_3DH_DELETE_VIEW;
	public static final String L_TB_3DH_RESET_VIEW;
	public static final String L_TB_3DH_SHOW_ANNOS;
	public static final String L_TB_3DH_ZOOM_MODE;
	public static final String L_TB_3DH_PROPERTIES;
	public static final String L_TB_3DH_INACTIVATE;
	public static final String L_TB_3DH_DICOM_OPEN;
	public static final String L_TB_3DH_DICOMDIR_OPEN;
	public static final String L_TB_3DH_G1;
	public static final String L_TB_3DH_G2;
	public static final String L_TB_3DH_G3;
	public static final String L_TB_3DH_G4;
	public static final String L_TB_3DH_G5;

		// Tool tips
	public static final String TIP_IMPORT;
	
	/**
	 * Tool tip constants use the TIP_ prefix and sit beside, not inside, the label groups; there
	 * is no field linking a tip to its label.
	 */
	public static final String TIP_IMPORT_DICOM;
	public static final String TIP_IMPORT_DICOMDIR;
	public static final String TIP_NEW_STUDY;
	public static final String TIP_IMAGE_BROWSER;
	public static final String TIP_SET_LAYOUT;
	public static final String TIP_EXPORT;
	public static final String TIP_EXPORT_DICOM;
	public static final String TIP_EXPORT_DICOMDIR;
	public static final String TIP_PRINT_EDITOR;
	public static final String TIP_DICOM_PRINT_EDITOR;
	public static final String TIP_DICOM_STORAGE;
	public static final String TIP_LAUNCH_APP;
	public static final String TIP_EXPORT_PLAN_STL;
	public static final String TIP_EXPORT_CLOUD;
	public static final String TIP_EXPORT_DDX;
	public static final String TIP_PEARL_LAUNCH;
	
	// SmartPan and exposure status messages
	public static final String L_SMARTPANS_CALCULATED;
	/**
	 * SmartPan and exposure status texts are all declared with the same String type, so nothing in
	 * the declarations marks which ones are transient progress messages and which are results.
	 */
	public static final String L_ERROR_RETRIEVING;
	public static final String L_SMARTPAN_LAYERS;
	public static final String L_ADJUST_SMARTPAN_LAYER;
	public static final String L_RETRIEVING_SMARTPAN_LAYERS;
	public static final String L_SMARTPAN_READY;
	public static final String L_INITIALIZING_EXPOSURE;
	public static final String L_INITIALIZING_CONNECTION;
	public static final String L_SAVING_IMAGE_TO_DATABASE;
	public static final String L_WAITING_FOR_READY;
	public static final String L_WAITING_FOR_EXPOSURE;
	public static final String L_WAITING_FOR_SCAN;
	public static final String L_READY_FOR_SCANNING;
	public static final String L_WAITING_FOR_RFID;
	public static final String L_LOADING_CALS;
	public static final String L_WAITING_RETAKE;
	public static final String L_ALL_IMAGES_SCANNED;
	public static final String L_PROSCANNER_APPLICATION_CLOSED;
	public static final String L_SCANNED_IMAGES;

	// Image Browser status messages
	public static final String L_BROWSER_DATES;
	/**
	 * L_BROWSER_COUNT_IMAGE and L_BROWSER_COUNT_IMAGES are two distinct fields, so code that picks
	 * between them by count has to refer to both names.
	 */
	public static final String L_BROWSER_NO_IMAGES;
	public static final String L_BROWSER_CATEGORIES;
	public static final String L_BROWSER_ALL_IMAGES;
	public static final String L_BROWSER_GRID;
	public static final String L_BROWSER_FILMSTRIP;
	public static final String L_BROWSER_ADD_COMMENT;
	public static final String L_BROWSER_COUNT_IMAGE;
	public static final String L_BROWSER_COUNT_IMAGES;
	public static final String L_BROWSER_SETTINGS;
	public static final String L_BROWSER_PREVIOUS;
	public static final String L_BROWSER_NEXT;
	public static final String L_BROWSER_COL_THUMBNAIL;
	public static final String L_BROWSER_COL_EXPOSURE_DATE;
	public static final String L_BROWSER_COL_UPDATED_DATE;
	public static final String L_BROWSER_COL_COMMENT;
	public static final String L_BROWSER_COL_TOOTH_SITES;
	public static final String L_BROWSER_COL_EVALUATION;
	public static final String L_BROWSER_COL_DIAGNOSIS;
	

	// Print edit page setup dialog labels
	public static final String L_PRINT_PAGE_SETUP_PORTRAIT;
	/**
	 * The page setup group declares page size names as individual fields, and
	 * L_PRINT_PAGE_SETUP_PAGE_CUSTOM as one more field beside them; the set is fixed by these
	 * declarations.
	 */
	public static final String L_PRINT_PAGE_SETUP_LANDSCAPE;
	public static final String L_PRINT_PAGE_SETUP_HEADER;
	public static final String L_PRINT_PAGE_SETUP_FOOTER;
	public static final String L_PRINT_PAGE_SETUP_PAGE_CUSTOM;
	public static final String L_PRINT_PAGE_SETUP_PAGE_A3;
	public static final String L_PRINT_PAGE_SETUP_PAGE_A4;
	public static final String L_PRINT_PAGE_SETUP_PAGE_A5;
	public static final String L_PRINT_PAGE_SETUP_PAGE_B4;
	public static final String L_PRINT_PAGE_SETUP_PAGE_LEGAL;
	public static final String L_PRINT_PAGE_SETUP_PAGE_LETTER;
	public static final String L_PRINT_PAGE_SETUP_PAGE_EXECUTIVE;
	public static final String L_PRINT_PAGE_SETUP_VISIBLE;
	public static final String L_PRINT_PAGE_SETUP_SHOW_HEADER;
	public static final String L_PRINT_PAGE_SETUP_SHOW_FOOTER;
	public static final String L_PRINT_PAGE_SETUP_EDITABLE;
	public static final String L_PRINT_PAGE_SETUP_RESET;
	public static final String L_PRINT_PAGE_SETUP_RESET_HEADER;
	public static final String L_PRINT_PAGE_SETUP_HEIGHT;
	public static final String L_PRINT_PAGE_SETUP_RESET_FOOTER;
	public static final String L_PRINT_PAGE_SETUP_TOP_MARGIN;
	public static final String L_PRINT_PAGE_SETUP_BOTTOM_MARGIN;
	public static final String L_PRINT_PAGE_SETUP_LEFT_MARGIN;
	public static final String L_PRINT_PAGE_SETUP_RIGHT_MARGIN;
	public static final String L_PRINT_PAGE_SETUP_MARGINS;
	public static final String L_PRINT_PAGE_SETUP_ORIENTATION;
	public static final String L_PRINT_PAGE_SETUP_PAGE_SIZE;
	public static final String L_PRINT_PAGE_SETUP_CUSTOM_PAGE_WIDTH;
	public static final String L_PRINT_PAGE_SETUP_CUSTOM_PAGE_HEIGHT;
	
	//Intra Camera Errors
    public static final String E_LOADING_DIDAPI;
    /**
     * These loading errors come in pairs with and without the MSG_ part in the name, each pair
     * being two separate constants.
     */
    public static final String E_MSG_LOADING_DIDAPI;
    public static final String E_MSG_DIDAPI_REMOVE_3D_SENSOR;
    public static final String E_MSG_DIDAPI_TOO_OLD_DEVICE_SW;
    public static final String E_LOADING_PMII;
    public static final String E_MSG_LOADING_PMII;
   
    /**
     * This field stands alone between the camera errors and the cancel exposure group; its
     * position does not tie it to either.
     */
    public static final String L_GENERATING_SMARTPAN;
    
	// Cancel exposure task labels and tasks
	public static final String L_CANCEL_EXPOSURE;
	/**
	 * L_CANCEL_EXPOSURE and MSG_CANCEL_EXPOSURE are two separate constants that callers refer to
	 * independently.
	 */
	public static final String MSG_CANCEL_EXPOSURE;
	 
	// Print editor text box labels
	public final static String L_PRINT_EDITOR_LABEL_FREE_TEXT;
	/**
	 * The previous declaration writes its modifiers as final static rather than static final; Java
	 * treats both orders the same, so it is a blank static final like the rest.
	 */
	public static final String L_PRINT_EDITOR_LABEL_IMG_DATE;
	public static final String L_PRINT_EDITOR_LABEL_IMG_TIME;
	public static final String L_PRINT_EDITOR_LABEL_IMG_EXP_KV;
	public static final String L_PRINT_EDITOR_LABEL_IMG_EXP_MA;
	public static final String L_PRINT_EDITOR_LABEL_IMG_EXP_TIME;
	public static final String L_PRINT_EDITOR_LABEL_IMG_EXP_DAP;
	public static final String L_PRINT_EDITOR_LABEL_IMG_SCALE;
	public static final String L_PRINT_EDITOR_LABEL_IMG_COMMENT;
	public static final String L_PRINT_EDITOR_LABEL_IMG_EVAL;
	public static final String L_PRINT_EDITOR_LABEL_IMG_DIAGNOSIS;
	public static final String L_PRINT_EDITOR_LABEL_PAT_NAME;
	public static final String L_PRINT_EDITOR_LABEL_PAT_ID;
	public static final String L_PRINT_EDITOR_LABEL_PAT_DOB;
	public static final String L_PRINT_EDITOR_LABEL_LOGO_1;
	public static final String L_PRINT_EDITOR_LABEL_LOGO_2;
	public static final String L_PRINT_EDITOR_LABEL_LOGO_3;
	public static final String L_PRINT_EDITOR_LABEL_RULER;
	public static final String L_PRINT_EDITOR_LABEL_PRINT_DATE;
	public static final String L_PRINT_EDITOR_LABEL_PRINT_TIME;
	public static final String L_PRINT_EDITOR_LABEL_PAT_AGE;
	public static final String L_PRINT_EDITOR_LABEL_PAT_SEX;
	public static final String L_PRINT_EDITOR_LABEL_PAT_ACCESSION;
	public static final String L_PRINT_EDITOR_LABEL_CUR_PAGE;
	public static final String L_PRINT_EDITOR_LABEL_NO_OF_PAGES;
	public static final String L_PRINT_EDITOR_LABEL_IMG_TYPE;
	public static final String L_PRINT_EDITOR_LABEL_SLICE_THICKNESS;
	public static final String L_PRINT_EDITOR_LABEL_SLICE_DISTANCE;
	public static final String L_PRINT_EDITOR_LABEL_SCALE;
	
	// Setup text boxes labels
	public static final String L_PRINT_EDITOR_SEND_TO_PAGE;
	/**
	 * These text box setup labels are independent of the text box content labels above, even where
	 * the names overlap.
	 */
	public static final String L_PRINT_EDITOR_COPY_TO_PAGE;
	public static final String L_PRINT_EDITOR_EDIT_FREE_TEXT;
	public static final String L_PRINT_EDITOR_TEXTBOX;
	
	/**
	 * Both fields here are plain String constants and get their values in class initialization
	 * like all others.
	 */
	public static final String L_PRINT_EDITOR_NO_IMAGE_SELECT;
	public static final String L_PRINT_EDITOR_SLOT;
	
	// Page thumbnails view for print editor
	public static final String L_PRINT_EDITOR_PAGE_THUMBNAILS;
	
	/**
	 * This tip belongs to the page thumbnails label declared just before it and uses the same TIP_
	 * prefix as the toolbar tips.
	 */
	public static final String TIP_PRINT_EDITOR_SHOW_PAGE_THUMBNAILS;
	// Print editor template
	public static final String L_PRINT_EDITOR_SAVE_AS_DEFAULT_TEMPLATE;
	/**
	 * The template labels close the class; a new constant added after them is a blank final too
	 * and must likewise be assigned once during class initialization.
	 */
	public static final String L_PRINT_EDITOR_SAVE_AS_NAMED_TEMPLATE;
}
