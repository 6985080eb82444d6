/*
 * Listener of changes to the cloud case list, called with a CloudChangeEvent from a worker thread.
 */
package sellemex.cloud;

import java.util.EventListener;

public interface CloudChangeListener extends EventListener {

	public void cloudChangeActionPerformed(CloudChangeEvent event);
}
