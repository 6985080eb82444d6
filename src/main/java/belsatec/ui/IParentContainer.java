/*
 * Application frame that can be asked to lay its contents out again, for instance after a panel
 * changed its size.
 */
package belsatec.ui;

public interface IParentContainer {
	void requestResize();
}
