/*
 * Shows the groups from the resource proxy in a table with Add, Update and Inactivate buttons. The
 * constructor loads the list once; each action checks permission 21, then opens GroupAdmDlg or
 * asks for confirmation, and updates the table. The selected table row is used directly as an
 * index into m_CGroups, so row order must match list order. Group 1 can be neither updated nor
 * inactivated.
 */
package vallanix.admin.resource;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import belsatec.iadmin.AdmTools;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;

import ralradex.res.RxText;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.types.CUser;
import solmetra.melmetra.Group;

public class GroupPanel extends RxPanel {

  private static final long serialVersionUID = 1L;

  private RxTable<CGroup> m_GroupTable;
  /**
   * Null when loading fails; getSelectedCGroup then always reports that nothing is selected.
   */
  private LinkedList<CGroup> m_CGroups;

  private Frame m_ParentFrame;
  private IResourceProxy m_ResourceProxy;
  private final IRxApplication m_App;

  public GroupPanel(Frame parentFrame, IResourceProxy resourceProxy, IRxApplication app) {
    super(BoxLayout.Y_AXIS, null);
    m_ParentFrame = parentFrame;
    m_ResourceProxy = resourceProxy;
    m_App = app;
    
    create_GUI();
    
    if ((m_CGroups = AdmTools.getCGroups(this, resourceProxy)) != null)
      m_GroupTable.setTableData(m_CGroups);
  }

  private void create_GUI() {
    final TableModelGroup tableModel = new TableModelGroup();
    m_GroupTable = new RxTable<CGroup>(tableModel);
    JScrollPane sp = new JScrollPane();
    sp.getViewport().setBackground(m_GroupTable.getBackground());
    sp.getViewport().add(m_GroupTable);
    
    m_GroupTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent me) {
        // A left double-click with a selected row opens the update dialog.
        if (SwingUtilities.isLeftMouseButton(me) && me.getClickCount() > 1) {
          int row = m_GroupTable.getSelectedRow();
          if (row >= 0)
            onUpdateGroup();
        }
      }
    });

    // The scroll pane has not been laid out yet, so its width and height are 0 here: the minimum
    // is 0x0, and the preferred height of Short.MAX_VALUE lets BoxLayout give it the spare
    // vertical space.
    Dimension minSize = new Dimension(sp.getWidth(), sp.getHeight());
    Dimension prefSize = new Dimension(sp.getWidth(), Short.MAX_VALUE);
    Dimension maxSize = new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
    sp.setMinimumSize(minSize);
    sp.setPreferredSize(prefSize);
    sp.setMaximumSize(maxSize);
    add(sp);
    addButtonPanel();
    add(PanelFactory.createFillerY());
  }

  protected void addButtonPanel() {
    final Action actionAdd = new AbstractAction(RxText.L_ADD) {
      private static final long serialVersionUID = 1L;
      @Override
      public void actionPerformed(ActionEvent e) {
        onAddGroup();
      }
    };
    final Action actionUpdate = new AbstractAction(RxText.L_UPDATE) {
      private static final long serialVersionUID = 1L;
      @Override
      public void actionPerformed(ActionEvent e) {
        onUpdateGroup();
      }
    };
    final Action actionInactivate = new AbstractAction(RxText.L_INACTIVATE) {
      private static final long serialVersionUID = 1L;
      @Override
      public void actionPerformed(ActionEvent e) {
        onInactivateGroup();
      }
    };
    final JComponent buttons[] = { new JButton(actionAdd), new JButton(actionUpdate), null, new JButton(actionInactivate) };
    final JPanel panel = PanelFactory.createButtonPanel(buttons);
    add(panel);
  }
  
  
  private CGroup getSelectedCGroup() {
    CGroup cgroup = null;
    final int nIndex = m_GroupTable.getSelectedRow();
    // Shows the error message and returns null when nothing is selected or the list did not load.
    if (nIndex >= 0 && m_CGroups != null) {
      cgroup = m_CGroups.get(nIndex);
    }
    else {
      final String strTitle = AdmText.L_UPDATE_GROUP;
      final String strMsg = AdmText.M_GROUP_NOT_SELECTED;
      JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.ERROR_MESSAGE);
    }
    return cgroup;
  }

  
  @Override
  protected void onCancel() {
  }

  
  @Override
  protected void onOK() {
  }

  
  private void onAddGroup() {
    // Without permission the action returns silently, with no message.
    final CUser user = m_App.getCurrentUser();
    // permission 21: edit groups
    if (!user.hasPermission(21))
      return;
    // A null group opens the dialog for a new group; a return value of 0 counts as accepted.
    GroupAdmDlg groupAdmDlg = new GroupAdmDlg(m_ParentFrame, null, m_ResourceProxy, m_App);
    groupAdmDlg.setVisible(true);
    if (groupAdmDlg.getReturnValue() == 0) {
      CGroup cgroup = groupAdmDlg.getCGroup();
      if (cgroup != null)
        m_GroupTable.addRow(cgroup);
    }
  }

  private void onUpdateGroup() {
    // Selection is checked before permission, so a user without permission still sees the
    // no-selection error.
    CGroup cgroup = getSelectedCGroup();
    if (cgroup == null)
      return;
    
    final CUser user = m_App.getCurrentUser();
    if (!user.hasPermission(21))
      return;
    
    final String strTitle = AdmText.L_UPDATE_GROUP;
    // group 1 is the administrator group
    if (cgroup.getGroup().getGroupID() == 1) {
      final String strMsg = AdmText.M_UPDATE_ADM_GROUP;
      JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.ERROR_MESSAGE);
      return;
    }
    GroupAdmDlg groupAdmDlg = new GroupAdmDlg(m_ParentFrame, cgroup, m_ResourceProxy, m_App);
    groupAdmDlg.setVisible(true);
    // The table is only redrawn, not reloaded, so it shows whatever state the CGroup objects hold
    // after the dialog.
    if (groupAdmDlg.getReturnValue() == 0) {
      cgroup = groupAdmDlg.getCGroup();
      if (cgroup != null)
        m_GroupTable.onTableChanged();
    }
  }

  private void onInactivateGroup() {
    CGroup cgroup = getSelectedCGroup();
    if (cgroup == null)
      return;
    
    final CUser user = m_App.getCurrentUser();
    if (!user.hasPermission(21))
      return;
    
    final String strTitle = AdmText.L_UPDATE_GROUP;
    if (cgroup.getGroup().getGroupID() == 1) {
      final String strMsg = AdmText.M_INACTIVATE_ADM_GROUP;
      JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.ERROR_MESSAGE);
      return;
    }
    String strMsg = AdmText.Q_INACTIVATE_GROUP + "  " + cgroup.getGroup().getGroupName() + "?";
    int opt = JOptionPane.showConfirmDialog(this, strMsg, strTitle, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    if (opt != JOptionPane.YES_OPTION)
      return;
    // The change is a copy of the stored group with status 5, wrapped with a null second argument;
    // the proxy receives the old and new objects together with the user token.
    Group dgroup = new Group(cgroup.getGroup());
    // status 5: inactive
    dgroup.setStatus(5);
    CGroup cdgroup = new CGroup(dgroup, null);
    try {
      m_ResourceProxy.updateGroup(cgroup, cdgroup, m_App.getCurrentUser().getUserToken());
      // After a successful update the selected row is read again, removed from the list and the
      // table data reset; if the proxy throws, its message is shown and the list stays as it was.
      cgroup = getSelectedCGroup();
      m_CGroups.remove(cgroup);
      m_GroupTable.setTableData(m_CGroups);
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
    }
  }

}
