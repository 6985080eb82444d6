/*
 * Implements IBaseProxy inside the viewer process without any server connection, answering every
 * proxy call locally. Local-setting reads and writes are the only calls that reach real data, and
 * they are forwarded to the ViewerData held since construction. Server-only operations such as
 * global settings, tasks, certificates and system files write a debug log line and then throw
 * UnsupportedOperationException. Tracking, key-vault, API-key and IoT calls do nothing and return
 * a fixed value: true, false, 0, null or a new empty list. No call changes any state in this
 * class, so the order of calls does not matter.
 */
package telravex.proxy;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import telravex.model.ViewerData;
import telravex.ui.RxViewer;

import ralradex.iserver.IBaseProxy;
import ralradex.iserver.KeyVaultNotAccessibleException;
import ralradex.pmiot.PmIotIntegration;
import ralradex.tools.PermissionException;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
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
 * Callers holding an IBaseProxy get this object and use it like a remote proxy. None of the shown
 * bodies throws RemoteException, even though most signatures declare it. Any failure comes from
 * ViewerData or from UnsupportedOperationException, which is unchecked, so a catch block for the
 * declared checked exceptions will not see it.
 */
public class BaseProxyAdapter implements IBaseProxy {

	/**
	 * Set once by the constructor and never reassigned. Only the three local-setting methods read
	 * it.
	 */
	private ViewerData m_ViewerData;
	
	/**
	 * The argument is not checked. A null ViewerData goes unnoticed until one of the local-setting
	 * methods dereferences it and throws NullPointerException.
	 */
	public BaseProxyAdapter(ViewerData viewerData) {
		m_ViewerData = viewerData;
	}
	
	/**
	 * Always reports the link as up, because there is no connection to check. Liveness or
	 * reconnect checks by callers always succeed.
	 */
	@Override
	public boolean isAlive() throws RemoteException {
		return true;
	}

	/**
	 * Tracking events are dropped, and nothing is stored, logged or sent. The same holds for every
	 * tracking overload below.
	 */
	@Override
	public void trackedEvent(String eventMessage) throws RemoteException, Exception {
	}
	
	@Override
	public void trackedEvent(String eventMessage, String msg) throws RemoteException, Exception {
	}

	@Override
	public void trackModule(String module) throws RemoteException, Exception {		
	}

	@Override
	public void trackSubModule(String module) throws RemoteException, Exception {		
	}

	@Override
	public void trackPatientSession(boolean isPatient) throws RemoteException, Exception {		
	}

	@Override
	public void trackUserSession(boolean isUser, String userName) throws RemoteException, Exception {
	}

	public void trackPageView(String pageName) throws RemoteException, Exception {
	}
	
	/**
	 * The flag is ignored. After set_usageTrackingOn(true), is_usageTrackingOn still returns
	 * false.
	 */
	@Override
	public void set_usageTrackingOn(boolean usageTrackingOn) throws RemoteException, Exception {
	}

	@Override
	public boolean is_usageTrackingOn() throws RemoteException, Exception {
		return false;
	}

	@Override
	public void createTelemetry() throws RemoteException, Exception {		
	}

	/**
	 * Every throwing method follows this pattern. It logs its own name at debug level first, so
	 * the log shows which call failed before the unchecked UnsupportedOperationException reaches
	 * the caller.
	 */
	@Override
	public LinkedList<GlobalSetting> selectGlobalSettings() throws RemoteException, Exception {
	    RxLogWriter.LOG.debug("---___---BaseProxyAdapter: selectGlobalSettings");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<GlobalSetting> saveGlobalSettings(LinkedList<GlobalSetting> old_settings, LinkedList<GlobalSetting> new_settings) throws Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: saveGlobalSettings");
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Unlike its neighbours, this method throws without writing a log line first, so the debug log
	 * gives no trace of the call.
	 */
	@Override
	public LinkedList<GlobalSetting> upsertGlobalSettings(LinkedList<GlobalSetting> oldSettings, LinkedList<GlobalSetting> newSettings, int updaterID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public GlobalSetting replaceGlobalSettingValue(GlobalSetting globalSetting) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: replaceGlobalSettingValue");
		throw new UnsupportedOperationException();
	}

	@Override
	public GlobalSetting insertGlobalSettingValue(GlobalSetting globalSetting) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: insertGlobalSettingValue");
		throw new UnsupportedOperationException();
	}

