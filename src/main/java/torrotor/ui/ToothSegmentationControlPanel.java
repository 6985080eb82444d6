/*
 * Control panel of the manual tooth segmentation of the explorer. While a session is on, the
 * slice views are in level set mode: dragging the control sphere over a tooth grows the region.
 * The panel sets how viscous the growing region is, which tooth (FDI number) it is and how it
 * is coloured; Add makes the region a segmented tooth surface of the plan and starts the next
 * tooth, Clear empties the region, Close ends the session.
 */
package torrotor.ui;

import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;

import belsatec.uikit.PanelFactory;

import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

public class ToothSegmentationControlPanel
{
	private static final String[] TEETH = { "18", "17", "16", "15", "14", "13", "12", "11", "21", "22", "23", "24", "25", "26", "27", "28",
			"48", "47", "46", "45", "44", "43", "42", "41", "31", "32", "33", "34", "35", "36", "37", "38" };

	private final VoxelCubeUI m_UI;
	private final ActionController m_Controller;
	private final JToggleButton m_Button;
	private final JPanel m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	private final JComboBox<String> m_Tooth = new JComboBox<String>(TEETH);
	private final JSlider m_Viscosity = new JSlider(0, 100, 50);
	private final JSlider m_Brightness = new JSlider(1, 999, 500);
	private final JCheckBox m_Adaptation = new JCheckBox("Smooth surface", true);
	private boolean m_SessionOn = false;

	/**
	 * @param button the tool bar button of the tooth segmentation, released when the panel closes
	 */
	public ToothSegmentationControlPanel(VoxelCubeUI ui, ActionController controller, JToggleButton button)
	{
		m_UI = ui;
		m_Controller = controller;
		m_Button = button;
		m_Viscosity.addChangeListener(e -> m_Controller.setToothSegmentationViscosity(m_Viscosity.getValue() / 100.0));
		JButton add = new JButton("Add tooth");
		add.addActionListener(e -> onAdd());
		JButton clear = new JButton("Clear");
		clear.addActionListener(e -> m_Controller.clearLevelSetSegmentation());
		JButton close = new JButton("Close");
		close.addActionListener(e -> {
			onClose();
			m_UI.closeToothSegmentationPanel();
		});
		JPanel grid = new JPanel(new GridLayout(0, 2, 4, 2));
		grid.setOpaque(false);
		grid.add(new JLabel(ResImg3D.L_TOOTH));
		grid.add(m_Tooth);
		grid.add(new JLabel("Viscosity"));
		grid.add(m_Viscosity);
		grid.add(new JLabel("Surface level"));
		grid.add(m_Brightness);
		m_BasePanel.add(grid);
		m_BasePanel.add(m_Adaptation);
		JPanel buttons = new JPanel();
		buttons.setOpaque(false);
		buttons.add(add);
		buttons.add(clear);
		buttons.add(close);
		m_BasePanel.add(buttons);
	}

	public JPanel getBasePanel()
	{
		return m_BasePanel;
	}

	public boolean sessionIsOn()
	{
		return m_SessionOn;
	}

	/** Starts a session with an empty region and the views in level set mode. */
	public void setInitialState()
	{
		m_Controller.clearLevelSetSegmentation();
		m_Controller.setToothSegmentationViscosity(m_Viscosity.getValue() / 100.0);
		m_Controller.setLevelSetSegmentationMode(m_UI.getUIKey(), true);
		m_SessionOn = true;
		m_BasePanel.setVisible(true);
	}

	/** Ends the session: the views leave level set mode and the region is dropped. */
	public void onClose()
	{
		if (m_SessionOn)
		{
			m_Controller.setLevelSetSegmentationMode(m_UI.getUIKey(), false);
			m_Controller.deleteLevelSetSegmentation();
		}
		m_SessionOn = false;
		if (m_Button != null)
			m_Button.setSelected(false);
	}

	private void onAdd()
	{
		String tooth = (String) m_Tooth.getSelectedItem();
		boolean made = m_Controller.finalizeToothSegmentation(tooth, m_Adaptation.isSelected(), 0.5f, 1.0f, 0.8, Integer.parseInt(tooth),
				m_Brightness.getValue());
		if (!made)
		{
			JOptionPane.showMessageDialog(m_BasePanel, "Draw the tooth region first.", ResImg3D.L_TOOTH_SEGMENTATION,
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		m_Controller.clearLevelSetSegmentation();
		if (m_Tooth.getSelectedIndex() < TEETH.length - 1)
			m_Tooth.setSelectedIndex(m_Tooth.getSelectedIndex() + 1);
	}
}
