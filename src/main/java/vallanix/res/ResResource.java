/*
 * Holds the client's user-visible text and icon file names as static constants, plus two helpers
 * that turn an icon file name into an ImageIcon. Almost every String field is filled during class
 * initialization by passing one literal key, together with the shared BUNDLE, to the inherited
 * getResString. The whole table is therefore resolved once, in declaration order, the first time
 * any field that is not a compile-time constant is read. A few fields are plain literals and never
 * touch the bundle. The gender, marital and recall arrays are index-aligned pairs, a code array
 * and a label array whose positions must stay in step.
 */
package vallanix.res;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import cyrerex.ImageFactory;

import ralradex.tools.RxRes;

/**
 * Localized resources in romexis_client jar.
 *
 */
public class ResResource extends RxRes
{
        /**
         * These are icon file names, not bundle keys, so they are compile-time constants. The Java
         * compiler copies their text into every class that reads them, and reading them does not
         * by itself initialize ResResource or load the bundle. Changing one of these values
         * therefore needs the classes that use it recompiled as well. Each is meant for loadIcon,
         * so I_CH_E_L is looked up as vallanix/res/i_ch_expand_left.png.
         */
        public static final String I_CH_E_L               = "i_ch_expand_left.png";       // NO18N
        /**
         * Mirror of I_CH_E_L: the left and right names differ only in the direction word. Each has
         * a _rollover counterpart on the next two lines, giving four left/right names in all.
         */
        public static final String I_CH_E_R               = "i_ch_expand_right.png";      // NO18N
        /**
         * The _S suffix on the field pairs with the _rollover suffix in the file name. The file
         * name is matched exactly, and entries inside a jar are case-sensitive, so this text must
         * agree character for character with the packaged image.
         */
        public static final String I_CH_E_L_S             = "i_ch_expand_left_rollover.png";  // NO18N
        public static final String I_CH_E_R_S             = "i_ch_expand_right_rollover.png"; // NO18N
        /**
         * The up/down names repeat the left/right scheme, each base name followed directly by its
         * _S rollover partner, so a missing counterpart stands out on reading.
         */
        public static final String I_CH_E_U               = "i_ch_expand_up.png";         // NO18N
        public static final String I_CH_E_U_S             = "i_ch_expand_up_rollover.png";    // NO18N
        public static final String I_CH_E_D               = "i_ch_expand_down.png";       // NO18N
        public static final String I_CH_E_D_S             = "i_ch_expand_down_rollover.png";  // NO18N

        /**
         * These four names end in .gif while the I_CH_E names end in .png. getResource does no
         * extension guessing, so the extension here has to be the one the packaged file really
         * has, or the lookup returns null.
         */
        public static final String I_MV_EXPANDED           = "i_mv_expanded.gif";
        public static final String I_MV_NOT_EXPANDED       = "i_mv_not_expanded.gif";
        /**
         * The two _DISABLED names extend the expanded/not-expanded pair, so the four names cover
         * both states with and without the disabled variant, one file each.
         */
        public static final String I_MV_EXPANDED_DISABLED     = "i_mv_expanded_disabled.gif";
        public static final String I_MV_NOT_EXPANDED_DISABLED = "i_mv_not_expanded_disabled.gif";

    /**
     * Base name handed to getResBundle; it is the same dotted string as this class's fully
     * qualified name. It and BUNDLE must stay above every field that calls getResString, because
     * static initializers run in textual order. A lookup placed above BUNDLE would receive null,
     * since the field still holds its default value at that moment.
     */
    private static final String MESSAGE_FILE =
            "vallanix.res.ResResource"; // NOI18N

        // loaded once and shared by all the strings below
        private static final ResourceBundle BUNDLE = getResBundle(MESSAGE_FILE);

        /**
         * From here on, each field passes a key spelled exactly like the field's own name, so
         * L_PATIENT reads key L_PATIENT, and a plain text search links a key in the properties
         * data to its field. Renaming a field is harmless as long as the quoted key stays the
         * same. Changing the quoted key needs the matching entry in every locale's data.
         */
        public static final String L_PATIENT =
            getResString(BUNDLE, "L_PATIENT");
        /**
         * The initializer is a method call, so this field is not a compile-time constant and is
         * never copied into other classes. Callers always read the live field, and the first such
         * read starts initialization of the entire class.
         */
        public static final String L_USER =
            getResString(BUNDLE, "L_USER");

        /**
         * Values are fetched once, at class initialization, and the fields are final. A later
         * change of the default Locale does not refresh L_RECENT or any other string here.
         * Whatever bundle was obtained when the class first loaded supplies the text for the life
         * of the JVM.
         */
        public static final String L_RECENT =
            getResString(BUNDLE, "L_RECENT");
        public static final String L_TODAYS =
            getResString(BUNDLE, "L_TODAYS");

        /**
         * If any getResString call in this class throws, the static initializer fails. The first
         * access raises ExceptionInInitializerError, and every later access to ResResource in that
         * JVM raises NoClassDefFoundError. One failing lookup therefore makes the whole table
         * unusable, not just its own field.
         */
        public static final String L_FIND_ASSIGNED =
            getResString(BUNDLE, "L_FIND_ASSIGNED");
        public static final String L_PHONE_HOME =
            getResString(BUNDLE, "L_PHONE_HOME");

        /**
         * Phone and e-mail texts are separate entries per kind (home, work, mobile, plus the
         * generic L_PHONE_NUMBER and L_EMAIL), so each can be translated independently. None is
         * built from another in this class.
         */
        public static final String L_PHONE_WORK =
            getResString(BUNDLE, "L_PHONE_WORK");
        public static final String L_PHONE_MOBILE =
            getResString(BUNDLE, "L_PHONE_MOBILE");
        public static final String L_PHONE_NUMBER =
            getResString(BUNDLE, "L_PHONE_NUMBER");
        public static final String L_EMAIL_HOME =
            getResString(BUNDLE, "L_EMAIL_HOME");
        public static final String L_EMAIL_WORK =
            getResString(BUNDLE, "L_EMAIL_WORK");
        public static final String L_EMAIL =
            getResString(BUNDLE, "L_EMAIL");
        public static final String L_CONTACT_AT =
            getResString(BUNDLE, "L_CONTACT_AT");
        public static final String L_CONTACT_TIME =
            getResString(BUNDLE, "L_CONTACT_TIME");
        public static final String L_COUNTRY =
            getResString(BUNDLE, "L_COUNTRY");
        public static final String L_STATE =
            getResString(BUNDLE, "L_STATE");
        public static final String L_NAME =
            getResString(BUNDLE, "L_NAME");
        public static final String L_CLINIC =
            getResString(BUNDLE, "L_CLINIC");
        public static final String L_CHAIR =
            getResString(BUNDLE, "L_CHAIR");
        public static final String L_PHOTO =
            getResString(BUNDLE, "L_PHOTO");
        /**
         * L_DOCTOR, L_DENTIST, L_HYGIENIST, L_STUDENT and L_PROVIDER are five independent keys.
         * Nothing here ties one to another, so a locale that wants two of them to read alike must
         * repeat the text in its data.
         */
        public static final String L_DOCTOR =
            getResString(BUNDLE, "L_DOCTOR");
        /**
         * The blank line between this declaration and its initializer has no effect. The statement
         * ends at the semicolon, and the lookup runs in sequence like any other.
         */
        public static final String L_DENTIST=

            getResString(BUNDLE, "L_DENTIST");
        public static final String L_HYGIENIST =
            getResString(BUNDLE, "L_HYGIENIST");
        public static final String L_STUDENT =
            getResString(BUNDLE, "L_STUDENT");
        public static final String L_PROVIDER =
            getResString(BUNDLE, "L_PROVIDER");

        public static final String L_TYPE =
            getResString(BUNDLE, "L_TYPE");
        public static final String L_VIRTUAL =
            getResString(BUNDLE, "L_VIRTUAL");
        public static final String L_TEMPLATE =
            getResString(BUNDLE, "L_TEMPLATE");
        public static final String L_AGE =
            getResString(BUNDLE, "L_AGE");
        public static final String L_ASSIGNMENTS =
            getResString(BUNDLE, "L_ASSIGNMENTS");
        public static final String L_FREE_ACCESS =
            getResString(BUNDLE, "L_FREE_ACCESS");
        public static final String L_REG_COMMENTS =
            getResString(BUNDLE, "L_REG_COMMENTS");
        public static final String L_REG_ADDRESS =
            getResString(BUNDLE, "L_REG_ADDRESS");
        public static final String L_IMAGE_STATUS =
            getResString(BUNDLE, "L_IMAGE_STATUS");

        /**
         * L_FIND_PATIENT here and E_FIND_PATIENT further down differ only in prefix. The prefix is
         * part of the key, so the two resolve to separate entries with separate translations.
         */
        public static final String L_FIND_PATIENT =
            getResString(BUNDLE, "L_FIND_PATIENT");
        public static final String L_SELECT_PATIENT =
            getResString(BUNDLE, "L_SELECT_PATIENT");

        public static final String L_ADD_PATIENT =
            getResString(BUNDLE, "L_ADD_PATIENT");
        public static final String L_EDIT_PATIENT=
            getResString(BUNDLE, "L_EDIT_PATIENT");

        public static final String L_ADD_TEMPLATE =
            getResString(BUNDLE, "L_ADD_TEMPLATE");
        public static final String L_ADD_VIRTUAL =
            getResString(BUNDLE, "L_ADD_VIRTUAL");
        public static final String L_ASSIGN_PATIENT =
            getResString(BUNDLE, "L_ASSIGN_PATIENT");

        /**
         * The seven L_ACCESS_ keys from NEW_PATIENT_EXAM to OFFICE_WORK are loaded one by one
         * rather than as an array. Unlike the gender or marital lists below, they have no index
         * order that callers could rely on, so any ordering is chosen where they are used.
         */
        public static final String L_ACCESS_NEW_PATIENT_EXAM =
            getResString(BUNDLE, "L_ACCESS_NEW_PATIENT_EXAM");
        public static final String L_ACCESS_URGENT_CONDITION =
            getResString(BUNDLE, "L_ACCESS_URGENT_CONDITION");
        public static final String L_ACCESS_RECALL_EXAM =
            getResString(BUNDLE, "L_ACCESS_RECALL_EXAM");
        public static final String L_ACCESS_TREATMENT_RE_EVALUATION =
            getResString(BUNDLE, "L_ACCESS_TREATMENT_RE_EVALUATION");
        public static final String L_ACCESS_TREATMENT_IN_PROGRESS =
            getResString(BUNDLE, "L_ACCESS_TREATMENT_IN_PROGRESS");
        public static final String L_ACCESS_NO_VISIT =
            getResString(BUNDLE, "L_ACCESS_NO_VISIT");
        public static final String L_ACCESS_OFFICE_WORK =
            getResString(BUNDLE, "L_ACCESS_OFFICE_WORK");
        /**
         * L_ACCESS_REASON_TITLE and L_ACCESS_REASON_HELP share the L_ACCESS_ prefix with the
         * entries above but are separate keys, not members of that set.
         */
        public static final String L_ACCESS_REASON_TITLE =
            getResString(BUNDLE, "L_ACCESS_REASON_TITLE");
        public static final String L_ACCESS_REASON_HELP =
            getResString(BUNDLE, "L_ACCESS_REASON_HELP");

