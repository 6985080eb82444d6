/*
 * Trims the dental area of the upper or lower jaw from three landmarks per jaw: the right, front
 * and left landmarks. A spline through the three landmarks yields six control points in a map
 * keyed 0 to 5. The points are then turned into convex cutting planes in voxel space. Those planes
 * mark segment voxels in a BitSet and select mesh triangles whose index list is handed to the
 * matching SurfaceOverlayModel. The upper and lower paths mirror each other, mostly by reversing
 * the point order given to SurgeryMath.getPlaneNormal. The reset methods clear the voxel and
 * triangle results and remove the landmarks.
 */
package torrotor.surgery;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.ceph.CephContainer;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;

import ralradex.tools.RxLogWriter;

import sellemex.surgery.SegmentAnnex;
import sellemex.tools.SurgeryOperators;
import sellemex.tools.SurgeryOperators.Plane3D;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;
import sellemex.types.CSurfaceOverlay;

/**
 * Holds only static methods; being abstract, it cannot be instantiated directly.
 */
public abstract class TrimmingTool {

	/**
	 * Always computes the segment-space control points and returns them, or null when the
	 * landmarks are missing or badly placed. Trimming itself runs only when applyTrim is set. A
	 * second, root-space set of points drives the voxel trimming, and the segment-space set drives
	 * the triangle trimming.
	 */
	public static HashMap<Integer, SplintControlPoint> updateDentalAreaTrimmingUpper(ActionController actionController, 
			float thickness, boolean applyTrim) {
		
		SurgeryContainer surgeryContainer = actionController.getSurgeryContainer();
		CephContainer cephContainer = actionController.getCephContainer();

		// in segment space for trimming of meshes ...
		HashMap<Integer, SplintControlPoint> upperPointsInSegmentSpace = initMaxillaControlPoints(actionController, thickness, false);
		
		// With applyTrim false, neither voxels nor triangles are touched, so any earlier trimming
		// stays in place.
		if(applyTrim) {
			ArrayList<Plane3D> upperPlanes = null;
			// 2 = maxilla
			CBoneSegment maxilla = cephContainer.getSpecificSegment(2);
			ArrayList<CBoneSegment> upperSegments = surgeryContainer.getChildSegmentsWithDentalModel(maxilla, SegmentAnnex.Type.DENTAL_MODEL);
			
			// ... and in root space for trimming of voxels
			HashMap<Integer, SplintControlPoint> upperPointsInRootSpace = initMaxillaControlPoints(actionController, thickness, true);
			// If the root-space points are null, trimVoxelsInDentalArea is skipped. Its
			// clearTrimmedVoxels call is skipped too, so earlier voxel marks remain.
			if(upperPointsInRootSpace != null) {
				upperPlanes = getCuttingPlanesForUpperJawVoxels(cephContainer, upperPointsInRootSpace);
				trimVoxelsInDentalArea(upperSegments, upperPlanes);
			}

	
			// This block is independent of the voxel block, so the mesh can be trimmed even when
			// the root-space points could not be built.
			if(upperPointsInSegmentSpace != null) {
				// in segment space
				upperPlanes = getCuttingPlanesForUpperDentalModel(cephContainer, upperPointsInSegmentSpace);
				trimTrianglesInDentalArea(actionController, upperSegments, upperPlanes);
			}
		}
		
		return upperPointsInSegmentSpace;
}

	
	/**
	 * Same flow as updateDentalAreaTrimmingUpper, but for the mandible and its child segments, and
	 * using the lower landmark group and the lower plane builders.
	 */
	public static HashMap<Integer, SplintControlPoint> updateDentalAreaTrimmingLower(ActionController actionController, 
			float thickness, boolean applyTrim) {
		
		SurgeryContainer surgeryContainer = actionController.getSurgeryContainer();
		CephContainer cephContainer = actionController.getCephContainer();
		
		HashMap<Integer, SplintControlPoint> lowerPointsInSegmentSpace = initMandibleControlPoints(actionController, thickness, false);
			
		if(applyTrim) {
			ArrayList<Plane3D> lowerPlanes = null;
			// 7 = mandible
			CBoneSegment mandible = cephContainer.getSpecificSegment(7);
			ArrayList<CBoneSegment> lowerSegments = surgeryContainer.getChildSegmentsWithDentalModel(mandible, SegmentAnnex.Type.DENTAL_MODEL);
			
			HashMap<Integer, SplintControlPoint> lowerPointsInRootSpace = initMandibleControlPoints(actionController, thickness, true);
			// As in the upper path, a null root-space result leaves previously marked voxels
			// untouched.
			if(lowerPointsInRootSpace!= null) {
				lowerPlanes = getCuttingPlanesForLowerJawVoxels(cephContainer, lowerPointsInRootSpace);
				trimVoxelsInDentalArea(lowerSegments, lowerPlanes);
			}
	
			
			if(lowerPointsInSegmentSpace != null) {
				lowerPlanes = getCuttingPlanesForLowerDentalModel(cephContainer, lowerPointsInSegmentSpace);
				trimTrianglesInDentalArea(actionController, lowerSegments, lowerPlanes);
			}
		}
		
		return lowerPointsInSegmentSpace;
	}
	
