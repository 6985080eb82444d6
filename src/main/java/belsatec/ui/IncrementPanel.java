/*
 * A pair of small arrow buttons beside a number field: each click adds or subtracts a step to the
 * field's value, keeps it within the field's minimum and maximum, and fires the field's action as
 * if the user had typed the value and pressed Enter.
 */
package belsatec.ui;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicArrowButton;

import belsatec.uikit.RxTextField;
import cyrerex.LAFConstants;

public class IncrementPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final RxTextField m_Field;
	private final JButton m_Up;
	private final JButton m_Down;

	public IncrementPanel(RxTextField field, double step) {
		this(field, step, false, false);
	}

	/**
	 * @param horizontal put the buttons side by side instead of one above the other
	 * @param dark       colours of the dark tool panels
	 */
	public IncrementPanel(RxTextField field, double step, boolean horizontal, boolean dark) {
		m_Field = field;
		setLayout(new BoxLayout(this, horizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
		setOpaque(false);
		m_Up = arrow(horizontal ? BasicArrowButton.EAST : BasicArrowButton.NORTH, dark);
		m_Down = arrow(horizontal ? BasicArrowButton.WEST : BasicArrowButton.SOUTH, dark);
		m_Up.addActionListener(e -> step(step));
		m_Down.addActionListener(e -> step(-step));
		if (horizontal) {
			add(m_Down);
			add(m_Up);
		} else {
			add(m_Up);
			add(m_Down);
		}
	}

	private static JButton arrow(int direction, boolean dark) {
		JButton b = dark
				? new BasicArrowButton(direction, LAFConstants.grey6, LAFConstants.GREY4, LAFConstants.WHITE_TEXT,
						LAFConstants.GREY4)
				: new BasicArrowButton(direction);
		Dimension d = new Dimension(14, 11);
		b.setPreferredSize(d);
		b.setMinimumSize(d);
		b.setMaximumSize(d);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setFocusable(false);
		return b;
	}

	private void step(double delta) {
		if (!m_Field.isEnabled() || !m_Field.isEditable())
			return;
		Double d = m_Field.getDoubleValue();
		double v = (d != null ? d : 0.0) + delta;
		v = Math.max(m_Field.getMinValueD(), Math.min(m_Field.getMaxValueD(), v));
		// Rounded to the step so repeated clicks do not collect floating point noise.
		v = Math.round(v / Math.abs(delta)) * Math.abs(delta);
		m_Field.setDoubleValue(v);
		m_Field.postActionEvent();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		m_Up.setEnabled(enabled);
		m_Down.setEnabled(enabled);
	}

	/** Whether the buttons may change the value; the field is left as it is. */
	public void setEditable(boolean editable) {
		m_Up.setEnabled(editable && isEnabled());
		m_Down.setEnabled(editable && isEnabled());
	}
}
