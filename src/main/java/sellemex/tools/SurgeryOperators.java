/*
 * Provides the plane geometry, segment cutting and joining, and database clean-up used when bone
 * segments are split or merged during surgery planning. Points are tested against planes in two
 * forms: a normal and a point, or the coefficients a, b, c, d of a plane equation. Those tests
 * decide which voxels and which surface-model triangles go to each of two new child segments.
 * Joining works the other way round: the voxels of child segments are copied into one enlarged
 * parent volume, and their models are collected into joined overlays. The class keeps no state of
 * its own; every method works on the segment tree, overlays, tree handler or imaging proxy it is
 * given, and results come back through those objects, returned lists, or booleans. The recursive
 * delete and inactivate methods always handle sub segments before the segment itself.
 */
package sellemex.tools;

import java.awt.Color;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.surgery.ITreeTransferHandler;
import sellemex.surgery.SegmentAnnex;
import sellemex.surgery.SurgeryConstants;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;
import sellemex.melmetra.ImageGroupElem;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.SurfaceOverlay;

import solmetra.tools.PermissionTokenTool;
import solmetra.types.CPerson;
import solmetra.types.CUser;

/**
 * Only static helpers and the nested plane types are declared here; nothing is cached between
 * calls, so the methods can be called in any order except where a method notes a precondition.
 */
public abstract class SurgeryOperators {
	/**
	 * A plane given by a normal and one point on it, used by isPointInsideConvexPolyhedron. The
	 * constructor stores the given vectors themselves, not copies, so if the caller later changes
	 * those vectors the plane moves too.
	 */
	public static class Plane3D {
		public Vector3d normal_;
		public Vector3d pointOnPlane_;

		public Plane3D(Vector3d normal, Vector3d pointOnPlane) {
			normal_ = normal;
			pointOnPlane_ = pointOnPlane;
		}

		public Vector3d getNormal() {
			return normal_;
		}

		public Vector3d getPointOnPlane() {
			return pointOnPlane_;
		}
	}

	/**
	 * A plane in the form a*x + b*y + c*z + d = 0 with a chosen side, used by
	 * isPointOnSelectedSideOfPlanes. The coefficients need not be normalised, because
	 * getPointDistanceToPlane divides by the normal length.
	 */
	public static class ParametricPlane {
		public double a_ = 0.0;
		public double b_ = 0.0;
		public double c_ = 0.0;
		public double d_ = 0.0;
		/**
		 * Starts at 0, but getSelectedSide yields only 1 or -1 for a finite distance, so a plane
		 * whose side is never set rejects every such point.
		 */
		public int selectedSide_ = 0;

		public ParametricPlane(double a, double b, double c, double d) {
			a_ = a;
			b_ = b;
			c_ = c;
			d_ = d;
		}
	}

	// return the by-norm multiplied distance or zero if the point is exactly on
	// the plane.
	public static double getPointDistanceToPlane(Vector3d normal, Vector3d pointOnPlane, Vector3d point) {
		// The offset from the plane point is projected on the normal. For example, normal (0,0,2),
		// plane point (0,0,1) and point (0,0,4) give 2*3 = 6, which is the true distance 3 scaled
		// by the normal length 2.
		Vector3d p = new Vector3d(point);
		p.sub(pointOnPlane);
		return normal.dot(p);
	}

	// get true if the given point is on or behind every plane (opposite to the
	// normals). For a convex polyhedron this means the point is inside the volume.
	public static boolean isPointInsideConvexPolyhedron(ArrayList<Plane3D> planes, Vector3d point) {
		// A zero distance does not reject the point, so points lying on a face count as inside. An
		// empty plane list accepts every point.
		for (Plane3D plane : planes) {
			if (getPointDistanceToPlane(plane.getNormal(), plane.getPointOnPlane(), point) > 0)
				return false;
		}
		return true;
	}

	/**
	 * The normal (a,b,c) is the cross product (B-A) x (C-A), so swapping two points flips which
	 * side is positive. For example, A(0,0,0), B(1,0,0), C(0,1,0) give a=0, b=0, c=1, d=0, the
	 * plane z=0 with +z as the positive side. Collinear points give a zero normal.
	 */
	public static ParametricPlane getParametricPlane(Point3d p1, Point3d p2, Point3d p3) {
		// get the plane from the points.
		Vector3d A = new Vector3d(p1.x, p1.y, p1.z);
		Vector3d B = new Vector3d(p2.x, p2.y, p2.z);
		Vector3d C = new Vector3d(p3.x, p3.y, p3.z);

		double a = (B.y - A.y) * (C.z - A.z) - (C.y - A.y) * (B.z - A.z);
		double b = (B.z - A.z) * (C.x - A.x) - (C.z - A.z) * (B.x - A.x);
		double c = (B.x - A.x) * (C.y - A.y) - (C.x - A.x) * (B.y - A.y);
		// d is chosen so that point A satisfies the equation exactly; B and C satisfy it too,
		// since the normal is perpendicular to both edges.
		double d = -(a * A.x + b * A.y + c * A.z);
		ParametricPlane plane = new ParametricPlane(a, b, c, d);
		return plane;
	}

	public static ParametricPlane getParametricPlane(Vector3d N, Point3d p) {
		// get the plane from point and normal vector.
		// N=[a b c] is plane normal vector, p=[x0 y0 z0] is any point on the plane.
		double a = N.x, b = N.y, c = N.z;
		// For example, N=(0,0,2) and p=(1,1,3) give d=-6, that is 2z-6=0, the plane z=3. N is not
		// normalised here.
		double d = -(N.x * p.x + N.y * p.y + N.z * p.z);
		ParametricPlane plane = new ParametricPlane(a, b, c, d);
		return plane;
	}

	// get signed point distance to plane, zero if the point is exactly on the plane.
	public static double getPointDistanceToPlane(ParametricPlane plane, double x, double y, double z) {
		// Dividing by the normal length turns the plane-equation value into a signed Euclidean
		// distance. For the plane 2z-6=0, the point (0,0,5) gives (10-6)/2 = 2. A zero normal
		// makes the divisor zero, so the result is NaN or infinite.
		return (plane.a_ * x + plane.b_ * y + plane.c_ * z + plane.d_)
				/ Math.sqrt(plane.a_ * plane.a_ + plane.b_ * plane.b_ + plane.c_ * plane.c_);
	}

	/**
	 * Maps the signed distance to 1 or -1. A point exactly on the plane counts as side 1. A NaN
	 * distance matches neither test and leaves 0.
	 */
	public static int getSelectedSide(ParametricPlane plane, double x, double y, double z) {
		int side = 0;
		double D = getPointDistanceToPlane(plane, x, y, z);
		// either zero or positive dist can be selected
		if (D >= 0.0)
			side = 1;
		// negative distance can be selected
		if (D < 0.0)
			side = -1;
		return side;
	}

	/**
	 * Every plane must report its stored selectedSide_ for the point to pass. The loop stops at
	 * the first mismatch, and an empty list returns true.
	 */
	public static boolean isPointOnSelectedSideOfPlanes(ArrayList<ParametricPlane> planes, double x, double y, double z) {
		boolean inside = true;
		for (ParametricPlane plane : planes) {
			int side = getSelectedSide(plane, x, y, z);
			if (side != plane.selectedSide_) {
				inside = false;
				break;
			}
		}
		return inside;
	}

