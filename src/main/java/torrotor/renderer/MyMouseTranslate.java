/*
 * Mouse translation of the 3D scene that reports every change to the cube renderer and can be
 * set to a stored translation, so a later drag goes on from there.
 */
package torrotor.renderer;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.behaviors.mouse.MouseTranslate;

public class MyMouseTranslate extends MouseTranslate {

	public MyMouseTranslate(MouseBehaviorCallback callback) {
		super();
		setupCallback(callback);
	}

	/** Moves the translated group to the translation, keeping its rotation and scale. */
	public void setTranslation(Vector3d translation) {
		if (transformGroup == null || translation == null) {
			return;
		}
		Transform3D t = new Transform3D();
		transformGroup.getTransform(t);
		t.setTranslation(translation);
		transformGroup.setTransform(t);
	}
}
