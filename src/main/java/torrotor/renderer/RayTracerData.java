/*
 * Holds one voxel volume as short slices, ray-casts it for a rendering panel and also edits the
 * voxels in place. The constructors fix the geometry. markThreshold, or setCrop and setLimits,
 * then derive crop limits in voxel and millimetre units. markThreshold also builds half- and
 * quarter-resolution max/min grids that trace uses to skip empty space, so it must run before
 * trace. For each pixel, trace clips the ray to a per-thread crop box, may intersect a cut plane,
 * steps through the coarse grids, refines the threshold crossing with interp and hands off to mip,
 * xray, transfer or surface shading, while addPoint, addStrut and removeRay raise or lower voxels
 * and the eye helpers combine pan, tilt and roll with m_ImagePlaneTfx.
 */
package torrotor.renderer;

import javax.media.j3d.LineArray;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

import ralradex.tools.ProcessTools;
import ralradex.tools.RxLogWriter;

import sellemex.math.RxMatrixUtils;
import sellemex.types.CBoneSegment;

@SuppressWarnings({ "restriction", "deprecation" })
public class RayTracerData {

	// Quadrant codes for hitBoundingBox; only their distinctness matters: RIGHT marks an origin
	// above the box maximum on that axis, LEFT one below the minimum, MIDDLE one within.
	private static final int RIGHT = 0;
	private static final int LEFT = 1;
	private static final int MIDDLE = 2;

	// Static, so all instances share one value and the most recent constructor wins; the segment
	// constructor always writes -1.
	static protected int m_CImageId;

	protected boolean m_IsVisible = true;
	protected boolean m_IsMainData = false;

	private RayTracingPanel m_RayTracingPanel = null;

	// Set only by the segment constructor; for raw-array volumes it stays null, and
	// getSegmentRotationCorrectedCOI then returns the panel's centre of interest unchanged.
	protected CBoneSegment m_Segment;

	// data
	protected short m_Data[][], m_SmoothedData[][], m_OrigData[][];
	// Half-resolution grid filled by markThreshold: each cell holds the maximum of a 2x2x2 block
	// of m_Data, and m_SmallData2 holds the minimum, allocated only when m_Threshold2 > 0; both
	// stay null until the first markThreshold.
	protected short m_SmallData[], m_SmallData2[];
	// The quarter grid is allocated zero-filled in the constructor, so until markThreshold fills
	// it trace finds no cell above a non-negative threshold and returns 0 for every pixel.
	protected short m_SSmallData[], m_SSmallData2[]; // quarter size data
	protected int m_DataLength;

	// m_Data holds one array per z slice, indexed y * m_VoxelsX + x; the S and SS counts below are
	// these divided by 2 and 4 with truncation, e.g. 401 gives 200 and 100.
	public int m_VoxelsX, m_VoxelsY, m_VoxelsZ;
	protected int m_VoxelsXS, m_VoxelsYS, m_VoxelsZS;
	protected int m_VoxelsXSS, m_VoxelsYSS, m_VoxelsZSS;
	// Largest valid index per axis; m_VoxelsZm1 is also the pivot of the z flip in interp, where
	// voxel-space z maps to slice m_VoxelsZm1 - z.
	protected int m_VoxelsXm1, m_VoxelsYm1, m_VoxelsZm1;
	protected int m_VoxelsZSm1, m_VoxelsZSSm1;
	// Physical extent per axis; the segment constructor computes it as voxel count times that
	// axis's resolution.
	protected double m_RealSizeX, m_RealSizeY, m_RealSizeZ;
	// Strides into a flattened grid at full, half and quarter resolution: the x value steps one
	// row, the xy value one slice.
	protected int m_Sizex, m_Sizexy;
	protected int m_SizexS, m_SizexyS;
	protected int m_SizexSS, m_SizexySS;
	// Half of each real size; world coordinates in trace and hitBoundingBox run from -limit to
	// +limit around the volume centre.
	protected double m_XLimit, m_YLimit, m_ZLimit;
	// Voxel coordinate of the centre; world-to-voxel is v = w * scale + centre, e.g. 400 voxels
	// over 80 mm map w = -40 to 0 and w = 0 to 200.
	protected double m_CenterX, m_CenterY, m_CenterZ;
	// Voxels per millimetre on each axis; both constructors give count over real size.
	protected double m_ScaleX, m_ScaleY, m_ScaleZ;
	// Taken from the x axis only, yet used for all three axes when crop limits are turned into
	// millimetres.
	public double m_VoxelSize;

	protected int m_InterpOffsets[][];

	// Tables indexed by intensity; transfer weights the 4096-entry red, green and blue tables by
	// opacity to form the pixel colour.
	protected int m_PseudoLUT[] = new int[256];
	protected int m_PseudoLUT4096[] = new int[4096];
	protected double m_PseudoLUT4096r[] = new double[4096];
	protected double m_PseudoLUT4096g[] = new double[4096];
	protected double m_PseudoLUT4096b[] = new double[4096];
	// True while the coarse grids are taken as current: markThreshold rebuilds them only when it
	// is false, setLimits clears it, and a changed setCrop sets it because cropping does not alter
	// the grids.
	protected boolean m_ThresholdMarked = false;
	// Raised for the whole of markThreshold and lowered at its end; volatile so other threads see
	// the change.
	protected volatile boolean m_MarkingThreshold = false;
	protected int m_MarkedThreshold;
	// custom transfer function points:
	protected int m_MThreshold1, m_MThreshold2, m_MThreshold3;
	// transfer takes as its surface level the threshold of whichever of the first two points has
	// the higher opacity.
	protected double m_MOpacity1, m_MOpacity2, m_MOpacity3;
	// Opacity per intensity 0..4095; transfer clamps each sample into that range before the
	// lookup.
	public double m_Opacity[] = new double[4096];
	// m_Threshold is the surface level for trace and xray; a positive m_Threshold2 enables the
	// soft-tissue pass in trace and the minimum grids in markThreshold.
	protected int m_Threshold, m_Threshold2;
	protected int m_ThresholdColor;
	protected double m_ThresholdTransparency;
	protected boolean m_ThresholdFaint;

	// Eye position in world coordinates, written only by updateEyePosition.
	protected volatile Vector4d m_EYE = new Vector4d(0, 0, 0, 0);
	// Image-plane transform of this volume; computeRotOp starts from it and computeOffsetVector
	// uses its translation column for non-main data.
	protected volatile Matrix4d m_ImagePlaneTfx = new Matrix4d();
	protected volatile Matrix4d m_HitBufferToWorld = new Matrix4d();

	// One crop box per CPU, indexed by the thread number given to trace, so each render thread
	// reads its own row; markThreshold and a changed setCrop refill every row with the same
	// values.
	protected double m_MinB[][], m_MaxB[][];

	// Crop bounds in full-resolution voxels with maxima capped at count - 1; the z pair is count
	// minus the crop, matching the flipped slice order read by interp.
	protected int m_VoxelsXMin, m_VoxelsYMin, m_VoxelsZMin;
	protected int m_VoxelsXMax, m_VoxelsYMax, m_VoxelsZMax;
	// The same bounds divided by 2 and 4, compared with positions shifted by 21 and 22 bits in
	// trace.
	protected int m_VoxelsXMinS, m_VoxelsYMinS, m_VoxelsZMinS;
	protected int m_VoxelsXMaxS, m_VoxelsYMaxS, m_VoxelsZMaxS;
	protected int m_VoxelsXMinSS, m_VoxelsYMinSS, m_VoxelsZMinSS;
	protected int m_VoxelsXMaxSS, m_VoxelsYMaxSS, m_VoxelsZMaxSS;
	// Double copies of the voxel crop bounds for the floating-point marches in trace, transfer and
	// xray.
	protected double m_VoxelsXMind, m_VoxelsYMind, m_VoxelsZMind;
	protected double m_VoxelsXMaxd, m_VoxelsYMaxd, m_VoxelsZMaxd;

	// Crop bounds in centred millimetres; isPointInsideVolume and the per-thread boxes use them.
	protected double m_XLimitMin, m_YLimitMin, m_ZLimitMin;
	protected double m_XLimitMax, m_YLimitMax, m_ZLimitMax;

	// Crop as last stored by setCrop: minima are clamped to 0 and maxima to the voxel counts;
	// initially the whole volume.
	protected int m_CropMinX, m_CropMaxX;
	protected int m_CropMinY, m_CropMaxY;
	protected int m_CropMinZ, m_CropMaxZ;

	// Fixes how many per-thread crop boxes exist; set from availableProcessors in both
	// constructors.
	private int m_CPUcount = 1;

	private Timer m_Timer;

	// Half the real sizes, which is the centre of the box that getVOIShapeGeometry draws from the
	// origin to the full size.
	public Vector3d getCenterInMM() {
		return new Vector3d(this.m_XLimit, this.m_YLimit, this.m_ZLimit);
	}

	public CBoneSegment getCBoneSegment() {
		return m_Segment;
	}

	// Drops only the smoothed copy; m_Data and the coarse grids are kept.
	public void clearSmoothedData() {
		m_SmoothedData = null;
	}

	public double getRealSizeX() {
		return m_RealSizeX;
	}

	public double getRealSizeY() {
		return m_RealSizeY;
	}

	public double getRealSizeZ() {
		return m_RealSizeZ;
	}

	// Releases every voxel array; interp and trace read m_Data without a null test, so this
	// instance cannot render afterwards, while markThreshold returns early.
	public void clearDataBuffers() {
		m_Data = null;
		m_OrigData = null;
		m_SmallData = null;
		m_SSmallData = null;
		m_SmallData2 = null;
		m_SSmallData2 = null;
		m_SmoothedData = null;
		m_InterpOffsets = null;
	}

	// Builds geometry from an explicit slice array: voxel size from x alone, per-axis scale as
	// count over real size, a crop covering the whole volume, an empty quarter grid and no half
	// grid until markThreshold.
	public RayTracerData(boolean mainData, int id, RayTracingPanel panel, short[][] data, int voxelsX, int voxelsY, int voxelsZ,
			double realSizeX, double realSizeY, double realSizeZ) {

		m_CPUcount = Runtime.getRuntime().availableProcessors();

		m_RayTracingPanel = panel;

		m_IsMainData = mainData;

		m_CImageId = id;

		// Example: 400 voxels over 80 mm gives 0.2 mm.
		m_VoxelSize = (realSizeX / voxelsX);
		m_DataLength = data.length - voxelsX * voxelsY;
		m_Data = data;
		m_VoxelsX = voxelsX;
		m_VoxelsY = voxelsY;
		m_VoxelsZ = voxelsZ;
		m_RealSizeX = realSizeX;
		m_RealSizeY = realSizeY;
		m_RealSizeZ = realSizeZ;

		m_VoxelsXm1 = voxelsX - 1;
		m_VoxelsYm1 = voxelsY - 1;
		m_VoxelsZm1 = voxelsZ - 1;
		// Integer halves and quarters; an odd count leaves its last voxel out of the coarse grid
		// sizes.
		m_VoxelsZS = voxelsZ / 2;
		m_VoxelsYS = voxelsY / 2;
		m_VoxelsXS = voxelsX / 2;
		m_VoxelsZSS = voxelsZ / 4;
		m_VoxelsYSS = voxelsY / 4;
		m_VoxelsXSS = voxelsX / 4;
		m_VoxelsZSm1 = voxelsZ / 2 - 1;
		m_VoxelsZSSm1 = voxelsZ / 4 - 1;
		m_SSmallData = new short[(voxelsX / 4) * (voxelsY / 4) * (voxelsZ / 4)];
		m_Sizex = voxelsX;
		m_Sizexy = voxelsX * voxelsY;
		m_SizexS = voxelsX / 2;
		m_SizexyS = (voxelsX / 2) * (voxelsY / 2);
		m_SizexSS = voxelsX / 4;
		m_SizexySS = (voxelsX / 4) * (voxelsY / 4);
		m_XLimit = ((double) realSizeX) / 2.0;
		m_YLimit = ((double) realSizeY) / 2.0;
		m_ZLimit = ((double) realSizeZ) / 2.0;
		m_CenterX = ((double) voxelsX) / 2.0;
		m_CenterY = ((double) voxelsY) / 2.0;
		m_CenterZ = ((double) voxelsZ) / 2.0;
		m_ScaleX = ((double) voxelsX) / realSizeX;
		m_ScaleY = ((double) voxelsY) / realSizeY;
		m_ScaleZ = ((double) voxelsZ) / realSizeZ;

		m_CropMinX = 0;
		m_CropMinY = 0;
		m_CropMinZ = 0;
		m_CropMaxX = voxelsX;
		m_CropMaxY = voxelsY;
		m_CropMaxZ = voxelsZ;

		// All zeros until markThreshold or a changed setCrop writes the crop limits into them.
		m_MinB = new double[m_CPUcount][3];
		m_MaxB = new double[m_CPUcount][3];

	}

	// Builds the same geometry from a bone segment using its per-axis resolutions; m_VoxelSize is
	// the x resolution and each scale is 1 / resolution, equal to count over real size.
	public RayTracerData(CBoneSegment segment, RayTracingPanel panel) {

		m_IsMainData = false;

		m_CPUcount = Runtime.getRuntime().availableProcessors();

		m_RayTracingPanel = panel;

		m_Segment = segment;

		// Segments always write -1 to the shared static id.
		m_CImageId = -1;

		m_VoxelSize = segment.getXRes();
		m_Data = segment.getData();
		m_DataLength = m_Data.length - segment.getXS() * segment.getYS();

		m_VoxelsX = segment.getXS();
		m_VoxelsY = segment.getYS();
		m_VoxelsZ = segment.getZS();
		m_RealSizeX = segment.getXS() * segment.getXRes();
		m_RealSizeY = segment.getYS() * segment.getYRes();
		m_RealSizeZ = segment.getZS() * segment.getZRes();

		m_VoxelsXm1 = segment.getXS() - 1;
		m_VoxelsYm1 = segment.getYS() - 1;
		m_VoxelsZm1 = segment.getZS() - 1;
		m_VoxelsZS = segment.getZS() / 2;
		m_VoxelsYS = segment.getYS() / 2;
		m_VoxelsXS = segment.getXS() / 2;
		m_VoxelsZSS = segment.getZS() / 4;
		m_VoxelsYSS = segment.getYS() / 4;
		m_VoxelsXSS = segment.getXS() / 4;
		m_VoxelsZSm1 = segment.getZS() / 2 - 1;
		m_VoxelsZSSm1 = segment.getZS() / 4 - 1;
		m_SSmallData = new short[(segment.getXS() / 4) * (segment.getYS() / 4) * (segment.getZS() / 4)];
		m_Sizex = segment.getXS();
		m_Sizexy = segment.getXS() * segment.getYS();
		m_SizexS = segment.getXS() / 2;
		m_SizexyS = (segment.getXS() / 2) * (segment.getYS() / 2);
		m_SizexSS = segment.getXS() / 4;
		m_SizexySS = (segment.getXS() / 4) * (segment.getYS() / 4);
		m_XLimit = ((double) (segment.getXS() * segment.getXRes())) / 2.0;
		m_YLimit = ((double) (segment.getYS() * segment.getYRes())) / 2.0;
		m_ZLimit = ((double) (segment.getZS() * segment.getZRes())) / 2.0;
		m_CenterX = ((double) segment.getXS()) / 2.0;
		m_CenterY = ((double) segment.getYS()) / 2.0;
		m_CenterZ = ((double) segment.getZS()) / 2.0;
		m_ScaleX = ((double) 1.0) / segment.getXRes();
		m_ScaleY = ((double) 1.0) / segment.getYRes();
		m_ScaleZ = ((double) 1.0) / segment.getZRes();

		m_CropMinX = 0;
		m_CropMinY = 0;
		m_CropMinZ = 0;
		m_CropMaxX = segment.getXS();
		m_CropMaxY = segment.getYS();
		m_CropMaxZ = segment.getZS();

		m_MinB = new double[m_CPUcount][3];
		m_MaxB = new double[m_CPUcount][3];

	}

