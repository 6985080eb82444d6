/*
 * DICOM Query/Retrieve panel: queries the selected Q/R archive (an AE) for patients by last name
 * and id through the DICOM proxy, and retrieves a patient, or one of its studies, to this
 * workstation's AE. Query and retrieve responses are written to the log area.
 */
package vallanix.patient;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.PersonNameAttribute;
import com.lansazo.dicom.StringAttribute;
import com.lansazo.dicom.TagFromName;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;

import vallanix.module.PatientModule;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import valroro.iserver.IDicomProxy;
import valroro.types.IDicomResponseLogger;
import valroro.types.CQRData;
import valroro.types.CQREntry;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Holds the archive (m_Ae) and the user that each query and retrieve hands to the proxy; both can
 * change after construction through onSelectAe and setUser. When the archive or proxy is null, a
 * request stops at checkAe with a warning dialog. Archive responses reach the log area through
 * m_Logger.
 */
public class DicomQRPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  /** Query/Retrieve Level (0008,0052). */
  private static final AttributeTag TAG_QR_LEVEL = new AttributeTag(0x0008, 0x0052);

  private final IRxApplication m_App;
  private final IDicomProxy m_DicomProxy;
  private final PatientModule m_Module;
  /**
   * Starts as whatever the constructor got; PatientPanel passes null, so requests warn until
   * onSelectAe sets an archive.
   */
  private CDicomAe m_Ae;
  /**
   * Passed unchanged to both retrieve calls; doQuery does not use it.
   */
  private CUser m_CUser;

  /**
   * Public, so callers can fill the search fields; retrieveAutomatically writes both text fields
   * before it queries.
   */
  public final JTextField m_LastNameField = new JTextField(20);
  public final JTextField m_PersonIdField = new JTextField(20);
  public final JTextArea m_LogArea = new JTextArea(8, 40);

  /** Appends the archive's response texts to the log area. */
  private final IDicomResponseLogger m_Logger = new IDicomResponseLogger() {
    @Override
    public void setLogText(String logInfo) {
      log(logInfo);
    }

    @Override
    public void reportStatus(int status) {
      // The status number is written as is, for example "Status: 0".
      log("Status: " + status);
    }
  };

  public DicomQRPanel(IRxApplication app, IBaseProxy baseProxy, IResourceProxy resourceProxy, IImagingProxy imagingProxy,
      IDicomProxy dicomProxy, PatientModule module, CDicomAe ae) {
    super(new BorderLayout(0, 8));
    m_App = app;
    m_DicomProxy = dicomProxy;
    m_Module = module;
    m_Ae = ae;
    // Read-only for the user; only log appends to it.
    m_LogArea.setEditable(false);
    // PanelFactory pairs the label and component arrays by position: the last name label with
    // m_LastNameField and the id label with m_PersonIdField.
    add(PanelFactory.createInputPanel(new String[] { ResourceLabels.L_LastName, ResourceLabels.L_PatientID },
        new JComponent[] { m_LastNameField, m_PersonIdField }, null), BorderLayout.NORTH);
    add(new JScrollPane(m_LogArea), BorderLayout.CENTER);
  }

  private void log(String text) {
    // invokeLater runs the append on the Swing event thread, whichever thread the proxy reports
    // from. Each text gets its own line.
    SwingUtilities.invokeLater(() -> m_LogArea.append(text + "\n"));
  }

  /** Sets the Q/R archive to query. */
  public void onSelectAe(CDicomAe ae) {
    m_Ae = ae;
  }

  public void setUser(CUser cuser) {
    m_CUser = cuser;
  }

  /**
   * Queries the archive for the patients matching the last name (as a prefix) and id fields.
   * @return the patients found, or null when the query failed
   */
  public ArrayList<CQREntry> doQuery() {
    // checkAe has already shown its warning, so null here means the user was told. Callers must
    // tell null (failure) apart from an empty list (no matches).
    if (!checkAe())
      return null;
    AttributeList identifier = new AttributeList();
    // A PATIENT-level identifier. The empty-valued keys (birth date, sex and tag (0020,1200)) ask
    // the archive to return those attributes with each match.
    putString(identifier, TAG_QR_LEVEL, "CS", "PATIENT");
    PersonNameAttribute name = new PersonNameAttribute(TagFromName.PatientName);
    String lastName = m_LastNameField.getText().trim();
    // The trailing * makes the name a prefix match, so "Mil" is sent as "Mil*". An empty field is
    // sent empty and places no limit on the name.
    name.addValue(lastName.isEmpty() ? "" : lastName + "*");
    identifier.put(name);
    putString(identifier, TagFromName.PatientID, "LO", m_PersonIdField.getText().trim());
    putString(identifier, TagFromName.PatientBirthDate, "DA", "");
    putString(identifier, TagFromName.PatientSex, "CS", "");
    putString(identifier, new AttributeTag(0x0020, 0x1200), "IS", "");
    try {
      log(ResResource.L_QUERY + ": " + m_Ae);
      CQRData data = m_DicomProxy.doPatientRootQuery(identifier, m_Ae, "PATIENT", m_Logger, null);
      // A null result from the proxy becomes an empty list, so the log reads "0 …" and the caller
      // gets an empty list.
      ArrayList<CQREntry> entries = data != null ? data.getEntries() : new ArrayList<CQREntry>();
      log(entries.size() + " " + ResResource.L_RESULTS);
      return entries;
    } catch (Exception ex) {
      RxLogWriter.LOG.error("DicomQRPanel: query failed", ex);
      log(ex.getMessage());
      return null;
    }
  }

  private static void putString(AttributeList list, AttributeTag tag, String vr, String value) {
    StringAttribute a = new StringAttribute(tag, vr);
    a.addValue(value);
    list.put(a);
  }

  private boolean checkAe() {
    // Both the archive and the proxy are needed. The modal dialog returns only after the user
    // closes it.
    if (m_Ae == null || m_DicomProxy == null) {
      JOptionPane.showMessageDialog(this, ResResource.MSG_SELECT_QR, ResResource.L_DICOM_QR, JOptionPane.WARNING_MESSAGE);
      return false;
    }
    return true;
  }

  private String getDestinationAe() {
    // Looks up the destination AE title in local settings by this workstation's device id, so the
    // archive sends the images to this workstation's AE.
    return CLocalSettings.getDefaultClientAeTitle(m_App.getClientWorkstation().getDeviceID());
  }

  /**
   * Retrieves all images of the patient of the entry to this workstation.
   * @return true when the archive accepted the retrieve
   */
  public boolean doRetrieve(CQREntry entry) {
    // A null entry returns false without a dialog. A missing archive returns false after checkAe's
    // warning.
    if (entry == null || !checkAe())
      return false;
    AttributeList identifier = new AttributeList();
    putString(identifier, TAG_QR_LEVEL, "CS", "PATIENT");
    // The only key is the entry's external id at PATIENT level, so the retrieve covers everything
    // the archive holds under that id.
    putString(identifier, TagFromName.PatientID, "LO", entry.getCPatient().getExternalID());
    try {
      log(ResResource.L_RETRIEVE + ": " + entry.getCPatient().getName(1));
      // The result is the proxy's own boolean. An exception gives false after logging.
      return m_DicomProxy.doPatientRootRetrieve(m_CUser, m_App.getClientWorkstation().getDeviceID(), identifier, m_Ae,
          getDestinationAe(), m_Logger);
    } catch (Exception ex) {
      RxLogWriter.LOG.error("DicomQRPanel: retrieve failed", ex);
      log(ex.getMessage());
      return false;
    }
  }

  /**
   * Lets the user pick one study of the entry and retrieves it.
   */
  public void doStudyDlg(CQREntry entry) {
    if (entry == null || !checkAe())
      return;
    Object[] studies = entry.getStudyInstanceUIDs().toArray();
    // With no study UIDs there is nothing to choose from, so the whole patient is retrieved
    // instead.
    if (studies.length == 0) {
      doRetrieve(entry);
      return;
    }
    // The first UID is preselected. Cancel or closing the dialog gives null, and then nothing is
    // retrieved.
    Object study = JOptionPane.showInputDialog(this, ResResource.L_STUDY_INSTANCE_UID, ResResource.L_STUDY_SELECTION,
        JOptionPane.QUESTION_MESSAGE, null, studies, studies[0]);
    if (study == null)
      return;
    AttributeList identifier = new AttributeList();
    // A STUDY-level identifier keyed only by the chosen StudyInstanceUID, with VR UI, for the
    // study-root retrieve.
    putString(identifier, TAG_QR_LEVEL, "CS", "STUDY");
    putString(identifier, TagFromName.StudyInstanceUID, "UI", study.toString());
    try {
      log(ResResource.L_RETRIEVE + ": " + study);
      // Nothing is returned to the caller. Exceptions appear only in the logs.
      m_DicomProxy.doStudyRootRetrieve(m_CUser, m_App.getClientWorkstation().getDeviceID(), identifier, m_Ae,
          getDestinationAe(), m_Logger);
    } catch (Exception ex) {
      RxLogWriter.LOG.error("DicomQRPanel: study retrieve failed", ex);
      log(ex.getMessage());
    }
  }

  /**
   * Queries the archive for the patient's id and retrieves the patient when the archive has it.
   */
  public void retrieveAutomatically(CPatient cpatient) {
    // Returns without any dialog when the patient, its external id or the archive is missing.
    if (cpatient == null || cpatient.getExternalID() == null || m_Ae == null)
      return;
    // Clearing the last name makes the query select by id alone. Both fields keep these values
    // afterwards, so the panel shows the search that ran.
    m_LastNameField.setText("");
    m_PersonIdField.setText(cpatient.getExternalID());
    ArrayList<CQREntry> entries = doQuery();
    // Only entries whose external id equals the patient's exactly are retrieved. Each equal entry
    // gets its own retrieve, so two matches give two retrieves.
    if (entries != null)
      for (CQREntry entry : entries)
        if (cpatient.getExternalID().equals(entry.getCPatient().getExternalID()))
          doRetrieve(entry);
  }

  public PatientModule getModule() {
    return m_Module;
  }
}
