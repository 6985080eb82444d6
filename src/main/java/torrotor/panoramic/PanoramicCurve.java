/*
 * A panoramic curve: a Catmull-Rom spline through control points on the axial plane (voxel
 * coordinates), resampled at one point per voxel. Parallel layers at the spline distance on both
 * sides of the middle one are the panoramic slices; each layer gives, per curve point, the point,
 * a point across the curve and a point above it, which is what the volume is sampled along.
 * The curve also keeps its panoramic settings (thickness, sections, sharpening ...) and the
 * autofocus results of its current layer.
 */
package torrotor.panoramic;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.vecmath.Point2d;

import torrotor.ui.CubeOrientation;

import sellemex.math.RxVector3;

public class PanoramicCurve {

	/** Number of layers (panoramic slices); the middle one runs through the control points. */
	private static final int SPLINE_COUNT = 101;

	private String m_Id;
	private boolean m_Standard;
	private double m_PixelSize;
	private CubeOrientation m_Orientation;

	private LinkedList<Point> m_CtrlPoints = new LinkedList<Point>();
	/** The middle layer sampled at one point per voxel. */
	private ArrayList<Point2d> m_Middle = new ArrayList<Point2d>();
	private HashMap<Integer, ArrayList<RxVector3[]>> m_SplineCache = new HashMap<Integer, ArrayList<RxVector3[]>>();

	private int m_CurrentSpline = SPLINE_COUNT / 2;
	private double m_Thickness = 1.0;
	private double m_SplineDistance = 0.5;
	private int m_CatmullDivision = 10;
	private double m_SectionDistance = 1.0;
	private double m_SectionWidth = 40.0;
	private boolean m_Sharpen = false;
	private boolean m_NoiseReduction = false;
	private boolean m_AutoLevels = false;
	private boolean m_MAPMode = false;

	private ArrayList<ArrayList<RxVector3[]>> m_AutofocusSlices = new ArrayList<ArrayList<RxVector3[]>>();
	private ArrayList<ArrayList<RxVector3[]>> m_AutofocusCurve = new ArrayList<ArrayList<RxVector3[]>>();
	private ArrayList<ArrayList<RxVector3[]>> m_AutofocusSurface = new ArrayList<ArrayList<RxVector3[]>>();
	private ArrayList<ArrayList<RxVector3[]>> m_AutofocusCurveRendRotated = new ArrayList<ArrayList<RxVector3[]>>();

	public PanoramicCurve(String id, boolean standard, double pixelSize, CubeOrientation orientation) {
		m_Id = id;
		m_Standard = standard;
		m_PixelSize = pixelSize > 0 ? pixelSize : 1.0;
		m_Orientation = orientation;
	}

	public String getId() {
		return m_Id;
	}

	public boolean isStandardSpline() {
		return m_Standard;
	}

	public void setAsStandard() {
		m_Standard = true;
	}

	public void setMAPMode(boolean mapMode) {
		m_MAPMode = mapMode;
	}

	// ---- the curve

	/** Builds the curve through the control points (at least two). */
	public void createPanoramicCurve(LinkedList<Point> ctrlPoints) {
		m_CtrlPoints = new LinkedList<Point>();
		for (Point p : ctrlPoints) {
			m_CtrlPoints.add(new Point(p));
		}
		m_Middle = resample(catmullRom(m_CtrlPoints, m_CatmullDivision), 1.0 / getPointsPerVoxel());
		cleanPrecalculatedCurves();
	}

	/** Drops the cached layers, e.g. after the volume was turned. */
	public void cleanPrecalculatedCurves() {
		m_SplineCache.clear();
	}

	/** Catmull-Rom spline through the points, with the end points doubled. */
	private static ArrayList<Point2d> catmullRom(LinkedList<Point> ctrl, int division) {
		ArrayList<Point2d> out = new ArrayList<Point2d>();
		int n = ctrl.size();
		if (n == 0) {
			return out;
		}
		if (n == 1) {
			out.add(new Point2d(ctrl.get(0).x, ctrl.get(0).y));
			return out;
		}
		int div = Math.max(1, division);
		for (int i = 0; i < n - 1; i++) {
			Point p0 = ctrl.get(Math.max(0, i - 1)), p1 = ctrl.get(i), p2 = ctrl.get(i + 1), p3 = ctrl.get(Math.min(n - 1, i + 2));
			for (int s = 0; s < div; s++) {
				double t = (double) s / div, t2 = t * t, t3 = t2 * t;
				double x = 0.5 * (2 * p1.x + (-p0.x + p2.x) * t + (2 * p0.x - 5 * p1.x + 4 * p2.x - p3.x) * t2 + (-p0.x + 3 * p1.x - 3 * p2.x + p3.x) * t3);
				double y = 0.5 * (2 * p1.y + (-p0.y + p2.y) * t + (2 * p0.y - 5 * p1.y + 4 * p2.y - p3.y) * t2 + (-p0.y + 3 * p1.y - 3 * p2.y + p3.y) * t3);
				out.add(new Point2d(x, y));
			}
		}
		out.add(new Point2d(ctrl.getLast().x, ctrl.getLast().y));
		return out;
	}

