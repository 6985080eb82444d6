/*
 * Builds dense curves from control points given as one flat array of x, y, z triples, and returns
 * them in the same flat layout. createCatmullRom passes through every control point; createCubic
 * is a smoother uniform cubic B-spline that only touches the first and last point. Each span
 * between two neighbouring control points is cut into nParts steps.
 */
package sellemex.spline;

public class SplineFactory {

	private SplineFactory() {
	}

	/**
	 * Catmull-Rom curve through all control points. The end points are repeated as phantom
	 * neighbours, so n points with nParts steps give (n - 1) * nParts + 1 points. A single point
	 * is returned as it is, and nParts below 1 counts as 1.
	 * @param controlPoints x, y, z triples
	 * @param nParts steps between two control points
	 * @return x, y, z triples along the curve
	 */
	public static double[] createCatmullRom(double[] controlPoints, int nParts) {
		int n = controlPoints.length / 3;
		if (n < 2)
			return controlPoints.clone();
		if (nParts < 1)
			nParts = 1;
		double[] out = new double[((n - 1) * nParts + 1) * 3];
		int o = 0;
		for (int seg = 0; seg < n - 1; seg++) {
			int i0 = Math.max(seg - 1, 0), i1 = seg, i2 = seg + 1, i3 = Math.min(seg + 2, n - 1);
			for (int step = 0; step < nParts; step++) {
				double t = (double) step / nParts, t2 = t * t, t3 = t2 * t;
				for (int c = 0; c < 3; c++) {
					double p0 = controlPoints[i0 * 3 + c], p1 = controlPoints[i1 * 3 + c];
					double p2 = controlPoints[i2 * 3 + c], p3 = controlPoints[i3 * 3 + c];
					out[o++] = 0.5 * (2.0 * p1 + (p2 - p0) * t + (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * t2
							+ (3.0 * p1 - p0 - 3.0 * p2 + p3) * t3);
				}
			}
		}
		System.arraycopy(controlPoints, (n - 1) * 3, out, o, 3);
		return out;
	}

	/**
	 * Uniform cubic B-spline. The first and last control points are counted three times, so the
	 * curve starts and ends exactly on them; n points with nParts steps give (n + 1) * nParts + 1
	 * points. Fewer than two points are returned as they are.
	 * @param controlPoints x, y, z triples
	 * @param nParts steps for each span of the curve
	 * @return x, y, z triples along the curve
	 */
	public static double[] createCubic(double[] controlPoints, int nParts) {
		int n = controlPoints.length / 3;
		if (n < 2)
			return controlPoints.clone();
		if (nParts < 1)
			nParts = 1;
		int m = n + 4;	// control points with the ends tripled
		double[] cp = new double[m * 3];
		for (int i = 0; i < m; i++) {
			int src = Math.min(Math.max(i - 2, 0), n - 1);
			System.arraycopy(controlPoints, src * 3, cp, i * 3, 3);
		}
		int spans = m - 3;
		double[] out = new double[(spans * nParts + 1) * 3];
		int o = 0;
		for (int s = 0; s < spans; s++) {
			for (int step = 0; step < nParts; step++) {
				o = bspline(cp, s, (double) step / nParts, out, o);
			}
		}
		bspline(cp, spans - 1, 1.0, out, o);
		return out;
	}

	/** Writes the B-spline point at parameter t of the span starting at control point s. */
	private static int bspline(double[] cp, int s, double t, double[] out, int o) {
		double it = 1.0 - t;
		double b0 = it * it * it / 6.0;
		double b1 = (3.0 * t * t * t - 6.0 * t * t + 4.0) / 6.0;
		double b2 = (-3.0 * t * t * t + 3.0 * t * t + 3.0 * t + 1.0) / 6.0;
		double b3 = t * t * t / 6.0;
		for (int c = 0; c < 3; c++) {
			out[o++] = b0 * cp[s * 3 + c] + b1 * cp[(s + 1) * 3 + c] + b2 * cp[(s + 2) * 3 + c]
					+ b3 * cp[(s + 3) * 3 + c];
		}
		return o;
	}
}
