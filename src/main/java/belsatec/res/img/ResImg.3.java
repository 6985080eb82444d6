/*
 * Holds the imaging client's user-facing text as public static final String fields on a subclass
 * of RxRes, and callers read them as ResImg.NAME. None of the fields has an initializer, so each
 * is a blank final that Java requires to be assigned exactly once during class initialization. The
 * first read of any field initializes RxRes and then ResImg. After that, every thread sees the
 * same fixed values. Because blank finals are not constant variables, the compiler never inlines
 * them into calling classes: callers fetch each value at run time, and these fields cannot serve
 * as switch case labels or annotation values.
 */
package belsatec.res.img;

import ralradex.tools.RxRes;

// Static string resources for image, import/export, burning, DICOM, print editor and TWAIN/ProScanner texts.
// The constants are blank finals; their values are assigned in the class's static initializer.
public class ResImg extends RxRes {

	/**
	 * Adding a declaration without assigning it exactly once in the static initializer is a
	 * compile error, and so is assigning it twice. A new field and its assignment must therefore
	 * be added together. Renaming or removing a field breaks every class that refers to it by
	 * name. Changing only an assigned value needs no edit in callers, because the value is not
	 * copied into their class files.
	 */
	public static final String L_OUTPUT_LEVELS;
	public static final String L_CEPH_FILTER;
	public static final String L_LOCAL_CONTRAST_FILTER;
	public static final String L_ANNOTATIONS;
	public static final String L_ANNOTATION;
	public static final String L_DELETE_SELECTED_ANNOTATIONS;
	public static final String L_PRINT_EDITOR;
	public static final String L_PAGE_SETUP;
	public static final String L_SEGMENTED_OBJECTS;
	public static final String L_TOOLS;
	public static final String L_CUSTOM;
	public static final String L_STUDY;
	public static final String L_MOVE_IMAGE;
	
	/**
	 * This export block runs through L_TRY_AGAIN, and L_CANCEL and L_OK live inside it.
	 * Declaration order does not affect how callers reach a field, since each is looked up by
	 * name.
	 */
	public static final String L_EXPORT_SELECTED_IMAGES;
	public static final String L_EXPORT_ALL_IMAGES;
	public static final String L_NUM_IMAGES_EXPORTED;
	public static final String L_EXPORT_PERMISSION_DENIED;
	public static final String L_CANCEL;
	public static final String L_OK;
	public static final String L_TRY_AGAIN;
	
	public static final String L_ALIGNMENTS;
	public static final String L_ALIGNMENT_X;
	public static final String L_ALIGNMENT_Y;
	
	public static final String L_COPY_TO_CLIPBOARD;
	public static final String L_ASSIGN_PHOTO;
	
	public static final String L_PRESETS;
	
	/**
	 * The Q_ fields name the same actions as L_MOVE_IMAGE, L_DELETE_STUDY and some L_APPROVAL_FOR_
	 * and M_NO_APPROVAL_ fields further down. Rewording an action can mean touching several
	 * separate fields, because none of them shares a value with another.
	 */
	public static final String Q_DELETE_IMAGE;
	public static final String Q_INACTIVATE_IMAGE;
	public static final String Q_INACTIVATE_WHOLE_STACK;
	public static final String Q_DELETE_STUDY;
	public static final String Q_MOVE_IMAGE;
	
	/**
	 * T_ fields appear in several separate blocks in this class. Finding every one of them means
	 * searching by prefix rather than relying on this position.
	 */
	public static final String T_NOT_A_CEPH_IMAGE;
	public static final String T_ROI_NOT_WORKING_WITH_STACKS;
	public static final String T_CHOOSE_LAYOUT;
	public static final String T_CHOOSE_EXPORT_FOLDER;
	public static final String T_TWAIN_ERROR;
	public static final String T_DICOM_ERROR;
	public static final String T_PROSCANNER_ERROR;
	public static final String T_REFERENCE_LENGTH;
	
