/*
 * 3x3 median filter for gray and colour images (each channel on its own), used to remove noise
 * such as single hot or dead pixels.
 */
package sellemex.tools;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;

public class MedianFilter {

	private MedianFilter() {
	}

	/**
	 * @param dst image of the size of src to write into, or null for a new one
	 * @param bitsPerPixel bit depth of the image (alpha of 32-bit images is copied)
	 * @return dst
	 */
	public static BufferedImage filter(BufferedImage src, BufferedImage dst, int bitsPerPixel) {
		if (dst == null || dst.getWidth() != src.getWidth() || dst.getHeight() != src.getHeight())
			dst = ImageTools.createCompatibleImage(src);
		Raster in = src.getRaster();
		WritableRaster out = dst.getRaster();
		int w = in.getWidth(), h = in.getHeight();
		int[] p = new int[w * h], q = new int[w * h], win = new int[9];
		int bands = in.getNumBands();
		for (int b = 0; b < bands; b++) {
			in.getSamples(0, 0, w, h, b, p);
			if (bitsPerPixel == 32 && b == bands - 1 && src.getColorModel().hasAlpha()) {
				out.setSamples(0, 0, w, h, b, p);
				continue;
			}
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int n = 0;
					for (int dy = -1; dy <= 1; dy++)
						for (int dx = -1; dx <= 1; dx++)
							win[n++] = p[Math.max(0, Math.min(h - 1, y + dy)) * w + Math.max(0, Math.min(w - 1, x + dx))];
					Arrays.sort(win);
					q[y * w + x] = win[4];
				}
			}
			out.setSamples(0, 0, w, h, b, q);
		}
		return dst;
	}
}
