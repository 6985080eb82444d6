/*
 * Defines everything a module can ask of the hosting client application. This covers the session
 * flow (login, logout, active patient and worklist entry), access to the server proxies, a
 * class-keyed service registry, and module selection and window state. It also covers licensing
 * inherited from ILicense. Many members have defaults that return null, false or do nothing, so
 * callers must handle those results when an implementation does not override them. The only
 * default with real logic is hasFeatureExpired, which combines the implementation's expiration
 * date with the server clock.
 */
package belsatec.imodule;

import java.awt.Frame;
import java.awt.Window;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.iadmin.IGroupAdminPanel;
import belsatec.iadmin.ILocalSettingsPanel;
import belsatec.iadmin.IUserAdminPanel;
import belsatec.localunit.LocalUnit;
import belsatec.tools.IPermissionService;
import belsatec.tools.PermissionServiceAdapter;

import ralradex.iserver.IBaseProxy;
import ralradex.iserver.IRomexisProxy;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;

import evronia.iserver.IDentalRecordProxy;

import dorreria.iserver.IHL7Proxy;

import sellemex.iserver.IImagingProxy;

import obrera.types.ILicense;
import obrera.types.LicenseExpiredException;

import zendania.iserver.IRomexisSession;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

/**
 * Extending ILicense makes the application object the entry point for license checks; the license
 * defaults below either throw or derive expiry from the server date.
 */
public interface IRxApplication extends ILicense {

	void loginDone(CUser cuser);
	
	/**
	 * set the active patient for the app. do any changes in the UI about the closing of the previous patient and the opening in the
	 * module etc.
	 * @return true if the patient was set.
	 */
	boolean setActivePatient(CPatient patient);

	/**
	 * Does the main setting of active patient.
	 * @param patient
	 * @param resetClockwatch whether to reset timer for auto-clock-watch-out, in case of null patient
	 * @param clearStudy ? in most cases - just <code>true</code>
	 * @return <code>true</code> if success to set
	 */
	boolean setActivePatient(CPatient patient, boolean resetClockwatch, boolean clearStudy);
	
	boolean closePatient();
	
	boolean setWorklistEntry(CWorklistEntry worklistEntry);
	
	/**
	 * The default reports no worklist entry, so callers must handle null.
	 */
	default CWorklistEntry getWorklistEntry() {
		return null;
	}
	
	/**
	 *  get(reload) the user list from the server and return to the content-pane
	 * @return
	 */
	LinkedList<CUser> getUserList(boolean download);
	
	/**
	 *  get current logged in user.
	 * @return
	 */
	CUser getCurrentUser();
	
	/**
	 *  get current selected patient. if no patient selected return null
	 * @return
	 */
	CPatient getCurrentPatient();
	
	/**
	 *  get current xmlrpc client
	 * @return
	 */
	IBaseProxy getBaseProxy();
	
	/**
	 *  get PMB's xmlrpc client or null if none exist
	 * @return
	 */
	IImagingProxy getImagingProxy();
	
	/**
	 *  get dental record server xmlrpc client or null if none exist
	 * @return
	 */
	IDentalRecordProxy getDentalRecordProxy();
	
	/**
	 *  get local xmlrpc client
	 * @return
	 */
	IResourceProxy getResourceProxy();
	
	/**
	 *  get hl7 xmlrpc client which sends to local
	 * @return
	 */
	IHL7Proxy getHl7Proxy();
	
	/**
	 *  get dicom xmlrpc client which communicates with local
	 * @return
	 */
	IDicomProxy getDicomProxy();
	
	/**
	 * get xmlrpc client from PMConfig parameter PMConfig.DATABASE_CLINIC
	 * @return
	 */
	IRomexisProxy getClinicProxy();
	
	/** returns a handle to information about Cloud Services. */
	CloudServicesProxyFacade getCloudServices();
	
	/**
	 *  get PMConfig Local settings
	 * @return
	 */
	CLocalSettings getLocalSettings();
	
	/**
	 * return a handle to the workstation description object, 
	 * containing, in particular, a numerical id for this machine.
	 * @return
	 */
	Device getClientWorkstation();
	
	/**
	 *  notify UI on successful connection to PMLocal Unit
	 * @param unit
	 */
	public void unitConnected(LocalUnit unit);
	
	public LocalUnit getConnectedUnit();
	public IUserAdminPanel getUserAdminPanel(String application);
	public ILocalSettingsPanel getLocalSettingsPanel(String application);
	public IGroupAdminPanel getGroupAdminPanel(String application);
	
	/**
	 *  gives access to key-event-filters in client application
	 * @param keyEventType
	 * @param keyEventHandler
	 */
	public default void addKeyEventFilter(EventType<KeyEvent> keyEventType, EventHandler<KeyEvent> keyEventHandler) {
	};
	/**
	 * Like addKeyEventFilter, this default ignores its arguments, so filters have no effect unless
	 * an implementation overrides both methods.
	 */
	public default void removeKeyEventFilter(EventType<KeyEvent> keyEventType, EventHandler<KeyEvent> keyEventHandler) {
	};

