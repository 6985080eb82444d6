/*
 * Content panel of a PanelFiFo column that wants to know the height it gets: when the column is
 * resized and when the panel becomes the active one.
 */
package belsatec.ui;

public interface IPanelFiFoAction {
	/**
	 * @param height              height available for the content
	 * @param fifo_element_height largest height an element of the column may take
	 */
	void onContentResized(int height, int fifo_element_height);

	void onPanelActivated(int height, int fifo_element_height);
}
