/*
 * Renders the slab sampled along a panoramic curve as a 3D looking panoramic: every pixel
 * (curve point, height) casts a ray through the slab thickness from the outside in, and the
 * samples are composited front to back with the colours and opacities of a render preset and
 * shaded with the gradient of the slab. Previews are rendered at half size.
 */
package torrotor.renderer;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Vector;

import torrotor.ui.SimpleStoppable;

public class PanoramaRenderer {

	private Vector<RendPreset> m_Presets = new Vector<RendPreset>();
	private short[][] m_Data;
	private RendererRendParams m_Params;
	private SimpleStoppable m_Stop;
	private BufferedImage m_Image;
	private double m_ScaleFactor = 1.0;
	private boolean m_InitDone = false;

	public void loadRendPresets() {
		m_Presets = RendOptions.getBuildInPresetsForPanoramic();
	}

	/** The preset of the index, the first for an index out of range, or a default one. */
	public RendPreset getPreset(int index) {
		if (m_Presets.isEmpty()) {
			return new RendPreset();
		}
		return m_Presets.get(index >= 0 && index < m_Presets.size() ? index : 0);
	}

	/** True once an image was rendered from the current data. */
	public boolean isInitDone() {
		return m_InitDone;
	}

	/** Forgets the rendered image, so the next call renders anew. */
	public void resetRayTracingPanel() {
		m_Image = null;
		m_InitDone = false;
	}

	/** The slab: rows of heights, each curve point followed by its thickness samples. */
	public void setData(short[][] data) {
		m_Data = data;
		m_InitDone = false;
	}

	public void setParams(RendererRendParams params) {
		m_Params = params;
	}

	public void setStoppable(SimpleStoppable stop) {
		m_Stop = stop;
	}

	public BufferedImage getRenderedImage() {
		return m_Image;
	}

	/** How many image pixels one rendered pixel stands for (2 for previews). */
	public double getRenderedImageScaleFactor() {
		return m_ScaleFactor;
	}

	/** Renders again with the current parameters (e.g. a new preset or brightness). */
	public void update() {
		render();
	}

	public void render() {
		if (m_Data == null || m_Data.length == 0 || m_Params == null) {
			return;
		}
		int thick = Math.max(1, m_Params.m_panthickness);
		int height = m_Data.length;
		int width = m_Data[0].length / thick;
		int step = m_Params.m_preview ? 2 : 1;
		m_ScaleFactor = step;
		int w = Math.max(1, width / step), h = Math.max(1, height / step);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		RendPreset preset = m_Params.m_preset != null ? m_Params.m_preset : new RendPreset();
		float[] opacity = opacityTable(preset);
		int[] colors = colorTable(preset);
		double gain = 1.0 + preset.getContrast() / 100.0;
		double offset = preset.getBrightness() * 2.55;
		for (int y = 0; y < h; y++) {
			if (m_Stop != null && !m_Stop.isRun()) {
				return;
			}
			int row = y * step;
			for (int x = 0; x < w; x++) {
				int col = x * step;
				double r = 0, g = 0, b = 0, alpha = 0;
				for (int t = thick - 1; t >= 0 && alpha < 0.98; t--) {
					int v = clamp(m_Data[row][col * thick + t], 0, 4095);
					float a = opacity[v];
					if (a <= 0) {
						continue;
					}
					double shade = shade(row, col, t, thick, width, height);
					int c = colors[v];
					double f = (1 - alpha) * a * shade;
					r += f * ((c >> 16) & 255);
					g += f * ((c >> 8) & 255);
					b += f * (c & 255);
					alpha += (1 - alpha) * a;
				}
				int rr = clamp((int) (r * gain + offset * alpha), 0, 255);
				int gg = clamp((int) (g * gain + offset * alpha), 0, 255);
				int bb = clamp((int) (b * gain + offset * alpha), 0, 255);
				img.setRGB(x, y, (rr << 16) | (gg << 8) | bb);
			}
		}
		m_Image = img;
		m_InitDone = true;
	}

