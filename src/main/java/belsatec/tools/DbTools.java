/*
 * Static helpers that read and write settings, launch targets, DICOM AE records, names, RFID
 * lookups and user events through server proxies. Each database write is also applied to the
 * client's in-memory setting tables (CLocalSettings, RxSettings), so those tables stay in step
 * with the server. The settings methods take a proxy as an argument. The name, device and event
 * helpers instead use the shared static m_ResourceProxy, which must be assigned before they can
 * reach the server. Device and user names are cached in two static tables that are filled lazily
 * and never cleared. Failures are handled per method: some rethrow, some log and return null or
 * false, and some show a dialog.
 */
package belsatec.tools;

import java.awt.Component;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import belsatec.res.AdmText;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.melmetra.GlobalSetting;
import ralradex.melmetra.LaunchTarget;
import ralradex.melmetra.LocalSetting;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.melmetra.DicomAe;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.melmetra.Device;
import solmetra.melmetra.Person;
import solmetra.melmetra.PersonAttrib;
import solmetra.melmetra.UserEvent;

/**
 * It holds some methods to access data on server
 * 
 * 
 */
public class DbTools
{
	
	/**
	 * Maps device ID to display name for getDeviceName. It is created on the first call made once
	 * the proxy is set, and failed lookups are stored as the numeric ID text.
	 */
	static private Hashtable<Integer, String>	m_DeviceNames	= null;
	/**
	 * Maps person ID to formatted name for getName. The name order is fixed when an entry is first
	 * cached, so a later change of the order setting does not affect names already stored.
	 */
	static private Hashtable<Integer, String>	m_Names			= null;

	/**
	 * Shared proxy for getDeviceName, getName, getDicomName and addUserEvent. While it is null,
	 * the first two return the bare ID as text, getDicomName returns an empty string, and
	 * addUserEvent's insert fails and is only logged.
	 */
	static public IResourceProxy			m_ResourceProxy	= null;

	/**
	 * Private because the class has only static members.
	 */
	private DbTools()
	{
	}

	/**
	 * The localSettings argument is ignored; the call goes straight to the four-argument overload,
	 * which works on the static CLocalSettings table.
	 */
	@Deprecated
	public static void updateSetting(IBaseProxy serverProxy, CLocalSettings localSettings, int key, int clientWsID,
			LocalSetting newSetting) throws Exception
	{
		updateSetting(serverProxy, key, clientWsID, newSetting);

	}
	/**
	 * Update one local setting in the table CLocalSettings and in the database
	 * setting table
	 * 
	 * Note: Local settings are queried when main client is opened. If settings are changed, they must be replaced
	 * also in memory to be up to date
	 * 
	 * @param serverProxy
	 *            Server proxy to access the server methods
	 * @param key
	 *            Key of the setting
	 * @param clientWsID
	 *            Client workstation ID
	 * @param newSetting
	 *            New setting
	 * @throws Exception
	 */
	public static void updateSetting(IBaseProxy serverProxy, int key, int clientWsID, LocalSetting newSetting)
			throws Exception
	{
		// The cached entry for the key decides the path: if one exists the setting is updated
		// under its setting ID, otherwise a new one is inserted.
		LocalSetting oldSetting = CLocalSettings.getSetting(key);
		// Key and workstation are written into the caller's object, so the passed LocalSetting is
		// changed even if the server call later fails.
		newSetting.setSKey(key);
		newSetting.setClientWsID(clientWsID);
		try
		{
			if (oldSetting != null)
			{
				// set also setting id for update
				newSetting.setSettingID(oldSetting.getSettingID());
				// The object returned by the server replaces the local reference, so the cached
				// copy stored below carries whatever the server returned.
				newSetting = serverProxy.updateLocalSetting(oldSetting, newSetting);
			}
			else
			{
				newSetting = serverProxy.insertLocalSetting(newSetting);
			}
			// replace the setting; the setting is used for referencing the modified setting to the database
			CLocalSettings.replaceSetting(newSetting);
		}
		catch (Exception e)
		{
			// A failure in either the server call or the cache replacement is logged and rethrown
			// as a plain Exception. Its message holds the key and the original message, but the
			// original exception is not chained as the cause.
			String msg = RxText.E_UPDATE_LOCAL_SETTINGS_FAILED + " Key: " + key + "\n" + e.getMessage();
			RxLogWriter.LOG.info(msg, false);
			throw new Exception(msg);
		}

	}

