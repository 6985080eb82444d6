/*
 * A Swing busy indicator: a ring of dots of which one after the other is highlighted while the
 * indicator runs. start and stop control the animation timer; a stopped indicator paints the ring
 * without highlight.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Timer;

@SuppressWarnings("serial")
public class BusyIndicator extends JComponent {

	private static final int DOTS = 12;

	private final Color m_Color;
	private final Timer m_Timer;
	private int m_Step = 0;
	private boolean m_Running = false;

	/**
	 * @param color colour of the dots; null uses the call-to-action blue
	 */
	public BusyIndicator(Color color) {
		m_Color = color != null ? color : LAFConstants.CTA_BLUE;
		m_Timer = new Timer(80, e -> {
			m_Step = (m_Step + 1) % DOTS;
			repaint();
		});
	}

	public void start() {
		m_Running = true;
		m_Timer.start();
	}

	public void stop() {
		m_Running = false;
		m_Timer.stop();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (isOpaque()) {
			g2.setColor(getBackground());
			g2.fillRect(0, 0, getWidth(), getHeight());
		}
		int size = Math.min(getWidth(), getHeight());
		double cx = getWidth() / 2.0;
		double cy = getHeight() / 2.0;
		double r = size * 0.35;
		int dot = Math.max(2, size / 8);
		for (int i = 0; i < DOTS; i++) {
			double a = 2 * Math.PI * i / DOTS;
			// the highlighted dot is fully opaque and the ones behind it fade out
			int age = (m_Step - i + DOTS) % DOTS;
			int alpha = m_Running ? Math.max(40, 255 - age * 20) : 60;
			g2.setColor(new Color(m_Color.getRed(), m_Color.getGreen(), m_Color.getBlue(), alpha));
			int x = (int) Math.round(cx + r * Math.sin(a) - dot / 2.0);
			int y = (int) Math.round(cy - r * Math.cos(a) - dot / 2.0);
			g2.fillOval(x, y, dot, dot);
		}
		g2.dispose();
	}
}
