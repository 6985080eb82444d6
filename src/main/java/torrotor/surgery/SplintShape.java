/*
 * Builds and maintains a Java 3D subgraph that draws a splint as a semi-transparent solid: a band
 * of quads joining an upper and a lower outline polyline, plus a triangulated flat cap over each
 * outline, with cylinders for holes and optional control points. The first updateSplintShape call
 * creates the three shapes and their detachable BranchGroups; later calls rewrite the same
 * geometry arrays in place and reattach any group that detachShapes removed. Holes are kept in a
 * map from key to TransformGroup under a hole group that only exists after that first update, so
 * addHole must come after it. A separate preview path wraps caller-supplied vertex and index
 * arrays in a by-reference triangle mesh. Everything shares the single color in color_, which is
 * read whenever geometry or appearances are built.
 */
package torrotor.surgery;

import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.geometry.Triangulator;

import java.awt.Color;
import java.util.Enumeration;
import java.util.HashMap;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import torrotor.renderer.ControlledShape3D;

import sellemex.surgery.SurgeryConstants;
import sellemex.tools.RxNormalGenerator;

/**
 * Class for splint visualization
 */
public class SplintShape extends BranchGroup {

	/* Side shape of the splint between the upper and the lower outline */
	private Shape3D outlineShape3D_;
	/* Shapes for the upper and the lower plane */
	private Shape3D upperPlanarShape3D_, lowerPlanarShape3D_;

	/* BranchGroups of the splint components */
	private BranchGroup lowerPlanarShapeBg_, upperPlanarShapeBg_,
			outlineShapeBg_;

	/* Geometry arrays */
	private IndexedGeometryArray outlineGeometryArray_,
			upperPlanarShapeGeometryArray_, lowerPlanarShapeGeometryArray_;
	/**
	 * Line arrays for the two outlines; updateLineArrays swaps their coordinate references, and
	 * nothing in this class assigns them.
	 */
	private LineArray lineArrayUpper_, lineArrayLower_;

	/* The color of the splint */
	private Color color_ = SurgeryConstants.COLOR_SPLINT;
	/* Editable shape or not (control points are only shown if editable) */
	private boolean isEditable_ = true;

	/* Splint geometry (for the preview) */
	private float[] splintVertices_, splintNormals_, splintColors_;
	/**
	 * Preview mesh data: vertices and indices come from the setters, while normals, colors and
	 * color indices are produced by createSplintPreviewGeometry and then exposed through the
	 * getters.
	 */
	private int[] splintIndices_, splintColorIndices_;

	/**
	 * Map: Hole_ID <-> TransformGroup
	 */
	private HashMap<Integer, TransformGroup> holeTransformGroups_;
	/* The BranchGroup with the holes (cylinders) */
	private BranchGroup holeBg_;
	/* BranchGroup with the control points */
	private BranchGroup pointBg_;

	/**
	 * Constructor
	 */
	public SplintShape(boolean isEditable) {
		/* Editable shape or not */
		isEditable_ = isEditable;

		// Capabilities must be set before the node is live; CHILDREN_EXTEND and CHILDREN_WRITE let
		// updateSplintShape and updateControlPoints add or reattach child groups later.
		this.setCapability(ALLOW_CHILDREN_READ);
		this.setCapability(ALLOW_CHILDREN_WRITE);
		this.setCapability(ALLOW_CHILDREN_EXTEND);
		this.setCapability(ALLOW_DETACH);
	}

	/**
	 * Set the color of the surface
	 * 
	 * @param color
	 */
	public void setColor(Color color) {
		// Only geometry and appearances built after this call use the new color; appearances
		// already set on existing shapes stay unchanged.
		this.color_ = color;
	}

	/**
	 * Set the indices of the splint
	 * 
	 * @param indices
	 */
	public void setSplintIndices(int[] indices) {
		// The array is stored as given, and the preview geometry later refers to it directly
		// rather than copying it.
		this.splintIndices_ = indices;
	}

	/**
	 * Set the vertices of the splint
	 * 
	 * @param vertices
	 */
	public void setSplintVertices(float[] vertices) {
		// Expected as flat x, y, z triples; the preview sizes its vertex count as length / 3.
		this.splintVertices_ = vertices;
	}

	/**
	 * @return the indices of the splint
	 */
	public int[] getSplintIndices() {
		return splintIndices_;
	}

	/**
	 * @return the color indices of the splint
	 */
	public int[] getSplintColorIndices() {
		return splintColorIndices_;
	}

	/**
	 * @return the vertices of the splint
	 */
	public float[] getSplintVertices() {
		return splintVertices_;
	}

