/*
 * Holds the string keys this client uses for its resources. Image entries are public compile-time
 * constants naming files. Label, tooltip and message entries are public static string fields that
 * get no value in their declarations. No method is declared, so other code reads these fields
 * directly, and the only shared state is these statics plus a private cursor table. Most text
 * fields are blank finals that must each receive exactly one value while the class initializes. A
 * small group of non-final text fields can be reassigned by any caller at any time.
 */
package belsatec.res.img;

import java.awt.Cursor;
import java.util.Hashtable;
import ralradex.tools.RxRes;

/**
 * Resource name constants for images, labels, tooltips and messages, along with the
 * cursor cache.
 */
public class ResImg extends RxRes {
	
	/**
	 * Each image entry is a compile-time constant, so Java copies the literal into every class
	 * that reads it. Renaming a file means changing the string here and recompiling those callers,
	 * or they keep the old name.
	 */
	public static final String I_SMILEDESIGN_SMILEAREA_H = "i_sd_smile_area_32_h.png";
	public static final String I_SMILEDESIGN_SMILEAREA_S = "i_sd_smile_area_32_s.png";
	/**
	 * Constants named VIEW resolve to files whose names contain hide. For example,
	 * I_SMILEDESIGN_SMILEAREA_VIEW is i_sd_smile_area_hide_32.png, so searching the image files
	 * for the constant's wording will not find the file.
	 */
	public static final String I_SMILEDESIGN_SMILEAREA_VIEW = "i_sd_smile_area_hide_32.png";
	public static final String I_SMILEDESIGN_SMILEAREA_VIEW_H = "i_sd_smile_area_hide_32_h.png";
	public static final String I_SMILEDESIGN_SMILEAREA_VIEW_S = "i_sd_smile_area_hide_32_s.png";
	
	/**
	 * The INTRAIMAGE constants map to files with the superimposed_image stem, not intraimage. Its
	 * VIEW trio again resolves to the hide files, each with plain, _h and _s names.
	 */
	public static final String I_SMILEDESIGN_INTRAIMAGE = "i_sd_superimposed_image_32.png";
	public static final String I_SMILEDESIGN_INTRAIMAGE_H = "i_sd_superimposed_image_32_h.png";
	public static final String I_SMILEDESIGN_INTRAIMAGE_S = "i_sd_superimposed_image_32_s.png";
	public static final String I_SMILEDESIGN_INTRAIMAGE_VIEW = "i_sd_superimposed_image_hide_32.png";
	public static final String I_SMILEDESIGN_INTRAIMAGE_VIEW_H = "i_sd_superimposed_image_hide_32_h.png";
	public static final String I_SMILEDESIGN_INTRAIMAGE_VIEW_S = "i_sd_superimposed_image_hide_32_s.png";
	
	/**
	 * TEETHHOLDER_VIEW_OFF and its two variants resolve to the i_sd_teeth_hide_32 stem, so neither
	 * TEETHHOLDER nor VIEW appears in the file names.
	 */
	public static final String I_SMILEDESIGN_TEETHHOLDER_VIEW_OFF = "i_sd_teeth_hide_32.png";
	public static final String I_SMILEDESIGN_TEETHHOLDER_VIEW_OFF_H = "i_sd_teeth_hide_32_h.png";
	public static final String I_SMILEDESIGN_TEETHHOLDER_VIEW_OFF_S = "i_sd_teeth_hide_32_s.png";
	/**
	 * Slider images use their own i_slider_ stem and have no _h or _s variants. The superimposed
	 * slider carries 20 in its file name, while the teeth sliders carry no number.
	 */
	public static final String I_SMILEDESIGN_TEETHHOLDER_TRANSPARENCY_SLIDER = "i_slider_teeth.png";
	public static final String I_SMILEDESIGN_INTRAIMAGE_TRANSPARENCY_SLIDER = "i_slider_superimposed_20.png";
	
	public static final String I_SMILEDESIGN_SIM_TRANSPARENCY_SLIDER = "i_slider_teeth_sim.png";
	public static final String I_SMILEDESIGN_SIM_TEMP_SLIDER = "i_slider_teeth_tem.png";
	
