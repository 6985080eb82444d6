/*
 * A view that offers its own buttons in the tool popup of the 3D module.
 */
package torrotor.ui;

import java.util.List;

import javax.swing.AbstractButton;

public interface IPopupMenuButtons {

	/** @return the buttons to show in the tool popup, in order */
	List<AbstractButton> getPopupMenuButtons();
}
