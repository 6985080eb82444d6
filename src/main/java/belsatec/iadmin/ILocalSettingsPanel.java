/*
 * Base class for Swing panels that edit workstation-local settings. The expected sequence is init
 * once after construction, then createUI, then initFields before every display, then updateFields
 * to copy edits back, then validateInputsBeforeSave, and finally onSave, which returns the
 * settings map keyed by integer. The default validation never throws, so input is accepted unless
 * a subclass overrides it.
 */
package belsatec.iadmin;

import java.util.HashMap;

import belsatec.types.ValidationException;
import belsatec.uikit.RxPanel;

import ralradex.iserver.IBaseProxy;
import ralradex.iserver.IRomexisProxy;
import ralradex.melmetra.LocalSetting;

import solmetra.melmetra.Device;

public abstract class ILocalSettingsPanel extends RxPanel
{
	private static final long serialVersionUID = -386738656241794044L;

	/**
	 * The axis and title go unchanged to RxPanel; init and createUI must still be called before
	 * the panel is usable.
	 */
	public ILocalSettingsPanel(int axis,String title)
	{
		super(axis,title);
	}
	
	/** Initializes internal references, should be called only once after constructor.
		@param baseProxy Base proxy used to communicate with server.
		@param clinicProxy Optional server proxy.
		May be null, if alternative (local) data is used (e.g. local xfont path and rendering) (Pm Bridge Mode). */
	public abstract void init(IBaseProxy baseProxy, IRomexisProxy clinicProxy, Device cWorkstation);
	
	/** Creates user interface elements. Called after instantiating object. */
	public abstract void createUI();
	
	/** Is called before each displaying of user administration dialog. Including right after creation. In example to reload values of checkboxes etc. */
	public abstract void initFields();
	
	/** Should update user/group from interface elements.
		Use in combination with cUser.m_Received to reload/update interface elements when called a second time. */
	public abstract void updateFields();
	
	/** Returns local settings from panel. */
	public abstract HashMap<Integer, LocalSetting> onSave();
	
	/** Optional. Check input validity before dialog is closed and saved. */
	public void validateInputsBeforeSave() throws ValidationException {}
}