	/**
	 * @return the normals of the splint
	 */
	public float[] getSplintNormals() {
		return splintNormals_;
	}

	/**
	 * @return the colors of the splint
	 */
	public float[] getSplintColors() {
		return splintColors_;
	}

	/**
	 * @return the Branchgroup with the holes
	 */
	public BranchGroup getCylinderHoleBranchGroup() {
		if (holeBg_ == null) {
		}
		return holeBg_;
	}

	/**
	 * Update the shape
	 * 
	 * @param upperCoords
	 * @param lowerCoords
	 */
	public void updateSplintShape(float[] upperCoords, float[] lowerCoords) {
		// Creation happens if any of the three shapes is missing; after that, every call takes the
		// update branch and reuses the existing geometry arrays.
		if ((outlineShape3D_ == null) || (upperPlanarShape3D_ == null)
				|| (lowerPlanarShape3D_ == null)) {
			/** Create shapes **/
			this.outlineShape3D_ = createOutlineShape3D(upperCoords, lowerCoords);
			// Each create method builds its geometry array only when the field is still null, so
			// repeated creation reuses existing geometry.
			this.upperPlanarShape3D_ = createUpperPlanarShape3D(upperCoords);
			this.lowerPlanarShape3D_ = createLowerPlanarShape3D(lowerCoords);

			/** Outline-Shape **/
			this.outlineShapeBg_ = new BranchGroup();
			// Each component gets its own BranchGroup with ALLOW_DETACH so detachShapes can remove
			// it from a live scene and the update branch can add it back.
			this.outlineShapeBg_.setCapability(ALLOW_CHILDREN_READ);
			this.outlineShapeBg_.setCapability(ALLOW_CHILDREN_WRITE);
			this.outlineShapeBg_.setCapability(ALLOW_CHILDREN_EXTEND);
			this.outlineShapeBg_.setCapability(ALLOW_DETACH);
			this.outlineShapeBg_.addChild(outlineShape3D_);

			// The outline, upper and lower groups are added in this order, which becomes their
			// child order under this node.
			this.addChild(outlineShapeBg_);

			/** Upper Planar Shape **/
			this.upperPlanarShapeBg_ = new BranchGroup();
			this.upperPlanarShapeBg_.setCapability(ALLOW_CHILDREN_READ);
			this.upperPlanarShapeBg_.setCapability(ALLOW_CHILDREN_WRITE);
			this.upperPlanarShapeBg_.setCapability(ALLOW_CHILDREN_EXTEND);
			this.upperPlanarShapeBg_.setCapability(ALLOW_DETACH);
			this.upperPlanarShapeBg_.addChild(upperPlanarShape3D_);

			this.addChild(upperPlanarShapeBg_);

			/** Lower Planar Shape **/
			this.lowerPlanarShapeBg_ = new BranchGroup();
			this.lowerPlanarShapeBg_.setCapability(ALLOW_CHILDREN_READ);
			this.lowerPlanarShapeBg_.setCapability(ALLOW_CHILDREN_WRITE);
			this.lowerPlanarShapeBg_.setCapability(ALLOW_CHILDREN_EXTEND);
			this.lowerPlanarShapeBg_.setCapability(ALLOW_DETACH);
			this.lowerPlanarShapeBg_.addChild(lowerPlanarShape3D_);

			this.addChild(lowerPlanarShapeBg_);

			/** Holes **/
			this.holeBg_ = new BranchGroup();
			// The hole group is created only here, on the first update; addHole adds to it and
			// would fail if called earlier.
			this.holeBg_.setCapability(ALLOW_CHILDREN_READ);
			this.holeBg_.setCapability(ALLOW_CHILDREN_WRITE);
			this.holeBg_.setCapability(ALLOW_CHILDREN_EXTEND);
			this.holeBg_.setCapability(ALLOW_DETACH);
			// detachShapes never detaches the hole group, so holes stay visible while the splint
			// shapes are removed.
			this.addChild(holeBg_);

		} else {
			/** Update shapes **/
			updateOutlineGeometry(upperCoords, lowerCoords);
			// Existing arrays are passed in, so updatePlanarShapeGeometry overwrites their data
			// instead of allocating; the new outline must not produce more vertices or indices
			// than the arrays were first built with.
			updatePlanarShapeGeometry(upperCoords, upperPlanarShapeGeometryArray_);
			updatePlanarShapeGeometry(lowerCoords, lowerPlanarShapeGeometryArray_);

			/** Update Branchgroups **/
			if (outlineShapeBg_.getParent() == null) { // Splint is removed
				addChild(outlineShapeBg_);
			}
			if (upperPlanarShapeBg_.getParent() == null) { // Splint is removed
				addChild(upperPlanarShapeBg_);
			}
			if (lowerPlanarShapeBg_.getParent() == null) { // Splint is removed
				addChild(lowerPlanarShapeBg_);
			}

			// Control points are reattached only for editable shapes and only after
			// updateControlPoints has created pointBg_.
			if (isEditable_ && (pointBg_ != null)
					&& (pointBg_.getParent() == null)) { // Splint is removed
				addChild(pointBg_);
			}
		}
	}

