/*
 * Simple statistics of image data: the smallest and largest value of an image or a 16-bit pixel
 * array, and the mean of a rectangle of 8-bit or 16-bit pixel data.
 */
package sellemex.tools;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

public class ImageStatistics {

	private ImageStatistics() {
	}

	/** @return {min, max} of the unsigned values */
	public static int[] getMinMax16(short[] data) {
		int min = Integer.MAX_VALUE, max = 0;
		for (short s : data) {
			int v = s & 0xffff;
			if (v < min)
				min = v;
			if (v > max)
				max = v;
		}
		return new int[] { data.length > 0 ? min : 0, max };
	}

	/**
	 * @param bitsPerPixel bit depth of the image; colour images give the range over all channels
	 * @return {min, max} of the image's samples
	 */
	public static int[] getMinMax(BufferedImage image, int bitsPerPixel) {
		if (bitsPerPixel > 8 && bitsPerPixel <= 16 && image.getRaster().getNumBands() == 1)
			return getMinMax16(ImageTools.getContiguousArray16(image));
		Raster r = image.getRaster();
		int w = r.getWidth();
		int[] row = new int[w];
		int min = Integer.MAX_VALUE, max = 0;
		int bands = Math.min(r.getNumBands(), 3);
		for (int b = 0; b < bands; b++) {
			for (int y = 0; y < r.getHeight(); y++) {
				r.getSamples(0, y, w, 1, b, row);
				for (int v : row) {
					if (v < min)
						min = v;
					if (v > max)
						max = v;
				}
			}
		}
		return new int[] { min == Integer.MAX_VALUE ? 0 : min, max };
	}

	/** @return mean of the pixels of data (size.width x size.height) inside roi, clipped; 0 for an empty area */
	public static double getMeanROI8(byte[] data, Dimension size, Rectangle roi) {
		Rectangle r = roi.intersection(new Rectangle(size));
		if (r.isEmpty())
			return 0;
		long sum = 0;
		for (int y = r.y; y < r.y + r.height; y++)
			for (int x = r.x; x < r.x + r.width; x++)
				sum += data[y * size.width + x] & 0xff;
		return (double) sum / ((long) r.width * r.height);
	}

	/** @return mean of the unsigned pixels of data (size.width x size.height) inside roi, clipped */
	public static double getMeanROI16(short[] data, Dimension size, Rectangle roi) {
		Rectangle r = roi.intersection(new Rectangle(size));
		if (r.isEmpty())
			return 0;
		long sum = 0;
		for (int y = r.y; y < r.y + r.height; y++)
			for (int x = r.x; x < r.x + r.width; x++)
				sum += data[y * size.width + x] & 0xffff;
		return (double) sum / ((long) r.width * r.height);
	}
}