	// splits the voxels of the segment into data_a and data_b according to the
	// given planes. "seedpoint" is one point inside the original segment.
	public static boolean getVoxelsLimitedByPlanes(CBoneSegment segment, ArrayList<ParametricPlane> planes, short[][] data_a,
			short[][] data_b, int x_seedpoint, int y_seedpoint, int z_seedpoint) {
		// The whole split is done by ThreadedVolumeSplitter, which receives both target arrays and
		// the seed voxel. This method only adds timing around it and passes on the splitter's
		// verdict.
		long startTime = System.currentTimeMillis();
		ThreadedVolumeSplitter splitter = new ThreadedVolumeSplitter(segment, planes, data_a, data_b, x_seedpoint,
				y_seedpoint, z_seedpoint);
		boolean validVolumeSplit = splitter.split();
		long endTime = System.currentTimeMillis();
		long duration = endTime - startTime;
		RxLogWriter.LOG.debug("DEBUG: SurgeryOperators.getVoxelsLimitedByPlanes() duration: " + duration + "ms");
		return validVolumeSplit;
	}

	/**
	 * Same as the seeded overload, but it takes normal-and-point planes and no seed point; the
	 * splitter's result is returned unchanged.
	 */
	public static boolean getVoxelsLimitedByPlanes(CBoneSegment segment, ArrayList<Plane3D> planes, short[][] data_a,
			short[][] data_b) {
		long startTime = System.currentTimeMillis();
		ThreadedVolumeSplitter splitter = new ThreadedVolumeSplitter(segment, planes, data_a, data_b);
		boolean validVolumeSplit = splitter.split();
		long endTime = System.currentTimeMillis();
		long duration = endTime - startTime;
		RxLogWriter.LOG.debug("DEBUG: SurgeryOperators.getVoxelsLimitedByPlanes() duration: " + duration + "ms");
		return validVolumeSplit;
	}

	// Cuts 3D surfaceoverlay according to planes. -Add cut parts of the object to the new segments 
	public static boolean cutCSurfaceOverlayToNewSegments(CBoneSegment s, CSurfaceOverlay cso, CBoneSegment segmentA,
			CBoneSegment segmentB) {
		// Stays null unless the source overlay has a matrix in slot 1; in that case it becomes an
		// identity matrix for the new overlays.
		Matrix4d fitting_matrix = null;
		// The source movement is applied to every triangle below; afterwards this variable is
		// reused for the identity matrix given to the results.
		Matrix4d movement_matrix = cso.getMovementMatrix();
		// Root z size and pixel size go to addPointsToVerticesArray, which flips z against the
		// size and scales to millimetres.
		int zSize 	= s.getRootSizeZ();
		double pixelSize = s.getPixelSizeMM();
		Float zSize_f = new Float(zSize);
		Float pixelSize_f = new Float(pixelSize);
		boolean newModelsCreated = false;
		// These planes are compared with voxel coordinates, because each vertex is converted to
		// voxel space before the test.
		ArrayList<Plane3D> planesOnSpace = s.getPlanesOnSpace();
		
		// Vertex k occupies vertices[3k], [3k+1] and [3k+2]. The loop below reads three indices
		// per triangle, so the index count is expected to be a multiple of three.
		float[] vertices = cso.getVerticesF(); 		//Vertices and indeces affected by fitting matrix
		ArrayList<Point3f> verts_a = new ArrayList<Point3f>(); // Add points to the segment if a point is inside the planes
		ArrayList<Point3f> verts_b = new ArrayList<Point3f>(); // Add points to the segment if no point is inside the planes 
		int[] indices = cso.getAllIndices();

		if (vertices != null && vertices.length != 0 && indices != null && indices.length != 0) {
			for (int i = 0; i < indices.length; i = i + 3) {
				int i1 = indices[i];
				int i2 = indices[i + 1];
				int i3 = indices[i + 2];

				Point3d p1 = new Point3d(vertices[3 * i1], vertices[3 * i1 + 1], vertices[3 * i1 + 2]);
				Point3d p2 = new Point3d(vertices[3 * i2], vertices[3 * i2 + 1], vertices[3 * i2 + 2]);
				Point3d p3 = new Point3d(vertices[3 * i3], vertices[3 * i3 + 1], vertices[3 * i3 + 2]);

				// apply the movement matrix to the triangle points.
				if (movement_matrix != null) {
					// Transforming in place is harmless here because each Point3d was just built
					// from the flat array.
					movement_matrix.transform(p1);
					movement_matrix.transform(p2);
					movement_matrix.transform(p3);
				}
				// convert world points to voxel points of the segment.
				p1 = s.getWorldPointAsVoxelPoint(p1);
				p2 = s.getWorldPointAsVoxelPoint(p2);
				p3 = s.getWorldPointAsVoxelPoint(p3);

				boolean select1 = true, select2 = true, select3 = true;
				select1 = isPointInsideConvexPolyhedron(planesOnSpace, new Vector3d(p1.x, p1.y, p1.z));
				select2 = isPointInsideConvexPolyhedron(planesOnSpace, new Vector3d(p2.x, p2.y, p2.z));
				select3 = isPointInsideConvexPolyhedron(planesOnSpace, new Vector3d(p3.x, p3.y, p3.z));

				// a triangle goes to "B" only if none of its vertices is inside the polyhedron.
				if (!select1 && !select2 && !select3) {
					try {
						// A failure on one triangle is logged and only that triangle is dropped;
						// the loop goes on with the next one.
						addPointsToVerticesArray(zSize_f, pixelSize_f, verts_b, p1, p2, p3);
					} catch (Exception e) {
						RxLogWriter.LOG.debug("Failed to add point to obj B: " + e.getMessage());
					}
				} 
				else  {
				    try {
					addPointsToVerticesArray(zSize_f, pixelSize_f, verts_a, p1, p2, p3);
				    } catch (Exception e) {
				    	RxLogWriter.LOG.debug("Failed to add point to obj A: " + e.getMessage());
				    }

				}
			}
			RxLogWriter.LOG.error("verts_a: " + verts_a.size() + " verts_b: " + verts_b.size());
			// Results get identity matrices in slots 1 and 2 wherever the source had a matrix,
			// since the movement has already been applied to the new vertex coordinates above.
			if (cso.getMatrix(1) != null) {
				fitting_matrix = new Matrix4d();
				fitting_matrix.setIdentity();
			}
			if (cso.getMovementMatrix() != null) {
				movement_matrix = new Matrix4d();
				movement_matrix.setIdentity();
			}
			
			// Reports true when either side received at least one triangle, even if the other side
			// stays empty and gets no overlay.
			if (!verts_a.isEmpty() || !verts_b.isEmpty()) {
				newModelsCreated = true;
			}

			// New CSurfaceOverlays are created and added to new segments
			if (!verts_a.isEmpty()) {
				// The list holds three unshared points per triangle; generateNewCSurfaceOverlay
				// builds indices, normals and colours from it.
				Point3f[] vertices3d_a = verts_a.toArray(new Point3f[0]);
				verts_a = new ArrayList<Point3f>();
				RxLogWriter.LOG.debug("vertices3d_a: " + vertices3d_a.length);
				// generate CSurfaceOverlay.
				Color c = SurgeryConstants.SegmentColorMap.get(segmentA.getType());
				c = addNerveColor(cso, c);
				CSurfaceOverlay cso_a = generateNewCSurfaceOverlay(cso, vertices3d_a, c);
				// set fitting and movement matrices.
				if (fitting_matrix != null) {
					cso_a.setMatrix(fitting_matrix, 1);
				}
				if (movement_matrix != null) {
					cso_a.setMatrix(movement_matrix, 2);
				}
				segmentA.addSurfaceOverlay(cso_a);
			}

			// Mirrors the A branch for triangles that lie fully outside the polyhedron, using
			// segment B's type colour.
			if (!verts_b.isEmpty()) {
				Point3f[] vertices3d_b = verts_b.toArray(new Point3f[0]);
				verts_b = new ArrayList<Point3f>();
				RxLogWriter.LOG.debug("vertices3d_b: " + vertices3d_b.length);

				// generate CSurfaceOverlay.
				Color c = SurgeryConstants.SegmentColorMap.get(segmentB.getType());
				c = addNerveColor(cso, c);
				CSurfaceOverlay cso_b = generateNewCSurfaceOverlay(cso, vertices3d_b, c);
				// set fitting and movement matrices.
				if (fitting_matrix != null) {
					cso_b.setMatrix(fitting_matrix, 1);
				}
				if (movement_matrix != null) {
					cso_b.setMatrix(movement_matrix, 2);
				}
				segmentB.addSurfaceOverlay(cso_b);
			}
		} else {
			RxLogWriter.LOG.error("SurgeryOperators.cutCSurfaceOverlay: vertices: "
					+ (vertices == null ? "null" : vertices.length) + ", indices: "
					+ (indices == null ? "null" : indices.length));
		}
		return newModelsCreated;
	}
	
