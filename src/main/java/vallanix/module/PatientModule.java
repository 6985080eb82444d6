/*
 * Acts as the patient module: initModule takes the application's proxies, registers this object as
 * the IPatientModule service and, when both key settings are present, registers IDDXServices and
 * IDicomServices. Either createUI builds the Swing PatientPanel or createFxUI builds the JavaFX
 * PatientPanelFx, and most later calls forward to whichever panel exists. The current user and
 * patient are cached here and pushed down to the panels and the admin modules only when a
 * different object arrives. The admin and merge modules are created lazily on first request.
 * initModule must run before loadServices and the UI builders, because they all read m_App and the
 * proxies.
 */
package vallanix.module;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;

import javax.swing.JComponent;

import belsatec.ddx.DDXServices;
import belsatec.ddx.IDDXServices;
import belsatec.iadmin.IAdminModule;
import belsatec.iadmin.IAdminModuleSetting;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.uikit.RxPanel;

import vallanix.admin.resource.AdminModuleRes;
import vallanix.admin.resource.PatientMergeModule;
import vallanix.admin.resource.PatientMergeSettings;
import vallanix.admin.resource.UserManagementSettings;
import vallanix.patient.PatientPanel;
import vallanix.patient.PatientPanelFx;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import valroro.iserver.IDicomProxy;
import valroro.service.DcmImage;

import sellemex.iclient.IDicomServices;
import sellemex.iserver.IImagingProxy;

