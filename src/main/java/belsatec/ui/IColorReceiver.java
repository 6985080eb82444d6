/*
 * Receives the colour picked in a ColorChooserDlg, while the user is choosing and once more when
 * the choice is confirmed or cancelled.
 */
package belsatec.ui;

import java.awt.Color;

public interface IColorReceiver {
	void setColor(Color color);
}
