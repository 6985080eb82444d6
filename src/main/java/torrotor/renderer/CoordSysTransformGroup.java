/*
 * A small coordinate system for the 3D view: red, green and blue axes of the given length along
 * x, y and z, moved to the given position.
 */
package torrotor.renderer;

import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class CoordSysTransformGroup extends TransformGroup {

	public CoordSysTransformGroup(double length, Vector3d position) {
		Transform3D t = new Transform3D();
		t.setTranslation(position);
		setTransform(t);
		LineArray axes = new LineArray(6, LineArray.COORDINATES | LineArray.COLOR_3);
		Color3f[] colors = { new Color3f(1, 0, 0), new Color3f(0, 1, 0), new Color3f(0, 0, 1) };
		for (int i = 0; i < 3; i++) {
			double[] end = new double[3];
			end[i] = length;
			axes.setCoordinate(2 * i, new Point3d(0, 0, 0));
			axes.setCoordinate(2 * i + 1, new Point3d(end));
			axes.setColor(2 * i, colors[i]);
			axes.setColor(2 * i + 1, colors[i]);
		}
		Shape3D shape = new Shape3D(axes);
		shape.setPickable(false);
		addChild(shape);
	}
}
