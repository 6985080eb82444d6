/*
 * Computes cephalometric measurements from anatomic landmarks and keeps the analysis planes of a
 * CephContainer up to date, as static helpers for concrete analyses. Each measurement asks the
 * container for landmark coordinates, with or without head orientation and segment transform, and
 * turns them into a number. The number is written into a CephAnalysisMeasurementModel and also
 * returned. Coordinates taken without the segment transform give the pre-operative position, and
 * coordinates taken with it give the simulated position, so movements and changes are differences
 * between the two. updatePlane creates, moves or removes a container plane depending on whether a
 * plane of that type exists and whether corners were supplied.
 */
package torrotor.ceph;

import java.awt.Color;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.surgery.PlaneModel;

import sellemex.types.AnatomicLandmark;
import sellemex.melmetra.ImageAttrib;

public abstract class CephAnalysis 
{
	/**
	 * Measurement kind codes; the model-driven updateMeasurement compares model.getType() against
	 * TYPE_POINT_MOVEMENT and TYPE_DISTANCE, and any other kind yields NaN there.
	 */
	public static int TYPE_DISTANCE = 1;
	public static int TYPE_ANGLE = 2;
	public static int TYPE_OTHER = 3;
	public static int TYPE_POINT_MOVEMENT = 4;

	// colors:
	public static Color COLOR_BLUE =  new Color( 51, 153, 255);
	/**
	 * Colors are plain RGB triples with full opacity; the light variants are the same hues mixed
	 * toward white.
	 */
	public static Color COLOR_LIGHT_BLUE = new Color( 132, 193, 255);
	public static Color COLOR_YELLOW = new Color( 248, 255, 132);
	public static Color COLOR_GREEN = new Color( 130, 232, 130);	
	public static Color COLOR_LIGHT_RED = new Color( 255, 125, 125);
	public static Color COLOR_RED = new Color( 255, 51, 51);
	
	
	/**
	 * Updates the point movement of a landmark (without and with segment transform).
	 * @return total movement in mm, or NaN if the landmark is missing or undefined
	 */
	protected static double updateMeasurement( final CephContainer cephContainer, 
			final CephAnalysisMeasurementModel model, final AnatomicLandmark p )
	{
		// A null landmark returns NaN before the model is touched, while an undefined one falls
		// through to resetValues below.
		if( p == null )
			return Double.NaN;
		
		boolean includeHeadOrientation = cephContainer.getIncludeHeadOrientation();
		boolean includeSegmentTransform = cephContainer.getIncludeSegmentTransform();
		
		if( ! p.isUndefined() )
		{
			// p1 is the landmark without the segment transform and p2 is the landmark with it,
			// when the container enables it; with the segment transform switched off both are
			// equal and the movement is 0.
			Point3d p1 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark( p, includeHeadOrientation, false );
			Point3d p2 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark( p, includeHeadOrientation, includeSegmentTransform );
			// Example: p1 (0,0,0) and p2 (3,4,0) give total 5 and deltas dx 3, dy 4, dz 0, all in
			// the container's coordinate units.
			double total = p1.distance( p2 );
			
			double dx = p2.x - p1.x;
			double dy = p2.y - p1.y;
			double dz = p2.z - p1.z;
			
			model.updateNumbers( total, dx, dy, dz );
			
			return total;
		}
		else
		{
			model.resetValues();
			return Double.NaN;
		}		
	}
	
	/**
	 * Updates the distance of a landmark to a plane.
	 * @return currently set distance in mm
	 */
	protected static double updateMeasurement( final CephContainer cephContainer, 
			final CephAnalysisMeasurementModel model, 
			final AnatomicLandmark p, final PlaneModel plane, final boolean useSignedDistance )
	{
		if( p == null )
			return Double.NaN;
		
		boolean includeHeadOrientation = cephContainer.getIncludeHeadOrientation();
		boolean includeSegmentTransform = cephContainer.getIncludeSegmentTransform();
		
		// A missing plane is handled like an undefined landmark: the model is reset and NaN
		// returned.
		if( ! p.isUndefined() && plane != null )
		{
			Point3d movedPoint = cephContainer.getTransformedCoordinatesOfAnatomicLandmark( p, includeHeadOrientation, includeSegmentTransform );
			// dist runs from the projection on the plane to the moved point, so its length is the
			// point-to-plane distance.
			Point3d projectedMovedPoint = plane.getProjectedPointOnPlane( movedPoint );
		
			Vector3d dist = new Vector3d( movedPoint );
			dist.sub( new Vector3d( projectedMovedPoint ) );
			
			// The signed distance keeps a single component of dist, chosen by the plane direction:
			// x for sagittal, y for coronal, z for axial. Example: moved (5,2,1) projected to
			// (3,2,1) on a sagittal plane gives dist (2,0,0) and d = 2, or -2 from the other side.
			if( useSignedDistance )
			{
				if( plane.getDir() == PlaneModel.DIR_SAGITTAL )
				{
					double d = dist.x;
					model.updateValues( movedPoint, projectedMovedPoint, null, d );
					return d;
				}
				else if( plane.getDir() == PlaneModel.DIR_CORONAL )
				{
					double d = dist.y;
					model.updateValues( movedPoint, projectedMovedPoint, null, d );
					return d;
				}
				else if( plane.getDir() == PlaneModel.DIR_AXIAL )
				{
					double d = dist.z;
					model.updateValues( movedPoint, projectedMovedPoint, null, d );
					return d;
				}
				else
					return Double.NaN;				
			}
			else
			{
				model.updateValues( movedPoint, projectedMovedPoint, null, dist.length() );
				return dist.length(); // distance of point to plane 
			}					
		}
		else
		{
			model.resetValues();
			return Double.NaN;
		}						
	}	

