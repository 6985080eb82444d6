/*
 * Static helpers for the images of the imaging modules: access to the pixel arrays of buffered
 * images (8-bit gray, 12/16-bit gray, 24-bit RGB), copying, scaling, cropping, blurring and
 * sharpening, lookup tables applied on several threads, conversions between byte and int RGB data,
 * encoding and decoding, thumbnails and previews, and the database side of images: inserting images
 * and streamed attachments through the imaging proxy, thumbnails, preprocessing operations, study
 * tooth masks, smart pan stacks and multiframe images.
 */
package sellemex.tools;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.ImageView;

import org.simpleframework.xml.core.Persister;

import ralradex.interfaces.IProgressMonitor;
import ralradex.interfaces.IResultMonitor;
import ralradex.stream.CancelPressedException;
import ralradex.stream.IOutputProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import sellemex.iclient.IDicomServices;
import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.ImageInfo;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import sellemex.types.RawImage;
import sellemex.types.RecordingsXML;
import sellemex.types.TransferImage;

import solmetra.tools.PermissionTokenTool;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class ImageTools {

	/** Image type and sub type of the patient's photo. */
	private static final int PHOTO_TYPE = 4;
	private static final int PHOTO_SUBTYPE = 10;

	private ImageTools() {
	}

	// ---------------------------------------------------------------------------------------
	// image properties and pixel arrays
	// ---------------------------------------------------------------------------------------

	/** @return bits per pixel of the image: 8, 12 or 16 for gray, 24 or 32 for colour, 48/64 for 16-bit colour */
	public static int getBitDepth(BufferedImage image) {
		return image.getColorModel().getPixelSize();
	}

	public static int getNumberOfBands(BufferedImage image) {
		return image.getRaster().getNumBands();
	}

	/** @return true if the colour image holds the same value in its red, green and blue band for every pixel */
	public static boolean isReduntantRGB(BufferedImage image) {
		Raster r = image.getRaster();
		if (r.getNumBands() < 3)
			return false;
		int w = r.getWidth();
		int[] b0 = new int[w], b1 = new int[w], b2 = new int[w];
		for (int y = 0; y < r.getHeight(); y++) {
			r.getSamples(0, y, w, 1, 0, b0);
			r.getSamples(0, y, w, 1, 1, b1);
			r.getSamples(0, y, w, 1, 2, b2);
			for (int x = 0; x < w; x++)
				if (b0[x] != b1[x] || b0[x] != b2[x])
					return false;
		}
		return true;
	}

	/** @return the backing byte array of an 8-bit image (changes write through) */
	public static byte[] getArray8(BufferedImage image) {
		return ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
	}

	/** @return the backing short array of a 12/16-bit image (changes write through) */
	public static short[] getArray16(BufferedImage image) {
		return getArray16(image.getRaster().getDataBuffer());
	}

	public static short[] getArray16(DataBuffer buffer) {
		if (buffer instanceof DataBufferUShort)
			return ((DataBufferUShort) buffer).getData();
		return ((DataBufferShort) buffer).getData();
	}

	/** @return the backing int array of an int RGB image (changes write through) */
	public static int[] getArray24(BufferedImage image) {
		return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
	}

	/**
	 * True when the raster's data fills its buffer row by row without gaps, so that the backing
	 * array holds exactly the image's pixels in order.
	 */
	private static boolean isContiguous(BufferedImage image) {
		WritableRaster r = image.getRaster();
		if (r.getParent() != null || r.getSampleModelTranslateX() != 0 || r.getSampleModelTranslateY() != 0)
			return false;
		if (!(r.getSampleModel() instanceof ComponentSampleModel))
			return false;
		ComponentSampleModel sm = (ComponentSampleModel) r.getSampleModel();
		int bands = r.getNumBands();
		return sm.getPixelStride() == bands && sm.getScanlineStride() == r.getWidth() * bands
				&& r.getDataBuffer().getNumBanks() == 1 && r.getDataBuffer().getOffset() == 0
				&& r.getDataBuffer().getSize() == r.getWidth() * r.getHeight() * bands;
	}

	/** @return one byte per pixel in row order: the backing array when contiguous, otherwise a copy */
	public static byte[] getContiguousArray8(BufferedImage image) {
		if (isContiguous(image) && image.getRaster().getDataBuffer() instanceof DataBufferByte)
			return getArray8(image);
		return (byte[]) image.getRaster().getDataElements(0, 0, image.getWidth(), image.getHeight(), null);
	}

	/** @return one short per pixel in row order: the backing array when contiguous, otherwise a copy */
	public static short[] getContiguousArray16(BufferedImage image) {
		DataBuffer db = image.getRaster().getDataBuffer();
		if (isContiguous(image) && (db instanceof DataBufferUShort || db instanceof DataBufferShort))
			return getArray16(db);
		return (short[]) image.getRaster().getDataElements(0, 0, image.getWidth(), image.getHeight(), null);
	}

	/**
	 * @return three bytes per pixel in row order: the backing array of a contiguous 3-byte image,
	 *         otherwise a copy in R, G, B order (int images are split into their channels)
	 */
	public static byte[] getContiguousArray24(BufferedImage image) {
		DataBuffer db = image.getRaster().getDataBuffer();
		if (db instanceof DataBufferByte && image.getRaster().getNumBands() == 3 && isContiguous(image))
			return getArray8(image);
		if (db instanceof DataBufferInt && isContiguousInt(image))
			return databufferIntToByte(db);
		int w = image.getWidth(), h = image.getHeight();
		int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
		byte[] out = new byte[w * h * 3];
		intsToRGBBytes(rgb, out);
		return out;
	}

	private static boolean isContiguousInt(BufferedImage image) {
		WritableRaster r = image.getRaster();
		return r.getParent() == null && r.getDataBuffer().getSize() == r.getWidth() * r.getHeight();
	}

	/** @return the pixels of an int buffer as three bytes each, in R, G, B order */
	public static byte[] databufferIntToByte(DataBuffer buffer) {
		int[] data = ((DataBufferInt) buffer).getData();
		byte[] out = new byte[data.length * 3];
		intsToRGBBytes(data, out);
		return out;
	}

	private static void intsToRGBBytes(int[] data, byte[] out) {
		for (int i = 0, j = 0; i < data.length; i++, j += 3) {
			int v = data[i];
			out[j] = (byte) (v >> 16);
			out[j + 1] = (byte) (v >> 8);
			out[j + 2] = (byte) v;
		}
	}

	/** Packs R, G, B bytes into ints with the given alpha. */
	public static void convertRGBBytesToInts(int[] dest, byte[] src, int alpha) {
		convertRGBBytesToInts(dest, src, alpha, false);
	}

	/**
	 * Packs three bytes per pixel into ints with the given alpha.
	 * @param switchRGB true if the bytes are in B, G, R order (as in TYPE_3BYTE_BGR images)
	 */
	public static void convertRGBBytesToInts(int[] dest, byte[] src, int alpha, boolean switchRGB) {
		final int a = (alpha & 0xff) << 24;
		final int ri = switchRGB ? 2 : 0, bi = switchRGB ? 0 : 2;
		int n = Math.min(dest.length, src.length / 3);
		for (int i = 0, j = 0; i < n; i++, j += 3)
			dest[i] = a | ((src[j + ri] & 0xff) << 16) | ((src[j + 1] & 0xff) << 8) | (src[j + bi] & 0xff);
	}

	/** Packs four bytes per pixel in A, B, G, R order (TYPE_4BYTE_ABGR) into ARGB ints. */
	public static void convertARGBBytesToInts(int[] dest, byte[] src) {
		int n = Math.min(dest.length, src.length / 4);
		for (int i = 0, j = 0; i < n; i++, j += 4)
			dest[i] = ((src[j] & 0xff) << 24) | ((src[j + 3] & 0xff) << 16) | ((src[j + 2] & 0xff) << 8) | (src[j + 1] & 0xff);
	}

	// ---------------------------------------------------------------------------------------
	// creating and copying images
	// ---------------------------------------------------------------------------------------

	public static BufferedImage createCompatibleImage(BufferedImage image) {
		return createCompatibleImage(image, image.getWidth(), image.getHeight());
	}

	/** @return a new empty image of the given size with the colour model and layout of the given one */
	public static BufferedImage createCompatibleImage(BufferedImage image, int w, int h) {
		ColorModel cm = image.getColorModel();
		return new BufferedImage(cm, image.getRaster().createCompatibleWritableRaster(w, h),
				cm.isAlphaPremultiplied(), null);
	}

	/**
	 * @return a gray image: 8-bit for bits <= 8, otherwise 16-bit samples whose colour model uses
	 *         the given number of bits (e.g. 12, so that 4095 is white)
	 */
	public static BufferedImage createGrayscaleImage(int w, int h, int bits) {
		if (bits <= 8)
			return new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		if (bits == 16)
			return new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), new int[] { bits },
				false, false, ColorModel.OPAQUE, DataBuffer.TYPE_USHORT);
		return new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h), false, null);
	}

	/** @return an 8-bit gray image that uses the given array (w*h bytes) as its pixels */
	public static BufferedImage createGrayscaleImage(int w, int h, byte[] data) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster r = Raster.createInterleavedRaster(new DataBufferByte(data, w * h), w, h, w, 1, new int[] { 0 }, null);
		bi.setData(r);
		return new BufferedImage(bi.getColorModel(), r, false, null);
	}

	/**
	 * Copies the pixels of src into dest, creating dest when it is null or of another size.
	 * @param bitDepth bits per pixel of src; single-band 8 to 16-bit data is copied array to array
	 * @return dest
	 */
	public static BufferedImage copyImageData(BufferedImage src, BufferedImage dest, int bitDepth) {
		if (src == null)
			return dest;
		if (dest == null || dest.getWidth() != src.getWidth() || dest.getHeight() != src.getHeight()
				|| dest.getRaster().getNumBands() != src.getRaster().getNumBands())
			dest = createCompatibleImage(src);
		if (bitDepth <= 8 && src.getRaster().getNumBands() == 1 && src.getRaster().getDataBuffer() instanceof DataBufferByte
				&& dest.getRaster().getDataBuffer() instanceof DataBufferByte && isContiguous(dest)) {
			byte[] s = getContiguousArray8(src);
			System.arraycopy(s, 0, getArray8(dest), 0, s.length);
		} else if (bitDepth > 8 && bitDepth <= 16 && src.getRaster().getNumBands() == 1
				&& dest.getRaster().getDataBuffer().getDataType() == src.getRaster().getDataBuffer().getDataType()
				&& isContiguous(dest) && (dest.getRaster().getDataBuffer() instanceof DataBufferUShort
						|| dest.getRaster().getDataBuffer() instanceof DataBufferShort)) {
			short[] s = getContiguousArray16(src);
			System.arraycopy(s, 0, getArray16(dest), 0, s.length);
		} else {
			dest.getRaster().setRect(src.getRaster());
		}
		return dest;
	}

	/** @return a copy of the image with its own pixel data */
	public static BufferedImage deepCopy(BufferedImage image) {
		if (image == null)
			return null;
		ColorModel cm = image.getColorModel();
		WritableRaster r = image.getRaster().createCompatibleWritableRaster(image.getWidth(), image.getHeight());
		r.setRect(-image.getRaster().getMinX(), -image.getRaster().getMinY(), image.getRaster());
		return new BufferedImage(cm, r, cm.isAlphaPremultiplied(), null);
	}

	/** @return an image with the inverted values of the given one (alpha is kept) */
	public static BufferedImage invertImage(BufferedImage image) {
		BufferedImage out = deepCopy(image);
		WritableRaster r = out.getRaster();
		int bands = r.getNumBands();
		boolean alpha = out.getColorModel().hasAlpha();
		int w = r.getWidth();
		int[] row = new int[w];
		for (int b = 0; b < bands; b++) {
			if (alpha && b == bands - 1)
				continue;
			int max = (1 << r.getSampleModel().getSampleSize(b)) - 1;
			for (int y = 0; y < r.getHeight(); y++) {
				r.getSamples(0, y, w, 1, b, row);
				for (int x = 0; x < w; x++)
					row[x] = max - row[x];
				r.setSamples(0, y, w, 1, b, row);
			}
		}
		return out;
	}

	/**
	 * @return a copy of the cropped area x1..x2, y1..y2 (clipped to the image), or with copy false a
	 *         sub image sharing the pixels; null if the area is empty
	 */
	public static BufferedImage cropImage(BufferedImage image, int x1, int y1, int x2, int y2, boolean copy) {
		if (image == null)
			return null;
		Rectangle r = new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1))
				.intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
		if (r.isEmpty())
			return null;
		BufferedImage sub = image.getSubimage(r.x, r.y, r.width, r.height);
		return copy ? deepCopy(sub) : sub;
	}

	public static BufferedImage cropImage(BufferedImage image, Point p1, Point p2, boolean copy) {
		return cropImage(image, p1.x, p1.y, p2.x, p2.y, copy);
	}

	/**
	 * Crops a volume in place to the box at origin with the given size; both are in voxels of the
	 * full resolution volume, which the raw image holds downsampled by factor.
	 */
	public static void cropRawImage(RawImage raw, Point3d origin, Point3d size, int factor) {
		if (raw == null || raw.getData16() == null || origin == null || size == null)
			return;
		double f = factor > 1 ? factor : 1;
		int w = raw.getWidth(), h = raw.getHeight(), d = raw.getNumFrames();
		int x0 = clamp((int) (origin.x / f), 0, w - 1), y0 = clamp((int) (origin.y / f), 0, h - 1), z0 = clamp((int) (origin.z / f), 0, d - 1);
		int nw = clamp((int) Math.round(size.x / f), 1, w - x0), nh = clamp((int) Math.round(size.y / f), 1, h - y0),
				nd = clamp((int) Math.round(size.z / f), 1, d - z0);
		short[][] data = raw.getData16();
		short[][] out = new short[nd][nw * nh];
		for (int z = 0; z < nd; z++)
			for (int y = 0; y < nh; y++)
				System.arraycopy(data[z + z0], (y + y0) * w + x0, out[z], y * nw, nw);
		raw.setData16(out);
		raw.setWidth(nw);
		raw.setHeight(nh);
		raw.setNumFrames(nd);
	}

	private static int clamp(int v, int min, int max) {
		return v < min ? min : (v > max ? max : v);
	}

	// ---------------------------------------------------------------------------------------
	// scaling, rotating, mirroring
	// ---------------------------------------------------------------------------------------

	/**
	 * @param interpolation AffineTransformOp.TYPE_NEAREST_NEIGHBOR, TYPE_BILINEAR or TYPE_BICUBIC
	 * @return the image scaled by scale in both directions
	 */
	public static BufferedImage scaleImage(BufferedImage image, double scale, int interpolation) {
		int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
		AffineTransformOp op = new AffineTransformOp(AffineTransform.getScaleInstance(
				(double) w / image.getWidth(), (double) h / image.getHeight()), interpolation);
		BufferedImage dest = image.getColorModel() instanceof java.awt.image.IndexColorModel
				? new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB) : createCompatibleImage(image, w, h);
		return op.filter(image, dest);
	}

	/** Scales the whole source into the whole destination, rows split on threads (0 = all cores). */
	public static void bilinearScale(BufferedImage dest, BufferedImage src, int threads) {
		bilinearScale(dest, src, new Rectangle(0, 0, src.getWidth(), src.getHeight()), threads);
	}

	/**
	 * Scales the source into the destination (the whole source maps onto the whole destination),
	 * computing only the destination pixels that show the area rect of the source; null stands
	 * for the whole source.
	 */
	public static void bilinearScale(BufferedImage dest, BufferedImage src, Rectangle rect) {
		bilinearScale(dest, src, rect, 0);
	}

	/**
	 * Int RGB version of the scaling of the area rect of the source into its place in dest. The
	 * overlap with the previously scaled area gives the same pixels when scaled again, so the whole
	 * area is recomputed.
	 */
	public static void bilinearScaleInt(BufferedImage dest, BufferedImage src, Rectangle rect, Rectangle intersection) {
		bilinearScale(dest, src, rect, 0);
	}

	private static void bilinearScale(BufferedImage dest, BufferedImage src, Rectangle rect, int threads) {
		if (rect == null)
			rect = new Rectangle(0, 0, src.getWidth(), src.getHeight());
		Rectangle area = rect.intersection(new Rectangle(0, 0, src.getWidth(), src.getHeight()));
		if (area.isEmpty())
			return;
		final int dw = dest.getWidth(), dh = dest.getHeight();
		final double sx = (double) src.getWidth() / dw, sy = (double) src.getHeight() / dh;
		final int aw = src.getWidth(), ah = src.getHeight();
		// the destination pixels whose centres fall in the area
		final int dx0 = Math.max(0, (int) Math.floor(area.x / sx)), dx1 = Math.min(dw, (int) Math.ceil(area.getMaxX() / sx));
		final int dy0 = Math.max(0, (int) Math.floor(area.y / sy)), dy1 = Math.min(dh, (int) Math.ceil(area.getMaxY() / sy));
		if (dx1 <= dx0 || dy1 <= dy0)
			return;
		final boolean ints = src.getRaster().getDataBuffer() instanceof DataBufferInt
				&& dest.getRaster().getDataBuffer() instanceof DataBufferInt && isContiguousInt(src) && isContiguousInt(dest);
		final int bands = src.getRaster().getNumBands();
		final Raster sr = src.getRaster();
		final WritableRaster dr = dest.getRaster();
		// a gray source drawn into a colour destination fills every destination band
		final int dbands = dr.getNumBands();
		final int sw = src.getWidth();
		final int[] sdata = ints ? getArray24(src) : null;
		final int[] ddata = ints ? getArray24(dest) : null;
		// an opaque source stays opaque in a destination with alpha, whatever its unused top byte holds
		final int opaque = src.getColorModel().hasAlpha() ? 0 : 0xff000000;
		runRows(dy1 - dy0, threads, row -> {
			int y = dy0 + row;
			double fy = Math.max(0, (y + 0.5) * sy - 0.5);
			int y0 = Math.min((int) fy, ah - 1), y1 = Math.min(y0 + 1, ah - 1);
			double wy = fy - y0;
			double[] p00 = new double[bands], p01 = new double[bands], p10 = new double[bands], p11 = new double[bands];
			double[] px = new double[Math.max(bands, dbands)];
			for (int x = dx0; x < dx1; x++) {
				double fx = Math.max(0, (x + 0.5) * sx - 0.5);
				int x0 = Math.min((int) fx, aw - 1), x1 = Math.min(x0 + 1, aw - 1);
				double wx = fx - x0;
				if (ints) {
					int a = sdata[y0 * sw + x0], b = sdata[y0 * sw + x1];
					int c = sdata[y1 * sw + x0], d = sdata[y1 * sw + x1];
					int v = 0;
					for (int s = 0; s < 32; s += 8) {
						double t = ((a >>> s) & 0xff) * (1 - wx) + ((b >>> s) & 0xff) * wx;
						double u = ((c >>> s) & 0xff) * (1 - wx) + ((d >>> s) & 0xff) * wx;
						v |= ((int) (t * (1 - wy) + u * wy + 0.5) & 0xff) << s;
					}
					ddata[y * dw + x] = v | opaque;
				} else {
					sr.getPixel(x0, y0, p00);
					sr.getPixel(x1, y0, p01);
					sr.getPixel(x0, y1, p10);
					sr.getPixel(x1, y1, p11);
					for (int b = 0; b < bands; b++)
						px[b] = (p00[b] * (1 - wx) + p01[b] * wx) * (1 - wy) + (p10[b] * (1 - wx) + p11[b] * wx) * wy + 0.5;
					for (int b = bands; b < dbands; b++)
						px[b] = px[0];
					dr.setPixel(x, y, px);
				}
			}
		});
	}

	/** Runs body for every row 0..rows-1, on the given number of threads (0 = all cores). */
	private static void runRows(int rows, int threads, java.util.function.IntConsumer body) {
		int n = threads > 0 ? threads : Runtime.getRuntime().availableProcessors();
		if (n <= 1 || rows < 64) {
			for (int y = 0; y < rows; y++)
				body.accept(y);
			return;
		}
		final int chunk = (rows + n - 1) / n;
		IntStream.range(0, n).parallel().forEach(t -> {
			for (int y = t * chunk; y < Math.min(rows, (t + 1) * chunk); y++)
				body.accept(y);
		});
	}

	/**
	 * Rotates the image by angle degrees around (x, y), scaling it by scale; the result keeps the
	 * size of the image.
	 * @param bicubic true for bicubic, false for bilinear interpolation
	 * @param dest image to draw into, or null for a new one
	 */
	public static BufferedImage rotateAndScale(BufferedImage image, double angle, double x, double y, double scale,
			boolean bicubic, BufferedImage dest) {
		AffineTransform at = new AffineTransform();
		at.translate(x, y);
		at.rotate(Math.toRadians(angle));
		at.scale(scale, scale);
		at.translate(-x, -y);
		AffineTransformOp op = new AffineTransformOp(at, bicubic ? AffineTransformOp.TYPE_BICUBIC : AffineTransformOp.TYPE_BILINEAR);
		if (dest == null)
			dest = createCompatibleImage(image);
		return op.filter(image, dest);
	}

	/**
	 * @return the largest axis aligned rectangle of a w x h image rotated by angle degrees around
	 *         (x, y) and scaled by scale that is covered by image data everywhere
	 */
	public static Rectangle rotateAndScaleAutoCrop(int w, int h, double angle, double x, double y, double scale) {
		AffineTransform at = new AffineTransform();
		at.translate(x, y);
		at.rotate(Math.toRadians(angle));
		at.scale(scale, scale);
		at.translate(-x, -y);
		java.awt.geom.Path2D rotated = new java.awt.geom.Path2D.Double(new Rectangle(0, 0, w, h), at);
		// shrink a rectangle centred on the rotation centre until all of it is covered
		double cx = Math.min(Math.max(x, 0), w), cy = Math.min(Math.max(y, 0), h);
		Rectangle best = new Rectangle((int) cx, (int) cy, 0, 0);
		for (double f = 1.0; f > 0.0; f -= 0.01) {
			double rx = w * f, ry = h * f;
			double left = Math.max(0, cx - rx / 2), top = Math.max(0, cy - ry / 2);
			double rw = Math.min(w, left + rx) - left, rh = Math.min(h, top + ry) - top;
			if (rotated.contains(left, top, rw, rh)) {
				best = new Rectangle((int) Math.ceil(left), (int) Math.ceil(top), (int) rw, (int) rh);
				break;
			}
		}
		return best;
	}

	/** @return the image rotated clockwise by angle degrees, grown to hold all of it */
	public static BufferedImage rotateBufferedImage(BufferedImage image, double angle) {
		double rad = Math.toRadians(angle);
		double sin = Math.abs(Math.sin(rad)), cos = Math.abs(Math.cos(rad));
		int w = image.getWidth(), h = image.getHeight();
		int nw = (int) Math.round(w * cos + h * sin), nh = (int) Math.round(h * cos + w * sin);
		AffineTransform at = new AffineTransform();
		at.translate(nw / 2.0, nh / 2.0);
		at.rotate(rad);
		at.translate(-w / 2.0, -h / 2.0);
		AffineTransformOp op = new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		return op.filter(image, createCompatibleImage(image, nw, nh));
	}

	/** @return the image mirrored horizontally */
	public static BufferedImage mirrorBufferedImage(BufferedImage image) {
		AffineTransform at = AffineTransform.getScaleInstance(-1, 1);
		at.translate(-image.getWidth(), 0);
		return new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(image, createCompatibleImage(image));
	}

	/** @return the image scaled to w x h and clipped to the ellipse filling that size */
	public static BufferedImage getCircularScaledImage(BufferedImage image, int w, int h) {
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.fill(new Ellipse2D.Double(0, 0, w, h));
		g.setComposite(AlphaComposite.SrcIn);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		return out;
	}

	/**
	 * @return the values along the line from (x1, y1) to (x2, y2) as an image one pixel high, one
	 *         pixel per sample, with the colour model of the source; null for a line outside the
	 *         image or shorter than a pixel
	 */
	public static BufferedImage getProfileFromImage(BufferedImage image, int x1, int y1, int x2, int y2) {
		if (image == null)
			return null;
		int n = (int) Math.round(Point2D.distance(x1, y1, x2, y2)) + 1;
		if (n < 2)
			return null;
		BufferedImage out = createCompatibleImage(image, n, 1);
		Raster r = image.getRaster();
		WritableRaster o = out.getRaster();
		Object pixel = null;
		int inside = 0;
		for (int i = 0; i < n; i++) {
			int x = (int) Math.round(x1 + (x2 - x1) * (double) i / (n - 1));
			int y = (int) Math.round(y1 + (y2 - y1) * (double) i / (n - 1));
			if (x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight()) {
				pixel = r.getDataElements(x, y, pixel);
				o.setDataElements(i, 0, pixel);
				inside++;
			}
		}
		return inside > 0 ? out : null;
	}

	/**
	 * Bicubic (Catmull-Rom) interpolation in an int image of width w.
	 * @param ip work array of at least 4 values for the interpolated rows
	 */
	public static double interpolateInt2DCubic2(double x, double y, int[] data, int w, double[] ip) {
		int h = data.length / w;
		int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
		double fx = x - ix, fy = y - iy;
		for (int j = 0; j < 4; j++) {
			int yy = clamp(iy - 1 + j, 0, h - 1) * w;
			ip[j] = cubic(data[yy + clamp(ix - 1, 0, w - 1)], data[yy + clamp(ix, 0, w - 1)],
					data[yy + clamp(ix + 1, 0, w - 1)], data[yy + clamp(ix + 2, 0, w - 1)], fx);
		}
		return cubic(ip[0], ip[1], ip[2], ip[3], fy);
	}

	private static double cubic(double p0, double p1, double p2, double p3, double t) {
		return p1 + 0.5 * t * (p2 - p0 + t * (2 * p0 - 5 * p1 + 4 * p2 - p3 + t * (3 * (p1 - p2) + p3 - p0)));
	}

	// ---------------------------------------------------------------------------------------
	// filters
	// ---------------------------------------------------------------------------------------

	/**
	 * Box blurs the image in place, every band, iterations times with the given kernel radius.
	 * @param threads number of threads, 0 for all cores
	 * @return the image
	 */
	public static BufferedImage blurImage(BufferedImage image, int kernel, int iterations, int threads) {
		blurImage(image, kernel, iterations, threads, null, image.getWidth(), image.getHeight(), true);
		return image;
	}

	/**
	 * Box blurs the top left w x h area of the image.
	 * @param out if not null, receives the blurred colour channels, three bytes per pixel (R, G, B)
	 * @param writeBack true to write the result into the image
	 */
	public static void blurImage(BufferedImage image, int kernel, int iterations, int threads, byte[] out, int w, int h,
			boolean writeBack) {
		w = Math.min(w, image.getWidth());
		h = Math.min(h, image.getHeight());
		WritableRaster r = image.getRaster();
		int bands = r.getNumBands();
		int[][] planes = new int[bands][w * h];
		for (int b = 0; b < bands; b++) {
			r.getSamples(0, 0, w, h, b, planes[b]);
			for (int i = 0; i < iterations; i++)
				boxBlur(planes[b], w, h, kernel, threads);
			if (writeBack)
				r.setSamples(0, 0, w, h, b, planes[b]);
		}
		if (out != null) {
			for (int i = 0; i < w * h && i * 3 + 2 < out.length; i++)
				for (int c = 0; c < 3; c++)
					out[i * 3 + c] = (byte) planes[Math.min(c, bands - 1)][i];
		}
	}

	/** Box blurs a short image of w x h into dest, iterations times with the given kernel radius. */
	public static void blurImage(short[] src, short[] dest, int w, int h, int kernel, int iterations) {
		int[] p = new int[w * h];
		for (int i = 0; i < p.length; i++)
			p[i] = src[i] & 0xffff;
		for (int i = 0; i < iterations; i++)
			boxBlur(p, w, h, kernel, 0);
		for (int i = 0; i < p.length; i++)
			dest[i] = (short) p[i];
	}

	/** Separable box blur with radius k, edges clamped. */
	private static void boxBlur(int[] p, int w, int h, int k, int threads) {
		if (k <= 0)
			return;
		final int[] tmp = new int[p.length];
		final int div = 2 * k + 1;
		runRows(h, threads, y -> {
			int off = y * w;
			long sum = 0;
			for (int i = -k; i <= k; i++)
				sum += p[off + clamp(i, 0, w - 1)];
			for (int x = 0; x < w; x++) {
				tmp[off + x] = (int) (sum / div);
				sum += p[off + clamp(x + k + 1, 0, w - 1)] - p[off + clamp(x - k, 0, w - 1)];
			}
		});
		runRows(w, threads, x -> {
			long sum = 0;
			for (int i = -k; i <= k; i++)
				sum += tmp[clamp(i, 0, h - 1) * w + x];
			for (int y = 0; y < h; y++) {
				p[y * w + x] = (int) (sum / div);
				sum += tmp[clamp(y + k + 1, 0, h - 1) * w + x] - tmp[clamp(y - k, 0, h - 1) * w + x];
			}
		});
	}

	/** Unsharp mask (3x3 box) on a plane of w x h values in [0, max]. */
	private static void sharpenPlane(int[] p, int w, int h, double amount, int max) {
		int[] blur = p.clone();
		boxBlur(blur, w, h, 1, 0);
		for (int i = 0; i < p.length; i++) {
			int v = (int) Math.round(p[i] + amount * (p[i] - blur[i]));
			p[i] = v < 0 ? 0 : (v > max ? max : v);
		}
	}

	/** Sharpens an 8-bit gray image in place. */
	public static void sharpen8bit(BufferedImage image, double amount) {
		sharpenBands(image, amount);
	}

	/** Sharpens a 12/16-bit gray image in place; values stay within 12 bits when the data does. */
	public static void sharpen12bit(BufferedImage image, double amount) {
		sharpenBands(image, amount);
	}

	/** Sharpens an int RGB image in place. */
	public static void sharpenIntRGBbit(BufferedImage image, double amount) {
		sharpenBands(image, amount);
	}

	private static void sharpenBands(BufferedImage image, double amount) {
		WritableRaster r = image.getRaster();
		int w = r.getWidth(), h = r.getHeight();
		int[] p = new int[w * h];
		for (int b = 0; b < r.getNumBands(); b++) {
			r.getSamples(0, 0, w, h, b, p);
			int max = (1 << r.getSampleModel().getSampleSize(b)) - 1;
			if (max == 65535 && IntStream.of(p).max().orElse(0) <= 4095)
				max = 4095;
			sharpenPlane(p, w, h, amount, max);
			r.setSamples(0, 0, w, h, b, p);
		}
	}

	/** Sharpens three bytes per pixel data of w x h in place. */
	public static void sharpen24bit(byte[] data, int w, int h, double amount) {
		int[] p = new int[w * h];
		for (int c = 0; c < 3; c++) {
			for (int i = 0; i < p.length; i++)
				p[i] = data[i * 3 + c] & 0xff;
			sharpenPlane(p, w, h, amount, 255);
			for (int i = 0; i < p.length; i++)
				data[i * 3 + c] = (byte) p[i];
		}
	}

	/** dest[i] = lut[src[i]] on all cores. */
	public static void byteLutThreaded(byte[] src, byte[] dest, byte[] lut) {
		int n = Math.min(src.length, dest.length);
		IntStream.range(0, n).parallel().forEach(i -> dest[i] = lut[src[i] & 0xff]);
	}

	/** dest[i] = lut[src[i]] (unsigned) on all cores; values beyond the table take its last entry. */
	public static void shortLutThreaded(short[] src, short[] dest, short[] lut) {
		int n = Math.min(src.length, dest.length);
		int last = lut.length - 1;
		IntStream.range(0, n).parallel().forEach(i -> dest[i] = lut[Math.min(src[i] & 0xffff, last)]);
	}

	/** Applies the 256 entry table to each colour channel of int RGB pixels, keeping alpha. */
	public static void intRGBLutThreaded(int[] src, int[] dest, int[] lut) {
		int n = Math.min(src.length, dest.length);
		IntStream.range(0, n).parallel().forEach(i -> {
			int v = src[i];
			dest[i] = (v & 0xff000000) | ((lut[(v >> 16) & 0xff] & 0xff) << 16) | ((lut[(v >> 8) & 0xff] & 0xff) << 8)
					| (lut[v & 0xff] & 0xff);
		});
	}

	/** @return an 8-bit gray image of a 12/16-bit one, scaled by the largest value in it */
	public static BufferedImage scale16to8(BufferedImage image) {
		short[] data = getContiguousArray16(image);
		int max = 1;
		for (short s : data)
			max = Math.max(max, s & 0xffff);
		return scale16to8Int(image, max);
	}

	/** @return an 8-bit gray image of a 12/16-bit one, with maxVal as white */
	public static BufferedImage scale16to8Int(BufferedImage image, int maxVal) {
		return scale16to8Int(image, new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY), maxVal);
	}

	/** Scales a 12/16-bit gray image into the given 8-bit image of the same size, with maxVal as white. */
	public static BufferedImage scale16to8Int(BufferedImage image, BufferedImage dest, int maxVal) {
		short[] src = getContiguousArray16(image);
		byte[] d = getArray8(dest);
		final int max = Math.max(1, maxVal);
		IntStream.range(0, Math.min(src.length, d.length)).parallel().forEach(i -> {
			int v = (src[i] & 0xffff) * 255 / max;
			d[i] = (byte) (v > 255 ? 255 : v);
		});
		return dest;
	}

	/**
	 * Makes a colour overlay of a gray image: values below minThreshold become transparent, the
	 * others are coloured through the lookup table and the pseudo colours and get the given
	 * transparency in percent (0 opaque .. 100 invisible).
	 * @param lut gray level to display level (0..255), or null for levels already 8-bit
	 */
	public static BufferedImage createTransparentImage(BufferedImage image, int transparency, int minThreshold,
			int[] lut, Point2D[] pseudoPoints, Color[] pseudoColors) {
		int w = image.getWidth(), h = image.getHeight();
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int[] d = getArray24(out);
		int[] table = new int[256];
		if (!Lut.calculatePseudoLUT(table, pseudoPoints, pseudoColors))
			for (int i = 0; i < 256; i++)
				table[i] = (i << 16) | (i << 8) | i;
		int alpha = clamp((int) Math.round((100 - transparency) * 2.55), 0, 255) << 24;
		Raster r = image.getRaster();
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			r.getSamples(0, y, w, 1, 0, row);
			for (int x = 0; x < w; x++) {
				int v = row[x];
				if (v < minThreshold)
					continue;
				int level = lut != null ? lut[Math.min(v, lut.length - 1)] & 0xff : Math.min(v, 255);
				d[y * w + x] = alpha | (table[level] & 0xffffff);
			}
		}
		return out;
	}

	/** @return the luma (Y) and the two chroma planes (U, V, offset by 128) of a colour image as 8-bit gray images */
	public static BufferedImage[] convertToYUV(BufferedImage image) {
		int w = image.getWidth(), h = image.getHeight();
		int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
		BufferedImage[] yuv = new BufferedImage[3];
		byte[][] p = new byte[3][];
		for (int c = 0; c < 3; c++) {
			yuv[c] = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			p[c] = getArray8(yuv[c]);
		}
		for (int i = 0; i < rgb.length; i++) {
			int r = (rgb[i] >> 16) & 0xff, g = (rgb[i] >> 8) & 0xff, b = rgb[i] & 0xff;
			double y = 0.299 * r + 0.587 * g + 0.114 * b;
			p[0][i] = (byte) clamp((int) Math.round(y), 0, 255);
			p[1][i] = (byte) clamp((int) Math.round(0.492 * (b - y) + 128), 0, 255);
			p[2][i] = (byte) clamp((int) Math.round(0.877 * (r - y) + 128), 0, 255);
		}
		return yuv;
	}

	/** @return the int RGB image of the planes made by convertToYUV */
	public static BufferedImage convertFromYUV(BufferedImage y, BufferedImage u, BufferedImage v) {
		int w = y.getWidth(), h = y.getHeight();
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		byte[] py = getContiguousArray8(y), pu = getContiguousArray8(u), pv = getContiguousArray8(v);
		int[] d = getArray24(out);
		for (int i = 0; i < d.length; i++) {
			double yy = py[i] & 0xff, uu = (pu[i] & 0xff) - 128, vv = (pv[i] & 0xff) - 128;
			int r = clamp((int) Math.round(yy + 1.140 * vv), 0, 255);
			int g = clamp((int) Math.round(yy - 0.395 * uu - 0.581 * vv), 0, 255);
			int b = clamp((int) Math.round(yy + 2.032 * uu), 0, 255);
			d[i] = (r << 16) | (g << 8) | b;
		}
		return out;
	}

	// ---------------------------------------------------------------------------------------
	// encoding and decoding
	// ---------------------------------------------------------------------------------------

	/**
	 * Gray images whose sample size the image writers cannot store (e.g. 12 bits) are written as
	 * 16-bit gray with the same values.
	 */
	private static BufferedImage writable(BufferedImage image) {
		ColorModel cm = image.getColorModel();
		if (image.getRaster().getNumBands() == 1 && image.getRaster().getDataBuffer() instanceof DataBufferUShort
				&& cm.getPixelSize() != 16 && cm.getPixelSize() != 8) {
			ColorModel cm16 = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), new int[] { 16 },
					false, false, ColorModel.OPAQUE, DataBuffer.TYPE_USHORT);
			return new BufferedImage(cm16, image.getRaster(), false, null);
		}
		return image;
	}

	/** @return the image encoded in the given format (png, jpg, bmp, gif, tif) */
	public static byte[] getImageAsByteArr(BufferedImage image, String format) throws IOException {
		String f = format == null ? "png" : format.toLowerCase(Locale.ROOT);
		BufferedImage img = writable(image);
		if ((f.equals("jpg") || f.equals("jpeg") || f.equals("bmp")) && img.getColorModel().hasAlpha()) {
			BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
			img = rgb;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (!ImageIO.write(img, f.equals("tiff") ? "tif" : f, bos))
			throw new IOException("No image writer for format " + format);
		return bos.toByteArray();
	}

	/** @return the image encoded as PNG, or null if that fails */
	public static byte[] ImagetoPNG(BufferedImage image) {
		try {
			return getImageAsByteArr(image, "png");
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
			return null;
		}
	}

	/** Writes the image to the file in the given format. */
	public static void writeImage(BufferedImage image, String fileName, String format) throws IOException {
		FileTools.writeByteArr(fileName, getImageAsByteArr(image, format), false);
	}

	/**
	 * @param format format of the data, or null to detect it
	 * @return the decoded image, null if the data cannot be decoded
	 */
	public static BufferedImage loadFromByteArr(byte[] data, String format) throws IOException {
		if (data == null)
			return null;
		if (format != null)
			return IpFile.readAsBufferedImage(data, format);
		return ImageIO.read(new ByteArrayInputStream(data));
	}

	// ---------------------------------------------------------------------------------------
	// thumbnails and previews
	// ---------------------------------------------------------------------------------------

	/** @return the image scaled down so that its larger side is maxSize (smaller images are kept) */
	private static BufferedImage fitInto(BufferedImage image, double maxSize) {
		double scale = Math.min(maxSize / image.getWidth(), maxSize / image.getHeight());
		if (scale >= 1.0)
			return image;
		if (image.getColorModel().getPixelSize() > 8 && image.getRaster().getNumBands() == 1)
			image = scale16to8(image);
		return scaleImage(image, scale, AffineTransformOp.TYPE_BILINEAR);
	}

	/**
	 * Sets the thumbnail of the decoded image. A study entry (linkedStudy set) gets a grid of the
	 * thumbnails of the study's images; a smart pan stack shows its top image over the outlines of
	 * the others; other images get the thumbnail stored with them on the server, or when there is
	 * none (or no proxy) a scaled copy of the image.
	 * @param proxy imaging proxy, may be null
	 * @param linkedStudy the study the entry stands for, or null
	 * @param allImages the patient's decoded images by image id, used for the study images, may be null
	 */
	public static void generateImageThumbnail(IImagingProxy proxy, CDecodedImage cdimage, CStudy linkedStudy,
			Hashtable<Integer, CDecodedImage> allImages) {
		double maxSize = cdimage.getCImage().getMaxThumbnailSize();
		BufferedImage thumb = null;
		try {
			if (linkedStudy != null) {
				thumb = createStudyThumbnail(proxy, linkedStudy, allImages, (int) maxSize);
			} else {
				thumb = getSingleThumbnail(proxy, cdimage, maxSize);
				ArrayList<CDecodedImage> stack = cdimage.getStackedImages();
				if (thumb != null && stack != null && stack.size() > 1 && cdimage.getShowStackFigure())
					thumb = addStackFigure(thumb, stack.size());
			}
		} catch (Exception e) {
			RxLogWriter.LOG.debug("ImageTools:generateImageThumbnail:failed for image " + cdimage.getImageID() + ":" + e);
		}
		if (thumb != null)
			cdimage.setImageThumbnail(thumb);
	}

	private static BufferedImage getSingleThumbnail(IImagingProxy proxy, CDecodedImage cdimage, double maxSize) throws Exception {
		if (cdimage.getImageThumbnail() != null)
			return cdimage.getImageThumbnail();
		if (proxy != null && cdimage.getImageID() > 0) {
			CImage thumbImage = proxy.getCImage(cdimage.getImageInfo(), false, true);
			if (thumbImage != null) {
				CDecodedImage decoded = new CDecodedImage(thumbImage);
				if (decoded.decode() && decoded.getDisplayImage(true) != null)
					return fitInto(decoded.getDisplayImage(true), maxSize);
			}
		}
		BufferedImage image = cdimage.getDisplayImage(true);
		// an image that came with its data but no stored thumbnail (as in the viewer) is decoded
		if (image == null && (cdimage.getCImage().getArrImage() != null || cdimage.getRawImage() != null) && cdimage.decode())
			image = cdimage.getDisplayImage(true);
		return image != null ? fitInto(image, maxSize) : null;
	}

	/** Draws the outlines of further stack layers behind the thumbnail. */
	private static BufferedImage addStackFigure(BufferedImage thumb, int layers) {
		int steps = Math.min(layers - 1, 3), off = 4;
		BufferedImage out = new BufferedImage(thumb.getWidth() + steps * off, thumb.getHeight() + steps * off, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		for (int i = steps; i > 0; i--) {
			g.setColor(Color.DARK_GRAY);
			g.fillRect(i * off, i * off, thumb.getWidth(), thumb.getHeight());
			g.setColor(Color.LIGHT_GRAY);
			g.drawRect(i * off, i * off, thumb.getWidth() - 1, thumb.getHeight() - 1);
		}
		g.drawImage(thumb, 0, 0, null);
		g.dispose();
		return out;
	}

	private static BufferedImage createStudyThumbnail(IImagingProxy proxy, CStudy cstudy, Hashtable<Integer, CDecodedImage> allImages,
			int size) throws Exception {
		LinkedList<BufferedImage> thumbs = new LinkedList<>();
		for (CTemplateImage cti : cstudy.getCTemplateImages()) {
			CStudyImage csi = cti.getTopmostStudyImage();
			if (csi == null)
				continue;
			CDecodedImage cdi = csi.getCDecodedImage();
			int id = csi.getStudyImage().getImageID();
			if (cdi == null && allImages != null)
				cdi = allImages.get(id);
			if (cdi == null)
				continue;
			BufferedImage t = getSingleThumbnail(proxy, cdi, size);
			if (t != null)
				thumbs.add(t);
		}
		BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, size, size);
		if (!thumbs.isEmpty()) {
			int cols = (int) Math.ceil(Math.sqrt(thumbs.size()));
			int rows = (thumbs.size() + cols - 1) / cols;
			int cw = size / cols, ch = size / rows;
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			int i = 0;
			for (BufferedImage t : thumbs) {
				double s = Math.min((double) (cw - 2) / t.getWidth(), (double) (ch - 2) / t.getHeight());
				int tw = (int) (t.getWidth() * s), th = (int) (t.getHeight() * s);
				int x = (i % cols) * cw + (cw - tw) / 2, y = (i / cols) * ch + (ch - th) / 2;
				g.drawImage(t, x, y, tw, th, null);
				i++;
			}
		}
		g.dispose();
		return out;
	}

	/** Makes the JavaFX view of the thumbnail of the decoded image (building the thumbnail if needed). */
	public static void createFxThumbImage(CDecodedImage cdimage) {
		BufferedImage thumb = cdimage.getImageThumbnail();
		if (thumb == null) {
			generateImageThumbnail(null, cdimage, cdimage.getThumbnailLinkedStudy(), null);
			thumb = cdimage.getImageThumbnail();
		}
		if (thumb != null) {
			ImageView view = new ImageView(SwingFXUtils.toFXImage(thumb, null));
			view.setPreserveRatio(true);
			cdimage.setImageThumbnailFx(view);
		}
	}

	/**
	 * @return a preview of the image: the middle slice of a volume, otherwise the decoded image, as
	 *         8 bits; null if there is nothing to show
	 */
	public static BufferedImage createPreviewImage(CImage cimage) {
		RawImage raw = cimage.getRawImage();
		if (raw != null && raw.getData16() != null && raw.getNumFrames() > 0 && raw.getWidth() > 0) {
			int w = raw.getWidth(), h = raw.getHeight();
			short[] slice = raw.getData16()[raw.getNumFrames() / 2];
			int max = raw.getMaxValue() > 0 ? raw.getMaxValue() : 4095;
			BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			byte[] d = getArray8(out);
			for (int i = 0; i < d.length && i < slice.length; i++)
				d[i] = (byte) Math.min(255, (slice[i] & 0xffff) * 255 / max);
			return out;
		}
		try {
			CDecodedImage cdi = new CDecodedImage(cimage);
			if (cdi.decode())
				return cdi.getDisplayImage(true);
		} catch (Exception e) {
			RxLogWriter.LOG.debug("ImageTools:createPreviewImage:" + e);
		}
		return null;
	}

	/**
	 * Draws a tag of the kind of the image (3D, model, the file type of an attachment) into the
	 * bottom left corner of its thumbnail of sw x sh pixels.
	 * @param withBackground true to draw the tag on a dark box
	 */
	public static void createImageTypeIconsToThumbnails(CDecodedImage cdi, int sw, int sh, BufferedImage thumbnail,
			CImage cimage, boolean withBackground) {
		String tag = null;
		switch (cdi.getImageType()) {
		case 5:
			tag = "3D";
			break;
		case 8:
			tag = "3D model";
			break;
		case 9:
			String format = cimage.getImageInfo().getImageFormat();
			tag = format != null ? format.toUpperCase(Locale.ROOT) : null;
			break;
		default:
			if (cimage.isSmartPanImage())
				tag = "SmartPan";
		}
		if (tag == null || tag.isEmpty() || thumbnail == null)
			return;
		Graphics2D g = thumbnail.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(9, Math.min(sw, sh) / 10)));
		FontMetrics fm = g.getFontMetrics();
		int tw = fm.stringWidth(tag) + 6, th = fm.getHeight();
		int y = Math.min(sh, thumbnail.getHeight()) - th - 2;
		if (withBackground) {
			g.setColor(new Color(0, 0, 0, 160));
			g.fillRoundRect(2, y, tw, th, 6, 6);
		}
		g.setColor(Color.WHITE);
		g.drawString(tag, 5, y + fm.getAscent());
		g.dispose();
	}

	/**
	 * Stores the given image as the thumbnail of the image on the server, scaled to the maximum
	 * thumbnail size; the image's attributes are updated from the server's answer.
	 * @return true if stored
	 */
	public static boolean updateThumbnail(IImagingProxy proxy, CImage cimage, BufferedImage image) {
		if (cimage == null || image == null)
			return false;
		try {
			BufferedImage thumb = fitInto(image, cimage.getMaxThumbnailSize());
			CImage tcimage = new CImage(new ImageInfo(cimage.getImageInfo()), null);
			tcimage.setTransferImage(new TransferImage(thumb));
			tcimage.setAttributes(cimage.getAttributes());
			CImage updated = proxy.replaceThumbnail(tcimage, PermissionTokenTool.getUserToken());
			if (updated != null && updated.getAttributes() != null)
				cimage.setAttributes(updated.getAttributes());
			return true;
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------
	// image texts
	// ---------------------------------------------------------------------------------------

	/** @return the name of the kind of the image */
	public static String getImageTypeString(CImage cimage) {
		switch (cimage.getImageType()) {
		case 1:
			return cimage.isSmartPanImage() ? "Panoramic (SmartPan)" : "Panoramic";
		case 2:
			return "Cephalometric";
		case 3:
			return "Intraoral";
		case 4:
			return "Photo";
		case 5:
			return "3D volume";
		case 8:
			return "3D model";
		case 9:
			return "Attachment";
		default:
			return "Image type " + cimage.getImageType();
		}
	}

	/** @return the size of the volume in voxels and millimeters, e.g. "512 x 512 x 400 (0.200 mm)" */
	public static String getVolumeInfoString(CImage cimage) {
		RawImage raw = cimage.getRawImage();
		if (raw == null)
			return "";
		StringBuilder sb = new StringBuilder();
		sb.append(raw.getWidth()).append(" x ").append(raw.getHeight()).append(" x ").append(raw.getNumFrames());
		double voxel = cimage.getCalibScale();
		if (voxel > 0)
			sb.append(String.format(Locale.ROOT, " (%.3f mm)", voxel));
		return sb.toString();
	}

	// ---------------------------------------------------------------------------------------
	// database
	// ---------------------------------------------------------------------------------------

	public static CImage insertImage(IImagingProxy proxy, CPatient patient, CStudy study, CImage cimage, byte[] arrImage,
			int deviceId, boolean returnData) throws RemoteException, Exception {
		return insertImage(proxy, patient, study, cimage, null, arrImage, deviceId, returnData, false, null, false, null);
	}

	/** @param noThumbnail true if no thumbnail is generated now (it is stored later) */
	public static CImage insertImage(IImagingProxy proxy, CPatient patient, CStudy study, CImage cimage, byte[] arrImage,
			int deviceId, boolean returnData, boolean noThumbnail) throws RemoteException, Exception {
		return insertImage(proxy, patient, study, cimage, null, arrImage, deviceId, returnData, noThumbnail, null, false, null);
	}

	public static CImage insertImage(IImagingProxy proxy, CPatient patient, CStudy study, CImage cimage, byte[] arrImage,
			int deviceId, boolean returnData, IDicomServices dicomServices) throws RemoteException, Exception {
		return insertImage(proxy, patient, study, cimage, null, arrImage, deviceId, returnData, false, null, false, dicomServices);
	}

	/** @param localPath path the caller writes the image file to itself; the server stores no data then */
	public static CImage insertImage(IImagingProxy proxy, CPatient patient, CStudy study, CImage cimage, byte[] arrImage,
			int deviceId, boolean returnData, String localPath, IDicomServices dicomServices) throws RemoteException, Exception {
		return insertImage(proxy, patient, study, cimage, null, arrImage, deviceId, returnData, false, localPath, false, dicomServices);
	}

	/**
	 * Inserts the image into the database.
	 * @param timage the image as transfer image, or null
	 * @param arrImage the encoded image, or null; a volume without encoded data is written as DICOM
	 *        through dicomServices (with the AE title of the workstation deviceId) and that is sent
	 * @param returnData false to drop the image data from the returned image
	 * @param noThumbnail true if the server makes no thumbnail now
	 * @param localPath if not null, the caller writes the image file locally: the insert is delayed
	 *        and the thumbnail made locally
	 * @param saveWithoutData true to store only the image record
	 * @return the stored image (with its id)
	 */
	public static CImage insertImage(IImagingProxy proxy, CPatient patient, CStudy study, CImage cimage, TransferImage timage,
			byte[] arrImage, int deviceId, boolean returnData, boolean noThumbnail, String localPath, boolean saveWithoutData,
			IDicomServices dicomServices) throws RemoteException, Exception {
		if (saveWithoutData) {
			arrImage = null;
			timage = null;
		} else if (arrImage == null && timage == null && dicomServices != null && cimage.getRawImage() != null && localPath == null) {
			arrImage = writeDicomBytes(proxy, patient, study, cimage, deviceId, dicomServices);
		}
		if (arrImage != null)
			cimage.getImageInfo().setImageSize(arrImage.length);
		CImage saved;
		if (localPath != null)
			saved = proxy.insertImageDelayed(patient, study, cimage, timage, arrImage);
		else
			saved = proxy.insertImage(patient, study, cimage, timage, arrImage, 0, !noThumbnail, false, PermissionTokenTool.getUserToken());
		if (saved == null)
			throw new Exception("Inserting the image failed");
		if (!returnData)
			saved.setArrImage(null);
		return saved;
	}

	private static byte[] writeDicomBytes(IImagingProxy proxy, CPatient patient, CStudy study, CImage cimage, int deviceId,
			IDicomServices dicomServices) throws IOException {
		File dir = new File(FileTools.getTempDir(), "dcm_insert_" + System.nanoTime());
		dir.mkdirs();
		try {
			LinkedList<String> files = dicomServices.saveImageDicom(proxy, CLocalSettings.getDefaultClientAeTitle(deviceId), patient,
					new CDecodedImage(cimage), false, false, study, dir.getPath(), null, false, false, 0, false, false, null, null, 0);
			if (files == null || files.isEmpty())
				return null;
			return FileTools.readAsBytes(files.getFirst());
		} finally {
			FileTools.deleteFolderAndContents(dir);
		}
	}

	/**
	 * Stores a file as an attachment: the image record is inserted (if it has no id yet) and the
	 * file is streamed to the server.
	 * @param progress progress of the upload, may be null; cancelling it ends the upload
	 * @param result told when the upload is complete, may be null
	 * @param deleteFile true to delete the file after the upload
	 * @return the stored image
	 * @throws CancelPressedException if the upload was cancelled
	 */
	public static CImage insertStreamedAttachment(IImagingProxy proxy, CPatient patient, CImage cimage, File file, int deviceId,
			IProgressMonitor progress, IResultMonitor result, boolean deleteFile) throws RemoteException, Exception {
		cimage.getImageInfo().setImageSize((int) file.length());
		if (cimage.getImageID() <= 0)
			cimage = insertImage(proxy, patient, null, cimage, null, null, deviceId, false, true, null, true, null);
		IOutputProxy out = proxy.streamBinaryFileFromClientToServer(patient, cimage);
		if (progress != null) {
			progress.setMinimum(0);
			progress.setMaximum(file.length());
		}
		try (InputStream in = new FileInputStream(file); OutputStream os = out.getOutputStream()) {
			byte[] buf = new byte[64 * 1024];
			long done = 0;
			int n;
			while ((n = in.read(buf)) > 0) {
				if (progress != null && progress.isCanceled()) {
					out.errorOccurred("Cancelled", 0, null);
					throw new CancelPressedException("Upload of " + file.getName() + " cancelled");
				}
				os.write(buf, 0, n);
				done += n;
				if (progress != null)
					progress.setProgress(done);
			}
		} catch (CancelPressedException e) {
			throw e;
		} catch (IOException e) {
			out.errorOccurred(e.getMessage(), 0, e);
			throw e;
		}
		out.completed(cimage);
		if (progress != null)
			progress.complete();
		if (result != null)
			result.completed(cimage);
		if (deleteFile && !file.delete())
			RxLogWriter.LOG.info("ImageTools:insertStreamedAttachment:could not delete " + file.getPath());
		return cimage;
	}

	/**
	 * Makes the image the patient's photo (type 4, sub type 10); the photos the patient had become
	 * normal photos.
	 */
	public static void assignPhoto(CDecodedImage cdimage, IImagingProxy proxy, ImgContext context, CUser user) {
		try {
			if (context != null) {
				for (CDecodedImage other : context.getImages(PHOTO_TYPE)) {
					if (other.getImageID() != cdimage.getImageID() && other.getImageInfo().getImageSubType() == PHOTO_SUBTYPE)
						setImageSubType(other, 0, proxy, user);
				}
			}
			setImageSubType(cdimage, PHOTO_SUBTYPE, proxy, user);
			if (context != null && context.getPatient() != null) {
				BufferedImage thumb = cdimage.getImageThumbnail() != null ? cdimage.getImageThumbnail() : cdimage.getDisplayImage(true);
				context.getPatient().setPatientImage(thumb);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	private static void setImageSubType(CDecodedImage cdimage, int subType, IImagingProxy proxy, CUser user) throws Exception {
		ImageInfo old = cdimage.getImageInfo();
		ImageInfo changed = new ImageInfo(old);
		changed.setImageSubType(subType);
		changed.setUpdatedBy(user.getPersonID());
		ImageInfo stored = proxy.updateImageInfo(old, changed, user.getUserToken());
		cdimage.getCImage().setImageInfo(stored != null ? stored : changed);
	}

	/**
	 * Adds the default preprocessing of a captured image, read from five general settings: unsharp
	 * mask amount and radius, levels low and high value, and gamma (in hundredths).
	 */
	public static void addPreprocessOp(CImage cimage, int keyAmount, int keyRadius, int keyLow, int keyHigh, int keyGamma) {
		addPreprocessOps(cimage, RxSettings.getGD(keyAmount, 0.0), RxSettings.getGD(keyRadius, 0.0), RxSettings.getGN(keyLow, 0),
				RxSettings.getGN(keyHigh, 0), RxSettings.getGN(keyGamma, 100) / 100.0);
	}

	/**
	 * Adds the user's own preprocessing of a captured image. It is kept in the general setting
	 * after the one that switches it on (1300 panoramic, 1302 cephalometric, 1304 intraoral scanner,
	 * 1306 intraoral) as "amount;radius;low;high;gamma".
	 */
	public static void applyCustomPreprocessOps(CImage cimage) {
		int key;
		switch (cimage.getImageType()) {
		case 1:
			key = 1300;
			break;
		case 2:
			key = 1302;
			break;
		case 3:
			key = cimage.getImageInfo().getImageSubType() == 50 ? 1304 : 1306;
			break;
		default:
			return;
		}
		String value = RxSettings.getGS(key + 1, null);
		if (value == null)
			return;
		String[] v = value.split(";");
		try {
			addPreprocessOps(cimage, Double.parseDouble(v[0].trim()), Double.parseDouble(v[1].trim()), Integer.parseInt(v[2].trim()),
					Integer.parseInt(v[3].trim()), Double.parseDouble(v[4].trim()));
		} catch (RuntimeException e) {
			RxLogWriter.LOG.info("ImageTools:applyCustomPreprocessOps:invalid setting " + (key + 1) + ": " + value);
		}
	}

	private static void addPreprocessOps(CImage cimage, double amount, double radius, int low, int high, double gamma) {
		if (high > low) {
			CImageOp levels = new CImageOp(2);
			levels.setMinVal(low);
			levels.setMaxVal(high);
			levels.setGamma(gamma > 0 ? gamma : 1.0);
			cimage.addImageOp(levels);
		}
		if (amount > 0.0) {
			CImageOp sharpen = new CImageOp(9);
			sharpen.setFilterAmount(amount);
			sharpen.setFilterRadius(radius > 0 ? radius : 1.0);
			cimage.addImageOp(sharpen);
		}
	}

	/** @return the tooth mask of a study: the masks of its images in the context joined */
	public static int getStudySelectionMask(CStudy cstudy, ImgContext context) {
		int mask = 0;
		if (cstudy == null || cstudy.getCTemplateImages() == null)
			return 0;
		for (CTemplateImage cti : cstudy.getCTemplateImages()) {
			for (CStudyImage csi : cti.getCStudyImages()) {
				CDecodedImage cdi = csi.getCDecodedImage();
				if (cdi == null && context != null)
					cdi = context.findImage(csi.getStudyImage().getImageID());
				if (cdi != null)
					mask |= cdi.getImageInfo().getToothMask();
			}
		}
		return mask;
	}

	/**
	 * @return true if the volume's orientation (attributes 204 and 205, the direction cosines of
	 *         the rows and columns) is along the axes, or not given; false for a tilted volume
	 */
	public static boolean check3DImageOrientation(CImage cimage) {
		return isAxisAligned(cimage.getStringAttrib(204)) && isAxisAligned(cimage.getStringAttrib(205));
	}

	private static boolean isAxisAligned(String vector) {
		if (vector == null || vector.trim().isEmpty())
			return true;
		try {
			for (String c : vector.split(";")) {
				double v = Math.abs(Double.parseDouble(c.trim()));
				if (v > 1e-3 && Math.abs(v - 1.0) > 1e-3)
					return false;
			}
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Reads the jaw tracking records of the image from the recordings file named by attribute 1504
	 * (a file declaring a DTD is refused).
	 */
	public static void readJawTrackingRecords(CImage cimage) {
		String path = cimage.getStringAttrib(1504);
		if (path == null || !new File(path).isFile())
			return;
		try {
			byte[] bytes = FileTools.readAsBytes(path);
			if (new String(bytes, StandardCharsets.ISO_8859_1).toUpperCase(Locale.ROOT).contains("<!DOCTYPE")) {
				RxLogWriter.LOG.info("ImageTools:readJawTrackingRecords:file declares a DTD, not read: " + path);
				return;
			}
			RecordingsXML xml = new Persister().read(RecordingsXML.class, new ByteArrayInputStream(bytes), false);
			cimage.setJawTrackingRecords(xml.getList());
		} catch (Exception e) {
			RxLogWriter.LOG.error(e);
		}
	}

	/** @return the images of the decoded images */
	public static LinkedList<CImage> extractCImagesFromCDecodedImage(ArrayList<CDecodedImage> cdimages) {
		LinkedList<CImage> list = new LinkedList<>();
		if (cdimages != null)
			for (CDecodedImage cdi : cdimages)
				list.add(cdi.getCImage());
		return list;
	}

	/**
	 * Groups smart pan layers by their stack UID (attribute 171), each group in layer order
	 * (attribute 170, then slice 174); images without a UID are put under notStackedKey.
	 */
	public static HashMap<String, ArrayList<CImage>> groupStackImages(LinkedList<CImage> cimages, String notStackedKey) {
		HashMap<String, ArrayList<CImage>> groups = new HashMap<>();
		for (CImage ci : cimages) {
			String uid = ci.getStringAttrib(171);
			groups.computeIfAbsent(uid != null && !uid.isEmpty() ? uid : notStackedKey, k -> new ArrayList<>()).add(ci);
		}
		Comparator<CImage> byLayer = Comparator.<CImage>comparingInt(ci -> ci.getIntAttrib(170)).thenComparingInt(ci -> ci.getIntAttrib(174));
		for (ArrayList<CImage> group : groups.values())
			group.sort(byLayer);
		return groups;
	}

	/**
	 * @return one multiframe image of the single frame images (in their order), with the image
	 *         info and attributes of the first; null if the frames differ in size
	 */
	public static CImage createMFCImageFromSingleFrames(LinkedList<CDecodedImage> frames, CPatient patient) {
		if (frames == null || frames.isEmpty())
			return null;
		CDecodedImage first = frames.getFirst();
		int w = first.getWidth(), h = first.getHeight();
		LinkedList<short[]> slices = new LinkedList<>();
		int max = 0;
		for (CDecodedImage f : frames) {
			if (f.getWidth() != w || f.getHeight() != h)
				return null;
			RawImage raw = f.getRawImage();
			if (raw != null && raw.getData16() != null) {
				for (short[] s : raw.getData16())
					slices.add(s);
			} else {
				BufferedImage bi = f.getOrigImage();
				short[] s = new short[w * h];
				if (bi.getRaster().getDataBuffer() instanceof DataBufferByte) {
					byte[] b = getContiguousArray8(bi);
					for (int i = 0; i < s.length; i++)
						s[i] = (short) (b[i] & 0xff);
				} else {
					System.arraycopy(getContiguousArray16(bi), 0, s, 0, s.length);
				}
				slices.add(s);
			}
		}
		for (short[] s : slices)
			for (short v : s)
				max = Math.max(max, v & 0xffff);
		ImageInfo info = new ImageInfo(first.getImageInfo());
		if (patient != null)
			info.setPatientID(patient.getPersonID());
		CImage mf = new CImage(info, null);
		mf.setAttributes(first.getCImage().getAttributes());
		RawImage raw = new RawImage(w, h, slices.size(), slices.toArray(new short[0][]), null);
		raw.setMaxValue(max);
		mf.setRawImage(raw);
		return mf;
	}
}