	/** The polyline resampled at equal arc length steps. */
	private static ArrayList<Point2d> resample(ArrayList<Point2d> line, double step) {
		ArrayList<Point2d> out = new ArrayList<Point2d>();
		if (line.isEmpty()) {
			return out;
		}
		out.add(new Point2d(line.get(0)));
		double carry = 0;
		for (int i = 1; i < line.size(); i++) {
			Point2d a = line.get(i - 1), b = line.get(i);
			double len = a.distance(b);
			double pos = step - carry;
			while (pos <= len) {
				double f = pos / len;
				out.add(new Point2d(a.x + f * (b.x - a.x), a.y + f * (b.y - a.y)));
				pos += step;
			}
			carry = len - (pos - step);
		}
		return out;
	}

	/** Unit normal of the polyline at point i, pointing to the left of the running direction. */
	private static double[] normal(ArrayList<Point2d> line, int i) {
		Point2d a = line.get(Math.max(0, i - 1)), b = line.get(Math.min(line.size() - 1, i + 1));
		double dx = b.x - a.x, dy = b.y - a.y, len = Math.hypot(dx, dy);
		return len > 0 ? new double[] { -dy / len, dx / len } : new double[] { 0, 0 };
	}

	/** Depth of a layer from the middle one, in voxels. */
	private double layerDepth(int slice) {
		return (slice - SPLINE_COUNT / 2) * m_SplineDistance / m_PixelSize;
	}

	/**
	 * The points of a layer, moved a further depth (in voxels) across the curve and resampled at
	 * one point per voxel.
	 */
	public Point2d[] calculateContourPoints(int slice, double depth) {
		double d = layerDepth(slice) + depth;
		ArrayList<Point2d> moved = new ArrayList<Point2d>(m_Middle.size());
		for (int i = 0; i < m_Middle.size(); i++) {
			double[] n = normal(m_Middle, i);
			Point2d p = m_Middle.get(i);
			moved.add(new Point2d(p.x + n[0] * d, p.y + n[1] * d));
		}
		ArrayList<Point2d> out = d == 0 ? moved : resample(moved, 1.0 / getPointsPerVoxel());
		return out.toArray(new Point2d[0]);
	}

	public ArrayList<Point2d> getSplinePoints(int index) {
		ArrayList<Point2d> list = new ArrayList<Point2d>();
		for (Point2d p : calculateContourPoints(index, 0)) {
			list.add(p);
		}
		return list;
	}

	/** The current layer. */
	public Point2d[] getContourPoints() {
		return calculateContourPoints(m_CurrentSpline, 0);
	}

	public int getPanoramicWidth(int slice) {
		return getVec3Spline(slice).size();
	}

	/** Curve points per voxel of the volume. */
	public int getPointsPerVoxel() {
		return 1;
	}

	/** Per curve point (but the last) the point, a point across the curve and a point above. */
	private static ArrayList<RxVector3[]> toVec3(Point2d[] points) {
		ArrayList<RxVector3[]> spline = new ArrayList<RxVector3[]>();
		for (int j = 1; j < points.length; j++) {
			Point2d a = points[j - 1], b = points[j];
			spline.add(new RxVector3[] { new RxVector3(a.x, a.y, 0.0), new RxVector3(a.x - (b.y - a.y), a.y + (b.x - a.x), 0.0),
					new RxVector3(a.x, a.y, 1.0) });
		}
		return spline;
	}

	private static ArrayList<RxVector3[]> copy(ArrayList<RxVector3[]> list) {
		ArrayList<RxVector3[]> out = new ArrayList<RxVector3[]>(list.size());
		for (RxVector3[] v : list) {
			out.add(new RxVector3[] { new RxVector3(v[0]), new RxVector3(v[1]), new RxVector3(v[2]) });
		}
		return out;
	}

	/**
	 * The sampling triples of a layer.
	 *
	 * @param cached keep the result for later calls
	 * @param rotate turn the points with the panoramic orientation
	 */
	public ArrayList<RxVector3[]> getVec3Spline(int slice, boolean cached, boolean rotate) {
		ArrayList<RxVector3[]> spline = m_SplineCache.get(slice);
		if (spline == null) {
			spline = toVec3(calculateContourPoints(slice, 0));
			if (cached) {
				m_SplineCache.put(slice, spline);
			}
		}
		spline = copy(spline);
		if (rotate && m_Orientation != null) {
			spline = m_Orientation.getRotationMatrix().rotateVecPoints(spline);
		}
		return spline;
	}

	public ArrayList<RxVector3[]> getVec3Spline(int slice) {
		return getVec3Spline(slice, false, false);
	}

	/** The current layer. */
	public ArrayList<RxVector3[]> getVec3Spline() {
		return getVec3Spline(m_CurrentSpline, true, false);
	}

