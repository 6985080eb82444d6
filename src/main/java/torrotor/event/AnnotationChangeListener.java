/*
 * Listener for changes of the annotations of a 3D view.
 */
package torrotor.event;

import java.util.EventListener;

public interface AnnotationChangeListener extends EventListener {

	void annotationChangePerformed(AnnotationChangeEvent event);
}
