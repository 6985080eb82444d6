/*
 * Dialog for adding or editing a user: user name, first and last name, password (required for a
 * new user, optional when editing) and the groups the user is a member of. OK stores the user
 * through the resource proxy. areMembershipsEqual compares the active group memberships of two
 * users, which login uses to see whether the AD groups of a user changed.
 */
package vallanix.admin.resource;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import belsatec.iadmin.AdmTools;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.PasswordValidationException;
import ralradex.tools.PasswordValidator;
import ralradex.tools.RxLogWriter;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.melmetra.Address;
import solmetra.melmetra.GroupMembership;
import solmetra.melmetra.Person;
import solmetra.melmetra.PersonAttrib;
import solmetra.melmetra.User;

/**
 * Callers read the result from getReturnValue and getCUser after setVisible returns.
 */
public class UserAdmDlg extends RxDialog {

  private static final long serialVersionUID = 1L;

  /** Status of an inactivated group membership. */
  private static final int STATUS_INACTIVE = 5;

  private final IResourceProxy m_ResourceProxy;
  private final String m_Token;
  /** The edited user, or null while adding; after a successful OK the stored user. */
  private CUser m_CUser;

  private final JTextField m_UsernameField = new RxTextField(25);
  private final JTextField m_FirstNameField = new RxTextField(25);
  private final JTextField m_LastNameField = new RxTextField(25);
  private final JPasswordField m_PasswordField = new RxPasswordField(25);
  private final JPasswordField m_RetypeField = new RxPasswordField(25);
  /**
   * Parallel to m_CGroups: the box at index i belongs to the group at index i, and onOK relies on
   * this pairing.
   */
  private final LinkedList<JCheckBox> m_GroupBoxes = new LinkedList<JCheckBox>();
  private final LinkedList<CGroup> m_CGroups;

  /**
   * @param cuser the user to edit, or null to add one
   * @param token permission token of the current user
   */
  public UserAdmDlg(Frame parent, CUser cuser, IResourceProxy resourceProxy, String token) {
    super(parent, AdmText.L_USER_MANAGEMENT, true, true);
    m_CUser = cuser;
    m_ResourceProxy = resourceProxy;
    m_Token = token;
    m_ReturnValue = IDCANCEL;

    LinkedList<CGroup> groups = AdmTools.getCGroups(this, resourceProxy);
    // If the groups cannot be read, an empty list is used. The dialog then shows no boxes and
    // writes no memberships.
    m_CGroups = groups != null ? groups : new LinkedList<CGroup>();
    // Boxes start ticked only for active memberships, so a group whose membership is inactive
    // shows unticked.
    Set<Integer> memberOf = cuser != null ? getActiveGroupIDs(cuser) : new HashSet<Integer>();
    JPanel groupPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    for (CGroup g : m_CGroups) {
      JCheckBox box = new JCheckBox(g.getGroup().getGroupName(), memberOf.contains(g.getGroup().getGroupID()));
      m_GroupBoxes.add(box);
      groupPanel.add(box);
    }
    JScrollPane groupScroll = new JScrollPane(groupPanel);
    // The fixed 250 by 150 size makes a long group list scroll instead of enlarging the dialog.
    groupScroll.setPreferredSize(new Dimension(250, 150));

    JPanel input = PanelFactory.createInputPanel(
        new String[] { ResourceLabels.L_Username, ResourceLabels.L_FirstName, ResourceLabels.L_LastName,
            ResResource.L_PASSWORD, ResResource.L_RETYPE_PASSWORD, AdmText.TAB_GROUPS },
        new JComponent[] { m_UsernameField, m_FirstNameField, m_LastNameField, m_PasswordField, m_RetypeField, groupScroll },
        null);
    JPanel contentPane = (JPanel) getContentPane();
    contentPane.add(input);
    contentPane.setBorder(PanelFactory.createFillerBorder());
    addOkCancelPanel();

    if (cuser != null) {
      m_UsernameField.setText(cuser.getUser().getUsername());
      // The username cannot be changed when editing; it is only shown.
      m_UsernameField.setEditable(false);
      m_FirstNameField.setText(cuser.getFirstName());
      m_LastNameField.setText(cuser.getLastName());
    }
    pack();
    setLocationRelativeTo(parent);
  }