	/**
	 * Clears the trimmed voxels and triangles of the upper dental area
	 * and deletes the upper trimming landmarks.
	 * 
	 * @param actionController
	 */
	public static void resetDentalAreaTrimmingUpper(ActionController actionController) {
		
		// The child segments must be looked up the same way as in updateDentalAreaTrimmingUpper,
		// so the same segments get cleared that were trimmed there.
		CBoneSegment maxilla = actionController.getCephContainer().getSpecificSegment(2);		
		ArrayList<CBoneSegment> upperSegments = actionController.getSurgeryContainer().getChildSegmentsWithDentalModel(maxilla, SegmentAnnex.Type.DENTAL_MODEL);
	
		
		for(CBoneSegment segment : upperSegments) {
			segment.clearTrimmedVoxels();
		}
		
		// Passing null planes makes trimTrianglesInDentalArea hand null to each matching overlay
		// model instead of a selected index list.
		trimTrianglesInDentalArea(actionController, upperSegments, null);

		// 36 = upper dental area trimming landmarks
		ArrayList<AnatomicLandmark> upperPoints = actionController.getAnatomicLandmarks(36);
		
		// Each landmark's point is set to null before the whole list is deleted through the
		// controller.
		for(AnatomicLandmark lm : upperPoints) {
			lm.setPoint(null);
		}

		actionController.deleteAnatomicLandmarks(upperPoints);

	}

	/**
	 * Clears the trimmed voxels and triangles of the lower dental area
	 * and deletes the lower trimming landmarks.
	 * 
	 * @param actionController
	 */
	public static void resetDentalAreaTrimmingLower(ActionController actionController) {
		 
		CBoneSegment mandible = actionController.getCephContainer().getSpecificSegment(7);		
		ArrayList<CBoneSegment> lowerSegments = actionController.getSurgeryContainer().getChildSegmentsWithDentalModel(mandible, SegmentAnnex.Type.DENTAL_MODEL);

		// Clears the voxel marks set by trimVoxelsInDentalArea on every lower segment that carries
		// a dental model.
		for(CBoneSegment segment : lowerSegments) {
			segment.clearTrimmedVoxels();
		}

		// Null planes reset the triangle selection of each matching overlay model.
		trimTrianglesInDentalArea(actionController, lowerSegments, null);		
		
		// 37 = lower dental area trimming landmarks
		ArrayList<AnatomicLandmark> lowerPoints = actionController.getAnatomicLandmarks(37);
		for(AnatomicLandmark lm : lowerPoints) {
			lm.setPoint(null);
		}
		actionController.deleteAnatomicLandmarks(lowerPoints);

	}

