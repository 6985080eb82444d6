/*
 * The volume data of the texture based renderer: the raw slices (reduced by the renderer
 * factor) and, per axis, one 8-bit grey and one RGBA (lookup table coloured) image per slice,
 * sized to powers of two for textures. update() rebuilds the images when the data changed and
 * then sets m_TextureDataChanged for the texture loader.
 */
package torrotor.renderer;

import java.awt.image.BufferedImage;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.vecmath.Point3d;

import torrotor.renderer.attributes.Attr;
import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.IntAttr;

public class Volume {

	/** Set when new slice images were made, cleared by the texture loader. */
	public static boolean m_TextureDataChanged = false;

	Context context;
	int xDim, yDim, zDim;
	int xTexSize, yTexSize, zTexSize;
	float xTexGenScale, yTexGenScale, zTexGenScale;
	/** Offset of the z texture coordinate of the y slices. */
	double zBumb2 = 0;
	/** [axis][slice] images, axis 0 = x, 1 = y, 2 = z. */
	BufferedImage[][] bufferedImage;
	BufferedImage[][] bufferedImageRGBA;

	private short[][] m_Data;
	private int m_SizeX, m_SizeY, m_SizeZ;
	private int m_Factor = 1;
	private boolean m_DataChanged = false;

	public Volume(Context context) {
		this.context = context;
	}

	public boolean hasData() {
		return m_Data != null;
	}

	public void resetData() {
		m_Data = null;
		xDim = yDim = zDim = 0;
		xTexSize = yTexSize = zTexSize = 0;
		bufferedImage = null;
		bufferedImageRGBA = null;
		m_DataChanged = false;
	}

	/**
	 * @param data slices addressed data[z][x + y * width]
	 * @param rendererFactor every factor-th voxel is used per axis
	 * @param textureQuality 2 or more keeps full texture sizes, else they are halved above 256
	 */
	public void setRawData(short[][] data, int height, int width, int frames, int rendererFactor, int textureQuality) {
		m_Data = data;
		m_SizeX = width;
		m_SizeY = height;
		m_SizeZ = frames;
		m_Factor = Math.max(1, rendererFactor);
		xDim = m_SizeX / m_Factor;
		yDim = m_SizeY / m_Factor;
		zDim = m_SizeZ / m_Factor;
		xTexSize = texSize(xDim, textureQuality);
		yTexSize = texSize(yDim, textureQuality);
		zTexSize = texSize(zDim, textureQuality);
		xTexGenScale = (float) (1.0 / xTexSize);
		yTexGenScale = (float) (1.0 / yTexSize);
		zTexGenScale = (float) (1.0 / zTexSize);
		m_DataChanged = true;
	}

	private static int texSize(int dim, int quality) {
		int size = 1;
		while (size < dim) {
			size <<= 1;
		}
		return quality < 2 && size > 256 ? size / 2 : size;
	}

	/** Rebuilds the slice images when the data changed since the last call. */
	public void update() {
		if (!m_DataChanged || m_Data == null) {
			return;
		}
		int[] lut = context.getColorLookupTable();
		int threshold = intAttr("Threshold", 0);
		int max = Math.max(threshold + 1, intAttr("MaxGreyValue", 4095));
		int[] dims = { xDim, yDim, zDim };
		bufferedImage = new BufferedImage[3][];
		bufferedImageRGBA = new BufferedImage[3][];
		for (int axis = 0; axis < 3; axis++) {
			int sSize = axis == 0 ? yTexSize : xTexSize;
			int tSize = axis == 2 ? yTexSize : zTexSize;
			bufferedImage[axis] = new BufferedImage[dims[axis]];
			bufferedImageRGBA[axis] = new BufferedImage[dims[axis]];
			for (int i = 0; i < dims[axis]; i++) {
				BufferedImage grey = new BufferedImage(sSize, tSize, BufferedImage.TYPE_BYTE_GRAY);
				BufferedImage rgba = new BufferedImage(sSize, tSize, BufferedImage.TYPE_INT_ARGB);
				for (int t = 0; t < tSize; t++) {
					for (int s = 0; s < sSize; s++) {
						int r0 = scale(s, axis == 0 ? yDim : xDim, sSize);
						int r1 = scale(t, axis == 2 ? yDim : zDim, tSize);
						int x = axis == 0 ? i : r0, y = axis == 0 ? r0 : (axis == 1 ? i : r1), z = axis == 2 ? i : r1;
						int v = voxel(x, y, z);
						int g = Math.max(0, Math.min(255, (v - threshold) * 255 / (max - threshold)));
						grey.getRaster().setSample(s, t, 0, g);
						int argb = lut != null && lut.length > 0 ? lut[Math.min(lut.length - 1, g * lut.length / 256)] : (g << 16 | g << 8 | g);
						rgba.setRGB(s, t, (g << 24) | (argb & 0xffffff));
					}
				}
				bufferedImage[axis][i] = grey;
				bufferedImageRGBA[axis][i] = rgba;
			}
		}
		m_DataChanged = false;
		m_TextureDataChanged = true;
	}

	/** The reduced voxel index behind a texel; the texture may be smaller than the volume. */
	private static int scale(int texel, int dim, int texSize) {
		return texSize < dim ? texel * dim / texSize : texel;
	}

	/** The raw value at a reduced voxel position, 0 outside the volume. */
	private int voxel(int x, int y, int z) {
		if (x >= xDim || y >= yDim || z >= zDim) {
			return 0;
		}
		short[] slice = m_Data[z * m_Factor];
		int index = x * m_Factor + y * m_Factor * m_SizeX;
		return slice != null && index < slice.length ? slice[index] : 0;
	}

	private int intAttr(String name, int def) {
		Attr a = context.getAttr(name);
		return a instanceof IntAttr ? ((IntAttr) a).getValue() : def;
	}

	/** The twelve edges of the unit volume box. */
	public GeometryArray getVoiCoordinates() {
		LineArray box = new LineArray(24, LineArray.COORDINATES);
		int n = 0;
		for (int a = 0; a < 3; a++) {
			int b = (a + 1) % 3, c = (a + 2) % 3;
			for (int i = 0; i < 4; i++) {
				double[] p = new double[3], q = new double[3];
				p[b] = q[b] = i & 1;
				p[c] = q[c] = (i >> 1) & 1;
				q[a] = 1;
				box.setCoordinate(n++, new Point3d(p));
				box.setCoordinate(n++, new Point3d(q));
			}
		}
		return box;
	}
}
