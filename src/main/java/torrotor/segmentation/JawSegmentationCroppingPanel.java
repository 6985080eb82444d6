/*
 * Runs the cropping stage of jaw segmentation, where a threshold slider from 1000 to 2500
 * (starting at 1500) drives the controller's updateVolume. initPanel switches the controller to
 * cropping mode and applies the slider's current value, so createToolsPanel must have built the
 * slider first. While the slider is dragged, only its label tracks the value. The volume is
 * recomputed once the drag ends.
 */
package torrotor.segmentation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;
import torrotor.ui.VoxelCubeUI;

/**
 * Shows 'cropping' related stuff, buttons, panels etc.
 */
class JawSegmentationCroppingPanel extends JawSegmentationPanel {

	/**
	 * Created in createSliderPanel and read by initPanel and by the change listener.
	 */
	private JSlider thresholdSlider_;

	public JawSegmentationCroppingPanel(
		VoxelCubeUI ui,
		JawSegmentationController segmentationController) {
		super(
			ui,
			segmentationController,
			ResImg3D.MSG_JAW_SEGMENTATION_SELECT_VOXELS_STAGE,
			ResImg3D.loadIcon("jaw_segmentation_crop.png"));
	}

	/**
	 * Hides implant overlays, nerves and profaces and turns on crop-for-segmentation before
	 * computing the volume from the current threshold.
	 */
	protected void initPanel() {
		infoImage_.setIcon(ResImg3D.loadIcon("jaw_segmentation_crop.png"));
		text_.setText(ResImg3D.MSG_JAW_SEGMENTATION_SELECT_VOXELS_STAGE);
		actionController_.getImplantPlanModel().setSurfaceOverlayVisibility(false, false);
		actionController_.showNerves(false);
		actionController_.showProfaces(false);
		actionController_.setCropForSegmentationMode(true);
		segmentationController_.setSegmentationMode(JawSegmentationController.SEGMENTATION_MODE_CROPPING);
		segmentationController_.updateVolume(thresholdSlider_.getValue());
	}

	@Override
	protected JPanel createToolsPanel() {
		JButton cropBoneButton = new JButton("Crop");
		cropBoneButton.setOpaque(false);
		cropBoneButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				segmentationController_.updateVolume(thresholdSlider_.getValue());
			}
		});
		PanelFactory.createRoundShadedBorder(cropBoneButton, false);
		JPanel buttonPanelInner = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		buttonPanelInner.setOpaque(false);
		buttonPanelInner.add(cropBoneButton);
		JPanel thresholdSliderPanel = createSliderPanel();
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setAlignmentX(0.5f);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.add(thresholdSliderPanel);
		return panel;
	}

	private JPanel createSliderPanel() {
		int threshold = 1500;
		final JLabel thresholdSliderLabel = new JLabel(String.valueOf(threshold));
		thresholdSliderLabel.setForeground(Color.WHITE);
		thresholdSlider_ = new JSlider(JSlider.HORIZONTAL, 1000, 2500, threshold);
		ChangeListener thresholdSliderListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				thresholdSliderLabel.setText(String.valueOf(thresholdSlider_.getValue()));
				// Recomputing only when adjusting stops avoids a volume update for every
				// intermediate drag value, while the label still follows the thumb.
				if (!thresholdSlider_.getValueIsAdjusting()) {
					segmentationController_.updateVolume(thresholdSlider_.getValue());
				}
			}
		};
		thresholdSlider_.addChangeListener(thresholdSliderListener);
		JPanel thresholdSliderPanel =
			createSliderPanel(
				ResImg.loadIcon("d_threshold_up.png"),
				thresholdSlider_,
				thresholdSliderLabel);
		return thresholdSliderPanel;
	}

	/**
	 * Lays out icon, slider and value label in one row, with the slider fixed at 200 by 24.
	 */
	private JPanel createSliderPanel(ImageIcon icon, JSlider slider, JLabel label) {
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setOpaque(false);

		JLabel ilabel = new JLabel(icon);
		ilabel.setAlignmentY(0.5f);
		LayoutTools.setComponentSize(slider, 200, 24);
		slider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		slider.setAlignmentY(0.5f);
		label.setAlignmentY(0.5f);

		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setFont(PanelFactory.m_SmallFont);
		// The label is measured with wider text and then restored, and its size is pinned to that
		// measurement. Its width therefore stays constant as the value text changes, and the
		// slider does not shift.
		String t = label.getText();
		label.setText("-9999");
		Dimension d = label.getPreferredSize();
		label.setText(t);
		label.setMinimumSize(d);
		label.setMaximumSize(d);
		label.setSize(d);
		panel.add(ilabel);
		panel.add(slider);
		panel.add(Box.createRigidArea(new Dimension(4, 0)));
		panel.add(label);
		return panel;
	}
}
