/*
 * Table cell renderer for Double values (dimensions in millimetres): two decimals, right
 * aligned; optionally a small inner border.
 */
package belsatec.implant;

import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class TableDoubleRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final DecimalFormat m_Format = new DecimalFormat("0.00");
	private final boolean m_IsBordered;

	public TableDoubleRenderer(boolean isBordered) {
		m_IsBordered = isBordered;
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	@Override
	protected void setValue(Object value) {
		setText(value instanceof Number ? m_Format.format(((Number) value).doubleValue()) : (value == null ? "" : value.toString()));
		if (m_IsBordered)
			setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
	}
}
