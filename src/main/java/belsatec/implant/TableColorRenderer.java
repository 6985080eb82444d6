/*
 * Table cell renderer for Color values: the cell is filled with the colour; with a border, the
 * cell gets a frame in the table background (or selection) colour.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class TableColorRenderer extends JLabel implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final boolean m_IsBordered;

	public TableColorRenderer(boolean isBordered) {
		m_IsBordered = isBordered;
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		Color c = value instanceof Color ? (Color) value : table.getBackground();
		setBackground(c);
		if (m_IsBordered)
			setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5, isSelected ? table.getSelectionBackground() : table.getBackground()));
		setToolTipText("RGB " + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue());
		return this;
	}
}
