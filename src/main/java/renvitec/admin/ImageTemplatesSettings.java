/*
 * Adapts an ImageTemplatesModule to the settings interface. It shows the module's main panel as
 * Swing content under the templates title, with a fixed help code and robot id.
 */
package renvitec.admin;

import javax.swing.JComponent;

import belsatec.iadmin.IAdminModuleSetting;
import belsatec.res.img.ResImg;

public class ImageTemplatesSettings implements IAdminModuleSetting
{
	// -- Members
	private final JComponent		m_swingContent;

	// -- Construction
	public ImageTemplatesSettings(ImageTemplatesModule _oldModule)
	{
		super();

		// Read once here. The module's panel field is final, so content that createUI adds later
		// still shows through this reference.
		m_swingContent	= _oldModule.getMainPanel();
	}

	// -- IAdminModuleSetting
	@Override
	public JComponent getSwingContent( )
	{
		return m_swingContent;
	}

	@Override
	public String getName( )
	{
		return ResImg.L_TEMPLATES;
	}

	@Override
	public int getHelpCode( )
	{
		return 940;
	}

	@Override
	public String getRobotId( )
	{
		return "AdminModule_IMAGE_TEMPLATES";
	}
}