	@Override
	public String getServerPath(int pathId) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getServerPath");
		throw new UnsupportedOperationException();
	}

	@Override
	public void setServerPath(int pathId, String newPath) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: setServerPath");
		throw new UnsupportedOperationException();
	}

	/**
	 * Forwards the filter setting unchanged and returns whatever list ViewerData produces.
	 * Exceptions from ViewerData pass straight through to the caller.
	 */
	@Override
	public LinkedList<LocalSetting> selectLocalSettings(LocalSetting setting) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: selectLocalSettings");
		return m_ViewerData.selectLocalSettings(setting);
	}

	@Override
	public LocalSetting insertLocalSetting(LocalSetting setting) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: insertLocalSetting");
		return m_ViewerData.insertLocalSetting(setting);
	}

	/**
	 * The old and new settings are passed to ViewerData in the same order they were received.
	 * Swapping them would update the wrong record.
	 */
	@Override
	public LocalSetting updateLocalSetting(LocalSetting old_setting, LocalSetting new_setting) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: updateLocalSetting");
		return m_ViewerData.updateLocalSetting(old_setting,new_setting);
	}

	/**
	 * The only log line here guarded by RxViewer.isDebug(). The method builds a new empty list on
	 * every call, so a caller that adds to it does not affect later results. The target argument
	 * is never read.
	 */
	@Override
	public LinkedList<LaunchTarget> selectLaunchTargets(LaunchTarget target) throws RemoteException, Exception {
		if (RxViewer.isDebug()) RxLogWriter.LOG.debug("---___---BaseProxyAdapter: selectLaunchTargets");
		return new LinkedList<LaunchTarget>();
	}

	@Override
	public LaunchTarget insertLaunchTarget(LaunchTarget target) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: insertLaunchTarget");
		throw new UnsupportedOperationException();
	}

	@Override
	public LaunchTarget updateLaunchTarget(LaunchTarget oldTarget, LaunchTarget newTarget) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: updateLaunchTarget");
		throw new UnsupportedOperationException();
	}

	@Override
	public RomexisVersion getServerVersion() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getServerVersion");
		throw new UnsupportedOperationException();
	}

	@Override
	public ClinicCareVersion getServerClinicCareVersion() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getServerClinicCareVersion");
		throw new UnsupportedOperationException();
	}

	@Override
	public RxDateTime getServerTime() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getServerTime");
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns true for any clientName and clientIp, including null, so code that branches on this
	 * result always takes the server-workstation path.
	 */
	@Override
	public boolean isServerWorkstation(String clientName, String clientIp) throws RemoteException, Exception {
		return true;
	}

	/**
	 * Both getSysFile overloads throw, so no system file can be fetched by name or by folder plus
	 * name.
	 */
	@Override
	public byte[] getSysFile(String fileName) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getSysFile");
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getSysFile(String folder, String fileName) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getSysFile");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void saveSysFile(String fileName, byte[] data) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: saveSysFile");
		throw new UnsupportedOperationException();
	}

	/**
	 * The three DIDAPI configuration methods all throw. Even the boolean query gives no answer, so
	 * callers cannot use it as a harmless probe.
	 */
	@Override
	public void extractDIDAPIConfigFiles(int workstationId, String checksum) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: extractDIDAPIConfigFiles");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getDIDAPIConfigFilesChecksum(int workstationId) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getDIDAPIConfigFilesChecksum");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean shouldReplicateDIDAPIConfigsToServer() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: shouldReplicateDIDAPIConfigsToServer");
		throw new UnsupportedOperationException();
	}

	/**
	 * viewerType is ignored. Each call returns a new, empty, modifiable list, and the two list
	 * methods below behave the same way.
	 */
	@Override
	public LinkedList<String> getViewerFileNames(int viewerType) throws RemoteException, Exception {
		return new LinkedList<String>();
	}

	@Override
	public LinkedList<String> getBurnerFileNames() throws RemoteException, Exception {
		return new LinkedList<String>();
	}

	@Override
	public LinkedList<String> getManualFileNames() throws RemoteException, Exception {
		return new LinkedList<String>();
	}

	/**
	 * Returns null for every language rather than an empty Manual, so callers must check for null
	 * before using the result.
	 */
	@Override
	public Manual getManual(String language) throws RemoteException, Exception {
		return null;
	}

	/**
	 * Every task operation throws, including the read-only queries, so no code path can list tasks
	 * here.
	 */
	@Override
	public LinkedList<CTaskConfig> getTasks() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getTasks");
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<TaskResult> getTaskResults() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getTaskResults");
		throw new UnsupportedOperationException();
	}

	@Override
	public CTaskConfig updateTask(CTaskConfig oldTask, CTaskConfig newTask) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: updateTask");
		throw new UnsupportedOperationException();		
	}

	@Override
	public CTaskConfig insertTask(CTaskConfig task) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: insertTask");
		throw new UnsupportedOperationException();
	}

	/**
	 * All analysis-type file operations throw, including the MD5 lookup, so no file can be
	 * compared or synced through this proxy.
	 */
	@Override
	public File[] getAnalysisTypes() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getAnalysisTypes");
		throw new UnsupportedOperationException();	
	}

	@Override
	public byte[] getAnalysisTypeFile(String fileName) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getAnalysisTypeFile");
		throw new UnsupportedOperationException();	
	}

	@Override
	public String getAnalysisTypeFileMD5(String fileName) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getAnalysisTypeFileMD5");
		throw new UnsupportedOperationException();	
	}

	@Override
	public void saveAnalysisTypeFile(String fileName, byte[] data) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: saveAnalysisTypeFile");
		throw new UnsupportedOperationException();	
	}

	@Override
	public void deleteSmileDesignFile(String fileName) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: deleteSmileDesignFile");
		throw new UnsupportedOperationException();	
	}

	/**
	 * Both getServerConstants overloads throw, whether asked for the whole map or for a single
	 * key.
	 */
	@Override
	public Map<String, Object> getServerConstants() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getServerConstants");
		throw new UnsupportedOperationException();	
	}

	@Override
	public Object getServerConstants(String key) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: getServerConstants key");
		throw new UnsupportedOperationException();	
	}

	/**
	 * Receiving-facility and IHE actor operations all throw, both reads and writes.
	 */
	@Override
	public ArrayList<CReceivingFacility> selectReceivingFacilities() throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: selectReceivingFacilities");
		throw new UnsupportedOperationException();	
	}

	@Override
	public CReceivingFacility selectReceivingFacility(ReceivingFacility rf) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: selectReceivingFacility rf");
		throw new UnsupportedOperationException();
	}

	@Override
	public CReceivingFacility insertReceivingFacility(CReceivingFacility crf) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: insertReceivingFacility crf");
		throw new UnsupportedOperationException();
	}

	@Override
	public CReceivingFacility updateReceivingFacility(CReceivingFacility old_crf, CReceivingFacility new_crf) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: updateReceivingFacility old_crf, new_crf");
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeActor(CIHEActor cActor) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: removeActor cActor");
		throw new UnsupportedOperationException();	
		
	}

	@Override
	public void removeReceivingFacility(CReceivingFacility crf) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: removeReceivingFacility crf");
		throw new UnsupportedOperationException();
	}

	/**
	 * Declares only RemoteException and SQLException, but the exception actually thrown is
	 * UnsupportedOperationException, which neither of those catches.
	 */
	@Override
	public int insertCertificate(CCertificate certificate, String token) throws RemoteException, SQLException {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: insertCertificate certificate");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int updateCertificate(CCertificate old_certificate, CCertificate new_certificate, String token) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: updateCertificate old_certificate new_certificate");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public LinkedList<CCertificate> selectCertificate(Certificate certificate, String token) throws RemoteException, Exception  {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: selectCertificate certificate");
		throw new UnsupportedOperationException();
	}

	@Override
	public ArrayList<CCertificate> selectCertificates(String token) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: selectCertificates");
		throw new UnsupportedOperationException();
	}

	@Override
	public int deleteCertificates(LinkedList<Integer> certificateIds, String token) throws RemoteException, Exception {
		RxLogWriter.LOG.debug("---___---BaseProxyAdapter: deleteCertificates certificateIds");
		throw new UnsupportedOperationException();
	}

	/**
	 * Logs at info level rather than debug, unlike the other throwing methods, so this call can
	 * appear in logs where debug output is off.
	 */
	@Override
	public LinkedList<String> getKeyStoreAliasesForDicom(String token) throws RemoteException, SQLException {
		RxLogWriter.LOG.info("---___---BaseProxyAdapter: getKeyStoreAliases");
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns null for any alias instead of throwing, unlike the certificate methods above.
	 * Callers see "no entry" rather than an error.
	 */
	@Override
	public CKeyStoreEntry getKeyStoreEntry(String alias, String token)
			throws RemoteException, SQLException, RomexisKeyStoreException {
		return null;
	}
	
	/**
	 * The props map is accepted and discarded, as are the props and metrics maps in the next
	 * overload.
	 */
	@Override
	public void trackedEvent(String eventMessage, Map<String, String> props)
			throws RemoteException, Exception {
	
	}

	@Override
	public void trackedEvent(String eventMessage, Map<String, String> props, Map<String, Double> metrics)
			throws RemoteException, Exception {
	
	}

	/**
	 * Always reports the vault as inaccessible, but none of the vault methods throws
	 * KeyVaultNotAccessibleException. Callers must rely on this boolean, not on an exception.
	 */
	@Override
	public boolean keyVaultIsAccessible() throws KeyVaultNotAccessibleException, RemoteException {
		return false;
	}

	/**
	 * Always returns null. Because keyVaultSetKey stores nothing, calling keyVaultSetKey("a", "b",
	 * token) and then keyVaultGetKey("a", token) still yields null, and keyVaultKeyExists("a")
	 * stays false.
	 */
	@Override
	public String keyVaultGetKey(String key, String token) throws KeyVaultNotAccessibleException, RemoteException {
		return null;
	}

	@Override
	public boolean keyVaultKeyExists(String key) throws KeyVaultNotAccessibleException, RemoteException {
		return false;
	}

	/**
	 * Removing and setting keys both return without effect and without signalling failure.
	 */
	@Override
	public void keyVaultRemoveKey(String key, String token) throws KeyVaultNotAccessibleException, RemoteException {
		
	}

	@Override
	public void keyVaultSetKey(String key, String value, String token)
		throws KeyVaultNotAccessibleException, RemoteException {
		
	}

	/**
	 * Returns false without reading or clearing either password array. Any clearing of the arrays
	 * is left to the caller.
	 */
	@Override
	public boolean keyVaultChangePassword(char[] oldPassword, char[] newPassword, String token)
		throws KeyVaultNotAccessibleException, RemoteException {
		return false;
	}
	/**
	 * Returns false and changes nothing. The declared IllegalStateException and SQLException are
	 * never thrown here.
	 */
	@Override
	public boolean changeEncryptionKeys(String token) throws RemoteException, IllegalStateException, SQLException {
		return false;
	}

	/**
	 * Returns null, not an empty list like the file-name methods, so iterating the result directly
	 * throws NullPointerException.
	 */
	@Override
	public LinkedList<CRMIClientInfo> getClientList(String token) throws RemoteException, PermissionException {
		return null;
	}

	/**
	 * The old and new client records are ignored, and the token is never checked.
	 */
	@Override
	public void updateClientList(CRMIClientInfo old_CRMIClientInfo, CRMIClientInfo new_CRMIClientInfo, String token) throws RemoteException, PermissionException {
	}

	/**
	 * The API-key queries return null lists, and create, delete and update return 0. No key is
	 * ever created or changed, whatever token or id is passed.
	 */
	@Override
	public List<ApiKey> getRestApiKeys(String token) throws PermissionException,RemoteException, Exception {
		return null;
	}

	@Override
	public int createRestApiKey(String token)throws PermissionException, RemoteException, Exception {
		return 0;
	}

	@Override
	public int deleteRestApiKey(String token, int id)throws PermissionException,RemoteException, Exception {
		return 0;
	}

	@Override
	public int updateRestApiKey(String token, ApiKey apikey)throws PermissionException,RemoteException, Exception {
		return 0;
	}

	@Override
	public List<ApiKey> getRestApiKey(String token, String givenApiKey)throws PermissionException, RemoteException, Exception {
		return null;
	}

	/**
	 * Both keystore list queries return null for any token, with no permission check.
	 */
	@Override
	public List<CKeyStoreEntry> getKeyStoreEntriesForAPI(String token) throws PermissionException, RemoteException, SQLException, RomexisKeyStoreDecryptionException {
		return null;
	}

	@Override
	public List<String> getKeyStoreAliases(String token) throws PermissionException, RemoteException, SQLException, RomexisKeyStoreDecryptionException {
		return null;
	}

	/**
	 * IoT integration setup does nothing, and the two event handlers below ignore the event and
	 * any extra args.
	 */
	@Override
	public void createTaltalorIotIntegration() {
	}

	@Override
	public void handleTaltalorIotIntegrationConnectionEvent(PmIotIntegration.ConnectionEvent event) {
		
	}

	@Override
	public void handleTaltalorIotIntegrationConnectionEvent(PmIotIntegration.ConnectionEvent event, Object... args) {
		
	}

	/**
	 * Connection state and event status come back as null rather than as any enum constant. A
	 * switch on the result would throw NullPointerException.
	 */
	@Override
	public PmIotIntegration.ConnectionState getTaltalorIotIntegrationConnectionState() {
		return null;
	}

	/**
	 * The auth event string, verification URI and user code are all null, so callers cannot start
	 * an authorisation flow through this proxy.
	 */
	@Override
	public String getTaltalorIotIntegrationAuthEventString() {
		return null;
	}

	@Override
	public String getTaltalorIotVerificationUri() {
		return null;
	}

	@Override
	public String getTaltalorIotUserCode() {
		return null;
	}

	@Override
	public PmIotIntegration.EventStatus getTaltalorIotAuthEventStatus() {
		return null;
	}

	/**
	 * Returns null for any clientId, meaning no location is ever assigned.
	 */
	@Override
	public String getAssignedLocationFromTaltalorIoT(String clientId) {
		return null;
	}

}
