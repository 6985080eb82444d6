/*
 * Builds and runs the surgery module's screen: a center panel that holds a 3D renderer and three
 * slice panels keyed "SX", "SY" and "SZ", plus object browser groups and toggle buttons. Module
 * change events drive its lifecycle. On entry it sets up the glued surface window, the segment
 * tree, the slice-panel selection models and the rendering values, then recenters the 3D view on
 * the segment models. On exit it hides the dialogs and the glued window and detaches the renderer.
 * setView and getViewAttributes restore and save slice distances, slice positions and sharpening
 * through the shared controller. Generation is switched off while either path changes state.
 */
package torrotor.surgery;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Bounds;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxProgressMonitor;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ScrollPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;
import cyrerex.WindowGlue;

import ralradex.tools.RxLogWriter;
import sellemex.types.CBoneSegment;
import sellemex.types.CView3d;
import sellemex.melmetra.View3d;
import sellemex.melmetra.ViewAttrib;

public class SurgeryUI extends AbstractUI implements ModuleChangeListener, SliceChangeListener, ActionModeChangeListener, ModelChangeListener
{
    /**
     * Canvas panel and panoramic views (MPR)
     */
    private SurgeryCenterPanel m_SurgeryCenterPanel;

    /**
     * Slice panels for the three directions; on each entry they receive the segment tree's
     * selection model so that segment selection is shared with the tree.
     */
    private ScrollPanel m_PanelX;
    private ScrollPanel m_PanelY;
    private ScrollPanel m_PanelZ;

    /**
     * Surface panel glued to the center panel's container by m_windowGlue; its canvas is re-added
     * on entry and its dental transformations are reset in reset3DView.
     */
    private SurgerySurfacePanel m_SurfacePanel = null;

    /**
     * View mode passed to the center panel when panels are restored; it is reset to
     * SHOW_VOXEL_SEGMENTS every time the module is entered.
     */
    private int currentView_ = RendererPanelRT.SHOW_VOXEL_SEGMENTS;
    private JToggleButton m_ButtonResetMeasurements;
    private JToggleButton m_ShowDentalModels;
    private JToggleButton m_ShowSagittalButton;
    private JToggleButton m_ShowCoronalButton;
    private JToggleButton m_ShowAxialButton;
    private CBoneSegment m_RootSegment;
    private SurgeryContainer surgeryContainer_;
    /**
     * Passed to the renderer's onShowNerves when leaving the module; nothing here assigns it after
     * initialisation.
     */
    private boolean showNervesInRendering_ = false;
    private SurgeryObjectBrowsers surgeryObjectBrowsers_;
    private SegmentTreeDialog segmentTreeDialog_ = null;
    private SegmentTreePanel segmentTreePanel_ = null;

    /**
     * Created lazily on the first entry with rendering enabled and reused after that; it stays
     * null until then, which is why the leave paths check it before hiding its frame.
     */
    private WindowGlue m_windowGlue;
    /**
     * Completed to 100 and then released at the end of an entry, so it reports progress at most
     * once.
     */
    RxProgressMonitor m_initializationProgressMonitor;

    String currentMPRPanel_ = "SX";
    /**
     * Hidden in resetRendValues when the surgery container's segmentsAreFromRomexisSmart check
     * holds for the root segment, and shown otherwise.
     */
    private JPanel m_Threshold_panel;
    private JCheckBox downSamplingCheckBox_;
    private JCheckBox showSegmentSurfaceCheckBox_;
    private JCheckBox showSegmentVoxelsCheckBox_;

    public void setVisibleMPRPanel(String direction)
    {
        // Refreshes rendering-plane visibility from the current state.
        updateRenderingPlaneVisibility();
    }

    public void updateJ3DObjectVisibility(CBoneSegment selectedSegment, boolean visibility)
    {
        // The container applies the visibility to the given segment and, recursively, to its
        // descendants.
        surgeryContainer_.setSegmentVisibilityRecursively(selectedSegment, visibility);
    }

