/*
 * Fits a panoramic curve to the dental arch seen in an axial maximum intensity projection:
 * the bright (teeth) pixels of each column give the arch position there, a least squares
 * polynomial y(x) through them gives the curve, and helpers cut, extend, thin out, smooth and
 * sort control point lists. positionAndRotate moves and turns template curves onto the arch.
 * The projection is addressed mip[x + y * sizeX] with x < sizeX (called height here, as the
 * callers name it) and y < sizeY (width).
 */
package torrotor.panoramic;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;

import javax.vecmath.Point2d;

public class PanoramicFit {

    private PanoramicFit() {
    }

    /** Distance of p from the line through a and b. */
    public static double Point2LineDist(Point a, Point b, Point p) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double len = Math.hypot(dx, dy);
        if (len == 0) {
            return p.distance(a);
        }
        return Math.abs(dy * p.x - dx * p.y + b.x * a.y - b.y * a.x) / len;
    }

    /**
     * The arch curve: for every column with enough pixels above the threshold their mean row,
     * then a polynomial of the given degree fitted through these and sampled at every column
     * between the first and the last of them.
     */
    public static LinkedList<Point> generateCurve(short[] mip, int height, int width, int threshold, int degree) {
        LinkedList<Point> curve = new LinkedList<Point>();
        if (mip == null || mip.length < height * width) {
            return curve;
        }
        ArrayList<double[]> samples = new ArrayList<double[]>();
        for (int x = 0; x < height; x++) {
            double sum = 0, weight = 0;
            for (int y = 0; y < width; y++) {
                int v = mip[x + y * height];
                if (v > threshold) {
                    sum += y * (double) (v - threshold);
                    weight += v - threshold;
                }
            }
            if (weight > 3 * threshold) {
                samples.add(new double[] { x, sum / weight, weight });
            }
        }
        if (samples.size() <= degree) {
            return curve;
        }
        double[] coef = polyFit(samples, degree);
        int x0 = (int) samples.get(0)[0], x1 = (int) samples.get(samples.size() - 1)[0];
        for (int x = x0; x <= x1; x++) {
            double y = 0;
            for (int k = degree; k >= 0; k--) {
                y = y * x + coef[k];
            }
            curve.add(new Point(x, (int) Math.round(y)));
        }
        return curve;
    }

    /** Weighted least squares polynomial coefficients, lowest order first. */
    private static double[] polyFit(ArrayList<double[]> samples, int degree) {
        int n = degree + 1;
        double[][] a = new double[n][n + 1];
        for (double[] s : samples) {
            double[] pow = new double[2 * n];
            pow[0] = 1;
            for (int k = 1; k < pow.length; k++) {
                pow[k] = pow[k - 1] * s[0];
            }
            for (int r = 0; r < n; r++) {
                for (int c = 0; c < n; c++) {
                    a[r][c] += s[2] * pow[r + c];
                }
                a[r][n] += s[2] * pow[r] * s[1];
            }
        }
        for (int col = 0; col < n; col++) {
            int piv = col;
            for (int r = col + 1; r < n; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[piv][col])) {
                    piv = r;
                }
            }
            double[] t = a[col];
            a[col] = a[piv];
            a[piv] = t;
            for (int r = 0; r < n; r++) {
                if (r != col && a[col][col] != 0) {
                    double f = a[r][col] / a[col][col];
                    for (int c = col; c <= n; c++) {
                        a[r][c] -= f * a[col][c];
                    }
                }
            }
        }
        double[] coef = new double[n];
        for (int r = 0; r < n; r++) {
            coef[r] = a[r][r] != 0 ? a[r][n] / a[r][r] : 0;
        }
        return coef;
    }

    /** The points inside the rectangle, as copies. */
    public static LinkedList<Point> cutControlPoints(LinkedList<Point> points, Rectangle bounds) {
        LinkedList<Point> out = new LinkedList<Point>();
        for (Point p : points) {
            if (bounds.contains(p)) {
                out.add(new Point(p));
            }
        }
        return out;
    }

    /** The points with y between 0 and height, as copies. */
    public static LinkedList<Point> cutControlPoints(LinkedList<Point> points, int height) {
        LinkedList<Point> out = new LinkedList<Point>();
        for (Point p : points) {
            if (p.y >= 0 && p.y < height) {
                out.add(new Point(p));
            }
        }
        return out;
    }

    /**
     * Continues both ends of the (x sorted) curve in the direction of their last segment until
     * they reach the rectangle border.
     */
    public static LinkedList<Point> extendControlPoints(LinkedList<Point> points, Rectangle bounds) {
        LinkedList<Point> out = new LinkedList<Point>(points);
        if (points.size() < 2) {
            return out;
        }
        Point a = extend(points.get(1), points.get(0), bounds);
        if (a != null) {
            out.addFirst(a);
        }
        Point b = extend(points.get(points.size() - 2), points.getLast(), bounds);
        if (b != null) {
            out.addLast(b);
        }
        return out;
    }

    /** The point where the ray from a through b leaves the rectangle, or null. */
    private static Point extend(Point a, Point b, Rectangle r) {
        double dx = b.x - a.x, dy = b.y - a.y;
        if (dx == 0 && dy == 0) {
            return null;
        }
        double t = Double.MAX_VALUE;
        if (dx > 0) {
            t = Math.min(t, (r.getMaxX() - 1 - b.x) / dx);
        } else if (dx < 0) {
            t = Math.min(t, (r.getMinX() - b.x) / dx);
        }
        if (dy > 0) {
            t = Math.min(t, (r.getMaxY() - 1 - b.y) / dy);
        } else if (dy < 0) {
            t = Math.min(t, (r.getMinY() - b.y) / dy);
        }
        if (t <= 0.5 || t == Double.MAX_VALUE) {
            return null;
        }
        return new Point((int) Math.round(b.x + t * dx), (int) Math.round(b.y + t * dy));
    }

    public static int getIndexMinY(LinkedList<Point> points) {
        int index = 0;
        for (int i = 1; i < points.size(); i++) {
            if (points.get(i).y < points.get(index).y) {
                index = i;
            }
        }
        return index;
    }

    public static Point getMinYPoint(LinkedList<Point> points) {
        return points.isEmpty() ? new Point() : new Point(points.get(getIndexMinY(points)));
    }

    /**
     * The estimated curve in the middle and the standard curve where the estimate ends: the
     * standard points left of the first and right of the last estimated point are added.
     */
    public static LinkedList<Point> mergeCurvePoints(LinkedList<Point> curve, LinkedList<Point> standard) {
        LinkedList<Point> merged = new LinkedList<Point>();
        if (curve.isEmpty()) {
            merged.addAll(standard);
            return merged;
        }
        LinkedList<Point> sorted = new LinkedList<Point>(curve);
        sortByX(sorted);
        int minX = sorted.getFirst().x, maxX = sorted.getLast().x;
        for (Point p : standard) {
            if (p.x < minX) {
                merged.add(new Point(p));
            }
        }
        merged.addAll(sorted);
        for (Point p : standard) {
            if (p.x > maxX) {
                merged.add(new Point(p));
            }
        }
        sortByX(merged);
        return merged;
    }

    public static void sortByX(LinkedList<Point> points) {
        points.sort(Comparator.comparingInt((Point p) -> p.x).thenComparingInt(p -> p.y));
    }

    /** Keeps the first point and then every point at least distance away from the last kept. */
    public static LinkedList<Point> sparseOut(LinkedList<Point> points, int distance) {
        LinkedList<Point> out = new LinkedList<Point>();
        for (Point p : points) {
            if (out.isEmpty() || out.getLast().distance(p) >= distance) {
                out.add(new Point(p));
            }
        }
        if (!points.isEmpty() && !out.getLast().equals(points.getLast())) {
            if (out.size() > 1 && out.getLast().distance(points.getLast()) < distance) {
                out.removeLast();
            }
            out.add(new Point(points.getLast()));
        }
        return out;
    }

    /** Smooths the points with a triangle window of the radius; the end points stay. */
    public static LinkedList<Point> triangleSmooth(LinkedList<Point> points, int radius) {
        LinkedList<Point> out = new LinkedList<Point>();
        int n = points.size();
        for (int i = 0; i < n; i++) {
            if (i == 0 || i == n - 1) {
                out.add(new Point(points.get(i)));
                continue;
            }
            double sx = 0, sy = 0, sw = 0;
            for (int k = -radius; k <= radius; k++) {
                int j = Math.max(0, Math.min(n - 1, i + k));
                double w = radius + 1 - Math.abs(k);
                sx += w * points.get(j).x;
                sy += w * points.get(j).y;
                sw += w;
            }
            out.add(new Point((int) Math.round(sx / sw), (int) Math.round(sy / sw)));
        }
        return out;
    }

    /**
     * Finds the template curve, shift and rotation whose contour runs along the brightest
     * pixels of the projection and returns that template's control points moved and turned
     * accordingly. Shifts are tried in steps of about 1 mm up to 15 mm, rotations up to 15
     * degrees in 2.5 degree steps, about the template's front point.
     */
    public static LinkedList<Point> positionAndRotate(short[] mip, int height, int width, LinkedList<Point>[] curves,
            ArrayList<Point2d>[] contours, double pixelSize) {
        LinkedList<Point> best = new LinkedList<Point>();
        if (mip == null || curves == null || contours == null) {
            return best;
        }
        int step = Math.max(1, (int) Math.round(1.0 / pixelSize));
        int range = 15 * step;
        double bestScore = -1;
        for (int c = 0; c < Math.min(curves.length, contours.length); c++) {
            if (curves[c] == null || curves[c].isEmpty() || contours[c] == null || contours[c].isEmpty()) {
                continue;
            }
            Point pivot = getMinYPoint(curves[c]);
            for (double deg = -15; deg <= 15; deg += 2.5) {
                double cos = Math.cos(Math.toRadians(deg)), sin = Math.sin(Math.toRadians(deg));
                for (int dy = -range; dy <= range; dy += step) {
                    for (int dx = -range; dx <= range; dx += step) {
                        double score = 0;
                        int n = 0;
                        for (int i = 0; i < contours[c].size(); i += 2) {
                            Point2d p = contours[c].get(i);
                            double rx = pivot.x + cos * (p.x - pivot.x) - sin * (p.y - pivot.y) + dx;
                            double ry = pivot.y + sin * (p.x - pivot.x) + cos * (p.y - pivot.y) + dy;
                            int x = (int) rx, y = (int) ry;
                            if (x >= 0 && y >= 0 && x < height && y < width) {
                                score += mip[x + y * height];
                                n++;
                            }
                        }
                        score = n > 0 ? score / n * Math.min(1.0, n / (0.8 * contours[c].size() / 2.0)) : 0;
                        if (score > bestScore) {
                            bestScore = score;
                            best = new LinkedList<Point>();
                            for (Point p : curves[c]) {
                                double rx = pivot.x + cos * (p.x - pivot.x) - sin * (p.y - pivot.y) + dx;
                                double ry = pivot.y + sin * (p.x - pivot.x) + cos * (p.y - pivot.y) + dy;
                                best.add(new Point((int) Math.round(rx), (int) Math.round(ry)));
                            }
                        }
                    }
                }
            }
        }
        return best;
    }
}