	/**
	 * Updates the distance between two landmarks.
	 * @return distance in mm, or NaN if a landmark is missing or undefined
	 */
	protected static double updateMeasurement( final CephContainer cephContainer, 
			final CephAnalysisMeasurementModel model, 
			final AnatomicLandmark p1, final AnatomicLandmark p2 )
	{
		if( p1 == null || p2 == null )
			return Double.NaN;
		
		boolean includeHeadOrientation = cephContainer.getIncludeHeadOrientation();
		boolean includeSegmentTransform = cephContainer.getIncludeSegmentTransform();
		
		if( ! p1.isUndefined() && ! p2.isUndefined() )
		{
			Point3d movedPoint1 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark( p1, includeHeadOrientation, includeSegmentTransform );
			Point3d movedPoint2 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark( p2, includeHeadOrientation, includeSegmentTransform );
			// Both points carry the same head-orientation and segment-transform settings, so the
			// result is the simulated distance, not the change from the pre-operative one.
			double d = movedPoint1.distance( movedPoint2 );
		
			model.updateValues( movedPoint1, movedPoint2, null, d );
			return d; 			
		}
		else
		{
			model.resetValues();
			return Double.NaN;
		}						
	}
	
	
	/**
	 * Gets distance between two points in 3D respecting head orientation
	 * @param includeSegmentTransform - if true simulated situation is considered and point moves are included
	 */
	protected static double getDistance( final CephContainer cephContainer, final AnatomicLandmark p1, final AnatomicLandmark p2, final boolean includeSegmentTransform )
	{
		// Unlike the updateMeasurement overloads, there is no null or undefined check here;
		// callers pass landmarks that are known to be present. Only head orientation is read from
		// the container, and the segment transform comes from the argument.
		boolean includeHeadOrientation = cephContainer.getIncludeHeadOrientation();
		
		Point3d transformedP1 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark( p1, includeHeadOrientation, includeSegmentTransform );
		Point3d transformedP2 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark( p2, includeHeadOrientation, includeSegmentTransform );
		return transformedP1.distance( transformedP2 );
	}

