/*
 * Holds the image module's user-facing texts as constants and loads its icons, images and cursors.
 * The first time the class is used, its static initializer fetches one resource bundle by base
 * name and copies a large set of keyed strings into public static final fields, so callers read
 * plain constants instead of doing bundle lookups. The Swing icon loaders resolve names relative
 * to this class's package and pass the URL to ImageFactory. loadImage builds on loadIcon, and
 * getCursor builds on loadImage, keeping the cursors it creates in a shared Hashtable keyed by
 * file name. loadFxIcon works separately: it opens JavaFX images straight from resource streams
 * and prefers double-resolution and dark-background variants of a name. There is no instance
 * state, and the private constructor leaves only static use.
 */
package belsatec.res.img;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javafx.scene.image.Image;

import javax.swing.ImageIcon;

import cyrerex.ImageFactory;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;

/**
 * The static block calls getResString with no class name in front, so it must be a static member
 * reached through RxRes; extending RxRes is what lets those calls compile unqualified. Because the
 * class holds no instance state, the inheritance supplies only static helpers, and getResBundle is
 * still called qualified as RxRes.getResBundle.
 */
public class ResImg extends RxRes
{
	/**
	 * Each of these is a blank final with no initializer, so the static block must assign it
	 * exactly once, or the class won't compile. The value comes from a method call, not a constant
	 * expression, so the compiler can't inline it into other classes, and reading any of these
	 * fields from elsewhere first runs the static block.
	 */
	public static final String L_IMPRESSION_CAPTURE;
	public static final String TIP_IMPRESSION_CAPTURE;
	public static final String TIP_CAPTURE;
	public static final String TIP_ARTEFACT_REMOVAL;
	public static final String TIP_STITCHING;
	/**
	 * Holds the text of key L_PLEASE_WAIT. The static block also reads a separate key,
	 * T_PLEASE_WAIT, into another field, so the two strings come from distinct bundle entries and
	 * may differ even though their names look alike.
	 */
	public static final String L_PLEASE_WAIT;
	public static final String L_LAYOUT;
	/**
	 * Filled from key L_OTHER_IMAGES. A different key, L_OTHER_IMAGES_STR, feeds a separate field,
	 * so editing one bundle entry leaves the other text unchanged.
	 */
	public static final String L_OTHER_IMAGES;
	public static final String L_PANORAMIC_EXP;
	public static final String L_CEPHALOMETRIC_EXP;
	public static final String L_INTRA_EXP;
	public static final String L_INTRA_STUDY_EXP;
	public static final String L_INTRA_PSP_EXP;
	public static final String L_INTRA_PSP_EXP_STUDY;
	public static final String L_CAPTURE_CAM;
	public static final String L_CAPTURE_SOLANNA;
	public static final String L_MULTI_SHOT;
	public static final String L_FREEZE;
	public static final String L_RESUME;
	public static final String L_FULLSCREEN;
	public static final String L_AUDIO;
	public static final String L_RECORD_OFF;
	public static final String L_RECORD_ON;
	public static final String L_STOP_CAPTURE;
	public static final String L_VIDEO_CAPTURE;
	public static final String L_IMAGE_FORMAT;
	public static final String L_BITS_PER_PIXEL;
	public static final String L_PIXEL_SIZE;
	public static final String L_VOXEL_SIZE;
	public static final String L_NUM_FRAMES;
	public static final String L_RESOLUTION;
	public static final String L_JPEG_QUALITY;
	public static final String L_XRAY_SERIAL_NUMBER;
	public static final String L_XRAY_CURRENT;
	public static final String L_XRAY_VOLTAGE;
	public static final String L_XRAY_EXP_TIME;
	public static final String L_XRAY_DAP;
	public static final String L_XRAY_QUALITY;
	public static final String L_XRAY_CTDIVOL;
	public static final String L_XRAY_CTDI_PHANTOM;
	public static final String T_IMAGE_OPERATIONS;
	public static final String L_CLICK_TO_EDIT_HISTORY;
	public static final String L_PROCESS;
	public static final String L_CONTR_BRIGHT;
	public static final String L_CONTRAST;
	public static final String L_BRIGHTNESS;
	public static final String L_GAMMA;
	public static final String L_INVERT;
	public static final String L_EQUALIZE;
	public static final String L_SHARPEN;
	public static final String L_EMBOSS;
	public static final String L_ROI;
	public static final String L_3DROI;
	public static final String L_REGION;
	public static final String L_AIRWAY;
	public static final String L_PERIAPICALS;
	public static final String L_BITEWINGS;
	public static final String L_ALL_DATES;
	public static final String L_TREATMENT_PLAN;
	public static final String L_PROGRESS_NOTES;
	public static final String L_TOOTH_HISTORY;
	public static final String L_OVERVIEW;
	public static final String L_COMPARE;
	/**
	 * Read from its own key rather than cut down from L_COMPARE. Nothing in this class shortens or
	 * derives one text from another, so a shorter label must exist as its own bundle entry.
	 */
	public static final String L_COMPARE_SHORT;
	public static final String L_ZOOM_IN;
	public static final String L_ZOOM_OUT;
	public static final String L_ZOOM_TO_FIT;
	public static final String L_ZOOM_ACTUAL;
	public static final String L_ZOOM_UNIFORM;
	public static final String L_MAGNIFIER;
	public static final String L_PAN;
	public static final String L_PREV_STUDY_IMAGE;
	public static final String L_NEXT_STUDY_IMAGE;
	public static final String L_ADJUST_LEVELS;
	public static final String L_ADJUST_CONTRAST;
	public static final String L_INPUT_LEVELS;
	public static final String L_OUTPUT_LEVELS;
	public static final String L_CEPH_FILTER;
	public static final String L_LOCAL_CONTRAST_FILTER;
	/**
	 * Singular and plural forms, L_ANNOTATION here and L_ANNOTATIONS on the line above, are
	 * separate bundle keys. This class has no pluralization logic, so a caller picks the field
	 * that fits.
	 */
	public static final String L_ANNOTATIONS;
	public static final String L_ANNOTATION;
	public static final String L_DELETE_SELECTED_ANNOTATIONS;
	public static final String L_PRINT_EDITOR;
	public static final String L_PAGE_SETUP;
	/**
	 * Assigned near the very end of the static block rather than next to its neighbours here.
	 * Placement inside the block doesn't matter, because no assignment reads another field, so
	 * reordering the block changes nothing as long as each field is still assigned exactly once.
	 */
	public static final String L_SEGMENTED_OBJECTS;
	public static final String L_TOOLS;
	public static final String L_CUSTOM;
	public static final String L_STUDY;
	public static final String L_MOVE_IMAGE;
	public static final String L_EXPORT_SELECTED_IMAGES;
	public static final String L_EXPORT_ALL_IMAGES;
	/**
	 * getResString receives only the bundle and the key, so no count can be put into this text
	 * when it is loaded. If the text needs a number, the caller has to add it after reading the
	 * field.
	 */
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
	/**
	 * Assigned late in the static block, just after the two preprocessing labels. Like every field
	 * here, it is set once at class initialization and never changes afterwards, so a bundle
	 * change at run time does not reach it.
	 */
	public static final String L_PRESETS;
	/**
	 * The Q_ texts are fetched like all the others. Q_INACTIVATE_IMAGE and
	 * Q_INACTIVATE_WHOLE_STACK are distinct keys, and the later Q_INACTIVATE_IMAGES1 and
	 * Q_INACTIVATE_IMAGES2 are two more separate entries; none of them are joined here.
	 */
	public static final String Q_DELETE_IMAGE;
	public static final String Q_INACTIVATE_IMAGE;
	public static final String Q_INACTIVATE_WHOLE_STACK;

	// GUI resource caching and handling
	private static Hashtable<String, Cursor>	m_Cursors;
	
