/*
 * Non-modal window of the 3D module that holds the radiology findings panel of the current
 * volume. The radiology controller of the module fills the panel given by getPanel; closing the
 * window tells the module, which then also releases its radiology button.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.RxDialog;

import torrotor.module.Img3DModule;

public class RadiologyDlg extends RxDialog
{
	private static final long serialVersionUID = 1L;

	private final Img3DModule m_Module;
	private final JPanel m_Panel = new JPanel(new BorderLayout());

	public RadiologyDlg(Frame owner, Img3DModule module, IRxApplication app)
	{
		super(owner, "Radiology", false, true);
		m_Module = module;
		m_Panel.setPreferredSize(new Dimension(420, 560));
		getContentPane().add(m_Panel);
		pack();
		setLocationRelativeTo(owner != null ? owner : app.getMainFrame());
	}

	/** @return the panel the radiology view is put in */
	public JPanel getPanel()
	{
		return m_Panel;
	}

	@Override
	protected void onOK()
	{
		onCancel();
	}

	@Override
	protected void onCancel()
	{
		m_ReturnValue = IDCANCEL;
		m_Module.setRadiologyDlgVisible(false);
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
}
