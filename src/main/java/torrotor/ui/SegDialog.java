/*
 * The 3D noise filter dialog of the explorer: the user picks how the noise of the volume is
 * filtered (the noise of air, half of it, the noise of soft tissue, both, or air and soft tissue
 * removed altogether) and Apply runs the filter on a worker thread; the 3D view then shows the
 * filtered volume.
 */
package torrotor.ui;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;

import ralradex.tools.RxTimeTools;

public class SegDialog extends RxDialog
{
	private static final long serialVersionUID = 1L;

	private static final String[] OPTIONS = { "Remove noise from air", "Remove half of the noise from air", "Remove noise from soft tissue",
			"Remove noise from air and soft tissue", "Remove air and soft tissue" };

	private final FilterVolume m_Filter;
	private final JRadioButton[] m_Options = new JRadioButton[OPTIONS.length];

	/**
	 * @param owner frame the filter reports errors over
	 */
	public SegDialog(Frame frame, String title, boolean modal, boolean largeTitle, Frame owner, ImageController imageController,
			ActionController controller, Img3DModule module, VoxelCubeUI ui)
	{
		super(frame, title, modal, largeTitle);
		m_Filter = new FilterVolume(ui, imageController, owner);
		ButtonGroup group = new ButtonGroup();
		JPanel panel = new JPanel(new GridLayout(0, 1));
		for (int i = 0; i < OPTIONS.length; i++)
		{
			m_Options[i] = new JRadioButton(OPTIONS[i], i == FilterVolume.REMOVE_AIR_AND_SOFT_TISSUE_NOISE);
			group.add(m_Options[i]);
			panel.add(m_Options[i]);
		}
		getContentPane().add(panel);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(frame);
	}

	@Override
	protected void onOK()
	{
		int selection = FilterVolume.REMOVE_AIR_AND_SOFT_TISSUE_NOISE;
		for (int i = 0; i < m_Options.length; i++)
			if (m_Options[i].isSelected())
				selection = i;
		final int chosen = selection;
		new Thread(() -> m_Filter.segmentThread(chosen), "FilterThread " + RxTimeTools.getDateTimeString()).start();
		m_ReturnValue = IDOK;
		dispose();
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
}
