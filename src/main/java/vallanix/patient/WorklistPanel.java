/*
 * Lets the user query a DICOM worklist server, list the returned entries in a table, and make one
 * entry's patient the application's current patient. The constructor builds the UI through
 * create_GUI and fills the calling and scheduled AE fields. Showing the panel runs init, which
 * picks the server AE, and may start an automatic query on a background thread.
 * onMakeWorklistQuery turns the input fields into a search entry, logs a DICOM activity, runs the
 * query and stores the results in m_Worklist, which backs the table row for row. Choosing a row
 * leads to a confirmation dialog, then to the static onSelectWorklistEntry, which matches the
 * worklist person against stored patients and resolves ID or name conflicts. setSelectedWLEntry
 * then inserts, revives or reuses a patient record and notifies the other modules.
 */
package vallanix.patient;

import com.lansazo.utils.RxDBLogWriter;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import belsatec.imodule.IRxApplication;
import belsatec.tools.DbTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.DicomAeSelectionDlg;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import cyrerex.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.iserver.IRomexisProxy;
import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.melmetra.LocalSetting;

import valroro.iserver.IDicomProxy;
import valroro.service.DcmImage;
import valroro.service.DcmWorklistScu;
import valroro.tools.DicomTools;
import valroro.types.CWorklistEntry;
import valroro.types.DcmConstants;
import valroro.types.IDicomResponseLogger;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;

import solmetra.iclient.IFiles;
import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;
import solmetra.melmetra.Device;
import solmetra.melmetra.Person;

/**
 * Dicom worklist panel.
 */
public final class WorklistPanel extends RxPanel {
  /** Selected Dicom Worklist server AE. */
  private CDicomAe m_CDicomAe;

  /** Storage for fetched entries */
  AbstractList<CWorklistEntry> m_Worklist;

  /** Base Service proxy. */
  private IBaseProxy m_BaseProxy;
  /** Imaging Service proxy. */
  private IImagingProxy m_ImagingProxy;
  /** DICOM proxy (may be null). */
  private IDicomProxy m_DicomProxy;
  /** Application reference.  */ private  IRxApplication   m_App;
  /** Local settings reference. */ private CLocalSettings m_CLocalSettings;
  /** Client workstation device reference. */ private Device m_ClientWorkstation;

  /**
   * Holds the scroll pane around the worklist table. create_GUI takes its preferred width to set
   * the table's column widths.
   */
  private JPanel m_TablePanel;

  /** The table containing worklist data. */
  protected RxTable m_WorklistTable;
  
  /** Button to select a worklist entry. */
  private AbstractButton m_ButtonSelectWLEntry;

  /** Person ID input.   */ private RxTextField m_PersonIdField;
  /** First name input.  */ private RxTextField m_FirstNameField;
  /** Last name input.   */ private RxTextField m_LastNameField;
  /** Birth date combo.  */ private DateComboBox m_DateOfBirthCombo;
  /** Dicom server.      */ private JTextField   m_RemoteAeField;
  /** Client AE.         */ private JTextField   m_CallingAeField;
  /** Scheduled AE.      */ protected JTextField   m_ScheduledAeField;
  /** Accession number.  */ private JTextField   m_AccessionNumberField;
  /** Modality.          */ protected JComboBox      m_ModalityCombo;
  /** Start date, from.  */ protected DateComboBox m_StartDateFromCombo;
  /** Start date, to.    */ protected DateComboBox m_StartDateToCombo;

  /** If true, worklist task is already running, do not start another one yet. */
  private boolean m_WorklistQueryIsRunning = false;