	public ArrayList<RxVector3[]> getMiddleVec3Spline() {
		return getVec3Spline(SPLINE_COUNT / 2, true, false);
	}

	/**
	 * count layers around the given one, one spline distance apart, for autofocus.
	 */
	public ArrayList<ArrayList<RxVector3[]>> getVec3Splines3D(int slice, int count) {
		ArrayList<ArrayList<RxVector3[]>> splines = new ArrayList<ArrayList<RxVector3[]>>();
		double distance = m_SplineDistance / m_PixelSize;
		for (int i = 0; i < count; i++) {
			splines.add(toVec3(calculateContourPoints(slice, (i - count / 2) * distance)));
		}
		return splines;
	}

	public LinkedList<Point> getCtrlPoints() {
		LinkedList<Point> list = new LinkedList<Point>();
		for (Point p : m_CtrlPoints) {
			list.add(new Point(p));
		}
		return list;
	}

	public LinkedList<Point> getMiddleCtrlPoints() {
		return getCtrlPoints();
	}

	/** The control points moved to the given layer. */
	public LinkedList<Point> getCtrlPoints(int ind) {
		LinkedList<Point> list = new LinkedList<Point>();
		double d = layerDepth(ind);
		int n = m_CtrlPoints.size();
		for (int i = 0; i < n; i++) {
			Point a = m_CtrlPoints.get(Math.max(0, i - 1)), b = m_CtrlPoints.get(Math.min(n - 1, i + 1)), p = m_CtrlPoints.get(i);
			double dx = b.x - a.x, dy = b.y - a.y, len = Math.hypot(dx, dy);
			double nx = len > 0 ? -dy / len : 0, ny = len > 0 ? dx / len : 0;
			list.add(new Point((int) Math.round(p.x + nx * d), (int) Math.round(p.y + ny * d)));
		}
		return list;
	}

	// ---- layers and settings

	public int getSplineCount() {
		return SPLINE_COUNT;
	}

	public int getCurrentSplineIndex() {
		return m_CurrentSpline;
	}

	/** @return true when the current layer changed */
	public boolean setSpline(int index) {
		int old = m_CurrentSpline;
		m_CurrentSpline = Math.max(0, Math.min(SPLINE_COUNT - 1, index));
		return old != m_CurrentSpline;
	}

	public double getSplineDistance() {
		return m_SplineDistance;
	}

	public void setSplineDistance(double distance) {
		if (distance > 0) {
			m_SplineDistance = distance;
			cleanPrecalculatedCurves();
		}
	}

	public int getCatmullDivision() {
		return m_CatmullDivision;
	}

	public void setCatmullDivision(int division) {
		m_CatmullDivision = Math.max(1, division);
	}

	public double getThickness() {
		return m_Thickness;
	}

	public void setThickness(double thickness) {
		m_Thickness = thickness;
	}

	public void setSectionParameters(double distance, double width) {
		m_SectionDistance = distance;
		m_SectionWidth = width;
	}

	public double getSectionDistance() {
		return m_SectionDistance;
	}

	public double getSectionWidth() {
		return m_SectionWidth;
	}

	public boolean getSharpen() {
		return m_Sharpen;
	}

	public void setSharpen(boolean sharpen) {
		m_Sharpen = sharpen;
	}

	public boolean getNoiseReduction() {
		return m_NoiseReduction;
	}

	public void setNoiseReduction(boolean noiseReduction) {
		m_NoiseReduction = noiseReduction;
	}

	public boolean getAutoLevels() {
		return m_AutoLevels;
	}

	public void setAutoLevels(boolean autoLevels) {
		m_AutoLevels = autoLevels;
	}

	// ---- autofocus results

	public ArrayList<ArrayList<RxVector3[]>> getPanoramicAutofocusSlices() {
		return m_AutofocusSlices;
	}

	public void setPanoramicAutofocusSlices(ArrayList<ArrayList<RxVector3[]>> slices) {
		m_AutofocusSlices = slices;
	}

	public ArrayList<ArrayList<RxVector3[]>> getPanoramicAutofocusCurve() {
		return m_AutofocusCurve;
	}

	public void setPanoramicAutofocusCurve(ArrayList<ArrayList<RxVector3[]>> curve) {
		m_AutofocusCurve = curve;
	}

	public ArrayList<ArrayList<RxVector3[]>> getPanoramicAutofocusSurface() {
		return m_AutofocusSurface;
	}

	public void setPanoramicAutofocusSurface(ArrayList<ArrayList<RxVector3[]>> surface) {
		m_AutofocusSurface = surface;
	}

	public ArrayList<ArrayList<RxVector3[]>> getPanoramicAutofocusCurveRendRotated() {
		return m_AutofocusCurveRendRotated;
	}

	public void setPanoramicAutofocusCurveRendRotated(ArrayList<ArrayList<RxVector3[]>> curve) {
		m_AutofocusCurveRendRotated = curve;
	}
}
