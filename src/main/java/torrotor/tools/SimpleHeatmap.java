/*
 * A blue-cyan-green-yellow-red colour scale for showing distances on surfaces.
 */
package torrotor.tools;

import javax.vecmath.Color3f;

public class SimpleHeatmap {

	private SimpleHeatmap() {
	}

	/** @return size colours from blue (index 0) over cyan, green and yellow to red (last) */
	public static Color3f[] getHeatmap(int size) {
		Color3f[] colors = new Color3f[size];
		for (int i = 0; i < size; i++) {
			float t = (size > 1) ? i / (float) (size - 1) : 0f;
			float r = clamp(4f * t - 2f);
			float g = (t < 0.25f) ? 4f * t : (t > 0.75f ? clamp(4f - 4f * t) : 1f);
			float b = clamp(2f - 4f * t);
			colors[i] = new Color3f(r, g, b);
		}
		return colors;
	}

	private static float clamp(float v) {
		return Math.max(0f, Math.min(1f, v));
	}
}
