/*
 * Exposes localized strings as public static final fields, grouped by feature such as table
 * export, patient status and events, plus an icon loader. All strings come from one resource
 * bundle named by MESSAGE_FILE. The static block fetches that bundle through the inherited
 * getResBundle and copies each entry with getResString, using a key spelled exactly like the
 * field. These fields are assigned in a static block, so they are not compile-time constants;
 * callers read them at run time, and the first access to any of them triggers class initialization
 * and with it the whole load. After that the values are fixed for the life of the class.
 */
package belsatec.res.edu;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

public class ResEdu extends RxRes {

    /**
     * Public and static, so callers use ResEdu.L_SELECTED_REPORT directly; it is declared final
     * without a value, and its one assignment is in the static block.
     */
    public static final String L_SELECTED_REPORT;

    /**
     * Some names come in pairs sharing a suffix, such as L_START with T_START or L_PRINT with
     * T_PRINT; each half is looked up under its own key, and neither lookup depends on the other.
     */
    public static final String L_GENERATE;
    public static final String L_START;
    public static final String L_REFRESH;
    public static final String T_START;
    public static final String L_PRINT;
    public static final String T_PRINT;
    public static final String L_EXPORT;
    public static final String T_EXPORT;
    public static final String L_OPEN_LINKS;
    public static final String T_OPEN_LINKS;
    public static final String L_OPEN;
    public static final String L_OPEN_LINK_IMAGE;
    public static final String L_OPEN_LINK_PATIENT;
    public static final String M_OPEN_LINKS;
    public static final String L_OPEN_LINKS_TITLE;
    public static final String L_EDIT_REPORTS;
    public static final String L_OPEN_RECORD_TITLE;
    public static final String M_OPEN_RECORD;
    public static final String L_OPEN_COPY;
    public static final String L_NEXT_IMAGE;
    public static final String L_PREV_IMAGE;
    public static final String L_SET_LAYOUT;
    public static final String L_IMAGE_LABEL;
    public static final String L_NEXT_SESSION;
    public static final String L_PREV_SESSION;
    public static final String L_SESSION_LABEL;

    /**
     * Assigned after L_SESSION_LABEL in the static block; the order of assignments there carries
     * no meaning, because each call reads the same bundle independently.
     */
    public static final String TAB_REPORT_GENERATION;
    public static final String TAB_IMAGE_VIEW;
    public static final String TAB_ERGO_VIEW;

    public static final String L_REPORT_RESULTS;
    public static final String L_REPORT_SUMMARY;
    public static final String L_ERROR_OPENING_RECORD;
    /**
     * Stored as two independent strings; this class never joins them, so any combining is left to
     * the caller, and both keys are looked up separately.
     */
    public static final String M_ERROR_OPENING_RECORD_1;
    public static final String M_ERROR_OPENING_RECORD_2;
    public static final String L_SET_QUERY_PARAMETERS;
    public static final String L_COL_AVERAGE;
    public static final String L_COL_COUNT;
    public static final String L_COL_MAXIMUM;
    public static final String L_COL_MINIMUM;
    public static final String L_COL_SUM;
    public static final String L_READING_REPORT_DATA;
    public static final String M_READING_IMAGES;
    public static final String M_READING_ADDITIONAL_DATA;
    public static final String M_READING_CASE_NOTES;
    public static final String M_READING_USER_EVENTS;
    public static final String M_READING_ERGO_EVENTS;
    public static final String M_READING_UNIT_USAGE;
    public static final String M_READING_ROW;
    public static final String L_PRINT_ERROR;
    public static final String L_EXPORT_ERROR;
    public static final String M_QUERY_RETURNED_NO_ROWS;
    public static final String L_EXPORT_RESULTS;
    public static final String M_EXPORT_RESULTS;
    public static final String L_LINK_ERROR;
    public static final String M_LINK_TO_3D;
    public static final String M_LINK_NO_ROWS_SELECTED;
    
