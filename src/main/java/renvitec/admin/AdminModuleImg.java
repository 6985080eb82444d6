/*
 * Builds the imaging section of the administration UI as a tabbed panel holding study templates,
 * DICOM settings and security settings. The constructor only stores the parent frame, application
 * and proxies. createUI creates the panels, and until it runs getDicomPanel and getSecurityPanel
 * return null and the main panel is empty. The template tab appears only when the application
 * reports feature 20 as licensed, so the DICOM tab sits at index 0 or 1 depending on licensing.
 */
package renvitec.admin;

import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import ralradex.iserver.IBaseProxy;

import dorreria.iserver.IHL7Proxy;

import sellemex.iserver.IImagingProxy;

import solmetra.types.CUser;

/**
 * Module for admin stuff of imaging
 */
public class AdminModuleImg implements IAdminModule {

  private IImagingProxy m_ImagingProxy; // RMI ImagingProxy

  private IBaseProxy m_BaseProxy;

  private IHL7Proxy m_Hl7Proxy;

  private IRxApplication m_App;

  private Frame m_ParentFrame;

  private final JPanel m_MainPanel = PanelFactory.createEmptyPanel(1);

  private final JTabbedPane m_TabbedPane = new JTabbedPane();

  private StudyTemplatePanel m_StudyTemplatePanel;
  private DicomSettingsPanel m_DicomSettingsPanel;
  private SecuritySettingsPanel m_SecuritySettingsPanel;

  private final static int IDX_TEMPLATE = 0;
  private final static int IDX_DICOM = 1;
  private final static int IDX_SECURE = 2;

  /**
   * Constructor
   * @param parentGuiFrame Parent frame
   * @param imagingProxy ImagingProxy
   */
  public AdminModuleImg(final Frame parentGuiFrame, final IRxApplication app, final IBaseProxy baseProxy,
                        final IImagingProxy imagingProxy, final IHL7Proxy hl7Proxy) {
    super();
    m_ParentFrame = parentGuiFrame;
    m_App = app;
    m_ImagingProxy = imagingProxy;
    m_BaseProxy = baseProxy;
    m_Hl7Proxy = hl7Proxy;
  }

  @Override
  public String getTitle() {
    return ResImg.L_IMAGING;
  }

  @Override
  public void setUser(CUser cuser) {
  }

  @Override
  public void createUI() {

    if (m_App.isFeatureLicensed(20)) {
      // Templates are loaded right away so the tab has its content when first shown.
      m_StudyTemplatePanel = new StudyTemplatePanel(m_ParentFrame, m_App, m_ImagingProxy);
      m_StudyTemplatePanel.loadTemplates();
      m_TabbedPane.addTab(ResImg.L_TEMPLATES, m_StudyTemplatePanel);
    }

    // The DICOM, resource proxies and client workstation come from the application object rather
    // than from this class's fields.
    m_DicomSettingsPanel = new DicomSettingsPanel(m_ParentFrame, m_App,
        m_BaseProxy, m_ImagingProxy, m_App.getDicomProxy(), m_App.getResourceProxy(), m_App.getClientWorkstation());
    m_TabbedPane.addTab(AdmText.DICOM, m_DicomSettingsPanel);

    m_SecuritySettingsPanel = new SecuritySettingsPanel(m_ParentFrame, m_BaseProxy, true);
    m_TabbedPane.addTab(AdmText.SECURITY, m_SecuritySettingsPanel);

    // The tabbed pane is added only after all of its tabs exist.
    m_MainPanel.add(m_TabbedPane);
  }

  @Override
  public JComponent getMainPanel() {
    return m_MainPanel;
  }

  public JPanel getDicomPanel() {
      return m_DicomSettingsPanel;
  }

  public JPanel getSecurityPanel() {
    return m_SecuritySettingsPanel;
  }
}