	/**
	 * Collects the three TRIM_UPPER landmarks, either in root space or in the space of each
	 * landmark's owning segment. From them it builds six control points. Keys 4, 2 and 0 hold the
	 * offset spline ends and front (right, front, left). Keys 5, 3 and 1 hold those same points
	 * shifted along the plane normal by thickness.
	 */
	private static HashMap<Integer, SplintControlPoint> initMaxillaControlPoints (ActionController actionController, 
			float thickness, boolean inRootSpace) {
		
		ArrayList<AnatomicLandmark> upperPoints = actionController.getAnatomicLandmarks(36);

		CephContainer cephContainer = actionController.getCephContainer();
		
		Point3d pRight = null;
		Point3d pFront = null;
		Point3d pLeft = null;
		
		// If two landmarks share a type, the later one in the list overwrites the earlier.
		for(AnatomicLandmark p : upperPoints) {
			if(inRootSpace) {
				if(!p.isUndefined()) {
					if(p.getType() == AnatomicLandmark.Type.TRIM_UPPER_RIGHT) 
						pRight = cephContainer.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(p);
					if(p.getType() == AnatomicLandmark.Type.TRIM_UPPER_FRONT) 
						pFront = cephContainer.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(p);
					if(p.getType() == AnatomicLandmark.Type.TRIM_UPPER_LEFT)
						pLeft = cephContainer.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(p);
				}
			} else {
				// in segment space
				CBoneSegment owner = cephContainer.getOwnerSegmentOfAnatomicLandmark(p);		
				// In segment space, a landmark without an owning segment is ignored, so it counts
				// as missing.
				if(!p.isUndefined() && owner != null) {
					if(p.getType() == AnatomicLandmark.Type.TRIM_UPPER_RIGHT) 
						pRight = CephContainer.getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(p, owner, true, true);
					if(p.getType() == AnatomicLandmark.Type.TRIM_UPPER_FRONT) 
						pFront = CephContainer.getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(p, owner, true, true);
					if(p.getType() == AnatomicLandmark.Type.TRIM_UPPER_LEFT)
						pLeft = CephContainer.getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(p, owner, true, true);
				}
			}
		}
		
		// All three landmarks must be defined; otherwise callers receive null and skip that
		// trimming step.
		if(pRight == null || pFront == null || pLeft == null)
			return null;

		// Überprüfen ob die Punkte richtig angeordnet sind
		if(pRight.x > pLeft.x )
			return null;
		// Taken together, these checks require right.x <= front.x <= left.x and front.y <= right.y
		// and front.y <= left.y. For example, right (10,50,0), front (30,20,0) and left (50,55,0)
		// pass. Moving the front to y = 60 makes the method return null.
		if(pFront.x > pLeft.x )
			return null;
		if(pRight.x > pFront.x )
			return null;
		if(pFront.y > pRight.y )
			return null;
		if(pFront.y > pLeft.y )
			return null;
		
		// The map comes back with all six keys present, so the get calls below never return null.
		HashMap<Integer, SplintControlPoint> borderPoints = initTrimLevelArray ();
		
		// The spline is read as consecutive x,y,z triples. The code reads its first two points,
		// points 30 and 31 (offsets 90 to 95), and its last two points, so it needs at least 32
		// points.
		double[] spline = OcclusionLevelShape.getSplinePath(pRight, pFront, pLeft);
		// The front point is pushed out by 10 and the side points by 5, in the same units as the
		// landmark coordinates.
		float dFront = 10;
		float dLeftRight = 5;
		
		// The normal comes from the order right, front, left. The mandible uses left, front,
		// right, which is why its cross products below are swapped.
		Vector3f N = SurgeryMath.getPlaneNormal(pRight, pFront, pLeft);

		// rechten Punkt in Wert einlesen
		Vector3f start = new Vector3f((float) spline[0], (float) spline[1], (float) spline[2]);
		// The first two spline points give the tangent at the right end.
		Vector3f end = new Vector3f((float) spline[3], (float) spline[4], (float) spline[5]);
		Vector3f dir = new Vector3f(end);
		
		dir.sub(start);
		// Crossing the normal with the tangent gives a direction perpendicular to both. After it
		// is normalized and scaled, this moves the point sideways off the curve by dLeftRight.
		dir.cross(N, dir);
		dir.normalize();
		dir.scale(dLeftRight);
		start.add(dir);
		// Only the two side points get the extra +5 in y; the front point is not raised.
		start.y += 5;
		borderPoints.get(4).setPoint(new Point3d(start));

		// vorderen Punkt in Wert einlesen
		start = new Vector3f((float) spline[90], (float) spline[91], (float) spline[92]);
		// The tangent here runs from spline point 30 to point 31, and the offset uses dFront
		// instead of dLeftRight.
		end = new Vector3f((float) spline[93], (float) spline[94], (float) spline[95]);
		dir = new Vector3f(end);
		dir.sub(start);
		dir.cross(N, dir);
		dir.normalize();
		dir.scale(dFront);
		start.add(dir);
		borderPoints.get(2).setPoint(new Point3d(start));

		// linken Punkt in Wert einlesen
		start = new Vector3f((float) spline[spline.length - 3], (float) spline[spline.length - 2], (float) spline[spline.length - 1]);
		// At the left end, the tangent points backwards (toward the previous point). The cross
		// order is therefore reversed to (dir, N), which keeps the offset on the same side as at
		// the other two points.
		end = new Vector3f((float) spline[spline.length - 6], (float) spline[spline.length - 5], (float) spline[spline.length - 4]);

		dir = new Vector3f(end);
		dir.sub(start);
		dir.cross(dir, N);
		dir.normalize();
		dir.scale(dLeftRight);
		start.add(dir);
		start.y += 5;
		borderPoints.get(0).setPoint(new Point3d(start));
		
		// untere Punkte setzen
		N.scale(thickness);
		// Copies are made so that shifting them does not move the points already stored under keys
		// 4, 2 and 0.
		Point3d pLowerR = new Point3d(borderPoints.get(4).getPoint());
		Point3d pLowerF = new Point3d(borderPoints.get(2).getPoint());
		Point3d pLowerL = new Point3d(borderPoints.get(0).getPoint());

		// N has been scaled by thickness, so each copy moves by thickness times the normal. For
		// example, N = (0,0,1) with thickness 2 moves (10,20,30) to (10,20,32).
		pLowerR.add(new Point3d(N));
		pLowerF.add(new Point3d(N));
		pLowerL.add(new Point3d(N));

		// Each shifted point sits under the key one above its source: right 4→5, front 2→3, left
		// 0→1.
		borderPoints.get(5).setPoint(new Point3d(pLowerR));
		borderPoints.get(3).setPoint(new Point3d(pLowerF));
		borderPoints.get(1).setPoint(new Point3d(pLowerL));
		
		return borderPoints;
	}
	