	/**
	 * This pair has only the plain file and the _s file, with no _h entry beside them.
	 */
	public static final String I_AUTO_ALIGN = "i_autoalign.png";
	public static final String I_AUTO_ALIGN_S = "i_autoalign_s.png";
	
	
	public static final String I_BUTTON_COLOR_PICKER = "i_picker.png";
	
	/**
	 * The arrow families drop the i_ prefix used by most other images. Each group repeats the same
	 * three-file pattern: plain, _h and _s.
	 */
	public static final String I_BUTTON_LEFTARROW = "left_arrow.png";
	public static final String I_BUTTON_LEFTARROW_H = "left_arrow_h.png";
	public static final String I_BUTTON_LEFTARROW_S = "left_arrow_s.png";
	
	public static final String I_BUTTON_RIGHTARROW = "right_arrow.png";
	public static final String I_BUTTON_RIGHTARROW_H = "right_arrow_h.png";
	public static final String I_BUTTON_RIGHTARROW_S = "right_arrow_s.png";
	
	/**
	 * The numbered groups insert the number before the suffix, as in left_arrow_16_h.png. The
	 * unnumbered group above has no number in its file names, so picking a group means picking a
	 * different set of files.
	 */
	public static final String I_BUTTON_LEFTARROW_16 = "left_arrow_16.png";
	public static final String I_BUTTON_LEFTARROW_16_H = "left_arrow_16_h.png";
	public static final String I_BUTTON_LEFTARROW_16_S = "left_arrow_16_s.png";
	
	public static final String I_BUTTON_RIGHTARROW_16 = "right_arrow_16.png";
	public static final String I_BUTTON_RIGHTARROW_16_H = "right_arrow_16_h.png";
	public static final String I_BUTTON_RIGHTARROW_16_S = "right_arrow_16_s.png";
	
	public static final String I_BUTTON_LEFTARROW_24 = "left_arrow_24.png";
	public static final String I_BUTTON_LEFTARROW_24_H = "left_arrow_24_h.png";
	public static final String I_BUTTON_LEFTARROW_24_S = "left_arrow_24_s.png";
	
	public static final String I_BUTTON_RIGHTARROW_24 = "right_arrow_24.png";
	public static final String I_BUTTON_RIGHTARROW_24_H = "right_arrow_24_h.png";
	public static final String I_BUTTON_RIGHTARROW_24_S = "right_arrow_24_s.png";
	
	/**
	 * Here the _s constant is declared before _h. Declaration order has no effect, because each
	 * constant is independent and needs no initialization order.
	 */
	public static final String I_DRAW_PAN_CURVE_GREY = "i_draw_pan_curve_grey.png";
	public static final String I_DRAW_PAN_CURVE_GREY_S = "i_draw_pan_curve_grey_s.png";
	public static final String I_DRAW_PAN_CURVE_GREY_H = "i_draw_pan_curve_grey_h.png";
	
	public static final String I_QUICK_LAUNCH_SIM_TO_CARE = "i_quick_launch_sim_to_care.png";
	
	/**
	 * The trash suffix is an upper-case S, as in i_trash_large_S.png, so wherever a lookup
	 * compares names by exact case the file must carry the same case. I_TRASH_16 maps to
	 * i_trash.png, which has no 16 in its file name.
	 */
	public static final String I_TRASH_LARGE = "i_trash_large.png";
	public static final String I_TRASH_LARGE_S = "i_trash_large_S.png";
	public static final String I_TRASH_16 = "i_trash.png";
	public static final String I_TRASH_16_S = "i_trash_S.png";
	
	/**
	 * From here the text fields have no initializer, so Java treats them as blank finals. Each
	 * must be assigned exactly once while the class initializes. Adding a field to this list
	 * therefore also requires its assignment, and both a missing and a second assignment are
	 * compile errors. Unlike the image names, these are not compile-time constants, so callers
	 * read the value at run time rather than a copied literal.
	 */
	public static final String L_PARTITION_IMAGE;
	public static final String TIP_PARTITION_IMAGE;
	public static final String L_PARTITION_LINK;
	public static final String L_PARTITION_HZOOM;
	public static final String L_PARTITION_VZOOM;
	public static final String L_PARTITION_ZOOM;
	public static final String L_PARTITION_HOVERLAP;
	public static final String L_PARTITION_VOVERLAP;
	public static final String L_PARTITION_OVERLAP;
	public static final String L_PARTITION_MOVE_TEMPLATE;
	public static final String L_PARTITION_SET_DEFAULTS;
	public static final String MSG_PARTITION_IMAGE;
	public static final String E_PARTITION_OPEN_ONLY_ONE_IMAGE;
	public static final String E_FREE_REGION_GROW_DRAWING_PREVENT;
	