import solmetra.iclient.IDRPatient;
import solmetra.iclient.IFiles;
import solmetra.iclient.IPatientChangedListener;
import solmetra.iclient.IPatientChangedListenerRegister;
import solmetra.iclient.IPatientModule;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public final class PatientModule extends RxPanel
		implements IRxModule, IPatientModule, IPatientChangedListenerRegister {

	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy;
	private IDicomProxy m_DicomProxy;
	private IBaseProxy m_BaseProxy;

	private IRxApplication m_App;

	private CUser m_CUser;
	private CPatient m_CPatient;

	private PatientPanelFx m_PatientPanelFx;
	
	private PatientPanel m_PatientPanel;
	private IDRPatient m_DRPatientService;
	private IFiles m_FilesService;

	private IAdminModule m_AdminModule;
	private List<IAdminModuleSetting> m_AdminModuleSettings;
	private IAdminModule m_PatientMergeModule;

	/**
	 * Null listeners are never stored; duplicates are kept, and remove drops only the first equal
	 * entry.
	 */
	private ArrayList<IPatientChangedListener> m_PatientChangedListeners = new ArrayList<>();

	/**
	 * Guards createUI so the Swing panel is built and added at most once; it is set before
	 * construction, so a repeated call made during construction also returns early.
	 */
	private volatile boolean m_InitDone = false;

	public PatientModule() {
		super(1, null);
	}

	@Override
	public boolean updatePatient(CPatient patient) {
		// Goes only to the JavaFX panel, so createFxUI must have run first.
		return m_PatientPanelFx.updatePatient(patient);
	}

	/**
	 * Set by both createUI and createFxUI, so it reports that either UI exists, not which one.
	 */
	boolean m_CreateUIDone = false;

	@Override
	public boolean createUIDone() {
		return m_CreateUIDone;
	}

	@Override
	public Node createFxUI() {
		// Unlike createUI, this has no guard: each call builds a new panel and replaces the stored
		// reference.
		m_PatientPanelFx = new PatientPanelFx();
		Node module_content = m_PatientPanelFx.createPanel(m_App, this);
		m_CreateUIDone = true;
		return module_content;
	}

	@Override
	public void createUI() {
		if (m_InitDone == true) {
			return;
		}
		
		m_InitDone = true;
		m_PatientPanel = new PatientPanel(
				m_App,
				m_BaseProxy,
				m_ResourceProxy,
				m_ImagingProxy,
				m_DicomProxy,
				m_FilesService,
				this);
		
		add(m_PatientPanel);
		m_CreateUIDone = true;
	}

	/**
	 * Builds a new panel from the same dependencies, but does not store it or add it here, so
	 * setUser and refreshPatientList never reach it.
	 */
	public PatientPanel generatePatientPanel() {
		return new PatientPanel(
				m_App,
				m_BaseProxy,
				m_ResourceProxy,
				m_ImagingProxy,
				m_DicomProxy,
				m_FilesService,
				this);
	}

	public void setSelectedCard(int index) {
		// Card selection applies only to the Swing panel; before createUI this does nothing.
		if (m_PatientPanel == null) return;
		m_PatientPanel.setSelectedCard(index);
	}

	@Override
	public void setInitialFocus() {
		requestFocusInWindow();
		m_PatientPanelFx.setInitialFocus();
	}

	@Override
	public void initModule(IRxApplication app) throws Exception {
		m_App = app;
		// Registration happens before any early return below, so IPatientModule is available even
		// when the DDX keys are missing.
		m_App.registerService(IPatientModule.class, this);

		m_ResourceProxy = m_App.getResourceProxy();
		m_ImagingProxy = m_App.getImagingProxy();
		m_DicomProxy = m_App.getDicomProxy();
		m_BaseProxy = m_App.getBaseProxy();

		String hostname = RxSettings.getGS(900, "localhost");
		String hostPort = RxSettings.getGS(901, "8080");
		String clientProxyHostname = RxSettings.getGS(903, null);
		String clientProxyPort = RxSettings.getGS(904, "0");

		// nPort stays 80 unless the setting parses: the default "8080" gives 8080, while an
		// unparsable value is logged and leaves 80.
		int nPort = 80;
		int nProxyPort = 0;

		if (hostPort != null && hostPort.length() > 0) {
			try {
				nPort = Integer.parseInt(hostPort);
			} catch (Exception ex) {
				RxLogWriter.LOG.debug("Could not parse " + hostPort + " to int");
			}
		}

		// No length check here: a null or empty setting makes parseInt throw
		// NumberFormatException, which is caught and leaves 0.
		try {
			nProxyPort = Integer.parseInt(clientProxyPort);
		} catch (Exception ex) {
			RxLogWriter.LOG.debug("Could not parse '" + clientProxyPort + "' to int");
		}
		
		String hostnameDDX = RxSettings.getGS(950, "www.ddxdental.com");
		String clientProxyAddressDDX = RxSettings.getGS(953, null);
		String clientProxyPortDDX = RxSettings.getGS(954, "0");

		int nProxyPortDDX = 0;
		try {
			nProxyPortDDX = Integer.parseInt(clientProxyPortDDX);
		} catch (Exception exx) {
			RxLogWriter.LOG.debug("Could not parse '" + clientProxyPortDDX + "' to int");
		}
		
		String appKey = RxSettings.getGS(951, "none");
		// contains, not equals, is used, so any stored key that includes the text "none" counts as
		// missing.
		if (appKey.contains("none"))
		{
			RxLogWriter.LOG.debug("Could not register DDX dental services: No application key in DB");
			// Returning here also skips the IDicomServices registration at the end.
			return;
		}
		
		String appPrvKey = RxSettings.getGS(952, "none");
		if (appPrvKey.contains("none"))
		{
			RxLogWriter.LOG.debug("Could not register DDX dental services: No pkey in DB");
			return;
		}
		
		m_App.registerService(IDDXServices.class,
				new DDXServices(hostnameDDX, appKey, appPrvKey, clientProxyAddressDDX, nProxyPortDDX));
		
		// Reached only when both key settings are present.
		m_App.registerService(IDicomServices.class, new DcmImage());
	}

	@Override
	public void loadServices() {
		// Either cast may give null when no provider is registered; refreshImageList calls this
		// again if m_FilesService is still null.
		m_FilesService = (IFiles) m_App.getServiceProvider(IFiles.class);
		m_DRPatientService = (IDRPatient) m_App.getServiceProvider(IDRPatient.class);
	}

	@Override
	public void exitModule() {
		
	}

	@Override
	public String getName() {
		return "Patients";
	}

	@Override
	public PatientPanelFx getPatientPanelFx() {
		return m_PatientPanelFx;
	}

	@Override
	public int getHelpCode() {
		// 100 is the fallback when only the JavaFX UI, or no UI, exists.
		int code = 100;
		if (m_PatientPanel != null)
			code = m_PatientPanel.getHelpCode();
		return code;
	}

	@Override
	public void setSelected() {
		if (m_PatientPanel != null) {
			setInitialFocus();
			m_PatientPanel.setInitialFocus();
			m_PatientPanel.setSelected();
		}
	}
	
	public void frameMoved() {
		
	}

	@Override
	public JComponent getMainPanel() {
		return this;
	}

	@Override
	public Object getPatientPanel() {
		return m_PatientPanel;
	}

	@Override
	public IAdminModule getAdminModule() {
		// Created once and then reused; setUser forwards only to instances that already exist.
		if (m_AdminModule == null)
			m_AdminModule = new AdminModuleRes(m_App.getMainFrame(), m_App, m_ResourceProxy);
		return m_AdminModule;
	}

	@Override
	public List<IAdminModuleSetting> getAdminModuleSettings() {
		// Built once; the calls to the getters create the admin and merge modules as a side
		// effect. The casts throw ClassCastException if setPatientMergeModule installed a
		// different implementation.
		if (m_AdminModuleSettings == null) {
			m_AdminModuleSettings = new ArrayList<IAdminModuleSetting>();
			m_AdminModuleSettings.add(new UserManagementSettings((AdminModuleRes)getAdminModule()));
			m_AdminModuleSettings.add(new PatientMergeSettings((PatientMergeModule)getPatientMergeModule()));
		}
		return m_AdminModuleSettings;
	}

	@Override
	public int[] getDisablingPermissionCodes() {
		int[] codes = {160};
		return codes;
	}

	public IAdminModule getPatientMergeModule() {
		if (m_PatientMergeModule == null)
			m_PatientMergeModule = new PatientMergeModule(m_App.getMainFrame(), m_App, m_App.getRomexisSession());
		return m_PatientMergeModule;
	}

	@Override
	public boolean canClose() {
		return m_PatientPanelFx.canClose();
	}

	@Override
	public void setPatient(CPatient cpatient) {
		// Reference comparison: passing the same object again is ignored even if its fields
		// changed, and only the JavaFX panel is told of the change.
		if (m_CPatient == cpatient) {
			return;
		}
		m_CPatient = cpatient;
		if (m_PatientPanelFx != null) {
			m_PatientPanelFx.setPatient(cpatient);
		}
	}

	@Override
	public boolean needsPatient() {
		return false;
	}

	@Override
	public void setUser(CUser cuser) {
		// Pushes the new user to every component created so far; components created later do not
		// get it from here.
		if (m_CUser == cuser) {
			return;
		}
		m_CUser = cuser;
		if (m_PatientPanel != null) {
			m_PatientPanel.setUser(cuser);
		}
		if (m_AdminModule != null) {
			m_AdminModule.setUser(cuser);
		}
		if (m_PatientMergeModule != null) {
			m_PatientMergeModule.setUser(cuser);
		}
		if (m_PatientPanelFx != null) {
			m_PatientPanelFx.setUser(cuser);
		}
	}

	@Override
	public void activatePatientModule() {
		boolean force = false;
		// force is false for this selection request.
		m_App.selectModule(this, force);
	}

	@Override
	public void refreshPatientList() {
		if (m_PatientPanel != null) {
			m_PatientPanel.refreshPatientList(m_PatientPanel.m_PatientListScrollPane);
		}
		if (m_PatientPanelFx != null) {
			m_PatientPanelFx.refreshPatientList();
		}
	}

	@Override
	public Object getSelectedPatientListElement() {
		return m_PatientPanel.getSelectedPatientListElement();
	}

	private void onRecentPatients() {
		revalidate();
	}

	private void onTodaysPatients() {
		revalidate();
	}

	@Override
	protected void onOK() {
	}

	@Override
	public void addPatientChangedListener(IPatientChangedListener listener) {
		if (listener != null)
			m_PatientChangedListeners.add(listener);
	}

	@Override
	public void removePatientChangedListener(IPatientChangedListener listener) {
		if (listener != null)
			m_PatientChangedListeners.remove(listener);
	}

	@Override
	public String isBusyOnBackground() {
		return null;
	}

	/**
	 * Settings that getAdminModuleSettings has already built keep the previous merge module.
	 */
	public void setPatientMergeModule(IAdminModule m)
	{
		m_PatientMergeModule = m;
	}

	@Override
	public void refreshImageList() {
		
		if (m_PatientPanelFx != null) {
			
			// Loads images for the application's current patient and blocks until the loader
			// thread ends. If the wait is interrupted, the error is logged and the files service
			// is still updated.
			Thread loader = m_PatientPanelFx.startImageLoading(null, m_App.getCurrentPatient());
			try {
				loader.join();
			} catch (InterruptedException e) {
				RxLogWriter.LOG.error(e);
			}
			
			if (m_FilesService == null)
			{
				loadServices();
			}
			if (m_FilesService != null)
			{
				m_FilesService.updateImageList();
			}
		}
	}
}