    /**
     * Table-export strings mostly come as an L_ and M_ pair for the same outcome, for example
     * L_TABLE_EXPORT_FAILED with M_TABLE_EXPORT_FAILED, each bound to its own key.
     */
    public static final String L_TABLE_EXPORT_AVAILABLE;
    public static final String L_TABLE_EXPORT_SELECTED;
    public static final String L_TABLE_EXPORT_SELECT_RANGE;
    public static final String L_TABLE_EXPORT_CURRENT;
    public static final String L_TABLE_EXPORT_ALL;
    public static final String L_TABLE_EXPORT_OPTIONS;
    public static final String L_TABLE_EXPORT_COLUMN_NAMES;
    public static final String L_TABLE_EXPORT_OUTPUT_FILE;
    public static final String L_TABLE_EXPORT_ERROR_NO_COLUMNS;
    public static final String L_TABLE_EXPORT_ERROR_NO_FILE;
    public static final String M_TABLE_EXPORT_ERROR_NO_COLUMNS;
    public static final String M_TABLE_EXPORT_ERROR_NO_FILE;
    public static final String L_TABLE_EXPORT_FILE_EXISTS;
    public static final String M_TABLE_EXPORT_FILE_EXISTS;
    public static final String L_TABLE_EXPORT_FAILED;
    public static final String M_TABLE_EXPORT_FAILED;
    /**
     * The field names and the bundle keys both read SUCCESFULL; the key string in the static block
     * has to match the bundle entry letter for letter, so changing the spelling in only one place
     * would look up a different entry.
     */
    public static final String L_TABLE_EXPORT_SUCCESFULL;
    public static final String M_TABLE_EXPORT_SUCCESFULL;

    public static final String M_DATE_NEVER;
    
    public static final String L_PATIENT_DECEASED;
    public static final String L_PATIENT_DELETED;
    public static final String L_PATIENT_INACTIVATED;
    public static final String L_PATIENT_ERROR;

    public static final String L_LTA_RETRIEVE_BEFORE_VIEWING;
    public static final String L_IMAGES_ARCHIVED;

    /**
     * Like every field here, these are read once and do not follow a later change in whatever the
     * bundle lookup depends on, because a final field cannot be reassigned.
     */
    public static final String L_EVENT_CLINICAL_INFO_PRINTED;
    public static final String L_EVENT_LOGIN;
    public static final String L_EVENT_LOGOUT;
    public static final String L_EVENT_PASSWORD_CHANGED;
    public static final String L_EVENT_PATIENT_SELECTED;
    public static final String L_EVENT_USER_LOCKED;
    public static final String L_EVENT_IMAGE_EXPORTED;

    

    /**
     * Same as the class's fully qualified name; being a compile-time constant, it is inlined and
     * available to the static block regardless of initialization order.
     */
    private static final String MESSAGE_FILE = "belsatec.res.edu.ResEdu";

    /**
     * Private and empty, so the class acts only as a holder of static members and is never
     * instantiated from outside.
     */
    private ResEdu() {
    }

    /**
     * Resolves strIconName through ResEdu.class.getResource, so a name without a leading slash is
     * looked up under this class's package path, and one with a leading slash is looked up from
     * the classpath root. A missing resource yields null, which is passed to ImageIcon unchecked.
     * The method does not use the string constants, but calling it still initializes the class,
     * and so runs the static block, first.
     */
    public static ImageIcon loadIcon(String strIconName) {
        return new ImageIcon(ResEdu.class.getResource(strIconName));
    }