	// Nerve models keep their own color, or red if they have none
	public static Color addNerveColor(CSurfaceOverlay cso, Color c) {
		// Only nerve overlays change the colour; for any other overlay the colour c passed in is
		// returned as it came.
		if (cso.isNerve()) {
			if (cso.getColor() != null) {
				c = cso.getColor();
			} else {
				c = Color.RED;
			}
		}	
   	 return c;
	}

	// Copies 3D surfaceoverlay to a new segment
	public static boolean copyCSurfaceOverlayToNewSegment (CBoneSegment s, CSurfaceOverlay cso, CBoneSegment segmentA) {
		// Follows the same transform, voxel conversion and rebuild steps as
		// cutCSurfaceOverlayToNewSegments, but with no plane test: every triangle goes to
		// segmentA. It returns true only when an overlay was actually added.
		Matrix4d fitting_matrix = null;
		Matrix4d movement_matrix = cso.getMovementMatrix();
		int zSize 	= s.getRootSizeZ();
		double pixelSize = s.getPixelSizeMM();
		Float zSize_f = new Float(zSize);
		Float pixelSize_f = new Float(pixelSize);
		//Vertices and indeces affected by fitting matrix
		float[] vertices = cso.getVerticesF(); 		
		ArrayList<Point3f> verts_a = new ArrayList<Point3f>();

		int[] indices = cso.getAllIndices();
		
		if (vertices != null && vertices.length != 0 && indices != null && indices.length != 0) {
			for (int i = 0; i < indices.length; i = i + 3) {
				int i1 = indices[i];
				int i2 = indices[i + 1];
				int i3 = indices[i + 2];

				Point3d p1 = new Point3d(vertices[3 * i1], vertices[3 * i1 + 1], vertices[3 * i1 + 2]);
				Point3d p2 = new Point3d(vertices[3 * i2], vertices[3 * i2 + 1], vertices[3 * i2 + 2]);
				Point3d p3 = new Point3d(vertices[3 * i3], vertices[3 * i3 + 1], vertices[3 * i3 + 2]);

				// apply the movement matrix to the triangle points.
				if (movement_matrix != null) {
					movement_matrix.transform(p1);
					movement_matrix.transform(p2);
					movement_matrix.transform(p3);
				}
				// convert world points to voxel points of the segment.
				p1 = s.getWorldPointAsVoxelPoint(p1);
				p2 = s.getWorldPointAsVoxelPoint(p2);
				p3 = s.getWorldPointAsVoxelPoint(p3);
				
			    try {
					addPointsToVerticesArray(zSize_f, pixelSize_f, verts_a, p1, p2, p3);
				    } catch (Exception e) {
				    	RxLogWriter.LOG.debug("Failed to add point to obj A: " + e.getMessage());
				    }
			}
			RxLogWriter.LOG.error("verts_a: " + verts_a.size());
			// As in the cut, the new overlay gets identity matrices because the movement is
			// already part of the rebuilt vertices.
			if (cso.getMatrix(1) != null) {
				fitting_matrix = new Matrix4d();
				fitting_matrix.setIdentity();
			}
			if (cso.getMovementMatrix() != null) {
				movement_matrix = new Matrix4d();
				movement_matrix.setIdentity();
			}
			// New CSurfaceOverlays are created and added to new segments
			if (!verts_a.isEmpty()) {
				Point3f[] vertices3d_a = verts_a.toArray(new Point3f[0]);
				verts_a = new ArrayList<Point3f>();
				RxLogWriter.LOG.debug("vertices3d_a: " + vertices3d_a.length);
				// generate CSurfaceOverlay.
				Color c = SurgeryConstants.SegmentColorMap.get(segmentA.getType());
				c = addNerveColor(cso, c);
				CSurfaceOverlay cso_a = generateNewCSurfaceOverlay(cso, vertices3d_a, c);
				// set fitting and movement matrices.
				if (fitting_matrix != null) {
					cso_a.setMatrix(fitting_matrix, 1);
				}
				if (movement_matrix != null) {
					cso_a.setMatrix(movement_matrix, 2);
				}
				segmentA.addSurfaceOverlay(cso_a);
				// The early return is the only success path; empty input, or a model whose
				// triangles all failed, falls through to false.
				return true;
			}
		} else {
			RxLogWriter.LOG.error("SurgeryOperators.cutCSurfaceOverlay: vertices: "
					+ (vertices == null ? "null" : vertices.length) + ", indices: "
					+ (indices == null ? "null" : indices.length));
		}
		return false;
		
	}
	
	/* Add the triangle points to the segment model 'verts'. The z coordinate is flipped
	 * against the root z size and the voxel coordinates are scaled by the pixel size.*/

	public static void addPointsToVerticesArray(Float zSize_f, Float pixelSize_f, ArrayList<Point3f> verts, Point3d p1,
			Point3d p2, Point3d p3) {
		// Narrowing to float happens before the flip and scaling, so all later arithmetic is in
		// float precision.
		Point3f point1 = new Point3f((float) p1.x, (float) p1.y, (float) p1.z);
		Point3f point2 = new Point3f((float) p2.x, (float) p2.y, (float) p2.z);
		Point3f point3 = new Point3f((float) p3.x, (float) p3.y, (float) p3.z);
		
		// The Float is unboxed for the comparison, so a zero root z size skips the flip. For
		// example, zSize 100, voxel z 30 and pixel size 0.2 give (100-30)*0.2 = 14.
		if (zSize_f != 0) { 	//Flip z coordinate
		point1.z = zSize_f - point1.z;
		point2.z = zSize_f - point2.z;
		point3.z = zSize_f - point3.z;
		}
		//Scale coordinates by the pixel size
		point1.x *= pixelSize_f;
		point1.y *= pixelSize_f;
		point1.z *= pixelSize_f;
		
		point2.x *= pixelSize_f;
		point2.y *= pixelSize_f;
		point2.z *= pixelSize_f;
		
		point3.x *= pixelSize_f;
		point3.y *= pixelSize_f;
		point3.z *= pixelSize_f;

		// The three points are appended in their original order, which keeps the triangle's
		// winding for the later geometry build.
		verts.add(point1);
		verts.add(point2);
		verts.add(point3);
	}

