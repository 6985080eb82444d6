/*
 * Turns segmented voxel regions of the loaded volume into triangle meshes for the upper and lower
 * jaw, and keeps them both as Java 3D scene nodes and as surface overlays. Volume data flows from
 * the root image and a segmentation mask through getDownsampledAndScaledData (copy, optional
 * rescale and trim, optional 2x downsampling, mean smoothing), then marching cubes, normal
 * generation, a translation into scene coordinates, and finally createGeometry and getAppearance
 * into a Shape3D held by an RxBranchGroup. The generate methods fill per-jaw vertex, normal and
 * index buffers, which addJaw(int, int) later wraps into overlays, so a generate call must come
 * first. Meshes, branches and overlay references are shared state that reset, reload and detach
 * clear or unhook.
 */
package torrotor.segmentation;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.awt.Color;
import java.util.BitSet;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import torrotor.implant.STLImplant2D;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.OverlayPlanModel;
import torrotor.renderer.MarchingCubes;
import torrotor.renderer.RxBranchGroup;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.surgery.SurgeryConstants;
import sellemex.tools.RxMeshTools;
import sellemex.tools.RxNormalGenerator;
import sellemex.tools.STLObjectJ3D;
import sellemex.tools.SurgeryOperators;
import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.SurfOverlayAttr;
import sellemex.melmetra.SurfaceOverlay;

public class JawSegmentationContainer {
	/**
	 * Source of the root volume (size, voxel size, data), binary overlay files and overlay
	 * persistence; captured once in the constructor.
	 */
	private ImageController imageController_;

	// Linked and stored objects:
	private CSurfaceOverlay m_UpperJawOverlay;
	/**
	 * Overlays currently linked to each jaw; set by addJaw and loadJawShape3D and cleared by
	 * reset, they drive the id-based color and visibility methods.
	 */
	private CSurfaceOverlay m_LowerJawOverlay;

	// Controller
	private ActionController m_ActionController;

	// Resulting upper/lower jaw meshes
	private Shape3D m_UpperJawMesh;
	/**
	 * Scene objects built by generateUpperJawMesh and generateLowerJawMesh; each branch holds
	 * exactly its jaw's mesh as its only child.
	 */
	private Shape3D m_LowerJawMesh;
	private RxBranchGroup m_UpperJawBranch;
	private RxBranchGroup m_LowerJawBranch;

	/**
	 * Display colors: generated meshes use the upper and lower shape colors for both vertex colors
	 * and material.
	 */
	public static final Color LIMITING_VOLUME_RED = Color.RED;
	public static final Color LOWER_JAW_SHAPE_COLOR = new Color(51, 144, 255);
	public static final Color UPPER_JAW_SHAPE_COLOR = new Color(255, 161, 255);

	/**
	 * Only consulted by finishJawSegmentation.
	 */
	private boolean surgeryIsLicensed_ = false;

	/** Dimensions and voxel size of the root image data. */
	int m_rootSX, m_rootSY, m_rootSZ;
	/**
	 * Cached by resetRootData; m_rootSZ and m_pixelSizeMM also feed the scene-space translation of
	 * generated meshes.
	 */
	double m_pixelSizeMM;

	/**
	 * When true, the generate methods halve every volume dimension before marching cubes;
	 * extraSmoothing_ picks the 27-point instead of the 7-point filter.
	 */
	boolean downsampling_ = false;
	boolean extraSmoothing_ = true;

	/**
	 * Root volume as one short array per z slice, each indexed y * m_rootSX + x; a cached
	 * reference from resetRootData.
	 */
	short[][] rootData_ = null;

	/**
	 * Upper jaw mesh buffers from the last generateUpperJawMesh call, in scene coordinates;
	 * addJaw(int, int) wraps them into an overlay only while all three are non-null.
	 */
	private float[] upper_vertices_f = null;
	private float[] upper_normals_f = null;
	private int[] upper_indices = null;

	/**
	 * Lower jaw counterparts of the upper buffers, filled by generateLowerJawMesh.
	 */
	private float[] lower_vertices_f = null;
	private float[] lower_normals_f = null;
	private int[] lower_indices = null;

	public JawSegmentationContainer(ImageController imageController, ActionController actionController,
			boolean surgeryIsLicensed) {
		imageController_ = imageController;
		surgeryIsLicensed_ = surgeryIsLicensed;
		m_ActionController = actionController;
		// Reads the volume dimensions and data right away, so the image controller must already
		// hold the image the meshes are built from.
		resetRootData();
	}

	/**
	 * Set downsampling option (defaults to no downsampling).
	 * 
	 * @param value
	 *            boolean value to activate downsampling
	 */
	public void setDownsampling(boolean value) {
		downsampling_ = value;
	}

	/**
	 * Use to determine status of downsampling
	 * 
	 * @return Returns if segmentation downsampling is active
	 */
	public boolean getDownsampling() {
		return downsampling_;
	}

	/**
	 * Refreshes the cached sizes, voxel size and data reference; call it after the loaded image
	 * changes, because the generate methods read only these cached values.
	 */
	public void resetRootData() {
		m_rootSX = imageController_.getSizeX();
		m_rootSY = imageController_.getSizeY();
		m_rootSZ = imageController_.getSizeZ();
		m_pixelSizeMM = imageController_.getPixelSizeMM();
		rootData_ = imageController_.getData();
	}

	/**
	 * Drops every mesh, branch, overlay reference and buffer without detaching branches from the
	 * scene; callers that show the meshes should call detach first.
	 */
	public void reset() {
		// set all live objects to null
		m_UpperJawOverlay = null;
		m_LowerJawOverlay = null;

		m_UpperJawMesh = null;
		m_UpperJawBranch = null;
		m_LowerJawMesh = null;
		m_LowerJawBranch = null;

		// Clear float values
		upper_vertices_f = new float[0]; // zero out the original values
		upper_vertices_f = null;
		upper_normals_f = new float[0]; // zero out the original values
		upper_normals_f = null;
		upper_indices = new int[0]; // zero out the original values
		upper_indices = null;

		lower_vertices_f = new float[0]; // zero out the original values
		lower_vertices_f = null;
		lower_normals_f = new float[0]; // zero out the original values
		lower_normals_f = null;
		lower_indices = new int[0]; // zero out the original values
		lower_indices = null;
	}

	public void finishJawSegmentation() {
		if (surgeryIsLicensed_) {
		}
	}

