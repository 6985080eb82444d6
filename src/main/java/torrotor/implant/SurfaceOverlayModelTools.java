/*
 * Helpers for the control points of overlays: deep copies of point lists, and the control points
 * of a surface overlay turned into the frame of an orientation.
 */
package torrotor.implant;

import java.util.LinkedList;

import javax.vecmath.Point3d;

import torrotor.ui.CubeOrientation;

public class SurfaceOverlayModelTools {

	private SurfaceOverlayModelTools() {
	}

	/** A copy of the list with copies of the points; null stays null. */
	public static LinkedList<Point3d> copy(LinkedList<Point3d> points) {
		if (points == null) {
			return null;
		}
		LinkedList<Point3d> out = new LinkedList<Point3d>();
		for (Point3d p : points) {
			out.add(p != null ? new Point3d(p) : null);
		}
		return out;
	}

	/**
	 * The overlay's control points in the frame of the orientation (a copy when the orientation
	 * is not rotated or is null).
	 */
	public static LinkedList<Point3d> getRotatedCtrlPoints(CubeOrientation orientation, SurfaceOverlayModel overlay) {
		LinkedList<Point3d> points = overlay.getCtrlPoints();
		if (orientation != null && orientation.rotationSet()) {
			return orientation.getRotationMatrix().unrotatePoints(points);
		}
		return copy(points);
	}
}