	/**
	 * Concatenates several overlays into one. The first pass sums vertex and index counts to size
	 * the arrays; the second copies each model in at the running offsets; the vertices are then
	 * flattened to x,y,z floats. Returns null for a null or empty list.
	 */
	public static CSurfaceOverlay buildSurfaceOverlayFromModels(List<CSurfaceOverlay> models) {
		CSurfaceOverlay newOverlay = null;
		SurfaceOverlay newOverlayInfo = null;
		if (models != null && models.size() != 0) {
			int vCount = 0;
			int iCount = 0;
			for (CSurfaceOverlay model : models) {
				// getVerticesAsPoint3f is read again in the copy loop, so it must return the same
				// length on each call, or the arrays sized here will not match.
				vCount += model.getVerticesAsPoint3f().length;
				iCount += model.getAllIndices().length;
			}
			Point3f[] vertices = new Point3f[vCount];
			int[] indices = new int[iCount];
			// indices of every model after the first are rebased to the model's
			// first vertex position in the combined vertex array.
			int idxV = 0, idxI = 0;
			// For example, if the first model has 4 vertices, index 0 of the second model is
			// written as 4, and its index 2 as 6.
			for (CSurfaceOverlay model : models) {
				writeTrianglesToArray(model.getVerticesAsPoint3f(), model.getAllIndices(), vertices, indices, idxV, idxI,
						idxV > 0);
				idxV += model.getVerticesAsPoint3f().length;
				idxI += model.getAllIndices().length;
			}
			// The flat layout puts vertex i at 3i, 3i+1 and 3i+2, the form
			// createCSurfaceOverlayFrom receives here.
			float[] fVertices = new float[vertices.length * 3];
			for (int i = 0; i < vertices.length; i++) {
				fVertices[i * 3 + 0] = vertices[i].x;
				fVertices[i * 3 + 1] = vertices[i].y;
				fVertices[i * 3 + 2] = vertices[i].z;
			}
			// use the first model's data which is all set apart from the actual indices and
			// vertices.
			newOverlayInfo = models.get(0).getSurfaceOverlay();
			newOverlayInfo.setImageID(0);
			newOverlayInfo.setHistoryID(0);
			newOverlayInfo.setUpdatedDate(0);
			newOverlayInfo.setUpdatedTime(0);
			newOverlayInfo.setOriginalFile(null);
			newOverlayInfo.setIndicesFile(null);
			newOverlayInfo.setNormalsFile(null);
			newOverlayInfo.setTextureFile(null);
			newOverlayInfo.setVertexColorsFile(null);
			newOverlayInfo.setVerticesFile(null);
			newOverlay = RxVersionConverter.createCSurfaceOverlayFrom(newOverlayInfo, fVertices, indices, null, null,
					null, null);
			newOverlay.setBelongsToRoot(false); // not a root segment
			// Nerve overlays keep the id they inherit; every other overlay gets a fresh one from
			// getNewId.
			if (!newOverlay.isNerve()) {
				newOverlay.setId(getNewId());
			}
		}
		return newOverlay;
	}

	/**
	 * Copies one model's vertices and indices into the shared arrays at the given offsets. When
	 * asked, it adds the vertex offset to each copied index so the indices point at this model's
	 * vertices. The caller must size the targets; an overflow throws from System.arraycopy.
	 */
	private static void writeTrianglesToArray(Point3f[] vertices, int[] indices, Point3f[] toVertices, int[] toIndices,
			int toVertexPos, int toIndexPos, boolean rebaseIndices) {
		int verts = vertices.length;
		int inds = indices.length;

		System.arraycopy(vertices, 0, toVertices, toVertexPos, verts);
		System.arraycopy(indices, 0, toIndices, toIndexPos, inds);
		if (rebaseIndices) {
			// rebase indice values according to the added triangle's first vertex index
			// position.
			for (int i = 0; i < inds; i++) {
				toIndices[i + toIndexPos] += toVertexPos;
			}
		}
	}

	/**
	 * Builds a new overlay from unindexed triangle points. Settings are copied from cso when
	 * given, or left at their defaults otherwise. Ids, dates and file references are cleared, and
	 * STLObjectJ3D derives indices, vertices, normals and surface colours from the points.
	 */
	public static CSurfaceOverlay generateNewCSurfaceOverlay(CSurfaceOverlay cso, Point3f[] vertsArray, Color c) {
		SurfaceOverlay newSO = new SurfaceOverlay();
		if (cso != null) {
			newSO = new SurfaceOverlay(cso.getSurfaceOverlay());
		}
		CSurfaceOverlay newCSurfaceOverlay = null;

		newSO.setImageID(0);
		newSO.setHistoryID(0);
		newSO.setUpdatedDate(0);
		newSO.setUpdatedTime(0);
		newSO.setOriginalFile(null);
		newSO.setIndicesFile(null);
		newSO.setNormalsFile(null);
		newSO.setTextureFile(null);
		newSO.setVertexColorsFile(null);
		newSO.setVerticesFile(null);
		newCSurfaceOverlay = new CSurfaceOverlay(newSO);
		newCSurfaceOverlay.setColor(c);
		// Only non-nerve overlays get a new id, matching buildSurfaceOverlayFromModels.
		if (!newCSurfaceOverlay.isNerve()) {
			newCSurfaceOverlay.setId(getNewId());
		}
		final byte[] bytes = null; // original file
		// The geometry object is given the colour stored in the copied settings, while the overlay
		// itself was given c above, so the two can differ.
		STLObjectJ3D stlo = new STLObjectJ3D(bytes, new Color(newSO.getColor()));
		stlo.setColor(new Color(newSO.getColor()));

		// vertsArray is read as consecutive point triples, the layout addPointsToVerticesArray and
		// generateSTL produce.
		stlo.createGeometry(vertsArray);
		newCSurfaceOverlay.setAllIndices(stlo.getIndices());
		newCSurfaceOverlay.setVerticesF(stlo.getVerticesF());
		newCSurfaceOverlay.setNormalsF(stlo.getNormalsF());
		newCSurfaceOverlay.setSurfaceColorsF(stlo.getSurfaceColorsF());
		stlo = null;
		newCSurfaceOverlay.setBelongsToRoot(false); // not a root segment

		return newCSurfaceOverlay;
	}

	/**
	 * The id is the low 32 bits of System.nanoTime() cast to int, so it depends on timing rather
	 * than a counter. A negative cast is flipped to its magnitude.
	 */
	public static int getNewId() {
		int id = (int) System.nanoTime();
		if (id < 0) {
			id *= -1; // we don't want negative IDs
		}
		return id;
	}

	/**
	 * Builds two children of s from the two voxel arrays, each at the parent's full size. Only if
	 * both parts are valid are they attached and returned, with the parent hidden. Otherwise the
	 * result list is empty and the new segments are dropped. The planes of s are reset in both
	 * outcomes.
	 */
	public static ArrayList<CBoneSegment> cutBone(CBoneSegment s, short[][] data_a, short[][] data_b, boolean cutModel) {
		ArrayList<CBoneSegment> resultSegments = new ArrayList<CBoneSegment>();

		// generate two new segments "a" and "b" and link them to the parent "s".

		CBoneSegment a = new CBoneSegment(s, 0);
		a.setParent(s);
		a.resetListeners();
		CBoneSegment b = new CBoneSegment(s, 0);
		b.setParent(s);
		b.resetListeners();

		a.generateRawImage(s.getSizeX(), s.getSizeY(), s.getSizeZ(), data_a);
		b.generateRawImage(s.getSizeX(), s.getSizeY(), s.getSizeZ(), data_b);

		// Compaction is skipped only when the KEY_B_NO_COMPACT property is set to true.
		boolean compact = !RxProperties.getBoolProperty(RxProperties.KEY_B_NO_COMPACT);
		if (compact) {
			a.compact(new Point3i());
			b.compact(new Point3i());
		}
		data_a = null;
		data_b = null;
		data_a = new short[0][0];
		data_b = new short[0][0];
		// Both parts must be valid; a cut that leaves one side empty changes nothing in the tree.
		if (a.isValid() && b.isValid()) {
			RxLogWriter.LOG.debug("Segment was cut in two non-empty parts!");
			// the parent segment "s" should not be visible anymore as it is now subdivided.
			s.setVisible(false);
			// both a and b create a branch in the segment tree.
			s.addChildSegment(a);
			s.addChildSegment(b);
			resultSegments.add(a);
			resultSegments.add(b);

			// the original segment data of a non-root segment is reset; without an
			// image id it is replaced with an empty 1x1x1 image.
			if (!s.isRootSegment()) {
				if (s.getImageID() > 0) {
					s.resetImageData();
				} else {
					s.resetImageData();
					short[][] data_s = new short[1][1];
					// initialize data to zero and generate a raw image.
					for (short[] row : data_s)
						Arrays.fill(row, (short) 0);
					s.generateRawImage(1, 1, 1, data_s);
				}
			}

			// selected planes can now be reset for the original segment.
			// once reseted, the segment can be cut again with new planes.
			s.resetPlanes();

		} else {
			// if one of the new segmentation fields is empty, we must cancel the
			// operation.
			RxLogWriter.LOG.error("Segment was not cut as the other part would have been empty");
			// selected planes can now be reset for the original segment.
			// once reseted, the segment can be cut again with new planes.
			s.resetPlanes();
		}
		return resultSegments;
	}

