/*
 * Panel whose content can hide itself: with hiding turned on, the children are shown only while
 * the mouse is over the panel, which is checked a few times a second.
 */
package belsatec.ui;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.Timer;

public class HidingPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Whether the content hides while the mouse is elsewhere. */
	public boolean m_Hiding = false;

	private final Timer m_MouseWatch = new Timer(250, e -> showContent(getMousePosition(true) != null));

	/** Turns hiding on or off; turning it off shows the content again. */
	public void toggleHiding() {
		m_Hiding = !m_Hiding;
		if (m_Hiding) {
			m_MouseWatch.start();
		} else {
			m_MouseWatch.stop();
			showContent(true);
		}
	}

	private void showContent(boolean show) {
		boolean changed = false;
		for (Component c : getComponents()) {
			if (c.isVisible() != show) {
				c.setVisible(show);
				changed = true;
			}
		}
		if (changed) {
			revalidate();
			repaint();
		}
	}

	@Override
	public void removeNotify() {
		m_MouseWatch.stop();
		super.removeNotify();
	}
}
