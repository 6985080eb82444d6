/*
 * Projects the brightness of a 2D image into the voxel volume and keeps undo state for those
 * edits. drawPixels samples the image, casts a view ray for each lit sample, and collects hit
 * points extended back along the ray. It splats those points into a temporary grid with three
 * cells per voxel, then burnTextVolToVol averages the grid down and adds it into the first
 * RayTracerData's voxels. On the first drawPixels call that asks for undo, setupUndoBuffers
 * snapshots rendRemovalData_'s voxels and creates the undo lists, and truncateUndoBuffer later
 * cuts those lists back to m_CurrentUndoPoint.
 */
package torrotor.renderer;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JPanel;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.tools.ImageTools;

public class RayTracingPanel extends JPanel implements ISegmentChangeListener {

	private RayTracer m_RayTracer;

	private RayTracerData m_Data = null;

	/**
	 * drawPixels and burnTextVolToVol only ever use the entry at index 0, so the list must not be
	 * empty when they run.
	 */
	private ArrayList<RayTracerData> m_RTData = new ArrayList<RayTracerData>();

	public boolean m_NeedToTrace = false;

	/**
	 * Marks a position in the removal lists: truncateUndoBuffer uses m_point of the last kept
	 * point as the number of ray, scale, depth and hit entries to keep.
	 */
	public class UndoPoint {

		boolean m_isText;
		Integer m_point;

		public UndoPoint(boolean isText, int point) {
			m_isText = isText;
			m_point = point;
		}
	}

	boolean m_DrawGuideMode = false;
	short[][] m_DataBackup;
	public ArrayList<Vector3f> m_RemoveRays;
	public ArrayList<Float> m_RemoveScales;
	public ArrayList<Float> m_RemoveDepths;
	public ArrayList<Vector3f> m_RemoveHits;
	public ArrayList<UndoPoint> m_UndoPoints;
	public int m_CurrentUndoPoint;
	