	/**
	 * Detach all subgraphs like e.g. the shape3D objects
	 */
	public void detachShapes() {
		// Each group is detached only if it exists, so calling this before the first update does
		// nothing.
		if (outlineShapeBg_ != null) {
			outlineShapeBg_.detach();
		}
		if (upperPlanarShapeBg_ != null) {
			upperPlanarShapeBg_.detach();
		}
		if (lowerPlanarShapeBg_ != null) {
			lowerPlanarShapeBg_.detach();
		}
		/** Point Branchgroup **/
		if (pointBg_ != null) {
			pointBg_.detach();
		}
	}

	/**
	 * Add a new hole cylinder
	 * 
	 * @param key
	 * @param mat
	 */
	public void addHole(int key, Matrix4d mat) {
		// The map is created lazily, so updateHoles sees null and skips its loop until the first
		// hole has been added.
		if (holeTransformGroups_ == null) {
			holeTransformGroups_ = new HashMap<Integer, TransformGroup>();
		}
		// The cylinder starts blue; updateHoleCylinderColor can recolor it later through the same
		// map key.
		TransformGroup tg = createCylinderBranchGroup(Color.BLUE);
		tg.setTransform(new Transform3D(mat));
		// A duplicate key replaces the map entry, but the earlier cylinder stays in the hole group
		// with no key pointing to it.
		holeTransformGroups_.put(key, tg);

		// The extra BranchGroup with ALLOW_DETACH wraps the TransformGroup so removeHole can take
		// it out of the live hole group.
		BranchGroup bg = new BranchGroup();
		bg.setCapability(ALLOW_DETACH);
		bg.addChild(tg);
		holeBg_.addChild(bg);
	}

	/**
	 * Update the color of a hole cylinder
	 * 
	 * @param key
	 * @param color
	 */
	public void updateHoleCylinderColor(int key, Color color) {
		// Key -1 and unknown keys are ignored.
		if ((key == -1) || (holeTransformGroups_.get(key) == null)) {
			return;
		}
		TransformGroup selectedTg = holeTransformGroups_.get(key);
		// Only a TransformGroup whose first child is a Cylinder, as built by
		// createCylinderBranchGroup, is recolored.
		if ((selectedTg.getChild(0) == null)
				|| !(selectedTg.getChild(0) instanceof Cylinder)) {
			return;
		}
		Cylinder cylinder = (Cylinder) selectedTg.getChild(0);
		// Create appearance
		Color3f color3f = new Color3f(color);
		// One appearance object is shared by the three cylinder parts (body, top and bottom), so
		// they always show the same color.
		Appearance cylinderAppearance = ControlledShape3D.createAppearance(color3f.x,
				color3f.y, color3f.z);
		// Setting the appearance on a live shape works because createCylinderBranchGroup gave each
		// part ALLOW_APPEARANCE_WRITE.
		cylinder.getShape(0).setAppearance(cylinderAppearance);
		cylinder.getShape(1).setAppearance(cylinderAppearance);
		cylinder.getShape(2).setAppearance(cylinderAppearance);

	}

	/**
	 * Remove the hole's TG from the BranchGroup
	 * 
	 * @param key
	 */
	public void removeHole(int key) {
		// Key -1 and keys not in the map are ignored, leaving the scene unchanged.
		if ((key == -1) || (holeTransformGroups_.get(key) == null)) {
			return;
		}

		TransformGroup selectedTg = holeTransformGroups_.get(key);
		// Scans the wrapper BranchGroups made by addHole and matches each one's first child
		// against the stored TransformGroup.
		Enumeration e = holeBg_.getAllChildren();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if ((o == null) || !(o instanceof BranchGroup)) {
				continue;
			}
			BranchGroup bg = (BranchGroup) o;
			if ((bg.getChild(0) == null)
					|| !(bg.getChild(0) instanceof TransformGroup)) {
				continue;
			}
			TransformGroup tg = (TransformGroup) bg.getChild(0);
			// Removing the wrapper BranchGroup detaches the cylinder from the scene; the map entry
			// is dropped afterwards.
			if (tg.equals(selectedTg)) {
				holeBg_.removeChild(bg);
			}
		}