	/**
	 * Mandible counterpart of initMaxillaControlPoints, with the same checks and null returns.
	 * Here the offset spline points go to keys 5, 3 and 1, and their copies shifted by thickness
	 * along N go to 4, 2 and 0. In both maps, right is 4/5, front is 2/3 and left is 0/1.
	 */
	private static HashMap<Integer, SplintControlPoint> initMandibleControlPoints (ActionController actionController, 
			float thickness, boolean inRootSpace) {
		
		ArrayList<AnatomicLandmark> lowerPoints = actionController.getAnatomicLandmarks(37);

		CephContainer cephContainer = actionController.getCephContainer();
		
		Point3d pRight = null;
		Point3d pFront = null;
		Point3d pLeft = null;
		
		for(AnatomicLandmark p : lowerPoints) {
			if(inRootSpace) {
				if(!p.isUndefined()) {
					if(p.getType() == AnatomicLandmark.Type.TRIM_LOWER_RIGHT) 
						pRight = cephContainer.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(p);
					if(p.getType() == AnatomicLandmark.Type.TRIM_LOWER_FRONT) 
						pFront = cephContainer.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(p);
					if(p.getType() == AnatomicLandmark.Type.TRIM_LOWER_LEFT)
						pLeft = cephContainer.getTransformedCoordinatesOfAnatomicLandmarkInRootSpace(p);
				}
			} else {
				// in segment space
				CBoneSegment owner = cephContainer.getOwnerSegmentOfAnatomicLandmark(p);		
				if(!p.isUndefined() && owner != null) {
					if(p.getType() == AnatomicLandmark.Type.TRIM_LOWER_RIGHT) 
						pRight = CephContainer.getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(p, owner, true, true);
					if(p.getType() == AnatomicLandmark.Type.TRIM_LOWER_FRONT) 
						pFront = CephContainer.getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(p, owner, true, true);
					if(p.getType() == AnatomicLandmark.Type.TRIM_LOWER_LEFT)
						pLeft = CephContainer.getTransformedCoordinatesOfAnatomicLandmarkInSegmentSpace(p, owner, true, true);
				}
			}
		}
		
		if(pRight == null || pFront == null || pLeft == null)
			return null;
			
		// Überprüfen ob die Punkte richtig angeordnet sind
		if(pRight.x > pLeft.x )
			return null;
		if(pFront.x > pLeft.x )
			return null;
		if(pRight.x > pFront.x )
			return null;
		if(pFront.y > pRight.y )
			return null;
		if(pFront.y > pLeft.y )
			return null;
		
		HashMap<Integer, SplintControlPoint> borderPoints = initTrimLevelArray ();
		
		double[] spline = OcclusionLevelShape.getSplinePath(pRight, pFront, pLeft);
		float dFront = 10;
		float dLeftRight = 5;
		
		// The reversed point order flips this normal relative to the maxilla case. Every cross
		// product below is swapped to match, so the sideways offsets keep their direction.
		Vector3f N = SurgeryMath.getPlaneNormal(pLeft, pFront, pRight);

		// rechten Punkt in Wert einlesen
		Vector3f start = new Vector3f((float) spline[0], (float) spline[1], (float) spline[2]);
		Vector3f end = new Vector3f((float) spline[3], (float) spline[4], (float) spline[5]);
		
		Vector3f dir = new Vector3f(end);
		dir.sub(start);
		// Swapped compared with the maxilla's right point, because N is reversed.
		dir.cross(dir, N);
		dir.normalize();
		dir.scale(dLeftRight);
		start.add(dir);
		start.y += 5;
		borderPoints.get(5).setPoint(new Point3d(start));

		// vorderen Punkt in Wert einlesen
		start = new Vector3f((float) spline[90], (float) spline[91], (float) spline[92]);
		end   = new Vector3f((float) spline[93], (float) spline[94], (float) spline[95]);
		
		dir = new Vector3f(end);
		dir.sub(start);
		// The front point also uses the swapped order (dir, N), for the same reason.
		dir.cross(dir, N);
		dir.normalize();
		dir.scale(dFront);
		start.add(dir);
		borderPoints.get(3).setPoint(new Point3d(start));
	

		// linken Punkt in Wert einlesen
		start = new Vector3f((float) spline[spline.length - 3], (float) spline[spline.length - 2], (float) spline[spline.length - 1]);
		end = new Vector3f((float) spline[spline.length - 6], (float) spline[spline.length - 5], (float) spline[spline.length - 4]);
		
		dir = new Vector3f(end);
		dir.sub(start);
		// The left end's tangent points backwards, so with the reversed N this becomes (N, dir).
		dir.cross(N, dir);
		dir.normalize();
		dir.scale(dLeftRight);
		start.add(dir);
		start.y += 5;
		borderPoints.get(1).setPoint(new Point3d(start));


		
		// obere Punkte setzen
		N.scale(thickness);
		
		// These copies start from the odd keys just set, and their shifted versions fill the even
		// keys.
		Point3d pUpperR = new Point3d(borderPoints.get(5).getPoint());
		Point3d pUpperF = new Point3d(borderPoints.get(3).getPoint());
		Point3d pUpperL = new Point3d(borderPoints.get(1).getPoint());
		
		pUpperR.add(new Point3d(N));
		pUpperF.add(new Point3d(N));
		pUpperL.add(new Point3d(N));
		
		borderPoints.get(4).setPoint(new Point3d(pUpperR));
		borderPoints.get(2).setPoint(new Point3d(pUpperF));
		borderPoints.get(0).setPoint(new Point3d(pUpperL));
		
		return borderPoints;
	}

