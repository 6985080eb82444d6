/*
 * Holds the application frame texts (module names and tool tips, menus, licence and module
 * change messages) as constants read once from one resource bundle, and loads the icons kept
 * beside this class, such as the quick launch buttons.
 */
package belsatec.res.app;

import cyrerex.ImageFactory;
import java.util.ResourceBundle;
import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

public class ResApp extends RxRes {
	public static final String E_MSG_ERROR_OPENING_IMAGE;
	public static final String L_ABOUT;
	public static final String L_EXIT_MENU;
	public static final String L_FETCH_DATASET_FROM_RECO;
	public static final String L_FILE_MENU;
	public static final String L_INITIALIZING;
	public static final String L_PARTIAL_RECONSTRUCTION;
	public static final String L_RERECONSTRUCTION;
	public static final String MSG_CANT_PERFORM_ACTION_DUE_TO_GROUP_RESTRICTION;
	public static final String MSG_MAX_NUM_USERS_REACHED;
	public static final String MSG_MODULE_BUSY;
	public static final String TIP_FILES;
	public static final String TIP_IMG3D;
	public static final String TIP_XRAY;
	public static final String T_CADCAM;
	public static final String T_CANT_CHANGE_MODULE;
	public static final String T_CANT_GET_LICENSE;
	public static final String T_FILES;
	public static final String T_IMG2D;
	public static final String T_IMG3D;
	public static final String T_LOGOUT;
	public static final String T_MSG_ERROR_OPENING_IMAGE;

	/** Base name of the bundle, the same as the class name. */
	private static final String MESSAGE_FILE = "belsatec.res.app.ResApp";

	private ResApp() {
	}

	/**
	 * Loads an icon from this class's package; gives null when the file is missing.
	 */
	public static ImageIcon loadIcon(String strIconName) {
		return ImageFactory.loadIcon(ResApp.class.getResource(strIconName));
	}

	static {
		ResourceBundle bundle = getResBundle(MESSAGE_FILE);
		E_MSG_ERROR_OPENING_IMAGE = getResString(bundle, "E_MSG_ERROR_OPENING_IMAGE");
		L_ABOUT = getResString(bundle, "L_ABOUT");
		L_EXIT_MENU = getResString(bundle, "L_EXIT_MENU");
		L_FETCH_DATASET_FROM_RECO = getResString(bundle, "L_FETCH_DATASET_FROM_RECO");
		L_FILE_MENU = getResString(bundle, "L_FILE_MENU");
		L_INITIALIZING = getResString(bundle, "L_INITIALIZING");
		L_PARTIAL_RECONSTRUCTION = getResString(bundle, "L_PARTIAL_RECONSTRUCTION");
		L_RERECONSTRUCTION = getResString(bundle, "L_RERECONSTRUCTION");
		MSG_CANT_PERFORM_ACTION_DUE_TO_GROUP_RESTRICTION = getResString(bundle, "MSG_CANT_PERFORM_ACTION_DUE_TO_GROUP_RESTRICTION");
		MSG_MAX_NUM_USERS_REACHED = getResString(bundle, "MSG_MAX_NUM_USERS_REACHED");
		MSG_MODULE_BUSY = getResString(bundle, "MSG_MODULE_BUSY");
		TIP_FILES = getResString(bundle, "TIP_FILES");
		TIP_IMG3D = getResString(bundle, "TIP_IMG3D");
		TIP_XRAY = getResString(bundle, "TIP_XRAY");
		T_CADCAM = getResString(bundle, "T_CADCAM");
		T_CANT_CHANGE_MODULE = getResString(bundle, "T_CANT_CHANGE_MODULE");
		T_CANT_GET_LICENSE = getResString(bundle, "T_CANT_GET_LICENSE");
		T_FILES = getResString(bundle, "T_FILES");
		T_IMG2D = getResString(bundle, "T_IMG2D");
		T_IMG3D = getResString(bundle, "T_IMG3D");
		T_LOGOUT = getResString(bundle, "T_LOGOUT");
		T_MSG_ERROR_OPENING_IMAGE = getResString(bundle, "T_MSG_ERROR_OPENING_IMAGE");
	}
}
