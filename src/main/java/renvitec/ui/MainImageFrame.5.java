/*
 * Builds the toolbar buttons of an image viewing frame and turns their clicks into mode changes
 * that are applied to every ImageControl in m_ImageControls. Each mode handler reads the clicked
 * button's selection state, usually calls onModeChangeStarted first, pushes the state into all
 * controls, and then passes the source button to delselectButtons. For the SMILEDESIGN module,
 * undo manager listeners are registered while certain modes are active. These listeners drop the
 * controls out of the mode when an undo or redo starts. Deleting second opinion annotations asks
 * for confirmation, rebuilds the annotation list from the image's findings and updates both object
 * browser groups.
 */
package renvitec.ui;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import belsatec.implant.ActionStateChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.IUndoManagerListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.UndoManager;
import renvitec.smiledesign.SmileDesignUI;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.second_opinion.SecondOpinionTools;
import sellemex.types.CDecodedImage;
import sellemex.types.SecondOpinionAnnotation;

/**
 * Frame whose handlers share the inherited m_ImageControls, m_ShowAnnotations and
 * m_ShowMeasurements state, so a mode switched here always reaches every shown control at once.
 */
public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener {

    /**
     * Buttons created with isModeButton set; addToggleButton and addButton append to it in
     * creation order.
     */
    private LinkedList<AbstractButton> m_ViewButtons = new LinkedList<>();
    private AbstractButton m_ButtonShowAnnotations;
    private AbstractButton m_ButtonShowMeasurements;
    private AbstractButton m_OverviewButton;

    /**
     * Set by onAdjustPrintCrop to the crop button's selection state; it stays false until that
     * handler has run over at least one control.
     */
    protected boolean m_UsePrintCrop = false;
    private boolean m_PolyMeasure = false;

    /**
     * Gates the contrast undo listener and the SmileDesignUI callbacks; when false, those steps
     * are skipped entirely.
     */
    public boolean SMILEDESIGN = false;

    /** SMILEDESIGN UI */
    public SmileDesignUI m_SmileDesignUI = null;
    /**
     * Their selection states are read when second opinion annotations are rebuilt in
     * onDeleteSoAnnotations, so both must be set before a delete is triggered.
     */
    private JToggleButton m_BoneLevelsButton, m_ToothPartsButton;
    /**
     * Holds the listener currently registered with the SmileDesign undo manager, so it can be
     * removed later; null when none is registered.
     */
    private IUndoManagerListener m_UndoManagerListenerAdjustContrastMode;
    private IUndoManagerListener m_UndoManagerListenerCloneBrushMode;

    /** ActionListener for the SmileAction */
    ActionListener m_SmileDesignActionListener = null;

    /** SO object browsers */
    SecondOpinionObjectBrowserGroup m_SecondOpinionPathologyObjectBrowserGroup = null;
    SecondOpinionObjectBrowserGroup m_SecondOpinionNonPathologyObjectBrowserGroup = null;

    /**
     * Create a plain button without an action, sized to its icon.
     */
    public static JButton createPlainButton(ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon) {
        // The button has no action, so callers must attach listeners themselves; icon must be
        // non-null because its image fixes the size.
        JButton button = new JButton();
        button.setIcon(icon);
        button.setSelectedIcon(selectedIcon);
        button.setPressedIcon(selectedIcon);
        // Without a rollover icon, the selected icon doubles as the hover look.
        if (rolloverIcon != null)
            button.setRolloverIcon(rolloverIcon);
        else
            button.setRolloverIcon(selectedIcon);
        button.setRolloverSelectedIcon(selectedIcon);
        button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        // Determine size from actual image
        Image image = icon.getImage();
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        // Minimum, preferred and maximum sizes are all pinned to the image size, so layouts cannot
        // stretch or shrink the button.
        button.setMinimumSize(new Dimension(w, h));
        button.setPreferredSize(new Dimension(w, h));
        button.setMaximumSize(new Dimension(w, h));
        button.setOpaque(false);
        return button;
    }

    /**
     * Add a toggle button to the given button list. Will become a mode controlled
     * button if isModeButton is true.
     * 
     * @param action
     *            The corresponding action with the default text
     * @param icon
     *            Icon for the UI component
     * @param toolTip
     *            Tool tip for the UI component
     */
    protected JToggleButton addToggleButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, String toolTip, LinkedList<AbstractButton> buttonList, boolean isModeButton, String textForTracking) {
        // Writing the tool tip into the action first means the toggle button created from it picks
        // up the same description.
        action.putValue(javax.swing.Action.SHORT_DESCRIPTION, toolTip);
        JToggleButton button = new JToggleButton(action);
        button.setToolTipText(toolTip);
        button.setIcon(icon);
        button.setSelectedIcon(selectedIcon);
        button.setPressedIcon(selectedIcon);
        if (rolloverIcon != null)
            button.setRolloverIcon(rolloverIcon);
        else
            button.setRolloverIcon(selectedIcon);
        button.setRolloverSelectedIcon(selectedIcon);
        button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        // The trackName client property carries textForTracking on the button for code that reads
        // client properties.
        button.putClientProperty("trackName", textForTracking);

        // A null buttonList is allowed here; the button is then only kept in m_ViewButtons when
        // isModeButton is true.
        if (buttonList != null)
            buttonList.add(button);

        if (isModeButton)
            m_ViewButtons.add(button);

        if (icon != null) {
            // Determine size from actual image
            Image image = icon.getImage();
            int w = image.getWidth(null);
            int h = image.getHeight(null);
            // Icons wider than 32 pixels are shown at half size. For example, 64x48 becomes 32x24
            // and 32x32 stays as it is, while 33x40 becomes 16x20 because of integer division.
            if (w > 32) {
                w /= 2;
                h /= 2;
            }
            button.setMinimumSize(new Dimension(w, h));
            button.setPreferredSize(new Dimension(w, h));
            button.setMaximumSize(new Dimension(w, h));
        }
        button.setOpaque(false);
        return button;
    }

    /**
     * Add a normal button to the given button list.
     * 
     * @param action
     *            The corresponding action with the default text
     * @param icon
     *            Icon for the UI component
     * @param toolTip
     *            Tool tip for the UI component
     */
    protected JButton addButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, String toolTip, LinkedList<AbstractButton>  buttonList,
            boolean isModeButton, String textForTracking) {
        // Unlike addToggleButton, this method has no null checks: buttonList and icon must both be
        // non-null, and the icon is used at its full size.
        action.putValue(javax.swing.Action.SHORT_DESCRIPTION, toolTip);
        JButton button = new JButton(action);
        button.setIcon(icon);
        button.setSelectedIcon(selectedIcon);
        button.setPressedIcon(selectedIcon);

        if (rolloverIcon != null)
            button.setRolloverIcon(rolloverIcon);
        else
            button.setRolloverIcon(selectedIcon);

        button.setRolloverSelectedIcon(selectedIcon);
        button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        button.putClientProperty("trackName", textForTracking);

        buttonList.add(button);

        if (isModeButton)
            m_ViewButtons.add(button);

        // Determine size from actual image
        Image image = icon.getImage();
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        button.setMinimumSize(new Dimension(w, h));
        button.setPreferredSize(new Dimension(w, h));
        button.setMaximumSize(new Dimension(w, h));
        button.setOpaque(false);
        return button;
    }

    /**
     * Switch into/out of ZoomIn mode. If switched out of ZoomIn mode the button
     * causing execution of this methods will be deselected.
     */
    private void onZoomInMode(ActionEvent e) {
        // The source must be an AbstractButton, or the cast throws; its selection state after the
        // click decides whether the mode is entered or left.
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        // This handler does not call onModeChangeStarted, so a registered contrast undo listener
        // stays registered across a zoom mode change.
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setZoomInMode(bSelected);
        }
        delselectButtons(source);
    }

    /**
     * Switch into/out of ZoomOut mode. If switched out of ZoomOut mode the
     * button causing execution of this methods will be deselected.
     */
    private void onZoomOutMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setZoomOutMode(bSelected);
        }
        delselectButtons(source);
    }

    /**
     * de/select zoom uniform
     * 
     */
    public void onZoomUniform() {
        // Applies setUniformScaling with the arguments 3, 1, 2, 4 and 5 in this fixed order, then
        // repaints once at the end instead of after each call.
        setUniformScaling(3);
        setUniformScaling(1);
        setUniformScaling(2);
        setUniformScaling(4);
        setUniformScaling(5);

        m_MainPanel.repaint();
    }

    /**
     * Switch back to original zoom.
     */
    private void onZoomActual() {
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.zoomActual();
        }
        // Resets zoom in every control and then hands the overview button, not a clicked source,
        // to delselectButtons.
        delselectButtons(m_OverviewButton);
        m_MainPanel.repaint();
    }

    /**
     * Switch into/out of Magnifier mode. If switched out of Magnifier mode the
     * button causing execution of this methods will be deselected.
     */
    private void onMagnifierMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        // onModeChangeStarted runs before the controls switch, so the contrast undo listener is
        // dropped before the new mode takes effect.
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setMagnifierMode(bSelected);
        }
        delselectButtons(source);
    }

    /**
     * ShowOverview mode handler; does nothing.
     */
    private void onShowOverviewMode(ActionEvent e) {
    }

    /**
     * Switch into/out of Flashlight mode. If switched out of Flashlight mode the
     * button causing execution of this methods will be deselected.
     */
    private void onFlashlightMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setFlashlightMode(bSelected);
        }
        delselectButtons(source);
    }

    /**
     * Switch image controls into/out of Flashlight setup mode. If
     * switched out of Flashlight mode the button causing execution of this
     * methods will be deselected.
     */
    private void onFlashlightSetup(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setFlashlightSetupMode(bSelected);
        }
        delselectButtons(source);
    }

    /**
     * Switch into/out of Pan mode. If switched out of Pan mode the button
     * causing execution of this methods will be deselected.
     */
    private void onPanMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setPanMode(bSelected);
        }
        delselectButtons(source);
    }

    /**
     * Switch into/out of Adjust Contrast & Brightness mode. If switched out of mode
     * the button causing execution of this methods will be deselected/selected.
     */
    private void onAdjustContrastMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        // Always false here, so the controls enter contrast and brightness mode without their
        // OK/Cancel panel.
        boolean showOkCancelPanel = false;

        onModeChangeStarted();

        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setRefreshMainFrame(false);
            ctrl.setAdjustContrastBrightnessMode(bSelected, showOkCancelPanel);
            // Image processing operations are blocked for as long as the contrast mode is on, and
            // allowed again when it is turned off.
            ctrl.setAllowIPoperations(!bSelected);
        }

        delselectButtons(source);

        // The listener is added only after onModeChangeStarted has run. In the reverse order, the
        // fresh listener would be removed at once by that call.
        if (SMILEDESIGN) {
            if (bSelected) {
                addUndoListenerAdjustContrastMode();
            } else {
                removeUndoListenerAdjustContrastMode();
            }
        }
    }

    @Override
    protected void onModeChangeStarted() {
        RxLogWriter.LOG.debug("MainImageFrame::onModeChangeStarted()");
        removeUndoListenerAdjustContrastMode();
    }

    private void removeUndoListenerAdjustContrastMode() {
        RxLogWriter.LOG.debug("MainImageFrame::removeUndoListenerAdjustContrastMode");
        // The field is cleared only when the manager exists; if getInstance returns null, the old
        // reference is kept.
        if (m_UndoManagerListenerAdjustContrastMode != null) {
            UndoManager mgr = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
            if (mgr != null) {
                mgr.removeUndoListener(m_UndoManagerListenerAdjustContrastMode);
                m_UndoManagerListenerAdjustContrastMode = null;
            }
        }
    }

    private void addUndoListenerAdjustContrastMode() {
        UndoManager mgr = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
        if (mgr != null) {
            // Any earlier listener is unregistered before it is replaced, so at most one contrast
            // listener from this frame is ever registered.
            if (m_UndoManagerListenerAdjustContrastMode != null) {
                mgr.removeUndoListener(m_UndoManagerListenerAdjustContrastMode);
            }
            // On undo or redo start, every control leaves contrast mode and regains IP operations
            // before the undo manager changes the image.
            m_UndoManagerListenerAdjustContrastMode = new IUndoManagerListener() {
                @Override
                public void onRedoStarted() {
                    RxLogWriter.LOG.debug("MainImageFrame.onRedoStarted");
                    for (ImageControl ctrl : m_ImageControls) {
                        ctrl.setRefreshMainFrame(false);
                        ctrl.setAdjustContrastBrightnessMode(false, false);
                        ctrl.setAllowIPoperations(true);
                    }

                    // setSelected does not fire the button's ActionListeners, so
                    // onAdjustContrastMode is not rerun and this listener stays registered until
                    // the next mode change.
                    AbstractButton btn = getSmileDesignButton(203);
                    if (btn != null)
                        btn.setSelected(false);
                }

                @Override
                public void onRedoFinished() {
                    RxLogWriter.LOG.debug("MainImageFrame.onRedoFinished");
                }

                @Override
                public void onUndoStarted() {

                    RxLogWriter.LOG.debug("MainImageFrame.onUndoStarted C&B listener >");
                    for (ImageControl ctrl : m_ImageControls) {
                        ctrl.setRefreshMainFrame(false);
                        ctrl.setAdjustContrastBrightnessMode(false, false);
                        ctrl.setAllowIPoperations(true);
                    }

                    AbstractButton btn = getSmileDesignButton(203);
                    if (btn != null)
                        btn.setSelected(false);
                    
                    RxLogWriter.LOG.debug("MainImageFrame.onUndoStarted C&B listener <");

                }

                @Override
                public void onUndoFinished() {
                    RxLogWriter.LOG.debug("MainImageFrame.onUndoFinished");
                }

            };
            // If the manager is null, nothing is registered and the field keeps its previous
            // value.
            mgr.addUndoListener(m_UndoManagerListenerAdjustContrastMode);
        }
    }

    private void removeUndoListenerCloneBrushMode() {
        if (m_UndoManagerListenerCloneBrushMode != null) {
            UndoManager mgr = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
            if (mgr != null) {
                mgr.removeUndoListener(m_UndoManagerListenerCloneBrushMode);
                m_UndoManagerListenerCloneBrushMode = null;
            }
        }
    }

    private void addUndoListenerCloneBrushMode() {
        UndoManager mgr = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
        if (mgr != null) {
            if (m_UndoManagerListenerCloneBrushMode != null) {
                mgr.removeUndoListener(m_UndoManagerListenerCloneBrushMode);
            }
            m_UndoManagerListenerCloneBrushMode = new IUndoManagerListener() {
                @Override
                public void onRedoStarted() {
                    RxLogWriter.LOG.debug("MainImageFrame.onRedoStarted CloneBrush listener");
                    // The cast requires the SmileDesign button found for 202 to be a
                    // JToggleButton; any other button type would throw ClassCastException.
                    JToggleButton btn = (JToggleButton) getSmileDesignButton(202);
                    if (btn != null && btn.isSelected()) {
                        // doClick fires the button's action, so the clone brush handler runs its
                        // own leave-mode path; setSelected then forces the unselected state in
                        // case that handler changed it.
                        btn.doClick(); // deselect
                        btn.setSelected(false);
                        RxLogWriter.LOG.debug("CloneBrush btn:" + btn + " selected: " + btn.isSelected());
                    }
                }

                @Override
                public void onRedoFinished() {
                    RxLogWriter.LOG.debug("MainImageFrame.onRedoFinished");
                }

                @Override
                public void onUndoStarted() {
                    RxLogWriter.LOG.debug("MainImageFrame.onUndoStarted CloneBrush listener");

                    JToggleButton btn = (JToggleButton) getSmileDesignButton(202);
                    if (btn != null && btn.isSelected()) {
                        btn.doClick(); // deselect
                        btn.setSelected(false);
                        RxLogWriter.LOG.debug("CloneBrush btn:" + btn + " selected: " + btn.isSelected());
                    }
                }

                @Override
                public void onUndoFinished() {
                    RxLogWriter.LOG.debug("MainImageFrame.onUndoFinished");
                }

            };
            mgr.addUndoListener(m_UndoManagerListenerCloneBrushMode);
        }
    }

    /**
     * Switch into/out of Adjust Print Crop mode. If switched out of mode the button
     * causing execution of this methods will be deselected/selected.
     */
    private void onAdjustPrintCrop(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        boolean showOkCancelPanel = false;

        onModeChangeStarted();

        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setRefreshMainFrame(false);
            ctrl.setAdjustPrintCrop(bSelected, showOkCancelPanel);
            // The flag is assigned inside the loop, so with no image controls it keeps its
            // previous value.
            m_UsePrintCrop = bSelected;
        }

        delselectButtons(source);
    }

    /**
     * Switch into/out of ROI mode.
     */
    private void onAdjustROIs(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setAdjustROIs(bSelected);
        }
        delselectButtons(source);
        // Annotations are forced visible whether the ROI mode was entered or left, and the show
        // annotations button is synced to match.
        setShowAnnotationsMode(true);
    }

    /**
     * Switch into/out of Calibration mode.
     */
    private void onCalibrationMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();

        // inform smile design about mode change
        if (SMILEDESIGN && m_SmileDesignUI != null) {
            // SmileDesignUI is told about the calibration change before onModeChangeStarted and
            // before the controls switch mode.
            m_SmileDesignUI.onCalibrationModeStarted(bSelected);
        }

        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setCalibrationMode(bSelected);
        }
        delselectButtons(source);
        // Annotations and measurements are made visible on both entering and leaving calibration,
        // so calibration marks are never hidden by an earlier toggle.
        m_ShowAnnotations = true;
        setShowAnnotationsMode(true);
        setShowMeasurementsMode(true); // smile design
    }

    /**
     * Called when calibration has finished; restores the smile design views.
     */
    @Override
    public void onCalibrationModeFinished() {
        // smile design
        if (SMILEDESIGN && m_SmileDesignUI != null) {
            // Restores the SmileDesign view after calibration: intra-oral view 1 is shown and the
            // teeth and smile layers are switched back on.
            m_SmileDesignUI.onShowIntraOral(1);
            m_SmileDesignUI.showTeeth(true);
            m_SmileDesignUI.showSmile(true);
        }
    }

    /**
     * Switch into/out of Measure Angle mode.
     */
    private void onMeasureAngleMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setMeasureAngleMode(bSelected);
        }
        delselectButtons(source);
        m_ShowAnnotations = true;
        setShowAnnotationsMode(true);
        setShowMeasurementsMode(true); // smile design
    }

    /**
     * Switch into/out of Measure Length mode.
     */
    private void onMeasureLengthMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setMeasureLengthMode(bSelected);
            // Passes the current m_PolyMeasure flag, which starts false and is not changed in this
            // class, to every control along with the length mode.
            ctrl.setPolyMeasure(m_PolyMeasure);
        }
        delselectButtons(source);
        m_ShowAnnotations = true;
        setShowAnnotationsMode(true);
        setShowMeasurementsMode(true); // smile design
    }

    /**
     * Switch into/out of Measure Profile mode.
     */
    private void onMeasureProfileMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setMeasureProfileMode(bSelected);
            // Like contrast mode, profile measuring blocks IP operations for as long as it is
            // active.
            ctrl.setAllowIPoperations(!bSelected);
        }
        delselectButtons(source);
        m_ShowAnnotations = true;
        setShowAnnotationsMode(true);
        setShowMeasurementsMode(true); // smile design
    }

    /**
     * Toggle into/out of Show Histogram mode.
     */
    private void onShowHistogramMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setShowHistogramMode(bSelected);
            // Turn off IP operations when in Histogram mode.
            ctrl.setAllowIPoperations(!bSelected);
        }
        delselectButtons(source);
        m_ShowAnnotations = true;
        setShowAnnotationsMode(true);

        setShowMeasurementsMode(true); // smile design
    }

    /**
     * Toggle annotation selection mode.
     */
    private void onSelectAnnotationMode(ActionEvent e) {
        // Here onModeChangeStarted runs before the source is read; the order does not matter,
        // because that call only touches the undo listener.
        onModeChangeStarted();
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setAnnotationSelectionMode(bSelected);
        }
        delselectButtons(source);
    }

    /**
     * Show annotations in image controls.
     */
    private void onShowAnnotationsMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        // Selecting the button shows annotations and deselecting it hides them in every control.
        setShowAnnotationsMode(source.isSelected());
    }

    /**
     * Toggle annotation selection mode for second opinion annotations.
     */
    private void onSOSelectAnnotationMode(ActionEvent e) {
        onModeChangeStarted();
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        // Uses the same control switch as ordinary annotation selection; only the button that
        // triggers it differs.
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setAnnotationSelectionMode(bSelected);
        }
        delselectButtons(source);
    }

    /**
     * Convenience method to switch annotations on and off.
     * 
     * @param show
     *            true if case of show
     * 
     * smile design use: "select" or "display" button for annotation mode;
     * setting m_ButtonShowAnnotations
     */
    void setShowAnnotationsMode(boolean show) {
        // m_ButtonShowAnnotations must be non-null, since unlike the measurements button it is
        // used without a check. setSelected keeps it in step without firing its action again.
        m_ShowAnnotations = show;
        m_ButtonShowAnnotations.setSelected(m_ShowAnnotations);

        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setShowAnnotationsMode(m_ShowAnnotations);
        }

        // One repaint after all controls are updated keeps the frame from redrawing once per
        // control.
        repaintFrame();
    }

    /**
     * Convenience method to switch measurements on and off.
     */
    private void onShowMeasurementsMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        setShowMeasurementsMode(source.isSelected());
    }

    /**
     * enable or disable sketch mode
     */

    private void onSketchMode(ActionEvent e) {
        // Events whose source is not an AbstractButton are ignored, so sketch mode cannot be
        // toggled from such sources.
        if (e.getSource() instanceof AbstractButton) { // smile design
            AbstractButton button = (AbstractButton) e.getSource();
            boolean bSelected = button.isSelected();
            onModeChangeStarted();
            for (ImageControl ctrl : m_ImageControls) {
                ctrl.setRefreshMainFrame(true);
                // Unlike the other modes, the controls are set to refresh the main frame, since
                // drawing has to be shown live.
                ctrl.setDrawMode(53, bSelected);
                // Leaving sketch mode removes every annotation of type 53 from each control, so
                // sketches are discarded rather than kept.
                if (!bSelected)
                    ctrl.removeAnnosOfType(53);
            }
            repaintFrame();
            delselectButtons(button);
            m_ShowAnnotations = true;
            setShowAnnotationsMode(true);
        }
    }

    /**
     * Convenience method to switch measurements on or off.
     */
    void setShowMeasurementsMode(boolean show) {
        // Passing a null button means no event is forwarded to the SmileDesign action listener.
        setShowMeasurementsMode(show, null);
    }

    /**
     * Convenience method to switch measurements on or off; a given button's
     * state is also passed on to the smile design action listener.
     */
    void setShowMeasurementsMode(boolean show, AbstractButton btn) {
        m_ShowMeasurements = show;
        // smile design
        if (m_ButtonShowMeasurements != null)
            m_ButtonShowMeasurements.setSelected(show);

        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setShowMeasurementsMode(show);
        }
        if (btn != null && m_SmileDesignActionListener != null) {
            // The button's state is packed into the event's modifiers field as 1 for selected and
            // 0 otherwise. For example, a selected button yields new ActionEvent(btn, 208,
            // tooltip, 1).
            int selected = (btn.isSelected() ? 1 : 0);
            RxLogWriter.LOG.debug("onSmileAction() > calling actionPerformed() btn:" + btn.getToolTipText() + ", selected: " + selected);
            ActionEvent e = new ActionEvent(btn, 208, btn.getToolTipText(), selected);
            m_SmileDesignActionListener.actionPerformed(e);
        }
        // The repaint comes last, so it reflects both the controls' new state and whatever the
        // SmileDesign listener changed.
        repaintFrame();
    }

    private boolean deleteConfirmDialog() {
        int opt = JOptionPane.showConfirmDialog(m_ParentFrame, ResImg.L_DELETE_SELECTED_ANNOTATIONS + "?", RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
        // Any answer other than YES, including closing the dialog, counts as a refusal.
        if (opt != JOptionPane.YES_OPTION)
            return false;

        return true;
    }

    /**
     * Deleting selected annotations
     */
    private void onDeleteSoAnnotations() {

        // Works only on the selected control's current view image, so annotations on other
        // controls are left alone.
        CDecodedImage cdImage = getSelectedImageControl().getImageView().getViewImage();

        // Nothing happens, and no dialog appears, unless at least one second opinion annotation is
        // selected.
        if (cdImage.getSecondOpinionAnnotations().stream().anyMatch(SecondOpinionAnnotation::getSelected)) {

            if (!deleteConfirmDialog()) {
                return;
            }

            // mark the selected annotations of cdImage as deleted
            cdImage.markSelectedSecondOpinionAnnotationsDeleted();

            // update the annotations
            List<SecondOpinionAnnotation> newAnnotations = SecondOpinionTools.parseSecondOpinionAnnotations(
                    cdImage.getSecondOpinionFindings(), cdImage.getSecondOpinionToothParts(),
                    cdImage.getWidth(), cdImage.getHeight(), cdImage.getImageInfo().getRotationAngle(),
                    cdImage.getCImage().getStringAttrib(2055, ""),
                    m_BoneLevelsButton.isSelected(),
                    m_ToothPartsButton.isSelected(),
                    cdImage.getCImage().getIntAttrib(2058, 0),
                    cdImage.getCImage().getIntAttrib(2059, 0)
            );
            // The whole list is replaced by one parsed again from the findings, using the current
            // size, rotation, image attributes and the bone level and tooth part button states;
            // annotations marked deleted are expected to drop out during this parse.
            cdImage.setSecondOpinionAnnotations(newAnnotations);

            // repaint the mainframe
            repaintFrame();

            // update the object browsers
            int imageType = cdImage.getImageType();
            // Both browser groups receive the same new list and image type, so they must be
            // non-null whenever deletion can run.
            m_SecondOpinionPathologyObjectBrowserGroup.updateAnnotations(newAnnotations, imageType);
            m_SecondOpinionNonPathologyObjectBrowserGroup.updateAnnotations(newAnnotations, imageType);
        }
    }
}