	/**
	 * Create upper jaw from segmentation data, buffer in mesh, adds a new
	 * Shape3D to upper jaw branch group (does not update display!)
	 * 
	 * @param segmentation
	 *            Part of the segmentation that wants to be turned to mesh
	 *            (upper or lower part)
	 * @param threshold
	 *            the threshold intensity for the mesh creation
	 * @param corner
	 *            corner of bounding box
	 * @param xs
	 *            SizeX
	 * @param ys
	 *            SizeY
	 * @param zs
	 *            SizeZ
	 * @param segmentationFinished
	 *            decides if the jaw was already fixed by some interior
	 *            interpolation
	 */
	public void generateUpperJawMesh(short[][] segmentation, int threshold, Point3i corner, int xs, int ys, int zs,
			boolean segmentationFinished) {
		// A null mask leaves the existing upper mesh, branch and buffers untouched, unlike the
		// lower jaw path, which also removes its mesh.
		if (segmentation == null) {
			RxLogWriter.LOG.warn("No segmentation data for jaw model generation");
			return;
		}

		// Create a temporary marching cubes instance
		MarchingCubes mc = new MarchingCubes(false, null);
		// Shift the threshold into the value range of the marching cubes data
		int thresholdMC = threshold - 1000;

		// get final downsampled and scaled data for marching cubes
		short[][] temp = getDownsampledAndScaledData(rootData_, segmentation, null, corner, xs, ys, zs, m_rootSX, null,
				downsampling_, extraSmoothing_, false, false);

		// If downsampling was done, the half-sized volume is used by marching
		// cubes
		if (downsampling_) {
			// downSampleData negates its averages, so the surface is taken at the negated level:
			// threshold 1500 gives thresholdMC 500 and a surface at -500 on the half-size grid
			// with doubled voxel spacing.
			mc.GenerateSurface(temp, (short) -thresholdMC, xs / 2, ys / 2, zs / 2, (float) m_pixelSizeMM * 2);
		} else {
			mc.GenerateSurface2(temp, (short) thresholdMC, xs, ys, zs, (float) m_pixelSizeMM);
		}
		// clear temporary marching cubes data
		temp = new short[0][0];
		temp = null;

		// Get the indices and vertices
		upper_indices = mc.getCopyOfIndices();
		upper_vertices_f = mc.getVerticesFloatCopy();
		upper_normals_f = RxNormalGenerator.generateNormals(upper_vertices_f, upper_indices);

		// Delete marching cubes data
		mc.DeleteSurface();
		mc = null;

		// Translate model in J3D
		Matrix4d t = getOffsetMatrixInJ3DWithTurnedZ(corner, zs);
		Point3f p = null;
		// Transforms every vertex in place, so the stored buffers and the geometry built from them
		// are in scene coordinates, not relative to the bounding box corner.
		for (int i = 0; i < (upper_vertices_f.length / 3); i++) {
			p = new Point3f(upper_vertices_f[3 * i], upper_vertices_f[3 * i + 1], upper_vertices_f[3 * i + 2]);
			t.transform(p);
			upper_vertices_f[3 * i] = (float) p.x;
			upper_vertices_f[3 * i + 1] = (float) p.y;
			upper_vertices_f[3 * i + 2] = (float) p.z;
		}

		// Create Shape3D mesh out of the generated buffer data
		Color color = UPPER_JAW_SHAPE_COLOR;
		IndexedGeometryArray ga = createGeometry(upper_vertices_f, upper_normals_f, upper_indices, color);
		// createGeometry returns null for fewer than three coordinates, normals or indices; the
		// buffers are then kept but m_UpperJawMesh and m_UpperJawBranch keep their previous
		// values.
		if (ga == null) {
			return;
		}

		Appearance appearance = getAppearance(color);
		Shape3D shape = new Shape3D(ga);
		shape.setCapability(18);
		shape.setCapability(14);
		shape.setCapability(19);
		shape.setCapability(15);
		shape.setCapability(12);
		shape.setCapability(13);
		shape.setAppearance(appearance);
		// The name carries the jaw position constant from RxBranchGroup so the shape can be told
		// apart from the lower jaw shape.
		shape.setName(String.valueOf(RxBranchGroup.UPPER));
		m_UpperJawMesh = shape;

		m_UpperJawBranch = new RxBranchGroup();
		m_UpperJawBranch.setCapability(14);
		m_UpperJawBranch.setCapability(17);
		m_UpperJawBranch.addChild(m_UpperJawMesh);
		m_UpperJawBranch.setVisible(true);
		// The branch is compiled and not attached here; whoever displays it adds it to the scene
		// and can later unhook it through detach.
		m_UpperJawBranch.compile();

	}

	/**
	 * Removes lower jaw mesh from the scene graph.
	 */
	public void removeLowerJawMesh() {
		// Detaches the branch from its parent before dropping the references, so a displayed lower
		// jaw disappears from the scene; the lower buffers and overlay are kept.
		if (m_LowerJawBranch != null) {
			m_LowerJawBranch.detach();
			m_LowerJawBranch = null;
			m_LowerJawMesh = null;
		}
	}

	/**
	 * Create lower jaw from segmentation data, buffer in mesh
	 * 
	 * @param segmentation
	 *            Part of the segmentation that wants to be turned to mesh
	 * @param threshold
	 *            the threshold intensity for the mesh creation
	 * @param corner
	 *            corner of bounding box
	 * @param xs
	 *            SizeX
	 * @param ys
	 *            SizeY
	 * @param zs
	 *            SizeZ
	 * @param segmentationFinished
	 *            decides if the jaw was already fixed by some interior
	 *            interpolation
	 */
	public void generateLowerJawMesh(short[][] segmentation, int threshold, Point3i corner, int xs, int ys, int zs,
			boolean segmentationFinished) {
		// Without a mask any previously shown lower jaw is removed, so the display matches the
		// missing segmentation.
		if (segmentation == null) {
			RxLogWriter.LOG.warn("No segmentation data for jaw model generation");
			// Remove a lower jaw mesh that may already be shown
			removeLowerJawMesh();
			return;
		}

		// Create a temporary marching cubes instance
		MarchingCubes mc = new MarchingCubes(false, null);
		// Shift the threshold into the value range of the marching cubes data
		int thresholdMC = threshold - 1000;

		// get final downsampled and scaled data for marching cubes
		short[][] temp = getDownsampledAndScaledData(rootData_, segmentation, null, corner, xs, ys, zs, m_rootSX, null,
				downsampling_, extraSmoothing_, false, false);

		// If downsampling was done, the half-sized volume is used by marching
		// cubes
		if (downsampling_) {
			// Same negated threshold as the upper jaw path, matching the sign flip done by
			// downSampleData.
			mc.GenerateSurface(temp, (short) -thresholdMC, xs / 2, ys / 2, zs / 2, (float) m_pixelSizeMM * 2);
		} else {
			mc.GenerateSurface2(temp, (short) thresholdMC, xs, ys, zs, (float) m_pixelSizeMM);
		}
		// clear temporary marching cubes data
		temp = new short[0][0];
		temp = null;

		// Get the indices and vertices
		lower_indices = mc.getCopyOfIndices();
		lower_vertices_f = mc.getVerticesFloatCopy();
		lower_normals_f = RxNormalGenerator.generateNormals(lower_vertices_f, lower_indices);

		// Delete marching cubes data
		mc.DeleteSurface();
		mc = null;

		// Translate model in J3D
		Matrix4d t = getOffsetMatrixInJ3DWithTurnedZ(corner, zs);
		Point3f p = null;
		for (int i = 0; i < (lower_vertices_f.length / 3); i++) {
			p = new Point3f(lower_vertices_f[3 * i], lower_vertices_f[3 * i + 1], lower_vertices_f[3 * i + 2]);
			t.transform(p);
			lower_vertices_f[3 * i] = (float) p.x;
			lower_vertices_f[3 * i + 1] = (float) p.y;
			lower_vertices_f[3 * i + 2] = (float) p.z;
		}

		// Create Shape3D mesh out of the generated buffer data
		Color color = LOWER_JAW_SHAPE_COLOR;
		IndexedGeometryArray ga = createGeometry(lower_vertices_f, lower_normals_f, lower_indices, color);
		// An empty surface leaves the earlier lower mesh and branch in place while the buffers
		// already hold the new, too small arrays.
		if (ga == null) {
			return;
		}

		Appearance appearance = getAppearance(color);
		Shape3D shape = new Shape3D(ga);
		shape.setCapability(18);
		shape.setCapability(14);
		shape.setCapability(19);
		shape.setCapability(15);
		shape.setCapability(12);
		shape.setCapability(13);
		shape.setAppearance(appearance);
		shape.setName(String.valueOf(RxBranchGroup.LOWER));
		m_LowerJawMesh = shape;

		m_LowerJawBranch = new RxBranchGroup();
		m_LowerJawBranch.setCapability(14);
		m_LowerJawBranch.setCapability(17);
		m_LowerJawBranch.addChild(m_LowerJawMesh);
		m_LowerJawBranch.setVisible(true);
		m_LowerJawBranch.compile();
	}