        /**
         * The E_ block is loaded exactly like the labels. The prefix only changes the key text;
         * the bundle lookup is the same call for every prefix.
         */
        public static final String E_PERSON_EXISTS =
            getResString(BUNDLE, "E_PERSON_EXISTS");
        public static final String E_NAME_IN_USE =
            getResString(BUNDLE, "E_NAME_IN_USE");
        public static final String E_TEMPLATE_NOT_SELECTED =
            getResString(BUNDLE, "E_TEMPLATE_NOT_SELECTED");
        public static final String E_ASSIGN_TEMPLATE_PATIENT =
            getResString(BUNDLE, "E_ASSIGN_TEMPLATE_PATIENT");
        /**
         * QMSG_PERSON_EXISTS_1 to _3 are three separate strings. Nothing in this class joins them,
         * so their order, separators and any values placed between them are decided by the caller.
         */
        public static final String QMSG_PERSON_EXISTS_1 =
            getResString(BUNDLE, "QMSG_PERSON_EXISTS_1");
        public static final String QMSG_PERSON_EXISTS_2 =
            getResString(BUNDLE, "QMSG_PERSON_EXISTS_2");
        public static final String QMSG_PERSON_EXISTS_3 =
            getResString(BUNDLE, "QMSG_PERSON_EXISTS_3");
        public static final String E_INSERT_PATIENT =
            getResString(BUNDLE, "E_INSERT_PATIENT");
        public static final String E_UPDATE_PATIENT =
            getResString(BUNDLE, "E_UPDATE_PATIENT");
        public static final String E_CREATE_ASSIGNMENT =
            getResString(BUNDLE, "E_CREATE_ASSIGNMENT");
        public static final String E_UPDATE_ASSIGNMENT =
            getResString(BUNDLE, "E_UPDATE_ASSIGNMENT");
        public static final String E_FIND_ASSIGNMENT =
            getResString(BUNDLE, "E_FIND_ASSIGNMENT");
        public static final String E_ALREADY_ASSIGNED =
            getResString(BUNDLE, "E_ALREADY_ASSIGNED");
        public static final String E_GET_GROUPS =
            getResString(BUNDLE, "E_GET_GROUPS");
        public static final String E_WORKLIST_QUERY =
            getResString(BUNDLE, "E_WORKLIST_QUERY");
        public static final String E_FIND_PATIENT =
            getResString(BUNDLE, "E_FIND_PATIENT");
        /**
         * The T_ retrieval texts are fetched as plain strings. getResString receives only the
         * bundle and the key, so if a translation carries placeholders, the code that displays it
         * must fill them.
         */
        public static final String T_QUERYING_PATIENT_DATA =
            getResString(BUNDLE, "T_QUERYING_PATIENT_DATA");
        public static final String T_RETRIEVING_DATA_FOR_PATIENT =
            getResString(BUNDLE, "T_RETRIEVING_DATA_FOR_PATIENT");
        public static final String T_RETRIEVING_IMAGES_FOR_STUDY =
            getResString(BUNDLE, "T_RETRIEVING_IMAGES_FOR_STUDY");
        public static final String T_RETRIEVING_IMAGE =
            getResString(BUNDLE, "T_RETRIEVING_IMAGE");
        public static final String T_NO_APPROVAL_FOR_RETRIEVE =
            getResString(BUNDLE, "T_NO_APPROVAL_FOR_RETRIEVE");
        public static final String T_NO_APPROVAL_FOR_ADDING_PATIENTS =
            getResString(BUNDLE, "T_NO_APPROVAL_FOR_ADDING_PATIENTS");

        /**
         * L_BTN_ADD and L_BTN_REMOVE are independent of L_ADD_PATIENT and similar keys above.
         * Because they are separate entries, a translation of one never changes the other.
         */
        public static final String L_BTN_ADD =
            getResString(BUNDLE, "L_BTN_ADD");
        public static final String L_BTN_REMOVE =
            getResString(BUNDLE, "L_BTN_REMOVE");
        public static final String L_BIRTH_DATE =
            getResString(BUNDLE, "L_BIRTH_DATE");
        public static final String L_PERSON_ID =
            getResString(BUNDLE, "L_PERSON_ID");
        public static final String L_DATE =
            getResString(BUNDLE, "L_DATE");
        public static final String L_TIME =
            getResString(BUNDLE, "L_TIME");
        public static final String T_PERSON_EXISTS =
            getResString(BUNDLE, "T_PERSON_EXISTS");
        public static final String T_CHECK_INPUT =
            getResString(BUNDLE, "T_CHECK_INPUT");
        /**
         * E_MSG_INVALID_SSN_NUMBER and Q_SAVE_ANYWAY are loaded as separate entries; the Q_ prefix
         * is simply part of the key string, like every other prefix.
         */
        public static final String E_MSG_INVALID_SSN_NUMBER =
            getResString(BUNDLE, "E_MSG_INVALID_SSN_NUMBER");
        public static final String Q_SAVE_ANYWAY =
            getResString(BUNDLE, "Q_SAVE_ANYWAY");
        public static final String L_RETYPE_PASSWORD =
            getResString(BUNDLE, "L_RETYPE_PASSWORD");
        /**
         * The blank lines inside this declaration and after it are layout only. The lookup still
         * runs in sequence between L_RETYPE_PASSWORD and E_FAILED_TO_FIND_PATIENTS.
         */
        public static final String L_RETYPE_NEW_PASSWORD =

            getResString(BUNDLE, "L_RETYPE_NEW_PASSWORD");


        public static final String E_FAILED_TO_FIND_PATIENTS =
            getResString(BUNDLE, "E_FAILED_TO_FIND_PATIENTS");
        /**
         * Some password messages have similar names, such as E_PASSWORDS_DONT_MATCH and
         * E_PASSWORDS_ARE_NOT_EQUAL, yet each is its own key. Every locale must supply both, and
         * neither falls back on the other here.
         */
        public static final String E_INCORRECT_PASSWORD =
            getResString(BUNDLE, "E_INCORRECT_PASSWORD");
        public static final String E_INCORRECT_USER =
            getResString(BUNDLE, "E_INCORRECT_USER");
        public static final String E_USERNAME_REQUIRED =
            getResString(BUNDLE, "E_USERNAME_REQUIRED");
        public static final String E_PWD_UPDATE_MISSED =
            getResString(BUNDLE, "E_PWD_UPDATE_MISSED");
        public static final String E_PASSWORD_REQUIRED =
            getResString(BUNDLE, "E_PASSWORD_REQUIRED");
        public static final String E_PASSWORDS_DONT_MATCH =
            getResString(BUNDLE, "E_PASSWORDS_DONT_MATCH");
        public static final String E_TOO_MANY_WRONG_PASSWORDS =
            getResString(BUNDLE, "E_TOO_MANY_WRONG_PASSWORDS");
        public static final String E_PASSWORDS_ARE_NOT_EQUAL =
            getResString(BUNDLE, "E_PASSWORDS_ARE_NOT_EQUAL");
        /**
         * The E_PASSWORD_CHECK_ keys cover digit, special character, length and empty string, with
         * E_PASSWORD_UNKNOWN_REASON beside them. This class only supplies the texts; callers
         * choose which one to show.
         */
        public static final String E_PASSWORD_CHECK_DIGIT =
            getResString(BUNDLE, "E_PASSWORD_CHECK_DIGIT");
        public static final String E_PASSWORD_CHECK_SPECIAL_CHAR =
            getResString(BUNDLE, "E_PASSWORD_CHECK_SPECIAL_CHAR");
        public static final String E_PASSWORD_CHECK_LENGTH =
            getResString(BUNDLE, "E_PASSWORD_CHECK_LENGTH");
        public static final String E_PASSWORD_CHECK_EMPTY_STRING =
            getResString(BUNDLE, "E_PASSWORD_CHECK_EMPTY_STRING");
        public static final String E_PASSWORD_UNKNOWN_REASON =
            getResString(BUNDLE, "E_PASSWORD_UNKNOWN_REASON");
        public static final String E_CHANGE_PASSWORD =
            getResString(BUNDLE, "E_CHANGE_PASSWORD");
        public static final String E_AD_AUTHENTICATION_FAILED =
            getResString(BUNDLE, "E_AD_AUTHENTICATION_FAILED");

        public static final String T_PASSWORD_QUALITY_ERROR =
            getResString(BUNDLE, "T_PASSWORD_QUALITY_ERROR");
        public static final String T_PASSWORD_VALIDATION_ERROR =

            getResString(BUNDLE, "T_PASSWORD_VALIDATION_ERROR");
        public static final String T_ERR_LOGIN =
            getResString(BUNDLE, "T_ERR_LOGIN");
        public static final String T_ERR_SWIPE =
            getResString(BUNDLE, "T_ERR_SWIPE");
        /**
         * L_LOGIN and L_LOGIN_ACTION are distinct keys, as are the three L_LOGIN_HELP variants.
         * Each variant is resolved once at class load, so switching which one is displayed later
         * costs only a field read.
         */
        public static final String L_LOGIN =
            getResString(BUNDLE, "L_LOGIN");
        public static final String L_LOGIN_ACTION =
            getResString(BUNDLE, "L_LOGIN_ACTION");
        public static final String L_LOGIN_HELP =
            getResString(BUNDLE, "L_LOGIN_HELP");
        public static final String L_LOGIN_HELP_NOPW =
            getResString(BUNDLE, "L_LOGIN_HELP_NOPW");
        public static final String L_LOGIN_HELP_SWIPE =
            getResString(BUNDLE, "L_LOGIN_HELP_SWIPE");
        public static final String L_USERNAME =
            getResString(BUNDLE, "L_USERNAME");
        public static final String L_PASSWORD =
            getResString(BUNDLE, "L_PASSWORD");
        /**
         * The L_AD_ and L_DOMAIN entries follow the login labels but are independent keys.
         * E_AD_AUTHENTICATION_FAILED above relates to them only by name.
         */
        public static final String L_AD_USERNAME =
            getResString(BUNDLE, "L_AD_USERNAME");
        public static final String L_AD_NO_DOMAIN =
            getResString(BUNDLE, "L_AD_NO_DOMAIN");
        public static final String L_DOMAIN =
            getResString(BUNDLE, "L_DOMAIN");

