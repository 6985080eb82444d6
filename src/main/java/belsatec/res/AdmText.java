/*
 * Holds the texts of the administration panels (users and groups, security and certificate
 * settings, DICOM query/retrieve and worklist setup) as constants read once from one resource
 * bundle.
 */
package belsatec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Only a holder of static text fields, never instantiated. The fields are filled by the static
 * block below when the class is first initialized. Reading one of these fields triggers that,
 * because their values are not compile-time constants and so are not copied into callers.
 */
public class AdmText extends RxRes {
	/**
	 * Every field is a blank static final, so Java requires the static block to assign each
	 * exactly once. Adding a field without its assignment, or assigning one twice, fails to
	 * compile.
	 */
	public static final String B_2D_MODULE_SAVE_SETTINGS;
	/**
	 * Fields are listed in the character order of their names. For example, MSG_ comes before M_
	 * and TAB_ before T_, because underscore sorts after letters. The assignments below follow the
	 * same order, which makes a missing pair easy to spot.
	 */
	public static final String B_FILE_MODULE_SAVE_SETTINGS;
	public static final String DICOM;
	public static final String L_ALLOW_ONLY_FOR_CURRENT_PATIENT;
	public static final String L_AUTOMATIC_FOR_PMBRIDGE_PATIENT;
	public static final String L_BROWSE_AD_GROUPS;
	public static final String L_CHANGE_PASSWORD;
	public static final String L_COMMUNICATE_THROUGH_SERVER;
	public static final String L_DEFAULT_MODALITY;
	public static final String L_DICOM_RERETRIEVE_HOLD_CONTROL_TIME;
	public static final String L_DISABLED;
	public static final String L_ERROR;
	public static final String L_HIDE_PATIENT_ID_CONFLICT_DLG;
	public static final String L_HIGH;
	public static final String L_HOUR;
	public static final String L_LOW;
	public static final String L_NORMAL;
	public static final String L_QR_DELETE_RETRIEVED_AFTER;
	public static final String L_RELOAD_WORKLIST_AUTOMATICALLY;
	public static final String L_SC_DAYS;
	public static final String L_SEARCH;
	public static final String L_SETTINGS_SAVED;
	public static final String L_SETTINGS_SAVED_PLEASE_RESTART;
	public static final String L_SSP_CERTIFICATES;
	public static final String L_SSP_KEYSTORE_CERTIFICATES;
	public static final String L_SSP_KEYSTORE_CERTIFICATES_INFO;
	public static final String L_SSP_SECURITY_SETTINGS;
	public static final String L_SSP_SELECT_CERTIFICATES_TO_IMPORT;
	public static final String L_SSP_TRUSTSTORE_CERTIFICATES;
	public static final String L_SSP_TRUSTSTORE_CERTIFICATES_INFO;
	public static final String L_UPDATE_GROUP;
	public static final String L_USER_MANAGEMENT;
	public static final String L_USE_ROMEXIS_SERVER_AET;
	public static final String L_VERY_HIGH;
	public static final String L_WARNING;
	/**
	 * These fields keep their names exactly as they stand, because each name is also the key
	 * looked up for it below.
	 */
	public static final String MSG_DICOM_AE_IS_NOT_CORRECTLY_SET_UP;
	public static final String MSG_DICOM_AE_NOT_DEFINED;
	public static final String MSG_FAILED_SAVING_CERTIFICATES;
	public static final String MSG_FAILED_TO_GET_DICOM_AE;
	public static final String M_FAILED_MAKING_CHANGES_TO_CERTIFICATE;
	public static final String M_GROUP_NOT_SELECTED;
	public static final String M_GROUP_REQUIRED;
	public static final String M_INACTIVATE_ADM_GROUP;
	public static final String M_PLEASE_CHECK_CERTIFIVATES_AFTER_RESTART;
	public static final String M_PWD_CHANGE_FAILED;
	public static final String M_UPDATE_ADM_GROUP;
	public static final String M_USER_EXISTS;
	public static final String Q_INACTIVATE_GROUP;
	public static final String Q_SAVE_SETTINGS;
	public static final String SECURITY;
	public static final String TAB_GROUPS;
	public static final String TAB_USERS;
	public static final String T_RESOURCE;
	public static final String T_SELECT_KEYSTORE_TO_WEB_API;
	/**
	 * To add a text, declare a field here at its sorted place and add the matching assignment at
	 * the same place in the static block.
	 */
	public static final String T_USER_EXISTS;

