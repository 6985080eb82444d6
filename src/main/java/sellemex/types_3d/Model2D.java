/*
 * An object drawn in a 2D slice view of the volume (an implant, a region, a view marker) that the
 * views can select, activate and delete. getType and getId identify it, getAnnotationNumber links
 * it to its annotation or view record, and viewType tells whether it stands for a stored view.
 */
package sellemex.types_3d;

import java.awt.Point;
import java.util.Vector;

import sellemex.tools.PointProjection;

public interface Model2D {

	/** @return the id of the object in its controller */
	public int getId();

	/** @return the kind of the object */
	public int getType();

	/** @return the annotation or view number it belongs to, -1 for none */
	public int getAnnotationNumber();

	/** @return true for a 3D region of interest */
	public boolean isROI3D();

	/** @return true when the object stands for a stored view */
	public boolean viewType();

	public void setActivated(boolean mode);

	public boolean activated();

	/** Attaches the object to the mouse for dragging, or releases it. */
	public default void setAttached(boolean mode) {
	}

	/** @return true when the object was moved while attached; objects that cannot be dragged never are */
	public default boolean moved() {
		return false;
	}

	/** Drags the object to the point of the view; objects that cannot be dragged stay. */
	public default void move(Point currPnt) {
	}

	/** Drags the object, with the directions of the view's width and height axes (1 or -1). */
	public default void move(Point currPnt, int wDir, int hDir) {
		move(currPnt);
	}

	/** @return true when the point of the view (at the scale, rows from minY) hits the object */
	public default boolean contains(Point pnt, double scale, int minY) {
		return false;
	}

	/** @return the control point being dragged, null when none is */
	public default PointProjection getAttachedPoint() {
		return null;
	}

	/** @return what a drag does to the object (0 moves all of it, else the index of a changed part) */
	public default int getMovement() {
		return 0;
	}

	/** @return true when the projections of the control points are set */
	public default boolean ctrlPntsSet() {
		return false;
	}

	/** Sets the projections of the control points shown as handles of the active object. */
	public default void setCtrlPoints(Vector<PointProjection> ctrlPnts) {
	}

	/** @return the value the object shows (e.g. a measurement), empty when it shows none */
	public default String getValue() {
		return "";
	}
}
