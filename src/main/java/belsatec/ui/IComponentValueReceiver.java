/*
 * Receives the values of the sliders of a settings panel, each tagged with its slider's id and the
 * module the setting belongs to.
 */
package belsatec.ui;

public interface IComponentValueReceiver {
	/**
	 * @param adjusting true while the user is still dragging
	 * @param moduleKey the module whose setting the slider edits
	 */
	void sliderValueChanged(int sliderId, int value, boolean adjusting, String moduleKey);
}
