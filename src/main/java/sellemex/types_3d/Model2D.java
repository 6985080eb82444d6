/*
 * An object drawn in a 2D slice view of the volume (an implant, a region, a view marker) that the
 * views can select, activate and delete. getType and getId identify it, getAnnotationNumber links
 * it to its annotation or view record, and viewType tells whether it stands for a stored view.
 */
package sellemex.types_3d;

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
}
