/*
 * Input panel of a person's own data on the registration card: ids, title, names, occupation
 * and identification number in numbered text fields, gender, language and nationality combos
 * and the date of birth. The field numbers are the ones setFieldText and getFieldText take.
 */
package vallanix.patient;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.res.ResLanguage;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.ResCountry;
import ralradex.tools.RxTimeTools;

public class InputPanelPerson extends JPanel {

  private static final long serialVersionUID = 1L;

  /** Field numbers. */
  public static final int IDX_EXTERNAL_ID = 2;
  public static final int IDX_OTHER_ID = 4;
  public static final int IDX_TITLE = 9;
  public static final int IDX_FIRST_NAME = 10;
  public static final int IDX_SECOND_NAME = 11;
  public static final int IDX_LAST_NAME = 13;
  public static final int IDX_OCCUPATION = 24;
  public static final int IDX_IDENTIFICATION = 28;

  private final Map<Integer, JTextField> m_Fields = new LinkedHashMap<Integer, JTextField>();

  public final JComboBox<String> m_comboGender = new JComboBox<String>(ResResource.GENDER_STRINGS);
  public final JComboBox<String> m_comboLanguage = new JComboBox<String>(ResLanguage.LANGUAGE_STRINGS);
  public final JComboBox<String> m_comboNationality = new JComboBox<String>(ResCountry.COUNTRY_STRINGS);
  public final DateComboBox m_comboDateOfBirth = new DateComboBox(1900, RxTimeTools.getCurrentYear(), false);

  public InputPanelPerson() {
    String[] labels = { ResourceLabels.L_ExternalID, ResourceLabels.L_OtherID, ResourceLabels.L_Title,
        ResourceLabels.L_FirstName, ResourceLabels.L_SecondName, ResourceLabels.L_LastName, ResourceLabels.L_Occupation,
        ResResource.L_PERSON_ID, ResourceLabels.L_Gender, ResourceLabels.L_LanguageID, ResourceLabels.L_Nationality,
        ResourceLabels.L_DateOfBirth };
    int[] indexes = { IDX_EXTERNAL_ID, IDX_OTHER_ID, IDX_TITLE, IDX_FIRST_NAME, IDX_SECOND_NAME, IDX_LAST_NAME,
        IDX_OCCUPATION, IDX_IDENTIFICATION };
    JComponent[] fields = new JComponent[labels.length];
    for (int i = 0; i < indexes.length; i++) {
      JTextField f = new RxTextField(25);
      m_Fields.put(indexes[i], f);
      fields[i] = f;
    }
    fields[8] = m_comboGender;
    fields[9] = m_comboLanguage;
    fields[10] = m_comboNationality;
    fields[11] = m_comboDateOfBirth;
    m_comboGender.setSelectedIndex(-1);
    m_comboLanguage.setSelectedIndex(-1);
    m_comboNationality.setSelectedIndex(-1);
    setOpaque(false);
    add(PanelFactory.createInputPanel(labels, fields, null));
  }

  /** Sets the text of the numbered field; unknown numbers are ignored. */
  public void setFieldText(int index, String text) {
    JTextField f = m_Fields.get(index);
    if (f != null)
      f.setText(text != null ? text : "");
  }

  /**
   * @return the trimmed text of the numbered field, or "" for an unknown number
   */
  public String getFieldText(int index) {
    JTextField f = m_Fields.get(index);
    return f != null ? f.getText().trim() : "";
  }
}