	/**
	 * L_LENGTH_IN_PIXELS and L_LENGTH_IN_MM are separate strings, so a caller that shows both
	 * units makes two independent reads.
	 */
	public static final String L_LENGTH_IN_PIXELS;
	public static final String L_LENGTH_IN_MM;

	/**
	 * Each import variant, including the _MF and _SF pair, is its own field rather than a
	 * parameter on a shared one. Adding a variant means a new field plus its assignment.
	 */
	public static final String L_IMPORT;
	public static final String L_IMPORT_ALL;
	public static final String L_IMPORT_DICOM;
	public static final String L_IMPORT_DICOMDIR;
	public static final String L_IMPORT_DICOM_MF;
	public static final String L_IMPORT_DICOM_SF;

	/**
	 * L_2DEXPORT and L_3DEXPORT begin with a digit after the prefix. This is legal only because
	 * the identifier as a whole starts with a letter, so keep that shape when adding similar
	 * names.
	 */
	public static final String L_EXPORT;
	public static final String L_2DEXPORT;
	public static final String L_3DEXPORT;
	public static final String L_EXPORT_DICOM;
	public static final String L_EXPORT_DICOMDIR;
	public static final String L_EXPORT_VIEWER;
	public static final String L_BURN_VIEWER;
	public static final String L_EXPORT_DICOMDIR_AND_VIEWER;
	public static final String L_EXP_VIEWEROPTIONS;
	public static final String L_EXP_EXPORTTO;
	public static final String L_EXP_TOFOLDER;
	public static final String L_EXP_TOISO;
	public static final String L_EXP_BURNTOCD;
	public static final String L_EXP_ASNEWIMAGE;
	public static final String L_EXP_WITHVIEWER;
	public static final String L_EXP_SKIPLAUNCHER;
	public static final String L_EXP_VIEWERLANGUAGE;
	
	public static final String T_OPEN_IMAGE_FOR_EXPORT;

	/**
	 * The MSG_ fields from here to MSG_ISO_CONTINUE cover export, ISO and disc texts. The class
	 * holds only fixed strings and does no formatting, so any substitution into them happens in
	 * callers.
	 */
	public static final String MSG_CDR_PREPARE_VIEWER;
	public static final String MSG_EXPORT_SUCCESSFUL;
	public static final String MSG_EXPORT_FAILED;
	public static final String MSG_EXPORT_CANCELLED;
	public static final String MSG_ISO_SUCCESS;
	public static final String MSG_ISO_FAILED;
	public static final String MSG_INITIALIZING_BURNER;
	public static final String MSG_INITIALIZING_ISO;
	public static final String MSG_ISO_READY;
	public static final String MSG_BURN_ONLY_WIN_SYS;
	public static final String MSG_INSERT_BLANK_CD;
	public static final String MSG_INSERT_BLANK_DVD;
	public static final String MSG_DISC_STATUS_FAILED;
	public static final String MSG_CHANGE_CD_DVD;
	public static final String MSG_CANNOT_FIT_DVD;
	public static final String MSG_BURN_NOT_SUPPORTED;
	public static final String MSG_CDR_CREATING_ISO_IMAGE;
	public static final String MSG_CDR_WRITING_ISO_IMAGE_FAILED;
	public static final String MSG_ISO_CREATION_SUCCESS;
	public static final String MSG_ISO_CREATION_FAILED;
	public static final String MSG_ISO_LARGER_THAN_FAT;
	public static final String MSG_ISO_LARGER_THAN_DVD_DUALLAYER;
	public static final String MSG_ISO_CONTINUE;
	
