/*
 * Annotations of the TMJ views: points of the PA and cross sections are placed in the volume
 * along the section of their slice; axial points as in the other views. A change of action mode
 * ends the drawing in progress.
 */
package torrotor.tmj;

import java.awt.Point;

import javax.vecmath.Point3d;

import sellemex.math.RxVector3;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.AnnotationModel;

public class AnnotationModelTMJ extends AnnotationModel implements ActionModeChangeListener {

	public AnnotationModelTMJ(ImageController ic, SliceModelTMJ sliceModel, String uiKey) {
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
		RxVector3[] sec = ((SliceModelTMJ) m_SliceModel).getSection(moduleKey, slice);
		if (sec == null) {
			return super.toVolume(moduleKey, slice, p);
		}
		RxVector3 w = sec[1].sub(sec[0]);
		double len = w.len();
		RxVector3 uw = (len > 0) ? w.scale(1.0 / len) : w;
		RxVector3 q = sec[0].add(uw.scale(p.x)).add(new RxVector3(0, 0, p.y));
		return new Point3d(q.x, q.y, q.z);
	}
}
