/*
 * Dialog for adding or editing a user group: its name, description and the Active Directory
 * group mapped to it (typed in or picked with ADGroupDlg). OK stores the group through the
 * resource proxy; an edited group is updated in place, so lists that hold it show the change.
 */
package vallanix.admin.resource;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import vallanix.res.ResResource;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.melmetra.Group;
import solmetra.melmetra.GroupAttrib;

/**
 * Implements IAddADGroup so that the browse dialog can report a picked AD name back to this
 * dialog. Callers read the outcome from m_ReturnValue and getCGroup.
 */
public class GroupAdmDlg extends RxDialog implements IAddADGroup {

  private static final long serialVersionUID = 1L;

  /** Label of the mapped AD group. */
  public static final String L_AD_GROUP = "AD group";

  private final IResourceProxy m_ResourceProxy;
  private final IRxApplication m_App;
  /** The edited group, or null while adding; after a successful OK the stored group. */
  private CGroup m_CGroup;

  private final JTextField m_NameField = new RxTextField(30);
  private final JTextField m_DescriptionField = new RxTextField(30);
  private final JTextField m_ADGroupField = new RxTextField(30);
  /**
   * The last browse dialog opened; it is null until Browse is pressed, which is why ADNameSelected
   * checks it.
   */
  private ADGroupDlg m_ADGroupDlg;

  /**
   * @param cgroup the group to edit, or null to add a new one
   */
  public GroupAdmDlg(Frame parent, CGroup cgroup, IResourceProxy resourceProxy, IRxApplication app) {
    super(parent, AdmText.L_UPDATE_GROUP, true, true);
    m_CGroup = cgroup;
    m_ResourceProxy = resourceProxy;
    m_App = app;
    // Starts as IDCANCEL, so closing or cancelling the dialog reports cancel. Only the success
    // path of onOK sets IDOK.
    m_ReturnValue = IDCANCEL;

    ((RxTextField) m_NameField).setMaxLength(85);
    ((RxTextField) m_DescriptionField).setMaxLength(255);
    JButton browse = new JButton(AdmText.L_BROWSE_AD_GROUPS);
    browse.addActionListener(e -> {
      // Each press creates a fresh ADGroupDlg, with this dialog as both its owner and its
      // IAddADGroup listener.
      m_ADGroupDlg = new ADGroupDlg(this, this);
      m_ADGroupDlg.setVisible(true);
    });
    JPanel adPanel = new JPanel(new BorderLayout(8, 0));
    adPanel.setOpaque(false);
    adPanel.add(m_ADGroupField, BorderLayout.CENTER);
    adPanel.add(browse, BorderLayout.EAST);

    // Labels and components are paired by position. The third label goes with adPanel, which holds
    // the AD field and the Browse button.
    JPanel input = PanelFactory.createInputPanel(new String[] { ResResource.L_NAME, ResResource.L_DESCRIPTION, L_AD_GROUP },
        new JComponent[] { m_NameField, m_DescriptionField, adPanel }, null);
    JPanel contentPane = (JPanel) getContentPane();
    contentPane.add(input);
    contentPane.setBorder(PanelFactory.createFillerBorder());
    addOkCancelPanel();

    // In edit mode the fields are filled from the group. A group without an AD attribute shows an
    // empty AD field, because getADGroupName returns null.
    if (cgroup != null) {
      m_NameField.setText(cgroup.getGroup().getGroupName());
      m_DescriptionField.setText(cgroup.getGroup().getDescription());
      String adName = ADGroupMap.getADGroupName(cgroup);
      m_ADGroupField.setText(adName != null ? adName : "");
    }
    pack();
    setLocationRelativeTo(parent);
  }

  @Override
  public void ADNameSelected() {
    // Overwrites whatever was typed in the AD field with the name picked in the browse dialog.
    if (m_ADGroupDlg != null)
      m_ADGroupField.setText(m_ADGroupDlg.getSelectedADName());
  }

  /**
   * @return the stored group after OK, or the group given to the constructor
   */
  public CGroup getCGroup() {
    return m_CGroup;
  }

  @Override
  protected void onOK() {
    // The name is trimmed, so a name of only spaces counts as empty and is rejected.
    String name = m_NameField.getText().trim();
    if (name.isEmpty()) {
      JOptionPane.showMessageDialog(this, AdmText.M_GROUP_REQUIRED, AdmText.L_UPDATE_GROUP, JOptionPane.ERROR_MESSAGE);
      return;
    }
    // Works on a copy of the Group, so the held m_CGroup stays untouched until the proxy call
    // succeeds.
    Group group = m_CGroup != null ? new Group(m_CGroup.getGroup()) : new Group();
    group.setGroupName(name);
    group.setDescription(m_DescriptionField.getText().trim());
    LinkedList<GroupAttrib> attribs = new LinkedList<GroupAttrib>();
    // Keeps copies of every attribute except the AD mapping, so only that attribute is replaced.
    // For example, attributes of types 7 and 100 keep type 7, and type 100 is rebuilt from the
    // field.
    if (m_CGroup != null)
      for (GroupAttrib a : m_CGroup.getGroupAttribs())
        if (a.getAttribType() != ADGroupMap.AD_GROUP_ATTRIB_TYPE)
          attribs.add(new GroupAttrib(a));
    String adName = m_ADGroupField.getText().trim();
    // An empty AD field adds no type-100 attribute, which removes the mapping. ADGroupMap then
    // treats the group as unmapped.
    if (!adName.isEmpty()) {
      GroupAttrib ad = new GroupAttrib();
      ad.setGroupID(group.getGroupID());
      ad.setAttribType(ADGroupMap.AD_GROUP_ATTRIB_TYPE);
      ad.setStringValue(adName);
      attribs.add(ad);
    }
    CGroup newGroup = new CGroup(group, attribs);
    try {
      // Reading the token inside the try means a failure here is reported like a store error, and
      // the dialog stays open.
      String token = m_App.getCurrentUser().getUserToken();
      if (m_CGroup == null) {
        // The inserted group replaces the null reference, so getCGroup returns the stored group.
        m_CGroup = m_ResourceProxy.insertGroup(newGroup, token);
      } else {
        CGroup stored = m_ResourceProxy.updateGroup(m_CGroup, newGroup, token);
        // If the update returns null, the values that were sent are used instead.
        if (stored == null)
          stored = newGroup;
        // Copies name, description and attributes into the existing object instead of swapping the
        // reference. Other fields of the held Group keep their old values.
        m_CGroup.getGroup().setGroupName(stored.getGroup().getGroupName());
        m_CGroup.getGroup().setDescription(stored.getGroup().getDescription());
        m_CGroup.getGroupAttribs().clear();
        m_CGroup.getGroupAttribs().addAll(stored.getGroupAttribs());
      }
    } catch (Exception ex) {
      RxLogWriter.LOG.error("GroupAdmDlg: saving the group failed", ex);
      // On failure m_ReturnValue stays IDCANCEL and the fields keep their input, so the user can
      // correct them and press OK again.
      JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      return;
    }
    m_ReturnValue = IDOK;
    dispose();
  }

  @Override
  protected int getHelpCode() {
    return 0;
  }
}