	/**
	 * Gives the new child segments their share of the parent's dental, root and nerve models. With
	 * no segment B each model is copied to A; otherwise it is cut between A and B. The list
	 * returned holds the original overlays that produced new ones; this method leaves them
	 * attached to s.
	 */
	public static ArrayList<CSurfaceOverlay> handleSegmentCSurfaceOverlays(CBoneSegment s, CBoneSegment segmentA, CBoneSegment segmentB) {
		ArrayList<ISegmentTreeElem> elements = s.getChildren();
		ArrayList<CSurfaceOverlay> modelsCut = new ArrayList<CSurfaceOverlay>();

		boolean newModelsCreated = false; // True, if new 3D objects got created

		if (elements != null && !elements.isEmpty()) {
			for (ISegmentTreeElem elem : elements) {
				if (elem instanceof SegmentAnnex) {
					SegmentAnnex annex = (SegmentAnnex) elem;
					// only dental, root and nerve models are transferred to the new segments
					if (annex.getType().equals(SegmentAnnex.Type.DENTAL_MODEL) || annex.getType().equals(SegmentAnnex.Type.ROOTS) || annex.getType().equals(SegmentAnnex.Type.NERVE)) {
						CSurfaceOverlay cso = annex.getSurfaceOverlay();
						
						// without a second segment the model is copied, otherwise it is cut
						if (segmentB == null) {
							newModelsCreated = copyCSurfaceOverlayToNewSegment(s, cso, segmentA);
						}
						else {
							newModelsCreated = cutCSurfaceOverlayToNewSegments(s, cso, segmentA, segmentB);
						}
		
						if (newModelsCreated) {
							modelsCut.add(cso);
						} 
					}
				}
			}
		}
		return modelsCut;
	}

	/**
	 * Works depth first. A child with sub segments is merged first, with
	 * joinToSelectedSegmentNonRoot false in that nested call. Its models are then moved up,
	 * grouped by type, and finally the voxels of all direct child segments are merged into
	 * parentSegment, the same object that is returned.
	 */
	public static CBoneSegment joinSubSegmentsAsOneRecursively(CBoneSegment parentSegment,
			ITreeTransferHandler m_TreeTransferHandler, boolean joinToSelectedSegmentNonRoot, boolean useRamusFix,
			boolean joinModels) {
		ArrayList<ISegmentTreeElem> childElems = parentSegment.getChildren();
		ArrayList<CBoneSegment> childSegmentsCombined = new ArrayList<CBoneSegment>();

		for (ISegmentTreeElem elem : childElems) {
			// process those objects that are child segments.
			if (elem instanceof CBoneSegment) {
				CBoneSegment segment = (CBoneSegment) elem;
				if (segment.hasSegmentChilds()) {
					// The recursive call returns the same segment object, whose own sub segments
					// have by then been merged into it.
					segment = joinSubSegmentsAsOneRecursively(segment, m_TreeTransferHandler, false, useRamusFix, joinModels);
				}
				// collect the 3D model objects of the current segment by type.

				ArrayList<SegmentAnnex> dentalModels = new ArrayList<SegmentAnnex>();
				ArrayList<SegmentAnnex> rootModels = new ArrayList<SegmentAnnex>();
				ArrayList<SegmentAnnex> nerveModels = new ArrayList<SegmentAnnex>();
				
				for (ISegmentTreeElem childElem : segment.getChildren()) {
					if (childElem != null && childElem instanceof SegmentAnnex) {
						if (((SegmentAnnex) childElem).getType() == SegmentAnnex.Type.DENTAL_MODEL) {
							dentalModels.add((SegmentAnnex) childElem);
						} else if (((SegmentAnnex) childElem).getType() == SegmentAnnex.Type.ROOTS) {
							rootModels.add((SegmentAnnex) childElem);
						} else if (((SegmentAnnex) childElem).getType() == SegmentAnnex.Type.NERVE) {
							nerveModels.add((SegmentAnnex) childElem);
						} else {
							// any other annex is moved directly to the parent segment.
							ISegmentTreeElem[] nodes = { childElem };
							m_TreeTransferHandler.setNodesToRemoveFromOutside(nodes);
							m_TreeTransferHandler.moveObjectToTargetSegment(parentSegment, childElem);
							m_TreeTransferHandler.clearNodesToRemove();
						}
					}
				}

				// the models of each type are removed from the child segment and, if
				// requested, joined to one model that is moved to the parent segment.
			      handleSegmentAnnexes(parentSegment, segment, dentalModels,SegmentAnnex.Type.DENTAL_MODEL, m_TreeTransferHandler, joinModels);
			      handleSegmentAnnexes(parentSegment, segment, rootModels, SegmentAnnex.Type.ROOTS, m_TreeTransferHandler, joinModels);
			      handleSegmentAnnexes(parentSegment, segment, nerveModels, SegmentAnnex.Type.NERVE, m_TreeTransferHandler, joinModels);

				childSegmentsCombined.add(segment);
			}
		} // join all as single segment

		// Child segments are merged only after all their annexes have been handled, because this
		// step unlinks the children from the parent.
		joinSegmentsToTargetSegment(parentSegment, joinToSelectedSegmentNonRoot, childSegmentsCombined, useRamusFix);

		return parentSegment;
	}