        /**
         * L_PASSWORD_REQUIREMENTS and the three L_PASSWORD_ entries after it are labels kept apart
         * from the E_PASSWORD_CHECK_ errors above; the two sets share no entries.
         */
        public static final String L_PASSWORD_REQUIREMENTS =
            getResString(BUNDLE, "L_PASSWORD_REQUIREMENTS");
        public static final String L_PASSWORD_MIN_LENGTH =
            getResString(BUNDLE, "L_PASSWORD_MIN_LENGTH");
        public static final String L_PASSWORD_DIGIT_REQUIRED =
            getResString(BUNDLE, "L_PASSWORD_DIGIT_REQUIRED");

        public static final String L_PASSWORD_SPECIAL_CHARACTER_REQUIRED =
            getResString(BUNDLE, "L_PASSWORD_SPECIAL_CHARACTER_REQUIRED");

        /**
         * The L_FIND_BY group is again a set of single fields rather than an array. Adding another
         * entry of this kind means adding a field here and a key in every locale's data, with no
         * list to extend.
         */
        public static final String L_FIND_BY =
            getResString(BUNDLE, "L_FIND_BY");
        public static final String L_ALL_PATIENTS =
            getResString(BUNDLE, "L_ALL_PATIENTS");
        public static final String L_RECENT_PATIENTS =
            getResString(BUNDLE, "L_RECENT_PATIENTS");
        public static final String L_TODAYS_PATIENTS =
            getResString(BUNDLE, "L_TODAYS_PATIENTS");
        public static final String L_WAITING_PATIENTS =
            getResString(BUNDLE, "L_WAITING_PATIENTS");
        public static final String L_PATIENTS_IN_TREATMENT =
            getResString(BUNDLE, "L_PATIENTS_IN_TREATMENT");
        /**
         * L_DICOM_WORKLIST and L_DICOM_QR here, and T_DICOM_WORKLIST and T_DICOM_QR much further
         * down, are four different keys. The L_/T_ pairs are not aliases and are translated
         * separately.
         */
        public static final String L_DICOM_WORKLIST =
            getResString(BUNDLE, "L_DICOM_WORKLIST");
        public static final String L_DICOM_QR =
            getResString(BUNDLE, "L_DICOM_QR");

        public static final String L_QUERY =
            getResString(BUNDLE, "L_QUERY");
        public static final String L_RETRIEVE =
            getResString(BUNDLE, "L_RETRIEVE");
        public static final String L_STUDY =
            getResString(BUNDLE, "L_STUDY");
        public static final String L_DICOM_QR_LOG =
            getResString(BUNDLE, "L_DICOM_QR_LOG");
        public static final String L_STUDY_SELECTION =
            getResString(BUNDLE, "L_STUDY_SELECTION");

        public static final String L_STUDY_INSTANCE_UID =
            getResString(BUNDLE, "L_STUDY_INSTANCE_UID");
        public static final String L_STUDY_ID =
            getResString(BUNDLE, "L_STUDY_ID");
        public static final String L_DESCRIPTION =
            getResString(BUNDLE, "L_DESCRIPTION");
        public static final String L_MODALITIES =
            getResString(BUNDLE, "L_MODALITIES");


        public static final String L_NUMBER_OF_STUDIES =
            getResString(BUNDLE, "L_NUMBER_OF_STUDIES");
        public static final String L_NUMBER_OF_SERIES =
            getResString(BUNDLE, "L_NUMBER_OF_SERIES");
        public static final String L_NUMBER_OF_INSTANCES =
            getResString(BUNDLE, "L_NUMBER_OF_INSTANCES");

        public static final String L_FIND_BY_IMAGE =
            getResString(BUNDLE, "L_FIND_BY_IMAGE");
        public static final String L_DICOM =
            getResString(BUNDLE, "L_DICOM");

        public static final String L_PROCEDURE =
            getResString(BUNDLE, "L_PROCEDURE");
        /**
         * The extra spaces before the equals sign on the _AE_TITLE fields are alignment only. The
         * key is the quoted literal alone, with no surrounding whitespace.
         */
        public static final String L_SCHEDULED_AE_TITLE  =
            getResString(BUNDLE, "L_SCHEDULED_AE_TITLE");
        public static final String L_CALLING_AE_TITLE    =
            getResString(BUNDLE, "L_CALLING_AE_TITLE");
        public static final String L_WORKLIST_AE_TITLE   =
            getResString(BUNDLE, "L_WORKLIST_AE_TITLE");
        public static final String L_QR_AE_TITLE =
            getResString(BUNDLE, "L_QR_AE_TITLE");
        public static final String L_START_DATE_FROM     =
            getResString(BUNDLE, "L_START_DATE_FROM");
        public static final String L_START_DATE_TO       =
            getResString(BUNDLE, "L_START_DATE_TO");

        /**
         * MSG_PLEASE_SELECT_ROW, MSG_SELECT_WORKLIST and MSG_SELECT_QR are three keys, and
         * MSG_PLEASE_SELECT_PATIENT is declared separately below. All are fetched during the same
         * single initialization pass.
         */
        public static final String MSG_PLEASE_SELECT_ROW =
            getResString(BUNDLE, "MSG_PLEASE_SELECT_ROW");
        public static final String MSG_SELECT_WORKLIST   =
            getResString(BUNDLE, "MSG_SELECT_WORKLIST");
        public static final String MSG_SELECT_QR         =
            getResString(BUNDLE, "MSG_SELECT_QR");
        public static final String MSG_PATIENT_CONFIRMATION =
            getResString(BUNDLE, "MSG_PATIENT_CONFIRMATION");

        public static final String L_EXPOSURE_DATE  =
            getResString(BUNDLE, "L_EXPOSURE_DATE");
        public static final String L_FROM  =
            getResString(BUNDLE, "L_FROM");
        public static final String L_TO    =
            getResString(BUNDLE, "L_TO");

        public static final String MSG_PLEASE_SELECT_PATIENT =
            getResString(BUNDLE, "MSG_PLEASE_SELECT_PATIENT");

        public static final String L_GENERAL  =
            getResString(BUNDLE, "L_GENERAL");
        public static final String L_ADDITIONAL  =
            getResString(BUNDLE, "L_ADDITIONAL");
        public static final String L_PERSONAL_INFORMATION =
            getResString(BUNDLE, "L_PERSONAL_INFORMATION");
        public static final String L_PATIENT_DATA =
            getResString(BUNDLE, "L_PATIENT_DATA");

        /**
         * From here the declarations sit on one line each. The layout change does not alter
         * behavior: the key literal is still the field name.
         */
        public static final String L_IMPORT_PHOTO = getResString(BUNDLE, "L_IMPORT_PHOTO");
        public static final String L_REMOVE_PHOTO = getResString(BUNDLE, "L_REMOVE_PHOTO");
        public static final String L_PHOTO_NOT_AVAILABLE = getResString(BUNDLE, "L_PHOTO_NOT_AVAILABLE");
        public static final String MSG_REMOVE_PHOTO = getResString(BUNDLE, "MSG_REMOVE_PHOTO");
        public static final String MSG_CONTINUE_IMPORTING = getResString(BUNDLE, "MSG_CONTINUE_IMPORTING");
        public static final String L_IMPORT = getResString(BUNDLE, "L_IMPORT");

        // Additional Patient Information
        public static final String L_PHYSICIAN_OR_DENTIST_INFO = getResString(BUNDLE, "L_PHYSICIAN_OR_DENTIST_INFO");
        /**
         * The physician, dentist, parent and alternate-contact keys are loaded one per field with
         * no grouping object. The heading comment above is the only marker of where this set
         * begins.
         */
        public static final String L_PHYSICIANS_NAME = getResString(BUNDLE, "L_PHYSICIANS_NAME");
        public static final String L_PHYSICIANS_WORK_PHONE = getResString(BUNDLE, "L_PHYSICIANS_WORK_PHONE");
        public static final String L_FAMILY_DENTIST = getResString(BUNDLE, "L_FAMILY_DENTIST");
        public static final String L_FAMILY_DENTISTS_WORK_PHONE = getResString(BUNDLE, "L_FAMILY_DENTISTS_WORK_PHONE");

        public static final String L_PARENT_OR_GUARDIAN_INFO = getResString(BUNDLE, "L_PARENT_OR_GUARDIAN_INFO");
        /**
         * L_MOTHER and L_OTHER_PARENT are two independent keys. Any further entry of this kind
         * would need both a new field and translations in every locale.
         */
        public static final String L_MOTHER = getResString(BUNDLE, "L_MOTHER");
        public static final String L_OTHER_PARENT = getResString(BUNDLE, "L_OTHER_PARENT");

        public static final String L_ALTERNATE_CONTACT_INFORMATION = getResString(BUNDLE, "L_ALTERNATE_CONTACT_INFORMATION");
        public static final String L_CONTACT_NAME = getResString(BUNDLE, "L_CONTACT_NAME");
        public static final String L_RELATIONSHIP_TO_PATIENT = getResString(BUNDLE, "L_RELATIONSHIP_TO_PATIENT");


        // Toolbar
        public static final String L_TOOLBAR_EDIT  =
            getResString(BUNDLE, "L_TOOLBAR_EDIT");
        /**
         * L_TOOLBAR_EDIT, L_TOOLBAR_HIDDEN and L_TOOLBAR_VISIBLE, followed by L_AVAILABLE,
         * L_NOT_AVAILABLE and L_CURRENT, are six separate lookups. The hidden/visible and
         * available/not-available pairs are not derived from one another.
         */
        public static final String L_TOOLBAR_HIDDEN =
            getResString(BUNDLE, "L_TOOLBAR_HIDDEN");
        public static final String L_TOOLBAR_VISIBLE =
            getResString(BUNDLE, "L_TOOLBAR_VISIBLE");
        public static final String L_AVAILABLE  =
            getResString(BUNDLE, "L_AVAILABLE");
        public static final String L_NOT_AVAILABLE =
            getResString(BUNDLE, "L_NOT_AVAILABLE");
        public static final String L_CURRENT  =
            getResString(BUNDLE, "L_CURRENT");