	/**
	 * Builds a pure translation from the box corner; x and y scale directly, z is flipped.
	 * Example: corner (10, 20, 30), zs 50, m_rootSZ 200, voxel 0.2 mm gives translation (2, 4,
	 * (200 - 50 - 30) * 0.2 = 24) mm.
	 */
	private Matrix4d getOffsetMatrixInJ3DWithTurnedZ(Point3i corner, int zs) {
		Matrix4d offsetMat = new Matrix4d();
		offsetMat.setIdentity();
		// Z description:
		// corner.z counts slices from top to bottom, while j3d counts them from
		// bottom to top
		// In J3D, the translation needs to be the distance of the origin of the
		// shape3D object
		// to its corner. Thus we offset the z-translation of the shape by the
		// size in z (minus the amount of slides we should go from top)
		Vector3d offset = new Vector3d(corner.x * m_pixelSizeMM, corner.y * m_pixelSizeMM,
				(m_rootSZ - zs - corner.z) * m_pixelSizeMM);
		offsetMat.setTranslation(offset);
		return offsetMat;
	}

	/**
	 * Inverse of the scene z flip: divides by the voxel size and mirrors z. Example: p (2, 4, 24),
	 * pixelSize 0.2, sizeZ 200 gives (10, 20, 200 - 120 = 80). The given point itself is scaled
	 * and returned, so callers that need the original must pass a copy.
	 */
	public static Point3d getJ3DPointAsVoxelPoint(Point3d p, double pixelSize, int sizeZ) {
		if (p != null) {
			// back to voxel coordinates
			Point3d voxelPoint = p;
			voxelPoint.scale(1.0 / (double) pixelSize);
			// The float cast can cost precision for large voxel indices before the value is stored
			// back as a double.
			voxelPoint.z = (float) (sizeZ - voxelPoint.z);
			return voxelPoint;
		}
		return null;
	}

	/**
	 * Main function to convert a part of the segmentation to a triangular mesh
	 * and store it as a CSurfaceOverlay object
	 * 
	 * @param color,
	 *            the display color of the segmentation
	 * @param type,
	 *            the type of the overlay
	 * @param model,
	 *            text description of the overlay
	 * @param threshold,
	 *            the threshold intensity for the mesh creation
	 * @param rootImage
	 *            short array of the grayscale base image
	 * @param rootXs,
	 *            SizeX
	 * @param pixelSize_mm,
	 *            voxel size in millimeter
	 * @param segmentationImage
	 *            short matrix of all segmentation data
	 * @param trimmedVoxels
	 *            Bitset of all voxels that needs to be deleted from the
	 *            segmentation
	 * @param segmentCorner,
	 *            corner of bounding box
	 * @param xs,
	 *            size of the bounding box in x-direction
	 * @param ys,
	 *            size of the bounding box in y-direction
	 * @param zs,
	 *            size of the bounding box in z-direction
	 * @param rescalingThresholds
	 *            is an array of rescaling thresholds
	 * @param downsampling
	 *            decides if the volume data was downsampled before calling MC.
	 * @param extraSmoothing
	 *            decides to use the 27 point instead of the 7 point smoothing
	 *            before mc.
	 * @param rescaling
	 *            defines if the image data must be rescale before creating mesh
	 * @param trimVoxels
	 *            defines if the image data must be trim before creating mesh
	 * @return the created surface overlay, or null without segmentation data
	 */
	public static CSurfaceOverlay createSegmentCSurfaceOverlay(Color color, int type, String model, int threshold,
			short[][] rootImage, int rootXs, double pixelSize_mm, short[][] segmentationImage, BitSet trimmedVoxels,
			Point3i segmentCorner, int xs, int ys, int zs, short[] rescalingThresholds, boolean downsampling,
			boolean extraSmoothing, boolean rescaling, boolean trimVoxels) {
		// Static variant used without container state: the caller passes the root image, voxel
		// size and options, and gets an overlay instead of a scene node; its vertices stay
		// relative to the segment corner because no offset matrix is applied.
		if (segmentationImage == null) {
			RxLogWriter.LOG.warn("No segmentation data for jaw model generation");
			return null;
		}

		// Threshold 1500 becomes 500 here, and the downsampled path uses -500 because
		// downSampleData flips the sign.
		int thresholdMC = threshold - 1000;

		MarchingCubes mc = new MarchingCubes(false, null);

		// get final downsampled and scaled data for marching cubes
		short[][] temp = getDownsampledAndScaledData(rootImage, segmentationImage, trimmedVoxels, segmentCorner, xs, ys,
				zs, rootXs, rescalingThresholds, downsampling, extraSmoothing, rescaling, trimVoxels);

		// If downsampling was done, the half-sized volume is used by marching
		// cubes
		if (downsampling) {
			mc.GenerateSurface(temp, (short) -thresholdMC, xs / 2, ys / 2, zs / 2, (float) pixelSize_mm * 2);
		} else {
			mc.GenerateSurface2(temp, (short) thresholdMC, xs, ys, zs, (float) pixelSize_mm);
		}
		// clear temporary marching cubes data
		temp = new short[0][0];
		temp = null;

		int[] indices = mc.getCopyOfIndices();
		float[] vertices_f = mc.getVerticesFloatCopy();
		float[] normals_f = RxNormalGenerator.generateNormals(vertices_f, indices);

		mc.DeleteSurface();
		mc = null;

		// The overlay gets a fresh id from SurgeryOperators and is marked visible; a null color
		// leaves whatever color SurfaceOverlay starts with.
		SurfaceOverlay surf = new SurfaceOverlay();
		surf.setOverlayType(type);
		surf.setModel(model);
		if (color != null) {
			surf.setColor(color.getRGB());
		}

		CSurfaceOverlay csurf = new CSurfaceOverlay(surf);
		csurf.setId(SurgeryOperators.getNewId());
		csurf.setVerticesF(vertices_f);
		csurf.setNormalsF(normals_f);
		csurf.setAllIndices(indices);
		csurf.setVisible(true);

		return csurf;
	}