	public static final String L_ABUTMENT_EDITOR;
	public static final String M_SELECT_IMPLANT_FOR_ABUTMENT_EDITOR;
	public static final String L_3D_PREVIEW;
	public static final String M_CLOSE_AND_DISCARD;
	public static final String M_DISCARD_CHANGES;
	public static final String L_COLLAR_DIAMETER;
	public static final String L_TILT_ANGLE;
	public static final String L_UPDATE_EXISTING;

	
	/**
	 * Like every blank final here, this field has no value in its declaration; its text is
	 * whatever class initialization assigns.
	 */
	public static final String MSG_VALUES_1_OR_MORE;
	
	public static final String L_OBJECT_BROWSER;
	public static final String T_START_NEW_CAPTURE;
	public static final String L_BROWSE_IMAGES;
	public static final String T_BROWSE_IMAGES;
	public static final String L_STUDIES;
	public static final String T_STUDIES;
	public static final String L_RADIOLOGY;
	public static final String T_RADIOLOGY;
	public static final String T_ATTACHMENTS;
	public static final String L_CAPTURE_NEW_IMAGES;
	public static final String L_SCAN_NEW_IMAGES;
	public static final String L_BROWSE_SD_CARD;
	public static final String L_OPEN_SCANNER_LIST;
	public static final String L_IMPORT_IMAGES;
	public static final String L_BROWSE_DATA;
	public static final String T_BROWSE_DATA;
	public static final String T_OPEN_CURRENTLY_SELECTED;
	public static final String L_GENERIC_IMPLANT;
	public static final String L_GENERIC_ABUTMENT;
	public static final String L_SHOW_HIDE;
	/**
	 * This field starts with a lower-case l, unlike its neighbours, so a search for the upper-case
	 * L_ prefix skips it; refer to it exactly as l_LOCK.
	 */
	public static final String l_LOCK;
	public static final String L_DELETE_SELECTED;
	public static final String L_SO_DELETE_SELECTED;
	public static final String L_SHOW_ALL_VALUES;
	public static final String L_SHOW_ONLY_FAVORITES;
	
	public static final String L_TOOTH_NUMBER;
	public static final String L_ROTATION_TAB_TITLE;
	public static final String L_SLEEVE_TAB_TITLE;
	public static final String L_DEFAULT_COLORS;
	public static final String L_IMAGE_ADJUSTMENTS;
	public static final String L_HORIZONTAL_LENGTH;
	public static final String L_VERTICAL_LENGTH;
	public static final String L_TEXT;
	public static final String L_ARROW;
	public static final String L_SQUARE;
	public static final String L_ELLIPSE;
	public static final String L_CUBE;
	public static final String L_CIRCLE;
	public static final String L_DRAW;
	public static final String L_LINE;
	public static final String L_HORIZ_LINE;
	public static final String L_VERT_LINE;
	public static final String L_ANGLE;
	public static final String L_RECTANGLE;
	public static final String L_ELLIPSOID;
	public static final String L_TRANSPARENCY;
	
	public static final String L_LOCK_SILHOUETTE;
	public static final String TIP_LOCK_SILHOUETTE;
	
	public static final String L_IMAGE_EXPORT;
	public static final String L_STL_EXPORT;
	public static final String L_CADCAM_EXPORT;
	public static final String L_CLOUD_EXPORT;
	public static final String L_IROMEXIS_EXPORT;
	
	public static final String L_IMAGES;
	public static final String L_DESIGN;
	public static final String L_SMILEDESIGNPROJECT;
	public static final String L_TEETH;
	public static final String L_SMILEAREA;
	public static final String L_IO_IMAGE_IMPORT;
	public static final String L_SHOW_TEETH;
	public static final String L_VIEW_INTRATORAL;
	public static final String L_VIEW_SMILEAREA;
	