        // Patients
        // these constants below are dependent and strings must be in same order
        // as constants (i.e. GENDER_MALE == "M" and GENDER_STRINGS[0] == "Male")
        public static final String GENDER_MALE   = "M";
        /**
         * GENDER_MALE and GENDER_FEMALE are the literals at index 0 and 1 of GENDER_CODES.
         * Inserting a code in the middle of GENDER_CODES shifts every label after it unless
         * GENDER_STRINGS changes at the same index.
         */
        public static final String GENDER_FEMALE = "F";
        /**
         * GENDER_UNKNOWN is the third code and appears in both the plain and the _VET code arrays.
         */
        public static final String GENDER_UNKNOWN = "U";
        /**
         * The _VET codes hold the same letters as the plain ones, so
         * GENDER_MALE_VET.equals(GENDER_MALE) is true and a stored code reads the same under
         * either scheme. Only the label arrays differ between the two schemes.
         */
        public static final String GENDER_MALE_VET = "M";
        public static final String GENDER_FEMALE_VET = "F";
        /**
         * Index-aligned with GENDER_STRINGS. To turn code F into text, find its position here (1)
         * and read GENDER_STRINGS[1], the L_GENDER_F translation. The arrays are not compile-time
         * constants, and this array's length, 3, must equal GENDER_STRINGS.length so every code
         * has a label.
         */
        public static final String[] GENDER_CODES       = {"M", "F", "U"}; //  GENDER_MALE, GENDER_FEMALE, GENDER_UNKNOWN
        /**
         * Aligned with GENDER_STRINGS_VET the same way. Because the codes are identical, code U at
         * index 2 yields the L_GENDER_U text in both schemes.
         */
        public static final String[] GENDER_CODES_VET   = {"M", "F", "U"}; // GENDER_MALE_VET, GENDER_FEMALE_VET, GENDER_UNKNOWN
        /**
         * Three lookups in code order M, F, U, so GENDER_STRINGS[0] is the label for
         * GENDER_CODES[0], matching the example in the comment above.
         */
        public static final String[] GENDER_STRINGS     = {getResString(BUNDLE, "L_GENDER_M"),
                                                           getResString(BUNDLE, "L_GENDER_F"),
                                                           getResString(BUNDLE, "L_GENDER_U")};
        /**
         * Only the first two entries use _VET keys; the third reuses L_GENDER_U. The unknown label
         * is therefore the same in both arrays, and a translation change to that key affects both.
         */
        public static final String[] GENDER_STRINGS_VET = {getResString(BUNDLE, "L_GENDER_M_VET"),
                                                           getResString(BUNDLE, "L_GENDER_F_VET"),
                                                           getResString(BUNDLE, "L_GENDER_U")};


        /**
         * Eight single-letter codes, aligned by index with the eight MARITAL_STRINGS. Each label's
         * key ends in the letter at the same position: code D sits at index 5, and
         * MARITAL_STRINGS[5] is the L_MARITAL_D text. Because the key suffix matches the code, a
         * misalignment shows on reading.
         */
        public static final String[] MARITAL_CODES      = {"M", "S", "A",  "B",
            "C", "D", "W", "U"};
        /**
         * Must keep the same length and order as MARITAL_CODES. An extra or missing entry would
         * leave a code without a label, or pair every later code with the wrong text.
         */
        public static final String[] MARITAL_STRINGS    = {
            getResString(BUNDLE, "L_MARITAL_M"),
            getResString(BUNDLE, "L_MARITAL_S"),
            getResString(BUNDLE, "L_MARITAL_A"),
            getResString(BUNDLE, "L_MARITAL_B"),
            getResString(BUNDLE, "L_MARITAL_C"),
            getResString(BUNDLE, "L_MARITAL_D"),
            getResString(BUNDLE, "L_MARITAL_W"),
            getResString(BUNDLE, "L_MARITAL_U")};

        /**
         * Recall codes are not consecutive: 0, 1, 2 and then 4. Position and code coincide only
         * for the first three, so code 4 must be found by searching this array, where it sits at
         * index 3 and pairs with RECALL_STRINGS[3]. Using 4 directly as an index into the
         * four-element label array throws ArrayIndexOutOfBoundsException.
         */
        public static final int[]    RECALL_CODES      = {0, 1, 2, 4};
        /**
         * Index-aligned with RECALL_CODES: positions 0 to 3 hold the e-mail, SMS, mail and none
         * labels. Code 2 therefore gives L_RECALL_MAIL, and code 4 gives L_RECALL_NONE.
         */
        public static final String[] RECALL_STRINGS    = {
            getResString(BUNDLE, "L_RECALL_EMAIL"),
            getResString(BUNDLE, "L_RECALL_SMS"),
            getResString(BUNDLE, "L_RECALL_MAIL"),
            getResString(BUNDLE, "L_RECALL_NONE")};

        /**
         * Nine labels with no companion code array in this class. An entry's only identity here is
         * its position, from 0 (L_SPECIES_DOG) to 8 (L_SPECIES_OTHER). Inserting an entry would
         * shift every later position for any caller that keeps one.
         */
        public static final String[] SPECIES_STRINGS    = {
            getResString(BUNDLE, "L_SPECIES_DOG"),
            getResString(BUNDLE, "L_SPECIES_CAT"),
            getResString(BUNDLE, "L_SPECIES_EQUINE"),
            getResString(BUNDLE, "L_SPECIES_LEPORIDAE"),
            getResString(BUNDLE, "L_SPECIES_RODENT"),
            getResString(BUNDLE, "L_SPECIES_REPTILE"),
            getResString(BUNDLE, "L_SPECIES_EXOTIC"),
            getResString(BUNDLE, "L_SPECIES_BIRD"),
            getResString(BUNDLE, "L_SPECIES_OTHER")};
        /**
         * L_BREED and the labels after it are single fields, separate from SPECIES_STRINGS.
         * L_SPECIES is a label key of its own, not a member of that array.
         */
        public static final String L_BREED  =
            getResString(BUNDLE, "L_BREED");

        public static final String L_SPECIES  =
            getResString(BUNDLE, "L_SPECIES");
        public static final String L_OWNER  =
            getResString(BUNDLE, "L_OWNER");
        public static final String L_ANIMAL_NAME  =
            getResString(BUNDLE, "L_ANIMAL_NAME");
        public static final String L_NAME_AFFIX  =
            getResString(BUNDLE, "L_NAME_AFFIX");
        public static final String L_ANIMAL_ID  =
            getResString(BUNDLE, "L_ANIMAL_ID");



        public static final String L_REFRESH_DONE =
            getResString(BUNDLE, "L_REFRESH_DONE");
        public static final String MSG_REFRESH_DONE =
            getResString(BUNDLE, "MSG_REFRESH_DONE");
        public static final String MSG_FETCH_ALL =
            getResString(BUNDLE, "MSG_FETCH_ALL");
        public static final String MSG_NO_PATIENTS_FOUND =
            getResString(BUNDLE, "MSG_NO_PATIENTS_FOUND");

        /**
         * L_CREATE_VIRTUAL_SINGLE, _MULTIPLE and _PATIENT, with MSG_CREATE_VIRTUAL_PATIENT, are
         * four keys. L_ADD_VIRTUAL earlier is another, independent entry.
         */
        public static final String L_CREATE_VIRTUAL_SINGLE =
            getResString(BUNDLE, "L_CREATE_VIRTUAL_SINGLE");
        public static final String L_CREATE_VIRTUAL_MULTIPLE =
            getResString(BUNDLE, "L_CREATE_VIRTUAL_MULTIPLE");
        public static final String L_CREATE_VIRTUAL_PATIENT =
            getResString(BUNDLE, "L_CREATE_VIRTUAL_PATIENT");
        public static final String MSG_CREATE_VIRTUAL_PATIENT =
            getResString(BUNDLE, "MSG_CREATE_VIRTUAL_PATIENT");
        public static final String MSG_SELECT_PROVIDER =
            getResString(BUNDLE, "MSG_SELECT_PROVIDER");

        /**
         * The padding before the equals signs in this group is alignment only.
         * L_ASSIGNMENT_PATIENT_EXISTS and MSG_ASSIGNMENT_PATIENT_EXISTS below differ only by
         * prefix and are two separate entries.
         */
        public static final String L_ASSIGNMENT_REPLACE_PRIMARY  =
            getResString(BUNDLE, "L_ASSIGNMENT_REPLACE_PRIMARY");
        public static final String L_ASSIGNMENT_SECONDARY        =
            getResString(BUNDLE, "L_ASSIGNMENT_SECONDARY");
        public static final String MSG_PRIMARY_ASSIGNMENT_EXISTS =
            getResString(BUNDLE, "MSG_PRIMARY_ASSIGNMENT_EXISTS");
        public static final String MSG_NO_ASSIGNMENTS            =
            getResString(BUNDLE, "MSG_NO_ASSIGNMENTS");
        public static final String L_ASSIGNMENT_PATIENT_EXISTS   =
            getResString(BUNDLE, "L_ASSIGNMENT_PATIENT_EXISTS");

        public static final String MSG_ASSIGNMENT_PATIENT_EXISTS =
            getResString(BUNDLE, "MSG_ASSIGNMENT_PATIENT_EXISTS");
        public static final String L_ASSIGNMENT_PROVIDERS_BY_GROUP =
            getResString(BUNDLE, "L_ASSIGNMENT_PROVIDERS_BY_GROUP");
        public static final String L_ASSIGNMENT_EXPIRY_DATE      =
            getResString(BUNDLE, "L_ASSIGNMENT_EXPIRY_DATE");

        public static final String L_SEED_FOR_VIRTUAL_PATIENT =
            getResString(BUNDLE, "L_SEED_FOR_VIRTUAL_PATIENT");
        public static final String L_INCLUDE_PROVIDER_NAME =
            getResString(BUNDLE, "L_INCLUDE_PROVIDER_NAME");

        public static final String L_ASSIGNMENTS_FOR_PATIENT =
            getResString(BUNDLE, "L_ASSIGNMENTS_FOR_PATIENT");
        public static final String L_FIND_PATIENTS =
            getResString(BUNDLE, "L_FIND_PATIENTS");
        public static final String L_PLEASE_SPECIFY_CRITERIA =
            getResString(BUNDLE, "L_PLEASE_SPECIFY_CRITERIA");
        public static final String ERR_FAILED_TO_GET_ASSIGNMENTS =
            getResString(BUNDLE, "ERR_FAILED_TO_GET_ASSIGNMENTS");

        public static final String MSG_ANOTHER_INTRACAM_PROCESS =
            getResString(BUNDLE, "MSG_ANOTHER_INTRACAM_PROCESS");
        public static final String T_MULTIPLE_PROCESS =
            getResString(BUNDLE, "T_MULTIPLE_PROCESS");

