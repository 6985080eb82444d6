/*
 * Supplies a read-only Swing table model whose column layout is fixed at construction by one of
 * the integer type constants, and whose rows are replaced all at once through setData. Callers
 * must lay out each row array in the same column order as the names chosen for that type. For some
 * types the trailing column stays in the row data but is not reported to the view, and isFavorite
 * and getHiddenValue read such columns directly by index. setData notifies any attached view, so
 * it re-reads counts, classes and cells.
 */
package belsatec.implant;

import javax.swing.table.AbstractTableModel;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;

public class ImplantTableModel extends AbstractTableModel
{
  /**
   * Table-type codes passed to the constructor; each selects one column layout, and any other
   * value makes the constructor throw.
   */
  public static final int IMPLANT_LIST = 1;
  public static final int IMPLANT_LIB_SEARCH = 2;
  public static final int IMPLANT_LIB_LIST = 3;
  public static final int ABUTMENT_LIB_LIST = 4;
  public static final int IMPLANT_LIB_LIST_ALL = 5;
  public static final int IMPLANT_LIB_LIST_MIN = 6;
  public static final int SLEEVE_LIB_LIST = 7;
  public static final int FIXATION_PIN_LIB_LIST = 8;
  
  
  /**
   * Header labels for the chosen type; where getColumnCount hides one column, the length of this
   * array minus one is the index of that hidden column in the row data.
   */
  private String[] columnNames;

  /**
   * Row-major cell data from setData; null means no rows, which getRowCount and getValueAt treat
   * as an empty table.
   */
  private Object[][] m_Data = null;
  
  private int m_TableType;
  
  /**
   * Builds the header list for the type; index i here must hold the same value as index i of every
   * row later passed to setData.
   */
  public ImplantTableModel(int type)
  {
    super();
    m_TableType = type;
    if(m_TableType == IMPLANT_LIB_SEARCH) {
      columnNames = new String[6];
      columnNames[0] = ResImg.L_MODEL;
      columnNames[1] = ResImg.L_CATALOG_DIAMETER;;
      columnNames[2] = ResImg.L_CATALOG_LENGTH;;
      columnNames[3] = ResImg.L_COLOR;
      columnNames[4] = ResImg.L_PRODUCT;
      columnNames[5] = ResImg.L_MANUFACTURER;
    } else if(m_TableType == IMPLANT_LIST) {
      columnNames = new String[7];
      columnNames[0] = ResBase.L_COMMENT;
      columnNames[1] = ResImg.L_COLOR;
      columnNames[2] = ResImg.L_LENGTH + " mm";
      columnNames[3] = ResImg.L_DIAMETER + " mm";
      columnNames[4] = ResImg.L_MODEL;
      columnNames[5] = ResImg.L_PRODUCT;
      columnNames[6] = ResImg.L_MANUFACTURER;
    } else if(m_TableType == ABUTMENT_LIB_LIST) {
      columnNames = new String[7];
      columnNames[0] = ResImg.L_MODEL;
      columnNames[1] = ResImg.L_COLOR;
      columnNames[2] = ResImg.L_PLATFORM;
      columnNames[3] = ResImg.L_COLLAR_HEIGHT;
      columnNames[4] = ResImg.L_EXTENSION_HEIGHT;
      columnNames[5] = ResImg.L_EXTENSION_ANGLE;
      columnNames[6] = ResImg.L_CONNECTION_TYPE;
    } else if(m_TableType == IMPLANT_LIB_LIST_MIN) {
      columnNames = new String[5];
      columnNames[0] = ResImg.L_MODEL;
      columnNames[1] = ResImg.L_CATALOG_DIAMETER;
      columnNames[2] = ResImg.L_CATALOG_LENGTH;
      columnNames[3] = ResImg.L_COLOR;
      // Not shown, because getColumnCount drops the last column for this type; isFavorite still
      // reads it at index 4.
      columnNames[4] = "Favorite";
    } else if(m_TableType == IMPLANT_LIB_LIST) {
      columnNames = new String[13];
      columnNames[0] = ResImg.L_MODEL;
      columnNames[1] = ResImg.L_CATALOG_DIAMETER;;
      columnNames[2] = ResImg.L_CATALOG_LENGTH;;
      columnNames[3] = ResImg.L_COLOR;
      columnNames[4] = ResImg.L_PLATFORM;
      columnNames[5] = ResImg.L_APICAL_DIAMETER;
      columnNames[6] = ResImg.L_OCCLUSAL_DIAMETER;
      columnNames[7] = ResImg.L_TOTAL_LENGTH;
      columnNames[8] = ResImg.L_COLLAR_HEIGHT;
      columnNames[9] = ResImg.L_INTRA_OSSEOUS_DIAMETER;
      columnNames[10] = ResImg.L_INTRA_OSSEOUS_LENGTH;
      columnNames[11] = ResImg.L_EXTENSION_ANGLE;
      // Hidden the same way: 13 names give 12 visible columns (0 to 11), and isFavorite reads
      // index 12.
      columnNames[12] = "Favorite";
    } else if(m_TableType == FIXATION_PIN_LIB_LIST) {
      columnNames = new String[8];
      columnNames[0] = ResImg.L_MODEL;
      columnNames[1] = ResImg.L_CATALOG_DIAMETER;;
      columnNames[2] = ResImg.L_CATALOG_LENGTH;;
      columnNames[3] = ResImg.L_COLOR;
      columnNames[4] = ResImg.L_PLATFORM;
      columnNames[5] = ResImg.L_TOTAL_LENGTH;
      columnNames[6] = ResImg.L_COLLAR_HEIGHT;
      columnNames[7] = "Favorite";
    } else if(m_TableType == IMPLANT_LIB_LIST_ALL) {
      // This is like the above one but with additional columns
      columnNames = new String[18];
      columnNames[0] = ResImg.L_MODEL;
      columnNames[1] = ResImg.L_CATALOG_DIAMETER;;
      columnNames[2] = ResImg.L_CATALOG_LENGTH;;
      columnNames[3] = ResImg.L_COLOR;
      columnNames[4] = ResImg.L_PLATFORM;
      columnNames[5] = ResImg.L_APICAL_DIAMETER;
      columnNames[6] = ResImg.L_OCCLUSAL_DIAMETER;
      columnNames[7] = ResImg.L_TOTAL_LENGTH;
      columnNames[8] = ResImg.L_COLLAR_HEIGHT;
      columnNames[9] = ResImg.L_INTRA_OSSEOUS_DIAMETER;
      columnNames[10] = ResImg.L_INTRA_OSSEOUS_LENGTH;
      columnNames[11] = ResImg.L_EXTENSION_ANGLE;
      columnNames[12] = "*Pivot height";
      columnNames[13] = "*Length";
      columnNames[14] = "*Display diam";
      columnNames[15] = "*Implant type";
      columnNames[16] = "*Favorite";
      columnNames[17] = "*ExtID";
    } else if(m_TableType == SLEEVE_LIB_LIST) {
      columnNames = new String[3];
      columnNames[0] = ResImg.L_GUIDED_SURGERY_KIT;
      columnNames[1] = ResImg.L_SLEEVE;
      // Hidden third column; getHiddenValue reads it at index 2.
      columnNames[2] = "External id";
    } else {
      // Unknown codes, such as 0 or 9, fail here, so every constructed model has column names.
      throw new NumberFormatException("Invalid Implant table type: " + type);
    }
  }
  
