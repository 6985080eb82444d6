/*
 * Declares the remote calls a client makes on the server: usage telemetry, IoT integration state
 * and authorization, receiving facilities, global and local settings, launch targets, version and
 * time, sys and analysis files, tasks, certificates, keystore entries, client lists, key rotation
 * and REST API keys. Every call is an RMI round trip, so each method declares RemoteException or
 * the broader Exception and can fail on the network as well as on the server. Certificate,
 * keystore, key-rotation and API-key calls take an authorization token and declare
 * PermissionException for a refused caller. Default methods return null or false, or do nothing,
 * until an implementation overrides them.
 */
package ralradex.iserver;

import java.io.File;
import java.rmi.RemoteException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ralradex.pmiot.PmIotIntegration;
import ralradex.tools.PermissionException;
import ralradex.tools.RxDateTime;
import ralradex.types.CCertificate;
import ralradex.types.CIHEActor;
import ralradex.types.CKeyStoreEntry;
import ralradex.types.CRMIClientInfo;
import ralradex.types.CReceivingFacility;
import ralradex.types.CTaskConfig;
import ralradex.types.ClinicCareVersion;
import ralradex.types.Manual;
import ralradex.types.RomexisKeyStoreDecryptionException;
import ralradex.types.RomexisKeyStoreException;
import ralradex.types.RomexisVersion;
import ralradex.melmetra.ApiKey;
import ralradex.melmetra.Certificate;
import ralradex.melmetra.GlobalSetting;
import ralradex.melmetra.LaunchTarget;
import ralradex.melmetra.LocalSetting;
import ralradex.melmetra.ReceivingFacility;
import ralradex.melmetra.TaskResult;

/**
 * Both parents extend java.rmi.Remote, so this is an RMI remote interface, and one stub of it also
 * answers the liveness check and the key-vault calls. The string constants are file names and
 * slash-terminated relative folder names, so a file name can be appended to a folder directly. The
 * int constants are the folder selectors that getViewerFileNames documents.
 */
public interface IBaseProxy extends IRomexisProxy, IKeyVaultProxy {

    /* Application logo */
    String FILENAME_LOGO = "logo.png";

    /* Implant manufacturer logo */
    String FILENAME_PMLOGO = "pm.png";

    /* lower left corner logo */
    String FILENAME_FOOTER = "footer.png";

    /* Dental 3D; Folder for custom 3D viewer dependencies */
    String FOLDER_VIEWR = "viewer/";

    /* Dental 3D; Folder containing implant geometries */
    String FOLDER_IMPLANT = "geometries/implants/";

    /* Dental 3D; Folder containing abutment geometries */
    String FOLDER_ABUTMENT = "geometries/implants/";

    /* Dental 3D; Folder containing sleeve geometries */
    String FOLDER_SLEEVE = "geometries/sleeves/";

    /* Folder for disc burning tools */
    String FOLDER_CDR = "tools/cdrtools/";

    /* Folder for manuals */
    String FOLDER_MANUAL_TOOLS = "tools/manuals/";

    /* Folder for custom java compressed */
    String FOLDER_JRE = "tools/jre/";

    /* Custom JRE zip file name that resides in tools/jre */
    String JRE_ZIP_FILE = "jre.zip";

    /* Folder for launch button icons shown in lab window */
    String FOLDER_LAB_LAUNCH_BUTTON_ICONS = "lab_launch_icons/";

    /* SERVER PATHS, related to dynamic content on server machine */
    /* Media folder */
    int SERVER_IMAGE_PATH = 1;

    /* Cache Folder */
    int SERVER_CACHE_PATH = 2;

    /* Ergo media */
    int SERVER_ERGO_PATH = 3;

    /**
     * The trackedEvent overloads differ only in what is sent with the action name: nothing, a view
     * name, string properties, or string properties plus numeric metrics.
     */
    void trackedEvent(String action) throws RemoteException, Exception;

    /**
     * trackedView names the screen the action belongs to, so events can be grouped by view and not
     * only by action.
     */
    void trackedEvent(String action, String trackedView) throws RemoteException, Exception;

    void trackedEvent(String action, Map<String, String> trackerProperties) throws RemoteException, Exception;

    /**
     * Metrics go in a separate map because their values are Double, while properties are plain
     * strings.
     */
    void trackedEvent(String action, Map<String, String> trackerProperties, Map<String, Double> trackerMetrics)
            throws RemoteException, Exception;