	public static final String L_ALIGNMENT;
	public static final String L_SIMULATION;
	public static final String L_SMILEDESIGN;
	public static final String L_TEETH_TRANSPARENCY;
	public static final String L_SIMULATION_TRANSPARENCY;
	public static final String L_SIMULATION_COLOR;
	public static final String L_INTRAORAL_TRANSPARENCY;
	
	public static final String L_STANDARD;
	public static final String L_TEETH_STANDARD;
	public static final String L_OVAL;
	public static final String L_TEETH_OVAL;
	public static final String L_RECTANGULAR;
	public static final String L_TEETH_RECTANGULAR;
	public static final String L_TRIANGULAR;
	public static final String L_TEETH_TRIANGULAR;
	public static final String L_TEETH_SQUARE;
	public static final String L_TEETH_SHADES;
	public static final String L_TOOTH_SHADE;
	public static final String L_SELECTED_SHADE;
	
	public static final String L_PRESS_ESC_TO_RETURN;
	public static final String L_CREATE_TEETH_SILHOUETTES_FIRST;
	public static final String L_SILHOUETTES;
	public static final String L_DELETE_SELECTED_SILHOUETTE;
	
	public static final String L_HIGHLIGHTS;
	public static final String L_WHITENING;
	public static final String L_LIP_SHADOW;
	public static final String L_OPACITY_SHADOW;
	
	public static final String L_SMILEDESIGN_DELETE_SMILEAREA;
	public static final String L_DEFAULT_SETTINGS;
	public static final String L_FINISH;
	public static final String L_CONFIRM;
	public static final String L_SNAPSHOT_TO_CLIPBOARD;
	public static final String L_REPLACE_FILE_CONFIRMATION;
	public static final String L_FILE_CANT_DELETE;
	public static final String L_CANT_WRITE_REPORT_TO_FILE;
	public static final String L_CANT_CREATE_SD_REPORT;
	public static final String L_SD_IMAGE_MATCH_DLG_TEXT;
	public static final String L_IMAGE_MATCH;
	public static final String L_SLEEVE;
	public static final String L_RESET_TO_ORIGINAL_POSITION;
	public static final String L_GUIDED_SURGERY_KIT;
	
	public static final String L_OUTER_DIAMETER;
	public static final String L_INNER_DIAMETER;
	public static final String L_DRILL_KEY_HEIGHT;
	public static final String L_DISTANCE_TO_IMPLANT;
	public static final String L_DISTANCE_TO_PIN;
	public static final String L_TOTAL_DRILL_LENGTH;
	
	public static final String L_SELECT_KIT;
	public static final String L_SELECT_SLEEVE;
	
	public static final String L_MOVE_IN_WORLD_COORDS;
	public static final String L_MOVE_IN_OBJECT_COORDS;
	public static final String L_PLACE_MEASUREMENT_LABEL_MANUALLY;
	
	public static final String L_APPLY_SUPERPAN_TO_NEW_IMAGES;
	
	/**
	 * The two numbered parts are separate fields, each needing its own assignment. Changing the
	 * text of one leaves the other untouched.
	 */
	public static final String L_BEFORE_AFTER_TOOLTIP_1;
	public static final String L_BEFORE_AFTER_TOOLTIP_2;
	
	public static final String L_SLEEVE_ERROR_IMPLANT_LENGTH_MISSING;
	public static final String L_SLEEVE_ERROR_OFFSETS_MISSING;
	
	/**
	 * The order confirmation is also split into _1 and _2 fields, and each is an independent blank
	 * final under the same once-only rule.
	 */
	public static final String MSG_CEPHX_ORDER_CONFIRMATION_1;
	public static final String MSG_CEPHX_ORDER_CONFIRMATION_2;
	public static final String MSG_CEPHX_WRONG_NUMBER_OF_IMAGES_OPENED;
	public static final String MSG_CEPHX_WRONG_TYPE_OF_IMAGE_OPENED;
	public static final String MSG_CEPHX_PATIENT_AGE_OR_GENDER_MISSING;
	public static final String MSG_CEPHX_ANALYSIS_ALREADY_ORDERED;
	public static final String MSG_CEPHX_ANALYSIS_SUCCEEDED;
	public static final String MSG_CEPHX_REQUEST_IN_MANUAL_TRACING_QUEUE;
	public static final String MSG_CEPHX_MANUAL_TRACING_NOT_READY;
	public static final String MSG_CEPHX_ACCOUNT_ALREADY_EXISTS;
	public static final String MSG_CEPHX_CREATE_ACCOUNT_FAILED;
	public static final String MSG_CEPHX_LOGIN_FAILED;
	public static final String MSG_CEPHX_ASK_CREDENTIALS;
	
