/*
 * Provides a do-nothing IRxApplication, so a subclass overrides only what it needs. Almost every
 * method returns null or false, or does nothing. The working parts are the lazily created listener
 * list and a class-keyed service registry. License answers point both ways: features are reported
 * licensed and acquirable, yet getFeatureExpirationDate returns -1, which the inherited
 * hasFeatureExpired treats as expired.
 */
package belsatec.imodule;

import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JFrame;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.iadmin.IGroupAdminPanel;
import belsatec.iadmin.ILocalSettingsPanel;
import belsatec.iadmin.IUserAdminPanel;
import belsatec.localunit.LocalUnit;

import ralradex.iserver.IBaseProxy;
import ralradex.iserver.IRomexisProxy;
import ralradex.types.CLocalSettings;
import ralradex.melmetra.SmartInterfaceLicData;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;

import evronia.iserver.IDentalRecordProxy;

import dorreria.iserver.IHL7Proxy;

import sellemex.iserver.IImagingProxy;

import zendania.iserver.IRomexisSession;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

public class RxApplicationAdapter implements IRxApplication {

	/**
	 * The list is null until the first addAppListener call, so subclasses reading it must allow
	 * for null. Nothing in this class removes or notifies listeners.
	 */
	protected LinkedList<IRxAppListener> m_listeners;
	@Override
	public void addAppListener(IRxAppListener listener) {
		if(m_listeners == null){
			m_listeners = new LinkedList<>();
		}
		// Duplicates are kept, so the same listener added twice appears twice.
		m_listeners.add(listener);
	}

	@Override
	public boolean closePatient() {
		//do nothing.
		return false;
	}

	@Override
	public Device getClientWorkstation() {
		return null;
	}

	@Override
	public CPatient getCurrentPatient() {
		return null;
	}

	@Override
	public CUser getCurrentUser() {
		return null;
	}

	@Override
	public IBaseProxy getBaseProxy() {
		return null;
	}

	@Override
	public IDentalRecordProxy getDentalRecordProxy() {
		return null;
	}

	@Override
	public IDicomProxy getDicomProxy() {
		return null;
	}

	@Override
	public IHL7Proxy getHl7Proxy() {
		return null;
	}

	@Override
	public IImagingProxy getImagingProxy() {
		return null;
	}

	@Override
	public IResourceProxy getResourceProxy() {
		return null;
	}

	@Override
	public IRomexisProxy getClinicProxy() {
		return null;
	}

	@Override
	public CLocalSettings getLocalSettings() {
		return null;
	}

	/**
	 * The return type narrows to JFrame, which a covariant override allows because JFrame is a
	 * Frame.
	 */
	@Override
	public JFrame getMainFrame() {
		return null;
	}

	@Override
	public LocalUnit getConnectedUnit() {
		return null;
	}

	@Override
	public void unitConnected(LocalUnit unit) {

	}


	/**
	 * Lookups match the exact Class object, so a provider registered under a subclass is not found
	 * by asking for its interface. Hashtable rejects null keys and values, so registering null
	 * throws NullPointerException.
	 */
	final Hashtable<Class<?>, Object> m_ServiceProviders= new Hashtable<>();

	@Override
	public void registerService(Class<?> cls, Object provider) {
		// A second registration for the same class replaces the first.
		m_ServiceProviders.put(cls, provider);
	}

	@Override
	public Object getServiceProvider(Class<?> cls) {
		// Returns null when nothing was registered for the class.
		Object t=m_ServiceProviders.get(cls);
		return t;
	}

	@Override
	public LinkedList<CUser> getUserList(boolean get) {
		return null;
	}

	@Override
	public boolean isInPmBridgeMode() {
		return false;
	}

	@Override
	public boolean isInSmallXMode() {
		return false;
	}

	@Override
	public boolean isInSmallYMode() {
		return false;
	}

	@Override
	public boolean acquireLicensedFeature(int id) {
		// Reports every feature acquirable without checking anything.
		return true;
	}

	@Override
	public int getFeatureExpirationDate(int featureCode) {
		// -1 makes the inherited hasFeatureExpired return true for every feature before any server
		// call, so hasFeatureExpired(5) is true.
		return -1;
	}

	@Override
	public SmartInterfaceLicData getSmartFeatureData(int featureCode) {
		return null;
	}

	@Override
	public boolean isFeatureLicensed(int featureCode, boolean warn) {
		// Reports every feature licensed, whatever the value of warn.
		return true;
	}

	@Override
	public boolean isRenderingEnabled() {
		return false;
	}

	@Override
	public void loginDone(CUser cuser) {}

	@Override
	public void logout() {}

	@Override
	public void automaticLogout() {}

	@Override
	public boolean isModuleEnabled(IRxModule imodule) {
		// Reports every module disabled, and selectModule likewise refuses every selection.
		return false;
	}

	@Override
	public boolean selectModule(IRxModule imodule, boolean b) {
		return false;
	}

	@Override
	public boolean setActivePatient(CPatient cpatient) {
		return false;
	}

	@Override
	public boolean setWorklistEntry(CWorklistEntry worklistEntry) {
		return false;
	}

	@Override
	public void showBusyAnim(boolean showBusy) {}

	@Override
	public void showMenu(int showMenu, int mouseX) {}

	@Override
	public IRxModule getCurrentModule() {
		return null;
	}

	@Override
	public void releaseLicensedFeature(int featureCode) {}

	@Override
	public CloudServicesProxyFacade getCloudServices() {
		return null;
	}

	@Override
	public IUserAdminPanel getUserAdminPanel(String application) {
		return null;
	}

	@Override
	public ILocalSettingsPanel getLocalSettingsPanel(String application) {
		return null;
	}

	@Override
	public IGroupAdminPanel getGroupAdminPanel(String application) {
		return null;
	}

	@Override
	public IRomexisSession getRomexisSession() {
		return null;
	}

	@Override
	public boolean isSetFullScreenMode() {
		return false;
	}

	@Override
	public boolean closePatientAndUpdatePanel() {
		//do nothing.
		return false;
	}

	@Override
	public boolean setSelectedModule(String myxrayModule, boolean b) {
		return false;
	}

	@Override
	public void initModule(IRxModule xraymodule) {}

	@Override
	public boolean isSSLEnabled() {
		return false;
	}

	@Override
	public boolean setActivePatient(CPatient patient, boolean b,boolean c) {
		return false;
	}

}
