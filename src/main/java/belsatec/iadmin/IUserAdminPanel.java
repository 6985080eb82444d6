/*
 * Base class for the Swing panels that a module adds to the user administration dialog, to edit
 * the module's own settings of a user. The application asks for it by module name.
 */
package belsatec.iadmin;

import belsatec.uikit.RxPanel;

import solmetra.types.CUser;

public abstract class IUserAdminPanel extends RxPanel
{
	private static final long serialVersionUID = 1L;

	public IUserAdminPanel(int axis, String title)
	{
		super(axis, title);
	}

	/** Creates user interface elements. Called after instantiating object. */
	public abstract void createUI();

	/** Is called before each displaying of the dialog, to load the fields from the user. */
	public abstract void initFields(CUser cUser);

	/** Copies the edited fields back to the user. */
	public abstract void updateFields(CUser cUser);
}