	/**
	 * Lambert shading with the light along the ray: the gradient of the slab at the sample,
	 * 0.3 ambient.
	 */
	private double shade(int row, int col, int t, int thick, int width, int height) {
		double gx = sample(row, col + 1, t, thick, width, height) - sample(row, col - 1, t, thick, width, height);
		double gy = sample(row + 1, col, t, thick, width, height) - sample(row - 1, col, t, thick, width, height);
		double gz = sample(row, col, t + 1, thick, width, height) - sample(row, col, t - 1, thick, width, height);
		double len = Math.sqrt(gx * gx + gy * gy + gz * gz);
		return len < 1e-6 ? 1.0 : 0.3 + 0.7 * Math.abs(gz) / len;
	}

	private double sample(int row, int col, int t, int thick, int width, int height) {
		row = clamp(row, 0, height - 1);
		col = clamp(col, 0, width - 1);
		t = clamp(t, 0, thick - 1);
		return m_Data[row][col * thick + t];
	}

	/** Opacity per grey value from the preset's three threshold/opacity pairs, or its threshold. */
	private static float[] opacityTable(RendPreset p) {
		float[] table = new float[4096];
		int[] thr = { p.getMThreshold1(), p.getMThreshold2(), p.getMThreshold3() };
		double[] op = { p.getMOpacity1(), p.getMOpacity2(), p.getMOpacity3() };
		boolean pairs = thr[2] > thr[0];
		for (int v = 0; v < 4096; v++) {
			double a;
			if (pairs) {
				if (v < thr[0]) {
					a = 0;
				} else if (v < thr[1]) {
					a = op[0] + (op[1] - op[0]) * (v - thr[0]) / Math.max(1, thr[1] - thr[0]);
				} else if (v < thr[2]) {
					a = op[1] + (op[2] - op[1]) * (v - thr[1]) / Math.max(1, thr[2] - thr[1]);
				} else {
					a = op[2];
				}
			} else {
				a = v < p.getThreshold() ? 0 : Math.min(0.8, (v - p.getThreshold()) / 400.0);
			}
			table[v] = (float) Math.max(0, Math.min(1, a * (1 - p.getTransparency() / 100.0)));
		}
		return table;
	}

	/** Colour per grey value: the preset colours placed at their point positions (0..1). */
	private static int[] colorTable(RendPreset p) {
		int[] table = new int[4096];
		Color[] colors = p.getColorArray();
		Point2D[] points = p.getPointArray();
		for (int v = 0; v < 4096; v++) {
			double x = v / 4095.0;
			if (colors == null || colors.length == 0) {
				int g = v >> 4;
				table[v] = (g << 16) | (g << 8) | g;
				continue;
			}
			int i = 0;
			while (i + 1 < colors.length && points != null && i + 1 < points.length && points[i + 1].getX() <= x) {
				i++;
			}
			Color a = colors[i], b = colors[Math.min(colors.length - 1, i + 1)];
			double x0 = points != null && i < points.length ? points[i].getX() : 0;
			double x1 = points != null && i + 1 < points.length ? points[i + 1].getX() : 1;
			double f = x1 > x0 ? Math.max(0, Math.min(1, (x - x0) / (x1 - x0))) : 0;
			int r = (int) (a.getRed() + f * (b.getRed() - a.getRed()));
			int g = (int) (a.getGreen() + f * (b.getGreen() - a.getGreen()));
			int bl = (int) (a.getBlue() + f * (b.getBlue() - a.getBlue()));
			table[v] = (r << 16) | (g << 8) | bl;
		}
		return table;
	}

	private static int clamp(int v, int min, int max) {
		return v < min ? min : (v > max ? max : v);
	}

	/**
	 * Unsharp masking: the image plus level * factor / 10 times its difference from a 3x3 blur.
	 * Returns the image itself for level 0 or less.
	 */
	public static BufferedImage sharpenImage(BufferedImage image, int level, double factor) {
		if (image == null || level <= 0) {
			return image;
		}
		float s = (float) (level * factor / 10.0);
		float c = 1 + 8 * s / 9, o = -s / 9;
		Kernel kernel = new Kernel(3, 3, new float[] { o, o, o, o, c, o, o, o, o });
		BufferedImage src = image;
		if (image.getType() == BufferedImage.TYPE_CUSTOM) {
			src = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			src.getGraphics().drawImage(image, 0, 0, null);
		}
		return new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null).filter(src, null);
	}
}