    /**
     * trackModule and trackSubModule record navigation by name only, with no extra properties or
     * metrics.
     */
    void trackModule(String moduleName) throws RemoteException, Exception;

    void trackSubModule(String subModuleName) throws RemoteException, Exception;

    /**
     * started is true when a patient session begins and false when it ends, so one method records
     * both edges of the session.
     */
    void trackPatientSession(boolean started) throws RemoteException, Exception;

    /**
     * Same start and end flag as the patient session, with the username added so the session can
     * be tied to a user.
     */
    void trackUserSession(boolean started, String username) throws RemoteException, Exception;

    /**
     * Switches usage tracking on or off on the server; is_usageTrackingOn reads the same flag
     * back.
     */
    void set_usageTrackingOn(boolean _usageTrackingOn) throws RemoteException, Exception;

    boolean is_usageTrackingOn() throws RemoteException, Exception;

    /* Tracker init */
    void createTelemetry() throws RemoteException, Exception;

    /**
     * Create and initialize the IoT integration.
     */
    void createTaltalorIotIntegration() throws RemoteException, Exception;

    /**
     * Handle an IoT integration ConnectionEvent.
     *
     * @param event the event to handle.
     */
    void handleTaltalorIotIntegrationConnectionEvent(PmIotIntegration.ConnectionEvent event) throws RemoteException, Exception;

    /**
     * Handle an IoT integration ConnectionEvent.
     *
     * @param event the event to handle.
     * @param params params passed to event handler.
     */
    void handleTaltalorIotIntegrationConnectionEvent(PmIotIntegration.ConnectionEvent event, Object... params) throws RemoteException, Exception;

    /**
     * Get IoT integration connection state.
     *
     * @return {@link ralradex.pmiot.PmIotIntegration.ConnectionState}.
     */
    PmIotIntegration.ConnectionState getTaltalorIotIntegrationConnectionState() throws RemoteException, Exception;

    /**
     * Get IoT integration event status string.
     *
     * @return {@link ralradex.pmiot.PmIotIntegration.EventStatus}
     */
    String getTaltalorIotIntegrationAuthEventString() throws RemoteException, Exception;


    /**
     * Get IoT authorization verification uri.
     *
     * @return String containing verification uri, if any.
     */
    String getTaltalorIotVerificationUri() throws RemoteException, Exception;


    /**
     * Get IoT authorization user code.
     *
     * @return String containing user code, if any.
     */
    String getTaltalorIotUserCode() throws RemoteException, Exception;


    /**
     * Get IoT authorization event status.
     *
     * @return event status from {@link ralradex.pmiot.PmIotIntegration.EventStatus}.
     */
    PmIotIntegration.EventStatus getTaltalorIotAuthEventStatus() throws RemoteException, Exception;

    /**
     * Get a device location from IoT integration.
     *
     * @param deviceSerial Device serial.
     * @return string containing the assigned location.
     */
    String getAssignedLocationFromTaltalorIoT(String deviceSerial) throws RemoteException, Exception;

    /**
     * Get all Receiving facilities from server.
     *
     * @return All Receiving facilities
     */
    ArrayList<CReceivingFacility> selectReceivingFacilities() throws RemoteException, Exception;

    /**
     * Get filtered Receiving facilities from server.
     *
     * @param cc Filtered Receiving facilities search properties
     * @return Filtered Receiving facilities
     */
    CReceivingFacility selectReceivingFacility(ReceivingFacility cc) throws RemoteException, Exception;

    /**
     * Insert given Receiving facility into database.
     *
     * @param cc Receiving facility to insert
     * @return Inserted Receiving facility
     */
    CReceivingFacility insertReceivingFacility(CReceivingFacility cc) throws RemoteException, Exception;

    /**
     * Set cc as new values to Receiving facility found from server with id ccOld
     *
     * @param ccOld searched Receiving facility
     * @param cc    new Receiving facility settings
     * @return replaced Receiving facility
     */
    CReceivingFacility updateReceivingFacility(CReceivingFacility ccOld, CReceivingFacility cc) throws RemoteException, Exception;

    /**
     * Remove given CIHEActor from server.
     *
     * @param cc Remove CIHEActor
     */
    void removeActor(CIHEActor cc) throws RemoteException, Exception;

    /**
     * Remove given Receiving facility from server.
     *
     * @param cc Remove Receiving facility
     */
    void removeReceivingFacility(CReceivingFacility cc) throws RemoteException, Exception;