	/**
	 * Runs once, when the JVM initializes ResImg, which happens on first access to any of its
	 * static fields or methods from another class. Every blank final above gets its text here, and
	 * the cursor cache is created at the block's end. Other classes can't call getCursor until
	 * this block has finished, so the cache exists before any cursor request. If a call in this
	 * block throws, initialization fails, and later uses of the class fail with
	 * NoClassDefFoundError.
	 */
	static
	{
		// Fetched once and reused for every lookup below, so all fields come from one bundle
		// object. The same base name string is repeated in getResourceBundle; if the two ever
		// diverge, the constants and the bundle handed to callers would come from different
		// resources.
		ResourceBundle rb = RxRes.getResBundle("belsatec.res.img.ResImg");
		
		// The rule throughout the block is that the field name and the bundle key are spelled the
		// same, so a field's entry can be found by searching the bundle for the field's name. The
		// exceptions are L_CloudCaseReceiverEmail and L_CloudCaseSenderEmail, which read shortened
		// keys, and L_SO_DELETE_SELECTED, which reuses the key of L_DELETE_SELECTED.
		L_IMPRESSION_CAPTURE = getResString(rb, "L_IMPRESSION_CAPTURE");		
		TIP_IMPRESSION_CAPTURE = getResString(rb, "TIP_IMPRESSION_CAPTURE");
		TIP_CAPTURE = getResString(rb, "TIP_CAPTURE");
		TIP_ARTEFACT_REMOVAL = getResString(rb, "TIP_ARTEFACT_REMOVAL");
		TIP_STITCHING = getResString(rb, "TIP_STITCHING");
		
		// Several library texts below come as singular and plural pairs under distinct keys, such
		// as L_DENTAL_MODEL with L_DENTAL_MODELS, L_IMPLANT_GUIDE with L_IMPLANT_GUIDES and
		// L_SURFACE_MODEL with L_SURFACE_MODELS, so each form can be translated on its own.
		L_IMPLANT_LIBRARY = getResString(rb, "L_IMPLANT_LIBRARY");
		L_FIXATION_PIN_LIBRARY = getResString(rb, "L_FIXATION_PIN_LIBRARY");
		L_ABUTMENT_LIBRARY = getResString(rb, "L_ABUTMENT_LIBRARY");
		L_CROWN_LIBRARY = getResString(rb, "L_CROWN_LIBRARY");
		L_CROWN_ADDING = getResString(rb, "L_CROWN_ADDING");
		L_CROWNS = getResString(rb, "L_CROWNS");
		L_FITTED_MODELS = getResString(rb, "L_FITTED_MODELS");
		L_GENERIC_CROWN = getResString(rb, "L_GENERIC_CROWN");		
		L_DENTAL_MODELS = getResString(rb, "L_DENTAL_MODELS");
		L_IMPLANTS = getResString(rb, "L_IMPLANTS");
		L_PROFACE = getResString(rb, "L_PROFACE");
		L_RENDERING_SNAPSHOT = getResString(rb, "L_RENDERING_SNAPSHOT");
		L_IMPLANT_GUIDES = getResString(rb, "L_IMPLANT_GUIDES");
		L_DENTAL_MODEL = getResString(rb, "L_DENTAL_MODEL");
		L_IMPLANT_GUIDE = getResString(rb, "L_IMPLANT_GUIDE");
		L_SURFACE_MODEL = getResString(rb, "L_SURFACE_MODEL");
		L_SURFACE_MODELS = getResString(rb, "L_SURFACE_MODELS");
		
		// The tabs before some values are layout only; they affect neither the key nor the text
		// that is read.
		L_IMPLANT_LIB_SEARCH =	getResString(rb, "L_IMPLANT_LIB_SEARCH");
		// This message is fetched with only the bundle and key, so the type it refers to can't be
		// inserted here. Callers that need it in the text must add it after reading the field.
		MSG_ADD_IMPLANT_OF_TYPE =	getResString(rb, "MSG_ADD_IMPLANT_OF_TYPE");
		L_ADD_TO_PLAN =	getResString(rb, "L_ADD_TO_PLAN");
		L_REPLACE =	getResString(rb, "L_REPLACE");
		L_CLOSE =	getResString(rb, "L_CLOSE");
		L_MANUFACTURER = getResString(rb, "L_MANUFACTURER");
		L_PRODUCT = getResString(rb, "L_PRODUCT");
		L_IMPLANT = getResString(rb, "L_IMPLANT");
		L_FIXATION_PIN = getResString(rb, "L_FIXATION_PIN");
		L_IMPLANT_EXTENSION = getResString(rb, "L_IMPLANT_EXTENSION");
		L_SURFACE_SCAN = getResString(rb, "L_SURFACE_SCAN");
		L_SEGMENTED_TOOTH =	getResString(rb, "L_SEGMENTED_TOOTH");
		L_SEGMENTED_TEETH =	getResString(rb, "L_SEGMENTED_TEETH");
		L_SEGMENTED_JAWS =	getResString(rb, "L_SEGMENTED_JAWS");
		L_PREVIEW =	getResString(rb, "L_PREVIEW");
		L_SEARCH_OPTIONS =	getResString(rb, "L_SEARCH_OPTIONS");
		L_SEARCH_RESULT =	getResString(rb, "L_SEARCH_RESULT");
		L_ANY =	getResString(rb, "L_ANY");
		L_CLEAR =	getResString(rb, "L_CLEAR");
		MSG_INPUT_ERROR =	getResString(rb, "MSG_INPUT_ERROR");
		MSG_INVALID_INPUT =	getResString(rb, "MSG_INVALID_INPUT");
		// The delete confirmations for a folder, an implant and an abutment use three distinct
		// keys, separate from the generic MSG_CONFIRM_DELETE, so each dialog's wording can be
		// changed alone.
		MSG_CONFIRM_DELETE =	getResString(rb, "MSG_CONFIRM_DELETE");
		MSG_DELETE_FOLDER =	getResString(rb, "MSG_DELETE_FOLDER");
		MSG_CREATE_NEW_IMPLANT_TO_LIB =	getResString(rb, "MSG_CREATE_NEW_IMPLANT_TO_LIB");
		MSG_CREATE_COPY_OF_IMPLANT =	getResString(rb, "MSG_CREATE_COPY_OF_IMPLANT");
		MSG_DELETE_IMPLANT_FROM_LIB =	getResString(rb, "MSG_DELETE_IMPLANT_FROM_LIB");
		MSG_DELETE_ABUTMENT_FROM_LIB =	getResString(rb, "MSG_DELETE_ABUTMENT_FROM_LIB");
		MSG_SET_SELECTED_IMPLANT_AS_DEFAULT =	getResString(rb, "MSG_SET_SELECTED_IMPLANT_AS_DEFAULT");
		MSG_MATCH_IMPLANT_TYPE_FROM_LIB =	getResString(rb, "MSG_MATCH_IMPLANT_TYPE_FROM_LIB");
		MSG_MODEL_UNDEFINED =	getResString(rb, "MSG_MODEL_UNDEFINED");
		MSG_VALUES_MISSING =	getResString(rb, "MSG_VALUES_MISSING");
		L_SEARCH =	getResString(rb, "L_SEARCH");
		L_DELETE =	getResString(rb, "L_DELETE");
		L_DELETE_ALL = getResString(rb, "L_DELETE_ALL");
		L_SET_DEFAULT =	getResString(rb, "L_SET_DEFAULT");
		L_IMPLANT_PROPERTIES =	getResString(rb, "L_IMPLANT_PROPERTIES");
		L_ABUTMENT_PROPERTIES =	getResString(rb, "L_ABUTMENT_PROPERTIES");
		L_NEW =	getResString(rb, "L_NEW");
		L_COPY =	getResString(rb, "L_COPY");
		L_LENGTH_MIN_MAX =	getResString(rb, "L_LENGTH_MIN_MAX");
		L_DIAM_MIN_MAX =	getResString(rb, "L_DIAM_MIN_MAX");
		L_PROPERTIES =	getResString(rb, "L_PROPERTIES");		
		// Stored on its own. Nothing in this class attaches it to MSG_DELETE_FOLDER or to any
		// other message, so any joining happens where the texts are shown.
		MSG_AND_ALL_ITS_CONTENTS =	getResString(rb, "MSG_AND_ALL_ITS_CONTENTS");
		MSG_EMPTY_SEARCH_RESULT =	getResString(rb, "MSG_EMPTY_SEARCH_RESULT");
		L_IMPLANT_LIST =	getResString(rb, "L_IMPLANT_LIST");
		MSG_IMPLANT_LIBRARY_DEPRECATED =	getResString(rb, "MSG_IMPLANT_LIBRARY_DEPRECATED");

		L_NAME = getResString(rb, "L_NAME");
		L_MODEL = getResString(rb, "L_MODEL");
		L_COLOR = getResString(rb, "L_COLOR");
		L_DIAMETER = getResString(rb, "L_DIAMETER");
		L_LENGTH = getResString(rb, "L_LENGTH");
		
		L_LIBRARY = getResString(rb, "L_LIBRARY");
		L_CREATE_NEW_IMPLANT = getResString(rb, "L_CREATE_NEW_IMPLANT");
		L_CHOOSE_COLOR = getResString(rb, "L_CHOOSE_COLOR");
		L_RGB_VALUE = getResString(rb, "L_RGB_VALUE");
			
		// The abutment, crown and dimension labels that follow are plain strings. No unit or
		// number is added here, so the text contains only what the bundle entry holds.
		L_ABUTMENT = getResString(rb, "L_ABUTMENT");
		L_CROWN = getResString(rb, "L_CROWN");
		L_CATALOG_DIAMETER = getResString(rb, "L_CATALOG_DIAMETER");
		L_CATALOG_LENGTH = getResString(rb, "L_CATALOG_LENGTH");
		L_PLATFORM_DIAMETER = getResString(rb, "L_PLATFORM_DIAMETER");
		L_PLATFORM = getResString(rb, "L_PLATFORM");
		L_TOTAL_LENGTH = getResString(rb, "L_TOTAL_LENGTH");
		L_COLLAR_HEIGHT = getResString(rb, "L_COLLAR_HEIGHT");
		L_INTRA_OSSEOUS_LENGTH = getResString(rb, "L_INTRA_OSSEOUS_LENGTH");		
		L_INTRA_OSSEOUS_DIAMETER = getResString(rb, "L_INTRA_OSSEOUS_DIAMETER");
		L_DRILL_TIP_LENGTH = getResString(rb, "L_DRILL_TIP_LENGTH");
		L_EXTENSION_ANGLE = getResString(rb, "L_EXTENSION_ANGLE");
		L_EXTENSION_HEIGHT = getResString(rb, "L_EXTENSION_HEIGHT");
		L_EXTENSION_LENGTH = getResString(rb, "L_EXTENSION_LENGTH");
		L_PRODUCT_LINE = getResString(rb, "L_PRODUCT_LINE");
		L_APICAL_DIAMETER = getResString(rb, "L_APICAL_DIAMETER");
		L_OCCLUSAL_DIAMETER = getResString(rb, "L_OCCLUSAL_DIAMETER");
		L_CONNECTION_TYPE = getResString(rb, "L_CONNECTION_TYPE");
		

		L_PLEASE_WAIT =	getResString(rb, "L_PLEASE_WAIT");
		
		L_LAYOUT = getResString(rb, "L_LAYOUT");
		
		L_OTHER_IMAGES = getResString(rb, "L_OTHER_IMAGES");
		L_PANORAMIC_EXP = getResString(rb, "L_PANORAMIC_EXP");
		L_CEPHALOMETRIC_EXP = getResString(rb, "L_CEPHALOMETRIC_EXP");
		L_INTRA_EXP = getResString(rb, "L_INTRA_EXP");
		L_INTRA_STUDY_EXP = getResString(rb, "L_INTRA_STUDY_EXP");
		L_INTRA_PSP_EXP = getResString(rb, "L_INTRA_PSP_EXP");
		L_INTRA_PSP_EXP_STUDY = getResString(rb, "L_INTRA_PSP_EXP_STUDY");
		L_CAPTURE_CAM = getResString(rb, "L_CAPTURE_CAM");
		L_CAPTURE_SOLANNA = getResString(rb, "L_CAPTURE_SOLANNA");
		// Four separate keys cover these scanner labels: a base form and a _STUDY form, each for
		// the first scanner and for the _2 scanner. The study variant and the second device can
		// therefore be worded independently.
		L_TB_H_PROSCANNER = getResString(rb, "L_TB_H_PROSCANNER");
		L_TB_H_PROSCANNER_STUDY = getResString(rb, "L_TB_H_PROSCANNER_STUDY");
		L_TB_H_PROSCANNER_2 = getResString(rb, "L_TB_H_PROSCANNER_2");
		L_TB_H_PROSCANNER_2_STUDY = getResString(rb, "L_TB_H_PROSCANNER_2_STUDY");
		L_MULTI_SHOT = getResString(rb, "L_MULTI_SHOT");
		L_FREEZE = getResString(rb, "L_FREEZE");
		L_RESUME = getResString(rb, "L_RESUME");
		L_FULLSCREEN = getResString(rb, "L_FULLSCREEN");
		L_AUDIO = getResString(rb, "L_AUDIO");
		L_RECORD_OFF = getResString(rb, "L_RECORD_OFF");
		L_RECORD_ON = getResString(rb, "L_RECORD_ON");
		L_STOP_CAPTURE = getResString(rb, "L_STOP_CAPTURE");
		L_VIDEO_CAPTURE = getResString(rb, "L_VIDEO_CAPTURE");
		// The two sleeve error texts, for a missing implant length and for missing offsets, are
		// separate keys. Which one appears depends on the caller's check, not on anything in this
		// class.
		L_SLEEVE = getResString(rb, "L_SLEEVE");
		L_SLEEVE_ERROR_IMPLANT_LENGTH_MISSING = getResString(rb, "L_SLEEVE_ERROR_IMPLANT_LENGTH_MISSING");
		L_SLEEVE_ERROR_OFFSETS_MISSING = getResString(rb, "L_SLEEVE_ERROR_OFFSETS_MISSING");
		// The CEPHX texts are fetched as independent entries. When a dialog uses, for example,
		// T_CEPHX_ANALYSIS_SUCCEEDED together with MSG_CEPHX_ANALYSIS_SUCCEEDED, the pairing is
		// made by the caller; here they are two unrelated lookups.
		MSG_CEPHX_WRONG_NUMBER_OF_IMAGES_OPENED = getResString(rb, "MSG_CEPHX_WRONG_NUMBER_OF_IMAGES_OPENED");
		MSG_CEPHX_WRONG_TYPE_OF_IMAGE_OPENED = getResString(rb, "MSG_CEPHX_WRONG_TYPE_OF_IMAGE_OPENED");
		MSG_CEPHX_PATIENT_AGE_OR_GENDER_MISSING = getResString(rb, "MSG_CEPHX_PATIENT_AGE_OR_GENDER_MISSING");
		// The order confirmation text is split over two keys, _1 and _2, and each lands in its own
		// field. They are not joined here, so whoever shows them must read both and combine them.
		MSG_CEPHX_ORDER_CONFIRMATION_1 = getResString(rb, "MSG_CEPHX_ORDER_CONFIRMATION_1");
		MSG_CEPHX_ORDER_CONFIRMATION_2 = getResString(rb, "MSG_CEPHX_ORDER_CONFIRMATION_2");
		MSG_CEPHX_ANALYSIS_ALREADY_ORDERED = getResString(rb, "MSG_CEPHX_ANALYSIS_ALREADY_ORDERED");
		MSG_CEPHX_ANALYSIS_SUCCEEDED = getResString(rb, "MSG_CEPHX_ANALYSIS_SUCCEEDED");
		MSG_CEPHX_REQUEST_IN_MANUAL_TRACING_QUEUE = getResString(rb, "MSG_CEPHX_REQUEST_IN_MANUAL_TRACING_QUEUE");
		MSG_CEPHX_MANUAL_TRACING_NOT_READY = getResString(rb, "MSG_CEPHX_MANUAL_TRACING_NOT_READY");
		MSG_CEPHX_ACCOUNT_ALREADY_EXISTS = getResString(rb, "MSG_CEPHX_ACCOUNT_ALREADY_EXISTS");
		MSG_CEPHX_CREATE_ACCOUNT_FAILED = getResString(rb, "MSG_CEPHX_CREATE_ACCOUNT_FAILED");
		MSG_CEPHX_LOGIN_FAILED = getResString(rb, "MSG_CEPHX_LOGIN_FAILED");
		MSG_CEPHX_ASK_CREDENTIALS = getResString(rb, "MSG_CEPHX_ASK_CREDENTIALS");
		TIP_CEPHX_MODULE = getResString(rb, "TIP_CEPHX_MODULE");
		L_CEPHX_MODULE = getResString(rb, "L_CEPHX_MODULE");
		L_CEPHX_MODULE_LONG = getResString(rb, "L_CEPHX_MODULE_LONG");
		L_CEPHX_SIGN_IN = getResString(rb, "L_CEPHX_SIGN_IN");
		L_CEPHX_ORDER_ANALYSIS = getResString(rb, "L_CEPHX_ORDER_ANALYSIS");
		L_CEPHX_CREATE_ACCOUNT = getResString(rb, "L_CEPHX_CREATE_ACCOUNT");
		L_CEPHX_GOTO_MY_ACCOUNT = getResString(rb, "L_CEPHX_GOTO_MY_ACCOUNT");
		L_CEPHX_ORDER_NEW_ANALYSIS = getResString(rb, "L_CEPHX_ORDER_NEW_ANALYSIS");
		L_CEPHX_SERVICE_DESCRIPTION = getResString(rb, "L_CEPHX_SERVICE_DESCRIPTION");
		T_CEPHX_ANALYSIS_SUCCEEDED = getResString(rb, "T_CEPHX_ANALYSIS_SUCCEEDED");
		T_CEPHX_ANALYSIS_ALREADY_ORDERED = getResString(rb, "T_CEPHX_ANALYSIS_ALREADY_ORDERED");
		T_CEPHX_MANUAL_ANALYSIS_NOT_COMPLETED = getResString(rb, "T_CEPHX_MANUAL_ANALYSIS_NOT_COMPLETED");
		T_CEPHX_ANALYSIS_FAILED = getResString(rb, "T_CEPHX_ANALYSIS_FAILED");
		T_CEPHX_CREATE_ACCOUNT_FAILED = getResString(rb, "T_CEPHX_CREATE_ACCOUNT_FAILED");
		T_CEPHX_CREATE_ACCOUNT_SUCCEEDED = getResString(rb, "T_CEPHX_CREATE_ACCOUNT_SUCCEEDED");
		L_CEPHX_CONFIGURE_PAYMENT = getResString(rb, "L_CEPHX_CONFIGURE_PAYMENT");
		L_RESET_TO_ORIGINAL_POSITION = getResString(rb, "L_RESET_TO_ORIGINAL_POSITION");
		L_MOVE_IN_WORLD_COORDS = getResString(rb, "L_MOVE_IN_WORLD_COORDS");
		L_MOVE_IN_OBJECT_COORDS = getResString(rb, "L_MOVE_IN_OBJECT_COORDS");
		L_PLACE_MEASUREMENT_LABEL_MANUALLY = getResString(rb, "L_PLACE_MEASUREMENT_LABEL_MANUALLY");
		L_APPLY_SUPERPAN_TO_NEW_IMAGES = getResString(rb, "L_APPLY_SUPERPAN_TO_NEW_IMAGES");
		// The image property labels, from format and bit depth through the X-ray exposure values,
		// are fetched in the same order as their declarations at the top of the class. Keeping
		// that order makes it easy to check that every declared field has its assignment.
		L_IMAGE_FORMAT = getResString(rb, "L_IMAGE_FORMAT");
		L_BITS_PER_PIXEL = getResString(rb, "L_BITS_PER_PIXEL");
		L_PIXEL_SIZE = getResString(rb, "L_PIXEL_SIZE");
		L_VOXEL_SIZE = getResString(rb, "L_VOXEL_SIZE");
		L_NUM_FRAMES = getResString(rb, "L_NUM_FRAMES");
		L_RESOLUTION = getResString(rb, "L_RESOLUTION");
		L_JPEG_QUALITY = getResString(rb, "L_JPEG_QUALITY");
		L_XRAY_SERIAL_NUMBER = getResString(rb, "L_XRAY_SERIAL_NUMBER");
		L_XRAY_CURRENT = getResString(rb, "L_XRAY_CURRENT");
		L_XRAY_VOLTAGE = getResString(rb, "L_XRAY_VOLTAGE");
		L_XRAY_EXP_TIME = getResString(rb, "L_XRAY_EXP_TIME");
		L_XRAY_DAP = getResString(rb, "L_XRAY_DAP");
		L_XRAY_QUALITY = getResString(rb, "L_XRAY_QUALITY");
		L_XRAY_CTDIVOL = getResString(rb, "L_XRAY_CTDIVOL");
		L_XRAY_CTDI_PHANTOM = getResString(rb, "L_XRAY_CTDI_PHANTOM");

		// From T_IMAGE_OPERATIONS down to L_TOOTH_HISTORY, and on through the zoom, study
		// navigation and level labels, the assignments again follow the declaration order above,
		// one field per key.
		T_IMAGE_OPERATIONS = getResString(rb, "T_IMAGE_OPERATIONS");
		L_CLICK_TO_EDIT_HISTORY = getResString(rb, "L_CLICK_TO_EDIT_HISTORY");
		L_PROCESS = getResString(rb, "L_PROCESS");
		// L_CONTR_BRIGHT is its own entry alongside L_CONTRAST and L_BRIGHTNESS; it is not built
		// by joining those two.
		L_CONTR_BRIGHT = getResString(rb, "L_CONTR_BRIGHT");
		L_CONTRAST = getResString(rb, "L_CONTRAST");
		L_BRIGHTNESS = getResString(rb, "L_BRIGHTNESS");
		L_GAMMA = getResString(rb, "L_GAMMA");
		L_INVERT = getResString(rb, "L_INVERT");

		L_EQUALIZE = getResString(rb, "L_EQUALIZE");
		L_SHARPEN = getResString(rb, "L_SHARPEN");
		L_EMBOSS = getResString(rb, "L_EMBOSS");
		L_ROI = getResString(rb, "L_ROI");
		L_3DROI = getResString(rb, "L_3DROI");
		L_REGION = getResString(rb, "L_REGION");
		L_AIRWAY = getResString(rb, "L_AIRWAY");
		L_PERIAPICALS = getResString(rb, "L_PERIAPICALS");
		L_BITEWINGS = getResString(rb, "L_BITEWINGS");
		L_ALL_DATES = getResString(rb, "L_ALL_DATES");
		L_TREATMENT_PLAN = getResString(rb, "L_TREATMENT_PLAN");
		L_PROGRESS_NOTES = getResString(rb, "L_PROGRESS_NOTES");
		L_TOOTH_HISTORY = getResString(rb, "L_TOOTH_HISTORY");

		L_OVERVIEW = getResString(rb, "L_OVERVIEW");
		L_COMPARE = getResString(rb, "L_COMPARE");
		L_COMPARE_SHORT = getResString(rb, "L_COMPARE_SHORT");
		L_ZOOM_IN = getResString(rb, "L_ZOOM_IN");
		L_ZOOM_OUT = getResString(rb, "L_ZOOM_OUT");
		L_ZOOM_TO_FIT = getResString(rb, "L_ZOOM_TO_FIT");
		L_ZOOM_ACTUAL = getResString(rb, "L_ZOOM_ACTUAL");
		L_ZOOM_UNIFORM = getResString(rb, "L_ZOOM_UNIFORM");
		L_MAGNIFIER = getResString(rb, "L_MAGNIFIER");
		L_PAN = getResString(rb, "L_PAN");
		L_PREV_STUDY_IMAGE = getResString(rb, "L_PREV_STUDY_IMAGE");
		L_NEXT_STUDY_IMAGE = getResString(rb, "L_NEXT_STUDY_IMAGE");
		
		L_ADJUST_LEVELS = getResString(rb, "L_ADJUST_LEVELS");
		L_ADJUST_CONTRAST = getResString(rb, "L_ADJUST_CONTRAST");
		L_INPUT_LEVELS = getResString(rb, "L_INPUT_LEVELS");
		L_OUTPUT_LEVELS = getResString(rb, "L_OUTPUT_LEVELS");
		L_CEPH_FILTER = getResString(rb, "L_CEPH_FILTER");
		L_LOCAL_CONTRAST_FILTER = getResString(rb, "L_LOCAL_CONTRAST_FILTER");
		L_ANNOTATIONS = getResString(rb, "L_ANNOTATIONS");
		L_ANNOTATION = getResString(rb, "L_ANNOTATION");

		// After L_DELETE_SELECTED_ANNOTATIONS, the declaration list continues with L_PRINT_EDITOR,
		// L_PAGE_SETUP and L_SEGMENTED_OBJECTS, but those are assigned much further down. The
		// compiler's definite-assignment check, not their position, guarantees that each one is
		// set.
		L_DELETE_SELECTED_ANNOTATIONS = getResString(rb, "L_DELETE_SELECTED_ANNOTATIONS");
		L_TOOLS = getResString(rb, "L_TOOLS");
		L_CUSTOM = getResString(rb, "L_CUSTOM");
		L_STUDY = getResString(rb, "L_STUDY");
		L_MOVE_IMAGE = getResString(rb,"L_MOVE_IMAGE");
		L_EXPORT_SELECTED_IMAGES = getResString(rb,"L_EXPORT_SELECTED_IMAGES");
		L_EXPORT_ALL_IMAGES = getResString(rb, "L_EXPORT_ALL_IMAGES");
		L_NUM_IMAGES_EXPORTED = getResString(rb, "L_NUM_IMAGES_EXPORTED");
		L_EXPORT_PERMISSION_DENIED = getResString(rb, "L_EXPORT_PERMISSION_DENIED");
		L_CANCEL = getResString(rb, "L_CANCEL");
		L_OK = getResString(rb, "L_OK");
		L_HIDE = getResString(rb, "L_HIDE");
		L_TRY_AGAIN = getResString(rb, "L_TRY_AGAIN");
		// The alignment labels keep the declared order: L_ALIGNMENTS, then X, then Y. A singular
		// L_ALIGNMENT is read later in the smile design group under its own key.
		L_ALIGNMENTS =	getResString(rb, "L_ALIGNMENTS");
		L_ALIGNMENT_X =	getResString(rb, "L_ALIGNMENT_X");
		L_ALIGNMENT_Y =	getResString(rb, "L_ALIGNMENT_Y");
		L_COPY_TO_CLIPBOARD = getResString(rb, "L_COPY_TO_CLIPBOARD");
		L_ASSIGN_PHOTO = getResString(rb, "L_ASSIGN_PHOTO");
		
		// These three questions close the list declared at the top of the class. The delete-study
		// and move-image questions that follow are further fields with their own keys.
		Q_DELETE_IMAGE = getResString(rb, "Q_DELETE_IMAGE");
		Q_INACTIVATE_IMAGE = getResString(rb, "Q_INACTIVATE_IMAGE");
		Q_INACTIVATE_WHOLE_STACK =	getResString(rb, "Q_INACTIVATE_WHOLE_STACK");
		Q_DELETE_STUDY = getResString(rb, "Q_DELETE_STUDY");
		Q_MOVE_IMAGE = getResString(rb, "Q_MOVE_IMAGE");
		
		T_NOT_A_CEPH_IMAGE = getResString(rb, "T_NOT_A_CEPH_IMAGE");
		T_ROI_NOT_WORKING_WITH_STACKS =	getResString(rb, "T_ROI_NOT_WORKING_WITH_STACKS");
		T_CHOOSE_LAYOUT =	getResString(rb, "T_CHOOSE_LAYOUT");
		T_CHOOSE_EXPORT_FOLDER = getResString(rb, "T_CHOOSE_EXPORT_FOLDER");
		
		// These three T_ texts are separate entries from E_TWAIN_FAILED and E_PROSCANNER_FAILED,
		// which are read later. No lookup here falls back from one to another.
		T_TWAIN_ERROR =	getResString(rb, "T_TWAIN_ERROR");
		T_DICOM_ERROR =	getResString(rb, "T_DICOM_ERROR");
		T_PROSCANNER_ERROR = getResString(rb, "T_PROSCANNER_ERROR");				

		T_REFERENCE_LENGTH = getResString(rb, "T_REFERENCE_LENGTH");
		L_LENGTH_IN_PIXELS = getResString(rb, "L_LENGTH_IN_PIXELS");
		L_LENGTH_IN_MM = getResString(rb, "L_LENGTH_IN_MM");
		
		// The import labels have variants for plain, all, DICOM, DICOMDIR and the _MF and _SF
		// forms, each under its own key. The 3D toolbar labels L_TB_3DH_IMPORT_MF and
		// L_TB_3DH_IMPORT_SF read later are yet further keys.
		L_IMPORT = getResString(rb, "L_IMPORT");
		L_IMPORT_ALL = getResString(rb, "L_IMPORT_ALL");
		L_IMPORT_DICOM = getResString(rb, "L_IMPORT_DICOM");
		L_IMPORT_DICOMDIR = getResString(rb, "L_IMPORT_DICOMDIR");
		L_IMPORT_DICOM_MF = getResString(rb, "L_IMPORT_DICOM_MF");
		L_IMPORT_DICOM_SF =	getResString(rb, "L_IMPORT_DICOM_SF");
		
		L_EXPORT = getResString(rb, "L_EXPORT");
		L_2DEXPORT = getResString(rb, "L_2DEXPORT");
		L_3DEXPORT = getResString(rb, "L_3DEXPORT");
		L_EXPORT_DICOM = getResString(rb, "L_EXPORT_DICOM");
		L_EXPORT_DICOMDIR = getResString(rb, "L_EXPORT_DICOMDIR");
		L_EXPORT_VIEWER	= getResString(rb, "L_EXPORT_VIEWER");
		L_BURN_VIEWER = getResString(rb, "L_BURN_VIEWER");
		L_EXPORT_DICOMDIR_AND_VIEWER = getResString(rb, "L_EXPORT_DICOMDIR_AND_VIEWER");
		L_EXP_EXPORTTO = getResString(rb, "L_EXP_EXPORTTO");
		L_EXP_TOFOLDER = getResString(rb, "L_EXP_TOFOLDER");
		L_EXP_WITHVIEWER = getResString(rb, "L_EXP_WITHVIEWER");
		L_EXP_TOISO = getResString(rb, "L_EXP_TOISO");
		L_EXP_BURNTOCD = getResString(rb, "L_EXP_BURNTOCD");
		L_EXP_ASNEWIMAGE = getResString(rb, "L_EXP_ASNEWIMAGE");
		L_EXP_VIEWEROPTIONS = getResString(rb, "L_EXP_VIEWEROPTIONS");
		L_EXP_SKIPLAUNCHER = getResString(rb, "L_EXP_SKIPLAUNCHER");
		L_EXP_VIEWERLANGUAGE = getResString(rb, "L_EXP_VIEWERLANGUAGE");
		// The CD, DVD and ISO progress and result messages below are all fetched at class
		// initialization, not when an export starts. The text shown later is whatever was read at
		// that moment.
		MSG_CDR_PREPARE_VIEWER = getResString(rb, "MSG_CDR_PREPARE_VIEWER");
		MSG_EXPORT_SUCCESSFUL = getResString(rb, "MSG_EXPORT_SUCCESSFUL");
		MSG_EXPORT_FAILED =	getResString(rb, "MSG_EXPORT_FAILED");
		MSG_EXPORT_CANCELLED = getResString(rb, "MSG_EXPORT_CANCELLED");
		MSG_ISO_SUCCESS = getResString(rb, "MSG_ISO_SUCCESS");
		MSG_ISO_FAILED = getResString(rb, "MSG_ISO_FAILED");
		MSG_INITIALIZING_BURNER = getResString(rb, "MSG_INITIALIZING_BURNER");
		MSG_INITIALIZING_ISO = getResString(rb, "MSG_INITIALIZING_ISO");
		MSG_ISO_READY = getResString(rb, "MSG_ISO_READY");
		T_OPEN_IMAGE_FOR_EXPORT = getResString(rb, "T_OPEN_IMAGE_FOR_EXPORT");
		MSG_FILENAME_REQUIRED = getResString(rb, "MSG_FILENAME_REQUIRED");
		MSG_CDR_CREATING_ISO_IMAGE = getResString(rb, "MSG_CDR_CREATING_ISO_IMAGE");
		MSG_CDR_WRITING_ISO_IMAGE_FAILED = getResString(rb, "MSG_CDR_WRITING_ISO_IMAGE_FAILED");
		MSG_ISO_CREATION_SUCCESS = getResString(rb, "MSG_ISO_CREATION_SUCCESS");
		MSG_ISO_CREATION_FAILED = getResString(rb, "MSG_ISO_CREATION_FAILED");
		MSG_ISO_LARGER_THAN_FAT = getResString(rb, "MSG_ISO_LARGER_THAN_FAT");
		MSG_ISO_LARGER_THAN_DVD_DUALLAYER = getResString(rb, "MSG_ISO_LARGER_THAN_DVD_DUALLAYER");
		MSG_ISO_CONTINUE = getResString(rb, "MSG_ISO_CONTINUE");
		MSG_CDR_BURNING_CD = getResString(rb, "MSG_CDR_BURNING_CD");
		MSG_CDR_BURNING_CD_FAILED =	getResString(rb, "MSG_CDR_BURNING_CD_FAILED");
		MSG_CDR_CD_READY = getResString(rb, "MSG_CDR_CD_READY");
		MSG_CDR_BURNING_SUCCESS = getResString(rb, "MSG_CDR_BURNING_SUCCESS");
		MSG_CDR_BURNING_CANCELED = getResString(rb, "MSG_CDR_BURNING_CANCELED");
		MSG_CANNOT_BURN_TOO_BIG = getResString(rb, "MSG_CANNOT_BURN_TOO_BIG");
		MSG_BURN_ONLY_WIN_SYS =	getResString(rb, "MSG_BURN_ONLY_WIN_SYS");
		MSG_INSERT_BLANK_CD = getResString(rb, "MSG_INSERT_BLANK_CD");
		MSG_INSERT_BLANK_DVD = getResString(rb, "MSG_INSERT_BLANK_DVD");
		MSG_DISC_STATUS_FAILED = getResString(rb, "MSG_DISC_STATUS_FAILED");
		MSG_CHANGE_CD_DVD = getResString(rb, "MSG_CHANGE_CD_DVD");
		MSG_CANNOT_FIT_DVD = getResString(rb, "MSG_CANNOT_FIT_DVD");
		MSG_BURN_NOT_SUPPORTED = getResString(rb, "MSG_BURN_NOT_SUPPORTED");

		MSG_IMPLANT_LIBRARY_DISCLAIMER = getResString(rb, "MSG_IMPLANT_LIBRARY_DISCLAIMER");
		MSG_IMPLANT_LIBRARY_LINK_TEXT = getResString(rb, "MSG_IMPLANT_LIBRARY_LINK_TEXT");
		L_IMPLANT_LIBRARY_LINK = getResString(rb, "L_IMPLANT_LIBRARY_LINK");
		L_DICOM_PRINT = getResString(rb, "L_DICOM_PRINT");
		L_DICOM_STORAGE =  getResString(rb, "L_DICOM_STORAGE");
		L_DICOM_AE_TITLE =  getResString(rb, "L_DICOM_AE_TITLE");
		
		L_PRINT_EDITOR = getResString(rb, "L_PRINT_EDITOR");
		L_PAGE_SETUP = getResString(rb, "L_PAGE_SETUP");

		L_LAUNCH_APP  = getResString(rb, "L_LAUNCH_APP");
		L_VIEW_SELECTED = getResString(rb, "L_VIEW_SELECTED");
		L_VIEW_STUDY = getResString(rb, "L_VIEW_STUDY");
		L_DELETE_STUDY = getResString(rb, "L_DELETE_STUDY");
		L_NEW_STUDY = getResString(rb, "L_NEW_STUDY");
		L_SELECTED = getResString(rb, "L_SELECTED");
		L_SET_COMMENT = getResString(rb, "L_SET_COMMENT");
		L_RETRIEVE_IMAGES_QUERY = getResString(rb, "L_RETRIEVE_IMAGES_QUERY");
		L_RETRIEVE_IMAGE_QUERY = getResString(rb, "L_RETRIEVE_IMAGE_QUERY");

		// The key is spelled L_IMAGE_ARHIVED_INTO, matching the field. Renaming either side alone
		// breaks the lookup, so a rename must change the field, this key string and the bundle
		// entry together.
		L_IMAGE_ARHIVED_INTO  = getResString(rb, "L_IMAGE_ARHIVED_INTO");
		L_TEMPLATES = getResString(rb, "L_TEMPLATES");
		L_IMAGING = getResString(rb, "L_IMAGING");

		L_BROWSE = getResString(rb, "L_BROWSE");
		L_DICOMDIR_ALLOW_DUPLICATES = getResString(rb, "L_DICOMDIR_ALLOW_DUPLICATES");
		L_DICOMDIR_PROMPT_ON_EXISTING = getResString(rb, "L_DICOMDIR_PROMPT_ON_EXISTING");
		L_STACK_SINGLE_FRAME_CT_IMAGES = getResString(rb, "L_STACK_SINGLE_FRAME_CT_IMAGES");
		L_ANONYMIZE_CANT_BE_USED_WITH_EXP_ORIG = getResString(rb, "L_ANONYMIZE_CANT_BE_USED_WITH_EXP_ORIG");
		L_CHOOSE_OPTIONS = getResString(rb, "L_CHOOSE_OPTIONS");
		L_ADDITIONAL_OPTIONS = getResString(rb, "L_ADDITIONAL_OPTIONS");
		L_IMGS_SELECTED = getResString(rb, "L_IMGS_SELECTED");
		L_ADD_PATIENT = getResString(rb, "L_ADD_PATIENT");
		L_SAVEAS = getResString(rb, "L_SAVEAS");
		L_USE_PROC_IMG = getResString(rb, "L_USE_PROC_IMG");
		L_SAVE_ANNOTATIONS = getResString(rb, "L_SAVE_ANNOTATIONS");

		// The _I and _E help texts are two separate keys. This class does not choose between them;
		// callers decide which one applies.
		T_DICOMDIR_HELP_I = getResString(rb, "T_DICOMDIR_HELP_I");
		T_DICOMDIR_HELP_E = getResString(rb, "T_DICOMDIR_HELP_E");
		T_DICOMDIR_NOT_VALID  = getResString(rb, "T_DICOMDIR_NOT_VALID");
		T_DICOMDIR_DUPLICATES = getResString(rb, "T_DICOMDIR_DUPLICATES");
		T_SPECIFY_FILENAME = getResString(rb, "T_SPECIFY_FILENAME");
		T_SPECIFY_ISO_IMAGE_FILENAME = getResString(rb, "T_SPECIFY_ISO_IMAGE_FILENAME");
		T_SELECT_AT_LEAST_ONE = getResString(rb, "T_SELECT_AT_LEAST_ONE");
		T_HAS_NO_IMAGES = getResString(rb, "T_HAS_NO_IMAGES");
		T_HAS_IMAGES_IN_LTA = getResString(rb, "T_HAS_IMAGES_IN_LTA");
		T_HAS_IMAGES_ONLY_IN_LTA = getResString(rb, "T_HAS_IMAGES_ONLY_IN_LTA");
		T_DICOMDIR_IMPORT_SUCCESS = getResString(rb, "T_DICOMDIR_IMPORT_SUCCESS");
		T_DICOMDIR_EXPORT_SUCCESS = getResString(rb, "T_DICOMDIR_EXPORT_SUCCESS");
		T_IMPORT_IMAGES = getResString(rb, "T_IMPORT_IMAGES");
		T_EXPORT_IMAGES = getResString(rb, "T_EXPORT_IMAGES");
		T_DICOMDIR_CONFIRM_IMPORT = getResString(rb, "T_DICOMDIR_CONFIRM_IMPORT");
		
		E_CROP_RAWIMAGE_TO_12_BIT_FAILED = getResString(rb, "E_CROP_RAWIMAGE_TO_12_BIT_FAILED");

		T_STORAGE_COMMITMENT = getResString(rb, "T_STORAGE_COMMITMENT");
		T_STORAGE_COMMITMENTS_SUCCESSFUL = getResString(rb, "T_STORAGE_COMMITMENTS_SUCCESSFUL");
		T_STORAGE_COMMITMENTS_FAILED = getResString(rb, "T_STORAGE_COMMITMENTS_FAILED");
		T_LOADING_IMAGES = getResString(rb, "T_LOADING_IMAGES");
		T_PLEASE_WAIT = getResString(rb, "T_PLEASE_WAIT");
		
		// TIP_ texts are separate entries from L_ texts even where the rest of the name matches.
		// For example, TIP_EDIT_UNDO and L_EDIT_UNDO below are two keys, so each can be worded on
		// its own.
		TIP_TWAIN = getResString(rb, "TIP_TWAIN");
		TIP_TWAIN_SOURCE = getResString(rb, "TIP_TWAIN_SOURCE");
		TIP_CLOSE_ALL =	getResString(rb, "TIP_CLOSE_ALL");
		TIP_FLASHLIGHT = getResString(rb, "TIP_FLASHLIGHT");
		TIP_FLASHLIGHT_SETUP = getResString(rb, "TIP_FLASHLIGHT_SETUP");
		TIP_SHOW_OVERVIEW =	getResString(rb, "TIP_SHOW_OVERVIEW");
		TIP_IMAGE_MAXIMIZE = getResString(rb, "TIP_IMAGE_MAXIMIZE");
		TIP_IMAGE_RESTORE =	getResString(rb, "TIP_IMAGE_RESTORE");
		TIP_IMAGE_CLOSE	 = getResString(rb, "TIP_IMAGE_CLOSE");
		TIP_IMAGE_PROPERTIES = getResString(rb, "TIP_IMAGE_PROPERTIES");
		TIP_IMAGE_DIAGNOSE = getResString(rb, "TIP_IMAGE_DIAGNOSE");
		TIP_SHOW_IP_TOOLBAR = getResString(rb, "TIP_SHOW_IP_TOOLBAR");
		TIP_SHOW_3D_PRINTERS_LIST = getResString(rb, "TIP_SHOW_3D_PRINTERS_LIST");
		TIP_DRAW_ARROW = getResString(rb, "TIP_DRAW_ARROW");
		TIP_DRAW_ELLIPSE = getResString(rb, "TIP_DRAW_ELLIPSE");
		TIP_DRAW_LINE =	getResString(rb, "TIP_DRAW_LINE");
		TIP_DRAW_HORIZ_LINE = getResString(rb, "TIP_DRAW_HORIZ_LINE");
		TIP_DRAW_VERT_LINE = getResString(rb, "TIP_DRAW_VERT_LINE");
		TIP_DRAW_POLYLINE =	getResString(rb, "TIP_DRAW_POLYLINE");
		TIP_DRAW_SPLINE	 = getResString(rb, "TIP_DRAW_SPLINE");
		TIP_DRAW_RECT =	getResString(rb, "TIP_DRAW_RECT");
		TIP_DRAW_TEXT =	getResString(rb, "TIP_DRAW_TEXT");
		TIP_DRAW_CUBE =	getResString(rb, "TIP_DRAW_CUBE");
		TIP_DRAW_ELLIPSOID = getResString(rb, "TIP_DRAW_ELLIPSOID");
		TIP_DRAW_IMPLANT = getResString(rb, "TIP_DRAW_IMPLANT");
		TIP_MEASURE_CALIB = getResString(rb, "TIP_MEASURE_CALIB");
		TIP_MEASURE_ANGLE =	getResString(rb, "TIP_MEASURE_ANGLE");
		TIP_MEASURE_LENGTH = getResString(rb, "TIP_MEASURE_LENGTH");
		TIP_MEASURE_LENGTH_POLYLINE = getResString(rb, "TIP_MEASURE_LENGTH_POLYLINE");
		TIP_MEASURE_PROFILE = getResString(rb, "TIP_MEASURE_PROFILE");
		TIP_MEASURE_HISTOGRAM =	getResString(rb, "TIP_MEASURE_HISTOGRAM");
		TIP_SHOW_DRAWING_TOOLBAR = getResString(rb, "TIP_SHOW_DRAWING_TOOLBAR");
		TIP_SELECT_ANNOTATION =	getResString(rb, "TIP_SELECT_ANNOTATION");
		TIP_SHOW_ANNOTATIONS = getResString(rb, "TIP_SHOW_ANNOTATIONS");
		TIP_SHOW_MEASUREMENTS =	getResString(rb, "TIP_SHOW_MEASUREMENTS");
		TIP_DRAW_FREE_LINE = getResString(rb, "TIP_DRAW_FREE_LINE");
		TIP_IMAGE_OPS = getResString(rb, "TIP_IMAGE_OPS");
		TIP_ADJUST_CONTRAST	= getResString(rb, "TIP_ADJUST_CONTRAST");
		TIP_ADJUST_ROI = getResString(rb, "TIP_ADJUST_ROI");
		TIP_ADJUST_PRINT_CROP = getResString(rb, "TIP_ADJUST_PRINT_CROP");
		TIP_ADJUST_UNSHARP_MASK = getResString(rb, "TIP_ADJUST_UNSHARP_MASK");
		TIP_PROCESS_LOWPASS = getResString(rb, "TIP_PROCESS_LOWPASS");
		TIP_PROCESS_MEDIAN = getResString(rb, "TIP_PROCESS_MEDIAN");
		TIP_PROCESS_UNSHARP_MASK = getResString(rb, "TIP_PROCESS_UNSHARP_MASK");
		TIP_PROCESS_INVERT = getResString(rb, "TIP_PROCESS_INVERT");
		TIP_PROCESS_CEPH_FILTER = getResString(rb, "TIP_PROCESS_CEPH_FILTER");
		TIP_PROCESS_OPT_CONTRAST =	getResString(rb, "TIP_PROCESS_OPT_CONTRAST");
		TIP_PSEUDOCOLORS = getResString(rb, "TIP_PSEUDOCOLORS");
		TIP_LOCAL_CONTRAST = getResString(rb, "TIP_LOCAL_CONTRAST");
		TIP_REVERT_TO_ORIGINAL = getResString(rb, "TIP_REVERT_TO_ORIGINAL");
		TIP_IMAGE_SAVE = getResString(rb, "TIP_IMAGE_SAVE");
		TIP_EDIT_UNDO =	getResString(rb, "TIP_EDIT_UNDO");
		TIP_EDIT_REDO =	getResString(rb, "TIP_EDIT_REDO");
		L_EDIT_REVERT = getResString(rb, "L_EDIT_REVERT");
		L_EDIT_UNDO = getResString(rb, "L_EDIT_UNDO");
		L_EDIT_REDO = getResString(rb, "L_EDIT_REDO");
		L_IMAGE_OVERVIEW = getResString(rb, "L_IMAGE_OVERVIEW");
		L_IMAGE_HISTOGRAM =	getResString(rb, "L_IMAGE_HISTOGRAM");
		L_IMAGE_ADJUST = getResString(rb, "L_IMAGE_ADJUST");
		L_IMAGE_PROCESSING = getResString(rb, "L_IMAGE_PROCESSING");
		TIP_PRINT_EDITOR_DELETE = getResString(rb, "TIP_PRINT_EDITOR_DELETE");
		TIP_PRINT_EDITOR_SAVE = getResString(rb, "TIP_PRINT_EDITOR_SAVE");
		TIP_PRINT_EDITOR_SELECT = getResString(rb, "TIP_PRINT_EDITOR_SELECT");
		TIP_BEFORE_AFTER = getResString(rb, "TIP_BEFORE_AFTER");

		// The approval labels and the M_NO_APPROVAL_ messages after them are unrelated lookups.
		// Nothing maps an L_APPROVAL_FOR_ key to an M_NO_APPROVAL_FOR_ key, and the M_ list has
		// entries, such as the one for adding patients, with no L_ partner.
		L_APPROVAL_FOR_ACTION =	getResString(rb, "L_APPROVAL_FOR_ACTION");
		L_APPROVAL_FOR_EXPORT =	getResString(rb, "L_APPROVAL_FOR_EXPORT");
		L_APPROVAL_FOR_IMPORT =	getResString(rb, "L_APPROVAL_FOR_IMPORT");
		L_APPROVAL_FOR_DELETE_IMAGE =	getResString(rb, "L_APPROVAL_FOR_DELETE_IMAGE");
		L_APPROVAL_FOR_INACTIVATE_IMAGE = getResString(rb, "L_APPROVAL_FOR_INACTIVATE_IMAGE");
		L_APPROVAL_FOR_DELETE_STUDY = getResString(rb, "L_APPROVAL_FOR_DELETE_STUDY");
		L_APPROVAL_FOR_PRINTING = getResString(rb, "L_APPROVAL_FOR_PRINTING");
		L_APPROVAL_FOR_TWAIN = getResString(rb, "L_APPROVAL_FOR_TWAIN");
		L_APPROVAL_FOR_MOVE_IMAGE = getResString(rb, "L_APPROVAL_FOR_MOVE_IMAGE");

		M_NO_APPROVAL =	getResString(rb, "M_NO_APPROVAL");
		M_NO_APPROVAL_FOR_XRAY = getResString(rb, "M_NO_APPROVAL_FOR_XRAY");
		M_NO_APPROVAL_FOR_EXPORT = getResString(rb, "M_NO_APPROVAL_FOR_EXPORT");
		M_NO_APPROVAL_FOR_IMPORT = getResString(rb, "M_NO_APPROVAL_FOR_IMPORT");
		M_NO_APPROVAL_FOR_RETRIEVE = getResString(rb, "M_NO_APPROVAL_FOR_RETRIEVE");
		M_NO_APPROVAL_FOR_DELETE = getResString(rb, "M_NO_APPROVAL_FOR_DELETE");
		M_NO_APPROVAL_FOR_INACTIVATE =  getResString(rb, "M_NO_APPROVAL_FOR_INACTIVATE");
		M_NO_APPROVAL_FOR_DELETE_STUDY = getResString(rb, "M_NO_APPROVAL_FOR_DELETE_STUDY");
		M_NO_APPROVAL_FOR_PRINTING = getResString(rb, "M_NO_APPROVAL_FOR_PRINTING");
		M_NO_APPROVAL_FOR_TWAIN = getResString(rb, "M_NO_APPROVAL_FOR_TWAIN");
		M_NO_APPROVAL_FOR_MOVE = getResString(rb, "M_NO_APPROVAL_FOR_MOVE");
		M_NO_APPROVAL_FOR_ADDING_PATIENTS = getResString(rb, "M_NO_APPROVAL_FOR_ADDING_PATIENTS");
		M_MUST_BE_LOGGED_IN	= getResString(rb, "M_MUST_BE_LOGGED_IN");

		// The camera failure text comes from two keys, _1 and _2, stored in separate fields. Any
		// joining is left to the code that shows them.
		E_INIT_CAM_FAILED_1 = getResString(rb, "E_INIT_CAM_FAILED_1");
		E_INIT_CAM_FAILED_2 = getResString(rb, "E_INIT_CAM_FAILED_2");
		E_INIT_SOLANNA_FAILED_NO_UNIT = getResString(rb, "E_INIT_SOLANNA_FAILED_NO_UNIT");
		E_INIT_SOLANNA_FAILED_GENERIC = getResString(rb, "E_INIT_SOLANNA_FAILED_GENERIC");
		E_INIT_SOLANNA_FAILED_NO_CAMERA = getResString(rb, "E_INIT_SOLANNA_FAILED_NO_CAMERA");
		E_SOLANNA_SAVE_NO_PATIENT = getResString(rb, "E_SOLANNA_SAVE_NO_PATIENT");
		
		// This class keeps only the E_MAIL_ texts, ending with E_MAIL_DEFAULT. It holds no mapping
		// from a failure to one of them, so the choice is made where the error is reported.
		E_MAIL_SEND = getResString(rb, "E_MAIL_SEND");
		E_MAIL_INITLIB = getResString(rb, "E_MAIL_INITLIB");
		E_MAIL_USER_ABORT = getResString(rb, "E_MAIL_USER_ABORT");
		E_MAIL_TOO_MANY_FILES =	getResString(rb, "E_MAIL_TOO_MANY_FILES");
		E_MAIL_ATTACHMENT_NOT_FOUND = getResString(rb, "E_MAIL_ATTACHMENT_NOT_FOUND");
		E_MAIL_ACCESS_DENIED = getResString(rb, "E_MAIL_ACCESS_DENIED");
		E_MAIL_ATTACHMENT_OPEN_FAILURE = getResString(rb, "E_MAIL_ATTACHMENT_OPEN_FAILURE");
		E_MAIL_DISK_FULL = getResString(rb, "E_MAIL_DISK_FULL");
		E_MAIL_FAILURE	= getResString(rb, "E_MAIL_FAILURE");
		E_MAIL_INSUFFICIENT_MEMORY = getResString(rb, "E_MAIL_INSUFFICIENT_MEMORY");
		E_MAIL_INVALID_MESSAGE = getResString(rb, "E_MAIL_INVALID_MESSAGE");
		E_MAIL_INVALID_SESSION = getResString(rb, "E_MAIL_INVALID_SESSION");
		E_MAIL_INVALID_RECIPS = getResString(rb, "E_MAIL_INVALID_RECIPS");
		E_MAIL_LOGIN_FAILURE = getResString(rb, "E_MAIL_LOGIN_FAILURE");
		E_MAIL_NETWORK_FAILURE = getResString(rb, "E_MAIL_NETWORK_FAILURE");
		E_MAIL_NOT_SUPPORTED = getResString(rb, "E_MAIL_NOT_SUPPORTED");
		E_MAIL_NO_MESSAGES = getResString(rb, "E_MAIL_NO_MESSAGES");
		E_MAIL_TEXT_TOO_LARGE = getResString(rb, "E_MAIL_TEXT_TOO_LARGE");
		E_MAIL_UNKNOWN_RECIPIENT = getResString(rb, "E_MAIL_UNKNOWN_RECIPIENT");
		E_MAIL_BAD_RECIPTYPE = getResString(rb, "E_MAIL_BAD_RECIPTYPE");
		E_MAIL_MESSAGE_IN_USE =  getResString(rb, "E_MAIL_MESSAGE_IN_USE");
		E_MAIL_TOO_MANY_RECIPIENTS = getResString(rb, "E_MAIL_TOO_MANY_RECIPIENTS");
		E_MAIL_DEFAULT = getResString(rb, "E_MAIL_DEFAULT");
		E_GET_IMAGING_PLANS = getResString(rb, "E_GET_IMAGING_PLANS");
		E_GET_IMAGE_FROM_SERVER = getResString(rb, "E_GET_IMAGE_FROM_SERVER");
		E_WRITE_IMAGE_FAILED = getResString(rb, "E_WRITE_IMAGE_FAILED");
		E_DELETE_IMAGE = getResString(rb, "E_DELETE_IMAGE");
		E_DELETE_STUDY = getResString(rb, "E_DELETE_STUDY");			
		E_DECODE_IMAGE = getResString(rb, "E_DECODE_IMAGE");
		E_REGENERATE_IMAGE = getResString(rb, "E_REGENERATE_IMAGE");
		E_UPDATE_IMAGE = getResString(rb, "E_UPDATE_IMAGE");
		E_DICOM_LOAD = getResString(rb, "E_DICOM_LOAD");
		E_DICOM_CHECK = getResString(rb, "E_DICOM_CHECK");
		E_DATABASE = getResString(rb, "E_DATABASE");
		E_IMPORT_DICOMDIR =	getResString(rb, "E_IMPORT_DICOMDIR");
		E_EXPORT_DICOMDIR = getResString(rb, "E_EXPORT_DICOMDIR");
		E_DICOMDIR_SOP_INSTANCE = getResString(rb, "E_DICOMDIR_SOP_INSTANCE");
		E_DICOMDIR_FILE_NOT_FOUND = getResString(rb, "E_DICOMDIR_FILE_NOT_FOUND");
		E_SAVE_DICOM_IMAGE = getResString(rb, "E_SAVE_DICOM_IMAGE");
		E_UNSUPPORTED_BIT_DEPTH = getResString(rb, "E_UNSUPPORTED_BIT_DEPTH");
		E_RETRIEVE_BEFORE_SELECTION = getResString(rb, "E_RETRIEVE_BEFORE_SELECTION");
		
		// Other
		TAB_GENERAL = getResString(rb, "TAB_GENERAL");
		TAB_DIAGNOSIS = getResString(rb, "TAB_DIAGNOSIS");
		
		// Print editor		 				
		MSG_PRINT_EDITOR_KEEP = getResString(rb, "MSG_PRINT_EDITOR_KEEP");
		MSG_PRINT_EDITOR_ADD_AGAIN = getResString(rb, "MSG_PRINT_EDITOR_ADD_AGAIN");
		MSG_PRINT_EDITOR_IMAGE_EXISTS = getResString(rb, "MSG_PRINT_EDITOR_IMAGE_EXISTS");
		MSG_PRINT_EDITOR_ARE_YOU_SURE = getResString(rb, "MSG_PRINT_EDITOR_ARE_YOU_SURE");
		MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT = getResString(rb, "MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT");
		MSG_PRINT_EDITOR_CENTER_HORIZONTALLY = getResString(rb, "MSG_PRINT_EDITOR_CENTER_HORIZONTALLY");
		MSG_PRINT_EDITOR_CENTER_VERTICALLY = getResString(rb, "MSG_PRINT_EDITOR_CENTER_VERTICALLY");
		MSG_PRINT_EDITOR_SCALE_TO_FIT = getResString(rb, "MSG_PRINT_EDITOR_SCALE_TO_FIT");	
		MSG_PRINT_EDITOR_SEND_TO_BACK = getResString(rb, "MSG_PRINT_EDITOR_SEND_TO_BACK");
		MSG_PRINT_EDITOR_BRING_TO_FRONT	= getResString(rb, "MSG_PRINT_EDITOR_BRING_TO_FRONT");
		MSG_PRINT_EDITOR_APPLY_CROP	= getResString(rb, "MSG_PRINT_EDITOR_APPLY_CROP");
		MSG_PRINT_EDITOR_RESET_CROP =	getResString(rb, "MSG_PRINT_EDITOR_RESET_CROP");		
		MSG_PRINT_EDITOR_PRINTING = getResString(rb, "MSG_PRINT_EDITOR_PRINTING");
		MSG_PRINT_EDITOR_RENDERING_PAGE = getResString(rb, "MSG_PRINT_EDITOR_RENDERING_PAGE");
		MSG_PRINT_EDITOR_NOT_CALIBRATED = getResString(rb, "MSG_PRINT_EDITOR_NOT_CALIBRATED");
		MSG_PRINT_EDITOR_SENDING_TO_PRINTER = getResString(rb, "MSG_PRINT_EDITOR_SENDING_TO_PRINTER");
		MSG_PRINT_EDITOR_EDIT_TEXT = getResString(rb, "MSG_PRINT_EDITOR_EDIT_TEXT");
		
		E_IMAGE_NOT_CALIBRATED = getResString(rb, "E_IMAGE_NOT_CALIBRATED");
		L_PRINT_EDITOR_SNAP_TO_AREA_EDGES = getResString(rb, "L_PRINT_EDITOR_SNAP_TO_AREA_EDGES");
		L_PRINT_EDITOR_SNAP_TO_OBJECT_EDGES = getResString(rb, "L_PRINT_EDITOR_SNAP_TO_OBJECT_EDGES");
		L_PRINT_EDITOR_POSITION_AND_SIZE = getResString(rb, "L_PRINT_EDITOR_POSITION_AND_SIZE");
		L_PRINT_EDITOR_IMAGE_BORDER	= getResString(rb, "L_PRINT_EDITOR_IMAGE_BORDER");
		L_PRINT_EDITOR_BACKGROUND_SHORT	= getResString(rb, "L_PRINT_EDITOR_BACKGROUND_SHORT");
		L_PRINT_EDITOR_FOREGROUND_SHORT = getResString(rb, "L_PRINT_EDITOR_FOREGROUND_SHORT");
		L_PRINT_EDITOR_WIDTH_SHORT = getResString(rb, "L_PRINT_EDITOR_WIDTH_SHORT");
		L_PRINT_EDITOR_HEIGHT_SHORT = getResString(rb, "L_PRINT_EDITOR_HEIGHT_SHORT");
		L_PRINT_EDITOR_RADIUS_SHORT = getResString(rb, "L_PRINT_EDITOR_RADIUS_SHORT");
		L_PRINT_EDITOR_NO_IMAGE_SELECTED = getResString(rb, "L_PRINT_EDITOR_NO_IMAGE_SELECTED");
		L_PRINT_EDITOR_RELATIVE_POSITION = getResString(rb, "L_PRINT_EDITOR_RELATIVE_POSITION");
		L_PRINT_EDITOR_TEXT_BOX	= getResString(rb, "L_PRINT_EDITOR_TEXT_BOX");
		L_PRINT_EDITOR_SHOW_TEXT_BOX = getResString(rb, "L_PRINT_EDITOR_SHOW_TEXT_BOX");	
		L_PRINT_EDITOR_SET_FOR_ALL_FIELDS = getResString(rb, "L_PRINT_EDITOR_SET_FOR_ALL_FIELDS");
		L_PRINT_EDITOR_FONT	= getResString(rb, "L_PRINT_EDITOR_FONT");
		L_PRINT_EDITOR_OPACITY = getResString(rb, "L_PRINT_EDITOR_OPACITY");
		L_PRINT_EDITOR_CONTENTS	= getResString(rb, "L_PRINT_EDITOR_CONTENTS");
		L_PRINT_EDITOR_CONTENT_ADD = getResString(rb, "L_PRINT_EDITOR_CONTENT_ADD");
		L_PRINT_EDITOR_CONTENT_DEL = getResString(rb, "L_PRINT_EDITOR_CONTENT_DEL");
		L_PRINT_EDITOR_CONTENT_UP = getResString(rb, "L_PRINT_EDITOR_CONTENT_UP");
		L_PRINT_EDITOR_CONTENT_DOWN = getResString(rb, "L_PRINT_EDITOR_CONTENT_DOWN");
		L_PRINT_EDITOR_KEEP = getResString(rb, "L_PRINT_EDITOR_KEEP");
		E_PRINT_EDITOR_PRINT_FAILED = getResString(rb, "E_PRINT_EDITOR_PRINT_FAILED");
		
		TIP_PRINT_EDITOR_ADD_TEXT_BOX = getResString(rb, "TIP_PRINT_EDITOR_ADD_TEXT_BOX");
		TIP_PRINT_EDITOR_IMAGE_X = getResString(rb, "TIP_PRINT_EDITOR_IMAGE_X");
		TIP_PRINT_EDITOR_IMAGE_Y = getResString(rb, "TIP_PRINT_EDITOR_IMAGE_Y");
		TIP_PRINT_EDITOR_IMAGE_WIDTH = getResString(rb, "TIP_PRINT_EDITOR_IMAGE_WIDTH");
		TIP_PRINT_EDITOR_IMAGE_HEIGHT = getResString(rb, "TIP_PRINT_EDITOR_IMAGE_HEIGHT");
		TIP_PRINT_EDITOR_IMAGE_BORDER_WIDTH	= getResString(rb, "TIP_PRINT_EDITOR_IMAGE_BORDER_WIDTH");
		TIP_PRINT_EDITOR_IMAGE_BORDER_HEIGHT = getResString(rb, "TIP_PRINT_EDITOR_IMAGE_BORDER_HEIGHT");
		TIP_PRINT_EDITOR_IMAGE_BORDER_RADIUS = getResString(rb, "TIP_PRINT_EDITOR_IMAGE_BORDER_RADIUS");
		TIP_PRINT_EDITOR_IMAGE_BORDER_FILL = getResString(rb, "TIP_PRINT_EDITOR_IMAGE_BORDER_FILL");
		TIP_PRINT_EDITOR_IMAGE_BORDER_EDGE = getResString(rb, "TIP_PRINT_EDITOR_IMAGE_BORDER_EDGE");				
		TIP_PRINT_EDITOR_APPLY_POS_FOR_ALL = getResString(rb, "TIP_PRINT_EDITOR_APPLY_POS_FOR_ALL");
		TIP_PRINT_EDITOR_SET_TEXT_BOX_POS = getResString(rb, "TIP_PRINT_EDITOR_SET_TEXT_BOX_POS");
		TIP_PRINT_EDITOR_ADD_IMPLANT_LIST = getResString(rb, "TIP_PRINT_EDITOR_ADD_IMPLANT_LIST");
		TIP_PRINT_EDITOR_ADD_DIAGNOSIS = getResString(rb, "TIP_PRINT_EDITOR_ADD_DIAGNOSIS");
		
				
		// TWAIN settings
		
		L_TWAIN_SETTINGS = getResString(rb, "L_TWAIN_SETTINGS");
		L_TWAIN_SELECT_INPUT_DIR = getResString(rb, "L_TWAIN_SELECT_INPUT_DIR");
		L_TWAIN_SELECT_ERROR_DIR = getResString(rb, "L_TWAIN_SELECT_ERROR_DIR");
		L_TWAIN_INPUT_DIR = getResString(rb, "L_TWAIN_INPUT_DIR");
		L_TWAIN_ERROR_DIR = getResString(rb, "L_TWAIN_ERROR_DIR");
		L_TWAIN_AUTO_IMPORT = getResString(rb, "L_TWAIN_AUTO_IMPORT");
		L_TWAIN_AUTO_IMPORT_SETTINGS = getResString(rb, "L_TWAIN_AUTO_IMPORT_SETTINGS");
		L_TWAIN_SELECT_SOURCE = getResString(rb, "L_TWAIN_SELECT_SOURCE");
		L_TWAIN_USE_AS_INTRACAM = getResString(rb, "L_TWAIN_USE_AS_INTRACAM");
		L_TWAIN_WAIT_FOR_CLOSE = getResString(rb, "L_TWAIN_WAIT_FOR_CLOSE");
		L_TWAIN_PREFER_MEMXFER = getResString(rb, "L_TWAIN_PREFER_MEMXFER");
		L_TWAIN_SHOW_LAUNCH_DIALOG = getResString(rb, "L_TWAIN_SHOW_LAUNCH_DIALOG");
		L_TWAIN_SHOW_IMPORT_DIALOG = getResString(rb, "L_TWAIN_SHOW_IMPORT_DIALOG");
		L_TWAIN_SOURCE_SETTINGS = getResString(rb, "L_TWAIN_SOURCE_SETTINGS");
		L_TWAIN_QUICKLAUNCH_ICON = getResString(rb, "L_TWAIN_QUICKLAUNCH_ICON");
		L_TWAIN_QUICKLAUNCH_TEXT = getResString(rb, "L_TWAIN_QUICKLAUNCH_TEXT");
		L_TWAIN_QUICKLAUNCH_TOOLTIP = getResString(rb, "L_TWAIN_QUICKLAUNCH_TOOLTIP");
		L_TWAIN_SOURCE_QUICK_LAUNCH = getResString(rb, "L_TWAIN_SOURCE_QUICK_LAUNCH");
		L_TWAIN_SHOW_QUICKLAUNCH = getResString(rb, "L_TWAIN_SHOW_QUICKLAUNCH");
		L_TWAIN_SELECT_QUICK_LAUNCH_ICON = getResString(rb, "L_TWAIN_SELECT_QUICK_LAUNCH_ICON");
		L_TWAIN_SETTING_NEEDS_RESTART = getResString(rb, "L_TWAIN_SETTING_NEEDS_RESTART");
		L_TWAIN_DEFAULT_SOURCE_NAME = getResString(rb, "L_TWAIN_DEFAULT_SOURCE_NAME");
		L_TWAIN_REMOVE_SETTINGS = getResString(rb, "L_TWAIN_REMOVE_SETTINGS");
		L_TWAIN_REMOVE_SETTINGS_TOOLTIP = getResString(rb, "L_TWAIN_REMOVE_SETTINGS_TOOLTIP");
		L_TWAIN_USE_STUDY = getResString(rb, "L_TWAIN_USE_STUDY");
		L_TWAIN_DONT_USE_STUDY = getResString(rb, "L_TWAIN_DONT_USE_STUDY");
		L_TWAIN_SELECT_STUDY_MODE = getResString(rb, "L_TWAIN_SELECT_STUDY_MODE");
		L_TWAIN_STUDY_CONFIRMATION = getResString(rb, "L_TWAIN_STUDY_CONFIRMATION");
		
		// The TWAIN and scanner message sets match key for key: EXTERNAL_CALLED, PLEASE_CLOSE,
		// STILL_RUNNING, CONFIRM_ABORT, TRYING_ABORT, WARNING1 and WARNING2. They are still
		// separate entries, so a wording change meant for both devices must be made in both sets.
		MSG_TWAIN_EXTERNAL_CALLED =	getResString(rb, "MSG_TWAIN_EXTERNAL_CALLED");
		MSG_TWAIN_PLEASE_CLOSE = getResString(rb, "MSG_TWAIN_PLEASE_CLOSE");
		MSG_TWAIN_STILL_RUNNING = getResString(rb, "MSG_TWAIN_STILL_RUNNING");
		MSG_TWAIN_CONFIRM_ABORT = getResString(rb, "MSG_TWAIN_CONFIRM_ABORT");
		MSG_TWAIN_TRYING_ABORT = getResString(rb, "MSG_TWAIN_TRYING_ABORT");
		MSG_TWAIN_SCANNED_IMAGES_WARNING1 = getResString(rb, "MSG_TWAIN_SCANNED_IMAGES_WARNING1");		
		MSG_TWAIN_SCANNED_IMAGES_WARNING2 = getResString(rb, "MSG_TWAIN_SCANNED_IMAGES_WARNING2");

		MSG_PROSCANNER_EXTERNAL_CALLED = getResString(rb, "MSG_PROSCANNER_EXTERNAL_CALLED");
		MSG_PROSCANNER_PLEASE_CLOSE = getResString(rb, "MSG_PROSCANNER_PLEASE_CLOSE");
		MSG_PROSCANNER_STILL_RUNNING = getResString(rb, "MSG_PROSCANNER_STILL_RUNNING");
		MSG_PROSCANNER_CONFIRM_ABORT = getResString(rb, "MSG_PROSCANNER_CONFIRM_ABORT");
		MSG_PROSCANNER_TRYING_ABORT = getResString(rb, "MSG_PROSCANNER_TRYING_ABORT");
		MSG_PROSCANNER_SCANNED_IMAGES_WARNING1 = getResString(rb, "MSG_PROSCANNER_SCANNED_IMAGES_WARNING1");		
		MSG_PROSCANNER_SCANNED_IMAGES_WARNING2 = getResString(rb, "MSG_PROSCANNER_SCANNED_IMAGES_WARNING2");
		// The _2 scanner has two texts about unsaved scans that have no TWAIN counterpart.
		MSG_PROSCANNER_2_UNSAVED_SCANS = getResString(rb, "MSG_PROSCANNER_2_UNSAVED_SCANS");		
		MSG_PROSCANNER_2_UNSAVED_SCANS_TITLE = getResString(rb, "MSG_PROSCANNER_2_UNSAVED_SCANS_TITLE");
		
		L_EXP_FILETYPE = getResString(rb, "L_EXP_FILETYPE");
		L_EXP_DPI = getResString(rb, "L_EXP_DPI");
		// The five export type labels are numbered 1 to 5 in their keys. This class gives the
		// numbers no meaning, so any code that picks one by index must keep its own mapping in
		// line with these names.
		L_EXP_TYPE_1 = getResString(rb, "L_EXP_TYPE_1");
		L_EXP_TYPE_2 = getResString(rb, "L_EXP_TYPE_2");
		L_EXP_TYPE_3 = getResString(rb, "L_EXP_TYPE_3");
		L_EXP_TYPE_4 = getResString(rb, "L_EXP_TYPE_4");
		L_EXP_TYPE_5 = getResString(rb, "L_EXP_TYPE_5");
		L_ANONYMIZE_DICOM_FILE = getResString(rb, "L_ANONYMIZE_DICOM_FILE");
		L_CREATE_INFO_FILE = getResString(rb, "L_CREATE_INFO_FILE");
		L_BURN_INFO_TO_IMAGE = getResString(rb, "L_BURN_INFO_TO_IMAGE");
		L_EXPORT_IMAGE_AND_VIEWER_TO_ISO = getResString(rb, "L_EXPORT_IMAGE_AND_VIEWER_TO_ISO");
		L_BURN_IMAGE_AND_VIEWER_TO_CD = getResString(rb, "L_BURN_IMAGE_AND_VIEWER_TO_CD");
		L_SEND_EMAIL_IMAGE =  getResString(rb, "L_SEND_EMAIL_IMAGE");
		L_REGENERATE_DICOM_HEADERS = getResString(rb, "L_REGENERATE_DICOM_HEADERS");


		MSG_PRINT_EDITOR_EXPORTING = getResString(rb, "MSG_PRINT_EDITOR_EXPORTING");
		MSG_PRINT_EDITOR_WRITING_TO_FILE = getResString(rb, "MSG_PRINT_EDITOR_WRITING_TO_FILE");
		
		L_REPROCESS_LATEST = getResString(rb, "L_REPROCESS_LATEST");
		L_REPROCESS_CHOOSE = getResString(rb, "L_REPROCESS_CHOOSE");
		L_REPROCESS_CALL_DIDAPI = getResString(rb, "L_REPROCESS_CALL_DIDAPI");
		L_REPROCESS_TURN_OFF = getResString(rb, "L_REPROCESS_TURN_OFF");
		
		MSG_REPROCESSING_ON = getResString(rb, "MSG_REPROCESSING_ON");
		MSG_REPROCESSING_TITLE = getResString(rb, "MSG_REPROCESSING_TITLE");
		MSG_REPROCESSING_ERROR = getResString(rb, "MSG_REPROCESSING_ERROR");
		MSG_REPROCESSING_LAUNCH_ERROR = getResString(rb, "MSG_REPROCESSING_LAUNCH_ERROR");
		
		L_DICOM_FILM_ORIENTATION  = getResString(rb, "L_DICOM_FILM_ORIENTATION");
		L_DICOM_FILM_SIZE = getResString(rb, "L_DICOM_FILM_SIZE");
		L_DICOM_MAGNIFICATION = getResString(rb, "L_DICOM_MAGNIFICATION");
		L_DICOM_MAGNIFICATION_NOT_USED = getResString(rb, "L_DICOM_MAGNIFICATION_NOT_USED");
		L_DICOM_INCLUDE_MARGINS = getResString(rb, "L_DICOM_INCLUDE_MARGINS");
		
		// Intracam error messages
		E_INTRACAM_ERR_CREATE_FILTER_GRAPH = getResString(rb, "E_INTRACAM_ERR_CREATE_FILTER_GRAPH");
		E_INTRACAM_ERR_DEVICE_DRIVER_NOT_FOUND = getResString(rb, "E_INTRACAM_ERR_DEVICE_DRIVER_NOT_FOUND");
		E_INTRACAM_ERR_DEVICE_NOT_FOUND = getResString(rb, "E_INTRACAM_ERR_DEVICE_NOT_FOUND");
		E_INTRACAM_ERR_DLL_NOT_FOUND = getResString(rb, "E_INTRACAM_ERR_DLL_NOT_FOUND");
		E_INTRACAM_ERR_SET_MEDIA_TYPE = getResString(rb, "E_INTRACAM_ERR_SET_MEDIA_TYPE");
		E_INTRACAM_ERR_CONNECT_CAPTURE_PIN = getResString(rb, "E_INTRACAM_ERR_CONNECT_CAPTURE_PIN");
		E_INTRACAM_ERR_SET_GRABBER_IN_GRAPH	 = getResString(rb, "E_INTRACAM_ERR_SET_GRABBER_IN_GRAPH");
		E_INTRACAM_ERR_RENDER_OUTPUT_PIN = getResString(rb, "E_INTRACAM_ERR_RENDER_OUTPUT_PIN");
		E_INTRACAM_ERR_SET_MEDIA_INPUT = getResString(rb, "E_INTRACAM_ERR_SET_MEDIA_INPUT");
		E_INTRACAM_ERR_GET_VIDEO_WINDOW = getResString(rb, "E_INTRACAM_ERR_GET_VIDEO_WINDOW");
		L_INTRACAM_ERR = getResString(rb, "L_INTRACAM_ERR");
		E_MSG_LAUNCH_TARGET_UNDEFINED = getResString(rb, "E_MSG_LAUNCH_TARGET_UNDEFINED");
		E_MSG_FAILED_TO_FIND_DEVICE = getResString(rb, "E_MSG_FAILED_TO_FIND_DEVICE");
		// Didapi error messages
		T_DIDAPI_ERROR = getResString(rb, "T_DIDAPI_ERROR");
		T_DIDAPI_WARNING = getResString(rb, "T_DIDAPI_WARNING");
		// The code that this label goes with is not part of the text, since getResString receives
		// no value to insert.
		L_DIDAPI_CODE = getResString(rb, "L_DIDAPI_CODE");
		MSG_DIDAPI_NOT_AVAILABLE = getResString(rb, "MSG_DIDAPI_NOT_AVAILABLE");
		// Each E_MSG_DIDAPI_ entry is one fixed text, and there is no table here from a device
		// code to a message. Adding a device error text therefore means declaring a field,
		// assigning it here with its key and adding the bundle entry.
		E_MSG_DIDAPI_DEV_NOT_PRESENT = getResString(rb, "E_MSG_DIDAPI_DEV_NOT_PRESENT");
		E_MSG_DIDAPI_NOT_INITIALIZED = getResString(rb, "E_MSG_DIDAPI_NOT_INITIALIZED");
		E_MSG_DIDAPI_OS_ERROR = getResString(rb, "E_MSG_DIDAPI_OS_ERROR");
		E_MSG_DIDAPI_GRAB_TIMEOUT = getResString(rb, "E_MSG_DIDAPI_GRAB_TIMEOUT");
		E_MSG_DIDAPI_TRANSFER_ERROR = getResString(rb, "E_MSG_DIDAPI_TRANSFER_ERROR");
		E_MSG_DIDAPI_GRAB_NOT_READY	= getResString(rb, "E_MSG_DIDAPI_GRAB_NOT_READY");
		E_MSG_DIDAPI_GRAB_BUSY = getResString(rb, "E_MSG_DIDAPI_GRAB_BUSY");
		E_MSG_DIDAPI_GRAB_DONE = getResString(rb, "E_MSG_DIDAPI_GRAB_DONE");
		E_MSG_DIDAPI_BAD_PARAM_INDEX = getResString(rb, "E_MSG_DIDAPI_BAD_PARAM_INDEX");
		E_MSG_DIDAPI_BAD_PARAM_VALUE = getResString(rb, "E_MSG_DIDAPI_BAD_PARAM_VALUE");
		E_MSG_DIDAPI_BAD_PARAM_OPERATION = getResString(rb, "E_MSG_DIDAPI_BAD_PARAM_OPERATION");
		E_MSG_DIDAPI_ROI_OUT_OF_BOUNDS = getResString(rb, "E_MSG_DIDAPI_ROI_OUT_OF_BOUNDS");
		E_MSG_DIDAPI_DEV_NOT_CALIBRATED = getResString(rb, "E_MSG_DIDAPI_DEV_NOT_CALIBRATED");
		E_MSG_DIDAPI_CALIB_FAILURE = getResString(rb, "E_MSG_DIDAPI_CALIB_FAILURE");
		E_MSG_DIDAPI_FILE_NOT_OPENED = getResString(rb, "E_MSG_DIDAPI_FILE_NOT_OPENED");
		E_MSG_DIDAPI_FILE_WRITE_FAILURE	= getResString(rb, "E_MSG_DIDAPI_FILE_WRITE_FAILURE");
		E_MSG_DIDAPI_HW_NOT_PRESENT = getResString(rb, "E_MSG_DIDAPI_HW_NOT_PRESENT");
		E_MSG_DIDAPI_BAD_MODE = getResString(rb, "E_MSG_DIDAPI_BAD_MODE");
		E_MSG_DIDAPI_BAD_PROG = getResString(rb, "E_MSG_DIDAPI_BAD_PROG");
		E_MSG_DIDAPI_IMAGE_UNFINISHED = getResString(rb, "E_MSG_DIDAPI_IMAGE_UNFINISHED");
		E_MSG_DIDAPI_OUT_OF_MEMORY = getResString(rb, "E_MSG_DIDAPI_OUT_OF_MEMORY");
		E_MSG_DIDAPI_MISSING_TEMP_DIR  = getResString(rb, "E_MSG_DIDAPI_MISSING_TEMP_DIR");
		E_MSG_DIDAPI_NO_IMAGE_DATA = getResString(rb, "E_MSG_DIDAPI_NO_IMAGE_DATA");
		E_MSG_DIDAPI_WARNING_OLD_CAL_FILE = getResString(rb, "E_MSG_DIDAPI_WARNING_OLD_CAL_FILE");
		E_MSG_DIDAPI_INCORRECT_PASSWORD = getResString(rb, "E_MSG_DIDAPI_INCORRECT_PASSWORD");
		E_MSG_DIDAPI_PAN_SENSOR_NOT_CONNECTED = getResString(rb, "E_MSG_DIDAPI_PAN_SENSOR_NOT_CONNECTED");
		E_MSG_DIDAPI_CEPH_SENSOR_NOT_CONNECTED = getResString(rb, "E_MSG_DIDAPI_CEPH_SENSOR_NOT_CONNECTED");
		E_MSG_DIDAPI_PC_COMM_DISABLED_IN_XRAY = getResString(rb, "E_MSG_DIDAPI_PC_COMM_DISABLED_IN_XRAY");
		E_MSG_DIDAPI_UNABLE_TO_RESOLVE_HOST_NAME = getResString(rb, "E_MSG_DIDAPI_UNABLE_TO_RESOLVE_HOST_NAME");
		E_MSG_DIDAPI_UNABLE_TO_MAKE_TCP_CONNECTION = getResString(rb, "E_MSG_DIDAPI_UNABLE_TO_MAKE_TCP_CONNECTION");
		E_MSG_DIDAPI_CONNECTION_TO_SENSOR_IS_BAD = getResString(rb, "E_MSG_DIDAPI_CONNECTION_TO_SENSOR_IS_BAD");
		E_MSG_DIDAPI_BUFFER_TOO_SMALL_PARAMS = getResString(rb, "E_MSG_DIDAPI_BUFFER_TOO_SMALL_PARAMS");
		E_MSG_DIDAPI_BUFFER_TOO_SMALL_STRINGDATA = getResString(rb, "E_MSG_DIDAPI_BUFFER_TOO_SMALL_STRINGDATA");
		E_MSG_DIDAPI_VALUE_NOT_AVAILABLE = getResString(rb, "E_MSG_DIDAPI_VALUE_NOT_AVAILABLE");
		E_MSG_DIDAPI_CANNOT_SET_PARAMETER = getResString(rb, "E_MSG_DIDAPI_CANNOT_SET_PARAMETER");
		E_MSG_DIDAPI_DEVICE_NOT_SELECTED = getResString(rb, "E_MSG_DIDAPI_DEVICE_NOT_SELECTED");
		E_MSG_DIDAPI_INVALID_PARAMETER_VALUE = getResString(rb, "E_MSG_DIDAPI_INVALID_PARAMETER_VALUE");
		E_MSG_DIDAPI_X_RAY_NOT_WORKING_PROPERLY = getResString(rb, "E_MSG_DIDAPI_X_RAY_NOT_WORKING_PROPERLY");
		E_MSG_DIDAPI_XRAY_BUSY = getResString(rb, "E_MSG_DIDAPI_XRAY_BUSY");		
		// The L_TB_ keys are split into families by the second part of the name (PE, H, 3DH, V).
		// Each key is distinct, so zoom-in, for example, exists separately as L_ZOOM_IN and
		// L_TB_PE_ZOOM_IN and can be worded differently.
		L_TB_PE_PRINT = getResString(rb, "L_TB_PE_PRINT");					
		L_TB_PE_PAGE_SETUP = getResString(rb, "L_TB_PE_PAGE_SETUP");	
		L_TB_PE_EXPORT = getResString(rb, "L_TB_PE_EXPORT");		
		L_TB_PE_BROWSER = getResString(rb, "L_TB_PE_BROWSER");					
		L_TB_PE_ADD_TEXT_BOX = getResString(rb, "L_TB_PE_ADD_TEXT_BOX");	
		L_TB_PE_ADJUST_CROP = getResString(rb, "L_TB_PE_ADJUST_CROP");		
		L_TB_PE_SHOW_ANNOTATIONS = getResString(rb, "L_TB_PE_SHOW_ANNOTATIONS");					
		L_TB_PE_SHOW_MEASUREMENTS = getResString(rb, "L_TB_PE_SHOW_MEASUREMENTS");	
		L_TB_PE_SAVE_TEMPLATE = getResString(rb, "L_TB_PE_SAVE_TEMPLATE");		
		L_TB_PE_SELECT_TEMPLATE = getResString(rb, "L_TB_PE_SELECT_TEMPLATE");					
		L_TB_PE_DELETE_TEMPLATE = getResString(rb, "L_TB_PE_DELETE_TEMPLATE");	
		L_TB_PE_ZOOM_IN = getResString(rb, "L_TB_PE_ZOOM_IN");		
		L_TB_PE_ZOOM_OUT = getResString(rb, "L_TB_PE_ZOOM_OUT");					
		L_TB_PE_ZOOM_FIT = getResString(rb, "L_TB_PE_ZOOM_FIT");	
		L_TB_H_PAN_EXP = getResString(rb, "L_TB_H_PAN_EXP");		
		L_TB_H_CEPH_EXP = getResString(rb, "L_TB_H_CEPH_EXP");					
		L_TB_H_INTRA_STUDY = getResString(rb, "L_TB_H_INTRA_STUDY");
		L_TB_H_INTRA_EXP = getResString(rb, "L_TB_H_INTRA_EXP");
		L_TB_H_INTRA_PSP = getResString(rb, "L_TB_H_INTRA_PSP");
		L_TB_H_INTRA_CAM = getResString(rb, "L_TB_H_INTRA_CAM");
		L_TB_H_SOLANNA_VISION = getResString(rb, "L_TB_H_SOLANNA_VISION");
		L_TB_H_TWAIN_SETUP = getResString(rb, "L_TB_H_TWAIN_SETUP");					
		L_TB_H_TWAIN_CAPTURE = getResString(rb, "L_TB_H_TWAIN_CAPTURE");	
		L_TB_H_IMPORT_IMAGE = getResString(rb, "L_TB_H_IMPORT_IMAGE");		
		L_TB_H_DICOM_IMPORT = getResString(rb, "L_TB_H_DICOM_IMPORT");					
		L_TB_H_DICOMDIR_IMPORT = getResString(rb, "L_TB_H_DICOMDIR_IMPORT");	
		L_TB_H_NEW_STUDY = getResString(rb, "L_TB_H_NEW_STUDY");		
		L_TB_H_IMAGE_BROWSER = getResString(rb, "L_TB_H_IMAGE_BROWSER");					
		L_TB_H_SET_LAYOUT = getResString(rb, "L_TB_H_SET_LAYOUT");		
		L_TB_H_CLOSE_ALL = getResString(rb, "L_TB_H_CLOSE_ALL");		
		L_TB_H_EXPORT_IMAGE = getResString(rb, "L_TB_H_EXPORT_IMAGE");					
		L_TB_H_DICOM_EXPORT = getResString(rb, "L_TB_H_DICOM_EXPORT");	
		L_TB_H_DICOMDIR_EXPORT = getResString(rb, "L_TB_H_DICOMDIR_EXPORT");		
		L_TB_H_CLOUD_EXPORT = getResString(rb, "L_TB_H_CLOUD_EXPORT");					
		L_TB_H_CLOUD_IMPORT = getResString(rb, "L_TB_H_CLOUD_IMPORT");
		L_TB_H_DDX_EXPORT = getResString(rb, "L_TB_H_DDX_EXPORT");
		L_TB_H_PEARL_LAUNCH = getResString(rb, "L_TB_H_PEARL_LAUNCH");	
		L_TB_H_PRINT_EDITOR = getResString(rb, "L_TB_H_PRINT_EDITOR");		
		L_TB_H_DICOM_PRINT = getResString(rb, "L_TB_H_DICOM_PRINT");					
		L_TB_H_DICOM_STORAGE = getResString(rb, "L_TB_H_DICOM_STORAGE");	
		L_TB_H_LAUNCH = getResString(rb, "L_TB_H_LAUNCH");		
		L_TB_H_PRINT_SETUP = getResString(rb, "L_TB_H_PRINT_SETUP");					
		L_TB_H_PRINT = getResString(rb, "L_TB_H_PRINT");		
		L_TB_3DH_CAPTURE = getResString(rb, "L_TB_3DH_CAPTURE");					
		L_TB_3DH_ARTEFACT_REMOVAL = getResString(rb, "L_TB_3DH_ARTEFACT_REMOVAL");	
		L_TB_3DH_STITCHING = getResString(rb, "L_TB_3DH_STITCHING");		
		L_TB_3DH_IMPORT_RAW = getResString(rb, "L_TB_3DH_IMPORT_RAW");					
		L_TB_3DH_IMPORT_MF = getResString(rb, "L_TB_3DH_IMPORT_MF");	
		L_TB_3DH_IMPORT_SF = getResString(rb, "L_TB_3DH_IMPORT_SF");		
		L_TB_3DH_EXPORT = getResString(rb, "L_TB_3DH_EXPORT");					
		L_TB_3DH_PRINT_EDITOR = getResString(rb, "L_TB_3DH_PRINT_EDITOR");	
		L_TB_3DH_DICOM_PRINT = getResString(rb, "L_TB_3DH_DICOM_PRINT");		
		L_TB_3DH_DICOM_STORAGE = getResString(rb, "L_TB_3DH_DICOM_STORAGE");					
		L_TB_3DH_LAUNCH = getResString(rb, "L_TB_3DH_LAUNCH");		
		L_TB_3DH_EXPORT_PLAN_STL = getResString(rb, "L_TB_3DH_EXPORT_PLAN_STL");					
		L_TB_3DH_PROMODEL = getResString(rb, "L_TB_3DH_PROMODEL");	
		L_TB_3DH_ADJUST_LEVELS = getResString(rb, "L_TB_3DH_ADJUST_LEVELS");		
		L_TB_3DH_SAVE_2D_VIEW = getResString(rb, "L_TB_3DH_SAVE_2D_VIEW");					
		L_TB_3DH_MEASURE_LENGTH = getResString(rb, "L_TB_3DH_MEASURE_LENGTH");	
		L_TB_3DH_MEASURE_ANGLE = getResString(rb, "L_TB_3DH_MEASURE_ANGLE");		
		L_TB_3DH_SAVE_VIEW = getResString(rb, "L_TB_3DH_SAVE_VIEW");					
		L_TB_3DH_SELECT_VIEW = getResString(rb, "L_TB_3DH_SELECT_VIEW");	
		L_TB_3DH_DELETE_VIEW = getResString(rb, "L_TB_3DH_DELETE_VIEW");		
		L_TB_3DH_RESET_VIEW = getResString(rb, "L_TB_3DH_RESET_VIEW");					
		L_TB_3DH_SHOW_ANNOS = getResString(rb, "L_TB_3DH_SHOW_ANNOS");	
		L_TB_3DH_ZOOM_MODE = getResString(rb, "L_TB_3DH_ZOOM_MODE");		
		L_TB_3DH_PROPERTIES = getResString(rb, "L_TB_3DH_PROPERTIES");					
		L_TB_3DH_INACTIVATE = getResString(rb, "L_TB_3DH_INACTIVATE");	
		L_TB_3DH_DICOM_OPEN = getResString(rb, "L_TB_3DH_DICOM_OPEN");		
		L_TB_3DH_DICOMDIR_OPEN = getResString(rb, "L_TB_3DH_DICOMDIR_OPEN");					
		// The group labels are numbered per family: L_TB_PE_G1 to G5, L_TB_H_G0 to G6, L_TB_V_G1
		// to G5 and L_TB_3DH_G1 to G5. Only the H family starts at 0 and has seven entries, so
		// code that loops over one family can't assume another family has the same range.
		L_TB_PE_G1 = getResString(rb, "L_TB_PE_G1");	
		L_TB_PE_G2 = getResString(rb, "L_TB_PE_G2");		
		L_TB_PE_G3 = getResString(rb, "L_TB_PE_G3");					
		L_TB_PE_G4 = getResString(rb, "L_TB_PE_G4");	
		L_TB_PE_G5 = getResString(rb, "L_TB_PE_G5");		
		L_TB_H_G0 = getResString(rb, "L_TB_H_G0");					
		L_TB_H_G1 = getResString(rb, "L_TB_H_G1");	
		L_TB_H_G2 = getResString(rb, "L_TB_H_G2");		
		L_TB_H_G3 = getResString(rb, "L_TB_H_G3");					
		L_TB_H_G4 = getResString(rb, "L_TB_H_G4");	
		L_TB_H_G5 = getResString(rb, "L_TB_H_G5");		
		L_TB_H_G6 = getResString(rb, "L_TB_H_G6");					
		L_TB_H_DDX_KEYS = getResString(rb, "L_TB_H_DDX_KEYS");	
		L_TB_H_PSO_KEYS = getResString(rb, "L_TB_H_PSO_KEYS");		
		L_TB_H_PSO_AUTHENTICATION = getResString(rb, "L_TB_H_PSO_AUTHENTICATION");					
		L_TB_H_PSO_PERMISSIONS = getResString(rb, "L_TB_H_PSO_PERMISSIONS");	
		L_TB_H_PSO_ERRORS_AT_PROCESSING = getResString(rb, "L_TB_H_PSO_ERRORS_AT_PROCESSING");		
		L_TB_H_PSO_ERRORS_NON_SUPPORTED = getResString(rb, "L_TB_H_PSO_ERRORS_NON_SUPPORTED");					
		L_TB_H_PSO_WAITING = getResString(rb, "L_TB_H_PSO_WAITING");	
		L_TB_H_PSO_CLOSE_WAITING = getResString(rb, "L_TB_H_PSO_CLOSE_WAITING");		
		L_TB_H_PSO_ALREADY_REQUESTED = getResString(rb, "L_TB_H_PSO_ALREADY_REQUESTED");					
		L_TB_H_PSO_WRONG_IMAGE_TYPE = getResString(rb, "L_TB_H_PSO_WRONG_IMAGE_TYPE");	
		L_TB_H_PSO_TOO_OLD_IMAGE = getResString(rb, "L_TB_H_PSO_TOO_OLD_IMAGE");		
		L_TB_H_PSO_REJECTED_BY = getResString(rb, "L_TB_H_PSO_REJECTED_BY");					
		L_TB_V_G1 = getResString(rb, "L_TB_V_G1");	
		L_TB_V_G2 = getResString(rb, "L_TB_V_G2");		
		L_TB_V_G3 = getResString(rb, "L_TB_V_G3");					
		L_TB_V_G4 = getResString(rb, "L_TB_V_G4");	
		L_TB_V_G5 = getResString(rb, "L_TB_V_G5");		
		L_TB_3DH_G1 = getResString(rb, "L_TB_3DH_G1");					
		L_TB_3DH_G2 = getResString(rb, "L_TB_3DH_G2");	
		L_TB_3DH_G3 = getResString(rb, "L_TB_3DH_G3");		
		L_TB_3DH_G4 = getResString(rb, "L_TB_3DH_G4");					
		L_TB_3DH_G5 = getResString(rb, "L_TB_3DH_G5");	

		
		// These TIP_ texts parallel many L_TB_H_ labels above, for example TIP_IMPORT_DICOM beside
		// L_TB_H_DICOM_IMPORT. The key names are not built from one another, so no rule derives
		// one key from the other.
		TIP_IMPORT = getResString(rb, "TIP_IMPORT");					
		TIP_IMPORT_DICOM = getResString(rb, "TIP_IMPORT_DICOM");	
		TIP_IMPORT_DICOMDIR = getResString(rb, "TIP_IMPORT_DICOMDIR");		
		TIP_NEW_STUDY = getResString(rb, "TIP_NEW_STUDY");					
		TIP_IMAGE_BROWSER = getResString(rb, "TIP_IMAGE_BROWSER");	
		TIP_SET_LAYOUT = getResString(rb, "TIP_SET_LAYOUT");		
		TIP_EXPORT = getResString(rb, "TIP_EXPORT");					
		TIP_EXPORT_DICOM = getResString(rb, "TIP_EXPORT_DICOM");	
		TIP_EXPORT_DICOMDIR = getResString(rb, "TIP_EXPORT_DICOMDIR");		
		TIP_EXPORT_CLOUD = getResString(rb, "TIP_EXPORT_CLOUD");					
		TIP_EXPORT_DDX = getResString(rb, "TIP_EXPORT_DDX");
		TIP_PEARL_LAUNCH = getResString(rb, "TIP_PEARL_LAUNCH");	
		TIP_PRINT_EDITOR = getResString(rb, "TIP_PRINT_EDITOR");		
		TIP_DICOM_PRINT_EDITOR = getResString(rb, "TIP_DICOM_PRINT_EDITOR");					
		TIP_DICOM_STORAGE = getResString(rb, "TIP_DICOM_STORAGE");	
		TIP_LAUNCH_APP = getResString(rb, "TIP_LAUNCH_APP");		
		TIP_EXPORT_PLAN_STL = getResString(rb, "TIP_EXPORT_PLAN_STL");	
		
		
		L_SMARTPANS_CALCULATED = getResString(rb, "L_SMARTPANS_CALCULATED");
		L_ERROR_RETRIEVING = getResString(rb, "L_ERROR_RETRIEVING");
		L_SMARTPAN_LAYERS = getResString(rb, "L_SMARTPAN_LAYERS");
		L_ADJUST_SMARTPAN_LAYER = getResString(rb, "L_ADJUST_SMARTPAN_LAYER");
		L_RETRIEVING_SMARTPAN_LAYERS = getResString(rb, "L_RETRIEVING_SMARTPAN_LAYERS");
		L_SMARTPAN_READY = getResString(rb, "L_SMARTPAN_READY");
		L_INITIALIZING_EXPOSURE = getResString(rb, "L_INITIALIZING_EXPOSURE");
		L_INITIALIZING_CONNECTION = getResString(rb, "L_INITIALIZING_CONNECTION");
		L_SAVING_IMAGE_TO_DATABASE = getResString(rb, "L_SAVING_IMAGE_TO_DATABASE");
		
		L_WAITING_FOR_READY = getResString(rb, "L_WAITING_FOR_READY");
		L_WAITING_FOR_EXPOSURE = getResString(rb, "L_WAITING_FOR_EXPOSURE");
		L_WAITING_FOR_SCAN = getResString(rb, "L_WAITING_FOR_SCAN");
		L_READY_FOR_SCANNING = getResString(rb, "L_READY_FOR_SCANNING");
		L_WAITING_FOR_RFID = getResString(rb, "L_WAITING_FOR_RFID");
		L_LOADING_CALS = getResString(rb, "L_LOADING_CALS");
		L_WAITING_RETAKE = getResString(rb, "L_WAITING_RETAKE");
		L_ALL_IMAGES_SCANNED = getResString(rb, "L_ALL_IMAGES_SCANNED");
		L_PROSCANNER_APPLICATION_CLOSED = getResString(rb, "L_PROSCANNER_APPLICATION_CLOSED");

		L_SCANNED_IMAGES = getResString(rb, "L_SCANNED_IMAGES");
		L_BROWSER_DATES =	getResString(rb, "L_BROWSER_DATES");
		L_BROWSER_NO_IMAGES =	getResString(rb, "L_BROWSER_NO_IMAGES");
		L_BROWSER_CATEGORIES = getResString(rb, "L_BROWSER_CATEGORIES");
		L_BROWSER_ALL_IMAGES = getResString(rb, "L_BROWSER_ALL_IMAGES");
		L_BROWSER_GRID = getResString(rb, "L_BROWSER_GRID");
		L_BROWSER_FILMSTRIP = getResString(rb, "L_BROWSER_FILMSTRIP");
		L_BROWSER_ADD_COMMENT = getResString(rb, "L_BROWSER_ADD_COMMENT");
		// The singular and plural image counts are separate keys. No count reaches getResString,
		// so the caller decides which form to show and adds the number.
		L_BROWSER_COUNT_IMAGE =	getResString(rb, "L_BROWSER_COUNT_IMAGE");
		L_BROWSER_COUNT_IMAGES = getResString(rb, "L_BROWSER_COUNT_IMAGES");
		L_BROWSER_SETTINGS = getResString(rb, "L_BROWSER_SETTINGS");
		L_BROWSER_PREVIOUS = getResString(rb, "L_BROWSER_PREVIOUS");
		L_BROWSER_NEXT = getResString(rb, "L_BROWSER_NEXT");
		L_BROWSER_COL_THUMBNAIL	= getResString(rb, "L_BROWSER_COL_THUMBNAIL");
		L_BROWSER_COL_EXPOSURE_DATE	= getResString(rb, "L_BROWSER_COL_EXPOSURE_DATE");
		L_BROWSER_COL_UPDATED_DATE = getResString(rb, "L_BROWSER_COL_UPDATED_DATE");
		L_BROWSER_COL_COMMENT = getResString(rb, "L_BROWSER_COL_COMMENT");
		L_BROWSER_COL_TOOTH_SITES = getResString(rb, "L_BROWSER_COL_TOOTH_SITES");
		L_BROWSER_COL_EVALUATION = getResString(rb, "L_BROWSER_COL_EVALUATION");
		L_BROWSER_COL_DIAGNOSIS	= getResString(rb, "L_BROWSER_COL_DIAGNOSIS");
		
		// Each paper size gets its own label, beside a custom one. Only the texts live here; no
		// page dimensions are stored in this class.
		L_PRINT_PAGE_SETUP_PORTRAIT = getResString(rb, "L_PRINT_PAGE_SETUP_PORTRAIT");
		L_PRINT_PAGE_SETUP_LANDSCAPE = getResString(rb, "L_PRINT_PAGE_SETUP_LANDSCAPE");
		L_PRINT_PAGE_SETUP_HEADER = getResString(rb, "L_PRINT_PAGE_SETUP_HEADER");
		L_PRINT_PAGE_SETUP_FOOTER = getResString(rb, "L_PRINT_PAGE_SETUP_FOOTER");
		L_PRINT_PAGE_SETUP_PAGE_CUSTOM	= getResString(rb, "L_PRINT_PAGE_SETUP_PAGE_CUSTOM");
		L_PRINT_PAGE_SETUP_PAGE_A3 = getResString(rb, "L_PRINT_PAGE_SETUP_PAGE_A3");
		L_PRINT_PAGE_SETUP_PAGE_A4 = getResString(rb, "L_PRINT_PAGE_SETUP_PAGE_A4");
		L_PRINT_PAGE_SETUP_PAGE_A5 = getResString(rb, "L_PRINT_PAGE_SETUP_PAGE_A5");
		L_PRINT_PAGE_SETUP_PAGE_B4 = getResString(rb, "L_PRINT_PAGE_SETUP_PAGE_B4");
		L_PRINT_PAGE_SETUP_PAGE_LEGAL =	getResString(rb, "L_PRINT_PAGE_SETUP_PAGE_LEGAL");
		L_PRINT_PAGE_SETUP_PAGE_LETTER = getResString(rb, "L_PRINT_PAGE_SETUP_PAGE_LETTER");
		L_PRINT_PAGE_SETUP_PAGE_EXECUTIVE =	getResString(rb, "L_PRINT_PAGE_SETUP_PAGE_EXECUTIVE");
		L_PRINT_PAGE_SETUP_VISIBLE = getResString(rb, "L_PRINT_PAGE_SETUP_VISIBLE");
		L_PRINT_PAGE_SETUP_SHOW_HEADER = getResString(rb, "L_PRINT_PAGE_SETUP_SHOW_HEADER");
		L_PRINT_PAGE_SETUP_SHOW_FOOTER = getResString(rb, "L_PRINT_PAGE_SETUP_SHOW_FOOTER");
		L_PRINT_PAGE_SETUP_EDITABLE = getResString(rb, "L_PRINT_PAGE_SETUP_EDITABLE");
		L_PRINT_PAGE_SETUP_RESET = getResString(rb, "L_PRINT_PAGE_SETUP_RESET");
		L_PRINT_PAGE_SETUP_RESET_HEADER = getResString(rb, "L_PRINT_PAGE_SETUP_RESET_HEADER");
		L_PRINT_PAGE_SETUP_HEIGHT = getResString(rb, "L_PRINT_PAGE_SETUP_HEIGHT");
		L_PRINT_PAGE_SETUP_RESET_FOOTER = getResString(rb, "L_PRINT_PAGE_SETUP_RESET_FOOTER");
		L_PRINT_PAGE_SETUP_TOP_MARGIN =	getResString(rb, "L_PRINT_PAGE_SETUP_TOP_MARGIN");
		L_PRINT_PAGE_SETUP_BOTTOM_MARGIN = getResString(rb, "L_PRINT_PAGE_SETUP_BOTTOM_MARGIN");
		L_PRINT_PAGE_SETUP_LEFT_MARGIN = getResString(rb, "L_PRINT_PAGE_SETUP_LEFT_MARGIN");
		L_PRINT_PAGE_SETUP_RIGHT_MARGIN = getResString(rb, "L_PRINT_PAGE_SETUP_RIGHT_MARGIN");
		L_PRINT_PAGE_SETUP_MARGINS = getResString(rb, "L_PRINT_PAGE_SETUP_MARGINS");
		L_PRINT_PAGE_SETUP_ORIENTATION = getResString(rb, "L_PRINT_PAGE_SETUP_ORIENTATION");
		L_PRINT_PAGE_SETUP_PAGE_SIZE = getResString(rb, "L_PRINT_PAGE_SETUP_PAGE_SIZE");
		L_PRINT_PAGE_SETUP_CUSTOM_PAGE_WIDTH = getResString(rb, "L_PRINT_PAGE_SETUP_CUSTOM_PAGE_WIDTH");
		L_PRINT_PAGE_SETUP_CUSTOM_PAGE_HEIGHT = getResString(rb, "L_PRINT_PAGE_SETUP_CUSTOM_PAGE_HEIGHT");
		
		E_LOADING_DIDAPI = getResString(rb, "E_LOADING_DIDAPI");
		E_MSG_LOADING_DIDAPI = getResString(rb, "E_MSG_LOADING_DIDAPI");
		E_MSG_DIDAPI_REMOVE_3D_SENSOR =  getResString(rb, "E_MSG_DIDAPI_REMOVE_3D_SENSOR");
		E_MSG_DIDAPI_TOO_OLD_DEVICE_SW = getResString(rb, "E_MSG_DIDAPI_TOO_OLD_DEVICE_SW");
		E_LOADING_PMII = getResString(rb, "E_LOADING_PMII");
		E_MSG_LOADING_PMII = getResString(rb, "E_MSG_LOADING_PMII");
		
		L_GENERATING_SMARTPAN = getResString(rb, "L_GENERATING_SMARTPAN");
		L_CANCEL_EXPOSURE = getResString(rb, "L_CANCEL_EXPOSURE");
		MSG_CANCEL_EXPOSURE = getResString(rb, "MSG_CANCEL_EXPOSURE");
		
		// The print editor field labels cover image, patient, logo, page and slice values. Each is
		// fetched as fixed text, and the values shown next to these labels are not known at load
		// time, so they can't be part of these strings.
		L_PRINT_EDITOR_LABEL_FREE_TEXT = getResString(rb, "L_PRINT_EDITOR_LABEL_FREE_TEXT");
		L_PRINT_EDITOR_LABEL_IMG_DATE = getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_DATE");
		L_PRINT_EDITOR_LABEL_IMG_TIME =  getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_TIME");
		L_PRINT_EDITOR_LABEL_IMG_EXP_KV = getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_EXP_KV");
		L_PRINT_EDITOR_LABEL_IMG_EXP_MA =  getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_EXP_MA");
		L_PRINT_EDITOR_LABEL_IMG_EXP_TIME =  getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_EXP_TIME");
		L_PRINT_EDITOR_LABEL_IMG_EXP_DAP =  getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_EXP_DAP");
		L_PRINT_EDITOR_LABEL_IMG_SCALE = getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_SCALE");
		L_PRINT_EDITOR_LABEL_IMG_COMMENT = getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_COMMENT");
		L_PRINT_EDITOR_LABEL_IMG_EVAL = getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_EVAL");
		L_PRINT_EDITOR_LABEL_IMG_DIAGNOSIS =  getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_DIAGNOSIS");
		L_PRINT_EDITOR_LABEL_IMG_TEETH =  getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_TEETH");
		L_PRINT_EDITOR_LABEL_PAT_NAME =  getResString(rb, "L_PRINT_EDITOR_LABEL_PAT_NAME");
		L_PRINT_EDITOR_LABEL_PAT_ID =  getResString(rb, "L_PRINT_EDITOR_LABEL_PAT_ID");
		L_PRINT_EDITOR_LABEL_PAT_DOB =  getResString(rb, "L_PRINT_EDITOR_LABEL_PAT_DOB");
		L_PRINT_EDITOR_LABEL_LOGO_1 = getResString(rb, "L_PRINT_EDITOR_LABEL_LOGO_1");
		L_PRINT_EDITOR_LABEL_LOGO_2 =  getResString(rb, "L_PRINT_EDITOR_LABEL_LOGO_2");
		L_PRINT_EDITOR_LABEL_LOGO_3 =  getResString(rb, "L_PRINT_EDITOR_LABEL_LOGO_3");
		L_PRINT_EDITOR_LABEL_RULER =  getResString(rb, "L_PRINT_EDITOR_LABEL_RULER");
		L_PRINT_EDITOR_LABEL_PRINT_DATE =  getResString(rb, "L_PRINT_EDITOR_LABEL_PRINT_DATE");
		L_PRINT_EDITOR_LABEL_PRINT_TIME =  getResString(rb, "L_PRINT_EDITOR_LABEL_PRINT_TIME");
		L_PRINT_EDITOR_LABEL_PAT_AGE =  getResString(rb, "L_PRINT_EDITOR_LABEL_PAT_AGE");
		L_PRINT_EDITOR_LABEL_PAT_SEX =  getResString(rb, "L_PRINT_EDITOR_LABEL_PAT_SEX");
		L_PRINT_EDITOR_LABEL_PAT_ACCESSION =  getResString(rb, "L_PRINT_EDITOR_LABEL_PAT_ACCESSION");
		L_PRINT_EDITOR_LABEL_CUR_PAGE =  getResString(rb, "L_PRINT_EDITOR_LABEL_CUR_PAGE");
		L_PRINT_EDITOR_LABEL_NO_OF_PAGES =  getResString(rb, "L_PRINT_EDITOR_LABEL_NO_OF_PAGES");
		L_PRINT_EDITOR_LABEL_IMG_TYPE =  getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_TYPE");
		L_PRINT_EDITOR_LABEL_SLICE_THICKNESS =  getResString(rb, "L_PRINT_EDITOR_LABEL_SLICE_THICKNESS");
		L_PRINT_EDITOR_LABEL_SLICE_DISTANCE =  getResString(rb, "L_PRINT_EDITOR_LABEL_SLICE_DISTANCE");
		L_PRINT_EDITOR_LABEL_SCALE  =  getResString(rb, "L_PRINT_EDITOR_LABEL_SCALE");
		
		L_PRINT_EDITOR_SEND_TO_PAGE = getResString(rb, "L_PRINT_EDITOR_SEND_TO_PAGE");
		L_PRINT_EDITOR_COPY_TO_PAGE = getResString(rb, "L_PRINT_EDITOR_COPY_TO_PAGE");
		L_PRINT_EDITOR_EDIT_FREE_TEXT = getResString(rb, "L_PRINT_EDITOR_EDIT_FREE_TEXT");
		L_PRINT_EDITOR_TEXTBOX = getResString(rb, "L_PRINT_EDITOR_TEXTBOX");
		L_PRINT_EDITOR_NO_IMAGE_SELECT = getResString(rb, "L_PRINT_EDITOR_NO_IMAGE_SELECT");
		L_PRINT_EDITOR_SLOT = getResString(rb, "L_PRINT_EDITOR_SLOT");
		
		L_PRINT_EDITOR_PAGE_THUMBNAILS =  getResString(rb, "L_PRINT_EDITOR_PAGE_THUMBNAILS");
		TIP_PRINT_EDITOR_SHOW_PAGE_THUMBNAILS =  getResString(rb, "TIP_PRINT_EDITOR_SHOW_PAGE_THUMBNAILS");
		L_PRINT_EDITOR_SAVE_AS_DEFAULT_TEMPLATE = getResString(rb, "L_PRINT_EDITOR_SAVE_AS_DEFAULT_TEMPLATE");
		L_PRINT_EDITOR_SAVE_AS_NAMED_TEMPLATE = getResString(rb, "L_PRINT_EDITOR_SAVE_AS_NAMED_TEMPLATE");
		L_PRINT_EDITOR_ENTER_NAME_FOR_TEMPLATE = getResString(rb, "L_PRINT_EDITOR_ENTER_NAME_FOR_TEMPLATE");
		L_PRINT_EDITOR_ADD_NEW_PAGE = getResString(rb, "L_PRINT_EDITOR_ADD_NEW_PAGE");
		TIP_PRINT_EDITOR_ADD_NEW_PAGE = getResString(rb, "TIP_PRINT_EDITOR_ADD_NEW_PAGE");
		L_PRINT_EDITOR_NEXT_PAGE =  getResString(rb, "L_PRINT_EDITOR_NEXT_PAGE");
		TIP_PRINT_EDITOR_NEXT_PAGE =  getResString(rb, "TIP_PRINT_EDITOR_NEXT_PAGE");
		L_PRINT_EDITOR_PREV_PAGE =  getResString(rb, "L_PRINT_EDITOR_PREV_PAGE");
		TIP_PRINT_EDITOR_PREV_PAGE =  getResString(rb, "TIP_PRINT_EDITOR_PREV_PAGE");
		L_PRINT_EDITOR_SAVE_PRINT =  getResString(rb, "L_PRINT_EDITOR_SAVE_PRINT");
		TIP_PRINT_EDITOR_SAVE_PRINT =  getResString(rb, "TIP_PRINT_EDITOR_SAVE_PRINT");
		L_PRINT_EDITOR_CLOSE =  getResString(rb, "L_PRINT_EDITOR_CLOSE");
		L_PRINT_EDITOR_PAGE =  getResString(rb, "L_PRINT_EDITOR_PAGE");
		L_PRINT_EDITOR_SCALE_IMAGE_WITH_SLOT =  getResString(rb, "L_PRINT_EDITOR_SCALE_IMAGE_WITH_SLOT");
		L_PRINT_EDITOR_PAGES =  getResString(rb, "L_PRINT_EDITOR_PAGES");
		L_PRINT_EDITOR_REMOVE_PAGE_FROM_LAYOUT =  getResString(rb, "L_PRINT_EDITOR_REMOVE_PAGE_FROM_LAYOUT");
		// MSG_PRINT_EDITOR_REMOVE_PAGE sits between two L_ keys with similar names,
		// L_PRINT_EDITOR_REMOVE_PAGE_FROM_LAYOUT and L_PRINT_EDITOR_REMOVE_PAGE. All three are
		// distinct entries, so changing one leaves the others as they were.
		MSG_PRINT_EDITOR_REMOVE_PAGE = getResString(rb, "MSG_PRINT_EDITOR_REMOVE_PAGE");
		L_PRINT_EDITOR_REMOVE_PAGE =  getResString(rb, "L_PRINT_EDITOR_REMOVE_PAGE");
		MSG_PRINT_EDITOR_NO_IMAGE_TO_PRINT =  getResString(rb, "MSG_PRINT_EDITOR_NO_IMAGE_TO_PRINT");
		L_PRINT_EDITOR_TEMPLATE_DELETE =  getResString(rb, "L_PRINT_EDITOR_TEMPLATE_DELETE");
		L_PRINT_EDITOR_TEMPLATE_SELECT =  getResString(rb, "L_PRINT_EDITOR_TEMPLATE_SELECT");
		MSG_PRINT_EDITOR_TEMPLATE_DELETE =  getResString(rb, "MSG_PRINT_EDITOR_TEMPLATE_DELETE");
		MSG_PRINT_EDITOR_TEMPLATE_EXISTS =  getResString(rb, "MSG_PRINT_EDITOR_TEMPLATE_EXISTS");
		MSG_PRINT_EDITOR_REPLACE_TEMPLATE =  getResString(rb, "MSG_PRINT_EDITOR_REPLACE_TEMPLATE");
		MSG_PRINT_EDITOR_DOUBLE_CLICK_TO_EDIT = getResString(rb, "MSG_PRINT_EDITOR_DOUBLE_CLICK_TO_EDIT");
		MSG_PRINT_EDITOR_NO_IMPLANTS_IN_IMAGE =  getResString(rb, "MSG_PRINT_EDITOR_NO_IMPLANTS_IN_IMAGE");
		MSG_PRINT_EDITOR_IMPLANT_LIST_NAME =  getResString(rb, "MSG_PRINT_EDITOR_IMPLANT_LIST_NAME");
		MSG_PRINT_EDITOR_IMPLANT_LIST_COLOR =  getResString(rb, "MSG_PRINT_EDITOR_IMPLANT_LIST_COLOR");
		MSG_PRINT_EDITOR_IMPLANT_LIST_LENGTH_MM =  getResString(rb, "MSG_PRINT_EDITOR_IMPLANT_LIST_LENGTH_MM");
		MSG_PRINT_EDITOR_IMPLANT_LIST_DIAMETER_MM =  getResString(rb, "MSG_PRINT_EDITOR_IMPLANT_LIST_DIAMETER_MM");
		MSG_PRINT_EDITOR_IMPLANT_LIST_MODEL =  getResString(rb, "MSG_PRINT_EDITOR_IMPLANT_LIST_MODEL");
		MSG_PRINT_EDITOR_IMPLANT_LIST_PRODUCT =  getResString(rb, "MSG_PRINT_EDITOR_IMPLANT_LIST_PRODUCT");
		MSG_PRINT_EDITOR_IMPLANT_LIST_MANUFACTURER =  getResString(rb, "MSG_PRINT_EDITOR_IMPLANT_LIST_MANUFACTURER");
		MSG_PRINT_EDITOR_NO_DIAGNOSIS_IN_IMAGE =  getResString(rb, "MSG_PRINT_EDITOR_NO_DIAGNOSIS_IN_IMAGE");
		MSG_PRINT_EDITOR_SAVE_PRINTOUT  =  getResString(rb, "MSG_PRINT_EDITOR_SAVE_PRINTOUT");
		L_PRINT_EDITOR_SAVE_PRINTOUT  =  getResString(rb, "L_PRINT_EDITOR_SAVE_PRINTOUT");
		E_PRINT_EDITOR_SAVE_PRINTOUT =  getResString(rb, "E_PRINT_EDITOR_SAVE_PRINTOUT");
		L_PRINT_EDITOR_ADD_EMPTY_PAGE =  getResString(rb, "L_PRINT_EDITOR_ADD_EMPTY_PAGE");
		L_PRINT_EDITOR_ADD_COPY_PAGE = getResString(rb, "L_PRINT_EDITOR_ADD_COPY_PAGE");
		
		L_SELECT_PRINTER_AE = getResString(rb, "L_SELECT_PRINTER_AE");
		ERR_NO_PRINTER_AE_DEFINED = getResString(rb, "ERR_NO_PRINTER_AE_DEFINED");
		MSG_NO_PRINTER_AE_DEFINED = getResString(rb, "MSG_NO_PRINTER_AE_DEFINED");
			
		L_TWAIN_SCANNING_STARTED = getResString(rb, "L_TWAIN_SCANNING_STARTED");
		MSG_TWAIN_SCANNING_STARTED = getResString(rb, "MSG_TWAIN_SCANNING_STARTED");
		MSG_PROX_CONNECTION_STATUS = getResString(rb, "MSG_PROX_CONNECTION_STATUS");
		L_PRO_SCANNING_STARTED = getResString(rb, "L_PRO_SCANNING_STARTED");
		MSG_PRO_SCANNING_STARTED = getResString(rb, "MSG_PRO_SCANNING_STARTED");
		
		TIP_INTRA_NAVIGATOR = getResString(rb, "TIP_INTRA_NAVIGATOR");
		
		// The sort option labels use indexed keys L_BROWSER_SORT_0 to L_BROWSER_SORT_3, starting
		// at 0, unlike the export types, which start at 1. Code that picks one by number has to
		// follow this 0-based naming.
		L_BROWSER_ALL_IMAGES_TABLE_FORMAT = getResString(rb, "L_BROWSER_ALL_IMAGES_TABLE_FORMAT");
		L_BROWSER_CAROUSEL = getResString(rb, "L_BROWSER_CAROUSEL");
		L_BROWSER_SORT = getResString(rb, "L_BROWSER_SORT");
		L_BROWSER_SORT_0 = getResString(rb, "L_BROWSER_SORT_0");
		L_BROWSER_SORT_1 = getResString(rb, "L_BROWSER_SORT_1");
		L_BROWSER_SORT_2 = getResString(rb, "L_BROWSER_SORT_2");
		L_BROWSER_SORT_3 = getResString(rb, "L_BROWSER_SORT_3");
		L_BROWSER_DEFAULT_VIEW = getResString(rb, "L_BROWSER_DEFAULT_VIEW");
		L_BROWSER_FIRST_GRID = getResString(rb, "L_BROWSER_FIRST_GRID");
		L_BROWSER_FIRST_FILMSTRIP = getResString(rb, "L_BROWSER_FIRST_FILMSTRIP");
		L_BROWSER_FIRST_CAROUSEL = getResString(rb, "L_BROWSER_FIRST_CAROUSEL");
		L_BROWSER_OPTIONS = getResString(rb, "L_BROWSER_OPTIONS");
		L_BROWSER_SHOW = getResString(rb, "L_BROWSER_SHOW");
		L_BROWSER_EXPOSURE_DATE = getResString(rb, "L_BROWSER_EXPOSURE_DATE");
		L_BROWSER_UPDATED_DATE = getResString(rb, "L_BROWSER_UPDATED_DATE");
		L_BROWSER_IMAGE_COMMENT = getResString(rb, "L_BROWSER_IMAGE_COMMENT");
		L_BROWSER_TOOTH_SITES = getResString(rb, "L_BROWSER_TOOTH_SITES");
		L_BROWSER_INTRAORAL_NAVIGATOR = getResString(rb, "L_BROWSER_INTRAORAL_NAVIGATOR");
		L_BROWSER_DIVIDE_INTRAORAL = getResString(rb, "L_BROWSER_DIVIDE_INTRAORAL");
		L_BROWSER_CLOSE_ON_DOUBLE_CLICK = getResString(rb, "L_BROWSER_CLOSE_ON_DOUBLE_CLICK");
		L_BROWSER_EVALUATION = getResString(rb, "L_BROWSER_EVALUATION");
		L_BROWSER_VIEW = getResString(rb, "L_BROWSER_VIEW");
		L_BROWSER_HIDE_PROPERTIES = getResString(rb, "L_BROWSER_HIDE_PROPERTIES");
		L_BROWSER_SHOW_PROPERTIES = getResString(rb, "L_BROWSER_SHOW_PROPERTIES");
		L_BROWSER_RESET_TO_DEFAULTS = getResString(rb, "L_BROWSER_RESET_TO_DEFAULTS");
		L_BROWSER_LAST_UPDATED = getResString(rb, "L_BROWSER_LAST_UPDATED");
		
		L_PRINT_EDITOR_LABEL_PAT_SSN =  getResString(rb, "L_PRINT_EDITOR_LABEL_PAT_SSN");

		// The inactivation question is split into two keys, IMAGES1 and IMAGES2. They are kept
		// apart here, and any text joined with them is added by the caller.
		Q_INACTIVATE_IMAGES1 = getResString(rb, "Q_INACTIVATE_IMAGES1");
		Q_INACTIVATE_IMAGES2 = getResString(rb, "Q_INACTIVATE_IMAGES2");
		
		L_IMAGE_MOVED_TO = getResString(rb, "L_IMAGE_MOVED_TO");
		E_MOVE_IMAGE = getResString(rb, "E_MOVE_IMAGE");
		
		L_LOADING_IMAGES = getResString(rb, "L_LOADING_IMAGES");
		Q_CONTINUE_IMPORTING_IMAGES = getResString(rb, "Q_CONTINUE_IMPORTING_IMAGES");
		
		L_IMPORT_PREVIEW = getResString(rb, "L_IMPORT_PREVIEW");
		L_IMPORT_NO_PREVIEW_AVAILABLE = getResString(rb, "L_IMPORT_NO_PREVIEW_AVAILABLE");
		L_IMPORT_LOADING_PREVIEW = getResString(rb, "L_IMPORT_LOADING_PREVIEW");
		L_IMPORT_IMAGE_INFORMATION = getResString(rb, "L_IMPORT_IMAGE_INFORMATION");
		
		L_SELECT_TEMPLATE = getResString(rb, "L_SELECT_TEMPLATE");
		L_SELECT_STUDY_OR_TEMPLATE = getResString(rb, "L_SELECT_STUDY_OR_TEMPLATE");
		L_MOVED_IMAGES_ARE_IN_STUDIES = getResString(rb, "L_MOVED_IMAGES_ARE_IN_STUDIES");

		E_TWAIN_FAILED = getResString(rb, "E_TWAIN_FAILED");
		E_PROSCANNER_FAILED = getResString(rb, "E_PROSCANNER_FAILED");
		
		L_DICOM_STORAGE_SENDING = getResString(rb, "L_DICOM_STORAGE_SENDING");
		L_DICOM_STORAGE_IN_PROGRESS = getResString(rb, "L_DICOM_STORAGE_IN_PROGRESS");
		L_DICOM_STORAGE_SELECT_AE = getResString(rb, "L_DICOM_STORAGE_SELECT_AE");
		E_DICOM_STORAGE_OPEN_IMAGES = getResString(rb, "E_DICOM_STORAGE_OPEN_IMAGES");
		E_LAUNCH_OPEN_IMAGES = getResString(rb, "E_LAUNCH_OPEN_IMAGES");
		E_LAUNCH_ONLY_SINGLE = getResString(rb, "E_LAUNCH_ONLY_SINGLE");
		E_UPGRADE_JAVA = getResString(rb, "E_UPGRADE_JAVA");
		
		SELECT_SINGLE_IMG = getResString(rb, "SELECT_SINGLE_IMG");
		
		L_FINDINGS = getResString(rb, "L_FINDINGS");
		L_DENTAL_FINDINGS = getResString(rb, "L_DENTAL_FINDINGS");
		L_RADIOLOGICAL_FINDINGS = getResString(rb, "L_RADIOLOGICAL_FINDINGS");
		L_ODONTOGRAM = getResString(rb, "L_ODONTOGRAM");
		L_ADD_MOUTH_GRAPHICS = getResString(rb, "L_ADD_MOUTH_GRAPHICS");
		L_ADD_FREE_TEXT = getResString(rb, "L_ADD_FREE_TEXT");
		L_APPROVE = getResString(rb, "L_APPROVE");
		L_REQUEST = getResString(rb, "L_REQUEST");
		L_RETAKE = getResString(rb, "L_RETAKE");
		L_INTERPRETATION = getResString(rb, "L_INTERPRETATION");
		L_EVALUATION = getResString(rb, "L_EVALUATION");
		
		L_SHOW_ALL_IMGS = getResString(rb, "L_SHOW_ALL_IMGS");
		L_CREATE_GROUP = getResString(rb, "L_CREATE_GROUP");
		
		TT_OPEN_FINDINGS_DLG = getResString(rb, "TT_OPEN_FINDINGS_DLG");
		
		MSG_YOU_SELECTED_CUR_PATIENT = getResString(rb, "MSG_YOU_SELECTED_CUR_PATIENT");
		MSG_IMG_MOVED_TO = getResString(rb, "MSG_IMG_MOVED_TO");
		
		L_USE_NORMAL_PREPROCESSING = getResString(rb, "L_USE_NORMAL_PREPROCESSING");
		L_USE_CUSTOM_PREPROCESSING = getResString(rb, "L_USE_CUSTOM_PREPROCESSING");
		L_PRESETS = getResString(rb, "L_PRESETS");
		
		// The cloud case labels use mixed-case field names. Bundle keys are case-sensitive, so the
		// bundle must contain each key in exactly this case.
		L_CloudCasePatientName = getResString(rb, "L_CloudCasePatientName");
		L_CloudCaseURL = getResString(rb, "L_CloudCaseURL");
		L_CloudCaseName = getResString(rb, "L_CloudCaseName");
		L_CloudCaseCreateDate = getResString(rb, "L_CloudCaseCreateDate");
		L_CloudCaseCreateTime = getResString(rb, "L_CloudCaseCreateTime");
		L_CloudCaseDownloadDate = getResString(rb, "L_CloudCaseDownloadDate");
		L_CloudCaseDownloadTime = getResString(rb, "L_CloudCaseDownloadTime");
		L_CloudCaseStatus = getResString(rb, "L_CloudCaseStatus");
		L_CloudCaseFileSize = getResString(rb, "L_CloudCaseFileSize");
		// Here the field name and the key differ: this field reads L_CloudCaseRecEmail, and the
		// next line reads L_CloudCaseSendEmail. Searching the bundle by field name will miss these
		// two entries, and renaming the field does not change the key.
		L_CloudCaseReceiverEmail = getResString(rb, "L_CloudCaseRecEmail");
		L_CloudCaseSenderEmail = getResString(rb, "L_CloudCaseSendEmail");
		L_CloudCaseNotes = getResString(rb, "L_CloudCaseNotes");
		L_CloudCaseFileType = getResString(rb, "L_CloudCaseFileType");
		L_CloudContainerName = getResString(rb, "L_CloudContainerName");
		L_CloudCasePW = getResString(rb, "L_CloudCasePW");
		
		L_DDXAccountId = getResString(rb, "L_DDXAccountId");
		L_DDXAppRegName = getResString(rb, "L_DDXAppRegName");
		L_DDXAccountRole = getResString(rb, "L_DDXAccountRole");
		L_DDXAccountSubdomain = getResString(rb, "L_DDXAccountSubdomain");
		L_DDXAccountName = getResString(rb, "L_DDXAccountName");
		L_DDXAccountAddress = getResString(rb, "L_DDXAccountAddress");
		L_DDXAccountZipcode = getResString(rb, "L_DDXAccountZipcode");
		L_DDXAccountCity = getResString(rb, "L_DDXAccountCity");
		L_DDXAccountState = getResString(rb, "L_DDXAccountState");
		L_DDXAccountCountry = getResString(rb, "L_DDXAccountCountry");
		L_DDXAccountTelephone = getResString(rb, "L_DDXAccountTelephone");
		L_DDXAccountEmail = getResString(rb, "L_DDXAccountEmail");
		L_DDXAccountTimezone = getResString(rb, "L_DDXAccountTimezone");
		L_DDXAccountPractice_status = getResString(rb, "L_DDXAccountPractice_status");

		L_DDXCaseImport = getResString(rb, "L_DDXCaseImport");
		L_DDXCasesLabel = getResString(rb, "L_DDXCasesLabel");
		L_DDXCaseFiles = getResString(rb, "L_DDXCaseFiles");
		L_DDXCaseId = getResString(rb, "L_DDXCaseId");
		L_DDXCaseLabId = getResString(rb, "L_DDXCaseLabId");
		L_DDXCaseLabName = getResString(rb, "L_DDXCaseLabName");
		L_DDXCasePracticeId = getResString(rb, "L_DDXCasePracticeId");
		L_DDXCaseAddDate = getResString(rb, "L_DDXCaseAddDate");
		L_DDXCaseUpdateDate = getResString(rb, "L_DDXCaseUpdateDate");
		L_DDXCaseCancelledDate = getResString(rb, "L_DDXCaseCancelledDate");
		L_DDXCaseCancelledBy = getResString(rb, "L_DDXCaseCancelledBy");
		L_DDXCasePatientAppointmentDate = getResString(rb, "L_DDXCasePatientAppointmentDate");
		L_DDXCaseStatus = getResString(rb, "L_DDXCaseStatus");
		L_DDXCasePatientExternalId = getResString(rb, "L_DDXCasePatientExternalId");
		L_DDXCasePatientName = getResString(rb, "L_DDXCasePatientName");
		L_DDXCaseFileNums = getResString(rb, "L_DDXCaseFileNums");
		
		Q_CANCEL_DDXSEND = getResString(rb, "Q_CANCEL_DDXSEND");
		Q_DELETE_DDXSEND = getResString(rb, "Q_DELETE_DDXSEND");
		Q_DOWNLOAD_DDXSEND = getResString(rb, "Q_DOWNLOAD_DDXSEND");
		
		MSG_NO_IMAGES = getResString(rb, "MSG_NO_IMAGES");
		
		L_CEPH_MODULE = getResString(rb, "L_CEPH_MODULE");
		TIP_CEPH_MODULE = getResString(rb, "TIP_CEPH_MODULE");
		MSG_CEPH_MODULE_LAUNCHED = getResString(rb, "MSG_CEPH_MODULE_LAUNCHED");		
		L_CEPH_MODULE_RUNNING = getResString(rb, "L_CEPH_MODULE_RUNNING");
		L_CEPH_TRACING_FILES_FOUND = getResString(rb, "L_CEPH_TRACING_FILES_FOUND");
		MSG_CEPH_RESCUE_FILES = getResString(rb, "MSG_CEPH_RESCUE_FILES");
		E_CEPH_FILES_NOT_RESCUED = getResString(rb, "E_CEPH_FILES_NOT_RESCUED");		
		// The abort confirmation comes from two keys, ABORT1 and ABORT2, held in separate fields;
		// nothing here joins them.
		MSG_CEPH_MODULE_CONFIRM_ABORT1 = getResString(rb, "MSG_CEPH_MODULE_CONFIRM_ABORT1");
		MSG_CEPH_MODULE_CONFIRM_ABORT2 = getResString(rb, "MSG_CEPH_MODULE_CONFIRM_ABORT2");
		L_CEPH_MODULE_ERROR = getResString(rb, "L_CEPH_MODULE_ERROR");
		E_CEPH_PROCESS_ENDED = getResString(rb, "E_CEPH_PROCESS_ENDED");
		E_CEPH_PROCESS_ENDED_BY_USER = getResString(rb, "E_CEPH_PROCESS_ENDED_BY_USER");
		MSG_PROCESSING_CEPH_FILES = getResString(rb, "MSG_PROCESSING_CEPH_FILES");
		L_CEPH_MODULE_STARTING = getResString(rb, "L_CEPH_MODULE_STARTING");
		MSG_CEPH_MODULE_STARTING = getResString(rb, "MSG_CEPH_MODULE_STARTING");
		MSG_NO_AVAILABLE_CEPH_LICENSES = getResString(rb, "MSG_NO_AVAILABLE_CEPH_LICENSES");
		MSG_CEPH_CONFIRM_ABORT_LAUNCH = getResString(rb, "MSG_CEPH_CONFIRM_ABORT_LAUNCH");
		E_CEPH_MODULE_ERROR_IN_INITIALIZATION = getResString(rb, "E_CEPH_MODULE_ERROR_IN_INITIALIZATION");
		L_CEPH_NEW_ANALYSIS_TYPES = getResString(rb, "L_CEPH_NEW_ANALYSIS_TYPES");
		// The new-analysis-types message is split under two keys, a first part and a remainder.
		// Any text placed between them is added by the caller.
		MSG_CEPH_NEW_ANALYSIS_TYPES_FIRST_PART = getResString(rb, "MSG_CEPH_NEW_ANALYSIS_TYPES_FIRST_PART");
		MSG_CEPH_NEW_ANALYSIS_TYPES_REMAINDER = getResString(rb, "MSG_CEPH_NEW_ANALYSIS_TYPES_REMAINDER");
		L_DELETE_ABUTMENT = getResString(rb, "L_DELETE_ABUTMENT");
		L_DELETE_SLEEVE = getResString(rb, "L_DELETE_SLEEVE");
		L_DELETE_BOTH = getResString(rb, "L_DELETE_BOTH");
		L_UNITE = getResString(rb, "L_UNITE");
		L_ATTACH = getResString(rb, "L_ATTACH");
		
		// L_SLICE_UNIT_MM is a separate text from the thickness and distance labels; this class
		// does not attach the unit to them.
		L_SLICE_THICKNESS = getResString(rb, "L_SLICE_THICKNESS");
		L_SLICE_DISTANCE = getResString(rb, "L_SLICE_DISTANCE");
		L_SLICE_UNIT_MM = getResString(rb, "L_SLICE_UNIT_MM");
		
		MSG_GRAYSCALE_ONLY = getResString(rb, "MSG_GRAYSCALE_ONLY");
		
		L_PARTITION_IMAGE = getResString(rb, "L_PARTITION_IMAGE");
		TIP_PARTITION_IMAGE = getResString(rb, "TIP_PARTITION_IMAGE");	
		L_PARTITION_LINK = getResString(rb, "L_PARTITION_LINK");
		L_PARTITION_HZOOM = getResString(rb, "L_PARTITION_HZOOM");
		L_PARTITION_VZOOM = getResString(rb, "L_PARTITION_VZOOM");
		L_PARTITION_ZOOM = getResString(rb, "L_PARTITION_ZOOM");
		L_PARTITION_HOVERLAP = getResString(rb, "L_PARTITION_HOVERLAP");
		L_PARTITION_VOVERLAP = getResString(rb, "L_PARTITION_VOVERLAP");
		L_PARTITION_OVERLAP = getResString(rb, "L_PARTITION_OVERLAP");
		L_PARTITION_MOVE_TEMPLATE = getResString(rb, "L_PARTITION_MOVE_TEMPLATE");
		L_PARTITION_SET_DEFAULTS = getResString(rb, "L_PARTITION_SET_DEFAULTS");
		MSG_PARTITION_IMAGE = getResString(rb, "MSG_PARTITION_IMAGE");
		E_PARTITION_OPEN_ONLY_ONE_IMAGE = getResString(rb, "E_PARTITION_OPEN_ONLY_ONE_IMAGE");
		
		E_FREE_REGION_GROW_DRAWING_PREVENT = getResString(rb, "E_FREE_REGION_GROW_DRAWING_PREVENT");
		
		L_ABUTMENT_EDITOR = getResString(rb, "L_ABUTMENT_EDITOR");
		M_SELECT_IMPLANT_FOR_ABUTMENT_EDITOR = getResString(rb, "M_SELECT_IMPLANT_FOR_ABUTMENT_EDITOR");
		L_3D_PREVIEW = getResString(rb, "L_3D_PREVIEW");
		M_CLOSE_AND_DISCARD = getResString(rb, "M_CLOSE_AND_DISCARD");
		M_DISCARD_CHANGES = getResString(rb, "M_DISCARD_CHANGES");
		
		L_COLLAR_DIAMETER =  getResString(rb, "L_COLLAR_DIAMETER");
		L_TILT_ANGLE = getResString(rb, "L_TILT_ANGLE");
		
		L_UPDATE_EXISTING = getResString(rb, "L_UPDATE_EXISTING");
		
		MSG_VALUES_1_OR_MORE = getResString(rb, "MSG_VALUES_1_OR_MORE");
		
		L_OBJECT_BROWSER = getResString(rb, "L_OBJECT_BROWSER");		
		T_START_NEW_CAPTURE = getResString(rb, "T_START_NEW_CAPTURE");		
		L_BROWSE_IMAGES = getResString(rb, "L_BROWSE_IMAGES");
		T_BROWSE_IMAGES = getResString(rb, "T_BROWSE_IMAGES");
		L_STUDIES = getResString(rb, "L_STUDIES");
		T_STUDIES = getResString(rb, "T_STUDIES");
		L_RADIOLOGY = getResString(rb, "L_RADIOLOGY");
		T_RADIOLOGY = getResString(rb, "T_RADIOLOGY");
		T_ATTACHMENTS = getResString(rb, "T_ATTACHMENTS");
		L_CAPTURE_NEW_IMAGES = getResString(rb, "L_CAPTURE_NEW_IMAGES");
		L_SCAN_NEW_IMAGES = getResString(rb, "L_SCAN_NEW_IMAGES");
		L_BROWSE_SD_CARD = getResString(rb, "L_BROWSE_SD_CARD");
		L_OPEN_SCANNER_LIST = getResString(rb, "L_OPEN_SCANNER_LIST");
		L_IMPORT_IMAGES = getResString(rb, "L_IMPORT_IMAGES");
		L_BROWSE_DATA = getResString(rb, "L_BROWSE_DATA");
		T_BROWSE_DATA = getResString(rb, "T_BROWSE_DATA");
		T_OPEN_CURRENTLY_SELECTED = getResString(rb, "T_OPEN_CURRENTLY_SELECTED");
		
		L_GENERIC_IMPLANT = getResString(rb, "L_GENERIC_IMPLANT");
		L_GENERIC_ABUTMENT = getResString(rb, "L_GENERIC_ABUTMENT");
		L_SHOW_HIDE = getResString(rb, "L_SHOW_HIDE");
		// Both the field and the key start with a lowercase l. Because keys are case-sensitive, a
		// bundle entry spelled L_LOCK would not match this lookup.
		l_LOCK = getResString(rb, "l_LOCK");
		
		// This line and the next read the same key, so L_DELETE_SELECTED and L_SO_DELETE_SELECTED
		// always hold the same text. To word them differently, the second one needs its own key,
		// both in its call and in the bundle.
		L_DELETE_SELECTED = getResString(rb, "L_DELETE_SELECTED");
		L_SO_DELETE_SELECTED = getResString(rb, "L_DELETE_SELECTED");
		L_SHOW_ALL_VALUES = getResString(rb, "L_SHOW_ALL_VALUES");
		L_SHOW_ONLY_FAVORITES = getResString(rb, "L_SHOW_ONLY_FAVORITES");
		L_TOOTH_NUMBER = getResString(rb, "L_TOOTH_NUMBER");
		L_ROTATION_TAB_TITLE = getResString(rb, "L_ROTATION_TAB_TITLE");
		L_SLEEVE_TAB_TITLE = getResString(rb, "L_SLEEVE_TAB_TITLE");
		L_DEFAULT_COLORS = getResString(rb, "L_DEFAULT_COLORS");
		L_IMAGE_ADJUSTMENTS = getResString(rb, "L_IMAGE_ADJUSTMENTS");
		L_HORIZONTAL_LENGTH = getResString(rb, "L_HORIZONTAL_LENGTH");
		L_VERTICAL_LENGTH = getResString(rb, "L_VERTICAL_LENGTH");
		
		L_TEXT = getResString(rb, "L_TEXT");
		L_ARROW = getResString(rb, "L_ARROW");
		L_SQUARE = getResString(rb, "L_SQUARE");
		L_ELLIPSE = getResString(rb, "L_ELLIPSE");
		L_CUBE = getResString(rb, "L_CUBE");
		L_ELLIPSOID = getResString(rb, "L_ELLIPSOID");
		L_CIRCLE = getResString(rb, "L_CIRCLE");
		L_DRAW = getResString(rb, "L_DRAW");
		L_LINE = getResString(rb, "L_LINE");
		L_HORIZ_LINE = getResString(rb, "L_HORIZ_LINE");
		L_VERT_LINE = getResString(rb, "L_VERT_LINE");
		L_ANGLE = getResString(rb, "L_ANGLE");
		L_RECTANGLE = getResString(rb, "L_RECTANGLE");
		
		L_BROWSER_GRID_WITH_CATEGORY = getResString(rb, "L_BROWSER_GRID_WITH_CATEGORY");
		L_BROWSER_IMAGE_TAGS = getResString(rb, "L_BROWSER_IMAGE_TAGS");
		L_BROWSER_SMALL_HEADINGS = getResString(rb, "L_BROWSER_SMALL_HEADINGS");
		L_BROWSER_SHOW_ZOOM = getResString(rb, "L_BROWSER_SHOW_ZOOM");
		
		L_TRANSPARENCY = getResString(rb, "L_TRANSPARENCY");
		L_LOCK_SILHOUETTE = getResString(rb, "L_LOCK_SILHOUETTE");
		TIP_LOCK_SILHOUETTE = getResString(rb, "TIP_LOCK_SILHOUETTE");
		
		L_IMAGE_EXPORT = getResString(rb, "L_IMAGE_EXPORT");
		L_STL_EXPORT = getResString(rb, "L_STL_EXPORT");
		L_CADCAM_EXPORT = getResString(rb, "L_CADCAM_EXPORT");
		L_CLOUD_EXPORT = getResString(rb, "L_CLOUD_EXPORT");
		L_IROMEXIS_EXPORT = getResString(rb, "L_IROMEXIS_EXPORT");
		L_IMAGES = getResString(rb, "L_IMAGES");
		L_DESIGN = getResString(rb, "L_DESIGN");
		L_OTHER_IMAGES_STR = getResString(rb, "L_OTHER_IMAGES_STR");
		L_SMILEDESIGNPROJECT = getResString(rb, "L_SMILEDESIGNPROJECT");
		L_SMILEDESIGN_REPORT = getResString(rb, "L_SMILEDESIGN_REPORT");
		L_BEFORE_AFTER_IMAGES = getResString(rb, "L_BEFORE_AFTER_IMAGES");
		L_SMILE_DESIGN = getResString(rb, "L_SMILE_DESIGN");
		L_TOOTH_MEASUREMENTS = getResString(rb, "L_TOOTH_MEASUREMENTS");
		L_ALIGNMENT = getResString(rb, "L_ALIGNMENT");
		L_TEETH = getResString(rb, "L_TEETH");
		L_SMILEAREA = getResString(rb, "L_SMILEAREA");
		L_IO_IMAGE_IMPORT = getResString(rb, "L_IO_IMAGE_IMPORT");
		L_SHOW_TEETH = getResString(rb, "L_SHOW_TEETH");
		L_VIEW_INTRATORAL = getResString(rb, "L_VIEW_INTRATORAL");
		L_VIEW_SMILEAREA = getResString(rb, "L_VIEW_SMILEAREA");
		L_SIMULATION = getResString(rb, "L_SIMULATION");
		L_SMILEDESIGN = getResString(rb, "L_SMILEDESIGN");
		L_TEETH_TRANSPARENCY = getResString(rb, "L_TEETH_TRANSPARENCY");
		L_SIMULATION_TRANSPARENCY = getResString(rb, "L_SIMULATION_TRANSPARENCY");
		L_SIMULATION_COLOR = getResString(rb, "L_SIMULATION_COLOR");
		L_INTRAORAL_TRANSPARENCY = getResString(rb, "L_INTRAORAL_TRANSPARENCY");
		L_DEFAULT_SETTINGS = getResString(rb, "L_DEFAULT_SETTINGS");
		L_FINISH = getResString(rb, "L_FINISH");
		L_CONFIRM = getResString(rb, "L_CONFIRM");
		
		L_STANDARD = getResString(rb, "L_STANDARD");
		L_TEETH_STANDARD = getResString(rb, "L_TEETH_STANDARD");
		L_OVAL = getResString(rb, "L_OVAL");
		L_TEETH_OVAL = getResString(rb, "L_TEETH_OVAL");
		L_RECTANGULAR = getResString(rb, "L_RECTANGULAR");
		L_TEETH_RECTANGULAR = getResString(rb, "L_TEETH_RECTANGULAR");
		L_TRIANGULAR = getResString(rb, "L_TRIANGULAR");
		L_TEETH_TRIANGULAR = getResString(rb, "L_TEETH_TRIANGULAR");
		L_TEETH_SQUARE = getResString(rb, "L_TEETH_SQUARE");
		
		L_TEETH_SHADES = getResString(rb, "L_TEETH_SHADES");
		L_TOOTH_SHADE = getResString(rb, "L_TOOTH_SHADE");
		L_SELECTED_SHADE = getResString(rb, "L_SELECTED_SHADE");
		L_COMMENTS = getResString(rb, "L_COMMENTS");
		TIP_NAME = getResString(rb, "TIP_NAME");
		L_CLINIC = getResString(rb, "L_CLINIC");
		L_CLINIC_NAME = getResString(rb, "L_CLINIC_NAME");
		L_CLINIC_EMAIL = getResString(rb, "L_CLINIC_EMAIL");
		L_CLINIC_INFO = getResString(rb, "L_CLINIC_INFO");
		L_CONTACT_NAME = getResString(rb, "L_CONTACT_NAME");
		
		L_PATIENT = getResString(rb, "L_PATIENT");
		L_PATIENT_INFO = getResString(rb, "L_PATIENT_INFO");
		L_PATIENT_ID = getResString(rb, "L_PATIENT_ID");
		L_PATIENT_AGE = getResString(rb, "L_PATIENT_AGE");
		L_PATIENT_GENDER = getResString(rb, "L_PATIENT_GENDER");
		L_TOOTH_NUMBER_FDI = getResString(rb, "L_TOOTH_NUMBER_FDI");
		L_TOOTH_NUMBER_ADA = getResString(rb, "L_TOOTH_NUMBER_ADA");
		L_TOOTH_RATIO_FDI22ADA10 = getResString(rb, "L_TOOTH_RATIO_FDI22ADA10");
		L_TOOTH_RATIO_WIDTH_HEIGHT = getResString(rb, "L_TOOTH_RATIO_WIDTH_HEIGHT");
		L_WIDTH = getResString(rb, "L_WIDTH");
		L_SHADE = getResString(rb, "L_SHADE");
		
		L_SAVE_TO_PDF_FILE = getResString(rb, "L_SAVE_TO_PDF_FILE");
		L_SMILEDESIGN_CREATE_REPORT = getResString(rb, "L_SMILEDESIGN_CREATE_REPORT");
		L_SMILEDESIGN_REPORT_EXPORT_PANEL_TITLE = getResString(rb, "L_SMILEDESIGN_REPORT_EXPORT_PANEL_TITLE");
		L_SMILEDESIGN_REPLACE_EXISTING_SILHOUETTE = getResString(rb, "L_SMILEDESIGN_REPLACE_EXISTING_SILHOUETTE");
		
		L_MIRROR_TOOTH_TO_ANOTHER = getResString(rb, "L_MIRROR_TOOTH_TO_ANOTHER");
		L_MIRROR_TEETH_TO_OPPOSITE_SIDE = getResString(rb, "L_MIRROR_TEETH_TO_OPPOSITE_SIDE");
		L_HIDE_TOOTH = getResString(rb, "L_HIDE_TOOTH");
		L_SHOW_TOOTH = getResString(rb, "L_SHOW_TOOTH");
		L_SHOW_ALL_TEETH = getResString(rb, "L_SHOW_ALL_TEETH");
		L_HIDE_ALL_OTHER_TEETH = getResString(rb, "L_HIDE_ALL_OTHER_TEETH");
		L_SHOW_PROPORTIONS_WIDTH_HEIGHT = getResString(rb, "L_SHOW_PROPORTIONS_WIDTH_HEIGHT");
		L_SHOW_PROPORTIONS_FDI22 = getResString(rb, "L_SHOW_PROPORTIONS_FDI22");
		L_RESET_TOOTH = getResString(rb, "L_RESET_TOOTH");
		L_RESET_ALL_TEETH = getResString(rb, "L_RESET_ALL_TEETH");
		
		L_SAVE_DESIGN_TO_LIBRARY = getResString(rb, "L_SAVE_DESIGN_TO_LIBRARY");
		L_NAME_FOR_DESIGN = getResString(rb, "L_NAME_FOR_DESIGN");
		L_SAVE_DESIGN = getResString(rb, "L_SAVE_DESIGN");
		L_GIVE_NAME_FOR_DESIGN = getResString(rb, "L_GIVE_NAME_FOR_DESIGN");
		L_DESIGN_ALREADY_EXISTS = getResString(rb, "L_DESIGN_ALREADY_EXISTS");
		L_LOAD_DESIGN_FROM_FILE = getResString(rb, "L_LOAD_DESIGN_FROM_FILE");
		L_TEETH_LIBRARY = getResString(rb, "L_TEETH_LIBRARY");
		L_DELETE_DESIGN_FROM_LIBRARY = getResString(rb, "L_DELETE_DESIGN_FROM_LIBRARY");
		
		L_CREATE_REPORT = getResString(rb, "L_CREATE_REPORT");
		L_CLONE_BRUSH = getResString(rb, "L_CLONE_BRUSH");
		L_SNAPSHOT_TO_CLIPBOARD = getResString(rb, "L_SNAPSHOT_TO_CLIPBOARD");
		
		L_REPLACE_FILE_CONFIRMATION = getResString(rb, "L_REPLACE_FILE_CONFIRMATION");
		L_FILE_CANT_DELETE = getResString(rb, "L_FILE_CANT_DELETE");
		L_CANT_WRITE_REPORT_TO_FILE = getResString(rb, "L_CANT_WRITE_REPORT_TO_FILE");
		L_CANT_CREATE_SD_REPORT = getResString(rb, "L_CANT_CREATE_SD_REPORT");
		L_SD_IMAGE_MATCH_DLG_TEXT = getResString(rb, "L_SD_IMAGE_MATCH_DLG_TEXT");
		L_IMAGE_MATCH = getResString(rb, "L_IMAGE_MATCH");
		
		L_PRESS_ESC_TO_RETURN = getResString(rb, "L_PRESS_ESC_TO_RETURN");
		L_CREATE_TEETH_SILHOUETTES_FIRST = getResString(rb, "L_CREATE_TEETH_SILHOUETTES_FIRST");
		L_SILHOUETTES = getResString(rb, "L_SILHOUETTES");
		L_DELETE_SELECTED_SILHOUETTE = getResString(rb, "L_DELETE_SELECTED_SILHOUETTE");
		
		L_HIGHLIGHTS = getResString(rb, "L_HIGHLIGHTS");
		L_WHITENING = getResString(rb, "L_WHITENING");
		L_LIP_SHADOW = getResString(rb, "L_LIP_SHADOW");
		L_OPACITY_SHADOW = getResString(rb, "L_OPACITY_SHADOW");
		L_SMILEDESIGN_DELETE_SMILEAREA = getResString(rb, "L_SMILEDESIGN_DELETE_SMILEAREA");
		
		L_SCAN_AND_DESIGN = getResString(rb, "L_SCAN_AND_DESIGN");
		L_SCAN_ONLY = getResString(rb, "L_SCAN_ONLY");
		L_NEW_SCAN = getResString(rb, "L_NEW_SCAN");
		L_CONTINUE_SCANNING = getResString(rb, "L_CONTINUE_SCANNING");
		MSG_CONTINUE_SCAN = getResString(rb, "MSG_CONTINUE_SCAN");
		TIP_SCAN_AND_DESIGN = getResString(rb, "TIP_SCAN_AND_DESIGN");
		TIP_SCAN_ONLY = getResString(rb, "TIP_SCAN_ONLY");
		TIP_START_MODEL_ANALYSER_SCAN = getResString(rb, "TIP_START_MODEL_ANALYSER_SCAN");
		
		L_GUIDED_SURGERY_KIT = getResString(rb, "L_GUIDED_SURGERY_KIT");
		L_OUTER_DIAMETER = getResString(rb, "L_OUTER_DIAMETER");
		L_INNER_DIAMETER = getResString(rb, "L_INNER_DIAMETER");
		L_DRILL_KEY_HEIGHT = getResString(rb, "L_DRILL_KEY_HEIGHT");
		L_DISTANCE_TO_IMPLANT = getResString(rb, "L_DISTANCE_TO_IMPLANT");
		L_DISTANCE_TO_PIN = getResString(rb, "L_DISTANCE_TO_PIN");
		L_TOTAL_DRILL_LENGTH = getResString(rb, "L_TOTAL_DRILL_LENGTH");
		L_SELECT_KIT = getResString(rb, "L_SELECT_KIT");
		L_SELECT_SLEEVE = getResString(rb, "L_SELECT_SLEEVE");
		// The before/after text is split over keys _1 and _2, each kept in its own field.
		L_BEFORE_AFTER_TOOLTIP_1 = getResString(rb, "L_BEFORE_AFTER_TOOLTIP_1");
		L_BEFORE_AFTER_TOOLTIP_2 = getResString(rb, "L_BEFORE_AFTER_TOOLTIP_2");
		
		L_FULLSCREENMODE_CONTROL_MESSAGE = getResString(rb, "L_FULLSCREENMODE_CONTROL_MESSAGE");
		L_FULLSCREENMODE_TOOLBAR_TITLE = getResString(rb, "L_FULLSCREENMODE_TOOLBAR_TITLE");
		L_FULLSCREENMODE_TOOLTIP = getResString(rb, "L_FULLSCREENMODE_TOOLTIP");
		
		L_IMAGE_ALIGNTOOL_ROTATE_MESSAGE = getResString(rb, "L_IMAGE_ALIGNTOOL_ROTATE_MESSAGE");
		L_IMAGE_ALIGNTOOL_ALIGN_MESSAGE = getResString(rb, "L_IMAGE_ALIGNTOOL_ALIGN_MESSAGE");
		L_ROTATE = getResString(rb, "L_ROTATE");
		L_ALIGN = getResString(rb, "L_ALIGN");
		L_RESET = getResString(rb, "L_RESET");
		
		L_ROTATE_AND_CROP_TITLE = getResString(rb, "L_ROTATE_AND_CROP_TITLE");
		
		L_FILTER_EXTENT = getResString(rb, "L_FILTER_EXTENT");
		L_FILTER_STRENGTH = getResString(rb, "L_FILTER_STRENGTH");
		
		L_ATTACHMENT_COMMENT = getResString(rb, "L_ATTACHMENT_COMMENT");
		ERR_ATTACHMENT_NO_FILE = getResString(rb, "ERR_ATTACHMENT_NO_FILE");
		ERR_ATTACHMENT_INACTIVATE = getResString(rb, "ERR_ATTACHMENT_INACTIVATE");
		MSG_ATTACHMENT_INACTIVATE = getResString(rb, "MSG_ATTACHMENT_INACTIVATE");
		L_ATTACHMENT_FILE_NAME = getResString(rb, "L_ATTACHMENT_FILE_NAME");
		L_ATTACHMENT_FORMAT = getResString(rb, "L_ATTACHMENT_FORMAT");
		L_ATTACHMENT_FILE_DATE = getResString(rb, "L_ATTACHMENT_FILE_DATE");
		L_ATTACHMENT_ATTACHMENT_DATE = getResString(rb, "L_ATTACHMENT_ATTACHMENT_DATE");
		L_ATTACHMENT_ATTACHED_BY = getResString(rb, "L_ATTACHMENT_ATTACHED_BY");
		L_ATTACHMENT_SELECT_FILE = getResString(rb, "L_ATTACHMENT_SELECT_FILE");
		
		L_BROWSER_DONT_CLOSE_OPEN_IMAGES = getResString(rb, "L_BROWSER_DONT_CLOSE_OPEN_IMAGES");
		L_BROWSER_OPTIONS_CATEGORIES = getResString(rb, "L_BROWSER_OPTIONS_CATEGORIES");
		
		ERR_ATTACHMENT_TOO_LARGE = getResString(rb, "ERR_ATTACHMENT_TOO_LARGE");
		ERR_ATTACHMENT_WRONG_TYPE = getResString(rb, "ERR_ATTACHMENT_WRONG_TYPE");
		ERR_ATTACHMENT_READ = getResString(rb, "ERR_ATTACHMENT_READ");
		ERR_ATTACHMENT_PROCESS = getResString(rb, "ERR_ATTACHMENT_PROCESS");
		
		L_DSD_ERROR_SEND_STL_DICOM_FAILED = getResString(rb, "L_DSD_ERROR_SEND_STL_DICOM_FAILED");
		L_DSD_ERROR_SEND_PLY_DICOM_FAILED = getResString(rb, "L_DSD_ERROR_SEND_PLY_DICOM_FAILED");
		L_DSD_ERROR_CREATE_DICOM_FILE = getResString(rb, "L_DSD_ERROR_CREATE_DICOM_FILE");
		L_DSD_ONLY_ONE_MODEL_VISIBLE = getResString(rb, "L_DSD_ONLY_ONE_MODEL_VISIBLE");
		L_DSD_STORE_FITTED_MODEL = getResString(rb, "L_DSD_STORE_FITTED_MODEL");
		L_DSD_STORE_AS_STL = getResString(rb, "L_DSD_STORE_AS_STL");
		L_DSD_STORE_AS_PLY = getResString(rb, "L_DSD_STORE_AS_PLY");
		L_DSD_CROP_EMPTY_SPACE_FROM_VOLUME = getResString(rb, "L_DSD_CROP_EMPTY_SPACE_FROM_VOLUME");
		L_DSD_ADVANCED_OPTIONS = getResString(rb, "L_DSD_ADVANCED_OPTIONS");
		L_DSD_STORE_AS_DICOM_STL = getResString(rb, "L_DSD_STORE_AS_DICOM_STL");
		L_DSD_STORE_AS_DICOM_PLY = getResString(rb, "L_DSD_STORE_AS_DICOM_PLY");
		
		L_NO_PATIENT_SELECTED = getResString(rb, "L_NO_PATIENT_SELECTED");
		MSG_SELECT_PATIENT_FIRST = getResString(rb, "MSG_SELECT_PATIENT_FIRST");
		
		L_INVALID_DATA_TYPE = getResString(rb, "L_INVALID_DATA_TYPE");
		MSG_OPEN_CBCT = getResString(rb, "MSG_OPEN_CBCT");
		
		L_SELECT_WIZARD = getResString(rb, "L_SELECT_WIZARD");
		L_IMPLANT_PLANNING_WIZARD = getResString(rb, "L_IMPLANT_PLANNING_WIZARD");
		
		T_OPEN_IMAGE = getResString(rb, "T_OPEN_IMAGE");
		T_MAP_STL = getResString(rb, "T_MAP_STL");
		T_BRING_STL_CROWN = getResString(rb, "T_BRING_STL_CROWN");
		T_SELECT_IMPLANT = getResString(rb, "T_SELECT_IMPLANT");
		T_ADJUST_POSITION = getResString(rb, "T_ADJUST_POSITION");
		
		L_SELECT_DATA = getResString(rb, "L_SELECT_DATA");
		L_SELECT_MODEL = getResString(rb, "L_SELECT_MODEL");
		L_SELECT_MAPPING_POINTS = getResString(rb, "L_SELECT_MAPPING_POINTS");
		L_CHECK_FIT = getResString(rb, "L_CHECK_FIT");
		L_USE_EXISTING_MATCH = getResString(rb, "L_USE_EXISTING_MATCH");
		L_DRAW_PANORAMIC_CURVE = getResString(rb, "L_DRAW_PANORAMIC_CURVE");
		L_CHOOSE_IMPLANT = getResString(rb, "L_CHOOSE_IMPLANT");
		L_IMPLANT_CENTRIC_VIEW = getResString(rb, "L_IMPLANT_CENTRIC_VIEW");
		L_CONTINUE_TO_GUIDE_DESIGN = getResString(rb, "L_CONTINUE_TO_GUIDE_DESIGN");
		
		L_SMILE_DESIGN_WIZARD = getResString(rb, "L_SMILE_DESIGN_WIZARD");
		
		T_IMPORT_SMILE = getResString(rb, "T_IMPORT_SMILE");
		T_ALIGN_AND_CROP = getResString(rb, "T_ALIGN_AND_CROP");
		T_CALIBRATE = getResString(rb, "T_CALIBRATE");
		T_SILHOUETTE = getResString(rb, "T_SILHOUETTE");
		T_SMILE_AREA = getResString(rb, "T_SMILE_AREA");
		T_PHOTOREALISM = getResString(rb, "T_PHOTOREALISM");
		T_COMPARISON = getResString(rb, "T_COMPARISON");
		T_CREATE_REPORT = getResString(rb, "T_CREATE_REPORT");
		
		L_DRAG_DOTS = getResString(rb, "L_DRAG_DOTS");
		L_CALIBRATE_IMAGE = getResString(rb, "L_CALIBRATE_IMAGE");
		L_SELECT_SILHOUETTE = getResString(rb, "L_SELECT_SILHOUETTE");
		L_ADD_DOTS = getResString(rb, "L_ADD_DOTS");
		L_MOVE_SD_SLIDERS = getResString(rb, "L_MOVE_SD_SLIDERS");
		L_SHOW_COMPARISON = getResString(rb, "L_SHOW_COMPARISON");
		L_CREATE_SD_REPORT = getResString(rb, "L_CREATE_SD_REPORT");
		
		M_SELECT_CADCAM_CASE_FOR_EXPORT = getResString(rb, "M_SELECT_CADCAM_CASE_FOR_EXPORT");
		
		L_FILTER_BY_TOOTH_NUMBER = getResString(rb, "L_FILTER_BY_TOOTH_NUMBER");
		L_FILTER_BY_DATE = getResString(rb, "L_FILTER_BY_DATE");
		
		ERR_UNABLE_TO_MOVE_STUDIES = getResString(rb, "ERR_UNABLE_TO_MOVE_STUDIES");
		MSG_MOVE_INDIVIDUAL_IMAGES = getResString(rb, "MSG_MOVE_INDIVIDUAL_IMAGES");
		ERR_WORKLIST_QUERY_NO_RESULTS = getResString(rb, "ERR_WORKLIST_QUERY_NO_RESULTS");
		MSG_WORKLIST_QUERY_NO_RESULTS = getResString(rb, "MSG_WORKLIST_QUERY_NO_RESULTS");
		MSG_WORKLIST_NOT_CONFIGURED = getResString(rb, "MSG_WORKLIST_NOT_CONFIGURED");
		L_GO_TO_PATIENT = getResString(rb, "L_GO_TO_PATIENT");				
		
		TIP_ROTATE_LEFT = getResString(rb, "TIP_ROTATE_LEFT");
		TIP_ROTATE_RIGHT = getResString(rb, "TIP_ROTATE_RIGHT");
		TIP_MIRROR_VERTICAL = getResString(rb, "TIP_MIRROR_VERTICAL");
		TIP_MIRROR_HORIZONTAL = getResString(rb, "TIP_MIRROR_HORIZONTAL");
		TIP_FREE_ROTATE = getResString(rb, "TIP_FREE_ROTATE");
		L_APPLY_ALL = getResString(rb, "L_APPLY_ALL");				
		
		L_CADCAM_SCAN = getResString(rb, "L_CADCAM_SCAN");		
		L_CADCAM_MARGIN = getResString(rb, "L_CADCAM_MARGIN");				
		L_CADCAM_ANALYSE = getResString(rb, "L_CADCAM_ANALYSE");		
		L_CADCAM_SIMULATION = getResString(rb, "L_CADCAM_SIMULATION");				
		L_CADCAM_SEND = getResString(rb, "L_CADCAM_SEND");		
		L_CADCAM_DESIGN = getResString(rb, "L_CADCAM_DESIGN");				
		L_CADCAM_MILL = getResString(rb, "L_CADCAM_MILL");
		MSG_MARGIN_VIEW_NOT_AVAILABLE = getResString(rb, "MSG_MARGIN_VIEW_NOT_AVAILABLE");
		
		MSG_RESTART_ROMEXIS = getResString(rb, "MSG_RESTART_ROMEXIS");
		MSG_RESTART_ROMEXIS_IF_PROBLEM_OCCURS_AGAIN = getResString(rb, "MSG_RESTART_ROMEXIS_IF_PROBLEM_OCCURS_AGAIN");
		L_PLANCAD_TERMINATED_UNEXPECTEDLY = getResString(rb, "L_PLANCAD_TERMINATED_UNEXPECTEDLY");
		MSG_CONTINUE_SCANNING_AFTER_RESTART = getResString(rb, "MSG_CONTINUE_SCANNING_AFTER_RESTART");
		MSG_TRY_CONTINUE_SCANNING = getResString(rb, "MSG_TRY_CONTINUE_SCANNING");
		L_FAILED_PROCESSING_PLANCAD_OUTPUT = getResString(rb, "L_FAILED_PROCESSING_PLANCAD_OUTPUT");
		L_FAILED_SAVING_SCAN_DATA = getResString(rb, "L_FAILED_SAVING_SCAN_DATA");
		MSG_SCAN_DATA_RECOVERY = getResString(rb, "MSG_SCAN_DATA_RECOVERY");
		L_UNABLE_TO_CLOSE_SCANNING_SW = getResString(rb, "L_UNABLE_TO_CLOSE_SCANNING_SW");
		MSG_ENSURE_SCANNER_IS_SWITCHED_OFF = getResString(rb, "MSG_ENSURE_SCANNER_IS_SWITCHED_OFF");
		L_UNABLE_TO_LAUNCH_SCANNING_SW = getResString(rb, "L_UNABLE_TO_LAUNCH_SCANNING_SW");
		MSG_ANOTHER_SCANNING_SW_PROCESS_RUNNING = getResString(rb, "MSG_ANOTHER_SCANNING_SW_PROCESS_RUNNING");				
		
		TIP_LAUNCH_EXTERNAL_PORTAL = getResString(rb, "TIP_LAUNCH_EXTERNAL_PORTAL");
		L_TB_3DH_LAUNCH_EXTERNAL_PORTAL = getResString(rb, "L_TB_3DH_LAUNCH_EXTERNAL_PORTAL");
		M_EXTERNAL_PORTAL_LAUNCH_ERROR = getResString(rb, "M_EXTERNAL_PORTAL_LAUNCH_ERROR");
		
		L_SHOW_INACTIVATED_IMAGES = getResString(rb, "L_SHOW_INACTIVATED_IMAGES");

		// L_SEGMENTED_OBJECTS is declared near the top with the other display labels but is only
		// assigned here. This still counts as the single required assignment for that blank final.
		L_SEGMENTED_OBJECTS = getResString(rb, "L_SEGMENTED_OBJECTS");
		
		// Tooth parts and bone levels as tooltips for tabs in segmentation panel
		TIP_TOOTH_PARTS = getResString(rb, "TIP_TOOTH_PARTS");
		TIP_BONE_LEVELS = getResString(rb, "TIP_BONE_LEVELS");
		
		// These are the last texts read. The block then creates the empty cursor cache, and no
		// further bundle access happens during initialization.
		L_PATHOLOGY = getResString(rb, "L_PATHOLOGY");
		L_NON_PATHOLOGY = getResString(rb, "L_NON_PATHOLOGY");
		
	
		// Hashtable to hold cursor references to save loading of them by class reference
		m_Cursors = new Hashtable<String, Cursor>();		
	}
	