	/**
	 * The TIP_, L_ and L_..._LONG entries for the module are three independent fields, so editing
	 * one text never changes the others.
	 */
	public static final String TIP_CEPHX_MODULE;
	public static final String L_CEPHX_MODULE;
	public static final String L_CEPHX_MODULE_LONG;
	
	public static final String T_CEPHX_ANALYSIS_SUCCEEDED;
	public static final String T_CEPHX_ANALYSIS_ALREADY_ORDERED;
	public static final String T_CEPHX_MANUAL_ANALYSIS_NOT_COMPLETED;
	public static final String T_CEPHX_ANALYSIS_FAILED;
	public static final String L_CEPHX_SERVICE_DESCRIPTION;
	public static final String T_CEPHX_CREATE_ACCOUNT_FAILED;
	
	public static final String L_CEPHX_SIGN_IN;
	public static final String L_CEPHX_ORDER_ANALYSIS;
	public static final String L_CEPHX_CREATE_ACCOUNT;
	public static final String L_CEPHX_GOTO_MY_ACCOUNT;
	public static final String L_CEPHX_ORDER_NEW_ANALYSIS;
	public static final String T_CEPHX_CREATE_ACCOUNT_SUCCEEDED;
	
	public static final String L_CEPHX_CONFIGURE_PAYMENT;
 
	public static final String E_IMAGE_NOT_CALIBRATED;
	
	public static final String L_FULLSCREENMODE_CONTROL_MESSAGE;
	public static final String L_FULLSCREENMODE_TOOLBAR_TITLE;
	public static final String L_FULLSCREENMODE_TOOLTIP;	
	
	public static final String L_IMAGE_ALIGNTOOL_ROTATE_MESSAGE;
	public static final String L_IMAGE_ALIGNTOOL_ALIGN_MESSAGE;
	public static final String L_ALIGN;
	public static final String L_ROTATE;
	public static final String L_RESET;
	public static final String L_ROTATE_AND_CROP_TITLE;

	public static final String L_FILTER_EXTENT;
	public static final String L_FILTER_STRENGTH;
	
	public static final String L_ATTACHMENT_COMMENT;
	public static final String ERR_ATTACHMENT_NO_FILE;
	public static final String ERR_ATTACHMENT_INACTIVATE;
	public static final String MSG_ATTACHMENT_INACTIVATE;
	public static final String L_ATTACHMENT_FILE_NAME;
	public static final String L_ATTACHMENT_FORMAT;
	public static final String L_ATTACHMENT_FILE_DATE;
	public static final String L_ATTACHMENT_ATTACHMENT_DATE;
	public static final String L_ATTACHMENT_ATTACHED_BY;
	public static final String L_ATTACHMENT_SELECT_FILE;
	public static final String L_BROWSER_DONT_CLOSE_OPEN_IMAGES;
	public static final String L_BROWSER_OPTIONS_CATEGORIES;	
	public static final String ERR_ATTACHMENT_TOO_LARGE;
	public static final String ERR_ATTACHMENT_WRONG_TYPE;
	public static final String ERR_ATTACHMENT_READ;
	public static final String ERR_ATTACHMENT_PROCESS;
	