    /**
     * Selects all global settings.
     *
     * @return all global settings
     */
    LinkedList<GlobalSetting> selectGlobalSettings() throws RemoteException, Exception;

    /**
     * Saves new global settings.
     *
     * @param gsCurList the change list
     * @param gsOrigList the original list
     * @return the new list
     */
    LinkedList<GlobalSetting> saveGlobalSettings(LinkedList<GlobalSetting> gsCurList, LinkedList<GlobalSetting> gsOrigList)
        throws RemoteException, Exception;

    /**
     * upserts new global settings values that differ from existing values.
     *
     * @param gsCurList the change list
     * @param gsOrigList the original list
     * @param groupId the global settings group
     * @return the list of new settings
     */
    LinkedList<GlobalSetting> upsertGlobalSettings(LinkedList<GlobalSetting> gsCurList, LinkedList<GlobalSetting> gsOrigList, int groupId)
        throws RemoteException, Exception;

    /**
     * Replaces the global setting with the given value.
     *
     * @param gsc the setting to replace
     * @return the new setting
     */
    GlobalSetting replaceGlobalSettingValue(GlobalSetting gsc) throws RemoteException, Exception;

    /**
     * Inserts a global setting value.
     *
     * @param gsc the setting to insert
     * @return the inserted setting
     */
    GlobalSetting insertGlobalSettingValue(GlobalSetting gsc) throws RemoteException, Exception;

    /**
     * Get server path correcponding to pathId.
     *
     * @param pathId Path identifier
     * @return Path as an absolute path
     */
    String getServerPath(int pathId) throws RemoteException, Exception;

    /**
     * Change server default path to newPath
     *
     * @param pathId  Path to occupy
     * @param newPath New Path value
     */
    void setServerPath(int pathId, String newPath) throws RemoteException, Exception;

    /**
     * Get a list of local settings from DB with given filters.
     *
     * @param ls Filters
     * @return Local settings
     */
    LinkedList<LocalSetting> selectLocalSettings(LocalSetting ls) throws RemoteException, Exception;

    /**
     * Insert a new local setting to DB.
     *
     * @param ls New local setting to insert
     * @return Inserted local setting
     */
    LocalSetting insertLocalSetting(LocalSetting ls) throws RemoteException, Exception;

    /**
     * Change old local setting to new one.
     *
     * @param lsOld Old local setting to replace
     * @param lsNew New local setting
     * @return Updated local setting
     */
    LocalSetting updateLocalSetting(LocalSetting lsOld, LocalSetting lsNew) throws RemoteException, Exception;

    /* Get the manual for the given language */
    Manual getManual(String lang) throws RemoteException, Exception;

    /**
     * Gets {@link LaunchTarget} entries from DB by given values.
     *
     * @param lt Values to search with
     * @return List of launch targets found
     */
    LinkedList<LaunchTarget> selectLaunchTargets(LaunchTarget lt) throws RemoteException, Exception;

    /**
     * Inserts a {@link LaunchTarget} entry to DB with given values.
     *
     * @param lt Values to write
     * @return Inserted entry
     */
    LaunchTarget insertLaunchTarget(LaunchTarget lt) throws RemoteException, Exception;

    /**
     * Update {@link LaunchTarget} from old values
     *
     * @param ltOld Old values to search
     * @param ltNew New values to use as updated
     * @return Updated launch target object
     */
    LaunchTarget updateLaunchTarget(LaunchTarget ltOld, LaunchTarget ltNew) throws RemoteException, Exception;

    /**
     * Get Romexis server version.
     *
     * @return version
     */
    RomexisVersion getServerVersion() throws RemoteException, Exception;

    /**
     * Get ClinicCare Romexis server version.
     *
     * @return instance
     */
    ClinicCareVersion getServerClinicCareVersion() throws RemoteException, Exception;

    /**
     * Get Romexis server time.
     *
     * @return time.
     */
    RxDateTime getServerTime() throws RemoteException, Exception;

    /**
     * Is given machine as arguments an Romexis server workstation?
     */
    boolean isServerWorkstation(String machine, String ip) throws java.rmi.RemoteException, Exception;

    /* Get server sys -folder file from location path, e.g. xray/foo.bar or foo.bar */
    byte[] getSysFile(String path) throws RemoteException, Exception;

    /* Get server sys -folder file from location path + folder */
    byte[] getSysFile(String path, String folder) throws RemoteException, Exception;