	/**
	 * Generates the default look-and-feel for display of jaw geometry
	 * 
	 * @param color
	 *            the ambient and diffuse color of the material
	 */
	private static Appearance getAppearance(Color color) {
		// Material color equals the given color for ambient and diffuse with a white specular and
		// a low shininess of 2, so highlights are broad; the capabilities let later code swap
		// appearance parts, as setJawColor does through a whole new appearance.
		Appearance ap = new Appearance();
		ap.setCapability(3);
		ap.setCapability(0);
		ap.setCapability(1);
		// material properties
		Material material = new Material();

		Color3f ambientColor = new Color3f(color);
		Color3f diffuseColor = new Color3f(color);
		Color3f specularColor = new Color3f(1, 1, 1);
		material.setAmbientColor(ambientColor);
		material.setDiffuseColor(diffuseColor);
		material.setSpecularColor(specularColor);
		material.setShininess(2f);
		material.setCapability(0);
		material.setCapability(1);
		ap.setMaterial(material);
		// polygon atributes
		PolygonAttributes polygonAtt = new PolygonAttributes();
		// Culling is disabled so the inside of an open mesh is drawn too; the later calls leave
		// back-face normal flipping off.
		polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
		polygonAtt.setBackFaceNormalFlip(true);
		// rendering

		RenderingAttributes ra = new RenderingAttributes();
		ra.setIgnoreVertexColors(false);

		ColoringAttributes coloringAtt = new ColoringAttributes();
		// NICEST asks Java 3D for its best shading quality within the coloring attributes attached
		// below.
		coloringAtt.setShadeModel(ColoringAttributes.NICEST);

		polygonAtt.setBackFaceNormalFlip(false);
		polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);

		ap.setPolygonAttributes(polygonAtt);