	// Returns the 12 box edges as 24 endpoints in millimetres with one corner at the origin:
	// points 0-7 form the four edges along y, 8-15 those along x and 16-23 those along z. This
	// frame is offset by half the real size from the centred frame used by trace.
	public LineArray getVOIShapeGeometry() {
		Point3d plaPts[] = new Point3d[24];
		plaPts[0] = new Point3d(m_RealSizeX, 0, m_RealSizeZ);
		plaPts[1] = new Point3d(m_RealSizeX, m_RealSizeY, m_RealSizeZ);
		plaPts[2] = new Point3d(m_RealSizeX, m_RealSizeY, 0);
		plaPts[3] = new Point3d(m_RealSizeX, 0, 0);
		plaPts[4] = new Point3d(0, 0, m_RealSizeZ);
		plaPts[5] = new Point3d(0, m_RealSizeY, m_RealSizeZ);
		plaPts[6] = new Point3d(0, m_RealSizeY, 0);
		plaPts[7] = new Point3d(0, 0, 0);
		// 2nd direction
		plaPts[8] = new Point3d(m_RealSizeX, m_RealSizeY, m_RealSizeZ);
		plaPts[9] = new Point3d(0, m_RealSizeY, m_RealSizeZ);
		plaPts[10] = new Point3d(m_RealSizeX, m_RealSizeY, 0);
		plaPts[11] = new Point3d(0, m_RealSizeY, 0);
		plaPts[12] = new Point3d(m_RealSizeX, 0, m_RealSizeZ);
		plaPts[13] = new Point3d(0, 0, m_RealSizeZ);
		plaPts[14] = new Point3d(m_RealSizeX, 0, 0);
		plaPts[15] = new Point3d(0, 0, 0);
		// 3rd direction
		plaPts[16] = new Point3d(m_RealSizeX, m_RealSizeY, 0);
		plaPts[17] = new Point3d(m_RealSizeX, m_RealSizeY, m_RealSizeZ);
		plaPts[18] = new Point3d(m_RealSizeX, 0, 0);
		plaPts[19] = new Point3d(m_RealSizeX, 0, m_RealSizeZ);
		plaPts[20] = new Point3d(0, m_RealSizeY, 0);
		plaPts[21] = new Point3d(0, m_RealSizeY, m_RealSizeZ);
		plaPts[22] = new Point3d(0, 0, 0);
		plaPts[23] = new Point3d(0, 0, m_RealSizeZ);
		LineArray pla = new LineArray(24, LineArray.COORDINATES);
		pla.setCoordinates(0, plaPts);
		return pla;
	}

	// Synchronized rebuild of the coarse grids and of every crop-derived limit. It returns at once
	// without data, allocates the half grid and, when needed, the minimum grids on first use,
	// rebuilds the grids only while m_ThresholdMarked is false, and recomputes the limits on every
	// call.
	public synchronized void markThreshold() {

		if (m_Data == null)
			return;

		if (m_SmallData == null)
			m_SmallData = new short[(m_VoxelsX / 2) * (m_VoxelsY / 2) * (m_VoxelsZ / 2)];

		// Soft-tissue minima are gathered only for a positive second threshold.
		boolean dosofttissue = (m_Threshold2 > 0);

		// A first soft-tissue allocation clears m_ThresholdMarked so that the new minimum arrays
		// are filled in this call.
		if (m_SmallData2 == null && dosofttissue) {
			m_ThresholdMarked = false;
			m_SmallData2 = new short[(m_VoxelsX / 2) * (m_VoxelsY / 2) * (m_VoxelsZ / 2)];
			m_SSmallData2 = new short[(m_VoxelsX / 4) * (m_VoxelsY / 4) * (m_VoxelsZ / 4)];
		}

		m_MarkingThreshold = true;

		long timer = System.currentTimeMillis();
		int marks = 0;
		int offset = 0;

		int zstart = Math.max(m_CropMinZ, 0);
		int ystart = Math.max(m_CropMinY, 0);
		int xstart = Math.max(m_CropMinX, 0);
		int zsize = Math.min(m_CropMaxZ, m_VoxelsZ);
		int ysize = Math.min(m_CropMaxY, m_VoxelsY);
		int xsize = Math.min(m_CropMaxX, m_VoxelsX);
		int minx, maxx, miny, minz, maxy, maxz;
		minx = xsize;
		maxx = xstart;
		miny = ysize;
		maxy = ystart;
		minz = zsize;
		maxz = zstart;
		minx = xstart;
		miny = ystart;
		minz = zstart;
		maxx = xsize;
		maxy = ysize;
		maxz = zsize;
		// Maxima are capped at count - 1 so they stay valid indices. Z is flipped: with 100 slices
		// and a crop of 10..90, m_VoxelsZMax = 100 - 10 = 90 and m_VoxelsZMin = 100 - 90 = 10; an
		// uncropped 0..100 gives 100 and 1.
		m_VoxelsXMin = Math.max(minx, 0);
		m_VoxelsXMax = Math.min(maxx, m_VoxelsX - 1);
		m_VoxelsYMin = Math.max(miny, 0);
		m_VoxelsYMax = Math.min(maxy, m_VoxelsY - 1);
		m_VoxelsZMax = m_VoxelsZ - (Math.max(minz, 0));
		m_VoxelsZMin = m_VoxelsZ - (Math.min(maxz, m_VoxelsZ - 1));

		if (!m_ThresholdMarked) {

			// Grid sizes use truncating division, matching the array sizes allocated above and in
			// the constructor.
			final int smallz = m_VoxelsZ / 2;
			final int smally = m_VoxelsY / 2;
			final int smallx = m_VoxelsX / 2;
			final int smallysmallx = smally * smallx;
			final int ssmally = m_VoxelsY / 4;
			final int ssmallx = m_VoxelsX / 4;
			final int ssmallyssmallx = ssmally * ssmallx;

			// half size data: maximum (and minimum for soft tissue) of each 2x2x2 block
			ProcessTools.ParallelPart inner = new ProcessTools.ParallelPart() {
				@Override
				public void runWithRange(int min, int max, int threadNo) {
					int x, xs;
					int y, ys;
					int z, zs;
					int xx, yy, zz;
					int yyoff;
					int zoff;
					int zyoff;
					int highest;
					int lowest;
					int v;
					int pos;

					// Each worker gets a slice range [min, max), walks it two slices at a time and
					// writes half slice min / 2 onward, so its blocks line up with the half grid
					// when min is even.
					for (z = min, zs = min / 2; z < max; z += 2, zs++) {
						zoff = smallysmallx * zs;
						for (y = 0, ys = 0; y < m_VoxelsY; y += 2, ys++) {
							zyoff = zoff + smallx * ys;
							for (x = 0, xs = 0; x < m_VoxelsX; x += 2, xs++) {
								// highest starts at 0 and lowest at Short.MAX_VALUE, so negative
								// voxels never lower the maximum and a block with no soft-tissue
								// minimum keeps the top value.
								highest = 0;
								lowest = Short.MAX_VALUE;
								// The range checks drop voxels beyond the far edge, where an odd
								// count leaves the last block only partly filled.
								for (zz = z - 0; zz <= z + 1; zz++) {
									if (zz < 0 || zz >= m_VoxelsZ)
										continue;
									for (yy = y - 0; yy <= y + 1; yy++) {
										if (yy < 0 || yy >= m_VoxelsY)
											continue;
										yyoff = yy * m_VoxelsX;
										for (xx = x - 0; xx <= x + 1; xx++) {
											if (xx < 0 || xx >= m_VoxelsX)
												continue;
											v = m_Data[zz][yyoff + xx];
											if (v > highest)
												highest = v;
											if (dosofttissue && v < lowest)
												lowest = v;
										}
									}
								}
								// Writes past the end of the half grid are dropped.
								pos = zyoff + xs;
								if (pos < m_SmallData.length) {
									m_SmallData[pos] = (short) highest;
									if (dosofttissue)
										m_SmallData2[pos] = (short) lowest;
								}
							}
						}
					}
				}

				@Override
				public String getName() {
					return "RayTracerData:markThreshold1";
				}
			};
			// The quarter pass below reads m_SmallData, so it relies on this call finishing all
			// ranges before it returns.
			ProcessTools.parallelizeThis(inner, m_VoxelsZ);

			// quarter size data: maximum (and minimum for soft tissue) of the half size data neighbourhood
			inner = new ProcessTools.ParallelPart() {
				@Override
				public void runWithRange(int min, int max, int threadNo) {
					int x, xs;
					int y, ys;
					int z, zs;
					int xx, yy, zz;
					int zoff;
					int zyoff;
					int highest;
					int lowest;
					int v;
					int pos;

					// Here z, y and x walk the half grid two cells at a time, so each quarter cell
					// is centred on an even half cell. z still spans the full slice count; steps
					// beyond the half grid read nothing and their writes past the array end are
					// dropped.
					for (z = min, zs = min / 2; z < max; z += 2, zs++) {
						zoff = ssmallyssmallx * zs;
						for (y = 0, ys = 0; y < smally; y += 2, ys++) {
							zyoff = zoff + ssmallx * ys;
							for (x = 0, xs = 0; x < smallx; x += 2, xs++) {
								highest = 0;
								lowest = Short.MAX_VALUE;
								// Max and min over a 5x5x5 block of half cells, two beyond the
								// cell's own pair on every side, so each quarter value bounds a
								// region larger than its own cell.
								for (zz = z - 2; zz <= z + 2; zz++) {
									int zzoff = smallysmallx * zz;
									if (zz < 0 || zz >= smallz)
										continue;
									for (yy = y - 2; yy <= y + 2; yy++) {
										int zzyyoff = zzoff + smallx * yy;
										if (yy < 0 || yy >= smally)
											continue;
										for (xx = x - 2; xx <= x + 2; xx++) {
											if (xx < 0 || xx >= smallx)
												continue;
											v = m_SmallData[zzyyoff + xx];
											if (v > highest)
												highest = v;
											if (dosofttissue && v < lowest)
												lowest = v;
										}
									}
								}
								pos = zyoff + xs;
								if (pos < m_SSmallData.length) {
									m_SSmallData[pos] = (short) highest;
									if (dosofttissue)
										m_SSmallData2[pos] = (short) lowest;
								}
							}
						}
					}
				}

				@Override
				public String getName() {
					return "RayTracerData:markThreshold2";
				}
			};
			ProcessTools.parallelizeThis(inner, m_VoxelsZ);

			m_ThresholdMarked = true;
			RxLogWriter.LOG.debug("RayTracerData:markThreshold:" + m_Threshold + ":time:" + ((System.currentTimeMillis() - timer) / 1000d) + ":marked:"
					+ marks);
		}

		// Coarse crop bounds are plain integer divisions of the voxel bounds, e.g. 301 gives 150
		// and 75.
		m_VoxelsXMinS = m_VoxelsXMin / 2;
		m_VoxelsXMaxS = m_VoxelsXMax / 2;
		m_VoxelsYMinS = m_VoxelsYMin / 2;
		m_VoxelsYMaxS = m_VoxelsYMax / 2;
		m_VoxelsZMinS = m_VoxelsZMin / 2;
		m_VoxelsZMaxS = m_VoxelsZMax / 2;

		m_VoxelsXMinSS = m_VoxelsXMin / 4;
		m_VoxelsXMaxSS = m_VoxelsXMax / 4;
		m_VoxelsYMinSS = m_VoxelsYMin / 4;
		m_VoxelsYMaxSS = m_VoxelsYMax / 4;
		m_VoxelsZMinSS = m_VoxelsZMin / 4;
		m_VoxelsZMaxSS = m_VoxelsZMax / 4;

		// Crop in centred millimetres, clamped to the half extents, with m_VoxelSize scaling all
		// axes. Example: 400 voxels of 0.2 mm cropped to 100..300 gives x from 0.2 * (100 - 200) =
		// -20 to 0.2 * (300 - 200) = 20; z uses the raw crop flipped about the centre, so 10..90
		// of 100 slices gives -8..8.
		m_ZLimitMin = Math.max(m_VoxelSize * (m_CenterZ - maxz), -m_ZLimit);
		m_ZLimitMax = Math.min(m_VoxelSize * (m_CenterZ - minz), m_ZLimit);
		m_XLimitMin = Math.max(m_VoxelSize * (m_VoxelsXMin - m_CenterX), -m_XLimit);
		m_XLimitMax = Math.min(m_VoxelSize * (m_VoxelsXMax - m_CenterX), m_XLimit);
		m_YLimitMin = Math.max(m_VoxelSize * (m_VoxelsYMin - m_CenterY), -m_YLimit);
		m_YLimitMax = Math.min(m_VoxelSize * (m_VoxelsYMax - m_CenterY), m_YLimit);
		// Every thread's box gets identical values; trace reads only its own row.
		for (int i = 0; i < m_CPUcount; i++) {
			double minB[] = m_MinB[i], maxB[] = m_MaxB[i];
			minB[0] = m_XLimitMin;
			maxB[0] = m_XLimitMax;
			minB[1] = m_YLimitMin;
			maxB[1] = m_YLimitMax;
			minB[2] = m_ZLimitMin;
			maxB[2] = m_ZLimitMax;
		}
		m_VoxelsXMaxd = m_VoxelsXMax;
		m_VoxelsXMind = m_VoxelsXMin;
		m_VoxelsYMaxd = m_VoxelsYMax;
		m_VoxelsYMind = m_VoxelsYMin;
		m_VoxelsZMaxd = m_VoxelsZMax;
		m_VoxelsZMind = m_VoxelsZMin;

		m_MarkingThreshold = false;
	}

	// limits holds minX, maxX, minY, maxY, minZ, maxZ, the order getCrop returns. Unlike setCrop
	// alone, this forces the next markThreshold to rebuild the coarse grids.
	public void setLimits(int[] limits) {
		setCrop(limits[0], limits[1], limits[2], limits[3], limits[4], limits[5]);
		m_ThresholdMarked = false;
	}

