/*
 * Builds the planes for the Delaire analysis from landmarks and measures the angles between them.
 * updateCephPointRelatedObjects is the entry point after landmarks change. It picks the relevant
 * landmarks out of a list and rebuilds each affected plane from three points. It then derives the
 * parallel planes from planes built in earlier steps, so those steps must keep their order. After
 * that it asks the container to refresh measurements, planes, rows and rendering.
 * updateMeasurements turns the angles between plane normals into the α, β and γ measurement
 * values, and the type and name maps describe those measurement keys.
 */
package torrotor.ceph;

import java.util.ArrayList;
import java.util.HashMap;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.panoramic.ActionController;
import torrotor.surgery.PlaneModel;

import sellemex.types.AnatomicLandmark;

public class CephAnalysisDelaire extends CephAnalysis
{
	/**
	 * Keys shared by types_, names_ and the measurement-model map that updateMeasurements writes
	 * into.
	 */
	public static int MEAS_ANTERIOR_CRANIAL_BASE_ANGLE = 1;
	public static int MEAS_POSTERIOR_CRANIAL_BASE_ANGLE = 2;

	
	public static int MEAS_CRANIOFACIAL_ANGLE = 3;
	
	
	/**
	 * Maps each measurement key to its CephAnalysis kind; all three Delaire measurements are
	 * angles.
	 */
	public final static HashMap<Integer, Integer> types_;
	public final static HashMap<Integer, String> names_;
	
	static
	{		
		types_ = new HashMap<Integer, Integer>();
		types_.put( MEAS_ANTERIOR_CRANIAL_BASE_ANGLE, TYPE_ANGLE);
		types_.put( MEAS_POSTERIOR_CRANIAL_BASE_ANGLE, TYPE_ANGLE );
		types_.put( MEAS_CRANIOFACIAL_ANGLE, TYPE_ANGLE );
		

		names_ = new HashMap<Integer, String>();
		names_.put( MEAS_ANTERIOR_CRANIAL_BASE_ANGLE, "(\u03b1): Anterior cranial base angle");
		names_.put( MEAS_POSTERIOR_CRANIAL_BASE_ANGLE, "(\u03b2): Posterior cranial base angle" );		
		names_.put( MEAS_CRANIOFACIAL_ANGLE, "(\u03b3): Craniofacial angle" );		
	}
	
		
	public static void updateMeasurements( final ActionController controller,
			final HashMap<Integer, CephAnalysisMeasurementModel> measurementModels )
	{
		// The landmark list is used only to check for null, so the method returns when either the
		// landmarks or the planes are unavailable.
		ArrayList<AnatomicLandmark> landmarks = controller.getAnatomicLandmarks( 31 );
		
		HashMap<Integer, PlaneModel> planes = controller.getCephAnalysisPlanes();
		
		if( planes == null || landmarks == null )
			return;
		
		// 1. update angles:
		// Anterior Cranial base angle (alpha)
		{
			PlaneModel c1Plane = planes.get( PlaneModel.TYPE_DELAIRE_PLANE_C1 );
			PlaneModel c2Plane = planes.get( PlaneModel.TYPE_DELAIRE_PLANE_C2 );
			
			// Both planes and both normals must exist. Otherwise this block is skipped and the
			// measurement model keeps whatever value it had.
			if( c1Plane != null && c1Plane.getNormal() != null && c2Plane != null && c2Plane.getNormal() != null )
			{
				Vector3d n1 = c1Plane.getNormal(); 
				Vector3d n2 = c2Plane.getNormal();
				// The angle between the normals is in [0, π] and becomes 0 to 180 degrees.
				// Example: normals (0,0,1) and (0,1,1) are π/4 apart, giving 45.
				double alpha = n1.angle( n2 );
				alpha = (alpha / Math.PI) * 180d;				
				
				CephAnalysisMeasurementModel model = measurementModels.get( MEAS_ANTERIOR_CRANIAL_BASE_ANGLE );
				// Angles carry no points, so only the value is set.
				model.updateValues( null, null, null, alpha );
			}					
		}
		// Posterior Cranial base angle (beta)
		{
			PlaneModel c1Plane = planes.get( PlaneModel.TYPE_DELAIRE_PLANE_C1 );
			PlaneModel c3Plane = planes.get( PlaneModel.TYPE_DELAIRE_PLANE_C3 );
			
			if( c1Plane != null && c1Plane.getNormal() != null && c3Plane != null && c3Plane.getNormal() != null )
			{
				Vector3d n1 = c1Plane.getNormal(); 
				Vector3d n2 = c3Plane.getNormal();
				double beta = n1.angle( n2 );
				beta = (beta / Math.PI) * 180d;				
				
				CephAnalysisMeasurementModel model = measurementModels.get( MEAS_POSTERIOR_CRANIAL_BASE_ANGLE );
				model.updateValues( null, null, null, beta );
			}					
		}
		
		// Craniofacial Angle (gamma)					
		{
			PlaneModel c1Plane = planes.get( PlaneModel.TYPE_DELAIRE_PLANE_C1 );
			PlaneModel f1Plane = planes.get( PlaneModel.TYPE_DELAIRE_PLANE_F1 );
			
			if( c1Plane != null && c1Plane.getNormal() != null && f1Plane != null && f1Plane.getNormal() != null )
			{
				Vector3d n1 = c1Plane.getNormal(); 
				Vector3d n2 = f1Plane.getNormal();
				double gamma = n1.angle( n2 );
				gamma = (gamma / Math.PI) * 180d;				
				
				CephAnalysisMeasurementModel model = measurementModels.get( MEAS_CRANIOFACIAL_ANGLE );
				model.updateValues( null, null, null, gamma );
			}					
		}
	}
	