  /**
   * A null user, or a user with null memberships, gives an empty set. For example, memberships of
   * group 3 with status 0 and group 4 with status 5 give {3}.
   */
  private static Set<Integer> getActiveGroupIDs(CUser cuser) {
    Set<Integer> ids = new HashSet<Integer>();
    if (cuser != null && cuser.getGroupMemberships() != null)
      for (GroupMembership m : cuser.getGroupMemberships())
        if (m.getStatus() != STATUS_INACTIVE)
          ids.add(m.getGroupID());
    return ids;
  }

  /**
   * @return true when both users are members of the same groups (inactive memberships left out)
   */
  public static boolean areMembershipsEqual(CUser cuser1, CUser cuser2) {
    // Compares sets, so order and duplicate memberships do not matter. Users with no active
    // memberships compare equal.
    return getActiveGroupIDs(cuser1).equals(getActiveGroupIDs(cuser2));
  }

  /**
   * @return the stored user after OK, or the user given to the constructor
   */
  public CUser getCUser() {
    return m_CUser;
  }

  @Override
  protected void onOK() {
    String username = m_UsernameField.getText().trim();
    if (username.isEmpty()) {
      JOptionPane.showMessageDialog(this, ResResource.E_USERNAME_REQUIRED, AdmText.L_USER_MANAGEMENT, JOptionPane.ERROR_MESSAGE);
      return;
    }
    String pwd = new String(m_PasswordField.getPassword());
    String retype = new String(m_RetypeField.getPassword());
    // A new user always has the password validated. When editing, validation runs only if
    // something was typed; an empty field keeps the stored password, because setPassword is
    // skipped below.
    if (m_CUser == null || !pwd.isEmpty()) {
      try {
        new PasswordValidator().validatePassword(pwd, retype);
      } catch (PasswordValidationException e) {
        JOptionPane.showMessageDialog(this, e.getMessage(), ResResource.T_PASSWORD_VALIDATION_ERROR, JOptionPane.ERROR_MESSAGE);
        return;
      }
    }

    // Copies the edited user's person, or builds a blank person with empty attribute and address
    // lists.
    CPerson cperson = m_CUser != null ? new CPerson(m_CUser.getCPerson())
        : new CPerson(new Person(), new LinkedList<PersonAttrib>(), new LinkedList<Address>());
    Person person = cperson.getPerson();
    person.setFirstName(m_FirstNameField.getText().trim());
    person.setLastName(m_LastNameField.getText().trim());
    User user = m_CUser != null ? new User(m_CUser.getUser()) : new User();
    user.setUsername(username);
    if (!pwd.isEmpty())
      user.setPassword(pwd);
    LinkedList<GroupMembership> memberships = new LinkedList<GroupMembership>();
    // The index i pairs each group with its checkbox from m_GroupBoxes.
    for (int i = 0; i < m_CGroups.size(); i++) {
      int groupId = m_CGroups.get(i).getGroup().getGroupID();
      GroupMembership old = null;
      // If several memberships have the same group id, the last match is the one kept.
      if (m_CUser != null && m_CUser.getGroupMemberships() != null)
        for (GroupMembership m : m_CUser.getGroupMemberships())
          if (m.getGroupID() == groupId)
            old = m;
      // A membership is written if its box is ticked or if one already existed. Unticking keeps
      // the old membership with inactive status rather than dropping it. For example, a member of
      // group 3 who unticks 3 and ticks 4 gets group 3 with status 5 and a new group 4 with status
      // 0.
      if (m_GroupBoxes.get(i).isSelected() || old != null) {
        GroupMembership m = old != null ? new GroupMembership(old) : new GroupMembership();
        m.setGroupID(groupId);
        m.setUserID(user.getUserID());
        m.setStatus(m_GroupBoxes.get(i).isSelected() ? 0 : STATUS_INACTIVE);
        memberships.add(m);
      }
    }
    CUser newUser = new CUser(cperson, user, memberships, null);
    try {
      if (m_CUser == null) {
        m_CUser = m_ResourceProxy.insertUser(newUser, m_Token);
      } else {
        CUser stored = m_ResourceProxy.updateUser(m_CUser, newUser, m_Token);
        // updateContents fills the held CUser in place with the stored result, or with newUser
        // when the proxy returns null. Callers holding that object therefore see the change.
        m_CUser.updateContents(stored != null ? stored : newUser);
      }
    } catch (Exception ex) {
      RxLogWriter.LOG.error("UserAdmDlg: saving the user failed", ex);
      JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      // On error the dialog stays open with IDCANCEL and the typed input intact.
      return;
    }
    m_ReturnValue = IDOK;
    // The dialog is disposed only after the proxy call succeeds.
    dispose();
  }

  @Override
  protected int getHelpCode() {
    return 0;
  }
}
