/*
 * Draws the thumbnail of a surface model (intraoral scan, face scan): the triangles of the
 * model's shape, turned by an optional orientation matrix, are projected orthographically along
 * the view axis, shaded by their angle to the viewer and drawn with a depth buffer into a small
 * image. Rendering is done in software, so it also works where no 3D graphics is available.
 */
package belsatec.tools;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import com.sun.j3d.utils.geometry.GeometryInfo;

public class SurfaceModelThumbnailCreator
{
	/** Width and height of the thumbnail in pixels. */
	public static final int THUMBNAIL_SIZE = 256;
	private static final Color DEFAULT_BACKGROUND = Color.BLACK;
	private static final Color DEFAULT_MODEL_COLOR = new Color(230, 215, 190);

	/**
	 * @param background background colour, null for black
	 * @param shape the model
	 * @param orientation turns the model before drawing, null for none
	 * @return the thumbnail
	 */
	public BufferedImage createThumbnail(Color background, Shape3D shape, Matrix4d orientation)
	{
		BufferedImage img = new BufferedImage(THUMBNAIL_SIZE, THUMBNAIL_SIZE, BufferedImage.TYPE_INT_RGB);
		int bg = (background != null ? background : DEFAULT_BACKGROUND).getRGB();
		int[] pixels = new int[THUMBNAIL_SIZE * THUMBNAIL_SIZE];
		Arrays.fill(pixels, bg);
		float[] tri = shape == null ? null : getTriangles(shape, orientation);
		if (tri != null && tri.length >= 9)
			render(tri, getModelColor(shape), pixels);
		img.setRGB(0, 0, THUMBNAIL_SIZE, THUMBNAIL_SIZE, pixels, 0, THUMBNAIL_SIZE);
		return img;
	}

	/** @return x,y,z of the corners of all triangles, turned by the orientation */
	private static float[] getTriangles(Shape3D shape, Matrix4d orientation)
	{
		float[] all = new float[0];
		for (int g = 0; g < shape.numGeometries(); g++)
		{
			Geometry geom = shape.getGeometry(g);
			if (!(geom instanceof GeometryArray))
				continue;
			GeometryInfo gi = new GeometryInfo((GeometryArray) geom);
			gi.convertToIndexedTriangles();
			Point3f[] coords = gi.getCoordinates();
			int[] idx = gi.getCoordinateIndices();
			if (coords == null || idx == null)
				continue;
			int off = all.length;
			all = Arrays.copyOf(all, off + idx.length * 3);
			Point3d p = new Point3d();
			for (int i = 0; i < idx.length; i++)
			{
				p.set(coords[idx[i]]);
				if (orientation != null)
					orientation.transform(p);
				all[off + i * 3] = (float) p.x;
				all[off + i * 3 + 1] = (float) p.y;
				all[off + i * 3 + 2] = (float) p.z;
			}
		}
		return all;
	}

	private static Color getModelColor(Shape3D shape)
	{
		Appearance app = shape.getAppearance();
		Material mat = null;
		try
		{
			mat = app == null ? null : app.getMaterial();
		}
		catch (Exception e)
		{
			// capability not set on a live shape
		}
		if (mat == null)
			return DEFAULT_MODEL_COLOR;
		Color3f c = new Color3f();
		mat.getDiffuseColor(c);
		return c.get();
	}

	/** Projects along -z (viewer on +z), fitting the model into the image with a margin. */
	private static void render(float[] t, Color color, int[] pixels)
	{
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (int i = 0; i < t.length; i += 3)
		{
			minX = Math.min(minX, t[i]);
			maxX = Math.max(maxX, t[i]);
			minY = Math.min(minY, t[i + 1]);
			maxY = Math.max(maxY, t[i + 1]);
		}
		int n = THUMBNAIL_SIZE;
		float extent = Math.max(maxX - minX, maxY - minY);
		if (extent <= 0)
			return;
		float scale = n * 0.9f / extent;
		float cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
		float[] zbuf = new float[n * n];
		Arrays.fill(zbuf, -Float.MAX_VALUE);
		float[] sx = new float[3], sy = new float[3], sz = new float[3];
		for (int i = 0; i + 8 < t.length; i += 9)
		{
			for (int k = 0; k < 3; k++)
			{
				sx[k] = n / 2f + (t[i + k * 3] - cx) * scale;
				sy[k] = n / 2f - (t[i + k * 3 + 1] - cy) * scale;
				sz[k] = t[i + k * 3 + 2];
			}
			// face normal, for the brightness
			float ux = t[i + 3] - t[i], uy = t[i + 4] - t[i + 1], uz = t[i + 5] - t[i + 2];
			float vx = t[i + 6] - t[i], vy = t[i + 7] - t[i + 1], vz = t[i + 8] - t[i + 2];
			float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
			float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
			if (len == 0)
				continue;
			float light = 0.25f + 0.75f * Math.abs(nz / len);
			int rgb = new Color(Math.min(255, (int) (color.getRed() * light)), Math.min(255, (int) (color.getGreen() * light)),
					Math.min(255, (int) (color.getBlue() * light))).getRGB();
			fillTriangle(sx, sy, sz, rgb, pixels, zbuf, n);
		}
	}

	private static void fillTriangle(float[] x, float[] y, float[] z, int rgb, int[] pixels, float[] zbuf, int n)
	{
		int x0 = Math.max(0, (int) Math.floor(Math.min(x[0], Math.min(x[1], x[2]))));
		int x1 = Math.min(n - 1, (int) Math.ceil(Math.max(x[0], Math.max(x[1], x[2]))));
		int y0 = Math.max(0, (int) Math.floor(Math.min(y[0], Math.min(y[1], y[2]))));
		int y1 = Math.min(n - 1, (int) Math.ceil(Math.max(y[0], Math.max(y[1], y[2]))));
		float area = (x[1] - x[0]) * (y[2] - y[0]) - (x[2] - x[0]) * (y[1] - y[0]);
		if (Math.abs(area) < 1e-6f)
			return;
		for (int py = y0; py <= y1; py++)
		{
			for (int px = x0; px <= x1; px++)
			{
				float fx = px + 0.5f, fy = py + 0.5f;
				float w0 = ((x[1] - fx) * (y[2] - fy) - (x[2] - fx) * (y[1] - fy)) / area;
				float w1 = ((x[2] - fx) * (y[0] - fy) - (x[0] - fx) * (y[2] - fy)) / area;
				float w2 = 1 - w0 - w1;
				if (w0 < 0 || w1 < 0 || w2 < 0)
					continue;
				float depth = w0 * z[0] + w1 * z[1] + w2 * z[2];
				int p = py * n + px;
				if (depth > zbuf[p])
				{
					zbuf[p] = depth;
					pixels[p] = rgb;
				}
			}
		}
	}
}