	/**
	 * L_IMPLANT_LIBRARY_LINK, at the end of this block, carries the L_ prefix although it sits
	 * among MSG_ fields. Prefix and position do not always agree, so grouping by either alone can
	 * miss entries.
	 */
	public static final String MSG_CDR_BURNING_CD;
	public static final String MSG_CDR_BURNING_CD_FAILED;
	public static final String MSG_CDR_CD_READY;
	public static final String MSG_CDR_BURNING_SUCCESS;
	public static final String MSG_CDR_BURNING_CANCELED;
	public static final String MSG_CANNOT_BURN_TOO_BIG;
	public static final String MSG_FILENAME_REQUIRED;
	public static final String MSG_IMPLANT_LIBRARY_DISCLAIMER;
	public static final String MSG_IMPLANT_LIBRARY_LINK_TEXT;
	public static final String L_IMPLANT_LIBRARY_LINK;

	/**
	 * These three DICOM fields are separate from the E_DICOM_ and T_DICOMDIR_ fields further down.
	 * A wording change in one group does not reach the others.
	 */
	public static final String L_DICOM_PRINT;
	public static final String L_DICOM_STORAGE;
	public static final String L_DICOM_AE_TITLE;
	
	public static final String L_LAUNCH_APP;
	public static final String L_VIEW_SELECTED;
	public static final String L_VIEW_STUDY;
	public static final String L_DELETE_STUDY;
	public static final String L_NEW_STUDY;
	public static final String L_SELECTED;
	public static final String L_SET_COMMENT;
	public static final String L_RETRIEVE_IMAGES_QUERY;
	public static final String L_RETRIEVE_IMAGE_QUERY;
	public static final String L_IMAGE_ARHIVED_INTO;
	public static final String L_TEMPLATES;
	public static final String L_IMAGING;
	public static final String L_BROWSE;
	public static final String L_DICOMDIR_ALLOW_DUPLICATES;
	public static final String L_DICOMDIR_PROMPT_ON_EXISTING;
	public static final String L_STACK_SINGLE_FRAME_CT_IMAGES;
	public static final String L_ANONYMIZE_CANT_BE_USED_WITH_EXP_ORIG;
	public static final String L_ADDITIONAL_OPTIONS;
		
	/**
	 * L_IMGS_SELECTED and the earlier L_SELECTED are distinct fields. A caller picks one by name,
	 * and changing either leaves the other as it was.
	 */
	public static final String L_CHOOSE_OPTIONS;
	public static final String L_IMGS_SELECTED;
	public static final String L_ADD_PATIENT;
	public static final String L_SAVEAS;
	public static final String L_USE_PROC_IMG;
	public static final String L_SAVE_ANNOTATIONS;
	
	/**
	 * T_DICOMDIR_HELP_I and T_DICOMDIR_HELP_E are a pair of independent fields that differ only in
	 * their last letter; the suffixes are used as they stand.
	 */
	public static final String T_DICOMDIR_HELP_I;
	public static final String T_DICOMDIR_HELP_E;
	public static final String T_DICOMDIR_NOT_VALID;
	public static final String T_DICOMDIR_DUPLICATES;
	public static final String T_SPECIFY_FILENAME;
	public static final String T_SPECIFY_ISO_IMAGE_FILENAME;
	public static final String T_SELECT_AT_LEAST_ONE;
	public static final String T_HAS_NO_IMAGES;
	public static final String T_HAS_IMAGES_IN_LTA;
	public static final String T_HAS_IMAGES_ONLY_IN_LTA;
	public static final String T_DICOMDIR_IMPORT_SUCCESS;
	public static final String T_DICOMDIR_EXPORT_SUCCESS;
	public static final String T_IMPORT_IMAGES;
	public static final String T_EXPORT_IMAGES;
	public static final String T_DICOMDIR_CONFIRM_IMPORT;
	
	/**
	 * E_ fields are spread over this line, the block from E_INIT_CAM_FAILED_1 on and
	 * E_PRINT_EDITOR_PRINT_FAILED. Any sweep over error texts has to cover all three places.
	 */
	public static final String E_CROP_RAWIMAGE_TO_12_BIT_FAILED;
	
