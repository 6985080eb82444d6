/*
 * Dialog for sending a case to the cloud: a CloudCaseView for the receivers, notes and options,
 * and a contact list to pick receivers from. The case itself (2D images or a 3D volume) is held by
 * the CloudCaseManager made in initCloudCaseManager. Send writes the case files into a package
 * protected with a new case password and creates the case for every receiver through the cloud
 * services.
 */
package vallanix.cloud;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.tools.CloudEncryptAndZip;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.CloudContact;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class CloudSenderDlg extends RxDialog {

  private static final long serialVersionUID = 1L;

  /** File types of a case package: 2D images or a 3D case. */
  private static final int FILE_TYPE_2D = 2;
  private static final int FILE_TYPE_3D = 3;

  private final CUser m_CUser;
  private final IRxApplication m_App;
  private final CloudAccountInfo m_AccountInfo;
  private final boolean m_AbutmentExport;
  private final CloudCaseView m_CaseView = new CloudCaseView();
  private final JComboBox<String> m_Contacts = new JComboBox<String>();
  private List<CloudContact> m_ContactList;
  private CloudCaseManager m_CloudCaseManager;

  /**
   * @param accInfo the sender's cloud account, may be null when the package is only written
   * @param abutmentExport true when the case is an abutment design order
   */
  public CloudSenderDlg(CUser cuser, IRxApplication app, Frame owner, CloudAccountInfo accInfo, boolean abutmentExport) {
    super(owner, ResImg.L_CLOUD_EXPORT, true);
    m_CUser = cuser;
    m_App = app;
    m_AccountInfo = accInfo;
    m_AbutmentExport = abutmentExport;
    m_ReturnValue = IDCANCEL;
    m_CaseView.createGUI(accInfo != null);
    m_Contacts.addActionListener(e -> {
      int i = m_Contacts.getSelectedIndex();
      if (i > 0 && m_ContactList != null)
        m_CaseView.addReceiver(m_ContactList.get(i - 1).getSendAddress());
    });
    JPanel content = new JPanel(new BorderLayout(0, 8));
    content.setOpaque(false);
    content.add(m_Contacts, BorderLayout.NORTH);
    content.add(m_CaseView, BorderLayout.CENTER);
    content.setBorder(PanelFactory.createFillerBorder());
    getContentPane().add(content);
    addOkCancelPanel();
    pack();
    setLocationRelativeTo(owner);
  }

  /** Makes the case manager that holds the case to send and shows it in the view. */
  public void initCloudCaseManager() {
    m_CloudCaseManager = new CloudCaseManager(m_App, m_CaseView);
    m_CloudCaseManager.viewEmptyCaseInfo();
  }

  public CloudCaseManager getCloudCaseManager() {
    return m_CloudCaseManager;
  }

  /** Reads the sender's cloud contacts into the contact list. */
  public void updateContactList() {
    CloudServicesProxyFacade cloud = m_App.getCloudServices();
    final List<CloudContact> contacts = cloud != null ? cloud.getContactList() : null;
    SwingUtilities.invokeLater(() -> {
      m_ContactList = contacts;
      m_Contacts.removeAllItems();
      m_Contacts.addItem("");
      if (contacts != null)
        for (CloudContact c : contacts)
          m_Contacts.addItem(c.getFirstName() + " " + c.getLastName() + " <" + c.getSendAddress() + ">");
    });
  }

  @Override
  protected void onOK() {
    String[] receivers = m_CaseView.getReceiverEmails(false);
    if (receivers.length == 0) {
      JOptionPane.showMessageDialog(this, "To", ResImg.L_CLOUD_EXPORT, JOptionPane.WARNING_MESSAGE);
      return;
    }
    CloudServicesProxyFacade cloud = m_App.getCloudServices();
    if (cloud == null || m_AccountInfo == null) {
      m_CaseView.showCloudAccountMissing(null);
      return;
    }
    String caseId = cloud.getNewCloudCaseId();
    if (caseId == null) {
      m_CaseView.updateConnectionStatusFailed();
      return;
    }
    boolean is3D = m_CloudCaseManager.getImage3D() != null;
    String casePw = new BigInteger(130, new SecureRandom()).toString(32);
    File zip;
    try {
      zip = writePackage(caseId, casePw);
    } catch (Exception ex) {
      RxLogWriter.LOG.error("CloudSenderDlg: writing the case package failed", ex);
      m_CaseView.showCaseExportFailed(-1);
      return;
    }
    CPatient patient = m_App.getCurrentPatient();
    String patientName = patient != null ? patient.getName(1) : "";
    for (String receiver : receivers) {
      CloudResponseCarrier response = cloud.createCase(zip.getAbsolutePath(), receiver, is3D ? FILE_TYPE_3D : FILE_TYPE_2D,
          caseId, cloud.getCloudCaseParams(receiver), casePw, patientName, m_CaseView.getNotesAreaText(), false,
          m_CloudCaseManager.isSmileDesignCase(), m_CaseView.isSendAsProcessedPng(), null, true, null,
          m_AbutmentExport || m_CaseView.isSendCadcamCase(), m_CaseView.isBwCompatibilitySelected(), false);
      if (response == null || response.getHttpStatusCode() != 200) {
        m_CaseView.showCaseExportFailed(response != null ? response.getHttpStatusCode() : -1);
        return;
      }
    }
    RxLogWriter.LOG.info("CloudSenderDlg: case " + caseId + " created by " + (m_CUser != null ? m_CUser.getPersonID() : 0));
    m_CloudCaseManager.tearDownCurrentExportData();
    m_ReturnValue = IDOK;
    dispose();
  }

  /**
   * Writes the case files (the 2D images, or the file of the 3D volume) into a folder and packs
   * them into a zip protected with the case password.
   */
  private File writePackage(String caseId, String casePw) throws Exception {
    File folder = new File(FileTools.getTempDir(), "cloudcase_" + caseId);
    folder.mkdirs();
    if (m_CloudCaseManager.getImages2D() != null) {
      for (CDecodedImage cdi : m_CloudCaseManager.getImages2D()) {
        byte[] data = cdi.getCImage().getArrImage();
        if (data != null)
          Files.write(new File(folder, cdi.getImageID() + "." + cdi.getImageInfo().getImageFormat()).toPath(), data);
      }
    }
    CImage volume = m_CloudCaseManager.getImage3D();
    if (volume != null) {
      String path = volume.getStringAttrib(1);
      if (path != null && new File(path).isFile())
        Files.copy(new File(path).toPath(), new File(folder, new File(path).getName()).toPath(),
            StandardCopyOption.REPLACE_EXISTING);
    }
    File zip = new File(FileTools.getTempDir(), caseId + ".zip");
    if (!new CloudEncryptAndZip().zipFolderAtOnce(folder.getAbsolutePath(), zip.getAbsolutePath(), casePw))
      throw new Exception("Packing " + folder + " failed");
    return zip;
  }

  @Override
  protected int getHelpCode() {
    return 0;
  }
}