	// Stores a new crop and, only when it differs from the current one, recomputes every derived
	// voxel and millimetre limit as markThreshold does, returning true. All six values at -1 leave
	// everything unchanged and return false. Minima below 0 and maxima above the counts are
	// clamped; a minimum above its maximum is kept as given.
	public boolean setCrop(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {

		if (minX == -1 && maxX == -1 && minY == -1 && maxY == -1 && minZ == -1 && maxZ == -1)
			return false;

		if (minX < 0)
			minX = 0;
		if (minY < 0)
			minY = 0;
		if (minZ < 0)
			minZ = 0;
		if (maxX > m_VoxelsX)
			maxX = m_VoxelsX;
		if (maxY > m_VoxelsY)
			maxY = m_VoxelsY;
		if (maxZ > m_VoxelsZ)
			maxZ = m_VoxelsZ;

		boolean cropchanged = false;

		if (m_CropMinX != minX)
			cropchanged = true;
		if (m_CropMinY != minY)
			cropchanged = true;
		if (m_CropMinZ != minZ)
			cropchanged = true;
		if (m_CropMaxX != maxX)
			cropchanged = true;
		if (m_CropMaxY != maxY)
			cropchanged = true;
		if (m_CropMaxZ != maxZ)
			cropchanged = true;

		m_CropMinX = minX;
		m_CropMinY = minY;
		m_CropMinZ = minZ;
		m_CropMaxX = maxX;
		m_CropMaxY = maxY;
		m_CropMaxZ = maxZ;

		if (cropchanged) {
			// The coarse grids cover the whole volume regardless of the crop, so they stay marked
			// as current.
			m_ThresholdMarked = true;

			int zstart = Math.max(m_CropMinZ, 0);
			int ystart = Math.max(m_CropMinY, 0);
			int xstart = Math.max(m_CropMinX, 0);
			int zsize = Math.min(m_CropMaxZ, m_VoxelsZ);
			int ysize = Math.min(m_CropMaxY, m_VoxelsY);
			int xsize = Math.min(m_CropMaxX, m_VoxelsX);
			int minx, maxx, miny, minz, maxy, maxz;
			minx = xsize;
			maxx = xstart;
			miny = ysize;
			maxy = ystart;
			minz = zsize;
			maxz = zstart;
			minx = xstart;
			miny = ystart;
			minz = zstart;
			maxx = xsize;
			maxy = ysize;
			maxz = zsize;
			// Same derivation as in markThreshold, including the z flip and the cap at count - 1.
			m_VoxelsXMin = Math.max(minx, 0);
			m_VoxelsXMax = Math.min(maxx, m_VoxelsX - 1);
			m_VoxelsYMin = Math.max(miny, 0);
			m_VoxelsYMax = Math.min(maxy, m_VoxelsY - 1);
			m_VoxelsZMax = m_VoxelsZ - (Math.max(minz, 0));
			m_VoxelsZMin = m_VoxelsZ - (Math.min(maxz, m_VoxelsZ - 1));
			m_VoxelsXMinS = m_VoxelsXMin / 2;
			m_VoxelsXMaxS = m_VoxelsXMax / 2;
			m_VoxelsYMinS = m_VoxelsYMin / 2;
			m_VoxelsYMaxS = m_VoxelsYMax / 2;
			m_VoxelsZMinS = m_VoxelsZMin / 2;
			m_VoxelsZMaxS = m_VoxelsZMax / 2;
			m_VoxelsXMinSS = m_VoxelsXMin / 4;
			m_VoxelsXMaxSS = m_VoxelsXMax / 4;
			m_VoxelsYMinSS = m_VoxelsYMin / 4;
			m_VoxelsYMaxSS = m_VoxelsYMax / 4;
			m_VoxelsZMinSS = m_VoxelsZMin / 4;
			m_VoxelsZMaxSS = m_VoxelsZMax / 4;
			m_ZLimitMin = Math.max(m_VoxelSize * (m_CenterZ - maxz), -m_ZLimit);
			m_ZLimitMax = Math.min(m_VoxelSize * (m_CenterZ - minz), m_ZLimit);
			m_XLimitMin = Math.max(m_VoxelSize * (m_VoxelsXMin - m_CenterX), -m_XLimit);
			m_XLimitMax = Math.min(m_VoxelSize * (m_VoxelsXMax - m_CenterX), m_XLimit);
			m_YLimitMin = Math.max(m_VoxelSize * (m_VoxelsYMin - m_CenterY), -m_YLimit);
			m_YLimitMax = Math.min(m_VoxelSize * (m_VoxelsYMax - m_CenterY), m_YLimit);
			for (int i = 0; i < m_CPUcount; i++) {
				m_MinB[i][0] = m_XLimitMin;
				m_MaxB[i][0] = m_XLimitMax;
				m_MinB[i][1] = m_YLimitMin;
				m_MaxB[i][1] = m_YLimitMax;
				m_MinB[i][2] = m_ZLimitMin;
				m_MaxB[i][2] = m_ZLimitMax;
			}
			m_VoxelsXMaxd = m_VoxelsXMax;
			m_VoxelsXMind = m_VoxelsXMin;
			m_VoxelsYMaxd = m_VoxelsYMax;
			m_VoxelsYMind = m_VoxelsYMin;
			m_VoxelsZMaxd = m_VoxelsZMax;
			m_VoxelsZMind = m_VoxelsZMin;

			return true;
		}

		return false;

	}

	public short[][] getData() {
		return m_Data;
	}

	// Order minX, maxX, minY, maxY, minZ, maxZ, the layout setLimits expects.
	public int[] getCrop() {
		return new int[] { m_CropMinX, m_CropMaxX, m_CropMinY, m_CropMaxY, m_CropMinZ, m_CropMaxZ };
	}

	// Raises the trilinear value at a voxel-space point toward vnew by spreading part of the gap
	// over the eight corners of its cell. Unlike interp, z is not flipped here: iz is the slice
	// index itself and the second layer is iz + 1. Nothing is written when the cell would reach
	// past any last index or when the current value already reaches vnew, so the method only adds.
	public void addPoint(double dx, double dy, double dz, int vnew, short[][] vol, double weight) {

		int zsm1 = m_VoxelsZ - 1, ysm1 = m_VoxelsY - 1, xsm1 = m_VoxelsX - 1;
		int ix = (int) dx;
		int iy = (int) dy;
		int iz = (int) dz;
		// (int) truncates, so the cell is the one whose low corner is the integer part; these
		// returns keep the whole 2x2x2 cell inside the volume, so an index of count - 1 or more is
		// ignored.
		if (iz < 0)
			return;
		if (iz >= zsm1)
			return;
		if (iy < 0)
			return;
		if (iy >= ysm1)
			return;
		if (ix < 0)
			return;
		if (ix >= xsm1)
			return;
		double xd = dx - ix;
		double yd = dy - iy;
		double zd = dz - iz;

		int offs1 = m_VoxelsX * iy + ix;

		int offs4 = offs1;
		if (ix < xsm1)
			offs4++;

		int offs2 = offs1;
		int offs3 = offs4;

		if (iy < ysm1) {
			offs2 += m_VoxelsX;
			offs3 += m_VoxelsX;
		}

		int nozifm1 = 0;
		if (iz < zsm1)
			nozifm1 = iz + 1;

		double omzd = 1 - zd, omyd = 1 - yd, omxd = 1 - xd;

		// The eight weights sum to 1; at an exact corner (all fractions 0) w1 is 1 and the rest
		// are 0.
		double w1 = omzd * omyd * (omxd); // weight of v1
		double w2 = zd * omyd * (omxd); // weight of v2
		double w3 = omzd * yd * (omxd); // weight of v3
		double w4 = zd * yd * (omxd); // weight of v4
		double w5 = omzd * omyd * xd; // weight of v5
		double w6 = zd * omyd * xd; // weight of v6
		double w7 = omzd * yd * xd; // weight of v7
		double w8 = zd * yd * xd; // weight of v8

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

		double curvv = vw1 + vw2 + vw3 + vw4 + vw5 + vw6 + vw7 + vw8;

		// Each corner gains gap * weight * its own weight, so the interpolated value rises by that
		// amount times the sum of squared weights, at most the gap when weight is at most 1.
		// Example: a point on a corner with v1 = 0, vnew = 2000 and weight 0.25 sets v1 to 500.
		if (curvv < vnew) {
			double curv = (vnew - curvv) * weight;
			double nv1 = v1 + curv * w1;
			double nv2 = v2 + curv * w2;
			double nv3 = v3 + curv * w3;
			double nv4 = v4 + curv * w4;
			double nv5 = v5 + curv * w5;
			double nv6 = v6 + curv * w6;
			double nv7 = v7 + curv * w7;
			double nv8 = v8 + curv * w8;
			vol[iz][offs1] = (short) (int) nv1;
			vol[nozifm1][offs1] = (short) (int) nv2;
			vol[iz][offs2] = (short) (int) nv3;
			vol[nozifm1][offs2] = (short) (int) nv4;
			vol[iz][offs4] = (short) (int) nv5;
			vol[nozifm1][offs4] = (short) (int) nv6;
			vol[iz][offs3] = (short) (int) nv7;
			vol[nozifm1][offs3] = (short) (int) nv8;
		}

	}

	// Returns the point one step before the first sample that reaches m_Threshold, in voxel
	// coordinates with w set to scaler, or null if none. t0 is in centred millimetres; its voxel
	// form is written into t0b for the caller. Up to 2001 unit steps start at r = -1; outside
	// samples are passed over during the first 21 steps so a ray starting just outside can enter,
	// and leaving the volume after that ends the search.
	public Point4d addRay(Vector3d eye, Vector3d ray, Vector3d t0, Vector3d t0b, double scaler) {
		t0b.x = t0.x * m_ScaleX + m_CenterX;
		t0b.y = t0.y * m_ScaleY + m_CenterY;
		t0b.z = t0.z * m_ScaleZ + m_CenterZ;
		for (double r = -1; r < 2000; r++) {
			double dx = t0b.x + ray.x * r;
			double dy = t0b.y + ray.y * r;
			double dz = t0b.z + ray.z * r;
			// The bounds test rounds to the nearest voxel and flips z, the same slice order interp
			// reads.
			int ix = (int) (dx + 0.5);
			int iy = (int) (dy + 0.5);
			int iz = (m_VoxelsZm1 - (int) (dz + 0.5));
			if (ix < 0 || ix >= m_VoxelsX || iy < 0 || iy >= m_VoxelsY || iz < 0 || iz >= m_VoxelsZ) {
				if (r > 20)
					break;
			} else {
				double oldv = interp(dx, dy, dz);
				if (oldv >= m_Threshold) {
					return new Point4d(dx - ray.x, dy - ray.y, dz - ray.z, scaler);
				}
			}
		}
		return null;
	}

	// Adds density along a tube between two voxel-space points: a ball moves from strut_stop
	// toward strut_start in quarter-voxel steps, and each grid point inside it, spaced one voxel
	// apart from ballsize before the centre, goes through addPoint. The ball value falls from 2000
	// at the centre to 0 at radius ballsize - 1. Returns the number of addPoint calls, including
	// ones addPoint ignored.
	public int addStrut(Vector3f strut_stop, Vector3f strut_start, double ballsize) {

		int points = 0;
		Vector3d strut_dir = new Vector3d(strut_stop.x, strut_stop.y, strut_stop.z);

		strut_dir.x -= strut_start.x;
		strut_dir.y -= strut_start.y;
		strut_dir.z -= strut_start.z;
		double len = strut_dir.length();
		// Normalized and reversed so that stepping by i from strut_stop moves toward strut_start;
		// with length 0 the direction is never applied and a single ball is drawn.
		strut_dir.normalize();
		strut_dir.x = -strut_dir.x;
		strut_dir.y = -strut_dir.y;
		strut_dir.z = -strut_dir.z;
		// vector reversed

		short data[][] = m_Data;
		int zs = m_VoxelsZ;
		int ys = m_VoxelsY;
		int xs = m_VoxelsX;

		RxLogWriter.LOG.debug("Drawing Strut Len:" + (float) len + " (" + xs + ":" + ys + ":" + zs + ")");

		double step = 0.25; // drawing step width 0.25 voxel;
		double coix = strut_stop.x;
		double coiy = strut_stop.y;
		double coiz = strut_stop.z;

		for (double i = 0.0; i <= len; i += step) {
			double dx = coix;
			double dy = coiy;
			double dz = coiz;
			if (len > 0) {
				dx += (strut_dir.x * i);
				dy += (strut_dir.y * i);
				dz += (strut_dir.z * i);
			}
			// ballen is the squared radius and scaler maps squared distance to the falloff:
			// ballsize 3 gives ballen 4 and scaler 500, so a point at squared distance 1 gets
			// 1500. With ballsize 1, ballen is 0, no point passes dist < ballen, and nothing is
			// drawn.
			double ballen = (ballsize - 1.0) * (ballsize - 1.0);
			double scaler = 2000.0 / ballen;
			double zstart = dz - ballsize;
			double zstop = dz + ballsize;
			double ystart = dy - ballsize;
			double ystop = dy + ballsize;
			double xstart = dx - ballsize;
			double xstop = dx + ballsize;
			double xx, yy, zz, dist;

			for (zz = zstart; zz <= zstop; zz += 1.0) {
				for (yy = ystart; yy <= ystop; yy += 1.0) {
					for (xx = xstart; xx <= xstop; xx += 1.0) {
						if (xx < 0.0 || yy < 0.0 || zz < 0.0 || xx >= xs || yy >= ys || zz >= zs)
							continue;
						dist = (zz - dz) * (zz - dz) + (yy - dy) * (yy - dy) + (xx - dx) * (xx - dx);
						if (dist < ballen) {
							double newv = 2000.0 - scaler * dist;
							// The step width doubles as addPoint's weight, so each ball moves its
							// voxels a quarter of the way and overlapping balls along the strut
							// build up the value.
							addPoint(xx, yy, zz, (int) newv, data, step);
							points++;
						}
					}
				}
			}

		}

		return points;

	}

	// One saved level only: a second overrideVolumeData before restoreOriginalVolumeData
	// overwrites the saved volume.
	private short SavedData[][];
	private int SavedVoxelsX, SavedVoxelsY, SavedVoxelsZ;

	// Swaps in another volume and its voxel counts. Only m_Data and m_VoxelsX/Y/Z change; strides,
	// m_VoxelsZm1, scales and crop limits keep their values. interp still indexes with m_Sizex and
	// m_VoxelsZm1, while addPoint and removeRay use the new counts.
	public void overrideVolumeData(short[][] vol, int VoxelsX, int VoxelsY, int VoxelsZ) {
		SavedVoxelsX = m_VoxelsX;
		SavedVoxelsY = m_VoxelsY;
		SavedVoxelsZ = m_VoxelsZ;
		SavedData = m_Data;
		m_VoxelsX = VoxelsX;
		m_VoxelsY = VoxelsY;
		m_VoxelsZ = VoxelsZ;
		m_Data = vol;
	}

	// Restores the state saved by the last overrideVolumeData; before any override this sets the
	// counts to 0 and m_Data to null.
	public void restoreOriginalVolumeData() {
		m_VoxelsX = SavedVoxelsX;
		m_VoxelsY = SavedVoxelsY;
		m_VoxelsZ = SavedVoxelsZ;
		m_Data = SavedData;
	}

	// Lowers the volume along a ray; a negative scaler draws a strut instead, with ray as stop
	// point, t0 as start and -scaler as ball size. Otherwise t0 (centred millimetres) goes to
	// voxel space in t0b, and each of up to maxsteps + 1 unit steps from r = -1 takes the cell's
	// interpolated value times (1 - scaler) * strength and removes that amount from the eight
	// corners by their weights, clamping at 0. Returns the number of samples edited.
	public int removeRay(Vector3f ray, Vector3f t0, Vector3d t0b, float scaler, double strength, Vector3d t0bOffset, boolean runSynchronized,
			int maxsteps) {

		if (scaler < 0F) // Strut:
			return addStrut(ray, t0, -scaler);

		int cleared = 0;
		double mscaler = 1.0 - scaler;
		short data[][] = m_Data;
		int xs = m_VoxelsX;
		int ys = m_VoxelsY;
		int zs = m_VoxelsZ;
		int xsm1 = m_VoxelsX - 1;
		int ysm1 = m_VoxelsY - 1;
		int zsm1 = m_VoxelsZ - 1;

		if (t0bOffset != null) {
			t0b.x = t0.x * m_ScaleX + m_CenterX + t0bOffset.x;
			t0b.y = t0.y * m_ScaleY + m_CenterY + t0bOffset.x;
			t0b.z = t0.z * m_ScaleZ + m_CenterZ + t0bOffset.x;
		} else {
			t0b.x = t0.x * m_ScaleX + m_CenterX;
			t0b.y = t0.y * m_ScaleY + m_CenterY;
			t0b.z = t0.z * m_ScaleZ + m_CenterZ;
		}

		double dx = 0.0, dy = 0.0, dz = 0.0;
		double t0bx = t0b.x;
		double t0by = t0b.y;
		double t0bz = t0b.z;
		double rayx = ray.x;
		double rayy = ray.y;
		double rayz = ray.z;

		boolean over_threshold = false;

		// Outside samples are passed over during the first 21 steps so the ray can enter; after
		// that leaving the volume ends the march.
		for (double r = -1; r < maxsteps; r++) {
			dx = t0bx + rayx * r;
			dy = t0by + rayy * r;
			dz = t0bz + rayz * r;
			// Indices truncate here, where addRay rounds. z is flipped so iz is the slice index
			// and the partner layer is iz - 1 as in interp; at slice 0 the same slice is used
			// twice.
			int ix = (int) (dx);
			int iy = (int) (dy);
			int iz = (zsm1 - (int) (dz));
			if (ix < 0 || ix >= xs || iy < 0 || iy >= ys || iz < 0 || iz >= zs) {
				if (r > 20)
					break;
			} else {
				double xd = dx - ix;
				double yd = dy - iy;
				// zd is the fraction toward slice iz - 1: dz = 10.3 with 100 slices gives iz = 89
				// and zd = 89 - (99 - 10.3) = 0.3.
				double zd = iz - (zsm1 - dz);

				// interpolator box:
				int W = m_VoxelsX;

				int offs1 = W * iy + ix;
				int offs4 = offs1;
				if (ix < xsm1)
					offs4++;
				int offs2 = offs1;
				int offs3 = offs4;
				if (iy < ysm1) {
					offs2 += W;
					offs3 += W;
				}
				int nozifm1 = 0;
				if (iz > 0)
					nozifm1 = iz - 1;

				double omzd = 1 - zd;
				double omyd = 1 - yd;
				double omxd = 1 - xd;
				double w1 = omzd * omyd * omxd; // weight of v1
				double w2 = zd * omyd * omxd; // weight of v2
				double w3 = omzd * yd * omxd; // weight of v3
				double w4 = zd * yd * omxd; // weight of v4
				double w5 = omzd * omyd * xd; // weight of v5
				double w6 = zd * omyd * xd; // weight of v6
				double w7 = omzd * yd * xd; // weight of v7
				double w8 = zd * yd * xd; // weight of v8

				double v1 = data[iz][offs1];
				double v2 = data[nozifm1][offs1];
				double v3 = data[iz][offs2];
				double v4 = data[nozifm1][offs2];
				double v5 = data[iz][offs4];
				double v6 = data[nozifm1][offs4];
				double v7 = data[iz][offs3];
				double v8 = data[nozifm1][offs3];

				double vw1 = w1 * v1;
				double vw2 = w2 * v2;
				double vw3 = w3 * v3;
				double vw4 = w4 * v4;
				double vw5 = w5 * v5;
				double vw6 = w6 * v6;
				double vw7 = w7 * v7;
				double vw8 = w8 * v8;

				// Example: a corner sample of 1000 with w1 = 1, scaler 0.5 and strength 1 gives
				// curv 500 and sets that voxel to 500; scaler 1 or strength 0 leaves the data
				// unchanged.
				double curv = (vw1 + vw2 + vw3 + vw4 + vw5 + vw6 + vw7 + vw8) * mscaler * strength;

				double nv1 = v1 - curv * w1;
				double nv2 = v2 - curv * w2;
				double nv3 = v3 - curv * w3;
				double nv4 = v4 - curv * w4;
				double nv5 = v5 - curv * w5;
				double nv6 = v6 - curv * w6;
				double nv7 = v7 - curv * w7;
				double nv8 = v8 - curv * w8;

				if (nv1 < 0)
					nv1 = 0;
				if (nv2 < 0)
					nv2 = 0;
				if (nv3 < 0)
					nv3 = 0;
				if (nv4 < 0)
					nv4 = 0;
				if (nv5 < 0)
					nv5 = 0;
				if (nv6 < 0)
					nv6 = 0;
				if (nv7 < 0)
					nv7 = 0;
				if (nv8 < 0)
					nv8 = 0;

				// The lock is this object's monitor, the same one markThreshold holds, so these
				// eight writes do not interleave with a grid rebuild or with other locked edits;
				// the reads above are taken without it.
				if (runSynchronized) {
					synchronized (this) {
						data[iz][offs1] = (short) (int) nv1;
						data[nozifm1][offs1] = (short) (int) nv2;
						data[iz][offs2] = (short) (int) nv3;
						data[nozifm1][offs2] = (short) (int) nv4;
						data[iz][offs4] = (short) (int) nv5;
						data[nozifm1][offs4] = (short) (int) nv6;
						data[iz][offs3] = (short) (int) nv7;
						data[nozifm1][offs3] = (short) (int) nv8;
					}
				} else {
					data[iz][offs1] = (short) (int) nv1;
					data[nozifm1][offs1] = (short) (int) nv2;
					data[iz][offs2] = (short) (int) nv3;
					data[nozifm1][offs2] = (short) (int) nv4;
					data[iz][offs4] = (short) (int) nv5;
					data[nozifm1][offs4] = (short) (int) nv6;
					data[iz][offs3] = (short) (int) nv7;
					data[nozifm1][offs3] = (short) (int) nv8;
				}

				cleared++;
			}

		}
		// Only m_Data changes; the coarse grids keep the old maxima until a markThreshold runs
		// with m_ThresholdMarked cleared, for example after setLimits.
		return cleared;
	}

	// Places the eye in world coordinates: rotates the panel's initial eye by the 3x3 part of
	// computeRotOp, ignoring its translation, then adds computeOffsetVector. m_EYE is written only
	// here, so this must run again after pan, tilt, roll, the centre of interest or
	// m_ImagePlaneTfx change.
	public void updateEyePosition() {

		Matrix4d rotOp = computeRotOp(null);

		m_EYE.x = rotOp.m00 * m_RayTracingPanel.m_EYEinit.x + rotOp.m01 * m_RayTracingPanel.m_EYEinit.y + rotOp.m02 * m_RayTracingPanel.m_EYEinit.z;
		m_EYE.y = rotOp.m10 * m_RayTracingPanel.m_EYEinit.x + rotOp.m11 * m_RayTracingPanel.m_EYEinit.y + rotOp.m12 * m_RayTracingPanel.m_EYEinit.z;
		m_EYE.z = rotOp.m20 * m_RayTracingPanel.m_EYEinit.x + rotOp.m21 * m_RayTracingPanel.m_EYEinit.y + rotOp.m22 * m_RayTracingPanel.m_EYEinit.z;

		Vector4d rotatedOffset = computeOffsetVector();

		m_EYE.x += rotatedOffset.x;
		m_EYE.y += rotatedOffset.y;
		m_EYE.z += rotatedOffset.z;

	}

	// For the main volume the offset is the panel's centre of interest with w = 1; for others it
	// is the translation column of m_ImagePlaneTfx, including its w entry, plus the centre of
	// interest rotated into the segment frame.
	public Vector4d computeOffsetVector() {
		Vector4d offset = new Vector4d();

		if (m_IsMainData) {
			offset.set(m_RayTracingPanel.m_COI.x, m_RayTracingPanel.m_COI.y, m_RayTracingPanel.m_COI.z, 1);
		} else {
			m_ImagePlaneTfx.getColumn(3, offset);
			Vector3d coi = getSegmentRotationCorrectedCOI();
			offset.x += coi.x;
			offset.y += coi.y;
			offset.z += coi.z;

		}
		return offset;
	}

	// Maps the panel's centre of interest through inverse(segment rotation) * head orientation,
	// using identity when no orientation is set. Matrix4d.transform on a Vector3d applies only the
	// 3x3 part, so translations in either matrix do not move the point. Without a segment the
	// centre comes back unchanged.
	private Vector3d getSegmentRotationCorrectedCOI() {

		Vector3d coi = new Vector3d(m_RayTracingPanel.m_COI.x, m_RayTracingPanel.m_COI.y, m_RayTracingPanel.m_COI.z);

		if (m_Segment != null) {
			Matrix4d orientation = new Matrix4d();
			orientation.setIdentity();
			if (m_Segment.getHeadOrientation() != null) {
				orientation = m_Segment.getHeadOrientation();
			}
			Matrix4d segmentRotMatrix = m_Segment.segmentRotationInRayTracingFrame();

			segmentRotMatrix.invert();
			Matrix4d tfxMatrix = new Matrix4d(segmentRotMatrix);

			tfxMatrix.mul(orientation);

			tfxMatrix.transform(coi);

			return coi;

		}

		return coi;

	}

	// Returns m_ImagePlaneTfx * Rz(pan) * Ry(tilt) * Rx(roll), since Matrix4d.mul multiplies on
	// the right; a vector is rolled first, then tilted, then panned, then taken through the
	// image-plane transform. rotOp is filled and returned when given, otherwise a new matrix is
	// made.
	public Matrix4d computeRotOp(Matrix4d rotOp) {
		if (rotOp == null)
			rotOp = new Matrix4d();
		rotOp.set(m_ImagePlaneTfx);
		Matrix4d rotZ = RxMatrixUtils.rotateZ(m_RayTracingPanel.m_Pan, null);
		Matrix4d rotY = RxMatrixUtils.rotateY(m_RayTracingPanel.m_Tilt, null);
		Matrix4d rotX = RxMatrixUtils.rotateX(m_RayTracingPanel.m_CameraRoll, null);
		rotOp.mul(rotZ);
		rotOp.mul(rotY);
		rotOp.mul(rotX);
		return rotOp;
	}

	// Solves n·(o + t r) + d = 0 for t into t[0]; returns false, leaving t untouched, when the ray
	// is exactly parallel. Example: o at the origin, r = n = (1, 0, 0), d = -5 gives t = 5; a
	// plane behind the origin yields a negative t.
	private boolean rayPlaneIntersection(Vector3d posOrig, Vector3d ray, Vector3d normal, double d, double t[]) {
		double nominator = ray.dot(normal);
		if (nominator == 0) {
			return false;
		}
		t[0] = -(posOrig.dot(normal) + d) / nominator;
		return true;
	}

	// Strict comparisons against the crop box in centred millimetres, so a point on a face counts
	// as outside.
	private boolean isPointInsideVolume(double x, double y, double z) {
		if (x > m_XLimitMin && x < m_XLimitMax && y > m_YLimitMin && y < m_YLimitMax && z > m_ZLimitMin && z < m_ZLimitMax) {
			return true;
		}
		return false;
	}

	// Slab test of a ray against minB..maxB: each axis classifies the origin as below, above or
	// within, the entry is taken on the plane reached last, and that point must lie inside the
	// other two slabs. Writes the entry to c and returns true on a hit; an origin inside the box
	// is its own entry. Scratch arrays come from the ray tracer per thread, so concurrent calls
	// need distinct thread numbers.
	public boolean hitBoundingBox(int thread, double[] minB, double[] maxB, Vector3d orig, Vector3d d, Vector3d c) {

		double[] origin = m_RayTracingPanel.getRayTracer().m_Origin[thread];
		double[] dir = m_RayTracingPanel.getRayTracer().m_Dir[thread];
		double[] coord = m_RayTracingPanel.getRayTracer().m_Coord[thread];
		double[] maxT = m_RayTracingPanel.getRayTracer().m_MaxT[thread];
		double[] candidatePlane = m_RayTracingPanel.getRayTracer().m_CandidatePlane[thread];
		int[] quadrant = m_RayTracingPanel.getRayTracer().m_Quadrant[thread];

		boolean inside = true;
		int i;
		int whichPlane;
		dir[0] = d.x;
		dir[1] = d.y;
		dir[2] = d.z;
		origin[0] = orig.x;
		origin[1] = orig.y;
		origin[2] = orig.z;
		for (i = 0; i < 3; i++) {
			if (origin[i] < minB[i]) {
				quadrant[i] = LEFT;
				candidatePlane[i] = minB[i];
				inside = false;
			} else if (origin[i] > maxB[i]) {
				quadrant[i] = RIGHT;
				candidatePlane[i] = maxB[i];
				inside = false;
			} else {
				quadrant[i] = MIDDLE;
			}
		}
		if (inside) { // Ray origin inside bounding box
			c.x = origin[0];
			c.y = origin[1];
			c.z = origin[2];
			return (true);
		}
		// Distance to each candidate plane; axes already within their slab, or with a zero
		// direction component, get -1 so they never win below.
		for (i = 0; i < 3; i++)
			if (quadrant[i] != MIDDLE && dir[i] != 0.)
				maxT[i] = (candidatePlane[i] - origin[i]) / dir[i];
			else
				maxT[i] = -1.;
		// The largest distance picks the last plane crossed, where the ray enters. Example: box
		// -10..10 on all axes, origin (-20, 0, 0), direction (1, 0, 0): only x gives a distance,
		// 10, and the entry is (-10, 0, 0).
		whichPlane = 0;
		for (i = 1; i < 3; i++)
			if (maxT[whichPlane] < maxT[i])
				whichPlane = i;
		// Check final candidate actually inside box
		if (maxT[whichPlane] < 0.) {
			// A negative distance means the box lies behind the origin.
			return (false);
		}
		// The other two axes are projected onto the chosen plane and rejected when outside their
		// slab; the chosen axis is set exactly to the plane value.
		for (i = 0; i < 3; i++)
			if (whichPlane != i) {
				coord[i] = origin[i] + maxT[whichPlane] * dir[i];
				if (coord[i] < minB[i] || coord[i] > maxB[i]) {
					return (false);
				}
			} else {
				coord[i] = candidatePlane[i];
			}

		c.x = coord[0];
		c.y = coord[1];
		c.z = coord[2];

		return (true); // ray hits box

	}

	// Casts one pixel's ray and returns its intensity, or 0 when nothing is hit. posOrig and ray
	// are in centred millimetres; after clipping, the entry is moved to voxel space, where ray is
	// added per step, so its length is the step in voxels. i and j select the pixel in shared
	// buffers; hitPosition receives the hit in millimetres from the volume corner with y in [0], z
	// in [1] and x in [2]; hitPosition2 receives the soft-tissue hit or, in mode 6, transfer's
	// colour.
	public short trace(int thread, Vector3d posOrig, Vector3d ray, int i, int j, Matrix4d eyeToWorld, Vector4d eye, double hitPosition[],
			double hitPosition2[]) {

		// Per-thread entry-point buffer, overwritten on every call and moved to the cut plane when
		// the plane is hit inside the box.
		Vector3d t0 = m_RayTracingPanel.getRayTracer().m_T0[thread];
		if (!hitBoundingBox(thread, m_MinB[thread], m_MaxB[thread], posOrig, ray, t0)) {
			return 0;
		}
		boolean noback = false;
		boolean cutted = false;
		boolean lowcutted = false;
		int curthres;
		Vector3d t0b = new Vector3d();
		t0b.x = t0.x * m_ScaleX + m_CenterX;
		t0b.y = t0.y * m_ScaleY + m_CenterY;
		t0b.z = t0.z * m_ScaleZ + m_CenterZ;
		Vector3d hbb = new Vector3d();
		// Index of the pixel's RGB triple; buffers holding one entry per pixel use offset / 3.
		int offset = (i * m_RayTracingPanel.m_BufImgWidth + j) * 3;

		// HIT with cut plane:
		if (m_RayTracingPanel.m_Cutter < -390) { // Plane (not arbitrary point)
			// Cut plane: the normal is the negated first row of eyeToWorld and d is m_Cutter minus
			// that row's translation, so the plane is where that row's depth equals m_Cutter.
			double dInW = m_RayTracingPanel.m_Cutter - eyeToWorld.m03;
			Vector3d normal = new Vector3d(-eyeToWorld.m00, -eyeToWorld.m01, -eyeToWorld.m02);
			double hitPoint[] = new double[1];
			if (rayPlaneIntersection(posOrig, ray, normal, dInW, hitPoint)) {
				double x = posOrig.x + hitPoint[0] * ray.x;
				double y = posOrig.y + hitPoint[0] * ray.y;
				double z = posOrig.z + hitPoint[0] * ray.z;
				// Inside the crop box the ray restarts at the plane point; a value there above
				// m_Threshold makes the cut face the hit, and its normal points to the eye.
				if (isPointInsideVolume(x, y, z)) {
					cutted = true;
					hbb.x = x * m_ScaleX + m_CenterX;
					hbb.y = y * m_ScaleY + m_CenterY;
					hbb.z = z * m_ScaleZ + m_CenterZ;
					short retVal = (short) (int) interp(hbb.x, hbb.y, hbb.z);

					if (retVal > m_Threshold) {
						hitPosition[2] = x + m_XLimit;
						hitPosition[0] = y + m_YLimit;
						hitPosition[1] = z + m_ZLimit;

						// do at shading
						if (m_RayTracingPanel.getRayTracer().m_NormalBuf != null && offset / 3 < m_RayTracingPanel.getRayTracer().m_NormalBuf.length && eye != null) {
							Vector3f nb = m_RayTracingPanel.getRayTracer().m_NormalBuf[offset / 3];
							nb.x = (float) (eye.x - (hitPosition[2] - m_XLimit));
							nb.y = (float) (eye.y - (hitPosition[0] - m_YLimit));
							nb.z = (float) (eye.z - (hitPosition[1] - m_ZLimit));
							nb.normalize();
						}
						// Modes other than 0, 1, 2 and 6 return the cut-face value at once and
						// flag the pixel in m_CutImg; the others continue from the plane with
						// noback set.
						if (m_RayTracingPanel.m_RendMode != 0 && m_RayTracingPanel.m_RendMode != 1 && m_RayTracingPanel.m_RendMode != 2
								&& m_RayTracingPanel.m_RendMode != 6) {
							m_RayTracingPanel.getRayTracer().m_CutImg[i * m_RayTracingPanel.m_BufImgWidth + j] = true;
							return retVal;
						}
						noback = true;
					}
					// A value above the soft-tissue level at the plane means the ray starts inside
					// soft tissue.
					if (retVal > m_Threshold2) {
						lowcutted = true;
					}
					t0.x = x;
					t0.y = y;
					t0.z = z;
				} else {
					// Plane crossed outside the box: the depths of the plane point and the box
					// entry along the same row are compared, and a smaller plane depth drops the
					// ray; otherwise tracing starts from the box entry.
					double zPosPlane = eyeToWorld.m00 * x + eyeToWorld.m01 * y + eyeToWorld.m02 * z + eyeToWorld.m03;
					double zPosVol = eyeToWorld.m00 * t0.x + eyeToWorld.m01 * t0.y + eyeToWorld.m02 * t0.z + eyeToWorld.m03;

					if (zPosPlane < zPosVol)
						return 0;
				}
			}
		} else { // SimpleCut:
			// Without a cut plane, an entry strictly inside the box (which happens when the origin
			// itself is inside, since hitBoundingBox then returns it) marks the ray as starting in
			// a cut.
			double x = t0.x;
			double y = t0.y;
			double z = t0.z;
			if (isPointInsideVolume(x, y, z)) {
				cutted = true;
				noback = true;
			}
		}
		// MIP never takes the noback shortcut.
		if (m_RayTracingPanel.m_RendMode == 0) {
			noback = false;
		}
		double rayx = ray.x;
		double rayy = ray.y;
		double rayz = ray.z;

		double tmpValue = 0;
		double value = 0;

		int X;
		int Y;
		int Z1;
		int xdi;
		int ydi;
		int zdi;

		// Entry point in voxel coordinates; all later stepping happens in this space.
		double Xd = t0.x * m_ScaleX + m_CenterX;
		double Yd = t0.y * m_ScaleY + m_CenterY;
		double Zd = t0.z * m_ScaleZ + m_CenterZ;

		boolean negxi = rayx < 0;
		boolean negyi = rayy < 0;
		boolean negzi = rayz < 0;

		// Started inside the volume or at a cut in an x-ray mode: accumulate from the entry
		// without looking for an edge.
		if (noback) {
			if (m_RayTracingPanel.m_RendMode == 0) {
				return mip(Xd, Yd, Zd, rayx, rayy, rayz, tmpValue);
			} else if (m_RayTracingPanel.m_RendMode == 1 || m_RayTracingPanel.m_RendMode == 2) {
				return xray(Xd, Yd, Zd, rayx, rayy, rayz, offset, hitPosition);
			}
		}

		// fixed point ray steps (20 fractional bits)
		int rayx4i = (int) (rayx * 4 * 1048576);
		int rayy4i = (int) (rayy * 4 * 1048576);
		int rayz4i = (int) (rayz * 4 * 1048576);

		int rayxi = (int) (rayx * 1048576);
		int rayyi = (int) (rayy * 1048576);
		int rayzi = (int) (rayz * 1048576);

		// Positions are scaled by 2^20, so a shift by 22 gives the quarter-grid cell and the
		// four-fold steps advance four voxels per iteration. Example: Xd = 37.5 gives xdi =
		// 39321600 and X = 9, since 37.5 / 4 = 9.375.
		xdi = (int) (Xd * 1048576);
		ydi = (int) (Yd * 1048576);
		zdi = (int) (Zd * 1048576);

		// A direction too short to move any fixed-point position could never leave the box, so
		// such rays return 0.
		if (rayx4i == 0 && rayy4i == 0 && rayz4i == 0)
			return 0;

		double steps = 0;

		X = xdi >> 22;
		Y = ydi >> 22;
		Z1 = zdi >> 22;

		// Soft-tissue pass, only for m_Threshold2 > 0; lowcutted records whether the ray starts in
		// tissue above m_Threshold2, judged at the entry and one step in.
		curthres = m_Threshold2;
		if (curthres > 0) {
			tmpValue = interp(Xd, Yd, Zd);
			if (tmpValue > m_Threshold2)
				lowcutted = true;
			else {
				tmpValue = interp(Xd + rayx, Yd + rayy, Zd + rayz);
				if (tmpValue > m_Threshold2)
					lowcutted = true;
			}

			for (;;) {

				// Each quarter cell sets what to search for: tok 1 when starting in tissue and the
				// cell's minimum is below m_Threshold2, tok 2 (overriding 1, with curthres raised)
				// when its maximum exceeds m_Threshold, and tok 3 when starting outside and its
				// maximum exceeds the current level.
				if (X >= 0 && X < m_VoxelsXSS && Y >= 0 && Y < m_VoxelsYSS && Z1 >= 0 && Z1 < m_VoxelsZSS) {
					int jump0 = (m_VoxelsZSS - Z1) * m_SizexySS + Y * m_SizexSS + X;
					if (jump0 < m_SSmallData.length) {
						int tok = 0;
						if (lowcutted) {
							if (m_SSmallData2[jump0] < m_Threshold2) {
								tok = 1;
							}
							if (m_SSmallData[jump0] > m_Threshold) {
								tok = 2;
								curthres = m_Threshold;
							}
						} else {
							if (m_SSmallData[jump0] > curthres) {
								tok = 3;
							}
						}
						if (tok > 0) {

							// edgeFinder2 starts seven steps back, never before the entry, and
							// receives that start through the per-thread m_tfPos arrays.
							double ssteps = steps - 7;
							if (ssteps < 0)
								ssteps = 0;

							m_RayTracingPanel.getRayTracer().m_tfPosX[thread] = Xd + ssteps * rayx;
							m_RayTracingPanel.getRayTracer().m_tfPosY[thread] = Yd + ssteps * rayy;
							m_RayTracingPanel.getRayTracer().m_tfPosZ[thread] = Zd + ssteps * rayz;

							int res = 0;
							res = edgeFinder2(tok, rayx, rayy, rayz, curthres, thread, steps);

							// A cell can hold both bone and a drop below the soft level; when the
							// bone search found nothing, the soft-tissue exit is searched with tok
							// 1 and tok is restored.
							if (res == 0 && tok == 2 && m_SSmallData2[jump0] < m_Threshold2) {
								tok = 1;
								res = edgeFinder2(tok, rayx, rayy, rayz, m_Threshold2, thread, steps);
								tok = 2;
							}

							// res 2 means a bone crossing was bracketed; res 1 means a soft-tissue
							// crossing was refined, recorded in millimetres from the corner and,
							// for rays starting in tissue, flagged in m_AlphaImg. Either way the
							// bone pass below resumes from this cell and step count.
							if (res == 2)
								break;
							if (res == 1) {
								if (hitPosition2 != null) {
									hitPosition2[2] = m_RayTracingPanel.getRayTracer().m_tfPosX[thread] / m_ScaleX;
									hitPosition2[0] = m_RayTracingPanel.getRayTracer().m_tfPosY[thread] / m_ScaleY;
									hitPosition2[1] = m_RayTracingPanel.getRayTracer().m_tfPosZ[thread] / m_ScaleZ;
								}
								if (lowcutted) {
									m_RayTracingPanel.getRayTracer().m_AlphaImg[i * m_RayTracingPanel.m_BufImgWidth + j] = true;
								}
								break;
							}
							// After a failed bone search the level falls back to m_Threshold2 for
							// the next cells.
							if (tok == 2)
								curthres = m_Threshold2;
						}
					}
				}

				// Advance one quarter cell on each axis; passing the quarter crop bound on the
				// side the ray moves toward ends the ray with 0.
				xdi += rayx4i;
				X = xdi >> 22;
				if (negxi) {
					if (X < m_VoxelsXMinSS)
						return 0;
				} else {
					if (X > m_VoxelsXMaxSS)
						return 0;
				}

				ydi += rayy4i;
				Y = ydi >> 22;
				if (negyi) {
					if (Y < m_VoxelsYMinSS)
						return 0;
				} else {
					if (Y > m_VoxelsYMaxSS)
						return 0;
				}

				zdi += rayz4i;
				Z1 = zdi >> 22;
				if (negzi) {
					if (Z1 < m_VoxelsZMinSS)
						return 0;
				} else {
					if (Z1 > m_VoxelsZMaxSS)
						return 0;
				}

				steps += 4;
			}
		} else {
			curthres = m_Threshold;
			lowcutted = false;
		}

		// Bone pass: find the first quarter cell whose maximum exceeds m_Threshold, then locate
		// the crossing at full resolution.
		curthres = m_Threshold;
		double curthresd = curthres;

		double lowValue = 0;
		double highValue = 0;

		boolean ok = true;
		boolean findedge = false;

		boolean backed = false;

		double tfPosX = 0, tfPosY = 0, tfPosZ = 0;

		for (;;) {
			if (X >= 0 && X < m_VoxelsXSS && Y >= 0 && Y < m_VoxelsYSS && Z1 >= 0 && Z1 < m_VoxelsZSS) {
				// Back up five steps from the cell, never before the entry, and sample there.
				if (m_SSmallData[(m_VoxelsZSSm1 - Z1) * m_SizexySS + Y * m_SizexSS + X] > curthres) {
					double ssteps = steps - 5;
					if (ssteps < 0)
						ssteps = 0;
					tfPosX = Xd + ssteps * rayx;
					tfPosY = Yd + ssteps * rayy;
					tfPosZ = Zd + ssteps * rayz;

					int c;

					tmpValue = interp(tfPosX, tfPosY, tfPosZ);

					ok = true;
					findedge = false;
					// Already above the level: walk back one step at a time, at most 8 steps and
					// no more than the steps taken, until below. Leaving the crop box or the
					// volume (value -1) just after a positive sample makes that sample both ends
					// of the bracket; two non-positive samples abandon this cell.
					if (tmpValue > curthresd) {
						c = 0;
						double preTmpValue;
						for (;;) {
							tfPosX -= rayx;
							tfPosY -= rayy;
							tfPosZ -= rayz;

							preTmpValue = tmpValue;
							if ((tfPosX < m_VoxelsXMind || tfPosX > m_VoxelsXMaxd) || (tfPosY < m_VoxelsYMind || tfPosY > m_VoxelsYMaxd)
									|| (tfPosZ < m_VoxelsZMind || tfPosZ > m_VoxelsZMaxd)) {
								tmpValue = -1;
							} else {
								tmpValue = interp(tfPosX, tfPosY, tfPosZ);
							}

							if (tmpValue < 0) {

								if (preTmpValue > 0) {
									findedge = true;
									lowValue = preTmpValue;
									highValue = preTmpValue;
								} else {
									findedge = false;
									ok = false; // try next square
								}
								break;
							}
							c++;
							if (tmpValue > curthresd && c < 8 && c < steps)
								continue;
							break;
						}
						// The backward walk stopped below the level or on its count limit: the
						// bracket runs from the current sample up to the one a step ahead.
						if (ok && !findedge) {
							lowValue = tmpValue;
							highValue = preTmpValue;
							findedge = true;
						}

					} else {
						// Below the level: walk forward up to 10 steps until above, then step back
						// one so the bracket again runs from tfPos (low) to tfPos + ray (high);
						// outside the crop box the last value is kept and tested once.
						c = 0;
						double preTmpValue;
						for (;;) {
							tfPosX += rayx;
							tfPosY += rayy;
							tfPosZ += rayz;

							preTmpValue = tmpValue;

							boolean cut = true;
							if (!((tfPosX < m_VoxelsXMind || tfPosX > m_VoxelsXMaxd) || (tfPosY < m_VoxelsYMind || tfPosY > m_VoxelsYMaxd)
									|| (tfPosZ < m_VoxelsZMind || tfPosZ > m_VoxelsZMaxd))) {
								cut = false;
							}

							if (!cut) {
								tmpValue = interp(tfPosX, tfPosY, tfPosZ);
								c++;

								if ((tmpValue < curthresd) && c < 10)
									continue;

							}

							if (tmpValue > curthresd) {
								lowValue = preTmpValue;
								highValue = tmpValue;
								tfPosX -= rayx;
								tfPosY -= rayy;
								tfPosZ -= rayz;
								findedge = true;
							}
							break;
						}
					}

					if (findedge) {

						double opx, opy, opz;
						// Threshold refinement on [tfPos, tfPos + ray], skipped for MIP and when
						// the low end is not below the level: one false-position step, then a
						// final linear estimate unless that sample lies within 0.1. Example: 400
						// at t = 0 and 800 at t = 1 with level 500 gives t = 0.25.
						if (m_RayTracingPanel.m_RendMode != 0 && lowValue < curthres) {
							opx = tfPosX;
							opy = tfPosY;
							opz = tfPosZ;
							double t = 0;
							double x1 = 0, x2 = 1;
							double diff1;
							double diff2 = 0;

							tmpValue = lowValue;
							double fna;
							for (int r = 0; r < 1; r++) { // PreCalcEdge
								if (highValue - lowValue < 0.1) {
									break;
								}
								fna = curthres - lowValue;
								diff1 = fna;
								t = x1 + (x2 - x1) * (fna / (highValue - lowValue));

								tfPosX = opx + t * rayx;
								tfPosY = opy + t * rayy;
								tfPosZ = opz + t * rayz;

								tmpValue = interp(tfPosX, tfPosY, tfPosZ);

								diff2 = tmpValue - curthres;
								if (diff2 > -0.1 && diff2 < 0.1)
									break;
								if ((diff2 <= 0 && diff1 > 0) || (diff2 > 0 && diff1 <= 0)) {
									// curthres is between x1 and tmpValue
									x1 = t;
									lowValue = tmpValue;
								} else {
									// curthres is between tmpValue and x2
									x2 = t;
									highValue = tmpValue;
								}
							}
							if (diff2 < -0.1 || diff2 > 0.1) { // Final:
								fna = curthres - lowValue;
								t = x1 + (x2 - x1) * (fna / (highValue - lowValue));
								tfPosX = opx + t * rayx;
								tfPosY = opy + t * rayy;
								tfPosZ = opz + t * rayz;
							}
						}

						// Dispatch by mode: 0 MIP, 1 and 2 x-ray, 6 transfer with the result
						// halved and the colour in hitPosition2, any other mode surface shading
						// below.
						if (m_RayTracingPanel.m_RendMode == 0) {
							return mip(tfPosX, tfPosY, tfPosZ, rayx, rayy, rayz, tmpValue);
						} else if (m_RayTracingPanel.m_RendMode == 1) {
							return xray(tfPosX, tfPosY, tfPosZ, rayx, rayy, rayz, offset, hitPosition);
						} else if (m_RayTracingPanel.m_RendMode == 2) {
							return xray(tfPosX, tfPosY, tfPosZ, rayx, rayy, rayz, offset, hitPosition);
						} else if (m_RayTracingPanel.m_RendMode == 6) {

							hitPosition[2] = tfPosX / m_ScaleX;
							hitPosition[0] = tfPosY / m_ScaleY;
							hitPosition[1] = tfPosZ / m_ScaleZ;

							short v = transfer(tfPosX, tfPosY, tfPosZ, rayx, rayy, rayz, offset, hitPosition, hitPosition2);
							v = (short) (v / 2);
							return v;

						} else if (Double.isFinite(tfPosX) && Double.isFinite(tfPosY) && Double.isFinite(tfPosZ)) {
							hitPosition[2] = tfPosX / m_ScaleX;
							hitPosition[0] = tfPosY / m_ScaleY;
							hitPosition[1] = tfPosZ / m_ScaleZ;

							// Normal by central differences one voxel either side; a pair with an
							// outside sample (-1) gives 0 on that axis. Each difference is low
							// side minus high side, so the vector points from denser toward less
							// dense material.
							if (m_RayTracingPanel.m_RendMode >= 3) { // Render normal vector for SURFACE
								Xd = tfPosX;
								Yd = tfPosY;
								Zd = tfPosZ;

								double gx = 0, gy = 0, gz = 0;

								double v1, v2, v3, v4, v5, v6;

								v1 = interp(Xd - 1, Yd, Zd);
								v2 = interp(Xd + 1, Yd, Zd);
								if (v1 >= 0 && v2 >= 0)
									gx = (v1 - v2);
								else
									gx = 0;

								v3 = interp(Xd, Yd - 1, Zd);
								v4 = interp(Xd, Yd + 1, Zd);

								if (v3 >= 0 && v4 >= 0)
									gy = (v3 - v4);
								else
									gy = 0;

								v5 = interp(Xd, Yd, Zd - 1);
								v6 = interp(Xd, Yd, Zd + 1);

								if (v5 >= 0 && v6 >= 0)
									gz = (v5 - v6);
								else
									gz = 0;

								// do at shading
								if (m_RayTracingPanel.getRayTracer().m_NormalBuf != null && offset / 3 < m_RayTracingPanel.getRayTracer().m_NormalBuf.length) {
									Vector3f nb = m_RayTracingPanel.getRayTracer().m_NormalBuf[offset / 3];

									// A hit reached with no steps taken and no cut uses the
									// direction to the eye instead of the gradient.
									if ((steps > 0 || cutted || eye == null)) {
										nb.x = (float) gx;
										nb.y = (float) gy;
										nb.z = (float) gz;
										nb.normalize();
									} else {
										nb.x = (float) (eye.x - (hitPosition[2] - m_XLimit));
										nb.y = (float) (eye.y - (hitPosition[0] - m_YLimit));
										nb.z = (float) (eye.z - (hitPosition[1] - m_ZLimit));
										nb.normalize();
									}

								}

								// Mode 5 returns the surface value when the STL import dialog is
								// open and 4095 otherwise.
								if (m_RayTracingPanel.m_RendMode == 5) {
									if (m_RayTracingPanel.m_STLImportDialog != null) {
										return (short) (int) interp(tfPosX, tfPosY, tfPosZ);
									} else {
										return 4095;
									}
								}

							}

							// Averaging behind the surface: m_VoxelTraceCount 0 returns the edge
							// value, 2 and 3 average the next samples that stay above m_Threshold,
							// and other counts walk on at full resolution.
							tfPosX += rayx;
							tfPosY += rayy;
							tfPosZ += rayz;

							if (m_RayTracingPanel.m_VoxelTraceCount == 0)
								return (short) (int) tmpValue;

							double preTmpValue = tmpValue;

							tmpValue = interp(tfPosX, tfPosY, tfPosZ);
							if (tmpValue < 0) {
								if (preTmpValue > 0)
									return (short) (int) preTmpValue;
								else
									return 0;
							}

							if (m_RayTracingPanel.m_VoxelTraceCount == 2) {
								double v2 = interp(tfPosX + rayx, tfPosY + rayy, tfPosZ + rayz);
								if (v2 > m_Threshold) {
									return (short) (int) ((v2 + tmpValue) / 2.0);
								} else {
									return (short) (int) tmpValue;
								}
							}
							if (m_RayTracingPanel.m_VoxelTraceCount == 3) {
								double v2 = interp(tfPosX + rayx, tfPosY + rayy, tfPosZ + rayz);
								double v3 = interp(tfPosX + rayx + rayx, tfPosY + rayy + rayy, tfPosZ + rayz + rayz);
								if (v2 > m_Threshold && v3 > m_Threshold) {
									return (short) (int) ((v3 + v2 + tmpValue) / 3.0);
								} else if (v2 > m_Threshold) {
									return (short) (int) ((v2 + tmpValue) / 2.0);
								} else {
									return (short) (int) tmpValue;
								}
							}

							// Full-resolution walk: a shift by 20 gives the voxel, samples above
							// m_Threshold are summed until divider reaches m_VoxelTraceCount, and
							// leaving the crop box returns the rounded mean so far. Example: count
							// 4 with samples 1500, 1600, 1700 and 1800 returns 1650.
							xdi = (int) (tfPosX * 1048576);
							ydi = (int) (tfPosY * 1048576);
							zdi = (int) (tfPosZ * 1048576);

							double divider = 1;
							value = tmpValue;

							int rayx2i = (int) (rayx * 2 * 1048576);
							int rayy2i = (int) (rayy * 2 * 1048576);
							int rayz2i = (int) (rayz * 2 * 1048576);
							int jump0;

							for (;;) {
								xdi += rayxi;
								X = xdi >> 20;
								if (negxi) {
									if (X < m_VoxelsXMin) {
										return (divider == 0 ? (short) ((int) tmpValue) : (short) (value / divider + 0.5));
									}
								} else {
									if (X > m_VoxelsXMax) {
										return (divider == 0 ? (short) ((int) tmpValue) : (short) (value / divider + 0.5));
									}
								}

								ydi += rayyi;
								Y = ydi >> 20;
								if (negyi) {
									if (Y < m_VoxelsYMin) {
										return (divider == 0 ? (short) ((int) tmpValue) : (short) (value / divider + 0.5));
									}
								} else {
									if (Y > m_VoxelsYMax) {
										return (divider == 0 ? (short) ((int) tmpValue) : (short) (value / divider + 0.5));
									}
								}

								zdi += rayzi;
								Z1 = zdi >> 20;
								if (negzi) {
									if (Z1 < m_VoxelsZMin) {
										return (divider == 0 ? (short) ((int) tmpValue) : (short) (value / divider + 0.5));
									}
								} else {
									if (Z1 > m_VoxelsZMax) {
										return (divider == 0 ? (short) ((int) tmpValue) : (short) (value / divider + 0.5));
									}
								}

								// The fixed-point interp returns 0 near the volume ends, which
								// counts as below the level.
								tmpValue = interp(xdi, ydi, zdi, X, Y, Z1);
								if (tmpValue > m_Threshold) {
									value += tmpValue;
									if (++divider >= m_RayTracingPanel.m_VoxelTraceCount) {
										return (divider == 0 ? (short) ((int) tmpValue) : (short) (value / divider + 0.5));
									}
								} else {
									// skip ahead on the half size data until it is over the threshold again
									do {

										// Skip through the half grid two voxels at a time until a
										// cell's maximum exceeds m_Threshold, then step back one
										// voxel so the full-resolution walk resumes just before
										// it; offsets outside the half grid keep the skip going.
										xdi += rayx2i;
										X = xdi >> 21;
										if (negxi) {
											if (X < m_VoxelsXMinS) {
												return (divider == 0 ? (short) ((int) tmpValue) : (short) (value / divider + 0.5));
											}
										} else {
											if (X > m_VoxelsXMaxS) {
												return (divider == 0 ? (short) ((int) tmpValue) : (short) (value / divider + 0.5));
											}
										}

										ydi += rayy2i;
										Y = ydi >> 21;
										if (negyi) {
											if (Y < m_VoxelsYMinS) {
												return (divider == 0 ? (short) ((int) tmpValue) : (short) (value / divider + 0.5));
											}
										} else {
											if (Y > m_VoxelsYMaxS) {
												return (divider == 0 ? (short) ((int) tmpValue) : (short) (value / divider + 0.5));
											}
										}

										zdi += rayz2i;
										Z1 = zdi >> 21;
										if (negzi) {
											if (Z1 < m_VoxelsZMinS) {
												return (divider == 0 ? (short) ((int) tmpValue) : (short) (value / divider + 0.5));
											}
										} else {
											if (Z1 > m_VoxelsZMaxS) {
												return (divider == 0 ? (short) ((int) tmpValue) : (short) (value / divider + 0.5));
											}
										}

										jump0 = (m_VoxelsZS - Z1) * m_SizexyS + Y * m_SizexS + X;

									} while (jump0 <= 0 || jump0 >= m_SmallData.length || m_SmallData[jump0] <= m_Threshold);
									xdi -= rayxi;
									ydi -= rayyi;
									zdi -= rayzi;
								}
							}
						}
						// An edge whose position is not finite gives nothing to shade.
						return 0;
					} // FindEdgeOK
				}
				// No edge in this cell: keep stepping through the quarter grid.
				backed = false;
			}

			xdi += rayx4i;
			X = xdi >> 22;
			if (negxi) {
				if (X < m_VoxelsXMinSS)
					return 0;
			} else {
				if (X > m_VoxelsXMaxSS)
					return 0;
			}

			ydi += rayy4i;
			Y = ydi >> 22;
			if (negyi) {
				if (Y < m_VoxelsYMinSS)
					return 0;
			} else {
				if (Y > m_VoxelsYMaxSS)
					return 0;
			}

			zdi += rayz4i;
			Z1 = zdi >> 22;
			if (negzi) {
				if (Z1 < m_VoxelsZMinSS)
					return 0;
			} else {
				if (Z1 > m_VoxelsZMaxSS)
					return 0;
			}

			steps += 4;
		} // Edge for()
	}

	// Projection mean: samples at as many unit steps as the largest voxel count, counts samples
	// within one voxel of the border or outside as 0, and divides the sum by that step count.
	// Example: 400 steps with 100 samples of 800 give 200.
	private short virtualXrayCeph(double Xd, double Yd, double Zd, double rayx, double rayy, double rayz) {

		int i, maxsteps = Math.max(m_VoxelsX, Math.max(m_VoxelsY, m_VoxelsZ));

		int sum, v;

		sum = 0;

		for (i = 0; i < maxsteps; i++) {

			v = 0;
			if (Xd < 1 || Yd < 1 || Zd < 1 || Xd >= m_VoxelsX - 1 || Yd >= m_VoxelsY - 1 || Zd >= m_VoxelsZ - 1) {
				v = 0;
			} else {
				v = (int) interp(Xd, Yd, Zd);
				if (v < 0)
					v = 0;
			}

			sum += v;

			Xd += rayx;
			Yd += rayy;
			Zd += rayz;

		}

		return (short) (sum / maxsteps);

	}

	// Front-to-back compositing: each sample's opacity times the light still left is added to
	// count and weights its intensity and pseudo-colour; the light left falls by the raw opacity
	// and accumulation stops once it is below 0.01. Returns the weighted mean intensity, writes
	// the mean colour to rgb and records the first crossing of the custom level in hitPosition.
	// Example: opacities 0.5 and 0.5 give weights 0.5 and 0.25, then no light is left.
	private short transfer(double Xd, double Yd, double Zd, double rayx, double rayy, double rayz, int offset, double hitPosition[], double rgb[]) {
		boolean negxi = rayx < 0;
		boolean negyi = rayy < 0;
		boolean negzi = rayz < 0;

		double maxvd = 0;
		double count = 0;
		double tmp = 0, preTmp = 0;
		double curthres = (m_MOpacity1 > m_MOpacity2 ? m_MThreshold1 : m_MThreshold2);
		double td;
		boolean surf = false;
		double lightleft = 1, fopa, dopar;
		int tracecount = 0;
		double red, green, blue;
		red = green = blue = 0;

		// Sample limit applied while m_VoxelTraceCount < 28: (count + 1) / voxel size * 3, so
		// count 3 with 0.2 mm voxels allows 60 samples; at 28 or more only leaving the volume or
		// crop box ends the march.
		int maxtrace = (int) ((m_RayTracingPanel.m_VoxelTraceCount + 1) / m_VoxelSize * 3);
		boolean checkmax = m_RayTracingPanel.m_VoxelTraceCount < 28;
		boolean opacityfull = false;

		for (;;) {
			preTmp = tmp;
			tmp = interp(Xd, Yd, Zd);

			// A negative sample means interp left the volume; it ends the ray only after two
			// samples, so the start may sit on the border. With no opacity gathered the result is
			// 0 and rgb keeps its contents.
			if (tmp < 0 && tracecount > 1) {
				if (count <= 0)
					return (short) (maxvd);
				rgb[0] = red / count;
				rgb[1] = green / count;
				rgb[2] = blue / count;
				return ((short) (maxvd / count));
			}
			tracecount++;

			if (!opacityfull) {
				int tempu = (int) tmp;
				if (tempu > 4095)
					tempu = 4095;
				else if (tempu < 0)
					tempu = 0;

				dopar = m_Opacity[tempu];
				if (dopar > 0) {
					fopa = lightleft * dopar;
					count += fopa;
					maxvd += tempu * fopa;

					red += fopa * m_PseudoLUT4096r[tempu];
					green += fopa * m_PseudoLUT4096g[tempu];
					blue += fopa * m_PseudoLUT4096b[tempu];

					lightleft -= dopar;
					if (lightleft < 0.01)
						opacityfull = true;
				}
			}

			if (!surf) {
				td = tmp - curthres;
				if (td > 0) {
					double tfPosX = Xd - rayx;
					double tfPosY = Yd - rayy;
					double tfPosZ = Zd - rayz;

					double t;
					double d = tmp - preTmp;
					// The crossing is interpolated between the previous and current sample when
					// they differ by more than 0.1; otherwise the previous position is used.
					if (d > 0.1) {
						t = (curthres - preTmp) / (tmp - preTmp);
						tfPosX = tfPosX + t * rayx;
						tfPosY = tfPosY + t * rayy;
						tfPosZ = tfPosZ + t * rayz;
					}

					hitPosition[2] = tfPosX / m_ScaleX;
					hitPosition[0] = tfPosY / m_ScaleY;
					hitPosition[1] = tfPosZ / m_ScaleZ;
					surf = true;

					if (lightleft < 0.01) {

						rgb[0] = red / count;
						rgb[1] = green / count;
						rgb[2] = blue / count;
						if (count <= 0)
							return (short) (maxvd);

						return (short) (maxvd / count);
					}
				}
			}

			if (checkmax)
				if (tracecount > maxtrace) {

					rgb[0] = red / count;
					rgb[1] = green / count;
					rgb[2] = blue / count;
					if (count <= 0)
						return (short) (maxvd);

					return (short) (maxvd / count);
				}

			Xd += rayx;
			Yd += rayy;
			Zd += rayz;

			// Crop exits return the running means; only the side the ray moves toward is tested on
			// each axis.
			if (negxi) {
				if (Xd < m_VoxelsXMind) {
					if (count <= 0)
						return (short) (maxvd);

					short v = (short) (maxvd / count);
					rgb[0] = red / count;
					rgb[1] = green / count;
					rgb[2] = blue / count;
					return v;
				}
			} else if (Xd > m_VoxelsXMaxd) {
				if (count <= 0)
					return (short) (maxvd);

				short v = (short) (maxvd / count);
				rgb[0] = red / count;
				rgb[1] = green / count;
				rgb[2] = blue / count;
				return v;
			}

			if (negyi) {
				if (Yd < m_VoxelsYMind) {
					if (count <= 0)
						return (short) (maxvd);

					short v = (short) (maxvd / count);
					rgb[0] = red / count;
					rgb[1] = green / count;
					rgb[2] = blue / count;
					return v;
				}
			} else if (Yd > m_VoxelsYMaxd) {
				if (count <= 0)
					return (short) (maxvd);

				short v = (short) (maxvd / count);
				rgb[0] = red / count;
				rgb[1] = green / count;
				rgb[2] = blue / count;
				return v;
			}
			if (negzi) {
				if (Zd < m_VoxelsZMind) {
					if (count <= 0)
						return (short) (maxvd);

					short v = (short) (maxvd / count);
					rgb[0] = red / count;
					rgb[1] = green / count;
					rgb[2] = blue / count;
					return v;
				}
			} else if (Zd > m_VoxelsZMaxd) {
				if (count <= 0)
					return (short) (maxvd);

				short v = (short) (maxvd / count);
				rgb[0] = red / count;
				rgb[1] = green / count;
				rgb[2] = blue / count;
				return v;
			}

		}
	}

	// Weighted mean of the samples above m_Threshold: each gets tw = 2 * (value - m_Threshold) /
	// (4095 - m_Threshold) times the weight left, and the weight drops by weightloss * tw. The
	// march ends when the weight falls to 0.01 or the volume or crop box is left, returning maxvd
	// / count, or maxvd itself while count < 1.
	private short xray(double _Xd, double _Yd, double _Zd, double _rayx, double _rayy, double _rayz, int offset, double hitPosition[]) {

		if (m_RayTracingPanel.m_IsCephDialog && m_RayTracingPanel.m_XrayCeph) {
			hitPosition[2] = _Xd / m_ScaleX;
			hitPosition[0] = _Yd / m_ScaleY;
			hitPosition[1] = _Zd / m_ScaleZ;

			return virtualXrayCeph(_Xd, _Yd, _Zd, _rayx, _rayy, _rayz);
		}

		double Xd = _Xd, Yd = _Yd, Zd = _Zd;
		double rayx = _rayx, rayy = _rayy, rayz = _rayz;
		boolean negxi = rayx < 0;
		boolean negyi = rayy < 0;
		boolean negzi = rayz < 0;
		double maxvd = 0;
		double count = 0;
		double tmp = 0, preTmp = 0;
		double curthres = m_Threshold;
		double td;
		boolean surf = false;

		double weight = 1;
		double weightloss = 1;
		// Larger m_VoxelTraceCount values use smaller losses, so the ray reaches deeper; 28 gives
		// no loss and counts not listed keep a loss of 1. Example with m_Threshold 1000 and count
		// 3: a sample of 2547.5 gives tw 1.0, adds 2547.5 to maxvd and 1 to count, and leaves
		// weight 0.36.
		if (m_RayTracingPanel.m_VoxelTraceCount == 0)
			weightloss = 0.8;
		if (m_RayTracingPanel.m_VoxelTraceCount == 3)
			weightloss = 0.64;
		if (m_RayTracingPanel.m_VoxelTraceCount == 6)
			weightloss = 0.4096;
		if (m_RayTracingPanel.m_VoxelTraceCount == 9)
			weightloss = 0.262144;
		if (m_RayTracingPanel.m_VoxelTraceCount == 12)
			weightloss = 0.16777216;
		if (m_RayTracingPanel.m_VoxelTraceCount == 15)
			weightloss = 0.1073741824;
		if (m_RayTracingPanel.m_VoxelTraceCount == 18)
			weightloss = 0.068719476736;
		if (m_RayTracingPanel.m_VoxelTraceCount == 21)
			weightloss = 0.04398046511104;
		if (m_RayTracingPanel.m_VoxelTraceCount == 24)
			weightloss = 0.0281474976710656;
		if (m_RayTracingPanel.m_VoxelTraceCount == 27)
			weightloss = 0.018014398509481985;
		if (m_RayTracingPanel.m_VoxelTraceCount == 28)
			weightloss = (0);

		double maxtw = 4095 - m_Threshold;
		if (maxtw < 1)
			maxtw = 1;
		double tw, wtw;

		double rayx2 = rayx * 2;
		double rayy2 = rayy * 2;
		double rayz2 = rayz * 2;

		// Fast mode for heavy traces in mode 1 takes double steps and doubles the loss to match.
		boolean faster = m_RayTracingPanel.m_VoxelTraceCount >= 15 && m_RayTracingPanel.m_FastRendering
				&& (m_RayTracingPanel.m_RendMode == 1);

		int tracecount = 0;

		for (;;) {

			// preTmp holds the running sum rather than the previous sample, and hitPosition is
			// placed where that sum first exceeds the threshold, interpolated over the last step.
			preTmp = maxvd;
			tmp = interp(Xd, Yd, Zd);
			if (tmp < 0 && tracecount > 1) {
				if (count < 1)
					return (short) (maxvd);

				return (short) (maxvd / count);
			}
			tracecount++;

			td = tmp - m_Threshold;
			if (td > 0) {

				tw = td / maxtw * 2;
				wtw = weight * tw;
				maxvd += tmp * wtw;
				count += wtw;
				if (surf == false && maxvd > curthres) {
					double tfPosX = Xd - rayx;
					double tfPosY = Yd - rayy;
					double tfPosZ = Zd - rayz;
					double t;
					if (preTmp >= 0) {
						t = (curthres - preTmp) / (maxvd - preTmp);
					} else {
						t = 0;
					}
					tfPosX = tfPosX + t * rayx;
					tfPosY = tfPosY + t * rayy;
					tfPosZ = tfPosZ + t * rayz;

					hitPosition[2] = tfPosX / m_ScaleX;
					hitPosition[0] = tfPosY / m_ScaleY;
					hitPosition[1] = tfPosZ / m_ScaleZ;
					surf = true;
				}

				if (faster) {
					weight -= weightloss * tw * 2;
				} else {
					weight -= weightloss * tw;
				}
				// Weight spent: with no surface recorded yet, the current position becomes the
				// hit.
				if (weight <= 0.01) {
					if (surf == false) {
						hitPosition[2] = Xd / m_ScaleX;
						hitPosition[0] = Yd / m_ScaleY;
						hitPosition[1] = Zd / m_ScaleZ;
					}
					return (short) (maxvd / count);
				}
			}
			if (faster) {
				Xd += rayx2;
				Yd += rayy2;
				Zd += rayz2;
			} else {
				Xd += rayx;
				Yd += rayy;
				Zd += rayz;
			}

			if (negxi) {
				if (Xd < m_VoxelsXMind) {
					if (count < 1)
						return (short) (maxvd);

					short v = (short) (maxvd / count);
					return v;
				}
			} else if (Xd > m_VoxelsXMaxd) {
				if (count < 1)
					return (short) (maxvd);

				short v = (short) (maxvd / count);
				return v;
			}

			if (negyi) {
				if (Yd < m_VoxelsYMind) {
					if (count < 1)
						return (short) (maxvd);

					short v = (short) (maxvd / count);
					return v;
				}
			} else if (Yd > m_VoxelsYMaxd) {
				if (count < 1)
					return (short) (maxvd);

				short v = (short) (maxvd / count);
				return v;
			}
			if (negzi) {
				if (Zd < m_VoxelsZMind) {
					if (count < 1)
						return (short) (maxvd);

					short v = (short) (maxvd / count);
					return v;
				}
			} else if (Zd > m_VoxelsZMaxd) {
				if (count < 1)
					return (short) (maxvd);

				short v = (short) (maxvd / count);
				return v;
			}
		}
	}

	// Maximum intensity projection from the given point, starting with tmpValue as the maximum. A
	// window longer than 1 makes it take the maximum of a running mean; the window grows with
	// m_VoxelTraceCount from 1 to 22 and is halved in fast rendering, which also doubles the step.
	// Stops on leaving the crop box or after 2000 steps.
	private short mip(double Xd, double Yd, double Zd, double rayx, double rayy, double rayz, double tmpValue) {

		boolean negxi = rayx < 0;
		boolean negyi = rayy < 0;
		boolean negzi = rayz < 0;

		double maxvd = tmpValue;
		int maxc = 2000;
		double rolling[] = null;
		if (m_RayTracingPanel.m_VoxelTraceCount == 0)
			rolling = new double[1];
		else if (m_RayTracingPanel.m_VoxelTraceCount == 3)
			rolling = new double[2];
		else if (m_RayTracingPanel.m_VoxelTraceCount == 6)
			rolling = new double[4];
		else if (m_RayTracingPanel.m_VoxelTraceCount == 9)
			rolling = new double[8];
		else if (m_RayTracingPanel.m_VoxelTraceCount == 12)
			rolling = new double[10];
		else if (m_RayTracingPanel.m_VoxelTraceCount == 15)
			rolling = new double[12];
		else if (m_RayTracingPanel.m_VoxelTraceCount == 18)
			rolling = new double[14];
		else if (m_RayTracingPanel.m_VoxelTraceCount == 21)
			rolling = new double[16];
		else if (m_RayTracingPanel.m_VoxelTraceCount == 24)
			rolling = new double[18];
		else if (m_RayTracingPanel.m_VoxelTraceCount == 27)
			rolling = new double[20];
		else if (m_RayTracingPanel.m_VoxelTraceCount == 28)
			rolling = new double[22];
		else
			rolling = new double[22];
		if (m_RayTracingPanel.m_FastRendering && rolling.length > 1)
			rolling = new double[rolling.length / 2];

		int rollen = rolling == null ? 0 : rolling.length;
		int rollpos = 0;
		double rollsum = 0;

		for (;;) { // MIP:

			if (m_RayTracingPanel.m_FastRendering) {
				Xd += rayx * 2;
				Yd += rayy * 2;
				Zd += rayz * 2;
			} else {
				Xd += rayx;
				Yd += rayy;
				Zd += rayz;
			}

			if (negxi) {
				if (Xd < m_VoxelsXMin) {
					return (short) (maxvd);
				}
			} else {
				if (Xd > m_VoxelsXMax) {
					return (short) (maxvd);
				}
			}

			if (negyi) {
				if (Yd < m_VoxelsYMin) {
					return (short) (maxvd);
				}
			} else {
				if (Yd > m_VoxelsYMax) {
					return (short) (maxvd);
				}
			}

			if (negzi) {
				if (Zd < m_VoxelsZMin) {
					return (short) (maxvd);
				}
			} else {
				if (Zd > m_VoxelsZMax) {
					return (short) (maxvd);
				}
			}

			{
				tmpValue = interp(Xd, Yd, Zd);
				// The window starts filled with zeros, so the first means are pulled down.
				// Example: window 2 with samples 1000 then 3000 gives means 500 and 2000.
				if (rollen > 1) {
					int oldrollpos = rollpos;
					if (++rollpos >= rollen)
						rollpos = 0;
					rollsum -= rolling[rollpos];

					rolling[rollpos] = tmpValue;
					rollsum += rolling[rollpos];
					tmpValue = rollsum / rollen;

					if (tmpValue > maxvd) {
						maxvd = tmpValue;
					}

				} else {
					if (tmpValue > maxvd) {
						maxvd = tmpValue;
					}
				}
			}

			if (--maxc <= 0)
				break;
		}
		return (short) (maxvd);
	}

	// Brackets and refines a threshold crossing around the position stored for this thread in the
	// m_tfPos arrays. tok 1 seeks where the value falls below curthres along the ray, the other
	// toks where it rises above. Returns 2 once a tok 2 crossing is bracketed, without refining; 1
	// after refining and writing the position back; 0 when the start is outside, no crossing is
	// found, or the walk leaves the volume from a non-positive sample.
	private int edgeFinder2(int tok, double rayx, double rayy, double rayz, int curthres, int thread, double steps) {

		boolean ok = true;
		double lowValue = 0;
		double highValue = 0;
		boolean findedge = false;

		double tfPosX = m_RayTracingPanel.getRayTracer().m_tfPosX[thread];
		double tfPosY = m_RayTracingPanel.getRayTracer().m_tfPosY[thread];
		double tfPosZ = m_RayTracingPanel.getRayTracer().m_tfPosZ[thread];

		int c;
		double tmpValue = interp(tfPosX, tfPosY, tfPosZ);

		if (tmpValue >= 0) {
			// tok 1 below the level: walk back up to 8 steps, no more than the steps taken, until
			// at or above, then return to the sample after it; tok 1 above: walk forward up to 16
			// steps until below. Both leave tfPos on the low sample with the high one a step
			// behind.
			if (tok == 1) {
				if (tmpValue < curthres) {
					c = 0;
					double preTmpValue;
					for (;;) {
						tfPosX -= rayx;
						tfPosY -= rayy;
						tfPosZ -= rayz;

						preTmpValue = tmpValue;
						if ((tfPosX < m_VoxelsXMin || tfPosX > m_VoxelsXMax) || (tfPosY < m_VoxelsYMin || tfPosY > m_VoxelsYMax)
								|| (tfPosZ < m_VoxelsZMin || tfPosZ > m_VoxelsZMax)) {
							tmpValue = -1;
						} else {
							tmpValue = interp(tfPosX, tfPosY, tfPosZ);
						}

						if (tmpValue < 0) {

							if (preTmpValue > 0) {
								findedge = true;
								highValue = preTmpValue;
								lowValue = preTmpValue;
							} else {
								findedge = false;
								ok = false; // try next square
							}
							break;
						}
						c++;
						if (tmpValue < curthres && c < 8 && c < steps)
							continue;
						break;
					}
					if (ok && !findedge) {
						highValue = tmpValue;
						lowValue = preTmpValue;
						findedge = true;
						tfPosX += rayx;
						tfPosY += rayy;
						tfPosZ += rayz;
					}
				} else {
					c = 0;
					double preTmpValue;
					for (;;) {
						tfPosX += rayx;
						tfPosY += rayy;
						tfPosZ += rayz;
						preTmpValue = tmpValue;

						if (tfPosX < m_VoxelsXMin || tfPosX > m_VoxelsXMax || tfPosY < m_VoxelsYMin || tfPosY > m_VoxelsYMax || tfPosZ < m_VoxelsZMin
								|| tfPosZ > m_VoxelsZMax)
							break;
						tmpValue = interp(tfPosX, tfPosY, tfPosZ);
						c++;
						if (tmpValue > curthres && c < 16)
							continue;
						break;
					}

					if (tmpValue < curthres) {
						highValue = preTmpValue;
						lowValue = tmpValue;
						findedge = true;
					}
				}
			} else if (tmpValue > curthres) {
				// Rising crossing for tok 2 and 3: walk back up to 8 steps while above, or forward
				// up to 16 while below, using the integer crop bounds; tfPos ends on the low
				// sample with the high one a step ahead.
				c = 0;
				double preTmpValue;
				for (;;) {
					tfPosX -= rayx;
					tfPosY -= rayy;
					tfPosZ -= rayz;

					preTmpValue = tmpValue;

					if ((tfPosX < m_VoxelsXMin || tfPosX > m_VoxelsXMax) || (tfPosY < m_VoxelsYMin || tfPosY > m_VoxelsYMax)
							|| (tfPosZ < m_VoxelsZMin || tfPosZ > m_VoxelsZMax)) {
						tmpValue = -1;
					} else {
						tmpValue = interp(tfPosX, tfPosY, tfPosZ);
					}

					if (tmpValue < 0) {

						if (preTmpValue > 0) {
							lowValue = preTmpValue;
							highValue = preTmpValue;
							findedge = true;
						} else {
							findedge = false;
							ok = false; // try next square
						}
						break;
					}
					c++;
					if (tmpValue > curthres && c < 8 && c < steps)
						continue;
					break;
				}
				if (ok && !findedge) {
					lowValue = tmpValue;
					highValue = preTmpValue;
					findedge = true;
				}

			} else {
				c = 0;
				double preTmpValue;
				for (;;) {
					tfPosX += rayx;
					tfPosY += rayy;
					tfPosZ += rayz;

					preTmpValue = tmpValue;

					boolean cut = true;
					if (!((tfPosX < m_VoxelsXMin || tfPosX > m_VoxelsXMax) || (tfPosY < m_VoxelsYMin || tfPosY > m_VoxelsYMax)
							|| (tfPosZ < m_VoxelsZMin || tfPosZ > m_VoxelsZMax))) {
						cut = false;
					}

					if (!cut) {
						tmpValue = interp(tfPosX, tfPosY, tfPosZ);
						c++;

						if ((tmpValue < curthres) && c < 16)
							continue;

					}

					if (tmpValue > curthres) {
						lowValue = preTmpValue;
						highValue = tmpValue;
						tfPosX -= rayx;
						tfPosY -= rayy;
						tfPosZ -= rayz;
						findedge = true;
					}
					break;
				}
			}
		}

		if (ok) {
			if (findedge) {
				// A bone crossing is only bracketed here; the bone pass in trace refines it.
				if (tok == 2) {
					return 2;
				}

				double diff1;
				double diff2;
				double opx, opy, opz;

				opx = tfPosX;
				opy = tfPosY;
				opz = tfPosZ;
				double t = 0;
				double x1 = 0, x2 = 1;
				// Three false-position steps within the bracket. For tok 1 the value falls along
				// the ray, so the divisor is negated and t moves back from tfPos: low 400 here,
				// high 800 a step behind and level 500 give t = -0.25 on the first step.
				for (int r = 0; r < 3; r++) {

					if (highValue - lowValue < 0.1) {
						break;
					}
					diff1 = curthres - lowValue;
					if (tok == 1)
						t = x1 + (x2 - x1) * (diff1 / (lowValue - highValue));
					else
						t = x1 + (x2 - x1) * (diff1 / (highValue - lowValue));

					tfPosX = opx + t * rayx;
					tfPosY = opy + t * rayy;
					tfPosZ = opz + t * rayz;
					tmpValue = interp(tfPosX, tfPosY, tfPosZ);
					diff2 = tmpValue - curthres;
					if ((diff2 <= 0 && diff1 > 0) || (diff2 > 0 && diff1 <= 0)) {
						// curthres is between x1 and tmpValue
						x1 = t;
						lowValue = tmpValue;
					} else {
						// curthres is between tmpValue and x2
						x2 = t;
						highValue = tmpValue;
					}
				}
				// Final linear estimate whenever the bracket is still wider than 0.1 in value.
				if (highValue - lowValue > 0.1) {
					t = x1 + (x2 - x1) * ((curthres - lowValue) / (highValue - lowValue));
					tfPosX = opx + t * rayx;
					tfPosY = opy + t * rayy;
					tfPosZ = opz + t * rayz;
				}

				// The refined position goes back to the per-thread arrays, where trace reads it
				// for hitPosition2.
				m_RayTracingPanel.getRayTracer().m_tfPosX[thread] = tfPosX;
				m_RayTracingPanel.getRayTracer().m_tfPosY[thread] = tfPosY;
				m_RayTracingPanel.getRayTracer().m_tfPosZ[thread] = tfPosZ;
				return 1;
			}
		}
		return 0;
	}

	// Per-thread scratch indexed by thread number; sorter returns -1 while its row is null.
	int vals[][];
	int voffs[][];

	// Fills voffs[t] with the 27 offsets of the 3x3x3 neighbourhood around X from the precomputed
	// z and y offsets passed in, and returns the largest m_SmallData value among those inside the
	// array, or -1 when none are.
	private int ssorter(int Zm1m_Sizexy, int Zm_Sizexy, int Zp1m_Sizexy, int Ym1m_Sizex, int Ym_Sizex, int Yp1m_Sizex,
			int X, int Z, int t) {
		voffs[t][0] = Zm1m_Sizexy + Ym1m_Sizex + X - 1;
		voffs[t][1] = voffs[t][0] + 1;
		voffs[t][2] = voffs[t][1] + 1;
		voffs[t][3] = Zm1m_Sizexy + Ym_Sizex + X - 1;
		voffs[t][4] = voffs[t][3] + 1;
		voffs[t][5] = voffs[t][4] + 1;
		voffs[t][6] = Zm1m_Sizexy + Yp1m_Sizex + X - 1;
		voffs[t][7] = voffs[t][6] + 1;
		voffs[t][8] = voffs[t][7] + 1;

		voffs[t][9] = Zm_Sizexy + Ym1m_Sizex + X - 1;
		voffs[t][10] = voffs[t][9] + 1;
		voffs[t][11] = voffs[t][10] + 1;
		voffs[t][12] = Zm_Sizexy + Ym_Sizex + X - 1;
		voffs[t][13] = voffs[t][12] + 1;
		voffs[t][14] = voffs[t][13] + 1;
		voffs[t][15] = Zm_Sizexy + Yp1m_Sizex + X - 1;
		voffs[t][16] = voffs[t][15] + 1;
		voffs[t][17] = voffs[t][16] + 1;

		voffs[t][18] = Zp1m_Sizexy + Ym1m_Sizex + X - 1;
		voffs[t][19] = voffs[t][18] + 1;
		voffs[t][20] = voffs[t][19] + 1;
		voffs[t][21] = Zp1m_Sizexy + Ym_Sizex + X - 1;
		voffs[t][22] = voffs[t][21] + 1;
		voffs[t][23] = voffs[t][22] + 1;
		voffs[t][24] = Zp1m_Sizexy + Yp1m_Sizex + X - 1;
		voffs[t][25] = voffs[t][24] + 1;
		voffs[t][26] = voffs[t][25] + 1;

		int v = -1;
		int v0;
		for (int i = 0; i < 27; i++) {
			if (voffs[t][i] < 0 || voffs[t][i] >= m_SmallData.length)
				continue;
			v0 = m_SmallData[voffs[t][i]];
			if (v < 0 || v0 > v)
				v = v0;
		}
		return v;
	}

	// Reuses the offsets left in voffs[t] by the last ssorter call for the same thread, so it must
	// follow that call; returns the smallest m_SmallData2 value, checked against m_SmallData's
	// length, which matches because markThreshold allocates both with the same size.
	private int ssorter2(int t) {
		int v = -1;
		int v0;
		for (int i = 0; i < 27; i++) {
			if (voffs[t][i] < 0 || voffs[t][i] >= m_SmallData.length)
				continue;
			v0 = m_SmallData2[voffs[t][i]];
			if (v < 0 || v0 < v)
				v = v0;
		}
		return v;
	}

	// Fills voffs[t] with the 9 in-slice offsets around (X, Y) and returns the largest m_Data
	// value over slices Z - 1, Z and Z + 1, skipping slices and offsets out of range; -1 when
	// nothing is in range. Z is a plain slice index here, without the flip.
	private int sorter(int Ym1m_Sizex, int Ym_Sizex, int Yp1m_Sizex, int X, int Z, int t) {

		if (voffs[t] == null)
			return -1;

		int of1 = Ym1m_Sizex + X;
		voffs[t][0] = of1 - 1;
		voffs[t][1] = of1;
		voffs[t][2] = of1 + 1;

		int of2 = Ym_Sizex + X;
		voffs[t][3] = of2 - 1;
		voffs[t][4] = of2;
		voffs[t][5] = of2 + 1;

		int of3 = Yp1m_Sizex + X;
		voffs[t][6] = of3 - 1;
		voffs[t][7] = of3;
		voffs[t][8] = of3 + 1;

		int v = -1;
		int v0;

		int zof1 = Z - 1;
		for (int i = 0; i < 9; i++) {
			if (zof1 < 0 || zof1 >= m_Data.length)
				continue;
			if (voffs[t][i] < 0 || voffs[t][i] >= m_Data[zof1].length)
				continue;

			v0 = m_Data[zof1][voffs[t][i]];
			if (v < 0 || v0 > v)
				v = v0;
		}

		for (int i = 0; i < 9; i++) {
			if (Z < 0 || Z >= m_Data.length)
				continue;
			if (voffs[t][i] < 0 || voffs[t][i] >= m_Data[Z].length)
				continue;

			v0 = m_Data[Z][voffs[t][i]];
			if (v < 0 || v0 > v)
				v = v0;
		}

		int zof2 = Z + 1;
		for (int i = 0; i < 9; i++) {
			if (zof2 < 0 || zof2 >= m_Data.length)
				continue;
			if (voffs[t][i] < 0 || voffs[t][i] >= m_Data[zof2].length)
				continue;

			v0 = m_Data[zof2][voffs[t][i]];
			if (v < 0 || v0 > v)
				v = v0;
		}

		return v;
	}

	// Smallest m_Data value over the same 27 voxels, reusing the offsets from the last sorter call
	// for thread t.
	private int sorter2(int Z, int t) {
		int v = -1;
		int v0;

		int zof1 = Z - 1;
		for (int i = 0; i < 9; i++) {
			if (zof1 < 0 || zof1 >= m_Data.length)
				continue;
			if (voffs[t][i] < 0 || voffs[t][i] >= m_Data[zof1].length)
				continue;
			v0 = m_Data[zof1][voffs[t][i]];
			if (v < 0 || v0 < v)
				v = v0;
		}
		for (int i = 0; i < 9; i++) {
			if (Z < 0 || Z >= m_Data.length)
				continue;
			if (voffs[t][i] < 0 || voffs[t][i] >= m_Data[Z].length)
				continue;
			v0 = m_Data[Z][voffs[t][i]];
			if (v < 0 || v0 < v)
				v = v0;
		}
		int zof2 = Z + 1;
		for (int i = 0; i < 9; i++) {
			if (zof2 < 0 || zof2 >= m_Data.length)
				continue;
			if (voffs[t][i] < 0 || voffs[t][i] >= m_Data[zof2].length)
				continue;
			v0 = m_Data[zof2][voffs[t][i]];
			if (v < 0 || v0 < v)
				v = v0;
		}
		return v;
	}

	final double kernel_divisor = 216;

	boolean cubic = false;

	// Trilinear sample at a voxel-space point with z flipped: the slice read is m_VoxelsZm1 minus
	// the integer part of z, its partner is the next lower slice index, weighted by the fraction.
	// Example with 100 slices and z = 10.3: slices 89 and 88 get weights 0.7 and 0.3. Returns -1
	// off the volume, the outside signal callers test; at slice 0, or when the cell's far corner
	// runs past the end of the slice, it returns the single nearest sample.
	public double interp(double xdd, double ydd, double zdd) {
		int noxif = (int) xdd;
		int noyif = (int) ydd;
		int nozif = (m_VoxelsZm1 - (int) zdd);

		double xd = xdd - noxif;
		double yd = ydd - noyif;
		double zd = (nozif - (m_VoxelsZm1 - zdd));

		// interpolator box:

		int offs1 = m_Sizex * noyif + noxif;

		// offs3 is the (x + 1, y + 1) corner; offs3 - 1 and offs1 + 1 are the cell's other two
		// corners in this slice.
		int offs3 = offs1 + m_Sizex + 1;
		int nozifm1 = nozif - 1;
		if (nozifm1 < 0 || nozif >= m_Data.length) {
			if (nozif < 0 || nozif >= m_Data.length) {
				return -1;
			}
			if (offs1 < 0 || offs1 >= m_Data[nozif].length) {
				return -1;
			}
			return m_Data[nozif][offs1];
		}
		if (offs1 < 0 || offs3 >= m_Data[nozif].length) {
			if (offs1 < 0 || offs1 >= m_Data[nozif].length)
				return -1;
			return m_Data[nozif][offs1];
		}

		if (m_Data[nozif] == null || m_Data[nozifm1] == null)
			return m_Data[nozif][offs1];
		double omzd = 1 - zd;
		double omyd = 1 - yd;
		return (((m_Data[nozif][offs1] * omzd + m_Data[nozifm1][offs1] * zd) * omyd + (m_Data[nozif][offs3 - 1] * omzd + m_Data[nozifm1][offs3 - 1] * zd)
				* yd)
				* (1 - xd) + ((m_Data[nozif][offs1 + 1] * omzd + m_Data[nozifm1][offs1 + 1] * zd) * omyd + (m_Data[nozif][offs3] * omzd + m_Data[nozifm1][offs3] * zd)
				* yd)
				* xd);

	}

	// Same trilinear sampling and edge rules as interp.
	private double interpBIL(double xdd, double ydd, double zdd) {

		int noxif = (int) xdd;
		int noyif = (int) ydd;
		int nozif = (m_VoxelsZm1 - (int) zdd);

		double xd = xdd - noxif;
		double yd = ydd - noyif;
		double zd = (nozif - (m_VoxelsZm1 - zdd));

		// interpolator box:

		int offs1 = m_Sizex * noyif + noxif;

		int offs3 = offs1 + m_Sizex + 1;
		int nozifm1 = nozif - 1;
		if (nozifm1 < 0 || nozif >= m_Data.length) {
			if (nozif < 0 || nozif >= m_Data.length) {
				return -1;
			}
			if (offs1 < 0 || offs1 >= m_Data[nozif].length) {
				return -1;
			}
			return m_Data[nozif][offs1];
		}
		if (offs1 < 0 || offs3 >= m_Data[nozif].length) {
			if (offs1 < 0 || offs1 >= m_Data[nozif].length)
				return -1;
			return m_Data[nozif][offs1];
		}

		if (m_Data[nozif] == null || m_Data[nozifm1] == null)
			return m_Data[nozif][offs1];
		double omzd = 1 - zd;
		double omyd = 1 - yd;
		return (((m_Data[nozif][offs1] * omzd + m_Data[nozifm1][offs1] * zd) * omyd + (m_Data[nozif][offs3 - 1] * omzd + m_Data[nozifm1][offs3 - 1] * zd)
				* yd)
				* (1 - xd) + ((m_Data[nozif][offs1 + 1] * omzd + m_Data[nozifm1][offs1 + 1] * zd) * omyd + (m_Data[nozif][offs3] * omzd + m_Data[nozifm1][offs3] * zd)
				* yd)
				* xd);

	}

	// Trilinear sample for a 20-bit fixed-point position whose voxel indices X, Y and Z the caller
	// has already shifted out; each fraction is the fixed value over 2^20 minus the index, e.g.
	// xdi = 39321600 with X = 37 gives 0.5. Unlike the double version it returns 0, not -1, at
	// slice 0 and past the slice end, so trace's full-resolution walk treats those samples as
	// below threshold.
	public double interp(int xdi, int ydi, int zdi, int X, int Y, int Z) {

		int nozif = (m_VoxelsZm1 - Z);

		double xd = xdi / 1048576.0 - X;
		double yd = ydi / 1048576.0 - Y;
		double zd = (nozif - (m_VoxelsZm1 - zdi / 1048576.0));

		// interpolator box:

		int offs1 = m_Sizex * Y + X;
		int offs3 = offs1 + m_Sizex + 1;
		int nozifm1 = nozif - 1;
		if (nozifm1 < 0 || nozif >= m_Data.length) {
			return 0;
		}
		if (offs1 < 0 || offs3 >= m_Data[nozif].length) {
			return 0;
		}

		double omzd = 1 - zd;
		double omyd = 1 - yd;

		double v2 = m_Data[nozifm1][offs1];
		double v21 = m_Data[nozifm1][offs1 + 1];
		double v4 = m_Data[nozifm1][offs3 - 1];
		double v41 = m_Data[nozifm1][offs3];
		double v1 = m_Data[nozif][offs1];
		double v11 = m_Data[nozif][offs1 + 1];
		double v3 = m_Data[nozif][offs3 - 1];
		double v31 = m_Data[nozif][offs3];

		return (((v1 * omzd + v2 * zd) * omyd + (v3 * omzd + v4 * zd) * yd) * (1 - xd) + ((v11 * omzd + v21 * zd) * omyd + (v31 * omzd + v41 * zd) * yd) * xd);

	}

}
