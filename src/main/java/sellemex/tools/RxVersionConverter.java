/*
 * Converts 3D model data between the forms the program meets: original model files (STL, PLY,
 * OBJ) into surface overlays and surface model images, face scan (ProFace) data and rendering
 * snapshots into surface model images, surface overlays into implant records for exports to older
 * versions, and the parameters of an intraoral scan import into a fitting matrix. It also hands
 * out new local ids for records not yet stored.
 */
package sellemex.tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.Implant;
import sellemex.melmetra.SurfaceOverlay;
import sellemex.model_3d_export.ProFaceImageWriter;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.TransferImage;

import solmetra.model_3d_loading.ObjLoadingStrategy;
import solmetra.model_3d_loading.ObjectData;

public class RxVersionConverter {

	/** Image type of surface models. */
	private static final int SURFACE_MODEL_TYPE = 8;

	private static final AtomicInteger LAST_ID = new AtomicInteger((int) System.nanoTime());

	private RxVersionConverter() {
	}

	/** @return a new id for a record that is not stored yet (negative, never repeated in this run) */
	public static int getNewId() {
		return -(LAST_ID.incrementAndGet() & 0x7fffffff) - 1;
	}

	/**
	 * @return true if the image holds intraoral scans or segmented teeth as implant records, which
	 *         the server turns into surface overlays when the image is stored
	 */
	public static boolean requiresImplantConversion(CImage cimage) {
		if (cimage == null || cimage.getImplants() == null)
			return false;
		for (CImplant cimp : cimage.getImplants())
			if (cimp != null && !cimp.isDeleted() && (cimp.isIOScan() || cimp.isSegmentedTooth()))
				return true;
		return false;
	}

	/** @return an implant record standing for the surface overlay, for viewers that know only implants */
	public static CImplant convertSurfaceOverlayToCImplantForExport(SurfaceOverlay so) {
		if (so == null)
			return null;
		Implant implant = new Implant();
		implant.setSourceFile(so.getOriginalFile());
		implant.setModel(so.getModel());
		implant.setCommentText(so.getCommentText());
		implant.setColor(so.getColor());
		return new CImplant(implant);
	}

	/**
	 * @param rot rotation of the manual placement
	 * @param trans translation of the manual placement
	 * @param autoTrans translation found by the automatic fitting
	 * @param autoRot rotation (degrees about x, y, z) found by the automatic fitting
	 * @param autoRotCenter centre of that rotation
	 * @return the fitting matrix: the manual placement followed by the automatic rotation and translation
	 */
	public static Matrix4d convertIOImportParametersToMatrix(Matrix3d rot, Vector3d trans, double[] autoTrans, double[] autoRot,
			double[] autoRotCenter) {
		Matrix4d manual = new Matrix4d(rot != null ? rot : identity3(), trans != null ? trans : new Vector3d(), 1.0);
		Matrix4d r = new Matrix4d();
		r.setIdentity();
		for (int axis = 0; axis < 3; axis++) {
			if (autoRot == null || autoRot[axis] == 0)
				continue;
			Matrix4d m = new Matrix4d();
			m.set(new AxisAngle4d(axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0, Math.toRadians(autoRot[axis])));
			r.mul(m, r);
		}
		Vector3d c = autoRotCenter != null ? new Vector3d(autoRotCenter) : new Vector3d();
		Matrix4d toCenter = new Matrix4d(identity3(), new Vector3d(-c.x, -c.y, -c.z), 1.0);
		Matrix4d back = new Matrix4d(identity3(), c, 1.0);
		Matrix4d auto = new Matrix4d(identity3(), autoTrans != null ? new Vector3d(autoTrans) : new Vector3d(), 1.0);
		auto.mul(back);
		auto.mul(r);
		auto.mul(toCenter);
		auto.mul(manual);
		return auto;
	}

	private static Matrix3d identity3() {
		Matrix3d m = new Matrix3d();
		m.setIdentity();
		return m;
	}

