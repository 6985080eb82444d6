/*
 * Swing panel for finding a patient: a search field (name or id) and a table of the patients
 * found through the resource proxy. The static helpers assign a patient to a provider and
 * inactivate a patient; m_ProgressMonitor is the progress window shared with the imaging module
 * while a selected patient's images load.
 */
package vallanix.patient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.RxTable;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Assignment;

/**
 * Keeps search results in m_Patients in table-row order, and getSelectedPatient maps the selected
 * row index straight into that list; each search replaces both. The double-click action is
 * optional and runs only while a patient is selected. The two static helpers need no panel
 * instance.
 */
public class PatientSelectionPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  /** Status of an inactivated person. */
  private static final int STATUS_INACTIVE = 5;

  /** Progress window of image loading after a patient selection, shared with the imaging module. */
  public static ProgressMonitor m_ProgressMonitor = null;

  private final IResourceProxy m_ResourceProxy;
  /**
   * Fixed at construction; onSearch filters with it.
   */
  private final boolean m_ShowInactive;
  private final JTextField m_SearchField = new JTextField(25);
  private final ArrayList<CPatient> m_Patients = new ArrayList<CPatient>();
  private final RxTable<CPatient> m_Table;
  /**
   * While this is null, a double click does nothing.
   */
  private Runnable m_OnDoubleClick;

  /**
   * @param showInactive whether inactivated patients are listed too
   */
  public PatientSelectionPanel(IResourceProxy resourceProxy, boolean showInactive) {
    super(new BorderLayout(0, 8));
    setOpaque(false);
    m_ResourceProxy = resourceProxy;
    m_ShowInactive = showInactive;
    m_Table = new RxTable<CPatient>(new TableModelPatient(new String[] { ResourceLabels.L_PatientID,
        ResourceLabels.L_LastName, ResourceLabels.L_FirstName, ResourceLabels.L_DateOfBirth }, null));
    m_Table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Only the second click of a double click counts; single clicks just select a row.
        if (e.getClickCount() == 2 && m_OnDoubleClick != null && getSelectedPatient() != null)
          m_OnDoubleClick.run();
      }
    });
    JButton search = new JButton(RxText.L_SEARCH);
    search.addActionListener(e -> onSearch());
    // Enter in the search field searches, just as the button does.
    m_SearchField.addActionListener(e -> onSearch());
    JPanel top = new JPanel(new BorderLayout(8, 0));
    top.setOpaque(false);
    top.add(m_SearchField, BorderLayout.CENTER);
    top.add(search, BorderLayout.EAST);
    JScrollPane scroll = new JScrollPane(m_Table);
    scroll.setPreferredSize(new Dimension(520, 300));
    add(top, BorderLayout.NORTH);
    add(scroll, BorderLayout.CENTER);
    m_SearchField.setToolTipText(ResResource.L_FIND_PATIENT);
  }

  /** Sets what a double click on a patient does. */
  public void setDoubleClickAction(Runnable action) {
    m_OnDoubleClick = action;
  }

  private void onSearch() {
    // Clearing first means a failed search leaves an empty table instead of the previous results.
    m_Patients.clear();
    try {
      ArrayList<CPatient> found = m_ResourceProxy.getCPatients(m_SearchField.getText().trim());
      if (found != null)
        for (CPatient p : found)
          if (m_ShowInactive || p.getPerson().getStatus() != STATUS_INACTIVE)
            m_Patients.add(p);
    } catch (Exception ex) {
      RxLogWriter.LOG.error("PatientSelectionPanel: search failed", ex);
      JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
    }
    // The table receives its own LinkedList built from m_Patients, in the same order.
    m_Table.setTableData(new LinkedList<CPatient>(m_Patients));
    // An empty result also shows this message, whether nothing matched or the search failed. After
    // a failure the user sees both dialogs.
    if (m_Patients.isEmpty())
      JOptionPane.showMessageDialog(this, ResResource.MSG_NO_PATIENTS_FOUND, ResResource.L_FIND_PATIENT, JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * @return the patient selected in the table, or null
   */
  public CPatient getSelectedPatient() {
    int row = m_Table.getSelectedRow();
    // With no selected row (-1), or a row past the list, the result is null.
    return row >= 0 && row < m_Patients.size() ? m_Patients.get(row) : null;
  }

  /**
   * Asks for a provider among the users and assigns the patient to that provider.
   * @return true when an assignment was made
   */
  public static boolean onAssignPatient(Frame parent, IResourceProxy resourceProxy, CPatient cpatient, CUser cuser,
      LinkedList<CUser> users) {
    // Returns false without a dialog when there is no patient or no user to choose.
    if (cpatient == null || users == null || users.isEmpty())
      return false;
    JComboBox<String> box = new JComboBox<String>();
    // The combo items follow the order of users, so the selected index maps back through
    // users.get.
    for (CUser u : users)
      box.addItem(u.getName());
    int ret = JOptionPane.showConfirmDialog(parent, box, ResResource.L_ASSIGN_PATIENT + ": "
        + cpatient.getName(RxSettings.getGN(51, 0)), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    // Cancel, closing the dialog or an empty selection returns false.
    if (ret != JOptionPane.OK_OPTION || box.getSelectedIndex() < 0)
      return false;
    CUser provider = users.get(box.getSelectedIndex());
    try {
      Assignment search = new Assignment();
      search.setPatientID(cpatient.getPersonID());
      // The search template sets only the patient id, so the result holds all of this patient's
      // assignments.
      LinkedList<Assignment> existing = resourceProxy.selectAssignments(search);
      boolean hasPrimary = false;
      if (existing != null)
        for (Assignment a : existing) {
          // If the patient is already assigned to this provider, a message is shown and false is
          // returned without inserting.
          if (a.getProviderID() == provider.getPersonID()) {
            JOptionPane.showMessageDialog(parent, ResResource.E_ALREADY_ASSIGNED, ResResource.L_ASSIGN_PATIENT,
                JOptionPane.INFORMATION_MESSAGE);
            return false;
          }
          hasPrimary |= a.isPrimary();
        }
      Assignment assignment = new Assignment();
      assignment.setPatientID(cpatient.getPersonID());
      assignment.setProviderID(provider.getPersonID());
      // The new assignment is primary only if none of the existing ones is. With no assignments it
      // becomes primary; next to an existing primary one it does not.
      assignment.setPrimary(!hasPrimary);
      resourceProxy.insertAssignment(assignment);
      RxLogWriter.LOG.info("Patient " + cpatient.getPersonID() + " assigned to " + provider.getPersonID() + " by "
          + (cuser != null ? cuser.getPersonID() : 0));
      return true;
    } catch (Exception ex) {
      RxLogWriter.LOG.error("PatientSelectionPanel: assignment failed", ex);
      JOptionPane.showMessageDialog(parent, ex.getMessage(), ResResource.E_CREATE_ASSIGNMENT, JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  /**
   * Inactivates the patient after asking, unless silent is set.
   * @return true when the patient was inactivated
   */
  public static boolean onInactivate(IRxApplication app, CPatient cpatient, boolean silent) {
    // A null patient returns false without a dialog.
    if (cpatient == null)
      return false;
    Component parent = app.getMainFrame();
    // silent skips the confirmation and inactivates at once.
    if (!silent) {
      int opt = JOptionPane.showConfirmDialog(parent, RxText.L_INACTIVATE + " " + cpatient.getName(RxSettings.getGN(51, 0)) + "?",
          RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (opt != JOptionPane.YES_OPTION)
        return false;
    }
    // A second CPatient built from cpatient gets the inactive status and goes to updateCPatient
    // together with cpatient. cpatient's own status is set only after that call returns without an
    // exception.
    CPatient inactive = new CPatient(cpatient);
    inactive.getPerson().setStatus(STATUS_INACTIVE);
    try {
      // The update is made under the current user's token.
      app.getResourceProxy().updateCPatient(cpatient, inactive, app.getCurrentUser().getUserToken());
      cpatient.getPerson().setStatus(STATUS_INACTIVE);
      return true;
    } catch (Exception ex) {
      // Any exception is logged and shown, and false is returned.
      RxLogWriter.LOG.error("PatientSelectionPanel: inactivation failed", ex);
      JOptionPane.showMessageDialog(parent, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }
}
