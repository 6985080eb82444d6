/*
 * Listener for changes of the slice models (slice positions, curves, thickness ...).
 */
package torrotor.event;

import java.util.EventListener;

public interface SliceChangeListener extends EventListener {

	void sliceChangePerformed(SliceChangeEvent event);
}