	/** @return a surface overlay of the given record with the given mesh data (normals made when missing) */
	public static CSurfaceOverlay createCSurfaceOverlayFrom(SurfaceOverlay info, float[] vertices, int[] indices, float[] normals,
			float[] colors, float[] texCoords, byte[] textureImage) {
		CSurfaceOverlay cso = new CSurfaceOverlay(info);
		setMesh(cso, vertices, indices, normals, colors, texCoords, textureImage);
		return cso;
	}

	/** @param type overlay type of the new surface overlay */
	public static CSurfaceOverlay createCSurfaceOverlayFrom(float[] vertices, int[] indices, float[] normals, float[] colors,
			float[] texCoords, byte[] textureImage, int type) {
		SurfaceOverlay so = new SurfaceOverlay();
		so.setOverlayType(type);
		return createCSurfaceOverlayFrom(so, vertices, indices, normals, colors, texCoords, textureImage);
	}

	private static void setMesh(CSurfaceOverlay cso, float[] vertices, int[] indices, float[] normals, float[] colors,
			float[] texCoords, byte[] textureImage) {
		cso.setVerticesF(vertices);
		cso.setAllIndices(indices);
		cso.setNormalsF(normals != null && normals.length == vertices.length ? normals : RxNormalGenerator.generateNormals(vertices, indices));
		cso.setSurfaceColorsF(colors);
		cso.setTexCoordsF(texCoords);
		cso.setTextureImage(textureImage);
	}

	/**
	 * Fills the surface overlay with the mesh of an original model file.
	 * @param fileName name of the file, whose extension gives the format (stl, ply, obj)
	 * @return false if the data cannot be read
	 */
	public static boolean loadCSurfaceOverlayFromOrigFile(CSurfaceOverlay cso, String fileName, byte[] data) {
		String format = fileName != null && fileName.lastIndexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.') + 1) : detectFormat(data);
		return loadMesh(cso, data, null, format, fileName);
	}

	private static boolean loadMesh(CSurfaceOverlay cso, byte[] data, byte[] texture, String format, String fileName) {
		if (data == null || format == null)
			return false;
		try {
			switch (format.toLowerCase(Locale.ROOT)) {
			case "stl": {
				STLObjectJ3D stl = new STLObjectJ3D(data, java.awt.Color.LIGHT_GRAY, true);
				if (stl.getVerticesPoint3f().length == 0)
					return false;
				setMesh(cso, stl.getVerticesF(), stl.getIndices(), null, null, null, null);
				return true;
			}
			case "ply":
				return loadPly(cso, data);
			case "obj": {
				ObjectData od = new ObjLoadingStrategy(data, fileName).load();
				if (od == null || od.getVertices() == null || od.getIndices() == null)
					return false;
				setMesh(cso, od.getVertices(), od.getIndices(), od.getNormals(), od.getColors(), od.getTexCoords(),
						texture != null ? texture : od.getTextureImage());
				return true;
			}
			default:
				RxLogWriter.LOG.info("RxVersionConverter: model format not supported: " + format);
				return false;
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error("RxVersionConverter: cannot read model " + fileName, e);
			return false;
		}
	}

	/** @return stl, ply or obj by the content, null if unknown */
	private static String detectFormat(byte[] d) {
		if (d == null || d.length < 4)
			return null;
		String head = new String(d, 0, Math.min(d.length, 256), StandardCharsets.US_ASCII);
		if (head.startsWith("ply"))
			return "ply";
		if (d.length >= 84 && 84 + 50L * (ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN).getInt(80) & 0xffffffffL) == d.length)
			return "stl";
		if (head.startsWith("solid"))
			return "stl";
		for (String line : head.split("\\r?\\n"))
			if (line.startsWith("v ") || line.startsWith("vn ") || line.startsWith("mtllib"))
				return "obj";
		return null;
	}