	/**
	 * Each SplintControlPoint is built with the same number as its key, so a key and the point's
	 * own index always agree.
	 */
	private static HashMap<Integer, SplintControlPoint> initTrimLevelArray () {
		
		HashMap<Integer, SplintControlPoint> trimLevelArray = new HashMap<>();
		
		trimLevelArray.put(Integer.valueOf(4), new SplintControlPoint(4));
		trimLevelArray.put(Integer.valueOf(2), new SplintControlPoint(2));
		trimLevelArray.put(Integer.valueOf(0), new SplintControlPoint(0));
		trimLevelArray.put(Integer.valueOf(5), new SplintControlPoint(5));
		trimLevelArray.put(Integer.valueOf(3), new SplintControlPoint(3));
		trimLevelArray.put(Integer.valueOf(1), new SplintControlPoint(1));
		
		return trimLevelArray;
	}

	/**
	 * Marks, in each segment's trimmed-voxel BitSet, every voxel with a positive value that lies
	 * inside all given planes. The planes must be in root voxel coordinates, because voxels are
	 * tested at corner plus local index.
	 */
	private static void trimVoxelsInDentalArea(ArrayList<CBoneSegment> segments, ArrayList<Plane3D> planesOnSpace) {
		
		for(CBoneSegment segment : segments) {
			
			int xs = segment.getXS();
			int ys = segment.getYS();
			int zs = segment.getZS();
			// The corner turns local indices into root voxel coordinates, matching the space in
			// which the planes were built.
			Point3i corner = segment.getSegmentCornerRecursively();
			// Clearing first means the BitSet reflects only the current planes; marks from an
			// earlier trim are dropped.
			segment.clearTrimmedVoxels();
			BitSet trimmedVoxels = segment.getTrimmedVoxels();
			
			for(int z=0; z < zs; z++){
				for(int y=0; y < ys; y++){
					for(int x=0; x < xs; x++){

						Vector3d voxelInRoot = new Vector3d(corner.x + x, corner.y + y, corner.z + z);
						
						boolean isInside = SurgeryOperators.isPointInsideConvexPolyhedron(planesOnSpace, voxelInRoot);

						// Each z slice is a flat array laid out row by row, so (x,y) sits at
						// y*xs+x.
						short value = segment.getData()[z][y*xs+x];
						
						// Trimmen
						if(isInside && value > 0) {
							// Bits are numbered slice by slice. With xs=100 and ys=50, the voxel
							// (3,2,1) maps to 1*5000 + 2*100 + 3 = 5203.
							trimmedVoxels.set(z*ys*xs + y*xs+x, true);
						}
						
					}
				}
			}
		}
		
	}
	