    /**
     * Gets list of file names in Viewer folder under given media folder type.
     *
     * @param mediafolder Mediafolder type
     *            * Use SERVER_IMAGE_PATH to get all files on default Media folder
     *            * Use SERVER_CACHE_PATH to get all files on Cache folder
     *            * Use SERVER_ERGO_PATH to get all files on Ergo scanners default Media folder
     */
    LinkedList<String> getViewerFileNames(int mediafolder) throws RemoteException, Exception;

    /**
     * Unlike getViewerFileNames, this takes no folder selector, so it always lists the same place.
     */
    LinkedList<String> getBurnerFileNames() throws RemoteException, Exception;

    /**
     * Like getBurnerFileNames, this has no folder selector and returns names only, not file
     * contents.
     */
    LinkedList<String> getManualFileNames() throws RemoteException, Exception;

    /**
     * Saves file to server sys files
     */
    public void saveSysFile(String filePath, byte[] content) throws RemoteException, Exception;

    /**
     * Extract device configurations and certificates for DID API.
     *
     * @param deviceId device id
     * @param targetDirectory target directory
     */
    public void extractDIDAPIConfigFiles(int deviceId, String targetDirectory) throws RemoteException, Exception;

    /**
     * Get DID API configuration files checksum.
     *
     * @param deviceId device id
     * @return DID API configuration files checksum
     */
    public String getDIDAPIConfigFilesChecksum(int deviceId) throws RemoteException, Exception;

    /**
    *
    * Should DID API configuration files be replicated to server.
    *
    * @return DID API configuration files replication flag
    */
    public boolean shouldReplicateDIDAPIConfigsToServer() throws RemoteException, Exception;

    /**
     * Gets list of task configs from Romexis DB
     **/
    LinkedList<CTaskConfig> getTasks() throws RemoteException, Exception;

    /**
    * Gets list of task results from Romexis DB
    **/
    LinkedList<TaskResult> getTaskResults() throws RemoteException, Exception;

    /**
     * Updates task to DB with new properties
     **/
    CTaskConfig updateTask(CTaskConfig taskOld, CTaskConfig taskNew) throws RemoteException, Exception;
    ;

    /**
     * Insert new task to Romexis DB
     **/
    CTaskConfig insertTask(CTaskConfig task) throws RemoteException, Exception;
    ;

    /**
     * File objects cross RMI as serialized path names, so they name places on the server's file
     * system, which the client may not be able to reach; fetch their bytes with
     * getAnalysisTypeFile.
     */
    File[] getAnalysisTypes() throws RemoteException, Exception;

    /**
     * Returns the whole file as one byte array, so the full file is held in memory on both ends of
     * the call.
     */
    byte[] getAnalysisTypeFile(String path) throws RemoteException, Exception;

    /**
     * Returns an MD5 digest string for the same path, so a client can compare it with a local copy
     * before downloading the bytes.
     */
    public String getAnalysisTypeFileMD5(String path) throws RemoteException, Exception;

    /**
     * Saves an analysis type file to server
     *
     * @param filePath Path to file
     * @param content  File content
     */
    public void saveAnalysisTypeFile(String filePath, byte[] content) throws RemoteException, Exception;

    /**
     * Returns nothing, so the caller cannot tell from the result whether a file was deleted.
     */
    public void deleteSmileDesignFile(String path) throws RemoteException, Exception;

    /**
     * Returns every server constant in one map, with each value typed as Object.
     */
    Map<String, Object> getServerConstants() throws RemoteException, Exception;

    /**
     * Returns a single value for the given name as Object, so the caller must cast it to the type
     * it expects.
     */
    Object getServerConstants(String string) throws RemoteException, Exception;

    /**
     * Declares SQLException instead of the broad Exception used by the other certificate calls, so
     * a database failure reaches the caller as that type.
     */
    int insertCertificate(CCertificate cc, String token) throws PermissionException, RemoteException, SQLException;

    int updateCertificate(CCertificate ccOld, CCertificate ccNew, String token) throws PermissionException, RemoteException, Exception;

    /**
     * Takes a Certificate as search values and returns every CCertificate that matches, which may
     * be none.
     */
    LinkedList<CCertificate> selectCertificate(Certificate cc, String token) throws PermissionException, RemoteException, Exception;

    /**
     * Returns all certificates with no filter; access still depends on the token.
     */
    ArrayList<CCertificate> selectCertificates(String token) throws PermissionException, RemoteException, Exception;