  /**
   * Constructor.
   * @param app        application reference
   * @param baseProxy  remote basic service access
   * @param imagingProxy  remote imaging service access (may be 'null')
   * @param dicomProxy    local DICOM network access (may be 'null')
   */
  public WorklistPanel(IRxApplication     app
                      ,IBaseProxy         baseProxy
                      ,IImagingProxy      imagingProxy
                      ,IDicomProxy        dicomProxy
                      ) {
    
    // Passes BoxLayout.Y_AXIS to the RxPanel constructor. create_GUI then adds the input row, a
    // vertical filler and the table panel, in that order, from top to bottom.
    super(BoxLayout.Y_AXIS, /* LayoutManager l= */ null);
    
    // Left alignment lets this panel line up with its siblings when it is placed in a BoxLayout
    // parent.
    setAlignmentX(Component.LEFT_ALIGNMENT);
    
    // The references must be stored before create_GUI runs, because createPersonInputPanel calls
    // m_App.isInSmallXMode().
    m_App          = app;
    m_BaseProxy    = baseProxy;
    m_ImagingProxy = imagingProxy;
    m_DicomProxy   = dicomProxy;
    m_CLocalSettings   = m_App.getLocalSettings();
    m_ClientWorkstation= m_App.getClientWorkstation();
    
    // If building the UI throws, the exception is only logged below. The panel then stays partly
    // built, and later handlers may find some fields still null.
    try {
      create_GUI();
      // The calling AE starts as the workstation's default client AE title. init and onSelectAe
      // may later replace it, depending on the server AE's attribute 300.
      String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
      m_CallingAeField.setText(clientAeTitle);
      // The scheduled AE is read from local setting 405, with the client AE title as the default
      // value. The focus listener below writes the same setting back.
      String scheduledAeTitle = m_CLocalSettings.getStringVal(405, clientAeTitle);
      m_ScheduledAeField.setText(scheduledAeTitle);
      
      // Store the scheduled AE title as local setting when the field loses focus
      m_ScheduledAeField.addFocusListener(new FocusListener() {
        // Every focus loss writes the field's current text as setting 405 for this workstation's
        // device, credited to the current user, even when the text did not change. The next panel
        // built on this workstation reads that value back in the constructor.
        public void focusLost(FocusEvent fe) {
          RxLogWriter.LOG.debug("WorklistPanel:ScheduledAeField:focusLost:update local setting");
          LocalSetting newSetting = new LocalSetting();
          newSetting.setUpdatedBy(m_App.getCurrentUser().getPersonID());
          newSetting.setStringValue(m_ScheduledAeField.getText());
          try {
            DbTools.updateSetting(m_App.getBaseProxy(), 
                                  m_App.getLocalSettings(), 
                                  405, 
                                  m_App.getClientWorkstation().getDeviceID(),
                                  newSetting);
          } catch (Throwable e) {
            // A failed save is only logged. The field keeps the typed text for this session, but
            // the setting is not persisted.
            RxLogWriter.LOG.catching(e);
          }
        }
        public void focusGained(FocusEvent fe) {
        }
      });
      
    } catch (Exception e) {
      // Construction errors are logged and not rethrown, so the caller always gets a panel object.
      RxLogWriter.LOG.error("WorklistPanel: failed to create gui: ", e);
    }
  }