	/**
	 * For each segment's dental-model overlay, selects every triangle with at least one vertex
	 * inside the planes. It then hands that index list to the matching SurfaceOverlayModel, or
	 * hands null when planes is null.
	 */
	private static void trimTrianglesInDentalArea(ActionController actionController, ArrayList<CBoneSegment> segments, 
			ArrayList<Plane3D> planes) {
		
		SurgeryContainer surgeryContainer = actionController.getSurgeryContainer();
		CephContainer cephContainer = actionController.getCephContainer();
		
		for(CBoneSegment segment : segments) {
			CSurfaceOverlay cs = surgeryContainer.getCSurfaceOverlayOfSegment(segment, SegmentAnnex.Type.DENTAL_MODEL);

			float[] vertices = cs.getVerticesF();
			int[] indices = cs.getAllIndices();
			
			// An overlay without vertices or indices is logged and skipped, and any earlier
			// selection on its model is left unchanged.
			if(vertices == null || vertices.length == 0 || indices == null || indices.length == 0) {
				RxLogWriter.LOG.error("TrimmingTool: vertices: " + (vertices == null ? "null" : vertices.length)
				+ ", indices: " + (indices == null ? "null" : indices.length)); 

				continue;
			}
			
			Point3d p1, p2, p3;
			
			// The reset path passes null planes; here the model's index list is set to null and no
			// triangles are tested.
			if(planes == null) {
				// no planes: remove the trimming from the surface overlay model
				HashMap<Integer, SurfaceOverlayModel> somsMap = actionController.getSurfaceOverlayModels(); 
				SurfaceOverlayModel oldSom = null;
				if(somsMap != null && somsMap.values() != null) {
					for(SurfaceOverlayModel som : somsMap.values()) {
						// A model matches if it wraps this exact overlay or shares its id; the
						// first match found is used.
						if(som.getSurfaceOverlay().equals(cs) || som.getId() == cs.getId()) {
							oldSom = som;
							break;
						}
					}
				}
				
				if(oldSom != null) {
					oldSom.updateConstantColorGeometryArrayIndicesList(null);
				}
				continue;
			} 

			// Vertices are stored untransformed, so each one is moved by the segment matrix first.
			// When the matrix is null, the vertices are used as they are.
			Matrix4d segment_matrix = SurgeryOperators.getSegmentTransformMatrix(segment, 
					cs.getMovementMatrix(), cs.getType());
			
			// At most indices.length entries can be selected, so temp cannot overflow.
			int[] temp = new int[indices.length];	// indices of the selected triangles
			int j = 0;
			// The index array is read as consecutive triples, one triangle each, and vertices as
			// x,y,z floats per index.
			for(int	i = 0; i < indices.length; i+=3){
				int idx1 = indices[i];
				int idx2 = indices[i+1];
				int idx3 = indices[i+2];
					
				p1 = new Point3d(vertices[3*idx1], vertices[3*idx1+1], vertices[3*idx1+2]);
				p2 = new Point3d(vertices[3*idx2], vertices[3*idx2+1], vertices[3*idx2+2]);
				p3 = new Point3d(vertices[3*idx3], vertices[3*idx3+1], vertices[3*idx3+2]);

				if(segment_matrix != null) {
				    segment_matrix.transform(p1);
				    segment_matrix.transform(p2);
				    segment_matrix.transform(p3);
				}
	
				// Points are converted from world to voxel coordinates, because the plane builders
				// convert the control points the same way.
				p1 = cephContainer.getWorldPointAsVoxelPoint(p1);
				p2 = cephContainer.getWorldPointAsVoxelPoint(p2);
				p3 = cephContainer.getWorldPointAsVoxelPoint(p3);

				boolean select1 = SurgeryOperators.isPointInsideConvexPolyhedron(planes, 
						new Vector3d(p1.x,p1.y,p1.z));
				boolean select2 = SurgeryOperators.isPointInsideConvexPolyhedron(planes, 
						new Vector3d(p2.x,p2.y,p2.z));
				boolean select3 = SurgeryOperators.isPointInsideConvexPolyhedron(planes, 
						new Vector3d(p3.x,p3.y,p3.z));

				// One vertex inside is enough, so triangles that straddle a plane are selected
				// too.
				if(select1 || select2 || select3) {
					try {
						temp[3*j] = idx1;
						temp[3*j+1] = idx2;
						temp[3*j+2] = idx3;
						j++;
					}catch(Exception e) {
					}
				}
			}

			// j counts selected triangles. For example, if 2 of 4 triangles are selected,
			// trimmedIndices holds 6 entries.
			int[] trimmedIndices = new int[j*3];
			System.arraycopy(temp, 0, trimmedIndices, 0, trimmedIndices.length);
			temp = new int[0];
			temp = null;
			
			HashMap<Integer, SurfaceOverlayModel> somsMap = actionController.getSurfaceOverlayModels(); 
			SurfaceOverlayModel oldSom = null;
			if(somsMap != null && somsMap.values() != null) {
				for(SurfaceOverlayModel som : somsMap.values()) {
					if(som.getSurfaceOverlay().equals(cs) || som.getId() == cs.getId()) {
						oldSom = som;
						break;
					}
				}
			}
			// If no model matches the overlay, the computed selection is discarded.
			if(oldSom != null) {
				oldSom.updateConstantColorGeometryArrayIndicesList(trimmedIndices);
			}
		}
	}
	