    /**
     * Deletes by a list of ids, not by certificate objects, so the caller needs the ids of the
     * certificates it selected earlier.
     */
    int deleteCertificates(LinkedList<Integer> ids, String token) throws PermissionException, RemoteException, Exception;

    /**
     * The keystore default methods return null, not an empty list, so callers of an implementation
     * that does not override them must check for null.
     */
    default List<CKeyStoreEntry> getKeyStoreEntriesForDicom(String token) throws PermissionException, RemoteException, SQLException, RomexisKeyStoreDecryptionException {
        return null;
    }

    /**
     * Same null default as the DICOM variant; only an override returns the entries meant for the
     * API.
     */
    default List<CKeyStoreEntry> getKeyStoreEntriesForAPI(String token) throws PermissionException, RemoteException, SQLException, RomexisKeyStoreDecryptionException {
        return null;
    }

    /**
     * Unfiltered form of the two calls above, with the same null default.
     */
    default List<CKeyStoreEntry> getKeyStoreEntries(String token) throws PermissionException, RemoteException, SQLException, RomexisKeyStoreDecryptionException {
        return null;
    }

    /**
     * Declares NoSuchAlgorithmException and InvalidKeySpecException, so an override can fail while
     * building key material from the entry; the default returns null instead of the stored entry.
     */
    default CKeyStoreEntry insertKeystoreEntry(CKeyStoreEntry entry, String token) throws PermissionException, RemoteException, SQLException, NoSuchAlgorithmException, InvalidKeySpecException, RomexisKeyStoreException {
        return null;
    }

    /**
     * The default ignores both arguments, so a delete on an implementation that does not override
     * it leaves the keystore unchanged and raises no error.
     */
    default void deleteKeyStoreEntry(CKeyStoreEntry entry, String token) throws PermissionException, RemoteException, SQLException {
        // does nothing by default
    }

    /**
     * Unlike the entry calls above, the alias calls have no default, so every implementation must
     * provide them.
     */
    List<String> getKeyStoreAliasesForDicom(String token) throws PermissionException, RemoteException, SQLException, RomexisKeyStoreDecryptionException;

    List<String> getKeyStoreAliases(String token) throws PermissionException, RemoteException, SQLException, RomexisKeyStoreDecryptionException;

    /**
     * Looks up one entry by an alias that getKeyStoreAliases or getKeyStoreAliasesForDicom can
     * supply.
     */
    CKeyStoreEntry getKeyStoreEntry(String alias, String token) throws PermissionException, RemoteException, SQLException, RomexisKeyStoreException;

    /**
     * Client lists are kept per applicationName, and these calls take no token even though they
     * declare PermissionException.
     */
    LinkedList<CRMIClientInfo> getClientList(String applicationName) throws java.rmi.RemoteException, PermissionException;

    /**
     * Replaces oldClient with newClient in the list for applicationName, so oldClient must match
     * an entry that getClientList returned.
     */
    void updateClientList(CRMIClientInfo oldClient, CRMIClientInfo newClient, String applicationName) throws java.rmi.RemoteException, PermissionException;

    // Check if server has the file specified by path
    default boolean serverFileExists(String path) throws RemoteException {
        // The default answers false without checking anything, so an implementation that does not
        // override it reports every path as missing.
        return false;
    }

    /**
     * Change encryption keys. Runs key rotation and saves new keys.
     *
     * @param token Authorization token
     * @return result of the key change
     * @throws IllegalStateException if any key rotation handler fails to change keys
     */
    boolean changeEncryptionKeys(String token) throws PermissionException, RemoteException, IllegalStateException, SQLException;

    /**
     * Returns all REST API keys that the token is allowed to see.
     */
    List<ApiKey> getRestApiKeys(String token) throws PermissionException, RemoteException, Exception;
    /**
     * Returns a List even for one name, so a name may match no keys.
     */
    List<ApiKey> getRestApiKey(String token, String keyName) throws PermissionException, RemoteException, Exception;
    /**
     * Takes only the token, so the new key's values come from the implementation and not from the
     * caller.
     */
    int createRestApiKey(String token) throws PermissionException, RemoteException, Exception;
    /**
     * Deletes by the numeric id of the key, not by its name.
     */
    int deleteRestApiKey(String token, int keyId) throws PermissionException, RemoteException, Exception;
    /**
     * Takes the whole ApiKey, so every field the caller sends becomes the new value.
     */
    int updateRestApiKey(String token, ApiKey key) throws PermissionException, RemoteException, Exception;
}
