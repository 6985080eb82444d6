/*
 * Listener for changes in a data model (implant library, implant plan, segmentation, jaw
 * tracking ...); the event's id tells what changed and its source is the model.
 */
package belsatec.implant;

import java.util.EventListener;

public interface ModelChangeListener extends EventListener {

	void modelChangePerformed(ModelChangeEvent event);
}