	/**
	 * The segmentation icons end in _OnDark and, unlike most images, have no _h or _s variants.
	 * I_SEG_TOOTH has an upper-case S inside its file name, i_tooth_S_OnDark.png, so keep that
	 * exact case when renaming.
	 */
	public static final String I_SEG_DENT_MDL = "i_seg_dent_mdl_color_OnDark.png";
	public static final String I_SEG_IMPL = "i_seg_impl_color_OnDark.png";
	public static final String I_SEG_NERVE = "i_seg_nerve_color_OnDark.png";
	public static final String I_SEG_SCREW = "i_seg_screw_color_OnDark.png";
	public static final String I_SEG_LANDMARK = "i_anatomical_landmark_OnDark.png";	
	public static final String I_SEG_TOOTH = "i_tooth_S_OnDark.png";
	public static final String I_SEG_NON_EDITABLE_LANDMARK = "i_anatomical_landmark_grey_OnDark.png";	
	public static final String I_SEG_USER_OWN_LANDMARK = "i_anatomical_landmark_own_OnDark.png";	
	public static final String I_SEG_SEGMENT_MANDIBLE = "i_seg_segment_mandible_OnDark.png";
	public static final String I_SEG_SEGMENT_MAXILLA = "i_seg_segment_maxilla_OnDark.png";
	
	/**
	 * Each of these effect icons is a single file, with no _h or _s variants.
	 */
	public static final String I_SD_WHITENING = "i_sd_whitening.png";
	public static final String I_SD_HIGHLIGHTS = "i_sd_highlights.png";
	public static final String I_SD_BRIGHTNESS = "i_sd_brightness.png";
	public static final String I_SD_SHADOW_UP = "i_sd_shadow_up.png";
	public static final String I_SD_SHADOW_SIDES = "i_sd_shadow_sides.png";
	
	/**
	 * Most launch icons use the i_launch_ stem with mixed-case parts after it. One begins with
	 * icon_ instead of i_, so a search for the i_launch_ prefix misses it.
	 */
	public static final String I_LAUNCH_EXOCAD = "i_launch_exocad.png";
	public static final String I_LAUNCH_PLANCAD_PREMIUM = "icon_plancad_premium.png";
	public static final String I_LAUNCH_DDX = "i_launch_DDX.png";	
	public static final String I_LAUNCH_TRUABUTMENT = "i_launch_TruAbutment.png";	
	public static final String I_LAUNCH_HEYSMILE = "i_launch_HeySmile.png";
	public static final String I_LAUNCH_SIMTOCARE = "i_launch_Sim_to_Care.png";
	
	/**
	 * Private, so only code in this class can fill or read it. It has no initializer, so it holds
	 * null until assigned, and calling a method on it before then throws a NullPointerException.
	 * Hashtable synchronizes each individual call, so single gets and puts from several threads
	 * need no extra lock. It rejects null keys and null values with a NullPointerException, so an
	 * absent cursor cannot be recorded as a null entry.
	 */
	private static Hashtable<String, Cursor> m_Cursors;
	
	
	/**
	 * These fields are neither final nor initialized in their declarations, so each is null until
	 * some code assigns it, and any class can overwrite it later. Code reading one cannot assume
	 * it still holds its first value. Being non-final, they are also outside the compiler's
	 * once-only check that covers the blank finals above.
	 */
	public static String L_DSD_ERROR_SEND_STL_DICOM_FAILED;
	public static String L_DSD_ERROR_SEND_PLY_DICOM_FAILED;
	public static String L_DSD_ERROR_CREATE_DICOM_FILE;
	public static String L_DSD_ONLY_ONE_MODEL_VISIBLE;
	
	/**
	 * The same rules as the group above apply: public, mutable and null until set.
	 */
	public static String L_DSD_STORE_FITTED_MODEL;
	public static String L_DSD_STORE_AS_STL;
	public static String L_DSD_STORE_AS_PLY;
	public static String L_DSD_CROP_EMPTY_SPACE_FROM_VOLUME;
	public static String L_DSD_ADVANCED_OPTIONS;
	public static String L_DSD_STORE_AS_DICOM_STL;
	public static String L_DSD_STORE_AS_DICOM_PLY;
	
	/**
	 * The declarations return to blank finals, so the exactly-once assignment rule applies again
	 * from here to the end of the text fields.
	 */
	public static final String L_NO_PATIENT_SELECTED;
	public static final String MSG_SELECT_PATIENT_FIRST;
	public static final String L_INVALID_DATA_TYPE;
	public static final String MSG_OPEN_CBCT;
	
