/*
 * Listener for changes of the sub-module shown by the 3D module.
 */
package torrotor.event;

import java.util.EventListener;

public interface ModuleChangeListener extends EventListener {

	void moduleChangePerformed(ModuleChangeEvent event);

	/** @return key of the UI the listener belongs to (its module is told last when shown) */
	String getUIKey();
}