	/**
	 * Handles one model type of one child segment. With several models, all are removed and, when
	 * joinModels is set, replaced by one joined annex. A single model is kept as it is and only
	 * removed from the view when joinModels is false. Only with joinModels is the result moved to
	 * the parent.
	 */
	private static void handleSegmentAnnexes(CBoneSegment parentSegment, CBoneSegment segment,
			ArrayList<SegmentAnnex> models, SegmentAnnex.Type type, ITreeTransferHandler m_TreeTransferHandler,
			boolean joinModels) {
		if (models != null && !models.isEmpty()) {
			SegmentAnnex childElem = null;
			if (models.size() > 1) {
				try {
					RxLogWriter.LOG
							.debug("'joinSubSegmentsAsOneRecursively' more than one models (" + models.size()
									+ ") found under segment '" + segment.getName()
									+ "' -> join before moving to parent segment");
					ArrayList<IndsAndVerts> indicesAndVertices = new ArrayList<IndsAndVerts>();

					// join of several objects; the old models are removed.
					childElem = buildChildElement(m_TreeTransferHandler, joinModels, segment, childElem, indicesAndVertices, models,
							type);
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			} else {
				RxLogWriter.LOG
						.debug("'joinSubSegmentsAsOneRecursively' only one model was found -> moving to parent segment");
				childElem = models.get(0);
				// if models are not joined, the single model is removed from the segment and view.
				if(!joinModels) {
					removeModelsFromSegmentAndView(m_TreeTransferHandler, segment, childElem);
				}
				
			}

			// move the resulting model to the parent segment.
			if (joinModels) {
				List<ISegmentTreeElem> nodes = new ArrayList<ISegmentTreeElem>();
				if (childElem != null) {
					nodes.add(childElem);
				}
				// The removal list is set and cleared even when childElem is null; it is then an
				// empty array.
				m_TreeTransferHandler.setNodesToRemoveFromOutside(nodes.toArray(ISegmentTreeElem[]::new));
				if (childElem != null) {
					m_TreeTransferHandler.moveObjectToTargetSegment(parentSegment, childElem);
				}
				m_TreeTransferHandler.clearNodesToRemove();
			}
		}
	}

	/**
	 * Every model is removed from rendering, from its parent node and from the segment's
	 * listeners, whether or not it is joined. Vertex and index data are only collected when
	 * joinModels is set. The childElem argument is never read; it is only replaced and returned.
	 */
	private static SegmentAnnex buildChildElement(ITreeTransferHandler m_TreeTransferHandler, boolean joinModels,
			CBoneSegment segment, SegmentAnnex childElem, ArrayList<IndsAndVerts> indicesAndVertices,
			List<SegmentAnnex> dentalModels, SegmentAnnex.Type type) throws Exception {
		for (SegmentAnnex annex : dentalModels) {
			CSurfaceOverlay csurf = annex.getSurfaceOverlay();

			if (joinModels) {
				// collect the indices and vertices of the model.
				Point3f[] vertices = csurf.getVerticesAsPoint3f();
				// Some overlays keep only the flat float array, so the Point3f form is rebuilt
				// from it when empty.
				if (vertices == null || vertices.length == 0) {
					vertices = generateVerticesList(csurf.getVerticesF());
				}
				IndsAndVerts indsAndVerts = new IndsAndVerts(csurf.getAllIndices(), vertices);
				indicesAndVertices.add(indsAndVerts);
			}

			// remove the model from rendering and from its parent.
			ISegmentChangeListener listenerObj = m_TreeTransferHandler.removeCSurfaceOverlayFromRendering(csurf, true);
		    // Removal from rendering comes first because it yields the listener that the segment
		    // drops afterwards.
		    m_TreeTransferHandler.removeNodeFromCurrentParent(annex); 
		    segment.removeListenerObject(listenerObj);
		}

		if (joinModels) {

			// The joined overlay takes its settings and colour from the first model. generateSTL
			// gets no output file here, so nothing is written to disk.
			CSurfaceOverlay firstSurf = dentalModels.get(0).getSurfaceOverlay();
			// build one model of all collected data, based on the first model.
			CSurfaceOverlay newSurf = generateSTL(indicesAndVertices, null, firstSurf);
			childElem = new SegmentAnnex(type);
			childElem.setSurfaceOverlay(newSurf);
		}
		return childElem;
	}

	/**
	 * The three steps run in this order because removing the overlay from rendering returns the
	 * listener object that the segment must then unregister.
	 */
	public static void removeModelsFromSegmentAndView(ITreeTransferHandler m_TreeTransferHandler, CBoneSegment segment, SegmentAnnex childElem) {

		CSurfaceOverlay csurf = childElem.getSurfaceOverlay();
		ISegmentChangeListener listenerObj = m_TreeTransferHandler.removeCSurfaceOverlayFromRendering(csurf, true);										
		//tells tree to remove node from tree
	    m_TreeTransferHandler.removeNodeFromCurrentParent(childElem); 
	    segment.removeListenerObject(listenerObj);
		
	}

	public static void joinSegmentsToTargetSegment(CBoneSegment parentSegment, boolean joinToSelectedSegmentNonRoot,
			ArrayList<CBoneSegment> childSegmentsCombined, boolean fixedRamusTransfer) {
		// Corners come from getSegmentCornerRecursively, so parent and child boxes are compared in
		// one shared coordinate frame. The upper corner is the minimum; the lower corner is upper
		// plus size and lies one past the last voxel.
		final Point3i parentUpperCorner = parentSegment.getSegmentCornerRecursively();
		// the bounding box of the parent segment is extended to cover all child segments.
		final Point3i parentLowerCorner = new Point3i(parentUpperCorner);
				parentLowerCorner.x += parentSegment.getSizeX();
				parentLowerCorner.y += parentSegment.getSizeY();
				parentLowerCorner.z += parentSegment.getSizeZ();
		final Point3i newUpperCorner = new Point3i(parentUpperCorner);
		final Point3i newLowerCorner = new Point3i(parentLowerCorner);
		// For example, a parent at (10,10,10) with size (5,5,5) and a child at (8,12,10) with size
		// (4,4,4) give the box (8,10,10) to (15,16,15), that is, a size of (7,6,5).
		for (CBoneSegment childSegment : childSegmentsCombined) {
			Point3i childUpperCorner = childSegment.getSegmentCornerRecursively();
			if (newUpperCorner.x > childUpperCorner.x)
				newUpperCorner.x = childUpperCorner.x;
			if (newUpperCorner.y > childUpperCorner.y)
				newUpperCorner.y = childUpperCorner.y;
			if (newUpperCorner.z > childUpperCorner.z)
				newUpperCorner.z = childUpperCorner.z;

			Point3i childLowerCorner = new Point3i(childUpperCorner);
			childLowerCorner.x += childSegment.getSizeX();
			childLowerCorner.y += childSegment.getSizeY();
			childLowerCorner.z += childSegment.getSizeZ();
			if (newLowerCorner.x < childLowerCorner.x)
				newLowerCorner.x = childLowerCorner.x;
			if (newLowerCorner.y < childLowerCorner.y)
				newLowerCorner.y = childLowerCorner.y;
			if (newLowerCorner.z < childLowerCorner.z)
				newLowerCorner.z = childLowerCorner.z;
		}

		int newSizeX = newLowerCorner.x - newUpperCorner.x;
		int newSizeY = newLowerCorner.y - newUpperCorner.y;
		int newSizeZ = newLowerCorner.z - newUpperCorner.z;

		// the sub segment corner of the parent is moved by the change of its upper corner.
		Point3i oldCornerToNewCorner = new Point3i(newUpperCorner);
		oldCornerToNewCorner.sub(parentUpperCorner); // get the traveling vector
		Point3i newSubCorner = new Point3i(parentSegment.getSubSegmentCorner());
		newSubCorner.add(oldCornerToNewCorner);

		// Voxels are stored as [z][y*sizeX + x]. Only child voxels are written into this array, so
		// it replaces the parent's previous voxel data wholesale.
		short[][] newData = new short[newSizeZ][newSizeY * newSizeX];
		RxLogWriter.LOG.debug("newSizeX:" + newSizeX + " newSizeY:" + newSizeY + " newSizeZ:" + newSizeZ);
		RxLogWriter.LOG.debug("newSubCorner.x:" + newSubCorner.x + " newSubCorner.y:" + newSubCorner.y
				+ " newSubCorner.z:" + newSubCorner.z);
		for (CBoneSegment childSeg : childSegmentsCombined) {
			// copy from the child segment to the new data, keeping voxels already set.
			short[][] data = childSeg.getData();
			// get difference of old corner and new corner.
			oldCornerToNewCorner = new Point3i(newUpperCorner);
			oldCornerToNewCorner.sub(childSeg.getSegmentCornerRecursively());
 			try {
			for (int z = 0; z < childSeg.getSizeZ(); z++)
				for (int y = 0; y < childSeg.getSizeY(); y++)
					for (int x = 0; x < childSeg.getSizeX(); x++) {
						int xNew = x - oldCornerToNewCorner.x;
						int yNew = y - oldCornerToNewCorner.y;
						int zNew = z - oldCornerToNewCorner.z;
						int newOffset = yNew * newSizeX;
						int offset = y * childSeg.getSizeX();
						// Only zero voxels are filled, so where children overlap, the child
						// earlier in the list keeps its value.
						if(newData[zNew][newOffset+xNew]==0)
							newData[zNew][newOffset + xNew] = data[z] [offset+x];
					}
 			}
 			catch(Exception e) {
 				RxLogWriter.LOG.catching(e);
 			}
			// remove all links and free the resources of the child segment.
			childSeg.resetListeners();
			childSeg.resetImageData();
			childSeg.getImageInfo().setStatus(3); // mark as deleted.
			// unregister this part segment from its parent.
			parentSegment.removeChild(childSeg);
		}
		// Pixel size, bit depth and resolutions come from the first child. With no children the
		// parent keeps its own, and its data becomes an all-zero block of its old size.
		if (childSegmentsCombined.size() > 0) {
			CBoneSegment prototype = childSegmentsCombined.get(0);
			parentSegment.getImageInfo().setPixelSize(prototype.getImageInfo().getPixelSize()); // get pixel size
			parentSegment.getImageInfo().setBitDepth(prototype.getImageInfo().getBitDepth()); // get bitdepth
			parentSegment.setXRes(prototype.getXRes());
			parentSegment.setYRes(prototype.getYRes());
			parentSegment.setZRes(prototype.getZRes());
		}
		// The new corner is set before the raw image is generated, and the stored sizes are
		// updated right after it.
		parentSegment.setSubSegmentCorner(newSubCorner);
		// write new Raw data
		parentSegment.generateRawImage(newSizeX, newSizeY, newSizeZ, newData);
		// set appropriate dimensions to the new segment
		parentSegment.setXS(newSizeX);
		parentSegment.setYS(newSizeY);
		parentSegment.setZS(newSizeZ);
	}

	/**
	 * Groups a flat x,y,z float array into points. The count is the length divided by three, so up
	 * to two trailing floats are ignored.
	 */
	private static Point3f[] generateVerticesList(float[] verticesf) {
		Point3f[] vertices = new Point3f[verticesf.length / 3];
		int fIndex = 0;
		for (int i = 0; i < vertices.length; i++) {
			vertices[i] = new Point3f();
			vertices[i].x = verticesf[fIndex];
			vertices[i].y = verticesf[fIndex + 1];
			vertices[i].z = verticesf[fIndex + 2];
			fIndex += 3;
		}
		return vertices;
	}

	// Joins the given index and vertex sets to one model, optionally writes it as STL
	// to 'output' and returns a new overlay based on 'csoOrig' (null without it).
	public static CSurfaceOverlay generateSTL(ArrayList<IndsAndVerts> indicesAndVertices, File output, CSurfaceOverlay csoOrig) throws Exception {
		// Indices are offset by the number of vertices already collected. For example, if the
		// first set has 3 vertices, the second set's index 0 becomes 3.
		ArrayList<Integer> indices = new ArrayList<Integer>();
		ArrayList<Point3f> vertices = new ArrayList<Point3f>();
		if (indicesAndVertices == null || indicesAndVertices.isEmpty()) {
			RxLogWriter.LOG.error("Could not generate STL: indicesAndVertices contain no data");
			return null;
		}

		for (IndsAndVerts indsAndVerts : indicesAndVertices) {
			int vertsSoFar = vertices.size();
			for (int indVal : indsAndVerts.getIndices()) {
				// since indices depend on their vertex list, here the correct value is
				// calculated.
				indices.add(new Integer(indVal + vertsSoFar));
			}
			ArrayList vertsArray = new ArrayList<Point3f>(Arrays.asList(indsAndVerts.getVertices()));
			vertices.addAll(vertsArray);
		}
		Point3f[] vertsArray = vertices.toArray(new Point3f[0]);
		int[] indsArray = new int[indices.size()];
		int i = 0;
		for (Integer intVal : indices) {
			indsArray[i] = intVal;
			i++;
		}
		RxLogWriter.LOG.debug("Writing full model data - inds:" + (indsArray != null ? indsArray.length : "null") + ", verts:" + (vertsArray != null ? vertsArray.length : "null"));
		// The STL file is written only when an output file is given; the overlay below is built
		// either way.
		if(output!=null)
			StlFileWriter.writeSTL(vertsArray, null, indsArray, output);
		
		//Generate CSurfaceOverlay from arrays
		CSurfaceOverlay newCSurf = null;
		// The new overlay takes csoOrig's colour. Without csoOrig the method returns null, even
		// after a file has been written.
		if(csoOrig!=null)
			newCSurf = generateNewCSurfaceOverlay(csoOrig, vertsArray, csoOrig.getColor());
	
		return newCSurf;
    }

	// delete the segment and its sub segments from the db.
	public static void deleteSegmentsRecursively(CImage cimage, IImagingProxy imagingProxy) {
		// Uses the image's first group of type 2. A CBoneSegment recurses through its in-memory
		// child segments; any other image loads each listed element through the proxy. Children
		// are always handled before the image itself is deleted, and each child's entry in this
		// image's group is then marked with status 3.
		CImageGroup surgeryGroup = cimage.getFirstImageGroupByType(2);
		if(surgeryGroup!= null) {
			LinkedList<ImageGroupElem> firstLevelSubSegments = surgeryGroup.getGroupElements();
			if (cimage instanceof CBoneSegment) {
				CBoneSegment segment = (CBoneSegment) cimage;
				for (CBoneSegment subSegment : segment.getChildSegments(true)) {
					deleteSegmentsRecursively(subSegment, imagingProxy);
					deleteOpStepGroupReference(cimage, subSegment);
				}
			
			} else if (firstLevelSubSegments != null && !firstLevelSubSegments.isEmpty()) {

				for (ImageGroupElem element : firstLevelSubSegments) {
					int imageId = element.getImageID();
					// Entries with a position of zero or less, and entries pointing back at this
					// image, are skipped, so an image never recurses into itself.
					if(element.getGroupPosition() <= 0 || imageId == cimage.getImageID()) {
						continue;
					}
					ImageInfo subImageInfo = new ImageInfo();
					subImageInfo.setImageID(imageId);
					
					CImage subCimage;
					try 
					{
						// A failure to load or delete one sub image is logged and skips only that
						// element.
						subCimage = imagingProxy.getCImage(subImageInfo, false, false);
						deleteSegmentsRecursively(subCimage, imagingProxy);
						deleteOpStepGroupReference(cimage, subCimage);
					}
					catch (Exception e) { RxLogWriter.LOG.catching(e); }
				}
			}
		}
		try {
			// Runs even when no type 2 group exists; then only this image is deleted, under the
			// current user's token.
			imagingProxy.deleteImageDataInDB(cimage, PermissionTokenTool.getUser().getUserToken());
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}
	
	/**
	 * Marks every entry that matches cim's image id in the parent's first type 2 group. Only the
	 * in-memory group element is changed here; no proxy call is made.
	 */
	public static void deleteOpStepGroupReference(CImage parentSegmentCim, CImage cim) {
		if(parentSegmentCim != null) {
			CImageGroup surgeryGroup = parentSegmentCim.getFirstImageGroupByType(2);
			if(surgeryGroup!= null) {
				LinkedList<ImageGroupElem> firstLevelSubSegments = surgeryGroup.getGroupElements();
				for(ImageGroupElem groupElem : firstLevelSubSegments) {
					if(cim.getImageID() == groupElem.getImageID()) {
						groupElem.setStatus(3);
					}
				}
			}
		}
	}		
	
	/**
	 * For each group of type 3, only the first sub image id is looked up, together with the
	 * patient id. Each matching image with int attribute 1802 equal to 1 and a non-null attribute
	 * 1803 is deleted recursively, and its reference is marked. A failure ends the work on that
	 * group only.
	 */
	public static void deleteAllOperationSteps(CImage segment, IImagingProxy imagingProxy, CPerson currentPatient) {
		LinkedList<CImageGroup> rootOpStepGroups = segment.getImageGroupsByType(3);
		for (CImageGroup rootOpStepGroup : rootOpStepGroups) {
			int[] subImageIds = rootOpStepGroup.getSubImageIds();
			int opStepImageId = subImageIds[0];
			ImageInfo imInfoProto = new ImageInfo();
			imInfoProto.setPatientID(currentPatient.getPersonID());
			imInfoProto.setImageID(opStepImageId);
			LinkedList<ImageInfo> imageInfos = null;
			try {
				imageInfos = imagingProxy.selectImageInfo(imInfoProto);
				for (ImageInfo imInfo : imageInfos) {
					CImage cim = imagingProxy.getCImage(imInfo, false, false);
					if (cim.getIntAttrib(1802) == 1 && cim.getAttrib(1803) != null ) {
						deleteSegmentsRecursively(cim, imagingProxy);
						deleteOpStepGroupReference(segment, cim);
					}
				}
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}
	
	/**
	 * Selects the same images as deleteAllOperationSteps, but inactivates them instead of deleting
	 * them and leaves the group references unchanged.
	 */
	public static void inactivateAllOperationSteps(CImage segment, IImagingProxy imagingProxy, CPerson currentPatient, CUser currentUser) {
		LinkedList<CImageGroup> rootOpStepGroups = segment.getImageGroupsByType(3);
		for (CImageGroup rootOpStepGroup : rootOpStepGroups) {
			int[] subImageIds = rootOpStepGroup.getSubImageIds();
			int opStepImageId = subImageIds[0];
			ImageInfo imInfoProto = new ImageInfo();
			imInfoProto.setPatientID(currentPatient.getPersonID());
			imInfoProto.setImageID(opStepImageId);
			LinkedList<ImageInfo> imageInfos = null;
			try {
				imageInfos = imagingProxy.selectImageInfo(imInfoProto);
				for (ImageInfo imInfo : imageInfos) {
					CImage cim = imagingProxy.getCImage(imInfo, false, false);
					if (cim.getIntAttrib(1802) == 1 && cim.getAttrib(1803) != null) {
						inactivateSurgerySegmentsRecursively(cim, imagingProxy, currentUser);
					}
				}
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}
	
	/**
	 * Sub segments are inactivated before the image itself, as in deleteSegmentsRecursively.
	 * Unlike that method, a proxy failure while loading a sub image is not caught here and ends
	 * the whole recursion. Only the final update inside inactivateCImage logs its own errors.
	 */
	public static void inactivateSurgerySegmentsRecursively(CImage cimage, IImagingProxy imagingProxy, CUser currentUser) throws RemoteException, Exception {
		CImageGroup surgeryGroup = cimage.getFirstImageGroupByType(2);
		if(surgeryGroup!= null) {
			LinkedList<ImageGroupElem> firstLevelSubSegments = surgeryGroup.getGroupElements();
			if (cimage instanceof CBoneSegment) {
				CBoneSegment segment = (CBoneSegment) cimage;
				for (CBoneSegment subSegment : segment.getChildSegments(true)) {
					inactivateSurgerySegmentsRecursively(subSegment, imagingProxy, currentUser);
				}
			
			} else if (firstLevelSubSegments != null && !firstLevelSubSegments.isEmpty()) {

				for (ImageGroupElem element : firstLevelSubSegments) {
					int imageId = element.getImageID();
					if(element.getGroupPosition() <= 0 || imageId == cimage.getImageID()) {
						continue;
					}
					ImageInfo subImageInfo = new ImageInfo();
					subImageInfo.setImageID(imageId);
					
					CImage subCimage;
					subCimage = imagingProxy.getCImage(subImageInfo, false, false);
					// An image the proxy does not return is skipped rather than recursed into.
					if (subCimage != null) {
						inactivateSurgerySegmentsRecursively(subCimage, imagingProxy, currentUser);
					}
				}
			}
		}
		inactivateCImage(cimage, imagingProxy, currentUser);	
	}
	
	/**
	 * Climbs the parents until a segment of type 2 or 7, or one without a parent, is reached, and
	 * returns true only when it stops at type 2. For example, a child of a type 7 segment returns
	 * false even if a higher ancestor has type 2.
	 */
	public static boolean segmentBelongsToMaxilla(CBoneSegment segment) {
		CBoneSegment parent = segment.getParent();
		if (segment.getType() != 2 && segment.getType() != 7 && parent != null) {
			return segmentBelongsToMaxilla(parent);
		} else if (segment.getType() == 2){
			return true;
		}
		return false;
	}
	
	/**
	 * Mirrors segmentBelongsToMaxilla, returning true only when the climb stops at a segment of
	 * type 7.
	 */
	public static boolean segmentBelongsToMandible(CBoneSegment segment) {
		CBoneSegment parent = segment.getParent();
		if (segment.getType() != 2 && segment.getType() != 7 && parent != null) {
			return segmentBelongsToMandible(parent);
		} else if (segment.getType() == 7){
			return true;
		}
		return false;
	}
	
	/**
	 * Shapes and image data are cleared locally first. The unchanged info is copied before any
	 * edits, because the proxy update takes both the old and the new version. If the update fails,
	 * the locally edited info is still stored on the image.
	 */
	private static void inactivateCImage(CImage cimage, IImagingProxy imagingProxy, CUser currentUser){
		cimage.resetShapes();
		cimage.resetImageData();
		ImageInfo imageInfo = cimage.getImageInfo();
		ImageInfo oldImageInfo = new ImageInfo(imageInfo);
		imageInfo.setStatus(5); 											//mark as inactive.
		imageInfo.setUpdatedBy(currentUser.getPersonID());
		imageInfo.setUpdatedDate(0);
		imageInfo.setUpdatedTime(0);
		try {
			imageInfo = imagingProxy.updateImageInfo(oldImageInfo, imageInfo, currentUser.getUserToken());
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		cimage.setImageInfo(imageInfo); 										//C-Object as well
	}
	
	/**
	 * Missing parts become identity matrices, and the offset matrix is used only for type 15. A
	 * non-null movement_matrix from the caller is multiplied in place, so it no longer holds its
	 * input afterwards. The segment matrix is copied before use.
	 */
	public static Matrix4d getSegmentTransformMatrix(CBoneSegment segment, Matrix4d movement_matrix, int type) {
		Matrix4d segment_offset_matrix = null;
		Matrix4d segment_matrix = null;
		Matrix4d orientation_matrix = null;
		if(type == 15)
			segment_offset_matrix = segment.getSliceSegmentToWorld();
		if(segment !=null) {
			segment_matrix = new Matrix4d(segment.getSegmentMatrixRecursively());
			orientation_matrix = segment.getHeadOrientationInWorld();
		}
		if (segment_offset_matrix == null) {
			segment_offset_matrix = new Matrix4d();
			segment_offset_matrix.setIdentity();
		}
		if (orientation_matrix == null) {
			orientation_matrix = new Matrix4d();
			orientation_matrix.setIdentity();
		}
		if(movement_matrix == null) {
			movement_matrix = new Matrix4d();
			movement_matrix.setIdentity();
		}
		if(segment_matrix == null) {
			segment_matrix = new Matrix4d();
			segment_matrix.setIdentity();
		}
		// result = orientation * segment * movement * offset
		movement_matrix.mul(segment_offset_matrix);
		segment_matrix.mul(movement_matrix);
		segment_matrix.mul(orientation_matrix, segment_matrix);
		return segment_matrix;
	}
}