  /**
   * Keeps the given array reference as is and fires a full data-changed event, so the view
   * re-queries row count, column classes and cells.
   */
  public void setData(Object[][] rows)
  {
    m_Data = rows;
    fireTableDataChanged();
  }
  
  /**
   * Column count seen by the view; the trailing name stays in the array and its value stays in the
   * row data.
   */
  @Override
  public int getColumnCount()
  {
    // the last column of these table types is hidden
    if(m_TableType == IMPLANT_LIB_LIST || m_TableType == IMPLANT_LIB_LIST_MIN || m_TableType == SLEEVE_LIB_LIST) {
      return columnNames.length - 1;
    } else {
      return columnNames.length;
    }
  }

  @Override
  public int getRowCount()
  {
    if(m_Data == null)
      return 0;
    return m_Data.length;
  }

  @Override
  public String getColumnName(int col)
  {
    return columnNames[col];
  }
  
  @Override
  public Object getValueAt(int row, int col)
  {
    if(m_Data == null)
      return null;
    return m_Data[row][col];
  }
  
  /**
   * The class of row 0's cell picks the renderer for the whole column; with no data, getValueAt
   * returns null, which gives Object.class.
   */
  @Override
  public Class getColumnClass(int c)
  {
    Object o = getValueAt(0, c);
    return (o == null? Object.class: (o.getClass()));
  }
  
  @Override
  public boolean isCellEditable(int row, int col)
  {
    return false;
  }
  
  /**
   * Writes straight into the row array passed to setData and fires a single-cell update;
   * isCellEditable is always false, so only code calls this, not table editing.
   */
  @Override
  public void setValueAt(Object value, int row, int col)
  {
    m_Data[row][col] = value;
    fireTableCellUpdated(row, col);
  }
  
  /**
   * A row counts as favorite when its Favorite cell holds any non-null String, whatever the text;
   * the index is that type's Favorite position (4, 12, 7 or 16), and all other types return false.
   */
  public boolean isFavorite(int row)
  {
    if(m_TableType == IMPLANT_LIB_LIST_MIN) {
      String favorite = (String) getValueAt(row, 4);
      if(favorite != null)
        return true;
    } else if(m_TableType == IMPLANT_LIB_LIST) {
      String favorite = (String) getValueAt(row, 12);
      if(favorite != null)
        return true;
    } else if(m_TableType == FIXATION_PIN_LIB_LIST) {
      String favorite = (String) getValueAt(row, 7);
      if(favorite != null)
        return true;
    } else if(m_TableType == IMPLANT_LIB_LIST_ALL) {
      String favorite = (String) getValueAt(row, 16);
      if(favorite != null)
        return true;
    }
    return false;
  }

  /**
   * Returns the sleeve list's hidden third cell, or null when that cell is null or for any other
   * table type.
   */
  public Object getHiddenValue(int row)
  {
    if(m_TableType == SLEEVE_LIB_LIST) {
      Object value = getValueAt(row, 2);
      if(value != null) {
        return value;
      }
    }
    return null;
  }
}
