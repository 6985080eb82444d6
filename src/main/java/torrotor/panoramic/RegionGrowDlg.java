/*
 * Tool dialog of region growing in the explorer: tells which 3D region of interest is current
 * and grows the region inside it from its seed point. Closing the dialog releases the tool
 * button.
 */
package torrotor.panoramic;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import torrotor.ui.VoxelCubeUI;

public class RegionGrowDlg extends JDialog {

	private static final long serialVersionUID = 1L;

	private final ActionController m_Controller;
	private final JToggleButton m_SourceButton;
	private final JLabel m_Info = new JLabel();
	private final JButton m_Grow = new JButton("Grow");
	private ROI3D m_ROI;

	public RegionGrowDlg(Frame owner, JToggleButton sourceButton, ActionController controller, VoxelCubeUI ui) {
		super(owner, false);
		m_Controller = controller;
		m_SourceButton = sourceButton;
		setTitle("Region grow");
		m_Info.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		m_Grow.addActionListener(e -> grow());
		JButton close = new JButton("Close");
		close.addActionListener(e -> close());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(m_Grow);
		buttons.add(close);
		getContentPane().add(m_Info, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		setCurrentROI(null);
		pack();
	}

	/** The region of interest to grow in, or null for none. */
	public void setCurrentROI(ROI3D roi) {
		m_ROI = roi;
		boolean ready = roi != null && roi.getSeedPoint() != null;
		m_Grow.setEnabled(ready);
		m_Info.setText(roi == null ? "Select a 3D region of interest." : (ready ? "Region of interest " + roi.getAnnotationNumber()
				+ ": grow from the seed point." : "Click into the region of interest to set the seed point."));
	}

	private void grow() {
		if (m_ROI != null) {
			m_Controller.growRegion(m_ROI, null);
		}
	}

	private void close() {
		setVisible(false);
		if (m_SourceButton != null) {
			m_SourceButton.setSelected(false);
		}
		m_Controller.setRegionGrowMode(false);
	}
}
