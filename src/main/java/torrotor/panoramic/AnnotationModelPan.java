/*
 * Annotations of the panoramic and cross-section views. Their slice points are turned into volume
 * coordinates along the current panoramic curve: a panoramic column is a curve point (of the
 * curve layer of the slice) and a row a height, a cross-section column runs across the curve at
 * the section of the slice. A change of action mode ends the drawing in progress.
 */
package torrotor.panoramic;

import java.awt.Point;
import java.util.ArrayList;

import javax.vecmath.Point3d;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.module.ImageController;

import sellemex.math.RxVector3;
import sellemex.types_3d.Constant3D;

public class AnnotationModelPan extends AnnotationModel implements ActionModeChangeListener {

	public AnnotationModelPan(ImageController ic, SliceModel sliceModel, String uiKey) {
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
		if (!(m_SliceModel instanceof SliceModelPanoramic)) {
			return super.toVolume(moduleKey, slice, p);
		}
		SliceModelPanoramic pan = (SliceModelPanoramic) m_SliceModel;
		if (Constant3D.panoramicModule(moduleKey)) {
			ArrayList<RxVector3[]> spline = pan.getVec3Spline(slice);
			if (!spline.isEmpty()) {
				RxVector3[] e = spline.get(Math.max(0, Math.min(spline.size() - 1, p.x)));
				return toPoint(e[0].add(unit(e[2].sub(e[0])).scale(p.y)));
			}
		} else if (Constant3D.crossSecModule(moduleKey)) {
			RxVector3[] sec = pan.getSection(slice);
			if (sec != null) {
				double half = 0.5 * pan.getSectionWidth(moduleKey) / pan.getPixelSize();
				RxVector3 q = sec[0].add(unit(sec[1].sub(sec[0])).scale(p.x - half)).add(unit(sec[2].sub(sec[0])).scale(p.y));
				return toPoint(q);
			}
		}
		return super.toVolume(moduleKey, slice, p);
	}

	private static RxVector3 unit(RxVector3 v) {
		double len = v.len();
		return len > 0 ? v.scale(1.0 / len) : v;
	}

	private static Point3d toPoint(RxVector3 v) {
		return new Point3d(v.x, v.y, v.z);
	}
}
