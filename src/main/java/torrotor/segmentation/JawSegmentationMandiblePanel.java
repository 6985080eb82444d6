/*
 * Lower-jaw cleaning step of jaw segmentation. initPanel sets the jaw visibility flags (the
 * reverse of the maxilla panel's), switches the controller to mandible-cleaning mode and picks a
 * general path ROI. The toggle button's action repeats that mode and ROI choice and also turns off
 * the surface overlay, nerves and profaces so the user can draw the path.
 */
package torrotor.segmentation;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.jawtracking.RxCanvas3D;
import torrotor.res.ResImg3D;
import torrotor.ui.VoxelCubeUI;

/**
 * Panel which contains GUI components for jaw segmentation phase adjust lower jaw.
 */
public class JawSegmentationMandiblePanel extends JawSegmentationPanel {

    private JToggleButton selectROIButton_;

    /**
     * The title text and icon are handed to the base class, which shows them above the tools.
     */
    public JawSegmentationMandiblePanel(VoxelCubeUI ui, JawSegmentationController segmentationController) {
        super(ui, segmentationController,
                ResImg3D.MSG_JAW_SEGMENTATION_ADJUST_LOWER_JAW_STAGE,
                ResImg3D.loadIcon("jaw_segmentation_adjust_lower.png"));
    }

    @Override
    protected void initPanel() {
        // Order matters: visibility is set before the mode and ROI type are switched.
        segmentationController_.setJawVisible(false, true);
        segmentationController_.setSegmentationMode(JawSegmentationController.SEGMENTATION_MODE_MANDIBLE_CLEANING);
        segmentationController_.setSegmentationROIType(RxCanvas3D.ROIType.GENERAL_PATH);
    }


    @Override
    protected JPanel createToolsPanel() {
        Action action = null;
        boolean toggleButton = false;

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Overlays are hidden every time the button fires, not only on init, so displays
                // turned back on elsewhere are hidden again while drawing.
                actionController_.getImplantPlanModel().setSurfaceOverlayVisibility(false, false);
                actionController_.showNerves(false);
                actionController_.showProfaces(false);
                segmentationController_.setSegmentationROIType(RxCanvas3D.ROIType.GENERAL_PATH);
                segmentationController_.setSegmentationMode(JawSegmentationController.SEGMENTATION_MODE_MANDIBLE_CLEANING);
            }
        };
        toggleButton = true;
        // The cast relies on createButton returning a JToggleButton when toggleButton is true.
        selectROIButton_ = (JToggleButton) ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_roi_path_32.png"),
                ResImg3D.loadIcon("i_roi_path_32_s.png"),
                null,
                "ResImg3D.TIP_DRAW_ROI",
                toggleButton,
                "ResImg3D.TIP_DRAW_ROI");

        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        panel.setAlignmentX(Box.CENTER_ALIGNMENT);
        panel.setAlignmentY(Box.TOP_ALIGNMENT);
        panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        panel.add(selectROIButton_);

        JPanel toolsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        toolsPanel.setAlignmentX(Box.CENTER_ALIGNMENT);
        toolsPanel.setOpaque(false);

        return toolsPanel;
    }
}
