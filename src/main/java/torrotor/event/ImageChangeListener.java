/*
 * Listener for changes of the image data of the 3D module.
 */
package torrotor.event;

import java.util.EventListener;

public interface ImageChangeListener extends EventListener {

	void imageChangePerformed(ImageChangeEvent event);
}