	/**
	 * Uses the same bundle base name as the static block, giving callers access to keys that have
	 * no field here. Unlike the fields, this makes a fresh RxRes.getResBundle call every time;
	 * whether that returns a cached object is up to RxRes.
	 */
	public static ResourceBundle getResourceBundle()
	{
		return RxRes.getResBundle("belsatec.res.img.ResImg");	
	}
	
	/**
	 * All Swing icon loading goes through ImageFactory. These URL overloads pass their arguments
	 * on unchanged, so caching and dark-variant handling are whatever ImageFactory does with them.
	 */
	public static ImageIcon loadIcon(URL iconPath)
	{
		return ImageFactory.loadIcon(iconPath);
	}
	/**
	 * Same as the one-argument form, but the caller decides whether ImageFactory should cache the
	 * result.
	 */
	public static ImageIcon loadIcon(URL iconPath, boolean cache)
	{
		return ImageFactory.loadIcon(iconPath, cache);
	}
	/**
	 * Adds the dark flag. The String overload with a dark flag below calls this same ImageFactory
	 * method with cache fixed to true.
	 */
	public static ImageIcon loadIcon(URL iconPath, boolean cache, boolean dark)
	{
		return ImageFactory.loadIcon(iconPath, cache, dark);
	}	
	/**
	 * Resolves iconName through ResImg.class.getResource. A plain name such as zoom.png is looked
	 * up in this class's package directory, belsatec/res/img, while a name starting
	 * with a slash is looked up from the class path root. If no resource exists, getResource
	 * returns null, and that null is what ImageFactory receives.
	 */
	public static ImageIcon loadIcon(String iconName)
	{
		return ImageFactory.loadIcon(ResImg.class.getResource(iconName));
	}
	/**
	 * Resolves the name the same way as the one-argument form, but always asks ImageFactory to
	 * cache and passes the dark flag through. No String overload turns caching off.
	 */
	public static ImageIcon loadIcon(String iconName, boolean dark)
	{
		return ImageFactory.loadIcon(ResImg.class.getResource(iconName), true, dark);
	}
	/**
	 * Unlike the other loaders, this builds a JavaFX Image straight from a resource stream without
	 * ImageFactory, and it tries variant files whose names are derived from strIconName. The name
	 * must contain a dot. Only the part before the first dot and the part between the first and
	 * second dots are used, so for a.b.png the variants are built from a and b.
	 */
	public static Image loadFxIcon(String strIconName, boolean dark)
	{
		Image i = null;
		// split takes a regular expression, so the dot is escaped to split on a literal dot. For
		// zoom.png this gives {zoom, png}. For a name with no dot the array has one element, and
		// strs[1] below throws ArrayIndexOutOfBoundsException.
		String[] strs = strIconName.split("\\.");
		// The non-dark path tries only the double-resolution file and then the name as given; it
		// never looks for _OnDark files.
		if(!dark)
		{
			String name =strs[0]+"@2x."+strs[1];
			InputStream is = ResImg.class.getResourceAsStream(name);
			// A missing @2x file is logged at debug level with the name that was tried, and the
			// plain name is used instead. If that is missing too, is stays null and is still
			// passed to the Image constructor.
			if(is==null)
			{
				RxLogWriter.LOG.debug("FAILED:"+name);
				is = ResImg.class.getResourceAsStream(strIconName);
			}
			// Returns straight from this branch, so the local i is used only by the dark branch.
			return new Image(is);
		}
		else
		{
			InputStream is = ResImg.class.getResourceAsStream(strs[0]+"_OnDark@2x."+strs[1]);
			if(is==null)
				is = ResImg.class.getResourceAsStream(strs[0]+"_OnDark."+strs[1]);
			if(is==null)
				is = ResImg.class.getResourceAsStream(strIconName);
			// The stream from whichever name matched is decoded here. If none of the three names
			// existed, is is null at this point, as in the light path.
			i = new Image(is);
			i.getWidth();
			i.getHeight();
		
		}			
		// Reached only from the dark branch, where i was assigned by a constructor, so this never
		// returns the initial null.
		return i;
	}
	/**
	 * Turns an icon into a plain AWT image, with the same name resolution as loadIcon(String).
	 */
	public static java.awt.Image loadImage(String imageName)
	{
		ImageIcon icon = loadIcon(imageName);
		java.awt.Image image = null;

		// A null icon gives a null image rather than an exception, and getCursor relies on this to
		// skip cursor creation for a missing file.
		if(icon!=null)
			image = icon.getImage();
		return image;
	}
	// Loads and caches a cursor, if the cursor exists in the cache it's given 
	// instead, returns null if no cursor found/loaded
	public static Cursor getCursor(String filename)
	{

		// See if the cursor already exists
		Cursor c = m_Cursors.get(filename);
		// A cache hit returns the stored instance, so repeated requests for one file get the same
		// Cursor object and its image is loaded only once. Files that failed earlier always miss,
		// since failures are never stored, so a missing file is retried on every call.
		if(c != null)
			return c;

		// Load cursor image
		java.awt.Image image = loadImage(filename);

		// Create cursor
		Cursor cursor = null;
		// Without an image, no cursor is made, and the method falls through to return null.
		if(image != null)
		{
			// getWidth(null) and getHeight(null) return -1 while the size isn't known yet. Java
			// integer division gives -1/2 = 0, so in that case the hotspot lands at the top-left
			// corner.
			int w = image.getWidth(null);
			int h = image.getHeight(null);
			// The hotspot is the image centre, found by integer division: a 32 by 32 image gives
			// (16, 16), and a 31 by 31 image gives (15, 15). The file name is also used as the
			// cursor's name.
			cursor = Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(w/2, h/2), filename);        						
		}

		// Save to cache and return; Hashtable does not accept null values
		if(cursor != null)
			m_Cursors.put(filename, cursor);
		// Returns null when the file couldn't be loaded. Callers must handle that, since nothing
		// here substitutes a default cursor.
		return cursor;
	}
	// This class is not for instantiation
	private ResImg()
	{
	}
}
