/*
 * Places slice planes inside the volume and writes each plane's corner and edge vectors into
 * renderer attributes. Each update method reads an orientation's width, height and base vectors
 * and its sizes for one axis. It moves from the orientation's center to the plane's lower corner,
 * steps along the base vector by the slice value, and scales by pixel size. Explorer, surgery,
 * ceph and compare planes then pass through a set helper that divides the corner by an axis size
 * and negates its z. The pan planes do those steps inline, while the cross-section and
 * implant-centric planes build three-point frames.
 */
package torrotor.renderer;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.vecmath.Point3d;
import belsatec.implant.ModelChangeListener;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;

public class RendererPanelRT extends JPanel implements IPrintablePanel,
										SliceChangeListener,
										ActionModeChangeListener,
										ModuleChangeListener,
										AnnotationChangeListener,
										ImageChangeListener,
									    ModelChangeListener {
	private CrossCubeOrientation m_ExpOrientation;
	private CrossCubeOrientation m_SurgeryOrientation;
	private CrossCubeOrientation m_CephOrientation;
	private CubeOrientation m_PanOrientation;
	/**
	 * Only element 0 is read here, by updateComparePlane, so the array must hold at least one
	 * orientation before that call.
	 */
	private CrossCubeOrientation m_SuperimposeOrientations[];
	private CubeRenderer m_CubeRenderer;
	private Surgery3DObjects surgeryObjects_;
	private Ceph3DObjects cephObjects_;
	protected ImageController m_ImageController;
	/**
	 * These start at 0 and divide plane corners in the set helpers and pan updates; while still 0
	 * the double division gives infinite coordinates instead of throwing.
	 */
	protected int m_XSize=0, m_YSize=0, m_ZSize=0;
	
	/**
	 * wdir and hdir multiply the width and height vectors, so passing -1 mirrors the plane along
	 * that edge while its corner is still computed from the flipped vectors.
	 */
	private void updateExplorerPlane(double slice, Object dir, int wdir, int hdir) {
		RxVector3 uw = new RxVector3(m_ExpOrientation.getWidthVec(dir));
		uw = uw.scale(wdir);
		RxVector3 uh = new RxVector3(m_ExpOrientation.getHeightVec(dir));
		uh = uh.scale(hdir);
		RxVector3 ud = new RxVector3(m_ExpOrientation.getBaseVec(dir));
		int w = m_ExpOrientation.getSize(m_ExpOrientation.getWidthDir(dir));
		int h = m_ExpOrientation.getSize(m_ExpOrientation.getHeightDir(dir));
		int d = m_ExpOrientation.getSize(dir);
		
		RxVector3 center = new RxVector3(m_ExpOrientation.getCenter(dir));
		// Every plane update shifts the orientation center by minus getSizeX() along z before
		// taking the corner, so all planes share the same z origin.
		center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
		// Moves from the center back half of each extent. For example, w=100, h=80, d=60 gives
		// corner = center - 50*uw - 40*uh - 30*ud, so slice 0 is the first face along the base
		// direction.
		RxVector3 uc = center.add(uw.scale(w*-.5)).add(uh.scale(h*-.5)).add(ud.scale(d*-.5));

		// With getSizeX()=400 and 0.25 mm pixels, scaling is 100. The corner and the slice offset
		// are both multiplied by it, so the result equals (corner + slice*ud)*scaling.
		double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
		uc = uc.scale(scaling);
		uc = uc.add(ud.scale(slice).scale(scaling));
		
		// The height vector is passed before the width vector, matching the parameter order of
		// setExplorerPlane.
		setExplorerPlane(dir, uc, uh.scale(scaling), uw.scale(scaling));
	}
	
	/**
	 * Same arithmetic as updateExplorerPlane, but the result goes to the surgery objects' slice
	 * attributes through setSurgeryPlane.
	 */
	private void updateSurgeryPlane(double slice, Object dir, int wdir, int hdir) {
		RxVector3 uw = new RxVector3(m_SurgeryOrientation.getWidthVec(dir));
		uw = uw.scale(wdir);
		RxVector3 uh = new RxVector3(m_SurgeryOrientation.getHeightVec(dir));
		uh = uh.scale(hdir);
		RxVector3 ud = new RxVector3(m_SurgeryOrientation.getBaseVec(dir));
		int w = m_SurgeryOrientation.getSize(m_SurgeryOrientation.getWidthDir(dir));
		int h = m_SurgeryOrientation.getSize(m_SurgeryOrientation.getHeightDir(dir));
		int d = m_SurgeryOrientation.getSize(dir);
		RxVector3 center = new RxVector3(m_SurgeryOrientation.getCenter(dir));
		center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
		RxVector3 uc = center.add(uw.scale(w*-.5)).add(uh.scale(h*-.5)).add(ud.scale(d*-.5));

		double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
		uc = uc.scale(scaling);
		uc = uc.add(ud.scale(slice).scale(scaling));
		
		setSurgeryPlane(dir, uc, uh.scale(scaling), uw.scale(scaling));
	}
	
	/**
	 * Same arithmetic as updateExplorerPlane, but the result goes to the ceph objects' slice
	 * attributes through setCephPlane.
	 */
	private void updateCephPlane(double slice, Object dir, int wdir, int hdir) {
		RxVector3 uw = new RxVector3(m_CephOrientation.getWidthVec(dir));
		uw = uw.scale(wdir);
		RxVector3 uh = new RxVector3(m_CephOrientation.getHeightVec(dir));
		uh = uh.scale(hdir);
		RxVector3 ud = new RxVector3(m_CephOrientation.getBaseVec(dir));
		int w = m_CephOrientation.getSize(m_CephOrientation.getWidthDir(dir));
		int h = m_CephOrientation.getSize(m_CephOrientation.getHeightDir(dir));
		int d = m_CephOrientation.getSize(dir);
		RxVector3 center = new RxVector3(m_CephOrientation.getCenter(dir));
		center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
		RxVector3 uc = center.add(uw.scale(w*-.5)).add(uh.scale(h*-.5)).add(ud.scale(d*-.5));

		double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
		uc = uc.scale(scaling);
		uc = uc.add(ud.scale(slice).scale(scaling));
		
		setCephPlane(dir, uc, uh.scale(scaling), uw.scale(scaling));
	}
	
	/**
	 * The scale uses this orientation's own depth d instead of getSizeX(), and 1/d is passed on as
	 * the divisor. For example, d=300 and 0.25 mm pixels give scaling 75, and the corner's net
	 * factor becomes 75/300 = 0.25.
	 */
	private void updateComparePlane(double slice, Object dir, int wdir, int hdir) {
		CrossCubeOrientation orientation = m_SuperimposeOrientations[0];
		RxVector3 uw = new RxVector3(orientation.getWidthVec(dir));
		uw = uw.scale(wdir);
		RxVector3 uh = new RxVector3(orientation.getHeightVec(dir));
		uh = uh.scale(hdir);
		RxVector3 ud = new RxVector3(orientation.getBaseVec(dir));
		int w = orientation.getSize(orientation.getWidthDir(dir));
		int h = orientation.getSize(orientation.getHeightDir(dir));
		int d = orientation.getSize(dir);
		RxVector3 center = new RxVector3(orientation.getCenter(dir));
		center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
		RxVector3 uc = center.add(uw.scale(w*-.5)).add(uh.scale(h*-.5)).add(ud.scale(d*-.5));

		double scaling = d * m_ImageController.getPixelSizeMM();
		uc = uc.scale(scaling);
		uc = uc.add(ud.scale(slice).scale(scaling));
		setComparePlane(dir, uc, uh.scale(scaling), uw.scale(scaling), 1.0 / d);
	}
	
	/**
	 * Only the corner is divided by the matching axis size and has its z negated; the edge vectors
	 * are stored unchanged. dir is compared by reference, so a value other than the three
	 * constants changes nothing.
	 */
	private void setExplorerPlane(Object dir, RxVector3 uc, RxVector3 uh, RxVector3 uw) {
		RxVector3 ucs = new RxVector3(uc);
		if( dir == CubeOrientation.DIR_X ) {
			ucs = ucs.scale(1.0 / m_XSize);
			ucs.z *= -1;
			m_CubeRenderer.m_XPlaneValueAttr.set(ucs, uh, uw);
		} 
		else if( dir == CubeOrientation.DIR_Y )
		{
			ucs = ucs.scale(1.0 / m_YSize);
			ucs.z *= -1;
			m_CubeRenderer.m_YPlaneValueAttr.set(ucs, uh, uw);
		}
		else if( dir == CubeOrientation.DIR_Z )
		{
			ucs = ucs.scale(1.0 / m_ZSize);
			ucs.z *= -1;
			m_CubeRenderer.m_ZPlaneValueAttr.set(ucs, uh, uw);
		}
	}
	
	private void setSurgeryPlane(Object dir, RxVector3 uc, RxVector3 uh, RxVector3 uw) {
		RxVector3 ucs = new RxVector3(uc);
		if( dir == CubeOrientation.DIR_X ) {
			ucs = ucs.scale(1.0 / m_XSize);
			ucs.z *= -1;
			surgeryObjects_.m_SliceXPlaneValueAttr.set(ucs, uh, uw);
		} 
		else if( dir == CubeOrientation.DIR_Y )
		{
			ucs = ucs.scale(1.0 / m_YSize);
			ucs.z *= -1;
			surgeryObjects_.m_SliceYPlaneValueAttr.set(ucs, uh, uw);
		}
		else if( dir == CubeOrientation.DIR_Z )
		{
			ucs = ucs.scale(1.0 / m_ZSize);
			ucs.z *= -1;
			surgeryObjects_.m_SliceZPlaneValueAttr.set(ucs, uh, uw);
		}
	}
	
	private void setCephPlane(Object dir, RxVector3 uc, RxVector3 uh, RxVector3 uw) {
		RxVector3 ucs = new RxVector3(uc);
		if( dir == CubeOrientation.DIR_X ) {
			ucs = ucs.scale(1.0 / m_XSize);
			ucs.z *= -1;
			cephObjects_.m_SliceXPlaneValueAttr.set(ucs, uh, uw);
		} 
		else if( dir == CubeOrientation.DIR_Y )
		{
			ucs = ucs.scale(1.0 / m_YSize);
			ucs.z *= -1;
			cephObjects_.m_SliceYPlaneValueAttr.set(ucs, uh, uw);
		}
		else if( dir == CubeOrientation.DIR_Z )
		{
			ucs = ucs.scale(1.0 / m_ZSize);
			ucs.z *= -1;
			cephObjects_.m_SliceZPlaneValueAttr.set(ucs, uh, uw);
		}
	}
	
	/**
	 * Unlike the other set helpers, the corner is divided by the caller's dimensionScale for every
	 * axis rather than by m_XSize, m_YSize or m_ZSize.
	 */
	private void setComparePlane(Object dir, RxVector3 uc, RxVector3 uh, RxVector3 uw, double dimensionScale) {
		RxVector3 ucs = new RxVector3(uc);
		if( dir == CubeOrientation.DIR_X ) {
			ucs = ucs.scale(dimensionScale);
			ucs.z *= -1;
			m_CubeRenderer.m_CXPlaneValueAttr.set(ucs, uh, uw);
		} 
		else if( dir == CubeOrientation.DIR_Y )
		{
			ucs = ucs.scale(dimensionScale);
			ucs.z *= -1;
			m_CubeRenderer.m_CYPlaneValueAttr.set(ucs, uh, uw);
		}
		else if( dir == CubeOrientation.DIR_Z )
		{
			ucs = ucs.scale(dimensionScale);
			ucs.z *= -1;
			m_CubeRenderer.m_CZPlaneValueAttr.set(ucs, uh, uw);
		}
	}

	/**
	 * Here the slice step is added before any scaling. The corner is divided by m_ZSize and has
	 * its z negated, and only then are the corner and both edges multiplied by the same scaling
	 * inside attr.set.
	 */
	private void updateAxialPAPlane(double slice) {
		CubeOrientation orientation = m_PanOrientation;
		Object dir = CubeOrientation.DIR_Z;
		RxVector3 uw = new RxVector3(orientation.getWidthVec(dir));
		// The height vector is always negated for axial planes, which flips the vertical edge
		// relative to the orientation.
		RxVector3 uh = new RxVector3(orientation.getHeightVec(dir)); uh = uh.scale(-1);
		RxVector3 ud = new RxVector3(orientation.getBaseVec(dir));
		int w = orientation.getSize(orientation.getWidthDir(dir));
		int h = orientation.getSize(orientation.getHeightDir(dir));
		int d = orientation.getSize(dir);
		RxVector3 center = new RxVector3(orientation.getCenter(dir));
		center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
		RxVector3 uc = center.add(uw.scale(w*-.5)).add(uh.scale(h*-.5)).add(ud.scale(d*-.5));
		uc = uc.add(ud.scale(slice));
		uc = uc.scale(1.0 / m_ZSize);
		uc.z *= -1;
		double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
		PlanarShapeAttr attr = m_CubeRenderer.m_AxialPAPlaneValueAttr;
		attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));
		// The attribute also receives the pixel size and its reciprocal, for example 0.25 and 4.0.
		attr.setCubeValues(m_ImageController.getPixelSizeMM(),  1.0 / m_ImageController.getPixelSizeMM());
	}
	
	/**
	 * Uses the pan orientation's linked orientation when one exists, so this plane can follow a
	 * different frame than updateAxialPAPlane.
	 */
	private void updateAxialCAPlane(double slice) {
		CubeOrientation orientation = m_PanOrientation.hasLinkedOrientation() ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation;
		Object dir = CubeOrientation.DIR_Z;
		RxVector3 uw = new RxVector3(orientation.getWidthVec(dir));
		RxVector3 uh = new RxVector3(orientation.getHeightVec(dir)); uh = uh.scale(-1);
		RxVector3 ud = new RxVector3(orientation.getBaseVec(dir));
		int w = orientation.getSize(orientation.getWidthDir(dir));
		int h = orientation.getSize(orientation.getHeightDir(dir));
		int d = orientation.getSize(dir);
		RxVector3 center = new RxVector3(orientation.getCenter(dir));
		center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
		RxVector3 uc = center.add(uw.scale(w*-.5)).add(uh.scale(h*-.5)).add(ud.scale(d*-.5));
		uc = uc.add(ud.scale(slice));
		uc = uc.scale(1.0 / m_ZSize);
		uc.z *= -1;
		double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
		PlanarShapeAttr attr = m_CubeRenderer.m_AxialCAPlaneValueAttr;
		attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));
		attr.setCubeValues(m_ImageController.getPixelSizeMM(),  1.0 / m_ImageController.getPixelSizeMM());
	}

	/**
	 * The sagittal plane runs along the X direction, divides by m_XSize, and keeps the height
	 * vector unflipped, unlike the axial planes.
	 */
	private void updateSagittalPlane(double slice) {
		CubeOrientation orientation = m_PanOrientation;
		Object dir = CubeOrientation.DIR_X;
		RxVector3 uw = new RxVector3(m_PanOrientation.getWidthVec(dir));
		RxVector3 uh = new RxVector3(m_PanOrientation.getHeightVec(dir));
		RxVector3 ud = new RxVector3(m_PanOrientation.getBaseVec(dir));
		int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(dir));
		int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(dir));
		int d = m_PanOrientation.getSize(dir);
		RxVector3 center = new RxVector3(m_PanOrientation.getCenter(dir));
		center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
		RxVector3 uc = center.add(uw.scale(w*-.5)).add(uh.scale(h*-.5)).add(ud.scale(d*-.5));
		uc = uc.add(ud.scale(slice));
		uc = uc.scale(1.0 / m_XSize);
		uc.z *= -1;
		double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
		PlanarShapeAttr attr = m_CubeRenderer.m_SagittalPlaneValueAttr;
		attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));
		attr.setCubeValues(m_ImageController.getPixelSizeMM(),  1.0 / m_ImageController.getPixelSizeMM());
	}

	/**
	 * The fractional position is rounded to the nearest section index by adding 0.5 and
	 * truncating. Nothing is updated when current is not below the section count.
	 */
	private void updateCrossSectionPlane(ArrayList<RxVector3[]> sections, double width, 
			                             double current, int min, int max, double implantCentricAngle) {
		if( current < sections.size() ) {
			RxVector3[] pntVec = sections.get((int)(current+0.5));
			RxVector3[] unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec, false);
			m_CubeRenderer.m_CrossSecPlaneValueAttr.set(unitVecs, width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
			// The tangent plane reuses the section's unit frame but takes elements 0, 3 and 2,
			// swapping in the fourth vector for the second.
			RxVector3[] normalPlane = new RxVector3[] {unitVecs[0], unitVecs[3], unitVecs[2]};
			m_CubeRenderer.m_TangentCrossSecPlaneValueAttr.set(normalPlane, width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
		}
	}
	
	/**
	 * Builds a vertical plane through the volume center, turned by implantCentricAngle relative to
	 * the cross section that lies nearest that center. It then writes that plane and its tangent
	 * plane to the renderer.
	 */
	private void updateImplantCentricPlane(double width, double height, 
			double implantCentricAngle, ArrayList<RxVector3[]> m_Sections) {
		CubeOrientation orientation = 
			m_PanOrientation.hasLinkedOrientation() ? 
					m_PanOrientation.getLinkedOrientation() : 
						m_PanOrientation;
		RxVector3 pntVec[] = new RxVector3[3];
		double x = 0.5 * m_ImageController.getSizeX();
		double y = 0.5 * m_ImageController.getSizeY();
		double z = 0.5 * m_ImageController.getSizeZ();
		
		// This large sentinel means the first section always becomes the closest. With a null or
		// empty list, closestCrossSec stays null and the angle is not adjusted.
		double minDist = 9.999999E06;
		RxVector3[] closestCrossSec = null;
		Point3d centerRot = null;
		// find the cross section closest to the rotated volume center
		if( m_Sections != null ) {
			centerRot = orientation.getRotationMatrix().rotatePnt(
					new Point3d(x, y, z));
			CubeOrientation mainOrient = orientation.getLinkedOrientation();
			// With a linked orientation, each section's first point, at the center's z, is rotated
			// by that orientation and compared in 3D. Without one, the first point is compared at
			// centerRot.z, so in effect only x and y count.
			if( mainOrient != null ) {
				Point3d rotCross = null;
				for( RxVector3[] vec : m_Sections ) {
					rotCross = new Point3d(vec[0].x, vec[0].y, z);
					rotCross = mainOrient.getRotationMatrix().rotatePnt(rotCross);
					double dist = RxMathUtils.distBetweenPoints(centerRot.x, centerRot.y, centerRot.z, 
							rotCross.x, rotCross.y, rotCross.z);
					if( minDist > dist ) {
						closestCrossSec = vec;
						minDist = dist;
					}
				}
			} else {
			for( RxVector3[] vec : m_Sections ) {
				double dist = RxMathUtils.distBetweenPoints(centerRot.x, centerRot.y, centerRot.z, 
						vec[0].x, vec[0].y, centerRot.z);
				if( minDist > dist ) {
					closestCrossSec = vec;
					minDist = dist;
				}
			}
			}
		}
		// A quarter-turn offset: an implantCentricAngle of π/2 gives a base angle of 0 before the
		// section's direction is added.
		double crossSecAngle = implantCentricAngle - 0.5 * Math.PI;
		if( closestCrossSec != null ) {
			RxVector3[] unitClosest;
			unitClosest = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(
								orientation.getRotationMatrix().unrotateVecPoint(closestCrossSec), false);
			// The section's second unit vector is flattened to the xy plane and normalised.
			// Math.acos of its x then gives an angle from 0 to π, and that angle is added to
			// crossSecAngle.
			RxVector3 surf = new RxVector3(unitClosest[1]);
			surf.z = 0.0;
			surf = surf.normalize();
			double unitWdx = surf.x;
			double angle = Math.acos(unitWdx);
			crossSecAngle += angle;
		}
		double dx = Math.cos(crossSecAngle);
		double dy = Math.sin(crossSecAngle);
		// The three points are the center, the center plus a unit step at crossSecAngle, and the
		// center raised by 1 in z. For example, crossSecAngle 0 puts the second point at (x+1, y,
		// 0).
		pntVec[0] = new RxVector3(x, y, 0.0);
		pntVec[1] = new RxVector3(x + dx, y + dy, 0.0);
		pntVec[2] = new RxVector3(x, y, 1.0);
		// The plane covers the full depth of the volume, from 0 to getSizeZ().
		int min = 0, max = m_ImageController.getSizeZ();
		// The points are rotated into world space before unit vectors are derived, so the plane
		// follows the orientation's rotation.
		RxVector3[] rPntVec = orientation.getRotationMatrix().worldRotateVecPoint(pntVec);
		RxVector3[] unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(rPntVec, false);
		// The plane width is the full X size of the volume. Both attributes get the same width, z
		// range and reciprocal pixel size.
		m_CubeRenderer.m_ImplantCentricPlaneValueAttr.set(unitVecs, m_ImageController.getSizeX(), min, max, 
				  1.0 / m_ImageController.getPixelSizeMM());
		RxVector3[] normalPlane = new RxVector3[] {unitVecs[0], unitVecs[3], unitVecs[2]};
		m_CubeRenderer.m_ImplantCentricTangentPlaneValueAttr.set(normalPlane, m_ImageController.getSizeX(), 
				min, max, 1.0 / m_ImageController.getPixelSizeMM());		
	}
}
