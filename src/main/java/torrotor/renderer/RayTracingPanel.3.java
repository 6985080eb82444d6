/*
 * Holds the ray-tracing view state for a voxel volume and switches the volume's voxel array
 * between its original, a smoothed copy and a sharpened copy. Each filter splits the z slices into
 * bands, runs one thread per band, joins them all, then swaps m_Data.m_Data and re-marks the
 * threshold. Setters raise m_NeedToDrawSurface and m_NeedToTrace and usually repaint, so the next
 * paint uses the change. updateGeometry hands the ray tracer's triangle arrays to the Java 3D mask
 * shape by reference, reusing the existing geometry when the array length is unchanged.
 */
package torrotor.renderer;
import java.awt.Cursor;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import javax.swing.JPanel;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;
import torrotor.ui.FilterVolume;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;

public class RayTracingPanel extends JPanel implements ISegmentChangeListener {
	private RayTracer m_RayTracer;

	private J3DPanelRT m_J3DPanel;

	/**
	 * Volume being rendered; while it or its voxel array is null, the smoothing and sharpening
	 * methods return at once.
	 */
	private RayTracerData m_Data = null;

	public boolean m_UseCBoneSegments = false;

	/**
	 * Set to 1 by both filter methods while a filtered array is active, and to 0 when they restore
	 * the original.
	 */
	public int m_Smoothing = 0;

	/**
	 * setLightMode stores 2 for rotating light and 0 otherwise.
	 */
	public int m_LightMode = 0;

	public boolean m_NeedToDrawSurface = false;

	public boolean m_NeedToTrace = false;

	/**
	 * Gates updateGeometry: when false it returns 0 without touching the mask shape.
	 */
	public boolean m_NeedToUpdateGeometry = true;

	public boolean m_DoDistanceBlur = false;

	public double m_FOV;

	public Vector4d m_COI;

	public Vector3d m_Up = new Vector3d(0, 1, 0);

	protected double m_CurPan;

	protected double m_CurTilt;

	protected double m_LightPan;

	protected double m_LightTilt;

	protected int m_BufImgWidth;

	protected int m_BufImgHeight;

	/**
	 * Number of worker threads and z bands the filters use; with 1, a single thread covers every
	 * slice the kernel can reach.
	 */
	private int m_CPUcount = 1;

	boolean m_AutoLevels = false;

