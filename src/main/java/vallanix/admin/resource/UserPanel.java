/*
 * Shows the users from the resource proxy in a table with Add, Update and Inactivate buttons,
 * like GroupPanel does for groups. Each action checks permission 21 of the current user, then
 * opens UserAdmDlg or asks for confirmation, and updates the table.
 */
package vallanix.admin.resource;

import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;

import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CUser;
import solmetra.melmetra.User;

/**
 * m_CUsers and the table rows share one order, which lets a selected row index be looked up
 * directly in the list.
 */
public class UserPanel extends RxPanel {

  private static final long serialVersionUID = 1L;

  /** Status of an inactivated user. */
  private static final int STATUS_INACTIVE = 5;

  private final Frame m_ParentFrame;
  private final IRxApplication m_App;
  private final IResourceProxy m_ResourceProxy;
  private final RxTable<CUser> m_UserTable;
  /**
   * Holds only the active users, in the order given to the table. It is replaced on each load and
   * shrinks on inactivation.
   */
  private LinkedList<CUser> m_CUsers;

  public UserPanel(Frame parentFrame, IRxApplication app, IResourceProxy resourceProxy) {
    super(BoxLayout.Y_AXIS, null);
    m_ParentFrame = parentFrame;
    m_App = app;
    m_ResourceProxy = resourceProxy;

    // The anonymous model maps column 0 to the username, column 1 to the first name, and any other
    // column to the last name.
    m_UserTable = new RxTable<CUser>(new RxTableModel<CUser>(
        new String[] { ResourceLabels.L_Username, ResourceLabels.L_FirstName, ResourceLabels.L_LastName }, null) {
      private static final long serialVersionUID = 1L;

      @Override
      public Object getValueAt(int row, int column) {
        CUser cuser = getRowObject(row);
        if (cuser == null)
          return null;
        return column == 0 ? cuser.getUser().getUsername() : column == 1 ? cuser.getFirstName() : cuser.getLastName();
      }
    });
    m_UserTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent me) {
        // A double left click opens the update dialog, but only when a row is selected.
        if (SwingUtilities.isLeftMouseButton(me) && me.getClickCount() > 1 && m_UserTable.getSelectedRow() >= 0)
          onUpdateUser();
      }
    });
    add(new JScrollPane(m_UserTable));
    JButton add = new JButton(RxText.L_ADD);
    add.addActionListener(e -> onAddUser());
    JButton update = new JButton(RxText.L_UPDATE);
    update.addActionListener(e -> onUpdateUser());
    JButton inactivate = new JButton(RxText.L_INACTIVATE);
    inactivate.addActionListener(e -> onInactivateUser());
    add(PanelFactory.createButtonPanel(new JComponent[] { add, update, null, inactivate }));
    add(PanelFactory.createFillerY());
    // Users are loaded once, at construction; later changes come from the actions in this panel.
    loadUsers();
  }

  private void loadUsers() {
    try {
      // The list is reset before reading. If the read throws, the table keeps its previous data
      // while m_CUsers may be empty or partly filled.
      m_CUsers = new LinkedList<CUser>();
      LinkedList<CUser> all = m_ResourceProxy.selectAllCUsers();
      if (all != null)
        for (CUser cuser : all)
          if (cuser.getUser() != null && cuser.getUser().getStatus() != STATUS_INACTIVE)
            m_CUsers.add(cuser);
      m_UserTable.setTableData(m_CUsers);
    } catch (Exception ex) {
      RxLogWriter.LOG.error("UserPanel: cannot read users", ex);
      JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
    }
  }

  private boolean isAllowed() {
    CUser user = m_App.getCurrentUser();
    // Returns false when no one is logged in. Otherwise it checks permission 21 on the current
    // user.
    return user != null && user.hasPermission(21);
  }

  private CUser getSelectedCUser() {
    int row = m_UserTable.getSelectedRow();
    // Returns null when nothing is selected or the row lies outside m_CUsers, so the actions then
    // do nothing.
    if (row < 0 || m_CUsers == null || row >= m_CUsers.size())
      return null;
    return m_CUsers.get(row);
  }

  private void onAddUser() {
    if (!isAllowed())
      return;
    UserAdmDlg dlg = new UserAdmDlg(m_ParentFrame, null, m_ResourceProxy, m_App.getCurrentUser().getUserToken());
    dlg.setVisible(true);
    // A return value of 0 is taken as success, and only then is the stored user appended as a row.
    if (dlg.getReturnValue() == 0 && dlg.getCUser() != null)
      m_UserTable.addRow(dlg.getCUser());
  }

  private void onUpdateUser() {
    CUser cuser = getSelectedCUser();
    if (cuser == null || !isAllowed())
      return;
    UserAdmDlg dlg = new UserAdmDlg(m_ParentFrame, cuser, m_ResourceProxy, m_App.getCurrentUser().getUserToken());
    dlg.setVisible(true);
    // Only a repaint is needed, because UserAdmDlg updates the selected CUser object in place.
    if (dlg.getReturnValue() == 0)
      m_UserTable.onTableChanged();
  }

  /**
   * Inactivates the selected user; users cannot inactivate themselves.
   */
  private void onInactivateUser() {
    CUser cuser = getSelectedCUser();
    if (cuser == null || !isAllowed())
      return;
    // Compares person ids with the logged-in user's and returns silently on a match, without a
    // message.
    if (cuser.getPersonID() == m_App.getCurrentUser().getPersonID())
      return;
    int opt = JOptionPane.showConfirmDialog(this, RxText.L_INACTIVATE + " " + cuser.getUser().getUsername() + "?",
        AdmText.L_USER_MANAGEMENT, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    if (opt != JOptionPane.YES_OPTION)
      return;
    // Builds an inactive copy of the user, so the held CUser is not modified.
    User user = new User(cuser.getUser());
    user.setStatus(STATUS_INACTIVE);
    CUser inactive = new CUser(cuser.getCPerson(), user, cuser.getGroupMemberships(), cuser.getPermissions());
    try {
      m_ResourceProxy.updateUser(cuser, inactive, m_App.getCurrentUser().getUserToken());
      // The user leaves the list and the table only after the update call succeeds. On failure the
      // row stays and the error is shown.
      m_CUsers.remove(cuser);
      m_UserTable.setTableData(m_CUsers);
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
    }
  }
}
