/*
 * Dialog for editing the query/retrieve options of a DICOM application entity, stored as integer
 * attributes 401 to 406 on the CDicomAe held by DicomSetupDlg. Both constructors build the
 * controls and then load them from the entity. OK copies the control state back with getValues
 * before super.onOK, while Cancel only disposes, leaving the entity untouched. Checkboxes map to 1
 * and 0. The re-retrieve hold field is enabled only with the PM bridge checkbox, and the deletion
 * days field only with the delete checkbox.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

public class DicomQRSetupDlg extends DicomSetupDlg {

  // SuppressWarnings - Panel component fields
  @SuppressWarnings("squid:S3077")
  private JCheckBox m_UseServerAETCheckBox; // true if server AET used

  @SuppressWarnings("squid:S3077")
  private JCheckBox m_OnlyForCurrentPatientCheckBox;

  @SuppressWarnings("squid:S3077")
  private JCheckBox m_AutomaticForPmBridgeCheckBox;

  @SuppressWarnings("squid:S3077")
  private JCheckBox m_DeleteOlderCB; // true if retrieved entries are deleted after some days

  @SuppressWarnings("squid:S3077")
  private RxTextField m_DeleteDaysTF; // days to keep retrieved entries

  @SuppressWarnings("squid:S3077")
  private RxTextField m_ReRetrieveHoldField; // re-retrieve hold control time in hours

  @SuppressWarnings("squid:S3077")
  private JLabel m_ReRetrieveHoldLabel; // label of the re-retrieve hold control time



  /**
   * Basic constructor
   * @param owner Parent frame
   * @param source Base component that triggered the dialog
   * @param pCae DicomAE storage to be set up in this dialog
   */
  public DicomQRSetupDlg(final Frame owner, final Component source, final String searchPath,
                       final IImagingProxy imagingProxy, final CDicomAe pCae) {
    super(owner, source, searchPath, imagingProxy, pCae);
    initDlg();
  }

  public DicomQRSetupDlg(JDialog owner, Component source, final String searchPath, 
                                final IImagingProxy imagingProxy, final CDicomAe pCae) {
    super(owner, source, searchPath, imagingProxy, pCae);
    initDlg();
  }

  
  /**
   * addToGUI must run first, since initFields writes into the controls it creates.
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
    // Disposes without calling getValues, so edits are discarded.
    dispose();
  }

  /**
   * @see renvitec.admin.DicomSetupDlg#onOK()
   */
  @Override
  protected void onOK() {
    // Values are written into m_CAe before super.onOK so the base handling sees the edited entity.
    getValues();
    super.onOK();
  }

  /**
   * Adds all relevant controls to GUI
   */
  private void addToGUI() {

    m_UseServerAETCheckBox = new JCheckBox(AdmText.L_USE_ROMEXIS_SERVER_AET);
    m_OnlyForCurrentPatientCheckBox = new JCheckBox(AdmText.L_ALLOW_ONLY_FOR_CURRENT_PATIENT);

    JComponent[] components = {
        m_ReRetrieveHoldField
    };

    String[] labels = {
        AdmText.L_DICOM_RERETRIEVE_HOLD_CONTROL_TIME
    };

    JPanel ReRetrievePanelX = PanelFactory.createEmptyPanel(0);
    m_AutomaticForPmBridgeCheckBox = new JCheckBox(AdmText.L_AUTOMATIC_FOR_PMBRIDGE_PATIENT);

    // Accepts 0 to 999; unlike the days field, no decimal count is set here.
    m_ReRetrieveHoldField = new RxTextField(3, 4);
    m_ReRetrieveHoldField.setMinValue(0.0D);
    m_ReRetrieveHoldField.setMaxValue(999.0D);
    m_ReRetrieveHoldField.setHorizontalAlignment(SwingConstants.RIGHT);

    m_ReRetrieveHoldLabel = new JLabel(AdmText.L_DICOM_RERETRIEVE_HOLD_CONTROL_TIME);
    m_ReRetrieveHoldLabel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 3));
    RomexisLookAndFeel.setInputLabelFontAndColor(m_ReRetrieveHoldLabel);
    ReRetrievePanelX.add(m_ReRetrieveHoldLabel);
    ReRetrievePanelX.add(Box.createHorizontalGlue());
    ReRetrievePanelX.add(m_ReRetrieveHoldField);

    JLabel hourLabel = new JLabel(AdmText.L_HOUR);
    RomexisLookAndFeel.setInputLabelFontAndColor(hourLabel);
    hourLabel.setMinimumSize(new Dimension(40, 0));
    hourLabel.setPreferredSize(new Dimension(40, 0));
    ReRetrievePanelX.add(hourLabel);
    ReRetrievePanelX.add(PanelFactory.createFillerX());

    ReRetrievePanelX.setBorder(BorderFactory.createEmptyBorder(0, 7, 3, 0));

    JPanel imageDeletionPanelX = PanelFactory.createEmptyPanel(0);
    m_DeleteOlderCB = new JCheckBox(AdmText.L_QR_DELETE_RETRIEVED_AFTER);
    m_DeleteOlderCB.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 3));
    // Whole numbers from 0 to 999 days.
    m_DeleteDaysTF = new RxTextField(3, 4);
    m_DeleteDaysTF.setMinValue(0.0D);
    m_DeleteDaysTF.setMaxValue(999.0D);
    m_DeleteDaysTF.setNumberOfDecimals(0);
    m_DeleteDaysTF.setHorizontalAlignment(SwingConstants.RIGHT);

    imageDeletionPanelX.add(m_DeleteOlderCB);
    imageDeletionPanelX.add(Box.createHorizontalGlue());
    imageDeletionPanelX.add(m_DeleteDaysTF);
    JLabel daysLabel = new JLabel(AdmText.L_SC_DAYS);
    RomexisLookAndFeel.setInputLabelFontAndColor(daysLabel);
    daysLabel.setMinimumSize(new Dimension(40, 0));
    daysLabel.setPreferredSize(new Dimension(40, 0));
    imageDeletionPanelX.add(daysLabel);
    imageDeletionPanelX.add(PanelFactory.createFillerX());

    // Enables the days field only while deletion is checked; the typed value is kept either way.
    m_DeleteOlderCB.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent ae) {
        if (m_DeleteOlderCB.isSelected()) {
          m_DeleteDaysTF.setEnabled(true);
        } else {
          m_DeleteDaysTF.setEnabled(false);
        }
      }
    });

    // Checking resets the hold field to 0 and unchecking clears it, so an entered hold time is
    // lost on each toggle.
    m_AutomaticForPmBridgeCheckBox.addActionListener(new AbstractAction() {
          public void actionPerformed(ActionEvent ae) {
            m_ReRetrieveHoldField.setEnabled(m_AutomaticForPmBridgeCheckBox.isSelected());
            m_ReRetrieveHoldField.setText(m_AutomaticForPmBridgeCheckBox.isSelected() ? Integer.toString(0) : "");
            m_ReRetrieveHoldLabel.setEnabled(m_AutomaticForPmBridgeCheckBox.isSelected());
          }
        });


    m_InputPanel.add(m_UseServerAETCheckBox);
    m_InputPanel.add(m_OnlyForCurrentPatientCheckBox);
    m_InputPanel.add(m_AutomaticForPmBridgeCheckBox);
    m_InputPanel.add(ReRetrievePanelX);
    m_InputPanel.add(imageDeletionPanelX);
    m_InputPanel.add(PanelFactory.createFillerY());
    
    // Sizes the dialog to the controls just added.
    pack();
  }

  /**
   * Initialises GUI fields with values from db
   */
  private void initFields() {
    // Each flag is read as an int and shown checked only when it equals 1; any other value,
    // including -1, leaves it unchecked.
    int value = m_CAe.getIntAttrib(401);
    m_UseServerAETCheckBox.setSelected(value == 1);

    value = m_CAe.getIntAttrib(402);
    m_OnlyForCurrentPatientCheckBox.setSelected(value == 1);

    value = m_CAe.getIntAttrib(403);
    m_AutomaticForPmBridgeCheckBox.setSelected(value == 1);

    // When the PM bridge flag is on, a stored -1 is shown as 0; when it is off the field is
    // cleared and disabled whatever is stored.
    value = m_CAe.getIntAttrib(406);
    if (m_AutomaticForPmBridgeCheckBox.isSelected()) {
      m_ReRetrieveHoldField.setText(value != -1 ? Integer.toString(value) : Integer.toString(0));
      m_ReRetrieveHoldField.setEnabled(true);
    } else {
      m_ReRetrieveHoldField.setEnabled(false);
      m_ReRetrieveHoldField.setText("");
    }
    m_ReRetrieveHoldLabel.setEnabled(m_AutomaticForPmBridgeCheckBox.isSelected());


    value = m_CAe.getIntAttrib(404);
    m_DeleteOlderCB.setSelected(value == 1);

    if (!m_DeleteOlderCB.isSelected()) {
      m_DeleteDaysTF.setEnabled(false);
    } else {
      m_DeleteDaysTF.setEnabled(true);
    }

    // A stored -1 is shown as 14, and the days value is filled in even when deletion is off, so it
    // is ready if the box is later checked.
    value = m_CAe.getIntAttrib(405);
    if (value == -1) {
      value = 14;
    }
    m_DeleteDaysTF.setText(Integer.toString(value));


  }

  /**
   * puts values from GUI fields in DicomAE
   */
  private void getValues() {
    int value = m_UseServerAETCheckBox.isSelected() ? 1 : 0;
    m_CAe.replaceAttribute(401, value);

    value = m_OnlyForCurrentPatientCheckBox.isSelected() ? 1 : 0;
    m_CAe.replaceAttribute(402, value);

    value = m_AutomaticForPmBridgeCheckBox.isSelected() ? 1 : 0;
    m_CAe.replaceAttribute(403, value);

    value = m_DeleteOlderCB.isSelected() ? 1 : 0;
    m_CAe.replaceAttribute(404, value);


    // 14 is the fallback when the days text cannot be parsed, e.g. an empty field stores 14; the
    // days value is written even when deletion is unchecked.
    value = 14;
    try {
      value = Integer.parseInt(m_DeleteDaysTF.getText().trim());
    } catch (Exception e) {
      RxLogWriter.LOG.catching(e);
    }
    m_CAe.replaceAttribute(405, value);

    // With the PM bridge box unchecked the hold field is empty, so parsing fails, 0 is stored and
    // the exception is logged.
    try {
      value = Integer.parseInt(m_ReRetrieveHoldField.getText().trim());
      m_CAe.replaceAttribute(406, value);
    } catch (Exception e) {
      m_CAe.replaceAttribute(406, 0);
      RxLogWriter.LOG.catching(e);
    }
  }
}
