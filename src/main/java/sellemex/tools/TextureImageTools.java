/*
 * Filters for slice and texture images held as 16-bit sample arrays.
 */
package sellemex.tools;

public class TextureImageTools {

	private TextureImageTools() {
	}

	/**
	 * Edge preserving noise filter: each sample becomes the mean of the samples within radius
	 * whose value differs from it by less than threshold.
	 * @param src samples (unsigned), width x height
	 * @param dest receives the filtered samples
	 * @param iterations how often the filter is applied
	 */
	public static void noiseFilterShort(short[] src, short[] dest, int width, int height, int threshold, int radius,
			int iterations) {
		short[] in = src.clone();
		for (int it = 0; it < Math.max(1, iterations); it++) {
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int c = in[y * width + x] & 0xffff;
					long sum = 0;
					int n = 0;
					for (int yy = Math.max(0, y - radius); yy <= Math.min(height - 1, y + radius); yy++) {
						for (int xx = Math.max(0, x - radius); xx <= Math.min(width - 1, x + radius); xx++) {
							int v = in[yy * width + xx] & 0xffff;
							if (Math.abs(v - c) < threshold) {
								sum += v;
								n++;
							}
						}
					}
					dest[y * width + x] = (short) (n > 0 ? sum / n : c);
				}
			}
			if (it + 1 < iterations)
				System.arraycopy(dest, 0, in, 0, in.length);
		}
	}
}
