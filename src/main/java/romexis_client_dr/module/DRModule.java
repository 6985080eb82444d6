/*
 * The dental record module that the imaging module of the record embeds: it owns the
 * DentalRecord view, feeds it the patient, and hosts the imaging component the parent module
 * hands over. Its dental record services give access to the view.
 */
package romexis_client_dr.module;

import javax.swing.JComponent;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;

import romexis_client_dr.ui.DentalRecord;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class DRModule {

	private final IRxModule m_Parent;
	private IRxApplication m_App;
	private DentalRecord m_DentalRecord;
	private CPatient m_CPatient;
	private CUser m_CUser;

	/**
	 * @param parent the module that embeds the dental record
	 */
	public DRModule(IRxModule parent) {
		m_Parent = parent;
	}

	public IRxModule getParent() {
		return m_Parent;
	}

	public void initModule(IRxApplication app) throws Exception {
		m_App = app;
	}

	public void loadServices() {
	}

	/** Builds the record view once. */
	public void createUI() {
		if (m_DentalRecord == null) {
			m_DentalRecord = new DentalRecord(m_App);
			m_DentalRecord.setPatient(m_CPatient);
		}
	}

	/**
	 * Puts the parent's image area and image overview into the record view.
	 */
	public void addImagingComponent(JComponent imagePanel, JComponent overview) {
		createUI();
		m_DentalRecord.setImagingComponent(imagePanel, overview);
	}

	public JComponent getMainPanel() {
		createUI();
		return m_DentalRecord;
	}

	/**
	 * @return this module, whose getDentalRecord gives the record view
	 */
	public DRModule getDentalRecordServices() {
		return this;
	}

	/**
	 * @return the record view, or null before createUI
	 */
	public DentalRecord getDentalRecord() {
		return m_DentalRecord;
	}

	public void setPatient(CPatient cpatient) {
		m_CPatient = cpatient;
		if (m_DentalRecord != null)
			m_DentalRecord.setPatient(cpatient);
	}

	public void setUser(CUser cuser) {
		m_CUser = cuser;
	}

	public CUser getUser() {
		return m_CUser;
	}

	public void exitModule() {
		setPatient(null);
	}

	public int getHelpCode() {
		return 301;
	}

	public void setSelected() {
		if (m_DentalRecord != null)
			m_DentalRecord.revalidate();
	}

	public void frameMoved() {
		if (m_DentalRecord != null)
			m_DentalRecord.repaint();
	}

	public IAdminModule getAdminModule() {
		return null;
	}

	public boolean canClose() {
		return true;
	}
}