    static {
        // Runs once, when the JVM first initializes ResEdu; if the bundle fetch or any
        // getResString call throws, initialization fails and the class cannot be used afterwards.
        ResourceBundle bundle = getResBundle(MESSAGE_FILE);
        // Every line follows the same pattern: the key passed equals the field name, so a missing
        // or misspelled entry can be spotted by comparing the two.
        L_SELECTED_REPORT = getResString(bundle, "L_SELECTED_REPORT");
        L_GENERATE = getResString(bundle, "L_GENERATE");
        L_START = getResString(bundle, "L_START");
        L_REFRESH = getResString(bundle, "L_REFRESH");
        T_START = getResString(bundle, "T_START");
        L_PRINT = getResString(bundle, "L_PRINT");
        T_PRINT = getResString(bundle, "T_PRINT");
        L_EXPORT = getResString(bundle, "L_EXPORT");
        T_EXPORT = getResString(bundle, "T_EXPORT");
        L_OPEN_LINKS = getResString(bundle, "L_OPEN_LINKS");
        T_OPEN_LINKS = getResString(bundle, "T_OPEN_LINKS");
        L_OPEN = getResString(bundle, "L_OPEN");
        L_OPEN_LINK_IMAGE = getResString(bundle, "L_OPEN_LINK_IMAGE");
        L_OPEN_LINK_PATIENT = getResString(bundle, "L_OPEN_LINK_PATIENT");
        M_OPEN_LINKS = getResString(bundle, "M_OPEN_LINKS");
        L_OPEN_LINKS_TITLE = getResString(bundle, "L_OPEN_LINKS_TITLE");
        L_EDIT_REPORTS = getResString(bundle, "L_EDIT_REPORTS");
        L_OPEN_RECORD_TITLE = getResString(bundle, "L_OPEN_RECORD_TITLE");
        M_OPEN_RECORD = getResString(bundle, "M_OPEN_RECORD");
        L_OPEN_COPY = getResString(bundle, "L_OPEN_COPY");
        L_NEXT_IMAGE = getResString(bundle, "L_NEXT_IMAGE");
        L_PREV_IMAGE = getResString(bundle, "L_PREV_IMAGE");
        L_SET_LAYOUT = getResString(bundle, "L_SET_LAYOUT");
        L_IMAGE_LABEL = getResString(bundle, "L_IMAGE_LABEL");
        L_NEXT_SESSION = getResString(bundle, "L_NEXT_SESSION");
        L_PREV_SESSION = getResString(bundle, "L_PREV_SESSION");
        L_SESSION_LABEL = getResString(bundle, "L_SESSION_LABEL");
        TAB_REPORT_GENERATION = getResString(bundle, "TAB_REPORT_GENERATION");
        TAB_IMAGE_VIEW = getResString(bundle, "TAB_IMAGE_VIEW");
        TAB_ERGO_VIEW = getResString(bundle, "TAB_ERGO_VIEW");
        L_REPORT_RESULTS = getResString(bundle, "L_REPORT_RESULTS");
        L_REPORT_SUMMARY = getResString(bundle, "L_REPORT_SUMMARY");
        L_ERROR_OPENING_RECORD = getResString(bundle, "L_ERROR_OPENING_RECORD");
        M_ERROR_OPENING_RECORD_1 = getResString(bundle, "M_ERROR_OPENING_RECORD_1");
        M_ERROR_OPENING_RECORD_2 = getResString(bundle, "M_ERROR_OPENING_RECORD_2");
        L_SET_QUERY_PARAMETERS = getResString(bundle, "L_SET_QUERY_PARAMETERS");
        L_COL_AVERAGE = getResString(bundle, "L_COL_AVERAGE");
        L_COL_COUNT = getResString(bundle, "L_COL_COUNT");
        L_COL_MAXIMUM = getResString(bundle, "L_COL_MAXIMUM");
        L_COL_MINIMUM = getResString(bundle, "L_COL_MINIMUM");
        L_COL_SUM = getResString(bundle, "L_COL_SUM");
        L_READING_REPORT_DATA = getResString(bundle, "L_READING_REPORT_DATA");
        M_READING_IMAGES = getResString(bundle, "M_READING_IMAGES");
        M_READING_ADDITIONAL_DATA = getResString(bundle, "M_READING_ADDITIONAL_DATA");
        M_READING_CASE_NOTES = getResString(bundle, "M_READING_CASE_NOTES");
        M_READING_USER_EVENTS = getResString(bundle, "M_READING_USER_EVENTS");
        M_READING_ERGO_EVENTS = getResString(bundle, "M_READING_ERGO_EVENTS");
        M_READING_UNIT_USAGE = getResString(bundle, "M_READING_UNIT_USAGE");
        M_READING_ROW = getResString(bundle, "M_READING_ROW");
        L_PRINT_ERROR = getResString(bundle, "L_PRINT_ERROR");
        L_EXPORT_ERROR = getResString(bundle, "L_EXPORT_ERROR");
        M_QUERY_RETURNED_NO_ROWS = getResString(bundle, "M_QUERY_RETURNED_NO_ROWS");
        L_EXPORT_RESULTS = getResString(bundle, "L_EXPORT_RESULTS");
        M_EXPORT_RESULTS = getResString(bundle, "M_EXPORT_RESULTS");
        L_LINK_ERROR = getResString(bundle, "L_LINK_ERROR");
        M_LINK_TO_3D = getResString(bundle, "M_LINK_TO_3D");
        M_LINK_NO_ROWS_SELECTED = getResString(bundle, "M_LINK_NO_ROWS_SELECTED");
        
        // Keys in this group are assigned in the same order as the fields are declared, which
        // keeps the two lists easy to compare, though the compiler does not require it.
        L_TABLE_EXPORT_AVAILABLE = getResString(bundle, "L_TABLE_EXPORT_AVAILABLE");
        L_TABLE_EXPORT_SELECTED = getResString(bundle, "L_TABLE_EXPORT_SELECTED");
        L_TABLE_EXPORT_SELECT_RANGE = getResString(bundle, "L_TABLE_EXPORT_SELECT_RANGE");
        L_TABLE_EXPORT_CURRENT = getResString(bundle, "L_TABLE_EXPORT_CURRENT");
        L_TABLE_EXPORT_ALL = getResString(bundle, "L_TABLE_EXPORT_ALL");
        L_TABLE_EXPORT_OPTIONS = getResString(bundle, "L_TABLE_EXPORT_OPTIONS");
        L_TABLE_EXPORT_COLUMN_NAMES = getResString(bundle, "L_TABLE_EXPORT_COLUMN_NAMES");
        L_TABLE_EXPORT_OUTPUT_FILE = getResString(bundle, "L_TABLE_EXPORT_OUTPUT_FILE");
        L_TABLE_EXPORT_ERROR_NO_COLUMNS = getResString(bundle, "L_TABLE_EXPORT_ERROR_NO_COLUMNS");
        L_TABLE_EXPORT_ERROR_NO_FILE = getResString(bundle, "L_TABLE_EXPORT_ERROR_NO_FILE");
        M_TABLE_EXPORT_ERROR_NO_COLUMNS = getResString(bundle, "M_TABLE_EXPORT_ERROR_NO_COLUMNS");
        M_TABLE_EXPORT_ERROR_NO_FILE = getResString(bundle, "M_TABLE_EXPORT_ERROR_NO_FILE");
        L_TABLE_EXPORT_FILE_EXISTS = getResString(bundle, "L_TABLE_EXPORT_FILE_EXISTS");
        M_TABLE_EXPORT_FILE_EXISTS = getResString(bundle, "M_TABLE_EXPORT_FILE_EXISTS");
        L_TABLE_EXPORT_FAILED = getResString(bundle, "L_TABLE_EXPORT_FAILED");
        M_TABLE_EXPORT_FAILED = getResString(bundle, "M_TABLE_EXPORT_FAILED");
        L_TABLE_EXPORT_SUCCESFULL = getResString(bundle, "L_TABLE_EXPORT_SUCCESFULL");
        M_TABLE_EXPORT_SUCCESFULL = getResString(bundle, "M_TABLE_EXPORT_SUCCESFULL");

        M_DATE_NEVER = getResString(bundle, "M_DATE_NEVER");
        
        L_PATIENT_DECEASED = getResString(bundle, "L_PATIENT_DECEASED");
        L_PATIENT_DELETED = getResString(bundle, "L_PATIENT_DELETED");
        L_PATIENT_INACTIVATED = getResString(bundle, "L_PATIENT_INACTIVATED");
        L_PATIENT_ERROR = getResString(bundle, "L_PATIENT_ERROR");

        L_LTA_RETRIEVE_BEFORE_VIEWING = getResString(bundle, "L_LTA_RETRIEVE_BEFORE_VIEWING");
        L_IMAGES_ARCHIVED = getResString(bundle, "L_IMAGES_ARCHIVED");

        // If any blank final above is left unassigned by the end of this block, the compiler
        // rejects the class, so a new field needs both a declaration and an assignment line here.
        L_EVENT_CLINICAL_INFO_PRINTED = getResString(bundle, "L_EVENT_CLINICAL_INFO_PRINTED");
        L_EVENT_LOGIN = getResString(bundle, "L_EVENT_LOGIN");
        L_EVENT_LOGOUT = getResString(bundle, "L_EVENT_LOGOUT");
        L_EVENT_PASSWORD_CHANGED = getResString(bundle, "L_EVENT_PASSWORD_CHANGED");
        L_EVENT_PATIENT_SELECTED = getResString(bundle, "L_EVENT_PATIENT_SELECTED");
        L_EVENT_USER_LOCKED = getResString(bundle, "L_EVENT_USER_LOCKED");
        L_EVENT_IMAGE_EXPORTED = getResString(bundle, "L_EVENT_IMAGE_EXPORTED");

	}
}