        /**
         * The L_ONLINE_ keys are fetched at class load along with everything else, not when they
         * are first displayed, so sessions that never show them still pay for their lookups.
         */
        public static final String L_ONLINE_ACCOUNT_GB =
            getResString(BUNDLE, "L_ONLINE_ACCOUNT_GB");
        public static final String L_ONLINE_USER =
            getResString(BUNDLE, "L_ONLINE_USER");
        public static final String L_ONLINE_TAB =
            getResString(BUNDLE, "L_ONLINE_TAB");
        public static final String L_ONLINE_USERPW =
            getResString(BUNDLE, "L_ONLINE_USERPW");
        public static final String L_ONLINE_SUBSCRIPTION =
            getResString(BUNDLE, "L_ONLINE_SUBSCRIPTION");
        public static final String L_ONLINE_SUBSCRIPTION_GB =
            getResString(BUNDLE, "L_ONLINE_SUBSCRIPTION_GB");
        public static final String L_ONLINE_CB_OTHER_ACC =
            getResString(BUNDLE, "L_ONLINE_CB_OTHER_ACC");
        public static final String L_ONLINE_SUBSCR_USER =
            getResString(BUNDLE, "L_ONLINE_SUBSCR_USER");
        public static final String L_ONLINE_VERIFY =
            getResString(BUNDLE, "L_ONLINE_VERIFY");

        /**
         * L_ONLINE_DESCRIPTION1 and 2 are two separate entries; how they are combined is left to
         * the display code.
         */
        public static final String L_ONLINE_DESCRIPTION1 =
            getResString(BUNDLE, "L_ONLINE_DESCRIPTION1");
        public static final String L_ONLINE_DESCRIPTION2 =
            getResString(BUNDLE, "L_ONLINE_DESCRIPTION2");
        public static final String L_ONLINE_LOGIN_CREDENTIALS =
            getResString(BUNDLE, "L_ONLINE_LOGIN_CREDENTIALS");

        public static final String L_ONLINE_SHOP_LINK =
            getResString(BUNDLE, "L_ONLINE_SHOP_LINK");


        public static final String L_CLOUD_MANAGEMENT =
            getResString(BUNDLE, "L_CLOUD_MANAGEMENT");

        public static final String L_DDX_DIALOG =
            getResString(BUNDLE, "L_DDX_DIALOG");
        public static final String L_DDX_TAB =
            getResString(BUNDLE, "L_DDX_TAB");


        /**
         * T_PATIENT_ID_MISMATCH and T_PATIENT_ID_CONFLICT, with the L_CONFLICTING, L_USE_ and
         * L_GIVE_ keys below, are independent strings. No option list or array binds them, so each
         * choice label is referenced by its field name wherever it is used.
         */
        public static final String T_PATIENT_ID_MISMATCH =
            getResString(BUNDLE, "T_PATIENT_ID_MISMATCH");
        public static final String T_PATIENT_ID_CONFLICT =
            getResString(BUNDLE, "T_PATIENT_ID_CONFLICT");

        public static final String L_CONFLICTING_PATIENT =
            getResString(BUNDLE, "L_CONFLICTING_PATIENT");
        public static final String L_PATIENT_INFO_IN_DATABASE =
            getResString(BUNDLE, "L_PATIENT_INFO_IN_DATABASE");
        public static final String L_CONFLICTING =
            getResString(BUNDLE, "L_CONFLICTING");
        public static final String L_CONFLICTING_ID =
            getResString(BUNDLE, "L_CONFLICTING_ID");

        public static final String L_SOLUTION =
            getResString(BUNDLE, "L_SOLUTION");
        public static final String L_NEW =
            getResString(BUNDLE, "L_NEW");
        public static final String L_USE_EXISTING_PATIENT_ID =
            getResString(BUNDLE, "L_USE_EXISTING_PATIENT_ID");
        public static final String L_GIVE_NEW_PATIENT_ID =
            getResString(BUNDLE, "L_GIVE_NEW_PATIENT_ID");
        public static final String L_UPDATE_DATABASE_WITH_NEW_PATIENT_INFO =
            getResString(BUNDLE, "L_UPDATE_DATABASE_WITH_NEW_PATIENT_INFO");
        public static final String L_CREATE_NEW_PATIENT_WITH_NEW_ID =
            getResString(BUNDLE, "L_CREATE_NEW_PATIENT_WITH_NEW_ID");
        public static final String L_USE_EXISTING_PATIENT =
            getResString(BUNDLE, "L_USE_EXISTING_PATIENT");

        public static final String MSG_NEW_PATIENT_ID_REQUIRED =
            getResString(BUNDLE, "MSG_NEW_PATIENT_ID_REQUIRED");
        public static final String MSG_USE_EXISTING_PERSON =
            getResString(BUNDLE, "MSG_USE_EXISTING_PERSON");
        public static final String MSG_MISMATCH_HELP =
            getResString(BUNDLE, "MSG_MISMATCH_HELP");

        public static final String L_AGREEMENT_STATEMENT =
            getResString(BUNDLE, "L_AGREEMENT_STATEMENT");
        public static final String L_PRIVACY_POLICY =
            getResString(BUNDLE, "L_PRIVACY_POLICY");
        public static final String L_TERMS_OF_USE =
            getResString(BUNDLE, "L_TERMS_OF_USE");
        public static final String L_INTERNET_ACTIVATION_LABEL =
            getResString(BUNDLE, "L_INTERNET_ACTIVATION_LABEL");
        public static final String L_MANUAL_ACTIVATION_LABEL =
            getResString(BUNDLE, "L_MANUAL_ACTIVATION_LABEL");
        /**
         * The numbered _DESCRIPTION_1 to _3 keys for activation, manual activation and
         * deactivation are separate lookups. The number is part of the key text, not a computed
         * index.
         */
        public static final String L_ACTIVATION_DESCRIPTION_1 =
            getResString(BUNDLE, "L_ACTIVATION_DESCRIPTION_1");
        public static final String L_ACTIVATION_DESCRIPTION_2 =
            getResString(BUNDLE, "L_ACTIVATION_DESCRIPTION_2");
        public static final String L_MANUAL_ACTIVATION_DESCRIPTION_1 =
            getResString(BUNDLE, "L_MANUAL_ACTIVATION_DESCRIPTION_1");
        public static final String L_MANUAL_ACTIVATION_DESCRIPTION_2 =
            getResString(BUNDLE, "L_MANUAL_ACTIVATION_DESCRIPTION_2");
        public static final String L_MANUAL_ACTIVATION_DESCRIPTION_3 =
            getResString(BUNDLE, "L_MANUAL_ACTIVATION_DESCRIPTION_3");
        public static final String L_DEACTIVATION_ARE_YOU_SURE =
            getResString(BUNDLE, "L_DEACTIVATION_ARE_YOU_SURE");
        public static final String L_DEACTIVATION_LABEL =
            getResString(BUNDLE, "L_DEACTIVATION_LABEL");
        public static final String L_DEACTIVATION_DESCRIPTION_1 =
            getResString(BUNDLE, "L_DEACTIVATION_DESCRIPTION_1");
        public static final String L_DEACTIVATION_DESCRIPTION_2 =
            getResString(BUNDLE, "L_DEACTIVATION_DESCRIPTION_2");
        public static final String L_DEACTIVATION_DESCRIPTION_3 =
            getResString(BUNDLE, "L_DEACTIVATION_DESCRIPTION_3");

        public static final String L_ACTIVATION_TIMES_LEFT =
            getResString(BUNDLE, "L_ACTIVATION_TIMES_LEFT");