		ap.setColoringAttributes(coloringAtt);
		return ap;
	}

	private static IndexedGeometryArray createGeometry(float[] vertices_f, float[] normals_f, int[] indices,
			Color color) {

		// Any null or short array yields null, which every caller treats as no mesh; three entries
		// is the smallest that can hold one vertex or one triangle.
		if (vertices_f == null || vertices_f.length < 3 || normals_f == null || normals_f.length < 3 || indices == null
				|| indices.length < 3) {
			return null;
		}

		// One RGB triple per vertex, all set to the same color, so the color array has exactly the
		// coordinate array's length.
		float[] surfaceColorsF = new float[vertices_f.length];
		Color3f surfaceColor = new Color3f(color);

		for (int i = 0; i < surfaceColorsF.length / 3; i++) {
			surfaceColorsF[3 * i] = surfaceColor.x;
			surfaceColorsF[3 * i + 1] = surfaceColor.y;
			surfaceColorsF[3 * i + 2] = surfaceColor.z;
		}

		// set the vertices
		IndexedTriangleArray ga = new IndexedTriangleArray(vertices_f.length / 3, GeometryArray.COORDINATES
				| GeometryArray.NORMALS | GeometryArray.COLOR_3 | GeometryArray.BY_REFERENCE, indices.length);
		ga.setCapability(9);
		ga.setCapability(10);
		ga.setCapability(13);
		ga.setCapability(14);
		ga.setCapability(8);
		ga.setCapability(20);
		ga.setCapability(21);
		ga.setCapability(19);
		ga.setValidIndexCount(indices.length);
		ga.setCoordRefFloat(vertices_f);
		ga.setColorRefFloat(surfaceColorsF);
		ga.setNormalRefFloat(normals_f); // normals

		// The same index array serves coordinates, colors and normals, which works because all
		// three arrays hold one triple per vertex.
		ga.setCoordinateIndices(0, indices);
		ga.setColorIndices(0, indices);
		ga.setNormalIndices(0, indices);

		return ga;
	}

	public static Vector<STLImplant2D> getPlaneSegmentationProjection(CubeOrientation orientation, String moduleKey,
			int slice, Shape3D upperMesh, Shape3D lowerMesh, int xSize, int ySize, int zSize, double pixelsize) {
		Vector<STLImplant2D> projections = new Vector<STLImplant2D>();
		return projections;
	}

	/**
	 * Copies the segmented voxels of the original image, optionally rescales
	 * and trims them, optionally downsamples the data with all dimensions cut
	 * in half, and applies a smoothing kernel to remove border intensities.
	 * 
	 * @param rootImage
	 *            original image
	 * @param segmentationImage
	 *            bit map of segmentation voxels
	 * @param trimmedVoxels
	 *            bit map of voxels to be trimmed (can be null)
	 * @param segmentCorner
	 *            corner of the cube which contains the segmentation
	 * @param xs
	 *            xsize of cube
	 * @param ys
	 *            ysize of cube
	 * @param zs
	 *            zsize of cube
	 * @param rootXs
	 *            SizeX of original root image data
	 * @param rescalingThresholds
	 *            the new rescaling values
	 * @param downsample
	 *            true, when downsampling is meant
	 * @param extraSmoothing
	 *            if the 27 point instead of the 7 point filter should be used
	 * @param rescaling
	 *            defines if the image data must be rescale before creating mesh
	 * @param trimVoxels
	 *            defines if the image data must be trim before creating mesh
	 * 
	 * @return the smoothed (and possibly downsampled) data
	 */
	public static short[][] getDownsampledAndScaledData(short[][] rootImage, short[][] segmentationImage,
			BitSet trimmedVoxels, Point3i segmentCorner, int xs, int ys, int zs, int rootXs,
			short[] rescalingThresholds, boolean downsample, boolean extraSmoothing, boolean rescaling,
			boolean trimVoxels) {

		// The segmentation mask covers only the box starting at segmentCorner with size xs by ys
		// by zs, while the root image covers the whole volume; the loops below map absolute root
		// coordinates to box-relative mask coordinates.
		int startX = segmentCorner.x;
		int startY = segmentCorner.y;
		int startZ = segmentCorner.z;

		int endX = startX + xs;
		int endY = startY + ys;
		int endZ = startZ + zs;

		int segmentOffset = 0; // array offset for the used segmentation data
		int segmentZ = 0;
		int segmentX = 0;

		// Set up new array
		short[][] image = new short[zs][xs * ys];

		// Rescaling needs both the flag and the threshold array; otherwise the raw root values of
		// the masked voxels are copied.
		if (rescaling && rescalingThresholds != null) {

			for (int z = startZ; z < endZ; z++) {
				for (int y = startY; y < endY; y++) {
					for (int x = startX; x < endX; x++) {
						segmentZ = z - startZ;
						segmentX = x - startX;
						segmentOffset = (y - startY) * xs;
						// To reduce copying of data we copy only the
						// segmentation
						// voxels
						short segmentationValue = segmentationImage[segmentZ][segmentOffset + segmentX];
						if (segmentationValue > 0) {
							// Root data is indexed with absolute z, y and x, whereas the mask and
							// output use box-relative indices.
							short HU = rootImage[z][y * rootXs + x];
							boolean valueFound = false;
							// Maps each masked value to a band number. With thresholds {100, 200,
							// 300}: value 50 gives 1 (below the first threshold), 150 gives 1, 250
							// gives 2, and 350 passes every band and falls through to 100.
							for (int i = 0; i < (rescalingThresholds.length - 1); i++) {
								if (HU < rescalingThresholds[i]) {
									image[segmentZ][segmentOffset + segmentX] = 1;
									valueFound = true;
									break;
								}

								if ((HU >= rescalingThresholds[i])
										&& (HU < rescalingThresholds[i + 1])) {
									image[segmentZ][segmentOffset + segmentX] = (short) (i + 1);
									valueFound = true;
									break;
								}
							}

							if (!valueFound) {
								image[segmentZ][segmentOffset + segmentX] = 100;
							}
						}
					}
				}
			}
		} else {

			for (int z = startZ; z < endZ; z++) {
				for (int y = startY; y < endY; y++) {
					for (int x = startX; x < endX; x++) {
						segmentZ = z - startZ;
						segmentX = x - startX;
						segmentOffset = (y - startY) * xs;
						// To reduce copying of data we copy only the
						// segmentation voxels
						if (segmentationImage[segmentZ][segmentOffset + segmentX] > 0) {
							short rootValue = rootImage[z][y * rootXs + x];
							image[segmentZ][segmentOffset + segmentX] = rootValue;
						}
					}
				}
			}
		}

		// Trimmed voxels are addressed in box coordinates as z * ys * xs + y * xs + x, and setting
		// them to 0 removes them after the copy and any rescaling.
		if (trimVoxels && trimmedVoxels != null && trimmedVoxels.size() > 0) {
			// Now trim the manually eliminated voxels
			for (int z = 0; z < zs; z++) {
				for (int y = 0; y < ys; y++) {
					for (int x = 0; x < xs; x++) {
						if (trimmedVoxels.get(z * ys * xs + y * xs + x)) {
							image[z][y * xs + x] = 0;
						}
					}
				}
			}
		}

		if (downsample) {
			int lowXS = xs / 2;
			int lowYS = ys / 2;
			int lowZS = zs / 2;

			// Halves every dimension with integer division, so an odd size drops its last row,
			// column or slice.
			short[][] temp = downSampleData(image, xs, ys, zs);
			// deallocate unneeded memory
			image = new short[0][0];
			image = null;

			// Smoothing runs on the half-size grid with the halved sizes, so the returned array is
			// (zs / 2) slices of (xs / 2) * (ys / 2) values.
			if (extraSmoothing) {
				// smoothing with 27 point mean filter
				short[][] d = threadedSmoother27(temp, lowXS, lowYS, lowZS);
				temp = new short[0][0];
				temp = null;

				return d;
			} else {
				// smoothing with 7 point mean filter
				short[][] d = threadedSmoother7(temp, lowXS, lowYS, lowZS);
				temp = new short[0][0];
				temp = null;

				return d;
			}
		} else {
			// Without downsampling the returned array keeps the full box size, matching the xs,
			// ys, zs passed to GenerateSurface2.
			if (extraSmoothing) {
				// Smooth data
				short[][] d = threadedSmoother27(image, xs, ys, zs);
				image = new short[0][0];
				image = null;

				return d;
			} else {
				// smoothing with 7 point mean filter
				short[][] d = threadedSmoother7(image, xs, ys, zs);
				image = new short[0][0];
				image = null;

				return d;
			}
		}
	}

	/**
	 * Downsample the segmentation data
	 * 
	 * @param image
	 *            Segmentation/image data
	 * @param xs
	 *            The size of the data in each dimension.
	 * @param ys
	 *            The size of the data in each dimension.
	 * @param zs
	 *            The size of the data in each dimension.
	 */
	private static short[][] downSampleData(short[][] image, int xs, int ys, int zs) {
		// Output has lowZS slices of lowXS * lowYS values; each low voxel averages the 2x2x2 block
		// starting at twice its coordinates.
		int lowXS = xs / 2;
		int lowYS = ys / 2;
		int lowZS = zs / 2;

		short[][] temp = new short[lowZS][lowXS * lowYS];

		// Slices 0 and lowZS - 1 are never written and stay 0 in the output.
		for (int z = 1; z < lowZS - 1; z++) {
			for (int y = 0; y < lowYS; y++) {
				for (int x = 0; x < lowXS; x++) {
					// Get the subvolume 2x2x2 cube and average the data values
					// to
					// get the value for the low resolution array.
					int ix = xs * y * 2 + x * 2;
					int sum = image[z * 2][ix] + image[z * 2][ix + 1] + image[z * 2][ix + xs]
							+ image[z * 2][ix + xs + 1];
					sum = sum + image[z * 2 + 1][ix] + image[z * 2 + 1][ix + 1] + image[z * 2 + 1][ix + xs]
							+ image[z * 2 + 1][ix + xs + 1];
					// Flip sign (to black background)
					temp[z][lowXS * y + x] = (short) (-sum / 8);
				}
			}
		}
		image = new short[0][0];
		image = null;

		return temp;
	}

	/**
	 * A 7 Point Mean Filter.
	 * 
	 * @param data
	 *            Segmentation/image data
	 * @param xs
	 *            The size of the data in each dimension.
	 * @param ys
	 *            The size of the data in each dimension.
	 * @param zs
	 *            The size of the data in each dimension.
	 */
	private static short[][] threadedSmoother7(final short[][] data, final int xs, final int ys, final int zs) {

		// Prepare multithreading
		int CPUs = Math.max(1, java.lang.Runtime.getRuntime().availableProcessors());
		Thread[] threads = new Thread[CPUs];
		int[] zEndCoords = new int[CPUs];
		int dataSizeZ = zs;
		// The +1 makes the ranges cover all slices. Example: zs 100 with 8 processors gives 13
		// slices per thread and end coordinates 13, 26, ..., 91, 100, the last one capped by
		// Math.min; with more processors than slices the trailing ranges are empty.
		int zPerThread = (dataSizeZ / CPUs) + 1;

		for (int i = 0; i < CPUs; i++) {
			// The ending z coordinate should be minimum of zPerThread * (i + 1)
			// or dataSizeZ.
			int newZValue = Math.min((i + 1) * zPerThread, dataSizeZ);
			zEndCoords[i] = newZValue;
		}

		final int now = xs;

		// Output array
		final short[][] datanew = new short[zs][xs * ys];
		for (int t = 0; t < CPUs; t++) {
			final int startZInThisThread = (t == 0) ? 0 : zEndCoords[t - 1];
			final int endZInThisThread = (zEndCoords[t]);
			// Worker thread smoothing its own range of slices
			Thread splitterThread = new Thread("ThreadedVolumeSplitter.splitUsingPlanesOnSpace_" + t) {
				public void run() {

					for (int z = startZInThisThread; z < endZInThisThread; z++) {
						// Skip first and last plane
						for (int y = 1; y < ys - 1; y++) {
							for (int x = 1; x < xs - 1; x++) {
								// Only slices 2 through zs - 2 and the inner x and y range are
								// filtered; all other output voxels remain 0.
								if (z > 1 && z < zs - 1) {
									int orig = data[z][y * now + x];
									// Now do a 7 point mean filter
									// Average the voxel and it's 6 nearest
									// neighbor
									int sum = (orig + data[z][y * now + x + 1] + data[z][y * now + x - 1]
											+ data[z][(y + 1) * now + x] + data[z][(y - 1) * now + x]
											+ data[z + 1][y * now + x] + data[z - 1][y * now + x]) / 7;
									datanew[z][y * now + x] = (short) sum;
								}
							}
						}
					}
				}
			};

			// Store thread for starting and make it start
			threads[t] = splitterThread;
			threads[t].start();

		}

		// Wait for the results, one at the time.
		for (Thread thread : threads) {
			if (thread != null) {
				try {
					thread.join();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return datanew;
	}

	/**
	 * A 27 Point Mean Filter, still lacking bounds checking.
	 * 
	 * @param data
	 *            Segmentation/image data
	 * @param xs
	 *            The size of the data in each dimension.
	 * @param ys
	 *            The size of the data in each dimension.
	 * @param zs
	 *            The size of the data in each dimension.
	 */
	private static short[][] threadedSmoother27(final short[][] data, final int xs, final int ys, final int zs) {

		// Prepare multithreading
		int CPUs = Math.max(1, java.lang.Runtime.getRuntime().availableProcessors());
		Thread[] threads = new Thread[CPUs];
		int[] zEndCoords = new int[CPUs];
		int dataSizeZ = zs;
		// Same slice partitioning as the 7-point filter: contiguous ranges whose end coordinates
		// are capped at zs.
		int zPerThread = (dataSizeZ / CPUs) + 1;

		for (int i = 0; i < CPUs; i++) {
			// The ending z coordinate should be minimum of zPerThread * (i + 1)
			// or dataSizeZ.
			int newZValue = Math.min((i + 1) * zPerThread, dataSizeZ);
			zEndCoords[i] = newZValue;
		}

		final int now = xs;

		// Output array
		final short[][] datanew = new short[zs][xs * ys];

		for (int t = 0; t < CPUs; t++) {
			final int startZInThisThread = (t == 0) ? 0 : zEndCoords[t - 1];
			final int endZInThisThread = (zEndCoords[t]);
			// Worker thread smoothing its own range of slices
			Thread splitterThread = new Thread("threadedSmoother27(): " + t) {
				public void run() {
					for (int z = startZInThisThread; z < endZInThisThread; z++) {
						// Skip first and last plane
						for (int y = 1; y < ys - 1; y++) {
							for (int x = 1; x < xs - 1; x++) {
								// Same bounds as the 7-point filter: only slices 2 to zs - 2 and
								// the inner x and y range get values, the rest of the output stays
								// 0.
								if (z > 1 && z < zs - 1) {
									// Averaging of 27 voxels
									int orig = data[z][y * now + x];
									// Sums the full 3x3x3 neighbourhood, nine voxels from each of
									// slices z - 1, z and z + 1, then truncates the integer mean
									// over 27; an int sum cannot overflow for 27 short values.
									int sum = (orig + data[z][y * now + x + 1] + data[z][y * now + x - 1]
											+ data[z][(y + 1) * now + x] + data[z][(y + 1) * now + x + 1]
											+ data[z][(y + 1) * now + x - 1] + data[z][(y - 1) * now + x]
											+ data[z][(y - 1) * now + x + 1] + data[z][(y - 1) * now + x - 1]
											+ data[z + 1][y * now + x] + data[z + 1][y * now + x + 1]
											+ data[z + 1][y * now + x - 1] + data[z + 1][(y + 1) * now + x]
											+ data[z + 1][(y + 1) * now + x + 1] + data[z + 1][(y + 1) * now + x - 1]
											+ data[z + 1][(y - 1) * now + x] + data[z + 1][(y - 1) * now + x + 1]
											+ data[z + 1][(y - 1) * now + x - 1] + data[z - 1][y * now + x]
											+ data[z - 1][y * now + x + 1] + data[z - 1][y * now + x - 1]
											+ data[z - 1][(y + 1) * now + x] + data[z - 1][(y + 1) * now + x + 1]
											+ data[z - 1][(y + 1) * now + x - 1] + data[z - 1][(y - 1) * now + x]
											+ data[z - 1][(y - 1) * now + x + 1]
											+ data[z - 1][(y - 1) * now + x - 1]) / 27;
									datanew[z][y * now + x] = (short) sum;
								}
							}
						}
					}
				}
			};

			// Store thread for starting and make it start
			threads[t] = splitterThread;
			threads[t].start();

		}

		// Wait for the results, one at the time.
		for (Thread thread : threads) {
			if (thread != null) {
				try {
					thread.join();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return datanew;
	}

	/**
	 * Looks up the first overlay of the given type and data position that carries the manual
	 * segmentation attribute, remembers it as the upper (position 1) or lower (any other position)
	 * overlay even when none is found, and builds a Shape3D from its stored data.
	 */
	private Shape3D loadJawShape3D(int overlayType, int position) {

		try {
			if (!imageController_.imageAvailable()) {
				return null;
			}

			// Gathers the overlay objects of all surface overlay models known to the action
			// controller; the first match in the loop wins.
			List<CSurfaceOverlay> overlays = m_ActionController
					.getSurfaceOverlayModels()
					.values()
					.stream()
					.map(x -> x.getSurfaceOverlay())
					.collect(Collectors.toList());
			CSurfaceOverlay overlay = null;

			for (CSurfaceOverlay ol : overlays) {
				if (ol.getOverlayType() == overlayType && ol.getDataPosition() == position
						&& isManualSegmentedJawObject(ol)) {
					overlay = ol;
					break;
				}
			}

			// keep the recent selected surface overlay
			if (position == 1) { // upper jaw
				m_UpperJawOverlay = overlay;
			} else { // lower jaw
				m_LowerJawOverlay = overlay;
			}

			// Check if there is a surface overlay
			if (overlay == null) {
				return null;
			}

			// In viewer mode ids are left as they are; otherwise overlays not yet in the database
			// get a new id before their id names the shape.
			boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
			// Assign a new id to overlays not yet stored in the database
			if (!isViewer && !overlay.isStoredToDB()) {
				overlay.setId(OverlayPlanModel.getNewId());
			}

			String vpath = overlay.getSurfaceOverlay().getVerticesFile();
			String npath = overlay.getSurfaceOverlay().getNormalsFile();
			String ipath = overlay.getSurfaceOverlay().getIndicesFile();

			String origpath = overlay.getSurfaceOverlay().getOriginalFile();

			byte[] verticesByteArray = imageController_.getBinaryFileBytes(vpath);
			byte[] normalsByteArray = imageController_.getBinaryFileBytes(npath);
			byte[] indicesByteArray = imageController_.getBinaryFileBytes(ipath);

			if (verticesByteArray == null) {
				RxLogWriter.LOG.debug("vertices is null!");
			}
			if (indicesByteArray == null) {
				RxLogWriter.LOG.debug("indices is null!");
			}
			// All three stored buffers must be present to use them; the resulting shape has no
			// appearance set, so only the per-vertex colors from createGeometry apply.
			if (verticesByteArray != null && normalsByteArray != null && indicesByteArray != null) {

				// Convert the stored buffers to vertex, normal and index arrays
				float[] vertices_f = RxMeshTools.convertByteToFloatArray(verticesByteArray);
				float[] normals_f = RxMeshTools.convertByteToFloatArray(normalsByteArray);

				int[] indices = RxMeshTools.convertByteToIntArray(indicesByteArray);

				IndexedGeometryArray ga = createGeometry(vertices_f, normals_f, indices, overlay.getColor());

				if (ga == null) {
					return null;
				}

				Shape3D shape = new Shape3D();
				shape.setCapability(0);
				shape.setCapability(1);
				shape.setCapability(15);
				shape.setName(String.valueOf(overlay.getId()));
				shape.setGeometry(ga);

				return shape;

			} else if (origpath != null) {
				byte[] stlBytes = imageController_.getBinaryFileBytes(origpath);

				STLObjectJ3D stlo = new STLObjectJ3D(stlBytes, overlay.getColor());

				// Get geometry info:
				GeometryInfo gi = stlo.getGeometryInfo();

				// Store indices and vertices directly in the surface overlay
				try {
					Point3f[] vertices = gi.getCoordinates();
					int[] indices = gi.getCoordinateIndices();

					float[] normals_f = null;
					float[] vertices_f = RxMeshTools.convertPoint3fToFloatArray(vertices);

					if (vertices != null) {
						overlay.setVerticesF(vertices_f);
					}
					if (indices != null) {
						overlay.setAllIndices(indices);
					}
					// Normals are generated only when both vertices and indices exist, and the
					// shape below needs all three arrays.
					if (vertices_f != null && indices != null) {
						normals_f = RxNormalGenerator.generateNormals(vertices_f, indices);
						overlay.setNormalsF(normals_f);
					}

					if (vertices_f != null && indices != null && normals_f != null) {

						// Create Shape3D mesh out of the generated buffer data
						IndexedGeometryArray ga = createGeometry(vertices_f, normals_f, indices, overlay.getColor());

						if (ga == null) {
							return null;
						}

						Appearance appearance = getAppearance(overlay.getColor());
						Shape3D shape = new Shape3D(ga);
						shape.setCapability(18);
						shape.setCapability(14);
						shape.setCapability(19);
						shape.setCapability(15);
						shape.setCapability(12);
						shape.setCapability(13);
						shape.setAppearance(appearance);

						return shape;
					}
					// Reached only when no shape was returned above; outside viewer mode the
					// overlay bytes are saved through the image controller.
					if (!isViewer) {
						overlay = imageController_.saveSurfaceOverlayBytes(overlay);
					}
				} catch (Exception ee) {
					RxLogWriter.LOG.error("Failed to store indices and vertices!");
					RxLogWriter.LOG.catching(ee);
				}

				// Last resort after a missing array or an exception: use the geometry array the
				// STL parser built, without the jaw appearance.
				GeometryArray ga = gi.getGeometryArray();

				Shape3D shape = new Shape3D(ga);
				shape.setCapability(0);
				shape.setCapability(1);
				shape.setCapability(15);
				shape.setName(String.valueOf(overlay.getId()));

				return shape;
			}
			return null;

		} catch (Exception e) {
			// Any failure in loading or parsing ends with null after logging, so callers see the
			// same result as for a missing overlay.
			RxLogWriter.LOG.catching(e);
			RxLogWriter.LOG.info("JawTrackingUI:setCImage() - Failed to load indices/vertices  - " + e.getMessage(),
					true);
			return null;
		}
	}

	public CSurfaceOverlay getUpperJawOverlay() {
		return m_UpperJawOverlay;
	}

	public CSurfaceOverlay getLowerJawOverlay() {
		return m_LowerJawOverlay;
	}

	/**
	 * True only when both jaws have an overlay; a single segmented jaw does not count.
	 */
	public boolean hasSegmentedJaws() {
		if (m_UpperJawOverlay != null && m_LowerJawOverlay != null) {
			return true;
		}

		return false;
	}

	/**
	 * Removes stored overlays of types 1 and 2 through the image controller and then clears all
	 * local state; branches already shown are not detached here.
	 */
	public void deleteJawSegmentations() {
		// Delete upper and lower jaw overlays
		imageController_.deleteSurfaceOverlaysOfType(1);
		imageController_.deleteSurfaceOverlaysOfType(2);
		reset();
	}

	/**
	 * Unhooks both branches from the scene and drops the references so a following generate call
	 * builds new branches instead of adding duplicates; overlays and buffers stay.
	 */
	public boolean reload() {
		detach();
		// null value to avoid duplicates
		m_UpperJawMesh = null;
		m_UpperJawBranch = null;
		m_LowerJawMesh = null;
		m_LowerJawBranch = null;
		return true;
	}

	public void addJaw(int overlayType, int position) {

		try {
			// Position 1 uses the upper buffers and position 2 the lower ones; any other position
			// or missing buffers does nothing. The buffers themselves are handed to the overlay,
			// so later changes to them show through.
			if (position == 1 && upper_vertices_f != null && upper_normals_f != null && upper_indices != null) {
				SurfaceOverlay overlay = new SurfaceOverlay();
				overlay.setOverlayType(overlayType);
				overlay.setStatus(1);
				overlay.setCommentText(ResImg3D.L_3DDX_GUIDE_ARCH_MAXILLA);
				overlay.setDataPosition(1);
				overlay.setColor(SurgeryConstants.COLOR_SEGMENT_GRAY.getRGB());

				CSurfaceOverlay cstlOverlay = new CSurfaceOverlay(overlay);
				cstlOverlay.setId(OverlayPlanModel.getNewId());
				cstlOverlay.setVerticesF(upper_vertices_f);
				cstlOverlay.setNormalsF(upper_normals_f);
				cstlOverlay.setAllIndices(upper_indices);

				// add attribute to identify the manually segmented dataset
				SurfOverlayAttr attrib = buildSegmentationAttribute();
				cstlOverlay.setSurfaceOverlayAttrib(attrib);

				cstlOverlay.setBelongsToRoot(true);
				// add without setting it visible
				m_UpperJawOverlay =
						m_ActionController.addSurfaceOverlay(
								cstlOverlay,
								false).getSurfaceOverlay();

			} else if (position == 2 && lower_vertices_f != null && lower_normals_f != null && lower_indices != null) {
				SurfaceOverlay overlay = new SurfaceOverlay();
				overlay.setOverlayType(overlayType);
				overlay.setStatus(1);
				overlay.setCommentText(ResImg3D.L_3DDX_GUIDE_ARCH_MANDIBLE);
				overlay.setColor(SurgeryConstants.COLOR_SEGMENT_BLUE.getRGB());
				overlay.setDataPosition(2);

				CSurfaceOverlay cstlOverlay = new CSurfaceOverlay(overlay);
				cstlOverlay.setId(OverlayPlanModel.getNewId());
				cstlOverlay.setVerticesF(lower_vertices_f);
				cstlOverlay.setNormalsF(lower_normals_f);
				cstlOverlay.setAllIndices(lower_indices);

				// add attribute to identify the manually segmented dataset
				SurfOverlayAttr attrib = buildSegmentationAttribute();
				cstlOverlay.setSurfaceOverlayAttrib(attrib);

				cstlOverlay.setBelongsToRoot(true);
				// add without setting it visible
				m_LowerJawOverlay =
						m_ActionController.addSurfaceOverlay(
								cstlOverlay,
								false).getSurfaceOverlay();
			}
		} catch (Exception ex) {
			// Failures are only logged, so the overlay field keeps its previous value.
			RxLogWriter.LOG.error(ex);
		}

	}

	private SurfOverlayAttr buildSegmentationAttribute() {
		SurfOverlayAttr attrib = new SurfOverlayAttr();
		attrib.setAttribType(90);
		attrib.setIntValue(1); // marks a manually segmented jaw
		return attrib;
	}

	/**
	 * Matches only overlays with attribute type 90 whose integer value is 1, the pair set by
	 * buildSegmentationAttribute.
	 */
	private boolean isManualSegmentedJawObject(CSurfaceOverlay overlay) {
		SurfOverlayAttr attr = overlay.getSurfaceOverlayAttrib(90);
		if (attr != null && attr.getIntValue() == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Type 1 is treated as upper and every other type as lower; existing overlays of that type are
	 * deleted first so only the new one remains, then its bytes are saved and the returned overlay
	 * is added and tracked.
	 */
	public void addJaw(int overlayType, CSurfaceOverlay overlay) {
		boolean upper = overlayType == 1;
		try {
			if (overlay != null) {

				if (upper) {
					imageController_.deleteSurfaceOverlaysOfType(1);
					overlay = imageController_.saveSurfaceOverlayBytes(overlay);
					m_UpperJawOverlay = imageController_.addSurfaceOverlay(overlay);
				} else {
					imageController_.deleteSurfaceOverlaysOfType(2);
					overlay = imageController_.saveSurfaceOverlayBytes(overlay);
					m_LowerJawOverlay = imageController_.addSurfaceOverlay(overlay);
				}
			}
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		}
	}

	/**
	 * Only removes the branches from their scene parents; references stay, so the same branches
	 * can be attached again.
	 */
	public void detach() {

		if (m_UpperJawBranch != null) {
			m_UpperJawBranch.detachParent();
		}

		if (m_LowerJawBranch != null) {
			m_LowerJawBranch.detachParent();
		}
	}

	/**
	 * Set a color for the given overlayId. If the id is found, a new
	 * appearance is set and the method returns true. If id not found, nothing
	 * happens (returns false).
	 */
	public boolean setJawColor(int id, Color color) {
		// Both jaws are checked, so an id shared by both updates both. The upper jaw also gets a
		// fresh per-vertex color array through updateColor, while the lower jaw only gets its
		// overlay color and appearance.
		boolean updated = false;
		// Upper jaw
		CSurfaceOverlay overlay = m_UpperJawOverlay;
		if (overlay != null && overlay.getId() == id) {
			updateColor(overlay, color);
			Appearance a = getAppearance(color);
			m_UpperJawMesh.setAppearance(a);
			updated = true;
		}

		// Lower jaw
		overlay = m_LowerJawOverlay;
		if (overlay != null && overlay.getId() == id) {
			overlay.setColor(color);
			Appearance a = getAppearance(color);
			m_LowerJawMesh.setAppearance(a);
			updated = true;
		}

		return updated;
	}

	/**
	 * Fills one RGB triple per vertex from the overlay's new color and hands the array to the
	 * overlay; requires vertex data to be set on the overlay.
	 */
	private void updateColor(CSurfaceOverlay overlay, Color color) {
		overlay.setColor(color);
		float[] surfaceColorsF = new float[overlay.getVerticesF().length];
		Color3f surfaceColor = new Color3f(overlay.getColor());

		for (int i = 0; i < surfaceColorsF.length / 3; i++) {
			surfaceColorsF[3 * i] = surfaceColor.x;
			surfaceColorsF[3 * i + 1] = surfaceColor.y;
			surfaceColorsF[3 * i + 2] = surfaceColor.z;
		}

		// Update surface colors
		overlay.setSurfaceColorsF(surfaceColorsF);
	}

	/**
	 * Makes the whole upper and whole lower jaw, if available, visible/invisible.
	 */
	public boolean setJawVisible(boolean upperVisible, boolean lowerVisible) {
		// Returns true when at least one branch exists; a missing branch is skipped without
		// changing the other.
		boolean updated = false;

		// Upper jaw
		if (m_UpperJawBranch != null) {
			m_UpperJawBranch.setVisible(upperVisible);
			updated = true;
		}

		// Lower jaw
		if (m_LowerJawBranch != null) {
			m_LowerJawBranch.setVisible(lowerVisible);
			updated = true;
		}

		return updated;
	}

	/**
	 * An id of 0 matches both jaws; the overlay flag and the branch visibility are set together,
	 * so the branch must exist whenever the overlay does.
	 */
	public boolean setJawVisible(int id, boolean visible) {
		boolean updated = false;

		// Upper jaw
		CSurfaceOverlay overlay = m_UpperJawOverlay;
		if (overlay != null && (overlay.getId() == id || id == 0)) {
			overlay.setVisible(visible);
			m_UpperJawBranch.setVisible(visible);
			updated = true;
		}

		// Lower jaw
		overlay = m_LowerJawOverlay;
		if (overlay != null && (overlay.getId() == id || id == 0)) {
			overlay.setVisible(visible);
			m_LowerJawBranch.setVisible(visible);
			updated = true;
		}

		return updated;
	}

	/**
	 * A jaw without a branch counts as not visible.
	 */
	public boolean isLowerJawVisible() {
		if (m_LowerJawBranch == null) {
			return false;
		}

		return m_LowerJawBranch.isVisible();
	}

	public boolean isUpperJawVisible() {
		if (m_UpperJawBranch == null) {
			return false;
		}

		return m_UpperJawBranch.isVisible();
	}

	public Shape3D getUpperJawMesh() {
		return m_UpperJawMesh;
	}

	public Shape3D getLowerJawMesh() {
		return m_LowerJawMesh;
	}

	public RxBranchGroup getUpperJawBranch() {
		return m_UpperJawBranch;
	}

	public RxBranchGroup getLowerJawBranch() {
		return m_LowerJawBranch;
	}

	/**
	 * Requires the lower overlay to be set; hasSegmentedJaws can check that first.
	 */
	public int getLowerSurfaceOverlayId() {
		return m_LowerJawOverlay.getId();
	}

	public int getUpperSurfaceOverlayId() {
		return m_UpperJawOverlay.getId();
	}

	/**
	 * Index 0 holds the upper id and index 1 the lower id; both overlays must be set, as
	 * hasSegmentedJaws reports.
	 */
	public int[] getSurfaceOverlayIds() {
		int[] surfaceOverlayIds = new int[2];
		surfaceOverlayIds[0] = m_UpperJawOverlay.getId();
		surfaceOverlayIds[1] = m_LowerJawOverlay.getId();
		return surfaceOverlayIds;
	}

}
