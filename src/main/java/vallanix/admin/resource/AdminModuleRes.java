/*
 * Supplies the resource administration module: createUI builds a tabbed panel with a group tab and
 * a user tab, both made from the parent frame, application and resource proxy kept by the
 * constructor. The two panels exist only after createUI, so getUsersPanel and getGroupsPanel
 * return null before it.
 */
package vallanix.admin.resource;

import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CUser;

public class AdminModuleRes implements IAdminModule {

  private IResourceProxy m_ResourceProxy;
  private IRxApplication m_App;
  private Frame m_ParentFrame;

  private final JPanel m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
  private UserPanel m_UsersPanel;
  private GroupPanel m_GroupPanel;

  public AdminModuleRes(Frame parentFrame, IRxApplication app, IResourceProxy resourceProxy) {
    m_ParentFrame = parentFrame;
    m_App = app;
    m_ResourceProxy = resourceProxy;
  }

  @Override
  public String getTitle() {
    return AdmText.T_RESOURCE;
  }

  /**
   * Ignored here; GroupPanel reads the current user from the application at each action.
   */
  @Override
  public void setUser(CUser cuser) {
  }

  /**
   * Call once; each call builds new panels and adds another tabbed pane to the same main panel.
   */
  @Override
  public void createUI() {
    m_UsersPanel = new UserPanel(m_ParentFrame, m_App, m_ResourceProxy);
    m_GroupPanel = new GroupPanel(m_ParentFrame, m_ResourceProxy, m_App);
    JTabbedPane tabbedPane = new JTabbedPane();
    tabbedPane.addTab(AdmText.TAB_GROUPS, m_GroupPanel);
    tabbedPane.addTab(AdmText.TAB_USERS, m_UsersPanel);
    m_MainPanel.add(tabbedPane);
  }

  @Override
  public JComponent getMainPanel() {
    return m_MainPanel;
  }

  public JPanel getUsersPanel() {
    return m_UsersPanel;
  }
  
  public JPanel getGroupsPanel() {
    return m_GroupPanel;
  }

}
