/*
 * Told by the volume renderer when the eye point has moved, and asked for the size the volume
 * is rendered at.
 */
package torrotor.renderer;

public interface VolRendListener {

	void eyePtChanged();

	double calcRenderSize();
}