	/** Base name of the bundle, the same as the class name. */
	private static final String MESSAGE_FILE = "belsatec.res.AdmText";

	/**
	 * The private constructor stops other code from creating instances; all access goes through
	 * the static fields.
	 */
	private AdmText() {
	}

	static {
		// The bundle is fetched once and passed to every lookup below, so all 55 texts come from
		// the same bundle.
		ResourceBundle bundle = getResBundle(MESSAGE_FILE);
		// Each lookup key is spelled exactly like its field name. Renaming a field without also
		// renaming the key and the bundle entry changes or loses the text it receives.
		B_2D_MODULE_SAVE_SETTINGS = getResString(bundle, "B_2D_MODULE_SAVE_SETTINGS");
		B_FILE_MODULE_SAVE_SETTINGS = getResString(bundle, "B_FILE_MODULE_SAVE_SETTINGS");
		DICOM = getResString(bundle, "DICOM");
		L_ALLOW_ONLY_FOR_CURRENT_PATIENT = getResString(bundle, "L_ALLOW_ONLY_FOR_CURRENT_PATIENT");
		L_AUTOMATIC_FOR_PMBRIDGE_PATIENT = getResString(bundle, "L_AUTOMATIC_FOR_PMBRIDGE_PATIENT");
		L_BROWSE_AD_GROUPS = getResString(bundle, "L_BROWSE_AD_GROUPS");
		L_CHANGE_PASSWORD = getResString(bundle, "L_CHANGE_PASSWORD");
		L_COMMUNICATE_THROUGH_SERVER = getResString(bundle, "L_COMMUNICATE_THROUGH_SERVER");
		L_DEFAULT_MODALITY = getResString(bundle, "L_DEFAULT_MODALITY");
		L_DICOM_RERETRIEVE_HOLD_CONTROL_TIME = getResString(bundle, "L_DICOM_RERETRIEVE_HOLD_CONTROL_TIME");
		L_DISABLED = getResString(bundle, "L_DISABLED");
		L_ERROR = getResString(bundle, "L_ERROR");
		L_HIDE_PATIENT_ID_CONFLICT_DLG = getResString(bundle, "L_HIDE_PATIENT_ID_CONFLICT_DLG");
		L_HIGH = getResString(bundle, "L_HIGH");
		L_HOUR = getResString(bundle, "L_HOUR");
		L_LOW = getResString(bundle, "L_LOW");
		L_NORMAL = getResString(bundle, "L_NORMAL");
		L_QR_DELETE_RETRIEVED_AFTER = getResString(bundle, "L_QR_DELETE_RETRIEVED_AFTER");
		L_RELOAD_WORKLIST_AUTOMATICALLY = getResString(bundle, "L_RELOAD_WORKLIST_AUTOMATICALLY");
		// Keys are plain string literals, so a mismatch with the bundle is not caught at compile
		// time; it only shows when the class is initialized.
		L_SC_DAYS = getResString(bundle, "L_SC_DAYS");
		L_SEARCH = getResString(bundle, "L_SEARCH");
		L_SETTINGS_SAVED = getResString(bundle, "L_SETTINGS_SAVED");
		L_SETTINGS_SAVED_PLEASE_RESTART = getResString(bundle, "L_SETTINGS_SAVED_PLEASE_RESTART");
		L_SSP_CERTIFICATES = getResString(bundle, "L_SSP_CERTIFICATES");
		L_SSP_KEYSTORE_CERTIFICATES = getResString(bundle, "L_SSP_KEYSTORE_CERTIFICATES");
		L_SSP_KEYSTORE_CERTIFICATES_INFO = getResString(bundle, "L_SSP_KEYSTORE_CERTIFICATES_INFO");
		L_SSP_SECURITY_SETTINGS = getResString(bundle, "L_SSP_SECURITY_SETTINGS");
		L_SSP_SELECT_CERTIFICATES_TO_IMPORT = getResString(bundle, "L_SSP_SELECT_CERTIFICATES_TO_IMPORT");
		L_SSP_TRUSTSTORE_CERTIFICATES = getResString(bundle, "L_SSP_TRUSTSTORE_CERTIFICATES");
		L_SSP_TRUSTSTORE_CERTIFICATES_INFO = getResString(bundle, "L_SSP_TRUSTSTORE_CERTIFICATES_INFO");
		L_UPDATE_GROUP = getResString(bundle, "L_UPDATE_GROUP");
		L_USER_MANAGEMENT = getResString(bundle, "L_USER_MANAGEMENT");
		L_USE_ROMEXIS_SERVER_AET = getResString(bundle, "L_USE_ROMEXIS_SERVER_AET");
		L_VERY_HIGH = getResString(bundle, "L_VERY_HIGH");
		L_WARNING = getResString(bundle, "L_WARNING");
		// If any statement in this block throws, class initialization fails with
		// ExceptionInInitializerError. Every later use of AdmText then fails with
		// NoClassDefFoundError, so one bad lookup blocks all of these texts.
		MSG_DICOM_AE_IS_NOT_CORRECTLY_SET_UP = getResString(bundle, "MSG_DICOM_AE_IS_NOT_CORRECTLY_SET_UP");
		MSG_DICOM_AE_NOT_DEFINED = getResString(bundle, "MSG_DICOM_AE_NOT_DEFINED");
		MSG_FAILED_SAVING_CERTIFICATES = getResString(bundle, "MSG_FAILED_SAVING_CERTIFICATES");
		MSG_FAILED_TO_GET_DICOM_AE = getResString(bundle, "MSG_FAILED_TO_GET_DICOM_AE");
		M_FAILED_MAKING_CHANGES_TO_CERTIFICATE = getResString(bundle, "M_FAILED_MAKING_CHANGES_TO_CERTIFICATE");
		M_GROUP_NOT_SELECTED = getResString(bundle, "M_GROUP_NOT_SELECTED");
		M_GROUP_REQUIRED = getResString(bundle, "M_GROUP_REQUIRED");
		M_INACTIVATE_ADM_GROUP = getResString(bundle, "M_INACTIVATE_ADM_GROUP");
		// The key must match the bundle entry character for character, with the spelling exactly
		// as written here.
		M_PLEASE_CHECK_CERTIFIVATES_AFTER_RESTART = getResString(bundle, "M_PLEASE_CHECK_CERTIFIVATES_AFTER_RESTART");
		M_PWD_CHANGE_FAILED = getResString(bundle, "M_PWD_CHANGE_FAILED");
		M_UPDATE_ADM_GROUP = getResString(bundle, "M_UPDATE_ADM_GROUP");
		M_USER_EXISTS = getResString(bundle, "M_USER_EXISTS");
		Q_INACTIVATE_GROUP = getResString(bundle, "Q_INACTIVATE_GROUP");
		Q_SAVE_SETTINGS = getResString(bundle, "Q_SAVE_SETTINGS");
		SECURITY = getResString(bundle, "SECURITY");
		TAB_GROUPS = getResString(bundle, "TAB_GROUPS");
		TAB_USERS = getResString(bundle, "TAB_USERS");
		T_RESOURCE = getResString(bundle, "T_RESOURCE");
		T_SELECT_KEYSTORE_TO_WEB_API = getResString(bundle, "T_SELECT_KEYSTORE_TO_WEB_API");
		// This last assignment completes the assignment of all 55 fields, in the same order as
		// their declarations.
		T_USER_EXISTS = getResString(bundle, "T_USER_EXISTS");
	}
}
