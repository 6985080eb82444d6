/*
 * Shows a study as a grid of its template slots: the topmost image of each slot as a thumbnail,
 * an empty slot as a grey box with its number. It only shows; OK closes it.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;

public class StudyPreviewDlg extends RxDialog {
	private static final long serialVersionUID = 1L;

	private static final int SLOT_SIZE = 120;

	public StudyPreviewDlg(Frame owner, Component source, String title, CStudy cstudy) {
		super(owner, title, true);
		LinkedList<CTemplateImage> slots = cstudy.getCTemplateImages();
		// A study without a template slot list gets an empty grid.
		int n = slots == null ? 0 : slots.size();
		// The grid is near square: n = 5 gives ceil(2.236) = 3 columns, and GridLayout with 0 rows
		// then makes 2 rows; n = 0 still gives 1 column.
		int cols = Math.max(1, (int) Math.ceil(Math.sqrt(n)));
		JPanel grid = new JPanel(new GridLayout(0, cols, 4, 4));
		grid.setBackground(Color.BLACK);
		grid.setBorder(PanelFactory.createFillerBorder());
		for (int i = 0; i < n; i++) {
			// Slot numbers start at 1 and are only visible while a slot has no thumbnail.
			grid.add(createSlot(slots.get(i), i + 1));
		}
		getContentPane().add(grid);
		addOkPanel(getContentPane());
		pack();
		setLocationRelativeTo(source != null ? source : owner);
	}

	private static JLabel createSlot(CTemplateImage slot, int number) {
		JLabel label = new JLabel(Integer.toString(number), SwingConstants.CENTER);
		label.setPreferredSize(new Dimension(SLOT_SIZE, SLOT_SIZE));
		label.setOpaque(true);
		label.setBackground(Color.DARK_GRAY);
		label.setForeground(Color.LIGHT_GRAY);
		label.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		// A void slot, or a missing study image, decoded image or thumbnail, leaves the numbered
		// grey box.
		CStudyImage csi = slot.isVoid() ? null : slot.getTopmostStudyImage();
		CDecodedImage cdi = csi == null ? null : csi.getCDecodedImage();
		BufferedImage thumb = cdi == null ? null : cdi.getImageThumbnail();
		if (thumb != null) {
			// The larger ratio limit fits the thumbnail inside the slot and keeps its aspect:
			// 240x160 gives min(0.5, 0.75) = 0.5, so 120x80; a 60x40 thumbnail is scaled up by 2
			// to the same size.
			double scale = Math.min((double) SLOT_SIZE / thumb.getWidth(), (double) SLOT_SIZE / thumb.getHeight());
			// Math.max keeps each side at least 1 pixel, since a very thin thumbnail can truncate
			// to 0, which getScaledInstance rejects.
			Image scaled = thumb.getScaledInstance(Math.max(1, (int) (thumb.getWidth() * scale)),
					Math.max(1, (int) (thumb.getHeight() * scale)), Image.SCALE_SMOOTH);
			label.setIcon(new ImageIcon(scaled));
			// Removing the number leaves only the image in the slot.
			label.setText(null);
		}
		return label;
	}

	@Override
	protected void onOK() {
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