	public RayTracerData rendRemovalData_;
	
	
	public void drawPixels(final BufferedImage bi, final int xoffset, final int yoffset, Vector3d[] vecRayCorners, Vector3d[] vecEyeCorners, Point3d pOffset, boolean updateUndoBuffer, double scale, double text_height, double adder) {

		int[] data = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();

		// Sampling runs in image pixels divided by scale; with a 400-pixel width and scale 2, w is
		// 200 and x = 100 reads pixel 200.
		int w = (int) (bi.getWidth() / scale);
		int h = (int) (bi.getHeight() / scale);

		Vector3d t0 = new Vector3d();
		Vector3d t0b = new Vector3d();

		RayTracerData rtdata = m_RTData.get(0);

		double minx = 99999999;
		double maxx = -99999999;
		double miny = 99999999;
		double maxy = -99999999;
		double minz = 99999999;
		double maxz = -99999999;
		LinkedList<Point4d> points = new LinkedList<Point4d>();

		// Without supplied corners, rays and eyes are taken at the four sample-space corners in
		// the order (0,0), (w-1,0), (0,h-1), (w-1,h-1); element 0 of getEyeVector's result is the
		// ray and element 1 the eye.
		if (vecRayCorners == null) {

			vecRayCorners = new Vector3d[4];
			vecEyeCorners = new Vector3d[4];

			Vector3d[] vecs = m_RayTracer.getEyeVector(0 + xoffset, 0 + yoffset, true);
			vecRayCorners[0] = vecs[0];
			vecEyeCorners[0] = vecs[1];

			vecs = m_RayTracer.getEyeVector(w - 1 + xoffset, 0 + yoffset, true);
			vecRayCorners[1] = vecs[0];
			vecEyeCorners[1] = vecs[1];

			vecs = m_RayTracer.getEyeVector(0 + xoffset, h - 1 + yoffset, true);
			vecRayCorners[2] = vecs[0];
			vecEyeCorners[2] = vecs[1];

			vecs = m_RayTracer.getEyeVector(w - 1 + xoffset, h - 1 + yoffset, true);
			vecRayCorners[3] = vecs[0];
			vecEyeCorners[3] = vecs[1];
		}

		// setupUndoBuffers must run first because it creates the lists that the undo point is
		// recorded against.
		if (updateUndoBuffer) {
			if (m_DataBackup == null) {
				setupUndoBuffers();
			}

			addTextUndoPoint(bi, xoffset, yoffset, vecRayCorners, vecEyeCorners, scale, text_height, adder);

		}

		int[] databw = new int[data.length];
		for (int i = 0; i < data.length; i++) {

			// Collapses each pixel to one level by ORing the red, green and blue bytes: grey
			// 0x808080 gives 128, while red 0x0F with green 0xF0 gives 255.
			int j = ((data[i] & 0x00ff0000) >> 16) | ((data[i] & 0x0000ff00) >> 8) | (data[i] & 0x000000ff);

			databw[i] = j;
		}

		double[] ip = new double[4];

		// Sets how many points are laid along each ray, rounding text_height in voxels with a
		// minimum of one; a text_height of 2.0 with 0.5 voxels gives 4.
		int text_loop = (int) ((text_height / m_Data.m_VoxelSize) + 0.5);
		if (text_loop < 1) {
			text_loop = 1;
		}
		// A two-sample margin is kept at every edge, and adder is the step, so 0.5 samples twice
		// per unit.
		for (double y = 2; y < h - 2; y += adder) {
			for (double x = 2; x < w - 2; x += adder) {

				double datav = ImageTools.interpolateInt2DCubic2(x * scale, y * scale, databw, (int) (w * scale), ip);

				datav = datav / 255.0;

				double scaler = datav;
				if (scaler > 1.0) {
					scaler = 1.0;
				}
				if (scaler < 0.0) {
					scaler = 0.0;
				}

				// Only samples with a nonzero level cast a ray; scaler is the same level clamped
				// to 0..1 and becomes the w of every point.
				if (datav != 0) {

					// These fractions use the same 0..1 frame as the corners, which were sampled
					// at 0 and w-1 or h-1.
					double relX = x / (w - 1);
					double relY = y / (h - 1);

					Vector3d ray = interpolateFromCorners(vecRayCorners, relX, relY);
					Vector3d eye = interpolateFromCorners(vecEyeCorners, relX, relY);

					// Only rays that reach rtdata's bounding box go to addRay, and a null result
					// adds nothing.
					if (rtdata.hitBoundingBox(0, rtdata.m_MinB[0], rtdata.m_MaxB[0], eye, ray, t0)) {
						Point4d p = rtdata.addRay(eye, ray, t0, t0b, scaler);
						if (p != null) {
							points.add(p);

							// The bounds start one ray step beyond p and move back one step per
							// pass, so the points added are p twice, then p-ray, p-2·ray and so
							// on, text_loop extra points in all.
							double dx = p.x + ray.x;
							double dy = p.y + ray.y;
							double dz = p.z + ray.z;

							for (int j = 0; j < text_loop; j++) {

								if (dx > maxx) {
									maxx = dx;
								}
								if (dx < minx) {
									minx = dx;
								}
								if (dy > maxy) {
									maxy = dy;
								}
								if (dy < miny) {
									miny = dy;
								}
								if (dz > maxz) {
									maxz = dz;
								}
								if (dz < minz) {
									minz = dz;
								}

								dx -= ray.x;
								dy -= ray.y;
								dz -= ray.z;

								p = new Point4d(dx, dy, dz, scaler);

								points.add(p);
							}
						}
					}
				}
			}
		}

		RxLogWriter.LOG.debug("POINTS3:" + points.size() + ":minx:" + minx + ":maxx:" + maxx + ":miny:" + miny + ":maxy:" + maxy + ":minz:" + minz + ":maxz:" + maxz);

		// Grid sides are the integer span plus one, times three; minx 10.2 and maxx 14.9 give 5
		// voxels and 15 cells. With no points the sentinels make these negative, but they are used
		// only inside the check below.
		int xrange = ((int) (maxx - minx)) + 1;
		int yrange = ((int) (maxy - miny)) + 1;
		int zrange = ((int) (maxz - minz)) + 1;

		int textXS = xrange * 3;
		int textYS = yrange * 3;
		int textZS = zrange * 3;

		double text_strength = 8000.0;

		if (points.size() > 0) {

			// Java zero-fills the grid, laid out as [z][y * textXS + x].
			short[][] textVol = new short[textZS][textXS * textYS];

			int zsm1 = textZS - 1;
			int xsm1 = textXS - 1;
			int ysm1 = textYS - 1;
			for (Point4d p : points) {
				double dx = (p.x - minx) * 3.0;
				double dy = (p.y - miny) * 3.0;
				double dz = (p.z - minz) * 3.0;
				double scaler = p.w;

				int ix = (int) dx;
				int iy = (int) dy;
				int iz = (int) dz;
				// Points that fall outside the grid are skipped rather than clamped.
				if (iz < 0 || iz >= textZS) {
					continue;
				}
				if (iy < 0 || iy >= textYS) {
					continue;
				}
				if (ix < 0 || ix >= textXS) {
					continue;
				}

				// The target value is at most 8000, which fits in a short.
				int vnew = (int) (scaler * text_strength);

				// Trilinear splat of the point into its eight neighbouring voxels

				double xd = dx - ix;
				double yd = dy - iy;
				double zd = dz - iz;

				int m_Sizex = textXS;

				int offs1 = m_Sizex * iy + ix;
				int offs2;
				int offs3;
				int offs4;

				// At the upper x or y edge the neighbour offset falls back to the same cell.
				offs4 = ix < xsm1 ? offs1 + 1 : offs1;
				offs2 = iy < ysm1 ? offs1 + m_Sizex : offs1;
				offs3 = iy < ysm1 ? offs4 + m_Sizex : offs4;

				int iono;

				// At the last slice the upper z neighbour index becomes 0.
				iono = iz < zsm1 ? iz + 1 : 0;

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

				double v1 = textVol[iz][offs1];
				double v2 = textVol[iono][offs1];
				double v3 = textVol[iz][offs2];
				double v4 = textVol[iono][offs2];
				double v5 = textVol[iz][offs4];
				double v6 = textVol[iono][offs4];
				double v7 = textVol[iz][offs3];
				double v8 = textVol[iono][offs3];

				double vw1 = w1 * v1;
				double vw2 = w2 * v2;
				double vw3 = w3 * v3;
				double vw4 = w4 * v4;
				double vw5 = w5 * v5;
				double vw6 = w6 * v6;
				double vw7 = w7 * v7;
				double vw8 = w8 * v8;
				double curvv = vw1 + vw2 + vw3 + vw4 + vw5 + vw6 + vw7 + vw8;

				// Raises the eight corners only while the interpolated value is below the target,
				// each in proportion to its weight, so repeated hits near one spot approach vnew
				// instead of summing. For example, a point exactly on a cell (weights 1,0,…) with
				// scaler 0.5 sets that cell to 4000.
				if (curvv < vnew) {
					double curv = vnew - curvv;

					double nv1 = v1 + curv * w1;
					double nv2 = v2 + curv * w2;
					double nv3 = v3 + curv * w3;
					double nv4 = v4 + curv * w4;
					double nv5 = v5 + curv * w5;
					double nv6 = v6 + curv * w6;
					double nv7 = v7 + curv * w7;
					double nv8 = v8 + curv * w8;

					textVol[iz][offs1] = (short) nv1;
					textVol[iono][offs1] = (short) nv2;
					textVol[iz][offs2] = (short) nv3;
					textVol[iono][offs2] = (short) nv4;
					textVol[iz][offs4] = (short) nv5;
					textVol[iono][offs4] = (short) nv6;
					textVol[iz][offs3] = (short) nv7;
					textVol[iono][offs3] = (short) nv8;
				}

			} // end foreach
			// points

			burnTextVolToVol(textVol, (int) minx, (int) miny, (int) minz, textXS, textYS, textZS);

		} // end points size > 0
	}