        /**
         * MSG_..._LICENSE_1 and _2 follow the same numbered-pair pattern. Their key strings embed
         * a product name exactly as written and must match the data character for character.
         */
        public static final String MSG_ROMEXIS_UPDATE_LICENSE_1 =
            getResString(BUNDLE, "MSG_ROMEXIS_UPDATE_LICENSE_1");
        public static final String MSG_ROMEXIS_UPDATE_LICENSE_2 =
            getResString(BUNDLE, "MSG_ROMEXIS_UPDATE_LICENSE_2");
        public static final String L_ROMEXIS_WELCOME = getResString(BUNDLE, "L_ROMEXIS_WELCOME");
        public static final String L_ROMEXIS_INFO =
                getResString(BUNDLE, "L_ROMEXIS_INFO");
        public static final String L_SMILE_DESIGN_WELCOME =
                getResString(BUNDLE, "L_SMILE_DESIGN_WELCOME");
        public static final String L_SMILE_DESIGN_INFO =
                getResString(BUNDLE, "L_SMILE_DESIGN_INFO");
        public static final String L_SMILE_DESIGN_READ_QUICK_GUIDE =
                getResString(BUNDLE, "L_SMILE_DESIGN_READ_QUICK_GUIDE");
        public static final String L_SMILE_DESIGN_WATCH_TUTORIAL_VIDEO =
                getResString(BUNDLE, "L_SMILE_DESIGN_WATCH_TUTORIAL_VIDEO");
        /**
         * The expiry and reminder messages are plain strings too. No day count or date is inserted
         * here, since getResString is given nothing but the key.
         */
        public static final String MSG_FEATURES_ABOUT_TO_EXPIRE =
                getResString(BUNDLE, "MSG_FEATURES_ABOUT_TO_EXPIRE");
        public static final String MSG_LICENSE_EXPIRED =
                getResString(BUNDLE, "MSG_LICENSE_EXPIRED");
        public static final String MSG_LICENSE_NOT_VALID_WITH_CURRENT_VERSION =
                getResString(BUNDLE, "MSG_LICENSE_NOT_VALID_WITH_CURRENT_VERSION");
        public static final String MSG_REMIND_AGAIN_IN_WEEK =
                getResString(BUNDLE, "MSG_REMIND_AGAIN_IN_WEEK");
        public static final String MSG_ROMEXIS_LIC_DAYS_LEFT =
                getResString(BUNDLE, "MSG_ROMEXIS_LIC_DAYS_LEFT");
        public static final String L_SELECT_LICENSE_FILE =
                getResString(BUNDLE, "L_SELECT_LICENSE_FILE");
        public static final String L_ROMEXIS_LICENSE_FILE =
                getResString(BUNDLE, "L_ROMEXIS_LICENSE_FILE");
        public static final String L_LICENSE_INSTALLED =
                getResString(BUNDLE, "L_LICENSE_INSTALLED");
        public static final String L_LICENSE_INSTALLED_2 =
                getResString(BUNDLE, "L_LICENSE_INSTALLED_2");
        public static final String L_ACTIVATE_LATER =
                getResString(BUNDLE, "L_ACTIVATE_LATER");
        public static final String L_ACTIVATE_NOW =
                getResString(BUNDLE, "L_ACTIVATE_NOW");
        public static final String L_BUY =
                getResString(BUNDLE, "L_BUY");
        public static final String L_CONTINUE_TRIAL =
                getResString(BUNDLE, "L_CONTINUE_TRIAL");
        /**
         * L_COPY_TO_CLIPBOARD and L_PASTE_FROM_CLIPBOARD are label texts only; this class performs
         * no clipboard access.
         */
        public static final String L_COPY_TO_CLIPBOARD =
                getResString(BUNDLE, "L_COPY_TO_CLIPBOARD");
        public static final String L_DAYS_REMAINING =
                getResString(BUNDLE, "L_DAYS_REMAINING");
        public static final String L_DEACTIVATE =
                getResString(BUNDLE, "L_DEACTIVATE");
        public static final String L_INSTALL_LICENSE =
                getResString(BUNDLE, "L_INSTALL_LICENSE");
        public static final String MSG_CONTINUE_INSTALLING_LICENSE =
                getResString(BUNDLE, "MSG_CONTINUE_INSTALLING_LICENSE");
        public static final String L_INVALID_FIELD =
                getResString(BUNDLE, "L_INVALID_FIELD");
        public static final String L_OPEN_ACTIVATION_URL =
                getResString(BUNDLE, "L_OPEN_ACTIVATION_URL");
        public static final String L_PASTE_FROM_CLIPBOARD =
                getResString(BUNDLE, "L_PASTE_FROM_CLIPBOARD");
        public static final String L_ROMEXIS_LICENSED_TO =
                getResString(BUNDLE, "L_ROMEXIS_LICENSED_TO");
        public static final String MSG_ACTIVATION_FAILED =
                getResString(BUNDLE, "MSG_ACTIVATION_FAILED");
        public static final String MSG_ACTIVATION_SUCCESSFUL =
                getResString(BUNDLE, "MSG_ACTIVATION_SUCCESSFUL");
        public static final String MSG_DEACTIVATION_FAILED =
                getResString(BUNDLE, "MSG_DEACTIVATION_FAILED");
        public static final String MSG_DEACTIVATION_SUCCESSFUL =
                getResString(BUNDLE, "MSG_DEACTIVATION_SUCCESSFUL");
        public static final String MSG_MANUAL_ACTIVATION_FAILED =
                getResString(BUNDLE, "MSG_MANUAL_ACTIVATION_FAILED");
        public static final String MSG_ROMEXIS_WILL_CLOSE =
                getResString(BUNDLE, "MSG_ROMEXIS_WILL_CLOSE");
        public static final String MSG_LICENSE_NO_LONGER_VALID =
                getResString(BUNDLE, "MSG_LICENSE_NO_LONGER_VALID");
        public static final String MSG_LICENSE_NOT_FOUND_ON_SERVER =
                getResString(BUNDLE, "MSG_LICENSE_NOT_FOUND_ON_SERVER");
        /**
         * The ERR_ keys are looked up exactly like the L_ and MSG_ ones. Both ERR_ and E_ prefixes
         * are in use in this class, so searching the data for one prefix alone misses the other.
         */
        public static final String ERR_KEY_TOO_SHORT =
                getResString(BUNDLE, "ERR_KEY_TOO_SHORT");
        public static final String ERR_LICENSE_IN_USE =
                getResString(BUNDLE, "ERR_LICENSE_IN_USE");
        public static final String ERR_OLD_LICENSE_1 =
                getResString(BUNDLE, "ERR_OLD_LICENSE_1");
        public static final String ERR_OLD_LICENSE_2 =
                getResString(BUNDLE, "ERR_OLD_LICENSE_2");
        public static final String ERR_OPENING_WEBPAGE =
                getResString(BUNDLE, "ERR_OPENING_WEBPAGE");
        public static final String ERR_INSERT_LICENSE =
                getResString(BUNDLE, "ERR_INSERT_LICENSE");
        public static final String L_PATIENT_RELATED_TASKS =
            getResString(BUNDLE, "L_PATIENT_RELATED_TASKS");
        public static final String L_SEARCH_PATIENTS =
            getResString(BUNDLE, "L_SEARCH_PATIENTS");
        public static final String L_SEARCH_OR_ADD_PATIENTS =
            getResString(BUNDLE, "L_SEARCH_OR_ADD_PATIENTS");
        public static final String L_SELECT_OR_ADD_PATIENT_INFO=
            getResString(BUNDLE, "L_SELECT_OR_ADD_PATIENT_INFO");
        public static final String L_SELECT_OR_ADD_PATIENT_INFO2=
            getResString(BUNDLE, "L_SELECT_OR_ADD_PATIENT_INFO2");
        /**
         * The T_ titles from T_SEARCH_PATIENTS through T_CLOUD_MANAGEMENT parallel earlier L_
         * labels such as L_CLOUD_MANAGEMENT. They are separate keys with their own translations.
         */
        public static final String T_SEARCH_PATIENTS =
            getResString(BUNDLE, "T_SEARCH_PATIENTS");
        public static final String T_DICOM_WORKLIST =
            getResString(BUNDLE, "T_DICOM_WORKLIST");
        public static final String T_DICOM_QR =
            getResString(BUNDLE, "T_DICOM_QR");
        public static final String T_FIND_BY_IMAGE =
            getResString(BUNDLE, "T_FIND_BY_IMAGE");
        public static final String T_CLOUD_MANAGEMENT =
            getResString(BUNDLE, "T_CLOUD_MANAGEMENT");
        public static final String L_RESULTS =
            getResString(BUNDLE, "L_RESULTS");
        public static final String T_COMMENT_OR_DIAGNOSIS =
            getResString(BUNDLE, "T_COMMENT_OR_DIAGNOSIS");
        public static final String L_RECENTLY_OPENED =
            getResString(BUNDLE, "L_RECENTLY_OPENED");
        public static final String T_TYPE_IN_ID_OR_NAME =
            getResString(BUNDLE, "T_TYPE_IN_ID_OR_NAME");
        /**
         * The L_OPENIN_ and L_GO_TO_ keys name the same modules in two phrasings. Each phrasing is
         * its own entry, so renaming a module in the interface means updating both.
         */
        public static final String L_START_SMILEDESIGN =
            getResString(BUNDLE, "L_START_SMILEDESIGN");
        public static final String L_OPENIN_SMILEDESIGN =
            getResString(BUNDLE, "L_OPENIN_SMILEDESIGN");
        public static final String L_OPENIN_2DMODULE =
            getResString(BUNDLE, "L_OPENIN_2DMODULE");
        public static final String L_OPENIN_CADCAM =
            getResString(BUNDLE, "L_OPENIN_CADCAM");
        public static final String L_OPENIN_3DMODULE =
            getResString(BUNDLE, "L_OPENIN_3DMODULE");
        public static final String L_GO_TO_SMILEDESIGN =
            getResString(BUNDLE, "L_GO_TO_SMILEDESIGN");
        public static final String L_GO_TO_2D_IMAGING =
            getResString(BUNDLE, "L_GO_TO_2D_IMAGING");
        public static final String L_GO_TO_3D_IMAGING =
            getResString(BUNDLE, "L_GO_TO_3D_IMAGING");
        public static final String L_GO_TO_CADCAM =
            getResString(BUNDLE, "L_GO_TO_CADCAM");
        public static final String L_PATIENT_PHOTO =
            getResString(BUNDLE, "L_PATIENT_PHOTO");
        public static final String L_NEXT_STEPS =
            getResString(BUNDLE, "L_NEXT_STEPS");
        public static final String T_PATIENTS_PERSONAL_INFORMATION =
            getResString(BUNDLE, "T_PATIENTS_PERSONAL_INFORMATION");
        public static final String T_PATIENTS_CONTACT_INFORMATION =
            getResString(BUNDLE, "T_PATIENTS_CONTACT_INFORMATION");
        public static final String T_PATIENTS_ID_PHOTO =
            getResString(BUNDLE, "T_PATIENTS_ID_PHOTO");
        public static final String T_CHOOSE_NEXT_STEP =
            getResString(BUNDLE, "T_CHOOSE_NEXT_STEP");
        public static final String T_PATIENTS_COMMENTS =
            getResString(BUNDLE, "T_PATIENTS_COMMENTS");