	/**
	 * Gets angle in degrees between three points (median point is the point where the angle is measured) in 3D respecting head orientation
	 * @param p2 - median point
	 * @param includeSegmentTransform - if true simulated situation is considered and point moves are included
	 */
	protected static double getAngle( final CephContainer cephContainer, final AnatomicLandmark p1, final AnatomicLandmark p2, final AnatomicLandmark p3, final boolean includeSegmentTransform )
	{
		boolean includeHeadOrientation = cephContainer.getIncludeHeadOrientation();
		
		Point3d transformedP1 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark( p1, includeHeadOrientation, includeSegmentTransform );
		Point3d transformedP2 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark( p2, includeHeadOrientation, includeSegmentTransform );
		Point3d transformedP3 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark( p3, includeHeadOrientation, includeSegmentTransform );
		
		// Both vectors start at the vertex p2, so the angle is measured at p2 between the
		// directions toward p1 and p3.
		Vector3d v1 = new Vector3d( transformedP1 );
		v1.sub( transformedP2 );
	
		Vector3d v2 = new Vector3d( transformedP3 );
		v2.sub( transformedP2 );
		
		// Vector3d.angle returns radians in [0, π], so the result lies between 0 and 180 degrees.
		// Example: p1 (1,0,0), p2 (0,0,0) and p3 (0,1,0) give π/2, which becomes 90.
		double angle = v2.angle(v1);
		angle = (angle / Math.PI) * 180d;
		return angle;
	}
	
	
	/**
	 * Reads the landmarks and the kind from the model itself instead of taking them as arguments.
	 * Unlike the other overloads, a missing or undefined landmark returns NaN here without
	 * resetting the model.
	 */
	protected static double updateMeasurement( final CephContainer cephContainer, final CephAnalysisMeasurementModel model )
	{
		AnatomicLandmark lm1 = model.getAnatomicLandmark1();
		AnatomicLandmark lm2 = model.getAnatomicLandmark2();
		
		boolean includeHeadOrientation = cephContainer.getIncludeHeadOrientation();
		boolean includeSegmentTransform = cephContainer.getIncludeSegmentTransform();
		
		if( model.getType() == TYPE_POINT_MOVEMENT )
		{				
			if( lm1 != null && ! lm1.isUndefined() )
			{
				// The landmark's own pre-operative and simulated positions, as in the
				// point-movement overload.
				Point3d p1 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark( lm1, includeHeadOrientation, false );
				Point3d p2 = cephContainer.getTransformedCoordinatesOfAnatomicLandmark( lm1, includeHeadOrientation, includeSegmentTransform );
				double total = p1.distance( p2 );

				double dx = p2.x - p1.x;
				double dy = p2.y - p1.y;
				double dz = p2.z - p1.z;

				model.updateNumbers( total, dx, dy, dz );				
				return total;
			}
			else
				return Double.NaN;
		}
		else if( model.getType() == TYPE_DISTANCE )
		{			
			// Both landmarks must be present and defined. Each one is read twice, once without and
			// once with the segment transform.
			if( lm1 != null && ! lm1.isUndefined() && lm2 != null && ! lm2.isUndefined() )
			{
				Point3d lm1PreOp = cephContainer.getTransformedCoordinatesOfAnatomicLandmark( lm1, includeHeadOrientation, false );
				Point3d lm1PostOp = cephContainer.getTransformedCoordinatesOfAnatomicLandmark( lm1, includeHeadOrientation, includeSegmentTransform );
				
				Point3d lm2PreOp = cephContainer.getTransformedCoordinatesOfAnatomicLandmark( lm2, includeHeadOrientation, false );
				Point3d lm2PostOp = cephContainer.getTransformedCoordinatesOfAnatomicLandmark( lm2, includeHeadOrientation, includeSegmentTransform );

				double preOp = lm1PreOp.distance( lm2PreOp );
				double simulated = lm1PostOp.distance( lm2PostOp );			
				// The model's displayed value is the change in distance, while the simulated
				// distance is returned. Example: 40 pre-operative and 43 simulated store 3 and
				// return 43.
				model.updateValues( lm1PostOp, lm2PostOp, null, simulated - preOp );
				// The three numbers are the pre-operative distance, the simulated distance and
				// their difference, in that order.
				model.updateNumbers( preOp, simulated, simulated - preOp );				
				return simulated;
			}
			else
				return Double.NaN;
		}					
		else return Double.NaN;			
	}	
	
	/**
	 * Decision table: no plane and no corners does nothing; an existing plane with corners is
	 * moved; an existing plane without corners is removed; corners without a plane create one.
	 * When corners are given they must hold at least four entries.
	 */
	protected static void updatePlane( CephContainer container, int type, int dir, Vector3d[] corners )
	{
		PlaneModel plane = container.getCephAnalysisPlane( type );

		if( plane == null && corners == null )
			return;
		
		if( plane != null )
		{
			// The dir argument only matters when a plane is created; an existing plane keeps its
			// direction and only gets new corners.
			if( corners != null )
			{
				plane.updateCoords( corners[0], corners[1], corners[2], corners[3] );
				// Visibility is reapplied on every update, so a moved plane follows the
				// container's current show or hide setting.
				plane.setVisible( container.areCephAnalysisPlanesVisible() );
			}
			else
				container.removeCephAnalysisPlane( type );
		}
		else 
		{
			PlaneModel newPlane = new PlaneModel( type, dir, corners[0], corners[1], corners[2], corners[3], false, 0.5f );			
			// A result of -1 means the plane type has no color attribute, and the new plane keeps
			// the color PlaneModel gives it.
			int attribType = PlaneModel.getImageAttribTypeForPlaneColor( type );
			
			if( attribType != -1 )
			{	
				// The color is read from the root segment's attribute as a packed RGB int; without
				// that attribute the default color stays.
				ImageAttrib attr = container.getRootSegment().getAttrib( attribType );

				if( attr != null )
					newPlane.setColor( new Color( attr.getIntValue() ) );
			}
			newPlane.setVisible( container.areCephAnalysisPlanesVisible() );
			container.addCephAnalysisPlane( newPlane );
		}
	}
}
