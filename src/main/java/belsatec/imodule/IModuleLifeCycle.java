/*
 * Implemented by modules and submodules that have work to do when the user leaves them, e.g.
 * saving results; the task is run by the caller in a worker.
 */
package belsatec.imodule;

import javafx.concurrent.Task;

public interface IModuleLifeCycle {

	/**
	 * @return the task to run when the module is left, or null when there is nothing to do.
	 */
	Task<Void> getOnLeaveModuleTask();
}
