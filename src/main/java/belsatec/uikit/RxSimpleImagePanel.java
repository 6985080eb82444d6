/*
 * Panel that shows one image, such as a patient photo, scaled to fit and centred; with no image
 * it stays empty. The image may fill the panel exactly or keep its proportions, and the panel may
 * draw a thin frame.
 */
package belsatec.uikit;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import cyrerex.LAFConstants;
import sellemex.types.CDecodedImage;

public class RxSimpleImagePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final boolean m_Stretch;
	private CDecodedImage m_Image = null;

	/**
	 * @param stretch   fill the panel, ignoring the image's proportions
	 * @param showFrame draw a thin frame around the panel
	 */
	public RxSimpleImagePanel(boolean stretch, boolean showFrame) {
		m_Stretch = stretch;
		if (showFrame)
			setBorder(BorderFactory.createLineBorder(LAFConstants.GREY2));
	}

	public CDecodedImage getImage() {
		return m_Image;
	}

	/** Shows the image; null empties the panel. */
	public void setImage(CDecodedImage image) {
		m_Image = image;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (m_Image == null)
			return;
		BufferedImage bi = m_Image.getDisplayImage(true);
		if (bi == null)
			return;
		Insets in = getInsets();
		int w = getWidth() - in.left - in.right, h = getHeight() - in.top - in.bottom;
		int dw = w, dh = h;
		if (!m_Stretch) {
			double s = Math.min((double) w / bi.getWidth(), (double) h / bi.getHeight());
			dw = (int) Math.round(bi.getWidth() * s);
			dh = (int) Math.round(bi.getHeight() * s);
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(bi, in.left + (w - dw) / 2, in.top + (h - dh) / 2, dw, dh, null);
		g2.dispose();
	}
}