	/**
	 * The storage commitment title, success text and failure text are three fields, so a caller
	 * chooses the outcome text itself; nothing here links them.
	 */
	public static final String T_STORAGE_COMMITMENT;
	public static final String T_STORAGE_COMMITMENTS_SUCCESSFUL;
	public static final String T_STORAGE_COMMITMENTS_FAILED;
	
	public static final String T_LOADING_IMAGES;
	public static final String T_PLEASE_WAIT;
	
	// TOOLTIPS SECTION
	
	public static final String TIP_TWAIN;
	
	/**
	 * TIP_TWAIN and TIP_TWAIN_SOURCE are independent tooltips. They are unrelated to the L_TWAIN_
	 * and MSG_TWAIN_ fields declared near the end of the class.
	 */
	public static final String TIP_TWAIN_SOURCE;
	
	public static final String TIP_CLOSE_ALL;
	
	public static final String TIP_FLASHLIGHT;
	public static final String TIP_FLASHLIGHT_SETUP;
	
	public static final String TIP_SHOW_OVERVIEW;
	
	public static final String TIP_IMAGE_MAXIMIZE;
	public static final String TIP_IMAGE_RESTORE;
	public static final String TIP_IMAGE_CLOSE;
	public static final String TIP_IMAGE_PROPERTIES;
	public static final String TIP_IMAGE_DIAGNOSE;

	// IP TOOLBAR	
	public static final String TIP_SHOW_IP_TOOLBAR;
	/**
	 * TIP_SHOW_3D_PRINTERS_LIST sits under the IP TOOLBAR marker next to TIP_SHOW_IP_TOOLBAR. The
	 * markers are comments only and group nothing at run time.
	 */
	public static final String TIP_SHOW_3D_PRINTERS_LIST;

	/**
	 * The drawing and measuring tooltips each have their own field. A tool added elsewhere gets no
	 * tooltip text until a field and its assignment are added here.
	 */
	public static final String TIP_DRAW_ARROW;
	public static final String TIP_DRAW_ELLIPSE;
	public static final String TIP_DRAW_LINE;
	public static final String TIP_DRAW_HORIZ_LINE;
	public static final String TIP_DRAW_VERT_LINE;
	public static final String TIP_DRAW_POLYLINE;
	public static final String TIP_DRAW_SPLINE;
	public static final String TIP_DRAW_RECT;
	public static final String TIP_DRAW_TEXT;
	public static final String TIP_DRAW_CUBE;
	public static final String TIP_DRAW_ELLIPSOID;
	public static final String TIP_DRAW_IMPLANT;
	public static final String TIP_MEASURE_CALIB;
	public static final String TIP_MEASURE_ANGLE;
	public static final String TIP_MEASURE_LENGTH;
	public static final String TIP_MEASURE_LENGTH_POLYLINE;
	public static final String TIP_MEASURE_PROFILE;
	public static final String TIP_MEASURE_HISTOGRAM;
	
	public static final String TIP_SHOW_DRAWING_TOOLBAR;
	public static final String TIP_SHOW_ANNOTATIONS;
	public static final String TIP_SHOW_MEASUREMENTS;
	public static final String TIP_SELECT_ANNOTATION;
	public static final String TIP_DRAW_FREE_LINE;
	
	public static final String TIP_IMAGE_OPS;
	public static final String TIP_ADJUST_CONTRAST;
	public static final String TIP_ADJUST_ROI;
	public static final String TIP_ADJUST_PRINT_CROP;
	public static final String TIP_ADJUST_UNSHARP_MASK;
	
	/**
	 * The TIP_PROCESS_UNSHARP_MASK and TIP_ADJUST_UNSHARP_MASK fields are separate. Editing one
	 * does not change the text shown for the other.
	 */
	public static final String TIP_PROCESS_LOWPASS;
	public static final String TIP_PROCESS_MEDIAN;
	public static final String TIP_PROCESS_UNSHARP_MASK;
	public static final String TIP_PROCESS_INVERT;
	public static final String TIP_PROCESS_CEPH_FILTER;
	public static final String TIP_PROCESS_OPT_CONTRAST;
	
	
	public static final String TIP_PSEUDOCOLORS;
	public static final String TIP_LOCAL_CONTRAST;
	public static final String TIP_REVERT_TO_ORIGINAL;

