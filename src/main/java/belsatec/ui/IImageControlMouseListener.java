/*
 * Hook a tool installs on an image control's pan listener: each mouse event is offered to it
 * first, and the control pans only with the events the hook does not claim.
 */
package belsatec.ui;

public interface IImageControlMouseListener {
	/** @return true when the tool has used the event, so panning must ignore it */
	boolean mouseEventHandled(Object event);
}