        /**
         * Indentation switches between tabs and spaces from here on. This has no effect on the
         * code; initialization order still follows the order of the lines.
         */
        public static final String L_CURRENTLY_LOGGED_IN =getResString(BUNDLE, "L_CURRENTLY_LOGGED_IN");
	public static final String L_LOGGED_NONE = getResString(BUNDLE, "L_LOGGED_NONE");
	public static final String L_DROP_CLIENT =getResString(BUNDLE, "L_DROP_CLIENT");
        public static final String L_EXPIRY_DATE =getResString(BUNDLE, "L_EXPIRY_DATE");
        public static final String L_LICENSED_FEATURE =getResString(BUNDLE, "L_LICENSED_FEATURE");
        public static final String L_NUMBER_USERS =getResString(BUNDLE, "L_NUMBER_USERS");
        public static final String L_USER_INFORMATION =getResString(BUNDLE, "L_USER_INFORMATION");
        public static final String L_WAITING_CASE_INFO =getResString(BUNDLE, "L_WAITING_CASE_INFO");
        public static final String L_DROP_PMB_PORTS =getResString(BUNDLE, "L_DROP_PMB_PORTS");
        public static final String L_PMB_USER_INFORMATION=getResString(BUNDLE, "L_PMB_USER_INFORMATION");
        public static final String L_PMB_USER_INFORMATION_DIALOG=getResString(BUNDLE, "L_PMB_USER_INFORMATION_DIALOG");
        public static final String MSG_ACTION_CAN_BE_PERFORMED_BY_ADMINISTRATOR =getResString(BUNDLE, "MSG_ACTION_CAN_BE_PERFORMED_BY_ADMINISTRATOR");
        public static final String MSG_CANNOT_DROP_CURRENT_CLIENT =getResString(BUNDLE, "MSG_CANNOT_DROP_CURRENT_CLIENT");
        public static final String MSG_DROP_CLIENT_WARNING =getResString(BUNDLE, "MSG_DROP_CLIENT_WARNING");
        public static final String MSG_DROPPING_CLIENT_FAILED =getResString(BUNDLE, "MSG_DROPPING_CLIENT_FAILED");
        public static final String MSG_THIS_CLIENT_HAS_BEEN_DROPPED =getResString(BUNDLE, "MSG_THIS_CLIENT_HAS_BEEN_DROPPED");
        /**
         * The FEATURE_ values in this group come from the bundle and are translated names. They
         * depend on the bundle obtained at class load, unlike the four literal FEATURE_ strings
         * after this group.
         */
        public static final String FEATURE_2D_IMPLANT_MODULE = getResString(BUNDLE, "FEATURE_2D_IMPLANT_MODULE");
        public static final String FEATURE_3D_IMPLANT_MODULE = getResString(BUNDLE, "FEATURE_3D_IMPLANT_MODULE");
        public static final String FEATURE_3D_PROFACE_MODULE = getResString(BUNDLE, "FEATURE_3D_PROFACE_MODULE");
        public static final String FEATURE_3D_SUPERIMPOSE_MODULE = getResString(BUNDLE, "FEATURE_3D_SUPERIMPOSE_MODULE");
        public static final String FEATURE_3D_TMJ_MODULE = getResString(BUNDLE, "FEATURE_3D_TMJ_MODULE");
        public static final String FEATURE_3D_TOOTH_SEGMENTATION = getResString(BUNDLE, "FEATURE_3D_TOOTH_SEGMENTATION");
        public static final String FEATURE_4D_JAW_MOTION_MODULE = getResString(BUNDLE, "FEATURE_4D_JAW_MOTION_MODULE");
        public static final String FEATURE_CADCAM_IMPORT_FOR_MILLING = getResString(BUNDLE, "FEATURE_CADCAM_IMPORT_FOR_MILLING");
        public static final String FEATURE_CEPH_MODULE = getResString(BUNDLE, "FEATURE_CEPH_MODULE");
        public static final String FEATURE_CLINIC_MODULE = getResString(BUNDLE, "FEATURE_CLINIC_MODULE");
        public static final String FEATURE_DICOM_PRINT = getResString(BUNDLE, "FEATURE_DICOM_PRINT");
        public static final String FEATURE_DICOM_FULL = getResString(BUNDLE, "FEATURE_DICOM_FULL");
        public static final String FEATURE_DICOM_PACS = getResString(BUNDLE, "FEATURE_DICOM_PACS");
        public static final String FEATURE_DICOM_QR_SCP = getResString(BUNDLE, "FEATURE_DICOM_QR_SCP");
        public static final String FEATURE_IMPLANT_GUIDE = getResString(BUNDLE, "FEATURE_IMPLANT_GUIDE");
        public static final String FEATURE_PLANCAD_EASY_DESIGN = getResString(BUNDLE, "FEATURE_PLANCAD_EASY_DESIGN");
        public static final String FEATURE_PLANCAD_EASY_SCAN = getResString(BUNDLE, "FEATURE_PLANCAD_EASY_SCAN");
        public static final String FEATURE_TALTALOR_ROMEXIS_2D = getResString(BUNDLE, "FEATURE_TALTALOR_ROMEXIS_2D");
        public static final String FEATURE_TALTALOR_ROMEXIS_3D = getResString(BUNDLE, "FEATURE_TALTALOR_ROMEXIS_3D");
        public static final String FEATURE_RADIOLOGY_INTERPRETATION_MODULE = getResString(BUNDLE, "FEATURE_RADIOLOGY_INTERPRETATION_MODULE");
        public static final String FEATURE_SMILEDESIGN_MODULE = getResString(BUNDLE, "FEATURE_SMILEDESIGN_MODULE");
        public static final String FEATURE_SMILEDESIGN_STANDALONE = getResString(BUNDLE, "FEATURE_SMILEDESIGN_STANDALONE");
        public static final String FEATURE_SURGERY_MODULE = getResString(BUNDLE, "FEATURE_SURGERY_MODULE");
        public static final String FEATURE_3DCEPH_MODULE = getResString(BUNDLE, "FEATURE_3DCEPH_MODULE");
        public static final String FEATURE_LABAPP_STANDALONE = getResString(BUNDLE, "FEATURE_LABAPP_STANDALONE");
	/**
	 * FEATURE_CADCAM is the last feature name fetched from the bundle; the four after it are fixed
	 * text.
	 */
	public static final String FEATURE_CADCAM = getResString(BUNDLE, "FEATURE_CADCAM");

        /**
         * Plain string literals, not bundle lookups: they are the same in every locale and, as
         * compile-time constants, are copied into the classes that reference them. Equality tests
         * against these never depend on translation data, whereas tests against the localized
         * FEATURE_ fields above would.
         */
        public static final String FEATURE_SMART = "Romexis Smart";
        public static final String FEATURE_SMART_TRIAL = "Romexis Smart Trial";
        public static final String FEATURE_SMART_RND = "Romexis Smart RND";
        public static final String FEATURE_ORTHO_SIMULATOR = "Romexis Ortho Simulator";

	/**
	 * The merge keys from L_ATTRIBUTES_TO_BE_MATCHED_ON through
	 * T_PATIENT_MERGE_SIMPLE_SEARCH_BUTTON are independent strings, fetched in this order during
	 * the same pass as all the others.
	 */
	public static final String L_ATTRIBUTES_TO_BE_MATCHED_ON = getResString(BUNDLE, "L_ATTRIBUTES_TO_BE_MATCHED_ON");
	public static final String L_AVAILABLE_ATTRIBUTES = getResString(BUNDLE, "L_AVAILABLE_ATTRIBUTES");
	public static final String L_SEARCH_FIELDS_LEFT = getResString(BUNDLE, "L_SEARCH_FIELDS_LEFT");
	public static final String L_SEARCH_FIELDS_RIGHT = getResString(BUNDLE, "L_SEARCH_FIELDS_RIGHT");
	public static final String L_MERGE_SELECT = getResString(BUNDLE, "L_MERGE_SELECT");
	public static final String L_MERGE_TARGET = getResString(BUNDLE, "L_MERGE_TARGET");
	public static final String MSG_NO_ATTRIBUTES_SELECTED = getResString(BUNDLE, "MSG_NO_ATTRIBUTES_SELECTED");
	public static final String MSG_NO_TARGET_PATIENT_SELECTED = getResString(BUNDLE, "MSG_NO_TARGET_PATIENT_SELECTED");
	public static final String MSG_TARGET_PATIENT_IS_NOT_SELECTED_FOR_MERGE = getResString(BUNDLE, "MSG_TARGET_PATIENT_IS_NOT_SELECTED_FOR_MERGE");
	public static final String MSG_TOO_MANY_GROUPS_SELECTED = getResString(BUNDLE, "MSG_TOO_MANY_GROUPS_SELECTED");
	public static final String MSG_TOO_FEW_PATIENTS_SELECTED = getResString(BUNDLE, "MSG_TOO_FEW_PATIENTS_SELECTED");
	public static final String MSG_PATIENT_MERGE_ARE_YOU_SURE = getResString(BUNDLE, "MSG_PATIENT_MERGE_ARE_YOU_SURE");
	public static final String MSG_PATIENT_MERGING_FINISHED = getResString(BUNDLE, "MSG_PATIENT_MERGING_FINISHED");
        public static final String T_PATIENT_MERGE = getResString(BUNDLE, "T_PATIENT_MERGE");
	public static final String T_PATIENT_MERGE_GROUP_SEARCH =getResString(BUNDLE, "T_PATIENT_MERGE_GROUP_SEARCH");
	public static final String T_PATIENT_MERGE_PATIENT_SEARCH = getResString(BUNDLE, "T_PATIENT_MERGE_PATIENT_SEARCH");
	public static final String T_PATIENT_MERGE_SEARCH_BUTTON = getResString(BUNDLE, "T_PATIENT_MERGE_SEARCH_BUTTON");
	public static final String T_PATIENT_MERGE_SIMPLE_SEARCH_BUTTON = getResString(BUNDLE, "T_PATIENT_MERGE_SIMPLE_SEARCH_BUTTON");

	/**
	 * The L_PLATFORM_ entries are display texts only; nothing in this class detects or compares
	 * the running platform.
	 */
	public static final String L_PLATFORM = getResString(BUNDLE, "L_PLATFORM");
	public static final String L_PLATFORM_ALL_PLATFORMS = getResString(BUNDLE, "L_PLATFORM_ALL_PLATFORMS");
	public static final String L_PLATFORM_MAC_OS_X = getResString(BUNDLE, "L_PLATFORM_MAC_OS_X");
	public static final String L_PLATFORM_WINDOWS_64_BIT = getResString(BUNDLE, "L_PLATFORM_WINDOWS_64_BIT");
	public static final String L_LICENSE_UPDATED = getResString(BUNDLE, "L_LICENSE_UPDATED");
	public static final String L_TALTALOR_ONLINE_WEBSITE = getResString(BUNDLE, "L_TALTALOR_ONLINE_WEBSITE");
	public static final String L_PROXY_HOST = getResString(BUNDLE, "L_PROXY_HOST");
	public static final String L_PROXY_PORT = getResString(BUNDLE, "L_PROXY_PORT");
	public static final String L_REMEMBER_ME = getResString(BUNDLE, "L_REMEMBER_ME");
	public static final String L_SAVE_CREDENTIALS = getResString(BUNDLE, "L_SAVE_CREDENTIALS");
	public static final String L_SAVE_PASSWORD = getResString(BUNDLE, "L_SAVE_PASSWORD");
	public static final String L_LOGIN_AT_STARTUP = getResString(BUNDLE, "L_LOGIN_AT_STARTUP");
	/**
	 * The key shares the field's exact spelling. The quoted literal must match the properties data
	 * character for character, so editing it in only one place makes the lookup miss its entry.
	 */
	public static final String ERR_ERROR_ENCONTERED_WHILE_PERFORMING_OPERATION = getResString(BUNDLE, "ERR_ERROR_ENCONTERED_WHILE_PERFORMING_OPERATION");
	public static final String ERR_DEVICE_IDENTIFIERS = getResString(BUNDLE, "ERR_DEVICE_IDENTIFIERS");
	public static final String ERR_CURRENT_ROMEXIS_VERSION_NOT_SUPPORTED = getResString(BUNDLE, "ERR_CURRENT_ROMEXIS_VERSION_NOT_SUPPORTED");
	public static final String ERR_CURRENT_ROMEXIS_VERSION_NOT_SUPPORTED2 = getResString(BUNDLE, "ERR_CURRENT_ROMEXIS_VERSION_NOT_SUPPORTED2");
	public static final String ERR_MAXIMUM_NUMBER_OF_DEVICES_REACHED = getResString(BUNDLE, "ERR_MAXIMUM_NUMBER_OF_DEVICES_REACHED");
	public static final String ERR_CONTACT_SMILESUPPORT = getResString(BUNDLE, "ERR_CONTACT_SMILESUPPORT");
	public static final String ERR_NO_ACTIVE_LICENSE_FOUND = getResString(BUNDLE, "ERR_NO_ACTIVE_LICENSE_FOUND");
	public static final String ERR_UNKNOWN_LICENSE_STATUS = getResString(BUNDLE, "ERR_UNKNOWN_LICENSE_STATUS");
	public static final String ERR_ORDER_PERIOD_ENDED = getResString(BUNDLE, "ERR_ORDER_PERIOD_ENDED");
	public static final String ERR_TRIAL_ALREADY_USED_ON_THIS_DEVICE = getResString(BUNDLE, "ERR_TRIAL_ALREADY_USED_ON_THIS_DEVICE");