	/**
	 * newLandmark null means a full refresh: each plane is rebuilt only when all of its landmarks
	 * are present and defined. A non-null newLandmark rebuilds just the planes that depend on its
	 * type.
	 */
	public static void updateCephPointRelatedObjects( final AnatomicLandmark newLandmark, ArrayList<AnatomicLandmark> allLandmarksForFilter, final CephContainer container )
	{
		AnatomicLandmark mr = null;
		AnatomicLandmark ml = null;
		AnatomicLandmark pcpr = null;
		AnatomicLandmark pcpl = null;
		AnatomicLandmark sso = null;
		AnatomicLandmark od = null;		
		AnatomicLandmark frr = null;
		AnatomicLandmark frl = null;
		AnatomicLandmark frm = null;
		AnatomicLandmark at = null;
		AnatomicLandmark opticm = null; // optic canal median
		AnatomicLandmark cans = null; // corrected anterior nasal spine projection
		AnatomicLandmark pcpm = null; // posterior clinoid process median(!)
		AnatomicLandmark ptim = null; // protuberantia temporalis interna median(!)
		AnatomicLandmark npm = null; // nasopalatine canal median(!)
		AnatomicLandmark supraom = null; // supraorbitale median
				
		// Each landmark type keeps the last match in the list, so a duplicate type overrides an
		// earlier one. Types not listed here are ignored.
		for( AnatomicLandmark landmark : allLandmarksForFilter )
		{
			if( landmark.getType() == AnatomicLandmark.Type.M_RIGHT )
				mr = landmark;
			else if( landmark.getType() == AnatomicLandmark.Type.M_LEFT )
				ml = landmark;		
			else if( landmark.getType() == AnatomicLandmark.Type.POSTERIOR_CLINOID_PROCESS_RIGHT )
				pcpr = landmark;		
			else if( landmark.getType() == AnatomicLandmark.Type.POSTERIOR_CLINOID_PROCESS_LEFT )
				pcpl = landmark;
			else if( landmark.getType() == AnatomicLandmark.Type.SPHENO_OCCIPITAL_SYNCHONDROSIS )
				sso = landmark;
			else if( landmark.getType() == AnatomicLandmark.Type.ODONTOID_PROCESS )
				od = landmark;		
			else if( landmark.getType() == AnatomicLandmark.Type.FORAMEN_ROTUNDUM_RIGHT )
				frr = landmark;
			else if( landmark.getType() == AnatomicLandmark.Type.FORAMEN_ROTUNDUM_LEFT )
				frl = landmark;
			else if( landmark.getType() == AnatomicLandmark.Type.FORAMEN_ROTUNDUM_MEDIAN )
				frm = landmark;		
			else if( landmark.getType() == AnatomicLandmark.Type.ATLAS_ARCH )
				at = landmark;
			else if( landmark.getType() == AnatomicLandmark.Type.OPTIC_CANAL_MEDIAN )
				opticm = landmark;
			else if( landmark.getType() == AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE_PROJECTION )
				cans = landmark;
			else if( landmark.getType() == AnatomicLandmark.Type.POSTERIOR_CLINOID_PROCESS_MEDIAN )
				pcpm = landmark;
			else if( landmark.getType() == AnatomicLandmark.Type.PTI_MEDIAN )
				ptim = landmark;		
			else if( landmark.getType() == AnatomicLandmark.Type.NASOPALATINE_CANAL_MEDIAN )
				npm = landmark;
			else if( landmark.getType() == AnatomicLandmark.Type.SUPRAORBITALE_MEDIAN )
				supraom = landmark;		
		}
		
		
		// 1. orbitomaxillar plane (supraorbitale median (soba), foramen rotundum median (x8), optic canal median (x7))
		boolean updateOrbitoMaxillarPlane = 
				(newLandmark == null && (supraom != null && ! supraom.isUndefined()) && (frm != null && ! frm.isUndefined()) && (opticm != null && ! opticm.isUndefined())) ||
				(newLandmark != null && 
					(newLandmark.getType() == AnatomicLandmark.Type.SUPRAORBITALE_RIGHT || newLandmark.getType() == AnatomicLandmark.Type.SUPRAORBITALE_LEFT ||
					newLandmark.getType() == AnatomicLandmark.Type.FORAMEN_ROTUNDUM_RIGHT || newLandmark.getType() == AnatomicLandmark.Type.FORAMEN_ROTUNDUM_LEFT ||					
					newLandmark.getType() == AnatomicLandmark.Type.OPTIC_CANAL_RIGHT || newLandmark.getType() == AnatomicLandmark.Type.OPTIC_CANAL_LEFT)
						
				);
	
		// The plane is built from median points, yet for a new landmark it is refreshed by the
		// right or left points. A change to either side triggers a rebuild from the current median
		// landmarks.
		updatePlane( updateOrbitoMaxillarPlane, container,
						PlaneModel.TYPE_DELAIRE_PLANE_ORBITOMAXILLAR, 
						supraom, frm, opticm );						
		
		
		// 2. C1 plane (right and left M-point and median point of posterior clinoid processes)
		boolean updateC1Plane = 
				(newLandmark == null 
				&& (mr != null && ! mr.isUndefined()) && (ml != null && ! ml.isUndefined()) && (pcpm != null && ! pcpm.isUndefined()) ||
				(newLandmark != null && 
					(newLandmark.getType() == AnatomicLandmark.Type.M_RIGHT || newLandmark.getType() == AnatomicLandmark.Type.M_LEFT ||
					newLandmark.getType() == AnatomicLandmark.Type.POSTERIOR_CLINOID_PROCESS_MEDIAN)		
				));		
		
		updatePlane( updateC1Plane, container, PlaneModel.TYPE_DELAIRE_PLANE_C1, mr, ml, pcpm );
		
		
		// 3. C2 plane (right M-point, left M-point and Sphenooccipitalsynchondrose)
		
		boolean updateC2Plane = 
				(newLandmark == null 
				&& (mr != null && ! mr.isUndefined()) && (ml != null && ! ml.isUndefined()) && (sso != null && ! sso.isUndefined()) ||				
				(newLandmark != null && 
					(newLandmark.getType() == AnatomicLandmark.Type.M_RIGHT || newLandmark.getType() == AnatomicLandmark.Type.M_LEFT ||
					newLandmark.getType() == AnatomicLandmark.Type.SPHENO_OCCIPITAL_SYNCHONDROSIS)));
		
		updatePlane( updateC2Plane, container, PlaneModel.TYPE_DELAIRE_PLANE_C2, mr, ml, sso );

		
		// 4. C3 plane (right PCP, left PCP and Odontoid process)
		boolean updateC3Plane = 
				(newLandmark == null
					&& (pcpr != null && ! pcpr.isUndefined()) && (pcpl != null && ! pcpl.isUndefined()) && (od != null && ! od.isUndefined()) ||				
				(newLandmark != null && 
					(newLandmark.getType() == AnatomicLandmark.Type.POSTERIOR_CLINOID_PROCESS_RIGHT || newLandmark.getType() == AnatomicLandmark.Type.POSTERIOR_CLINOID_PROCESS_LEFT ||
					newLandmark.getType() == AnatomicLandmark.Type.ODONTOID_PROCESS)));
		
		updatePlane( updateC3Plane, container, PlaneModel.TYPE_DELAIRE_PLANE_C3, pcpr, pcpl, od );
		
		// 5. F2 plane (right Foramen Rotundum, left Foramen Rotundum and PTI median)
		boolean updateF2Plane = 
				(newLandmark == null 
				&& (frr != null && ! frr.isUndefined()) && (frl != null && ! frl.isUndefined()) && (ptim != null && ! ptim.isUndefined()) ||		
				(newLandmark != null && 
				(newLandmark.getType() == AnatomicLandmark.Type.FORAMEN_ROTUNDUM_RIGHT || newLandmark.getType() == AnatomicLandmark.Type.FORAMEN_ROTUNDUM_LEFT ||
				 newLandmark.getType() == AnatomicLandmark.Type.PTI_MEDIAN)));
		
		updatePlane( updateF2Plane, container, PlaneModel.TYPE_DELAIRE_PLANE_F2, frr, frl, ptim );
		
		// 6. F3 plane (Atlas Arch and parallel to F2):
		PlaneModel f2Plane = container.getCephAnalysisPlane( PlaneModel.TYPE_DELAIRE_PLANE_F2 );
		// F2 is read from the container after step 5, so it already reflects this call. Moving
		// step 5 below this line would build F3 from a stale F2.
		boolean updateF3Plane = 
				(newLandmark == null && (at != null && ! at.isUndefined()) && f2Plane != null  ||
				(newLandmark != null && newLandmark.getType() == AnatomicLandmark.Type.ATLAS_ARCH));
		
		// F3 passes through the atlas arch point and is parallel to F2. A missing F2 or an
		// undefined landmark removes F3.
		updateParallelPlane( updateF3Plane, container, PlaneModel.TYPE_DELAIRE_PLANE_F3, at, f2Plane );
				
		// 7. F4 plane (Nasopalatine canal median and parallel to C1): 
		PlaneModel c1Plane = container.getCephAnalysisPlane( PlaneModel.TYPE_DELAIRE_PLANE_C1 );
		// Depends on C1 having been rebuilt in step 2 above.
		boolean updateF4Plane = 
				(newLandmark == null && (npm != null && ! npm.isUndefined()) && c1Plane != null  ||
				(newLandmark != null && newLandmark.getType() == AnatomicLandmark.Type.NASOPALATINE_CANAL_MEDIAN));
		
		updateParallelPlane( updateF4Plane, container, PlaneModel.TYPE_DELAIRE_PLANE_F4, npm, c1Plane );
		
		// 8. F6 plane (Anterior nasal spine projection (corrected) and parallel to C2):
		PlaneModel c2Plane = container.getCephAnalysisPlane( PlaneModel.TYPE_DELAIRE_PLANE_C2 ); 
		// Depends on C2 having been rebuilt in step 3 above.
		boolean updateF6Plane = 
				(newLandmark == null && (cans != null && ! cans.isUndefined()) && c2Plane != null  ||
				(newLandmark != null && newLandmark.getType() == AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE_PROJECTION));
		
		updateParallelPlane( updateF6Plane, container, PlaneModel.TYPE_DELAIRE_PLANE_F6, cans, c2Plane );
		
		
		// update measurements:
		container.updateCephAnalysisMeasurements();
		// These refreshes run only after every plane has been set, so the measurements read the
		// final geometry of all planes.
		container.updateCephAnalysisPlanes();
		container.updateAnalysisRowPanels();
		container.updateCephAnalysisInRendering();			
	}
	
