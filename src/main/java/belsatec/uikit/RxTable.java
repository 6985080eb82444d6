/*
 * Table of the dialogs and panels: a JTable whose rows are the objects of an RxTableModel (other
 * table models work too, without the row helpers). It sizes its columns from the model's column
 * data and draws its cells in the light or, with m_Black, the dark colours of the program.
 */
package belsatec.uikit;

import java.awt.Color;
import java.awt.Component;
import java.util.AbstractList;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import cyrerex.LAFConstants;

public class RxTable<T> extends JTable {
	private static final long serialVersionUID = 1L;

	/** Draw in the dark colours. */
	public boolean m_Black = false;

	public RxTable(TableModel model) {
		super(model);
		setShowGrid(false);
		setRowHeight(20);
		getTableHeader().setReorderingAllowed(false);
		setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				setLabelStyle(table, this, isSelected, hasFocus, row, column, m_Black);
				return c;
			}
		});
		applyColumnData();
	}

	/** Sets the preferred widths and alignments the RxTableModel gives for its columns. */
	private void applyColumnData() {
		if (!(getModel() instanceof RxTableModel))
			return;
		RxTableModel<?>.ColumnData[] columns = ((RxTableModel<?>) getModel()).getColumns();
		for (int i = 0; i < columns.length && i < getColumnModel().getColumnCount(); i++) {
			TableColumn tc = getColumnModel().getColumn(i);
			tc.setPreferredWidth(columns[i].m_Width);
			tc.setHeaderRenderer(new HeaderRenderer(columns[i].m_Alignment));
		}
	}

	/** Header cell drawn as a label, so that an icon (such as a sort arrow) can be put on it. */
	private class HeaderRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		HeaderRenderer(int alignment) {
			setHorizontalAlignment(alignment);
			setHorizontalTextPosition(LEADING);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			setText(value != null ? value.toString() : "");
			setOpaque(true);
			setBackground(m_Black ? LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK : LAFConstants.TOOLBAR_TITLE_BACKGROUND);
			setForeground(m_Black ? LAFConstants.WHITE_TEXT : LAFConstants.DARK87);
			setFont(table.getFont());
			setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, m_Black ? LAFConstants.GREY4 : LAFConstants.GREY2));
			return this;
		}
	}

	/**
	 * Gives a cell label the program's table look: selection colours when selected, otherwise
	 * alternating row shades; dark chooses the colours of the dark panels.
	 */
	public static void setLabelStyle(JTable table, JLabel label, boolean isSelected, boolean hasFocus, int row,
			int column, boolean dark) {
		Color bg, fg;
		if (isSelected) {
			bg = dark ? LAFConstants.CTA_BLUE : LAFConstants.LIGHT_BLUE;
			fg = dark ? LAFConstants.WHITE_TEXT : LAFConstants.DARK87;
		} else {
			if (dark)
				bg = row % 2 == 0 ? LAFConstants.PANEL_BACKGROUND_DARK : LAFConstants.grey7;
			else
				bg = row % 2 == 0 ? Color.WHITE : LAFConstants.DIALOG_TOP;
			fg = dark ? LAFConstants.WHITE_TEXT : LAFConstants.DARK87;
		}
		label.setOpaque(true);
		label.setBackground(bg);
		label.setForeground(fg);
		label.setBorder(hasFocus && isSelected ? BorderFactory.createLineBorder(dark ? LAFConstants.CTA_BLUE_TINT
				: LAFConstants.CTA_BLUE) : BorderFactory.createEmptyBorder(1, 2, 1, 2));
		label.setFont(table.getFont());
	}

	/** Uses the renderer for the cells of every column. */
	public void setCellRenderer(TableCellRenderer renderer) {
		for (int i = 0; i < getColumnModel().getColumnCount(); i++)
			getColumnModel().getColumn(i).setCellRenderer(renderer);
	}

	@SuppressWarnings("unchecked")
	private RxTableModel<T> rxModel() {
		return (RxTableModel<T>) getModel();
	}

	/** Shows the objects of the list, one per row; null empties the table. */
	public void setTableData(AbstractList<T> data) {
		clearSelection();
		rxModel().setData(data);
		rxModel().fireTableDataChanged();
	}

	public void addRow(T ob) {
		rxModel().addRow(ob);
	}

	/** Redraws the rows after their objects have changed. */
	public void onTableChanged() {
		rxModel().fireTableDataChanged();
		repaint();
	}

	/** Empties the table. */
	public void resetTable() {
		setTableData(new LinkedList<T>());
	}
}