	public void setSmoothing(boolean on, boolean repaint) {
		if (m_Data == null || m_Data.m_Data == null)
			return;
		if (on) {
			// Filtering runs only while m_SmoothedData is null; after that, later calls to this
			// method or setSharpening reuse whichever result is already stored.
			if (m_Data.m_SmoothedData == null) {
				{
					long t1 = System.nanoTime();
					RxLogWriter.LOG
							.debug("RayTracingPanel:setSmoothing:calculating smoothed volume");
					this.setCursor(Cursor
							.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// New short arrays start at zero and the loops skip the outer voxel layer, so
					// border voxels of the result stay 0.
					m_Data.m_SmoothedData = new short[m_Data.m_Data.length][m_Data.m_Data[0].length];
					final int[] weigths = new int[] { 1, 2, 1, 2, 4, 2, 1, 2, 1,
							2, 4, 2, 4, 8, 4, 2, 4, 2, 1, 2, 1, 2, 4, 2, 1, 2,
							1 };
					Thread[] threads = new Thread[m_CPUcount];
					// Example: 100 slices on 4 threads gives zstep 25, so the bands are 1–25,
					// 25–50, 50–75 and 75–99 (stop exclusive); z=0 and z=99 are skipped so z-1 and
					// z+1 always exist.
					final int zstep = m_Data.m_VoxelsZ / m_CPUcount;
					for (int t = 0; t < m_CPUcount; t++) {
						final int startz = (t == 0 ? 1 : (t) * zstep);
						final int stopz = (t == m_CPUcount - 1 ? m_Data.m_VoxelsZ - 1
								: (t + 1) * zstep);
						threads[t] = new Thread(new Runnable() {
							public void run() {
								final short[][] data = m_Data.m_Data;
								final short[][] aves = m_Data.m_SmoothedData;
								final int ys = m_Data.m_VoxelsY;
								final int xs = m_Data.m_VoxelsX;
								// Bands never overlap and each thread writes only its own slices,
								// so join is the only synchronisation needed.
								for (int z = startz; z < stopz; z++) {
									for (int y = 1; y < ys - 1; y++) {
										final int yxs = y * xs;
										final int yxspx = yxs + xs;
										final int yxsmx = yxs - xs;
										for (int x = 1; x < xs - 1; x++) {
											// Weights are 8 for the centre, 4 for the six face
											// neighbours, 2 for the twelve edge neighbours and 1
											// for the eight corners, which sums to 64, hence the
											// division; the sum is built in int before the cast to
											// short.
											final int yxsx = yxs + x;
											// filter offsets, when present, replace the weighted 3x3x3 average
											if (FilterVolume.offsets != null)
												aves[z][yxsx] = (short) (data[z][yxsx] - FilterVolume.offsets[z][yxsx]);
											else
												aves[z][yxsx] = (short) ((8
														* data[z][yxsx]
														+ 4
														* data[z][yxsx + 1]
														+ 4
														* data[z][yxspx + x]
														+ 4
														* data[z][yxsx - 1]
														+ 4
														* data[z][yxsmx + x] + 4
														* data[z - 1][yxsx] + 4
														* data[z + 1][yxsx] + 2
														* data[z][yxspx + x - 1] + 2
														* data[z][yxspx + x + 1] + 2
														* data[z][yxsmx + x - 1] + 2
														* data[z][yxsmx + x + 1] + 2
														* data[z + 1][yxsx + 1] + 2
														* data[z + 1][yxspx + x] + 2
														* data[z + 1][yxsx - 1] + 2
														* data[z + 1][yxsmx + x] + 2
														* data[z - 1][yxsx + 1] + 2
														* data[z - 1][yxspx + x] + 2
														* data[z - 1][yxsx - 1] + 2
														* data[z - 1][yxsmx + x] + 1
														* data[z - 1][yxsmx + x + 1] + 1
														* data[z - 1][yxspx + x - 1] + 1
														* data[z - 1][yxspx + x + 1] + 1
														* data[z - 1][yxsmx + x - 1] + 1
														* data[z + 1][yxsmx + x + 1] + 1
														* data[z + 1][yxspx + x - 1] + 1
														* data[z + 1][yxspx + x + 1] + 1 * data[z + 1][yxsmx + x - 1]) / (64));
										}
									}
								}

							}
						});
						threads[t].start();
					}
					// An interrupted join is ignored and the loop moves on to the next thread.
					for (int t = 0; t < m_CPUcount; t++)
						try {
							threads[t].join();
						} catch (InterruptedException e1) {
						}

					this.setCursor(Cursor
							.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					RxLogWriter.LOG.debug("RayTracingPanel:setSmoothing:calculating smoothed volume:done:"
							+ ((float) ((System.nanoTime() - t1) / 1E06)));
					// The unfiltered array is kept so that turning the filter off can restore it.
					m_Data.m_OrigData = m_Data.m_Data;
				}
			}
			m_Smoothing = 1;
			// Clearing m_ThresholdMarked before markThreshold makes the threshold marks be rebuilt
			// from the newly active array.
			m_Data.m_Data = m_Data.m_SmoothedData;
			m_Data.m_ThresholdMarked = false;
			m_Data.markThreshold();
		} else {
			m_Smoothing = 0;
			// If no filter has ever run, m_OrigData is null and m_Data stays as it is.
			if (m_Data.m_OrigData != null) {
				m_Data.m_Data = m_Data.m_OrigData;
				m_Data.m_ThresholdMarked = false;
				m_Data.markThreshold();
			}
		}
		m_NeedToDrawSurface = true;
		m_NeedToTrace = true;
		if (repaint)
			repaint();
	}

	public void setSharpening(boolean on, boolean repaint) {
		if (m_Data == null || m_Data.m_Data == null)
			return;
		if (on) {
			if (m_Data.m_SmoothedData == null) {
				m_Data.m_SmoothedData = new short[m_Data.m_Data.length][m_Data.m_Data[0].length];
				Thread[] threads = new Thread[m_CPUcount];
				final int zstep = m_Data.m_VoxelsZ / m_CPUcount;
				for (int t = 0; t < m_CPUcount; t++) {
					// The kernel reaches two slices in each direction, so bands start at 2 and the
					// last one stops at m_VoxelsZ-2; rows and columns likewise run from 2 to
					// size-3.
					final int startz = (t == 0 ? 2 : (t) * zstep);
					final int stopz = (t == m_CPUcount - 1 ? m_Data.m_VoxelsZ
							- 2 : (t + 1) * zstep);
					threads[t] = new Thread(new Runnable() {
						public void run() {
							final short[][] data = m_Data.m_Data;
							final short[][] aves = m_Data.m_SmoothedData;
							final int ys = m_Data.m_VoxelsY;
							final int xs = m_Data.m_VoxelsX;
							for (int z = startz; z < stopz; z++) {
								for (int y = 2; y < ys - 2; y++) {
									final int yxs = y * xs;
									final int yxspx = yxs + xs;
									final int yxsmx = yxs - xs;
									final int yxspxpx = yxs + xs + xs;
									final int yxsmxmx = yxs - xs - xs;
									for (int x = 2; x < xs - 2; x++) {
										// The 75 voxels are the full 3x3x3 cube plus six groups of
										// eight voxels at offset 2 along one or more axes.
										final int yxsx = yxs + x;
										// mean of a 75-voxel neighbourhood, used as an unsharp mask
										final short avevv2 = (short) (((data[z][yxsx]
												+ data[z][yxsx + 1]
												+ data[z][yxspx + x]
												+ data[z][yxsx - 1]
												+ data[z][yxsmx + x]
												+ data[z - 1][yxsx]
												+ data[z + 1][yxsx]
												+ data[z][yxspx + x - 1]
												+ data[z][yxspx + x + 1]
												+ data[z][yxsmx + x - 1]
												+ data[z][yxsmx + x + 1]
												+ data[z + 1][yxsx + 1]
												+ data[z + 1][yxspx + x]
												+ data[z + 1][yxsx - 1]
												+ data[z + 1][yxsmx + x]
												+ data[z - 1][yxsx + 1]
												+ data[z - 1][yxspx + x]
												+ data[z - 1][yxsx - 1]
												+ data[z - 1][yxsmx + x]
												+ data[z - 1][yxsmx + x + 1]
												+ data[z - 1][yxspx + x - 1]
												+ data[z - 1][yxspx + x + 1]
												+ data[z - 1][yxsmx + x - 1]
												+ data[z + 1][yxsmx + x + 1]
												+ data[z + 1][yxspx + x - 1]
												+ data[z + 1][yxspx + x + 1] + data[z + 1][yxsmx
												+ x - 1]) + (data[z - 1][yxsmx
												+ x + 2]
												+ data[z - 1][yxspx + x - 2]
												+ data[z - 1][yxspx + x + 2]
												+ data[z - 1][yxsmx + x - 2]
												+ data[z + 1][yxsmx + x + 2]
												+ data[z + 1][yxspx + x - 2]
												+ data[z + 1][yxspx + x + 2] + data[z + 1][yxsmx
												+ x - 2]) + (data[z - 2][yxsmx
												+ x + 1]
												+ data[z - 2][yxspx + x - 1]
												+ data[z - 2][yxspx + x + 1]
												+ data[z - 2][yxsmx + x - 1]
												+ data[z + 2][yxsmx + x + 1]
												+ data[z + 2][yxspx + x - 1]
												+ data[z + 2][yxspx + x + 1] + data[z + 2][yxsmx
												+ x - 1]) + (data[z - 2][yxsmx
												+ x + 2]
												+ data[z - 2][yxspx + x - 2]
												+ data[z - 2][yxspx + x + 2]
												+ data[z - 2][yxsmx + x - 2]
												+ data[z + 2][yxsmx + x + 2]
												+ data[z + 2][yxspx + x - 2]
												+ data[z + 2][yxspx + x + 2] + data[z + 2][yxsmx
												+ x - 2]) + (data[z - 1][yxsmxmx
												+ x + 2]
												+ data[z - 1][yxspxpx + x - 2]
												+ data[z - 1][yxspxpx + x + 2]
												+ data[z - 1][yxsmxmx + x - 2]
												+ data[z + 1][yxsmxmx + x + 2]
												+ data[z + 1][yxspxpx + x - 2]
												+ data[z + 1][yxspxpx + x + 2] + data[z + 1][yxsmxmx
												+ x - 2]) + (data[z - 2][yxsmxmx
												+ x + 1]
												+ data[z - 2][yxspxpx + x - 1]
												+ data[z - 2][yxspxpx + x + 1]
												+ data[z - 2][yxsmxmx + x - 1]
												+ data[z + 2][yxsmxmx + x + 1]
												+ data[z + 2][yxspxpx + x - 1]
												+ data[z + 2][yxspxpx + x + 1] + data[z + 2][yxsmxmx
												+ x - 1]) + (data[z - 2][yxsmxmx
												+ x + 2]
												+ data[z - 2][yxspxpx + x - 2]
												+ data[z - 2][yxspxpx + x + 2]
												+ data[z - 2][yxsmxmx + x - 2]
												+ data[z + 2][yxsmxmx + x + 2]
												+ data[z + 2][yxspxpx + x - 2]
												+ data[z + 2][yxspxpx + x + 2] + data[z + 2][yxsmxmx
												+ x - 2])) / (75));
										// Adds the difference from the local mean to the voxel,
										// i.e. 2·v − mean: v=1000 with mean 900 gives 1100, while
										// v=100 with mean 300 gives −100, which is stored as 0.
										final int sharpened = data[z][yxsx]
												+ (data[z][yxsx] - avevv2);
										if (sharpened < 0)
											aves[z][yxsx] = 0;
										else
											aves[z][yxsx] = (short) sharpened;
									}
								}
							}

						}
					});
					threads[t].start();
				}
				for (int t = 0; t < m_CPUcount; t++)
					try {
						threads[t].join();
					} catch (InterruptedException e1) {
					}
				// Saved so the off branch can put the unsharpened array back.
				m_Data.m_OrigData = m_Data.m_Data;
			}
			m_Smoothing = 1;
			m_Data.m_Data = m_Data.m_SmoothedData;
			m_Data.m_ThresholdMarked = false;
			m_Data.markThreshold();
		} else {
			m_Smoothing = 0;
			if (m_Data.m_OrigData != null) {
				m_Data.m_Data = m_Data.m_OrigData;
				m_Data.m_ThresholdMarked = false;
				m_Data.markThreshold();
			}
		}
		m_NeedToDrawSurface = true;
		m_NeedToTrace = true;
		if (repaint)
			repaint();
	}

	/**
	 * Only sets the flag and asks for a retrace and repaint; the volume arrays are left alone.
	 */
	public void setDistanceBlur(boolean on) {
		m_DoDistanceBlur = on;
		m_NeedToDrawSurface = true;
		m_NeedToTrace = true;
		this.repaint();
	}

	public void setAutoLevels(boolean on) {
		m_AutoLevels = on;
		m_NeedToDrawSurface = true;
		m_NeedToTrace = true;
		this.repaint();
	}

	/**
	 * Derives the camera from the eye-to-COI direction and a given ray: the cross product of ray
	 * and dir, with its components rotated (x←y, y←z, z←x), becomes m_Up, and the field of view is
	 * twice the angle between them in degrees, so 30° (π/6) gives 60.
	 */
	public void computeCameraParameters(Vector3d ray) {
		final Vector3d dir = new Vector3d((m_COI.x - m_Data.m_EYE.x),
				(m_COI.y - m_Data.m_EYE.y), (m_COI.z - m_Data.m_EYE.z));
		final double ang = dir.angle(ray);
		// The cross product overwrites dir, which is why the angle is taken first.
		dir.cross(ray, dir);
		m_Up.x = dir.y;
		m_Up.y = dir.z;
		m_Up.z = dir.x;
		m_FOV = ang * (180 / Math.PI) * 2;
	}

	/**
	 * Puts the light opposite the current pan (pan + π) at the current tilt; in rotating mode the
	 * retrace flag is cleared, and otherwise it is set.
	 */
	public void setLightMode(boolean rotate) {
		m_LightPan = m_CurPan + (Math.PI);
		m_LightTilt = m_CurTilt;
		m_LightMode = rotate ? 2 : 0;
		m_NeedToTrace = rotate ? false : true;
	}

	/**
	 * True for NaN and for either infinity.
	 */
	private boolean isNotANumber(double n) {
		if (Double.isNaN(n))
			return true;
		if (Double.isInfinite(n))
			return true;
		return false;
	}

	/**
	 * Scales a 0..1 transparency to the 0..255 mix, e.g. 0.4 gives 102; values outside that range
	 * are clamped by setTransparencyMix.
	 */
	public void updateVolumeTransparency(float transparency) {
		RxLogWriter.LOG.debug("RayTracingPanel:updateVolumeTransparency(): "
				+ transparency);
		setTransparencyMix((int) (255 * transparency), true);
	}

	/**
	 * Returns the count from updateMask, or 0 when the geometry is not flagged for update, no J3D
	 * panel exists or the mask is empty.
	 */
	private int updateGeometry() {
		if (m_NeedToUpdateGeometry && m_J3DPanel != null) {
			int quads = m_RayTracer.updateMask(m_BufImgWidth - 1,
					m_BufImgHeight - 1);
			if (quads == 0)
				return 0;
			if (m_J3DPanel != null) {
				Shape3D mask_shape = m_J3DPanel.getMaskShape();
				// The mask shape is created on first use and then given a fresh geometry below.
				if (mask_shape == null) {
					m_J3DPanel.createDrawMask(!m_UseCBoneSegments);
					mask_shape = m_J3DPanel.getMaskShape();
				} else if (m_RayTracer.m_TriangleCoords.length == m_RayTracer.m_PrevCoordArraySize) {
					// same array size: the referenced data is reused in place
					TriangleArray ga = (TriangleArray) mask_shape
							.getGeometry();
					// Java 3D by-reference geometry must be changed through updateData; the arrays
					// were already refilled in place, so the empty updater only signals that the
					// data changed.
					if (ga != null) {
						ga.updateData(new GeometryUpdater() {

							@Override
							public void updateData(Geometry geometry) {

							}
						});
						return quads;
					}
				}
				// Vertex count is three times the returned count; coordinates and colours are
				// referenced straight from the ray tracer's arrays.
				TriangleArray tr = new TriangleArray(quads * 3,
						GeometryArray.COORDINATES | GeometryArray.COLOR_3
								| GeometryArray.BY_REFERENCE);
				tr.setCapability(19);
				tr.setCapability(20);
				tr.setCoordRefFloat(m_RayTracer.m_TriangleCoords);
				tr.setColorRefFloat(m_RayTracer.m_TriangleColors);
				mask_shape.setGeometry(tr);
				// Recording the length lets the next call take the in-place update path while the
				// size stays the same.
				m_RayTracer.m_PrevCoordArraySize = m_RayTracer.m_TriangleCoords.length;
			}
			return quads;
		}
		return 0;
	}

	/**
	 * Defaults to 40% of 255, which is 102 in integer arithmetic.
	 */
	int m_TransparencyMix = 1 * 255 * 40 / 100;

	boolean m_UseTransparencyMix = true;

	public boolean m_CalledFromGuide = false;

	/**
	 * Clamps to 0..255, so −5 becomes 0 and 300 becomes 255, then forces a retrace and repaint.
	 */
	public void setTransparencyMix(int mix, boolean flag) {
		if (mix < 0)
			mix = 0;
		if (mix > 255)
			mix = 255;
		m_TransparencyMix = mix;
		m_UseTransparencyMix = flag;
		m_NeedToTrace = true;
		repaint();
	}

	public int getTransparencyMix() {
		return m_TransparencyMix;
	}

}
