package belsatec.iadmin;

import javax.swing.JComponent;

import solmetra.types.CUser;

/** Module administration interface. 
	
	Left panel in administration dialog contains names of modules returned by getTitle(). Selecting one of modules will show panel returned by getMainPanel() in right part of dialog. */
public interface IAdminModule
{
	/** Returns name of module. */
	public String getTitle();
	
	/** Returns panel used in administration dialog for this module. */
	public JComponent getMainPanel();
	
	/** Creates user interface elements. Called after instantiating object. */
	void createUI();
	
	/** Is called before each displaying and/or updating administration dialog. */
	public void setUser(CUser cUser);
}