	/**
	 * Builds four bounding planes in voxel space from keys 4, 2 and 0 (right, front, left): the
	 * control-point plane, a plane through the right–left line extending along NDown, and one
	 * plane at each end.
	 */
	private static ArrayList<Plane3D> getCuttingPlanesForUpperJawVoxels(CephContainer cephContainer, 
			HashMap<Integer, SplintControlPoint> borderPoints) {
		
		Point3d pR = cephContainer.getWorldPointAsVoxelPoint(borderPoints.get(Integer.valueOf(4)).getPoint());
		Point3d pF = cephContainer.getWorldPointAsVoxelPoint(borderPoints.get(Integer.valueOf(2)).getPoint());
		Point3d pL = cephContainer.getWorldPointAsVoxelPoint(borderPoints.get(Integer.valueOf(0)).getPoint());

		// Schnittebene nach unten
		Vector3d NDown = SurgeryMath.getPlaneNormal(new Vector3d(pF), new Vector3d(pR), new Vector3d(pL));
		// Offsetting the right and left points along NDown gives the third point for the planes
		// through the right–left line and at the ends.
		Point3d pRDown = new Point3d(pR);
		pRDown.add(NDown);
		Point3d pLDown = new Point3d(pL);
		pLDown.add(NDown);
		// Schnittebene nach hinten
		Vector3d NForw = SurgeryMath.getPlaneNormal(new Vector3d(pL), new Vector3d(pR), new Vector3d(pRDown));
		// NForw is the normal of the plane through left, right and pRDown. Offsetting along it
		// supplies the extra corner for each end plane.
		Point3d pRForw = new Point3d(pR);
		pRForw.add(NForw);
		Point3d pLForw = new Point3d(pL);
		pLForw.add(NForw);
		
		// The plane order does not matter to the inside test, but each plane's point order passed
		// to getPlane must stay as written.
		ArrayList<Plane3D> planes = new ArrayList<Plane3D>();
		Plane3D plane;

		// 1. Ebene: Bodenfläche der quaderähnlichen Figur
		plane = getPlane(pR, pF, pL);
		planes.add(plane);
		
		// 2. unten
		plane = getPlane(pRDown, pR, pL);
		planes.add(plane);
		
		// 3. vorn
		plane = getPlane(pRForw, pR, pRDown);
		planes.add(plane);
		
		// 4. hinten
		plane = getPlane(pL, pLForw, pLDown);
		planes.add(plane);
		
		return planes;
	
	}
	
	/**
	 * Lower-jaw counterpart of getCuttingPlanesForUpperJawVoxels. It also uses keys 4, 2 and 0,
	 * which for the mandible hold the copies shifted by thickness. The point orders are mirrored
	 * to match.
	 */
	private static ArrayList<Plane3D> getCuttingPlanesForLowerJawVoxels(CephContainer cephContainer, 
			HashMap<Integer, SplintControlPoint> borderPoints) {
		
		Point3d pR = cephContainer.getWorldPointAsVoxelPoint(borderPoints.get(Integer.valueOf(4)).getPoint());
		Point3d pF = cephContainer.getWorldPointAsVoxelPoint(borderPoints.get(Integer.valueOf(2)).getPoint());
		Point3d pL = cephContainer.getWorldPointAsVoxelPoint(borderPoints.get(Integer.valueOf(0)).getPoint());

		// Schnittebene nach oben
		Vector3d NUp = SurgeryMath.getPlaneNormal(new Vector3d(pF), new Vector3d(pL), new Vector3d(pR));
		// NUp comes from the order front, left, right, which is the reverse of the upper builder's
		// front, right, left.
		Point3d pRUp = new Point3d(pR);
		pRUp.add(NUp);
		Point3d pLUp = new Point3d(pL);
		pLUp.add(NUp);
		// Schnittebene nach hinten
		Vector3d NForw = SurgeryMath.getPlaneNormal(new Vector3d(pL), new Vector3d(pLUp), new Vector3d(pR));
		Point3d pRForw = new Point3d(pR);
		pRForw.add(NForw);
		Point3d pLForw = new Point3d(pL);
		pLForw.add(NForw);
		
		ArrayList<Plane3D> planes = new ArrayList<Plane3D>();
		Plane3D plane;

		// 1. Ebene: Bodenfläche der quaderähnlichen Figur
		plane = getPlane(pL, pF, pR);
		planes.add(plane);
		
		// 2. oben
		plane = getPlane(pR, pRUp, pL);
		planes.add(plane);
		
		// 3. vorn
		plane = getPlane(pRForw, pRUp, pR);
		planes.add(plane);
		
		// 4. hinten
		plane = getPlane(pL, pLUp, pLForw);
		planes.add(plane);
		
		return planes;
	
	}
	
