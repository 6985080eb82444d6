/*
 * Ties a frame's toolbar buttons to its list of image controls. Button actions switch modes on
 * every control: draw, pick colour, pan and default. They also delete the selected or given
 * annotations after a confirmation, and keep the image adjustment dialog attached to whichever
 * control is selected. Most mode changes pass through delselectButtons, which clicks off crop and
 * free rotate in the dialog, clears conflicting buttons and restores annotation and print crop
 * display. It can also fall back to the select annotation button, and a flag stops it from
 * re-entering through the clicks it triggers. Pan settings reach the controls later on the Swing
 * event thread, and default-mode resets retry while the control list changes under them.
 */
package renvitec.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.implant.ActionStateChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;

/**
 * Frame that adds toolbar button state and smile design button lookup to the multi-image frame,
 * and registers as an ActionStateChangeListener.
 */
public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener {
    
    /**
     * View buttons that delselectButtons deselects, except the excluded one, the overview button
     * and the pan mode button.
     */
    private LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
    public AbstractButton m_ButtonPanMode;
    private AbstractButton m_ButtonShowAnnotations, m_ButtonShowMeasurements;
    private AbstractButton m_OverviewButton, m_PrintCropButton;
    public AbstractButton m_SelectAnnotationButton;
    public LinkedList<AbstractButton> m_MeasurementButtons = new LinkedList<AbstractButton>();
    public LinkedList<AbstractButton> m_DrawingButtons = new LinkedList<AbstractButton>();
    public LinkedList<AbstractButton> m_ZoomingButtons = new LinkedList<AbstractButton>();
    public LinkedList<AbstractButton> m_SmileDesignButtons = new LinkedList<AbstractButton>();
    public LinkedList<AbstractButton> m_CloneBrushButtons = new LinkedList<AbstractButton>();
    /**
     * Cleared by delselectButtons whenever the button it excludes is not the print crop button.
     */
    protected boolean m_UsePrintCrop = false;
    /**
     * While true, delselectButtons does not fall back to clicking the select annotation button.
     */
    private boolean m_RefreshMode = false;
    /**
     * When true, delselectButtons skips the select annotation fallback and gives each control a
     * pan listener for BUTTON1, and an empty delete in onDeleteSelected is forwarded to
     * onSmileAction.
     */
    public boolean SMILEDESIGN = false;
    /**
     * Together with m_LastSelectedCtrl, lets setSelectedCtrl skip a repeated selection of the same
     * control unless it is forced.
     */
    private boolean m_IsSelected = false;
    /**
     * Optional dialog; every use checks it for null, and its crop and free rotate buttons are
     * clicked off before selection changes.
     */
    private ImageAdjustment m_ImageAdjustmentDlg;

    /**
     * Deletes the selected annotations on all controls; e may be null, and then no button is
     * reset.
     */
    private void onDeleteSelected(ActionEvent e) {
        RxLogWriter.LOG.debug("MainImageFrame::onDeleteSelected : " + e);
        AbstractButton source = null;

        if (e != null) {
            source = (AbstractButton) e.getSource();
        }

        // Sanity Check
        if (m_CUser == null) {
            // deleteSelected needs m_CUser, so without it the triggering toggle is unselected and
            // nothing is deleted.
            JOptionPane.showMessageDialog(m_ParentFrame,
                                          "Internal Error: CUser object missing");
            if (source != null) {
                source.setSelected(false);
            }
            return;
        }
        // Sanity check - If we're not deleting anything then we don't need to ask the user
        // the annotations to delete
        int selectedCount = 0;
        boolean implantsActivated = false;
        // Selections are counted only on controls that allow deletion, but active implants on any
        // control force the confirmation path. Example: controls with 2 and 0 selected and no
        // implants give 2, so the dialog is shown.
        for (ImageControl ctrl : m_ImageControls) {
            if (ctrl.isOKtoDeleteAnnotations()) {
                selectedCount += ctrl.getSelectedAnnoCount();
            }
            if (ctrl.activeImplants()) {
                implantsActivated = true;
            }
        }

        // With nothing to delete, no dialog is shown and execution continues into the delete loop.
        // If the user declines, the method returns at once and the source button stays selected.
        if (selectedCount == 0 && !implantsActivated) {
            if (source != null) {
                source.setSelected(false);
            }
            if(SMILEDESIGN)
                onSmileAction(e, BTN_SMILEDESIGN_VIEW_DELETE);
        } else if (!deleteConfirmDialog()) return;
                                                         
        // Now delete the annotations
        for (ImageControl ctrl : m_ImageControls) {
            // Runs on every control, including those skipped by the count above.
            ctrl.deleteSelected(m_CUser);
        }
        
        m_MainPanel.repaint();
        if (source != null) {
            source.setSelected(false);
        }
        // Passes null because the deletion may span several controls.
        updateAnnotationObjectBrowser(null);

    }

    /**
     * Deletes a given list from one control, or from every control when imageControl is null; a
     * null or empty list returns before any dialog.
     */
    public void onDeleteAnnotations(ImageControl imageControl,
                                    LinkedList<CAnnotation> list, boolean askConfirmation) {
        RxLogWriter.LOG.debug("MainImageFrame::onDeleteAnnotations : ");

        if ((list == null) || list.isEmpty()) {
            RxLogWriter.LOG.debug("MainImageFrame::onDeleteAnnotations : list is empty");
            return;
        }

        if (askConfirmation) {
            // Ask the user
            int opt = JOptionPane.showConfirmDialog(m_ParentFrame,
                                                    ResImg.L_DELETE_SELECTED_ANNOTATIONS +
                                                    "?", RxText.T_CONFIRM_DELETE,
                                                    JOptionPane.YES_NO_OPTION);
            // Any answer but Yes cancels, including closing the dialog, which yields
            // CLOSED_OPTION.
            if (opt != JOptionPane.YES_OPTION) {
                RxLogWriter.LOG.debug("MainImageFrame::onDeleteAnnotations : user canceled");
                return;
            }
        }

        // Now delete the annotations
        if (imageControl != null) {
            imageControl.deleteAnnotations(list, m_CUser);
        } else {
            for (ImageControl ctrl : m_ImageControls) {
                ctrl.deleteAnnotations(list, m_CUser);
            }
        }

        m_MainPanel.repaint();
        updateAnnotationObjectBrowser(imageControl);

    }

    /**
     * Sets drawing of annotationType on every control to the source button's state, then clears
     * conflicting buttons and turns annotation and measurement display on.
     */
    private void onDrawMode(ActionEvent e, int annotationType) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setDrawMode(annotationType, bSelected);
        }
        // Runs after setDrawMode, so the controls already hold the new mode; delselectButtons puts
        // the source back to its selected state when it finishes.
        delselectButtons(source);
        m_ShowAnnotations = true;
        setShowAnnotationsMode(true);
        setShowMeasurementsMode(true, source);
    }

    private void onShowDrawingToolbar(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
    }
    
    /**
     * Turns colour picking on or off on every control and passes the listener through unchanged.
     */
    private void onPickColorMode(boolean isOn, ActionListener listener) {
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.onPickColorMode(isOn, listener);
        }
    }

    /**
     * Ids of the view buttons that delselectButtons never deselects in its smile design pass.
     */
    private final static int[] SMILEDESIGN_VIEW_BUTTONS = {MainImageFrame.BTN_SMILEDESIGN_VIEW_INTRA, MainImageFrame.BTN_SMILEDESIGN_VIEW_SHOW,
                                                           MainImageFrame.BTN_SMILEDESIGN_VIEW_SMILEAREA, MainImageFrame.BTN_SMILEDESIGN_VIEW_TEETHHOLDER};
    
    /**
     * Resolves each id through m_SmileDesignButtonIds and compares the result by identity, not
     * equals.
     */
    public boolean isSmileDesignViewButton(AbstractButton btn) {
        for(int i = 0; i < SMILEDESIGN_VIEW_BUTTONS.length; i++) {
            AbstractButton viewbtn = this.m_SmileDesignButtonIds.get(new Integer(SMILEDESIGN_VIEW_BUTTONS[i]));
            if(viewbtn == btn)
                return true;
        }
        return false;
    }
    /**
     * Re-entry guard: the doClick calls and handlers inside delselectButtons can lead back into
     * it, and a nested call returns at once.
     */
    private boolean bDeselectInProgress = false;

    /**
     * Clears every button that conflicts with excluded and restores the displays tied to them;
     * excluded keeps the selection state it had on entry.
     */
    public void delselectButtons(AbstractButton excluded) {
        if(bDeselectInProgress) {
            RxLogWriter.LOG.debug("MainImageFrame::delselectButtons() recurse call from deselect, return <");
            return;
        }
        // close the Adjustment Panel
        if (m_ImageAdjustmentDlg != null) {
            // doClick, rather than setSelected(false), runs the buttons' own handlers, so free
            // rotate and crop are really ended.
            if (m_ImageAdjustmentDlg.m_FreeRotateButton != null &&
                m_ImageAdjustmentDlg.m_FreeRotateButton.isSelected()) {
                m_ImageAdjustmentDlg.m_FreeRotateButton.doClick();
            }
            if (m_ImageAdjustmentDlg.m_CropButton != null &&
                m_ImageAdjustmentDlg.m_CropButton.isSelected()) {
                m_ImageAdjustmentDlg.m_CropButton.doClick();
            }
        }
        
        // Captured before the clicks and deselections below, which may change excluded, and
        // written back at the end.
        boolean isSelected = excluded != null ? excluded.isSelected() :false;
        bDeselectInProgress = true;
        // With no excluded button, only the adjustment tools are closed; the guard is reset before
        // returning so later calls are not blocked.
        if (m_ViewButtons == null || excluded == null) {
            bDeselectInProgress = false;
            return;
        }

        // Remove annotations of type 53
        for (ImageControl ctrl : m_ImageControls)
            ctrl.removeAnnosOfType(53);

        // Deselect the other view buttons
        for (AbstractButton button : m_ViewButtons) {
            // Do not disable the selected button, the overview button or the pan mode button
            if ((button == excluded) || (button == m_OverviewButton) ||
                (button == m_ButtonPanMode)) {
                continue;
            }
            button.setSelected(false);
        }
        
        
        // Skipped when the overview button is excluded, as setDefaultMode passes it, so smile
        // design, clone/brush and zooming selections survive a default reset.
        if(m_SmileDesignButtons != null && excluded != m_OverviewButton) {
            // disable Smile Design buttons
            LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
            buttonList.addAll(m_SmileDesignButtons); //also with SmileDesign view buttons
            buttonList.addAll(m_CloneBrushButtons); // also disable clone/brush Buttons
            buttonList.addAll(m_ZoomingButtons); // also disable zooming Buttons

            if (excluded != null) {
                for (AbstractButton button : buttonList) {
                    // Only visible, selected buttons are cleared, and never excluded or the smile
                    // design view buttons.
                    if(button.isVisible() && button != excluded && button.isSelected() && !isSmileDesignViewButton(button)) {
                        button.setSelected(false);
                        // onSmileAction runs once for each listener the button has, each time with
                        // a BTN_SMILEDESIGN_DESELECTED event and the BTN_SMILEDESIGN_TEETHHOLDER
                        // id; the listeners themselves are not called.
                        for(ActionListener al : button.getActionListeners()) {
                            RxLogWriter.LOG.debug("send deselect ActionEvent " + button.getToolTipText());
                            ActionEvent e = new ActionEvent(button, BTN_SMILEDESIGN_DESELECTED, "deselected", BTN_SMILEDESIGN_DESELECTED);
                            onSmileAction(e, BTN_SMILEDESIGN_TEETHHOLDER);
                        }
                    }
                }
            }            
        }
        
        // Annotation display follows the show annotations button, unless the excluded button is
        // the print crop button and it is selected.
        if (m_PrintCropButton != null && (m_PrintCropButton != excluded ||
                                          !m_PrintCropButton.isSelected())) {
            // Re-show the annotations
            for (ImageControl ctrl : m_ImageControls) {
                if (ctrl.getImageView() != null)
                    ctrl.getImageView().setShowAnnotationsMode(m_ButtonShowAnnotations.isSelected());
            }
        }
        // Print crop is switched off for any excluded button other than the print crop button,
        // whether or not that button is selected.
        if (m_PrintCropButton != null && (m_PrintCropButton != excluded)) {
            m_UsePrintCrop = false;
            for (ImageControl ctrl : m_ImageControls) {
                if (ctrl.getImageView() != null)
                    ctrl.getImageView().setShowPrintCrop(false);
            }
        }
        
        // When excluded was just turned off, outside refresh mode, with no m_CStudy and not in
        // smile design, select annotation mode is turned on through doClick.
        if(excluded != null) {
            if (!excluded.isSelected() && excluded != m_SelectAnnotationButton && !m_RefreshMode &&
                 m_CStudy == null && !SMILEDESIGN) {
                m_SelectAnnotationButton.requestFocus();
                if (!m_SelectAnnotationButton.isSelected())
                    m_SelectAnnotationButton.doClick(); // select annotation at first
            }
        }
        
        // Only in smile design, and only when excluded ends unselected, each non-null control gets
        // a pan listener for BUTTON1.
        if (m_ImageControls != null && excluded != null && !excluded.isSelected()) {
            for (ImageControl ctrl : m_ImageControls) {
                if(ctrl != null && SMILEDESIGN) {
                    RxLogWriter.LOG.debug("deselectButtons SD, enable pan on right button");
                    ctrl.ensurePanListener(MouseEvent.BUTTON1);
                }
            }
        }
        // The guard is cleared before excluded is restored, matching the early return above.
        bDeselectInProgress = false;
        if(excluded != null)
            excluded.setSelected(isSelected);
        RxLogWriter.LOG.debug("MainImageFrame::delselectButtons() <");
    }

    /**
     * Turns off the overview button, if it is one of the view buttons, and overview mode on every
     * control.
     */
    public void deselectOverview() {
        // set overview off
        for (AbstractButton button : m_ViewButtons) {
            if (button == m_OverviewButton) {
                button.setSelected(false);
            }
        }
        for (ImageControl ctrl : m_ImageControls)
            ctrl.setShowOverviewMode(false, m_OverviewButton);
    }
    
    @Override
    public void setImageLayout() {
        CDecodedImage viewImage = null;
        ImageControl ic = null;
        // The dialog's current image is captured before super.setImageLayout, because the new
        // layout may put that image in a different control.
        if(m_ImageAdjustmentDlg != null) {
            ic = m_ImageAdjustmentDlg.getImageControl();
            if (ic != null && ic.getImageView() != null && ic.getImageView().getViewImage() != null) {
                viewImage = ic.getImageView().getViewImage();
            }
        }
        super.setImageLayout(); // layout changes here
        if(viewImage != null) {
            RxLogWriter.LOG.debug("HAD VIEW IMAGE BUT LAYOUT CHANGED: NEED TO RE-SELECT A NEW IMAGE CONTROL");
            // The image is found again by id; the dialog moves only when a different control now
            // shows it, and otherwise stays where it is.
            ImageControl current = findControlByImageId(viewImage.getImageID());
            if(current != null && current != ic)
                m_ImageAdjustmentDlg.setImageControl(current);

        }
    }

    /**
     * This and the adjustment methods below forward to the dialog and do nothing when it is
     * absent.
     */
    @Override
    public void adjustContrast(int deltaX, int deltaY, boolean isAdjusting) {
        if (m_ImageAdjustmentDlg != null)
            m_ImageAdjustmentDlg.adjustContrast(deltaX, deltaY, isAdjusting);
    }
    @Override
    public void activateROI(CAnnotation ROI) {
        if (m_ImageAdjustmentDlg != null) {
            m_ImageAdjustmentDlg.activateROI(ROI);
        }
    }
    @Override
    public void disableAdjustmentPanel() {
        RxLogWriter.LOG.debug("MainImageFrame:disableAdjustmentPanel!");
        if (m_ImageAdjustmentDlg != null)
            m_ImageAdjustmentDlg.disableAdjustmentPanel();
    }
    @Override
    public void enableAdjustmentPanel() {
        RxLogWriter.LOG.debug("MainImageFrame:enableAdjustmentPanel!");
        if (m_ImageAdjustmentDlg != null)
            m_ImageAdjustmentDlg.enableAdjustmentPanel();
    }
    @Override
    public void setSelectedCtrl(ImageControl ctrl, boolean force) {
        // Updates the object browser by default.
        setSelectedCtrl(ctrl, force, true);
    }
    
    /**
     * Makes ctrl the selected control: ends crop and free rotate, activates this frame's study,
     * clears the previous control's annotation selection and points the dialog at ctrl. For
     * controls with a title panel, it marks only that view as selected.
     */
    public void setSelectedCtrl(ImageControl ctrl, boolean force, boolean updateObjectBrowser) {
        if (m_IsSelected && m_LastSelectedCtrl != null &&
            m_LastSelectedCtrl == ctrl && !force)
            return;
        // close the Adjustment Panel
        if (m_ImageAdjustmentDlg != null && m_ImageAdjustmentDlg.m_CropButton != null &&
            m_ImageAdjustmentDlg.m_CropButton.isSelected()) {
                m_ImageAdjustmentDlg.m_CropButton.doClick();
        }
        if (m_ImageAdjustmentDlg != null && m_ImageAdjustmentDlg.m_FreeRotateButton !=
            null &&
            m_ImageAdjustmentDlg.m_FreeRotateButton.isSelected()) {
            m_ImageAdjustmentDlg.m_FreeRotateButton.doClick();
        }

        
        // Runs on every call that passes the early return, before the previous control is touched.
        m_ImgOverviewListener.activateStudy(this);
        // Annotation selection is cleared only on a switch to another control, so a forced
        // reselect of the same control keeps it.
        if (m_LastSelectedCtrl != null && m_LastSelectedCtrl != ctrl) {
            m_LastSelectedCtrl.unselectAllAnnotations();
        }
        m_LastSelectedCtrl = ctrl;
        // Link to the CDecodedImage of the selected view
        if (m_ImageAdjustmentDlg != null && ctrl != null && ctrl.getImageView() != null &&
            ctrl.getImageView().getViewImage() != null) {
            m_ImageAdjustmentDlg.setImageControl(ctrl, updateObjectBrowser);
        }
        
        if (ctrl != null && ctrl.m_ShowTitlePanel) {
            // select the current one and deselect the others
            ImageView imageView = ctrl.getImageView();
            // Nothing is redrawn when the view is already selected.
            if (imageView != null && !imageView.isSelected()) {
                for (ImageControl ic : m_ImageControls) {
                    if (ic != ctrl && ic.getImageView() != null) {
                        // A stacked control holds several views, and each of them is deselected.
                        if(ic.isStackedControl()) {
                            for(ImageView stackImageView : ic.getImageViewStack()) {
                                stackImageView.setSelected(false);
                            }
                        }
                        else {
                            ic.getImageView().setSelected(false);
                        }
                        ic.setBorder();
                        ic.repaint();
                    }
                }
                imageView.setSelected(true);
                if(imageView.getViewImage() != null) {
                    // Second opinion annotations are loaded from the newly selected view's image.
                    setSecondOpinionAnnotations(imageView.getViewImage().getSecondOpinionFindings(),
                                                imageView.getViewImage().getSecondOpinionToothParts(),
                                                imageView.getViewImage(), true);
                }
                
                ctrl.setBorder();
                ctrl.repaint();
            }
        }
    }

    @Override
    public AbstractButton getPanModeButton() {
        return m_ButtonPanMode;
    }

    @Override
    public AbstractButton getAnnoModeButton() {
        return m_SelectAnnotationButton;
    }

    /**
     * Resets every control to default mode, then clears view, measurement and drawing buttons.
     */
    @Override
    public void setDefaultMode() {
        int c = 0; // retry counter
        while(true) {
            if (m_ImageControls == null)
                return;
            try {
                onModeChangeStarted();
                // Iterates a copy, so the reset loop does not run over the live list; the addAll
                // copy itself can still throw if the list changes meanwhile.
                LinkedList<ImageControl> imageControls = new LinkedList<ImageControl>();
                if(m_ImageControls != null)
                    imageControls.addAll(m_ImageControls);
                for (ImageControl ctrl : imageControls) {
                    if(ctrl != null)
                        ctrl.setDefaultMode();
                }
            } catch (ConcurrentModificationException cme) {
                System.out.println("MainImageFrame:setDefaultMode:ConcurrentModificationException:retry:" + c);
                c++;
                try { Thread.sleep(100); } catch(Exception e) { }
                // Retries every 100 ms. Example: after the tenth failure c is 10, the test fails
                // and break ends the loop without a full pass, and the button reset still runs.
                if(c < 10)
                    continue;
            }
            break;
        }
        // Deselect buttons
        delselectButtons(m_OverviewButton);
        resetButtonGroupsToDefaultState();
    }

    /**
     * Clears the measurement and drawing buttons except the show measurements and show annotations
     * toggles; a group is skipped when its toggle is null.
     */
    private void resetButtonGroupsToDefaultState() {
        if (m_MeasurementButtons != null && m_ButtonShowMeasurements != null) {
            m_MeasurementButtons.stream().forEach((button) -> {
                if (!button.equals(m_ButtonShowMeasurements)) {
                    button.setSelected(false);
                }
            });
        }
        if (m_DrawingButtons != null && m_ButtonShowAnnotations != null) {
            m_DrawingButtons.stream().forEach((button) -> {
                if (!button.equals(m_ButtonShowAnnotations)) {
                    button.setSelected(false);
                }
            });
        }
    }

    /**
     * Same retry loop as setDefaultMode, but it iterates the live list and leaves every button
     * alone.
     */
    public void setDefaultModeOnly() {
        int c = 0; // retry counter
        while (true) {
            if (m_ImageControls == null)
                return;
            try {
                for (ImageControl ctrl : m_ImageControls)
                    ctrl.setDefaultMode();
            } catch(ConcurrentModificationException cme) {
                System.out.println("MainImageFrame:setDefaultMode:ConcurrentModificationException:retry:" + c);
                c++;
                try { Thread.sleep(100); } catch(Exception e) { }
                if(c < 10)
                    continue;
            }
            break;
        }
    }

    @Override
    public void addImageToFrame(CDecodedImage cdimage) {
        // After the image is added, the pan state is applied again to every control, not just the
        // new one.
        super.addImageToFrame(cdimage);
        if (m_ImageControls != null) {
            for (ImageControl ctrl : m_ImageControls) {
                setModes(ctrl);
            }
        }
        
    }

    /**
     * Selects the pan button and puts ctrl in pan mode. Controls without a title panel, or a
     * missing pan button, leave everything unchanged, and exceptions are only logged.
     */
    private void setDefaultPanMode(ImageControl ctrl) {
        try {
            if (ctrl == null || !ctrl.m_ShowTitlePanel || m_ButtonPanMode == null)
                return;
            
            m_ButtonPanMode.setSelected(true);
            ctrl.setPanMode(true);
            ctrl.enableImageControlMovement();
        } catch(Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    @Override
    public void setModes(ImageControl ctrl) {
        if (ctrl == null) {
            RxLogWriter.LOG.debug("setModes - ctrl is null");
        }
        SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The real check: the earlier null test only logs and does not return.
                        if (ctrl == null || !ctrl.m_ShowTitlePanel) {
                            // do nothing
                            RxLogWriter.LOG.debug("setModes - ctrl is null");
                            return;
                        }
                        try {
                            if (m_ButtonPanMode != null && m_ButtonPanMode.isSelected()) {
                                ctrl.setPanMode(true);
                            } else {
                                ctrl.setPanMode(false);
                            }
                            ctrl.enableImageControlMovement();
                        } catch (Exception e) {
                            RxLogWriter.LOG.catching(e);
                        }
                    } catch(Exception e) {
                        RxLogWriter.LOG.catching(e);
                    }

                }
            });
    }

    @Override
    public void setModes() {
        SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (ImageControl ctrl : m_ImageControls) {
                            if (ctrl == null || (ctrl == null || !ctrl.m_ShowTitlePanel))
                                continue;
                            try {
                                if (m_ButtonPanMode.isSelected()) {
                                    ctrl.setPanMode(true);
                                } else {
                                    ctrl.setPanMode(false);
                                }
                                ctrl.enableImageControlMovement();
                            } catch (Exception e) {
                                RxLogWriter.LOG.catching(e);
                            }
                        }
                    } catch(Exception e) {
                            RxLogWriter.LOG.catching(e);
                    }
                }
            });
    }

    ActionListener m_SmileDesignActionListener = null;
    /**
     * Ids used as keys in m_SmileDesignButtonIds and as the id argument of onSmileAction.
     */
    public final static int BTN_SMILEDESIGN_ALIGNMENT = 100;
    public final static int BTN_SMILEDESIGN_TEETHHOLDER = 101;
    public final static int BTN_SMILEDESIGN_SMILEAREA = 102;
    public final static int BTN_SMILEDESIGN_INTRAIMAGE = 103;
    public final static int BTN_SMILEDESIGN_VIEW_SHOW = 104;
    public final static int BTN_SMILEDESIGN_VIEW_TEETHHOLDER = 105;
    public final static int BTN_SMILEDESIGN_VIEW_INTRA = 106;
    public final static int BTN_SMILEDESIGN_VIEW_SMILEAREA = 107;
    public final static int BTN_SMILEDESIGN_VIEW_DELETE = 108;
    public final static int BTN_SMILEDESIGN_CALIB = 109;
    public final static int BTN_SMILEDESIGN_DESELECTED = 110;
    public final static int BTN_SMILEDESIGN_PRINT = 111;
    public final static int BTN_SMILEDESIGN_TEETH_SHAPE_USER_MODIFIED = 112;
    public final static int BTN_SMILEDESIGN_TEETH_SHAPE_STANDARD = 113;
    public final static int BTN_SMILEDESIGN_TEETH_SHAPE_RECTANGULAR = 114;
    public final static int BTN_SMILEDESIGN_TEETH_SHAPE_OVAL = 115;
    public final static int BTN_SMILEDESIGN_TEETH_SHAPE_TRIANGULAR = 116;
    public final static int BTN_SMILEDESIGN_TEETH_SHAPE_SQUARE = 117;
    public final static int BTN_SMILEDESIGN_TEETH_SHAPE_LIBRARY = 118;
    public final static int BTN_PICKCOLOR = 118;
    public final static int BTN_BEFOREAFTER = 119;
    
    /**
     * Second range of ids, separate from the 100-series above.
     */
    public final static int BTN_SMILEDESIGN_STATUS_CHANGE = 200;
    public final static int BTN_TOOTH_SHADES_CHANGE = 201;
    public final static int BTN_CLONE_BRUSH = 202;
    public final static int BTN_BRIGHTESS = 203;
    public final static int BTN_UNDO = 204;
    public final static int BTN_REDO = 205;
    public final static int BTN_UNDO_LIST = 206;
    public final static int BTN_AUTO_ALIGN = 207;
    public final static int BTN_MEASUREMENTS_BUTTON = 208;
    public final static int BTN_DRAW_BUTTON = 209;

    private boolean bTeethHolderButtonState = false;
    /**
     * Current teeth shape id, starting at the standard shape; setSmileDesignTeethShape stores any
     * value without checking it.
     */
    private int m_SmileDesignCurrentTeethShape = BTN_SMILEDESIGN_TEETH_SHAPE_STANDARD;
    
    /**
     * Maps button ids to smile design buttons; isSmileDesignViewButton and getSmileDesignButton
     * read it.
     */
    public HashMap<Integer, AbstractButton> m_SmileDesignButtonIds = new HashMap<Integer, AbstractButton>();
    JPanel m_SmileDesignSliderPanel; 
    public JPanel m_SmileDesignSimSliderPanel; 
    JPanel m_SmileDesignTeethShadesPanel; 
    private ColorSelectionStripe m_SmileDesignColorSelectionStripe;
    
    public ColorSelectionStripe getColorSelectionStripe() { return m_SmileDesignColorSelectionStripe; }
    public int getSmileDesignTeethShape() { return m_SmileDesignCurrentTeethShape; }
    public void setSmileDesignTeethShape(int shape) {
        m_SmileDesignCurrentTeethShape = shape;
    }
    /**
     * Returns null when no button is registered under buttonId.
     */
    public AbstractButton getSmileDesignButton(int buttonId) {
        AbstractButton btn = null;
        if(m_SmileDesignButtonIds != null)
            btn = m_SmileDesignButtonIds.get(new Integer(buttonId));
        return btn;
    }
    /**
     * Stores the state even when no teeth holder button is registered; a registered button is set
     * with setSelected, which fires no action listeners.
     */
    public void setTeethHolderButtonState(boolean on) {
        bTeethHolderButtonState = on;
        AbstractButton btn = getSmileDesignButton(MainImageFrame.BTN_SMILEDESIGN_TEETHHOLDER);
        if(btn != null)
            btn.setSelected(on);
    }
}