	public static final String TIP_IMAGE_SAVE;
    public static final String TIP_EDIT_UNDO;
    public static final String TIP_EDIT_REDO;
    
    /**
     * L_EDIT_UNDO and L_EDIT_REDO pair with TIP_EDIT_UNDO and TIP_EDIT_REDO above, so each command
     * has a separate label field and tooltip field.
     */
    public static final String L_EDIT_REVERT;
    public static final String L_EDIT_UNDO;
    public static final String L_EDIT_REDO;
    
    public static final String L_IMAGE_OVERVIEW;
    public static final String L_IMAGE_HISTOGRAM;
    public static final String L_IMAGE_ADJUST;
    public static final String L_IMAGE_PROCESSING;
	
    public static final String TIP_PRINT_EDITOR_SAVE;
    public static final String TIP_PRINT_EDITOR_SELECT;
    public static final String TIP_PRINT_EDITOR_DELETE;
	
    public static final String TIP_BEFORE_AFTER;
    
    /**
     * The L_APPROVAL_FOR_ fields and the M_NO_APPROVAL_ fields below are not a one-to-one set.
     * M_NO_APPROVAL_FOR_XRAY, _RETRIEVE and _ADDING_PATIENTS have no L_APPROVAL_FOR_ counterpart.
     * DELETE_IMAGE, INACTIVATE_IMAGE and MOVE_IMAGE here match DELETE, INACTIVATE and MOVE there.
     * Code that maps one set onto the other therefore cannot derive names by swapping prefixes.
     */
    public static final String L_APPROVAL_FOR_ACTION;
    public static final String L_APPROVAL_FOR_EXPORT;
    public static final String L_APPROVAL_FOR_IMPORT;
    public static final String L_APPROVAL_FOR_DELETE_IMAGE;
    public static final String L_APPROVAL_FOR_INACTIVATE_IMAGE;
    public static final String L_APPROVAL_FOR_DELETE_STUDY;
    public static final String L_APPROVAL_FOR_PRINTING;
    public static final String L_APPROVAL_FOR_TWAIN;
    public static final String L_APPROVAL_FOR_MOVE_IMAGE;
    
    public static final String M_NO_APPROVAL;
    public static final String M_NO_APPROVAL_FOR_XRAY;
    public static final String M_NO_APPROVAL_FOR_EXPORT;
    public static final String M_NO_APPROVAL_FOR_IMPORT;
    public static final String M_NO_APPROVAL_FOR_RETRIEVE;
    public static final String M_NO_APPROVAL_FOR_DELETE;
    public static final String M_NO_APPROVAL_FOR_INACTIVATE;
    public static final String M_NO_APPROVAL_FOR_DELETE_STUDY;
    public static final String M_NO_APPROVAL_FOR_PRINTING;
    public static final String M_NO_APPROVAL_FOR_TWAIN;
    public static final String M_NO_APPROVAL_FOR_MOVE;
    public static final String M_NO_APPROVAL_FOR_ADDING_PATIENTS;

	/**
	 * Declared with final static rather than static final. Modifier order has no meaning in Java,
	 * so this field follows the same blank-final rules as the rest.
	 */
	public final static String M_MUST_BE_LOGGED_IN;

	/**
	 * E_INIT_CAM_FAILED_1 and _2 are two separate strings. Whether and how they are joined is left
	 * entirely to the caller.
	 */
	public static final String E_INIT_CAM_FAILED_1;
	public static final String E_INIT_CAM_FAILED_2;
	
