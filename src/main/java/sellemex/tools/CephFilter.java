/*
 * Soft tissue ("wedge") filter of cephalometric images: on the profile side of the image the gray
 * values are lifted with a gamma curve, at full strength beyond one column and fading out towards
 * another, so that the facial soft tissue shows next to the bone.
 */
package sellemex.tools;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class CephFilter {

	private CephFilter() {
	}

	/**
	 * @param wedgeLeft left column of the fading zone
	 * @param wedgeRight right column of the fading zone
	 * @param gamma gamma of the lift (1 = none)
	 * @param left true if the profile is on the left (full strength left of wedgeLeft)
	 */
	public static void cephWedgeApplyWithLevels8(BufferedImage src, BufferedImage dst, int wedgeLeft, int wedgeRight,
			double gamma, boolean left) {
		apply(src, dst, wedgeLeft, wedgeRight, gamma, left, 255);
	}

	public static void cephWedgeApplyWithLevels16(BufferedImage src, BufferedImage dst, int wedgeLeft, int wedgeRight,
			double gamma, boolean left) {
		int[] mm = ImageStatistics.getMinMax16(ImageTools.getContiguousArray16(src));
		apply(src, dst, wedgeLeft, wedgeRight, gamma, left, mm[1] > 4095 ? 65535 : 4095);
	}

	private static void apply(BufferedImage src, BufferedImage dst, int wedgeLeft, int wedgeRight, double gamma,
			boolean left, int max) {
		Raster in = src.getRaster();
		WritableRaster out = dst.getRaster();
		int w = in.getWidth(), h = in.getHeight();
		int l = Math.min(wedgeLeft, wedgeRight), r = Math.max(wedgeLeft, wedgeRight);
		double g = gamma > 0 ? 1.0 / gamma : 1.0;
		int[] lut = new int[max + 1];
		for (int v = 0; v <= max; v++)
			lut[v] = (int) Math.round(max * Math.pow((double) v / max, g));
		int[] col = new int[h];
		for (int b = 0; b < in.getNumBands(); b++) {
			for (int x = 0; x < w; x++) {
				double s; // strength of the lift in this column
				if (x <= l)
					s = left ? 1.0 : 0.0;
				else if (x >= r)
					s = left ? 0.0 : 1.0;
				else
					s = left ? (double) (r - x) / (r - l) : (double) (x - l) / (r - l);
				in.getSamples(x, 0, 1, h, b, col);
				if (s > 0)
					for (int y = 0; y < h; y++) {
						int v = Math.min(col[y], max);
						col[y] = (int) Math.round(v + s * (lut[v] - v));
					}
				out.setSamples(x, 0, 1, h, b, col);
			}
		}
	}
}
