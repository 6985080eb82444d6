/*
 * Scroll bar delegate: a track with a light gradient across the bar and a rounded thumb, with the
 * RomexisScrollButton arrow buttons at the ends. A scroll bar with a dark background is painted
 * in the dark colours.
 */
package cyrerex;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollBarUI;

public class RomexisScrollBarUI extends MetalScrollBarUI {

	/** Start and end colour of the track gradient, shared with the arrow buttons. */
	public static Color m_TrackFade1 = new Color(0xf4f4f4);
	public static Color m_TrackFade2 = new Color(0xdcdcdc);

	public static ComponentUI createUI(JComponent c) {
		return new RomexisScrollBarUI();
	}

	private boolean isBlack() {
		Color bg = scrollbar.getBackground();
		return bg != null && (bg.getRed() * 299 + bg.getGreen() * 587 + bg.getBlue() * 114) / 1000 < 96;
	}

	@Override
	protected JButton createDecreaseButton(int orientation) {
		decreaseButton = new RomexisScrollButton(orientation, scrollBarWidth, isFreeStanding);
		return decreaseButton;
	}

	@Override
	protected JButton createIncreaseButton(int orientation) {
		increaseButton = new RomexisScrollButton(orientation, scrollBarWidth, isFreeStanding);
		return increaseButton;
	}

	@Override
	protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
		Graphics2D g2 = (Graphics2D) g;
		if (isBlack()) {
			g2.setColor(LAFConstants.GREY6);
		} else if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
			g2.setPaint(new GradientPaint(r.x, 0, m_TrackFade1, r.x + r.width, 0, m_TrackFade2));
		} else {
			g2.setPaint(new GradientPaint(0, r.y, m_TrackFade1, 0, r.y + r.height, m_TrackFade2));
		}
		g2.fillRect(r.x, r.y, r.width, r.height);
	}

	@Override
	protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
		if (r.isEmpty() || !scrollbar.isEnabled())
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (isBlack())
			g2.setColor(isDragging ? Color.WHITE : LAFConstants.WHITE30);
		else
			g2.setColor(isDragging ? LAFConstants.DARK54 : LAFConstants.DARK38);
		int arc = Math.min(r.width, r.height) - 4;
		g2.fillRoundRect(r.x + 2, r.y + 2, r.width - 4, r.height - 4, arc, arc);
		g2.dispose();
	}
}
