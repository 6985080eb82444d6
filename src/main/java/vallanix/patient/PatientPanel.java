/*
 * Swing content of the patient module: cards for finding a patient, registering or editing one
 * (the registration card), the DICOM worklist and DICOM Query/Retrieve. Selecting a patient in the
 * list makes it the application's current patient and tells the files service.
 */
package vallanix.patient;

import java.awt.BorderLayout;
import java.awt.CardLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;

import vallanix.module.PatientModule;
import vallanix.res.ResResource;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;

import valroro.iserver.IDicomProxy;

import sellemex.iserver.IImagingProxy;

import solmetra.iclient.IFiles;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Stacks the find, registration, worklist and Q/R cards in one CardLayout, addressed by the CARD_
 * numbers. m_SelectedCard remembers the shown card, so setSelected can show it again and
 * getHelpCode can report it. Each add or edit builds a new registration card inside
 * m_RegistrationHolder.
 */
public class PatientPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  /** Card numbers. */
  public static final int CARD_FIND = 0;
  public static final int CARD_REGISTRATION = 1;
  public static final int CARD_WORKLIST = 2;
  public static final int CARD_DICOM_QR = 3;

  /**
   * The order must follow the CARD_ constants, because setSelectedCard and the constructor index
   * this array with them.
   */
  private static final String[] CARD_NAMES = { "find", "registration", "worklist", "qr" };

  private final IRxApplication m_App;
  private final IResourceProxy m_ResourceProxy;
  private final IImagingProxy m_ImagingProxy;
  private final IFiles m_FilesService;
  private final CardLayout m_Cards = new CardLayout();
  private final JPanel m_CardPanel = new JPanel(m_Cards);
  private final PatientSelectionPanel m_SelectionPanel;
  /**
   * Null until the first add or edit; each later add or edit replaces it.
   */
  private RegistrationCardPanel m_RegistrationCard;
  private final JPanel m_RegistrationHolder = new JPanel(new BorderLayout());
  private int m_SelectedCard = CARD_FIND;
  private CUser m_CUser;

  /** Scroll pane of the patient list. */
  public final JScrollPane m_PatientListScrollPane;

  public PatientPanel(IRxApplication app, IBaseProxy baseProxy, IResourceProxy resourceProxy, IImagingProxy imagingProxy,
      IDicomProxy dicomProxy, IFiles filesService, PatientModule module) {
    super(new BorderLayout());
    m_App = app;
    m_ResourceProxy = resourceProxy;
    m_ImagingProxy = imagingProxy;
    m_FilesService = filesService;

    // false leaves inactivated patients out of the list.
    m_SelectionPanel = new PatientSelectionPanel(resourceProxy, false);
    // A double click and the Select button both run onSelectPatient.
    m_SelectionPanel.setDoubleClickAction(this::onSelectPatient);
    m_PatientListScrollPane = new JScrollPane(m_SelectionPanel);
    JButton select = new JButton(ResResource.L_SELECT_PATIENT);
    select.addActionListener(e -> onSelectPatient());
    JButton add = new JButton(ResResource.L_ADD_PATIENT);
    // Passing null opens an empty card for a new patient.
    add.addActionListener(e -> onEditPatient(null));
    JButton edit = new JButton(ResResource.L_EDIT_PATIENT);
    // With no selection, getSelectedPatient gives null, so Edit opens an empty card just as Add
    // does.
    edit.addActionListener(e -> onEditPatient(m_SelectionPanel.getSelectedPatient()));
    JPanel find = new JPanel(new BorderLayout());
    find.add(m_PatientListScrollPane, BorderLayout.CENTER);
    find.add(PanelFactory.createButtonPanel(new JComponent[] { select, add, edit }), BorderLayout.SOUTH);

    JButton save = new JButton(RxText.L_SAVE);
    save.addActionListener(e -> onSaveRegistration());
    JPanel registration = new JPanel(new BorderLayout());
    registration.add(m_RegistrationHolder, BorderLayout.CENTER);
    registration.add(PanelFactory.createButtonPanel(new JComponent[] { save }), BorderLayout.SOUTH);

    m_CardPanel.add(find, CARD_NAMES[CARD_FIND]);
    m_CardPanel.add(registration, CARD_NAMES[CARD_REGISTRATION]);
    m_CardPanel.add(new WorklistPanel(app, baseProxy, imagingProxy, dicomProxy), CARD_NAMES[CARD_WORKLIST]);
    // The Q/R panel starts with a null archive, so its requests warn until an archive is selected
    // on it.
    m_CardPanel.add(new DicomQRPanel(app, baseProxy, resourceProxy, imagingProxy, dicomProxy, module, null),
        CARD_NAMES[CARD_DICOM_QR]);
    add(m_CardPanel, BorderLayout.CENTER);
  }

  /** Shows the card of the given number. */
  public void setSelectedCard(int index) {
    // Out-of-range numbers are ignored and the current card stays.
    if (index < 0 || index >= CARD_NAMES.length)
      return;
    m_SelectedCard = index;
    m_Cards.show(m_CardPanel, CARD_NAMES[index]);
  }

  public void setInitialFocus() {
    m_SelectionPanel.requestFocusInWindow();
  }

  public void setSelected() {
    setSelectedCard(m_SelectedCard);
  }

  /**
   * @return the help code of the shown card
   */
  public int getHelpCode() {
    // The card number offset by 100: the find card gives 100 and the DICOM Q/R card gives 103.
    return 100 + m_SelectedCard;
  }

  public void setUser(CUser cuser) {
    m_CUser = cuser;
    // An open registration card receives the new user too; later cards get it in onEditPatient.
    if (m_RegistrationCard != null)
      m_RegistrationCard.setUser(cuser, null);
  }

  /**
   * Shows the patient list again, in the given scroll pane.
   */
  public void refreshPatientList(JScrollPane scrollPane) {
    // Only lays out and repaints the given pane; no new search runs.
    scrollPane.revalidate();
    scrollPane.repaint();
  }

  /**
   * @return the patient selected in the list, or null
   */
  public Object getSelectedPatientListElement() {
    return m_SelectionPanel.getSelectedPatient();
  }

  private void onSelectPatient() {
    CPatient cpatient = m_SelectionPanel.getSelectedPatient();
    if (cpatient == null)
      return;
    // The files service is told only when the application accepts the active patient and the
    // service exists. setPatient is called before patientSelected.
    if (m_App.setActivePatient(cpatient) && m_FilesService != null) {
      m_FilesService.setPatient(cpatient);
      m_FilesService.patientSelected();
    }
  }

  /** Opens the registration card for the patient, or an empty one for a new patient. */
  private void onEditPatient(CPatient cpatient) {
    // A new card is built for each edit, so no input from an earlier edit remains.
    m_RegistrationCard = new RegistrationCardPanel(m_App, m_ResourceProxy, m_ImagingProxy, false, cpatient);
    m_RegistrationCard.setUser(m_CUser, null);
    if (cpatient != null)
      m_RegistrationCard.setPatient(cpatient);
    // Removing the old card first keeps exactly one card in the holder.
    m_RegistrationHolder.removeAll();
    m_RegistrationHolder.add(m_RegistrationCard, BorderLayout.CENTER);
    setSelectedCard(CARD_REGISTRATION);
  }

  private void onSaveRegistration() {
    // Returns to the find card only when saving reports success; otherwise the registration card
    // stays shown.
    if (m_RegistrationCard != null && m_RegistrationCard.onSavePatient(true))
      setSelectedCard(CARD_FIND);
  }
}
