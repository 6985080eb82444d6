/*
 * Modal dialog for choosing a patient, for example the target of an image move: a
 * PatientSelectionPanel with OK and Cancel. OK (or a double click) needs a selected patient.
 */
package vallanix.patient;

import java.awt.Frame;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import vallanix.res.ResResource;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;

public class PatientSelectionDlg extends RxDialog {

  private static final long serialVersionUID = 1L;

  private final PatientSelectionPanel m_Panel;
  private CPatient m_SelectedPatient;

  /**
   * @param showInactive whether inactivated patients can be chosen too
   */
  public PatientSelectionDlg(Frame owner, IResourceProxy resourceProxy, boolean showInactive) {
    super(owner, ResResource.L_SELECT_PATIENT, true);
    m_ReturnValue = IDCANCEL;
    m_Panel = new PatientSelectionPanel(resourceProxy, showInactive);
    m_Panel.setDoubleClickAction(this::onOK);
    JPanel contentPane = (JPanel) getContentPane();
    contentPane.add(m_Panel);
    contentPane.setBorder(PanelFactory.createFillerBorder());
    addOkCancelPanel();
    pack();
    setLocationRelativeTo(owner);
  }

  /**
   * @return the chosen patient after OK, otherwise null
   */
  public CPatient getSelectedPatient() {
    return m_SelectedPatient;
  }

  @Override
  protected void onOK() {
    CPatient cpatient = m_Panel.getSelectedPatient();
    if (cpatient == null) {
      JOptionPane.showMessageDialog(this, ResResource.MSG_PLEASE_SELECT_PATIENT, ResResource.L_SELECT_PATIENT,
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    m_SelectedPatient = cpatient;
    m_ReturnValue = IDOK;
    dispose();
  }

  @Override
  protected int getHelpCode() {
    return 0;
  }
}
