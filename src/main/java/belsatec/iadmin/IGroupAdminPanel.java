/*
 * Base class for the Swing panels that a module adds to the group administration dialog, to edit
 * the module's own settings of a user group. The application asks for it by module name.
 */
package belsatec.iadmin;

import belsatec.uikit.RxPanel;

import solmetra.types.CGroup;

public abstract class IGroupAdminPanel extends RxPanel
{
	private static final long serialVersionUID = 1L;

	public IGroupAdminPanel(int axis, String title)
	{
		super(axis, title);
	}

	/** Creates user interface elements. Called after instantiating object. */
	public abstract void createUI();

	/** Is called before each displaying of the dialog, to load the fields from the group. */
	public abstract void initFields(CGroup cGroup);

	/** Copies the edited fields back to the group. */
	public abstract void updateFields(CGroup cGroup);
}
