/*
 * Receives a stroke drawn on the 3D view: its outline in screen points, the eye position and the
 * viewing ray in world coordinates, and whether it was drawn with the other (clean/right) button.
 */
package torrotor.ui;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public interface IDrawListener {

	void drawingDone(ArrayList<Point2D.Double> outline, Point3d mouseWorldPos, Vector3d ray, boolean clean);
}
