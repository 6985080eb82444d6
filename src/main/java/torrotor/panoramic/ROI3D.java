/*
 * A 3D region of interest of the explorer. Type 9 is a box and type 10 a sphere, drawn by
 * dragging on a sagittal, coronal or axial slice; types 16 (grown region) and 17 (airway) stand
 * for a region that is grown from a seed point inside the box. An airway region also carries its
 * centre line and the cross-section areas along it.
 */
package torrotor.panoramic;

import java.awt.Point;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;

import sellemex.types_3d.Model2D;

public class ROI3D implements Model2D {

	private int m_Id;
	private int m_Type;
	private int m_AnnotationNumber = -1;
	private int m_SizeX, m_SizeY, m_SizeZ;
	/** The two corners of the drawn box (the centre and a surface point for a sphere). */
	private Point3d m_P0;
	private Point3d m_P1;
	private Point3d m_SeedPoint;
	private boolean m_Activated = false;
	private Point m_PrevPnt;
	private Matrix3d m_RotationToImage = new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1);
	private double m_Mean = Double.NaN;
	private double m_StdDev = Double.NaN;

	private Point3d[] m_AirwaysSpline = new Point3d[0];
	private Point3d[] m_AirwaysSpline3D = new Point3d[0];
	private Point3d[] m_AirwaysCSSpline = new Point3d[0];
	private float[] m_AirwaysAreas = new float[0];
	private int m_AirwaysFocus = -1;

	public ROI3D(int id, int type, int sizeX, int sizeY, int sizeZ) {
		m_Id = id;
		m_Type = type;
		m_SizeX = sizeX;
		m_SizeY = sizeY;
		m_SizeZ = sizeZ;
	}

	// ---- drawing

	public void addSagittalPoint(int x, int y, int z, int wDir, int hDir, boolean square) {
		addPoint(x, wDir < 0 ? m_SizeY - y : y, hDir < 0 ? m_SizeZ - z : z, 0, square);
	}

	public void addCoronalPoint(int x, int y, int z, int wDir, int hDir, boolean square) {
		addPoint(wDir < 0 ? m_SizeX - x : x, y, hDir < 0 ? m_SizeZ - z : z, 1, square);
	}

	public void addAxialPoint(int x, int y, int z, int wDir, int hDir, boolean square) {
		addPoint(wDir < 0 ? m_SizeX - x : x, hDir < 0 ? m_SizeY - y : y, z, 2, square);
	}

	/**
	 * The first point anchors the region; later points set the opposite in-plane corner. The
	 * extent along the view normal follows the smaller in-plane extent, centred on the slice.
	 * With square set both in-plane extents take the larger one.
	 */
	private void addPoint(double x, double y, double z, int normalAxis, boolean square) {
		Point3d p = new Point3d(x, y, z);
		if (m_P0 == null) {
			m_P0 = p;
			return;
		}
		double[] a = new double[3], b = new double[3];
		m_P0.get(a);
		p.get(b);
		int u = normalAxis == 0 ? 1 : 0, v = normalAxis == 2 ? 1 : 2;
		double du = b[u] - a[u], dv = b[v] - a[v];
		if (square) {
			double m = Math.max(Math.abs(du), Math.abs(dv));
			du = Math.signum(du) * m;
			dv = Math.signum(dv) * m;
			b[u] = a[u] + du;
			b[v] = a[v] + dv;
		}
		double depth = Math.min(Math.abs(du), Math.abs(dv));
		if (m_Type == 10) {
			m_P1 = new Point3d(b);
			return;
		}
		double slice = a[normalAxis];
		a[normalAxis] = slice - depth / 2;
		b[normalAxis] = slice + depth / 2;
		m_P0 = new Point3d(a);
		m_P1 = new Point3d(b);
	}

	public boolean done() {
		return m_P0 != null && m_P1 != null && m_P0.distance(m_P1) > 0;
	}

	public boolean regionROI() {
		return m_Type == 16 || m_Type == 17;
	}

	public void setSeedPoint(Point3d seed) {
		m_SeedPoint = new Point3d(seed);
	}

	public Point3d getSeedPoint() {
		return m_SeedPoint;
	}

	// ---- geometry

	public Point3d getMin() {
		return new Point3d(Math.min(m_P0.x, m_P1.x), Math.min(m_P0.y, m_P1.y), Math.min(m_P0.z, m_P1.z));
	}

	public Point3d getMax() {
		return new Point3d(Math.max(m_P0.x, m_P1.x), Math.max(m_P0.y, m_P1.y), Math.max(m_P0.z, m_P1.z));
	}

	public double getRadius() {
		return done() ? m_P0.distance(m_P1) : 0;
	}

	/** True when the voxel position lies inside the box or sphere. */
	public boolean contains(double x, double y, double z) {
		if (!done()) {
			return false;
		}
		if (m_Type == 10) {
			return m_P0.distance(new Point3d(x, y, z)) <= getRadius();
		}
		Point3d min = getMin(), max = getMax();
		return x >= min.x && x <= max.x && y >= min.y && y <= max.y && z >= min.z && z <= max.z;
	}

	/** The eight box corners (the bounding box of a sphere); bottom four first. */
	public Point3d[] getCtrlPoints() {
		if (!done()) {
			return null;
		}
		Point3d min = getMin(), max = getMax();
		if (m_Type == 10) {
			double r = getRadius();
			min = new Point3d(m_P0.x - r, m_P0.y - r, m_P0.z - r);
			max = new Point3d(m_P0.x + r, m_P0.y + r, m_P0.z + r);
		}
		return new Point3d[] { new Point3d(min.x, min.y, min.z), new Point3d(max.x, min.y, min.z), new Point3d(max.x, max.y, min.z),
				new Point3d(min.x, max.y, min.z), new Point3d(min.x, min.y, max.z), new Point3d(max.x, min.y, max.z),
				new Point3d(max.x, max.y, max.z), new Point3d(min.x, max.y, max.z) };
	}

	public boolean sagittalContains(Point p, double scale, int wDir, int hDir, int slice, boolean inSlice) {
		return planeContains(slice, 0, wDir < 0 ? m_SizeY - p.x / scale : p.x / scale, hDir < 0 ? m_SizeZ - p.y / scale : p.y / scale, inSlice);
	}

	public boolean coronalContains(Point p, double scale, int wDir, int hDir, int slice, boolean inSlice) {
		return planeContains(slice, 1, wDir < 0 ? m_SizeX - p.x / scale : p.x / scale, hDir < 0 ? m_SizeZ - p.y / scale : p.y / scale, inSlice);
	}

	public boolean axialContains(Point p, double scale, int wDir, int hDir, int slice, boolean inSlice) {
		return planeContains(slice, 2, wDir < 0 ? m_SizeX - p.x / scale : p.x / scale, hDir < 0 ? m_SizeY - p.y / scale : p.y / scale, inSlice);
	}

	/**
	 * In-plane hit test; with inSlice the slice must also cut the region.
	 */
	private boolean planeContains(int slice, int normalAxis, double u, double v, boolean inSlice) {
		if (!done()) {
			return false;
		}
		double[] c = new double[3];
		Point3d min = getMin(), max = getMax();
		double[] lo = new double[3], hi = new double[3];
		min.get(lo);
		max.get(hi);
		int ua = normalAxis == 0 ? 1 : 0, va = normalAxis == 2 ? 1 : 2;
		if (inSlice && m_Type != 10 && (slice < lo[normalAxis] || slice > hi[normalAxis])) {
			return false;
		}
		if (m_Type == 10) {
			m_P0.get(c);
			if (inSlice) {
				c[normalAxis] = slice;
			}
			c[ua] = u;
			c[va] = v;
			return contains(c[0], c[1], c[2]);
		}
		return u >= lo[ua] && u <= hi[ua] && v >= lo[va] && v <= hi[va];
	}

	public void sagittalMove(Point p) {
		moveInPlane(p, 1, 2);
	}

	public void coronalMove(Point p) {
		moveInPlane(p, 0, 2);
	}

	public void axialMove(Point p) {
		moveInPlane(p, 0, 1);
	}

	/** Drags the region by the step since the previous drag position. */
	private void moveInPlane(Point p, int ua, int va) {
		if (m_PrevPnt != null && done()) {
			double[] d = new double[3];
			d[ua] = p.x - m_PrevPnt.x;
			d[va] = p.y - m_PrevPnt.y;
			m_P0.add(new Point3d(d));
			m_P1.add(new Point3d(d));
		}
		m_PrevPnt = new Point(p);
	}

	public Matrix3d getRotationMatrixFromROIToImage() {
		return new Matrix3d(m_RotationToImage);
	}

	// ---- statistics and airway data

	public void setHUStatistics(double mean, double stdDev) {
		m_Mean = mean;
		m_StdDev = stdDev;
	}

	public double getMean() {
		return m_Mean;
	}

	public double getStdDev() {
		return m_StdDev;
	}

	/**
	 * Stores the airway's centre line (on the slice and in 3D), its cross-section line and the
	 * cross-section areas along it.
	 */
	public void setAirwaysData(Point3d[] spline, Point3d[] spline3D, Point3d[] csSpline, float[] areas) {
		m_AirwaysSpline = spline;
		m_AirwaysSpline3D = spline3D;
		m_AirwaysCSSpline = csSpline;
		m_AirwaysAreas = areas;
	}

	public Point3d[] getAirwaysHiResSpline() {
		return m_AirwaysSpline;
	}

	public Point3d[] getAirwaysHiResSpline3D() {
		return m_AirwaysSpline3D;
	}

	public Point3d[] getAirwaysHiResCSSpline() {
		return m_AirwaysCSSpline;
	}

	public float[] getAirwaysAreas() {
		return m_AirwaysAreas;
	}

	public int getFocusPositionOnAirwaysSpline() {
		return m_AirwaysFocus;
	}

	public void setFocusPositionOnAirwaysSpline(int pos) {
		m_AirwaysFocus = pos;
	}

	// ---- Model2D

	@Override
	public int getId() {
		return m_Id;
	}

	@Override
	public int getType() {
		return m_Type;
	}

	@Override
	public int getAnnotationNumber() {
		return m_AnnotationNumber;
	}

	public void setAnnotationNumber(int number) {
		m_AnnotationNumber = number;
	}

	@Override
	public boolean isROI3D() {
		return true;
	}

	@Override
	public boolean viewType() {
		return false;
	}

	@Override
	public void setActivated(boolean mode) {
		m_Activated = mode;
		if (!mode) {
			m_PrevPnt = null;
		}
	}

	public boolean activated() {
		return m_Activated;
	}
}
