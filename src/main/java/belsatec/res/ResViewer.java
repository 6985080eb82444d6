/*
 * Holds localized strings as public constants, each read once from a single resource bundle when
 * the class is first initialized, and resolves icon images relative to this class's package. The
 * bundle and string lookups are inherited from RxRes.
 */
package belsatec.res;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

public class ResViewer extends RxRes {
    public static final String L_OPEN_DICOM_DIR;
    public static final String TT_OPEN_DICOM_DIR;
    public static final String L_OPEN_DCM_FILE;
    public static final String TT_OPEN_DCM_FILE;
    public static final String E_MSG_CANT_FIND_LICENSE;
    public static final String T_LICENSE_NOT_FOUND;
    public static final String T_SELECT_DICOM;
    public static final String T_SELECT_FOLDER;
    public static final String L_PATIENT_NAME;
    public static final String MSG_SELECT_IMAGE;
    public static final String E_NOT_ENOUGH_MEMORY_FOR_3D_VOLUME;
    public static final String L_OPEN_CLOUD_CASE;
    public static final String L_NOT_FOR_DIAGNOSTIC_USE;

    /**
     * Matches this class's fully qualified name; as a compile-time constant it already has its
     * value when the static block reads it.
     */
    private static final String MESSAGE_FILE = "belsatec.res.ResViewer";

    private ResViewer() {
    }

    /**
     * A name without a leading slash resolves under this class's package; getResource returns null
     * when nothing matches, and that value goes to ImageIcon unchecked.
     */
    public static ImageIcon loadIcon(String strIconName) {
        return new ImageIcon(ResViewer.class.getResource(strIconName));
    }

    static {
        // Assigns each blank final exactly once, using a key spelled exactly like the field.
        ResourceBundle bundle = getResBundle(MESSAGE_FILE);
        L_OPEN_DICOM_DIR = getResString(bundle, "L_OPEN_DICOM_DIR");
        TT_OPEN_DICOM_DIR = getResString(bundle, "TT_OPEN_DICOM_DIR");
        L_OPEN_DCM_FILE = getResString(bundle, "L_OPEN_DCM_FILE");
        TT_OPEN_DCM_FILE = getResString(bundle, "TT_OPEN_DCM_FILE");
        E_MSG_CANT_FIND_LICENSE = getResString(bundle, "E_MSG_CANT_FIND_LICENSE");
        T_LICENSE_NOT_FOUND = getResString(bundle, "T_LICENSE_NOT_FOUND");
        T_SELECT_DICOM = getResString(bundle, "T_SELECT_DICOM");
        T_SELECT_FOLDER = getResString(bundle, "T_SELECT_FOLDER");
        L_PATIENT_NAME = getResString(bundle, "L_PATIENT_NAME");
        MSG_SELECT_IMAGE = getResString(bundle, "MSG_SELECT_IMAGE");
        E_NOT_ENOUGH_MEMORY_FOR_3D_VOLUME = getResString(bundle, "E_NOT_ENOUGH_MEMORY_FOR_3D_VOLUME");
        L_OPEN_CLOUD_CASE = getResString(bundle, "L_OPEN_CLOUD_CASE");
        L_NOT_FOR_DIAGNOSTIC_USE = getResString(bundle, "L_NOT_FOR_DIAGNOSTIC_USE");
    }
}