	/** Reads vertices (with colours) and triangles of an ASCII or binary little-endian PLY file. */
	private static boolean loadPly(CSurfaceOverlay cso, byte[] d) {
		int headerEnd = indexOf(d, "end_header");
		if (headerEnd < 0)
			return false;
		String[] header = new String(d, 0, headerEnd, StandardCharsets.US_ASCII).split("\\r?\\n");
		int pos = headerEnd + "end_header".length();
		while (pos < d.length && (d[pos] == '\r' || d[pos] == '\n'))
			pos++;
		boolean ascii = false;
		int nv = 0, nf = 0;
		LinkedList<String[]> vprops = new LinkedList<>();
		String faceCountType = "uchar", faceIndexType = "int";
		String element = "";
		for (String h : header) {
			String[] t = h.trim().split("\\s+");
			if (t[0].equals("format"))
				ascii = t[1].equals("ascii");
			else if (t[0].equals("element")) {
				element = t[1];
				if (element.equals("vertex"))
					nv = Integer.parseInt(t[2]);
				else if (element.equals("face"))
					nf = Integer.parseInt(t[2]);
			} else if (t[0].equals("property") && element.equals("vertex"))
				vprops.add(new String[] { t[1], t[2] });
			else if (t[0].equals("property") && element.equals("face") && t[1].equals("list") && (t[4].equals("vertex_indices") || t[4].equals("vertex_index"))) {
				faceCountType = t[2];
				faceIndexType = t[3];
			}
		}
		float[] v = new float[nv * 3];
		float[] c = null;
		int[] idx = new int[nf * 3];
		ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
		b.position(pos);
		String[] tokens = ascii ? new String(d, pos, d.length - pos, StandardCharsets.US_ASCII).trim().split("\\s+") : null;
		int[] tp = { 0 };
		for (int i = 0; i < nv; i++) {
			for (String[] p : vprops) {
				double val = ascii ? Double.parseDouble(tokens[tp[0]++]) : readBinary(b, p[0]);
				switch (p[1]) {
				case "x": v[i * 3] = (float) val; break;
				case "y": v[i * 3 + 1] = (float) val; break;
				case "z": v[i * 3 + 2] = (float) val; break;
				case "red": case "green": case "blue":
					if (c == null)
						c = new float[nv * 3];
					c[i * 3 + (p[1].equals("red") ? 0 : p[1].equals("green") ? 1 : 2)] = (float) (p[0].startsWith("float") ? val : val / 255.0);
					break;
				default:
				}
			}
		}
		int n = 0;
		for (int f = 0; f < nf; f++) {
			int count = (int) (ascii ? Double.parseDouble(tokens[tp[0]++]) : readBinary(b, faceCountType));
			int[] corner = new int[count];
			for (int k = 0; k < count; k++)
				corner[k] = (int) (ascii ? Double.parseDouble(tokens[tp[0]++]) : readBinary(b, faceIndexType));
			for (int k = 1; k + 1 < count; k++) { // fan triangulation
				if (n + 3 > idx.length)
					idx = Arrays.copyOf(idx, idx.length * 2 + 3);
				idx[n++] = corner[0];
				idx[n++] = corner[k];
				idx[n++] = corner[k + 1];
			}
		}
		setMesh(cso, v, Arrays.copyOf(idx, n), null, c, null, null);
		return nv > 0 && n > 0;
	}

	private static double readBinary(ByteBuffer b, String type) {
		switch (type) {
		case "char": case "int8": return b.get();
		case "uchar": case "uint8": return b.get() & 0xff;
		case "short": case "int16": return b.getShort();
		case "ushort": case "uint16": return b.getShort() & 0xffff;
		case "int": case "int32": return b.getInt();
		case "uint": case "uint32": return b.getInt() & 0xffffffffL;
		case "double": case "float64": return b.getDouble();
		default: return b.getFloat();
		}
	}

	private static int indexOf(byte[] d, String s) {
		byte[] p = s.getBytes(StandardCharsets.US_ASCII);
		outer: for (int i = 0; i + p.length <= Math.min(d.length, 65536); i++) {
			for (int k = 0; k < p.length; k++)
				if (d[i + k] != p[k])
					continue outer;
			return i;
		}
		return -1;
	}

	/** @return a surface model image of the model file, null if it cannot be read */
	public static CImage loadCImageFromOrigFile(String fileName, int surfaceOverlayType) {
		try {
			File file = new File(fileName);
			String ext = fileName.lastIndexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.') + 1) : null;
			return loadCImageFromOrigFile(FileTools.readAsBytes(file), null, ext, surfaceOverlayType, file);
		} catch (IOException e) {
			RxLogWriter.LOG.error("RxVersionConverter: cannot read " + fileName, e);
			return null;
		}
	}