	/**
	 * The three E_INIT_SOLANNA_FAILED_ fields and E_SOLANNA_SAVE_NO_PATIENT are used as named.
	 * Each is independent, so a caller picks the one matching the case it detected.
	 */
	public static final String E_INIT_SOLANNA_FAILED_NO_UNIT;
	public static final String E_INIT_SOLANNA_FAILED_GENERIC;
	public static final String E_INIT_SOLANNA_FAILED_NO_CAMERA;
	
	public static final String E_SOLANNA_SAVE_NO_PATIENT;
			
	public static final String E_GET_IMAGING_PLANS;
	
	public static final String E_GET_IMAGE_FROM_SERVER;
	public static final String E_WRITE_IMAGE_FAILED;
	public static final String E_DELETE_IMAGE;
	public static final String E_DELETE_STUDY;
	public static final String E_DECODE_IMAGE;
	public static final String E_REGENERATE_IMAGE;
	public static final String E_UPDATE_IMAGE;
	
	/**
	 * Keep these DICOM and DICOMDIR error fields in step with the T_DICOMDIR_ texts when wording
	 * changes, since none of them shares a value with another.
	 */
	public static final String E_DICOM_LOAD;
	public static final String E_DICOM_CHECK;
	public static final String E_DATABASE;
	public static final String E_IMPORT_DICOMDIR;
	public static final String E_EXPORT_DICOMDIR;
	public static final String E_DICOMDIR_SOP_INSTANCE;
	public static final String E_DICOMDIR_FILE_NOT_FOUND;
	public static final String E_SAVE_DICOM_IMAGE;
	public static final String E_UNSUPPORTED_BIT_DEPTH;
	public static final String E_RETRIEVE_BEFORE_SELECTION;

	/**
	 * TAB_GENERAL and TAB_DIAGNOSIS are plain strings. Which tab shows which text is decided by
	 * the code that reads them.
	 */
	public static final String TAB_GENERAL;
	public static final String TAB_DIAGNOSIS;
	
	/**
	 * MSG_PRINT_EDITOR_ fields mix dialog texts with command names such as centering, scaling,
	 * ordering and crop. All are plain strings, so their role depends only on where a caller
	 * places them.
	 */
	public static final String MSG_PRINT_EDITOR_KEEP;
	public static final String MSG_PRINT_EDITOR_ADD_AGAIN;
	public static final String MSG_PRINT_EDITOR_IMAGE_EXISTS;
	public static final String MSG_PRINT_EDITOR_ARE_YOU_SURE;
	public static final String MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT;
	
	public static final String MSG_PRINT_EDITOR_CENTER_HORIZONTALLY;
	public static final String MSG_PRINT_EDITOR_CENTER_VERTICALLY;
	public static final String MSG_PRINT_EDITOR_SCALE_TO_FIT;
	public static final String MSG_PRINT_EDITOR_SEND_TO_BACK;
	public static final String MSG_PRINT_EDITOR_BRING_TO_FRONT;
	public static final String MSG_PRINT_EDITOR_APPLY_CROP;
	public static final String MSG_PRINT_EDITOR_RESET_CROP;
	public static final String MSG_PRINT_EDITOR_PRINTING;
	public static final String MSG_PRINT_EDITOR_RENDERING_PAGE;
	public static final String MSG_PRINT_EDITOR_NOT_CALIBRATED;
	public static final String MSG_PRINT_EDITOR_SENDING_TO_PRINTER;
	public static final String MSG_PRINT_EDITOR_EDIT_TEXT;
	
