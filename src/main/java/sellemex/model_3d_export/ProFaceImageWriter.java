/*
 * Writes a face scan (ProFace surface model) to a .pro file and reads it back: after a short
 * header the file holds the placement of the scan relative to the volume (translation and rotation
 * about x, y, z), the mesh (vertices, triangle indices, texture coordinates and vertex colours) and
 * the texture image, all big-endian.
 */
package sellemex.model_3d_export;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;

import sellemex.melmetra.SurfaceOverlay;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;

public class ProFaceImageWriter {

	private static final byte[] MAGIC = "PROFACE1".getBytes(StandardCharsets.US_ASCII);

	/** Writes the scan without a placement. */
	public boolean writeFile(String fileName, SurfaceModel model) {
		return writeFile(fileName, model, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * @param x translation of the scan (millimeters)
	 * @param rotX rotation about x (degrees)
	 * @return true if the file was written
	 */
	public boolean writeFile(String fileName, SurfaceModel model, double x, double y, double z, double rotX, double rotY,
			double rotZ) {
		CSurfaceOverlay cso = model != null ? model.getCSurfaceOverlay() : null;
		if (cso == null || cso.getVerticesF() == null || cso.getAllIndices() == null)
			return false;
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)))) {
			out.write(MAGIC);
			for (double d : new double[] { x, y, z, rotX, rotY, rotZ })
				out.writeDouble(d);
			writeFloats(out, cso.getVerticesF());
			int[] idx = cso.getAllIndices();
			out.writeInt(idx.length);
			for (int i : idx)
				out.writeInt(i);
			writeFloats(out, cso.getTexCoordsF());
			writeFloats(out, cso.getSurfaceColorsF());
			byte[] tex = cso.getTextureImage();
			out.writeInt(tex != null ? tex.length : 0);
			if (tex != null)
				out.write(tex);
			return true;
		} catch (IOException e) {
			RxLogWriter.LOG.error("ProFaceImageWriter: cannot write " + fileName, e);
			return false;
		}
	}

	private static void writeFloats(DataOutputStream out, float[] f) throws IOException {
		out.writeInt(f != null ? f.length : 0);
		if (f != null)
			for (float v : f)
				out.writeFloat(v);
	}

	private static float[] readFloats(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n <= 0)
			return null;
		float[] f = new float[n];
		for (int i = 0; i < n; i++)
			f[i] = in.readFloat();
		return f;
	}

	/**
	 * @return the scan of a .pro file as a surface overlay (the placement as its movement matrix)
	 * @throws IOException if the data is not a face scan file
	 */
	public static CSurfaceOverlay readFile(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		byte[] magic = new byte[MAGIC.length];
		in.readFully(magic);
		if (!java.util.Arrays.equals(magic, MAGIC))
			throw new IOException("Not a face scan file");
		SurfaceOverlay so = new SurfaceOverlay();
		so.setOverlayType(8);
		double x = in.readDouble(), y = in.readDouble(), z = in.readDouble();
		double rx = in.readDouble(), ry = in.readDouble(), rz = in.readDouble();
		CSurfaceOverlay cso = new CSurfaceOverlay(so);
		if (x != 0 || y != 0 || z != 0 || rx != 0 || ry != 0 || rz != 0) {
			// the placement becomes the overlay's movement matrix
			Matrix4d m = new Matrix4d(), r = new Matrix4d();
			m.rotZ(Math.toRadians(rz));
			r.rotY(Math.toRadians(ry));
			m.mul(r);
			r.rotX(Math.toRadians(rx));
			m.mul(r);
			m.setTranslation(new Vector3d(x, y, z));
			cso.setMatrix(m, 2);
		}
		float[] v = readFloats(in);
		int[] idx = new int[in.readInt()];
		for (int i = 0; i < idx.length; i++)
			idx[i] = in.readInt();
		cso.setVerticesF(v);
		cso.setAllIndices(idx);
		cso.setTexCoordsF(readFloats(in));
		cso.setSurfaceColorsF(readFloats(in));
		int texLen = in.readInt();
		if (texLen > 0) {
			byte[] tex = new byte[texLen];
			in.readFully(tex);
			cso.setTextureImage(tex);
		}
		return cso;
	}
}
