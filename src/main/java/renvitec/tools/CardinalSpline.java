/*
 * Cardinal spline through 3D control points. cardinalSpline turns the control points into the
 * points of the equivalent cubic Bezier segments (each segment: start, two handles, end; the
 * tension scales the handles); createContour samples those segments into a polyline.
 */
package renvitec.tools;

import javax.vecmath.Point3d;

public class CardinalSpline {

	private CardinalSpline() {
	}

	/**
	 * @param controlPoints x,y,z of each control point, one after the other
	 * @param tension       0 gives straight lines, 1 the Catmull-Rom curve
	 * @param closed        whether the curve runs from the last point back to the first
	 * @return the Bezier points: 3 per segment plus the end point of the last segment
	 */
	public static Point3d[] cardinalSpline(double[] controlPoints, double tension, boolean closed) {
		int n = controlPoints.length / 3;
		if (n < 2) {
			return n == 1 ? new Point3d[] { point(controlPoints, 0) } : new Point3d[0];
		}
		int segments = closed ? n : n - 1;
		Point3d[] bezier = new Point3d[3 * segments + 1];
		double k = tension / 3.0;
		for (int s = 0; s < segments; s++) {
			Point3d p1 = point(controlPoints, s);
			Point3d p2 = point(controlPoints, (s + 1) % n);
			// Neighbours outside an open curve are its end points themselves.
			Point3d p0 = point(controlPoints, closed ? (s - 1 + n) % n : Math.max(s - 1, 0));
			Point3d p3 = point(controlPoints, closed ? (s + 2) % n : Math.min(s + 2, n - 1));
			bezier[3 * s] = p1;
			bezier[3 * s + 1] = new Point3d(p1.x + k * (p2.x - p0.x), p1.y + k * (p2.y - p0.y), p1.z + k * (p2.z - p0.z));
			bezier[3 * s + 2] = new Point3d(p2.x - k * (p3.x - p1.x), p2.y - k * (p3.y - p1.y), p2.z - k * (p3.z - p1.z));
		}
		bezier[3 * segments] = closed ? new Point3d(bezier[0]) : point(controlPoints, n - 1);
		return bezier;
	}

	/**
	 * Samples the Bezier segments made by cardinalSpline.
	 * @param step   step of the curve parameter within each segment (0.1 gives 10 points a segment)
	 * @param closed whether the curve is closed; then the end point, equal to the first, is left out
	 * @return the points along the curve
	 */
	public static Point3d[] createContour(Point3d[] bezier, double step, boolean closed) {
		if (bezier.length < 4) {
			return bezier.clone();
		}
		int segments = (bezier.length - 1) / 3;
		int perSegment = Math.max(1, (int) Math.round(1.0 / step));
		int count = segments * perSegment + (closed ? 0 : 1);
		Point3d[] contour = new Point3d[count];
		int i = 0;
		for (int s = 0; s < segments; s++) {
			Point3d a = bezier[3 * s], b = bezier[3 * s + 1], c = bezier[3 * s + 2], d = bezier[3 * s + 3];
			for (int j = 0; j < perSegment; j++) {
				double t = (double) j / perSegment;
				double u = 1.0 - t;
				double w0 = u * u * u, w1 = 3 * u * u * t, w2 = 3 * u * t * t, w3 = t * t * t;
				contour[i++] = new Point3d(w0 * a.x + w1 * b.x + w2 * c.x + w3 * d.x, w0 * a.y + w1 * b.y + w2 * c.y + w3 * d.y,
						w0 * a.z + w1 * b.z + w2 * c.z + w3 * d.z);
			}
		}
		if (!closed) {
			contour[i] = new Point3d(bezier[bezier.length - 1]);
		}
		return contour;
	}

	private static Point3d point(double[] p, int i) {
		return new Point3d(p[3 * i], p[3 * i + 1], p[3 * i + 2]);
	}
}
