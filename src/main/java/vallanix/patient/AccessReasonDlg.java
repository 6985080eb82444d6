/*
 * Asks why a patient's record is opened (new patient exam, urgent condition, recall exam,
 * treatment re-evaluation or in progress, no visit, office work), as the access log of the
 * patient requires; the reason codes are those of CPatient.
 */
package vallanix.patient;

import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import vallanix.res.ResResource;

import solmetra.types.CPatient;

public class AccessReasonDlg extends RxDialog {

  private static final long serialVersionUID = 1L;

  private static final int[] REASONS = { CPatient.ACCESS_NEW_PATIENT_EXAM, CPatient.ACCESS_URGENT_CONDITION,
      CPatient.ACCESS_RECALL_EXAM, CPatient.ACCESS_TREATMENT_RE_EVALUATION, CPatient.ACCESS_TREATMENT_IN_PROGRESS,
      CPatient.ACCESS_NO_VISIT, CPatient.ACCESS_OFFICE_WORK };

  private final JRadioButton[] m_Buttons = new JRadioButton[REASONS.length];
  private int m_Reason;

  /**
   * @param helpText text shown above the reasons, or null for the default help
   * @param initialReason reason selected at first
   */
  public AccessReasonDlg(Frame owner, String helpText, int initialReason) {
    super(owner, ResResource.L_ACCESS_REASON_TITLE, true);
    m_ReturnValue = IDCANCEL;
    m_Reason = initialReason;
    String[] labels = { ResResource.L_ACCESS_NEW_PATIENT_EXAM, ResResource.L_ACCESS_URGENT_CONDITION,
        ResResource.L_ACCESS_RECALL_EXAM, ResResource.L_ACCESS_TREATMENT_RE_EVALUATION,
        ResResource.L_ACCESS_TREATMENT_IN_PROGRESS, ResResource.L_ACCESS_NO_VISIT, ResResource.L_ACCESS_OFFICE_WORK };
    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    ButtonGroup group = new ButtonGroup();
    for (int i = 0; i < REASONS.length; i++) {
      m_Buttons[i] = new JRadioButton(labels[i], REASONS[i] == initialReason);
      group.add(m_Buttons[i]);
      panel.add(m_Buttons[i]);
    }
    JPanel contentPane = (JPanel) getContentPane();
    contentPane.add(panel);
    contentPane.setBorder(PanelFactory.createFillerBorder());
    setHelpText(helpText != null ? helpText : ResResource.L_ACCESS_REASON_HELP);
    addOkCancelPanel();
    pack();
    setLocationRelativeTo(owner);
  }

  /**
   * @return the chosen reason code
   */
  public int getReason() {
    return m_Reason;
  }

  @Override
  protected void onOK() {
    for (int i = 0; i < REASONS.length; i++)
      if (m_Buttons[i].isSelected())
        m_Reason = REASONS[i];
    m_ReturnValue = IDOK;
    dispose();
  }

  @Override
  protected int getHelpCode() {
    return 0;
  }
}
