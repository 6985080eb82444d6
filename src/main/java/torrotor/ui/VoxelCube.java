/*
 * Holds one 16-bit volume, taken from a CImage's raw image, as one short array per z slice with x
 * + y*sizeX indexing. Around it, it builds gray lookup tables from a window, gathers statistics
 * over rectangles, ellipses, boxes and rays, and resamples planar slices and panoramic curves. It
 * also makes rotated, rescaled or binned copies, projections, and vertical-range heuristics built
 * on per-slice histograms. setCImage must come first: size and data getters then return 0 or null
 * without an image, but the slice and panorama methods dereference m_CImage directly. Heavy loops
 * split work over one thread per processor or a static shared pool, and cached levels are reset
 * whenever a new image is set.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import ralradex.tools.ProcessTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.math.RxVector3;
import sellemex.tools.Histogram;
import sellemex.tools.ImageTools;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.types.VolumePosition;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;

public class VoxelCube {
	private CImage m_CImage;

	/**
	 * Default window of width 2000 centred on 1000, i.e. raw values 0..2000. The constructor
	 * builds the tables from it, and the three-argument updateLookupTable rewrites width and level
	 * from whatever min and max it receives.
	 */
	private int m_WindowWidth = 2000;
	private int m_WindowLevel = 1000;
	private double m_WindowGamma = 1.00d;

	/**
	 * After updateLookupTable, m_LookupTable maps every raw value 0..32767 to a gray level 0..255.
	 * m_RGBLookupTable holds the matching opaque ARGB gray for the same index.
	 */
	private short[] m_LookupTable;
	private int[] m_RGBLookupTable;

	/**
	 * Cached results of getTeethThresholdCoeff, getVolumeDataRange and getTeethLevel. The
	 * coefficient and the pano levels count as computed when above zero; m_teethLevel counts as
	 * cached whenever it is above -1. setCImage resets all four.
	 */
	private int m_teethMassPointCoeff = 0;
	private int m_teethLevel = -1;
	private int m_panoBottomLevel = 0;
	private int m_panoTopLevel = 0;

	final static boolean printDebug = false;

	/**
	 * Gamma comes from settings with 1.0 as default. The two tables are allocated with 32768
	 * entries and filled for the default window here, so a freshly built cube never returns null
	 * from getLookupTable.
	 */
	public VoxelCube() {
		m_WindowGamma = RxSettings.getGD(184, 1.00);
		updateLookupTable(m_WindowWidth, m_WindowLevel);

		m_teethMassPointCoeff = 0;
		m_teethLevel = 0;
		m_panoBottomLevel = 0;
		m_panoTopLevel = 0;
	}

	/**
	 * Adopting a non-null image records missing dimension attributes, replaces a non-symmetric raw
	 * image by its cube form, and scales data above 4095 down to 12 bits. A null argument detaches
	 * and drops the current image. Either way the cached teeth and pano levels are cleared, so the
	 * next range query recomputes them for the new volume.
	 */
	public void setCImage(CImage cimage) {
		if (cimage != null) {
			m_CImage = cimage;
			RawImage rawImage = cimage.getRawImage();
			if (rawImage != null) {
				// store the volume dimensions if they are missing
				if (cimage.getAttrib(142) == null) {
					cimage.replaceAttribute(142,
							rawImage.getNumFrames());
					cimage.replaceAttribute(141,
							rawImage.getHeight());
					cimage.replaceAttribute(140,
							rawImage.getWidth());
				}

				// check for nonsymmetric cube
				if (!rawImage.isSymmetric()) {
					// getAsCube's result becomes the image's raw data; the local rawImage still
					// refers to the object read above for the min/max steps that follow.
					RawImage cube = rawImage.getAsCube();
					m_CImage.setRawImage(cube);
				}

				rawImage.getMinValue();
				int max = rawImage.getMaxValue();

				// is it more than 12 bit data?
				if (max > 4095) {
					rawImage.scaleTo12();
					max = rawImage.getMaxValue();
				}
			}
		} else {
			// Before the reference is dropped, the previous image's raw data is detached, so that
			// CImage no longer holds the volume.
			if (m_CImage != null)
				m_CImage.setRawImage(null);
			m_CImage = null;
		}
		// Reset runs for both branches. m_teethLevel is set to -1 here, not 0, so getTeethLevel
		// recomputes instead of returning a cached value.
		m_teethMassPointCoeff = 0;
		m_teethLevel = -1;
		m_panoBottomLevel = 0;
		m_panoTopLevel = 0;

		// scaleData is what changes the data scale; a newly adopted volume always starts at 1.0.
		if (m_CImage != null)
			m_CImage.setDataScale(1.0);

	}

	/**
	 * Falls back to 1.0 mm without an image, so callers converting millimetres to slices get a
	 * finite number.
	 */
	public double getPixelSizeMM() {
		if (m_CImage != null)
			return m_CImage.getPixelSize_mm();
		else
			return 1.0;
	}

	public CImage getCImage() {
		return m_CImage;
	}

	/**
	 * Size getters return 0 when there is no image or no raw image; stack and projection methods
	 * then allocate empty arrays and loop zero times.
	 */
	public int getSizeX() {
		int size = 0;
		if (m_CImage != null)
			if (m_CImage.getRawImage() != null)
				size = m_CImage.getRawImage().getWidth();
		return size;
	}

	public int getSizeY() {
		int size = 0;
		if (m_CImage != null)
			if (m_CImage.getRawImage() != null)
				size = m_CImage.getRawImage().getHeight();
		return size;
	}

	public int getSizeZ() {
		int size = 0;
		if (m_CImage != null)
			if (m_CImage.getRawImage() != null)
				size = m_CImage.getRawImage().getNumFrames();
		return size;
	}

	/**
	 * Returns the live slice arrays, not a copy; each inner array has sizeX*sizeY entries
	 * addressed as x + y*sizeX.
	 */
	public short[][] getData() {
		if (m_CImage != null)
			if (m_CImage.getRawImage() != null)
				return m_CImage.getRawImage().getData16();
		return null;
	}

	/**
	 * Builds a new array of axial slices by resampling every z plane through the orientation with
	 * interpolation on; the stored volume is not changed. Each entry has sizeX*sizeY values.
	 */
	public short[][] getRotatedAxialStack(CubeOrientation orient) {
		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();
		int hdir = 1;
		int wdir = 1;

		short[][] newData = new short[sizeZ][sizeX * sizeY];
		RxVector3 samplingOffset = new RxVector3(0.0, 0.0, 0.0);

		for (int z = 0; z < sizeZ; z++) {
			int slice = z;
			getSlicePixels(CubeOrientation.DIR_Z, orient, sizeX, wdir, sizeY,
					hdir, sizeZ, slice, samplingOffset, newData[z], null, true);
		}

		return newData;
	}

	/**
	 * Same as the axial stack, but steps along y: sizeY planes, each sizeX wide and sizeZ high.
	 */
	public short[][] getRotatedCoronalStack(CubeOrientation orient) {
		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();
		int hdir = 1;
		int wdir = 1;

		short[][] newData = new short[sizeY][sizeX * sizeZ];
		RxVector3 samplingOffset = new RxVector3(0.0, 0.0, 0.0);

		for (int y = 0; y < sizeY; y++) {
			int slice = y;
			getSlicePixels(CubeOrientation.DIR_Y, orient, sizeX, wdir, sizeZ,
					hdir, sizeY, slice, samplingOffset, newData[y], null, true);
		}

		return newData;
	}

	/**
	 * Steps along x: sizeX planes, each sizeY wide and sizeZ high.
	 */
	public short[][] getRotatedSagittalStack(CubeOrientation orient) {
		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();
		int hdir = 1;
		int wdir = 1;

		short[][] newData = new short[sizeX][sizeY * sizeZ];
		RxVector3 samplingOffset = new RxVector3(0.0, 0.0, 0.0);

		for (int x = 0; x < sizeX; x++) {
			int slice = x;
			getSlicePixels(CubeOrientation.DIR_X, orient, sizeY, wdir, sizeZ,
					hdir, sizeX, slice, samplingOffset, newData[x], null, true);
		}

		return newData;
	}

	// GAMMA
	public int getWindowValue() {
		return m_WindowWidth;
	}

	public int getLevelValue() {
		return m_WindowLevel;
	}

	public double getGammaValue() {
		return m_WindowGamma;
	}

	public void setGammaValue(double gamma) {
		m_WindowGamma = gamma;
	}

	public void setDefaultGamma() {
		m_WindowGamma = RxSettings.getGD(184, 1.00);
	}

	public double getDefaultGamma() {
		return RxSettings.getGD(184, 1.00);
	}

	/**
	 * Replaces the gray table by reference and rebuilds the RGB table from it, reading entries as
	 * unsigned. Color rejects components outside 0..255, so entries must already be in that range,
	 * and the RGB table must be at least as long as the new table.
	 */
	public void setLookupTable(short[] lookuptable) {
		m_LookupTable = lookuptable;
		for (int i = 0; i < m_LookupTable.length; i++) {
			int comp = lookuptable[i] & 0x0000ffff;
			Color color = new Color(comp, comp, comp);
			m_RGBLookupTable[i] = color.getRGB();
		}
	}

	/**
	 * Turns width and centre into a range: centre 1000 with width 2000 gives min 0 and max 2000,
	 * since 1000 - 2000/2 = 0. Both tables are allocated once with 32768 entries and reused by
	 * later calls.
	 */
	public void updateLookupTable(int windowWidth, int windowCenter) {
		RxLogWriter.LOG.debug("VoxelCube::updateLookupTable ( windowWidth:"
				+ windowWidth + ",windowCenter:" + windowCenter);
		m_WindowWidth = windowWidth;
		m_WindowLevel = windowCenter;
		int max = 32768;
		if (m_LookupTable == null)
			m_LookupTable = new short[max];
		if (m_RGBLookupTable == null)
			m_RGBLookupTable = new int[max];
		updateLookupTable(windowCenter - windowWidth / 2, windowCenter
				+ windowWidth / 2, m_WindowGamma);
	}

	public void updateLookupTable(int min, int max, double gamma) {
		// lutLen 32767 fills indices 0..32767, one per possible non-negative short. With stretch
		// on, the window is spread over 0..4095.
		calcLut16(m_LookupTable, 32767, 4095, true, min, max, gamma);
		// Width and level are derived from the range actually used, so the getters stay consistent
		// with the table even when this overload is called directly.
		m_WindowWidth = max - min;
		m_WindowLevel = min + (max - min) / 2;
		m_WindowGamma = gamma;

		for (int i = 0; i <= 32767; i++) {
			// Dividing by 16 turns 0..4095 into 0..255. Example with window 0..2000 and gamma 1:
			// raw 1000 gives 1000*4095/2000 + 0.5 = 2048, then 2048/16 = 128.
			m_LookupTable[i] /= 16;
			int comp = m_LookupTable[i];
			if (comp > 255)
				comp = 255;

			// Alpha 255 in the top byte, then the same component for red, green and blue.
			m_RGBLookupTable[i] = 255 << 24 | comp << 16 | comp << 8 | comp;

		}
	}

	/**
	 * lutLen equals nMaxGray, so entries 0..nMaxGray are written and lut needs nMaxGray+1 slots.
	 */
	public static void calcLut16(short[] lut, int nMaxGray, boolean bStretch,
			int nMinVal, int nMaxVal, double dGammaFactor) {
		calcLut16(lut, nMaxGray, nMaxGray, bStretch, nMinVal, nMaxVal,
				dGammaFactor);
	}

	/**
	 * Writes lut[0..lutLen] inclusive, so lut needs lutLen+1 entries. Inputs below nMinVal map to
	 * 0 and inputs above nMaxVal map to nMaxGray. In between, dMax*((n-min)/(max-min))^(1/gamma) +
	 * dMin is rounded and clamped to 0..nMaxGray. Without stretch and with gamma 1, a value inside
	 * the window maps to itself, because dMin is nMinVal and the coefficient is 1.
	 */
	public static void calcLut16(short[] lut, int lutLen, int nMaxGray,
			boolean bStretch, int nMinVal, int nMaxVal, double dGammaFactor) {

		int n = 0;

		// An empty or inverted window is widened to one value below nMaxVal, e.g. 500..500 becomes
		// 499..500, so the width is at least 1 and the power and division below stay defined.
		if (nMinVal >= nMaxVal) {
			nMinVal = nMaxVal - 1;
		}

		// gamma == 0 => division by zero
		if (dGammaFactor < 0.0001) {
			dGammaFactor = 1.0;
		}

		// The exponent actually applied is 1/gamma, so gamma above 1 lifts the middle of the
		// window. With gamma 2, a value a quarter of the way into the window lands halfway up the
		// output range, since 0.25^0.5 = 0.5.
		dGammaFactor = 1.0 / dGammaFactor;

		double dTempMax = nMaxVal - nMinVal;

		double dMin = nMinVal;
		double dMax = dTempMax;

		if (bStretch) {
			dMin = 0;
			dMax = nMaxGray;
		}

		// Chosen so the top of the window, n - nMinVal = dTempMax, maps exactly to dMax whatever
		// the exponent.
		double dCoeff = dMax / Math.pow(dTempMax, dGammaFactor);

		for (n = 0; n <= lutLen; ++n) {
			if (n < nMinVal)
				lut[n] = 0;

			else if (n > nMaxVal)
				lut[n] = (short) nMaxGray;

			else {
				double val = n - nMinVal;
				// Adding 0.5 before the cast to short rounds to the nearest gray for non-negative
				// values.
				val = Math.pow(val, dGammaFactor) * dCoeff + 0.5;
				val += dMin;
				if (val < 0)
					val = 0;
				else if (val > nMaxGray)
					val = nMaxGray;
				lut[n] = (short) val;
			}
		}
	}

	public boolean dataAvailable() {
		return getData() != null;
	}

	public short[] getLookupTable() {
		return m_LookupTable;
	}

	public int[] getRGBLookupTable() {
		return m_RGBLookupTable;
	}

	/**
	 * Samples a width x height grid starting at corner, moving one step along wDir per column and
	 * hDir per row, and truncates each position to a voxel. Returns mean, min and max, each minus
	 * 1000. Grid points outside the volume count as 0 and are still included in the mean. A
	 * zero-sized grid yields a NaN mean and -1000 for min and max.
	 */
	public double[] getRectangularHU(RxVector3 corner, RxVector3 wDir,
			RxVector3 hDir, double width, double height) {

		short[][] data = getData();
		int xSz = getSizeX();
		int ySz = getSizeY();
		int zSz = getSizeZ();

		int cnt = 0;
		boolean first = true;
		double min = 0.0;
		double max = 0.0;
		double huSum = 0.0;

		// width and height are doubles, so a width of 3.5 still gives columns 0..3, four columns.
		for (int i = 0; i < width; i++)
			for (int j = 0; j < height; j++) {
				RxVector3 tmp = corner.add(hDir.scale(j)).add(wDir.scale(i));
				double val;

				int x = (int) tmp.x;
				int y = (int) tmp.y;
				int z = (int) tmp.z;
				if (x > -1 && x < xSz && y > -1 && y < ySz && z > -1
						&& z < zSz) {
					// Slice arrays are addressed x + y*sizeX, the same layout getData documents.
					int index = x + y * xSz;
					if (z > 0 && z < data.length && index > 0
							&& index < data[z].length)
						val = data[z][index];
					else
						val = 0;
				} else
					val = 0;

				huSum += val;
				if (first) {
					min = val;
					max = val;
					first = false;
				} else {
					if (val < min)
						min = val;
					if (val > max)
						max = val;
				}
				cnt++;
			}

		double[] resArr = new double[3];
		resArr[0] = huSum / cnt - 1000;
		resArr[1] = min - 1000;
		resArr[2] = max - 1000;

		return resArr;
	}

	/**
	 * Squares each sample's deviation from mean after subtracting 1000 from the raw value, so mean
	 * must be in the shifted scale, e.g. element 0 of getRectangularHU. The sum is divided by
	 * cnt-1. Points outside the volume add zero deviation but still count. With a single sample,
	 * the integer divisor is 0 and the division throws ArithmeticException.
	 */
	public double getRectangularHUStd(RxVector3 corner, RxVector3 wDir,
			RxVector3 hDir, double width, double height, double mean) {

		short[][] data = getData();
		int xSz = getSizeX();
		int ySz = getSizeY();
		int zSz = getSizeZ();

		int cnt = 0;
		int stdSum = 0;

		for (int i = 0; i < width; i++)
			for (int j = 0; j < height; j++) {
				RxVector3 tmp = corner.add(hDir.scale(j)).add(wDir.scale(i));
				double val;

				int x = (int) tmp.x;
				int y = (int) tmp.y;
				int z = (int) tmp.z;
				if (x > -1 && x < xSz && y > -1 && y < ySz && z > -1
						&& z < zSz) {
					int index = x + y * xSz;
					if (z > 0 && z < data.length && index > 0
							&& index < data[z].length)
						val = (data[z][index] - 1000) - mean;
					else
						val = 0;
				} else
					val = 0;

				stdSum += (val * val);

				cnt++;
			}

		return Math.sqrt(stdSum / (cnt - 1));

	}

	/**
	 * Same sampling and result as getRectangularHU, but only grid points inside the ellipse
	 * inscribed in the width x height rectangle are used. For width = height = 4, the centre is
	 * (2,2) and both divisors are 4: point (0,2) scores exactly 1 and is kept, while corner (0,0)
	 * scores 2 and is skipped. Null slices also read as 0 here.
	 */
	public double[] getEllipticalHU(RxVector3 corner, RxVector3 wDir,
			RxVector3 hDir, double width, double height) {

		short[][] data = getData();
		int xSz = getSizeX();
		int ySz = getSizeY();
		int zSz = getSizeZ();

		int cnt = 0;
		double min = 0.0;
		double max = 0.0;
		double huSum = 0.0;

		boolean first = true;

		double xDiv = 0.25 * width * width;
		double yDiv = 0.25 * height * height;

		double centerX = 0.5 * width;
		double centerY = 0.5 * height;

		for (int i = 0; i < width; i++)
			for (int j = 0; j < height; j++) {
				double a = i - centerX;
				double b = j - centerY;
				// Normalised ellipse test: the squared offset from the centre over the squared
				// half-axis, summed for both axes, must not exceed 1.
				if (((a * a) / xDiv + (b * b) / yDiv) <= 1) {
					RxVector3 tmp = corner.add(hDir.scale(j)).add(wDir.scale(i));

					int x = (int) tmp.x;
					int y = (int) tmp.y;
					int z = (int) tmp.z;
					double val;
					if (x > -1 && x < xSz && y > -1 && y < ySz && z > -1
							&& z < zSz) {
						int index = x + y * xSz;
						if (z > 0 && z < data.length && index > 0
								&& data[z] != null && index < data[z].length)
							val = data[z][index];
						else
							val = 0;
					} else
						val = 0;
					huSum += val;

					if (first) {
						min = val;
						max = val;
						first = false;
					} else {

						if (val < min)
							min = val;
						if (val > max)
							max = val;
					}
					cnt++;
				}
			}

		double[] resArr = new double[3];
		resArr[0] = huSum / cnt - 1000;
		resArr[1] = min - 1000;
		resArr[2] = max - 1000;

		return resArr;
	}

	/**
	 * Squared-deviation counterpart of getEllipticalHU, over the same inscribed ellipse and with
	 * the same mean convention and cnt-1 divisor as getRectangularHUStd.
	 */
	public double getEllipticalHUStd(RxVector3 corner, RxVector3 wDir,
			RxVector3 hDir, double width, double height, double mean) {

		short[][] data = getData();
		int xSz = getSizeX();
		int ySz = getSizeY();
		int zSz = getSizeZ();

		int cnt = 0;
		int stdSum = 0;

		double xDiv = 0.25 * width * width;
		double yDiv = 0.25 * height * height;

		double centerX = 0.5 * width;
		double centerY = 0.5 * height;

		for (int i = 0; i < width; i++)
			for (int j = 0; j < height; j++) {
				double a = i - centerX;
				double b = j - centerY;
				if (((a * a) / xDiv + (b * b) / yDiv) <= 1) {
					RxVector3 tmp = corner.add(hDir.scale(j)).add(wDir.scale(i));
					double val;

					int x = (int) tmp.x;
					int y = (int) tmp.y;
					int z = (int) tmp.z;
					if (x > -1 && x < xSz && y > -1 && y < ySz && z > -1
							&& z < zSz) {
						int index = x + y * xSz;
						if (z > 0 && z < data.length && index > 0
								&& index < data[z].length)
							val = (data[z][index] - 1000) - mean;
						else
							val = 0;
					} else
						val = 0;

					stdSum += (val * val);

					cnt++;
				}
			}

		return Math.sqrt(stdSum / (cnt - 1));

	}

	/**
	 * Samples a box of width x height x depth steps from corner along three direction vectors,
	 * optionally keeping only points inside the inscribed ellipsoid. Returns mean, min and max,
	 * each minus 1000, plus the standard deviation. Unlike the rectangular and elliptical methods,
	 * only samples inside the volume are counted. With no counted samples the mean and the
	 * deviation come out NaN.
	 */
	public double[] getCubicalHU(Point3d corner, Vector3d wDir, Vector3d hDir,
			Vector3d dDir, double width, double height, double depth,
			boolean spherical) {
		short[][] data = getData();
		int xSz = getSizeX();
		int ySz = getSizeY();
		int zSz = getSizeZ();

		double wdirx = wDir.x;
		double wdiry = wDir.y;
		double wdirz = wDir.z;

		double hdirx = hDir.x;
		double hdiry = hDir.y;
		double hdirz = hDir.z;

		double ddirx = dDir.x;
		double ddiry = dDir.y;
		double ddirz = dDir.z;

		double cornerx = corner.x;
		double cornery = corner.y;
		double cornerz = corner.z;

		double xDiv = 0.25 * width * width;
		double yDiv = 0.25 * height * height;
		double zDiv = 0.25 * depth * depth;

		double centerX = 0.5 * width;
		double centerY = 0.5 * height;
		double centerZ = 0.5 * depth;

		// each thread sums up a slab of the width range
		int cpus = Runtime.getRuntime().availableProcessors();
		// One slot per thread for count, min, max, sum and sum of squares. Each thread writes only
		// its own index, so no locking is needed; the results are combined after all threads are
		// joined.
		final double cnts[] = new double[cpus];
		final double mins[] = new double[cpus];
		final double maxs[] = new double[cpus];
		final double huSums[] = new double[cpus];
		final double huSqSums[] = new double[cpus];

		Thread[] threads = new Thread[cpus];

		for (int cc = 0; cc < cpus; cc++) {
			// Thread cc covers width positions from startw up to endw in steps of 1. The last
			// thread always ends at width, so a range that does not divide evenly is still fully
			// covered.
			final double startw = cc * width / cpus;
			final double endw = (cc == (cpus - 1)) ? width : (cc + 1) * width
					/ cpus;
			final int t = cc;
			threads[cc] = new Thread(new Runnable() {
				public void run() {
					double cnt = 0;
					double min = 999999.0;
					double max = 0.0;
					double huSum = 0.0;
					double huSqSum = 0.0;
					// Per-voxel offsets are built incrementally: the width term is added per
					// column, the height term per row, and only the depth term per sample.
					for (double i = startw; i < endw; i++) {
						double idx = cornerx + wdirx * i;
						double idy = cornery + wdiry * i;
						double idz = cornerz + wdirz * i;
						for (double j = 0.0; j < height; j++) {
							double jdx = hdirx * j + idx;
							double jdy = hdiry * j + idy;
							double jdz = hdirz * j + idz;

							for (double k = 0.0; k < depth; k++) {
								if (spherical) {
									double a = i - centerX;
									double b = j - centerY;
									double c = k - centerZ;
									if (((a * a) / xDiv + (b * b) / yDiv + (c * c)
											/ zDiv) > 1) {
										continue;
									}
								}

								int x = (int) (ddirx * k + jdx);
								int y = (int) (ddiry * k + jdy);
								int z = (int) (ddirz * k + jdz);
								if (z >= 0 && z < zSz && y >= 0 && y < ySz
										&& x >= 0 && x < xSz) {
									double val = data[z][x + y * xSz];
									huSum += val;
									huSqSum += val * val;

									if (val < min)
										min = val;
									else if (val > max)
										max = val;
									cnt++;
								}
							}
						}
					}
					cnts[t] = cnt;
					huSums[t] = huSum;
					huSqSums[t] = huSqSum;
					mins[t] = min;
					maxs[t] = max;

				}
			});
			threads[cc].start();

		}

		// Every thread must finish before the per-thread arrays are read; otherwise partial sums
		// would be combined.
		for (int cc = 0; cc < cpus; cc++) {
			try {
				threads[cc].join();
			} catch (InterruptedException e) {
			}

		}

		double cnt = 0;
		double min = 999999.0;
		double max = 0.0;
		double huSum = 0.0;
		double huSqSum = 0.0;
		for (int cc = 0; cc < cpus; cc++) {
			cnt += cnts[cc];
			huSum += huSums[cc];
			huSqSum += huSqSums[cc];

			if (mins[cc] < min)
				min = mins[cc];
			if (maxs[cc] > max)
				max = maxs[cc];
		}

		// One-pass sample deviation, sqrt((n*Σv² - (Σv)²) / (n(n-1))). Subtracting a constant like
		// 1000 does not change it, so it is reported unshifted.
		double stddev = Math
				.sqrt((cnt * huSqSum - huSum * huSum) / (cnt * (cnt - 1)));

		double[] resArr = new double[4];
		resArr[0] = huSum / cnt - 1000;
		resArr[1] = min - 1000;
		resArr[2] = max - 1000;
		resArr[3] = stddev;

		return resArr;

	}

	/**
	 * Sums raw values, without the 1000 shift, at round(stop - start) + 1 points center +
	 * dir*(start + i). start 0 and stop 2.6 give (int)3.1 + 1 = 4 points, at offsets 0, 1, 2 and
	 * 3. The voxel index is computed without bounds checks, so every point must lie inside the
	 * volume.
	 */
	public int getHUSumOfDisk(RxVector3 center, RxVector3 dir, double start,
			double stop) {
		short[][] data = getData();
		int xSz = getSizeX();

		int cnt = (int) ((stop - start) + 0.5) + 1;
		int huSum = 0;
		for (int i = 0; i < cnt; i++) {
			RxVector3 tmp = center.add(dir.scale(start + i));

			int x = (int) tmp.x;
			int y = (int) tmp.y;
			int z = (int) tmp.z;
			huSum += data[z][x + y * xSz];

		}
		return huSum;
	}

	/**
	 * Sum of squared deviations of (value - 1000) from mean along the same points as
	 * getHUSumOfDisk; the caller divides by its own count. The same in-volume requirement applies.
	 */
	public int getHUStdSumOfDisk(RxVector3 center, RxVector3 dir, double start,
			double stop, double mean) {
		short[][] data = getData();
		int xSz = getSizeX();

		int cnt = (int) ((stop - start) + 0.5) + 1;
		int stdSum = 0;
		for (int i = 0; i < cnt; i++) {
			RxVector3 tmp = center.add(dir.scale(start + i));

			int x = (int) tmp.x;
			int y = (int) tmp.y;
			int z = (int) tmp.z;
			double val = (data[z][x + y * xSz] - 1000) - mean;
			stdSum += (val * val);
		}
		return stdSum;
	}

	/**
	 * Averages the 3x3 neighbourhood around the truncated point in the plane normal to dir, and
	 * returns the mean minus 1000. dir is compared by reference to the CubeOrientation constants;
	 * any other object, missing data, or no valid neighbour gives -1000. Invalid neighbours are
	 * stored as 0, so the sum of all nine divided by the valid count is the mean of valid ones:
	 * six valid voxels of 1500 give 9000/6 - 1000 = 500, using integer division.
	 */
	public int getHU3x3(Point3d pnt, Object dir) {
		int x = (int) pnt.x;
		int y = (int) pnt.y;
		int z = (int) pnt.z;
		int hu = 0;
		int xSz = getSizeX();
		int ySz = getSizeY();
		int zSz = getSizeZ();
		int xyreal = xSz * ySz;

		int[] values = new int[9];
		short[][] data = getData();
		if (data == null)
			return -1000;

		int i = 0;
		int sum = 0;
		if (dir == CubeOrientation.DIR_X) {
			if (x >= 0 && x < xSz) {
				for (int zi = -1; zi < 2; zi++) {
					for (int yi = 1; yi > -2; yi--) {
						int zc = z + zi;
						int yc = y + yi;
						if (zc >= 0 && zc < zSz && yc >= 0 && yc < ySz) {
							if (data[zc] == null) {
								values[i] = 0;
							} else {
								values[i] = data[zc][x + yc * xSz];
								sum++;
							}
						} else
							values[i] = 0;
						i++;

					}
				}
			}
		}
		if (dir == CubeOrientation.DIR_Y) {
			if (y >= 0 && y < ySz) {
				for (int zi = -1; zi < 2; zi++) {
					for (int xi = 1; xi > -2; xi--) {
						int zc = z + zi;
						int xc = x + xi;
						if (zc >= 0 && zc < zSz && xc >= 0 && xc < xSz) {
							if (data[zc] == null) {
								values[i] = 0;
							} else {
								values[i] = data[zc][(xc) + y * xSz];
								sum++;
							}
						} else
							values[i] = 0;
						i++;

					}
				}
			}
		}
		if (dir == CubeOrientation.DIR_Z) {
			if (z >= 0 && z < zSz) {
				for (int xi = -1; xi < 2; xi++) {
					for (int yi = 1; yi > -2; yi--) {
						int xc = x + xi;
						int yc = y + yi;
						if (xc >= 0 && xc < xSz && yc >= 0 && yc < ySz) {
							if (data[z] == null) {
								values[i] = 0;
							} else {
								values[i] = data[z][xc + yc * xSz];
								sum++;
							}
						} else
							values[i] = 0;
						i++;

					}
				}
			}
		}
		if (sum != 0) {
			for (i = 0; i < values.length; i++)
				hu += values[i];
			hu = hu / sum - 1000;
		} else
			hu = -1000;

		return hu;
	}

	/**
	 * Scratch vectors reused by every getRowPixels call instead of allocating per row.
	 */
	RxVector3 endPoint = new RxVector3(), xv0 = new RxVector3(), xv1 = new RxVector3();
	/**
	 * Static pool shared by all instances. It is passed to parallelizeThis and the returned pool
	 * is stored back, so later slices reuse it.
	 */
	static ExecutorService m_ThreadPool = null;

	/**
	 * Marches panThickness steps from corner along unitWidthVec and interpolates each step that
	 * lies inside the volume. It keeps a running mean of the last roller_length samples and writes
	 * the largest mean seen. The buffer starts zeroed, so early means are diluted: the first
	 * sample of 2200 with a 22-slot buffer gives a mean of 100. If no step is inside, -1 is
	 * stored.
	 */
	private void getRowPixelsAsPixelMAP(short[] pixels, RxVector3 corner,
			RxVector3 unitWidthVec, int panThickness, int pixeloffset,
			boolean interp, int sizeX, int sizeXM1, int sizeY, int sizeYM1,
			int sizeZ, int sizeZM1, short[][] data) {
		try {
			double rx = corner.x;
			double ry = corner.y;
			double rz = corner.z;

			double dx = unitWidthVec.x;
			double dy = unitWidthVec.y;
			double dz = unitWidthVec.z;

			int w = -1;
			int roller_length = 22;

			if (panThickness < roller_length) {
				roller_length = panThickness;
			}
			// maximum of a running mean along the ray
			int[] roller = new int[roller_length];
			int rollerpos = 0;
			for (int i = panThickness; i > 0; i--) {
				int zif = (int) rz;

				int zic = zif + 1;

				// The upper bounds use size-1 and the next slice must exist, because the
				// interpolation reads the +1 neighbour on each axis.
				if ((rx >= 0 && rx < sizeXM1 && ry >= 0 && ry < sizeYM1
						&& rz >= 0 && rz < sizeZM1) && data[zif] != null
						&& data[zic] != null) {
					// The interpolated value is masked to its low 16 bits and read as unsigned.
					int in = ((int) StitchDialog.interpBIL(rx, ry, rz, sizeX,
							sizeY, data)) & 0xffff;

					roller[rollerpos++] = in;
					if (rollerpos >= roller_length)
						rollerpos = 0;
					int sum = 0;
					for (int j = 0; j < roller_length; j++) {
						sum += roller[j];
					}
					sum = sum / roller_length;
					if (sum > w) {
						w = sum;
					}
				}
				rx += dx;
				ry += dy;
				rz += dz;
			}
			pixels[pixeloffset] = (short) w;
		} catch (ArrayIndexOutOfBoundsException e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Writes one output pixel as a weighted mean of panThickness samples along the ray, with
	 * weights rising to panThickness/2 and falling back to 1. For thickness 6, ht is 3 and the
	 * weights are 1,2,3,3,2,1. The interpolated path uses trilinear sampling; the other path uses
	 * nearest voxels. If fewer than two weight units were gathered, the raw sum is stored: 0 for
	 * none, the value itself for one weight-1 sample.
	 */
	private void getRowPixelsAsPixel(short[] pixels, RxVector3 corner,
			RxVector3 unitWidthVec, int panThickness, int pixeloffset,
			boolean interp, int sizeX, int sizeXM1, int sizeY, int sizeYM1,
			int sizeZ, int sizeZM1, short[][] data) {
		int count = 0;
		int ht = panThickness / 2;

		try {
			int pixelSum = 0;
			int pixesCount = 0;

			if (interp) {
				double rx = corner.x;
				double ry = corner.y;
				double rz = corner.z;

				double dx = unitWidthVec.x;
				double dy = unitWidthVec.y;
				double dz = unitWidthVec.z;

				int w = 1;

				for (int i = panThickness; i > 0; i--) {
					int xif = (int) rx;
					int yif = (int) ry;
					int zif = (int) rz;

					int zic = zif + 1;

					if ((rx >= 0 && rx < sizeXM1 && ry >= 0 && ry < sizeYM1
							&& rz >= 0 && rz < sizeZM1) && data[zif] != null
							&& data[zic] != null) {
						int in = ((int) StitchDialog.interpBIL(rx, ry, rz,
								sizeX, sizeY, data)) & 0xffff;

						pixelSum += w * in;
						count += w;
					}
					rx += dx;
					ry += dy;
					rz += dz;
					// triangular weighting, highest in the middle of the ray
					if (i > ht) {
						if (++w > ht) {
							w = ht;
						}
					} else if (--w < 1) {
						w = 1;
					}

				}
				pixesCount++;
			} else {
				// fixed point stepping with 19 fractional bits
				int intdx = (int) ((unitWidthVec.x) * 0x80000);
				// 0x80000 is 2^19. A coordinate must stay below 4096 voxels (2^31/2^19), or the
				// int overflows. The shift floors, and a slightly negative position becomes -1,
				// which the bounds test rejects.
				int intdy = (int) ((unitWidthVec.y) * 0x80000);
				int intdz = (int) ((unitWidthVec.z) * 0x80000);

				int intrx = (int) ((corner.x) * 0x80000);
				int intry = (int) ((corner.y) * 0x80000);
				int intrz = (int) ((corner.z) * 0x80000);

				int w = 1;
				int oz, ox, oy;
				for (int i = panThickness; i > 0; i--) {
					oz = (intrz) >> 19;
					ox = (intrx) >> 19;
					oy = (intry) >> 19;

					if (oz >= 0 && oz < data.length && oy >= 0 && ox >= 0
							&& oy < sizeY && ox < sizeX && data[oz] != null) {
						pixelSum += w * (((int) data[oz][oy * sizeX + ox])
								& 0xffff);
						count += w;
					}

					intrx += intdx;
					intry += intdy;
					intrz += intdz;
					if (i > ht) {
						if (++w > ht) {
							w = ht;
						}
					} else if (--w < 1) {
						w = 1;
					}
				}

				pixesCount++;
			}

			if (count < 2) {
				pixels[pixeloffset] = (short) pixelSum;
			} else {
				pixels[pixeloffset] = (short) (pixelSum / count);
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Adds, rather than stores, width samples along a row into pixels[pixeloffset-width ..
	 * pixeloffset-1], because i counts down from width. The caller must zero the buffer or mean to
	 * sum. Interpolated values below 0 are skipped; nearest samples outside the volume are
	 * skipped.
	 */
	private void getRowPixelsAsPixel(int[] pixels, RxVector3 corner,
			RxVector3 unitWidthVec, int width, int pixeloffset, boolean interp,
			int sizeX, int sizeY, int sizeZ, short[][] data) {
		try {
			if (interp) {
				double rx = corner.x;
				double ry = corner.y;
				double rz = corner.z;

				double dx = unitWidthVec.x;
				double dy = unitWidthVec.y;
				double dz = unitWidthVec.z;

				for (int i = width; i > 0; i--) {
					double in = StitchDialog.interpBIL(rx, ry, rz, sizeX,
							sizeY, data);
					if (in >= 0) {
						pixels[pixeloffset - i] += (int) in;
					}
					rx += dx;
					ry += dy;
					rz += dz;
				}
			} else {
				int intdx = (int) ((unitWidthVec.x) * 0x80000);
				int intdy = (int) ((unitWidthVec.y) * 0x80000);
				int intdz = (int) ((unitWidthVec.z) * 0x80000);

				int intrx = (int) ((corner.x) * 0x80000);
				int intry = (int) ((corner.y) * 0x80000);
				int intrz = (int) ((corner.z) * 0x80000);

				int oz, ox, oy;
				for (int i = width; i > 0; i--) {
					oz = (intrz) >> 19;
					ox = (intrx) >> 19;
					oy = (intry) >> 19;

					if (oz >= 0 && oz < sizeZ && oy >= 0 && ox >= 0
							&& oy < sizeY && ox < sizeX) {
						pixels[pixeloffset - i] += ((int) data[oz][oy * sizeX
								+ ox]) & 0xffff;
					}
					intrx += intdx;
					intry += intdy;
					intrz += intdz;
				}
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	public void getSlicePixelsAsColumn(short[] pixels, int panThickness, int h,
			RxVector3 corner, RxVector3 unitWidthVec, RxVector3 unitHeightVec,
			int widthPos, int panWidth, boolean interp) {
		getSlicePixelsAsColumn(pixels, panThickness, h, corner, unitWidthVec,
				unitHeightVec, widthPos, panWidth, interp, null, false);
	}

	/**
	 * Fills one output column of h pixels. Row y's value comes from a ray of panThickness steps
	 * along unitWidthVec, starting at corner + y*unitHeightVec. The output index starts at
	 * widthPos and grows by panWidth, so pixels is row-major and panWidth wide. Rows that fall
	 * outside pixels are skipped but the start still advances. mapMode picks the
	 * max-of-running-mean rule instead of the triangular weighted mean.
	 */
	public void getSlicePixelsAsColumn(short[] pixels, int panThickness, int h,
			RxVector3 corner, RxVector3 unitWidthVec, RxVector3 unitHeightVec,
			int widthPos, int panWidth, boolean interp, SimpleStoppable stop,
			boolean mapMode) {
		long start = System.nanoTime();

		int sizeX;
		int sizeXM1;
		int sizeY;
		int sizeYM1;
		int sizeZ;
		int sizeZM1;

		RxVector3 tuc = new RxVector3();
		int pixeloffset;

		// The corner is copied into tuc, so the per-row advance never changes the caller's vector.
		tuc.x = corner.x;
		tuc.y = corner.y;
		tuc.z = corner.z;

		pixeloffset = widthPos;

		sizeX = m_CImage.getRawImage().getWidth();
		sizeXM1 = sizeX - 1;
		sizeY = m_CImage.getRawImage().getHeight();
		sizeYM1 = sizeY - 1;
		sizeZ = m_CImage.getRawImage().getNumFrames();
		sizeZM1 = sizeZ - 1;
		short[][] data = m_CImage.getRawImage().getData16();

		for (int y = 0; y < h; y++) {
			if (pixeloffset >= 0 && pixeloffset < pixels.length) {
				if (mapMode)
					getRowPixelsAsPixelMAP(pixels, tuc, unitWidthVec,
							panThickness, pixeloffset, interp, sizeX, sizeXM1,
							sizeY, sizeYM1, sizeZ, sizeZM1, data);
				else
					getRowPixelsAsPixel(pixels, tuc, unitWidthVec,
							panThickness, pixeloffset, interp, sizeX, sizeXM1,
							sizeY, sizeYM1, sizeZ, sizeZM1, data);

			}
			tuc.x += unitHeightVec.x;
			tuc.y += unitHeightVec.y;
			tuc.z += unitHeightVec.z;
			pixeloffset += panWidth;
		}

		long dbg_end = System.nanoTime();

	}

	public short[] getPanoramicPixels(ArrayList<RxVector3[]> panPnts,
			boolean rawPnts, int minZ, int maxZ, int thickness, boolean interp,
			short[] pixels) {

		return getPanoramicPixels(panPnts, rawPnts, minZ, maxZ, thickness,
				interp, 0, 0, pixels, SimpleStoppable.instance(), false);
	}

	public short[] getPanoramicPixels(ArrayList<RxVector3[]> panPnts,
			boolean rawPnts, int minZ, int maxZ, int thickness, boolean interp,
			int renderMode, int renderModeParam1, short[] pixels) {

		return getPanoramicPixels(panPnts, rawPnts, minZ, maxZ, thickness,
				interp, renderMode, renderModeParam1, pixels,
				SimpleStoppable.instance(), false);
	}

	/**
	 * Each entry of panPnts gives one output column: [0] a curve point, [1] the ray direction
	 * through the thickness, [2] the vertical direction. With rawPnts, [1] and [2] are points and
	 * are turned into unit vectors from [0]. The output is maxZ - minZ rows high. panPnts must not
	 * be empty, since the log text reads its first entry. The stop flag is checked before each
	 * column, so cancelling leaves later columns unwritten.
	 */
	public short[] getPanoramicPixels(ArrayList<RxVector3[]> panPnts,
			boolean rawPnts, int minZ, int maxZ, int thickness, boolean interp,
			int renderMode, int renderModeParam1, short[] pixels,
			SimpleStoppable stop, boolean mapMode) {

		long startTime = System.currentTimeMillis();

		int panWidth = panPnts.size();
		int height = maxZ - minZ;

		// The buffer is treated as double resolution when it holds more than panWidth*height
		// values, e.g. 2*panWidth x 2*height.
		boolean isDouble = pixels.length > panWidth * height;

		String str = String
				.format("VoxelCube.getPanoramicPixels: panPnts:%d corner:[%.2f,%.2f,%.2f], panThickness:%d px, minZ:%d, maxZ:%d, interp: %d \n",
						panPnts.size(), panPnts.get(0)[0].x,
						panPnts.get(0)[0].y, panPnts.get(0)[0].z, thickness,
						minZ, maxZ, (interp) ? 1 : 0);

		int CPUcount = Runtime.getRuntime().availableProcessors();
		// Columns are split evenly and the last thread takes the remainder: 1003 columns on 8
		// processors give 125 each and 128 for the last. With fewer columns than processors,
		// pointsteps is 0 and the last thread does all of them.
		int pointsteps = panWidth / CPUcount;

		Thread[] threads = new Thread[CPUcount];

		for (int cpu = 0; cpu < CPUcount; cpu++) {
			final int startp = cpu * pointsteps;
			final int stopp = (cpu == CPUcount - 1) ? panWidth : startp
					+ pointsteps;
			final int finalcpu = cpu;

			threads[cpu] = new Thread(new Runnable() {

				@Override
				public void run() {

					RxVector3 corner = new RxVector3();
					RxVector3 uw = new RxVector3();
					RxVector3 uh = new RxVector3();
					RxVector3 origc = new RxVector3();
					try {

						for (int i = startp; i < stopp
								&& (stop == null || stop.isRun()); i++) {

							RxVector3[] pntVec = panPnts.get(i);
							corner = pntVec[0];
							uw = pntVec[1];
							uh = pntVec[2];

							if (rawPnts) {
								uw = uw.sub(corner);
								uw = uw.scale(1.0 / uw.len());
								uh = uh.sub(corner);
								uh = uh.scale(1.0 / uh.len());
							}

							// Moving back half the thickness along uw centres each ray on the
							// curve point, and moving minZ steps along uh puts row 0 at minZ.
							corner = corner.add(uw.scale(-0.5 * thickness));
							corner = corner.add(uh.scale(minZ));

							origc.x = corner.x;
							origc.y = corner.y;
							origc.z = corner.z;

							// Nearest-voxel sampling is used only when interp is off and the
							// thickness exceeds 1; otherwise interpolation is forced on.
							if (!interp && thickness > 1) {
								getSlicePixelsAsColumn(
										pixels,
										(thickness > 0) ? thickness : 1, height,
										corner, uw, uh, i, panWidth, interp,
										stop, mapMode);
							} else if (!mapMode && !isDouble) {
								getSlicePixelsAsColumn(
										pixels,
										(thickness > 0) ? thickness : 1, height,
										corner, uw, uh, i, panWidth, true, stop,
										mapMode);
							} else {
								// double resolution: two interleaved columns
								// with half height steps
								RxVector3 half_uh = uh.scale(0.5);
								// The cross product of uw and uh is perpendicular to both, so the
								// second column is sampled half a step beside the first. Columns
								// 2i and 2i+1 of a 2*panWidth-wide buffer get 2*height rows each
								// at half-height steps.
								RxVector3 cross = RxVector3.crossProduct(uw, uh);

								getSlicePixelsAsColumn(
										pixels,
										(thickness > 0) ? thickness : 1,
										height * 2, corner, uw, half_uh,
										i * 2, panWidth * 2, true, stop, mapMode);

								RxVector3 corner2 = new RxVector3(corner);

								RxVector3 half_cross = cross.scale(0.5);
								corner2 = corner2.add(half_cross);

								getSlicePixelsAsColumn(pixels,
										(thickness > 0) ? thickness : 1,
										height * 2, corner2, uw, half_uh,
										i * 2 + 1, panWidth * 2, true, stop,
										mapMode);

							}
						}
					} catch (Exception e) {
						RxLogWriter.LOG.catching(e);
					}
					if (stop.isStopped())
						RxLogWriter.LOG
								.debug(" \n VoxelCube::getPanoramicPixels() -- canceled! \n");

				}
			});

			threads[cpu].start();
		}

		// The buffer is returned only after every worker has been joined, so all columns written
		// by the workers are complete.
		for (int cpu = 0; cpu < CPUcount; cpu++) {

			try {
				threads[cpu].join();
			} catch (InterruptedException ex) {
				RxLogWriter.LOG.debug(ex);
			}
		}

		// Num. of bytes to MB
		double sizeMBytes = pixels.length * 2 / (1024.0 * 1024.0);
		// Elapsed time is truncated to whole seconds for the log.
		long elapsedTime = (long) ((System.currentTimeMillis() - startTime) / 1000.0);

		RxLogWriter.LOG
				.debug(String
						.format("%s.  Done in %d sec, size: %.2f MB  pixels[%d] \n",
								str, elapsedTime, sizeMBytes, pixels.length));

		return pixels;
	}

	/**
	 * Builds the slice plane from the orientation's unit width, height and base vectors; wdir and
	 * hdir (±1) flip the first two. The corner is center - w/2*uw - h/2*uh - d/2*ud + slice*ud +
	 * offset. Slice 0 is the plane at one face and slice d/2 passes through the centre: with w = h
	 * = d = 512 and slice 256, the corner is center - 256*uw - 256*uh.
	 */
	public void getSlicePixels(Object dir, CubeOrientation orient, int w,
			int wdir, int h, int hdir, int d, int slice, RxVector3 offset,
			int[] pixels, boolean interp, boolean add) {
		Vector3d uwv = orient.getWidthVec(dir);
		Vector3d uhv = orient.getHeightVec(dir);
		Vector3d udv = orient.getBaseVec(dir);

		RxVector3 uw = new RxVector3(uwv.x, uwv.y, uwv.z);
		RxVector3 uh = new RxVector3(uhv.x, uhv.y, uhv.z);
		RxVector3 ud = new RxVector3(udv.x, udv.y, udv.z);

		uw = uw.scale(wdir);
		uh = uh.scale(hdir);

		RxVector3 uc = new RxVector3(orient.getCenter(dir));

		uc = uc.add(uw.scale(-0.5 * w)).add(uh.scale(-0.5 * h)).add(
				ud.scale(-0.5 * d));

		uc = uc.add(ud.scale(slice)).add(offset);
		getSlicePixels(pixels, w, h, uc, uw, uh, interp, add);
	}

	/**
	 * Same plane construction as the int[] overload, handing off to the short[] sampler, which
	 * clips rows and overwrites pixels instead of adding.
	 */
	public void getSlicePixels(Object dir, CubeOrientation orient, int w,
			int wdir, int h, int hdir, int d, int slice, RxVector3 offset,
			short[] pixels, Point3i[][] points, boolean interp) {
		Vector3d uwv = orient.getWidthVec(dir);
		Vector3d uhv = orient.getHeightVec(dir);
		Vector3d udv = orient.getBaseVec(dir);

		RxVector3 uw = new RxVector3(uwv.x, uwv.y, uwv.z);
		RxVector3 uh = new RxVector3(uhv.x, uhv.y, uhv.z);
		RxVector3 ud = new RxVector3(udv.x, udv.y, udv.z);

		uw = uw.scale(wdir);
		uh = uh.scale(hdir);

		RxVector3 uc = new RxVector3(orient.getCenter(dir));

		uc = uc.add(uw.scale(-0.5 * w)).add(uh.scale(-0.5 * h)).add(
				ud.scale(-0.5 * d));

		uc = uc.add(ud.scale(slice)).add(offset);
		getSlicePixels(pixels, w, h, uc, uw, uh, interp);
	}

	/**
	 * Samples an h x w plane into pixels, adding to existing values, with rows split into ranges
	 * over the shared pool. Every position is shifted by -0.5 per axis first. Each range computes
	 * its own start row from min, so ranges need no shared state. Row y lands in pixels[y*w ..
	 * y*w+w-1]: with w = 4, row 0 gets offset 4 and writes indices 0..3.
	 */
	public void getSlicePixels(final int[] pixels, final int w, final int h,
			RxVector3 uc, RxVector3 uw, RxVector3 uh, final boolean interp,
			final boolean add) {

		final int sizeX, sizeY, sizeZ;

		final RxVector3 addscale1 = new RxVector3();

		sizeX = m_CImage.getRawImage().getWidth();
		sizeY = m_CImage.getRawImage().getHeight();
		sizeZ = m_CImage.getRawImage().getNumFrames();
		final short[][] data = m_CImage.getRawImage().getData16();

		addscale1.x = uc.x - 0.5;
		addscale1.y = uc.y - 0.5;
		addscale1.z = uc.z - 0.5;

		int pixeloffset = w;

		final int pixeloffset_const = pixeloffset;

		// rows are distributed over the thread pool
		ProcessTools.ParallelPart inner = new ProcessTools.ParallelPart() {

			public void runWithRange(int min, int max, int threadno) {
				RxVector3 addscale2 = new RxVector3(addscale1);

				addscale2.x += uh.x * min;
				addscale2.y += uh.y * min;
				addscale2.z += uh.z * min;

				int pixeloffset = pixeloffset_const + min * w;
				for (int y = min; y < max; y++) {
					getRowPixelsAsPixel(pixels, addscale2, uw, w, pixeloffset,
							interp, sizeX, sizeY, sizeZ, data);
					addscale2.x += uh.x;
					addscale2.y += uh.y;
					addscale2.z += uh.z;
					pixeloffset += w;
				}

			}

			public String getName() {
				return "VoxelCube:getSlicePixels";
			}
		};
		m_ThreadPool = ProcessTools.parallelizeThis(m_ThreadPool, true, inner,
				h);

	}

	/**
	 * Samples an h x w plane row by row, computing each row's start directly from y so no rounding
	 * drift accumulates. The clip box ends just below each size, so a truncated coordinate stays
	 * at most size-1. Parts of a row outside the volume are not written and keep their previous
	 * contents.
	 */
	public void getSlicePixels(short[] pixels, int w, int h, RxVector3 uc,
			RxVector3 uw, RxVector3 uh, boolean interp) {

		Clip3D clip = new Clip3D(0, getSizeX() - 0.999999, 0, getSizeY()
				- 0.999999, 0, getSizeZ() - 0.999999);
		RxVector3 addscale2 = new RxVector3();
		for (int y = 0; y < h; y++) {
			addscale2.x = uc.x + uh.x * y;
			addscale2.y = uc.y + uh.y * y;
			addscale2.z = uc.z + uh.z * y;

			getRowPixels(clip, pixels, addscale2, uw, y, w, interp);

		}
	}

	/**
	 * Clips the row segment to the volume box, then turns the clipped ends into sample indices: x0
	 * is the distance to the entry point over the step length, rounded up, and x1 the distance to
	 * the exit point, rounded down. With step length 1, an entry at 2.3 and an exit at 7.8 give x0
	 * = 3 and x1 = 7, so samples 3..7 are written starting at y*w + 3. A row that misses the box
	 * entirely writes nothing.
	 */
	private void getRowPixels(Clip3D clip, short[] rowPixels,
			RxVector3 startPoint, RxVector3 stepVec, int y, int w, boolean interp) {
		double wm1 = w - 1;
		endPoint.x = startPoint.x + stepVec.x * wm1;
		endPoint.y = startPoint.y + stepVec.y * wm1;
		endPoint.z = startPoint.z + stepVec.z * wm1;
		// clip the row against the volume bounds
		RxVector3[] v = clip.clip(startPoint, endPoint);
		if (v == null) {
			return;
		}
		double dl = stepVec.len();

		xv0.x = v[0].x - startPoint.x;
		xv0.y = v[0].y - startPoint.y;
		xv0.z = v[0].z - startPoint.z;
		int x0 = (int) Math.ceil(xv0.len() / dl);

		xv1.x = v[1].x - startPoint.x;
		xv1.y = v[1].y - startPoint.y;
		xv1.z = v[1].z - startPoint.z;
		int x1 = (int) Math.floor(xv1.len() / dl);
		int n = x1 - x0 + 1;
		double rx = startPoint.x + stepVec.x * x0;
		double ry = startPoint.y + stepVec.y * x0;
		double rz = startPoint.z + stepVec.z * x0;
		double dx = stepVec.x;
		double dy = stepVec.y;
		double dz = stepVec.z;

		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();

		short[][] data = getData();

		int x = y * w + x0;
		try {
			// BIL Interpolation
			if (interp) {
				// Trilinear interpolation: mix in z at four (x,y) corners, then in y for the two x
				// columns (w1, w2), then in x. A step whose +1 neighbour lies outside the volume
				// writes nothing.
				for (int i = n; --i >= 0;) {
					int noxif, noyif, nozif;
					int noxic, noyic, nozic;
					noxif = (int) rx;
					noyif = (int) ry;
					nozif = (int) rz;
					noxic = noxif + 1;
					noyic = noyif + 1;
					nozic = nozif + 1;

					if ((noxic < sizeX) && (noyic < sizeY)
							&& (nozic < sizeZ)) {
						double xd, yd, zd, w1, w2;
						xd = rx - noxif;
						yd = ry - noyif;
						zd = rz - nozif;

						int cxslnoyif = sizeX * noyif;
						int cxslnoyic = cxslnoyif + sizeX;

						double omzd = (1.0 - zd);
						double omyd = (1.0 - yd);
						w1 = (omzd * data[nozif][cxslnoyif + noxif] + zd
								* data[nozic][cxslnoyif + noxif])
								* omyd
								+ (omzd * data[nozif][cxslnoyic + noxif] + zd
										* data[nozic][cxslnoyic + noxif]) * yd;
						w2 = (omzd * data[nozif][cxslnoyif + noxic] + zd
								* data[nozic][cxslnoyif + noxic])
								* omyd
								+ (omzd * data[nozif][cxslnoyic + noxic] + zd
										* data[nozic][cxslnoyic + noxic]) * yd;

						// Adding 0.5 before the cast rounds non-negative results to the nearest
						// integer.
						rowPixels[x++] = (short) (w1 * (1.0 - xd) + w2 * xd + 0.5);
					}

					rx += dx;
					ry += dy;
					rz += dz;
				}
			} else {
				// fixed point stepping with 18 fractional bits
				int intdx = (int) ((dx) * 0x40000);
				int intdy = (int) ((dy) * 0x40000);
				int intdz = (int) ((dz) * 0x40000);

				int intrx = (int) ((rx) * 0x40000);
				int intry = (int) ((ry) * 0x40000);
				int intrz = (int) ((rz) * 0x40000);

				for (int i = n; --i >= 0;) {
					rowPixels[x++] = data[intrz >> 18][(intrx >> 18)
							+ (intry >> 18) * sizeX];
					intrx += intdx;
					intry += intdy;
					intrz += intdz;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			RxLogWriter.LOG.catching(e);
		}

	}

	/**
	 * Resamples the whole volume in place by scale using interpBIL at old position new/scale,
	 * records the factor with setDataScale, and swaps in a new raw image. Sizes truncate: 401
	 * slices at 0.5 give 200. Slices are split into bands taken from the top: 100 new slices on 8
	 * processors gives zstep 12, cpu 0 does 88..99, and the last does 0..15.
	 */
	public void scaleData(final double scale) {
		m_CImage.setDataScale(scale);
		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();

		final int newXSize = (int) (sizeX * scale);
		final int newYSize = (int) (sizeY * scale);
		final int newZSize = (int) (sizeZ * scale);

		final short[][] newData = new short[newZSize][newXSize * newYSize];
		final short[][] oldData = getData();

		final int fsizeX = sizeX;
		final int fsizeY = sizeY;

		int CPUcount = Runtime.getRuntime().availableProcessors();
		int zstep = newZSize / CPUcount;

		Thread[] threads = new Thread[CPUcount];

		for (int cpu = 0; cpu < CPUcount; cpu++) {
			final int cpuhighzc = newZSize - cpu * zstep;
			final int cpulowzc = (cpu == CPUcount - 1) ? 0 : cpuhighzc
					- zstep;
			threads[cpu] = new Thread(new Runnable() {

				public void run() {

					for (int z = cpuhighzc; --z >= cpulowzc;) {
						double sx, sy, sz;
						sz = z / scale;
						for (int y = newYSize; --y >= 0;) {
							sy = y / scale;
							int newYXSize = y * newXSize;
							for (int x = newXSize; --x >= 0;) {
								sx = x / scale;

								newData[z][newYXSize + x] = (short) StitchDialog
										.interpBIL(sx, sy, sz, fsizeX,
												fsizeY, oldData);
							}

						}
					}

				}
			});
			threads[cpu].start();
		}

		// The new raw image is built only after all bands are joined, so every slice is filled
		// before the volume is swapped.
		for (int cpu = 0; cpu < CPUcount; cpu++) {
			try {
				threads[cpu].join();
			} catch (InterruptedException e) {
			}

		}

		RawImage rawImage = new RawImage(newXSize, newYSize, newZSize, newData,
				null);
		m_CImage.setRawImage(rawImage);

	}

	/**
	 * For factors 1 to 4, it rotates through the orientation, then for 2 to 4 averages in-plane
	 * blocks. m_CImage is briefly swapped to the rotated image so getDownSampledInstance reads it,
	 * and restored right after, so this instance ends unchanged. Any other factor copies the image
	 * and calls applyBinning on the copy.
	 */
	public CImage getScaledInstance(int factor, int interpolationType,
			CubeOrientation orient) {
		if (factor == 1 || factor == 2 || factor == 3 || factor == 4) {
			{
				CImage newi = getRotatedInstance(orient);
				if (factor == 1)
					return newi;
				CImage oldi = m_CImage;
				m_CImage = newi;

				newi = getDownSampledInstance(factor);
				m_CImage = oldi;
				return newi;
			}

		}
		VoxelCube cube = new VoxelCube();
		CImage cimage = new CImage(new ImageInfo(m_CImage.getImageInfo()), null);
		cimage.setRawImage(m_CImage.getRawImage());
		cimage.setImageParams(m_CImage.getImageParams());
		cimage.setAttributes(m_CImage.cloneAttributes());
		cube.m_CImage = cimage;

		// The new cube's constructor already allocated a 32768-entry table, so the null branch
		// does not run there. Copying carries this cube's gray mapping over, while the copy's RGB
		// table keeps the default-window values.
		if (cube.m_LookupTable == null)
			cube.m_LookupTable = new short[m_LookupTable.length];
		for (int n = 0; n < m_LookupTable.length; n++) {
			cube.m_LookupTable[n] = m_LookupTable[n];
		}

		cube.applyBinning(orient, factor, interpolationType);
		return cube.m_CImage;
	}

	/**
	 * Returns a new image whose info, params, attributes and 3D views are copied from this one;
	 * its raw image is shared until it is replaced by the resampled one. Pixels are filled by
	 * interpBIL at old position new/scale, and this cube's volume is left as it was.
	 */
	public CImage getScaledInstance(double scale) {
		VoxelCube cube = new VoxelCube();
		CImage cimage = new CImage(new ImageInfo(m_CImage.getImageInfo()), null);
		cimage.setRawImage(m_CImage.getRawImage());
		cimage.setImageParams(m_CImage.getImageParams());
		cimage.setAttributes(m_CImage.cloneAttributes());
		cimage.set3DViews(m_CImage.get3DViews());
		cube.m_CImage = cimage;

		if (cube.m_LookupTable == null)
			cube.m_LookupTable = new short[m_LookupTable.length];
		for (int n = 0; n < m_LookupTable.length; n++) {
			cube.m_LookupTable[n] = m_LookupTable[n];
		}

		RxLogWriter.LOG.debug("*********** OLD SIZE: " + getSizeX() + " "
				+ getSizeY() + " " + getSizeZ());

		final int sizeX = getSizeX();
		final int sizeY = getSizeY();
		final int sizeZ = getSizeZ();
		final int sizeXm1 = sizeX - 1;
		final int sizeYm1 = sizeY - 1;
		final int sizeZm1 = sizeZ - 1;

		final int newXSize = (int) (sizeX * scale);
		final int newYSize = (int) (sizeY * scale);
		final int newZSize = (int) (sizeZ * scale);

		final short[][] newData = new short[newZSize][newXSize * newYSize];
		final short[][] oldData = getData();

		int CPUcount = Runtime.getRuntime().availableProcessors();
		int zstep = newZSize / CPUcount;

		Thread[] threads = new Thread[CPUcount];

		for (int cpu = 0; cpu < CPUcount; cpu++) {
			final int cpuhighzc = newZSize - cpu * zstep;
			final int cpulowzc = (cpu == CPUcount - 1) ? 0 : cpuhighzc
					- zstep;
			threads[cpu] = new Thread(new Runnable() {

				public void run() {

					for (int z = cpuhighzc; --z >= cpulowzc;) {
						double sx, sy, sz;
						sz = z / scale;
						for (int y = newYSize; --y >= 0;) {
							sy = y / scale;
							int newYXSize = y * newXSize;
							for (int x = newXSize; --x >= 0;) {
								sx = x / scale;

								newData[z][newYXSize + x] = (short) (int) StitchDialog
										.interpBIL(sx, sy, sz, sizeX, sizeY,
												oldData);
							}

						}
					}

				}
			});
			threads[cpu].start();
		}

		for (int cpu = 0; cpu < CPUcount; cpu++) {
			try {
				threads[cpu].join();
			} catch (InterruptedException e) {
			}

		}

		RawImage rawImage = new RawImage(newXSize, newYSize, newZSize, newData,
				null);
		cube.m_CImage.setRawImage(rawImage);

		RxLogWriter.LOG.debug("*********** NEW SIZE: " + newXSize
				+ " " + newYSize + " " + newZSize);

		ImageInfo imageInfo = cube.m_CImage.getImageInfo();
		// Pixel size is divided by scale and rounded to an int: 200 at scale 0.5 becomes 400.
		imageInfo.setPixelSize((int) (imageInfo.getPixelSize() / scale + 0.5));

		// The attributes setCImage fills with width, height and frame count are updated to the new
		// sizes.
		cube.m_CImage.replaceAttribute(140,
				newXSize);
		cube.m_CImage.replaceAttribute(141,
				newYSize);
		cube.m_CImage.replaceAttribute(142,
				newZSize);

		return cube.m_CImage;
	}

	/**
	 * Returns a new image whose in-plane size is divided by factor. Each new voxel is the integer
	 * mean of a factor x factor block taken from old slice z*factor; intermediate slices are
	 * skipped rather than averaged. Only factors 2, 3 and 4 are handled; any other factor leaves
	 * the new data all zero. Pixel size is multiplied by factor. Sizes truncate, so 401 columns at
	 * factor 2 give 200 and the last old column is unused.
	 */
	public CImage getDownSampledInstance(int factor) {
		VoxelCube cube = new VoxelCube();
		CImage cimage = new CImage(new ImageInfo(m_CImage.getImageInfo()), null);
		cimage.setRawImage(m_CImage.getRawImage());
		cimage.setImageParams(m_CImage.getImageParams());
		cimage.setAttributes(m_CImage.cloneAttributes());
		cimage.set3DViews(m_CImage.get3DViews());
		cube.m_CImage = cimage;

		if (cube.m_LookupTable == null)
			cube.m_LookupTable = new short[m_LookupTable.length];
		for (int n = 0; n < m_LookupTable.length; n++) {
			cube.m_LookupTable[n] = m_LookupTable[n];
		}

		final double scale = 1.0 / factor;

		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();

		int newXSize = (int) (sizeX * scale);
		int newYSize = (int) (sizeY * scale);
		int newZSize = (int) (sizeZ * scale);

		final short[][] newData = new short[newZSize][newXSize * newYSize];
		final short[][] oldData = getData();

		// averages factor x factor blocks within every factor-th slice
		for (int z = newZSize; --z >= 0;) {
			int bz = z * factor;
			for (int y = newYSize; --y >= 0;) {
				int smallYXSize = y * newXSize;
				int bigYXSize = y * factor * sizeX;
				for (int x = newXSize; --x >= 0;) {
					int newDataPos = smallYXSize + x;
					// For factor 2, new (x,y) averages old (2x,2y), (2x+1,2y), (2x,2y+1) and
					// (2x+1,2y+1); adding sizeX moves one old row down.
					int oldDataPos = bigYXSize + x * factor;
					switch (factor) {
					case 2:
						newData[z][newDataPos] = (short) ((oldData[bz][oldDataPos]
								+ oldData[bz][oldDataPos + 1] + oldData[bz][oldDataPos
								+ sizeX] + oldData[bz][oldDataPos + sizeX + 1]) / 4);
						break;
					case 3:
						newData[z][newDataPos] = (short) ((oldData[bz][oldDataPos]
								+ oldData[bz][oldDataPos + 1]
								+ oldData[bz][oldDataPos + 2]
								+ oldData[bz][oldDataPos + sizeX]
								+ oldData[bz][oldDataPos + sizeX + 1]
								+ oldData[bz][oldDataPos + sizeX + 2]
								+ oldData[bz][oldDataPos + sizeX + sizeX]
								+ oldData[bz][oldDataPos + sizeX + sizeX + 1]
								+ oldData[bz][oldDataPos + sizeX + sizeX + 2]) / 9);
						break;
					case 4:
						newData[z][newDataPos] = (short) ((oldData[bz][oldDataPos]
								+ oldData[bz][oldDataPos + 1]
								+ oldData[bz][oldDataPos + 2]
								+ oldData[bz][oldDataPos + 3]
								+ oldData[bz][oldDataPos + sizeX]
								+ oldData[bz][oldDataPos + sizeX + 1]
								+ oldData[bz][oldDataPos + sizeX + 2]
								+ oldData[bz][oldDataPos + sizeX + 3]
								+ oldData[bz][oldDataPos + sizeX + sizeX]
								+ oldData[bz][oldDataPos + sizeX + sizeX + 1]
								+ oldData[bz][oldDataPos + sizeX + sizeX + 2]
								+ oldData[bz][oldDataPos + sizeX + sizeX + 3]
								+ oldData[bz][oldDataPos + sizeX + sizeX + sizeX]
								+ oldData[bz][oldDataPos + sizeX + sizeX + sizeX + 1]
								+ oldData[bz][oldDataPos + sizeX + sizeX + sizeX + 2] + oldData[bz][oldDataPos
								+ sizeX + sizeX + sizeX + 3]) / 16);
						break;
					}
				}
			}
		}

		RawImage rawImage = new RawImage(newXSize, newYSize, newZSize, newData,
				null);
		cube.m_CImage.setRawImage(rawImage);

		ImageInfo imageInfo = cube.m_CImage.getImageInfo();
		imageInfo.setPixelSize((imageInfo.getPixelSize() * factor));
		return cube.m_CImage;
	}

	/**
	 * Reduces this cube in place by factor. Each axial slice is first resampled through the
	 * orientation into a 16-bit gray image and scaled by 1/factor in x and y with the given
	 * AffineTransformOp interpolation type. Each group of factor consecutive scaled slices is then
	 * averaged into one new slice. Only sizeZ/factor groups are made, so trailing slices that do
	 * not fill a group are dropped.
	 */
	private void applyBinning(final CubeOrientation orient, final int factor,
			final int interpolationType) {

		final double scale = 1.0 / factor;

		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();

		final int newXSize = (int) (sizeX * scale);
		final int newYSize = (int) (sizeY * scale);
		int newZSize = (int) (sizeZ * scale);

		final BufferedImage[] tmpImages = new BufferedImage[sizeZ];
		final int wdir = 1;
		final int hdir = 1;
		final int zdir = 1;
		final RxVector3 samplingOffset = new RxVector3(0, 0, 0);

		AffineTransform atx = new AffineTransform();
		atx.setToScale(scale, scale);
		AffineTransformOp atop = new AffineTransformOp(atx, interpolationType);

		// scale every axial slice down in x and y
		for (int z = 0; z < sizeZ; z++) {
			BufferedImage image = new BufferedImage(sizeX, sizeY,
					BufferedImage.TYPE_USHORT_GRAY);
			short[] pixels = ImageTools.getArray16(image);

			int slice = z;

			getSlicePixels(CubeOrientation.DIR_Z, orient, sizeX, wdir, sizeY,
					hdir, sizeZ, slice, samplingOffset, pixels, null, true);

			BufferedImage dst = ImageTools.createCompatibleImage(image,
					newXSize, newYSize);
			tmpImages[z] = atop.filter(image, dst);

		}

		final short[] newData = new short[newXSize * newYSize * newZSize];

		// inZ + offset selects the group start: for factor 2, inZ 1 and offset -1 give slices 0,1,
		// then 2,3. For factor 3, inZ 1 and offset -1 give slices 0,1,2, then 3,4,5.
		int inZ = factor / 2;
		final int frameSize = newXSize * newYSize;
		final int numLayer = factor;

		if (inZ < 1 && factor > 1)
			inZ = 1;

		int offset = -factor / 2;

		// average numLayer scaled slices into one new slice
		final short[][] arrs = new short[factor + 1][];
		for (int z = 0; z < newZSize; z++) {

			int i;

			for (i = 0; i < numLayer; i++) {
				arrs[i] = ImageTools.getArray16(tmpImages[i + inZ + offset]);
			}

			for (int n = 0; n < frameSize; n++) {
				int v = 0;
				for (i = 0; i < numLayer; i++) {
					v += arrs[i][n];
				}
				// Integer division truncates the mean of the group.
				v /= numLayer;
				newData[z * frameSize + n] = (short) v;
			}

			inZ += factor;
		}
		RawImage rawImage = new RawImage(newXSize, newYSize, newZSize, newData,
				null);
		m_CImage.setRawImage(rawImage);

		ImageInfo imageInfo = m_CImage.getImageInfo();
		imageInfo.setPixelSize((imageInfo.getPixelSize() * factor));

	}

	/**
	 * Builds a new image sharing this raw image and resamples every axial slice through the
	 * orientation into fresh data. The source's min and max values are carried over unchanged.
	 */
	public CImage getRotatedInstance(CubeOrientation orient) {
		VoxelCube cube = new VoxelCube();
		CImage cimage = new CImage(new ImageInfo(m_CImage.getImageInfo()), null);
		cimage.setRawImage(m_CImage.getRawImage());
		cimage.setImageParams(m_CImage.getImageParams());
		cimage.setAttributes(m_CImage.cloneAttributes());
		cube.m_CImage = cimage;

		if (cube.m_LookupTable == null)
			cube.m_LookupTable = new short[m_LookupTable.length];
		for (int n = 0; n < m_LookupTable.length; n++) {
			cube.m_LookupTable[n] = m_LookupTable[n];
		}

		cube.rotateCube(cimage.getRawImage().getMinValue(), cimage
				.getRawImage().getMaxValue(), orient);
		return cube.m_CImage;
	}

	public void rotateCube(int min, int max, CubeOrientation orient) {
		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();
		int hdir = 1;
		int wdir = 1;

		short[][] newData = new short[sizeZ][sizeX * sizeY];
		// The new raw image is created first, but the slices are sampled from the current one.
		// setRawImage must come last, or the sampler would read the still-empty new arrays.
		RawImage rawImage = new RawImage(getSizeX(), getSizeY(), getSizeZ(),
				newData, null);
		rawImage.setMinValue(min);
		rawImage.setMaxValue(max);
		RxVector3 samplingOffset = new RxVector3(0.0, 0.0, 0.0);

		for (int z = 0; z < sizeZ; z++) {
			int slice = z;
			getSlicePixels(CubeOrientation.DIR_Z, orient, sizeX, wdir, sizeY,
					hdir, sizeZ, slice, samplingOffset, newData[z], null, true);
		}

		m_CImage.setRawImage(rawImage);
	}

	/**
	 * Copies image params 601, 602, 622, 1004, 1005 and 1000, truncated to int, into the position
	 * fields. Missing params leave VolumePosition's defaults, and without an image only the
	 * defaults are returned.
	 */
	public VolumePosition getVolumePos() {
		VolumePosition pos = new VolumePosition();
		if (m_CImage == null)
			return pos;
		pos.pixelSize = getPixelSizeMM();
		pos.sizeX = getSizeX();
		pos.sizeY = getSizeY();
		pos.sizeZ = getSizeZ();

		ImageParam param = m_CImage.getImageParam(601);
		if (param != null)
			pos.posX = (int) param.getDoubleValue();

		param = m_CImage.getImageParam(602);
		if (param != null)
			pos.posY = (int) param.getDoubleValue();

		param = m_CImage.getImageParam(622);
		if (param != null)
			pos.posZ = (int) param.getDoubleValue();

		param = m_CImage.getImageParam(1004);
		if (param != null)
			pos.jawShape = (int) param.getDoubleValue();

		param = m_CImage.getImageParam(1005);
		if (param != null)
			pos.jawSize = (int) param.getDoubleValue();

		param = m_CImage.getImageParam(1000);
		if (param != null)
			pos.program = (int) param.getDoubleValue();

		return pos;
	}

	/**
	 * For slices Zstart to Zend-1 (Zend capped at sizeZ), sums each pixel's squared value, with
	 * each square capped at 9,000,000, so values from 3000 up count equally. It then scales so the
	 * largest sum becomes 32767 and zeroes results below threshold[0]. If every sum is zero, for
	 * example Zstart >= Zend, divisor stays 0 and the long division throws ArithmeticException.
	 */
	public short[] getMIProjectionMAP(int[] threshold, int Zstart, int Zend) {
		RxLogWriter.LOG.debug("getMIProjectionMAP - T=[" + threshold[0] + ", "
				+ threshold[1] + "]   Z[" + Zstart + "," + Zend + "]");
		short[][] data = getData();
		if (data == null)
			return null;
		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();

		short[] mip = new short[sizeX * sizeY];

		if (Zend > sizeZ)
			Zend = sizeZ;

		long[] mip_t = new long[mip.length];
		long divisor = 0;
		int max_mip = 0;
		for (int i = Zstart; i < Zend; i++) {
			for (int j = 0; j < (sizeX * sizeY); j++) {
				long v = (data[i][j] & 0xffff);
				long vv = v;
				vv *= vv;
				if (vv > 9000000)
					vv = 9000000;
				mip_t[j] += vv;
				if (mip_t[j] > divisor) {
					divisor = mip_t[j];
				}
				if (data[i][j] > threshold[0] && data[i][j] < threshold[1]
						&& data[i][j] > mip[j]) {
					mip[j] = data[i][j];
				}
				if (mip[j] > max_mip)
					max_mip = mip[j];

			}
		}

		// normalize the summed squares to 0..32767
		for (int i = 0; i < mip.length; i++) {
			long v = ((long) mip_t[i] * (long) 32767) / divisor;
			if (v > 32767)
				v = 32767;
			if (v < threshold[0])
				v = 0;
			mip[i] = (short) v;

		}

		return mip;
	}

	// MIP projection
	public short[] getMIProjection(int[] threshold, int Zstart, int Zend) {
		RxLogWriter.LOG.debug("getMIProjection - T=[" + threshold[0] + ", "
				+ threshold[1] + "]   Z[" + Zstart + "," + Zend + "]");
		short[][] data = getData();
		if (data == null)
			return null;
		short val = 0;
		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();

		short[] mip = new short[sizeX * sizeY];

		if (Zend > sizeZ)
			Zend = sizeZ;

		for (int i = Zstart; i < Zend; i++) {
			for (int j = 0; j < (sizeX * sizeY); j++) {
				if (data[i][j] > threshold[0] && data[i][j] < threshold[1]
						&& data[i][j] > mip[j]) {
					mip[j] = data[i][j];
				}
			}
		}
		return mip;
	}

	// Projection of MIP
	public short[] getMipOfMipProjection(int threshold) {
		short[][] data = getData();
		if (data == null)
			return null;
		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();

		short[] mip2 = new short[sizeZ];
		short val = 0;

		for (int i = 0; i < sizeZ; i++) {
			for (int j = 0; j < (sizeX * sizeY); j++) {
				if (data[i][j] > threshold && data[i][j] > mip2[i]) {
					mip2[i] = data[i][j];
				}
			}
		}
		return mip2;
	}

	/**
	 * Sweeping up from slice 0, counts per slice how many pixels reach a new running maximum above
	 * threshold. This gives a profile of where new bright structure first appears along z.
	 */
	public short[] getVerticalHist(int threshold) {
		short[][] data = getData();
		if (data == null)
			return null;
		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();

		int sizeXtsizeY = sizeX * sizeY;
		int mip[] = new int[sizeXtsizeY];
		short[] mipZCounts = new short[sizeZ];

		for (int i = 0; i < sizeZ; i++) {
			for (int j = 0; j < sizeXtsizeY; j++) {
				int d = data[i][j];
				if (d > threshold && d > mip[j]) {
					mip[j] = d;
					mipZCounts[i]++;
				}
			}
		}
		// the first slice is not counted
		mipZCounts[0] = 0;

		return mipZCounts;
	}

	// Projection of MaxOfZ.
	public short[] getVerticalData(int threshold) {
		RxLogWriter.LOG.debug("getTeethLevel");
		short[][] data = getData();
		if (data == null) {
			return null;
		}
		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();

		short[] mip = new short[sizeX * sizeY];
		short val = 0;
		short[] mipZCounts = new short[sizeZ];

		for (int i = 0; i < sizeZ; i++) {
			for (int j = 0; j < (sizeX * sizeY); j++) {
				if (data[i][j] > threshold && data[i][j] > mip[j]) {
					mip[j] = data[i][j];
					mipZCounts[i]++;
				}
			}
		}
		return mipZCounts;
	}

	public int[] getTeethRange() {
		int PANORAMA_TEETH_HEIGHT = 100;
		return getTeethRange(PANORAMA_TEETH_HEIGHT);

	}

	/**
	 * Tries to find the teeth range. If the teeth level is not found, returns
	 * 0 and the number of z slices.
	 */
	public int[] getTeethRange(int teethHeightMM) {

		// Bounds start as the whole volume and are narrowed by the occupied data range; levels are
		// accepted only strictly between 0 and sizeZ.
		int low = 0;
		int high = getSizeZ();

		int teethLevel = getTeethLevel();
		if (teethLevel == 0) {
			RxLogWriter.LOG.debug("can't find teethRange - teethLevel is 0");
			return new int[] { 0, high };
		}
		int[] volumeDataLevel = getVolumeDataRange();

		int panoBottomLevel = volumeDataLevel[0];
		int panoTopLevel = volumeDataLevel[1];

		if (panoBottomLevel > 0 && panoBottomLevel < high)
			low = panoBottomLevel;

		if (panoTopLevel > 0 && panoTopLevel < high)
			high = panoTopLevel;

		// half of the requested height in slices around the teeth level
		int panoramaHeight = getPixelSizeMM() > 0 ? (int) ((teethHeightMM) / (2 * getPixelSizeMM()))
				: 0;

		// The range is clamped into [low, high]. With teeth level 300, half-height 250, low 20 and
		// high 480, it becomes [50, 480].
		int tLow = teethLevel - panoramaHeight;
		int tHigh = teethLevel + panoramaHeight;

		RxLogWriter.LOG.debug("TeethLevel [" + tLow + "," + tHigh + "]");
		tLow = Math.max(low, tLow);
		RxLogWriter.LOG.debug("TeethLevel [" + tLow + "," + tHigh + "]");

		tLow = Math.min(high, tLow);
		RxLogWriter.LOG.debug("TeethLevel [" + tLow + "," + tHigh + "]");

		tHigh = Math.max(low, tHigh);
		RxLogWriter.LOG.debug("TeethLevel [" + tLow + "," + tHigh + "]");

		tHigh = Math.min(high, tHigh);
		RxLogWriter.LOG.debug("TeethLevel [" + tLow + "," + tHigh + "]");

		RxLogWriter.LOG.debug("getTeethRange [" + tLow + "," + tHigh + "]");
		RxLogWriter.LOG.debug("getTeethRange Pano[" + m_panoBottomLevel + ","
				+ m_panoTopLevel + "]");
		return new int[] { tLow, tHigh };
	}

	// Teeth level as mass point of the vertical histogram; if it lies more
	// than 100 mm above the bottom, 60 mm below the top is used instead.
	public int getTeethLevel() {
		if (m_teethLevel > -1) {
			RxLogWriter.LOG.debug("already calculated: getTeethLevel() :"
					+ m_teethLevel);
			RxLogWriter.LOG.debug(" Panorama Bottom Level: " + m_panoBottomLevel
					+ " Panorama Top Level: " + m_panoTopLevel);
			return m_teethLevel;
		}
		// The threshold is 150 above the lower teeth coefficient. The mass point of the
		// new-maximum counts is taken as the level and cached.
		short[] histVerticalSlice = getVerticalHist(getTeethThresholdCoeff()[0] + 150);
		m_teethLevel = Histogram.getHistogramMassPoint(histVerticalSlice);

		// Distance in mm from this slice index to the last slice. With 600 slices of 0.25 mm and
		// level 100 it is 125 mm, so the level becomes (150 - 60)/0.25 = 360.
		double fromBottom = (getSizeZ() - m_teethLevel)
				* m_CImage.getPixelSize_mm();
		if (fromBottom > 100) {
			RxLogWriter.LOG.debug("teeth level calced as:" + fromBottom
					+ " changing to 60");
			m_teethLevel = (int) (((getSizeZ() * m_CImage.getPixelSize_mm()) - 60) / m_CImage
					.getPixelSize_mm());
		}
		RxLogWriter.LOG.debug("getTeethLevel() :" + m_teethLevel);
		return m_teethLevel;
	}

	/**
	 * Finds the lowest and highest slices whose new-maximum count, at threshold 500, exceeds 2.
	 * The result is cached only while both levels lie strictly inside (0, sizeZ). If no slice
	 * qualifies, bottom ends at the histogram length and top at 0, so the pair is recomputed on
	 * the next call.
	 */
	public int[] getVolumeDataRange() {
		int EmptyThreshold = 2;

		if (m_panoTopLevel > 0 && m_panoBottomLevel > 0
				&& m_panoBottomLevel < getSizeZ()
				&& m_panoTopLevel < getSizeZ()) {
			RxLogWriter.LOG.debug("getVolumeDataRange already calculated: Bottom:" + m_panoBottomLevel
					+ " Top: " + m_panoTopLevel);
			return new int[] { m_panoBottomLevel, m_panoTopLevel };
		}
		short[] histVerticalSlice = getVerticalHist(500);
		int panoBottomLevel = 0;
		int panoTopLevel = histVerticalSlice.length - 1;

		while (panoBottomLevel < histVerticalSlice.length
				&& histVerticalSlice[panoBottomLevel] <= EmptyThreshold) {
			++panoBottomLevel;
		}

		while (panoTopLevel > 0
				&& histVerticalSlice[panoTopLevel] <= EmptyThreshold) {
			--panoTopLevel;
		}

		RxLogWriter.LOG.debug(" getVolumeDataRange() Bottom Level: " + panoBottomLevel
				+ " Panorama Top Level: " + panoTopLevel);

		m_panoTopLevel = panoTopLevel;
		m_panoBottomLevel = panoBottomLevel;
		return new int[] { m_panoBottomLevel, m_panoTopLevel };
	}

	/**
	 * Cached once positive. The histogram's bin 0 is cleared so it cannot pull the mass point,
	 * which is then tripled and snapped. Anything below 1701 becomes 1500, 3001 to 4000 becomes
	 * 3000, and above 4000 becomes 3500. A mass point of 700 gives 2100, kept, and returns [2100,
	 * 2600]; 1100 gives 3300, snapped to 3000.
	 */
	public int[] getTeethThresholdCoeff() {
		if (m_teethMassPointCoeff > 0)
			return new int[] { m_teethMassPointCoeff,
					m_teethMassPointCoeff + 500 };
		int histCube[] = Histogram.getHistogram(getData(), (1 << 12) - 1, 500,
				2200);
		histCube[0] = 0;

		m_teethMassPointCoeff = Histogram.getHistogramMassPoint(histCube);

		m_teethMassPointCoeff *= 3;
		if (m_teethMassPointCoeff < 1701)
			m_teethMassPointCoeff = 1500;
		else if (m_teethMassPointCoeff > 3000 && m_teethMassPointCoeff < 4001)
			m_teethMassPointCoeff = 3000;
		else if (m_teethMassPointCoeff > 4000)
			m_teethMassPointCoeff = 3500;

		return new int[] { m_teethMassPointCoeff,
				m_teethMassPointCoeff + 500 };
	}

	// DEBUG
	public static void saveVoxelCube(VoxelCube cube) {
		short[][] data = cube.getData();
		if (data != null) {
			int x = cube.getSizeX();
			int y = cube.getSizeY();
			int z = cube.getSizeZ();
			saveVoxelCube(data, x, y, z);
		}
	}

	/**
	 * Writes slices in order to a file in the working directory named with the dimensions and a
	 * timestamp, two bytes per value with the high byte first, e.g. 0x0ABC becomes 0x0A then 0xBC.
	 * An existing file is overwritten. Returns the absolute path, or an empty string if writing
	 * fails.
	 */
	public static String saveVoxelCube(short[][] data, int x, int y, int z) {
		FileOutputStream fos = null;
		String filename = new String();
		filename = String.format("dumpVoxelCube_%d_%d_%d_%s.bin", x, y, z,
				RxTimeTools.getTimeStamp());
		File file;
		try {
			file = new File(filename);
			if (!file.exists())
				file.createNewFile();
			fos = new FileOutputStream(file.getAbsoluteFile());
			// big endian 16 bit values
			for (int j = 0; j < data.length; j++) {
				byte[] buf = new byte[data[j].length * 2];
				for (int i = 0; i < data[j].length; i++) {
					short val = data[j][i];
					byte b1 = (byte) (val >> 8);
					byte b2 = (byte) (val & 0x00ff);
					buf[i * 2] = b1;
					buf[i * 2 + 1] = b2;
				}
				fos.write(buf);
			}
			RxLogWriter.LOG.debug("voxelcube written to: " + file.getAbsolutePath());
			return file.getAbsolutePath();
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return new String();
	}

	/**
	 * Reads back the saveVoxelCube layout, rebuilding each value from a high byte and a low byte
	 * into a z x (x*y) array. Each read of up to x*y*2 bytes fills one slice; a short read fills
	 * only the start of that slice. When fewer than 2 bytes come back, the partly filled array is
	 * returned. A missing file is logged and leaves the array zero-filled.
	 */
	public static short[][] loadVoxelCube(String filename, int x, int y, int z) {
		short[][] data = new short[z][x * y];

		FileInputStream fis = null;

		try {
			File file = new File(filename);
			RxLogWriter.LOG.debug("voxelcube reading from: " + file.getAbsolutePath());
			fis = new FileInputStream(file.getAbsoluteFile());
			int vCount = 0;

			for (int j = 0; j < data.length; j++) {
				byte[] buf = new byte[x * y * 2];
				int readedBytes;
				readedBytes = fis.read(buf);
				if (readedBytes < 2)
					return data;
				for (int i = 0; i < readedBytes; i += 2) {
					int val1 = ((int) buf[i] & 0x00ff) << 8;
					int val2 = ((int) buf[i + 1] & 0x00ff);
					short val = (short) (val1 | val2);
					data[j][i / 2] = val;
					vCount++;
				}
			}
			RxLogWriter.LOG.debug("loaded " + vCount + " pixels");
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return data;
	}
}