    @Override
    protected void createObjectBrowserGroups()
    {
        super.createObjectBrowserGroups();
    }

    /**
     * Create the object browser group with the operation step and ceph plane browsers.
     */
    @Override
    protected void addObjectBrowserGroup(final int fifoIndex)
    {
        // Each browser is created only when its getter returns null, so repeated calls reuse the
        // existing browsers instead of replacing them.
        if (surgeryObjectBrowsers_.getOperationStepObjectBrowser() == null)
            surgeryObjectBrowsers_.createOperationStepObjGroup(m_ControlElementWidth);
        if (cephObjectBrowsers_.getCephSagittalPlaneObjectBrowser() == null)
            cephObjectBrowsers_.createCephSagittalPlaneObjectBrowser(m_ControlElementWidth);
        if (cephObjectBrowsers_.getCephCoronalPlaneObjectBrowser() == null)
            cephObjectBrowsers_.createCephCoronalPlaneObjectBrowser(m_ControlElementWidth);
        if (cephObjectBrowsers_.getCephAxialPlaneObjectBrowser() == null)
            cephObjectBrowsers_.createCephAxialPlaneObjectBrowser(m_ControlElementWidth);
        if (cephObjectBrowsers_.getCephOtherPlaneObjectBrowser() == null)
            cephObjectBrowsers_.createCephOtherPlaneObjectBrowser(m_ControlElementWidth);

        // Panels are added in order, which fixes their vertical stacking: operation steps first,
        // then the sagittal, coronal, axial and other ceph plane browsers.
        JPanel groupsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        groupsPanel.setBackground(LAFConstants.grey7);
        groupsPanel.add(surgeryObjectBrowsers_.getOperationStepObjectBrowser().getBasePanel());
        groupsPanel.add(cephObjectBrowsers_.getCephSagittalPlaneObjectBrowser().getBasePanel());
        groupsPanel.add(cephObjectBrowsers_.getCephCoronalPlaneObjectBrowser().getBasePanel());
        groupsPanel.add(cephObjectBrowsers_.getCephAxialPlaneObjectBrowser().getBasePanel());
        groupsPanel.add(cephObjectBrowsers_.getCephOtherPlaneObjectBrowser().getBasePanel());


        m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ObjectBrowserPanel.add(groupsPanel);
        m_ObjectBrowserPanel.setBackground(LAFConstants.grey7);
        m_ObjectBrowserPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // create OB label panel
        m_ObjectBrowserLabelPanel = getExpandLabelPanel(ResImg.L_OBJECT_BROWSER, true);
        // A click on the label toggles the group. A visible panel closes its FIFO slot. A hidden
        // one opens only when an image is available, so without an image the click does nothing.
        m_ObjectBrowserLabelPanel.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent me)
            {
                if (m_ObjectBrowserPanel.isVisible())
                {
                    m_PanelFiFo.close(fifoIndex);
                } else
                {
                    if (m_ImageController.imageAvailable())
                    {
                        // openObjectBrowserPanel opens the fixed slot 6; the slot of this group is
                        // then opened as well.
                        openObjectBrowserPanel();
                        m_PanelFiFo.open(fifoIndex);
                    }
                }
            }
        });

        // The panel is registered with the FIFO before both components are added to the control
        // panel.
        m_PanelFiFo.addElement(fifoIndex, m_ObjectBrowserPanel, m_ObjectBrowserLabelPanel, 0, true);
        m_ObjectBrowserPanel.setVisible(true);

        m_ControlPanel.add(m_ObjectBrowserLabelPanel);
        m_ControlPanel.add(m_ObjectBrowserPanel);
    }

    public void openObjectBrowserPanel()
    {
        // Always opens slot 6, whatever fifoIndex was used when the group was added.
        m_PanelFiFo.open(6);
    }

    @Override
    protected void maximizeR()
    {
        if (m_ImageController.imageAvailable() == false)
            return;
    }

    @Override
    protected void restorePanels()
    {
        // Default layout shows the sagittal and axial slice panels and hides the coronal one.
        boolean showSagittal = true;
        boolean showCoronal = false;
        boolean showAxial = true;
        restorePanels(showSagittal, showCoronal, showAxial);
    }

    /**
     * Select the slice panel buttons and restore the center panel layout.
     *
     * @param showSagittal Boolean indicating if sagittal panel is visible
     * @param showCoronal Boolean indicating if coronal panel is visible
     * @param showAxial Boolean indicating if axial panel is visible
     */
    private void restorePanels(boolean showSagittal, boolean showCoronal, boolean showAxial)
    {
        // Button states are set first; entering the module later reads isSelected on these buttons
        // to decide which slice panels to show, so buttons and panels stay in step.
        m_ShowSagittalButton.setSelected(showSagittal);
        m_ShowCoronalButton.setSelected(showCoronal);
        m_ShowAxialButton.setSelected(showAxial);

        m_SurgeryCenterPanel.restorePanels(m_RendererPanel, currentView_, showSagittal, showCoronal, showAxial);
    }

    /**
     * Get the view attributes of this module.
     *
     * @return View attribute list of this module
     */
    @Override
    public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer)
    {
        LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
        // Each direction's distance goes through m_DecimalFormat and is parsed back, so the saved
        // value keeps only the precision of that format. Distances are written under attribute
        // type 5 for SZ, SX and SY.
        ViewAttrib viewAttr = createViewAttrib(viewId, 5, "SZ", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("SZ")))
                .doubleValue());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId, 5, "SX", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("SX")))
                .doubleValue());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId, 5, "SY", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("SY")))
                .doubleValue());
        attributes.add(viewAttr);

        // Sharpening is saved only when nonzero; setView treats a missing attribute as 0, so a
        // zero value still restores correctly.
        if (m_ImageController.getSharpen() != 0)
        {
            viewAttr = createViewAttrib(viewId, 22, getUIKey(), m_ImageController.getSharpen());
            attributes.add(viewAttr);
        }

        // Renderer attributes are appended only on request and only when a renderer exists.
        if (includeRenderer && m_RendererPanel != null)
        {
            getRendViewAttributes(viewId, attributes);
        }

        // Sub-attributes for all three slice keys are appended last, after the module and renderer
        // entries.
        String[] moduleKeys = {"SX", "SY", "SZ"};
        attributes.addAll(getViewSubAttributes(viewId, moduleKeys));

        return attributes;
    }

    /**
     * Set the view parameters.
     *
     * @param cubeId Cube id
     * @param cview  Volume view
     */
    @Override
    public void setView(int cubeId, CView3d cview, boolean adjustGenerationState, boolean setsliders)
    {
        // Generation is disabled first so the slice and distance changes below do not each trigger
        // generation; it is re-enabled only at the end, and only if adjustGenerationState is set.
        m_Controller.setGenerationState(getUIKey(), false);

        View3d view = cview.getView3d();
        m_Orientations[0].setView(cview);
        // The first orientation takes the new view and is told the cube turned before any slice
        // values are applied.
        m_Orientations[0].cubeTurned(true);

        int type = Integer.valueOf(view.getViewType());
        // Views of type 4 skip the gamma, window and level restore. Otherwise gamma is applied
        // only when positive.
        if (type != 4)
        {
            double gamma = view.getViewGamma();
            if (gamma > 0.0)
                m_ImageController.setGammaValue(view.getViewGamma());
            int level = view.getViewLevel();
            int window = view.getViewWindow();
            ViewAttrib viewAttr = cview.getViewAttribute(22, this.getUIKey());
            int sharpen = 0;
            if (viewAttr != null)
                sharpen = viewAttr.getIntValue();

            // The window is centered on the level: level 1000 with window 400 gives bounds 800 to
            // 1200; with window 401, integer division still gives 200 and the same bounds. A
            // negative level or window is only logged, and only when sliders were requested.
            if (setsliders && level >= 0 && window >= 0)
            {
                m_ImageController.updateLookupTable(level - window / 2, level + window / 2, gamma); //will set lookuptable
                m_ImageController.setSharpen(sharpen);
                m_ImageController.lookupTableChanged();
            } else if (setsliders)
            {
                RxLogWriter.LOG.debug("SurgeryUI:setView:View has bad level and window values");
            }
        }

        try
        {
            // Only type 14 views restore the three slice distances and renderer values. Each
            // distance is applied only when its attribute exists.
            if (type == 14)
            {
                try
                {
                    ViewAttrib viewAttr = cview.getViewAttribute(5, "SZ");
                    if (viewAttr != null)
                        m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "SZ");

                    viewAttr = cview.getViewAttribute(5, "SY");
                    if (viewAttr != null)
                        m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "SY");

                    viewAttr = cview.getViewAttribute(5, "SX");
                    if (viewAttr != null)
                        m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "SX");
                } catch (NullPointerException n)
                {
                    RxLogWriter.LOG.error(n);
                    m_Controller.adjustDistance(2.0, false, "SX");
                    m_Controller.adjustDistance(2.0, false, "SY");
                    m_Controller.adjustDistance(2.0, false, "SZ");
                }

                if (m_RendererPanel != null)
                {
                    updateRendSliderValues();
                    updateRendValues();
                }
            }

            // A slice position stored as attribute type 23 takes priority. Otherwise the View3d
            // slice is used if it is nonnegative; a negative value leaves the current slice
            // unchanged. The same rule applies to SY and SZ.
            ViewAttrib viewAttrib = cview.getViewAttribute(23, "SX");
            if (viewAttrib != null)
            {
                double slice = viewAttrib.getDoubleValue();
                m_Controller.sliceChange("SX", slice, false);
            } else if (view.getSliceX() >= 0)
                m_Controller.sliceChange("SX", view.getSliceX(), false);

            viewAttrib = cview.getViewAttribute(23, "SY");
            if (viewAttrib != null)
            {
                double slice = viewAttrib.getDoubleValue();
                m_Controller.sliceChange("SY", slice, false);
            } else if (view.getSliceY() >= 0)
                m_Controller.sliceChange("SY", view.getSliceY(), false);

            viewAttrib = cview.getViewAttribute(23, "SZ");
            if (viewAttrib != null)
            {
                double slice = viewAttrib.getDoubleValue();
                m_Controller.sliceChange("SZ", slice, false);
            } else if (view.getSliceZ() >= 0)
                m_Controller.sliceChange("SZ", view.getSliceZ(), false);
        } catch (Exception e)
        {
            RxLogWriter.LOG.catching(e);
        }

        if (adjustGenerationState)
        {
            // Generation resumes only when this module is selected and an image is available.
            m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
        }
    }

    public JFrame getWindowGlueOwner()
    {
        return m_windowGlue.getJFrame();
    }

    /**
     * Module change listener
     *
     * @param event Module change event
     */
    @Override
    public void moduleChangePerformed(ModuleChangeEvent event)
    {
        int id = event.getID();
        String moduleKey = this.getUIKey();
        String previousModuleKey = event.getPreviousModuleKey();
        String currentModuleKey = event.getModuleKey();

        // received after module is activated
        if (id == 3)
        {
            // Dental models and nerves are added to the segments only when this module becomes
            // current, before any rendering setup reads the segment tree.
            if (moduleKey.equals(currentModuleKey))
            {
                m_Controller.getSurgeryContainer().addDentalModelsToSegmentsIfMissing();
                m_Controller.getSurgeryContainer().addNervesToSegmentsIfMissing(null);
            }

            // disable model generation
            m_Controller.setGenerationState(getUIKey(), false);

            // set default edit state in this module
            m_Controller.setDefaultEditState(moduleKey);

            // With rendering enabled, entering and leaving are told apart by comparing the current
            // and previous module keys. A switch between two other modules only disables
            // generation and resets the edit state here.
            if (m_RendereringEnabled == true)
            {
                // entering this module
                if (currentModuleKey.equals(moduleKey) && (!previousModuleKey.equals(moduleKey)))
                {
                    currentView_ = RendererPanelRT.SHOW_VOXEL_SEGMENTS;

                    // The glue and its waiter thread are created only on the first entry.
                    if (m_windowGlue == null)
                    {
                        m_windowGlue = new WindowGlue(m_SurgeryCenterPanel.getContainerS(), m_SurfacePanel);
                        // keep resizing the glued window until this UI is shown
                        Thread waiter = new Thread(() -> {
                            while (!isShowing())
                            {
                                try
                                {
                                    Thread.sleep(100);
                                } catch (InterruptedException e)
                                {
                                    RxLogWriter.LOG.catching(e);
                                }

                                SwingUtilities.invokeLater(() -> m_windowGlue.ancestorResized(null));
                            }
                        });

                        waiter.start();
                    }

                    cephContainer_.setIncludeSegmentTransform(true);
                    cephContainer_.setIncludeHeadOrientation(true);
                    // The segment tree dialog must be set up before the slice panels ask
                    // segmentTreePanel_ for its selection model.
                    initSegmentTreeDialog();
                    initAnalysisDialog();
                    m_PanelX.setSegmentSelectionModel(segmentTreePanel_.getSegmentSelectionModel());
                    m_PanelY.setSegmentSelectionModel(segmentTreePanel_.getSegmentSelectionModel());
                    m_PanelZ.setSegmentSelectionModel(segmentTreePanel_.getSegmentSelectionModel());
                    // Slice panels are shown or hidden to match the toggle buttons set by
                    // restorePanels.
                    m_SurgeryCenterPanel.showSlicePanel("SX", m_ShowSagittalButton.isSelected());
                    m_SurgeryCenterPanel.showSlicePanel("SY", m_ShowCoronalButton.isSelected());
                    m_SurgeryCenterPanel.showSlicePanel("SZ", m_ShowAxialButton.isSelected());
                    updateRendSliderValues();
                    resetRendValues();
                    openDefaultPanels();
                    // Order matters here: slice panels are registered on every child segment,
                    // landmarks are moved to their segments, and listeners are reloaded before the
                    // canvas is recreated and the module is reported visible.
                    addListenerPanelsForAllChildSegments(m_RootSegment);
                    surgeryContainer_.moveAnatomicLandmarksToCorrectSegment();
                    reloadSegmentListeners(true);
                    recreateCanvasPanel();
                    m_Controller.moduleVisible(moduleKey);
                    this.setSurgeryModule();
                    surgeryContainer_.getRootSegment().refreshListeners();
                    this.setSizes();

                    // On every entry the dental models toggle is cleared and the 3D view is
                    // recentered on the segment models.
                    if (m_windowGlue != null)
                    {
                        m_ShowDentalModels.setSelected(false);
                        reset3DView();
                    }

                    // Progress is completed and the monitor dropped, so later entries do not
                    // report it again.
                    if (null != m_initializationProgressMonitor)
                    {
                        m_initializationProgressMonitor.setProgress(100);
                        m_initializationProgressMonitor = null;
                    }

                    m_ButtonMeasureLength.setEnabled(true);
                    m_ButtonMeasureAngle.setEnabled(true);
                    m_ButtonResetMeasurements.setEnabled(true);

                    initVisibilityOfCephObjects();
                    onCephAnalysisComboAction(cephContainer_.getSelectedAnalysis());
                    updateMandibleRotationAxis();
                    surgeryObjectBrowsers_.updateOperationStepObjectBrowser(isMandibleRotationAxisEnabled());

                    // Deferred to the event dispatch thread so the tool hint, zoom mode and
                    // generation run after the current entry work has finished. Generation is
                    // enabled only when an image is available.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (cephContainer_.isAccuracyMode_ == false)
                            {
                                checkIfInitIsDone(ResImg3D.T_SURGERY_USE_SURGICAL_TOOLS);
                            }

                            m_Controller.setZoomMode(getUIKey(), true);
                            m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable());
                        }
                    });
                    // Set at once, before the deferred runnable runs.
                    m_Selected = true;
                } else if (!currentModuleKey.equals(moduleKey) && previousModuleKey.equals(moduleKey))
                {
                    // leaving this module
                    cephContainer_.setIncludeSegmentTransform(false);
                    cephContainer_.setIncludeHeadOrientation(false);
                    analysisDialog_.removeAll();
                    analysisDialog_.setVisible(false);
                    m_ShowAnalysisButton.setSelected(false);
                    hideCephRelatedObjects();
                    if (m_windowGlue != null)
                        m_windowGlue.getJFrame().setVisible(false);
                    m_Selected = false;
                    m_Controller.setGenerationState(moduleKey, false, 0);
                    // The renderer is given the nerve flag before it is removed from the center
                    // panel and its big icon buttons are hidden.
                    m_RendererPanel.getCubeRenderer().onShowNerves(showNervesInRendering_);
                    m_SurgeryCenterPanel.removeRendererPanel(m_RendererPanel);
                    m_RendererPanel.showBigIconButtons(false);
                    leaveSurgeryModule();
                }
            } else
            {
                cephContainer_.setIncludeSegmentTransform(false);
                cephContainer_.setIncludeHeadOrientation(false);
                m_RendererPanel.showBigIconButtons(false);
                analysisDialog_.removeAll();
                analysisDialog_.setVisible(false);
                m_ShowAnalysisButton.setSelected(false);
                segmentTreeDialog_.setVisible(false);
                if (m_windowGlue != null)
                    m_windowGlue.getJFrame().setVisible(false);

                if (currentModuleKey.equals(moduleKey))
                {
                    m_Selected = true;
                    m_Controller.setGenerationState(moduleKey, m_ImageController.imageAvailable(), 0);
                } else
                {
                    m_Selected = false;
                    m_Controller.setGenerationState(moduleKey, false, 0);
                }
            }
        }
    }

    public void addListenerPanelsForAllChildSegments(CBoneSegment rootSegment)
    {
        // Every segment returned for the root gets the slice panels as change listeners, so the
        // slice views follow changes to any segment in the tree.
        ArrayList<CBoneSegment> childSegments = rootSegment.getChildSegmentsRecursively(true);
        for (CBoneSegment segment : childSegments)
        {
            this.addSlicePanelsToSegmentChangeListener(segment);
        }
    }

    /**
     * Reset rendering values for this module.
     */
    public void resetRendValues()
    {
        // Without a renderer nothing is reset, and the threshold panel keeps its visibility.
        if (m_RendererPanel == null) return;
        {
            // no threshold adjustment for segments from Romexis Smart
            if (surgeryContainer_.segmentsAreFromRomexisSmart(m_RootSegment) == true)
            {
                m_Threshold_panel.setVisible(false);
            } else
            {
                m_Threshold_panel.setVisible(true);
            }

            // Values are copied from the image controller using index 0 for threshold and
            // transparency. Transparency is divided by 10, so a stored 5 becomes 0.5. Threshold
            // and transparency are passed with false, and the mode is then set to 1.
            m_RendererPanel.setThreshold(m_ImageController.getRendThreshold(0), false);
            m_RendererPanel.setRendBrightness(m_ImageController.getRendBrightness());
            m_RendererPanel.setRendContrast(m_ImageController.getRendContrast());
            m_RendererPanel.setRendGamma(m_ImageController.getRendGamma());
            m_RendererPanel.setTransparency(m_ImageController.getRendTransparency(0) / 10.0, false);
            m_RendererPanel.setLookupTable(m_ImageController.getRendLookupTable());
            m_RendererPanel.setMode(1);
        }
    }

    private void reset3DView()
    {
        // Dental transformations and the segment surface models are reset before the bounds are
        // read, so the center is computed from the reset models.
        m_SurfacePanel.resetDentalTransformations();
        resetSegmentSurfaceModels(true, true);
        HashMap<Integer, SurfaceOverlayModel> segmentModels = m_RendererPanel.getCubeRenderer().getSurgeryObjects().getSegmentModels();

        CBoneSegment root = cephContainer_.getRootSegment();
        // Real size is voxel count times resolution per axis. For example, 400 voxels at 0.2 gives
        // 80, and the default center on that axis is 40.
        double realSizeX = root.getRootSizeX() * root.getXRes();
        double realSizeY = root.getRootSizeY() * root.getYRes();
        double realSizeZ = root.getRootSizeZ() * root.getZRes();

        // center of interest defaults to the volume center
        Point3d coi = new Point3d(realSizeX / 2, realSizeY / 2, realSizeZ / 2);

        if (segmentModels != null && segmentModels.size() > 0)
        {
            // use the center of the combined bounds of all segment models instead
            double minX = 10000.0;
            double minY = 10000.0;
            double minZ = 10000.0;

            double maxX = -10000.0;
            double maxY = -10000.0;
            double maxZ = -10000.0;

            for (Integer key : segmentModels.keySet())
            {
                SurfaceOverlayModel som = segmentModels.get(key);
                Bounds bounds = som.getBranchGroupSurgery().getBounds();
                BoundingBox bb = new BoundingBox(bounds);

                Point3d lower = new Point3d();
                Point3d upper = new Point3d();

                bb.getLower(lower);
                bb.getUpper(upper);

                if (lower.x > maxX) maxX = lower.x;
                if (lower.x < minX) minX = lower.x;

                if (lower.y > maxY) maxY = lower.y;
                if (lower.y < minY) minY = lower.y;

                if (lower.z > maxZ) maxZ = lower.z;
                if (lower.z < minZ) minZ = lower.z;

                if (upper.x > maxX) maxX = upper.x;
                if (upper.x < minX) minX = upper.x;

                if (upper.y > maxY) maxY = upper.y;
                if (upper.y < minY) minY = upper.y;

                if (upper.z > maxZ) maxZ = upper.z;
                if (upper.z < minZ) minZ = upper.z;

            }

            // Midpoint of the combined box: min 10 and max 70 give 10 + 30 = 40.
            double dX = minX + ((maxX - minX) / 2);
            double dY = minY + ((maxY - minY) / 2);
            double dZ = minZ + ((maxZ - minZ) / 2);

            coi = new Point3d(dX, dY, dZ);
        }

        // The camera is reset to a pan of −90°, a tilt of 0 and an image plane width of 210 around
        // the center of interest, and the view then switches to surface segments.
        double imagePlaneWidth = 210.0;
        m_RendererPanel.m_RayTracingPanel.setPan(Math.toRadians(-90.0));
        m_RendererPanel.m_RayTracingPanel.setTilt(0.0);
        m_RendererPanel.m_RayTracingPanel.setImagePlaneWidth(imagePlaneWidth);
        m_RendererPanel.m_RayTracingPanel.setCOIInWorld(coi);
        setCorrectRenderingPanel(RendererPanelRT.SHOW_SURFACE_SEGMENTS);
    }

    public void recreateCanvasPanel()
    {
        // Re-adds the 3D canvas to the surface panel; entering the module calls this after the
        // segment listeners are reloaded.
        m_SurfacePanel.addCanvas();
    }
}