	/**
	 * The _SHORT fields are separate from any longer labels. The class does not shorten or derive
	 * one text from another.
	 */
	public static final String L_PRINT_EDITOR_SNAP_TO_AREA_EDGES;
	public static final String L_PRINT_EDITOR_SNAP_TO_OBJECT_EDGES;
	public static final String L_PRINT_EDITOR_POSITION_AND_SIZE;
	public static final String L_PRINT_EDITOR_IMAGE_BORDER;
	public static final String L_PRINT_EDITOR_BACKGROUND_SHORT;
	public static final String L_PRINT_EDITOR_FOREGROUND_SHORT;
	public static final String L_PRINT_EDITOR_WIDTH_SHORT;
	public static final String L_PRINT_EDITOR_HEIGHT_SHORT;
	public static final String L_PRINT_EDITOR_RADIUS_SHORT;
	public static final String L_PRINT_EDITOR_NO_IMAGE_SELECTED;
	public static final String L_PRINT_EDITOR_RELATIVE_POSITION;
	public static final String L_PRINT_EDITOR_TEXT_BOX;
	public static final String L_PRINT_EDITOR_SHOW_TEXT_BOX;
	public static final String L_PRINT_EDITOR_SET_FOR_ALL_FIELDS;
	public static final String L_PRINT_EDITOR_FONT;
	public static final String L_PRINT_EDITOR_OPACITY;
	public static final String L_PRINT_EDITOR_CONTENTS;
	public static final String L_PRINT_EDITOR_CONTENT_ADD;
	public static final String L_PRINT_EDITOR_CONTENT_DEL;
	public static final String L_PRINT_EDITOR_CONTENT_UP;
	public static final String L_PRINT_EDITOR_CONTENT_DOWN;
	public static final String L_PRINT_EDITOR_KEEP;
	
	public static final String E_PRINT_EDITOR_PRINT_FAILED;
	
	/**
	 * Each position, size and border control of the print editor has its own tooltip field. Adding
	 * a control means adding a field and assigning it in the static initializer.
	 */
	public static final String TIP_PRINT_EDITOR_IMAGE_X;
	public static final String TIP_PRINT_EDITOR_IMAGE_Y;
	public static final String TIP_PRINT_EDITOR_IMAGE_WIDTH;
	public static final String TIP_PRINT_EDITOR_IMAGE_HEIGHT;
	public static final String TIP_PRINT_EDITOR_IMAGE_BORDER_WIDTH;
	public static final String TIP_PRINT_EDITOR_IMAGE_BORDER_HEIGHT;
	public static final String TIP_PRINT_EDITOR_IMAGE_BORDER_RADIUS;
	public static final String TIP_PRINT_EDITOR_IMAGE_BORDER_FILL;
	public static final String TIP_PRINT_EDITOR_IMAGE_BORDER_EDGE;
	public static final String TIP_PRINT_EDITOR_APPLY_POS_FOR_ALL;
	public static final String TIP_PRINT_EDITOR_SET_TEXT_BOX_POS;
	public static final String TIP_PRINT_EDITOR_ADD_TEXT_BOX;
	public static final String TIP_PRINT_EDITOR_ADD_IMPLANT_LIST;
	public static final String TIP_PRINT_EDITOR_ADD_DIAGNOSIS;
	
	//***** TWAIN client strings *****
	public static final String L_TWAIN_SETTINGS;
	/**
	 * L_TWAIN_SETTING_NEEDS_RESTART is only text: this class triggers nothing, and acting on a
	 * setting change is left to callers.
	 */
	public static final String L_TWAIN_SELECT_INPUT_DIR;
	public static final String L_TWAIN_SELECT_ERROR_DIR;
	public static final String L_TWAIN_INPUT_DIR;
	public static final String L_TWAIN_ERROR_DIR;
	public static final String L_TWAIN_AUTO_IMPORT;
	public static final String L_TWAIN_AUTO_IMPORT_SETTINGS;
	public static final String L_TWAIN_SELECT_SOURCE;
	public static final String L_TWAIN_USE_AS_INTRACAM;
	public static final String L_TWAIN_WAIT_FOR_CLOSE;
	public static final String L_TWAIN_PREFER_MEMXFER;
	public static final String L_TWAIN_SHOW_LAUNCH_DIALOG;
	public static final String L_TWAIN_SHOW_IMPORT_DIALOG;
	public static final String L_TWAIN_SOURCE_SETTINGS;
	public static final String L_TWAIN_QUICKLAUNCH_ICON;
	public static final String L_TWAIN_QUICKLAUNCH_TEXT;
	public static final String L_TWAIN_QUICKLAUNCH_TOOLTIP;
	public static final String L_TWAIN_SETTING_NEEDS_RESTART;
	public static final String L_TWAIN_SOURCE_QUICK_LAUNCH;
	public static final String L_TWAIN_SHOW_QUICKLAUNCH;
	public static final String L_TWAIN_SELECT_QUICK_LAUNCH_ICON;
	public static final String L_TWAIN_DEFAULT_SOURCE_NAME;
	public static final String L_TWAIN_REMOVE_SETTINGS;
	public static final String L_TWAIN_REMOVE_SETTINGS_TOOLTIP;
	public static final String L_TWAIN_USE_STUDY;
	public static final String L_TWAIN_DONT_USE_STUDY;
	public static final String L_TWAIN_SELECT_STUDY_MODE;
	public static final String L_TWAIN_STUDY_CONFIRMATION;
	
