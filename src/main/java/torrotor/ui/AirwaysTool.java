/*
 * Measures the airway along a path the user clicks on the sagittal slice, from the nose or mouth
 * down the pharynx. The clicked points become a smooth centre line (a cardinal spline sampled
 * every half voxel). For each point of the line the cross-section perpendicular to the line is
 * sampled and the air connected to the centre is counted, which gives the cross-section area in
 * square millimetres. The result is stored as an airway region (ROI type 17) of the annotation
 * model, or replaces the airway region given for a redo.
 */
package torrotor.ui;

import java.awt.Point;
import java.util.ArrayDeque;
import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.AnnotationModel;
import torrotor.panoramic.ROI3D;

import ralradex.tools.RxLogWriter;

public class AirwaysTool
{
	/** ROI type of an airway region. */
	public static final int ROI_TYPE_AIRWAY = 17;
	/** Largest distance from the centre line sampled for a cross-section, in millimetres. */
	private static final double MAX_RADIUS_MM = 30.0;

	private final CubeOrientation m_Orientation;
	private int m_Width, m_Height;
	/** Clicked points in volume voxels (x is the sagittal slice). */
	private final ArrayList<Point3d> m_CtrlPoints = new ArrayList<Point3d>();

	public AirwaysTool(CubeOrientation orientation)
	{
		m_Orientation = orientation;
	}

	public CubeOrientation getOrientation()
	{
		return m_Orientation;
	}

	/** Size of the sagittal slice the points are clicked on (volume y by z). */
	public void setDataDimensions(int width, int height)
	{
		m_Width = width;
		m_Height = height;
	}

	/**
	 * Adds a point clicked on the sagittal slice.
	 *
	 * @param p the point in slice pixels
	 * @param wDir -1 when the slice is shown mirrored horizontally
	 * @param hDir -1 when it is shown upside down
	 * @param slice the sagittal slice (volume x)
	 */
	public void addPoint(Point p, int wDir, int hDir, int slice)
	{
		double y = wDir < 0 ? m_Width - p.x : p.x;
		double z = hDir < 0 ? m_Height - p.y : p.y;
		m_CtrlPoints.add(new Point3d(slice, y, z));
	}

	/** Replaces the clicked points, e.g. with points of an airway line measured before. */
	public void setControlPoints(Point3d[] points)
	{
		m_CtrlPoints.clear();
		for (Point3d p : points)
			m_CtrlPoints.add(new Point3d(p));
	}

	/** At least two points are needed for a centre line. */
	public boolean canCalculateAirways()
	{
		return m_CtrlPoints.size() >= 2;
	}

	/** @return the clicked points in volume voxels */
	public Point3d[] getSliceControlPoints()
	{
		return m_CtrlPoints.toArray(new Point3d[0]);
	}

	/** The centre line through the clicked points, sampled every half voxel. */
	static Point3d[] createSpline(ArrayList<Point3d> ctrl)
	{
		ArrayList<Point3d> out = new ArrayList<Point3d>();
		int n = ctrl.size();
		for (int i = 0; i < n - 1; i++)
		{
			Point3d p0 = ctrl.get(Math.max(0, i - 1)), p1 = ctrl.get(i), p2 = ctrl.get(i + 1), p3 = ctrl.get(Math.min(n - 1, i + 2));
			int steps = Math.max(1, (int) Math.ceil(p1.distance(p2) * 2));
			for (int s = 0; s < steps; s++)
			{
				double t = (double) s / steps, t2 = t * t, t3 = t2 * t;
				double b0 = -0.5 * t3 + t2 - 0.5 * t, b1 = 1.5 * t3 - 2.5 * t2 + 1, b2 = -1.5 * t3 + 2 * t2 + 0.5 * t, b3 = 0.5 * t3 - 0.5 * t2;
				out.add(new Point3d(b0 * p0.x + b1 * p1.x + b2 * p2.x + b3 * p3.x, b0 * p0.y + b1 * p1.y + b2 * p2.y + b3 * p3.y,
						b0 * p0.z + b1 * p1.z + b2 * p2.z + b3 * p3.z));
			}
		}
		out.add(new Point3d(ctrl.get(n - 1)));
		return out.toArray(new Point3d[0]);
	}