	/**
	 * Same update-or-insert flow as updateSetting, but it builds a fresh LocalSetting that holds
	 * only the integer value. The workstation ID comes before the key here, the reverse of
	 * updateSetting.
	 */
	public static void updateSettingN(IBaseProxy serverProxy, int clientWsID, int key, int nVal) throws Exception
	{

		LocalSetting oldSetting = CLocalSettings.getSetting(key);
		LocalSetting newSetting = new LocalSetting();
		newSetting.setSKey(key);
		newSetting.setClientWsID(clientWsID);
		newSetting.setIntValue(nVal);
		try
		{
			if (oldSetting != null)
			{
				// set also setting id for update
				newSetting.setSettingID(oldSetting.getSettingID());
				newSetting = serverProxy.updateLocalSetting(oldSetting, newSetting);
			}
			else
			{
				newSetting = serverProxy.insertLocalSetting(newSetting);
			}
			// replace the setting; the setting is used for referencing the modified setting to the database
			CLocalSettings.replaceSetting(newSetting);
		}
		catch (Exception e)
		{
			String msg = RxText.E_UPDATE_LOCAL_SETTINGS_FAILED + " Key: " + key + "\n" + e.getMessage();
			RxLogWriter.LOG.info(msg, false);
			throw new Exception(msg);
		}
	}

	/**
	 * Load and return launch targets from database with given module ID
	 * 
	 * @return Loaded launch targets or null if retrieving launch targets
	 *         causes error
	 */
	public static LinkedList<LaunchTarget> getLaunchTargets(IBaseProxy serverProxy, int moduleID)
	{
		// Query by example: only the module ID is set, so the server selects the targets of that
		// module.
		LaunchTarget launchTarget = new LaunchTarget();
		launchTarget.setModuleID(moduleID);
		LinkedList<LaunchTarget> targets = null;
		try
		{
			targets = serverProxy.selectLaunchTargets(launchTarget);
		}
		catch (Exception e)
		{
			// The error is logged and swallowed, so callers get null both on failure and when the
			// server itself returns null.
			RxLogWriter.LOG.info("Failed to get LaunchTargets from database\n" + e, false);
		}
		return targets;
	}

	/**
	 * Get default launch target
	 * 
	 * Returns first launch target if only one found. If multiple found, tries
	 * to find target having the same ID as in the local setting given by key. If default
	 * launch target is not found, it returns null.
	 * 
	 * @param serverProxy Reference to server proxy
	 * @param moduleID Module ID of the module that launch target is loadad
	 * @param targets Loaded launch targets. If null, launch
	 *            targets are loaded
	 * @param key Key for getting local setting value concerning the launch targets
	 * @return Default launch target or null if not found
	 */
	public static LaunchTarget getDefaultLaunchTarget(IBaseProxy serverProxy, int moduleID, LinkedList<LaunchTarget> targets,
			int key)
	{
		if (targets == null)
		{
			// Targets are loaded only when the caller passes null. A passed empty list is used as
			// is and ends in a null result below.
			targets = getLaunchTargets(serverProxy, moduleID);
			if (targets == null)
			{
				return null;
			}
		}
		// A single target is the default whatever the local setting says.
		if (targets.size() == 1)
		{
			return targets.getFirst();
		}
		// With several targets, the local setting under key holds the chosen target ID. For
		// example, with targets 3, 8 and 12 and a setting value of 8, the target with ID 8 is
		// returned; a missing setting yields -1 and returns null.
		int id = CLocalSettings.getIntVal(key, -1, true);
		if (id < 0)
		{
			return null;
		}
		for (LaunchTarget target : targets)
		{
			if (target.getLtID() == id)
			{
				return target;
			}
		}
		return null;
	}

