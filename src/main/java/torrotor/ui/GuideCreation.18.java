/*
 * Builds spherical value kernels and stamps them into voxel volumes, and raises or lowers volume
 * values at sub-voxel points using trilinear interpolation. Every volume is indexed [z][y * xsize
 * + x], so the shared xsize, ysize and zsize fields must describe the array passed in. initLookUp
 * must fill lookup3 before addBallHere, and initLookUp2 must fill lookup32 before addBallHere2;
 * addBallHere3 builds and caches its own table. Stamps either add into an int sum array while
 * counting hits in a parallel array, or keep the per-voxel maximum in a short volume.
 */
package torrotor.ui;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.media.j3d.Appearance;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import belsatec.implant.ModelChangeListener;
import ralradex.tools.RxLogWriter;

public class GuideCreation implements IDrawListener, ModelChangeListener,
		EventHandler<KeyEvent> {
	/**
	 * Volume dimensions in voxels; they bound every loop and give the row stride xsize, so they
	 * must be set before any stamping or point method runs.
	 */
	int xsize, ysize, zsize;

	/**
	 * Works in 2D against the line through p_a_2d with direction v_n_2d and returns a value in [0,
	 * pi]; v_n_2d is expected to be unit length, since its length scales the first atan2 argument.
	 */
	private double getAngleForCollarPoint(double xd, double yd,
			Point2d p_a_2d, Vector2d v_n_2d, double[] a_minus_p_dot_n_2d) {
		Vector2d v_p_2d = new Vector2d(xd, yd);
		Vector2d distance_point_2d = new Vector2d(p_a_2d);
		distance_point_2d.sub(v_p_2d);
		// Output parameter: the signed projection of (a - p) on the direction is handed back to
		// the caller in slot 0.
		a_minus_p_dot_n_2d[0] = distance_point_2d.dot(v_n_2d);
		Vector2d v_t_2d = new Vector2d(v_n_2d);
		v_t_2d.scale(a_minus_p_dot_n_2d[0]);
		// Removing the projected part leaves the perpendicular offset from the point to the line.
		distance_point_2d.sub(v_t_2d);
		double distance_from_line = distance_point_2d.length();

		Point2d line_point_1 = new Point2d(p_a_2d);
		Point2d line_point_2 = new Point2d(line_point_1.x + v_n_2d.x,
				line_point_1.y + v_n_2d.y);
		Point2d check_point = new Point2d(xd, yd);

		// Sign of the 2D cross product of the direction with (p - a) selects the side of the line.
		boolean isleft = ((line_point_2.x - line_point_1.x)
				* (check_point.y - line_point_1.y) - (line_point_2.y - line_point_1.y)
				* (check_point.x - line_point_1.x)) > 0;

		// Example: a=(0,0), n=(1,0), p=(3,4) gives projection -3, distance 4 and left side true,
		// so atan2(3, -4) is about 2.498.
		return Math.atan2(v_t_2d.length(), isleft ? -distance_from_line
				: distance_from_line);
	}

	/**
	 * Same as the full overload with a floor of 0.
	 */
	private void removePoint(double dx, double dy, double dz, short vol[][],
			double weight) {
		removePoint(dx, dy, dz, vol, 0, weight);
	}

	/**
	 * Lowers the interpolated value at (dx, dy, dz) toward floor by weight times its excess,
	 * splitting the drop over the eight surrounding voxels in proportion to their trilinear
	 * weights.
	 */
	private void removePoint(double dx, double dy, double dz, short vol[][],
			double floor, double weight) 
	{
		int zsm1 = zsize - 1;
		int ysm1 = ysize - 1;
		int xsm1 = xsize - 1;

		int ix = (int) dx;
		int iy = (int) dy;
		int iz = (int) dz;

		// Points outside the volume are ignored; the last index in each axis is accepted, and its
		// neighbours are clamped below.
		if ((iz < 0) || (iz >= ((int) zsize)) || (iy < 0)
				|| (iy >= ((int) ysize)) || (ix < 0) || (ix >= ((int) xsize))) {
			return;
		}

		double xd = (double) (dx - ix);
		double yd = (double) (dy - iy);
		double zd = ((double) dz) - ((double) iz);

		int m_Sizex = xsize;
		int offs1 = m_Sizex * iy + ix;
		// At the last column or row the +1 neighbour collapses onto the voxel itself.
		int offs4 = (ix < xsm1) ? (offs1 + 1) : offs1;
		int offs2 = (iy < ysm1) ? (offs1 + m_Sizex) : offs1;

		int offs3 = (iy < ysm1) ? (offs4 + m_Sizex) : offs4;

		// On the last slice the upper neighbour index is slice 0.
		int nozifm1 = (iz < zsm1) ? (iz + 1) : 0;
		double omzd = 1.0 - zd;
		double omyd = 1.0 - yd;
		double omxd = 1.0 - xd;

		// trilinear weights of the eight neighbouring voxels
		double w1 = omzd * omyd * omxd;
		double w2 = zd * omyd * omxd;
		double w3 = omzd * yd * omxd;
		double w4 = zd * yd * omxd;
		double w5 = omzd * omyd * xd;
		double w6 = zd * omyd * xd;
		double w7 = omzd * yd * xd;
		double w8 = zd * yd * xd;

		double v1 = vol[iz][offs1];
		double v2 = vol[nozifm1][offs1];
		double v3 = vol[iz][offs2];
		double v4 = vol[nozifm1][offs2];
		double v5 = vol[iz][offs4];
		double v6 = vol[nozifm1][offs4];
		double v7 = vol[iz][offs3];
		double v8 = vol[nozifm1][offs3];
		double vw1 = w1 * v1;
		double vw2 = w2 * v2;
		double vw3 = w3 * v3;
		double vw4 = w4 * v4;
		double vw5 = w5 * v5;
		double vw6 = w6 * v6;
		double vw7 = w7 * v7;
		double vw8 = w8 * v8;
		double curv = (vw1 + vw2 + vw3 + vw4 + vw5 + vw6 + vw7 + vw8);

		// Nothing changes when the interpolated value is already at or below floor.
		double subv = curv - floor;
		if (subv <= 0.0) { 
			return; 
		}
		subv *= weight;

		// Example: a point exactly on a voxel has w1 = 1 and the other weights 0, so with v1 =
		// 100, floor 0 and weight 0.5 only v1 drops, to 50.
		double nv1 = v1 - subv * w1;
		double nv2 = v2 - subv * w2;
		double nv3 = v3 - subv * w3;
		double nv4 = v4 - subv * w4;
		double nv5 = v5 - subv * w5;
		double nv6 = v6 - subv * w6;
		double nv7 = v7 - subv * w7;
		double nv8 = v8 - subv * w8;

		if (nv1 < floor) {
			nv1 = floor;
		}
		if (nv2 < floor) {
			nv2 = floor;
		}
		if (nv3 < floor) {
			nv3 = floor;
		}
		if (nv4 < floor) {
			nv4 = floor;
		}
		if (nv5 < floor) {
			nv5 = floor;
		}
		if (nv6 < floor) {
			nv6 = floor;
		}
		if (nv7 < floor) {
			nv7 = floor;
		}
		if (nv8 < floor) {
			nv8 = floor;
		}

		// Results are truncated toward zero when narrowed to short.
		vol[iz][offs1] = (short) nv1;
		vol[nozifm1][offs1] = (short) nv2;
		vol[iz][offs2] = (short) nv3;
		vol[nozifm1][offs2] = (short) nv4;
		vol[iz][offs4] = (short) nv5;
		vol[nozifm1][offs4] = (short) nv6;
		vol[iz][offs3] = (short) nv7;
		vol[nozifm1][offs3] = (short) nv8;
	}

	double error = 0.0;
	double errorc = 0.0;
	int recurse = 0;
	int norecurse = 0;
	/**
	 * Falloff by squared distance and the cube built from it by initLookUp; addBallHere reads the
	 * cube.
	 */
	int lookup[];
	int lookup3[][][];

	/**
	 * Same pair built by initLookUp2 with a fixed peak of 200, read by addBallHere2.
	 */
	int lookup2[];
	int lookup32[][][];

	/**
	 * Only lookup03 is used here, as addBallHere3's cached ball.
	 */
	int lookup0[];
	int lookup03[][][];

	int lookup3_100[][][];
	int lookup3_010[][][];
	int lookup3_001[][][];
	int lookup3_110[][][];
	int lookup3_011[][][];
	int lookup3_101[][][];
	int lookup3_111[][][];

	/**
	 * Raises the interpolated value at the point toward vnew by weight times the shortfall, spread
	 * over the eight corners by trilinear weight; values already at or above vnew are left as they
	 * are.
	 */
	private void addPoint(double dx, double dy, double dz, int vnew, short vol[][],
			double weight) {
		int zsm1 = zsize - 1;
		int ysm1 = ysize - 1;
		int xsm1 = xsize - 1;

		int ix = (int) dx;
		int iy = (int) dy;
		int iz = (int) dz;

		// The last index in each axis is rejected, so every +1 neighbour exists and the clamping
		// ternaries below always take their first branch.
		if ((iz < 0) || (iz >= zsm1) || (iy < 0)
				|| (iy >= ysm1) || (ix < 0) || (ix >= xsm1)) {
			return;
		}

		double xd = (double) (dx - ix);
		double yd = (double) (dy - iy);
		double zd = ((double) dz) - ((double) iz);

		int offs1 = xsize * iy + ix;
		int offs4 = (ix < xsm1) ? (offs1 + 1) : offs1;
		int offs2 = (iy < ysm1) ? (offs1 + xsize) : offs1;

		int offs3 = (iy < ysm1) ? (offs4 + xsize) : offs4;

		int nozifm1 = (iz < zsm1) ? (iz + 1) : 0;
		double omzd = 1.0 - zd;
		double omyd = 1.0 - yd;
		double omxd = 1.0 - xd;

		double w1 = omzd * omyd * omxd;
		double w2 = zd * omyd * omxd;
		double w3 = omzd * yd * omxd;
		double w4 = zd * yd * omxd;
		double w5 = omzd * omyd * xd;
		double w6 = zd * omyd * xd;
		double w7 = omzd * yd * xd;
		double w8 = zd * yd * xd;

		double v1 = vol[iz][offs1];
		double v2 = vol[nozifm1][offs1];
		double v3 = vol[iz][offs2];
		double v4 = vol[nozifm1][offs2];
		double v5 = vol[iz][offs4];
		double v6 = vol[nozifm1][offs4];
		double v7 = vol[iz][offs3];
		double v8 = vol[nozifm1][offs3];
		double vw1 = w1 * v1;
		double vw2 = w2 * v2;
		double vw3 = w3 * v3;
		double vw4 = w4 * v4;
		double vw5 = w5 * v5;
		double vw6 = w6 * v6;
		double vw7 = w7 * v7;
		double vw8 = w8 * v8;
		double curvv = (vw1 + vw2 + vw3 + vw4 + vw5 + vw6 + vw7 + vw8);
		if (curvv < vnew) {
			double curv = (((double) vnew) - curvv);
			curv *= weight;

			double nv1 = v1 + curv * w1;
			double nv2 = v2 + curv * w2;
			double nv3 = v3 + curv * w3;
			double nv4 = v4 + curv * w4;
			double nv5 = v5 + curv * w5;
			double nv6 = v6 + curv * w6;
			double nv7 = v7 + curv * w7;
			double nv8 = v8 + curv * w8;

			vol[iz][offs1] = (short) nv1;
			vol[nozifm1][offs1] = (short) nv2;
			vol[iz][offs2] = (short) nv3;
			vol[nozifm1][offs2] = (short) nv4;
			vol[iz][offs4] = (short) nv5;
			vol[nozifm1][offs4] = (short) nv6;
			vol[iz][offs3] = (short) nv7;
			vol[nozifm1][offs3] = (short) nv8;
		}
	}

	int scaledes = 0;
	int scaledesn = 0;

	Appearance m_OriginalAppearance;
	float[] m_OriginalColors;
	Color3f m_OriginalAmbientColor;
	Color3f m_OriginalDiffuseColor;
	Color3f m_OriginalSpecularColor;

	private void drawStrut(Point3d start, Point3d end) {
	}

	/**
	 * Fills lookup with a linear falloff over squared distance and lookup3 with a cube of side 2 *
	 * rad + 1 centred at index rad.
	 */
	private void initLookUp(int rad, int grad, int g_val, int gap_val) {
		int maxd = rad * rad;

		RxLogWriter.LOG.debug("GuideCreation:addBallHere:creating 3d lookup:" + g_val + ":"+ rad + ":" + gap_val + ":" + grad);

		int gapd = grad * grad;
		double scaler = rad * rad;
		lookup = new int[maxd + 1];

		for (int i = 0; i <= maxd; i++) {
			// Example: rad = 4 and g_val = 200 give lookup[8] = (int)((1 - 8/16) * 200 + 0.5) =
			// 100, and lookup[16] = 0.
			double lscale = (1.0 - ((double) i) / scaler);
			int v = (int) ((double) lscale * g_val + 0.5);
			if (v < 0) {
				v = 0;
			}
			lookup[i] = v;
		}

		// Cube cells farther than rad from the centre are never written and keep Java's default 0.
		int size = rad + rad + 1;
		lookup3 = new int[size][size][size];
		int cent = rad;
		for (int zz = -rad; zz <= rad; zz++) 
		{
			int zdist = zz * zz;
			for (int yy = -rad; yy <= rad; yy++) 
			{
				int ydist = yy * yy;
				for (int xx = -rad; xx <= rad; xx++) 
				{
					int dist = xx * xx + ydist + zdist;
					// The gap test runs first, so every cell inside radius grad gets gap_val
					// instead of the falloff; grad 0 disables it.
					if ((gapd > 0) && (dist < gapd)) 
					{
						lookup3[cent + zz][cent + yy][cent + xx] = gap_val;
					} 
					else if (dist <= maxd)
					{
						int v = lookup[dist];
						lookup3[cent + zz][cent + yy][cent + xx] = v;
					}
				}
			}
		}
	}

	/**
	 * Adds lookup3 around voxel (kix, kiy, kiz) into voxelii and counts every touched voxel in
	 * voxelcc, skipping cells outside the volume; lookup3 must have been built with a rad of at
	 * least ball_radius.
	 */
	public void addBallHere(int kiz, int kiy, int kix, int ball_radius,
			int gap_radius, int voxelii[][], int[][] voxelcc, int offset) {
		int startz = kiz - ball_radius;
		int starty = kiy - ball_radius;
		int startx = kix - ball_radius;
		int stopz = kiz + ball_radius;
		int stopy = kiy + ball_radius;
		int stopx = kix + ball_radius;

		for (int zz = startz; zz <= stopz; zz++) {
			if ((zz < 0) || (zz >= zsize)) {
				continue;
			}
			int lookz = zz - startz;

			for (int yy = starty; yy <= stopy; yy++) {
				if ((yy < 0) || (yy >= ysize)) {
					continue;
				}

				int yyoff = yy * xsize;
				int looky = yy - starty;
				// Local row shadows the lookup field; it is the lookup3 row matching this z and y.
				int lookup[] = lookup3[lookz][looky];
				for (int xx = startx; xx <= stopx; xx++) {
					if ((xx < 0) || (xx >= xsize)) {
						continue;
					}

					int lookx = xx - startx;
					// offset shifts the column read from the row, so lookx + offset must stay
					// below the row length 2 * rad + 1.
					int v = lookup[lookx + offset];

					voxelii[zz][yyoff + xx] += (v);
					// Counted even where the kernel value is 0, including the cube corners outside
					// the sphere.
					voxelcc[zz][yyoff + xx]++;
				}
			}
		}
	}

	/**
	 * Same construction as initLookUp with the peak fixed at 200, writing lookup2 and lookup32.
	 */
	private void initLookUp2(int rad, int grad, int gap_val) {
		int rad2 = rad * rad;
		int grad2 = grad * grad;

		int g_val = 200;
		int maxd = rad * rad;

		// rad2 and grad2 are only used in this log line.
		RxLogWriter.LOG.debug("creating 3d lookup:" + gap_val + ":" + rad2 + ":" + grad2);

		int gapd = grad * grad;
		double scaler = rad * rad;
		lookup2 = new int[maxd + 1];

		for (int i = 0; i <= maxd; i++) {
			double lscale = (1.0 - ((double) i) / scaler);
			int v = (int) ((double) lscale * g_val + 0.5);
			if (v < 0) {
				v = 0;
			}
			lookup2[i] = v;
		}

		int size = rad + rad + 1;
		lookup32 = new int[size][size][size];
		int cent = rad;
		for (int zz = -rad; zz <= rad; zz++) {
			int zdist = zz * zz;
			for (int yy = -rad; yy <= rad; yy++) {
				int ydist = yy * yy;
				for (int xx = -rad; xx <= rad; xx++) {
					int dist = xx * xx + ydist + zdist;
					if ((gapd > 0) && (dist < gapd)) {
						lookup32[cent + zz][cent + yy][cent + xx] = gap_val;
					} else if (dist <= maxd) {
						int v = lookup2[dist];
						lookup32[cent + zz][cent + yy][cent + xx] = v;
					}
				}
			}
		}
	}

	/**
	 * Stamps lookup32 centred at the voxel, so rad must not exceed the radius initLookUp2 was
	 * built with.
	 */
	public void addBallHere2(int kiz, int kiy, int kix, int rad, short voxelbaf[][]) 
	{
		int startz = kiz - rad;
		int starty = kiy - rad;
		int startx = kix - rad;
		
		int stopz = kiz + rad;
		int stopy = kiy + rad;
		int stopx = kix + rad;

		for (int zz = startz; zz <= stopz; zz++) 
		{
			if ((zz < 0) || (zz >= zsize)) {
				continue;
			}
			int lookz = zz - startz;

			for (int yy = starty; yy <= stopy; yy++) 
			{
				if ((yy < 0) || (yy >= ysize)) 
				{
					continue;
				}

				int yyoff = yy * xsize;
				int look[] = lookup32[lookz][yy - starty];
				for (int xx = startx; xx <= stopx; xx++) 
				{
					if ((xx < 0) || (xx >= xsize)) 
					{
						continue;
					}

					int v = look[xx - startx];

					// keep the maximum value instead of accumulating
					int ov = voxelbaf[zz][yyoff + xx];
					if (ov < v) {
						voxelbaf[zz][yyoff + xx] = (short) v;
					}
				}
			}
		}
	}

	/**
	 * Adds a solid ball of radius (int) grad into voxelba and counts hits in voxelcc; interior
	 * cells add gap_val and cells exactly on the integer radius add a share scaled by the
	 * fractional part of grad.
	 */
	public void addBallHere3(int kiz, int kiy, int kix, double grad,
			int voxelba[][], int[][] voxelcc, int gap_val) {
		int igrad = (int) grad;
		int size = igrad * 2 + 1;
		double resi = grad - igrad;
		// Example: grad = 2.5 and gap_val = 100 give igrad 2, size 5 and resv 50.
		int resv = (int) (resi * gap_val);
		// The table is rebuilt only when its size changes; a different gap_val or fractional
		// radius with the same igrad reuses the old values.
		if (lookup03 == null || lookup03.length != size) {
			RxLogWriter.LOG.debug("GuideCreation:addBallHere3:creating 3d lookup:" + gap_val + ":" + igrad + ":" + size + ":" + resv);
			lookup03 = new int[size][size][size];
			int cent = igrad;
			for (int zz = -igrad; zz <= igrad; zz++) {
				int zdist = zz * zz;
				for (int yy = -igrad; yy <= igrad; yy++) {
					int ydist = yy * yy;
					for (int xx = -igrad; xx <= igrad; xx++) {
						int dist = xx * xx + ydist + zdist;
						// Only cells whose squared distance equals igrad squared, such as (2, 0,
						// 0) when igrad is 2, get the partial value; cells beyond stay 0.
						if (dist == igrad * igrad) {
							lookup03[cent + zz][cent + yy][cent + xx] = resv;
						} else if (dist < igrad * igrad) {
							lookup03[cent + zz][cent + yy][cent + xx] = gap_val;
						}
					}
				}
			}
		}

		int startz = kiz - igrad;
		int starty = kiy - igrad;
		int startx = kix - igrad;
		int stopz = kiz + igrad;
		int stopy = kiy + igrad;
		int stopx = kix + igrad;

		for (int zz = startz; zz <= stopz; zz++) {
			if ((zz < 0) || (zz >= zsize)) {
				continue;
			}
			int lookz = zz - startz;

			for (int yy = starty; yy <= stopy; yy++) {
				if ((yy < 0) || (yy >= ysize)) {
					continue;
				}

				int yyoff = yy * xsize;
				int look[] = lookup03[lookz][yy - starty];
				for (int xx = startx; xx <= stopx; xx++) {
					if ((xx < 0) || (xx >= xsize)) {
						continue;
					}

					// Every voxel in the clipped cube is counted, including those that get 0.
					voxelba[zz][yyoff + xx] += look[xx - startx];
					voxelcc[zz][yyoff + xx]++;
				}
			}
		}
	}
}
