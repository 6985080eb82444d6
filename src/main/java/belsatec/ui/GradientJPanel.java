/*
 * Panel with a soft vertical gradient background, used for the title rows of the tool bars. Two
 * panels can be linked, as a title row and the button area below it: each then paints its part
 * of one gradient that runs over both, so the two read as one surface.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import cyrerex.LAFConstants;

public class GradientJPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private GradientJPanel m_Linked = null;
	private final Color m_Top = LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK;
	private final Color m_Bottom = LAFConstants.TOOLBAR_BACKGROUND_DARK;

	public GradientJPanel() {
		setOpaque(true);
	}

	/** Paints one gradient across this panel and the other one. */
	public void linkPanel(GradientJPanel other) {
		m_Linked = other;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Rectangle span = new Rectangle(0, 0, getWidth(), getHeight());
		if (m_Linked != null && m_Linked.isShowing() && isShowing()) {
			Rectangle other = SwingUtilities.convertRectangle(m_Linked, new Rectangle(0, 0, m_Linked.getWidth(),
					m_Linked.getHeight()), this);
			span = span.union(other);
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(new GradientPaint(0, span.y, m_Top, 0, span.y + span.height, m_Bottom));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
	}
}
