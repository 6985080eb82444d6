/*
 * Table cell renderer for text: left aligned, the full text as tooltip (for cut-off texts);
 * optionally a small inner border.
 */
package belsatec.implant;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class TableStringRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final boolean m_IsBordered;

	public TableStringRenderer(boolean isBordered) {
		m_IsBordered = isBordered;
		setHorizontalAlignment(SwingConstants.LEFT);
	}

	@Override
	protected void setValue(Object value) {
		String text = value == null ? "" : value.toString();
		setText(text);
		setToolTipText(text.isEmpty() ? null : text);
		if (m_IsBordered)
			setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
	}
}
