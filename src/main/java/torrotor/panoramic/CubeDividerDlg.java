/*
 * Lets the user set the height range (data range) of the panoramic and cross-section views on
 * a full-height image of the volume: two horizontal lines mark the lowest and the highest slice
 * and can be dragged. OK applies the range; getReturnValue tells how the dialog was closed
 * (JOptionPane.OK_OPTION or CANCEL_OPTION).
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class CubeDividerDlg extends JDialog {

	private static final long serialVersionUID = 1L;

	private final ActionController m_Controller;
	private final String m_UIKey;
	private BufferedImage m_Image;
	private BufferedImage m_SideImage;
	private int m_SizeZ = 1;
	private int m_Min;
	private int m_Max;
	private int m_ReturnValue = JOptionPane.CANCEL_OPTION;
	private final ImagePanel m_Panel = new ImagePanel();

	public CubeDividerDlg(Frame owner, ActionController controller, String uiKey) {
		super(owner, true);
		m_Controller = controller;
		m_UIKey = uiKey;
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		ok.addActionListener(e -> {
			m_ReturnValue = JOptionPane.OK_OPTION;
			m_Controller.setDataRange(m_UIKey, m_Min, m_Max);
			setVisible(false);
		});
		cancel.addActionListener(e -> {
			m_ReturnValue = JOptionPane.CANCEL_OPTION;
			setVisible(false);
		});
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(m_Panel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * @param image the view covering all slices (row 0 the top slice)
	 * @param sideImage a second view shown beside it, or null
	 * @param sizeZ the number of slices
	 * @param min the lowest slice of the current range
	 * @param max the highest slice of the current range
	 */
	public void setImage(BufferedImage image, BufferedImage sideImage, int sizeZ, int min, int max) {
		m_Image = image;
		m_SideImage = sideImage;
		m_SizeZ = Math.max(1, sizeZ);
		m_Min = Math.max(0, Math.min(min, m_SizeZ));
		m_Max = Math.max(m_Min, Math.min(max, m_SizeZ));
		m_ReturnValue = JOptionPane.CANCEL_OPTION;
		int w = (image != null ? image.getWidth() : 400) + (sideImage != null ? sideImage.getWidth() : 0);
		m_Panel.setPreferredSize(new Dimension(Math.min(1200, w), 500));
		pack();
	}

	public int getReturnValue() {
		return m_ReturnValue;
	}

	/** Shows the images and the two range lines, and drags the line nearest to the mouse. */
	private class ImagePanel extends JPanel {

		private static final long serialVersionUID = 1L;
		private boolean m_DragMin;

		ImagePanel() {
			MouseAdapter m = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					int s = toSlice(e.getY());
					m_DragMin = Math.abs(s - m_Min) < Math.abs(s - m_Max);
					move(e.getY());
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					move(e.getY());
				}
			};
			addMouseListener(m);
			addMouseMotionListener(m);
		}

		/** Screen row of a slice; slice 0 is at the bottom. */
		private int toRow(int slice) {
			return (int) Math.round((1.0 - (double) slice / m_SizeZ) * getHeight());
		}

		private int toSlice(int row) {
			return (int) Math.round((1.0 - (double) row / Math.max(1, getHeight())) * m_SizeZ);
		}

		private void move(int row) {
			int s = Math.max(0, Math.min(m_SizeZ, toSlice(row)));
			if (m_DragMin) {
				m_Min = Math.min(s, m_Max - 1);
			} else {
				m_Max = Math.max(s, m_Min + 1);
			}
			repaint();
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;
			int x = 0;
			for (BufferedImage img : new BufferedImage[] { m_Image, m_SideImage }) {
				if (img != null) {
					int w = img.getWidth() * getHeight() / Math.max(1, img.getHeight());
					g2.drawImage(img, x, 0, w, getHeight(), null);
					x += w;
				}
			}
			g2.setStroke(new BasicStroke(2f));
			g2.setColor(Color.GREEN);
			g2.drawLine(0, toRow(m_Max), getWidth(), toRow(m_Max));
			g2.setColor(Color.YELLOW);
			g2.drawLine(0, toRow(m_Min), getWidth(), toRow(m_Min));
			g2.drawString(String.valueOf(m_Min), 4, toRow(m_Min) - 4);
			g2.setColor(Color.GREEN);
			g2.drawString(String.valueOf(m_Max), 4, toRow(m_Max) + 14);
		}
	}
}
