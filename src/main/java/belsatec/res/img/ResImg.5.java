/*
 * Holds a flat set of shared text constants and image file names, all public static final Strings
 * on a subclass of RxRes. The string fields from PRINT_EDITOR down to
 * ANOTHER_SCANNING_SW_PROCESS_RUNNING have no initializer here, so they are blank finals: each
 * must be assigned exactly once while the class initializes, and readers always get that value
 * through the field at run time. The image name fields at the end are initialized with literals,
 * which makes them compile-time constants. There is no per-instance state or method, so callers
 * only ever read the static fields.
 */
package belsatec.res.img;

import ralradex.tools.RxRes;

/**
 * Touching any blank-final field triggers class initialization, and Java initializes RxRes before
 * ResImg. If that initialization throws, the first access fails with ExceptionInInitializerError
 * and every later access in the same class loader fails with NoClassDefFoundError. Reading an I_
 * literal constant from another class does not trigger initialization, because javac copies the
 * literal into the caller.
 */
public class ResImg extends RxRes {

    /**
     * The blank finals are not compile-time constants, so referring classes do not inline their
     * values. A new value assigned during initialization reaches existing callers without
     * recompiling them. Renaming or removing any of these public fields still breaks every class
     * that names it.
     */
    public static final String L_PRINT_EDITOR_ENTER_NAME_FOR_TEMPLATE;
    public static final String L_PRINT_EDITOR_ADD_NEW_PAGE;
    public static final String TIP_PRINT_EDITOR_ADD_NEW_PAGE;
    public static final String L_PRINT_EDITOR_NEXT_PAGE;
    public static final String TIP_PRINT_EDITOR_NEXT_PAGE;
    public static final String L_PRINT_EDITOR_PREV_PAGE;
    public static final String TIP_PRINT_EDITOR_PREV_PAGE;
    public static final String L_PRINT_EDITOR_SAVE_PRINT;
    public static final String TIP_PRINT_EDITOR_SAVE_PRINT;
    public static final String L_PRINT_EDITOR_CLOSE;
    public static final String L_PRINT_EDITOR_PAGE;
    public static final String L_PRINT_EDITOR_SCALE_IMAGE_WITH_SLOT;
    public static final String L_PRINT_EDITOR_PAGES;
    public static final String L_PRINT_EDITOR_REMOVE_PAGE_FROM_LAYOUT;
    public static final String MSG_PRINT_EDITOR_REMOVE_PAGE;
    public static final String L_PRINT_EDITOR_REMOVE_PAGE;
    public static final String MSG_PRINT_EDITOR_NO_IMAGE_TO_PRINT;
    public static final String L_PRINT_EDITOR_TEMPLATE_DELETE;
    public static final String L_PRINT_EDITOR_TEMPLATE_SELECT;
    public static final String MSG_PRINT_EDITOR_TEMPLATE_DELETE;
    public static final String MSG_PRINT_EDITOR_TEMPLATE_EXISTS;
    public static final String MSG_PRINT_EDITOR_REPLACE_TEMPLATE;
    public static final String MSG_PRINT_EDITOR_DOUBLE_CLICK_TO_EDIT;
    public static final String MSG_PRINT_EDITOR_NO_IMPLANTS_IN_IMAGE;
    public static final String MSG_PRINT_EDITOR_IMPLANT_LIST_NAME;
    public static final String MSG_PRINT_EDITOR_IMPLANT_LIST_COLOR;
    public static final String MSG_PRINT_EDITOR_IMPLANT_LIST_LENGTH_MM;
    public static final String MSG_PRINT_EDITOR_IMPLANT_LIST_DIAMETER_MM;
    public static final String MSG_PRINT_EDITOR_IMPLANT_LIST_MODEL;
    public static final String MSG_PRINT_EDITOR_IMPLANT_LIST_PRODUCT;
    public static final String MSG_PRINT_EDITOR_IMPLANT_LIST_MANUFACTURER;
    public static final String MSG_PRINT_EDITOR_NO_DIAGNOSIS_IN_IMAGE;
    public static final String MSG_PRINT_EDITOR_SAVE_PRINTOUT;
    public static final String L_PRINT_EDITOR_SAVE_PRINTOUT;
    public static final String E_PRINT_EDITOR_SAVE_PRINTOUT;
    public static final String L_PRINT_EDITOR_ADD_EMPTY_PAGE;
    public static final String L_PRINT_EDITOR_ADD_COPY_PAGE;
    /**
     * The AE constants sit in the same flat namespace as the print editor ones. Nothing ties a
     * field to a screen except its name, so moving a constant between groups only changes its
     * order in the source.
     */
    public static final String L_SELECT_PRINTER_AE;
    public static final String ERR_NO_PRINTER_AE_DEFINED;
    public static final String MSG_NO_PRINTER_AE_DEFINED;
    /**
     * The TWAIN, PRO scanning and PROX fields follow the same L_ and MSG_ prefix pairing as the
     * rest of the file. The pairing is only a naming pattern: the compiler links no L_ field to
     * its MSG_ partner.
     */
    public static final String L_TWAIN_SCANNING_STARTED;
    public static final String MSG_TWAIN_SCANNING_STARTED;
    public static final String MSG_PROX_CONNECTION_STATUS;
    public static final String L_PRO_SCANNING_STARTED;
    public static final String MSG_PRO_SCANNING_STARTED;
    public static final String TIP_INTRA_NAVIGATOR;
    public static final String L_BROWSER_ALL_IMAGES_TABLE_FORMAT;
    public static final String L_BROWSER_CAROUSEL;
    public static final String L_BROWSER_SORT;
    /**
     * The four numbered sort fields are separate constants, not an array. Nothing here lets code
     * loop over them or look one up by its number, so adding a fifth means adding a new field and
     * updating every place that names them one by one.
     */
    public static final String L_BROWSER_SORT_0;
    public static final String L_BROWSER_SORT_1;
    public static final String L_BROWSER_SORT_2;
    public static final String L_BROWSER_SORT_3;
    public static final String L_BROWSER_DEFAULT_VIEW;
    public static final String L_BROWSER_FIRST_GRID;
    public static final String L_BROWSER_FIRST_FILMSTRIP;
    public static final String L_BROWSER_FIRST_CAROUSEL;
    public static final String L_BROWSER_GRID_WITH_CATEGORY;
    public static final String L_BROWSER_IMAGE_TAGS;
    public static final String L_BROWSER_SMALL_HEADINGS;
    public static final String L_BROWSER_SHOW_ZOOM;
    public static final String L_BROWSER_OPTIONS;
    public static final String L_BROWSER_SHOW;
    public static final String L_BROWSER_EXPOSURE_DATE;
    public static final String L_BROWSER_UPDATED_DATE;
    public static final String L_BROWSER_IMAGE_COMMENT;
    public static final String L_BROWSER_TOOTH_SITES;
    public static final String L_BROWSER_INTRAORAL_NAVIGATOR;
    public static final String L_BROWSER_DIVIDE_INTRAORAL;
    public static final String L_BROWSER_CLOSE_ON_DOUBLE_CLICK;
    public static final String L_BROWSER_EVALUATION;
    public static final String L_BROWSER_VIEW;
    public static final String L_BROWSER_HIDE_PROPERTIES;
    public static final String L_BROWSER_SHOW_PROPERTIES;
    public static final String L_BROWSER_RESET_TO_DEFAULTS;
    public static final String L_BROWSER_LAST_UPDATED;
    /**
     * These two label fields share the PRINT_EDITOR_LABEL infix but are declared apart from the
     * print editor block above. Field order within the class has no effect on how the values are
     * looked up.
     */
    public static final String L_PRINT_EDITOR_LABEL_PAT_SSN;
    public static final String L_PRINT_EDITOR_LABEL_IMG_TEETH;
    /**
     * The two Q_INACTIVATE_IMAGES fields differ only by their trailing digit. They are independent
     * fields, so any text built from both depends on each one being assigned.
     */
    public static final String Q_INACTIVATE_IMAGES1;
    public static final String Q_INACTIVATE_IMAGES2;
    public static final String L_IMAGE_MOVED_TO;
    public static final String E_MOVE_IMAGE;
    public static final String L_LOADING_IMAGES;
    public static final String Q_CONTINUE_IMPORTING_IMAGES;
    public static final String L_IMPORT_PREVIEW;
    public static final String L_IMPORT_NO_PREVIEW_AVAILABLE;
    public static final String L_IMPORT_LOADING_PREVIEW;
    public static final String L_IMPORT_IMAGE_INFORMATION;
    public static final String L_SELECT_TEMPLATE;
    public static final String L_SELECT_STUDY_OR_TEMPLATE;
    public static final String L_MOVED_IMAGES_ARE_IN_STUDIES;
    /**
     * The E_ fields follow the same blank-final rule as every other field up to the image names.
     * None of them carries a literal in this class, so their text cannot be checked by reading
     * this file.
     */
    public static final String E_TWAIN_FAILED;
    public static final String E_PROSCANNER_FAILED;
    public static final String L_DICOM_STORAGE_SENDING;
    public static final String L_DICOM_STORAGE_IN_PROGRESS;
    public static final String L_DICOM_STORAGE_SELECT_AE;
    public static final String E_DICOM_STORAGE_OPEN_IMAGES;
    public static final String E_LAUNCH_OPEN_IMAGES;
    public static final String E_LAUNCH_ONLY_SINGLE;
    public static final String E_UPGRADE_JAVA;
    /**
     * Library, model and part labels start here and run through the connection type label. They
     * are plain Strings with no structure beyond their names, so related names such as singular
     * and plural forms are unrelated fields to the compiler.
     */
    public static final String L_IMPLANT_LIBRARY;
    public static final String L_FIXATION_PIN_LIBRARY;
    public static final String L_ABUTMENT_LIBRARY;
    public static final String L_CROWN_LIBRARY;
    public static final String L_CROWN_ADDING;
    public static final String L_CROWNS;
    public static final String L_FITTED_MODELS;
    public static final String L_DENTAL_MODELS;
    public static final String L_IMPLANTS;
    public static final String L_IMPLANT_GUIDES;
    public static final String L_DENTAL_MODEL;
    public static final String L_PROFACE;
    public static final String L_RENDERING_SNAPSHOT;
    public static final String L_IMPLANT_GUIDE;
    public static final String L_SURFACE_MODEL;
    public static final String L_SURFACE_MODELS;
    public static final String L_IMPLANT_LIB_SEARCH;
    /**
     * MSG_ADD_IMPLANT_OF_TYPE is one String like the rest. Whether it holds placeholders for
     * formatting cannot be told from this class, so check every place it is read before changing
     * it.
     */
    public static final String MSG_ADD_IMPLANT_OF_TYPE;
    public static final String L_ADD_TO_PLAN;
    public static final String L_REPLACE;
    public static final String L_CLOSE;
    public static final String L_HIDE;
    public static final String L_MANUFACTURER;
    public static final String L_PRODUCT;
    public static final String L_IMPLANT;
    public static final String L_FIXATION_PIN;
    public static final String L_IMPLANT_EXTENSION;
    public static final String L_SURFACE_SCAN;
    public static final String L_SEGMENTED_TOOTH;
    public static final String L_SEGMENTED_TEETH;
    public static final String L_SEGMENTED_JAWS;
    public static final String L_PREVIEW;
    public static final String L_SEARCH_OPTIONS;
    public static final String L_SEARCH_RESULT;
    public static final String L_ANY;
    public static final String L_CLEAR;
    /**
     * The generic labels and messages in this stretch, such as close, delete and search, are
     * shared by name with any caller that reads them. Changing one affects every screen that uses
     * it.
     */
    public static final String MSG_INPUT_ERROR;
    public static final String MSG_INVALID_INPUT;
    public static final String MSG_CONFIRM_DELETE;
    public static final String MSG_DELETE_FOLDER;
    public static final String MSG_CREATE_NEW_IMPLANT_TO_LIB;
    public static final String MSG_CREATE_COPY_OF_IMPLANT;
    public static final String MSG_DELETE_IMPLANT_FROM_LIB;
    public static final String MSG_DELETE_ABUTMENT_FROM_LIB;
    public static final String MSG_SET_SELECTED_IMPLANT_AS_DEFAULT;
    public static final String MSG_MATCH_IMPLANT_TYPE_FROM_LIB;
    public static final String MSG_MODEL_UNDEFINED;
    public static final String MSG_VALUES_MISSING;
    public static final String L_LENGTH_MIN_MAX;
    public static final String L_DIAM_MIN_MAX;
    public static final String L_SEARCH;
    public static final String L_NEW;
    public static final String L_COPY;
    public static final String L_DELETE;
    public static final String L_DELETE_ALL;
    public static final String L_SET_DEFAULT;
    public static final String L_IMPLANT_PROPERTIES;
    public static final String L_ABUTMENT_PROPERTIES;
    public static final String L_PROPERTIES;
    public static final String MSG_AND_ALL_ITS_CONTENTS;
    public static final String MSG_EMPTY_SEARCH_RESULT;
    public static final String L_IMPLANT_LIST;
    /**
     * Being final, each field keeps the same String reference for the life of the loaded class.
     * String itself is immutable, so callers cannot change the shared text through these fields.
     */
    public static final String MSG_IMPLANT_LIBRARY_DEPRECATED;
    public static final String L_DIAMETER;
    public static final String L_NAME;
    public static final String L_MODEL;
    public static final String L_COLOR;
    public static final String L_LENGTH;
    public static final String L_LIBRARY;
    public static final String L_CREATE_NEW_IMPLANT;
    public static final String L_CHOOSE_COLOR;
    public static final String L_RGB_VALUE;
    public static final String L_ABUTMENT;
    public static final String L_CROWN;
    public static final String L_GENERIC_CROWN;
    public static final String L_CATALOG_DIAMETER;
    public static final String L_CATALOG_LENGTH;
    public static final String L_PLATFORM_DIAMETER;
    public static final String L_PLATFORM;
    public static final String L_TOTAL_LENGTH;
    public static final String L_COLLAR_HEIGHT;
    public static final String L_INTRA_OSSEOUS_LENGTH;
    public static final String L_INTRA_OSSEOUS_DIAMETER;
    public static final String L_DRILL_TIP_LENGTH;
    public static final String L_EXTENSION_ANGLE;
    public static final String L_EXTENSION_HEIGHT;
    public static final String L_EXTENSION_LENGTH;
    public static final String L_PRODUCT_LINE;
    public static final String L_APICAL_DIAMETER;
    public static final String L_OCCLUSAL_DIAMETER;
    public static final String L_CONNECTION_TYPE;
    /**
     * SELECT_SINGLE_IMG and TT_OPEN_FINDINGS_DLG use prefixes found nowhere else in the file. They
     * are still ordinary blank-final Strings with the same rules as their neighbours.
     */
    public static final String SELECT_SINGLE_IMG;
    public static final String L_FINDINGS;
    public static final String L_DENTAL_FINDINGS;
    public static final String L_RADIOLOGICAL_FINDINGS;
    public static final String L_ODONTOGRAM;
    public static final String L_ADD_MOUTH_GRAPHICS;
    public static final String L_ADD_FREE_TEXT;
    public static final String L_REQUEST;
    public static final String L_APPROVE;
    public static final String L_RETAKE;
    public static final String L_INTERPRETATION;
    public static final String L_EVALUATION;
    public static final String L_SHOW_ALL_IMGS;
    public static final String L_CREATE_GROUP;
    public static final String TT_OPEN_FINDINGS_DLG;
    public static final String MSG_YOU_SELECTED_CUR_PATIENT;
    public static final String MSG_IMG_MOVED_TO;
    public static final String L_USE_NORMAL_PREPROCESSING;
    public static final String L_USE_CUSTOM_PREPROCESSING;
    /**
     * The cloud case and DDX fields use mixed-case names, unlike the upper-case style elsewhere.
     * Java treats case as significant, so callers must match the exact spelling, for example
     * L_CloudCaseURL and not L_CLOUDCASEURL.
     */
    public static final String L_CloudCasePatientName;
    public static final String L_CloudCaseURL;
    public static final String L_CloudCaseName;
    public static final String L_CloudCaseCreateDate;
    public static final String L_CloudCaseCreateTime;
    public static final String L_CloudCaseDownloadDate;
    public static final String L_CloudCaseDownloadTime;
    public static final String L_CloudCaseStatus;
    public static final String L_CloudCaseFileSize;
    public static final String L_CloudCaseReceiverEmail;
    public static final String L_CloudCaseSenderEmail;
    public static final String L_CloudCaseNotes;
    public static final String L_CloudCaseFileType;
    public static final String L_CloudContainerName;
    public static final String L_CloudCasePW;
    public static final String L_DDXAccountId;
    public static final String L_DDXAppRegName;
    public static final String L_DDXAccountRole;
    public static final String L_DDXAccountSubdomain;
    public static final String L_DDXAccountName;
    public static final String L_DDXAccountAddress;
    public static final String L_DDXAccountZipcode;
    public static final String L_DDXAccountCity;
    public static final String L_DDXAccountState;
    public static final String L_DDXAccountCountry;
    public static final String L_DDXAccountTelephone;
    public static final String L_DDXAccountEmail;
    public static final String L_DDXAccountTimezone;
    public static final String L_DDXAccountPractice_status;
    public static final String L_DDXCaseImport;
    public static final String L_DDXCasesLabel;
    public static final String L_DDXCaseFiles;
    public static final String L_DDXCaseId;
    public static final String L_DDXCaseLabName;
    public static final String L_DDXCaseLabId;
    public static final String L_DDXCasePracticeId;
    public static final String L_DDXCaseAddDate;
    public static final String L_DDXCaseUpdateDate;
    public static final String L_DDXCaseCancelledDate;
    public static final String L_DDXCaseCancelledBy;
    public static final String L_DDXCasePatientAppointmentDate;
    public static final String L_DDXCaseStatus;
    public static final String L_DDXCasePatientExternalId;
    public static final String L_DDXCasePatientName;
    public static final String L_DDXCaseFileNums;
    /**
     * The three Q_ DDX fields are separate constants with the same suffix. Each must be assigned
     * on its own during initialization.
     */
    public static final String Q_CANCEL_DDXSEND;
    public static final String Q_DELETE_DDXSEND;
    public static final String Q_DOWNLOAD_DDXSEND;
    public static final String MSG_NO_IMAGES;
    /**
     * The CEPH fields from here down to the new analysis types are contiguous only in the source.
     * The language groups them no more tightly than any other fields in the class.
     */
    public static final String L_CEPH_MODULE;
    public static final String TIP_CEPH_MODULE;
    public static final String MSG_CEPH_MODULE_LAUNCHED;
    public static final String L_CEPH_MODULE_RUNNING;
    public static final String L_CEPH_TRACING_FILES_FOUND;
    public static final String MSG_CEPH_RESCUE_FILES;
    public static final String E_CEPH_FILES_NOT_RESCUED;
    /**
     * The two CONFIRM_ABORT fields differ only by a trailing digit, just as the inactivate-images
     * pair above does. Any message assembled from them needs both fields.
     */
    public static final String MSG_CEPH_MODULE_CONFIRM_ABORT1;
    public static final String MSG_CEPH_MODULE_CONFIRM_ABORT2;
    public static final String L_CEPH_MODULE_ERROR;
    public static final String E_CEPH_PROCESS_ENDED;
    public static final String E_CEPH_PROCESS_ENDED_BY_USER;
    public static final String MSG_PROCESSING_CEPH_FILES;
    public static final String L_CEPH_MODULE_STARTING;
    public static final String MSG_CEPH_MODULE_STARTING;
    public static final String MSG_NO_AVAILABLE_CEPH_LICENSES;
    public static final String MSG_CEPH_CONFIRM_ABORT_LAUNCH;
    public static final String E_CEPH_MODULE_ERROR_IN_INITIALIZATION;
    public static final String L_CEPH_NEW_ANALYSIS_TYPES;
    /**
     * FIRST_PART and REMAINDER are two separate fields. Any caller that joins them controls the
     * order and separator, and this class does not.
     */
    public static final String MSG_CEPH_NEW_ANALYSIS_TYPES_FIRST_PART;
    public static final String MSG_CEPH_NEW_ANALYSIS_TYPES_REMAINDER;
    /**
     * This run, from the abutment delete label through the slice unit and grayscale message, holds
     * independent constants. They have no grouping beyond being adjacent in the source.
     */
    public static final String L_DELETE_ABUTMENT;
    public static final String L_DELETE_SLEEVE;
    public static final String L_DELETE_BOTH;
    public static final String L_UNITE;
    public static final String L_ATTACH;
    public static final String L_SLICE_THICKNESS;
    public static final String L_SLICE_DISTANCE;
    public static final String L_SLICE_UNIT_MM;
    public static final String MSG_GRAYSCALE_ONLY;
    /**
     * The clinic and patient label fields are read-only shared Strings. Adding a field here is
     * safe for existing callers, but removing or renaming one is a binary-incompatible change for
     * them.
     */
    public static final String L_COMMENTS;
    public static final String TIP_NAME;
    public static final String L_CLINIC;
    public static final String L_CLINIC_NAME;
    public static final String L_CLINIC_INFO;
    public static final String L_CLINIC_EMAIL;
    public static final String L_CONTACT_NAME;
    public static final String L_PATIENT;
    public static final String L_PATIENT_INFO;
    public static final String L_PATIENT_ID;
    public static final String L_PATIENT_AGE;
    public static final String L_PATIENT_GENDER;
    public static final String L_OTHER_IMAGES_STR;
    /**
     * The smile design report and tooth measurement labels that follow are blank finals like the
     * rest. Only the I_SMILEDESIGN image names at the end of the class carry values visible here.
     */
    public static final String L_SMILEDESIGN_REPORT;
    public static final String L_BEFORE_AFTER_IMAGES;
    public static final String L_SMILE_DESIGN;
    public static final String L_TOOTH_MEASUREMENTS;
    public static final String L_TOOTH_NUMBER_FDI;
    public static final String L_TOOTH_NUMBER_ADA;
    /**
     * L_TOOTH_RATIO_FDI22ADA10 is used as it stands. Its name alone is what links it to
     * L_TOOTH_NUMBER_FDI and L_TOOTH_NUMBER_ADA above, and the compiler enforces no relation
     * between them.
     */
    public static final String L_TOOTH_RATIO_FDI22ADA10;
    public static final String L_TOOTH_RATIO_WIDTH_HEIGHT;
    public static final String L_WIDTH;
    public static final String L_SHADE;
    public static final String L_SAVE_TO_PDF_FILE;
    public static final String L_SMILEDESIGN_CREATE_REPORT;
    public static final String L_SMILEDESIGN_REPORT_EXPORT_PANEL_TITLE;
    public static final String L_SMILEDESIGN_REPLACE_EXISTING_SILHOUETTE;
    public static final String L_MIRROR_TOOTH_TO_ANOTHER;
    public static final String L_MIRROR_TEETH_TO_OPPOSITE_SIDE;
    public static final String L_HIDE_TOOTH;
    public static final String L_SHOW_TOOTH;
    public static final String L_SHOW_ALL_TEETH;
    public static final String L_HIDE_ALL_OTHER_TEETH;
    public static final String L_SHOW_PROPORTIONS_WIDTH_HEIGHT;
    public static final String L_SHOW_PROPORTIONS_FDI22;
    public static final String L_RESET_TOOTH;
    public static final String L_RESET_ALL_TEETH;
    public static final String L_SAVE_DESIGN_TO_LIBRARY;
    public static final String L_NAME_FOR_DESIGN;
    public static final String L_SAVE_DESIGN;
    public static final String L_GIVE_NAME_FOR_DESIGN;
    public static final String L_DESIGN_ALREADY_EXISTS;
    public static final String L_LOAD_DESIGN_FROM_FILE;
    public static final String L_TEETH_LIBRARY;
    public static final String L_DELETE_DESIGN_FROM_LIBRARY;
    public static final String L_CREATE_REPORT;
    /**
     * The scan and design labels, tooltips and messages up to the CADCAM fields follow the same
     * prefix conventions. Each remains an independent field.
     */
    public static final String L_CLONE_BRUSH;
    public static final String L_SCAN_AND_DESIGN;
    public static final String L_SCAN_ONLY;
    public static final String L_NEW_SCAN;
    public static final String L_CONTINUE_SCANNING;
    public static final String MSG_CONTINUE_SCAN;
    public static final String TIP_SCAN_AND_DESIGN;
    public static final String TIP_SCAN_ONLY;
    public static final String TIP_START_MODEL_ANALYSER_SCAN;
    /**
     * The seven CADCAM labels are separate fields in a fixed source order. Nothing in this class
     * exposes that order to callers, so reordering the declarations changes no behaviour.
     */
    public static final String L_CADCAM_SCAN;
    public static final String L_CADCAM_MARGIN;
    public static final String L_CADCAM_ANALYSE;
    public static final String L_CADCAM_SIMULATION;
    public static final String L_CADCAM_SEND;
    public static final String L_CADCAM_DESIGN;
    public static final String L_CADCAM_MILL;
    /**
     * The restart, PlanCAD and scanning-software messages from here to the last blank final end
     * the blank-final section. Every field above this point must be assigned during class
     * initialization or the class cannot load.
     */
    public static final String MSG_MARGIN_VIEW_NOT_AVAILABLE;
    public static final String MSG_RESTART_ROMEXIS;
    public static final String MSG_RESTART_ROMEXIS_IF_PROBLEM_OCCURS_AGAIN;
    public static final String L_PLANCAD_TERMINATED_UNEXPECTEDLY;
    public static final String MSG_CONTINUE_SCANNING_AFTER_RESTART;
    public static final String MSG_TRY_CONTINUE_SCANNING;
    public static final String L_FAILED_PROCESSING_PLANCAD_OUTPUT;
    public static final String L_FAILED_SAVING_SCAN_DATA;
    public static final String MSG_SCAN_DATA_RECOVERY;
    public static final String L_UNABLE_TO_CLOSE_SCANNING_SW;
    public static final String MSG_ENSURE_SCANNER_IS_SWITCHED_OFF;
    public static final String L_UNABLE_TO_LAUNCH_SCANNING_SW;
    public static final String MSG_ANOTHER_SCANNING_SW_PROCESS_RUNNING;