	/**
	 * @param texture texture image of the model, or null
	 * @param format stl, ply or obj
	 * @param file the model's file (its name becomes the original file of the overlay), may be null
	 * @return a surface model image with the model as its surface overlay, null if it cannot be read
	 */
	public static CImage loadCImageFromOrigFile(byte[] data, byte[] texture, String format, int surfaceOverlayType, File file) {
		SurfaceOverlay so = new SurfaceOverlay();
		so.setOverlayType(surfaceOverlayType);
		if (file != null)
			so.setOriginalFile(file.getPath());
		CSurfaceOverlay cso = new CSurfaceOverlay(so);
		if (!loadMesh(cso, data, texture, format, file != null ? file.getPath() : null))
			return null;
		return surfaceModelImage(cso, format);
	}

	/** @return {the surface model image, the detected format}, null if the format is unknown or the data unreadable */
	public static Object[] loadCImageFromOrigFile(byte[] data, byte[] texture, int surfaceOverlayType, File file) {
		String format = detectFormat(data);
		if (format == null)
			return null;
		CImage image = loadCImageFromOrigFile(data, texture, format, surfaceOverlayType, file);
		return image != null ? new Object[] { image, format } : null;
	}

	private static CImage surfaceModelImage(CSurfaceOverlay cso, String format) {
		ImageInfo info = new ImageInfo();
		info.setImageType(SURFACE_MODEL_TYPE);
		info.setImageFormat(format);
		CImage image = new CImage(info, null);
		LinkedList<CSurfaceOverlay> overlays = new LinkedList<>();
		cso.setVisible(true);
		overlays.add(cso);
		image.setCSurfaceOverlays(overlays);
		return image;
	}

	/**
	 * @param proface a face scan file as ProFaceImageWriter writes it
	 * @param version version of the image record to make (8: surface model image)
	 * @return the face scan as a surface model image
	 */
	public static CImage createCImageFrom(byte[] proface, int version) throws IOException {
		CSurfaceOverlay cso = ProFaceImageWriter.readFile(proface);
		CImage image = surfaceModelImage(cso, "pro");
		image.getImageInfo().setImageType(version);
		return image;
	}

	/**
	 * Makes a surface model image of a rendered view: a grid of w x h vertices (two triangles per
	 * cell, disabled triangles left out), textured with the rendering, and the thumbnail as the
	 * image's preview.
	 */
	public static CImage createCImageFromRenderingSnapshot(int w, int h, Point3f[] vertices, boolean[] disabledTriangles,
			BufferedImage texture, BufferedImage thumbnail) {
		float[] v = RxMeshTools.convertPoint3fToFloatArray(vertices);
		float[] tc = new float[w * h * 2];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				tc[(y * w + x) * 2] = w > 1 ? x / (float) (w - 1) : 0f;
				tc[(y * w + x) * 2 + 1] = h > 1 ? 1f - y / (float) (h - 1) : 0f;
			}
		int[] idx = new int[Math.max(0, (w - 1) * (h - 1) * 6)];
		int n = 0, t = 0;
		for (int y = 0; y + 1 < h; y++)
			for (int x = 0; x + 1 < w; x++) {
				int a = y * w + x, b = a + 1, c = a + w, d = c + 1;
				for (int[] tri : new int[][] { { a, c, b }, { b, c, d } }) {
					if (disabledTriangles == null || t >= disabledTriangles.length || !disabledTriangles[t]) {
						idx[n++] = tri[0];
						idx[n++] = tri[1];
						idx[n++] = tri[2];
					}
					t++;
				}
			}
		byte[] tex = texture != null ? ImageTools.ImagetoPNG(texture) : null;
		CSurfaceOverlay cso = createCSurfaceOverlayFrom(v, Arrays.copyOf(idx, n), null, null, tc, tex, SURFACE_MODEL_TYPE);
		CImage image = surfaceModelImage(cso, "png");
		if (thumbnail != null)
			image.setTransferImage(new TransferImage(thumbnail));
		return image;
	}
}
