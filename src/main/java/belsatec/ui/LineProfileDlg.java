/*
 * Window that plots the grey values (or the red, green and blue values) of the pixels along a
 * measured line, left to right from the line's start, with the lowest, highest and mean value.
 * With pseudo colours on, a colour bar under the plot shows how the values map to colours.
 */
package belsatec.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.res.ResBase;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;

public class LineProfileDlg extends RxDialog {
	private static final long serialVersionUID = 1L;

	private static final Color[] BAND_COLORS = { Color.WHITE, Color.RED, Color.GREEN, Color.BLUE };

	private final double[][] m_Values;
	private final boolean m_ShowPseudos;
	private double m_Min = Double.MAX_VALUE, m_Max = -Double.MAX_VALUE, m_Mean = 0;

	/**
	 * @param profile    the pixels along the line, as an n x 1 image
	 * @param image      view of the image the line was drawn on
	 * @param roi        the line annotation; not needed for the plot
	 * @param showPseudos draw the pseudo colour bar under the plot
	 */
	public LineProfileDlg(Frame owner, Component source, String dialogName, BufferedImage profile, ImageView image,
			CAnnotation roi, boolean showPseudos) {
		super(owner, dialogName, false, false, true);
		m_ShowPseudos = showPseudos;
		Raster r = profile.getRaster();
		int n = profile.getWidth();
		int bands = r.getNumBands() >= 3 ? 3 : 1;
		m_Values = new double[bands][n];
		double sum = 0;
		for (int b = 0; b < bands; b++) {
			for (int i = 0; i < n; i++) {
				double v = r.getSampleDouble(i, 0, b);
				m_Values[b][i] = v;
				m_Min = Math.min(m_Min, v);
				m_Max = Math.max(m_Max, v);
				sum += v;
			}
		}
		m_Mean = sum / (bands * (double) n);

		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(PanelFactory.createFillerBorder());
		content.setOpaque(false);
		JPanel plot = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintPlot((Graphics2D) g, getWidth(), getHeight());
			}
		};
		plot.setBackground(Color.BLACK);
		plot.setPreferredSize(new Dimension(420, m_ShowPseudos ? 232 : 220));
		content.add(plot, BorderLayout.CENTER);
		content.add(new JLabel(String.format("%s %.0f   %s %.0f   %s %.1f", ResBase.L_MIN, m_Min, ResBase.L_MAX, m_Max,
				ResBase.L_AVERAGE, m_Mean)), BorderLayout.SOUTH);
		getContentPane().add(content);
		addOkPanel(getContentPane());
		pack();
		setLocationRelativeTo(source != null ? source : owner);
	}

	private void paintPlot(Graphics2D g, int w, int h) {
		int barH = m_ShowPseudos ? 12 : 0;
		int ph = h - barH - 4;
		double range = m_Max > m_Min ? m_Max - m_Min : 1;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setStroke(new BasicStroke(1.2f));
		for (int b = 0; b < m_Values.length; b++) {
			double[] v = m_Values[b];
			Path2D path = new Path2D.Double();
			for (int i = 0; i < v.length; i++) {
				double x = 2 + i * (w - 4.0) / Math.max(1, v.length - 1);
				double y = 2 + (ph - 4) * (1 - (v[i] - m_Min) / range);
				if (i == 0)
					path.moveTo(x, y);
				else
					path.lineTo(x, y);
			}
			g.setColor(BAND_COLORS[m_Values.length == 1 ? 0 : b + 1]);
			g.draw(path);
		}
		if (m_ShowPseudos) {
			for (int x = 0; x < w; x++) {
				g.setColor(Color.getHSBColor(0.7f * (1f - x / (float) Math.max(1, w - 1)), 1f, 1f));
				g.drawLine(x, h - barH, x, h);
			}
		}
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
