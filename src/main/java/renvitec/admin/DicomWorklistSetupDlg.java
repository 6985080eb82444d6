/*
 * Dialog for editing the worklist options of a DICOM application entity: server communication,
 * automatic reload, hiding the patient ID conflict dialog and a default query modality. Controls
 * are built and then loaded from attributes 300 to 303 of the CDicomAe. OK writes them back
 * through getValues before super.onOK, and Cancel disposes without writing. Flags are stored as 1
 * and 0 and the modality as a string.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import valroro.types.DcmConstants;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

public class DicomWorklistSetupDlg extends DicomSetupDlg {

  // SuppressWarnings - Panel component fields
  @SuppressWarnings("squid:S3077")
  private JCheckBox m_ViaServerCheckBox; // true if server communication should be used
  
  @SuppressWarnings("squid:S3077")
  private JCheckBox m_HideIdConflictDlgCheckBox;
  
  @SuppressWarnings("squid:S3077")
  private JComboBox m_ModalityCombo;
  
  @SuppressWarnings("squid:S3077")
  private JCheckBox m_AutomaticReload;

  
  /**
   * Constructor
   * @param owner Parent frame
   * @param source Base component that triggered the dialog
   * @param pCae DicomAE storage to be set up in this dialog
   */
  public DicomWorklistSetupDlg(final Frame owner, final Component source, final String searchPath, 
                              final IImagingProxy imagingProxy, final CDicomAe pCae) {
    super(owner, source, searchPath, imagingProxy, pCae);
    initDlg();
  }

  public DicomWorklistSetupDlg(JDialog owner, Component source, final String searchPath, 
                               final IImagingProxy imagingProxy, final CDicomAe pCae) {
    super(owner, source, searchPath, imagingProxy, pCae);
    initDlg();
  }

  
  /**
   * addToGUI runs first because initFields sets the controls it creates.
   */
  private void initDlg() {
    addToGUI();
    initFields();
  }
  
  /**
   * @see renvitec.admin.DicomSetupDlg#onCancel()
   */
  @Override
  protected void onCancel() {
    // Edits are discarded; m_CAe is not changed.
    dispose();
  }

  /**
   * @see renvitec.admin.DicomSetupDlg#onOK()
   */
  @Override
  protected void onOK() {
    getValues();
    super.onOK();
  }

  
  /**
   * Adds all relevant controls to GUI
   */
  private void addToGUI() {
    
    m_ViaServerCheckBox = new JCheckBox(AdmText.L_COMMUNICATE_THROUGH_SERVER);
    m_HideIdConflictDlgCheckBox = new JCheckBox(AdmText.L_HIDE_PATIENT_ID_CONFLICT_DLG);
    String[] modalities = DcmConstants.QUERY_MODALITIES;
    // Choices come from DcmConstants.QUERY_MODALITIES, the same array used when restoring the
    // selection.
    m_ModalityCombo = new JComboBox<>(modalities);
    // Fixing the maximum and minimum at the preferred size keeps the combo box from stretching in
    // its row.
    m_ModalityCombo.setMaximumSize(m_ModalityCombo.getPreferredSize());
    m_ModalityCombo.setMinimumSize(m_ModalityCombo.getPreferredSize());
    
    m_AutomaticReload = new JCheckBox(AdmText.L_RELOAD_WORKLIST_AUTOMATICALLY);
    
    
    JPanel generalPanel = PanelFactory.createEmptyPanel(1);
    generalPanel.setBorder(BorderFactory.createTitledBorder("General"));
    
    // Only the server checkbox sits directly in the input panel; the other options go into the
    // General box below it.
    m_InputPanel.add(m_ViaServerCheckBox);
    m_InputPanel.add(PanelFactory.createFillerY());
    m_InputPanel.add(PanelFactory.createFillerY());
    generalPanel.add(m_AutomaticReload);
    generalPanel.add(m_HideIdConflictDlgCheckBox);
    JPanel modalityPanel = PanelFactory.createEmptyPanel(0);
    modalityPanel.add(new JLabel(AdmText.L_DEFAULT_MODALITY));
    modalityPanel.add(PanelFactory.createFillerX());
    modalityPanel.add(m_ModalityCombo);
    generalPanel.add(modalityPanel);
    m_InputPanel.add(generalPanel);
    
    
    m_InputPanel.add(PanelFactory.createFillerY());
    
    pack();
  }

  /**
   * Initialises GUI fields with values from db
   */
  private void initFields() {
    // A null modality attribute falls back to the first entry, and any exception from that
    // fallback is swallowed.
    String defaultModality = m_CAe.getStringAttrib(302);
    if (defaultModality != null && m_ModalityCombo != null) {
      UITools.setComboBoxSelection(m_ModalityCombo, DcmConstants.QUERY_MODALITIES, defaultModality);
    } else {
      try {
        m_ModalityCombo.setSelectedIndex(0);
      } catch (Exception e) {
      }
    }

    int value = m_CAe.getIntAttrib(300);
    // Only a stored 1 checks a box; any other value leaves it unchecked.
    m_ViaServerCheckBox.setSelected(value == 1 ? true : false);
    value = m_CAe.getIntAttrib(301);
    m_HideIdConflictDlgCheckBox.setSelected(value == 1 ? true : false);
    m_AutomaticReload.setSelected(m_CAe.getIntAttrib(303) == 1 ? true : false);
  }
  
  /**
   * puts values from GUI fields in DicomAE
   */
  private void getValues() {
    // A null selection leaves attribute 302 as it was instead of clearing it.
    String defaultModality = (String) m_ModalityCombo.getSelectedItem();
    if (defaultModality != null) {
      m_CAe.replaceAttribute(302, defaultModality);
    }
    
    int value = m_ViaServerCheckBox.isSelected() ? 1 : 0;
    m_CAe.replaceAttribute(300, value);
    value = m_HideIdConflictDlgCheckBox.isSelected() ? 1 : 0;
    m_CAe.replaceAttribute(301, value);
    m_CAe.replaceAttribute(303, m_AutomaticReload.isSelected() ? 1 : 0);
  }
}
