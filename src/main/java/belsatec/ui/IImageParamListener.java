/*
 * Told when the user picks another orientation for an image in the image parameter panel.
 */
package belsatec.ui;

public interface IImageParamListener {
	/** @param orientation the rotation, in degrees, to apply to the image */
	void orientationChanged(int orientation);
}
