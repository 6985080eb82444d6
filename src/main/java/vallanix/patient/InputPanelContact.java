/*
 * Input panel of a person's phone numbers and e-mail on the registration card, in numbered text
 * fields. Each field number stands for one person attribute type (see ATTRIB_TYPES).
 */
package vallanix.patient;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import vallanix.res.ResResource;

public class InputPanelContact extends JPanel {

  private static final long serialVersionUID = 1L;

  /** Field numbers: phone, mobile phone, e-mail. */
  public static final int[] FIELDS = { 0, 2, 5 };
  /** Person attribute type stored from each field. */
  public static final int[] ATTRIB_TYPES = { 10, 12, 20 };

  private final Map<Integer, JTextField> m_Fields = new LinkedHashMap<Integer, JTextField>();

  public InputPanelContact() {
    String[] labels = { ResResource.L_PHONE_NUMBER, ResResource.L_PHONE_MOBILE, ResResource.L_EMAIL };
    JComponent[] fields = new JComponent[FIELDS.length];
    for (int i = 0; i < FIELDS.length; i++) {
      JTextField f = new RxTextField(25);
      m_Fields.put(FIELDS[i], f);
      fields[i] = f;
    }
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
}