	/**
	 * The MSG_GRACE_ keys and the login-required messages are separate entries. No remaining-days
	 * count is part of any of them in this class.
	 */
	public static final String MSG_CHECK_INTERNET_CONNECTION = getResString(BUNDLE, "MSG_CHECK_INTERNET_CONNECTION");
	public static final String MSG_GRACE_DAYS_REMAINING = getResString(BUNDLE, "MSG_GRACE_DAYS_REMAINING");
	public static final String MSG_GRACE_PERIOD_ENDED = getResString(BUNDLE, "MSG_GRACE_PERIOD_ENDED");
	public static final String MSG_GRACE_PERIOD_REMAINING = getResString(BUNDLE, "MSG_GRACE_PERIOD_REMAINING");
	public static final String MSG_LOGIN_REQUIRED_TO_RESET_GRACE = getResString(BUNDLE, "MSG_LOGIN_REQUIRED_TO_RESET_GRACE");
	public static final String MSG_LOGIN_REQUIRED = getResString(BUNDLE, "MSG_LOGIN_REQUIRED");

	public static final String MSG_ONLINE_LICENSE_INFO = getResString(BUNDLE, "MSG_ONLINE_LICENSE_INFO");
	public static final String MSG_ONLINE_INSTALL_LICENSE = getResString(BUNDLE, "MSG_ONLINE_INSTALL_LICENSE");
	public static final String MSG_ONLINE_INSTALL_LICENSE_2 = getResString(BUNDLE, "MSG_ONLINE_INSTALL_LICENSE_2");
	public static final String L_INFO_INSTALL_LICENSE = getResString(BUNDLE, "L_INFO_INSTALL_LICENSE");
	public static final String  L_INFO_ONLINE_LICENSE = getResString(BUNDLE, "L_INFO_ONLINE_LICENSE");
	public static final String  L_INFO_ACTIVE_SUBSCRIPTION_TO_PRODUCT_REQUIRED = getResString(BUNDLE, "L_INFO_ACTIVE_SUBSCRIPTION_TO_PRODUCT_REQUIRED");
	/**
	 * L_CD_BURN_FASTEST_SPEED and L_CD_BURN_SLOWEST_SPEED are labels only; no speed value is
	 * attached to them here.
	 */
	public static final String L_CD_BURN_FASTEST_SPEED = getResString(BUNDLE, "L_CD_BURN_FASTEST_SPEED");
	public static final String L_CD_BURN_SLOWEST_SPEED = getResString(BUNDLE, "L_CD_BURN_SLOWEST_SPEED");
	public static final String E_TOO_MANY_PATIENTS = getResString(BUNDLE, "E_TOO_MANY_PATIENTS");
	public static final String MSG_LIC_SUBSCRIPTION_IN_USE = getResString(BUNDLE, "MSG_LIC_SUBSCRIPTION_IN_USE");
	public static final String Q_LIC_WANT_TO_CHANGE_WORKSTATION = getResString(BUNDLE, "Q_LIC_WANT_TO_CHANGE_WORKSTATION");
	public static final String MSG_LIC_WANT_TO_CHANGE_WORKSTATION_NOTE = getResString(BUNDLE, "MSG_LIC_WANT_TO_CHANGE_WORKSTATION_NOTE");
	public static final String E_LIC_RELEASE_FAILED = getResString(BUNDLE, "E_LIC_RELEASE_FAILED");


	public static final String L_LICENSE_ID = getResString(BUNDLE, "L_LICENSE_ID");
	public static final String L_LICENSE_SERIAL = getResString(BUNDLE, "L_LICENSE_SERIAL");

        public static final String L_NO_IMAGES = getResString(BUNDLE, "L_NO_IMAGES");

        /**
         * The report-editor keys start here and run down to L_OVERLAY. Like the rest, they are
         * resolved together during class initialization.
         */
        public static final String MSG_WRITING_REPORTS_FILE_FAILED = getResString(BUNDLE, "MSG_WRITING_REPORTS_FILE_FAILED");
        public static final String MSG_DICOM_MEDIA_IN_FILE_NOT_SUPPORTED = getResString(BUNDLE, "MSG_DICOM_MEDIA_IN_FILE_NOT_SUPPORTED");
        public static final String E_COULD_NOT_OPEN_FILE = getResString(BUNDLE, "E_COULD_NOT_OPEN_FILE");
        public static final String L_REPORT_NAME = getResString(BUNDLE, "L_REPORT_NAME");
        public static final String L_LIST_OF_REPORTS = getResString(BUNDLE, "L_LIST_OF_REPORTS");
        public static final String L_COPY = getResString(BUNDLE, "L_COPY");
        public static final String L_MOVE_UP = getResString(BUNDLE, "L_MOVE_UP");
        public static final String L_MOVE_DOWN = getResString(BUNDLE, "L_MOVE_DOWN");
        public static final String L_PRINT_OPTIONS = getResString(BUNDLE, "L_PRINT_OPTIONS");
        public static final String L_REPORT_DESCRIPTION_FOR = getResString(BUNDLE, "L_REPORT_DESCRIPTION_FOR");
        public static final String L_PRINT_REPORT_PARAMETERS = getResString(BUNDLE, "L_PRINT_REPORT_PARAMETERS");
        public static final String L_PRINT_REPORT_SUMMARY = getResString(BUNDLE, "L_PRINT_REPORT_SUMMARY");
        public static final String L_AVAILABLE_FOR_GROUPS = getResString(BUNDLE, "L_AVAILABLE_FOR_GROUPS");
        public static final String L_ALL_GROUPS = getResString(BUNDLE, "L_ALL_GROUPS");

        public static final String L_SELECTION = getResString(BUNDLE, "L_SELECTION");
        public static final String L_DISCARD = getResString(BUNDLE, "L_DISCARD");
        public static final String L_FIELD = getResString(BUNDLE, "L_FIELD");
        public static final String L_PRINT_NAME = getResString(BUNDLE, "L_PRINT_NAME");
        public static final String L_SORT_COL = getResString(BUNDLE, "L_SORT_COL");
        public static final String L_SUMMARY = getResString(BUNDLE, "L_SUMMARY");
        /**
         * L_ASC and L_DESC are two keys rather than one toggled string, so each sort direction has
         * its own translation.
         */
        public static final String L_ASC = getResString(BUNDLE, "L_ASC");
        public static final String L_DESC = getResString(BUNDLE, "L_DESC");
        public static final String L_UC = getResString(BUNDLE, "L_UC");
        public static final String L_LOGIC = getResString(BUNDLE, "L_LOGIC");
        public static final String L_PROMPT = getResString(BUNDLE, "L_PROMPT");
        public static final String L_PROMPT_TEXT = getResString(BUNDLE, "L_PROMPT_TEXT");
        public static final String L_COUNT = getResString(BUNDLE, "L_COUNT");
        public static final String L_SUM = getResString(BUNDLE, "L_SUM");

        public static final String L_UNNAMED = getResString(BUNDLE, "L_UNNAMED");
        public static final String L_COPY_OF = getResString(BUNDLE, "L_COPY_OF");
        public static final String L_REPORT_DESCRIPTION = getResString(BUNDLE, "L_REPORT_DESCRIPTION");
        public static final String L_LINK  = getResString(BUNDLE, "L_LINK");
        public static final String L_ALL_ITEMS_BELOW  = getResString(BUNDLE, "L_ALL_ITEMS_BELOW");

        /**
         * The L_TT_ keys parallel column labels above, for example L_TT_PRINT_NAME with
         * L_PRINT_NAME and L_TT_SORT_COL with L_SORT_COL, but they are separate entries.
         * L_TT_WIDTH, L_TT_FIELD_COMPARED, L_TT_COMPARISON and L_TT_VALUE have no such
         * counterpart, and L_TT_OVERLAY's counterpart, L_OVERLAY, comes after this group.
         */
        public static final String L_TT_FIELD_SELECTED = getResString(BUNDLE, "L_TT_FIELD_SELECTED");
        public static final String L_TT_PRINT_NAME = getResString(BUNDLE, "L_TT_PRINT_NAME");
        public static final String L_TT_SORT_COL = getResString(BUNDLE, "L_TT_SORT_COL");
        public static final String L_TT_WIDTH = getResString(BUNDLE, "L_TT_WIDTH");
        public static final String L_TT_SUMMARY = getResString(BUNDLE, "L_TT_SUMMARY");
        public static final String L_TT_OVERLAY = getResString(BUNDLE, "L_TT_OVERLAY");
        public static final String L_TT_FIELD_COMPARED = getResString(BUNDLE, "L_TT_FIELD_COMPARED");
        public static final String L_TT_COMPARISON = getResString(BUNDLE, "L_TT_COMPARISON");
        public static final String L_TT_VALUE = getResString(BUNDLE, "L_TT_VALUE");
        public static final String L_TT_UC = getResString(BUNDLE, "L_TT_UC");
        public static final String L_TT_LOGIC = getResString(BUNDLE, "L_TT_LOGIC");
        public static final String L_TT_PROMPT = getResString(BUNDLE, "L_TT_PROMPT");
        public static final String L_TT_PROMPT_TEXT = getResString(BUNDLE, "L_TT_PROMPT_TEXT");

        /**
         * L_OVERLAY is the last bundle lookup. Any new bundle-backed field must still sit below
         * BUNDLE, and adding it here keeps declaration order and lookup order the same.
         */
        public static final String L_OVERLAY = getResString(BUNDLE, "L_OVERLAY");


	/**
	 * Resolves iconName with Class.getResource, which treats a name without a leading slash as
	 * relative to this class's package, and one with a leading slash as a path from the classpath
	 * root. So loadIcon(I_MV_EXPANDED) searches vallanix/res/i_mv_expanded.gif.
	 * getResource returns null when nothing is found, and that null goes unchecked to
	 * ImageFactory.loadIcon. Using ResResource.class rather than a caller's class is what ties
	 * lookups to this package.
	 */
	public static ImageIcon loadIcon( String iconName ) {
		return ImageFactory.loadIcon( ResResource.class.getResource(iconName) );
	}

	/**
	 * Resolves the name the same way as the one-argument overload. The only difference is the
	 * cache flag, which is passed unchanged to ImageFactory.loadIcon, so whether icons are reused
	 * between calls is decided there, not here.
	 */
	public static ImageIcon loadIcon( String iconName, boolean cache ) {
		return ImageFactory.loadIcon( ResResource.class.getResource(iconName), cache );
	}
}