	//***** External TWAIN driver messages *****
	public static final String MSG_TWAIN_EXTERNAL_CALLED;
	/**
	 * The MSG_TWAIN_ and MSG_PROSCANNER_ blocks use the same suffixes one to one, from
	 * EXTERNAL_CALLED through SCANNED_IMAGES_WARNING2. They remain independent fields, so a change
	 * made to one set does not carry over to the other.
	 */
	public static final String MSG_TWAIN_PLEASE_CLOSE;
	public static final String MSG_TWAIN_STILL_RUNNING;
	public static final String MSG_TWAIN_CONFIRM_ABORT;
	public static final String MSG_TWAIN_TRYING_ABORT;
	public static final String MSG_TWAIN_SCANNED_IMAGES_WARNING1;
	public static final String MSG_TWAIN_SCANNED_IMAGES_WARNING2;
	
	//***** External ProScanner driver messages *****
	public static final String MSG_PROSCANNER_EXTERNAL_CALLED;
	public static final String MSG_PROSCANNER_PLEASE_CLOSE;
	public static final String MSG_PROSCANNER_STILL_RUNNING;
	public static final String MSG_PROSCANNER_CONFIRM_ABORT;
	public static final String MSG_PROSCANNER_TRYING_ABORT;
	public static final String MSG_PROSCANNER_SCANNED_IMAGES_WARNING1;
	public static final String MSG_PROSCANNER_SCANNED_IMAGES_WARNING2;
	
	// 2 UNSAVED SCANS
	public static final String MSG_PROSCANNER_2_UNSAVED_SCANS;
	/**
	 * The unsaved-scans message and its title are two fields, so a dialog that shows both performs
	 * two independent reads.
	 */
	public static final String MSG_PROSCANNER_2_UNSAVED_SCANS_TITLE;
		
	// EXPORT
	public static final String L_EXP_FILETYPE;
	/**
	 * L_EXP_FILETYPE, L_EXP_DPI and the numbered L_EXP_TYPE_ fields are declared apart from the
	 * L_EXP_ fields near the top. Searching by prefix finds both groups.
	 */
	public static final String L_EXP_DPI;
	
	/**
	 * L_EXP_TYPE_1 to _5 differ only by number, and nothing here ties a number to a meaning. Code
	 * that builds these names from an index, or lists them in order, must be updated alongside any
	 * added or removed entry.
	 */
	public static final String L_EXP_TYPE_1;
	public static final String L_EXP_TYPE_2;
	public static final String L_EXP_TYPE_3;
	public static final String L_EXP_TYPE_4;
	public static final String L_EXP_TYPE_5;
	
	// ANONYMIZATION
	public static final String L_ANONYMIZE_DICOM_FILE;
	/**
	 * L_CREATE_INFO_FILE sits under the anonymization marker, while
	 * L_ANONYMIZE_CANT_BE_USED_WITH_EXP_ORIG is declared much earlier. Related texts are not all
	 * in this block.
	 */
	public static final String L_CREATE_INFO_FILE;
}
