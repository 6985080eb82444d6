/*
 * Table cell renderer of the status column of the cloud case list: a number is shown as a
 * progress bar (percent of the transfer), anything else as text.
 */
package belsatec.cloud;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import belsatec.uikit.RxTable;

public class ProgressCellRenderer implements TableCellRenderer {

	private final JProgressBar m_ProgressBar = new JProgressBar(0, 100);
	private final JLabel m_Label = new JLabel();

	public ProgressCellRenderer() {
		m_ProgressBar.setStringPainted(true);
		m_ProgressBar.setBorderPainted(false);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (value instanceof Number) {
			int percent = Math.max(0, Math.min(100, ((Number) value).intValue()));
			m_ProgressBar.setValue(percent);
			m_ProgressBar.setString(percent + " %");
			return m_ProgressBar;
		}
		m_Label.setText(value == null ? "" : value.toString());
		RxTable.setLabelStyle(table, m_Label, isSelected, hasFocus, row, column, false);
		m_Label.setOpaque(false);
		return m_Label;
	}
}
