/*
 * Admin module for image templates. The constructor only stores the frame, the application and the
 * imaging proxy. createUI later builds a study template panel, loads its templates and adds it to
 * the single main panel. getMainPanel always returns that same panel, so a caller can take it
 * before createUI runs and will see the content once it is added.
 */
package renvitec.admin;

import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JPanel;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import sellemex.iserver.IImagingProxy;

import zendania.iserver.IRomexisSession;

import solmetra.types.CUser;

public class ImageTemplatesModule implements IAdminModule
{
	// -- Members
	private IImagingProxy	m_ImagingProxy;

	private IRxApplication	m_App;

	private Frame	m_ParentFrame;

	/**
	 * Created along with the module and final, so every caller of getMainPanel shares one
	 * instance.
	 */
	private final JPanel				m_MainPanel				= PanelFactory.createEmptyPanel(1);
	private StudyTemplatePanel		m_StudyTemplatePanel;

	// -- Construction
	public ImageTemplatesModule(
			Frame _ParentFrame,
			IRxApplication _App,
			IRomexisSession _Session,
			IImagingProxy _ImagingProxy )
	{
		super();

		m_ParentFrame		= _ParentFrame;
		m_App						= _App;

		m_ImagingProxy	= _ImagingProxy;
	}

	// -- IAdminModule
	@Override
	public String getTitle( )
	{
		return ResImg.L_TEMPLATES;
	}

	@Override
	public void setUser( CUser _cuser )
	{
		// Not used
	}

	@Override
	public void createUI( )
	{
		// Study templates are only available with the matching licence feature
		if (m_App.isFeatureLicensed(20))
		{
			m_StudyTemplatePanel	= new StudyTemplatePanel(m_ParentFrame, m_App, m_ImagingProxy);
			m_StudyTemplatePanel.loadTemplates();
		}

		m_MainPanel.add(m_StudyTemplatePanel);
	}

	@Override
	public JComponent getMainPanel( )
	{
		return m_MainPanel;
	}

}
