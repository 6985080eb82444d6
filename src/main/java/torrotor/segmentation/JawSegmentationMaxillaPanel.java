/*
 * Upper-jaw step of jaw segmentation, with two modes chosen by a pair of mutually exclusive toggle
 * buttons. Region grow mode swaps the info icon and text and enables seed point adding in maxilla
 * seed mode. Path ROI mode switches to maxilla cleaning with a general path ROI and hides the
 * surface overlay, profaces and nerves. initPanel regenerates meshes, shows the upper jaw and then
 * enters region grow mode.
 */
package torrotor.segmentation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.jawtracking.RxCanvas3D;
import torrotor.res.ResImg3D;
import torrotor.ui.VoxelCubeUI;

/** Panel which contains GUI components for jaw segmentation phase adjust upper jaw */
public class JawSegmentationMaxillaPanel extends JawSegmentationPanel{

     /**
      * These fields have no initializer, so the values set by createToolsPanel during the
      * superclass constructor are kept. Adding "= null" would reset them after super returns.
      */
     private JToggleButton selectROIButton_;
     private JToggleButton regionGrowButton_;

    public JawSegmentationMaxillaPanel(VoxelCubeUI ui, JawSegmentationController segmentationController) {
        super(ui, segmentationController,
                ResImg3D.MSG_JAW_SEGMENTATION_REGION_GROW_UPPER_JAW_STAGE,
                ResImg3D.loadIcon("jaw_segmentation_region_grow_upper.png"));
    }

    @Override
    protected void initPanel(){
        // Meshes are regenerated before visibility changes and mode selection.
        segmentationController_.regenerateMeshes(true, false, false);
        segmentationController_.setJawVisible(true, false);
        // Called from initPanel, so the panel always opens in region grow mode, whichever button
        // was selected last.
        setRegionGrowMode();
    }

    private void setRegionGrowMode(){
        // Restores the region grow icon and text, which the ROI action replaces.
        infoImage_.setIcon(ResImg3D.loadIcon("jaw_segmentation_region_grow_upper.png"));
        text_.setText(ResImg3D.MSG_JAW_SEGMENTATION_REGION_GROW_UPPER_JAW_STAGE);
        segmentationController_.setSegmentationMode(
                JawSegmentationController.SEGMENTATION_MODE_SEED_POINT_MAXILLA);
        // Enable adding of seed points
        actionController_.setJawSegmentationSeedPointAdding(true);
        // setSelected fires no ActionEvent, so the listener is not re-entered; in the ButtonGroup
        // this also deselects the ROI button.
        regionGrowButton_.setSelected(true);
    }


    @Override
    protected JPanel createToolsPanel() {
        // Built here rather than in the constructor because the base constructor calls
        // createToolsPanel before this class's constructor body runs.
        regionGrowButton_ = new JToggleButton("Region grow");
        regionGrowButton_.setOpaque(false);
        regionGrowButton_.setSelected(true);
        PanelFactory.createRoundShadedBorder(regionGrowButton_, false);
        regionGrowButton_.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                setRegionGrowMode();
            }
        });

        Action action = null;
        boolean toggleButton = false;

        // The ROI mode changes both the instruction image and the text, then hides overlays; the
        // seed point flag set by region grow mode is not reset here.
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                infoImage_.setIcon(ResImg3D.loadIcon("jaw_segmentation_adjust_upper.png"));
                text_.setText(ResImg3D.MSG_JAW_SEGMENTATION_ADJUST_UPPER_JAW_STAGE);
                segmentationController_.setSegmentationROIType(RxCanvas3D.ROIType.GENERAL_PATH);
                segmentationController_.setSegmentationMode(
                        JawSegmentationController.SEGMENTATION_MODE_MAXILLA_CLEANING);

                actionController_.getImplantPlanModel().setSurfaceOverlayVisibility(false, false);
                actionController_.showProfaces(false);
                actionController_.showNerves(false);
            }
        };
        toggleButton = true;
        selectROIButton_ = (JToggleButton) ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_roi_path_32.png"),
                ResImg3D.loadIcon("i_roi_path_32_s.png"),
                null,
                "ResImg3D.TIP_DRAW_ROI",
                toggleButton,
                "ResImg3D.TIP_DRAW_ROI");

        // Grouping the buttons makes the two modes mutually exclusive in the UI.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(regionGrowButton_);
        buttonGroup.add(selectROIButton_);
        // This leaves the ROI button selected after construction until initPanel runs
        // setRegionGrowMode and selects region grow.
        selectROIButton_.setSelected(true);


        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        panel.setAlignmentX(Box.CENTER_ALIGNMENT);
        panel.setAlignmentY(Box.TOP_ALIGNMENT);
        panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        panel.add(regionGrowButton_);
        panel.add(Box.createHorizontalStrut(16));
        panel.add(selectROIButton_);


        JPanel toolsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        toolsPanel.setAlignmentX(Box.CENTER_ALIGNMENT);
        toolsPanel.setOpaque(false);
        toolsPanel.add(Box.createVerticalStrut(4));
        toolsPanel.add(panel);
        toolsPanel.add(Box.createVerticalStrut(4));

        return toolsPanel;
    }

}