	/**
	 * The step titles and instructions for this wizard are separate fields. Their declaration
	 * order has no effect on Java, because blank finals take their values only from their
	 * assignments.
	 */
	public static final String L_SELECT_WIZARD;
	public static final String L_IMPLANT_PLANNING_WIZARD;
	public static final String T_OPEN_IMAGE;
	public static final String T_MAP_STL;
	public static final String T_BRING_STL_CROWN;
	public static final String T_SELECT_IMPLANT;
	public static final String T_ADJUST_POSITION;
	public static final String L_SELECT_DATA;
	public static final String L_SELECT_MODEL;
	public static final String L_SELECT_MAPPING_POINTS;
	public static final String L_CHECK_FIT;
	public static final String L_USE_EXISTING_MATCH;
	public static final String L_DRAW_PANORAMIC_CURVE;
	public static final String L_CHOOSE_IMPLANT;
	public static final String L_IMPLANT_CENTRIC_VIEW;
	public static final String L_CONTINUE_TO_GUIDE_DESIGN;
	
	/**
	 * The second wizard group follows the same pattern of separate step titles and instructions,
	 * each assigned once during initialization.
	 */
	public static final String L_SMILE_DESIGN_WIZARD;
	public static final String T_IMPORT_SMILE;
	public static final String T_ALIGN_AND_CROP;
	public static final String T_CALIBRATE;
	public static final String T_SILHOUETTE;
	public static final String T_SMILE_AREA;
	public static final String T_PHOTOREALISM;
	public static final String T_COMPARISON;
	public static final String T_CREATE_REPORT;
	public static final String L_DRAG_DOTS;
	public static final String L_CALIBRATE_IMAGE;
	public static final String L_SELECT_SILHOUETTE;
	public static final String L_ADD_DOTS;
	public static final String L_MOVE_SD_SLIDERS;
	public static final String L_SHOW_COMPARISON;
	public static final String L_CREATE_SD_REPORT;
	
	public static final String M_SELECT_CADCAM_CASE_FOR_EXPORT;
	public static final String L_FILTER_BY_TOOTH_NUMBER;
	public static final String L_FILTER_BY_DATE;
	
	/**
	 * Error and message entries for the same situation are distinct fields, so code showing both
	 * must read each one.
	 */
	public static final String ERR_UNABLE_TO_MOVE_STUDIES;
	public static final String MSG_MOVE_INDIVIDUAL_IMAGES;
	
	/**
	 * The error and message entries for the same query outcome are separate blank finals, each
	 * needing its own assignment.
	 */
	public static final String ERR_WORKLIST_QUERY_NO_RESULTS;
	public static final String MSG_WORKLIST_QUERY_NO_RESULTS;
	public static final String MSG_WORKLIST_NOT_CONFIGURED;
	public static final String L_GO_TO_PATIENT;
	
	public static final String TIP_ROTATE_LEFT;
	public static final String TIP_ROTATE_RIGHT;
	public static final String TIP_MIRROR_VERTICAL;
	public static final String TIP_MIRROR_HORIZONTAL;
	public static final String TIP_FREE_ROTATE;
	public static final String L_APPLY_ALL;
	
	/**
	 * The tooltip, toolbar label and error text for the portal launch are all blank finals. All
	 * three are therefore assigned as soon as the class initializes, whether or not a launch is
	 * ever attempted.
	 */
	public static final String TIP_LAUNCH_EXTERNAL_PORTAL;
	public static final String L_TB_3DH_LAUNCH_EXTERNAL_PORTAL;
	public static final String M_EXTERNAL_PORTAL_LAUNCH_ERROR;
	
	public static final String L_SHOW_INACTIVATED_IMAGES;
	
	/**
	 * These are the last blank finals in the class, and they are bound by the same exactly-once
	 * rule as the rest.
	 */
	public static final String TIP_TOOTH_PARTS;
	public static final String TIP_BONE_LEVELS;
	public static final String L_PATHOLOGY;
	public static final String L_NON_PATHOLOGY;
	
	/**
	 * A package-private compile-time constant equal to this class's fully qualified name, its
	 * package plus ResImg. It is a fixed literal, so it must be kept in step by hand if the class
	 * or package is renamed. Only classes in the same package can read it, and the literal is
	 * copied into them when they compile.
	 */
	static final String MESSAGE_FILE = "belsatec.res.img.ResImg";

}
