/*
 * One tool bar entry: the tool button with its title below. Clicking the title works like
 * clicking the button. A button that carries a corner menu (a mouse listener stored in its
 * "Romexis.cornerMenu" client property) opens that menu on its own and gets a small triangle in
 * its corner; right clicks on such a button are left to it instead of opening the tool bar menu.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import cyrerex.LAFConstants;

public class TextButtonPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The area that holds the button; shown or hidden together with it. */
	public final JPanel m_FakeButton;

	private final AbstractButton m_Button;
	private final JLabel m_Title;
	private final MouseListener m_CornerMenu;

	public TextButtonPanel(AbstractButton button, JPanel parent) {
		this(button, parent, true, false, false);
	}

	/**
	 * @param button           the tool button
	 * @param parent           the button area of the tool bar; right clicks go on to it
	 * @param titleVisible     whether the title shows from the start
	 * @param dark             light title text for dark tool bars
	 * @param allowDoubleClick whether a double click on the title counts as a second click
	 */
	public TextButtonPanel(final AbstractButton button, final JPanel parent, boolean titleVisible, boolean dark,
			final boolean allowDoubleClick) {
		m_Button = button;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);

		Object menu = button.getClientProperty("Romexis.cornerMenu");
		m_CornerMenu = menu instanceof MouseListener ? (MouseListener) menu : null;
		if (m_CornerMenu != null)
			button.addMouseListener(m_CornerMenu);

		m_FakeButton = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintChildren(Graphics g) {
				super.paintChildren(g);
				if (m_CornerMenu != null && m_Button.isVisible()) {
					int x = m_Button.getX() + m_Button.getWidth(), y = m_Button.getY() + m_Button.getHeight();
					g.setColor(m_Button.isEnabled() ? LAFConstants.GREY7 : LAFConstants.GREY5);
					g.fillPolygon(new Polygon(new int[] { x - 1, x - 6, x - 1 }, new int[] { y - 6, y - 1, y - 1 }, 3));
				}
			}
		};
		m_FakeButton.setLayout(new BoxLayout(m_FakeButton, BoxLayout.X_AXIS));
		m_FakeButton.setOpaque(false);
		m_FakeButton.add(Box.createHorizontalGlue());
		m_FakeButton.add(button);
		m_FakeButton.add(Box.createHorizontalGlue());
		m_FakeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		add(m_FakeButton);

		Object t = button.getClientProperty("Romexis.ButtonTitle");
		String title = t instanceof String ? (String) t : button.getToolTipText();
		m_Title = new JLabel(title != null ? title : "", SwingConstants.CENTER);
		m_Title.setFont(m_Title.getFont().deriveFont(Font.PLAIN, 10f));
		m_Title.setForeground(dark ? LAFConstants.NAVIGATO_BUTTON_FONT_COLOR : LAFConstants.DARK87);
		m_Title.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_Title.setVisible(titleVisible);
		m_Title.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				if (me.getButton() != MouseEvent.BUTTON1 || !m_Button.isEnabled())
					return;
				if (me.getClickCount() > 1 && !allowDoubleClick)
					return;
				m_Button.doClick();
			}
		});
		add(m_Title);

		// Right clicks outside the button belong to the tool bar's own menu.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				forward(me);
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				forward(me);
			}

			private void forward(MouseEvent me) {
				if (me.isPopupTrigger() && parent != null) {
					for (MouseListener l : parent.getMouseListeners()) {
						if (me.getID() == MouseEvent.MOUSE_PRESSED)
							l.mousePressed(me);
						else
							l.mouseReleased(me);
					}
				}
			}
		});
		setBackground(new Color(0, 0, 0, 0));
	}

	/** True when the button opens a menu of its own. */
	public boolean isPopupButton() {
		return m_CornerMenu != null;
	}

	/** Shows or hides the title below the button. */
	public void setTitlePanelVisible(boolean visible) {
		m_Title.setVisible(visible);
	}
}
