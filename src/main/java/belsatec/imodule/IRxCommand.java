/*
 * A single action that a module registers under a command key, so that another part of the
 * application can trigger it through RxCommandExecutor without knowing the module.
 */
package belsatec.imodule;

@FunctionalInterface
public interface IRxCommand {

	/** Runs the action. */
	void execute();
}
