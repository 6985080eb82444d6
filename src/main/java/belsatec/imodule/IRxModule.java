/*
 * Forms the contract between the application shell and each top-level module. The documented order
 * is initModule, then createUI, then a check on createUIDone, then setSelected whenever the module
 * is chosen; setPatient only stores a reference. Modules are addressed by command names such as
 * the CMD_ constants, may list submodules shown in a toolbar, and supply admin UI through
 * getAdminModule or getAdminModuleSettings. Most optional members default to null, false, -1 or
 * doing nothing.
 */
package belsatec.imodule;

import java.util.LinkedHashMap;
import java.util.List;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.embed.swing.SwingNode;
import javafx.scene.Node;

import javax.swing.JComponent;

import belsatec.iadmin.IAdminModule;
import belsatec.iadmin.IAdminModuleSetting;

import ralradex.tools.RxLogWriter;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public interface IRxModule
{
	/**
	 * Some stored strings differ from the constant names, for example CMD_EDU is "Report" and
	 * CMD_ORTHO is "ModelAnalyser", so compare against the constants rather than literal text.
	 */
	public static final String CMD_PATIENTS = "Patients"; //$NON-NLS-1$
	public static final String CMD_FILES = "Files"; //$NON-NLS-1$
	public static final String CMD_APP_BOOK = "app_book"; //$NON-NLS-1$
	public static final String CMD_CLINIC = "Clinic"; //$NON-NLS-1$
	public static final String CMD_RECORD = "record"; //$NON-NLS-1$
	public static final String CMD_XRAY = "2D"; //$NON-NLS-1$
	public static final String CMD_IMG3D = "3D"; //$NON-NLS-1$
	public static final String CMD_IMPLANT = "implant"; //$NON-NLS-1$
	public static final String CMD_EDU      = "Report"; //$NON-NLS-1$
	public static final String CMD_CADCAM   = "CAD/CAM"; //$NON-NLS-1$
	public static final String CMD_CADCAM2   = "CAD/CAM2"; //$NON-NLS-1$
	public static final String CMD_ADMIN = "Admin"; //$NON-NLS-1$
	public static final String CMD_LOGIN = "Login"; //$NON-NLS-1$
	public static final String CMD_LOGOUT = "Logout"; //$NON-NLS-1$
	public static final String CMD_SMILEDESIGN = "SmileDesign"; //$NON-NLS-1$
	public static final String CMD_ORTHO = "ModelAnalyser"; //$NON-NLS-1$
	public static final String CMD_PRINT = "Print"; //$NON-NLS-1$
	
	/** Instantiates module, but does not create user interface elements and does not read data yet. */
	void initModule(IRxApplication app) throws Exception;
	
	void loadServices();
	
	/**
	 * Both UI defaults return null, meaning the module offers no JavaFX node or SwingNode; callers
	 * need a null check.
	 */
	default Node createFxUI() {
		return null;
	};

	default SwingNode getSwingNode() {
		return null;
	};

	/** Note: first submodule can have different name returned by getTitle().
		Modules with more than one submodule should return array of strings, otherwise <b>null</b>.
		<br> Submodules are displayed in toolbar below current module. */
	default String[] getSubModules() {return null;};
	/** Load data of given submodule. */
	default boolean setSubModule(String name) {return false;};
	/** Get index of current submodule. <br> Numbering begins with 0. */
	default int getSelectedSubModule() {return -1;};
	/** set main submodule of given id and optional image-id. 
	 * @return true if the action was taken. */
	default boolean setSelectedWithImage(int submodule) {return false;};
	
	/** Execute given command button.
	 *  An RxCommandKey or something similar should be used */
	default void pressButton(String button) {
		// An unhandled button is only logged at debug level and nothing is thrown, so an unknown
		// name has no effect beyond the log line.
		RxLogWriter.LOG.debug("IRxModule:pressButton:" + button + ":not implemented!");
	};

	/** Creates user interface elements. Has to be called after instantiating object. 
	 <br> No data is loaded yet. This is done in setSelected() method.*/
	void createUI();

	/** Called after createUI() is fully finished. Can be used to wait for modules which relay on other modules to be created then.
	 * @return true only after all UI loading at createUI() had really been done and finished. */
	public boolean createUIDone();

	void exitModule();
	String getName();
	int getHelpCode();
	
	/** Returns codes of permissions, which should disable this module for current user.
	 * <br> Default implementation: <code>int[] {PMPermission.PERMISSION_xyz, ...}</code> */
	default int[] getDisablingPermissionCodes() {return new int[0];};

	/** Loads data of last selected patient (and study) in case of patient/study change.
	 * <br> Called when module is selected.
	 * May be called, if the same patient is reloaded after applicationWorklist restart.*/
	void setSelected();

	/** module main panel. */
	JComponent getMainPanel();

	/** return pointer to UI creating administration components */
	IAdminModule getAdminModule();

	/**
	 * The default is null, not an empty list, so callers must check before iterating.
	 */
	default List<IAdminModuleSetting> getAdminModuleSettings(){return null;};
	
	/** returns <code>true</code> if  has admin UI.
	 *  sometimes the admin module creation is hevy and only-on-demand.
	 * @return */
	default boolean hasAdminModule() {
		// The default is true, so the shell assumes admin UI exists unless a module overrides
		// this.
		return true;
	};

	/** is using patient data. used to determine if module menu button
	 should be clickable. Also called from patient table.*/
	boolean needsPatient();

	boolean canClose();

	/** Show dialogs (potentially modall) which allows the user to close the current thread. First example: Cypress.*/
	public default boolean showDialogIfCantClose() {
		// The default returns true without showing anything.
		return true;
	};

	/** Set reference to loaded patient. No UI update. */
	void setPatient(CPatient patient);

	/** Set (local) user. Called during Romexis startup, a bit later after creation of cUser. */
	void setUser(CUser user);

	/** check if the module is busy with some work on a background thread, and return 
	 * that app context UI could be presented. 
	 * returns the description string (in english, for logging) and null
	 * if it is not busy. */
	String isBusyOnBackground();
	
	/** top level modules which make specific grabbing of licenses can implement this method as a back-channel
	 * for grabbed licenses release. Above modules which use this licenses implement method getDisablingPermissionCode(). */
	default void releaseLicenses() {};

	/** Because sub modules navigation is no enabled in modules that use Swing JComponent we compromised by using here property and not onSelectListener
	 * We register change listener so submodules can be refreshed when changed from module itself **/
	default SimpleIntegerProperty selectedSubModuleProperty(){return null;};

	/**
	 * Builds the map from getSubModules and marks every entry enabled. Order follows the array
	 * because LinkedHashMap keeps insertion order, and duplicate names collapse into one key.
	 */
	default LinkedHashMap<String,Boolean> getSubModulesWithEnabledInfo() {
		String[] subs = getSubModules();
		LinkedHashMap<String,Boolean> subMap = new LinkedHashMap<String,Boolean>();
		// A null array yields an empty map and never null, so a module without submodules returns
		// {}.
		if (subs!=null) {
			for (String sub: subs) {
				// Here the value is always true; overriding implementations can report disabled
				// entries.
				subMap.put(sub, true);
			}
		}
		return  subMap;
	};
}
