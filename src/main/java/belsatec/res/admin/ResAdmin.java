/*
 * Holds the admin screen texts as public static final fields that one static initializer fills in,
 * once, from a single resource bundle when the class is first initialized. Each field is looked up
 * through getResBundle and getResString, inherited from RxRes, under a key spelled exactly like
 * the field. A few lookups are gathered into String arrays whose index order follows the key
 * suffixes. Two icon file names are plain constants, and loadIcon turns such a name into an
 * ImageIcon found relative to this class's package; no ResAdmin object is ever created.
 */
package belsatec.res.admin;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

/**
 * Resource class for the Romexis Admin GUI.
 */
public class ResAdmin extends RxRes{
    /**
     * Every field from here through L_SECOND_OPINION_ANONYMIZE_PATIENT_DATA is a blank final: its
     * declaration has no initializer, so Java requires the static block below to assign each one
     * exactly once. A field added here without a matching assignment in that block fails to
     * compile, and so does a second assignment to the same field. Once the block finishes the
     * values never change, so every reader gets the text the bundle gave at class initialization.
     */
    public static final String TAB_GENERAL;
    public static final String TAB_PERSON;
    public static final String TAB_CLIENT_SECURITY;
    public static final String TAB_SERVER_SECURITY;
    public static final String TAB_API_SECURITY;
    /**
     * The field name and the key literal passed for it in the static block are separate tokens
     * that are spelled alike. Renaming the field leaves the lookup key as it is, and the bundle
     * entry must match the key string exactly, character for character.
     */
    public static final String L_SERVER_CERT_SERIAL_NUMEBR;
    public static final String L_SERVER_CERT_EXPIRATION_DATE;
    public static final String L_SERVER_CERT_FINGERPRINT_SHA1;
    public static final String L_CLIENTS;
    public static final String L_ACCEPT;
    public static final String L_REJECT;
    public static final String L_REGENERATE_ALL_CERTS;
    public static final String L_REFRESH_LIST;
    public static final String L_REQUIRE_CLIENT_APPROVAL;
    public static final String L_CLIENT_NAME;
    public static final String L_IP_ADDRESS;
    public static final String L_CERT_SERIAL_NUMBER;
    public static final String L_MAC_ADDRESS;
    public static final String L_VALID_UNTIL;
    public static final String L_CLIENT_APPLICATION;
    public static final String L_COULD_NOT_UPDATE_CLIENT_STATUS_IN_DB;
    /**
     * Declared as Object although the static block stores the String returned by getResString in
     * it, so readers get an Object reference. It can be passed as is wherever Object is accepted,
     * but code that needs a String must cast it or call toString.
     */
    public static final Object L_REGENERATEALLCERTIFICATES_CONFIRM;
    /**
     * Declared after L_REGENERATEALLCERTIFICATES_CONFIRM but assigned before it in the static
     * block. The compiler only checks that each blank final is assigned once, so the two orders
     * are independent of each other.
     */
    public static final String L_STATUS;
    public static final String TAB_SECURITY;
    public static final String TAB_REGIONAL;
    public static final String TAB_PROVIDERS;
    public static final String TAB_DISPLAY;
    public static final String L_INSTANCE;
    public static final String L_INSTANCE_NAME;
    public static final String L_INACTIVATED_PATIENTS;
    public static final String L_DELETED_PATIENTS;
    public static final String L_INACTIVATED_IMAGES;
    public static final String L_DELETED_IMAGES;
    public static final String L_INACTIVATED_USERS;
    public static final String L_INACTIVATED_TEMPLATES;
    public static final String L_REACTIVATE_AND_EMPTY;
    /**
     * Assigned together with L_EMPTY_TRASH straight after L_INACTIVATED_PATIENTS, ahead of
     * L_DELETED_PATIENTS, which is declared before both.
     */
    public static final String L_REACTIVATE;
    public static final String L_EMPTY_TRASH;
    public static final String L_INACTIVATED_DEVICES;
    public static final String L_WORKSTATION;
    public static final String L_XRAY;
    public static final String L_DENTAL_UNIT;
    public static final String L_MILL;
    public static final String L_CAMERA;
    public static final String L_UNKNOWN;
    public static final String L_USED;
    public static final String MSG_DELETE_DEVICE;
    public static final String MSG_NOTE_3;
    public static final String E_DEVICE_DELETE;
    public static final String E_ACTIVE_DEVICE_FETCH_FAILED;
    public static final String T_DB_ERROR;
    public static final String MSG_REACTIVATE_IMAGE;
    public static final String MSG_REACTIVATE_DEVICE;
    public static final String MSG_REPLACE_ACTIVE_DEV;
    public static final String MSG_DELETE_REPLACEMENT;
    public static final String E_DEVICE_REACTIVATE;
    public static final String L_PNAME_FORMATTING;
    /**
     * Filled from keys L_PNAME_FMT_0 to L_PNAME_FMT_2, so it always has length 3 and element i
     * comes from the key ending in i. The final modifier fixes only the reference: every reader
     * gets the same array object, and element order is the agreement between this class and any
     * code that picks an entry by position.
     */
    public static final String[] L_PNAME_FMTS;
    public static final String L_PNAME_DISPLAY_ORDER;
    /**
     * Length 2, built from L_PNAME_DSP_0 and L_PNAME_DSP_1 in that order, so index 1 holds the
     * text under L_PNAME_DSP_1. An index outside 0 to 1 throws ArrayIndexOutOfBoundsException,
     * because the initializer fixes the length.
     */
    public static final String[] L_PNAME_DSPS;
    /**
     * Read with the key L_UID_PWD_1, the same key used for element 1 of L_UID_PWDS. L_UID_PWD_1
     * and L_UID_PWDS[1] therefore carry the text of one bundle entry, and editing that entry
     * changes both.
     */
    public static final String L_UID_PWD_1;
    public static final String L_UID_AND_PWD;
    /**
     * Three entries from L_UID_PWD_0, L_UID_PWD_1 and L_UID_PWD_2, so the array index equals the
     * key suffix. Index 1 carries the same text as the separate L_UID_PWD_1 field.
     */
    public static final String[] L_UID_PWDS;
    public static final String L_AUID_AND_PWD;
    /**
     * Three entries taken from L_AUID_PWD_0 to L_AUID_PWD_2 in suffix order. Unlike L_UID_PWDS, no
     * single-entry field reads any of these keys, so this array is the only place their texts are
     * held.
     */
    public static final String[] L_AUID_PWDS;
    public static final String L_SWIPE;
    public static final String L_SWIPE_UID_BEG;
    public static final String L_SWIPE_UID_END;
    public static final String L_SWIPE_UID_TRACK;
    public static final String L_SWIPE_PASSWORD;
    public static final String L_SWIPE_PASSWORD_BEG;
    public static final String L_SWIPE_PASSWORD_END;
    public static final String L_SWIPE_PASSWORD_TRACK;
    public static final String L_MIN_PWD_LENGTH;
    public static final String L_MAX_PWD_AGE;
    public static final String L_MAX_PWD_WRONG;
    public static final String L_PWD_INTEGERS_REQUIRED;
    public static final String L_PWD_SPECIAL_CHARS_REQUIRED;
    public static final String L_AUTOMATIC_LOGOUT;
    public static final String L_AUTOMATIC_LOGOUT_IN_MINUTES;
    public static final String L_ACTIVE_DIRECTORY;
    public static final String L_USE_AD_AUTH;
    public static final String L_USE_AD_SSL;
    public static final String L_AD_SERVER_ADDRESS;
    public static final String L_AD_DNS_DOMAIN;
    public static final String L_TEST_AD_SSO_AUTH;
    public static final String L_PID_USAGE;
    /**
     * Three entries from L_PID_0, L_PID_1 and L_PID_2. Element i comes from the key with suffix i,
     * so position and suffix agree.
     */
    public static final String[] L_PIDS;
    public static final String L_ID_SORTING;
    /**
     * The longest of the arrays: four entries read from L_SORTING_OPTIONS_0 through
     * L_SORTING_OPTIONS_3. Because index equals suffix, 3 is the last valid index and 4 is out of
     * bounds.
     */
    public static final String[] L_SORTING_OPTIONS;
    public static final String L_TOOTH_ID_SYSTEM;
    /**
     * Two entries whose keys are numbered from 1, not 0. Element 0 holds the text under
     * L_TOOTH_ID_1 and element 1 the text under L_TOOTH_ID_2, so a key suffix n maps to index n
     * minus 1 here, unlike in the other arrays.
     */
    public static final String[] L_TOOTH_IDS;
    public static final String L_MANAGE_TOKEN_KEY;
    public static final String L_MANAGE_KEYVAULT;
    public static final String L_ENTER_USERNAME_TO_CHANGE_PASSWORD;
    public static final String L_CHANGE_PASSWORD;
    public static final String L_CHANGE_ENCRYPTION_KEYS;
    public static final String L_OLD_PASSWORD;
    public static final String L_NEW_PASSWORD;
    public static final String L_NEW_PASSWORD_AGAIN;
    public static final String T_CONFIRM_KEYVAULT_PASSWORD_CHANGE;
    public static final String MSG_KEYVAULT_DISCLAIMER;
    public static final String T_CHECK_PASSWORDS;
    public static final String MSG_ENTER_OLD_PASSWORD;
    public static final String MSG_ENTER_NEW_PASSWORD;
    public static final String T_KEYVAULT_PASSWORD_CHANGE_SUCCESS;
    public static final String T_KEYVAULT_PASSWORD_CHANGE_FAILURE;
    public static final String ERR_KEYVAULT_NOT_ACCESSIBLE;
    public static final String ERR_KEYVAULT_REJECTED_PASSWORD_CHANGE;
    public static final String L_KEY_MANAGER_NOT_AVAILABLE;
    public static final String ERR_ENCRYPTION_KEYS_CHANGE_FAILED;
    public static final String MSG_ENCRYPTION_KEYS_CHANGED_SUCCESSFULLY;
    public static final String MSG_KEY_MANAGER_ERROR;
    public static final String ERR_NOT_VALID_PERMISSION;
    public static final String L_TOKEN_LIFETIME;
    public static final String L_USER_NOT_ADDED;
    public static final String L_USER_AD_ADD_FAIL;
    public static final String L_SMTP_SERVER;
    public static final String L_HOST_NAME;
    public static final String L_PORT_NUMBER;
    public static final String L_USER_NAME;
    public static final String L_SENDER_ADDRESS;
    public static final String L_ENCRYPTION;
    public static final String L_NO_ENCRYPTION;
    public static final String L_EMAIL_NOTIFICATION_SETTINGS;
    public static final String L_EMAIL_NOTIFICATION;
    public static final String L_EMAIL_SAME_EVENT;
    public static final String L_UNIT_LOCK;
    public static final String L_LOCK_NEVER;
    public static final String L_LOCK_ON_SHUTDOWN;
    public static final String L_SAVE_ALL_EVENTS;
    public static final String L_DONT_SAVE_HELP_EVENTS;
    public static final String L_DONT_SAVE_EVENTS;
    public static final String L_SAVE_EVENTS;
    public static final String T_TEST_EMAIL;
    public static final String L_SEND_TO_EMAIL;
    public static final String T_SENDING_EMAIL;
    public static final String L_PLEASE_WAIT;
    public static final String L_TEST_MSG_SENT;
    public static final String E_NO_TARGET_EMAIL;
    public static final String L_SEND_TEST_EMAIL;
    public static final String L_SHOW_LARGE_ICONS;
    public static final String L_CLINIC_REFRESH_RATE;
    public static final String L_NORMAL;
    public static final String L_HIGH;
    public static final String L_SEND_SERVICE_MODES;
    public static final String L_DENTAL_UNIT_SETTINGS;
    public static final String T_EXPORT_TO;
    public static final String L_EXPORT_TO_ZIP;
    public static final String L_EXPORT_ERGODATA;
    public static final String E_MSG_NO_ERGODATA_FOLDER;
    public static final String E_MSG_EXPORT_FAILED;
    public static final String MSG_EXPORT_SUCCESS;
    public static final String L_AUTO_ENHANCEMENT;
    public static final String L_BITEWING_AUTO_ENHANCEMENT;
    public static final String L_DEFAULT_SETTINGS;
    public static final String L_AUTO_LEVELS_MIN_PCT;
    public static final String L_AUTO_LEVELS_MAX_PCT;
    public static final String L_STORE_AUTOFOCUS;
    public static final String L_ROMEXIS_CONFIGURATION;
    public static final String L_DATABASE_OK;
    public static final String L_STATUS_CONNECTED;
    public static final String L_STATUS_NOT_CONNECTED;
    public static final String L_STATUS_UNKNOWN;
    public static final String L_SERVER_CONN_NOT_OK;
    public static final String L_SERVER_CONN_OK;
    public static final String L_OFFLINE_LOGIN_INFO;
    public static final String E_FAILED_TO_INITIALIZE;
    public static final String E_INDEX_OUT_OF_BOUNDS;
    public static final String E_FAILED_TO_INITIALIZE_UI;
    public static final String E_FAILED_TO_SAVE;
    /**
     * Declared among the earlier labels but assigned near the end of the static block. Its lookup
     * therefore runs late in the initialization pass, after most other fields are already set.
     */
    public static final String L_SET_DEFAULTS;
    public static final String L_HELP_FRAME_CAPTION;
    public static final String L_CAPTION_HELP;
    public static final String L_SHOW_HELP;
    public static final String L_HIDE_HELP;
    public static final String L_ALLOW_MULTIPLE_INSTANCES;
    public static final String L_SHOW_INSTANCE_NAME;
    public static final String L_SHOW_USERNAME;
    public static final String L_PATIENT;
    public static final String L_REASON_REQUIRED;
    public static final String L_SEL_ALL_WARNING;
    public static final String L_EXPORT_USING_PATIENT_NAME;
    public static final String L_LOGIN_ONLY_SWIPE;
    public static final String L_APPROVAL_ONLY_SWIPE;
    public static final String L_REGIONAL_SETTINGS;
    public static final String L_SHOW_PATIENT_ID_IN_DROP_DOWN;
    public static final String L_SYNC_ANALYSIS_TYPES;
    public static final String L_USE_KAVO_WEBPAGE;
    public static final String L_AUTO_FIND_PATIENTS;
    public static final String L_SHOW_PLANID_FIELD;
    public static final String L_PATIENT_LIST_NAME_FORMATTING;
    public static final String L_PATIENT_LIST_NAME_FORMATTING_USE_GLOBAL;
    public static final String L_PATIENT_LIST_NAME_FORMATTING_FIRSTNAME_LASTINITIAL;
    public static final String L_PATIENT_LIST_NAME_FORMATTING_INITIALS;
    /**
     * Built from the same three keys that fill L_PATIENT_LIST_NAME_FORMATTING_USE_GLOBAL,
     * _FIRSTNAME_LASTINITIAL and _INITIALS, in that order. The entries come from separate
     * getResString calls rather than from those fields, so the array and the fields agree only
     * because the keys do.
     */
    public static final String[] L_PATIENT_LIST_PNAME_FMTS;
    public static final String L_SHOW_STATE;
    public static final String L_SHOW_PIN;
    public static final String L_STATE_PROMPT;
    public static final String L_PIN_PROMPT;
    public static final String L_PROMODEL_PRICE_LIST;
    public static final String L_BG_XRAY;
    public static final String L_BG_PHOTOS;
    public static final String L_BG_CAPTION;
    public static final String L_FONT_CAPTION;
    public static final String L_GUI_FONT;
    public static final String L_GUI_FONT_SIZE;
    public static final String L_ANNO_FONT_SIZE;
    public static final String L_MEAS_FONT_SIZE;
    public static final String L_USE_SYSTEM_FILE_DIALOG;
    public static final String L_GENERAL_SETTINGS;
    public static final String L_WINDOW;
    public static final String L_LEVEL;
    public static final String L_BITDEPTH;
    public static final String L_SHOW_PREVIEW;
    public static final String L_DICOM_COMPRESSION;
    public static final String L_DICOM_LSCOMPRESSION;
    public static final String L_DEFAULT_ARTEFACT;
    public static final String L_HU_CORRECTION;
    public static final String L_SHOW_NUMBERS;
    public static final String L_SHOW_GUIDANCE;
    public static final String L_EVALUATE_ALL;
    public static final String L_SHOW_GRADE_EVAL;
    public static final String L_SHOW_FREE_EVAL;
    public static final String L_SHOW_TOOLTIPS;
    public static final String L_SHOW_LARGE_BOXES;
    public static final String L_CREATE_CASEHX;
    public static final String L_WARN_UNAPPROVED;
    public static final String L_EXPIRY_DAYS;
    public static final String L_EXPIRY_HOURS;
    public static final String L_IMAGE_ACQ_REQ;
    public static final String L_CLINICAL_MENUS;
    public static final String L_ODONTOGRAM;
    public static final String L_CASE_HISTORY;
    public static final String L_STUDENT_EVAL;
    public static final String L_GRADE1;
    public static final String L_GRADE2;
    public static final String L_GRADE3;
    public static final String L_GRADE4;
    public static final String L_GRADE5;
    public static final String L_GRADE6;
    public static final String L_GRADE7;
    public static final String L_GRADE8;
    public static final String L_GRADE9;
    public static final String L_GRADE10;
    public static final String L_CREATE_CASEHX_EXPORT;
    public static final String L_CREATE_CASEHX_PRINT;
    public static final String L_ENABLE_PERIO;
    public static final String L_ENABLE_2POINT;
    public static final String L_ENABLE_4POINT;
    public static final String L_ENABLE_6POINT;
    public static final String L_LOCKOUT_DAYS;
    public static final String L_LOCKOUT_DAYS_END;
    public static final String L_LOCKOUT_DAYS_KEEP_OPEN;
    public static final String L_LOCKOUT;
    public static final String L_SHARPEN;
    public static final String L_SHARPEN_AMOUNT;
    public static final String L_DESPECLE;
    public static final String L_TIFF;
    public static final String L_JPEG;
    public static final String L_BROWSE;
    public static final String L_UPDATE;
    public static final String L_SEL_CLIENT_LOGO;
    public static final String L_SEL_ROMEXIS_LOGO;
    public static final String L_SEL_FOOTER_LOGO;
    public static final String L_SHOW_CLIENT_LOGO;
    public static final String L_SHOW_ROMEXIS_LOGO;
    public static final String L_SHOW_FOOTER_LOGO;
    public static final String L_CLIENT_LOGO;
    public static final String L_ROMEXIS_LOGO;
    public static final String L_FOOTER_LOGO;
    public static final String L_UPDATING;
    public static final String L_SHOW_LOGOS;
    public static final String L_LOGO_UPDATED;
    public static final String E_LOGO_UPDATE;
    public static final String L_PRINT_DPI;
    public static final String L_DICOM_PRINT_DPI;
    public static final String L_PRINTER_SETTINGS;
    public static final String L_SEND_STRIPES;
    public static final String L_CLOUD_ADDRESS;
    public static final String L_CLOUD_SITE;
    public static final String L_CLOUD_PORT;
    public static final String L_CLOUD_PROXY_CLIENT;
    public static final String L_CLOUD_PROXYPORT_CLIENT;
    public static final String L_CLOUD_ONLINE_ADDRESS;
    public static final String L_USE_CLOUD_ID_PREFIX;
    public static final String L_REQUIRE_LOGIN_EACH_SENDING;
    public static final String L_DOWNLOAD_IN_BACKGROUND;
    public static final String L_ANONYMIZE_PATIENT_CLOUD;
    public static final String L_DDX_SITE;
    public static final String L_DDX_HOST;
    public static final String L_DDX_APP_NAME;
    public static final String L_DDX_ACCOUNT_NAME;
    public static final String L_DDX_PUB_KEY;
    public static final String L_DDX_PRV_KEY;
    public static final String L_DDX_REGISTER;
    public static final String L_DDX_REGISTER_BUT;
    public static final String L_DDX_DEFAULT_SITE;
    public static final String T_DATA_FOLDERS;
    public static final String L_IMG_FOLDER;
    public static final String L_CACHE_FOLDER;
    public static final String L_ERGO_FOLDER;
    public static final String L_SET_PATH;
    public static final String L_MOVE_DATA;
    public static final String L_OLD_LOCATION;
    public static final String L_NEW_LOCATION;
    public static final String T_CHOOSE_LOCATION;
    public static final String T_CONTINUE;
    public static final String L_SIZE;
    public static final String L_UNKNOWN_PATH;
    public static final String L_CALCULATING;
    public static final String MSG_FOLDERS_UPDATED;
    public static final String E_MSG_FOLDER_UPDATE;
    public static final String MSG_FOLDERS_DONT_EXIST;
    public static final String MSG_Q_CREATE_FOLDERS;
    public static final String T_CREATE_FOLDERS;
    public static final String E_MSG_FOLDER_CREATE;
    public static final String MSG_WARNING;
    public static final String MSG_Q_MOVE_DATA;
    public static final String MSG_MOVE_SUCCESS;
    public static final String E_MSG_MOVE_UNSUCCESSFUL;
    public static final String E_MSG_IMG_MOVE_FAILED_Q_CONTINUE;
    public static final String MSG_USER_ABORTED;
    public static final String MSG_ERGO_MOVE_FAILED_Q_CONTINUE;
    public static final String LOG_IMG_FOLD_CHANGED;
    public static final String LOG_CACHE_FOLD_CHANGED;
    public static final String LOG_ERGO_FOLD_CHANGED;
    public static final String LOG_STARTING_IMAGE_MOVE;
    public static final String LOG_IMAGES_MOVED;
    public static final String LOG_DELETING_CACHE;
    public static final String LOG_CACHE_DELETED;
    public static final String LOG_STARTING_ERGO_MOVE;
    public static final String LOG_ERGO_MOVED;
    public static final String LOG_E_WHILE_MOVING;
    public static final String LOG_IMG_COUNT;
    public static final String LOG_ARCHIVED_IMAGE_ID;
    public static final String LOG_IMG_MOVE_FAILED_ID;
    public static final String LOG_INVALID_PATH_ATTR;
    public static final String LOG_ERGO_COUNT;
    public static final String LOG_FILE_MOVE_FAILED;
    public static final String L_CHOOSE_ONE;
    public static final String L_FETCH;
    public static final String L_DATE_OF_INACTIVATION;
    public static final String L_BY;
    public static final String L_CR_SCANNER;
    public static final String L_DICOM;
    public static final String L_IMPORTED;
    public static final String L_PM_CAMERA;
    public static final String L_PM_SENSOR;
    public static final String L_MROMEXIS;
    public static final String L_TWAIN;
    public static final String L_OTHER;
    public static final String MSG_DELETE_IMAGE;
    public static final String MSG_ALREADY_REASSIGNED;
    public static final String MSG_NOTE;
    public static final String MSG_NOTE_2;
    public static final String E_PATIENT_DELETE;
    public static final String E_IMAGE_DELETE;
    public static final String E_IMAGE_UPDATE;
    public static final String L_ARCHIVE_PROGRESS;
    public static final String L_EXE_NAME;
    public static final String L_ROMEXIS_SERVICE;
    public static final String L_WINDOWS_SERVICE_NAME;
    public static final String L_STARTUP_DELAY;
    public static final String L_JVM_PARAMETERS;
    public static final String L_JVM_PATH;
    public static final String L_CLASSPATH;
    public static final String L_MAIN_CLASS;
    public static final String L_MAX_HEAP_SIZE;
    public static final String L_APP_ARGUMENTS;
    public static final String L_JVM_ARGUMENTS;
    public static final String L_GARBAGE_COLLECTION;
    public static final String L_ROMEXIS_SERVICE_CONTROL;
    public static final String L_START_SERVICE;
    public static final String L_STOP_SERVICE;
    public static final String L_REMOVE_SERVICE;
    public static final String L_SHOW_LOG;
    public static final String L_RX_SERVICE_LOG;
    public static final String MSG_RX_SERVICE_STARTED;
    public static final String MSG_RX_SERVICE_STOPPED;
    public static final String MSG_RX_SERVICE_REMOVED;
    public static final String MSG_RX_SERVICE_REMOVE_CONF;
    public static final String L_STARTING_SERVICE;
    public static final String L_PROGRESS;
    public static final String E_SERVICE_START;
    public static final String E_SERVICE_RUNNING;
    public static final String E_SERVICE_STOP;
    public static final String E_SERVICE_REMOVE;
    public static final String E_SERVER_CONNECT;
    public static final String MSG_RUN_AS_ADMIN_TO_ENABLE_SERVICE_CTRL;
    public static final String L_TAB_SERVER;
    public static final String L_RMI_SERVERCLIENT_COMM;
    public static final String L_RMI_SERVER_HOST;
    public static final String L_RMI_SERVER_PORT;
    public static final String L_RMI_SERVER_SSL_ENCRYPTION;
    public static final String L_SERVER_NOTIFICATIONS;
    public static final String L_CLASS_SERVER;
    public static final String L_CLASS_SERVER_ENABLED;
    public static final String L_CLASS_SERVER_PORT;
    public static final String L_UNIT_COMMUNICATION;
    public static final String L_DIAGNOSTICS_ENABLED;
    public static final String L_DIAGNOSTICS_LOG_ENABLED;
    public static final String L_DIAGNOSTICS_PATIENT_REQUIRED;
    public static final String L_DIAGNOSTICS_PORT;
    public static final String L_UNIT_MONITORING;
    public static final String L_MONITORING_PORT_RANGE_BEGIN;
    public static final String L_MONITORING_PORT_RANGE_END;
    public static final String L_SERVER_LOG;
    public static final String E_LOG_FILE;
    public static final String L_MOBILE_SERVER;
    public static final String L_MMOBILE_SERVER_PORT;
    public static final String L_MMOBILE_SERVER_ENABLED;
    public static final String L_IMAGE_DECODING;
    public static final String L_IMAGE_DECODING_ON_SERVER;
    public static final String L_RXBROKER;
    public static final String L_RXBROKER_AUTOSTART_ENABLED;
    public static final String L_VNC_SERVER;
    public static final String L_VNC_SERVER_PORT;
    public static final String L_DELAYED_IMAGE_WRITE;
    public static final String L_UNIT_TIMESYNC_ENABLED;
    public static final String L_ENABLE_COMMUNICATION;
    public static final String L_ENABLE_COMPACT_I_TIME_SYNC;
    public static final String L_ENABLE_DEBUGGING_LOG;
    public static final String L_SAVE_LOG_ONLY_IF_PATIENT;
    public static final String L_COMMUNICATION_PORT;
    public static final String T_FILE_SERVER;
    public static final String L_FILE_SERVER_ENABLED;
    public static final String L_FILE_SERVER_PORT;
    public static final String T_CLINIC_MANAGEMENT;
    public static final String T_CONTROL_MODULE;
    public static final String L_NOT_INSTALLED;
    public static final String L_START_MODULE;
    public static final String L_STOP_MODULE;
    public static final String L_VERSION;
    public static final String L_TAB_DATABASE;
    public static final String L_ROMEXIS_DATABASE;
    public static final String L_EXAMPLE_CONNECT_URL;
    public static final String L_JDBC_CONNECT_URL;
    public static final String L_USER_ID;
    public static final String L_PASSWORD;
    public static final String L_CONNECT;
    public static final String L_COMPLETE_URL;
    public static final String L_USE_SSL_ENCRYPTION;
    public static final String L_TRUST_SERVER_CERTIFICATE;
    public static final String L_PATH_TO_CERTIFICATE_TRUSTSTORE;
    public static final String L_TRUSTSTORE_PASSWORD;
    public static final String L_HOST_NAME_IN_CERTIFICATE;
    public static final String L_CONNECTION_POOL;
    public static final String L_USE_CONNECTION_POOL;
    public static final String E_SERVER_PROP_FILE;
    public static final String E_CLIENT_BAT_FILE;
    public static final String E_JDBC_DRIVER;
    public static final String E_DB_CONNECT;
    public static final String L_TAB_EXT_COMM;
    public static final String L_DG_EPMS;
    public static final String L_DG_CONNECT_URL;
    public static final String L_ACTIVE_FROM;
    public static final String L_ACTIVE_TO;
    public static final String L_POLL_INTERVAL;
    public static final String L_DATAGATE_ENABLED;
    public static final String L_DICOM_SCU_ENABLED;
    public static final String L_DICOM_SCP_ENABLED;
    public static final String L_USAGE_DATA_TRACKING;
    public static final String L_USAGETRACKING_ENABLED;
    public static final String L_USAGETRACKING_EXPLAINED;
    public static final String L_UNIT_DEFAULT_NAME;
    public static final String L_CONFIGURE_UNIT_CONNECTIONS;
    public static final String L_SERVER_SETTINGS;
    public static final String L_ENABLE_COMM_SERVICE;
    public static final String L_ENABLE_COMM_LOG;
    public static final String L_SERVICE_CTRL_PORT;
    public static final String L_NOTE;
    public static final String L_RESTART_TO_TAKE_EFFECT;
    public static final String L_UNIT_NAME;
    public static final String L_UNIT_IP;
    public static final String L_UNIT_TYPE;
    public static final String L_UNIT_ID;
    public static final String L_DENTAL_UNIT_NAME;
    public static final String L_DENTAL_UNIT_IP;
    public static final String L_DENTAL_UNIT_PORT;
    public static final String L_DENTAL_UNIT_SERIAL_NUMBER;
    public static final String L_UNIT_AUTO_CONFIGURED;
    public static final String L_RX_SERVER_PORT;
    public static final String T_CONFIGURE_UNIT_CONN;
    public static final String L_FIELDS_UNIQUE;
    public static final String L_RENAME_FLOORS;
    public static final String L_RENAME_FLOOR;
    public static final String L_FLOOR_NAME;
    public static final String L_IMAGE_NAME;
    public static final String MSG_LOG_ONLY_FOR_TROUBLESHOOT;
    public static final String MSG_ADD_FAILED;
    public static final String MSG_UPDATE_FAILED;
    public static final String MSG_REMOVE_SELECTED_QUERY;
    public static final String MSG_REMOVE_FAILED;
    public static final String MSG_INVALID_ARGS;
    public static final String MSG_CHECK_CONFIGURATION;
    public static final String MSG_NAME_UNIQUE;
    public static final String MSG_IP_UNIQUE;
    public static final String MSG_SERIAL_NUMBER_UNIQUE;
    public static final String MSG_SERVER_PORT_UNIQUE;
    public static final String MSG_CLEAR_SELECTED;
    public static final String MSG_CLEAR_FAILED;
    public static final String MSG_LICENSE_MISSING;
    public static final String MSG_SERIAL_NOT_SET;
    public static final String MSG_REMOVE_SELECTED_UNIT;
    public static final String MSG_REMOVE_UNIT_FAILED;
    public static final String T_REMOVE_UNIT;
    public static final String T_CONFIGURE_ETHERNET_ADAPTER_UNIT_CONNECTIONS;
    public static final String T_UNIT_CONNECTIONS;
    public static final String T_TALTALOR_ETHERNET_ADAPTER;
    public static final String T_CONFIGURED_UNIT_CONNECTIONS;
    public static final String L_CONNECTIONS_CONFIGURATION_FROM_CONTROL_PANEL;
    public static final String L_CONNECTION_STATUS;
    public static final String L_CONNECTED;
    public static final String L_CONNECTION_LOST;
    public static final String L_ENABLED;
    public static final String L_NETWORK_INTERFACE;
    public static final String L_AUTHENTICATION_AND_HIGH_RESOLUTION_PHOTOS;
    public static final String L_SELF_CHECK_PORT;
    public static final String L_SERIAL_NUMBER;
    public static final String T_SOLANNA_CREDENTIALS;
    public static final String T_SOLANNA_AUTOMATIC_CREDENTIALS;
    public static final String L_EXPORT;
    public static final String L_LEFT_CAMERA;
    public static final String L_RIGHT_CAMERA;
    public static final String L_NAME;
    public static final String T_EXPORT_VISION_CONFIG;
    public static final String T_EXPORT_SETTINGS;
    public static final String L_CANVAS_SIZE;
    public static final String L_MATCH_RESOLUTION;
    public static final String L_OUTPUT_FILE;
    public static final String L_CHOOSE;
    public static final String L_AVAILABLE;
    public static final String L_EXPORTED;
    public static final String T_EXPORTED_CAMERAS;
    public static final String T_INFO;
    public static final String T_HELP_EXPORT;
    public static final String T_MISSING_SETTINGS;
    public static final String E_NAME_MISSING;
    public static final String E_OUTPUT_FILE_MISSING;
    public static final String E_CAMERAS_MISSING;
    public static final String L_DDS_DOMAIN;
    public static final String L_NODEID;
    public static final String L_DDS_COMMUNICATION;
    public static final String L_DEFAULT_JRE;
    public static final String L_ENABLE_DIRECT3D_PIPELINE;
    public static final String L_CONN_TO_SERVER;
    public static final String L_SERVER_ADDRESS;
    public static final String L_SERVER_PORT;
    public static final String L_MEMORY;
    public static final String L_OPENGL;
    public static final String L_DIRECTX;
    public static final String L_STACK_SIZE;
    public static final String L_3D_RENDERING;
    public static final String L_UI;
    public static final String L_ENGLISH;
    public static final String L_GERMAN;
    public static final String L_JAPAN;
    public static final String L_CZECH;
    public static final String L_NORWEGIAN;
    public static final String L_SWEDISH;
    public static final String L_SLOVAK;
    public static final String L_POLISH;
    public static final String L_ESTONIAN;
    public static final String L_FRENCH;
    public static final String L_TRAD_CHINESE;
    public static final String L_SIMPL_CHINESE;
    public static final String L_SPANISH;
    public static final String L_DUTCH;
    public static final String L_HUNGARIAN;
    public static final String L_DANISH;
    public static final String L_FINNISH;
    public static final String L_ITALIAN;
    public static final String L_ROMANIAN;
    public static final String L_RUSSIAN;
    public static final String L_TURKISH;
    public static final String L_LANGUAGE;
    public static final String L_WINDOW_SIZE_X;
    public static final String L_WINDOW_SIZE_Y;
    public static final String L_WINDOW_MONITOR;
    public static final String L_START_AS_MINIMIZED;
    public static final String L_WARNING;
    public static final String W_VM_LAUNH_FAILED;
    public static final String L_NODE_GENERAL;
    public static final String L_NODE_RESOURCES;
    public static final String L_NODE_IMAGING;
    public static final String L_NODE_DISPLAY;
    public static final String L_NODE_DR;
    public static final String L_NODE_COMM;
    public static final String L_NODE_PRINT;
    public static final String L_NODE_CLOUD;
    public static final String L_NODE_DDX;
    public static final String L_NODE_USAGE_TRACKING;
    public static final String L_NODE_MANAGEMENT;
    public static final String L_NODE_PAT_AND_IMAG;
    public static final String L_NODE_STARTUP;
    public static final String L_NODE_SERVICE;
    public static final String L_NODE_SERVER;
    public static final String L_NODE_CLIENT;
    public static final String L_NODE_FOLDERS;
    public static final String L_NODE_UNIT_CONN;
    public static final String L_NODE_SOLANNA_VISION;
    public static final String L_NODE_FLOORNAME;
    public static final String L_NODE_TASK_CONFIG;
    public static final String T_HELP_GENERAL;
    public static final String T_HELP_PERSON;
    public static final String T_HELP_PERSON_PATIENT;
    public static final String T_HELP_SECURITY;
    public static final String T_HELP_REGIONAL;
    public static final String T_HELP_REGIONAL_TOOTH_ID;
    public static final String T_HELP_PAN;
    public static final String T_HELP_CEPH;
    public static final String T_HELP_INTRA;
    public static final String T_HELP_PROSCANNER;
    public static final String T_HELP_PROSCANNER_2;
    public static final String T_HELP_INTRA_TWAIN;
    public static final String T_HELP_CBVT;
    public static final String T_HELP_DISPLAY;
    public static final String T_HELP_DENTAL;
    public static final String T_HELP_COMM;
    public static final String T_HELP_PRINT;
    public static final String T_HELP_TRASH;
    public static final String T_HELP_SERVICE;
    public static final String T_HELP_SERVER;
    public static final String T_HELP_DATABASE;
    public static final String T_HELP_EXT_COMM;
    public static final String T_HELP_CLIENT;
    public static final String T_HELP_FOLDERS;
    public static final String T_HELP_UNIT_CONN;
    public static final String T_HELP_SOLANNA_VISION;
    public static final String T_HELP_FLOORNAME;
    public static final String T_HELP_TASK_CONFIG;
    public static final String T_HELP_CLOUD;
    public static final String T_HELP_DDX;
    public static final String T_HELP_USAGE_TRACKING;
    public static final String MSG_PLEASE_SELECT_A_SERVER;
    public static final String L_IMAGE_LOCKING;
    public static final String L_IMAGE_LOCKING_ON;
    public static final String L_IMAGE_LOCKING_TIME;
    public static final String L_GLOBAL_SETTINGS;
    public static final String L_NO_WORKSTATION_SETTING;
    public static final String L_KEYS;
    public static final String L_COL_KEY;
    public static final String L_COL_LAST_USED;
    public static final String L_COL_NOTE;
    public static final String L_ADMIN_REST_API_ENABLE;
    public static final String L_ADMIN_REST_CREATE_KEY;
    public static final String L_ADMIN_REST_DELETE_KEY;
    public static final String L_ADMIN_REST_API_PORT;
    public static final String L_IMPORT_CERTIFICATE;
    public static final String L_RESET_TO_DEFAULT_CERTIFICATE;
    public static final String L_ISSUER;
    public static final String L_SUBJECT;
    public static final String L_DEFAULT_CERTIFICATE_USED;
    public static final String L_CERTIFICATE_INFO;
    public static final String L_CERTIFICATE_IMPORT_SUCCESSFUL;
    public static final String L_CERTIFICATE_IMPORT_FAILED;
    public static final String L_CERTIFICATE_RESET_SUCCESSFUL;
    public static final String L_CERTIFICATE_RESET_FAILED;
    public static final String L_PLEASE_RESTART_RXBROKER;
    /**
     * Declared near the end of the field list but assigned among the Active Directory entries in
     * the static block. Its position in either list can be chosen without regard to the other.
     */
    public static final String L_ALLOW_LOGIN_BASED_ON_AD_USERNAME;
    public static final String L_RXCONFIG_INACTIVATED_IMAGES;
    public static final String L_RXCONFIG_BURN_INFORMATION;
    public static final String L_SECOND_OPINION_CLIENT_ID;
    public static final String L_SECOND_OPINION_CLIENT_SECRET;
    public static final String L_SECOND_OPINION_ORGANIZATION_ID;
    public static final String L_SECOND_OPINION_OFFICE_ID;
    public static final String L_SECOND_OPINION_SEND_PANO_AUTO;
    public static final String L_SECOND_OPINION_SEND_INTRA_AUTO;
    public static final String L_SECOND_OPINION_INFORMATION;
    public static final String L_SECOND_OPINION_GLOBAL_SETTINGS_CONFIRMATION;
    public static final String L_SECOND_OPINION_ANONYMIZE_PATIENT_DATA;

