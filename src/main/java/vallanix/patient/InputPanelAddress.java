/*
 * Input panel of a postal address on the registration card: address lines, postal code, city
 * and state in numbered text fields, and the country combo.
 */
package vallanix.patient;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.ResCountry;

import solmetra.melmetra.Address;

/**
 * Keeps the text fields in m_Fields by field number, so callers address them through the IDX_
 * constants. The numbers are not consecutive. For any other number, setFieldText does nothing and
 * getFieldText returns "".
 */
public class InputPanelAddress extends JPanel {

  private static final long serialVersionUID = 1L;

  /** Field numbers. */
  public static final int IDX_LINE1 = 9;
  public static final int IDX_LINE2 = 10;
  public static final int IDX_POSTAL_CODE = 13;
  public static final int IDX_CITY = 14;
  public static final int IDX_STATE = 15;

  /**
   * The LinkedHashMap keeps the five fields in the order they were added.
   */
  private final Map<Integer, JTextField> m_Fields = new LinkedHashMap<Integer, JTextField>();

  public final JComboBox<String> m_comboCountry = new JComboBox<String>(ResCountry.COUNTRY_STRINGS);

  public InputPanelAddress() {
    String[] labels = { ResourceLabels.L_AddressLine1, ResourceLabels.L_AddressLine2, ResourceLabels.L_PostalCode,
        ResourceLabels.L_City, ResResource.L_STATE, ResourceLabels.L_CountryCode };
    // There are five numbers against six labels. The loop fills fields[0] to fields[4], and the
    // country combo takes fields[5]. PanelFactory pairs labels[i] with fields[i].
    int[] indexes = { IDX_LINE1, IDX_LINE2, IDX_POSTAL_CODE, IDX_CITY, IDX_STATE };
    JComponent[] fields = new JComponent[labels.length];
    for (int i = 0; i < indexes.length; i++) {
      JTextField f = new RxTextField(25);
      m_Fields.put(indexes[i], f);
      fields[i] = f;
    }
    fields[5] = m_comboCountry;
    // -1 leaves the combo with no country selected until setAddress picks one.
    m_comboCountry.setSelectedIndex(-1);
    setOpaque(false);
    add(PanelFactory.createInputPanel(labels, fields, null));
  }

  public void setFieldText(int index, String text) {
    JTextField f = m_Fields.get(index);
    if (f != null)
      f.setText(text != null ? text : "");
  }

  public String getFieldText(int index) {
    JTextField f = m_Fields.get(index);
    return f != null ? f.getText().trim() : "";
  }

  /** Shows the address; null empties the panel. */
  public void setAddress(Address a) {
    setFieldText(IDX_LINE1, a != null ? a.getAddressLine1() : null);
    setFieldText(IDX_LINE2, a != null ? a.getAddressLine2() : null);
    setFieldText(IDX_POSTAL_CODE, a != null ? a.getPostalCode() : null);
    setFieldText(IDX_CITY, a != null ? a.getCity() : null);
    setFieldText(IDX_STATE, a != null ? a.getAreaID() : null);
    // The combo index doubles as the index into COUNTRY_CODES, so that array and COUNTRY_STRINGS
    // are read in the same order. An unknown or null code gives -1, which means no selection.
    m_comboCountry.setSelectedIndex(a != null ? indexOf(ResCountry.COUNTRY_CODES, a.getCountryCode()) : -1);
  }

  /** Copies the entered values into the address. */
  public void fillAddress(Address a) {
    a.setAddressLine1(getFieldText(IDX_LINE1));
    a.setAddressLine2(getFieldText(IDX_LINE2));
    a.setPostalCode(getFieldText(IDX_POSTAL_CODE));
    a.setCity(getFieldText(IDX_CITY));
    a.setAreaID(getFieldText(IDX_STATE));
    int c = m_comboCountry.getSelectedIndex();
    // With no country selected, the address gets a null country code.
    a.setCountryCode(c >= 0 ? ResCountry.COUNTRY_CODES[c] : null);
  }

  /**
   * A linear, case-insensitive search: a stored code "xy" matches the entry "XY". A null code, or
   * no match, returns -1.
   */
  static int indexOf(String[] codes, String code) {
    if (code != null)
      for (int i = 0; i < codes.length; i++)
        if (codes[i].equalsIgnoreCase(code))
          return i;
    return -1;
  }
}
