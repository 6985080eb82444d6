/*
 * Swing registration card of a patient: person data, contact data, home address, photo,
 * comments and the free access flag. setPatient fills the inputs from a patient; onSavePatient
 * checks the names and inserts a new patient or updates the shown one through the resource
 * proxy, including any hidden attributes added by the caller.
 */
package vallanix.patient;

import java.util.Calendar;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResLanguage;
import belsatec.uikit.PanelFactory;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.ResCountry;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.iserver.IImagingProxy;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Address;
import solmetra.melmetra.Person;
import solmetra.melmetra.PersonAttrib;

public class RegistrationCardPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  /** Person attributes of the identification number, comments and free access. */
  private static final int ATTRIB_IDENTIFICATION = 106;
  private static final int ATTRIB_COMMENTS = 31;
  private static final int ATTRIB_FREE_ACCESS = 32;
  /** Position of the home address in the patient's address list. */
  private static final int HOME_ADDRESS_INDEX = 1;
  /** Highest person attribute type copied when a patient record is rebuilt. */
  private static final int MAX_ATTRIB_TYPE = 9999;

  private final IRxApplication m_App;
  private final IResourceProxy m_ResourceProxy;
  private final LinkedList<PersonAttrib> m_HiddenAttributes = new LinkedList<PersonAttrib>();
  private CPatient m_CPatient;
  private CUser m_CUser;

  public final InputPanelPerson m_PanelPersonInput = new InputPanelPerson();
  public final InputPanelContact m_PanelContactInput = new InputPanelContact();
  public final InputPanelAddress m_PanelHomeAddressInput = new InputPanelAddress();
  public final InputPanelPhoto m_InputPanelPhoto;
  public final JCheckBox m_FreeAccessCheckBox = new JCheckBox(ResResource.L_FREE_ACCESS);
  public final JTextArea m_CommentsField = new JTextArea(4, 30);

  /**
   * @param photoOnly true to show only the photo, as when a photo is imported for a patient
   * @param photoPatient patient whose photo is shown at first, or null
   */
  public RegistrationCardPanel(IRxApplication app, IResourceProxy resourceProxy, IImagingProxy imagingProxy,
      boolean photoOnly, CPatient photoPatient) {
    m_App = app;
    m_ResourceProxy = resourceProxy;
    m_InputPanelPhoto = new InputPanelPhoto(app, app.getCurrentUser(), photoPatient);
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    setOpaque(false);
    if (!photoOnly) {
      JPanel left = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      left.add(m_PanelPersonInput);
      left.add(m_PanelContactInput);
      left.add(m_PanelHomeAddressInput);
      add(left);
    }
    JPanel right = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    right.add(m_InputPanelPhoto);
    if (!photoOnly) {
      right.add(m_FreeAccessCheckBox);
      right.add(new JScrollPane(m_CommentsField));
    }
    add(right);
  }

  /**
   * @param editable whether the inputs can be changed; null lets a logged-in user edit
   */
  public void setUser(CUser cuser, Boolean editable) {
    m_CUser = cuser;
    boolean canEdit = editable != null ? editable : cuser != null;
    m_InputPanelPhoto.setEditable(canEdit);
    m_FreeAccessCheckBox.setEnabled(canEdit);
    m_CommentsField.setEditable(canEdit);
  }

  /**
   * Shows the patient on the card; the card then saves changes to this patient.
   */
  public void setPatient(CPatient cpatient) {
    m_CPatient = cpatient;
    m_InputPanelPhoto.setPatientPhoto(m_CUser, cpatient);
    if (cpatient == null)
      return;
    Person p = cpatient.getPerson();
    InputPanelPerson ipp = m_PanelPersonInput;
    ipp.setFieldText(InputPanelPerson.IDX_EXTERNAL_ID, p.getExternalID());
    ipp.setFieldText(InputPanelPerson.IDX_OTHER_ID, p.getOtherID());
    ipp.setFieldText(InputPanelPerson.IDX_TITLE, p.getTitle());
    ipp.setFieldText(InputPanelPerson.IDX_FIRST_NAME, p.getFirstName());
    ipp.setFieldText(InputPanelPerson.IDX_SECOND_NAME, p.getSecondName());
    ipp.setFieldText(InputPanelPerson.IDX_LAST_NAME, p.getLastName());
    ipp.setFieldText(InputPanelPerson.IDX_OCCUPATION, p.getOccupation());
    ipp.setFieldText(InputPanelPerson.IDX_IDENTIFICATION, cpatient.getAttribString(ATTRIB_IDENTIFICATION));
    ipp.m_comboGender.setSelectedIndex(InputPanelAddress.indexOf(genderCodes(), p.getGender()));
    ipp.m_comboLanguage.setSelectedIndex(InputPanelAddress.indexOf(ResLanguage.LANGUAGE_CODES, p.getLanguageID()));
    ipp.m_comboNationality.setSelectedIndex(InputPanelAddress.indexOf(ResCountry.COUNTRY_CODES, p.getNationality()));
    if (p.getDateOfBirth() > 0)
      ipp.m_comboDateOfBirth.setDateInt(p.getDateOfBirth());
    for (int i = 0; i < InputPanelContact.FIELDS.length; i++)
      m_PanelContactInput.setFieldText(InputPanelContact.FIELDS[i], cpatient.getAttribString(InputPanelContact.ATTRIB_TYPES[i]));
    m_PanelHomeAddressInput.setAddress(cpatient.getAddress(HOME_ADDRESS_INDEX));
    String comments = cpatient.getAttribString(ATTRIB_COMMENTS);
    m_CommentsField.setText(comments != null ? comments : "");
    Integer free = cpatient.getAttribInteger(ATTRIB_FREE_ACCESS);
    m_FreeAccessCheckBox.setSelected(free != null && free != 0);
  }

  private static String[] genderCodes() {
    return RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET) ? ResResource.GENDER_CODES_VET : ResResource.GENDER_CODES;
  }

  /**
   * @return the shown patient; after a successful save the stored one
   */
  public CPatient getPatient() {
    return m_CPatient;
  }

  /** Adds an attribute that is saved with the patient but has no input on the card. */
  public void addHiddenAttribute(PersonAttrib attrib) {
    m_HiddenAttributes.add(attrib);
  }

  /**
   * Saves the card: inserts a new patient, or updates the shown one.
   * @param setActive make the saved patient the application's current patient
   * @return true when saved
   */
  public boolean onSavePatient(boolean setActive) {
    InputPanelPerson ipp = m_PanelPersonInput;
    if (ipp.getFieldText(InputPanelPerson.IDX_LAST_NAME).isEmpty() && ipp.getFieldText(InputPanelPerson.IDX_FIRST_NAME).isEmpty()) {
      JOptionPane.showMessageDialog(this, ResourceLabels.L_LastName, ResResource.T_CHECK_INPUT, JOptionPane.ERROR_MESSAGE);
      return false;
    }
    CPatient patient = buildPatient();
    String token = m_CUser != null ? m_CUser.getUserToken() : null;
    try {
      CPatient saved = m_CPatient == null ? m_ResourceProxy.insertCPatient(patient, token)
          : m_ResourceProxy.updateCPatient(m_CPatient, patient, token);
      if (saved == null)
        saved = patient;
      m_CPatient = saved;
      if (setActive)
        m_App.setActivePatient(saved);
      return true;
    } catch (Exception ex) {
      RxLogWriter.LOG.error("RegistrationCardPanel: saving the patient failed", ex);
      JOptionPane.showMessageDialog(this, ex.getMessage(),
          m_CPatient == null ? ResResource.E_INSERT_PATIENT : ResResource.E_UPDATE_PATIENT, JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  /**
   * Builds the patient record from the inputs on a copy of the shown patient, keeping its other
   * attributes and addresses.
   */
  private CPatient buildPatient() {
    CPatient old = m_CPatient;
    Person p = old != null ? new Person(old.getPerson()) : new Person();
    InputPanelPerson ipp = m_PanelPersonInput;
    p.setExternalID(ipp.getFieldText(InputPanelPerson.IDX_EXTERNAL_ID));
    p.setOtherID(ipp.getFieldText(InputPanelPerson.IDX_OTHER_ID));
    p.setTitle(ipp.getFieldText(InputPanelPerson.IDX_TITLE));
    p.setFirstName(ipp.getFieldText(InputPanelPerson.IDX_FIRST_NAME));
    p.setSecondName(ipp.getFieldText(InputPanelPerson.IDX_SECOND_NAME));
    p.setLastName(ipp.getFieldText(InputPanelPerson.IDX_LAST_NAME));
    p.setOccupation(ipp.getFieldText(InputPanelPerson.IDX_OCCUPATION));
    int g = ipp.m_comboGender.getSelectedIndex();
    p.setGender(g >= 0 ? genderCodes()[g] : null);
    int l = ipp.m_comboLanguage.getSelectedIndex();
    p.setLanguageID(l >= 0 ? ResLanguage.LANGUAGE_CODES[l] : null);
    int n = ipp.m_comboNationality.getSelectedIndex();
    p.setNationality(n >= 0 ? ResCountry.COUNTRY_CODES[n] : null);
    Calendar dob = ipp.m_comboDateOfBirth.getDate();
    if (dob != null)
      p.setDateOfBirth(ipp.m_comboDateOfBirth.getDateInt());

    LinkedList<PersonAttrib> attribs = new LinkedList<PersonAttrib>();
    LinkedList<Address> addresses = new LinkedList<Address>();
    if (old != null) {
      // the person keeps the attributes and addresses that have no input here
      for (int type = 0; type <= MAX_ATTRIB_TYPE; type++) {
        PersonAttrib a = old.getAttrib(type);
        if (a != null)
          attribs.add(new PersonAttrib(a));
      }
      for (int i = 0; old.getAddress(i) != null; i++)
        addresses.add(new Address(old.getAddress(i)));
    }
    while (addresses.size() <= HOME_ADDRESS_INDEX) {
      Address a = new Address();
      a.setAddressType(addresses.size());
      a.setPersonID(p.getPersonID());
      addresses.add(a);
    }
    m_PanelHomeAddressInput.fillAddress(addresses.get(HOME_ADDRESS_INDEX));

    CPatient patient = new CPatient(p, attribs, addresses);
    patient.setAttrib(ATTRIB_IDENTIFICATION, ipp.getFieldText(InputPanelPerson.IDX_IDENTIFICATION));
    for (int i = 0; i < InputPanelContact.FIELDS.length; i++)
      patient.setAttrib(InputPanelContact.ATTRIB_TYPES[i], m_PanelContactInput.getFieldText(InputPanelContact.FIELDS[i]));
    patient.setAttrib(ATTRIB_COMMENTS, m_CommentsField.getText());
    patient.setAttrib(ATTRIB_FREE_ACCESS, m_FreeAccessCheckBox.isSelected() ? 1 : 0);
    for (PersonAttrib hidden : m_HiddenAttributes) {
      patient.removeAttrib(hidden.getAttribType());
      patient.addAttrib(hidden);
    }
    return patient;
  }
}
