/*
 * Base for the jaw segmentation step panels. The constructor gathers the renderer, action
 * controller and ceph container from the UI, then stacks an instruction block (bold white text
 * plus an image) above the tools panel supplied by the subclass. It caps the width at maxWidth_
 * and starts hidden. Subclasses put the controller into their mode in initPanel and may change
 * infoImage_ and text_ later to switch instructions. changeView turns the ray tracing view to one
 * of three fixed orientations.
 */
package torrotor.segmentation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.media.j3d.BranchGroup;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.ceph.CephContainer;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.surgery.OcclusionLevelShape;
import torrotor.ui.ObjectBrowserGroupGeneric;
import torrotor.ui.VoxelCubeUI;

import cyrerex.RomexisLookAndFeel;

/**
 * Abstract for panels that contains GUI components for different phases of segmentation.
 * The panel shows the user information about how to use the segmentation
 * user interface.
 */
abstract class JawSegmentationPanel extends JPanel{

    protected VoxelCubeUI ui_;
    protected RendererPanelRT rendererPanel_;
    protected JawSegmentationController segmentationController_;
    protected ActionController actionController_;
    protected CephContainer cephContainer_;
    protected OcclusionLevelShape splint_;
    protected BranchGroup bg_ = null;
    protected float thickness_ = 15f;
    private Font infoFont_ = new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12);
    private ObjectBrowserGroupGeneric pointObjGrp_;
    /**
     * Used both for the text row width and for the panel's maximum width.
     */
    protected int maxWidth_ = 261; // Maximum width of the panel
    protected JLabel infoImage_;
    protected JLabel text_;

    /**
     * ui must provide a rendering panel and a controller with a ceph container; these are read
     * before any layout is built.
     */
    public JawSegmentationPanel(VoxelCubeUI ui,
            JawSegmentationController segmentationController,
            String infoText, Icon icon) {
        ui_ = ui;
        rendererPanel_ = ui.getRenderingPanel();
        segmentationController_ = segmentationController;
        actionController_ = ui_.getController();
        cephContainer_ = actionController_.getCephContainer();
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setAlignmentX(CENTER_ALIGNMENT);
        setAlignmentY(Component.TOP_ALIGNMENT);

        JPanel textPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        textPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        textPanel.add(Box.createHorizontalStrut(10));

        // The text row is fixed at maxWidth_ by 50.
        LayoutTools.setComponentSize(textPanel, maxWidth_, 50);

        text_ = new JLabel(infoText);
        text_.setFont(infoFont_);
        text_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        text_.setForeground(Color.WHITE);
        text_.setAlignmentX(Component.CENTER_ALIGNMENT);
        textPanel.add(text_);

        infoImage_ = new JLabel();
        infoImage_.setIcon(icon);

        JPanel instructionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        instructionPanel.setAlignmentX(Box.CENTER_ALIGNMENT);
        instructionPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        instructionPanel.add(textPanel);
        instructionPanel.add(infoImage_);

        // createToolsPanel is called from this constructor, so subclass overrides run before their
        // own constructor bodies and field initializers. They may use infoImage_ and text_, which
        // already exist here.
        JPanel toolsPanel = createToolsPanel();

        add(instructionPanel);
        add(Box.createVerticalStrut(4));
        add(toolsPanel);

        // The height of 1000 only acts as a loose cap; the width is limited to maxWidth_ so a
        // BoxLayout parent cannot stretch the panel wider.
        Dimension d = getPreferredSize();
        d.width = maxWidth_;
        d.height = 1000;
        setMaximumSize(d);
        // Panels start hidden; whoever owns them decides when one is shown.
        setVisible(false);
    }

    /** Init the panel by updating visibilities and segmentation mode */
    protected abstract void initPanel();

    /**
     * Called once from the constructor; the returned panel is placed below the instructions.
     */
    protected  abstract JPanel createToolsPanel();
    
    /** Change view depending on the given position */
    public void changeView(int pos) {

        // Only 0, 1 and 2 are handled, giving first arguments of -180, -90 and 0; any other pos
        // leaves the view unchanged.
        if (pos == 0) {
            rendererPanel_.m_RayTracingPanel.setView(-180.0, 0.0, -1.0);
        } else if (pos == 1) {
            rendererPanel_.m_RayTracingPanel.setView(-90.0, 0.0, -1.0);
        } else if (pos == 2) {
            rendererPanel_.m_RayTracingPanel.setView(0.0, 0.0, -1.0);
        }
    }


}
