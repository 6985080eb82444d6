/*
 * Window helpers on an axial projection (addressed img[x + y * sizeX]) used to score fitted
 * panoramic curves: the mean grey value of a window and the values of a square window.
 */
package torrotor.panoramic;

public class PanoramicSmartPan {

	private PanoramicSmartPan() {
	}

	/**
	 * Mean of the window of the given size centred at (x, y); pixels outside the image are left
	 * out, and an empty window gives 0.
	 */
	public static double getMean(short[] img, int sizeX, int sizeY, int y, int x, int wWidth, int wHeight) {
		double sum = 0;
		int n = 0;
		for (int dy = -wHeight / 2; dy <= wHeight / 2; dy++) {
			for (int dx = -wWidth / 2; dx <= wWidth / 2; dx++) {
				int px = x + dx, py = y + dy;
				if (px >= 0 && py >= 0 && px < sizeX && py < sizeY) {
					sum += img[px + py * sizeX];
					n++;
				}
			}
		}
		return n > 0 ? sum / n : 0;
	}

	/**
	 * Copies the (w + 1) x (w + 1) window centred at (x, y) into out, row by row; pixels outside
	 * the image stay as they are in out.
	 */
	public static void getNeighboursSquare(short[] img, short[] out, int x, int y, int w, int sizeY, int sizeX) {
		int i = 0;
		for (int dy = -w / 2; dy <= w - w / 2; dy++) {
			for (int dx = -w / 2; dx <= w - w / 2; dx++, i++) {
				int px = x + dx, py = y + dy;
				if (i < out.length && px >= 0 && py >= 0 && px < sizeX && py < sizeY) {
					out[i] = img[px + py * sizeX];
				}
			}
		}
	}
}