	/**
	 * If no update is needed but one of the three landmarks is undefined, the plane is removed by
	 * passing null corners. If neither applies, the plane is left as it is. All three landmarks
	 * must be non-null on either path.
	 */
	private static void updatePlane( boolean needToUpdate, CephContainer container, int type, AnatomicLandmark lm1, AnatomicLandmark lm2, AnatomicLandmark lm3 )
	{
		if( needToUpdate )
		{
			// Head orientation and segment transform are always applied here, whatever the
			// container's toggles say, so planes follow the simulated, head-oriented positions.
			Point3d lm1_transformed = container.getTransformedCoordinatesOfAnatomicLandmark( lm1, true, true );
			Point3d lm2_transformed = container.getTransformedCoordinatesOfAnatomicLandmark( lm2, true, true );
			Point3d lm3_transformed = container.getTransformedCoordinatesOfAnatomicLandmark( lm3, true, true );
			// The container turns the three points into the corner array that the base updatePlane
			// consumes.
			Vector3d[] corners = container.getPlane( lm1_transformed, lm2_transformed, lm3_transformed );
			updatePlane( container, type, PlaneModel.DIR_OTHER, corners );
		}
		else if( lm1.isUndefined() || lm2.isUndefined() || lm3.isUndefined() )
			updatePlane( container, type, PlaneModel.DIR_OTHER, null );		
	}
	
	/**
	 * Same contract as the three-point variant. It also removes the plane when its reference plane
	 * does not exist.
	 */
	private static void updateParallelPlane( boolean needToUpdate, CephContainer container, int type, AnatomicLandmark lm, PlaneModel plane )
	{
		if( needToUpdate )
		{
			Point3d lm_transformed = container.getTransformedCoordinatesOfAnatomicLandmark( lm, true, true );
			// The new plane passes through the landmark with the orientation of the reference
			// plane.
			Vector3d[] corners = container.getParallelPlane( lm_transformed, plane );
			updatePlane( container, type, PlaneModel.DIR_OTHER, corners );
		}
		else if( lm.isUndefined() || plane == null )
			updatePlane( container, type, PlaneModel.DIR_OTHER, null );		
	}
	
	
}
