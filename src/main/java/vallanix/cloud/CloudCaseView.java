/*
 * View of a cloud case, used both to prepare a case for sending and to look at a received one:
 * the receivers, the notes, the sending options and the case information. It also shows the
 * error messages of the cloud service; showCloudErrorSt and showCloudActionsNotEnabled can be
 * used without a view.
 */
package vallanix.cloud;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import ralradex.tools.RxLogWriter;

import sellemex.cloud.ICloudCaseView;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CloudMultiCaseChain;

import solmetra.types.CPatient;
import solmetra.melmetra.Address;
import solmetra.melmetra.Person;
import solmetra.melmetra.PersonAttrib;

public class CloudCaseView extends JPanel implements ICloudCaseView {

  private static final long serialVersionUID = 1L;

  /** Sending options, in the order they are shown. */
  private static final String OPT_DICOM = "Send as DICOM";
  private static final String OPT_VIEWER = "Include viewer";
  private static final String OPT_EMAIL_LINK = "Send as e-mail link";
  private static final String OPT_MOBILE = "Send to mobile viewer";
  private static final String OPT_PROCESSED_PNG = "Send processed images (PNG)";
  private static final String OPT_BW_COMPATIBLE = "Compatible with older versions";
  private static final String OPT_ONLY_STL = "Only STL files";
  private static final String OPT_ONLY_PLY = "Only PLY files";
  private static final String OPT_CADCAM_CASE = "Send CAD/CAM case";
  private static final String OPT_CADCAM_3SHAPE = "Only CAD/CAM design files";
  private static final String OPT_CADCAM_LAB = "Only CAD/CAM lab files";
  private static final String OPT_SD_PROJECT_LINK = "Smile Design project link";
  private static final String OPT_SD_IMAGE_LINK = "Smile Design main image link";

  /**
   * The map is filled only by createGUI; LinkedHashMap keeps insertion order, so loops over its
   * values follow the order shown on screen. On a second createGUI, put replaces the boxes under
   * the same keys, so the map holds only the boxes currently added.
   */
  private final Map<String, JCheckBox> m_Options = new LinkedHashMap<String, JCheckBox>();
  private final JTextField m_ReceiverField = new JTextField(40);
  private final JTextArea m_NotesArea = new JTextArea(5, 40);
  private final JTextArea m_CaseInfo = new JTextArea(6, 40);
  private final JLabel m_StatusLabel = new JLabel(" ");
  private ICloudPackageInputHandler m_InputHandler;
  /**
   * True means a received case is being looked at. changeViewMode sets it, and
   * updateCaseRelatedGUIComponents reads it to make the receiver and notes read-only and to
   * disable every option.
   */
  private boolean m_CaseViewingMode = false;

  public CloudCaseView() {
    super(new BorderLayout(0, 8));
    setOpaque(false);
  }

  /** Shows the error of a failed cloud call, given as its HTTP status. */
  public static void showCloudErrorSt(int httpStatus) {
    // Only 401 and 403 get the login text; any other code, 0 and negatives included, gets the
    // general text, e.g. 500 gives "The cloud service failed (500)."
    String text = httpStatus == 401 || httpStatus == 403 ? "The cloud service refused the login (" + httpStatus + ")."
        : "The cloud service failed (" + httpStatus + ").";
    showMessage(text, JOptionPane.ERROR_MESSAGE);
  }

  /** Tells that the cloud account may not send or receive cases. */
  public static void showCloudActionsNotEnabled() {
    showMessage("Cloud actions are not enabled for this account.", JOptionPane.WARNING_MESSAGE);
  }

