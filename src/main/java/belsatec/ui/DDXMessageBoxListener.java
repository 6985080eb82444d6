/*
 * Told which button the user pressed in the DDX message box.
 */
package belsatec.ui;

public interface DDXMessageBoxListener {
	void cancelPressed();

	void hyperLinkPressed();
}
