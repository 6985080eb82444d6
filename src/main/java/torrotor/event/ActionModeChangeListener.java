/*
 * Listener for changes of the action modes (tools switched on/off) of the 3D module.
 */
package torrotor.event;

import java.util.EventListener;

public interface ActionModeChangeListener extends EventListener {

	void actionModeChangePerformed(ActionModeChangeEvent event);
}
