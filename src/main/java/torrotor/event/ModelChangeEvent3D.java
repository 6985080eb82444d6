/*
 * Model change event of the 3D module; it always carries the key of the module/view the change
 * concerns (null = all).
 */
package torrotor.event;

import belsatec.implant.ModelChangeEvent;

public class ModelChangeEvent3D extends ModelChangeEvent {

	private static final long serialVersionUID = 1L;

	public ModelChangeEvent3D(Object source, int id, String moduleKey) {
		super(source, id, moduleKey);
	}

	public ModelChangeEvent3D(Object source, int id, String moduleKey, boolean state) {
		super(source, id, moduleKey, state);
	}
}
