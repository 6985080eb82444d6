/*
 * Uncompressed pixel data of an image or a volume: width x height pixels in numFrames frames
 * (slices), either 16-bit (data16[frame][y * width + x]) or 8-bit. The smallest and largest sample
 * are computed on first use and can be set by callers that already know them. Volumes whose slices
 * are not square can be padded to square slices (getAsCube); removeCubing takes such padding off
 * again using the original size that the viewer keeps in attributes 140 to 142.
 */
package sellemex.types;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.Serializable;

public class RawImage implements Serializable {

	private static final long serialVersionUID = 1L;

	/** attribute types with the size of the volume before cubing */
	public static final int ATTR_SIZE_X = 140;
	public static final int ATTR_SIZE_Y = 141;
	public static final int ATTR_SIZE_Z = 142;

	private int m_Width;
	private int m_Height;
	private int m_NumFrames;
	private short[][] m_Data16;
	private byte[][] m_Data8;
	/** millimetre per pixel times 1000, as read from a raw volume file */
	private int m_RawPixelSize;
	/** -1 until computed or set */
	private int m_MinValue = -1;
	private int m_MaxValue = -1;

	/**
	 * @param data16 16-bit samples a frame, or null
	 * @param data8 8-bit samples a frame, used when data16 is null
	 */
	public RawImage(int width, int height, int numFrames, short[][] data16, byte[][] data8) {
		m_Width = width;
		m_Height = height;
		m_NumFrames = numFrames;
		m_Data16 = data16;
		m_Data8 = data8;
	}

	/** Same with all frames in one array, frame after frame. */
	public RawImage(int width, int height, int numFrames, short[] data16, byte[] data8) {
		this(width, height, numFrames, split(data16, width * height, numFrames), split(data8, width * height, numFrames));
	}

	/** Deep copy of the samples. */
	public RawImage(RawImage o) {
		this(o.m_Width, o.m_Height, o.m_NumFrames, (short[][]) null, null);
		if (o.m_Data16 != null) {
			m_Data16 = new short[o.m_Data16.length][];
			for (int i = 0; i < m_Data16.length; i++)
				m_Data16[i] = o.m_Data16[i].clone();
		}
		if (o.m_Data8 != null) {
			m_Data8 = new byte[o.m_Data8.length][];
			for (int i = 0; i < m_Data8.length; i++)
				m_Data8[i] = o.m_Data8[i].clone();
		}
		m_RawPixelSize = o.m_RawPixelSize;
		m_MinValue = o.m_MinValue;
		m_MaxValue = o.m_MaxValue;
	}

	private static short[][] split(short[] data, int frameSize, int frames) {
		if (data == null)
			return null;
		short[][] out = new short[frames][frameSize];
		for (int f = 0; f < frames; f++)
			System.arraycopy(data, f * frameSize, out[f], 0, frameSize);
		return out;
	}

	private static byte[][] split(byte[] data, int frameSize, int frames) {
		if (data == null)
			return null;
		byte[][] out = new byte[frames][frameSize];
		for (int f = 0; f < frames; f++)
			System.arraycopy(data, f * frameSize, out[f], 0, frameSize);
		return out;
	}

	public int getWidth() { return m_Width; }
	public void setWidth(int w) { m_Width = w; }
	public int getHeight() { return m_Height; }
	public void setHeight(int h) { m_Height = h; }
	public int getNumFrames() { return m_NumFrames; }
	public void setNumFrames(int n) { m_NumFrames = n; }

	public short[][] getData16() { return m_Data16; }

	/** Replaces the 16-bit samples; min and max are computed again on next use. */
	public void setData16(short[][] data) {
		m_Data16 = data;
		m_MinValue = -1;
		m_MaxValue = -1;
	}

	public int getRawPixelSize() { return m_RawPixelSize; }

	private void computeRange() {
		int min = Integer.MAX_VALUE, max = 0;
		if (m_Data16 != null) {
			for (short[] frame : m_Data16)
				for (short s : frame) {
					int v = s & 0xffff;
					if (v < min) min = v;
					if (v > max) max = v;
				}
		} else if (m_Data8 != null) {
			for (byte[] frame : m_Data8)
				for (byte b : frame) {
					int v = b & 0xff;
					if (v < min) min = v;
					if (v > max) max = v;
				}
		}
		m_MinValue = min == Integer.MAX_VALUE ? 0 : min;
		m_MaxValue = max;
	}

	public int getMinValue() {
		if (m_MinValue < 0)
			computeRange();
		return m_MinValue;
	}

	public void setMinValue(int v) { m_MinValue = v; }

	public int getMaxValue() {
		if (m_MaxValue < 0)
			computeRange();
		return m_MaxValue;
	}

	public void setMaxValue(int v) { m_MaxValue = v; }

