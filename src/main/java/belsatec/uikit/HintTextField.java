/*
 * Text field that shows a grey hint, such as an example value, while it is empty and not being
 * typed in.
 */
package belsatec.uikit;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import cyrerex.LAFConstants;

public class HintTextField extends RxTextField {
	private static final long serialVersionUID = 1L;

	private final String m_Hint;

	/**
	 * @param alignment JTextField.LEFT, RIGHT or CENTER; 0 keeps the default leading alignment
	 * @param hint      text shown while the field is empty
	 */
	public HintTextField(int columns, int alignment, String hint) {
		super(columns);
		m_Hint = hint;
		if (alignment != 0)
			setHorizontalAlignment(alignment);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (m_Hint == null || m_Hint.isEmpty() || !getText().isEmpty() || isFocusOwner())
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setColor(LAFConstants.GREY7);
		g2.setFont(getFont());
		Insets in = getInsets();
		int w = g2.getFontMetrics().stringWidth(m_Hint);
		int x = getHorizontalAlignment() == RIGHT ? getWidth() - in.right - w : in.left;
		int y = (getHeight() - g2.getFontMetrics().getHeight()) / 2 + g2.getFontMetrics().getAscent();
		g2.drawString(m_Hint, x, y);
		g2.dispose();
	}
}