    /**
     * From here on every field has a literal, so each is a compile-time constant that javac
     * inlines into referring classes. After changing one of these names, recompile the callers, or
     * they keep using the old string. These three names have no size or variant suffix, unlike
     * those that follow.
     */
    public static final String I_SMILEDESIGN_IMAGES = "browse_images.png";
    public static final String I_SMILEDESIGN_IMPORT = "import_images.png";
    public static final String I_SMILEDESIGN_EXPORT = "export_images.png";
    /**
     * The alignment, teeth-holder and corner icons each come as a triple: a base name, then the
     * same name with _h and with _s before ".png". For example, "i_sd_aim_32.png" becomes
     * "i_sd_aim_32_h.png" and "i_sd_aim_32_s.png". When renaming an image, keep all three in step.
     */
    public static final String I_SMILEDESIGN_ALIGNMENT = "i_sd_aim_32.png";
    public static final String I_SMILEDESIGN_ALIGNMENT_H = "i_sd_aim_32_h.png";
    public static final String I_SMILEDESIGN_ALIGNMENT_S = "i_sd_aim_32_s.png";
    public static final String I_SMILEDESIGN_TEETHHOLDER = "i_sd_teeth_32.png";
    public static final String I_SMILEDESIGN_TEETHHOLDER_H = "i_sd_teeth_32_h.png";
    public static final String I_SMILEDESIGN_TEETHHOLDER_S = "i_sd_teeth_32_s.png";
    /**
     * The corner triple follows the same pattern as the two above it, with _h and _s inserted
     * before the extension.
     */
    public static final String I_SMILEDESIGN_TEETHHOLDER_CORNER = "i_sd_teeth_corner_32.png";
    public static final String I_SMILEDESIGN_TEETHHOLDER_CORNER_H = "i_sd_teeth_corner_32_h.png";
    public static final String I_SMILEDESIGN_TEETHHOLDER_CORNER_S = "i_sd_teeth_corner_32_s.png";

    /**
     * The smile area icon is declared with only its base name. It has no _h or _s companion, so
     * code that expects the three-variant pattern would find no match here.
     */
    public static final String I_SMILEDESIGN_SMILEAREA = "i_sd_smile_area_32.png";
}
