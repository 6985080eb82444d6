/*
 * Sharpens 12-bit slice images with an unsharp mask (3x3 box blur): out = src + k * (src - blur),
 * clipped to 0..4095. The buffer holds the unsharpened pixels, so the strength can change
 * without sharpening twice.
 */
package torrotor.ui;

public class SliceSharpen {

	private static final int MAX_VALUE = 4095;

	private SliceSharpen() {
	}

	/**
	 * Sharpens with strength value (0 = none, 10 = full) from the original pixels in buffer into
	 * data.
	 */
	public static void sharpenSlice(int value, short[] data, short[] buffer, int width, int height) {
		if (buffer == null || buffer.length < width * height) {
			return;
		}
		if (value <= 0) {
			System.arraycopy(buffer, 0, data, 0, width * height);
			return;
		}
		unsharp(buffer, data, width, height, value / 10.0);
	}

	/** Sharpens data at full strength; buffer receives the original pixels. */
	public static void sharpenSliceFull(short[] data, short[] buffer, int width, int height) {
		short[] src = (buffer != null && buffer.length >= width * height) ? buffer : new short[width * height];
		System.arraycopy(data, 0, src, 0, width * height);
		unsharp(src, data, width, height, 1.0);
	}

	private static void unsharp(short[] src, short[] dst, int w, int h, double k) {
		for (int y = 0; y < h; y++) {
			int y0 = Math.max(y - 1, 0), y1 = Math.min(y + 1, h - 1);
			for (int x = 0; x < w; x++) {
				int x0 = Math.max(x - 1, 0), x1 = Math.min(x + 1, w - 1);
				int sum = 0, n = 0;
				for (int yy = y0; yy <= y1; yy++) {
					for (int xx = x0; xx <= x1; xx++) {
						sum += src[yy * w + xx];
						n++;
					}
				}
				int v = src[y * w + x];
				int out = (int) Math.round(v + k * (v - sum / (double) n));
				dst[y * w + x] = (short) Math.max(0, Math.min(MAX_VALUE, out));
			}
		}
	}
}
