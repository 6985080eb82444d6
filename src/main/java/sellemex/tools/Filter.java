/*
 * Sharpening filters of the image operations: a 3x3 low pass, an unsharp mask (the difference
 * to a blurred copy added back) and a local contrast enhancement (the difference to the mean of a
 * large neighbourhood amplified). Gray images keep their value range (0..maxGray), colour images
 * are filtered per channel.
 */
package sellemex.tools;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class Filter {

	private Filter() {
	}

	/** @return a 3x3 averaging blur */
	public static BufferedImageOp getLowpassOp() {
		float n = 1f / 9f;
		return new ConvolveOp(new Kernel(3, 3, new float[] { n, n, n, n, n, n, n, n, n }), ConvolveOp.EDGE_NO_OP, null);
	}

	/**
	 * dst = src + amount * (src - blur(src, radius)).
	 * @param dst image of the size of src to write into, or null for a new one
	 * @return dst
	 */
	public static BufferedImage applyUnsharpMask(int maxGray, BufferedImage src, BufferedImage dst, int bitsPerPixel,
			double radius, double amount) {
		return apply(maxGray, src, dst, bitsPerPixel, Math.max(1, (int) Math.round(radius)), amount, false);
	}

	/**
	 * dst = mean + (1 + amount) * (src - mean), with the mean of a neighbourhood of radius pixels.
	 * @return dst
	 */
	public static BufferedImage applyLocalContrast(int maxGray, BufferedImage src, BufferedImage dst, int bitsPerPixel,
			double radius, double amount) {
		return apply(maxGray, src, dst, bitsPerPixel, Math.max(1, (int) Math.round(radius)), amount, true);
	}

	private static BufferedImage apply(int maxGray, BufferedImage src, BufferedImage dst, int bitsPerPixel, int radius,
			double amount, boolean localContrast) {
		if (dst == null || dst.getWidth() != src.getWidth() || dst.getHeight() != src.getHeight())
			dst = ImageTools.createCompatibleImage(src);
		Raster in = src.getRaster();
		WritableRaster out = dst.getRaster();
		int w = in.getWidth(), h = in.getHeight();
		boolean gray = in.getNumBands() == 1 && bitsPerPixel > 8;
		int max = gray ? Math.max(1, maxGray) : 255;
		int[] p = new int[w * h];
		for (int b = 0; b < in.getNumBands(); b++) {
			in.getSamples(0, 0, w, h, b, p);
			if (!(src.getColorModel().hasAlpha() && b == in.getNumBands() - 1)) {
				int[] mean = p.clone();
				boxMean(mean, w, h, radius);
				for (int i = 0; i < p.length; i++) {
					double v = localContrast ? mean[i] + (1.0 + amount) * (p[i] - mean[i]) : p[i] + amount * (p[i] - mean[i]);
					p[i] = v < 0 ? 0 : (v > max ? max : (int) Math.round(v));
				}
			}
			out.setSamples(0, 0, w, h, b, p);
		}
		return dst;
	}

	/** Box mean of radius r, computed with running sums along rows and then columns. */
	private static void boxMean(int[] p, int w, int h, int r) {
		int[] tmp = new int[p.length];
		for (int y = 0; y < h; y++) {
			long sum = 0;
			int off = y * w;
			for (int i = -r; i <= r; i++)
				sum += p[off + Math.max(0, Math.min(w - 1, i))];
			for (int x = 0; x < w; x++) {
				tmp[off + x] = (int) (sum / (2 * r + 1));
				sum += p[off + Math.min(w - 1, x + r + 1)] - p[off + Math.max(0, x - r)];
			}
		}
		for (int x = 0; x < w; x++) {
			long sum = 0;
			for (int i = -r; i <= r; i++)
				sum += tmp[Math.max(0, Math.min(h - 1, i)) * w + x];
			for (int y = 0; y < h; y++) {
				p[y * w + x] = (int) (sum / (2 * r + 1));
				sum += tmp[Math.min(h - 1, y + r + 1) * w + x] - tmp[Math.max(0, y - r) * w + x];
			}
		}
	}
}