	/**
	 *  generic service interface for GUI. register a services
	 * @param clazz
	 * @param obj
	 */
	public void registerService(Class<?> clazz, Object obj);
	
	/**
	 *  service provider
	 * @param clazz
	 * @return
	 */
	public Object getServiceProvider(Class<?> clazz);

	/**
	 *  returns the permission service of the application.
	 */
	default public IPermissionService getPermissionService() {
		// Builds a new anonymous PermissionServiceAdapter bound to this application on every call,
		// so each caller receives a separate instance unless an implementation overrides this
		// method.
		return new PermissionServiceAdapter(this) {
		};
	};
	
	/** returns a map of module name (i.e. label of button in right bar) to module. */
	public default LinkedHashMap<String, IRxModule> getModuleTable(){
		// Returns null rather than an empty map, so callers must check before iterating.
		return null;
	} ;
	
	/** If this is supported, then pass this image on to a suitable imaging module and present it to the user. */
	public default boolean openImage(Object fxImage) {
		return false;
	};

	/** Exposing internal functionality in order to enable arbitrary initialization on an import module */
	public default IRxModule ensureModuleInited(String commandName,boolean needUI) {
		// The default returns null, meaning the module was not made ready; callers cannot tell
		// that apart from an unknown command name.
		return null;
	}
	public boolean isModuleEnabled(IRxModule imodule);

	public boolean isSetFullScreenMode();

	public void initModule(IRxModule imodule);

	boolean selectModule(IRxModule imodule, boolean enterModule);

	boolean setSelectedModule(String name, boolean open);

	public boolean isInSmallXMode();
	public boolean isInSmallYMode();

	/** the curent mode of work is a drastically sub-selected strip-down version of the application that only displays the matter at hand,
	 * only with a few of the loaded modules left. */
	@Deprecated
	public default void selectClinicCareModule(String cmdName,boolean isSmall) {
	}

	/** the curent mode of work is a drastically sub-selected strip-down version of the application that only displays the matter at hand,
	 * only with a few of the loaded modules left. */
	@Deprecated
	public default boolean isInClinicCareMode() {
		return false;
	}

	public boolean isInPmBridgeMode();

	public Frame getMainFrame();

	/**
	 * The default returns null even when getMainFrame returns a frame.
	 */
	public default Window getWindow() {
		return null;
	}

	public boolean isRenderingEnabled();

	public void addAppListener(IRxAppListener listener);

	public IRxModule getCurrentModule();

	public void showBusyAnim(boolean busy);

	public void logout();
	public void automaticLogout();

	public void showMenu(int showMenu, int mouseX);

	public IRomexisSession getRomexisSession();

	public boolean closePatientAndUpdatePanel();

	public default boolean checkIfPatientOpened(CPatient cpatient) {
		return false;
	}

	public boolean isSSLEnabled();

	@Override
	public default boolean acquireLicense() throws LicenseExpiredException {
		// Both license defaults throw UnsupportedOperationException, so any implementation used
		// for licensing must override them.
		throw new UnsupportedOperationException();
	}

	@Override
	public default String getLicensedTo() {
		throw new UnsupportedOperationException();
	}

	@Override
	public default boolean hasFeatureExpired(int featureCode) {
		// The value follows a three-way rule: negative counts as expired, zero as never expiring,
		// and a positive date is compared with the server's date.
		int expirationDate = getFeatureExpirationDate(featureCode);
		if(expirationDate < 0) {
			return true;
		}
		else if(expirationDate == 0) {
			return false;
		}
		else {
			// If can't get the server time - considered to have expired
			int todayAsInt;
			try{
				// Today is taken from the server rather than the local clock; any exception while
				// asking is logged and reported as expired.
				todayAsInt = getBaseProxy().getServerTime().m_Date;		
			}
			catch(Exception e) {
				RxLogWriter.LOG.catching(e);
				return true;
			}
			// Only a negative difference counts as expired, so a difference of 0 still returns
			// false and -3 returns true.
			int daysToExpire = RxTimeTools.getDateDiff(expirationDate, todayAsInt, true );
			return daysToExpire < 0;
		}
	}

	public default Stage getPrimaryStage() {
		return null;
	}
	
	/**
	 * Returns a latch rather than a boolean; the default null means no latch is offered, so
	 * callers must check before awaiting.
	 */
	public default CountDownLatch isUIInitialized() {
		return null;
	}
	
	public default IServerNotificationReceiver getServerNotificationReceiver() {
		return null;
	}
	
	public default void updateCurrentSubmoduleButtons() {
		// nothing to do.
	}
}
