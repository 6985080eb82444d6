/*
 * Conversions between the pixel coordinates of a slice view and voxel coordinates of the volume.
 */
package torrotor.tools;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import sellemex.math.RxVector3;
import torrotor.ui.CubeOrientation;

public class CoordinateSystemHelpers {

	private CoordinateSystemHelpers() {
	}

	/**
	 * @return the voxel point shown at pixel p of slice slice of the view moduleKey: corner +
	 *         p.x * unit width + p.y * unit height
	 */
	public static Point3d convertSlicePlanePointTo3DImageCoordinates(Point2d p, double slice, String moduleKey,
			CubeOrientation orientation) {
		RxVector3[] plane = orientation.getPlane(moduleKey, slice);
		RxVector3 v = plane[0].add(plane[1].scale(p.x)).add(plane[2].scale(p.y));
		return new Point3d(v.x, v.y, v.z);
	}
}
