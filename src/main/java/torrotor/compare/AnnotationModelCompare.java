/*
 * Annotations of the superimpose (compare) views: a point of a view is placed in the volume on
 * the plane of its slice through the (possibly turned) orientation of the first volume. A change
 * of action mode ends the drawing in progress.
 */
package torrotor.compare;

import java.awt.Point;

import javax.vecmath.Point3d;

import sellemex.math.RxVector3;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.AnnotationModel;
import torrotor.panoramic.SliceModel;
import torrotor.ui.CubeOrientation;

public class AnnotationModelCompare extends AnnotationModel implements ActionModeChangeListener {

	public AnnotationModelCompare(ImageController ic, SliceModel sliceModel, String uiKey) {
		super(ic, sliceModel, uiKey);
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		if (event.getState()) {
			conclude();
		}
	}

	@Override
	protected Point3d toVolume(String moduleKey, int slice, Point p) {
		CubeOrientation[] orientations = m_ImageController.getCompareOrientations();
		if (orientations == null || orientations[0] == null) {
			return super.toVolume(moduleKey, slice, p);
		}
		RxVector3[] plane = orientations[0].getPlane(moduleKey, slice);
		RxVector3 q = plane[0].add(plane[1].scale(p.x)).add(plane[2].scale(p.y));
		return new Point3d(q.x, q.y, q.z);
	}
}
