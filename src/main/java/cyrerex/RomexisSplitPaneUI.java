/*
 * Split pane delegate with a flat divider. The static m_Black flag selects the dark divider colour
 * for split panes whose UI is created while it is set; callers set it around the creation of split
 * panes in dark views and restore it afterwards.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class RomexisSplitPaneUI extends BasicSplitPaneUI {

	public static boolean m_Black = false;

	private final boolean m_IsBlack;

	public RomexisSplitPaneUI(boolean black) {
		m_IsBlack = black;
	}

	public static ComponentUI createUI(JComponent c) {
		return new RomexisSplitPaneUI(m_Black);
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		c.setBorder(BorderFactory.createEmptyBorder());
	}

	@Override
	public BasicSplitPaneDivider createDefaultDivider() {
		final Color color = m_IsBlack ? LAFConstants.PANEL_BACKGROUND_DARK : LAFConstants.BACKGROUND;
		BasicSplitPaneDivider divider = new BasicSplitPaneDivider(this) {
			private static final long serialVersionUID = 1L;

			@Override
			public void paint(Graphics g) {
				g.setColor(color);
				g.fillRect(0, 0, getWidth(), getHeight());
				super.paint(g);
			}
		};
		divider.setBorder(BorderFactory.createEmptyBorder());
		return divider;
	}
}