  /**
   * Logs at once, then shows the dialog later on the Swing event thread with no parent window, so
   * callers on any thread return without waiting for the user.
   */
  private static void showMessage(String text, int type) {
    RxLogWriter.LOG.info("Cloud: " + text);
    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, text, ResImg.L_CLOUD_EXPORT, type));
  }

  @Override
  public void setInputHandler(ICloudPackageInputHandler inputHandler) {
    m_InputHandler = inputHandler;
  }

  public ICloudPackageInputHandler getInputHandler() {
    return m_InputHandler;
  }

  @Override
  public void createGUI(boolean connectedToCloudAppStore) {
    // Clears earlier panels so that calling createGUI again does not stack a second set of inputs
    // and options.
    removeAll();
    String[] options = { OPT_DICOM, OPT_VIEWER, OPT_EMAIL_LINK, OPT_MOBILE, OPT_PROCESSED_PNG, OPT_BW_COMPATIBLE,
        OPT_ONLY_STL, OPT_ONLY_PLY, OPT_CADCAM_CASE, OPT_CADCAM_3SHAPE, OPT_CADCAM_LAB, OPT_SD_PROJECT_LINK,
        OPT_SD_IMAGE_LINK };
    // Zero rows with two columns makes rows as needed: the 13 options fill 7 rows, the last
    // holding one box.
    JPanel optionPanel = new JPanel(new GridLayout(0, 2));
    optionPanel.setOpaque(false);
    for (String o : options) {
      JCheckBox box = new JCheckBox(o);
      box.setOpaque(false);
      m_Options.put(o, box);
      optionPanel.add(box);
    }
    // The mobile option starts usable only with a cloud connection; updateCaseRelatedGUIComponents
    // and disableButtonsAndFields later set the enabled state of every box, this one included,
    // without this flag.
    m_Options.get(OPT_MOBILE).setEnabled(connectedToCloudAppStore);
    m_CaseInfo.setEditable(false);
    JPanel input = PanelFactory.createInputPanel(new String[] { "To", "Notes" },
        new JComponent[] { m_ReceiverField, new JScrollPane(m_NotesArea) }, null);
    add(input, BorderLayout.NORTH);
    add(optionPanel, BorderLayout.CENTER);
    JPanel south = new JPanel(new BorderLayout());
    south.setOpaque(false);
    south.add(new JScrollPane(m_CaseInfo), BorderLayout.CENTER);
    south.add(m_StatusLabel, BorderLayout.SOUTH);
    add(south, BorderLayout.SOUTH);
    revalidate();
  }

  /**
   * Returns false for a label with no box, which is every label before createGUI has run.
   */
  private boolean isOption(String option) {
    JCheckBox box = m_Options.get(option);
    return box != null && box.isSelected();
  }

  @Override
  public void updateCaseRelatedGUIComponents(CloudMultiCaseChain mCaseChain) {
    // Options are enabled only in send mode with no case shown: send mode and a null chain enable
    // all boxes, while viewing mode or a present chain disables all.
    boolean hasCase = mCaseChain != null;
    m_ReceiverField.setEditable(!m_CaseViewingMode);
    m_NotesArea.setEditable(!m_CaseViewingMode);
    for (JCheckBox box : m_Options.values())
      box.setEnabled(!m_CaseViewingMode && !hasCase);
  }

  @Override
  public void setCursorOverView(Cursor cur) {
    setCursor(cur);
  }

  @Override
  public void setReceiverSelectionEnabled(boolean bEnabled) {
    m_ReceiverField.setEnabled(bEnabled);
  }

  @Override
  public void populateCaseToView(CloudMultiCaseChain mCaseChain, boolean bCaseFromDicomPatient) {
    // The ternary covers the whole concatenation, so a null chain gives empty text and the DICOM
    // note is only added to a real case, e.g. a chain printing as "C1" with the flag set gives
    // "C1\n(DICOM patient)".
    m_CaseInfo.setText(mCaseChain == null ? "" : mCaseChain.toString()
        + (bCaseFromDicomPatient ? "\n(DICOM patient)" : ""));
    // Recomputes editability and option state for the case just shown.
    updateCaseRelatedGUIComponents(mCaseChain);
  }

  @Override
  public boolean isInCaseViewingMode() {
    return m_CaseViewingMode;
  }

  @Override
  public void changeViewMode(boolean bSendToViewerMode) {
    // The flag is inverted: false means viewing a received case. Passing null afterwards
    // re-enables the options when switching back to send mode.
    m_CaseViewingMode = !bSendToViewerMode;
    updateCaseRelatedGUIComponents(null);
  }

  /**
   * Lets the user pick which of the known patients a received case belongs to.
   * @return the chosen patient, or null for none
   */
  @Override
  public CPatient selectExistingPatient(LinkedList<Person> possiblePatients) {
    // A null or empty list returns null without asking.
    if (possiblePatients == null || possiblePatients.isEmpty())
      return null;
    String[] names = new String[possiblePatients.size()];
    for (int i = 0; i < names.length; i++) {
      Person p = possiblePatients.get(i);
      // Each entry is the person's name, plus the external ID in parentheses when one is set.
      names[i] = CPatient.getName(p, 1) + (p.getExternalID() != null ? " (" + p.getExternalID() + ")" : "");
    }
    // The first name is preselected. A cancelled dialog returns null, which matches no entry, so
    // the method falls through to null.
    Object choice = JOptionPane.showInputDialog(this, null, "Patient", JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
    // With two identical labels the first matching person is taken.
    for (int i = 0; i < names.length; i++)
      if (names[i].equals(choice))
        return new CPatient(possiblePatients.get(i), new LinkedList<PersonAttrib>(), new LinkedList<Address>());
    return null;
  }

  /**
   * @return the receivers typed in, separated by commas or semicolons
   */
  @Override
  public String[] getReceiverEmails(boolean includeAvailableMailPackExtraEmails) {
    ArrayList<String> emails = new ArrayList<String>();
    for (String s : m_ReceiverField.getText().split("[,;\\s]+"))
      if (!s.isEmpty())
        emails.add(s);
    return emails.toArray(new String[0]);
  }

  /** Puts a receiver into the receiver field. */
  public void addReceiver(String email) {
    // Appends after ", ", a separator that getReceiverEmails splits on; an empty field takes the
    // address alone.
    String text = m_ReceiverField.getText().trim();
    m_ReceiverField.setText(text.isEmpty() ? email : text + ", " + email);
  }

  @Override
  public void populateSendingProgPanel(CCloudMultiCase mCase) {
    // A single space rather than empty text matches the label's initial value and keeps its height
    // when nothing is being sent.
    m_StatusLabel.setText(mCase != null ? "Sending " + mCase : " ");
  }

  @Override
  public boolean isSDsendProjectElink() {
    return isOption(OPT_SD_PROJECT_LINK);
  }

  @Override
  public boolean isSendOnlyPLYFiles() {
    return isOption(OPT_ONLY_PLY);
  }

  @Override
  public boolean isSendOnlyCadcam3ShapeFiles() {
    return isOption(OPT_CADCAM_3SHAPE);
  }

  @Override
  public boolean isIncludeViewerBox() {
    return isOption(OPT_VIEWER);
  }

  @Override
  public boolean isSendCadcamCase() {
    return isOption(OPT_CADCAM_CASE);
  }

  @Override
  public boolean isSendOnlyCadcamLabFiles() {
    return isOption(OPT_CADCAM_LAB);
  }

  @Override
  public boolean isBwCompatibilitySelected() {
    return isOption(OPT_BW_COMPATIBLE);
  }

  @Override
  public boolean isSendAsDicom() {
    return isOption(OPT_DICOM);
  }

  @Override
  public String getNotesAreaText() {
    return m_NotesArea.getText();
  }

  @Override
  public boolean isSendAsEmailLink() {
    return isOption(OPT_EMAIL_LINK);
  }

  @Override
  public boolean isSendToMRomexis() {
    // Reads the "Send to mobile viewer" option.
    return isOption(OPT_MOBILE);
  }

  @Override
  public boolean isSDsendMainImageElink() {
    return isOption(OPT_SD_IMAGE_LINK);
  }

  @Override
  public void updateConnectionStatusFailed() {
    m_StatusLabel.setText("Connection to the cloud service failed.");
  }

  @Override
  public boolean isSendAsProcessedPng() {
    return isOption(OPT_PROCESSED_PNG);
  }

  @Override
  public boolean isSendOnlySTLFiles() {
    return isOption(OPT_ONLY_STL);
  }

  @Override
  public void disableButtonsAndFields() {
    // Uses setEnabled rather than setEditable; updateCaseRelatedGUIComponents can enable the
    // option boxes again, and setReceiverSelectionEnabled the receiver field.
    m_ReceiverField.setEnabled(false);
    m_NotesArea.setEnabled(false);
    for (JCheckBox box : m_Options.values())
      box.setEnabled(false);
  }

  @Override
  public void showCloudAccountMissing(String contextString) {
    // A null context gives "No cloud account."; otherwise the context follows a colon.
    showMessage("No cloud account" + (contextString != null ? ": " + contextString : "."), JOptionPane.WARNING_MESSAGE);
  }

  @Override
  public void showCaseExportFailed(int cloudSyncResponse) {
    // Shows the code as given; CloudSenderDlg passes -1 when the package could not be written or
    // no response came back.
    showMessage("Sending the case failed (" + cloudSyncResponse + ").", JOptionPane.ERROR_MESSAGE);
  }

  @Override
  public void showReceiverInactive(String receiver) {
    showMessage("The receiver " + receiver + " is not active.", JOptionPane.WARNING_MESSAGE);
  }

  @Override
  public void showReceiverQuotaExceeded(String receiver) {
    showMessage("The receiver " + receiver + " has no space left.", JOptionPane.WARNING_MESSAGE);
  }

  @Override
  public void showOrderNotValid() {
    showMessage("The cloud order is not valid.", JOptionPane.WARNING_MESSAGE);
  }

  @Override
  public void showQuotaExceeded() {
    showMessage("The cloud quota is exceeded.", JOptionPane.WARNING_MESSAGE);
  }

  @Override
  public void showNoApprovalToExport() {
    showMessage("You have no approval to export images.", JOptionPane.WARNING_MESSAGE);
  }

  @Override
  public void showCloudError(int cloudSyncResponse) {
    // Delegates to the static method, so 401 and 403 are shown as a refused login here too.
    showCloudErrorSt(cloudSyncResponse);
  }

  @Override
  public void close(CloudMultiCaseChain mCaseChain) {
    // Clears the case information and resets the enabled state as with no case; the notes are
    // emptied, while the receiver field keeps its text.
    populateCaseToView(null, false);
    m_NotesArea.setText("");
  }
}
