/*
 * Fits a mixture of four normal distributions to a grey level histogram with the expectation
 * maximisation method, so that the colour range of the pseudo colour gradient can follow the
 * tissue classes found in the data: the component means become the gradient's stops, and the
 * fitted curve is drawn over the histogram.
 */
package belsatec.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

public class EMFit {

	private static final int COMPONENTS = 4;
	private static final int ITERATIONS = 200;

	private final double[] m_Histo;
	private final LevelsDlg.HistoPanel m_Panel;
	private final int m_Width;
	private final int m_Height;
	private final int m_MaxValue;

	private final double[] m_Mean = new double[COMPONENTS];
	private final double[] m_Var = new double[COMPONENTS];
	private final double[] m_Weight = new double[COMPONENTS];

	/**
	 * @param histo    sample count per grey level (copied)
	 * @param panel    histogram panel whose gradient is fitted
	 * @param width    width of the histogram drawing
	 * @param height   height of the histogram drawing
	 * @param maxValue highest grey level taken into account
	 */
	public EMFit(double[] histo, LevelsDlg.HistoPanel panel, int width, int height, int maxValue) {
		m_Histo = histo.clone();
		m_Panel = panel;
		m_Width = width;
		m_Height = height;
		m_MaxValue = Math.min(maxValue, histo.length - 1);
	}

	/** Runs the fit and moves the gradient stops to the component means. */
	public void StartEM() {
		double total = 0;
		for (int i = 0; i <= m_MaxValue; i++)
			total += m_Histo[i];
		if (total <= 0)
			return;
		// Start from the 20/40/60/80 % quantiles with a common spread.
		double cum = 0;
		int k = 0;
		for (int i = 0; i <= m_MaxValue && k < COMPONENTS; i++) {
			cum += m_Histo[i];
			while (k < COMPONENTS && cum >= total * (k + 1) / (COMPONENTS + 1.0))
				m_Mean[k++] = i;
		}
		for (int c = 0; c < COMPONENTS; c++) {
			m_Var[c] = Math.pow(m_MaxValue / (2.0 * COMPONENTS), 2);
			m_Weight[c] = 1.0 / COMPONENTS;
		}
		double[] resp = new double[COMPONENTS];
		double[] sumR = new double[COMPONENTS], sumX = new double[COMPONENTS], sumXX = new double[COMPONENTS];
		for (int it = 0; it < ITERATIONS; it++) {
			java.util.Arrays.fill(sumR, 0);
			java.util.Arrays.fill(sumX, 0);
			java.util.Arrays.fill(sumXX, 0);
			for (int x = 0; x <= m_MaxValue; x++) {
				double n = m_Histo[x];
				if (n <= 0)
					continue;
				double s = 0;
				for (int c = 0; c < COMPONENTS; c++) {
					resp[c] = m_Weight[c] * gauss(x, m_Mean[c], m_Var[c]);
					s += resp[c];
				}
				if (s <= 0)
					continue;
				for (int c = 0; c < COMPONENTS; c++) {
					double r = n * resp[c] / s;
					sumR[c] += r;
					sumX[c] += r * x;
					sumXX[c] += r * x * x;
				}
			}
			double change = 0;
			for (int c = 0; c < COMPONENTS; c++) {
				if (sumR[c] <= 0)
					continue;
				double mean = sumX[c] / sumR[c];
				change = Math.max(change, Math.abs(mean - m_Mean[c]));
				m_Mean[c] = mean;
				m_Var[c] = Math.max(1.0, sumXX[c] / sumR[c] - mean * mean);
				m_Weight[c] = sumR[c] / total;
			}
			if (change < 0.01)
				break;
		}
		LevelsDlg.GradientPanel gp = m_Panel != null ? m_Panel.getGradientPanel() : null;
		if (gp != null) {
			gp.setPoints(m_Mean.clone());
			gp.updateRenderer();
		}
		drawFit(total);
	}

	private static double gauss(double x, double mean, double var) {
		double d = x - mean;
		return Math.exp(-d * d / (2 * var)) / Math.sqrt(2 * Math.PI * var);
	}

	/** Draws the fitted density, scaled like the histogram, over the panel's histogram picture. */
	private void drawFit(double total) {
		BufferedImage base = m_Panel != null ? m_Panel.getBuffer() : null;
		if (base == null || m_Width <= 0 || m_Height <= 0)
			return;
		BufferedImage bi = new BufferedImage(base.getWidth(), base.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(base, 0, 0, null);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double max = 0;
		double[] y = new double[m_Width];
		for (int px = 0; px < m_Width; px++) {
			double x = px * (double) m_MaxValue / Math.max(1, m_Width - 1);
			for (int c = 0; c < COMPONENTS; c++)
				y[px] += total * m_Weight[c] * gauss(x, m_Mean[c], m_Var[c]);
			max = Math.max(max, y[px]);
		}
		Path2D path = new Path2D.Double();
		for (int px = 0; px < m_Width; px++) {
			double py = m_Height - 1 - (max > 0 ? y[px] / max * (m_Height - 1) : 0);
			if (px == 0)
				path.moveTo(px, py);
			else
				path.lineTo(px, py);
		}
		g.setColor(Color.ORANGE);
		g.setStroke(new BasicStroke(1.5f));
		g.draw(path);
		g.dispose();
		m_Panel.setPaintBuffer(bi);
	}
}
