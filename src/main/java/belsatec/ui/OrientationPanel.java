/*
 * Shows which way up an image lies (a square with an arrow pointing to the image's top) and lets
 * the user turn it by quarter turns; each turn is passed to the listener as the rotation to apply,
 * 90 for clockwise and 270 for counter-clockwise. Read-only, the buttons are disabled.
 */
package belsatec.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import sellemex.melmetra.TemplateImage;

public class OrientationPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private TemplateImage m_TemplateImage;
	private final IImageParamListener m_Listener;
	private final JButton m_Left;
	private final JButton m_Right;
	private final JPanel m_Preview;

	/**
	 * @param imgSize side of the preview square in pixels
	 */
	public OrientationPanel(TemplateImage templateImage, int imgSize, IImageParamListener listener) {
		m_TemplateImage = templateImage;
		m_Listener = listener;
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setOpaque(false);
		m_Left = new JButton(ResImg.loadIcon(ResImg.I_ROTATE_LEFT));
		m_Left.setToolTipText(ResImg.TIP_ROTATE_LEFT);
		m_Left.addActionListener(e -> turn(270));
		m_Right = new JButton(ResImg.loadIcon(ResImg.I_ROTATE_RIGHT));
		m_Right.setToolTipText(ResImg.TIP_ROTATE_RIGHT);
		m_Right.addActionListener(e -> turn(90));
		m_Preview = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintOrientation((Graphics2D) g, getWidth(), getHeight());
			}
		};
		Dimension d = new Dimension(imgSize, imgSize);
		m_Preview.setPreferredSize(d);
		m_Preview.setMinimumSize(d);
		m_Preview.setMaximumSize(d);
		m_Preview.setOpaque(false);
		add(m_Left);
		add(PanelFactory.createFillerX(4));
		add(m_Preview);
		add(PanelFactory.createFillerX(4));
		add(m_Right);
	}

	private int orientation() {
		return m_TemplateImage != null ? ((m_TemplateImage.getOrientation() % 360) + 360) % 360 : 0;
	}

	private void turn(int degrees) {
		if (m_TemplateImage != null)
			m_TemplateImage.setOrientation((orientation() + degrees) % 360);
		m_Preview.repaint();
		if (m_Listener != null)
			m_Listener.orientationChanged(degrees);
	}

	private void paintOrientation(Graphics2D g, int w, int h) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int s = Math.min(w, h) - 8;
		int x = (w - s) / 2, y = (h - s) / 2;
		g.setColor(isEnabled() ? Color.GRAY : Color.LIGHT_GRAY);
		g.setStroke(new BasicStroke(2f));
		g.drawRect(x, y, s, s);
		g.rotate(Math.toRadians(orientation()), w / 2.0, h / 2.0);
		int cx = w / 2, top = y + 6, len = s / 2 - 6;
		g.drawLine(cx, top, cx, top + len);
		g.fillPolygon(new int[] { cx - 6, cx, cx + 6 }, new int[] { top + 8, top, top + 8 }, 3);
	}

	/** Disables or enables the turning buttons. */
	public void setReadOnly(boolean readOnly) {
		m_Left.setEnabled(!readOnly);
		m_Right.setEnabled(!readOnly);
	}

	/** Shows the orientation of another template image. */
	public void setTemplateImage(TemplateImage templateImage) {
		m_TemplateImage = templateImage;
		m_Preview.repaint();
	}
}
