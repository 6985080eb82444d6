/*
 * Provides the surgery-mode 3D imaging screen. It owns three scrolling slice panels, a surface
 * renderer and a ray-tracing volume renderer, and switches between voxel, surface-segment and
 * dental-model views while keeping the two renderer cameras in step. Landmark selection drives the
 * active view, the slice-panel visibility and the camera orientation through the ceph container.
 * Model-change events refresh the landmark browsers and whichever tool panel is toggled on. A
 * toolbar built here controls the segment tree, the rotation axis, the grid, the slice planes and
 * the dental models.
 */
package torrotor.surgery;

import java.awt.event.ActionEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.vecmath.Vector3d;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.ScrollPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.SlicePanel;

import cyrerex.LAFConstants;
import cyrerex.WindowGlue;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CView3d;
import sellemex.types_3d.Model2D;

public class SurgeryUI extends AbstractUI implements ModuleChangeListener, SliceChangeListener,
        ActionModeChangeListener, ModelChangeListener {
    private SurgeryCenterPanel m_SurgeryCenterPanel;
    private ScrollPanel m_PanelX;
    private ScrollPanel m_PanelY;
    private ScrollPanel m_PanelZ;
    private SurgerySurfacePanel m_SurfacePanel = null;
    /**
     * Tracks the active rendering mode and starts in voxel mode; setCorrectRenderingPanel compares
     * against it and skips work when the requested mode is already active.
     */
    private int currentView_ = RendererPanelRT.SHOW_VOXEL_SEGMENTS;
    private SurgeryMoveModePanel m_SpinnerPanel;
    private TrimmingToolPanel m_TrimmingToolPanel;
    private AutoCutPanel m_AutoCutPanel;
    private JToggleButton m_AutocutButton;
    private JToggleButton m_ButtonTrim;
    JToggleButton m_MoveModeButton;
    private JToggleButton m_ShowRotationAxisButton;
    private JToggleButton m_ShowGridButton;
    private JToggleButton m_ShowSegmentTreeButton;
    private JToggleButton m_ShowDentalModels;
    private JToggleButton m_ShowSagittalButton;
    private JToggleButton m_ShowCoronalButton;
    private JToggleButton m_ShowAxialButton;
    private SurgeryContainer surgeryContainer_;
            /**
             * May be null; when present, its frame is shown in every mode except voxel segments.
             */
            private WindowGlue                 m_windowGlue;



    public SlicePanel getPanel(String key) {
        return null;
    }

    /**
     * Returns the SlicePanel in the requested direction.
     */
    @Override
    public SlicePanel getPanel(Object dir) {
        // Directions are matched by reference against the CubeOrientation constants, so any other
        // object, including null, falls through to the IllegalArgumentException.
        if (dir == CubeOrientation.DIR_X)
            return (SlicePanel) m_PanelX.getPanel();
        if (dir == CubeOrientation.DIR_Y)
            return (SlicePanel) m_PanelY.getPanel();
        if (dir == CubeOrientation.DIR_Z)
            return (SlicePanel) m_PanelZ.getPanel();
        throw new IllegalArgumentException();
    }

    /**
     * Returns the current slice in the requested direction.
     */
    @Override
    public int getSlice(Object dir) {
        if (dir == CubeOrientation.DIR_X)
            return m_PanelX.getSlice();
        if (dir == CubeOrientation.DIR_Y)
            return m_PanelY.getSlice();
        if (dir == CubeOrientation.DIR_Z)
            return m_PanelZ.getSlice();
        throw new IllegalArgumentException();
    }

    public void setViews(LinkedList<CView3d> views, JPopupMenu viewmenu, boolean deleteMenu) {
    }

    public SurgeryContainer getSurgeryContainer() {
        return surgeryContainer_;
    }

    @Override
    public Model2D getCurrentModel2D() {
        return null;
    }

    @Override
    public void deleteCurrentModel2D() {

    }

    @Override
    public void sliceChangePerformed(SliceChangeEvent event) {

    }

    @Override
    public void setViewAccordingToLandmark(AnatomicLandmark landmark) {
        // Dental landmarks switch to the open dental-model view, while all other landmarks
        // (including null) take the surface-segment path that also reorients the camera and slice
        // panels.
        boolean isDentalLandmark = m_Controller.isDentalLandmark(landmark);
        if (isDentalLandmark && landmark != null) {
            // The switch is skipped when a dental-model view is already shown or when one
            // particular named analysis is selected in the ceph container.
            if (isDentalLandmark && currentView_ != RendererPanelRT.SHOW_DENTAL_MODELS_CLOSED && currentView_ != RendererPanelRT.SHOW_DENTAL_MODELS_OPEN
                    && !"TFA Perrotti Analysis".equals(cephContainer_.getSelectedAnalysis())) {
                int viewMode = RendererPanelRT.SHOW_DENTAL_MODELS_OPEN;
                // Cephalometric points are hidden while dental models are on screen and shown
                // again in the surface branch, so the points never overlap the dental models.
                cephContainer_.updateCephalometricPointsVisibility(false);
                m_ShowDentalModels.setSelected(true);
                setCorrectRenderingPanel(viewMode);
            }
        } else {

            if (currentView_ != RendererPanelRT.SHOW_SURFACE_SEGMENTS) {
                int viewMode = RendererPanelRT.SHOW_SURFACE_SEGMENTS;
                cephContainer_.updateCephalometricPointsVisibility(true);
                m_RendererPanel.updateAnatomicLandmarks(true);
                m_ShowDentalModels.setSelected(false);
                setCorrectRenderingPanel(viewMode);
            }
            // The ceph container computes pan, tilt and the wanted X/Y/Z panel visibility for the
            // landmark; the reads below depend on this call coming first.
            cephContainer_.setViewAccordingToLandmark(landmark);
            // Uses the same mapping as syncSurfaceRenderingViewCamera: a pan of 0 and a tilt of 0
            // become a surface rotation of 90 and -90.
            m_SurfacePanel.setCameraRotation(cephContainer_.getPan() + 90.0, -(cephContainer_.getTilt() + 90.0));
            boolean showX = cephContainer_.getShowX();
            boolean showY = cephContainer_.getShowY();
            boolean showZ = cephContainer_.getShowZ();
            // The condition is true only when the current visibility differs from the wanted one,
            // so a panel that already matches is neither re-shown nor re-hidden, and its toolbar
            // button stays in step.
            if ((!m_SurgeryCenterPanel.isXDirVisible() && showX) || (m_SurgeryCenterPanel.isXDirVisible() && !showX)) {
                m_SurgeryCenterPanel.showSlicePanel("SX", showX);
                m_ShowSagittalButton.setSelected(showX);
            }
            if ((!m_SurgeryCenterPanel.isYDirVisible() && showY) || (m_SurgeryCenterPanel.isYDirVisible() && !showY)) {
                m_SurgeryCenterPanel.showSlicePanel("SY", showY);
                m_ShowCoronalButton.setSelected(showY);
            }
            if ((!m_SurgeryCenterPanel.isZDirVisible() && showZ) || (m_SurgeryCenterPanel.isZDirVisible() && !showZ)) {
                m_SurgeryCenterPanel.showSlicePanel("SZ", showZ);
                m_ShowAxialButton.setSelected(showZ);
            }


        }
        // Runs for both branches and focuses on the landmark through the X-direction slice panel.
        cephContainer_.focusOnPoint(landmark, getPanel(CubeOrientation.DIR_X));
    }

    private void updateRenderingPanelAccordingToLandmark(double pan, double tilt) {
        if (currentView_ == RendererPanelRT.SHOW_VOXEL_SEGMENTS) {
            m_RendererPanel.m_RayTracingPanel.setView(pan, tilt, -1);
        } else {
            m_SurfacePanel.setCameraRotation(pan + 90.0, -(tilt + 90.0));
        }
    }

    /**
     * Restores the default state in a fixed order: dental models off, surface segments regenerated
     * with trimming on both jaws, ray-tracing camera reset, then the surface camera copied from
     * it. The copy must come last because it reads the ray-tracing camera.
     */
    public void resetRenderingPanels() {
        m_ShowDentalModels.setSelected(false);
        m_SurfacePanel.resetDentalTransformations();
        setCorrectRenderingPanel(RendererPanelRT.SHOW_SURFACE_SEGMENTS);
        resetSegmentSurfaceModels(true, true);
        m_RendererPanel.m_RayTracingPanel.setView(-90.0, 0.0, -1.0);
        syncSurfaceRenderingViewCamera();
    }

    private void syncSurfaceRenderingViewCamera() {
        // Converts the ray-tracing camera (radians) to the surface camera (degrees): a pan of -π/2
        // becomes 0, and a tilt of 0 becomes -(0 + 90) = -90. This is the inverse of the
        // conversion in setCorrectRenderingPanel.
        double panSurf = Math.toDegrees(m_RendererPanel.m_RayTracingPanel.getPan()) + 90;
        double tiltSurf = -(Math.toDegrees(m_RendererPanel.m_RayTracingPanel.getTilt()) + 90);
        // The tilt is passed before the pan, and the centre of interest is read from the
        // ray-tracing panel once for each coordinate.
        m_SurfacePanel.setCameraParams(tiltSurf, panSurf, m_RendererPanel.m_RayTracingPanel.getCOI_J3D().x,
                m_RendererPanel.m_RayTracingPanel.getCOI_J3D().y, m_RendererPanel.m_RayTracingPanel.getCOI_J3D().z,
                m_RendererPanel.m_RayTracingPanel.getImagePlaneWidth(), m_SurgeryCenterPanel.getSizeOfRendererContainer());
    }



    @Override
    public void modelChangePerformed(ModelChangeEvent event) {

        // Event ID 40 is ignored when no root segment exists or when this UI is not the selected
        // one; otherwise it advances to the next undefined landmark and hands it to each tool
        // panel whose button is toggled on.
        if (event.getID() == 40) {
            if (surgeryContainer_.getRootSegment() == null) {
                return;
            }
            if (!m_Selected) {
                return;
            }
            // The next landmark is chosen from the controller's current landmark configuration and
            // its auto-select setting, and may be null, which is passed to the tool panels
            // unchanged.
            int currentConfiguration = m_Controller.getCurrentLandmarkConfiguration();
            AnatomicLandmark nextLandmark = cephObjectBrowsers_.trySelectNextUndefinedLandmark(currentConfiguration,
                    m_Controller.getAutoSelectEnabled());
            if (m_MoveModeButton.isSelected()) {
                m_SpinnerPanel.anatomicLandmarksUpdated(nextLandmark);
            }
            if (m_AutocutButton.isSelected()) {
                m_AutoCutPanel.anatomicLandmarksUpdated(nextLandmark);
            }
            if (m_ButtonTrim.isSelected()) {
                m_TrimmingToolPanel.anatomicLandmarksUpdated(nextLandmark);
            }
            // The ceph point browser and panel size are refreshed only while the add-ceph-point
            // tool is active; the tree is refreshed for every handled ID-40 event.
            if ((m_AddCephPointButton.isSelected())) {
                cephObjectBrowsers_.updateCephPointObjectBrowser();
                updateCephPanelSize();
            }
            refreshTreeNow();
        }
        // Event IDs 50 and 47 are checked independently of ID 40 and of the selection and
        // root-segment guards, so they are handled even when this UI is not selected.
        if (event.getID() == 50) {
            cephObjectBrowsers_.updateCephPlaneObjectBrowsers();
        }

        if (event.getID() == 47) {
            m_AutoCutPanel.updateRootDistances();
        }

    }


    public void stopRenderSurfaceView() {
        m_SurfacePanel.stopRenderSurfaceView();

    }

    public void startRenderSurfaceView() {
        m_SurfacePanel.startRenderSurfaceView();

    }

    /*
     * Here follow different panels
     */
    protected JPanel createRendButtonPanel() {
        AbstractButton button;
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
        JPanel buttonPanel = PanelFactory.createEmptyPanel(1);
        boolean toggleButton;
        Action action;

        //Show segment Tree
        toggleButton = true;
        // Toggling the button opens the segment tree dialog, and untoggling closes it.
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b = (AbstractButton) e.getSource();
                if (b.isSelected()) {
                    openSegmentTreeDialog();
                } else {
                    closeSegmentTreeDialog();
                }
            }
        };
        m_ShowSegmentTreeButton = (JToggleButton) ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_segment_tree.png"),
                ResImg3D.loadIcon("i_segment_tree_s.png"), null,
                ResImg3D.TIP_SURGERY_SHOW_SEGMENT_TREE, toggleButton,
                "ResImg3D.L_SURGERY_SHOW_SEGMENT_TREE");
        m_ShowSegmentTreeButton.setSelected(false);
        buttonList.add(m_ShowSegmentTreeButton);

        //Show mandible rotation axis
        toggleButton = true;
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b = (AbstractButton) e.getSource();
                if (b.isSelected()) {
                    AnatomicLandmark left_condyle = m_Controller.getLandmarkOfType(AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_LEFT);
                    AnatomicLandmark right_condyle = m_Controller.getLandmarkOfType(AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_RIGHT);
                    // Both rotation-axis landmarks must exist before the axis can be shown.
                    // Otherwise the user is warned, the button is deselected and the method
                    // returns without calling setShowRotationAxis.
                    if (left_condyle == null || right_condyle == null) {
                        JOptionPane.showMessageDialog(getWindowGlueOwner(), "The left and right mandible rotation points must be set.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                        m_ShowRotationAxisButton.setSelected(false);
                        return;
                    }
                }
                m_RendererPanel.setShowRotationAxis(b.isSelected(), true);
            }
        };
        m_ShowRotationAxisButton = (JToggleButton) ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_rotate_mand.png"),
                ResImg3D.loadIcon("i_rotate_mand_s.png"), null,
                ResImg3D.TIP_SURGERY_SHOW_MANDIBLE_ROTATION_AXIS, toggleButton,
                "ResImg3D.L_SURGERY_SHOW_MANDIBLE_ROTATION_AXIS");
        m_ShowRotationAxisButton.setSelected(false);
        buttonList.add(m_ShowRotationAxisButton);

        // Show grids
        toggleButton = true;
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b = (AbstractButton) e.getSource();
                // The grid flag is set on the volume renderer, then the surface panel is refreshed
                // so the change also appears in surface views.
                m_RendererPanel.setShowMeasurementGrid(b.isSelected());
                m_SurfacePanel.updatePanel();
            }
        };
        m_ShowGridButton = (JToggleButton) ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_floating_net_32.png"),
                ResImg3D.loadIcon("i_floating_net_32_s.png"), null,
                ResImg3D.TIP_SURGERY_SHOW_MEASUREMENT_GRID, toggleButton,
                "ResImg3D.L_SURGERY_SHOW_MEASUREMENT_GRID");
        m_ShowGridButton.setSelected(false);
        buttonList.add(m_ShowGridButton);

        // XYZ Plane
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Applies the plane toggle through updateRenderingPlaneVisibility, then redraws
                // the renderer.
                updateRenderingPlaneVisibility();
                m_RendererPanel.update();
            }
        };
        button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon("i_plane_xyz.png"),
                ResImg3D.loadIcon("i_plane_xyz_s.png"), null, ResImg3D.L_SHOW_ALL_PLANES,
                "ResImg3D.L_SHOW_ALL_PLANES", true);
        m_ButtonXYZPlane = (JToggleButton) button;
        m_ButtonXYZPlane.setSelected(false);
        buttonList.add(m_ButtonXYZPlane);


        //Show Dental Models
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton b = (AbstractButton) e.getSource();
                // A selected button means closed dental models and a deselected one means surface
                // segments; the open dental view is reached only through landmarks or
                // setShowDentalModelsOpen.
                int viewMode = RendererPanelRT.SHOW_DENTAL_MODELS_CLOSED;
                if (!b.isSelected()) {
                    viewMode = RendererPanelRT.SHOW_SURFACE_SEGMENTS;
                }
                // Ceph points are visible exactly when dental models are not shown.
                setVisibilityOfCephPoints(!m_ShowDentalModels.isSelected());
                setCorrectRenderingPanel(viewMode);
            }
        };


        m_ShowDentalModels = (JToggleButton) ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_orient_front.png", true),
                ResImg3D.loadIcon("i_orient_front_s.png", true), null,
                ResImg3D.TIP_SURGERY_SHOW_DENTAL_MODELS, true,
                "ResImg3D.TIP_SURGERY_SHOW_DENTAL_MODELS");
        m_ShowDentalModels.setSelected(false);
        buttonList.add(m_ShowDentalModels);

        int buttonsPerRow = 6;


        // Groups all five toggles into one toolbar panel under the 3D-rendering label, with the
        // negated row count passed as the layout argument.
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_3D_RENDERING, buttonList, -buttonsPerRow,
                RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY,
                RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_S2, true,
                false);

        buttonPanel.add(tbg0);
        buttonPanel.setBackground(LAFConstants.grey7);
        return buttonPanel;
    }

    public void setShowDentalModelsOpen() {
        boolean surfaceViewUpdated = setCorrectRenderingPanel(RendererPanelRT.SHOW_DENTAL_MODELS_OPEN);
        // When the mode was already current, setCorrectRenderingPanel does nothing, so the surface
        // view is refreshed here instead. When the mode did change, setCorrectRenderingPanel has
        // already done the refresh.
        if (!surfaceViewUpdated) {
            updateSurfaceViewMode();
        }
    }

    public void setShowDentalModelsClosed() {
        boolean surfaceViewUpdated = setCorrectRenderingPanel(RendererPanelRT.SHOW_DENTAL_MODELS_CLOSED);
        if (!surfaceViewUpdated) {
            updateSurfaceViewMode();
        }
    }

    /**
     * Sets the visibility of the volume segments or the dental models
     *
     * @param viewMode the rendering view mode to switch to
     * @return true if the view mode was changed
     */
    private boolean setCorrectRenderingPanel(int viewMode) {
        // Returning false for an unchanged mode lets callers such as setShowDentalModelsOpen
        // decide whether a refresh is still needed.
        if (viewMode == currentView_) {
            return false;
        }
        currentView_ = viewMode;
        m_SurgeryCenterPanel.changeVolumeRenderingPanel(m_RendererPanel, currentView_);
        // The glued window follows the mode and is hidden only in voxel mode.
        if (m_windowGlue != null) {
            m_windowGlue.getJFrame().setVisible(currentView_!=RendererPanelRT.SHOW_VOXEL_SEGMENTS);
        }
        if (currentView_ == RendererPanelRT.SHOW_VOXEL_SEGMENTS) {
            // Entering voxel mode moves the shared 3D objects under the cube renderer and copies
            // the surface camera into the ray tracer.
            m_RendererPanel.updateParentOf3DObjects(m_RendererPanel.getCubeRenderer().getOwnerGroup(),
                    currentView_);
            // pan tilt coi width
            double pan = Math.toRadians(m_SurfacePanel.getPan() - 90);
            // Inverse of syncSurfaceRenderingViewCamera: a surface pan of 0 and a tilt of -90 give
            // a pan of -π/2 and a tilt of 0 radians. synchoroniseCamera takes the tilt before the
            // pan.
            double tilt = -Math.toRadians(m_SurfacePanel.getTilt() + 90);
            Vector3d coi = m_SurfacePanel.getCOI();
            double imagePlaneWidth = m_SurfacePanel.getImagePlaneWidth();
            m_RendererPanel.m_RayTracingPanel.synchoroniseCamera(tilt, pan, coi, imagePlaneWidth);
        } else {
            updateSurfaceViewMode();
        }
        // Assumes a root segment exists, because refreshListeners is called on it without a null
        // check.
        surgeryContainer_.getRootSegment().refreshListeners();
        return true;
    }

    /**
     * Updates the surface view mode
     */
    private void updateSurfaceViewMode() {
        // Dental transformations are reset before visibility and scene parents are updated, so
        // each surface mode starts from untransformed dental models.
        m_SurfacePanel.resetDentalTransformations();
        m_SurfacePanel.updateDentalObjectVisibility(currentView_);
        m_RendererPanel.updateParentOf3DObjects(m_SurfacePanel.getOwnerGroup(), currentView_);
        // Only the surface-segment mode copies the camera from the ray tracer; dental-model modes
        // keep their current surface camera.
        if (currentView_ == RendererPanelRT.SHOW_SURFACE_SEGMENTS) {
            syncSurfaceRenderingViewCamera();
        }
    }

    /**
     * Regenerates the overlay models from the current volume transparency and threshold, then
     * notifies model listeners and refreshes the root segment's listeners. The root segment must
     * therefore exist.
     */
    public void resetSegmentSurfaceModels(boolean applyTrimToMaxilla, boolean applyTrimToMandible) {
        surgeryContainer_.regenerateSegmentSurfaceOverlayModels(applyTrimToMaxilla, applyTrimToMandible, getVolumeTransparency(), getRendThreshold());
        m_Controller.fireModelsChangedEvent();
        surgeryContainer_.getRootSegment().refreshListeners();
    }

    // ===========================================================
    // Methods
    // ===========================================================

    /**
     * Enables/disables the X,Y,Z planes
     */
    @Override
    protected void updateRenderingPlaneVisibility() {
        // When enabled, a slice plane is shown only for a direction whose slice panel is currently
        // visible; when disabled, all three planes are hidden.
        if (m_ButtonXYZPlane.isSelected()) {
            m_RendererPanel.onShowSurgerySlicePlanes(m_SurgeryCenterPanel.isXDirVisible(),
                    m_SurgeryCenterPanel.isYDirVisible(), m_SurgeryCenterPanel.isZDirVisible());
        } else {
            m_RendererPanel.onShowSurgerySlicePlanes(false, false, false);
        }
    }
}
