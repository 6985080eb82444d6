/*
 * Table of surface scans to choose from: exposure date, comment, and a preview column whose
 * thumbnails the dialog's renderer draws.
 */
package torrotor.surfacescan;

import java.util.LinkedList;

import belsatec.uikit.RxTableModel;
import sellemex.types.CImage;

public class TableModelSurfaceScan extends RxTableModel<CImage> {

	private static final long serialVersionUID = 1L;

	/** Share of the table width for the date and comment columns; the rest is the preview. */
	private static final double[] WIDTH_SHARES = { 0.25, 0.40, 0.35 };

	public TableModelSurfaceScan(String[] columnHeaders, LinkedList<CImage> scans) {
		super(columnHeaders, scans);
	}

	/** Divides the width among the columns. */
	public void setColumnWidths(int totalWidth) {
		for (int i = 0; i < m_columns.length && i < WIDTH_SHARES.length; i++) {
			m_columns[i].m_Width = (int) (totalWidth * WIDTH_SHARES[i]);
		}
		fireTableStructureChanged();
	}

	@Override
	public int getRowCount() {
		return (m_listData != null) ? m_listData.size() : 0;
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
	public Object getValueAt(int row, int column) {
		CImage image = getRowObject(row);
		if (image == null) {
			return null;
		}
		switch (column) {
		case 0:
			return image.getImageDateTime();
		case 1:
			String comment = image.getStringAttrib(2);
			return (comment != null) ? comment : "";
		default:
			return "";
		}
	}
}