	/**
	 * Area of the air connected to the centre in the plane through c perpendicular to the
	 * tangent, sampled on a half-voxel grid.
	 *
	 * @return the area in square voxels, 0 when the centre is not in air
	 */
	static double crossSectionArea(VoxelCube cube, Point3d c, Vector3d tangent, int airThreshold, double maxRadius)
	{
		Vector3d e1 = Math.abs(tangent.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
		Vector3d e2 = new Vector3d();
		e2.cross(tangent, e1);
		e2.normalize();
		e1.cross(e2, tangent);
		e1.normalize();
		short[][] data = cube.getData();
		int sx = cube.getSizeX(), sy = cube.getSizeY();
		int r = (int) (maxRadius * 2), size = 2 * r + 1;
		boolean[] seen = new boolean[size * size];
		ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
		queue.add(new int[] { r, r });
		seen[r * size + r] = true;
		int count = 0;
		while (!queue.isEmpty())
		{
			int[] q = queue.poll();
			double a = (q[0] - r) * 0.5, b = (q[1] - r) * 0.5;
			double v = StitchDialog.interpBIL(c.x + a * e1.x + b * e2.x, c.y + a * e1.y + b * e2.y, c.z + a * e1.z + b * e2.z, sx, sy, data);
			if (v < 0 || v >= airThreshold)
				continue;
			// Air reaching the border of the sampled square is open air outside the airway.
			if (q[0] == 0 || q[1] == 0 || q[0] == size - 1 || q[1] == size - 1)
				return 0;
			count++;
			int[][] next = { { q[0] + 1, q[1] }, { q[0] - 1, q[1] }, { q[0], q[1] + 1 }, { q[0], q[1] - 1 } };
			for (int[] nq : next)
				if (!seen[nq[1] * size + nq[0]])
				{
					seen[nq[1] * size + nq[0]] = true;
					queue.add(nq);
				}
		}
		return count * 0.25;
	}

	/**
	 * Computes the centre line and the cross-section areas and stores them as an airway region.
	 *
	 * @param redoROI the airway region to replace, or null for a new one
	 * @return false when the volume is missing, fewer than two points were given or no air was
	 *         found along the line
	 */
	public boolean calculateAirways(AnnotationModel am, ImageController imageController, ActionController controller, ROI3D redoROI)
	{
		VoxelCube cube = imageController.getVoxelCube(0);
		if (!canCalculateAirways() || cube == null || cube.getData() == null)
			return false;
		try
		{
			double ps = cube.getPixelSizeMM();
			long[] hist = new long[4096];
			for (short[] slice : cube.getData())
				for (short v : slice)
					hist[Math.max(0, Math.min(4095, v))]++;
			int airThreshold = FilterVolume.otsu3(hist)[0];
			Point3d[] line = createSpline(m_CtrlPoints);
			Point3d[] line2D = new Point3d[line.length];
			float[] areas = new float[line.length];
			boolean airFound = false;
			for (int i = 0; i < line.length; i++)
			{
				Vector3d t = new Vector3d();
				t.sub(line[Math.min(line.length - 1, i + 1)], line[Math.max(0, i - 1)]);
				if (t.length() == 0)
					t.set(0, 0, 1);
				t.normalize();
				double area = crossSectionArea(cube, line[i], t, airThreshold, MAX_RADIUS_MM / ps) * ps * ps;
				// An airway that narrows to nothing still counts; 99999.9 marks no measurement.
				areas[i] = area > 0 ? (float) area : 99999.9f;
				airFound |= area > 0;
				line2D[i] = new Point3d(line[i].y, line[i].z, 0);
			}
			if (!airFound)
				return false;
			ROI3D roi = redoROI;
			if (roi == null)
			{
				// A new region gets the box around the centre line on its sagittal slice.
				double minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
				for (Point3d p : line)
				{
					minY = Math.min(minY, p.y);
					maxY = Math.max(maxY, p.y);
					minZ = Math.min(minZ, p.z);
					maxZ = Math.max(maxZ, p.z);
				}
				int x = (int) Math.round(line[0].x);
				roi = am.createNew3DROI(ROI_TYPE_AIRWAY);
				roi.addSagittalPoint(x, (int) minY - 1, (int) minZ - 1, 1, 1, false);
				roi.addSagittalPoint(x, (int) maxY + 1, (int) maxZ + 1, 1, 1, false);
			}
			roi.setAirwaysData(line2D, line, line, areas);
			roi.setSeedPoint(new Point3d(line[line.length / 2]));
			if (redoROI != null)
				am.update3DROI(roi);
			else
				am.store3DROI();
			m_CtrlPoints.clear();
			controller.fireModelChanges();
			return true;
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("AirwaysTool: calculation failed", e);
			return false;
		}
	}
}
