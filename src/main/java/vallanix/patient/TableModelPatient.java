/*
 * Table model of a patient list: the displayed patient id, last name, first name and birth date.
 * comparePidWithPrefix orders patient ids that are a text prefix followed by a number, such as
 * "AB9" before "AB10".
 */
package vallanix.patient;

import java.util.AbstractList;

import belsatec.uikit.RxTableModel;

import ralradex.types.RxSettings;

import solmetra.types.CPatient;

public class TableModelPatient extends RxTableModel<CPatient> {

  private static final long serialVersionUID = 1L;

  public TableModelPatient(String[] columnHeaders, AbstractList<CPatient> data) {
    super(columnHeaders, data);
  }

  @Override
  public Object getValueAt(int row, int column) {
    CPatient p = getRowObject(row);
    if (p == null)
      return null;
    switch (column) {
    case 0:
      return p.getDispID(RxSettings.getGN(52, 0));
    case 1:
      return p.getLastName();
    case 2:
      return p.getFirstName();
    default:
      return p.getBirthDate();
    }
  }

  /**
   * Compares two patient ids by their text prefix first and then by the number that follows it;
   * ids without a trailing number are compared as text. Null sorts first.
   */
  public static int comparePidWithPrefix(String left, String right) {
    if (left == null || right == null)
      return left == null ? (right == null ? 0 : -1) : 1;
    int l = digitStart(left);
    int r = digitStart(right);
    int c = left.substring(0, l).compareToIgnoreCase(right.substring(0, r));
    if (c != 0 || l == left.length() || r == right.length())
      return c != 0 ? c : left.compareToIgnoreCase(right);
    String ln = left.substring(l).replaceFirst("^0+(?=.)", "");
    String rn = right.substring(r).replaceFirst("^0+(?=.)", "");
    if (ln.length() != rn.length())
      return Integer.compare(ln.length(), rn.length());
    return ln.compareTo(rn);
  }

  /** Start of the trailing digits of the id, or its length when it ends in no digit. */
  private static int digitStart(String s) {
    int i = s.length();
    while (i > 0 && Character.isDigit(s.charAt(i - 1)))
      i--;
    return i;
  }
}