	/** Scales 16-bit samples down to 12 bits (0..4095) when the largest sample is above 4095. */
	public void scaleTo12() {
		int max = getMaxValue();
		if (m_Data16 == null || max <= 4095)
			return;
		double f = 4095.0 / max;
		for (short[] frame : m_Data16)
			for (int i = 0; i < frame.length; i++)
				frame[i] = (short) Math.round((frame[i] & 0xffff) * f);
		m_MinValue = (int) Math.round(m_MinValue * f);
		m_MaxValue = 4095;
	}

	/** @return true when the frames are square */
	public boolean isSymmetric() {
		return m_Width == m_Height;
	}

	/**
	 * @return a copy whose frames are padded with the smallest sample to square size; the
	 * original pixels keep their coordinates
	 */
	public RawImage getAsCube() {
		int n = Math.max(m_Width, m_Height);
		if (m_Data16 == null)
			return new RawImage(this);
		short pad = (short) getMinValue();
		short[][] out = new short[m_NumFrames][n * n];
		for (int f = 0; f < m_NumFrames; f++) {
			java.util.Arrays.fill(out[f], pad);
			for (int y = 0; y < m_Height; y++)
				System.arraycopy(m_Data16[f], y * m_Width, out[f], y * n, m_Width);
		}
		RawImage cube = new RawImage(n, n, m_NumFrames, out, null);
		cube.m_RawPixelSize = m_RawPixelSize;
		cube.m_MinValue = m_MinValue;
		cube.m_MaxValue = m_MaxValue;
		return cube;
	}

	/**
	 * Crops the padding of getAsCube away, using the original size in the image's attributes.
	 * @return true when the data was changed
	 */
	public boolean removeCubing(CImage cimage) {
		int w = cimage.getIntAttrib(ATTR_SIZE_X), h = cimage.getIntAttrib(ATTR_SIZE_Y), z = cimage.getIntAttrib(ATTR_SIZE_Z);
		if (m_Data16 == null || w <= 0 || h <= 0 || z <= 0 || w > m_Width || h > m_Height || z > m_NumFrames
				|| (w == m_Width && h == m_Height && z == m_NumFrames))
			return false;
		short[][] out = new short[z][w * h];
		for (int f = 0; f < z; f++)
			for (int y = 0; y < h; y++)
				System.arraycopy(m_Data16[f], y * m_Width, out[f], y * w, w);
		m_Data16 = out;
		m_Width = w;
		m_Height = h;
		m_NumFrames = z;
		return true;
	}

	/**
	 * One frame as a gray image. With 8 bits, 16-bit samples are scaled from 0..max to 0..255;
	 * with 16 bits the samples are copied.
	 */
	public BufferedImage getFrameAsBufferedImage(int frame, int bits) {
		if (bits == 16 && m_Data16 != null) {
			BufferedImage bi = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_USHORT_GRAY);
			short[] dst = ((DataBufferUShort) bi.getRaster().getDataBuffer()).getData();
			System.arraycopy(m_Data16[frame], 0, dst, 0, m_Width * m_Height);
			return bi;
		}
		BufferedImage bi = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_BYTE_GRAY);
		byte[] dst = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
		if (m_Data16 != null) {
			int max = Math.max(getMaxValue(), 1);
			short[] src = m_Data16[frame];
			for (int i = 0; i < m_Width * m_Height; i++)
				dst[i] = (byte) Math.min(255, (src[i] & 0xffff) * 255 / max);
		} else if (m_Data8 != null) {
			System.arraycopy(m_Data8[frame], 0, dst, 0, m_Width * m_Height);
		}
		return bi;
	}

	/**
	 * Reads a raw volume file: a header of four 32-bit integers (width, height, number of frames,
	 * pixel size in micrometres) followed by the 16-bit samples, frame after frame.
	 * @param fileName the file
	 * @param littleEndian true when the numbers are stored low byte first
	 */
	public static RawImage readRawImage(String fileName, boolean littleEndian) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)))) {
			int w = readInt(in, littleEndian), h = readInt(in, littleEndian), n = readInt(in, littleEndian);
			int ps = readInt(in, littleEndian);
			if (w <= 0 || h <= 0 || n <= 0)
				throw new IOException("bad raw volume header in " + fileName);
			short[][] data = new short[n][w * h];
			byte[] buf = new byte[w * h * 2];
			for (int f = 0; f < n; f++) {
				in.readFully(buf);
				for (int i = 0; i < w * h; i++) {
					int lo = buf[2 * i] & 0xff, hi = buf[2 * i + 1] & 0xff;
					data[f][i] = (short) (littleEndian ? (hi << 8 | lo) : (lo << 8 | hi));
				}
			}
			RawImage raw = new RawImage(w, h, n, data, null);
			raw.m_RawPixelSize = ps;
			return raw;
		}
	}

	private static int readInt(DataInputStream in, boolean littleEndian) throws IOException {
		int v = in.readInt();
		return littleEndian ? Integer.reverseBytes(v) : v;
	}
}
