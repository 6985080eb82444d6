/*
 * Table model of the DICOM worklist: one row per worklist entry with the patient's id, names,
 * birth date, age and gender, then modality, referring physician, procedure description and
 * accession number. setColumnWidths shares a total width among the columns.
 */
package vallanix.patient;

import java.util.AbstractList;

import belsatec.uikit.RxTableModel;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;

import ralradex.tools.RxTimeTools;

import valroro.pmdicom.StorageMsgIn;
import valroro.types.CWorklistEntry;

import solmetra.types.CPatient;
import solmetra.melmetra.Person;

public class TableModelWorklist extends RxTableModel<CWorklistEntry> {

  private static final long serialVersionUID = 1L;

  /** Relative widths of the ten columns. */
  private static final int[] WEIGHTS = { 8, 12, 12, 9, 5, 6, 7, 14, 17, 10 };

  public TableModelWorklist(String[] columnHeaders, AbstractList<CWorklistEntry> data) {
    super(columnHeaders, data);
  }

  /**
   * Shares the total width among the columns by their weights.
   */
  public void setColumnWidths(int totalWidth) {
    int sum = 0;
    for (int i = 0; i < m_columns.length; i++)
      sum += WEIGHTS[Math.min(i, WEIGHTS.length - 1)];
    for (int i = 0; i < m_columns.length; i++)
      m_columns[i].m_Width = totalWidth * WEIGHTS[Math.min(i, WEIGHTS.length - 1)] / Math.max(sum, 1);
    fireTableStructureChanged();
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    CWorklistEntry we = getRowObject(rowIndex);
    if (we == null)
      return null;
    Person person = we.getPerson();
    switch (columnIndex) {
    case 0:
      return person.getExternalID();
    case 1:
      return person.getLastName();
    case 2:
      return person.getFirstName();
    case 3:
      return person.getDateOfBirth() > 0 ? RxTimeTools.formatDate(person.getDateOfBirth()) : "";
    case 4:
      return we.getCPatient() != null ? we.getCPatient().getAge() : "";
    case 5:
      return UITools.getTextForCode(person.getGender(), ResResource.GENDER_CODES, ResResource.GENDER_STRINGS);
    case 6:
      return we.getModality();
    case 7:
      String provider = we.getReferringPhysiciansName();
      if (provider == null)
        return "";
      Person p = new Person();
      StorageMsgIn.parsePersonName(provider, p);
      return CPatient.getName(p, 1);
    case 8:
      String desc = we.getRequestedProcedureDescription();
      return desc != null ? desc : we.getScheduledProcedureStepDescription();
    default:
      return we.getAccessionNumber();
    }
  }
}