	/**
	 * Returns a single plane: the plane through keys 4, 2 and 0 moved by one NUp. The triangle
	 * test is therefore against that one plane only.
	 */
	private static ArrayList<Plane3D> getCuttingPlanesForUpperDentalModel(CephContainer cephContainer, 
			HashMap<Integer, SplintControlPoint> points) {
		
		Point3d pR = cephContainer.getWorldPointAsVoxelPoint(points.get(Integer.valueOf(4)).getPoint());
		Point3d pF = cephContainer.getWorldPointAsVoxelPoint(points.get(Integer.valueOf(2)).getPoint());
		Point3d pL = cephContainer.getWorldPointAsVoxelPoint(points.get(Integer.valueOf(0)).getPoint());

		// Schnittebene nach oben
		Vector3d NUp = SurgeryMath.getPlaneNormal(new Vector3d(pF), new Vector3d(pL), new Vector3d(pR));
		Point3d pRUp = new Point3d(pR);
		pRUp.add(NUp);
		Point3d pLUp = new Point3d(pL);
		pLUp.add(NUp);
		Point3d pFUp = new Point3d(pF);
		pFUp.add(NUp);
		
		ArrayList<Plane3D> planes = new ArrayList<Plane3D>();
		Plane3D plane;

		// 1. Ebene: Obere Bodenfläche der quaderähnlichen Figur
		plane = getPlane(pRUp, pFUp, pLUp);
		planes.add(plane);
		
		return planes;
	
	}
	
	/**
	 * Uses keys 5, 3 and 1 instead of 4, 2 and 0, and moves the plane through them by one NDown.
	 * It returns just that single plane.
	 */
	private static ArrayList<Plane3D> getCuttingPlanesForLowerDentalModel(CephContainer cephContainer, 
			HashMap<Integer, SplintControlPoint> points) {
		Point3d pR = cephContainer.getWorldPointAsVoxelPoint(points.get(Integer.valueOf(5)).getPoint());
		Point3d pF = cephContainer.getWorldPointAsVoxelPoint(points.get(Integer.valueOf(3)).getPoint());
		Point3d pL = cephContainer.getWorldPointAsVoxelPoint(points.get(Integer.valueOf(1)).getPoint());

		// Schnittebene nach unten
		Vector3d NDown = SurgeryMath.getPlaneNormal(new Vector3d(pL), new Vector3d(pF), new Vector3d(pR));
		Point3d pRDown = new Point3d(pR);
		pRDown.add(NDown);
		Point3d pLDown = new Point3d(pL);
		pLDown.add(NDown);
		Point3d pFDown = new Point3d(pF);
		pFDown.add(NDown);
		
		ArrayList<Plane3D> planes = new ArrayList<Plane3D>();
		Plane3D plane;

		// 1. Ebene: Untere Bodenfläche der quaderähnlichen Figur
		plane = getPlane(pLDown, pFDown, pRDown);
		planes.add(plane);
		
		return planes;
	
	}
	
	/**
	 * The plane is anchored at c1, with its normal taken from the three points in the given order.
	 * The callers' varied corner orders are what this method receives, so they must be kept when
	 * editing.
	 */
	private static Plane3D getPlane(Point3d c1, Point3d c2, Point3d c3) {
		Vector3d normal = SurgeryMath.getPlaneNormal(new Vector3d(c1), new Vector3d(c2), new Vector3d(c3));
		return new Plane3D(normal, new Vector3d(c1));
	}


}