		holeTransformGroups_.remove(key);
	}

	/**
	 * Update the hole positions
	 * 
	 * @param matrices
	 */
	public void updateHoles(HashMap<Integer, Matrix4d> matrices) {
		// Every stored key is looked up in matrices, so each hole added so far needs an entry
		// there.
		if (holeTransformGroups_ != null) {
			for (Integer key : holeTransformGroups_.keySet()) {
				Matrix4d mat = matrices.get(key);
				// Replacing the whole Transform3D moves and orients the cylinder;
				// ALLOW_TRANSFORM_WRITE from createCylinderBranchGroup allows this on a live node.
				holeTransformGroups_.get(key).setTransform(new Transform3D(mat));
			}
		}
	}

	/**
	 * @param upperCoords
	 *            Upper outline coordinates
	 * @param lowerCoords
	 *            Lower outline coordinates
	 * @return A shape connecting the upper and the lower outline
	 */
	public Shape3D createOutlineShape3D(float[] upperCoords, float[] lowerCoords) {
		/** Geometry **/
		if (outlineGeometryArray_ == null) {
			// createOutlineGeometry both allocates the quad array and fills it through
			// updateOutlineGeometry.
			createOutlineGeometry(upperCoords, lowerCoords);
		}
		/** Appearance **/
		Appearance appearance = getAppearance();

		/** Shape3D **/
		Shape3D shape = new Shape3D(outlineGeometryArray_);

		/** Capabilities **/
		/* Capability: Appearance */
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		// Appearance and geometry capabilities allow both to be read or replaced after the shape
		// is live.
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

		/* Capability: Geometry */
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

		/* Capability: Appearance override */
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);

		// Each call to getAppearance returns a new Appearance, so the three splint shapes do not
		// share one appearance object.
		shape.setAppearance(appearance);

		return shape;
	}

	/**
	 * @param outlineCoordinates
	 * @return A shape3D for the top side of the splint
	 */
	public Shape3D createUpperPlanarShape3D(float[] outlineCoordinates) {
		/** Geometry **/
		if (upperPlanarShapeGeometryArray_ == null) {
			// Passing the null field makes updatePlanarShapeGeometry allocate a new array, which
			// is then kept for later in-place updates.
			upperPlanarShapeGeometryArray_ = updatePlanarShapeGeometry(outlineCoordinates,
					upperPlanarShapeGeometryArray_);
		}
		/** Appearance **/
		Appearance appearance = getAppearance();

		/** Shape3D **/
		Shape3D shape = new Shape3D(upperPlanarShapeGeometryArray_);

		/** Capabilities **/
		/* Capability: Appearance */
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

		/* Capability: Geometry */
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

		/* Capability: Appearance override */
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);

		shape.setAppearance(appearance);

		return shape;
	}

	/**
	 * @param outlineCoordinates
	 * @return A shape3D for the bottom side of the splint
	 */
	public Shape3D createLowerPlanarShape3D(float[] outlineCoordinates) {
		/** Geometry **/
		if (lowerPlanarShapeGeometryArray_ == null) {
			// Same lazy build as the upper cap, using the lower outline.
			lowerPlanarShapeGeometryArray_ = updatePlanarShapeGeometry(outlineCoordinates,
					lowerPlanarShapeGeometryArray_);
		}
		/** Appearance **/
		Appearance appearance = getAppearance();

		/** Shape3D **/
		Shape3D shape = new Shape3D(lowerPlanarShapeGeometryArray_);

		/** Capabilities **/
		/* Capability: Appearance */
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

		/* Capability: Geometry */
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

		/* Capability: Appearance override */
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);

		shape.setAppearance(appearance);

		return shape;
	}

	/**
	 * Update the geometry of the outline
	 * 
	 * @param upperCoords
	 * @param lowerCoords
	 */
	private void updateOutlineGeometry(float[] upperCoords, float[] lowerCoords) {
		/* Vertices */
		int N = upperCoords.length / 3;
		// Upper and lower points are interleaved, so upper point i becomes vertex 2i and lower
		// point i becomes vertex 2i+1; the lower array must have at least as many points as the
		// upper one.
		double[] vertices = new double[6 * N];
		for (int i = 0; i < N; i++) {
			vertices[6 * i] = upperCoords[3 * i];
			vertices[6 * i + 1] = upperCoords[3 * i + 1];
			vertices[6 * i + 2] = upperCoords[3 * i + 2];

			vertices[6 * i + 3] = lowerCoords[3 * i];
			vertices[6 * i + 4] = lowerCoords[3 * i + 1];
			vertices[6 * i + 5] = lowerCoords[3 * i + 2];
		}

		/* Indices */
		int indexCount = 4 * (N - 1);
		int[] indices = new int[indexCount];

		// One quad per neighbouring pair of points, ordered upper i, lower i, lower i+1, upper
		// i+1. For N = 3: quads 0,1,3,2 and 2,3,5,4, which gives 8 indices; the band is open, and
		// the last point is not joined back to the first.
		for (int i = 0; i < N - 1; i++) {
			indices[4 * i] = 2 * i;
			indices[4 * i + 1] = 2 * i + 1;
			indices[4 * i + 2] = 2 * i + 3;

			indices[4 * i + 3] = 2 * i + 2;
		}

		/* Normals */
		float[] normals = new float[3 * N];
		// One flat normal per quad; the normals array holds room for N normals, but only N-1 are
		// filled and indexed.
		int[] normalIndices = new int[indexCount];

		int j = 0;
		for (int i = 0; i < indices.length / 4; i++) {
			int I1 = indices[4 * i];
			int I2 = indices[4 * i + 1];
			int I3 = indices[4 * i + 2];

			Vector3f v1 = new Vector3f((float) vertices[3 * I1],
					(float) vertices[3 * I1 + 1], (float) vertices[3 * I1 + 2]);

			Vector3f v2 = new Vector3f((float) vertices[3 * I2],
					(float) vertices[3 * I2 + 1], (float) vertices[3 * I2 + 2]);

			Vector3f v3 = new Vector3f((float) vertices[3 * I3],
					(float) vertices[3 * I3 + 1], (float) vertices[3 * I3 + 2]);

			// The normal comes from the quad's first three corners, with the second and third
			// passed in swapped order; all four corners then share normal j.
			Vector3f normal = SurgeryMath.getPlaneNormal(v1, v3, v2);
			normals[3 * j] = normal.x;
			normals[3 * j + 1] = normal.y;
			normals[3 * j + 2] = normal.z;

			normalIndices[4 * i] = j;
			normalIndices[4 * i + 1] = j;
			normalIndices[4 * i + 2] = j;
			normalIndices[4 * i + 3] = j;
			j++;
		}

		/* Colors */
		int[] colorIndices = new int[indexCount];
		// colorIndices stays all zero, so every corner uses the single color triple built from
		// color_.
		Color3f surfaceColor = new Color3f(color_);
		float[] surfaceColorsF = { surfaceColor.x, surfaceColor.y, surfaceColor.z };

		// Only 4(N-1) indices are valid, fewer than the 4N allocated by createOutlineGeometry, so
		// the trailing entries are not drawn.
		outlineGeometryArray_.setValidIndexCount(indices.length);
		outlineGeometryArray_.setCoordRefDouble(vertices);
		outlineGeometryArray_.setNormalRefFloat(normals);
		outlineGeometryArray_.setColorRefFloat(surfaceColorsF);

		// Coordinates, normals and colors are set as by-reference arrays, so the geometry uses
		// these new arrays directly.
		outlineGeometryArray_.setCoordinateIndices(0, indices);
		outlineGeometryArray_.setNormalIndices(0, normalIndices);
		outlineGeometryArray_.setColorIndices(0, colorIndices);
	}

	/**
	 * Creates the geometry
	 * 
	 * @param upperCoords
	 * @param lowerCoords
	 */
	private void createOutlineGeometry(float[] upperCoords, float[] lowerCoords) {
		/* Index count */
		int indexCount = 4 * upperCoords.length / 3;
		/* Vertex count */
		int vertexCount = 2 * upperCoords.length / 3;

		/* Create geometry and set capabilities */
		outlineGeometryArray_ = new IndexedQuadArray(vertexCount,
				IndexedTriangleArray.COORDINATES | IndexedTriangleArray.NORMALS
						| IndexedTriangleArray.COLOR_3 | IndexedTriangleArray.BY_REFERENCE,
				indexCount);

		// Index, count and by-reference data capabilities let updateOutlineGeometry rewrite this
		// array while it is live.
		outlineGeometryArray_.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ);
		outlineGeometryArray_.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_WRITE);

		outlineGeometryArray_.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_READ);
		outlineGeometryArray_.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_WRITE);

		outlineGeometryArray_.setCapability(IndexedGeometryArray.ALLOW_COLOR_INDEX_READ);
		outlineGeometryArray_.setCapability(IndexedGeometryArray.ALLOW_COLOR_INDEX_WRITE);

		outlineGeometryArray_.setCapability(IndexedGeometryArray.ALLOW_COUNT_READ);
		outlineGeometryArray_.setCapability(IndexedGeometryArray.ALLOW_COUNT_WRITE);

		outlineGeometryArray_.setCapability(IndexedGeometryArray.ALLOW_REF_DATA_READ);
		outlineGeometryArray_.setCapability(IndexedGeometryArray.ALLOW_REF_DATA_WRITE);

		// Fills the new array right away, so the shape never holds empty geometry.
		updateOutlineGeometry(upperCoords, lowerCoords);
	}

	/**
	 * Update the geometry of a planar shape
	 * 
	 * @param outlineCoordinates
	 * @param geometryArray
	 *            Existing geometry array or null to create a new one
	 * @return the updated (or created) geometry array
	 */
	private IndexedGeometryArray updatePlanarShapeGeometry(float[] outlineCoordinates,
			IndexedGeometryArray geometryArray) {
		// The outline is handed to the triangulator as one polygon with one contour made of all
		// its points; for 10 points, stripCounts is {10} and contourCounts is {1}.
		GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		gi.setCoordinates(outlineCoordinates);

		/* Prepare triangulator */
		int[] stripCountArray = new int[1];
		stripCountArray[0] = outlineCoordinates.length / 3;

		int[] countourCountArray = new int[1];
		countourCountArray[0] = stripCountArray.length;

		gi.setContourCounts(countourCountArray);
		gi.setStripCounts(stripCountArray);

		Triangulator triangulator = new Triangulator();
		// Triangulation replaces the polygon data in gi with triangles, and indexify then produces
		// a shared coordinate list plus indices, which are read below.
		triangulator.triangulate(gi);

		/* Indexify */
		gi.indexify();

		Point3f[] coordinates = gi.getCoordinates();
		int[] indices = gi.getCoordinateIndices();

		/* Calc. normals (one averaged normal for the whole plane) */
		Vector3f[] normals = new Vector3f[1];
		normals[0] = new Vector3f();
		// normalIndices and colorIndices stay all zero, so every triangle corner uses the one
		// averaged normal and the one color.
		int[] normalIndices = new int[indices.length];

		int counter = 0;
		for (int i = 0; i < indices.length / 3; i++) {
			Vector3f v1 = new Vector3f(coordinates[indices[3 * i + 0]]);
			Vector3f v2 = new Vector3f(coordinates[indices[3 * i + 1]]);
			Vector3f v3 = new Vector3f(coordinates[indices[3 * i + 2]]);

			Vector3f normal = SurgeryMath.getPlaneNormal(v1, v3, v2);

			// Triangles whose normal has a NaN component are left out of both the sum and the
			// count, so they do not affect the average.
			if (!Float.isNaN(normal.x) && !Float.isNaN(normal.y)
					&& !Float.isNaN(normal.z)) {
				normals[0].x += normal.x;
				normals[0].y += normal.y;
				normals[0].z += normal.z;
				counter++;
			}

		}
		// Divides the summed normal by the number of valid triangles to get the mean normal for
		// the whole cap.
		normals[0].x /= counter;
		normals[0].y /= counter;
		normals[0].z /= counter;

		/* Prepare color */
		Color3f[] colors = new Color3f[1];
		colors[0] = new Color3f(color_);

		int[] colorIndices = new int[indices.length];
		// A new array is sized from this first triangulation; later calls write into the same
		// array and rely on the counts fitting.
		if (geometryArray == null) {
			geometryArray = new IndexedTriangleArray(coordinates.length,
					IndexedTriangleArray.COORDINATES | IndexedTriangleArray.NORMALS
							| IndexedTriangleArray.COLOR_3,
					indices.length);

			geometryArray.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ);
			geometryArray.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_WRITE);
			geometryArray.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_READ);
			geometryArray.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_WRITE);

			geometryArray.setCapability(IndexedGeometryArray.ALLOW_COLOR_INDEX_READ);
			geometryArray.setCapability(IndexedGeometryArray.ALLOW_COLOR_INDEX_WRITE);
			geometryArray.setCapability(IndexedGeometryArray.ALLOW_COUNT_READ);
			geometryArray.setCapability(IndexedGeometryArray.ALLOW_COUNT_WRITE);

			geometryArray.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_READ);
			geometryArray.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_WRITE);

			geometryArray.setCapability(IndexedGeometryArray.ALLOW_COLOR_READ);
			geometryArray.setCapability(IndexedGeometryArray.ALLOW_COLOR_WRITE);

			geometryArray.setCapability(IndexedGeometryArray.ALLOW_NORMAL_READ);
			geometryArray.setCapability(IndexedGeometryArray.ALLOW_NORMAL_WRITE);
		}
		// The valid index count follows the current triangulation, so a cap with fewer triangles
		// than before draws only the new ones.
		geometryArray.setValidIndexCount(indices.length);
		geometryArray.setCoordinateIndices(0, indices);
		geometryArray.setColorIndices(0, colorIndices);
		geometryArray.setNormalIndices(0, normalIndices);

		// Unlike the outline band, these arrays are copied into the geometry, not referenced.
		geometryArray.setCoordinates(0, coordinates);
		geometryArray.setColors(0, colors);
		geometryArray.setNormals(0, normals);
		return geometryArray;
	}

	/**
	 * Create appearance
	 * 
	 * @return the semi-transparent splint appearance
	 */
	private Appearance getAppearance() {
		/** Material **/
		// Set color
		Color color = color_;
		// The material comes from SurgeryFittingDialog; only transparency is added here.
		Appearance ap = SurgeryFittingDialog.createAppearance(color);
		// Enable transparency
		TransparencyAttributes transparencyAttributes = new TransparencyAttributes();
		transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		transparencyAttributes.setTransparencyMode(TransparencyAttributes.NICEST);
		// A fixed transparency of 0.5 shows the splint half see-through; ALLOW_VALUE_WRITE lets
		// the value be changed once the appearance is live.
		transparencyAttributes.setTransparency(0.5F);
		ap.setTransparencyAttributes(transparencyAttributes);
		return ap;
	}

	/**
	 * Builds a standalone shape from the preview arrays; it is returned to the caller and not
	 * added to this group.
	 */
	public Shape3D createSplintPreviewShape() {
		/** Geometry **/
		IndexedGeometryArray splintGeometryArray = createSplintPreviewGeometry();
		/** Return null if splint geometry is not available **/
		if (splintGeometryArray == null) {
			return null;
		}

		/** Appearance **/
		Appearance appearance = getAppearance();

		/** Shape3D **/
		Shape3D shape = new Shape3D(splintGeometryArray);

		/** Capabilities **/
		/* Capability: Appearance */
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

		/* Capability: Geometry */
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

		/* Capability: Appearance override */
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);

		shape.setAppearance(appearance);
		return shape;
	}

	private IndexedTriangleArray createSplintPreviewGeometry() {
		// Both vertices and indices must be set first; otherwise no preview is built and the
		// caller gets null.
		if ((splintIndices_ == null) || (splintVertices_ == null)) {
			return null;
		}

		// BY_REFERENCE makes the array use splintVertices_ and the generated normal and color
		// arrays directly, so later edits to those arrays change the preview.
		IndexedTriangleArray geometryArray = new IndexedTriangleArray(
				splintVertices_.length / 3,
				IndexedTriangleArray.COORDINATES | IndexedTriangleArray.NORMALS
						| IndexedTriangleArray.COLOR_3 | IndexedTriangleArray.BY_REFERENCE
						| IndexedTriangleArray.TEXTURE_COORDINATE_2,
				splintIndices_.length);

		geometryArray.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ);
		geometryArray.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_WRITE);
		geometryArray.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_READ);
		geometryArray.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_WRITE);

		geometryArray.setCapability(IndexedGeometryArray.ALLOW_COLOR_INDEX_READ);
		geometryArray.setCapability(IndexedGeometryArray.ALLOW_COLOR_INDEX_WRITE);
		geometryArray.setCapability(IndexedGeometryArray.ALLOW_TEXCOORD_INDEX_READ);
		geometryArray.setCapability(IndexedGeometryArray.ALLOW_TEXCOORD_INDEX_WRITE);

		geometryArray.setCapability(IndexedGeometryArray.ALLOW_COUNT_READ);
		geometryArray.setCapability(IndexedGeometryArray.ALLOW_COUNT_WRITE);

		geometryArray.setCapability(IndexedGeometryArray.ALLOW_REF_DATA_READ);
		geometryArray.setCapability(IndexedGeometryArray.ALLOW_REF_DATA_WRITE);

		geometryArray.setValidIndexCount(splintIndices_.length);
		// All-zero color indices, sized to the index count, point every corner at the single color
		// triple below.
		splintColorIndices_ = new int[splintIndices_.length];

		Color3f splintColor = new Color3f(color_);
		splintColors_ = new float[] { splintColor.x, splintColor.y, splintColor.z };
		// Normals are generated from the mesh and then indexed with splintIndices_ itself, so the
		// result must have one normal per vertex.
		splintNormals_ = RxNormalGenerator.createNormals(splintIndices_,
				splintVertices_);

		geometryArray.setCoordRefFloat(splintVertices_);
		geometryArray.setColorRefFloat(splintColors_);
		geometryArray.setNormalRefFloat(splintNormals_);

		geometryArray.setCoordinateIndices(0, splintIndices_);
		geometryArray.setColorIndices(0, splintColorIndices_);
		geometryArray.setNormalIndices(0, splintIndices_);
		return geometryArray;
	}

	/**
	 * Creates the TransformGroup containing the cylinder for a hole
	 * 
	 * @param color
	 *            [Color] of the cylinder
	 * @return
	 */
	protected TransformGroup createCylinderBranchGroup(Color color) {
		// Every hole uses the same cylinder: radius 1.5 and height 20, along its local axis, with
		// the transform from addHole setting its pose.
		Cylinder cylinder = new Cylinder(1.5F, 20F);

		// Create appearance
		Color3f color3f = new Color3f(color);
		Appearance cylinderAppearance = ControlledShape3D.createAppearance(color3f.x,
				color3f.y, color3f.z);

		// Appearance capabilities on each part let updateHoleCylinderColor replace the appearance
		// after the cylinder is live.
		cylinder.getShape(0).setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		cylinder.getShape(0).setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		cylinder.getShape(0).setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		cylinder.getShape(0).setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		cylinder.getShape(0).setAppearance(cylinderAppearance);

		cylinder.getShape(1).setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		cylinder.getShape(1).setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		cylinder.getShape(1).setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		cylinder.getShape(1).setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		cylinder.getShape(1).setAppearance(cylinderAppearance);

		cylinder.getShape(2).setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		cylinder.getShape(2).setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		cylinder.getShape(2).setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		cylinder.getShape(2).setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		cylinder.getShape(2).setAppearance(cylinderAppearance);

		// ALLOW_TRANSFORM_WRITE is what lets updateHoles move the cylinder in a live scene.
		TransformGroup pointTransformGroup = new TransformGroup();
		pointTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		pointTransformGroup.addChild(cylinder);

		return pointTransformGroup;
	}

	/**
	 * Create sphere branch group
	 * 
	 * @param transformation
	 * @param color
	 * @return
	 */
	protected BranchGroup createSphereBranchGroup(Matrix4d transformation, Color color) {
		// Sphere of radius 2 with its own appearance, placed by the given matrix and wrapped in a
		// detachable BranchGroup.
		Sphere sphere = new Sphere(2F);

		// Create appearance
		Color3f color3f = new Color3f(color);
		Appearance cylinderAppearance = ControlledShape3D.createAppearance(color3f.x,
				color3f.y, color3f.z);

		sphere.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		sphere.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		sphere.setAppearance(cylinderAppearance);

		// The pose is fixed here at creation; ALLOW_TRANSFORM_WRITE still lets callers move it
		// later.
		Transform3D t = new Transform3D(transformation);

		TransformGroup pointTransformGroup = new TransformGroup();
		pointTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		pointTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		pointTransformGroup.setTransform(t);
		pointTransformGroup.addChild(sphere);

		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(pointTransformGroup);

		return bg;
	}

	/**
	 * Update the line array
	 * 
	 * @param coordsUpper
	 * @param coordsLower
	 */
	public void updateLineArrays(float[] coordsUpper, float[] coordsLower) {
		lineArrayUpper_.setCoordRefFloat(coordsUpper);
		lineArrayLower_.setCoordRefFloat(coordsLower);
	}

	/**
	 * @return the BranchGroup containing the control points
	 */
	public BranchGroup getPointBranchGroup() {
		return pointBg_;
	}

	/**
	 * Update the control points
	 * 
	 * @param controls
	 */
	public void updateControlPoints(HashMap<Integer, SplintControlPoint> controls) {
		// Non-editable splints never create the control point group, so getPointBranchGroup
		// returns null for them.
		if (isEditable_) {
			/** Create point branch group if necessary **/
			if (pointBg_ == null) {
				pointBg_ = new BranchGroup();
				pointBg_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
				pointBg_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
				pointBg_.setCapability(BranchGroup.ALLOW_DETACH);
				pointBg_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

				addChild(pointBg_);
			}
			// The group is rebuilt on every call: all old points are removed, then the current
			// defined ones are added.
			pointBg_.removeAllChildren();

			if (controls != null) {
				for (Integer key : controls.keySet()) {
					SplintControlPoint p = controls.get(key);
					// Points that are not defined are skipped, so only placed control points show
					// up.
					if (p.isDefined()) {
						pointBg_.addChild(p);
					}
				}
			}
		}
	}
}