	/**
	 * Wrote the String new value to the database
	 * @param serverProxy Reference to server proxy
	 * @param key Key of the Global setting
	 * @param value New setting value
	 * @param parent Component for showing error message if inserting setting fails
	 * @return True if success, false if DB operation failed
	 */
	public static boolean replaceGlobalSettingS(IBaseProxy serverProxy, int key, String value, JComponent parent)
	{
		String msg;
		// Only the key and string value are set. RxSettings receives the setting returned by the
		// server, and only after the database write succeeded.
		GlobalSetting gs = new GlobalSetting();
		gs.setSKey(key);
		gs.setStringValue(value);
		try
		{
			gs = serverProxy.replaceGlobalSettingValue(gs);
			RxSettings.replaceGlobalSetting(gs);
		}
		catch (Exception e)
		{
			// The log gets e.toString(), which includes the exception class, while the dialog
			// shows only e.getMessage(). The modal dialog blocks until it is dismissed.
			msg = RxText.E_UPDATE_GLOBAL_SETTINGS_FAILED + " Key: " + key + "\n" + e;
			RxLogWriter.LOG.info(msg, false);
			msg = RxText.E_UPDATE_GLOBAL_SETTINGS_FAILED + " Key: " + key + "\n" + e.getMessage();
			JOptionPane.showMessageDialog(parent, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Insert the global setting in the database and update the setting to the RxSettings list
	 * @param serverProxy Reference to server proxy
	 * @param gs New global setting
	 * @return Always true
	 * @throws Exception If database operation failed
	 */
	public static boolean replaceGlobalSetting(IBaseProxy serverProxy, GlobalSetting gs) throws Exception
	{
		// Unlike the S and N variants, failures propagate to the caller and no dialog is shown.
		// RxSettings is left untouched when the server call throws.
		gs = serverProxy.replaceGlobalSettingValue(gs);
		RxSettings.replaceGlobalSetting(gs);
		return true;
	}

	/**
	 * Inserts the new value back to the database. If error occures a message is
	 * shown to the user
	 * 
	 * @param serverProxy
	 *            Reference to server proxy
	 * @param key
	 *            Key of the Global setting
	 * @param nVal
	 *            Integral value
	 * @param parent
	 *            Parent object for showing messages
	 * @return True if success, false if database operation failed
	 */
	public static boolean replaceGlobalSettingN(IBaseProxy serverProxy, int key, int nVal, JComponent parent)
	{
		String msg;
		// Integer counterpart of replaceGlobalSettingS, with the same error handling.
		GlobalSetting gs = new GlobalSetting();
		gs.setSKey(key);
		gs.setIntValue(nVal);
		try
		{
			gs = serverProxy.replaceGlobalSettingValue(gs);
			RxSettings.replaceGlobalSetting(gs);
		}
		catch (Exception e)
		{
			msg = RxText.E_UPDATE_GLOBAL_SETTINGS_FAILED + " Key: " + key + "\n" + e;
			RxLogWriter.LOG.info(msg, false);
			msg = RxText.E_UPDATE_GLOBAL_SETTINGS_FAILED + " Key: " + key + "\n" + e.getMessage();
			JOptionPane.showMessageDialog(parent, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Get <code>CDicomAe</code> from database using <code>DicomAe</code> from <code>RxSettings</code>.
	 * 
	 * Show error message if required.
	 * 
	 * @param imagingProxy Server proxy for accessing the Imaging module
	 * @param source Parent object for message window
	 * @param key Global Setting key that contains AE ID
	 * @param msgTitle Title of the message window
	 * @return <code>CDicomAe</code> result or NULL if failed
	 */
	public static CDicomAe getDicomAE(IImagingProxy imagingProxy, Component source, int key, String msgTitle)
	{
		// A null component therefore both suppresses the dialogs and would leave them without a
		// parent.
		boolean showMsgs = source != null; // show msg only if source
											// component set
		return getDicomAE(imagingProxy, source, key, msgTitle, showMsgs);
	}

	/**
	 * Get <code>CDicomAe</code> from database using <code>DicomAe</code> from <code>RxSettings</code>.
	 * 
	 * Show error message if required and showMsgs(showMsgs)
	 * 
	 * @param imagingProxy Server proxy for accessing the Imaging module
	 * @param source Parent object for message window showing
	 * @param key Global Setting key that contains AE ID
	 * @param msgTitle Title of the message window
	 * @param showMsgs True if error messages should be showed, otherwise false
	 * @return <code>CDicomAe</code> result or NULL if failed
	 */
	public static CDicomAe getDicomAE(IImagingProxy imagingProxy, Component source, int key, String msgTitle, boolean showMsgs)
	{
		// A missing global setting gives -1 and the not-defined warning. A value of 0 passes this
		// check and is queried as an AE ID.
		int aeID = RxSettings.getGN(key, -1); 
		if (aeID < 0)
		{
			if (showMsgs)
			{
				JOptionPane.showMessageDialog(source, AdmText.MSG_DICOM_AE_NOT_DEFINED, msgTitle, JOptionPane.WARNING_MESSAGE);
			}
			return null;
		}
		return selectDicomAe(imagingProxy, source, aeID, msgTitle, showMsgs);
	}

	/**
	 * Select the CDicomAe from the imaging server and show error messages if required
	 * @param imagingProxy Server proxy for accessing the Imaging module
	 * @param source Parent object
	 * @param aeID ID of the Dicom AE to query
	 * @param msgTitle Title for the error message
	 * @param showMsgs True if error messages should be shown, otherwise false
	 * @return CDicomAe if found, otherwise null
	 */
	public static CDicomAe selectDicomAe(IImagingProxy imagingProxy, Component source, int aeID, String msgTitle, boolean showMsgs)
	{
		CDicomAe cae = null;
		DicomAe ae = new DicomAe();
		ae.setAeID(aeID);
		try
		{
			cae = imagingProxy.selectDicomAe(ae);
			// An empty result and a failing call both end in null; only the message shown differs.
			if (cae == null)
			{
				if (showMsgs)
				{
					JOptionPane.showMessageDialog(source, AdmText.MSG_DICOM_AE_IS_NOT_CORRECTLY_SET_UP, msgTitle,
							JOptionPane.WARNING_MESSAGE);
				}
				return null;
			}
		}
		catch (Throwable e)
		{
			// Throwable is caught here, so errors as well as exceptions from the proxy become a
			// null result.
			if (showMsgs)
			{
				JOptionPane.showMessageDialog(source, AdmText.MSG_FAILED_TO_GET_DICOM_AE + "\n" + e, msgTitle,
						JOptionPane.WARNING_MESSAGE);
			}
			return null;
		}
		return cae;
	}

	/**
	 * Get <code>DicomAe</code> using following logic
	 * 
	 * A) ID = CLocalSettings.getIntVal(localKey, 0); if ID > 0: get CDicomAe using that ID without error messages
	 * and return the result if it is not null
	 * 
	 * B) Otherwise get CDicomAe using globalKey, showing error messages if showMsgs is set
	 * 
	 * @param imagingProxy
	 *            Server proxy for accessing Imaging module
	 * @param source
	 *            Parent object for message window
	 * @param localKey
	 *            CLocalSettings key that contains <code>DicomAe</code> ID
	 * @param globalKey
	 *            RxSettings key that contains <code>DicomAe<code> ID
	 * @param msgTitle Title of the message window
	 * @param showMsgs
	 *            True if error messages should be showed, otherwise false
	 * @return <code>CDicomAe</code> result or NULL if failed
	 */
	public static CDicomAe selectCurrentDicomAe(IImagingProxy imagingProxy, Component source, int localKey, int globalKey, String msgTitle,
			boolean showMsgs)
	{
		// A positive local selection that resolves to an AE wins and is looked up silently. For
		// example, a local value of 5 whose AE exists is returned without messages, while 0, a
		// negative value or an unresolvable 5 falls back to the global key, which may show
		// messages.
		int localWorklistAeSel = CLocalSettings.getIntVal(localKey, 0);
		CDicomAe dicomAe = null;
		if (localWorklistAeSel > 0)
		{
			dicomAe = selectDicomAe(imagingProxy, source, localWorklistAeSel, msgTitle, false/* no messages */);
		}
		if (dicomAe == null)
		{
			dicomAe = getDicomAE(imagingProxy, source, globalKey, msgTitle, showMsgs);
		}
		return dicomAe;
	}

	public static String getDeviceName(int deviceID)
	{
		// Without a proxy the ID text is returned and nothing is cached, so once the proxy is set,
		// later calls still query the server.
		if (m_ResourceProxy == null)
		{
			return Integer.toString(deviceID);
		}
		String ret = "";
		// initialized?
		if (m_DeviceNames == null)
		{
			m_DeviceNames = new Hashtable<Integer, String>();
		}
		// valid ID?
		if (deviceID <= 0)
		{
			// IDs of zero or below give an empty string and are never cached.
			return ret;
		}
		// already cached?
		if (m_DeviceNames.get(deviceID) != null)
		{
			return m_DeviceNames.get(deviceID);
		}
		// get physical device from the database
		LinkedList<Device> deviceList = null;
		Device qdevice = new Device();
		qdevice.setDeviceID(deviceID);
		try
		{
			deviceList = m_ResourceProxy.getDevices(qdevice);
		}
		catch (Exception e)
		{
			// The exception is only logged and then handled like "device not found".
			RxLogWriter.LOG.catching(e);
		}
		// device found?
		if (deviceList == null || deviceList != null && deviceList.size() == 0)
		{
			// When no device is found, the ID itself becomes the cached name. For example, device
			// 42 caches "42" and is not queried again.
			deviceList = null;
			ret += "" + deviceID;
		}
		// get and add the name
		else
		{
			// If the server returns several devices, only the first is used.
			ret += deviceList.getFirst().getDeviceName();
		}
		// assign name
		m_DeviceNames.put(deviceID, ret);
		return ret;
	}

	/**
	 * Get a name of user from his ID.
	 * 
	 * Uses <code>RxSettings</code> key 51 for choosing the name order.
	 * 
	 * @param userID
	 *            User ID
	 * @return Formatted name, number ID if the user not found, empty string if ID not valid
	 */
	public static String getName(int userID)
	{
		if (m_ResourceProxy == null)
		{
			// As in getDeviceName, nothing is cached while the proxy is missing.
			return Integer.toString(userID);
		}
		String ret = "";
		// initialized?
		if (m_Names == null)
		{
			m_Names = new Hashtable<Integer, String>();
		}
		// valid ID?
		if (userID <= 0)
			return ret;
		// already cached?
		if (m_Names.get(userID) != null)
		{
			return m_Names.get(userID);
		}
		// get person from the database
		LinkedList<Person> personList = null;
		Person qperson = new Person();
		qperson.setPersonID(userID);
		try
		{
			personList = m_ResourceProxy.selectPerson(qperson);
		}
		catch (Exception e)
		{
			// A failed query is logged and handled like "person not found", which caches the
			// numeric ID.
			RxLogWriter.LOG.catching(e);
		}
		// person found?
		if (personList == null || personList != null && personList.size() == 0)
		{
			personList = null;
			ret += "" + userID;
		}
		// get and add the name
		else
		{
			// first name first?
			int order = RxSettings.getGN(51, 0);
			// Global setting 51 picks the order: 1 gives first name then last name, while any
			// other value, or a missing setting (default 0), gives last name then first name.
			if (order == 1)
			{
				ret += personList.getFirst().getFirstName() + " " + personList.getFirst().getLastName();
			}
			else
			{
				ret += personList.getFirst().getLastName() + " " + personList.getFirst().getFirstName();
			}
		}
		// assign name
		m_Names.put(userID, ret);
		return ret;
	}

	/**
	 * Gets a person using RFID (from Patient or User tables)
	 * @param resourceProxy Resource Proxy
	 * @param rfid Card identification string
	 * @param exludePerson Person to exclude from the search
	 * @return Corresponding <code>CPerson</code> or NULL if not found
	 * @throws Exception If a database query fails
	 */
	public static CPerson getPersonUsingRFID(IResourceProxy resourceProxy, String rfid, CPerson exludePerson) throws Exception
	{
		// An empty code returns null at once; a null code skips both queries and also ends in
		// null.
		if (rfid != null && rfid.contentEquals(""))
		{
			return null;
		}
		if (rfid != null && !rfid.isEmpty())
		{
			// We have a non-null non-empty RIFD string (code)
			int exludePersonId = -1;
			if (exludePerson != null)
			{
				exludePersonId = exludePerson.getPersonID();
			}

			// Step 1: try to get any of the patients
			PersonAttrib qattrib2 = new PersonAttrib();
			// The first query looks for persons whose attribute of type 303 equals the code.
			qattrib2.setAttribType(303);
			qattrib2.setStringValue(rfid);
			LinkedList<CPerson> patientPersons = resourceProxy.selectCPersonWithAttrib(new Person(), qattrib2);
			if (patientPersons != null && patientPersons.size() > 0)
			{
				// Patient found with same RFID code, we do not support multiple RFID codes
				for (CPerson person : patientPersons)
				{
					// A match must not be the excluded person and must have status 1; the first
					// such match is returned.
					if (person.getPersonID() != exludePersonId && person.getPerson().getStatus() == 1)
					{
						// Valid patient found
						return person;
					}
				}
			}
			else
			{
				// Step 2: try to get any of the users (receptionists, doctors or admins )
				PersonAttrib qattrib = new PersonAttrib();
				// This second query, with attribute type 301, runs only when the first query
				// returned nothing. If the first query found persons but none qualified, the
				// method returns null without trying it.
				qattrib.setAttribType(301);
				qattrib.setStringValue(rfid);
				LinkedList<CPerson> userPersons = resourceProxy.selectCPersonWithAttrib(new Person(), qattrib);
				if (userPersons != null && userPersons.size() > 0)
				{
					// All users are fetched once and scanned for each candidate person. A person
					// qualifies only if a user with the same person ID also has status 1.
					LinkedList<CUser> users = resourceProxy.selectAllCUsers();
					for (CPerson person : userPersons)
					{
						if (person.getPersonID() != exludePersonId && person.getPerson().getStatus() == 1)
						{
							for (CUser user : users)
							{
								if (user.getPersonID() == person.getPersonID() && user.getUser().getStatus() == 1)
								{
									// Valid user found
									return person;
								}
							}

						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gets a name of user from his ID in the Dicom format.
	 * 
	 * @param userID
	 *            User ID
	 * @return Formatted name or empty string if ID not valid/the user not found
	 */
	public static String getDicomName(int userID)
	{
		// Unlike getName, nothing is cached and there is no numeric fallback. A missing proxy, an
		// ID of zero or below, a failed query or an unknown person all give an empty string.
		String ret = "";
		// valid ID?
		if (m_ResourceProxy == null || userID <= 0)
		{
			return ret;
		}
		// get person from the database
		LinkedList<Person> personList = null;
		Person qperson = new Person();
		qperson.setPersonID(userID);
		try
		{
			personList = m_ResourceProxy.selectPerson(qperson);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		// person found?
		if (personList != null && !personList.isEmpty())
		{
			// get Dicom formatted name
			ret += personList.getFirst().getLastName();
			// The caret joins last and first name as "Last^First", the component order of the
			// DICOM person name format.
			ret += "^";
			ret += personList.getFirst().getFirstName();
		}
		// return found name
		return ret;
	}

	/**
	 * Inserts new UserEvent to the database
	 * 
	 * @param clientWorkstation Client workstation Device
	 * @param user CUser event origin
	 * @param eventType
	 *            Type of the event
	 * @param person Person associated with the event
	 * @param image CImage associated with the event
	 */
	public static void addUserEvent(Device clientWorkstation, CUser user, int eventType, CPatient person, CImage image)
	{
		try
		{
			// Date and time come from one RxDateTime snapshot, so both fields describe the same
			// moment.
			RxDateTime dateTime = RxTimeTools.getRxDateTime();
			UserEvent userEvent = new UserEvent();
			userEvent.setUserID(user.getUser().getUserID());
			userEvent.setEventType(eventType);
			userEvent.setEventDate(dateTime.m_Date);
			userEvent.setEventTime(dateTime.m_Time);
			userEvent.setClientWsID(clientWorkstation.getDeviceID());
			// Event types 4 and 5 record the patient and its access reason as parameter. Type 7
			// records the patient and, if given, the image ID. Other types record only user, type,
			// time and workstation, and each branch needs a non-null person.
			if (eventType == 4 && person != null)
			{
				userEvent.setPatientID(person.getPersonID());
				userEvent.setEventParam(person.getAccessReason());
			}
			if (eventType == 5 && person != null)
			{
				userEvent.setPatientID(person.getPersonID());
				userEvent.setEventParam(person.getAccessReason());
			}
			if (eventType == 7 && person != null)
			{
				userEvent.setPatientID(person.getPersonID());
				if (image != null)
					userEvent.setEventParam(image.getImageID());
			}
			// add to db
			m_ResourceProxy.insertUserEvent(userEvent);
		}
		catch (Exception e)
		{
			// Any failure, including a null user, workstation or proxy, is logged and swallowed,
			// so callers cannot tell whether the event was stored.
			RxLogWriter.LOG.info("Error during User Event insertion: " + e.getMessage());
			RxLogWriter.LOG.catching(e);
		}
	}
}
