/*
 * Table model over a list of objects, one row per object. Subclasses describe their columns in
 * createColumns (title, width, alignment) and give the cell values in getValueAt; the model keeps
 * the list, the sort column and direction, and offers adding, removing and replacing rows.
 */
package belsatec.uikit;

import java.util.AbstractList;
import java.util.LinkedList;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public abstract class RxTableModel<T> extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	/** Title, preferred width and horizontal alignment of one column. */
	public class ColumnData {
		public String m_Title;
		public int m_Width;
		public int m_Alignment;

		public ColumnData(String title, int width, int alignment) {
			m_Title = title;
			m_Width = width;
			m_Alignment = alignment;
		}
	}

	protected AbstractList<T> m_listData;
	@SuppressWarnings("unchecked")
	protected ColumnData[] m_columns = new RxTableModel.ColumnData[0];
	/** Column the rows are sorted by. */
	protected int m_nSortCol = 0;
	protected boolean m_bSortAsc = true;

	protected RxTableModel() {
	}

	protected RxTableModel(String[] columnHeaders, AbstractList<T> data) {
		if (columnHeaders != null)
			createColumns(columnHeaders);
		m_listData = data;
	}

	/** Makes one left aligned column of width 100 for each header; subclasses refine this. */
	protected void createColumns(String[] columnHeaders) {
		@SuppressWarnings("unchecked")
		ColumnData[] columns = new RxTableModel.ColumnData[columnHeaders.length];
		for (int n = 0; n < columnHeaders.length; n++)
			columns[n] = new ColumnData(columnHeaders[n], 100, SwingConstants.LEFT);
		m_columns = columns;
	}

	public ColumnData[] getColumns() {
		return m_columns;
	}

	public void setData(AbstractList<T> data) {
		m_listData = data;
	}

	public AbstractList<T> getData() {
		return m_listData;
	}

	/** The object shown in the row, or null outside the list. */
	public T getRowObject(int row) {
		return m_listData != null && row >= 0 && row < m_listData.size() ? m_listData.get(row) : null;
	}

	public void addRow(T ob) {
		if (m_listData == null)
			m_listData = new LinkedList<T>();
		m_listData.add(ob);
		int row = m_listData.size() - 1;
		fireTableRowsInserted(row, row);
	}

	/** Removes the object's row; false when it is not in the table. */
	public boolean removeRow(Object ob) {
		if (m_listData != null && m_listData.remove(ob)) {
			fireTableDataChanged();
			return true;
		}
		return false;
	}

	public void setSortCol(int col) {
		m_nSortCol = col;
	}

	public int getSortCol() {
		return m_nSortCol;
	}

	public void setSortAsc(boolean asc) {
		m_bSortAsc = asc;
	}

	public boolean isSortAsc() {
		return m_bSortAsc;
	}

	/**
	 * Sorts the rows by the values of the sort column, compared as text unless they are
	 * comparable to each other.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sortData() {
		if (m_listData == null || m_listData.size() < 2 || m_nSortCol >= getColumnCount())
			return;
		final int col = m_nSortCol;
		final java.util.Map<T, Object> keys = new java.util.IdentityHashMap<>();
		for (int i = 0; i < m_listData.size(); i++)
			keys.put(m_listData.get(i), getValueAt(i, col));
		java.util.List<T> sorted = new java.util.ArrayList<>(m_listData);
		sorted.sort((a, b) -> {
			Object va = keys.get(a), vb = keys.get(b);
			int c;
			if (va == null || vb == null)
				c = va == null ? (vb == null ? 0 : -1) : 1;
			else if (va instanceof Comparable && va.getClass().isInstance(vb))
				c = ((Comparable) va).compareTo(vb);
			else
				c = va.toString().compareToIgnoreCase(vb.toString());
			return m_bSortAsc ? c : -c;
		});
		for (int i = 0; i < sorted.size(); i++)
			m_listData.set(i, sorted.get(i));
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return m_listData == null ? 0 : m_listData.size();
	}

	@Override
	public int getColumnCount() {
		return m_columns.length;
	}

	@Override
	public String getColumnName(int column) {
		return m_columns[column].m_Title;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return Object.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
}