	/**
	 * Flags that a new trace is needed, re-runs threshold marking on rendRemovalData_ with its
	 * marked flag cleared, then asks Swing to repaint.
	 */
	public void refresh3D() {
		m_NeedToTrace = true;
		rendRemovalData_.m_ThresholdMarked = false;
		rendRemovalData_.markThreshold();
		repaint();
	}

	public void burnTextVolToVol(short[][] textVol, int textMinX, int textMinY, int textMinZ, int textXS, int textYS, int textZS) {
		if (textVol == null) {
			RxLogWriter.LOG.debug("RayTracingPanel:burnTextVolToVol:no text vol to burn");
			return;
		}

		RayTracerData rtdata = m_RTData.get(0);

		// Average each 3x3x3 block of the text volume into one voxel of the data
		for (int z = 0, iz = 0; z < textZS; z += 3, iz++) {
			// Outer indices step three grid cells at a time while iz, iy and ix count output
			// voxels.
			for (int y = 0, iy = 0; y < textYS; y += 3, iy++) {
				for (int x = 0, ix = 0; x < textXS; x += 3, ix++) {
					int v0 = 0;
					int cc = 0;
					for (int zz = z; zz < z + 3; zz++) {
						for (int yy = y; yy < y + 3; yy++) {
							for (int xx = x; xx < x + 3; xx++) {
								// Blocks at the far edges can be partial, so cc counts only the
								// cells inside the grid and the average divides by that count.
								if (zz < textZS && yy < textYS && xx < textXS) {
									v0 += textVol[zz][yy * textXS + xx];
									cc++;
								}
							}
						}
					}
					v0 = v0 / cc;

					// xxx does this work with
					// slanted planes??
					if (v0 >= 0) {
						// The target z index is flipped against m_VoxelsZm1, and no index is
						// clamped, so the grid origin plus its extent must lie inside the volume.
						// The compound += narrows the sum back to a short.
						rtdata.m_Data[rtdata.m_VoxelsZm1 - (iz + textMinZ)][(iy + textMinY) * rtdata.m_VoxelsX + ix + textMinX] += (short) v0;
					}
				}
			}
		}
		textVol = null;
	}

