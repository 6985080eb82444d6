/*
 * Small building blocks for dialogs in the look and feel: fixed-size coloured filler labels and
 * a horizontal separator bar.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RomexisLAFUtil {

	private RomexisLAFUtil() {
	}

	/** An opaque label of exactly width x height pixels in the given colour. */
	public static JLabel createFiller(int width, int height, Color color) {
		JLabel l = new JLabel();
		Dimension d = new Dimension(width, height);
		l.setMinimumSize(d);
		l.setPreferredSize(d);
		l.setMaximumSize(d);
		l.setOpaque(true);
		l.setBackground(color);
		return l;
	}

	/** A full-width bar of the given height in the accent colour, used below dialog titles. */
	public static JComponent createSeparatorBar(int height) {
		JPanel bar = new JPanel();
		bar.setOpaque(true);
		bar.setBackground(LAFConstants.CTA_BLUE);
		bar.setPreferredSize(new Dimension(1, height));
		bar.setMinimumSize(new Dimension(1, height));
		bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
		return bar;
	}
}