  /**
   * Builds a row of three titled input groups plus a button column, with the result table below
   * it. The sub-panel methods create the input fields that the constructor fills right after this
   * call returns, so this call has to come first.
   */
  private void create_GUI() {

    JPanel  inputPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

    JPanel pp = createPersonInputPanel();
    pp.setBorder(BorderFactory.createTitledBorder(ResResource.L_PATIENT));
    inputPanel.add(pp);

    JPanel  dp = createDicomInputPanel();
    dp.setBorder(BorderFactory.createTitledBorder(ResResource.L_DICOM));
    inputPanel.add(dp);

    JPanel sp = createProcedureInputPanel();
    sp.setBorder(BorderFactory.createTitledBorder(ResResource.L_PROCEDURE));
    inputPanel.add(sp);

    JComponent[] panels = { pp, dp, sp };
    // Gives the three input groups a common size, so their titled borders line up in the row.
    LayoutTools.makeSameSize(panels, (short) 2);

    JPanel bp = createButtonPanel();
    bp.setBackground(LAFConstants.TAB_BLUE);
    inputPanel.add(bp);
    add(inputPanel);

    //
    // Result table
    //

    // set the backgrounds correctly, because created panels
    // have background by default.
    inputPanel.setBackground(LAFConstants.TAB_BLUE);
    
    m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_TablePanel.setCursor(null);

    // The ten headers go to TableModelWorklist, with null as its second argument. The model turns
    // each CWorklistEntry into one row under these columns.
    final String[] columnHeaders = { ResourceLabels.L_PersonID,
                                     ResourceLabels.L_LastName, 
                                     ResourceLabels.L_FirstName, 
                                     ResourceLabels.L_DateOfBirth, 
                                     ResResource.L_AGE,
                                     ResourceLabels.L_Gender,
                                     RxText.L_MODALITY,
                                     ResResource.L_PROVIDER,
                                     RxText.L_DESCRIPTION,
                                     RxText.L_ACCESSION_NUMBER
                                   };
    
    final TableModelWorklist tableModel = new TableModelWorklist(columnHeaders, null);

    // Rows are filled later through setTableData(m_Worklist). Each table row index then equals the
    // list index, which getSelectedWorklistEntry relies on when it calls m_Worklist.get(row).
    m_WorklistTable = new RxTable<CWorklistEntry>(tableModel);

    m_WorklistTable.setCursor(null);
    JScrollPane sp2 = new JScrollPane();
    // The viewport takes the table's background, so the empty area below the last row matches the
    // rows.
    sp2.getViewport().setBackground(m_WorklistTable.getBackground());
    sp2.getViewport().add(m_WorklistTable);
    sp2.setCursor(null); 
    m_TablePanel.add(sp2);
    m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
    
    // set the backgrounds correctly, because created panels
    // have background by default.
    setBackground(LAFConstants.TAB_BLUE);
    
    // A double-click does the same as the Select button. Single clicks only change the row
    // selection.
    final MouseListener mouseListener = new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          onSelectWorklistEntry();
        }
      }
    };
    m_WorklistTable.addMouseListener(mouseListener);
    add(PanelFactory.createFillerY());
    add(m_TablePanel);

    // Column widths are computed from the table panel's preferred width at build time, before the
    // panel has been laid out on screen.
    tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);

    setBorder(BorderFactory.createEmptyBorder(4,1,1,1));
  }




  /**
   * Create person input portion of the panel.
   * @return  complete panel
   */
  private JPanel createPersonInputPanel() {

    // Label text strings
    String[] labels = { ResourceLabels.L_PersonID,
                        ResourceLabels.L_FirstName,
                        ResourceLabels.L_LastName,
                        ResourceLabels.L_DateOfBirth
                      };

    // The name fields are 32 columns wide normally, and 21 when the application is in small mode.
    int pflen = 32;
    int pslen = 32;
    if (m_App.isInSmallXMode()) {
      pflen = 21;
      pslen = 21;
    }
    
    m_PersonIdField    = new RxTextField(20);
    // Global setting 50, with default 1, gives the name format used by both name fields.
    int nameFormat = RxSettings.getGN(50, 1);
    m_FirstNameField   = new RxTextField(pflen, nameFormat);
    m_LastNameField    = new RxTextField(pslen, nameFormat);
    // Birth dates can be chosen from 1900 up to the current year.
    m_DateOfBirthCombo = new DateComboBox(1900, RxTimeTools.getCurrentYear(), true);
    JComponent[] fields = { m_PersonIdField, m_FirstNameField, m_LastNameField, m_DateOfBirthCombo, };

    JPanel panel = PanelFactory.createInputPanel(labels, fields, null);

    return panel;
  }

  /**
   * Create DICOM Worklist input portion of the panel.
   * @return  complete panel
   */
  private JPanel createDicomInputPanel() {

    // The remote and calling AE fields are not editable. Only init and onSelectAe set their text.
    // The scheduled AE and accession fields stay free text.
    m_RemoteAeField        = new RxTextField(16);
    m_CallingAeField       = new RxTextField(16);
    m_ScheduledAeField     = new RxTextField(16);
    m_AccessionNumberField = new RxTextField(16);

    // NOTE: AE and my AE must NOT be editable, since the defaults are set already ...
    m_RemoteAeField.setEditable(false);
    m_RemoteAeField.setFocusable(false);

    m_CallingAeField.setEditable(false);
    m_CallingAeField.setFocusable(false);

    // The query treats combo index 0 as "no modality filter", because only an index above 0 is
    // copied into the search entry.
    String[] modalities = DcmConstants.QUERY_MODALITIES;
    m_ModalityCombo = new JComboBox(modalities);

    Action action = new AbstractAction("...") {
      public void actionPerformed(ActionEvent e) {
        onSelectAe();
      }
    };

    // The "..." button next to the server AE field is the only way the user can change the
    // worklist server.
    JButton buttonSelectAe = new JButton(action);

    final JPanel aePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    aePanel.add(m_RemoteAeField);
    aePanel.add(PanelFactory.createFillerX());
    aePanel.add(buttonSelectAe);

    // Label text strings
    String[] labels = { ResResource.L_WORKLIST_AE_TITLE,
                        ResResource.L_CALLING_AE_TITLE,
                        ResResource.L_SCHEDULED_AE_TITLE,
                        RxText.L_ACCESSION_NUMBER,
                        RxText.L_MODALITY,
                      };
    JComponent[] fields = { aePanel, m_CallingAeField, m_ScheduledAeField, m_AccessionNumberField, m_ModalityCombo, };
    
    final JPanel panel = PanelFactory.createInputPanel(labels, fields, null);

    return panel;
  }


  /**
   * Create Start Date input portion of the panel.
   * @return  complete panel
   */
  private JPanel createProcedureInputPanel() {
    int currentYear = RxTimeTools.getCurrentYear();
    
    // The "from" combo covers 2006 to the current year, while the "to" combo offers only the
    // current year. Both are preset to today's date after the input panel is built.
    m_StartDateFromCombo = new DateComboBox(2006, currentYear, true);
    m_StartDateToCombo   = new DateComboBox(currentYear, currentYear, true);

    final RxDateTime dateTime = RxTimeTools.getRxDateTime();
    
    // Label text strings
    String[] labels = { ResResource.L_START_DATE_FROM,
                        ResResource.L_START_DATE_TO,
                      };

    JComponent[] fields = { m_StartDateFromCombo, m_StartDateToCombo };

    JPanel panel = PanelFactory.createInputPanel(labels, fields, null);

    m_StartDateFromCombo.setDateInt(dateTime.m_Date);
    m_StartDateToCombo.setDateInt(dateTime.m_Date);

    return panel;
  }


  // -----------------------------------------------------------------------------
  // Buttons
  // -----------------------------------------------------------------------------

  /**
   * Create and return a panel of control buttons.
   * @return  complete panel
   */
  public JPanel createButtonPanel() {
    // Find runs the query directly on the event thread. The automatic query runs on its own thread
    // instead.
    Action action = new AbstractAction(RxText.L_FIND) {
      public void actionPerformed(ActionEvent e) {
        onMakeWorklistQuery();
      }
    };

    JButton buttonGetList = new JButton(action);
    // Each button is registered for usage tracking under a fixed key string.
    UsageTrackingTools.register(buttonGetList, "RxText.L_FIND");

    action = new AbstractAction(RxText.L_SELECT) {
      public void actionPerformed(ActionEvent e) {
        onSelectWorklistEntry();
      }
    };

    // The Select button is kept in a field, unlike the Find and Clear buttons.
    m_ButtonSelectWLEntry = new JButton(action);
    UsageTrackingTools.register(m_ButtonSelectWLEntry, "RxText.L_SELECT");
    
    action = new AbstractAction(RxText.L_CLEAR) {
      public void actionPerformed(ActionEvent e) {
        onClear();
      }
    };

    JButton buttonClear = new JButton(action);
    UsageTrackingTools.register(buttonClear, "RxText.L_CLEAR");

    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    panel.add(buttonGetList);
    panel.add(m_ButtonSelectWLEntry);
    panel.add(buttonClear);

    JComponent[] buttons = { buttonGetList, m_ButtonSelectWLEntry, buttonClear };

    LayoutTools.makeSameSize(buttons, (short) 1);
    panel.setBorder(BorderFactory.createEmptyBorder(4, 8, 0, 0));

    return panel;
  }

  /** Flag indicating that this panel has already been initialized. */
  boolean m_InitDone = false;

  /** Initialize worklist panel. */
  public void init(boolean showmsg) {

    // After one successful pass, later calls do nothing. A failed AE lookup returns before the
    // flag is set, so the next setVisible(true) tries again, and may show its message again.
    if (m_InitDone) return;
    
    // Do some initialization only once
    if (m_CDicomAe == null) {
      // Looks up the current worklist server AE through the imaging proxy. When showmsg is true,
      // the helper may tell the user that none is available.
      m_CDicomAe = DbTools.selectCurrentDicomAe(m_ImagingProxy,
                                                            this, 
                                                            7003,
                                                            172,
                                                            ResResource.L_DICOM_WORKLIST,
                                                            showmsg);
      
      if (m_CDicomAe == null) return; // abort initialization at this point
      
      // The server AE title is shown in the read-only remote AE field.
      m_RemoteAeField.setText(m_CDicomAe.getAe().getAeTitle());
                                                 
      // When attribute 300 is above 0, the calling AE comes from global setting 174 instead of the
      // workstation default. The same attribute later sends the query through the DICOM proxy.
      if (m_CDicomAe.getIntAttrib(300) > 0) {
        String serverAeTitle = RxSettings.getGS(174, "ROMEXIS_SCU");
      
        m_CallingAeField.setText(serverAeTitle);
      }
      
      // If the AE has a default modality (attribute 302), the combo selects the matching item from
      // QUERY_MODALITIES.
      String defaultModality = m_CDicomAe.getStringAttrib(302);
      if (defaultModality != null && m_ModalityCombo != null) {
        UITools.setComboBoxSelection(m_ModalityCombo, DcmConstants.QUERY_MODALITIES, defaultModality);
      }
    }

    m_InitDone = true;
  }
  
  
  /**
   * Overridden for making automatic worklist query, if automatic query is turned
   * on.
   * @param b  if true, show, if false, hide
   */
  public void setVisible(boolean b) {
    // Every show calls init, which does nothing after the first success, and may start an
    // automatic query. Hiding the panel triggers neither.
    super.setVisible(b);
    if (b) {
      init(true);
      makeAutomaticWorklistQuery();
    }
  }
  
  
  /** If configured so, make automatic worklist query. */
  private void makeAutomaticWorklistQuery() {
    // An automatic query runs only when an AE is known and its attribute 303 equals 1. It runs on
    // a new thread, so onMakeWorklistQuery runs off the Swing event thread. Its running flag makes
    // a show that happens during a query return without starting another.
    if (m_CDicomAe != null && m_CDicomAe.getIntAttrib(303) == 1) {
      final Runnable runnable = () -> onMakeWorklistQuery();
      final Thread thread = new Thread(runnable);
      thread.start();
    }
  }


  /**
   * Helper method to extract the currently selected entry from
   * the worklist table and ask the user whether the selected patient
   * is correct. If the selection is correct, the method returns
   * a reference to the entry. Otherwise, null is returned.
   *
   * @return  the current worklist entry selection
   */
  private CWorklistEntry getSelectedWorklistEntry() {

    // getSelectedRow returns -1 when no row is selected. In that case the method goes straight to
    // the "select a row" message.
    int nIndex = m_WorklistTable.getSelectedRow();
    if (nIndex >= 0 && m_Worklist != null) {
      CWorklistEntry worklistEntry = m_Worklist.get(nIndex);
      // The name in the question stays empty unless both the first and last names are present. For
      // example, "Smith" and "Ann" give "Smith, Ann".
      String patientName = ""; 
      if (worklistEntry != null && worklistEntry.getCPatient()!= null
        && worklistEntry.getCPatient().getLastName() != null && worklistEntry.getCPatient().getFirstName()!=null) {
        patientName = worklistEntry.getCPatient().getLastName()+", ";
        patientName += worklistEntry.getCPatient().getFirstName();
      }
      if (JOptionPane.showConfirmDialog(this,
                                        ResResource.MSG_PATIENT_CONFIRMATION + " " +patientName+"?",
                                        RxText.T_CONFIRMATION,
                                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
        // Answering No, or closing the dialog, returns null without the "select a row" message.
        // The caller then does nothing.
        return null;
      }
      if (worklistEntry != null) {
        return worklistEntry;
      }
    }
    // Reached when no row is selected, when no query result is stored, or when the selected entry
    // is null.
    JOptionPane.showMessageDialog(this,
                                  ResResource.MSG_PLEASE_SELECT_ROW,
                                  null,
                                  JOptionPane.PLAIN_MESSAGE);
    return null;
  }




  /**
   * Worklist panel calls here when an entry is selected.
   * @param app      application reference
   * @param parent   UI component needed as source for error messages if any
   * @param worklistEntry     The worklist data
   * @param existingPatient   An existing patient object if any was found by the caller. Can be 'null'!
   */
  public static void setSelectedWLEntry(IRxApplication app,
                                        Component parent,
                                        CWorklistEntry worklistEntry,
                                        Person existingPatient) {

    // A null existingPatient means no stored patient was chosen, so a new patient is created from
    // the worklist person.
    if (existingPatient == null) {
      
      Person person = worklistEntry.getPerson();

      // Fill in missing values before inserting the patient
      if (person.getLanguageID() == null) {
        // A missing language comes from global setting 60, with a single space as its default.
        String strLanguage =  RxSettings.getGS(60, " ");
        person.setLanguageID(strLanguage);
      }
      if (person.getFirstName() == null) {
        // A null first name becomes an empty string before the insert.
        person.setFirstName("");
      }
      CPatient cpatient = new CPatient(person, null);
      try {
        // The record returned by the server replaces the worklist entry's own CPatient, so later
        // users of the entry see the stored version.
        cpatient = app.getResourceProxy().insertCPatient(cpatient, app.getCurrentUser().getUserToken());
        worklistEntry.setCPatient(cpatient);
      
      } catch (Throwable e) {
        RxLogWriter.LOG.error    (ResResource.E_INSERT_PATIENT,e);
        final String strMsg = ResResource.E_INSERT_PATIENT + "\n" + e.getMessage();
        JOptionPane.showMessageDialog(parent, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        // On failure the method returns before setWorklistEntry, so the application's current
        // entry and patient stay unchanged.
        return;
      }
      
    } else {

      // Look up the existing patient
      ArrayList<CPatient> cpatients=null;
      try {
        boolean caseSensitive=true;
        String phoneNum = null;
        // Looks the existing patient up case-sensitively, with no phone filter, using the current
        // user's token.
        cpatients = app.getResourceProxy().selectCPatient(existingPatient, caseSensitive, phoneNum, app.getCurrentUser().getUserToken());
      } catch (Throwable e) {
        RxLogWriter.LOG.error    (ResResource.E_FIND_PATIENT,e);
        final String strMsg = ResResource.E_FIND_PATIENT + "\n" + e.getMessage();
        JOptionPane.showMessageDialog(parent, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        return;
      }
      // An empty result means the patient was found earlier but this lookup does not return it.
      // The code checks for a deleted patient first, then an inactive one, and repairs the record
      // otherwise.
      if (cpatients == null || cpatients.isEmpty()) {
        // The patient is not found. It is probably marked as deleted or inactive.
        if (ResTools.isPatientDeleted(app.getResourceProxy(), existingPatient.getPersonID())) {
          // Undelete patient
          ResTools.undeletePatient(app.getResourceProxy(), existingPatient.getPersonID(), app.getCurrentUser().getPersonID());
          // After undeleting, the entry gets a CPatient built from existingPatient as passed in,
          // not one re-read from the server.
          CPatient cpatient = new CPatient(existingPatient, null);
          worklistEntry.setCPatient(cpatient);
        } else if (ResTools.isPatientInactivated(app.getResourceProxy(), existingPatient.getPersonID())) {
          // Reactivate patient
          ResTools.reactivatePatient(app.getResourceProxy(), existingPatient.getPersonID(), app.getCurrentUser().getPersonID());
          CPatient cpatient = new CPatient(existingPatient, null);
          worklistEntry.setCPatient(cpatient);
        } else {
          // Repair patient ID
          final CPatient oldPatient = new CPatient(existingPatient, null);
          CPatient cpatient = new CPatient(existingPatient, null);
          // Only the new copy gets attribute 1 set to 1. updateCPatient receives the unchanged old
          // copy and the modified new copy.
          cpatient.setAttrib(1, 1);
          try {
            cpatient = app.getResourceProxy().updateCPatient(oldPatient, cpatient, app.getCurrentUser().getUserToken());
            worklistEntry.setCPatient(cpatient);
          } catch (Throwable e) {
            RxLogWriter.LOG.error    (ResResource.E_FIND_PATIENT,e);
            final String strMsg = ResResource.E_FIND_PATIENT + "\n" + e.getMessage();
            JOptionPane.showMessageDialog(parent, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            return;
          }
        }
      } else {
        // When several patients match, the first one returned is used.
        final CPatient cpatient = cpatients.get(0);
        worklistEntry.setCPatient(cpatient);
      }
    }
    
    // Set the worklist entry as the current one
    app.setWorklistEntry(worklistEntry);

    // Tell Filer Module to synchronize its patient selection button, too
    IFiles filesService = (IFiles)app.getServiceProvider(IFiles.class);
    if (filesService != null) filesService.patientSelected();

    // Tell patient module to refresh patient list
    IPatientModule patientModule = (IPatientModule)app.getServiceProvider(IPatientModule.class);
    if (patientModule != null) patientModule.refreshPatientList();
  }



  /**
   * Handler for the select button. The user has chosen a
   * worklist entry and now the patient, whom the worklist
   * element is meant for, is to become the current patient.
   */
  public void onSelectWorklistEntry() {

    // This is null when the user cancelled or no row was selected. The static overload returns at
    // once on null.
    final CWorklistEntry worklistEntry = getSelectedWorklistEntry();

    boolean hideConflict = false;
    // Attribute 301 above 0 on the server AE makes ID conflicts resolve silently instead of
    // through PatientIdConflictDlg.
    if (m_CDicomAe != null && m_CDicomAe.getIntAttrib(301) > 0) {
      hideConflict = true;
    }

    onSelectWorklistEntry(m_App, this, worklistEntry, hideConflict);
  }

  
  /**
   * Finds matching patient for given worklist entry, shows possible name
   * conflict warning etc as needed. Calls setSelectedWLEntry finally
   * if everything is done satisfactorily on the UI side ...
   * @param app application reference
   * @param parent needed as context for UI elements
   * @param worklistEntry which entry was selected in the panel
   * @param hideConflict patient ID conflict sensitive hiding
   */
  public static void onSelectWorklistEntry(IRxApplication app, 
                                           Component parent,
                                           CWorklistEntry worklistEntry,
                                           boolean hideConflict) {

    // Returns on a null entry, which getSelectedWorklistEntry produces when the user cancels.
    if (worklistEntry == null) {
      return;
    }

    Person savedPerson;
      
    final CPatient cpatient = worklistEntry.getCPatient();
    final Person wlPerson   = cpatient.getPerson();
    savedPerson             = null;

    LinkedList<Person> patientList = null; 
    // Find patients by the worklist person's external ID.
    try {
      // The first search matches stored patients by the worklist person's external ID. A lookup
      // error is shown and ends the selection.
      patientList = ResTools.findPersonByExtID(app.getResourceProxy(), wlPerson.getExternalID(), null);
    } catch (Throwable e) {
      RxLogWriter.LOG.error    (ResResource.E_FIND_PATIENT,e);
      final String strMsg = ResResource.E_FIND_PATIENT + "\n" + e.getMessage();
      JOptionPane.showMessageDialog(parent, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      return;
    }

    if (patientList != null) {
      // When the best ID match also matches by name and birth date, that patient is used directly.
      // Otherwise savedPerson falls through to the conflict handling below.
      savedPerson = ResTools.findBestMatch(wlPerson, patientList );
      if (savedPerson != null) {
        // Compare first name and birth date to be sure ...
        if (ResTools.matchesByNameAndBirthDate(wlPerson, savedPerson)) {
          setSelectedWLEntry(app, parent, worklistEntry, savedPerson);
          return;
        }
      } else {
        // No best match was found. Take the first patient for further inspection.
        savedPerson = patientList.getFirst();
      }
    }

    if (savedPerson != null) {
      if (hideConflict) {
        // With conflicts hidden, the worklist person takes the stored patient's external and
        // person IDs, and its language when missing. The stored record is then updated with the
        // worklist data, without asking the user.
        wlPerson.setExternalID(savedPerson.getExternalID());
        wlPerson.setPersonID(savedPerson.getPersonID());
        if (wlPerson.getLanguageID() == null) wlPerson.setLanguageID(savedPerson.getLanguageID());

        final CPatient oldPatient = new CPatient(savedPerson,null);
        final CPatient newPatient = new CPatient(wlPerson,null);

        Person solvedPatient = null;
        try {
          final CPatient cpatientUpdated = app.getResourceProxy().updateCPatient(oldPatient, newPatient, app.getCurrentUser().getUserToken());
          solvedPatient = cpatientUpdated.getPerson();
        } catch (Throwable e) {
          RxLogWriter.LOG.error    (ResResource.E_UPDATE_PATIENT,e);
          final String strMsg = ResResource.E_UPDATE_PATIENT + "\n" + e.getMessage();
          JOptionPane.showMessageDialog(parent, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        }
        setSelectedWLEntry(app, parent, worklistEntry, solvedPatient);
      
      } else {
        // Otherwise the user resolves the ID conflict in a dialog. Any result other than OK leaves
        // the current patient unchanged.
        PatientIdConflictDlg dlg = new PatientIdConflictDlg(app.getMainFrame(), null, app.getResourceProxy(), savedPerson, wlPerson);
        dlg.setVisible(true);
        if (dlg.getReturnValue() == JOptionPane.OK_OPTION) {
          Person person = dlg.getSolvedPatient();
          // Positive feedback from the user ...
          setSelectedWLEntry(app, parent, worklistEntry, person);
        }
      }
      // Both ID-conflict branches end here, so the name search below runs only when no patient
      // shares the external ID.
      return;
    }

    // Compare first name, last name and birth date of the patient
    try {
      // The second search matches by first name, last name and birth date.
      patientList = ResTools.findPersonByNameAndBirthDate(app.getResourceProxy(), wlPerson);
    } catch (Throwable e) {
      RxLogWriter.LOG.error    (ResResource.E_FIND_PATIENT,e);
      final String strMsg = ResResource.E_FIND_PATIENT + "\n" + e.getMessage();
      JOptionPane.showMessageDialog(parent, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (patientList != null && !patientList.isEmpty()) {
      savedPerson = patientList.getFirst();

      // A name match with a different ID is shown to the user as a conflict. Only OK goes on,
      // using the patient the dialog resolved.
      PatientNameConflictDlg dlg = new PatientNameConflictDlg(app.getMainFrame(), null, app.getResourceProxy(), savedPerson, wlPerson);
      dlg.setVisible(true);
      if (dlg.getReturnValue() == JOptionPane.OK_OPTION) {
        Person person = dlg.getSolvedPatient();
        // Positive feedback from the user ...
        setSelectedWLEntry(app, parent, worklistEntry, person);
      }
      return;
    }
    // Without any match, a new patient is inserted from the worklist data.
    setSelectedWLEntry(app, parent, worklistEntry, null);
  }


  protected void onClear() {
    // Clearing the list and the table together keeps rows and list indexes in step. Selecting
    // after a clear gets the "select a row" message.
    m_Worklist = null;
    m_WorklistTable.resetTable();
    revalidate();
  }


  /**
   * Show ae selection dialog and set selected server.
   */
  public void onSelectAe() {

    boolean selectionOnly = true;

    // The selection dialog gets a null AE list and the current AE, and builds its own list through
    // the proxies.
    ArrayList<CDicomAe> aeList = null;
    DicomAeSelectionDlg aeDlg = new DicomAeSelectionDlg(m_App.getMainFrame(),
                                                        this,
                                                        ResResource.MSG_SELECT_WORKLIST,
                                                        m_BaseProxy,
                                                        m_ImagingProxy,
                                                        aeList,
                                                        m_CDicomAe);
    aeDlg.setVisible(true);
    // The server changes only when the user presses OK and a non-null AE was chosen.
    if (aeDlg.getReturnValue() == JOptionPane.OK_OPTION) {
      final CDicomAe cae = aeDlg.getSelectedAe();
      if (cae != null) {
        m_CDicomAe = cae;
        m_RemoteAeField.setText(m_CDicomAe.getAe().getAeTitle());
        // Unlike init, this also restores the workstation's default client AE title when attribute
        // 300 is not set. That undoes a title taken from setting 174 for a previous AE.
        if (m_CDicomAe.getIntAttrib(300) > 0) {
          String serverAeTitle = RxSettings.getGS(174, "ROMEXIS_SCU");
          m_CallingAeField.setText(serverAeTitle);
        } else {
          String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
          m_CallingAeField.setText(clientAeTitle);
        }
        String defaultModality = m_CDicomAe.getStringAttrib(302);
        if (defaultModality != null && m_ModalityCombo != null) {
          UITools.setComboBoxSelection(m_ModalityCombo, DcmConstants.QUERY_MODALITIES, defaultModality);
        }
      }
    }
  }




  /**
   * Send CFIND task over network using Dicom AE selections in panel and
   * keys as defined here. Show error message if problems.
   */
  protected void onMakeWorklistQuery() {

    // A second call while a query runs returns at once. This matters because the automatic query
    // runs on its own thread.
    if (m_WorklistQueryIsRunning) return;
    
    final DcmWorklistScu worklistScu = new DcmWorklistScu();

    // DICOM activities and log messages go to the DICOM proxy when it exists, and otherwise to the
    // imaging proxy.
    final IRomexisProxy loggingProxy = (m_DicomProxy != null ? m_DicomProxy : m_ImagingProxy);

    // Check that we have a server AE defined
    if (m_CDicomAe == null) {
      String errorMessage = "Worklist AE has not been configured. Cannot use DICOM Worklist.";
      RxDBLogWriter.writeLogMsg(loggingProxy, errorMessage, 4, null, null);
      JOptionPane.showMessageDialog(this,
                                    errorMessage,
                                    RxText.T_ERR_DB,
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }

    // Form search key from UI content
    Person person = new Person();
    String firstName = m_FirstNameField.getText();
    String lastName  = m_LastNameField.getText();
    // Use wildcards for an empty name part, unless both name fields are empty
    if (firstName == null || firstName.length() != 0 || lastName == null || lastName.length() != 0) {
      if (firstName != null && firstName.length() > 0) {
        person.setFirstName(firstName);
      } else {
        person.setFirstName("*");
      }
      if (lastName != null && lastName.length() > 0) {
        person.setLastName(lastName);
      } else {
        person.setLastName("*");
      }
    }
    int dob = m_DateOfBirthCombo.getDateInt();
    // A date value of 1000 or less counts as "no date chosen", and no birth date filter is added.
    if (dob > 1000) {
      person.setDateOfBirth(dob);
    }

    // In case the Person ID search field is used,
    // put it into proper place based in person ID usage setting.
    int pidUsage = RxSettings.getGN(52, 0);
    String pid = m_PersonIdField.getText();
    if (pid != null && pid.length() > 0) {
      if (pidUsage == 0) {
        person.setExternalID(pid);
      } else if (pidUsage == 1) {
        person.setOtherID(pid);
      }
    }
    
    CPatient cpatient = new CPatient(person, null);

    CWorklistEntry worklistEntry = new CWorklistEntry();
    worklistEntry.setCPatient(cpatient);
    // The scheduled AE and accession number are copied as typed, even when empty.
    worklistEntry.setScheduledStationAeTitle(m_ScheduledAeField.getText());
    worklistEntry.setAccessionNumber(m_AccessionNumberField.getText());
    int index = m_ModalityCombo.getSelectedIndex();
    if (index > 0) {
      worklistEntry.setModality((String)m_ModalityCombo.getItemAt(index));
    }
    // The "from" date is passed to the query as its own argument. The "to" date is stored on the
    // entry only when it is above 1000.
    int startDateFrom = m_StartDateFromCombo.getDateInt();
    int startDateTo = m_StartDateToCombo.getDateInt();
    if (startDateTo > 1000) {
      worklistEntry.setStartDate(startDateTo);
    }

    // Form DicomActivity entry to indicate to the user that a query is coming ...
    CDicomActivity activity = null;
    String callingAeTitle = m_CallingAeField.getText();

    try {
      // The flag is set inside the try, and both the success path and the catch clear it again, so
      // a failed query does not block later ones.
      m_WorklistQueryIsRunning = true; // IMPORTANT
      
      LinkedList<CWorklistEntry> worklist = null;
      IDicomResponseLogger logger = null;
      // Creates a DICOM activity record for the C-FIND against the selected AE, with no patient or
      // exam list attached.
      activity  = DcmImage.createDicomActivity(
                           "C-FIND (Q/R)"
                          ,callingAeTitle
                          ,m_CDicomAe
                          ,"127.0.0.1"
                          ,0  // starter object identifier, not needed with C-FIND
                          ,1
                          ,null  // currentCPatientID
                          ,null    // exams List
                          ,1
                         );
      // The SOP class name looked up for the given UID is recorded on the activity.
      activity.setSOPClassUID(DicomTools.getSOPClassNameByUID("1.2.840.10008.5.1.4.31"));
      // The inserted activity returned by the proxy replaces the local one. Its finished state is
      // updated later, on success or failure.
      activity = DcmImage.insertDicomActivity(activity, loggingProxy);
      RxDBLogWriter.writeLogMsg(loggingProxy, "Sending worklist call (C-FIND) to " + m_CDicomAe.getAe().getAeTitle() + ".", 2, activity, null);
      
      // With a DICOM proxy and attribute 300 above 0, the proxy runs the query with a null
      // response logger. Otherwise a local SCU queries the AE using the calling AE title.
      if (m_DicomProxy != null && m_CDicomAe != null && m_CDicomAe.getIntAttrib(300) > 0) {
        // Use worklist given by the remote AE over network
        worklist = m_DicomProxy.doWorklistQuery(m_CDicomAe, startDateFrom, worklistEntry, logger);
      } else if (m_CDicomAe != null) {
          worklist = worklistScu.makeWorklistQuery(m_CDicomAe, callingAeTitle, startDateFrom, worklistEntry);
      }
  
      // An empty result only shows a message. The empty or null list is still stored and shown
      // below.
      if (worklist == null || worklist.isEmpty()) {
        JOptionPane.showMessageDialog(this, "Try a different set of query parameters.", "Worklist query returned no results", JOptionPane.INFORMATION_MESSAGE);
      }
      
      m_Worklist = worklist;
      // The table always takes the new list, and a null result resets it, so stale rows never stay
      // paired with a new list.
      m_WorklistTable.setTableData(m_Worklist);
      if (m_Worklist == null) {
        m_WorklistTable.resetTable();
      }
      
      // The activity is marked finished with code 8 on success. The catch uses code 9 and also
      // logs the error text.
      if (activity != null) {
        IRomexisProxy proxy = null;
        if (m_DicomProxy != null) {
          proxy = m_DicomProxy;
        } else if (m_ImagingProxy != null) {
          proxy = m_ImagingProxy;
        }
        if (proxy != null) {
          DcmImage.updateActivityFinished(8, activity, proxy);
        }
      }
      
      m_WorklistQueryIsRunning = false; // IMPORTANT

    } catch (Throwable e) {
      RxLogWriter.LOG.catching(e);
      if (activity != null) {
        IRomexisProxy proxy = null;
        if (m_DicomProxy != null) {
          proxy = m_DicomProxy;
        } else if (m_ImagingProxy != null) {
          proxy = m_ImagingProxy;
        }
        if (proxy != null) {
          RxDBLogWriter.writeLogMsg(proxy, ResResource.E_WORKLIST_QUERY + ": " + e.toString(), 4, activity, null);
          DcmImage.updateActivityFinished(9, activity, proxy);
        }
      }
      // The flag is cleared before the error dialog, and the exception message becomes the dialog
      // text.
      m_WorklistQueryIsRunning = false; // IMPORTANT
      JOptionPane.showMessageDialog(this, e.getMessage(), ResResource.E_WORKLIST_QUERY, JOptionPane.ERROR_MESSAGE);
    }
  }
}