	/**
	 * Makes a deep copy of rendRemovalData_'s voxel slices. Outside draw-guide mode the two are
	 * swapped, so later edits land in the copy and m_DataBackup holds the untouched arrays.
	 */
	private void setupUndoBuffers() {
		if (m_DataBackup == null) {
			short[][] oldd = rendRemovalData_.m_Data;
			m_DataBackup = new short[oldd.length][];
			for (int z = 0; z < oldd.length; z++) {
				m_DataBackup[z] = new short[oldd[z].length];
				System.arraycopy(oldd[z], 0, m_DataBackup[z], 0, oldd[z].length);
			}
			// reverse buffers
			if (!m_DrawGuideMode) {

				rendRemovalData_.m_Data = m_DataBackup;
				m_DataBackup = oldd;
			}
			m_RemoveRays = new ArrayList<Vector3f>();
			m_RemoveScales = new ArrayList<Float>();
			m_RemoveDepths = new ArrayList<Float>();
			m_RemoveHits = new ArrayList<Vector3f>();
			m_UndoPoints = new ArrayList<UndoPoint>();
			m_CurrentUndoPoint = 0;
		}
	}

	/**
	 * Runs only when m_CurrentUndoPoint is below the number of undo points, that is, after
	 * undoing. It keeps undo points 0..m_CurrentUndoPoint-1 and the first m_point removal entries
	 * of the last one kept. With points at 3, 7 and 12 and a current point of 2, it keeps two
	 * points and seven entries of each list.
	 */
	public void truncateUndoBuffer() {

		if (m_UndoPoints != null && m_CurrentUndoPoint < m_UndoPoints.size()) {
			ArrayList<UndoPoint> tUndoPoints = new ArrayList<UndoPoint>();
			UndoPoint last_point = null;
			for (int i = 0; i < m_CurrentUndoPoint; i++) {
				last_point = m_UndoPoints.get(i);
				tUndoPoints.add(last_point);
			}
			m_UndoPoints = tUndoPoints;

			if (m_CurrentUndoPoint > 0) {
				int p = last_point == null ? 0 : last_point.m_point;
				ArrayList<Vector3f> tRemoveRays = new ArrayList<Vector3f>();
				ArrayList<Float> tRemoveScales = new ArrayList<Float>();
				ArrayList<Float> tRemoveDepths = new ArrayList<Float>();
				ArrayList<Vector3f> tRemoveHits = new ArrayList<Vector3f>();
				// Assumes the four removal lists stay the same length and each holds at least p
				// entries.
				for (int i = 0; i < p; i++) {
					tRemoveRays.add(m_RemoveRays.get(i));
					tRemoveScales.add(m_RemoveScales.get(i));
					tRemoveDepths.add(m_RemoveDepths.get(i));
					tRemoveHits.add(m_RemoveHits.get(i));
				}
				m_RemoveRays = tRemoveRays;
				m_RemoveScales = tRemoveScales;
				m_RemoveDepths = tRemoveDepths;
				m_RemoveHits = tRemoveHits;
			} else {
				m_RemoveRays.clear();
				m_RemoveScales.clear();
				m_RemoveDepths.clear();
				m_RemoveHits.clear();
			}

			RxLogWriter.LOG.debug("RayTracingPanel:handleDrawModeMouseReleased:undo points size:" + m_UndoPoints.size() + ":undo point:" + m_CurrentUndoPoint + ":rays:" + m_RemoveRays.size());

		}

	}
}
