/*
 * Small modal palette that opens below a component and lets the user click one of a few
 * background colours (optionally also any colour through the full colour chooser). It also makes
 * the faded backgrounds that the 3D views paint behind their models: the colour at the top,
 * fading to a darker shade at the bottom.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class QuickColorChooser {

	/** Background of the dark rendering mode. */
	public static final Color DARK_MODE = new Color(0x3c, 0x40, 0x46);

	private static final Color[] PALETTE = { Color.BLACK, DARK_MODE, new Color(0x20, 0x30, 0x50),
			new Color(0x30, 0x50, 0x78), new Color(0x50, 0x50, 0x50), new Color(0x80, 0x80, 0x80),
			new Color(0xc8, 0xc8, 0xc8), Color.WHITE };

	private Color m_Color = null;

	/**
	 * Shows the palette and waits until the user picks a colour or closes it.
	 *
	 * @param owner       component in the window that owns the palette
	 * @param anchor      component the palette opens below
	 * @param current     colour marked as the current one
	 * @param allowCustom adds a button for the full colour chooser
	 * @param columns     colours in each row of the palette
	 */
	public QuickColorChooser(Component owner, Component anchor, Color current, boolean allowCustom, int columns) {
		Window w = owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
		final JDialog dlg = new JDialog(w, JDialog.DEFAULT_MODALITY_TYPE);
		dlg.setUndecorated(true);
		JPanel grid = new JPanel(new GridLayout(0, Math.max(1, columns), 2, 2));
		grid.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		for (final Color c : PALETTE) {
			JButton b = new JButton();
			b.setBackground(c);
			b.setOpaque(true);
			b.setBorder(BorderFactory.createLineBorder(c.equals(current) ? Color.ORANGE : Color.DARK_GRAY, 2));
			b.setPreferredSize(new Dimension(24, 24));
			b.addActionListener(e -> {
				m_Color = c;
				dlg.dispose();
			});
			grid.add(b);
		}
		if (allowCustom) {
			JButton more = new JButton("...");
			more.addActionListener(e -> {
				Color c = JColorChooser.showDialog(dlg, null, current);
				if (c != null) {
					m_Color = c;
					dlg.dispose();
				}
			});
			grid.add(more);
		}
		dlg.setContentPane(grid);
		dlg.pack();
		if (anchor != null && anchor.isShowing()) {
			Point p = anchor.getLocationOnScreen();
			dlg.setLocation(p.x, p.y + anchor.getHeight());
		} else {
			dlg.setLocationRelativeTo(w);
		}
		dlg.addWindowFocusListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowLostFocus(java.awt.event.WindowEvent e) {
				if (e.getOppositeWindow() == null || e.getOppositeWindow().getOwner() != dlg)
					dlg.dispose();
			}
		});
		dlg.setVisible(true);
	}

	/** The picked colour, or null when the palette was closed without a choice. */
	public Color getColor() {
		return m_Color;
	}

	/**
	 * A background of the given size (with an int RGB raster) that has the colour at the top and
	 * fades to a third of its brightness at the bottom.
	 */
	public static BufferedImage getFadeBackground(Color color, int width, int height) {
		BufferedImage bi = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
		Color bottom = new Color(color.getRed() / 3, color.getGreen() / 3, color.getBlue() / 3);
		Graphics2D g = bi.createGraphics();
		g.setPaint(new GradientPaint(0, 0, color, 0, Math.max(1, height), bottom));
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.dispose();
		return bi;
	}
}
