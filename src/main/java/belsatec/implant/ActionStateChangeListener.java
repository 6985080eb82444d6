/*
 * Listener for changes of an action mode, e.g. when adding an implant is switched on or off.
 */
package belsatec.implant;

import java.util.EventListener;

public interface ActionStateChangeListener extends EventListener {

	void actionModeChangePerformed(ActionStateChangeEvent event);
}