    /** The name of the Romexis logo icon. */
    public static final String ICON_LOGO = "icon_close.png";

    /** The name of the Romexis icon. */
    public static final String ICON_ICON = "romexis_icon.png";

    static {
        // The block runs on the first read of any blank final or the first call to loadIcon.
        // Reading ICON_LOGO or ICON_ICON alone does not start it, because those are compile-time
        // constants copied into the reading class. The base name equals this class's fully
        // qualified name but is a literal, not derived from ResAdmin.class, so moving or renaming
        // the class does not carry the lookup along with it.
        final String MESSAGE_FILE = "belsatec.res.admin.ResAdmin";
        // One bundle object is fetched once and passed to every getResString call below, so all
        // fields come from the same source in one pass. If getResBundle or any getResString call
        // throws, class initialization fails: the first access reports
        // ExceptionInInitializerError, later accesses get NoClassDefFoundError, and no field is
        // usable.
        final ResourceBundle bundle = getResBundle(MESSAGE_FILE);
        // Each assignment below passes a key spelled like the field it assigns. No assignment
        // reads another field of this class, and the assignment order already differs from the
        // declaration order in several places.
        TAB_GENERAL = getResString(bundle, "TAB_GENERAL");
        TAB_PERSON = getResString(bundle, "TAB_PERSON");
        TAB_CLIENT_SECURITY = getResString(bundle, "TAB_CLIENT_SECURITY");
        TAB_SERVER_SECURITY = getResString(bundle, "TAB_SERVER_SECURITY");
        TAB_API_SECURITY = getResString(bundle, "TAB_API_SECURITY");
        L_SERVER_CERT_SERIAL_NUMEBR = getResString(bundle, "L_SERVER_CERT_SERIAL_NUMEBR");
        L_SERVER_CERT_EXPIRATION_DATE = getResString(bundle, "L_SERVER_CERT_EXPIRATION_DATE");
        L_SERVER_CERT_FINGERPRINT_SHA1 = getResString(bundle, "L_SERVER_CERT_FINGERPRINT_SHA1");
        L_CLIENTS = getResString(bundle, "L_CLIENTS");
        L_ACCEPT = getResString(bundle, "L_ACCEPT");
        L_REJECT = getResString(bundle, "L_REJECT");
        L_REGENERATE_ALL_CERTS = getResString(bundle, "L_REGENERATE_ALL_CERTS");
        L_REFRESH_LIST = getResString(bundle, "L_REFRESH_LIST");
        L_REQUIRE_CLIENT_APPROVAL = getResString(bundle, "L_REQUIRE_CLIENT_APPROVAL");
        L_CLIENT_NAME = getResString(bundle, "L_CLIENT_NAME");
        L_IP_ADDRESS = getResString(bundle, "L_IP_ADDRESS");
        L_CERT_SERIAL_NUMBER = getResString(bundle, "L_CERT_SERIAL_NUMBER");
        L_MAC_ADDRESS = getResString(bundle, "L_MAC_ADDRESS");
        L_VALID_UNTIL = getResString(bundle, "L_VALID_UNTIL");
        L_CLIENT_APPLICATION = getResString(bundle, "L_CLIENT_APPLICATION");
        L_COULD_NOT_UPDATE_CLIENT_STATUS_IN_DB = getResString(bundle, "L_COULD_NOT_UPDATE_CLIENT_STATUS_IN_DB");
        L_STATUS = getResString(bundle, "L_STATUS");
        // A String result goes into a field declared Object; widening to Object needs no cast, but
        // readers see only the Object type.
        L_REGENERATEALLCERTIFICATES_CONFIRM = getResString(bundle, "L_REGENERATEALLCERTIFICATES_CONFIRM");
        TAB_SECURITY = getResString(bundle, "TAB_SECURITY");
        TAB_REGIONAL = getResString(bundle, "TAB_REGIONAL");
        TAB_PROVIDERS = getResString(bundle, "TAB_PROVIDERS");
        TAB_DISPLAY = getResString(bundle, "TAB_DISPLAY");
        L_INSTANCE = getResString(bundle, "L_INSTANCE");
        L_INSTANCE_NAME = getResString(bundle, "L_INSTANCE_NAME");
        L_INACTIVATED_PATIENTS = getResString(bundle, "L_INACTIVATED_PATIENTS");
        L_REACTIVATE = getResString(bundle, "L_REACTIVATE");
        L_EMPTY_TRASH = getResString(bundle, "L_EMPTY_TRASH");
        L_DELETED_PATIENTS = getResString(bundle, "L_DELETED_PATIENTS");
        L_INACTIVATED_IMAGES = getResString(bundle, "L_INACTIVATED_IMAGES");
        L_DELETED_IMAGES = getResString(bundle, "L_DELETED_IMAGES");
        L_INACTIVATED_USERS = getResString(bundle, "L_INACTIVATED_USERS");
        L_INACTIVATED_TEMPLATES = getResString(bundle, "L_INACTIVATED_TEMPLATES");
        L_REACTIVATE_AND_EMPTY = getResString(bundle, "L_REACTIVATE_AND_EMPTY");
        L_INACTIVATED_DEVICES = getResString(bundle, "L_INACTIVATED_DEVICES");
        L_WORKSTATION = getResString(bundle, "L_WORKSTATION");
        L_XRAY = getResString(bundle, "L_XRAY");
        L_DENTAL_UNIT = getResString(bundle, "L_DENTAL_UNIT");
        L_MILL = getResString(bundle, "L_MILL");
        L_CAMERA = getResString(bundle, "L_CAMERA");
        L_UNKNOWN = getResString(bundle, "L_UNKNOWN");
        L_USED = getResString(bundle, "L_USED");
        MSG_DELETE_DEVICE = getResString(bundle, "MSG_DELETE_DEVICE");
        MSG_NOTE_3 = getResString(bundle, "MSG_NOTE_3");
        E_DEVICE_DELETE = getResString(bundle, "E_DEVICE_DELETE");
        E_ACTIVE_DEVICE_FETCH_FAILED = getResString(bundle, "E_ACTIVE_DEVICE_FETCH_FAILED");
        T_DB_ERROR = getResString(bundle, "T_DB_ERROR");
        MSG_REACTIVATE_IMAGE = getResString(bundle, "MSG_REACTIVATE_IMAGE");
        MSG_REACTIVATE_DEVICE = getResString(bundle, "MSG_REACTIVATE_DEVICE");
        MSG_REPLACE_ACTIVE_DEV = getResString(bundle, "MSG_REPLACE_ACTIVE_DEV");
        MSG_DELETE_REPLACEMENT = getResString(bundle, "MSG_DELETE_REPLACEMENT");
        E_DEVICE_REACTIVATE = getResString(bundle, "E_DEVICE_REACTIVATE");
        L_PNAME_FORMATTING = getResString(bundle, "L_PNAME_FORMATTING");
        // The array initializer evaluates its elements left to right, so the lookups run in suffix
        // order 0, 1, 2 and element i gets the text for L_PNAME_FMT_i. The array is built in a
        // local first, and the field is then assigned from it once, as a blank final requires.
        String[] strFormats = {
            getResString(bundle, "L_PNAME_FMT_0"),
            getResString(bundle, "L_PNAME_FMT_1"),
            getResString(bundle, "L_PNAME_FMT_2")
        };
        L_PNAME_FMTS = strFormats;
        L_PNAME_DISPLAY_ORDER = getResString(bundle, "L_PNAME_DISPLAY_ORDER");
        // Two lookups, suffix 0 then 1; the resulting length of 2 is what any index into
        // L_PNAME_DSPS must respect.
        String[] strDsps = {
            getResString(bundle, "L_PNAME_DSP_0"),
            getResString(bundle, "L_PNAME_DSP_1")
        };
        L_PNAME_DSPS = strDsps;
        // This lookup and the middle element of the array below use the same key, L_UID_PWD_1. The
        // bundle is asked for it twice, and the results go to two places: this field and
        // L_UID_PWDS[1].
        L_UID_PWD_1 = getResString(bundle, "L_UID_PWD_1");
        L_UID_AND_PWD = getResString(bundle, "L_UID_AND_PWD");
        // Key suffixes 0, 1 and 2 map to indexes 0, 1 and 2. Of the three, only suffix 1 also has
        // a field of its own.
        String[] strUidPwds = {
            getResString(bundle, "L_UID_PWD_0"),
            getResString(bundle, "L_UID_PWD_1"),
            getResString(bundle, "L_UID_PWD_2")
        };
        L_UID_PWDS = strUidPwds;
        L_AUID_AND_PWD = getResString(bundle, "L_AUID_AND_PWD");
        // Same three-entry layout as L_UID_PWDS, built from L_AUID_PWD_0 to L_AUID_PWD_2 with
        // index equal to suffix.
        String[] strAUidPwds = {
            getResString(bundle, "L_AUID_PWD_0"),
            getResString(bundle, "L_AUID_PWD_1"),
            getResString(bundle, "L_AUID_PWD_2")
        };
        L_AUID_PWDS = strAUidPwds;
        L_MIN_PWD_LENGTH = getResString(bundle, "L_MIN_PWD_LENGTH");
        L_MAX_PWD_AGE = getResString(bundle, "L_MAX_PWD_AGE");
        L_MAX_PWD_WRONG = getResString(bundle, "L_MAX_PWD_WRONG");
        L_PWD_INTEGERS_REQUIRED = getResString(bundle, "L_PWD_INTEGERS_REQUIRED");
        L_PWD_SPECIAL_CHARS_REQUIRED = getResString(bundle, "L_PWD_SPECIAL_CHARS_REQUIRED");
        L_AUTOMATIC_LOGOUT = getResString(bundle, "L_AUTOMATIC_LOGOUT");
        L_AUTOMATIC_LOGOUT_IN_MINUTES = getResString(bundle, "L_AUTOMATIC_LOGOUT_IN_MINUTES");
        L_ACTIVE_DIRECTORY = getResString(bundle, "L_ACTIVE_DIRECTORY");
        L_AD_SERVER_ADDRESS = getResString(bundle, "L_AD_SERVER_ADDRESS");
        L_AD_DNS_DOMAIN = getResString(bundle, "L_AD_DNS_DOMAIN");
        L_USE_AD_AUTH = getResString(bundle, "L_USE_AD_AUTH");
        L_USE_AD_SSL = getResString(bundle, "L_USE_AD_SSL");
        // Assigned here next to the other Active Directory entries even though the field is
        // declared much later. The blank-final check cares only that it is assigned exactly once.
        L_ALLOW_LOGIN_BASED_ON_AD_USERNAME = getResString(bundle, "L_ALLOW_LOGIN_BASED_ON_AD_USERNAME");
        L_TEST_AD_SSO_AUTH = getResString(bundle, "L_TEST_AD_SSO_AUTH");
        L_SWIPE = getResString(bundle, "L_SWIPE");
        L_SWIPE_UID_BEG = getResString(bundle, "L_SWIPE_UID_BEG");
        L_SWIPE_UID_END = getResString(bundle, "L_SWIPE_UID_END");
        L_SWIPE_UID_TRACK = getResString(bundle, "L_SWIPE_UID_TRACK");
        L_SWIPE_PASSWORD = getResString(bundle, "L_SWIPE_PASSWORD");
        L_SWIPE_PASSWORD_BEG = getResString(bundle, "L_SWIPE_PASSWORD_BEG");
        L_SWIPE_PASSWORD_END = getResString(bundle, "L_SWIPE_PASSWORD_END");
        L_SWIPE_PASSWORD_TRACK = getResString(bundle, "L_SWIPE_PASSWORD_TRACK");
        L_PID_USAGE = getResString(bundle, "L_PID_USAGE");
        // Three lookups in suffix order 0 to 2, giving L_PIDS index i from key L_PID_i.
        String[] pids = {
            getResString(bundle, "L_PID_0"),
            getResString(bundle, "L_PID_1"),
            getResString(bundle, "L_PID_2")
        };
        L_PIDS = pids;
        L_ID_SORTING = getResString(bundle, "L_ID_SORTING");
        // Four lookups written two per source line. Evaluation is still left to right, so suffixes
        // 0, 1, 2 and 3 land at indexes 0, 1, 2 and 3.
        String[] pidsorts = {
            getResString(bundle, "L_SORTING_OPTIONS_0"), getResString(bundle, "L_SORTING_OPTIONS_1"),
            getResString(bundle, "L_SORTING_OPTIONS_2"), getResString(bundle, "L_SORTING_OPTIONS_3")
        };
        L_SORTING_OPTIONS = pidsorts;
        L_TOOTH_ID_SYSTEM = getResString(bundle, "L_TOOTH_ID_SYSTEM");
        // The keys here start at suffix 1: index 0 gets L_TOOTH_ID_1 and index 1 gets
        // L_TOOTH_ID_2. A key L_TOOTH_ID_0 is never read, even if the bundle holds one.
        String[] tooth_ids = {
            getResString(bundle, "L_TOOTH_ID_1"),
            getResString(bundle, "L_TOOTH_ID_2")
        };
        L_TOOTH_IDS = tooth_ids;
        L_MANAGE_TOKEN_KEY = getResString(bundle, "L_MANAGE_TOKEN_KEY");
        L_MANAGE_KEYVAULT = getResString(bundle, "L_MANAGE_KEYVAULT");
        L_CHANGE_PASSWORD = getResString(bundle, "L_CHANGE_PASSWORD");
        L_ENTER_USERNAME_TO_CHANGE_PASSWORD = getResString(bundle, "L_ENTER_USERNAME_TO_CHANGE_PASSWORD");
        L_CHANGE_ENCRYPTION_KEYS = getResString(bundle, "L_CHANGE_ENCRYPTION_KEYS");
        L_OLD_PASSWORD = getResString(bundle, "L_OLD_PASSWORD");
        L_NEW_PASSWORD = getResString(bundle, "L_NEW_PASSWORD");
        L_NEW_PASSWORD_AGAIN = getResString(bundle, "L_NEW_PASSWORD_AGAIN");
        T_CONFIRM_KEYVAULT_PASSWORD_CHANGE = getResString(bundle, "T_CONFIRM_KEYVAULT_PASSWORD_CHANGE");
        MSG_KEYVAULT_DISCLAIMER = getResString(bundle, "MSG_KEYVAULT_DISCLAIMER");
        T_CHECK_PASSWORDS = getResString(bundle, "T_CHECK_PASSWORDS");
        MSG_ENTER_OLD_PASSWORD = getResString(bundle, "MSG_ENTER_OLD_PASSWORD");
        MSG_ENTER_NEW_PASSWORD = getResString(bundle, "MSG_ENTER_NEW_PASSWORD");
        T_KEYVAULT_PASSWORD_CHANGE_SUCCESS = getResString(bundle, "T_KEYVAULT_PASSWORD_CHANGE_SUCCESS");
        T_KEYVAULT_PASSWORD_CHANGE_FAILURE = getResString(bundle, "T_KEYVAULT_PASSWORD_CHANGE_FAILURE");
        ERR_KEYVAULT_NOT_ACCESSIBLE = getResString(bundle, "ERR_KEYVAULT_NOT_ACCESSIBLE");
        ERR_KEYVAULT_REJECTED_PASSWORD_CHANGE = getResString(bundle, "ERR_KEYVAULT_REJECTED_PASSWORD_CHANGE");
        L_KEY_MANAGER_NOT_AVAILABLE = getResString(bundle, "L_KEY_MANAGER_NOT_AVAILABLE");
        ERR_ENCRYPTION_KEYS_CHANGE_FAILED = getResString(bundle, "ERR_ENCRYPTION_KEYS_CHANGE_FAILED");
        MSG_ENCRYPTION_KEYS_CHANGED_SUCCESSFULLY = getResString(bundle, "MSG_ENCRYPTION_KEYS_CHANGED_SUCCESSFULLY");
        MSG_KEY_MANAGER_ERROR = getResString(bundle, "MSG_KEY_MANAGER_ERROR");
        ERR_NOT_VALID_PERMISSION = getResString(bundle, "ERR_NOT_VALID_PERMISSION");
        L_TOKEN_LIFETIME = getResString(bundle, "L_TOKEN_LIFETIME");
        L_USER_NOT_ADDED = getResString(bundle, "L_USER_NOT_ADDED");
        L_USER_AD_ADD_FAIL = getResString(bundle, "L_USER_AD_ADD_FAIL");
        L_SMTP_SERVER = getResString(bundle, "L_SMTP_SERVER");
        L_HOST_NAME = getResString(bundle, "L_HOST_NAME");
        L_PORT_NUMBER = getResString(bundle, "L_PORT_NUMBER");
        L_USER_NAME = getResString(bundle, "L_USER_NAME");
        L_SENDER_ADDRESS = getResString(bundle, "L_SENDER_ADDRESS");
        L_ENCRYPTION = getResString(bundle, "L_ENCRYPTION");
        L_NO_ENCRYPTION = getResString(bundle, "L_NO_ENCRYPTION");
        L_EMAIL_NOTIFICATION_SETTINGS = getResString(bundle, "L_EMAIL_NOTIFICATION_SETTINGS");
        L_EMAIL_NOTIFICATION = getResString(bundle, "L_EMAIL_NOTIFICATION");
        L_EMAIL_SAME_EVENT = getResString(bundle, "L_EMAIL_SAME_EVENT");
        L_UNIT_LOCK = getResString(bundle, "L_UNIT_LOCK");
        L_LOCK_NEVER = getResString(bundle, "L_LOCK_NEVER");
        L_LOCK_ON_SHUTDOWN = getResString(bundle, "L_LOCK_ON_SHUTDOWN");
        L_SAVE_ALL_EVENTS = getResString(bundle, "L_SAVE_ALL_EVENTS");
        L_DONT_SAVE_HELP_EVENTS = getResString(bundle, "L_DONT_SAVE_HELP_EVENTS");
        L_DONT_SAVE_EVENTS = getResString(bundle, "L_DONT_SAVE_EVENTS");
        L_SAVE_EVENTS = getResString(bundle, "L_SAVE_EVENTS");
        T_TEST_EMAIL = getResString(bundle, "T_TEST_EMAIL");
        L_SEND_TO_EMAIL = getResString(bundle, "L_SEND_TO_EMAIL");
        T_SENDING_EMAIL = getResString(bundle, "T_SENDING_EMAIL");
        L_PLEASE_WAIT = getResString(bundle, "L_PLEASE_WAIT");
        L_TEST_MSG_SENT = getResString(bundle, "L_TEST_MSG_SENT");
        E_NO_TARGET_EMAIL = getResString(bundle, "E_NO_TARGET_EMAIL");
        L_SEND_TEST_EMAIL = getResString(bundle, "L_SEND_TEST_EMAIL");
        L_SEND_SERVICE_MODES = getResString(bundle, "L_SEND_SERVICE_MODES");
        L_DENTAL_UNIT_SETTINGS = getResString(bundle, "L_DENTAL_UNIT_SETTINGS");
        L_SHOW_LARGE_ICONS = getResString(bundle, "L_SHOW_LARGE_ICONS");
        L_CLINIC_REFRESH_RATE = getResString(bundle, "L_CLINIC_REFRESH_RATE");
        L_NORMAL = getResString(bundle, "L_NORMAL");
        L_HIGH = getResString(bundle, "L_HIGH");
        T_EXPORT_TO = getResString(bundle, "T_EXPORT_TO");
        L_EXPORT_TO_ZIP = getResString(bundle, "L_EXPORT_TO_ZIP");
        L_EXPORT_ERGODATA = getResString(bundle, "L_EXPORT_ERGODATA");
        E_MSG_NO_ERGODATA_FOLDER = getResString(bundle, "E_MSG_NO_ERGODATA_FOLDER");
        E_MSG_EXPORT_FAILED = getResString(bundle, "E_MSG_EXPORT_FAILED");
        MSG_EXPORT_SUCCESS = getResString(bundle, "MSG_EXPORT_SUCCESS");
        L_AUTO_ENHANCEMENT = getResString(bundle, "L_AUTO_ENHANCEMENT");
        L_BITEWING_AUTO_ENHANCEMENT = getResString(bundle, "L_BITEWING_AUTO_ENHANCEMENT");
        L_DEFAULT_SETTINGS = getResString(bundle, "L_DEFAULT_SETTINGS");
        L_AUTO_LEVELS_MIN_PCT = getResString(bundle, "L_AUTO_LEVELS_MIN_PCT");
        L_AUTO_LEVELS_MAX_PCT = getResString(bundle, "L_AUTO_LEVELS_MAX_PCT");
        L_STORE_AUTOFOCUS = getResString(bundle, "L_STORE_AUTOFOCUS");
        L_ROMEXIS_CONFIGURATION = getResString(bundle, "L_ROMEXIS_CONFIGURATION");
        L_DATABASE_OK = getResString(bundle, "L_DATABASE_OK");
        L_STATUS_CONNECTED = getResString(bundle, "L_STATUS_CONNECTED");
        L_STATUS_NOT_CONNECTED = getResString(bundle, "L_STATUS_NOT_CONNECTED");
        L_STATUS_UNKNOWN = getResString(bundle, "L_STATUS_UNKNOWN");
        L_SERVER_CONN_NOT_OK = getResString(bundle, "L_SERVER_CONN_NOT_OK");
        L_SERVER_CONN_OK = getResString(bundle, "L_SERVER_CONN_OK");
        L_OFFLINE_LOGIN_INFO = getResString(bundle, "L_OFFLINE_LOGIN_INFO");
        E_FAILED_TO_INITIALIZE = getResString(bundle, "E_FAILED_TO_INITIALIZE");
        E_INDEX_OUT_OF_BOUNDS = getResString(bundle, "E_INDEX_OUT_OF_BOUNDS");
        E_FAILED_TO_INITIALIZE_UI = getResString(bundle, "E_FAILED_TO_INITIALIZE_UI");
        E_FAILED_TO_SAVE = getResString(bundle, "E_FAILED_TO_SAVE");
        L_TAB_SERVER = getResString(bundle, "L_TAB_SERVER");
        L_TAB_DATABASE = getResString(bundle, "L_TAB_DATABASE");
        L_TAB_EXT_COMM = getResString(bundle, "L_TAB_EXT_COMM");
        L_HELP_FRAME_CAPTION = getResString(bundle, "L_HELP_FRAME_CAPTION");
        L_CAPTION_HELP = getResString(bundle, "L_CAPTION_HELP");
        L_SHOW_HELP = getResString(bundle, "L_SHOW_HELP");
        L_HIDE_HELP = getResString(bundle, "L_HIDE_HELP");
        L_ALLOW_MULTIPLE_INSTANCES = getResString(bundle, "L_ALLOW_MULTIPLE_INSTANCES");
        L_SHOW_INSTANCE_NAME = getResString(bundle, "L_SHOW_INSTANCE_NAME");
        L_SHOW_USERNAME = getResString(bundle, "L_SHOW_USERNAME");
        L_PATIENT = getResString(bundle, "L_PATIENT");
        L_REASON_REQUIRED = getResString(bundle, "L_REASON_REQUIRED");
        L_SEL_ALL_WARNING = getResString(bundle, "L_SEL_ALL_WARNING");
        L_EXPORT_USING_PATIENT_NAME = getResString(bundle, "L_EXPORT_USING_PATIENT_NAME");
        L_LOGIN_ONLY_SWIPE = getResString(bundle, "L_LOGIN_ONLY_SWIPE");
        L_APPROVAL_ONLY_SWIPE = getResString(bundle, "L_APPROVAL_ONLY_SWIPE");
        L_REGIONAL_SETTINGS = getResString(bundle, "L_REGIONAL_SETTINGS");
        L_SHOW_STATE = getResString(bundle, "L_SHOW_STATE");
        L_SHOW_PIN = getResString(bundle, "L_SHOW_PIN");
        L_STATE_PROMPT = getResString(bundle, "L_STATE_PROMPT");
        L_PIN_PROMPT = getResString(bundle, "L_PIN_PROMPT");
        L_PROMODEL_PRICE_LIST = getResString(bundle, "L_PROMODEL_PRICE_LIST");
        L_SHOW_PATIENT_ID_IN_DROP_DOWN =  getResString(bundle, "L_SHOW_PATIENT_ID_IN_DROP_DOWN");
        L_SYNC_ANALYSIS_TYPES = getResString(bundle, "L_SYNC_ANALYSIS_TYPES");
        L_USE_KAVO_WEBPAGE = getResString(bundle, "L_USE_KAVO_WEBPAGE");
        L_AUTO_FIND_PATIENTS = getResString(bundle, "L_AUTO_FIND_PATIENTS");
        L_SHOW_PLANID_FIELD = getResString(bundle, "L_SHOW_PLANID_FIELD");
        // This lookup and the next three use the same keys as the array built below, so each of
        // the three option keys is looked up twice during initialization.
        L_PATIENT_LIST_NAME_FORMATTING = getResString(bundle, "L_PATIENT_LIST_NAME_FORMATTING");
        L_PATIENT_LIST_NAME_FORMATTING_USE_GLOBAL = getResString(bundle, "L_PATIENT_LIST_NAME_FORMATTING_USE_GLOBAL");
        L_PATIENT_LIST_NAME_FORMATTING_FIRSTNAME_LASTINITIAL = getResString(bundle, "L_PATIENT_LIST_NAME_FORMATTING_FIRSTNAME_LASTINITIAL");
        L_PATIENT_LIST_NAME_FORMATTING_INITIALS = getResString(bundle, "L_PATIENT_LIST_NAME_FORMATTING_INITIALS");
        // Entries follow the order USE_GLOBAL, FIRSTNAME_LASTINITIAL, INITIALS, so indexes 0, 1
        // and 2 carry the same texts as those three fields. The heading label
        // L_PATIENT_LIST_NAME_FORMATTING is not part of the array.
        String[] strListFormats = {
            getResString(bundle, "L_PATIENT_LIST_NAME_FORMATTING_USE_GLOBAL"),
            getResString(bundle, "L_PATIENT_LIST_NAME_FORMATTING_FIRSTNAME_LASTINITIAL"),
            getResString(bundle, "L_PATIENT_LIST_NAME_FORMATTING_INITIALS")
        };
        L_PATIENT_LIST_PNAME_FMTS = strListFormats;
        L_BG_XRAY = getResString(bundle, "L_BG_XRAY");
        L_BG_PHOTOS = getResString(bundle, "L_BG_PHOTOS");
        L_BG_CAPTION = getResString(bundle, "L_BG_CAPTION");
        L_FONT_CAPTION = getResString(bundle, "L_FONT_CAPTION");
        L_GUI_FONT = getResString(bundle, "L_GUI_FONT");
        L_GUI_FONT_SIZE = getResString(bundle, "L_GUI_FONT_SIZE");
        L_ANNO_FONT_SIZE = getResString(bundle, "L_ANNO_FONT_SIZE");
        L_MEAS_FONT_SIZE = getResString(bundle, "L_MEAS_FONT_SIZE");
        L_USE_SYSTEM_FILE_DIALOG = getResString(bundle, "L_USE_SYSTEM_FILE_DIALOG");
        L_GENERAL_SETTINGS = getResString(bundle, "L_GENERAL_SETTINGS");
        L_WINDOW = getResString(bundle, "L_WINDOW");
        L_LEVEL = getResString(bundle, "L_LEVEL");
        L_BITDEPTH = getResString(bundle, "L_BITDEPTH");
        L_SHOW_PREVIEW = getResString(bundle, "L_SHOW_PREVIEW");
        L_DICOM_COMPRESSION = getResString(bundle, "L_DICOM_COMPRESSION");
        L_DICOM_LSCOMPRESSION = getResString(bundle, "L_DICOM_LSCOMPRESSION");
        L_DEFAULT_ARTEFACT = getResString(bundle, "L_DEFAULT_ARTEFACT");
        L_HU_CORRECTION = getResString(bundle, "L_HU_CORRECTION");
        L_SHOW_NUMBERS = getResString(bundle, "L_SHOW_NUMBERS");
        L_SHOW_GUIDANCE = getResString(bundle, "L_SHOW_GUIDANCE");
        L_EVALUATE_ALL = getResString(bundle, "L_EVALUATE_ALL");
        L_SHOW_GRADE_EVAL = getResString(bundle, "L_SHOW_GRADE_EVAL");
        L_SHOW_FREE_EVAL = getResString(bundle, "L_SHOW_FREE_EVAL");
        L_SHOW_TOOLTIPS = getResString(bundle, "L_SHOW_TOOLTIPS");
        L_SHOW_LARGE_BOXES = getResString(bundle, "L_SHOW_LARGE_BOXES");
        L_CREATE_CASEHX = getResString(bundle, "L_CREATE_CASEHX");
        L_WARN_UNAPPROVED = getResString(bundle, "L_WARN_UNAPPROVED");
        L_EXPIRY_DAYS = getResString(bundle, "L_EXPIRY_DAYS");
        L_EXPIRY_HOURS = getResString(bundle, "L_EXPIRY_HOURS");
        L_IMAGE_ACQ_REQ = getResString(bundle, "L_IMAGE_ACQ_REQ");
        L_CLINICAL_MENUS = getResString(bundle, "L_CLINICAL_MENUS");
        L_ODONTOGRAM = getResString(bundle, "L_ODONTOGRAM");
        L_CASE_HISTORY = getResString(bundle, "L_CASE_HISTORY");
        L_STUDENT_EVAL = getResString(bundle, "L_STUDENT_EVAL");
        L_GRADE1 = getResString(bundle, "L_GRADE1");
        L_GRADE2 = getResString(bundle, "L_GRADE2");
        L_GRADE3 = getResString(bundle, "L_GRADE3");
        L_GRADE4 = getResString(bundle, "L_GRADE4");
        L_GRADE5 = getResString(bundle, "L_GRADE5");
        L_GRADE6 = getResString(bundle, "L_GRADE6");
        L_GRADE7 = getResString(bundle, "L_GRADE7");
        L_GRADE8 = getResString(bundle, "L_GRADE8");
        L_GRADE9 = getResString(bundle, "L_GRADE9");
        L_GRADE10 = getResString(bundle, "L_GRADE10");
        L_CREATE_CASEHX_EXPORT = getResString(bundle, "L_CREATE_CASEHX_EXPORT");
        L_CREATE_CASEHX_PRINT = getResString(bundle, "L_CREATE_CASEHX_PRINT");
        L_ENABLE_PERIO = getResString(bundle, "L_ENABLE_PERIO");
        L_ENABLE_2POINT = getResString(bundle, "L_ENABLE_2POINT");
        L_ENABLE_4POINT = getResString(bundle, "L_ENABLE_4POINT");
        L_ENABLE_6POINT = getResString(bundle, "L_ENABLE_6POINT");
        L_LOCKOUT_DAYS = getResString(bundle, "L_LOCKOUT_DAYS");
        L_LOCKOUT_DAYS_END = getResString(bundle, "L_LOCKOUT_DAYS_END");
        L_LOCKOUT_DAYS_KEEP_OPEN = getResString(bundle, "L_LOCKOUT_DAYS_KEEP_OPEN");
        L_LOCKOUT = getResString(bundle, "L_LOCKOUT");
        L_SHARPEN = getResString(bundle, "L_SHARPEN");
        L_SHARPEN_AMOUNT = getResString(bundle, "L_SHARPEN_AMOUNT");
        L_DESPECLE = getResString(bundle, "L_DESPECLE");
        L_TIFF = getResString(bundle, "L_TIFF");
        L_JPEG = getResString(bundle, "L_JPEG");
        L_BROWSE = getResString(bundle, "L_BROWSE");
        L_UPDATE = getResString(bundle, "L_UPDATE");
        L_SEL_CLIENT_LOGO = getResString(bundle, "L_SEL_CLIENT_LOGO");
        L_SEL_ROMEXIS_LOGO = getResString(bundle, "L_SEL_ROMEXIS_LOGO");
        L_SEL_FOOTER_LOGO = getResString(bundle, "L_SEL_FOOTER_LOGO");
        L_SHOW_CLIENT_LOGO = getResString(bundle, "L_SHOW_CLIENT_LOGO");
        L_SHOW_ROMEXIS_LOGO = getResString(bundle, "L_SHOW_ROMEXIS_LOGO");
        L_SHOW_FOOTER_LOGO = getResString(bundle, "L_SHOW_FOOTER_LOGO");
        L_CLIENT_LOGO = getResString(bundle, "L_CLIENT_LOGO");
        L_ROMEXIS_LOGO = getResString(bundle, "L_ROMEXIS_LOGO");
        L_FOOTER_LOGO = getResString(bundle, "L_FOOTER_LOGO");
        L_UPDATING = getResString(bundle, "L_UPDATING");
        L_SHOW_LOGOS = getResString(bundle, "L_SHOW_LOGOS");
        L_LOGO_UPDATED = getResString(bundle, "L_LOGO_UPDATED");
        E_LOGO_UPDATE = getResString(bundle, "E_LOGO_UPDATE");
        L_PRINTER_SETTINGS = getResString(bundle, "L_PRINTER_SETTINGS");
        L_PRINT_DPI = getResString(bundle, "L_PRINT_DPI");
        L_DICOM_PRINT_DPI = getResString(bundle, "L_DICOM_PRINT_DPI");
        L_SEND_STRIPES = getResString(bundle, "L_SEND_STRIPES");
        L_CLOUD_ADDRESS = getResString(bundle, "L_CLOUD_ADDRESS");
        L_CLOUD_SITE = getResString(bundle, "L_CLOUD_SITE");
        L_CLOUD_PORT = getResString(bundle, "L_CLOUD_PORT");
        L_CLOUD_PROXY_CLIENT = getResString(bundle, "L_CLOUD_PROXY_CLIENT");
        L_CLOUD_PROXYPORT_CLIENT = getResString(bundle, "L_CLOUD_PROXYPORT_CLIENT");
        L_CLOUD_ONLINE_ADDRESS = getResString(bundle, "L_CLOUD_ONLINE_ADDRESS");
        L_USE_CLOUD_ID_PREFIX = getResString(bundle, "L_USE_CLOUD_ID_PREFIX");
        L_REQUIRE_LOGIN_EACH_SENDING = getResString(bundle, "L_REQUIRE_LOGIN_EACH_SENDING");
        L_DOWNLOAD_IN_BACKGROUND = getResString(bundle, "L_DOWNLOAD_IN_BACKGROUND");
        L_ANONYMIZE_PATIENT_CLOUD = getResString(bundle, "L_ANONYMIZE_PATIENT_CLOUD");
        L_DDX_SITE = getResString(bundle, "L_DDX_SITE");
        L_DDX_HOST = getResString(bundle, "L_DDX_HOST");
        L_DDX_APP_NAME = getResString(bundle, "L_DDX_APP_NAME");
        L_DDX_ACCOUNT_NAME = getResString(bundle, "L_DDX_ACCOUNT_NAME");
        L_DDX_PUB_KEY = getResString(bundle, "L_DDX_PUB_KEY");
        L_DDX_PRV_KEY = getResString(bundle, "L_DDX_PRV_KEY");
        L_DDX_REGISTER = getResString(bundle, "L_DDX_REGISTER");
        L_DDX_REGISTER_BUT = getResString(bundle, "L_DDX_REGISTER_BUT");
        L_DDX_DEFAULT_SITE = getResString(bundle, "L_DDX_DEFAULT_SITE");
        T_DATA_FOLDERS = getResString(bundle, "T_DATA_FOLDERS");
        L_IMG_FOLDER = getResString(bundle, "L_IMG_FOLDER");
        L_CACHE_FOLDER = getResString(bundle, "L_CACHE_FOLDER");
        L_ERGO_FOLDER = getResString(bundle, "L_ERGO_FOLDER");
        L_SET_PATH = getResString(bundle, "L_SET_PATH");
        L_MOVE_DATA = getResString(bundle, "L_MOVE_DATA");
        L_OLD_LOCATION = getResString(bundle, "L_OLD_LOCATION");
        L_NEW_LOCATION = getResString(bundle, "L_NEW_LOCATION");
        T_CHOOSE_LOCATION = getResString(bundle, "T_CHOOSE_LOCATION");
        T_CONTINUE = getResString(bundle, "T_CONTINUE");
        L_SIZE = getResString(bundle, "L_SIZE");
        L_UNKNOWN_PATH = getResString(bundle, "L_UNKNOWN_PATH");
        L_CALCULATING = getResString(bundle, "L_CALCULATING");
        MSG_FOLDERS_UPDATED = getResString(bundle, "MSG_FOLDERS_UPDATED");
        E_MSG_FOLDER_UPDATE = getResString(bundle, "E_MSG_FOLDER_UPDATE");
        MSG_FOLDERS_DONT_EXIST = getResString(bundle, "MSG_FOLDERS_DONT_EXIST");
        MSG_Q_CREATE_FOLDERS = getResString(bundle, "MSG_Q_CREATE_FOLDERS");
        T_CREATE_FOLDERS = getResString(bundle, "T_CREATE_FOLDERS");
        E_MSG_FOLDER_CREATE = getResString(bundle, "E_MSG_FOLDER_CREATE");
        MSG_WARNING = getResString(bundle, "MSG_WARNING");
        MSG_Q_MOVE_DATA = getResString(bundle, "MSG_Q_MOVE_DATA");
        MSG_MOVE_SUCCESS = getResString(bundle, "MSG_MOVE_SUCCESS");
        E_MSG_MOVE_UNSUCCESSFUL = getResString(bundle, "E_MSG_MOVE_UNSUCCESSFUL");
        E_MSG_IMG_MOVE_FAILED_Q_CONTINUE = getResString(bundle, "E_MSG_IMG_MOVE_FAILED_Q_CONTINUE");
        MSG_USER_ABORTED = getResString(bundle, "MSG_USER_ABORTED");
        MSG_ERGO_MOVE_FAILED_Q_CONTINUE = getResString(bundle, "MSG_ERGO_MOVE_FAILED_Q_CONTINUE");
        LOG_IMG_FOLD_CHANGED = getResString(bundle, "LOG_IMG_FOLD_CHANGED");
        LOG_CACHE_FOLD_CHANGED = getResString(bundle, "LOG_CACHE_FOLD_CHANGED");
        LOG_ERGO_FOLD_CHANGED = getResString(bundle, "LOG_ERGO_FOLD_CHANGED");
        LOG_STARTING_IMAGE_MOVE = getResString(bundle, "LOG_STARTING_IMAGE_MOVE");
        LOG_IMAGES_MOVED = getResString(bundle, "LOG_IMAGES_MOVED");
        LOG_DELETING_CACHE = getResString(bundle, "LOG_DELETING_CACHE");
        LOG_CACHE_DELETED = getResString(bundle, "LOG_CACHE_DELETED");
        LOG_STARTING_ERGO_MOVE = getResString(bundle, "LOG_STARTING_ERGO_MOVE");
        LOG_ERGO_MOVED = getResString(bundle, "LOG_ERGO_MOVED");
        LOG_E_WHILE_MOVING = getResString(bundle, "LOG_E_WHILE_MOVING");
        LOG_IMG_COUNT = getResString(bundle, "LOG_IMG_COUNT");
        LOG_ARCHIVED_IMAGE_ID = getResString(bundle, "LOG_ARCHIVED_IMAGE_ID");
        LOG_IMG_MOVE_FAILED_ID = getResString(bundle, "LOG_IMG_MOVE_FAILED_ID");
        LOG_INVALID_PATH_ATTR = getResString(bundle, "LOG_INVALID_PATH_ATTR");
        LOG_ERGO_COUNT = getResString(bundle, "LOG_ERGO_COUNT");
        LOG_FILE_MOVE_FAILED = getResString(bundle, "LOG_FILE_MOVE_FAILED");
        L_CHOOSE_ONE = getResString(bundle, "L_CHOOSE_ONE");
        L_FETCH = getResString(bundle, "L_FETCH");
        L_DATE_OF_INACTIVATION = getResString(bundle, "L_DATE_OF_INACTIVATION");
        L_BY = getResString(bundle, "L_BY");
        L_CR_SCANNER = getResString(bundle, "L_CR_SCANNER");
        L_DICOM = getResString(bundle, "L_DICOM");
        L_IMPORTED = getResString(bundle, "L_IMPORTED");
        L_PM_CAMERA = getResString(bundle, "L_PM_CAMERA");
        L_PM_SENSOR = getResString(bundle, "L_PM_SENSOR");
        L_MROMEXIS = getResString(bundle, "L_MROMEXIS");
        L_TWAIN = getResString(bundle, "L_TWAIN");
        L_OTHER = getResString(bundle, "L_OTHER");
        MSG_DELETE_IMAGE = getResString(bundle, "MSG_DELETE_IMAGE");
        MSG_ALREADY_REASSIGNED = getResString(bundle, "MSG_ALREADY_REASSIGNED");
        MSG_NOTE = getResString(bundle, "MSG_NOTE");
        MSG_NOTE_2 = getResString(bundle, "MSG_NOTE_2");
        E_PATIENT_DELETE = getResString(bundle, "E_PATIENT_DELETE");
        E_IMAGE_DELETE = getResString(bundle, "E_IMAGE_DELETE");
        E_IMAGE_UPDATE = getResString(bundle, "E_IMAGE_UPDATE");
        L_ARCHIVE_PROGRESS = getResString(bundle, "L_ARCHIVE_PROGRESS");
        L_UNIT_DEFAULT_NAME = getResString(bundle, "L_UNIT_DEFAULT_NAME");
        L_CONFIGURE_UNIT_CONNECTIONS = getResString(bundle, "L_CONFIGURE_UNIT_CONNECTIONS");
        L_SERVER_SETTINGS = getResString(bundle, "L_SERVER_SETTINGS");
        L_ENABLE_COMM_SERVICE = getResString(bundle, "L_ENABLE_COMM_SERVICE");
        L_ENABLE_COMM_LOG = getResString(bundle, "L_ENABLE_COMM_LOG");
        L_SERVICE_CTRL_PORT = getResString(bundle, "L_SERVICE_CTRL_PORT");
        L_NOTE = getResString(bundle, "L_NOTE");
        L_RESTART_TO_TAKE_EFFECT = getResString(bundle, "L_RESTART_TO_TAKE_EFFECT");
        L_UNIT_NAME = getResString(bundle, "L_UNIT_NAME");
        L_UNIT_IP = getResString(bundle, "L_UNIT_IP");
        L_UNIT_TYPE = getResString(bundle, "L_UNIT_TYPE");
        L_UNIT_ID = getResString(bundle, "L_UNIT_ID");
        L_DENTAL_UNIT_NAME = getResString(bundle, "L_DENTAL_UNIT_NAME");
        L_DENTAL_UNIT_IP = getResString(bundle, "L_DENTAL_UNIT_IP");
        L_DENTAL_UNIT_PORT = getResString(bundle, "L_DENTAL_UNIT_PORT");
        L_DENTAL_UNIT_SERIAL_NUMBER = getResString(bundle, "L_DENTAL_UNIT_SERIAL_NUMBER");
        L_UNIT_AUTO_CONFIGURED = getResString(bundle, "L_UNIT_AUTO_CONFIGURED");
        L_RX_SERVER_PORT = getResString(bundle, "L_RX_SERVER_PORT");
        T_CONFIGURE_UNIT_CONN = getResString(bundle, "T_CONFIGURE_UNIT_CONN");
        L_FIELDS_UNIQUE = getResString(bundle, "L_FIELDS_UNIQUE");
        L_RENAME_FLOORS = getResString(bundle, "L_RENAME_FLOORS");
        L_RENAME_FLOOR = getResString(bundle, "L_RENAME_FLOOR");
        L_FLOOR_NAME = getResString(bundle, "L_FLOOR_NAME");
        L_IMAGE_NAME = getResString(bundle, "L_IMAGE_NAME");
        MSG_LOG_ONLY_FOR_TROUBLESHOOT = getResString(bundle, "MSG_LOG_ONLY_FOR_TROUBLESHOOT");
        MSG_ADD_FAILED = getResString(bundle, "MSG_ADD_FAILED");
        MSG_UPDATE_FAILED = getResString(bundle, "MSG_UPDATE_FAILED");
        MSG_REMOVE_SELECTED_QUERY = getResString(bundle, "MSG_REMOVE_SELECTED_QUERY");
        MSG_REMOVE_FAILED = getResString(bundle, "MSG_REMOVE_FAILED");
        MSG_INVALID_ARGS = getResString(bundle, "MSG_INVALID_ARGS");
        MSG_CHECK_CONFIGURATION = getResString(bundle, "MSG_CHECK_CONFIGURATION");
        MSG_NAME_UNIQUE = getResString(bundle, "MSG_NAME_UNIQUE");
        MSG_IP_UNIQUE = getResString(bundle, "MSG_IP_UNIQUE");
        MSG_SERIAL_NUMBER_UNIQUE = getResString(bundle, "MSG_SERIAL_NUMBER_UNIQUE");
        MSG_SERVER_PORT_UNIQUE = getResString(bundle, "MSG_SERVER_PORT_UNIQUE");
        MSG_CLEAR_SELECTED = getResString(bundle, "MSG_CLEAR_SELECTED");
        MSG_CLEAR_FAILED = getResString(bundle, "MSG_CLEAR_FAILED");
        MSG_LICENSE_MISSING = getResString(bundle, "MSG_LICENSE_MISSING");
        MSG_SERIAL_NOT_SET = getResString(bundle, "MSG_SERIAL_NOT_SET");
        MSG_REMOVE_SELECTED_UNIT = getResString(bundle, "MSG_REMOVE_SELECTED_UNIT");
        MSG_REMOVE_UNIT_FAILED = getResString(bundle, "MSG_REMOVE_UNIT_FAILED");
        T_REMOVE_UNIT = getResString(bundle, "T_REMOVE_UNIT");
        T_CONFIGURE_ETHERNET_ADAPTER_UNIT_CONNECTIONS = getResString(bundle, "T_CONFIGURE_ETHERNET_ADAPTER_UNIT_CONNECTIONS");
        T_UNIT_CONNECTIONS = getResString(bundle, "T_UNIT_CONNECTIONS");
        T_TALTALOR_ETHERNET_ADAPTER = getResString(bundle, "T_TALTALOR_ETHERNET_ADAPTER");
        T_CONFIGURED_UNIT_CONNECTIONS = getResString(bundle, "T_CONFIGURED_UNIT_CONNECTIONS");
        L_CONNECTIONS_CONFIGURATION_FROM_CONTROL_PANEL = getResString(bundle, "L_CONNECTIONS_CONFIGURATION_FROM_CONTROL_PANEL");
        L_CONNECTION_STATUS = getResString(bundle, "L_CONNECTION_STATUS");
        L_CONNECTED = getResString(bundle, "L_CONNECTED");
        L_CONNECTION_LOST = getResString(bundle, "L_CONNECTION_LOST");
        L_ENABLED = getResString(bundle, "L_ENABLED");
        L_NETWORK_INTERFACE = getResString(bundle, "L_NETWORK_INTERFACE");
        L_AUTHENTICATION_AND_HIGH_RESOLUTION_PHOTOS = getResString(bundle, "L_AUTHENTICATION_AND_HIGH_RESOLUTION_PHOTOS");
        L_SELF_CHECK_PORT = getResString(bundle, "L_SELF_CHECK_PORT");
        L_SERIAL_NUMBER = getResString(bundle, "L_SERIAL_NUMBER");
        T_SOLANNA_CREDENTIALS = getResString(bundle, "T_SOLANNA_CREDENTIALS");
        T_SOLANNA_AUTOMATIC_CREDENTIALS = getResString(bundle, "T_SOLANNA_AUTOMATIC_CREDENTIALS");
        L_EXPORT = getResString(bundle, "L_EXPORT");
        L_LEFT_CAMERA = getResString(bundle, "L_LEFT_CAMERA");
        L_RIGHT_CAMERA = getResString(bundle, "L_RIGHT_CAMERA");
        L_NAME = getResString(bundle, "L_NAME");
        T_EXPORT_VISION_CONFIG = getResString(bundle, "T_EXPORT_VISION_CONFIG");
        T_EXPORT_SETTINGS = getResString(bundle, "T_EXPORT_SETTINGS");
        L_CANVAS_SIZE = getResString(bundle, "L_CANVAS_SIZE");
        L_MATCH_RESOLUTION = getResString(bundle, "L_MATCH_RESOLUTION");
        L_OUTPUT_FILE = getResString(bundle, "L_OUTPUT_FILE");
        L_CHOOSE = getResString(bundle, "L_CHOOSE");
        L_AVAILABLE = getResString(bundle, "L_AVAILABLE");
        L_EXPORTED = getResString(bundle, "L_EXPORTED");
        T_EXPORTED_CAMERAS = getResString(bundle, "T_EXPORTED_CAMERAS");
        T_INFO = getResString(bundle, "T_INFO");
        T_HELP_EXPORT = getResString(bundle, "T_HELP_EXPORT");
        T_MISSING_SETTINGS = getResString(bundle, "T_MISSING_SETTINGS");
        E_NAME_MISSING = getResString(bundle, "E_NAME_MISSING");
        E_OUTPUT_FILE_MISSING = getResString(bundle, "E_OUTPUT_FILE_MISSING");
        E_CAMERAS_MISSING = getResString(bundle, "E_CAMERAS_MISSING");
        L_DDS_DOMAIN = getResString(bundle, "L_DDS_DOMAIN");
        L_NODEID = getResString(bundle, "L_NODEID");
        L_DDS_COMMUNICATION = getResString(bundle, "L_DDS_COMMUNICATION");
        // Assigned before L_EXE_NAME although declared after it. The lookup order in this block
        // follows the assignments, not the field list.
        L_ROMEXIS_SERVICE = getResString(bundle, "L_ROMEXIS_SERVICE");
        L_EXE_NAME = getResString(bundle, "L_EXE_NAME");
        L_WINDOWS_SERVICE_NAME = getResString(bundle, "L_WINDOWS_SERVICE_NAME");
        L_STARTUP_DELAY = getResString(bundle, "L_STARTUP_DELAY");
        L_JVM_PARAMETERS = getResString(bundle, "L_JVM_PARAMETERS");
        L_JVM_PATH = getResString(bundle, "L_JVM_PATH");
        L_CLASSPATH = getResString(bundle, "L_CLASSPATH");
        L_MAIN_CLASS = getResString(bundle, "L_MAIN_CLASS");
        L_APP_ARGUMENTS = getResString(bundle, "L_APP_ARGUMENTS");
        L_JVM_ARGUMENTS = getResString(bundle, "L_JVM_ARGUMENTS");
        L_MAX_HEAP_SIZE = getResString(bundle, "L_MAX_HEAP_SIZE");
        L_GARBAGE_COLLECTION = getResString(bundle, "L_GARBAGE_COLLECTION");
        L_ROMEXIS_SERVICE_CONTROL = getResString(bundle, "L_ROMEXIS_SERVICE_CONTROL");
        L_START_SERVICE = getResString(bundle, "L_START_SERVICE");
        L_STOP_SERVICE = getResString(bundle, "L_STOP_SERVICE");
        L_REMOVE_SERVICE = getResString(bundle, "L_REMOVE_SERVICE");
        L_SHOW_LOG = getResString(bundle, "L_SHOW_LOG");
        L_RX_SERVICE_LOG = getResString(bundle, "L_RX_SERVICE_LOG");
        MSG_RX_SERVICE_STARTED = getResString(bundle, "MSG_RX_SERVICE_STARTED");
        MSG_RX_SERVICE_STOPPED = getResString(bundle, "MSG_RX_SERVICE_STOPPED");
        MSG_RX_SERVICE_REMOVED = getResString(bundle, "MSG_RX_SERVICE_REMOVED");
        MSG_RX_SERVICE_REMOVE_CONF = getResString(bundle, "MSG_RX_SERVICE_REMOVE_CONF");
        L_STARTING_SERVICE = getResString(bundle, "L_STARTING_SERVICE");
        L_PROGRESS = getResString(bundle, "L_PROGRESS");
        E_SERVICE_START = getResString(bundle, "E_SERVICE_START");
        E_SERVICE_RUNNING = getResString(bundle, "E_SERVICE_RUNNING");
        E_SERVICE_STOP = getResString(bundle, "E_SERVICE_STOP");
        E_SERVICE_REMOVE = getResString(bundle, "E_SERVICE_REMOVE");
        E_SERVER_CONNECT = getResString(bundle, "E_SERVER_CONNECT");
        MSG_RUN_AS_ADMIN_TO_ENABLE_SERVICE_CTRL = getResString(bundle, "MSG_RUN_AS_ADMIN_TO_ENABLE_SERVICE_CTRL");
        L_RMI_SERVERCLIENT_COMM = getResString(bundle, "L_RMI_SERVERCLIENT_COMM");
        L_RMI_SERVER_HOST = getResString(bundle, "L_RMI_SERVER_HOST");
        L_RMI_SERVER_PORT = getResString(bundle, "L_RMI_SERVER_PORT");
        L_RMI_SERVER_SSL_ENCRYPTION = getResString(bundle, "L_RMI_SERVER_SSL_ENCRYPTION");
        L_SERVER_NOTIFICATIONS = getResString(bundle, "L_SERVER_NOTIFICATIONS");
        L_CLASS_SERVER = getResString(bundle, "L_CLASS_SERVER");
        L_CLASS_SERVER_ENABLED = getResString(bundle, "L_CLASS_SERVER_ENABLED");
        L_CLASS_SERVER_PORT = getResString(bundle, "L_CLASS_SERVER_PORT");
        L_UNIT_COMMUNICATION = getResString(bundle, "L_UNIT_COMMUNICATION");
        L_DIAGNOSTICS_ENABLED = getResString(bundle, "L_DIAGNOSTICS_ENABLED");
        L_DIAGNOSTICS_LOG_ENABLED = getResString(bundle, "L_DIAGNOSTICS_LOG_ENABLED");
        L_DIAGNOSTICS_PORT = getResString(bundle, "L_DIAGNOSTICS_PORT");
        L_UNIT_MONITORING = getResString(bundle, "L_UNIT_MONITORING");
        L_MONITORING_PORT_RANGE_BEGIN = getResString(bundle, "L_MONITORING_PORT_RANGE_BEGIN");
        L_MONITORING_PORT_RANGE_END = getResString(bundle, "L_MONITORING_PORT_RANGE_END");
        L_SERVER_LOG = getResString(bundle, "L_SERVER_LOG");
        L_DIAGNOSTICS_PATIENT_REQUIRED = getResString(bundle, "L_DIAGNOSTICS_PATIENT_REQUIRED");
        E_LOG_FILE = getResString(bundle, "E_LOG_FILE");
        L_UNIT_TIMESYNC_ENABLED = getResString(bundle, "L_UNIT_TIMESYNC_ENABLED");
        L_ENABLE_COMMUNICATION = getResString(bundle, "L_ENABLE_COMMUNICATION");
        L_ENABLE_COMPACT_I_TIME_SYNC = getResString(bundle, "L_ENABLE_COMPACT_I_TIME_SYNC");
        L_ENABLE_DEBUGGING_LOG = getResString(bundle, "L_ENABLE_DEBUGGING_LOG");
        L_SAVE_LOG_ONLY_IF_PATIENT = getResString(bundle, "L_SAVE_LOG_ONLY_IF_PATIENT");
        L_COMMUNICATION_PORT = getResString(bundle, "L_COMMUNICATION_PORT");
        T_FILE_SERVER = getResString(bundle, "T_FILE_SERVER");
        L_FILE_SERVER_ENABLED = getResString(bundle, "L_FILE_SERVER_ENABLED");
        L_FILE_SERVER_PORT = getResString(bundle, "L_FILE_SERVER_PORT");
        L_MOBILE_SERVER = getResString(bundle, "L_MOBILE_SERVER");
        L_MMOBILE_SERVER_PORT = getResString(bundle, "L_MMOBILE_SERVER_PORT");
        L_MMOBILE_SERVER_ENABLED = getResString(bundle, "L_MMOBILE_SERVER_ENABLED");
        L_IMAGE_DECODING = getResString(bundle, "L_IMAGE_DECODING");
        L_IMAGE_DECODING_ON_SERVER = getResString(bundle, "L_IMAGE_DECODING_ON_SERVER");
        L_DELAYED_IMAGE_WRITE = getResString(bundle, "L_DELAYED_IMAGE_WRITE");
        L_RXBROKER = getResString(bundle, "L_RXBROKER");
        L_RXBROKER_AUTOSTART_ENABLED = getResString(bundle, "L_RXBROKER_AUTOSTART_ENABLED");
        L_VNC_SERVER = getResString(bundle, "L_VNC_SERVER");
        L_VNC_SERVER_PORT = getResString(bundle, "L_VNC_SERVER_PORT");
        T_CLINIC_MANAGEMENT = getResString(bundle, "T_CLINIC_MANAGEMENT");
        T_CONTROL_MODULE = getResString(bundle, "T_CONTROL_MODULE");
        L_NOT_INSTALLED = getResString(bundle, "L_NOT_INSTALLED");
        L_START_MODULE = getResString(bundle, "L_START_MODULE");
        L_STOP_MODULE = getResString(bundle, "L_STOP_MODULE");
        L_VERSION = getResString(bundle, "L_VERSION");
        L_ROMEXIS_DATABASE = getResString(bundle, "L_ROMEXIS_DATABASE");
        L_EXAMPLE_CONNECT_URL = getResString(bundle, "L_EXAMPLE_CONNECT_URL");
        L_JDBC_CONNECT_URL = getResString(bundle, "L_JDBC_CONNECT_URL");
        L_USER_ID = getResString(bundle, "L_USER_ID");
        L_PASSWORD = getResString(bundle, "L_PASSWORD");
        L_CONNECT = getResString(bundle, "L_CONNECT");
        L_COMPLETE_URL = getResString(bundle, "L_COMPLETE_URL");
        L_USE_SSL_ENCRYPTION = getResString(bundle, "L_USE_SSL_ENCRYPTION");
        L_TRUST_SERVER_CERTIFICATE = getResString(bundle, "L_TRUST_SERVER_CERTIFICATE");
        L_PATH_TO_CERTIFICATE_TRUSTSTORE = getResString(bundle, "L_PATH_TO_CERTIFICATE_TRUSTSTORE");
        L_TRUSTSTORE_PASSWORD = getResString(bundle, "L_TRUSTSTORE_PASSWORD");
        L_HOST_NAME_IN_CERTIFICATE = getResString(bundle, "L_HOST_NAME_IN_CERTIFICATE");
        L_CONNECTION_POOL = getResString(bundle, "L_CONNECTION_POOL");
        L_USE_CONNECTION_POOL = getResString(bundle, "L_USE_CONNECTION_POOL");
        E_SERVER_PROP_FILE = getResString(bundle, "E_SERVER_PROP_FILE");
        E_JDBC_DRIVER = getResString(bundle, "E_JDBC_DRIVER");
        E_DB_CONNECT = getResString(bundle, "E_DB_CONNECT");
        // Assigned last of its group, after E_DB_CONNECT, although declared before E_JDBC_DRIVER.
        // As elsewhere, only single assignment matters to the compiler.
        E_CLIENT_BAT_FILE = getResString(bundle, "E_CLIENT_BAT_FILE");
        L_DG_EPMS = getResString(bundle, "L_DG_EPMS");
        L_DG_CONNECT_URL = getResString(bundle, "L_DG_CONNECT_URL");
        L_ACTIVE_FROM = getResString(bundle, "L_ACTIVE_FROM");
        L_ACTIVE_TO = getResString(bundle, "L_ACTIVE_TO");
        L_POLL_INTERVAL = getResString(bundle, "L_POLL_INTERVAL");
        L_DATAGATE_ENABLED = getResString(bundle, "L_DATAGATE_ENABLED");
        L_DICOM_SCU_ENABLED = getResString(bundle, "L_DICOM_SCU_ENABLED");
        L_DICOM_SCP_ENABLED = getResString(bundle, "L_DICOM_SCP_ENABLED");
        L_USAGE_DATA_TRACKING = getResString(bundle, "L_USAGE_DATA_TRACKING");
        L_USAGETRACKING_ENABLED = getResString(bundle, "L_USAGETRACKING_ENABLED");
        L_USAGETRACKING_EXPLAINED = getResString(bundle, "L_USAGETRACKING_EXPLAINED");
        // L_SET_DEFAULTS is declared among the early general labels but looked up here, alongside
        // the client start-up entries.
        L_SET_DEFAULTS = getResString(bundle, "L_SET_DEFAULTS");
        L_DEFAULT_JRE = getResString(bundle, "L_DEFAULT_JRE");
        L_ENABLE_DIRECT3D_PIPELINE = getResString(bundle, "L_ENABLE_DIRECT3D_PIPELINE");
        L_CONN_TO_SERVER = getResString(bundle, "L_CONN_TO_SERVER");
        L_SERVER_ADDRESS = getResString(bundle, "L_SERVER_ADDRESS");
        L_SERVER_PORT = getResString(bundle, "L_SERVER_PORT");
        L_MEMORY = getResString(bundle, "L_MEMORY");
        L_OPENGL = getResString(bundle, "L_OPENGL");
        L_DIRECTX = getResString(bundle, "L_DIRECTX");
        L_STACK_SIZE = getResString(bundle, "L_STACK_SIZE");
        L_3D_RENDERING = getResString(bundle, "L_3D_RENDERING");
        L_UI = getResString(bundle, "L_UI");
        L_ENGLISH = getResString(bundle, "L_ENGLISH");
        L_GERMAN = getResString(bundle, "L_GERMAN");
        L_JAPAN = getResString(bundle, "L_JAPAN");
        L_CZECH = getResString(bundle, "L_CZECH");
        L_NORWEGIAN = getResString(bundle, "L_NORWEGIAN");
        L_SWEDISH = getResString(bundle, "L_SWEDISH");
        L_SLOVAK = getResString(bundle, "L_SLOVAK");
        L_POLISH = getResString(bundle, "L_POLISH");
        L_ESTONIAN = getResString(bundle, "L_ESTONIAN");
        L_FRENCH = getResString(bundle, "L_FRENCH");
        L_TRAD_CHINESE = getResString(bundle, "L_TRAD_CHINESE");
        L_SIMPL_CHINESE = getResString(bundle, "L_SIMPL_CHINESE");
        L_SPANISH = getResString(bundle, "L_SPANISH");
        L_DUTCH = getResString(bundle, "L_DUTCH");
        L_HUNGARIAN = getResString(bundle, "L_HUNGARIAN");
        L_DANISH = getResString(bundle, "L_DANISH");
        L_FINNISH = getResString(bundle, "L_FINNISH");
        L_ITALIAN = getResString(bundle, "L_ITALIAN");
        L_ROMANIAN = getResString(bundle, "L_ROMANIAN");
        L_RUSSIAN = getResString(bundle, "L_RUSSIAN");
        L_TURKISH = getResString(bundle, "L_TURKISH");
        L_LANGUAGE = getResString(bundle, "L_LANGUAGE");
        L_WINDOW_SIZE_X = getResString(bundle, "L_WINDOW_SIZE_X");
        L_WINDOW_SIZE_Y = getResString(bundle, "L_WINDOW_SIZE_Y");
        L_WINDOW_MONITOR = getResString(bundle, "L_WINDOW_MONITOR");
        // As with every assignment here, the key literal is copied from the field name, spelling
        // included. The bundle entry has to use the same spelling, or this looks up a different
        // key.
        W_VM_LAUNH_FAILED = getResString(bundle, "W_VM_LAUNH_FAILED");
        L_WARNING = getResString(bundle, "L_WARNING");
        L_START_AS_MINIMIZED = getResString(bundle, "L_START_AS_MINIMIZED");
        L_NODE_GENERAL = getResString(bundle, "L_NODE_GENERAL");
        L_NODE_RESOURCES = getResString(bundle, "L_NODE_RESOURCES");
        L_NODE_IMAGING = getResString(bundle, "L_NODE_IMAGING");
        L_NODE_DISPLAY = getResString(bundle, "L_NODE_DISPLAY");
        L_NODE_DR = getResString(bundle, "L_NODE_DR");
        L_NODE_COMM = getResString(bundle, "L_NODE_COMM");
        L_NODE_PRINT = getResString(bundle, "L_NODE_PRINT");
        L_NODE_CLOUD = getResString(bundle, "L_NODE_CLOUD");
        L_NODE_DDX = getResString(bundle, "L_NODE_DDX");
        L_NODE_USAGE_TRACKING = getResString(bundle, "L_NODE_USAGE_TRACKING");
        L_NODE_MANAGEMENT = getResString(bundle, "L_NODE_MANAGEMENT");
        L_NODE_PAT_AND_IMAG = getResString(bundle, "L_NODE_PAT_AND_IMAG");
        L_NODE_STARTUP = getResString(bundle, "L_NODE_STARTUP");
        L_NODE_SERVICE = getResString(bundle, "L_NODE_SERVICE");
        L_NODE_SERVER = getResString(bundle, "L_NODE_SERVER");
        L_NODE_CLIENT = getResString(bundle, "L_NODE_CLIENT");
        L_NODE_FOLDERS = getResString(bundle, "L_NODE_FOLDERS");
        L_NODE_UNIT_CONN = getResString(bundle, "L_NODE_UNIT_CONN");
        L_NODE_SOLANNA_VISION = getResString(bundle, "L_NODE_SOLANNA_VISION");
        L_NODE_FLOORNAME = getResString(bundle, "L_NODE_FLOORNAME");
        L_NODE_TASK_CONFIG = getResString(bundle, "L_NODE_TASK_CONFIG");
        T_HELP_GENERAL = getResString(bundle, "T_HELP_GENERAL");
        T_HELP_PERSON = getResString(bundle, "T_HELP_PERSON");
        T_HELP_PERSON_PATIENT = getResString(bundle, "T_HELP_PERSON_PATIENT");
        T_HELP_SECURITY = getResString(bundle, "T_HELP_SECURITY");
        T_HELP_REGIONAL = getResString(bundle, "T_HELP_REGIONAL");
        T_HELP_REGIONAL_TOOTH_ID = getResString(bundle, "T_HELP_REGIONAL_TOOTH_ID");
        T_HELP_PAN = getResString(bundle, "T_HELP_PAN");
        T_HELP_CEPH = getResString(bundle, "T_HELP_CEPH");
        T_HELP_INTRA = getResString(bundle, "T_HELP_INTRA");
        T_HELP_PROSCANNER = getResString(bundle, "T_HELP_PROSCANNER");
        T_HELP_PROSCANNER_2 = getResString(bundle, "T_HELP_PROSCANNER_2");
        T_HELP_INTRA_TWAIN = getResString(bundle, "T_HELP_INTRA_TWAIN");
        T_HELP_CBVT = getResString(bundle, "T_HELP_CBVT");
        T_HELP_DISPLAY = getResString(bundle, "T_HELP_DISPLAY");
        T_HELP_DENTAL = getResString(bundle, "T_HELP_DENTAL");
        T_HELP_COMM = getResString(bundle, "T_HELP_COMM");
        T_HELP_PRINT = getResString(bundle, "T_HELP_PRINT");
        T_HELP_TRASH = getResString(bundle, "T_HELP_TRASH");
        T_HELP_SERVICE = getResString(bundle, "T_HELP_SERVICE");
        T_HELP_SERVER = getResString(bundle, "T_HELP_SERVER");
        T_HELP_DATABASE = getResString(bundle, "T_HELP_DATABASE");
        T_HELP_EXT_COMM = getResString(bundle, "T_HELP_EXT_COMM");
        T_HELP_CLIENT = getResString(bundle, "T_HELP_CLIENT");
        T_HELP_FOLDERS = getResString(bundle, "T_HELP_FOLDERS");
        T_HELP_UNIT_CONN = getResString(bundle, "T_HELP_UNIT_CONN");
        T_HELP_SOLANNA_VISION = getResString(bundle, "T_HELP_SOLANNA_VISION");
        T_HELP_FLOORNAME = getResString(bundle, "T_HELP_FLOORNAME");
        T_HELP_TASK_CONFIG = getResString(bundle, "T_HELP_TASK_CONFIG");
        T_HELP_CLOUD = getResString(bundle, "T_HELP_CLOUD");
        T_HELP_DDX = getResString(bundle, "T_HELP_DDX");
        T_HELP_USAGE_TRACKING = getResString(bundle, "T_HELP_USAGE_TRACKING");
        MSG_PLEASE_SELECT_A_SERVER = getResString(bundle, "MSG_PLEASE_SELECT_A_SERVER");
        L_IMAGE_LOCKING = getResString(bundle, "L_IMAGE_LOCKING");
        L_IMAGE_LOCKING_ON = getResString(bundle, "L_IMAGE_LOCKING_ON");
        L_IMAGE_LOCKING_TIME = getResString(bundle, "L_IMAGE_LOCKING_TIME");
        L_GLOBAL_SETTINGS = getResString(bundle, "L_GLOBAL_SETTINGS");
        L_NO_WORKSTATION_SETTING = getResString(bundle, "L_NO_WORKSTATION_SETTING");
        L_KEYS = getResString(bundle, "L_KEYS");
        L_COL_KEY = getResString(bundle, "L_COL_KEY");
        L_COL_LAST_USED = getResString(bundle, "L_COL_LAST_USED");
        L_COL_NOTE = getResString(bundle, "L_COL_NOTE");
        L_ADMIN_REST_API_ENABLE = getResString(bundle, "L_ADMIN_REST_API_ENABLE");
        L_ADMIN_REST_CREATE_KEY = getResString(bundle, "L_ADMIN_REST_CREATE_KEY");
        L_ADMIN_REST_DELETE_KEY = getResString(bundle, "L_ADMIN_REST_DELETE_KEY");
        L_ADMIN_REST_API_PORT = getResString(bundle, "L_ADMIN_REST_API_PORT");
        L_IMPORT_CERTIFICATE = getResString(bundle, "L_IMPORT_CERTIFICATE");
        L_RESET_TO_DEFAULT_CERTIFICATE = getResString(bundle, "L_RESET_TO_DEFAULT_CERTIFICATE");
        L_ISSUER = getResString(bundle, "L_ISSUER");
        L_SUBJECT = getResString(bundle, "L_SUBJECT");
        L_DEFAULT_CERTIFICATE_USED = getResString(bundle, "L_DEFAULT_CERTIFICATE_USED");
        L_CERTIFICATE_INFO = getResString(bundle, "L_CERTIFICATE_INFO");
        L_CERTIFICATE_IMPORT_SUCCESSFUL = getResString(bundle, "L_CERTIFICATE_IMPORT_SUCCESSFUL");
        L_CERTIFICATE_IMPORT_FAILED = getResString(bundle, "L_CERTIFICATE_IMPORT_FAILED");
        L_CERTIFICATE_RESET_SUCCESSFUL = getResString(bundle, "L_CERTIFICATE_RESET_SUCCESSFUL");
        L_CERTIFICATE_RESET_FAILED = getResString(bundle, "L_CERTIFICATE_RESET_FAILED");
        L_PLEASE_RESTART_RXBROKER = getResString(bundle, "L_PLEASE_RESTART_RXBROKER");
        L_RXCONFIG_INACTIVATED_IMAGES = getResString(bundle, "L_RXCONFIG_INACTIVATED_IMAGES");
        L_RXCONFIG_BURN_INFORMATION = getResString(bundle, "L_RXCONFIG_BURN_INFORMATION");
        L_SECOND_OPINION_CLIENT_ID = getResString(bundle, "L_SECOND_OPINION_CLIENT_ID");
        L_SECOND_OPINION_CLIENT_SECRET = getResString(bundle, "L_SECOND_OPINION_CLIENT_SECRET");
        L_SECOND_OPINION_ORGANIZATION_ID = getResString(bundle, "L_SECOND_OPINION_ORGANIZATION_ID");
        L_SECOND_OPINION_OFFICE_ID = getResString(bundle, "L_SECOND_OPINION_OFFICE_ID");
        // The intra entry is assigned before the pano entry, the reverse of their declaration
        // order, with no effect on which key each one reads.
        L_SECOND_OPINION_SEND_INTRA_AUTO = getResString(bundle, "L_SECOND_OPINION_SEND_INTRA_AUTO");
        L_SECOND_OPINION_SEND_PANO_AUTO = getResString(bundle, "L_SECOND_OPINION_SEND_PANO_AUTO");
        L_SECOND_OPINION_INFORMATION = getResString(bundle, "L_SECOND_OPINION_INFORMATION");
        L_SECOND_OPINION_GLOBAL_SETTINGS_CONFIRMATION = getResString(bundle, "L_SECOND_OPINION_GLOBAL_SETTINGS_CONFIRMATION");
        // The last assignment closes the block, and from here on every blank final above holds its
        // text. A field added to the declarations needs its own assignment before the closing
        // brace, or the compiler reports it as not initialized.
        L_SECOND_OPINION_ANONYMIZE_PATIENT_DATA = getResString(bundle, "L_SECOND_OPINION_ANONYMIZE_PATIENT_DATA");
    }

    /**
     * Every member is static, and this private constructor is never called inside the class, so no
     * ResAdmin object exists. A top-level class elsewhere also cannot extend ResAdmin, because its
     * constructor would have to call this one.
     */
    private ResAdmin()
    {
        // prevent instantiation
    }

    /**
     * Convenience method that loads an icon resource relative to this class.
     * @param strIconName The name of the icon file, relative to this class.
     * @return The icon, as an ImageIcon.
     */
    public static ImageIcon loadIcon(final String strIconName)
    {
        // Class.getResource resolves a name without a leading slash against this class's package,
        // so loadIcon(ICON_ICON) looks for belsatec/res/admin/romexis_icon.png on the
        // class path. A name starting with a slash is taken from the class path root instead. When
        // nothing is found, getResource returns null, and that null goes straight to the ImageIcon
        // constructor. Each call builds a new ImageIcon, and the first call also triggers the
        // static block if the class is not yet initialized.
        return new ImageIcon(ResAdmin.class.getResource(strIconName));
    }
}
