/*
 * Called by a running level set segmentation whenever its surface has grown, so the view showing
 * it can repaint.
 */
package torrotor.module;

public interface LevelSetScreenRepaintCallback {

	void repaintScreen();
}
